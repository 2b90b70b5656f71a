/*
 * Moves questions between surveys and question libraries in one of three ways. It can copy chosen
 * library questions into a survey, add one survey question to a library, or create a library and
 * go straight on to adding to it. execute checks a plugin feature first and then hands the request
 * to the superclass. Each public step method runs its own access checks, loads proxies through
 * SurveyManager2, and forwards to a list, question or add screen, or to a close-and-confirm page.
 * The form flags isCopyFromLibrary and isCopyToLibrary, set when a list is shown, carry the chosen
 * direction into later requests.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean;
import com.bridalix.survey.view.admin.surveyutil.QuestionLibraryUtil;
import com.bridalix.survey.view.survey.HTMLSurveyUtils;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Action for question library page
 */
public class QuestionLibraryCopyAction extends SurveyModifyAction 
{
	/**
	 * ADD_LIBRARY_ACTION equals the name of the addLibrary method, and the three screen constants
	 * are forward names for prepareForward. The last three are parameter names in the redirect
	 * built by addLibrary, matching form properties read by addToLibrary and viewQuestionList.
	 */
	private static final String ADD_LIBRARY_ACTION = "addLibrary";
	private static final String QUESTION_LIB_LIST_SCREEN = "questionLibList";
	private static final String QUESTION_LIB_QUESTIONS_SCREEN = "questionLibQuestions";
	public static final String QUESTION_LIB_ADD_SCREEN = "questionLibAdd";
	private static final String ACCESSED_FROM_QUESTION_LIST = "accessedFromQuestionList";
	private static final String IS_COPY_TO_LIBRARY = "isCopyToLibrary";
	private static final String SURVEY_QUES_NO = "surveyQuesNo";

	/**
	 * Handles initial processing of the  action 
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) 
	{
		User2 user = ActionUtil.getUser(request);

		QuestionLibraryCopyForm qLibForm = (QuestionLibraryCopyForm)form;
		// This is set before the feature check, so the no-access page returned below also gets the
		// simple layout.
		qLibForm.setIsSimpleLayout(true);

		// check if user has question library feature access
		if (!AccessControl.hasPluginFeatureAccess(user, 25)) {
			log.info(getLogStartText(user) + "does not have question library feature access");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}
		
		// Only requests that pass the feature check continue to the superclass's execute.
		return super.execute(mapping, form, request, response);
	}
	
	/**
	 * Shows the library list, either for copying from a library or for adding to one
	 */
	public ActionForward viewLibraryList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		QuestionLibraryCopyForm qLibForm = (QuestionLibraryCopyForm)form;
		
		// When the flag is false, control falls through to viewAddToLibrary, so a form with
		// neither flag set is handled as add-to-library.
		if (qLibForm.getIsCopyFromLibrary()) {
			return viewCopyFromLibrary(mapping, form, request, response);
		}

