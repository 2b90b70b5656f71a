package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * An item has been saved in the history of a panelist
 *
 */
public class PanelistHistoryItemSavedEvent extends SurveyEvent {

    /**
     * inviteeId and panelistId are independent. Either may be set without the other, and each
     * reads 0 until set.
     */
    private long inviteeId;
    private long panelistId;
    /**
     * historyType is a plain int with no constants defined here. It reads 0 until set.
     */
    private int historyType;

    public PanelistHistoryItemSavedEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @return Returns the inviteeId.
     */
    public long getInviteeId() {
        return inviteeId;
    }

    /**
     * @param aInviteeId The inviteeId to set.
     */
    public void setInviteeId(long aInviteeId) {
        inviteeId = aInviteeId;
    }


    /**
     * @return Returns the panelistId.
     */
    public long getPanelistId() {
        return panelistId;
    }

    /**
     * @param aPanelistId The panelistId to set.
     */
    public void setPanelistId(long aPanelistId) {
        panelistId = aPanelistId;
    }

    /**
     * @param aHistoryType The historyType to set.
     */
    public void setHistoryType(int aHistoryType) {
        historyType = aHistoryType;
    }
    /**
     * @return Returns the historyType.
     */
    public int getHistoryType() {
        return historyType;
    }
}
