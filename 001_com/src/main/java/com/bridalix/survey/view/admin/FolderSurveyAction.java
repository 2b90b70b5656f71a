/*
 * Serves the admin screens for adding, renaming, copying, importing and exporting surveys and
 * polls inside a folder, as a Struts dispatch action. Each operation pairs a view method with a
 * post method. The view method checks feature access, object permissions and the survey-limit
 * plugins, fills the FolderSurveyForm and forwards to a page. The post method repeats those
 * checks, validates the input and acts through SurveyManager, AsyncImporter, ResponseExporter or
 * SurveyXml. Access failures go to forwardTertiary or forwardPrimary, and validation failures
 * re-render the same page after populateSuperForm rebuilds its chrome for a case number. Successes
 * redirect to the folder content or to a message page.
 */
package com.bridalix.survey.view.admin;

import survey.xml.ResponseExporter;
import survey.xml.AsyncImporter;
import survey.xml.SurveyXml;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.ICreateSurveyLimit;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.upload.FormFile;

/**
 * This dispatch action is used to add, rename, copy, import and export
 * surveys in survey folders.
 */
public final class FolderSurveyAction extends AdminDispatchAction {
  /**
   * Shared by every method here. Each info line is prefixed by buildUserLabel(user), and most are
   * wrapped in isInfoEnabled so the string concatenation is skipped when info logging is off.
   */
  private static final Logger logger5 = Logger
      .getLogger(I.I_2.I(244419));

  /** Constants *************************************************************/
  public static final String FOLDER_CONTENT_SCREEN = "folderContent";

  private static final String SURVEY_IMPORT_ACTION = "surveyImport";

  private static final String SURVEY_EXPORT_ACTION = "surveyExport";

  private static final String SURVEY_COPY_ACTION = "surveyCopy";

  private static final String SURVEY_ADD_ACTION = "surveyAdd";

  private static final String POLL_ADD_ACTION = "pollAdd";

  private static final String POLL_RENAME_ACTION = "pollRename";

  private static final String SURVEY_RENAME_ACTION = "surveyRename";

  /**
   * Case numbers handed to populateSuperForm to pick the context guide and page header. Survey add
   * and survey rename use the literals -2 and -3 instead of named constants, so a new case must
   * avoid 1 to 5, -2 and -3.
   */
  private static final int CASE_IMPORT = 1;

  private static final int CASE_EXPORT = 2;

  private static final int CASE_COPY = 3;

  private static final int CASE_ADD_POLL = 4;

  private static final int CASE_RENAME_POLL = 5;

  /**
   * Byte limit enforced by validateImportForm, and only for sources that Util.isXmlFile accepts.
   * The comparison is strict, so an upload of exactly 2097200 bytes passes and one of 2097201
   * bytes is rejected.
   */
  private static final int MAX_IMPORT_FILE_SIZE = 2097200;

  /** The method name to add a new survey. */
  private static final String ADD_SURVEY_ACTION = "addSurvey";

  /** The method name to rename an existing survey/poll. */
  private static final String RENAME_SURVEY_ACTION = "renameSurvey";

  /** The method name to copy the given survey. */
  private static final String COPY_SURVEY_ACTION = "copySurvey";

  /** The method name to import a new survey. */
  private static final String IMPORT_SURVEY_ACTION = "importSurvey";

  /**
   * Forward unspecified/unknown actions to the Folder Content page.
   */
  @Override
  protected ActionForward unspecified(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // Reached when the request names no dispatch method. It builds the same folder-content
    // redirect as a successful post, using whatever folder id the form carries.
    return createFolderRedirect(mapping, request, (FolderSurveyForm) form);
  }

  // ==========================================================================
  // View operations
  // --------------------------------------------------------------------------

