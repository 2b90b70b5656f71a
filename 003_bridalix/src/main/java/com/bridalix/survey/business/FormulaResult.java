package com.bridalix.survey.business;

/**
 * Class holding information of processed Matrix formulas
 */
public class FormulaResult
{
  /**
   * Cell references joined with "+", or empty when no cell was counted.
   */
  private String formula;

  /**
   * Number of cells collected; AVG divides by it.
   */
  private int count;
  
  FormulaResult(String formula, int count)
  {
    this.formula = formula;
    this.count = count;
  }
  

  /**
   * @return the formula
   */
  public String getFormula()
  {
    return formula;
  }

  /**
   * @param formula the formula to set
   */
  public void setFormula(String formula)
  {
    this.formula = formula;
  }

  /**
   * @return the count
   */
  public int getCount()
  {
    return count;
  }

  /**
   * @param count the count to set
   */
  public void setCount(int count)
  {
    this.count = count;
  }
}
