/*
 * Serves the quota editor's Ajax calls. Each handler writes JSON straight to the response writer
 * and returns nothing. Every handler reads the survey ID from the request, using 0 when it is
 * absent, and checks group access: level 1 in getQuotas and getQuotaGroups, level 2 in the rest. A
 * refused check prints a code-7 response with a localized message and returns before the survey is
 * loaded. After the check, each handler loads the Survey through SurveyService and reads or
 * changes its quotas, with JSON conversion done by JsonHelpers.QuotaJsonHelper. deleteQuota,
 * storeQuota and saveQuotaGroups call survey.store() before printing their reply, while
 * storeQuotas passes the parsed JSON to storeQuotasFromJson and prints the string it returns.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.MultipleChoiceQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Quota;
import com.bridalix.survey.business.QuotaList;
import com.bridalix.survey.business.RatingQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminAjaxDispatchAction;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.util.Util;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * This class handles survey quota related Ajax requests.
 */
public class QuotaActionAjax extends AdminAjaxDispatchAction
{

	/**
	 * Getting survey quotas.
	 */
	public void getQuotas(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Check Access
		User user = AdminRequestHelper.getUser(request);
		String valueOne = AdminRequestHelper.getLanguage(request);
		PrintWriter writer = response.getWriter();  
		// A missing survey ID parameter gives 0 here, and that 0 is still passed to the access
		// check below.
		long surveyId = Util.getRequestLongValue(request, LookupStrings.MessageTable.get(484862), 0L);
		
		// Level 1 group access is enough to read quotas. On failure the reply is a code-7 response
		// carrying the localized message, and no survey is loaded.
		if(!checkGroupAccess(user,surveyId, 1)) {
			final String valueTwo = Utilities.getMessage(LookupStrings.MessageTable.get(507669),valueOne);
            String jsonString = JsonHelpers.CommonJsonHelper.createResponseString(7, valueTwo, null);
            writer.print(jsonString);
            return;
		}
		// Get survey domain object
		Survey survey = SurveyService.getSurvey(user, surveyId);
		QuotaList quotaList = survey.getQuotaList();
		
		if (log.isInfoEnabled()) {
            log.info(describeSurvey(user) + LookupStrings.MessageTable.get(508747) + survey.getName() + LookupStrings.MessageTable.get(481906) + surveyId + LookupStrings.MessageTable.get(431167));
        }
		
		// The whole quota list is rendered in the request's language and printed as a bare JSON
		// array, not wrapped in the response object that the other handlers print.
		JSONArray jsonArray = JsonHelpers.QuotaJsonHelper.quotaListToJson(quotaList, valueOne, survey);
		writer.print(jsonArray);
	}
	
