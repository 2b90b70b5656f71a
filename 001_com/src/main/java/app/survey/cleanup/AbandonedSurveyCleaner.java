/*
 * Runs a daemon thread that every two minutes scans the cached respondent sessions and handles
 * those idle longer than fifteen minutes. Each pass of run() snapshots the cache keys,
 * classifySurveys sorts idle sessions into a finish list or a retain list, finishAbandoned stores,
 * evicts and reports the finish list, and reportRetained evicts and logs the retain list.
 * saveCachedSurveys then calls findRespondentCount on each cached survey, but only in enterprise
 * mode and only on alternate passes. The two lists are allocated once in run(), filled by
 * classifySurveys and cleared after each is processed, and the pass counter travels through
 * saveCachedSurveys' return value.
 */
package app.survey.cleanup;

import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.SurveyDB;

import app.strings.StringTable;

import com.bridalix.survey.exception.SurveyException;

import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.AbandonedSurveyEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * This class represents a thread that periodically checks the cached survey
 * sessions for abandoned ones. Sessions that have been idle for a while are
 * either finished or retained and reported.
 * 
 */
public class AbandonedSurveyCleaner extends Thread
{
	private static final Logger	logger			= Logger.getLogger(StringTable.I(1698));

	public boolean				enabled			= false;

	/**
	 * Pause between passes, 120000 ms or two minutes.
	 */
	private long				sleepMillis		= 120000L;
	
	/**
	 * Map from the latest pass; only its key set is read, and it is checked for null before the
	 * final clearing.
	 */
	private HashMap				listKeys;
	
	/**
	 * 900000 ms, fifteen minutes; a session whose access time is further back than this is
	 * handled, one exactly fifteen minutes old is not.
	 */
	private static final long	IDLE_THRESHOLD_MS	= 900000L;
	
	private static final long	CHECK_INTERVAL_MS	= 120000L;
	
	/**
	 * Passes skipped before a save pass; with 1, pass 0 returns 1 without saving and pass 1 saves
	 * and returns 0, so saves alternate.
	 */
	private static final int	MIN_PASSES			= 1;
	
	/**
	 * This constructor creates the thread.
	 */
	public AbandonedSurveyCleaner()
	{
		// MAX_PRIORITY is 10, so this sets priority 5.
		setPriority(Thread.MAX_PRIORITY/2);
		setName(StringTable.I(372134));
		// As a daemon thread it does not keep the JVM alive at shutdown.
		setDaemon(true);
	}

	/**
	 * This is the procedure of the thread. It loops until the system terminates and
	 * now and then checks the cached sessions that may have been left hanging.
	 */
	public void run()
	{
		ArrayList finishList	= new ArrayList();
		ArrayList retainList	= new ArrayList();
		int		  pass			= 0;
		
		while(true)
		{
			try
			{
				logger.debug(StringTable.I(372049));

				// fetch the cached session keys
				listKeys = CacheRegistry.getListKeys();
				// Copies the keys to an array so the pass works on a fixed snapshot while the
				// registry may change.
				Object[] keys = listKeys.keySet().toArray();

				// When SystemGlobals.isAllThreadsStopped() is true the cached lists are cleared and the thread
				// ends; this is the only way out of the loop.
				if(SystemGlobals.isAllThreadsStopped())
				{
				    // final clearing when terminating
				    if(listKeys != null)
				        CacheRegistry.clearLists();
				    
					return;
				}
	
				// Classification must come before both handlers, and each list is cleared right
				// after use because the same lists are reused on the next pass.
				classifySurveys(keys, finishList, retainList);
				finishAbandoned(finishList);
				finishList.clear();
				reportRetained(retainList);
				retainList.clear();
				pass = saveCachedSurveys(pass);
				
				try
				{
					// An interrupt only logs a warning; the loop then starts the next pass early.
					sleep(sleepMillis);
				}
				catch(InterruptedException ie)
				{
					logger.warn(new StringBuffer()
							.append(StringTable.I(372079))
							.append(Utilities.getStackTraceAsString(ie))
							.toString());
				}
			}
			catch(Exception ex)
			{
				// A failure anywhere in the pass is logged and the loop continues; if it happened
				// before the sleep, the next pass starts without waiting.
				Utilities.logException(null, ex, StringTable.I(372049));
				
				if(!isAlive())
					start();
			}
		}
	}

