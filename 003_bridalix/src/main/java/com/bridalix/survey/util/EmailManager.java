/*
 * Sends mail over SMTP through a main server, falling back to a second server, and keeps
 * undeliverable messages in a failed-email store so that sendFailedEmails can retry them. Server
 * names, credentials, encryption methods and ports come from SystemGlobals or from constructor
 * arguments. sendEmail(Email) rebuilds the shared mailProperties for every connection attempt.
 * Messages are built against the default session, but every connection goes through a fresh
 * session made from the current properties. Each recipient is sent separately and gets status 1
 * when delivered or 3 when it failed; sendFailedEmails reads these statuses to decide which stored
 * recipients to remove.
 */
package com.bridalix.survey.util;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.FailedEmailManager;
import com.bridalix.survey.persistence.FailedEmailPersistence;
import com.bridalix.survey.persistence.PersistenceException;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.internet.InternetAddress;

/**
 * The <code>EmailManager</code> class represents a mechanism for sending emails.
 * This class can create and send emails. It also delegates failed emails persistence
 * to an instance of the <code>FailedEmailPersistence</code> class.
 * 
 */
public class EmailManager
{
    /**
     * Static, so the two nested listener classes log through it as well.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.util.EmailManager");

    /**
     * Values for the contentType arguments of sendEmail and createEmail.
     */
    public static final String EMAIL_TYPE_TEXT = "text/plain";
    public static final String EMAIL_TYPE_HTML = "text/html";

    public static final String FAILED_EMAIL_UNSENT_VALID = "The message has not been delivered.";
    public static final String FAILED_EMAIL_INVALID = "Invalid email address.";
    
    public static final int NEW_EMAIL = 0;
    public static final int FAILED_EMAIL = 1;

//Encryption methods
    public static final String ENCRYPTION_METHOD_TLS = "TLS/STARTTLS";
    /**
     * sendEmail compares the configured methods with these case-insensitively; any other value,
     * including None, connects without TLS or SSL settings.
     */
    public static final String ENCRYPTION_METHOD_SSL = "SSL";
    public static final String ENCRYPTION_METHOD_NONE = "None";

    /**
     * Shared by the main and the fallback connection setup; mail.smtp.sendpartial stays set across
     * attempts and mail.smtp.auth is overwritten by every attempt.
     */
    private Properties mailProperties;
    /**
     * Default session used to build messages and to load failed emails; the transport connects
     * through a separate session.
     */
    private Session session;
	/**
	 * Holds the connection to whichever server was tried last; every attempt replaces it, and it
	 * is closed after the recipients are processed.
	 */
	private Transport transport;

    /**
     * Stores messages and recipients that could not be delivered, keyed by the failed id kept on
     * each Email.
     */
    private FailedEmailPersistence failedEmailStore;
	PrimaryConnector primaryConnector;
	SecondaryConnector secondaryConnector;

//Primary Mail Server Settings
    private String mainServer;
	/**
	 * sendEmail sets this to null when it is empty, so later calls also connect without
	 * authentication.
	 */
	private String mainUserName;
    private String mainPassword;
    private String mainEncryptionMethod;
    /**
     * Only the three-argument constructor keeps this default; the other constructors overwrite it.
     */
    private String mainPort = "25";

//Secondary Mail Server Settings
    private String secondServer;
	private String secondUserName;
    private String secondPassword;
    private String secondEncryptionMethod;
    private String secondPort = "25";