	/**
	 * Delete quota.
	 */
	public void deleteQuota(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) 
			throws Exception 
	{
		// Check Access
		User user = AdminRequestHelper.getUser(request);
		PrintWriter writer = response.getWriter();  
		long surveyId =  Util.getRequestLongValue(request, LookupStrings.MessageTable.get(484862), 0L);
		
		String valueOne = AdminRequestHelper.getLanguage(request);
		// Deleting needs level 2 access, as do storeQuota, storeQuotas, saveQuotaGroups and
		// getQuotaQuestions.
		if(!checkGroupAccess(user,surveyId, 2)) {
			final String valueTwo = Utilities.getMessage(LookupStrings.MessageTable.get(507669),valueOne);
            String jsonString = JsonHelpers.CommonJsonHelper.createResponseString(7, valueTwo, null);
            writer.print(jsonString);
            return;
		}
		// Get survey domain object
		Survey survey = SurveyService.getSurvey(user, surveyId);
	
		// Get quota domain object
		long quotaId = Util.getRequestLongValue(request, LookupStrings.MessageTable.get(82383), 0L);
		// The quota is looked up before any change, so its parent ID and group index can choose
		// the branch below.
		Quota quota = survey.getQuota(quotaId);
		
		// The reply starts as code 0 with no message, and a quota entry is added to it only for
		// child quotas.
		JSONObject jsonResponse = JsonHelpers.CommonJsonHelper.createResponse(0, null, null);
		
		if (log.isInfoEnabled())
        {
            log.info(describeSurvey(user) + LookupStrings.MessageTable.get(508725) + quotaId + LookupStrings.MessageTable.get(508552) +
            		survey.getName() + LookupStrings.MessageTable.get(481906) + surveyId + LookupStrings.MessageTable.get(431167));
        }
		// This stays true unless the child quota is reset in place; in that case the delete below
		// is skipped.
		boolean isStandardQuota = true;
		Quota quotaObj;
		// If quota has parent
		if (0 < quota.getQuotaParentId()) { 
			// The parent's question number is read before anything changes, and it is used to
			// render the quota JSON returned to the client.
			int questionNumber = survey.getQuota(quota.getQuotaParentId()).getQuestionNumber();
			// A group index of -1 sends the quota to the delete below and returns a fresh Quota
			// built from the same parent ID, ancestor ID and index. Any other index keeps the
			// quota but clears its question and sub-quotas.
			if (quota.getGroupIndex() == -1) {
				// New object representing the original state of the quota
				quotaObj = new Quota(quota.getQuotaParentId(), quota.getQuotaAncestorId(), quota.getQuotaIndex());
			}
			else {
				// Reset the quota to its uninitialized state instead of removing it
				quota.setQuestionNumber(0); 
				// Sub-quotas are re-initialized with a count of 0 after the question number is
				// cleared. The cleared quota then replaces the stored one through updateQuota.
				quota.initializeSubQuotas(0);
				survey.updateQuota(quota);
				quotaObj = quota;
				isStandardQuota = false;
			}
			jsonResponse.put(LookupStrings.MessageTable.get(194667), JsonHelpers.QuotaJsonHelper.quotaToJson(quotaObj, survey, questionNumber));
		}
		// Remove the quota unless it was reset above
		if (isStandardQuota) {
			// This delete is reached by top-level quotas (parent ID 0 or less) and by child quotas
			// with group index -1. For a top-level quota the reply carries no quota entry.
			survey.deleteQuota(quotaId);
		}
		// Store survey domain object
		survey.store();	
		// store() runs before the reply is written, so an exception while storing propagates
		// before any success JSON is printed.
		writer.print(jsonResponse.toJSONString());	
	}
	

	/**
	 * Store modified quota.
	 */
	public void storeQuota(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Check Access
		User user = AdminRequestHelper.getUser(request);
		PrintWriter writer = response.getWriter();  
		long surveyId =  Util.getRequestLongValue(request, LookupStrings.MessageTable.get(484862), 0L);
		String valueOne = AdminRequestHelper.getLanguage(request);
		
		if(!checkGroupAccess(user,surveyId, 2)) {
			final String valueTwo = Utilities.getMessage(LookupStrings.MessageTable.get(507669),valueOne);
            String jsonString = JsonHelpers.CommonJsonHelper.createResponseString(7, valueTwo, null);
            writer.print(jsonString);
            return;
		}
	
        JSONParser jsonParser =  new JSONParser();
        // The quota arrives as JSON text in a single request parameter. JSONParser throws a
        // ParseException on malformed text, and the cast requires the top level to be an object.
        JSONObject jsonRequestObject = (JSONObject)jsonParser.parse(request.getParameter(LookupStrings.MessageTable.get(194667)));
        
		// Get survey domain object
		Survey survey = SurveyService.getSurvey(user, surveyId);
		// Get quota domain object
		Quota quota = JsonHelpers.QuotaJsonHelper.jsonToQuota(jsonRequestObject, survey);
		if (log.isInfoEnabled()) {
            log.info(describeSurvey(user) + LookupStrings.MessageTable.get(508669) + survey.getName() + LookupStrings.MessageTable.get(481906) + surveyId + 
            		LookupStrings.MessageTable.get(508711) + jsonRequestObject);
        }
		// A positive quota ID updates the existing quota; an ID of 0 or less adds the quota as
		// new.
		if (0 < quota.getQuotaId()) {
			survey.updateQuota(quota);
		} else {
			survey.addQuota(quota);
		}
		
		// Store survey domain object
		survey.store();
		
		// Getting question number
		int otherChoice = JsonHelpers.CommonJsonHelper.getInt(jsonRequestObject, LookupStrings.MessageTable.get(508147), 0);
		// The returned quota is rendered with the question number read from the request JSON (0
		// when that field is missing), not one looked up from the survey.
		JSONObject jsonResponse = JsonHelpers.CommonJsonHelper.createResponse(0, null, null);		
		jsonResponse.put(LookupStrings.MessageTable.get(194667), JsonHelpers.QuotaJsonHelper.quotaToJson(quota, survey, otherChoice));
		writer.print(jsonResponse.toJSONString());	
	}

