/*
 * Turns a SurveyProxy into a printable PDF built in memory with iText, laid out and worded by
 * string settings. Callers fill settings through setSetting; renderSurvey then copies them into
 * fields with loadSettings, may replace the fonts in initFonts, and walks sections and their
 * questions in order, printing section texts, titles, the intro, optional branching sentences, the
 * question text and a body chosen by question type. Each print step adds to one Document and then
 * calls breakPageIfLow or breakPageIfTableTooTall, which read the writer's current height. Choice
 * layouts come from calculateColumnCount and the pdfexport table classes, all assuming 36-point
 * margins.
 */
package com.bridalix.survey.business.pdf;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.constants.PdfStyles;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import pdfexport.CellData;
import pdfexport.ChoiceGridTable;
import pdfexport.ChoiceMatrixTable;
import pdfexport.ChoiceTableBase;
import pdfexport.PageFooterHelper;
import pdfexport.TagBorderHelper;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Renders a survey as a printable PDF document.
 *
 */
public class SurveyPdfPrinter {

  /** Logger for this class. */
  protected static Logger log = Logger.getLogger(
      "com.bridalix.survey.business.pdf.SurveyPdfPrinter");
  /** The ByteArrayOutputStream of the resulting PDF file. */
  private ByteArrayOutputStream pdfOutput = new ByteArrayOutputStream();
  /** The size of the page of this PDF document. */
  private Rectangle pageSize;
  /** The name of the page size. */
  private String pageSizeName;
  /** The title font to be used in this class. */
  private Font titleFont;
  /** The intro font to be used in this class. */
  private Font introFont;
  /** The section title font to be used in this class. */
  private Font sectionTitleFont;
  /** The question font to be used in this class. */
  private Font questionFont;
  /** The label font to be used in this class. */
  private Font labelFont;
  /** The option font to be used in this class. */
  private Font optionFont;
  /** The path of a background image. */
  private String backgroundImagePath;
  /** All the PDF generattion settings. */
  private CloneableStringMap settings;
  /** Whether to honour the page breaks of the sections. */
  private boolean enablePageBreaks;
  /** Whether to show rating options vertically. */
  private boolean ratingVerticalLayout;
  /** Whether to show multiple options vertically. */
  private boolean multipleVerticalLayout;
  /** Whether to show multiple options in single column. */
  private boolean multipleSingleColumn;
  /** Whether to show numeric text box vertically. */
  private boolean numericVerticalLayout;
  /** Whether to show dropdown items vertically. */
  private boolean dropdownVerticalLayout;
  /** Whether to show dropdown items in single column. */
  private boolean dropdownSingleColumn;
  /** Whether to show matrix choices vertically. */
  private boolean matrixVerticalLayout;
  /** Whether to enable scale down for large matrices. */
  private boolean matrixScaleDown;
  /**
   * The dropdown item count above which an embedded matrix dropdown
   * is extracted to the bottom of the question.
   */
  private int matrixDropDownLimit;
  /** How to handle a large maxtrix--drop or cut. */
  private String matrixDropOrCut;
  /** Whether to show branching text. */
  private boolean showBranchingText;
  /** The message to indicate a branching condition in a question. */
  private String branchConditionText;
  /** The message at the beginning of a branching definition. */
  private String branchBeginningText;
  /** The message at the end of a branching definition. */
  private String branchEndingText;
  /** The word to refer for an extracted dropdown. */
  private String referTo;
  /** The label to represent the option "Others...". */
  private String otherChoice;
  /** The message to indicate a matrix has been dropped. */
  private String matrixDroppedMessage;
  /** The message to indicate a matrix has been cut. */
  private String matrixCutMessage;
  /** Natural language of "greater than". */
  private String greaterThan;
  /** Natural language of "less than". */
  private String lessThan;
  /** Natural language of a value range. */
  private String valueRange;
  /** Text preceding the values of a rating condition of branch type 1. */
  private String valueNone;
  /** Text preceding the values of a rating condition of branch type 0. */
  private String valueOne;
  /** Text preceding the options of a condition that needs at least one of them. */
  private String atLeastOne;
  /** Text preceding the options of a single-choice condition. */
  private String item;
  /** Natural language of "selected all of the following". */
  private String itemAll;
  /** Natural language of "selected none of the following". */
  private String itemNone;
  /** Natural language of "not". */
  private String not;
  /** Natural language of "and". */
  private String and;
  /** Natural language of "or". */
  private String or;
  /** Natural language of "page". */
  private String page;
  /** Natural language of "of". */
  private String of;
  /** Whether to use CJK fonts. */
  private boolean useCJKFont;
  /** The user's choice of CJK language dropdown item. */
  private String cjkFontDropDown;

  /**
   * Creates a SurveyPdfPrinter with the given page size.
   *
   * @param pageSize - a Rectangle defining the intended page size, e.g., A4.
   */
  public SurveyPdfPrinter(Rectangle pageSize) {
    // Defaults come from PdfStyles and stay in use unless initFonts creates a CJK or configured
    // font; with empty settings every getSetting returns an empty string until setSetting is
    // called.
    this.setPageSize(pageSize);
    setTitleFont(PdfStyles.titleFont);
    setIntroFont(PdfStyles.subtitleFont);
    setSectionTitleFont(PdfStyles.headingFont);
    setQuestionFont(PdfStyles.tenPointItalicFont);
    setLabelFont(PdfStyles.tenPointBoldFont);
    setOptionFont(PdfStyles.tenPointFont);
    settings = new CloneableStringMap();  // empty settings
  }

  /** The default constructor. */
  public SurveyPdfPrinter() {
    this(PdfStyles.pageA4);
  }

  /**
   * Sets the page size of the PDF document.
   *
   * @param pageSize - the PageSize.
   */
  public void setPageSize(Rectangle pageSize) {
    this.pageSize = pageSize;
  }

  /**
   * Returns the page size of this PDF document.
   *
   * @return the page size.
   */
  public Rectangle getPageSize() {
    return pageSize;
  }

  /**
   * Returns the task title font.
   *
   * @return the task title font.
   */
  public Font getTitleFont() {
    return titleFont;
  }

  /**
   * Sets the task title font.
   *
   * @param font - the Font to use to print the task title.
   */
  public void setTitleFont(Font font) {
    titleFont = font;
  }

  /**
   * Sets the intro font.
   *
   * @param font - the Font to use to print the intro.
   */
  public void setIntroFont(Font font) {
    introFont = font;
  }

  /**
   * Sets the section title font.
   *
   * @param font - the Font to use to print the section title.
   */
  public void setSectionTitleFont(Font font) {
    sectionTitleFont = font;
  }

  /**
   * Sets the option font.
   *
   * @param font - the Font to use to print the option.
   */
  public void setOptionFont(Font font) {
    optionFont = font;
  }

  /**
   * Sets the question font.
   *
   * @param font - the Font to use to print the question.
   */
  public void setQuestionFont(Font font) {
    questionFont = font;
  }

  /**
   * Sets the label font.
   *
   * @param font - the Font to use to print the label.
   */
  public void setLabelFont(Font font) {
    labelFont = font;
  }

