/*
 * Holds one rectangular group of cells in a question matrix, given by inclusive start and end
 * coordinates, plus its display settings (background colour, heading, name, row rotation), a group
 * type, a data variable and a parent id. The heading is kept as a PipingString and converted to
 * and from plain text at the setters and getters. Ids come from the sequence manager in the first
 * constructor and in clone, or are passed in directly by the second constructor. Groups are
 * compared by type and rectangle alone, and encodeCells turns the group's cells into one delimited
 * string of data variables.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.Serializable;
import java.util.MissingResourceException;

public class QuestionMatrixGroup implements Serializable, Cloneable {
	protected static Logger log = com.bridalix.survey.util.Logger.getLogger("com.bridalix.survey.business.QuestionMatrixGroup");
	public static final int ONE_PER_ROW = 1;

	public static final int GROUP_TYPE_2 = 2;

	public static final int GROUP_TYPE_3 = 3;

	public static final int GROUP_TYPE_4 = 4;

	public static final int GROUP_TYPE_5 = 5;

	public static final int GROUP_TYPE_NONE = -1;

	private long groupId;

	private int startx;

	private int starty;

	private int endx;

	private int endy;

	private String backgroundColor;

	private boolean rowRotationOn;

	private PipingString heading;

	private int groupType;

	private String groupName;

	private String dataVar;
	
	private long parentId;

	// constructors
	public QuestionMatrixGroup(int startx, int starty, int endx, int endy) throws BusinessException2 {
		this.startx = startx;
		this.starty = starty;
		this.endx = endx;
		this.endy = endy;
		this.groupType = GROUP_TYPE_5;

		try {
			groupId = com.bridalix.survey.database.SequenceManager.nextId(9);
		}
		catch (PersistenceException e) {
			throw new com.bridalix.survey.business.BusinessException2("QuestionMatrixGroup:\n" + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Field-by-field copy, so the heading reference is shared with the original, but the copy gets
	 * a new id from the sequence manager. A failure to get that id is rethrown as the unchecked
	 * MissingResourceException, since clone cannot declare checked exceptions.
	 */
	public Object clone() {
		try {
			QuestionMatrixGroup copy = (QuestionMatrixGroup) super.clone();
			try {
				copy.groupId = com.bridalix.survey.database.SequenceManager.nextId(9);
			}
			catch (PersistenceException e) {
				throw new MissingResourceException("QuestionMatrixGroup.clone: Unable to get new matrix group id.\n"
						+ Utilities.getStackTraceAsString(e), "QuestionMatrixGroup", "questionMatrixGroupId");
			}
			return copy;
		}
		catch (CloneNotSupportedException e) {
		}

		// shouldn't happen
		return null;
	}

	/**
	 * Takes the id as given and does not call the sequence manager, so it cannot fail on
	 * persistence.
	 */
	public QuestionMatrixGroup(int startx, int starty, int endx, int endy, long groupId) {
		this.startx = startx;
		this.starty = starty;
		this.endx = endx;
		this.endy = endy;
		this.groupId = groupId;
		this.groupType = GROUP_TYPE_5;
	}

	protected void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Parses the plain text into a PipingString; getHeading converts it back, so callers can work
	 * with either form.
	 */
	public void setHeading(String heading) {
		this.heading = PipingString.fromString(heading);
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setStartx(int startx) {
		this.startx = startx;
	}

	public void setStarty(int starty) {
		this.starty = starty;
	}

	public void setEndx(int endx) {
		this.endx = endx;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public long getParentId() {
		return parentId;
	}
	
	public void setEndy(int endy) {
		this.endy = endy;
	}

	public long getGroupId() {
		return groupId;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public boolean getRowRotationOn() {
		return rowRotationOn;
	}

	public void setRowRotationOn(boolean rowRotationOn) {
		this.rowRotationOn = rowRotationOn;
	}

	public String getHeading() {
		return PipingString.toString(heading);
	}

	public PipingString getHeadingPiping() {
		return heading;
	}

	public int getGroupType() {
		return groupType;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getStartx() {
		return startx;
	}

	public int getStarty() {
		return starty;
	}

	public int getEndx() {
		return endx;
	}

	public int getEndy() {
		return endy;
	}

	/**
	 * Both bounds are inclusive: for a group from (1,1) to (2,3), cell (2,3) is inside and (3,1)
	 * is not.
	 */
	public boolean containsCell(int x, int y) {
		if (x >= startx && x <= endx && y >= starty && y <= endy) {
			return true;
		}

		return false;
	}

	public String toString() {
		String s = "GroupId: " + groupId;
		s += ", Start:(" + startx + "," + starty + ")";
		s += ", End:(" + endx + "," + endy + ")";
		s += ", BColor: " + backgroundColor;
		s += ", Heading: " + heading;
		s += ", Type: " + groupType;
		s += ", Name: " + groupName;
		return s;
	}

	/**
	 * Compares only the group type and the four corner coordinates; id, heading, name, colour,
	 * data variable and row rotation are ignored. The argument must not be null.
	 */
	public boolean isEquivalent(QuestionMatrixGroup questionMatrixGroup) {
		if (getGroupType() != questionMatrixGroup.getGroupType()) {
			log.debug("QuestionMatrixGroup.isEquivalent(): false (group type)");
			return false;
		}

		if (getStartx() != questionMatrixGroup.getStartx()) {
			log.debug("QuestionMatrixGroup.isEquivalent(): false (start X)");
			log.debug("this.getStartx()=" + getStartx() + ", questionMatrixGroup.getStartx()=" + questionMatrixGroup.getStartx());
			return false;
		}

		if (getStarty() != questionMatrixGroup.getStarty()) {
			log.debug("QuestionMatrixGroup.isEquivalent(): false (start Y)");
			return false;
		}

		if (getEndx() != questionMatrixGroup.getEndx()) {
			log.debug("QuestionMatrixGroup.isEquivalent(): false (end X)");
			return false;
		}

		if (getEndy() != questionMatrixGroup.getEndy()) {
			log.debug("QuestionMatrixGroup.isEquivalent(): false (end Y)");
			return false;
		}

		return true;
	}

	/**
	 * A null argument gives false; otherwise the two parsed headings are compared through
	 * PipingString.equals.
	 */
	public boolean isHeadingEqual(QuestionMatrixGroup questionMatrixGroup) {
		if (questionMatrixGroup == null) {
			return false;
		}

		if (!PipingString.equals(getHeadingPiping(), questionMatrixGroup.getHeadingPiping())) {
			return false;
		}

		return true;
	}

	// takes over the old group's heading when it is not empty
	public void keepTextFrom(QuestionMatrixGroup oldMatrixGroup) {
		log.debug("QuestionMatrixGroup.compareAndKeepText(): oldMatrixGroup is null: " + (oldMatrixGroup == null));
		if (oldMatrixGroup != null) {
			String heading = oldMatrixGroup.getHeading();
			log.debug("QuestionMatrixGroup.compareAndKeepText() heading: " + this.heading);
			if ((heading == null) || heading.equals("")) {
				return;
			}
			setHeading(heading);
		}
	}

	/**
	 * Unlike keepTextFrom, a heading of only whitespace counts as empty here. When the old group
	 * has a real heading, this group's heading becomes copyText, not the old heading.
	 * oldMatrixGroup must not be null.
	 */
	public void setAllTexts(QuestionMatrixGroup oldMatrixGroup, String copyText) {
		String heading = oldMatrixGroup.getHeading();

		log.debug("QuestionMatrixGroup.setAllTexts() heading: " + heading);
		if ((heading == null) || heading.trim().equals("")) {
			return;
		}
		setHeading(copyText);
	}

	public String getDataVar() {
		return dataVar;
	}

	public void setDataVar(String dataVar) {
		this.dataVar = dataVar;
	}

	/**
	 * Walks the rectangle row by row (y outer, x inner) and indexes cells as [x][y]. Every
	 * position adds a "#@" terminator, so a 2x2 group always yields four of them, even when all
	 * cells are empty. For a one-row group from (0,0) to (1,0) whose cells hold data variables a
	 * and b, the result is encoded a, "#@", encoded b, "#@". Group types other than 4 and 5 return
	 * only the group's own encoded data variable.
	 */
	public String encodeCells(QuestionMatrixCell[][] cells) {
		if (groupType == GROUP_TYPE_4 || groupType == GROUP_TYPE_5) {
			String dataVars = "";
			for (int i = starty; i <= endy; i++) {
				for (int j = startx; j <= endx; j++) {
					// cells outside the array stay empty, but still get a separator
					if (j < cells.length && i < cells[0].length) {
						if (cells[j][i] != null) {
							dataVars += Util.getEncodedString(cells[j][i].getDataVar());
						}
					}
					dataVars += "#@";
				}
			}

			return dataVars;
		} else {
			return Util.getEncodedString(getDataVar());
		}
	}
	
	
}
