/*
 * Serves the admin question list page for one survey and the edit commands issued from it. execute
 * runs the content-type check, flags the form when the modify access is 12, and starts the survey
 * before handing dispatch to the superclass. viewQuestionList flattens the survey into one list of
 * iterator beans (section headers, an intro entry, one entry per question) that the page renders,
 * then fills breadcrumbs, header and page actions through populateSuperForm. Each move and delete
 * handler first checks a feature access, then changes the survey and redirects with the survey id
 * and an anchor built from the affected item's number. Data passes between these steps only
 * through the QuestionListForm.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean;
import com.bridalix.survey.view.survey.QuestionHtmlBuilder;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

import strings.StringTable;

public class QuestionListAction extends SurveyModifyAction {
	private static final String QUESTION_LIST_FORWARD    = "questionList";

	/**
	 * Action types handed to populateSuperForm to choose which page-action set is loaded; any
	 * other value loads none.
	 */
	private static final int    ADD_ACTION_TYPE             = 1;
	private static final int    CHECK_MODIFY_SURVEY_TYPE    = 2;

	private static final String SURVEY_QUESTION_LIST_FORWARD    = "surveyQuestionList";
	private static final String POLL_QUESTION_LIST_FORWARD      = "pollQuestionList";

	public ActionForward execute (ActionMapping mapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {
		User user = AdminViewUtils.getCurrentUser(request);
		QuestionListForm form = (QuestionListForm) actionForm;
		long surveyId = form.getSurveyId();
		// A non-null forward from this check ends the request here, so no dispatch method runs.
		ActionForward checkForward = checkModifySurveyByContentType (mapping, form, request, response, surveyId, true);
		if (checkForward != null) {
			return checkForward;
		}

		int access = getSurveyModifyAccess (user, surveyId);
		// Only the exact value 12 sets the flag; any other value leaves whatever the form already
		// holds.
		if (access == 12) {
			form.setIsEditByQuestionLibOnly (true);
		}
		Survey survey = SurveyManager.getSurvey (user, surveyId);
		// start is called on every request before any dispatch method loads the survey again.
		survey.start ();

		// Execute the action calling the appropriate method in this class (see the mappings).
		return super.execute (mapping, actionForm, request, response);
	}

	public ActionForward unspecified (ActionMapping mapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {
		// Requests with no dispatch method end up on the same list view.
		return viewQuestionList (mapping, actionForm, request, response);
	}

	public ActionForward cancelled (ActionMapping mapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {
		// A cancel also re-renders the list rather than going elsewhere.
		return viewQuestionList (mapping, actionForm, request, response);
	}

	public ActionForward viewQuestionList (ActionMapping mapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {
		ActionMessages messages = new ActionMessages ();
		User user = AdminViewUtils.getCurrentUser(request);

	 	// Get input from the request and validate it.
		QuestionListForm form = (QuestionListForm) actionForm;
		long surveyId = form.getSurveyId();
		// Without feature 31 the denial is logged and the tertiary forward is returned before the
		// survey is loaded.
		if (!AccessControl.hasFeatureAccess(user, 31)) {
			AppLog.info (buildUserLabel(user) + StringTable.get (427135));
			return forwardTertiary(mapping, request, response, form);
		}

	 	// Get the survey object.
		Survey survey = SurveyManager.getSurvey (user, surveyId);
		// A survey with zero questions is not rendered as a list; the request is redirected with
		// the survey id and two fixed parameters.
		if (survey.getSessionCount() == 0) { // no questions. Goto first page
	    	String[][] params = new String[][] {
			{StringTable.get (-23318), ""+surveyId},
			{StringTable.get (256486), StringTable.get (427170)},
			{StringTable.get (269513), StringTable.get (419858)}};
			return createRedirect (mapping, request, StringTable.get (414031), params);
		}
		// flushData runs only when the survey is both paused and not visible.
		if (survey.isPaused() && !survey.isVisible()) {
			survey.flushData ();
		}

		form.setSurveyName (survey.getSessionOwner());
		// A positive getOrder value counts as having branching conditions; zero or below does not.
		form.setHasBranchingConditions (survey.getOrder() > 0);

		// Build and populate iterator beans with the survey data.
		buildIteratorBeans (request, form, user, survey);
		// This two-argument overload only clears the form anchor; it is not the forward-returning
		// check that execute calls.
		checkModifySurveyByContentType (form, survey);

		int surveyCode = survey.getCode();
		// Code 2 loads the CHECK_MODIFY_SURVEY_TYPE actions with no branching warnings; every
		// other code adds the warnings and loads the ADD_ACTION_TYPE actions.
		switch (surveyCode) {
			case 2:
				populateSuperForm (mapping, form, request, response, CHECK_MODIFY_SURVEY_TYPE);
				break;
			default:
				// Add survey warning/notice messages to the local messages
				// object.
				// Populate the super action form object.
				AdminViewUtils.addBranchingWarnings(messages, survey);
				populateSuperForm (mapping, form, request, response, ADD_ACTION_TYPE);
				break;
		}
		if (AppLog.isInfoEnabled()) {
			AppLog.info (buildUserLabel(user) + StringTable.get (427185) +
				survey.getSessionOwner() + StringTable.get (402707) + surveyId + StringTable.get (387539));
		}

		// The messages are passed with the forward even when empty.
		return forwardWithMessages (mapping, request, StringTable.get (427219), messages, null);
	}

	/**
	 * Swaps a question with its neighbour. For example, questionNo 3 with the first direction
	 * string gives questionNo2 = 2, and setPair2(3, 2) is called.
	 */
	public ActionForward moveQuestion (ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser (request);
		QuestionListForm form = (QuestionListForm) actionForm;
		long surveyId = form.getSurveyId();
		int questionNo = form.getQuestionNo();
		String direction = form.getMoveDirection();

		if (!AccessControl.hasFeatureAccess(user, 32)) {
			AppLog.info (buildUserLabel(user) + StringTable.get (426877));
			return forwardTertiary(mapping, request, response, form);
		}

		Survey survey = (Survey)SurveyManager.getSurvey (user, surveyId);
		AdminViewUtils.hasBranching(user, survey);

		// A direction matching neither string leaves -1, which fails the range check below, so
		// only the redirect happens.
		int questionNo2 = -1;
		if (direction.equals(StringTable.get (426917))) {
			questionNo2 = questionNo - 1;
		} else if (direction.equals(StringTable.get (426924))) {
			questionNo2 = questionNo + 1;
		}
		// The neighbour must lie in 1..getSessionCount: moving question 1 with the first direction
		// gives 0 and is ignored, and moving the last question with the second gives count+1 and
		// is ignored.
		if (questionNo2 > 0 && questionNo2 <= survey.getSessionCount()) {
			survey.setPair2 (questionNo, questionNo2);
			// None of the other edit handlers in this class call registerSurveyStrict after their
			// change.
			SurveyManager.registerSurveyStrict (user, survey);

			if (AppLog.isInfoEnabled()) {
				AppLog.info (buildUserLabel(user) + StringTable.get (427101) + questionNo +
					StringTable.get (427121) + questionNo2 + StringTable.get (411199) +
					survey.getSessionOwner() + StringTable.get (402707) + surveyId + StringTable.get (387539));
			}
		}
    	// The anchor always uses the original questionNo, even when no swap took place.
    	String[][] params = new String[][] {
	       	{StringTable.get (-23318), ""+surveyId},
		{StringTable.get (414024), AdminViewUtils.toIdUrl(questionNo)}};
		
		return createRedirect (mapping, request, StringTable.get (405632), params);
	}



	/**
	 * Removes the section given by the form through removeAt, then counts the remaining rows for
	 * the log entry.
	 */
	public ActionForward deleteSection (ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser (request);
		QuestionListForm form = (QuestionListForm) actionForm;
		long surveyId = form.getSurveyId();

		if (!AccessControl.hasFeatureAccess(user, 32)) {
			AppLog.info (buildUserLabel(user) + StringTable.get (426877));
			return forwardTertiary(mapping, request, response, form);
		}

		Survey survey = (Survey)SurveyManager.getSurvey (user, surveyId);
		AdminViewUtils.hasBranching(user, survey);

		// Remove the section.
		int sectionNo = form.getSectionNo();
		survey.removeAt (sectionNo);

		// This count is used only in the log message.
		int rowCount = survey.getSessionWeight().size();

		if (AppLog.isInfoEnabled()) {
			AppLog.info (buildUserLabel(user) + StringTable.get (427049) + sectionNo +
				StringTable.get (411199) + survey.getSessionOwner() + StringTable.get (402707) + surveyId + StringTable.get (427081) + rowCount);
		}
    	String[][] params = new String[][] {
	       	{StringTable.get (-23318), ""+surveyId},
		{StringTable.get (414024), AdminViewUtils.toSelectUrl(sectionNo)}};

		return createRedirect (mapping, request, StringTable.get (405632), params);
	}



	/** Removes a text from a section.
	 */
	public ActionForward deleteSectionText (ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser (request);
		QuestionListForm form = (QuestionListForm) actionForm;
		long surveyId = form.getSurveyId();
		int sectionNo = form.getSectionNo();
		int textIndex = form.getTextIndex();

		if (!AccessControl.hasFeatureAccess(user, 32)) {
			AppLog.info (buildUserLabel(user) + StringTable.get (426877));
			return forwardTertiary(mapping, request, response, form);
		}

		Survey survey = (Survey)SurveyManager.getSurvey (user, surveyId);

		// Clear the text at textIndex in the section.
		TableRow ts = survey.getDataAt (sectionNo);
		// The cell is nulled first, and only then is removeSectionText called for the whole
		// section.
		ts.setCellText (textIndex, null);
		survey.removeSectionText (sectionNo);

		if (AppLog.isInfoEnabled()) {
			AppLog.info (buildUserLabel(user) + StringTable.get (426986) + textIndex + StringTable.get (427021) +
				sectionNo+ StringTable.get (427038) + survey.getSessionOwner() + StringTable.get (402707) + surveyId + StringTable.get (387539));
		}
			
    		String[][] params = new String[][] {
		{StringTable.get (-23318), ""+surveyId},
		{StringTable.get (414024), AdminViewUtils.toRangeUrl(sectionNo, textIndex)}};

		return createRedirect (mapping, request, StringTable.get (405632), params);
	}




	/**
	 * Columns are removed through removeColumn; every other question goes through setLockedIndex.
	 */
	public ActionForward deleteQuestion (ActionMapping mapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response) throws Exception {
		 User user = AdminViewUtils.getCurrentUser (request);
		 QuestionListForm form = (QuestionListForm) actionForm;
		 long surveyId = form.getSurveyId();
		 int questionNo = form.getQuestionNo();
		 Survey survey = (Survey)SurveyManager.getSurvey (user, surveyId);
		 Question question = survey.getQuestion(questionNo);

		if (!AccessControl.hasFeatureAccess(user, 33)) {
			AppLog.info (buildUserLabel(user) + StringTable.get (426877));
			return forwardTertiary(mapping, request, response, form);
		}

		AdminViewUtils.hasBranching(user, survey);

		// The question is fetched with questionNo before the access check, so that number must
		// already resolve in getQuestion.
		if (question.isColumn()) {
			survey.removeColumn (questionNo);
		} else {
			survey.setLockedIndex (questionNo);
		}

		if (AppLog.isInfoEnabled()) {
			AppLog.info (buildUserLabel(user) + StringTable.get (426952) + questionNo +
				StringTable.get (411199) + survey.getSessionOwner() + StringTable.get (402707) + surveyId + StringTable.get (387539));
		}

    	String[][] params = new String[][] {
	       	{StringTable.get (-23318), ""+surveyId},
			{StringTable.get (414024), AdminViewUtils.toIdUrl(questionNo-1)}};

		return createRedirect (mapping, request, StringTable.get (405632), params);
	}

	/**
	 * The first direction string calls removeIndex and the second calls removeRow on the section
	 * number; any other value changes nothing, but the event is still logged and the request still
	 * redirects.
	 */
	public ActionForward moveSection (ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser (request);
		QuestionListForm form = (QuestionListForm) actionForm;
		long surveyId = form.getSurveyId();
		Survey survey = (Survey) SurveyManager.getSurvey (user, surveyId);
		String direction = form.getMoveDirection();
		int sectionNo = form.getSectionNo();

		if (!AccessControl.hasFeatureAccess(user, 32)) {
			AppLog.info (buildUserLabel(user) + StringTable.get (426877));
			return forwardTertiary(mapping, request, response, form);
		}

		AdminViewUtils.hasBranching(user, survey);

		if (direction.equals (StringTable.get (426917))) {
			survey.removeIndex (sectionNo);
		} else if (direction.equals (StringTable.get (426924))) {
			survey.removeRow (sectionNo);
		}

		if (AppLog.isInfoEnabled()) {
			AppLog.info (buildUserLabel(user) + StringTable.get (426933) + sectionNo + StringTable.get (92506) +
				direction + StringTable.get (426728) + survey.getSessionOwner() + StringTable.get (402707) + surveyId + StringTable.get (387539));
		}
    	String[][] params = new String[][] {
	       	{StringTable.get (-23318), ""+surveyId},
	       	{StringTable.get (414024), AdminViewUtils.toSelectUrl(sectionNo)}};

		return createRedirect (mapping, request, StringTable.get (405632), params);
	}

	/**
	 * Fills the shared page chrome: breadcrumbs with fixed arguments 2 and 1, object navigation,
	 * and a header that reads the survey name from the form, so setSurveyName must run before this
	 * call.
	 */
	protected void populateSuperForm (ActionMapping mapping, AdminActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response, int actionType) throws Exception {
		QuestionListForm form = (QuestionListForm) actionForm;
		long surveyId = form.getSurveyId();

		// Load breadcrumbs global to rest of page.
		loadBreadcrumbsWithIndex (mapping, actionForm, request, surveyId,
		  2, 1);
		loadObjectNavigation (mapping, actionForm, request, surveyId);

		// Set page header and action links
		setPageHeader (actionForm, StringTable.get (426810), StringTable.get (405615), form.getSurveyName());

    	// The page actions receive only the survey id as a parameter.
    	String[][] params1 = new String[][] {
			{StringTable.get (-23318), surveyId+""}};
		switch (actionType) {
			case ADD_ACTION_TYPE:
				loadPageActions (mapping, actionForm, request, StringTable.get (426841), params1);
				break;
			case CHECK_MODIFY_SURVEY_TYPE:
				loadPageActions (mapping, actionForm, request, StringTable.get (426860), params1);
				break;
			default:
				break;
		}
	}

	/**
	 * Flattens sections into display order. For a survey whose first section holds questions 1..3
	 * and whose second holds 4..5, the beans are header 1, intro, q1, q2, q3, header 2, q4, q5.
	 */
	private void buildIteratorBeans (HttpServletRequest request, QuestionListForm form,
		User user, Survey survey) throws Exception {
		ArrayList rows = survey.getSessionWeight ();
		ArrayList beans = new ArrayList();
		int rowCount = rows.size();
		String cellText;
		boolean isPrevLineFullSection = false;
		for (int i = 0; i < rowCount; i++) {
			QuestionListIteratorBean bean = new QuestionListIteratorBean();
			beans.add (bean);
			TableRow row = (TableRow) rows.get (i);

			// Section header data.
			bean.setAnchor (AdminViewUtils.toSelectUrl (i+1));
			bean.setHtmlToDisplay (row.getHeaderText());
			bean.setSectionNo (i+1);
			bean.setIsSection (true);

			// Text before the section's first question.
			cellText = getCellTextForDisplay (row, 0);
			bean.setTextBeforeIndex (0);
			if (!Utilities.isNullOrEmpty (cellText)) {
				bean.setTextBefore (cellText);
				bean.setTextBeforeAnchor (AdminViewUtils.toRangeUrl (i+1, 0));
			} else {
				// When there is no text before the first question, the add link appears only if
				// the section has header text or is empty.
				if (!Utilities.isNullOrEmpty (row.getHeaderText()) || row.isEmpty()) {
					// No text before: enable the new text link if the
					// section has header text or is empty.
					bean.setIsNewTextBeforeLinkEnabled (true);
				}
			}

			int sectionStartIndex = row.getStartIndex();
			int sectionEndIndex   = row.getEndIndex ();
			// Move-up is disabled when the previous section's start index equals its end index,
			// and move-down when this section's do; the flag carries over to the next iteration.
			if (isPrevLineFullSection) {
				bean.setIsMoveUpEnabled (false);
			}
		

			if (sectionStartIndex == sectionEndIndex) {
				bean.setIsMoveDownEnabled (false);
			}
			isPrevLineFullSection = (sectionStartIndex == sectionEndIndex);

			// The first row cannot be moved or deleted, and it alone gets the intro bean, placed
			// right after its header. Its carried flag is replaced by row.isEmpty().
			if (i == 0) {    // Special case. First line.
				isPrevLineFullSection = row.isEmpty ();
				bean.setIsMoveUpEnabled (false);
				bean.setIsMoveDownEnabled (false);
				bean.setIsSectionDeleteLinkEnabled (false);
				QuestionListIteratorBean isurvey = new QuestionListIteratorBean ();
				beans.add (isurvey);
				isurvey.setIsIntro (true);
				isurvey.setSectionNo (i+1);
				cellText = survey.getSessionKeyName();
				if (!Utilities.isNullOrEmpty (cellText)) {
					// Intro text longer than 500 characters goes through two regex replaceAll
					// passes, is cut to its first 500 characters, and gets a suffix appended.
					if (cellText.length() > 500) {
						cellText = cellText.replaceAll(StringTable.get (1726), StringTable.get (246799)).replaceAll(StringTable.get (1728), StringTable.get (246804));
						cellText = cellText.substring(0, 500)+StringTable.get (426802);
					}
					isurvey.setHtmlToDisplay (cellText);
				}
				// An empty first row has no question range. The intro bean closes the section
				// (with a page break if the row is pinned), and continue skips the question loop.
				if (row.isEmpty()) {
					isurvey.setHasPageBreakAfter (row.isPinned());
					isurvey.setIsSectionEnd (true);
					// The survey-end marker is set here only when the survey has no questions, so
					// the next question added would be number 1.
					if (survey.getSessionCount() == 0) { // only enable if the survey doesn't have questions.
						isurvey.setIsSurveyEnd (true);
						isurvey.setNewLastQuestionNo (1);
					}
					continue; // "no question" line, so continue on to next row.
				}
			}
			// If we get this far then, for this row, there must be at least
			// one question.
			String systemUrl = Util.getSystemUrl (request);
			// The range is inclusive, so one bean is built for every question from start to end.
			for (int j = sectionStartIndex; j <= sectionEndIndex; j++) {
				QuestionListIteratorBean itB = buildIteratorBean (survey, row, i, j, systemUrl);
				beans.add (itB);
			}
		}  // for i
		form.setIteratorBeans (beans);
	}

	/**
	 * Creates a question iterator bean.
	 */
	private QuestionListIteratorBean buildIteratorBean (Survey survey, TableRow section,
		int sectionIndex, int questionIndex, String systemUrl) throws Exception {
		// Builds one question entry: its rendered HTML, the anchor, the text slots before it and
		// (for a section's last question) after it, and its move, section-end and survey-end
		// flags.
		QuestionListIteratorBean bean = new QuestionListIteratorBean();
		bean.setSectionNo (sectionIndex+1);

		bean.setAnchor (AdminViewUtils.toIdUrl (questionIndex));
    		bean.setHtmlToDisplay (QuestionHtmlBuilder.renderQuestion (survey, null, systemUrl, questionIndex, null, null).toString());

		bean.setQuestionNo (questionIndex);
		bean.setIsQuestion (true);
		// The first question of any section after the first has its new-section link hidden.
		if (questionIndex == section.getStartIndex() && sectionIndex > 0) {
			// Hide the new section link for the first question of a later section.
			bean.setIsNewSectionLinkEnabled (false);
		}
		// Slot 0 belongs to the section header, so the question at start+k takes slot k+1; with
		// start 4, question 5 uses slot 2.
		int textIndex = questionIndex - section.getStartIndex() + 1;
		String cellText = getCellTextForDisplay (section, textIndex);
		bean.setTextBeforeIndex (textIndex);
		if (!Utilities.isNullOrEmpty (cellText)) {
			bean.setTextBefore (cellText);
			bean.setTextBeforeAnchor (AdminViewUtils.toRangeUrl (sectionIndex+1, textIndex));

		} else {
			// new text link.
			bean.setIsNewTextBeforeLinkEnabled (true);
		}

		if (questionIndex == section.getEndIndex()) {
			bean.setHasPageBreakAfter (section.isPinned());
		}
		// Question 1 cannot move up. The last question cannot move down, and it carries the survey
		// end with count+1 as the next new question number.
		if (questionIndex == 1) {
			bean.setIsMoveUpEnabled (false);
		}
		if (questionIndex == survey.getSessionCount()) {
			bean.setIsMoveDownEnabled (false);
			bean.setNewLastQuestionNo (survey.getSessionCount()+1);
			bean.setIsSurveyEnd     (true);
		}

		if (questionIndex == section.getEndIndex()) {
			bean.setIsSectionEnd (true);

			// The after-text slot follows the last question's slot; with start 4 and end 5 it is
			// 3.
			textIndex = section.getEndIndex()-section.getStartIndex()+2;
			cellText = getCellTextForDisplay (section, textIndex);
			bean.setTextAfterIndex (textIndex);
			if (!Utilities.isNullOrEmpty (cellText)) {
				bean.setTextAfter (cellText);
				bean.setTextAfterAnchor (AdminViewUtils.toRangeUrl (sectionIndex+1, textIndex));
			} else {
				// new text link.
				bean.setIsNewTextAfterLinkEnabled (true);
			}
		}
		return bean;
	}

	private String getCellTextForDisplay (TableRow section, int index) {
		String cellText;
		// Slots at or beyond the cell count return null, which callers treat as empty and answer
		// with a new-text link.
		if (index >= section.getCellCount()) {
			return null;
		}
		cellText =  section.getCellText (index);
		// The raw cell text is passed through displayLineBreaks before it is shown.
		return Util.displayLineBreaks (cellText);
	}

	/** Clears the form anchor for small surveys or when it points at one of
	 * the first two questions.
	 */
	private void checkModifySurveyByContentType (QuestionListForm form, Survey survey) {
		// Check if survey has a small number of questions.
		boolean small = false;
		int limit = 3;
		// Three questions or fewer count as small; for example, a count of 3 clears the anchor.
		if (survey.getSessionCount() <= limit) {
			small = true;
		}
		String origAnchor = form.getAnchor ();
		boolean origIsSet = false;
		// Anchors for questions 1 or 2 are also cleared; a null anchor never matches.
		if (origAnchor !=  null && (origAnchor.equals (AdminViewUtils.toIdUrl(1)) || origAnchor.equals (AdminViewUtils.toIdUrl(2)))) {
			origIsSet = true;
		}

		if (small || origIsSet) {
			// The anchor is set to an empty string, not to null.
			form.setAnchor ("");
		}
	}
}
