package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.ValidationException2;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.SystemGlobals;

/**
 * Represents a matrix question: a grid of cells that can hold labels, 
 * images and input widgets such as radio buttons, checkboxes, text fields 
 * and dropdowns.  Rectangular areas of cells can be combined into named 
 * cell groups of one of the CELLGROUP_xxx types.
 */

public class QuestionMatrix extends Question {
   /** Constant identifying a one-per-row group. */
   public static final int CELLGROUP_ONE_PER_ROW = 1;
   /** Constant identifying a ranking group. */
   public static final int CELLGROUP_RANKING = 2;
   /** Constant identifying an intersection group. */
   public static final int CELLGROUP_INTERSECTION = 3;
   /** Constant identifying an any-cell group. */
   public static final int CELLGROUP_ANY_CELL = 4;
   /** Constant identifying a customized group. */
   public static final int CELLGROUP_CUSTOMIZED = 5;
   /** Constant identifying an empty cell. */
   public static final int CELL_EMPTY = 0;
   /** Constant identifying a text label cell. */
   public static final int CELL_LABEL = 1;
   /** Constant identifying a dropdown cell. */
   public static final int CELL_DROPDOWN = 2;
   /** Constant identifying a checkbox cell. */
   public static final int CELL_CHECKBOX = 3;
   /** Constant identifying a radio button cell. */
   public static final int CELL_RADIO = 4;
   /** Constant identifying a text cell. */
   public static final int CELL_TEXT = 5;
   /** Constant identifying an integer numeric cell. */
   public static final int CELL_NUMERIC_INT = 6;
   /** Constant identifying a decimal numeric cell. */
   public static final int CELL_NUMERIC_DEC = 7;
   /** Constant identifying an image cell. */
   public static final int CELL_IMAGE = 8;
   
   /**
    * This is non-null only between keepBusinessObject and releaseBusinessObject. While it is null,
    * every access reloads the question.
    */
   private MatrixQuestion businessMatrix = null;

   private Survey businessSurvey = null;

   /**
    * Constructs a QuestionMatrix object.
    * @param surveyId  The ID of the survey containing this question.
    * @param surveyVersion  The version of the survey.
    * @param questionNo  The number of the question represented 
    *    by this object.
    * @param user  The user accessing the question.
    */
   protected QuestionMatrix(
         long surveyId, 
         int surveyVersion, 
         int questionNo, 
         com.bridalix.survey.business.User user) {
      super(surveyId, surveyVersion, questionNo, user);
   }

   /**
    * Sets the background color of a cell.
    * @param column  The column number.
    * @param row     The row number.
    * @param color  The color as a web color in the form #xxyyzz.
    * @throws IllegalArgumentException  Thrown if there is no cell 
    *    at the given position.
    */
   public void setCellBackgroundColor(int column, int row, String color) 
         throws IllegalArgumentException, LockException,
         RespondentsExistException, SurveySecurityException,
         SurveySystemException {
      // Access is checked before the cell lookup, so a caller without modify rights fails even for
      // an invalid position. The lookup uses the read path, and a null cell is rejected.
      super.checkModifyAccess();
      QuestionMatrixCell matrixCell = getCell(column, row); 
      if (matrixCell == null) {
         throw new IllegalArgumentException(
               StringTable.get(377692)+
               column
               +StringTable.get(77204)+
               row
               +StringTable.get(377730));
      }
      // The color string is stored as given and is not validated here.
      matrixCell.setBackgroundColor(color);
   }

   /**
    * Converts a cell to a checkbox.  The background color of an 
    * existing cell is kept.
    * @param column  The column number.
    * @param row     The row number.
    * @throws IllegalArgumentException  Thrown if the position is 
    *    outside the matrix.
    */
   public void setCellCheckboxType(int column, int row) throws
         LockException, RespondentsExistException,
         SurveySecurityException, SurveySystemException {
      super.checkModifyAccess();
      MatrixQuestion editQuestion = getEditableQuestion(); 
      // The position check runs before the try block, so its IllegalArgumentException reaches the
      // caller unchanged. Inside the try, every Throwable, including IllegalArgumentException, is
      // wrapped as SurveySystemException.
      checkCellPosition(editQuestion, column, row); 
      try {
         editQuestion.deleteItemsAt(column, row);
         replaceCell(editQuestion, column, 
               row, CELL_CHECKBOX);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }   
   }

   /**
    * Converts a cell to a decimal numeric field.
    * @param column  The column number.
    * @param row     The row number.
    * @param size  The field size.
    * @param color  The color as a web color in the form #xxyyzz.
    * @throws IllegalArgumentException  Thrown if the position is 
    *    outside the matrix.
    */
   public void setCellDecimalType(int column, int row, int size, String color) 
         throws LockException, RespondentsExistException,
         SurveySecurityException, SurveySystemException {
      super.checkModifyAccess();
      MatrixQuestion editQuestion = getEditableQuestion(); 
      checkCellPosition(editQuestion, column, row); 
      try {
         editQuestion.deleteItemsAt(column, row);
         QuestionMatrixCell matrixCell = 
            replaceCell(editQuestion, column, 
                  row, CELL_NUMERIC_DEC);
         // The size is set after replaceCell because replaceCell always starts from a new cell.
         matrixCell.setFieldSize(size);
         // The color argument is not stored on the cell. It becomes the value of a
         // QuestionValidator bound to this column and row. Each call adds one validator.
         addCellValidator(editQuestion, column, row, color);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }   
   }

