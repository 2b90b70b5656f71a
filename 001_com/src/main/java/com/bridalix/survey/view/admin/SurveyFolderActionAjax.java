/*
 * Serves admin Ajax requests that answer in JSON about folders and surveys: listing a folder's
 * contents, listing a survey's questions or its multiple-choice options, moving a survey between
 * folders, and copying respondent answers from one survey into another. Each public handler reads
 * the current user and request parameters, checks access, loads domain objects through
 * SurveyService and prints one JSON object to the response writer. Folder listings come from a
 * recursive helper that can descend into sub folders. Data copying first checks that paired
 * questions are equivalent and then hands the work to a background thread, so the response goes
 * out before any data is copied and copy failures are only logged.
 */
package com.bridalix.survey.view.admin;

import Store.RespondentExportLoader;

import Common.BaseException;

import DataAccess.SurveyException;

import Json.JsonResponses;

import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Folder;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.MultipleChoiceQuestion;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.NumericQuestion;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.RatingQuestion;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourceNames;
import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ReportException;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * <p> 
 *  This is the Action class to manage ajax requests with JSON response for configuration options of surveys  
 * </p> 
 */

public class SurveyFolderActionAjax extends AdminAjaxDispatchAction {
	
	private static final String ARE_EQUIVALENT = "areEquivalent";

	/**
	 * <p> 
	 *  Writes the surveys, survey templates and sub folders of a {@link Folder} as JSON.  
	 * </p>
	 */

	public void getFolderContent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Set the basic values		
		User user = AdminRequestHelper.getCurrentUser(request);
		String language = AdminRequestHelper.getLanguage(request);
		PrintWriter out = response.getWriter();
		
		// Get the parameter values
		long folderId = Util.getRequestLongValue(request, Strings.StringLookup.lookup(484853) , 0);

		if (log.isInfoEnabled()) {
			log.info(describeSurvey(user) + Strings.StringLookup.lookup(583767) + folderId + Strings.StringLookup.lookup(398606));
		}

		// Get the additional parameters
		boolean readFolderFolder 		= Util.getRequestBooleanValue(request, Strings.StringLookup.lookup(583818));
		// These flags choose what buildFolderJson includes; readFolderFolder makes it recurse into
		// every listed sub folder that passes the access check.
		boolean readSurveys 			= Util.getRequestBooleanValue(request, Strings.StringLookup.lookup(583828));
		boolean readSurveyTemplates 	= Util.getRequestBooleanValue(request, Strings.StringLookup.lookup(583843));
		boolean readFolders 			= Util.getRequestBooleanValue(request, Strings.StringLookup.lookup(583856));

	    // Check access
		if (!checkSurveyAccess(user,folderId,1)) {
			// Access to the folder is checked before it is loaded; a denied request gets error
			// code 7 and nothing else is written.
			out.print(JsonResponses.createErrorResponse(7, Utilities.formatMessage(Strings.StringLookup.lookup(507669), language),null));
			return;
		}
		
		// Prepare the folder for the response
		Folder folder = SurveyService.getFolder(user, folderId);

		// Create the JSON Object
		JSONObject jsFolder = this.buildFolderJson(user, folder, readFolderFolder, readSurveys, readSurveyTemplates, readFolders, true);

