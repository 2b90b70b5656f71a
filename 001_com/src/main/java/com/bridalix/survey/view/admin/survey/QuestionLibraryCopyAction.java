/*
 * Drives the admin screens that copy questions between a survey and a question library, and that
 * create a new library. Each public handler reads a QuestionLibraryCopyForm and runs an access
 * check that returns a non-null forward to abort or null to go on. It then loads surveys through
 * SurveyManager and forwards or redirects. The copy-from and copy-to flags set by the two list
 * views steer viewQuestionList to the matching check, so those flags must be set before the
 * question list is shown. Copying writes library questions into the survey, or one survey question
 * into the library, at a numbered position, after giving the copy the id of the question found
 * there.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean;
import com.bridalix.survey.view.admin.surveyutil.SurveyCreator;
import com.bridalix.survey.view.survey.QuestionHtmlBuilder;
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
 * Struts action whose handlers share the two access-check helpers at the end of the class; each
 * helper returns the forward to use when access is refused, and null otherwise.
 */
public class QuestionLibraryCopyAction extends SurveyModifyAction
{
	private static final String ADD_LIBRARY_ACTION = "addLibrary";

	private static final String QUESTION_LIB_LIST  = "questionLibList";
	private static final String QUESTION_LIB_QUESTIONS = "questionLibQuestions";
	public static final String QUESTION_LIB_ADD_SCREEN = "questionLibAdd";

	private static final String ACCESSED_FROM_QUESTION_LIST = "accessedFromQuestionList";
	private static final String IS_COPY_TO_LIBRARY = "isCopyToLibrary";
	private static final String SURVEY_QUES_NO = "surveyQuesNo";


	/**
	 * Does nothing; the view methods below fill the form themselves.
	 */
	protected void populateSuperForm(
		ActionMapping actionMapping, AdminActionForm adminActionForm,
		HttpServletRequest request, HttpServletResponse response, int primaryKey) throws Exception
	{

	}

	/**
	 * Gate for every request to this action: without the feature permission the user is logged and
	 * sent to the tertiary forward, otherwise SurveyModifyAction's execute takes over.
	 */
	public ActionForward execute(
		ActionMapping actionMapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		User user = AdminViewUtils.getCurrentUser(request);
		QuestionLibraryCopyForm myForm = (QuestionLibraryCopyForm)actionForm;
		// Set before the permission check, so the form passed to forwardTertiary on refusal
		// already carries it.
		myForm.setIsSimpleLayout(true);

		if (!AccessControl.hasFeatureAccess(user, 25))
		{
			AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(428229));
			return forwardTertiary(actionMapping, request, response, myForm);
		}

