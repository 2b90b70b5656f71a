/*
 * Renders a survey interview stored for one respondent, either as a list of label/value beans or
 * as one markup string. Both public entry points walk the survey's questions in order. For each
 * question they load its response by its 1-based position, write the question text with tag values
 * filled in, and then dispatch on the question type to one helper per answer kind. Every question
 * ends with its free-text answer, if one was stored. All helpers are stateless and append to the
 * caller's StringBuffer, so the order of the appends is the output order.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.PipingException;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import app.strings.StringTable;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;

import org.apache.struts.util.LabelValueBean;

/**
 * Rebuilds a survey interview from stored data.
 */
public class ReportRenderer
{

  // -------------------------------------------------------------- Constants

  private static final Logger logger = Logger.getLogger(StringTable.get(244419));

  // ----------------------------------------------------- Public methods

  public static ArrayList buildLabelValues(SurveyProxy survey, Respondent interview,
      String nullString) throws PipingException
  {
    // One bean per question, in survey order; the label holds the piped question text and the
    // value holds the rendered answer, which can itself contain markup fragments.
    ArrayList data = new ArrayList();
    ArrayList questions = survey.getQuestions();
    // The loop counter is 1-based because loadResponse takes the question's position, while the
    // list index is i - 1.
    for (int i = 1; i <= questions.size(); i++)
    {
      Question q = (Question) questions.get(i - 1);
      Response s = interview.loadResponse(i, survey);
      StringBuffer label = new StringBuffer();

      // The label gets its own buffer so that the question text never mixes with the answer text
      // in the value.
      appendQuestionText(label, q, s, nullString);

      StringBuffer value = new StringBuffer();
      // Type codes 1 to 5 pick the helper and the cast of both question and response; any other
      // code leaves the value empty except for free text.
      switch (q.getQuestionType())
      {
      case 1:
        appendEssay(q, s, value);
        break;

      case 2:
        final QuestionNumeric cq = (QuestionNumeric) q;
        final NumericResponse cs = (NumericResponse) s;
        appendChoice(value, cq.getNumericType(), cs);
        break;

      case 3:
        appendOptions(value, (QuestionMultiple) q, (MultipleResponse) s);
        break;

      case 4:
        appendMatrix(value, (QuestionMatrix) q, (MatrixResponse) s);
        break;

      case 5:
        appendValueList(value, (DropdownResponse) s);
        break;

      default:
        break;
      }
      // if free text is on and answered, show the free text
      appendResponse(q, s, value);
      data.add(new LabelValueBean(label.toString(), value.toString()));
    }
    return data;
  }

