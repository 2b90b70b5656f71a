/*
 * Only a constructor passing its int to Counter; all behaviour is inherited.
 */
package com.bridalix.survey.util;

/**
 * Counts how many filter conditions a respondent met: the Counter of 001 under the name 003 uses.
 */
public class RespondentCount extends Counter {

	public RespondentCount(int add) {
		super(add);
	}
}
