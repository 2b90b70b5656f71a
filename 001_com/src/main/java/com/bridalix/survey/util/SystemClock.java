/*
 * Keeps a cached current time. Loading the class starts one daemon thread that stores the wall
 * clock plus an offset in currentTime each second. Readers get that cached value, so it can lag by
 * up to a second. setOffset, reset and halt change the shared statics that the loop reads.
 */
package com.bridalix.survey.util;

import strings.StringTable;

import java.util.Date;

public class SystemClock extends Thread
{
    private static final Logger logger = Logger.getLogger(StringTable.get(485));
    
    private static long sleepMs;
    private static long currentTime;

    private static long offset = 0;


    /**
     * Create a detached system clock
     * @param sleepTime the time in milliseconds to wait between updates.
     */
    private SystemClock(long sleepTime)
    {
        currentTime = now();
        sleepMs = sleepTime;
        this.setDaemon(true);
        this.start();
    }


    public static void setOffset(long offset)
    {
        // The offset is stored as the gap to the wall clock, so time runs on from the given value:
        // setOffset(5000) at wall time 2000 makes now() at 2500 return 5500.
        SystemClock.offset = offset - System.currentTimeMillis();
    }


    public static long getCurrentTime()
    {
        return currentTime;
    }


    public static String getTimeString()
    {
        return new Date(currentTime).toString();
    }


    public static void halt()
    {
        logger.info(StringTable.get(6018));
        halted = true;
    }


    public static void reset() {
        offset = 0;
        currentTime = now();
    }


    public void run()
    {
        while (!halted)
        {
            currentTime = now();
            try
            {
                sleep(sleepMs);
            }
            catch (InterruptedException e)
            {
                logger.warn(StringTable.get(6000)+e.toString());
            }
        }
    }

        
    private static long now()
    {
        return System.currentTimeMillis() + offset;
    }


    private static boolean halted = false;

    static
    {
        new SystemClock(1000);  // 1 second resolution
    }
}
