/*
 * Lets an admin add or edit a rectangular group of cells inside a matrix question of a survey.
 * execute runs the content-modification check and a feature access check, then starts the survey
 * and initialises a draft before handing the request to the superclass, which picks one of the
 * handler methods here. The view methods fill the form through prepareForm. addGroup and editGroup
 * first run validateGroup and re-show their own screen when it reports errors; otherwise saveGroup
 * writes the region, the cells and the min/max conditions, and the user is redirected. The form
 * holds 1-based coordinates and the question model 0-based ones, so every read and write shifts by
 * one.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.MatrixRuleValidator;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Action controller for defining and modifying question matrix groups. 
 */
public class QuestionMatrixGroupAction extends SurveyModifyAction {

    public static final String GROUP_ADD_SCREEN="groupAdd";
    public static final String GROUP_EDIT_SCREEN="groupEdit";

    /** The number of rows used for headings in the matrix. */
    private static final int HEADING_ROWS = 2;

    public QuestionMatrixGroupAction() {
	super();
    }
    /**
     * The order is fixed: a non-null forward from the modification check ends the request at once.
     * Users without feature access are logged and sent to the tertiary forward before any survey
     * is loaded. Only after both checks pass is the survey started and a draft set up, ahead of
     * whichever handler the superclass dispatches to.
     */
    public ActionForward execute (ActionMapping mapping, ActionForm f,
                                  HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
            User user = AdminViewUtils.getCurrentUser(request);
            QuestionMatrixGroupForm form = (QuestionMatrixGroupForm)f;
            // Set before any early return, so every forward, including the refusal paths, sees the
            // simple layout flag.
            form.setIsSimpleLayout(true);

	    // need to check for content modification before editing matrix question 
            ActionForward fwd = checkModifySurveyByContentType(mapping, form, request, response, form.getSurveyId(), false);
            if ( fwd != null ) {
                return fwd;
            }

            if (!AccessControl.hasFeatureAccess(user, 34)) {
                AppLog.info(buildUserLabel(user)+StringTable.stringTable.I(411295));
                return forwardTertiary(mapping, request, response, form);
            }
            Survey survey = SurveyManager.getSurvey(user, form.getSurveyId());
            survey.start();
	    AdminViewUtils.initNewDraft(user, survey);
	    return super.execute(mapping, f, request, response);
	}

    /**
     * A request that names no handler method gets the add screen.
     */
    protected ActionForward unspecified(ActionMapping mapping,
					ActionForm form,
					HttpServletRequest request,
					HttpServletResponse response) throws Exception {
	return viewAddGroup(mapping, form, request, response);
    }

    /**
     * View the UI for adding a new group.
     */
    public ActionForward viewAddGroup(ActionMapping mapping,
				      ActionForm f,
				      HttpServletRequest request,
				      HttpServletResponse response)
	throws Exception {
            // Loads the survey and question from the ids in the form. The cast fails with a
            // ClassCastException if the numbered question is not a MatrixQuestion.
            User user = AdminViewUtils.getCurrentUser(request);
            QuestionMatrixGroupForm form = (QuestionMatrixGroupForm)f;
            String localeStr = user.getUserInfo().getLanguage();    
            long surveyId = form.getSurveyId();
            Survey survey = SurveyManager.getSurvey(user, surveyId);
            int questionNo = form.getQuestionNo();
            MatrixQuestion question = (MatrixQuestion)survey.getQuestion(questionNo);
            prepareForm(user, form, survey, question, localeStr);
            // The log text is only built when info logging is on, which skips the string
            // concatenation otherwise.
            if ( AppLog.isInfoEnabled()){
                AppLog.info(buildUserLabel(user)
                                +StringTable.stringTable.I(412077)+questionNo+StringTable.stringTable.I(146032)+survey.getSessionOwner()+StringTable.stringTable.I(402707)+surveyId+StringTable.stringTable.I(336143));
            }
            return forwardTo(mapping, request, StringTable.stringTable.I(412019));
        }

