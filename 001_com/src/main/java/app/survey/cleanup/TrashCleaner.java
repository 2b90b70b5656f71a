/*
 * Runs one weekly daemon thread that purges stale surveys from the folder tree with id -4 and
 * deletes its subfolders once they are empty. The cleanup day, hour and the pause per deleted
 * respondent come from SystemGlobals properties read at construction, with Friday, 3 AM and 200 ms
 * as the defaults. startCleaner starts the thread once; runCleanupNow runs a cleanup on the
 * caller's thread, and a synchronized running flag keeps two cleanups from overlapping. A survey
 * counts as stale when its modified attribute is more than 30 days old; purging deletes
 * respondents in batches of 100, then the per-language child surveys, then the survey itself, and
 * evicts it from the cache.
 */
package app.survey.cleanup;

import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.SurveyDB;

import app.strings.StringTable;

import com.bridalix.survey.exception.SurveyException;

import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 
 * This class cleans up the trash folder.
 * 
 */
public class TrashCleaner
{
    private static final Logger logger	= Logger.getLogger(StringTable.I(1698));
    
    private static final long	DEFAULT_PAUSE_MS	= 200L;
    
    private static final int 	DEFAULT_CLEANUP_DAY	= Calendar.FRIDAY;
    /**
     * Used as HOUR_OF_DAY, so 3 means 03:00.
     */
    private static final int 	DEFAULT_CLEANUP_HOUR= 3; // AM
    
    /**
     * 2592000000 ms, beyond int range, so the product is computed in long.
     */
    private static final long	THIRTY_DAYS_MS		= 30L * 24L * 60L  * 60L * 1000L;
    
	// defaults
	private int  	cleanupHour		= Utilities.toInt(SystemGlobals.getProperty(StringTable.I(369404)), DEFAULT_CLEANUP_HOUR);
	private int  	cleanupDay		= DEFAULT_CLEANUP_DAY;
	private long 	pauseMillis		= DEFAULT_PAUSE_MS;

	// singleton instance
    private static TrashCleaner instance = new TrashCleaner(); 

    private TrashCleanerThread	cleanerThread;
    
    private TrashCleaner()
	{
		// The property is lowercased before it is compared with the seven day names, so case does
		// not matter; an empty or unrecognized value gives Friday.
		String day = SystemGlobals.getProperty(StringTable.I(369440));
		
		if(Utilities.isNullOrEmpty(day))
			cleanupDay = DEFAULT_CLEANUP_DAY;
		else
		{
			day = day.toLowerCase();
			
			if(day.equals(StringTable.I(369475)))
				cleanupDay = Calendar.MONDAY;
			else if(day.equals(StringTable.I(369482)))
				cleanupDay = Calendar.TUESDAY;
			else if(day.equals(StringTable.I(369490)))
				cleanupDay = Calendar.WEDNESDAY;
			else if(day.equals(StringTable.I(369500)))
				cleanupDay = Calendar.THURSDAY;
			else if(day.equals(StringTable.I(369509)))
				cleanupDay = Calendar.FRIDAY;
			else if(day.equals(StringTable.I(369516)))
				cleanupDay = Calendar.SATURDAY;
			else if(day.equals(StringTable.I(369525)))
				cleanupDay = Calendar.SUNDAY;
			else cleanupDay = DEFAULT_CLEANUP_DAY;	
		}
		
		// Pause between single respondent deletions in purgeRespondents, 200 ms unless the
		// property sets another value.
		pauseMillis = Utilities.toLong(SystemGlobals.getProperty(StringTable.I(369532)), DEFAULT_PAUSE_MS);
	}
    
    public static TrashCleaner getInstance()
    {
        return instance;
    }
    
    public synchronized boolean startCleaner()
    {
    	// The thread is created only once; later calls return false.
    	if(cleanerThread != null)
    		return false;
    	
    	cleanerThread = new TrashCleanerThread();
    	cleanerThread.start();
    	
    	return true;
    }
    
