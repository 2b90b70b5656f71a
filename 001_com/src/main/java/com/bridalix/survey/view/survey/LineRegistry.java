/*
 * Collects text lines in one buffer, each followed by a separator from the string table, and
 * records each line's key so callers can test whether that key was added.
 */
package com.bridalix.survey.view.survey;

import strings.StringTable;

import java.util.ArrayList;

/**
 * A class containing a {@code StringBuffer}.
 */
public class LineRegistry {
  
  private ArrayList keys = new ArrayList(); 
  
  private StringBuffer buffer = new StringBuffer();
  
  public LineRegistry() {
  }
  
  public boolean containsKey(String key) {
    return keys.contains(key);
  }
  
  public void appendLine(String key, String str) {
    buffer.append(str).append(StringTable.get(68806));
    // Duplicate keys are still added, since this method never checks containsKey.
    keys.add(key);
  }

  public StringBuffer getBuffer() {
    return buffer;
  }
}
