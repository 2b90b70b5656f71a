package com.bridalix.survey.plugin.api;

/*
 * Holds information about a condition.
 */
public class QuestionCondition {
	/**
	 * A QuestionConditionObject, holds information about the condition.
	 */
	private com.bridalix.survey.business.QuestionCondition condition = new com.bridalix.survey.business.QuestionCondition();

	/**
	 * Only classes in this package can create one. Each instance owns one business condition,
	 * created together with the wrapper.
	 */
	protected QuestionCondition() {
	}

	/**
	 * Sets the name of the condition
	 * 
	 * @param value
	 *            String name of the condition
	 */
	public void setConditionName(String value) {
		condition.setConditionName(value);
	}

	/**
	 * Sets the condition type as an int. Use constants specified in
	 * QuestionConstants class to set the value.
	 * 
	 * @param value
	 *            condition type
	 */
	public void setConditionType(int value) {
		condition.setConditionType(value);
	}

	/**
	 * Sets the id of the question to which this condition applies
	 * 
	 * @param value
	 *            long Id of the question
	 */
	public void setQuestionId(long value) {
		condition.setQuestionId(value);
	}

	/**
	 * Adds a selected question condition option to a condition
	 * 
	 * @param option
	 *            QuestionConditionOption to add
	 */
	public void addOption(QuestionConditionOption option) {
		// This passes the option's wrapped business object, not the plugin wrapper. A null option
		// fails here.
		condition.addOption(option.getQuestionConditionOptionObject());
	}

	/**
	 * Returns the held instance itself, so setters called later on this wrapper still act on it.
	 */
	protected com.bridalix.survey.business.QuestionCondition getQuestionConditionObject() {
		return condition;
	}

}
