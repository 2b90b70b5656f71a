package app.filter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List data structure for synchronized access.
 */

public class SyncList {
    private ArrayList items;
    /**
     * Cached result of toArray; every mutating method resets it to null while holding the items
     * lock, so an array already handed out is never altered by later changes.
     */
    private Object[] snapshot;
    
    /**
     * Constructor.
     */
    public SyncList() {
        items = new ArrayList();
    }
    
    /**
     * Returns the object at index.
     */
    public Object getAt(int index) {
        synchronized (items) {
            return items.get(index);
        }
    }
    
    /**
     * Appends the object at the end of this list.
     */
    public void append(Object item) {
        synchronized (items) {
            items.add(item);
            snapshot = null;
        }
    }
    
    /**
     * Inserts the object at index.
     */
    public void insert(int index, Object item) {
        synchronized (items) {
            items.add(index, item);
            snapshot = null;
        }
    }
    
    /**
     * Sets the object at index.
     */
    public void setAt(int index, Object item) {
        synchronized (items) {
            items.set(index, item);
            snapshot = null;
        }
    }
    
    /**
     * Returns the number of elements in this list.
     */
    public int size() {
        synchronized (items) {
            return items.size();
        }
    }
    
    /**
     * Returns this list as an array. The array is cached until the list is
     * modified using append(), insert(), setAt(), removeItem() or sort(), so
     * an array obtained earlier, for example by an iterator, is not changed
     * by later modifications of the list.
     */
    public Object[] toArray() {
        synchronized (items) {
            if (snapshot == null) {
                // Every caller gets this same array until the next change, so writing into it is
                // seen by the other callers.
                snapshot = items.toArray();
            }
            return snapshot;
        }
    }
    
    /**
     * Pads this list to count elements by adding null objects if this
     * list has less than count elements.
     */
    public void padTo(int count) {
        // With count zero or negative nothing is added; the loop below also adds nothing when the
        // list already holds count elements.
        if (count <= size() && count <= 0) {
            return;
        }
        int current = size();
        // Each append takes the lock separately, so other threads may add items between
        // iterations; size is rechecked on every pass.
        while (size() < count) {
            append(null);
            current++;
        }
    }
    
    /**
     * Removes the first occurrence of item.
     */
    public void removeItem(Object item) {
        synchronized (items) {
            // Removal uses equals; an absent item leaves the list unchanged but still discards the
            // snapshot.
            items.remove(item);
            snapshot = null;
        }
    }
    
    /**
     * Sorts the elements. Any previous snapshots of this object is therefore
     * considered invalid.
     */
    public void sort() {
        synchronized (items) {
            // Elements must be mutually Comparable: a null, such as one added by padTo, or mixed
            // types make the sort throw.
            Collections.sort(items);
            snapshot = null;
        }
    }
    
}
