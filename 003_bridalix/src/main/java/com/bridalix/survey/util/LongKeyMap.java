/*
 * Wraps a raw HashMap so callers can use primitive long keys; each method boxes the key into a
 * Long before delegating, so entries match by numeric value. Values are untyped Objects that
 * callers cast when reading.
 */
package com.bridalix.survey.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Map wrapper where keys are Long objects.
 */
@SuppressWarnings("unchecked")
public class LongKeyMap
{
	private HashMap map;
	
	public LongKeyMap()
	{
		map = new HashMap();
	}
	
	public LongKeyMap(int size)
	{
		map = new HashMap(size);
	}

	public void put(long longKey, Object value)
	{
		map.put(new Long(longKey), value);
	}
	
	public Object get(long longKey)
	{
		return map.get(new Long(longKey));
	}
	
	public boolean isEmpty()
	{
		return map.isEmpty();
	}
	
	public int size()
	{
		return map.size();
	}
	
	public boolean containsKey(long key)
	{
		return map.containsKey(new Long(key));
	}
	
	public Object remove(long key)
	{
		return map.remove(new Long(key));
	}
	
	public void clear()
	{
		map.clear();
	}
	
	/** A new map holding the same entries; the values are shared. */
	public LongKeyMap copy()
	{
		LongKeyMap copy = new LongKeyMap(map.size());
		copy.map.putAll(map);
		return copy;
	}

	/**
	 * The returned set is the backing map's key view and holds Long objects, not primitives.
	 */
	public Set keySet()
	{
		return map.keySet();
	}
	
	public Collection values()
	{
		return map.values();
	}
	
	/**
	 * Hands out the live backing map, so changes made through it show up in this wrapper and in
	 * any later keySet or values view.
	 */
	public HashMap getMap()
	{
		return map;
	}
}
