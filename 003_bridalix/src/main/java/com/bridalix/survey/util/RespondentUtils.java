/*
 * Fills a survey with respondents whose answers are chosen at random. buildRespondent creates a
 * respondent through RespondentManager and walks the survey's questions in order, deciding for
 * each whether to answer. For an answered question it loads the Response by page number, fills
 * free text and tag fields, then dispatches on question type to a type-specific filler and stores
 * the Response back. The public methods mark the result finished and either save it or, for a
 * transient respondent, send a completion event and evict it from the cache. Picks that must be
 * distinct go through pickRandomInt and pickRandomString, which remove what they return.
 */
package com.bridalix.survey.util;

import com.bridalix.survey.business.BranchEngine;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.util.RandomUtil;

import java.util.ArrayList;
import java.util.Random;

public class RespondentUtils
{
	//integers
	public final static int VALUE_1 = 1;
	public final static int VALUE_10 = 10;
	/**
	 * Default upper bound for whole-number numeric questions without a max validator.
	 */
	public final static int VALUE_100 = 100;
	public final static int VALUE_1000 = 1000;
	/**
	 * Default upper bound for number matrix cells and number tag fields without a max validator.
	 */
	public final static int VALUE_10000 = 10000;
	public final static int FLAG_1 = 1;
	public final static int FLAG_2 = 2;
	public final static int FLAG_4 = 4;
	/**
	 * ZERO_A is the default minimum for matrix number cells, and ZERO_B for numeric questions and
	 * tag fields.
	 */
	public final static int ZERO_A = 0;
	public final static int ZERO_B = 0;
	public final static int VALUE_100_DEFAULT = 100;

	/**
	 * HALF and HUNDRED_HALF give the default 0.5 to 100.5 range for decimal numeric questions.
	 */
	public final static double HALF = 0.5;
	public final static double HUNDRED_HALF = 100.5;
	
	//logger
	private static final Logger LOG = Logger.getLogger("com.bridalix.survey.util.RespondentUtils");
	
	//generator data
	private static final String[] RANDOM_TEXTS = new String[]
	{
		"Randomized text.",
		"This is a random other text.",
		"123456",
		"This is a computer generated response.",
		"Another random text."
	};
	
	/**
	 * Pool for matrix text cells that carry an email validator.
	 */
	private static final String[] RANDOM_EMAILS = new String[]
	{
		"test1@mail.example",
		"test2@mail.example",
		"test3@mail.example",
		"test4@mail.example",
		"test5@mail.example",
		"test6@mail.example",
		"test7@mail.example",
		"test8@mail.example",
		"test9@mail.example",
		"test10@mail.example",
		"test11@mail.example",
		"test12@mail.example",
		"test13@mail.example",
		"test14@mail.example",
		"test15@mail.example",
		"test16@mail.example",
		"test17@mail.example",
		"test18@mail.example",
		"test19@mail.example",
		"test20@mail.example"
	};
	
	/**
	 * Checkbox groups always store ON_VALUE in the chosen cell, while single on/off cells of type
	 * 4 get ON_VALUE or OFF_VALUE at random.
	 */
	private static final String ON_VALUE = "on";
	private static final String OFF_VALUE = "off";
	
	/**************************************************************************
	 * Creates a completed respondent with random data in the given language
	 * for the given survey.
	 * @param survey Survey for which the random respondent is created.
	 * @param validationCode If zero, every question is answered. Otherwise a question
	 *        lacking the checked validator is skipped always when the code is 1, or
	 *        with a chance of one in validationCode.
	 **************************************************************************/
	public static Respondent createCompletedRespondent(SurveyProxy survey, int validationCode, String languageCode)
	{
		// Answers, finish flag and completion time are all in place before
		// BranchEngine.prepareBranch sees the respondent, and only after that is it saved.
		Respondent r = buildRespondent(survey, validationCode, languageCode);
		r.setFinishClicked(true);
		r.setCompletedDate(TimeUtil.getLongTime());
		BranchEngine.prepareBranch(survey, r);
		RespondentManager.saveRespondent(survey, r);
		
		return r;
	}
	
