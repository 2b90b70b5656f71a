/*
 * Serves the admin screens for creating, renaming, importing, exporting and copying a survey or
 * poll inside a folder. Each view method checks feature rights, folder or survey rights, locks and
 * the plugin survey limits, fills the FolderSurveyForm, sets the form's action to the matching
 * handler and forwards to a named screen. Each handler repeats those checks, validates the
 * submitted fields and then calls SurveyManager2, SurveyXml or SurveyImportTask. On a validation
 * error it re-renders the same screen with messages; on success it redirects to the folder content
 * or a confirmation page. Every forward to a screen is preceded by populateSuperForm, whose
 * page-type code picks the crumbs, context guide and title.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.xml.SurveyImportTask;
import com.bridalix.survey.business.xml.SurveyXml;
import com.bridalix.survey.business.xml.XMLSurveyExport;
import com.bridalix.survey.plugin.PluginManager;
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
import java.io.IOException;

/**
 * Handles actions relating to adding, renaming, copying, importing and
 * exporting a survey or poll in a folder.
 */
public final class FolderSurveyAction extends AdminViewDispatchAction {

	/**
	 * Static logger shared by all requests; the many log calls are guarded by isInfoEnabled only
	 * so the string concatenation is skipped when info is off.
	 */
	protected static Logger log = Logger
            .getLogger("com.bridalix.survey.view.admin.FolderSurveyAction");

	/**
	 * Public because it is also the menu key that populateSuperForm passes to setActionMenu to
	 * highlight the folder content entry.
	 */
	public static final String FOLDER_CONTENT_SCREEN = "folderContent";

	// Screens
	private static final String SURVEY_IMPORT_FORWARD = "surveyImport";

	/**
	 * The forward names below must match forward entries in the action mapping, since
	 * prepareForward resolves them by name.
	 */
	private static final String SURVEY_EXPORT_FORWARD = "surveyExport";

    private static final String SURVEY_COPY_DATA_FORWARD = "surveyCopyData";

	private static final String SURVEY_COPY_FORWARD = "surveyCopy";

	private static final String SURVEY_ADD_FORWARD = "surveyAdd";

	private static final String POLL_ADD_FORWARD = "pollAdd";

	private static final String POLL_RENAME_FORWARD = "pollRename";

	private static final String SURVEY_RENAME_FORWARD = "surveyRename";

	// The page types passed to populateSuperForm.
	private static final int IMPORT_PAGE = 1;
	/**
	 * Survey create and rename pages use the literals -2 and -3 instead of constants, so any new
	 * code here must not reuse those values.
	 */
	private static final int EXPORT_PAGE = 2;
	private static final int COPY_PAGE = 3;
	private static final int POLL_CREATE_PAGE = 4;
	private static final int POLL_RENAME_PAGE = 5;
	private static final int COPY_DATA_PAGE = 6;

	/**
	 * XML uploads larger than this byte count are rejected with a message asking for a zip; zip
	 * files get no size check in validateImport.
	 */
	private static final int MAX_IMPORT_XML_SIZE = 2097200; // in bytes

	/**
	 * These values are stored in the form's action field so the rendered screen submits back to
	 * the handler method of the same name.
	 */
	private static final String ADD_SURVEY_ACTION = "addSurvey";

	private static final String RENAME_SURVEY_ACTION = "renameSurvey";

    private static final String COPY_SURVEY_DATA_ACTION = "copySurveyData";
	
	private static final String COPY_SURVEY_ACTION = "copySurvey";

	private static final String IMPORT_SURVEY_ACTION = "importSurvey";

	// Public Methods ------------------------------------------------------

	/**
	 * If no action is specified then redirect to the folder content page.
	 */
	protected ActionForward unspecified(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		// Sends the browser back to the current folder's content page, keeping the folderId from
		// the form.
		return redirectToFolderContent(mapping, request, (FolderSurveyForm) form);
	}

