/*
 * Serves an admin page that edits the seventeen upload texts of one survey, chosen by the surveyId
 * held in SurveyUploadTextsForm. execute runs first and makes three checks in order: feature
 * access, management rights on the survey, then whether the survey is denied to the user. A failed
 * check forwards away, and only a request that passes all three reaches survey.start() and
 * super.execute. Viewing copies texts from the survey's TextBundle into the form through
 * loadSurveyTexts. Saving checks that no text is empty, copies the form values back into that
 * bundle, registers the survey and redirects. populateSuperForm adds navigation, breadcrumbs,
 * actions and header, but only when the survey's code is 0.
 */
package com.bridalix.survey.view.admin.survey;

import errors.SurveyException;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TextBundle;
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
import org.apache.struts.action.ActionMessages;

/**
 * <p>
 * Purpose: Action class for the survey upload texts page.
 * </p>
 */
public class SurveyUploadTextsAction extends AdminDispatchAction
{
    private static final String lookFeelKey = "surveyLookFeel";
    /**
     * View mode handed to populateSuperForm by both the view and the save paths. Case 1 is the
     * only value there that loads breadcrumbs, page actions and header; any other value falls into
     * the empty default branch.
     */
    private static final int defaultMode = 1;
    private static final String surveyUploadTextsPage = "surveyUploadTexts";

