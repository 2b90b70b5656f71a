package com.bridalix.survey.business;

import java.util.ArrayList;

/**
 * A survey folder as stored and cached: its title, parent, description, sort order, dates, and
 * the list items of its sub-folders and of its surveys.
 */
public class Folder {
	private long id;

	private String title;

	private long parentFolderId;

	private String description;

	private int sortBy;

	private long createdDate;

	private long updatedDate;

	private final ArrayList<ListItem> subFolders = new ArrayList<ListItem>();

	private final ArrayList<ListItem> surveys = new ArrayList<ListItem>();

	public long getId() { return id; }

	public long getFolderId() { return id; }

	public void setId(long id) { this.id = id; }

	public void setFolderId(long id) { this.id = id; }

	public String getTitle() { return title; }

	public String getFolderName() { return title; }

	public void setTitle(String title) { this.title = title; }

	public void setFolderName(String title) { this.title = title; }

	public long getParentFolderId() { return parentFolderId; }

	public void setParentFolderId(long parentFolderId) { this.parentFolderId = parentFolderId; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; }

	public int getSortBy() { return sortBy; }

	public void setSortBy(int sortBy) { this.sortBy = sortBy; }

	public long getCreatedDate() { return createdDate; }

	public void setCreatedDate(long createdDate) { this.createdDate = createdDate; }

	public long getUpdatedDate() { return updatedDate; }

	public void setUpdatedDate(long updatedDate) { this.updatedDate = updatedDate; }

	/** The live list of the sub-folders' items. */
	public ArrayList<ListItem> getSubFolders() { return subFolders; }

	public void addSubFolder(ListItem item) { subFolders.add(item); }

	public void addChild(ListItem item) { subFolders.add(item); }

	/** The live list of the surveys' items. */
	public ArrayList<ListItem> getSurveys() { return surveys; }

	public void addSurvey(ListItem item) { surveys.add(item); }

	/** The item of the survey with the id, or null. */
	public ListItem findSurvey(long surveyId) { return find(surveys, surveyId); }

	static ListItem find(ArrayList<ListItem> items, long id) {
		for (ListItem item : items) {
			if (item.getListItemId() == id)
				return item;
		}
		return null;
	}
}
