/*
 * Keeps one Integer count per key in a map. increment starts a key at 1 or adds one. decrement
 * subtracts one and drops the key instead of storing zero, so contains and size only see keys with
 * a positive count.
 */
package com.bridalix.survey.util;

import java.util.HashMap;

/**
 * Keeps track of how many references there exist to an object.
 */
public class ObjectCounter
{
    private HashMap counts = new HashMap();


    public void increment(Object key)
    {
        Integer count = (Integer)this.counts.get(key);
        if (count == null)
            this.counts.put(key, new Integer(1));
        else
            this.counts.put(key, new Integer(count.intValue() + 1));
    }


    public void decrement(Object key)
    {
        Integer count = (Integer)this.counts.get(key);
        // Decrementing a key that was never counted does nothing.
        if (count != null)
        {
            int c = count.intValue();
            // At a count of one the key is removed, so getCount then returns 0 and contains
            // returns false.
            if (c <= 1)
                this.counts.remove(key);
            else
                this.counts.put(key, new Integer(c-1));
        }
    }


    public void touch(Object key, int by) {
        // does nothing
    }


    public int getCount(Object key)
    {
        Integer count = (Integer)this.counts.get(key);
        return count != null ? count.intValue() : 0;
    }


    public boolean contains(Object key)
    {
        return this.counts.containsKey(key);
    }
    

    public int size() {
        return this.counts.size();
    }


    /**
     * Returns the removed Integer count, or null when the key was absent, whatever that count was.
     */
    public Object remove(Object key)
    {
        return this.counts.remove(key);
    }


    public void clear()
    {
        this.counts.clear();
    }
}