    /**
     * View the UI for modify an existing group.
     */
    public ActionForward viewEditGroup(ActionMapping mapping,
				       ActionForm f,
				       HttpServletRequest request,
				       HttpServletResponse response)
	throws Exception {
            User user = AdminViewUtils.getCurrentUser(request);
            QuestionMatrixGroupForm form = (QuestionMatrixGroupForm)f;
            String localeStr = user.getUserInfo().getLanguage();            
            long surveyId = form.getSurveyId();
            Survey survey = SurveyManager.getSurvey(user, surveyId);
            int questionNo = form.getQuestionNo();
            MatrixQuestion question = (MatrixQuestion)survey.getQuestion(questionNo);
            long groupId = form.getGroupId();
            QuestionMatrixGroup group = question.getGroup(groupId);
            // prepareForm blanks the heading and fills default error texts, so it has to run
            // before the group's own values are copied in; calling it afterwards would wipe the
            // stored heading.
            prepareForm(user, form, survey, question, localeStr);

            form.setGroupType(group.getGroupType());
            form.setGroupName(group.getGroupName());
            form.setHeading(Util.getEncodedString(group.getHeading()));        
            form.setBgcolor(group.getBackColor());
            // QuestionMatrixGroup is 0-based. Our UI is 1-based.
            form.setStartx(group.getStartx()+1);
            form.setStarty(group.getStarty()+1);
            form.setEndx(group.getEndx()+1);
            form.setEndy(group.getEndy()+1);
            // Min and max limits are separate conditions found by group id with kinds 4 and 5. A
            // missing one leaves that form value and its error text as prepareForm left them, and
            // the stored limit is cast down to int.
            MatrixRuleValidator cc = (MatrixRuleValidator)question.findGroupCondition(groupId, 
                    4);
            if ( cc != null ) {
                form.setGroupMin((int)cc.getLimit());                
                form.setGroupMinError(Util.getEncodedString(cc.getErrorMessage()));
            }
            cc = (MatrixRuleValidator)question.findGroupCondition(groupId, 
                    5);
            if ( cc != null ) {
                form.setGroupMax((int)cc.getLimit());
                form.setGroupMaxError(Util.getEncodedString(cc.getErrorMessage()));
            }
            if ( AppLog.isInfoEnabled()){
                AppLog.info(buildUserLabel(user)
                                +StringTable.stringTable.I(412051)+group.getGroupName()+StringTable.stringTable.I(411951)+questionNo+StringTable.stringTable.I(146032)+survey.getSessionOwner()+StringTable.stringTable.I(402707)+surveyId+StringTable.stringTable.I(336143));
            }
            return forwardTo(mapping, request, StringTable.stringTable.I(411916));
        }

    /**
     * Validate and add a group to the survey.
     */
    public ActionForward addGroup(
            ActionMapping mapping, 
            ActionForm f,
            HttpServletRequest request, 
            HttpServletResponse response)
    throws Exception 
    {
        User user = AdminViewUtils.getCurrentUser(request);
        QuestionMatrixGroupForm form = (QuestionMatrixGroupForm)f;
        String localeStr = user.getUserInfo().getLanguage();
        long surveyId = form.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        int questionNo = form.getQuestionNo();
        MatrixQuestion question = (MatrixQuestion)survey.getQuestion(questionNo);
        // All validation errors are collected at once. On failure the null error texts are
        // refilled and the add screen is shown again with the user's input; only a valid form
        // reaches saveGroup.
        ActionMessages errors = validateGroup(form, question, localeStr);
        if ( hasAnyMessages(errors) ) {
            setDefaultErrorMessages(form, localeStr);
            populateSuperForm(mapping, form, request, response, -1);
            return forwardWithMessages(mapping, request, StringTable.stringTable.I(412019), null, errors);
        }
    
        saveGroup(form, survey, question);

        if ( AppLog.isInfoEnabled()){
            AppLog.info(buildUserLabel(user)
                            +StringTable.stringTable.I(412028)+form.getGroupName()+StringTable.stringTable.I(411951)+questionNo+StringTable.stringTable.I(146032)+survey.getSessionOwner()+StringTable.stringTable.I(402707)+surveyId+StringTable.stringTable.I(336143));
        }
        // A redirect rather than a forward follows the save, so reloading the result page does not
        // post the group again.
        return createRedirectWithFlags(mapping, request, 
                StringTable.stringTable.I(411966), 
                StringTable.stringTable.I(407715)); 
    }