	/**
	 * Store modified quotas.
	 */
	public void storeQuotas(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Check Access
		User user = AdminRequestHelper.getUser(request);
		PrintWriter writer = response.getWriter();  
		
		JSONParser jsonParser =  new JSONParser();
        // Here the request JSON is parsed before the access check, so malformed input throws
        // before access is tested.
        JSONObject jsonObject = (JSONObject)jsonParser.parse(request.getParameter(LookupStrings.MessageTable.get(508577)));

		long surveyId =  Util.getRequestLongValue(request, LookupStrings.MessageTable.get(484862), 0L);
		String valueOne = AdminRequestHelper.getLanguage(request);
		
		if(!checkGroupAccess(user,surveyId, 2)) {
			final String valueTwo = Utilities.getMessage(LookupStrings.MessageTable.get(507669),valueOne);
            String jsonString = JsonHelpers.CommonJsonHelper.createResponseString(7, valueTwo, null);
            writer.print(jsonString);
            return;
		}
		
		// Get survey domain object
		Survey survey = SurveyService.getSurvey(user, surveyId);
		
		// The question number comes from its own request parameter, defaults to 0, and is handed
		// to the helper along with the JSON.
		int otherChoice = Util.getRequestIntValue(request, LookupStrings.MessageTable.get(508586), 0);
		if (log.isInfoEnabled()) {
            log.info(describeSurvey(user) + LookupStrings.MessageTable.get(508601) + otherChoice + LookupStrings.MessageTable.get(508613) + survey.getName() + LookupStrings.MessageTable.get(481906) + 
            		surveyId + LookupStrings.MessageTable.get(508647) + jsonObject);
        }
		// The helper builds the full reply string. This handler makes no updateQuota, addQuota or
		// store call of its own.
		String jsonString = JsonHelpers.QuotaJsonHelper.storeQuotasFromJson(jsonObject, otherChoice, survey);
		writer.print(jsonString);	
	}
	
