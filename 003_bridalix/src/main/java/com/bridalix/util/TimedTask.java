/*
 * Holds one named task for TaskTimer: the start time is taken at construction, the end time stays
 * 0 until TaskTimer.stop sets it, and index records creation order.
 */
package com.bridalix.util;

class TimedTask implements Comparable {

    String name;
    long startTime, endTime;
    int index;

    final TaskTimer owner;


    public TimedTask(TaskTimer owner, String name, int index) {

        this.owner = owner;
        this.name = name;
        this.index = index;
        startTime = System.currentTimeMillis();
    }


    public String getName() {

        return name;
    }


    public int getIndex() {

        return index;
    }


    public long getStartTime() {

        return startTime;
    }


    public long getEndTime() {

        return endTime;
    }


    public void setEndTime(long endTime) {

        this.endTime = endTime;
    }


    @Override
    public int compareTo(Object obj) {

        TimedTask otherTask = (TimedTask) obj;
        // Higher index sorts first when start times differ: for tasks 0 and 1 where task 1 started
        // later, task 1 compares as smaller, so Arrays.sort puts it first.
        if (otherTask.getIndex() > this.getIndex()) {
            return 1;
        } else if (otherTask.getStartTime() < this.getStartTime()) {
            return -1;
        } else {
            return 0;
        }
    }
}
