/*
 * Wraps an ArrayList of Integer with add, set, sort, reverse and a merge that skips duplicates.
 * makeImmutable sets a one-way flag, after which every mutating method here throws
 * UnsupportedOperationException. iterator returns read-only iterators, while toList returns the
 * backing list itself, so changes made through that list are not checked against the flag.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import strings.StringTable;

/**
 *  Convenient richer array of Integers.
 */
public class IntList implements Cloneable {
   private ArrayList values = new ArrayList();
   /**
    * Never reset once set; super.clone copies it, so the clone of an immutable list is immutable
    * too.
    */
   private boolean immutable;
    
   /**
    * Returns a copy holding its own list of values.
    */
   public Object clone() throws CloneNotSupportedException {
      IntList cl = (IntList)super.clone();
      if(values != null) {
         ArrayList clist = new ArrayList(values.size());    
         for(int i = 0; i < values.size(); i++) {
            Integer o = (Integer)values.get(i);
            clist.add(new Integer(o.intValue()));
         }

         cl.values = clist;
      }
      return cl;
   }

   public void add(Integer value) {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76546));
      }
      // A null value is accepted here; getInt later reads it as 0.
      values.add(value);
   }

   public void add(int value) {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76546));
      }
      values.add(new Integer(value));
   }
    
   public void set(int i, Integer value) {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76654));
      }
      values.set(i, value);
   }
      
   public Integer get(int i) {
      return (Integer)values.get(i);
   }

   public int getInt(int i) {
      Integer o = (Integer)values.get(i);
      return (o == null) ? 0 : o.intValue();
   }

   public boolean isEmpty() {
      return values.isEmpty();
   }
   
   public int size() {
      return values.size();
   }

   public Iterator iterator() {
      // The unmodifiable wrapper makes the iterator's remove throw UnsupportedOperationException.
      return (Collections.unmodifiableList(values)).iterator();
   }

   public void sort() {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76596));
      }
      // Uses Integer natural order; a null element makes the sort throw NullPointerException.
      Collections.sort(values);
   }

   public void reverse() {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76596));
      }
      Collections.reverse(values);
   }

   /**
    * Adds the values of the given list that are not yet present.
    */
   public void addAll(IntList il) {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76546));
      }
      // Membership is checked with equals over the growing list, so values repeated within il are
      // added once, while duplicates already in this list stay; for example [1,2] merged with
      // [2,3,3] gives [1,2,3].
      for(int i = 0; i < il.size(); i++) {
         Integer value = (il.get(i));
         if(values.contains(value) == false) {
            values.add(value);
         }
      }
   }

   public int[] toIntArray() {
      int[] array = new int[values.size()];
      for(int i = 0; i < values.size(); i++) {
         // Null elements come out as 0 through getInt.
         array[i] = getInt(i);
      }
      return array;
   }
   
   public ArrayList toList() {
      // Returns the backing list, not a copy.
      return values;
   }
   
   public void makeImmutable() {
      immutable = true;
   }
}
