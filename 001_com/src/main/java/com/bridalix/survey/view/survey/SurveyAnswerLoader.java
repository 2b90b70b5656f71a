/*
 * Copies submitted values for a survey's questions into their responses on the current page and
 * into the state's answer map. fillAnswers walks every question by 1-based index and skips those
 * whose page response already holds an answer. For each other question it reads three raw strings:
 * the main value, the tag-field input and the free text. Each is read from page attributes, with
 * the state variables as fallback. For questions inside the current section range it dispatches on
 * question type to one of the apply methods, and the result then passes through applyTagFields and
 * applyOtherText before it is stored on the page; both load the survey's response themselves when
 * the typed step produced none. Unparsable submitted values are mostly skipped quietly, while
 * failures to load a response or question abort with a SurveyException.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * Loads submitted answer values into the answers of the current survey page.
 */
public class SurveyAnswerLoader
{
	/**
	 * Used only for the debug trace written in fillAnswers.
	 */
	private static final Logger logger = Logger.getLogger(Strings.StringTable.get(449893));

	/**
	 * Fills the answers of the questions in the current range from the submitted values.
	 */
	static void fillAnswers(SurveyViewState state)
		throws SurveyException
	{
		// Without a current page nothing is loaded, stored or copied into the answer map.
		if ( state.getCurrentPage() == null )
		{
			return;
		}

		// The range runs from the section at the current question index to the section at
		// getMaxPages. For example, if section 2 starts at question 5 and the section at the max
		// index ends at question 12, responses are applied to questions 5 to 12.
		int fromIndex = state.getQuestionIndex();
		int toIndex = state.getMaxPages();

		int questionFrom = 0;
		int questionTo = 0;

		// When the index is zero or negative both bounds stay 0, so the range test below fails for
		// every question, since indices start at 1. The raw values are then still copied into the
		// answer map but no response is built.
		if ( fromIndex > 0 )
		{
			SurveySection rule1 = state.getSurvey().getSectionAt(fromIndex);
			SurveySection rule2 = state.getSurvey().getSectionAt(toIndex);

			questionFrom = rule1.getFromQuestion();
			questionTo = rule2.getToQuestion();
		}

		// Questions are addressed 1-based, so the loop includes getQuestionCount().
		for ( int i=1; i<=state.getSurvey().getQuestionCount(); i++ )
		{
			Response item = null;
			try
			{
				item = state.getCurrentPage().loadResponse(i, state.getSurvey());
			}
			catch (ResponseException e)
			{
				// The ResponseException is replaced, not chained: the new message carries only the
				// duration, start time and question index.
				throw new SurveyException(Strings.StringTable.get(450472)
					+ state.getDuration() + Strings.StringTable.get(450556)
					+ state.getStartTime() + Strings.StringTable.get(450571)
					+ i);
			}

			// Items that exist and already hold an answer are skipped entirely, including the copy of their
			// raw values into the answer map.
			if ( item != null && !item.isEmpty() )
			{
				continue;
			}

			Question q = null;
			try
			{
				q = state.getSurvey().getQuestionAt(i);
			}
			catch (PersistenceException e)
			{
				throw new SurveyException(Strings.StringTable.get(450584)
					+ state.getDuration() + Strings.StringTable.get(450556)
					+ state.getStartTime() + Strings.StringTable.get(450571)
					+ i);
			}

			// Page values first, the state variables as fallback
			String value = state.getCurrentPage().getAttribute(HTMLSurveyUtils.getPreQuestionId(i));
			if ( Utilities.isNullOrEmpty(value) )
			{
				value = Utilities.getParameter(state.getVariables(), HTMLSurveyUtils.getPreQuestionId(i));
			}

			// The tag-field input is looked up the same way, page first and variables second,
			// under its own id.
			String value2 = state.getCurrentPage().getAttribute(HTMLSurveyUtils.getPreQuestionInputId(i));
			if ( Utilities.isNullOrEmpty(value2) )
			{
				value2 = Utilities.getParameter(state.getVariables(), HTMLSurveyUtils.getPreQuestionInputId(i));
			}

			// The free-text value is looked up the same way under its own id.
			String value3 = state.getCurrentPage().getAttribute(HTMLSurveyUtils.getPreQuestionFreeTextId(i));
			if ( Utilities.isNullOrEmpty(value3) )
			{
				value3 = Utilities.getParameter(state.getVariables(), HTMLSurveyUtils.getPreQuestionFreeTextId(i));
			}

			// A question is applied only when it lies in the section range and at least one of the
			// three strings is non-empty; otherwise only the answer-map copy below runs.
			if ( (questionFrom <= i && i <= questionTo) && (!Utilities.isNullOrEmpty(value) || !Utilities.isNullOrEmpty(value2) || !Utilities.isNullOrEmpty(value3)) )
			{
				logger.debug(Strings.StringTable.get(450668) + i
					+ Strings.StringTable.get(197162) + state.getDuration()
					+ Strings.StringTable.get(450693) + value
					+ Strings.StringTable.get(450702) + value2
					+ Strings.StringTable.get(450718) + value3);

				Response answer = null;

				// Types other than 1 to 5 leave answer null, but the tag-field and free-text steps
				// can still load the survey's response and fill it.
				switch (q.getQuestionType())
				{
					case 1:
						answer = applyChoice(state, q, value, i);
						break;
					case 2:
						answer = applyNumeric(state, q, value, i);
						break;
					case 3:
						answer = applyMultipleChoice(state, q, value, i);
						break;
					case 4:
						answer = applyMatrix(state, q, value, i);
						break;
					case 5:
						answer = applyDropdown(state, q, value, i);
						break;
				}

				// If some, add tag fields
				answer = applyTagFields(state, q, answer, value2, i);

				// If some, update other value
				answer = applyOtherText(state, q, answer, value3, i);

				// Store answer to the page
				if ( answer != null )
				{
					// A null answer leaves the page response as it was, for example an unparsable
					// rating with no tag-field or free-text input.
					state.getCurrentPage().setResponse(i, answer);
				}
			}

			// Non-empty raw strings are recorded under the same ids they were read from, for
			// questions inside and outside the range alike.
			if ( !Utilities.isNullOrEmpty(value) )
			{
				state.getAnswers().put(HTMLSurveyUtils.getPreQuestionId(i), value);
			}
			if ( !Utilities.isNullOrEmpty(value2) )
			{
				state.getAnswers().put(HTMLSurveyUtils.getPreQuestionInputId(i), value2);
			}
			if ( !Utilities.isNullOrEmpty(value3) )
			{
				state.getAnswers().put(HTMLSurveyUtils.getPreQuestionFreeTextId(i), value3);
			}
		}
	}



