/*
 * Serves the survey editor's Ajax calls about branches. Each method reads request parameters or a
 * posted JSON object, loads the survey for the current user through SurveyManager2, reads or
 * changes that survey's Branch and Condition objects, and prints one JSON result object to the
 * response. A condition comes in one of five kinds, chosen by the type of the question at its
 * question number: rating, numeric, multiple choice, matrix or dropdown, and each method that
 * handles conditions switches on that type. createBranch and createCondition add entries with
 * default settings, getBranch and getConditionInfo send state and HTML fragments back for
 * redrawing, saveBranch rebuilds a whole branch from the client's JSON, and deleteCondition
 * removes one condition. checkFormulaValidity only parses a formula string with the JEP library
 * and loads no survey.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminAjaxDispatchAction;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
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

/**
 * An action class that handles Ajax requests from the web client
 * related to branching.
 */

public class BranchingActionAjax extends AdminAjaxDispatchAction {

    /**
     * Shared by all methods to log each request with the user's login; createBranch logs at info
     * level and the other methods at debug level.
     */
    protected static Logger log = Logger.getLogger(BranchingActionAjax.class.getName());

    /**
     * Placeholder stored by createCondition as the only selected value of a new dropdown
     * condition, so the new condition starts with a one-element list rather than an empty one.
     */
    private final static String EMPTY_LIST = "__empty_list";

    // common
    private final static String BRANCH_ID = "branchId";
    /**
     * The keys below name request parameters and JSON fields. The same string is used both to read
     * the client's request and to write the response, so renaming a key changes what the web
     * client must send and expect.
     */
    private final static String SURVEY_ID = "surveyId";
    private final static String QUESTION_NO = "questionNo";
    private final static String BRANCH_TITLE = "branchTitle";
    private final static String READABLE_FORMULA = "readableFormula";
    private final static String FORMULA_TYPE = "formulaType";
    private final static String LAST_QUESTION_NO = "lastQuestionNo";
    private final static String FILTER = "filter";
    private final static String ACTION_TYPE = "actionType";
    private final static String REDIRECT_TYPE = "redirectType";
    private final static String REDIRECT_ADDRESS = "redirectAddress";
    private final static String CONDITION_ID = "conditionId";
    private final static String BRANCH_TYPE = "branchType";
    private final static String FORMULA_ID = "formulaId";
    // question-specific
    private final static String MULTIPLE_ON = "multipleOn";
    private final static String RATING = "rating";
    private final static String MULTIPLE = "multiple";
    private final static String NUMERIC_MIN = "numeric_min";
    private final static String NUMERIC_MAX = "numeric_max";
    /**
     * Carries the text integer or decimal, taken from the numeric question's type, and never a
     * number.
     */
    private final static String NUMERIC_TYPE = "numeric_type";
    private final static String DROPDOWN = "dropdown";
    private final static String MATRIX = "matrix";

    /**
     * Keys for the array of per-condition objects and for the HTML fragments that getBranch adds
     * to each of those objects.
     */
    private final static String CONDITIONS = "conditions";
    private final static String RATING_HTML = "ratingHtml";
    private final static String MULTIPLE_HTML = "multipleHtml";
    private final static String DROPDOWN_HTML = "dropdownHtml";
    private final static String MATRIX_HTML = "matrixHtml";

    private final static String CONDITION_HTML = "conditionHtml";
    /**
     * Numeric code of the question kind sent by getConditionInfo: 1 rating, 2 numeric, 3 multiple
     * choice, 4 matrix, 5 dropdown. This numbering differs from the codes that deleteCondition
     * passes to removeCondition.
     */
    private final static String QUESTION_TYPE = "questionType";


