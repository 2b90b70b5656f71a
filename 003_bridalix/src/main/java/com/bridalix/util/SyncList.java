/*
 * Wraps an ArrayList so that every access synchronizes on the list itself, and keeps a cached
 * array snapshot that each mutating method clears. toArray reuses the same snapshot until the next
 * change.
 */
package com.bridalix.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Synchronized dynamically sized list.
 */
public class SyncList {

    private ArrayList list = new ArrayList();
    private Object[] cachedArray;


    public Object get(int index) {

        synchronized (list) {
            return list.get(index);
        }
    }


    public void add(Object someObject) {

        synchronized (list) {
            list.add(someObject);
            cachedArray = null;
        }
    }


    public void add(int index, Object someObject) {

        synchronized (list) {
            list.add(index, someObject);
            cachedArray = null;
        }
    }


    public void set(int index, Object someObject) {

        synchronized (list) {
            list.set(index, someObject);
            cachedArray = null;
        }
    }


    public int size() {

        synchronized (list) {
            return list.size();
        }
    }


    public Object[] toArray() {

        synchronized (list) {
            // The snapshot is built lazily and the same array instance is handed to every caller
            // until a mutation, so callers must not modify it.
            if (cachedArray == null) {
                cachedArray = list.toArray();
            }
            return cachedArray;
        }
    }


    public void ensureListSize(int desiredSize) {

        // first an economical check; the list might already be large enough
        if ((desiredSize > size()) || (desiredSize > 0)) {
            int currentSize = size();
            // Pads with nulls until the size reaches desiredSize: size 2 with desiredSize 5 adds
            // three nulls, and a desiredSize at or below the current size adds nothing.
            while (size() < desiredSize) {
                add(null);
                currentSize++;
            }
        }
    }


    /**
     * NOTE: uses equals() method. Be careful!
     */
    public void remove(Object someObject) {

        synchronized (list) {
            list.remove(someObject);
            cachedArray = null;
        }
    }


    /**
     * Requires that the objects stored implement Comparable.
     */
    public void sort() {

        synchronized (list) {
            // Ordering uses the elements' natural order, so every stored element must be mutually
            // Comparable.
            Collections.sort(list);
            cachedArray = null;
        }

    }
}
