/*
 * Builds the HTML for an admin page that shows each piece of survey text beside an input holding
 * an editable version of it. The texts covered are section texts and page titles, survey-wide
 * texts, question texts, option and dropdown labels, matrix headings and cells, and validator
 * messages. Every builder walks two parallel model objects: one gives the reference text that
 * decides whether a field appears, the other gives the input's starting value, and a disagreement
 * in counts or entries throws ViewException or NullPointerException. When the request carries
 * ActionMessages, input values are re-read from request parameters under the same ids the inputs
 * are named with, so a rejected submission comes back showing what was typed. buildQuestionHtml
 * assembles one question from the private builders in a fixed order, and all markup and message
 * text comes from MessageTable.decode.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.PipingStringList;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.admin.survey.LookupStrings.MessageTable;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMessages;

/**
 * Holds no instance state and every member is static; the logger is the only shared object, so
 * calls don't depend on one another except through the request they are given.
 */
public class QuestionHtmlBuilder
{

   /**
    * Shared by every builder for debug tracing; the matrix builder guards its messages with
    * isDebugEnabled so those string concatenations are skipped when debug output is off.
    */
   protected static Logger logger = Logger.getLogger(MessageTable.decode(519347));

   // layout types for buildSurveyTextField
   private final static int MULTI_LINE_FIELD = 0;
   /**
    * buildSurveyTextField compares its type argument only against MULTI_LINE_FIELD, so any other
    * value, this one included, selects the single-line layout.
    */
   private final static int SINGLE_LINE_FIELD = 1;
   private final static String EMPTY_TEXT = "";
   private final static String ERROR_COLOR = "red";