	/**************************************************************************
	 * Creates a completed respondent with random data in a random language
	 * for the given survey.
	 * @param survey Survey for which the random respondent is created.
	 * @param validationCode If zero, every question is answered. Otherwise a question
	 *        lacking the checked validator is skipped always when the code is 1, or
	 *        with a chance of one in validationCode.
	 **************************************************************************/
	public static Respondent createCompletedRespondentInLanguage(SurveyProxy survey, int validationCode)
	{
		return createCompletedRespondent(survey, validationCode, RespondentUtils.randomLanguage(survey));
	}
	
	/**************************************************************************
	 * Creates a completed transient respondent with random data in the survey's
	 * language for the given survey.
	 * @param sp Survey for which the random respondent is created.
	 **************************************************************************/
	public static void createTransientCompletedRespondent(SurveyProxy sp, long panelistId)
	{
		// Validation code 0 answers every question, and the survey's own language is used.
		Respondent r = buildRespondent(sp, 0, sp.getLanguageCode());
		r.setPanelistId(panelistId);
		r.setFinishClicked(true);
		r.setCompletedDate(TimeUtil.getLongTime());
		r.setMarked(true);

		// The transient respondent is never passed to saveRespondent; the event carries its survey
		// and respondent ids, and afterwards the cached copy is evicted and the in-progress count
		// decremented.
		TransientRespondentCompleteEvent evt = new TransientRespondentCompleteEvent(null);
		evt.setSurveyId(sp.getSurveyId());
		evt.setRespondentId(r.getRespondentId());

		EventBusManager.instance().send(evt, 0, 7, sp.getSurveyId());
		
		RespondentManager.evictRespondentFromCache(r.getRespondentId());
		sp.decrementInProgressRespondentCount();
	}
	
	/**************************************************************************
	 * Creates N random completed respondents in random languages for the given
	 * survey. Releases the survey lock after creating the respondents.
	 * @param survey Survey for which respondents are created.
	 * @param n Number of respondents.
	 * @param validationCode If zero, every question is answered. Otherwise a question
	 *        lacking the checked validator is skipped always when the code is 1, or
	 *        with a chance of one in validationCode.
	 **************************************************************************/
	public static void addRespondents(SurveyProxy survey, int n, int validationCode)
	{
		// With n of zero or less no respondent is created, but the survey is still updated and its
		// lock released; an exception from a creation leaves both steps undone.
		for (int i = 0; i < n; i++) createCompletedRespondentInLanguage(survey, validationCode);
		SurveyManager2.updateSurvey(SystemGlobals.getSystemUser(), survey);
		survey.releaseLock();
	}
	
	/**************************************************************************
	 * Deletes existing respondents and waits up to five seconds for the
	 * respondent count to go to zero.
	 * @throws InterruptedException If interrupted, for example then the thread is stopped.
	 **************************************************************************/
	public static void waitForRespondents(User2 user, SurveyProxy survey) throws InterruptedException
	{
		RespondentManager.deleteAllRespondents(user, survey);
		
		// The do-while always sleeps at least once, so the call takes at least a second. It stops
		// after the fifth sleep and returns without error even if respondents remain.
		int count = 0;
		do
		{
			Thread.sleep(1000);
			count++;
		}
		while (survey.getTotalRespondentCount() > 0 && count < 5);
	}
	