    /**
     * Creates a new branch.
     * 
     */
    public void createBranch(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        User2 user = ActionUtil.getUser(req);
        String userLanguage = ActionUtil.getUserLanguage(req);
        BranchingForm form = (BranchingForm) f;
        log.info("User " + user.getLogin() + " ajax request: BranchingActionAjax.createBranch()");
        PrintWriter out = res.getWriter();

        // A missing surveyId falls back to 0, and that value is passed to getSurvey as it is.
        long surveyId = Util.getRequestLongValue(req, SURVEY_ID, 0);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // new branch
        Branch branch = new Branch();
        // An empty title from the form is replaced by the localized global.untitled message in the
        // user's language.
        if (Utilities.isNullOrEmpty(form.getBranchTitle())) {
            branch.setBranchTitle(Utilities.getMessage("global.untitled", userLanguage));
        } else {
            branch.setBranchTitle(form.getBranchTitle());
        }
        // Every new branch starts with the formula a. The same a is the default formula id of a
        // condition in saveBranch and the default formula in checkFormulaValidity.
        branch.setReadableFormula("a");

        // The id sent back to the client is read from the branch only after this call.
        survey.addBranch(branch);

        // Result code 0 marks success here and in the other methods. The response also carries the
        // new branchId so the client can address this branch in later calls.
        JSONObject result = com.bridalix.survey.view.json.JsonUtil.createResultObject(
                                                                  0, null, null);
        result.put(BRANCH_ID, new Long(branch.getBranchId()));
        out.print(result.toJSONString());
    }

    /**
     * Creates a new condition for the question of a given branch.
     * 
     */
    public void createCondition(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        User2 user = ActionUtil.getUser(req);
        String userLanguage = ActionUtil.getUserLanguage(req);
        BranchingForm form = (BranchingForm) f;
        log.debug("User " + user.getLogin() + " ajax request: BranchingActionAjax.createCondition()");
        PrintWriter out = res.getWriter();
        
        // Missing parameters default to 0. The question number indexes survey.getQuestionAt, and
        // the new condition stores the same number.
        long surveyId = Util.getRequestLongValue(req, SURVEY_ID, 0);
        long branchId = Util.getRequestLongValue(req, BRANCH_ID, 0);
        int questionNo = Util.getRequestIntValue(req, QUESTION_NO, 0);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        Branch branch = survey.getBranchById(branchId);
        Question question = survey.getQuestionAt(questionNo);
        // Each case builds the condition subclass that matches the question kind. A question of
        // any other kind adds no condition, but the title and flag steps below still run.
        switch (question.getQuestionType()) {
            case Question.QUESTION_RATING: { // rating
                QuestionRating ratingQuestion = (QuestionRating) question;
                BranchRating branchRating = new BranchRating();
                branchRating.setBranchType(0);
                // One unchecked slot per rating level, counting both ends: levels 1 to 5 give 5 -
                // 1 + 1 = 5 booleans, all false.
                boolean[] options = new boolean[ratingQuestion.getRatingLevel() - ratingQuestion.getRatingStartLevel() + 1];
                branchRating.setOptions(options);
                branchRating.setQuestionNo(questionNo);
                branch.addBranchCondition(branchRating);
                break;
            }
            case Question.QUESTION_NUMERIC: { // numeric
                QuestionNumeric numericQuestion = (QuestionNumeric) question;
                BranchNumeric branchNumeric = new BranchNumeric();
                // A new numeric condition spans the whole range of its type. The decimal minimum
                // is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double,
                // not the most negative one.
                if (numericQuestion.getNumericType() == QuestionNumeric.INTEGER_TYPE) {
                    branchNumeric.setMaxLong(Long.MAX_VALUE);
                    branchNumeric.setMinLong(Long.MIN_VALUE);
                } else {
                    branchNumeric.setMaxDouble(Double.MAX_VALUE);
                    branchNumeric.setMinDouble(-Double.MAX_VALUE);
                }
                branchNumeric.setQuestionNo(questionNo);
                branch.addBranchCondition(branchNumeric);
                break;
            }
            case Question.QUESTION_MULTIPLE: { // multiple choice
                QuestionMultiple multipleQuestion = (QuestionMultiple) question;
                BranchMultiple branchMultipleChoice = new BranchMultiple();
                // Multiple choice conditions start with branch type 2, while the rating, matrix
                // and dropdown cases set 0. The option array holds one false entry per choice of
                // the question.
                branchMultipleChoice.setBranchType(2);
                boolean[] options = new boolean[multipleQuestion.getOptionCount()];
                branchMultipleChoice.setOptions(options);
                branchMultipleChoice.setQuestionNo(questionNo);
                branch.addBranchCondition(branchMultipleChoice);
                break;
            }
            case Question.QUESTION_MATRIX: { // matrix
                QuestionMatrix matrixQuestion = (QuestionMatrix) question;
                BranchMatrix branchMatrix = new BranchMatrix();
                branchMatrix.setBranchType(0);
                int rows = matrixQuestion.getRowCount();
                int cols = matrixQuestion.getColumnCount();
                // The array is indexed column first: a question with 3 rows and 2 columns gets
                // boolean[2][3]. saveBranch sizes its matrix the same way.
                branchMatrix.setMatrix(new boolean[cols][rows]);
                branchMatrix.setQuestionNo(questionNo);
                branch.addBranchCondition(branchMatrix);
                break;
            }
            case Question.QUESTION_DROPDOWN: { // dropdown
                BranchDropdown dropdown = new BranchDropdown();
                dropdown.setBranchType(0);
                ArrayList selectedValues = new ArrayList();
                selectedValues.add(EMPTY_LIST);
                dropdown.setSelectedValues(selectedValues);
                dropdown.setQuestionNo(questionNo);
                branch.addBranchCondition(dropdown);
                break;
            }
        }

        // The form's title overwrites the stored one, or the untitled text does when the form's
        // title is empty, so creating a condition also renames the branch.
        if (Utilities.isNullOrEmpty(form.getBranchTitle())) {
            branch.setBranchTitle(Utilities.getMessage("global.untitled", userLanguage));
        } else {
            branch.setBranchTitle(form.getBranchTitle());
        }

        // Flags the changed branch on the survey. deleteCondition and saveBranch finish with the
        // same call.
        survey.setBranchFlag(branch, true);
        
        JSONObject result = com.bridalix.survey.view.json.JsonUtil.createResultObject(
                                                               0, null, null);
        out.print(result.toJSONString());
    }

