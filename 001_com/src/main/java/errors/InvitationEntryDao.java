/*
 * Declares operations on Invitee entries under an invitation id, including full, paged and
 * offset-limited listings; none of the methods takes a Connection parameter.
 */
package errors;

import com.bridalix.survey.business.invitation.Invitee;

import java.util.ArrayList;

public interface InvitationEntryDao {
    public void assignEntry(Invitee entry, long invitationId) throws SurveyException;

    public Invitee findEntry(long entryId) throws SurveyException;

    public ArrayList listEntries(long invitationId) throws SurveyException;

    /**
     * countEntries returns an ArrayList, while countEntriesOf returns an int.
     */
    public ArrayList countEntries(long invitationId) throws SurveyException;

    public ArrayList listEntriesPage(long invitationId, int page) throws SurveyException;

    public void resetEntry(long entryId) throws SurveyException;

    public void deleteEntry(long entryId) throws SurveyException;

    public void saveEntry(Invitee entry) throws SurveyException;

    /**
     * Takes an offset and a limit, whereas listEntriesPage takes a single page number.
     */
    public ArrayList listEntryRange(long invitationId, int offset, int limit) throws SurveyException;

    public int countEntriesOf(long invitationId) throws SurveyException;
}
