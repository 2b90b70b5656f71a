/*
 * Wraps a mail-layer email object behind a plugin-facing API. The constructor builds an
 * EmailManager with the system character encoding, has it create the message and adds the first
 * recipient. Every other method then forwards to that same wrapped object, so all of them rely on
 * the constructor having succeeded.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.EmailRecipient;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

/**
 * Email template.
 */
public class Email
{

    /**
     * Set once by the constructor and never reassigned. getEmailObject hands out this same
     * instance, so changes made through it show up here too.
     */
    protected com.bridalix.survey.util.Email email;
    protected EmailManager      emailManager;

    /**
     * Creates an Email object from the given parameters.
     */
    public Email( String sender, String senderName, String recipient, String subject, String body, String footer )
            throws EmailCreationException, AddressException
    {
        try {
            this.emailManager = new EmailManager(SystemGlobals.getCharacterEncoding());
            EmailRecipient theRecipient = new EmailRecipient(recipient);
            this.email = this.emailManager.createEmail( senderName, sender, subject, body, footer );
            this.email.addRecipient( theRecipient );
        }
        catch( com.bridalix.survey.util.EmailCreationException e ) {
            // Only the message text crosses into the plugin exception; the original cause and its
            // stack trace are dropped.
            throw new EmailCreationException( e.getMessage() );
        }
    }

    /**
     * Reconfigures the message built by the constructor in place; the creation exception
     * propagates unwrapped.
     */
    public void createMessage( String sender, String senderName, String subject, String body, String footer )
            throws com.bridalix.survey.util.EmailCreationException
    {
        this.email.createMessage( senderName, sender, subject, body, footer );
    }

    public void addAttachment( String name, String description )
            throws IOException, MessagingException
    {
        // Attaches the named file with its description; I/O and mail errors pass through
        // unwrapped.
        this.email.attachFile( name, description );
    }

    public void addRecipient( String recipient )
            throws AddressException
    {
        // The recipient is built before the message is touched, so if building it throws
        // AddressException nothing is added.
        EmailRecipient theRecipient = new EmailRecipient(recipient);
        this.email.addRecipient( theRecipient );
    }

    public String toLogString()
    {
       return this.email.toLogString();
    }

    public void setEmailType( String type )
    {
       this.email.setEmailType( type );
    }

    public void setFailedId( long Id )
    {
      this.email.setFailedId( Id );
    }

    public void setSave( boolean bool )
    {
       this.email.setSave(bool);
    }

    public long getFailedId()
    {
       return this.email.getFailedId();
    }

    public String getEmailType()
    {
       return this.email.getEmailType();
    }

    public boolean getSave()
    {
       return this.email.getSave();
    }
    public com.bridalix.survey.util.Email getEmailObject()
    {
        return this.email;
    }

} // Email