    /**
     * Returns the type and the condition HTML of a given question.
     * 
     */
    public void getConditionInfo(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        User2 user = ActionUtil.getUser(req);
        String userLanguage = ActionUtil.getUserLanguage(req);
        BranchingForm form = (BranchingForm) f;
        log.debug("User " + user.getLogin() + " ajax request: BranchingActionAjax.getConditionInfo()");
        PrintWriter out = res.getWriter();
        long surveyId = Util.getRequestLongValue(req, SURVEY_ID, 0);
        int questionNo = Util.getRequestIntValue(req, QUESTION_NO, 0);
        
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        JSONObject result = com.bridalix.survey.view.json.JsonUtil.createResultObject(
                                                                  0, null, null);
        Question question = survey.getQuestionAt(questionNo);
        // The form is switched to edit mode and filled for this question, with 0 for the two
        // following arguments. Only the first bean is read, so populateBranchingForm must leave at
        // least one bean in the list.
        form.setIsEdit(true);
        BranchingAction.populateBranchingForm(survey, form, questionNo, 0, 0, user);
        BranchingFormBean bfb = (BranchingFormBean) form.getBranchingFormBeans().get(0);
        // Only the HTML fragment and the type code are sent here, not any stored selection.
        // Multiple choice and dropdown questions also report whether more than one answer may be
        // chosen.
        switch (question.getQuestionType()) {
            case Question.QUESTION_RATING: { // rating
                result.put(CONDITION_HTML, BranchingHTMLUtils.getRating(bfb));
                result.put(QUESTION_TYPE, new Integer(1));
                break;
            }
            case Question.QUESTION_NUMERIC: { // numeric
                // A numeric question adds NUMERIC_TYPE to tell integer from decimal questions, and
                // its HTML fragment is built in the user's language.
                QuestionNumeric numericQuestion = (QuestionNumeric) question;
                String type = "";
                if (numericQuestion.getNumericType() == QuestionNumeric.INTEGER_TYPE) {
                    type = "integer";
                    result.put(NUMERIC_TYPE, type);
                } else {
                    type = "decimal";
                    result.put(NUMERIC_TYPE, type);
                }
                result.put(CONDITION_HTML, BranchingHTMLUtils.getNumeric(bfb, userLanguage));
                result.put(QUESTION_TYPE, new Integer(2));
                break;
            }
            case Question.QUESTION_MULTIPLE: { // multiple choice
                QuestionMultiple multipleQuestion = (QuestionMultiple) question;
                result.put(CONDITION_HTML, BranchingHTMLUtils.getMultiple(bfb, bfb.getOptions()));
                result.put(QUESTION_TYPE, new Integer(3));
                result.put(MULTIPLE_ON, new Boolean(multipleQuestion.getMultipleOn()));
                break;
            }
            case Question.QUESTION_MATRIX: { // matrix
                result.put(CONDITION_HTML, BranchingHTMLUtils.getMatrix(bfb,
                           bfb.getCells(), bfb.getGroups()));
                result.put(QUESTION_TYPE, new Integer(4));
                break;
            }
            case Question.QUESTION_DROPDOWN: { // dropdown
                QuestionDropdown dropdownQuestion = (QuestionDropdown) question;
                result.put(CONDITION_HTML, BranchingHTMLUtils.getDropdown(bfb));
                result.put(QUESTION_TYPE, new Integer(5));
                result.put(MULTIPLE_ON, new Boolean(dropdownQuestion.getDropdown().getMultipleOn()));
                break;
            }
        }
        out.print(result.toJSONString());
    }

