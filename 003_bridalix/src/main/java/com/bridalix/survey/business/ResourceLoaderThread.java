/*
 * Runs the folder load on its own thread so the caller does not wait for it. getFolderList reads
 * every folder, and each one is placed in CacheManager in turn.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.database.SurveyManagerDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

/**
 * Loads every survey folder (with its child folders and surveys) into the folder cache, for
 * SurveyManager2.loadResources. A failed load is logged; folders not cached are loaded on demand.
 */
class ResourceLoaderThread extends Thread {

    ResourceLoaderThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        try {
            // null when the server is stopping
            Folder[] folders = new SurveyManagerDB().getFolderList();
            // Checking for null in the loop condition lets a null list end the loop with no change
            // to the cache.
            for (int i = 0; folders != null && i < folders.length; i++)
                CacheManager.putFolder(folders[i]);
        } catch (PersistenceException e) {
            SurveyManager2.log.error("ResourceLoaderThread.run(): could not load the folders: " + Utilities.getStackTraceAsString(e));
        }
    }
}
