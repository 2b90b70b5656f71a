/*
 * Serves the admin pages for publishing a survey and for managing its telephone interviewers. It
 * is a dispatch action: execute first checks that the user may manage the form's survey, then
 * hands the request to super.execute, which runs the named method. The view methods load a Survey
 * through SurveyManager, fill the shared PublishForm, and call populateSuperForm for breadcrumbs,
 * navigation, context guide and header. They then forward to a view key from the string table.
 * addInterviewer and deleteInterviewer edit numbered survey properties, an email and a generated
 * text per slot, save with SurveyManager.saveSurveyData, and redirect through forwardToSurvey.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Handles the survey-related admin views for survey publishing
 * and telephone interviewing.
 */
public class PublishAction extends AdminDispatchAction
{
    private static final Logger logger11 = Logger.getLogger(StringTable.Strings.get(244419));

    private static final String POLL_PUBLISH = "pollPublish";
    private static final String SURVEY_PUBLISH = "surveyPublish";
    private static final String POLL_PUBLISH_ALT = "pollPublish";
    private static final String SURVEY_PUBLISH_ALT = "surveyPublish";
    private static final String PHONE_INTERVIEW = "phoneInterview";
    /**
     * Mode values pick the context guide and page header loaded in populateSuperForm; MODE_SURVEY
     * and MODE_POLL are also passed as the third argument of canManageObject.
     */
    private static final int MODE_SURVEY = 1;
    private static final int MODE_POLL = 2;
    private static final int MODE_PHONE = 3;

    /**
     * Runs ahead of the dispatched method. A user failing canManageObject for the form's survey id
     * is logged with the name from LookupCache and sent to forwardTertiary, so no handler method
     * runs for that request.
     */
    public ActionForward execute(
        ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        User user = AdminViewUtils.getCurrentUser(request);
        PublishForm publForm = (PublishForm)form;

        // Verify access to the survey
        long surveyId = publForm.getSurveyId();
        if (!canManageObject(user, surveyId, MODE_SURVEY))
        {
            String name = LookupCache.lookup(3, surveyId);
            logger11.info(
                buildUserLabel(user) + StringTable.Strings.get(428797) + name + StringTable.Strings.get(387533) + surveyId + StringTable.Strings.get(411481));
            return forwardTertiary(mapping, request, response, publForm);
        }

        return super.execute(mapping, form, request, response);
    }

    /**
     * Displays the survey publishing page.
     */
    public ActionForward unspecified(
        ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        return viewPublishSurvey(mapping, form, request, response);
    }

    /**
     * Redisplays the survey publishing page.
     */
    public ActionForward cancelled(
        ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        return viewPublishSurvey(mapping, form, request, response);
    }

    /**
     * survey.isDirty() decides both the mode and the forward key. True gives MODE_POLL with key
     * 428332, false gives MODE_SURVEY with key 428373, which are the same keys populateSuperForm
     * passes to loadContextGuideFor for those modes.
     */
    public ActionForward viewPublishSurvey(
        ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        User user = AdminViewUtils.getCurrentUser(request);
        PublishForm actForm = (PublishForm)form;

        long surveyId = actForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Load the remaining form attributes
        actForm.setPublishLinks(AdminTableBuilder.buildSurveyUrlRows(request, user, survey));
        actForm.setResourceName(survey.getSessionOwner());
        logger11.info(
            buildUserLabel(user) + StringTable.Strings.get(428759) + survey.getSessionOwner() + StringTable.Strings.get(387533) + surveyId + StringTable.Strings.get(387539));

        // Load the navigation attributes, and forward
        populateSuperForm(mapping, actForm, request, response, (survey.isDirty() ? MODE_POLL : MODE_SURVEY));
        return forwardTo(mapping, request, (survey.isDirty() ? StringTable.Strings.get(428332) : StringTable.Strings.get(428373)));
    }

    /**
     * Requires feature access 67 in addition to the survey check in execute. loadInterviewers
     * fills the interviewer table and may set the disable flag before the form goes to the phone
     * view under key 428658.
     */
    public ActionForward viewPhoneInterview(
        ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        User user = AdminViewUtils.getCurrentUser(request);
        PublishForm actForm = (PublishForm)form;

        // Verify access
        if (!AccessControl.hasFeatureAccess(user, 67))
        {
            logger11.info(buildUserLabel(user) + StringTable.Strings.get(428439));
            return forwardTertiary(mapping, request, response, actForm);
        }

        long surveyId = actForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        actForm.setResourceName(survey.getSessionOwner());
        logger11.info(
            buildUserLabel(user) + StringTable.Strings.get(428714) + survey.getSessionOwner() + StringTable.Strings.get(387533) + surveyId + StringTable.Strings.get(387539));

        // Load the remaining form attributes
        loadInterviewers(request, actForm, survey);

        // Load the navigation attributes, and forward
        populateSuperForm(mapping, actForm, request, response, MODE_PHONE);
        return forwardTo(mapping, request, StringTable.Strings.get(428658));
    }