    /**
     * Given to every Email that this manager creates.
     */
    private String charset;

/**
 * Constructs the <code>EmailManager</code> object.
 *
 * @param   charsetName   the charset used for the emails.
 */
    public EmailManager(String charsetName)
    {
        mailProperties = new Properties();
        failedEmailStore = new FailedEmailManager();
		primaryConnector = new PrimaryConnector(this);
		secondaryConnector = new SecondaryConnector(this);
        // Makes JavaMail deliver to the valid addresses of a message even when others are
        // rejected, instead of failing the whole send.
        mailProperties.put("mail.smtp.sendpartial", "true");
        // The default session is shared across the JVM, so these properties take effect only if no
        // default session existed yet.
        session = Session.getDefaultInstance(mailProperties, null);

        // Settings for both servers are read once here, so later changes reach only managers that
        // are created afterwards.
        mainServer = SystemGlobals.getMainMailServer();
        mainUserName = SystemGlobals.getMainMailServerUserName();
        mainPassword = SystemGlobals.getMainMailServerPassword();
        mainEncryptionMethod = SystemGlobals.getMainMailServerEncryptionMethod();
        mainPort = SystemGlobals.getMainMailServerPort();

        secondServer = SystemGlobals.getSecondMailServer();
        secondUserName = SystemGlobals.getSecondMailServerUserName();
        secondPassword = SystemGlobals.getSecondMailServerPassword();
        secondEncryptionMethod = SystemGlobals.getSecondMailServerEncryptionMethod();
        secondPort = SystemGlobals.getSecondMailServerPort();

        charset = charsetName;
        // When debug logging is on, JavaMail protocol tracing for this session is turned on too.
        if (log.isDebugEnabled())
            session.setDebug(true);
    }

/**
 * Constructs the <code>EmailManager</code> object.
 *
 * @param   mainServerName   the url of the main mail server.
 * @param   secondServerName   the url of the second mail server.
 * @param   charsetName   the charset used for the emails.
 */
    public EmailManager(String mainServerName, String secondServerName, String charsetName)
    {
        // User names, passwords and encryption methods stay null, so both servers are reached
        // without authentication over plain SMTP on the default port 25.
        mailProperties = new Properties();
        failedEmailStore = new FailedEmailManager();
		primaryConnector = new PrimaryConnector(this);
		secondaryConnector = new SecondaryConnector(this);
        mailProperties.put("mail.smtp.sendpartial", "true");
        session = Session.getDefaultInstance(mailProperties, null);

        mainServer = mainServerName;
        secondServer = secondServerName;
        charset = charsetName;
        if (log.isDebugEnabled())
            session.setDebug(true);
    }

