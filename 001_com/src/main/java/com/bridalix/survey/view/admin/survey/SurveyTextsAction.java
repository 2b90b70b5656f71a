/*
 * Serves the admin screen for a survey's texts: heading, intro, header, footer and thank-you note,
 * plus either the window title for an ordinary survey or two result labels for a poll.
 * survey.isDirty() decides which kind applies. execute performs the same feature, object and
 * denial checks as the security screen and calls start before the dispatch base picks
 * viewSurveyTexts, viewSurveyTextsRefreshed, saveSurveyTexts or the unspecified fallback. The view
 * loads the survey into SurveyTextsForm, and the refresh path appends a chosen stored header or
 * footer item to the text being edited without saving. The save path writes the form back,
 * registers the survey, may store new reusable header and footer items, and redirects.
 */
package com.bridalix.survey.view.admin.survey;

import errors.SurveyException;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.RespondentRef;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for the Survey Texts screen in the survey admin pages.
 *
 */

public class SurveyTextsAction extends AdminDispatchAction {

    // --- Static declarations -----------------------------------------------
    private static final String lookFeelScreen = "surveyLookFeel";
    private static final String pollLookFeelScreen = "pollLookFeel";

    public static final String SURVEY_TEXTS_SCREEN = "surveyTexts";

    /**
     * These are the mode values passed to populateSuperForm: 1 for a survey and 2 for a poll,
     * chosen by survey.isDirty() in both view methods.
     */
    private static final int    surveyType = 1;
    private static final int    pollType = 2;

    private static final Logger logger = Logger.getLogger(StringTable.Strings.I(244419));
    private static final String headerAnchor = "headerAnchor";
    private static final String footerAnchor = "footerAnchor";

