/*
 * Checks a piping name and returns any problems as Struts messages filed under the given property.
 * The required check gates the rest: only a name that passes it goes on to the optional
 * duplicate-key lookup, the length limit and the banned-character scan. Those three checks all
 * run, so one name can collect several messages.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.view.admin.ActionUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PipingValidator {

	// = = = = = = = = = = = = = = = = = = = = = = = =
	// Public constants
	// = = = = = = = = = = = = = = = = = = = = = = = = 
	
	public static final String SURVEY_PIPING = "surveyPiping" ;
	public static final String POLL_PIPING   = "pollPiping" ;
	
	// = = = = = = = = = = = = = = = = = = = = = = = =
	// Private constants
	// = = = = = = = = = = = = = = = = = = = = = = = = 

	private static final int MAX_NAME_LENGTH = 100 ;
	
	
	// = = = = = = = = = = = = = = = = = = = = = = = =
	// Global functions
	// = = = = = = = = = = = = = = = = = = = = = = = =
	
	/** 
	 * Special validation of piping names: required, unique (optional), length and 
	 * disallowed special characters. 
	 */
	protected static ActionMessages validatePipingName (SurveyProxy survey, String property, String pipingName, boolean doUniqueCheck, String bundle)
	{
		ActionMessages errors = new ActionMessages() ;
	
			
		if (ActionUtil.validateRequired(errors, property, pipingName, "piping.name", bundle))	{  // required - branch if validation is ok
				
			//
			// unique   
			//
			if (doUniqueCheck && (survey.getPipingDetailsByKey(pipingName) != null)) {
				// A non-null result from the survey's key lookup means the name is already taken.
				// With doUniqueCheck false, the && stops before survey is touched.
				errors.add(property, new ActionMessage("piping.error.uniqueName"));
			}
			
			//
			// length
			//
			ActionUtil.validateTextLength (errors, property, pipingName, "piping.name", MAX_NAME_LENGTH, bundle) ;

			//
			// special chars
			//
			if (-1 < StringUtils.indexOfAny(pipingName, "#\\%<>+&\";")) {
				// indexOfAny returns -1 when none of the nine listed characters occurs, so any hit
				// adds one message that names them all; for example, "a+b" gives 1.
				errors.add(property, new ActionMessage("global.error.charactersNotAllowed", "#, \\, %, <, >, +, &, \", ;"));
			}
		}
		return errors;
	}
}
