package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.ValidatorMatrix;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Action class for handling requests made regarding question matrix groups.
 */
public class QuestionMatrixGroupAction extends SurveyModifyAction
{
    /** Action mapping name for the 'add cell group'-screen. */
    public static final String GROUP_ADD_SCREEN = "groupAdd";

    /** Action mapping name for the 'edit cell group'-screen. */
    public static final String GROUP_EDIT_SCREEN = "groupEdit";

    /** The number of heading rows in the matrix. */
    private static final int HEADING_ROWS = 2;

    /**
     * Overridden to check that the user is authorized to access this action and to lock the survey
     * before the request is dispatched.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        // Check that matrix group editing is allowed:
        User2 user = ActionUtil.getUser(request);
        QuestionMatrixGroupForm actionForm = (QuestionMatrixGroupForm) form;
        // Set before the checks below, so any screen they return for this form already uses the
        // simple layout.
        actionForm.setIsSimpleLayout(true);
        
        ActionForward fwd = checkModifySurveyByContentType(mapping, actionForm, request, response, actionForm.getSurveyId(), false);
        if (fwd != null)
            return fwd;
        // Group editing also needs plugin feature 34, and this is checked only after the survey
        // modify check has passed.
        if (AccessControl.hasPluginFeatureAccess(user, 34) == false)
        {
            log.info(getLogStartText(user) + "does not have feature access to edit question screens");
            return prepareNoAccessPage(mapping, request, response, actionForm);
        }
        
        // Set the current user's branching state.
        SurveyProxy survey = SurveyManager2.getSurvey(user, actionForm.getSurveyId());
        // The lock is taken before dispatching, so every handler below runs with the survey
        // locked; requests refused above never take it.
        survey.acquireLock();
        ActionUtil.updateBranchingState(user, survey);

        return super.execute(mapping, form, request, response);
    }

    /**
     * Shows the 'add cell group'-screen when no method is given.
     */
    protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        return viewAddGroup(mapping, form, request, response);
    }

    /** 
     * Prepares the 'add cell group'-screen.
     */
    public ActionForward viewAddGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        QuestionMatrixGroupForm actionForm = (QuestionMatrixGroupForm) form;
        String localeLang = user.getPreferences().getLanguage();

        long surveyId = actionForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        int qno = actionForm.getQuestionNo();
        QuestionMatrix group = (QuestionMatrix) survey.getQuestionAt(qno);

        // Initialize the form.
        prepareForm(user, actionForm, survey, group, localeLang);

        if (log.isInfoEnabled())
        {
            log.info(  getLogStartText(user) 
                     + "goes to 'create cell group'- screen for question "
                     + qno + " in survey " + survey.getSurveyName() + "' (id " + surveyId + ")");
        }
        return prepareForward(mapping, request, GROUP_ADD_SCREEN);
    }

    /** 
     * Prepares the 'edit cell group'-screen.
     */
    public ActionForward viewEditGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        QuestionMatrixGroupForm actionForm = (QuestionMatrixGroupForm) form;
        String localeLang = user.getPreferences().getLanguage();

        // Get the survey.
        long surveyId = actionForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Get the group.
        int questionNo = actionForm.getQuestionNo();
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);
        long groupId = actionForm.getGroupId();
        // Precondition: the form's group id names a group of this matrix, since the group is used
        // below without a check.
        QuestionMatrixGroup group = matrix.getGroup(groupId);

        // Initialize the form.
        prepareForm(user, actionForm, survey, matrix, localeLang);
        // Copy properties from the group to the form:
        actionForm.setGroupType(group.getGroupType());
        actionForm.setGroupName(group.getGroupName());
        actionForm.setHeading(Util.getEncodedString(group.getHeading()));
        actionForm.setBgcolor(group.getBackgroundColor());
        actionForm.setRowRotationOn(group.getRowRotationOn());
        // Translate to 1-based indeces.
        actionForm.setStartx(group.getStartx() + 1);
        actionForm.setStarty(group.getStarty() + 1);
        actionForm.setEndx(group.getEndx() + 1);
        actionForm.setEndy(group.getEndy() + 1);
        // Rebuilds the group's cell data from the matrix cells; prepareForm had cleared the data
        // var to "".
        actionForm.setDataVar(group.encodeCells(matrix.getCells()));
        actionForm.setCellTypesString(matrix.getCellTypesString());
        
        // Check if the grouping has min and max number of choices defined
        ValidatorMatrix validator = (ValidatorMatrix) matrix.findValidatorByTarget(groupId, 4);
        if (validator != null)
        {
            // The stored limit is a long and is narrowed to int for the form.
            actionForm.setGroupMin((int) validator.getLongValue1());
            actionForm.setGroupMinError(Util.getEncodedString(validator.getErrorMessage()));
        }
        validator = (ValidatorMatrix) matrix.findValidatorByTarget(groupId, 5);
        if (validator != null)
        {
            actionForm.setGroupMax((int) validator.getLongValue1());
            actionForm.setGroupMaxError(Util.getEncodedString(validator.getErrorMessage()));
        }

        if (log.isInfoEnabled())
        {
            log.info(  getLogStartText(user) + "goes to edit cell group '" + group.getGroupName()
                     + "' in question " + questionNo + " in survey " + survey.getSurveyName()
                     + "' (id " + surveyId + ")");
        }
        return prepareForward(mapping, request, GROUP_EDIT_SCREEN);
    }

    /** 
     * Adds the group, and shows a confirmation screen.
     */
    public ActionForward addGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        QuestionMatrixGroupForm actionForm = (QuestionMatrixGroupForm) form;
       
        String localeLang = user.getPreferences().getLanguage();

        long surveyId = actionForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        int qno = actionForm.getQuestionNo();
        QuestionMatrix group = (QuestionMatrix) survey.getQuestionAt(qno);

        // Validate the new properties of the group.
        ActionMessages errors = validateGroup(actionForm, group, localeLang);
        if (fieldErrorsExist(errors))
        {
            // Show the screen again with the errors.
            setDefaultErrorMessages(actionForm, localeLang);
            // On errors the same screen is shown again. Missing min/max messages are refilled with
            // defaults, and populateSuperForm does nothing in this action.
            populateSuperForm(mapping, actionForm, request, response, -1);
            return prepareForward(mapping, request, GROUP_ADD_SCREEN, null, errors);
        }

        saveGroup(actionForm, survey, group);

        if (log.isInfoEnabled())
        {
            log.info(  getLogStartText(user) 
                     + "has added cell group '" + actionForm.getGroupName() 
                     + "' in question " + qno + " in survey " + survey.getSurveyName()
                     + "' (id " + surveyId + ")");
        }
        // The script runs in the popup: it makes the opener submit 'refreshQuestion' and then
        // closes the window.
        return prepareConfirmSavedWithClose(mapping, request, 
                                            "opener.submitForm('refreshQuestion'); window.close()",
                                            "global.confirm.changesSaved");
    }
    
    /** 
     * Edits a group, and shows a confirmation screen.
     */
    public ActionForward editGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        QuestionMatrixGroupForm actionForm = (QuestionMatrixGroupForm) form;
       
        String localeLang = user.getPreferences().getLanguage();

        long surveyId = actionForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        int qno = actionForm.getQuestionNo();
        QuestionMatrix group = (QuestionMatrix) survey.getQuestionAt(qno);

        // Validate the new properties of the group.
        ActionMessages errors = validateGroup(actionForm, group, localeLang);
        if (fieldErrorsExist(errors))
        {
            // Show the screen again with the errors.
            setDefaultErrorMessages(actionForm, localeLang);
            populateSuperForm(mapping, actionForm, request, response, -1);
            return prepareForward(mapping, request, GROUP_EDIT_SCREEN, null, errors);
        }

        // The properties seem to be ok. Apply them and save the survey:
        QuestionMatrixGroup existingGroup = group.getGroup(actionForm.getGroupId());
        // The extent passed here is read from the group as stored (0-based), before saveGroup
        // applies the form's coordinates.
        ActionUtil.resetRadioCells(survey, group, 
                existingGroup.getStartx(), existingGroup.getStarty(), existingGroup.getEndx(), existingGroup.getEndy());
        saveGroup(actionForm, survey, group);

        if (log.isInfoEnabled())
        {
            log.info(  getLogStartText(user) + "has updated cell group '" + actionForm.getGroupName()
                     + "' in question " + qno + " in survey " + survey.getSurveyName()
                     + "' (id " + surveyId + ")");
        }
        return prepareConfirmSavedWithClose(mapping, request, 
                                            "opener.submitForm('refreshQuestion'); window.close()",
                                            "global.confirm.changesSaved");
    }

    /** 
     * Does nothing, this action does not need to populate the form.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, 
                                     HttpServletRequest request, HttpServletResponse response, int page)
    {
        // We don't need to bother with the form in this action.
    }

    /** 
     * Stores the new properties in the group and saves them in the survey.
     */
    private void saveGroup(QuestionMatrixGroupForm form, SurveyProxy survey, QuestionMatrix group)
    {
        // Change index to 0-based.
        int sx = form.getStartx() - 1;
        // Form coordinates are 1-based and inclusive: a group from column 2 to 3 in the form
        // becomes sx 1, ex 2 and covers two columns.
        int sy = form.getStarty() - 1;
        int ex = form.getEndx() - 1;
        int ey = form.getEndy() - 1;
        int type = form.getGroupType();
        QuestionMatrixGroup newGroup = null;

        // A positive group id means the form edits an existing group, which is rebuilt here with
        // the same id; 0 adds a new group to the matrix.
        if (form.getGroupId() > 0)  // Just edit an old group.
            newGroup = new QuestionMatrixGroup(sx, sy, ex, ey, form.getGroupId());
        else  // Add a new group to survey /question.
            newGroup = survey.addMatrixGroup(group, sx, sy, ex, ey);

        newGroup.setGroupName(form.getGroupName());
        newGroup.setGroupType(type);
        newGroup.setBackgroundColor(Util.removeHtmlCharacters( form.getBgcolor() ));     
        newGroup.setRowRotationOn(form.getRowRotationOn());

        // Only a group starting in the heading rows gets a heading.
        if (sy < HEADING_ROWS)
            newGroup.setHeading(form.getHeading());

        // Only group types 1, 2 and 3 store the whole data var on the group; types 4 and 5 spread
        // it over the cells below.
        if (type == 1 || 
            type == 2 || 
            type == 3)
        {
            newGroup.setDataVar(form.getDataVar());
        }
        
        survey.setMatrixGroupFlag(group, newGroup, false);
        
        // Group types 2 and 4 give their cells type 3, and every other group type gives type 4;
        // type 5 never applies it.
        int cellType = 4;
        if (type == 4 || type == 2)
            cellType = 3;

        // Add / clear the cells as needed.
        String[] cells = form.getDataVar().split("#@");
        // The cell index advances in row-major order, including positions that are skipped, so
        // entry ci always matches the cell's place in the group. For a 2x2 group starting at
        // column 1, row 0, entries 0..3 go to (1,0), (2,0), (1,1), (2,1). If there are fewer
        // entries than cells, the remaining cells get no data var here.
        int ci =-1;
        for(int y=sy; y<=ey; y++)
        {
            for(int x=sx; x<=ex; x++)
            {
                ci++;
                // Create a new cell if one doesn't exist, except for group type 5,
                // where only the existing cells are kept so that we don't loose the id.
                QuestionMatrixCell cell = group.getCell(x, y);
                // Group type 5 only touches positions that already hold a cell, so positions
                // without one stay empty.
                if (  cell != null 
                      || type != 5) {
                    // For every type but 5, a missing cell is created, and an existing cell loses
                    // its validators before it is changed.
                    if (cell == null)
                        cell = new QuestionMatrixCell();
                    else
                    {
                        // Clear validators associated with this cell, unless the group type is 5.
                        if (type != 5)
                            group.deleteValidators(x, y);
                    }
                    // Do not change the type of an open ended cell.
                    if (cell == null || (cell.getType() != QuestionMatrixCell.LABEL &&
                                         cell.getType() != QuestionMatrixCell.IMAGE))
                    {
                	    // For group types 4 and 5 use the matching element of the
                	    // cell data var array.
                        if ((type == 4
                             || type == 5)
                            && ci < cells.length)
                        {
                            cell.setDataVar(cells[ci]);
                        }
                        
                        // For group type 5, a checkbox cell is cleared first.
                        if (type == 5)
                        {
                            // The cell removed here is the same object that is set again by the
                            // call below.
                            if (cell != null && cell.getType() == QuestionMatrixCell.RADIO)
                            {
                                survey.setMatrixCell(group, null, x, y);
                            }
                        }
                        else
                        {
                            // Cells of type 1 or 8 never reach this point, so they keep their type
                            // whatever the group type.
                            cell.setType(cellType);
                        }
                        survey.setMatrixCell(group, cell, x, y);
                    }
                }
            }
        }

        // Add a custom validator for minimum/maximum number of select.
        // If min/max is not specified - remove the validators.
        syncMinMaxRules(form, group, newGroup.getGroupId(), type);
        
        survey.setQuestionChecked((Question) group, form.getQuestionNo());
        group.hasDuplicateCellIds();
    }

    /** 
     * Validates the given group information.
     */
    private ActionMessages validateGroup(QuestionMatrixGroupForm form, QuestionMatrix group, String localeLang)
    {
        ActionMessages errors = new ActionMessages();

        if (Utilities.isNullOrEmpty(form.getGroupName()) == true)
            addFieldErrorKeyParam(errors, "global.error.requiredInput", "matrix.group.groupName", "groupName", localeLang);
        
        int sx = form.getStartx() - 1;
        int sy = form.getStarty() - 1;
        int ex = form.getEndx() - 1;
        int ey = form.getEndy() - 1;
                
        // Rejects coordinates outside the matrix: with 5 columns, an end column of 5 (ex 4) passes
        // and 6 (ex 5) fails. Overlap with other groups is tested only once the coordinates are in
        // range.
        if (   sx < 0 || sy < 0 || ex < sx || ey < sy 
            || ex >= group.getColumnCount() || ey >= group.getRowCount())
            addFieldError(errors, "matrix.group.error.invalidCells", "startx");
        else if (group.intersectsGroup(sx, sy, ex, ey, form.getGroupId()))
            addFieldError(errors, "matrix.group.intersection", "startx");

        // check if min is required
        if (form.getGroupMin() > 0)
        {
            // A min above 0 needs an error message. The defaults fill only null fields, so a
            // message submitted as an empty string fails here.
            if (Utilities.isNullOrEmpty(form.getGroupMinError()))
                addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", 
                        "question.validation.selectAllowed", QuestionMatrixGroupForm.FIELD_MIN_ERROR, localeLang);
        }
        // check whether max is required and is valid
        if (form.getGroupType() == 4 && form.getGroupMax() > 0)
        {
            if (Utilities.isNullOrEmpty(form.getGroupMaxError()))
            {
                addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", 
                        "question.validation.selectRequired", QuestionMatrixGroupForm.FIELD_MAX_ERROR, localeLang);
            }
            // min value must not be greater than max value
            if (form.getGroupMin() > form.getGroupMax())
            {
                // Compared only when a max is set for a type 4 group; a max of 0 means no upper
                // limit, so any min is accepted.
                addFieldError(errors, "question.error.maxSelectionsLessThanMin", QuestionMatrixGroupForm.FIELD_MIN);
            }
        }
        
        return errors;
    }


    /** 
     * Init the form for the group add or edit page.
     */
    private void prepareForm(User2 user, QuestionMatrixGroupForm form, 
                             SurveyProxy survey, QuestionMatrix q, String localeLang)
    {
        form.setMatrixColCount(q.getColumnCount());
        form.setMatrixRowCount(q.getRowCount());
        // Clears heading and data var so the add screen starts blank; viewEditGroup sets them from
        // the group afterwards.
        form.setHeading("");
        setDefaultErrorMessages(form, localeLang);
        form.setConfirmExit(true);
        form.setDataVar("");
        form.setCellTypesString(q.getCellTypesString());
        form.setPipingEnabled(Util.isPipingEnabled(survey));
    }

    /** 
     * Sets default error messages if the form doesn't already have them.
     */
    private void setDefaultErrorMessages(QuestionMatrixGroupForm form, String localeLang)
    {
        // Only null messages are replaced; an empty message kept from a submission stays empty and
        // still fails validation.
        if (form.getGroupMinError() == null)
            form.setGroupMinError(Util.getEncodedMessage("matrix.defaultErrorMessage.minSelections", localeLang));
        if (form.getGroupMaxError() == null)
            form.setGroupMaxError(Util.getEncodedMessage("matrix.defaultErrorMessage.maxSelections", localeLang));
    }

    /** 
     * Applies min and max rules to the question matrix group.
     */
    private void syncMinMaxRules(QuestionMatrixGroupForm form, QuestionMatrix group, long groupId, int groupType)
    {
        ValidatorMatrix validator = (ValidatorMatrix) group.findValidatorByTarget(groupId, 4);
        boolean exists = validator != null;
        // A min of 0 or less means no rule: an existing min validator is removed and none is
        // created.
        boolean needs = form.getGroupMin() > 0;
        
        if (exists && !needs)
            group.removeValidator(validator);
        
        if (needs)
        {
            if (!exists)
            {
                // The second argument matches the kind looked up above, which viewEditGroup reads
                // back as the group minimum; kind 5 below is read back as the maximum.
                validator = new ValidatorMatrix(5, 4);
                group.addValidator(validator);
            }
            validator.setLongValue1(form.getGroupMin());
            // The target is set again on an existing validator too, tying it to this group's id;
            // for a new group that id comes from addMatrixGroup's result.
            validator.setLongTargetIndex(groupId);
            validator.setErrorMessage(form.getGroupMinError());
        }
        
        // Create or remove the max- validator
        validator = (ValidatorMatrix) group.findValidatorByTarget(groupId, 5);
        exists = validator != null;
        // The max rule is kept only for group type 4, so changing a group to another type drops
        // its max validator even when a max is still entered.
        needs = form.getGroupMax() > 0 && groupType == 4;
        if (exists && !needs)
            group.removeValidator(validator);
        if (needs)
        {
            if (!exists)
            {
                validator = new ValidatorMatrix(5, 5);
                group.addValidator(validator);
            }
            validator.setLongValue1(form.getGroupMax());
            validator.setLongTargetIndex(groupId);
            validator.setErrorMessage(form.getGroupMaxError());
        }
    }
}