		return super.execute(actionMapping, actionForm, request, response);
	}

	/**
	 * Picks one of the two list views from the form's copy-from flag; when the flag is false the
	 * add-to-library list is shown.
	 */
	public ActionForward viewLibraryList(
		ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		QuestionLibraryCopyForm myForm = (QuestionLibraryCopyForm)actionForm;
		if (myForm.getIsCopyFromLibrary() == true)
			return viewCopyFromLibrary(actionMapping, actionForm, request, response);
		else
			return viewAddToLibrary(actionMapping, actionForm, request, response);
	}

	/**
	 * Lists the libraries the user can add a survey question to, once the survey passes
	 * canManageObject. The two flags are set as an opposite pair so that viewQuestionList later
	 * runs checkCopyAllowed.
	 */
	public ActionForward viewAddToLibrary(
		ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		User user = AdminViewUtils.getCurrentUser(request);

		QuestionLibraryCopyForm myForm = (QuestionLibraryCopyForm)actionForm;

		if (!canManageObject(user, myForm.getSurveyId(), 2))
		{
			AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(428070) + myForm.getSurveyId() + StringTable.Strings.getString(340613));
			return forwardTertiary(actionMapping, request, response, myForm);
		}

		myForm.setQuestionLibraries(AdminTableBuilder.buildListItemUsageTable(user, SurveyResourceService.getInstance().listAccessibleItems(user, 2), 10));
		myForm.setResourceName(Utilities.formatMessage(StringTable.Strings.getString(428137), AdminViewUtils.getUserLanguage(request) ));
		myForm.setIsCopyFromLibrary(false);
		myForm.setIsCopyToLibrary(true);

		AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(428157) + myForm.getSurveyId() + StringTable.Strings.getString(340613));

		return forwardTo(actionMapping, request, StringTable.Strings.getString(428054));
	}

	/**
	 * Lists the libraries the user can copy questions from, once checkModifySurveyByContentType
	 * approves the target survey; a non-null result from that check is returned unchanged. Setting
	 * copy-from true and copy-to false routes viewQuestionList to checkLibraryAccess.
	 */
	public ActionForward viewCopyFromLibrary(
		ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		User user = AdminViewUtils.getCurrentUser(request);
		QuestionLibraryCopyForm myForm = (QuestionLibraryCopyForm)actionForm;
		ActionForward actionForward = checkModifySurveyByContentType(actionMapping, myForm, request, response, myForm.getSurveyId(), true );

		if (actionForward != null)
		{
			AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427896) + myForm.getSurveyId() + StringTable.Strings.getString(340613));
			return actionForward;
		}

		// Both list views build the same usage table and forward to the same screen; they differ
		// only in the item kind passed to listAccessibleItems and in the resource name.
		myForm.setQuestionLibraries(AdminTableBuilder.buildListItemUsageTable(user, SurveyResourceService.getInstance().listAccessibleItems(user, 1), 10));
		myForm.setResourceName(Utilities.formatMessage(StringTable.Strings.getString(427964), AdminViewUtils.getUserLanguage(request)));

		myForm.setIsCopyFromLibrary(true);
		myForm.setIsCopyToLibrary(false);

		AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427981) + myForm.getSurveyId() + StringTable.Strings.getString(340613));

		return forwardTo(actionMapping, request, StringTable.Strings.getString(428054));
	}

	/**
	 * Shows the chosen library's questions so the user can pick them. The check depends on
	 * direction: copying to the library needs checkCopyAllowed, copying from it needs
	 * checkLibraryAccess. The library is loaded only after the check passes, and its session count
	 * becomes the form's question count.
	 */
	public ActionForward viewQuestionList(
		ActionMapping actionMapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		User user = AdminViewUtils.getCurrentUser(request);
		QuestionLibraryCopyForm myForm = (QuestionLibraryCopyForm)actionForm;
		ActionForward actionForward = null;

		long questionLibId = myForm.getQuestionLibId();
		Survey questionLibrary = null;
		if (myForm.getIsCopyToLibrary() == true)
		{
			actionForward = checkCopyAllowed(actionMapping, myForm, request, response, user);
		}
		else
		{
			//copy from library case
			actionForward = checkLibraryAccess(actionMapping, myForm, request, response, user);
		}

		if (actionForward != null) return actionForward;

		questionLibrary = SurveyManager.getSurvey( user, questionLibId );
		prepareQuestionList(request, myForm, questionLibrary);
		myForm.setQuestionLibQuesCount( questionLibrary.getSessionCount() );

		AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427828) + questionLibrary.getSessionOwner() + StringTable.Strings.getString(402707) + questionLibId + StringTable.Strings.getString(336143));

		return forwardTo(actionMapping, request, StringTable.Strings.getString(427875));
	}

	/**
	 * Shows the form for naming a new library, behind the same permission test that addLibrary
	 * repeats on submit, so a direct submit is checked too.
	 */
	public ActionForward viewAddLibrary(
		ActionMapping actionMapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		User user = AdminViewUtils.getCurrentUser(request);
		QuestionLibraryCopyForm myForm = (QuestionLibraryCopyForm)actionForm;

		if (!AccessControl.hasPermission( user, 2, -2L, 13 ))
		{
			AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427346));
			return forwardTertiary(actionMapping, request, response, myForm);
		}

		myForm.setAction(StringTable.Strings.getString(427780));

		AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427791));

		return forwardTo(actionMapping, request, StringTable.Strings.getString(427402));
	}

	/**
	 * Copies the checked library questions into the survey at surveyQuesNo. Each question is
	 * cloned from the library, takes the id of the survey question now at the target position, and
	 * is written there with setAnswer. Every copy goes to the same position and the numbers arrive
	 * highest first, so the lowest-numbered selection is written last. Example: selections 2 and 5
	 * at position 3 are handled as 5, then 2, both at 3. With no selections the loop does not run,
	 * and only the log and redirect happen.
	 */
	public ActionForward copyFromLibrary(
		ActionMapping actionMapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		User user = AdminViewUtils.getCurrentUser(request);

		QuestionLibraryCopyForm myForm = (QuestionLibraryCopyForm)actionForm;

		long questionLibId = myForm.getQuestionLibId();
		long surveyId = myForm.getSurveyId();

		Survey questionLibrary,copySurvey= null;
		ActionForward actionForward= null;

		actionForward = checkLibraryAccess(actionMapping, myForm, request, response, user);

		if (actionForward != null) return actionForward;

		questionLibrary = SurveyManager.getSurvey( user, questionLibId );
		copySurvey = SurveyManager.getSurvey( user, myForm.getSurveyId() );

		IntList questionNosList = getSelectedQuestionNumbers(request);
		int position= myForm.getSurveyQuesNo();
		Question question = null;
		Question question2 = null;
		boolean replaceQuestionFlag = false;

		for(int i = 0 ; i < questionNosList.size() ; i++)
		{
			// The clone, not the library's own question object, receives the survey's id below.
			question = (Question)questionLibrary.getQuestion(((Integer)questionNosList.get4(i)).intValue()).clone();

			// Only the first question written, which is the highest-numbered selection, may
			// replace the question at the position; every later one goes through the getCodeAt
			// step.
			replaceQuestionFlag = (i==0 && myForm.getSurveyQuestReplace());

			// unless replacing, make room for the new question at this position
			if (replaceQuestionFlag == false)
			{
				copySurvey.getCodeAt(position);
			}

			question2 = copySurvey.getQuestion(position);
			// The copy takes over the id of whatever question sits at the position after the step
			// above, so that survey slot keeps its id.
			question.setId(question2.getId());

        	copySurvey.setAnswer(question, position);
		}

		AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427659) + questionLibrary.getSessionOwner() + StringTable.Strings.getString(402707) + questionLibId + StringTable.Strings.getString(427706) + copySurvey.getSessionOwner()  + StringTable.Strings.getString(107158) + surveyId  + StringTable.Strings.getString(336143));

		// The redirect target depends on whether the user started from the question list; either
		// target is wrapped with the same prefix and suffix before the redirect with flags.
		String url2Forward = StringTable.Strings.getString(427719);

		if(myForm.getAccessedFromQuestionList())
			url2Forward = StringTable.Strings.getString(405648);

		url2Forward = StringTable.Strings.getString(427736) + url2Forward + StringTable.Strings.getString(5829);

		return createRedirectWithFlags(actionMapping, request,
			url2Forward,
			StringTable.Strings.getString(427756));
	}

	/**
	 * Copies one survey question, numbered surveyQuesNo, into the library at questionLibQuesNo
	 * after checkCopyAllowed passes. The copy comes from copy() and takes the id of the library
	 * question at the target position before setAnswer writes it; stop() is then called on the
	 * library before logging and redirecting.
	 */
	public ActionForward addToLibrary(
		ActionMapping actionMapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		User user = AdminViewUtils.getCurrentUser(request);

		QuestionLibraryCopyForm myForm = (QuestionLibraryCopyForm)actionForm;

		long questionLibId = myForm.getQuestionLibId();
		long surveyId = myForm.getSurveyId();

		Survey questionLibrary,questionSurvey= null;
		ActionForward actionForward= null;

		actionForward = checkCopyAllowed(actionMapping, myForm, request, response, user);

		if (actionForward != null) return actionForward;

		questionLibrary = SurveyManager.getSurvey( user, questionLibId );
		questionSurvey = SurveyManager.getSurvey( user, myForm.getSurveyId() );

		Question question = null;
		question = (Question)questionSurvey.getQuestion( myForm.getSurveyQuesNo() ).copy();
		int libraryQuesNo = myForm.getQuestionLibQuesNo();

		// Out-of-range positions mean append: with 4 library questions, a requested 0 or 7 becomes
		// 5, while 1 through 4 are kept.
		if (libraryQuesNo <= 0 || libraryQuesNo > questionLibrary.getSessionCount())
			libraryQuesNo = questionLibrary.getSessionCount() + 1;

		// make room for the new question at this position
		questionLibrary.getCodeAt(libraryQuesNo);
		Question question2 = questionLibrary.getQuestion(libraryQuesNo);
		question.setId(question2.getId());

		questionLibrary.setAnswer( question, libraryQuesNo );

        questionLibrary.stop();

		AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427581) + questionLibrary.getSessionOwner() + StringTable.Strings.getString(402707) + questionLibId + StringTable.Strings.getString(427622) + questionSurvey.getSessionOwner()  + StringTable.Strings.getString(107158) + surveyId + StringTable.Strings.getString(336143));

		return createRedirectWithFlags(actionMapping, request, null, StringTable.Strings.getString(427637));
	}

	/**
	 * Creates a new library from the submitted name, repeating the permission test of
	 * viewAddLibrary. An invalid name returns to the same add screen with the validation messages.
	 * Otherwise the library is created, and the redirect carries its id along with the
	 * accessed-from-list flag, the survey id and the survey question number.
	 */
	public ActionForward addLibrary(
		ActionMapping actionMapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		User user = AdminViewUtils.getCurrentUser(request);
		QuestionLibraryCopyForm myForm = (QuestionLibraryCopyForm)actionForm;

		if (!AccessControl.hasPermission( user, 2, -2L, 13 ))
		{
			AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427346));
			return forwardTertiary(actionMapping, request, response, myForm);
		}

		ActionMessages errors = SurveyCreator.validateSurveyName(myForm.getQuestionLibName());

		if (hasAnyMessages(errors))
		{
			return forwardWithMessages(actionMapping, request, StringTable.Strings.getString(427402), null, errors);
		}
		else
		{
			Survey newQuestionLibrary = SurveyCreator.createSurvey(user, myForm.getQuestionLibName());

			AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427417)  + newQuestionLibrary.getSessionOwner() + StringTable.Strings.getString(402707) + newQuestionLibrary.getSessionId() + StringTable.Strings.getString(336143));

			// Each row is one name and value pair for the redirect; numbers and booleans become
			// strings by concatenation with an empty string.
			String[][] parameters =
			{
				{ StringTable.Strings.getString(256486), StringTable.Strings.getString(427448) },
				{ StringTable.Strings.getString(405177), newQuestionLibrary.getSessionId() + "" },
				{ StringTable.Strings.getString(427461), myForm.getAccessedFromQuestionList() + "" },
				{ StringTable.Strings.getString(427486), StringTable.Strings.getString(71044) },
				{ StringTable.Strings.getString(-23318), myForm.getSurveyId() + "" },
				{ StringTable.Strings.getString(427502), myForm.getSurveyQuesNo() + "" }
			};

			return createRedirect(actionMapping, request, StringTable.Strings.getString(427515), parameters);
		}
	}

	/**
	 * Fills the form with one display bean per question of the given library, numbered from 1 to
	 * its session count. An empty library only sets the empty flag and leaves the questions list
	 * as it was. The last bean is marked as the survey end and carries count + 1 as the next
	 * number; with 3 questions the beans are 1 to 3, and bean 3 holds 4.
	 */
	private void prepareQuestionList(HttpServletRequest request, QuestionLibraryCopyForm questionLibForm, Survey question) throws Exception
	{
		if (question.getSessionCount() == 0 )
		{
			questionLibForm.setLibraryIsEmpty(true);
		}
		else
		{
			ArrayList anchorList = new ArrayList();
			String baseUrl = Util.getSystemUrl(request);
			for ( int i = 1; i <= question.getSessionCount(); i++)
			{
				QuestionListIteratorBean bean = new QuestionListIteratorBean();
				bean.setAnchor(AdminViewUtils.toIdUrl( i ));
				// Each bean holds the question rendered to HTML against the system URL, with the
				// other render arguments left null.
				bean.setHtmlToDisplay(QuestionHtmlBuilder.renderQuestion(question, null, baseUrl, i, null, null).toString() );
				bean.setQuestionNo( i );
				bean.setIsQuestion( true );

				if ( i == question.getSessionCount())
				{
					bean.setNewLastQuestionNo( question.getSessionCount() +1 );
					bean.setIsSurveyEnd( true );
				}
				anchorList.add( bean );
			}
			questionLibForm.setQuestions(anchorList);
		}
	}

	/**
	 * Collects the question numbers the user checked, from request parameters named with a fixed
	 * prefix followed by the number. A parameter counts only if its value is non-empty and the
	 * text after the prefix passes Util.isPositiveInt with true; any other parameter is skipped
	 * silently.
	 */
	private IntList getSelectedQuestionNumbers(HttpServletRequest request)
	{
		IntList questionNosList = new IntList();
		Enumeration paramNames = request.getParameterNames();

		while (paramNames.hasMoreElements())
		{
			String param = (String) paramNames.nextElement();
			if (param.startsWith(StringTable.Strings.getString(427341)))
			{
				if(Utilities.hasValue(request.getParameter(param)))
				{
					// The remainder after the prefix is taken as the question number, so the
					// prefix followed by 12 yields "12".
					String questionNo = param.substring(StringTable.Strings.getString(427341).length(),param.length());

					if(Util.isPositiveInt(questionNo, true))
					    questionNosList.add( new Integer(questionNo));
				}
 			}
	    }

	    //sorting the list and reversing as we have to copy questions from this library in
	    //descending order.
	    questionNosList.sort();
	    questionNosList.reverse();
	    return questionNosList;
	}

	/**
	 * check performed to check for edit access to questions lib and its access to the questions
	 * owner.
	 *
	 * @return actionForward if the further action is required else null
	 */
	private ActionForward checkCopyAllowed(ActionMapping actionMapping, QuestionLibraryCopyForm myForm, HttpServletRequest request, HttpServletResponse response, User user) throws Exception
	{
		ActionForward actionForward = checkModifyQuestionLib(actionMapping, myForm, request, response, myForm.getQuestionLibId());

		if (actionForward != null) return actionForward;

		// The library check runs first, so its own forward is returned when both checks would
		// fail; the survey must then also pass canManageObject.
		if (!canManageObject(user, myForm.getSurveyId(), 1))
		{
			AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427288) +  myForm.getQuestionLibId() );
			return forwardTertiary(actionMapping, request, response, myForm);
		}
		else
			return null;
	}

	/**
	 * check performed to check for Questions edit access and access to questions library.
	 *
	 * @return actionForward if the further action is required else null
	 */
	private ActionForward checkLibraryAccess(ActionMapping actionMapping, QuestionLibraryCopyForm myForm, HttpServletRequest request, HttpServletResponse response, User user) throws Exception
	{
		ActionForward actionForward = checkModifySurvey(actionMapping, myForm, request, response, myForm.getSurveyId(), true);

		if (actionForward != null) return actionForward;

		// The survey modify check has already passed here; only then is the library permission
		// tested, and a refusal is logged with the library id.
		if (!AccessControl.hasPermission(user, 10, myForm.getQuestionLibId(), 1))
		{
			AppLog.info(buildUserLabel(user) + StringTable.Strings.getString(427232) +  myForm.getQuestionLibId() );
			return forwardTertiary(actionMapping, request, response, myForm);
		}
		else
			return null;
	}
}
