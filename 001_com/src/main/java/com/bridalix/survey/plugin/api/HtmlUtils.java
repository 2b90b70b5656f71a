package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.view.admin.report.SingleResponseHTMLGenerator;
import com.bridalix.survey.view.survey.HTMLSurveyUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Utility object for HTML generation.
 * </p>
 */
public class HtmlUtils
{

    /**
        Returns HTML for one question.
    */
    public static String getQuestionHTML( User u, long surveyId, int questionNo, HttpServletRequest request )
        throws SurveySystemException, SurveySecurityException
    {
        // Same as the overload below with no piping source.
        return getQuestionHTML( u, surveyId, questionNo, request, null );
    }

    /**
        Returns HTML for one question.
    */
    public static String getQuestionHTML( User u, long surveyId, int questionNo, HttpServletRequest request, PipingSource pipingSource )
        throws SurveySystemException, SurveySecurityException
    {
        // check permissions
        boolean permission;
		try {
            // The permission check with flag 1 runs before the survey is loaded. An unpermitted
            // user therefore gets SurveySecurityException and no survey data is read.
            permission = SurveyManager2.hasSurveyAccess (u.getUserObject (), surveyId, 1);
        } catch (Throwable t) { throw new SurveySystemException( t ); }
        // The message joins the string-table text, the user's login and the survey id.
        if (!permission)
            throw new SurveySecurityException (StringTable.get(76390) + u.getLogin () + StringTable.get(378170) + surveyId);

        // find the question html
        StringBuffer html;
        try {
            // Any Throwable from loading or rendering, checked or not, is wrapped in
            // SurveySystemException.
            com.bridalix.survey.business.SurveyProxy              survey = SurveyManager2.getSurvey( u.getUserObject(), surveyId );
            html = HTMLSurveyUtils.getQuestionHTML(
                survey, null, Util.getSystemUrl(request), questionNo, null,
                PipingSource.getBusinessPipingSource(pipingSource), null);
        }
        catch( Throwable t ) { throw new SurveySystemException( t ); }

        return html.toString();
    }


    /**
        Returns HTML for a single respondent.
        @param u					The user that is asking for this.
        @param surveyId				The id of the survey the respondent belongs to.
        @param respondentId			The id of the respondent to prepare.
        @param locale               The locale passed to the single-response generator.
    */
    public static String getSingleResponse( User u, long surveyId, long respondentId, String locale )
        throws SurveySystemException
    {
        // Only Exception is caught here, so Errors pass through unwrapped, unlike in
        // getQuestionHTML.
        try {
            com.bridalix.survey.business.SurveyProxy survey = SurveyManager2.getSurvey( u.getUserObject(), surveyId );
            return SingleResponseHTMLGenerator.showResponses( survey, RespondentManager.getRespondent( survey, respondentId , true ), null, locale );
        }
        catch( Exception e ) {

            throw new SurveySystemException( e );
        }
    }


    /**
     * Utility method for generating the intext input field name for a one-input intext question.
     *
     * @param questionNo question number
     * @param optionNo option number
     * @return the input field name
     */
    public static String getEssayInputName( int questionNo, int optionNo )
    {
        // Produces the same name as getIntextName for the same question and option numbers.
        return getIntextName( questionNo, optionNo );
    }


    /**
        Utility method for generating the intext input field name.
    */
    public static String getIntextName( int questionNo, int optionNo )
    {
        // These field names come from HTMLSurveyUtils. They match the rendered HTML only as
        // long as both use the same builder methods.
        return HTMLSurveyUtils.getEssayInputName( questionNo, optionNo );
    }
    /**
        Utility method for generating the rating input field name.
    */
    public static String getRatingInputName( int questionNo )
    {
        return HTMLSurveyUtils.getRatingInputName( questionNo );
    }
    /**
        Utility method for generating the multiselect one-selection input field name.
    */
    public static String getMultipleOneSelectionInputName( int questionNo )
    {
        return HTMLSurveyUtils.getMultipleOneSelectionInputName( questionNo );
    }

    /**
        Utility method for generating the multiselect multiple-select input field name.
    */
    public static String getMultipleInputName( int questionNo, int optionNo )
    {
        return HTMLSurveyUtils.getMultipleInputName( questionNo, optionNo );
    }
    /**
        Utility method for generating the multiselect multiple-select other text input field name.
    */
    public static String getMultipleOtherInputName( int questionNo )
    {
        return HTMLSurveyUtils.getMultipleOtherInputName( questionNo );
    }
    /**
        Utility method for generating the multiselect multiple-select numeric input field name.
    */
    public static String getNumericInputName( int questionNo )
    {
        return HTMLSurveyUtils.getNumericInputName( questionNo );
    }
    /**
        Utility method for generating the dropdown input field name.
    */
    public static String getDropdownInputName( int questionNo )
    {
        return HTMLSurveyUtils.getDropdownInputName( questionNo );
    }


    /**
       For matrix questions: Utility method for generating the intersection input field name.
    */
    public static String getMatrixInputName( int questionNo, int rowNumber, int columnNumber )
    {
        // Argument order here is question, row, column.
        return HTMLSurveyUtils.getMatrixInputName( questionNo, rowNumber, columnNumber );
    }

    /**
        For matrix questions: Utility method for generating the group intersection-levels input field name.
    */
    public static String getMatrixGroupIntersectionInputName( int questionNo, int columnNumber, int rowNumber )
    {
        // Argument order here is question, column, row, the reverse of getMatrixInputName.
        // Swapping the two numbers gives a different field name.
        return HTMLSurveyUtils.getMatrixGroupIntersectionInputName(questionNo, columnNumber, rowNumber);
    }

    /**
        For matrix questions: Utility method for generating the group intersection-levels input field name
        for "One per row" groupings.
    */
    public static String getMatrixGroupOnePerRowInputName( int questionNo, int groupNo, int rowNumber, int columnNumber )
    {
        // Group, row and column are passed through in that order.
        return HTMLSurveyUtils.getMatrixGroupOnePerRowInputName(questionNo, groupNo, rowNumber, columnNumber);
    }

    /**
     * Utility method for generating input field name for free text questions.
     *
     * @param questionNo The question number
     * @return The field id.
     */
    public static String getFreeTextInputName( int questionNo )
    {
        return HTMLSurveyUtils.getFreeTextInputName( questionNo );
    }


    /**
        Utility method for html escaping a text.
    */
    public static String htmlEncode( String text )
    {
        // Delegates to Util.htmlEncode.
        return Util.htmlEncode( text );
    }

}



// End