    /**
     * Validate and modify an existing group of the survey.
     */
    public ActionForward editGroup(ActionMapping mapping, ActionForm f,
				   HttpServletRequest request, HttpServletResponse response) throws Exception {
            User user = AdminViewUtils.getCurrentUser(request);
            QuestionMatrixGroupForm form = (QuestionMatrixGroupForm)f;
            String localeStr = user.getUserInfo().getLanguage();	    
            long surveyId = form.getSurveyId();
            Survey survey = SurveyManager.getSurvey(user, surveyId);            
            int questionNo = form.getQuestionNo();
            MatrixQuestion question = (MatrixQuestion)survey.getQuestion(questionNo);
            ActionMessages errors = validateGroup(form, question, localeStr);

            if ( hasAnyMessages(errors) ) {
                setDefaultErrorMessages(form, localeStr);
                populateSuperForm(mapping, form, request, response, -1);
                return forwardWithMessages(mapping, request, StringTable.stringTable.I(411916), null, errors);
            }
            // The group is read with its old coordinates before saveGroup replaces it. The old
            // region's cells must be marked first, because after the save only the new coordinates
            // are known.
            QuestionMatrixGroup group = question.getGroup(form.getGroupId());
            // Restore input flags for the cells of the group's old region.
            AdminViewUtils.markInputCells(survey, question, group.getStartx(), group.getStarty(), group.getEndx(), group.getEndy());        
            saveGroup(form, survey, question);

            if ( AppLog.isInfoEnabled()){
                AppLog.info(buildUserLabel(user)
                                +StringTable.stringTable.I(411926)+form.getGroupName()+StringTable.stringTable.I(411951)+questionNo+StringTable.stringTable.I(146032)+survey.getSessionOwner()+StringTable.stringTable.I(402707)+surveyId+StringTable.stringTable.I(336143));
            }
            return createRedirectWithFlags(mapping, request, 
                    StringTable.stringTable.I(411966), 
                    StringTable.stringTable.I(407715));        
        }

    /**
     * Left empty, so the calls on the error paths of addGroup and editGroup do nothing in this
     * action.
     */
    protected void populateSuperForm(ActionMapping mapping,
				     AdminActionForm form,
				     HttpServletRequest request,
				     HttpServletResponse response,
				     int index)
	throws Exception {
    }
    
