/*
 * Sends survey mail through JavaMail, trying a primary server and then a fallback, and records
 * each recipient's outcome as a status code on its RecipientAddress. Messages that cannot be sent
 * go to a MailStore, held as a MailSenderDao, so deliverPendingMessages can retry them later. The
 * properties, session and transport fields are shared across calls: deliver writes one setting
 * into properties, then createSession builds a fresh Session from them and a new transport is
 * opened on it. The transport listener feeds delivered and undelivered addresses back into the
 * store, choosing its action by each message's body-prepared flag.
 */
package com.bridalix.survey.util;

import errors.MailSenderDao;
import errors.SurveyException;

import app.survey.store.MailStore;

import com.bridalix.survey.business.SystemGlobals;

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
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;

public class MailSender {
    private static final Logger logger = Logger.getLogger(strings.StringTable.getString(1698));
    public static final String TEXT_PLAIN_MIME = "text/plain";
    public static final String TEXT_HTML_MIME = "text/html";
    public static final String NOT_DELIVERED_MESSAGE = "The message has not been delivered.";
    public static final String INVALID_ADDRESS_MESSAGE = "Invalid email address.";
    public static final int ZERO_CODE = 0;
    public static final int ONE_CODE = 1;
    /**
     * deliver rewrites one entry (table key 239421) before each connection attempt, depending on
     * whether a user name is set, and only Sessions built afterwards by createSession see the
     * change.
     */
    private Properties properties = new Properties();
    private Session session;
    private Transport transport;
    private MailSenderDao mailStore = new MailStore();
    /**
     * One instance of each listener is added to every transport that connects; deliver gets a
     * fresh transport from a fresh Session for each connection attempt, so a listener is not
     * registered twice on one transport.
     */
    EmailConnectionListener connectionListener = new EmailConnectionListener();
    EmailTransportListener transportListener = new EmailTransportListener();
    private String primaryHost;
    private String primaryUser;
    private String primaryPassword;
    private String fallbackHost;
    private String fallbackUser;
    private String fallbackPassword;
    private String fromAddress;

    /**
     * Reads both servers' host, user name and password from SystemGlobals; localHost is kept as
     * fromAddress and handed to every SurveyMimeMessage this sender builds. The session made here
     * is replaced through createSession before deliver connects.
     */
    public MailSender(String localHost) {
        this.properties.put(strings.StringTable.getString(240301), strings.StringTable.getString(71044));
        this.session = Session.getDefaultInstance(this.properties, null);
        this.primaryHost = SystemGlobals.getMainMailServer();
        this.primaryUser = SystemGlobals.getMainMailServerUserName();
        this.primaryPassword = SystemGlobals.getMainMailServerPassword();
        this.fallbackHost = SystemGlobals.getSecondMailServer();
        this.fallbackUser = SystemGlobals.getSecondMailServerUserName();
        this.fallbackPassword = SystemGlobals.getSecondMailServerPassword();
        this.fromAddress = localHost;
        if (logger.isDebugEnabled()) {
            this.session.setDebug(true);
        }

    }

    /**
     * Sets hosts only, so both user name fields stay null; deliver then takes its no-user branch
     * and turns user and password into empty strings before connecting.
     */
    public MailSender(String smtp, String backup, String localHost) {
        this.properties.put(strings.StringTable.getString(240301), strings.StringTable.getString(71044));
        this.session = Session.getDefaultInstance(this.properties, null);
        this.primaryHost = smtp;
        this.fallbackHost = backup;
        this.fromAddress = localHost;
        if (logger.isDebugEnabled()) {
            this.session.setDebug(true);
        }

    }

    /**
     * Builds a new Session from the current properties on every call and stores it in the session
     * field, so later getMessages and createMessage calls use it too.
     */
    public Session createSession() {
        this.session = Session.getInstance(this.properties, null);
        if (logger.isDebugEnabled()) {
            this.session.setDebug(true);
        }

        return this.session;
    }

    /**
     * Loads the stored messages using the current session; a store error becomes a
     * ValidationException whose text is a table prefix plus the original error.
     */
    public SurveyMimeMessage[] getMessages() throws ValidationException {
        try {
            return this.mailStore.listMailAccounts(this.session);
        } catch (SurveyException e) {
            throw new ValidationException(strings.StringTable.getString(238996) + e.toString());
        }
    }

