/*
 * Stores mail messages and their recipients. saveMessage and insertMessage return a long id, and
 * addRecipients and removeAddress name a message by such an id to add To and Cc addresses or drop
 * one. listSurveys reads stored messages back as an array, given a JavaMail Session.
 */
package DataAccess;

import com.bridalix.survey.util.MailMessage;
import com.bridalix.survey.util.MailRecipient;
import errors.SurveyException;
import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

/**
 * Data access (message store); SurveyMailStore is the JDBC implementation.
 */
public interface MessageStore {
	MailMessage[] listSurveys(Session session) throws SurveyException;
	long saveMessage(MailMessage message) throws SurveyException;
	long insertMessage(String from, String email, String subject, String body, String bodytype) throws SurveyException;
	void addRecipients(long id, Address[] to, Address[] cc) throws SurveyException;
	void removeAddress(long id, InternetAddress addr) throws SurveyException;
	void updateAddress(MailRecipient addr) throws SurveyException;
	void updateMessage(MailMessage message) throws SurveyException;
}
