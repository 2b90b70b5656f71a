package com.bridalix.survey.reportportal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A list of report portal items kept in memory.
 */
public class ReportPortalItemList implements Cloneable {

    /**
     * Holds ReportPortalItem objects in display order. getItem casts each element back to that
     * type.
     */
    private ArrayList items;


    public ReportPortalItemList() {
        this.items = new ArrayList();
    }


    /**
     * Adds the item to the end of the list of portal items.
     *
     * @param item portal item to be added
     */
    public void addItem(ReportPortalItem item) {
        items.add(item);
    }


    /**
     * Inserts the item to the list at the specified index.
     *
     * @param item portal item to add
     * @param index index in the list
     */
    public void insertItem(ReportPortalItem item, int index) {
        // The index must be 0..size(). Larger values throw IndexOutOfBoundsException and leave the
        // list unchanged.
        items.add(index, item);
    }


    /**
     * Sets a portal item to the specified index.
     *
     * @param index location where the item is set
     * @param item portal item
     */
    public void setItem(int index, ReportPortalItem item) {
        // Replaces an existing slot only, so the index must be 0..size()-1. It does not grow the
        // list.
        items.set(index, item);
    }


    /**
     * Returns the portal item at the specified index.
     *
     * @param index portal item's index in the list
     * @return portal item
     */
    public ReportPortalItem getItem(int index) {
        return (ReportPortalItem) items.get(index);
    }


    /**
     * Returns true if the list is empty.
     *
     * @return true if the list of empty
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }


    /**
     * Returns the size (number of report items) of the list.
     *
     * @return number of report items
     */
    public int size() {
        return items.size();
    }


    public Iterator iterator() {
        return items.iterator();
    }


    /**
     * Reverses the backing list in place.
     */
    public void reverse() {
        Collections.reverse(items);
    }


    /**
     * Removes all items from the list.
     */
    public void clear() {
        items.clear();
    }


    /**
     * Removes the specified portal item.
     *
     * @param index portal item index
     */
    public void remove(int index) {
        items.remove(index);
    }


      /**
     * Returns a clone of this object.
     *
     * @return clone of this object
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone would share the backing list, so it is replaced below with an independent
        // copy.
        ReportPortalItemList list = (ReportPortalItemList) super.clone();
        if (items == null) {
            return null;
        }

        // Clone the list and it's values.
        ArrayList newItems = (ArrayList) items.clone();
        for (int i = 0; i < newItems.size(); i++) {
            // Reads from the source list and writes a clone into the same slot of the copy. A null
            // element fails here.
            newItems.set(i, ((ReportPortalItem) items.get(i)).clone());
        }

        list.items = newItems;
        return list;
    }
}