    /**
     * Gets a branch with all the information necessary to redraw an existing branch.
     * 
     */
    @SuppressWarnings("unchecked")
    public void getBranch(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        User2 user = ActionUtil.getUser(req);
        String userLanguage = ActionUtil.getUserLanguage(req);
        BranchingForm form = (BranchingForm) f;
        log.debug("User " + user.getLogin() + " ajax request: BranchingActionAjax.getBranch()");
        PrintWriter out = res.getWriter();
        long surveyId = Util.getRequestLongValue(req, SURVEY_ID, 0);
        long branchId = Util.getRequestLongValue(req, BRANCH_ID, 0);
        
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // The question count bounds the filter array built below.
        int surveyQuestionCount = survey.getQuestionCount();
        Branch branch = survey.getBranchById(branchId);
        // The stored branch's title is replaced by the request's title before it is echoed back.
        // Without a request title it is kept, falling back to the localized untitled text only if
        // it is empty.
        if (Utilities.isNullOrEmpty(form.getBranchTitle())) {
            if (Utilities.isNullOrEmpty(branch.getBranchTitle())) {
                branch.setBranchTitle(Utilities.getMessage("global.untitled", userLanguage));
            }
        } else {
            branch.setBranchTitle(form.getBranchTitle());
        }
        
        JSONObject result = com.bridalix.survey.view.json.JsonUtil.createResultObject(
                                                                       0, null, null);
        // Echoes the ids from the request, not values read back from the branch.
        result.put(BRANCH_ID, new Long(branchId));
        result.put(SURVEY_ID, new Long(surveyId));
        result.put(BRANCH_TITLE, new String(branch.getBranchTitle()));
        result.put(READABLE_FORMULA, new String(branch.getReadableFormula()));
        result.put(FORMULA_TYPE, new Integer(branch.getFormulaType()));
        result.put(LAST_QUESTION_NO, new Integer(branch.getLastQuestionNo()));
        // Only actionType is written here; no redirectType key goes into the result, although
        // saveBranch reads one.
        result.put(ACTION_TYPE, new Integer(branch.getActionType()));
        result.put(REDIRECT_ADDRESS, branch.getRedirectAddress());
        // One boolean per question, for question numbers 1 through the survey's question count, so
        // array index 0 stands for question 1. A five-question survey gives a five-entry array.
        JSONArray filterArray = new JSONArray();
        for (int i = 1; i <= surveyQuestionCount; i++) {
            filterArray.add(new Boolean(branch.getFilterValue(i)));
        }
        result.put(FILTER, filterArray);

        JSONArray conditionsArray = new JSONArray();
        form.setIsEdit(true);
        // The form is filled in edit mode for this branch, with 1 as question number. The bean at
        // index i below is used for condition i, so the beans must come in the branch's condition
        // order.
        BranchingAction.populateBranchingForm(survey, form, 1, branchId, 0, user);
        int conditionsCount = branch.getConditions().size();
        for (int i = 0; i < conditionsCount; i++) {
            JSONObject obj = new JSONObject();

            Condition condition = branch.getBranchCondition(i);
            // Question number, branch type and formula id are the common fields that saveBranch
            // reads back. The condition id is sent alongside them for the client.
            obj.put(CONDITION_ID, new Long(condition.getBranchConditionId()));
            obj.put(QUESTION_NO, new Integer(condition.getQuestionNo()));
            obj.put(BRANCH_TYPE, new Integer(condition.getBranchType()));
            obj.put(FORMULA_ID, condition.getFormulaId());

            // The question's kind, not the condition's own class, selects the case, and the
            // condition is then cast to the class that matches that kind.
            Question question = survey.getQuestionAt(condition.getQuestionNo());
            BranchingFormBean bfb = (BranchingFormBean) form.getBranchingFormBeans().get(i);
            switch (question.getQuestionType()) {
                case Question.QUESTION_RATING: { // rating
                    // The stored option flags go out as a JSON boolean array, next to the redrawn
                    // rating HTML.
                    obj.put(RATING,
                            com.bridalix.survey.view.json.JsonUtil.booleanArrayToJson(((BranchRating) condition).getOptions()));
                    obj.put(RATING_HTML, BranchingHTMLUtils.getRating(bfb));
                    break;
                }
                case Question.QUESTION_NUMERIC: { // numeric
                    QuestionNumeric numericQuestion = (QuestionNumeric) question;
                    BranchNumeric branchNumeric = (BranchNumeric) condition;
                    // Bounds are sent as longs or as doubles according to the question's numeric
                    // type. A condition fresh from createCondition on an integer question sends
                    // Long.MIN_VALUE and Long.MAX_VALUE.
                    if (numericQuestion.getNumericType() == QuestionNumeric.INTEGER_TYPE) {
                        obj.put(NUMERIC_MIN, new Long(branchNumeric.getMinLong()));
                        obj.put(NUMERIC_MAX, new Long(branchNumeric.getMaxLong()));
                        obj.put(NUMERIC_TYPE, "integer");
                    } else {
                        obj.put(NUMERIC_MIN, new Double(branchNumeric.getMinDouble()));
                        obj.put(NUMERIC_MAX, new Double(branchNumeric.getMaxDouble()));
                        obj.put(NUMERIC_TYPE, "decimal");
                    }
                    break;
                }
                case Question.QUESTION_MULTIPLE: { // multiple choice
                    QuestionMultiple multipleQuestion = (QuestionMultiple) question;
                    obj.put(MULTIPLE,
                            com.bridalix.survey.view.json.JsonUtil.booleanArrayToJson(((BranchMultiple) condition).getOptions()));
                    obj.put(MULTIPLE_ON, new Boolean(multipleQuestion.getMultipleOn()));
                    obj.put(MULTIPLE_HTML, BranchingHTMLUtils.getMultiple(bfb, bfb.getOptions()));
                    break;
                }
                case Question.QUESTION_MATRIX: { // matrix
                    BranchMatrix branchMatrix = (BranchMatrix) condition;
                    JSONArray matrixArray = new JSONArray();
                    // Each first-index entry of the matrix, one per column as createCondition
                    // builds it, becomes a nested JSON array. The result is a list of lists in the
                    // order saveBranch reads it back.
                    boolean[][] mat = branchMatrix.getMatrix();
                    for (int j = 0; j < mat.length; j++) {
                    	matrixArray.add(com.bridalix.survey.view.json.JsonUtil.booleanArrayToJson(mat[j]));
                    }
                    obj.put(MATRIX, matrixArray);
                    obj.put(MATRIX_HTML, BranchingHTMLUtils.getMatrix(bfb,
                            bfb.getCells(), bfb.getGroups()));
                    break;
                }
                case Question.QUESTION_DROPDOWN: { // dropdown
                    QuestionDropdown dropdownQuestion = (QuestionDropdown) question;
                    BranchDropdown branchDropdown = (BranchDropdown) condition;
                    // The selected values list is put into the result as it is; a new condition
                    // still holds the EMPTY_LIST placeholder.
                    obj.put(DROPDOWN, branchDropdown.getSelectedValues());
                    obj.put(MULTIPLE_ON, new Boolean(dropdownQuestion.getDropdown().getMultipleOn()));
                    obj.put(DROPDOWN_HTML, BranchingHTMLUtils.getDropdown(bfb));
                    break;
                }
            }
            conditionsArray.add(obj);
        }
        result.put(CONDITIONS, conditionsArray);
        out.print(result.toJSONString());
    }

