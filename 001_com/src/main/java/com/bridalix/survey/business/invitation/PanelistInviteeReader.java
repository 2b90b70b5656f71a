package com.bridalix.survey.business.invitation;

import errors.SurveyException;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.panel.Panelist;
import com.bridalix.survey.panel.PanelistManager;
import com.bridalix.survey.panel.SampleDefinitionManager;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.StringList;

/**
 * PanelistInviteeReader provides panelists as invitees.
 */
public class PanelistInviteeReader implements InviteeRepository {
   
   /**
    * Once set, later calls reuse the cached ids, so panelists that match afterwards are not seen
    * by this reader.
    */
   boolean prepared = false;

   LongList inviteeIds;
   /**
    * The user is looked up through the system user before matching.
    */
   long userId;


   /**
    * Constructor creates a panelist reader for the given user.
    *
    * @param userId the user identifier.
    */
   public PanelistInviteeReader(long userId) {
      this.userId = userId;
   }


   /**
    * Retrieves invitee attribute names.
    *
    * @param surveyId the survey identifier.
    * @return list of attribute names, which includes the panelist identifier.
    */
   public StringList getAttributeNames(long surveyId) throws SurveyException {
      StringList attributeNames = new StringList();

      // This is the only attribute column, filled with the panelist id by getInvitee under the
      // same key.
      attributeNames.add(I.I_2.I(335931));

      return attributeNames;
   }


   /**
    * Returns an invitee object holding the details of the given panelist.
    *
    * @param surveyId the survey identifier.
    * @param inviteeId the invitee identifier.
    * @return the invitee.
    */
   public Invitee getInvitee(long surveyId, long inviteeId) throws SurveyException {
      Panelist selection;

      // The panelist's name and email become the invitee's.
      selection = PanelistManager.getInstance().getPanelist(inviteeId);

      Invitee invitee = new Invitee();
      
      invitee.setInviteeName(selection.getName());
      invitee.setInviteeEmail(selection.getEmail());
      invitee.setAttribute(I.I_2.I(335931), "" + inviteeId); 
      
      return invitee;
   }


   /**
    * Finds the number of invitees/panelists associated with the given user:survey combination.
    *
    * @param surveyId the identifier of the survey.
    * @return count of invitees/panelists.
    */
   public int getInviteeCount(long surveyId) throws SurveyException {
      // This check only saves taking the lock; prepareReader checks again under it.
      if (!prepared) {
         prepareReader(surveyId);
      }

      return inviteeIds.size();
   }


   /**
    * Returns invitee identifier array.
    *
    * @param surveyId the survey identifier.
    * @return an identifier array.
    */
   public long[] getInviteeIds(long surveyId) throws SurveyException {
      if (!prepared) {
         prepareReader(surveyId);
      }

      return inviteeIds.toArray();
   }


   /**
    * Loads the matching invitee identifiers once.
    *
    * @param surveyId the survey identifier.
    */
   protected synchronized void prepareReader(long surveyId) throws SurveyException {
      // Checked again under the lock, so concurrent callers load the ids only once.
      if (prepared) {
         return;
      }

      User2 user = UserManager.getUserById(SystemGlobals.getSystemUser(), userId);

      // Ids are loaded for the first surveyId seen; later calls with a different surveyId get this
      // same list.
      inviteeIds = SampleDefinitionManager.getInstance().getSample(user, surveyId);

      // Set last, so a failed lookup leaves the reader unprepared and the next call tries again.
      prepared = true;
   }
}
