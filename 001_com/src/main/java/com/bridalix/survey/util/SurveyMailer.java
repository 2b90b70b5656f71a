/*
 * Sends survey mail through a primary SMTP server with an optional fallback, and keeps undelivered
 * messages and their recipients in a message store for retry. Callers either use send, or build a
 * message with createMessage, add parts and pass it to deliver; deliverPending reloads stored
 * messages and runs each through deliver again. deliver rewrites the shared properties object on
 * every call, opens a new Transport, tries the fallback when the primary does not connect, then
 * sends one copy per recipient and sets each MailRecipient status. The listener classes, attached
 * to each connected transport, write delivered or unsent addresses back to the store.
 */
package com.bridalix.survey.util;

import DataAccess.MessageStore;
import errors.SurveyException;
import app.survey.store.SurveyMailStore;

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

/**
 * Wrapper class for javax.mail. Primarily for sending mail messages,
 * but also for persisting messages with delivery problems and their recipients.
 */
public class SurveyMailer {
	protected static Logger logger = Logger.getLogger(I.I_2.I(144648));

	public static final String TEXT_PLAIN = "text/plain";
	public static final String TEXT_HTML = "text/html";
	public static final String MSG_NOT_DELIVERED = "The message has not been delivered.";
	public static final String INVALID_ADDRESS = "Invalid email address.";
	/**
	 * Only deliver reads these: SECURE_MODE picks the second transport protocol name, and any
	 * other value picks the first.
	 */
	static final public int PLAIN_MODE = 0;
	static final public int SECURE_MODE = 1;
	static final public String TLS_STARTTLS = "TLS/STARTTLS";
	static final public String SSL = "SSL";
	static final public String NONE = "None";
	
	/**
	 * Shared by every deliver call and never cleared, so keys put for one server or one call stay
	 * set for the next.
	 */
	private Properties properties;
	/**
	 * Used to build and load stored messages; deliver opens its transports from sessions made from
	 * properties instead.
	 */
	private Session session;
	/**
	 * Replaced on each connection attempt in deliver; listeners are added to the new instance only
	 * after it connects.
	 */
	private Transport transport;
	private MessageStore messageStore;
	
	EmailConnectionListener connectionListener;
	EmailTransportListener transportListener;
	
	private String host;
	private String user;
	private String password;
	private String security;
	/**
	 * Keeps this initial value only with the three-argument constructor, which does not read the
	 * port settings.
	 */
	private String port = I.I_2.I(146722);
	private String fallbackHost;
	private String fallbackUser;
	private String fallbackPassword;
	private String fallbackSecurity;
	private String fallbackPort = I.I_2.I(146722);
	private String fromAddress;

	/**
	 * Constructor. Session is created automatically.
	 * 
	 * @param fromAddress From email address for multipart messages (from System Administrator account)
	 */
	public SurveyMailer(String fromAddress)
		{
		properties = new Properties();
		messageStore = new SurveyMailStore();
		connectionListener = new EmailConnectionListener();
		transportListener = new EmailTransportListener();

		// Session is needed only for storing messages. Transport objects create their
		// own sessions.
		properties.put(I.I_2.I(146725), I.I_2.I(68888));
		session = Session.getDefaultInstance(properties, null);
		// Both servers' settings are copied into fields once here, so later changes to the globals
		// do not reach this instance.
		host = SystemGlobals.getMainMailServer();
		user = SystemGlobals.getMainMailServerUserName();
		password = SystemGlobals.getMainMailServerPassword();
		security = SystemGlobals.getMainMailServerEncryptionMethod();
		port = SystemGlobals.getMainMailServerPort();
		fallbackHost = SystemGlobals.getSecondMailServer();
		fallbackUser = SystemGlobals.getSecondMailServerUserName();
		fallbackPassword = SystemGlobals.getSecondMailServerPassword();
		fallbackSecurity = SystemGlobals.getSecondMailServerEncryptionMethod();
		fallbackPort = SystemGlobals.getSecondMailServerPort();
		this.fromAddress = fromAddress;
		if (logger.isDebugEnabled())
			session.setDebug(true);
		}