  /**
   * Renders a survey into PDF content.
   *
   * @param user - the current user.
   * @param task - the survey to render.
   * @param url - the base URL to prefix image names.
   * @return a ByteArrayOutputStream containing the rendered PDF.
   */
  public ByteArrayOutputStream renderSurvey(User2 user, SurveyProxy task,
                                            String url) {

    // loadSettings runs first because initFonts reads the CJK choice it sets, and because it may
    // replace pageSize, which the Document below takes at creation.
    loadSettings();
    initFonts();

    Document document = new Document(pageSize);
    // Metadata is added before document.open, as iText needs the document information before the
    // document is opened.
    addMetadata(document, task);
    try {
      // The writer and both page event helpers are attached before open so the first page already
      // gets them; iText forwards each page event to every registered helper.
      PdfWriter writer = PdfWriter.getInstance(document, pdfOutput);
      writer.setViewerPreferences(PdfWriter.PageLayoutSinglePage);
      writer.setPageEvent(
            new PageFooterHelper(backgroundImagePath, page, of));
      writer.setPageEvent(new TagBorderHelper());
      // The same 36-point margin is assumed by calculateColumnCount, printCheckboxRow and the
      // other-answer box width, so changing it here means changing them too.
      float marginInPoint = 36f; // 36 points is 0.5 inch
      document.setMargins(marginInPoint, marginInPoint, marginInPoint,
          marginInPoint);
      document.open();

      // Put the task name as the title.
      String taskName = cleanText(task.getSurveyName());
      if (!Utilities.isNullOrEmpty(taskName)) {
        document.add(createParagraph(taskName, titleFont, 0f, 10f));
        breakPageIfLow(document, writer);
      }

      // Go through all sections.
      ArrayList sectionList = task.getSurveySections();
      for (int s = 0, size = sectionList.size(); s < size; s++) {
        SurveySection sec = (SurveySection)sectionList.get(s);
        // Index 0 prints the section's beginning text, which therefore comes before the section
        // title.
        printSectionText(sec, 0, document, writer);
        printSectionTitle(s, document, task);

        // Put the intro as a paragraph inside the first section.
        if (s == 0) {
          // The intro belongs to the survey, not to a section, and prints once, under the first
          // section's title.
          String intro = task.getSurveyIntro();
          if (!Utilities.isNullOrEmpty(intro)) {
            // Text containing a closing tag is parsed as HTML, with line breaks turned into br
            // tags so HTMLWorker keeps them; other text is stripped of tags and printed plain.
            if (intro.indexOf("</") != -1) {
              String html = intro.replaceAll("[\\n\\f\\r]", "<br>");
              // Everything from the first image tag on is cut before parsing, so HTMLWorker never
              // handles images; the images are added after the text from splitImageTags.
              if (html.toLowerCase().indexOf("<img src=") > - 1) {
                html = html.substring(0, html.toLowerCase().indexOf("<img src="));
              }
              ArrayList htmlList = null;
              BufferedReader reader = new BufferedReader(new StringReader(html));
              htmlList = HTMLWorker.parseToList(reader, new StyleSheet());
              for (int k = 0; k < htmlList.size(); k++)
                document.add((Element) htmlList.get(k));
            }
            else {
              document.add(createParagraph(cleanText(intro), introFont, 0f, 10f));
            }

            // splitImageTags returns text pieces and URLs marked with @IMAGE_URL@; the text was
            // printed above, so only marked URLs beginning with http are used here.
            ArrayList parsedIntro = splitImageTags(task.getSurveyIntro());
            int imgPartsAdded = 0;
            for (int x = 0; x < parsedIntro.size(); x++) {
              String toBeAdded = (String)parsedIntro.get(x);
              if (toBeAdded.startsWith("@IMAGE_URL@http")) {
                String imgUrl = toBeAdded.substring("@IMAGE_URL@".length());
                try {
                  // remove any end-quotes from imgUrl.
                  imgUrl = imgUrl.replaceAll("\"", "'");
                  // The URL part may run past its closing quote: double quotes become single ones
                  // and the URL ends at the first, so a part like a.png" width="5 becomes a.png,
                  // and spaces then become %20.
                  if (imgUrl.indexOf("'") > -1)
                    imgUrl = imgUrl.substring(0, imgUrl.indexOf("'"));
                  imgUrl = imgUrl.trim().replaceAll(" ", "%20");
                  BufferedImage bufferedImg = ImageIO.read(new URL(imgUrl));
                  // ImageIO.read returns null when no reader knows the format; throwing here sends
                  // that case down the same warning path as a network failure.
                  if (bufferedImg == null)
                    throw new IOException("Unreadable image format at " + imgUrl + ".");
                  Image img = Image.getInstance(bufferedImg, null);
                  Paragraph paragraph = new Paragraph();
                  paragraph.add(img);
                  document.add(paragraph);
                  imgPartsAdded++;
                }
                catch (IOException ioe) {
                  log.warn("Could not get the image at " + imgUrl + ".");
                  if (imgUrl.startsWith("https")) {
                    log.warn("In order to read images from HTTPS, the remote " +
                               "server should hava a CA trusted sertificate.");
                  }
                  StringWriter sw = new StringWriter();
                  log.warn(sw.toString());
                }
                catch (BadElementException bee) {
                  StringWriter sw = new StringWriter();
                  log.warn(sw.toString());
                }
              }
            }
            // After any intro image the questions start on a new page, so they never share a page
            // with the intro images.
            if (imgPartsAdded > 0) {
              document.newPage();
            }

            breakPageIfLow(document, writer);
          }

          // The first section checks its page break twice, here after the intro and again after
          // its questions.
          if (sec.getPageBreak() && this.enablePageBreaks) {
            document.newPage();
          }
        }

        // Go through all questions inside the current section.
        int firstQNo = sec.getFromQuestion();
        // Question numbers are survey-wide and the range is inclusive: from 3 to 5 prints
        // questions 3, 4 and 5.
        int lastQNo = sec.getToQuestion();
        for (int q = firstQNo; q <= lastQNo; q++) {
          // Each question may have its own section text before it, found by the question's index
          // within the section.
          printSectionText(sec, sec.indexOfQuestion(q), document, writer);
          Question question = task.getQuestionAt(q);
          String qNo = formatQuestionNo(task, q);

          // The blank line goes before every question except question 1, so the first question of
          // a later section gets it too.
          if (q > 1) {
            // Print a space between questions.
            document.add(createParagraph(" ",
                questionFont, 0f, 0f));
            breakPageIfLow(document, writer);
          }

          // Print the "If..." text, if requested.
          if (showBranchingText) {
            printBranchText(q, document, introFont, task);
          }

          boolean hasExtractedDropDowns = false;

          // Print the question text.
          String questionLabel = "Q" + qNo + ": " + question.getQuestionText();
          // A question with tag fields is drawn by printTaggedQuestion as one flowing paragraph;
          // its result makes printMatrixQuestion use a different extraction label prefix so the
          // two sets of labels don't clash.
          if (question.getTagFieldCount() == 0) {
            document.add(
                createParagraph(cleanText(questionLabel), questionFont, 10f, 10f));
          }
          else {
            // If the question text contains tag fields, we have to print
            // the whole paragraph at once rather than text followed by
            // a dropdown menu on the next line.
            hasExtractedDropDowns = printTaggedQuestion(question, qNo, document, writer);
          }

          // Print the body of the question depending on its type.
          int qType = question.getQuestionType();
          // Types not listed print no body; printFreeText runs for every type and returns at once
          // unless free text is turned on.
          switch (qType) {
            case Question.QUESTION_RATING: // rating
              printRatingQuestion(question, document, optionFont, writer);
              break;

            case Question.QUESTION_NUMERIC: // numeric
              printNumericQuestion(question, document, optionFont, writer);
              break;

            case Question.QUESTION_MULTIPLE: // multiple choice
              printMultipleChoiceQuestion(question, document, optionFont, writer, user);
              break;

            case Question.QUESTION_MATRIX: // matrix
              printMatrixQuestion(question, document, optionFont,
                  qNo, writer, url, hasExtractedDropDowns);
              break;

            case Question.QUESTION_DROPDOWN: // dropdown
              printDropdownQuestion(question, document, optionFont, writer);
              break;
          }
          printFreeText(question, document, optionFont, writer);
        } // end for each question in current section

        // Print section ending text.
        printSectionText(sec, lastQNo - firstQNo + 2, document, writer);

        // The section's own page break comes after its ending text.
        if (sec.getPageBreak() && this.enablePageBreaks) {
          document.newPage();
        }

      } // end for each section in the task.
    }
    catch (PersistenceException e) {
      // A checked failure ends the rendering where it happened; the document is still closed below
      // and the stream is returned with what was written so far.
      e.printStackTrace();
    }
    catch (DocumentException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    document.close();

    // The stream is a field, so each call on the same instance writes into and returns the same
    // stream.
    return pdfOutput;
  }

  /** Initializes the fonts from a CJK font or a configured font file, if any. */
  private void initFonts() {
    // Read in the path to TrueType fonts from the system settings.
    String fontPath = SystemGlobals.getProperty(
      "bridalix.survey.business.pdf.font");
    BaseFont bf = null;
    // Create base font instance out of the path to the font file.
    try {
      // The CJK choice takes precedence over the configured font file; the file is embedded with
      // Identity-H encoding, so any glyph it holds can be printed.
      if (useCJKFont) {
        // for CJK fonts, choose the right CMap based on what the user chose from cjkFontDropDown.
        int openParenPos = cjkFontDropDown.indexOf("("), closeParenPos = cjkFontDropDown.indexOf(")");
        String useFontName = cjkFontDropDown.substring(0, openParenPos);
        String localeGroup = cjkFontDropDown.substring(openParenPos + 1, closeParenPos);
        // A locale group matching none of the four names leaves cMapName null when it is passed to
        // createFont.
        String cMapName = null;
        // caution: DO NOT use the == operator for strings.
        if (localeGroup.equals("Simplified Chinese"))
          cMapName = "UniGB-UCS2-H";
        else if (localeGroup.equals("Traditional Chinese"))
          cMapName = "UniCNS-UCS2-H";
        else if (localeGroup.equals("Japanese"))
          cMapName = "UniJIS-UCS2-H";
        else if (localeGroup.equals("Korean"))
          cMapName = "UniKS-UCS2-H";

        // use possibly a CID font
        bf = BaseFont.createFont(useFontName, cMapName, false);
      }
      else if (fontPath != null)
        bf = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, true);
    }
    catch (Exception e) {}
    // If we have a base font instance, create the font settings.
    if (bf != null) {
      // Only a successfully created base font replaces the fonts; any exception above is
      // swallowed, so the PdfStyles defaults remain.
      setTitleFont(new Font(bf, 18, Font.BOLD));
      setIntroFont(new Font(bf, 9, Font.ITALIC));
      setSectionTitleFont(new Font(bf, 14, Font.BOLD));
      setQuestionFont(new Font(bf, 10, Font.BOLD));
      setLabelFont(new Font(bf, 10, Font.ITALIC));
      setOptionFont(new Font(bf, 10));
    }
  }

