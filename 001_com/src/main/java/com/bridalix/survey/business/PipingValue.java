/*
 * Holds one value for a piping string as a string, a long or a double, and type records which
 * setter ran last. Long.MIN_VALUE and Double.MIN_VALUE act as the unset markers for the numeric
 * fields, and both asString and isEmpty test for them. When the value is disabled, asString
 * ignores the type and returns the string value. A PipingString can be attached alongside the
 * value, but neither conversion method reads it.
 */
package com.bridalix.survey.business;

/**
 * Arvo korvausmerkkijonossa.
 */
public class PipingValue {

   public static final int TYPE_NONE = 0;

   public static final int TYPE_STRING = 1;

   public static final int TYPE_LONG = 2;

   public static final int TYPE_DOUBLE = 3;

   /** Arvo. */
   private long longValue;

   /**
    * The unset marker Double.MIN_VALUE is the smallest positive double, not the most negative one,
    * so 0.0 and negative values count as set.
    */
   private double doubleValue;

   /** Arvon tyyppi, oletusarvoisesti ei ole olemassa. */
   private int type = TYPE_NONE;

   /** Kentän arvo merkkijonona. */
   private String stringValue;

   /** Korvausmerkkijono. */
   private PipingString pipingString;

   /** Onko korvauskenttä otettu käyttöön. */
   private boolean enabled;

   /** Konstruktori. */
   public PipingValue() {
      super();
      this.enabled = true;
      this.longValue = Long.MIN_VALUE;
      this.doubleValue = Double.MIN_VALUE;
   }

   /**
    * Type becomes TYPE_STRING, and both numeric fields start at their unset markers.
    */
   public PipingValue(String value) {
      super();
      this.setStringValue(value);
      this.enabled = true;
      this.longValue = Long.MIN_VALUE;
      this.doubleValue = Double.MIN_VALUE;
   }

   public PipingValue(long value) {
      super();
      this.setLongValue(value);
      this.enabled = true;
      this.doubleValue = Double.MIN_VALUE;
   }

   /**
    * longValue keeps the Java default of 0 here rather than Long.MIN_VALUE.
    */
   public PipingValue(double value) {
      super();
      this.setDoubleValue(value);
      this.enabled = true;
   }

   /** Aseta long-arvon. */
   public void setLongValue(long value) {
      this.longValue = value;
      this.type = TYPE_LONG;
   }

   /** Aseta merkkijonoarvo. */
   public void setStringValue(String value) {
      // Each setter also switches the type, so calling setStringValue after setLongValue makes
      // asString report the string and not the number.
      this.stringValue = value;
      this.type = TYPE_STRING;
   }

   /** Asettaa double-arvon. */
   public void setDoubleValue(double value) {
      this.doubleValue = value;
      this.type = TYPE_DOUBLE;
   }

   /**
    * Aseta, onko korvauskenttä käytössä. Jos korvauskenttää ei käytetä, tulee
    * sen arvoksi merkkijonoarvo.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /** Aseta korvausmerkkijono. */
   public void setPipingString(PipingString ps) {
      this.pipingString = ps;
   }

   /**
    * Changes only the tag and leaves the stored values alone; e.g. TYPE_LONG on a value built from
    * a string still yields that string, because longValue stays at Long.MIN_VALUE.
    */
   public void setType(int type) {
      this.type = type;
   }

   /** Palauttaa arvon tyypin. */
   public int getType() {
      return this.type;
   }

   /** Palauttaa arvon. */
   public long getLongValue() {
      return this.longValue;
   }

   /** Palauttaa merkkijonoarvon. */
   public String getStringValue() {
      return this.stringValue;
   }

   /** Palauttaa double-arvon. */
   public double getDoubleValue() {
      return this.doubleValue;
   }

   /** Onko korvauskenttä käytössä. */
   public boolean isEnabled() {
      return this.enabled;
   }

   /** Palauttaa korvausmerkkijonon. */
   public PipingString getPipingString() {
      return this.pipingString;
   }

   /** Palauttaa arvon merkkijonoesityksenä. */
   public String asString() {
      String s = null;

      // A disabled value returns stringValue whatever its type, so a disabled number with no
      // string set gives null.
      if (!this.enabled) {
         s = this.stringValue;
      } else {
         switch (this.type) {
         case TYPE_STRING:
            s = this.stringValue;
            break;
         case TYPE_LONG:
            // Example: new PipingValue(42L) gives "42"; a long still at Long.MIN_VALUE falls back
            // to stringValue, or null.
            s = this.longValue > Long.MIN_VALUE ? "" + this.longValue
                  : this.stringValue != null ? this.stringValue : null;
            break;
         case TYPE_DOUBLE:
            // At the sentinel Double.MIN_VALUE, this falls back to stringValue, which may be
            // null.
            s = this.doubleValue != Double.MIN_VALUE ? "" + this.doubleValue
                  : this.stringValue != null ? this.stringValue : null;
            break;
         default:
            s = this.stringValue;
            break;
         }
      }

      return s;
   }

   /** Onko kelvottoman arvon kapselissa. */
   public boolean isEmpty() {
      boolean empty = false;

      // A string counts as empty when it is null or "", and a number when it equals its unset
      // marker; e.g. new PipingValue("") is empty while new PipingValue(0L) is not.
      switch (this.type) {
      case TYPE_NONE:
         empty = false;
         break;
      case TYPE_STRING:
         empty = this.stringValue == null || this.stringValue.equals("");
         break;
      case TYPE_LONG:
         empty = this.longValue == Long.MIN_VALUE;
         break;
      case TYPE_DOUBLE:
         empty = this.doubleValue == Double.MIN_VALUE;
         break;
      }

      return empty;
   }
}
