/*
 * Survey exception with a fixed table title, an empty or given detail message, and severity 3 from
 * either constructor.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

public  class SurveyFailureException extends SurveyException
{
   public SurveyFailureException()
   {
      super(Strings.StringTable.get(206618), "");
      severity = 3;
   }

   public SurveyFailureException(String msg)
   {
      super(Strings.StringTable.get(206618), msg);
      severity = 3;
   }
}
