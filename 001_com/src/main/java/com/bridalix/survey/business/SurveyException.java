/*
 * Survey exception with a fixed table string as its message, the given text as detail (empty by
 * default) and severity 3.
 */
package com.bridalix.survey.business;
import strings.StringTable;

public class SurveyException extends app.exception.SurveyException 
{
      
	public SurveyException()
	{
		super(StringTable.getString(76407), "");
		this.severity = 3;
	}
       
	public SurveyException(String detail)
	{
		super(StringTable.getString(76407), detail);
		this.severity = 3;
	}
}
