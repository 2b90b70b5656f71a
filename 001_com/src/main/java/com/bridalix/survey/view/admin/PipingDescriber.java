/*
 * Builds localized, human-readable text blocks that describe a piping setting or a choice
 * condition for the admin views. describePiping writes a common header (source name and kind) and
 * then lines chosen by the source type, calling describeQuestion to say which part of a source
 * question is piped. describeCondition builds a similar block for a Choice. Every line has the
 * form label, separator, value: fixed fragments come from StringTable and labels from
 * Utilities.getString in the caller's locale. Small switch helpers map integer codes to labels,
 * and any unknown code gets one shared fallback label. All methods are static and keep no state.
 */
package com.bridalix.survey.view.admin;

import errors.SurveyException;

import strings.StringTable;

import app.notify.Choice;

import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

public class PipingDescriber {
  private static final Logger LOG = Logger.getLogger(StringTable.get(244419));

  /**
   * Null or empty values are replaced by a localized placeholder, the same one used for an empty
   * fallback in source type 4, so blank fields never leave an empty value after a label.
   */
  protected static String valueOrDefault(String value, String locale) {
    if (Utilities.isNullOrEmpty(value)) {
      return Utilities.getString(StringTable.get(392367), locale);
    }
    return value;
  }

  /**
   * Codes 1 to 4 must stay in step with the cases in describePiping; any other code yields an
   * empty string, but describePiping then discards the whole block anyway.
   */
  protected static String describeKind(PipingDetails details, String locale) {
    switch (details.getSourceType()) {
      case 1:
        return Utilities.getString(StringTable.get(392419), locale);
      case 2:
        return Utilities.getString(StringTable.get(392483), locale);
      case 3:
        return Utilities.getString(StringTable.get(392440), locale);
      case 4:
        return Utilities.getString(StringTable.get(392460), locale);
      default:
        return ("");
    }
  }

  protected static String describePiping(SurveyProxy survey, PipingDetails details,
                                         String locale) throws SurveyException
  {
    // The buffer opens with a fixed fragment that the closing fragment appended after the switch
    // matches; lineEnd separates lines and labelEnd joins each label to its value.
    StringBuffer buffer = new StringBuffer(StringTable.get(392267));
    String lineEnd      = StringTable.get(392098);
    String labelEnd     = StringTable.get(392123);
    buffer.append(Utilities.getString(StringTable.get(392294), locale)).append(labelEnd);
    buffer.append(details.getSourceName());
    buffer.append(lineEnd);
    buffer.append(Utilities.getString(StringTable.get(392197), locale)).append(labelEnd);
    buffer.append(describeKind(details, locale));
    buffer.append(lineEnd);
    switch (details.getSourceType()) {
      case 1: {
        buffer.append(Utilities.getString(StringTable.get(203294), locale)).append(labelEnd);
        // The stored question id is resolved to its position in the survey, and a result of zero
        // or less is treated as unresolved. Example: if the id resolves to 3, the line shows 3 and
        // a part line follows from describeQuestion(survey, 3, ...); if it resolves to 0, the line
        // shows the format or the placeholder instead, and no part line is written.
        int questionNumber = Utilities.getQuestionNumber(survey, details.getQuestionId());
        if (questionNumber <= 0) {
          buffer.append(valueOrDefault(details.getFormat(), locale));
        } else {
          buffer.append(questionNumber);
          buffer.append(lineEnd);
          buffer.append(Utilities.getString(StringTable.get(392307), locale)).append(labelEnd);
          buffer.append(describeQuestion(survey, questionNumber, details, locale));
        }
        buffer.append(lineEnd);
        break;
      }
      case 2:
        buffer.append(Utilities.getString(StringTable.get(392386), locale)).append(labelEnd);
        buffer.append(valueOrDefault(details.getDefaultValue(), locale));
        buffer.append(lineEnd);
        break;
      case 3:
        // For order 3 the label is the same text that describeTagType returns for code 3, and the
        // value is the format; every other order is shown through describeTagType.
        if (details.getOrder() == 3) {
          buffer.append(Utilities.getString(StringTable.get(391893), locale)).append(labelEnd);
          buffer.append(valueOrDefault(details.getFormat(), locale));
          buffer.append(lineEnd);
        } else {
          buffer.append(Utilities.getString(StringTable.get(392330), locale)).append(labelEnd);
          buffer.append(describeTagType(details.getOrder(), locale));
          buffer.append(lineEnd);
        }
        break;
      case 4:
        buffer.append(Utilities.getString(StringTable.get(392354), locale)).append(labelEnd);
        if (Utilities.isNullOrEmpty(details.getFallback())) {
          buffer.append(Utilities.getString(StringTable.get(392367), locale));
        } else {
          // The fallback is wrapped in the same delimiter on both sides.
          buffer.append(StringTable.get(185709)).append(details.getFallback()).
                 append(StringTable.get(185709));
        }
        buffer.append(lineEnd);
        break;
      default:
        // An unknown source type returns a fixed string, dropping the header already built and the
        // closing fragment.
        return (StringTable.get(392397));
    }
    buffer.append(StringTable.get(256608));
    return (buffer.toString());
  }

