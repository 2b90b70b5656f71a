/*
 * Holds a named invitee list as a plain bean: an id, a name, the invitees kept as one string, and
 * a sort flag. A new list is named "New invitee list", has an empty invitees string and has
 * sorting on.
 */
package com.bridalix.survey.plugin.api;

public class InviteeList
{
  private long inviteeListId;
  private String name;
  private String invitees;
  private boolean sortOn;

  public InviteeList() {
    name = "New invitee list";
    invitees = "";
    sortOn = true;
  }

  /**
   * Runs the no-argument constructor first, so the invitees and sort flag keep their defaults and
   * only the name changes.
   */
  public InviteeList(String name) {
    this();
    this.name = name;
  }

  protected void setInviteeListId(long inviteeListId) {
    this.inviteeListId = inviteeListId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setInvitees(String invitees) {
    this.invitees = invitees;
  }

  public void setSortOn(boolean sortOn) {
    this.sortOn = sortOn;
  }

  public long getInviteeListId() {
    return inviteeListId;
  }

  public String getName() {
    return name;
  }

  public String getInvitees() {
    return invitees;
  }

  public boolean getSortOn() {
    return sortOn;
  }
}