	/**
	 * Only sessions idle past IDLE_THRESHOLD_MS are classified; keys whose session has already
	 * left the cache return null and are skipped. A session is retained if any of five checks
	 * holds; otherwise it is finished in non-enterprise mode, retained if never persisted, and in
	 * enterprise mode compared with its database update date.
	 */
	private void classifySurveys(Object[] keys, ArrayList finishList, ArrayList retainList)
	{
		RespondentDB	dao	= new RespondentDB();
		
		for(int i=0; i < keys.length; i++)
		{
			Respondent li = CacheRegistry.getListByKey((String)keys[i]);

			if(li != null)
			{
				logger.debug(new StringBuffer()
							.append(StringTable.I(371552))
							.append(li.getRespondentId())
							.toString());
				
				// Example: accessed 960000 ms ago gives 960000 > 900000, so the session is idle.
				if((SystemClock.getCurrentTime() - li.getAccessTime()) > IDLE_THRESHOLD_MS)
				{
					boolean deadSurvey;
					boolean inactive;
					boolean ended;
					boolean started;
					boolean advanced;
					boolean pending;
					
					logger.debug(StringTable.I(371567));

					inactive	= !RespondentManager.isRespondentActive(li);
					ended		= li.isPartial();
					started		= li.getCompletedDate() > 0;
					// A page count at or above the maximum store attempts counts as advanced, so
					// the session is retained instead of finished.
					advanced	= li.getPageCount() >= SystemGlobals.getMaxStoreAttempt();
					pending		= hasPendingDependency(li);
					deadSurvey	= ended || inactive || started || advanced || pending;
					
					if(deadSurvey)
					{
						retainList.add(li);
						
						if(logger.isDebugEnabled())
								logger.debug(new StringBuffer()
								.append(StringTable.I(371585))
								.append(ended)
								.append(StringTable.I(371626))
								.append(inactive)
								.append(StringTable.I(371645))
								.append(started)
								.append(StringTable.I(371662))
								.append(advanced)
								.append(StringTable.I(371690))
								.append(pending)
								.toString());
					}
					else if(!SystemGlobals.hasEnterpriseFeatures())
					{
						// just finish the session
						finishList.add(li);
						logger.debug(new StringBuffer()
								.append(StringTable.I(371724))
								.append(li.getPageCount())
								.toString());
					}
					else if(!li.isPersisted())
					{
						retainList.add(li);
						logger.debug(StringTable.I(372012));
					}
					else
					{
						try
						{
							// When the stored update date is newer than the session's last save,
							// the database already holds later data and the session is retained.
							long saveTime = dao.getLastUpdatedDate(li.getRespondentId());

							if(saveTime > li.getLastSaved())
							{
								// saved after the last activity; keep the session
								retainList.add(li);
								logger.debug(StringTable.I(371785));
							}
							else
							{
								finishList.add(li);
								logger.debug(new StringBuffer()
										.append(StringTable.I(371849))
										.append(li.getPageCount())
										.append(StringTable.I(371868))
										.toString());
							}
						}
						catch(SurveyException se)
						{
						    // On a lookup failure the session goes into neither list and stays
						    // cached; each failure raises its page count, so once it reaches
						    // getMaxStoreAttempt() the advanced check retains it.
						    li.incrementPageCount();
						    logger.warn(new StringBuffer()
						            .append(StringTable.I(371921))
						            .append(li.getRespondentId())
						            .append(StringTable.I(371995))
						            .append(Utilities.getStackTraceAsString(se))
						            .toString());
							
						}
					}
				}
			} // if list not null
		} // for
	} // method
	
