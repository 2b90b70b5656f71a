package com.bridalix.survey.business.invitation;

import errors.SurveyException;

import app.survey.store.InviteeDao;

/**
 * Persists invitees using the invitee DAO. Implements the `InviteeHandler` interface and delegates invitee saving to
 * the data access layer, optionally skipping duplicates.
 */
public class DefaultInviteeWriter implements InviteeHandler {

    /**
     * Saves an invitee only if the email is not a duplicate.
     *
     * @param parent The invitation or list identifier
     * @param invitee The invitee to save
     * @throws SurveyException If persistence fails
     */
    @Override
    public void saveInvitee(long parent, Invitee invitee) throws SurveyException {
        // By default, duplicates are not saved.
        saveInvitee(parent, invitee, false);
    }

    /**
     * Saves an invitee, optionally allowing duplicate email addresses.
     *
     * @param parent The invitation or list identifier
     * @param invitee The invitee to save
     * @param allowDuplicates Whether duplicates should be inserted
     * @throws SurveyException If persistence fails
     */
    @Override
    public void saveInvitee(long parent, Invitee invitee, boolean allowDuplicates) throws SurveyException {
        InviteeDao dao = new InviteeDao();
        // The duplicate check passes invitee.getName() as the email; if a match exists, the
        // invitee is silently not saved and no error is raised.
        if (allowDuplicates || !dao.hasInviteeWithEmail(parent, invitee.getName())) {
            dao.saveInvitee(invitee, parent);
        }
    }
}
