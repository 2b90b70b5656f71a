/*
 * Reads one exported survey question from a StAX stream and builds the matching question object,
 * with its validators, tag fields and any rating, numeric, multiple choice, dropdown or matrix
 * part. parseQuestion walks the events inside the question element and hands each nested block to
 * a private parser. That parser reads forward until its own end element and returns, so the outer
 * loop resumes just past the block. Every parser has the same shape: element names are looked up
 * in the string table, and values come from inherited read helpers. Bad numbers and stream errors
 * become a DetailedException, and so does running out of input before the closing element. Matrix
 * size, visible rows, cells and groups go through the SurveyProxy, while every other value is set
 * on the objects directly.
 */
package survey.export;

import com.bridalix.survey.business.xml.AbstractXmlReader;
import com.bridalix.survey.business.xml.QuestionTagFixer;
import errors.SurveyException;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.BasicValidator;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.business.ValidatorEssay;
import com.bridalix.survey.business.MatrixGroupValidator;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.BusinessException2;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * All methods are static and keep their state in locals, so calls share nothing but the logger and
 * the stream the caller passes in. Each method expects the stream to sit just after the start of
 * the element it parses, and leaves it on that element's end.
 */
public class QuestionParser extends AbstractXmlReader {
	/**
	 * One logger serves every parse call; its name is a string table entry.
	 */
	protected static Logger logger = Logger.getLogger(StringTable.Table.get(181356));
	