  /**
   * Rebuild the interview as markup.
   * 
   * @param survey
   *          A survey.
   * @param interview
   *          An interview that was created using the survey.
   * @param pageContext
   *          The page context.
   * @param nullString
   *          String to display for null values.
   * @return The rebuilt interview with each question and its response.
   * @exception Exception
   */
  public static String buildHtml(SurveyProxy survey, Respondent interview, PageContext pageContext, String nullString)
      throws Exception
  {
    try
    {
      StringBuffer output = new StringBuffer();
      // Both arguments are checked before any output is built, so a null fails fast with a message
      // from the string table.
      if (survey == null)
      {
        throw new NullPointerException(StringTable.get(385571));
      }
      if (interview == null)
      {
        throw new NullPointerException(StringTable.get(385632));
      }

      ArrayList questions = survey.getQuestions();
      for (int i = 1; i <= questions.size(); i++)
      {
        Question q = (Question) questions.get(i - 1);
        Response s = interview.loadResponse(i, survey);
        // Each question is wrapped in fixed table fragments with its 1-based number, and the
        // question text sits before the answer cell.
        output.append(StringTable.get(385697));
        output.append(StringTable.get(385784));
        output.append(i);
        output.append(StringTable.get(385802));
        appendQuestionText(output, q, s, nullString);
        output.append(StringTable.get(385851));
        output.append(StringTable.get(385919));
        // Uses the same type dispatch as buildLabelValues; keep the two switches in step when a
        // question type is added.
        switch (q.getQuestionType())
        {
        case 1:
          appendEssay(q, s, output);
          break;

        case 2:
          final QuestionNumeric cq = (QuestionNumeric) q;
          final NumericResponse cs = (NumericResponse) s;
          appendChoice(output, cq.getNumericType(), cs);
          break;

        case 3:
          appendOptions(output, (QuestionMultiple) q, (MultipleResponse) s);
          break;

        case 4:
          appendMatrix(output, (QuestionMatrix) q, (MatrixResponse) s);
          break;

        case 5:
          appendValueList(output, (DropdownResponse) s);
          break;

        default:
          break;
        }
        output.append(StringTable.get(381915));
        // if free text is on and answered, show the free text
        appendResponse(q, s, output);
        output.append(StringTable.get(385982));
        output.append(StringTable.get(386041));
      }
      return output.toString();
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * If the question has free text on and a free-text response is stored, append the display.
   */
  private static void appendResponse(Question q, Response slots, StringBuffer output)
  {
    // Free text is shown only when the question allows it and a non-empty response exists; a null
    // or empty response adds nothing.
    if (q.isFreeTextOn() && slots != null && (!slots.isEmpty()))
    {
      ResponseValue pval = slots.getFreeTextValue();
      if (pval != null && !pval.isEmpty())
      {
        output.append(StringTable.get(385479));
        // Text without the marker is always HTML-encoded. Marked text is appended unencoded only
        // when canAppendRaw accepts every marker; otherwise it is encoded as well.
        if (!hasMarker(pval.getTextValue()))
        {
          output.append(Util.htmlEncode(pval.getTextValue()));
        }
        else if (canAppendRaw(pval.getTextValue()))
        {
          output.append(pval.getTextValue());
        }
        else
        {
          output.append(Util.htmlEncode(pval.getTextValue()));
        }
        output.append(StringTable.get(381915));
      }
    }
  }

  /**
   * Returns true if the string contains the marker.
   */
  private static boolean hasMarker(String s)
  {
    if (s == null)
    {
      return false;
    }

    // A plain substring search, so the marker may appear anywhere in the text, including inside
    // other content.
    if (s.indexOf(StringTable.get(385347)) > -1)
    {
      return true;
    }
    return false;
  }

  /**
   * Check that the string contains none of the rejected fragments and that
   * every extracted marker matches the accepted pattern.
   */
  private static boolean canAppendRaw(String s)
  {
    if (s == null)
    {
      return false;
    }

    // Any of these fragments found in the lower-cased text rejects raw output at once, before any
    // marker is inspected.
    String[] rejectedTags = new String[]
    { StringTable.get(385357),
        StringTable.get(385368),
        StringTable.get(385376),
        StringTable.get(385382),
        StringTable.get(385389),
        StringTable.get(385395),
        StringTable.get(385403),
        StringTable.get(385413),
        StringTable.get(385418),
        StringTable.get(385424),
        StringTable.get(385432),
        StringTable.get(385439),
        StringTable.get(385447)
    };

    for (int i = 0; i < rejectedTags.length; i++)
    {
      // Only the input is lower-cased, so the match is case-insensitive only if the table entries
      // are lower-case.
      if (s.toLowerCase().indexOf(rejectedTags[i]) > -1)
      {
        return false;
      }
    }

    // Marked text from which no complete marker can be extracted is rejected, so raw output needs
    // at least one marker.
    ArrayList tags = extractMarkers(s);
    if (tags == null || tags.size() == 0)
    {
      return false;
    }
    // Every distinct marker must pass both patterns: it must not match the first and must fully
    // match the second; one failing marker rejects the whole string.
    for (int i = 0; i < tags.size(); i++)
    {
      String tag = (String) tags.get(i);
      if (Pattern.compile(StringTable.get(385450)).matcher(tag).matches())
      {
        return false;
      }

      if (!Pattern.compile(StringTable.get(385460))
          .matcher(tag).matches())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Extract the distinct markers from string.
   */
  private static ArrayList extractMarkers(String s)
  {
    // Returns an empty list, never null, for null or marker-free input.
    ArrayList tags = new ArrayList();
    if (s == null)
    {
      return tags;
    }

    int end = -1;
    int index = -1;
    int begin = s.indexOf(StringTable.get(385347));
    if (begin < 0)
    {
      return tags;
    }

    // From every position the next marker start and the closing fragment after it are found again,
    // so the same marker is found many times; the contains check keeps each distinct substring
    // once, in order of first appearance.
    for (int i = begin; i < s.length(); i++)
    {
      index = s.indexOf(StringTable.get(385347), i);
      if (index > -1)
      {
        // The substring runs from the marker start through one character past the closing
        // fragment's index; a marker start with no closing fragment after it is dropped.
        end = s.indexOf(StringTable.get(1728), index);
        if (end > -1)
        {
          if (!tags.contains(s.substring(index, end + 1)))
          {
            tags.add(s.substring(index, end + 1));
          }
        }
      }
    }
    return tags;
  }

  /**
   * Case 1 renders a rating: a null response or a negative rating shows the placeholder, a rating
   * of 0 shows the N/A label only when the question enables it, and any other rating is shown with
   * the scale's min text, level and max text.
   */
  private static void appendEssay(Question q, Response s, StringBuffer output)
  {
    final QuestionRating eq = (QuestionRating) q;
    final RatingResponse qs = (RatingResponse) s;
    if (qs == null || qs.getRating() < 0)
    {
      output.append(StringTable.get(384716));
    }
    else if (qs.getRating() == 0 && eq.getShowNA())
    {
      output.append(eq.getNALabel());
    }
    else
    {
      output.append(qs.getRating() + StringTable.get(385320));
      output.append(eq.getMinText() + StringTable.get(385342));
      output.append(eq.getRatingLevel() + StringTable.get(336141));
      output.append(eq.getMaxText() + StringTable.get(336143));
    }
  }

  /**
   * Append the question text, substituting the user's value for each tag field
   * matched in the text.
   */
  private static void appendQuestionText(StringBuffer buffer, Question question, Response slots, String nullString)
  {
    // Convert any line break character in the question text
    String text = Util.displayLineBreaks(question.getQuestionText());
    int index = 0;
    ResponseValue pval = null;
    // Tag expressions are matched in order, and the n-th match is paired with tag field n of the
    // question by position, not by looking up the id.
    Matcher m = Pattern.compile(StringTable.get(183106)).matcher(text);
    int last = 0;
    int start = 0;
    int end = 0;
    while (m.find())
    {
      start = m.start();
      end = m.end();

      // Output the text up until the start of this expression
      Utilities.appendRange(text, last, start, buffer);

      // Check the matched tag id against the question's tag field
      String tagId = text.substring(start + StringTable.get(376058).length(), end - StringTable.get(375939).length());
      // index counts only the matches that were accepted, so the tag fields must be declared in
      // the same order as their tags appear in the text.
      QuestionTagField tagField = question.getTagFieldAt(index);
      // On a mismatch, neither index nor last advances, so the raw expression text is emitted as
      // part of the next range copy.
      if (!tagId.equals(tagField.getTagString()))
      {
        logger.warn(StringTable.get(385083) + tagId + StringTable.get(385148) + index + StringTable.get(385189));
        continue;
      }

      // User has responded for the given question so get the value.
      if (slots != null)
      {
        // pval is reassigned only when a response exists; with no response it stays null, and
        // every tag shows its empty form.
        pval = slots.getTagFieldValue(index);
      }

      buffer.append(StringTable.get(385222));

      // if user responded for the variable, add the value.
      if (pval == null || pval.isEmpty())
      {
        // With no value, type 2 shows its own message, and every other type shows a bracketed
        // message, both built with nullString.
        if (tagField.getTagFieldType() == 2)
        {
          buffer.append(Utilities.getMessage(StringTable.get(385226), nullString));
        }
        else
        {
          buffer.append(StringTable.get(336141));
          buffer.append(Utilities.getMessage(StringTable.get(385256), nullString));
          buffer.append(StringTable.get(336143));
        }
      }
      else
      {
        // Text types 1 and 3 are HTML-encoded, while numeric types 4 and 5 are appended as long
        // and double; type 2 always shows a message rather than the stored value.
        switch (tagField.getTagFieldType())
        {
        case 1:
          buffer.append(Util.htmlEncode(pval.getTextValue()));
          break;

        case 2:
          buffer.append(Utilities.getMessage(StringTable.get(385280), nullString));
          break;

        case 3:
          buffer.append(Util.htmlEncode(pval.getTextValue()));
          break;

        case 4:
          buffer.append((pval.getLongValue()));
          break;

        case 5:
          buffer.append((pval.getDoubleValue()));
          break;

        default:
          break;
        }
      }

      buffer.append(StringTable.get(385309));

      index++;
      // Copying resumes after this expression, so the trailing appendRange writes the text that
      // follows the last accepted tag.
      last = end;
    }

    // Output last part of the text.
    Utilities.appendRange(text, last, text.length(), buffer);

  }

  /**
   * A type 1 numeric question prints the long value and any other type the double, so 5 shows as 5
   * or as 5.0.
   */
  private static void appendChoice(StringBuffer output, int lineType, NumericResponse cs)
  {
    if (cs == null || cs.getNumericValue() == null || cs.getNumericValue().isEmpty())
    {
      output.append(StringTable.get(384716));
    }
    else
    {
      ResponseValue value = cs.getNumericValue();
      if (lineType == 1)
      {
        output.append(value.getLongValue());
      }
      else
      {
        output.append(value.getDoubleValue());
      }
    }
  }

  /**
   * Each selected value is encoded and followed by the separator, including the last one.
   */
  private static void appendValueList(StringBuffer value, DropdownResponse vl)
  {
    if (vl == null || vl.getSelectedValues() == null || vl.getSelectedValues().size() == 0)
    {
      value.append(StringTable.get(384716));
    }
    else
    {
      ArrayList data = vl.getSelectedValues();
      for (int i = 0; i < data.size(); i++)
      {
        value.append(Util.htmlEncode((String) data.get(i)));
        value.append(StringTable.get(89003));
      }
    }
  }

  /**
   * Append the selected options.
   */
  private static void appendOptions(StringBuffer output, QuestionMultiple oq, MultipleResponse as)
  {
    // Null flags or an empty flag array show only the placeholder, without the list wrapper.
    if (as == null || as.getOptionValues() == null || as.getOptionValues().length == 0)
    {
      output.append(StringTable.get(384716));
    }
    else
    {
      int items = 0;
      // The flags are indexed like the question's options, so flag i is rendered with getOption(i)
      // and numbered i + 1.
      boolean[] flags = as.getOptionValues();
      output.append(StringTable.get(384832));
      for (int i = 0; i < flags.length; i++)
      {
        if (flags[i])
        {
          output.append(StringTable.get(384890));
          items++;
          // Add option text
          QuestionMultipleOption option = oq.getOption(i);
          output.append(i + 1).append(StringTable.get(340613));
          output.append(StringTable.get(384924));
          if (option.getImage() != null && !option.getImage().trim().equals(""))
          {
            output.append(StringTable.get(384959)
                + option.getImage());
            output.append(StringTable.get(384979));
          }
          output.append(StringTable.get(385038));
          String text = option.getText();
          // A tag value is associated with this option
          if (option.getHasField())
          {
            ResponseValue ptagValue = as.getOptionFieldValue(i);
            // For an option with a field, a fixed 11-character tail of the option text is dropped
            // and the encoded field value, if present, is appended in its place.
            output.append(text.substring(0, text.length() - 11));
            if (ptagValue != null && !ptagValue.isEmpty())
            {
              output.append(StringTable.get(385075))
                  .append(Util.htmlEncode(ptagValue.getTextValue())).append(StringTable.get(336143));
            }
          }
          else
          {
            output.append(text);
          }
          output.append(StringTable.get(381915));
        }
      }
      output.append(StringTable.get(380530));
      // When no flag is set, the list is closed and the placeholder follows it, so an all-false
      // array still yields an empty list.
      if (items == 0)
      {
        output.append(StringTable.get(384716));
      }
    }
  }

  /**
   * Append the matrix cells together with the user's response.
   */
  private static void appendMatrix(StringBuffer h, QuestionMatrix mq, MatrixResponse ms)
  {
    // The cells array is indexed [column][row], so it is read as cells[i][r] and must be at least
    // as wide as the column count and as tall as the row count.
    h.append(StringTable.get(384522));
    // Get the key data from the question
    QuestionMatrixCell[][] cells = mq.getCells();
    QuestionMatrixGroup[] groups = mq.getGroups();
    QuestionMatrixCell cell = null;
    ResponseValue ptagValue = null;

    // Create the header row from the group headings
    if (groups != null)
    {
      h.append(StringTable.get(379222));
      // The header row is written only when groups exist. A column covered by no group gets an
      // empty heading cell.
      for (int i = 0; i < mq.getColumnCount(); i++)
      {
        boolean cellMapped = false;

        for (int g = 0; g < groups.length; g++)
        {
          QuestionMatrixGroup group = groups[g];
          // Only groups that start before row 2 and have a non-empty heading qualify. The first
          // such group covering column i wins, and later groups are not checked.
          if (group.getStarty() < 2 && group.getHeading() != null && !group.getHeading().equals("")
              && group.getStartx() <= i && group.getEndx() >= i)
          {
            // Group heading covering this column
            h.append(StringTable.get(384567));
            // The span is the group's inclusive width: startx 1 and endx 3 give 3, i is set to 3,
            // and the loop's increment moves on to column 4.
            h.append(group.getEndx() - group.getStartx() + 1);
            h.append(StringTable.get(267090));
            h.append(group.getHeading());
            // Skip to the group's last column
            i = group.getEndx();
            cellMapped = true;
            break;
          }
        }

        // No heading for this column
        if (!cellMapped)
        {
          h.append(StringTable.get(384618));
        }
        h.append(StringTable.get(256602));
      }
      h.append(StringTable.get(379237));
    }

    // Loop over the matrix
    for (int r = 0; r < mq.getRowCount(); r++)
    {
      h.append(StringTable.get(379222));
      for (int i = 0; i < mq.getColumnCount(); i++)
      {
        cell = cells[i][r];

        // Label cell in the first column
        if ((i == 0) && (cell != null) && (cell.getType() == 1))
        {
          // A label cell in column 0 takes a different opening fragment; every other cell uses the
          // regular one.
          h.append(StringTable.get(384629));
        }
        else
        {
          h.append(StringTable.get(384657));
        }
        // A missing cell writes a filler fragment, so every row keeps the full column count.
        if (cell == null)
        {
          h.append(StringTable.get(1596));
        }
        else
        {
          // Inspect users response if any in cell
          ptagValue = (ms == null) ? null : ms.getCellValue(i, r);

          // Output based on cell type
          switch (cell.getType())
          {
          case 1:
          {
            h.append(cell.getLabel());
            break;
          }

          case 2:
          {
            if (ptagValue == null || ptagValue.isEmpty())
            {
              h.append(StringTable.get(384716));
            }
            else
            {
              h.append(Util.htmlEncode(ptagValue.getTextValue()));
            }
            break;
          }

          case 3:
          {
            // Types 3 and 4 test only for null and show the same fixed fragment for any stored
            // value, empty values included.
            if (ptagValue == null)
            {
              h.append(StringTable.get(384716));
            }
            else
            {
              h.append(StringTable.get(384743));
            }
            break;
          }

          case 4:
          {
            if (ptagValue == null)
            {
              h.append(StringTable.get(384716));
            }
            else
            {
              h.append(StringTable.get(384743));
            }
            break;
          }

          case 5:
          {
            if (ptagValue == null || ptagValue.isEmpty())
            {
              h.append(StringTable.get(384716));
            }
            else
            {
              h.append(Util.htmlEncode(ptagValue.getTextValue()));
            }
            break;
          }

          case 6:
          {
            if (ptagValue == null || ptagValue.isEmpty())
            {
              h.append(StringTable.get(384716));
            }
            else
            {
              h.append(ptagValue.getLongValue());
            }
            break;
          }

          case 7:
          {
            if (ptagValue == null || ptagValue.isEmpty())
            {
              h.append(StringTable.get(384716));
            }
            else
            {
              h.append(ptagValue.getDoubleValue());
            }
            break;
          }

          case 8:
          {
            // Type 8 shows the cell label inside fixed fragments and ignores any response.
            h.append(StringTable.get(384770)).append(cell.getLabel());
            h.append(StringTable.get(384784));
            break;
          }

          default:
          {
            h.append(StringTable.get(1596));
            break;
          }

          }

        }

        h.append(StringTable.get(256602));
      }
      h.append(StringTable.get(379237));
    }
    h.append(StringTable.get(380530));

  }

}
