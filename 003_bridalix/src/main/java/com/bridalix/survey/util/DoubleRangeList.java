/*
 * Names the pairs of DoublePairList as ranges: the first value of pair i is its start and the
 * second its end, and each of the two getter pairs here reads the same value.
 */
package com.bridalix.survey.util;

/**
 * The intervals of a numeric report: ranges of doubles, start and end. The pair list of 001
 * under the names 003 uses.
 */
public class DoubleRangeList extends DoublePairList {

   public void addRange(double start, double end) {
      addPair(start, end);
   }

   public double getStart(int i) {
      return getFirst(i);
   }

   public double getEnd(int i) {
      return getSecond(i);
   }

   public double getRangeStart(int i) {
      return getFirst(i);
   }

   public double getRangeEnd(int i) {
      return getSecond(i);
   }
}