    public Session getSession()
    {
        // Fetches the default session again on every call and stores it in the field before
        // returning it.
        session = Session.getDefaultInstance(mailProperties, null);
        if (log.isDebugEnabled())
            session.setDebug(true);
		return session;
    }

/**
 * Returns all failed emails which are stored in the database.
 *
 * @return   an array of all failed emails
 */
    public Email[] getFailedEmails()
        throws EmailException
    {
        try {
            // Store errors are wrapped in EmailException, so callers only have to handle one
            // exception type.
            return failedEmailStore.getFailedEmails(session);
        }
        catch (PersistenceException e) {
            throw new EmailException("EmailManager.updateFailedEmails()\n" + e.toString());
        }
    }

/**
 * Creates and sends an email. The message is formatted according to contentType.
 *
 * @param   subject       The email subject
 * @param   sender        The sender's address
 * @param   recipients    The list of the recipients
 * @param   bodyHtml      The HTML email body
 * @param   bodyText      The Text email body
 * @param   contentType   The message content type
 */
public void sendEmail(String subject, String sender, EmailRecipient[] recipients, String bodyHtml, String bodyText, String contentType)
{
    Email msg;
    try
    {
        // Building the message can fail before any server is contacted; in that case the raw
        // fields are written to the store directly rather than through saveFailedMessage.
        msg = new Email(subject, sender, recipients, bodyHtml, bodyText, contentType, session, charset);
    } catch (EmailCreationException e) {
        log.error("\n\nERROR:EmailManager.sendEmail(): Email creation failed \n" + e.toString());
        // If insertMessage throws, saveRecipients is skipped and nothing of this message is
        // stored; in either case every recipient ends with status 3.
        long failedId = -1;
        try
        {
            failedId = failedEmailStore.insertMessage(subject, sender, bodyHtml, bodyText, contentType);
            saveRecipients(failedId, recipients, null);
        } catch (PersistenceException pe) {
            log.error("\n\nERROR: " + pe.toString());
        }
        // Null entries are skipped, so a partly filled recipient array is accepted.
        setRecipientsStatus(recipients, 3);
        return;
    }

    try
    {
        sendEmail(msg);
    } catch (EmailException e)
    {
        // Every entry of recipients gets the status the exception carries, replacing the 1 or 3
        // that sendEmail(Email) may already have set on it.
        setRecipientsStatus(recipients, e.getStatus());
    }
}

/**
 * Creates an <code>Email</code> message.
 *
 * @param   fromName     the sender's name
 * @param   fromAddress  the sender's email address
 * @param   subject      the message subject
 * @param   body         the message body
 * @param   contentType  the message content type
 * @return   A new email object
*/
    public Email createEmail(String fromName, String fromAddress, String subject, String body, String contentType) throws EmailCreationException
    {
        // The message uses this manager's default session and charset; the caller adds recipients
        // afterwards, as main does with addRecipient.
        Email msg = new Email(session, charset);
        msg.createMessage(fromName, fromAddress, subject, body, contentType);
        return msg;
    }

/**
 * Sends an <code>Email</code> message. If there was introduced an error
 * during sending the email then the type of the error is specified by
 * means of the thrown <code>EmailException</code>.
 *
 * @param   msg   the email message
 * @exception   EmailException
 */
    public void sendEmail(Email msg)
        throws EmailException
    {
        // A missing server only produces a warning; the method still goes on to attempt a
        // connection.
        if (((mainServer == null) || (mainServer.equals("")))
           && ((secondServer == null) || (secondServer.equals("")))) {
			log.warn("-------------------------------\n"
					+"Unable to send email. Mail server is not set.\n"
					+"-------------------------------");
        }
        EmailRecipient[] emailRecipients = msg.getRecipientList();
        // When there are no recipients, nothing is saved to the failed store; the method just
        // returns.
        if ((emailRecipients == null) || (emailRecipients.length < 1))
        {
            log.error("EmailManager.sendEmail(): Email "+msg.toLogString()+" was not sent. No recipients found.");
            return;
        }
		
		// connect to the main server
		EmailException exception = null;
        // Set only when the encryption method is SSL, which selects the smtps transport below.
        boolean ssl = false;
		try
		{
            // Without this, a port or SSL socket factory left by an earlier call or by the other
            // server would still apply to this attempt.
            clearConnectionProperties();
//Authentication in use?
			if ((mainUserName == null) || (mainUserName.equals("")))
			{
				mailProperties.put("mail.smtp.auth", "false");
				// Example: if mainUserName is "", it becomes null here, so even when mainPort is
				// set, connect below takes the overload without a port and passes no credentials.
				mainUserName = null;
				mainPassword = null;
			} else {
				// Encryption is configured only inside this authenticated branch, so a server
				// without a user name is always contacted over plain SMTP, whatever its encryption
				// method says.
				mailProperties.put("mail.smtp.auth", "true");
			//Check what encryption method has to be used
				if ((mainEncryptionMethod != null) && (mainEncryptionMethod.equalsIgnoreCase(ENCRYPTION_METHOD_TLS))) {
                    mailProperties.put("mail.transport.protocol", "smtp");
                    mailProperties.put("mail.smtp.starttls.enable", "true");
				} else if ((mainEncryptionMethod != null) && (mainEncryptionMethod.equalsIgnoreCase(ENCRYPTION_METHOD_SSL))) {
                    ssl = true;
					mailProperties.put("mail.transport.protocol", "smtps");
                    mailProperties.put("mail.smtp.socketFactory.port", mainPort);
                    mailProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				}
            }
            // The port property is set for both connect overloads, so the overload without a port
            // still uses the configured port.
            if ((mainPort != null) && (!mainPort.trim().equals("")))
                mailProperties.put("mail.smtp.port", mainPort);

            // Masks the password for the log with one asterisk per character; for example, a
            // six-character password is logged as ******, so only its length shows.
            String debPassword = "";
            for (int i = 0; (mainPassword != null) && (i < mainPassword.length()); i++)
                debPassword += "*";
            log.debug("Trying to connect to the main mail server (" + mainServer + ", " + mainUserName + ", " + debPassword +")");

            // Session.getInstance builds a new session from the current properties, which the
            // shared default session would not pick up. The connect overload that takes a port is
            // used only when a port is set and a user name exists.
            if (ssl)
                transport = Session.getInstance(mailProperties).getTransport("smtps");
            else
                transport = Session.getInstance(mailProperties).getTransport("smtp");

//Create a connection.
			if ((mainPort != null) && (!mainPort.trim().equals("")) && (mainUserName != null))
                transport.connect(mainServer, Integer.parseInt(mainPort), mainUserName, mainPassword);
            else
                transport.connect(mainServer, mainUserName, mainPassword);
        } catch (NoSuchProviderException e) {
            log.error("EmailManager.sendEmail(): Can not find provider. " + e.toString());
            // A missing provider ends the call at once: the message is saved if it is marked for
            // saving, and the second server is not tried.
            if (msg.getSave())
            {
                msg.setFailedId(saveFailedMessage(msg));
                saveFailedEmail(msg);
            }
            // On this path, unlike the other failures, recipient statuses are left unchanged.
            EmailException exc = new EmailException("Email Error");
            exc.setRecipients(msg.getRecipientList());
            throw exc;
        } catch (AuthenticationFailedException e) {
			log.error("EmailManager.sendEmail(): Authentication failed");
            // Authentication, state and connection errors are only remembered here, so the second
            // server can still be tried below.
            exception = new EmailException("Email Error");
		} catch (IllegalStateException e) {
			log.error("EmailManager.sendEmail(): Illegal state: " + e.getMessage());
            exception = new EmailException("Email Error");
		} catch (MessagingException e) {
			log.error("EmailManager.sendEmail(): Cannot connect to the main mail server " + mainServer + ": " + e.toString());
			exception = new EmailException("Email Error");
		}
		
		// connect to the second server
        if(!transport.isConnected())
        {
            // Runs only when the main transport is not connected; without a second server, the
            // main server's exception stays set and is thrown below.
            if ((secondServer != null) && (!secondServer.equals("")))
            {
                // Drops the main server's failure so that a successful fallback sends normally; a
                // failure here sets its own exception.
                exception = null;
                try
                {
                    ssl = false;
                    clearConnectionProperties();
                    // The port is set before the authentication branch here, unlike on the main
                    // path; the result is the same because that branch never touches
                    // mail.smtp.port.
                    if ((secondPort != null) && (!secondPort.trim().equals("")))
                        mailProperties.put("mail.smtp.port", secondPort);

                    if ((secondUserName == null) || (secondUserName.equals("")))
                    {
                        mailProperties.put("mail.smtp.auth", "false");
                        secondUserName = null;
                        secondPassword = null;
                    } else {
                        mailProperties.put("mail.smtp.auth", "true");
            //Check what encryption method has to be used
                        if ((secondEncryptionMethod != null) && (secondEncryptionMethod.equalsIgnoreCase(ENCRYPTION_METHOD_TLS))) {
                            mailProperties.put("mail.transport.protocol", "smtp");
                            mailProperties.put("mail.smtp.starttls.enable", "true");
                        } else if ((secondEncryptionMethod != null) && (secondEncryptionMethod.equalsIgnoreCase(ENCRYPTION_METHOD_SSL))) {
                            ssl = true;
                            mailProperties.put("mail.transport.protocol", "smtps");
                            mailProperties.put("mail.smtp.socketFactory.port", secondPort);
                            mailProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                        }
                    }
            //Creating debug entry for second server configuration
                    String debPassword = "";
                    for (int i = 0; (secondPassword != null) && (i < secondPassword.length()); i++)
                        debPassword += "*";
                    log.info("Connection to the main mail server failed. Trying to connect to the"
                        + " second mail server (" + secondServer + ", " + secondUserName + ", " + debPassword + ")");

                    if (ssl)
                        transport = Session.getInstance(mailProperties).getTransport("smtps");
                    else
                        transport = Session.getInstance(mailProperties).getTransport("smtp");
                    // Chooses the connect overload the same way as for the main server, using the
                    // second server's port and user name.
                    if ((secondPort != null) && (!secondPort.trim().equals("")) && (secondUserName != null))
                        transport.connect(secondServer, Integer.parseInt(secondPort), secondUserName, secondPassword);
                    else
                        transport.connect(secondServer, secondUserName, secondPassword);
                } catch (NoSuchProviderException e) {
                    log.error("EmailManager.sendEmail(): Can not find provider. " + e.toString());
                    // As on the main server, a missing provider saves the message and throws at
                    // once.
                    if (msg.getSave())
                    {
                        msg.setFailedId(saveFailedMessage(msg));
                        saveFailedEmail(msg);
                    }
                    EmailException exc = new EmailException("Email Error");
                    exc.setRecipients(msg.getRecipientList());
                    throw exc;

                } catch (AuthenticationFailedException e) {
                    log.error("EmailManager.sendEmail(): Authentication failed");
                    exception = new EmailException("Email Error");
                } catch (IllegalStateException e) {
                    log.error("EmailManager.sendEmail(): Illegal state: " + e.getMessage());
                    exception = new EmailException("Email Error");
                } catch (MessagingException e) {
                    log.error("EmailManager.sendEmail(): Can not connect to the second mail server: " + e.toString());
                    exception = new EmailException("Email Error");
                }
            } else {
                log.error("EmailManager.sendEmail(): Second mail server is not set.");
            }
        }

//Throwing an exception if there was no connection made
        if (exception != null)
        {
//Saving message in db
            if (msg.getSave())
            {
                // The message record is saved first, so that saveFailedEmail can store all
                // recipients under the new failed id.
                msg.setFailedId(saveFailedMessage(msg));
                saveFailedEmail(msg);
                log.info("Failed emails have been saved.");
            }
//Setting the exception status
            exception.setRecipients(msg.getRecipientList());
            // No recipient could be attempted on either server, so all of them are marked 3.
            emailRecipients = msg.getRecipientList();
            for (int i = 0; i < emailRecipients.length; i++)
                emailRecipients[i].setStatus(3);
            throw exception;
        }

        // Sending happens only with an open transport; otherwise the method ends without sending
        // and without throwing.
        if(transport.isConnected()) {
			log.debug("EmailManager.sendEmail(): connected to mailserver");
			try {
				// A failure to set the sent date is logged and does not stop sending.
				msg.setSentDate(new Date(TimeUtil.getLongTime()));
			} catch (Exception e) {
				log.error("EmailManager.sendEmail(): unable to set sent date:\n" + Utilities.getStackTraceAsString(e));
			}
//Trying to send an email for each recipient
            Address[] to;
            // Each recipient is sent separately, with the TO header replaced by just that address,
            // so a rejected address marks only that recipient as failed while the others still get
            // the message.
            for (int i = 0; i < emailRecipients.length; i++)
            {
                to = new Address[1];
                to[0] = emailRecipients[i];
                EmailRecipient emailRecipient = (EmailRecipient)to[0];
                try
                {
                    msg.setRecipients(Message.RecipientType.TO, to);
                    log.debug("EmailManager.sendEmail(): sending the email");
                    transport.sendMessage(msg,msg.getAllRecipients());
                    emailRecipient.setStatus(1);
                } catch (MessagingException e)
                {
                    log.error("EmailManager.sendEmail():\n\n" + e.toString());
                    emailRecipient.setStatus(3);
                    // With saving on, only this address goes to the store; saveFailedRecipients
                    // creates the message record when the first recipient fails.
                    if (msg.getSave())
                        saveFailedRecipients(msg, to, null);
                    // Thrown only after every recipient has been tried and the connection closed.
                    exception = new EmailException("Email Error");
                }
            }
//Closing the connection
            try
            {
                // A failure to close is only logged and does not change recipient statuses.
                transport.close();
            } catch (MessagingException e)
            {
                log.error("\n\nEmailManager.sendEmail()" + "\n" + e.toString());
            }
            if (exception != null)
            {
                log.error("EmailManager.sendEmail(): One or more messages could not be sent");
                throw exception;
            }
		} //if connected
 	}

