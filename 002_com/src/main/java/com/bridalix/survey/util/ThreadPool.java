/*
 * Runs queued Thread objects on a fixed set of daemon worker threads that share one LinkedList as
 * both work queue and monitor. execute appends under that lock and wakes one waiting worker. Each
 * worker waits while the queue is empty, takes the head, and calls the task's run method on its
 * own thread, so the pool never starts the task Thread itself.
 */
package com.bridalix.survey.util;

import strings.StringTable;

import com.bridalix.survey.business.SystemGlobals;

import java.util.LinkedList;

public class ThreadPool 
{
    //------------------
    // Member variables
    //------------------

    private static final Logger logger = Logger.getLogger(StringTable.get(1627)); 
    private final PoolWorker[] workers;
    private final LinkedList tasks;
    
    String name;

    //---------------
    // Constructor
    //---------------

    public ThreadPool(String name, int capacity) 
    {
        this.name = name; 
        this.tasks = new LinkedList(); 
        // Workers start inside the constructor; a capacity of zero leaves queued tasks unrun, and
        // a negative capacity throws NegativeArraySizeException here.
        this.workers = new PoolWorker[capacity]; 

        for (int i = 0; i < capacity; i++)
        {
    		// Worker names are the pool name, table text and a one-based number, so the first
    		// worker's name ends in 1.
    		this.workers[i] = new PoolWorker(new StringBuffer().append(name).append(StringTable.get(350000)).append(i + 1).toString()); 	
            this.workers[i].start(); 
        }
        
        logger.info(new StringBuffer().append(StringTable.get(350015)).append(name).append(StringTable.get(350027)).append(capacity).append(StringTable.get(350052)).toString()); 
    }

    public void execute(Thread task) 
    {
        synchronized (tasks) 
        {
            tasks.addLast(task);
            logger.info(new StringBuffer().append(task.getName()).append(StringTable.get(349947)).append(this.name).append(StringTable.get(349973)).append(tasks.size()).toString()); 
            
            // notify wakes at most one waiting worker, which is enough because each call adds
            // exactly one task.
            tasks.notify();
        }
    }

    //-------------------------------------------------------
    // Inner class declaration - used for thread pooling 
    //-------------------------------------------------------

    private class PoolWorker extends Thread 
    {
        //----------------- 
        // Constructors
        //----------------- 

        public PoolWorker(String name)
        {
        	super(name); 	
        	
            setDaemon(true);
        }

        //-------------------
        // Implemented methods
        //-------------------

        public void run() 
        {
            Thread task;
        
            for (;;) 
            {
                synchronized (tasks) 
                {
                    // The loop rechecks the queue after every wake, since another worker may have
                    // taken the task first; an interrupt is swallowed and the worker waits again.
                    while (tasks.isEmpty()) 
                    {
                        try 
                        {
                    		logger.debug(new StringBuffer().append(getName()).append(StringTable.get(350070)).toString()); 
                        	tasks.wait();
                        } 
                        catch (InterruptedException ignored) { }
                    }

                    task = (Thread) tasks.removeFirst();
                    logger.debug(new StringBuffer().append(getName()).append(StringTable.get(350106)).append(task.getName()).append(StringTable.get(350121)).toString()); 
                }

                // The task runs outside the lock so other workers can take tasks meanwhile; a
                // RuntimeException is logged and the worker goes on, while an Error ends this
                // worker.
                try 
                {
                    logger.info(new StringBuffer().append(getName()).append(StringTable.get(350162)).append(task.getName()).append(StringTable.get(192450)).toString()); 
                    task.run();
                } 
                catch (RuntimeException e) 
                {
                    logger.error(new StringBuffer().append(StringTable.get(350174)).append(task.getName()).append(StringTable.get(350182)).append(Utilities.getStackTraceAsString(e)).toString());
                }
                
                // After each task the worker leaves its loop and ends when
                // SystemGlobals.isWritable returns true.
                if (SystemGlobals.isWritable())
                {
                	break; 
                }
            }
            
            logger.info(new StringBuffer().append(getName()).append(StringTable.get(93429)).toString()); 
        }
    }
}
