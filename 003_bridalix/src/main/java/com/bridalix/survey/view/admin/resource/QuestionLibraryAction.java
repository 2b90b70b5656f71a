/*
 * Handles the admin screens and submissions for question libraries: creating, renaming, importing
 * from an uploaded file or URL, exporting to XML, viewing content, reordering or deleting
 * questions, and deleting whole libraries. execute applies a feature gate before handing the
 * request to the superclass's execute. Each method then repeats its own access check and either
 * forwards to a screen (populateSuperForm, then prepareForward) or redirects. Libraries are loaded
 * as SurveyProxy objects through SurveyManager2; renames and imports are stored with updateSurvey
 * followed by releaseLock. Successful submissions redirect to the library list, while question
 * moves and deletions redirect back to the content view with an anchor.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.xml.SurveyXml;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.ImportUtil;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean;
import com.bridalix.survey.view.admin.surveyutil.QuestionLibraryUtil;
import com.bridalix.survey.view.survey.HTMLSurveyUtils;
import com.bridalix.survey.view.util.MenuListItem;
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
import org.apache.struts.upload.FormFile;
import java.io.IOException;

/**
 * A library is handled through the same SurveyProxy, SurveyManager2 and SurveyXml calls as a
 * survey, with the library id passed where a survey id is expected; prepareForward,
 * prepareRedirect and the menu helpers are inherited from SurveyModifyAction.
 */
public class QuestionLibraryAction extends SurveyModifyAction {

	// * * *ACTIONS* * *
	private static final String ADD_LIBRARY_ACTION = "addLibrary";
	/**
	 * Stored into the form's action property; viewAddLibrary sets the add value and
	 * viewEditLibrary the edit value, each matching the name of the method that handles that
	 * screen's submission.
	 */
	private static final String EDIT_LIBRARY_ACTION = "editLibrary";

	// * * *MENUS* * *
	public static final String QUESTION_LIBRARIES_MENU = "questionLibraries";

	// * * *SCREENS* * *
	public static final String QUESTION_LIB_ADD_SCREEN = "questionLibAdd";
	/**
	 * Forward names handed to prepareForward when a method ends on a screen rather than a
	 * redirect.
	 */
	private static final String QUESTION_LIB_EDIT_SCREEN = "questionLibEdit";
	private static final String QUESTION_LIB_IMPORT_SCREEN = "questionLibImport";
	private static final String QUESTION_LIB_EXPORT_SCREEN = "questionLibExport";
	public static final String QUESTION_LIB_CONTENT_SCREEN = "questionLibContent";
	public static final String QUESTION_LIB_COPY_TO_SCREEN = "questionLibCopyTo";
	public static final String QUESTION_LIB_COPY_FROM_SCREEN = "questionLibCopyFrom";

	// * * * OTHER * * *
	private static final int IMPORT_STEP_VIEW = 1;
	/**
	 * Screen codes for populateSuperForm: 1 selects the import layout and 2 the export layout,
	 * alongside the literal codes -2 (add), -3 (rename) and -1 (content).
	 */
	private static final int IMPORT_STEP_SUBMIT = 2;
	/**
	 * Upper bound in bytes for a plain XML upload, just over 2 MiB (2 × 1024 × 1024 = 2097152); a
	 * larger XML file gets the error asking for a ZIP instead, as checked in validateImportForm.
	 */
	private static final int MAX_XML_UPLOAD_SIZE = 2097200;

	/**
	 * Gate applied to every request of this action: a user without plugin feature 25 gets the
	 * no-access page before control passes to the superclass's execute.
	 */
	@Override
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;

		if (!AccessControl.hasPluginFeatureAccess(user, 25)) {
			log.info(getLogStartText(user) + "does not have feature access to view/edit question libraries");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		return super.execute(mapping, form, request, response);
	}

	/**
	 * Falls back to the library list through the same redirect used after successful submissions.
	 */
	public ActionForward unspecified(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		return redirectToLibraryList(mapping, form, request);
	}

	/**
	 * Same redirect as unspecified, so cancelling lands on the list without anything being saved.
	 */
	public ActionForward cancelled(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		return redirectToLibraryList(mapping, form, request);
	}

