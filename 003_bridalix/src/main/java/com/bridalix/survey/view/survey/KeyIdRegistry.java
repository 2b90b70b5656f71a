/*
 * Assigns each distinct string key a stable integer id. A key's first idFor call increments count
 * and stores the result, so ids start at 1 unless setCount has moved the counter.
 */
package com.bridalix.survey.view.survey;

import java.util.HashMap;

public class KeyIdRegistry
{
   private HashMap idsByKey;
   private int count;
   
   public KeyIdRegistry()
   {
      this.idsByKey = new HashMap();
      this.count = 0;
   }
   
   public int idFor(String key)
   {
      if(this.idsByKey.containsKey(key)) {
         return ((Integer)this.idsByKey.get(key)).intValue();
      } else {
         this.idsByKey.put(key, new Integer(++this.count));
         return this.count;
      }
   }

   public int getCount()
   {
      return count;
   }

   public void setCount(int count)
   {
      this.count = count;
   }
}
