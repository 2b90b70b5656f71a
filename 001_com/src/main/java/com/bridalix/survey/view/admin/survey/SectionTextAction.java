/*
 * Serves the admin screens that add and edit one text entry of a survey section. The entry is a
 * cell of the section's TableRow, chosen by an index. execute applies the same modify and
 * feature-access checks as SectionAction before it starts the survey and hands the request to the
 * superclass. The two view methods prepare a SectionTextForm and pick poll or normal page actions
 * and header by the survey code. saveSectionText handles both add and edit: it writes the text
 * into the cell, marks the section changed and redirects.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.business.User;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller for adding and editing section texts.
 * 
 */

public class SectionTextAction extends SurveyModifyAction {
	public static final String SECTION_TEXT_ADD_SCREEN = "sectionTextAdd";
	
	public static final String SECTION_TEXT_EDIT_SCREEN = "sectionTextEdit";
	
	/**
	 * Format codes for this class's populateSuperForm. Their numbering differs from
	 * SectionAction's codes, so a code from one class selects a different branch in the other.
	 */
	private static final int EDIT_TEXT = 1;
	private static final int EDIT_POLL_TEXT = 2;
	private static final int ADD_TEXT = 3;
	private static final int ADD_POLL_TEXT = 4;
	private static final String POLL_SECTION_TEXT = "pollSectionText";
	private static final String SURVEY_SECTION_TEXT = "surveySectionText";