  /**
   * The label, then the flag text, always appear; the max length and position lines are added only
   * for flag code 2, and the block ends with a closing fragment different from describePiping's.
   */
  protected static String describeCondition(Choice choice, String locale) throws SurveyException {
    StringBuffer buffer = new StringBuffer(StringTable.get(392061));
    String lineEnd = StringTable.get(392098);
    String labelEnd = StringTable.get(392123);
    buffer.append(StringTable.get(392146));
    buffer.append(Utilities.getString(StringTable.get(392150), locale));
    buffer.append(StringTable.get(392180));
    buffer.append(lineEnd);
    buffer.append(Utilities.getString(StringTable.get(392185), locale)).append(labelEnd);
    buffer.append(choice.getLabel());
    String flags = describeFlags(choice.getFlags(), locale);
    buffer.append(lineEnd);
    buffer.append(Utilities.getString(StringTable.get(392197), locale)).append(labelEnd);
    buffer.append(flags);
    if (choice.getFlags() == 2) {
      String maxLength = describeMaxLength(choice.getMaxLength(), locale);
      buffer.append(lineEnd);
      buffer.append(Utilities.getString(StringTable.get(392209), locale)).append(labelEnd);
      buffer.append(maxLength);
      String position = describePosition(choice.getPosition(), locale);
      buffer.append(lineEnd);
      buffer.append(Utilities.getString(StringTable.get(392238), locale)).append(labelEnd);
      buffer.append(position);
    }
    buffer.append(StringTable.get(246401));
    return buffer.toString();
  }

  /**
   * 0 and 1 have their own labels; any other value, including negatives, gets the shared unknown
   * label.
   */
  private static String describeMaxLength(int maxLength, String locale) {
    switch (maxLength) {
      case 0:
        return Utilities.getString(StringTable.get(392027), locale);
      case 1:
        return Utilities.getString(StringTable.get(391990), locale);
      default:
        return Utilities.getString(StringTable.get(391574), locale);
    }
  }

  /**
   * Same scheme as describeMaxLength: 0 and 1 are named, and everything else maps to the unknown
   * label.
   */
  private static String describePosition(int position, String locale) {
    switch (position) {
      case 0:
        return Utilities.getString(StringTable.get(391954), locale);
      case 1:
        return Utilities.getString(StringTable.get(391916), locale);
      default:
        return Utilities.getString(StringTable.get(391574), locale);
    }
  }

  /**
   * Codes 1 to 4 are named and others get the unknown label; describePiping sends code 3 down its
   * own path, so here code 3 is reached only through direct calls.
   */
  private static String describeTagType(int type, String locale) {
    switch (type) {
      case 1:
        return Utilities.getString(StringTable.get(391832), locale);
      case 2:
        return Utilities.getString(StringTable.get(391853), locale);
      case 3:
        return Utilities.getString(StringTable.get(391893), locale);
      case 4:
        return Utilities.getString(StringTable.get(391875), locale);
      default:
        return Utilities.getString(StringTable.get(391574), locale);
    }
  }

