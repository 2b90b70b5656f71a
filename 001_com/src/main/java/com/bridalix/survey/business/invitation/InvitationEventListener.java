/*
 * Callbacks for the three outcomes of an invitation send (sent, failed or skipped), each given the
 * survey, invitee and invitation ids and the invitation data.
 */
package com.bridalix.survey.business.invitation;

public interface InvitationEventListener {

    void onInvitationSent(long surveyId, long inviteeId, String invitationId, String invitationData);

    void onInvitationFailed(long surveyId, long inviteeId, String invitationId, String invitationData);

    void onInvitationSkipped(long surveyId, long inviteeId, String invitationId, String invitationData);
}
