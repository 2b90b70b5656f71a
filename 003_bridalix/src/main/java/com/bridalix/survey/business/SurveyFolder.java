/*
 * Wraps one Folder for one user. Reads and changes go straight to that Folder's lists, and
 * acquireLock and releaseLock use LockManager with the key "folder" plus the id, for example
 * "folder42". Every SurveyFolder made with the same Folder object sees the same changes.
 * getSubFolders and getSurveys return new ArrayLists, so removing an item does not disturb a walk
 * in progress.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;

/**
 * A survey folder as one user works on it: the cached Folder, locked for that user (lock id
 * "folder" + folder id) while it is changed. The lists it returns are copies, so the folder can be
 * changed while a caller walks them.
 */
public class SurveyFolder {
	private final User2 user;

	private final Folder folder;

	public SurveyFolder(User2 user, Folder folder) {
		this.user = user;
		this.folder = folder;
	}

	public Folder getFolder() { return folder; }

	public long getFolderId() { return folder.getId(); }

	public long getId() { return folder.getId(); }

	public String getTitle() { return folder.getTitle(); }

	public String getFolderName() { return folder.getTitle(); }

	public long getParentFolderId() { return folder.getParentFolderId(); }

	public void setLastModified(long time) { folder.setUpdatedDate(time); }

	public ArrayList getSubFolders() { return new ArrayList<ListItem>(folder.getSubFolders()); }

	public ArrayList getSurveys() { return new ArrayList<ListItem>(folder.getSurveys()); }

	/** The item of the sub-folder with the id, or null. */
	public ListItem getFolderItem(long folderId) { return Folder.find(folder.getSubFolders(), folderId); }

	/** The item of the survey with the id, or null. */
	public ListItem getSurveyItem(long surveyId) { return folder.findSurvey(surveyId); }

	/** The id of the sub-folder with the name, or 0 when there is none. */
	public long getChildId(String name) {
		// Returns the first sub-folder whose name matches exactly; a null name never matches and
		// yields 0.
		for (ListItem item : folder.getSubFolders()) {
			if (name != null && name.equals(item.getListItemName()))
				return item.getListItemId();
		}
		return 0;
	}

	public void addFolder(ListItem item) { folder.addSubFolder(item); }

	public void addItem(ListItem item) { folder.addSubFolder(item); }

	public void addSurvey(ListItem item) { folder.addSurvey(item); }

	/**
	 * Looks the item up first and removes that object from the live list; when there is no match,
	 * remove receives null.
	 */
	public void removeFolder(long folderId) { folder.getSubFolders().remove(getFolderItem(folderId)); }

	public void removeSurvey(long surveyId) { folder.getSurveys().remove(getSurveyItem(surveyId)); }

	/** True when the folder holds no sub-folder and no survey. */
	public boolean isEmpty() { return folder.getSubFolders().isEmpty() && folder.getSurveys().isEmpty(); }

	/** Locks the folder for the user; a LockException (not declared) tells another user holds it. */
	public void acquireLock() {
		try {
			LockManager.getInstance().setLock("folder" + getFolderId(), user);
		} catch (LockException e) {
			// The generic cast lets the checked LockException be rethrown unchanged without a
			// throws clause. The throw statement only satisfies the compiler, because sneakyThrow
			// never returns.
			throw SurveyFolder.<RuntimeException>sneakyThrow(e);
		}
	}

	public void releaseLock() {
		// Unlocks by key alone, without checking which user holds the lock.
		LockManager.getInstance().unlock("folder" + getFolderId());
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