	//creates an arbitrary test respondent into given survey.
	private static Respondent buildRespondent(SurveyProxy survey, int validationCode, String languageCode)
	{
		try
		{
			Respondent response = RespondentManager.createRespondentForSurvey(survey);
			response.setLanguageCode(languageCode);
			
			ArrayList questions = survey.getQuestions();
			// The question at list index i lives on page i + 1, so index 0 is page 1; the same
			// number is used to load, store and mark the current response.
			for (int i = 0; i < questions.size(); i++)
			{
				Question q = (Question)questions.get(i);
				
				//decide whether this question is answered.
				if (shouldAnswerQuestion(q, validationCode))
				{
					int pageNum = i + 1;
					Response r = response.loadResponse(pageNum, survey);
					
					// Free text and tag fields are filled for every answered question, type 0
					// included, before the type-specific answer.
					addFreeTextResponse(r, q);
					addIntextResponses(r, q);
					
					int type = q.getQuestionType();
					switch (type)
					{
						case 0: break;
						// Each cast assumes loadResponse returned the Response subclass matching
						// the question type; a ClassCastException is rethrown unchecked by the
						// outer catch.
						case 1: addRatingResponse((RatingResponse)r, (QuestionRating)q); break;
						case 2: addNumericResponse((NumericResponse)r, (QuestionNumeric)q); break;
						case 3: addChoiceResponse((MultipleResponse)r, (QuestionMultiple)q); break;
						case 4: addMatrixResponses((MatrixResponse)r, (QuestionMatrix)q, validationCode); break;
						case 5: addDropdownResponse((DropdownResponse)r, (QuestionDropdown)q); break;
						default:
						{
							// An unknown type aborts the whole build; the ResponseException leaves
							// through sneakyThrow without being declared.
							final String msg = "question type " + type + " unknown";
							LOG.error("TestUtils.addRespondent(): " + msg + " .");
							throw new ResponseException(msg);
						}
					}
					
					response.setResponse(pageNum, r);
					response.setCurrentResponse(pageNum);
				}
			}
			
			return response;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	//checks the validator belonging to the question's type to decide whether the
	//given question should be answered.
	private static boolean shouldAnswerQuestion(Question q, int validationCode)
	{
		// Only rating, numeric, multiple-choice and dropdown questions can be skipped, each
		// checked against its own validator type pair. Type 0, matrix questions (whose groups are
		// checked separately) and other types always pass.
		if (validationCode == 0) return true;
		
		boolean ans = true;
		final int type = q.getQuestionType();
		
		if (type == 1)
		{
			ans = isAnswerMissing(q, 4, 1, validationCode);
		}
		else if (type == 2)
		{
			ans = isAnswerMissing(q, 1, 5, validationCode);
		}
		else if (type == 3)
		{
			ans = isAnswerMissing(q, 3, 1, validationCode);
		}
		else if (type == 5)
		{
			ans = isAnswerMissing(q, 7, 1, validationCode);
		}
		
		return ans;
	}
	
	/**
	 * Returns true to answer. That happens for code 0 or when the validator pair exists. Without
	 * it, code 1 gives false, and a larger code gives false only when the draw between 1 and
	 * validationCode yields 1; for example, code 4 skips an unvalidated question when the draw is
	 * 1.
	 */
	private static boolean isAnswerMissing(Question q, int type, int type2, int validationCode)
	{
		if (validationCode == 0) return true;
		if (q.getValidatorByTypes(type, type2) == null)
		{
			if (validationCode == 1) return false;
			else
			{
				int choice = RandomUtil.randomInt(1, validationCode);
				if (choice == 1) return false;
				return true;
			}
		}
		return true;
	}
	
	private static void addMatrixResponses(MatrixResponse r, QuestionMatrix q, int validationCode)
	{
		// findGroup returns the same group for each cell it covers, so done records group names to
		// fill each group once; groups sharing a name are filled only on the first. The skip draw
		// is made once per group, and the group counts as done whether or not it was filled.
		ArrayList done = new ArrayList();
		
		for (int col = 0; col <  q.getColumnCount(); col++)
		{
			for (int row = 0; row <  q.getRowCount(); row++)
			{
				QuestionMatrixGroup g = q.findGroup(col, row);
				if (g == null) addMatrixCellResponse(r, q, col, row);
				else if (!done.contains(g.getGroupName()))
				{
					if (isAnswerMissing(q, 5, 1, validationCode)) addMatrixGroupResponse(r, q, g);
					done.add(g.getGroupName());
				}
			}
		}
	}
	
	private static void addMatrixGroupResponse(MatrixResponse r, QuestionMatrix q, QuestionMatrixGroup g)
	{
		int type = g.getGroupType();
		switch (type)
		{
			// Group types 1 and 2 are filled the same way; an unknown type is only logged, and the
			// group stays empty.
			case 1: addMatrixCheckboxResponse(r, g); break;
			case 2: addMatrixCheckboxResponse(r, g); break;
			case 3: addMatrixNumberResponse(r, q, g); break;
			case 4: addMatrixRankingResponse(r, g); break;
			case 5: addMatrixRangeResponse(r, q, g); break;
			default:
			{
				LOG.error("TestUtils.addMatrixGroupResponse(): unknown group type : " + g.getGroupType());
			}
		}
	}
	
	private static void addMatrixRangeResponse(MatrixResponse r, QuestionMatrix q, QuestionMatrixGroup g)
	{
		// Every cell of the group's inclusive rectangle gets its own typed answer, row by row;
		// startx 1, endx 2, starty 0 and endy 1 cover four cells.
		int startX = g.getStartx();
		int endX = g.getEndx();
		int startY = g.getStarty();
		int endY = g.getEndy();
		
		//create a matrix cell response to each cell in the range.
		for (int row = startY; row < endY + 1; row++)
		{
			for ( int col = startX; col < endX + 1; col++)
			{
				addMatrixCellResponse(r, q, col, row);
			}
		}
	}
	
	private static void addMatrixNumberResponse(MatrixResponse r, QuestionMatrix q, QuestionMatrixGroup g)
	{
		//pick random cell on allowed area and add a response in it.
		int startX = g.getStartx();
		int endX = g.getEndx();
		// Only one cell of the group is answered, with an empty ResponseValue, at a random column
		// and row inside the rectangle.
		int row = RandomUtil.randomInt(g.getStarty(), g.getEndy());
		
		r.setCellValue(RandomUtil.randomInt(startX, endX), row, new ResponseValue());
	}
	
	private static void addMatrixRankingResponse(MatrixResponse r, QuestionMatrixGroup g)
	{
		int startX = g.getStartx();
		int endX = g.getEndx();
		int startY = g.getStarty();
		int endY = g.getEndy();
		 
		for (int row = startY; row < endY + 1; row++)
		{
			// For each row, idxs holds the ranks 1 to cellsPerRow and each pick removes one, so no
			// column is set twice. With startx 2 and endx 4 the list is 1, 2, 3, and picking 2
			// sets column 2 + 2 - 1 = 3.
			int cellsPerRow = endX - startX + 1;
			ArrayList idxs = new ArrayList(cellsPerRow);
			for (int i = 0; i < cellsPerRow; i++) idxs.add(i, new Integer(i+1));
			
			//pick between one and all ranking choices.
			int count = RandomUtil.randomInt(1, cellsPerRow);
			for (int i = 0; i < count; i++)
			{
				int col = startX + pickRandomInt(idxs) - 1;
				r.setCellValue(col, row, new ResponseValue());
			}
		}
	}
	
	private static void addMatrixCheckboxResponse(MatrixResponse r, QuestionMatrixGroup g)
	{
		int startX = g.getStartx();
		int endX = g.getEndx();
		int startY = g.getStarty();
		int endY = g.getEndy();
		
		for (int row = startY; row <= endY; row++)
		{
			//select a random cell on this row and tag it on.
			int col = RandomUtil.randomInt(startX, endX);
			
			ResponseValue val = new ResponseValue();
			val.setTextValue(ON_VALUE);
			
			r.setCellValue(col, row, val);
		}
	}
	
	private static void addMatrixCellResponse(MatrixResponse r, QuestionMatrix q, int col, int row)
	{
		ResponseValue value = new ResponseValue();
		
		// Cells without a QuestionMatrixCell get no value at all; for types 1 and 8, and for
		// unknown types, an empty ResponseValue is still stored below.
		QuestionMatrixCell activeCell = q.getCell(col, row);
		if (activeCell != null)
		{
			int cellType = activeCell.getType();
			switch (cellType)
			{
				case 1: break;
				case 8: break;
				case 2:
				{
					// The values are copied into a new list because pickRandomString removes from
					// the list it is given.
					ArrayList items = activeCell.getDropdown().getItems();
					ArrayList vals = new ArrayList(items.size());
					for (int i = 0; i < items.size(); i++) vals.add(i, ((DropdownItem)items.get(i)).getValue());
					String str = pickRandomString(vals);
					
					//selects random dropdown value from the list of available ones.
					value.setTextValue(str);
					break;
				}
				case 3:
				{
					// Half the time a null is stored instead of an empty value.
					if (!randomBoolean()) value = null;
					break;
				}
				case 4: value.setTextValue(randomOnOff()); break;
				case 5: value.setTextValue(randomMatrixCellText(q, col, row)); break;
				case 6:
				{
					//use the range 0..10000 if not given.
					Validator v = q.findValidator(1, 15, col, row);
					Validator v2 = q.findValidator(1, 11, col, row);
					
					// Validator (1,15) supplies the minimum and (1,11) the maximum for this cell,
					// with either one missing falling back to its default.
					long min = ZERO_A;
					long max = VALUE_10000;
					
					if (v != null) min = v.getLongValue1();
					if (v2 != null) max = v2.getLongValue1();
					
					value.setLongValue(RandomUtil.randomLong(min, max));
					break;
				}
				case 7:
				{
					//use the range 0..10000 if not given.
					Validator v = q.findValidator(1, 15, col, row);
					Validator v2 = q.findValidator(1, 11, col, row);
					
					// Same validator pairs as the whole-number case, read as doubles.
					double min = v == null ? ZERO_A : v.getDoubleValue1();
					double max = v2 == null ? VALUE_10000 : v2.getDoubleValue1();
					
					value.setDoubleValue(RandomUtil.randomDouble(min, max));
					break;
				}
				default:
				{
					LOG.error("TestUtils.addMatrixCellResponse(): unknown matrix cell type " + activeCell.getType());
				}
			}
			
			r.setCellValue(col, row, value);
		}
	}
	
	private static String randomMatrixCellText(QuestionMatrix q, int col, int row)
	{
		// The validators are checked in a fixed order: the (2,25) prefix wins over the (2,21) date
		// format, which wins over the (2,17) email check, and with none of them plain random text
		// is returned.
		Validator textPrefixVal = q.findValidator(2, 25, col, row);
		Validator datePrefixVal = q.findValidator(2, 21, col, row);
		Validator textEmailVal = q.findValidator(2, 17, col, row);
		
		if (textPrefixVal != null)
		{
			//insert the prefix at a random position in a random text.
			String text = randomText();
			// pos is drawn between 0 and length - 1, so the prefix never goes after the last
			// character; for "123456" with pos 2 the result is "12" + prefix + "3456".
			int pos = RandomUtil.randomInt(0, text.length() - 1);
			return text.substring(0, pos) + textPrefixVal.getTextValue() + text.substring(pos);
		}
		else if (datePrefixVal != null)
		{
			//use a random date within 2560 days before or after now, in the validator's format.
			long now = TimeUtil.getLongTime();
			long range = 221184000000L;
			return Utilities.formatDate(
				RandomUtil.randomLong(now - range, now + range), datePrefixVal.getTextValue());
		}
		
		else if (textEmailVal != null)
		{
			String e = randomEmail();
			if (textPrefixVal != null)
			{
				int pos = RandomUtil.randomInt(0, e.indexOf("@"));
				return e.substring(0, pos) + textPrefixVal.getTextValue() + e.substring(pos);
			}
			return e;
		}
		
		return randomText();
	}
	
	private static boolean randomBoolean()
	{
		return RandomUtil.randomBoolean();
	}
	
	private static String randomOnOff()
	{
		if (RandomUtil.randomBoolean()) return ON_VALUE;
		return OFF_VALUE;
	}
	
	private static void addChoiceResponse(MultipleResponse m, QuestionMultiple q)
	{
		//pick between one and all options randomly if multiple is on, else
		//a single random option.
		boolean multipleOn = q.getMultipleOn();
		// count is 1 for single choice, otherwise a draw between 1 and optionCount; options are
		// picked without repeats from indices 0 to optionCount - 1.
		int optionCount = q.getOptionCount();
		int count = 1;
		if (multipleOn) count = RandomUtil.randomInt(1, optionCount);
		
		ArrayList opts = new ArrayList(optionCount);
		for (int i = 0; i < optionCount; i++) opts.add(i, new Integer(i));
		
		for (int i = 0; i < count; i++) m.setOptionValue(pickRandomInt(opts), true);
		
		// Only the last option is checked for an attached field. With four options and picks 3 and
		// 0, option 3 is last and gets random text if it has a field.
		QuestionMultipleOption o = q.getOption(optionCount - 1);
		boolean oVal = m.getOptionValue(optionCount - 1);
		if (o.hasField && oVal)
		{
			//add fill in details for the 'other' option.
			ResponseValue value = new ResponseValue();
			value.setTextValue(randomText());
			m.setOptionFieldValue(optionCount - 1, value);
		}
	}
	
	private static String randomText()
	{
		int i = RandomUtil.randomInt(0, RANDOM_TEXTS.length - 1);
		return RANDOM_TEXTS[i];
	}

	private static String randomEmail()
	{
		int i = RandomUtil.randomInt(0, RANDOM_EMAILS.length - 1);
		return RANDOM_EMAILS[i];
	}
	
	//removes a random entry from the list and returns it.
	private static int pickRandomInt(ArrayList intsIn)
	{
		// Removing the returned entry makes successive calls on the same list give distinct
		// values, so callers keep their call count at or below the list's starting size.
		int i = RandomUtil.randomInt(0, intsIn.size() - 1);
		Integer val = (Integer)intsIn.get(i);
		
		intsIn.remove(i);
		return val.intValue();
	}
	
	private static void addDropdownResponse(DropdownResponse r, QuestionDropdown q)
	{
		Dropdown d = q.getDropdown();
		boolean multipleOn = d.getMultipleOn();
		ArrayList items = d.getItems();
		
		//use single or multiple values depending on the type
		int count = 1;
		// Multi-select dropdowns get between one and all item values, each distinct; single-select
		// ones get exactly one.
		if (multipleOn) count = RandomUtil.randomInt(1, items.size());
		
		ArrayList vals = new ArrayList(items.size());
		for (int i = 0; i < items.size(); i++) vals.add(i, ((DropdownItem)items.get(i)).getValue());
		for (int i = 0; i < count; i++) r.setSelectedValue(pickRandomString(vals));;
	}
	
	//random alphanumeric string of the given size.
	private static String randomAlphanumeric(int size)
	{
		String alphaNumeric = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		
		while(sb.length() < size) sb.append(alphaNumeric.charAt((int)(random.nextFloat() * alphaNumeric.length())));
		
		return sb.toString();
	}
	
	//removes a random entry from the list and returns it.
	private static String pickRandomString(ArrayList valsIn)
	{
		int i = RandomUtil.randomInt(0, valsIn.size() - 1);
		String val = (String)valsIn.get(i);
		
		valsIn.remove(i);
		return val;
	}
	
	private static void addRatingResponse(RatingResponse r, QuestionRating q)
	{
		int max = q.getRatingLevel();
		int min = q.getRatingStartLevel();
		// With N/A shown, one extra value below the start level is drawn and stored as -1; start 1
		// and level 5 draw from 0 to 5, and a 0 becomes -1.
		if (q.getShowNA()) min--;
		
		int value = RandomUtil.randomInt(min, max);
		if (q.getShowNA() && value == min) value = -1;
		
		r.setRating(value);
	}
	
	private static void addNumericResponse(NumericResponse r, QuestionNumeric q)
	{
		// Validator (1,9) sets the maximum and (1,13) the minimum; numeric types other than 1 and
		// 2 leave the response untouched.
		Validator v = q.getValidatorByTypes(1, 9);
		Validator v2 = q.getValidatorByTypes(1, 13);
		
		int type = q.getNumericType();
		ResponseValue val = new ResponseValue();
		switch (type)
		{
			case 1:
			{
				long max = VALUE_100;
				long min = ZERO_B;
				
				if (v != null) max = v.getLongValue1();
				if (v2 != null) min = v2.getLongValue1();
				
				val.setLongValue(RandomUtil.randomLong(min, max));
				r.setNumericValue(val);
				break;
			}
			case 2:
			{
				double max = HUNDRED_HALF;
				double min = HALF;

				if (v != null) max = v.getDoubleValue1();
				if (v2 != null) min = v2.getDoubleValue1();
				
				val.setDoubleValue(RandomUtil.randomDouble(min, max));
				r.setNumericValue(val);
				break;
			}
		}
	}
	
	private static String randomLanguage(SurveyProxy sp)
	{
		ArrayList langs = sp.getSurveyLanguages();
		// An empty language list makes get throw, since no index is valid.
		return (String)langs.get(RandomUtil.randomInt(0, langs.size() - 1));
	}
	
	private static void addIntextResponses(Response r, Question q)
	{
		if (q.getTagFieldCount() == 0) return;  // Early-exit if question has no tag fields.
		ArrayList intexts = q.getTagFields();
		for (int i = 0; i < intexts.size(); i++)
		{
			QuestionTagField f = (QuestionTagField)intexts.get(i);
			ResponseValue val = new ResponseValue();
			int type = f.getFieldType();

			switch (type)
			{
				case 1:
				{
					// One item value is read without removal, unlike the pickRandomString path.
					ArrayList items = f.getDropdownOptions().getItems();
					int v = RandomUtil.randomInt(0, items.size() -  1);
					
					val.setTextValue(((DropdownItem)items.get(v)).getValue());
					 break;
				}
				case 2:
				{
					// Half the time a null is stored instead of an empty value.
					if (!randomBoolean()) val = null;
					break;
				}
				case 3: val.setTextValue(randomText());  break;
				case 4:
				{
					Validator v = q.findValidator(1, 14, f.getTagString());
					Validator v2 = q.findValidator(1, 10, f.getTagString());
					
					// Validators (1,14) for the minimum and (1,10) for the maximum are looked up
					// by the field's tag string, defaulting to 0 and 10000.
					long min = ZERO_B;
					long max = VALUE_10000;
					
					if (v != null) min = v.getLongValue1();
					if (v2 != null) max = v2.getLongValue1();
					
					val.setLongValue(RandomUtil.randomLong(min, max));
					break;
				}
				case 5:
				{
					Validator v = q.findValidator(1, 14, f.getTagString());
					Validator v2 = q.findValidator(1, 10, f.getTagString());
					
					double min = v == null ? ZERO_B : v.getDoubleValue1();
					double max = v2 == null ? VALUE_10000 : v2.getDoubleValue1();
					
					val.setDoubleValue(RandomUtil.randomDouble(min, max));
					break;
				}
				default:
				{
					LOG.error("TestUtils.addIntextResponse(): unknown intext type " + f.getFieldType());
				}
			}
			
			// The value goes to the tag field's own index, so the stored order follows
			// getTagFields; unknown field types still store an empty value.
			r.setTagFieldValue(i, val);
		}
	}
	
	private static void addFreeTextResponse(Response r, Question q)
	{
		// Only questions with free text turned on get a random text.
		if (q.isFreeTextOn())
		{
			ResponseValue val = new ResponseValue();
			val.setTextValue(randomText());
			r.setFreeTextValue(val);
		}
	}
	
	// rethrows the given throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so checked exceptions pass the
		// compiler; the cast is erased and the original throwable is thrown, so this never
		// returns.
		throw (T) thrown;
	}
}
