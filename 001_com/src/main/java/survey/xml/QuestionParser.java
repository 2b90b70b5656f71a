/*
 * Turns a streamed XML description of one survey question into a Question object, or a
 * type-specific wrapper around it, along with its validators, tag fields, options, dropdowns and
 * matrix layout. parseQuestion is the only entry point: on each child element it either reads a
 * value straight into the question or hands the shared XMLStreamReader to a nested parser, which
 * pulls events up to its own end tag and returns what it built, so the caller's loop resumes just
 * after that element. The question-type parsers return a new object built from the current
 * question, and that object replaces it, so values read afterwards are set on the wrapper. Matrix
 * sizing, cells and groups are not stored on the matrix here but handed to the SurveyProxy.
 * Element order matters in several places: the matrix before a type-5 validator, an option's text
 * before its field flag, a dropdown item's label before its value.
 */
package survey.xml;

import app.strings.StringTable;

import errors.SurveyException;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.BusinessException2;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorEssay;
import com.bridalix.survey.business.ValidatorMatrix;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.xml.AbstractXmlReader;
import com.bridalix.survey.business.xml.QuestionTagFixer;
import com.bridalix.survey.business.TextQuestion;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Streaming (StAX) parser for one question and its nested parts. Every method pulls events until
 * it sees its own closing tag and returns there. If the input ends first, it throws
 * DetailedException, so a truncated document never yields a partly built object.
 */
public class QuestionParser extends AbstractXmlReader {
   /**
    * Shared logger for every parser in the class; its name comes from a StringTable lookup, and
    * only parseQuestion writes to it, once per call.
    */
   private static final Logger LOG = Logger.getLogger(StringTable.get(1698));

