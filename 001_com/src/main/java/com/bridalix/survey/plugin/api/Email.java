package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.MessageCreationException;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SurveyMimeMessage;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

/**
 * Email template.
 */
public class Email
{

    /**
     * The wrapped message. Only the constructor assigns it, and every accessor below reads or
     * writes it.
     */
    protected SurveyMimeMessage email;
    protected MailSender        emailManager;

    /**
     * Creates an Email object from the given parameters.
     */
    public Email( String sender, String senderName, String recipient, String subject, String body, String footer )
            throws EmailCreationException, AddressException
    {
        // The recipient is parsed before the message is created, so an invalid address throws
        // AddressException before any message exists.
        try {
            this.emailManager = new MailSender(SystemGlobals.getCharacterEncoding());
            RecipientAddress theRecipient = new RecipientAddress(recipient);
            this.email = this.emailManager.createMessage( sender, senderName, subject, body, footer );
            this.email.addRecipient( theRecipient );
        }
        catch( MessageCreationException e ) {
            // Only the message text is carried over into EmailCreationException; no cause is
            // attached.
            throw new EmailCreationException( e.getMessage() );
        }
    }

    /**
     * Reconfigures the message built by the constructor in place; MessageCreationException
     * propagates unwrapped.
     */
    public void createMessage( String sender, String senderName, String subject, String body, String footer )
            throws MessageCreationException
    {
        this.email.configure( sender, senderName, subject, body, footer );
    }

    public void addAttachment( String name, String description )
            throws IOException, MessagingException
    {
        this.email.attachFile( name, description );
    }

    /**
     * The address is parsed first, so an invalid one throws AddressException and the message is
     * left unchanged.
     */
    public void addRecipient( String recipient )
            throws AddressException
    {
        com.bridalix.survey.util.RecipientAddress theRecipient = new com.bridalix.survey.util.RecipientAddress(recipient);
        this.email.addRecipient( theRecipient );
    }

    public String toLogString()
    {
       return this.email.getSubjectText();
    }

    public void setEmailType( String type )
    {
       this.email.setBody( type );
    }

    public void setFailedId( long Id )
    {
      this.email.setMessageId( Id );
    }

    public void setSave( boolean bool )
    {
       this.email.setBodyPrepared(bool);
    }

    public long getFailedId()
    {
       return this.email.getMessageId();
    }

    public String getEmailType()
    {
       return this.email.getBody();
    }

    public boolean getSave()
    {
       return this.email.isBodyPrepared();
    }
    /**
     * Returns the live message, not a copy, so changes made through it affect this Email.
     */
    public SurveyMimeMessage getEmailObject()
    {
        return this.email;
    }

} // Email