	/**
	 * Applies a rating value; returns null if the value is not a number.
	 */
	static Response applyChoice(SurveyViewState state, Question q, String answer, int index)
		throws SurveyException
	{
		RatingResponse ansChoice = null;
		try
		{
			// The response is taken from the survey, not from the page, and the cast relies on
			// question type 1 mapping to a RatingResponse.
			ansChoice = (RatingResponse)state.getSurvey().getResponse(index);
		}
		catch (ResponseException e1)
		{
			// A load failure becomes a SurveyException with the duration, the index and the
			// original message; every apply method handles it this way.
			throw new SurveyException(Strings.StringTable.get(450382) + state.getDuration()
				+ Strings.StringTable.get(450014) + index + Strings.StringTable.get(398556) + e1.getMessage());
		}

		int value = 0;
		try
		{
			// A null or non-numeric answer throws NumberFormatException and yields null, so
			// fillAnswers stores nothing unless a later step supplies a response.
			value = Integer.parseInt(answer);
		}
		catch ( NumberFormatException ne )
		{
			return null; // Ignore this error
		}

		// A parsed -2 whose text also matches the string-table entry becomes -1, which passes the
		// test below regardless of the rating bounds.
		if ( value == -2 && answer.equalsIgnoreCase(Strings.StringTable.get(450469)) )
		{
			value = -1;
		}

		QuestionRating qc = (QuestionRating)q;
		if ( ansChoice != null )
		{
			// Out-of-range ratings are dropped, but the unchanged response is still returned. With
			// levels 1 to 5, for example, 3 is set and 7 is ignored.
			if ( value == -1 | (qc.getRatingStartLevel() <= value && value <= qc.getRatingLevel()) )
			{
				ansChoice.setRating(value);
			}
		}

		return ansChoice;
	}