  /**
   * Formats the question number. Depending on the survey-level question
   * number settings, the question number may need to display multi-level numbers,
   * e.g, 1.2 or 1-a.
   * @param task - the Task object.
   * @param questionNo - the question number.
   * @return - the manipulated question number.
   */
  private String formatQuestionNo(SurveyProxy task, int questionNo) {
    String formatted;
    Question question = task.getQuestionAt(questionNo);
    // if we need to show multi-level question numbers...
    if (task.getDisplayQuestionNumber() == 3) {
      // Only a null display number falls back to the sequential one; an empty display number is
      // used as is.
      formatted = question.getDisplayNo();
      // when we don't have number assigned manually, use the sequential number.
      if (formatted == null) formatted = "" + questionNo;
    }
    else formatted = "" + questionNo;
    return formatted;
  }

  /**
   * Prints a question with tag fields.
   *
   * @param question - the Question to render.
   * @param questionNo - the question number.
   * @param document - the Document to add the rendered content to.
   * @param writer - the PdfWriter used to generate the output.
   * @return - whether any dropdown tag field has been extracted. True if yes;
   * false if none.
   */
  private boolean printTaggedQuestion(Question question, String questionNo,
                                      Document document, PdfWriter writer) throws DocumentException, IOException {

    boolean hasExtractedDroppedOrCutOptions = false;

    // Print it like a single paragraph.
    String qText = "Q" + questionNo + ": " + question.getQuestionText();

    // The split below uses a negative limit, which keeps trailing empty pieces, so a marker at the
    // very end still yields an empty last piece; printCheckboxRow needs that, since it reads one
    // label after the last field. Example: Q1: Age <<#a#>> years gives Q1: Age and years.
    int numOfTagFields = question.getTagFieldCount();

    // Split the question text by occurrences of tag fields. If the question
    // text starts with a tag field, the first element of the array is "" (
    // an empty String).
    String[] texts = qText.split("<<#[^<>]+#>>", -2);
    // Nullify any HTML tags.
    texts = cleanTexts(texts);
    // When we have N tag fields, this array has the length of (N+1).
    // Now, let's build the text to put at the position of each tag field.

    String[] dropDowns = new String[numOfTagFields];
    // Extracted dropdowns keyed by their label, read back by printDropdownItems under the same
    // prefix and 1-based numbers.
    HashMap dropdownMap = new HashMap();

    String refPrefix = "Q" + questionNo + ".";

    int dropDownLabelNo = 1;
    for (int f = 0; f < numOfTagFields; f++) {

      QuestionTagField tagField = question.getTagFieldAt(f);
      StringBuffer fieldFullText = new StringBuffer();

      // Types not handled below leave an empty filler at that position.
      switch (tagField.getTagFieldType()) {
        case 2:
          // Put a space instead of a long answer line.
          fieldFullText.append(" ");
          break;

        case 1:
          Dropdown dropdown = tagField.getDropdownOptions();

          // The dropdown field is extracted; put "Q52.1" (as an example)
          // instead of the dropdown options beside the question.
          String ddLabel = refPrefix + dropDownLabelNo++;
          // Numbers run 1, 2, 3 without gaps, as printDropdownItems looks them up by counting from
          // 1 to the map size.
          dropdownMap.put(ddLabel, dropdown);
          fieldFullText.append(cleanText(dropdown.getDropdownLabel() +
              " (" + referTo.trim() + " " + ddLabel + ") "));
          hasExtractedDroppedOrCutOptions = true;
          break;

        case 3:
        case 4:
        case 5:
          // Put a space instead of a long answer line.
          int answerLength = tagField.getFieldSize();
          // The blank box is clamped to 12..24 units of two spaces: a field size of 5 gives 24
          // spaces and 30 gives 48.
          answerLength = 12 < answerLength ? answerLength : 12;
          answerLength = 24 < answerLength ? 24 : answerLength;
          while (0 < answerLength--) {
            // Put a space instead of a long answer line.
            fieldFullText.append("  ");
          }
          break;
      }

      dropDowns[f] = fieldFullText.toString();
    }

    if (qText.indexOf("</") != -1) {
      String html = qText.replaceAll("[\\n\\f\\r]", "<br>");
      // Markers are replaced in order, one per field, with the filler built for that field;
      // quoteReplacement keeps a $ or backslash in a dropdown label literal.
      for (int t = 0; t < numOfTagFields; t++)
        html = html.replaceFirst("<<#[^<>]+#>>", Matcher.quoteReplacement(dropDowns[t]));
      BufferedReader htmlReader = new BufferedReader(new StringReader(html));
      try {
        ArrayList htmlList = HTMLWorker.parseToList(htmlReader, new StyleSheet());
        for (int h = 0; h < htmlList.size(); h++)
          document.add((Element) htmlList.get(h));
      }
      catch (ExceptionConverter ex) {
        // An IOException wrapped by iText means the HTML could not be read, so the question falls
        // back to the plain row built from the cleaned pieces; other failures pass on.
        if (ex.getException() instanceof IOException) {
          // print the question as text rather than HTML.
          printCheckboxRow(dropDowns, texts, document, questionFont, writer);
        }
        else
          throw ex;
      }
    } else
    // We may need to print multiple chunks in a single row.
    printCheckboxRow(dropDowns, texts, document, questionFont, writer);

    // The extracted option lists follow the question text, in the label font, before the question
    // body.
    if (hasExtractedDroppedOrCutOptions) {
      document.add(createParagraph(" ", optionFont, 0f, 0f));
      printDropdownItems(dropdownMap, refPrefix, document, labelFont, writer);
    }

    // print vertical space after question text or intro paragraph.
    document.add(createParagraph(" ", optionFont, 0f, 0f));

    return hasExtractedDroppedOrCutOptions;
  }

  /**
   * Prints a rating question.
   *
   * @param question - the question to render as a rating question.
   * @param document - the Document to add the rendered content to.
   * @param optionFont - the Font used for rendering the options of the main
   * question.
   * @param writer - the PdfWriter used to generate the output.
   */
  private void printRatingQuestion(Question question, Document document,
                                   Font optionFont, PdfWriter writer) throws DocumentException {
    QuestionRating qRating = (QuestionRating) question;

    String ratingMaxText = cleanText(qRating.getMaxText());
    String ratingMinText = cleanText(qRating.getMinText());

    String naText = cleanText(qRating.getNALabel());

    // Levels run from the start level to the top level inclusive: start 1 and level 5 give 5
    // items, and a non-empty NA label adds a sixth at the end.
    int ratingLevelCount = qRating.getRatingLevel() -
        qRating.getRatingStartLevel() + 1;
    int dataCount = Utilities.isNullOrEmpty(naText)?
                    ratingLevelCount: ratingLevelCount + 1; // + 1 for NA option.

    // The length of the data array will equal the level.
    String[] items = new String[dataCount];
    for (int i = 0; i < ratingLevelCount; i++) {
      int level = i + qRating.getRatingStartLevel();
      String s = qRating.getRatingLabel(level);
      if (Utilities.isNullOrEmpty(s)) {
        items[i] = "" + level;
      }
      else {
        items[i] = s;
      }
      // With a single level the min and max texts both go on the same item.
      if (i == 0 && !Utilities.isNullOrEmpty(ratingMinText))
        items[0] += " (" + ratingMinText + ")";
      if ((i == ratingLevelCount-1) && !Utilities.isNullOrEmpty(ratingMaxText))
        items[ratingLevelCount - 1] += " (" + ratingMaxText + ")";
    }

    // Add the NA reply in the last data item.
    if (!Utilities.isNullOrEmpty(naText)) {
      items[dataCount - 1] = naText;
    }

    // Calculate how many columns can fit in the current page.
    int columnCount = calculateColumnCount(items, optionFont);
    // Rows are rounded up, so 6 items in 4 columns take 2 rows.
    int rowCount = (int) Math.ceil( (double) dataCount / columnCount);
    // Create the choice table and lay it out on the page.
    ChoiceTableBase table = new ChoiceGridTable(columnCount, rowCount, optionFont, items, ratingVerticalLayout,
        false, false);
    ChoiceTableBase ltable = table.buildTable(getPageSize());
    // The page check uses the built table's first row height, so a table never starts with its
    // first row ending in the bottom tenth of the page.
    breakPageIfTableTooTall(ltable, document, writer);
    document.add(ltable);
    breakPageIfLow(document, writer);
  }

