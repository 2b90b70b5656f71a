package com.bridalix.survey.plugin.api;

/*
 * Holds information about a selected condition.
 */
public class QuestionConditionOption {
	/**
	 * A QuestionConditionOption object, holds information about the selected
	 * condition.
	 */
	private com.bridalix.survey.business.QuestionConditionOption option = new com.bridalix.survey.business.QuestionConditionOption();

	/**
	 * Only classes in this package can create options. Each one wraps its own business option.
	 */
	protected QuestionConditionOption() {
	}

	/**
	 * Sets the text value of an item
	 * 
	 * @param value
	 *            String
	 */
	public void setTextValue(String value) {
		option.setTextValue(value);
	}

	/**
	 * Always the same instance, so a setTextValue call after addOption changes the object that was
	 * already passed.
	 */
	protected com.bridalix.survey.business.QuestionConditionOption getQuestionConditionOptionObject() {
		return option;
	}

}
