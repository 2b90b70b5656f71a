package com.bridalix.survey.business;

import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.TimeUtil;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Background loop. Each pass it prunes the activity cache, starts at most one queued activity,
 * then sleeps. It ends only when SystemGlobals reports all threads stopped or when interrupted
 * during sleep.
 */
class ActivityManagerThread extends Thread
{
	
	final ActivityManager manager;
	
	ActivityManagerThread (ActivityManager manager, String name )
	{
	    super(name);
	    this.manager = manager;
	}
	
	@Override
	public void run( )
	{
        while ( true ) // keep looping until application stops
        {
            
            if ( manager.log.isDebugEnabled() )
                manager.log.debug("ActivityManager.startManagerThread():  start of loop");

            // Checked once per pass, so a stop request takes effect within one sleep (up to 2000
            // ms).
            if ( SystemGlobals.isAllThreadsStopped() )
            	return;
            	            
            // remove finished or failed activities from the cache
            LongList list = new LongList();
            // The cached activities are copied first (the copy holds the table's lock) and ids are
            // removed after the loop, so no change to the map disturbs the iteration.
            for (Iterator it = new LinkedList(ActivityManager.activities.values()).iterator(); it.hasNext();)
            {
                Activity a = (Activity) it.next();
                // 60*3*1000l is 180000 ms (three minutes), measured against the completion time.
                // Any status other than COMPLETED or RUNNING is always removed.
                if ( "COMPLETED".equals(a.getStatus()) && TimeUtil.getLongTime()-60*3*1000l > a.getCompletedDate() )
                    list.add ( new Long(a.activityId)  );
                else if ( !"COMPLETED".equals(a.getStatus()) && !"RUNNING".equals(a.getStatus()) )
                    list.add ( new Long(a.activityId)  );
            }
            for ( int i=0; i<list.size(); i++ )
            {
                ActivityManager.removeActivityFromCache( list.get(i) );
            }
     
            
            // start a queued activity if number of running activities is less than max allowed
            int i = 0;
            // i advances only past activities that cannot start now. After one start the loop
            // breaks, because remove(i) has shifted the indexes.
            while ( i<ActivityManager.activityQueue.size())
            {
                Activity a = (Activity) ActivityManager.activityQueue.get(i);
                long runCount;
                try
                {

                    if ( manager.log.isDebugEnabled() )
                        manager.log.debug("ActivityManager.run(): running: " +  ActivityManager.getRunningActivityCount(a) + ", max: " + a.getMaxConcurrentActivityCount());
                    
                    // The limit is per activity: the running count for a is compared with a's own
                    // maximum.
                    runCount = ActivityManager.getRunningActivityCount(a);
                }
                catch (ActivityException e)
                {
                    manager.log.error("ActivityManager.run(): error getting activity count. " + e.getMessage());
                    i++;
                    continue;
                }
                if ( runCount < a.getMaxConcurrentActivityCount() )
                {
                    // remove from queue
                    synchronized ( ActivityManager.activityQueue )
                    {
                        // Only the removal holds the queue lock. The size() and get() reads in
                        // this loop do not.
                        ActivityManager.activityQueue.remove( i );
                    }
                    
                    // try starting; if it fails, it will not be put back into the queue
                    try
                    {
                        // The activity has already left the queue, so a failed start drops it for
                        // good.
                        ActivityManager.startActivity( a, true );
                    }
                    catch (ActivityException e)
                    {
                        manager.log.error("ActivityManager.run(): error starting queued activity " + a.getActivityId() + ". Removed from queue. " + e.getMessage() );
                    }
                    // only one activity is started per pass
                    break;
                }
            	else
            		i++;
            }
            
            
            // wait before the next pass
            try
            {
            	// Polls faster (800 ms) while work is queued and slower (2000 ms) when the queue
            	// is empty.
            	long sleepTime = ActivityManager.activityQueue.size()<1? 2000 : 800;
                if ( manager.log.isDebugEnabled() )
                    manager.log.debug("ActivityManager.startManagerThread() sleep for " + sleepTime + " milliseconds");
            	
                
                Thread.sleep( sleepTime );
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the thread. It is not restarted here.
                return;
            }
            
        }
	}

}
