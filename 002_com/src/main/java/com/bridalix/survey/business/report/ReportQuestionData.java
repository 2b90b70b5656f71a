/*
 * Carries the computed results for one question in a report: a main data bean, an optional array
 * of essay beans addressed by index, a free-text bean, and two pairs of title and text strings.
 * The constructors, setEssayBean and setDataBean are protected. Outside this package and its
 * subclasses the object can only be filled through the public setters.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportTextBean;

/**
 * Holds report data for a question
 *
 */
public class ReportQuestionData
{
  private ReportTextBean freeTextBean;
  private ReportBean [] essayBeans;
  private ReportBean dataBean;
  private String questionTitle;
  private String questionTitle2;
  private String questionText;
  private String questionText2;

  public String getQuestionTitle() {
	return questionTitle;
  }

  public void setQuestionTitle(String questionTitle) {
	this.questionTitle = questionTitle;
  }

  public String getQuestionTitle2() {
	return questionTitle2;
  }

  public void setQuestionTitle2(String questionTitle2) {
	this.questionTitle2 = questionTitle2;
  }

  public ReportTextBean getFreeTextBean() {
	return freeTextBean;
  }

  public void setFreeTextBean(ReportTextBean freeTextBean) {
	this.freeTextBean = freeTextBean;
  }

  protected ReportQuestionData()
  {
  }

  protected ReportQuestionData(ReportBean dataBean)
  {
    // essayBeans is left null, so setEssayBean and getEssayBean fail until setEssayBeans supplies
    // an array.
    essayBeans = null;
    this.dataBean = dataBean;
  }

  protected ReportQuestionData(ReportBean[] essayBeans, ReportBean dataBean)
  {
    this.dataBean = dataBean;
    this.essayBeans = essayBeans;
  }

  public void setEssayBeans(ReportBean[] essayBeans)
  {
    this.essayBeans = essayBeans;
  }

  protected void setEssayBean(int essayQuestion, ReportBean bean) throws IllegalArgumentException
  {
    // An index outside the array, or a null array, is reported as IllegalArgumentException
    // carrying the original exception text; the array is never grown.
    try
    {
      this.essayBeans[essayQuestion] = bean;
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException(StringCrypt.StringTable.get(192179) + e.toString());
    }
  }

  protected void setDataBean(ReportBean bean)
  {
     dataBean = bean;
  }

  public ReportBean [] getEssayBeans()
  {
    // Returns the array itself, so callers can change its slots directly.
    return this.essayBeans;
  }

  public ReportBean getEssayBean(int essayQuestion) throws IllegalArgumentException
  {
    // Uses the same wrapping as setEssayBean; a slot that was never filled returns null.
    try
    {
      return this.essayBeans[essayQuestion];
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException(StringCrypt.StringTable.get(192151) + e.toString());
    }
  }

  public ReportBean getDataBean()
  {
    return this.dataBean;
  }

  public String getQuestionText()
  {
    return questionText;
  }

  public String getQuestionText2()
  {
    return questionText2;
  }

  public void setQuestionText(String questionText)
  {
    this.questionText = questionText;
  }

  public void setQuestionText2(String questionText2)
  {
    this.questionText2 = questionText2;
  }


}
