package com.bridalix.survey.view.survey;

/**
 *  SurveyException class carries a message id in addition to the detail message.
 */

public class SurveyException extends app.exception.SurveyException {
    
  
  /**
   * Message id pointing to a message resource.
   */
  private  String messageId = null;
  
  /**
   * Constructs a SurveyException with the specified
   * detail message. A detail message is a String that describes
   * this particular exception.
   * @param s the detail message
   */
  public SurveyException(String s) {
    super(s);
  }

  /**
   * Constructs a SurveyException with the specified
   * detail message. A detail message is a String that describes
   * this particular exception.
   * @param s the detail message
   * @param id message id
   */
  public SurveyException(String s, String id) {
    super(s);
    // The message id is kept apart from the detail message and is only read through getMessageId
    // or the getMessage fallback.
    messageId = id;
  }

  /**
   * Returns the detail message of this throwable object, or the message id
   * if there is no detail message.
   * @return the detail message of this throwable object.
   */
  public String getMessage() {
    String msg = super.getMessage();
    // When no detail message was given, the message id is returned instead. That id is null for
    // the one-argument constructor.
    if (msg == null) {
      return messageId;
    }
    else {
      return msg; 
    }
  }
  
  /**
   * Returns null when the one-argument constructor was used.
   */
  public String getMessageId() {
    return messageId;
  }

} // SurveyException
