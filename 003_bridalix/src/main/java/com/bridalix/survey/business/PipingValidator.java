/*
 * Decides whether a piping definition has the data its source type needs. isValid switches on the
 * source type and calls one check for each source. Question piping looks the question up in the
 * survey and then checks by question source type. URL parameter and fixed value each need a
 * non-empty string, and invitee data accepts certain type codes, one of which also needs a name.
 * Any code outside the listed cases gives false.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

/**
 * This class defines piping validation logic for different types of piping.
 */
public class PipingValidator
{
  public static boolean isValid(SurveyProxy survey, PipingDetails pipingDetails)
  {
    // Unknown source types are invalid. The source type (question, URL parameter, invitee data,
    // fixed value) is getPipingSourceType; getPipingType is the piping's kind, always 1.
    switch (pipingDetails.getPipingSourceType())
    {
      // question piping
      case 1:
        return isQuestionPipingValid(survey, pipingDetails);
        
      // URL parameter
      case 2:
        return isUrlParamValid(pipingDetails);
        
      // invitee data
      case 3:
        return isInviteeDataValid(pipingDetails);
        
      // fixed value
      case 4:
        return isFixedValueValid(pipingDetails);
        
      default:
        return false;
    }
  }
  
  /**
   * The id is turned into a question number, which must lie in 1..getQuestionCount() before
   * getQuestionAt is called; an id of 0 or below, or a number outside that range, fails at once.
   */
  private static boolean isQuestionPipingValid(SurveyProxy survey, PipingDetails pipingDetails)
  {
    long questionId = pipingDetails.getQuestionId();
    
    if (questionId <= 0) return false;
    
    int questionNo = Utilities.getQuestionNo(survey, questionId);
    
    if (questionNo <= 0 || questionNo > survey.getQuestionCount()) return false;
    
    Question question = survey.getQuestionAt(questionNo);
    
    switch (pipingDetails.getQuestionSourceType())
    {
      // in-text element
      case 1:
        // The in-text source needs the question to have tag fields, a non-empty element name, and
        // a tag field found under that name; the first failed check returns false.
        if (question.getTagFieldCount() <= 0) return false;
        
        if (Utilities.isNullOrEmpty(pipingDetails.getIntextElementName())) return false;
        
        if (question.getTagFieldById(pipingDetails.getIntextElementName()) == null) return false;
        
      return true;

      // answer
      case 2:
        // 0 = text question
        if (question.getQuestionType() == Question.QUESTION_NO_TYPE) return false;
        
        // 4 = matrix question
        if (question.getQuestionType() == Question.QUESTION_MATRIX)
        {
          // The piped cell must lie inside the grid. A matrix with 3 columns and 2 rows accepts
          // column 2 and row 1 but rejects row 2. Questions of any other non-text type pass with
          // no further check.
          QuestionMatrix matrix = (QuestionMatrix)question;
          if (0 > pipingDetails.getMatrixCellCol() || pipingDetails.getMatrixCellCol() >= matrix.getColumnCount()) return false;
          if (0 > pipingDetails.getMatrixCellRow() || pipingDetails.getMatrixCellRow() >= matrix.getRowCount()) return false;
        }
        
      return true;
        
      // piped value
      case 3:
        // 3 = multiple choice question
        if (question.getQuestionType() != Question.QUESTION_MULTIPLE) return false;
        
        // The cast is only reached after the type check above, and the answer source is valid only
        // if the question offers an "other" option.
        if (!((QuestionMultiple)question).hasOtherOption()) return false;
        
      return true;
        
      // free text
      case 4:
        // Only the question's free-text setting matters here, not its type.
        if (!question.isFreeTextOn()) return false;
        
      return true;
        
      default:
        return false;
    }
  }

  private static boolean isInviteeDataValid(PipingDetails pipingDetails)
  {
    // Codes 1, 2 and 4 pass as they are. Code 3 also needs a non-empty name, and any other code
    // fails.
    switch (pipingDetails.getInviteeDataType())
    {
      case 1:
      case 2:
      case 4:
        return true;
       
      // additional data, needs a name
      case 3:
        if (Utilities.isNullOrEmpty(pipingDetails.getInviteeDataName())) return false;
      
      return true;
       
      default:
       return false;
    }
  }
  
  private static boolean isUrlParamValid(PipingDetails insertionDetails)
  {
    if (Utilities.isNullOrEmpty(insertionDetails.getURLParamName())) return false;
    
    return true;
  }

  private static boolean isFixedValueValid(PipingDetails pipingDetails)
  {
    if (Utilities.isNullOrEmpty(pipingDetails.getFixedValue())) return false;
    
    return true;
  }
}
