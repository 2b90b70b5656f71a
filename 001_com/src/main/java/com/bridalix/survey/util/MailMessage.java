package com.bridalix.survey.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * A class containing the properties and functionality to handle a mail message.
 * 
 * @see MailRecipient
 */
public class MailMessage extends MimeMessage {

  public final static String TEXT_PLAIN = "text/plain";
  public final static String TEXT_HTML = "text/html";
  private long sequence;            
  /**
   * Keyed by address, so adding an address again replaces the earlier recipient.
   */
  private Hashtable recipients = new Hashtable(); // List of MailRecipients
  private String bodyType; // The content type of the body
  private boolean multipart = false; // If the message should be sent as a multipart message
  String charset;
    
  public MailMessage (Session session, String charset) {
    super(session);
    // Converts a Java charset name to its MIME name. That name is used in every content type
    // header built below.
    this.charset = MimeUtility.mimeCharset(charset);        
  }
  
  public MailMessage(String name, String address, MailRecipient[] toList, 
                     String subject, String body, String bodyType, 
                     Session session, String charset) throws MessageCreationException {
    
    this(session, charset);
    // Messages built with this constructor start with sequence -1 until setSequence is called.
    sequence = -1;
    setBodyType(bodyType);

    // Add the recipients
    addRecipients(toList);        
        
    // Initialize the message object 
    initialize(name, address, subject, body, bodyType);            
  }

  /**
   * Add a file attachment to the message. If the message is not yet a multipart
   * message, its current text body becomes the first part of a new multipart.
   */
  public void addAttachment(String name, String path) throws IOException, MessagingException {

    // Variable declarations
    Multipart multipart;
    BodyPart bodyPart = new MimeBodyPart();
    FileDataSource source = null;

    // First we need to convert the body into a body part and get a multipart instance.
    // This only has to be done the first time an attachment is added
    if (this.getContent() instanceof Multipart) {
      
      multipart = (Multipart)getContent();
    }

    // The body is not yet a multi part message
    else {      
      
      // Add it to the new bodyPart
      bodyPart.setContent((String)getContent(), getContentType() + (charset != null ? StringTable.getString(144850) + charset : ""));
      // The existing text becomes the first part, so it stays ahead of all attachments. The cast
      // assumes that body is a String. A fresh part is then created for the file.
      multipart = new MimeMultipart();
      multipart.addBodyPart(bodyPart);
      bodyPart = new MimeBodyPart();
    }

    // Get the new bodyPart and add the attachment
    source = new FileDataSource(path);
    bodyPart.setDataHandler(new DataHandler(source));
    bodyPart.setFileName(name);
    // Later attachments find the content is already a Multipart and append to the same one.
    multipart.addBodyPart(bodyPart);

    // Now assign the whole thing to the message
    setContent(multipart);
  }
  
  public void setSequence(long sequence) {
    
    this.sequence = sequence;
  }
  
  public void setBodyType(String bodyType) {
    
    this.bodyType = bodyType;
  }
  
  public void setMultipart(boolean isMultipart) {
    
    multipart = isMultipart;
  }
  
  public MailRecipient[] getRecipients() {
    
    MailRecipient[] tmpActiveRecipients = new MailRecipient[recipients.size()];
    // Hashtable values have no defined order, so recipients come back in no fixed order.
    return (MailRecipient[])recipients.values().toArray(tmpActiveRecipients);
  }
  
  public boolean isMultipart() {
    
    return multipart;
  }
  
  public long getSequence() {
    
    return sequence;
  }
  
  public String getBodyType() {
      
    return bodyType;
  }

  public void addRecipient(String address, String alias) throws MailAddressException {

    MailRecipient recipient = null;
    try {
      
      recipient = new MailRecipient(address);

      // Set the alias
      if (charset != null) {        
        // With a charset, the display name is encoded in it. Otherwise the default is used.
        recipient.setPersonal(alias, charset);
      }
      else {
        recipient.setPersonal(alias);
      }            
    }
    catch (UnsupportedEncodingException e) {
      
      throw new MailAddressException(StringTable.getString(144939) + alias + 
                                     StringTable.getString(144995) + address + 
                                     StringTable.getString(144834) + e.toString());
    }
    catch (AddressException e) {
      
      throw new MailAddressException(StringTable.getString(145017) + address + 
                                     StringTable.getString(144834) + e.toString());
    }

    // Replaces any earlier recipient with the same address.
    recipients.put(recipient.getAddress(), recipient);
  }
  
  public void addRecipient(MailRecipient recipient) {
    
    recipients.put(recipient.getAddress(), recipient);
  }    
  
  /**
   * @return the subject text of this message with a prefix, or a fallback text
   *         when the subject cannot be read.
   */
  public String getSubjectText() {
      String subject = "";
      try {
          // MimeMessage.getSubject returns null when there is no subject. Concatenation then
          // appends the text "null".
          subject = StringTable.getString(144912) + getSubject();
      }
      catch(MessagingException e) {
          subject = StringTable.getString(144922);
      }
      return subject;
  }
  
  public void initialize (String name, String address, String subject, 
                          String body, String bodyType) throws MessageCreationException {
    
    // Create the internet address for sending the message
    InternetAddress from = null;
    
    try {             
      
      // Ok, initialize the from address  
      if (charset != null) {              
        // The name is encoded with the message charset. An unknown charset surfaces as
        // UnsupportedEncodingException.
        from = new InternetAddress(address, name, charset);
      }
      else {
        // no encoding...
        from = new InternetAddress(address, name);
      }
    }
    catch (UnsupportedEncodingException e) {
      
      throw new MessageCreationException(StringTable.getString(144772) + name + 
                                        StringTable.getString(144834) + e.toString());
    }
    
    try {
      
      String contentType = (charset != null) ? bodyType + StringTable.getString(144850) + charset : bodyType;
      setHeader(StringTable.getString(144837), contentType);
      setFrom(from);
      setSubject(subject, charset);
      setBodyType(bodyType);
      // The body gets the same content type and charset as the header set above.
      setContent(body, contentType);      
    }
    catch (MessagingException e) {
      
      throw new MessageCreationException(StringTable.getString(144861) + e.toString());
    }
  }
  
  private void addRecipients(MailRecipient[] list) {
    
    // A null or empty array adds nothing; null entries are skipped below.
    if (list == null || list.length == 0) return;
    
    for(int idx = 0; idx < list.length; idx++) {
      
      if (list[idx] != null) {
        
        recipients.put(list[idx].getAddress(), list[idx]);      
      }            
    }
  }
}