    /**
     * Throws if startCleaner was never called; otherwise it blocks the caller until runCleanup
     * returns, including when that returns at once because a run is active.
     */
    public synchronized boolean runCleanupNow() throws IllegalAccessException
    {
    	if(cleanerThread == null)
    		throw new IllegalAccessException(StringTable.I(369340));
    	
    	cleanerThread.runCleanup();
    	return true;
    }
    
    private class TrashCleanerThread extends Thread
    {
        private boolean running	= false;
        
        /**
         * Creates a new isntance.
         */
        protected TrashCleanerThread()
        {
            super();
            setPriority(Thread.MIN_PRIORITY);
            setName(StringTable.I(370221));
            setDaemon(true);
        }
        
    	/* (non-Javadoc)
    	 * @see java.lang.Runnable#run()
    	 */
    	public void run()
    	{	
    		while(true)
    		{
    			try
    			{
    				// Checked both before and after the long sleep, so a run never starts once
    				// SystemGlobals.isAllThreadsStopped() is true.
    				if(SystemGlobals.isAllThreadsStopped())
					{
						logger.info(StringTable.I(370103));
						return;
					}
    				
    				try
    				{
    					sleep(millisUntilCleanup());
    				}
    				catch(InterruptedException ie)
    				{
    					logger.warn(new StringBuffer()
    								.append(StringTable.I(370146))
    								.append(Utilities.getStackTraceAsString(ie))
									.toString());
    					continue;
    				}
    				
    				
    				if(SystemGlobals.isAllThreadsStopped())
					{
						logger.info(StringTable.I(370103));
						return;
					}
    				
					logger.debug(StringTable.I(370196));
					
					// On a node that may not clean, the slot passes with no log entry and the
					// thread waits for the next week.
					if(isCleanupAllowed())
						runCleanup();
	    		}
    			catch(Exception ex)
    			{
    				Utilities.logException(
							null, 
							ex, 
							StringTable.I(370196));
					
					if(!isAlive())
						start();
    			}
    		} // while true
    	}
    	
    	private boolean isCleanupAllowed()
    	{
    		if(SystemGlobals.hasEnterpriseFeatures())
     		{
     			// the current node has to be the coordinator
     			if(ClusterNotifier.getInstance().isCoordinator())
     			{
     				return true;
     			}
     			else
     			{
     				return false;
     			}
     		}
    		else
     		{
     			// stand alone mode; go ahead
    			return true;
     		}
    	}

    	/**
    	 * isRunning is a quick unsynchronized check; setRunningIfIdle then does the test-and-set
    	 * under the thread's lock, so of two callers racing past the first check only one
    	 * proceeds. cleanTree catches Exception itself, so the flag is reset after ordinary
    	 * failures.
    	 */
    	private void runCleanup()
    	{
    		String msg = StringTable.I(370004);
	    		
    		if(isRunning())
    		{
    			logger.info(msg);
    			return; // still running, don't start
    		}
    		
    		if(!setRunningIfIdle(true))
    		{
    		    logger.info(msg);
    			return; // running simultaneously, don't start
    		}
    		
    		cleanTree(-4L);
    		setRunningIfIdle(false);
    		return;
    	}
    	