    /**
     * Removes the transport, encryption and port settings a previous connection left, so each
     * connection starts from its own server's settings.
     */
    private void clearConnectionProperties() {
        // mail.smtp.auth and mail.smtp.sendpartial stay in place; every attempt sets auth itself.
        mailProperties.remove("mail.transport.protocol");
        mailProperties.remove("mail.smtp.starttls.enable");
        mailProperties.remove("mail.smtp.socketFactory.port");
        mailProperties.remove("mail.smtp.socketFactory.class");
        mailProperties.remove("mail.smtp.port");
    }

    /**
     * Sets up only a main server using the given credentials, with STARTTLS on port 587 and
     * protocol tracing always on. The second server fields stay null, so a failed main connection
     * is not retried anywhere else.
     */
    public EmailManager(String sender, String recipient, String smtpName, String userName, String password) {
        mailProperties = new Properties();
        failedEmailStore = new FailedEmailManager();
        primaryConnector = new PrimaryConnector(this);
        secondaryConnector = new SecondaryConnector(this);
        mailProperties.put("mail.smtp.sendpartial", "true");
        session = Session.getDefaultInstance(mailProperties, null);
        this.mainServer = smtpName;
        mainUserName = userName;
        mainPassword = password;
        // Applies only because a user name is given; with a null or empty userName, sendEmail uses
        // plain SMTP.
        mainEncryptionMethod = EmailManager.ENCRYPTION_METHOD_TLS;
        mainPort = "587";
        charset = "ISO_8859_1";
        session.setDebug(true);
    }
    