   /**
    * Converts a cell to a dropdown list.
    * @param column           The column number.
    * @param row              The row number.
    * @param label       The label of the dropdown.
    * @param items       The dropdown items.
    * @param itemsSorted      True if the items are to be sorted.
    * @throws IllegalArgumentException  Thrown if the position is 
    *    outside the matrix.
    */
   public void setCellDropdownType(
         int column, int row, String label, String items, boolean itemsSorted) 
            throws LockException, RespondentsExistException,
                SurveySecurityException, SurveySystemException {
      super.checkModifyAccess();
      MatrixQuestion editQuestion = getEditableQuestion(); 
      checkCellPosition(editQuestion, column, row);
      try {
         // The dropdown is built completely before deleteItemsAt runs. A failure while parsing the
         // label or items therefore leaves the old cell in place.
         String licenseFileName = SystemGlobals.getLicenseFileName();
         Dropdown dropdown = new Dropdown();
         dropdown.setDropdownLabel(label);
         dropdown.setDropdownItems(items, licenseFileName);
         dropdown.setSortOn(itemsSorted);
         editQuestion.deleteItemsAt(column, row);
         QuestionMatrixCell matrixCell = 
            replaceCell(editQuestion, column, 
                  row, CELL_DROPDOWN);
         // The dropdown is attached only after the new cell is in place.
         matrixCell.setDropdown(dropdown);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }	
   }

   /**
    * Converts a cell to an empty cell.
    * @param column  The column number.
    * @param row     The row number.
    * @throws IllegalArgumentException  Thrown if the position is 
    *    outside the matrix.
    */
   public void setCellEmpty(int column, int row) 
         throws IllegalArgumentException, LockException,
         RespondentsExistException, SurveySecurityException,
         SurveySystemException {
      super.checkModifyAccess();
      MatrixQuestion editQuestion = getEditableQuestion(); 
      checkCellPosition(editQuestion, column, row); 
      try {
         // The position is set to no cell at all rather than to a CELL_EMPTY cell, so its
         // background color is not kept. getCellType reports such a position as CELL_EMPTY.
         editQuestion.deleteItemsAt( column, row);
         getSurvey().setMatrixCell(editQuestion, 
               null, column, row);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }  
   }

