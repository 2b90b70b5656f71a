package com.bridalix.survey.business;

import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods to validate MatrixCell formulas
 */
public class MatrixCircularFormulaChecker
{
  protected static Logger log = Logger.getLogger(
    "com.bridalix.survey.business.MatrixCircularFormulaChecker");

  /**
   * Checks if a cell definition references itself somewhere in the recursive
   * formula definition
   * 
   * @param  survey     SurveyProxy the matrix is in
   * @param  matrix     MatrixQuestion containing the edited cell
   * @param  cellRef    String reference to the edited cell.
   *                    <li>Use ^Qid![cell] format. E.g. "Q27!B8"
   * @param  path       String path to track nested call of this method
   * @return boolean    <i>true</i> if the cell formula makes a 
   *                    circular reference. Operation mathFunctions ("SUM", "AVG")
   *                    are automatically expanded to cell formula definitions 
   *                    based on cell cell area referenced in mathFunction
   * @throws PersistenceException
   */
  public static boolean isCircularReference(SurveyProxy survey, QuestionMatrix matrix,
      String cellRef, String path)
  {
    // The path lists every cell visited on this branch, each followed by "+", e.g.
    // "Q27!B8+Q27!C3+". It is only passed down, so sibling references never see each other's
    // cells.
    String newPath = path + cellRef.toUpperCase() + "+";

    // cellRef must have the Qid!cell form. The number between the first character and "!" is the
    // question number, so "Q27!B8" gives 27. A missing "!" or non-digits throw a runtime
    // exception.
    int questionNo = Integer.parseInt(cellRef.substring(1,cellRef.indexOf("!")));
    
    String cellPart = cellRef.substring(cellRef.indexOf("!")+1);
    // Letters and digits are separated by stripping the other kind, and the row is made
    // zero-based, so "B8" gives row 7.
    int column = Utilities.columnLettersToIndex(cellPart.replaceAll("[0-9]+",""));
    int row = Integer.parseInt(cellPart.replaceAll("[a-zA-Z]+",""))-1;
    
    // A cell outside the matrix, or with no cell object, keeps an empty formula. That formula has
    // no references, so the method returns false.
    String formulaText = "";
    if (column < matrix.getColumnCount() &&
        row < matrix.getRowCount())
    {
      if(matrix.getCell(column,row) != null)
      {
        formulaText = expandMatrixMathFunction(survey, questionNo,
            matrix.getCell(column,row).getFormula());
      }
    }
    
    String cellString;
    // Only qualified references are matched here. expandMatrixMathFunction has already prefixed
    // bare cells and replaced SUM/AVG areas by cell lists.
    Matcher matcher = Pattern.compile(
    "(q|Q)[0-9]+![a-zA-Z]+[0-9]+").matcher(formulaText);
    
    // Find Q+questionId and cellCoordinates
    for(boolean found = matcher.find(); found; found = matcher.find())
    {
      cellString    = matcher.group();

      // Check if the referenced cell is already present in formula path
      Matcher pathMatcher = Pattern.compile(
      "^"+cellString+"\\+|\\+"+cellString+"\\+").matcher(newPath);
      
      // Found circular reference
      if(pathMatcher.find())
      {
        log.info(
            "MatrixCircularFormulaChecker.isCircularReference(): " +
            "cellString "+cellString+" found in formula path: "
            +newPath);
        
        return true;
      }
      else
      {
        column = Utilities.columnLettersToIndex(cellString.substring(
            cellString.indexOf("!")+1).replaceAll("[0-9]+",""));
        row = Integer.parseInt(cellString.substring(
            cellString.indexOf("!")+1).replaceAll("[a-zA-Z]+",""))-1;
        
        questionNo = Integer.parseInt(
          cellString.substring(1,cellString.indexOf("!")));
        
        Question question = null;
        try
        {
          // A question number outside the survey is logged, and the reference is treated as an end
          // point, not as a cycle.
          question = survey.getQuestionAt(questionNo);
        }
        catch(IndexOutOfBoundsException iooexc)
        {
          log.error(
              "MatrixCircularFormulaChecker.isCircularReference(): " +
              "question was not found: "+questionNo);
        }
        catch(PersistenceException pe)
        {
          pe.addMethodCallTrace("MatrixCircularFormulaChecker.isCircularReference()");
          throw pe;
        }
        
        // 4 = matrix question
        if(question != null && question.getQuestionType() == Question.QUESTION_MATRIX)
        {
          QuestionMatrix qMatrix = (QuestionMatrix)question;
          
          if(column < qMatrix.getColumnCount() &&
             row < qMatrix.getRowCount())
          {
            QuestionMatrixCell cell = qMatrix.getCell(column,row);
            
            // A cell with no formula cannot lead further. Any repeated cell returns true, so the
            // recursion depth is bounded by the number of distinct cells.
            if(cell != null && !Utilities.isNullOrEmpty(cell.getFormula()))
            {
              // The referenced matrix is passed on, so the next formula is read from its own
              // question.
              if(isCircularReference(survey, qMatrix, cellString, newPath))
                {
                return true;
                }
              }
            }
        }
      }
    }
          
    return false;
    }