  /**
   * Prints a numeric question.
   *
   * @param question - the question to render as a numeric question.
   * @param document - the Document to add the rendered content to.
   * @param optionFont - the Font used for rendering the options of the main
   * question.
   * @param writer - the PdfWriter used to generate the output.
   */
  private void printNumericQuestion(Question question, Document document,
                                    Font optionFont, PdfWriter writer) throws DocumentException {

    QuestionNumeric qNumeric = ((QuestionNumeric) question);
    int answerSize = qNumeric.getFieldSize();
    // Same 12..24 clamp as tag-field boxes; at two spaces per unit the box always has more than
    // one character, so printCheckboxRow tags it as a rectangle, not a checkbox.
    answerSize = 12 < answerSize ? answerSize : 12;
    answerSize = 24 < answerSize ? 24 : answerSize;
    StringBuffer sb = new StringBuffer();
    while (0 < answerSize--) sb.append("  ");
    String textBox = sb.toString();

    String prefix = qNumeric.getPrefixLabel();
    prefix = cleanText(prefix);
    String postfix = qNumeric.getPostfixLabel();
    postfix = cleanText(postfix);

    if (numericVerticalLayout) {
      if (!Utilities.isNullOrEmpty(prefix)) {
        document.add(createParagraph(prefix, optionFont, 0f, 8f));
      }
      String[] cb = new String[] {textBox};
      // Two empty labels meet printCheckboxRow's need for one more label than boxes, while prefix
      // and postfix print as their own paragraphs.
      String[] lb = new String[] {"", ""};
      printCheckboxRow(cb, lb, document, optionFont, writer);
      if (!Utilities.isNullOrEmpty(postfix)) {
        document.add(createParagraph(postfix, optionFont, 8f, 0f));
        breakPageIfLow(document, writer);
      }
    }
    else {
      String[] items = {textBox};
      // Horizontally the prefix becomes the label before the box and the postfix the label after
      // it.
      String[] labels = {prefix, postfix};
      printCheckboxRow(items, labels, document, optionFont, writer);
    }
  }

  /**
   * Renders a multiple- or single-choice question.
   *
   * @param question - the question to render as multiple choice question.
   * @param document - the Document to add the rendered content to.
   * @param optionFont - the Font used for rendering the options of the main
   * question.
   * @param writer - the PdfWriter used to generate the output.
   * @param user - the current user.
   */
  private void printMultipleChoiceQuestion(Question question, Document document,
                                           Font optionFont, PdfWriter writer, User2 user) throws DocumentException {

    QuestionMultiple qMultiple = (QuestionMultiple) question;
    boolean isMultipleOn = qMultiple.getMultipleOn();

    int optionCount = qMultiple.getOptionCount();
    String[] items = qMultiple.getOptionTexts();
    items = cleanTexts(items);

    int cellCount = calculateColumnCount(items, optionFont);
    ChoiceTableBase table = null;
    // Single column means one column with one row per option, always vertical; otherwise options
    // fill a grid as wide as the page allows.
    if (!multipleSingleColumn) {
      int rows = (int) Math.ceil( (double) optionCount / cellCount);
      table = new ChoiceGridTable(cellCount, rows, optionFont, items, multipleVerticalLayout,
          isMultipleOn, false);
    }
    else {
      table = new ChoiceGridTable(1, optionCount, optionFont, items, true, isMultipleOn, false);
    }
    ChoiceTableBase ltable = table.buildTable(getPageSize());

    breakPageIfTableTooTall(ltable, document, writer);
    document.add(ltable);
    breakPageIfLow(document, writer);

    // If the last of the available option is "Others...", add a text box next to it.
    int lastOptionPos = qMultiple.getOptionCount()-1;
    // Only the last option is checked for an answer field; its box is drawn after the option
    // table.
    boolean hasOtherOption = qMultiple.getOption(lastOptionPos).getHasField();
    if (hasOtherOption) {
      // otherChoice is trimmed and gets a trailing colon if it lacks one, so Other becomes Other:.
      String otherOption = otherChoice.trim();
      // Make the label end with a colon.
      if (!otherOption.endsWith(":")) {
        otherOption += ":";
      }
      document.add(createParagraph(otherOption, optionFont, 2f, 6f));
      // Size the answer box after the widest option, within the page width.
      float floatLength = ChoiceGridTable.measureWidestOption(items, optionFont) * 2.0f;
      floatLength = Math.min(floatLength, getPageSize().getWidth() - 2*36);
      floatLength = floatLength < 160 ? 160.0f : floatLength;
      PdfPTable tbOtherAnswer = new PdfPTable(1);
      PdfPCell otherAnswerCell = new PdfPCell();
      otherAnswerCell.setMinimumHeight(26);
      tbOtherAnswer.addCell( otherAnswerCell);
      tbOtherAnswer.setTotalWidth(floatLength);
      tbOtherAnswer.setLockedWidth(true);
      tbOtherAnswer.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
      document.add(tbOtherAnswer);
      document.add(createParagraph(" ", this.optionFont, 0f, 0f));
      breakPageIfLow(document, writer);
    }
  }

  /**
   * Renders a dropdown question.
   *
   * @param question - the question to render as dropdown question.
   * @param document - the Document to add the rendered content to.
   * @param optionFont - the Font used for rendering the options of the main
   * question.
   * @param writer - the PdfWriter used to generate the output.
   */
  private void printDropdownQuestion(Question question, Document document,
                                     Font optionFont, PdfWriter writer) throws DocumentException {
    Dropdown dropdown = ((QuestionDropdown) question).getDropdown();
    boolean isMultipleOn = dropdown.getMultipleOn();
    ArrayList dropdownItems = dropdown.getItems();
    int optionCount = dropdownItems.size();
    // Item texts show name#value when the two differ, as built by buildItemOptions.
    String[] items = buildItemOptions(dropdownItems);

    // Print all choices in a table.
    int cellCount = calculateColumnCount(items, optionFont);
    ChoiceTableBase table = null;
    if (!dropdownSingleColumn) {
      int rows = (int) Math.ceil( (double) optionCount / cellCount);
      table = new ChoiceGridTable(cellCount, rows, optionFont, items, dropdownVerticalLayout,
          isMultipleOn, false);
    }
    else {
      table = new ChoiceGridTable(1, optionCount, optionFont, items, true, isMultipleOn, false);
    }
    ChoiceTableBase ltable = table.buildTable(getPageSize());
    breakPageIfTableTooTall(ltable, document, writer);
    document.add(ltable);
    breakPageIfLow(document, writer);
  }

