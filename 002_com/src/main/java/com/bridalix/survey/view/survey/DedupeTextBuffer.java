/*
 * Collects values into one StringBuffer, each followed by a fixed separator, and records every key
 * in a list. addEntry does no checking, so duplicates are skipped only when callers test
 * containsKey first.
 */
package com.bridalix.survey.view.survey;

import strings.StringTable;

import java.util.ArrayList;

/**
 *  This class defines a text buffer that remembers the key of each entry added,
 *  so callers can check for a key first and skip duplicates.
 */
public class DedupeTextBuffer
{
	private ArrayList keys;
	private StringBuffer buffer;
	
	public DedupeTextBuffer()
	{
		keys = new ArrayList();
		buffer = new StringBuffer();
	}
	
	public boolean containsKey(String key)
	{
		return keys.contains(key);
	}
	
	public void addEntry(String key, String value)
	{
		this.buffer.append(value).append(StringTable.get(363437));
		this.keys.add(key);
	}
	
	public StringBuffer getBuffer()
	{
		return this.buffer;
	}
}
