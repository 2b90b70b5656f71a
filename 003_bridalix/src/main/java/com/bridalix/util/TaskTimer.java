package com.bridalix.util;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A simple task timing utility. You can start and stop a task and get execution
 * time statistics. The resolution of the timer is 1 millisecond as it is based
 * on System.currentTimeMillis().
 */
public class TaskTimer {

    private static final long UNIT = 1;
    private static final long MILLIS_PER_SECOND = 1000;

    HashMap tasks = new HashMap();
    String log;


    /**
     * The start time is taken when the TimedTask is created. Its index is the number of tasks so
     * far, which records insertion order. A repeated name keeps the first start time and is only
     * noted in log.
     */
    public void start(String taskName) {

        TimedTask task = (TimedTask) tasks.get(taskName);
        if (task == null) {
            tasks.put(taskName, new TimedTask(this, taskName, tasks.size()));
        } else {
            log += "\nMethod start() is called for already started task "
                    + taskName + ", task names should ne unique";
        }
    }


    public void stop(String taskName) {

        TimedTask task = (TimedTask) tasks.get(taskName);
        if (task != null) {
            // Calling this again overwrites the end time, so the last stop counts.
            task.setEndTime(System.currentTimeMillis());
        } else {
            log += "\nMethod stop() is called for task " + taskName
                    + " that was never started.";
        }

    }


    public String getReport() {

        StringBuffer report = new StringBuffer();
        TimedTask task;
        report.append("\n");
        Object[] taskArr = tasks.values().toArray();
        Arrays.sort(taskArr);
        for (int i = 0; i < taskArr.length; i++) {
            task = (TimedTask) taskArr[i];
            report.append(task.getName()).append(": ");
            if(task == null) {
                report.append("is null");
            }
            else if (task.getEndTime() <= 0) {
                // An end time of 0 is the field default and means stop() was not called.
                report.append("was never stopped.");
            } else {
                appendDuration(task, report);
            }
            report.append("\n");
        }
        return report.toString();
    }


    private void appendDuration(TimedTask task, StringBuffer report) {

        long duration = task.getEndTime() - task.getStartTime();
        long seconds = duration / MILLIS_PER_SECOND;
        long millis = 0;
        // Example: 2345 ms gives "2 sec, 345 msec", and 800 ms gives "0 sec, 800 msec".
        if(seconds >= UNIT) {
            millis = duration % MILLIS_PER_SECOND;
        } else {
            millis = duration;
        }
        
        report
                .append(seconds + " sec")
                .append(", ")
                .append(millis + " msec");
        

    }


    /**
     * Convenience method for printing the same that getReport() returns.
     */
    public void printReport() {

        String report = getReport();
        System.out.println(report);
    }

}
