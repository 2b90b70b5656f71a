package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import java.io.Serializable;

/**
 *
 * Holds information for a single tag field, which is identified by a tag
 * placed within a String value. The characters after the 3 character
 * prefix of the tag give the size of the field.
 *
 */

public  class QuestionTagField implements Cloneable, Serializable
{
	private static final Logger log = Logger.getLogger(Strings.StringTable.get(1698));

	public static final int DROPDOWN = 1;
	public static final int CHECKBOX = 2;
	public static final int TEXT = 3;
	public static final int NUMERIC_INT = 4;
	public static final int NUMERIC_DEC = 5;

	public static final String TAG_START = "<<#";
	public static final String TAG_END = "#>>";
	private static final String TEXT_PREFIX = "TXT";
	private static final int PREFIX_LENGTH = 3;

	// members

	private long questionTagFieldId;
	private int tagFieldType;

	private int fieldSize;
	private Dropdown dropdown;
	private String tagId;


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The dropdown is deep-copied, so edits to the copy do not reach the original.
		QuestionTagField questionTagField = (QuestionTagField) super.clone();

		questionTagField.questionTagFieldId = 0;		// cloned entities get a 0 primary key
		if (dropdown != null)
		{
			questionTagField.dropdown = (Dropdown) dropdown.clone();
		}

		return questionTagField;
	}

	/**
	 * Parses the String of an Option text for tag fields and returns a QuestionTagField
	 * that represents the first tagField found. Returns null if none found.
	 *
	 */
	public static QuestionTagField parseOptionText(String optionText) throws SurveyException2
	{
		// return null if no valid tag field found
		if (optionText == null || optionText.trim().equals(""))
		{
			return null;
		}


		// The tag is the text between the two markers looked up below, minus PREFIX_LENGTH
		// characters after the first. Its first PREFIX_LENGTH characters are the prefix and the
		// rest is the size.
		QuestionTagField tagField = null;
		int endOfTagStart = 0;
		int startOfTagEnd = 0;


		// Isolate the string between the tag markers and pull out the size
		try
		{
			if ((startOfTagEnd = optionText.indexOf(Strings.StringTable.get(127884))) < 0)
			{
				return null;
			}

			if ((endOfTagStart = optionText.indexOf(Strings.StringTable.get(127888))) < 0)
			{
				return null;
			}

			tagField = new QuestionTagField();
			String tag = optionText.substring((startOfTagEnd + PREFIX_LENGTH), endOfTagStart);

			String prefix = tag.substring(0, PREFIX_LENGTH);
			String tagSize = tag.substring(PREFIX_LENGTH, (tag.length()));

			// Any other prefix returns a field with type 0 and size 0.
			if (prefix.equalsIgnoreCase(Strings.StringTable.get(127892)))
			{
				tagField.setTagFieldType(TEXT);
				tagField.setFieldSize(new Integer(tagSize).intValue());
			}

			// only one tag field is allowed per option text
			if (optionText.indexOf(Strings.StringTable.get(127884), endOfTagStart) > 0) // more tagfields found
			{
				throw new SurveyException2(Strings.StringTable.get(127896));
			}

		}
		catch (Exception e)
		{
			// Any failure, including the duplicate-tag exception just thrown or a bad size, is
			// rethrown with this message prefixed.
			throw new SurveyException2(Strings.StringTable.get(127986) + e.toString());
		}

		return tagField;
	}

	public void setTagId(String tagId)
	{
		this.tagId = tagId;
	}

	public void setQuestionTagFieldId(long questionTagFieldId)
	{
		this.questionTagFieldId = questionTagFieldId;
	}

	public void setDropdown(Dropdown newDropdown)
	{
		dropdown = newDropdown;
	}

	public void setTagFieldType(int tagFieldType)
	{
		this.tagFieldType = tagFieldType;
	}

	public void setFieldSize(int newFieldSize)
	{
		fieldSize = newFieldSize;
	}

	public long getQuestionTagFieldId()
	{
		return questionTagFieldId;
	}

	public Dropdown getDropdown()
	{
		return dropdown;
	}

	public String getTagId()
	{
		return tagId;
	}

	public int getTagFieldType()
	{
		return tagFieldType;
	}

	public int getFieldSize()
	{
		return fieldSize;
	}

	/**
	 * For DROPDOWN, dropdown must be non-null on this side.
	 */
	public boolean isEquivalent(QuestionTagField newField)
	{
		// tagType test
		if (tagFieldType != newField.getTagFieldType())
		{
			log.debug(Strings.StringTable.get(127716));
			return false;
		}
		// field size
		if (fieldSize != newField.getFieldSize())
		{
			log.debug(Strings.StringTable.get(127770));
			return false;
		}
		// Dropdown isEquivalent
		if (tagFieldType == DROPDOWN && !dropdown.isEquivalent(newField.getDropdown()))
		{
			log.debug(Strings.StringTable.get(127821));
			return false;
		}
		return true;
	}

	public boolean isCheckbox()
	{
		return (tagFieldType == CHECKBOX);
	}

}
