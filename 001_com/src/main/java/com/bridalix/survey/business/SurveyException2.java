package com.bridalix.survey.business;

/**
 * Carries only a message and adds nothing to the superclass.
 */
public class SurveyException2 extends Errors.SurveyException {

/**
 * Constructor for SurveyException2.
 */
public SurveyException2(String msg) {
	super(msg);
}
}
