/*
 * Collects output lines into one newline-terminated buffer and keeps the id given with each line,
 * so callers can ask whether an id was already written.
 */
package com.bridalix.survey.view.survey;

import java.util.ArrayList;

public class TextAccumulator {

   private ArrayList entries = new ArrayList();

   private StringBuffer text = new StringBuffer();

   public boolean contains(String id) {
      return entries.contains(id);
   }

   public void addLine(String id, String output) {
      text.append(output).append("\n"); //$NON-NLS-1$
      entries.add(id);

   }

   public StringBuffer getText() {
      return text;
   }
}
