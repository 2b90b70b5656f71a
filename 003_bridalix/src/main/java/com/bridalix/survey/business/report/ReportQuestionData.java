/*
 * Holds the results for one question, stored in a single questionData slot of a ReportElement. It
 * keeps a main data bean, an optional array of essay beans, a free-text bean, two variants each of
 * question text and title, and the section texts shown before and after. The constructors and the
 * setters for the data bean and single essay beans are protected, so only code in this package can
 * build and fill these objects. Essay beans are addressed by order within the element. An array
 * must come from a constructor or setEssayBeans before single slots are read or set.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportTextBean;

public class ReportQuestionData {
	// Questions and their work space
	private ReportBean[] essayBeans;
	private ReportBean dataBean;
	private ReportTextBean freeTextBean;
	private String questionText;
	private String questionText2;
	private String questionTitle;
	private String questionTitle2;
	
	private String sectionTextBefore;
	private String sectionTextAfter;
	
	protected ReportQuestionData() {
	}
	
	public String getQuestionTitle() {
		return this.questionTitle;
	}
	
	public void setQuestionTitle(String questionTitle) {
		this.questionTitle = questionTitle;
	}
	
	public String getQuestionTitle2() {
		return this.questionTitle2;
	}
	
	public void setQuestionTitle2(String questionTitle2) {
		this.questionTitle2 = questionTitle2;
	}
	
	public ReportTextBean getFreeTextBean() {
		return this.freeTextBean;
	}
	
	public void setFreeTextBean(ReportTextBean reportTextBean) {
		this.freeTextBean = reportTextBean;
	}
	
	/**
	 * Leaves essayBeans null, so getEssayBean and setEssayBean throw IllegalArgumentException
	 * until an array is supplied.
	 */
	protected ReportQuestionData(ReportBean dataBean) {
		this.essayBeans = null;
		this.dataBean = dataBean;
	}
	
	protected ReportQuestionData(ReportBean[] essayBeans, ReportBean dataBean) {
		this.dataBean = dataBean;
		this.essayBeans = essayBeans;
	}
	
	public void setEssayBeans(ReportBean[] reportBeans) {
		this.essayBeans = reportBeans;
	}
	
	/**
	 * An index outside the array, or a null array, comes out as IllegalArgumentException with the
	 * original exception text appended.
	 */
	protected void setEssayBean(int orderInElement, ReportBean reportBean) {
		try {
			essayBeans[orderInElement] = reportBean;
		} catch (Exception e) {
			throw new IllegalArgumentException("ReportData.setEssayBean():\n" + e.toString());
		}
	}
	
	protected void setDataBean(ReportBean dataBean) {
		this.dataBean = dataBean;
	}
	
	public ReportBean[] getEssayBeans() {
		return this.essayBeans;
	}
	
	/**
	 * Returns the stored bean or null for an empty slot. Failures are wrapped in the same way as
	 * in setEssayBean.
	 */
	public ReportBean getEssayBean(int orderInElement) {
		try {
			return essayBeans[orderInElement];
		} catch (Exception e) {
			throw new IllegalArgumentException("ReportData.getEssayBean():\n" + e.toString());
		}
	}
	
	public ReportBean getDataBean() {
		return dataBean;
	}
	
	public String getQuestionText() {
		return this.questionText;
	}
	
	public String getQuestionText2() {
		return this.questionText2;
	}
	
	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}
	
	public void setQuestionText2(String questionText2) {
		this.questionText2 = questionText2;
	}
	public String getSectionTextBefore() {
		return sectionTextBefore;
	}
	public void setSectionTextBefore(String sectionTextBefore) {
		this.sectionTextBefore = sectionTextBefore;
	}
	public String getSectionTextAfter() {
		return sectionTextAfter;
	}
	public void setSectionTextAfter(String sectionTextAfter) {
		this.sectionTextAfter = sectionTextAfter;
	}
}