    /**
     * Outcomes reach the caller only through the status codes of the senders array. If the message
     * cannot be built, its raw fields are stored and the recipients filed under the new id, then
     * every recipient gets status 3; if storing fails, the error is logged and the recipients are
     * still marked 3. A delivery failure sets every recipient to the exception's code, overwriting
     * the per-recipient codes deliver may have set.
     */
    public void send(String subject, String from, RecipientAddress[] senders, String bcc, String reply, String body) {
        long messageId = -1L;
        SurveyMimeMessage message = null;

        try {
            message = new SurveyMimeMessage(subject, from, senders, bcc, reply, body, this.session, this.fromAddress);
        } catch (MessageCreationException creationError) {
            logger.error(strings.StringTable.getString(240233) + creationError.toString());

            try {
                messageId = this.mailStore.createMailAccount(subject, from, bcc, reply, body);
                this.sendMail(messageId, senders, (Address[])null);
            } catch (SurveyException storeError) {
                logger.error(strings.StringTable.getString(240291) + storeError.toString());
            }

            this.markRecipients(senders, 3);
            return;
        }

        try {
            this.deliver(message);
        } catch (ValidationException sendError) {
            this.markRecipients(senders, sendError.getCode());
        }

    }

    /**
     * Builds an empty message on the current session and fills it through configure; no recipients
     * are passed here, and creation errors propagate to the caller.
     */
    public SurveyMimeMessage createMessage(String subject, String from, String bcc, String reply, String body) throws MessageCreationException {
        SurveyMimeMessage mailMessage = new SurveyMimeMessage(this.session, this.fromAddress);
        mailMessage.configure(subject, from, bcc, reply, body);
        return mailMessage;
    }