	/**
	 * Save modified quota groups
	 */
	public void saveQuotaGroups(ActionMapping mapping,
            ActionForm         form,
            HttpServletRequest request, 
            HttpServletResponse response)
            throws Exception
    {
        // Objects
        User user = AdminRequestHelper.getUser(request);
        PrintWriter writer = response.getWriter();  
        
        long surveyId = Util.getRequestLongValue(request, LookupStrings.MessageTable.get(484862), 0L);
        String valueOne = AdminRequestHelper.getLanguage(request);
        
        // Check if user has rights to perform this operation
        if(!checkGroupAccess(user,surveyId, 2)){
        	final String valueTwo = Utilities.getMessage(LookupStrings.MessageTable.get(507669),valueOne);
            String jsonString = JsonHelpers.CommonJsonHelper.createResponseString(7, valueTwo, null);
            writer.print(jsonString);
            return;
        }
        
        Survey survey = SurveyService.getSurvey(user, surveyId);
        
        // Gettings current quota
        long quotaId = Util.getRequestLongValue(request, LookupStrings.MessageTable.get(82383), 0L);
        // The quota whose groups change is fetched by the request's quota ID, which is 0 when the
        // parameter is absent.
        Quota quota = survey.getQuota(quotaId);
        
        // This parameter falls back to a fixed default when absent. It is passed both to
        // updateQuotaGroups and to the log line.
        String parameterValue = Util.getRequestStringValue(request, LookupStrings.MessageTable.get(491622), LookupStrings.MessageTable.get(508512));
        if (log.isInfoEnabled()) {
        	log.info(describeSurvey(user) + LookupStrings.MessageTable.get(508528) + parameterValue + LookupStrings.MessageTable.get(508552) + 
        			survey.getName() + LookupStrings.MessageTable.get(481906) + surveyId + LookupStrings.MessageTable.get(431167));
        }
		
		JSONParser jsonParser =  new JSONParser();
		String parameterValue1 = LookupStrings.MessageTable.get(508452);
		// The group data is read from a parameter whose name is the same key getQuotaGroups uses
		// in its reply, so both directions share one field name.
		JSONObject jsonObject = (JSONObject)jsonParser.parse(request.getParameter(parameterValue1));
		// Update quota groups from the request data
		JsonHelpers.QuotaJsonHelper.updateQuotaGroups(quota, jsonObject, parameterValue, survey);
		// Store survey domain object
		survey.store();
		JSONObject jsonResponse = JsonHelpers.CommonJsonHelper.createResponse(0, null, null);
		// For a top-level quota (parent ID 0) the reply is rendered with question number 0.
		// Otherwise the parent's question number is used, as in deleteQuota.
		int otherChoice = 0;
		// Get question number of parent Quota in order to update quota for client side
		long parentId = quota.getQuotaParentId();
		if (parentId != 0) {
			otherChoice = survey.getQuota(parentId).getQuestionNumber();
		}
		jsonResponse.put(LookupStrings.MessageTable.get(194667), JsonHelpers.QuotaJsonHelper.quotaToJson(quota, survey, otherChoice));
		writer.print(jsonResponse.toJSONString());	
	}
	
	/**
	 * Get existing quota groups
	 */
	public void getQuotaGroups(ActionMapping mapping,
            ActionForm         form,
            HttpServletRequest request, 
            HttpServletResponse response)
            throws Exception
    {
        // Objects
        User user = AdminRequestHelper.getUser(request);
        PrintWriter writer = response.getWriter();  
        
        long surveyId = Util.getRequestLongValue(request, LookupStrings.MessageTable.get(484862), 0L);
        String valueOne = AdminRequestHelper.getLanguage(request);
        
        // Check if user has rights to perform this operation
        if (!checkGroupAccess(user,surveyId,1)) {
            final String valueTwo = Utilities.getMessage(LookupStrings.MessageTable.get(507669),valueOne);
            String jsonString = JsonHelpers.CommonJsonHelper.createResponseString(7, valueTwo, null);
            writer.print(jsonString);
            return;
        }
                     
        Survey survey = SurveyService.getSurvey(user, surveyId);
        
        // Gettings current quota
        long quotaId = Util.getRequestLongValue(request, LookupStrings.MessageTable.get(82383), 0L);
        Quota quota = survey.getQuota(quotaId);
        
        // -1 is the fallback when the index parameter is absent, and it is passed on unchanged to
        // quotaGroupsToJson.
        int requestIndex = Util.getRequestIntValue(request, LookupStrings.MessageTable.get(507836), -1);  
        
        // The groups are rendered with the quota's own question number, whereas saveQuotaGroups
        // renders with the parent's.
        int questionNumber = quota.getQuestionNumber();
        
		JSONObject jsonObject = JsonHelpers.CommonJsonHelper.createResponse(0, null, null);
		jsonObject.put(LookupStrings.MessageTable.get(508452), JsonHelpers.QuotaJsonHelper.quotaGroupsToJson(quota, requestIndex, survey, questionNumber));
		if (log.isInfoEnabled()) {
            log.info(describeSurvey(user) + LookupStrings.MessageTable.get(508464) + survey.getName() + LookupStrings.MessageTable.get(481906) + surveyId + LookupStrings.MessageTable.get(431167));
        }
		writer.print(jsonObject.toJSONString());	
	}
	
