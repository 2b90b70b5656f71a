/*
 * BranchEngine.holds rethrows these unchanged and wraps any other evaluation failure in a new one.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

/**
 * A branch could not be evaluated: an unknown branch or selection type, or a formula that does
 * not parse.
 */
public class BranchException extends SurveyException {
	public BranchException(String message) {
		super(message);
	}
}
