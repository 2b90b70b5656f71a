/*
 * Handles the admin publishing area for one survey: publish links for surveys and polls, a print
 * page with PDF download, and a phone-interview page where interviewer emails are added or
 * cleared. execute checks resource permission level 1 on the form's survey id before any handler
 * runs; unspecified and cancelled both fall back to viewPublishSurvey. Each page handler loads the
 * survey, fills the PublishForm, then calls populateSuperForm with a mode to set tabs, back link
 * and title before forwarding. Interviewers live as numbered survey properties, an email key and a
 * code key sharing a slot index, which addInterviewer and deleteInterviewer rewrite and save.
 * printSurvey copies form settings into a SurveyPdfExporter, renders in memory and streams the
 * bytes as a download.
 */
package com.bridalix.survey.view.admin.survey;

import pdfexport.SurveyPdfExporter;

import com.bridalix.survey.business.PermissionCache;
import com.bridalix.survey.business.PermissionChecker;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomStringUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminAction;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.admin.PublishLinks;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import text.StringTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class PublishAction
    extends AdminAction
{
    private static final Logger logger
        = Logger.getLogger(StringTable.get(251522));

    private static final String POLL_PUBLISH = "pollPublish";
    private static final String SURVEY_PUBLISH = "surveyPublish";
    private static final String POLL_PUBLISH_ALT = "pollPublish";
    private static final String SURVEY_PUBLISH_ALT = "surveyPublish";
    private static final String PHONE_INTERVIEW = "phoneInterview";
    private static final String PRINT_SURVEY = "printSurvey";

    /**
     * Mode values passed to populateSuperForm, where each selects one case of its switch; any
     * other value leaves the back link and page title unset.
     */
    private static final int MODE_PUBLISH = 1;
    private static final int MODE_PUBLISH_POLL = 2;
    private static final int MODE_PHONE = 3;
    private static final int MODE_PRINT = 4;

    /**
     * Runs before any handler for every request: without level 1 permission on the form's survey
     * id it logs the survey name and forwards to the no-permission page, so no handler is reached.
     * Handlers that change interviewers check level 2 on top of this.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
        throws Exception
    {
        User user = AdminRequestHelper.getUser(request);
        PublishForm publishForm = (PublishForm)form;
        long surveyId = publishForm.getSurveyId();
        if (!hasResourcePermission(user, surveyId, 1)) {
            String surveyName = PermissionCache.getName(
                3, surveyId);
            logger.info(getLogPrefix(user) + StringTable.get(445937)
                        + surveyName + StringTable.get(402120)
                        + surveyId + StringTable.get(426157));
            return forwardNoPermission(mapping, request, response, publishForm);
        }

        // Only reached when the level 1 check passed; the superclass picks the handler method.
        return super.execute(mapping, form, request, response);
    }

    /**
     * A request that names no handler shows the publish page.
     */
    public ActionForward unspecified(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response)
        throws Exception
    {
        return viewPublishSurvey(mapping, form, request, response);
    }

    /**
     * A cancelled submit goes back to the publish page instead of running a handler.
     */
    public ActionForward cancelled(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
        throws Exception
    {
        return viewPublishSurvey(mapping, form, request, response);
    }

    /**
     * Loads the survey as the current user and shows its publish links. isPoll decides both the
     * mode and the forward key, and each forward key matches the back link key set for that mode
     * in populateSuperForm, so polls and regular surveys get separate pages and back links.
     */
    public ActionForward viewPublishSurvey(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
        throws Exception
    {
        User user = AdminRequestHelper.getUser(request);
        PublishForm publishForm = (PublishForm)form;
        long surveyId = publishForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        publishForm.setPublishLinks(PublishLinks.createPublishLinks(request, user, survey));
        publishForm.setResourceName(survey.getName());

        logger.info(getLogPrefix(user) + StringTable.get(445899)
                    + survey.getName() + StringTable.get(402120)
                    + surveyId + StringTable.get(402126));

        populateSuperForm(mapping, publishForm, request, response,
                          survey.isPoll() ? MODE_PUBLISH_POLL : MODE_PUBLISH);

        return findForward(mapping, request,
                 survey.isPoll() ? StringTable.get(445186) : StringTable.get(445227));
    }

    /**
     * Prepares the print settings page. Section flags are only ever switched on here; the form
     * keeps its own value for any section no question turns on.
     */
    public ActionForward viewPrintSurvey(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
        throws Exception
    {
        User user = AdminRequestHelper.getUser(request);
        PublishForm publishForm = (PublishForm)form;
        long surveyId = publishForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        logger.info(getLogPrefix(user) + StringTable.get(445808)
                    + survey.getName() + StringTable.get(402120)
                    + surveyId + StringTable.get(402126));

        populateSuperForm(mapping, publishForm, request, response,
                          MODE_PRINT);

        // Turn the right sections on for the jsp based on question types etc
        for (int qNo = 1; qNo <= survey.getQuestionCount(); qNo++) {

            Question question = survey.getQuestion(qNo);
            // Branching turns on as soon as any question has at least one option. For example, a
            // rating question (type 1) plus a dropdown (type 5) with 2 options turns on the
            // rating, dropdown and branching sections.
            if (question.getOptionCount() > 0) {
                publishForm.setBranchingSectionOn(true);
            }

            // Question types other than 1 to 5 turn on no section of their own.
            switch (question.getType()) {
                case 1:
                    publishForm.setRatingSectionOn(true);
                    break;
                case 2:
                    publishForm.setNumericSectionOn(true);
                    break;
                case 3:
                    publishForm.setMultipleChoiceSectionOn(true);
                    break;
                case 4:
                    publishForm.setMatrixSectionOn(true);
                    break;
                case 5:
                    publishForm.setDropdownSectionOn(true);
                    break;
            }
        }

        // The branching text shown on the page is a StringTable template formatted with this
        // server's URL.
        final String systemUrl = AdminRequestHelper.getServerUrl(request);
        final String branchingText =  Utilities.format(
            StringTable.get(445851),
            systemUrl);
        publishForm.setBranchingText(branchingText);

        // The texts section is switched off on every visit, whatever the form held before.
        publishForm.setTextsSectionOn(false);

        return findForward(mapping, request, StringTable.get(445887));
    }
    /**
     * Renders the survey as a PDF and writes it straight into the response. Checks run in order:
     * the service flag first, which forwards to its own page, then global permission 69, then
     * level 1 on the survey again. The name comes from PermissionCache before the checks and is
     * used for the download file name.
     */
    public ActionForward printSurvey(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response)
        throws Exception
    {
        PublishForm publishForm = (PublishForm)form;
        User user = AdminRequestHelper.getUser(request);

        // Check permissions / service
        long surveyId = publishForm.getSurveyId();
        String surveyName = PermissionCache.getName(
                3, surveyId);
        String systemUrl = com.bridalix.survey.view.util
            .Util.getSystemUrl(request);
        if (!SystemGlobals.isServiceEnabled(1)) {
            return findForward(mapping, request, StringTable.get(400885));
        }
        // Check permissions
        if (!PermissionChecker.hasPermission(user, 69)) {
            logger.info(getLogPrefix(user) + StringTable.get(445661));
            return forwardNoPermission(mapping, request, response, publishForm);
        }
        // Check permission on the survey
        if (!hasResourcePermission(user, surveyId, 1)) {
            return forwardNoPermission(mapping, request, response, publishForm);
        }

        // The survey is loaded only after every check has passed.
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        SurveyPdfExporter exporter = new SurveyPdfExporter();

        // Settings must be on the exporter before renderPdf, which reads them while rendering.
        applyPrintSettings(user, publishForm, exporter);

        // The whole document is built in memory, so its size is known before any header is
        // written.
        ByteArrayOutputStream byteArrayOutputStream
            = exporter.renderPdf(user, survey, systemUrl);

        // setDownloadFile takes an input stream, so the rendered bytes are copied into one.
        ByteArrayInputStream in2 = new ByteArrayInputStream(byteArrayOutputStream
                                                   .toByteArray());

        // Set up headers

        response.setContentLength(byteArrayOutputStream.size());
        response.setHeader(StringTable.get(251715), StringTable.get(434587));
        response.setHeader(StringTable.get(251752), StringTable.get(445706));
        response.setHeader(StringTable.get(251828), StringTable.get(445749));
        // The content type is a StringTable prefix joined with the system character encoding.
        String ct = StringTable.get(404830) + SystemGlobals.getCharacterEncoding();

        // The download name is the survey name plus a fixed StringTable suffix.
        Util.setDownloadFile(response, in2, surveyName + StringTable.get(445756), ct, StringTable.get(252153));

        // The guard skips building the summary string when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info(getLogPrefix(user) + StringTable.get(445761)
                         + surveyName + StringTable.get(417351)
                         + surveyId + StringTable.get(445787)
                         + survey.getSummary()
                         );
        }

        // Closing a ByteArrayOutputStream has no effect; the bytes were already copied into in2.
        byteArrayOutputStream.close();
        // The response has been written, so null tells Struts not to forward anywhere.
        return null;
    }

    /**
     * Shows the interviewer list; it needs global permission 67, while level 1 on the survey was
     * already checked in execute.
     */
    public ActionForward viewPhoneInterview(ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest request,
                                            HttpServletResponse response)
        throws Exception
    {
        User user = AdminRequestHelper.getUser(request);
        PublishForm publishForm = (PublishForm)form;
        if (!PermissionChecker.hasPermission(user, 67)) {
            logger.info(getLogPrefix(user) + StringTable.get(445341));
            return forwardNoPermission(mapping, request, response, publishForm);
        }
        long surveyId = publishForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        publishForm.setResourceName(survey.getName());

        logger.info(getLogPrefix(user) + StringTable.get(445616)
                    + survey.getName() + StringTable.get(402120)
                    + surveyId + StringTable.get(402126));

        // The interviewer table is built before populateSuperForm, and it also decides whether
        // adding a new interviewer is disabled.
        populateInterviewers(request, publishForm, survey);
        populateSuperForm(mapping, publishForm, request, response,
                          MODE_PHONE);
        return findForward(mapping, request, StringTable.get(445560));
    }

    /**
     * Stores a new interviewer email in the first free slot. Checks run in order: permission 67,
     * level 2 on the survey, then the lock; only then is input validated, so errors are shown only
     * to users allowed to edit.
     */
    public ActionForward addInterviewer(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
        throws Exception
    {
        User user = AdminRequestHelper.getUser(request);
        PublishForm publishForm = (PublishForm)form;
        String email = publishForm.getNewInterviewerEmail();
        if (!PermissionChecker.hasPermission(user, 67)) {
            logger.info(getLogPrefix(user) + StringTable.get(445341));
            return forwardNoPermission(mapping, request, response, publishForm);
        }

        long surveyId = publishForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        if (!hasResourcePermission(user, surveyId, 2)) {
            String surveyName = PermissionCache.getName(
                3, surveyId);
            logger.info(getLogPrefix(user) + StringTable.get(445477)
                        + surveyName + StringTable.get(402120)
                        + surveyId + StringTable.get(426157));
            return forwardNoPermission(mapping, request, response, publishForm);
        }

        if (AdminRequestHelper.isLocked(user, survey)) {
            return forwardLocked(mapping, request, response, publishForm);
        }

        ActionMessages messages = validateInterviewer(publishForm);
        // look for an unused slot and verify that there isn't already an entry with the same email
        int firstUnusedIdx = -1;
        // The slot limit comes from a system property, with 10 as the fallback passed to
        // Utilities.toInt.
        int maxInterviewers = Utilities.toInt(SystemGlobals.getProperty2(StringTable.get(408342)), 10);
        for (int slot = 0; slot < maxInterviewers; slot++) {
            String currentEmail = survey.getProperty(StringTable.get(408380) + slot);

            // Only the first empty slot is recorded; every filled slot is compared with the new
            // email ignoring case. Example: limit 10, slots 0 and 1 hold a@x and b@x, slot 2 is
            // empty; firstUnusedIdx becomes 2, and entering B@X adds a duplicate error from slot
            // 1.
            if ((firstUnusedIdx < 0) && Utilities.isNullOrEmpty(currentEmail)) {
                firstUnusedIdx = slot;
            } else if (Utilities.equalsIgnoreCase(email, currentEmail)) {
                addError(messages, StringTable.get(445513), StringTable.get(445147));
            }
        }

        // No empty slot among all slots up to the limit adds a 'list full' error next to any
        // validation errors.
        if (firstUnusedIdx < 0) {
            addError(messages, StringTable.get(445537), StringTable.get(445147));
        }

        // On any error the phone page is rebuilt with its table and tabs, and the same forward as
        // viewPhoneInterview is used with the messages attached, so nothing is saved.
        if (hasErrors(messages)) {
            populateInterviewers(request, publishForm, survey);
            populateSuperForm(mapping, publishForm, request, response,
                              MODE_PHONE);

            return findForwardWithMessages(mapping, request, StringTable.get(445560), null, messages);
        }

        // Only reached when validation passed, so email is not empty here.
        email = email.trim();
        survey.setProperty(StringTable.get(408380) + firstUnusedIdx, email);
        // Each slot also gets a 6 character random value under the second key with the same index,
        // set together with the email.
        survey.setProperty(StringTable.get(408388) + firstUnusedIdx, RandomStringUtil.generate(6));
        SurveyManager.saveSurvey(survey);

        logger.info(getLogPrefix(user) + StringTable.get(445575)
                    + survey.getName() + StringTable.get(402120) + surveyId
                    + StringTable.get(402126));

        // After saving, the request goes on through forwardWithSurveyId so the next page loads the
        // saved survey.
        return forwardWithSurveyId(mapping, request, surveyId);
    }

    /**
     * Clears one interviewer slot, with the same permission, level 2 and lock checks as
     * addInterviewer.
     */
    public ActionForward deleteInterviewer(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
        throws Exception
    {
        User user = AdminRequestHelper.getUser(request);
        PublishForm publishForm = (PublishForm)form;
        if (!PermissionChecker.hasPermission(user, 67)) {
            logger.info(getLogPrefix(user) + StringTable.get(445341));
            return forwardNoPermission(mapping, request, response, publishForm);
        }

        long surveyId = publishForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        if (!hasResourcePermission(user, surveyId, 2)) {
            String surveyName = PermissionCache.getName(
                3, surveyId);
            logger.info(getLogPrefix(user) + StringTable.get(445394)
                        + surveyName + StringTable.get(402120)
                        + surveyId + StringTable.get(426157));
            return forwardNoPermission(mapping, request, response, publishForm);
        }

        if (AdminRequestHelper.isLocked(user, survey)) {
            return forwardLocked(mapping, request, response, publishForm);
        }

        int interviewerPos = publishForm.getInterviewerPos();
        // A negative position changes nothing but still leads to the same forward.
        if (interviewerPos >= 0) {
            // Both keys are set to empty strings rather than removed; addInterviewer treats an
            // empty email as a free slot, so the slot can be reused.
            survey.setProperty(StringTable.get(408380) + interviewerPos, "");
            survey.setProperty(StringTable.get(408388) + interviewerPos, "");
            SurveyManager.saveSurvey(survey);

            logger.info(getLogPrefix(user) + StringTable.get(445433)
                        + interviewerPos + StringTable.get(441417)
                        + survey.getName() + StringTable.get(402120)
                        + surveyId + StringTable.get(402126));
        }

        return forwardWithSurveyId(mapping, request, surveyId);
    }

    /**
     * Fills the shared page parts for every mode. The form must be a PublishForm, because the cast
     * fails for any other type.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     int mode)
        throws Exception
    {
        long surveyId = ((PublishForm)form).getSurveyId();

        // The name is read through the system user, not the requesting user.
        String surveyName = SurveyManager.getSurvey(
            SystemGlobals.getSystemUser(),
            surveyId).getName();

        // The back link carries the survey id as its only parameter.
        String[][] params = new String[][] {
            {StringTable.get(-21723), surveyId + ""}
        };
        setResourceTabs(mapping, form, request, surveyId,
                      2, 11);
        setResourceInfo(mapping, form, request, surveyId);

        // Publish, phone and print pages all link back to the same regular publish key; only the
        // poll mode links back to the poll key.
        switch (mode) {
            case MODE_PUBLISH:
                setBackLink(mapping, form, request, StringTable.get(445227), params);
                setPageTitle(form, StringTable.get(445198),
                               StringTable.get(421246),
                               surveyName);
                break;
            case MODE_PUBLISH_POLL:
                setBackLink(mapping, form, request, StringTable.get(445186), params);
                setPageTitle(form, StringTable.get(445198),
                               StringTable.get(421226),
                               surveyName);
                break;
            case MODE_PHONE:
                setBackLink(mapping, form, request, StringTable.get(445227), params);
                setPageTitle(form, StringTable.get(445241),
                               StringTable.get(445272),
                               surveyName);
                break;
            case MODE_PRINT:
                setBackLink(mapping, form, request, StringTable.get(445227), params);
                setPageTitle(form, StringTable.get(445293),
                               StringTable.get(445320),
                               surveyName);
                break;
        }
    }

    /**
     * Builds the forward used after an interviewer change: a fixed parameter pair plus the survey
     * id, sent to a StringTable-named forward.
     */
    private ActionForward forwardWithSurveyId(ActionMapping mapping,
                                              HttpServletRequest request,
                                              long surveyId)
    {
        String[][] params = new String[][] {
            {StringTable.get(263704), StringTable.get(445167)},
            {StringTable.get(-21723), surveyId + ""}
        };
        return findForwardWithParams(mapping, request,
                          StringTable.get(421292),
                          params);
    }

    /**
     * Checks the new interviewer email and returns its messages, which addInterviewer extends with
     * slot errors, so several errors can show at once.
     */
    private ActionMessages validateInterviewer(PublishForm form)
    {
        ActionMessages messages = new ActionMessages();

        String email = form.getNewInterviewerEmail();

        // A null or empty email gives a required-field error in the form's user language;
        // otherwise the trimmed value must pass the email check.
        if (Utilities.isNullOrEmpty(email)) {
            addRequiredError(messages,
                         StringTable.get(404059),
                         StringTable.get(445129),
                         StringTable.get(445147),
                         form.getUserLanguage());
        } else {
            if (!Utilities.isValidEmail(email.trim())) {
                // The error carries the email as typed, without trimming.
                addErrorWithValue(messages,
                             StringTable.get(423394),
                             email,
                             StringTable.get(445147));
            }
        }

        return messages;
    }

    /**
     * Builds the interviewer table from the survey's public URL, made from its URL name and access
     * key, and puts it on the form.
     */
    private void populateInterviewers(HttpServletRequest request,
                       PublishForm form,
                       Survey survey)
    {
        String name = survey.getUrlName();
        String key = survey.getAccessKey();
        String surveyUrl = Util.getSurveyUrl(request, name, key);
        TableBean interviewers =
            PublishLinks.createInterviewerTable(survey, surveyUrl);
        form.setInterviewers(interviewers);
        // Same property and fallback of 10 as in addInterviewer. A table with 10 rows under a
        // limit of 10 disables the add control; the flag is only ever set to true here.
        int maxInterviewers = Utilities.toInt(SystemGlobals.getProperty2(StringTable.get(408342)), 10);
        if (interviewers.size() >= maxInterviewers) {
            form.setDisableNewInterviewer(true);
        }
    }

    /**
     * Copies each print option from the form into the exporter under its own StringTable key. The
     * exporter gets strings only; strings are passed on as the form holds them.
     */
    private void applyPrintSettings (User user,
                          PublishForm publishForm,
                          SurveyPdfExporter exporter)
    {
        String bs =
            publishForm.getPageSize();
        exporter.setSetting(StringTable.get(443538), bs);

        String bsImg =
            publishForm.getBackgroundImage();
        exporter.setSetting(StringTable.get(443550), bsImg);

        boolean hr =
            publishForm.getRatingVerticalLayout();
        // Booleans are turned into text by concatenation, so the exporter receives "true" or
        // "false".
        exporter.setSetting(StringTable.get(443569), "" + hr);

        boolean hm =
            publishForm.getMultipleVerticalLayout();
        exporter.setSetting(StringTable.get(443593), "" + hm);

        boolean hmn =
            publishForm.getMultipleSingleColumn();
        exporter.setSetting(StringTable.get(443619), "" + hmn);

        boolean hn =
            publishForm.getNumericVerticalLayout();
        exporter.setSetting(StringTable.get(443643), "" + hn);

        boolean hd =
            publishForm.getDropdownVerticalLayout();
        exporter.setSetting(StringTable.get(443668), "" + hd);

        boolean hdn =
            publishForm.getDropdownSingleColumn();
        exporter.setSetting(StringTable.get(443694), "" + hdn);

        boolean hmx =
            publishForm.getMatrixVerticalLayout();
        exporter.setSetting(StringTable.get(443718), "" + hmx);

        boolean md =
            publishForm.getMatrixScaleDown();
        exporter.setSetting(StringTable.get(443742), "" + md);

        // The int is turned into its decimal text the same way, so 2 becomes "2".
        int em =
            publishForm.getMatrixExtractDropdown();
        exporter.setSetting(StringTable.get(443761), "" + em);

        String cd =
            publishForm.getMatrixCutOrDrop();
        exporter.setSetting(StringTable.get(443786), cd);

        String bt =
            publishForm.getBranchingText();
        exporter.setSetting(StringTable.get(443805), bt);

        // From here on the values are the labels placed in the PDF, each passed on unchanged from
        // the form.
        String gt =
            publishForm.getReferTo();
        exporter.setSetting(StringTable.get(443822), gt);

        String oc =
            publishForm.getOtherChoice();
        exporter.setSetting(StringTable.get(443833), oc);

        String mdp =
            publishForm.getMatrixDropped();
        exporter.setSetting(StringTable.get(443848), mdp);

        String mct =
            publishForm.getMatrixCut();
        exporter.setSetting(StringTable.get(443865), mct);

        String gtv =
            publishForm.getGreaterThan();
        exporter.setSetting(StringTable.get(443878), gtv);

        String ltv =
            publishForm.getLessThan();
        exporter.setSetting(StringTable.get(443893), ltv);

        String rv =
            publishForm.getValueRange();
        exporter.setSetting(StringTable.get(443905), rv);

        String vn =
            publishForm.getValueNone();
        exporter.setSetting(StringTable.get(443919), vn);

        String vo =
            publishForm.getValueOne();
        exporter.setSetting(StringTable.get(443932), vo);

        String ml =
            publishForm.getAtLeastOne();
        exporter.setSetting(StringTable.get(443944), ml);

        String it =
            publishForm.getItem();
        exporter.setSetting(StringTable.get(443958), it);

        String ia =
            publishForm.getItemAll();
        exporter.setSetting(StringTable.get(443966), ia);

        String in =
            publishForm.getItemNone();
        exporter.setSetting(StringTable.get(443977), in);

        String nt =
            publishForm.getNot();
        exporter.setSetting(StringTable.get(443989), nt);

        // The page and "of" labels are copied last, like the other labels, under their own keys.
        String pg =
            publishForm.getPage();
        exporter.setSetting(StringTable.get(443996), pg);

        String of =
            publishForm.getOf();
        exporter.setSetting(StringTable.get(444004), of);

    }

}
