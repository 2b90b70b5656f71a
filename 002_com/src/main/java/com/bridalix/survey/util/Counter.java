package com.bridalix.survey.util;

/**
 * A mutable int counter.
 */
public class Counter
{
	// ------------------
	// Member variables
	// ------------------
	
	int count;
	
	// ------------------
	// Public methods
	// ------------------
	
	public Counter()
	{
		this.count = 0; 
	}
	
	public Counter(int count)
	{
		this.count = count; 
	}
	
	public int getCount()
	{
		return count; 
	}
	
	public void increment()
	{
		// This has no upper bound: incrementing past Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
		count++; 
	}
}