  /**
   * View the Add Survey screen in a survey folder.
   * 
   */
  public ActionForward viewAddSurvey(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // The isPoll flag comes from the submitted form, not from stored data, and it alone decides
    // which feature gate, case number and page are used below.
    User user = AdminViewUtils.getCurrentUser(request);
    FolderSurveyForm theForm = (FolderSurveyForm) form;
    long folderId = theForm.getFolderId();
    boolean isPoll = theForm.getIsPoll();

    // User must be permitted to use this feature.
    if (isPoll) {
      // Polls and surveys are gated by different feature numbers. A denied user is logged and
      // forwarded away before the form is changed.
      if (!AccessControl.hasFeatureAccess(user, 41)) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(497690));
        return forwardTertiary(mapping, request, response, theForm);
      }
    } else {
      if (!AccessControl.hasFeatureAccess(user, 1)) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(497724));
        return forwardTertiary(mapping, request, response, theForm);
      }
    }

    // Check license max surveys restriction.
    if (isSurveyLimitReached(user, theForm.getSurveyId())) {
      if (logger5.isInfoEnabled()) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(498123));
      }
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check for resource access.
    if (!canAccessObject(user, theForm.getFolderId(), 8)) {
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Initialize and display the survey add form.
    theForm.setAction(I.I_2.I(498178));
    // Both flags are only set on the form here; they must be set before populateSuperForm and the
    // forward so the rendered page sees them.
    theForm.setConfirmExit(true);
    theForm.setIsHeadingEqualName(true);

    // Polls return early with CASE_ADD_POLL and the poll page; surveys fall through to case -2 and
    // the survey page.
    if (isPoll) {
      populateSuperForm(mapping, theForm, request, response, CASE_ADD_POLL);
      if (logger5.isInfoEnabled()) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(498188) + folderId);
      }
      return forwardTo(mapping, request, I.I_2.I(497810));
    }

    // Initialize and display the survey add form.
    populateSuperForm(mapping, theForm, request, response, -2);
    logger5.info(buildUserLabel(user)
        + I.I_2.I(498223) + folderId);
    return forwardTo(mapping, request, I.I_2.I(497818));
  }

  /**
   * Display the rename survey page for the given survey.
   * 
   */
  public ActionForward viewRenameSurvey(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    FolderSurveyForm theForm = (FolderSurveyForm) form;
    long surveyId = theForm.getSurveyId();

    // Manage permission (level 2) is checked before the survey is loaded. isAccessDenied then runs
    // on the loaded survey and, unlike the other denials, sends the user to the primary forward.
    if (!canManageObject(user, surveyId, 2)) {
      return forwardTertiary(mapping, request, response, theForm);
    }

    Survey survey = SurveyManager.getSurvey(user, surveyId);
    if (AdminViewUtils.isAccessDenied(user, survey)) {
      return forwardPrimary(mapping, request, response, theForm);
    }

    // Display the rename survey or poll page.
    theForm.setAction(I.I_2.I(498030));
    theForm.setConfirmExit(true);
    // The name and folder are taken from the stored survey rather than the request. The folder id
    // becomes isSessionDone(), so breadcrumbs and the later redirect point at the survey's own
    // folder.
    theForm.setSurveyName(survey.getSessionOwner());
    theForm.setFolderId(survey.isSessionDone());

    // The poll or survey choice still comes from the request's isPoll flag, not from the loaded
    // survey.
    if (theForm.getIsPoll()) {
      populateSuperForm(mapping, theForm, request, response, CASE_RENAME_POLL);
      if (logger5.isInfoEnabled()) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(498043)
            + survey.getSessionOwner()
            + I.I_2.I(402707)
            + surveyId
            + I.I_2.I(496417) + survey.isSessionDone());
      }
      return forwardTo(mapping, request, I.I_2.I(497640));
    }

    // Display the rename survey page.
    populateSuperForm(mapping, theForm, request, response, -3);
    if (logger5.isInfoEnabled()) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(498081)
          + survey.getSessionOwner()
          + I.I_2.I(402707)
          + surveyId
          + I.I_2.I(496417) + survey.isSessionDone());
    }
    return forwardTo(mapping, request, I.I_2.I(497651));
  }

  /**
   * View the Import Survey page inside a survey folder.
   * 
   */
  public ActionForward viewImportSurvey(ActionMapping mapping,
                                        ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    FolderSurveyForm theForm = (FolderSurveyForm) form;

    // User must be permitted to use this feature.
    if (!AccessControl.hasFeatureAccess(user, 7)) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(496951));
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check for resource access.
    if (!canAccessObject(user, theForm.getFolderId(), 8)) {
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check license max surveys restriction.
    if (isSurveyLimitReached(user, theForm.getSurveyId())) {
      if (logger5.isInfoEnabled()) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(496997));
      }
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Initialize and display the import survey page.
    theForm.setAction(I.I_2.I(497964));
    // The folder title is looked up before populateSuperForm because CASE_IMPORT uses it as the
    // header argument. The resubmitted form later carries it back to importSurvey, which uses it
    // for logging.
    theForm.setFolderTitle(LookupCache.lookup(2, theForm
        .getFolderId()));

    if (logger5.isInfoEnabled()) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(497977)
          + theForm.getFolderId());
    }
    populateSuperForm(mapping, theForm, request, response, CASE_IMPORT);
    return forwardTo(mapping, request, I.I_2.I(497047));
  }

  /**
   * View the Copy Survey screen in a survey folder.
   * 
   */
  public ActionForward viewCopySurvey(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    FolderSurveyForm theForm = (FolderSurveyForm) form;
    long surveyId = theForm.getSurveyId();
    // The survey is loaded before any permission check because the folder whose access must be
    // checked comes from the survey itself.
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    long folderId = survey.isSessionDone();
    boolean userCanCopy = false;

    // User must have access to the survey's folder as well as manage
    // permissions on the survey to be copied.
    if (canAccessObject(user, folderId, 8)
        && canManageObject(user, surveyId, 1)) {
      userCanCopy = true;
    }

    // User must be permitted to use this feature.
    if (!AccessControl.hasFeatureAccess(user, 4)) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(496284));
      userCanCopy = false;
    }

    if (!userCanCopy) {
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check license max surveys restriction.
    if (isSurveyLimitReached(user, theForm.getSurveyId())) {
      if (logger5.isInfoEnabled()) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(496329));
      }
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Initialize and display the copy survey page.
    String lang = AdminViewUtils.getUserLanguage(request);
    theForm.setAction(I.I_2.I(497908));
    theForm.setSurveyName(survey.getSessionOwner());
    // The copy defaults to the source survey's folder. copySurvey later takes its destination from
    // this form field, so the user's choice of folder overrides it.
    theForm.setFolderId(folderId);
    theForm.setNewSurveyName(Utilities.getLocalizedString(I.I_2.I(463850), lang)
        + I.I_2.I(489426) + survey.getSessionOwner());

    if (logger5.isInfoEnabled()) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(497919)
          + survey.getSessionOwner()
          + I.I_2.I(402707)
          + surveyId
          + I.I_2.I(496417) + folderId);
    }

    theForm.setConfirmExit(true);
    populateSuperForm(mapping, theForm, request, response, CASE_COPY);
    return forwardTo(mapping, request, I.I_2.I(496377));
  }

  /**
   * View the Export Survey page inside a survey folder.
   * 
   */
  public ActionForward viewExportSurvey(ActionMapping mapping,
                                        ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    FolderSurveyForm theForm = (FolderSurveyForm) form;

    // User must be permitted to use this feature.
    if (!AccessControl.hasFeatureAccess(user, 8)) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(496459));
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check for resource access.
    if (!canManageObject(user, theForm.getSurveyId(), 1)) {
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Display the export page for the survey.
    long surveyId = theForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);

    theForm.setSurveyName(survey.getSessionOwner());
    theForm.setResourceName(survey.getSessionOwner());
    // The user's own address is prefilled here. exportSurvey uses the submitted value, trimmed,
    // only when response data is included.
    theForm.setEmail(user.getUserInfo().getEmail());
    theForm.setFolderId(survey.isSessionDone());
    // The poll flag and the folder id are set from the stored survey (isDirty() and
    // isSessionDone()) rather than from the request.
    theForm.setIsPoll(survey.isDirty());
    // The system encoding is proposed as the default. exportSurvey writes the chosen value into
    // the XML header and also passes it to ResponseExporter.
    theForm.setEncoding(SystemGlobals.getCharacterEncoding());

    // Preselect the Include Reports option when the survey's count is positive.
    if (survey.getSessionRow() > 0) {
      theForm.setExportIncludeReports(true);
    }
    if (logger5.isInfoEnabled()) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(497868)
          + survey.getSessionOwner()
          + I.I_2.I(402707)
          + surveyId
          + I.I_2.I(496417) + survey.isSessionDone());
    }

    populateSuperForm(mapping, theForm, request, response, CASE_EXPORT);
    return forwardTo(mapping, request, I.I_2.I(496505));
  }

  // ==========================================================================
  // Post processing methods
  // --------------------------------------------------------------------------

  /**
   * Add a new survey to the specified folder.
   * 
   */
  public ActionForward addSurvey(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    FolderSurveyForm theForm = (FolderSurveyForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    // The language comes from the user's stored info, not from the request as in viewCopySurvey.
    // It is used to initialise the new survey's content.
    String language = user.getUserInfo().getLanguage();

    // User must be permitted to use this feature.
    if (theForm.getIsPoll()) {
      // The same gates as viewAddSurvey are repeated, so a post submitted without first opening
      // the screen is checked the same way.
      if (!AccessControl.hasFeatureAccess(user, 41)) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(497690));
        return forwardTertiary(mapping, request, response, theForm);
      }
    } else {
      if (!AccessControl.hasFeatureAccess(user, 1)) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(497724));
        return forwardTertiary(mapping, request, response, theForm);
      }
    }

    // Check license max surveys restriction.
    if (isSurveyLimitReached(user, theForm.getSurveyId())) {
      if (logger5.isInfoEnabled()) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(497760));
      }
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check for form errors to be corrected by the sender.
    ActionMessages messages = validateSurveyName(theForm);
    if (hasAnyMessages(messages)) {
      if (theForm.getIsPoll()) {
        populateSuperForm(mapping, theForm, request, response, CASE_ADD_POLL);
        return forwardWithMessages(mapping, request, I.I_2.I(497810), null,
            messages);
      }
      populateSuperForm(mapping, (AdminActionForm) form, request, response,
          -2);
      return forwardWithMessages(mapping, request, I.I_2.I(497818), null,
          messages);
    }

    // OK save this new survey and return to the folder content.
    String name = ((FolderSurveyForm) form).getSurveyName();
    long folderId = theForm.getFolderId();
    int kind;

    // The poll flag selects kind 7 or kind 0, which createSurvey receives together with the folder
    // and name.
    if (theForm.getIsPoll()) {
      kind = 7;
    } else {
      kind = 0;
    }

    // The order is create, then removeText with the name, then initialise (initNewSurvey for
    // polls, addWithOwner otherwise). registerSurvey is called last, so it receives the fully
    // initialised survey.
    Survey survey = SurveyManager.createSurvey(user, folderId, name, kind);

    survey.removeText(name);

    if (theForm.getIsPoll()) {
      AdminViewUtils.initNewSurvey(survey, language);
    } else {
      AdminViewUtils.addWithOwner(user, survey, language);
    }

    SurveyManager.registerSurvey(user, survey);

    // The folder name is looked up only to make the log line readable.
    String folderName = LookupCache.lookup(2, folderId);
    if (logger5.isInfoEnabled()) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(497828)
          + survey.getSessionOwner()
          + I.I_2.I(402707)
          + survey.getSessionId()
          + I.I_2.I(497854)
          + folderName
          + I.I_2.I(402707)
          + survey.isSessionDone()
          + I.I_2.I(336143));
    }

    // A redirect rather than a forward ends the post, so reloading the folder page does not
    // resubmit the add.
    return createFolderRedirect(mapping, request, theForm);
  }

  /**
   * Rename the current survey and return to the folder view.
   * 
   */
  public ActionForward renameSurvey(ActionMapping mapping, ActionForm form,
                                    HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    FolderSurveyForm theForm = (FolderSurveyForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    long surveyId = theForm.getSurveyId();
    // The survey is fetched before the permission checks, but it is used only after both checks
    // pass.
    Survey survey = SurveyManager.getSurvey(user, surveyId);

    if (!canManageObject(user, surveyId, 2)) {
      return forwardTertiary(mapping, request, response, theForm);
    }
    if (AdminViewUtils.isAccessDenied(user, survey)) {
      return forwardPrimary(mapping, request, response, theForm);
    }

    // Check for form errors to be corrected by the sender.
    ActionMessages messages = validateSurveyName(theForm);
    if (hasAnyMessages(messages)) {
      if (theForm.getIsPoll()) {
        populateSuperForm(mapping, theForm, request, response, CASE_RENAME_POLL);
        return forwardWithMessages(mapping, request, I.I_2.I(497640), null,
            messages);
      }
      populateSuperForm(mapping, (AdminActionForm) form, request, response,
          -3);
      return forwardWithMessages(mapping, request, I.I_2.I(497651),
          null, messages);
    }

    // Rename the survey.
    survey.setDestination(theForm.getSurveyName());
    SurveyManager.registerSurveyStrict(user, survey);
    if (logger5.isInfoEnabled()) {
      logger5.info(buildUserLabel(user) + I.I_2.I(497664)
          + survey.getSessionOwner() + I.I_2.I(402707) + surveyId
          + I.I_2.I(496417) + survey.isSessionDone());
    }

    // The redirect uses the form's folder id, which viewRenameSurvey set from the survey's own
    // folder.
    return createFolderRedirect(mapping, request, theForm);
  }

  /**
   * Import a survey from the uploaded file (or the URL in the non-upload case)
   * into the given folder.
   * 
   */
  public ActionForward importSurvey(ActionMapping mapping, ActionForm form,
                                    HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    FolderSurveyForm theForm = (FolderSurveyForm) form;
    User user = AdminViewUtils.getCurrentUser(request);

    // Get the values we are going to need soon.
    FormFile importFile = theForm.getImportFile();
    long folderId = theForm.getFolderId();

    // User must be permitted to use this feature.
    if (!AccessControl.hasFeatureAccess(user, 7)) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(496951));
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check for resource access.
    if (!canAccessObject(user, theForm.getFolderId(), 8)) {
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check license max surveys restriction.
    if (isSurveyLimitReached(user, theForm.getSurveyId())) {
      if (logger5.isInfoEnabled()) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(496997));
      }
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check for form errors to be corrected by the sender.
    ActionMessages messages = validateImportForm(theForm);
    if (hasAnyMessages(messages)) {
      populateSuperForm(mapping, (AdminActionForm) form, request, response,
          CASE_IMPORT);
      return forwardWithMessages(mapping, request, I.I_2.I(497047),
          null, messages);
    }

    // Got the import stream, parse and register the imported surveys.
    InputStream importStream = ImportHelper.openImportStream(messages, user,
        theForm.getImportType(), importFile, theForm.getImportURL());

    if (hasAnyMessages(messages)) {
      populateSuperForm(mapping, (AdminActionForm) form, request, response,
          CASE_IMPORT);
      return forwardWithMessages(mapping, request, I.I_2.I(497047),
          null, messages);
    }

    // The stream goes to AsyncImporter with the target folder and the form's new-name value.
    // validateImportForm requires that value to be non-empty only when the new-name option is
    // selected.
    new AsyncImporter(user).importStream(importStream, folderId,
        theForm.getNewSurveyName());
    if (logger5.isInfoEnabled()) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(497060)
          + theForm.getFolderTitle()
          + I.I_2.I(402707) + folderId + I.I_2.I(387539));
    }

    // destroy releases the temporary data Struts keeps for the upload. It is called only in the
    // upload case.
    if (importFile != null) {
      importFile.destroy();
    }

    // Success lands on a message page with a link back to the folder (see createReturnRedirect),
    // not directly on the folder content.
    return createReturnRedirect(mapping, request, theForm, I.I_2.I(497110));
  }

  /**
   * Export the current survey.
   * 
   */
  public ActionForward exportSurvey(ActionMapping mapping, ActionForm form,
                                    HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    FolderSurveyForm theForm = (FolderSurveyForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    long surveyId = theForm.getSurveyId();

    // User must be permitted to use this feature.
    if (!AccessControl.hasFeatureAccess(user, 8)) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(496459));
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check for resource access.
    if (!canManageObject(user, surveyId, 1)) {
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check for form errors to be corrected by the sender.
    ActionMessages messages = validateExportOptions(theForm, user);
    if (hasAnyMessages(messages)) {
      populateSuperForm(mapping, (AdminActionForm) form, request, response,
          CASE_EXPORT);
      return forwardWithMessages(mapping, request, I.I_2.I(496505),
          null, messages);
    }

    // Checks are okay, export the survey XML.
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    // The text returned by readLogFile is used on both paths: it is handed to ResponseExporter, or
    // written after the XML description header.
    StringBuffer imports = SurveyXml.readLogFile();

    // Response data is exported by a ResponseExporter instead of a download.
    if (theForm.getExportIncludeResponseData()) {
      // getEmail cannot be null or empty here, because validateExportOptions rejects that whenever
      // response data is included.
      String email = theForm.getEmail().trim();
      ResponseExporter exportRequest = new ResponseExporter(user, survey,
          email);
      exportRequest.startExport(theForm.getExportIncludeReports(), theForm
          .getExportIncludeResponseData(), true, theForm.getEncoding(), imports);

      return createReturnRedirect(mapping, request, theForm, I.I_2.I(454036));
    }

    // Assemble the survey XML document in memory.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    Utilities.writeText(buffer, SurveyXml.describe(theForm
        .getEncoding()));
    Utilities.writeText(buffer, imports.toString());
    int insertType = 3;
    if (theForm.getExportIncludeReports()) {
      insertType = 1;
    }
    SurveyXml.writeSurvey(user, surveyId, insertType, false, true, buffer);

    // Set into the Response with the export file's content type.
    InputStream xmlStream = new ByteArrayInputStream(buffer.toByteArray());
    String contentType = I.I_2.I(457611);
    String extension = I.I_2.I(245723);
    String cd = I.I_2.I(244935);
    String fileName = theForm.getSurveyName() + extension;
    Util.setDownloadFile(response, xmlStream, fileName, contentType, cd);
    if (logger5.isInfoEnabled()) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(496518)
          + theForm.getSurveyName()
          + I.I_2.I(402707)
          + surveyId
          + I.I_2.I(496417) + survey.isSessionDone());
    }

    // Null tells Struts the response is already complete, since setDownloadFile has written the
    // file, so no forward is performed.
    return null;
  }

  /**
   * Copy an existing survey to the given folder with the given name. After the
   * copy operation has been completed, return to the folder view page.
   * 
   */
  public ActionForward copySurvey(ActionMapping mapping, ActionForm form,
                                  HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    FolderSurveyForm theForm = (FolderSurveyForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    // The destination folder comes from the submitted form. viewCopySurvey defaulted it to the
    // source folder, but the user may have changed it.
    long folderId = theForm.getFolderId();
    long surveyId = theForm.getSurveyId();
    String surveyName = theForm.getSurveyName();
    String newSurveyName = theForm.getNewSurveyName();

    // User must be permitted to use this feature.
    if (!AccessControl.hasFeatureAccess(user, 4)) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(496284));
      return forwardTertiary(mapping, request, response, theForm);
    }

    // User must have access to the destination folder as well as manage
    // permissions on the survey to be copied.
    if (!canAccessObject(user, folderId, 8)
        || !canManageObject(user, surveyId, 1)) {
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check license max surveys restriction.
    if (isSurveyLimitReached(user, theForm.getSurveyId())) {
      if (logger5.isInfoEnabled()) {
        logger5.info(buildUserLabel(user)
            + I.I_2.I(496329));
      }
      return forwardTertiary(mapping, request, response, theForm);
    }

    // Check for form errors to be corrected by the sender.
    ActionMessages messages = new ActionMessages();
    if (Utilities.isNullOrEmpty(newSurveyName)) {
      addReversedMessage(messages, I.I_2.I(496037),
          I.I_2.I(496066));
    } else if (Util.containsHtmlCharacters(newSurveyName)) {
      addReversedMessage(messages, I.I_2.I(413537),
          I.I_2.I(496066));
    }

    if (hasAnyMessages(messages)) {
      populateSuperForm(mapping, (AdminActionForm) form, request, response,
          CASE_COPY);
      return forwardWithMessages(mapping, request, I.I_2.I(496377),
          null, messages);
    }

    // Copy the survey to the specified destination.
    Survey newSurvey = SurveyManager.copySurvey(user, surveyId, folderId,
        newSurveyName, 2, true);
    if (logger5.isInfoEnabled()) {
      logger5.info(buildUserLabel(user)
          + I.I_2.I(496388)
          + surveyName
          + I.I_2.I(402707)
          + surveyId
          + I.I_2.I(496417)
          + folderId
          + I.I_2.I(496438)
          + newSurveyName
          + I.I_2.I(402707) + newSurvey.getSessionId()
          + I.I_2.I(336143));
    }

    return createFolderRedirect(mapping, request, theForm);
  }

  // ==========================================================================
  // Private helper methods:
  // --------------------------------------------------------------------------

  /**
   * Check whether any survey limit plugin reports that the user has reached
   * the maximum number of surveys.
   */
  private boolean isSurveyLimitReached(User user, long surveyId) {
    // Every plugin registered under the ICreateSurveyLimit class name is asked in turn, and the
    // first one reporting a limit returns true. With no plugins registered the loop never runs and
    // the answer is false, so there is no limit.
    ArrayList plugins = PluginRegistry.getPluginsFor(ICreateSurveyLimit.class
        .getName());

    for (int i = 0; i < plugins.size(); i++) {
      ICreateSurveyLimit maxSurveyPlugin = (ICreateSurveyLimit) plugins.get(i);
      long folderOrSurveyId = surveyId;

      if (maxSurveyPlugin.isMaxSurveysReached(user.getUserId(),
          folderOrSurveyId)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Validate various conditions for exporting response data.
   */
  private ActionMessages validateExportOptions(FolderSurveyForm form,
                                               User user) throws Exception {
    // All failures are collected instead of stopping at the first, so one post can report several
    // problems. The feature check and the permission check (level 11) add the same message key.
    ActionMessages messages = new ActionMessages();

    // No validation is required unless response data is to be included.
    if (!form.getExportIncludeResponseData()) {
      return messages;
    }

    // Does the user have the feature access?
    if (!AccessControl.hasFeatureAccess(user, 17)) {
      addPlainMessage(messages, I.I_2.I(496158));
    }

    // Does user have the permission?
    if (!canManageObject(user, form.getSurveyId(), 11)) {
      addPlainMessage(messages, I.I_2.I(496158));
    }

    // A response export setting of 0 and an empty export path each add their own message,
    // independent of the user's rights.
    if (SystemGlobals.getResponseExportSetting() == 0) {
      addPlainMessage(messages, I.I_2.I(496194));
    }

    if (Utilities.isNullOrEmpty(SystemGlobals.getResponseExportPath())) {
      addPlainMessage(messages, I.I_2.I(492857));
    }

    // Must have a valid email address provided.
    String email = form.getEmail();
    // isNullOrEmpty is evaluated first, so isValidEmail is never called with null or an empty
    // address.
    if (Utilities.isNullOrEmpty(email) || !Utilities.isValidEmail(email)) {
      addPlainMessage(messages, I.I_2.I(431195));
    }

    return messages;
  }

  /**
   * Create a redirect that shows the given message and links back to the
   * folder content.
   */
  private ActionRedirect createReturnRedirect(ActionMapping mapping,
                                              HttpServletRequest request, FolderSurveyForm form, String key) {
    // Create the forward redirects for the folder content.
    String[][] nextParams = {
        {I.I_2.I(480859),
            I.I_2.I(405459)},
        {I.I_2.I(405477),
            form.getFolderId() + ""}
    };
    String nextReference = Util.createUrl(mapping,
        I.I_2.I(496148), nextParams);

    // Create the redirect carrying the link back to the folder content.
    String[][] params = {
        {I.I_2.I(407563),
            nextReference},
        {I.I_2.I(482401), key},
        {I.I_2.I(407617),
            I.I_2.I(407629)}
    };
    return createRedirect(mapping, request, I.I_2.I(407642), params);
  }

  /**
   * Check if the survey or poll name is valid and collect the error messages
   * otherwise.
   */
  private ActionMessages validateSurveyName(FolderSurveyForm theForm) {
    // An empty name gets a poll-specific or survey-specific message. A non-empty name containing
    // HTML characters gets one shared message, so at most one message is ever added.
    ActionMessages messages = new ActionMessages();
    String surveyName = theForm.getSurveyName();

    if (Utilities.isNullOrEmpty(surveyName)) {
      if (theForm.getIsPoll()) {
        addReversedMessage(messages, I.I_2.I(496080),
            I.I_2.I(496111));
      } else {
        addReversedMessage(messages, I.I_2.I(496122),
            I.I_2.I(496111));
      }
    } else if (Util.containsHtmlCharacters(surveyName)) {
      addReversedMessage(messages, I.I_2.I(413537),
          I.I_2.I(496111));
    }

    return messages;
  }

  /**
   * Check the import form values and collect the error messages to be
   * corrected by the user.
   */
  private ActionMessages validateImportForm(FolderSurveyForm theForm) {
    ActionMessages messages = new ActionMessages();
    int theType = theForm.getImportType();
    FormFile theFile = theForm.getImportFile();
    // The type label depends only on whether importType is 0. It is used only as the argument of
    // the size and format messages below.
    String type = (theType == 0) ? I.I_2.I(456694)
        : I.I_2.I(456705);
    // The URL is normalised before validation, and the normalised value is also the source name
    // checked below for URL imports.
    String theURL = Utilities.normalizeUrl(theForm.getImportURL());

    // Check the import source.
    ImportHelper.validateImportSource(messages, theType, theFile, theURL);

    // If the import must be accompanied by a name then it also should not be
    // blank.
    if (theForm.getImportNewSurveyNameSelected()) {
      if (Utilities.isNullOrEmpty(theForm.getNewSurveyName())) {
        addReversedMessage(messages, I.I_2.I(496037),
            I.I_2.I(496066));
      }
    }

    // This early return ensures the format checks run only after the source and name are valid, so
    // the file or URL they inspect is usable.
    if (!messages.isEmpty()) {
      return messages;
    }

    // Only XML files have a size limit; anything else must be a ZIP file.
    String sourceName = (theFile == null) ? theURL : theFile.getFileName();
    int size = (theFile == null) ? 0 : theFile.getFileSize();

    if (Util.isXmlFile(sourceName)) {
      if (size > MAX_IMPORT_FILE_SIZE) {
        addReversedMessage(messages, I.I_2.I(456715),
            type);
      }
    } else if (!Util.isZipFile(sourceName)) {
      addReversedMessage(messages, I.I_2.I(456747),
          type);
    }

    return messages;
  }

  // ==========================================================================
  // protected helper methods
  // --------------------------------------------------------------------------

  /**
   * Call-back method to fill the given AdminActionForm with the breadcrumbs,
   * page actions, context guide and page header for the given case.
   * 
   */
  protected void populateSuperForm(ActionMapping mapping,
                                   AdminActionForm form, HttpServletRequest request,
                                   HttpServletResponse response, int caseNumber) throws Exception {
    // Every caller in this class passes a FolderSurveyForm, which the cast relies on. Breadcrumbs
    // and page actions are loaded for every case number. An unknown number gets neither a context
    // guide nor a page header.
    FolderSurveyForm folderSurveyForm = (FolderSurveyForm) form;
    long folderId = folderSurveyForm.getFolderId();

    // All the different cases have the folder in the base-form.
    loadBreadcrumbs(mapping, form, request, folderId, 1);

    // Parameters we can use for forward and throwback references.
    String[][] noParams = new String[0][];
    // The page actions get the folder id as a single string parameter, while the context guide
    // gets an empty parameter array.
    String[][] folderParams = { {I.I_2.I(405477),
        folderId + ""}};
    String ret = I.I_2.I(495601);
    String throwback = null;
    String pgHead = null;
    String userMsg = null;

    // Add proper actions for the action bar.
    loadPageActions(mapping, form, request, ret, folderParams);

    // The cases differ only in their throwback, header and message keys, and in the header
    // argument. The import case uses the folder title set by viewImportSurvey; every other case
    // uses the survey name.
    switch (caseNumber) {
      case -3:
        // Renaming a survey.
        throwback = I.I_2.I(495887);
        loadContextGuide(mapping, form, request, folderId, throwback, noParams,
            false);

        // Load page header information.
        pgHead = I.I_2.I(424625);
        userMsg = I.I_2.I(495906);
        setPageHeader(form, pgHead, userMsg, folderSurveyForm.getSurveyName());
        break;

      case -2:
        // Adding a survey to a folder.
        throwback = I.I_2.I(495615);
        loadContextGuide(mapping, form, request, folderId, throwback, noParams,
            false);

        // Load page header information.
        pgHead = I.I_2.I(495634);
        userMsg = I.I_2.I(495666);
        setPageHeader(form, pgHead, userMsg, folderSurveyForm.getSurveyName());
        break;

      case CASE_IMPORT:
        // Importing surveys to a folder.
        throwback = I.I_2.I(495683);
        loadContextGuide(mapping, form, request, folderId, throwback, noParams,
            false);

        // Load page header information.
        pgHead = I.I_2.I(495696);
        userMsg = I.I_2.I(495731);
        setPageHeader(form, pgHead, userMsg, folderSurveyForm.getFolderTitle());
        break;

      case CASE_EXPORT:
        // Exporting the survey.
        throwback = I.I_2.I(495751);
        loadContextGuide(mapping, form, request, folderId, throwback, noParams,
            false);

        // Load page header information.
        pgHead = I.I_2.I(495764);
        userMsg = I.I_2.I(495799);
        setPageHeader(form, pgHead, userMsg, folderSurveyForm.getSurveyName());
        break;

      case CASE_COPY:
        // Copying an existing survey.
        throwback = I.I_2.I(495819);
        loadContextGuide(mapping, form, request, folderId, throwback, noParams,
            false);

        // Load page header information.
        pgHead = I.I_2.I(495836);
        userMsg = I.I_2.I(495869);
        setPageHeader(form, pgHead, userMsg, folderSurveyForm.getSurveyName());
        break;

      case CASE_ADD_POLL:
        // Adding a poll to a folder.
        throwback = I.I_2.I(495926);
        loadContextGuide(mapping, form, request, folderId, throwback, noParams,
            false);

        // Load page header information.
        pgHead = I.I_2.I(495943);
        userMsg = I.I_2.I(495973);
        setPageHeader(form, pgHead, userMsg, folderSurveyForm.getSurveyName());
        break;

      case CASE_RENAME_POLL:
        // Renaming a poll.
        throwback = I.I_2.I(495995);
        loadContextGuide(mapping, form, request, folderId, throwback, noParams,
            false);

        // Load page header information.
        pgHead = I.I_2.I(424792);
        userMsg = I.I_2.I(496012);
        setPageHeader(form, pgHead, userMsg, folderSurveyForm.getSurveyName());
        break;
    }
  }

  /**
   * Create the redirect back to the folder content for the given folder.
   * 
   */
  private ActionForward createFolderRedirect(ActionMapping mapping,
                                             HttpServletRequest request, FolderSurveyForm form) {
    // Same two parameters as the inner URL in createReturnRedirect, but this redirects straight to
    // the folder content instead of going through a message page.
    String[][] parameters = {
        {I.I_2.I(480859),
            I.I_2.I(405459)},
        {I.I_2.I(405477),
            form.getFolderId() + ""}
    };
    return createRedirect(mapping, request, I.I_2.I(386422), parameters);
  }
}