	/**
	 * Constructor. Session is created automatically. Alternately specify
	 * primary and backup hosts. 
	 * 
	 * @param host DNS name or ip address of smtp host
	 * @param fallbackHost DNS name or ip address of  backup smtp host
	 * @param fromAddress From email address for multipart messages (from System Administrator account)
	 */
	public SurveyMailer(String host, String fallbackHost, String fromAddress)
		{
		properties = new Properties();
		messageStore = new SurveyMailStore();
		connectionListener = new EmailConnectionListener();
		transportListener = new EmailTransportListener();

		// Session is needed only for storing messages. Transport objects create their
		// own sessions.
		properties.put(I.I_2.I(146725), I.I_2.I(68888));
		session = Session.getDefaultInstance(properties, null);
		// User, password, security and both ports are not set, so user and fallbackUser stay null
		// and deliver takes the no-authentication branch for both servers.
		this.host = host;
		this.fallbackHost = fallbackHost;
		this.fromAddress = fromAddress;
		if (logger.isDebugEnabled())
			session.setDebug(true);
		}

	public Session createSession()
		{
		// Replaces the stored session used by getMessages, send and createMessage;
		// getDefaultInstance returns the JVM-wide default session if one already exists.
		session = Session.getDefaultInstance(properties, null);
		if (logger.isDebugEnabled())
			session.setDebug(true);
		return session;
		}
	
	/**
	 * Gets an array of undelivered messages.
	 * 
	 * @return MailMessage[] An array of undelivered messages.
	 * @throws MatrixItem
	 */
	public MailMessage[] getMessages() throws MatrixItem
		{
		try {
			// A SurveyException from the store is rewrapped as MatrixItem, with its text appended
			// to the message.
			return messageStore.listSurveys(session);
			} catch (SurveyException e)
			{ throw new MatrixItem(I.I_2.I(145239) + e.toString()); }
		}

	/**
	 * One-shot method to send a message.
	 * 
	 * @param subject String
	 * @param body String
	 * @param addressesIn MailRecipient[]: An array of recipient addresses 
	 * @param contentType String
	 * @param charset String
	 * @param encoding String
	 */
	public void send(String subject, String body, MailRecipient addressesIn[], String contentType,
			String charset, String encoding)
		{
		MailMessage msg = null;
		long sequence = -1;

		// Try to create the message in valid form.
		try {
			// If creation fails the message cannot be sent, so it is written straight to the store
			// with its recipients and every recipient is marked STATUS_FAILED.
			msg = new MailMessage(subject, body, addressesIn, contentType, charset, encoding,
					session, fromAddress);
			} catch (MessageCreationException e)
			{
			// Store the message and its recipients.
			logger.error(I.I_2.I(146654) + e.toString());
			try
				{
				// If insertMessage throws, sequence stays -1 and storeRecipients is skipped, since
				// both share this try.
				sequence = messageStore.insertMessage(subject, body, contentType, charset, encoding);
				storeRecipients(sequence, addressesIn, null);
				} catch (SurveyException e2)
				{ logger.error(I.I_2.I(146712) + e2.toString()); }
			setRecipientStatus(addressesIn, MailRecipient.STATUS_FAILED);
			return;
			}

		// Message is valid so may try to send it.
		try {
			// On a delivery failure every non-null recipient is then overwritten with the
			// exception's index value, replacing the statuses deliver set.
			deliver(msg);
			} catch (MatrixItem e2)
			{ setRecipientStatus(addressesIn, e2.getIndex()); }
		}

	/**
	 * Creates a MailMessage object which may be delivered using deliver(). Caller may add BLOB parts
	 * before delivering.
	 * 
	 * @param subject String
	 * @param body String
	 * @param contentType String
	 * @param charset String
	 * @param encoding String
	 * @return MailMessage A newly-created MailMessage object with no recipients.
	 * @throws MessageCreationException
	 */
	public MailMessage createMessage(String subject, String body, String contentType, String charset,
			String encoding) throws MessageCreationException
		{
		// The message has no recipients yet; deliver logs an error and returns without sending if
		// none are added.
		MailMessage message = new MailMessage(session, fromAddress); 
		message.initialize(subject, body, contentType, charset, encoding);
		return message;
		}

