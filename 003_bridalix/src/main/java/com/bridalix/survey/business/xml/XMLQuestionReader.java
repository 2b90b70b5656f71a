/*
 * Builds one survey question from a StAX stream positioned inside a question element, setting
 * plain fields as their child elements arrive. When a rating, numeric, multiple, dropdown or
 * matrix element appears, the question read so far is wrapped into that subtype, which then
 * replaces it. Every helper pulls events from the one shared reader until it meets its own closing
 * tag and then returns, so the cursor position is the state they share and element order in the
 * XML matters. Malformed numbers, misplaced elements and a missing closing tag all surface as
 * BusinessException, most with the current line number.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.BusinessException2;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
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
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorEssay;
import com.bridalix.survey.business.ValidatorMatrix;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Creates questions
 */
public class XMLQuestionReader extends AbstractXmlReader {

	/**
	 * Logger
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.xml.XMLQuestionReader");

	/**
	 * Creates a question from XML
	 * 
	 * @param survey SurveyProxy object
	 * @param questionNo the question number
	 * @param reader XMLStreamReader for reading the file
	 * @return Question
	 * @throws BusinessException
	 */
	protected static Question createQuestion(SurveyProxy survey, int questionNo, XMLStreamReader reader) throws BusinessException {
		// Element names are compared after trimming, and unknown elements are passed over without
		// error. The questionNo argument is only a starting value: a questionNo element overwrites
		// it, and the current value is what validators and error messages receive.
		try {
			if (log.isDebugEnabled()) {
				log.debug("XMLQuestionReader.createQuestion()  - import question " + questionNo);
			}
			Question q = new Question();
			ArrayList<QuestionTagField> tagFields = new ArrayList<QuestionTagField>();

			QuestionTagField tagField = null;
			// Only start and end tags are acted on. Text, comments and other events fall through
			// the switch, so the loop simply advances past them.
			while (reader.hasNext()) {
				 reader.next();
				 switch(reader.getEventType()) {
					 case XMLStreamConstants.START_ELEMENT:
						 if (reader.hasName()) {
							 String name = reader.getLocalName();
							 // Because questionNo is reassigned here, a validator element that
							 // comes before questionNo in the XML is built with the number passed
							 // in by the caller, not the one in the file.
							 if (name.trim().equals("questionNo")) {
								 try {
									 questionNo = readInt(reader);
									 if (log.isDebugEnabled()) {
										 log.debug("XMLQuestionReader.createQuestion(): questionNo-tag: " + questionNo);
									 }
								 } catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid questionNo (line "+reader.getLocation().getLineNumber()+")");
								 }
							 } else if (name.trim().equals("customId")) {
								 q.setCustomId(readString(reader));
							 } else if (name.trim().equals("questionType")) {
								 try {
									 q.setQuestionType(readInt(reader));
								 } catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid questionType (line "+reader.getLocation().getLineNumber()+")");
								 }
							 } else if (name.trim().equals("questionText")) {
								 q.setQuestionText(readString(reader));
							 } else if (name.trim().equals("rating")) {
								 // The subtype constructors receive the question built so far, and
								 // q is reassigned to the result. Fields set after this point go
								 // onto the subtype object. A validator whose target type is 5
								 // later casts q to QuestionMatrix, so its matrix element must
								 // come first.
								 q = createRating(q, reader);
							 } else if (name.trim().equals("numeric")) {
								 q = createNumeric(q, reader);
							 } else if (name.trim().equals("multiple")) {
								 q = createMultiple(q, reader);
							 } else if (name.trim().equals("dropdown")) {
								 q = createDropdown(q, reader);
							 } else if (name.trim().equals("matrix")) {
								 // Only the matrix reader needs the survey proxy, because the
								 // matrix size, cells and groups are set through the survey rather
								 // than on the question directly.
								 q = createMatrix(survey, q, reader);
							 } else if (name.trim().equals("displayNo")) {
								 q.setDisplayNo(readString(reader));
							 } else if (name.trim().equals("textBefore")) {
								 q.setTextBefore(readString(reader));
							 } else if (name.trim().equals("textAfter")) {
								 q.setTextAfter(readString(reader));
							 } else if (name.trim().equals("questionLayout")) {
								 q.setQuestionLayout(readString(reader));
							 } else if (name.trim().equals("relationKey")) {
								 q.setRandomId(readString(reader));
							 } else if (name.trim().equals("freeTextOn")) {
								 q.setFreeTextOn(readBoolean(reader));
							 } else if (name.trim().equals("freeTextColumns")) {
								 try {
									 q.setFreeTextColumns(readInt(reader));
								 } catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid freeTextColumns (line "+reader.getLocation().getLineNumber()+")");
								 }
							 } else if (name.trim().equals("freeTextRows")) {
								 try {
									 q.setFreeTextRows(readInt(reader));
								 } catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid freeTextRows (line "+reader.getLocation().getLineNumber()+")");
								 }
							 } else if (name.trim().equals("freeTextLabel")) {
								 if (log.isDebugEnabled()) {
									 log.debug("XMLQuestionReader.createQuestion(): getting freetext label");
								 }
								 q.setFreeTextLabel(readString(reader));
							 } else if (name.trim().equals("freeTextMaxLength")) {
								 try {
									 q.setFreeTextMaxLength(readInt(reader));
								 } catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid freeTextMaxLength (line "+reader.getLocation().getLineNumber()+")");
								 }
							 } else if (name.trim().equals("weight")) {
								 try {
									 q.setWeight(readInt(reader));
								 } catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid weight (line "+reader.getLocation().getLineNumber()+")");
								 }
							 } else if (name.trim().equals("uploadType")) {
								 try {
									 q.setUploadType(readInt(reader));
								 } catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid uploadType (line "+reader.getLocation().getLineNumber()+")");
								 }
							 } else if (name.trim().equals("uploadTypes")) {
								 try {
									 // Square brackets are stripped before parsing, so a value
									 // such as "[1,2]" reaches parseUploadTypes as "1,2". A null
									 // value is passed on unchanged.
									 String uploadTypes = readString(reader);
									 if (uploadTypes != null) {
										 uploadTypes = uploadTypes.replace("[", "").replace("]", "");
									 }
									 q.parseUploadTypes(uploadTypes);
								 } catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid uploadType (line "+reader.getLocation().getLineNumber()+")");
								 }
							 } else if (name.trim().equals("uploadFileCountLimit")) {
								 try {
									 q.setUploadFileCountLimit(readInt(reader), true);
								 } catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid weight (line "+reader.getLocation().getLineNumber()+")");
								 }
							 } else if (name.trim().equals("uploadFileInstructions")) {
								 if (log.isDebugEnabled()) {
									 log.debug("XMLQuestionReader.createQuestion(): getting upload instructions text");
								 }
								 q.setUploadFileInstructions(readString(reader), true);
							 } else if (name.trim().equals("answerRotation")) {
								 q.setAnswerRotation(readBoolean(reader));
							 } else if (name.trim().equals("hiddenQuestion")) {
								 q.setHiddenQuestion(readBoolean(reader));
							 } else if (name.trim().equals("tagField")) {
								 // Tag fields are collected into a local list and only attached
								 // when the question closes, so their document order is kept.
								 tagField = readTagField(reader);
								 tagFields.add(tagField);
							 } else if (name.trim().equals("validator")) {
								 // The validator is built against the current q. For matrix
								 // validators this means the groups already read decide how
								 // longTargetIndex is remapped.
								 q.addValidator(createValidator(survey.getSurveyId(), questionNo, q, reader));
							 } else if (name.trim().equals("attribute")) {
								 // An attribute element must contain exactly a name element
								 // followed by a value element. The reader is advanced onto each
								 // of them in that fixed order before its content is read.
								 skipToNextElement(reader);
								 String attrName = readAttributeName(reader);
								 skipToNextElement(reader);
								 String attrVal = readAttributeValue(reader);
								 q.setAttribute(attrName, attrVal);
							 } else if (name.trim().equals("verifyConditions")) {
								 q.setDeleted(readBoolean(reader));
							 } else if (name.trim().equals("isQuestUpToDate")) {
								 q.setIsUpToDate(readBoolean(reader));
							 } else if (name.trim().equals("freeTextDataVar")) {
								 q.setFreeTextDataVar(readString(reader));
							 }							    
						 }
						 break;
					 // Only the closing question tag ends the loop. Closing tags of nested
					 // elements that reach this point are ignored.
					 case XMLStreamConstants.END_ELEMENT:
						 if (reader.getLocalName().trim().equals("question")) {
							 // With no tagField elements the question's tag fields are left
							 // untouched instead of being set to an empty list.
							 if (tagFields.size() > 0) {
								 q.setTagFields(tagFields);
							 }
							 // The question's tag data is adjusted by the repair step before it is
							 // returned, so the caller always receives the repaired object.
							 QuestionTagFixer.repairQuestion(q);
							 return q;
						 }
						 break;
				 }
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			// Stream errors are reported with the question number, the survey id and the full
			// stack trace text.
			throw new BusinessException("XMLStreamException occured importing question "+questionNo+" in survey "+survey.getSurveyId()+":\n"+Utilities.getStackTraceAsString(xe));
		} catch (Exception e) {
			// Any other Exception thrown while parsing is wrapped again with the question number
			// and survey id, and both the original message and its stack trace are kept in the
			// text.
			throw new BusinessException("XMLQuestionReader: error occurred importing question "+questionNo+" in survey "+survey.getSurveyId()+": " + e.getMessage()+" \n" + Utilities.getStackTraceAsString(e));
		}
		// This is reached only when the stream runs out of events before the closing question tag
		// is seen.
		throw new BusinessException("A </question> end tag was missing");
	}

	/**
	 * Creates a question tag field
	 */
	private static QuestionTagField readTagField(XMLStreamReader reader) throws BusinessException {
		// Reads one tagField element into a new QuestionTagField and returns it when the matching
		// closing tag arrives. Elements that are not recognised inside the tag field are ignored.
		try {
			QuestionTagField tagField = new QuestionTagField();
			Dropdown dropdown = null;

			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						if (name.trim().equals("tagFieldType")) {
							try {
								tagField.setTagFieldType(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid tagFieldType (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("tagFieldSize")) {
							try {
								tagField.setFieldSize(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid tagFieldSize (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("dropdownList")) {
							// A nested dropdownList is handed to the shared dropdown reader, which
							// consumes it up to its own closing tag. A second dropdownList element
							// replaces the first.
							dropdown = readDropdownList(reader);
							tagField.setDropdownOptions(dropdown);
						} else if (name.trim().equals("tagId")) {
							tagField.setTagString(readString(reader));
						} else if (name.trim().equals("dataVar")) {
							tagField.setDataVar(readString(reader));
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						// hasName is checked before getLocalName so that only named end events are
						// compared with the tag field's name.
						if (reader.hasName() && reader.getLocalName().trim().equals("tagField")) {
							return tagField;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </tagField> end tag was missing");
	}
	
	/**
	 * Creates a validator for a question
	 */
	private static Validator createValidator(long surveyId, int questionId, Question q, XMLStreamReader reader) throws BusinessException {
		// The first start tag inside a validator must be targetType and the second must be
		// validatorType. Together they pick the Validator subclass and construct it. Every later
		// child element then sets one property on that instance, and validatorAttribute pairs are
		// gathered in a map that is applied when the closing tag arrives.
		try {
			if (log.isDebugEnabled()) {
				log.debug("XMLQuestionReader.createQuestionValidator(): getting validator for question " +
							questionId +", survey: "+surveyId);
			}
			Validator validator = null;
			// Attribute pairs are buffered here rather than set one by one, and the whole map is
			// handed to the validator only at the closing validator tag.
			HashMap attributes = new HashMap();
			// Integer.MIN_VALUE marks a type that has not been read yet. Both values are always
			// assigned before the switch uses them, because a failure to read either one throws
			// first.
			int targetType = Integer.MIN_VALUE;
			int validatorType = Integer.MIN_VALUE;
			
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName()) {
							String name = reader.getLocalName();
							// A null validator means no element has been processed yet, so
							// whatever the first start tag is, it is required to be targetType.
							if (validator == null) {
								try {
									// require throws XMLStreamException when the current event is
									// not a start tag named targetType. That exception, and
									// IllegalArgumentException, are turned into a message that
									// names the element actually found.
									reader.require(XMLStreamReader.START_ELEMENT,null,"targetType");
									targetType = readInt(reader);
								} catch (javax.xml.stream.XMLStreamException xe) {
									throw new BusinessException("Element was <"+name+"> but <targetType> was expected (line "+reader.getLocation().getLineNumber()+")");
								}  catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid targetType (line "+reader.getLocation().getLineNumber()+")");
								} catch (java.lang.IllegalArgumentException iae) {
									throw new BusinessException("Element was <"+name+"> but <targetType> was expected (line "+reader.getLocation().getLineNumber()+")");
								}
								try {
									skipToNextElement(reader);
									name = reader.getLocalName();
									reader.require(XMLStreamReader.START_ELEMENT,null,"validatorType");
									validatorType = readInt(reader);
								} catch (javax.xml.stream.XMLStreamException xe) {
									throw new BusinessException("Element was <"+name+"> but <validatorType> was expected (line "+reader.getLocation().getLineNumber()+")");
								}  catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid validatorType (line "+reader.getLocation().getLineNumber()+")");
								} catch (java.lang.IllegalArgumentException iae) {
									throw new BusinessException("Element was <"+name+"> but <validatorType> was expected (line "+reader.getLocation().getLineNumber()+")");
								}
								// the target type selects the validator class
								switch(targetType) {
									// Example: targetType 4 with validatorType 2 yields a
									// ValidatorRating built with (4, 2). Every class receives both
									// numbers unchanged.
									case 1: 
										validator = new ValidatorNumeric(targetType, validatorType);
										break;
									case 2:
										validator = new ValidatorText(targetType, validatorType);
										break;
									case 3:
										validator = new ValidatorMultiple(targetType, validatorType);
										break;
									case 4:
										validator = new ValidatorRating(targetType, validatorType);
										break;
									case 5:
										validator = new ValidatorMatrix(targetType, validatorType);
										break;
									case 6:
										validator = new ValidatorEssay(targetType, validatorType);
										break;
									case 7:
										validator = new ValidatorDropdown(targetType, validatorType);
										break;
									case 8:
										// Only the plugin validator also receives the survey id
										// and question id, so that it is tied to this question.
										validator = new ValidatorPlugin(targetType, validatorType, 
												surveyId, questionId);
										break;
									default:
										// A target type outside 1 to 8 stops the import of this
										// validator with an error that names the value.
										throw new BusinessException("Invalid validator: unknown target type "+targetType);
								}
							} else if (name.trim().equals("targetIndex1")) {
								try {
									// These setters assume the validator already exists. That
									// holds once targetType and validatorType were read as the
									// first two children.
									validator.setTargetIndex1(readInt(reader));
								} catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid targetIndex1 (line "+reader.getLocation().getLineNumber()+")");
								}
							} else if (name.trim().equals("targetIndex2")) {
								try {
									validator.setTargetIndex2(readInt(reader));
								} catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid targetIndex2 (line "+reader.getLocation().getLineNumber()+")");
								}
							} else if (name.trim().equals("targetIndex3")) {
								try {
									validator.setTargetIndex3(readInt(reader));
								} catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid targetIndex3 (line "+reader.getLocation().getLineNumber()+")");
								}
							} else if (name.trim().equals("targetIndex4")) {
								try {
									validator.setTargetIndex4(readInt(reader));
								} catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid targetIndex4 (line "+reader.getLocation().getLineNumber()+")");
								}
							} else if (name.trim().equals("longTargetIndex")) {
								try {
									long longTargetIndex = readLong(reader);									
									
									// map a parent group key to the id of the group that has it
									if (targetType == 5) {
										QuestionMatrix qm = ((QuestionMatrix)q);
										QuestionMatrixGroup[] groups = qm.getGroups();
										// Example: a group whose parentId is 42 and whose groupId
										// is 7 turns a longTargetIndex of 42 into 7. Keys that are
										// zero or negative are never remapped. The loop keeps
										// scanning after a match, so later groups are compared
										// with the value that has already been mapped.
										for (int i=0; i<groups.length; i++) {
											long parentId = groups[i].getParentId();
											if (parentId > 0 && longTargetIndex > 0) { 
												if (parentId == longTargetIndex) {
													longTargetIndex = groups[i].getGroupId();
												}
											}
										}
									}
									
									// Non-matrix validators, and matrix keys that match no group,
									// are stored exactly as read.
									validator.setLongTargetIndex(longTargetIndex);
								} catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid longTargetIndex (line "+reader.getLocation().getLineNumber()+")");
								}
							} else if (name.trim().equals("targetId")) {
								String targetId = readString(reader);
								// A null or empty targetId leaves the validator's existing target
								// id in place.
								if (!Utilities.isNullOrEmpty(targetId)) {
									validator.setTargetId(targetId);
								}
							} else if (name.trim().equals("longValue1")) {
								try {
									validator.setLongValue1(readLong(reader));
								} catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid longValue1 (line "+reader.getLocation().getLineNumber()+")");
								}
							} else if (name.trim().equals("longValue2")) {
								try {
									validator.setLongValue2(readLong(reader));
								} catch (NumberFormatException nfe) {
									throw new BusinessException("Invalid longValue2 (line "+reader.getLocation().getLineNumber()+")");
								}
							} else if (name.trim().equals("textValue")) {
								validator.setTextValue(readString(reader));
							} else if (name.trim().equals("bigTextValue")) {
							    validator.setBigTextValue(readString(reader));
							} else if (name.trim().equals("doubleValue1")) {
								validator.setDoubleValue1(readDouble(reader));
							} else if (name.trim().equals("doubleValue2")) {
								validator.setDoubleValue2(readDouble(reader));
							} else if (name.trim().equals("description")) {
								validator.setDescription(readString(reader));
							} else if (name.trim().equals("errorMessage")) {
								validator.setErrorMessage(readString(reader));
							} else if (name.trim().equals("validatorAttribute")) {
								// Inside validatorAttribute the name element must come first and
								// the value element second. A mismatch is reported with the name
								// of the element the reader was on.
								String attrName = null;
								String attrValue = null;
								try {
									skipToNextElement(reader);
									reader.require(XMLStreamReader.START_ELEMENT,null,"validatorAttributeName");
									attrName = readString(reader);
								} catch (javax.xml.stream.XMLStreamException xe) {
									throw new BusinessException("Element was <"+name+"> but <validatorAttributeName> was expected (line "+reader.getLocation().getLineNumber()+")");
								}  catch (java.lang.IllegalArgumentException iae) {
									throw new BusinessException("Element was <"+name+"> but <validatorAttributeName> was expected (line "+reader.getLocation().getLineNumber()+")");
								}
								try {
									skipToNextElement(reader);
									name = reader.getLocalName();
									reader.require(XMLStreamReader.START_ELEMENT,null,"validatorAttributeValue");
									attrValue = readString(reader);
								} catch (javax.xml.stream.XMLStreamException xe) {
									throw new BusinessException("Element was <"+name+"> but <validatorAttributeValue> was expected (line "+reader.getLocation().getLineNumber()+")");
								}  catch (java.lang.IllegalArgumentException iae) {
									throw new BusinessException("Element was <"+name+"> but <validatorAttributeValue> was expected (line "+reader.getLocation().getLineNumber()+")");
								}									
								// A repeated attribute name overwrites the earlier value, because
								// HashMap.put replaces existing keys.
								attributes.put(attrName, attrValue);
							}
						}
						break;						    
					case XMLStreamConstants.END_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals("validator")) {
							// The attribute map is always applied at the closing tag, and it is
							// empty when no validatorAttribute appeared.
							validator.setAttributes(attributes);
							if (log.isDebugEnabled()) {
								log.debug("XMLQuestionReader.createQuestionValidator(): getting validator for question " +
											questionId +", survey: "+surveyId+" done.");
							}
							return validator;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		// This is reached when the stream ends inside a validator element.
		throw new BusinessException("A </validator> end tag was missing");
	}
		
	/**
	 * Creates a rating question from XML
	 */
	private static QuestionRating createRating(Question q, XMLStreamReader reader) throws BusinessException {
		// Wraps the question read so far in a QuestionRating and fills in the rating settings
		// until the closing rating tag.
		try {
			QuestionRating qr = new QuestionRating(q);
			
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						if (name.trim().equals("ratingLevels")) {
							try {
								qr.setRatingLevel(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid ratingLevels (line "+reader.getLocation().getLineNumber()+")");
							}
						} if (name.trim().equals("ratingStartLevel")) {
							try {
								qr.setRatingStartLevel(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid ratingStartLevel (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("minText")) {
							qr.setMinText(readString(reader));
						} else if (name.trim().equals("maxText")) {
							qr.setMaxText(readString(reader));
						} else if (name.trim().equals("NALabel")) {
							// The presence of an NALabel element alone switches the N/A option on.
							// Without the element, showNA is left at the QuestionRating default.
							qr.setNALabel(readString(reader));
							qr.setShowNA(true);
						} else if (name.trim().equals("ratingLabels")) {
							qr.setRatingLabelsFromString(readString(reader));
						} else if (name.trim().equals("dataVar")) {
							qr.setDataVar(readString(reader));
						}						    
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.getLocalName().trim().equals("rating")) {
							return qr;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </rating> end tag was missing");
	}

	/**
	 * Creates a numeric question from XML
	 */
	private static QuestionNumeric createNumeric(Question q, XMLStreamReader reader) throws BusinessException {
		// Wraps the question in a QuestionNumeric and reads the numeric type, labels, data
		// variable and field size.
		try {
			QuestionNumeric qn = new QuestionNumeric(q);
			
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						if (name.trim().equals("numericType")) {
							try {
								qn.setNumericType(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid numericType (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("prefixLabel")) {
							qn.setPrefixLabel(readString(reader));
						} else if (name.trim().equals("postfixLabel")) {
							qn.setPostfixLabel(readString(reader));
						} else if (name.trim().equals("dataVar")) {
							qn.setDataVar(readString(reader));
						}
						// fieldSize is checked in a separate if statement. Since the names are
						// distinct, only one of the branches can match a given element.
						if (name.trim().equals("fieldSize")) {
							try {
								qn.setFieldSize(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid fieldSize (line "+reader.getLocation().getLineNumber()+")");
							}
						} 						    
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.getLocalName().trim().equals("numeric")) {
							return qn;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </numeric> end tag was missing");
	}
	
	/**
	 * Creates a multiple choice question from XML
	 */
	private static QuestionMultiple createMultiple(Question q, XMLStreamReader reader) throws BusinessException {
		// Wraps the question in a QuestionMultiple. Each option element is parsed by readOption
		// and appended in document order.
		try {
			QuestionMultiple qm = new QuestionMultiple(q);
			QuestionMultipleOption option = null;
			
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						if (name.trim().equals("multipleOn")) {
							qm.setMultipleOn(readBoolean(reader));
						} else if (name.trim().equals("multipleColumnCount")) {
							try {
								qm.setColumnCount(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid multipleColumnCount (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("otherDataVar")) {
							// The otherDataVar text is stored through setExtraText.
							String otherDataVar = readString(reader);							
							qm.setExtraText(otherDataVar);
						} else if (name.trim().equals("option")) {
							// readOption consumes the whole option element, including its closing
							// tag, before control returns to this loop.
							option = readOption(reader);
							qm.addOption(option);
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.getLocalName().trim().equals("multiple")) {
							return qm;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </multiple> end tag was missing");
	}

	/**
	 * Creates a multiple question option from XML
	 */
	private static QuestionMultipleOption readOption(XMLStreamReader reader) throws BusinessException {
		// Builds a single multiple-choice option from its child elements and returns it at the
		// matching closing option tag.
		try {
			QuestionMultipleOption option = new QuestionMultipleOption();
			
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						if (name.trim().equals("optionText")) {
							String text = readString(reader);							
							option.setText(text);
						} else if (name.trim().equals("layout")) {
							try {
								option.setLayout(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid layout (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("image")) {
							option.setImage(readString(reader));
						} else if (name.trim().equals("imageLayout")) {
							try {
								option.setImageLayout(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid imageLayout (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("hasField")) {
							// The tag field is parsed from the option text held at this moment, so
							// optionText must come before hasField for that text to be used.
							option.setHasField(readBoolean(reader));
							option.setTagField(QuestionTagField.parse(option.getText()));
						} else if (name.trim().equals("dataVar")) {
							option.setDataVar(readString(reader));
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.getLocalName().trim().equals("option")) {
							return option;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </option> end tag was missing");
	}
	
	/**
	 * Creates a dropdown question from XML
	 */
	private static QuestionDropdown createDropdown(Question q, XMLStreamReader reader) throws BusinessException {
		// Wraps the question in a QuestionDropdown. Only a dropdownList child is read, and a later
		// list replaces an earlier one.
		try {
			QuestionDropdown qd = new QuestionDropdown(q);
			Dropdown dropdown = null;

			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						if (name.trim().equals("dropdownList")) {
							// A dropdown without any dropdownList child is returned with the
							// QuestionDropdown's default dropdown.
							dropdown = readDropdownList(reader);
							qd.setDropdown(dropdown);
						}						    
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.getLocalName().trim().equals("dropdown")) {
							return qd;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </dropdown> end tag was missing");
	}
	
	/**
	 * Creates a matrix question from XML
	 */
	private static QuestionMatrix createMatrix(SurveyProxy survey, Question q, XMLStreamReader reader) throws BusinessException {
		// Wraps the question in a QuestionMatrix. The first two children must be the column count
		// and the row count. After them, cells, groups and display options may appear, and each is
		// registered through the survey proxy.
		try {
			QuestionMatrix qm = new QuestionMatrix(q);
			// The flag makes the count check run on only the first start tag. Every later tag is
			// matched by its name instead.
			boolean isCountTagsRead = false;
			int columnCount = Integer.MIN_VALUE;
			int rowCount = Integer.MIN_VALUE;
			
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						// When the counts have not yet been read, the current tag must be
						// matrixColumnCount, and the next element must be matrixRowCount.
						if (!isCountTagsRead) {
							// the matrix column and row counts must come first
							
							try {
								reader.require(XMLStreamReader.START_ELEMENT,null,"matrixColumnCount");
								columnCount = readInt(reader);
							} catch (javax.xml.stream.XMLStreamException xe) {
								throw new BusinessException("Element was <"+name+"> but <matrixColumnCount> was expected (line "+reader.getLocation().getLineNumber()+")");
							}  catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid matrixColumnCount (line "+reader.getLocation().getLineNumber()+")");
							} catch (java.lang.IllegalArgumentException iae) {
								throw new BusinessException("Element was <"+name+"> but <matrixColumnCount> was expected (line "+reader.getLocation().getLineNumber()+")");
							}
							
							try {
								skipToNextElement(reader);
								name = reader.getLocalName();
								reader.require(XMLStreamReader.START_ELEMENT,null,"matrixRowCount");
								rowCount = readInt(reader);
							} catch (javax.xml.stream.XMLStreamException xe) {
								throw new BusinessException("Element was <"+name+"> but <matrixRowCount> was expected (line "+reader.getLocation().getLineNumber()+")");
							}  catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid matrixRowCount (line "+reader.getLocation().getLineNumber()+")");
							} catch (java.lang.IllegalArgumentException iae) {
								throw new BusinessException("Element was <"+name+"> but <matrixRowCount> was expected (line "+reader.getLocation().getLineNumber()+")");
							}
							if (log.isDebugEnabled()) {
								log.debug("XMLQuestionReader.createQuestionMatrix(): row/col counts: "+columnCount+"/"+rowCount);
							}
							// Example: counts of 3 columns and 2 rows call setMatrixSize(qm, 3,
							// 2). The visible rows are then set to 2 as well.
							survey.setMatrixSize(qm, columnCount, rowCount);

							// Every row is visible by default. A later matrixVisibleRowCount
							// element overrides this value.
							survey.setMatrixVisibleRows(qm, rowCount);
							
							isCountTagsRead = true;
						} else if (name.trim().equals("matrixVisibleRowCount")) {
							// This replaces the default of all rows that was set when the counts
							// were read.
							try {
								name = reader.getLocalName();
								survey.setMatrixVisibleRows(qm, readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid matrixRowCount (line "+reader.getLocation().getLineNumber()+")");
							} catch (java.lang.IllegalArgumentException iae) {
								throw new BusinessException("Element was <"+name+"> but <matrixRowCount> was expected (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("matrixShowHiddenRowsLabel")) {
							try {
								name = reader.getLocalName();
								qm.setShowHiddenRowsLabel(readString(reader));
							} catch (java.lang.IllegalArgumentException iae) {
								throw new BusinessException("Element was <"+name+"> but <matrixRowCount> was expected (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("cell")) {
							// create cell and insert into array
							int row = Integer.MIN_VALUE;
							int column  = Integer.MIN_VALUE;
							
							// Each cell must start with columnPosition and then rowPosition. The
							// remaining cell fields are read by readMatrixCell, which continues up
							// to the closing cell tag.
							try {
								skipToNextElement(reader);
								name = reader.getLocalName();
								reader.require(XMLStreamReader.START_ELEMENT,null,"columnPosition");
								column = readInt(reader);
							} catch (javax.xml.stream.XMLStreamException xe) {
								throw new BusinessException("Element was <"+name+"> but <columnPosition> was expected (line "+reader.getLocation().getLineNumber()+")");
							}  catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid columnPosition (line "+reader.getLocation().getLineNumber()+")");
							} catch (java.lang.IllegalArgumentException iae) {
								throw new BusinessException("Element was <"+name+"> but <columnPosition> was expected (line "+reader.getLocation().getLineNumber()+")");
							}
							
							try {
								skipToNextElement(reader);
								name = reader.getLocalName();
								reader.require(XMLStreamReader.START_ELEMENT,null,"rowPosition");
								row = readInt(reader);
							} catch (javax.xml.stream.XMLStreamException xe) {
								throw new BusinessException("Element was <"+name+"> but <rowPosition> was expected (line "+reader.getLocation().getLineNumber()+")");
							}  catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid rowPosition (line "+reader.getLocation().getLineNumber()+")");
							} catch (java.lang.IllegalArgumentException iae) {
								throw new BusinessException("Element was <"+name+"> but <rowPosition> was expected (line "+reader.getLocation().getLineNumber()+")");
							}
							
							// finally create the cell
							QuestionMatrixCell cell = readMatrixCell(reader);
							
							if (log.isDebugEnabled()) {
								log.debug("XMLQuestionReader.createQuestionMatrix(): cell created, col="+column+", row="+row);
							}
							// The position is given to the survey together with the cell, so the
							// cell itself does not hold its coordinates.
							survey.setMatrixCell(qm, cell, column, row);
						} else if (name.trim().equals("group")) {
							// readMatrixGroup returns at the closing group tag, and the group is
							// then handed to the survey for validation.
							QuestionMatrixGroup group = readMatrixGroup(reader);
							if (log.isDebugEnabled()) {
							    log.debug("XMLQuestionReader.createQuestionMatrix(): group created for question: " +
										   group.getGroupName());
							}
							try {
								// A group the survey rejects through BusinessException2 stops the
								// import, and the rejection text is kept in the message.
								survey.setMatrixGroup(qm, group);
							} catch(BusinessException2 bex2) {
								throw new BusinessException("Group was not valid:\n"+bex2.toString());
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						// Nested elements close before this point, so only the matrix's own
						// closing tag returns the question.
						if (reader.getLocalName().trim().equals("matrix")) {
							return qm;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </matrix> end tag was missing");
	}
	
	/**
	 * Creates a matrix cell from XML
	 */
	private static QuestionMatrixCell readMatrixCell(XMLStreamReader reader) throws BusinessException {
		// Reads the remaining fields of a matrix cell. The caller has already consumed the column
		// and row positions, and this method stops at the closing cell tag.
		try {
			QuestionMatrixCell cell = new QuestionMatrixCell();
			// Starts with an empty label so that a cell without a cellLabel element never has a
			// null label.
			cell.setLabel("");
			
			String name = null;
			String fld;
			
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						name = reader.getLocalName();
						if (name.trim().equals("matrixCellName")) {
							if (log.isDebugEnabled()) {
								log.debug("XMLQuestionReader.createQuestionMatrixCell(): reading matrixCellName");
							}
							cell.setName(readString(reader));
						} if (name.trim().equals("matrixCellType")) {
							try {
								cell.setType(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid matrixCellType (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("cellBgColor")) {
							cell.setBackgroundColor(readString(reader));
						} else if (name.trim().equals("cellHelpText")) {
							if (log.isDebugEnabled()) {
								log.debug("XMLQuestionReader.createQuestionMatrixCell(): reading cellHelpText");
							}
							cell.setHelpText(readString(reader));
						} else if (name.trim().equals("cellFieldSize")) {
							try {
								cell.setFieldSize(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid cellFieldSize (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("dropdownList")) {
							Dropdown dropdown = readDropdownList(reader);
							cell.setDropdown(dropdown);
						} else if (name.trim().equals("cellTextColor")) {
							cell.setTextColor(readString(reader));
						} else if (name.trim().equals("dataVar")) {
							cell.setDataVar(readString(reader));
						} else if (name.trim().equals("cellLabel")) { 
							if (log.isDebugEnabled()) {
								log.debug("XMLQuestionReader.createQuestionMatrixCell(): reading cellLabel");
							}
							fld = readString(reader);
							// Null, or the literal text "null" in any case with surrounding
							// spaces, becomes an empty label. For example " NULL " gives "".
							if (fld == null || fld.trim().toLowerCase().equals("null")) {
								cell.setLabel("");
							} else {
								cell.setLabel(fld);
							}
						} else if (name.trim().equals("formula")) {
							fld = readString(reader);
							// The formula follows the same rule as the label, so a "null" text is
							// stored as an empty formula.
							if (fld == null || fld.trim().toLowerCase().equals("null")) {
								cell.setFormula("");
							} else {
								cell.setFormula(fld);
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.getLocalName().trim().equals("cell")) {
							return cell;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </cell> end tag was missing");
	}
	
	/**
	 * Creates a QuestionMatrixGroup object and populates it with
	 * values from XML
	 */
	private static QuestionMatrixGroup readMatrixGroup(XMLStreamReader reader) throws BusinessException {
		// Builds a matrix group from its child elements. The group starts from the constructor
		// values 0, 0, 0, 0, which the XML then overrides.
		try {
			QuestionMatrixGroup group = null;
			try {
				// Construction can fail with BusinessException2, which is rethrown as
				// BusinessException so that callers see a single exception type.
				group = new QuestionMatrixGroup(0, 0, 0, 0);
			} catch(BusinessException2 bex) {
				throw new BusinessException("Could not create QuestionMatrixGroup:\n"+bex.getMessage());
			}
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						if(name.trim().equals("groupKey")) {
							try {
								// The groupKey from the file is stored as the parent id. Matrix
								// validators use this key to find the group's id when remapping
								// longTargetIndex.
								group.setParentId(readLong(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid groupKey (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("groupName")) {
							group.setGroupName(readString(reader));
						} else if (name.trim().equals("groupHeading")) {
							group.setHeading(readString(reader));
						} else if (name.trim().equals("startx")) {
							try {
								group.setStartx(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid startx (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("starty")) {
							try {
								group.setStarty(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid starty (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("endx")) {
							try {
								group.setEndx(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid endx (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("endy")) {
							try {
								group.setEndy(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid endy (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("groupType")) {
							try {
								group.setGroupType(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid groupType (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("groupBgColor")) {
							group.setBackgroundColor(readString(reader));
						} else if (name.trim().equals("rowRotationOn")) {
							group.setRowRotationOn(readBoolean(reader));
						} else if (name.trim().equals("dataVar")) {
							group.setDataVar(readString(reader));
						}						    
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.getLocalName().trim().equals("group")) {
							return group;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </group> end tag was missing");
	}
	
	/**
	 * Creates a dropdown list from XML
	 */
	private static Dropdown readDropdownList(XMLStreamReader reader) throws BusinessException {
		// Reads a dropdown list, shared by tag fields, dropdown questions and matrix cells, and
		// returns it at the closing dropdownList tag.
		try {
			Dropdown dropdown = new Dropdown();
			dropdown.setDropdownLabel(""); // empty label unless the XML gives one
			// Items are gathered here and assigned in a single call at the end, in the order they
			// appear.
			ArrayList items = new ArrayList();
			DropdownItem item = null;
			
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						if (name.trim().equals("dropdownId")) {
							try {
								dropdown.setDropdownId(readLong(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid dropdownId (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("dropdownName")) {
							dropdown.setName(readString(reader));
						} else if (name.trim().equals("dropdownMultipleOn")) {
							dropdown.setMultipleOn(readBoolean(reader));
						} else if (name.trim().equals("sortOn")) {
							dropdown.setSortOn(readBoolean(reader));
						} else if (name.trim().equals("dropdownSize")) {
							try {
								dropdown.setDropdownSize(readInt(reader));
							} catch (NumberFormatException nfe) {
								throw new BusinessException("Invalid dropdownSize (line "+reader.getLocation().getLineNumber()+")");
							}
						} else if (name.trim().equals("dropdownLabel")) {
							dropdown.setDropdownLabel(readString(reader));
						} else if (name.trim().equals("item")) {
							item = readDropdownItem(reader);
							items.add(item);
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.getLocalName().trim().equals("dropdownList")) {
							// The list is set even when it is empty, so a dropdown without item
							// elements ends up with no items.
							dropdown.setItems(items);
							return dropdown;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		throw new BusinessException("A </dropdownlist> end tag was missing");
	}
	
	/**
	 * Creates a dropdown item
	 */
	private static DropdownItem readDropdownItem(XMLStreamReader reader) throws BusinessException {
		// Creates a dropdown item from its name and then applies the optional value and data
		// variable.
		try {
			DropdownItem item = null;
			
			while (reader.hasNext()) {
				reader.next();
				switch(reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String name = reader.getLocalName();
						if (name.trim().equals("itemName")) {
							String fld = readString(reader);
							// The name serves as both constructor arguments, so an item without an
							// itemValue element keeps its name as its value.
							item = new DropdownItem(fld, fld);
						} else if (name.trim().equals("itemValue")) {
							// itemValue needs an existing item to update, so it is rejected when
							// it comes before itemName.
							if (item == null) { 
								throw new BusinessException("Tried to set itemValue before itemName was set.");
							}
							item.setValue(readString(reader));
						} else if (name.trim().equals("dataVar")) {
							item.setDataVar(readString(reader));
						} 						    
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.getLocalName().trim().equals("item")) {
							// When no itemName appeared inside the element, item is still null,
							// and null is what gets returned and added to the list.
							return item;
						}
						break;
				}
			}
		} catch (javax.xml.stream.XMLStreamException xe) {
			throw new BusinessException("XMLStreamException occured:\n"+xe.getMessage());
		}
		// This is reached when the stream ends before the closing item tag.
		throw new BusinessException("A </item> end tag was missing");
	}
}
