/*
 * Shows the admin page telling the user that a survey or poll is locked. execute takes the survey
 * id from surveyId or, failing that, from a report or invitation id, and loads the survey only to
 * tell a poll from a survey. It then sets the matching title and message key, while the form's
 * simple-layout flag picks the forward key.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SurveyLockedAction extends AdminViewDispatchAction {

	private static final String SURVEY_LOCKED_KEY = "surveyLocked";	
	private static final String SURVEY_LOCKED_SIMPLE_KEY = "surveyLockedSimple";	
	
	public SurveyLockedAction() {
		super();
	}

	@Override
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		AdminActionForm surveyuForm = (AdminActionForm) form;
	
		User2 user = ActionUtil.getUser(request);
		long surveyId = Util.getRequestLongValue(request, "surveyId", 0);
		// 0 means the parameter is absent; the id is then looked up via reportId first and
		// invitationId second.
		if (surveyId == 0) {
			// Try other identifications.
			surveyId = findSurveyIdFromRequest(request);
		}
		// The last valid admin URL is recorded only in the full layout.
		if (!surveyuForm.getIsSimpleLayout()) surveyuForm.setLastValidAdminUrl(ActionUtil.getLastAdminPage(mapping, request)); 
		String targetKey = surveyuForm.getIsSimpleLayout() ? SURVEY_LOCKED_SIMPLE_KEY : SURVEY_LOCKED_KEY;		
		try {
			boolean isPoll = false;
			// With no id found the survey title and message are used; a PersistenceException while
			// loading also falls back to the survey texts after logging.
			if (surveyId > 0) {
				isPoll = SurveyManager2.getSurvey(user, surveyId).isPoll();
			}
			if (isPoll) {
				setPageAttributes(surveyuForm, "images/big/locked_48_48.png", "locked.pageTitle.poll", null);
				request.setAttribute("key", "locked.message.poll");
			} else {
				setPageAttributes(surveyuForm, "images/big/locked_48_48.png", "locked.pageTitle", null);
				request.setAttribute("key", "locked.message");
			}
		} catch (PersistenceException e) {
			log.warn(getLogStartText(user) + "SurveyLockedAction.execute(): " + Utilities.getStackTraceAsString(e));
			setPageAttributes(surveyuForm, "images/big/locked_48_48.png", "locked.pageTitle", null);		
			request.setAttribute("key", "locked.message");
		}
		populateSuperForm(mapping, surveyuForm, request, response, -1);
		return prepareForward(mapping, request, targetKey);
	}
	
	/**
	 * Finds the survey id from other request parameters.
	 * @param request
	 * @return Returns the survey id found in the request. 0 if not discovered.
	 */
	private long findSurveyIdFromRequest(HttpServletRequest request) {
		// Try reportId.
		long reportId = Util.getRequestLongValue(request, "reportId", 0);
		if (reportId > 0) {
			try {
				// The report is read as the system user rather than the requesting user, and any
				// failure moves on to the invitation id.
				return ReportManager.getReport(SystemGlobals.getSystemUser(), reportId, 0).getSurveyId();
			} catch (Exception e) {
				// Fall through to the invitation id.
			}
		}
		
		// Try invitationId.
		long invitationId = Util.getRequestLongValue(request, "invitationId", 0);
		if (invitationId > 0) {
			try {
				return InvitationManager.getInstance().getSurveyIdByInvitation(invitationId);
			} catch (SurveyException e) {
				// When an invitationId is present, a failed lookup ends the search with 0, the
				// same result as when no id is found.
				return 0;
			}
		}
		
		return 0;
	}

	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm frm,	HttpServletRequest request,	HttpServletResponse response, int captchaLength) {
		// The captcha length is ignored; the form is filled through populateSuperFormLastValid
		// instead.
		super.populateSuperFormLastValid(mapping, request, response, frm);
	}
}