    /**
     * Adds the entered email to the first free interviewer slot. Every error found (blank or
     * invalid email, duplicate, no free slot) is collected in one ActionMessages and shown on the
     * phone view; the survey is written only when none occur.
     */
    public ActionForward addInterviewer(
        ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        User user = AdminViewUtils.getCurrentUser(request);
        PublishForm actForm = (PublishForm)form;
        String newInterviewerEmail = actForm.getNewInterviewerEmail();

        // Verify access
        if (!AccessControl.hasFeatureAccess(user, 67))
        {
            logger11.info(buildUserLabel(user) + StringTable.Strings.get(428439));
            return forwardTertiary(mapping, request, response, actForm);
        }

        long surveyId = actForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Verify access to the survey
        if (!canManageObject(user, surveyId, MODE_POLL))
        {
            String name = LookupCache.lookup(3, surveyId);
            logger11.info(
                buildUserLabel(user) + StringTable.Strings.get(428575) + name + StringTable.Strings.get(387533) + surveyId + StringTable.Strings.get(411481));
            return forwardTertiary(mapping, request, response, actForm);
        }
        else if (AdminViewUtils.isAccessDenied(user, survey))
            return forwardPrimary(mapping, request, response, actForm);

        // Validate
        ActionMessages messages = validateNewInterviewer(actForm);

        // Find a position for the new interviewer, and check for duplicates
        int foundEmpty = -1;
        // Slot capacity comes from a system property read through Utilities.toInt with 10 as the
        // fallback argument; loadInterviewers reads the same property, so both agree on the
        // capacity.
        int maxInterviewers = Utilities.toInt(SystemGlobals.getProperty(StringTable.Strings.get(393698)), 10);
        // Scans every slot: the first empty one is kept in foundEmpty, and each other slot whose
        // stored email equals the entered one adds a duplicate message. Example with capacity 10,
        // slots 0 and 1 filled and slot 2 empty: foundEmpty becomes 2 and slots 3 to 9 are still
        // checked for duplicates.
        for (int i = 0; i < maxInterviewers; i++)
        {
            String email = survey.getPipedText(StringTable.Strings.get(393736) + i);
            if (foundEmpty < 0 && Utilities.isNullOrEmpty(email))
                foundEmpty = i;
            else if (Utilities.equalStrings(newInterviewerEmail, email))
                addReversedMessage(
                    messages, StringTable.Strings.get(428611), StringTable.Strings.get(428293));
        }
        // No empty slot means all positions are taken; this is reported as an error instead of
        // overwriting a slot.
        if (foundEmpty < 0)
            addReversedMessage(
                messages, StringTable.Strings.get(428635), StringTable.Strings.get(428293));
        // Validation, duplicate and capacity messages all end up here. The interviewer table and
        // navigation are reloaded so the phone view can be drawn again with the messages, instead
        // of redirecting.
        if (hasAnyMessages(messages))
        {
            loadInterviewers(request, actForm, survey);
            populateSuperForm(mapping, actForm, request, response, MODE_PHONE);
            return forwardWithMessages(mapping, request, StringTable.Strings.get(428658),
                                       null, messages);
        }

        // Trim the new email address
        newInterviewerEmail = newInterviewerEmail.trim();

        // Save the new record properties
        survey.setPropertyNoCheck(
            StringTable.Strings.get(393736) + foundEmpty, newInterviewerEmail);
        // The key with the same slot index holds text from RandomTextGenerator.generateText(6);
        // deleteInterviewer clears both keys of a slot together.
        survey.setPropertyNoCheck(
            StringTable.Strings.get(393744) + foundEmpty,
            RandomTextGenerator.generateText(6));
        SurveyManager.saveSurveyData(survey);

        logger11.info(
            buildUserLabel(user) + StringTable.Strings.get(428673) + survey.getSessionOwner() + StringTable.Strings.get(387533) + surveyId + StringTable.Strings.get(387539));

        // Success ends in the redirect built by forwardToSurvey rather than a forward.
        return forwardToSurvey(mapping, request, surveyId);
    }

    public ActionForward deleteInterviewer(
        ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        User user = AdminViewUtils.getCurrentUser(request);
        PublishForm actForm = (PublishForm)form;

        // Verify access
        if (!AccessControl.hasFeatureAccess(user, 67))
        {
            logger11.info(buildUserLabel(user) + StringTable.Strings.get(428439));
            return forwardTertiary(mapping, request, response, actForm);
        }

        long surveyId = actForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Verify access to the survey
        if (!canManageObject(user, surveyId, MODE_POLL))
        {
            String name = LookupCache.lookup(3, surveyId);
            logger11.info(
                buildUserLabel(user) + StringTable.Strings.get(428492) + name + StringTable.Strings.get(387533) + surveyId + StringTable.Strings.get(411481));
            return forwardTertiary(mapping, request, response, actForm);
        }
        else if (AdminViewUtils.isAccessDenied(user, survey))
            return forwardPrimary(mapping, request, response, actForm);

        // Clear the interviewer at the given position and save
        int pos = actForm.getInterviewerPos();
        // A negative position, including the form's initial -1, leaves the survey unsaved and only
        // redirects; otherwise both keys of that slot are set to empty strings and the survey is
        // saved.
        if (pos >= 0)
        {
            survey.setPropertyNoCheck(StringTable.Strings.get(393736) + pos, "");
            survey.setPropertyNoCheck(StringTable.Strings.get(393744) + pos, "");
            SurveyManager.saveSurveyData(survey);
            logger11.info(buildUserLabel(user) + StringTable.Strings.get(428531) + pos + StringTable.Strings.get(426669) + survey.getSessionOwner() + StringTable.Strings.get(387533) + surveyId + StringTable.Strings.get(387539));
        }

        return forwardToSurvey(mapping, request, surveyId);
    }