  /**
   * Renders a matrix question.
   *
   * @param question - the question to render as matrix question.
   * @param document - the Document to add the rendered content to.
   * @param optionFont - the Font used for rendering the options of the main
   * question.
   * @param qNo - the question number.
   * @param writer - the PdfWriter used to generate the output.
   * @param urlPrefix - the prefix to put in front of an image name.
   * @param hasExtractedDropdowns - true if there's already one or more
   * extracted dropdowns from the question tag fields.
   */
  private void printMatrixQuestion(Question question, Document document,
                                   Font optionFont, String qNo, PdfWriter writer, String urlPrefix,
                                   boolean hasExtractedDropdowns) throws DocumentException {

    // Cells are indexed [column][row], so the row count is the length of the first column; a
    // missing or empty matrix prints nothing.
    QuestionMatrixCell[][] cells = ((QuestionMatrix) question).getCells();
    if (cells == null || cells.length == 0) return;
    int rowCount = cells[0].length;
    if (rowCount == 0) return;
    int columnCount = cells.length;

    // Set some local variable values to the corresponding global
    // variable values to avoid having a long fully qualified
    // variable name all over the places.
    int dropDownLimit = matrixDropDownLimit;
    // Any value but drop, including an empty setting, selects cutting.
    boolean dropOption = matrixDropOrCut.equals("drop");

    // If we're printing vertically, rotate the 2-D array of
    // QuestionMatrixCells. Simply switch the column and row index.
    if (matrixVerticalLayout) {
      // Vertical layout transposes the grid, then swaps the two counts with XOR: 3 columns by 5
      // rows become 5 columns by 3 rows.
      QuestionMatrixCell[][] oldCells = cells;
      cells = new QuestionMatrixCell[rowCount][columnCount];
      for (int j = 0; j < rowCount; j++) {
        for (int i = 0; i < columnCount; i++) {
          cells[j][i] = oldCells[i][j];
        }
      }
      // Switch columnCount and rowCount.
      columnCount = columnCount ^ rowCount;
      rowCount = columnCount ^ rowCount;
      columnCount = columnCount ^ rowCount;
    }

    // If the matrix/table has more than 16 columns (17, to be exact),
    // print a message about dropping or cutting it.
    if (16 < columnCount) {
      // Over 16 columns, counted after any transpose, a message is printed here and dropOption is
      // passed on to ChoiceMatrixTable below; a message lacking a final period gets one.
      String s;
      if (dropOption) {
        log.info("SurveyPdfPrinter.printQuestionMatrix(): number of columns larger than "
                   + "the limit of " + 16 + ". Matrix dropped.");
        s = matrixDroppedMessage.trim();
      }
      else {
        log.info("SurveyPdfPrinter.printQuestionMatrix(): number of columns larger than "
                   + "the limit of " + 16 + ". Matrix cut.");
        s = matrixCutMessage.trim();
      }
      if (!s.endsWith("."))
        s += ".";
      // Print the message.
      document.add(createParagraph(s, optionFont, 8f, 8f));
      breakPageIfLow(document, writer);
    }

    // If we need to scale down the matrix and there are more than
    // 6 columns, change optionFont to the corresponding "small" font.
    if (matrixScaleDown && 6 < columnCount)
      optionFont = PdfStyles.smallRomanFont;

    // Create the cells of the layout table.
    CellData[][] newCells = new CellData[columnCount][rowCount];
    // Every position gets a CellData first, so a null question cell still leaves an empty cell
    // with its default type.
    for (int i = 0; i < rowCount; i++)
      for (int j = 0; j < columnCount; j++)
        newCells[j][i] = new CellData();

    // We might need to extract the embedded dropdowns that are
    // too tall. Create a HashMap that stores the labels of
    // these dropdowns.
    int dropdownLabelNo = 1;
    HashMap dropdownMap = new HashMap();

    // A trailing dot on the display number is dropped so labels read Q5.1, not Q5..1; with
    // extracted tag fields the prefix becomes Q5.M and the labels Q5.M1, Q5.M2.
    if (qNo.endsWith("."))
      qNo = qNo.substring(0, qNo.length() - 1);
    String dropdownLabelPrefix = "Q" + qNo + ".";

    // If this question has one or more extracted dropdowns in its main question
    // text, we need to add an offset to avoid reusing the same key.
    if (hasExtractedDropdowns)
      dropdownLabelPrefix += "M";

    for (int i = 0; i < rowCount; i++) {
      for (int j = 0; j < columnCount; j++) {

        QuestionMatrixCell cell = cells[j][i];
        CellData newCell = newCells[j][i];
        if (cell == null) {
          // set empty string for the text but don't change the type.
          newCell.setText("");
        }
        else {
          int type = cell.getType();
          newCell.setType( type);
          switch (type) {
            case 1: // text
              newCell.setText(cleanText(cell.getLabel()));
              break;

            case 2: // dropdown
              Dropdown dropdown = cell.getDropdown();
              newCell.setDropdown( dropdown);
              String itemLabel = cleanText(dropdown.getDropdownLabel());
              // If this dropdown field has too many items, extract it,
              // store it in the designated hash map and add a reference
              // to the extracted list to its label.
              int ddItemCount = dropdown.getItems().size();
              // A dropdown with more items than the limit, such as 6 items against the default 5,
              // is stored for listing under the matrix and its label gains a reference like
              // (<referTo> Q5.1), on a new line when the label is not empty.
              if (matrixDropDownLimit < ddItemCount) {
                String ddLabel = dropdownLabelPrefix + dropdownLabelNo++;
                dropdownMap.put(ddLabel, dropdown);
                if (!Utilities.isNullOrEmpty(itemLabel)) itemLabel += "\n";
                itemLabel += "(" + referTo.trim() + " " + ddLabel + ")";
              }
              newCell.setText(itemLabel);
              break;

            case 8: // image
              StringBuffer fullName = new StringBuffer();
              // Image cells load urlPrefix/label; a load failure leaves the cell without an image.
              fullName.append(urlPrefix).append("/").append( cell.getLabel());
              try {
                Image img = Image.getInstance( fullName.toString());
                newCell.setImage(img);
              }
              catch (Exception e) {
              }
              break;
          }
        }
      }
    }

    // Now let's create a matrix table.
    ChoiceMatrixTable matrixTable = new ChoiceMatrixTable( columnCount, rowCount, optionFont, newCells, dropDownLimit, dropOption);
    ChoiceTableBase ltable = matrixTable.buildTable(getPageSize());
    // buildTable can return null, in which case neither the table nor the extracted lists are
    // printed.
    if (ltable != null) {
      breakPageIfTableTooTall(ltable, document, writer);
      document.add(ltable);
      breakPageIfLow(document, writer);

      // Extracted lists use the same font as the matrix, which is the small font when scale down
      // applied to more than 6 columns.
      if (dropdownMap.size() > 0) {
        printDropdownItems( dropdownMap, dropdownLabelPrefix, document, optionFont, writer);
      }
    }
  }

  /**
   * Renders a free text input field.
   *
   * @param question - the question to add a free text input field to.
   * @param document - the Document to add the rendered content to.
   * @param optionFont - the Font used for rendering the options of the main
   * question.
   * @param writer - the PdfWriter used to generate the output.
   */
  private void printFreeText(Question question, Document document,
                             Font optionFont, PdfWriter writer) throws DocumentException {
    if (!question.isFreeTextOn()) return;

    // Print the free text label, if any.
    String freeTextLabel = question.getFreeTextLabel();
    freeTextLabel = cleanText(freeTextLabel);
    if (!Utilities.isNullOrEmpty(freeTextLabel)) {
      document.add(createParagraph(freeTextLabel, optionFont, 2f, 6f));
      breakPageIfLow(document, writer);
    }

    // Build an empty box with two lines per free text row.
    int freeTextRowCount = question.getFreeTextRows();
    StringBuffer sb = new StringBuffer();
    // Two blank lines per row give the box its height: 3 rows give 6 newlines.
    for (int i = 0; i < freeTextRowCount * 2; i++) {
      sb.append("\n");
    }

    PdfPTable freeTextTable = new PdfPTable(1);
    PdfPCell cell = new PdfPCell(new Paragraph( sb.toString()));
    freeTextTable.addCell(cell);
    // Width is 68% of the full page width, margins included, left aligned.
    freeTextTable.setTotalWidth(new float[]{getPageSize().getWidth() * 0.68f});
    freeTextTable.setLockedWidth(true);
    freeTextTable.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
    freeTextTable.setSpacingAfter(20);
    document.add(freeTextTable);
    breakPageIfLow(document, writer);
  }

  /**
   * Adds metadata to the PDF document.
   *
   * @param document - the Document to add the metadata to.
   * @param task - the Task proxy object.
   */
  private void addMetadata(Document document, SurveyProxy task) {
    String name = cleanText(task.getSurveyName());
    if (!Utilities.isNullOrEmpty(name)) {
      document.addTitle(name);
    }
    document.addKeywords("Printable survey");
    document.addCreator("Opinio");
    document.addAuthor("Sample Vendor Ltd.");
  }

  /**
   * Sets a new value for the supplied setting key.
   *
   * @param key - the key of the setting to set.
   * @param value - the value of the setting to set.
   */
  public void setSetting(String key, String value) {
    settings.put(key, value);
  }

  /**
   * Gets the value of the supplied setting key.
   *
   * @param key - the key of the setting to get.
   * @return the value of the supplied setting key, or "" if none.
   */
  public String getSetting(String key) {
    // Never returns null, so the trim and endsWith calls on loaded settings always get at least an
    // empty string.
    String value = settings.get(key);
    if (value == null) value = "";
    return value;
  }

  /** Loads the PDF settings into the fields of this object. */
  private void loadSettings() {
    // Read in the settings, one by one.
    pageSizeName = getSetting("ps_pageSize");
    // An empty ps_pageSize keeps the constructor's page size.
    if (!Utilities.isNullOrEmpty(pageSizeName))
      this.setPageSize(PageSize.getRectangle(pageSizeName));
    String backgroundImage = getSetting("ps_backgroundImage");
    backgroundImagePath = new File(SystemGlobals.getSystemHome() +
                                    "/" + backgroundImage).getAbsolutePath();
    this.enablePageBreaks = Utilities.parseBoolean(getSetting("ps_enablePageBreaks"));
    this.ratingVerticalLayout = Utilities.parseBoolean(getSetting("ps_ratingVerticalLayout"));
    this.multipleVerticalLayout = Utilities.parseBoolean(getSetting("ps_multipleVerticalLayout"));
    this.multipleSingleColumn = Utilities.parseBoolean(getSetting("ps_multipleSingleColumn"));
    this.numericVerticalLayout = Utilities.parseBoolean(getSetting("ps_numericVerticalLayout"));
    this.dropdownVerticalLayout = Utilities.parseBoolean(getSetting("ps_dropdownVerticalLayout"));
    this.dropdownSingleColumn = Utilities.parseBoolean(getSetting("ps_dropdownSingleColumn"));
    this.matrixVerticalLayout = Utilities.parseBoolean(getSetting("ps_matrixVerticalLayout"));
    this.matrixScaleDown = Utilities.parseBoolean(getSetting("ps_matrixScaleDown"));
    this.matrixDropOrCut = getSetting("ps_matrixDropOrCut");

    this.showBranchingText = Utilities.parseBoolean(getSetting("ps_showBranchingText"));
    this.branchConditionText = getSetting("ps_branchConditionText");
    this.branchBeginningText = getSetting("ps_branchBeginningText");
    this.branchEndingText = getSetting("ps_branchEndingText");

    // Stays 5 when the setting is missing or not a number, since parseInt of an empty string
    // throws too.
    matrixDropDownLimit = 5;
    try {
      matrixDropDownLimit =
          Integer.parseInt( getSetting("ps_matrixExtractDropDown"));
    }
    catch (NumberFormatException nfe) {}
    referTo = getSetting("ps_referTo");
    otherChoice = getSetting("ps_otherChoice");
    matrixDroppedMessage = getSetting("ps_matrixDropped");
    matrixCutMessage = getSetting("ps_matrixCut");
    greaterThan = getSetting("ps_greaterThan");
    lessThan = getSetting("ps_lessThan");
    valueRange = getSetting("ps_valueRange");
    valueNone = getSetting("ps_valueNone");
    valueOne = getSetting("ps_valueOne");
    atLeastOne = getSetting("ps_atLeastOne");
    item = getSetting("ps_item");
    itemAll = getSetting("ps_itemAll");
    itemNone = getSetting("ps_itemNone");
    not = getSetting("ps_not");
    and = getSetting("ps_and");
    or = getSetting("ps_or");
    page = getSetting("ps_page");
    of = getSetting("ps_of");

    useCJKFont = Utilities.parseBoolean(getSetting("ps_useCJKFont"));
    cjkFontDropDown = getSetting("ps_CJKFontDropDown");
  }

