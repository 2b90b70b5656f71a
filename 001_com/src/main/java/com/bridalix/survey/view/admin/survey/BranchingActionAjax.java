package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.BranchCondition;
import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.NumericRange;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.MultipleChoiceQuestion;
import com.bridalix.survey.business.NumericQuestion;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.RatingQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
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
import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;

public class BranchingActionAjax extends AdminAjaxDispatchAction {

	// Logger
	/**
	 * Static log field.
	 */
	protected static Logger log = Logger.getLogger(I.I_2.I(535091));

	private static final String EMPTY_LIST = "__empty_list";
	private static final String BRANCH_ID = "branchId";
	private static final String SURVEY_ID = "surveyId";
	private static final String QUESTION_NO = "questionNo";
	private static final String BRANCH_TITLE = "branchTitle";
	private static final String READABLE_FORMULA = "readableFormula";
	private static final String FORMULA_TYPE = "formulaType";
	private static final String LAST_QUESTION_NO = "lastQuestionNo";
	private static final String FILTER = "filter";
	private static final String ACTION_TYPE = "actionType";
	private static final String REDIRECT_TYPE = "redirectType";
	private static final String REDIRECT_ADDRESS = "redirectAddress";
	private static final String CONDITION_ID = "conditionId";
	private static final String BRANCH_TYPE = "branchType";
	private static final String FORMULA_ID = "formulaId";
	private static final String MULTIPLE_ON = "multipleOn";
	private static final String RATING = "rating";
	private static final String MULTIPLE = "multiple";
	private static final String NUMERIC_MIN = "numeric_min";
	private static final String NUMERIC_MAX = "numeric_max";
	private static final String NUMERIC_TYPE = "numeric_type";
	private static final String DROPDOWN = "dropdown";
	private static final String MATRIX = "matrix";
	private static final String CONDITIONS = "conditions";
	private static final String RATING_HTML = "ratingHtml";
	private static final String MULTIPLE_HTML = "multipleHtml";
	private static final String DROPDOWN_HTML = "dropdownHtml";
	private static final String MATRIX_HTML = "matrixHtml";
	private static final String CONDITION_HTML = "conditionHtml";
	private static final String QUESTION_TYPE = "questionType";
	
