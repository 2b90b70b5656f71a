/*
 * Keeps an ordered list of PipingString items in an ArrayList; the index-based add, insert, set,
 * remove and get calls pass straight to that list. clone gives the copy its own list in which each
 * non-null item is rebuilt from its string form, so the copy does not share item objects with the
 * original. sameAs and toStringList walk the items in index order.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class contains a list of PipingString objects
 */
public class PipingStringList implements Cloneable
{
  private ArrayList items;
  
  public PipingStringList(int initialCapacity)
  {
    items = new ArrayList(initialCapacity);
  }
  
  public PipingStringList()
  {
    items = new ArrayList();
  }
  
  /**
   * super.clone alone would leave both objects sharing one ArrayList, so the copy gets a new list
   * of the same size; null slots stay null so every item keeps its index.
   */
  public Object clone() throws CloneNotSupportedException
  {
    PipingStringList clone = (PipingStringList)super.clone();
    
    if (items != null)
    {
      ArrayList clonedItems = new ArrayList(items.size());
      
      for (int i=0; i<items.size(); i++)
      {
        PipingString item = (PipingString)items.get(i);
        
        if (item != null)
        {
          clonedItems.add(new PipingString(item.toString()));
        }
        else clonedItems.add(null);
      }
      
      clone.items = clonedItems;
    }
    
    return clone;
  }
  
  public boolean contains(PipingString pipingString)
  {
    return items.contains(pipingString);
  }
  
  public void add(PipingString pipingString)
  {
    items.add(pipingString);
  }
  
  public void insert(int index, PipingString pipingString)
  {
    items.add(index, pipingString);
  }
  
  /**
   * Appends the other list's item references in their order, so both lists then hold the same
   * PipingString objects rather than copies.
   */
  public void addAll(PipingStringList pipingStringList)
  {
    items.addAll(pipingStringList.items);
  }
  
  public void set(int index, PipingString pipingString)
  {
    items.set(index, pipingString);
  }
  
  public void remove(int index)
  {
    items.remove(index);
  }
  
  public PipingString get(int index)
  {
    return (PipingString)items.get(index);
  }
  
  public boolean isEmpty()
  {
    return items.isEmpty();
  }
  
  /**
   * Returns false for a null argument or a different size; otherwise it compares items pair by
   * pair at the same index with PipingString.areEqual and returns false at the first pair that
   * fails.
   */
  public boolean sameAs(PipingStringList pipingStringList)
  {
    if (pipingStringList == null) return false;
    
    if (pipingStringList.size() != size()) return false;
    
    for (int i=0; i<items.size(); i++)
    {
      if (!PipingString.areEqual(get(i), pipingStringList.get(i))) return false;
    }
    
    return true;
  }
  
  public int size()
  {
    return items.size();
  }
  
  public Iterator iterator()
  {
    return items.iterator();
  }
  
  /**
   * Builds a new ArrayList of the same length, turning each item into a string through
   * PipingString.asString, one entry per item in order.
   */
  public ArrayList toStringList()
  {
    ArrayList result = new ArrayList(items.size());
    
    for (int i=0; i<items.size(); i++)
    {
      result.add(PipingString.asString((PipingString)items.get(i)));
    }
    
    return result;
  }
}