		return viewAddToLibrary(mapping, form, request, response);
	}
	
	/**
	 * Shows the library list for adding a survey question to a library
	 */
	public ActionForward viewAddToLibrary(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		QuestionLibraryCopyForm qLibForm = (QuestionLibraryCopyForm)form;

		User2 user = ActionUtil.getUser(request);

		// check if the user has access to the source survey for Add to library
		if(!hasSurveyAccess(user, qLibForm.getSurveyId(), 1)) {
			log.info(getLogStartText(user) + "does not have permission to add question to a library from survey " +qLibForm.getSurveyId() + ".");
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}

		String language = ActionUtil.getUserLanguage(request);

		// The library table is built from the user's accessible surveys, using a different access
		// argument than viewCopyFromLibrary uses. The two flags are set as an opposite pair, so
		// viewQuestionList later picks checkAddToLibraryAccess.
		qLibForm.setQuestionLibraries(TableListGenerator.getInviteeListTable(user, ResourceManager.getInstance().getAccessibleSurveys(user, 2), 10));
		qLibForm.setResourceName(Utilities.getMessage("library.addQuestion", language));
		qLibForm.setIsCopyFromLibrary(false);
		qLibForm.setIsCopyToLibrary(true);
		
		log.info(getLogStartText(user) + "goes to question library list to add question to a library from survey " +qLibForm.getSurveyId() + ".");
		return prepareForward(mapping, request, QUESTION_LIB_LIST_SCREEN);
	}
	
	/**
	 * Shows the library list for copying questions from a library into the survey
	 */
	public ActionForward viewCopyFromLibrary(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		QuestionLibraryCopyForm qLibForm = (QuestionLibraryCopyForm)form;

		User2 user = ActionUtil.getUser(request);
		
		// Unlike viewAddToLibrary, this checks modify rights on the target survey. A non-null
		// forward means access was refused, and it is returned unchanged.
		ActionForward actionForward = checkModifySurveyByContentType(mapping, qLibForm, request, response, qLibForm.getSurveyId(), true);
		if (actionForward != null) {
			log.info(getLogStartText(user) + "does not have permission to copy question from a library to survey " +qLibForm.getSurveyId() + ".");
			return actionForward;
		}
				
		String language = ActionUtil.getUserLanguage(request);

		qLibForm.setQuestionLibraries(TableListGenerator.getInviteeListTable(user, ResourceManager.getInstance().getAccessibleSurveys(user, 1), 10));
		qLibForm.setResourceName(Utilities.getMessage("library.copyFrom", language));
		qLibForm.setIsCopyFromLibrary(true);
		qLibForm.setIsCopyToLibrary(false);
		
		log.info(getLogStartText(user) + "goes to question library list to copy question from a library to survey " +qLibForm.getSurveyId() + ".");
		return prepareForward(mapping, request, QUESTION_LIB_LIST_SCREEN);
	}
	
	/**
	 * Shows the questions of the selected library
	 */
	public ActionForward viewQuestionList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		User2 user = ActionUtil.getUser(request);
		QuestionLibraryCopyForm qLibForm = (QuestionLibraryCopyForm)form;
		long libraryId = qLibForm.getQuestionLibId();
		SurveyProxy libraryProxy = null;
		ActionForward actionForward;
		
		// The access check used depends on the flag stored by the list view or by the addLibrary
		// redirect. Both checks return null on success and a no-access forward otherwise.
		if (qLibForm.getIsCopyToLibrary()) {
			actionForward = checkAddToLibraryAccess(mapping, qLibForm, request, response, user);
		} else {
			actionForward = checkCopyFromLibraryAccess(mapping, qLibForm, request, response, user);
		}
		if (actionForward != null) { return actionForward; }
			
		// The library is loaded only after the checks pass. loadQuestionList sets the
		// empty-library flag instead of building a question list when the library has no
		// questions.
		libraryProxy = SurveyManager2.getSurvey(user, libraryId);
		loadQuestionList(request, qLibForm, libraryProxy);
		qLibForm.setQuestionLibQuesCount(libraryProxy.getQuestionCount());

		log.info(getLogStartText(user) + "goes to question library content for library '" + 
				libraryProxy.getSurveyName() + "' (id " + libraryId + ")");
		return prepareForward(mapping, request, QUESTION_LIB_QUESTIONS_SCREEN);
	}
	/**
	 * Shows the page for creating a new question library
	 */
	public ActionForward viewAddLibrary(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{	
		QuestionLibraryCopyForm qForm = (QuestionLibraryCopyForm)form;

		User2 user = ActionUtil.getUser(request);
		if (!AccessControl.hasAccess(user, 2, -2L, 13)) {
			log.info(getLogStartText(user) + " cannot create new question library: permission denied.");
			return prepareNoAccessPage(mapping, request, response, qForm);
		}

		qForm.setAction(ADD_LIBRARY_ACTION);
		
		log.info(getLogStartText(user) + "is viewing add question library page");
		return prepareForward(mapping, request, QUESTION_LIB_ADD_SCREEN);
	}
	
	/**
	 * Copies the selected library questions into the survey
	 */
	public ActionForward copyFromLibrary(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		User2 user = ActionUtil.getUser(request);
		QuestionLibraryCopyForm qLibForm = (QuestionLibraryCopyForm)form;
		SurveyProxy libraryProxy = null;
		SurveyProxy surveyProxy = null;
		long libraryId = qLibForm.getQuestionLibId();
		long surveyId = qLibForm.getSurveyId();
		
		ActionForward actionForward = checkCopyFromLibraryAccess(mapping, qLibForm, request, response, user);
		if (actionForward != null) {return actionForward;} 
	
		libraryProxy = SurveyManager2.getSurvey(user, libraryId);
		surveyProxy = SurveyManager2.getSurvey(user, qLibForm.getSurveyId());
		
		Question tempQ;
		// Question numbers arrive highest first, and each pass inserts at the same
		// surveyQuestionNo, ahead of the previous copy. For example, with library questions 1, 3
		// and 5 and target 4, the order 5, 3, 1 leaves them at 4, 5 and 6 in ascending order.
		IntegerList orderedNos = collectCopiedQuestionNos(request);
		int surveyQuestionNo = qLibForm.getSurveyQuesNo();
		for (int i=0; i<orderedNos.size(); i++) { 
			// Need to do it in a reversed order since keep adding from first question to last question
			tempQ = libraryProxy.getQuestionAt(orderedNos.get(i));
			
			// The library question itself is never written into the survey; only a clone with a
			// regenerated random id is.
			Question clonedQ = (Question)tempQ.clone();
			clonedQ.regenerateRandomId();
			// Point the validator plugins to the target survey question
			ArrayList validatorList = clonedQ.getValidators();
			// Validators that are not ValidatorPlugin are kept as they are; only plugin entries
			// get the target survey id and surveyQuestionNo.
			for (int j=0; j<validatorList.size(); j++) {
				Validator val = (Validator)validatorList.get(j);
				if (val != null && val instanceof ValidatorPlugin) {
					ValidatorPlugin vp = (ValidatorPlugin)val;
					vp.setSurveyId(surveyId);
					vp.setQuestionNo(surveyQuestionNo);
				}
			}
			
			// Only the first copy can replace. When the replace flag is set, that copy skips
			// insertQuestion. All later copies go through insertQuestion first.
			boolean isReplace = (i == 0 && qLibForm.getSurveyQuestReplace());
			if (!isReplace) {
				surveyProxy.insertQuestion(surveyQuestionNo);
			}
			// The clone takes the question id of whatever sits at surveyQuestionNo after the
			// optional insert. On a replacing first pass, that is the existing question, so the
			// copy overwrites it and keeps its id.
			clonedQ.setQuestionId(surveyProxy.getQuestionAt(surveyQuestionNo).getQuestionId());
			surveyProxy.setQuestionChecked(clonedQ, surveyQuestionNo);
		}
		
		log.info(getLogStartText(user) + "has copied question(s) from question library '" + 
				libraryProxy.getSurveyName() + "' (id " + libraryId + ") to survey " + 
				surveyProxy.getSurveyName() + " (id " + surveyId + ")");
		// This builds JavaScript for the opener window, resubmitting viewQuestionList or
		// viewEditQuestion there depending on where the copy started. The command is handed to the
		// close-with-confirm page.
		String refreshCommand = "opener.submitForm('" + (qLibForm.getAccessedFromQuestionList()? "viewQuestionList" : "viewEditQuestion") + "')";
		return prepareConfirmSavedWithClose(mapping, request, refreshCommand, "library.copyFromConfirm");
	}
	
	/**
	 * Adds the selected survey question to the library
	 */
	public ActionForward addToLibrary(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		User2 user = ActionUtil.getUser(request);
		QuestionLibraryCopyForm qLibForm = (QuestionLibraryCopyForm)form;
		SurveyProxy libraryProxy = null;
		SurveyProxy surveyProxy = null;
		long libraryId = qLibForm.getQuestionLibId();
		long surveyId = qLibForm.getSurveyId();
		
		ActionForward actionForward = checkAddToLibraryAccess(mapping, qLibForm, request, response, user);
		if (actionForward != null) {return actionForward;} 
		
		libraryProxy = SurveyManager2.getSurvey(user, libraryId);
		surveyProxy = SurveyManager2.getSurvey(user, qLibForm.getSurveyId());
		// The survey question is cloned before anything changes, so the removed attribute and the
		// new random id apply only to the library copy, not to the survey's own question.
		Question tempQ = (Question)surveyProxy.getQuestionAt(qLibForm.getSurveyQuesNo()).clone();
		tempQ.removeAttribute("multChoiceFilterData");
		tempQ.regenerateRandomId();
		int addSurveyQuestionNo = qLibForm.getQuestionLibQuesNo();
		// Out-of-range positions append. For a library with 4 questions, a requested number of 0,
		// -1 or 9 becomes 5, while 1 to 4 are kept.
		if (addSurveyQuestionNo <= 0 || addSurveyQuestionNo > libraryProxy.getQuestionCount()) {
			addSurveyQuestionNo = libraryProxy.getQuestionCount() +1;
		}
		// insertQuestion runs before the id at that number is read, the same order as in
		// copyFromLibrary.
		libraryProxy.insertQuestion(addSurveyQuestionNo);
		tempQ.setQuestionId(libraryProxy.getQuestionAt(addSurveyQuestionNo).getQuestionId());
		libraryProxy.setQuestionChecked(tempQ, addSurveyQuestionNo);
		libraryProxy.releaseLock();
	
		log.info(getLogStartText(user) + "has added question to question library '" + 
				libraryProxy.getSurveyName() + "' (id " + libraryId + ") from survey " + 
				surveyProxy.getSurveyName() + " (id " + surveyId + ")");
		
		// Passes null where copyFromLibrary passes an opener refresh command.
		return prepareConfirmSavedWithClose(mapping, request, null, "library.copyToConfirm");
	}
	
	/**
	 * Creates a new question library and continues with adding the question to it
	 */
	public ActionForward addLibrary(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{	
		User2 user = ActionUtil.getUser(request);
		QuestionLibraryCopyForm qForm = (QuestionLibraryCopyForm)form;
		// The permission test from viewAddLibrary is repeated because a request can reach this
		// method without ever showing the add page.
		if (!AccessControl.hasAccess(user, 2, -2L, 13)) {
			log.info(getLogStartText(user) + " cannot create new question library: permission denied.");
			return prepareNoAccessPage(mapping, request, response, qForm);
		}

		// validate form field first
		ActionMessages errors = QuestionLibraryUtil.validateLibraryName(qForm.getQuestionLibName());
		// An invalid name returns to the add screen with the errors, before any library is
		// created.
		if (fieldErrorsExist(errors)) {
			return prepareForward(mapping, request, QUESTION_LIB_ADD_SCREEN, null, errors);
		}
		
		SurveyProxy libraryProxy = QuestionLibraryUtil.createQuestionLibrary(user, qForm.getQuestionLibName());
		long libraryId = libraryProxy.getSurveyId();
		
		log.info(getLogStartText(user) + "created new question library '" + 
				libraryProxy.getSurveyName() + "' (id " + libraryId + ")");
		
		// The redirect carries the new library id, the original survey id and question number, and
		// isCopyToLibrary=true. The follow-up request can then add the same source question to the
		// new library.
		String[][] parameters = {{"action", "addToLibrary"}, {"questionLibId", "" + libraryId }, 
				{ACCESSED_FROM_QUESTION_LIST, qForm.getAccessedFromQuestionList() + ""}, 
				{IS_COPY_TO_LIBRARY, "true"},
				{"surveyId", qForm.getSurveyId() + ""}, {SURVEY_QUES_NO, qForm.getSurveyQuesNo() + ""}};
		return prepareRedirect(mapping, request, "questionLibraryCopy_do", parameters);
	}
	
	
	/**
	 * Overridden with an empty body, so this action's form gets nothing from the superclass
	 * population step.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping, 
			AdminActionForm superForm, HttpServletRequest request, HttpServletResponse response, int specifiedQuesNo) { }
	
	private void loadQuestionList(HttpServletRequest request, QuestionLibraryCopyForm qLibForm, SurveyProxy libraryProxy) {
		ArrayList questionList;
		QuestionListIteratorBean bean;
		String systemUrl;
		String language;
		
		// An empty library only sets libraryIsEmpty and returns early, so questions is never set
		// on the form.
		if (libraryProxy.getQuestionCount() == 0) {
			qLibForm.setLibraryIsEmpty(true);
			return;
		}
		
		questionList = new ArrayList();
		systemUrl = Util.getSystemUrl(request);
		language = ActionUtil.getUserLanguage(request);
		// Questions are numbered from 1, and each one is rendered to HTML for display. The count
		// is read on every pass.
		for (int i=1; i<=libraryProxy.getQuestionCount(); i++) {
			bean = new QuestionListIteratorBean();
			bean.setAnchor(ActionUtil.getQuestionName(i));
			bean.setHtmlToDisplay(HTMLSurveyUtils.getQuestionHTML(libraryProxy, null, systemUrl, i, null, null, language).toString());
			bean.setQuestionNo(i);
			bean.setIsQuestion(true);
			// The last bean also marks the survey end and carries count + 1, for example 6 for a
			// five-question library.
			if (i == libraryProxy.getQuestionCount()) {
				bean.setNewLastQuestionNo(libraryProxy.getQuestionCount()+1);
				bean.setIsSurveyEnd(true);
			}
			questionList.add(bean);
		}
		qLibForm.setQuestions(questionList);
	}
	
	/** Collects the question numbers selected through the "copy" parameters, highest first **/
	private IntegerList collectCopiedQuestionNos(HttpServletRequest request) 
	{
		IntegerList selectedQuests = new IntegerList();
		String paramName;
		
		for (Enumeration en = request.getParameterNames(); en.hasMoreElements();) {
			paramName = (String)en.nextElement();
			
			if (paramName.startsWith("copy")) {
				// Only parameters whose name starts with "copy" and whose value is set are
				// counted. The rest of the name must pass Util.isPositiveInt, so "copy12" with any
				// set value adds 12.
				if (Utilities.isSet(request.getParameter(paramName))) {
					String targetQuesNo = paramName.substring("copy".length(), paramName.length());
					if (Util.isPositiveInt(targetQuesNo, true)) {
						selectedQuests.add(new Integer(targetQuesNo));
					}
				}
			}
		}
		// Sorting ascending and then reversing gives highest first, so 2, 7, 3 become 7, 3, 2, the
		// order copyFromLibrary relies on.
		selectedQuests.sort();	// this will make the quesNo array be sorted in ascending order
		selectedQuests.reverse();	// then reverse it
		return selectedQuests;
	}
	
	/* Check required access privileges for add to library action */
	private ActionForward checkAddToLibraryAccess(ActionMapping mapping, QuestionLibraryCopyForm qLibForm, HttpServletRequest request,
			HttpServletResponse response, User2 user) {	
		// check if user has modification access of the library
		ActionForward actionForward = checkModifyQuestionLib(mapping, qLibForm, request, response, qLibForm.getQuestionLibId()); 
		// Modify rights on the library are checked first, then access to the source survey. The
		// first failure's forward is returned, and null means both checks passed.
		if (actionForward != null) { return actionForward; } 
		
		// check if user also has access rights for the source survey
		if(!hasSurveyAccess(user, qLibForm.getSurveyId(), 1)) {
			log.info(getLogStartText(user) + "does not have permission to add question to library " + qLibForm.getQuestionLibId());
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}
		return null;
	}
	
	/* Check required access privileges for copy from library action */
	private ActionForward checkCopyFromLibraryAccess(ActionMapping mapping, QuestionLibraryCopyForm qLibForm, HttpServletRequest request,
			HttpServletResponse response, User2 user) {
		// check if user has modification access of the target survey
		ActionForward actionForward = checkModifySurvey(mapping, qLibForm, request, response, qLibForm.getSurveyId(), true); 
		// The order is the reverse of checkAddToLibraryAccess: modify rights on the target survey
		// are checked first, then access to the library.
		if (actionForward != null) { return actionForward; }
		
		// Then check if user also has access rights for the library
		if (!AccessControl.hasAccess(user, 10, qLibForm.getQuestionLibId(), 1)) {
			log.info(getLogStartText(user) + "does not have permission to copy question from library " + qLibForm.getQuestionLibId());
			return prepareNoAccessPage(mapping, request, response, qLibForm);
		}
		return null;
	}
}
