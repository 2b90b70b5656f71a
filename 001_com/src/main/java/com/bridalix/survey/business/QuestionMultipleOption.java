/*
 * Describes one answer option of a multiple-choice question: its text, an optional image with a
 * layout code, and, when hasField is set, an embedded tag field for extra input. isEquivalent
 * compares the layout codes, the hasField flag and the tag field, then checkOtherFieldEquivalent
 * checks where the tag sits in the new text. clone gives the copy its own tag field clone so it
 * can be edited alone.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import java.io.Serializable;

public  class QuestionMultipleOption implements Cloneable, Serializable
{
	private static final Logger log = Logger.getLogger(Strings.StringTable.get(1698));

	// layout types
	public static final int LAYOUT_DEFAULT = 0;
	public static final int LAYOUT_IMAGE_LEFT = 1;
	public static final int LAYOUT_IMAGE_RIGHT = 2;
	public static final int LAYOUT_IMAGE_OVER = 3;
	public static final int LAYOUT_IMAGE_BELOW = 4;
	/**
	 * The four short names are aliases holding the same values 1 to 4, so either set can be used
	 * in comparisons.
	 */
	public static final int LAYOUT_LEFT = LAYOUT_IMAGE_LEFT;
	public static final int LAYOUT_RIGHT = LAYOUT_IMAGE_RIGHT;
	public static final int LAYOUT_OVER = LAYOUT_IMAGE_OVER;
	public static final int LAYOUT_UNDER = LAYOUT_IMAGE_BELOW;

	public static final String OTHER_FIELD_TAG = "<<#TXT10#>>";

	// members
	public boolean hasField = false;

	private QuestionTagField tagField;
	private PipingString optionText;
	private String image;
	private int imageLayout = LAYOUT_DEFAULT;
	private int layout = LAYOUT_DEFAULT;

	public Object clone() throws CloneNotSupportedException
	{
		QuestionMultipleOption newOption = (QuestionMultipleOption) super.clone();

		if (tagField != null)
		{
			newOption.tagField = (QuestionTagField) tagField.clone();
		}

		return newOption;
	}

	public void setLayout(int newLayout)
	{
		layout = newLayout;
	}

	public void setHasField(boolean newHasField)
	{
		hasField = newHasField;
	}

	public void setOptionText(String newOptionText)
	{
		optionText = PipingString.createPipingString(newOptionText);
	}

	public void setImage(String newImage)
	{
		image = newImage;
	}

	public void setImageLayout(int newImageLayout)
	{
		imageLayout = newImageLayout;
	}

	public void setTagField(QuestionTagField newField)
	{
		tagField = newField;
	}

	public int getLayout()
	{
		return layout;
	}

	public String getOptionText()
	{
		return PipingString.toString(optionText);
	}

	public PipingString getOptionTextAsPipingString()
	{
		return optionText;
	}

	public String getImage()
	{
		return image;
	}

	public int getImageLayout()
	{
		return imageLayout;
	}

	public boolean getHasField()
	{
		return hasField;
	}

	public QuestionTagField getTagField()
	{
		return tagField;
	}


	public boolean isEquivalent(QuestionMultipleOption newOption)
	{
		// layout test
		if (layout != newOption.getLayout())
		{
			log.debug(Strings.StringTable.get(131985));
			return false;
		}
		// imageLayout test
		if (imageLayout != newOption.getImageLayout())
		{
			log.debug(Strings.StringTable.get(132039));
			return false;
		}
		// hasField test
		if (hasField != newOption.getHasField())
		{
			log.debug(Strings.StringTable.get(132098));
			return false;
		}

		// When hasField is true this option's tagField must be set, since it is called without a
		// null check.
		if (hasField && !tagField.isEquivalent(newOption.getTagField()))
		{
			log.debug(Strings.StringTable.get(132154));
			return false;
		}

		if (!checkOtherFieldEquivalent(newOption.getOptionText()))
		{
			return false;
		}

		return true;
	}

	public boolean checkOtherFieldEquivalent(String newOptionText)
	{
		// The check runs only when the new text is present, differs from one table string and this
		// option has a field. If the old text contains the tag, the new text must contain it and
		// its first occurrence must end the text: a 5-character tag found at index 6 passes only
		// with a text of length 11, and a text holding the tag twice always fails.
		if (newOptionText != null && !newOptionText.equals(Strings.StringTable.get(92590)) && getHasField())
		{
			if (getOptionText().indexOf(Strings.StringTable.get(131773)) >= 0)
			{  // if the old text has the tag, the new text must end with it
				int index = newOptionText.indexOf(Strings.StringTable.get(131773));
				if (index < 0)
				{
					log.debug(Strings.StringTable.get(131785));
					return false;
				}

				if (newOptionText.length() != index + Strings.StringTable.get(131773).length())
				{
					log.debug(Strings.StringTable.get(131874));
					return false;
				}
			}
		}
		return true;
	}


}