    /********************************************************************************/
    /* Implementation                                                               */
    /********************************************************************************/

    protected void populateSuperForm(
        ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response,
        int mode)
        throws Exception
    {
        PublishForm actForm = (PublishForm)form;

        // Load commonly required parameters
        long surveyId = actForm.getSurveyId();
        // The survey is fetched as SystemGlobals.getGuestUser() rather than the current user, and
        // supplies only the owner name for the header.
        Survey survey = SurveyManager.getSurvey(SystemGlobals.getGuestUser(), surveyId);
        String ownerName = survey.getSessionOwner();
        // A single key/value pair carrying the survey id as a string, passed to every
        // loadContextGuideFor call below.
        String[][] params = new String[][]
                            {
                                {StringTable.Strings.get(-23318), surveyId + ""}
                            };

        // Load the menu attributes
        loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 11);
        loadObjectNavigation(mapping, form, request, surveyId);
        // MODE_PHONE reuses the context-guide key of MODE_SURVEY but sets its own header keys; any
        // other mode falls into default and leaves guide and header unset.
        switch (mode)
        {
            case MODE_SURVEY:
                loadContextGuideFor(mapping, form, request, StringTable.Strings.get(428373), params);
                setPageHeader(form, StringTable.Strings.get(428344),
                              StringTable.Strings.get(406570), ownerName);
                break;

            case MODE_POLL:
                loadContextGuideFor(mapping, form, request, StringTable.Strings.get(428332), params);
                setPageHeader(form, StringTable.Strings.get(428344),
                              StringTable.Strings.get(406550), ownerName);
                break;

            case MODE_PHONE:
                loadContextGuideFor(mapping, form, request, StringTable.Strings.get(428373), params);
                setPageHeader(form, StringTable.Strings.get(428387),
                              StringTable.Strings.get(428418), ownerName);
                break;

            default:
        }
    }

    /**
     * Builds a redirect to the path under key 406616 with two parameters, a fixed pair and the
     * survey id; both interviewer edits use it after their checks pass.
     */
    private ActionForward forwardToSurvey(
        ActionMapping mapping, HttpServletRequest request, long surveyId)
    {
        String[][] varParams =
            new String[][] {
                              {StringTable.Strings.get(256486), StringTable.Strings.get(428313)},
                              {StringTable.Strings.get(-23318), surveyId + ""}
                           };
        return createRedirect(mapping, request, StringTable.Strings.get(406616), varParams);
    }

    /**
     * Returns an empty ActionMessages when the email is present and valid. A blank entry gets a
     * keyed message built with actForm.getUserLanguage(). A non-blank entry failing
     * Utilities.isValidEmail after trimming gets a property message carrying the raw input.
     * addInterviewer adds its own messages to this same object.
     */
    private ActionMessages validateNewInterviewer(PublishForm actForm)
    {
        ActionMessages errors = new ActionMessages();

        String newInterviewerEmail = actForm.getNewInterviewerEmail();
        if (Utilities.isNullOrEmpty(newInterviewerEmail))
            addKeyedMessage(
                errors, StringTable.Strings.get(389472), StringTable.Strings.get(428275), StringTable.Strings.get(428293),
                actForm.getUserLanguage());
        else if (!Utilities.isValidEmail(newInterviewerEmail.trim()))
            addPropertyMessage(
                errors, StringTable.Strings.get(408718), (Object)newInterviewerEmail,
                StringTable.Strings.get(428293));

        return errors;
    }

    /**
     * Builds the interviewer table from the survey and its survey URL and stores it on the form;
     * TableBean is an ArrayList, since setInterviewers takes one. When the row count reaches
     * capacity, for example 10 rows against the fallback 10, adding is disabled. This method only
     * sets the flag to true and never clears it.
     */
    private void loadInterviewers(HttpServletRequest request, PublishForm actForm, Survey survey)
    {
        TableBean interviewers =
            AdminTableBuilder.buildLinkRows(survey, Util.getSurveyUrl(request, survey.getSessionId(), survey.getMessage()));
        actForm.setInterviewers(interviewers);
        int maxInterviewers = Utilities.toInt(SystemGlobals.getProperty(StringTable.Strings.get(393698)), 10);
        if (interviewers.size() >= maxInterviewers)
            actForm.setDisableNewInterviewer(true);
    }
}