	/**
	 * Applies the selected choices, including a nested text for the last choice.
	 */
	static Response applyMultipleChoice(SurveyViewState state, Question q, String value, int index)
		throws SurveyException
	{
		MultipleResponse ansChoice = null;
		try
		{
			ansChoice = (MultipleResponse)state.getSurvey().getResponse(index);
		}
		catch (ResponseException e1)
		{
			throw new SurveyException(Strings.StringTable.get(450293) + state.getDuration()
				+ Strings.StringTable.get(450014) + index + Strings.StringTable.get(398556) + e1.getMessage());
		}

		QuestionMultiple qc = (QuestionMultiple) q;

			// For nested answers
			String[] ansValues = Utilities.split(value, Strings.StringTable.get(443710), '\'');
			// The value is split on the string-table separator, with a single quote passed as the
			// quote character. Each piece names one selected option, 1-based.
			for ( int ansi=0; ansi<ansValues.length; ansi++ )
			{
				// Empty pieces select nothing and are skipped.
				if ( Utilities.isNullOrEmpty(ansValues[ansi]) )
					continue;

				int value2 = 0;
				boolean ok = true;
				try
				{
					value2 = Integer.parseInt(ansValues[ansi]);
				}
				catch ( NumberFormatException ne )
				{
					ok = false;
					// Ignore this error
				}

				// A piece that is not a plain number is examined further only when the question
				// has an other option. Otherwise value2 stays 0 and the bounds check drops it.
				if ( !ok && qc.hasOtherOption() )
				{
					// The replacement is applied to the whole piece before the parenthesis is
					// searched, so it also affects the extracted nested text.
					ansValues[ansi] = ansValues[ansi].replaceAll(Strings.StringTable.get(450027), Strings.StringTable.get(443710));

					// Check if is nested
					int nestedIndex = ansValues[ansi].indexOf('(');
					// A position above 0 requires at least one character before the parenthesis to
					// serve as the option number.
					if ( nestedIndex > 0 )
					{
						// Can be a nested, check number
						String numberStr = ansValues[ansi].substring(0, nestedIndex);

						try
						{
							value2 = Integer.parseInt(numberStr);

							// Nested text is stored only when the 1-based number equals
							// getOptionCount(). Any other number before the parenthesis still
							// selects that option below, without text.
							if ( value2 == qc.getOptionCount() )
							{
								// Nested answer matches
								int invertedCommaIndex = ansValues[ansi].indexOf('(') + 1;
								// The last character is dropped as the closing one. For example,
								// "4(abc)" gives start 2, end 5 and text "abc", which is stored at
								// option index 3.
								int invertedCommaEnd = ansValues[ansi].length() - 1;
								if ( 0 < invertedCommaIndex && invertedCommaIndex < invertedCommaEnd )
								{
									String nestedText = ansValues[ansi].substring(invertedCommaIndex, invertedCommaEnd);

									ansChoice.setOtherOptionValue(value2-1, new ResponseValue(nestedText));
								}
							}
						}
						catch ( NumberFormatException ne )
						{
							// Ignore error
						}
					}
				}

				// A piece that never parsed keeps 0 here and becomes -1, which the bounds check
				// rejects.
				value2--; // Set to java index

				if ( 0 <= value2 && value2 < qc.getOptionCount() )
				{
					ansChoice.setOptionValue(value2, true);
				}
			}

		return ansChoice;
	}


	/**
	 * Applies an integer or decimal value; returns null if the value cannot be parsed.
	 */
	static NumericResponse applyNumeric(SurveyViewState state, Question q, String value, int index)
		throws SurveyException
	{
		NumericResponse ansChoice = null;
		try
		{
			ansChoice = (NumericResponse)state.getSurvey().getResponse(index);
		}
		catch (ResponseException e)
		{
			throw new SurveyException(Strings.StringTable.get(450293) + state.getDuration()
				+ Strings.StringTable.get(450014) + index + Strings.StringTable.get(398556) + e.getMessage());
		}

		QuestionNumeric qn = (QuestionNumeric) q;
		// Numeric type 1 is parsed as an int. Integer.parseInt also throws NumberFormatException
		// for null, so a missing value returns null.
		if ( ansChoice != null && qn.getNumericType() == 1 )
		{
			int num = 0;
			try
			{
				num = Integer.parseInt(value);
			}
			catch (NumberFormatException ne)
			{
				return null;
			}
			ansChoice.setNumericValue(new ResponseValue(num));
		}
		// Type 2 is parsed as a double. The explicit null check is needed because
		// Double.parseDouble throws NullPointerException for null, which the catch does not
		// handle.
		if ( ansChoice != null && qn.getNumericType() == 2 )
		{
			double num = 0;
			try
			{
				if ( value == null )
					return null;
				num = Double.parseDouble(value);
			}
			catch (NumberFormatException ne)
			{
				return null;
			}
			ansChoice.setNumericValue(new ResponseValue(num));
		}

		// For any other numeric type the response is returned unchanged.
		return ansChoice;
	}


