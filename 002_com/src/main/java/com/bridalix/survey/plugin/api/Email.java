package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.EntryTable;
import com.bridalix.survey.util.MailMessage;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.TreeNode;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

/**
 * Class to expose MailMessage to Plugin developers.
 *
 *<p>
 * This class is used to create an email message and set the To and From addresses and the subject
 * and message body.
 */
public class Email {
	
	protected MailMessage email;
	protected MailSender emailManager;
	
	/**
	 * Constructor to create the Email object
	 *
	 *@param from The From string of the email
	 *@param fromName The name of the sender
	 *@param to The To address of the email 
	 *@param subject The Subject string of the email
	 *@param message The Message string of the message
	 *@param messageType The message type of the message
	 *@exception EmailCreationException Thrown when the email cannot be created.
	 *@exception AddressException Thrown when a string email address is passed in that is not in a legal form.
	 */ 
	public Email(String from, String fromName, String to, String subject, String message, String messageType) 
	throws EmailCreationException, AddressException {
		// Any EntryTable thrown while building the message is rethrown as EmailCreationException,
		// which carries only its message text.
		try {
			// The message uses the system character encoding.
			emailManager = new MailSender(SystemGlobals.getCharacterEncoding()); 
			// The single to address becomes the first recipient. More can be added with
			// addRecipient.
			TreeNode toNode = new TreeNode( to ); // Convert string to TreeNode
			email = emailManager.createMessage(from, fromName, subject, message, messageType);
			email.addRecipient(toNode);
      	}
        catch(EntryTable e) {
          	throw new EmailCreationException(e.getMessage());
         }
	}
	
	/**
	 * Function to set the sender, subject and message of the email.
	 *
	 *@param from The From string of the email
	 *@param fromName The name of the sender
	 *@param subject The Subject string of the email
	 *@param message The Message string of the message
	 *@param messageType The message type of the message
	 */ 
	public void createMessage(String from, String fromName, String subject, String message, String messageType)
		throws EntryTable {
		// Replaces the sender, subject and body given to the constructor, on the same message
		// object.
		email.setMessage(from, fromName, subject, message, messageType);
    }

	/**
	 * Function to add an attachment to the email.
	 *
	 *<p>
	 * This function can be called multiple times in order to add multiple attachments.
	 *@param name The name to display for the attachment.
	 *@param attachment The source for the attachment.
	 */
	public void addAttachment(String name, String attachment) throws IOException, MessagingException {
		// Each call adds another attachment to the same message.
		email.addAttachment(name,attachment);
	}

	/**
	 * Function to add a recipient to the email.
	 *
	 *@param recipient The recipient to send the email to.
	 *@exception AddressException If the email address is of a non legal form.
	 */
	public void addRecipient(String recipient) throws AddressException {
		TreeNode toNode = new TreeNode( recipient ); // Convert string to TreeNode
		email.addRecipient(toNode);
	}
	
	/**
	 * Function to create the Log String
	 *@return The log string of the email
	 */ 
	public String toLogString() {
		return email.toLogString();
	}
	
	/**
	 * These accessors pass straight through to the wrapped MailMessage with no checks here.
	 */
	public void setEmailType(String type){
		email.setEmailType(type);
	}	
	public void setFailedId(long id){
		email.setFailedId(id);
	}			
	public void setSave(boolean save){
		email.setSave(save);
	}			
	
	public long getFailedId(){
		return email.getFailedId();
	}	
	    		
	public String getEmailType(){
		return email.getEmailType();
	}	
	    		
	
	public boolean getSave(){
		return email.getSave();
	}	
	    		
	
	/**
	 * Returns the wrapped message itself, not a copy, so changes made through it show in this
	 * Email.
	 */
	public MailMessage getEmailObject(){
		return email;
	}	

}
