/*
 * Keeps a menu's items in order in a raw ArrayList and gives index-based add, insert, replace,
 * read and remove, with get casting each element back to MenuItem. Clone gives a copy whose list
 * and items are all new objects, so editing the copy leaves the original menu's items untouched.
 */
package app.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The contents of a menu.
 */
public class MenuItemList implements Cloneable
{
  private ArrayList items = new ArrayList();

  public void add(MenuItem item)
  {
    items.add(item);
  }
  
  public void insert(MenuItem item, int index)
  {
    // Later items shift up by one; an index equal to size() appends, while a larger or negative
    // one throws IndexOutOfBoundsException.
    items.add(index, item);
  }
  
  public void set(int index, MenuItem item)
  {
    items.set(index, item);
  }
  
  public MenuItem get(int index)
  {
    return (MenuItem) items.get(index);
  }
    
  public boolean isEmpty()
  {
    return items.isEmpty();
  }
    
  public int size()
  {
    return items.size();
  }

  public Iterator iterator()
  {
    return items.iterator();
  }
  
  public void reverse()
  {
    Collections.reverse(items);
  }
  
  public void clear()
  {
    items.clear();
  }

  public void remove(int index)
  {
    items.remove(index);
  }

  /**
   * Clones this list together with each of its items.
   */
  public Object clone() throws CloneNotSupportedException
  {
    MenuItemList other = (MenuItemList) super.clone();
    if (items == null)
      return null;

    ArrayList itemsCopy = (ArrayList) items.clone();
    for (int i = 0; i < itemsCopy.size(); i++) {
      // Each slot is overwritten with a clone of the original's item, so a null element would
      // throw NullPointerException here.
      itemsCopy.set(i, (MenuItem) ((MenuItem) items.get(i)).clone());
    }

    other.items = itemsCopy;

    return other;
  }
}