  /**
   * Creates a paragraph from the supplied parameters.
   *
   * @param text - a String.
   * @param font - a Font.
   * @param alignment - the alignment.
   * @param spanceBefore - float.
   * @param spanceAfter - float.
   * @return a Paragraph.
   */
  private Paragraph createParagraph(String text, Font font, int alignment,
      float spanceBefore, float spanceAfter) {
    Paragraph p = new Paragraph( text, font);
    p.setAlignment(alignment);
    p.setSpacingBefore(spanceBefore);
    p.setSpacingAfter(spanceAfter);
    return p;
  }

  /**
   * Creates a paragraph from the supplied parameters.
   *
   * @param text - a String.
   * @param font - a Font.
   * @param spanceBefore - float.
   * @param spanceAfter - float.
   * @return a Paragraph.
   */
  private Paragraph createParagraph(String text, Font font,
                                    float spanceBefore, float spanceAfter) {
    return createParagraph(text, font, Element.ALIGN_LEFT, spanceBefore, spanceAfter);
  }

  /**
   * Prints the text for a section or sub-section.
   *
   * @param document Document to print in.
   * @param writer PdfWriter used to generate the resulting PDF.
   * @param section The section whose text to print.
   * @param sectionType The index of the section text to print: zero for the
   * beginning text, the question's index before a question, and
   * (sec.getToQuestion() - sec.getFromQuestion() + 2) for the ending text
   * of the section.
   */
  private void printSectionText(SurveySection section, int sectionType,
                                Document document, PdfWriter writer) throws DocumentException, IOException {
    // If there is localized section text, print it.
    if (0 <= sectionType && sectionType < section.getTextListSize()) {
      String secText = section.getSectionText( sectionType);
      if (!Utilities.isNullOrEmpty(secText)) {
        // Do NOT remove HTML tags.
        secText = Util.removeJavascriptTags(secText);
        // Script tags are removed even on the HTML path; text with a closing tag goes to
        // HTMLWorker and, when reading fails, prints as plain text with tags stripped, while other
        // text prints plain in the intro font with 18 points before it.
        if (secText.indexOf("</") != -1) {
          String html = secText.replaceAll("[\\n\\f\\r]", "<br>");

          BufferedReader htmlReader = new BufferedReader(new StringReader(html));
          try {
            ArrayList htmlList = HTMLWorker.parseToList(htmlReader, new StyleSheet());
            for (int h = 0; h < htmlList.size(); h++)
              document.add((Element) htmlList.get(h));
          }
          catch (ExceptionConverter ex) {
            if (ex.getException() instanceof IOException) {
              // print the section text as plain text rather than HTML.
              document.add(createParagraph(cleanText(Util.removeHTMLTags(html)), introFont, 18f, 0f));
            }
            else
              throw ex;
          }
        }
        else document.add(createParagraph(cleanText(secText), introFont, 18f, 0f));
        // The page check runs only when some text was printed.
        breakPageIfLow(document, writer);
      }
    }
  }

  /**
   * Print the section title.
   *
   * @param document Document to print in.
   * @param s Number of the section in the task.
   * @param task TaskProxy of the current task.
   */
  private void printSectionTitle(int s, Document document, SurveyProxy task) throws DocumentException {
    ArrayList sectionList = task.getSurveySections();
    SurveySection sec = (SurveySection)sectionList.get(s);

    // We need to know whether or not the section before this section ended
    // with a page break. If it did, don't add the vertical space.
    SurveySection prevSec = null;
    if (s > 0) {
      prevSec = (SurveySection)sectionList.get(s-1);
    }
    float vSpace = 0f;
    String title = cleanText(sec.getTitle());
    if (!Utilities.isNullOrEmpty(title)) {
      // Space above the title is 20 only when a previous section exists and did not end with a
      // page break; the first section's title gets none.
      if (prevSec != null
          && !prevSec.getPageBreak()) {
        vSpace = 20;
      }
      document.add(
          createParagraph(title, sectionTitleFont, Element.ALIGN_CENTER, vSpace, 10f));
    }
  }