    /**
     * Save a group.
     */
    private void saveGroup(QuestionMatrixGroupForm form, 
                                 Survey survey,
                                 MatrixQuestion question)
            throws Exception {
            // QuestionMatrixGroup is base 0, whereas our UI base 1.
            int startx = form.getStartx()-1;
            int starty = form.getStarty()-1;
            int endx = form.getEndx()-1;
            int endy = form.getEndy()-1;
            int type = form.getGroupType();
            
            QuestionMatrixGroup group = null;
            // A positive group id means an edit: a new group object with the same id and the new
            // bounds replaces the old one. Otherwise the survey creates the region and returns the
            // group, whose id is then used for the conditions.
            if (form.getGroupId() > 0) {
                group = new QuestionMatrixGroup (startx, starty, endx, endy, form.getGroupId());
            }
            else {
                group = survey.setGridRegionChecked(question, startx, starty, endx, endy);
            }
            group.setGroupName(form.getGroupName());
            group.setGroupType(type);
            group.setBackColor(Util.removeHtmlCharacters(form.getBgcolor()));
            // The heading is kept only when the group starts in one of the heading rows. Example:
            // form starty 2 becomes 1, which is below 2, so the heading is stored; form starty 3
            // becomes 2, so it is dropped.
            if (starty < HEADING_ROWS) {
                group.setHeading(form.getHeading());
            }
            survey.setMatrixGroupChecked(question, group);
            
            // Group type 5 only marks its input cells; other types convert the cells.
            if ( type == 5) {
                AdminViewUtils.markInputCells(survey, question, startx, starty, endx, endy);        
            }
            else {
                // Cell type 4 is the default; group types 4 and 2 use cell type 3 instead.
                int matrix_cell_type = 4;
                if ( type == 4 ||
                        type == 2) {
                    matrix_cell_type = 3;        
                }

                // Both bounds are inclusive. Example: x from 1 to 2 and y from 0 to 0 visits two
                // cells.
                for (int i=startx; i<=endx; i++) {
                    for (int j=starty; j<=endy; j++ ) {
                        QuestionMatrixCell cell = question.getCell(i, j);
                        // Cells already of type 1 or 8 are left as they are. Empty positions get a
                        // new cell. Other cells have their items deleted before the type change,
                        // so items of the old type do not stay attached.
                        boolean isSameType = (cell == null) ? false:
                                            (cell.getType() == 1 || 
                                            cell.getType() == 8);
                        if ( !isSameType ) {
                            if ( cell == null ) {
                                cell = new QuestionMatrixCell();
                            }
                            else {
                                question.deleteItemsAt(i, j);
                            }
                            cell.changeType(matrix_cell_type);
                            survey.setMatrixCell(question, cell, i, j);
                        }
                    }		
                }
            }

            // The answer is set only after all cell changes, and the conditions use the group's
            // id, which for a new group comes from setGridRegionChecked.
            survey.setAnswer((Question) question, form.getQuestionNo());
            // Set the min and max answers
            saveGroupConditions(form, question, group.getQuestionMatrixGroupId(), type);

            question.setSurveyId(form.getSurveyId());
            question.refresh();
    }
    
    
    private ActionMessages validateGroup(QuestionMatrixGroupForm form, 
                           MatrixQuestion question, 
                           String localeStr) {
        // Errors are gathered rather than returned at the first one, so the user sees every
        // problem in one pass.
        ActionMessages errors = new ActionMessages();
        // Validate group data.
        if (Utilities.isNullOrEmpty(form.getGroupName())) {
            addUtilisedMessage(errors, 
                    StringTable.stringTable.I(389472), 
                    StringTable.stringTable.I(411641), 
                    StringTable.stringTable.I(411664), 
                    localeStr);
        }
                
        int startx = form.getStartx()-1; // The form is 1 base. The app is 0 based
        int starty = form.getStarty()-1; 
        int endx = form.getEndx()-1; 
        int endy = form.getEndy()-1; 
                
        // Example: in a matrix 3 columns wide, form endx 4 becomes 3, which is not below the
        // width, so it is rejected. Because of the else, overlap is only checked once the
        // rectangle itself is within bounds and not reversed.
        if (endx < startx || endy < starty || startx < 0 || starty < 0 || 
                endx >= question.getWidth() || endy >= question.getHeight()) {
            addReversedMessage(errors, StringTable.stringTable.I(411674), StringTable.stringTable.I(411706));
        }
        else if (question.overlapsGroup(startx, starty, endx, endy, form.getGroupId())) {
            addReversedMessage(errors, StringTable.stringTable.I(411713), StringTable.stringTable.I(411706));
        }
        
        // Any positive minimum needs an error text. A minimum of zero or less means no minimum,
        // and then no text is required.
        if ( form.getGroupMin() > 0 ) {
            if( Utilities.isNullOrEmpty(form.getGroupMinError()) ) {
                addUtilisedMessage(errors, 
                        StringTable.stringTable.I(411739), 
                        StringTable.stringTable.I(411770), 
                        StringTable.stringTable.I(411804),
                        localeStr);
            }
        }
        // Maximum checks apply only to group type 4, the same rule saveGroupConditions uses to
        // keep a maximum.
        if ( form.getGroupType() == 4 && form.getGroupMax() > 0 ) {
            if( Utilities.isNullOrEmpty(form.getGroupMaxError()) ) {
                addUtilisedMessage(errors, 
                        StringTable.stringTable.I(411739), 
                        StringTable.stringTable.I(411818), 
                        StringTable.stringTable.I(411853),
                        localeStr);
            }
        }
        // A max of zero means no upper limit, so min 3 with max 0 passes, while min 3 with max 2
        // on type 4 is rejected.
        if ( form.getGroupType() == 4 && 
                form.getGroupMax() > 0   && 
                form.getGroupMin() > form.getGroupMax() ) {
            addReversedMessage(errors, StringTable.stringTable.I(411867), StringTable.stringTable.I(411907));
        }        
        return errors;
    }    
        
