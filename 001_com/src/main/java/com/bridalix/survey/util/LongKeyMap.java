/*
 * Wraps a HashMap whose keys are Long objects boxed from the long arguments, so callers can pass
 * primitives to put, get, containsKey and remove. keySet, values and getMap expose the backing
 * map's views and the map itself.
 */
package com.bridalix.survey.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Map keyed by primitive long values.
 */
public class LongKeyMap {
   private HashMap map;

   /**
    * Constructor
    */
   public LongKeyMap() {
      map = new HashMap();
   }

   /**
    * Constructor
    */
   public LongKeyMap(int capacity) {
      map = new HashMap(capacity);
   }

   public void put(long key, Object value) {
      // Keys match by value through Long.equals, so put(5, a) followed by get(5) finds a even
      // though each call boxes a new Long.
      map.put(new Long(key), value);
   }

   public Object get(long key) {
      return map.get(new Long(key));
   }

   public boolean isEmpty() {
      return map.isEmpty();
   }

   public int size() {
      return map.size();
   }

   public boolean containsKey(long key) {
      return map.containsKey(new Long(key));
   }

   public Object remove(long key) {
      return map.remove(new Long(key));
   }

   public void clear() {
      map.clear();
   }

   public Set keySet() {
      // The set holds Long keys and is backed by the map.
      return map.keySet();
   }

   public Collection values() {
      return map.values();
   }

   /**
    * Returns the backing map.
    */
   public HashMap getMap() {
      // Changes made to the returned map change this object.
      return map;
   }
}