		// Send the response
		out.print(jsFolder.toJSONString());
	}

	
	/**
	 * <p> 
	 *  This method copy the response data of a source survey to a target survey.  
	 * </p>
	 * <p>
	 * Request Output (JSON):<br>
	 *  A basic response with confirmation or error message information.
	 * </p>
	 */

	public void copyData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Set the basic values		
		User user = AdminRequestHelper.getCurrentUser(request);
		String language = AdminRequestHelper.getLanguage(request);
		PrintWriter out = response.getWriter();
		
		// Get the parameter values
		long srcSurveyId = Util.getRequestLongValue(request, Strings.StringLookup.lookup(535284) , 0);
		long tarSurveyId = Util.getRequestLongValue(request, Strings.StringLookup.lookup(583570) , 0);
		boolean overrides = Util.getRequestBooleanValue(request, Strings.StringLookup.lookup(583580));
				
		if (log.isInfoEnabled()) {
			log.info(describeSurvey(user) + Strings.StringLookup.lookup(583600) + srcSurveyId+ Strings.StringLookup.lookup(84186) + tarSurveyId + Strings.StringLookup.lookup(398606));
		}

		//Get the questions Ids
		JSONArray jsSrcArray = (JSONArray) JSONValue.parse(Util.getRequestStringValue(request, Strings.StringLookup.lookup(583636) , null));
		// The id lists arrive as JSON arrays, and json-simple parses whole numbers as Long, so
		// each element is narrowed to int. Source and target arrays are paired by position: source
		// [3,5] with target [4,6] pairs question 3 with 4 and question 5 with 6.
		int[] srcQuestionsIds = new int[jsSrcArray.size()];
		for(int i=0;i<jsSrcArray.size();i++){
			srcQuestionsIds[i] = ((Long) jsSrcArray.get(i)).intValue();
		}
		
		//Get the questions Ids
		JSONArray jsTarArray = (JSONArray) JSONValue.parse(Util.getRequestStringValue(request, Strings.StringLookup.lookup(583652) , null));
		int[] tarQuestionsIds = new int[jsTarArray.size()];
		for(int i=0;i<jsTarArray.size();i++){
			tarQuestionsIds[i] = ((Long) jsTarArray.get(i)).intValue();
		}
		
	    // Check access
		if (!checkGroupAccess(user, srcSurveyId, 1) || !checkGroupAccess(user, tarSurveyId, 1)) {
			// Both surveys must pass the group access check at level 1; a single failure rejects
			// the whole request with error code 7 before either survey is loaded.
			out.print(JsonResponses.createErrorResponse(7, Utilities.formatMessage(Strings.StringLookup.lookup(507669), language),null));
			return;
		}
		
		// Prepare the surveys for check and copy
		Survey  source = SurveyService.getSurvey(user,srcSurveyId);
	    Survey  target = SurveyService.getSurvey(user,tarSurveyId);

	    // Set the basic values
	    JSONObject 		jsResponse 		= JsonResponses.createResponse(0, null, null);
	    JSONArray  		jsQuesArray 	= new JSONArray();
	    Question   		srcQuestion    	= null;
	    Question   		tarQuestion    	= null;
	    // Stays 0 unless at least one pair fails the equivalence test below.
	    int				error			= 0;
	    boolean 		areEqual		= false;
	    
		// The status flag starts from one lookup value; every failure path below overwrites it
		// with a second lookup value, and the check after the loop reads this flag to decide
		// whether to stop.
		jsResponse.put(Strings.StringLookup.lookup(583668), new Boolean(Strings.StringLookup.lookup(573896)));

	    // Validate arrays 
	    if (jsSrcArray.size() != jsTarArray.size()){
	    	// Unequal lengths leave the pairing undefined, so the request ends here with the
	    	// failure flag and a message, before any question is read.
	    	jsResponse.put(Strings.StringLookup.lookup(583668), new Boolean(Strings.StringLookup.lookup(583682)));
	    	jsResponse.put(Strings.StringLookup.lookup(304217), Strings.StringLookup.lookup(583688));
	    	out.print(jsResponse.toJSONString());
	    	return;
	    }
	    
	    // Verify questions
	    for(int i=0; i < srcQuestionsIds.length;i++){
	    	
	    	// Get the questions
    		srcQuestion  = source.getQuestionAt(srcQuestionsIds[i]);
    		tarQuestion  = target.getQuestionAt(tarQuestionsIds[i]);
    		// Reset for every pair so that one match cannot carry over to the next pair.
    		areEqual = false;
    								   
		    // The source question's type code selects the comparison. For codes 1 to 5 the target
		    // must be the matching subclass and that subclass's equivalence test is used
		    // (isEquivalent2 for matrices); a target of another class leaves areEqual false. Any
		    // other code falls back to isSameStructure.
		    switch(srcQuestion.getGetItemName()){
		        case 1:
		        	if (tarQuestion instanceof RatingQuestion){
		        		areEqual = ((RatingQuestion)srcQuestion).isEquivalent((RatingQuestion)tarQuestion);
			    	}
		            break;	
		        case 2:
		        	if (tarQuestion instanceof NumericQuestion){
		        		areEqual = ((NumericQuestion)srcQuestion).isEquivalent((NumericQuestion)tarQuestion);
			   		}
		            break;
		        case 3:
		        	if (tarQuestion instanceof MultipleChoiceQuestion){
		        		areEqual = ((MultipleChoiceQuestion)srcQuestion).isEquivalent((MultipleChoiceQuestion)tarQuestion);
			   		}
		            break;
		        case 4:
		        	if (tarQuestion instanceof QuestionMatrix){
		        		areEqual = ((QuestionMatrix)srcQuestion).isEquivalent2((QuestionMatrix)tarQuestion);
			   		}
		            break;
		        case 5:
		        	if (tarQuestion instanceof DropdownQuestion){
		        		areEqual = ((DropdownQuestion)srcQuestion).isEquivalent((DropdownQuestion)tarQuestion);
			   		}
		            break;
		        default:
		        	areEqual = srcQuestion.isSameStructure(tarQuestion);	        	
		    }
		    
		    // Add the non equivalent question, if is the case
	    	if (!areEqual){		    
		    	// Each non-equivalent pair is recorded by its source id, so the client receives
		    	// every mismatch at once rather than only the first.
		    	jsResponse.put(Strings.StringLookup.lookup(583668), new Boolean(Strings.StringLookup.lookup(583682)));
	    		jsQuesArray.add(new Integer(srcQuestionsIds[i]));
		    	error = 1;
		    }
	    }
	    
	    // Send the error data 
	    if ((Boolean)jsResponse.get(Strings.StringLookup.lookup(583668)) == false){
		    // error is set only when some pair failed, so the mismatch list is attached only in
		    // that case.
		    if (error > 0){
			    jsResponse.put(Strings.StringLookup.lookup(583744), jsQuesArray);
			}
		    out.print(jsResponse.toJSONString());
		    return;
	    }
	    
	    // Verify about override data
	    Survey src = null;
	    Survey tar = null;
	    int[] questionID1 = null;
	    int[] questionID2 = null;
	    
	    // overrides decides the direction of the copy. When it is set, answers go from the survey
	    // named as source into the target. Otherwise the surveys and their id arrays swap roles,
	    // so answers flow from the target survey into the source survey.
	    if ((boolean) overrides){
	    	src = source;
	    	tar = target;
	    	questionID1 = srcQuestionsIds;
	    	questionID2 = tarQuestionsIds;
	    }else{
	    	src = target;
	    	tar = source;
	    	questionID1 = tarQuestionsIds;
	    	questionID2 = srcQuestionsIds;
	    }
	    
	    // Start the thread for copying the data
	    Runnable runnable = new CopyRespondentDataThread(src, tar, questionID1, questionID2);
	    // The copy runs on its own thread and is not joined; the success response below goes out
	    // at once and says nothing about whether the copy later succeeds.
	    Thread   copyThread = new Thread(runnable);
	    copyThread.start();

	    // Send the message
	    out.print(jsResponse.toJSONString());
	}

	/**
	 * <p> 
	 *  This method move a survey from a folder to other folder.  
	 * </p>
	 * <p>
	 * Request Output (JSON):<br>
	 * Contains a result code:
	 * </p>
	 * <ul>
	 *  <li>No Error	: 0</li>
	 *  <li>Survey Error: 1</li>
	 *  <li>Access Denied : 2</li>
	 * </ul>
	 */

	public void moveSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

	    // Get common parameters
	    final FolderSurveyForm	 	folderSurveyForm 	= (FolderSurveyForm) form;
	    // The ids come from the Struts form, not from raw request parameters. This handler makes
	    // no access check of its own; a denial shows up only as the AccessDeniedException caught
	    // below.
	    final User 				 	user 				= AdminRequestHelper.getCurrentUser(request);
	    final long				 	fromFolderId 		= folderSurveyForm.getFolderId();
	    final long				 	surveyId	 	 	= folderSurveyForm.getSurveyId();
	    final long				 	toFolderId	 	 	= folderSurveyForm.getTargetFolderId();
	    // Labels are read before the move so that the log entry and the response can name the
	    // survey and both folders even if the move fails.
	    final String 		 	 	surveyName 	 	 	= ResourceNames.getLabel(3, surveyId);
	    final String 		 	 	fromName 	 	 	= ResourceNames.getLabel(2, fromFolderId);
	    final String 		 	 	toName 	 	 		= ResourceNames.getLabel(2, toFolderId);

	    // Set the basic values
	    JSONObject jsResponse = new JSONObject();

	    try{
	       // Only SurveyException and AccessDeniedException map to result codes 1 and 2; any other
	       // exception propagates out of the handler with no JSON written.
	       SurveyService.moveSurvey(user, surveyId, fromFolderId, toFolderId);
	       jsResponse.put(Strings.StringLookup.lookup(304192), 0);
	    }catch(SurveyException error){
	       jsResponse.put(Strings.StringLookup.lookup(304192), 1);
	    }catch(AccessDeniedException error){
	       jsResponse.put(Strings.StringLookup.lookup(304192), 2);
	    }
	    
	    // Logged at info level after every handled outcome, failures included, and without the
	    // isInfoEnabled guard that the other handlers use.
	    log.info(describeSurvey(user) + Strings.StringLookup.lookup(583506) + surveyName  + Strings.StringLookup.lookup(481906) + surveyId + Strings.StringLookup.lookup(583529) + fromName +  Strings.StringLookup.lookup(481906) + fromFolderId + Strings.StringLookup.lookup(583545) + toName + Strings.StringLookup.lookup(481906) + toFolderId + Strings.StringLookup.lookup(214637));
	    
	    // Send the message
	    jsResponse.put(Strings.StringLookup.lookup(535284), surveyId);
	    // Survey id and name are added whatever the result code, so the client can identify the
	    // item the request acted on.
	    jsResponse.put(Strings.StringLookup.lookup(583559), surveyName);
	    response.getWriter().print(jsResponse.toJSONString());
	}

	/*************** Auxiliary functions ****************************************/

	private JSONObject buildFolderJson(User user, Folder folder, boolean readFolderFolder, boolean readSurveys, boolean readSurveyTemplates, boolean readFolders, boolean addSuccessCode)	throws AccessDeniedException, SurveyException {
		// A null folder yields null, so a sub folder that could not be loaded is stored as null
		// under its entry.
		if (folder == null) {
			return null;
		}

		ArrayList surveyInfo = null;
		ArrayList folderInfo = null;

		// If reading the item lists is denied, the exception is swallowed and both lists stay
		// null, so the folder produces a response with no entries instead of an error.
		try {
			surveyInfo = folder.getSurveyItems();
			folderInfo = folder.getFolderItems();
		} catch (AccessDeniedException ade) {}

		// Set the basic values
		JSONObject 	jsonResponse 		= null;
		JSONArray  	surveyItems 		= null;
		JSONArray  	surveyTemplateItems = null;
		JSONObject 	surveyItem 			= null;
		ListItem 	item 				= null;

		// Only the top-level call adds the result code; nested folder objects are plain objects.
		if (addSuccessCode) {
			jsonResponse = JsonResponses.createResponse( 0, null, null);
		} else {
			jsonResponse = new JSONObject();
		}

		// Prepare the surveys and survey templates
		for (int i = 0; surveyInfo != null && i < surveyInfo.size() && (readSurveys || readSurveyTemplates); i++) {
			// The loop condition keeps the loop from running at all when neither surveys nor
			// templates are requested; both arrays are created lazily on the first item.
			if (surveyItems == null) {
				surveyItems = new JSONArray();
			}
			if (surveyTemplateItems == null) {
				surveyTemplateItems = new JSONArray();
			}

			item = (ListItem) surveyInfo.get(i);

			// Items that are null or fail the group access check at level 1 are skipped silently,
			// so the listing shows only what the user may open.
			if (item == null || !this.checkGroupAccess(user, item.getListItemId(), 1)) {
				continue;
			}

			// Create the survey information 
			surveyItem = new JSONObject();
			surveyItem.put(Strings.StringLookup.lookup(424618), new Long(item.getListItemId()));
			surveyItem.put(Strings.StringLookup.lookup(571287), item.getListItemName());

			// Add the survey or survey template information
			Integer tmpValue = (Integer) item.getAttribute();

			// An attribute of 2 marks a survey template; any other value, null included, counts as
			// a survey. Each kind is kept only when its flag is set: with readSurveys false and
			// readSurveyTemplates true, only items whose attribute is 2 are listed.
			if (tmpValue != null && tmpValue.intValue() == 2) {
				if (readSurveyTemplates)
					surveyTemplateItems.add(surveyItem);
			} else {
				if (readSurveys)
					surveyItems.add(surveyItem);
			}
		}

		// Empty arrays are left out of the JSON entirely, so a client has to treat a missing key
		// as an empty list.
		if (surveyItems != null && 0 < surveyItems.size())
			jsonResponse.put(Strings.StringLookup.lookup(180287), surveyItems);
		if (surveyTemplateItems != null && 0 < surveyTemplateItems.size())
			jsonResponse.put(Strings.StringLookup.lookup(583484), surveyTemplateItems);

		// Prepare the folders
		JSONArray folderItems = null;
		for (int i = 0; folderInfo != null && i < folderInfo.size() && readFolders; i++) {
			if (folderItems == null) {
				folderItems = new JSONArray();
			}

			item = (ListItem) folderInfo.get(i);

			// Sub folders use checkSurveyAccess, the same check getFolderContent applies to the
			// requested folder, while the surveys above use checkGroupAccess.
			if (item == null || !this.checkSurveyAccess(user, item.getListItemId(), 1)) {
				continue;
			}

			// Add the folder information
			JSONObject folderItem = new JSONObject();
			folderItem.put(Strings.StringLookup.lookup(424618), new Long(item.getListItemId()));
			folderItem.put(Strings.StringLookup.lookup(571287), item.getListItemName());

			// Add the sub folder information
			if (readFolderFolder) {
				Folder tmpFolder = null;
				try {
					// A SurveyException here becomes null, so one unreadable sub folder does not
					// abort the whole listing; other exceptions are not caught here.
					tmpFolder = SurveyService.getFolder(user, item.getListItemId());
				} catch (SurveyException se) {
					tmpFolder = null;
				}

				// The recursion passes the same flags down with addSuccessCode false, so the depth
				// of the JSON follows the depth of the folder tree the user can access.
				folderItem.put( Strings.StringLookup.lookup(583490), this.buildFolderJson( user, tmpFolder, readFolderFolder, readSurveys, readSurveyTemplates, readFolders, false));
			}

			if (readFolders) {
				folderItems.add(folderItem);
			}
		}

		if (folderItems != null && 0 < folderItems.size())
			jsonResponse.put(Strings.StringLookup.lookup(583498), folderItems);

		return jsonResponse;
	}

	/**
	 * <p> 
	 *  Writes the questions of a survey as JSON, together with the survey name.  
	 * </p>
	 */

	public void getQuestions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Set the basic values		
		User user 	= AdminRequestHelper.getCurrentUser(request);
		String language = AdminRequestHelper.getLanguage(request);
		PrintWriter out = response.getWriter();
		
		// Get the parameters values
		long surveyId = Util.getRequestLongValue(request, Strings.StringLookup.lookup(535284) , 0);
		if (log.isInfoEnabled()) {
			log.info(describeSurvey(user) + Strings.StringLookup.lookup(583434) + surveyId + Strings.StringLookup.lookup(398606));
		}

	    // Check access
		if (!checkGroupAccess(user, surveyId, 1)) {
			out.print(JsonResponses.createErrorResponse(7, Utilities.formatMessage(Strings.StringLookup.lookup(507669), language),null));
			return;
		}

		// Set the basic values
		Survey survey    = SurveyService.getSurvey(user, surveyId);
		ArrayList questions       = survey.getQuestions();
		JSONArray   jsQuesArray    = new JSONArray();
		JSONObject  jsItemObject   = null;
		Question    questionsItem = null;
		int i=0;

		// Send the data about questions
	    for(i=0; i < questions.size(); i++){
		    // One entry per question, in survey order, holding its id and the text returned by
		    // getErrorMessage2.
		    jsItemObject    = new JSONObject();
		    questionsItem    = (Question) questions.get(i);

			jsItemObject.put(Strings.StringLookup.lookup(424618), new Long(questionsItem.getQuestionId()));
			jsItemObject.put(Strings.StringLookup.lookup(494765), questionsItem.getErrorMessage2());
			jsQuesArray.add(jsItemObject);  
	    }
	    
	    // The variable is reused for the result wrapper: the question array and the survey name
	    // are added to a code-0 response.
	    jsItemObject = JsonResponses.createResponse(0, null, null);
	    jsItemObject.put(Strings.StringLookup.lookup(583424), jsQuesArray);
	    jsItemObject.put(Strings.StringLookup.lookup(425139), survey.getName());
	    out.print(jsItemObject.toJSONString());
	}

	/**
	 * <p> 
	 *  Writes the multiple choice questions of a survey with their {@link QuestionMultipleOption} options as JSON.  
	 * </p>
	 */

	public void getQuestionMultipleOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Set the basic values		
		User user 	= AdminRequestHelper.getCurrentUser(request);
		String language = AdminRequestHelper.getLanguage(request);
		PrintWriter out = response.getWriter();
		
		// Get the parameters values
		long surveyId = Util.getRequestLongValue(request, Strings.StringLookup.lookup(535284) , 0);

		if (log.isInfoEnabled()) {
			log.info(describeSurvey(user) + Strings.StringLookup.lookup(583357) + surveyId + Strings.StringLookup.lookup(398606));
		}

		// Check access
		if (!checkGroupAccess(user, surveyId, 1)) {
			out.print(	JsonResponses.createErrorResponse(7, Utilities.formatMessage(Strings.StringLookup.lookup(507669), language),null));
			return;
		}

		// Set the basic values
		Survey survey    = SurveyService.getSurvey(user, surveyId);
		ArrayList questions       	= survey.getQuestions();
		JSONArray  jsQuesArray    	= new JSONArray();
		JSONObject jsItemObject   	= null;
		Question   questionsItem 	= null;
		JSONArray  jsOption       	= null;
		JSONObject oItem        	= null;
		QuestionMultipleOption tempOption = null;
		ArrayList  tempOList      	= null;
		int i=0, j=0;

		// Send the data about questions
		for (i = 0; i < questions.size(); i++) {
			questionsItem = (Question) questions.get(i);

			// Only MultipleChoiceQuestion instances are listed; questions of other types are
			// skipped but still advance i.
			if (questionsItem instanceof MultipleChoiceQuestion) {

				jsItemObject = new JSONObject();
				// The position is i + 1 counted over all questions, not over the listed ones
				// alone, so with questions [text, choice] the choice entry gets position 2.
				jsItemObject.put(Strings.StringLookup.lookup(192459), new Long( (i + 1)));
				jsItemObject.put(Strings.StringLookup.lookup(494765), questionsItem.getErrorMessage2());

				jsOption = new JSONArray();
				tempOList = ((MultipleChoiceQuestion) questionsItem).getOptions();

				for (j = 0; j < tempOList.size(); j++) {
					tempOption = (QuestionMultipleOption) tempOList.get(j);
					oItem = new JSONObject();
					// Options are numbered from 0 in list order.
					oItem.put(Strings.StringLookup.lookup(191773), new Long(j));

					String optionText = tempOption.getOptionText();
					// Only the last option's text goes through Utilities.cleanText; with three
					// options, index 2 is cleaned while indexes 0 and 1 are sent as stored.
					if (j == tempOList.size() - 1)
						optionText = Utilities.cleanText(optionText);

					oItem.put(Strings.StringLookup.lookup(548948), optionText);
					jsOption.add(oItem);
				}

				jsItemObject.put(Strings.StringLookup.lookup(583416), jsOption);
				jsQuesArray.add(jsItemObject);
			}
		}

		jsItemObject = JsonResponses.createResponse( 0, null, null);
		jsItemObject.put(Strings.StringLookup.lookup(583424), jsQuesArray);
		out.print(jsItemObject.toJSONString());
	}

	/* ************************************************************************************************* */
	/* ************************************ PRIVATE INNER CLASS *****************************************  */
	/* ************************************************************************************************* */
	
	/**
	 * Background thread to copy or override the respondent data from a survey data to another one.
	 */
	class CopyRespondentDataThread implements Runnable {

	    /**
	     * Once the thread starts, run closes both surveys in its finally block, whether the copy
	     * succeeds or fails.
	     */
	    private Survey source;
	    private Survey target;
		/**
		 * records holds the question ids read from source and destination holds their paired ids
		 * in target, already swapped by copyData when overrides is off.
		 */
		private int[] records;
		private int[] destination;

		/**
		 * Creates a copy respondent data thread.
		 */
		public CopyRespondentDataThread(Survey source, Survey target, int[] records, int[] destination) {
			this.source 	 = source;
			this.target 	 = target;
			this.records 	 = records;
			this.destination = destination;
		}

		/**
		 * Copies the respondent data
		 */
		@Override
		public void run() {
			RespondentExportLoader rds = null;

			try {
				// The loader walks the source survey's respondents one row at a time; a null row
				// is skipped rather than ending the copy.
				rds = new RespondentExportLoader(source);

				while (rds.nextRow()) {

					Respondent respondentSource = rds.getCurrentRow();

					if (respondentSource == null)	{
						continue;
					}

					// Create a respondent for the target survey
					Respondent respondentTarget = QuotaManager.createRespondent(target);

					// Update the metadata to let the respondents associate to a copy data
					respondentTarget.setProperty(Strings.StringLookup.lookup(583871), source.getName());
					// The copy time is formatted in the default locale's long date and long time
					// styles, each taken from a separate Date instance.
					respondentTarget.setProperty(Strings.StringLookup.lookup(583883), source.getId() + "");
					respondentTarget.setProperty(Strings.StringLookup.lookup(583898), DateFormat.getDateInstance(DateFormat.LONG).format( new Date()) + Strings.StringLookup.lookup(186235) + DateFormat.getTimeInstance(DateFormat.LONG).format(new Date()));

					// Copy the answers from the source respondent to the target respondent
					QuotaManager.copyRespondentAnswers(respondentSource, respondentTarget, source, target, records, destination);
					// The target's copy counter advances once per copied respondent, after that
					// respondent's answers are written.
					target.incrementCopied();
				}

				// Release the loader's resources
				rds.releaseResources();
				// The target's reports are refreshed only once, after every row has been copied,
				// and under the system user rather than the requesting admin.
				log.debug(Strings.StringLookup.lookup(583911) + target.getId());

				// Request an update of the target survey's reports
	    		ReportManager.updateReports(SystemGlobals.getSystemUser(), target);

	    		log.debug(Strings.StringLookup.lookup(583995) + target.getId());

			} catch (SurveyException se) {
				// Each failure is logged with both survey ids and is never reported to the client,
				// because the request that started the copy has already been answered; the lock
				// case logs a fixed text instead of the exception message.
				Utilities.logException(null, se, Strings.StringLookup.lookup(584084) + source.getId() + Strings.StringLookup.lookup(84186) + target.getId() + Strings.StringLookup.lookup(92837) + se.getMessage());
			} catch (BusinessLockException ble) {
				Utilities.logException(null, ble, Strings.StringLookup.lookup(584084) + source.getId() + Strings.StringLookup.lookup(84186) + target.getId() + Strings.StringLookup.lookup(584156));
			} catch (ReportException re) {	
	    		Utilities.logException(null, re, Strings.StringLookup.lookup(584084) + source.getId() + Strings.StringLookup.lookup(84186) + target.getId() + Strings.StringLookup.lookup(92837) + re.getMessage());
			} catch (BranchException be) {	
	    		Utilities.logException(null, be, Strings.StringLookup.lookup(584084) + source.getId() + Strings.StringLookup.lookup(84186) + target.getId() + Strings.StringLookup.lookup(92837) + be.getMessage());
			} catch (BaseException be) {	
	    		Utilities.logException(null, be, Strings.StringLookup.lookup(584084) + source.getId() + Strings.StringLookup.lookup(84186) + target.getId() + Strings.StringLookup.lookup(92837) + be.getMessage());
			} finally {
			    // This runs on success and on every failure, caught or not, so neither survey is
			    // usable after the thread finishes.
			    source.close();
			    target.close();
			}
		}
	}
}
