package com.bridalix.survey.view.admin;

import errors.SurveyException;

import app.report.ReportManager;
import strings.StringTable;

import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Displays a page saying whether the survey is locked. The survey is found
 * from the survey id in the request, or else from the report or the
 * invitation in the request.
 */
public class SurveyLockedAction extends AdminAction {

	private static final String SURVEY_LOCKED_SCREEN = "surveyLocked";
	private static final String SURVEY_LOCKED_SIMPLE_SCREEN = "surveyLockedSimple";
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		AdminActionForm adminForm = (AdminActionForm) form;

		User user = AdminViewUtils.getCurrentUser(request);

		// try to find specified survey, report, or invitation
		long surveyId = Util.getRequestLongValue(request, StringTable.getString(-23318), 0);
		// A survey id of 0 means none was given, and only then are the report and invitation ids
		// tried.
		if (surveyId==0) {
			surveyId = findSurveyIdFromRequest(request);
		}

		// The simple layout does not record the last admin URL.
		if (!adminForm.getIsSimpleLayout()) {
			// store action name to keep track of where we are
			adminForm.setLastValidAdminUrl(AdminViewUtils.getCurrentActionName(mapping, request));
		}

		// The screen is chosen before the lookup, so a failed lookup still forwards to the same
		// screen.
		String screenId = adminForm.getIsSimpleLayout() ? StringTable.getString(492068) : StringTable.getString(492087);

		try {
			boolean isLocked = false;
			// Ids of 0 or less are not looked up and are shown as unlocked.
			if (surveyId>0) {
				isLocked = SurveyManager.getSurvey(user, surveyId).isLocked();
			}

			if (isLocked) {
				setPageHeader(adminForm, StringTable.getString(492100), StringTable.getString(492128), null);
				request.setAttribute(StringTable.getString(481589), StringTable.getString(492150));
			}
			else {
				setPageHeader(adminForm, StringTable.getString(492100), StringTable.getString(492170), null);
				request.setAttribute(StringTable.getString(481589), StringTable.getString(492187));
			}
		}
		catch (SurveyException e) {
			// A survey that cannot be opened is logged and shown as unlocked.
			AdminLog.warn(buildUserLabel(user) + StringTable.getString(492202) + Utilities.getStackTraceAsString(e));
			setPageHeader(adminForm, StringTable.getString(492100), StringTable.getString(492170), null);
			request.setAttribute(StringTable.getString(481589), StringTable.getString(492187));
		}

		populateSuperForm(mapping, adminForm, request, response, -1);
		return forwardTo(mapping, request, screenId);
	}

	/**
	 * Attempts to find a survey ID based on the parameters in the request.
	 *
	 * @return the survey ID, or 0 if no survey was found
	 */
	private long findSurveyIdFromRequest(HttpServletRequest request) {

		// The report id is checked first, and when it gives a survey the invitation id is never
		// read.
		long reportId = Util.getRequestLongValue(request, StringTable.getString(407268), 0);
		if (reportId>0) {
			// Any failure while opening the report as the guest user falls through to the
			// invitation id.
			try {
				return ReportManager.openReport(
						SystemGlobals.getGuestUser(), reportId, 0).getSurveyId();
			}
			catch (Exception e) {
			}
		}
		
		long invitationId = Util.getRequestLongValue(request, StringTable.getString(407298), 0);
		if (invitationId>0) {
			try {
				return com.bridalix.survey.business.invitation.InvitationManager.getInstance().getSurveyId(invitationId);
			}
			catch (app.exception.SurveyException e) {
				// A failed invitation lookup gives 0, the same as "no survey found".
				return 0;
			}
		}
		
		return 0;
	}


    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
            HttpServletRequest request, HttpServletResponse response, int pageId)
            throws Exception {
        // Unlike SelectAction, this loads the navigation for every pageId.
        this.loadNavigation(mapping, request, response, form);
    }
}
