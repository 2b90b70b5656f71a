/*
 * Declares list, save, find, update and delete operations on InvitationBean records keyed by a
 * long id; none of the methods takes a Connection parameter.
 */
package errors;

import com.bridalix.survey.business.invitation.InvitationBean;

import java.util.ArrayList;

public interface InvitationUserDao {
    public ArrayList listInvitationUsers() throws SurveyException;

    public void saveInvitationUser(InvitationBean bean) throws SurveyException;

    public InvitationBean findInvitationUser(long id) throws SurveyException;

    public void updateInvitationUser(InvitationBean bean) throws SurveyException;

    public void deleteInvitationUser(long id) throws SurveyException;
}