	/**
	 * Create a branch
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void createBranch(
			ActionMapping mapping, 	ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		//get user info
		User user =  AdminRequestHelper.getUser(request);
		//get admin bundle
		String adminBundle = AdminRequestHelper.getAdminBundle(request);		
		//cast form
		BranchingForm bForm = (BranchingForm)form;
		log.info(I.I_2.I(85923) + user.getUserName() + I.I_2.I(537230));
		//get printwriter
		PrintWriter out = response.getWriter();
		// get the survey
		Survey survey = SurveyService.getSurvey(user, Util.getRequestLongValue(request, I.I_2.I(535284), 0L));
		//create a new branch
        Branch newBranch = new Branch();
        //set branch title
     	if(Utilities.isNullOrEmpty(bForm.getBranchTitle()))
     		newBranch.setDescription(Utilities.format(
     				I.I_2.I(535305), adminBundle));
     	else
     		newBranch.setDescription(bForm.getBranchTitle());
		//set default formula
		newBranch.setFormula(I.I_2.I(457656));    	
        // getBranchId is read only after addBranch, so the response carries the id the branch
        // holds once it is added.
        survey.addBranch(newBranch);
        
        // Status 0 is the success reply. The new branch id is added to it for the client.
        JSONObject jo = JsonBuilder.CommonJsonHelper.createResponse(0, null, null);
        jo.put(I.I_2.I(535275), new Long(newBranch.getBranchId()));
        
        out.print(jo.toJSONString());
	}
	
	/**
	 * Create a branch condition
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void createCondition(
			ActionMapping mapping, 	ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		//get user info
		User user =  AdminRequestHelper.getUser(request);
		//get admin bundle
		String adminBundle = AdminRequestHelper.getAdminBundle(request);		
		//cast form
		BranchingForm bForm = (BranchingForm)form;
		log.debug(I.I_2.I(85923) + user.getUserName() + I.I_2.I(537164));
		//get printwriter
		PrintWriter out = response.getWriter();
		//get parameters
		long surveyId = Util.getRequestLongValue(request, I.I_2.I(535284), 0L);
		// A missing parameter falls back to 0 for the survey id, branch id and question number
		// alike.
		long branchId = Util.getRequestLongValue(request, I.I_2.I(535275), 0L);
		int questionNo = Util.getRequestIntValue(request, I.I_2.I(535379), 0);
		//get the survey and add condition
        Survey survey = SurveyService.getSurvey(user, surveyId);		
        Branch branch = survey.getBranch(branchId);
        // Type codes used throughout this class are 1 rating, 2 numeric, 3 multiple choice, 4
        // matrix and 5 dropdown. Any other code adds no condition, but the branch is still updated
        // below.
        Question question = survey.getQuestion(questionNo);
        
        //create new condition based on item type
        switch(question.getGetItemName())
        {
        	//rating
        	case 1:
        		RatingQuestion rQuestion = (RatingQuestion)question;
        		//create branch rating condition
        		BranchRating branchRating = new BranchRating();
        		//set default action type
        		branchRating.setActionType(0);
        		//set default rating array
        		branchRating.setSelected(new boolean[rQuestion.getMaxRating() - rQuestion.getMinRating() + 1]);
        		//set question no
        		branchRating.setQuestionNo(questionNo);
        		//add to branch
        		branch.addCondition(branchRating);
        		break;
        	case 2:
        		NumericQuestion nQuestion = (NumericQuestion)question;
        		//create branch numeric range
        		NumericRange numericRange = new NumericRange();
        		//check numeric int or double
        		if (nQuestion.getNumericType() == 1)
        		{
        			// A new integer condition starts with the widest long range, from
        			// Long.MIN_VALUE to Long.MAX_VALUE.
        			numericRange.setMaxLong(Long.MAX_VALUE);
        			numericRange.setMinLong(Long.MIN_VALUE);
        		}
        		else
				{
        			numericRange.setMaxDouble(Double.MAX_VALUE);
        			numericRange.setMinDouble(-Double.MAX_VALUE);    			
				}
        		//add question no
        		numericRange.setQuestionNo(questionNo);
        		//add to branch
        		branch.addCondition(numericRange);
				break;
        	case 3:
        		MultipleChoiceQuestion mQuestion = (MultipleChoiceQuestion)question;
        		//create branch multiple
        		BranchMultiple branchMultiple = new BranchMultiple();
        		//set default action type
        		branchMultiple.setActionType(2);
        		//set default selected array
        		branchMultiple.setSelected(new boolean[mQuestion.getOptionCount()]);
        		//set question no
        		branchMultiple.setQuestionNo(questionNo);
        		//add branch multiple
        		branch.addCondition(branchMultiple);
        		break;
        	case 4:
        		QuestionMatrix mQuestionMatrix = (QuestionMatrix)question;
        		//create branch matrix
        		BranchMatrix branchMatrix = new BranchMatrix();
        		//set default action type
        		branchMatrix.setActionType(0);
        		//get column count
        		int column = mQuestionMatrix.getColumnCount();
        		//set default selected array
        		branchMatrix.setSelected(new boolean[mQuestionMatrix.getRowCount()][column]);
        		//set question no
        		branchMatrix.setQuestionNo(questionNo);
        		//add branch matrix
        		branch.addCondition(branchMatrix);
				break;
        	case 5:
        		BranchDropdown branchDropdown = new BranchDropdown();
        		//set default action type
        		branchDropdown.setActionType(0);
        		//create default options
        		ArrayList<String> dropdown = new ArrayList<String>();
                // A new dropdown condition starts with a single default option.
                dropdown.add(I.I_2.I(537217));
                //set options
        		branchDropdown.setOptions(dropdown);
        		//set question no
        		branchDropdown.setQuestionNo(questionNo);
        		//add branch dropdown
        		branch.addCondition(branchDropdown);
				break;
        	default:
        		break;
        }
        //set branch title
     	if(Utilities.isNullOrEmpty(bForm.getBranchTitle()))
     		branch.setDescription(Utilities.format(
     				I.I_2.I(535305), adminBundle));
     	else
     		branch.setDescription(bForm.getBranchTitle());
     	//update the branch
     	survey.updateBranch(branch, true);
        
        JSONObject jo = JsonBuilder.CommonJsonHelper.createResponse(0, null, null);
        out.print(jo.toJSONString());
	}

	/**
	 * Get a condition info
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getConditionInfo(
		ActionMapping mapping, 	ActionForm form, 
		HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		//get user info
		User user =  AdminRequestHelper.getUser(request);
		//get admin bundle
		String adminBundle = AdminRequestHelper.getAdminBundle(request);
		//cast form
		BranchingForm bForm = (BranchingForm)form;
		log.debug(I.I_2.I(85923) + user.getUserName() + I.I_2.I(537083));
		//get printwriter
		PrintWriter out = response.getWriter();
		//get parameters
		long surveyId = Util.getRequestLongValue(request, I.I_2.I(535284), 0L);
		int questionNo = Util.getRequestIntValue(request, I.I_2.I(535379), 0);
		//get the survey
        Survey survey = SurveyService.getSurvey(user, surveyId);		
        // The base reply is created before the switch. An unhandled type code returns it with no
        // HTML or type fields.
        JSONObject jo = JsonBuilder.CommonJsonHelper.createResponse(0, null, null);
        //get question type
        Question question = survey.getQuestion(questionNo);
        //set is edit
        bForm.setIsEdit(true);
        //populate form
        BranchingAction.populateBranchingForm(survey, bForm, questionNo, 0L, 0L, user);
        //get first branchingBean, which is this question
        BranchingFormBean bBean = (BranchingFormBean)bForm.getBranchingFormBeans().get(0);
        //create HTML based on item type
        switch(question.getGetItemName())
        {
        	//rating
        	case 1:
        		// bBean is the first bean built by populateBranchingForm for questionNo. The same
        		// helpers render the per-condition HTML in getBranch.
        		jo.put(I.I_2.I(537137), BranchingHTMLUtils.getRating(bBean));
        		jo.put(I.I_2.I(537151), new Integer(1));
        		break;
        	//numeric
        	case 2:
        		NumericQuestion nQuestion = (NumericQuestion)question;
        		String multipleOn = "";
        		//set numeric type
        		if (nQuestion.getNumericType() == 1)
    			{
        			// Numeric type 1 and all other numeric types get different type markers.
        			// getBranch writes the same two markers.
        			jo.put(I.I_2.I(535659), I.I_2.I(535672));
        			multipleOn = I.I_2.I(535672);
    			}
        		else
        		{
        			jo.put(I.I_2.I(535659), I.I_2.I(535680));
        			multipleOn = I.I_2.I(535680);
        		}
        		//create HTML
        		jo.put(I.I_2.I(537137), BranchingHTMLUtils.getNumeric(bBean, adminBundle));
        		jo.put(I.I_2.I(537151), new Integer(2));
				break;
        	//multiple choice
        	case 3:
        		MultipleChoiceQuestion mQuestion = (MultipleChoiceQuestion)question;
        		//create HTML
        		jo.put(I.I_2.I(537137), BranchingHTMLUtils.getMultiple(bBean, bBean.getOptions()));
        		jo.put(I.I_2.I(537151), new Integer(3));
        		jo.put(I.I_2.I(535635), new Boolean(mQuestion.isMultipleOn()));
        		break;
        	//matrix
        	case 4:
        		//create HTML
        		jo.put(I.I_2.I(537137), BranchingHTMLUtils.getMatrix(bBean, bBean.getCells(), bBean.getGroups()));
        		jo.put(I.I_2.I(537151), new Integer(4));
				break;
        	//dropdown
        	case 5:
        		DropdownQuestion dQuestion = (DropdownQuestion)question;
        		//create HTML
        		jo.put(I.I_2.I(537137), BranchingHTMLUtils.getDropdown(bBean));
        		jo.put(I.I_2.I(537151), new Integer(5));
        		jo.put(I.I_2.I(535635), new Boolean(dQuestion.getSettings().getMultipleOn()));
        		break;
        	default:
        		break;
        }
        
        out.print(jo.toJSONString());
	}
	
	/**
	 * Get a branch
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getBranch(
			ActionMapping mapping, 	ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		//get user info
		User user =  AdminRequestHelper.getUser(request);
		//get admin bundle
		String adminBundle = AdminRequestHelper.getAdminBundle(request);
		//cast form
		BranchingForm bForm = (BranchingForm)form;
		log.debug(I.I_2.I(85923) + user.getUserName() + I.I_2.I(535538));
		//get printwriter
		PrintWriter out = response.getWriter();
		//get parameters
		long surveyId = Util.getRequestLongValue(request, I.I_2.I(535284), 0L);
		long branchId = Util.getRequestLongValue(request, I.I_2.I(535275), 0L);
		//get the survey
		Survey survey = SurveyService.getSurvey(user, surveyId);
		//get question count for the filter array
		int filterSize = survey.getQuestionCount();
		//get the branch
		Branch branch = survey.getBranch(branchId);
		//set branch title
		if(Utilities.isNullOrEmpty(bForm.getBranchTitle()))
     		branch.setDescription(Utilities.format(
     				I.I_2.I(535305), adminBundle));
		else
			branch.setDescription(bForm.getBranchTitle());
		
		JSONObject jo = JsonBuilder.CommonJsonHelper.createResponse(0, null, null);
		jo.put(I.I_2.I(535275), new Long(branchId));
		jo.put(I.I_2.I(535284), new Long(surveyId));
		jo.put(I.I_2.I(535293), new String(branch.getDescription()));
		jo.put(I.I_2.I(535211), new String(branch.getFormula()));
		jo.put(I.I_2.I(535585), new Integer(branch.getFormulaType()));
		jo.put(I.I_2.I(535597), new Integer(branch.getMinSize()));
		jo.put(I.I_2.I(535321), new Integer(branch.getMode()));
		jo.put(I.I_2.I(535345), new Integer(branch.getPipingType()));
		
		//set array of branch filter
		JSONArray filterArray = new JSONArray();
		// Flags are 1-based question numbers, so JSON index 0 holds question 1. Example: with 3
		// questions the array holds flags 1, 2 and 3.
		for (int i = 1; i <= filterSize; i++)
		{
			//add question selection
			filterArray.add(new Boolean(branch.getFlag(i)));
		}
		
		jo.put(I.I_2.I(535361), filterArray);
		
		//set array of condition
		JSONArray condition = new JSONArray();
		//set is edit
		bForm.setIsEdit(true);
		//populate form
		BranchingAction.populateBranchingForm(survey, bForm, 1, branchId, 0L, user);
		//traverse conditions
		int conditionSize = branch.getConditions().size();
		// Conditions and form beans are paired by index. populateBranchingForm must produce one
		// bean per condition in the same order, or get(i) returns the wrong bean or throws.
		for (int i = 0; i < conditionSize; i++)
		{
			JSONObject conditionInfo = new JSONObject();
			//get the condition
			BranchCondition branchCondition = branch.getCondition(i);
			//set conditionId, questionNo, actionType, piping string
			conditionInfo.put(I.I_2.I(535612), new Long(branchCondition.getConditionId()));
			conditionInfo.put(I.I_2.I(535379), new Integer(branchCondition.getQuestionNo()));
			conditionInfo.put(I.I_2.I(535400), new Integer(branchCondition.getActionType()));
			conditionInfo.put(I.I_2.I(535390), branchCondition.getPipingString());
			//get the question
			Question question = survey.getQuestion(branchCondition.getQuestionNo());
			//get the branchingBean for this condition
            BranchingFormBean bBean = (BranchingFormBean)bForm.getBranchingFormBeans().get(i);
            JSONArray selected;
			
			//add condition values based on item type
	        switch(question.getGetItemName())
	        {
	        	//rating
	        	case 1:
	        		// These casts assume the stored condition's class matches its question's type
	        		// code. A mismatch throws ClassCastException.
	        		BranchRating branchRating = (BranchRating)branchCondition;
	        		selected = JsonBuilder.CommonJsonHelper.toJsonArray(branchRating.getSelected());
	        		conditionInfo.put(I.I_2.I(535411), selected);
	        		conditionInfo.put(I.I_2.I(535624), BranchingHTMLUtils.getRating(bBean));
	        		break;
	        	case 2:
	        		NumericQuestion nQuestion = (NumericQuestion)question;
	        		NumericRange numericRange = (NumericRange)branchCondition;
	        		//check numeric int or double
	        		if (nQuestion.getNumericType() == 1)
	        		{
	        			// Integer questions report long bounds. Every other numeric type reports
	        			// double bounds under the same two keys.
	        			conditionInfo.put(I.I_2.I(535439), new Long(numericRange.getMaxLong()));
	        			conditionInfo.put(I.I_2.I(535427), new Long(numericRange.getMinLong()));
	        			conditionInfo.put(I.I_2.I(535659), I.I_2.I(535672));
	        		}
	        		else
	        		{
		        		conditionInfo.put(I.I_2.I(535439), new Double(numericRange.getMaxDouble()));
		        		conditionInfo.put(I.I_2.I(535427), new Double(numericRange.getMinDouble()));	    			
		        		conditionInfo.put(I.I_2.I(535659), I.I_2.I(535680));
	        		}
					break;
	        	case 3:
	        		MultipleChoiceQuestion mQuestion = (MultipleChoiceQuestion)question;
	        		BranchMultiple branchMultiple = (BranchMultiple)branchCondition;
	        		selected = JsonBuilder.CommonJsonHelper.toJsonArray(branchMultiple.getSelected());
	        		conditionInfo.put(I.I_2.I(535418), selected);
	        		conditionInfo.put(I.I_2.I(535635), new Boolean(mQuestion.isMultipleOn()));
	        		conditionInfo.put(I.I_2.I(535646), BranchingHTMLUtils.getMultiple(bBean, bBean.getOptions()));
	        		break;
	        	case 4:
	        		BranchMatrix branchMatrix = (BranchMatrix)branchCondition;
	        		JSONArray cells = new JSONArray();
	        		// Each matrix row becomes its own JSON array, so the reply is an array of
	        		// rows.
	        		boolean[][] mselected = branchMatrix.getSelected();
	        		//fill array with boolean values from selected cells
	        		for (int row = 0; row < mselected.length; row++)
	        			cells.add(JsonBuilder.CommonJsonHelper.toJsonArray(mselected[row]));
	        		//put into condition info
	        		conditionInfo.put(I.I_2.I(535460), cells);
	        		//put into HTML
	        		conditionInfo.put(I.I_2.I(535701), BranchingHTMLUtils.getMatrix(bBean, bBean.getCells(), bBean.getGroups()));
					break;
	        	case 5:
	        		DropdownQuestion dQuestion = (DropdownQuestion)question;
	        		BranchDropdown branchDropdown = (BranchDropdown)branchCondition;
	        		// The option list is put into the reply as it is held by the condition.
	        		ArrayList options = branchDropdown.getOptions();
	        		conditionInfo.put(I.I_2.I(535451), options);
	        		conditionInfo.put(I.I_2.I(535635), new Boolean(dQuestion.getSettings().getMultipleOn()));
	        		conditionInfo.put(I.I_2.I(535688), BranchingHTMLUtils.getDropdown(bBean));
	        		break;
	        	default:
	        		break;
	        }			
			//add to list
			condition.add(conditionInfo);
		}
		
		//add condition array
        jo.put(I.I_2.I(535368), condition);
        
        out.print(jo.toJSONString());
	}
	
	/**
	 * Delete a branch condition
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void deleteCondition(
			ActionMapping mapping, 	ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		//get user info
		User user =  AdminRequestHelper.getUser(request);
		log.debug(I.I_2.I(85923) + user.getUserName() + I.I_2.I(535467));
		//get printwriter
		PrintWriter out = response.getWriter();
		//get parameters
		long surveyId = Util.getRequestLongValue(request, I.I_2.I(535284), 0L);
		long branchId = Util.getRequestLongValue(request, I.I_2.I(535275), 0L);
		// A missing condition id falls back to 0.
		long conditionId = Util.getRequestLongValue(request, I.I_2.I(535520), 0L);
		int questionNo = Util.getRequestIntValue(request, I.I_2.I(535379), 0);
		//get the survey
        Survey survey = SurveyService.getSurvey(user, surveyId);		
        Branch branch = survey.getBranch(branchId);
        Question question = survey.getQuestion(questionNo);
        //get branch type based on item type
        int branchTypeNo = 0;
        // Question type codes do not map one-to-one onto branch type numbers: 2 becomes 3, 3
        // becomes 2, 4 becomes 5 and 5 becomes 4. An unknown type leaves 0.
        switch(question.getGetItemName())
        {
        	//rating
        	case 1:
        		branchTypeNo = 1;
        		break;
        	case 2:
        		branchTypeNo = 3;
				break;
        	case 3:
        		branchTypeNo = 2;
        		break;
        	case 4:
        		branchTypeNo = 5;
				break;
        	case 5:
        		branchTypeNo = 4;
				break;
			default:
				break;
        }
        //delete condition
        branch.removeCondition(conditionId, branchTypeNo);
        
     	//update the branch
     	survey.updateBranch(branch, true);
        
        JSONObject jo = JsonBuilder.CommonJsonHelper.createResponse(0, null, null);
        out.print(jo.toJSONString());
	}
	
	/**
	 * Save a branch
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void saveBranch(
			ActionMapping mapping, 	ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		//get user info
		User user =  AdminRequestHelper.getUser(request);
		//get admin bundle
		String adminBundle = AdminRequestHelper.getAdminBundle(request);
		log.debug(I.I_2.I(85923) + user.getUserName() + I.I_2.I(535227));
		//get printwriter
		PrintWriter out = response.getWriter();
		
		JSONParser parser = new JSONParser();
		// The whole save payload arrives as one JSON string in a single request parameter.
		JSONObject root = (JSONObject)parser.parse(request.getParameter(I.I_2.I(194182)));
		//get parameters
		long branchId = JsonBuilder.CommonJsonHelper.getLong(root, I.I_2.I(535275), 0L);
		long surveyId = JsonBuilder.CommonJsonHelper.getLong(root, I.I_2.I(535284), 0L);
		//get the survey
		Survey survey = SurveyService.getSurvey(user, surveyId);
		String branchTitle = JsonBuilder.CommonJsonHelper.getString(root, I.I_2.I(535293),
				Utilities.format(I.I_2.I(535305), adminBundle));
		// When no formula is sent, the default is the same string createBranch sets on a new
		// branch.
		String readableFormula = JsonBuilder.CommonJsonHelper.getString(root, I.I_2.I(535211),
				I.I_2.I(457656));
		int filterType = JsonBuilder.CommonJsonHelper.getInt(root, I.I_2.I(535321), 0);
		int lastQuestionNo = JsonBuilder.CommonJsonHelper.getInt(root, I.I_2.I(535332), 0);
		String actionAddress = JsonBuilder.CommonJsonHelper.getString(root, I.I_2.I(535345), null);
		// Both arrays must be present in the payload. A missing one is null and the loops below
		// throw NullPointerException.
		JSONArray filters = (JSONArray)root.get(I.I_2.I(535361));
		JSONArray conditions = (JSONArray)root.get(I.I_2.I(535368));
		//create branch
		Branch branch = new Branch();
        branch.setBranchId(branchId);
        branch.setDescription(branchTitle);
		branch.setFormula(readableFormula);
		//set filter type
		if (filterType == 0)
			branch.setMode(0);
		else if (lastQuestionNo == 0)
			branch.setMode(1);
		else
			branch.setMode(2);
		//set piping
		branch.setPiping(actionAddress);
		//set flags for the question numbers listed in the filter
		for (int i = 1; i <= filters.size(); i++)
			branch.setFlag(((Number)filters.get(i - 1)).intValue(), true);
		
		// This holds the question number of the condition currently being built and is reused on
		// each pass.
		int restrictionId = 0;
		//create branch condition based on type
		for (int i = 0; i < conditions.size(); i++)
		{
			// If the question's type code is not 1 to 5, this stays null and setQuestionNo below
			// throws NullPointerException. Every condition must therefore refer to a question of a
			// handled type.
			BranchCondition newCondition = null;
			//get condition object
			JSONObject joCondition = (JSONObject)conditions.get(i);
			//get question no
			restrictionId = JsonBuilder.CommonJsonHelper.getInt(joCondition, I.I_2.I(535379), 0);
			//get question
			Question question = survey.getQuestion(restrictionId);
			//get piping string
			String pipingString = JsonBuilder.CommonJsonHelper.getString(joCondition, I.I_2.I(535390), I.I_2.I(457656));
			//get action type
			int actionType = JsonBuilder.CommonJsonHelper.getInt(joCondition, I.I_2.I(535400), 0);
			//create new condition
			switch(question.getGetItemName())
	        {
	        	case 1:
	        		BranchRating branchRating = new BranchRating();
	        		RatingQuestion rQuestion = (RatingQuestion)question;
	        		//get array
	        		JSONArray selected = (JSONArray)joCondition.get(I.I_2.I(535411));
	        		//set array
	        		boolean[] ratingSelect = new boolean[rQuestion.getMinRating() + (rQuestion.hasNoneOption() ? selected.size() - 1 : selected.size())];
	        		// Runs from getMinRating() up to the array length, reading entry z -
	        		// minRating. It must start at the minimum so the JSON index never goes
	        		// negative.
	        		for (int z = rQuestion.getMinRating(); z < ratingSelect.length; z++)
	        		{
	        			ratingSelect[z] = ((Boolean)selected.get(z - rQuestion.getMinRating())).booleanValue();
	        		}
	        		branchRating.setSelected(ratingSelect);
	        		//set none chosen
	        		if (rQuestion.hasNoneOption())
	        			branchRating.setNoneChosen(((Boolean)selected.get(selected.size() - 1)).booleanValue());
	        		// Stores the minimum rating, which equals the number of leading unused slots
	        		// in ratingSelect.
	        		branchRating.setRatingCount(rQuestion.getMinRating());
	        		//set temp
	        		newCondition = branchRating;
	        		break;
	        	case 2:
	        		NumericQuestion nQuestion = (NumericQuestion)question;
	        		NumericRange numericRange = new NumericRange();
	        		//check numeric int or double
	        		if (nQuestion.getNumericType() == 1)
	        		{
	        			numericRange.setMaxLong(JsonBuilder.CommonJsonHelper.getLong(joCondition, I.I_2.I(535439), 0L));
	        			numericRange.setMinLong(JsonBuilder.CommonJsonHelper.getLong(joCondition, I.I_2.I(535427), 0L));
	        		}
	        		else
	        		{
	        			numericRange.setMaxDouble(JsonBuilder.CommonJsonHelper.getDouble(joCondition, I.I_2.I(535439), 0.0));
	        			numericRange.setMinDouble(JsonBuilder.CommonJsonHelper.getDouble(joCondition, I.I_2.I(535427), 0.0));
	        		}
	        		//set temp
	        		newCondition = numericRange;
					break;
	        	case 3:
	        		BranchMultiple branchMultiple = new BranchMultiple();
	        		//get array
	        		JSONArray multisel = (JSONArray)joCondition.get(I.I_2.I(535418));
	        		//set array
	        		boolean[] multiSelect = new boolean[multisel.size()];
	        		// The length comes from the JSON array, not from the question's option count
	        		// as in createCondition.
	        		for (int z = 0; z < multiSelect.length; z++)
	        		{
	        			multiSelect[z] = ((Boolean)multisel.get(z)).booleanValue();
	        		}
	        		branchMultiple.setSelected(multiSelect);
	        		//set temp
	        		newCondition = branchMultiple;
	        		break;
	        	case 4:
	        		BranchMatrix branchMatrix = new BranchMatrix();
	        		QuestionMatrix mQuestion = (QuestionMatrix)question;
	        		int column = mQuestion.getColumnCount();
	        		//get array
	        		boolean[][] mselected = new boolean[mQuestion.getRowCount()][column];
	        		JSONArray cells = (JSONArray)joCondition.get(I.I_2.I(535460));
	        		//copy selected cells
	        		for (int mi = 0; mi < cells.size(); mi++)
	        		{
	        			JSONArray cols = (JSONArray)cells.get(mi);
	        			
	        			for (int mj = 0; mj < cols.size(); mj++)
	        				mselected[mi][mj] = ((Boolean)cols.get(mj)).booleanValue();
	        		}
	        		branchMatrix.setSelected(mselected);
	        		//set temp
	        		newCondition = branchMatrix;
					break;
	        	case 5:
	        		BranchDropdown branchDropdown = new BranchDropdown();
	        		//get array
	        		JSONArray ddOption = (JSONArray)joCondition.get(I.I_2.I(535451));
	        		// The options are copied into a plain ArrayList, so the condition does not
	        		// keep the parsed JSONArray.
	        		ArrayList ddSelect = new ArrayList(ddOption.size());
	        		//create new arraylist
	        		for (int z = 0; z < ddOption.size(); z++)
	        			ddSelect.add(ddOption.get(z));
	        		//set array
	        		branchDropdown.setOptions(ddSelect);
	        		//set temp
	        		newCondition = branchDropdown;
					break;
				default:
					break;
	        }
			//set question no
			newCondition.setQuestionNo(restrictionId);
			//set piping expression string
			newCondition.setPipingString(pipingString);
			//set actionType
			newCondition.setActionType(actionType);
			//add to branch
			branch.addCondition(newCondition);
		}
		
		//update branch
		survey.updateBranch(branch, true);
        
        JSONObject jo = JsonBuilder.CommonJsonHelper.createResponse(0, null, null);
        out.print(jo.toJSONString());
	}
	
	/**
	 * Check formula validity
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void checkFormulaValidity(
			ActionMapping mapping, 	ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		//get user info
		User user =  AdminRequestHelper.getUser(request);
		log.debug(I.I_2.I(85923) + user.getUserName() + I.I_2.I(535153));
		//get printwriter
		PrintWriter out = response.getWriter();
		
		//get formula
		String formula = Util.getRequestStringValue(request, I.I_2.I(535211), I.I_2.I(457656));
		
		//create temp formula
		String temp = new String(formula.toLowerCase()).replaceAll(I.I_2.I(93310), I.I_2.I(93526))
			.replaceAll(I.I_2.I(93307), I.I_2.I(93542)).replaceAll(I.I_2.I(93318), I.I_2.I(93534));
		
		//check parse
		JEP eval = new JEP();	
		// Every token left after the operator strings are turned into the separator is registered
		// as a JEP variable. Parsing then fails on syntax only, not on unknown names. replaceAll
		// treats its first argument as a regular expression.
		String[] variables = new String(temp)
			.replaceAll(I.I_2.I(93526), I.I_2.I(333214))
			.replaceAll(I.I_2.I(93529), I.I_2.I(333214))
			.replaceAll(I.I_2.I(93534), I.I_2.I(333214))
			.replaceAll(I.I_2.I(93536), I.I_2.I(333214))
			.replaceAll(I.I_2.I(93539), I.I_2.I(333214))
			.split(I.I_2.I(333214));
		//add vars for validness
		for (int i = 0; i < variables.length; i++)
			if (!Utilities.isNullOrEmpty(variables[i]))
				eval.addVariable(variables[i].trim(), new Boolean(false));
		
		//true if the formula parses
		boolean formulaIsGood = false;
		// Only ParseException marks the formula invalid. Any other exception propagates out of the
		// method.
		try
		{
			//try parsing it
			eval.parse(temp);
			//passed
			formulaIsGood = true;
		}
		catch (ParseException e)
		{
			//mark as invalid
			formulaIsGood = false;
		}
		
		if(formulaIsGood)
		{
			JSONObject jo = JsonBuilder.CommonJsonHelper.createResponse(0, null, null);
	        out.print(jo.toJSONString());
		}
		else
		{
			// Status 2 is the reply for a formula that fails to parse. Every other handler in this
			// class replies 0.
			JSONObject jo = JsonBuilder.CommonJsonHelper.createResponse(2, null, null);
	        out.print(jo.toJSONString());
		}
	}
}