   /**
    * Changes the background color of a cell group.
    * @param groupName   The name of the group.
    * @param color       The color as a web color in the form #xxyyzz.
    * @throws IllegalArgumentException  Thrown if the group does not exist.
    */
   public void setCellGroupBackgroundColor(String groupName, String color) 
         throws LockException, RespondentsExistException,
         SurveySecurityException, SurveySystemException {
      super.checkModifyAccess();
      
      QuestionMatrixGroup group = getGroupByName(groupName);
      if (group == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      group.setBackColor(color);
   }

   /**
    * Sets the heading of a cell group.
    * @param groupName   The name of the group.
    * @param heading     The heading.
    * @throws IllegalArgumentException  Thrown if the group does not exist 
    *    or does not start in one of the first two rows.
    */
   public void setCellGroupHeading(String groupName, String heading) 
         throws IllegalArgumentException, LockException,
         RespondentsExistException, SurveySecurityException,
         SurveySystemException {
      super.checkModifyAccess();
      
      QuestionMatrixGroup group = getGroupByName(groupName);
      if (group == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      // Only groups starting in row 0 or 1 may have a heading. A group whose start row is 2
      // throws.
      if (group.getStarty() > 1) {
         throw new IllegalArgumentException( 
            StringTable.get(377620)+
            groupName
            +StringTable.get(377635));
      }
      group.setHeading(heading);
      
   }

   /**
    * Changes the name of a group.
    * @param oldGroupName  The current name of the group.
    * @param newGroupName  The new name of the group. 
    * @throws IllegalArgumentException Thrown if oldGroupName is 
    *    not the name of a group in the question or newGroupName 
    *    is the name of an existing group.
    */
   public void setCellGroupName(String oldGroupName, String newGroupName) 
         throws LockException, RespondentsExistException, SurveySecurityException, 
         SurveySystemException, IllegalArgumentException {
      super.checkModifyAccess();
      if (oldGroupName == newGroupName
            || (oldGroupName != null && oldGroupName.equals(newGroupName))) {
         return;
      }

      // The new name is checked before the old one. If the new name is taken, the duplicate error
      // wins even when the old group does not exist.
      if (getGroupByName(newGroupName) != null) {
         throw new IllegalArgumentException(
               StringTable.get(377455)+
               newGroupName
               +StringTable.get(166849));
      }
      QuestionMatrixGroup group = getGroupByName(oldGroupName);
      if (group == null) {
         throw new IllegalArgumentException(
               StringTable.get(377483)+
               oldGroupName
               +StringTable.get(-679));
      }
      group.setGroupName(newGroupName);
   }

   /**
    * Sets the type of an existing group and resets its cells accordingly.
    * @param groupName  The name of the group to change.
    * @param newType    One of the CELLGROUP_xxx types in this class.
    * @throws IllegalArgumentException  Thrown if the group does not exist, 
    *    or if the new type is a ranking group and the group area is 
    *    not square.
    */
   public void setCellGroupType(String groupName, int newType) 
         throws LockException, RespondentsExistException,
         SurveySecurityException, SurveySystemException {
      super.checkModifyAccess();
      QuestionMatrixGroup existingGroup = getGroupByName(groupName);
      if (existingGroup == null) {
         throw new IllegalArgumentException(
               StringTable.get(377483)+
               groupName
               +StringTable.get(-679));
      }

      // The shape is validated before any cell is reset, so a rejected ranking request leaves both
      // the cells and the type unchanged.
      checkGroupShape(newType, 
            existingGroup.getStartx(), existingGroup.getStarty(), 
            existingGroup.getEndx(), existingGroup.getEndy()); 
      MatrixQuestion editQuestion = getEditableQuestion(); 
      // The cells are reset for the new type before the type is stored. Switching to customized
      // only clears radios. Any other type replaces every non-label, non-image cell in the area
      // with radios or checkboxes.
      resetGroupCells(editQuestion, existingGroup, newType, 
            existingGroup.getStartx(), existingGroup.getEndx(), 
            existingGroup.getStarty(), existingGroup.getEndy()); 
      existingGroup.setGroupType(newType);	
   }

   /**
    * Converts a cell to an image cell.
    * @param column         The column number.
    * @param row            The row number.
    * @param relativeImageURL  The relative URL of the image.
    * @throws IllegalArgumentException  Thrown if the position is 
    *    outside the matrix.
    */
   public void setCellImageType(int column, int row, String relativeImageURL) 
         throws IllegalArgumentException, LockException,
         RespondentsExistException, SurveySecurityException,
         SurveySystemException {
      super.checkModifyAccess();
      MatrixQuestion editQuestion = getEditableQuestion();  
      checkCellPosition(editQuestion, column, row); 
      try {
         editQuestion.deleteItemsAt(column, row);
         QuestionMatrixCell matrixCell = 
            replaceCell(editQuestion, column, 
                  row, CELL_IMAGE);
         // The image URL is stored as the cell label. getCellImageRelativeURL reads it back
         // through getCellLabel.
         matrixCell.setLabel(relativeImageURL);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }   
   }

   /**
    * Converts a cell to an integer numeric field.
    * @param column  The column number.
    * @param row     The row number.
    * @param size  The field size.
    * @param color  The color as a web color in the form #xxyyzz.
    * @throws IllegalArgumentException  Thrown if the position is 
    *    outside the matrix.
    */
   public void setCellIntegerType(int column, int row, int size, String color) 
         throws LockException, RespondentsExistException,
         SurveySecurityException, SurveySystemException {
      super.checkModifyAccess();
      MatrixQuestion editQuestion = getEditableQuestion(); 
      checkCellPosition(editQuestion, column, row); 
      try {
         editQuestion.deleteItemsAt(column, row);
         QuestionMatrixCell matrixCell = 
            replaceCell(editQuestion, column, 
                  row, CELL_NUMERIC_INT);
         matrixCell.setFieldSize(size);
         addCellValidator(editQuestion, column, row, color);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }   
   }

   /**
    * Converts a cell to a text label.
    * @param column         The column number.
    * @param row                The row number.
    * @param text               The text of the label.
    * @param textColor          The color as a web color in the form #xxyyzz.
    * @throws IllegalArgumentException  Thrown if the position is 
    *    outside the matrix.
     */
   public void setCellLabelType(int column, int row, String text, String textColor) 
         throws LockException, RespondentsExistException,
         SurveySecurityException, SurveySystemException {
      super.checkModifyAccess();
      MatrixQuestion editQuestion = getEditableQuestion(); 
      checkCellPosition(editQuestion, column, row);
      try {
         editQuestion.deleteItemsAt(column, row);
         QuestionMatrixCell matrixCell = 
            replaceCell(editQuestion, column, 
                  row, CELL_LABEL);
         // Label and text color are set after replaceCell, which keeps only the background color.
         matrixCell.setLabel(text);
         matrixCell.setTextColor(textColor);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }	
   }

   /**
    * Converts a cell to a radio button.  Radio buttons are allowed 
    * in one per row groups and intersection groups.
    * @param column  The column number.
    * @param row     The row number.
    * @throws IllegalArgumentException  Thrown if the position is 
    *    outside the matrix or the cell is not part of a one per row 
    *    or intersection group.
    */
   public void setCellRadioType(int column, int row) 
         throws IllegalArgumentException, LockException,
         RespondentsExistException, SurveySecurityException,
         SurveySystemException {
      super.checkModifyAccess();
      MatrixQuestion editQuestion = getEditableQuestion();  
      checkCellPosition(editQuestion, column, row); 
      try {
         // The group is looked up before anything is deleted, so a rejected call leaves the cell
         // unchanged. A cell outside any group is rejected like one in a checkbox group.
         QuestionMatrixGroup group = editQuestion.getGroupAt(column, row);
         if (group == null ||
               (group.getGroupType() != CELLGROUP_INTERSECTION &&
                  group.getGroupType() != CELLGROUP_ONE_PER_ROW)) {
            throw new IllegalArgumentException(
                  StringTable.get(377517));
         }
         editQuestion.deleteItemsAt(column, row);
         replaceCell(editQuestion, column, 
               row, CELL_RADIO);
      } catch (IllegalArgumentException iae) {
         throw iae;
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }   
   }

   /**
    * Converts a cell to a text field.
    * @param column  The column number.
    * @param row     The row number.
    * @param size  The field size.
    * @throws IllegalArgumentException  Thrown if the position is 
    *    outside the matrix.
    */
   public void setCellTextType(int column, int row, int size) 
         throws LockException, RespondentsExistException, 
         SurveySecurityException, SurveySystemException {
      super.checkModifyAccess();
      MatrixQuestion editQuestion = getEditableQuestion();  
      checkCellPosition(editQuestion, column, row); 
      try {
         editQuestion.deleteItemsAt(column, row);
         QuestionMatrixCell matrixCell = 
            replaceCell(editQuestion, column, 
                  row, CELL_TEXT);
         matrixCell.setFieldSize(size);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }   
   }

   /**
    * Sets the matrix size.
    * @param width  The number of columns.
    * @param height  The number of rows.
    * @throws IllegalArgumentException  Thrown if width or height is 
    *    not larger than zero.
    */
   public void setSize(int width, int height) 
         throws IllegalArgumentException, LockException,
         RespondentsExistException, SurveySystemException,
         SurveySecurityException {
      super.checkModifyAccess();
      // Zero or negative sizes are rejected. For example, setSize(0, 3) throws before anything is
      // changed.
      if (width <= 0 || height <= 0) {
         throw new IllegalArgumentException(
            StringTable.get(377495)
            +width
            +StringTable.get(77204)
            +height);
      }
      try {
         getSurvey().setGridCell(
               getEditableQuestion(), width, height);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }   
   }

   /**
    * Returns the background color of a cell.
    * @param column  The column number.
    * @param row     The row number.
    * @return  The background color, or null if there isn't a cell 
    *    at the indicated position.
    */
   public String getCellBackgroundColor(int column, int row) 
         throws IllegalArgumentException, SurveySystemException {
      // Unlike setCellBackgroundColor, a missing cell returns null instead of throwing.
      QuestionMatrixCell matrixCell = getCell(column, row); 
      if (matrixCell == null) {
         return null;
      }
      return matrixCell.getBackgroundColor();		
   }

   /**
    * Returns the background color of a cell group.
    * @param groupName   The name of an existing group.
    * @return  The background color of the group.
    * @throws IllegalArgumentException  Thrown if the group does not exist.
    */
   public String getCellBackgroundColor(String groupName) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixGroup group = getGroupByName(groupName);
      if (group == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      return group.getBackColor();
   }

   /**
    * Returns the items of a dropdown cell.
    * @param column         The column number.
    * @param row            The row number.
    * @return The items, or null if the cell is not a dropdown.
    */
   public String[] getCellDropdownItems(int column, int row) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixCell matrixCell = getCell(column, row); 
      // The type is checked before getDropdown is called, so non-dropdown cells return null rather
      // than reaching the dropdown.
      if (matrixCell == null || matrixCell.getType() != CELL_DROPDOWN) {
         return null;
      }
      String dropdownItems = matrixCell.getDropdown().getDropdownItems();
      return PluginUtil.convertDropdownItems(dropdownItems);
   }

   /**
    * Returns the label of a dropdown cell.
    * @param column         The column number.
    * @param row            The row number.
    * @return The label, or null if the cell is not a dropdown.
    */
   public String getCellDropdownLabel(int column, int row) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixCell matrixCell = getCell(column, row); 
      if (matrixCell == null || matrixCell.getType() != CELL_DROPDOWN) {
         return null;
      }

      return matrixCell.getDropdown().getDropdownLabel(); 
   }

