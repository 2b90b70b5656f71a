/*
 * Rebuilds an interview's question bits from a copy of the survey's bit set, then folds in the
 * branch masks of the questions answered so far. apply picks the mode from the survey: count 1
 * runs applyOr, which sets mask bits, and count 2 runs andNot, which clears them. Apart from that
 * bit operation and their messages, the two walks are the same. Each walk visits questions 1
 * through the interview's cursor and loads the stored answer for each. It tests every branch child
 * against that answer and writes the set back to the interview after each match. Any failure
 * inside a walk reaches the caller as an InvalidBranchException.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import java.util.BitSet;

import strings.StringTable;

/**
 * Applies the branch masks of the answered questions to the question bits
 * of an interview.
 */
public class BranchApplier
{
	
	/**
	 * Resets the interview's question bits from the survey and applies the
	 * branches of the answered questions.  Mode 1 ORs the branch masks in,
	 * mode 2 removes them with ANDNOT.
	 * 
	 * @throws InvalidBranchException
	 */
	public static void apply(Survey survey, Interview interview) 
		throws InvalidBranchException
	{			
		// An order of 0 leaves the interview's bits as they were, with nothing reset or applied.
		if (survey.getOrder() == 0) return; // do not reset the question bits
		// A count other than 1 or 2 matches no case, so the bits are also left untouched.
		switch (survey.getCount())
		{
		case 1: applyOr(survey, interview); break;
		case 2: andNot(survey, interview); break;
		}
	}	
	
	private static void applyOr(Survey survey, Interview interview)
		throws InvalidBranchException
	{
		// Cloning means later or/andNot calls change only the interview's copy and not the
		// survey's set, so each call rebuilds from the survey state instead of adding to the
		// previous result.
		interview.setQuestionBits((BitSet)survey.getBitSet().clone());		
		BitSet bits = interview.getQuestionBits();
		QuestionState qstate = null;
		TextQuestion textQuestion = null;
		AnswerSet2 textValue = null;
		QuestionMatrix answer = null;
		BranchRating rating = null;
		AnswerSet multiAnswer = null;
		BranchMatrix matrixBranch = null;
		BranchMultiple multiBranch = null;
		BranchDropdown dropdownBranch = null;
		ValueList dropdownAnswer = null;
		RangeTarget rangeTarget = null;
		try
		{			
			// Questions are numbered from 1 and the cursor is included, so a cursor of 3 visits
			// questions 1, 2 and 3.
			for (int i = 1; i <= interview.getCursor(); i++)
			{
				// Questions whose bit is already set are skipped. Each match writes the set back
				// before the next question, so a mask applied earlier in this pass can decide
				// whether a later question is evaluated.
				if (interview.getQuestionBit(i)) continue;			
				
				Question question = survey.getQuestion(i);
				
				// A size of zero or less means there are no branch children to test.
				if (question.getSize() <= 0)
					continue;
				
				// Each case casts the loaded answer and the children to the types that question
				// type stores. A mismatch throws ClassCastException, which the catch below turns
				// into an InvalidBranchException. Question types outside 1 to 5 are passed over.
				switch (question.getQuestionType())
				{
				case 1:
					qstate = (QuestionState)interview.loadQuestion(i, survey);
					for (int j = 0; j < question.getSize(); j++)
					{
						rating = (BranchRating)question.getChild(j);
						// Every child is tested, not just the first that matches, so one answer
						// can combine several masks.
						if (rating.evaluate(qstate.getState()))
						{
							bits.or(rating.getMask());
							interview.setQuestionBits(bits);
						}
					}
					break;
				case 2: 
					textQuestion = (TextQuestion)question;
					textValue = (AnswerSet2)interview.loadQuestion(i, survey); 
					for (int j = 0; j < question.getSize(); j++)
					{
						rangeTarget = (RangeTarget)question.getChild(j);
						// Line type 1 compares the answer as a long and line type 2 as a double; a
						// null value matches no range.
						switch (textQuestion.getLineType())
						{						
						case 1:
							if (textValue.getValue() != null && rangeTarget.isLongInRange(textValue.getValue().getLongValue()))
							{
								bits.or(rangeTarget.getMask());
								interview.setQuestionBits(bits);
							}
							break;
						case 2:
							if (textValue.getValue() != null && rangeTarget.isDoubleInRange(textValue.getValue().getDoubleValue()))
							{
								bits.or(rangeTarget.getMask());
								interview.setQuestionBits(bits);
							}
							break;
						// This is thrown inside the try, so the caller receives it re-wrapped with
						// the generic message below.
						default: throw new InvalidBranchException(StringTable.getString(234009) + textQuestion.getLineType());
					}	
					}
					break;
				case 3: 
					multiAnswer = (AnswerSet)interview.loadQuestion(i, survey);
					for (int j = 0; j < question.getSize(); j++)
					{
						multiBranch = (BranchMultiple)question.getChild(j);
						if (multiBranch.matches(multiAnswer.getFlags()))
						{
							bits.or(multiBranch.getMask());
							interview.setQuestionBits(bits);
						}
					}				
					break;
				case 4: 
					answer = (QuestionMatrix)interview.loadQuestion(i, survey);
 					for (int j = 0; j < question.getSize(); j++)
					{
						matrixBranch = (BranchMatrix)question.getChild(j);
						if (matrixBranch.matches(answer.getGrid()))
						{
							bits.or(matrixBranch.getMask());
							interview.setQuestionBits(bits);
						}
					}
					break;
				case 5: 
					dropdownAnswer = (ValueList)interview.loadQuestion(i, survey);
					for (int j = 0; j < question.getSize(); j++)
					{
						dropdownBranch = (BranchDropdown)question.getChild(j);
						if (dropdownBranch.matchesSelection(dropdownAnswer.getValues()))
						{
							bits.or(dropdownBranch.getMask());
							interview.setQuestionBits(bits);
						}
					}
					break;
				}
			}
		}
		catch(Exception e)
		{
			// The cause's stack trace is appended to the message text because the cause itself is
			// not passed on.
			throw new InvalidBranchException(StringTable.getString(234062) + Utilities.getStackTraceAsString(e));
		}
	}	
	
