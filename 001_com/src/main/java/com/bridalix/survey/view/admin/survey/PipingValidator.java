/*
 * Checks piping text entered on an admin survey form and gathers Struts error messages keyed by
 * the form property. All checks add to one ActionMessages object, so several errors can be
 * reported together.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.view.admin.AdminRequestHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Validator class for piping expressions. 
 */
public class PipingValidator {

    /**
     * Longest piping text accepted, passed to checkMaxLength.
     */
    private static final int MAX_LENGTH = 100;
    public static final String SURVEY_PIPING = "surveyPiping";   
    public static final String POLL_PIPING = "pollPiping";   
    
    /**
     * Returns an empty ActionMessages when every check passes. survey is used only when
     * checkInSurvey is true, so it may be null otherwise.
     */
    protected static ActionMessages validatePiping(Survey survey, String propertyName, String pipingText,
            boolean checkInSurvey, String variableName) {
        ActionMessages errors = new ActionMessages();
        
        if (AdminRequestHelper.checkRequired(errors, propertyName, pipingText,
                LookupStrings.MessageTable.get(515301), variableName)) 
        {
            // checkInSurvey lets callers skip the check for text already found as a piping in the
            // survey.
            if (checkInSurvey && survey.findPiping(pipingText) != null) {
                errors.add(propertyName, new ActionMessage(LookupStrings.MessageTable.get(515313)));   
            }
         
            AdminRequestHelper.checkMaxLength(errors, propertyName, pipingText,
                    LookupStrings.MessageTable.get(515301), MAX_LENGTH, variableName);
            
            // indexOfAny returns -1 when pipingText contains none of the looked-up characters, so
            // any match adds an error.
            if (-1 < StringUtils.indexOfAny(pipingText, LookupStrings.MessageTable.get(515337))) {
                errors.add(propertyName, new ActionMessage(LookupStrings.MessageTable.get(515347),LookupStrings.MessageTable.get(515381)));   
            }
        }
        
        return errors;
    }
}