    /**
     * Sends one test message; the arguments in order are sender address, recipient address, SMTP
     * host, user name and password. With fewer than five arguments, the exception is caught and
     * printed.
     */
    public static void main(String[] args) {
        EmailManager em;
        try {
            em = new EmailManager(args[0], args[1], args[2], args[3], args[4]);
            EmailRecipient erec = new EmailRecipient(args[1]);
            // Sends from args[0] under the name Test, with an HTML body.
            Email email = em.createEmail("Test", args[0], "test", "testing", "text/html");
            email.addRecipient(erec);
            em.sendEmail( email );
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

/**
 * Try to send all failed emails.
 */
    public void sendFailedEmails()
    {
        try
        {
            // Only a failure to load reaches the catch at the end; save and removal errors are
            // logged inside the helpers.
            Email[] failedMessages = failedEmailStore.getFailedEmails(session);
            if ((failedMessages == null) || (failedMessages.length < 1))
            {
                log.info("There are no failed emails.");
                return;
            } else {
                log.info("Sending failed emails, " + failedMessages.length + " one(s).");
            }
            for (int i = 0; i < failedMessages.length; i++)
            {
                try
                {
                    // With saving off, a retried message that fails again is not stored a second
                    // time, because its records are already in the store.
                    failedMessages[i].setSave(false);
                    sendEmail(failedMessages[i]);
                } catch (EmailException e)
                {
                    // A failing message is logged and the loop goes on with the next one.
                    log.warn("\n\nERROR:EmailManager.sendFailedEmails(): Can not send failed emails (invalid address)\n" + e.toString());
                }
                // Recipients who got the message (status 1) leave the store; the others stay for the next run.
                EmailRecipient[] recipients = failedMessages[i].getRecipientList();
                for (int j = 0; j < recipients.length; j++)
                    if (recipients[j].getStatus() == 1)
                        removeFailedRecipients(failedMessages[i], new Address[] { recipients[j] });
            }
        } catch (PersistenceException e)
        {
            log.error("\n\nEmailManager.sendFailedEmails(): Can not send failed emails\n" + e.toString());
        }
    }

/**
 * Try to update message with the given failedId
 */
    public void updateFailedMessage(Email msg)
        throws EmailException
    {
        try
        {
            // Store errors become EmailException carrying the store's message text.
            failedEmailStore.updateMessage(msg);
        } catch (PersistenceException e)
        {
            throw new EmailException("EmailManager.updateFailedEmails()\n" + e.toString());
        }
    }

/**
 * Try to update recipient with the given failedId
 */
    public void updateRecipient(EmailRecipient er)
        throws EmailException
    {
        try
        {
            // Store errors become EmailException, as in updateFailedMessage.
            failedEmailStore.updateRecipient(er);
        } catch (PersistenceException e)
        {
            throw new EmailException("EmailManager.updateRecipient()\n" + e.toString());
        }
    }

/**
 * Try to save failed recipients of a message and update the failedId property.
 * @param md is the message to update
 */
    private void saveFailedRecipients(Message md, Address[] invalidAddresses, Address[] unsentAddresses)
    {
        Email msg = (Email)md;
        // A positive id means the message is already stored, so only the recipients are added.
        // Otherwise the message is stored first and its new id is kept on the Email; for example,
        // the first failing recipient creates record 42, and later failures reuse 42.
        long failedId = msg.getFailedId();
        if (failedId > 0)
        {
            saveRecipients(failedId, invalidAddresses, unsentAddresses);
        } else {
            // When the save fails, -1 becomes the message's id and the recipients are still passed
            // with it.
            failedId = saveFailedMessage(msg);
//Set the failed ID
            msg.setFailedId(failedId);
            saveRecipients(failedId, invalidAddresses, unsentAddresses);
        }
    }

/**
 * Try to save a failed message and return the failedId property.
 * @param msg is the message to save
 */
    private long saveFailedMessage(Email msg)
    {
        // Returns -1 when the store throws; callers keep that value as the message's failed id.
        long failedId = -1;
        try
        {
            failedId = failedEmailStore.saveMessage(msg);
        } catch (PersistenceException pe)
        {
            log.error("\n\nEmailManager.saveMessage(): Can not seve failed message\n" + pe.toString());
        }
        return failedId;
    }

/**
 * Try to save failed recipients
 * @param failedId is the failed id
 */
    private void saveRecipients(long failedId, Address[] invalidAddresses, Address[] unsentAddresses)
    {
        try
        {
            // Both callers in this class pass null for the unsent addresses, so recipients are
            // always stored as invalid.
            failedEmailStore.saveRecipients(failedId, invalidAddresses, unsentAddresses);
        } catch (PersistenceException pe)
        {
            log.error("\n\nEmailManager.saveRecipients(): Can not seve failed email's reccipients\n" + pe.toString());
        }
    }

/**
 * Saves all recipients of a failed email under its failed id.
 * @param msg is the failed email
 */
    private void saveFailedEmail(Email msg)
    {
        // Called only when no server connection was made, so none of these recipients had been
        // delivered.
        Address[] recipientList = msg.getRecipientList();
        saveRecipients(msg.getFailedId(), recipientList, null);
    }

/**
 * Delegates to the failed recipient store to remove recipients from a failed email.
 * @param msg is the failed email to remove from
 * @param addr are the failed recipients' addresses
 */
    private void removeFailedRecipients(Message msg, Address[] addr)
    {
        // Each address is removed separately, so a store failure is logged and the remaining
        // addresses are still removed; every address must be an InternetAddress for the cast.
        for (int i = 0; i < addr.length; i++)
        {
            try
            {
                failedEmailStore.removeRecipient(((Email)msg).getFailedId(), (InternetAddress)addr[i]);
            } catch (PersistenceException pe)
            {
                log.error("\n\nEmailManager.removeFromFailedEmail(): Can not remove failed email's reccipient " + addr[i].toString() + "\n" + pe.toString());
            }
        }
    }

    private void setRecipientsStatus(EmailRecipient[] emailRecipients, int status)
    {
        // Null entries are skipped; each remaining recipient gets the same status.
        for (int i = 0; i < emailRecipients.length; i++)
        {
            EmailRecipient emailRecipient = emailRecipients[i];
            if (emailRecipient != null)
                emailRecipient.setStatus(status);
        }
    }

    /**
     * Listener for the connection to the main mail server; it logs the connection events.
     */
    static class PrimaryConnector implements ConnectionListener
    {
        /**
         * The manager argument is not kept, so the listener has no state and only logs through the
         * outer class's logger.
         */
        PrimaryConnector(EmailManager manager) { }

        public void opened(ConnectionEvent ce) { log.debug("EmailManager: main mail server connection opened"); }

        public void disconnected(ConnectionEvent ce) { log.debug("EmailManager: main mail server disconnected"); }

        public void closed(ConnectionEvent ce) { log.debug("EmailManager: main mail server connection closed"); }
    }

    /**
     * Listener for the connection to the second mail server; it logs the connection events.
     */
    static class SecondaryConnector implements ConnectionListener
    {
        /**
         * Works like PrimaryConnector, with messages naming the second server.
         */
        SecondaryConnector(EmailManager manager) { }

        public void opened(ConnectionEvent ce) { log.debug("EmailManager: second mail server connection opened"); }

        public void disconnected(ConnectionEvent ce) { log.debug("EmailManager: second mail server disconnected"); }

        public void closed(ConnectionEvent ce) { log.debug("EmailManager: second mail server connection closed"); }
    }
}
