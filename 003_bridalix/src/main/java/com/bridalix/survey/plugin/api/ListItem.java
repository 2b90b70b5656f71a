/*
 * Pairs a numeric item id with a name. The constructor is protected, so only this package or
 * subclasses create items, but both values can be changed publicly.
 */
package com.bridalix.survey.plugin.api;

public class ListItem
{
  private long itemId;
  private String itemName;

  protected ListItem(long itemId, String itemName) {
    setItemId(itemId);
    setItemName(itemName);
  }

  public void setItemId(long itemId) {
    this.itemId = itemId;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public long getItemId() {
    return itemId;
  }

  public String getItemName() {
    return itemName;
  }
}
