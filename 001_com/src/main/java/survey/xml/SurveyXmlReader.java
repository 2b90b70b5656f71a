/*
 * Reads one interview from a StAX pull reader into a new Respondent and its per-question Response
 * objects. readSurvey walks the interview's events, sets dates, language code and attributes, and
 * for each answer block reads the question number and hands the reader to readQuestion.
 * readQuestion gathers cell and title values and passes the block's single answer element to
 * readDropdownAnswer, readMultipleAnswer or readMatrixAnswer, which call readMultipleFlags and
 * readMatrixCell for their child blocks. Each method advances the one shared reader until it sees
 * the end element it owns and then returns, so its caller resumes just after that block. Element
 * names come from StringTable, and XML, number and structure errors are rethrown as
 * SurveyException2, most of them with the current line number.
 */
package survey.xml;

import app.strings.StringTable;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyException2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads the answers of one interview from an XML stream and stores them
 * in a new Respondent of the given survey.
 * 
 * The reading of single values is handled with methods inherited from the
 * parent class.
 */

public class SurveyXmlReader extends XmlValueReader{
	
	/**
	 * Builds one Respondent from the reader, starting at its current position. The interview is
	 * created with the next respondent id before any element is read. Entry date, completed date,
	 * language code, attributes and answers come from recognised start elements, and
	 * unrecognised elements are skipped.
	 */
	protected static Respondent
	readSurvey(SurveyProxy survey, XMLStreamReader reader)
		throws SurveyException2
	{
		// name holds the local name of the latest start or end element; it is reused for both
		// kinds of event and also feeds the error messages.
		String name = null;
		Respondent interview;
		
		// Any exception while creating the Respondent, checked or not, is turned into
		// SurveyException2 carrying the stack trace as text, so callers see one exception type.
		try {
			interview = RespondentManager.getNotCachedRespondent(survey, 
					RespondentManager.getNextRespondentId());
			
		} catch (Exception e) {
			throw new SurveyException2(StringTable.get(272841) +
					Utilities.getStackTraceAsString(e));
		}
		try {
			// The loop ends by returning on the interview's closing element; if the stream runs
			// out first, control falls through and the method returns null.
			while (reader.hasNext()) {
				// Each next() call advances the shared reader by one event; the helper methods
				// advance the same reader, so the events they consume never reach this switch.
				int code = reader.next();
				switch (code) {
					case XMLEvent.START_ELEMENT:
						if (reader.hasName()) {
							name = reader.getLocalName();

							// Start names are trimmed and then compared case-sensitively with the
							// StringTable value, whereas the closing name below is also
							// lower-cased.
							if (name.trim().equals(
									StringTable.get(272893))) {
								// readLong comes from XmlValueReader; a NumberFormatException from
								// it stops the whole read with a message that holds the current
								// line number.
								try {
									interview.setEntryDate(
											readLong(reader));
								} catch (NumberFormatException e) {
									throw new SurveyException2(
											StringTable.get(272903) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								}

							} else if (name.trim().equals(
									StringTable.get(272928))) {
								try {
									interview.setCompletedDate(
											readLong(reader));
								} catch (NumberFormatException e) {
									throw new SurveyException2(
											StringTable.get(272942) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								}
							} else if (name.trim().equals(
									StringTable.get(272971))) {
								// The language code is stored exactly as readText returns it, with
								// no check for empty text here.
								interview.setLanguageCode(
										readText(reader));
							} else if (name.trim().equals(
									StringTable.get(271443))) {
								// group name element followed by its header element
								nextElementName(reader);
								// The group name is read first and becomes the attribute key, and
								// the header element read next gives the value, so the two child
								// elements must come in that order.
								String groupName = readGroupElement(reader);
								
								nextElementName(reader);
								interview.setAttribute(groupName, readHeaderElement(reader));
							} else if (name.trim().equals(
									StringTable.get(272696))) {
								// question number followed by the answer of that question
								Response answer = null;
								// Integer.MIN_VALUE marks the number as unread; every failed read
								// below throws, so readQuestion only ever receives a number taken
								// from the XML.
								int questionNumber = Integer.MIN_VALUE;
								
								try {
									nextElementName(reader);
									// require makes the element after the block start the
									// question-number element; any other name or event kind raises
									// XMLStreamException, which is reported with the expected name
									// and the line.
									reader.require(XMLEvent.START_ELEMENT, null, 
											StringTable.get(272984));
									
									questionNumber = readInt(reader);
	
								} catch (XMLStreamException e) {
									throw new SurveyException2(
											StringTable.get(267978) +
											name +
											StringTable.get(267992) +
											StringTable.get(272984) +
											StringTable.get(268000) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								} catch (NumberFormatException e) {
									throw new SurveyException2(
											StringTable.get(272988) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								} catch (IllegalArgumentException e) {
									// An IllegalArgumentException gets the same message as a
									// structural mismatch, naming the found and the expected
									// element.
									throw new SurveyException2(
											StringTable.get(267978) +
											name +
											StringTable.get(267992) + 
											StringTable.get(272984) +
											StringTable.get(268000) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								}
								
								// readQuestion consumes events up to and including the block's
								// closing element, so that END_ELEMENT never reaches this loop and
								// cannot end the interview.
								answer = readQuestion(questionNumber,
									interview, survey, reader);
								
								if (answer != null) {
									interview.setResponse(questionNumber, 
											answer);
								}
								
								answer = null;
							}
						}
						break;

					case XMLEvent.END_ELEMENT:
						if (reader.hasName()) {
							// The closing name is trimmed and lower-cased before the comparison,
							// so a closing tag in any letter case matches when the StringTable
							// value is lower case.
							name = reader.getLocalName().trim().toLowerCase();
							
							if (name.equals(StringTable.get(271968))) 
								// stop the loop here
								return interview;
						}
						break;

					// Every other event kind, including the CHARACTERS between elements, is passed
					// over.
					case XMLEvent.ATTRIBUTE:
					case XMLEvent.CDATA:
					case XMLEvent.CHARACTERS:
					case XMLEvent.COMMENT:
					case XMLEvent.DTD:
					case XMLEvent.END_DOCUMENT:
					case XMLEvent.ENTITY_DECLARATION:
					case XMLEvent.ENTITY_REFERENCE:
					case XMLEvent.NAMESPACE:
					case XMLEvent.NOTATION_DECLARATION:
					case XMLEvent.PROCESSING_INSTRUCTION:
					case XMLEvent.SPACE:
					case XMLEvent.START_DOCUMENT:
						// not implemented, ignore
						break;
					default:
						break;
				}
			}
		} catch (XMLStreamException e) {
			// Stream failures are wrapped with the stack trace text rather than a line number.
			throw new SurveyException2(StringTable.get(267139) +
					Utilities.getStackTraceAsString(e));
		}
		// Reached only when the events run out before the interview's closing element.
		return null;
	}

	/**
	 * Reads the body of one answer block for the given 1-based question number and builds its
	 * Response. Cell and title elements may appear in any order and are gathered until the block
	 * closes. At most one rating, numeric, dropdown, multiple or matrix element may appear, and a
	 * second one throws. On the block's closing element the gathered cells become tag field
	 * values, the free text is attached, and the answer is returned.
	 */
	private static Response
	readQuestion(int questionNumber, Respondent interview, SurveyProxy survey,
			XMLStreamReader reader)
		throws SurveyException2
	{
		String name;

		try {
			// The respondent id ties each new Response to this interview.
			long interviewId = interview.getRespondentId();
			// findQuestion maps the 1-based number onto the survey's question list, so question 1
			// is the first entry.
			Question question = findQuestion(survey, questionNumber);
			long questionId = question.getQuestionId();
			// questionType holds the question's tag field count and is passed as the first
			// argument of every Response built below.
			int questionType = question.getTagFieldCount();

			// cellsMap gathers cell values keyed by the column index written as a decimal string,
			// for example key "3" for column 3; a second cell with the same column replaces the
			// first through HashMap.put.
			HashMap cellsMap = new HashMap();
			Response answer = null;
			// title_value keeps the text of the last title element in the block, or stays null
			// when there is none.
			ResponseValue title_value = null;
						
			while (reader.hasNext()) {
				int code = reader.next();
				switch (code) {
					case XMLEvent.START_ELEMENT:
						if (reader.hasName()) {
							name = reader.getLocalName();
							
							if (name.trim().equals(
									StringTable.get(272501))) {
								// Each cell gets its own ResponseValue, which can stay without any
								// value when the read yields the sentinel or an empty text.
								ResponseValue value = new ResponseValue();
								int columnIndex = Integer.MIN_VALUE;
								
								try {
									// The first child of a cell must be the column-index element,
									// and it is read as an int.
									nextElementName(reader);
									reader.require(XMLEvent.START_ELEMENT, null, 
											StringTable.get(272515));
									columnIndex = readInt(reader);
								} catch (XMLStreamException e) {
									throw new SurveyException2(
											StringTable.get(267978) +
											name +
											StringTable.get(267992) +
											StringTable.get(272515) +
											StringTable.get(268000) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								} catch (NumberFormatException e) {
									throw new SurveyException2(
											StringTable.get(272519) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								} catch (IllegalArgumentException e) {
									throw new SurveyException2(
											StringTable.get(267978) +
											name +
											StringTable.get(267992) + 
											StringTable.get(272515) +
											StringTable.get(268000) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								}
								
								// columnIndex is used as read to pick the tag field, and that
								// field's type decides how the following value element is read.
								int tagFieldType = question.getTagFieldAt(columnIndex).getFieldType();
								
								try {
									nextElementName(reader);
									// name is refreshed here so that a failure on the value
									// element reports that element's name.
									name = reader.getLocalName();
									reader.require(XMLEvent.START_ELEMENT, null, 
											StringTable.get(272184));
									
									// The tracked field at the column index decides how the value
									// is taken. Type 5 is read as a double, type 4 as a long and
									// any other type as text. Type 2 stores no text and value type
									// 0.
									switch (tagFieldType) {
									// Type 2 does not read the value element's content, so the
									// loop then passes over its remaining events.
									case 2:
										value.setTextValue((String) null);
										value.setType(0);
										break;
										
									case 5:
										// A result equal to Double.MIN_VALUE is treated as no
										// value and leaves the ResponseValue unset.
										double d = readDouble(reader);
										if (d != Double.MIN_VALUE) {
											value.setDoubleValue(d);
										}
										break;
										
									case 4:
										// Likewise, a result equal to Long.MIN_VALUE leaves the
										// ResponseValue without a long value.
										long l = readLong(reader);
										 if (l != Long.MIN_VALUE) {
											 value.setLongValue(l);
										 }
										break;
										
									default:
										String text = readText(reader);
										// An empty or absent text leaves the ResponseValue without
										// text rather than storing "".
										if (text != null &&
												! text.equals("")) {
											value.setTextValue(text);
										}
										break;
									}
									
								} catch (XMLStreamException e) {
									throw new SurveyException2(
											StringTable.get(267978) +
											name +
											StringTable.get(267992) +
											StringTable.get(272184) +
											StringTable.get(268000) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								} catch (NumberFormatException e) {
									throw new SurveyException2(
											StringTable.get(272190) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								} catch (IllegalArgumentException e) {
									throw new SurveyException2(
											StringTable.get(267978) +
											name +
											StringTable.get(267992) + 
											StringTable.get(272184) +
											StringTable.get(268000) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								}
								
								// The map is written only after both column and value have been
								// read; any failure above throws before this point.
								cellsMap.put("" + columnIndex, value);
							} else if (name.trim().equals(
									StringTable.get(272538))) {
								// A second answer element in the same block is rejected; this
								// SurveyException2 is caught by the outer handler and wrapped
								// again with the line number.
								if (answer != null)
									throw new SurveyException2(
											StringTable.get(272553) + 
											questionNumber +
											StringTable.get(272576));
								// The rating is read from the answer element itself, with no child
								// element in between.
								RatingResponse state = 
									new RatingResponse(questionType, interviewId);
								
								try {
									// A non-numeric rating becomes SurveyException2 with the line
									// number.
									int ratingValue = readInt(reader);
									state.setRatingValue(ratingValue);
									answer = state;
								} catch (NumberFormatException e) {
									throw new SurveyException2(
											StringTable.get(272602) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								}
							} else if (name.trim().equals(
									StringTable.get(272632))) {
								
								if (answer != null)
									throw new SurveyException2(
											StringTable.get(272553) + 
											questionNumber +
											StringTable.get(272576));
								NumericResponse answerSet2 = 
									new NumericResponse(questionType, interviewId);
						
								ResponseValue pv = null;
								// The cast ties this element to numeric questions. For any other
								// question class a ClassCastException escapes, and it is not
								// converted to SurveyException2.
								QuestionNumeric tq = (QuestionNumeric) question;
								// getNumericType decides between long and double parsing below,
								// reading from the answer element itself.
								int lineType = tq.getNumericType();
        				
								try {
									// Line type 1 reads a long and line type 2 reads a double. For
									// any other line type pv stays null, and the NumericResponse is
									// given a null value.
									if (lineType == 1) {
										long longValue = readLong(reader);
										pv = new ResponseValue(longValue);
									} else if (lineType == 2) {
										double doubleValue = readDouble(reader);
										pv = new ResponseValue(doubleValue);
									}
								} catch (NumberFormatException e) {
									throw new SurveyException2(
											StringTable.get(272648) + 
											reader.getLocation().getLineNumber() +
											StringTable.get(325));
								}
								answerSet2.setNumericValue(pv);
								answer = answerSet2;
								
							} else if (name.trim().equals(
									StringTable.get(272442))) {
								if (answer != null)
									throw new SurveyException2(
											StringTable.get(272553) + 
											questionNumber +
											StringTable.get(272576));
								// readDropdownAnswer returns only after the dropdown's closing
								// element, so this loop resumes still inside the answer block.
								answer = 
									readDropdownAnswer(questionType, interviewId, reader);
							} else if (name.trim().equals(
									StringTable.get(272383))) {
								if (answer != null)
									throw new SurveyException2(
											StringTable.get(272553) + 
											questionNumber +
											StringTable.get(272576));
								// This cast likewise ties the element to multiple-choice questions. The
								// option count sizes the MultipleResponse.
								QuestionMultiple oq = ((QuestionMultiple) question);
								answer = readMultipleAnswer(questionType, oq.getOptionCount(), 
										interviewId, reader);
							} else if (name.trim().equals(
									StringTable.get(272262))) {
								if (answer != null)
									throw new SurveyException2(
											StringTable.get(272553) + 
											questionNumber +
											StringTable.get(272576));
								// The matrix question supplies both the response dimensions and
								// the type of every cell.
								QuestionMatrix mq = (QuestionMatrix) question;
								answer = readMatrixAnswer(questionType, mq, interviewId, reader);
								
							} else if (name.trim().equals(
									StringTable.get(272679))) {
									// The title's value element is reached through nextElementName
									// and checked with require; a later title element in the same
									// block replaces title_value.
									try {
										nextElementName(reader);
										reader.require(XMLEvent.START_ELEMENT, null, 
												StringTable.get(272184));
										
										String textValue = readText(reader);
										// Title text is kept even when empty, unlike the cell text
										// in the default branch above.
										title_value = new ResponseValue(textValue);
										
									} catch (XMLStreamException e) {
										throw new SurveyException2(
												StringTable.get(267978) +
												name +
												StringTable.get(267992) +
												StringTable.get(272184) +
												StringTable.get(268000) + 
												reader.getLocation().getLineNumber() +
												StringTable.get(325));
									} catch (IllegalArgumentException e) {
										throw new SurveyException2(
												StringTable.get(267978) +
												name +
												StringTable.get(267992) + 
												StringTable.get(272184) +
												StringTable.get(268000) + 
												reader.getLocation().getLineNumber() +
												StringTable.get(325));
									}
							}
						}
						break;
					case XMLEvent.END_ELEMENT:
						if (reader.hasName()) {
							name = reader.getLocalName();

							if (name.trim().equals(
									StringTable.get(272696))) {
								// finished with this block
								if (answer == null) {
									// A block with only cell or title elements still produces an
									// answer, since an empty Response sized by the question's tag fields
									// carries them.
									answer = new Response(
											questionType, interview.getRespondentId());
								}
								
								// keys is a snapshot of the map's keys with cellsMap.size()
								// entries; each key is parsed back to its int, so key "3" sets tag
								// field 3.
								Object[] keys = cellsMap.keySet().toArray();
								// The question id is set on every returned answer, including the
								// empty Response built above.
								answer.setQuestionId(questionId);
								
								for (int i = 0; i < cellsMap.size(); i++) {
									String key = (String) keys[i];
									answer.setTagFieldValue(Integer.parseInt(key),
										(ResponseValue) cellsMap.get(key));
								

								}
								if (title_value != null) {
									answer.setFreeTextValue(title_value);
								}
								return answer;
							}
						}
						break;
					case XMLEvent.ATTRIBUTE:
					case XMLEvent.CDATA:
					case XMLEvent.CHARACTERS:
					case XMLEvent.COMMENT:
					case XMLEvent.DTD:
					case XMLEvent.END_DOCUMENT:
					case XMLEvent.ENTITY_DECLARATION:
					case XMLEvent.ENTITY_REFERENCE:
					case XMLEvent.NAMESPACE:
					case XMLEvent.NOTATION_DECLARATION:
					case XMLEvent.PROCESSING_INSTRUCTION:
					case XMLEvent.SPACE:
					case XMLEvent.START_DOCUMENT:
						break;
					default:
						break;
				}
			}
		} catch (XMLStreamException e) {
			// Stream errors inside the block report the line number and the stack trace of the
			// cause.
			throw new SurveyException2(StringTable.get(272705) + 
				reader.getLocation().getLineNumber() +
				StringTable.get(272739) +
				Utilities.getStackTraceAsString(e));
		} catch (SurveyException2 v) {
			// Every SurveyException2 thrown inside this loop, whether by the checks above or by
			// the helper readers, is wrapped once more here with the line number, so the messages
			// nest.
			throw new SurveyException2( StringTable.get(272743) + 
					reader.getLocation().getLineNumber() +
					StringTable.get(272739) +
					Utilities.getStackTraceAsString(v));
		}
		
		// Reached when the stream ends before the block's closing element; this throw lies outside
		// the try and is not wrapped again.
		throw new SurveyException2(StringTable.get(272807));
	}

	/**
	 * Reads a dropdown answer block into a DropdownResponse. Every start element inside must be
	 * the value element, or require fails and the read stops with SurveyException2.
	 * setSelectedValue is called once for each value element with its text. The method returns on
	 * the dropdown's closing element and throws if the stream ends first.
	 */
	private static DropdownResponse
	readDropdownAnswer(int questionType, long interviewId, XMLStreamReader reader)
		throws SurveyException2
	{
		String name;
		DropdownResponse answer = null;
		
		try {
			answer = new DropdownResponse(questionType, interviewId);
			
			while (reader.hasNext()) {
				int code = reader.next();
				switch (code) {
					case XMLEvent.START_ELEMENT:
						name = reader.getLocalName();
						
						try {
							reader.require(XMLEvent.START_ELEMENT, null, 
									StringTable.get(272184));
							String text = readText(reader);
							answer.setSelectedValue(text);
						} catch (XMLStreamException e) {
							throw new SurveyException2(
									StringTable.get(267978) +
									name +
									StringTable.get(267992) + 
									StringTable.get(272184) +
									StringTable.get(268000) + 
									reader.getLocation().getLineNumber() +
									StringTable.get(325));
						} catch (IllegalArgumentException e) {
							throw new SurveyException2(
									StringTable.get(267978) +
									name +
									StringTable.get(267992) + 
									StringTable.get(272184) +
									StringTable.get(268000) + 
									reader.getLocation().getLineNumber() +
									StringTable.get(325));
						}
						break;
						
					// The end events of the value elements pass through here; only the dropdown's
					// own closing name ends the read.
					case XMLEvent.END_ELEMENT:
						name = reader.getLocalName();
						
						if (name.trim().equals(
								StringTable.get(272442))) {
							return answer;
						}
						break;
					case XMLEvent.ATTRIBUTE:
					case XMLEvent.CDATA:
					case XMLEvent.CHARACTERS:
					case XMLEvent.COMMENT:
					case XMLEvent.DTD:
					case XMLEvent.END_DOCUMENT:
					case XMLEvent.ENTITY_DECLARATION:
					case XMLEvent.ENTITY_REFERENCE:
					case XMLEvent.NAMESPACE:
					case XMLEvent.NOTATION_DECLARATION:
					case XMLEvent.PROCESSING_INSTRUCTION:
					case XMLEvent.SPACE:
					case XMLEvent.START_DOCUMENT:
						/* not implemented, ignore */
						break;
					default:
						break;
				}
			}
		} catch (XMLStreamException e) {
			// XML stream errors here carry no line number, only the stack trace text.
			throw new SurveyException2(StringTable.get(267139) +
					Utilities.getStackTraceAsString(e));
		}
		
		// Reached only when the stream ends inside the dropdown block.
		throw new SurveyException2(StringTable.get(272459));
	}

	/**
	 * Reads flag blocks into a MultipleResponse sized by the question's option count. Other child
	 * elements are ignored.
	 */
	private static MultipleResponse 
	readMultipleAnswer(int questionType, int optionCount, long interviewId,
			XMLStreamReader reader)
		throws SurveyException2
	{
		MultipleResponse answer = null;
		String name;
		
		try {
			// The response exists before any flag is read, so a block with no flag elements
			// returns it without any option set by this method.
			answer = new MultipleResponse(questionType, optionCount, interviewId);
			
			while (reader.hasNext()) {
				int code = reader.next();
				switch (code) {
					case XMLEvent.START_ELEMENT:
						name = reader.getLocalName();
						
						if (name.trim().equals(
								StringTable.get(272344))) {
							// readMultipleFlags consumes events through the flag's closing
							// element, so the next event seen here follows that flag.
							readMultipleFlags(answer, reader);
						}
						break;
						
					case XMLEvent.END_ELEMENT:
						name = reader.getLocalName();
						
						if (name.trim().equals(
								StringTable.get(272383))) {
							// finished with this block
							return answer;
						}
						break;
					case XMLEvent.ATTRIBUTE:
					case XMLEvent.CDATA:
					case XMLEvent.CHARACTERS:
					case XMLEvent.COMMENT:
					case XMLEvent.DTD:
					case XMLEvent.END_DOCUMENT:
					case XMLEvent.ENTITY_DECLARATION:
					case XMLEvent.ENTITY_REFERENCE:
					case XMLEvent.NAMESPACE:
					case XMLEvent.NOTATION_DECLARATION:
					case XMLEvent.PROCESSING_INSTRUCTION:
					case XMLEvent.SPACE:
					case XMLEvent.START_DOCUMENT:
						/* not implemented, ignore */
						break;
					default:
						break;
				}
			}
		} catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267139) +
					Utilities.getStackTraceAsString(e));
		}
		
		// Thrown when the stream ends before the multiple-choice block closes.
		throw new SurveyException2(StringTable.get(272400));
	}

	/**
	 * Reads one flag block. Its first child element must be the number element, read as an int,
	 * and a later value element gives optional text. On the flag's closing element the option at
	 * that number is set to true, and the text is attached only when it is non-empty. The number
	 * is passed to MultipleResponse exactly as read.
	 */
	private static void 
	readMultipleFlags(MultipleResponse answer, XMLStreamReader reader) 
		throws SurveyException2	
	{
		String name;
		
		try {
			String text = null;
			// Integer.MIN_VALUE marks the number as not yet read, so only the first start element
			// is checked against the number element.
			int number = Integer.MIN_VALUE;
			
			while (reader.hasNext()) {
				int code = reader.next();
				switch (code) {
					case XMLEvent.START_ELEMENT:
						name = reader.getLocalName();

						
						if (number == Integer.MIN_VALUE) {
							try {
								reader.require(XMLEvent.START_ELEMENT, null, 
										StringTable.get(272317));
								number = readInt(reader);
								
							} catch (XMLStreamException e) {
								throw new SurveyException2(
										StringTable.get(267978) +
										name +
										StringTable.get(267992) +
										StringTable.get(272317) +
										StringTable.get(268000) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							} catch (NumberFormatException e) {
								throw new SurveyException2(
										StringTable.get(272323) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							} catch (IllegalArgumentException e) {
								throw new SurveyException2(
										StringTable.get(267978) +
										name +
										StringTable.get(267992) + 
										StringTable.get(272317) +
										StringTable.get(268000) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							}

						}
						
						// After the number, each value element's text replaces text, so the last
						// value element wins; other child elements are ignored.
						if (name.trim().equals(
								StringTable.get(272184))) {
							text = readText(reader);
						}
						break;
						
					case XMLEvent.END_ELEMENT:
						name = reader.getLocalName();
						
						if (name.trim().equals(
								StringTable.get(272344))) {
							// write the information to the MultipleResponse object
							answer.setOptionValue(number, true);
							// For example, a flag with number 2 and text "x" sets option 2 and its
							// text value; with empty text only option 2 is set to true.
							if (text != null &&
									! text.equals("")) {
								ResponseValue pv = 
									new ResponseValue(text);
								answer.setOptionTextValue(number, pv);
							}
							return;
						}
						break;
					case XMLEvent.ATTRIBUTE:
					case XMLEvent.CDATA:
					case XMLEvent.CHARACTERS:
					case XMLEvent.COMMENT:
					case XMLEvent.DTD:
					case XMLEvent.END_DOCUMENT:
					case XMLEvent.ENTITY_DECLARATION:
					case XMLEvent.ENTITY_REFERENCE:
					case XMLEvent.NAMESPACE:
					case XMLEvent.NOTATION_DECLARATION:
					case XMLEvent.PROCESSING_INSTRUCTION:
					case XMLEvent.SPACE:
					case XMLEvent.START_DOCUMENT:
						break;
					default:
						break;
				}
			}
		} catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267139) +
				Utilities.getStackTraceAsString(e));
		}
		
		// Reached when the stream ends inside the flag block.
		throw new SurveyException2(StringTable.get(272351));
	}

	/**
	 * Reads a matrix answer block. It creates a MatrixResponse from the question's counts and
	 * fills it through readMatrixCell for each cell element until the matrix block closes.
	 */
	private static MatrixResponse 
	readMatrixAnswer(int questionType, QuestionMatrix question, long interviewId,
			XMLStreamReader reader)
		throws SurveyException2
	{
		MatrixResponse answer = null;
		String name;
		
		try {
			// rows receives the question's column count and columns its row count, and they are
			// passed to MatrixResponse in that order.
			int rows = question.getColumnCount();
			int columns = question.getRowCount();
			
			answer = new MatrixResponse(questionType, rows, columns, interviewId);
			
			while (reader.hasNext()) {
				int code = reader.next();
				switch (code) {
					case XMLEvent.START_ELEMENT:
						name = reader.getLocalName();
						
						if (name.trim().equals(
								StringTable.get(272211))) {
							// readMatrixCell returns after the cell's closing element, so the
							// nested row, column and value elements never reach this loop.
							readMatrixCell(answer, question, reader);
						}
						break;
						
					case XMLEvent.END_ELEMENT:
						name = reader.getLocalName();
						
						if (name.trim().equals(
								StringTable.get(272262))) {
							// matrix question answer has been written
							return answer;
						}
						break;
					case XMLEvent.ATTRIBUTE:
					case XMLEvent.CDATA:
					case XMLEvent.CHARACTERS:
					case XMLEvent.COMMENT:
					case XMLEvent.DTD:
					case XMLEvent.END_DOCUMENT:
					case XMLEvent.ENTITY_DECLARATION:
					case XMLEvent.ENTITY_REFERENCE:
					case XMLEvent.NAMESPACE:
					case XMLEvent.NOTATION_DECLARATION:
					case XMLEvent.PROCESSING_INSTRUCTION:
					case XMLEvent.SPACE:
					case XMLEvent.START_DOCUMENT:
						/* not implemented, ignore */
						break;
					default:
						break;
				}
			}
		} catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267139) +
					Utilities.getStackTraceAsString(e));
		}
		
		// Thrown when the stream ends before the matrix block closes.
		throw new SurveyException2(StringTable.get(272277));
	}

	/**
	 * Reads one cell block. A row element followed directly by a column element gives the 0-based
	 * position. A value element after them is converted by the question's cell type and stored
	 * with setCellValue. The method returns on the cell's own closing element.
	 */
	private static void 
	readMatrixCell(MatrixResponse answer, QuestionMatrix question,
			XMLStreamReader reader)
		throws SurveyException2
	{
		String name = null;
		
		try {
			// Integer.MIN_VALUE marks row and column as unread; the value element is refused until
			// both are set.
			int row = Integer.MIN_VALUE;
			int column = Integer.MIN_VALUE;
			
			while (reader.hasNext()) {
				int code = reader.next();
				switch (code) {
					case XMLEvent.START_ELEMENT:
						name = reader.getLocalName();
						if (name.trim().equals(
								StringTable.get(272142))) {
							try {
								reader.require(XMLEvent.START_ELEMENT, null,
										StringTable.get(272142));
								row = readInt(reader) - 1;
								
							} catch (XMLStreamException e) {
								// Row numbers in the XML are 1-based and are stored 0-based, so a
								// row element holding 3 addresses row index 2 of the
								// MatrixResponse.
								throw new SurveyException2(
										StringTable.get(267978) +
										name +
										StringTable.get(267992) +
										StringTable.get(272142) +
										StringTable.get(268000) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							} catch (NumberFormatException e) {
								throw new SurveyException2(
										StringTable.get(272146) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							} catch (IllegalArgumentException e) {
								throw new SurveyException2(
										StringTable.get(267978) +
										name +
										StringTable.get(267992) + 
										StringTable.get(272142) +
										StringTable.get(268000) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							}
							
							try {
								// The column element must be the very next element after the row;
								// any other element fails require.
								nextElementName(reader);
								reader.require(XMLEvent.START_ELEMENT, null,
										StringTable.get(202428));
								// The column is converted the same way as the row, so a column
								// element holding 1 addresses column index 0.
								column = readInt(reader) - 1;
								
							} catch (XMLStreamException e) {
								throw new SurveyException2(
										StringTable.get(267978) +
										name +
										StringTable.get(267992) +
										StringTable.get(202428) +
										StringTable.get(268000) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							} catch (NumberFormatException e) {
								throw new SurveyException2(
										StringTable.get(272165) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							} catch (IllegalArgumentException e) {
								throw new SurveyException2(
										StringTable.get(267978) +
										name +
										StringTable.get(267992) + 
										StringTable.get(202428) +
										StringTable.get(268000) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							}
						} else if (name.trim().equals(
								StringTable.get(272184))) {
							// the value needs both the row and the column read before it
							if (row == Integer.MIN_VALUE ||
									column == Integer.MIN_VALUE)
								throw new SurveyException2(
									StringTable.get(267978) +
									name +
									StringTable.get(267992) + 
									StringTable.get(272142) +
									StringTable.get(268000) + 
									reader.getLocation().getLineNumber() +
									StringTable.get(325));
							
							try {
								reader.require(XMLEvent.START_ELEMENT, null, 
										StringTable.get(272184));
								String text = readText(reader);
								
								// The cell type is looked up with the 0-based indices. Types 6 and
								// 7 parse the text as a long and a double, so a non-numeric text
								// there throws NumberFormatException and becomes SurveyException2.
								// Types 2 to 5 keep the text, and any other type stores an empty
								// ResponseValue.
								int cellType = question.getCellType(row, column);
								ResponseValue value = new ResponseValue();
								
								switch (cellType) {
									case 2:
										value.setTextValue(text);
										break;
									case 3:
										value.setTextValue(text);
										break;
									case 4:
										value.setTextValue(text);
										break;
									case 5:
										value.setTextValue(text);
										break;
									case 6:
										value.setLongValue(new Long(text).longValue());
										break;
									case 7:
										value.setDoubleValue(Double.parseDouble(text));
										break;
								}
								// A later value element in the same cell calls setCellValue again
								// at the same position.
								answer.setCellValue(row, column, value);
							} catch (XMLStreamException e) {
								throw new SurveyException2(
										StringTable.get(267978) +
										name +
										StringTable.get(267992) +
										StringTable.get(272184) +
										StringTable.get(268000) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							} catch (NumberFormatException e) {
								throw new SurveyException2(
										StringTable.get(272190) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							} catch (IllegalArgumentException e) {
								throw new SurveyException2(
										StringTable.get(267978) +
										name +
										StringTable.get(267992) + 
										StringTable.get(272184) +
										StringTable.get(268000) + 
										reader.getLocation().getLineNumber() +
										StringTable.get(325));
							}
							
						}
						break;
						
					case XMLEvent.END_ELEMENT:
						name = reader.getLocalName();
						
						if (name.trim().equals(
								StringTable.get(272211))) {
							// finished with this row
							return;
						}
						break;
					case XMLEvent.ATTRIBUTE:
					case XMLEvent.CDATA:
					case XMLEvent.CHARACTERS:
					case XMLEvent.COMMENT:
					case XMLEvent.DTD:
					case XMLEvent.END_DOCUMENT:
					case XMLEvent.ENTITY_DECLARATION:
					case XMLEvent.ENTITY_REFERENCE:
					case XMLEvent.NAMESPACE:
					case XMLEvent.NOTATION_DECLARATION:
					case XMLEvent.PROCESSING_INSTRUCTION:
					case XMLEvent.SPACE:
					case XMLEvent.START_DOCUMENT:
						/* not implemented, ignore */
						break;
					default:
						break;
				}
			}
		} catch (XMLStreamException e) {
			// Stream errors in a cell report only the exception's text, without a stack trace.
			throw new SurveyException2(StringTable.get(267093) +
					e.toString());
		}
		
		// Reached when the stream ends inside the cell block.
		throw new SurveyException2(StringTable.get(272224));
	}

	/**
	 * Returns the question at list index number - 1 by a linear scan; for example, number 4 in a
	 * four-question survey gives index 3, while 0, a negative number or 5 finds no match and
	 * returns null.
	 */
	private static Question 
	findQuestion(SurveyProxy survey, int number) {
		ArrayList questions = survey.getQuestions();
		
		for (int i = 0; i < questions.size(); i++) {
			if (number == (i+1))
				return (Question) questions.get(i);
		}
		return null;
	}

}
