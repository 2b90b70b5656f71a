/*
 * Shows a page for deleting a survey's responses and then performs the deletion, either of all
 * respondents or of incomplete ones only, as chosen on DeleteResponsesForm. viewDeleteResponses
 * and deleteResponses both check plugin feature access and then per-survey access, and show the
 * no-access page when either fails. The view step preselects the incomplete choice, loads the
 * localized confirmation messages and warns when an export of any redirect's report is in
 * progress. The delete step runs the matching RespondentManager call and redirects to the report
 * list with a confirmation. populateSuperForm reads the survey id from the form rather than the
 * request.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * This action handles deleting responses of a given survey.
 */
public class DeleteResponsesAction extends AdminViewDispatchAction {

	/**
	 * Forward name for the delete responses page.
	 */
	private static final String deleteResponsesForward = "deleteResponses";

	
	/**
	 * Action to view delete responses page.<br><br>
	 *
	 * The request parameters are:<br>
	 * <ul>
	 * 	 <li>action - the action (viewDeleteResponses)</li>
	 *   <li>surveyId - survey id</li>
	 * </ul>
	 */
	public ActionForward viewDeleteResponses(ActionMapping mapping, 
			                                    ActionForm form, 
			                                    HttpServletRequest request, 
			                                    HttpServletResponse response) {
		DeleteResponsesForm f = (DeleteResponsesForm) form;
		User2 user = ActionUtil.getUser(request);

		// Get the survey.
		long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
		// Here surveyId comes from the request, with 0L when it is absent; the survey is loaded
		// before the access checks because its name appears in the log message.
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		String surveyTitle = survey.getSurveyName();
		
		// Feature access is checked for the user first and access to this particular survey
		// second; either failure ends on the no-access page with nothing changed.
		if (!AccessControl.hasPluginFeatureAccess(user, 42)) {

			log.info(getLogStartText(user) + "does not have delete respondent access");
			
			// Display page for inaccessible feature.
			return prepareNoAccessPage(mapping, request, response, f);
		}	

		if (!hasSurveyAccess(user, surveyId, 7)) {

			log.info(getLogStartText(user) 
			         + "does not have delete repondent access to this survey, survey '" + surveyTitle + "' (id " + surveyId + ").");

			// Display page for inaccessible feature.
			return prepareNoAccessPage(mapping, request, response, f);
		}
		
		// Print log info.
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "is viewing the delete responses screen, survey '" + surveyTitle + "' (id " + surveyId + ")");
		}
		
		// Add note for user if data export is in progress.
		if (!isExportNotInProgress(user, survey)) {
			ActionMessages userWarningMessages = new ActionMessages();
			
			addUserWarningMessage(userWarningMessages, "reportData.exportInProgress.warn");
			
			addMessages(request, userWarningMessages);
		}
		
		// Prepare form.
		f.setDeleteAll(false);
		// Both confirmation texts are looked up in the user's language so the page has a message
		// ready for either choice.
		f.setDeleteAllMessage(Utilities.getMessage("confirm.deleteRespondents", f.getUserLanguage()));
		f.setDeleteIncompleteMessage(Utilities.getMessage("confirm.deleteIncompleteRespondents", f.getUserLanguage()));
		f.setResourceName(surveyTitle);

		populateSuperForm(mapping, f, request, response, -1);  
			
		return prepareForward(mapping, request, deleteResponsesForward);
	}
	

	/**
	 * Action to delete responses.<br><br>
	 *
	 * The request parameters are:<br>
	 * <ul>
	 * 	 <li>action - the action (deleteResponses)</li>
	 *   <li>surveyId - survey id</li>
	 * </ul>
	 */
	public ActionForward deleteResponses(ActionMapping mapping, 
			                                    ActionForm form, 
			                                    HttpServletRequest request, 
			                                    HttpServletResponse response) {
		DeleteResponsesForm f = (DeleteResponsesForm) form;
		User2 user = ActionUtil.getUser(request);

		// Get the survey.
		long surveyId = f.getSurveyId();

		// In this step the survey id comes from the submitted form, and the feature check runs
		// before the survey is even loaded.
		if (!AccessControl.hasPluginFeatureAccess(user, 42)) {
			log.info(getLogStartText(user) + "does not have delete respondent access");
			
			// Display page for inaccessible feature.
			return prepareNoAccessPage(mapping, request, response, f);
		}	

		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		
		if (!hasSurveyAccess(user, surveyId, 7)) {

			log.info(getLogStartText(user) 
			         + "does not have delete repondent access to this survey, survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");

			// Display page for inaccessible feature.
			return prepareNoAccessPage(mapping, request, response, f);
		}
		
		// Delete respondents.
		if (f.getDeleteAll()) {
			// getDeleteAll is true only when the submitted radio value equals "deleteAll"; any
			// other value deletes only incomplete respondents.
			RespondentManager.deleteAllRespondents(user, survey);
			
			if(log.isInfoEnabled()) {
				log.info(getLogStartText(user) + "has deleted responses for survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
			}
		}
		else {
			RespondentManager.deleteIncompleteRespondents(user, survey);	
			
			if(log.isInfoEnabled()) {
				log.info(getLogStartText(user) + "has deleted incompleted responses for survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
			}
		}
		
		// Prepare redirect with confirmation to report start page.
		String redirectString = Util.createUrl(mapping, "reportList_do", new String[][]{{"action", "viewReportList"}, 
				                                                                    {"surveyId", surveyId + ""}});
		// The redirect carries the "reportData.deleteConfirm" message key so the report list shows
		// a confirmation.
		return prepareConfirmSavedRedirect(mapping, request, redirectString, "reportData.deleteConfirm");

	}
	

	/** 
	 * Populates non-common action form fields. In effect, this is called 
	 * each time before rendering the page.<br><br> 
	 * 
	 * Sets the context guide, the crumbs and, for menu type -1, the action
	 * menu and the page attributes.
	 *  
	 * @param mapping the <code>ActionMapping</code> used to select this instance.
	 * @param form The action form to populate.
	 * @param request The servlet request we are processing.
	 * @param response The servlet response we are creating.
	 * @param menuType The menu item type used to create the menu.
	 */
	@Override
	protected void populateSuperForm(	ActionMapping mapping, 
										AdminActionForm form,
										HttpServletRequest request, 
										HttpServletResponse response,
										int menuType) {

		User2 user = ActionUtil.getUser(request);
		DeleteResponsesForm f = (DeleteResponsesForm) form;
		long surveyId = f.getSurveyId();
		// The survey is loaded only to choose between the poll and survey report menus.
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
			
		// Context guide.
		setContextGuideSurvey(mapping, form, request, surveyId);
		
		// Crumbs.
		setCrumbs(mapping, form, request, surveyId, 2, 7);
		
		switch (menuType) {
			case -1:

				// Action menu.
				
				String[][] attrs = {{"surveyId", surveyId + ""}}; 
				setActionMenu(mapping, form, request, survey.isPoll() ? "pollReportList" : "surveyReportList", attrs);

				// Page attributes.
				setPageAttributes(form, "images/big/single_response_delete_48_48.png", "reportData.DeleteResponses", f.getResourceName());

				break;
			default:
				break;
		}
	}

	
	/**
	 * Returns false if a report of any of the survey's redirects is
	 * currently being created, true otherwise.
	 * 
	 * @param user User.
	 * @param survey Survey.
	 */
	private boolean isExportNotInProgress(User2 user, SurveyProxy survey) {
		long redirectId;
		
		// Each entry of the redirect list is a Long id, and only ids for which ReportManager holds
		// a report are fetched; a null report is skipped.
		ArrayList redirects = survey.getRedirectList();
		
		for (int k = 0; k < redirects.size(); k++) {
			redirectId = ((Long)redirects.get(k)).longValue();
			
			if (ReportManager.getInstance().hasReport(redirectId)) {
				Report report = ReportManager.getReport(user, redirectId, 0);

				if (report != null) {
					// A report counts as busy when isProgressing is true for any of the arguments
					// 4, 1, 2 or 6, and one busy report returns false at once. Example: with
					// redirects [11, 12] and report 12 progressing for 2, the result is false; an
					// empty list gives true.
					boolean isProgressing1 = report.isProgressing(4);
					boolean isProgressing2 = report.isProgressing(1);
					boolean isProgressing3 = report.isProgressing(2);
					boolean isProgressing4 = report.isProgressing(6);
					
					if (isProgressing1 || isProgressing2 || isProgressing3 || isProgressing4) {
						return false;
					}
				}
			}
		}

		return true;
	}
	
}