  /**
   * Prints a sentence indicating a condition for a question printed.
   *
   * @param questionNo - the number of the question with an applicable
   * branching condition.
   * @param document - the Document to add the rendered content to.
   * @param font - the Font of the message to print.
   * @param proxy - the corresponding TaskProxy.
   */
  private void printBranchText(int questionNo, Document document, Font font,
                               SurveyProxy proxy) throws DocumentException {
    // Branching type 2 puts the "not" text into the beginning text.
    boolean hidden = true;
    // Branching type 2 fills the [NOT] placeholder of the beginning text with the not word; type 1
    // and any other type leave it empty.
    switch (proxy.getBranchingType()) {
      case 2:
        hidden = false;
        break;
      case 1:
        hidden = true;
        break;
    }

    // Transform atLeastOne, ItemAll and ItemNone to end with a colon if they
    // don't end with a colon.
    String atLeastOneText = atLeastOne.trim();
    // Missing colons are added, so a setting of at least one becomes at least one:.
    if (!atLeastOneText.endsWith(":")) {
      atLeastOneText += ":";
    }
    String allItemText = itemAll.trim();
    if (!allItemText.endsWith(":")) {
      allItemText += ":";
    }
    String noItemText = itemNone.trim();
    if (!noItemText.endsWith(":")) {
      noItemText += ":";
    }

    // Find out which section the current question belongs to.
    int sectionIndex = proxy.getSurveySectionByQuestionNo(questionNo);
    SurveySection sec = proxy.getSectionAt(sectionIndex);
    // Find out which question is the first question in the section.
    int firstQuestionNumberInSection = sec.getFromQuestion();

    // Check the list of branches, write out the relevant text only when
    // this branch applies to the current question.
    ArrayList branchList = proxy.getBranchList();

    ArrayList conditionList = new ArrayList();
    for ( int b = 0, size = branchList.size(); b < size; b++) {
      Branch b1 = (Branch)branchList.get(b);
      boolean applicableBranch = false;

      String reconstructedFormula = "";
      // A branch applies when its last question number is below the first question of this section
      // and its filter value for this question is true; every question in the section passing the
      // filter gets the same sentence.
      if (b1.getLastQuestionNo() < firstQuestionNumberInSection
          && b1.getFilterValue(questionNo)) {
        applicableBranch = true;
        String originalFormula = b1.getFormula();
        // Reconstruct a formula string by wrapping each condition id in braces.
        // For example, change "a&&!b" to "{a}&&!{b}".
        reconstructedFormula = new String(originalFormula);
        // Every run of letters counts as a condition id, so ids must be letters only, and the
        // operators &&, || and ! stay outside the braces.
        Matcher m = Pattern.compile("[A-Za-z]+").matcher(reconstructedFormula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, "{" + m.group() + "}");
        m.appendTail(sb);
        reconstructedFormula = sb.toString();

        ArrayList condList = b1.getConditions();
        for ( int c = 0, condSize = condList.size(); c < condSize; c++) {
          Condition cond = (Condition)condList.get(c);
          Question qTo = proxy.getQuestionAt( cond.getQuestionNo());
          int qType = qTo.getQuestionType();
          // The branch type picks the wording and is read per question type: 0 means any for
          // choices but less-than for numbers.
          int filter = cond.getBranchType();
          String condId = cond.getFormulaId();
          StringBuffer sb2 = new StringBuffer();
          switch ( qType) {
            case Question.QUESTION_RATING: // rating
              QuestionRating qRating = (QuestionRating)qTo;
              BranchRating bRating = (BranchRating)cond;
              String optListRating = formatSelection( bRating.getOptions());
              switch ( filter) {
                case 0:
                  sb2.append( valueOne.trim() + " ");
                  break;
                case 1:
                  sb2.append( valueNone.trim() + " ");
                  break;
              }
              // Insert NA before the closing "]" of optListRating.
              if (qRating.getShowNA() && bRating.isNoneSelected()) {
                // The NA marker goes inside the closing bracket: [1, 3] becomes [1, 3, NA].
                String s = optListRating.substring(0, optListRating.length() - 1);
                s += ", NA]";
                optListRating = s;
              }
              sb2.append(optListRating);
              break;

            case Question.QUESTION_NUMERIC: // numeric
              // Find out if the numeric value is an integer.
              int numericType = ((QuestionNumeric)qTo).getNumericType();
              // Numeric type 1 prints the integer limits and 2 the real ones; any other numeric
              // type adds no wording.
              BranchNumeric bNumeric = (BranchNumeric)cond;
              switch ( filter) {
                case 0: // lessThan
                  if (numericType == 1) {
                    sb2.append( lessThan.trim() +
                        " " + bNumeric.getMaxInteger());
                  }
                  else if (numericType == 2) {
                    sb2.append( lessThan.trim() +
                        " " + bNumeric.getMaxReal());
                  }
                  break;
                case 1: // greaterThan
                  if (numericType == 1) {
                    sb2.append( greaterThan.trim() +
                        " " + bNumeric.getMinInteger());
                  }
                  else if (numericType == 2) {
                    sb2.append( greaterThan.trim() +
                        " " + bNumeric.getMinReal());
                  }
                  break;
                case 2: // range, "[lowLimit, highLimit]"
                  if (numericType == 1) {
                    sb2.append( valueRange.trim() +
                        " [" + bNumeric.getMinInteger() +
                        ", " + bNumeric.getMaxInteger() + "]");
                  }
                  else if (numericType == 2) {
                    sb2.append( valueRange.trim() +
                        " [" + bNumeric.getMinReal() +
                        ", " + bNumeric.getMaxReal() + "]");
                  }
                  break;
              }
              break;

            case Question.QUESTION_MULTIPLE: // multiple choice
              BranchMultiple bMultiple = (BranchMultiple)cond;
              String optListMultiple = formatSelection( bMultiple.getOptions());
              switch ( filter) {
                case 0: // Any
                  QuestionMultiple qm = (QuestionMultiple) qTo;
                  boolean isMultipleOn = qm.getMultipleOn();
                  if (isMultipleOn) {
                    sb2.append( atLeastOneText + " ").append( optListMultiple);
                  }
                  else {
                    sb2.append( item.trim() + " ").append( optListMultiple);
                  }
                  break;
                case 1: // None
                  sb2.append( noItemText + " ").append( optListMultiple);
                  break;
                case 2: // All
                  sb2.append( allItemText + " ").append( optListMultiple);
                  break;
              }
              break;

            case Question.QUESTION_MATRIX: // matrix
              BranchMatrix bMatrix = (BranchMatrix) cond;
              String optListMatrix = formatCellSelection(bMatrix.getMatrix());
              switch ( filter) {
                case 0: // Any
                  sb2.append( atLeastOneText + " ").append(optListMatrix);
                  break;
                case 1: // None
                  sb2.append( noItemText + " ").append(optListMatrix);
                  break;
                case 2: // All
                  sb2.append( allItemText + " ").append(optListMatrix);
                  break;
              }
              break;

            case Question.QUESTION_DROPDOWN: // dropdown
              BranchDropdown bDropdown = (BranchDropdown)cond;
              // Dropdown values print through the collection's toString rather than
              // formatSelection.
              String optListDropdown = bDropdown.getSelectedValues().toString();
              switch ( filter) {
                case 0: // Any
                  sb2.append( atLeastOneText + " ").append( optListDropdown);
                  break;
                case 1: // None
                  sb2.append( noItemText + " ").append( optListDropdown);
                  break;
                case 2: // All
                  sb2.append( allItemText + " ").append( optListDropdown);
                  break;
              }
              break;
          }

          String originalCondText = new String(branchConditionText);
          // Replace "[r]" and "[q]" (reference and question number).
          String condText = originalCondText.replaceFirst("\\[r\\]", Matcher.quoteReplacement(sb2.toString()));
          // Only the first [r] and [q] in the template are filled: with the template Q[q] is [r],
          // a multiple-choice condition on question 3 with options 1 and 2 and multiple answers on
          // gives Q3 is <atLeastOne>: [1, 2].
          condText = condText.replaceFirst("\\[q\\]", Matcher.quoteReplacement(formatQuestionNo(proxy, cond.getQuestionNo())));
          // Each braced id in the formula is replaced by the finished sentence of its condition.
          reconstructedFormula = reconstructedFormula.replaceAll("\\{" + condId + "\\}", Matcher.quoteReplacement(condText));
        } // end for each condition.
      }

      // Operators become words only after the condition texts are in place, so {a}&&!{b} reads
      // text-a, the and word, the not word, text-b; the setting words are used untrimmed.
      if (applicableBranch) {
        // Replace &&, || and !.
        reconstructedFormula =
          reconstructedFormula.replaceAll("&&", and).
          replaceAll("\\|\\|", or).
          replaceAll("!", not);

        conditionList.add( reconstructedFormula);
      }
    }

    //
    // Print the parts when there are applicable branch conditions.
    //
    for (int i = 0; i < conditionList.size(); i++) {
      String uiNegation;
      String beginningText;

      // Consider negation.
      uiNegation = !hidden ? not.trim() : "";

      beginningText = new String(branchBeginningText).replaceFirst("\\[NOT\\]", uiNegation);

      String endingText;
      endingText = new String(branchEndingText);

      // One paragraph per applicable branch: the trimmed beginning text, the formula, a comma,
      // then the trimmed ending text.
      String combinedText = beginningText.trim() + " " + (String)conditionList.get(i) + ", " + endingText.trim();
      document.add(createParagraph(combinedText, font,  0, 0));
    }
  }

  /**
   * Puts the parts related to the selection in textual format.
   *
   * @param selection - boolean[] representing choice options and its state
   * of selection.
   * @return a String representation of the selection.
   */
  private String formatSelection(boolean[] selection) {
      StringBuffer buffer = new StringBuffer("[");
      for (int i = 0; i < selection.length; i++) {
          // Positions are 1-based: {false, true, true} gives [2, 3], and no selection gives [].
          if (selection[i]) buffer.append((i + 1) + ", ");
      }
      String result = buffer.toString();
      if (result.length() > 1) result = result.substring(0, result.lastIndexOf(", ")) + "]";
      else result += "]";
      return result;
  }

  /**
   * Puts the parts related to the matrix cell selection in textual format.
   *
   * @param cellSelection - boolean[][] representing choice options and their states
   * of selection.
   * @return a String representation of the selection.
   */
  private String formatCellSelection(boolean[][] cellSelection) {
    StringBuffer buffer = new StringBuffer("[");
    for (int i = 0; i < cellSelection[0].length; i++) {
      for (int j = 0; j < cellSelection.length; j++) {
        // Pairs are (column, row), 1-based, listed row by row: a selection at [1][0] prints (2,
        // 1).
        if (cellSelection[j][i]) buffer.append("(" + (j + 1) + ", " + (i + 1) + "), ");
      }
    }
    String result = buffer.toString();
    if (result.length() > 1) result = result.substring(0, result.lastIndexOf(", ")) + "]";
    else result += "]";
    return result;
  }

  /**
   * Prints dropdown items that need to me extracted. The labels of
   * the extracted dropdown items have the form of "Q13.1", "Q24.2"
   * and "Q35.3".
   *
   * @param dropdownItems - a HashMap containing the dropdown items
   * to render.
   * @param labelKey - the prefix of the dropdown label key.
   * @param document - the Document to add the rendered content
   * to.
   * @param dropdownFont - the dropdownFont to use for the dropdown
   * item.
   * @param writer - a PdfWriter.
   */
  private void printDropdownItems (HashMap dropdownItems,
                                   String labelKey, Document document, Font dropdownFont, PdfWriter writer) throws DocumentException {
    for (int f = 0; f < dropdownItems.size(); f++) {
      // Labels are rebuilt as labelKey plus 1..size, so the map must hold exactly those keys.
      String refNum = labelKey + (f + 1);
      Dropdown dropdown = (Dropdown) dropdownItems.get(refNum);
      ArrayList dropdownItemList = dropdown.getItems();
      int optionCount = dropdownItemList.size();
      String[] items = buildItemOptions( dropdownItemList);

      boolean isMultipleOn = dropdown.getMultipleOn();

      int cellCount = calculateColumnCount(items, dropdownFont);
      int rows = (int) Math.ceil( (double) optionCount / cellCount);
      ChoiceTableBase table = new ChoiceGridTable(cellCount, rows, dropdownFont, items, dropdownVerticalLayout,
          isMultipleOn, false);

      // Print a label for the dropdown item set.
      String dropdownLabel = cleanText(dropdown.getDropdownLabel());
      // Each list starts with its reference label and the cleaned dropdown label, as in Q5.1
      // Colour.
      document.add(createParagraph(refNum + " " + dropdownLabel, dropdownFont, 8f, 8f));

      ChoiceTableBase ltable = table.buildTable(getPageSize());
      breakPageIfTableTooTall(ltable, document, writer);
      document.add(ltable);
      breakPageIfLow(document, writer);
    }
  }

