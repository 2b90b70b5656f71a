/*
 * Timer task that records the end time, prints the elapsed time in seconds and milliseconds since
 * the scheduler's startTime, then ends the JVM.
 */
package com.bridalix.tests;

import strings.StringTable;

import java.util.TimerTask;

class ExitTimerTask extends TimerTask {
  public static long startTime;
  public static long endTime;

  public void run() { 
    endTime = System.currentTimeMillis();
    System.out.println(StringTable.get(143) +
                       Math.round((endTime-startTime)/1000L) +
                       StringTable.get(117) +
                       (endTime-startTime) +
                       StringTable.get(128));
    System.exit(0);
  }
}
