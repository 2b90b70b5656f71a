/*
 * Holds the options for one invitee-list export: whether a report mail is sent and its recipient,
 * sender address, subject and sender name, whether the extra per-invitee column is written, the
 * file name and the survey. The exporter reads these while it writes and mails the list, and the
 * setters do no checking, so unset strings stay null and unset flags stay false.
 */
package com.bridalix.survey.business.invitation;

/**
 * ExportSettings is a settings collection used while exporting invitee lists to a file that can
 * be mailed to the settings-defined recipient.
 */
public class ExportSettings {
   private boolean sendEmail;
   private String recipientEmail;
   private String senderEmail;
   private String subject;
   private boolean attachFile;
   /**
    * The exporter writes this value before every field except the first in each row, so it acts as
    * the column separator; it starts from a fixed lookup value.
    */
   private String body = I.I_2.I(185580);
   private String fileName;
   private String senderName;
   private long surveyId;

   public String getBody() {
      return body;
   }

   public void setBody(String body) {
      this.body = body;
   }

   public String getSubject() {
      return subject;
   }

   public void setSubject(String subject) {
      this.subject = subject;
   }

   public String getSenderEmail() {
      return senderEmail;
   }

   public void setSenderEmail(String senderEmail) {
      this.senderEmail = senderEmail;
   }

   public boolean isAttachFile() {
      return attachFile;
   }

   public void setAttachFile(boolean attachFile) {
      this.attachFile = attachFile;
   }

   public String getSenderName() {
      return senderName;
   }

   public void setSenderName(String senderName) {
      this.senderName = senderName;
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public String getRecipientEmail() {
      return recipientEmail;
   }

   public void setRecipientEmail(String recipientEmail) {
      this.recipientEmail = recipientEmail;
   }

   public boolean isSendEmail() {
      return sendEmail;
   }

   public void setSendEmail(boolean sendEmail) {
      this.sendEmail = sendEmail;
   }

   public long getSurveyId() {
      return surveyId;
   }

   public void setSurveyId(long surveyId) {
      this.surveyId = surveyId;
   }
}