    public ActionForward execute(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        final SurveyTextsForm actionForm = (SurveyTextsForm) form;
        final long surveyId = actionForm.getSurveyId();

        final User user = AdminViewUtils.getCurrentUser(request);

        // Check permissions
        if (!AccessControl.hasFeatureAccess(user, 3)) {
            logger.info(buildUserLabel(user) + StringTable.Strings.I(417988));

            return forwardTertiary(mapping, request, response, (AdminActionForm) form);
        }

        // Check access to the survey object
        boolean globalAccess = hasObjectAccess(user, surveyId, 2);
        // Code 12 is checked only when code 2 fails, and either code grants access.
        boolean objectAccess = globalAccess || hasObjectAccess(user, surveyId, 12);

        if (!objectAccess) {
            // The name comes from LookupCache without loading the survey, and it is used only for
            // the log line.
            String surveyName = LookupCache.lookup(3, surveyId);

            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.I(418434) + surveyName +
                        StringTable.Strings.I(402707) + surveyId +
                        StringTable.Strings.I(411481));
            }
            return forwardTertiary(mapping, request, response, actionForm);
        }

        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // An existing survey that is denied forwards through forwardPrimary; the earlier failures
        // use forwardTertiary.
        if (AdminViewUtils.isAccessDenied(user, survey)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.I(418463) + survey.getSessionOwner() +
                        StringTable.Strings.I(402707) + surveyId +
                        StringTable.Strings.I(418114));
            }

            return forwardPrimary(mapping, request, response, actionForm);
        }
        // start runs once for each request that passes all checks, before the dispatch base picks
        // a method.
        survey.start();

        return super.execute(mapping, form, request, response);
    }

    /**
     * Forward to viewSurveyTexts by default.
     */
    public ActionForward unspecified(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        // Requests that name no dispatch method get the plain view.
        return viewSurveyTexts(mapping, form, request, response);
    }

    /**
     * Populates the action form for the surveyTexts screen and forwards
     * control to the JSP page responsible for displaying the view.
     */
    public ActionForward viewSurveyTexts(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        final User user = AdminViewUtils.getCurrentUser(request);
        final SurveyTextsForm textsForm = (SurveyTextsForm) form;

        final long surveyId = textsForm.getSurveyId();

        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Loads the form from the survey, including both stored-item lists; the poll labels are
        // filled only when isDirty is true.
        populateTextsForm(textsForm, user, survey);

        // isDirty true means a poll, giving mode 2; otherwise the mode is 1. Any other value would
        // leave page actions and header unset in populateSuperForm.
        int mode = survey.isDirty() ? pollType : surveyType;
        populateSuperForm(mapping, (AdminActionForm)form, request, response, mode);

        if (logger.isInfoEnabled()) {
            logger.info(buildUserLabel(user) + StringTable.Strings.I(418390) +
                        textsForm.getSurveyName() + StringTable.Strings.I(402707) +
                        surveyId + StringTable.Strings.I(387539));
        }

        return forwardTo(mapping, request, StringTable.Strings.I(418378));
    }

    /**
     * Redisplays the texts page after a stored header or footer item is picked. It works on the
     * submitted form rather than the survey, so unsaved edits in the other fields are kept, and
     * nothing is saved here.
     */
    public ActionForward viewSurveyTextsRefreshed(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        final User user = AdminViewUtils.getCurrentUser(request);
        final SurveyTextsForm textsForm = (SurveyTextsForm) form;
        final long surveyId = textsForm.getSurveyId();

        // An id of 0 or below means no selection; a positive id appends that item's text.
        if (0 < textsForm.getHeaderId()) {
            // A header item has been selected, append the text of the item
            // to the header text area.
            RespondentRef item =
                SurveyResourceService.getInstance().getPanelItem(user, textsForm.getHeaderId());
            if (textsForm.getHeader() != null) {
                // For example, header "A" with item text "B" becomes "A", then the separator
                // string, then "B"; a null header becomes just "B".
                textsForm.setHeader(textsForm.getHeader() + StringTable.Strings.I(68806) + item.getText());
            } else {
                textsForm.setHeader(item.getText());
            }
            // The anchor is set for each side. When both ids are positive, the footer's anchor,
            // which is set second, is the one kept.
            textsForm.setAnchor(StringTable.Strings.I(418296));
        }

        if (0 < textsForm.getFooterId()) {
            // A footer item has been selected, append the text of the item
            // to the footer text area.
            RespondentRef item =
                SurveyResourceService.getInstance().getGroupItem(user, textsForm.getFooterId());
            // The footer item comes from getGroupItem, the same source family as listGroupItems,
            // which fills the footer list.
            if (textsForm.getFooter() != null) {
                textsForm.setFooter(textsForm.getFooter() + StringTable.Strings.I(68806) + item.getText());
            } else {
                textsForm.setFooter(item.getText());
            }
            textsForm.setAnchor(StringTable.Strings.I(418309));
        }

        // Both lists are fetched again with argument 1, as in populateTextsForm.
        textsForm.setHeaderList(SurveyResourceService.getInstance().listPanelItems(user,
                1));
        textsForm.setFooterList(SurveyResourceService.getInstance().listGroupItems(user,
                1));
        // Both ids are reset to 0, so the redisplayed form carries no selection.
        textsForm.setHeaderId(0); textsForm.setFooterId(0);

        // The survey is loaded again here only to choose between poll mode and survey mode.
        int mode = SurveyManager.getSurvey(user, surveyId).isDirty() ? pollType : surveyType;
        populateSuperForm(mapping, (AdminActionForm) form, request, response, mode);

        if (logger.isInfoEnabled()) {
            logger.info(buildUserLabel(user) + StringTable.Strings.I(418322) +
                        textsForm.getSurveyName() + StringTable.Strings.I(402707) +
                        surveyId + StringTable.Strings.I(387539));
        }

        return forwardTo(mapping, request, StringTable.Strings.I(418378));
    }

    /**
     * Save the data of the SurveyTextsForm to the
     * Survey
     */
    public ActionForward saveSurveyTexts(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        final User user = AdminViewUtils.getCurrentUser(request);
        final SurveyTextsForm textsForm = (SurveyTextsForm) form;
        final long surveyId = textsForm.getSurveyId();
        final String surveyName = LookupCache.lookup(3, surveyId);
        final Survey survey = SurveyManager.getSurvey(user, surveyId);

        // The five common texts are written for both kinds; only the block below differs by kind.
        survey.removeText(textsForm.getSurveyHeading());
        survey.setSource(textsForm.getSurveyIntro());
        survey.setColumn(textsForm.getHeader());
        survey.setRow(textsForm.getFooter());
        survey.setOwner(textsForm.getThankYouNote());

        // Ordinary surveys store the window title through getSessionFilter. Polls store the two
        // result labels instead and leave the window title untouched.
        if (!survey.isDirty()) {      // If this is a real survey
            survey.getSessionFilter().setWindowTitle(textsForm.getSurveyWindowTitle());
        } else {            // Otherwise it's a poll
            survey.setTag(textsForm.getPollSeeResultLabel());
            survey.setNote2(textsForm.getPollTotalCountLabel());
        }

        // The survey is registered before the optional stored items are added, so a failure while
        // adding an item happens after the survey has already been saved.
        SurveyManager.registerSurvey(user, survey);

        // create a new item in the header list if the name is not empty
        if (!Utilities.isNullOrEmpty(textsForm.getHeaderName()) &&
        		!Utilities.isNullOrEmpty(textsForm.getHeader())) {
        	// A header item is stored only when both its name and the header text are non-empty;
        	// header items are built with RespondentRef(1).
        	RespondentRef item = new RespondentRef(1);
            item.setName(textsForm.getHeaderName());
            item.setText(textsForm.getHeader());
            SurveyResourceService.getInstance().addPanelItem(user, item);
        }

        // create a new item in the footer list if the name is not empty
        if (!Utilities.isNullOrEmpty(textsForm.getFooterName()) &&
        		!Utilities.isNullOrEmpty(textsForm.getFooter())) {
        	// Footer items are built with RespondentRef(2) but are passed to addPanelItem, just
        	// like header items.
        	RespondentRef item = new RespondentRef(2);
            item.setName(textsForm.getFooterName());
            item.setText(textsForm.getFooter());
            SurveyResourceService.getInstance().addPanelItem(user, item);
        }

        // This line is logged unconditionally, unlike the other info lines, which check
        // isInfoEnabled first.
        logger.info(buildUserLabel(user) + StringTable.Strings.I(418241) +
                    surveyName + StringTable.Strings.I(402707) + surveyId +
                    StringTable.Strings.I(387539));

        String relativeURL = null;
        // Both branches target the same forward key and differ only in the value of the first
        // parameter, which depends on poll or survey.
        if (survey.isDirty()) {
            String [][] specialParameters = new String[][] {
                {StringTable.Strings.I(256486), StringTable.Strings.I(418279)},
                {StringTable.Strings.I(-23318), surveyId + ""}
            };

            relativeURL = Util.createUrl(mapping, StringTable.Strings.I(405803), specialParameters);

        }
        else {
            String [][] specialParameters = new String[][] {
                {StringTable.Strings.I(256486), StringTable.Strings.I(405821)},
                {StringTable.Strings.I(-23318), surveyId + ""}
            };
            relativeURL = Util.createUrl(mapping, StringTable.Strings.I(405803), specialParameters);
        }

        return createSuccessRedirect(mapping, request, relativeURL);
    }

    /**
     * Populate the super class with data that is or can be used on all the
     * screens in the survey administration section.
     */
    protected void populateSuperForm(
        ActionMapping       mapping,
        AdminActionForm     form,
        HttpServletRequest  request,
        HttpServletResponse response,
        int                 childScreenMode)
        throws Exception {

        final SurveyTextsForm textsForm = (SurveyTextsForm) form;
        final long surveyId = textsForm.getSurveyId();

        // Breadcrumbs use the index pair 2, 2 here, where the security screen uses 2, 14.
        loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 2);
        loadObjectNavigation(mapping, form, request, surveyId);

        String [][] params = new String[][] { {StringTable.Strings.I(-23318), surveyId + ""} };

        form.setConfirmExit(true);

        // Only modes 1 and 2 are handled. Any other value leaves page actions and page header
        // unset, although breadcrumbs, navigation and confirmExit are still set.
        switch (childScreenMode) {
            case surveyType :
                loadPageActions(mapping, form, request, StringTable.Strings.I(418151), params);
                setPageHeader(form, StringTable.Strings.I(417761), StringTable.Strings.I(418166), textsForm.getSurveyName());
                break;
            case pollType :
                loadPageActions(mapping, form, request, StringTable.Strings.I(418194), params);
                setPageHeader(form, StringTable.Strings.I(417761), StringTable.Strings.I(418207), textsForm.getSurveyName());
               break;
        }
    }

    /**
     * Populates the given survey texts form with the attributes
     * of the given survey.
     * @param form the survey texts form
     * @param survey the given survey
     */
    private void populateTextsForm(SurveyTextsForm form, User user, Survey survey)
        throws SurveyException {

        // isPoll mirrors survey.isDirty(), which is the same test the action uses to choose the
        // poll or survey path.
        form.setIsPoll(survey.isDirty());
        form.setSurveyName(survey.getSessionOwner());
        form.setSurveyHeading(survey.getSessionRemaining());
        form.setSurveyIntro(survey.getSessionKeyName());
        form.setHeader(survey.getRowText());
        form.setHeaderList(SurveyResourceService.getInstance().listPanelItems(user,
            1));
        form.setFooter(survey.getPosition());
        form.setFooterList(SurveyResourceService.getInstance().listGroupItems(user,
            1));
        form.setThankYouNote(survey.getSessionStamp());
        // The window title is loaded for polls as well, although saveSurveyTexts writes it back
        // only for ordinary surveys.
        form.setSurveyWindowTitle(survey.getSessionFilter().getWindowTitle());

        // For ordinary surveys the two poll label fields keep whatever values the form already
        // held.
        if (survey.isDirty()) {
            form.setPollSeeResultLabel(survey.getSessionReference());
            form.setPollTotalCountLabel(survey.getSessionName());
        }
    }
}
