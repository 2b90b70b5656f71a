package com.bridalix.survey.plugin.api;

import exception.SurveyException;

import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.SurveyResponseSimulator;

/**
 * This class exposes some useful utilities for testing.
 */
public class RespondentUtils {

    /**
     * Create test responses for live survey so that each Question contains 100%
     * answers (no blanks).
     */
    public static final int RESPONSE_EMPTY_RATE_100_PERCENT  = 1;
    
    
    /**
     * Create test responses for live survey so that each Question contains 50%
     * answers (50% blanks).
     */
    public static final int RESPONSE_EMPTY_RATE_50_PERCENT   = 1 << 1;
    
    
    /**
     * Create test responses for live survey so that each Question contains 25%
     * answers (75% blanks).
     */
    public static final int RESPONSE_EMPTY_RATE_25_PERCENT   = 1 << 2;
    
    
    /**
     * Create test responses for live survey so that each Question contains 0%
     * answers (blanks).
     */
    public static final int RESPONSE_EMPTY_RATE_0_PERCENT    = 0;


    /**
     * This method creates one test response for the given survey. The response data is randomly generated.
     * 
     * @param userId User identifier
     * @param surveyId Survey identifier
     *                   
     * @exception IllegalArgumentException
     *                   
     * @exception SurveyException
     *                   
     */
    public static void addRespondent(long surveyId, int userId) 
        throws IllegalArgumentException, SurveyException
    {
    		// The survey is loaded as the guest user, and userId is only passed on to the
    		// simulator. Parameters come in the order surveyId, then userId.
    		SurveyResponseSimulator.createRandomResponse(SurveyManager.getSurvey(SystemGlobals.getGuestUser(), surveyId),
						userId);
    }


    /**
     * This method creates test responses for the given survey. Each question has approximately the number of answers
     * as specified by the fillType parameter.
     *
     * @param fillType Fill rate of the test responses to generate
     *                   
     * @param userId User identifier
     * @param surveyId Survey identifier
     *                   
     * @exception IllegalArgumentException
     *                   
     * @exception SurveyException
     *                   
     */
    public static void addRespondents(long surveyId, int fillType, int userId)
        throws IllegalArgumentException, SurveyException
    {
        // fillType is passed through unchecked. The RESPONSE_EMPTY_RATE constants are 1, 2, 4 and
        // 0.
        SurveyResponseSimulator.generateResponses(SurveyManager.getSurvey(SystemGlobals.getGuestUser(), surveyId),
				fillType, userId);
    }

}
