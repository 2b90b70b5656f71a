/*
 * Wraps an ArrayList of String with contains, add, set, sort and reverse. makeImmutable sets a
 * one-way flag, after which the mutating methods here throw UnsupportedOperationException.
 * iterator is read-only, but toArray returns the backing ArrayList, whose changes are not checked
 * against the flag.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import strings.StringTable;

/**
 *  Convenient richer array of Strings.
 */
public class StringList implements Cloneable {
   private ArrayList values = new ArrayList();
   /**
    * super.clone copies this flag, so the clone of an immutable list stays immutable.
    */
   private boolean immutable;
    
   /**
    * Returns a copy holding its own list of values.
    */
   public Object clone() throws CloneNotSupportedException {
      StringList cl = (StringList)super.clone();
      if(values != null) {
         ArrayList clist = new ArrayList(values.size());    
         for(int i = 0; i < values.size(); i++) {
            String o = (String)values.get(i);
            // Concatenating with "" gives a new String, and a null element becomes the text "null"
            // in the copy.
            clist.add("" + o);
         }

         cl.values = clist;
      }
      return cl;
   }

   public boolean contains(String value) {
      return values.contains(value);
   }
   
   public void add(String value) {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76546));
      }
      values.add(value);
   }

   public void set(int i, String value) {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76654));
      }
      values.set(i, value);
   }
      
   public String get(int i) {
      return (String)values.get(i);
   }
    
   public boolean isEmpty() {
      return values.isEmpty();
   }
   
   public int size() {
      return values.size();
   }

   public void sort() {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76596));
      }
      // Natural String order; a null element makes the sort throw NullPointerException.
      Collections.sort(values);
   }

   public void reverse() {
      if(immutable) {
         throw new UnsupportedOperationException(StringTable.get(76596));
      }
      Collections.reverse(values);
   }

   public Iterator iterator() {
      return (Collections.unmodifiableList(values)).iterator();
   }

   public ArrayList toArray() {
      // Returns the backing list itself, not an array or a copy.
      return values;
   }
   
   public void makeImmutable() {
      immutable = true;
   }
}
