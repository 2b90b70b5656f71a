/*
 * Declares one call that returns every folder as an array and may throw PersistenceException.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Folder;

/**
 * The store operations that SurveyManagerDB implements.
 */
public interface SurveyManager2 {
	Folder[] getFolderList() throws PersistenceException;
}