	/**
	 * Adds the values that match an item of the dropdown.
	 */
	static Response applyDropdown(SurveyViewState state, Question q, String value, int index)
		throws SurveyException
	{
		DropdownResponse ansChoice = null;
		try
		{
			ansChoice = (DropdownResponse)state.getSurvey().getResponse(index);
		}
		catch (ResponseException e)
		{
			throw new SurveyException(Strings.StringTable.get(450204) + state.getDuration()
				+ Strings.StringTable.get(450014) + index + Strings.StringTable.get(398556) + e.getMessage());
		}

		QuestionDropdown qcb = (QuestionDropdown)q;

		// Several values may be submitted, and they are split the same way as multiple-choice
		// answers.
		String[] ansValues = Utilities.split(value, Strings.StringTable.get(443710), '\'');

		// Find values (this may be performance heavy if there are lots of answers)
		ArrayList items = qcb.getDropdown().getItems();
		// Each piece, after the string-table replacement, is compared case-sensitively with the
		// value of every dropdown item. A piece that matches no item is ignored, so only listed
		// values reach setSelectedValue.
		for ( int i=0; i<ansValues.length; i++ )
		{
			if ( Utilities.isNullOrEmpty(ansValues[i]) )
			{
				continue;
			}
			ansValues[i] = ansValues[i].replaceAll(Strings.StringTable.get(450027), Strings.StringTable.get(443710));
			for ( int j=0; j<items.size(); j++ )
			{
				DropdownItem item = (DropdownItem)items.get(j);
				if ( ansValues[i].equals(item.getValue()) )
				{
					ansChoice.setSelectedValue(ansValues[i]);
				}
			}
		}

		return ansChoice;
	}


