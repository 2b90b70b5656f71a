/*
 * Describes a rectangular region of matrix cells, from (startx, starty) to (endx, endy) inclusive,
 * with a type, heading, colour, name and a separate group key. A group gets its id either from
 * Store.SequenceIdAllocator, through the first constructor and clone, or from the caller through
 * the second constructor. As with matrix cells, isEquivalent checks structure only, while
 * compareAndKeepText and setAllTexts move heading text between two versions of a group.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import java.io.Serializable;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

public  class QuestionMatrixGroup implements Cloneable, Serializable
{
	private static final Logger log = Logger.getLogger(Strings.StringTable.get(1698));
	public static final int ONE_PER_ROW = 1;
	public static final int RANKING = 2;
	public static final int INTERSECTION = 3;
	public static final int ANY_CELL = 4;
	public static final int CUSTOMIZED = 5;
	// members
	private long questionMatrixGroupId;
	private int startx;
	private int starty;
	private int endx;
	private int endy;
	private String backColor;
	private PipingString heading;
	private int groupType;
	private String groupName;
	private long groupKey;

	/**
	 * Unlike the cell clone, the copy gets a fresh id from the allocator rather than zero, while
	 * groupKey is kept; since clone may only throw CloneNotSupportedException, an allocator
	 * failure is rethrown as the unchecked MissingResourceException.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		QuestionMatrixGroup newCell = (QuestionMatrixGroup) super.clone();

		try
		{
			newCell.questionMatrixGroupId = Store.SequenceIdAllocator.nextId(9);
		}
		catch (Persistence.DataAccessException e)
		{
			throw new MissingResourceException(Strings.StringTable.get(77751) + Utilities.getStackTraceAsString(e),
					Strings.StringTable.get(77814),
					Strings.StringTable.get(77834));
		}
		return newCell;
	}

	/**
	 * Draws a new id at construction, so each group built this way costs one allocator call; an
	 * allocator failure becomes ValidationException2 with the stack trace in its message.
	 */
	public QuestionMatrixGroup(int startx, int starty, int endx, int endy)
			throws ValidationException2
	{
		this.startx = startx;
		this.starty = starty;
		this.endx = endx;
		this.endy = endy;
		groupType = CUSTOMIZED;

		try
		{
			// generate unique key
			questionMatrixGroupId = Store.SequenceIdAllocator.nextId(9);
		}
		catch (Persistence.DataAccessException e)
		{
			throw new ValidationException2(Strings.StringTable.get(77856) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Takes the id as given and makes no allocator call; the type starts as CUSTOMIZED, as in the
	 * other constructor.
	 */
	public QuestionMatrixGroup(int startx, int starty, int endx, int endy, long questionMatrixGroupId)
	{
		this.startx = startx;
		this.starty = starty;
		this.endx = endx;
		this.endy = endy;
		this.questionMatrixGroupId = questionMatrixGroupId;
		groupType = CUSTOMIZED;
	}

	protected void setQuestionMatrixGroupId(long newId)
	{
		questionMatrixGroupId = newId;
	}

	public void setBackColor(String backColor)
	{
		this.backColor = backColor;
	}

	public void setHeading(String newHeading)
	{
		heading = PipingString.createPipingString(newHeading);
	}

	public void setGroupType(int newType)
	{
		groupType = newType;
	}

	public void setGroupName(String newName)
	{
		groupName = newName;
	}

	public void setStartx(int newStartx)
	{
		startx = newStartx;
	}

	public void setStarty(int newStarty)
	{
		starty = newStarty;
	}

	public void setEndx(int newEndx)
	{
		endx = newEndx;
	}

	public void setGroupKey(long groupKey)
	{
		this.groupKey = groupKey;
	}

	public long getGroupKey()
	{
		return groupKey;
	}

	public void setEndy(int newEndy)
	{
		endy = newEndy;
	}

	public long getQuestionMatrixGroupId()
	{
		return questionMatrixGroupId;
	}

	public String getBackColor()
	{
		return backColor;
	}

	public String getHeading()
	{
		return PipingString.toString(heading);
	}

	public PipingString getHeadingAsPipingString()
	{
		return heading;
	}

	public int getGroupType()
	{
		return groupType;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public int getStartx()
	{
		return startx;
	}

	public int getStarty()
	{
		return starty;
	}

	public int getEndx()
	{
		return endx;
	}

	public int getEndy()
	{
		return endy;
	}

	public boolean contains(int cx, int cy)
	{
		// Bounds are inclusive on all four sides, x against startx..endx and y against
		// starty..endy: a group from (1,2) to (3,4) contains (3,4) but not (4,2), and a group
		// whose start exceeds its end contains nothing.
		if ((cx >= startx && cx <= endx) && (cy >= starty && cy <= endy))
		{
			return true;
		}
		return false;
	}

	public String toString()
	{
		String tmpStr;

		tmpStr = Strings.StringTable.get(77688) + questionMatrixGroupId;
		tmpStr += Strings.StringTable.get(77698) + startx + Strings.StringTable.get(-6969) + starty + Strings.StringTable.get(325);
		tmpStr += Strings.StringTable.get(77708) + endx + Strings.StringTable.get(-6969) + endy + Strings.StringTable.get(325);
		tmpStr += Strings.StringTable.get(77716) + backColor;
		// Appends the heading object itself, so this uses the PipingString's own toString rather
		// than getHeading.
		tmpStr += Strings.StringTable.get(77727) + heading;
		tmpStr += Strings.StringTable.get(77737) + groupType;
		tmpStr += Strings.StringTable.get(77744) + groupName;

		return tmpStr;
	}

	// returns true if the group type and the coordinates are the same
	public boolean isEquivalent(QuestionMatrixGroup newMatrixGroup)
	{
		// Heading, colour, name and group key are not compared, so two groups with different texts
		// can still be equivalent.
		if (getGroupType() != newMatrixGroup.getGroupType())
		{
			log.debug(Strings.StringTable.get(77376));
			return false;
		}
		if (getStartx() != newMatrixGroup.getStartx())
		{
			log.debug(Strings.StringTable.get(77431));
			log.debug(Strings.StringTable.get(77483) + getStartx() + Strings.StringTable.get(77501) + newMatrixGroup.getStartx());
			return false;
		}
		if (getStarty() != newMatrixGroup.getStarty())
		{
			log.debug(Strings.StringTable.get(77536));
			return false;
		}
		if (getEndx() != newMatrixGroup.getEndx())
		{
			log.debug(Strings.StringTable.get(77588));
			return false;
		}
		if (getEndy() != newMatrixGroup.getEndy())
		{
			log.debug(Strings.StringTable.get(77638));
			return false;
		}
		return true;
	}

	public void compareAndKeepText(QuestionMatrixGroup newMatrixGroup)
	{
		log.debug(Strings.StringTable.get(77258) + (newMatrixGroup == null));
		if (newMatrixGroup != null)
		{
			String newHeading = newMatrixGroup.getHeading();
			log.debug(Strings.StringTable.get(77325) + heading);

			// Unlike setAllTexts, this test does not trim, so a heading of only spaces is still
			// copied.
			if (newHeading != null && !(newHeading.equals("")))
			{
				setHeading(newHeading);
			}
		}
	}

	public void setAllTexts(QuestionMatrixGroup newMatrixGroup, String matEditVals)
	{
		String newHeading = newMatrixGroup.getHeading();
		log.debug(Strings.StringTable.get(77214) + newHeading);
		// The other group's heading only decides whether to write: when it is non-blank after
		// trimming, matEditVals replaces this heading; newMatrixGroup must not be null.
		if (newHeading != null && !(newHeading.trim().equals("")))
		{
			setHeading(matEditVals);
		}
	}

}
