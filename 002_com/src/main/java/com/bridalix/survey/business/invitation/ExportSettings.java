package com.bridalix.survey.business.invitation;

import strings.StringTable;

/**
 * Contains settings needed to export invitees.
 */
public class ExportSettings {
  
  /**
   * Defaults to the same string table entry InvitationTask uses to split its parameters.
   */
  private String separator = StringTable.get(192321); // The field separator.
  
  private boolean partialExport;    // Whether a report is mailed after the export
  
  private String outputPath;        // path to resulting file
  
  private String sender;            // email address used for the report
  
  private String subject;           // text of the report email
  
  /**
   * When set, an extra column after first name holds the body with TaskLogger.applyTemplate
   * applied for each invitee.
   */
  private boolean sendCopy;         // Whether the message for each invitee is exported
  
  private String body;              // message exported for each invitee
  
  /**
   * Passed as the locale to Utilities.getLocalizedString when the report is built.
   */
  private String template;          // user locale
  
  private long surveyId;            // Survey ID.
  
  public String getSeparator() {
    return separator;
  }
  
  public void setSeparator(String s) {
    separator = s;
  }
  
  public String getSubject() {
    return subject;
  }
  
  public void setSubject(String s) {
    subject = s;
  }
  
  public String getSender() {
    return sender;
  }
  
  public void setSender(String s) {
    sender = s;
  }
  
  public boolean isSendCopy() {
    return sendCopy;
  }
  
  public void setSendCopy(boolean b) {
    sendCopy = b;
  }
  
  public String getBody() {
    return body;
  }
  
  public void setBody(String s) {
    body = s;
  }
  
  public String getTemplate() {
    return template;
  }
  
  public void setTemplate(String s) {
    template = s;
  }
  public String getOutputPath() {
    return outputPath;
  }
  
  public void setOutputPath(String path) {
    outputPath = path;
  }
  
  public boolean isPartialExport() {
    return partialExport;
  }
  
  public void setPartialExport(boolean b) {
    partialExport = b;
  }
  
  public long getSurveyId() {
    return surveyId;
  }
  
  public void setSurveyId(long id) {
    surveyId = id;
  }
  
}
