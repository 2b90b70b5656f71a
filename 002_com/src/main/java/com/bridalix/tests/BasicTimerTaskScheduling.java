/*
 * Schedules an ExitTimerTask to run a number of seconds after start, with the seconds given as the
 * only argument. The start time goes into ExitTimerTask's static field first, so the task can
 * report the elapsed time.
 */
package com.bridalix.tests;

import strings.StringTable;

import java.util.Date;
import java.util.Timer;

class BasicTimerTaskScheduling {

  public static void main(String[] args) {
    if(args.length != 1) {
      System.out.println(StringTable.get(1));
      System.exit(0);
    }
    Timer timer = new Timer();
    ExitTimerTask.startTime = System.currentTimeMillis();
    try {
      timer.schedule(
        new ExitTimerTask(),
        new Date(ExitTimerTask.startTime +
                 Integer.parseInt(args[0])*1000));
      System.out.println(StringTable.get(85) + args[0] +
               StringTable.get(117) +
               Integer.parseInt(args[0])*1000 +
               StringTable.get(128));
    }
    catch(NumberFormatException nfe) {
      System.out.println(StringTable.get(1));
      System.exit(0);
    }
  }
}
