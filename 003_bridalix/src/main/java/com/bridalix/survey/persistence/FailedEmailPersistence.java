/*
 * Keeps emails that failed to send. insertMessage and saveMessage each return a message id, which
 * saveRecipients and removeRecipient use as the key for recipients. getFailedEmails rebuilds Email
 * objects using the given mail Session.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.util.Email;
import com.bridalix.survey.util.EmailRecipient;
import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

/**
 * The store operations that FailedEmailManager implements.
 */
public interface FailedEmailPersistence {
	Email[] getFailedEmails(Session session);
	long saveMessage(Email failedEmail);
	long insertMessage(String fromName, String fromEmail, String subject, String message, String emailType) throws PersistenceException;
	/**
	 * Failed and invalid recipients arrive as two separate address arrays for the same message id.
	 */
	void saveRecipients(long failedEmailMsgId, Address[] failedRecipients, Address[] invalidRecipients);
	void removeRecipient(long failedEmailMsgId, InternetAddress recipient);
	void updateRecipient(EmailRecipient recipient);
	void updateMessage(Email failedEmail);
}