	/**
	 * Get questions that can be used in quotas
	 */
	public void getQuotaQuestions(ActionMapping mapping,
            ActionForm         form,
            HttpServletRequest request, 
            HttpServletResponse response)
            throws Exception
    {
        // Objects
        User user = AdminRequestHelper.getUser(request);
        String valueOne = AdminRequestHelper.getLanguage(request);
        PrintWriter writer = response.getWriter();  
        
        long surveyId = Util.getRequestLongValue(request, LookupStrings.MessageTable.get(484862), 0L);
        
        // Check if user has rights to perform this operation
        if (!checkGroupAccess(user, surveyId, 2)) {
            final String valueTwo = Utilities.getMessage(LookupStrings.MessageTable.get(507669),valueOne);
            String jsonString = JsonHelpers.CommonJsonHelper.createResponseString(7, valueTwo, null);
            writer.print(jsonString);
            return;
        }
        
        // Parent quota id, if any
        long quotaId = Util.getRequestLongValue(request, LookupStrings.MessageTable.get(507685), 0L);     
        
        // Getting survey
        Survey survey = SurveyService.getSurvey(user, surveyId);
        // This collects one ResourceBean for each eligible question; the raw ArrayList holds only
        // beans.
        ArrayList questionIterator = new ArrayList<>();
        
        // Question numbers are 1-based positions in this list: index 0 is question 1, so
        // otherChoice + 1 is the number the usage checks and beans see.
        ArrayList questions = survey.getQuestions();       
        for (int otherChoice = 0; otherChoice < questions.size(); otherChoice++) {
        	Question question = (Question)questions.get(otherChoice);
        	
        	// Only multiple-choice, dropdown and rating questions qualify; every other question
        	// type is skipped whatever its usage.
        	if (question instanceof MultipleChoiceQuestion || 
        		question instanceof DropdownQuestion ||
        		question instanceof RatingQuestion) {
        		// If Quota has parent we should get this parent
        		if (0 < quotaId) {
        			// With a parent quota ID, a question is offered only if that quota does not
        			// use it yet. The quota is fetched again for each qualifying question.
        			Quota quota = survey.getQuota(quotaId);
        			// Adding question if it is NOT used yet
                	if (!JsonHelpers.QuotaJsonHelper.isQuestionUsedInQuota(quota, (otherChoice + 1), survey)) {
        	        	// id represents a question number and name represents question
    		    		ResourceBean bean= new ResourceBean();
                		// The bean ID carries the 1-based question number and the name carries the
                		// question's getErrorMessage2 text after formatText. For example, the
                		// third question in the list gets ID 3.
                		bean.setResourceId((long)(otherChoice + 1));
        		    	bean.setResourceName(JsonHelpers.QuotaJsonHelper.formatText(question.getErrorMessage2(), true));
                    	questionIterator.add(bean);
                	}
        		} else { // If there is no parent 
        			// Without a parent, a question is offered only if no quota in the survey's
        			// list uses it.
        			if (!JsonHelpers.QuotaJsonHelper.isQuestionUsedInQuotas(survey.getQuotaList(), (otherChoice + 1))) {
        				// id represents a question number and name represents question
	    		    	ResourceBean bean= new ResourceBean();
                		bean.setResourceId((long)(otherChoice + 1));
        		    	bean.setResourceName(JsonHelpers.QuotaJsonHelper.formatText(question.getErrorMessage2(), true));
                    	questionIterator.add(bean);
        			}
        		}
        	}
        }
        
		if (log.isInfoEnabled()) {
            log.info(describeSurvey(user) + LookupStrings.MessageTable.get(507699) + survey.getName() + LookupStrings.MessageTable.get(481906) + surveyId + LookupStrings.MessageTable.get(431167));
		}
		
		// Adding a questions data to the JSON response
		String jsonString =  JsonHelpers.CommonJsonHelper.createListResponse(LookupStrings.MessageTable.get(507750), questionIterator, valueOne);
		// The reply is built by createListResponse under a fixed list key, in the request's
		// language. When no question qualifies, an empty list is passed.
		writer.print(jsonString);
		
	}
}
