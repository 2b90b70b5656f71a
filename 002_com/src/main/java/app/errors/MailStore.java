/*
 * Declares mail persistence and delivery. It records messages, sets the to, cc and sender
 * addresses for a message id, and fetches messages for a javax.mail Session. It also deletes
 * messages, queues a recipient address, and sends a message built from plain from, to, subject,
 * body and reply-to strings.
 */
package app.errors;

import com.bridalix.survey.util.MailMessage;
import com.bridalix.survey.util.RecipientAddress;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

public abstract interface MailStore
{
	public abstract MailMessage[] getRecipients(Session session)
			throws DataAccessException;

	public abstract long addMailMessage(MailMessage mailMessage)
			throws DataAccessException;

	public abstract long sendMail(String fromAddress, String toAddress,
			String subject, String body, String replyTo)
			throws DataAccessException;

	public abstract void setMailAddresses(long mailMessageId,
			Address[] toAddresses, Address[] ccAddresses)
			throws DataAccessException;

	public abstract void setSender(long mailMessageId, InternetAddress sender)
			throws DataAccessException;

	public abstract void deleteMailMessage(MailMessage mailMessage)
			throws DataAccessException;

	public abstract void queueMail(RecipientAddress mailNode)
			throws DataAccessException;
}
