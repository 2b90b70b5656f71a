/*
 * Folder records: create, delete and update declare PersistenceException, while loadFolder does
 * not and takes only the folder id.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Folder;

/**
 * The store operations that SurveyFolderDB implements.
 */
public interface FolderPersistence {
	void create(Folder folder) throws PersistenceException;
	Folder loadFolder(long folderId);
	void deleteFolder(long folderId) throws PersistenceException;
	void updateFolder(Folder folder) throws PersistenceException;
}