  /**
   * Checks the formula, expands possible references ({@literal A1, Q19!C4})
   * and math functions ({@literal SUM(START:END), AVG(START:END)})
   * 
   * @param  survey     SurveyProxy containing the questions
   * @param  questionNo int
   * @param  formula    String
   * @return String     expanded formula
   * @throws PersistenceException
   */
  public static String expandMatrixMathFunction(SurveyProxy survey, int questionNo, String formula)
  {
    // The formula is upper-cased, whitespace is removed and commas become dots before matching, so
    // " sum(a1 : b2)" becomes "SUM(A1:B2)".
    String result = formula.toUpperCase().replaceAll("\\s", "").replaceAll(",", "\\.");
    
    // Check operation SUM
    Matcher matcher = Pattern.compile(
    "[sS][uU][mM]\\(" +
    "((q|Q)[0-9]+!)?" +
    "[a-zA-Z]+[0-9]+:" +
    "((q|Q)[0-9]+!)?" +
    "[a-zA-Z]+[0-9]+\\)").matcher(result);
    
    for(boolean found = matcher.find(); found; found = matcher.find())
    {
      String match = matcher.group();
      
      // Use the referenced question when the area is given as: SUM(Qxx!refcell:refcell)
      int refQuestionNo = questionNo;
      
      if(match.indexOf("!") != -1 && match.charAt(4) == 'Q')
      {
        // Offset 5 skips "SUM(Q", so "SUM(Q19!C4:D5)" yields 19. The question of the start cell is
        // used for the whole area.
        refQuestionNo = Integer.parseInt(match.substring(5, match.indexOf("!")));
      }
      
      Question question = null;
      try
      {
        // A number above the question count leaves the SUM unexpanded.
        if(refQuestionNo <= survey.getQuestionCount())
          question = survey.getQuestionAt(refQuestionNo);
      }
      catch(PersistenceException pe)
      {
        pe.addMethodCallTrace("MatrixCircularFormulaChecker.expandMatrixMathFunction()");
        throw pe;
      }
      
      // 4 = matrix question
      if(question != null && question.getQuestionType() == Question.QUESTION_MATRIX)
      {
        QuestionMatrix qMatrix = (QuestionMatrix)question;
        // Question prefixes are dropped from both ends, and substring(4, length-1) strips "SUM("
        // and ")", leaving e.g. "C4:D5".
        String range = match.replaceAll("(q|Q)[0-9]+!", "");
        
        FormulaResult formulaResult = 
          collectCellReferences(qMatrix, refQuestionNo,
            range.substring(4, range.length()-1));
        
        if(0 < formulaResult.getCount())
        {
          // The parentheses are escaped because the match is used as a regex, and every identical
          // occurrence is replaced at once. SUM(A1:B1) over two enabled cells becomes
          // "(Q3!A1+Q3!B1)". An area with no enabled cells becomes 0.
          result = result.replaceAll(match.replace("(", "\\(").replace(")","\\)"),
            "("+formulaResult.getFormula()+")");
        }
        else
        {
          result = result.replaceAll(match.replace("(", "\\(").replace(")","\\)"),
            "0");
        }
      }
    }
    
    // Check operation AVG
    matcher = Pattern.compile(
    "[aA][vV][gG]\\(" +
    "((q|Q)[0-9]+!)?" +
    "[a-zA-Z]+[0-9]+:" +
    "((q|Q)[0-9]+!)?" +
    "[a-zA-Z]+[0-9]+\\)").matcher(result);
    
    for(boolean found = matcher.find(); found; found = matcher.find())
    {
      String match = matcher.group();
      
      // Use the referenced question when the area is given as: AVG(Qxx!refcell:refcell)
      int refQuestionNo = questionNo;
      
      if(match.indexOf("!") != -1 && match.charAt(4) == 'Q')
      {      
        refQuestionNo = Integer.parseInt(match.substring(5, match.indexOf("!")));
      }
      
      Question question = null;
      try
      {
        // A number above the question count leaves the AVG unexpanded.
        if(refQuestionNo <= survey.getQuestionCount())
          question = survey.getQuestionAt(refQuestionNo);
      }
      catch(PersistenceException pe)
      {
        pe.addMethodCallTrace("MatrixCircularFormulaChecker.expandMatrixMathFunction()");
        throw pe;
      }
      
      // 4 = matrix question
      if(question != null && question.getQuestionType() == Question.QUESTION_MATRIX)
      {
        QuestionMatrix qMatrix = (QuestionMatrix)question;
        String range = match.replaceAll("(q|Q)[0-9]+!", "");
        
        FormulaResult formulaResult = collectCellReferences(qMatrix, refQuestionNo,
            range.substring(4, range.length()-1));
        
        if(0 < formulaResult.getCount())
        {
          // The sum is divided by the number of enabled cells found. AVG(A1:A3) over three enabled
          // cells becomes "(Q3!A1+Q3!A2+Q3!A3)/3".
          result = result.replaceAll(match.replace("(", "\\(").replace(")","\\)"),
            "("+formulaResult.getFormula()+")/"+formulaResult.getCount());
        }
        else
        {
          result = result.replaceAll(match.replace("(", "\\(").replace(")","\\)"),
            "0");
        }
      }
    }
    
    // Add current questionNo to formula cellReferences
    String qNoString = "Q"+questionNo+"!";
    // This runs after the SUM/AVG expansion, so the references produced there already carry a
    // question and are skipped.
    matcher = Pattern.compile("((q|Q)[0-9]+!)?[a-zA-Z]+[0-9]+").matcher(result);
    
    for(boolean found = matcher.find(); found; found = matcher.find())
    {
      String match = matcher.group();
      if(match.indexOf("!") == -1)
      {
        // The lookbehind skips references that follow "!", and the lookahead keeps A1 from
        // matching the front of A12. In question 3, "A1+Q5!A1" becomes "Q3!A1+Q5!A1".
        result = result.replaceAll("(?<!!)"+match+"(?![0-9]+)", qNoString+match);
      }
    }
    
    return result;
  }

