/*
 * Command-line demo that schedules an ExitTimerTask on a java.util.Timer after a delay given in
 * seconds and prints that delay.
 */
package com.bridalix.tests;

import Strings.StringTable;

import java.util.Date;
import java.util.Timer;

class BasicTimerTaskScheduling {
    // Main driver
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println(StringTable.get(1));
            System.exit(0);
        }

        Timer timer = new Timer();

        // startTime is set before scheduling because ExitTimerTask measures elapsed time from it.
        ExitTimerTask.startTime = System.currentTimeMillis();
        
        try {
            // For example, an argument of 5 schedules the task at startTime+5000 ms.
            timer.schedule(new ExitTimerTask(), new Date(
                    ExitTimerTask.startTime+(Integer.parseInt(args[0])*1000)));
            System.out.println(StringTable.get(85)+args[0]+
                    StringTable.get(117) + (Integer.parseInt(args[0])*1000) + StringTable.get(128));
        } catch (NumberFormatException e) {
            System.out.println(StringTable.get(1));
            System.exit(0);
        }
        

    }
}
