package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import errors.SurveyException;
import app.survey.store.NameLookup;
import strings.StringTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Caches names by type and id, and ids by name.
 */
public class LookupCache 
{
	/**
	 * Caches the name for the given type and id.
	 */
	public static void store(int type, long key, String data)
	{
		// Type 0 is never cached. Types 10 and 11 are stored under type 3, so the three types
		// share one id space.
		if ((type == 0)) return;
		// types 10 and 11 share the entries of type 3
		if (type == 10 || type == 11)
		{
			type = 3;
		}
		CacheRegistry.putString(type, key, data);
	}	
	
	public static String lookup(int type, long key)
	{
		if (type == 10 || type == 11)
		{
			type = 3;
		}
		if ((type == 0)) 
			return null;
		String data = CacheRegistry.getString(type, key);
		// On a miss, or after a failed database read that was only logged, the result is null.
		// Null results are not cached, so each miss queries again.
		if (data == null)
		{
			NameLookup lookup = new NameLookup();
			try
			{
				data = lookup.getNameById(type, key);
			}
			catch (Exception e)
			{
				Utilities.logException(null, e, 
					StringTable.getString(209548) + type + StringTable.getString(-1354) + key);
			}
			if (data == null)
				return null;
			CacheRegistry.putString(type, key, data);
		}
		return data;
	}
	

	/**
	 * Same as lookup, for a boxed id.
	 */
	public static String lookupBoxed(int type, Long key)
	{
		// key must not be null.
		return lookup(type, key.longValue());
	}
	
	
	public static void remove(int type, long key)
	{
		if (type == 10 || type == 11)
		{
			type = 3;
		}
		if ((type == 0)) return;
		CacheRegistry.removeString(type, key);		
	}

	public static void evict(String name)
	{
		CacheRegistry.removeCounter(name);
	}
	
	/**
	 * Update the name <> id cache.
	 * @param val
	 * @param name
	 */
	public static void storeName(long val, String name)
	{
		if (Utilities.isNullOrEmpty(name)) return;
		CacheRegistry.putCounter(name, val);
	}

	/**
	 * Finds the id for a name, loading and caching it if it is not cached.
	 * @param name
	 * @return the id, or -1 if none is found
	 */
	public static long findId(String name)
	{
		if (Utilities.isNullOrEmpty(name)) return -1;
		long id = CacheRegistry.getCounter(name);
		// A negative counter means the name is not cached. If the database read throws, id keeps
		// that negative value and -1 is returned.
		if (id >= 0)
			return id;
		NameLookup lookup = new NameLookup();
		try
		{
			id = lookup.getIdByName(name);
		}
		catch (Exception e)
		{
			Utilities.logException(null, e, StringTable.getString(209461) + name);
		}
		if (id < 0)
			return -1;
		CacheRegistry.putCounter(name, id);
		return id;
	}
	
	private static final Logger LOG = Logger.getLogger(StringTable.getString(1698));
	
	/**
	 * Loads all names and ids into the cache.
	 * 
	 * <p>This is called automatically at the class load.
	 */
	public static void preload()
		throws SurveyException
	{
		try
		{
			NameLookup lookup = new NameLookup();
			ArrayList completes = new ArrayList(16);
			// Types 3 to 15 are read below, so completes must hold at least 16 entries after
			// importRecords. The 16 passed to the constructor is only the initial capacity.
			completes.add(0, null);
			HashMap countes = new HashMap();
			lookup.importRecords(completes, countes);
			for (int i = 3; i < 16; i++)
			{
				HashMap nameBatch = (HashMap)completes.get(i);
				if (nameBatch != null)
				{
					Iterator keys = nameBatch.keySet().iterator();
					while (keys.hasNext())
					{
						Long id = (Long)keys.next();
						String name = (String)nameBatch.get(id);
						CacheRegistry.putString(
							i, id.longValue(), name);
					}
				}
			}
			Iterator mapped = countes.keySet().iterator();
			String key = null;
			while (mapped.hasNext())
			{
				key = (String)mapped.next();
				CacheRegistry.putCounter(key, 
					((Long)countes.get(key)).longValue());
			}
			return;
		}
		catch (SurveyException oi)
		{
			String err = StringTable.getString(207609);
			oi.appendDetail(err);
			throw oi;
		}
	}	
	
	// Fills the cache when the class is loaded.
	static
	{
		try
		{
			preload();
			LOG.info(StringTable.getString(207510));
		}
		catch (SurveyException oi)
		{
			String err = StringTable.getString(207558);
			// A failed preload is logged with severity 1, and the class still loads with an empty
			// cache that fills on demand.
			oi.setSeverity(1);
			Utilities.logException(null, oi, err);
		}
	}
	
}