	/**
	 * Takes the pass counter and returns the next value: unchanged in non-enterprise mode, pass +
	 * 1 on a skipped pass, 0 after a save pass.
	 */
	private int saveCachedSurveys(int pass)
	{
		if(!SystemGlobals.hasEnterpriseFeatures())
		    return pass;
		
		// save only on every other pass
		if(pass < MIN_PASSES)
			return pass + 1;
				
		SurveyDB		store	= new SurveyDB();
		// Iterates over a shallow copy of the registry's key map rather than the live map.
		HashMap			entries	= (HashMap)CacheRegistry.getEntityKeys().clone();
		Set				keys	= entries.keySet();
		Iterator		iter	= keys.iterator();
		Survey2			survey;
		String			key;
		
		while(iter.hasNext())
		{
			key		= (String)iter.next();
			survey	= CacheRegistry.getEntityByKey(key);
			
			if(survey != null)
			{
				try
				{
					// A failure for one survey is logged with its key and the loop moves on to the
					// next.
					store.findRespondentCount(survey, (Connection)null);
				}
				catch(Exception ex)
				{
					Utilities.logException(
							null,
							ex, 
							new StringBuffer()
								.append(StringTable.I(371436))
								.append(key)
								.toString());
				}
				
				if(logger.isDebugEnabled())
				{
					logger.debug(new StringBuffer()
							.append(StringTable.I(371490))
							.append(key)
							.toString());
				}
			} // if survey != null
		} // while
		
		return 0;
	}
	
	/**
	 * Evicts every retained session from the cache. For a session that is neither partial nor
	 * flagged, it decrements its survey's in-progress count, ignoring any failure, and logs the
	 * session: a short message if it has a completed date, otherwise one with the page count and,
	 * if marked, an extra note.
	 */
	private void reportRetained(ArrayList retainList)
	{
	    String	text;
	    User2 	guest = SystemGlobals.getSystemUser();
	    
		for(int i=0; i < retainList.size(); i++)
		{
			Respondent li = (Respondent)retainList.get(i);
			
			try
			{
				RespondentManager.evictRespondentFromCache(li.getRespondentId());
				
				boolean ended		= li.isPartial();
				boolean timedOut	= li.isFlagged();
				boolean flagged 	= li.isMarked();
				boolean active		= !ended && !timedOut;
				text				= ""; //$NON-NLS-1$
				
				if(active)
				{
				    try
				    {
				        SurveyProxy survey;
				        survey	= SurveyManager2.getSurvey(guest, li.getSurveyId());
				        survey.decrementInProgressRespondentCount();
				    }
				    catch(Exception ex) {}
				    
				    if(li.getCompletedDate() > 0L)
				    {
				        logger.info(new StringBuffer()
				                .append(StringTable.I(371008))
				                .append(li.getRespondentId())
				                .append(StringTable.I(371221))
				                .toString());
				    }
				    else
				    {
					    text = active ? new StringBuffer() 
					    	.append(StringTable.I(371285))
					    	.append(li.getPageCount())
					    	.append(StringTable.I(371294))
					    	.toString() 
					    	: ""; //$NON-NLS-1$
						
					    text += flagged ? StringTable.I(371321) : "";

						logger.info(new StringBuffer()
						        .append(StringTable.I(371008))
								.append(li.getRespondentId())
								.append(StringTable.I(371351))
								.append(text)
								.toString());
				    }
				} // if active
			}
			catch(Exception ex)
			{
				// A failure for one session is logged with respondent and survey ids and the loop
				// continues.
				Utilities.logException(
						null, 
						ex,
						new StringBuffer()
							.append(StringTable.I(371381))
							.append(li.getRespondentId())
							.append(StringTable.I(85691))
							.append(li.getSurveyId())
							.toString());
			}
		}
	}
	