	/**
	 * Called after a message has been created. Caller adds any wanted BLOB parts and then calls this
	 * method to attempt delivery. If a problem occurs with a multipart message, the message and its
	 * recipients are stored in the database.
	 * 
	 * @param msg MailMessage The completed MailMessage object.
	 * @throws MatrixItem
	 * 
	 */
	public void deliver(MailMessage msg) throws MatrixItem
		{
		int index;
		MatrixItem failEx = null;
		int ssl = PLAIN_MODE; 
		
		// If there is no host, we will be unable to send messages. Warn user.
		if ((host == null) || host.equals(""))
			if ((fallbackHost == null) || fallbackHost.equals(""))
				logger.warn(I.I_2.I(145485));

		// Recipients are read before connecting, so a null or empty list returns before any
		// connection is attempted.
		MailRecipient addrs[] = msg.getRecipients();
		if ((addrs == null) || (addrs.length < 1))
			{
			logger.error(I.I_2.I(145595) + msg.getSubjectText() + I.I_2.I(145628));
			return;
			}

		try 
			{
			// A non-empty user turns authentication on and then picks encryption settings from
			// security; an unmatched security value keeps PLAIN_MODE with no extra keys.
			if ((user != null) && !user.equals(""))
				{
				properties.put(I.I_2.I(145664), I.I_2.I(68888));
				if ((security != null) && security.equalsIgnoreCase(I.I_2.I(145679)))
					{
					ssl = PLAIN_MODE;
					properties.put(I.I_2.I(145692), I.I_2.I(145716));
					properties.put(I.I_2.I(145721), I.I_2.I(68888));
					}
				else if ((security != null) && security.equalsIgnoreCase(I.I_2.I(145747)))
					{
					// Only this match sets SECURE_MODE, and it also writes the port under a
					// separate key; the first match stays in PLAIN_MODE with its own extra
					// setting.
					ssl = SECURE_MODE;
					properties.put(I.I_2.I(145692), I.I_2.I(145751));
					properties.put(I.I_2.I(145757), port);
					properties.put(I.I_2.I(145786), I.I_2.I(145816));
					}
				else
					ssl = PLAIN_MODE;	// sender is not encrypted   
				}
			else
				{
				// If user is blank, authentication is not performed.
				properties.put(I.I_2.I(145664), I.I_2.I(80263));
				// Nulling the fields is permanent for this instance, so later deliver calls also
				// skip authentication on the primary.
				user = null;
				password = null;
				}

			// If port is not defined SMTP will be attempted on standard port 25.
			if ((port != null) && (!port.trim().equals("")))
				properties.put(I.I_2.I(145847), port);

			// Appends one fixed piece per password character, so the debug line depends only on
			// the password's length.
			String sPassword = "";
			for (int i=0; (password != null) && (i < password.length()); i++)
				sPassword += I.I_2.I(3203);
			logger.debug(I.I_2.I(145862) + host + I.I_2.I(94799) + user + I.I_2.I(94799) + sPassword +I.I_2.I(1234));

			if (ssl != PLAIN_MODE)
				transport = Session.getInstance(properties).getTransport(I.I_2.I(145751));
			else
				transport = Session.getInstance(properties).getTransport(I.I_2.I(145716));
			// With a non-blank port and a user, the four-argument connect uses
			// Integer.parseInt(port); otherwise the port reaches the transport only through the
			// property above. A non-numeric port makes parseInt throw NumberFormatException, which
			// none of these catches handle.
			if ((port != null) && (!port.trim().equals("")) && (user != null))
				transport.connect(host, Integer.parseInt(port), user, password);
			else
				transport.connect(host, user, password);

			} catch (NoSuchProviderException nspe)
				{
				logger.error(I.I_2.I(145906) + nspe.toString());
				// A missing provider ends deliver at once: a multipart message is stored with all
				// recipients, and the exception carries the recipients while their statuses stay
				// unchanged.
				if (msg.isMultipart())
					{ msg.setSequence(storeMessage(msg)); recordFailure(msg); }
				
				MatrixItem ex = new MatrixItem(I.I_2.I(145956));
				ex.setColumns(msg.getRecipients());
				throw (ex);
				}
			catch (AuthenticationFailedException a)
				{ logger.error(I.I_2.I(145968)); failEx = new MatrixItem(I.I_2.I(145956)); }
			catch (IllegalStateException is)
				{ logger.error(I.I_2.I(146016) + is.getMessage()); failEx = new MatrixItem(I.I_2.I(145956)); }
			catch (MessagingException me)
				{ logger.error(I.I_2.I(146058) + host + I.I_2.I(2018) + me.toString()); failEx = new MatrixItem(I.I_2.I(145956)); }

		// If the primary fails, try the backup (if any)
		if (!transport.isConnected())
			{
			// With no fallback configured, the failEx from the primary attempt is kept and thrown
			// below.
			if ((fallbackHost == null) || fallbackHost.equals(""))			
				logger.error(I.I_2.I(146283));
			else {
			// Cleared so that a fallback that connects ends the primary failure; if the fallback
			// also fails, a new failEx is set below.
			failEx = null;
			try 
				{
				// A non-blank fallbackPort overwrites the primary port in the same key; otherwise
				// the primary value stays set for this attempt.
				ssl = PLAIN_MODE;
				if ((fallbackPort != null) && (!fallbackPort.trim().equals("")))
					properties.put(I.I_2.I(145847), fallbackPort);

				if ((fallbackUser != null) && !fallbackUser.equals(""))
					{
					properties.put(I.I_2.I(145664), I.I_2.I(68888));
					if ((fallbackSecurity != null) && fallbackSecurity.equalsIgnoreCase(I.I_2.I(145679)))
						{
						ssl = PLAIN_MODE;
						properties.put(I.I_2.I(145692), I.I_2.I(145716));
						properties.put(I.I_2.I(145721), I.I_2.I(68888));
						}
					else if ((fallbackSecurity != null) && fallbackSecurity.equalsIgnoreCase(I.I_2.I(145747)))
						{
						ssl = SECURE_MODE;
						properties.put(I.I_2.I(145692), I.I_2.I(145751));
						properties.put(I.I_2.I(145757), fallbackPort);
						properties.put(I.I_2.I(145786), I.I_2.I(145816));
						}
					else
						ssl = PLAIN_MODE;
					}
				else
					{
					// If user is blank, authentication is not performed.
					properties.put(I.I_2.I(145664), I.I_2.I(80263));
					// As with the primary, a blank fallback user is nulled for the rest of this
					// instance's life.
					fallbackUser = null;
					fallbackPassword = null;
					}
	
				String sPassword = "";
				for (int i=0; (fallbackPassword != null) && (i < fallbackPassword.length()); i++)
					sPassword += I.I_2.I(3203);
				logger.info(I.I_2.I(146124) + fallbackHost + I.I_2.I(94799) + fallbackUser + I.I_2.I(94799) + sPassword + I.I_2.I(1234));

				if (ssl != PLAIN_MODE)
					transport = Session.getInstance(properties).getTransport(I.I_2.I(145751));
				else
					transport = Session.getInstance(properties).getTransport(I.I_2.I(145716));
				if ((fallbackPort != null) && (!fallbackPort.trim().equals("")) && (fallbackUser != null))
					transport.connect(fallbackHost, Integer.parseInt(fallbackPort), fallbackUser, fallbackPassword);
				else
					transport.connect(fallbackHost, fallbackUser, fallbackPassword);

				} catch (NoSuchProviderException nspe)
					{
					logger.error(I.I_2.I(145906) + nspe.toString());
					if (msg.isMultipart())
						{ msg.setSequence(storeMessage(msg)); recordFailure(msg); }
					MatrixItem ex = new MatrixItem(I.I_2.I(145956));
					ex.setColumns(msg.getRecipients());
					throw (ex);
					}
				catch (AuthenticationFailedException a)
					{ logger.error(I.I_2.I(145968)); failEx = new MatrixItem(I.I_2.I(145956)); }
				catch (IllegalStateException is)
					{ logger.error(I.I_2.I(146016) + is.getMessage()); failEx = new MatrixItem(I.I_2.I(145956)); }
				catch (MessagingException me)
					{ logger.error(I.I_2.I(146213) + me.toString()); failEx = new MatrixItem(I.I_2.I(145956)); }
			}
			}

		// Reached when a connection attempt failed: a multipart message is stored with all
		// recipients, every recipient is marked STATUS_FAILED, and the exception carries the
		// recipient array for the caller.
		if (failEx != null)
			{
			if (msg.isMultipart())
				{ msg.setSequence(storeMessage(msg)); recordFailure(msg);
				logger.info(I.I_2.I(146340)); }
			failEx.setColumns(msg.getRecipients());

			// Set status to failed and throw the exception for caller processing
			MailRecipient msgRec[] = msg.getRecipients();
			for (int i=0; i<msgRec.length; i++)
				msgRec[i].setStatus(MailRecipient.STATUS_FAILED);

			throw (failEx);
			}

		// Listeners are attached only here, so store updates from them happen only for messages
		// that reach sendMessage.
		if (transport.isConnected())
			{
			logger.debug(I.I_2.I(146371));
			transport.addConnectionListener(connectionListener);
			transport.addTransportListener(transportListener);
			try {
				// A failure setting the sent date is only logged and sending goes on.
				msg.setSentDate(new Date(TimeUtil.getLongTime()));
				} catch (Exception e)
				{ logger.error(I.I_2.I(146421) + Utilities.getStackTraceAsString(e)); }
			
			// Each recipient gets its own send with a single TO address, so one rejection affects
			// only that recipient. Example: with three recipients where the second is rejected,
			// statuses end SENT, FAILED, SENT, and failEx is thrown after the transport closes.
			for (index=0; index < addrs.length; index++)
				{
				Address addr[] = new Address[1];
				addr[0] = addrs[index];
				MailRecipient addrRec = (MailRecipient)addr[0];

				// Set the single recipient and send.
				try {
					msg.setRecipients(Message.RecipientType.TO, addr);

					logger.debug(I.I_2.I(146473));
					transport.sendMessage(msg, msg.getAllRecipients());

					addrRec.setStatus(MailRecipient.STATUS_SENT);

					} catch (MessagingException me)
					{
					logger.error(I.I_2.I(146517) + me.toString()); addrRec.setStatus(MailRecipient.STATUS_FAILED);
					failEx = new MatrixItem(I.I_2.I(145956));
					}
				}

			// Messages are sent, close the transport
			try { transport.close(); } catch (MessagingException me)
				{ logger.error(I.I_2.I(146545) + me.toString()); }
	
			if (failEx != null)
				{
				logger.error(I.I_2.I(146573));
				throw failEx;
				}
			}
		}


