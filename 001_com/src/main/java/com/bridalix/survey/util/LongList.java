/*
 * Holds Long values in an ArrayList with add, set, get, remove, sort and reverse, and converts
 * them to a primitive array or a separator-joined string. There is no immutable flag here, and
 * iterator and toList both give direct access to the backing list.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import strings.StringTable;

/**
 *  Convenient richer array of Longs.
 */
public class LongList implements Cloneable {
   private ArrayList values;
    
   /**
    * capacity only sizes the initial ArrayList; the list still grows past it.
    */
   public LongList(int capacity) {
      values = new ArrayList(capacity);
   }

   public LongList() {
      values = new ArrayList();
   }
   
   /**
    * Returns a copy holding its own list of values.
    */
   public Object clone() throws CloneNotSupportedException {
      LongList cl = (LongList)super.clone();
      if(values != null) {
         ArrayList clist = new ArrayList(values.size());    
         for(int i = 0; i < values.size(); i++) {
            Long o = (Long)values.get(i);
            clist.add(new Long(o.longValue()));
         }

         cl.values = clist;
      }
      return cl;
   }

   public void add(Long value) {
      values.add(value);
   }
    
   public void set(int i, Long value) {
      values.set(i, value);
   }
      
   public Long get(int i) {
      return (Long)values.get(i);
   }
    
   public boolean isEmpty() {
      return values.isEmpty();
   }
   
   public int size() {
      return values.size();
   }

   public Iterator iterator() {
      // The iterator's remove changes this list.
      return values.iterator();
   }

   public ArrayList toList() {
      return values;
   }
   
   public void sort() {
      Collections.sort(values);
   }

   public void reverse() {
      Collections.reverse(values);
   }

   public String toString() {
      // The separator goes only between values, so [1,2,3] gives 1, sep, 2, sep, 3 and an empty
      // list gives "".
      String str = "";
      for(int i = 0; i < size(); i++) {
         // Auto-unboxing throws NullPointerException if a null element was added.
         long value = get(i);
         str += value;
         
         if(i < size()-1) {
             str += StringTable.get(4158);
         }
      }
      
      return str;
   }
   
   public long[] toArray() {
       long[] a = null;
       if(values == null) {
           return a;
       }
       
       a = new long[values.size()];
       for(int i = 0; i < values.size(); i++) {
           Long l = (Long)values.get(i);
           a[i] = l.longValue();
       }
       
       return a;
   }

   public void remove(Long value) {
      // With a Long argument this calls ArrayList.remove(Object), which removes the first equal
      // element, not the element at an index.
      values.remove(value);
   }
}