	/**
	 * Parses one question element, including its type specific part.
	 * @param s the survey the question belongs to
	 * @param qn the question number, replaced by a number read from the stream
	 * @param seek the stream positioned inside the question element
	 * @return the parsed question
	 */
	protected static Question parseQuestion(SurveyProxy s, int qn, XMLStreamReader seek) throws DetailedException, BusinessLockException, SurveyException, AccessDeniedException {
		// An XMLStreamException anywhere in the question, outside the nested parsers' own
		// handling, is wrapped with its whole stack trace as text, while the nested parsers keep
		// only the message.
		try {
			// Logs the number passed in by the caller, before any number element in the stream has
			// replaced it.
			logger.debug(StringTable.Table.get(185130)+qn);
	
			// return object
			Question fp = new Question();
			
			// Tag fields are gathered here and attached only once the question ends, and only if
			// at least one was read. A question with no tag field elements keeps whatever tag
			// fields its object already had.
			ArrayList<QuestionTagField> tagFields = new ArrayList<QuestionTagField>();
			
			// Holds the local name of the current start element; the attribute branch below also
			// reuses it to carry the attribute name between its two reads.
			String elementName = null;
			// Each pass takes one event; only start elements and the question's own end element
			// matter, and text, comments and other events are passed over. An unknown element is
			// not skipped as a block: the loop reads on into its children, and any child whose
			// name matches a branch here is handled as if it were a direct child of the question.
			while (seek.hasNext()) {
				int eventType = seek.next();
				
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					if (seek.hasName()) {
						elementName = seek.getLocalName();
						
						// Every comparison in this file trims the local name first, so a name with
						// surrounding whitespace still matches its string table entry.
						if (elementName.trim().equals(StringTable.Table.get(185151))) {
							try {
								// The number read here replaces the qn argument for the rest of
								// the parse. Validators read after this element receive the new
								// number, while those read before it receive the number the caller
								// passed in.
								qn = readInt(seek);
							} catch (NumberFormatException nfe) {
								
								// The message joins a string table prefix, the reader's current
								// line number and a closing entry; the same three-part pattern
								// reports every bad number in this file.
								throw new DetailedException(StringTable.Table.get(185162)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
								
						} else if (elementName.trim().equals(StringTable.Table.get(110335))) {
							
							fp.setCustomId(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185188))) {
							
							try {
								// A type value that is not an integer stops the import; the number
								// itself is not range-checked here.
								fp.setQuestionType(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(185201)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
						} else if (elementName.trim().equals(StringTable.Table.get(185229))) {
							
							fp.setQuestionText(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(183098))) {
							
							// The rating, numeric, multiple choice, dropdown and matrix parsers
							// each take the current question and return a subtype built from it,
							// which replaces fp. If two such blocks appear, the second is built
							// from the result of the first.
							fp = parseRating(fp, seek);
						} else if (elementName.trim().equals(StringTable.Table.get(182930))) {
							
							fp = parseNumeric(fp, seek);
							
						} else if (elementName.trim().equals(StringTable.Table.get(182788))) {
							
							fp = parseMultipleChoice(fp, seek);
							
						} else if (elementName.trim().equals(StringTable.Table.get(182533))) {
							
							fp = parseDropdownQuestion(fp, seek);
							
						} else if (elementName.trim().equals(StringTable.Table.get(182494))) {
							
							// Only the matrix parser needs the survey proxy, because the matrix
							// size, visible rows, cells and groups are all applied through it.
							fp = parseMatrix(s, fp, seek);
							
						} else if (elementName.trim().equals(StringTable.Table.get(185242))) {
							
							fp.setDisplayNo(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185252))) {
							
							fp.setTextBefore(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185263))) {
							
							fp.setTextAfter(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185273))) {
							
							fp.setQuestionLayout(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185288))) {
							
							fp.setRandomId(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185300))) {
							
							// readBoolean turns the element text into the flag; no error path is
							// caught here for it.
							fp.setFreeTextOn(readBoolean(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185311))) {
		
							try {
								// Column and row counts for the free text field are read as
								// integers, and a non-numeric value stops the import with its line
								// number.
								fp.setFreeTextColumns(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(185327)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
						} else if (elementName.trim().equals(StringTable.Table.get(185358))) {
							
							try {
								fp.setFreeTextRows(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(185371)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
							
						} else if (elementName.trim().equals(StringTable.Table.get(185399))) {
							
							fp.setFreeTextLabel(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185413))) {
							
							try {
								fp.setFreeTextMaxLength(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(185431)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
						} else if (elementName.trim().equals(StringTable.Table.get(185464))) {
							
							try {
								fp.setWeight(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(185471)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
						} else if (elementName.trim().equals(StringTable.Table.get(185493))) {
							
							try {
								fp.setUploadType(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(185504)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
							
						} else if (elementName.trim().equals(StringTable.Table.get(185530))) {
							
							fp.setAnswerRotation(readBoolean(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185545))) {
		
							fp.setHiddenQuestion(readBoolean(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185087))) {
							
							// Each tag field element adds one entry, and the list keeps document
							// order.
							tagFields.add(parseTagField(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(183679))) {
							
							// The validator receives the survey id, the question number as known
							// at this point, and the question as parsed so far. A type 5 validator
							// with a group reference casts the question to QuestionMatrix, so the
							// matrix block has to come before such a validator in the stream.
							fp.addValidator(parseValidator(s.getSurveyId(), qn, fp, seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185560))) {
							
							// The attribute element holds a name child followed by a value child;
							// nextElement is called to move onto each before it is read.
							nextElement(seek);
							elementName = readAttributeName(seek);
							
							nextElement(seek);
							// The name read just before is passed along with the value to
							// setAttribute.
							fp.setAttribute(elementName, readAttributeValue(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185570))) {
							
							fp.setDeleted(readBoolean(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185587))) {
		
							fp.setIsUpToDate(readBoolean(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(185603))) {
		
							fp.setFreeTextDataVar(readString(seek));
		
						}
						
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					// The question ends only at an end element with the question's name. Nested
					// end elements with other names fall through, and the end elements of type
					// blocks are consumed inside their own parsers.
					if (seek.getLocalName().trim().equals(StringTable.Table.get(181228))) {
						if (tagFields.size() > 0) {
							// The list is passed over as built, with its entries in document
							// order.
							fp.setTagFields(tagFields);
						}
						
						// Done parsing the question
						QuestionTagFixer.repairQuestion(fp);
						
						// Returns after the tag fixer has run, leaving the stream on the
						// question's end element so the caller can go on to the next sibling.
						return fp;
					}
				}
			}
		} catch (XMLStreamException e) {
			// The stack trace is turned into text and added to the message, so the cause can be
			// seen in the DetailedException.
			throw new DetailedException(StringTable.Table.get(181286)+Utilities.getStackTraceAsString(e));
		}
		// Reached only when the stream has no more events before the question's end element was
		// seen.
		throw new DetailedException(StringTable.Table.get(185619));
	}

	/**
	 * Builds one tag field from its children until the tag field end element. Unknown children are
	 * passed over, and a numeric child that fails to parse stops the import.
	 */
	private static QuestionTagField parseTagField(XMLStreamReader seek)	throws DetailedException {
		try {
			QuestionTagField tag = new QuestionTagField();
			String elementName = null;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					
					if (elementName.trim().equals(StringTable.Table.get(184999))) {
						
						try {
							// The tag field type must be an integer; a bad value is reported with
							// the reader's line number.
							tag.setTagFieldType(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(185012)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
					} else if (elementName.trim().equals(StringTable.Table.get(185040))) {
						
						try {
							tag.setFieldSize(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException( StringTable.Table.get(185053)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
					} else if (elementName.trim().equals(StringTable.Table.get(181652))) {
						
						// The options come from the shared dropdown parser, which reads up to the
						// dropdown end element before control returns here.
						tag.setDropdownOptions(parseDropdown(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(185081))) {
						
						tag.setTagString(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181478))) {
		
						tag.setDataVar(readString(seek));
		
					}
		
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					elementName = seek.getLocalName();
					// Matches only the tag field's own end element; end elements of its children,
					// including the dropdown, are passed over.
					if (seek.hasName() && elementName.trim().equals(StringTable.Table.get(185087))) {
						return tag;
					}
				}
			}
		} catch (XMLStreamException e) {
			// Only the message of the stream exception is kept here.
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		
		// Reached only if the stream ends inside the tag field.
		throw new DetailedException(StringTable.Table.get(185096));
	}
	
	/**
	 * Builds one validator. The first two children pick the class and its second constructor
	 * value, and every later child fills an optional field or adds a name and value attribute.
	 * Returns at the validator end element, after the collected attributes have been set.
	 */
	private static Validator parseValidator(long surveyId, int qn, Question question, XMLStreamReader seek) throws DetailedException {
		try {
			Validator val = null;
			String elementName = null;
			// Attributes are collected here and handed over in one call at the end, so the
			// validator gets a map even if it had no attribute entries.
			HashMap<String, String> attributes = new HashMap<String, String>();
			
			// Both start at Integer.MIN_VALUE only as placeholders. They are overwritten before
			// the switch reads them, because a failure to read either one throws.
			int valueMin = Integer.MIN_VALUE;
			int valueMax = Integer.MIN_VALUE;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					
					// val stays null until the first start element has been handled, so this
					// branch runs exactly once. It takes the first child whatever its name, and
					// the require call then checks that name.
					if (val == null) {
						// The first two elements give the rule type and its subtype
						try {
							// require with a null namespace accepts the named start element in any
							// namespace and throws XMLStreamException for anything else. An
							// IllegalArgumentException is reported with the same message, naming
							// the element that was actually found.
							seek.require(XMLStreamConstants.START_ELEMENT, null, StringTable.Table.get(183137));
							valueMin = readInt(seek);
						} catch (XMLStreamException xse) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(183137)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(183148)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (IllegalArgumentException iae) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(183137)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
						try {
							// elementName is updated before require so that, on failure, the
							// message names the element that was actually found in place of the
							// second one.
							nextElement(seek);
							elementName = seek.getLocalName();
							
							seek.require(XMLStreamConstants.START_ELEMENT, null, StringTable.Table.get(183174));
							valueMax = readInt(seek);
						} catch (XMLStreamException xse) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(183174)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(183188)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (IllegalArgumentException iae) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(183174)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
						// The first value selects the class and both values go to its constructor.
						// For example, 3 and 2 give new ValidatorMultiple(3, 2), and 8 and 5 give
						// new ValidatorPlugin(8, 5, surveyId, qn). Only the plugin type receives
						// the survey id and question number, and any value outside 1 to 8 throws.
						switch (valueMin) {
						case 1: val = new ValidatorNumeric(valueMin, valueMax);break;
						case 2: val = new ValidatorText(valueMin, valueMax);break;
						case 3: val = new ValidatorMultiple(valueMin, valueMax);break;
						case 4: val = new ValidatorRating(valueMin, valueMax);break;
						case 5: val = new MatrixGroupValidator(valueMin, valueMax);break;
						case 6: val = new ValidatorEssay(valueMin, valueMax);break;
						case 7: val = new BasicValidator(valueMin, valueMax);break;
						case 8: val = new ValidatorPlugin(valueMin, valueMax, surveyId, qn);break;
						default:
							throw new DetailedException(StringTable.Table.get(183217)+valueMin);
						}
					} else {
						// Every later start element is matched against the optional fields below.
						// The setters are declared on Validator, so they apply to whichever
						// subtype was chosen.
						if (elementName.trim().equals(StringTable.Table.get(183257))) {
							
							try {
								// The four target indexes are plain integers; each bad value has
								// its own message and reports the line number.
								val.setTargetIndex1(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(183270)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
							
						} else if (elementName.trim().equals(StringTable.Table.get(183298))) {
							
							try {
								val.setTargetIndex2(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(183311)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
							
						} else if (elementName.trim().equals(StringTable.Table.get(183339))) {
							
							try {
								val.setTargetIndex3(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(183352)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
		
						} else if (elementName.trim().equals(StringTable.Table.get(183380))) {
							
							try {
								val.setTargetIndex4(readInt(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(183393)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
		
						} else if (elementName.trim().equals(StringTable.Table.get(183421))) {
							
							try {
								// The id is read as a long and may be remapped below before it is
								// stored.
								long qid = readLong(seek);
								if (valueMin == 5) {
									// A group reference holds the group key; use the id of the matching group instead.
									QuestionMatrixGroup[] qmgs = ((QuestionMatrix)question).getGroups();
									// Every group is checked, and an id is compared only when both
									// the key and the id are positive. Example: a read id of 12,
									// with a group whose parent id is 12 and group id is 40,
									// stores 40. A read id of 0 or less, or one with no matching
									// group, is stored as read.
									for (int i = 0; i < qmgs.length; i++) {
										long key = qmgs[i].getParentId();
										if (key > 0 && qid > 0) {
											if (key == qid) {
												qid = qmgs[i].getGroupId();
											}
										}
									}
								}
								// Non-matrix validators store the id exactly as read.
								val.setLongTargetIndex(qid);
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(183437)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
							
						} else if (elementName.trim().equals(StringTable.Table.get(183468))) {
							
							String s = readString(seek);
							// A null or empty string leaves the target id as it was, so an empty
							// element does not clear it.
							if (!Utilities.isNullOrEmpty(s)) val.setTargetId(s);
							
						} else if (elementName.trim().equals(StringTable.Table.get(183477))) {
							
							try {
								// Both long values go through readLong, with a separate message
								// for each.
								val.setLongValue1(readLong(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(183488)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
							
						} else if (elementName.trim().equals(StringTable.Table.get(183514))) {
							
							try {
								val.setLongValue2(readLong(seek));
							} catch (NumberFormatException nfe) {
								throw new DetailedException(StringTable.Table.get(183525)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
							
						} else if (elementName.trim().equals(StringTable.Table.get(183551))) {
							
							val.setTextValue(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(183561))) {
							
							val.setBigTextValue(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(183574))) {
							
							// The double values are read with readDouble; only
							// NumberFormatException from the integer and long reads is caught in
							// this method.
							val.setDoubleValue1(readDouble(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(183587))) {
							
							val.setDoubleValue2(readDouble(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(174954))) {
							
							val.setDescription(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(183600))) {
							
							val.setErrorMessage(readString(seek));
							
						} else if (elementName.trim().equals(StringTable.Table.get(183613))) {
							// Each entry holds a name element followed by a value element
							String name = null;
							String value = null;
							
							// The name child must directly follow the entry start; a missing or
							// misnamed element stops the import with the entry's element name in
							// the message.
							try {
								nextElement(seek);
								seek.require(XMLStreamConstants.START_ELEMENT, null, StringTable.Table.get(183632));
								name = readString(seek);
								
							} catch (XMLStreamException xse) {
								throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(183632)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							} catch (IllegalArgumentException iae) {
								throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(183632)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
							
							try {
								nextElement(seek);
								// As with the second validator value, the name is refreshed before
								// require so that an error names the element found.
								elementName = seek.getLocalName();
								seek.require(XMLStreamConstants.START_ELEMENT, null, StringTable.Table.get(183655));
								value = readString(seek);
							} catch (XMLStreamException xse) {
								throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(183655)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							} catch (IllegalArgumentException iae) {
								throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(183655)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
							}
							
							// A name seen twice keeps the later value, because put replaces the
							// earlier entry.
							attributes.put(name, value);
						}
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					// The attribute map, which may be empty, is set only here, just before return.
					if (seek.hasName() && seek.getLocalName().trim().equals(StringTable.Table.get(183679))) {
						val.setAttributes(attributes);
						return val;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		
		// Reached only if the stream ends inside the validator.
		throw new DetailedException(StringTable.Table.get(183689));
	}
	
	/**
	 * Builds a rating question from the question so far and fills its rating fields from the
	 * children up to the rating end element. Unknown children are passed over.
	 */
	private static QuestionRating parseRating(Question question, XMLStreamReader seek) throws DetailedException {
		try {
			QuestionRating rating = new QuestionRating(question);
			String elementName = null;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					if (elementName.trim().equals(StringTable.Table.get(182971))) {
						
						try {
							// Rating level and start level must be integers; each has its own
							// error message with the line number.
							rating.setRatingLevel(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182984)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
					} else if (elementName.trim().equals(StringTable.Table.get(183012))) {
						
						try {
							rating.setRatingStartLevel(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(183029)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
					} else if (elementName.trim().equals(StringTable.Table.get(183061))) {
						
						rating.setMinText(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(183069))) {
						
						rating.setMaxText(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(183077))) {
						
						rating.setNALabel(readString(seek));
						// Giving an N/A label also switches the N/A choice on. Without this
						// element, the switch is left as it was.
						rating.setShowNA(true);
						
					} else if (elementName.trim().equals(StringTable.Table.get(183085))) {
						
						// All labels arrive in one string; splitting it is left to
						// setRatingLabelsFromString.
						rating.setRatingLabelsFromString(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181478))) {
		
						rating.setDataVar(readString(seek));
		
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(183098))) {
						// Returns the subtype, which parseQuestion stores in place of its
						// question.
						return rating;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(183105));
	}
	
	/**
	 * Builds a numeric question from the question so far, reading its type, labels, data variable
	 * and field size until the numeric end element.
	 */
	private static QuestionNumeric parseNumeric(Question question, XMLStreamReader seek) throws DetailedException {
		try {
			QuestionNumeric nq = new QuestionNumeric(question);
			String elementName = null;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					if (elementName.trim().equals(StringTable.Table.get(182831))) {
						
						try {
							// The numeric type must be an integer and is not range-checked here.
							nq.setNumericType(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182843)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(182870))) {
						
						nq.setPrefixLabel(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(182882))) {
						
						nq.setPostfixLabel(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181478))) {
		
						nq.setDataVar(readString(seek));
		
					}
		
					// This test stands outside the chain above, so it runs for every start
					// element, including ones already handled by a branch there.
					if (elementName.trim().equals(StringTable.Table.get(182895))) {
						try {
							nq.setFieldSize(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182905)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(182930))) {
						return nq;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(182938));
	}
	
	/**
	 * Builds a multiple choice question from the question so far; options are added one by one in
	 * document order.
	 */
	private static QuestionMultiple parseMultipleChoice(Question question, XMLStreamReader seek) throws DetailedException {
		try {
			QuestionMultiple cq = new QuestionMultiple(question);
			String elementName = null;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					
					if (elementName.trim().equals(StringTable.Table.get(182709))) {
						
						// The flag read here is the one set by setMultipleOn.
						cq.setMultipleOn(readBoolean(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(182720))) {
						
						try {
							cq.setColumnCount(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182740)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
					} else if (elementName.trim().equals(StringTable.Table.get(182775))) {
						
						cq.setExtraText(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(182670))) {
						
						// Each option element is read whole by parseOption, which returns on the
						// option end element, so its children are never seen by this loop.
						cq.addOption(parseOption(seek));
		
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(182788))) {
						return cq;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(182797));
	}
	
	/**
	 * Builds one multiple choice option from its children until the option end element.
	 */
	private static QuestionMultipleOption parseOption(XMLStreamReader seek) throws DetailedException {
		try {
			QuestionMultipleOption qmo = new QuestionMultipleOption();
			String elementName = null;
			
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					
					if (elementName.trim().equals(StringTable.Table.get(182576))) {
						qmo.setText(readString(seek));
					} else if (elementName.trim().equals(StringTable.Table.get(182587))) {
						
						try {
							// Layout and image layout are integers; each has its own message on a
							// bad value.
							qmo.setLayout(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182594)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
		
					} else if (elementName.trim().equals(StringTable.Table.get(182616))) {
						
						qmo.setImage(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(182622))) {
						
						try {
							qmo.setImageLayout(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182634)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
		
					} else if (elementName.trim().equals(StringTable.Table.get(182661))) {
						
						qmo.setHasField(readBoolean(seek));
						// The tag field is parsed from the option text held at this moment, so the
						// text element has to come before this one. A text element read later does
						// not parse the tag field again.
						qmo.setTagField(QuestionTagField.parse(qmo.getText()));
					
					} else if (elementName.trim().equals(StringTable.Table.get(181478))) {
						
						qmo.setDataVar(readString(seek));
		
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(182670))) {
						return qmo;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(182677));
	}
	
	/**
	 * Builds a dropdown question whose only child handled is the dropdown itself; a second
	 * dropdown element replaces the first.
	 */
	private static QuestionDropdown parseDropdownQuestion(Question question, XMLStreamReader seek) throws DetailedException {
		try {
			QuestionDropdown dq = new QuestionDropdown(question);
			String elementName = null;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					if (elementName.trim().equals(StringTable.Table.get(181652))) {
						dq.setDropdown(parseDropdown(seek));
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(182533))) {
						return dq;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(182542));
	}
	
	/**
	 * Builds a matrix question. The size and visible rows come first, then optional settings,
	 * cells and groups, all applied through the survey proxy. Besides DetailedException, it lets
	 * through the business, lock, survey and access exceptions that the proxy calls declare.
	 */
	private static QuestionMatrix parseMatrix(SurveyProxy s, Question question, XMLStreamReader seek) throws DetailedException, BusinessLockException, SurveyException, AccessDeniedException {
		try {
			QuestionMatrix matrix = new QuestionMatrix(question);
			String elementName = null;
			// Becomes true once the two dimension elements have been read, and never goes back to
			// false.
			boolean hasDimensions = false;
			// Both stay at Integer.MIN_VALUE only until read; a failed read throws before they are
			// used.
			int dimx = Integer.MIN_VALUE;
			int dimy = Integer.MIN_VALUE;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					// The first two children of a matrix must be, in this order, the x and the y
					// dimension. Only after both are read are the matrix size and the visible
					// row count set. Example: dimensions 3 and 4 give a 3 by 4 matrix with 4
					// visible rows, unless a later element overrides that.
					if (!hasDimensions) {
						// The first two elements give the matrix dimensions
						try {
							seek.require(XMLStreamConstants.START_ELEMENT, null, StringTable.Table.get(182200));
							dimx = readInt(seek);
						} catch (XMLStreamException xse) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182200)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182262)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (IllegalArgumentException iae) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182200)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
						try {
							nextElement(seek);
							elementName = seek.getLocalName();
							
							seek.require(XMLStreamConstants.START_ELEMENT, null, StringTable.Table.get(182295));
							dimy = readInt(seek);
						} catch (XMLStreamException xse) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182295)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182310)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (IllegalArgumentException iae) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182295)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
						// From here on, the dimension branch never runs again, so later start
						// elements are matched by name against the branches below.
						hasDimensions = true;
						// The size must be set before the visible row count, and both before any cell
						// or group is placed.
						s.setMatrixSize(matrix, dimx, dimy);
						s.setMatrixVisibleRows(matrix, dimy);
						
					} else if (elementName.trim().equals(StringTable.Table.get(182340))) {
						
						try {
							// Updated only so that an error message names this element.
							elementName = seek.getLocalName();
							// This element after the dimensions overrides the visible row count
							// taken from the y dimension.
							s.setMatrixVisibleRows(matrix, readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182310)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (IllegalArgumentException iae) {
							// This message reuses the wording for the y dimension element.
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182295)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(182362))) {
						
						try {
							elementName = seek.getLocalName();
							// The label is stored as read; only an IllegalArgumentException is
							// mapped to an error here.
							matrix.setShowHiddenRowsLabel(readString(seek));
						} catch (IllegalArgumentException iae) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182295)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(182165))) {
						
						// Placeholders, overwritten by the two reads below or left behind when a
						// read throws.
						int x = Integer.MIN_VALUE;
						int y = Integer.MIN_VALUE;
						try {
							// The cell's first two children must be its x and y elements, in that
							// order; the rest of the cell is then read by parseMatrixCell.
							nextElement(seek);
							elementName = seek.getLocalName();
							seek.require(XMLStreamConstants.START_ELEMENT, null, StringTable.Table.get(182388));
							x = readInt(seek);
						} catch (XMLStreamException xse) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182388)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182403)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (IllegalArgumentException iae) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182388)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
						try {
							nextElement(seek);
							elementName = seek.getLocalName();
							seek.require(XMLStreamConstants.START_ELEMENT, null, StringTable.Table.get(182433));
							y = readInt(seek);
						} catch (XMLStreamException xse) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182433)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182445)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						} catch (IllegalArgumentException iae) {
							throw new DetailedException(StringTable.Table.get(182218)+elementName+StringTable.Table.get(182232)+StringTable.Table.get(182433)+StringTable.Table.get(182240)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
						// The coordinates are passed to setMatrixCell as read, with no bounds
						// check here. parseMatrixCell has already consumed the cell end element by
						// the time the cell is placed.
						s.setMatrixCell(matrix, parseMatrixCell(seek), x, y);
						
					} else if (elementName.trim().equals(StringTable.Table.get(181968))) {
						// The group is fully parsed before it is added. If the survey rejects it
						// with a BusinessException2, the import is stopped and the exception text is
						// passed on in the message.
						QuestionMatrixGroup group = parseMatrixGroup(seek);
						try {
							// The matrix has already been sized at this point, because the
							// dimensions are required first.
							s.setMatrixGroup(matrix, group);
						} catch (BusinessException2 me) {
							throw new DetailedException(StringTable.Table.get(182472)+me.toString());
						}
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(182494))) {
						// Returns on the matrix end element; cell and group end elements are
						// consumed by their own parsers.
						return matrix;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		// Reached only if the stream ends inside the matrix.
		throw new DetailedException(StringTable.Table.get(182501));
	}
	
	/**
	 * Builds one matrix cell from the children that follow its x and y elements, until the cell
	 * end element.
	 */
	private static QuestionMatrixCell parseMatrixCell(XMLStreamReader seek) throws DetailedException {
		try {
			QuestionMatrixCell cell = new QuestionMatrixCell();
			// The label starts empty, so a cell without a label element still has an empty label.
			// The formula is set only when its element appears.
			cell.setLabel("");
			
			String elementName = null;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					
					// This name test stands outside the chain below, so it is checked for every
					// start element, as in the numeric parser.
					if (elementName.trim().equals(StringTable.Table.get(182005)))
						cell.setName(readString(seek));
					
					if (elementName.trim().equals(StringTable.Table.get(182020))) {
						
						try {
							// The cell type must be an integer; a bad value stops the import with
							// the line number.
							cell.setMatrixCellType(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182035)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(182065))) {
						
						cell.setBackgroundColor(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(182077))) {
						
						cell.setHelpText(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(182090))) {
						
						try {
							cell.setFieldSize(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(182104)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(181652))) {
						
						// A cell can carry its own dropdown, read by the shared dropdown parser.
						cell.setDropdown(parseDropdown(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(182133))) {
						
						cell.setTextColor(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181478))) {
		
						cell.setDataVar(readString(seek));
		
					} else if (elementName.trim().equals(StringTable.Table.get(182147))) {
						
						String label = readString(seek);
						// A null label, or one that equals the string table entry once trimmed and
						// lower-cased, is stored as empty. Any other label is stored untrimmed, so
						// "  Total " keeps its spaces.
						if ((label != null) && (!label.trim().toLowerCase().equals(StringTable.Table.get(3266))))
							cell.setLabel(label);
						else
							cell.setLabel("");
						
					} else if (elementName.trim().equals(StringTable.Table.get(182157))) {
						
						String formula = readString(seek);
						// The formula follows the same rule as the label: null or matching text
						// becomes empty, and anything else is kept untrimmed.
						if ((formula != null) && (!formula.trim().toLowerCase().equals(StringTable.Table.get(3266)))) {
							cell.setFormula(formula);
						} else {
							cell.setFormula("");
						}
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(182165))) {
						return cell;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(182170));
	}
	
	/**
	 * Builds one matrix group, starting from a group made with four zero arguments and overwriting
	 * fields as their elements appear, until the group end element.
	 */
	private static QuestionMatrixGroup parseMatrixGroup(XMLStreamReader seek) throws DetailedException {
		try {
			QuestionMatrixGroup group = null;
			try {
				// The constructor can throw BusinessException2, which is turned into a
				// DetailedException carrying its message.
				group = new QuestionMatrixGroup(0, 0, 0, 0);
			} catch (BusinessException2 me) {
				throw new DetailedException(StringTable.Table.get(181703)+me.getMessage());
			}
	
			String elementName = null;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					
					if (elementName.trim().equals(StringTable.Table.get(181742))) {
						
						try {
							// A type 5 validator's target id is matched against this parent id,
							// once the group has been added to the matrix.
							group.setParentId(readLong(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(181751)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(181775))) {
						
						group.setGroupName(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181785))) {
						
						group.setHeading(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181798))) {
						
						try {
							// Each of the four bounds is read as an integer, and one that is
							// missing keeps whatever the zero-argument construction gave it.
							group.setStartx(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(181805)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(181827))) {
						
						try {
							group.setStarty(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(181834)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(181856))) {
						
						try {
							group.setEndx(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(181861)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(181881))) {
						
						try {
							group.setEndy(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(181886)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(181906))) {
						
						try {
							group.setGroupType(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(181916)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(181941))) {
						
						group.setBackgroundColor(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181954))) {
					
						// The flag read here is the one set by setRowRotationOn.
						group.setRowRotationOn (readBoolean (seek));
		
					} else if (elementName.trim().equals(StringTable.Table.get(181478))) {
		
						group.setDataVar (readString (seek));
		
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(181968))) {
						return group;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(181974));
	}
	
	/**
	 * Builds a dropdown with its settings and its items, and sets the collected items once the
	 * dropdown end element is reached.
	 */
	private static Dropdown parseDropdown(XMLStreamReader seek) throws DetailedException {
		try {
			Dropdown d = new Dropdown();
			// The label starts empty, so a dropdown without a label element never leaves it unset.
			d.setDropdownLabel("");
			
			// The items are set at the end even when none were read, unlike tag fields in
			// parseQuestion, which are set only when the list is non-empty.
			ArrayList<DropdownItem> items = new ArrayList<DropdownItem>();
			String elementName = null;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					
					if (elementName.trim().equals(StringTable.Table.get(181521))) {
						
						try {
							// The dropdown id is a long; a bad value stops the import with the
							// line number.
							d.setDropdownId(readLong(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(181532)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(181558))) {
						
						d.setDropdownName(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181571))) {
						
						d.setMultipleOn(readBoolean(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181590))) {
						
						d.setSortOn(readBoolean(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181597))) {
						
						try {
							d.setDropdownSize(readInt(seek));
						} catch (NumberFormatException nfe) {
							throw new DetailedException(StringTable.Table.get(181610)+seek.getLocation().getLineNumber()+StringTable.Table.get(1234));
						}
						
					} else if (elementName.trim().equals(StringTable.Table.get(181638))) {
						
						d.setDropdownLabel(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181486))) {
						
						// Items keep document order; each is read whole by parseDropdownItem.
						items.add(parseDropdownItem(seek));
						
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(181652))) {
						d.setDropdownItems(items);
						return d;
					}
				}
			}
		} catch (XMLStreamException e) {
			
			// Only the message of the stream exception is kept here.
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(181665));
	}
		
	/**
	 * Builds one dropdown item. The name element creates the item, and a value element may follow
	 * it. If the item end element comes before any name element, the method returns null.
	 */
	private static DropdownItem parseDropdownItem(XMLStreamReader seek) throws DetailedException {
		try {
			DropdownItem item = null;
			String elementName = null;
			while (seek.hasNext()) {
				int eventType = seek.next();
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					elementName = seek.getLocalName();
					if (elementName.trim().equals(StringTable.Table.get(181411))) {
						
						String s = readString(seek);
						// Both constructor arguments get the same text, so a name of "Yes" with no
						// value element gives an item built from "Yes" and "Yes". A later value
						// element replaces the value through setItemValue.
						item = new DropdownItem(s,s);
						
					} else if (elementName.trim().equals(StringTable.Table.get(181420))) {
						
						// The value can only be set once the item has been created from its name
						if (item == null) {
							throw new DetailedException(StringTable.Table.get(181430));
						}
						// Replaces the value given at construction; the name stays as read.
						item.setItemValue(readString(seek));
						
					} else if (elementName.trim().equals(StringTable.Table.get(181478))) {
		
						item.setDataVar(readString(seek));
		
					}
				} else if (eventType == XMLStreamConstants.END_ELEMENT) {
					if (seek.getLocalName().trim().equals(StringTable.Table.get(181486))) {
						// Returns on the item end element, leaving the dropdown loop to carry on
						// with the next sibling.
						return item;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		// Reached only if the stream ends inside the item.
		throw new DetailedException(StringTable.Table.get(181491));
	}
}
