/*
 * Wraps a raw HashMap of String keys to String values behind typed accessors, and makes clone give
 * a copy whose map is a new HashMap with the same entries. Puts and removes on the copy therefore
 * never reach the original. keySet, values and getMap hand out the live map and its views.
 */
package com.bridalix.survey.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class CloneableStringMap implements Cloneable {
	
	private HashMap map = new HashMap();
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		CloneableStringMap n = (CloneableStringMap) super.clone();
		if (map != null)
		{
			HashMap hmN = new HashMap(map.size());
			Set keys = map.keySet();
			for (Object _key : keys)
			{
				// The casts assume every key and value is a String, which holds as long as entries
				// only come in through put.
				String key = (String) _key;
				String val = (String)map.get(key);
				hmN.put(key, val);
			}
			
			n.map = hmN;
		}
		
		return n;
	}

	public void put(String key, String value) { map.put(key, value); }
	public String get(String key) { return (String)map.get(key); }
	public boolean isEmpty() { return map.isEmpty(); }
	public int size() { return map.size(); }
	public boolean containsKey(String key) { return map.containsKey(key); }
	public String remove(String key) { return (String)map.remove(key); }
	public void clear() { map.clear(); }
	public Set keySet() { return map.keySet(); }
	public Collection values() { return map.values(); }
	public HashMap getMap() { return map; }

}
