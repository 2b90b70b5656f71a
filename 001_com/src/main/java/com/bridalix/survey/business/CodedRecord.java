/*
 * Holds one coded entry: a code, a label, a description, notes, a free value and a timestamp. The
 * code can be supplied or generated, and a setter exists for each field. The two constructors that
 * take no code fill it with a six-character generated text. The timestamp starts at -1 until
 * setTimestamp is called.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.RandomTextGenerator;

public class CodedRecord
{
	private String code = null;

	private String label = null;

	/**
	 * Starts empty, but the two- and four-argument constructors overwrite it with their argument
	 * as given, which may be null.
	 */
	private String description = ""; //$NON-NLS-1$

	private String notes = ""; //$NON-NLS-1$

	/**
	 * -1 is set again in every constructor, so a record reads -1 until setTimestamp is called.
	 */
	private long timestamp = -1;

	private String value = null;

	/**
	 * Stores the four texts unchanged; value stays null until setValue is called.
	 */
	public CodedRecord(String code, String label, String description, String notes)
	{
		this.code = code;
		this.label = label;
		this.description = description;
		this.notes = notes;

		this.timestamp = -1;
	}

	/**
	 * The code is generated rather than passed in, and the label stays null until setLabel or
	 * randomizeLabel is called.
	 */
	public CodedRecord(String description, String notes)
	{
		this.description = description;
		this.notes = notes;

		this.timestamp = -1;

		randomizeCode();
	}

	/**
	 * Only the code is filled (generated); the label and value stay null, and the description and
	 * notes keep their empty defaults.
	 */
	public CodedRecord()
	{
		this.timestamp = -1;

		randomizeCode();
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setValue(String value)
	{
		this.value = value;

	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getNotes()
	{
		return notes;
	}

	public String getLabel()
	{
		return label;
	}

	public String getValue()
	{
		return value;
	}

	public String getDescription()
	{
		return description;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Replaces any existing code with a fresh six-character generated text.
	 */
	public void randomizeCode()
	{
		code = RandomTextGenerator.generateText(6);
	}

	public void randomizeLabel()
	{
		label = RandomTextGenerator.generateText(6);
	}

	public String getCode()
	{
		return code;
	}
} //class CodedRecord
