/*
 * Carries the id and title of a changed folder to listeners through the AdminEvent base.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Admin event for a changed folder (its title or place); folderTitle stays null and folderId zero
 * if their setters are skipped.
 */
public class SurveyFolderUpdatedEvent extends AdminEvent {
    private long folderId;
    private String folderTitle;

    /**
     * Only the listener is passed to the base; the sender then supplies the folder id and title
     * through the setters.
     */
    public SurveyFolderUpdatedEvent(IEventListener listener) {
        super(listener);
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getFolderTitle() {
        return folderTitle;
    }

    public void setFolderTitle(String folderTitle) {
        this.folderTitle = folderTitle;
    }
}
