/*
 * Static helpers that let plugin code render survey pages and stored responses, and build the form
 * field names used for answers. getQuestionHTML checks that the user has access to the survey
 * before it loads the survey and builds the page HTML. getSingleResponse and getResponseList load
 * the survey and format one stored record without making a checkAccess call of their own. The name
 * helpers and the two text helpers forward directly to AnswerKeys and Util.
 */
package com.bridalix.survey.plugin.api;

import encoder.StringTable;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.RecordStore;
import com.bridalix.survey.view.admin.report.ResponseFormatter;
import com.bridalix.survey.view.survey.AnswerKeys;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class HtmlUtils {
	public static String getQuestionHTML( User user, long surveyId, int pageNumber, HttpServletRequest request )
	throws SurveySystemException, SurveySecurityException 
	{
		// Behaves like the five-argument form with no piping source.
		return getQuestionHTML( user, surveyId, pageNumber, request, null );
	}
		
	public static String getQuestionHTML( User user, long surveyId, int pageNumber, HttpServletRequest request, PipingSource ps )
	throws SurveySystemException, SurveySecurityException 
	{
		boolean access = false;
		Survey s = null;

	    try {
	    	// Throwable is caught, so any failure during the check, an Error included, reaches the
	    	// caller as SurveySystemException. A caller can thus tell a failed check apart from a
	    	// denied one.
	    	access = SurveyManager.checkAccess(user.getUserObject(), surveyId, 1 );
		  } catch( Throwable e ) {
		  			throw new SurveySystemException( e );
	      }
	    
	    // This is thrown outside the try blocks, so the security exception reaches the caller
	    // unwrapped; its message carries the user's login and the survey id.
	    if( !access ) {
			throw new SurveySecurityException( StringTable.get(78756)+user.getLogin() +StringTable.get(392708)+surveyId );
		}
	    
		StringBuffer sb;
		try {
			s = SurveyManager.getSurvey(user.getUserObject(), surveyId );
			// The page HTML is built for the given page number, with the system URL taken from the
			// request. Any failure while loading the survey or building the HTML is wrapped in
			// SurveySystemException.
			sb = AnswerKeys.buildQuestionHtml(s, null, Util.getSystemUrl(request), pageNumber, null, PipingSource.getBusinessPipingSource(ps)); 
		} catch( Throwable e ) {
			throw new SurveySystemException( e );
		}
		
		return sb.toString();
	}
	
	public static String getSingleResponse( User user, long surveyId, long recordId, String lang) 
	throws SurveySystemException 
	{
		try {
			// Unlike getQuestionHTML, this method makes no checkAccess call. Every exception from
			// loading or formatting is wrapped in SurveySystemException.
			Survey s = SurveyManager.getSurvey(user.getUserObject(), surveyId );

			return ResponseFormatter.formatResponse( s, RecordStore.getResponse( s, recordId, true ), null, lang);
		} catch( Exception e ) {
			throw new SurveySystemException( e );
		}
	}
	
	public static ArrayList getResponseList( User user, long surveyId, long recordId, String lang )
	throws SurveySystemException 
	{
		try {
			Survey s = SurveyManager.getSurvey( user.getUserObject(), surveyId );
			// Loads the survey and record the same way as getSingleResponse, but formats the
			// record as a list instead of a single string.
			return ResponseFormatter.formatResponseList( s, RecordStore.getResponse( s, recordId, true ), lang );
		} catch( Exception e ) {
			throw new SurveySystemException( e );
		}
	}
	
	public static String getEssayInputName(int essayIndex, int questionIndex ) {
		// Identical to getIntextName: both return the same field name for the same pair of
		// indices.
		return getIntextName( essayIndex, questionIndex ); 
	}
	
	/**
	 * Each name helper from here on passes its indices unchanged to AnswerKeys, so plugin-built
	 * fields carry the same names that AnswerKeys produces for survey pages.
	 */
	public static String getIntextName( int essayIndex, int questionIndex ) {
		return com.bridalix.survey.view.survey.AnswerKeys.intextName(essayIndex, questionIndex);
	}
	
	public static String getRatingInputName( int questionIndex) {
		 return com.bridalix.survey.view.survey.AnswerKeys.ratingInputName(questionIndex);
	}
	
	public static String getMultipleOneSelectionInputName( int questionIndex ) {
		return com.bridalix.survey.view.survey.AnswerKeys.multipleOneSelectionInputName(questionIndex);
	}
	
	public static String getMultipleInputName( int questionIndex, int optionIndex ) {
		return com.bridalix.survey.view.survey.AnswerKeys.multipleInputName(questionIndex, optionIndex);
	}
	
	public static String getMultipleOtherInputName( int questionIndex ) {
		return com.bridalix.survey.view.survey.AnswerKeys.multipleOtherInputName(questionIndex);
	}
	
	public static String getNumericInputName( int questionIndex ) {
		return com.bridalix.survey.view.survey.AnswerKeys.numericInputName(questionIndex);
	}
	
	public static String getDropdownInputName( int questionIndex ) {
		return com.bridalix.survey.view.survey.AnswerKeys.dropdownInputName(questionIndex);
	}
	
	public static String getMatrixInputName( int matrixIndex, int rowIndex, int colIndex ) {
		return com.bridalix.survey.view.survey.AnswerKeys.matrixInputName( matrixIndex, rowIndex, colIndex );
	}
	
	public static String getMatrixGroupIntersectionInputName( int questionIndex, int intersectionIndex, int rowIndex ) {
		return com.bridalix.survey.view.survey.AnswerKeys.matrixGroupIntersectionInputName( questionIndex, intersectionIndex, rowIndex );
	}	
	
	public static String getMatrixGroupOnePerRowInputName( int questionIndex, int groupRowIndex, int column, int rowIndex ) {
		return com.bridalix.survey.view.survey.AnswerKeys.matrixGroupOnePerRowInputName( questionIndex, groupRowIndex, column, rowIndex );
	}
	
	public static String getFreeTextInputName( int pageId ) {
		return com.bridalix.survey.view.survey.AnswerKeys.freeTextInputName(pageId);
	}
	
	/**
	 * Both text helpers forward unchanged to the view layer's Util, so plugins encode and strip
	 * text exactly as Util does.
	 */
	public static String htmlEncode( String s ) {
		return Util.htmlEncode(s);
	}
	
	public static String removeHTMLTags( String s ) {
		return Util.removeHTMLTags(s);
	}
}
