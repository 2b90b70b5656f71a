package com.bridalix.survey.util;

import java.util.HashMap;

/**
 * A class used for counting references.
 * 
 */
public class ReferenceCounter
{
	//------------------
	// Member variables 
	//------------------

	private HashMap counts;

	//---------------
	// Constructors 
	//---------------

	public ReferenceCounter()
	{
		// A plain HashMap is used, so threads sharing one instance must synchronize externally.
		this.counts = new HashMap();
	}

	//-----------------
	// Public methods 
	//-----------------

	/**
	 * Increments the count for the specified key.
	 * 
	 * @param key Object
	 */
	public void increment( Object key )
	{
		Integer i = (Integer) counts.get( key );

		if ( i == null )
		{
			// The first increment stores 1. An absent key and a count of zero mean the same thing
			// here.
			counts.put( key, new Integer( 1 ) );
		}
		else
		{
			counts.put( key, new Integer( i.intValue() + 1 ) );
		}
	}

	/**
	 * Decrements the count for the specified key.
	 * 
	 * @param key Object
	 */
	public void decrement( Object key )
	{
		Integer i = (Integer) counts.get( key );

		if ( i != null )
		{
			int count = i.intValue();

			// The key is removed rather than stored at 0, so contains turns false once the count
			// drops to zero. Decrementing an absent key does nothing.
			if ( count <= 1 )
			{
				counts.remove( key );
			}
			else
			{
				counts.put( key, new Integer( count - 1 ) );
			}
		}
	}

	/**
	 * Returns the count for the specified key.
	 * 
	 * @param key Object
	 * @return int
	 */
	public int getCount( Object key )
	{
		Integer i = (Integer) counts.get( key );

		if ( i != null )
		{
			return i.intValue();
		}
		else
		{
			// Absent keys report 0.
			return 0;
		}
	}

	/**
	 * Has no effect; the stored count is left unchanged.
	 * 
	 * @param key Object
	 * @param count int
	 */
	public void setCount( Object key, int count )
	{}

	/**
	 * Determines if a reference count exists for the specified key.
	 * 
	 * @param key Object
	 * @return boolean
	 */
	public boolean contains( Object key )
	{
		return counts.containsKey( key );
	}

	/**
	 * Returns the number of counted keys.
	 * 
	 * @return int
	 */
	public int size()
	{
		return counts.size();
	}

	/**
	 * Removes the reference for the specified key.
	 * 
	 * @param key Object
	 * @return Object
	 */
	public Object remove( Object key )
	{
		// Drops the key whatever its count. Returns the previous Integer, or null if the key was
		// absent.
		return counts.remove( key );
	}

	/**
	 * Clears all references.
	 */
	public void clear()
	{
		counts.clear();
	}
}
