/*
 * Carries a message, an int code and three RecipientAddress arrays, each set and read through its
 * own accessor after construction. Until set, the code is 0 and the arrays are null.
 */
package com.bridalix.survey.util;

/**
 * Exception carrying a code and three groups of addresses.
 */
public class ValidationException extends com.bridalix.survey.exception.SurveyException {
   private Throwable cause = null;
   private int code;
   /**
    * Package-private, so classes in this package can read or assign these directly; the setters
    * store the given arrays without copying them.
    */
   RecipientAddress[] primary;
   RecipientAddress[] secondary;
   RecipientAddress[] tertiary;
   
   public void setPrimary(RecipientAddress[] primary) {
      this.primary = primary;
   }
   
   public void setSecondary(RecipientAddress[] secondary) {
      this.secondary = secondary;
   }
   
   public void setTertiary(RecipientAddress[] tertiary) {
      this.tertiary = tertiary;
   }

   public RecipientAddress[] getPrimary() {
      return primary;
   }

   public RecipientAddress[] getSecondary() {
      return secondary;
   }

   public RecipientAddress[] getTertiary() {
      return tertiary;
   }
   
   public void setCode(int code) {
      this.code = code;
   }
   
   public int getCode() {
      return code;
   }
   
   public ValidationException(String message) {
      super(message);
   }

}
