/*
 * Runs one page rearrangement of a SurveyProxy on a low-priority daemon thread and releases the
 * survey's lock when it ends. Type 1 merges all pages and type 2 puts each question on its own
 * page. The constructor rejects any other type, so an invalid thread is never created.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

/**
 * <P>
 * The SurveySectionArrangeThread class saves the state of a survey on a low-priority daemon
 * thread and releases the survey lock when done.
 */

public class SurveySectionArrangeThread extends Thread
{
	protected static com.bridalix.survey.util.Logger log =
		com.bridalix.survey.util.Logger.getLogger( "com.bridalix.survey.business.SurveySectionArrangeThread" );

	static final int ARRANGE_TYPE_SAVE_NO_CHECK = 1;
	static final int ARRANGE_TYPE_SAVE = 2;

	SurveyProxy survey;
	int arrangeType;
	
	public SurveySectionArrangeThread( SurveyProxy survey, int arrangeType )
	{
		setName( "SurveySectionArrangeThread" );
		setPriority( Thread.MIN_PRIORITY + 1 ); 
		// As a daemon thread, it does not keep the JVM alive, so a rearrangement still running at
		// shutdown may not finish.
		setDaemon( true );

		this.survey = survey;

		// validate arrangeType

		switch( arrangeType )
		{
			case ARRANGE_TYPE_SAVE_NO_CHECK:
			case ARRANGE_TYPE_SAVE:
				this.arrangeType = arrangeType;
				break;
			default:
				throw new IllegalArgumentException();

		}
	}

	@Override
	public void run()
	{
		try
		{
			switch( arrangeType )
			{
				case ARRANGE_TYPE_SAVE_NO_CHECK:
					survey.mergeAllPages();
					break;
				case ARRANGE_TYPE_SAVE :
					survey.placeEachQuestionOnOwnPage();
					break;
			}
		}
		catch( Exception e )
		{
			SurveySectionArrangeThread.log.error( "SurveySectionArrangeThread.run():\n" + Utilities.getStackTraceAsString( e ));
		}
		finally
		{
			// Runs whether the rearrangement succeeds or throws, so the survey lock is released on
			// either path.
			survey.releaseLock();
		}
	}
}
