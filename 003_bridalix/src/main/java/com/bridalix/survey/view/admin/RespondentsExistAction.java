/*
 * Shows a page saying a survey already has respondents, loading the survey named by the surveyId
 * request parameter to choose between poll-specific and general title and message keys. The form's
 * layout flag picks the screen name and decides whether the last admin page is recorded. If
 * loading the survey throws PersistenceException, the error is logged with its stack trace and the
 * general texts are used, so the page is still rendered. Last-valid data is filled after the texts
 * are set.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class returns a page informing the user that respondents exist
 * for the survey.
 *
 */
public class RespondentsExistAction extends AdminViewDispatchAction {
    
    private static final String RESPONDENTS_EXIST_SCREEN = "respondentsExist";
    private static final String RESPONDENTS_EXIST_SIMPLE_SCREEN = "respondentsExistSimple";    

    @Override
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        AdminActionForm theForm = (AdminActionForm)form;
        User2 user = ActionUtil.getUser(request);
        // 0L is the default handed to the parameter reader for this lookup.
        long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);        
        String target;
        
        if (!theForm.getIsSimpleLayout()) {
            // Discover and set the last valid url 
        	theForm.setLastValidAdminUrl(ActionUtil.getLastAdminPage(mapping, request));
            target = RESPONDENTS_EXIST_SCREEN;
        }
    	else {
            target = RESPONDENTS_EXIST_SIMPLE_SCREEN;
    	}        
                
        // The survey is loaded only to tell a poll from an ordinary survey; that choice changes
        // the title and message keys but not the icon.
        try {
            if (SurveyManager2.getSurvey(user, surveyId).isPoll()) {
                setPageAttributes(theForm, "images/big/respondents_exist_48_48.png", "respondentsExist.title.poll", null);
                request.setAttribute("key", "respondentsExist.message.poll");
            }
            else {
                setPageAttributes(theForm, "images/big/respondents_exist_48_48.png", "respondentsExist.title", null);
                request.setAttribute("key", "respondentsExist.message");
            }
            
        } catch (PersistenceException e) {
            // The stack trace goes to the log at warn level, and the request continues instead of
            // failing.
            log.warn(getLogStartText(user) + "RespondentsExistAction.execute(): " + Utilities.getStackTraceAsString(e));
            // On a lookup error the page falls back to the general survey wording, the same keys
            // as the non-poll branch.
            setPageAttributes(theForm, "images/big/respondents_exist_48_48.png", "respondentsExist.title", null);
            request.setAttribute("key", "respondentsExist.message");
        }
        
        // Runs on every path, including after a caught PersistenceException.
        populateSuperForm(mapping, theForm, request, response, -1);
        return prepareForward(mapping, request, target);
    }

    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int index) {
        populateSuperFormLastValid(mapping, request, response, form);  
    }
}