    /**
     * Deletes a given condition.
     * 
     */
    public void deleteCondition(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        User2 user = ActionUtil.getUser(req);
        log.debug("User " + user.getLogin() + " ajax request: BranchingActionAjax.deleteCondition()");
        PrintWriter out = res.getWriter();
        long surveyId = Util.getRequestLongValue(req, SURVEY_ID, 0);
        long branchId = Util.getRequestLongValue(req, BRANCH_ID, 0);
        // The condition to delete is named by the branchConditionId parameter, whose key has no
        // constant above.
        long branchConditionId = Util.getRequestLongValue(req, "branchConditionId", 0);
        int questionNo = Util.getRequestIntValue(req, QUESTION_NO, 0);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        Branch branch = survey.getBranchById(branchId);
        Question question = survey.getQuestionAt(questionNo);
        // maps the question type to the condition type
        int questionType = 0;
        // The codes here are 1 rating, 2 multiple choice, 3 numeric, 4 dropdown, 5 matrix, which
        // is not the order getConditionInfo reports. A question of any other kind leaves 0.
        switch (question.getQuestionType()) {
            case Question.QUESTION_RATING: {
                questionType = 1;
                break;
            }
            case Question.QUESTION_NUMERIC: {
                questionType = 3;
                break;
            }
            case Question.QUESTION_MULTIPLE: {
                questionType = 2;
                break;
            }
            case Question.QUESTION_MATRIX: {
                questionType = 5;
                break;
            }
            case Question.QUESTION_DROPDOWN: {
                questionType = 4;
                break;
            }
        }
        // removeCondition receives both the condition id and the kind code worked out above.
        branch.removeCondition(branchConditionId, questionType);
        survey.setBranchFlag(branch, true);
        JSONObject result = com.bridalix.survey.view.json.JsonUtil.createResultObject(
                                                                 0, null, null);
        out.print(result.toJSONString());
    }

