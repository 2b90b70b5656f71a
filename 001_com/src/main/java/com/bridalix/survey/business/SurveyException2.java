/*
 * Checked survey exception that passes its message on to the SurveyException base.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

public class SurveyException2 extends SurveyException {

/**
 * Constructor for SurveyException2.
 */
public SurveyException2(String msg) {
	super(msg);
}
}
