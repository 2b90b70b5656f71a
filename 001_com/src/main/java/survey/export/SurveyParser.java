/*
 * Reads one respondent's answers from a StAX XML stream into a Respondent for the given survey.
 * readSurvey walks the events of a respondent element, setting dates, language and attributes, and
 * hands each question element to readQuestion. readQuestion gathers tagged answers, free text, a
 * time and at most one typed answer (rating, numeric, dropdown, choice or matrix) and builds one
 * Response from them. The choice and matrix readers pass each option or cell to a per-element
 * reader, and each reader consumes events up to its own closing element, so the caller resumes
 * just after it. All of them share the one reader and must therefore run in document order, and
 * most parse errors become DetailedException messages that carry the current document line.
 */
package survey.export;

import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.BranchEngine;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.xml.AbstractXmlReader;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Every member is static and works only through its arguments and the shared reader, relying on
 * inherited helpers such as readLong, readInt, readString and nextStartElement to move the reader
 * and take element text.
 */
public class SurveyParser extends AbstractXmlReader {

	/**
	 * Returns the filled Respondent at the respondent's closing element, or null if the stream
	 * ends first; start elements it does not recognise are passed over, so their children are
	 * scanned as if they were its own.
	 */
	public static Respondent readSurvey(SurveyProxy survey, XMLStreamReader reader) throws DetailedException {
		Respondent respondent = null;

		try {
			// A new uncached respondent with the next id is created before any reading, so each
			// parsed value can be set on it directly; a failure here stops the whole read, with
			// the stack trace in the message.
			respondent = RespondentManager.getNotCachedRespondent(survey, RespondentManager.getNextRespondentId());
		} catch (Exception e) {
			throw new DetailedException(Strings.StringTable.I(192316) + Utilities.getStackTraceAsString(e));
		}

		try {
			while (reader.hasNext()) {
				reader.next();

				switch (reader.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					// Events without a name are skipped, and continue moves straight to the next
					// loop pass.
					if (!reader.hasName())
						continue;
					String elementName = reader.getLocalName();
					// Names are trimmed before comparison, so whitespace around a name does not
					// stop a match.
					if (elementName.trim().equals(Strings.StringTable.I(192368))) {
						try {
							// Text that does not parse as a long is reported together with the
							// document line where the reader stopped.
							long number = readLong(reader);
							respondent.setEntryDate(number);
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(192378)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}

					} else if (elementName.trim().equals(Strings.StringTable.I(192403))) {
						try {
							long number = readLong(reader);
							respondent.setCompletedDate(number);
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(192417)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}
					} else if (elementName.trim().equals(Strings.StringTable.I(192446))) {
						String name = readString(reader);
						respondent.setLanguageCode(name);
					} else if (elementName.trim().equals(Strings.StringTable.I(185560))) {
						// The attribute element holds two child elements in order: the first gives
						// the key and the second the value, and each is reached by moving to the
						// next start element.
						nextStartElement(reader);
						String email = readAttributeKey(reader);
						nextStartElement(reader);
						String password = readAttributeValue(reader);
						respondent.setAttribute(email, password);
					} else if (elementName.trim().equals(Strings.StringTable.I(192171))) {
						// The question element must begin with its number element; every failure
						// path below throws, so the start value is never passed on.
						int questionNumber = Integer.MIN_VALUE;
						try {
							nextStartElement(reader);
							// require throws when the current event is not a start element with
							// this local name; that case and a malformed number give different
							// messages.
							reader.require(XMLStreamConstants.START_ELEMENT, null, Strings.StringTable.I(192459));
							questionNumber = readInt(reader);
						} catch (XMLStreamException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(192459)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(192463)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (IllegalArgumentException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(192459)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}

						// readQuestion consumes the rest of the question element, so this loop
						// resumes after the question's closing tag; a second element with the same
						// number calls setResponse again for that number.
						Response item = readQuestion(questionNumber, respondent, survey, reader);

						if (item != null) {
							respondent.setResponse(questionNumber, item);
						}
						item = null;
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if (!reader.hasName())
						continue;
					elementName = reader.getLocalName();

					// This name is lowercased before comparison, unlike the other element names in
					// this method.
					if (elementName.trim().toLowerCase().equals(Strings.StringTable.I(191424))) {
						try {
							// The current response is set to the survey's question count. Branching
							// runs only after every answer has been set, so it must stay the last
							// step before returning.
							respondent.setCurrentResponse(survey.getQuestionCount());
							BranchEngine.prepareBranch(survey, respondent);
						} catch (BranchException e) {
							// A branching failure is reported with the document line and the
							// branch exception's stack trace.
							throw new DetailedException(Strings.StringTable.I(192482)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(5180) + Utilities.getStackTraceAsString(e));
						}
						return respondent;
					}
				}
			}
		} catch (XMLStreamException e) {
			// Stream errors from anywhere in this loop, including those the nested readers do not
			// catch themselves, are wrapped with their stack trace.
			throw new DetailedException(Strings.StringTable.I(181286) + Utilities.getStackTraceAsString(e));
		}

		// Reached only when the stream ends without the respondent's closing element.
		return null;
	}

	// ****************************QUESTION BLOCK***********************//
	private static Response readQuestion(int questionNumber, Respondent respondent,
			SurveyProxy survey, XMLStreamReader reader)
			throws DetailedException {

		// Builds the Response for one question element, starting just after its number element and
		// returning at the question's closing tag; tagged answers are kept in a map and applied
		// only once the response object exists.
		try {
			long respondentId = respondent.getRespondentId();
			// An unknown number throws here, and the catch at the end wraps that exception again
			// with the current line.
			Question question = findQuestion(survey, questionNumber);
			if (question == null) {
				throw new DetailedException(Strings.StringTable.I(192463)
						+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
			}
			long questionId = question.getQuestionId();
			int questionType = question.getTagFieldCount();
			// Answers are keyed by the decimal string of their tag, so a repeated tag overwrites
			// the earlier value and the last one in the document wins.
			HashMap answers = new HashMap();

			// Stays 0 when the question has no time element.
			long lastModTime = 0;

			Response item = null;
			ResponseValue freeText = null;
			String elementName = null;

			while (reader.hasNext()) {
				reader.next();

				switch (reader.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					if (!reader.hasName())
						continue;
					elementName = reader.getLocalName();

					// An answer element holds a tag element and then a value element, in that
					// order.
					if (elementName.trim().equals(Strings.StringTable.I(191957))) {
						
						ResponseValue answerValue = new ResponseValue();
						int answerTag = Integer.MIN_VALUE;
						try {
							nextStartElement(reader);
							reader.require(XMLStreamConstants.START_ELEMENT, null, Strings.StringTable.I(191971));
							answerTag = readInt(reader);
						} catch (XMLStreamException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191971)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(191975)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (IllegalArgumentException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191971)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}
						// The tag selects a field of the question, and that field's type decides
						// below how the value text is read; the tag is used as read, with no range
						// check here.
						int type = question.getTagFieldAt(answerTag).getFieldType();

						try {
							nextStartElement(reader);
							// The name is refreshed before require, so an error message names the
							// element that was actually found.
							elementName = reader.getLocalName();
							reader.require(XMLStreamConstants.START_ELEMENT, null, Strings.StringTable.I(191640));
							
							String freeAnswer = null;

							// the field type of the value tag decides how the answer is read
							switch (type) {
							// For type 2 no text is read: the value gets a null text and type 0.
							case 2:
								answerValue.setTextValue((String) null);
								answerValue.setType(0);
								break;
							case 4:
								long intvalue = readLong(reader);
								// A result equal to Long.MIN_VALUE leaves the value unset.
								if (intvalue != Long.MIN_VALUE)
									answerValue.setLongValue(intvalue);
								break;
							case 5:
								double dblvalue = readDouble(reader);
								if (dblvalue != Double.MIN_VALUE)
									answerValue.setDoubleValue(dblvalue);
								break;
							// Any other type is read as text; a null or empty string leaves the
							// value unset, but the value is still stored under its tag.
							default:
								freeAnswer = readString(reader);
								if (freeAnswer != null && !freeAnswer.equals("")) {
									answerValue.setTextValue(freeAnswer);
								}
							}
							
						} catch (XMLStreamException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191640)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(191646)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (IllegalArgumentException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191640)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}
						// For example, an answer with tag 3 is stored under the key "3" and parsed
						// back to 3 at the question's closing tag.
						answers.put("" + answerTag, answerValue);
					} else if (elementName.trim().equals(Strings.StringTable.I(191994))) {
						// Only one typed answer is allowed per question; a second rating, numeric,
						// dropdown, choice or matrix element throws with the question number.
						if (item != null) {
							throw new DetailedException(Strings.StringTable.I(192009) + questionNumber
									+ Strings.StringTable.I(192032));
						}
						RatingResponse ratingAnswer = new RatingResponse(questionType, respondentId);
						
						try {
							String ratingStr = readString(reader);
							int value;
							// When the survey's page state sorts before a fixed string, one fixed
							// word is also accepted and stored as -1; otherwise only integers are
							// accepted. compareTo is lexicographic, so the order goes by
							// characters, not by numeric value.
							if (survey.getPageState().compareTo(Strings.StringTable.I(192058)) < 0) {
								if (ratingStr.equalsIgnoreCase(Strings.StringTable.I(192062))) {
									value = -1;
								} else {
									// new Integer throws NumberFormatException on non-numeric text
									// such as an empty string, and that becomes the rating error
									// below.
									value = new Integer(ratingStr).intValue();
								}
							} else {
								value = new Integer(ratingStr).intValue();
							}
							ratingAnswer.setRatingValue(value);
							item = ratingAnswer;
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(192064)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}
					} else if (elementName.trim().equals(Strings.StringTable.I(192094))) {
						if (item != null) {
							throw new DetailedException(Strings.StringTable.I(192009) + questionNumber
									+ Strings.StringTable.I(192032));
						}
						NumericResponse choiceAnswer2 = new NumericResponse(questionType, respondentId);
						ResponseValue answerValue = null;
						// The question must be a QuestionNumeric here. Number type 1 reads a long
						// and 2 a double; any other type leaves the value null, and null is still
						// stored.
						int numberType = ((QuestionNumeric) question).getNumericType();

						try {
							if (numberType == 1) {
								long responseLong = readLong(reader);
								answerValue = new ResponseValue(responseLong);
							} else if (numberType == 2) {
								double respronseDouble = readDouble(reader);
								answerValue = new ResponseValue(respronseDouble);
							}
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(192110)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}
						choiceAnswer2.setNumericValue(answerValue);

						item = choiceAnswer2;
					} else if (elementName.trim().equals(Strings.StringTable.I(191898))) {
						if (item != null) {
							throw new DetailedException(Strings.StringTable.I(192009) + questionNumber
									+ Strings.StringTable.I(192032));
						}
						
						// The dropdown reader consumes events up to the dropdown's closing tag.
						item = readDropdownAnswer(questionType, respondentId, reader);
					} else if (elementName.trim().equals(Strings.StringTable.I(191839))) {
						if (item != null) {
							throw new DetailedException(Strings.StringTable.I(192009) + questionNumber
									+ Strings.StringTable.I(192032));
						}
						
						// The cast expects a QuestionMultiple, whose option count sizes the
						// response; any other question class throws ClassCastException, which no
						// catch here turns into a DetailedException.
						int numberOfOptions = ((QuestionMultiple) question)
								.getOptionCount();
						item = readChoiceAnswer(questionType, numberOfOptions,
								respondentId, reader);
					} else if (elementName.trim().equals(Strings.StringTable.I(191718))) {
						if (item != null) {
							throw new DetailedException(Strings.StringTable.I(192009) + questionNumber
									+ Strings.StringTable.I(192032));
						}
						
						// The matrix reader takes its sizes and cell types from the question and
						// returns at the matrix's closing tag.
						item = readMatrixAnswer(questionType,
								(QuestionMatrix) question, respondentId, reader);

					} else if (elementName.trim().equals(Strings.StringTable.I(192141))) {
						// The free-text element wraps a value element; its text becomes the
						// question's free text, and a later free-text element replaces an earlier
						// one.
						try {
							nextStartElement(reader);
							reader.require(XMLStreamConstants.START_ELEMENT, null, Strings.StringTable.I(191640));
							String freeAnswer = readString(reader);
							freeText = new ResponseValue(freeAnswer);
						} catch (XMLStreamException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191640)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (IllegalArgumentException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191640)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));

						}

					} else if (elementName.trim().equals(Strings.StringTable.I(192158))) {
						// The time element's text becomes the response date that is set at the
						// closing tag.
						lastModTime = readLong(reader);
					}
					break;

				case XMLStreamConstants.END_ELEMENT:
					if (!reader.hasName())
						continue;
					elementName = reader.getLocalName();
					// Only the question's own closing tag finishes the response; closing tags of
					// answer children just fall through.
					if (elementName.trim().equals(Strings.StringTable.I(192171))) {
						if (item == null) {
							// A question with only tagged answers or free text gets a plain
							// Response.
							item = new Response(questionType, respondent.getRespondentId());
						}
						// Keys are parsed back into tag numbers; the loop bound uses the map size,
						// which matches the key array because the map does not change in between.
						Object[] keys = answers.keySet().toArray();
						item.setQuestionId(questionId);
						for (int i = 0; i < answers.size(); i++) {
							String nextKey = (String) keys[i];
							item.setTagFieldValue(Integer.parseInt(nextKey), (ResponseValue) answers
									.get(nextKey));
						}

						if (freeText != null) {
							item.setFreeTextValue(freeText);
						}

						// The response date is the time element's value, or 0 when there was none.
						item.setResponseDate(lastModTime);
						return item;
					}
					break;
				}
			}

		} catch (XMLStreamException e) {
			throw new DetailedException(Strings.StringTable.I(192180)
					+ reader.getLocation().getLineNumber() + Strings.StringTable.I(192214) + Utilities.getStackTraceAsString(e));
		} catch (DetailedException e1) {
			// Each DetailedException from inside, including the unknown-question one, is wrapped
			// again, so the outer message adds the current line and the inner stack trace.
			throw new DetailedException(Strings.StringTable.I(192218)
					+ reader.getLocation().getLineNumber() + Strings.StringTable.I(192214) + Utilities.getStackTraceAsString(e1));
		}
		// Reached only when the stream ends before the question's closing tag.
		throw new DetailedException(Strings.StringTable.I(192282));
	}

	// *****************************DROPDOWN ANSWER************************//
	private static DropdownResponse readDropdownAnswer(int questionType, long respondentId,
			XMLStreamReader reader) throws DetailedException {
		// Every start element inside the dropdown must be a value element, and each one's text
		// replaces the selected value, so the last one wins.
		try {
			DropdownResponse dropdownAnswer = new DropdownResponse(questionType, respondentId);
			String elementName = null;
			while (reader.hasNext()) {
				reader.next();

				switch (reader.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:

					// No name check is needed here, because start and end element events always
					// carry a name.
					elementName = reader.getLocalName();
					try {
						reader.require(XMLStreamConstants.START_ELEMENT, null, Strings.StringTable.I(191640));
						String answer = readString(reader);
						dropdownAnswer.setSelectedValue(answer);
					} catch (XMLStreamException e) {
						throw new DetailedException(Strings.StringTable.I(182218) + elementName
								+ Strings.StringTable.I(182232) + Strings.StringTable.I(191640)
								+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
					} catch (IllegalArgumentException e) {
						throw new DetailedException(Strings.StringTable.I(182218) + elementName
								+ Strings.StringTable.I(182232) + Strings.StringTable.I(191640)
								+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
					}
					break;
				case XMLStreamConstants.END_ELEMENT:

					elementName = reader.getLocalName();

					// Closing tags of the value elements fall through; only the dropdown's own
					// closing tag ends the read.
					if (elementName.trim().equals(Strings.StringTable.I(191898))) {
						return dropdownAnswer;
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(Strings.StringTable.I(181286) + Utilities.getStackTraceAsString(e));
		}

		// Reached only when the stream ends inside a dropdown answer.
		throw new DetailedException(Strings.StringTable.I(191915));
	}

	// *****************************CHOICE ANSWER************************//
	private static MultipleResponse readChoiceAnswer(int questionType, int options,
			long respondentId, XMLStreamReader reader) throws DetailedException {
		// Walks the option elements of a choice answer and ignores other start elements;
		// readChoiceOption returns at each option's closing tag, so this loop goes on with the
		// next one.
		try {
			// The response is sized by the question's option count, which the caller passes in.
			MultipleResponse choiceAnswer = new MultipleResponse(questionType, options, respondentId);

			String elementName = null;
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					elementName = reader.getLocalName();
					if (elementName.trim().equals(Strings.StringTable.I(191800))) {
						readChoiceOption(choiceAnswer, reader);
					}
					break;

				case XMLStreamConstants.END_ELEMENT:
					elementName = reader.getLocalName();
					if (elementName.trim().equals(Strings.StringTable.I(191839))) {
						return choiceAnswer;
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(Strings.StringTable.I(181286) + Utilities.getStackTraceAsString(e));
		}
		// Reached only when the stream ends inside a choice answer.
		throw new DetailedException(Strings.StringTable.I(191856));
	}

	// *****************************READ CHOICE************************//
	private static void readChoiceOption(MultipleResponse choiceAnswer, XMLStreamReader reader)
			throws DetailedException {
		// Reads one option element: the option is marked selected at its closing tag, and any
		// non-empty text is attached to it.
		try {

			String elementName = null;
			// Integer.MIN_VALUE marks that no option number has been read yet.
			int optionNumber = Integer.MIN_VALUE;
			String answerText = null;

			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					elementName = reader.getLocalName();

					// the first element of an option holds its number
					if (optionNumber == Integer.MIN_VALUE) {
						try {
							// The first start element must be the number element; any other name
							// throws here.
							reader.require(XMLStreamConstants.START_ELEMENT, null, Strings.StringTable.I(191773));
							optionNumber = readInt(reader);
						} catch (XMLStreamException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191773)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(191779)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (IllegalArgumentException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191773)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}
					}

					// Only a value element supplies text; elementName still holds this start
					// element's name after the number is read.
					if (elementName.trim().equals(Strings.StringTable.I(191640))) {
						answerText = readString(reader);
					}
					break;
				case XMLStreamConstants.END_ELEMENT:

					elementName = reader.getLocalName();
					if (elementName.trim().equals(Strings.StringTable.I(191800))) {
						// An option that closes without a value element is still marked selected,
						// with no text.
						choiceAnswer.setOptionValue(optionNumber, true);
						if (answerText != null && !answerText.equals("")) {
							choiceAnswer.setOptionTextValue(optionNumber, new ResponseValue(answerText));
						}
						return;
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(Strings.StringTable.I(181286) + Utilities.getStackTraceAsString(e));
		}
		// Reached only when the stream ends inside an option.
		throw new DetailedException(Strings.StringTable.I(191807));
	}

	/**
	 * The response's row count comes from getColumnCount and its column count from getRowCount,
	 * matching the bounds that readMatrixCell checks; each cell element is handed to
	 * readMatrixCell, which returns at the cell's closing tag.
	 */
	private static MatrixResponse readMatrixAnswer(int questionType, QuestionMatrix question,
			long respondentId, XMLStreamReader reader) throws DetailedException {
		try {

			int rows = question.getColumnCount();
			int columns = question.getRowCount();

			MatrixResponse matrixAnswer = new MatrixResponse(questionType, rows, columns,
					respondentId);

			String elementName = null;
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					elementName = reader.getLocalName();
					if (elementName.trim().equals(Strings.StringTable.I(191667)))
						readMatrixCell(matrixAnswer, question, reader);    
					break;

				case XMLStreamConstants.END_ELEMENT:
					elementName = reader.getLocalName();

					if (elementName.trim().equals(Strings.StringTable.I(191718))) {
						return matrixAnswer;
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(Strings.StringTable.I(181286) + Utilities.getStackTraceAsString(e));
		}
		// Reached only when the stream ends inside a matrix answer.
		throw new DetailedException(Strings.StringTable.I(191733));
	}

	/**
	 * Reads one cell: a row element followed directly by a column element, then a value element
	 * whose text is converted according to the cell type.
	 */
	private static void readMatrixCell(MatrixResponse matrixAnswer, QuestionMatrix question,
			XMLStreamReader reader) throws DetailedException {
		// Integer.MIN_VALUE marks a row or column that has not been read yet.
		int columnNo = Integer.MIN_VALUE, rowNo = Integer.MIN_VALUE;
		String elementName = null;
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

				case XMLStreamConstants.START_ELEMENT:

					elementName = reader.getLocalName();

					if (elementName.trim().equals(Strings.StringTable.I(191598))) {
						// row and column numbers are one-based in the document
						try {
							reader.require(XMLStreamConstants.START_ELEMENT, null, Strings.StringTable.I(191598));
							// For example, a document row of 1 becomes index 0; with a
							// getColumnCount of 3, the values 1 to 3 pass and 0 or 4 throw.
							rowNo = readInt(reader) - 1;
							if (rowNo < 0 || rowNo >= question.getColumnCount()) {
								throw new DetailedException(Strings.StringTable.I(191602)
										+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
							}
						} catch (XMLStreamException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191598)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(191602)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (IllegalArgumentException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191598)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}

						try {
							// The column element must come right after the row element, or require
							// throws.
							nextStartElement(reader);
							reader.require(XMLStreamConstants.START_ELEMENT, null, Strings.StringTable.I(189060));
							columnNo = readInt(reader) - 1;
							// The column index is checked against getRowCount in the same way, so
							// with a count of 2 only the values 1 and 2 pass.
							if (columnNo < 0 || columnNo >= question.getRowCount()) {
								throw new DetailedException(Strings.StringTable.I(191621)
										+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
							}
						} catch (XMLStreamException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(189060)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(191621)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (IllegalArgumentException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(189060)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}
					} else if (elementName.trim().equals(Strings.StringTable.I(191640))) {
						// A value element that comes before both the row and the column throws.
						if (rowNo == Integer.MIN_VALUE
								|| columnNo == Integer.MIN_VALUE) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191598)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}

						try {
							reader.require(XMLStreamConstants.START_ELEMENT, null, Strings.StringTable.I(191640));

							String answerString = readString(reader);
							// The cell type is looked up with the zero-based row and column just
							// checked.
							int columnType = question.getCellType(rowNo, columnNo);
							ResponseValue answerValue = new ResponseValue();
							switch (columnType) {
							// Types 2 to 5 store the text unchanged.
							case 2:
								answerValue.setTextValue(answerString);
								break;
							case 3:
								answerValue.setTextValue(answerString);
								break;
							case 4:
								answerValue.setTextValue(answerString);
								break;
							case 5:
								answerValue.setTextValue(answerString);
								break;
							case 6:
								// new Long and Double.parseDouble throw NumberFormatException on
								// text that is not a number, and that is reported below as a value
								// error.
								answerValue.setLongValue(new Long(answerString).longValue());
								break;
							case 7:
								answerValue.setDoubleValue(Double.parseDouble(answerString));
								break;

							// Any other type stores an empty ResponseValue for the cell.
							default:
								break;
							}
							// A second value element in the same cell is stored again at the same
							// row and column.
							matrixAnswer.setCellValue(rowNo, columnNo, answerValue);
						} catch (XMLStreamException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191640)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (NumberFormatException e) {
							throw new DetailedException(Strings.StringTable.I(191646)
									+ reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						} catch (IllegalArgumentException e) {
							throw new DetailedException(Strings.StringTable.I(182218) + elementName
									+ Strings.StringTable.I(182232) + Strings.StringTable.I(191640)
									+ Strings.StringTable.I(182240) + reader.getLocation().getLineNumber() + Strings.StringTable.I(1234));
						}
					}
					break;

				case XMLStreamConstants.END_ELEMENT:
					elementName = reader.getLocalName();
					if (elementName.trim().equals(Strings.StringTable.I(191667))) {
						return;
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			// Stream errors here carry only the exception's text, with no stack trace.
			throw new DetailedException(Strings.StringTable.I(181240) + e.toString());
		}
		// Reached only when the stream ends inside a cell.
		throw new DetailedException(Strings.StringTable.I(191680));
	}

	// question numbers are one-based positions in the survey's question list
	private static Question findQuestion(SurveyProxy survey, int questionNumber) {
		// For example, question number 3 returns the element at index 2, while 0, negative numbers
		// or numbers above the list size return null.
		ArrayList questions = survey.getQuestions();
		for (int i = 0; i < questions.size(); i++) {
			if (questionNumber == i + 1) {
				return (Question) questions.get(i);
			}
		}
		return null;
	}
}
