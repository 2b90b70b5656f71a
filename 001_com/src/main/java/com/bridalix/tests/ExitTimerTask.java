/*
 * Timer task that records when it fires, prints the time elapsed since the shared startTime, and
 * exits the JVM.
 */
package com.bridalix.tests;

import Strings.StringTable;

import java.util.TimerTask;

class ExitTimerTask extends TimerTask {
    

    public static long startTime;
    
    public static long endTime;
    
    @Override
    public void run() {
        endTime = System.currentTimeMillis();
        // The division runs on longs before rounding, so 2500 ms prints 2.
        System.out.println(
                StringTable.get(143)+
                Math.round(((endTime-startTime)/1000))+
                StringTable.get(117)+ (endTime-startTime) + StringTable.get(128));
        System.exit(0);
    }
}