  /**
   * Codes 0 to 6 each have a label; anything outside that range falls back to the unknown label
   * rather than failing.
   */
  private static String describeFlags(int flag, String locale) {
    switch (flag) {
      case 0:
        return Utilities.getString(StringTable.get(391699), locale);
      case 1:
        return Utilities.getString(StringTable.get(391670), locale);
      case 2:
        return Utilities.getString(StringTable.get(391729), locale);
      case 3:
        return Utilities.getString(StringTable.get(391641), locale);
      case 4:
        return Utilities.getString(StringTable.get(391759), locale);
      case 5:
        return Utilities.getString(StringTable.get(391784), locale);
      case 6:
        return Utilities.getString(StringTable.get(391808), locale);
      default:
        return Utilities.getString(StringTable.get(391574), locale);
    }
  }

  // Describes which part of the source question is piped.
  private static String describeQuestion(SurveyProxy survey,
                                         int questionNumber,
                                         PipingDetails details,
                                         String locale) throws SurveyException
  {
    // questionNumber is the positive position produced by getQuestionNumber in describePiping, and
    // details.getIndex() selects which part of that question is piped.
    Question question = survey.getQuestionAt(questionNumber);
    switch (details.getIndex()) {
      case 1: {
        // The tag field is looked up by the id held in details.getText(). Only a question that has
        // tag fields and contains that id yields the tag string in delimiters; every other case
        // gets the unknown label.
        if (question.getTagFieldCount() > 0) {
          QuestionTagField tag = question.getTagFieldById(details.getText());
          if (tag != null) {
            String root = Utilities.getString(StringTable.get(203310), locale) + StringTable.get(1594);
            return (root + StringTable.get(185709) + tag.getTagString() + StringTable.get(185709));
          }
        }
        return Utilities.getString(StringTable.get(391574), locale);
      }
      case 2:
        // The value depends on the question type; type 4 is cast to QuestionMatrix, so questions
        // reporting that type must be matrix instances.
        switch (question.getQuestionType()) {
          case 1:
            return Utilities.getString(StringTable.get(391442), locale);
          case 2:
            return Utilities.getString(StringTable.get(391465), locale);
          case 3:
            return Utilities.getString(StringTable.get(391489), locale);
          case 4: {
            String name = Utilities.getString(StringTable.get(391539), locale);
            String root = Utilities.getString(StringTable.get(391562), locale) + StringTable.get(1718) +
                          StringTable.get(1594);
            QuestionMatrix cast = (QuestionMatrix) question;
            // startIndex is read as the zero-based column and endIndex as the zero-based row, and
            // both are shown one-based. Example: start 0 and end 2 in a 3×3 matrix give 1, the
            // separator, then 3; if either index is out of range, the whole coordinate becomes the
            // unknown label.
            int xSubIndex = details.getStartIndex();
            int ySubIndex = details.getEndIndex();
            boolean xSubIndexOutOfBounds = 0 > xSubIndex || xSubIndex >= cast.getColumnCount();
            boolean ySubIndexOutOfBounds = 0 > ySubIndex || ySubIndex >= cast.getRowCount();
            String subpart;
            if (xSubIndexOutOfBounds || ySubIndexOutOfBounds) {
              subpart = root + Utilities.getString(StringTable.get(391574), locale);
            } else {
              subpart = root + (xSubIndex + 1) + StringTable.get(77204) + (ySubIndex + 1);
            }
            return (name + StringTable.get(336691) + StringTable.get(1594) + subpart);
          }
          case 5:
            return Utilities.getString(StringTable.get(391514), locale);
          default:
            return Utilities.getString(StringTable.get(391574), locale);
        }
      case 3: {
        // Only a multiple-choice question with an "other" option has this part to pipe; every
        // other question gets the unknown label.
        if (question.getQuestionType() != Question.QUESTION_MULTIPLE) {
          return Utilities.getString(StringTable.get(391574), locale);
        }
        if (((QuestionMultiple) question).hasOtherOption()) {
          return Utilities.getString(StringTable.get(391611), locale);
        }
        return Utilities.getString(StringTable.get(391574), locale);
      }
      case 4: {
        // Applies to any question type, as long as free text is switched on for it.
        if (question.isFreeTextOn()) {
          return Utilities.getString(StringTable.get(391593), locale);
        }
        return Utilities.getString(StringTable.get(391574), locale);
      }
      default:
        return Utilities.getString(StringTable.get(391574), locale);
    }
  }
}