    	/**
    	 * Works depth first: each subfolder is cleaned by recursion before it is checked for
    	 * emptiness, so folders emptied during this pass are deleted in the same pass. Then the
    	 * stale surveys directly in this folder are purged. An exception ends work on this folder
    	 * only, since each recursive call catches its own.
    	 */
    	private void cleanTree(long folderId)
    	{	
    	    try
    	    {
	    		User2 			guest 	= SystemGlobals.getSystemUser();
	    		SurveyFolder 	folder	= SurveyManager2.getSurveyFolder(guest, folderId);
	    		String  		name;
	    		
	    		// first, process the folders in this tree item
	    		for(ListItem item : (ArrayList<ListItem>)folder.getSubFolders())
	    		{
	    			cleanTree(item.getListItemId());
	    			// Reloaded after the recursion because the recursion may have removed its
	    			// contents.
	    			SurveyFolder subFolder = SurveyManager2.getSurveyFolder(guest, item.getListItemId());
	    			
	    			if(subFolder.isEmpty())
	    			{
	    				name = subFolder.getFolderName();
	    				
	    				logger.info(new StringBuffer()
	    							.append(StringTable.I(369828))
	    							.append(name) 
	    							.toString());
	    				
	    				SurveyManager2.deleteSurveyFolder(guest, item.getListItemId());
	    				
	    				logger.info(new StringBuffer()
		    				.append(StringTable.I(369859))
		    				.append(name)
		    				.toString());
	    			}
	    		}
	    		
	    		// next, delete the stale surveys here
	    		ArrayList items = folder.getSurveys();
	    		
	    		if(items != null)
	    		{
		    		long 	listItemId;
		    		
		    		for(int i=0; items != null && i < items.size(); i++)
		    		{
		    			listItemId = ((ListItem)items.get(i)).getListItemId();
		    			
		    			if(isStale(listItemId))
		    			{
		    				logger.info(new StringBuffer()
		    							.append(StringTable.I(369895))
		    							.append(listItemId) 
		    							.toString());
		    				
		    				purgeSurvey(listItemId);
		    				folder.removeSurvey(listItemId);
		    				
		    				logger.info(new StringBuffer()
		    		    				.append(StringTable.I(369927))
		    		    				.append(listItemId)
		    		    				.append(StringTable.I(369943))
		    		    				.toString());
		    			}
		    		}
	    		}
    	    }
	   		catch(Exception ex)
	   		{
	   			Utilities.logException(
	   					null,
	   					ex,
	   					StringTable.I(369969)
	   					);
	   		}
    	}
    	
    	/**
    	 * The modified attribute is parsed as epoch milliseconds; a missing or unparsable value
    	 * leaves 0. A survey with no modified time and an empty definition is never stale.
    	 * Example: modified 31 days ago gives 2678400000 > 2592000000, so stale; no modified time
    	 * but a non-empty definition gives now minus 0, so stale as well.
    	 */
    	private boolean isStale(long surveyId) throws Exception
    	{
			SurveyDB 	store 		= new SurveyDB();
    		String 			definition 	= store.getAttribute(
								    				surveyId,
								    				StringTable.I(234758));
    		String 			modified 	= store.getAttribute(
											    surveyId,
    		    								StringTable.I(234768));
    		long 			modLong 	= 0L;
    		
    		try
    		{
    			modLong = Long.parseLong(modified);
    		}
    		catch(Exception ex) { }
    		
    		if(modLong == 0L && Utilities.isNullOrEmpty(definition))
    			return false;
    		
    		// if older than this limit, consider the survey deletable
    		if(THIRTY_DAYS_MS < (SystemClock.getCurrentTime() - modLong))
    			return true;
    		else return false;
    	}
    	
    	/**
    	 * Respondents go first and the parent survey is deleted only after deleteChildSurveys,
    	 * which loads the parent to read its languages. A SurveyException gets a trace entry and
    	 * is rethrown to cleanTree, which logs it and skips the folder's remaining surveys.
    	 */
    	private void purgeSurvey(long surveyId) throws SurveyException
    	{
			try
			{
				purgeRespondents(surveyId);
				deleteChildSurveys(surveyId);
                new SurveyDB().deleteSurveyWithQuestions(surveyId);
				
				// evict cache
				CacheRegistry.removeEntity(surveyId);
			}
			catch(SurveyException se)
			{
				se.addMethodCallTrace(StringTable.I(369800));
				throw se;
			}    		
    	}
    	
