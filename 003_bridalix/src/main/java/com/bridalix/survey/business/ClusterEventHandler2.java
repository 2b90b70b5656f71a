/*
 * Receives cluster events and uses each event's integer type to refresh one survey's in-memory
 * state: its comments-available flag, its in-progress respondents, its cached report list, or its
 * quota groups and sections. handleClusterEvent sends each event to one private handler. Every
 * handler reads the survey id from the event's "surveyId" string attribute and finds the survey as
 * the system user or in the cache. The handlers share no state; the only field is the listener id
 * set through setId.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.database.SurveyDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;

/**
 * The ClusterEventHandler handles incoming cluster events by dispatching them to the
 * relevant SurveyManager members.
 */
class ClusterEventHandler2 implements ClusterEventListener
{
	/**
	 * Listener id stored for getId; nothing else in this class reads it.
	 */
	long id;

	@Override
	public void setId( long id )
	{
		this.id = id;
	}

	@Override
	public long getId()
	{
		return id;
	}

	/**
	 * Types other than 14, 15, 18 and 25 are ignored and never completed. Each handler calls
	 * markConsumed() last, so an exception inside one, such as a failed parse, skips completion and
	 * only reaches Utilities.handleException.
	 */
	@Override
	public void handleClusterEvent( ClusterEvent event )
	{
		try
		{
			int type = event.getType();
			
			switch( type )
			{
				case 14:
					handleSurveyCommentsFlagEvent( event );
					break;
							
				case 15:
					handleRemoveRespondentsFromCacheEvent( event );
					break;
					
				case 18:
					handleUpdateReportListEvent( event );
					break;
								
				case 25:
					handleClearSectionsEvent( event );
					break;

			}
		}
		catch (Exception e)
		{
			Utilities.handleException( null, e, "SurveyManager.ClusterEventHandler.handleEvent(): Unable to handle event: " + event.toString() );
		}
	}

	private void handleSurveyCommentsFlagEvent( ClusterEvent event )
	{
		// The event carries no requesting user, so the survey is fetched as the system user.
		User2 sysUser = SystemGlobals.getSystemUser();
		String surveyIdStr = (String)event.getAttribute( "surveyId" );
		String flagStr = (String)event.getAttribute( "flag" );
		String typeStr = (String)event.getAttribute( "type" );
		// Long.parseLong and Integer.parseInt throw NumberFormatException on a missing or
		// malformed attribute, and that exception lands in handleClusterEvent's catch.
		long surveyId = Long.parseLong( surveyIdStr );
		int type = Integer.parseInt( typeStr );
		// Only the exact string "true" sets the flag, so "TRUE" or "yes" gives false. A missing
		// flag attribute throws NullPointerException before the survey is looked up.
		boolean commentsAvailable;

		// Get real flag value
		
		if ( flagStr.equals( "true" ) )
			commentsAvailable = true;

		else
			commentsAvailable = false;


		SurveyProxy proxy = SurveyManager2.getSurvey( sysUser, surveyId );
	
		proxy.setCommentsAvailable( commentsAvailable, type );
		
		// Type 0 is logged as the survey-level flag and any other type as the question-level flag;
		// both use the same setCommentsAvailable call.
		if ( type == 0 )
		{
			SurveyManager2.log.debug( "SurveyManager.ClusterEventHandler.handleEvent: " +
									  "set survey comments available flag to " + commentsAvailable );
		}
		else
		{
			SurveyManager2.log.debug( "SurveyManager.ClusterEventHandler.handleEvent: " +
									  "set question comments available flag to " + commentsAvailable );
		}

		event.markConsumed();
	}
	
	private void handleRemoveRespondentsFromCacheEvent( ClusterEvent event ) 
	{
		SurveyProxy surveyProxy = null;
		String surveyIdStr = (String)event.getAttribute( "surveyId" );
		long surveyId = Long.parseLong( surveyIdStr );
		
		// The cache is cleared before the survey lookup, so respondents are dropped even if
		// getSurvey or the database update fails afterwards.
		CacheManager.removeSurveyRespondents( surveyId );
		
		try	
		{
			surveyProxy = SurveyManager2.getSurvey( SystemGlobals.getSystemUser(), surveyId );
			surveyProxy.setInProgressRespondentCount( 0 );
			
			SurveyManager2.log.debug( "SurveyManager.ClusterEventHandler.handleRemoveRespondentsFromCacheEvent(): ongoing respondents -> 0" );

			// The in-progress count of 0 is written to the database only when enterprise features
			// are on; otherwise it is held only in the proxy.
			if( SystemGlobals.hasEnterpriseFeatures() )
				new SurveyDB().update( surveyProxy.getSurveyData(), (String)null );
		}
		catch( PersistenceException e )
		{
			// Only PersistenceException is caught here, so the event is still consumed. Other
			// exceptions reach the outer catch and leave the event unconsumed.
			SurveyManager2.log.error( "SurveyManager.handleRemoveRespondentsFromCacheEvent() unable to get survey or setInProgressRespondentCount for survey " + surveyId + ": " + Utilities.getStackTraceAsString( e ) );
		}

		event.markConsumed();
	}
	
	private void handleUpdateReportListEvent( ClusterEvent event )
	{
		long surveyId = Utilities.parseLong( (String)event.getAttribute( "surveyId" ), 0 );
		
		// If the survey is not in the cache, nothing is reloaded but the event is still consumed.
		// Any failure in loadReports is logged and the event is consumed as well.
		Survey2 survey = CacheManager.getSurveyById( surveyId );
		if( survey != null )
		{
			SurveyDB surveyDB = new SurveyDB();
			
			try 
			{
				survey.setReports( surveyDB.loadReports( null, surveyId ) );
			} 
			catch (Exception e) 
			{
				SurveyManager2.log.error( "SurveyManager.handleUpdateReportListEvent() unable to update report list for survey " + surveyId + ": " + Utilities.getStackTraceAsString( e ) );
			}
		}
		
		event.markConsumed();
	}

	private void handleClearSectionsEvent( ClusterEvent event )
	{
		String surveyIdStr = (String)event.getAttribute( "surveyId" );
		long surveyId = Long.parseLong( surveyIdStr );
		
		SurveyProxy surveyProxy = SurveyManager2.getSurvey( SystemGlobals.getSystemUser(), surveyId );
		
		QuestionGroupList qgl = surveyProxy.getQuotaList();
		
		if( qgl != null )
		{
			// Each quota group is passed back to updateQuota with false before rebuildSections
			// runs, so the sections are rebuilt after every quota has been updated. With no quota
			// list, neither step runs.
			for( int i = 0; i < qgl.size(); i++ )
				surveyProxy.updateQuota( qgl.getGroup( i ), false );
			
			surveyProxy.rebuildSections();
		}
		
		event.markConsumed();
	}
}
