package com.bridalix.survey.business.invitation;

import com.bridalix.survey.database.InviteeListDb;

import com.bridalix.survey.util.StringList;

import errors.SurveyException;

/**
 * Provides invitees read from a stored invitee list.
 */
public class InviteeListInviteeReader implements InviteeRepository {
   /**
    * Constructs an invitee reader that provides invitees from a stored invitee list.
    */
   public InviteeListInviteeReader() {
   }


   /**
    * Returns an invitee from the underlying list.
    *
    * @param surveyId the survey identifier.
    * @param inviteeId the invitee identifier.
    * @return the invitee.
    */
   public Invitee getInvitee(long surveyId, long inviteeId) throws SurveyException {
      // A new store is created on every call. The reader keeps no state, so each call reads the
      // list as it is stored at that moment.
      InviteeListDb store = new InviteeListDb();
      
      return store.getInvitee(surveyId, inviteeId);
   }


   /**
    * Returns invitee identifier array.
    *
    * @param surveyId the survey identifier.
    * @return an identifier array.
    */
   public long[] getInviteeIds(long surveyId) throws SurveyException {
      InviteeListDb store = new InviteeListDb();

      return store.getInviteeIds(surveyId);
   }


   /**
    * Retrieves invitee attribute names.
    *
    * @param surveyId the survey identifier.
    * @return list of attribute names.
    */
   public StringList getAttributeNames(long surveyId) throws SurveyException {
      InviteeListDb store = new InviteeListDb();

      return store.getInviteeAttributes(surveyId);
   }


   /**
    * Finds the number of invitees associated with this reader.
    *
    * @return count of invitees.
    */
   public int getInviteeCount(long surveyId) throws SurveyException {
      // Counted directly from the store, so the count can differ from a later getInviteeIds result
      // if the list changes in between.
      InviteeListDb store = new InviteeListDb();

      return store.getInviteeCount(surveyId);
   }
}
