/*
 * Admin event naming a survey folder by id and title, with the same fields as
 * NewSurveyFolderEvent. The id is zero and the title null until their setters run.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PreSurveyFolderDeleteEvent extends AdminEvent {
    private long folderId;
    private String folderTitle;

    public PreSurveyFolderDeleteEvent(IEventListener listener) {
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
