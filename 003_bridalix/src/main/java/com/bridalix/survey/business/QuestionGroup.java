/*
 * Holds one node of a question-group tree: a name, row and display order, parent id, size, depth
 * values, quota id, an id range from minId to maxId and a level, with child groups kept in a
 * QuestionGroupList. Both constructors set depth to 0 and parentId to UNSET_VALUE. The
 * five-argument one also sets groupSize and pre-sizes the child list. clone copies the fields with
 * Object.clone, then gives the copy its own cloned child list.
 */
package com.bridalix.survey.business;

import java.io.Serializable;

/**
 * A question group with optional sub groups.
 */
public class QuestionGroup implements Serializable, Cloneable {

	public static final int NO_SUBGROUP = 0;

	/**
	 * Marks a parentId that has not been assigned yet.
	 */
	public static final int UNSET_VALUE = -1;

	private int rowNumber;
	/** The name of this group */
	private String groupName;

	/** The parent id of this group */
	private int parentId;

	private int groupSize;
	/** The depth of this group */
	private int depth;
	
	private int maxDepth;
	
	private int minRows;
	
	private long quotaId;
	
	/** The sub groups of this group */
	private QuestionGroupList subGroups;
	
	private int displayOrder;
	
	private long minId;
	private long maxId;
	
	/** The group level */
	private int level;
	
	/**
	 * subGroups stays null here, so getSubGroups returns null until createSubGroups is called.
	 */
	public QuestionGroup(long minId, long maxId, int level) {
		
		setDepth(0);
		
		setMinId(minId);
		setMaxId(maxId);
		setLevel(level);

		setParentId(UNSET_VALUE);
		
	}
	
	public QuestionGroup(int groupSize, int subGroupSize, long minId, long maxId, int level) {
  	
		setGroupSize(groupSize);

		// For example, subGroupSize 3 gives a list of three null slots, to be filled with
		// QuestionGroupList.setGroup.
		createSubGroups(subGroupSize);

		setMinId(minId);
		setMaxId(maxId);
		setLevel(level);
		
		setDepth(0);

		setParentId(UNSET_VALUE);
		
	}

	/**
	 * Zero gives a null list rather than an empty one, so callers must null-check getSubGroups. A
	 * negative size makes the ArrayList constructor throw IllegalArgumentException.
	 */
	public void createSubGroups(int groupSize) {
  	// Create initial list of subGroups
  	if (groupSize == 0) { 
			this.subGroups = null;
		} else {
			this.subGroups = new QuestionGroupList(groupSize);
		}
	}
	
	public Object clone() throws CloneNotSupportedException {
		
		QuestionGroup qg = (QuestionGroup) super.clone();
		
		if (this.subGroups != null) {
			// QuestionGroupList.clone clones each non-null child in turn, so the whole subtree is
			// copied and not shared.
			qg.subGroups = (QuestionGroupList) this.subGroups.clone();
		}
		
		return qg;
	}
	
	public QuestionGroupList getSubGroups() {
		// Returns the field itself, so changes made through it also change this group.
		return this.subGroups;
	}


	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupDescription) {
		this.groupName = groupDescription;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getGroupSize() {
		return groupSize;
	}

	public void setGroupSize(int groupSize) {
		this.groupSize = groupSize;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}
	
	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public int getMinRows() {
		return minRows;
	}

	public void setMinRows(int minRows) {
		this.minRows = minRows;
	}

	public long getQuotaId() {
		return quotaId;
	}

	public void setQuotaId(long quotaId) {
		this.quotaId = quotaId;
	}

	public long getMinId() {
		return minId;
	}

	public void setMinId(long minId) {
		this.minId = minId;
	}
	public long getMaxId() {
		return maxId;
	}
	public void setMaxId(long maxId) {
		this.maxId = maxId;
	}

	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}

	
}