	/**
	 * Default action: checks that the survey may be modified and that the
	 * user has the required access.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Extract stuff we will need.
		User user = AdminViewUtils.getCurrentUser(request);
		SectionTextForm editForm = (SectionTextForm) form;
		long surveyId = editForm.getSurveyId();

		// A non-null forward from checkModifySurvey ends the request before the access check or
		// survey.start.
		ActionForward actionForward = checkModifySurvey(mapping,editForm,request,response,surveyId,true);
		if (actionForward != null)
			return actionForward;

		// Pre-condition: user has the required feature access
		if (!AccessControl.hasFeatureAccess(user,
				32)) {
			if (AppLog.isInfoEnabled()) {
				AppLog
						.info(buildUserLabel(user)
								+ I.I_2.I(426188));
			}
			// A user without the feature access is logged and sent to the tertiary forward.
			return forwardTertiary(mapping, request, response, editForm);
		}

		// The survey is started only after both checks pass, and before the superclass dispatches
		// the request.
		Survey survey = SurveyManager.getSurvey(user, surveyId);
		survey.start();
		
		return super.execute(mapping, form, request, response);

	}

	/**
	 * Displays the page for adding a section text.
	 */
	public ActionForward viewAddSectionText(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Extract attributes we will need.
		SectionTextForm addForm = (SectionTextForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		// The add screen opens with empty text. index and sectionNo keep whatever values the form
		// already holds and decide where saveSectionText will write.
		addForm.setText("");
		addForm.setConfirmExit(true);
		long surveyId = addForm.getSurveyId();
		Survey survey = SurveyManager.getSurvey(user, surveyId);

		// Code 2 selects the poll variant, and any other code selects the normal one.
		switch (survey.getCode()) {
		case 2:
			populateSuperForm(mapping, (AdminActionForm) addForm, request,
					response, ADD_POLL_TEXT);
			break;
		default:
			populateSuperForm(mapping, (AdminActionForm) addForm, request,
					response, ADD_TEXT);
			break;
		}

		if (AppLog.isInfoEnabled()) {
			AppLog.info(buildUserLabel(user)
					+ I.I_2.I(426135)
					+ addForm.getIndex()
					+ I.I_2.I(426067)
					+ addForm.getSectionNo()
					+ I.I_2.I(411199)
					+ survey.getSessionOwner()
					+ I.I_2.I(402707)
					+ surveyId
					+ I.I_2.I(336143));
		}

		return forwardTo(
				mapping,
				request,
				I.I_2.I(426173));
	}

	/**
	 * Displays the page for editing a section text.
	 */
	public ActionForward viewEditSectionText(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Extract attributes we will need.
		SectionTextForm editForm = (SectionTextForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long surveyId = editForm.getSurveyId();
		Survey survey = SurveyManager.getSurvey(user, surveyId);

		// The edit screen is prefilled from the cell at the form's index in the row for sectionNo.
		editForm.setText(survey.getDataAt(editForm.getSectionNo()).getCellText(
				editForm.getIndex()));
		editForm.setConfirmExit(true);

		switch (survey.getCode()) {
		case 2:
			populateSuperForm(mapping, (AdminActionForm) editForm, request,
					response, EDIT_POLL_TEXT);
			break;
		default:
			populateSuperForm(mapping, (AdminActionForm) editForm, request,
					response, EDIT_TEXT);
			break;
		}

		if (AppLog.isInfoEnabled()) {
			AppLog.info(buildUserLabel(user)
					+ I.I_2.I(426080)
					+ editForm.getIndex()
					+ I.I_2.I(426067)
					+ editForm.getSectionNo()
					+ I.I_2.I(411199)
					+ survey.getSessionOwner()
					+ I.I_2.I(402707)
					+ surveyId
					+ I.I_2.I(336143));
		}

		return forwardTo(
				mapping,
				request,
				I.I_2.I(426119));
	}

	/**
	 * Saves the new or changed section text.
	 */
	public ActionForward saveSectionText(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Extract attributes we will need.
		SectionTextForm editForm = (SectionTextForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long surveyId = editForm.getSurveyId();
		String selectUrl = "";
		Survey survey = SurveyManager.getSurvey(user, surveyId);
		int sectionNo = editForm.getSectionNo();
		TableRow tableRow = survey.getDataAt(sectionNo);
		int addedText = editForm.getIndex();
		// Add and edit both end here, because each only writes the text into the cell at the
		// form's index. markSectionChanged follows the write.
		tableRow.setCellText(addedText, editForm.getText());
		survey.markSectionChanged(sectionNo);

		if (AppLog.isInfoEnabled()) {
			AppLog.info(buildUserLabel(user)
					+ I.I_2.I(426032)
					+ editForm.getIndex()
					+ I.I_2.I(426067)
					+ editForm.getSectionNo()
					+ I.I_2.I(411199)
					+ survey.getSessionOwner()
					+ I.I_2.I(402707)
					+ surveyId
					+ I.I_2.I(336143));
		}

		// A select URL is built only when both the section number and the text index exceed 1. For
		// section 3 and index 2 it is toRangeUrl(3, 2). Section 1 or index 1 leaves it empty, and
		// the redirect carries the empty value.
		if (sectionNo > 1 && addedText > 1) {
			selectUrl = AdminViewUtils.toRangeUrl(sectionNo, addedText);
		}

		String[][] attributes = {
				{
						I.I_2.I(-23318),
						"" + surveyId },
				{
						I.I_2.I(414024),
						selectUrl } };
		return createRedirect(
				mapping,
				request,
				I.I_2.I(405632),
				attributes);
	}

	protected void populateSuperForm(ActionMapping mapping,
			AdminActionForm form, HttpServletRequest request,
			HttpServletResponse response, int type) throws Exception {

		// Extract stuff we will need
		SectionTextForm editForm = (SectionTextForm) form;
		long surveyId = editForm.getSurveyId();

		// Breadcrumbs and navigation are loaded for every type, before the switch picks page
		// actions and header.
		loadBreadcrumbsWithIndex(mapping,form,request,surveyId,2,1);
		loadObjectNavigation(mapping,form,request,surveyId);

		String[][] attributes = {{I.I_2.I(-23318),surveyId + ""}};

		// Edit and poll edit share a header and differ only in page-action name, and the same
		// holds for add and poll add. The last header argument is empty in every case. A type
		// matching no case sets neither page actions nor header.
		switch (type) {
		case EDIT_POLL_TEXT:
			loadPageActions(mapping, (AdminActionForm) form, request,
					I.I_2.I(425954), attributes);
			setPageHeader(
					(AdminActionForm) form,
					I.I_2.I(425893),
					I.I_2.I(425932),
					"");
			break;
		case EDIT_TEXT:
			loadPageActions(mapping, (AdminActionForm) form, request,
					I.I_2.I(425875), attributes);
			setPageHeader(
					(AdminActionForm) form,
					I.I_2.I(425893),
					I.I_2.I(425932),
					"");
			break;
		case ADD_TEXT:
			loadPageActions(mapping, (AdminActionForm) form, request,
					I.I_2.I(425875), attributes);
			setPageHeader(
					(AdminActionForm) form,
					I.I_2.I(425970),
					I.I_2.I(426008),
					"");
			break;
		case ADD_POLL_TEXT:
			loadPageActions(mapping, (AdminActionForm) form, request,
					I.I_2.I(425954), attributes);
			setPageHeader(
					(AdminActionForm) form,
					I.I_2.I(425970),
					I.I_2.I(426008),
					"");
			break;
		}
	}

}
