package com.bridalix.survey.util;

import java.io.IOException;
import java.util.Hashtable;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * MimeMessage that also keeps a recipient map keyed by address, a body string and a prepared flag
 * next to the MIME content.
 */
public class SurveyMimeMessage extends MimeMessage {

    private static final Logger log = Logger.getLogger(Strings.Decoder.decode(1698));

    public static final String TEXT_PLAIN = "text/plain";
    public static final String TEXT_HTML  = "text/html";

    private long       messageId;
    /**
     * Keyed by address, so adding the same address again replaces the earlier entry. Hashtable
     * throws NullPointerException on a null key or value.
     */
    private Hashtable  recipients = new Hashtable();
    private String     body;
    private boolean    bodyPrepared = false;

    String charset;

    public SurveyMimeMessage(Session session,
                             String charset)
    {
        super(session);
        this.charset = MimeUtility.mimeCharset(charset);
    }

    public SurveyMimeMessage(String          from,
                             String          replyTo,
                             RecipientAddress[]    recipients,
                             String          subject,
                             String          body,
                             String          contentType,
                             Session         session,
                             String          charset)
            throws MessageCreationException
    {
        this(session, charset);
        // -1 means no id has been assigned yet.
        this.messageId = -1;
        this.setBody(contentType);
        addRecipients(recipients);
        configure(from, replyTo, subject, body, contentType);
    }


    /**
     * Only valid after configure: getContent() must already be a Multipart, otherwise the cast
     * throws ClassCastException.
     */
    public void attachFile(String fileName,
                           String filePath)
            throws IOException, MessagingException
    {
        // Create a new body for the file attachment.
        BodyPart fileBody = new MimeBodyPart();
        // Cast the MimeMessage content to a Multipart.
        Multipart multiPart = (Multipart) getContent();
        // Create a new data source from the designated file name.
        FileDataSource fileDataSource = new FileDataSource(filePath);
        // Add that data source to the file attachment of the MimeMessage.
        fileBody.setDataHandler(new DataHandler(fileDataSource));
        // Set the name of the file.
        fileBody.setFileName(fileName);
        // Add the file attachment.
        multiPart.addBodyPart(fileBody);
        // Set the message content to that of the multipart.
        setContent(multiPart);
    }


    public void setMessageId(long id) {
        this.messageId = id;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBodyPrepared(boolean prepared) {
        this.bodyPrepared = prepared;
    }

    public RecipientAddress[] getRecipients() {
		// Order follows the Hashtable's iteration, not the order of insertion.
		RecipientAddress[] recips = new RecipientAddress[recipients.size()];
		return (RecipientAddress[]) recipients.values().toArray(recips);
    }

    public boolean isBodyPrepared() { return bodyPrepared; }

    public long getMessageId() { return messageId; }

    public String getBody() { return body; }

	/** Adds a single e-mail recipient. */
	public void addRecipient(String address,
                             String personal)
                                throws SurveyException {

        // When a charset is known, the personal name is encoded with it rather than the default.
        RecipientAddress adr = null;

        try {
            adr = new RecipientAddress(address);
            if (charset != null) {
                adr.setPersonal(personal, charset);
			}
            else {
                adr.setPersonal(personal);
			}
		}
        catch (java.io.UnsupportedEncodingException e) {
			throw new SurveyException(Strings.Decoder.decode(238707) + personal + Strings.Decoder.decode(238763) + address
					+ Strings.Decoder.decode(238595) + e.toString());
		}
        catch (javax.mail.internet.AddressException e) {
			throw new SurveyException(Strings.Decoder.decode(238785) + address + Strings.Decoder.decode(238595)
					+ e.toString());
		}
        // An earlier recipient with the same address is replaced.
        recipients.put(adr.getAddress(), adr);

	}


	/** Adds a single e-mail recipient. */
	public void addRecipient(RecipientAddress destinationAddress) {
        // A null argument throws NullPointerException when getAddress is called.
        recipients.put(destinationAddress.getAddress(), destinationAddress);
	}


	/**
    * Returns a text describing the subject of this message.
    */
    public String getSubjectText() {
        // getSubject returns null when there is no Subject header, which appends "null"; on
        // failure the prefix is replaced rather than extended.
        String subject = Strings.Decoder.decode(238680);
        try { 
            subject += getSubject();
		}
        catch (javax.mail.MessagingException e) {
            subject = Strings.Decoder.decode(238690);
		}
        return subject;
    }


	/**
    * Configure this object.
	*
	* @param from the personal name for the From header.
	* @param replyTo the e-mail address for the From header.
	* @param subject the text to set the Subject header.
	* @param body the body of the e-mail message.
    * @param contentType MIME type of message.
	*/
    public void configure(String from, String replyTo,
                          String subject, String body,
                          String contentType)
			throws MessageCreationException {

		InternetAddress a;
        try {
			if (charset != null) {
                a = new InternetAddress(replyTo, from, charset);
			}
            else {
				a = new InternetAddress(replyTo, from);
			}
		}
        catch (java.io.UnsupportedEncodingException e) {
			throw new MessageCreationException(Strings.Decoder.decode(238533) + from + Strings.Decoder.decode(238595)
					+ e.toString());
		}

		try {
            // This header name and value are set on the message here and again on the part below.
            // A null charset puts "null" into the value.
            setHeader(Strings.Decoder.decode(238598), contentType + Strings.Decoder.decode(238611) + charset);
			setFrom(a);
			setSubject(subject, charset);
            setBody(contentType);

			MimeBodyPart b = new MimeBodyPart();

			// Add the plain text of the message to the new part.
            b.setText(body, charset);
            b.setHeader(Strings.Decoder.decode(238598), contentType + Strings.Decoder.decode(238611) + charset);
			b.setDisposition(Strings.Decoder.decode(238622));

			// The content is always a one-part multipart, which is what attachFile relies on when
			// it casts getContent().
			MimeMultipart mp = new MimeMultipart();
			mp.addBodyPart(b);
			setContent(mp);
			setDisposition(Strings.Decoder.decode(238622));

		}
        catch (MessagingException e) {
            throw new MessageCreationException(Strings.Decoder.decode(238629) + e.toString());
		}

	}


    private void addRecipients(
            RecipientAddress[] rcpts
    ) {

        // A null or empty array adds nothing, and null elements are skipped.
        if (rcpts == null || rcpts.length == 0) return;
        for (int i = 0; i < rcpts.length; i++) {
            if (rcpts[i] != null) {
                recipients.put(rcpts[i].getAddress(), rcpts[i]);
            }
        }

    }


}
