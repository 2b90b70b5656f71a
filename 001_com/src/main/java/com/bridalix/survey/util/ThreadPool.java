/*
 * Fixed-size pool of daemon workers that take queued Thread objects from a shared LinkedList and
 * call their run method, so tasks execute on the workers and are never started themselves. execute
 * appends under the queue's monitor and wakes a worker, which removes the head and runs it outside
 * the lock. After each task a worker asks SystemGlobals whether to exit, so a worker idle in wait
 * never reaches that check.
 */
package com.bridalix.survey.util;

import com.bridalix.survey.business.SystemGlobals;

import java.util.LinkedList;

public class ThreadPool {

    private static final Logger log = Logger.getLogger(Strings.Decoder.decode(485));
    private final PoolWorker[] workers;
    private final LinkedList tasks; // used as a queue
    String poolName;

    // Instantiate the pool and startup the workers.
    public ThreadPool(String name, int numberOfThreads) {
        this.poolName = name;
        tasks = new LinkedList();
        workers = new PoolWorker[numberOfThreads];
        for (int i = 0; i < numberOfThreads; i++) {
            // Worker numbers are 1-based, so a pool of three gets workers numbered 1, 2 and 3.
            workers[i] = new PoolWorker(name + Strings.Decoder.decode(342893) + (i + 1));
            workers[i].start();
        }
        log.info(Strings.Decoder.decode(342908) + name + Strings.Decoder.decode(342920) + numberOfThreads
                + Strings.Decoder.decode(342945));
    }

    // Add a task.
    public void execute(Thread thread) {
        synchronized (tasks) {
            tasks.addLast(thread);
            log.info(thread.getName() + Strings.Decoder.decode(342840) + poolName + Strings.Decoder.decode(342866)
                    + tasks.size());
            // notify wakes at most one waiting worker, which matches the single task just added.
            tasks.notify();
        }
    }

    private class PoolWorker extends Thread {
        public PoolWorker(String name) {
            super(name);
            this.setDaemon(true);       // JVM will quit if only daemons
        }
        public void run() {
            Thread thread;
            while (true) {
                synchronized (tasks) {
                    // The wait sits in a loop so a worker woken to an empty queue, by an interrupt
                    // or because another worker took the task, waits again.
                    while (tasks.isEmpty()) {
                        try {
                            log.debug(getName() + Strings.Decoder.decode(342963));
                            tasks.wait();
                        }
                        catch (InterruptedException ignored) {
                        }
                    }
                    // The lock is released right after removal, so a running task blocks neither
                    // execute nor other workers.
                    thread = (Thread) tasks.removeFirst();
                    log.debug(getName() + Strings.Decoder.decode(342999) + thread.getName()
                            + Strings.Decoder.decode(343014));
                }
                // run the task
                try {
                    log.info(getName() + Strings.Decoder.decode(343055) + thread.getName()
                            + Strings.Decoder.decode(185709));
                    // Only RuntimeException is caught below, so an Error thrown by a task ends
                    // this worker's loop.
                    thread.run();
                }
                catch (RuntimeException e) { // a failing task must not stop the worker
                    log.error(Strings.Decoder.decode(343067) + thread.getName() + Strings.Decoder.decode(343075)
                            + Utilities.getStackTraceAsString(e));
                }
                // leave the loop once SystemGlobals reports all threads stopped
                if (SystemGlobals.isAllThreadsStopped())
                    break;
            }
            log.info(getName() + Strings.Decoder.decode(90351));
        }
    }
} // end class