	/**
	 * Clears the finish-clicked flag on each session. If the respondent is still active, it stores
	 * the live respondent, decrements the in-progress count when no completed date is set, and
	 * sends an AbandonedSurveyEvent; it then evicts the session and logs at info if the page count
	 * exceeds 1, else at debug.
	 */
	private void finishAbandoned(ArrayList finishList)
	{
		SurveyProxy	survey;
		User2 	guest = SystemGlobals.getSystemUser();
		
		String text;
		
		for(int i=0; i < finishList.size(); i++)
		{
			Respondent li = (Respondent)finishList.get(i);
			// Every listed session gets setFinishClicked(false) before its survey is loaded, even if
			// the loading later fails.
			li.setFinishClicked(false);
		
			try
			{
				survey = SurveyManager2.getSurvey(guest, li.getSurveyId());
				
				try
				{
					if(RespondentManager.isRespondentActive(li))
					{
						RespondentManager.storeLiveRespondent(survey, li.getRespondentId());
						
						if(li.getCompletedDate() == 0L)
							survey.decrementInProgressRespondentCount();

						// create the session-abandoned event
						AbandonedSurveyEvent event = new AbandonedSurveyEvent(null);
						
						event.setSurveyId(survey.getSurveyId());
						event.setRespondentId(li.getRespondentId());
						
						// raise the event
						EventBusManager.instance().send(event, 0, 8, survey.getSurveyId());
					}
					
					// Reached only if storing succeeded; a SurveyException before this point skips
					// eviction, so the session stays cached for the next pass.
					RespondentManager.evictRespondentFromCache(li.getRespondentId());
					text = StringTable.I(371008)
							+ li.getRespondentId() 
							+ StringTable.I(371045)
							+ li.getPageCount() 
							+ StringTable.I(371073);
						
					if(li.getPageCount() > 1)
						logger.info(text);
					else
						logger.debug(text);
				}
				catch(SurveyException ex)
				{
					logger.warn(new StringBuffer()
						.append(StringTable.I(371083))
						.append(li.getRespondentId())
						.append(StringTable.I(371137))
						.append(Utilities.getStackTraceAsString(ex))
						.toString());
				}
			}
			catch(Exception ex)
			{
				Utilities.logException(
						null, 
						ex,
						new StringBuffer().append(StringTable.I(371178))
							.append(li.getRespondentId())
							.append(StringTable.I(85691))
							.append(li.getSurveyId())
							.toString());
			}
		}
	}

	/**
	 * Returns true when the survey's prevent-method bits show that another response already exists
	 * for this respondent. A survey that fails to load or allows multiple submissions gives false,
	 * and failed lookups are logged and treated as no dependency.
	 */
	private boolean hasPendingDependency(Respondent li)
	{
		SurveyProxy	survey	= null;
		User2	guest	= SystemGlobals.getSystemUser();
		
		try
		{
			survey = SurveyManager2.getSurvey(guest, li.getSurveyId());
		}
		catch(SurveyException se)
		{
			Utilities.logException(
					null,
					se,
					new StringBuffer()
							.append(StringTable.I(370827))
							.append(li.getSurveyId())
							.toString());
			return false;
		}
		
	    if(survey.getMultipleSubmissions())
	    {
	        return false;
	    }
	    
		BitSet bits = survey.getPreventMethods();
		
		// Bit 1 triggers a count of prior responses from the respondent's IP address; any count
		// above 0 means a dependency.
		if(bits.get(1))
		{
			try
			{
				long id = SurveyManager2.getIpAddressCount(survey.getSurveyId(), li.getIpAddress());

				if(id > 0L)
					return true;
			}
			catch(SurveyException se)
			{
				Utilities.logException(
						null,
						se,
						new StringBuffer()
								.append(StringTable.I(370868))
								.append(li.getRespondentId()) 
								.append(StringTable.I(85691))
								.append(li.getSurveyId())
								.toString());
			}
		}
		
		if(bits.get(3))
		{
			try
			{
		        long respondent_id = Invitation.countInvitees(li.getInviteeId());
		        
		        // Example: the invitee lookup returns 42 for respondent 17, so true; it returns
		        // 17, so no dependency from this check; it returns -1, so true; it returns 0, so
		        // false.
		        if(respondent_id > 0L && respondent_id != li.getRespondentId())
	                return true;
		        
		        if(respondent_id == -1L)
		            return true;
			}
			catch(SurveyException se)
			{
				Utilities.logException(
						null,
						se,
						new StringBuffer().append(StringTable.I(370934))
								.append(li.getRespondentId()) 
								.append(StringTable.I(85691))
								.append(li.getSurveyId())
								.toString());
			}
		}
		
		return false;
	}
}