  /**
   * Builds a String array as options for a choice question.

   * @param items - ArrayList of DropDownItem objects.
   * @return an array of items' names as options.
   */
  private String[] buildItemOptions(ArrayList items) {
    String[] straightItems = new String[ items.size()];
    for (int i = 0; i < items.size(); i++) {
      StringBuffer sb = new StringBuffer();
      String itemName = ((DropdownItem)items.get(i)).getItemName();
      String itemValue = ((DropdownItem)items.get(i)).getValue();
      // Name Yes with value 1 gives Yes#1; equal name and value give just Yes.
      if (itemName.equals(itemValue))
        sb.append(itemName);
      else sb.append(itemName).append("#").append(itemValue);
      straightItems[i] = sb.toString();
    }
    return cleanTexts( straightItems);
  }

  /**
   * Alternately prints out text and checkbox characters with a preceding label,
   * if any, placing newlines as necessary.
   *
   * @param checkBoxes the array of checkbox characters.
   * @param labels the array of labels.
   * @param document to print in.
   * @param font to be used for the label.
   * @param writer the PdfWriter used to generate the output.
   */
  private void printCheckboxRow(String[] checkBoxes, String[] labels,
                                Document document, Font font, PdfWriter writer) throws DocumentException {
    // labels must hold one more entry than checkBoxes: labels[i] goes before box i and the last
    // entry after all boxes; the array is changed in place.
    float horizontalMarginInPoint = 36f;
    float effectivePageWidth = getPageSize().getWidth() - horizontalMarginInPoint * 2;
    // Chunk used for calculating the width.
    Chunk widthCheckChunk = new Chunk("", font);
    // All pieces go into one paragraph whose leading is raised by 8 points to open vertical gaps
    // between wrapped lines.
    Paragraph p = new Paragraph("", font);
    // Turn on line spacing for vertical gaps.
    p.setLeading(p.getLeading() + (float)8);

    for (int i = 0; i < checkBoxes.length; i++) {
      if (!Utilities.isNullOrEmpty(labels[i])) {
        // The first label gets two trailing spaces, later ones two on each side.
        if (i == 0)
          labels[i] += "  ";
        else labels[i] = "  " + labels[i] + "  ";
        // When a label holds a line break, only the text after the last one counts toward the
        // current line width.
        int questionIndex = labels[i].lastIndexOf("\n");
        if (questionIndex > -1) {
          if (questionIndex == labels[i].length() - 1)
            widthCheckChunk = new Chunk("", font);
          else
            widthCheckChunk = new Chunk(labels[i].substring(questionIndex + 1), font);
        }
        else widthCheckChunk.append(labels[i]);
        p.add(labels[i]);
      }
      else {
        // Without a label, three spaces separate boxes after the first.
        String s = i == 0 ? "" : "   ";
        p.add(s);
        widthCheckChunk.append(s);
      }
      String s = checkBoxes[i];
      String tag;
      // A one-character box is tagged checkbox and anything longer rectangle; iText hands generic
      // tags to the registered page events when the chunk is written.
      if (s.length() == 1) tag = "checkbox";
      else tag = "rectangle";
      Chunk newChunk = new Chunk(s, font);
      newChunk.setGenericTag(tag);
      // The running width is taken modulo the printable width: with 523 points printable and a
      // 40-point box, a total of 530 leaves 7, below 40, so the line breaks before the box and the
      // count restarts from it; a total of 300 stays on the line.
      widthCheckChunk.append(s);
      // Use the function getWidthPoint to calculate the size of the
      // checkbox chunk. If the character string extended beyond the
      // printable page width, start printing the chunk in the next line.
      if ( widthCheckChunk.getWidthPoint() % effectivePageWidth
          < newChunk.getWidthPoint()) {
        p.add("\n");
        widthCheckChunk = new Chunk(s, font);
      }
      p.add( newChunk);
    }
    // Add a label at the end, if exists.
    String postLabel = labels[checkBoxes.length];
    // The trailing label follows the last box after two spaces.
    if (!Utilities.isNullOrEmpty(postLabel))
      p.add("  " + postLabel);
    document.add(p);
  }

  /**
   * Calculates how many columns we can put in one pdf page's horizontal area.
   *
   * @param items the texts of table cells.
   * @return the column count that can fit into the PDF page's horizontal space.
   */
  private int calculateColumnCount(String[] items, Font font) {
    float horizontalMarginInPoint = 36f;
    float effectivePageWidth = getPageSize().getWidth() - horizontalMarginInPoint * 2;
    // Each column needs the widest option plus 22 points, fitted into 95% of the printable width:
    // a 595-point page leaves 523, 95% is about 497, and a widest option of 60 gives 6 columns.
    // The result is at least 1.
    int cellCount = (int) ( (float) (effectivePageWidth * 0.95) /
        (ChoiceGridTable.measureWidestOption( items, font) + 16 /* checkbox */+ 6 /* cmargin */));
    cellCount = cellCount > 1 ? cellCount : 1;
    // Calculate in 16 for the checkbox, 6 for the left and right cell margins.
    return cellCount;
  }

  /** Breaks page if the verticalPosition is lower than 0.16*PageHeight. */
  private void breakPageIfLow(Document document, PdfWriter writer) {
    // getVerticalPosition counts up from the page bottom, so on an 842-point page the break
    // happens once less than about 135 points remain.
    if (writer.getVerticalPosition(false) < (float) (getPageSize().getHeight() * 0.16))
      document.newPage();
  }

  /**
   * Breaks page if the first row of the table being printed would end
   * below 0.10*PageHeight.
   */
  private void breakPageIfTableTooTall(ChoiceTableBase ltable, Document document, PdfWriter writer) {
    // The first row must end above the bottom tenth: at height 842, a 30-point row starting at 100
    // ends at 70, below 84.2, so a new page starts.
    if (writer.getVerticalPosition(false) - ltable.getRowHeight(0) < getPageSize().getHeight()*0.10f)
      document.newPage();
  }

  /**
   * Removes all SGML tags and replaces &lt; and &gt; elements into
   * less-than and greater-than signs.
   *
   * @param text - a string with possible SGML tags.
   * @return a String without SGML tags.
   */
  protected static String cleanText(String text) {
    if (!Utilities.isNullOrEmpty(text)) {
      // The TXT10 marker is removed outright before the general marker rule turns every other tag
      // marker into a space.
      text = text.replaceAll("<<#TXT10#>>", "");
      text = Util.removeJavascriptTags(text);
      // Order matters: br becomes a carriage return before tags are stripped, and entities are
      // decoded only after stripping, so a decoded < or > is never taken for a tag; &amp; becomes
      // the word and, tabs become six spaces.
      text = text.replaceAll("<br>", "\r")
          .replaceAll("<<#[^<>]+#>>", " ").replaceAll("<[^<>]+>", "")
          .replaceAll("&lt;", "<").replaceAll("&gt;", ">")
          .replaceAll("&nbsp;", " ").replaceAll("&amp;", "and")
          .replaceAll("&apos;", "'").replaceAll("&quot;", "\"")
          .replaceAll("&#40;", "(").replaceAll("&#41;", ")")
          .replaceAll("\\t", "      ");

    }
    // Null and empty input come back unchanged.
    return text;
  }

  /**
   * Cleans HTML tags from the array of Strings.
   *
   * @param texts the array of Strings from which HTML tags must be stripped.
   * @return the clean texts.
   */
  public static String[] cleanTexts(String[] texts) {
    String[] cleanedTexts = null;
    // Null or empty input gives null, not an empty array.
    if (texts != null && texts.length > 0) {
      cleanedTexts = new String[texts.length];
      for (int i = 0; i < texts.length; i++) {
        cleanedTexts[i] = cleanText(texts[i]);
      }
    }
    return cleanedTexts;
  }

  /**
   * Breaks a String into parts by image tags. Each part denotes either a
   * readable label or an image tag.
   *
   * @param str - the String to process.
   * @return - an ArrayList of parts.
   */
  private static ArrayList splitImageTags(String str) {
    ArrayList parsed = new ArrayList();
    if (str == null) return parsed;  // might return an empty ArrayList.
    String part;
    // e is the index of the previous image tag's closing >, so the next text piece starts right
    // after it; -1 makes the first piece start at 0.
    int b = -1, e = -1;
    for (int i = 0; i < str.length(); i++) {
      // The search runs on a lower-cased copy, so IMG SRC= is found too, while the indices are
      // applied to the original text.
      b = str.toLowerCase().indexOf("<img src=", i);
      if (b > -1) {
        part = str.substring(e + 1, b);
        part = Utilities.removeSGMLTags(part);
        if (!Utilities.isNullOrEmpty(part)) parsed.add(part);

        // Add the URL substring.
        e = str.indexOf(">", b);
        if (e > -1) {
          // the URL between the quotes of '<img src="...">'
          part = str.substring(b + 10, e - 1);
          if (!Utilities.isNullOrEmpty(part)) {
            parsed.add("@IMAGE_URL@" + part);
          }
          // Jumping to e, then the loop's increment, resumes the search just after the tag.
          i = e;
        }
      }
      else {
        // With no further image tag the rest of the text becomes the last piece and the loop ends.
        part = str.substring(e+1, str.length());
        part = Utilities.removeSGMLTags(part);
        if (!Utilities.isNullOrEmpty(part)) parsed.add(part);
        i = str.length();
      }
    }
    return parsed;
  }
}
