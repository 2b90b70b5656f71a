package app.report;

import app.image.encoder.StringTable;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Validator;

import java.util.ArrayList;

/**
 * Repairs tag references in a question's text and in its in-text
 * validation rules.
 */
public class QuestionFixer
{
  /**
   * Questions of type 0 are left untouched. Every other question gets its text repaired first,
   * then its in-text validation rules.
   */
  protected static void normalizeQuestion(Question question)
  {
    if (question.getQuestionType() == Question.QUESTION_NO_TYPE) 
    {
      return;  
    }
    fixTagText(question);
    fixValidatorTags(question);
  }
  
  /**
   * Rewrites the tag reference in the question text when the first
   * tag field carries the expected tag id.
   */
  static void fixTagText(Question question) 
  {
    // Returns early unless a tag field at index 0 carries the expected tag id.
    if ((question.getTagFieldCount() == 0) || (question.getTagFieldAt(0) == null)
      || (question.getTagFieldAt(0).getTagString() == null)
      || !question.getTagFieldAt(0).getTagString().equals(StringTable.get(277421)))
    {
      return;
    }
    String text = question.getQuestionText();
    if ((text == null) || (text.indexOf(StringTable.get(277425)) < 0))
    {
      return;
    }
    // replaceAll treats its first argument as a regular expression, so special characters in it
    // are interpreted rather than matched literally.
    text = text.replaceAll(
      StringTable.get(-952),
      StringTable.get(133857));
    question.setQuestionText(text);
  } 

  /**
   * Gives in-text validation rules without a tag id the tag id of the
   * tag field they point to. Stops at the first rule that is not an
   * in-text validator.
   */
  private static void fixValidatorTags(Question question) 
  {
    ArrayList rules = question.getValidators();
    for(int i = 0;i < rules.size(); i++)
    {
      Validator rule = (Validator)rules.get(i);
      if(!rule.usesIntext())
      {
        return;
      }
      int mappingPos = rule.getTargetIndex1();
      // Rules that point outside the tag field range are skipped, and rules that already have a
      // tag id keep it.
      if ((0 > mappingPos) || (mappingPos >= question.getTagFieldCount()))
      {
        continue;
      }
      if (rule.getTargetId() != null)
      {
        continue;
      }
      QuestionTagField field = question.getTagFieldAt(mappingPos);
      if (field != null)
      {
        rule.setTargetId(field.getTagString());
      }
    }
  }
}