	/**
	 * Applies the values to the cells and groups of a matrix question.
	 *
	 * @param value The answer string
	 * @param state The current state object
	 * @param q The matrix question object
	 * @throws SurveyException If there is a severe survey error
	 */
	static Response applyMatrix(SurveyViewState state, Question q, String value, int index)
		throws SurveyException
	{
		MatrixResponse ansChoice = null;
		try
		{
			ansChoice = (MatrixResponse)state.getSurvey().getResponse(index);
		}
		catch (ResponseException e1)
		{
			throw new SurveyException(Strings.StringTable.get(450117)
				+ state.getDuration() + Strings.StringTable.get(450014)
				+ index + Strings.StringTable.get(398556) + e1.getMessage());
		}

		// With no value, the loaded response is returned untouched.
		if ( value == null )
			return ansChoice;

		QuestionMatrix matrix = (QuestionMatrix) q;
		QuestionMatrixCell[][] cells = matrix.getCells();

		// For nested answers
		String[] ansValues = Utilities.split(value, Strings.StringTable.get(443710), '\'');
		// ansI is the read position in the split values. It advances only when a cell or group
		// consumes a value, and the method returns as soon as the values run out.
		int ansI = 0;

		// Cells are visited column by column: x walks the cells[0].length columns, y walks the
		// rows, and the current cell is cells[y][x].
		for (int x=0; x<cells[0].length; x++)
		{
			for (int y=0; y<cells.length; y++)
			{
				if (ansValues.length <= ansI)
				{
					return ansChoice;
				}

				QuestionMatrixCell cell = cells[y][x];
				QuestionMatrixGroup group = matrix.getGroupAt(y, x);
				// A blank single cell consumes no value. A real cell consumes one even when that
				// value is empty, and the cell is then left unset.
				if ( group == null )
				{
					// Single cell
					if ( !PageNavigator.isBlankCell(cell) )
					{
						// Found a real cell
						if ( !Utilities.isNullOrEmpty(ansValues[ansI]) )
						{
							ResponseValue ansValue = new ResponseValue();
							// A type 3 cell gets an empty ResponseValue only when the value equals
							// the string-table marker. Other types store the text, and type 5 also
							// gets the string-table replacement.
							if ( cell.getType() == 3 )
							{
								if ( ansValues[ansI].equals(Strings.StringTable.get(431372)))
								{
									ansChoice.setCellValue(y, x, ansValue);
								}
							}
							else
							{
								// Note, no text width check here!
								String cellValue = ansValues[ansI];
								if ( cell.getType() == 5 && cellValue != null )
								{
									cellValue = cellValue.replaceAll(Strings.StringTable.get(450027), Strings.StringTable.get(443710));
								}
								ansValue.setTextValue(cellValue);
								ansChoice.setCellValue(y, x, ansValue);
							}
						}

						ansI++;
					}
				}
				else if ( group != null )
				{
					// A group is read only at its start cell, comparing getStartx() with y and
					// getStarty() with x. Its other cells consume nothing.
					if ( group.getStartx() == y && group.getStarty() == x )
					{
						int startx = group.getStartx();
						int starty = group.getStarty();
						int endx = group.getEndx();
						int endy = group.getEndy();

						switch ( group.getGroupType() )
						{
							case 1:
							case 2:
								// Types 1 and 2 read one value per iy from starty to endy, and
								// value n picks row y + n - 1. For example, y 2 and value 3 give
								// row 4, which is set only if the group contains it and it is not
								// blank.
								for ( int iy=starty; iy<=endy; iy++ )
								{
									if (ansValues.length <= ansI)
									{
										return ansChoice;
									}

									int num = 0;
									try
									{
										num = y + (Integer.parseInt(ansValues[ansI]) - 1);
										if ( group.containsCell(num, iy) && !PageNavigator.isBlankCell(cells[num][iy]) )
										{
											ansChoice.setCellValue(num, iy, new ResponseValue());
										}
									}
									catch ( NumberFormatException ne )
									{
										// Ignore error
									}

									ansI++;
								}
								break;
							case 3:
								// Type 3 reads one value n for the whole group and spreads n-1
								// across the group width w = endx - startx + 1. For example, w 3
								// and value 5 give num 4, dx 1 and dy 1, so cell (y+1, x+1) is
								// set.
								int num = 0;
								try
								{
									num = Integer.parseInt(ansValues[ansI]);

									num--;
									int dx = ((num) % (endx - startx + 1));
									int dy = ((num) / (endx - startx + 1));

									if ( group.containsCell(y+dx, x+dy) && !PageNavigator.isBlankCell(cells[y+dx][x+dy]) )
									{
										ansChoice.setCellValue(y+dx, x+dy, new ResponseValue());
									}
								}
								catch ( NumberFormatException ne )
								{
									// Ignore error
								}

								ansI++;
								break;
							case 4:
								for ( int iy=starty; iy<=endy; iy++ )
								{
									for ( int ix=startx; ix<=endx; ix++ )
									{
										// Type 4 reads one value as a character string that covers
										// the group row by row, with k as the cell's position in
										// it. For example, width 2 and "0110" mark (startx+1,
										// starty) and (startx, starty+1).
										int k = ((iy - starty) * (endx-startx+1)) + (ix-startx);
										QuestionMatrixCell cellk = cells[ix][iy];

										// Only '1' marks a cell. Positions beyond the string's
										// length and blank cells stay unset.
										if ( !Utilities.isNullOrEmpty(ansValues[ansI]) && !PageNavigator.isBlankCell(cellk) && k < ansValues[ansI].length() )
										{
											char c = ansValues[ansI].charAt(k);
											if ( c == '1' )
											{
												ansChoice.setCellValue(ix, iy, new ResponseValue((String)null));
											}
										}
									}
								}
								ansI++;
								break;
							case 5:
								// Type 5 reads one value per non-blank cell, handled like single
								// cells; a blank cell is skipped before ansI advances.
								for ( int iy=starty; iy<=endy; iy++ )
								{
									for ( int ix=startx; ix<=endx; ix++ )
									{
										QuestionMatrixCell cellk = cells[ix][iy];
										if (ansValues.length <= ansI)
										{
											return ansChoice;
										}

										if ( PageNavigator.isBlankCell(cellk) )
										{
											continue;
										}

										if ( !Utilities.isNullOrEmpty(ansValues[ansI]) )
										{
											ResponseValue ansValuek = new ResponseValue();

											int cellType = cells[ix][iy].getType();
											if ( cellType == 3 )
											{
												if ( ansValues[ansI].equals(Strings.StringTable.get(431372)))
												{
													ansChoice.setCellValue(ix, iy, ansValuek);
												}
											}
											else
											{
												String cellValue = ansValues[ansI];
												if ( cellType == 5 && cellValue != null )
												{
													cellValue = cellValue.replaceAll(Strings.StringTable.get(450027), Strings.StringTable.get(443710));
												}
												ansValuek.setTextValue(cellValue);
												ansChoice.setCellValue(ix, iy, ansValuek);
											}
										}

										ansI++;
									}
								}
								break;
						}
					}
				}
			}
		}

		return ansChoice;
	}


