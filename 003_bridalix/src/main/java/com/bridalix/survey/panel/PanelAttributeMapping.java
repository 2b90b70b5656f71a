/*
 * Links a panel attribute id to a list of string values, a level and a position, and has its own
 * mapping id. clone returns a copy with an independent values list and its mapping id reset to 0.
 */
package com.bridalix.survey.panel;

import com.bridalix.survey.util.StringList;

public class PanelAttributeMapping implements Cloneable {
   public static final int MAPPING_LEVEL_0 = 0;
   public static final int MAPPING_LEVEL_1 = MAPPING_LEVEL_0 + 1;
   public static final int MAPPING_FLAG_0 = 0x00000000;
   public static final int MAPPING_FLAG_1 = 0x00000001;
   private long mappingId;
   private long attributeId;
   private int level;
   private int position;
   private StringList values;

   public PanelAttributeMapping() {
      values = new StringList();
      // A new mapping starts at level MAPPING_LEVEL_0 and position 0, which is the MAPPING_FLAG_0
      // value, with an empty values list.
      level = MAPPING_LEVEL_0;
      position = MAPPING_FLAG_0;
   }

   public StringList getValues() {
      return values;
   }

   /**
    * The given list is stored as is, not copied, so later edits to it through the caller's
    * reference also show in this mapping.
    */
   public void setValues(StringList newValues) {
      values = newValues;
   }

   public long getAttributeId() {
      return attributeId;
   }

   public void setAttributeId(long newAttributeId) {
      attributeId = newAttributeId;
   }

   public long getMappingId() {
      return mappingId;
   }

   public void setMappingId(long unm) {
      mappingId = unm;
   }


   public int getLevel() {
      return level;
   }

   public void setLevel(int newLevel) {
      level = newLevel;
   }

   public int getPosition() {
      return position;
   }

   public void setPosition(int newPosition) {
      position = newPosition;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      // super.clone is shallow, so the clone gets its own copy of the values list; edits to values
      // through one object do not show in the other.
      PanelAttributeMapping m = (PanelAttributeMapping) super.clone();
      m.values = (StringList) values.clone();

      // The copy does not take the source's mapping id; every other field keeps its copied value.
      m.setMappingId(0L);

      return m;
   }
}
