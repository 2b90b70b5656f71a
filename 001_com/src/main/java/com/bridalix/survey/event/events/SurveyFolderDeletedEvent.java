/*
 * An admin event holding only a folder id. The id is not a constructor argument, so it reads as 0
 * until setFolderId runs.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class SurveyFolderDeletedEvent extends AdminEvent
{
    public SurveyFolderDeletedEvent( IEventListener eventListener )
    {
        super( eventListener );
    }


    private long folderId;

    public void setFolderId( long folderId )
    {
        this.folderId = folderId;
    }

    public long getFolderId( )
    {
        return folderId;
    }
}
