package com.bridalix.survey.business;

import java.util.HashMap;

/**
 * This class is a lookup table for piping details objects by name.
 */
public class PipingDetailsMap
{
  HashMap byName;
  
  public PipingDetailsMap()
  {
    byName = new HashMap();
  }
  
  public void put(PipingDetails pipingDetails)
  {
    // Keyed by piping name, so a second object with the same name replaces the first.
    byName.put(pipingDetails.getPipingName(), pipingDetails);
  }
  
  public PipingDetails getByName(String pipingName)
  {
    return (PipingDetails)byName.get(pipingName);
  }
  
  public boolean isEmpty()
  {
    return byName.isEmpty();
  }
  
  public int size()
  {
    return byName.size();
  }
  
  public boolean hasName(String pipingName)
  {
    return byName.containsKey(pipingName);
  }
  
  public Object removeByName(String name)
  {
    return byName.remove(name);
  }
  
  public void clear()
  {
    byName.clear();
  }
  
  public PipingDetails[] toArray2()
  {
    // The order follows the HashMap and is not stable between calls.
    return (PipingDetails[])byName.values().toArray(new PipingDetails[byName.size()]);
  }
  
  /**
   * Removes a piping details object from the map by its ID.
   * This method removes the first found match.
   * @param id  the ID of the item to be removed.
   */
  public void removeById(long id)
  {
    // Iterates over a snapshot array, so removing from the map does not disturb the loop.
    PipingDetails[] pips = toArray2();
    for (int i=0; i<pips.length; i++)
    {
      PipingDetails pip = pips[i];
      if (id == pip.getPipingId())
      {
        removeByName(pip.getPipingName());
        break;
      }
    }
  }
}