	public ActionForward viewAddLibrary(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;

		// Same creation check (2, -2L, 13) as addLibrary, viewImportLibrary and importLibrary; the
		// submit methods repeat it because each request is checked on its own.
		if (!AccessControl.hasAccess(user, 2, -2L, 13)) {
			log.info(getLogStartText(user) + "cannot create new question library: permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}
		log.info(getLogStartText(user) + "is viewing 'create question library' screen ");

		qLibForm.setAction(ADD_LIBRARY_ACTION);
		// Code -2 selects the create layout, whose crumbs start at 0L because no library exists
		// yet.
		populateSuperForm(mapping, qLibForm, request, response, -2);

		return prepareForward(mapping, request, QUESTION_LIB_ADD_SCREEN);
	}

	public ActionForward viewImportLibrary(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;

		if (!AccessControl.hasAccess(user, 2, -2L, 13)) {
			log.info(getLogStartText(user) + "cannot import question library: permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}
		log.info(getLogStartText(user) + "is viewing 'import question library' screen ");

		populateSuperForm(mapping, qLibForm, request, response, IMPORT_STEP_VIEW);

		return prepareForward(mapping, request, QUESTION_LIB_IMPORT_SCREEN);
	}

	public ActionForward viewExportLibrary(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;
		// The id comes from the request-bound form; the access check below is made against it
		// before the library is loaded.
		long qLibId = qLibForm.getQuestionLibId();

		if (!AccessControl.hasAccess(user, 10, qLibId, 1)) {
			log.info(getLogStartText(user) + "cannot export question library (id " + qLibId + "): permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		// Pre-fills the export encoding with the system encoding; exportLibrary later reads it
		// back from the form for both the XML header and the body.
		qLibForm.setExportEncoding(SystemGlobals.getCharacterEncoding());
		SurveyProxy qLibProxy = SurveyManager2.getSurvey(user, qLibId);
		qLibForm.setQuestionLibName(qLibProxy.getSurveyName());
		log.info(getLogStartText(user) + "is viewing 'export question library' screen for question library '" + qLibProxy.getSurveyName() + "' (id " + qLibId + ")");

		// Code 2 selects the export layout, whose page title carries the library name set just
		// above.
		populateSuperForm(mapping, qLibForm, request, response, IMPORT_STEP_SUBMIT);

		return prepareForward(mapping, request, QUESTION_LIB_EXPORT_SCREEN);
	}

	public ActionForward viewEditLibrary(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;
		long qLibId = qLibForm.getQuestionLibId();

		// Last argument 2 is used by every modifying method here (rename, move and delete
		// question), while viewing and exporting pass 1.
		if (!AccessControl.hasAccess(user, 10, qLibId, 2)) {
			log.info(getLogStartText(user) + "cannot edit question library " + qLibId + ": permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		SurveyProxy qLibProxy = SurveyManager2.getSurvey(user, qLibId);
		qLibForm.setQuestionLibName(qLibProxy.getSurveyName());
		qLibForm.setAction(EDIT_LIBRARY_ACTION);
		log.info(getLogStartText(user) + "is viewing 'edit question library' screen for question library '" + qLibProxy.getSurveyName() + "' (id " + qLibId + ")");

		// Only the rename screen sets the form's confirm-exit flag; no other view method here
		// touches it.
		qLibForm.setConfirmExit(true);

		// Code -3 selects the rename layout; the name must already be on the form because the page
		// attributes show it.
		populateSuperForm(mapping, qLibForm, request, response, -3);

		return prepareForward(mapping, request, QUESTION_LIB_EDIT_SCREEN);
	}

	public ActionForward viewLibraryContent(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;
		long qLibId = qLibForm.getQuestionLibId();

		if (!AccessControl.hasAccess(user, 10, qLibId, 1)) {
			log.info(getLogStartText(user) + "cannot see content of question library (id " + qLibId + "): permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		SurveyProxy qLibProxy = SurveyManager2.getSurvey(user, qLibId);
		// The name must be set before populateSuperForm(-1): addRecentLibraryItem skips the recent
		// item when the name is empty, and the page title shows it.
		qLibForm.setQuestionLibName(qLibProxy.getSurveyName());

		buildContentBeans(request, qLibForm, qLibProxy);
		clearInvalidAnchor(qLibForm, qLibProxy);

		log.info(getLogStartText(user) + "is viewing content of question library " + qLibProxy.getSurveyName() + " (id " + qLibId + ")");

		populateSuperForm(mapping, qLibForm, request, response, -1);

		return prepareForward(mapping, request, QUESTION_LIB_CONTENT_SCREEN);
	}

	public ActionForward addLibrary(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;

		if (!AccessControl.hasAccess(user, 2, -2L, 13)) {
			log.info(getLogStartText(user) + "cannot create new question library: permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		// On any field error the add screen is redrawn from the same form object, so the typed
		// name is kept and nothing is created.
		ActionMessages errors = QuestionLibraryUtil.validateLibraryName(qLibForm.getQuestionLibName());

		if (fieldErrorsExist(errors)) {
			populateSuperForm(mapping, qLibForm, request, response, -2);
			return prepareForward(mapping, request, QUESTION_LIB_ADD_SCREEN, null, errors);
		}

		// All OK, create the library
		SurveyProxy qLibProxy = QuestionLibraryUtil.createQuestionLibrary(user, qLibForm.getQuestionLibName());

		log.info(getLogStartText(user) + "has created new question library '" + qLibProxy.getSurveyName() + "' (id " + qLibProxy.getSurveyId() + ")");

		return redirectToLibraryList(mapping, qLibForm, request);
	}

	public ActionForward importLibrary(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		// The UI language is only passed on to validateImportForm, for the parameter of the
		// required-name error.
		String uiLang = user.getPreferences().getLanguage();
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;

		if (!AccessControl.hasAccess(user, 2, -2L, 13)) {
			log.info(getLogStartText(user) + "cannot import new question library: permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		// Form checks run before any stream is opened, so a missing file, missing URL, oversize
		// XML or unsupported file type never reaches ImportUtil.
		ActionMessages errors = validateImportForm(qLibForm, uiLang);

		if (fieldErrorsExist(errors)) {
			populateSuperForm(mapping, (AdminActionForm)form, request, response, IMPORT_STEP_VIEW);
			return prepareForward(mapping, request, QUESTION_LIB_IMPORT_SCREEN, null, errors);
		}

		FormFile uploadedFile = qLibForm.getImportFile();
		ActionMessages dbErrors = new ActionMessages();
		// Opens either the uploaded file or the URL according to the import type; problems are
		// reported through dbErrors, which is checked right after.
		InputStream is = ImportUtil.openImportStream(dbErrors, user, qLibForm.getImportType(), uploadedFile, qLibForm.getImportURL());

		if (userErrorMessagesExist(dbErrors)) {
			populateSuperForm(mapping, qLibForm, request, response, IMPORT_STEP_VIEW);
			// Stream errors go in the first message slot of prepareForward and field errors in the
			// second, matching how each list was collected.
			return prepareForward(mapping, request, QUESTION_LIB_IMPORT_SCREEN, dbErrors, null);
		}

		// Fixed values passed to importSurvey; the proxy's name is replaced below only when the
		// user picked a new name.
		int type = 3;
		int surveyType = 2;

		String surveyName = "New survey";

		// Imports the question library into the system.
		long qLibId = -2L;
		SurveyProxy qLibProxy = SurveyXml.importSurvey(user, is, qLibId, type, surveyType, surveyName);

		// After import, the display, date and content-type settings are overwritten with fixed
		// values, so whatever the XML held for them is not kept; start and stop dates both become
		// 0L.
		qLibProxy.setDisplayQuestionNumber(1);
		qLibProxy.setStartDate(0L);
		qLibProxy.setStopDate(0L);
		qLibProxy.setContentType(1);

		// The new name is trimmed here; validateImportForm only checked that it was not empty.
		if (qLibForm.getImportNewLibraryNameSelected()) {
			qLibProxy.setSurveyName(qLibForm.getImportNewLibraryName().trim());
		}

		// One updateSurvey call stores every change above, then the lock is released; the uploaded
		// file is destroyed only after the import has read it.
		SurveyManager2.updateSurvey(user, qLibProxy);
		qLibProxy.releaseLock();

		if (uploadedFile != null) {
			uploadedFile.destroy();
		}

		log.info(getLogStartText(user) + "imported question library '" + qLibProxy.getSurveyName() + "' (id " + qLibProxy.getSurveyId() + ")");

		return redirectToLibraryList(mapping, qLibForm, request);
	}

	public ActionForward exportLibrary(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws IOException {

		response.setHeader("Pragma", "");

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;
		long qLibId = qLibForm.getQuestionLibId();

		if (!AccessControl.hasAccess(user, 10, qLibId, 1)) {
			log.info(getLogStartText(user) + "cannot export question library id " + qLibId + "): permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		// The document is built in memory in order: XML declaration, DTD, then the library body,
		// all in the form's export encoding, so the whole file exists before any byte goes to the
		// response.
		StringBuffer surveyDTD = SurveyXml.getSurveyDTD();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Utilities.writeString(baos, SurveyXml.getXMLVersionHeader(qLibForm.getExportEncoding()), qLibForm.getExportEncoding());
		Utilities.writeString(baos, surveyDTD.toString(), qLibForm.getExportEncoding());
		// Type value 3 is the same one importLibrary passes to importSurvey.
		SurveyXml.exportSurvey(
				user,
				qLibId,
				3,
				false,
				false,
				baos,
				qLibForm.getExportEncoding());

		// The file name is the library name as submitted on the form plus .xml, not reloaded from
		// the stored library.
		Util.setDownloadFile(response, new ByteArrayInputStream(baos.toByteArray()), qLibForm.getQuestionLibName() + ".xml", "text/xml", "attachment");

		log.info(getLogStartText(user) + "exported question library '" + qLibForm.getQuestionLibName() + "' (id " + qLibId + ")");

		// Returning null tells Struts the response is already complete, so no forward is
		// processed.
		return null;
	}

	public ActionForward editLibrary(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;
		long qLibId = qLibForm.getQuestionLibId();

		if (!AccessControl.hasAccess(user, 10, qLibId, 2)) {
			log.info(getLogStartText(user) + "cannot edit question library (id " + qLibId + "): permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		// Same name validation as addLibrary; on failure the rename screen is redrawn with code
		// -3.
		ActionMessages errors = QuestionLibraryUtil.validateLibraryName(qLibForm.getQuestionLibName());

		if (fieldErrorsExist(errors)) {
			populateSuperForm(mapping, qLibForm, request, response, -3);
			return prepareForward(mapping, request, QUESTION_LIB_EDIT_SCREEN, null, errors);
		}

		// All OK, move on
		SurveyProxy qLibProxy = SurveyManager2.getSurvey(user, qLibId);
		// Only the name changes; updateSurvey saves the proxy and releaseLock follows it.
		qLibProxy.setSurveyName(qLibForm.getQuestionLibName().trim());
		SurveyManager2.updateSurvey(user, qLibProxy);
		qLibProxy.releaseLock();

		log.info(getLogStartText(user) + "has updated question library '" + qLibProxy.getSurveyName() + "' (id " + qLibId + ")");

		return redirectToLibraryList(mapping, qLibForm, request);
	}

	public ActionForward moveQuestion(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;
		long qLibId = qLibForm.getQuestionLibId();

		if (!AccessControl.hasAccess(user, 10, qLibId, 2)) {
			log.info(getLogStartText(user) + "cannot move question in question library " + qLibId + ": permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		int questionNumber = qLibForm.getQuestionNo();
		String moveDirection = qLibForm.getMoveDirection();

		SurveyProxy qLibProxy = SurveyManager2.getSurvey(user, qLibId);

		// Decide what direction to move the question.
		int newNo = -1;
		// Any other direction string leaves newNo at -1, which the range check below rejects.
		// Example: question 3 with moveUp gives 2, with moveDown gives 4.
		if (moveDirection.equals("moveUp")) {
			newNo = questionNumber - 1;
		}
		else if (moveDirection.equals("moveDown")) {
			newNo = questionNumber + 1;
		}

		// If new no. is valid, perform move. Otherwise
		// move is illegal, just log and ignore it.
		if (newNo > 0 && newNo <= qLibProxy.getQuestionCount()) {
			qLibProxy.moveQuestion(questionNumber, newNo);
			// The reordered proxy is saved right away; the redirect below anchors on the original
			// position number, not the new one.
			SurveyManager2.updateSurvey(user, qLibProxy);
			log.info(getLogStartText(user) + "moved question " + questionNumber + " to position " + newNo + " in question library '" + qLibProxy.getSurveyName() + "' (id " + qLibId + ").");
		}
		else {
			// Example with 5 questions: moving question 5 down gives 6, above the count, so only
			// this message is logged; moving question 1 up gives 0 and is rejected the same way.
			log.info(getLogStartText(user) + "could not move question " + questionNumber + " to position " + newNo + " in question library '" + qLibProxy.getSurveyName() + "' (id " + qLibId + "): move not valid");
		}

		// Invoke action with anchor to keep focus on current position.
		return prepareRedirect(mapping, request, "questionLibrary_do", new String[][]{
			{
				"action", "viewLibraryContent"
			},
			{
				"questionLibId", "" + qLibId
			},
			{
				"anchor", ActionUtil.getQuestionName(questionNumber)
			}
		});
	}

	public ActionForward deleteQuestion(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;
		long qLibId = qLibForm.getQuestionLibId();

		// The content-type check runs before the permission check; a non-null forward from it ends
		// the request with the library unchanged.
		ActionForward bounce = checkModifySurveyByContentType(mapping, qLibForm, request, response, qLibForm.getQuestionLibId(), false);
		if (bounce != null) {
			return bounce;
		}

		if (!AccessControl.hasAccess(user, 10, qLibId, 2)) {
			log.info(getLogStartText(user) + "cannot delete question from question library " + qLibId + ": permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		SurveyProxy qLibProxy = SurveyManager2.getSurvey(user, qLibId);

		// A valid question is deleted as usual, anything else is deleted as an option.
		int questionNumber = qLibForm.getQuestionNo();
		if (qLibProxy.getQuestionAt(questionNumber).isValid()) {
			qLibProxy.deleteQuestion(questionNumber);
		}
		else {
			qLibProxy.deleteOptionAt(questionNumber);
		}

		// Example for the anchor below: deleting question 4 anchors on the name for 3, and
		// deleting question 1 passes 0 to getQuestionName.
		log.info(getLogStartText(user) + "has deleted question " + questionNumber + " from question library '" + qLibProxy.getSurveyName() + "' (id " + qLibId + ").");

		// Anchor points to the question before the deleted one.
		return prepareRedirect(mapping, request, "questionLibrary_do", new String[][]{
			{
				"action", "viewLibraryContent"
			},
			{
				"questionLibId", "" + qLibId
			},
			{
				"anchor", ActionUtil.getQuestionName(questionNumber - 1)
			}
		});
	}

	public ActionForward deleteLibrary(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;
		long qLibId = qLibForm.getQuestionLibId();
		String qLibName = qLibForm.getQuestionLibName();

		// Access here goes through SurveyManager2.hasSurveyAccess with level 0 rather than
		// AccessControl; the name used in the log messages comes from the form, not the stored
		// library.
		if (!SurveyManager2.hasSurveyAccess(user, qLibId, 0)) {
			log.info(getLogStartText(user) + "cannot delete question library '" + qLibName + "' (id " + qLibId + "): permission denied.");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		SurveyProxy qLibProxy = SurveyManager2.getSurvey(user, qLibId);
		// The lock is taken on the proxy loaded just above before deleteSurvey, and released after
		// it.
		qLibProxy.acquireLock();
		SurveyManager2.deleteSurvey(user, qLibId);
		qLibProxy.releaseLock();

		// Delete from recent items since it no longer exists in the system.
		removeRecentItem(request, 10, qLibId);

		log.info(getLogStartText(user) + "has deleted question library '" + qLibName + "' (id " + qLibId + ").");

		return redirectToLibraryList(mapping, form, request);
	}

	/**
	 * Every screen gets the question-libraries action menu carrying the current id; the switch
	 * then sets the context guide, crumbs and title for each screen code. Codes not listed in the
	 * switch set only the menu.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int screen) {

		QuestionLibraryForm qLibForm = (QuestionLibraryForm)form;
		long qLibId = qLibForm.getQuestionLibId();

		setActionMenu(mapping, form, request, QUESTION_LIBRARIES_MENU, new String[][]{
			{
				"questionLibId", qLibId + ""
			}
		});

		switch (screen) {
			case -2:

				// Create new library
				setContextGuide(mapping, form, request, "resourceQuestionLibraryAdd", (String[][])null);
				// Add and import have no library yet, so crumbs start at 0L; rename and content
				// pass the library id instead.
				setCrumbs(mapping, form, request, 0L, 6, 4);
				setPageAttributes(form, "images/big/question_library_add_48_48.png", "library.create", null);
				break;

			case IMPORT_STEP_VIEW:

				// Import new library
				setContextGuide(mapping, form, request, "resourceQuestionLibraryImport", (String[][])null);
				setCrumbs(mapping, form, request, 0L, 6, 4);
				setPageAttributes(form, "images/big/question_library_import_48_48.png", "library.import", null);
				break;

			case IMPORT_STEP_SUBMIT:

				// Export library
				setContextGuide(mapping, form, request, "resourceQuestionLibraryExport", (String[][])null);
				setCrumbs(mapping, form, request, 0L, 6, 4);
				// Export, rename and content titles include the library name, so callers must set
				// it on the form before calling.
				setPageAttributes(form, "images/big/question_library_export_48_48.png", "library.export", qLibForm.getQuestionLibName());
				break;

			case -3:

				// Edit existing library
				setContextGuide(mapping, form, request, "resourceQuestionLibraryEdit", (String[][])null);
				setCrumbs(mapping, form, request, qLibId, 6, 4);
				setPageAttributes(form, "images/big/question_library_48_48.png", "library.rename", qLibForm.getQuestionLibName());
				break;

			case -1:

				// Show existing content of a library
				setContextGuide(mapping, form, request, "resourceQuestionLibraryQuestions", (String[][])null);
				setCrumbs(mapping, form, request, qLibId, 6, 4);
				// Only the content screen records a recent item.
				addRecentLibraryItem(mapping, qLibForm, request);
				setPageAttributes(form, "images/big/question_library_48_48.png", "library.content", qLibForm.getQuestionLibName());
				break;
		}
	}

	private ActionForward redirectToLibraryList(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request) {

		// The form argument is not read; every caller lands on the resource list with the same
		// single action parameter.
		return prepareRedirect(mapping, request, "resource_do", new String[][]{
			{
				"action", "viewQuestionLibraryResources"
			}
		});
	}

	/**
	 * Collects errors without stopping at the first: the source check, the file-type check and the
	 * new-name check each add their own, and the file-type check is skipped when the source is
	 * missing.
	 */
	private ActionMessages validateImportForm(QuestionLibraryForm qLibForm, String uiLang) {
		ActionMessages errors = new ActionMessages();
		boolean proceed = true;
		String name = null;
		int size = 0;

		// Validate the source type: File upload or URL
		String itemName = "importFile";
		// Type 0 reads name and size from the uploaded file; type 1 takes the trimmed URL as the
		// name and leaves size at 0, so an XML URL never exceeds the size limit. itemName follows
		// the type so errors attach to the right field.
		switch (qLibForm.getImportType()) {
			case 0:
				FormFile uploadedFile = qLibForm.getImportFile();
				name = uploadedFile.getFileName();
				size = uploadedFile.getFileSize();

				if (Utilities.isNullOrEmpty(uploadedFile.getFileName())) {
					addFieldError(errors, "global.error.uploadFileRequired", "importFile");
					proceed = false;
				}
				break;
			case 1:
				itemName = "importURL";
				name = qLibForm.getImportURL().trim();
				if (Utilities.isNullOrEmpty(qLibForm.getImportURL())) {
					addFieldError(errors, "global.error.uploadUrlRequired", "importURL");
					proceed = false;
				}
				break;
		}

		// XML files must not exceed the size limit, other files must be ZIP files
		if (proceed) {
			// Example: a 3,000,000-byte upload whose name Util.isXmlFile accepts exceeds 2097200
			// and gets the ZIP error; a 1,000,000-byte one passes; a name that is neither XML nor
			// ZIP gets the unsupported error.
			if (Util.isXmlFile(name)) {
				if (size > MAX_XML_UPLOAD_SIZE) {
					addFieldError(errors, "global.error.uploadFileNeedsZip", itemName);
				}
			}
			else if (!Util.isZipFile(name)) {
				addFieldError(errors, "global.error.uploadFileUnsupported", itemName);
			}
		}

		// Check the new library name - only if a new name is selected
		if (qLibForm.getImportNewLibraryNameSelected()) {
			// A blank new name is only an error when the new-name option is selected; otherwise no
			// name check is made.
			if (Utilities.isNullOrEmpty(qLibForm.getImportNewLibraryName())) {
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "library.newName", "importNewLibraryName", uiLang);
			}
		}

		return errors;
	}

	/**
	 * Example: with 5 questions, an anchor for question 4 stays while one for question 2 is
	 * cleared; with 3 questions any anchor becomes empty; a null anchor with more than 3 questions
	 * stays null.
	 */
	private void clearInvalidAnchor(QuestionLibraryForm qLibForm, SurveyProxy qLibProxy) {

		// The anchor is cleared when the library has at most 3 questions
		// or when it points to question 1 or 2.
		boolean onlyStartQuestionExists = qLibProxy.getQuestionCount() <= 3;

		String qLibAnchor = qLibForm.getAnchor();

		boolean selectedStartQuestionOrMsgItem = ((qLibAnchor != null) && (qLibAnchor.equals(ActionUtil.getQuestionName(1)) || qLibAnchor.equals(ActionUtil.getQuestionName(2))));

		if (onlyStartQuestionExists || selectedStartQuestionOrMsgItem) {
			qLibForm.setAnchor("");
		}
	}

	/**
	 * Builds one display bean per question, numbered from 1, with HTML rendered in the request
	 * user's language. Example with 3 questions: bean 1 has move-up disabled, and bean 3 has
	 * move-down disabled, is marked as the end and carries 4 as the next question number; with 1
	 * question both flags are cleared on the same bean.
	 */
	private void buildContentBeans(HttpServletRequest request, QuestionLibraryForm qLibForm, SurveyProxy qLibProxy) {

		ArrayList iList = new ArrayList();
		String appUrl = Util.getSystemUrl(request);

		// Exit fast if there are no questions
		if (qLibProxy.getQuestionCount() == 0) {
			// An empty library only gets the empty flag; the form's iterator beans are not set on
			// this path.
			qLibForm.setQuestionLibIsEmpty(true);
			return;
		}

		String contentLang = ActionUtil.getUserLanguage(request);

		for (int j = 1; j <= qLibProxy.getQuestionCount(); j++) {
			QuestionListIteratorBean lib = new QuestionListIteratorBean();
			lib.setAnchor(ActionUtil.getQuestionName(j));
			lib.setHtmlToDisplay(HTMLSurveyUtils.getQuestionHTML(qLibProxy, null, appUrl, j, null, null, contentLang).toString());
			lib.setQuestionNo(j);
			lib.setIsQuestion(true);

			if (j == 1)
				lib.setIsMoveUpEnabled(false);
			if (j == qLibProxy.getQuestionCount()) {
				lib.setIsMoveDownEnabled(false);
				lib.setNewLastQuestionNo(qLibProxy.getQuestionCount() + 1);
				lib.setIsSurveyEnd(true);
			}
			iList.add(lib);
		}
		qLibForm.setIteratorBeans(iList);
	}

	/**
	 * Returns early when the form has no name, because the name is the recent item's label.
	 */
	private void addRecentLibraryItem(ActionMapping mapping, QuestionLibraryForm qLibForm, HttpServletRequest request) {
		if (Utilities.isNullOrEmpty(qLibForm.getQuestionLibName()))
			return;

		long qLibId = qLibForm.getQuestionLibId();

		MenuListItem item = Util.createRecentItem(mapping, request, "images/medium/box_content/question_library_16_16.gif", qLibForm.getQuestionLibName(), "questionLibrary_do", new String[][]{
			{
				"action", "viewLibraryContent"
			},
			{
				"questionLibId", "" + qLibId
			}
		});

		// Resource type 10 and this id are the same pair deleteLibrary passes to removeRecentItem.
		item.setResourceType(10);
		item.setResourceId(qLibId);
		setRecentItem(request, item);
	}
}
