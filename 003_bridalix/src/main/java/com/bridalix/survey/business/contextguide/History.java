package com.bridalix.survey.business.contextguide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The class treats a history as a simple ordered list of History Entry.
 * 
 *  
 */
public class History {
    /**
     * Entries are kept in insertion order (oldest first) unless reverse() has been called.
     */
    private ArrayList entries;

    /**
     * Setup a new History without entries.
     */
    public History() {
	entries = new ArrayList();
    }

    /**
     * Add a new history entry to history.
     * 
     * @param entry
     */
    public void addEntry(HistoryEntry entry) {
	entries.add(entry);
    }

    /**
     * Gets a single entry in a history.
     * 
     * @param index
     *            The Entry to get
     * @return The History Entry at the given index.
     */
    public HistoryEntry getEntry(int index) {
	// Throws IndexOutOfBoundsException for an index below zero or at or beyond size().
	return (HistoryEntry) entries.get(index);
    }

    /**
     * Check if we have any History Entries.
     * 
     * @return True if we have History Entries
     */
    public boolean isEmpty() {
	return entries.isEmpty();
    }

    /**
     * Gets the size of the History, that is number of HistoryEntries.
     * 
     * @return The size of the History.
     */
    public int size() {
	return entries.size();
    }

    /**
     * Gets the Iterator for the history entries.
     * 
     * @return an Iterator
     */
    public Iterator iterator() {
	// Iterates the internal list directly; adding entries while iterating makes the iterator throw
	// ConcurrentModificationException.
	return entries.iterator();
    }

    /**
     * Reverse the history order.
     */
    public void reverse() {
	// Reverses in place, so GuideItem.setHistory, which reads the last entry, would then pick the
	// oldest entry.
	Collections.reverse(entries);
    }

}
