package com.bridalix.survey.business.invitation;

import com.bridalix.survey.database.InviteeDao;
import com.bridalix.survey.exception.SurveyException;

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
        // The duplicate check passes the invitee's email; if a match exists, the
        // invitee is silently not saved and no error is raised.
        if (allowDuplicates || !dao.inviteeExists(parent, invitee.getInviteeEmail())) {
            dao.create(invitee, parent);
        }
    }
}