	private static void andNot(Survey survey, Interview interview)
		throws InvalidBranchException
	{
		interview.setQuestionBits((BitSet)survey.getBitSet().clone());	
		BitSet bits = interview.getQuestionBits();		
		QuestionState qstate = null;
		TextQuestion textQuestion = null;
		AnswerSet2 textValue = null;
		QuestionMatrix answer = null;
		BranchRating rating = null;
		AnswerSet multiAnswer = null;
		BranchMatrix matrixBranch = null;
		BranchMultiple multiBranch = null;
		BranchDropdown dropdownBranch = null;
		ValueList dropdownAnswer = null;
		RangeTarget rangeTarget = null;
		try
		{
			for (int i = 1; i <= interview.getCursor(); i++)
			{
				// Here a mask from an earlier question can clear a later question's bit and make
				// it eligible in the same pass, the reverse of the OR walk.
				if (interview.getQuestionBit(i)) continue;			
				
				Question question = survey.getQuestion(i);
				
				if (question.getSize() <= 0)
					continue;
				
				switch (question.getQuestionType())
				{
				case 1:
					qstate = (QuestionState)interview.loadQuestion(i, survey);
					for (int j = 0; j < question.getSize(); j++)
					{
						rating = (BranchRating)question.getChild(j);
						if (rating.evaluate(qstate.getState()))
						{
							// andNot clears each bit set in the mask: bits {3, 5} with mask {5, 7}
							// become {3}, where the OR walk would give {3, 5, 7}.
							bits.andNot(rating.getMask());
							interview.setQuestionBits(bits);
						}
					}
					break;
				case 2: 
					textQuestion = (TextQuestion)question;
					textValue = (AnswerSet2)interview.loadQuestion(i, survey);
					for (int j = 0; j < question.getSize(); j++)
					{
						rangeTarget = (RangeTarget)question.getChild(j);
						switch (textQuestion.getLineType())
						{				
						case 1:
							if (textValue.getValue() != null && rangeTarget.isLongInRange(textValue.getValue().getLongValue()))
							{
								bits.andNot(rangeTarget.getMask());
								interview.setQuestionBits(bits);
							}
							break;
						case 2:
							if (textValue.getValue() != null && rangeTarget.isDoubleInRange(textValue.getValue().getDoubleValue()))
							{
								bits.andNot(rangeTarget.getMask());
								interview.setQuestionBits(bits);
							}
							break;
						default: throw new InvalidBranchException(StringTable.getString(233925) + textQuestion.getLineType());
						}	
					}
					break;
				case 3: 
					multiAnswer = (AnswerSet)interview.loadQuestion(i, survey);
					for (int j = 0; j < question.getSize(); j++)
					{
						multiBranch = (BranchMultiple)question.getChild(j);
						if (multiBranch.matches(multiAnswer.getFlags()))
						{
							bits.andNot(multiBranch.getMask());
							interview.setQuestionBits(bits);
						}
					}				
					break;
				case 4: 
					answer = (QuestionMatrix)interview.loadQuestion(i, survey);
 					for (int j = 0; j < question.getSize(); j++)
					{
						matrixBranch = (BranchMatrix)question.getChild(j);
						if (matrixBranch.matches(answer.getGrid()))
						{
							bits.andNot(matrixBranch.getMask());
							interview.setQuestionBits(bits);
						}
					}
					break;
				case 5: 
					dropdownAnswer = (ValueList)interview.loadQuestion(i, survey);
					for (int j = 0; j < question.getSize(); j++)
					{
						dropdownBranch = (BranchDropdown)question.getChild(j);
						if (dropdownBranch.matchesSelection(dropdownAnswer.getValues()))
						{
							bits.andNot(dropdownBranch.getMask());
							interview.setQuestionBits(bits);
						}
					}
					break;
			}
			}
		}
		catch(Exception e)
		{
			throw new InvalidBranchException(StringTable.getString(233978) + Utilities.getStackTraceAsString(e));
		}
	}
}
