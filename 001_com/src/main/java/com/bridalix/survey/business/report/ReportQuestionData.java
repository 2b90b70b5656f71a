package com.bridalix.survey.business.report;

import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportTextBean;

/**
 * A class used as a container for any type of question report
 */
public class ReportQuestionData {
	/**
	 * Null when built with only a data bean.
	 */
	private ReportBean[] essayBeans;
	private ReportBean dataBean;
	/** text bean for freetext/essay answers */
	private ReportTextBean freeTextBean;

	private String questionTitle;
	private String questionTitle2; // Matrix titles

	private String questionText;
	private String questionText2; // Matrix text

	/**
	 * Constructors are protected, so only this package and subclasses create instances.
	 */
	protected ReportQuestionData() {
	}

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

	/**
	 * @return the freeTextBean
	 */
	public ReportTextBean getFreeTextBean() {
		return freeTextBean;
	}

	/**
	 * @param freeTextBean the freeTextBean to set
	 */
	public void setFreeTextBean(ReportTextBean freeTextBean) {
		this.freeTextBean = freeTextBean;
	}

	protected ReportQuestionData(ReportBean dataBean) {
		this.essayBeans = null;
		this.dataBean = dataBean;
	}

	protected ReportQuestionData(ReportBean[] essayQuestions, ReportBean dataBean) {
		this.dataBean = dataBean;
		this.essayBeans = essayQuestions;
	}

    public void setEssayBeans(ReportBean[] essayBeans) {
        this.essayBeans = essayBeans;
    }

	/**
	 * Sets an essay bean for this question
	 * Note: This method is protected since only classes in the same package are allowed to
	 * modify the essayBeans array values.
	 */
	protected void setEssayBean(int index, ReportBean reportBean) throws IllegalArgumentException {
		// An index out of range, or a null essay array, is rethrown as an IllegalArgumentException
		// with the original message.
		try {
			this.essayBeans[index] = reportBean;
		} catch (Exception e) {
			throw new IllegalArgumentException(I.I_2.I(188136) + e.toString());
		}
	}

	/**
	 * Sets a data bean for this question
	 */
	protected void setDataBean(ReportBean reportBean) {
		this.dataBean = reportBean;
	}

	/**
	 * Returns the array itself, so writes to its elements bypass setEssayBean.
	 */
	public ReportBean[] getEssayBeans() {
		return this.essayBeans;
	}

	/**
	 * Return an essay bean for this question
	 */
	public ReportBean getEssayBean(int index) throws IllegalArgumentException {
		// Same wrapping as setEssayBean: a bad index or a null array gives an
		// IllegalArgumentException.
		try {
			return this.essayBeans[index];
		} catch (Exception e) {
			throw new IllegalArgumentException(I.I_2.I(188108) + e.toString());
		}
	}

	/**
	 * Return a data bean for this question
	 */
	public ReportBean getDataBean() {
		return this.dataBean;
	}

	/**
	 * Return question text.
	 * @return Returns the question text.
	 */
	public String getQuestionText() {
		return questionText;
	}

	/**
	 * Return question text for sub section, i.e matrix.
	 * @return Returns the questionText2.
	 */
	public String getQuestionText2() {
		return questionText2;
	}

	/**
	 * Set question text.
	 * @param q_text  Question text.
	 */
	public void setQuestionText(String q_text) {
		questionText = q_text;
	}

	/**
	 * Set question text for sub section, i.e matrix.
	 * @param q_text2  Question text for sub section.
	 */
	public void setQuestionText2(String q_text2) {
		questionText2 = q_text2;
	}

}
