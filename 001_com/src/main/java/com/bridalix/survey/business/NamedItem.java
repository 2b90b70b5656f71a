/*
 * Pairs a long id with a name and a description. The name and description start as empty strings
 * and the id as 0, and the setters take any value, null included.
 */
package com.bridalix.survey.business;

public class NamedItem {

  private String name = "";
  private String description = "";
  private long id;

  public NamedItem() {
  }

  public void setName(String theName) {
    name = theName;
  }

  public void setDescription(String theDescription) {
    description = theDescription;
  }

  public void setId(long theId) {
    id = theId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public long getId() {
    return id;
  }
}