   /**
    * Returns whether the items of a dropdown cell are sorted.
    * @param column         The column number.
    * @param row            The row number.
    * @return True if the items are sorted, false if not or if the 
    *    cell is not a dropdown.
    */
   public boolean getCellDropdownSortOn(int column, int row) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixCell matrixCell = getCell(column, row); 
      // A missing or non-dropdown cell reads as unsorted.
      if (matrixCell == null || matrixCell.getType() != CELL_DROPDOWN) {
         return false;
      }

      return matrixCell.getDropdown().getSortOn(); 
   }

   /**
    * Returns the field size of a cell.
    * @param column         The column number.
    * @param row            The row number.
    * @return  The size, or zero if there is no cell.
    */
   public int getCellFieldSize(int column, int row)
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixCell  matrixCell = getCell(column, row); 

      // A missing cell reports size 0.
      if (matrixCell != null) {
         return matrixCell.getFieldSize(); 
      }
      else {
         return 0;
      }
   }

   /**
    * Returns the end column of the named group.
    * @param groupName   The name of an existing group.
    * @return The column number.
    * @throws IllegalArgumentException  Thrown if the group does not exist.
    */
   public int getCellGroupEndCol(String groupName) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixGroup group = getGroupByName(groupName);
      if (group == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      return group.getEndx();
   }

   /**
    * Returns the end row of the named group.
    * @param groupName   The name of an existing group.
    * @return The row number.
    * @throws IllegalArgumentException  Thrown if the group does not exist.
    */
   public int getCellGroupEndRow(String groupName) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixGroup group = getGroupByName(groupName);
      if (group == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      return group.getEndy();
   }

   /**
    * Returns the heading of the named group.
    * @param groupName   The name of an existing group.
    * @return The heading.
    * @throws IllegalArgumentException  Thrown if the group does not exist.
    */
   public String getCellGroupHeading(String groupName) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixGroup group = getGroupByName(groupName);
      if (group == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      return group.getHeading();
   }

   /**
    * Returns the name of the group that contains the cell at the 
    * indicated position.
    * @param column         The column number.
    * @param row            The row number.
    * @return The group name, or null if the cell is not part of a group.
    */
   public String getCellGroupName(int column, int row) 
         throws SurveySystemException, IllegalArgumentException {
      MatrixQuestion question = null;
      question = getMatrixQuestion();
      try {
         QuestionMatrixGroup matrixGroup =
            question.findGroup(column, row);
         if (matrixGroup == null) {
            return null;
         }
         else {
            return matrixGroup.getGroupName();
         }
      } catch (IllegalArgumentException iae) {
         throw iae;
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }
   }

   /**
    * Returns the names of all groups in the matrix.
    * @return The group names, or null if the matrix has no groups.
    */
      public String[] getCellGroupNames() 
         throws SurveySystemException {

      MatrixQuestion question = getMatrixQuestion();
      String[] groupNames = null;
      try {
         QuestionMatrixGroup[] matrixGroups = 
            question.getGroups();
         // A matrix without groups yields null, not an empty array.
         if (matrixGroups != null) {
            groupNames = new String[matrixGroups.length];
            for (int i = 0; i < matrixGroups.length; i++) {
               groupNames[i] = matrixGroups[i].getGroupName(); 
            }
         }
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }
      return groupNames;
   }

   /**
    * Returns the start column of the named group.
    * @param groupName   The name of an existing group.
    * @return The column number.
    * @throws IllegalArgumentException  Thrown if the group does not exist.
    */
   public int getCellGroupStartCol(String groupName) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixGroup group = getGroupByName(groupName);
      if (group == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      return group.getStartx();
   }

   /**
    * Returns the start row of the named group.
    * @param groupName   The name of an existing group.
    * @return The row number.
    * @throws IllegalArgumentException  Thrown if the group does not exist.
    */
   public int getCellGroupStartRow(String groupName) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixGroup group = getGroupByName(groupName);
      if (group == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      return group.getStarty();
   }

   /**
    * Returns the type of a group.
    * @param groupName   The name of an existing group.
    * @return One of the CELLGROUP_xxx types in this class.
    * @throws IllegalArgumentException  Thrown if the group does not exist.
    */
   public int getCellGroupType(String groupName) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixGroup group = getGroupByName(groupName);
      if (group == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      return group.getGroupType();
   }

   /**
    * Returns the relative image URL of an image cell, which is 
    * stored as the cell label.
    * @param column         The column number.
    * @param row            The row number.
    * @return The relative URL, or null if there is no cell.
    */
   public String getCellImageRelativeURL(int column, int row) 
         throws IllegalArgumentException, SurveySystemException {
      // This returns the label of any cell type, not only image cells.
      return getCellLabel(column, row);
   }

   /**
    * Returns the label of a cell.
    * @param column         The column number.
    * @param row            The row number.
    * @return  The label, or null if there is no cell.
    */
   public String getCellLabel(int column, int row) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixCell matrixCell = getCell(column, row); 
      if (matrixCell != null) {
         return matrixCell.getLabel(); 
      }
      else {
         return null;
      }
   }

   /**
    * Returns the text color of a cell.
    * @param column         The column number.
    * @param row            The row number.
    * @return  The text color, or null if there is no cell.
    */
   public String getCellLabelColor(int column, int row) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixCell matrixCell = getCell(column, row); 
      if (matrixCell != null) {
         return matrixCell.getTextColor();
      }
      else {
         return null;
      }
   }

   /**
    * Returns the type of a cell.
    * @param column         The column number.
    * @param row            The row number.
    * @return One of the CELL_xxx types in this class.
    */
   public int getCellType(int column, int row) 
         throws IllegalArgumentException, SurveySystemException {
      QuestionMatrixCell matrixCell = getCell(column, row); 
      if (matrixCell != null) {
         return matrixCell.getType(); 
      }
      // A position with no cell object is reported as CELL_EMPTY.
      return CELL_EMPTY;
   }

   /**
    * Returns the current number of columns in the matrix.
    * @return  The number of columns in the matrix.
    */
   public int getColumnCount() 
         throws SurveySystemException {
      return getMatrixQuestion().getWidth();
   }

   /**
    * Returns the current number of rows in the matrix.
    * @return  The number of rows in the matrix.
    */
   public int getRowCount() 
         throws SurveySystemException {
      return getMatrixQuestion().getHeight();
   }

   /**
    * Adds the rectangular area defined by 
    * startColumn, startRow, endColumn, endRow as a new group to the matrix.
    * @param groupName    The name of the group.
    * @param groupType    One of the CELLGROUP_xxx types in this class.
    * @param startColumn  The column number of the top-left cell.
    * @param startRow     The row number of the top-left cell.
    * @param endColumn    The column number of the bottom-right cell.
    * @param endRow       The row number of the bottom-right cell.
    * @throws IllegalArgumentException  Thrown if a group with the same 
    *    name exists, if a ranking group area is not square, or if the 
    *    group could not be validated.
    */
   public void addCellGroup(
         String groupName, int groupType, 
         int startColumn, int startRow, 
         int endColumn, int endRow) 
            throws LockException, RespondentsExistException, SurveySecurityException,
            SurveySystemException, IllegalArgumentException {
      super.checkModifyAccess();
      // The duplicate-name check runs first, then the shape check, then the region creation.
      QuestionMatrixGroup group = getGroupByName(groupName);

      if (group != null) {
         throw new IllegalArgumentException( 
               StringTable.get(377455)+
               groupName
               +StringTable.get(166849));
      }
      
      // The shape is checked before any matrix change. A non-square ranking area therefore fails
      // without touching cells.
      checkGroupShape(groupType, startColumn, startRow, endColumn, endRow);

      MatrixQuestion editQuestion = getEditableQuestion();
      try {
         // The region is validated and created first. A ValidationException2 from here or from
         // setMatrixGroupChecked becomes an IllegalArgumentException carrying the same message.
         QuestionMatrixGroup  matrixGroup = 
               getSurvey().setGridRegionChecked(editQuestion, 
                  startColumn, startRow, endColumn, endRow); 
         // The area's cells are reset before the group gets its name and type and before
         // setMatrixGroupChecked registers it. Label and image cells in the area survive, and all
         // other cells become radios or checkboxes for the given type.
         resetGroupCells(editQuestion, null, groupType, 
               startColumn, endColumn, startRow, endRow);
         matrixGroup.setGroupName(groupName);
         matrixGroup.setGroupType(groupType);
         getSurvey().setMatrixGroupChecked(editQuestion, matrixGroup);
      } catch (ValidationException2 ve) { 
         // Validation failures surface as the same exception kind as the other argument checks.
         throw new IllegalArgumentException(ve.getMessage());
      } catch (Throwable t) {
         PluginUtil.getExceptionToThrow(t);
      }
   }

   /**
    * Deletes a group.  Radio buttons in the group area are removed.
    * @param groupName   The name of the group to delete.
    * @throws IllegalArgumentException Thrown if the named group 
    *    does not exist.  
    */
   public void deleteCellGroup(String groupName) 
         throws LockException, RespondentsExistException, SurveySecurityException, 
         SurveySystemException, IllegalArgumentException {
      super.checkModifyAccess(); 
      QuestionMatrixGroup editGroup = getGroupByName(groupName);
      if (editGroup == null) {
         throw new IllegalArgumentException( 
            StringTable.get(377483)+
            groupName
            +StringTable.get(-679));
      }
      MatrixQuestion editQuestion = getEditableQuestion();  
      // The cells are reset as customized while the group still exists, which clears only its
      // radio buttons. The group is then removed by its id.
      resetGroupCells(editQuestion, editGroup, 
            CELLGROUP_CUSTOMIZED, 
            editGroup.getStartx(), editGroup.getEndx(), 
            editGroup.getStarty(), editGroup.getEndy());  
    try {
         getSurvey().setMatrixLong(editQuestion, 
               editGroup.getQuestionMatrixGroupId());
      } catch (Throwable t) {
         PluginUtil.getExceptionToThrow(t);
      }   
   }

   /**
    * Deletes a column.
    * @param column   The number of the column to delete.
    */
   public void deleteColumn(int column)
         throws LockException, RespondentsExistException, SurveySecurityException,
         SurveySystemException, IllegalArgumentException {
      super.checkModifyAccess();
      try {
         // This method makes no range check on the column.
         getSurvey().setGridRowValue(
               getEditableQuestion(), column);
      } catch (Throwable t) {
         PluginUtil.getExceptionToThrow(t);
      }	
   }

   /**
    * Deletes a row.
    * @param row   The number of the row to delete.
    */
   public void deleteRow(int row) 
         throws LockException, RespondentsExistException, SurveySecurityException,
         SurveySystemException, IllegalArgumentException {
      super.checkModifyAccess();
      try {
         // This method makes no range check on the row.
         getSurvey().setGridRow(
               getEditableQuestion(), row);
      } catch (Throwable t) {
         PluginUtil.getExceptionToThrow(t);
      }	
   }

   /**
    * Inserts a column.
    * @param column   The position of the new column.
    */
   public void insertColumn(int column)
         throws LockException, RespondentsExistException, SurveySecurityException,
         SurveySystemException, IllegalArgumentException {
      super.checkModifyAccess();
      try {
         // This method makes no range check on the insert position.
         getSurvey().setMatrixFlag(
               getEditableQuestion(), column);
      } catch (Throwable t) {
         PluginUtil.getExceptionToThrow(t);
      }	
   }

   /**
    * Inserts a row.
    * @param row   The position of the new row.
    */
   public void insertRow(int row) 
         throws LockException, RespondentsExistException, SurveySecurityException,
         SurveySystemException, IllegalArgumentException {
      super.checkModifyAccess();
      try {
         // This method makes no range check on the insert position.
         getSurvey().setMatrixChecked(getEditableQuestion(), row);
      } catch (Throwable t) {
         PluginUtil.getExceptionToThrow(t);
      }  
   }

   /**
    * Loads the business question object and keeps it until 
    * {@link #releaseBusinessObject()} is called.
    * @throws SurveySystemException  Thrown if the question could not 
    *    be loaded.
    */
   public void keepBusinessObject() throws SurveySystemException {
      try {
         Survey businessSurvey =
               SurveyManager.getBusinessSurvey(user, surveyId);
         // If the question at questionNo is not a matrix question, the ClassCastException is
         // wrapped as SurveySystemException.
         businessMatrix =
               (MatrixQuestion)businessSurvey.getQuestion(questionNo);
         // The same object is handed to the base class, so both levels work on one instance.
         super.setQuestionObject(businessMatrix);
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }
   }

    /**
     * Releases the business question object kept by 
     * {@link #keepBusinessObject()}.
     */
   public void releaseBusinessObject() {
      // This class's reference is cleared before the base class releases its own. Later calls load
      // the question afresh.
      businessMatrix = null;

      super.releaseBusinessObject();
   }

   // Creates a new cell of the given type at the position, keeping the old background color.
   private QuestionMatrixCell replaceCell(
            MatrixQuestion editQuestion, 
            int column, int row, 
            int type) 
               throws LockException, SurveySecurityException, 
               RespondentsExistException, SurveySystemException {
      // A fresh cell is created, so only the background color carries over from the old one.
      // Callers set size, label, text color or dropdown on the returned cell afterwards.
      QuestionMatrixCell matrixCell = new QuestionMatrixCell();
      // The old cell must be read before setMatrixCell below overwrites the position. Otherwise
      // its background color would be lost.
      QuestionMatrixCell existingCell = editQuestion.getCell(column, row);
      matrixCell.setMatrixCellType(type);
      // Empty-type cells never inherit the old background color.
      if (existingCell != null && type != CELL_EMPTY) {
         matrixCell.setBackgroundColor(
             existingCell.getBackgroundColor());
      }
      try {
         getSurvey().setMatrixCell(editQuestion, 
               matrixCell, column, row);
      } catch (Throwable t) {
         PluginUtil.getExceptionToThrow(t);
      }
      return matrixCell;
   }

   private QuestionMatrixCell getCell(int column, int row)
            throws IllegalArgumentException, SurveySystemException {
      return getMatrixQuestion().getCell(column, row);
   }

   private QuestionMatrixGroup getGroupByName(String groupName)
         throws IllegalArgumentException, SurveySystemException {
      MatrixQuestion question = getMatrixQuestion();
      try {
         QuestionMatrixGroup[] matrixGroups = 
            question.getGroups();
         if (matrixGroups != null) {
            for (int i = 0; i < matrixGroups.length; i++) {
               // Names must match exactly and case-sensitively, and the first match wins. A null
               // groupName never matches, so callers report the group as missing. A group with a
               // null name causes a NullPointerException, which is wrapped below.
               if (matrixGroups[i].getGroupName().equals(groupName)) {
                  return matrixGroups[i];
               }
            }
            return null;
         }
         else {
            return null;
         }
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      }
   }

   private MatrixQuestion getEditableQuestion() 
         throws LockException, RespondentsExistException, SurveySecurityException,
                SurveySystemException {
      // When keepBusinessObject has been called, edits go to the kept object. Otherwise the
      // question is loaded again on every call.
      if (businessMatrix != null) {
         return businessMatrix; 
      }
      else {
         try {
            return (MatrixQuestion)SurveyManager.getBusinessSurvey(user, surveyId)
                  .getQuestion(questionNo);
         } catch (Throwable t) {
            PluginUtil.getExceptionToThrow(t);
            return null;
         } 
      }
   }

   private MatrixQuestion getMatrixQuestion()
           throws SurveySystemException {
       // This is the read-only counterpart of getEditableQuestion. Any load failure, including a
       // failed cast, becomes SurveySystemException.
       if (businessMatrix != null) {
           return businessMatrix;
       }
       else {
           try {
               return (MatrixQuestion)SurveyManager.getBusinessSurvey(user, surveyId)
                     .getQuestion(questionNo);
           } catch (Throwable t) {
               throw new SurveySystemException(t);
           }
       }
   }

   private Survey getSurvey()
         throws SurveySystemException {
      // When the field is non-null it is returned instead of loading the survey through
      // SurveyManager.
      if (businessSurvey != null) {
         return businessSurvey; 
      }
      else {
         try {
            return SurveyManager.getBusinessSurvey(user, surveyId);
         } catch (Throwable t) {
            throw new SurveySystemException(t);
         } 
      }
   }

   private void addCellValidator(MatrixQuestion editQuestion, int column, int row,
         String backgroundColor) {
      // The validator is bound to the cell by column and row. The passed color string is its
      // value.
      QuestionValidator typeValidator = new QuestionValidator(1, 3);
      typeValidator.setValue(backgroundColor);
      typeValidator.setColumn(column);
      typeValidator.setRow(row);
      editQuestion.addValidator(typeValidator);
   }

   // Ranking groups must cover as many rows as columns.
   private void checkGroupShape(int groupType, 
         int startColumn, int startRow, int endColumn, int endRow) 
         throws IllegalArgumentException {
      // Only ranking groups are checked, and only the spans are compared, so the position does not
      // matter. Columns 1..4 with rows 0..3 give 3 and 3, which passes. Columns 0..2 with rows
      // 0..3 give 2 and 3, which throws. Every other group type passes unchecked.
      if (groupType == CELLGROUP_RANKING 
            && ((endColumn-startColumn) != (endRow-startRow))) {
         throw new IllegalArgumentException(StringTable.get(377396));
      }
   }

   private void checkCellPosition(MatrixQuestion editQuestion, int column, int row) {
      // Valid positions are zero-based. For a width of 5, columns 0 to 4 are accepted and column 5
      // throws. The message reports both the position and the current matrix size.
      if (column < 0 || column >= editQuestion.getWidth() || row < 0 || row >= editQuestion.getHeight()) {
         throw new IllegalArgumentException(
            StringTable.get(377355)+
            column
            +StringTable.get(77204)+
            row
            +StringTable.get(377380)+
            editQuestion.getWidth()
            +StringTable.get(77204)+
            editQuestion.getHeight()); 
      }
   }

   // For customized groups radio buttons are cleared, otherwise non-label, non-image cells get widgets.
   private void resetGroupCells(MatrixQuestion editQuestion,
         QuestionMatrixGroup editGroup, int groupType, 
         int startColumn, int endColumn, int startRow, int endRow) 
         throws SurveySystemException {
      // The coordinates arrive as startColumn, endColumn, startRow, endRow. This is a different
      // order from checkGroupShape, which takes startColumn, startRow, endColumn, endRow, so
      // callers must not copy argument lists between the two.
      try {
         if (groupType != CELLGROUP_CUSTOMIZED) {
            // Both bounds are inclusive and the area is walked row by row. A start of (1,1) and an
            // end of (3,2) visits 3 columns times 2 rows, which is 6 cells.
            for (int j=startRow; j <= endRow; j++) {
               for (int i=startColumn; i <= endColumn; i++) {
                  QuestionMatrixCell existingCell = editQuestion.getCell(i, j);
      
                  // && binds tighter than ||, so this reads "no cell, or a cell that is neither an
                  // image nor a label". Labels and images inside the area are kept as they are.
                  // Every other position, including one with no cell object, is replaced by a new
                  // radio or checkbox cell, and its previous type, size, dropdown and label are
                  // discarded.
                  if (existingCell == null || existingCell.getType() != CELL_IMAGE
                        && existingCell.getType() != CELL_LABEL) {
                     // A missing cell or a missing color gives the new cell an empty string rather
                     // than null.
                     String backgroundColor =  "";
                     if (existingCell != null && existingCell.getBackgroundColor() != null) {
                        backgroundColor = existingCell.getBackgroundColor(); 
                     }
                     QuestionMatrixCell matrixCell = new QuestionMatrixCell();
                     matrixCell.setBackgroundColor(backgroundColor);

                     // Any type other than any-cell or ranking gets radio buttons, which covers
                     // one-per-row and intersection. Customized never reaches this point because
                     // of the outer branch. Any-cell and ranking get checkboxes.
                     if (groupType != CELLGROUP_ANY_CELL 
                           && groupType != CELLGROUP_RANKING) {
                        matrixCell.setMatrixCellType(CELL_RADIO);
                     }
                     else {
                        matrixCell.setMatrixCellType(CELL_CHECKBOX);
                     }
                     // Existing items at the position are deleted before the new cell is stored,
                     // the same order the setCellXxxType methods use.
                     editQuestion.deleteItemsAt(i, j);
                     getSurvey().setMatrixCell(editQuestion, matrixCell, i, j);
                  }
               }
            }
         }
         else {
            // A customized reset removes only radio cells and leaves every other cell untouched.
            // Radio buttons are accepted only inside one-per-row or intersection groups (see
            // setCellRadioType), so this keeps that rule when a group loses those types or is
            // deleted.
            for (int j=startRow; j <= endRow; j++) {
               for (int i=startColumn; i <= endColumn; i++) {
                  QuestionMatrixCell existingCell = editQuestion.getCell(i, j);
      
                  if (existingCell != null && existingCell.getType() == CELL_RADIO) {
                     getSurvey().setMatrixCell(editQuestion, null, i, j);
                  }
               }
            }
         }
      } catch (Throwable t) {
         throw new SurveySystemException(t);
      } 
   }
}