	/**
	 * Retrieves (and attempts to deliver) any undelivered messages from the database.
	 */
	public void deliverPending()
		{
		try {
			// Loads from the same session field as getMessages; a store error is logged and
			// nothing is sent.
			MailMessage messages[] = messageStore.listSurveys(session);
			if ((messages == null) || (messages.length < 1))
				{ logger.info(I.I_2.I(145274)); return; }
			int index;
			logger.info(I.I_2.I(145302) + messages.length + I.I_2.I(145326));
			for (index=0; index<messages.length; index++)
				{
				// Set as not having BLOBs so no attempt to retrieve again
				messages[index].setMultipart(false);
				// Clearing the multipart flag first means a failed retry is not stored again,
				// while the delivered listener removes each sent address because the message is no
				// longer multipart. One message's failure is logged and the loop goes on.
				try {
					deliver(messages[index]);
					} catch (MatrixItem e)
					{ logger.warn(I.I_2.I(145398) + e.toString()); }
				}
			} 
			catch (SurveyException e)
				{ logger.error(I.I_2.I(145335) + e.toString()); }
		}

	/**
	 * Updates a message in the database.
	 * 
	 * @param message MailMessage
	 * @throws MatrixItem
	 */
	public void close(MailMessage message) throws MatrixItem
		{
		// Only writes the message back to the store, wrapping store errors in MatrixItem; no
		// connection is opened or closed.
		try {
			messageStore.updateMessage(message);
			} catch (SurveyException e)
			{ throw new MatrixItem(I.I_2.I(145239) + e.toString()); }
		}

