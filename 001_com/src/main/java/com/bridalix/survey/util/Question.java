/*
 * Holds a question's kind, name, optional description and optional choice array, all settable
 * after construction. The kind constants are distinct bits (1, 2, 4), so they can be combined with
 * | and tested with &, and NONE is 0.
 */
package com.bridalix.survey.util;

/**
 * Holds a kind, a name, a description and optional choices.
 */ 
public class Question {
   public static final int NONE = 0;
   public static final int REQUIRED = 0x01;
   public static final int OPTIONAL = 0x02;
   public static final int HIDDEN = 0x04;
   private int kind;
   private String name;
   private String description;
   /**
    * Stored as passed in; it stays null when the two-argument constructor is used.
    */
   private String[] choices;

   public Question(int kind, String name) {
      this.kind = kind;
      this.name = name;
   }

   public Question(int kind, String name, String[] choices) {
      this.kind = kind;
      this.name = name;
      this.choices = choices;
   }

   public String[] getChoices() {
      return choices;
   }

   public void setChoices(String[] choices) {
      this.choices = choices;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public int getKind() {
      return kind;
   }

   public void setKind(int kind) {
      this.kind = kind;
   }
}
