/*
 * Stores an ordered list of long pairs in two parallel lists, where index i of keys and index i of
 * values form one pair. Every adding or setting method writes both lists together so their sizes
 * stay equal. addPair allows duplicates, while addPairIfAbsent runs a linear search first.
 */
package com.bridalix.survey.util;

import strings.StringTable;

import java.util.ArrayList;

public class LongPairList implements Cloneable
{
	//---------------
	// Constructor 
	//---------------

	public LongPairList () 
	{
		this.keys = new ArrayList ();
		this.values = new ArrayList ();
	}

	//----------------------
	// Overriden methods
	//----------------------

	public Object 
	clone ()
   		throws CloneNotSupportedException
	{
		// Object.clone copies only the field references, so without the copies below the clone and
		// the original would share and change the same two lists.
		LongPairList obj = (LongPairList) super.clone ();

		if (this.keys != null)
		{
			ArrayList copiedKeys = new ArrayList (this.keys.size ());
	
			for (int i = 0; i < this.keys.size (); i++)
			{
				Long value = (Long) this.keys.get (i);
				copiedKeys.add (new Long (value.longValue ()));
			}
	
			obj.keys = copiedKeys;
		}

		if (this.values != null)
		{
			ArrayList copiedValues = new ArrayList (this.values.size ());
	
			for (int i = 0; i < this.values.size (); i++)
			{
				Long value = (Long) this.values.get (i);
				copiedValues.add (new Long (value.longValue ()));
			}
	
			obj.values = copiedValues;
		}

		return (obj);
	}

	//---------------
	// Public methods 
	//---------------

	public void 
	addPair (long key, long value) 
	{
		this.keys.add (new Long (key));
		this.values.add (new Long (value));
	}

	public boolean
	addPairIfAbsent (long key, long value)
	{
		// Linear scan, so cost grows with size; returns true only when the exact pair was missing
		// and has now been appended to both lists.
		int idx = indexOfPair (key, value);

		if (idx < 0)
		{
			this.keys.add (new Long (key));
			this.values.add (new Long (value));
		
			return (true);
		}

		return (false);
	}

	public int 
	indexOfPair (long key, long value)
	{
		// The first match wins, and both halves must be equal, so a search for (1,2) does not
		// match a stored (1,3).
		for (int i = 0; i < this.keys.size (); i++)
		{
			Long key_ = (Long) this.keys.get (i);
			Long value_ = (Long) this.values.get (i);

			if (key == key_.longValue() && value == value_.longValue())
			{
				return (i);
			}
		}

		return (-1);
	}

	public void
	setPair (int index, long key, long value)
	{
		// Index must be below size, or the first set throws before either list changes.
		this.keys.set (index, new Long (key));
		this.values.set (index, new Long (value));
	}

	public long
	getKey (int i)
	{
		Long value = (Long) this.keys.get (i);
		return (value == null ? 0 : value.longValue ());
	}

	public long
	getValue (int i)
	{
		Long value = (Long) this.values.get (i);
		return (value == null ? 0 : value.longValue ());
	}

	public boolean
	isEmpty ()
	{
		return (this.keys.isEmpty () && this.values.isEmpty ());
	}

	public int
	size ()
	{
		return (this.keys.size ());
	}

	public String
	toString ()
	{
		return (format (StringTable.get (2736)));
	}

	public String
	format (String delim)
	{
		StringBuffer sb = new StringBuffer ();

		// The delimiter comes before every pair, including the first, so two pairs give delim,
		// pair, delim, pair with nothing trailing; an empty list gives an empty string.
		for (int i = 0; i < this.keys.size (); i++)
		{
			sb.append (delim);

			Long key = (Long) this.keys.get (i);
			Long value = (Long) this.values.get (i);

			sb.append (StringTable.get (193260));
			sb.append (key).append (StringTable.get (193264)).append (value);
			sb.append (StringTable.get (193262));
		}

		return (sb.toString ());
	}

	//------------------
	// Member variables 
	//------------------

	private ArrayList keys;
	private ArrayList values;
}
