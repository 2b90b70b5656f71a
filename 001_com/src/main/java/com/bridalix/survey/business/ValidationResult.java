/*
 * Collects error and warning strings in two ordered lists. Only this package or subclasses can
 * build a result, through the protected constructor and adders, while anyone can read the lists or
 * render them with toString.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;

/**
 * Result of validation which is the collections of errors and warnings, and provides functional inspection operations
 * thereon.
 */
public class ValidationResult
{
	private ArrayList errors = new ArrayList();
	private ArrayList warnings = new ArrayList();

	protected ValidationResult()
	{

	}

	/**
	 * Both getters return the live lists, so a caller can change the result's contents through
	 * them.
	 */
	public ArrayList getErrors()
	{
		return errors;
	}

	public ArrayList getWarnings()
	{
		return warnings;
	}

	protected void addError(String error)
	{
		errors.add(error);
	}

	protected void addWarning(String warning)
	{
		warnings.add(warning);
	}

	public boolean isEmpty()
	{
		if (errors.size() == 0 && warnings.size() == 0)
			return true;
		else
			return false;
	}

	/**
	 * An empty result renders as a single looked-up text. Otherwise the errors and then the
	 * warnings are each joined by a looked-up separator, with looked-up texts around them. For
	 * example, two errors and no warnings give one separator between the errors and an empty
	 * warnings part.
	 */
	public String toString()
	{
		if (isEmpty()) return Strings.StringTable.get(148960);
		
		StringBuffer result = new StringBuffer(Strings.StringTable.get(148993));
		result.append(Strings.StringTable.get(149024));
		String error, warn;
		for (int i = 0; i < errors.size(); i++)
		{
			error = (String) errors.get(i);
			if (i > 0) result.append(Strings.StringTable.get(91943));
			result.append(error);
		}
		result.append(Strings.StringTable.get(149035));
		for (int i = 0; i < warnings.size(); i++)
		{
			warn = (String) warnings.get(i);
			if (i > 0) result.append(Strings.StringTable.get(91943));
			result.append(warn);
		}
		result.append(Strings.StringTable.get(24175));
		return result.toString();
	}
}
