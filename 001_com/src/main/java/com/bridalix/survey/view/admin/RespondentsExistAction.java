/*
 * Shows an error page for actions that cannot be done on a survey with respondents. It reads a
 * survey id from the request and asks SurveyManager, acting as the current user, whether the
 * survey has respondents. The answer picks one of two header and attribute pairs. A
 * SurveyException is logged and then handled like a survey without respondents. Navigation is
 * loaded for every layout before the forward.
 */
package com.bridalix.survey.view.admin;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Class used to display an error page for UI events which cannot be performed on 
 * a survey that has respondents.
 */
 
public class RespondentsExistAction extends AdminDispatchAction {
  private final static String respondentsExistForward = "respondentsExist";
  private final static String respondesnstExistSimpleForward = "respondentsExistSimple";
  
	/**	 
   * Load basic navigation.
   * 
   * @throws Exception 
	 */
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, 
                               HttpServletRequest request, HttpServletResponse response) throws Exception {
    AdminActionForm adminForm = (AdminActionForm) form;
    // The current user is the acting user for the survey lookup and appears in the warning log.
    User user = AdminViewUtils.getCurrentUser(request);

    // NOTE: This action should only work for surveyForms. We just get the
    // survey.	
    
    long surveyId = Util.getRequestLongValue(request, StringTable.get(-23318), 0);
    
    // Only the full layout records this action as the last valid admin URL.
    if (!adminForm.getIsSimpleLayout()) {
      adminForm.setLastValidAdminUrl(AdminViewUtils.getCurrentActionName(mapping, request));
    }
    	
    String forward = (adminForm.getIsSimpleLayout() ?
        StringTable.get(492233) : StringTable.get(492256));
    
    // Ascertain if respondents actually exist for this survey. 
    
    try {	
      // A survey id missing from the request defaults to 0 and is passed to the lookup unchanged.
      if (SurveyManager.getSurvey(user, surveyId).hasRespondents()) {
        setPageHeader(adminForm, StringTable.get(492273), StringTable.get(492312), null);
        request.setAttribute(StringTable
            .get(481589), StringTable.get(492340));
      } else {
        // The no-respondents header and attribute are the same ones the exception path uses.
        setPageHeader(adminForm, StringTable.get(492273), StringTable.get(492370), null);   
        request.setAttribute(StringTable
            .get(481589), StringTable.get(407538));
      }
    } catch (SurveyException ex) {
      // The lookup error is logged with its stack trace, and the page is still shown with the
      // no-respondents text.
      logger.warn(buildUserLabel(user) + StringTable.get(492393) + Utilities.getStackTraceAsString(ex));

      setPageHeader(adminForm, StringTable.get(492273), StringTable.get(492370), null);
      request.setAttribute(StringTable
          .get(481589), StringTable.get(407538));
    }

    // Runs whatever the lookup result and the layout.
    populateSuperForm(mapping, adminForm, request, response, -1);

    return forwardTo(mapping, request, forward);
	}

protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
		HttpServletResponse response, int surveyId) throws Exception {
	    // Only navigation is loaded; the int parameter is not used.
	    loadNavigation(mapping, request, response, form);
		
	}
}