   /**
    * Returns one inner list per section of oldSurvey, each holding an HTML string for every
    * section text that is non-blank in oldSurvey. Sections are matched by position between the two
    * surveys, and a section whose text counts differ aborts the whole call with a ViewException.
    * Only the per-section text counts are compared, so if currentSurvey has fewer sections than
    * oldSurvey, currentQuestions.get throws IndexOutOfBoundsException.
    */
   public static ArrayList buildOptionRows(SurveyProxy oldSurvey, SurveyProxy currentSurvey, String language, HttpServletRequest request) throws ViewException
   {

      // Both surveys are dereferenced here for the debug message, so neither may be null even when
      // debug output is off.
      logger.debug(MessageTable.decode(527381) + oldSurvey.getSurveyId() + MessageTable.decode(527479) + currentSurvey.getSurveyId());
      // True when the request holds ActionMessages; each field's value then comes from the
      // submitted parameter of the same name instead of from currentSurvey.
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      // A blank or null language falls back to SystemGlobals.getLanguage(), whereas buildFieldHtml
      // and buildQuestionHtml fall back to the request locale.
      if (language == null || language.trim().equals("")) language = SystemGlobals.getLanguage();
      // Looked up once and reused as the caption of every row built below.
      String text = Utilities.getLocalizedText(MessageTable.decode(527501), language);
      ArrayList oldQuestions = oldSurvey.getSurveySections();
      ArrayList currentQuestions = currentSurvey.getSurveySections();
      ArrayList fields = new ArrayList(oldQuestions.size());
      for (int i = 0; i < oldQuestions.size(); i++)
      {
         // Ids are one-based in the section number but zero-based in the text index: the first
         // text of the first section is named dropdownId(1, 0).
         int number = i + 1;
         SurveySection dbQuestion = (SurveySection) oldQuestions.get(i);
         SurveySection currentQuestion = (SurveySection) currentQuestions.get(i);
         PipingStringList dbList = dbQuestion.getSectionTexts();
         PipingStringList currentList = currentQuestion.getSectionTexts();
         // Sized for the reference list; blank entries are skipped below, so the final size can be
         // smaller.
         ArrayList html = new ArrayList(dbList.size());
         // After this check passes the two lists have the same size, so the loop below drops a row
         // only for blank reference text, and currentList can be read at every index j.
         if(currentList.size() != dbList.size())
        	    throw new ViewException(MessageTable.decode(507386), MessageTable.decode(527528) + currentSurvey.getSurveyId() + MessageTable.decode(527562) +
        	    		number + MessageTable.decode(214635) + currentList.size() + MessageTable.decode(214637) + MessageTable.decode(527573) +
        	    		oldSurvey.getSurveyId() + MessageTable.decode(527562) + number + MessageTable.decode(90850) + dbList.size() + MessageTable.decode(214637));
         for (int j = 0; j < dbList.size(); j++)
         {
            String value = dbQuestion.getSectionText(j);
            // A skipped text leaves no placeholder, so positions in the inner list no longer line
            // up with j. For texts "A", "", "C" the list holds two entries, built from indexes 0
            // and 2, and a reader of the result must not treat the list index as the text index.
            if (j >= currentList.size() || value == null || value.trim().equals(""))
               continue;
            StringBuffer inputTags = new StringBuffer();
            // Both strings are the encoded reference text; the first is appended directly after
            // the opening fragments and the second inside the fragment built around labelId.
            String displayValue = Util.htmlEncode(value);
            String currentOptionText = Util.htmlEncode(value);
            String preparedValue;
            String rawValue;
            if (fromDatabase)
            {
               // The parameter read here has the same dropdownId that names the input below, so
               // the redisplayed value is exactly what was submitted for this row; an absent
               // parameter yields the empty default supplied by getParameter.
               rawValue = QuestionHtmlBuilder.getParameter(request, dropdownId(number, j));
               // cleanText strips its decoded substring and turns null into an empty string, so
               // htmlEncode always receives text; encoding comes last so the value is escaped
               // once, just before it enters the markup.
               preparedValue = Util.htmlEncode(QuestionHtmlBuilder.cleanText(rawValue));
            }
            else
            {
               rawValue = currentQuestion.getSectionText(j);
               preparedValue = Util.htmlEncode(QuestionHtmlBuilder.cleanText(rawValue));
            }
            String id = dropdownId(number, j);
            // The label id is derived from the input id, so each reference element and its input
            // stay paired per row; the same pair is handed to the script fragment below.
            String labelId = MessageTable.decode(519933) + id;
            inputTags.append(MessageTable.decode(521374));
            inputTags.append(MessageTable.decode(521055));
            inputTags.append(MessageTable.decode(520031));
            inputTags.append("");
            inputTags.append(MessageTable.decode(520045));
            inputTags.append(currentOptionText);
            inputTags.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
            inputTags.append(MessageTable.decode(520708));
            inputTags.append(text);
            inputTags.append(MessageTable.decode(520724));
            inputTags.append(MessageTable.decode(520736));
            inputTags.append(MessageTable.decode(521424));
            inputTags.append(MessageTable.decode(520131));
            inputTags.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            // The localized message goes through Util.prepareForJavaScript because it is embedded
            // in a script fragment rather than in plain markup.
            inputTags.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            inputTags.append(MessageTable.decode(520280));
            // Chooses between two decoded class names for this one field from the request and its
            // id; buildItemRows and buildSurveyTextField pass the same pair, while question fields
            // pass a different first name.
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(521520), MessageTable.decode(520358));
            inputTags.append(MessageTable.decode(521671) + classVal + MessageTable.decode(527629));
            inputTags.append(id);
            inputTags.append(MessageTable.decode(181237));
            inputTags.append(preparedValue);
            inputTags.append(MessageTable.decode(520407));
            // One finished string per kept text, in the order of the reference list.
            html.add(inputTags.toString());
         }
         // Added even when empty, so the outer list keeps one entry per section, in section order.
         fields.add(html);
      }
      return fields;
   }

   /**
    * Returns one HTML string per section, built from the section title, in section order. Unlike
    * buildOptionRows, section counts are compared before any work and a mismatch throws
    * ViewException, and a blank title still yields an entry (an empty string), so index i of the
    * result always belongs to section i.
    */
   public static ArrayList buildItemRows(SurveyProxy oldSurvey, SurveyProxy currentSurvey, String language, HttpServletRequest request) throws ViewException
   {
	  logger.debug(MessageTable.decode(527138));
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      if (language == null || language.trim().equals("")) language = SystemGlobals.getLanguage();
      // A different caption key from buildOptionRows, looked up once for all titles.
      String text = Utilities.getLocalizedText(MessageTable.decode(527224), language);
      ArrayList oldQuestions = oldSurvey.getSurveySections();
      ArrayList currentQuestions = currentSurvey.getSurveySections();
      ArrayList fields = new ArrayList();
      // Checked before the loop so the positional reads of currentQuestions below always stay
      // within range.
      if(oldQuestions.size() != currentQuestions.size())
    	  throw new ViewException(MessageTable.decode(507386), MessageTable.decode(527257) + oldSurvey.getSurveyId() + MessageTable.decode(90850) + oldQuestions.size() + 
    			  MessageTable.decode(527333) + currentSurvey.getSurveyId() + MessageTable.decode(90850) + currentQuestions.size() + MessageTable.decode(214637));
      for (int i = 0; i < oldQuestions.size(); i++)
      {
         // One-based like the other builders: the third section reads and names dropdownRowId(3).
         int number = i + 1;
         StringBuffer inputTags = new StringBuffer();
         SurveySection dbQuestion = (SurveySection) oldQuestions.get(i);
         SurveySection currentQuestion = (SurveySection) currentQuestions.get(i);
         // The title in oldSurvey is the reference; only when it is non-blank is an input built,
         // seeded from currentSurvey's title or, after a rejected submit, from the parameter named
         // dropdownRowId(number).
         String value = dbQuestion.getTitle();
         // an empty entry is still added so the list stays aligned with the pages
         if (value != null && !value.trim().equals(""))
         {
            String displayValue = Util.htmlEncode(value);
            String currentOptionText = Util.htmlEncode(value);
            String preparedValue;
            String rawValue;
            if (fromDatabase)
            {
               // dropdownRowId carries only the section number, so there is exactly one such field
               // per section and no text index is needed.
               rawValue = QuestionHtmlBuilder.getParameter(request, dropdownRowId(number));
               preparedValue = Util.htmlEncode(QuestionHtmlBuilder.cleanText(rawValue));
            }
            else
            {
               rawValue = currentQuestion.getTitle();
               preparedValue = Util.htmlEncode(QuestionHtmlBuilder.cleanText(rawValue));
            }
            String id = dropdownRowId(number);
            String labelId = MessageTable.decode(519933) + id;
            inputTags.append(MessageTable.decode(521374));
            inputTags.append(MessageTable.decode(520643));
            inputTags.append(MessageTable.decode(520031));
            inputTags.append("");
            inputTags.append(MessageTable.decode(520045));
            inputTags.append(currentOptionText);
            inputTags.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
            inputTags.append(MessageTable.decode(520708));
            inputTags.append(text);
            inputTags.append(MessageTable.decode(520724));
            inputTags.append(MessageTable.decode(520736));
            inputTags.append(MessageTable.decode(521693));
            inputTags.append(MessageTable.decode(520131));
            inputTags.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            inputTags.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            inputTags.append(MessageTable.decode(520280));
            inputTags.append(MessageTable.decode(521727));
            // The class name is computed here but placed after the id in the markup, so the order
            // of the appends, not of these statements, decides where it lands.
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(521520), MessageTable.decode(520358));
            inputTags.append(id);
            inputTags.append(MessageTable.decode(317370) + classVal + MessageTable.decode(316061));
            inputTags.append(preparedValue);
            inputTags.append(MessageTable.decode(181237));
            inputTags.append(MessageTable.decode(451205));
         }
         fields.add(inputTags.toString());
      }
      return fields;
   }

   /**
    * Appends a labelled text field for each survey-wide text that is non-blank in oldSurvey, in a
    * fixed order: heading, intro, navigation button texts, header variants, footer, thank-you
    * note, then upload, save-and-return, cancel and login texts. Each block follows one pattern:
    * reference from oldSurvey or its SurveyTexts, starting value from currentSurvey or the
    * request, and a fixed decoded id. A text that is blank in oldSurvey gets no field even if
    * currentSurvey has one. Polls drop every block guarded by noQuiz, and this method throws no
    * ViewException.
    */
   public static StringBuffer buildFieldHtml(SurveyProxy oldSurvey, SurveyProxy currentSurvey, String language, HttpServletRequest request)
   {

	   logger.debug(MessageTable.decode(525366));
      // Read once for the whole page; every block below chooses between the request parameter and
      // currentSurvey with this single flag.
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      // For a poll, the back, finish, next, upload, save-and-return, cancel and login fields are
      // left out, and the start button gets a different caption.
      boolean noQuiz = oldSurvey.isPoll();
      StringBuffer html = new StringBuffer();
      // Falls back to the request locale's language rather than SystemGlobals, so captions follow
      // the browser when no language is given.
      if (language == null || language.trim().equals("")) language = request.getLocale().getLanguage();
      // Presence is decided by the reference text in oldSurvey alone; a whitespace-only value
      // counts as absent because of the trim.
      if (oldSurvey.getSurveyHeading() != null && !oldSurvey.getSurveyHeading().trim().equals(""))
      {
         String text = Utilities.getLocalizedText(MessageTable.decode(525458), language);
         String name = oldSurvey.getSurveyHeading();
         String value;
         // The parameter name equals the id passed to buildSurveyTextField below, so re-reading
         // after an error returns the submitted text for this very input.
         if (fromDatabase)
            value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525473));
         else
            value = currentSurvey.getSurveyHeading();
         html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525473), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
      }
      if (oldSurvey.getSurveyIntro() != null && !oldSurvey.getSurveyIntro().trim().equals(""))
      {
         String text = Utilities.getLocalizedText(MessageTable.decode(525487), language);
         String name = oldSurvey.getSurveyIntro();
         String value;
         if (fromDatabase)
            value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(521508));
         else
            value = currentSurvey.getSurveyIntro();
         // This id is the one buildSurveyTextField checks to raise its width value from 4 to 7, so
         // the intro gets a larger multi-line field than the other multi-line texts.
         html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(521508), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
      }
      // The back text is editable only when the button is shown as text: a configured back image
      // suppresses the field, as does a poll or a disabled back button.
      if (!noQuiz && oldSurvey.getBackButtonOn())
      {
         if (oldSurvey.getBackButtonImage() == null || oldSurvey.getBackButtonImage().trim().equals(""))
         {
            if (oldSurvey.getBackButtonText() != null && !oldSurvey.getBackButtonText().trim().equals(""))
            {
               String text = Utilities.getLocalizedText(MessageTable.decode(525513), language);
               String name = oldSurvey.getBackButtonText();
               String value;
               if (fromDatabase)
                  value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525542));
               else
                  value = currentSurvey.getBackButtonText();
               html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525542), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
            }
         }
      }
      // Finish and next follow the same rule as back but only require the survey not to be a poll;
      // each is skipped when its own image is set.
      if (!noQuiz)
      {
         if (oldSurvey.getFinishImage() == null || oldSurvey.getFinishImage().trim().equals(""))
         {
            if (oldSurvey.getFinishButtonText() != null && !oldSurvey.getFinishButtonText().trim().equals(""))
            {
               String text = Utilities.getLocalizedText(MessageTable.decode(525553), language);
               String name = oldSurvey.getFinishButtonText();
               String value;
               if (fromDatabase)
                  value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525586));
               else
                  value = currentSurvey.getFinishButtonText();
               html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525586), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
            }
         }
         if (oldSurvey.getNextImage() == null || oldSurvey.getNextImage().trim().equals(""))
         {
            if (oldSurvey.getNextButtonText() != null && !oldSurvey.getNextButtonText().trim().equals(""))
            {
               String text = Utilities.getLocalizedText(MessageTable.decode(525599), language);
               String name = oldSurvey.getNextButtonText();
               String value;
               if (fromDatabase)
                  value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525628));
               else
                  value = currentSurvey.getNextButtonText();
               html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525628), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
            }
         }
      }
      // The start button is offered for polls too; only its caption key changes with noQuiz.
      if (oldSurvey.getStartImage() == null || oldSurvey.getStartImage().trim().equals(""))
      {
         if (oldSurvey.getStartButtonText() != null && !oldSurvey.getStartButtonText().trim().equals(""))
         {
            String text;
            // The poll caption and the survey caption are separate keys, so both must exist for
            // the start field to be labelled in either case.
            if (noQuiz) text = Utilities.getLocalizedText(MessageTable.decode(525639), language);
            else text = Utilities.getLocalizedText(MessageTable.decode(525660), language);
            String name = oldSurvey.getStartButtonText();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525690));
            else
               value = currentSurvey.getStartButtonText();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525690), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
      }
      // The header variants, footer and thank-you note use the multi-line layout, unlike the
      // button texts above.
      if (oldSurvey.getHeader() != null && !oldSurvey.getHeader().trim().equals(""))
      {
         String text = Utilities.getLocalizedText(MessageTable.decode(525702), language);
         String name = oldSurvey.getHeader();
         String value;
         if (fromDatabase)
            value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525722));
         else
            value = currentSurvey.getHeader();
         html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525722), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
      }
      if (oldSurvey.getTabletHeader() != null && !oldSurvey.getTabletHeader().trim().equals(""))
      {
         String text = Utilities.getLocalizedText(MessageTable.decode(525735), language);
         String name = oldSurvey.getTabletHeader();
         String value;
         if (fromDatabase)
            value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525761));
         else
            value = currentSurvey.getTabletHeader();
         html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525761), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
      }
      if (oldSurvey.getMobileHeader() != null && !oldSurvey.getMobileHeader().trim().equals(""))
      {
         String text = Utilities.getLocalizedText(MessageTable.decode(525780), language);
         String name = oldSurvey.getMobileHeader();
         String value;
         if (fromDatabase)
            value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525806));
         else
            value = currentSurvey.getMobileHeader();
         html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525806), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
      }
      if (oldSurvey.getFooter() != null && !oldSurvey.getFooter().trim().equals(""))
      {
         String text = Utilities.getLocalizedText(MessageTable.decode(525825), language);
         String name = oldSurvey.getFooter();
         String value;
         if (fromDatabase)
            value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525845));
         else
            value = currentSurvey.getFooter();
         html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525845), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
      }
      if (oldSurvey.getThankYouNote() != null && !oldSurvey.getThankYouNote().trim().equals(""))
      {
         String text = Utilities.getLocalizedText(MessageTable.decode(503921), language);
         String name = oldSurvey.getThankYouNote();
         String value;
         if (fromDatabase)
            value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525858));
         else
            value = currentSurvey.getThankYouNote();
         html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525858), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
      }
      logger.debug(MessageTable.decode(525871));
      // Both SurveyTexts objects are dereferenced only inside blocks guarded by !noQuiz, so for a
      // poll they may be null. For any other survey oldAddr must be non-null, because the cancel
      // check always reads it, and currentAddr must be non-null whenever one of its texts is
      // non-blank in oldAddr and values come from currentSurvey.
      SurveyTexts oldAddr = oldSurvey.getSurveyTexts();
      SurveyTexts currentAddr = currentSurvey.getSurveyTexts();
      // Upload texts are listed only for surveys that contain upload questions; the help texts
      // among them use the multi-line layout, the rest single-line.
      if (!noQuiz && oldSurvey.hasUploadQuestions() == true)
      {
         if (oldAddr.getSurveyUploadDenied() != null && !oldAddr.getSurveyUploadDenied().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497467), language);
            String name = oldAddr.getSurveyUploadDenied();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525958));
            else
               value = currentAddr.getSurveyUploadDenied();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525958), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadImageName() != null && !oldAddr.getSurveyUploadImageName().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497569), language);
            String name = oldAddr.getSurveyUploadImageName();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525977));
            else
               value = currentAddr.getSurveyUploadImageName();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525977), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadFileNotFound() != null && !oldAddr.getSurveyUploadFileNotFound().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497512), language);
            String name = oldAddr.getSurveyUploadFileNotFound();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(525999));
            else
               value = currentAddr.getSurveyUploadFileNotFound();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(525999), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadImagesOnly() != null && !oldAddr.getSurveyUploadImagesOnly().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497620), language);
            String name = oldAddr.getSurveyUploadImagesOnly();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526024));
            else
               value = currentAddr.getSurveyUploadImagesOnly();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526024), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadTooBig() != null && !oldAddr.getSurveyUploadTooBig().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(498027), language);
            String name = oldAddr.getSurveyUploadTooBig();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526047));
            else
               value = currentAddr.getSurveyUploadTooBig();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526047), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadSelectTitle() != null && !oldAddr.getSurveyUploadSelectTitle().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497972), language);
            String name = oldAddr.getSurveyUploadSelectTitle();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526066));
            else
               value = currentAddr.getSurveyUploadSelectTitle();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526066), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadSelectHelp() != null && !oldAddr.getSurveyUploadSelectHelp().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(526090), language);
            String name = oldAddr.getSurveyUploadSelectHelp();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526120));
            else
               value = currentAddr.getSurveyUploadSelectHelp();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526120), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadSelectLabel() != null && !oldAddr.getSurveyUploadSelectLabel().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497917), language);
            String name = oldAddr.getSurveyUploadSelectLabel();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526143));
            else
               value = currentAddr.getSurveyUploadSelectLabel();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526143), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadButtonSelect() != null && !oldAddr.getSurveyUploadButtonSelect().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497298), language);
            String name = oldAddr.getSurveyUploadButtonSelect();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526167));
            else
               value = currentAddr.getSurveyUploadButtonSelect();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526167), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadButtonUpload() != null && !oldAddr.getSurveyUploadButtonUpload().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497410), language);
            String name = oldAddr.getSurveyUploadButtonUpload();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526192));
            else
               value = currentAddr.getSurveyUploadButtonUpload();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526192), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadButtonClose() != null && !oldAddr.getSurveyUploadButtonClose().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497243), language);
            String name = oldAddr.getSurveyUploadButtonClose();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526217));
            else
               value = currentAddr.getSurveyUploadButtonClose();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526217), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadButtonStart() != null && !oldAddr.getSurveyUploadButtonStart().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497355), language);
            String name = oldAddr.getSurveyUploadButtonStart();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526241));
            else
               value = currentAddr.getSurveyUploadButtonStart();

            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526241), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadButtonBack() != null && !oldAddr.getSurveyUploadButtonBack().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497190), language);
            String name = oldAddr.getSurveyUploadButtonBack();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526265));
            else
               value = currentAddr.getSurveyUploadButtonBack();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526265), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadNewTitle() != null && !oldAddr.getSurveyUploadNewTitle().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497816), language);
            String name = oldAddr.getSurveyUploadNewTitle();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526288));
            else
               value = currentAddr.getSurveyUploadNewTitle();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526288), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadNewHelp() != null && !oldAddr.getSurveyUploadNewHelp().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497673), language);
            String name = oldAddr.getSurveyUploadNewHelp();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526309));
            else
               value = currentAddr.getSurveyUploadNewHelp();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526309), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadNewImage() != null && !oldAddr.getSurveyUploadNewImage().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497720), language);
            String name = oldAddr.getSurveyUploadNewImage();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526329));
            else
               value = currentAddr.getSurveyUploadNewImage();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526329), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyUploadNewName() != null && !oldAddr.getSurveyUploadNewName().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(497720), language);
            String name = oldAddr.getSurveyUploadNewName();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526350));
            else
               value = currentAddr.getSurveyUploadNewName();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526350), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
      }
      // Save-and-return texts appear only when the survey offers saving; the save button text,
      // like the other buttons, is skipped when a save image is configured, while the remaining
      // texts come from SurveyTexts and don't depend on any image.
      if (!noQuiz && oldSurvey.getSaveAndBack())
      {
         logger.debug(MessageTable.decode(526370));
         if (oldSurvey.getSaveImage() == null || oldSurvey.getSaveImage().trim().equals(""))
         {
            if (oldSurvey.getSaveButtonText() != null && !oldSurvey.getSaveButtonText().trim().equals(""))
            {
               String text = Utilities.getLocalizedText(MessageTable.decode(526479), language);
               String name = oldSurvey.getSaveButtonText();
               String value;
               if (fromDatabase)
                  value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526514));
               else
                  value = currentSurvey.getSaveButtonText();
               html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526514), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
            }
         }
         if (oldAddr.getSurveyComebackHelp() != null && !oldAddr.getSurveyComebackHelp().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(526525), language);
            String name = oldAddr.getSurveyComebackHelp();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526553));
            else
               value = currentAddr.getSurveyComebackHelp();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526553), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyComebackEmail() != null && !oldAddr.getSurveyComebackEmail().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(526525), language);
            String name = oldAddr.getSurveyComebackEmail();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526572));
            else
               value = currentAddr.getSurveyComebackEmail();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526572), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyComebackEmailSubject() != null && !oldAddr.getSurveyComebackEmailSubject().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(499618), language);
            String name = oldAddr.getSurveyComebackEmailSubject();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526592));
            else
               value = currentAddr.getSurveyComebackEmailSubject();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526592), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyComebackEmailBody() != null && !oldAddr.getSurveyComebackEmailBody().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(526619), language);
            String name = oldAddr.getSurveyComebackEmailBody();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526649));
            else
               value = currentAddr.getSurveyComebackEmailBody();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526649), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyComebackLinkSent() != null && !oldAddr.getSurveyComebackLinkSent().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(526673), language);
            String name = oldAddr.getSurveyComebackLinkSent();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526705));
            else
               value = currentAddr.getSurveyComebackLinkSent();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526705), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyComebackSendButton() != null && !oldAddr.getSurveyComebackSendButton().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(526728), language);
            String name = oldAddr.getSurveyComebackSendButton();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526762));
            else
               value = currentAddr.getSurveyComebackSendButton();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526762), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyComebackInvalidEmail() != null && !oldAddr.getSurveyComebackInvalidEmail().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(499726), language);
            String name = oldAddr.getSurveyComebackInvalidEmail();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526787));
            else
               value = currentAddr.getSurveyComebackInvalidEmail();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526787), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
      }
      // Without braces, the !noQuiz test governs only the single if that follows, which is the
      // whole cancel-button block.
      if (!noQuiz)
         if (oldAddr.getCancelButton() != null && !oldAddr.getCancelButton().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(526814), language);
            String name = oldAddr.getCancelButton();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526845));
            else
               value = currentAddr.getCancelButton();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526845), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
      logger.debug(MessageTable.decode(526858));
      // Login and invitation texts are shown for any non-poll survey whose SurveyTexts carry them;
      // the three help texts use the multi-line layout.
      if (!noQuiz)
      {
         if (oldAddr.getSurveyLoginInviteeId() != null && !oldAddr.getSurveyLoginInviteeId().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(501772), language);
            String name = oldAddr.getSurveyLoginInviteeId();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526944));
            else
               value = currentAddr.getSurveyLoginInviteeId();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526944), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyLoginInviteeIdKey() != null && !oldAddr.getSurveyLoginInviteeIdKey().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(501826), language);
            String name = oldAddr.getSurveyLoginInviteeIdKey();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526965));
            else
               value = currentAddr.getSurveyLoginInviteeIdKey();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526965), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyLoginPassword() != null && !oldAddr.getSurveyLoginPassword().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(501884), language);
            String name = oldAddr.getSurveyLoginPassword();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(526989));
            else
               value = currentAddr.getSurveyLoginPassword();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(526989), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyLoginRespondentId() != null && !oldAddr.getSurveyLoginRespondentId().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(501996), language);
            String name = oldAddr.getSurveyLoginRespondentId();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(527009));
            else
               value = currentAddr.getSurveyLoginRespondentId();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(527009), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyLoginTicket() != null && !oldAddr.getSurveyLoginTicket().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(502112), language);
            String name = oldAddr.getSurveyLoginTicket();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(527033));
            else
               value = currentAddr.getSurveyLoginTicket();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(527033), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyLoginButton() != null && !oldAddr.getSurveyLoginButton().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(501666), language);
            String name = oldAddr.getSurveyLoginButton();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(527051));
            else
               value = currentAddr.getSurveyLoginButton();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(527051), QuestionHtmlBuilder.SINGLE_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyLoginReturnHelp() != null && !oldAddr.getSurveyLoginReturnHelp().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(502056), language);
            String name = oldAddr.getSurveyLoginReturnHelp();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(527069));
            else
               value = currentAddr.getSurveyLoginReturnHelp();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(527069), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyLoginPasswordHelp() != null && !oldAddr.getSurveyLoginPasswordHelp().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(501936), language);
            String name = oldAddr.getSurveyLoginPasswordHelp();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(527091));
            else
               value = currentAddr.getSurveyLoginPasswordHelp();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(527091), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
         }
         if (oldAddr.getSurveyLoginInviteeHelp() != null && !oldAddr.getSurveyLoginInviteeHelp().trim().equals(""))
         {
            String text = Utilities.getLocalizedText(MessageTable.decode(501714), language);
            String name = oldAddr.getSurveyLoginInviteeHelp();
            String value;
            if (fromDatabase)
               value = QuestionHtmlBuilder.getParameter(request, MessageTable.decode(527115));
            else
               value = currentAddr.getSurveyLoginInviteeHelp();
            html.append(buildSurveyTextField(request, name, value, text, MessageTable.decode(527115), QuestionHtmlBuilder.MULTI_LINE_FIELD, language));
         }
      }
      // The buffer is returned even when no block matched, so a survey with no non-blank texts
      // yields an empty buffer rather than null.
      return html;
   }

   /**
    * Lists the request's parameters as rows under a heading, each row showing a caption and the
    * encoded value. A parameter is listed only if its name isn't in SurveyParameterLoader's ignore
    * list and its value is non-blank. The intro block built in errorBlock is inserted only when at
    * least one row was produced, so a request with no listable parameters yields just the heading
    * and the closing fragment.
    */
   public static StringBuffer buildParameterHtml(HttpServletRequest request, String language)
   {
	   logger.debug(MessageTable.decode(524967));
      // Rows are collected apart from ret so that, after the loop, the code can tell whether any
      // row exists before deciding to put errorBlock ahead of them.
      StringBuffer parameterField = new StringBuffer();
      if (language == null || language.trim().equals("")) language = SystemGlobals.getLanguage();
      // Names in this list are never shown, whatever their values.
      ArrayList ignoreList = SurveyParameterLoader.getIgnoredParameterNames();
      StringBuffer ret = new StringBuffer();
      String text = Utilities.getLocalizedText(MessageTable.decode(525068), language);
      ret.append(MessageTable.decode(523448));
      ret.append(MessageTable.decode(525109));
      ret.append(MessageTable.decode(525163));
      ret.append(MessageTable.decode(525176));
      ret.append(MessageTable.decode(3211));
      ret.append(text);
      ret.append(MessageTable.decode(525180));
      // Built before the loop but only used after it, once it is known whether any row follows.
      StringBuffer errorBlock = new StringBuffer();
      String errorInputName = Utilities.getLocalizedText(MessageTable.decode(525198), language);
      String errorLabel = Utilities.getLocalizedText(MessageTable.decode(525230), language);
      errorBlock.append(MessageTable.decode(523448));
      errorBlock.append(MessageTable.decode(525267));
      errorBlock.append(errorInputName);
      errorBlock.append(MessageTable.decode(525298));
      errorBlock.append(MessageTable.decode(525305));
      errorBlock.append(errorLabel);
      errorBlock.append(MessageTable.decode(525332));
      errorBlock.append(MessageTable.decode(523448));
      // The enumeration order is whatever the container returns, so this code does not fix the
      // order of the rows.
      for (Enumeration e = request.getParameterNames(); e.hasMoreElements();)
      {
         // Concatenating with "" turns each enumerated element into a String for the ignore check
         // and the parameter lookup.
         String parameterName = e.nextElement() + "";
         if (!ignoreList.contains(parameterName))
         {
            String parameterValue = QuestionHtmlBuilder.getParameter(request, parameterName);
            // Looks up a localized caption keyed by a decoded prefix plus the parameter name; when
            // the lookup returns null, the raw parameter name is shown instead, and either one is
            // encoded.
            String parameterLabel = Utilities.getLocalizedText(MessageTable.decode(525344) + parameterName, language);
            // Parameters present but blank are dropped, so a row only appears for a value that
            // would show something.
            if (parameterValue != null && !parameterValue.trim().equals(""))
            {
               parameterField.append(MessageTable.decode(525267));
               if (parameterLabel != null)
               {
                  parameterField.append(Util.htmlEncode(parameterLabel));
               }
               else
               {
                  parameterField.append(Util.htmlEncode(parameterName));
               }
               parameterField.append(MessageTable.decode(167309));
               parameterField.append(MessageTable.decode(525305));
               parameterField.append(Util.htmlEncode(parameterValue));
               parameterField.append(MessageTable.decode(451205));
            }
         }
      }
      // Every row starts with markup, so any listed parameter makes this true and errorBlock is
      // placed before the rows.
      if (parameterField != null && !parameterField.toString().trim().equals(""))
         ret.append(errorBlock);
      ret.append(parameterField);
      ret.append(MessageTable.decode(523448));
      return ret;
   }

   /**
    * Builds the full editing block for one question by concatenating, in this order, help text,
    * question text, heading, a decoded fragment, the type-specific fields with tag fields, the
    * validator messages and the free-text label, then a closing fragment. Each part reads the
    * error state from the request on its own, and parts with nothing to show contribute an empty
    * buffer, except the rules part, which always ends with a separator. ViewException propagates
    * from the type, tag, matrix, multiple-choice, rules and free-text parts when the two questions
    * disagree.
    */
   public static StringBuffer buildQuestionHtml(Question currentQuestion, Question oldQuestion, int number, String language,
         HttpServletRequest request) throws ViewException
   {
	   logger.debug(MessageTable.decode(524829) + number);
      StringBuffer html = new StringBuffer();
      // Falls back to the request locale, the same rule as buildFieldHtml; the resolved language
      // is passed to every part so all captions use one language.
      if (language == null || language.trim().equals("")) language = request.getLocale().getLanguage();
      // The parts run left to right, so a ViewException from the type or rules part is thrown
      // after the help, question and heading parts have already been built and discards them.
      html.append(buildHelpTextHtml(currentQuestion, oldQuestion, number, language, request)).append(buildQuestionTextHtml(currentQuestion, oldQuestion, number, language, request)).append(
            buildHeadingHtml(currentQuestion, oldQuestion, number, language, request)).append(MessageTable.decode(524916)).append(buildQuestionTypeHtml(currentQuestion, oldQuestion, number, language, request)).append(
            buildRulesHtml(currentQuestion, oldQuestion, number, language, request)).append(buildItemNameHtml(currentQuestion, oldQuestion, number, language, request)).append(MessageTable.decode(461965));
      return html;
   }

   /**
    * The id builders below share one decoded prefix, followed by the question number and a
    * kind-specific decoded suffix; two-index ids add a decoded separator and the second index. For
    * example questionId(3) and headingId(3) differ only in their suffix, and optionId(3, 1) is
    * prefix, 3, option suffix, separator, 1. Each id both names an input and is the parameter read
    * back on an error redisplay, so changing a format renames the submitted fields.
    */
   public static String questionId(int i)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(494765);
   }

   public static String headingId(int i)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(185263);
   }

   public static String helpTextId(int i)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(185252);
   }

   /**
    * Used by buildRatingHtml for the minimum, maximum and not-applicable texts as indexes 0, 1 and
    * 2.
    */
   public static String optionId(int i, int j)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(183098) + MessageTable.decode(459859) + j;
   }

   /**
    * Used by buildRatingHtml for each scale label, indexed by the label's position in the rating.
    */
   public static String cellId(int i, int j)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(524817) + MessageTable.decode(459859) + j;
   }

   /**
    * Used by buildRulesHtml for validator messages, indexed by position in the question's
    * validator list, including positions skipped for blank messages.
    */
   public static String itemId(int i, int j)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(183679) + MessageTable.decode(459859) + j;
   }

   /**
    * One per question, since a question has a single free-text label.
    */
   public static String itemNameId(int i)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(524808);
   }

   /**
    * Names the multiple-choice option inputs; buildMultipleChoiceHtml also passes it to hasError
    * to mark an option that has messages.
    */
   public static String errorId(int i, int j)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(182788) + MessageTable.decode(459859) + j;
   }

   /**
    * Used by buildNumericHtml with 0 for the prefix label and 1 for the postfix label.
    */
   public static String labelId(int i, int j)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(182930) + MessageTable.decode(459859) + j;
   }

   /**
    * Names the matrix show-hidden-rows label; it reuses the suffix of attributeId and matrixCellId
    * and ends with its own decoded fragment instead of numeric indexes.
    */
   public static String headingLabelId(int i)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(182494) + MessageTable.decode(524737);
   }

   /**
    * The value of m selects the shape: 2 uses i, j, k and n; 1 uses i, l and n; 3 uses i and n;
    * any other m returns null. The method called has passes its arguments in the order qNo, r,
    * fieldNo, fid, type, option index, so a tag dropdown (type 1, fid = tag position 2, question
    * 4) names its third item dropdownOptionId(4, 0, 0, 2, 1, 3). Index n is 0 for the dropdown
    * label and i + 1 for item i.
    */
   public static String dropdownOptionId(int i, int j, int k, int l, int m, int n)
   {
      if (m == 2) return MessageTable.decode(3028) + i + MessageTable.decode(524753) + j + MessageTable.decode(459859) + k + MessageTable.decode(524769) + n;
      if (m == 1) return MessageTable.decode(3028) + i + MessageTable.decode(524776) + l + MessageTable.decode(524769) + n;
      if (m == 3) return MessageTable.decode(3028) + i + MessageTable.decode(524798) + MessageTable.decode(524769) + n;
      return null;
   }

   /**
    * Names matrix group headings by group index; it shares its suffix with matrixCellId, and the
    * two differ only in how many indexes follow.
    */
   public static String attributeId(int i, int j)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(182494) + MessageTable.decode(459859) + j;
   }

   /**
    * Row first, then column, matching the [row][column] indexing of the cell arrays in
    * buildMatrixHtml.
    */
   public static String matrixCellId(int i, int j, int k)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(182494) + MessageTable.decode(459859) + j + MessageTable.decode(459859) + k;
   }

   /**
    * Its suffix is also what buildMatrixCellField searches for in an id to force the multi-line
    * layout, so no other cell id may contain that suffix or it would be forced too.
    */
   public static String matrixHelpId(int i, int j, int k)
   {
      return MessageTable.decode(3028) + i + MessageTable.decode(522655) + MessageTable.decode(459859) + j + MessageTable.decode(459859) + k;
   }

   /**
    * Uses a different prefix from the question ids, so section title fields can't collide with
    * question fields of the same number.
    */
   public static String dropdownRowId(int i)
   {
      return MessageTable.decode(524721) + i + MessageTable.decode(524724);
   }

   /**
    * Section number i and zero-based text index j; used by buildOptionRows both to name the input
    * and to read it back.
    */
   public static String dropdownId(int i, int j)
   {
      return MessageTable.decode(524721) + i + MessageTable.decode(99242) + MessageTable.decode(459859) + j;
   }

   /**
    * Builds the tag-field dropdowns and then the type-specific fields chosen by getQuestionType,
    * where cases 1 to 5 cast to rating, numeric, multiple-choice, matrix and dropdown classes; any
    * other type adds nothing. The old question is cast to the same class as the current one, so
    * both must be of the same kind or a ClassCastException follows. If both parts come out blank,
    * the still-empty buffer is returned without a caption; otherwise a captioned block holds the
    * tags first and then the type fields.
    */
   private static StringBuffer buildQuestionTypeHtml(Question currentQuestion, Question oldQuestion, int number, String language,
         HttpServletRequest request) throws ViewException
   {
	   logger.debug(MessageTable.decode(524604) + number);
      StringBuffer html = new StringBuffer();
      String textLabel = Utilities.getLocalizedText(MessageTable.decode(524692), language);
      // Built before the switch so that a tag-count mismatch throws before any type field is
      // built.
      StringBuffer tagField = buildTagFieldHtml(currentQuestion, oldQuestion, number, language, request);
      switch (currentQuestion.getQuestionType())
      {
      case 1:
         QuestionRating cRating = (QuestionRating) currentQuestion;
         QuestionRating oldRating = (QuestionRating) oldQuestion;
         // The null check guards only the current object; a null old question passes the cast and
         // fails inside the type builder.
         if (cRating != null) html.append(buildRatingHtml(cRating, oldRating, number, request, language));
         break;
      case 2:
         QuestionNumeric cNumeric = (QuestionNumeric) currentQuestion;
         QuestionNumeric oldNumeric = (QuestionNumeric) oldQuestion;
         if (cNumeric != null) html.append(buildNumericHtml(cNumeric, oldNumeric, number, request,language));
         break;
      case 3:
         QuestionMultiple cMultiple = (QuestionMultiple) currentQuestion;
         QuestionMultiple oldMultiple = (QuestionMultiple) oldQuestion;
         if (cMultiple != null) html.append(buildMultipleChoiceHtml(cMultiple, oldMultiple, number, request,language));
         break;
      case 4:
         QuestionMatrix cMatrix = (QuestionMatrix) currentQuestion;
         QuestionMatrix oldMatrix = (QuestionMatrix) oldQuestion;
         if (cMatrix != null) html.append(buildMatrixHtml(cMatrix, oldMatrix, number, language, request));
         break;
      case 5:
         QuestionDropdown cDropdown = (QuestionDropdown) currentQuestion;
         QuestionDropdown oldDropdown = (QuestionDropdown) oldQuestion;
         if (cDropdown != null) html.append(buildDropdownQuestionHtml(cDropdown, oldDropdown, number, language, request));
         break;
      }
      String questionField = html.toString();
      String tagString = tagField.toString();
      boolean addTable = true, printTag = true;
      if (questionField == null || questionField.trim().equals("")) addTable = false;
      if (tagString == null || tagString.trim().equals("")) printTag = false;
      // html is still empty here, so returning it gives the caller an empty buffer and no caption.
      if (addTable == false && printTag == false) return html;
      StringBuffer rList = new StringBuffer();
      rList.append(MessageTable.decode(521374));
      rList.append(MessageTable.decode(523618));
      rList.append(textLabel);
      rList.append(MessageTable.decode(451205));
      rList.append(MessageTable.decode(523448));
      if (printTag) rList.append(tagField);
      // The separator is appended to the type fields, after which they are placed in rList behind
      // the caption and any tags.
      html.append(MessageTable.decode(523448));
      rList.append(html);
      return rList;
   }

   /**
    * Appends a dropdown editor for every tag field whose type is 1; other tag types add nothing.
    * The reference dropdown comes from currentQuestion and the starting values from oldQuestion at
    * the same position, and that position x becomes part of each option id. A null oldQuestion
    * throws NullPointerException with a message, and differing tag counts throw ViewException
    * before any field is built.
    */
   private static StringBuffer buildTagFieldHtml(Question currentQuestion, Question oldQuestion, int number,
         String language, HttpServletRequest request) throws ViewException
   {
	   logger.debug(MessageTable.decode(524335) + number);
      if (oldQuestion == null) throw new NullPointerException(MessageTable.decode(524424));
      StringBuffer html = new StringBuffer();
      int cTotal = currentQuestion.getTagFieldCount();
      int oTotal = oldQuestion.getTagFieldCount();
      if (cTotal != oTotal)
         throw new ViewException(MessageTable.decode(507386), MessageTable.decode(524490) + oTotal + MessageTable.decode(524559) +
               MessageTable.decode(524577) + cTotal + MessageTable.decode(214637));
      if (cTotal > 0)
         for (int x = 0; x < cTotal; x++)
         {
            QuestionTagField dbTag = currentQuestion.getTagFieldAt(x);
            QuestionTagField ctag = oldQuestion.getTagFieldAt(x);
            // The type test reads only the reference tag, so the paired tag from oldQuestion is
            // assumed to be a dropdown as well.
            if (dbTag.getTagFieldType() == 1) html.append(buildTagDropdownHtml(dbTag.getDropdownOptions(), ctag.getDropdownOptions(), number, language, x, request));
         }
      return html;
   }

   /**
    * Tag dropdowns use id shape 1: question number, tag position and option index. For qNo 4 and
    * fieldNo 2 the label field is dropdownOptionId(4, 0, 0, 2, 1, 0).
    */
   private static StringBuffer buildTagDropdownHtml(Dropdown d1, Dropdown d2, int qNo, String language, int fieldNo, HttpServletRequest request)
   {
      return has(d1, d2, qNo, language, 0, 0, fieldNo, 1, request);
   }

   /**
    * Matrix dropdowns use id shape 2 with r and fieldNo as the two cell indexes; buildMatrixHtml
    * passes the column as r and the row as fieldNo, so this id carries the column first, the
    * reverse of matrixCellId and matrixHelpId.
    */
   private static StringBuffer buildMatrixDropdownHtml(Dropdown d1, Dropdown d2, int qNo, String language, int r, int fieldNo, HttpServletRequest request)
   {
      return has(d1, d2, qNo, language, r, fieldNo, 0, 2, request);
   }

   /**
    * A dropdown question has exactly one dropdown, so shape 3 needs only the question number and
    * the option index; a null oldQuestion throws with the question number before has is reached.
    */
   private static StringBuffer buildDropdownQuestionHtml(QuestionDropdown currentQuestion, QuestionDropdown oldQuestion, int number, String language, HttpServletRequest request)
   {
	   logger.debug(MessageTable.decode(524182) + number);
      if (oldQuestion == null)
         throw new NullPointerException(MessageTable.decode(524270) + number + MessageTable.decode(522972));
      return has(currentQuestion.getDropdown(), oldQuestion.getDropdown(), number, language, 0, 0, 0, 3, request);
   }

   /**
    * Renders one dropdown: a field for its label, if d1 has a non-blank one, with option index 0,
    * then one field per non-blank item of d1 with index i + 1. Reference text always comes from
    * d1; the starting value comes from d2 at the same position or, after a rejected submit, from
    * the request. d2 needs at least as many items as d1 unless the request carries errors, or
    * iList2.get(i) throws. qNo, r, fieldNo, fid and type are passed unchanged to dropdownOptionId
    * to name each field.
    */
   private static StringBuffer has(Dropdown d1, Dropdown d2, int qNo, String language, int r, int fieldNo, int fid, int type,
         HttpServletRequest request)
   {
      logger.debug(MessageTable.decode(523922) + qNo);
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      StringBuffer html = new StringBuffer();
      ArrayList iList = d1.getDropdownItems();
      ArrayList iList2 = d2.getDropdownItems();
      String label = d1.getDropdownLabel();
      // A dropdown with a blank label still gets its item fields; only the index-0 field is left
      // out.
      if (label != null && !label.trim().equals(""))
      {
         String displayValue = Util.htmlEncode(label);
         String preparedValue = Util.htmlEncode(label);
         String rawValue;
         String currentOptionText;
         if (fromDatabase)
            rawValue = QuestionHtmlBuilder.getParameter(request, dropdownOptionId(qNo, r, fieldNo, fid, type, 0));
         else
            rawValue = d2.getDropdownLabel();
         // The starting value is cleaned and encoded the same way whichever source it came from.
         currentOptionText = Util.htmlEncode(cleanText(rawValue));
         String id = dropdownOptionId(qNo, r, fieldNo, fid, type, 0);
         String labelId = MessageTable.decode(519933) + id;
         html.append(MessageTable.decode(519939));
         html.append(MessageTable.decode(524001));
         html.append(MessageTable.decode(524044));
         html.append("");
         html.append(MessageTable.decode(520045));
         html.append(preparedValue);
         html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
         html.append(MessageTable.decode(520084));
         html.append(MessageTable.decode(167309));
         // Texts longer than 60 characters, counted after encoding, take the multi-line layout and
         // shorter ones the single-line layout: a 61-character label takes the first branch, a
         // 60-character one the second.
         if (preparedValue.length() > 60)
         {
            html.append(MessageTable.decode(520093));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            // Only the label field's class comes from getFieldClass; the item fields below switch
            // their markup on their own hasError flag instead.
            String classVal = Util.getFieldClass(request, dropdownOptionId(qNo, r, fieldNo, fid, type, 0), MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(520364) + classVal + MessageTable.decode(520398));
            html.append(MessageTable.decode(438300));
            html.append(dropdownOptionId(qNo, r, fieldNo, fid, type, 0));
            html.append(MessageTable.decode(3211));
            html.append(currentOptionText);
            html.append(MessageTable.decode(520407));
         }
         else
         {
            html.append(MessageTable.decode(520429));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            html.append(MessageTable.decode(520470));
            html.append(id);
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(520511) + classVal + MessageTable.decode(316061));
            html.append(currentOptionText);
            html.append(MessageTable.decode(181237));
            html.append(MessageTable.decode(451205));
         }
         // After a long label (over 40 encoded characters) a separator is added, but only when
         // items follow; a long label on an empty dropdown gets none.
         if (preparedValue.length() > 40 && iList.size() > 0) html.append(MessageTable.decode(519716));
      }
      for (int i = 0; i < iList.size(); i++)
      {
         DropdownItem item = (DropdownItem) iList.get(i);
         String entry = item.getItemName();
         // Reset for each item, so one item's error never marks the next one.
         boolean getLog = false;
         if (entry != null && !entry.trim().equals(""))
         {
            String displayValue = Util.htmlEncode(entry);
            String preparedValue = Util.htmlEncode(entry);
            String rawValue;
            String currentOptionText;
            if (fromDatabase)
            {
               rawValue = QuestionHtmlBuilder.getParameter(request, dropdownOptionId(qNo, r, fieldNo, fid, type, i + 1));
               // hasError looks for messages filed under this exact option id, so only the options
               // a validation named are marked.
               getLog = QuestionHtmlBuilder.hasError(request, dropdownOptionId(qNo, r, fieldNo, fid, type, i + 1));
            }
            else
               rawValue = ((DropdownItem) iList2.get(i)).getItemName();
            currentOptionText = Util.htmlEncode(cleanText(rawValue));
            String id = dropdownOptionId(qNo, r, fieldNo, fid, type, i + 1);
            String labelId = MessageTable.decode(519933) + id;
            html.append(MessageTable.decode(522171));
            html.append(MessageTable.decode(519988));
            html.append(MessageTable.decode(520031));
            html.append("");
            html.append(MessageTable.decode(520045));
            html.append(preparedValue);
            html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
            html.append(MessageTable.decode(521831));
            if (preparedValue.length() > 60)
            {
               html.append(MessageTable.decode(520093));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               if (getLog) html.append(MessageTable.decode(522456));
               else html.append(MessageTable.decode(524059));
               html.append(MessageTable.decode(438300));
               html.append(id);
               html.append(MessageTable.decode(3211));
               html.append(currentOptionText);
               html.append(MessageTable.decode(520407));
            }
            else
            {
               html.append(MessageTable.decode(522519));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               html.append(MessageTable.decode(520470));
               html.append(id);
               if (getLog) html.append(MessageTable.decode(524104));
               else html.append(MessageTable.decode(524146));
               html.append(currentOptionText);
               html.append(MessageTable.decode(181237));
               html.append(MessageTable.decode(451205));
            }
            // Separators go between long items but never after the last one: with items of 50 and
            // 30 encoded characters, only the first is followed by one.
            if (preparedValue.length() > 40 && i < iList.size() - 1) html.append(MessageTable.decode(523448));
         }
      }
      return html;
   }

   /**
    * Adds the free-text label field only when currentQuestion has free text switched on and a
    * non-blank label. oldQuestion must then have free text on too, or a ViewException names the
    * question number. The starting value is oldQuestion's label or the itemNameId parameter, and
    * unlike the other parts this one writes its own caption at the start of its output.
    */
   private static StringBuffer buildItemNameHtml(Question currentQuestion, Question oldQuestion, int number, String language,
         HttpServletRequest request) throws ViewException
   {

	   logger.debug(MessageTable.decode(523698));
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      StringBuffer html = new StringBuffer();
      String textLabel = Utilities.getLocalizedText(MessageTable.decode(523765), language);
      if (currentQuestion.isFreeTextOn())
      {
         if (!oldQuestion.isFreeTextOn())
            throw new ViewException(MessageTable.decode(507386), MessageTable.decode(523796) + number + MessageTable.decode(523853));
         String displayValue = currentQuestion.getFreeTextLabel();
         if (displayValue != null && !displayValue.trim().equals(""))
         {
            String rawValue = Util.htmlEncode(displayValue);
            String preparedValue = Util.htmlEncode(displayValue);
            if (oldQuestion == null)
               throw new NullPointerException(MessageTable.decode(523796) + number + MessageTable.decode(522972));
            String currentOptionText;
            // After a rejected submit the value is read under itemNameId(number), the same id used
            // to name the input below.
            if (fromDatabase)
               currentOptionText = Util.htmlEncode(QuestionHtmlBuilder.cleanText(QuestionHtmlBuilder.getParameter(request,
                     itemNameId(number))));
            else currentOptionText = Util.htmlEncode(QuestionHtmlBuilder.cleanText(oldQuestion.getFreeTextLabel()));
            String id = itemNameId(number);
            String labelId = MessageTable.decode(519933) + id;
            html.append(MessageTable.decode(519606));
            html.append(MessageTable.decode(523618));
            html.append(textLabel);
            html.append(MessageTable.decode(451205));
            html.append(MessageTable.decode(519716));
            html.append(MessageTable.decode(519988));
            html.append(MessageTable.decode(520031));
            html.append("");
            html.append(MessageTable.decode(520045));
            html.append(preparedValue);
            html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + rawValue + MessageTable.decode(440070));
            html.append(MessageTable.decode(521831));
            // The 60-character threshold is measured on the encoded reference label, not on the
            // starting value.
            if (preparedValue.length() > 60)
            {
               html.append(MessageTable.decode(520093));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               html.append(MessageTable.decode(521845));
               html.append(MessageTable.decode(438300));
               html.append(id);
               html.append(MessageTable.decode(3211));
               html.append(currentOptionText);
               html.append(MessageTable.decode(520407));
            }
            else
            {
               html.append(MessageTable.decode(520429));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               html.append(MessageTable.decode(520470));
               html.append(id);
               html.append(MessageTable.decode(523887));
               html.append(currentOptionText);
               html.append(MessageTable.decode(452299));
            }
            // Always closes with a separator once a field was built, so the question block ends
            // the same way whether the label was long or short.
            html.append(MessageTable.decode(519716));
         }
      }
      return html;
   }

   /**
    * Builds a matrix in three parts: one field per non-empty group heading, then a field for each
    * dropdown cell (type 2) or label cell (type 1) plus one for any cell with help text, and
    * finally a captioned field for the show-hidden-rows label. Groups are paired by index and
    * cells by row and column, with column and row counts checked first; a null partner for a cell
    * that needs one throws NullPointerException naming the position. The fields of the first two
    * parts are appended only if at least one of them is non-blank.
    */
   private static StringBuffer buildMatrixHtml(QuestionMatrix cMatrix, QuestionMatrix oldMatrix, int qNo, String language,
         HttpServletRequest request) throws ViewException
   {

	   logger.debug(MessageTable.decode(522765) + qNo);
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      StringBuffer html = new StringBuffer();
      StringBuffer groupHtml = new StringBuffer();
      StringBuffer tagHtml = new StringBuffer();
      if (logger.isDebugEnabled()) logger.debug(MessageTable.decode(522840) + qNo);
      QuestionMatrixGroup[] groups = cMatrix.getGroups();
      if (oldMatrix == null)
         throw new NullPointerException(MessageTable.decode(522910) + qNo + MessageTable.decode(522972));
      // dbGroups is read by the same index as groups, so oldMatrix needs at least as many groups
      // as cMatrix or the array access fails; the two lengths are logged but not compared.
      QuestionMatrixGroup[] dbGroups = oldMatrix.getGroups();
      if (logger.isDebugEnabled())
         logger.debug(MessageTable.decode(522994) + groups.length + MessageTable.decode(523055) + dbGroups.length);
      for (int i = 0; i < groups.length; i++)
      {
         QuestionMatrixGroup currentGroup = groups[i];
         QuestionMatrixGroup dbGroup = dbGroups[i];
         if (logger.isDebugEnabled())
            logger.debug(MessageTable.decode(523076) + i + MessageTable.decode(523156) + (currentGroup == null) + MessageTable.decode(523177) + (dbGroup == null));
         String group = currentGroup.getHeading();
         // This test does not trim, so a heading of only spaces still gets a field, unlike the
         // blank checks elsewhere in this class.
         if (currentGroup.getHeading() != null && !currentGroup.getHeading().equals(""))
         {
            if (logger.isDebugEnabled()) logger.debug(MessageTable.decode(523194));
            String displayValue = Util.htmlEncode(group);
            String preparedValue = Util.htmlEncode(group);
            String rawValue;
            String currentOptionText;
            // After a rejected submit the heading is read under attributeId(qNo, i), the id the
            // input below is named with.
            if (fromDatabase)
               rawValue = QuestionHtmlBuilder.getParameter(request, attributeId(qNo, i));
            else
               rawValue = dbGroup.getHeading();
            currentOptionText = Util.htmlEncode(cleanText(rawValue));
            String id = attributeId(qNo, i);
            String labelId = MessageTable.decode(519933) + id;
            groupHtml.append(MessageTable.decode(519939));
            groupHtml.append(MessageTable.decode(519988));
            groupHtml.append(MessageTable.decode(520031));
            groupHtml.append("");
            groupHtml.append(MessageTable.decode(520045));
            groupHtml.append(preparedValue);
            groupHtml.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
            groupHtml.append(MessageTable.decode(520084));
            groupHtml.append(MessageTable.decode(167309));
            if (preparedValue.length() > 60)
            {
               groupHtml.append(MessageTable.decode(520093));
               groupHtml.append(MessageTable.decode(520131));
               groupHtml.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               groupHtml.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               groupHtml.append(MessageTable.decode(520280));
               String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
               groupHtml.append(MessageTable.decode(520364) + classVal + MessageTable.decode(520398));
               groupHtml.append(MessageTable.decode(438300));
               groupHtml.append(id);
               groupHtml.append(MessageTable.decode(3211));
               groupHtml.append(currentOptionText);
               groupHtml.append(MessageTable.decode(520407));
            }
            else
            {
               groupHtml.append(MessageTable.decode(520429));
               groupHtml.append(MessageTable.decode(520131));
               groupHtml.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               groupHtml.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               groupHtml.append(MessageTable.decode(520280));
               groupHtml.append(MessageTable.decode(520470));
               String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
               groupHtml.append(id);
               groupHtml.append(MessageTable.decode(520511) + classVal + MessageTable.decode(316061));
               groupHtml.append(currentOptionText);
               groupHtml.append(MessageTable.decode(181237));
               groupHtml.append(MessageTable.decode(451205));
            }
            // Unlike the dropdown and option builders, a long heading gets a separator even when
            // it is the last one.
            if (preparedValue.length() > 40) groupHtml.append(MessageTable.decode(519716));
         }
      }
      QuestionMatrixCell[][] cMatrixCells = cMatrix.getCells();
      QuestionMatrixCell[][] dbMatrixCells = oldMatrix.getCells();
      // Checked before any cell is read so both cell arrays can be indexed with the same column
      // bound.
      if (cMatrix.getColumnCount() != oldMatrix.getColumnCount())
         throw new ViewException(MessageTable.decode(507386), MessageTable.decode(523254) + qNo + MessageTable.decode(523306) +
               cMatrix.getColumnCount() + MessageTable.decode(523334) + oldMatrix.getColumnCount() + MessageTable.decode(214637));
      // Columns form the outer loop and rows the inner one, so fields come out column by column:
      // for a 2 by 2 matrix the order, as (row, column), is (0,0), (1,0), (0,1), (1,1).
      for (int j = 0; j < cMatrix.getColumnCount(); j++)
      {
         if (logger.isDebugEnabled()) logger.debug(MessageTable.decode(523376) + qNo + MessageTable.decode(492197) + j);
         // The row counts are rechecked for every column; neither matrix changes inside the loop,
         // so the result is the same each time.
         if (cMatrix.getRowCount() != oldMatrix.getRowCount())
            throw new ViewException(MessageTable.decode(507386), MessageTable.decode(523254) + qNo + MessageTable.decode(523306) +
                  cMatrix.getColumnCount() + MessageTable.decode(523334) + oldMatrix.getColumnCount() + MessageTable.decode(214637));
         for (int i = 0; i < cMatrix.getRowCount(); i++)
         {
            // The cell arrays are indexed row first, column second.
            QuestionMatrixCell cMatrixCell = cMatrixCells[i][j];
            QuestionMatrixCell dbMatrixCell = dbMatrixCells[i][j];
            // A null cell in cMatrix yields no field at all, whatever the paired cell in oldMatrix
            // holds.
            if (cMatrixCell != null)
            {
               // The type tests are separate ifs, and the help-text test runs for every non-null
               // cell whatever its type, so one cell can yield both a content field and a help
               // field.
               if (cMatrixCell.getType() == 2)
               {
                  if (dbMatrixCell == null)
                     throw new NullPointerException(MessageTable.decode(523254) + qNo + MessageTable.decode(523423) + i +
                           MessageTable.decode(523445) + j + MessageTable.decode(522432));
                  // The column j goes in the r position and the row i in the fieldNo position of
                  // buildMatrixDropdownHtml.
                  tagHtml.append(buildMatrixDropdownHtml(cMatrixCell.getDropdown(), dbMatrixCell.getDropdown(), qNo, language, j, i, request));
               }
               if (cMatrixCell.getType() == 1)
               {
                  if (dbMatrixCell == null)
                     throw new NullPointerException(MessageTable.decode(523254) + qNo + MessageTable.decode(523423) + i +
                           MessageTable.decode(523445) + j + MessageTable.decode(522432));
                  String revisedLabelVal;
                  String preparedLabelVal = Util.htmlEncode(cMatrixCell.getLabel());
                  String id = matrixCellId(qNo, i, j);
                  if (fromDatabase) revisedLabelVal = QuestionHtmlBuilder.getParameter(request, id);
                  else
                     revisedLabelVal = dbMatrixCell.getLabel();

                  // The reference label arrives encoded and the starting value cleaned and
                  // encoded, so buildMatrixCellField receives both ready for markup.
                  tagHtml.append(buildMatrixCellField(request, preparedLabelVal, Util.htmlEncode(QuestionHtmlBuilder.cleanText(revisedLabelVal)), id, language));
                  // The separator is appended to html, not tagHtml; at this point html holds only
                  // such separators, so they end up ahead of all group and cell fields when those
                  // are appended below.
                  if (preparedLabelVal != null && preparedLabelVal.length() > 40 && j < cMatrix.getColumnCount() - 1 &&
                        i < cMatrix.getRowCount() - 1) html.append(MessageTable.decode(523448));
               }
               // Encoded before the emptiness test, and the encoded text is what
               // buildMatrixCellField receives as the reference.
               String helpText = Util.htmlEncode(cMatrixCell.getHelpText());
               if (!Utilities.isNullOrEmpty(helpText))
               {
                  if (dbMatrixCell == null)
                     throw new NullPointerException(MessageTable.decode(523254) + qNo + MessageTable.decode(523423) + i +
                           MessageTable.decode(523445) + j + MessageTable.decode(522432));
                  String revisedHelpTextVal;
                  String id = matrixHelpId(qNo, i, j);
                  if (fromDatabase) revisedHelpTextVal = QuestionHtmlBuilder.getParameter(request, id);
                  else
                     revisedHelpTextVal = dbMatrixCell.getHelpText();

                  tagHtml.append(buildMatrixCellField(request, helpText, Util.htmlEncode(QuestionHtmlBuilder.cleanText(revisedHelpTextVal)), id, language));

                  if (helpText.length() > 40 && j < cMatrix.getColumnCount() - 1 && i < cMatrix.getRowCount() - 1)
                     html.append(MessageTable.decode(523448));
               }
            }
         }
      }
      if (logger.isDebugEnabled()) logger.debug(MessageTable.decode(523497) + qNo);
      // groupHtml and tagHtml are created above and never null; the test only keeps
      // whitespace-only output out of the result.
      if ((groupHtml != null && !groupHtml.toString().trim().equals("")) ||
            (tagHtml != null && !tagHtml.toString().trim().equals("")))
      {
         html.append(groupHtml);
         html.append(tagHtml);
      }

      StringBuffer rText = new StringBuffer();
      String groupTypeVal = cMatrix.getShowHiddenRowsLabel();
      if (groupTypeVal != null && !groupTypeVal.trim().equals(""))
      {
         String preparedType = Util.htmlEncode(groupTypeVal);
         // displayValue holds the encoded label without line-break conversion, while displayType
         // carries the converted form and drives the 60-character layout choice.
         String displayValue = new String(preparedType);
         String displayType = Util.displayLineBreaks(preparedType);
         String rawValue;
         String currentOptionText;
         String id = headingLabelId(qNo);
         // The show-hidden-rows value is read under headingLabelId(qNo), the id of the input
         // below.
         if (fromDatabase) rawValue = QuestionHtmlBuilder.getParameter(request, id);
         else
            rawValue = oldMatrix.getShowHiddenRowsLabel();
         currentOptionText = Util.htmlEncode(cleanText(rawValue));
         String labelId = MessageTable.decode(519933) + id;
         rText.append(MessageTable.decode(522171));
         rText.append(MessageTable.decode(523576));
         rText.append(MessageTable.decode(520031));
         rText.append("");
         rText.append(MessageTable.decode(520045));
         rText.append(displayType);
         rText.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
         rText.append(MessageTable.decode(520084));
         rText.append(MessageTable.decode(167309));
         if (displayType.length() > 60)
         {
            rText.append(MessageTable.decode(522671));
            rText.append(MessageTable.decode(520131));
            rText.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            rText.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            rText.append(MessageTable.decode(520280));
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            rText.append(MessageTable.decode(520364) + classVal + MessageTable.decode(520398));
            rText.append(MessageTable.decode(438300));
            rText.append(id);
            rText.append(MessageTable.decode(3211));
            rText.append(currentOptionText);
            rText.append(MessageTable.decode(520407));
         }
         else
         {
            rText.append(MessageTable.decode(520429));
            rText.append(MessageTable.decode(520131));
            rText.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            rText.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            rText.append(MessageTable.decode(520280));
            rText.append(MessageTable.decode(520470));
            rText.append(id);
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            rText.append(MessageTable.decode(520511) + classVal + MessageTable.decode(316061));
            rText.append(currentOptionText);
            rText.append(MessageTable.decode(181237));
            rText.append(MessageTable.decode(451205));
         }
         // rText already holds markup here, so the caption and field appear whenever the label is
         // non-blank.
         if (!Utilities.isNullOrEmpty(rText.toString()))
         {
            html.append(MessageTable.decode(521374));
            html.append(MessageTable.decode(523618));
            html.append(Utilities.getLocalizedText(MessageTable.decode(523679), language));
            html.append(MessageTable.decode(451205));
            html.append(MessageTable.decode(523448));
            html.append(rText);
         }
      }
      return html;
   }

   /**
    * Renders one matrix cell field, comparing originalValue with currentValue, both already
    * encoded by buildMatrixHtml; nothing is produced for a blank originalValue. The layout is
    * multi-line when originalValue exceeds 60 characters or when qualifiedId contains the
    * matrixHelpId suffix, so every help-text field uses it regardless of length: a 10-character
    * help text still gets it, a 10-character label does not.
    */
   private static StringBuffer buildMatrixCellField(HttpServletRequest request, String originalValue, String currentValue,
         String qualifiedId, String language)
   {
      StringBuffer html = new StringBuffer();
      if (originalValue != null && !originalValue.trim().equals(""))
      {
         String labelId = MessageTable.decode(519933) + qualifiedId;
         // The class is chosen once and reused in whichever branch runs below.
         String classVal = Util.getFieldClass(request, qualifiedId, MessageTable.decode(520342), MessageTable.decode(520358));
         html.append(MessageTable.decode(522171));
         html.append(MessageTable.decode(522602));
         html.append(MessageTable.decode(520031));
         html.append("");
         html.append(MessageTable.decode(520045));
         // The visible copy gets line-break conversion while the copy inside the labelId fragment
         // stays as the plain encoded text.
         html.append(Util.displayLineBreaks(originalValue));
         html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + originalValue + MessageTable.decode(440070));
         html.append(MessageTable.decode(520084));
         html.append(MessageTable.decode(167309));
         if (originalValue.length() > 60 || qualifiedId.contains(MessageTable.decode(522655)))
         {
            html.append(MessageTable.decode(522671));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + qualifiedId + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            html.append(MessageTable.decode(522720) + classVal + MessageTable.decode(520398));
            html.append(MessageTable.decode(438300));
            html.append(qualifiedId);
            html.append(MessageTable.decode(3211));
            html.append(currentValue);
            html.append(MessageTable.decode(520407));
         }
         else
         {
            html.append(MessageTable.decode(520429));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + qualifiedId + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            html.append(MessageTable.decode(520470));
            html.append(qualifiedId);
            html.append(MessageTable.decode(520511) + classVal + MessageTable.decode(316061));
            html.append(currentValue);
            html.append(MessageTable.decode(181237));
            html.append(MessageTable.decode(451205));
         }
      }
      return html;
   }

   /**
    * Adds one field per option whose text in cChoice is non-blank, paired by position with
    * oldChoice's option, which must exist. Option counts must match or a ViewException names both
    * counts. Text passes through Utilities.cleanOptionText before encoding, on the reference side
    * and on the starting value, and after a rejected submit each option's markup also reflects
    * whether messages were filed under that option's errorId.
    */
   private static StringBuffer buildMultipleChoiceHtml(QuestionMultiple cChoice, QuestionMultiple oldChoice, int qNo,
         HttpServletRequest request, String language) throws ViewException
   {
	   logger.debug(MessageTable.decode(522220) + qNo);
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      // Assigned for every option when the request has errors and left false otherwise, so an
      // option never inherits a previous option's error mark.
      boolean getLog = false;
      StringBuffer html = new StringBuffer();
      int cChoices = cChoice.getOptionCount();
      int dbChoices = oldChoice.getOptionCount();
      if (cChoices != dbChoices)
         throw new ViewException(MessageTable.decode(507386), MessageTable.decode(522299) + qNo + MessageTable.decode(522353) +
               cChoices + MessageTable.decode(522377) + dbChoices + MessageTable.decode(214637));
      for (int count = 0; count < cChoices; count++)
      {
         // getOption(count) on cChoice is dereferenced directly, so a null option in cChoice fails
         // here, while a null one in oldChoice gets the explicit exception below.
         String optionText = cChoice.getOption(count).getText();
         QuestionMultipleOption dbOption = oldChoice.getOption(count);
         if (dbOption == null)
            throw new NullPointerException(MessageTable.decode(522299) + qNo + MessageTable.decode(522415) + count + MessageTable.decode(522432));
         if (optionText != null && !optionText.trim().equals(""))
         {
            // preparedValue and displayValue are the same string; cleanOptionText runs before
            // encoding, so it works on the raw text.
            String preparedValue = Util.htmlEncode(Utilities.cleanOptionText(optionText));
            String displayValue = preparedValue;
            String rawValue;
            String currentOptionText;
            if (fromDatabase)
            {
               rawValue = QuestionHtmlBuilder.getParameter(request, errorId(qNo, count));
               getLog = QuestionHtmlBuilder.hasError(request, errorId(qNo, count));
            }
            else
               rawValue = dbOption.getText();
            // The starting value goes through cleanText and cleanOptionText before encoding, the
            // same treatment as the reference text plus the extra cleanText step.
            currentOptionText = Util.htmlEncode(Utilities.cleanOptionText(cleanText(rawValue)));
            String id = errorId(qNo, count);
            String labelId = MessageTable.decode(519933) + id;
            html.append(MessageTable.decode(519939));
            html.append(MessageTable.decode(519988));
            html.append(MessageTable.decode(520031));
            html.append("");
            html.append(MessageTable.decode(520045));
            html.append(preparedValue);
            html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
            html.append(MessageTable.decode(521831));
            // The length test uses the cleaned, encoded reference text, so what cleanOptionText
            // removes doesn't count toward the 60 or 40 thresholds.
            if (preparedValue.length() > 60)
            {
               html.append(MessageTable.decode(520093));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               if (getLog) html.append(MessageTable.decode(522456));
               else html.append(MessageTable.decode(521845));
               html.append(MessageTable.decode(438300));
               html.append(id);
               html.append(MessageTable.decode(3211));
               html.append(currentOptionText);
               html.append(MessageTable.decode(520407));
            }
            else
            {
               html.append(MessageTable.decode(522519));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               html.append(MessageTable.decode(520470));
               html.append(id);
               if (getLog) html.append(MessageTable.decode(522561));
               else html.append(MessageTable.decode(521902));
               html.append(currentOptionText);
               html.append(MessageTable.decode(181237));
               html.append(MessageTable.decode(451205));
            }
            // Separators go between long options but not after the last one; the test uses
            // cChoices, so a blank last option still counts as the last.
            if (preparedValue.length() > 40 && count < cChoices - 1) html.append(MessageTable.decode(519716));
         }
      }
      return html;
   }

   /**
    * Edits a numeric question's prefix and postfix labels, named labelId(qNo, 0) and labelId(qNo,
    * 1); either is skipped when its reference label in cNumeric is blank. Starting values come
    * from oldNumeric's matching label or the request. A separator goes between the two only when
    * the prefix is long and a postfix follows.
    */
   private static StringBuffer buildNumericHtml(QuestionNumeric cNumeric, QuestionNumeric oldNumeric, int qNo,
         HttpServletRequest request, String language)
   {
      logger.debug(MessageTable.decode(522037) + qNo);
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      StringBuffer html = new StringBuffer();
      String lLabel = cNumeric.getPrefixLabel();
      String hLabel = cNumeric.getPostfixLabel();
      if (lLabel != null && !lLabel.trim().equals(""))
      {
         String displayValue = Util.htmlEncode(lLabel);
         String preparedValue = Util.htmlEncode(lLabel);
         String currentOptionText, rawValue;
         if (fromDatabase)
            rawValue = QuestionHtmlBuilder.getParameter(request, labelId(qNo, 0));
         else
            rawValue = oldNumeric.getPrefixLabel();
         currentOptionText = Util.htmlEncode(cleanText(rawValue));
         String id = labelId(qNo, 0);
         // The local String named labelId doesn't hide the static labelId(int, int) method, since
         // Java keeps variable and method names apart; the call on the line above still resolves
         // to the method.
         String labelId = MessageTable.decode(519933) + id;
         html.append(MessageTable.decode(519939));
         html.append(MessageTable.decode(519988));
         html.append(MessageTable.decode(520031));
         html.append("");
         html.append(MessageTable.decode(520045));
         html.append(preparedValue);
         html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
         html.append(MessageTable.decode(521831));
         if (preparedValue.length() > 60)
         {
            html.append(MessageTable.decode(520093));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(522114) + classVal + MessageTable.decode(520398));
            html.append(MessageTable.decode(438300));
            html.append(id);
            html.append(MessageTable.decode(3211));
            html.append(currentOptionText);
            html.append(MessageTable.decode(520407));
         }
         else
         {
            html.append(MessageTable.decode(520429));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            html.append(MessageTable.decode(520470));
            html.append(id);
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(522154) + classVal + MessageTable.decode(316061));
            html.append(currentOptionText);
            html.append(MessageTable.decode(181237));
            html.append(MessageTable.decode(451205));
         }
         // With a 45-character encoded prefix and a non-blank postfix a separator is added; the
         // same prefix without a postfix gets none.
         if (preparedValue.length() > 40 && hLabel != null && !hLabel.trim().equals(""))
            html.append(MessageTable.decode(519716));
      }
      // Tested independently of the prefix, so a question with only a postfix label still gets its
      // field.
      if (hLabel != null && !hLabel.trim().equals(""))
      {
         String displayValue = Util.htmlEncode(hLabel);
         String preparedValue = Util.htmlEncode(hLabel);
         String currentOptionText, rawValue;
         if (fromDatabase)
            rawValue = QuestionHtmlBuilder.getParameter(request, labelId(qNo, 1));
         else
            rawValue = oldNumeric.getPostfixLabel();
         currentOptionText = Util.htmlEncode(cleanText(rawValue));
         String id = labelId(qNo, 1);
         String labelId = MessageTable.decode(519933) + id;
         html.append(MessageTable.decode(522171));
         html.append(MessageTable.decode(519988));
         html.append(MessageTable.decode(520031));
         html.append("");
         html.append(MessageTable.decode(520045));
         html.append(preparedValue);
         html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
         html.append(MessageTable.decode(521831));
         if (preparedValue.length() > 60)
         {
            html.append(MessageTable.decode(520093));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(520364) + classVal + MessageTable.decode(520398));
            html.append(MessageTable.decode(438300));
            html.append(id);
            html.append(MessageTable.decode(3211));
            html.append(currentOptionText);
            html.append(MessageTable.decode(520407));
         }
         else
         {
            html.append(MessageTable.decode(520429));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            html.append(MessageTable.decode(520470));
            html.append(id);
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(522026) + classVal + MessageTable.decode(316061));
            html.append(currentOptionText);
            html.append(MessageTable.decode(181237));
            html.append(MessageTable.decode(451205));
         }
      }
      return html;
   }

   /**
    * Edits a rating question's scale labels, then its minimum, maximum and not-applicable texts.
    * Scale labels are paired by index between cRating and oldRating and named cellId(qNo, i); the
    * other three use optionId(qNo, 0), 1 and 2. The not-applicable field appears only when cRating
    * shows it and has a non-blank label. Blank reference texts are skipped, so a rating whose
    * texts are all blank yields an empty buffer.
    */
   private static StringBuffer buildRatingHtml(QuestionRating cRating, QuestionRating oldRating, int qNo,
         HttpServletRequest request, String language)
   {
	   logger.debug(MessageTable.decode(521756) + qNo);
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      StringBuffer html = new StringBuffer();
      String lLabel = cRating.getMinText();
      String hLabel = cRating.getMaxText();
      // Iteration runs over cRating's label count and oldRating.getRatingLabel is called with the
      // same indexes, so oldRating needs as many labels unless the request carries errors.
      ArrayList dbItems = cRating.getRatingLabels();
      for (int i = 0; i < dbItems.size(); i++)
      {
         String dbItemVal = cRating.getRatingLabel(i);
         if (dbItemVal != null && !dbItemVal.trim().equals(""))
         {
            String displayValue = Util.htmlEncode(dbItemVal);
            String preparedValue = Util.htmlEncode(dbItemVal);
            String currentItemVal, rawValue;
            // After a rejected submit the label is read under cellId(qNo, i), the same id used for
            // the input below.
            if (fromDatabase)
            	rawValue = QuestionHtmlBuilder.getParameter(request, cellId(qNo,i));
            else
                rawValue = oldRating.getRatingLabel(i);
            currentItemVal = Util.htmlEncode(cleanText(rawValue));
            String id = cellId(qNo, i);
            String labelId = MessageTable.decode(519933) + id;
            html.append(MessageTable.decode(519939));
            html.append(MessageTable.decode(519988));
            html.append(MessageTable.decode(520031));
            html.append("");
            html.append(MessageTable.decode(520045));
            html.append(preparedValue);
            html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
            html.append(MessageTable.decode(521831));
            if (preparedValue.length() > 60)
            {
               html.append(MessageTable.decode(520093));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               html.append(MessageTable.decode(521845));
               html.append(MessageTable.decode(438300));
               html.append(id);
               html.append(MessageTable.decode(3211));
               html.append(currentItemVal);
               html.append(MessageTable.decode(520407));
            }
            else
            {
               html.append(MessageTable.decode(520429));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               html.append(MessageTable.decode(520470));
               html.append(id);
               html.append(MessageTable.decode(521902));
               html.append(currentItemVal);
               html.append(MessageTable.decode(181237));
               html.append(MessageTable.decode(451205));
            }
            // Separators go between long scale labels but not after the last one, even when
            // minimum or maximum fields follow.
            if (preparedValue.length() > 40 && i < dbItems.size() - 1) html.append(MessageTable.decode(519716));
         }
      }
      // The minimum text is edited after all scale labels, whether or not any of them produced a
      // field.
      if (lLabel != null && !lLabel.trim().equals(""))
      {
         String displayValue = Util.htmlEncode(lLabel);
         String preparedValue = Util.htmlEncode(lLabel);
         String rawValue, currentOptionText;
         if (fromDatabase) rawValue = QuestionHtmlBuilder.getParameter(request, optionId(qNo, 0));
         else
            rawValue = oldRating.getMinText();
         currentOptionText = Util.htmlEncode(cleanText(rawValue));
         String id = optionId(qNo, 0);
         String labelId = MessageTable.decode(519933) + id;
         html.append(MessageTable.decode(519939));
         html.append(MessageTable.decode(519988));
         html.append(MessageTable.decode(520031));
         html.append("");
         html.append(MessageTable.decode(520045));
         html.append(preparedValue);
         html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
         html.append(MessageTable.decode(521831));
         if (preparedValue.length() > 60)
         {
            html.append(MessageTable.decode(521937));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(520364) + classVal + MessageTable.decode(520398));
            html.append(MessageTable.decode(438300));
            html.append(optionId(qNo, 0));
            html.append(MessageTable.decode(3211));
            html.append(currentOptionText);
            html.append(MessageTable.decode(520407));
         }
         else
         {
            html.append(MessageTable.decode(521975));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            html.append(MessageTable.decode(520470));
            html.append(id);
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(522016) + classVal + MessageTable.decode(316061));
            html.append(currentOptionText);
            html.append(MessageTable.decode(181237));
            html.append(MessageTable.decode(451205));
         }
         // A separator follows a long minimum text only when a maximum text follows it.
         if (preparedValue.length() > 40 && hLabel != null && !hLabel.trim().equals(""))
            html.append(MessageTable.decode(519716));
      }
      if (hLabel != null && !hLabel.trim().equals(""))
      {
         String displayValue = Util.htmlEncode(hLabel);
         String preparedValue = Util.htmlEncode(hLabel);
         String rawValue, currentOptionText;
         if (fromDatabase) rawValue = QuestionHtmlBuilder.getParameter(request, optionId(qNo, 1));
         else
            rawValue = oldRating.getMaxText();
         currentOptionText = Util.htmlEncode(cleanText(rawValue));
         String id = optionId(qNo, 1);
         String labelId = MessageTable.decode(519933) + id;
         html.append(MessageTable.decode(519939));
         html.append(MessageTable.decode(519988));
         html.append(MessageTable.decode(520031));
         html.append("");
         html.append(MessageTable.decode(520045));
         html.append(preparedValue);
         html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
         html.append(MessageTable.decode(521831));
         if (preparedValue.length() > 60)
         {
            html.append(MessageTable.decode(520093));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(520364) + classVal + MessageTable.decode(520398));
            html.append(MessageTable.decode(438300));
            html.append(id);
            html.append(MessageTable.decode(3211));
            html.append(currentOptionText);
            html.append(MessageTable.decode(520407));
         }
         else
         {
            html.append(MessageTable.decode(520429));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            html.append(MessageTable.decode(520470));
            html.append(id);
            String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
            html.append(MessageTable.decode(520511) + classVal + MessageTable.decode(316061));
            html.append(currentOptionText);
            html.append(MessageTable.decode(181237));
            html.append(MessageTable.decode(451205));
         }
         // After a long maximum text a separator is added only if the not-applicable option is
         // shown.
         if (preparedValue.length() > 40 && cRating.getShowNA()) html.append(MessageTable.decode(519716));
      }
      // Both conditions come from cRating; oldRating's not-applicable label is read only as the
      // starting value.
      if (cRating.getShowNA() == true)
      {
         String dbMsg = cRating.getNALabel();
         if (dbMsg != null && !dbMsg.trim().equals(""))
         {
            String displayValue = Util.htmlEncode(dbMsg);
            String preparedValue = Util.htmlEncode(dbMsg);
            String rawValue, currentOptionText;
            if (fromDatabase)
               rawValue = QuestionHtmlBuilder.getParameter(request, optionId(qNo, 2));
            else
               rawValue = oldRating.getNALabel();
            currentOptionText = Util.htmlEncode(cleanText(rawValue));
            String id = optionId(qNo, 2);
            String labelId = MessageTable.decode(519933) + id;
            html.append(MessageTable.decode(519939));
            html.append(MessageTable.decode(519988));
            html.append(MessageTable.decode(520031));
            html.append("");
            html.append(MessageTable.decode(520045));
            html.append(preparedValue);
            html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
            html.append(MessageTable.decode(521831));
            if (preparedValue.length() > 60)
            {
               html.append(MessageTable.decode(520093));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
               html.append(MessageTable.decode(520364) + classVal + MessageTable.decode(520398));
               html.append(MessageTable.decode(438300));
               html.append(id);
               html.append(MessageTable.decode(3211));
               html.append(currentOptionText);
               html.append(MessageTable.decode(520407));
            }
            else
            {
               html.append(MessageTable.decode(520429));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               html.append(MessageTable.decode(520470));
               html.append(id);
               String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
               html.append(MessageTable.decode(522026) + classVal + MessageTable.decode(316061));
               html.append(currentOptionText);
               html.append(MessageTable.decode(181237));
               html.append(MessageTable.decode(451205));
            }
         }
      }
      return html;
   }

   /**
    * Renders one survey-wide text: nothing when originalValue is blank, otherwise the encoded
    * reference text and an input seeded with the cleaned, encoded currentValue. MULTI_LINE_FIELD
    * selects the layout that carries a width value; any other type uses the single-line layout,
    * whose markup depends on whether inputLabel is longer than 60 characters. qualifiedId names
    * the input and, with a prefix, the label element.
    */
   private static StringBuffer buildSurveyTextField(HttpServletRequest request, String originalValue, String currentValue,
         String inputLabel, String qualifiedId, int type, String language)
   {
      StringBuffer html = new StringBuffer();
      // Every multi-line field gets 4 except the one whose id is the intro id, which gets 7; the
      // value is appended only in the multi-line branch.
      int width = 4;
      if (qualifiedId.equals(MessageTable.decode(521508))) width = 7;
      if (originalValue != null && !originalValue.trim().equals(""))
      {
         String preparedValue = Util.htmlEncode(originalValue);
         String rawValue = preparedValue;
         // A null currentValue, such as an absent parameter or an unset text, ends up as an empty
         // input through cleanText.
         String currentOptionText = Util.htmlEncode(cleanText(currentValue));
         String labelId = MessageTable.decode(519933) + qualifiedId;
         // Uses the same first class name as buildOptionRows and buildItemRows, marking these as
         // survey-level fields.
         String classVal = Util.getFieldClass(request, qualifiedId, MessageTable.decode(521520), MessageTable.decode(520358));
         if (type == QuestionHtmlBuilder.MULTI_LINE_FIELD)
         {
            html.append(MessageTable.decode(521374));
            html.append(MessageTable.decode(521536));
            html.append(MessageTable.decode(520031));
            html.append("");
            html.append(MessageTable.decode(520045));
            html.append(preparedValue);
            html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + rawValue + MessageTable.decode(440070));
            html.append(MessageTable.decode(520084));
            html.append(MessageTable.decode(521581));
            html.append(inputLabel);
            html.append(MessageTable.decode(520724));
            html.append(MessageTable.decode(520736));
            html.append(MessageTable.decode(521588));
            html.append(MessageTable.decode(520131));
            html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + qualifiedId + MessageTable.decode(520217));
            html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
            html.append(MessageTable.decode(520280));
            html.append(MessageTable.decode(521630) + classVal + MessageTable.decode(521663));
            html.append(width);
            html.append(MessageTable.decode(438300));
            html.append(qualifiedId);
            html.append(MessageTable.decode(3211));
            html.append(currentOptionText);
            html.append(MessageTable.decode(520407));
         }
         else
         {
            html.append(MessageTable.decode(521374));
            html.append(MessageTable.decode(520643));
            html.append(MessageTable.decode(520031));
            html.append("");
            html.append(MessageTable.decode(520045));
            html.append(preparedValue);
            html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + rawValue + MessageTable.decode(440070));
            html.append(MessageTable.decode(520708));
            html.append(inputLabel);
            html.append(MessageTable.decode(520724));
            html.append(MessageTable.decode(520736));
            // The caption's length, not the value's, picks the markup here: a 70-character caption
            // takes the first branch even for an empty value.
            if (inputLabel.length() > 60)
            {
               html.append(MessageTable.decode(521424));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + qualifiedId + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               html.append(MessageTable.decode(521671) + classVal + MessageTable.decode(520398));
               html.append(MessageTable.decode(438300));
               html.append(qualifiedId);
               html.append(MessageTable.decode(3211));
               html.append(currentOptionText);
               html.append(MessageTable.decode(520407));
            }
            else
            {
               html.append(MessageTable.decode(521693));
               html.append(MessageTable.decode(520131));
               html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + qualifiedId + MessageTable.decode(520217));
               html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
               html.append(MessageTable.decode(520280));
               html.append(MessageTable.decode(521727));
               html.append(qualifiedId);
               html.append(MessageTable.decode(520511) + classVal + MessageTable.decode(316061));
               html.append(currentOptionText);
               html.append(MessageTable.decode(181237));
               html.append(MessageTable.decode(451205));
            }
         }
      }
      return html;
   }

   /**
    * Shows cQuestion's text after the question as reference and seeds the input from
    * oldQuestion.getTextAfter() or the headingId parameter; nothing is produced when the reference
    * is blank. It has a single layout, with no length threshold.
    */
   private static StringBuffer buildHeadingHtml(Question cQuestion, Question oldQuestion, int qNo, String language,
         HttpServletRequest request)
   {
	   logger.debug(MessageTable.decode(521259) + qNo);
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      StringBuffer html = new StringBuffer();
      String textLabel = Utilities.getLocalizedText(MessageTable.decode(521341), language);
      String dbQVal = cQuestion.getTextAfter();
      if (dbQVal != null && !dbQVal.trim().equals(""))
      {
         String displayValue = Util.htmlEncode(dbQVal);
         String preparedValue = Util.htmlEncode(dbQVal);
         String rawValue, currentOptionText;
         if (fromDatabase)
            rawValue = QuestionHtmlBuilder.getParameter(request, headingId(qNo));
         else
            rawValue = oldQuestion.getTextAfter();
         currentOptionText = Util.htmlEncode(cleanText(rawValue));
         String id = headingId(qNo);
         String labelId = MessageTable.decode(519933) + id;
         html.append(MessageTable.decode(521374));
         html.append(MessageTable.decode(520643));
         html.append(MessageTable.decode(520031));
         html.append("");
         html.append(MessageTable.decode(520045));
         html.append(preparedValue);
         html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
         html.append(MessageTable.decode(521120));
         html.append(textLabel);
         html.append(MessageTable.decode(520724));
         html.append(MessageTable.decode(520736));
         html.append(MessageTable.decode(521424));
         html.append(MessageTable.decode(520131));
         html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
         html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
         html.append(MessageTable.decode(520280));
         html.append(MessageTable.decode(521455));
         html.append(id);
         // The same closing fragment as buildHelpTextHtml, so both fields end their inputs
         // identically.
         html.append(MessageTable.decode(521256));
         html.append(currentOptionText);
         html.append(MessageTable.decode(520407));
      }
      return html;
   }

   /**
    * Shows cQuestion's text before the question as reference and seeds the input from
    * oldQuestion.getTextBefore() or the helpTextId parameter; nothing is produced when the
    * reference is blank. Like the heading builder it has a single layout, and it runs first in
    * buildQuestionHtml, so its field leads each question block.
    */
   private static StringBuffer buildHelpTextHtml(Question cQuestion, Question oldQuestion, int qNo, String language,
         HttpServletRequest request)
   {
	   logger.debug(MessageTable.decode(520937) + qNo);
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      StringBuffer html = new StringBuffer();
      String textLabel = Utilities.getLocalizedText(MessageTable.decode(521021), language);
      String dbQVal = cQuestion.getTextBefore();
      if (dbQVal != null && !dbQVal.trim().equals(""))
      {
         String displayValue = Util.htmlEncode(dbQVal);
         String preparedValue = Util.htmlEncode(dbQVal);
         String currentOptionText, rawValue;
         if (fromDatabase)
            rawValue = QuestionHtmlBuilder.getParameter(request, helpTextId(qNo));
         else
            rawValue = oldQuestion.getTextBefore();
         currentOptionText = Util.htmlEncode(cleanText(rawValue));
         String id = helpTextId(qNo);
         String labelId = MessageTable.decode(519933) + id;
         html.append(MessageTable.decode(519606));
         html.append(MessageTable.decode(521055));
         html.append(MessageTable.decode(520031));
         html.append("");
         html.append(MessageTable.decode(520045));
         html.append(preparedValue);
         html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
         html.append(MessageTable.decode(521120));
         html.append(textLabel);
         html.append(MessageTable.decode(520724));
         html.append(MessageTable.decode(521135));
         html.append(MessageTable.decode(521184));
         html.append(MessageTable.decode(520131));
         html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
         html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
         html.append(MessageTable.decode(520280));
         html.append(MessageTable.decode(521214));
         html.append(id);
         html.append(MessageTable.decode(521256));
         html.append(currentOptionText);
         html.append(MessageTable.decode(520407));
      }
      return html;
   }

   /**
    * Shows cQuestion's question text as reference, with line breaks made visible, and seeds the
    * input from oldQuestion.getQuestionText() or the questionId parameter. After a rejected
    * submit, messages filed under questionId(qNo) switch the input to different markup. A further
    * fragment follows the input, and nothing is produced when the reference is blank.
    */
   private static StringBuffer buildQuestionTextHtml(Question cQuestion, Question oldQuestion, int qNo, String language,
         HttpServletRequest request)
   {
	   logger.debug(MessageTable.decode(520523) + qNo);
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      boolean getLog = false;
      StringBuffer html = new StringBuffer();
      String textLabel = Utilities.getLocalizedText(MessageTable.decode(520615), language);
      String itemNameVal = cQuestion.getQuestionText();
      if (itemNameVal != null && !itemNameVal.trim().equals(""))
      {
         String preparedValue = Util.htmlEncode(itemNameVal);
         // displayValue keeps the encoded text before line-break conversion; only preparedValue,
         // the visible copy, is reassigned below.
         String displayValue = new String(preparedValue);
         preparedValue = Util.displayLineBreaks(preparedValue);
         String currentOptionText, rawValue;
         if (fromDatabase)
         {
            rawValue = QuestionHtmlBuilder.getParameter(request, questionId(qNo));
            // Only the question text among the text-before, text-after and question-text builders
            // checks its own field for errors.
            getLog = QuestionHtmlBuilder.hasError(request, questionId(qNo));
         }
         else
            rawValue = oldQuestion.getQuestionText();
         currentOptionText = Util.htmlEncode(cleanText(rawValue));
         String id = questionId(qNo);
         String labelId = MessageTable.decode(519933) + id;
         html.append(MessageTable.decode(519606));
         html.append(MessageTable.decode(520643));
         html.append(MessageTable.decode(520031));
         html.append("");
         html.append(MessageTable.decode(520045));
         html.append(preparedValue);
         html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
         html.append(MessageTable.decode(520708));
         html.append(textLabel);
         html.append(MessageTable.decode(520724));
         html.append(MessageTable.decode(520736));
         html.append(MessageTable.decode(520785));
         html.append(MessageTable.decode(520131));
         html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
         html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256), language)) + MessageTable.decode(520217));
         html.append(MessageTable.decode(520280));
         if (getLog) html.append(MessageTable.decode(520825));
         else html.append(MessageTable.decode(520882));
         html.append(id);
         html.append(MessageTable.decode(520933));
         html.append(currentOptionText);
         html.append(MessageTable.decode(520407));
         html.append(MessageTable.decode(520643));
      }
      return html;
   }

   /**
    * Adds a caption when the question has any validators, then a field for each validator whose
    * error message is non-blank, paired by index with oldQuestion's validators and named
    * itemId(qNo, i). Validator counts must match or a ViewException is thrown. A null validator in
    * cQuestion is skipped, but a non-null one whose partner is null throws NullPointerException. A
    * separator is always appended at the end, so the result is never empty, even for a question
    * without validators.
    */
   private static StringBuffer buildRulesHtml(Question cQuestion, Question oldQuestion, int qNo, String language,
         HttpServletRequest request) throws ViewException
   {
	   logger.debug(MessageTable.decode(519487) + qNo);
      boolean fromDatabase = QuestionHtmlBuilder.hasErrors(request);
      StringBuffer html = new StringBuffer();
      String textLabel = Utilities.getLocalizedText(MessageTable.decode(519573), language);
      ArrayList rules = cQuestion.getValidators();
      ArrayList dbRules = oldQuestion.getValidators();
      if (rules.size() > 0)
      {
         html.append(MessageTable.decode(519606));
         html.append(MessageTable.decode(519656));
         html.append(textLabel);
         html.append(MessageTable.decode(451205));
         html.append(MessageTable.decode(519716));
      }
      // The caption is written before this check, but the buffer is discarded when it throws, so
      // nothing partial reaches the caller.
      if (rules.size() != dbRules.size())
         throw new ViewException(MessageTable.decode(507386), MessageTable.decode(519765) + qNo + MessageTable.decode(519820) +
               rules.size() + MessageTable.decode(519850) + dbRules.size());
      for (int i = 0; i < rules.size(); i++)
      {
         Validator rule = (Validator) rules.get(i);
         Validator dbRule = (Validator) dbRules.get(i);
         // Skipping a null validator leaves its index unused, so ids stay tied to list positions:
         // with validators at 0 and 2 and null at 1, the fields are itemId(qNo, 0) and itemId(qNo,
         // 2).
         if (rule != null)
         {
            if (dbRule == null)
               throw new NullPointerException(MessageTable.decode(519765) + qNo + MessageTable.decode(519893) + i +
                     MessageTable.decode(519912));
            String dbMsg = rule.getErrorMessage();
            if (dbMsg != null && !dbMsg.trim().equals(""))
            {
               String displayValue = Util.htmlEncode(dbMsg);
               String preparedValue = Util.htmlEncode(dbMsg);
               String currentOptionText, rawValue;
               if (fromDatabase)
                  rawValue = QuestionHtmlBuilder.getParameter(request, itemId(qNo, i));
               else
                  rawValue = ((Validator) dbRules.get(i)).getErrorMessage();
               currentOptionText = Util.htmlEncode(cleanText(rawValue));
               String id = itemId(qNo, i);
               String labelId = MessageTable.decode(519933) + id;
               html.append(MessageTable.decode(519939));
               html.append(MessageTable.decode(519988));
               html.append(MessageTable.decode(520031));
               html.append("");
               html.append(MessageTable.decode(520045));
               html.append(preparedValue);
               html.append(MessageTable.decode(520049) + labelId + MessageTable.decode(520060) + displayValue + MessageTable.decode(440070));
               html.append(MessageTable.decode(520084));
               html.append(MessageTable.decode(167309));
               if (preparedValue.length() > 60)
               {
                  html.append(MessageTable.decode(520093));
                  html.append(MessageTable.decode(520131));
                  html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
                  html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256),
                        language)) + MessageTable.decode(520217));
                  html.append(MessageTable.decode(520280));
                  String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
                  html.append(MessageTable.decode(520364) + classVal + MessageTable.decode(520398));
                  html.append(MessageTable.decode(438300));
                  html.append(id);
                  html.append(MessageTable.decode(3211));
                  html.append(currentOptionText);
                  html.append(MessageTable.decode(520407));
               }
               else
               {
                  html.append(MessageTable.decode(520429));
                  html.append(MessageTable.decode(520131));
                  html.append(MessageTable.decode(520193) + labelId + MessageTable.decode(28013) + id + MessageTable.decode(520217));
                  html.append(MessageTable.decode(520222) + Util.prepareForJavaScript(Utilities.getLocalizedText(MessageTable.decode(520256),
                        language)) + MessageTable.decode(520217));
                  html.append(MessageTable.decode(520280));
                  html.append(MessageTable.decode(520470));
                  html.append(id);
                  String classVal = Util.getFieldClass(request, id, MessageTable.decode(520342), MessageTable.decode(520358));
                  html.append(MessageTable.decode(520511) + classVal + MessageTable.decode(316061));
                  html.append(currentOptionText);
                  html.append(MessageTable.decode(181237));
                  html.append(MessageTable.decode(451205));
               }
               // Separators go between long messages but not after the last list position; the
               // final separator below is appended regardless.
               if (preparedValue.length() > 40 && i < rules.size() - 1)
                  html.append(MessageTable.decode(519716));
            }
         }
      }
      html.append(MessageTable.decode(519716));
      return html;
   }

   /**
    * Removes every occurrence of a decoded substring from value and turns a null result into an
    * empty string, logging that case. Every builder passes starting values through here before
    * encoding, so a missing parameter or model value shows as an empty input.
    */
   private static String cleanText(String value)
   {
      String ret = Utilities.replaceString(value, MessageTable.decode(95443), "");
      if (ret == null)
      {
         logger.debug(MessageTable.decode(519413));
         ret = "";
      }
      return ret;
   }

   // true when the request carries validation messages, i.e. the values come from the submitted form
   private static boolean hasErrors(HttpServletRequest request)
   {
      // Any non-empty message collection counts, whether or not its messages belong to fields on
      // this page, and all builders read the same request attribute.
      ActionMessages msgs = (ActionMessages) request.getAttribute(MessageTable.decode(314847));
      if (msgs != null && msgs.size() > 0) return true;
      else return false;
   }

   /**
    * Narrower than hasErrors: ActionMessages.get(String) returns an iterator over the messages
    * filed under that property, so this is true only when at least one message was recorded for
    * the id cId.
    */
   private static boolean hasError(HttpServletRequest request, String cId)
   {
      ActionMessages msgs = (ActionMessages) request.getAttribute(MessageTable.decode(314847));
      if (msgs != null && msgs.size() > 0 && msgs.get(cId).hasNext()) return true;
      else return false;
   }

   /**
    * Every request read in this class goes through here with an empty-string default, the same
    * value cleanText produces for null.
    */
   private static String getParameter(HttpServletRequest request, String parameter)
   {
      return Util.getRequestStringValue(request, parameter, "");
   }
}