	/**
	 * Updates a recipient in the database.
	 * 
	 * @param addr MailRecipient
	 * @throws MatrixItem
	 */
	public void connect(MailRecipient addr) throws MatrixItem
		{
		// Only writes the recipient back to the store; no transport is involved.
		try {
			messageStore.updateAddress(addr);
			} catch (SurveyException e)
			{ throw new MatrixItem(I.I_2.I(145207) + e.toString()); }
		}

	// Record addressees as having undelivered mail. Address failureAddrs[] is the set of valid addresses
	// which did not get the mail. Address failedAddrs[] is the set of invalid addresses.
	private void recordRecipients(Message message, Address failureAddrs[], Address failedAddrs[])
		{
		MailMessage msg = (MailMessage)message;

		// A sequence above zero means the message is already stored; otherwise it is saved first
		// and the new sequence kept on the message, so later events add recipients to that stored
		// message.
		long sequence = msg.getSequence();
		if (sequence > 0)
			storeRecipients(sequence, failureAddrs, failedAddrs);
		else
			{
			// Message isn't yet stored so store it
			sequence = storeMessage(msg);
			msg.setSequence(sequence);
			storeRecipients(sequence, failureAddrs, failedAddrs);
			}
		}		

	// Store a message in the database so it may be re-attempted later. Returns the database message
	// sequence number.
	private long storeMessage(MailMessage msg)
		{
		// Returns -1 when saving fails; callers pass that value on to setSequence and
		// storeRecipients unchanged.
		long sequence = -1;
		try {
			sequence = messageStore.saveMessage(msg);
			} catch (SurveyException e)
			{ logger.error(I.I_2.I(145148) + e.toString()); }
		return sequence;
		}