	/**
	 * Shows the create screen for a poll or a survey, depending on the form's isPoll flag. The
	 * checks run in a fixed order: the feature right, then the plugin survey limit, then folder
	 * right 8. The first failure ends the request on the no-access page, so the form is never
	 * filled.
	 */
	public ActionForward viewAddSurvey(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		FolderSurveyForm f = (FolderSurveyForm) form;
		long folderId = f.getFolderId();
		boolean isPoll = f.getIsPoll();

		// Polls and surveys are gated by different plugin features, 41 for polls and 1 for
		// surveys, and addSurvey repeats this exact split.
		if (isPoll) {
			if (!AccessControl.hasPluginFeatureAccess(user,41))
			{
				log.info(getLogStartText(user)+"does not have create poll access.");
				return prepareNoAccessPage(mapping, request, response, f);
			}	
		}
		else {
			if (!AccessControl.hasPluginFeatureAccess(user,1))
			{
				log.info(getLogStartText(user)+"does not have create survey access.");
				return prepareNoAccessPage(mapping, request, response, f);
			}
		}
		
		// check for surveylimit
		if (isSurveyLimitReached(user, f.getSurveyId()))
		{
			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"does not have create survey/poll access: limit reached");
			}
			return prepareNoAccessPage(mapping, request, response, f);
		}

		// check for folderaccess
		if (!hasFolderAccess(user, f.getFolderId(),
				8))
		{
			return prepareNoAccessPage(mapping, request, response, f);
		}
		
		// Presets the heading-equals-name flag and the exit confirmation, and points the form at
		// addSurvey so the submit lands there.
		f.setAction(ADD_SURVEY_ACTION);
		f.setConfirmExit(true);
		f.setIsHeadingEqualName(true);

		if (isPoll) {
			populateSuperForm(mapping, f, request, response, POLL_CREATE_PAGE);
			
			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"clicked 'New poll' link in folder "+folderId);
			}
			
			return prepareForward(mapping, request, POLL_ADD_FORWARD);
		} else {
			// -2 selects the survey-create branch in populateSuperForm, with its own guide and
			// icon.
			populateSuperForm(mapping, f, request, response, -2);
			
			log.info(getLogStartText(user)+"clicked 'New survey' link in folder "+folderId);
			
			return prepareForward(mapping, request, SURVEY_ADD_FORWARD);
		}
	}

	/**
	 * Shows the rename screen. Survey right 2 is checked before the survey is loaded, then the
	 * lock is checked, and the form is prefilled with the current name.
	 */
	public ActionForward viewRenameSurvey(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		FolderSurveyForm f = (FolderSurveyForm) form;

		long surveyId = f.getSurveyId();

		if (!hasSurveyAccess(user, surveyId, 2))
		{
			return prepareNoAccessPage(mapping, request, response, f);
		}

		SurveyProxy s = SurveyManager2.getSurvey(user, surveyId);
		
		// check for lock
		if (ActionUtil.isLockedForUser(user, s))
		{
			return prepareSurveyLockedPage(mapping, request, response, f);
		}

		f.setAction(RENAME_SURVEY_ACTION);
		f.setConfirmExit(true);

		f.setSurveyName(s.getSurveyName());
		// Replaces the request's folder id with the survey's own folder. Crumbs, the menu and the
		// later redirect then point at the folder that really holds the survey.
		f.setFolderId(s.getSurveyGroupId());

		if (f.getIsPoll()) {
			populateSuperForm(mapping, f, request, response, POLL_RENAME_PAGE);
			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"clicked 'Rename poll' link for poll '"+s.getSurveyName()+"' (id "+surveyId+") in folder with id "+s.getSurveyGroupId());
			}
			return prepareForward(mapping, request, POLL_RENAME_FORWARD);
		} else {
			// -3 selects the survey-rename branch in populateSuperForm.
			populateSuperForm(mapping, f, request, response,
					-3);
			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"clicked 'Rename survey' link for survey '"+s.getSurveyName()+"' (id "+surveyId+") in folder with id "+s.getSurveyGroupId());
			}
			return prepareForward(mapping, request, SURVEY_RENAME_FORWARD);
		}
	}

	/**
	 * Shows the import screen for the form's folder. It needs plugin feature 7, folder right 8 and
	 * no reached survey limit, the same checks importSurvey repeats.
	 */
	public ActionForward viewImportSurvey(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		FolderSurveyForm f = (FolderSurveyForm) form;
		
		if (!AccessControl.hasPluginFeatureAccess(user,7))
		{
			log.info(getLogStartText(user)+"does not have access to survey import feature");
			return prepareNoAccessPage(mapping, request, response, f);
		}

		if (!hasFolderAccess(user, f.getFolderId(),
				8))
		{
			return prepareNoAccessPage(mapping, request, response, f);
		}
		
		// check for surveylimit
		if (isSurveyLimitReached(user, f.getSurveyId()))
		{
			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"does not have import survey access: limit reached");
			}
			return prepareNoAccessPage(mapping, request, response, f);
		}

		f.setAction(IMPORT_SURVEY_ACTION);
		// Resolves the folder's display name for the page title; importSurvey later logs whatever
		// folder title comes back with the submission.
		f.setFolderTitle(ResourceNameManager.getResourceName(2,
				f.getFolderId()));

		if (log.isInfoEnabled())
		{
		    log.info(getLogStartText(user)+"goes to import survey/poll screen in folder with id "+f.getFolderId());
		}
		populateSuperForm(mapping, f, request, response, IMPORT_PAGE);

		return prepareForward(mapping, request, SURVEY_IMPORT_FORWARD);
	}

	/**
	 * Shows the copy screen. The survey is loaded first because its folder id is needed for the
	 * folder right check. Both rights must hold, and feature 4 can still revoke them.
	 */
	public ActionForward viewCopySurvey(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		FolderSurveyForm f = (FolderSurveyForm) form;

		long surveyId = f.getSurveyId();

		SurveyProxy s = SurveyManager2.getSurvey(user, surveyId);
		long folderId = s.getSurveyGroupId();

		boolean hasAccessRights = hasFolderAccess(user, folderId,
				8)
				&& hasSurveyAccess(user, surveyId, 1);

		if (!AccessControl.hasPluginFeatureAccess(user,4))
		{
			log.info(getLogStartText(user)+"does not have access to survey copy feature.");
			hasAccessRights = false;
		}
		
		// The lock is tested before the rights result, so a locked survey shows the locked page
		// even to a user without rights.
		if (ActionUtil.isLockedForUser(user, s)) {
			return prepareSurveyLockedPage(mapping, request, response, f);
		} else if (!hasAccessRights) {
			return prepareNoAccessPage(mapping, request, response, f);
		}

		// check for surveylimit
		if (isSurveyLimitReached(user, f.getSurveyId()))
		{
			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"does not have copy survey access: limit reached");
			}
			return prepareNoAccessPage(mapping, request, response, f);
		}

		String lang = ActionUtil.getUserLanguage(request);
		f.setAction(COPY_SURVEY_ACTION);
		f.setSurveyName(s.getSurveyName());
		f.setFolderId(folderId);
		// The default new name is the localized global.copyOf text, a space and the current name,
		// so a survey called Guests gets that prefix followed by " Guests".
		f.setNewSurveyName(Utilities.getMessage("global.copyOf", lang)
				+ " " + s.getSurveyName());

        if (log.isInfoEnabled())
		{
		    log.info(getLogStartText(user)+"goes to copy survey/poll screen for survey '"+s.getSurveyName()+"' (id "+surveyId+") in folder with id "+folderId);
		}

		f.setConfirmExit(true);
		populateSuperForm(mapping, f, request, response, COPY_PAGE);
		return prepareForward(mapping, request, SURVEY_COPY_FORWARD);
	}

	/**
	 * Prefills the export screen from the stored survey: name, the user's own email, the poll flag
	 * and the system character encoding. The survey's folder also replaces the request's.
	 */
	public ActionForward viewExportSurvey(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		FolderSurveyForm f = (FolderSurveyForm) form;

		if (!AccessControl.hasPluginFeatureAccess(user,8))
		{
			log.info(getLogStartText(user)+"does not have access to survey export feature");
			return prepareNoAccessPage(mapping, request, response, f);
		}
		
		if (!hasSurveyAccess(user, f.getSurveyId(), 1)) {
			return prepareNoAccessPage(mapping, request, response, f);
		}

		long surveyId = f.getSurveyId();
		SurveyProxy s = SurveyManager2.getSurvey(user, surveyId);

		f.setSurveyName(s.getSurveyName());
		f.setResourceName(s.getSurveyName());
		f.setEmail(user.getPreferences().getEmail());
		f.setFolderId(s.getSurveyGroupId());
		f.setIsPoll(s.isPoll());
		f.setEncoding(SystemGlobals.getCharacterEncoding());

		// A positive poll report id turns the include-reports option on by default; otherwise it
		// keeps whatever value the form already had.
		if (s.getPollReportId() > 0L)
		{
			f.setExportIncludeReports(true);
		}
		
		if (log.isInfoEnabled())
		{
		    log.info(getLogStartText(user)+"goes to export screen for survey/poll '"+s.getSurveyName()+"' (id "+surveyId+") in folder with id "+s.getSurveyGroupId());
		}

		populateSuperForm(mapping, f, request, response, EXPORT_PAGE);

		return prepareForward(mapping, request, SURVEY_EXPORT_FORWARD);
	}

    /**
     * Only prepares the copy-data screen. It needs plugin feature 71 and survey right 1, and no
     * handler for that screen is in this class.
     */
    public ActionForward viewCopyData(ActionMapping mapping,
                                      ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response) {

        User2 user = ActionUtil.getUser(request);
        FolderSurveyForm f = (FolderSurveyForm) form;

        if (!AccessControl.hasPluginFeatureAccess(user,71))
        {
            log.info(getLogStartText(user)+"does not have access to survey export feature");
            return prepareNoAccessPage(mapping, request, response, f);
        }

        if (!hasSurveyAccess(user, f.getSurveyId(), 1)) {
            return prepareNoAccessPage(mapping, request, response, f);
        }

        SurveyProxy s = SurveyManager2.getSurvey(user, f.getSurveyId());

        f.setSurveyName(s.getSurveyName());
        f.setResourceName(s.getSurveyName());
        f.setFolderId(s.getSurveyGroupId());
        populateSuperForm(mapping, f, request, response, COPY_DATA_PAGE);
        return prepareForward(mapping, request, SURVEY_COPY_DATA_FORWARD);
    }

	// Handle Actions --------------------------------------------------

	public ActionForward addSurvey(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// Creates the survey or poll. It repeats every check from viewAddSurvey, so a direct post
		// cannot skip them, and then validates the name.
		FolderSurveyForm f = (FolderSurveyForm) form;
		User2 user = ActionUtil.getUser(request);
		String language = user.getPreferences().getLanguage();

		if (f.getIsPoll()) {
			if (!AccessControl.hasPluginFeatureAccess(user,41))
			{
				log.info(getLogStartText(user)+"does not have create poll access.");
				return prepareNoAccessPage(mapping, request, response, f);
			}	
		}
		else {
			if (!AccessControl.hasPluginFeatureAccess(user,1))
			{
				log.info(getLogStartText(user)+"does not have create survey access.");
				return prepareNoAccessPage(mapping, request, response, f);
			}
		}

		// check for surveylimit
		if (isSurveyLimitReached(user, f.getSurveyId()))
		{
			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"does not have create survey access: limit reached");
			}
			return prepareNoAccessPage(mapping, request, response, f);
		}

		// check for folderaccess
		if (!hasFolderAccess(user, f.getFolderId(),
				8))
		{
			return prepareNoAccessPage(mapping, request, response, f);
		}

		// check for name not null & html chars
		ActionMessages messages = validateSurveyName(f);

		// On a name error nothing is created: the same create screen is rendered again with the
		// field messages.
		if (fieldErrorsExist(messages)) {
			if (f.getIsPoll()) {
				populateSuperForm(mapping, f, request, response, POLL_CREATE_PAGE);
				return prepareForward(mapping, request, POLL_ADD_FORWARD, null, messages);
			} else {
				populateSuperForm(mapping, (AdminActionForm) form, request,
						response, -2);
				return prepareForward(mapping, request, SURVEY_ADD_FORWARD, null, messages);
			}
		}

		String name = ((FolderSurveyForm) form).getSurveyName();
		long folderId = f.getFolderId();
		int surveyType = 0;

		if (f.getIsPoll()) {
			// The type passed to createSurvey is 7 for polls and 0 otherwise; the same flag later
			// chooses which defaults are applied.
			surveyType = 7;
		}

		SurveyProxy s = SurveyManager2.createSurvey(user, folderId, name, surveyType);

		// The heading starts equal to the name, which matches the heading-equals-name flag set on
		// the create screen.
		s.setSurveyHeading(name);
		if (f.getIsPoll()) {
			ActionUtil.applyVotingDefaults(s, language);
		} else {
			ActionUtil.applyDefaultsWithSender(user, s, language);
		}

		// Plugin defaults run after the built-in defaults, and updateSurvey runs last, so every
		// value set on the proxy after creation is persisted in one update.
		SurveyManager2.setDefaultValuesFromPlugins(s);
		SurveyManager2.updateSurvey(user, s);

		String folderName = ResourceNameManager.getResourceName(
						2, folderId);

		if (log.isInfoEnabled())
		{
		    log.info(getLogStartText(user)+"has created survey/poll '"+s.getSurveyName()+"' (id "+s.getSurveyId()+") in folder '"+folderName+"' (id "
				+ s.getSurveyGroupId() + ")");
		}
		return redirectToFolderContent(mapping, request, f);
	}

	public ActionForward renameSurvey(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		// Renames a survey or poll after survey right 2, the lock check and name validation.
		// updateSurveyAndChildren saves the change together with the survey's dependent records.
		FolderSurveyForm f = (FolderSurveyForm) form;
		User2 user = ActionUtil.getUser(request);
		
		long surveyId = f.getSurveyId();
		SurveyProxy s = SurveyManager2.getSurvey(user, surveyId);

		if (!hasSurveyAccess(user, surveyId, 2)) {
			return prepareNoAccessPage(mapping, request, response, f);
		}

		if (ActionUtil.isLockedForUser(user, s)) {
			return prepareSurveyLockedPage(mapping, request, response, f);
		}

		// check for name not null & html chars
		ActionMessages messages = validateSurveyName(f);

		// Invalid names re-render the rename screen with the form's poll flag choosing the poll or
		// survey variant; the survey object is left unchanged.
		if (fieldErrorsExist(messages)) {
			if (f.getIsPoll()) {
				populateSuperForm(mapping, f, request, response, POLL_RENAME_PAGE);
				return prepareForward(mapping, request, POLL_RENAME_FORWARD, null, messages);
			} else {
				populateSuperForm(mapping, (AdminActionForm) form, request,
					response, -3);
				return prepareForward(mapping, request, SURVEY_RENAME_FORWARD, null, messages);
			}
		}

		s.setSurveyName(f.getSurveyName());
		SurveyManager2.updateSurveyAndChildren(user, s);
		if (log.isInfoEnabled())
		{
		    log.info(getLogStartText(user)+"has renamed survey/poll '"+s.getSurveyName()+"' (id "+surveyId+") in folder with id "+s.getSurveyGroupId());
		}
		return redirectToFolderContent(mapping, request, f);
	}

	public ActionForward importSurvey(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		// Starts an import into the form's folder. It checks rights and the limit, then validates
		// the input, then opens the stream, then hands it to a SurveyImportTask, and finally
		// redirects to a confirmation page.
		FolderSurveyForm f = (FolderSurveyForm) form;
		User2 user = ActionUtil.getUser(request);
		FormFile ff = f.getImportFile();
		long folderId = f.getFolderId();
		
		if (!AccessControl.hasPluginFeatureAccess(user,7))
		{
			log.info(getLogStartText(user)+"does not have access to survey import feature");
			return prepareNoAccessPage(mapping, request, response, f);
		}

		if (!hasFolderAccess(user, f.getFolderId(),
				8))
		{
			return prepareNoAccessPage(mapping, request, response, f);
		}

		// check for surveylimit
		if (isSurveyLimitReached(user, f.getSurveyId()))
		{
			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"does not have import survey access: limit reached");
			}
			return prepareNoAccessPage(mapping, request, response, f);
		}

		// Input is validated before any stream is opened, so a missing file, a bad URL or an
		// unsupported file type never reaches ImportUtil.openImportStream.
		ActionMessages messages = validateImport(f);
		if (fieldErrorsExist(messages)) {
			populateSuperForm(mapping, (AdminActionForm)form, request, response, IMPORT_PAGE);
			return prepareForward(mapping, request, SURVEY_IMPORT_FORWARD, null, messages);
		}

		// openImportStream reports its failures by adding to the same messages object, which is
		// why field errors are checked a second time right after it.
		InputStream is = ImportUtil.openImportStream(messages, user, f.getImportType(), ff, f
				.getImportURL());

		if (fieldErrorsExist(messages)) {
			populateSuperForm(mapping, (AdminActionForm) form, request,
					response, IMPORT_PAGE);
			return prepareForward(mapping, request, SURVEY_IMPORT_FORWARD, null, messages);
		}

		(new SurveyImportTask(user)).startImport(is, folderId, f.getNewSurveyName());

		if (log.isInfoEnabled())
		{
		    log.info(getLogStartText(user)+"has started import of a survey/poll into folder '"+f.getFolderTitle()+"' (id "+folderId+").");
		}
		
		// The uploaded file is released only after startImport has received the stream; for URL
		// imports there is no form file to release.
		if (ff != null)
		{
			ff.destroy();
		}

		// The confirmation page offers a single OK button back to the folder content, using the
		// survey.import.confirmation message.
		return redirectToExportConfirm(mapping, request, f,
				"survey.import.confirmation");
	}

	public ActionForward exportSurvey(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException {

        response.setHeader("Pragma", "");
		FolderSurveyForm f = (FolderSurveyForm) form;
		User2 user = ActionUtil.getUser(request);
		long surveyId = f.getSurveyId();
		
		if (!AccessControl.hasPluginFeatureAccess(user,8))
		{
			log.info(getLogStartText(user)+"does not have access to survey export feature");
			return prepareNoAccessPage(mapping, request, response, f);
		}

		if (!hasSurveyAccess(user, surveyId, 1)) {
			return prepareNoAccessPage(mapping, request, response, f);
		}

		// Extra checks apply only when response data is included; for plain structure exports this
		// returns an empty message set.
		ActionMessages messages = validateExportAccess(f, user);

		if (fieldErrorsExist(messages)) {
			populateSuperForm(mapping, (AdminActionForm) form, request,
					response, EXPORT_PAGE);
			return prepareForward(mapping, request,
					SURVEY_EXPORT_FORWARD, null, messages);
		}

		SurveyProxy s = SurveyManager2.getSurvey(user, surveyId);
		StringBuffer surveyDTD = SurveyXml.getSurveyDTD();
		
		// With response data the export is handed to XMLSurveyExport together with the trimmed
		// email, and the user sees a thread-started confirmation. Without it the XML is built in
		// memory and sent straight to the browser.
		if (f.getExportIncludeResponseData()) {

			String email = f.getEmail().trim();

			XMLSurveyExport ex = new XMLSurveyExport(user, s, email);
			ex.export(f.getExportIncludeReports(), f.getExportIncludeResponseData(), true, f.getEncoding(), surveyDTD);

			return redirectToExportConfirm(mapping, request, f,
					"global.threadStarted");
		} else {
			// The buffer gets the XML header, then the DTD, then the survey itself, all written in
			// the encoding the user chose, so the file declares and uses one encoding.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			Utilities.writeText(outStream, SurveyXml.getXMLVersionHeader(f.getEncoding()), f.getEncoding());
			Utilities.writeText(outStream, surveyDTD.toString(), f.getEncoding());
			// Export type 3 is used by default and 1 when reports are included; these values are
			// passed on to SurveyXml.exportSurvey as they are.
			int exportType = 3;
			if (f.getExportIncludeReports()) {
				exportType = 1;
			}
			SurveyXml.exportSurvey(user, surveyId, exportType, false, true, outStream, f.getEncoding());

			Util.setDownloadFile(response,
							new ByteArrayInputStream(outStream.toByteArray()),
							f.getSurveyName() + ".xml", "text/xml", "attachment");

			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"has exported survey/poll '"+f.getSurveyName()+"' (id "+surveyId+") in folder with id "+s.getSurveyGroupId());
			}
			// Returning null tells Struts the response is already written (the download), so no
			// forward is processed.
			return null;
		}
	}

	public ActionForward copySurvey(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// Copies a survey into the form's folder. That folder needs right 8 and the source survey
		// needs right 1, on top of plugin feature 4 and the survey limit.
		FolderSurveyForm f = (FolderSurveyForm) form;
		User2 user = ActionUtil.getUser(request);
		long folderId = f.getFolderId();
		long surveyId = f.getSurveyId();
		String surveyName = f.getSurveyName();
		String newSurveyName = f.getNewSurveyName();
		
		if (!AccessControl.hasPluginFeatureAccess(user,4))
		{
			log.info(getLogStartText(user)+"does not have access to survey copy feature.");
			return prepareNoAccessPage(mapping, request, response, f);
		}

		if (!hasFolderAccess(user, folderId, 8)
				|| !hasSurveyAccess(user, surveyId, 1))
		{
			return prepareNoAccessPage(mapping, request, response, f);
		}

		// check for surveylimit
		if (isSurveyLimitReached(user, f.getSurveyId()))
		{
			if (log.isInfoEnabled())
			{
			    log.info(getLogStartText(user)+"does not have copy survey access: limit reached");
			}
			return prepareNoAccessPage(mapping, request, response, f);
		}

		ActionMessages messages = new ActionMessages();
		// Only one error is reported for the new name: the HTML check runs only when a name is
		// present.
		if (Utilities.isNullOrEmpty(newSurveyName)) {
			addFieldError(messages,
					"survey.error.newNameRequired", "newSurveyName");
		}
        else if (Util.containsHtmlCharacters(newSurveyName)) {
            addFieldError(messages, "global.error.HTMLCharactersNotAllowed", "newSurveyName");
        }

		if (fieldErrorsExist(messages)) {
			populateSuperForm(mapping, (AdminActionForm) form, request,
					response, COPY_PAGE);
			return prepareForward(mapping, request, SURVEY_COPY_FORWARD, null, messages);
		}

		// The new copy's id comes back on the returned proxy and is used only for the log line.
		SurveyProxy s = SurveyManager2.copySurveyToFolder(user, surveyId, folderId,
				newSurveyName, 2, true);
		if (log.isInfoEnabled())
		{
		    log.info(getLogStartText(user)+"has copied the survey/poll '"+surveyName+"' (id "+surveyId+") in folder with id "+folderId+". Copied survey is '"+newSurveyName+"' (id "+s.getSurveyId()+")");
		}
		return redirectToFolderContent(mapping, request, f);
	}

	/**
	 * Checks if a survey limit has been reached.
	 * 
	 * @param user
	 *            the user who wants to create a new survey
	 * @param surveyId
	 *            the survey id passed to the survey limit plugins
	 * @return <code>true</code> if a survey limit has been reached
	 */
	private boolean isSurveyLimitReached(User2 user, 
			long surveyId)
	{
		// Asks every plugin that implements ICreateSurveyLimit and stops at the first one that
		// reports the maximum reached. With no such plugins registered the result is false, so
		// creation is never limited.
		boolean result = false;

		ArrayList plugins = PluginManager
				.getPluginsByInterface(ICreateSurveyLimit.class.getName());

		for (int i = 0; i < plugins.size(); i++)
		{
			if (((ICreateSurveyLimit) plugins.get(i))
					.isMaxSurveysReached(user.getUserId(), surveyId))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Collects every failing condition for a response-data export rather than stopping at the
	 * first. Two different failed rights both add survey.noaccess.includeResponseData, so that key
	 * can appear twice.
	 */
	private ActionMessages validateExportAccess(FolderSurveyForm f,
			User2 user) {

		ActionMessages messages = new ActionMessages();

		if (!f.getExportIncludeResponseData()) // only check for data export access
		{
			return messages;
        }

		// plugin access right check
		if (!AccessControl.hasPluginFeatureAccess(user,17)) {
			addUserInfoMessage(messages, "survey.noaccess.includeResponseData");
		}
		if (!hasSurveyAccess(user, f.getSurveyId(), 11)) {
			addUserInfoMessage(messages, "survey.noaccess.includeResponseData");
		}
		if (SystemGlobals.getEdition() == 0) {
			addUserInfoMessage(messages, "survey.export.limitedEdition");
		}
		// A response-data export needs a configured main mail server, since its result goes to the
		// email address entered on the form.
		if (Utilities.isNullOrEmpty(SystemGlobals.getMainMailServer())) {
			addUserInfoMessage(messages, "global.error.mailServerRequired");
		}
		String email = f.getEmail();
		if (Utilities.isNullOrEmpty(email) || !Utilities.isValidEmail(email)) {
			addUserInfoMessage(messages, "global.error.invalidEmail");
		}
		return messages;
	}

	/**
	 * Builds the folder content URL with action viewFolderContent and the form's folderId, and
	 * passes it as confirmOkUrl to the confirm action. For folderId 12 the OK button therefore
	 * leads back to folder 12.
	 */
	private ActionRedirect redirectToExportConfirm(ActionMapping mapping,
			HttpServletRequest request, FolderSurveyForm f, String key) {

		String finalPath = Util.createUrl(mapping, "folder_do",
		    new String[][] { 
				{ "action", "viewFolderContent" }, 
				{ "folderId", f.getFolderId() + "" },
			});

		return prepareRedirect(mapping, request, "confirm_do", new String[][]
		     { 
				{"confirmOkUrl", finalPath},
				{"confirmMessageKey", key},
				{"confirmType", "nonRemovable"}
			 });
	}

	/**
	 * Returns at most one error for the surveyName field. An empty name gets the poll or survey
	 * wording and returns early, so the HTML check runs only on a non-empty name.
	 */
	private ActionMessages validateSurveyName(FolderSurveyForm f) {

		ActionMessages messages = new ActionMessages();
		String name = f.getSurveyName();
		
		if (Utilities.isNullOrEmpty(name)) {
			if (f.getIsPoll()) {
				addFieldError(messages, "survey.error.nameRequired.poll", "surveyName");
			} else {
				addFieldError(messages, "survey.error.nameRequired", "surveyName");
			}
			return messages;
		}
		
        if (Util.containsHtmlCharacters(name)) {
            addFieldError(messages, "global.error.HTMLCharactersNotAllowed", "surveyName");
        }
        return messages;
	}

	/**
	 * The error field is importFile when importType is 0 and importURL otherwise, so size and type
	 * errors are shown next to the input actually used.
	 */
	private ActionMessages validateImport(FolderSurveyForm f) {

		ActionMessages messages = new ActionMessages();
		int importType = f.getImportType();
		FormFile importFile = f.getImportFile();
		String field = (importType == 0) ? "importFile"
				: "importURL";
		String importURL = Utilities.clean(f.getImportURL());
		ImportUtil.validateImportInput(messages, importType, importFile,
				importURL);

		// a new name is required when the new-name option is selected
		if (f.getImportNewSurveyNameSelected()
				&& Utilities.isNullOrEmpty(f.getNewSurveyName())) {
			addFieldError(messages,
					"survey.error.newNameRequired", "newSurveyName");
		}
		// Basic input errors return before the file type check, which assumes a file or a URL is
		// present.
		if (!messages.isEmpty()) {
			return messages;
		}

		// For URL imports the URL serves as the file name and the size counts as 0, so an XML URL
		// always passes the size limit. For uploads, a 3,000,000 byte .xml gets
		// uploadFileNeedsZip, a .zip of any size passes and a .txt gets uploadFileUnsupported.
		String fileName = (importFile == null) ? importURL : importFile
				.getFileName();

		int fileSize = (importFile == null) ? 0 : importFile.getFileSize();

		if (Util.isXmlFile(fileName)) {
			if (fileSize > MAX_IMPORT_XML_SIZE) {
				addFieldError(messages,
						"global.error.uploadFileNeedsZip", field);
			}
		} else if (!Util.isZipFile(fileName)) {
			addFieldError(messages,
					"global.error.uploadFileUnsupported", field);
		}
		return messages;
	}

	/**
	 * Fills the shared page frame for the screen about to be shown. Crumbs and the folder menu are
	 * always set for the form's folder, and the page-type code then picks the context guide key,
	 * icon, title key and encoded subtitle.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
			HttpServletRequest request, HttpServletResponse response,
			int superPageType) {

		FolderSurveyForm f = (FolderSurveyForm) form;
		long folderId = f.getFolderId();
		setCrumbs(mapping, form, request, folderId, 1);
		
		// No screen passes extra context-guide parameters, so one empty array serves every case.
		String[][] params = new String[0][]; 

		// set selected folder menu
		setActionMenu(mapping, form, request, FOLDER_CONTENT_SCREEN, new String[][] { { "folderId", (folderId + "") } });

		switch (superPageType) {

		case -3:
			setContextGuide(mapping, form, request, folderId, "folderSurveyRename", params, false);
			// The survey or folder name is HTML-encoded before it becomes part of the page title.
			setPageAttributes(form, "images/big/survey_48_48.png", "survey.rename.title", Util.htmlEncode(f.getSurveyName()));
			break;

		case -2:
			setContextGuide(mapping, form, request, folderId, "folderSurveyCreate", params, false);
			setPageAttributes(form, "images/big/new_survey_48_48.png", "survey.new.title", Util.htmlEncode(f.getSurveyName()));
			break;

		case IMPORT_PAGE:
			setContextGuide(mapping, form, request, folderId, "folderImport", params, false);
			setPageAttributes(form, "images/big/import_survey_48_48.png", "survey.import.title", Util.htmlEncode(f.getFolderTitle()));
			break;

		case EXPORT_PAGE:
			setContextGuide(mapping, form, request, folderId, "folderExport", params, false);
			setPageAttributes(form, "images/big/export_survey_48_48.png", "folder.exportSurvey", Util.htmlEncode(f.getSurveyName()));
			break;

		case COPY_PAGE:
			setContextGuide(mapping, form, request, folderId, "folderSurveyCopy", params, false);
			setPageAttributes(form, "images/big/survey_copy_48_48.png", "folder.copySurvey", Util.htmlEncode(f.getSurveyName()));
			break;

		case POLL_CREATE_PAGE:
			setContextGuide(mapping, form, request, folderId, "folderPollCreate", params, false);
			setPageAttributes(form, "images/big/poll_add_48_48.png", "survey.new.title.poll", Util.htmlEncode(f.getSurveyName()));
			break;

		case POLL_RENAME_PAGE:
			setContextGuide(mapping, form, request, folderId, "folderPollRename", params, false);
			setPageAttributes(form, "images/big/poll_48_48.png", "survey.rename.title.poll", Util.htmlEncode(f.getSurveyName()));
			break;

        case COPY_DATA_PAGE:
            setContextGuide(mapping, form, request, folderId, "folderCopyData", params, false);
            setPageAttributes(form, "images/big/copy_data_48_48.png", "folder.copyData", Util.htmlEncode(f.getSurveyName()));
            break;
        // Unknown codes leave the guide and page attributes unset; only the crumbs and the menu
        // are filled.
        default:
            break;
		}
	}

	private ActionForward redirectToFolderContent(ActionMapping mapping, HttpServletRequest request,
			FolderSurveyForm f) {

		// Redirects through index_do with action viewFolderContent, while the confirmation OK link
		// goes through folder_do with the same parameters.
		return prepareRedirect(mapping, request, "index_do", new String[][]
        { 
			{ "action", "viewFolderContent" }, 
			{ "folderId", f.getFolderId() + "" },
		});
	}
}