   /**
    * Builds a Question from the reader, which must be positioned inside the question element. It
    * returns on the question's closing tag. A number that will not parse becomes an
    * DetailedException carrying the current line number.
    */
   protected static Question parseQuestion(SurveyProxy survey, int sessionId, XMLStreamReader xmlSr) throws DetailedException, AccessDeniedException, SurveyException, BusinessException {
      try {
         // Logs the session id as received; it can still be replaced below by the element that
         // reads into sessionId.
         LOG.debug(StringTable.get(269492) + sessionId);
         // Starts as a plain Question; the essay, text, options, dropdown and matrix branches
         // replace it with a wrapper built from it.
         Question question = new Question();
         // Tag fields are gathered here and attached only at the closing tag, so they end up on
         // whatever object question points to then, even if a type-specific element came after
         // them.
         ArrayList<QuestionTagField> tagFieldList = new ArrayList<QuestionTagField>();
         
         // Holds the local name of the latest start or end element; it is reassigned on every
         // named event, so it never carries over a stale match.
         String currentTag = null;
         while(xmlSr.hasNext()) {
            // Each turn advances exactly one event; text, comments and other event kinds match no
            // case in the switch and are passed over.
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:
                  if (xmlSr.hasName()) {
                     currentTag = xmlSr.getLocalName();
                     // look for each data tag 
                     if (currentTag.trim().equals(StringTable.get(269513))) {
                        try {
                           // Overwrites the sessionId parameter. Only validators parsed after this
                           // element see the new value, because parseValidator receives sessionId
                           // at the moment it is called.
                           sessionId = readInt(xmlSr);
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269524) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(102818))) {
                        question.setCustomId(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269550))) {
                        try {
                           question.setQuestionType(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269563) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269591))) {
                        question.setQuestionText(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(268735))) {
                        // Replaces question with the QuestionRating built from it; every setter
                        // and validator that follows in this loop acts on that object, and the
                        // earlier reference is no longer used here.
                        question = parseEssay(question, xmlSr); 
                     } else if (currentTag.trim().equals(StringTable.get(268629))) {
                        // Same swap as above, producing a TextQuestion.
                        question = parseText(question, xmlSr); 
                     } else if (currentTag.trim().equals(StringTable.get(268487))) {
                        // Same swap, producing a QuestionMultiple with its options.
                        question = parseOptions(question, xmlSr); 
                     } else if (currentTag.trim().equals(StringTable.get(268245))) {
                        // Same swap, producing a QuestionDropdown.
                        question = parseDropdownRef(question, xmlSr); 
                     } else if (currentTag.trim().equals(StringTable.get(268206))) {
                        // parseMatrix also takes survey, because the grid size, cells and groups
                        // are stored through it; the access and business exceptions it may throw
                        // pass straight out of this method.
                        question = parseMatrix(survey, question, xmlSr);                         
                     } else if (currentTag.trim().equals(StringTable.get(269604))) {
                        question.setDisplayNo(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269614))) {
                        question.setTextBefore(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269625))) {
                        question.setTextAfter(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269635))) {
                        question.setQuestionLayout(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269650))) {
                        question.setRandomId(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269662))) {
                        question.setFreeTextOn(readBoolean(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269673))) {
                        try {
                           question.setFreeTextColumns(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269689) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269720))) {
                        try {
                           question.setFreeTextRows(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269733) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269761))) {
                        question.setFreeTextLabel(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269775))) {
                        try {
                           question.setFreeTextMaxLength(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269793) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(143916))) {
                        try {
                           question.setWeight(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269826) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269848))) {
                        try {
                           question.setUploadType(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269859) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269885))) {
                        question.setRequired(readBoolean(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269449))) {
                        // Each tag-field element appends one entry, so repeated elements are all
                        // kept, in document order.
                        tagFieldList.add(parseTagField(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269316))) {
                        // The validator gets the survey id, the current sessionId and the question
                        // as built so far; a type-5 validator reads the matrix groups from it.
                        Validator validator = parseValidator(survey.getSurveyId(), sessionId, question, xmlSr);
                        // Validators are added one per element, in document order.
                        question.addValidator(validator);
                     } else if (currentTag.trim().equals(StringTable.get(143948))) {
                        question.setDeleted(readBoolean(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269900))) {
                        question.setIsUpToDate(readBoolean(xmlSr));
                     }
                     break;
                  }
                  // a start event without a name goes on to the end-tag check
               case XMLStreamConstants.END_ELEMENT:
                  // Only the question's own end tag ends the loop; end tags of data elements and
                  // of ignored children just break.
                  currentTag = xmlSr.getLocalName();
                  if (currentTag.trim().equals(StringTable.get(267081))) {
                     // setTagFields is called only when at least one tag field was parsed; with
                     // none, the question's tag fields are left as they were.
                     if (tagFieldList.size() > 0)
                        question.setTagFields(tagFieldList);
                     // Every question returned goes through repairQuestion after the tag fields
                     // are attached, so the repair sees them.
                     QuestionTagFixer.repairQuestion(question);
                     return question;
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         // Unlike the nested parsers, which keep only the exception message, this wraps the full
         // stack trace text into the DetailedException.
         throw new DetailedException(StringTable.get(267139) + Utilities.getStackTraceAsString(e));
      }

      throw new DetailedException(StringTable.get(269916));
   }
   
   /**
    * Reads one tag-field element into a new QuestionTagField and returns at its matching end tag;
    * parseQuestion collects the results into its list. Unlike parseQuestion, the start case reads
    * the local name without a hasName check.
    */
   private static QuestionTagField parseTagField(XMLStreamReader xmlSr) throws DetailedException {
      try {
         QuestionTagField tagField = new QuestionTagField();
         
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:
                  currentTag = xmlSr.getLocalName();
                  // look for each data tag 
                  if (currentTag.trim().equals(StringTable.get(269361))) {
                     try {
                        // The type and size children are parsed as ints; a value readInt rejects
                        // becomes a DetailedException with the current line number.
                        tagField.setTagFieldType(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(269374) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(269402))) {
                     try {
                        tagField.setFieldSize(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(269415) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267442))) {
                     // parseDropdown consumes the whole dropdown subtree up to its end tag, so the
                     // names inside it are never compared against this method's tags.
                     tagField.setDropdownOptions(parseDropdown(xmlSr)); 
                  } else if (currentTag.trim().equals(StringTable.get(269443))) {
                     tagField.setTagString(readText(xmlSr));
                  }
                  break;

               case XMLStreamConstants.END_ELEMENT:
                  if (xmlSr.hasName()) {
                     currentTag = xmlSr.getLocalName();
                     // End tags of the data children don't match and only break, so the loop runs
                     // on until the tag field's own end tag.
                     if (currentTag.trim().equals(StringTable.get(269449))) {
                        return tagField;
                     }
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(269458));
   }
   
   /**
    * Builds one Validator. The first named child must be the type element and the next start
    * element the format element; together they choose the concrete class, and each later child
    * sets one property on it. parseQuestion passes the survey id as sessionId and its own session
    * id as sessionId0, and only the type-8 plugin validator receives these two.
    */
   private static Validator parseValidator(long sessionId, int sessionId0, Question question, XMLStreamReader xmlSr) throws DetailedException {
      try {
         Validator validator = null;
         // Error-translation pairs collected across the whole validator element and attached in
         // one call at the end tag; a repeated title replaces the earlier text, as HashMap.put
         // keeps the last value.
         HashMap<String, String> translations = new HashMap<String, String>();
         // MIN_VALUE marks a value not yet read; a validator is only constructed after both type
         // and format have been read, because a failed read throws first.
         int type = Integer.MIN_VALUE;
         int format = Integer.MIN_VALUE;
         
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:
                  if (xmlSr.hasName()) {
                     currentTag = xmlSr.getLocalName();
                     
                     // the first two elements give the validator's type and format
                     if (validator == null) {
                        // validator is null only until the first named start element, so this
                        // branch runs once per validator. require checks that this very element is
                        // the type element; a different name raises XMLStreamException, reported
                        // with the tag actually found, the expected name and the line number.
                        try {
                           xmlSr.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(268774));
                           type = readInt(xmlSr);
                        } catch (XMLStreamException e) {
                           throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268774) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(268785) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        } catch (IllegalArgumentException e) {
                           throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268774) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        }                        
                        
                        try {
                           // After skipToNextElement, require demands that the current event is a
                           // start element named as the format entry, so any other element placed
                           // between type and format is rejected here.
                           skipToNextElement(xmlSr);
                           currentTag = xmlSr.getLocalName();
                           xmlSr.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(268811));
                           format = readInt(xmlSr); 
                        } catch (XMLStreamException e) {
                           throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268811) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(268825) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        } catch (IllegalArgumentException e) {
                           throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268811) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        }                        

                        // Type codes 1 to 8 each pick one Validator class, which receives the type
                        // and format; for example type 3 with format 2 gives new
                        // ValidatorMultiple(3, 2). Any other code, such as 0 or 9, throws with the
                        // code appended to the message.
                        switch (type) {
                        case 1:
                           validator = new ValidatorNumeric(type, format);
                           break;
                        case 2:
                           validator = new ValidatorText(type, format);
                           break;
                        case 3:
                           validator = new ValidatorMultiple(type, format);
                           break;
                        case 4:
                           validator = new ValidatorRating(type, format);
                           break;
                        case 5:
                           validator = new ValidatorMatrix(type, format);
                           break;
                        case 6:
                           validator = new ValidatorEssay(type, format);
                           break;
                        case 7:
                           validator = new ValidatorDropdown(type, format);
                           break;
                        case 8:
                           validator = new ValidatorPlugin(type, format, sessionId, sessionId0);
                           break;
                        default:
                           throw new DetailedException(StringTable.get(268854) + type); 
                        }
                        
                     } else if (currentTag.trim().equals(StringTable.get(268894))) {
                        // Reached only after the type branch has built the validator, so validator
                        // is already set for each setter from here down.
                        try {
                           validator.setTargetIndex1(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(268907) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(268935))) {
                        try {
                           validator.setTargetIndex2(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(268948) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(268976))) {
                        try {
                           validator.setTargetIndex3(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(268989) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269017))) {
                        try {
                           validator.setTargetIndex4(readInt(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269030) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269058))) {
                        try {
                           // Read as a long; for every type other than 5 it is stored as read.
                           long start = readLong(xmlSr);
                           // For type 5 the range start is treated as a matrix group key and
                           // mapped to the stored group id. The question must already be a
                           // QuestionMatrix by now, so the matrix element has to come before the
                           // validator element. Otherwise the cast throws ClassCastException,
                           // which no clause here catches.
                           if (type == 5) {
                              // a group key read from the XML is mapped to the id of the
                              // matrix group with the same key that was already parsed
                              QuestionMatrix mq = (QuestionMatrix)question;
                              QuestionMatrixGroup[] groups = mq.getGroups();
                              // Every group is checked and start changes inside the loop, so the
                              // last match wins, and a later group whose key equals an id already
                              // mapped maps it again: groups (key 12, id 40) then (key 40, id 55)
                              // turn 12 into 55. A start or key of 0 or less never matches, so
                              // such a start is stored as read.
                              for (int i=0; i< groups.length; i++) {
                                 long gKey = groups[i].getParentId();
                                 if ((gKey > 0) && (start > 0) &&  (gKey == start)) {
                                    start = groups[i].getGroupId();
                                 }
                              }
                           }
                           validator.setLongTargetIndex(start);
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269074) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269105))) {
                        // Only non-empty text calls setTargetId; an empty or missing value leaves
                        // the validator's target id untouched.
                        String datefmt = readText(xmlSr);
                        if (!Utilities.isNullOrEmpty(datefmt)) {
                           validator.setTargetId(datefmt);
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269114))) {
                        try {
                           // The two long values are read the same way as the indexes, and a value
                           // readLong rejects is reported with the line number.
                           validator.setLongValue1(readLong(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269125) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269151))) {
                        try {
                           validator.setLongValue2(readLong(xmlSr));
                        } catch (NumberFormatException e) {
                           throw new DetailedException(StringTable.get(269162) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                        }
                     } else if (currentTag.trim().equals(StringTable.get(269188))) {
                        // Text, big text, the two doubles, description and error message are plain
                        // reads with no handling of their own.
                        validator.setTextValue(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269198))) {
                        validator.setBigTextValue(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269211))) {
                        validator.setDoubleValue1(readDouble(xmlSr));                     
                     } else if (currentTag.trim().equals(StringTable.get(269224))) {
                        validator.setDoubleValue2(readDouble(xmlSr)); 
                     } else if (currentTag.trim().equals(StringTable.get(151284))) {
                        validator.setDescription(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269237))) {
                        validator.setErrorMessage(readText(xmlSr));
                     } else if (currentTag.trim().equals(StringTable.get(269250))) {
                        // An error-translation element holds a title element followed directly by
                        // a text element; both are required in that order and stored as one pair.
                        String errorTitle = null;
                        String errorText = null;
                        try {
                           // skipToNextElement moves off the translation start onto its first
                           // child, which require then insists is the title element.
                           skipToNextElement(xmlSr);
                           xmlSr.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(269269)); 
                           errorTitle = readText(xmlSr); 
                        } catch (XMLStreamException e) {
                           throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(269269) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        } catch (IllegalArgumentException e) {
                           throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(269269) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        }
                        
                        try {
                           // The text must be the very next start element after the title; any
                           // other name is reported as a mismatch naming the found tag.
                           skipToNextElement(xmlSr);
                           currentTag = xmlSr.getLocalName();
                           xmlSr.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(269292)); 
                           errorText = readText(xmlSr);                      
                        } catch (XMLStreamException e) {
                           throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(269292) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        } catch (IllegalArgumentException e) {
                           throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(269292) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                        }
                        
                        // Keyed by title: two translations with title A keep only the text of the
                        // second.
                        translations.put(errorTitle, errorText);
                        
                     }
                     break;
                  }
                  // a start event without a name goes on to the end-tag check
               case XMLStreamConstants.END_ELEMENT:
                  if (xmlSr.hasName()) {
                     currentTag = xmlSr.getLocalName();
                     if (currentTag.trim().equals(StringTable.get(269316))) {                        
                        // setAttributes is called even when no translation was read, with an empty
                        // map, before the validator goes back to parseQuestion.
                        validator.setAttributes(translations);
                        return validator;
                     }
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(269326));
   }

   /**
    * Wraps the question in a QuestionRating and fills its rating level, minimum and maximum texts
    * and NA label from child elements, returning at the end tag that triggered this call.
    */
   private static QuestionRating parseEssay(Question question, XMLStreamReader xmlSr) throws DetailedException {
      try {
         QuestionRating essay = new QuestionRating(question);
         
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:
                  currentTag = xmlSr.getLocalName();
                  // look for each data tag 
                  if (currentTag.trim().equals(StringTable.get(268670))) {
                     try {
                        // A rating level that readInt rejects becomes a DetailedException with the
                        // current line number.
                        essay.setRatingLevel(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268683) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(268711))) {
                     essay.setMinText(readText(xmlSr)); 
                  } else if (currentTag.trim().equals(StringTable.get(268719))) {
                     essay.setMaxText(readText(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(268727))) {
                     // The presence of the NA-label element alone turns showNA on; without it
                     // setShowNA is never called here.
                     essay.setNALabel(readText(xmlSr));
                     essay.setShowNA(true);
                  }
                  break;

               case XMLStreamConstants.END_ELEMENT:
                  // Returns on the same element name that parseQuestion matched to call this
                  // method, so the caller resumes after it.
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(268735))) {
                     return essay;
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(268742));
   }

   /**
    * Wraps the question in a TextQuestion and reads its line type, primary and secondary texts and
    * maximum length from child elements until the matching end tag.
    */
   private static TextQuestion parseText(Question question, XMLStreamReader xmlSr) throws DetailedException {
      try {
         TextQuestion text = new TextQuestion(question);
         
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:
                  currentTag = xmlSr.getLocalName();
                  
                  // look for each data tag 
                  if (currentTag.trim().equals(StringTable.get(268530))) {
                     try {
                        text.setLineType(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268542) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(268569))) {
                     text.setPrimaryText(readText(xmlSr)); 
                  } else if (currentTag.trim().equals(StringTable.get(268581))) {
                     text.setSecondaryText(readText(xmlSr));
                  }
                 
                  // Checked on its own rather than in the else-if chain above, so it is tested
                  // even when an earlier branch has already handled the element.
                  if (currentTag.trim().equals(StringTable.get(268594))) {
                     try {
                        text.setMaxLength(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268604) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } 
                  break;

               case XMLStreamConstants.END_ELEMENT:
                  // Ends on the text-question end tag; the end tags of the children only break.
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(268629))) {
                     return text;
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(268637));
   }

   /**
    * Wraps the question in a QuestionMultiple; each option element is parsed by parseOption and
    * appended through addOption, so options keep document order.
    */
   private static QuestionMultiple parseOptions(Question question, XMLStreamReader xmlSr) throws DetailedException {
      try {
         QuestionMultiple options = new QuestionMultiple(question);
         
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:
                  currentTag = xmlSr.getLocalName();
                  // look for each data tag 
                  if (currentTag.trim().equals(StringTable.get(268421))) {
                     // The multiple flag and the column count are single values; a repeated
                     // element sets them again.
                     options.setMultipleOn(readBoolean(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(268432))) {
                     try {
                        options.setColumnCount(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268452) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }           
                  } else if (currentTag.trim().equals(StringTable.get(268382))) {
                     // parseOption returns at the option's end tag, so the option's inner names
                     // never reach this loop.
                     options.addOption(parseOption(xmlSr));
                  }
                  break;

               case XMLStreamConstants.END_ELEMENT:
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(268487))) {
                     return options;
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(268496));
   }

   /**
    * Fills one QuestionMultipleOption from its child elements and returns it at the option end
    * tag.
    */
   private static QuestionMultipleOption parseOption(XMLStreamReader xmlSr) throws DetailedException {
      try {
         QuestionMultipleOption myquestionopt = new QuestionMultipleOption();
         
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:
                  currentTag = xmlSr.getLocalName();
                  // look for each data tag 
                  if (currentTag.trim().equals(StringTable.get(268288))) {
                     myquestionopt.setText(readText(xmlSr));
                  }  else if (currentTag.trim().equals(StringTable.get(268299))) {
                     try {                     
                        // Layout and image layout are ints; a value readInt rejects is reported
                        // with the current line number.
                        myquestionopt.setLayout(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268306) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(268328))) {
                     myquestionopt.setImage(readText(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(268334))) {
                     try {
                        myquestionopt.setImageLayout(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268346) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(268373))) {
                     myquestionopt.setHasField(readBoolean(xmlSr));
                     // The tag field is parsed from the option text as it stands when this element
                     // is read, whatever value the flag holds, so the text element must come
                     // first; a later text element changes the text but not the parsed tag field.
                     myquestionopt.setTagField(QuestionTagField.parse(myquestionopt.getText()));
                  }
                  break;

               case XMLStreamConstants.END_ELEMENT:
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(268382))) {
                     return myquestionopt;
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(268389));
   }

   /**
    * Wraps the question in a QuestionDropdown; only dropdown children are read and any other child
    * is passed over.
    */
   private static QuestionDropdown parseDropdownRef(Question question, XMLStreamReader xmlSr) throws DetailedException  {
      // start with QuestionDropdown
      
      try {
         QuestionDropdown dropdownQuestion = new QuestionDropdown(question);
         
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:   
                  currentTag = xmlSr.getLocalName();
                  if (currentTag.trim().equals(StringTable.get(267442))) {
                     // Each dropdown child calls setDropdown again with a freshly parsed Dropdown.
                     dropdownQuestion.setDropdown(parseDropdown(xmlSr));
                  } 
                  break;
               case XMLStreamConstants.END_ELEMENT:
                  // Returns on the dropdown-question end tag, which parseDropdown never consumes
                  // because it stops at its own, differently matched end tag.
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(268245))) {
                     return dropdownQuestion;
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(268254));
   }

   /**
    * Wraps the question in a QuestionMatrix; the grid size, each cell and each group are passed to
    * survey, which stores them against this matrix.
    */
   private static QuestionMatrix parseMatrix(SurveyProxy survey, Question question, XMLStreamReader xmlSr) throws DetailedException, AccessDeniedException, SurveyException, BusinessException {
      // start off with a QuestionMatrix
      
      try {
         QuestionMatrix matrix = new QuestionMatrix(question);
         
         // pass is 0 until the first child start element has been taken as the column and row
         // pair; afterwards it stays 1 and the column and row elements are no longer required.
         int pass = 0;
         int col = Integer.MIN_VALUE;
         int row = Integer.MIN_VALUE;
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:   
                  currentTag = xmlSr.getLocalName();
                  // the first two elements set up the grid
                  if (pass==0) {
                     try {
                        xmlSr.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(267960));
                        col = readInt(xmlSr);
                     } catch (XMLStreamException e) {
                        throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(267960) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268022) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }                        catch (IllegalArgumentException e) {
                        throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(267960) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                     } 
                     
                     try {
                        skipToNextElement(xmlSr);
                        currentTag = xmlSr.getLocalName();
                        xmlSr.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(268055)); 
                        row = readInt(xmlSr);
                     } catch (XMLStreamException e) {
                        throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268055) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268070) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     } catch (IllegalArgumentException e) {
                        throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268055) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                     } 
                     // Sizing happens before any cell or group is processed, since those branches
                     // are reachable only once pass is 1. Columns 3 and rows 2 give
                     // setMatrixSize(matrix, 3, 2), column count first.
                     survey.setMatrixSize(matrix, col, row);                 
                     pass = 1;
                     
                  } else if (currentTag.trim().equals(StringTable.get(267925))) {
                     int r = Integer.MIN_VALUE;
                     int c = Integer.MIN_VALUE;
 
                     try {
                        skipToNextElement(xmlSr);
                        currentTag = xmlSr.getLocalName();
                        xmlSr.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(268100));
                        r = readInt(xmlSr);
                     } catch (XMLStreamException e) {
                        throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268100) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268115) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     } catch (IllegalArgumentException e) {
                        throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268100) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                     }                        

                     try {
                        skipToNextElement(xmlSr);
                        currentTag = xmlSr.getLocalName();
                        xmlSr.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(268145));
                        c = readInt(xmlSr);
                     } catch (XMLStreamException e) {
                        throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268145) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(268157) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     } catch (IllegalArgumentException e) {
                        throw new DetailedException(StringTable.get(267978)+ currentTag + StringTable.get(267992) + StringTable.get(268145) + StringTable.get(268000) + xmlSr.getLocation().getLineNumber() + StringTable.get(325));
                     }                   
                     
                     QuestionMatrixCell matrixcell = parseMatrixCell(xmlSr);
                     // Row comes before column here, the reverse of setMatrixSize; row 1 and
                     // column 2 give setMatrixCell(matrix, cell, 1, 2).
                     survey.setMatrixCell(matrix, matrixcell, r, c); 
                     
                  } else if (currentTag.trim().equals(StringTable.get(267744))) {
                     // The group is fully parsed first, then stored through survey; a
                     // BusinessException2 from storing becomes a DetailedException carrying its
                     // toString text.
                     QuestionMatrixGroup location = parseMatrixGroup(xmlSr);
                     try { 
                        survey.setMatrixGroup(matrix, location); 
                     } catch (BusinessException2 e) {
                        throw new DetailedException(StringTable.get(268184) + e.toString());
                     }
                  }
                  break;

               case XMLStreamConstants.END_ELEMENT:
                  // Returns only on the matrix end tag; cell and group end tags are consumed by
                  // their own parsers.
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(268206))) {
                     return matrix;
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(268213));
 
   }
   
   /**
    * Fills one QuestionMatrixCell from the children that follow the row and column elements,
    * returning at the cell end tag; the label starts as an empty string, so a cell without a label
    * element still has one.
    */
   private static QuestionMatrixCell parseMatrixCell(XMLStreamReader xmlSr) throws DetailedException  {
      // fill in matrix cell
      
      try {
         QuestionMatrixCell questionMatrixCell = new QuestionMatrixCell();
         questionMatrixCell.setLabel("");
         
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:   
                  currentTag = xmlSr.getLocalName();
                  // The name check stands apart from the chain below, so a name element is also
                  // tested against each later branch.
                  if (currentTag.trim().equals(StringTable.get(267781))) {
                     questionMatrixCell.setName(readText(xmlSr));
                  } 
                        
                  if (currentTag.trim().equals(StringTable.get(267796))) {
                     try {
                        questionMatrixCell.setType(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267811) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267841))) {
                     questionMatrixCell.setBackgroundColor(readText(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(267853))) {
                     try {
                        questionMatrixCell.setFieldSize(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267867) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267442))) {
                     // parseDropdown consumes the cell's dropdown subtree, so its inner elements
                     // are not mistaken for cell fields.
                     questionMatrixCell.setDropdown(parseDropdown(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(267896))) {
                     questionMatrixCell.setTextColor(readText(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(267910))) {
                     String label = readText(xmlSr); 
                     // A null label, or one that equals entry 267920 after trimming and
                     // lowercasing, becomes an empty string, so any casing or surrounding spaces
                     // of that entry's text still clear the label.
                     if (label != null && !(label.trim().toLowerCase().equals(StringTable.get(267920)))) {
                        questionMatrixCell.setLabel(label); 
                     } else {
                        questionMatrixCell.setLabel("");
                     }
                  } 
                  break;
               case XMLStreamConstants.END_ELEMENT:
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(267925))) {
                     return questionMatrixCell; 
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(267930));
   }
   
   /**
    * Starts from QuestionMatrixGroup(0, 0, 0, 0) and overrides fields as child elements appear,
    * returning at the group end tag.
    */
   private static QuestionMatrixGroup parseMatrixGroup(XMLStreamReader xmlSr) throws DetailedException  {
      // fill in matrix group
      
      try {
         QuestionMatrixGroup questionMatrixGroup = null;
         try { 
            questionMatrixGroup = new QuestionMatrixGroup(0, 0, 0, 0);
         } catch (BusinessException2 e ) {
            // A failure to build the starting group is reported with the BusinessException2
            // message.
            throw new DetailedException(StringTable.get(267493) + e.getMessage());
         }
            
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:   
                  currentTag = xmlSr.getLocalName();
                  if (currentTag.trim().equals(StringTable.get(267532))) {
                     try {
                        // This key is what a type-5 validator's range start is matched against in
                        // parseValidator, where a matching group's id replaces the start.
                        questionMatrixGroup.setParentId(readLong(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267541) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267565))) {
                     questionMatrixGroup.setGroupName(readText(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(267575))) {
                     questionMatrixGroup.setHeading(readText(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(267588))) {
                     try {
                        // The four coordinates and the group type are ints; a value readInt
                        // rejects is reported with the current line number.
                        questionMatrixGroup.setStartx(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267595) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267617))) {
                     try {
                        questionMatrixGroup.setStarty(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267624) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267646))) {
                     try {
                        questionMatrixGroup.setEndx(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267651) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267671))) {
                     try {
                        questionMatrixGroup.setEndy(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267676) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267696))) {
                     try {
                        questionMatrixGroup.setGroupType(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267706) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267731))) {
                     questionMatrixGroup.setBackgroundColor(readText(xmlSr));
                  } 
    
                  break;
               case XMLStreamConstants.END_ELEMENT:
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(267744))) {
                     return questionMatrixGroup; 
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(267750));
   }

   /**
    * Parses a Dropdown structure
    * @throws DetailedException
    */
   private static Dropdown parseDropdown(XMLStreamReader xmlSr) throws DetailedException  {
      // Children are read in any order until the dropdown end tag; fields without an element keep
      // their defaults.
      try {
         Dropdown dropdown = new Dropdown(); 
         // The label starts empty, so a dropdown without a label element still has an empty label.
         dropdown.setDropdownLabel("");
         
         // Items are collected and set in one call at the end tag, so a dropdown without item
         // elements gets an empty list.
         ArrayList<DropdownItem> items = new ArrayList<DropdownItem>();
         
         String currentTag = null;
         
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:
                  currentTag = xmlSr.getLocalName();
                  // look for each data tag 
                  if (currentTag.trim().equals(StringTable.get(267311))) {
                     try {
                        // The dropdown id is read as a long; a value readLong rejects is reported
                        // with the line number.
                        dropdown.setDropdownId(readLong(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267322) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267348))) {
                     dropdown.setName(readText(xmlSr));       
                  } else if (currentTag.trim().equals(StringTable.get(267361))) {
                     dropdown.setMultipleOn(readBoolean(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(267380))) {
                     dropdown.setSortOn(readBoolean(xmlSr));
                  } else if (currentTag.trim().equals(StringTable.get(267387))) {
                     try {
                        dropdown.setDropdownSize(readInt(xmlSr));
                     } catch (NumberFormatException e) {
                        throw new DetailedException(StringTable.get(267400) + xmlSr.getLocation().getLineNumber() + StringTable.get(325)); 
                     }
                  } else if (currentTag.trim().equals(StringTable.get(267428))) {
                     dropdown.setDropdownLabel(readText(xmlSr));  
                  } else if (currentTag.trim().equals(StringTable.get(267276))) {// new dropdown item   
                     // parseDropdownItem returns at the item end tag, so each item element adds
                     // exactly one entry, in document order.
                     items.add(parseDropdownItem(xmlSr));
                  } 
                  break;
               case XMLStreamConstants.END_ELEMENT:
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(267442))) {   
                     dropdown.setItems(items);
                     return dropdown;
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(267455));
   }

   /**
    * Reads one dropdown item; the label element creates the item and a value element may then
    * replace its value, and the item is returned at the item end tag.
    */
   private static DropdownItem parseDropdownItem(XMLStreamReader xmlSr) throws DetailedException {
      try {
         // Stays null until a label element is read; an item with neither label nor value is
         // returned as null, and parseDropdown adds that null to its list.
         DropdownItem dropdownItem = null;
         
         String currentTag = null;
         while(xmlSr.hasNext()) {
            xmlSr.next();

            switch(xmlSr.getEventType()) {
               case XMLStreamConstants.START_ELEMENT:
                  currentTag = xmlSr.getLocalName();
                  // look for each data tag
                  if (currentTag.trim().equals(StringTable.get(267209))) {
                     String label = readText(xmlSr);
                     // The label text is passed as both constructor arguments; a second label
                     // element builds a new item and drops any value set before it.
                     dropdownItem = new DropdownItem(label, label);
                  } else if (currentTag.trim().equals(StringTable.get(267218))) {
                     if (dropdownItem == null) {
                        // A value element that comes before any label has no item to set and is
                        // rejected.
                        throw new DetailedException(StringTable.get(267228));
                     }
                     dropdownItem.setValue(readText(xmlSr));
                  } 
                  break;
               case XMLStreamConstants.END_ELEMENT:
                  if (xmlSr.getLocalName().trim().equals(StringTable.get(267276))) {
                     return dropdownItem;
                  }
                  break;
            } // end switch event type
         }
      } catch (XMLStreamException e) {
         throw new DetailedException(StringTable.get(267139) + e.getMessage());
      }

      throw new DetailedException(StringTable.get(267281));
   }
}
