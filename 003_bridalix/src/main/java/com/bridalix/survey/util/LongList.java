/*
 * Keeps an ordered, growable list of Long identifiers with helpers that parse ids out of strings
 * and convert to a primitive long array. Parsing methods skip tokens that are not numbers instead
 * of failing, and membership tests compare by numeric value.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Description: Contains a list of Long values of identifiers.
 */
public class LongList implements Cloneable
{

	private ArrayList ids;
	
	public LongList(int size)
	{
		ids = new ArrayList(size);
	}
	
	public LongList()
	{
		this.ids = new ArrayList();
	}

    /**
     * @return
     * @throws java.lang.CloneNotSupportedException
     * @see java.lang.Object#clone()
     */
   @Override
   public Object clone() throws CloneNotSupportedException {
     // super.clone copies only the field reference, so a new list filled with fresh Long objects
     // is built to keep the clone independent of this list.
     LongList cloned = (LongList)super.clone();
     
	   if (ids != null)
	   {
		   ArrayList newList = new ArrayList(ids.size());
		   for (int i = 0; i < ids.size(); i++)
		   {
			   Long id = (Long) ids.get(i);
			   newList.add(new Long(id.longValue()));
		   }
     
		   cloned.ids = newList;
     }
     
     return cloned;
   }

	public void add(Long id)
	{
		ids.add(id);
	}
	
	public void addDelimited(String delimitedIds, String delimiters)
	{
		// Null or empty input, or null or empty delimiters, adds nothing.
		if (Utilities.isNullOrEmpty(delimitedIds) || Utilities.isNullOrEmpty(delimiters))
		{
			return;
		}
		// The delimiters string is a regular expression for split; for example "1, 2,x" with ","
		// yields "1", " 2", "x", which after trimming adds 1 and 2 and skips x.
		String[] listValues = delimitedIds.split(delimiters);
		for (int i = 0; i < listValues.length; i++)
		{
			try
			{
				ids.add(new Long(listValues[i].trim()));
			}
			catch (NumberFormatException e) {
	            //ignore
			}
		}			
	}
	
	public void addAllParsed(String[] ids, String pattern)
	{
		if (ids == null || ids.length == 0)
		{
			return;
		}
		for (int i = 0; i < ids.length; i++)
		{
			try
			{
				// Each element is trimmed first; a null element or one that is not a whole number
				// in long range is skipped.
				this.ids.add(new Long(ids[i].trim()));
			}
			catch (NumberFormatException e) {
	            //ignore
			}
		}			
	}

	/**
	 * contains scans the whole list, so each call costs time linear in the list size.
	 */
	public void addIfAbsent(Long id)
	{
		if (!contains(id))
		{
			add(id);
		}
	}
	
	public void set(int index, Long id)
	{
		ids.set(index, id);
	}
	
	public Long get(int i)
	{
		return (Long)ids.get(i);
	}
	
	public boolean isEmpty()
	{
		return ids.isEmpty();
	}
	
	public int size()
	{
		return ids.size();
	}
	
	public Iterator iterator()
	{
		return ids.iterator();
	}
	
	public ArrayList getList()
	{
		return ids;
	}
	
	public void sort()
	{
		// Sorts ascending by numeric value in place.
		Collections.sort(ids);
	}
	
	public void reverse()
	{
		Collections.reverse(ids);
	}
	
	@Override
	public String toString()
	{
		String retVal = "";
		for (int i = 0; i < size(); i++)
		{
			// For ids 3 and 7 this builds "3, 7"; an empty list gives "".
			retVal += get(i).longValue();
			if (i < size() - 1)
			{
				retVal += ", ";
			}
		}
		return retVal;
	}
	
	public long[] toArray()
	{
		return toLongArray();
	}

	public long[] toLongArray()
	{
		long ret[] = null;
		if (ids == null)
		{
			return ret;
		}
		ret = new long[ids.size()];
		for (int i= 0; i < ids.size(); i++)
		{
			ret[i] = ((Long)ids.get(i)).longValue();
		}
		return ret;
	}
	
	/**
	 * Removes a single occurrence of this object from the internal list
	 * 
	 * @param id
	 * 	Long
	 */
	public void removeValue(Long id)
	{
		// Removes by equals on the Long object, only the first match; remove(int) below removes by
		// position instead.
		ids.remove(id);
	}

	public void remove(int i)
	{
		ids.remove(i);
	}

	/**
	 * Returns true if object is contained in list
	 */
	public boolean contains(Long id)
	{
		if (ids == null)
		{
			return false;
		}
		for (int i = 0; i < ids.size(); i++)
		{
			Long containedId = (Long)ids.get(i);
			// Null entries are skipped and values compared as longs, so the id argument itself
			// must not be null.
			if (containedId != null && containedId.longValue() == id.longValue())
			{
				return true;
			}
		}
		return false;
	}
}
