/*
 * Finds circular dependencies among cell formulas in matrix questions. listNumericCells names each
 * numeric cell that has a formula and passes it to hasCircularReference. That method expands the
 * formula through expandReferences, then follows each reference into the referenced matrix
 * question depth first, carrying the cells already visited as a path string. expandReferences
 * swaps range references for lists of numeric cells built by expandRange and prefixes references
 * that lack a question number with the current one. Question lookups go through SurveyProxy, and
 * persistence errors get a call trace and are rethrown.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.persistence.PersistenceException;
import errors.SurveyException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEvaluator {

  protected static Logger logger = Logger.getLogger(Localizer.MessageCatalog.getString(318576));

  /**
   * Checks formula to see whether there is a circular dependency
   *
   * @param survey the Survey
   * @param cellMatrix the current QuestionMatrix
   * @param cellName the cell location being checked
   * @param parent The entire reference path from the start
   * @return boolean yes or no
   * @throws SurveyException, IllegalArgumentException
   */
  public static boolean hasCircularReference(SurveyProxy survey, QuestionMatrix cellMatrix, String cellName, String parent)
          throws SurveyException, IllegalArgumentException {
      
      // The path grows by one uppercased cell name plus a catalog suffix per recursion level and
      // is passed on as parent, so each reference can be tested against every cell on the current
      // chain.
      String upperPath = parent + cellName.toUpperCase() + Localizer.MessageCatalog.getString(318638);
      //get the cell coordinates
      int currentQuestionNo = Integer.parseInt(cellName.substring(1, cellName.indexOf(Localizer.MessageCatalog.getString(93534))));
      String cell = cellName.substring(cellName.indexOf(Localizer.MessageCatalog.getString(93534))+1);
      // The letters of the cell part give the row index Xcell, and its digits minus one give
      // Ycell, which matches how listNumericCells writes names from getColumnName(x) and y+1.
      int Xcell = Utilities.columnLettersToIndex(cell.replaceAll(Localizer.MessageCatalog.getString(93944), ""));
      int Ycell = Integer.parseInt(cell.replaceAll(Localizer.MessageCatalog.getString(93951), ""))-1;
      
      String formula = "";
      // A cell outside the matrix, or an empty one, leaves the formula empty, so the loop below
      // finds nothing and the method returns false.
      if (Xcell < cellMatrix.getRowCount() && Ycell < cellMatrix.getColumnCount() 
              && cellMatrix.getCell(Xcell, Ycell) != null) {
          formula = expandReferences(survey, currentQuestionNo, cellMatrix.getCell(Xcell, Ycell).getFormula());
      }
      
      Pattern pattern = Pattern.compile(Localizer.MessageCatalog.getString(93916));
      Matcher matcher = pattern.matcher(formula );
      boolean matchFound = matcher.find();

      while (matchFound) {
          String match = matcher.group();
          // Each reference is embedded in a pattern and searched for in the path; a hit means the
          // reference leads back to a cell already on the chain.
          Pattern pathPattern = Pattern.compile(Localizer.MessageCatalog.getString(318871) + match  + Localizer.MessageCatalog.getString(318873) + match + Localizer.MessageCatalog.getString(318879));
          Matcher pathMatcher = pathPattern.matcher(upperPath);
          boolean pathFound = pathMatcher.find();
          if (pathFound) {
              // Circular reference found
              logger.info(Localizer.MessageCatalog.getString(318882) + match + Localizer.MessageCatalog.getString(318946) + upperPath);
              return true;
          }

          String cellToCheck = match.substring(match.indexOf(Localizer.MessageCatalog.getString(93534))+1);
          int XcellToCheck = Utilities.columnLettersToIndex(cellToCheck.replaceAll(Localizer.MessageCatalog.getString(93944), ""));
          int YcellToCheck = Integer.parseInt(cellToCheck.replaceAll(Localizer.MessageCatalog.getString(93951), ""))-1;
          Question question = null;
          int questionNo = Integer.parseInt(match.substring(1, match.indexOf(Localizer.MessageCatalog.getString(93534))));
          try {
              question = survey.getQuestionAt(questionNo);

          }
          catch (PersistenceException e) {
              e.addMethodCallTrace(Localizer.MessageCatalog.getString(318971));
              throw e;
          }
          catch (IndexOutOfBoundsException e) {
            String msg = Localizer.MessageCatalog.getString(319022) + questionNo;
            logger.error(msg);
          }
          // Recursion enters only matrix questions whose target cell exists and has a formula, and
          // it ends when a referenced cell is already on the path or when no further formula cells
          // are reached.
          if (question != null && question.getQuestionType() == Question.QUESTION_MATRIX) {
            // check if other cell is a matrix
              QuestionMatrix newMatrix = (QuestionMatrix) question;
              if (XcellToCheck < newMatrix.getRowCount() && YcellToCheck < newMatrix.getColumnCount()) {
                  QuestionMatrixCell secondCell = newMatrix.getCell(XcellToCheck, YcellToCheck);
                  if (secondCell != null && !Utilities.isNullOrEmpty(secondCell.getFormula())) {

                      if (hasCircularReference(survey, newMatrix, match, upperPath)) {
                          return true;
                      }
                  }
              }
          }
          matchFound = matcher.find();
      }
    return false;
  }

  /**
   * Expands the range references in a formula
   *
   * @param survey the Survey
   * @param currentQuestionNo The current question number
   * @param formula The controller formula
   * @return String The entire expanded formula
   * @throws SurveyException
   */
  public static String expandReferences(SurveyProxy survey, int currentQuestionNo, String formula) throws SurveyException {
    // first convert all to uppercase to make sure *all* references are included
    String newFormula;
    // baseReference is the prefix that the last pass puts in front of references that carry no
    // question number.
    String baseReference = Localizer.MessageCatalog.getString(3080) + currentQuestionNo + Localizer.MessageCatalog.getString(93534);

      newFormula = formula.toUpperCase();
      newFormula = newFormula.replaceAll(Localizer.MessageCatalog.getString(93859), "");

      newFormula = newFormula.replaceAll(Localizer.MessageCatalog.getString(215911), Localizer.MessageCatalog.getString(318640));
      Pattern pattern = Pattern.compile(Localizer.MessageCatalog.getString(318643));
      Matcher matcher = pattern.matcher(newFormula);
      // The matcher scans the string newFormula held when the matcher was created, so replacements
      // made in the loop change the result but not which matches this pass visits.
      boolean matchFound = matcher.find();
      while (matchFound) {
          String match = matcher.group();
          int questionNo = currentQuestionNo;

          // When a separator is present, the question number runs from index 5 up to it; without
          // one, the range belongs to the current question.
          if (match.indexOf(Localizer.MessageCatalog.getString(93534)) != -1) {
              questionNo = Integer.parseInt(match.substring(5, match.indexOf(Localizer.MessageCatalog.getString(93534))));
          }
          Question question = null;
          try {
              // Numbers above getQuestionCount are not looked up, which leaves question null and
              // the match unchanged in the formula.
              if(questionNo<=survey.getQuestionCount())
                question = survey.getQuestionAt(questionNo);
          }
          catch (PersistenceException e) {
              e.addMethodCallTrace(Localizer.MessageCatalog.getString(318721));
              throw e;
          }

          // check if other cell is a matrix
          if (question != null && question.getQuestionType() == Question.QUESTION_MATRIX) {

              QuestionMatrix newMatrix = (QuestionMatrix) question;

              String range = match.replaceAll(Localizer.MessageCatalog.getString(318777), "");
              // Dropping the first four characters and the last one leaves the range text that is
              // handed to expandRange.
              range = range.substring(4, range.length() - 1);
              FormulaResult name = expandRange(newMatrix, questionNo, range);
              // Every occurrence of the match is replaced: by the cell list wrapped in catalog
              // text when the range holds numeric cells, otherwise by a fixed catalog string.
              if (0 < name.getCount())
                  newFormula = newFormula.replaceAll(match.replace(Localizer.MessageCatalog.getString(214635),Localizer.MessageCatalog.getString(93536)).replace(Localizer.MessageCatalog.getString(214637), Localizer.MessageCatalog.getString(93539)), Localizer.MessageCatalog.getString(214635) + name.getFormula() + Localizer.MessageCatalog.getString(214637));
              else
                  newFormula = newFormula.replaceAll(match.replace(Localizer.MessageCatalog.getString(214635),Localizer.MessageCatalog.getString(93536)).replace(Localizer.MessageCatalog.getString(214637), Localizer.MessageCatalog.getString(93539)), Localizer.MessageCatalog.getString(192062));
            }
          matchFound = matcher.find();
      }

      pattern = Pattern.compile(Localizer.MessageCatalog.getString(318790));
      matcher = pattern.matcher(newFormula);
      matchFound = matcher.find();
      while (matchFound) {
          String match = matcher.group();
          int questionNo = currentQuestionNo;

          if (match.indexOf(Localizer.MessageCatalog.getString(93534)) != -1) {
              questionNo = Integer.parseInt(match.substring(5, match.indexOf(Localizer.MessageCatalog.getString(93534))));
          }
          Question question = null;
          try {
              if(questionNo<=survey.getQuestionCount())
                question = survey.getQuestionAt(questionNo);
          }
          catch (PersistenceException e) {
              e.addMethodCallTrace(Localizer.MessageCatalog.getString(318721));
              throw e;
          }
          if (question != null && question.getQuestionType() == Question.QUESTION_MATRIX) {
              QuestionMatrix newMatrix = (QuestionMatrix) question;
              String range = match.replaceAll(Localizer.MessageCatalog.getString(318777), "");
              range = range.substring(4, range.length()-1);
              FormulaResult name = expandRange(newMatrix, questionNo, range);
              // This pass differs from the first only by appending catalog text and the number of
              // numeric cells after the list, so the count becomes part of the formula.
              if (0 < name.getCount())
                  newFormula = newFormula.replaceAll(match.replace(Localizer.MessageCatalog.getString(214635),Localizer.MessageCatalog.getString(93536)).replace(Localizer.MessageCatalog.getString(214637), Localizer.MessageCatalog.getString(93539)), Localizer.MessageCatalog.getString(214635) + name.getFormula() + Localizer.MessageCatalog.getString(318868) + name.getCount());
              else 
                  newFormula = newFormula.replaceAll(match.replace(Localizer.MessageCatalog.getString(214635),Localizer.MessageCatalog.getString(93536)).replace(Localizer.MessageCatalog.getString(214637), Localizer.MessageCatalog.getString(93539)), Localizer.MessageCatalog.getString(192062));
          }
          matchFound = matcher.find();
      }

      pattern = Pattern.compile(Localizer.MessageCatalog.getString(318428));
      matcher = pattern.matcher(newFormula);
      matchFound = matcher.find();

      while (matchFound) {
          String match = matcher.group();

          // prefix references without a question number with the current question
          if (match.indexOf(Localizer.MessageCatalog.getString(93534)) == -1) {

              // Only matches without a separator are rewritten; each occurrence bounded by the
              // catalog patterns on both sides gets baseReference in front.
              newFormula = newFormula.replaceAll(Localizer.MessageCatalog.getString(93898) + match + Localizer.MessageCatalog.getString(93905), baseReference + match);
          }
          matchFound = matcher.find();
      }

      return newFormula;
  }

  /**
   * Expands a cell range into the list of its numeric cells
   *
   * @param questionMatrix the question matrix
   * @param questionNo THe base question no
   * @param range the cell range
   * @return FormulaResult the cell list and the number of cells
   */
    private static FormulaResult expandRange(QuestionMatrix questionMatrix, int questionNo, String range) {

      // The range must contain the separator, because limits[1] is read as the second corner.
      String[] limits = range.split(Localizer.MessageCatalog.getString(3201));

      // process first cell
      int firstXCell = Utilities.columnLettersToIndex(limits[0].replaceAll(Localizer.MessageCatalog.getString(93944), ""));
      int firstYCell = Integer.parseInt(limits[0].replaceAll(Localizer.MessageCatalog.getString(93951), ""))-1;

      // process second cell
      int secondXCell = Utilities.columnLettersToIndex(limits[1].replaceAll(Localizer.MessageCatalog.getString(93944), ""));
      int secondYCell = Integer.parseInt(limits[1].replaceAll(Localizer.MessageCatalog.getString(93951), ""))-1;

      // Ordering the corners with min and max lets reversed ranges work, and the ends are then
      // clamped to the matrix. For example, corners at rows 5 and 1 and columns 2 and 4 give rows
      // 1..5 and columns 2..4, and in a four-row matrix xEnd drops to 3.
      int xStart = Math.min(firstXCell, secondXCell);
      int xEnd = Math.max(firstXCell, secondXCell);
      int yStart = Math.min(firstYCell, secondYCell);
      int yEnd = Math.max(firstYCell, secondYCell);

      if (questionMatrix.getRowCount() <= xEnd)
          xEnd = questionMatrix.getRowCount()-1;
      if (questionMatrix.getColumnCount() <= yEnd)
          yEnd = questionMatrix.getColumnCount()-1;

      // for ( every cell in the range of the formula)
      //   if numeric
      String references = "";
      String baseReference = Localizer.MessageCatalog.getString(3080) + questionNo + Localizer.MessageCatalog.getString(93534);
      int count = 0;
      QuestionMatrixCell cell;
      QuestionMatrixCell [][] cells = questionMatrix.getCells();
      // Cells are visited row by row, and only non-null numeric cells are listed and counted, so a
      // range with no numeric cells yields an empty list and a count of 0.
      for (int i = xStart; i <= xEnd; i++) {
          for (int j = yStart; j <= yEnd; j++) {
              cell = cells[i][j];
              if (cell != null && cell.isNumeric()) {
                  // +1 since cell coordinates start from 0
                  references += baseReference + Utilities.getColumnName(i, true)+(j + 1)+ Localizer.MessageCatalog.getString(318638);
                  count++;
              }
          }
      }

      // remove the trailing separator
      if (references != "")
          references = references.substring(0, references.length()-1);

      return new FormulaResult(references, count);
      
  }

    /**
     * Each non-null numeric cell with a formula is named from its row via getColumnName and its
     * column plus one, then checked starting from an empty path; the names of cells that form a
     * cycle are returned, and the list is empty if there are none.
     */
    public static StringList listNumericCells(SurveyProxy survey, QuestionMatrix question, int questionNo)
            throws SurveyException, IllegalArgumentException {
        
        QuestionMatrixCell cell;
        StringList circularCells = new StringList();

        for (int x=0; x < question.getRowCount(); x++) {
            for (int y=0; y < question.getColumnCount(); y++) {
                cell = question.getCell(x, y);
                if (cell != null && cell.isNumeric() && !Utilities.isNullOrEmpty(cell.getFormula())) {
                    // then check for circular reference ...
                    String cellName = Localizer.MessageCatalog.getString(3080) + questionNo + Localizer.MessageCatalog.getString(93534) + Utilities.getColumnName(x, true) + (y+1);
                    if (hasCircularReference(survey, question, cellName, ""))
                        circularCells.add(cellName);
                }
            }
        }
        return circularCells;
    }
  
} // end FormulaEvaluator