    /**
     * Perform logging and access checking.
     * 
     * @param mapping
     *            The ActionMapping used to select this instance.
     * @param form
     *            The optional ActionForm bean for this request.
     * @param request
     *            The HTTP request we are processing.
     * @param response
     *            The HTTP response we are creating.
     * @return The ActionForward instance describing where and how control should
     *         be forwarded
     * @exception Exception
     *                An error has occurred
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception
    {
        // The cast assumes the mapping binds a SurveyUploadTextsForm to this action; any other
        // form type throws ClassCastException here. The surveyId read from it drives every check
        // below.
        SurveyUploadTextsForm surveyForm = (SurveyUploadTextsForm) form;
        long surveyID = surveyForm.getSurveyId();
        User user = AdminViewUtils.getCurrentUser(request);
        // Check whether designer has appropriate access
        if (!AccessControl.hasFeatureAccess(user, 3))
        {
            // This first log is built and written without an isInfoEnabled guard, unlike the two
            // later checks, so the string concatenation always runs on this path.
            logger.info(buildUserLabel(user) +
                        StringTable.Strings.getString(417988));
            // A failed feature check ends in the tertiary forward. The cast to AdminActionForm
            // holds because SurveyUploadTextsForm extends it.
            return forwardTertiary(mapping, request, response,
                                   (AdminActionForm) form);
        }

        // Check whether designer has access to manage object
        boolean hasObjectAccess = canManageObject(user,
                                                  surveyID,
                                                  2) ||
                                  canManageObject(user,
                                                  surveyID,
                                                  12);
        // Access is granted under either of the two object codes passed to canManageObject.
        // Because of ||, the second call is skipped when the first already grants access.
        if (!hasObjectAccess)
        {
            // The label is fetched only to build the log message below. It is looked up even when
            // info logging is off.
            String objectLabel = LookupCache.lookup(3, surveyID);
            if (logger.isInfoEnabled())
                logger.info(buildUserLabel(user) +
                            StringTable.Strings.getString(418033) +
                            objectLabel +
                            StringTable.Strings.getString(402707) +
                            surveyID +
                            StringTable.Strings.getString(411481));
            // A failure here goes to the same tertiary forward as a failed feature check.
            return forwardTertiary(mapping, request, response, surveyForm);
        }
        // The survey is loaded only after both permission checks pass. viewSurveyUploadTexts and
        // saveSurveyUploadTexts each call getSurvey again with the same user and id after
        // dispatch.
        Survey survey = SurveyManager.getSurvey(user, surveyID);
        // A survey that AdminViewUtils reports as denied to this user goes to the primary forward,
        // not the tertiary one used by the two checks above. The log names the survey by
        // getSessionOwner.
        if (AdminViewUtils.isAccessDenied(user, survey))
        {
            if (logger.isInfoEnabled())
                logger.info(buildUserLabel(user) +
                            StringTable.Strings.getString(418074) +
                            survey.getSessionOwner() +
                            StringTable.Strings.getString(402707) +
                            surveyID +
                            StringTable.Strings.getString(418114));
            return forwardPrimary(mapping, request, response, surveyForm);
        }
        // start() runs only on requests that pass all three checks, and it runs before dispatch.
        // Both the view and save methods therefore act after it.
        survey.start();
        // Control passes to the superclass only after the checks and start(); the handler methods
        // below rely on that order.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Default action.
     * 
     * @param mapping
     *            The ActionMapping used to select this instance.
     * @param form
     *            The optional ActionForm bean for this request.
     * @param request
     *            The HTTP request we are processing.
     * @param response
     *            The HTTP response we are creating.
     * @return The ActionForward instance describing where and how control should
     *         be forwarded
     * @exception Exception
     *                An error has occurred
     */
    protected ActionForward unspecified(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
            throws Exception
    {
        // Requests that name no handler method fall back to the view handler, so a bare request
        // shows the page.
        return viewSurveyUploadTexts(mapping, form, request, response);
    }

    /**
     * Shows the upload texts page. Populates the passed action form with the
     * survey's stored texts and calls populateSuperForm when the survey's code
     * is 0.
     * 
     * @param mapping
     *            The ActionMapping used to select this instance.
     * @param form
     *            The optional ActionForm bean for this request.
     * @param request
     *            The HTTP request we are processing.
     * @param response
     *            The HTTP response we are creating.
     * @return The ActionForward instance describing where and how control should
     *         be forwarded
     * @exception Exception
     *                An error has occurred
     */
    public ActionForward viewSurveyUploadTexts(ActionMapping mapping,
                                               ActionForm form,
                                               HttpServletRequest request,
                                               HttpServletResponse response)
            throws Exception
    {
        User user = AdminViewUtils.getCurrentUser(request);
        SurveyUploadTextsForm surveyForm = (SurveyUploadTextsForm) form;
        long surveyID = surveyForm.getSurveyId();
        // The survey is fetched again here; the Survey instance loaded in execute is not passed
        // on.
        Survey survey = SurveyManager.getSurvey(user, surveyID);
        // The form is filled before the code check so the page shows the stored texts in both
        // branches.
        loadSurveyTexts(request, surveyForm, user, survey);
        // Code 0 gets the page chrome and an info log. Any other code only logs a warning, yet the
        // method still forwards to the same page without the chrome.
        if (survey.getCode() == 0)
        {
            if (logger.isInfoEnabled())
                logger.info(buildUserLabel(user) +
                            StringTable.Strings.getString(417885) +
                            surveyForm.getSurveyName() +
                            StringTable.Strings.getString(402707) +
                            surveyID +
                            StringTable.Strings.getString(387539));
            populateSuperForm(mapping,
                              (AdminActionForm) form,
                              request,
                              response,
                              defaultMode);
        }
        else
        {
            logger.warn(buildUserLabel(user) +
                        StringTable.Strings.getString(417936) +
                        surveyForm.getSurveyName() +
                        StringTable.Strings.getString(402707) +
                        surveyID +
                        StringTable.Strings.getString(387539));
        }
        // This is the same forward name the save path uses on validation errors, so both render
        // the edit page.
        return forwardTo(mapping, request, StringTable.Strings.getString(417828));
    }

    /**
     * First validates the given attributes and, if that fails, forwards with
     * the error messages using forwardWithMessages. Next applies the texts to
     * the survey and registers it. Then redirects using createSuccessRedirect.
     * 
     * @param mapping
     *            The ActionMapping used to select this instance.
     * @param form
     *            The optional ActionForm bean for this request.
     * @param request
     *            The HTTP request we are processing.
     * @param response
     *            The HTTP response we are creating.
     * @return The ActionForward instance describing where and how control should
     *         be forwarded
     * @exception Exception
     *                An error has occurred
     */
    public ActionForward saveSurveyUploadTexts(ActionMapping mapping,
                                               ActionForm form,
                                               HttpServletRequest request,
                                               HttpServletResponse response)
            throws Exception
    {
        User user = AdminViewUtils.getCurrentUser(request);
        SurveyUploadTextsForm surveyForm = (SurveyUploadTextsForm) form;
        long surveyID = surveyForm.getSurveyId();
        // The cached label is used only in the success log after registration.
        String surveyName = LookupCache.lookup(3, surveyID);
        Survey survey = SurveyManager.getSurvey(user, surveyID);
        // The chrome is loaded before validation so that a page re-shown with errors still has its
        // navigation and header. At this point the survey name in the header is whatever value the
        // submitted form carries.
        if (survey.getCode() == 0)
            populateSuperForm(mapping,
                              (AdminActionForm) form,
                              request,
                              response,
                              defaultMode);

        // Validate the upload texts
        ActionMessages errors = validateTexts(surveyForm);
        // An empty text stops the save before anything is written to the bundle. The page is
        // forwarded with every message collected by validateTexts.
        if (hasAnyMessages(errors))
            return forwardWithMessages(mapping,
                                       request,
                                       StringTable.Strings.getString(417828),
                                       null,
                                       errors);

        // Save the upload texts
        TextBundle filter = survey.getSessionFilter();
        // Values are written into the TextBundle returned by getSessionFilter, in the same field
        // order as loadSurveyTexts reads them. registerSurvey is reached only after all seventeen
        // setters finish, so an exception in any of them stops the save before registration.
        filter.setUploadButtonBack(surveyForm.getSurveyUploadButtonBack());
        filter.setUploadButtonClose(surveyForm.getSurveyUploadButtonClose());
        filter.setUploadButtonSelect(surveyForm.getSurveyUploadButtonSelect());
        filter.setUploadButtonStart(surveyForm.getSurveyUploadButtonStart());
        filter.setUploadButtonUpload(surveyForm.getSurveyUploadButtonUpload());
        filter.setUploadDenied(surveyForm.getSurveyUploadDenied());
        filter.setUploadFileNotFound(surveyForm.getSurveyUploadFileNotFound());
        filter.setUploadImageName(surveyForm.getSurveyUploadImageName());
        filter.setUploadImagesOnly(surveyForm.getSurveyUploadImagesOnly());
        filter.setUploadNewHelp(surveyForm.getSurveyUploadNewHelp());
        filter.setUploadNewImage(surveyForm.getSurveyUploadNewImage());
        filter.setUploadNewName(surveyForm.getSurveyUploadNewName());
        filter.setUploadNewTitle(surveyForm.getSurveyUploadNewTitle());
        filter.setUploadSelectHelp(surveyForm.getSurveyUploadSelectHelp());
        filter.setUploadSelectLabel(surveyForm.getSurveyUploadSelectLabel());
        filter.setUploadSelectTitle(surveyForm.getSurveyUploadSelectTitle());
        filter.setUploadTooBig(surveyForm.getSurveyUploadTooBig());
        // The survey is registered with its changed bundle. If this throws, the log, reload and
        // redirect below are all skipped.
        SurveyManager.registerSurvey(user, survey);
        logger.info(buildUserLabel(user) +
                    StringTable.Strings.getString(417846) +
                    surveyName +
                    StringTable.Strings.getString(387533) +
                    surveyID +
                    StringTable.Strings.getString(387539));

        // Reload the form from the saved texts
        loadSurveyTexts(request, surveyForm, user, survey);
        // The redirect URL is built from a base string and two name/value pairs. The second pair
        // uses the same name as the token in populateSuperForm and carries the id as text, for
        // example id 42 becomes "42".
        String forwardUrl = Util.createUrl(mapping,
                                           StringTable.Strings.getString(405803),
                                           new String[][]
                                           {
                                               {
                                                   StringTable.Strings.getString(256486),
                                                   StringTable.Strings.getString(405821)
                                               },
                                               {
                                                   StringTable.Strings.getString(-23318),
                                                   surveyID + ""
                                               }
                                           });
        // A successful save ends in createSuccessRedirect with the built URL. The
        // validation-failure path uses forwardWithMessages instead.
        return createSuccessRedirect(mapping, request, forwardUrl);
    }

    /**
     * Helper method which sets the page navigation, breadcrumbs, actions and
     * header.
     * 
     * @param mapping
     *            The ActionMapping used to select this instance.
     * @param form
     *            The optional ActionForm bean for this request.
     * @param request
     *            The HTTP request we are processing.
     * @param response
     *            The HTTP response we are creating.
     * @param viewMode
     *            The view mode of the page.
     */
    protected void populateSuperForm(ActionMapping mapping,
                                     AdminActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     int viewMode)
            throws Exception
    {
        // The downcast relies on both callers passing the action's own SurveyUploadTextsForm, even
        // though the signature only requires an AdminActionForm.
        SurveyUploadTextsForm surveyForm = (SurveyUploadTextsForm) form;
        long surveyID = surveyForm.getSurveyId();
        // Object navigation is loaded for every view mode, before the switch.
        loadObjectNavigation(mapping, form, request, surveyID);
        // This single name/value pair holds the survey id as text. It is wrapped in the
        // two-dimensional params array because loadPageActions takes a list of pairs.
        String[] tokens =
        {
            StringTable.Strings.getString(-23318),
            surveyID + ""
        };
        String[][] params =
        {
            tokens
        };
        // Confirm-exit is set before the switch, so it also applies in the default branch.
        form.setConfirmExit(true);
        switch (viewMode)
        {
            case 1 :

                loadBreadcrumbsWithIndex(mapping,
                                         form,
                                         request,
                                         surveyID,
                                         2,
                                         2);
                loadPageActions(mapping,
                                form,
                                request,
                                StringTable.Strings.getString(417746),
                                params);
                String title = StringTable.Strings.getString(417761);
                String subtitle = StringTable.Strings.getString(417792);
                // Title and subtitle come from the string table; the third argument is the survey
                // name held in the form. In the view path, loadSurveyTexts has already set that
                // name; in the save path it is still the submitted value.
                setPageHeader(form,
                              title,
                              subtitle,
                              surveyForm.getSurveyName());
                break;
            // Any mode other than 1 leaves only the object navigation and confirm-exit changes in
            // place.
            default :
                break;
        }
    }

    /**
     * Helper function which loads survey texts into the form.
     * 
     * @param request
     *            The current request
     * @param form
     *            The form to store them in
     * @param user
     *            The authenticated user
     * @param survey
     *            The survey whose texts are being accessed
     */
    private void loadSurveyTexts(HttpServletRequest request,
                                 SurveyUploadTextsForm form,
                                 User user,
                                 Survey survey)
            throws SurveyException
    {
        // The displayed survey name is taken from getSessionOwner and overwrites any name the
        // request submitted.
        form.setSurveyName(survey.getSessionOwner());
        // Each bundle getter is copied to the matching form setter, mirroring the writes in
        // saveSurveyUploadTexts. A text added to one path must also be added to the other and to
        // validateTexts.
        TextBundle filter = survey.getSessionFilter();
        form.setSurveyUploadButtonBack(filter.getUploadButtonBack());
        form.setSurveyUploadButtonClose(filter.getUploadButtonClose());
        form.setSurveyUploadButtonSelect(filter.getUploadButtonSelect());
        form.setSurveyUploadButtonStart(filter.getUploadButtonStart());
        form.setSurveyUploadButtonUpload(filter.getUploadButtonUpload());
        form.setSurveyUploadDenied(filter.getUploadDenied());
        form.setSurveyUploadFileNotFound(filter.getUploadFileNotFound());
        form.setSurveyUploadImageName(filter.getUploadImageName());
        form.setSurveyUploadImagesOnly(filter.getUploadImagesOnly());
        form.setSurveyUploadNewHelp(filter.getUploadNewHelp());
        form.setSurveyUploadNewImage(filter.getUploadNewImage());
        form.setSurveyUploadNewName(filter.getUploadNewName());
        form.setSurveyUploadNewTitle(filter.getUploadNewTitle());
        form.setSurveyUploadSelectHelp(filter.getUploadSelectHelp());
        form.setSurveyUploadSelectLabel(filter.getUploadSelectLabel());
        form.setSurveyUploadSelectTitle(filter.getUploadSelectTitle());
        form.setSurveyUploadTooBig(filter.getUploadTooBig());
    }

    /**
     * The logger is created once per class from a string-table name and shared by all requests.
     */
    private static final Logger logger = Logger.getLogger(StringTable.Strings.getString(244419));
    // Names of the upload text properties
    private static final String surveyUploadDenied = "surveyUploadDenied";
    private static final String surveyUploadImageName = "surveyUploadImageName";
    private static final String surveyUploadFileNotFound = "surveyUploadFileNotFound";
    private static final String surveyUploadImagesOnly = "surveyUploadImagesOnly";
    private static final String surveyUploadTooBig = "surveyUploadTooBig";
    private static final String surveyUploadSelectTitle = "surveyUploadSelectTitle";
    private static final String surveyUploadSelectHelp = "surveyUploadSelectHelp";
    private static final String surveyUploadSelectLabel = "surveyUploadSelectLabel";
    private static final String surveyUploadButtonSelect = "surveyUploadButtonSelect";
    private static final String surveyUploadButtonUpload = "surveyUploadButtonUpload";
    private static final String surveyUploadButtonClose = "surveyUploadButtonClose";
    private static final String surveyUploadButtonStart = "surveyUploadButtonStart";
    private static final String surveyUploadButtonBack = "surveyUploadButtonBack";
    private static final String surveyUploadNewTitle = "surveyUploadNewTitle";
    private static final String surveyUploadNewHelp = "surveyUploadNewHelp";
    private static final String surveyUploadNewImage = "surveyUploadNewImage";
    private static final String surveyUploadNewName = "surveyUploadNewName";

    /**
     * Convenience method which tests the upload texts in the form and appends
     * error messages about empty ones to a new ActionMessages instance.
     * 
     * @param form
     *            The form to test
     * @return A possibly non-empty ActionMessages instance.
     */
    private ActionMessages validateTexts(SurveyUploadTextsForm form)
    {
        // A fresh collection is made on each call, so an empty result means every text was filled.
        ActionMessages messages = new ActionMessages();
        // The user's language goes into every message added below.
        String languageTag = form.getUserLanguage();
        // Each text is tested with isNullOrEmpty. All messages share the same first string id, and
        // the other two ids differ per field. The checks do not stop at the first failure, so two
        // empty texts produce two messages.
        if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonBack()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(416864),
                               StringTable.Strings.getString(416894), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonClose()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(416917),
                               StringTable.Strings.getString(416948), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonSelect()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(416972),
                               StringTable.Strings.getString(417004), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonStart()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417029),
                               StringTable.Strings.getString(417060), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonUpload()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417084),
                               StringTable.Strings.getString(417116), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadDenied()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417141),
                               StringTable.Strings.getString(417167), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadFileNotFound()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417186),
                               StringTable.Strings.getString(417218), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadImageName()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417243),
                               StringTable.Strings.getString(417272), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadImagesOnly()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417294),
                               StringTable.Strings.getString(417324), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadNewHelp()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417347),
                               StringTable.Strings.getString(417374), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadNewImage()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417394),
                               StringTable.Strings.getString(417422), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadNewName()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417443),
                               StringTable.Strings.getString(417470), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadNewTitle()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417490),
                               StringTable.Strings.getString(417518), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadSelectHelp()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417539),
                               StringTable.Strings.getString(417568), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadSelectLabel()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417591),
                               StringTable.Strings.getString(417622), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadSelectTitle()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417646),
                               StringTable.Strings.getString(417677), 
                               languageTag);
        if (Utilities.isNullOrEmpty(form.getSurveyUploadTooBig()))
            addUtilisedMessage(messages,
                               StringTable.Strings.getString(389472),
                               StringTable.Strings.getString(417701),
                               StringTable.Strings.getString(417727), 
                               languageTag);
        // The collection is returned even when empty, and callers decide with hasAnyMessages.
        // Checking only for null would miss this case, because the method never returns null.
        return messages;
    }
}
