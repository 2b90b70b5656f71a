package com.bridalix.survey.business.invitation;

import app.survey.store.InviteeDao;

import errors.SurveyException;

/**
 * Adds invitees to the stored invitee pool, skipping those that are already there.
 *
 * @see Invitation
 * @see Invitee
 * @see InvitationVisitor
 */
public class InviteeListWriter implements InvitationVisitor {

  /** Constructs a writer that stores invitees to the invitee pool. */
  public InviteeListWriter() {
  }


  /**
   * Visits an invitee and stores it to the invitee pool unless it is already there.
   *
   * @param surveyId the identifier of the survey that is associated with this invitee object.
   * @param invitee the invitee to store.
   */
  public void visitInvitee(long surveyId, Invitee invitee) throws SurveyException {
    // A new DAO is created for each visit, so one writer keeps no state and can visit any number
    // of invitees.
    InviteeDao dao = new InviteeDao();

    if (!dao.hasInviteeWithEmail(surveyId, invitee.getInviteeEmail())) {
      // An invitee already present for this survey is skipped silently, with no error.
      dao.assignEntry(invitee, surveyId);
    }
  }
}