    /**
     * Saves the branch sent as JSON in the request.
     * 
     */
    public void saveBranch(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse res)
            throws IOException, org.json.simple.parser.ParseException {
        User2 user = ActionUtil.getUser(req);
        String userLanguage = ActionUtil.getUserLanguage(req);
        log.debug("User " + user.getLogin() + " ajax request: BranchingActionAjax.saveBranch()");
        PrintWriter out = res.getWriter();
        
        // retrieving request parameters
        String rawJson = req.getParameter("branch");
        // The whole branch arrives as one JSON text in the branch parameter. A parse error
        // propagates as the declared ParseException before anything is printed to the response.
        JSONParser p = new JSONParser();
        JSONObject branchDTO = (JSONObject) p.parse(rawJson);

        // Absent fields take defaults: ids 0, the localized untitled title, formula a, action and
        // redirect type 0, and a null redirect address.
        long branchId = com.bridalix.survey.view.json.JsonUtil.getLong(branchDTO, BRANCH_ID, 0);
        SurveyProxy survey = SurveyManager2.getSurvey(user, com.bridalix.survey.view.json.JsonUtil.getLong(branchDTO, SURVEY_ID, 0));
        String branchTitle = com.bridalix.survey.view.json.JsonUtil.getString(branchDTO, BRANCH_TITLE, Utilities.getMessage("global.untitled",
                                                               userLanguage));
        String formula = com.bridalix.survey.view.json.JsonUtil.getString(branchDTO, READABLE_FORMULA, "a");
        int actionType = com.bridalix.survey.view.json.JsonUtil.getInt(branchDTO, ACTION_TYPE, 0);
        int redirectType = com.bridalix.survey.view.json.JsonUtil.getInt(branchDTO, REDIRECT_TYPE, 0);
        String redirectAddress = com.bridalix.survey.view.json.JsonUtil.getString(branchDTO, REDIRECT_ADDRESS, null);
        JSONArray filter = (JSONArray) branchDTO.get(FILTER);
        JSONArray conditions = (JSONArray) branchDTO.get(CONDITIONS);

        // starting to create a new branch object from request parameters
        Branch branch = new Branch();
        branch.setBranchId(branchId);
        branch.setBranchTitle(branchTitle);
        branch.setReadableFormula(formula);
        // Three stored action values come from two inputs. actionType 0 gives 0; any other
        // actionType gives 1 when redirectType is 0 and 2 otherwise, so actionType 1 with
        // redirectType 3 stores 2.
        if (actionType == 0) {
            branch.setActionType(0);
        } else if (redirectType == 0) {
            branch.setActionType(1);
        } else {
            branch.setActionType(2);
        }
        branch.setRedirectAddress(redirectAddress);
        // This filter array lists question numbers, and each one listed is switched on; [3, 5]
        // turns on the filters of questions 3 and 5. It is not the one-boolean-per-question array
        // that getBranch sends.
        for (int i = 1; i <= filter.size(); i++) {
            branch.setFilterValue(((Number) filter.get(i - 1)).intValue(), true);
        }
        
        // creating branch conditions
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = null;
            
            JSONObject conditionObj = (JSONObject) conditions.get(i);
            int qNo = com.bridalix.survey.view.json.JsonUtil.getInt(conditionObj, QUESTION_NO, 0);
            // The question number decides which condition class is built, as in createCondition.
            // Formula id defaults to a and branch type to 0.
            Question question = survey.getQuestionAt(qNo);
            String formulaId = com.bridalix.survey.view.json.JsonUtil.getString(conditionObj, FORMULA_ID, "a");
            int branchType = com.bridalix.survey.view.json.JsonUtil.getInt(conditionObj, BRANCH_TYPE, 0);
            
            switch (question.getQuestionType()) {
                case Question.QUESTION_RATING: { // rating
                    BranchRating branchRating = new BranchRating();
                    QuestionRating ratingQuestion = (QuestionRating) question;
                    JSONArray rating = (JSONArray) conditionObj.get(RATING);
                    // when showNA is set, the last element of the rating
                    // array holds the "not applicable" selection
                    boolean[] options =
                        new boolean[ratingQuestion.getRatingStartLevel() + 
                                    ((ratingQuestion.getShowNA())? 
                                     (rating.size() - 1) :
                                     rating.size())];
                    // options is sized as the start level plus the number of level flags, leaving
                    // out the last flag when showNA is set, and slots below the start level stay
                    // false. With start level 1, showNA set and six flags, options has 1 + 5 = 6
                    // slots; slots 1 to 5 take rating[0] to rating[4], and rating[5] becomes the
                    // none-selected flag.
                    for (int j = ratingQuestion.getRatingStartLevel();
                            j < options.length; j++) {
                        options[j] = ((Boolean) rating.get(j - ratingQuestion.getRatingStartLevel())).booleanValue();
                    }
                    branchRating.setOptions(options);
                    if (ratingQuestion.getShowNA()) {
                        branchRating.setNoneSelected(((Boolean) rating.get(rating.size() - 1)).booleanValue());
                    }
                    // The start level is stored next to the array whose first slots it leaves
                    // unused.
                    branchRating.setRatingStartLevel(ratingQuestion.getRatingStartLevel());
                    condition = branchRating;
                    break;
                }
                case Question.QUESTION_NUMERIC: { // numeric
                    BranchNumeric branchNumeric = new BranchNumeric();
                    QuestionNumeric numericQuestion = (QuestionNumeric) question;
                    // Only the pair of bounds that matches the numeric type is set, and a missing
                    // bound defaults to 0.
                    if (numericQuestion.getNumericType() == QuestionNumeric.INTEGER_TYPE) {
                        branchNumeric.setMaxLong(com.bridalix.survey.view.json.JsonUtil.getLong(conditionObj, NUMERIC_MAX, 0));
                        branchNumeric.setMinLong(com.bridalix.survey.view.json.JsonUtil.getLong(conditionObj, NUMERIC_MIN, 0));
                    } else {
                        branchNumeric.setMaxDouble(com.bridalix.survey.view.json.JsonUtil.getDouble(conditionObj, NUMERIC_MAX, 0));
                        branchNumeric.setMinDouble(com.bridalix.survey.view.json.JsonUtil.getDouble(conditionObj, NUMERIC_MIN, 0));
                    }
                    condition = branchNumeric;
                    break;
                }
                case Question.QUESTION_MULTIPLE: { // multiple choice
                    BranchMultiple branchMultipleChoice = new BranchMultiple();
                    JSONArray multiple = (JSONArray) conditionObj.get(MULTIPLE);
                    // One flag per JSON entry; the array length comes from the client, not from
                    // the question's option count.
                    boolean[] options = new boolean[multiple.size()];
                    for (int j = 0; j < multiple.size(); j++) {
                        options[j] = ((Boolean) multiple.get(j)).booleanValue();
                    }
                    branchMultipleChoice.setOptions(options);
                    condition = branchMultipleChoice;
                    break;
                }
                case Question.QUESTION_MATRIX: { // matrix
                    BranchMatrix branchMatrix = new BranchMatrix();
                    QuestionMatrix matrixQuestion = (QuestionMatrix) question;
                    int rows = matrixQuestion.getRowCount();
                    int cols = matrixQuestion.getColumnCount();
                    // Sized from the question as column count by row count. The JSON is read as
                    // mat[j][k], with j over the outer arrays, so each outer array fills one
                    // first-index entry, the same layout getBranch writes.
                    boolean[][] mat = new boolean[cols][rows];
                    
                    JSONArray matrixArray = (JSONArray) conditionObj.get(MATRIX);
                    for (int j = 0; j < matrixArray.size(); j++) {
                        JSONArray rowArray = (JSONArray) matrixArray.get(j);
                        for (int k = 0; k < rowArray.size(); k++) {
                            mat[j][k] = ((Boolean) rowArray.get(k)).booleanValue();
                        }
                    }
                    branchMatrix.setMatrix(mat);
                    condition = branchMatrix;
                    break;
                }
                case Question.QUESTION_DROPDOWN: { // dropdown
                    BranchDropdown branchDropdown = new BranchDropdown();
                    JSONArray dropdown = (JSONArray) conditionObj.get(DROPDOWN);
                    // The values are copied in order into a new list sized to the client's array.
                    ArrayList selectedValues = new ArrayList(dropdown.size());
                    for (int j = 0; j < dropdown.size(); j++) {
                        selectedValues.add(dropdown.get(j));
                    }
                    branchDropdown.setSelectedValues(selectedValues);
                    condition = branchDropdown;
                    break;
                }
            }
            // Fields shared by every kind are set after the switch, so each case builds only the
            // kind-specific part.
            condition.setQuestionNo(qNo);
            condition.setFormulaId(formulaId);
            condition.setBranchType(branchType);
            branch.addBranchCondition(condition);
        }
        
