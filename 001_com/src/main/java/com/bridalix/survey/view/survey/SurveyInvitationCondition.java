package com.bridalix.survey.view.survey;

import static strings.StringPool.decode;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.invitation.InvitationRecord;
import com.bridalix.survey.util.Utilities;

/**
 * Condition that passes or fails on how many entries InvitationRecord counts for invitationId.
 */
public class SurveyInvitationCondition implements MultipleRestriction {

    Respondent respondent;
    SurveyProxy survey;
    long invitationId;

    public SurveyInvitationCondition(long invitationId) {
        this.invitationId = invitationId;
    }

    @Override
    public boolean checkMultiple() throws SurveyException {
        try {
            // A count of -1 passes in both branches, like a positive count; zero and other
            // negative counts fail.
            long cnt = InvitationRecord.countEntries(invitationId);

            if(respondent == null) {
                // a positive count or -1 lets the respondent through
                if(cnt > 0 || cnt == -1L) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // A known respondent always fails when page responses are stored and invitation
                // anonymity is 2, whatever the count.
                if(survey.getStorePageResponseOn() && survey.getInvitationsAnonymity() == 2) {
                    return false;
                }
                // With a respondent, a positive count passes only if it differs from the
                // respondent's id, while -1 always passes.
                if((cnt > 0 && (cnt != respondent.getRespondentId())) ||
                   cnt == -1L) {
                    return true;
                }
                return false;
            }
        } catch (errors.SurveyException e) {
            // Data access failures are logged, then rethrown as SurveyException with a message id.
            Utilities.logException(null, e, decode(459200));
            throw new SurveyException(e.getMessage(), decode(445376));
        }
    }

    @Override
    public void setStatus() {}

    @Override
    public void resetStatus() {}

    @Override
    public void setResponse(Respondent respondent) {
        this.respondent = respondent;
    }

    @Override
    public void setSurvey(SurveyProxy survey) {
        this.survey = survey;
    }
}
