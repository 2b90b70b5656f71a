/*
 * Handles two admin Ajax requests and answers each with a JSON response written to the servlet
 * writer. buildSearchIndex checks the caller's rights, then starts a rebuild of the SearchIndex
 * singleton on a new thread. updateSetupInfo reads that same singleton's progress, so it can
 * report on a rebuild started earlier.
 */
package com.bridalix.survey.view.admin.setup;

import search.SearchIndex;

import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminAjaxDispatchAction;
import com.bridalix.survey.view.admin.AdminRequestHelper;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

import responses.JsonResponses;
import strings.StringTable;

/**
 * Setup Ajax controller.
 */
public class SetupActionAjax extends AdminAjaxDispatchAction {

	protected static Logger log = Logger.getLogger(StringTable.get(583200));



	public void buildSearchIndex(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Get survey owner
		User surveyOwner= AdminRequestHelper.getUser(request);
		String surveyTitle = AdminRequestHelper.getRequestTitle(request);
		PrintWriter writer = response.getWriter();
		
		log.info(describeSurvey(surveyOwner) + StringTable.get(583295));
		
		// When the check fails, error code 7 is written with a message formatted from the request
		// title, and no rebuild thread is started.
		if(!isSurveyOwnerOrAdmin(surveyOwner)) {
		    writer.print(JsonResponses.createErrorResponse(7, Utilities.format(StringTable.get(507669), surveyTitle), null));
		    return;
		}
		
		// Exceptions from the rebuild are caught and logged inside the thread, because by then the
		// request has already been answered.
		Thread t = new Thread() {
			@Override
			public void run() {				
				try {
					SearchIndex.getInstance().rebuild(true);					
	
				} catch (Exception ex) {	
					log.error(StringTable.get(583324) + Utilities.getStackTraceAsString(ex));
				}
			}
		};
		t.start();
		// Code 0 here only means the thread was started; the rebuild may still be running.
		writer.print(JsonResponses.createResponse(0, null, null ).toJSONString());
		return;
	}
	
	/**
	 *  Writes the search index progress as JSON.
	 */
	
	public void updateSetupInfo(ActionMapping mapping,
	                               ActionForm actionForm,
	                               HttpServletRequest request,
	                               HttpServletResponse response) throws Exception {
		
		// Get survey owner
		User surveyOwner= AdminRequestHelper.getUser(request);
				
		PrintWriter writer = response.getWriter();
		// Without a user, the response carries code 3 and no progress value.
		if(surveyOwner == null) {
		    writer.print(JsonResponses.createResponse(3, null, null ).toJSONString());
		    return;
		}
			
		log.debug(describeSurvey(surveyOwner) + StringTable.get(583257));
		
		JSONObject updateStatuObj = JsonResponses.createResponse(0, null, null ) ;
		// The progress is added under an extra key to the code-0 response.
		updateStatuObj.put(StringTable.get(583281), SearchIndex.getInstance().getProgress());
		writer.print(updateStatuObj.toJSONString());
		return;
		
	}

}