    	private void deleteChildSurveys(long surveyId) throws SurveyException
    	{	
    		long	 childId;
    	    User2    guest		    = SystemGlobals.getSystemUser();
    	    // The parent survey is loaded here, so this has to run while it still exists.
    	    SurveyProxy survey		= SurveyManager2.getSurvey(
    	    								    guest,
    	    								    surveyId); 
    	    ArrayList langCodes		= survey.getSurveyLanguages();
    	    SurveyProxy childSurvey;
    	    SurveyDB store		= new SurveyDB();
    	    
    	    for(int i=0; i < langCodes.size(); i++)
    	    {
    	    	childSurvey	= SurveyManager2.getSurveyForLanguage(
    	    							guest,
    	    							surveyId,
    	    							(String)langCodes.get(i));
    	    	
    	    	if(childSurvey != null)
    	    	{
    	    		childId = childSurvey.getSurveyId();
    	    		
    	    		// The entry for the parent's own language can resolve to the parent itself,
    	    		// which purgeSurvey deletes afterwards.
    	    		if(childId != surveyId)
    	    			store.deleteSurveyWithQuestions(childId);
    	    	}
    	    }
    	}
    	
    	/**
    	 * Fetches up to 100 respondent ids and deletes them one by one, pausing pauseMillis after
    	 * each, until a fetch returns null or empty, so it depends on deleted respondents no
    	 * longer being returned. Example: 250 respondents give batches of 100, 100 and 50, then an
    	 * empty fetch; at 200 ms that is about 50 seconds of pauses.
    	 */
    	private void purgeRespondents(long surveyId) throws SurveyException
    	{
    		RespondentDB 	respondentDao	= new RespondentDB();
    		LongList		list;
    		
    		try
    		{
				while(true)
				{
					// remove them 100 at a time
					list =  respondentDao.getRespondentIds(
																surveyId,
																100);
	
					if(list == null || list.size() == 0)
						break;
	
					for(int i=0; i < list.size(); i++)
					{
						respondentDao.deleteRespondent(list.get(i));
						
						try
						{
							// An interrupt only shortens this pause; deletion continues.
							Thread.sleep(pauseMillis);
						}
						catch(InterruptedException ie)
						{
							logger.warn(new StringBuffer()
										.append(StringTable.I(369689))
										.append(Utilities.getStackTraceAsString(ie))
										.toString());
						}
					} // for
				} // while
    		}
    		catch(SurveyException se)
    		{
    			se.addMethodCallTrace(StringTable.I(369767));
    			throw se;
    		}
    	}
    	
    	/**
    	 * Same weekly rule as for the report cleaner: the target day and hour inside the current
    	 * locale week, pushed one week ahead if already past. Example: Friday 03:00 target with
    	 * now Friday 04:00 waits 6 days 23 hours.
    	 */
    	private long millisUntilCleanup()
    	{
    		Calendar now		= Calendar.getInstance();
    		Calendar cleanup	= Calendar.getInstance();
    		long	 millis;
    		
    		cleanup.set(Calendar.DAY_OF_WEEK, 	cleanupDay);
    		cleanup.set(Calendar.HOUR_OF_DAY, 	cleanupHour);
    		cleanup.set(Calendar.MINUTE, 		0);
    		cleanup.set(Calendar.SECOND, 		0);
    		cleanup.set(Calendar.MILLISECOND, 	0);
    		
    		/*
    		 * ---***------------------------------------------------------
    		 *  1        2            3            4             5 
    		 *  now=4                 cleanup=3
    		 */
    		// don't do it at this year's week, but next
    		if(now.after(cleanup))
    			cleanup.add(Calendar.WEEK_OF_YEAR, 1);

    		millis = cleanup.getTimeInMillis() - now.getTimeInMillis();
    		
    		logger.info(new StringBuffer()
    					.append(StringTable.I(369585))
    					.append(cleanup.getTime().toString())
    					.append(StringTable.I(369623))
    					.append(Utilities.formatDuration(millis))
						.toString());
    		
    		logger.debug(new StringBuffer()
    					.append(StringTable.I(369638))
    					.append(pauseMillis)
						.toString());
    		
    		return millis;
    	}
    	
        /**
         * Returns the flag state designating whether this process is currently running.
         */
        protected boolean isRunning()
        {
            return running;
        }
       
        /**
         * Called with true, it claims the flag only if no run holds it; called with false, it
         * always clears it and returns true.
         */
        private synchronized boolean setRunningIfIdle(boolean wishToRun)
        {
            if(wishToRun && running)
                return false; // wished to run while running
            
            running = wishToRun;
            return true;
        }
    }
}