    /**
     * Fill the form with the matrix size and default values.
     */
    private void prepareForm(User user, QuestionMatrixGroupForm form,
                                   Survey survey,
                                   MatrixQuestion question, 
                                   String localeStr)
    {
        // The matrix size is sent so the page can present the valid coordinate range.
        form.setMatrixColCount(question.getWidth());
        form.setMatrixRowCount(question.getHeight());
        
        form.setHeading("");
        setDefaultErrorMessages(form, localeStr);        
        form.setConfirmExit(true);
        form.setPipingEnabled(Util.isPipingEnabled(survey));
    }


    /**
     * Only null texts are replaced, so an empty or user-edited message survives a redisplay after
     * a validation error.
     */
    private void setDefaultErrorMessages(QuestionMatrixGroupForm form, String localeStr) {
        if ( form.getGroupMinError() == null ) {
            form.setGroupMinError(Util.getEncodedMessage(StringTable.stringTable.I(411559), localeStr));
        }
        if ( form.getGroupMaxError() == null ) {
            form.setGroupMaxError(Util.getEncodedMessage(StringTable.stringTable.I(411600), localeStr));    
        }
    }
    
    /**
     * Brings the question's min and max conditions for the group in line with the form. Example:
     * an existing min condition with form min 0 is removed; form min 2 with none existing creates
     * a validator, adds it, then sets limit, group id and message.
     */
    private void saveGroupConditions(QuestionMatrixGroupForm form, 
                        MatrixQuestion question, 
                        long groupId,
                        int type) {
        // Set minimum number of answers required (if applicable)
        MatrixRuleValidator cc = (MatrixRuleValidator) question.findGroupCondition(groupId, 
                4);
        boolean hasMinSet = cc != null;
        boolean mustHaveMinSet = form.getGroupMin() > 0;
        // If want to set any minimum answers, create a
        // new condition object and add it to the question.
        if ( hasMinSet &&  !mustHaveMinSet ) {
            question.removeCondition(cc);
        }
        if ( mustHaveMinSet ) {
            if ( !hasMinSet) {
                cc = new MatrixRuleValidator(
                        5, 
                        4);
                question.addCondition(cc);
            }
            cc.setLimit(form.getGroupMin());
            cc.setGroupId(groupId);
            cc.setErrorMessage(form.getGroupMinError());
        }
        // Set maximum number of answers required (if applicable)
        cc = (MatrixRuleValidator)question.findGroupCondition(groupId, 
                5);
        boolean hasMaxSet = cc != null;
        // A max is kept only for type 4 with a positive value, so switching a group to another
        // type removes its old max condition.
        boolean mustHaveMaxSet =  (form.getGroupMax() > 0) && 
                                    type == 4;
        // If want to set any maximum answers, create a
        // new condition object and add it to the question.
        if ( hasMaxSet &&  !mustHaveMaxSet ) {
            question.removeCondition(cc);
        }
        if ( mustHaveMaxSet ) {
            if ( !hasMaxSet) {
                cc = new MatrixRuleValidator(
                    5, 
                    5);
                question.addCondition(cc);
            }
            cc.setLimit(form.getGroupMax());
            cc.setGroupId(groupId);
            cc.setErrorMessage(form.getGroupMaxError());
        }      
    }
}
