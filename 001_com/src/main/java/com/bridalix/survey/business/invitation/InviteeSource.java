package com.bridalix.survey.business.invitation;

import com.bridalix.survey.util.StringList;

import app.exception.SurveyException;

/**
 * Used as a base for reading from various invitee sources.
 */
public interface InviteeSource {
    /**
     * Every method takes the list id; PanelistInviteeReader keeps only the first one it receives.
     */
    public Invitee getInvitee(long listId, long inviteeId) throws SurveyException;

    public int getInviteeCount(long listId) throws SurveyException;

    public long[] getInviteeIds(long listId) throws SurveyException;

    public StringList getAttributeNames(long listId) throws SurveyException;
}
