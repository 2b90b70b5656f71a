package com.bridalix.survey.business.invitation;

import com.bridalix.survey.util.StringList;

import errors.BaseException;

/**
 * Used as a base for reading from various invitee sources.
 */
public interface InviteeSource {
    /**
     * Every method takes the list id; PanelistInviteeReader keeps only the first one it receives.
     */
    public Invitee getInvitee(long listId, long inviteeId) throws BaseException;

    public int getInviteeCount(long listId) throws BaseException;

    public long[] getInviteeIds(long listId) throws BaseException;

    public StringList getAttributeNames(long listId) throws BaseException;
}