  /**
   * Calculates cell formula functions {@literal SUM(start:end), AVG(start:end) }
   * and counts how many filled cells were in cell area
   * 
   * @param  matrix     QuestionMatrix containing the formula
   * @param  questionNo int Question number containing this QuestionMatrix
   * @param  range      range that matrix functions cover. Expects format:
   *                    <colStart><rowStart>:<colEnd><rowEnd>
   * @return FormulaResult
   */
  private static FormulaResult collectCellReferences(QuestionMatrix matrix, int questionNo, String range)
  {
    // Expects exactly "start:end" with the question prefixes removed.
    String parts[] = range.split(":");
    
    int startCol = Utilities.columnLettersToIndex(parts[0].replaceAll("[0-9]+",""));
    int startRow = Integer.parseInt(parts[0].replaceAll("[a-zA-Z]+",""))-1;
    
    int endCol   = Utilities.columnLettersToIndex(parts[1].replaceAll("[0-9]+",""));
    int endRow   = Integer.parseInt(parts[1].replaceAll("[a-zA-Z]+",""))-1;
    
    // The corners may be given in any order: "B5:A2" covers the same area as "A2:B5".
    int left     = Math.min(startCol,endCol);
    int right    = Math.max(startCol,endCol);
    int top      = Math.min(startRow,endRow);
    int bottom   = Math.max(startRow,endRow);
    
    // Clamped to the matrix, so an area running past the last column or row counts only existing
    // cells.
    if(matrix.getColumnCount() <= right)
      right = matrix.getColumnCount()-1;
    if(matrix.getRowCount() <= bottom)
      bottom = matrix.getRowCount()-1;
    
    String refCellFormula = "";
    String qNoString = "Q"+questionNo+"!";
    int count = 0;
    
    QuestionMatrixCell[][] cells = matrix.getCells();
    
    for(int i=left; i<=right; i++)
    {
      for(int j=top; j<=bottom; j++)
      {
        // Disabled or missing cells are left out of both the formula and the count, which changes
        // the AVG divisor.
        if(cells[i][j] != null && cells[i][j].isInputCell())
        {
          // Cells are listed column by column, top to bottom, each with its question prefix and a
          // trailing "+".
          refCellFormula += qNoString+Utilities.indexToColumnLetters(i,true)+(j+1)+"+";
          count++;
        }
      }
    }
    
    if(refCellFormula != "")
    {
      // Drops the trailing "+".
      refCellFormula = refCellFormula.substring(0, refCellFormula.length()-1);
    }
    
    return new FormulaResult(refCellFormula, count);
  }
  
  /**
   * Collect all Formula cells with circular references in the matrix
   * 
   * @param  survey
   * @param  matrix
   * @param  questionNo
   * @return StringList
   * @throws PersistenceException
   */
  public static StringList findCircularCells(
      SurveyProxy survey, QuestionMatrix matrix, int questionNo)
  {
    StringList rv = new StringList();
    String cellString;
    
    // Each enabled formula cell is checked separately with an empty path. So every cell that
    // reaches a cycle is reported, not just one cell of it.
    for(int i=0; i<matrix.getColumnCount(); i++)
    {
      for(int j=0; j<matrix.getRowCount(); j++)
      {
        QuestionMatrixCell cell = matrix.getCell(i,j);
        if(cell != null && cell.isInputCell() && !Utilities.isNullOrEmpty(cell.getFormula()))
        {
          cellString = "Q"+questionNo+"!"+Utilities.indexToColumnLetters(i,true)+(j+1);
          
          if(isCircularReference(survey, matrix,
            cellString, ""))
          {
            rv.add(cellString);
          }
        }
      }
    }
    
    return rv;
  }
}
