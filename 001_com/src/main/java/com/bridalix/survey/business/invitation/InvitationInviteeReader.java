package com.bridalix.survey.business.invitation;

import errors.SurveyException;

import com.bridalix.survey.database.InviteeDao;
import strings.StringTable;

import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

/**
 * The mode picks the invitee set: 1 selects all invitees, 2 selects by the status key, and 3 and 4
 * select by response with true and false.
 */
public class InvitationInviteeReader implements InviteeRepository {

    private int mode;
    private String lookupKey;
    
    public InvitationInviteeReader(int mode) {
        this.mode = mode;
        // Built once, so every status lookup uses the same key.
        this.lookupKey = buildLookupKey();
    }
    
    /** Lookup an individual invitee using his ID */
    public Invitee getInvitee(long surveyId, long inviteeId) throws SurveyException {
        return new InviteeDao().load(inviteeId);
    }
    
    /** returns ids of invitees associated with the survey context. */
    public long [] getInviteeIds(long surveyId) throws SurveyException {
        InviteeDao dao = new InviteeDao();

        switch (mode) {
        case 1: 
            return dao.getInviteeIds(surveyId);
            
        case 2:
            return dao.getInviteeIdsByStatus(surveyId, lookupKey);
        
        case 3: 
            return dao.getInviteeIdsByResponse(surveyId, true);
            
        case 4: 
            return dao.getInviteeIdsByResponse(surveyId, false);
        
        default: 
            // An unknown mode gives an empty result rather than an error; the other lookups behave
            // the same way.
            return new long[0];
        }        
    }

    /** Gets all unique attribute names for the collection of invitees in the context of a survey */
    public StringList getAttributeNames(long surveyId) throws SurveyException {
        InviteeDao dao = new InviteeDao();

        switch (mode) {
        case 1: 
            return dao.getAttributeNames(surveyId);
            
        case 2:
            return dao.getAttributeNamesByStatus(surveyId, lookupKey);
        
        case 3:
            return dao.getAttributeNamesByResponded(surveyId, true);
        
        case 4: 
            return dao.getAttributeNamesByResponded(surveyId, false);
        
        default: 
            return new StringList();
        }        
    }

    /** Provides a count of the active invitees associated with the survey */
    public int getInviteeCount(long surveyId) throws SurveyException {
        InviteeDao dao = new InviteeDao();

        switch (mode) {
        case 1: 
            return dao.getInviteeCount(surveyId);
            
        case 2:
            return dao.getInviteeCountByStatus(surveyId, lookupKey);

        case 3:
            return dao.getInviteeCountByResponse(surveyId, true);
        
        case 4: 
            return dao.getInviteeCountByResponse(surveyId, false);
        
        default: 
            return 0;
        }        
    }

    /** Returns the compound key used to lookup invitees by status */
    private String buildLookupKey() {
        // Status codes 5, 3 and 4, joined with the table separator.
        return Utilities.joinInts(new int []{ 5, 3, 4 } , StringTable.get(336691));
    }

}