    /**
     * Connects to the primary host, trying the fallback only when that connection is not up, then
     * sends one copy per recipient, setting status 1 on success or 3 on failure. A connection
     * failure marks every recipient 3 and throws; a failed send for any one recipient throws only
     * after the rest were tried and the transport closed. An empty recipient list is logged and
     * returns without sending or throwing.
     */
    public void deliver(SurveyMimeMessage mailMessage) throws ValidationException {
        ValidationException transferFailureException = null;
        // Missing hosts only produce a warning; delivery is still attempted.
        if ((this.primaryHost == null || this.primaryHost.equals("")) && (this.fallbackHost == null || this.fallbackHost.equals(""))) {
            logger.warn(strings.StringTable.getString(239242));
        }

        RecipientAddress[] recipients = mailMessage.getRecipients();
        if (recipients == null || recipients.length < 1) {
            logger.error(strings.StringTable.getString(239352) + mailMessage.getSubjectText() + strings.StringTable.getString(239385));
            return;
        }

        try {
            // With no user name the table-239421 setting gets one value and user and password
            // become empty strings, so the mask loop below has a non-null string to measure; with
            // a user name the setting gets the other value.
            if (this.primaryUser == null || this.primaryUser.equals("")) {
                this.properties.put(strings.StringTable.getString(239421), strings.StringTable.getString(71398));
                this.primaryUser = "";
                this.primaryPassword = "";
            } else {
                this.properties.put(strings.StringTable.getString(239421), strings.StringTable.getString(71044));
            }

            // One mask string per password character, so the debug log shows how long the password
            // is but not its text.
            String maskedPasswordString = "";

            for(int i = 0; i < this.primaryPassword.length(); ++i) {
                maskedPasswordString = maskedPasswordString + strings.StringTable.getString(1720);
            }

            logger.debug(strings.StringTable.getString(239436) + this.primaryHost + strings.StringTable.getString(186523) + this.primaryUser + strings.StringTable.getString(186523) + maskedPasswordString + strings.StringTable.getString(325));
            // The properties are written before this call because only a newly built Session picks
            // them up.
            this.transport = this.createSession().getTransport(strings.StringTable.getString(239480));
            this.transport.connect(this.primaryHost, this.primaryUser, this.primaryPassword);
        } catch (NoSuchProviderException e) {
            logger.error(strings.StringTable.getString(239485) + e.toString());
            if (mailMessage.isBodyPrepared()) {
                mailMessage.setMessageId(this.saveMessage(mailMessage));
                this.resendMessage(mailMessage);
            }

            transferFailureException = new ValidationException(strings.StringTable.getString(239535));
            transferFailureException.setTertiary(mailMessage.getRecipients());
            throw transferFailureException;
        } catch (AuthenticationFailedException e) {
            logger.error(strings.StringTable.getString(239547));
            transferFailureException = new ValidationException(strings.StringTable.getString(239535));
        } catch (IllegalStateException e) {
            logger.error(strings.StringTable.getString(239595) + e.getMessage());
            transferFailureException = new ValidationException(strings.StringTable.getString(239535));
        } catch (MessagingException e) {
            logger.error(strings.StringTable.getString(239637) + this.primaryHost + strings.StringTable.getString(811) + e.toString());
            transferFailureException = new ValidationException(strings.StringTable.getString(239535));
        }

        // A failed connect leaves the transport unconnected, so the fallback is tried only then;
        // with no fallback host the primary's exception is kept and thrown below.
        if (!this.transport.isConnected()) {
            if (this.fallbackHost == null || this.fallbackHost.equals("")) {
                logger.error(strings.StringTable.getString(239862));
            } else {
                // Clearing the primary's exception means a successful fallback connection counts
                // as full success.
                transferFailureException = null;

                try {
                    if (this.fallbackUser == null || this.fallbackUser.equals("")) {
                        this.properties.put(strings.StringTable.getString(239421), strings.StringTable.getString(71398));
                        this.fallbackUser = "";
                        this.fallbackPassword = "";
                    } else {
                        this.properties.put(strings.StringTable.getString(239421), strings.StringTable.getString(71044));
                    }

                    StringBuffer fbPass = new StringBuffer();

                    for(int i = 0; i < this.fallbackPassword.length(); ++i) {
                        fbPass.append(strings.StringTable.getString(1720));
                    }

                    logger.info(strings.StringTable.getString(239703) + this.fallbackHost + strings.StringTable.getString(186523) + this.fallbackUser + strings.StringTable.getString(186523) + fbPass.toString() + strings.StringTable.getString(325));
                    this.transport = this.createSession().getTransport(strings.StringTable.getString(239480));
                    this.transport.connect(this.fallbackHost, this.fallbackUser, this.fallbackPassword);
                } catch (NoSuchProviderException e) {
                    logger.error(strings.StringTable.getString(239485) + e.toString());
                    if (mailMessage.isBodyPrepared()) {
                        mailMessage.setMessageId(this.saveMessage(mailMessage));
                        this.resendMessage(mailMessage);
                    }

                    transferFailureException = new ValidationException(strings.StringTable.getString(239535));
                    transferFailureException.setTertiary(mailMessage.getRecipients());
                    throw transferFailureException;
                } catch (AuthenticationFailedException e) {
                    logger.error(strings.StringTable.getString(239547));
                    transferFailureException = new ValidationException(strings.StringTable.getString(239535));
                } catch (IllegalStateException e) {
                    logger.error(strings.StringTable.getString(239595) + e.getMessage());
                    transferFailureException = new ValidationException(strings.StringTable.getString(239535));
                } catch (MessagingException e) {
                    logger.error(strings.StringTable.getString(239792) + e.toString());
                    transferFailureException = new ValidationException(strings.StringTable.getString(239535));
                }
            }
        }

        // Reached only when neither server connected. The message is saved and its recipients
        // filed only when its body is prepared, so a message whose flag deliverPendingMessages
        // cleared is not stored again.
        if (transferFailureException != null) {
            if (mailMessage.isBodyPrepared()) {
                mailMessage.setMessageId(this.saveMessage(mailMessage));
                this.resendMessage(mailMessage);
                logger.info(strings.StringTable.getString(239919));
            }

            transferFailureException.setTertiary(mailMessage.getRecipients());
            RecipientAddress[] addressList = mailMessage.getRecipients();

            for(int i = 0; i < addressList.length; ++i) {
                addressList[i].setStatus(3);
            }

            throw transferFailureException;
        } else {
            if (this.transport.isConnected()) {
                logger.debug(strings.StringTable.getString(239950));
                this.transport.addConnectionListener(this.connectionListener);
                this.transport.addTransportListener(this.transportListener);

                // A failure to set the sent date is logged and sending goes on without it.
                try {
                    mailMessage.setSentDate(new Date(SystemClock.getCurrentTime()));
                } catch (Exception e) {
                    logger.error(strings.StringTable.getString(240000) + Utilities.getStackTraceAsString(e));
                }

                // one send per recipient so each address gets its own delivery status
                for(int i = 0; i < recipients.length; ++i) {
                    // The loop walks the array read at the start of deliver, one address per pass;
                    // a failed address gets status 3 and the loop moves on to the next.
                    RecipientAddress[] sendAdd = new RecipientAddress[]{recipients[i]};

                    try {
                        mailMessage.setRecipients(Message.RecipientType.TO, sendAdd);
                        logger.debug(strings.StringTable.getString(240052));
                        this.transport.sendMessage(mailMessage, mailMessage.getAllRecipients());
                        sendAdd[0].setStatus(1);
                    } catch (MessagingException e) {
                        logger.error(strings.StringTable.getString(240096) + e.toString());
                        transferFailureException = new ValidationException(strings.StringTable.getString(239535));
                        sendAdd[0].setStatus(3);
                    }
                }

                // The transport is closed even when some sends failed, and a close error is only
                // logged.
                try {
                    this.transport.close();
                } catch (MessagingException e) {
                    logger.error(strings.StringTable.getString(240124) + e.toString());
                }

                if (transferFailureException != null) {
                    logger.error(strings.StringTable.getString(240152));
                    throw transferFailureException;
                }
            }

        }
    }

