/*
 * Lets an administrator edit a rectangular block of a matrix question's cells on one page.
 * viewEditCells turns the stored cells inside the form's column and row range into one bean per
 * cell. editCells rebuilds the same beans from request parameters named by a prefix plus
 * "col_row", validates them and, if no field errors exist, writes each one back into the matrix
 * through the survey. Both paths go through execute first, which runs the modify and feature
 * access checks, takes the survey lock and updates branching state before passing control to the
 * superclass. Beans carry absolute matrix positions, so saving indexes the matrix by those rather
 * than by array offsets.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Implements a simple quick edit page for the cells of a matrix question.
 */
public class QuestionMatrixQuickEditAction extends SurveyModifyAction {

  // Forward request to...
  public static final String QUICK_EDIT_SCREEN      = "quickEdit";



  /**
   * Runs before either page handler. A non-null forward from the modify check, or missing feature
   * access, ends the request with that page before any lock is taken. Only when both checks pass
   * is the lock acquired and the branching state refreshed, and then the superclass execute
   * decides what follows.
   */
  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, 
      HttpServletRequest request, HttpServletResponse response) {

    // Get global variables.
    User2 user                       = ActionUtil.getUser(request);
    QuestionMatrixQuickEditForm theForm = (QuestionMatrixQuickEditForm)form;

    theForm.setIsSimpleLayout(true);

    ActionForward forward = checkModifySurveyByContentType(mapping, theForm, request, response, theForm.getSurveyId(), false);
    if (forward != null) {
      return forward;
    }

    if (!AccessControl.hasPluginFeatureAccess(user, 34)) {

      if (log.isInfoEnabled()) {
        log.info(getLogStartText(user) +
            "does not have feature access to edit question screens");
      }
      return prepareNoAccessPage(mapping, request, response, theForm);
    }


    // Take the survey lock before updating its branching state.
    SurveyProxy survey = SurveyManager2.getSurvey(user, theForm.getSurveyId());
    survey.acquireLock();

    ActionUtil.updateBranchingState(user, survey);

    return super.execute(mapping, form, request, response);
  }



  /**
   * Opens the quick edit screen with the current matrix state. Beans are built from stored cells
   * rather than from the request, the dropdown choices and the piping flag are set on the form,
   * and the request goes to the quick edit screen. The question at questionNo is cast to
   * QuestionMatrix, so it must be a matrix question.
   */
  public ActionForward viewEditCells(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

    User2 user                                       = ActionUtil.getUser(request);
    QuestionMatrixQuickEditForm theForm = (QuestionMatrixQuickEditForm)form;

    String language             = user.getPreferences().getLanguage();
    long surveyId               = theForm.getSurveyId();
    SurveyProxy survey         = SurveyManager2.getSurvey(user, surveyId);
    int questionNo              = theForm.getQuestionNo();
    QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);

    // Set initial values for the matrix. 
    populateCellRows(theForm, request, matrix, language, false);
    populateDropdownList(theForm, user, language);
    theForm.setPipingEnabled(Util.isPipingEnabled(survey));

    if (log.isInfoEnabled()) {
      log.info(getLogStartText(user) +
          "goes to quick matrix cells edit for question " +
          questionNo + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ")");
    }

    return prepareForward(mapping, request, QUICK_EDIT_SCREEN);
  }



  /**
   * Saves the submitted cells. The beans are rebuilt from request parameters, so a failed
   * validation redisplays exactly what was typed; in that case the dropdown choices are refilled,
   * the same screen is shown with the errors, and nothing is written. On success each cell is
   * saved, the question is marked checked, and the confirmation page runs a script in the opener
   * window to refresh the question.
   */
  public ActionForward editCells(ActionMapping mapping, ActionForm form, 
      HttpServletRequest request, HttpServletResponse response) {


    User2 user                                = ActionUtil.getUser(request);
    QuestionMatrixQuickEditForm theForm = (QuestionMatrixQuickEditForm)form;

    String language                 = user.getPreferences().getLanguage();
    long surveyId                   = theForm.getSurveyId();
    SurveyProxy survey             = SurveyManager2.getSurvey(user, surveyId);
    int questionNo                  = theForm.getQuestionNo();
    QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);

    populateCellRows(theForm, request, matrix, language, true);
    ActionMessages errors = validateCells(theForm, language);

    if (fieldErrorsExist(errors)) {
      populateDropdownList(theForm, user, language);
      populateSuperForm(mapping, theForm, request, response, -1);
      return prepareForward(mapping, request, QUICK_EDIT_SCREEN, null, errors);
    }

    saveCells(theForm, user, survey, matrix, language);

    survey.setQuestionChecked(matrix, questionNo);

    if (log.isInfoEnabled()) {
      log.info(getLogStartText(user) +
          "is finished with quick matrix cells edit for question " +
          questionNo + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ")");
    }

    String jsExpression = "opener.submitForm('refreshQuestion')";
    String message = "global.confirm.changesSaved";
    return prepareConfirmSavedWithClose(mapping, request, jsExpression, message);
  }




  /**
   * Left empty, so the superclass form population that editCells calls on its error path does
   * nothing for this screen.
   */
  @Override
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
      HttpServletRequest request, HttpServletResponse response, int pageToDisplay) {
  }




  /**
   * Writes each bean back into the matrix. The outer index walks the columns of the edited range
   * and the inner index walks its rows, but the target cell comes from the bean's own colPos and
   * rowPos: with fromCol 2, beans[0][j] updates cells[2][...]. Type 0 clears an existing cell by
   * storing null; any other type reuses the stored cell or creates one. validateCells must have
   * passed first, because applyFieldSize parses the size without catching errors.
   */
  private void saveCells(QuestionMatrixQuickEditForm theForm, User2 user, 
      SurveyProxy survey, QuestionMatrix matrix, String language) {

    QuestionMatrixCell[][] cells = matrix.getCells();
    QuestionMatrixQuickEditBean[][] cellRows = theForm.getCellRows();

    for (int i=0;i<cellRows.length;i++) {
      for (int j=0;j<cellRows[0].length;j++) {
        QuestionMatrixQuickEditBean bean = cellRows[i][j];
        QuestionMatrixCell cell = cells[bean.getColPos()][bean.getRowPos()];
        if (cell == null) {
          if (bean.getType() == 0) {
            continue; // Nothing was there before and the cell stays empty.
          }
          cell = new QuestionMatrixCell(); // Create a new cell.
        }
        cell.setName(bean.getName());
        cell.setBackgroundColor(bean.getBgColor());
        cell.setHelpText(bean.getHelpText());

        // The result of changeType decides whether the cell's validators are deleted; type 0
        // always counts as a change, so a cleared cell loses them.
        boolean hasTypeChanged = false;
        boolean hasNumericValidator = false; // Add a numeric validator to the cell

        switch (bean.getType()) {
          case 0:
            hasTypeChanged = true;
            cell = null;
            break;
          case 1:
            hasTypeChanged = cell.changeType(1);
            cell.setLabel(bean.getLabel());
            break;
          case 2:
            hasTypeChanged = cell.changeType(2);
            Dropdown dd = cell.getDropdown();
            // A dropdown is cloned from the resource manager only when the cell has none or a
            // different one was picked, so keeping the same selection leaves the cell's existing
            // copy in place.
            if (dd == null || (dd.getDropdownId() != bean.getDropdownId())) {
              cell.setDropdown((Dropdown)ResourceManager.getInstance().getDropdown(user, bean.getDropdownId()).clone());
            }
            break;
          case 3:
            hasTypeChanged = cell.changeType(3);
            break;
          case 4:
            hasTypeChanged = cell.changeType(4);
            break;
          case 5:
            hasTypeChanged = cell.changeType(5);
            applyFieldSize(bean, cell);
            break;
          case 6:
            hasTypeChanged = cell.changeType(6);
            applyFieldSize(bean, cell);
            hasNumericValidator = true;
            break;
          case 7:
            hasTypeChanged = cell.changeType(7);
            applyFieldSize(bean, cell);
            hasNumericValidator = true;
            break;
          case 8:
            hasTypeChanged = cell.changeType(8);
            cell.setLabel(bean.getImage());
            break;
        }
        // This runs before the numeric validator is added below, so the new validator is not
        // removed by the deletion.
        if (hasTypeChanged) {
          matrix.deleteValidators(bean.getColPos(), bean.getRowPos());
        }

        // Reached for every bean that skipped the continue above, including type 0, where cell is
        // null.
        survey.setMatrixCell(matrix, cell, bean.getColPos(), bean.getRowPos());


        // Types 6 and 7 get a numeric validator aimed at this cell's column and row, with a
        // localized not-numeric message.
        if (hasNumericValidator) {
          ValidatorNumeric obj = new ValidatorNumeric(1, 3);
          obj.setErrorMessage(Utilities.getMessage("numeric.validationMsg.notNumeric", language));
          obj.setTargetIndex1(bean.getColPos());
          obj.setTargetIndex2(bean.getRowPos());
          matrix.addValidator(obj);
        }
      } // Row
      matrix.hasDuplicateCellIds();
    } // col

  }


  /**
   * Copies the size text into the cell's field size and treats null or empty text as 0.
   * Non-numeric text would throw NumberFormatException here; validateCells has already rejected
   * such text for types 5 to 7, the only types that reach this method.
   */
  private void applyFieldSize(QuestionMatrixQuickEditBean bean, QuestionMatrixCell cell) {
    int size = Integer.parseInt(   (Utilities.isNullOrEmpty(bean.getSize()) ? "0" : bean.getSize())   );
    cell.setFieldSize(size);
  }

  
  /**
   * Collects one field error per invalid bean, tied to that bean's request field name so the
   * screen can highlight it. Dropdown cells (type 2) need a nonzero dropdown id. Text and numeric
   * cells (types 5, 6, 7) need a size that parses as an integer of at least 1. Image cells (type
   * 8) need an image, and other types are not checked. Positions in messages are 1-based: column
   * 0, row 2 appears as [1, 3].
   */
  private ActionMessages validateCells(QuestionMatrixQuickEditForm theForm, String language) {

    ActionMessages errors = new ActionMessages();
    QuestionMatrixQuickEditBean[][] cellRows = theForm.getCellRows();

    for (int i=0;i<cellRows.length;i++) {
      for (int j=0;j<cellRows[0].length;j++) {

        QuestionMatrixQuickEditBean bean = cellRows[i][j];

        switch (bean.getType()) {

          case 2:

            if (bean.getDropdownId() == 0) {
              addFieldError(
                  errors,
                  "global.error.requiredInput",
                  Utilities.getMessage("question.dropdown", language) + " [" + (bean.getColPos() + 1) + ", " + (bean.getRowPos() + 1) + "]",
                  bean.getFieldName_dropdown());
            }
            break;

          case 7:
          case 5:
          case 6:

            if (Utilities.isNullOrEmpty(bean.getSize())) {
              addFieldError(errors, "global.error.requiredInputHighlighted",
                  bean.getFieldName_size());
            } else {
              int size = 0;
              try {
                size = Integer.parseInt(bean.getSize());
              } catch (NumberFormatException e) {
                addFieldError(errors, "global.error.invalidNumber",
                    bean.getFieldName_size());
                // Leaves the switch, so a non-numeric size gets only the invalid-number error and
                // not also the positive-number one.
                break;
              }
              if (size < 1) {
                addFieldError(errors, "global.error.invalidPositiveNumberHighlighted",
                    bean.getFieldName_size());
              }
            }
            break;

          case 8:

            if (Utilities.isNullOrEmpty(bean.getImage())) {
              addFieldError(errors, "global.error.requiredInput",
                  Utilities.getMessage("global.image", language) + " [" + (bean.getColPos() + 1) + ", " + (bean.getRowPos() + 1) + "]", bean.getFieldName_image());
            }
            break;
        }
      }
    }

    return errors;
  }



  /**
   * Builds the form's bean grid for the requested range, read either from the stored cells or from
   * the request. The range is clamped to the matrix: with 4 columns, fromCol -1 and toCol 10
   * become 0 and 3, giving 4 bean columns. A range that ends before it starts, or an empty matrix,
   * gives a zero-size grid and no loop passes. Each bean also gets its request field names and the
   * cell types allowed for its group.
   */
  private void populateCellRows(QuestionMatrixQuickEditForm theForm, 
      HttpServletRequest request, 
      QuestionMatrix matrix, 
      String language, 
      boolean includeParamsFromRequest) {


    QuestionMatrixCell[][] cells = matrix.getCells();

    int colCount = cells.length;
    int rowCount = colCount > 0 ? cells[0].length : 0;
    int fromCol = Math.max(0, theForm.getFromCol());
    int toCol = Math.min(colCount - 1, theForm.getToCol());
    int fromRow = Math.max(0, theForm.getFromRow());
    int toRow = Math.min(rowCount - 1, theForm.getToRow());
    int numCols = toCol >= fromCol ? toCol - fromCol + 1 : 0;
    int numRows = toRow >= fromRow ? toRow - fromRow + 1 : 0;

    QuestionMatrixQuickEditBean[][] beans = new QuestionMatrixQuickEditBean[numCols][numRows];

    int i = 0;
    for (int col=fromCol;col<=toCol;col++) {

      int j = 0;
      for (int row=fromRow;row<=toRow;row++) {

        QuestionMatrixQuickEditBean bean = null;
        if (includeParamsFromRequest) {
          bean = createBeanFromRequest(request, col, row);
        } else {
          bean = createBeanFromCell(cells[col][row], col, row);
        }

        // Field names use absolute positions, for example type_2_5 for column 2, row 5.
        // createBeanFromRequest reads exactly these names, so both methods must keep the same
        // prefix plus col_row format.
        bean.setFieldName_type(QuestionMatrixQuickEditForm.FIELD_NAME_TYPE + col + "_" + row);
        bean.setFieldName_label(QuestionMatrixQuickEditForm.FIELD_NAME_LABEL + col + "_" + row);
        bean.setFieldName_helpText(QuestionMatrixQuickEditForm.FIELD_NAME_HELP_TEXT + col + "_" + row);
        bean.setFieldName_name(QuestionMatrixQuickEditForm.FIELD_NAME_NAME + col + "_" + row);
        bean.setFieldName_image(QuestionMatrixQuickEditForm.FIELD_NAME_IMAGE + col + "_" + row);
        bean.setFieldName_dropdown(QuestionMatrixQuickEditForm.FIELD_NAME_DROPDOWN + col + "_" + row);
        bean.setFieldName_size(QuestionMatrixQuickEditForm.FIELD_NAME_SIZE + col + "_" + row);
        bean.setFieldName_bgColor(QuestionMatrixQuickEditForm.FIELD_NAME_BG_COLOR + col + "_" + row);
        int[] allowedTypes = QuestionMatrixUtils.getAllowedTypes(matrix.findGroup(col, row));
        bean.setAllowedCellTypes(getCellTypeItems(allowedTypes, language));

        beans[i][j] = bean;

        j++;
      }
      i++;
    }
    theForm.setCellRows(beans);
  }



  /**
   * Returns a bean of type 0, holding the constructor's empty strings, for a missing cell.
   * Otherwise the type first comes from QuestionMatrixUtils.getViewType and is then overwritten
   * with 1, 2 or 8 for label, dropdown and image cells, which also copy their label text, dropdown
   * id or image; an image is held in the cell's label. A stored background color of null or of the
   * text "null" is shown as empty.
   */
  private QuestionMatrixQuickEditBean createBeanFromCell(QuestionMatrixCell cell, int colPos, int rowPos) {


    QuestionMatrixQuickEditBean bean = new QuestionMatrixQuickEditBean(colPos, rowPos);


    if (cell == null) {
      bean.setType(0);
      return bean;
    }

    bean.setNameHTMLEncoded(Util.getEncodedString(cell.getName()));
    bean.setSize(cell.getFieldSize() + "");
    bean.setBgColor((cell.getBackgroundColor() != null && !"null".equals(cell.getBackgroundColor()) ? cell.getBackgroundColor() : ""));
    bean.setType(QuestionMatrixUtils.getViewType(cell));
    bean.setHelpTextHTMLEncoded(Util.getEncodedString(cell.getHelpText()));

    switch (cell.getType()) {
      case QuestionMatrixCell.LABEL :
        bean.setType(1);
        bean.setLabelHTMLEncoded(Util.getEncodedString(cell.getLabel()));
        break;
      case QuestionMatrixCell.DROPDOWN :
        bean.setType(2);
        Dropdown dd = cell.getDropdown();
        bean.setDropdownId(dd.getDropdownId());
        break;
      case QuestionMatrixCell.IMAGE :
        bean.setType(8);
        bean.setImageHTMLEncoded(Util.getEncodedString(cell.getLabel()));
        break;
    }

    return bean;
  }



  /**
   * Reads one cell's submitted values from parameters named prefix plus col_row. A missing type or
   * dropdown parameter becomes 0, which validateCells reports as a missing dropdown for type 2.
   * Missing text parameters come back from getParameter as null and replace the constructor's
   * empty strings. HTML-encoded copies are kept so the values can be redisplayed if validation
   * fails.
   */
  private QuestionMatrixQuickEditBean createBeanFromRequest(HttpServletRequest request, int col, int row) {

    QuestionMatrixQuickEditBean bean = new QuestionMatrixQuickEditBean(col, row);
    String colRow = col + "_" + row;

    bean.setType(Util.getRequestIntValue(request, QuestionMatrixQuickEditForm.FIELD_NAME_TYPE + colRow, 0));
    bean.setName(request.getParameter(QuestionMatrixQuickEditForm.FIELD_NAME_NAME + colRow));
    bean.setLabel(request.getParameter(QuestionMatrixQuickEditForm.FIELD_NAME_LABEL + colRow));
    bean.setImage(request.getParameter(QuestionMatrixQuickEditForm.FIELD_NAME_IMAGE + colRow));
    bean.setSize(request.getParameter(QuestionMatrixQuickEditForm.FIELD_NAME_SIZE + colRow));
    bean.setBgColor(request.getParameter(QuestionMatrixQuickEditForm.FIELD_NAME_BG_COLOR + colRow));
    bean.setHelpText(request.getParameter(QuestionMatrixQuickEditForm.FIELD_NAME_HELP_TEXT + colRow));
    bean.setDropdownId(Util.getRequestLongValue(request, QuestionMatrixQuickEditForm.FIELD_NAME_DROPDOWN + colRow, 0L));

    bean.setNameHTMLEncoded(Util.getEncodedString(bean.getName()));
    bean.setLabelHTMLEncoded(Util.getEncodedString(bean.getLabel()));
    bean.setImageHTMLEncoded(Util.getEncodedString(bean.getImage()));
    bean.setHelpTextHTMLEncoded(Util.getEncodedString(bean.getHelpText()));

    return bean;
  }



  /**
   * Turns type codes into ListItems with localized names, in the order given. Codes 6 and 7 share
   * the numeric name, with an integer or decimal suffix. A code outside 0 to 8 still gets an item,
   * with an empty name.
   */
  private ArrayList getCellTypeItems(int[] allowedTypes, String language) {

    ArrayList list = new ArrayList();
    for (int i=0;i<allowedTypes.length;i++) {

      int type = allowedTypes[i];
      String name = "";

      switch (type) {
        case 0 :
          name = Utilities.getMessage("question.noType", language);
          break;
        case 3 :
          name = Utilities.getMessage("question.checkbox", language);
          break;
        case 2 :
          name = Utilities.getMessage("question.dropdown", language);
          break;
        case 1 :
          name = Utilities.getMessage("global.label", language);
          break;
        case 4 :
          name = Utilities.getMessage("question.radio", language);
          break;
        case 5 :
          name = Utilities.getMessage("question.textType", language);
          break;
        case 6 :
          name = Utilities.getMessage("question.numeric", language) + "(" + Utilities.getMessage("numeric.integer", language) + ")";
          break;
        case 7 :
          name = Utilities.getMessage("question.numeric", language) + "(" + Utilities.getMessage("numeric.decimal", language) + ")";
          break;
        case 8 :
          name = Utilities.getMessage("global.image", language);
          break;
      }

      list.add(new ListItem(type, name));
    }

    return list;
  }



  /**
   * Loads the dropdown choices and drops the first item. When none remain, the form gets the
   * localized no-items text as its label and its dropdown list is not set. Otherwise the label is
   * cleared and the list is stored.
   */
  private void populateDropdownList(QuestionMatrixQuickEditForm theForm, User2 user, String language) {
    ArrayList list = ResourceManager.getInstance().getDropdownList(user, 1);
    Utilities.removeListItem(list, 0); // Remove the default dropdown from the list.

    if (list == null || list.size() == 0) {
      theForm.setDropdownListLabel(Util.getEncodedMessage("global.noItemsInList", language));
    } else {
      theForm.setDropdownListLabel("");
      theForm.setDropdownList(list);
    }
  }


}