	// Record recipients to a failed message.
	private void storeRecipients(long sequence, Address addrs[], Address failedAddrs[])
		{
		try {
			// Errors are only logged, so callers cannot tell whether the recipients were stored.
			messageStore.addRecipients(sequence, addrs, failedAddrs);
			} catch (SurveyException e)
			{
			logger.error(I.I_2.I(145074) + e.toString());
			}
		}

	// Record recipients of a failed message. If there is
	// any problem before a message is sent, just record ALL recipients as having the mail pending.
	private void recordFailure(MailMessage msg)
		{
		// All recipients go in the first array and none as invalid, matching the deliver paths
		// that fail before anything is sent.
		Address failedAddrs[] = null;
		MailRecipient addrs[] = msg.getRecipients();
		storeRecipients(msg.getSequence(), addrs, failedAddrs);
		}

	// Record that a set of addresses have successfully received a message.
	private void storeSentAddresses(Message message, Address addrs[])
		{
		int index;

		// Each address is removed separately, so one store error does not stop the others.
		for (index=0; index < addrs.length; index++)
			try {
				messageStore.removeAddress(((MailMessage)message).getSequence(), (InternetAddress)addrs[index]);
				} catch (SurveyException se)
				{
				logger.error(I.I_2.I(144690) + addrs[index].toString() + I.I_2.I(77960) + se.toString());
				}
		}

	// Set status in all recipients
	private void setRecipientStatus(MailRecipient addrs[], int status)
		{
		int index;

		// Null entries are skipped, but a null array throws NullPointerException.
		for (index=0; index<addrs.length; index++)
			if (addrs[index] != null)
				addrs[index].setStatus(status);
		}

	// Listeners for monitoring SurveyMailer events
	class EmailConnectionListener implements ConnectionListener
		{
		/**
		 * Connection events are only logged and change no state.
		 */
		public void opened(ConnectionEvent ce)
			{ logger.info(I.I_2.I(150264)); }

		public void disconnected(ConnectionEvent ce)
			{ logger.info(I.I_2.I(150230)); }

		public void closed(ConnectionEvent ce)
			{ logger.info(I.I_2.I(150191)); }
		}

	// Records delivered and undelivered addresses of messages.
	class EmailTransportListener implements TransportListener
		{
		/**
		 * Delivered addresses are removed from the store only for non-multipart messages, such as
		 * those reloaded by deliverPending after their flag is cleared.
		 */
		public void messageDelivered(TransportEvent tEvent)
			{
			// Only track addresses of messages that are not multipart.
			if (!((MailMessage)tEvent.getMessage()).isMultipart())
				storeSentAddresses(tEvent.getMessage(), tEvent.getValidSentAddresses());
			}

		public void messageNotDelivered(TransportEvent tEvent)
			{
			// Only multipart messages get their unsent and invalid addresses recorded; for others
			// the event is just logged.
			if (((MailMessage)tEvent.getMessage()).isMultipart())
				recordRecipients(tEvent.getMessage(), tEvent.getValidUnsentAddresses(),
					tEvent.getInvalidAddresses());
			logger.error(I.I_2.I(150305));
			}

		public void messagePartiallyDelivered(TransportEvent tEvent)
			{
			// Handled like no delivery: only the unsent and invalid addresses of a multipart
			// message are stored.
			if (((MailMessage)tEvent.getMessage()).isMultipart())
				recordRecipients(tEvent.getMessage(), tEvent.getValidUnsentAddresses(),
					tEvent.getInvalidAddresses());
			logger.error(I.I_2.I(150305));
			}
		}


	}