    /**
     * Resends everything in the mail store. A message that fails is logged and the loop goes on
     * with the next one.
     */
    public void deliverPendingMessages() {
        try {
            SurveyMimeMessage[] messages = this.mailStore.listMailAccounts(this.session);
            // A null or empty result only logs that nothing is pending.
            if (messages != null && messages.length >= 1) {
                logger.info(strings.StringTable.getString(239059) + messages.length + strings.StringTable.getString(239083));

                for(int i = 0; i < messages.length; ++i) {
                    // Clearing the body-prepared flag switches deliver and the transport listener
                    // to their other branches: a failed resend is not saved to the store again,
                    // and a successful one records its delivered addresses through addRecipients.
                    messages[i].setBodyPrepared(false);
                    try {
                        this.deliver(messages[i]);
                    } catch (ValidationException e) {
                        logger.warn(strings.StringTable.getString(239155) + e.toString());
                    }
                }
            } else {
                logger.info(strings.StringTable.getString(239031));
            }
        } catch (SurveyException e) {
            // A store error while listing ends the whole run after being logged.
            logger.error(strings.StringTable.getString(239092) + e.toString());
        }

    }

    /**
     * Writes the message back to the store; store errors surface as ValidationException.
     */
    public void updateMessage(SurveyMimeMessage message) throws ValidationException {
        try {
            this.mailStore.updateMailAccount(message);
        } catch (SurveyException e) {
            throw new ValidationException(strings.StringTable.getString(238996) + e.toString());
        }
    }

    /**
     * Passes one recipient to the store; store errors surface as ValidationException with their
     * own table prefix.
     */
    public void sendMailMessage(RecipientAddress recipient) throws ValidationException {
        try {
            this.mailStore.sendMailMessage(recipient);
        } catch (SurveyException e) {
            throw new ValidationException(strings.StringTable.getString(238964) + e.toString());
        }
    }

    /**
     * Called from the transport listener with the valid-but-unsent and the invalid addresses,
     * which arrive here as successes and failures. A message with no positive id is saved first so
     * the addresses can be filed under it; if that save fails, saveMessage returns -1 and sendMail
     * still runs with -1.
     */
    private void retryRecipients(Message message, Address[] successes, Address[] failures) {
        long messageId = -1L;
        SurveyMimeMessage mailMessage = (SurveyMimeMessage)message;
        messageId = mailMessage.getMessageId();
        if (messageId > 0L) {
            this.sendMail(messageId, successes, failures);
        } else {
            messageId = this.saveMessage(mailMessage);
            mailMessage.setMessageId(messageId);
            this.sendMail(messageId, successes, failures);
        }

    }

