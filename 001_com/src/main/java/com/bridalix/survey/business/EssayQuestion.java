/*
 * Extends Question with essay settings: a prompt, a hint and a default answer held as
 * PipingStrings, plus a row count and a spell-check flag. The text methods let the base class
 * handle its own texts first, then copy or overwrite the three essay texts. Each persistence
 * method makes one QuestionRatingDao call on the given connection; the rating-branch and delete
 * calls then refresh the user's cache entry when enterprise features are on.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import errors.SurveyException;
import app.survey.store.QuestionRatingDao;
import common.SurveyObjectListener;

public class EssayQuestion extends Question implements SurveyObjectListener
{
  /**
   * The copy comes from Question.clone; essayId is then reset to 0 so the copy does not keep the
   * original's essay ID.
   */
  public Object clone()
  {
    EssayQuestion c = (EssayQuestion) super.clone();
    c.essayId = 0;
    return c;
  }

  public final static int DEFAULT_ROWS = 5;

  private long essayId; // ID of the essay.
  
  private PipingString prompt; // Text prompt.
  private PipingString hint;
  private int rows = DEFAULT_ROWS; // Display rows for this question.
  private boolean spellCheckOn; // Spell check enabled?
  private PipingString defaultAnswer; // Initial default answer.

  public EssayQuestion()
  {
  }

  public EssayQuestion(long theId)
  {
    super(theId);
  }

  /**
   * Only Question's constructor sees the source, so prompt, hint and default answer stay null,
   * rows stays 5 and spell check stays false.
   */
  public EssayQuestion(Question Question) {
	  super (Question);
  }
  
  /**
   * Replace the existing prompt/hint/default answer texts with the non-empty texts of the given question.
   */
  public void compareAndKeepText(Question question)
  {
	// Each essay text is replaced only when this question already has a non-empty one and the
	// other question's is non-empty too. For example, an empty hint here stays empty even if the
	// other question has a hint.
	super.compareAndKeepText(question);

    // The cast below depends on the types matching. When they differ, only the base texts change.
    if (getQuestionType() == question.getQuestionType())
    {
      EssayQuestion essayQuestion = (EssayQuestion) question;
      String addText;

      if (this.prompt != null && !Utilities.isNullOrEmpty(this.prompt.toString()))
      {
        addText = essayQuestion.getPrompt();
        if (addText != null && !addText.equals(""))
          setPrompt(addText);
      }

      if (this.hint != null && !Utilities.isNullOrEmpty(this.hint.toString()))
      {
        addText = essayQuestion.getHint();
        if (addText != null && !addText.equals(""))
          setHint(addText);
      }

      if (this.defaultAnswer != null && !Utilities.isNullOrEmpty(this.defaultAnswer.toString()))
      {
        addText = essayQuestion.getDefaultAnswer();
        if (addText != null && !addText.equals(""))
          setDefaultAnswer(addText);
      }
    }
  }

  /**
   * Set the prompt/hint/ default answer texts unconditionally.
   */
  public void setAllTexts(Question question, String newText)
  {
	// The given question must be an EssayQuestion, or the cast throws ClassCastException. The
	// given question decides which texts get newText: if it has a prompt but an empty hint, this
	// prompt becomes newText and this hint keeps its old value.
	super.replaceAllLabels(question, newText);

    EssayQuestion essayQuestion = (EssayQuestion) question;
    String addText;

    /* Prompt */

    addText = essayQuestion.getPrompt();
    if (addText != null && !addText.equals(""))
      this.prompt = PipingString.createPipingString(newText);

    /* Hint */

    addText = essayQuestion.getHint();
    if (addText != null && !addText.equals(""))
      this.hint = PipingString.createPipingString(newText);

    /* Default answer */

    addText = essayQuestion.getDefaultAnswer();
    if (addText != null && !addText.equals(""))
      this.defaultAnswer = PipingString.createPipingString(newText);
  }

  /**
   * Marks the texts invalid if the prompt, hint or default answer contains the looked-up text.
   */
  public void validateText()
  {
	// The essay texts are searched only if the base check leaves the question up to date. The
	// checks run in the order prompt, hint, default answer and stop at the first text that
	// contains the looked-up string. If none contains it, upToDate is set to true.
	super.updateTranslationStatus();

    if (isUpToDate())
    {

      String textToFind = Strings.StringTable.get(92590);

      if (this.prompt != null && this.prompt.indexOf(textToFind) != -1)
      {

        upToDate = false;
        log.debug(Strings.StringTable.get(182808) + questionText);

      }

      else if (this.hint != null && this.hint.indexOf(textToFind) != -1)
      {

        upToDate = false;
        log.debug(Strings.StringTable.get(182888) + questionText);

      }

      else if (this.defaultAnswer != null && this.defaultAnswer.indexOf(textToFind) != -1)
      {

        upToDate = false;
        log.debug(Strings.StringTable.get(182968) + questionText);

      }
      else
        upToDate = true;
    }
  }

  public void setPrompt(String thePrompt)
  {
    prompt = PipingString.createPipingString(thePrompt);
  }

  public void setHint(String theHint)
  {
    hint = PipingString.createPipingString(theHint);
  }

  public void setRows(int theRows)
  {
    rows = theRows;
  }

  public void setEssayId(long theId)
  {
    essayId = theId;
  }

  public long getEssayId()
  {
    return essayId;
  }

  public void setSpellCheckOn(boolean theSpell)
  {
    spellCheckOn = theSpell;
  }

  public void setDefaultAnswer(String theDefaultAnswer)
  {
    defaultAnswer = PipingString.createPipingString(theDefaultAnswer);
  }

  public String getPrompt()
  {
    return PipingString.toString(prompt);
  }

  public String getHint()
  {
    return PipingString.toString(hint);
  }

  public PipingString getPromptAsPipingString() {
	  return prompt;
  }
  
  public PipingString getHintAsPipingString() {
	  return hint;
  }
  
  public int getRows()
  {
    return rows;
  }

  public boolean getSpellCheckOn()
  {
    return spellCheckOn;
  }

  public String getDefaultAnswer()
  {
    return PipingString.toString(defaultAnswer);
  }

  public PipingString getDefaultAnswerAsPipingString()
  {
    return defaultAnswer;
  }
  
  /**
   * Each persistence method builds a fresh DAO per call. On SurveyException it appends a looked-up
   * detail and rethrows the same exception, so the caller keeps the original error with added
   * context. This one hands the whole question to insertRating.
   */
  public void saveTo(Survey2 c, Connection conn) throws SurveyException {
  	try {
    QuestionRatingDao questionRatingDao=new QuestionRatingDao();
    questionRatingDao.insertRating(this,conn);
	} catch (SurveyException e) {
		e.appendDetail(Strings.StringTable.get(182774));
		throw e;
	}

  }
  
  public void create(Connection c) throws SurveyException {
		try {
			QuestionRatingDao questionRatingDao=new QuestionRatingDao();
			questionRatingDao.updateRating(this,c);
		} catch (SurveyException e) {
			e.appendDetail(Strings.StringTable.get(182739)); 
			throw e;
		}
	}
  
  /**
   * Keys the new row by this question's essay ID and question ID.
   */
  public void update(Connection c) throws SurveyException {
		
		try {
		QuestionRatingDao questionRatingDao=new QuestionRatingDao();
    	questionRatingDao.insertRatingRow(this.getEssayId(), this.getQuestionId(), c);   	
		} catch (SurveyException e) {
			e.appendDetail(Strings.StringTable.get(182703)); 
			throw e;
		}
	}
  
  /**
   * The condition must be a BranchRating, or the cast throws. The cache refresh runs only after
   * the DAO call returns, so a failed delete leaves the cache alone.
   */
  public void updateWithRating(Condition c, Connection conn, long userId) throws SurveyException {
    
    try {
      QuestionRatingDao questionRatingDao=new QuestionRatingDao();
      questionRatingDao.deleteRatingBranch(this.getEssayId(), (BranchRating) c, conn);    	
      
      if(SystemGlobals.hasEnterpriseFeatures()) {
				CacheRegistry.refreshEntity(userId);
			}

    } catch (SurveyException e) {
      e.appendDetail(Strings.StringTable.get(182665)); 
      throw e;
    }
  }
  
  /**
   * Removes rows for the id passed in, not for this question's own IDs.
   */
  public void deleteById(long id, Connection c, long userId) throws SurveyException {
		
		try {

			QuestionRatingDao questionRatingDao=new QuestionRatingDao();
			questionRatingDao.removeRatingRows(id, c);
			if(SystemGlobals.hasEnterpriseFeatures()) {
				CacheRegistry.refreshEntity(userId);
			}

		} catch (SurveyException e) {
			e.appendDetail(Strings.StringTable.get(182626));
			throw e;
		}
	}
  
  public void delete(Connection c, long userId) throws SurveyException {
		
		try {
			
			QuestionRatingDao questionRatingDao=new QuestionRatingDao();
			questionRatingDao.resetRating(this.getEssayId(), c);
			if(SystemGlobals.hasEnterpriseFeatures()) {
				CacheRegistry.refreshEntity(userId);
			}

		} catch (SurveyException e) {
			e.appendDetail(Strings.StringTable.get(182576));
			throw e;
		}
	}
  
  public void createWithRating(Condition c, Connection conn, long userId) throws SurveyException {
    
    try {
      QuestionRatingDao questionRatingDao=new QuestionRatingDao();
      questionRatingDao.insertRatingBranch(this.getEssayId(), (BranchRating) c, conn);  
      if(SystemGlobals.hasEnterpriseFeatures()) {
				CacheRegistry.refreshEntity(userId);
			}

    } catch (SurveyException e) {
      e.appendDetail(Strings.StringTable.get(179500));
      throw e;
    }
  }
  
  /**
   * Runs the base comparison first, then compares rows and spell check, logging and returning
   * false at the first mismatch. Prompt, hint and default answer are not compared.
   */
  public boolean isEquivalent2(EssayQuestion essayQ2) {
		if (!super.isEquivalent2(essayQ2))
			return false;
		
		if (this.rows != essayQ2.getRows()) {
			log.debug(Strings.StringTable.get(179403));
			return false;
		}

		if (this.spellCheckOn != essayQ2.getSpellCheckOn()) {
			log.debug(Strings.StringTable.get(179454));
			return false;
		}
	
		return true;

}
}
