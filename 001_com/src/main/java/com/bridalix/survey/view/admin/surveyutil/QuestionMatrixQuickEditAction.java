/*
 * Struts action for quick-editing a rectangular block of cells in a matrix question. execute sends
 * every request through the survey modify check and a feature access check before it hands control
 * to the parent's execute. viewEditCells builds one bean per selected cell from the stored matrix.
 * editCells rebuilds the beans from the posted fields and validates them with add; it then either
 * re-shows the form with messages or writes each cell back through saveCells and redirects. Both
 * paths call append first, which clamps the selection to the matrix and puts the bean grid on the
 * form for the later steps.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class QuestionMatrixQuickEditAction extends SurveyModifyAction {

    public static final String QUICK_EDIT_SCREEN = "quickEdit";

    
    /**
     * @throws Exception
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {
        
        User user = AdminViewUtils.getCurrentUser(request);
        QuestionMatrixQuickEditForm qform = (QuestionMatrixQuickEditForm) form;
        // The flag is set before any check runs, so every early forward below already carries the
        // simple layout.
        qform.setIsSimpleLayout(true);

        Survey survey;

        // pre-checks
        ActionForward fwd = checkModifySurveyByContentType(mapping, qform, request, response, qform.getSurveyId(), false);
        // A non-null forward from the check ends the request here, before the feature check and
        // before the survey is loaded.
        if (fwd != null) return fwd;

        // Access is checked against a fixed feature id. A user without it is logged at info level
        // and sent to the tertiary forward, so the parent's execute is never reached.
        if (!AccessControl.hasFeatureAccess(user, 34)) {
            if (AppLog.isInfoEnabled()) {
                String user_label = buildUserLabel(user);
                AppLog.info(user_label + I.I_2.I(411295));
            }
            return forwardTertiary(mapping, request, response, qform);
        }

        survey = SurveyManager.getSurvey(user, qform.getSurveyId());
        survey.start();
        AdminViewUtils.hasBranching(user, survey);

        // Control gets here only when both checks pass and the survey has been loaded and started.
        return super.execute(mapping, form, request, response);
    }
    
    /**
     * Shows the form for the selected cells. append, called with parseform false, fills the beans
     * from the cells stored in the question; the dropdown list and piping flag are then set on the
     * form before forwarding.
     */
    public ActionForward viewEditCells(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        User        user      = AdminViewUtils.getCurrentUser(request);
        QuestionMatrixQuickEditForm qform     = (QuestionMatrixQuickEditForm) form;
        long        surveyId;
        MatrixQuestion  question;
        Survey      survey;
        int         parent_qno;
        String      language;

        // initialization
        language  = user.getUserInfo().getLanguage();
        surveyId  = qform.getSurveyId();
        survey    = SurveyManager.getSurvey(user, surveyId);
        parent_qno = qform.getQuestionNo();
        // The question at this number is cast to MatrixQuestion, so the form's questionNo must
        // name a matrix question or the cast throws ClassCastException.
        question  = (MatrixQuestion) survey.getQuestion(parent_qno);
        
        append(qform, request, question, language, false);
        // This is the private overload that loads the dropdown choices, not the Struts execute
        // above.
        execute(qform, user, language);
        
        // is piping enabled?
        qform.setPipingEnabled(Util.isPipingEnabled(survey));

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(user) + I.I_2.I(411249) + parent_qno + I.I_2.I(411199) + survey.getSessionOwner() +
                I.I_2.I(402707) + surveyId + I.I_2.I(336143));
        }

        return forwardTo(mapping, request, I.I_2.I(411134));
    }
    
    /**
     * Saves the posted cells. append, called with parseform true, rebuilds the beans from the
     * request so add can validate them. Any message sends the user back to the same forward as
     * viewEditCells with the posted values kept and nothing saved; otherwise every bean is written
     * into the question and the browser is redirected.
     */
    public ActionForward editCells(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        User        user      = AdminViewUtils.getCurrentUser(request);
        QuestionMatrixQuickEditForm qform     = (QuestionMatrixQuickEditForm) form;
        long        surveyId;
        MatrixQuestion  question;
        Survey      survey;
        int         parent_qno;
        String      language;

        // initialization
        language  = user.getUserInfo().getLanguage();
        surveyId  = qform.getSurveyId();
        survey    = SurveyManager.getSurvey(user, surveyId);
        parent_qno = qform.getQuestionNo();
        question  = (MatrixQuestion) survey.getQuestion(parent_qno);
        
        append(qform, request, question, language, true);
        
        ActionMessages messages = add(qform, language);
        if (hasAnyMessages(messages)) {
            // The dropdown list is loaded again because the re-shown form needs it just as
            // viewEditCells does.
            execute(qform, user, language);
            populateSuperForm(mapping, qform, request, response, -1);
            return forwardWithMessages(mapping, request, I.I_2.I(411134), null, messages);
        }
        else {
            // saveCells changes the cells of the question fetched above, and the changed question
            // is then passed to survey.setAnswer under the same number.
            saveCells(qform, user, survey, question, language);
            survey.setAnswer((Question) question, parent_qno);
            if (AppLog.isInfoEnabled()) {
                AppLog.info(buildUserLabel(user) + I.I_2.I(411144) + parent_qno + I.I_2.I(411199) + survey.getSessionOwner() +
                    I.I_2.I(402707) + surveyId + I.I_2.I(336143));
            }
        }

        return createRedirectWithFlags(mapping, request, I.I_2.I(411212), I.I_2.I(407715));
    }

    /* (non-Javadoc)
     * @see com.bridalix.survey.view.admin.survey.SurveyModifyAction#populateSuperForm(org.apache.struts.action.ActionMapping, com.bridalix.survey.view.admin.AdminActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int)
     */
    protected void populateSuperForm(
        ActionMapping mapping,
        AdminActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        int index)
        throws Exception {
        
        
    }

    /**
     * Saves the edited cells of the form into the matrix question
     * @param qform
     * @param user
     * @param survey
     * @param mq
     * @param language
     * @throws Exception
     */
    private void saveCells(QuestionMatrixQuickEditForm qform, User user, Survey survey, MatrixQuestion mq, String language) throws Exception {

        QuestionMatrixCell[][]      cells;
        QuestionMatrixQuickEditBean[][] beans;
        QuestionMatrixQuickEditBean bean;
        QuestionMatrixCell          cell;
        QuestionValidator           validator;

        // cells is indexed [column][row] by absolute position, while beans is indexed by offset
        // within the selection. Each bean carries its absolute column and row, and that is what
        // links the two grids.
        cells = mq.getCells();
        beans = qform.getCellRows();

        // save each cell
        for (int i = 0; i < beans.length; i++) {
            // The inner bound is taken from the first column of beans; append allocates every
            // column with the same length.
            for (int j = 0; j < beans[0].length; j++) {
                bean = beans[i][j];
                cell = cells[bean.getColPos()][bean.getRowPos()];
                // With no stored cell and an empty type there is nothing to clear, so the position
                // is skipped; any other type starts from a new cell.
                if (cell == null) {
                    if (bean.getType() == QuestionMatrixUtils.TYPE_EMPTY) {
                        continue;
                    }
                    else {
                        cell = new QuestionMatrixCell();
                    }
                }
                
                // set common fields
                cell.setName(bean.getName());

                boolean removeCurValidator = false;
                boolean addsValidator = false;
                
                // set type and type-specific fields   
                switch (bean.getType()) {
                    case QuestionMatrixUtils.TYPE_EMPTY:
                        // Clearing the variable makes setMatrixCell store null at this position.
                        // removeCurValidator stays false, so deleteItemsAt is not called for a
                        // cleared cell.
                        cell = null;
                        break;
                    
                    case QuestionMatrixUtils.TYPE_LABEL:
                        removeCurValidator = cell.changeType(1);
                        cell.setLabel(bean.getLabel());
                        break;
                        
                    case QuestionMatrixUtils.TYPE_DROPDOWN:
                        removeCurValidator = cell.changeType(2);
                        // The dropdown is fetched in full by the id posted for this cell; add has
                        // already rejected an id of 0 for dropdown cells.
                        Dropdown ddf = SurveyResourceService.getInstance().getDropdownFull(user, bean.getDropdownId());
                        cell.setDropdown((Dropdown)ddf.clone());
                        break;
                        
                    case QuestionMatrixUtils.TYPE_CHECKBOX:
                        removeCurValidator = cell.changeType(3);
                        break;
                        
                    case QuestionMatrixUtils.TYPE_RADIO:
                        removeCurValidator = cell.changeType(4);
                        break;
                    
                    case QuestionMatrixUtils.TYPE_TEXT:
                        removeCurValidator = cell.changeType(5);
                        break;

                    case QuestionMatrixUtils.TYPE_NUMERIC_INT:
                        removeCurValidator = cell.changeType(6);
                        // Only the two numeric types set addsValidator, so only they get the
                        // default validator after the cell is saved.
                        addsValidator = true;
                        break;
                        
                    case QuestionMatrixUtils.TYPE_NUMERIC_DEC:
                        removeCurValidator = cell.changeType(7);
                        addsValidator = true;
                        break;
                        
                    case QuestionMatrixUtils.TYPE_IMAGE:
                        removeCurValidator = cell.changeType(8);
                        // Image cells keep the image in the cell's label field, and changeType in
                        // this class reads it back from there.
                        cell.setLabel(bean.getImage());
                }
                
                // remove validator from previous answer if type changed
                if (removeCurValidator) {
                    mq.deleteItemsAt(bean.getColPos(), bean.getRowPos());
                }
                
                // save cell
                survey.setMatrixCell(mq, cell, bean.getColPos(), bean.getRowPos());
                
                // add default validator for numeric cells
               if (addsValidator) {
                   // default message for validator
                   validator = new QuestionValidator(1, 3);
                   validator.setMessage(Utilities.localize(I.I_2.I(411101), language));
                   
                   // The validator is tied to the cell by the same absolute column and row the
                   // cell was saved at.
                   validator.setColumn(bean.getColPos());
                   validator.setRow(bean.getRowPos());
                   mq.addValidator(validator);     
               }
            }
            
            mq.hasDuplicateIds();
        }
        
    }
    
    
    /**
     * Validates the posted beans without touching the question. A dropdown cell needs a dropdown
     * id other than 0, an image cell needs a non-empty image, and other types are not checked.
     * Each failure becomes a property message keyed by that bean's own field name, with the cell
     * shown by 1-based position; for example, the bean at column 2, row 0 is reported as 3 and 1.
     */
    private ActionMessages add(QuestionMatrixQuickEditForm qform, String language) {
        ActionMessages messages;
        QuestionMatrixQuickEditBean[][] beans;
        QuestionMatrixQuickEditBean bean;
        
        beans = qform.getCellRows();
        
        messages = new ActionMessages();

        for (int i = 0; i < beans.length; i++) {
            for (int j = 0; j < beans[0].length; j++) {
                bean = beans[i][j];
                int type = bean.getType();
                String cellLabel;

                switch (type) {
                    case QuestionMatrixUtils.TYPE_DROPDOWN:
                        if (bean.getDropdownId() == 0L) {
                            cellLabel = Utilities.localize(I.I_2.I(362448), language) + I.I_2.I(411098) + (bean.getColPos() + 1) + I.I_2.I(186523) + (bean.getRowPos() + 1) + I.I_2.I(186521);
                            addPropertyMessage(messages, I.I_2.I(389472), (Object) cellLabel, bean.getFieldName_dropdown());
                        }
                        break;
                        
                    case QuestionMatrixUtils.TYPE_IMAGE:
                        if (Utilities.isNullOrEmpty(bean.getImage())) {
                            cellLabel = Utilities.localize(I.I_2.I(362422), language) + I.I_2.I(411098) + (bean.getColPos() + 1) + I.I_2.I(186523) + (bean.getRowPos() + 1) + I.I_2.I(186521);
                            addPropertyMessage(messages, I.I_2.I(389472), (Object) cellLabel, bean.getFieldName_image());
                        }
                }

            }
        }
        
        return messages;
    }
    
    /**
     * Clamps the requested column and row range to the matrix, writes the clamped range back to
     * the form, and builds one bean per cell in it, indexed [column offset][row offset]. Beans
     * come from the request when parseform is true and from the stored cells otherwise. Both paths
     * then get the same field names and the types allowed by the cell's group.
     */
    private void append(QuestionMatrixQuickEditForm qform, HttpServletRequest request, MatrixQuestion question, String language, boolean parseform) {
        
        QuestionMatrixCell[][]  cells;
        QuestionMatrixQuickEditBean[][] beans;
        QuestionMatrixCell      cell = null;
        QuestionMatrixQuickEditBean bean;

        // initialize cells
        cells = question.getCells();

        // limit the selection to the cells of the matrix
        int rowCount = cells.length > 0 && cells[0] != null ? cells[0].length : 0;
        int fromCol  = Math.max(0, qform.getFromCol());
        int toCol    = Math.min(qform.getToCol(), cells.length - 1);
        int fromRow  = Math.max(0, qform.getFromRow());
        int toRow    = Math.min(qform.getToRow(), rowCount - 1);
        qform.setFromCol(fromCol);
        qform.setToCol(toCol);
        qform.setFromRow(fromRow);
        qform.setToRow(toRow);

        // Example: a matrix of 4 columns by 3 rows, with fromCol -1, toCol 10 and fromRow and
        // toRow both 1, clamps to columns 0..3 and row 1. colCount is then 4, rowSpan is 1 and
        // beans is 4 by 1. A range given backwards yields 0 here and an empty grid.
        int colCount = toCol >= fromCol ? toCol - fromCol + 1 : 0;
        int rowSpan  = toRow >= fromRow ? toRow - fromRow + 1 : 0;
        beans = new QuestionMatrixQuickEditBean[colCount][rowSpan];   
        
        int ii = 0;
        for (int i = fromCol; i <= toCol; i++) {
            int jj = 0;
            for (int j = fromRow; j <= toRow; j++) {
                cell = null;

                if (parseform) {
                    bean = checkModifySurveyByContentType(request, i, j);
                }
                else {
                    bean = changeType(cells[i][j], i, j);
                }
            
                // Field names join a prefix with the column and row through the same calls
                // checkModifySurveyByContentType uses to read them, so each posted input maps back
                // to its cell.
                bean.setFieldName_type(I.I_2.I(411068) + i + I.I_2.I(340611) + j);
                bean.setFieldName_label(I.I_2.I(411080) + i + I.I_2.I(340611) + j);
                bean.setFieldName_name(I.I_2.I(411074) + i + I.I_2.I(340611) + j);
                bean.setFieldName_image(I.I_2.I(411087) + i + I.I_2.I(340611) + j);
                bean.setFieldName_dropdown(I.I_2.I(411094) + i + I.I_2.I(340611) + j);

                // The offered types depend on the group that holds this cell; getAllowedTypes
                // gives the general set when there is no group.
                bean.setAllowedCellTypes(clone(QuestionMatrixUtils.getAllowedTypes(question.findGroup(i, j)), language));
                
                // jj counts up within a column and ii moves on once per column, so positions in
                // beans are offsets from fromCol and fromRow.
                beans[ii][jj++] = bean;
            }
            ii++;
        }
        qform.setCellRows(beans);
    }
    
    /**
     * Builds a display bean from a stored cell. A null cell becomes TYPE_EMPTY; otherwise the type
     * comes from getViewType and only the HTML-encoded name, label or image is filled, so the raw
     * fields keep the constructor's empty strings. Label and image cells both read
     * cell.getLabel(), since saveCells keeps the image there.
     */
    private QuestionMatrixQuickEditBean changeType(QuestionMatrixCell cell, int i, int j) {
        QuestionMatrixQuickEditBean bean;
        
        bean = new QuestionMatrixQuickEditBean(i, j);
        if (cell == null) {
            bean.setType(QuestionMatrixUtils.TYPE_EMPTY);
            return bean;
        }

        bean.setNameHTMLEncoded(Util.getEncodedString(cell.getName()));
        bean.setType(QuestionMatrixUtils.getViewType(cell));

        // set type and type-specific fields   
        switch (cell.getType()) {
            case 1:
                bean.setType(QuestionMatrixUtils.TYPE_LABEL);
                bean.setLabelHTMLEncoded(Util.getEncodedString(cell.getLabel()));
                break;

            case 8:
                bean.setType(QuestionMatrixUtils.TYPE_IMAGE);
                bean.setImageHTMLEncoded(Util.getEncodedString(cell.getLabel()));
        }
        
        return bean;
    }
    
    /**
     * Reads one cell's posted fields under the names that append assigns. A missing type falls
     * back to 0, which is TYPE_EMPTY, and a missing dropdown id falls back to 0, which add rejects
     * for dropdown cells. Missing text fields come back null from getParameter and replace the
     * constructor's empty strings.
     */
    private QuestionMatrixQuickEditBean checkModifySurveyByContentType(HttpServletRequest request, int i, int j) {
        QuestionMatrixQuickEditBean bean;
        String suffix;
        
        bean   = new QuestionMatrixQuickEditBean(i, j);
        suffix = i + I.I_2.I(340611) + j;
        bean.setType(Util.getRequestIntValue(request, I.I_2.I(411068) + suffix, 0));
        bean.setName(request.getParameter(I.I_2.I(411074) + suffix));
        bean.setLabel(request.getParameter(I.I_2.I(411080) + suffix));
        bean.setImage(request.getParameter(I.I_2.I(411087) + suffix));
        bean.setDropdownId(Util.getRequestLongValue(request, I.I_2.I(411094) + suffix, 0L));
        
        bean.setNameHTMLEncoded(Util.getEncodedString(bean.getName()));
        bean.setLabelHTMLEncoded(Util.getEncodedString(bean.getLabel()));
        bean.setImageHTMLEncoded(Util.getEncodedString(bean.getImage()));
        
        return bean;
    }
    
    /**
     * Turns an array of allowed type codes into ListItem pairs of code and localized name, keeping
     * the array's order. The two numeric types join a shared localized word with a second
     * localized part. A code with no case keeps the blank label set before the switch.
     */
    private ArrayList clone(int[] types, String language) {
        ArrayList list;
        String label;
        
        list = new ArrayList();

        for (int i = 0; i < types.length; i++) {
            int type = types[i];

            // add type name
            label = "";
            switch (type) {
            case QuestionMatrixUtils.TYPE_EMPTY:
                label = Utilities.localize(I.I_2.I(362500), language);
                break;
                
            case QuestionMatrixUtils.TYPE_LABEL:
                label = Utilities.localize(I.I_2.I(362409), language);
                break;
                
            case QuestionMatrixUtils.TYPE_DROPDOWN:
                label = Utilities.localize(I.I_2.I(362448), language);
                break;
                
            case QuestionMatrixUtils.TYPE_CHECKBOX:
                label = Utilities.localize(I.I_2.I(386506), language);
                break;
                
            case QuestionMatrixUtils.TYPE_RADIO:
                label = Utilities.localize(I.I_2.I(386524), language);
                break;
                
            case QuestionMatrixUtils.TYPE_TEXT:
                label = Utilities.localize(I.I_2.I(391059), language);
                break;
        
            case QuestionMatrixUtils.TYPE_NUMERIC_INT:
                label = Utilities.localize(I.I_2.I(362516), language) +
                    I.I_2.I(336141) + Utilities.localize(I.I_2.I(411036), language) + I.I_2.I(336143); 
                break;

            case QuestionMatrixUtils.TYPE_NUMERIC_DEC:
                label = Utilities.localize(I.I_2.I(362516), language) +
                    I.I_2.I(336141) + Utilities.localize(I.I_2.I(411052), language) + I.I_2.I(336143); 
                break;
                
            case QuestionMatrixUtils.TYPE_IMAGE:
                label = Utilities.localize(I.I_2.I(362422), language);
            }
            
            list.add(new ListItem(type, label));
        }
        
        return list;
    }
    
    /**
     * Loads the dropdown choices for the form. With a null or empty list, only the message label
     * is set and dropdownList keeps its previous value; otherwise the label is blanked and the
     * list is stored.
     */
    private void execute(QuestionMatrixQuickEditForm qform, User user, String language) throws Exception {
        ArrayList ddList = SurveyResourceService.getInstance().listDropdowns(user, 1);
        
        if (ddList == null || ddList.size() == 0) {
            qform.setDropdownListLabel(Util.getEncodedMessage(I.I_2.I(403989), language));
        }
        else {
            qform.setDropdownListLabel("");
            qform.setDropdownList(ddList);
        }
    }
}
