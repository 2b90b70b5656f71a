/*
 * Stores pairs of doubles as two parallel lists, where index i in both lists forms pair i. addPair
 * appends one boxed value to each list, which keeps them the same length, and the getters unbox by
 * index. clone gives the copy its own lists, and format writes every pair after a caller-given
 * separator.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;

import strings.StringTable;

/**
 * A convenient array of pairs of doubles.
 */
public class DoublePairList implements Cloneable {
   public static final double MAX_DOUBLE = Double.MAX_VALUE;
   /**
    * Double.MIN_VALUE is the smallest positive double, not the most negative one.
    */
   public static final double MIN_DOUBLE = Double.MIN_VALUE;
   
   /**
    * first and second are read in step: size() and format() loop over first alone, so both lists
    * must only grow together through addPair.
    */
   private ArrayList first = new ArrayList();
   private ArrayList second = new ArrayList();
    
   /**
    * Returns a copy holding its own lists of values.
    */
   public Object clone() throws CloneNotSupportedException {
      // super.clone copies the list references, so the two branches below give the copy new lists;
      // adding pairs to the copy then leaves the original's size unchanged.
      DoublePairList cl = (DoublePairList)super.clone();
      if(first != null) {
         ArrayList clist = new ArrayList(first.size());    
         for(int i = 0; i < first.size(); i++) {
            Double o = (Double)first.get(i);
            clist.add(new Double(o.doubleValue()));
         }

         cl.first = clist;
      }
      if(second != null) {
         ArrayList clist = new ArrayList(second.size());    
         for(int i = 0; i < second.size(); i++) {
            Double o = (Double)second.get(i);
            clist.add(new Double(o.doubleValue()));
         }

         cl.second = clist;
      }
      return cl;
   }

   public void addPair(double firstDimension, double secondDimension) {
      first.add(new Double(firstDimension));
      second.add(new Double(secondDimension));
   }

   public double getFirst(int i) {
      // ArrayList.get throws IndexOutOfBoundsException when i is outside 0 to size()-1.
      Double o = (Double)first.get(i);
      return (o == null) ? 0 : o.doubleValue();
   }
   
   public double getSecond(int i) {
      Double o = (Double)second.get(i);
      return (o == null) ? 0 : o.doubleValue();
   }
   
   public boolean isEmpty() {
      return (first.isEmpty() && second.isEmpty());
   }
   
   public int size() {
      return first.size();
   }

   public String toString() {
       return format(StringTable.get(1594));
   }

   /**
    * @param separator text written before each pair
    */
   public String format(String separator) {
       StringBuffer sb = new StringBuffer();
       // Each pair is written as the separator, then table strings around and between a and b;
       // second.get(i) relies on both lists having the same length.
       for(int i = 0; i < first.size(); i++) {
          sb.append(separator);
          Double a = (Double)first.get(i);
          Double b = (Double)second.get(i);
          sb.append(StringTable.get(186519));
          sb.append(a).append(StringTable.get(186523)).append(b); 
          sb.append(StringTable.get(186521));
       }
       return sb.toString();
   }
}