	/**
	 * Applies the tag field values to the answer, loading the answer if none is given.
	 */
	static Response applyTagFields(SurveyViewState state, Question q, Response currentValue, String value, int index)
		throws SurveyException
	{
		// Without tag fields or submitted input, currentValue passes through unchanged, possibly
		// null.
		if ( 0 < q.getTagFieldCount() && !Utilities.isNullOrEmpty(value) )
		{
			// When the typed step produced no response, the survey's response for this question is
			// loaded so the tag values can still be stored.
			if ( currentValue == null )
			{
				try
				{
					currentValue = state.getSurvey().getResponse(index);
				}
				catch (ResponseException e1)
				{
					throw new SurveyException(Strings.StringTable.get(450030) + state.getDuration()
						+ Strings.StringTable.get(450014) + index + Strings.StringTable.get(398556)
						+ e1.getMessage());
				}
			}

			// Separate them
			String[] ansValues = Utilities.split(value, Strings.StringTable.get(443710), '\'');

			// Values beyond getTagFieldCount() are ignored, and when fewer values are submitted
			// the later tag fields stay unset.
			for ( int j=0; j<Math.min(q.getTagFieldCount(), ansValues.length); j++ )
			{
				if ( !Utilities.isNullOrEmpty(ansValues[j]) )
				{
					ansValues[j] = ansValues[j].replaceAll(Strings.StringTable.get(450027), Strings.StringTable.get(443710));
					switch ( q.getTagFieldAt(j).getFieldType() )
					{
						// Types 1 and 3 store the text, and type 2 stores a null-text value only
						// when the input equals the string-table marker. Types 4 and 5 store the
						// parsed number together with its text, and an unparsable number skips
						// that field.
						case 1:
							currentValue.setTagFieldValue(j, new ResponseValue(ansValues[j]));
							break;
						case 2:
							if ( ansValues[j].equals(Strings.StringTable.get(431372)) )
							{
								currentValue.setTagFieldValue(j, new ResponseValue((String)null));
							}
							break;
						case 3:
							currentValue.setTagFieldValue(j, new ResponseValue(ansValues[j]));
							break;
						case 4:
							try
							{
								int num = Integer.parseInt(ansValues[j]);
								ResponseValue ansValue = new ResponseValue(num);
								ansValue.setTextValue(ansValues[j]);
								currentValue.setTagFieldValue(j, ansValue);
							}
							catch (NumberFormatException e)
							{
								// Error parsing value, invalid value passed by client
							}
							break;
						case 5:
							try
							{
								double num = Double.parseDouble(ansValues[j]);
								ResponseValue ansValue = new ResponseValue(num);
								ansValue.setTextValue(ansValues[j]);
								currentValue.setTagFieldValue(j, ansValue);
							}
							catch (NumberFormatException e)
							{
								// Error parsing value, invalid value passed by client
							}
							break;
						}
				}
			}
		}

		return currentValue;
	}


	/**
	 * Applies the other text to the answer, loading the answer if none is given.
	 */
	static Response applyOtherText(SurveyViewState state, Question q, Response currentValue, String value, int index)
		throws SurveyException
	{
		// Other text is applied only when the question's isFreeTextOn() is true and a value was
		// submitted.
		if ( q.isFreeTextOn() && !Utilities.isNullOrEmpty(value) )
		{
			// As in applyTagFields, the response is loaded from the survey when none was passed
			// in, so free text is kept even when the typed step rejected the main value.
			if ( currentValue == null )
			{
				try
				{
					currentValue = state.getSurvey().getResponse(index);
				}
				catch (ResponseException e1)
				{
					throw new SurveyException(Strings.StringTable.get(449925) + state.getDuration()
						+ Strings.StringTable.get(450014) + index + Strings.StringTable.get(398556)
						+ e1.getMessage());
				}
			}

			value = value.replaceAll(Strings.StringTable.get(450027), Strings.StringTable.get(443710));

			currentValue.setFreeTextValue(new ResponseValue(value));
		}

		// When free text is off or empty, the input response is returned unchanged, possibly null.
		return currentValue;
	}
}