    /**
     * Returns the store's id for the saved message, or -1 when the store fails; the error is
     * logged, not thrown.
     */
    private long saveMessage(SurveyMimeMessage mailMessage) {
        long messageId = -1L;

        try {
            messageId = this.mailStore.saveMailAccount(mailMessage);
        } catch (SurveyException e) {
            logger.error(strings.StringTable.getString(238905) + e.toString());
        }

        return messageId;
    }

    /**
     * Hands both address lists to the store under the given id; a store error is logged and
     * dropped so callers carry on.
     */
    private void sendMail(long messageId, Address[] successes, Address[] failures) {
        try {
            this.mailStore.sendMail(messageId, successes, failures);
        } catch (SurveyException e) {
            logger.error(strings.StringTable.getString(238831) + e.toString());
        }

    }

    /**
     * Files every recipient of the message under its current id as the first list, with null as
     * the second.
     */
    private void resendMessage(SurveyMimeMessage mailMessage) {
        RecipientAddress[] failures = null;
        RecipientAddress[] addressList = mailMessage.getRecipients();
        this.sendMail(mailMessage.getMessageId(), addressList, failures);
    }

    /**
     * Adds each address to the stored message one at a time; a store error on one address is
     * logged with that address and the rest are still added. Each entry must be an InternetAddress
     * or the cast throws.
     */
    private void addRecipients(Message message, Address[] successes) {
        long messageId = -1L;

        for(int i = 0; i < successes.length; ++i) {
            try {
                messageId = ((SurveyMimeMessage)message).getMessageId();
                this.mailStore.addRecipient(messageId, (InternetAddress)successes[i]);
            } catch (SurveyException e) {
                logger.error(strings.StringTable.getString(238451) + successes[i].toString() + strings.StringTable.getString(68806) + e.toString());
            }
        }

    }

    /**
     * Sets the same status on every non-null entry; null entries are skipped.
     */
    private void markRecipients(RecipientAddress[] recipients, int status) {
        for(int i = 0; i < recipients.length; ++i) {
            RecipientAddress address = recipients[i];
            if (address != null) {
                address.setStatus(status);
            }
        }

    }

    /**
     * Logs connection open, disconnect and close events and changes no state.
     */
    class EmailConnectionListener implements ConnectionListener {
        EmailConnectionListener() {
        }

        public void opened(ConnectionEvent e) {
            logger.info(strings.StringTable.getString(243792));
        }

        public void disconnected(ConnectionEvent e) {
            logger.info(strings.StringTable.getString(243758));
        }

        public void closed(ConnectionEvent e) {
            logger.info(strings.StringTable.getString(243719));
        }
    }

    /**
     * Turns transport events into store updates. A delivery adds the sent addresses only when the
     * body-prepared flag is clear, which deliverPendingMessages arranges; a failed or partial
     * delivery files the unsent and invalid addresses only when the flag is set, and logs an error
     * in every case.
     */
    class EmailTransportListener implements TransportListener {
        EmailTransportListener() {
        }

        public void messageDelivered(TransportEvent e) {
            SurveyMimeMessage mailMessage = (SurveyMimeMessage)e.getMessage();
            if (!mailMessage.isBodyPrepared()) {
                MailSender.this.addRecipients(e.getMessage(), e.getValidSentAddresses());
            }

        }

        public void messageNotDelivered(TransportEvent e) {
            SurveyMimeMessage mailMessage = (SurveyMimeMessage)e.getMessage();
            if (mailMessage.isBodyPrepared()) {
                MailSender.this.retryRecipients(e.getMessage(), e.getValidUnsentAddresses(), e.getInvalidAddresses());
            }

            logger.error(strings.StringTable.getString(243833));
        }

        public void messagePartiallyDelivered(TransportEvent e) {
            SurveyMimeMessage mailMessage = (SurveyMimeMessage)e.getMessage();
            if (mailMessage.isBodyPrepared()) {
                MailSender.this.retryRecipients(e.getMessage(), e.getValidUnsentAddresses(), e.getInvalidAddresses());
            }

            logger.error(strings.StringTable.getString(243833));
        }
    }
}
