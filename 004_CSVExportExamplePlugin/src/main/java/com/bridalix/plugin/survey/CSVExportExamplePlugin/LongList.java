package com.bridalix.plugin.survey.CSVExportExamplePlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Backed by a raw ArrayList that must hold only Long objects, because get, clone and getLongArray
 * cast every element.
 */
public class LongList implements Cloneable {

    private ArrayList longElements;

    /** Create LongList with given initial capacity */
    public LongList(int initialCapacity){
        longElements = new ArrayList(initialCapacity);
    }

    /** Create LongList */
    public LongList(){
        longElements = new ArrayList();
    }

    public Object clone() throws CloneNotSupportedException {
        // shallow copy:
        LongList clone = (LongList) super.clone();

        // deep copy:
        if (this.longElements!=null) {
            // Elements are copied into a new list, so adding to, sorting or setting on the clone
            // leaves the original unchanged.
            ArrayList cloneElements = new ArrayList(this.longElements.size());
            for (int i=0; i<this.longElements.size(); i++) {
                Long orig = (Long) this.longElements.get(i);
                cloneElements.add( new Long(orig.longValue()) );
            }
            clone.longElements = cloneElements;
        }

        return clone;
    }

    /** Add Long to this list */
    public void add(Long value){
        this.longElements.add(value);
    }

    public void set(int position, Long value){
        this.longElements.set(position, value);
    }

    public Long get(int valueIndex){
        return(Long)this.longElements.get(valueIndex);
    }

    /** Returns true if this list contains no elements. **/
    public boolean isEmpty(){
        return this.longElements.isEmpty();
    }

    /** Returns the number of elements in this list. **/
    public int size(){
        return this.longElements.size();
    }

    /** Get an iterator */
    public Iterator iterator(){
        return this.longElements.iterator();
    }

    /** Get the ArrayList of Long objects */
    public ArrayList getElements() {
        // Returns the backing list itself, so changes made through it alter this LongList.
        return this.longElements;
    }

    /** Sort this list of ids. */
    public void sort() {
        Collections.sort( this.longElements );
    }

    /** Reverse ordering of list. */
    public void reverse() {
        Collections.reverse( this.longElements );
    }

    /** Return a String of the form: "id1,id2,id3,...,idN" as a String suitable for SQL. */
    public String toString(){
        // For example, elements 3, 7, 12 give "3,7,12", and an empty list gives "".
        String returnString = "";
        for (int i=0; i<this.size(); i++) {
            // Unboxing a null element here throws a NullPointerException.
            long longValue = this.get(i);
            returnString += longValue;
            if (i<this.size()-1) {
                returnString += ",";
            }
        }
        return returnString;
    }

    /** Return as long array */
    public long[] getLongArray(){
        long [] longIds = null;
        if (this.longElements==null) {
            return longIds;
        }
        longIds = new long[this.longElements.size()];        
        for (int i=0; i<this.longElements.size(); i++) {
            longIds[i] = ((Long)this.longElements.get(i)).longValue();
        }
        return longIds;
    }

    /** remove an element */
    public void remove(Long longObj) {
        // The Long argument selects ArrayList.remove(Object), so the first equal value is removed
        // rather than an index. Nothing happens if the value is absent.
        this.longElements.remove(longObj);
    }
}
