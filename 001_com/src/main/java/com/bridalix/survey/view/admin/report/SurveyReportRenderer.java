/*
 * Turns one respondent's stored answers into display text for an admin report, in three shapes:
 * OptionBeans that carry answer times, LabelValueBeans, or one HTML string. Each public builder
 * walks the survey's questions in order and loads the response for each 1-based column. It renders
 * the question text with piped-in answers, picks a per-type renderer from the question type code,
 * and then appends the free-text answer. All helpers are static and write into a caller-supplied
 * StringBuffer, so output order follows call order, and every fixed text fragment comes from a
 * StringTable lookup. Free-text answers pass a tag check that decides between raw output and HTML
 * encoding.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;

import org.apache.struts.util.LabelValueBean;

public class SurveyReportRenderer {
  
  /** logger */
  protected static Logger logger = 
      Logger.getLogger(StringTable.get(466609));
  
  /**
   * Creates a list of display-ready OptionBeans for the published answers in
   * the given Respondent arranged in order of the questions in the survey.
   * <p>
   * Each bean holds the question label with the piped-in answers, the
   * rendered answer and, as its second value, the formatted answer time
   * (empty when no time is set).
   */
  public static ArrayList buildOptionBeans(
      SurveyProxy aSurvey,
      Respondent aRespondent,
      String contextPath) throws SurveyException {
    ArrayList optionBeans = new ArrayList();
    ArrayList questions = aSurvey.getQuestions();
    // loadResponse takes a 1-based column while the question list is 0-based, hence col - 1, so
    // question N is always paired with response column N.
    for (int col = 1; col <= questions.size(); col++) {
      Question qtn = (Question) questions.get(col - 1);
      Response item = aRespondent.loadResponse(col, aSurvey);
      StringBuffer questionLabel = new StringBuffer();
      appendPipedText(questionLabel, qtn, item, contextPath);
      StringBuffer responseLabel = new StringBuffer();

      // Type codes 1 to 5 select the rating, numeric, multiple-choice, matrix and dropdown
      // renderers. Any other code appends nothing here and leaves only the free-text part. The
      // casts assume the question and response classes match the code, and a mismatch throws
      // ClassCastException.
      switch(qtn.getQuestionType()) {
        case 1 :
          appendRatingAnswer(qtn, item, responseLabel);
          break;
        case 2 :
          QuestionNumeric q = (QuestionNumeric) qtn;
          NumericResponse a = (NumericResponse) item;
          appendOptionAnswer(responseLabel, q.getNumericType(), a);
          break;
        case 3 :
          appendMultipleChoiceAnswer(responseLabel, (QuestionMultiple)qtn, (MultipleResponse) item);
          break;
        case 4 :
          appendMatrixAnswer(responseLabel, (QuestionMatrix)qtn, (MatrixResponse) item);
          break;
        case 5 :
          appendDropdownAnswer(responseLabel, qtn, (DropdownResponse) item);
          break;
      }
      // The write-in answer always comes after the typed answer, and is added only when the
      // question enables free text and a value is present.
      appendAnswerHtml(qtn, item, responseLabel);
      // A formatter is built for every question from the survey's language code, using the SHORT
      // and LONG styles.
      SimpleDateFormat sdf = Utilities.getDateTimeFormat(Utilities.parseLocale(aSurvey.getLanguageCode()),
          DateFormat.SHORT, DateFormat.LONG);
      Date date = new Date(item.getResponseDate());
      OptionBean bean = new OptionBean(questionLabel.toString(),
          responseLabel.toString());
      // A response date of zero or less means no time was recorded, so value2 becomes empty.
      // Without this check, new Date(0) would format as the start of the 1970 epoch.
      if (item.getResponseDate() > 0) {
        bean.setValue2(sdf.format(date));
      } else {
        bean.setValue2("");
      }
      optionBeans.add(bean);
    }
    return optionBeans;
  }
  
  /**
   * Creates a list of display-ready LabelValueBeans for the published answers
   * in the given Respondent arranged in order of the questions
   * in the survey. buildOptionBeans also carries the answer time.
   * <p>
   * LabelValueBean.Label = question piped with an identifying answer piece
   * LabelValueBean.Value = answer
   */
  public static ArrayList buildLabelValueBeans(
      SurveyProxy aSurvey,
      Respondent aRespondent,
      String contextPath) throws SurveyException {
    ArrayList valueBeans = new ArrayList();
    ArrayList questions = aSurvey.getQuestions();
    for (int col = 1; col <= questions.size(); col++) {
      Question qtn = (Question) questions.get(col - 1);
      Response item = aRespondent.loadResponse(col, aSurvey);
      StringBuffer questionLabel = new StringBuffer();
      appendPipedText(questionLabel, qtn, item, contextPath);
      
      StringBuffer responseLabel = new StringBuffer();
      switch(qtn.getQuestionType()) {
        case 1 :
          appendRatingAnswer(qtn, item, responseLabel);
          break;
        case 2 :
          QuestionNumeric q = (QuestionNumeric) qtn;
          NumericResponse a = (NumericResponse) item;
          appendOptionAnswer(responseLabel, q.getNumericType(), a);
          break;
        case 3 :
          appendMultipleChoiceAnswer(responseLabel, (QuestionMultiple)qtn, (MultipleResponse) item);
          break;
        case 4 :
          appendMatrixAnswer(responseLabel, (QuestionMatrix)qtn, (MatrixResponse) item);
          break;
        case 5 :
          appendDropdownAnswer(responseLabel, qtn, (DropdownResponse) item);
          break;
      }
      // Unlike the HTML path, appendAnswerText puts a separator before the write-in and appends
      // nothing after it.
      appendAnswerText(qtn, item, responseLabel);
      valueBeans.add(new LabelValueBean(questionLabel.toString(),
          responseLabel.toString()));
    }
    return valueBeans;
  }
  /*
   * Renders the respondent's answers to all questions of the survey as HTML.
   */
  public static String renderHtml(
      SurveyProxy aSurvey,
      Respondent aRespondent,
      PageContext ctx,
      String contextPath) throws Exception {
    try {
      StringBuffer sb = new StringBuffer();
      // Both arguments are checked before the loop, so a missing survey or respondent fails at
      // once with a StringTable message, and the catch below rethrows it unchanged.
      if (aSurvey == null) {
        throw new NullPointerException(StringTable.get(467703));
      }
      if (aRespondent == null) {
        throw new NullPointerException(StringTable.get(467764));
      }
      
      ArrayList questions = aSurvey.getQuestions();
      for (int col = 1; col <= questions.size(); col++) {
        Question qtn = (Question) questions.get(col - 1);
        Response item = aRespondent.loadResponse(col, aSurvey);
  
        // Each question becomes a block of fixed fragments around its 1-based number and piped
        // label. The fragments opened here are matched by those appended after the answer.
        sb.append(StringTable.get(467829));
        sb.append(StringTable.get(467916)).append(col);
        sb.append(StringTable.get(467934));
        appendPipedText(sb, qtn, item, contextPath);
        sb.append(StringTable.get(467983));
        sb.append(StringTable.get(468051));
        
        switch(qtn.getQuestionType()) {
          case 1 :
            appendRatingAnswer(qtn, item, sb);
            break;
          case 2 :
            QuestionNumeric q = (QuestionNumeric) qtn;
            NumericResponse a = (NumericResponse) item;
            appendOptionAnswer(sb, q.getNumericType(), a);
            break;
          case 3 :
            appendMultipleChoiceAnswer(sb, (QuestionMultiple)qtn, (MultipleResponse) item);
            break;
          case 4 :
            appendMatrixAnswer(sb, (QuestionMatrix)qtn, (MatrixResponse) item);
            break;
          case 5 :
            appendDropdownAnswer(sb, qtn, (DropdownResponse) item);
            break;
        }
        sb.append(StringTable.get(451205));
        appendAnswerHtml(qtn, item, sb);
        sb.append(StringTable.get(468114));
        sb.append(StringTable.get(468173));
      }
      return sb.toString();
    } catch (Exception e) {
      throw e;
    }
  }
  
  /**
   * Append the write-in answer to the string buffer. Write-in answer may not
   * contain unauthorized html.
   */
  private static void appendAnswerHtml(Question aQuestion,
      Response aItem,
      StringBuffer sb) {
    // Returns without output unless free text is on and the response is non-empty. When free text
    // is on, aItem must be non-null because isEmpty is called on it.
    if (!aQuestion.isFreeTextOn() || aItem.isEmpty()) {
      return;
    }
    ResponseValue di = aItem.getFreeTextValue();
    if (di == null || di.isEmpty()) {
      return;
    }
    sb.append(StringTable.get(467611));
    // Text without the tag-start marker is encoded. Text with the marker is appended raw only when
    // isSafeAnswer accepts it, and is otherwise encoded.
    if (!containsTagStart(di.getTextValue())) {
      sb.append(Util.htmlEncode(di.getTextValue()));
    } else if (isSafeAnswer(di.getTextValue())) {
      sb.append(di.getTextValue());
    } else {
      sb.append(Util.htmlEncode(di.getTextValue()));
    }
    sb.append(StringTable.get(451205));
  }
  /**
   * Append the write-in answer after a separator, without a closing part.
   */
  private static void appendAnswerText(Question aQuestion, Response aItem,
      StringBuffer sb) {
    if (!aQuestion.isFreeTextOn() || aItem.isEmpty()) {
      return;
    }
    ResponseValue di = aItem.getFreeTextValue();
    if (di == null || di.isEmpty()) {
      return;
    }
    sb.append(StringTable.get(467606));

    if (!containsTagStart(di.getTextValue())) {
      sb.append(Util.htmlEncode(di.getTextValue()));
    } else if (isSafeAnswer(di.getTextValue())) {
      sb.append(di.getTextValue());
    } else {
      sb.append(Util.htmlEncode(di.getTextValue()));
    }
  }
  
  /**
   * True when the text contains the marker from StringTable 467477, and false for null.
   */
  private static boolean containsTagStart(String aText) {
    if (aText == null) return false;
    if (aText.indexOf(StringTable.get(467477)) > -1) {
      return true;
    } else {
      return false;
    }
  }
  /**
   * Determines whether or not the aText string contains only markup that
   * avoids every forbidden item and whose tags all pass the tag patterns.
   */
  private static boolean isSafeAnswer(String aText) {
    if (aText == null) return false;
    
    // The entries are compared as they stand against the lowercased text, and any substring hit
    // rejects the whole answer.
    String [] forbiddenItems = new String [] {
      StringTable.get(467487), StringTable.get(467498),
      StringTable.get(467506), StringTable.get(467512),
      StringTable.get(467519), StringTable.get(467525),
      StringTable.get(467533), StringTable.get(467543),
      StringTable.get(467548), StringTable.get(467554),
      StringTable.get(467562), StringTable.get(467569),
      StringTable.get(388935)};
    for (int count = 0; count < forbiddenItems.length; count++) {
      if (aText.toLowerCase().indexOf(forbiddenItems[count]) > -1) {
        return false;
      }
    }
    
    // Rejects the text when the last start marker comes after the last end marker from StringTable
    // 3211. With no end marker at all, lastIndexOf returns -1, so any start marker leads to
    // rejection.
    if (aText.lastIndexOf(StringTable.get(467477)) > aText.lastIndexOf(StringTable.get(3211))) {
      return false;
    }
    // Text that has start markers but no complete start-to-end span gives an empty list and is
    // rejected.
    ArrayList tags = extractTags(aText);
    if (tags == null || tags.size() == 0) {
      return false;
    }
    // Every distinct tag must not fully match the first pattern and must fully match the second.
    // matches() tests the whole tag string, not a part of it, and both patterns are compiled again
    // on each pass.
    for (int count = 0; count < tags.size(); count++) {
      String tag = (String) tags.get(count);
      if (Pattern.compile(StringTable.get(467577)).matcher(tag).matches()) {
        return false;
      }
      
      if (!Pattern.compile(StringTable.get(467587)).matcher(tag).matches()) {
        return false;
      }
    }
    return true;
  }
  /*
   * Returns a list of all tags in the given String.
   */
  private static final ArrayList extractTags(String aText) {
    // Returns an empty list for null text or text without a start marker.
    ArrayList out = new ArrayList();
    if (aText == null) return out;
    
    int pos = aText.indexOf(StringTable.get(467477));
    if (pos < 0) return out;
    
    // idx advances by one from the first marker, and indexOf from idx keeps finding the same start
    // until idx passes it, so contains() drops the repeats. Each start is paired with the next end
    // marker and the substring runs through pos2 + 1. Starts with no later end marker are skipped,
    // and the result holds distinct tags in first-seen order. For example, starts at 0 and 3 with
    // one end at 5 give the spans 0..5 and 3..5.
    for (int idx = pos; idx < aText.length(); idx++) {
      int pos1 = aText.indexOf(StringTable.get(467477), idx);
      if (pos1 > -1) {
        int pos2 = aText.indexOf(StringTable.get(3211), pos1);
        if (pos2 > -1) {
          if (!out.contains(aText.substring(pos1, pos2 + 1))) {
            out.add(aText.substring(pos1, pos2 + 1));
          }
        }
      }
    }
    return out;
  }
  private static void appendRatingAnswer(Question aQuestion, Response aItem,
      StringBuffer sb) {
    QuestionRating qtn = (QuestionRating) aQuestion;
    RatingResponse ratingAns = (RatingResponse) aItem;
    // A null response or a rating below -1 prints the missing-answer fragment 466873, which every
    // renderer here uses for absent answers.
    if (ratingAns == null || ratingAns.getRating() < -1) {
      sb.append(StringTable.get(466873));
      return;
    } else if (ratingAns.getRating() == -1 && qtn.getShowNA()) {
      sb.append(qtn.getNALabel());
    } else {
      // Prints the rating label, then the scale from the start level to the rating level. The
      // optional min and max captions are wrapped in the 214635/214637 pair.
      sb.append(qtn.getRatingLabel(ratingAns.getRating())).append(StringTable.get(398045));
      sb.append(qtn.getRatingStartLevel());
      if (!Utilities.isNullOrEmpty(qtn.getMinText())) {
        sb.append(StringTable.get(214635)).append(qtn.getMinText()).append(StringTable.get(214637));
      }
      sb.append(StringTable.get(8005)).append(qtn.getRatingLevel());
      if (!Utilities.isNullOrEmpty(qtn.getMaxText())) {
        sb.append(StringTable.get(214635)).append(qtn.getMaxText()).append(StringTable.get(214637));
      }
    }
  }
  /**
   * Creates a display-ready question label from the given Question, replacing
   * piped data tags with the actual data captured.
   * 
   * @param sb The StringBuffer giving output.
   * @param aQuestion The question to render.
   * @param aItem The Answer containing the response info with the
   * pipe-in data.
   * @param aContextPath The context path for the application.
   */
  private static void appendPipedText(StringBuffer sb,
      Question aQuestion, Response aItem, String aContextPath) {
    // The label is the question text after line-break conversion. Tags are located with the regex
    // from StringTable 331313, and the text between matches is copied with appendRange. tagIndex
    // counts matches and must line up with the question's tag fields.
    String label = Util.displayLineBreaks(aQuestion.getQuestionText());
    String userText = null;  // filled with the user's answer
    ResponseValue userAns = null;
    Pattern pipePatt =
      Pattern.compile(StringTable.get(331313));
    Matcher matcher = pipePatt.matcher(label);
    int tagIndex = 0;
    int rightIndex = 0;
    while (matcher.find()) {
      int leftIndex = matcher.start();
      int little = matcher.end();
      
      // Append stuff that's to the left of the replace start
      Utilities.appendRange(label, rightIndex, leftIndex, sb);
      
      // Extract the tag ID between the tag's start and end markers.
      String tagId = label.substring(
          leftIndex + StringTable.get(434243).length(),
          little - StringTable.get(434124).length());

      QuestionTagField field= aQuestion.getTagFieldAt(tagIndex);
      // On a mismatch, continue skips the replacement and leaves tagIndex and rightIndex
      // unchanged, so the next match is compared with the same field.
      if (!tagId.equals(field.getTagString())) {
        logger.warn(StringTable.get(467240) + tagId +
            StringTable.get(467305) + tagIndex + StringTable.get(467346));
        continue;
      } else {
        if (aItem != null) {
          userAns = aItem.getTagFieldValue(tagIndex);
        }
        sb.append(StringTable.get(467379));
        // A missing value prints message 467383 for type 2 fields. Other types print message
        // 467413 inside the 214635/214637 pair. Every replacement sits between the 467379 and
        // 467466 fragments.
        if (userAns == null || userAns.isEmpty()) {
          if (field.getTagFieldType () == 2) {
            sb.append(Utilities.getMessage(StringTable.get(467383),
                aContextPath));
          } else {
            sb.append(StringTable.get(214635));
            sb.append(Utilities.getMessage(StringTable.get(467413),
                aContextPath));
            sb.append(StringTable.get(214637));
          }
        } else {
          // Types 1 and 3 are text and are HTML-encoded. Type 2 prints fixed message 467437
          // instead of the data. Types 4 and 5 print integer and decimal values as numbers, and
          // any other type adds nothing between the wrappers.
          switch (field.getTagFieldType ()) {
            case 1:
              userText = userAns.getTextValue();
              sb.append(Util.htmlEncode(userText));
              break;
            case 2:
              sb.append(Utilities.getMessage(StringTable.get(467437),
                  aContextPath));
              break;
            case 3:
              userText = userAns.getTextValue();
              sb.append(Util.htmlEncode(userText));
              break;
            case 4:
              userText = String.valueOf(userAns.getIntegerValue());
              sb.append(userText);
              break;
            case 5:
              userText = String.valueOf(userAns.getDecimalValue());
              sb.append(userText);
              break;
          }
        }
        sb.append(StringTable.get(467466));
      }
      tagIndex++;
      rightIndex = little;
    }
    // Copies the text after the last handled match; with no matches this copies the whole label.
    Utilities.appendRange(label, rightIndex, label.length(), sb);
  }

  private static void appendOptionAnswer(StringBuffer sb, int aCellSet,
      NumericResponse aItem) {
    // A null response or an empty numeric value prints only the missing fragment.
    if (aItem == null || aItem.getNumericValue() == null || aItem.getNumericValue().isEmpty()) {
      sb.append(StringTable.get(466873));
      return;
    }
    ResponseValue qa = aItem.getNumericValue();
    // aCellSet is the question's numeric type. 1 prints the integer value, and any other value
    // prints the decimal one.
    if (aCellSet == 1) {
      sb.append(qa.getIntegerValue());
    } else {
      sb.append(qa.getDecimalValue());
    }
  }
  private static void appendDropdownAnswer(StringBuffer sb,
      Question aQuestion, DropdownResponse aItem) {
    if (aItem == null || aItem.getSelectedValues() == null ||
        aItem.getSelectedValues().size() == 0) {
      sb.append(StringTable.get(466873));
      return;
    }
    ArrayList values = aItem.getSelectedValues();
    // Each selected value is mapped to its display name through the question's dropdown and
    // encoded. A null question encodes the raw value instead. Separator 94164 follows every item,
    // including the last.
    for (int idx = 0; idx < values.size(); idx++) {
      String item = (String) values.get(idx);
      if (aQuestion != null) {
        sb.append(Util.htmlEncode(((QuestionDropdown) aQuestion).getDropdown().getItemNameByValue(item)));
      } else {
        sb.append(Util.htmlEncode(item));
    }
      sb.append(StringTable.get(94164));
    }
  }
  private static void appendMultipleChoiceAnswer(StringBuffer sb,
      QuestionMultiple aQuestion, MultipleResponse aItem) {
    // A null or empty flags array prints only the missing fragment, and no list wrapper is opened.
    if (aItem == null || aItem.getOptionValues() == null ||
        aItem.getOptionValues().length == 0) {
      sb.append(StringTable.get(466873));
      return;
    }
    boolean selected = false;
    boolean[] flags = aItem.getOptionValues();
    sb.append(StringTable.get(466989));
    for (int idx = 0; idx < flags.length; idx++) {
      if (flags[idx]) {
        sb.append(StringTable.get(467047));
        selected = true;
        QuestionMultipleOption opt = aQuestion.getOption(idx);
        // Numbers are 1-based; for example, flags {false, true} print 2 for option index 1.
        sb.append(idx + 1).append(StringTable.get(398606));

        sb.append(StringTable.get(467081));
        if (opt.getImage() != null && !opt.getImage().trim().equals("")) {
          sb.append(StringTable.get(467116)).append(opt.getImage());
          sb.append(StringTable.get(467136));
        }
        sb.append(StringTable.get(467195));
        String optionText = opt.getText();
        if (!opt.getHasField()) {
          // The option text is appended as stored, without encoding, while the fill-in value below
          // is encoded.
          sb.append(optionText);
        } else {
          // include any fill-in answer
          ResponseValue field = aItem.getOptionFieldValue(idx);
          // For options with a field, the last 11 characters of the option text are dropped before
          // the fill-in. Text shorter than 11 characters throws StringIndexOutOfBoundsException.
          sb.append(optionText.substring(0, optionText.length() - 11));
          if (field != null && !field.isEmpty()) {
            sb.append(StringTable.get(467232)).append(Util.htmlEncode(field.getTextValue()))
                .append(StringTable.get(214637));
          }
        }
        sb.append(StringTable.get(451205));
      }
    }
    sb.append(StringTable.get(440078));
    // When no flag is true, the missing fragment follows the closed wrapper, so the reader still
    // sees an empty answer.
    if (!selected) {
      sb.append(StringTable.get(466873));
    }
  }
  private static void appendMatrixAnswer(StringBuffer sb,
      QuestionMatrix aQuestion, MatrixResponse aItem) {
    sb.append(StringTable.get(466679));
    QuestionMatrixCell[][] cell = aQuestion.getCells();
    // The header row is rendered only when the question has groups.
    QuestionMatrixGroup[] headers = aQuestion.getGroups();
    
    // the s* variables are work variables used to render the header
    int sx=0;
    QuestionMatrixGroup s = null;
    
    // range headers starting in the top rows are displayed first.
    if (headers != null) {
      sb.append(StringTable.get(437747));
      for (int cx = 0; cx < aQuestion.getColumnCount(); cx++) {
        boolean found = false;
        // For each column, the first group that starts in row 0 or 1, has a non-empty heading and
        // covers cx emits one header spanning endx - startx + 1 columns. cx then jumps to endx, so
        // the covered columns are not emitted again. For example, a group spanning 1 to 3 met at
        // cx = 1 writes span 3, and the loop resumes at 4. Columns with no such group get fragment
        // 466775.
        for (sx = 0; sx < headers.length; sx++) {
          s = headers[sx];
          if (s.getStarty() < 2 && s.getHeading() != null &&
              !s.getHeading().equals("") &&
                s.getStartx() <= cx && s.getEndx() >= cx) {
            sb.append(StringTable.get(466724));
            sb.append(s.getEndx() - s.getStartx() + 1);
            sb.append(StringTable.get(181237));
            sb.append(s.getHeading());
            found = true;
            cx = s.getEndx();
            break;
          }
        }
        if (!found) {
          sb.append(StringTable.get(466775));
        }
        sb.append(StringTable.get(167309));
      }
      sb.append(StringTable.get(437762));
    }
    
    // Render the cells
    for (int cx = 0; cx < aQuestion.getRowCount(); cx++) {
      sb.append(StringTable.get(437747));
      for (int cy = 0; cy < aQuestion.getColumnCount(); cy++) {
        QuestionMatrixCell c = cell[cy][cx];
        // Only a type 1 cell in the first column opens with 466786; every other cell opens with
        // 466814.
        if (cy == 0 && c != null &&
            c.getType() == 1) {
          sb.append(StringTable.get(466786));
        } else {
          sb.append(StringTable.get(466814));
        }
        if (c == null) {
          sb.append(StringTable.get(2917));
        } else {
          ResponseValue item = aItem.getCellValue(cy, cx);
          // Type 1 prints its label raw. Type 2 maps the value through the cell's dropdown and
          // encodes it. Types 3 and 4 print fixed fragment 466900 whenever any value object
          // exists, even an empty one. Type 5 encodes text, 6 prints an integer and 7 prints a
          // decimal. Type 8 wraps the label, and unknown types print 2917, as null cells do.
          switch (c.getType()) {
            case 1:
              sb.append(c.getLabel());
              break;
            case 2:
              if (item == null || item.isEmpty()) {
                sb.append(StringTable.get(466873));
              } else {
                sb.append(Util.htmlEncode(
                    c.getDropdown().getItemNameByValue(item.getTextValue())));
              }
              break;
            case 3:
              if (item == null) {
                sb.append(StringTable.get(466873));
              } else {
                sb.append(StringTable.get(466900));
              }
              break;
            case 4:
              if (item == null) {
                sb.append(StringTable.get(466873));
              } else {
                sb.append(StringTable.get(466900));
              }
              break;
            case 5:
              if (item == null || item.isEmpty()) {
                sb.append(StringTable.get(466873));
              } else {
                sb.append(Util.htmlEncode(item.getTextValue()));
              }
              break;
            case 6:
              if (item == null || item.isEmpty()) {
                sb.append(StringTable.get(466873));
              } else {
                sb.append(item.getIntegerValue());
              }
              break;
            case 7:
              if (item == null || item.isEmpty()) {
                sb.append(StringTable.get(466873));
              } else {
                sb.append(item.getDecimalValue());
              }
              break;
            case 8:
              sb.append(StringTable.get(466927)).append(c.getLabel());
              sb.append(StringTable.get(466941));
              break;
            default:
              sb.append(StringTable.get(2917));
              break;
          }
        }
        sb.append(StringTable.get(167309));
      }
      sb.append(StringTable.get(437762));
    }
    sb.append(StringTable.get(440078));
  }
}