        // Hands the rebuilt branch, carrying the request's branch id, to the survey; the same call
        // ends createCondition and deleteCondition.
        survey.setBranchFlag(branch, true);

        JSONObject result = com.bridalix.survey.view.json.JsonUtil.createResultObject(
                                                                0, null, null);
        out.print(result.toJSONString());
    }

    /**
     * Checks the formula, for example, whether it is correctly formed.
     * 
     */
    public void checkFormulaValidity(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        User2 user = ActionUtil.getUser(req);
        log.debug("User " + user.getLogin() + " ajax request: BranchingActionAjax.checkFormulaValidity()");
        PrintWriter out = res.getWriter();
        // Only the formula text is read, and it defaults to a.
        String uiFormula = Util.getRequestStringValue(req, READABLE_FORMULA, "a");

        // After lowercasing, the words become JEP's boolean operators, so a AND (b OR NOT c)
        // becomes a && (b || ! c). The replacements match those letter sequences anywhere in the
        // text.
        uiFormula = new String(uiFormula.toLowerCase()).replaceAll("and", "&&").replaceAll("or", "||").replaceAll("not", "!");
        JEP parser = new JEP();
        // A copy with its operators and parentheses turned into commas is split to find the
        // operand names. For the example above, the pieces that hold a name are a, b and c.
        String codedFormula = new String(uiFormula).replaceAll("&&", ",").replaceAll("\\|\\|", ",").replaceAll("!", ",").replaceAll("\\(", ",").replaceAll("\\)", ",");
        String[] formulaElements = codedFormula.split(",");
        for (int i = 0; i < formulaElements.length; i++) {
            if (!Utilities.isNullOrEmpty(formulaElements[i])) {
                // Each non-empty piece, trimmed, is declared as a variable with the value false,
                // so parsing checks the form of the formula rather than failing on undeclared
                // names.
                parser.addVariable(formulaElements[i].trim(), new Boolean(false));
            }
        }
        // Result code 0 means the formula parsed and 2 means JEP rejected it. The formula is only
        // parsed here, never evaluated or saved.
        try {
            parser.parse(uiFormula);
            JSONObject result = com.bridalix.survey.view.json.JsonUtil.createResultObject(
                                                                     0, null, null);
            out.print(result.toJSONString());
        } catch (ParseException e) {
            JSONObject result = com.bridalix.survey.view.json.JsonUtil.createResultObject(
                                                                     2, null, null);
            out.print(result.toJSONString());
        }
    }
}
