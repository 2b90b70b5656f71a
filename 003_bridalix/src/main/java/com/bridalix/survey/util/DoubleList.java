/*
 * Appends Double values to an ArrayList whose initial capacity is the size given; it starts empty
 * and grows as needed.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;

/**
 * A list of Double values, sized up front like LongList.
 */
public class DoubleList
{
	private ArrayList values;

	public DoubleList(int size)
	{
		values = new ArrayList(size);
	}

	public void add(Double value)
	{
		values.add(value);
	}
}
