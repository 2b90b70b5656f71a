/*
 * Declares handling of mail accounts, which are represented as SurveyMimeMessage objects, and
 * sending for a survey id with JavaMail Address types; saveMailAccount and createMailAccount
 * return a long, and the other methods return nothing.
 */
package errors;

import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SurveyMimeMessage;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

public interface MailSenderDao {
    public SurveyMimeMessage[] listMailAccounts(Session session) throws SurveyException;

    public long saveMailAccount(SurveyMimeMessage msg) throws SurveyException;

    public long createMailAccount(String name, String protocol, String provider, String username, String password) throws SurveyException;

    /**
     * sendMail takes arrays of sender and recipient Address, while addRecipient takes one
     * InternetAddress for the survey id.
     */
    public void sendMail(long surveyId, Address[] sender, Address[] recipients) throws SurveyException;

    public void addRecipient(long surveyId, InternetAddress recipient) throws SurveyException;

    public void updateMailAccount(SurveyMimeMessage msg) throws SurveyException;

    public void sendMailMessage(RecipientAddress ra) throws SurveyException;
}
