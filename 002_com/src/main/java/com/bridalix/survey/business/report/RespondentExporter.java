/*
 * Writes one delimited text row per exported respondent of a survey into a temporary file, zips
 * that file and announces the result with a RespondentsExportedEvent. The constructor reads every
 * formatting setting from the ReportContext and fixes a timestamp. start loads the survey and then
 * runs runExport, either inline or on a low-priority daemon thread. runExport walks a
 * RespondentIterator and hands each respondent to buildRow, whose append helpers share two
 * buffers: labels, filled only for the first row to form the header, and values, which gets a
 * delimiter before every cell so header and data columns line up. runExport's finally block calls
 * finalize, which turns off progress slot 4, closes the writer and deletes the temporary file.
 */
package com.bridalix.survey.business.report;

import app.errors.DataAccessException;

import app.export.RespondentDao;
import app.export.RespondentIterator;

import app.text.StringTable;

import com.bridalix.survey.business.Answer;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.ChoiceAnswer;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.MatrixAnswer;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.MultipleChoiceAnswer;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.NumericAnswer;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ResponseSlots;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.RespondentsExportedEvent;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Each instance is single-use: survey, attributeNames, csvFile and writer are set during one run
 * and are not reset afterwards.
 */
public class RespondentExporter
{
  private static final Logger logger = Logger.getLogger(StringTable.lookup(191693));

  private static final String ONE = "1";
  private static final String ZERO = "0";

  /**
   * Progress is index / total * 99, so the score stays below 100 while rows are written; for
   * example, 50 of 200 respondents reports 24.75.
   */
  private static final int PROGRESS_SCALE = 99;

  /**
   * The switches, strings and numbers below are filled once by readConfig from report properties
   * and are read by every append helper for each row.
   */
  private boolean includeAttributes;
  private boolean includeInviteeId;
  private boolean includeFirstName;
  private boolean includeEmail;
  /**
   * Charset name handed to OutputStreamWriter; an unknown name makes openCsvWriter throw
   * UnsupportedEncodingException, which runExport catches and logs.
   */
  private String encoding;
  /**
   * Written before each cell except the first fixed column. escapeValue also replaces it inside
   * free values so that they cannot add columns.
   */
  private String delimiter;
  private String delimiterReplacement;
  private String rowSeparatorReplacement;
  /**
   * Written between data rows together with the optional system line break; escapeValue replaces
   * it inside free values.
   */
  private String rowSeparator;
  private boolean includeSystemLineBreak;
  private boolean includeFreeText;
  /**
   * quote wraps text answers, and quoteEscape replaces quote occurrences inside them.
   * appendAnswerValue may rewrite both fields, and the rewritten forms stay in place for every
   * later value.
   */
  private String quote;
  private String quoteEscape;

  /**
   * Column titles for the fixed columns; appendHeader must emit them in the same order that
   * appendRespondentInfo and appendInviteeInfo emit the values.
   */
  private String headerRespondentId;
  private String headerStarted;
  private String headerCompleted;
  private String headerTicket;
  private String headerInviteeId;
  private String headerFirstName;
  private String headerEmail;

  /**
   * Tag-field labels are columnPrefix + question position + columnInfix + tag id; with prefix "Q"
   * and infix "_", tag 7 of question 3 gives "Q3_7".
   */
  private String columnPrefix;
  private String columnInfix;

  /**
   * optionPrefix numbers option columns in label mode 2; otherSuffix ends the label of the
   * free-text column of a question's last option.
   */
  private String optionPrefix;
  private String otherSuffix;

  /**
   * Put in front of 1-based row and column numbers in matrix column labels.
   */
  private String rowMarker;
  private String colMarker;

  /**
   * Appended to columnPrefix and question number to form the label of a question's comment column.
   */
  private String commentSuffix;

  /**
   * 1 labels options by their text and 2 by their 1-based position; the switches that read it
   * write nothing for any other value.
   */
  private int choiceLabelMode;
  /**
   * Label parts passed through sanitizeValue are cut to this many characters; the default is 25.
   */
  private int maxValueLength;

  private ReportContext reportContext;
  /**
   * Loaded in start; runExport and every helper dereference it, so start must run first.
   */
  private Survey survey;
  /**
   * Filled only when includeAttributes is set; appendHeader and appendRespondentInfo both walk it
   * in list order, which keeps attribute titles and values aligned.
   */
  private ArrayList attributeNames;
  /**
   * Fixed at construction and used only to tag log messages from one run.
   */
  private String timestamp;

  /**
   * Derived from the zip path in createCsvFile; the text file lives next to the zip.
   */
  private String csvPath;

  private File csvFile;
  private File zipFile;
  /**
   * Created by openCsvWriter and closed both in runExport and in finalize; each close call is
   * guarded by a null check only.
   */
  private OutputStreamWriter writer;

  /**
   * dateFormat formats started and completed times, while timestampFormat only produces the run
   * timestamp.
   */
  private SimpleDateFormat dateFormat;
  private SimpleDateFormat timestampFormat;

  /**
   * Runs the export of the enclosing instance; as a daemon at minimum priority it does not keep
   * the JVM alive and yields to other work.
   */
  private class ExportThread extends Thread
  {
    private final RespondentExporter exporter;

    private ExportThread()
    {
      exporter = RespondentExporter.this;
      setDaemon(true);
      setPriority(Thread.MIN_PRIORITY);
    }

    public void run()
    {
      exporter.runExport();
    }
  }

  /**
   * Both date patterns are set here, and the config is read last, so all fields are ready before
   * start is called.
   */
  public RespondentExporter(ReportContext reportContext, File zipFile)
  {
    this.reportContext = reportContext;
    this.zipFile = zipFile;

    dateFormat = reportContext.getDateFormat();
    dateFormat.applyPattern(StringTable.lookup(373721));

    // Cloned so that applying the timestamp pattern does not overwrite the date pattern that
    // dateFormat keeps for row values.
    timestampFormat = (SimpleDateFormat) dateFormat.clone();
    timestampFormat.applyPattern(StringTable.lookup(372675));

    // Time comes from Clock instead of the system clock directly.
    Date date = new Date(Clock.currentTimeMillis());
    this.timestamp = timestampFormat.format(date);

    readConfig();
  }

  /**
   * Runs the export, in a background thread when async is true.
   */
  protected void start(boolean async) throws DataAccessException
  {
    // The survey is loaded on the calling thread, so a DataAccessException from the lookup reaches
    // the caller even in async mode, whereas failures inside runExport are only logged.
    long surveyId = reportContext.getSurveyId();
    survey = SurveyManager.getSurvey(SystemGlobals.getDatabase(), surveyId);

    if (async)
    {
      ExportThread thread = new ExportThread();
      logger.info(StringTable.lookup(373683) + reportContext.getStackTrace() + StringTable.lookup(372655)
          + reportContext.getReportId() + StringTable.lookup(372663) + survey.getName() + StringTable.lookup(372655)
          + reportContext.getSurveyId() + StringTable.lookup(343201));
      // Returns at once; the caller can follow the export only through progress slot 4 and the
      // event sent when it ends.
      thread.start();
    }
    else
    {
      // Runs on the caller's thread; runExport catches every Throwable, so even here export
      // failures are logged rather than thrown.
      runExport();
    }
  }

  /**
   * Writes the file, zips it and sends the event. Every return path, normal or failing, ends in
   * the finally block that calls finalize.
   */
  private void runExport()
  {
    try
    {
      try
      {
        logger.debug(StringTable.lookup(373287) + timestamp + StringTable.lookup(372171) + survey.getName()
            + StringTable.lookup(343199) + survey.getId() + StringTable.lookup(343201));

        // Checked before any file exists. Returning here skips the zip and the event, but the
        // outer finally still runs finalize.
        if (SystemGlobals.isWritable())
        {
          logger.info(StringTable.lookup(373328) + timestamp + StringTable.lookup(372226)
              + StringTable.lookup(372267) + survey.getName() + StringTable.lookup(343199) + survey.getId()
              + StringTable.lookup(372275));
          return;
        }

        // createCsvFile must come first because openCsvWriter opens the csvFile it sets.
        createCsvFile();
        openCsvWriter();
        logger.debug(StringTable.lookup(373363));

        // The header is emitted together with the first row that is written, so an export with no
        // written rows produces an empty file.
        boolean firstRow = true;
        String lineSeparator = "";
        if (includeSystemLineBreak)
        {
          lineSeparator = System.getProperty(StringTable.lookup(2707));
        }
        // Loaded before the loop because buildRow walks attributeNames for every row and for the
        // header.
        if (includeAttributes)
        {
          loadAttributes();
        }

        RespondentIterator iterator = new RespondentIterator(survey, reportContext);
        // Denominator of the progress score; it counts all respondents even when incomplete ones
        // are skipped below.
        long totalRespondentCount = reportContext.getReportDataBean().getTotalRespondentCount();
        int index = 0;

        while (iterator.hasNext())
        {
          // Checked again for each respondent so the run can stop part-way; the partly written
          // file is then deleted by finalize.
          if (SystemGlobals.isWritable())
          {
            logger.info(StringTable.lookup(373328) + timestamp + StringTable.lookup(372226)
                + StringTable.lookup(372267) + survey.getName() + StringTable.lookup(343199) + survey.getId()
                + StringTable.lookup(372275));
            return;
          }

          // Set completed score in percent.
          reportContext.setScore(4, 1d * index / totalRespondentCount
              * PROGRESS_SCALE);

          // A null respondent ends the loop just as hasNext returning false would.
          Respondent respondent = iterator.next();
          if (respondent == null)
          {
            break;
          }
          // When the report type is false, respondents with a completed time of 0 are skipped, but
          // index still grows so that progress counts them.
          if (reportContext.getReportType() == false && respondent.getCompleted() == 0)
          {
            ++index;
            continue;
          }

          if (logger.isDebugEnabled())
          {
            // Logs the 1st, 25th, 50th and every further 25th respondent: index values 0, 24 and
            // 49 give the logged numbers 1, 25 and 50.
            if (index == 0 || (index + 1) % 25 == 0)
            {
              logger.debug(StringTable.lookup(373431) + timestamp + StringTable.lookup(372386)
                  + respondent.getId() + StringTable.lookup(211400) + (index + 1));
            }
          }

          // The separators come before every row but the first, so the file ends without a
          // trailing separator.
          if (firstRow == false)
          {
            writer.write(rowSeparator);
            writer.write(lineSeparator);
          }

          // The first call also returns the header, the system line break and the first data row
          // in a single buffer.
          StringBuffer outputRow = buildRow(respondent, firstRow);
          if (outputRow != null)
          {
            writer.write(outputRow.toString());
          }

          ++index;
          firstRow = false;
        }

        iterator.close();
        // Closed before zipping so that every buffered character reaches the file that is
        // compressed.
        writer.close();
        logger.debug(StringTable.lookup(373479));
        FileManager.zipFile(zipFile.getAbsolutePath(), csvFile.getAbsolutePath(), csvFile.getName());

        // send notification event
        ReportDataBean bean = reportContext.getReportDataBean();
        // The announced count comes from the report bean and matches the report type filter used
        // above, not from the number of rows written.
        long respondentCount = ((reportContext.getReportType() == true) ? bean.getTotalRespondentCount()
            : bean.getCompletedRespondentCount());

        RespondentsExportedEvent respEvent = new RespondentsExportedEvent(null);
        respEvent.setSurveyId(survey.getId());
        respEvent.setRespondentCount(respondentCount);
        EventBusManager.instance().send(respEvent, 4, 20);
      }
      catch (Throwable e)
      {
        logger.error(StringTable.lookup(373566) + survey.getName() + StringTable.lookup(343199)
            + survey.getId() + StringTable.lookup(372275) + Utilities.getStackTraceAsString(e));
      }
    }
    finally
    {
      try
      {
        // Called directly so cleanup happens as soon as the run ends; because it overrides
        // Object.finalize, the garbage collector may also run it later.
        finalize();
      }
      catch (Throwable e)
      {
        logger.error(StringTable.lookup(373614) + Utilities.getStackTraceAsString(e));
      }
    }
  }

  /**
   * Turns off progress slot 4, closes the writer and deletes the text file; after a successful run
   * only the zip is left.
   */
  protected void finalize() throws Throwable
  {
    try
    {
      if (reportContext != null)
      {
        reportContext.setScoreEnabled(4, false);
      }
      if (writer != null)
      {
        writer.close();
      }
      if (csvFile != null)
      {
        csvFile.delete();
      }
    }
    catch (IOException e)
    {
      logger.warn(StringTable.lookup(373125));
    }
    logger.debug(StringTable.lookup(373217));
    System.gc();
  }

  /**
   * Builds one respondent's line: fixed columns, invitee columns, then per reported question its
   * tag fields, its type-specific cells and its comment cell. Labels are collected only when
   * firstRow is true and are put in front of the values together with the fixed header. The result
   * is never null.
   */
  private StringBuffer buildRow(Respondent respondent, boolean firstRow) throws DataAccessException
  {
    StringBuffer labels = new StringBuffer();
    StringBuffer values = new StringBuffer();

    appendRespondentInfo(respondent, values);

    appendInviteeInfo(respondent, values);

    // Rebuilt from the report context for every row; it holds 1-based question positions, hence
    // the -1 when indexing answers.
    IntList questionNumbers = reportContext.buildQuestionNumbers();

    int n = questionNumbers.size();
    // an now, the question data
    Question question = null;
    Answer answer = null;
    Answer[] answers = respondent.getAnswers();

    for (int i = 0; i < n; i++)
    {
      int questionNumber = questionNumbers.get(i);
      question = survey.getQuestion(questionNumber);
      answer = answers[questionNumber - 1];

      String qNumber = null;
      // Numbering type 3 uses the question's own number for labels when one is set, otherwise the
      // position; for example, position 7 with own number "2a" gives labels built from "2a".
      if (survey.getNumberingType() == 3)
      {
        qNumber = question.getNumber();
        if (qNumber == null)
        {
          qNumber = new StringBuffer().append("").append(questionNumber).toString();
        }
      }
      else
      {
        qNumber = new StringBuffer().append("").append(questionNumber).toString();
      }

      // labels is passed twice, so tag-field labels and the question's other labels land in the
      // same buffer in column order.
      appendQuestionFields(firstRow, labels, values, answer, question, labels, questionNumber);

      // Type codes 1 to 5 choose the cell writer; any other type gets only tag-field and comment
      // columns.
      switch (question.getQuestionType())
      {
      case 1:
        appendChoice(firstRow, values, answer, labels, qNumber);
        break;

      case 2:
        appendNumeric(firstRow, values, answer, labels, qNumber);
        break;

      case 3:
        appendMultipleChoice(firstRow, labels, values, answer, question, qNumber);
        break;

      case 4:
        appendMatrix(firstRow, labels, values, answer, question, qNumber);
        break;

      case 5:
        appendDropdown(firstRow, labels, values, answer, question, qNumber);
        break;

      default:
        break;
      } // end switch
      appendCommentValue(firstRow, labels, values, answer, question, qNumber);
    } // end for questions
    // The header can only be built after the loop, because the question labels are known only once
    // every question has been visited.
    if (firstRow)
    {
      StringBuffer header = new StringBuffer();
      appendHeader(header);
      header = header.append(labels);
      String lineSeparator = "";
      if (includeSystemLineBreak)
      {
        lineSeparator = System.getProperty(StringTable.lookup(2707));
      }
      // Only the system line break separates header and first data row; rowSeparator is written
      // only between data rows.
      values = header.append(lineSeparator).append(values);
    }

    return values;
  }

  /**
   * Writes one cell per tag field of the question; the j-th value of the answer belongs to the
   * j-th field. Labels use the question's position, not its own number.
   */
  private void appendQuestionFields(boolean firstRow, StringBuffer labels, StringBuffer values, Answer answer,
      Question question, StringBuffer tagLabels, int questionNumber)
  {
    // no fields for this question
    if (question.getTagFieldCount() == 0)
    {
      return;
    }
    PipingValue[] avs = null;
    if (answer != null)
    {
      avs = answer.getTagFieldValues();
    }
    for (int j = 0; j < question.getTagFieldCount(); j++)
    {
      QuestionTagField field = question.getTagField(j);
      values.append(delimiter);
      if (firstRow)
      {
        String tag = new StringBuffer().append(columnPrefix).append(questionNumber).append(columnInfix).append(
            field.getTagId()).toString();
        tagLabels.append(delimiter).append(tag);
      }
      // Tag-field type 2 writes one of two fixed markers depending on whether a value exists;
      // every other type writes the value itself.
      if (field.getTagFieldType() == 2)
      {
        if (avs == null || avs[j] == null)
        {
          values.append(StringTable.lookup(371867));
        }
        else
        {
          values.append(StringTable.lookup(371931));
        }
      }
      else
      {
        // With no answer the cell stays empty after its delimiter, so the column count is still
        // right.
        if (avs != null)
        {
          appendAnswerValue(avs[j], values);
        }
      }
    }
  }

  /**
   * One cell holding the chosen index; a negative choice or a missing answer leaves it empty. A
   * question of type 1 must carry a ChoiceAnswer, or the cast fails.
   */
  private void appendChoice(boolean firstRow, StringBuffer values, Answer answer, StringBuffer labels, String question)
  {
    values.append(delimiter);
    if (firstRow)
    {
      String tag = new StringBuffer().append(columnPrefix).append(question).toString();
      labels.append(delimiter).append(tag);
    }
    if (answer != null)
    {
      ChoiceAnswer ca = (ChoiceAnswer) answer;
      if (ca.getChoice() >= 0)
      {
        values.append(ca.getChoice());
      }
    }
  }

  /**
   * One cell with the numeric answer written by appendAnswerValue; a missing answer leaves it
   * empty.
   */
  private void appendNumeric(boolean firstRow, StringBuffer values, Answer answer, StringBuffer labels,
      String question)
  {
    values.append(delimiter);
    if (firstRow)
    {
      String tag = new StringBuffer().append(columnPrefix).append(question).toString();
      labels.append(delimiter).append(tag);
    }
    if (answer != null)
    {
      NumericAnswer na = (NumericAnswer) answer;
      PipingValue av = na.getValue();
      appendAnswerValue(av, values);
    }
  }

  /**
   * Single-select dropdowns get one cell with the first selected value that matches an item, in
   * item order; multi-select dropdowns get one cell per item holding that item's value when it was
   * selected.
   */
  private void appendDropdown(boolean firstRow, StringBuffer labels, StringBuffer values, Answer answer,
      Question question, String qNumber)
  {
    DropdownQuestion dropdownQuestion = (DropdownQuestion) question;
    MultipleChoiceAnswer multipleChoiceAnswer = (MultipleChoiceAnswer) answer;

    ArrayList items = dropdownQuestion.getDropdown().getDropdownItems();
    int nItems = items.size();
    ArrayList selectedItems = null;
    if (multipleChoiceAnswer != null)
    {
      selectedItems = multipleChoiceAnswer.getSelectedValues();
    }

    if (dropdownQuestion.getDropdown().getMultipleOn() == false)
    {
      values.append(delimiter);
      if (firstRow)
      {
        labels.append(delimiter).append(columnPrefix).append(qNumber);
      }
      // Items form the outer loop, so when several values are selected the earliest matching item
      // wins; return ends the method because the cell is already complete.
      for (int j = 0; j < items.size(); j++)
      {
        if (selectedItems != null)
        {
          for (int o = 0; o < selectedItems.size(); o++)
          {
            DropdownItem item = (DropdownItem) items.get(j);
            String value = (String) selectedItems.get(o);
            if (item.getItemValue().equals(value))
            {
              values.append(escapeValue(value));
              return;
            }
          }
        }
      }
      return;
    }

    // Case: question was of type "dropdown" w with multiple
    // selection checkboxes
    for (int j = 0; j < nItems; j++)
    {
      values.append(delimiter);
      DropdownItem item = (DropdownItem) items.get(j);
      String itemValue = item.getItemValue();
      if (firstRow)
      {
        // Only the label uses the sanitized item value; the match below compares against the raw
        // item value.
        itemValue = sanitizeValue(itemValue);
        // Label example: prefix "Q", question "4" and item "red" give "Q4", then the looked-up
        // separator, then "red".
        String tag = new StringBuffer().append(columnPrefix).append(qNumber).append(StringTable.lookup(354741))
            .append(itemValue).toString();
        labels.append(delimiter).append(tag);
      }
      if (selectedItems == null)
      {
        values.append("");
      }
      else
      {
        boolean foundValue = false;
        for (int k = 0; k < selectedItems.size(); k++)
        {
          String value = (String) selectedItems.get(k);
          if (item.getItemValue().equals(value))
          {
            values.append(value);
            foundValue = true;
          }
        }
        if (foundValue == false)
        {
          values.append("");
        }
      }
    }
  }

  /**
   * Multiple-choice options come as a boolean per option from ResponseSlots. Single-selection
   * questions get one cell, multiple-selection questions one cell per option; an optional
   * free-text column follows for the last option.
   */
  private void appendMultipleChoice(boolean firstRow, StringBuffer labels, StringBuffer values, Answer answer,
      Question question, String question1)
  {
    OptionQuestion mcQuestion = (OptionQuestion) question;
    ResponseSlots mcAnswer = (ResponseSlots) answer;

    int nOptions = mcQuestion.getOptionCount();
    boolean[] responses = null;
    if (answer != null)
    {
      responses = mcAnswer.getResponses();
    }
    if (mcQuestion.isMultipleSelection() == false)
    {
      // Case: a single column listing the checked options
      values.append(delimiter);
      if (firstRow)
      {
        String mcOptions = columnPrefix + question1;
        labels.append(delimiter).append(mcOptions);
      }
      // Each checked option appends to the same cell without a separator between them; in mode 2,
      // checking the third option writes "3".
      for (int j = 0; j < nOptions; j++)
      {
        if (responses != null && responses[j])
        {
          // option j was checked
          String optionText = mcQuestion.getOption(j).getOptionText();
          switch (choiceLabelMode)
          {
          case 1:
            // Only the last option's text is passed through Utilities.cleanOptionText before it is
            // written.
            if (j == nOptions - 1)
            {
              optionText = Utilities.cleanOptionText(optionText);
            }
            if (optionText != null)
            {
              values.append(escapeValue(optionText));
            }
            else
            {
              // An option without text falls back to its 1-based position, just as in mode 2.
              values.append("" + (j + 1));
            }
            break;
          case 2:
            values.append("" + (j + 1));
            break;
          }
        }
      }
    }
    else
    {
      // Case: one column for each option in the question.
      for (int j = 0; j < nOptions; j++)
      {
        values.append(delimiter);
        if (firstRow)
        {
          // The label is prefix plus question number plus either the sanitized option text (mode
          // 1) or optionPrefix and the 1-based position (mode 2).
          String tag = new StringBuffer().append(columnPrefix).append(question1).toString();
          // prepare mcOptions accordingly
          switch (choiceLabelMode)
          {
          case 1:
            String mcOptions = mcQuestion.getOption(j).getOptionText();
            if (j == nOptions - 1)
            {
              mcOptions = Utilities.cleanOptionText(mcOptions);
            }
            mcOptions = sanitizeValue(mcOptions);
            tag += mcOptions;
            break;
          case 2:
            tag += optionPrefix + (j + 1);
            break;
          }
          labels.append(delimiter).append(tag);
        }
        // Each option cell holds one of two fixed markers, chosen by whether that option was
        // checked.
        if (responses != null && responses[j])
        {
          values.append(StringTable.lookup(371931));
        }
        else
        {
          values.append(StringTable.lookup(371867));
        }
      }
    }

    // check if "free text" is included, and a tag field exists
    if (includeFreeText == false)
    {
      return;
    }
    // The free-text column exists only when the last option has a field; it is added even when
    // this respondent left that option unanswered.
    if (mcQuestion.getOption(mcQuestion.getOptionCount() - 1).getHasField() == false)
    {
      return;
    }

    values.append(delimiter);

    // add tag label first
    if (firstRow)
    {
      String mcOptions = columnPrefix + question1;

      switch (choiceLabelMode)
      {
      case 1:
        mcOptions += sanitizeValue(Utilities.cleanOptionText(
            mcQuestion.getOption(mcQuestion.getOptionCount() - 1).getOptionText())) + otherSuffix;
        break;
      case 2:
        mcOptions += optionPrefix + mcQuestion.getOptionCount() + otherSuffix;
        break;
      }
      labels.append(delimiter).append(mcOptions);
    }

    // then deal with the real content
    if (mcAnswer == null)
    {
      return;
    }
    PipingValue av = mcAnswer.getValue(responses.length - 1);
    if (av != null && av.isEmpty() == false)
    {
      appendAnswerValue(av, values);
    }
  }

  /**
   * Scans cells column by column, skipping empty cells and cell types 1 and 8. Cells in a group
   * are written once per group by appendMatrixGroup; every other cell gets its own column. cells
   * must have at least one row, because cells[0] sets the column count.
   */
  private void appendMatrix(boolean firstRow, StringBuffer labels, StringBuffer values, Answer answer,
      Question question, String qNumber)
  {
    MatrixAnswer matrixAnswer = (MatrixAnswer) answer;
    MatrixQuestion matrixQuestion = (MatrixQuestion) question;

    PipingValue[][] avs = null;
    // An empty answer is treated like no answer, so every cell below falls back to the empty or
    // unchecked form.
    if (matrixAnswer != null && !matrixAnswer.isEmpty())
    {
      avs = matrixAnswer.getValues();
    }

    QuestionMatrixCell[][] cells = matrixQuestion.getCells();

    ArrayList shownMatrixGroups = new ArrayList();

    for (int column = 0; column < cells[0].length; column++)
    {
      for (int row = 0; row < cells.length; row++)
      {
        QuestionMatrixCell cell = cells[row][column];

        if (cell == null || cell.getType() == 1 || cell.getType() == 8)
        {
          continue;
        }

        QuestionMatrixGroup mcell = matrixQuestion.getGroup(row, column);
        if (mcell != null)
        {
          // shownMatrixGroups keeps a group from being written again when the scan reaches its
          // other cells; contains compares with equals.
          if (shownMatrixGroups.contains(mcell) == false)
          {
            appendMatrixGroup(firstRow, labels, values, matrixQuestion, avs, cells, mcell, qNumber);
            shownMatrixGroups.add(mcell);
          }
        }
        else
        {
          values.append(delimiter);
          if (firstRow)
          {
            // Label example: prefix "Q", question "5", column index 1 and row index 0 give "Q5",
            // the row marker, "2", the column marker, "1".
            String tag = new StringBuffer().append(columnPrefix).append(qNumber).append(rowMarker).append(
                column + 1).append(colMarker).append(row + 1).toString();
            // prepare tag from row, column
            labels.append(delimiter).append(tag);
          }

          // Cell type 3 writes one of two presence markers; other types write the stored value, or
          // nothing when there is no answer.
          if (cell.getType() == 3)
          {
            if (avs == null || avs[row][column] == null)
            {
              values.append(StringTable.lookup(371867));
            }
            else
            {
              values.append(StringTable.lookup(371931));
            }
          }
          else
          {
            if (avs != null)
            {
              appendAnswerValue(avs[row][column], values);
            }
          }
        }
      }
    }
  }

  /**
   * Sends a group to its writer by group type; types 1 and 2 share one writer, and an unknown type
   * adds no columns at all.
   */
  private void appendMatrixGroup(boolean firstRow, StringBuffer labels, StringBuffer values,
      MatrixQuestion matrixQuestion, PipingValue[][] avs, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
      String qNumber)
  {
    int type = group.getGroupType();
    switch (type)
    {
    case 1:
      appendGroupCells(firstRow, labels, values, matrixQuestion, avs, cells, group, qNumber);
      break;

    case 2:
      appendGroupCells(firstRow, labels, values, matrixQuestion, avs, cells, group, qNumber);
      break;

    case 3:
      appendGroupSingleCell(firstRow, labels, values, matrixQuestion, avs, cells, group, qNumber);
      break;

    case 4:
      appendGroupCheckboxes(firstRow, labels, values, matrixQuestion, avs, cells, group, qNumber);
      break;

    case 5:
      appendMatrixCells(firstRow, labels, values, matrixQuestion, avs, cells, group, qNumber);
      break;

    default:
      // do nothing
    }

  }

  /**
   * Writes one cell per y in the group, holding the 1-based position of the first answered cell of
   * type 3 or 4 along x. For example, with four such cells and the third one answered, j counts 1,
   * 2, 3 and the cell gets "3".
   */
  private void appendGroupCells(boolean firstRow, StringBuffer labels, StringBuffer values,
      MatrixQuestion matrixQuestion, PipingValue[][] avs, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
      String qNumber)
  {

    String option = sanitizeValue(group.getGroupName());

    int startx = group.getStartx();
    int endx = group.getEndx();
    int starty = group.getStarty();
    int endy = group.getEndy();

    for (int y = starty; y <= endy; y++)
    {
      String pick = "";
      int j = 1;
      for (int x = startx; x <= endx; x++)
      {
        // Group writers index cells and avs as [x][y], with x running from startx to endx.
        QuestionMatrixCell cell = cells[x][y];
        if (cell == null)
        {
          continue;
        }
        if (cell.getType() == 4 || cell.getType() == 3)
        {
          // go on
        }
        else
        {
          // A cell of another type is passed over unless it is the last one in x; there the pick
          // is cleared so the label step below still runs for this y.
          if (x == endx)
          {
            pick = ""; // no checking for this cell
          }
          else
          {
            continue;
          }
        }
        if (avs != null && avs[x][y] != null)
        {
          pick = "" + j;
          // Setting x to endx ends the x loop after this pass and sends control into the label
          // branch below.
          x = endx; // break from x loop, a pick was found
        }
        if (x < endx)
        {
          j++;
        }
        else
        {
          if (firstRow)
          {
            // One label per y, numbered from 1 relative to starty.
            String tag = columnPrefix + qNumber + option + rowMarker + (y - starty + 1);
            labels.append(delimiter).append(tag);
          }
        }
      }
      values.append(delimiter).append(pick);
    }
  }

  /**
   * Writes a single cell for the whole group, holding the 1-based count of the first answered
   * type-4 cell, scanning y then x. With two rows of three such cells, an answer in the second
   * cell of the second row gives "5".
   */
  private void appendGroupSingleCell(boolean firstRow, StringBuffer labels, StringBuffer values,
      MatrixQuestion matrixQuestion, PipingValue[][] avs, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
      String qNumber)
  {
    String option = sanitizeValue(group.getGroupName());

    int startx = group.getStartx();
    int endx = group.getEndx();
    int starty = group.getStarty();
    int endy = group.getEndy();

    String pick = "";
    findPicked: {
      int j = 0;
      for (int y = starty; y <= endy; y++)
      {
        for (int x = startx; x <= endx; x++)
        {
          QuestionMatrixCell cell = cells[x][y];
          if (cell == null || cell.getType() != 4)
          {
            continue;
          }
          ++j;
          if (avs != null && avs[x][y] != null)
          {
            pick = "" + j;
            // The labelled break leaves both loops at the first answered cell, so later answers
            // are ignored.
            break findPicked;
          }
        }
      }
    }
    if (firstRow)
    {
      String tag = columnPrefix + qNumber + option;
      labels.append(delimiter).append(tag);
    }
    values.append(delimiter).append(pick);
  }

  /**
   * Writes one presence-marker cell per type-3 cell in the group; other cells are skipped without
   * a column.
   */
  private void appendGroupCheckboxes(boolean firstRow, StringBuffer labels, StringBuffer values,
      MatrixQuestion matrixQuestion, PipingValue[][] avs, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
      String qNumber)
  {
    String option = sanitizeValue(group.getGroupName());

    int startx = group.getStartx();
    int endx = group.getEndx();
    int starty = group.getStarty();
    int endy = group.getEndy();

    for (int y = starty; y <= endy; y++)
    {
      for (int x = startx; x <= endx; x++)
      {
        QuestionMatrixCell cell = cells[x][y];
        if (cell == null || cell.getType() != 3)
        {
          continue;
        }
        values.append(delimiter);
        if (firstRow)
        {
          // Row and column numbers are 1-based and relative to the group start: with startx 2, a
          // cell at x 3 gets column number 2.
          String tag = new StringBuffer().append(columnPrefix).append(qNumber).append(option).append(rowMarker)
              .append(y - starty + 1).append(colMarker).append(x - startx + 1).toString();
          labels.append(delimiter).append(tag);
        }
        if (avs != null && avs[x][y] != null)
        {
          values.append(StringTable.lookup(371931));
        }
        else
        {
          values.append(StringTable.lookup(371867));
        }
      }
    }
  }

  /**
   * Writes one cell per group cell except empty cells and types 1 and 8: type 3 writes a presence
   * marker, other types the stored value.
   */
  private void appendMatrixCells(boolean firstRow, StringBuffer labels, StringBuffer values,
      MatrixQuestion matrixQuestion, PipingValue[][] avs, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
      String qNumber)
  {
    String option = sanitizeValue(group.getGroupName());

    int startx = group.getStartx();
    int endx = group.getEndx();
    int starty = group.getStarty();
    int endy = group.getEndy();

    for (int y = starty; y <= endy; y++)
    {
      for (int x = startx; x <= endx; x++)
      {
        QuestionMatrixCell cell = cells[x][y];
        if (cell == null || cell.getType() == 1 || cell.getType() == 8)
        {
          continue;
        }
        values.append(delimiter);
        if (firstRow)
        {
          String tag = new StringBuffer().append(columnPrefix).append(qNumber).append(option).append(rowMarker)
              .append(y - starty + 1).append(colMarker).append(x - startx + 1).toString();
          labels.append(delimiter).append(tag);
        }
        if (cell.getType() == 3)
        {
          if (avs != null && avs[x][y] != null)
          {
            values.append(StringTable.lookup(371931));
          }
          else
          {
            values.append(StringTable.lookup(371867));
          }
        }
        else
        {
          if (avs != null)
          {
            appendAnswerValue(avs[x][y], values);
          }
        }
      }
    }
  }

  /**
   * Adds the comment column when free text is included and the question has comments turned on.
   * The delimiter is written even without an answer, so columns stay aligned.
   */
  private void appendCommentValue(boolean firstRow, StringBuffer labels, StringBuffer values, Answer answer,
      Question question, String question1)
  {
    if (includeFreeText == false)
    {
      return;
    }
    // no additional answer field for this question
    if (question.isFreeTextOn() == false)
    {
      return;
    }

    if (firstRow)
    {
      String tag = columnPrefix + question1 + commentSuffix;
      labels.append(delimiter).append(tag);
    }
    values.append(delimiter);
    if (answer == null)
    {
      return;
    }
    PipingValue av = answer.getCommentValue();
    if (av != null && av.isEmpty() == false)
    {
      appendAnswerValue(av, values);
    }
  }

  /**
   * Fixed titles, then escaped attribute names, then the optional invitee titles, in the same
   * order as appendRespondentInfo and appendInviteeInfo; the values carry no leading delimiter
   * because they start the line.
   */
  private void appendHeader(StringBuffer header)
  {
    header.append(headerRespondentId).append(delimiter);
    header.append(headerStarted).append(delimiter);
    header.append(headerCompleted).append(delimiter);
    header.append(headerTicket);

    if (includeAttributes)
    {
      for (int j = 0; j < attributeNames.size(); j++)
      {
        header.append(delimiter);
        header.append(escapeValue((String) attributeNames.get(j)));
      }
    }

    if (includeInviteeId)
    {
      header.append(delimiter).append(headerInviteeId);
    }
    if (includeFirstName)
    {
      header.append(delimiter).append(headerFirstName);
    }
    if (includeEmail)
    {
      header.append(delimiter).append(headerEmail);
    }
  }

  /**
   * Appends a value by its type: type 1 text in quotes (only when free text is included), type 2 a
   * long and type 3 a double. A null value or any other type appends nothing, which leaves the
   * cell empty.
   */
  private void appendAnswerValue(PipingValue av, StringBuffer csvAnswerBuffer)
  {
    if (av == null)
    {
      return;
    }
    switch (av.getType())
    {
    case 1:
      if (includeFreeText == true)
      {
        String sValue = null;
        sValue = av.getText();
        if (sValue != null && !sValue.equals(""))
        {
          sValue = new String(sValue);
          csvAnswerBuffer.append(quote);
          // quote and quoteEscape serve as replaceAll pattern and replacement, so a value matching
          // one of the listed strings is rewritten with a looked-up prefix or replacement. The
          // result is stored back into the field and used by every later call.
          if (quote.equals(StringTable.lookup(373121)) || quote.equals(StringTable.lookup(2869))
              || quote.equals(StringTable.lookup(363545)) || quote.equals(StringTable.lookup(343199))
              || quote.equals(StringTable.lookup(343201)) || quote.equals(StringTable.lookup(193260))
              || quote.equals(StringTable.lookup(373123)))
          {
            quote = new StringBuffer().append(StringTable.lookup(2861)).append(quote).toString();
          }
          else if (quote.equals(StringTable.lookup(2861)))
          {
            quote = StringTable.lookup(367530);
          }
          if (quoteEscape.equals(StringTable.lookup(373121)) || quoteEscape.equals(StringTable.lookup(2869))
              || quoteEscape.equals(StringTable.lookup(363545)) || quoteEscape.equals(StringTable.lookup(343199))
              || quoteEscape.equals(StringTable.lookup(343201)) || quoteEscape.equals(StringTable.lookup(193260))
              || quoteEscape.equals(StringTable.lookup(373123)))
          {
            quoteEscape = new StringBuffer().append(StringTable.lookup(2861)).append(quoteEscape).toString();
          }
          else if (quoteEscape.equals(StringTable.lookup(2861)))
          {
            quoteEscape = StringTable.lookup(367530);
          }

          // Both replacements use regular expressions; the first runs before quote escaping, so
          // what it inserts is not escaped again.
          sValue = sValue.replaceAll(StringTable.lookup(371566), StringTable.lookup(369123));
          sValue = sValue.replaceAll(quote, quoteEscape);

          csvAnswerBuffer.append(sValue);

          csvAnswerBuffer.append(quote);
        } // if(sValue)
      }
      break;
    case 2:
      // Long.MIN_VALUE marks a missing number and leaves the cell empty.
      if (av.getLong() > Long.MIN_VALUE)
      {
        csvAnswerBuffer.append(av.getLong());
      }
      break;
    case 3:
      // A value equal to Double.MIN_VALUE leaves the cell empty.
      if (av.getDouble() != Double.MIN_VALUE)
      {
        csvAnswerBuffer.append(av.getDouble());
      }
      break;
    default:
      break;
    } // end switch
  }

  /**
   * Writes the respondent id, the formatted start time, the completion time (empty while completed
   * is 0), the ticket (empty when null), then one escaped cell per attribute name. An attribute
   * the respondent lacks gives an empty cell.
   */
  private void appendRespondentInfo(Respondent respondent, StringBuffer csvLine)
  {
    csvLine.append(respondent.getId()).append(delimiter);

    String startedString = dateFormat.format(new Date(respondent.getStarted()));
    String completedString = dateFormat.format(new Date(respondent.getCompleted()));

    csvLine.append(startedString).append(delimiter);
    if (respondent.getCompleted() != 0)
    {
      csvLine.append(completedString);
    }
    String ticket = respondent.getTicket();
    if (ticket == null)
    {
      ticket = "";
    }
    csvLine.append(delimiter).append(ticket);

    if (includeAttributes)
    {
      HashMap map = respondent.getAttributes();
      String value;
      for (int j = 0; j < attributeNames.size(); j++)
      {
        csvLine.append(delimiter);
        value = (String) map.get((String) attributeNames.get(j));
        if (value != null)
        {
          csvLine.append(escapeValue(value));
        }
      }
    }
  }

  /**
   * Adds the enabled invitee cells. An invitee id of 0 or less skips the lookup and leaves all
   * three values empty; an id above 0 reads name and email through Invitation.getInvitee.
   */
  private void appendInviteeInfo(Respondent respondent, StringBuffer csvLine) throws DataAccessException
  {
    if (includeInviteeId || includeFirstName || includeEmail)
    {
      String inviteeIdStr = "";
      String firstNameStr = "";
      String emailStr = "";

      long inviteeId = respondent.getInviteeId();

      if (inviteeId > 0)
      {
        Invitee invitee = Invitation.getInvitee(inviteeId);

        inviteeIdStr = "" + inviteeId;
        firstNameStr = "" + invitee.getInviteeName();
        emailStr = "" + invitee.getInviteeEmail();
        if (emailStr == null)
        {
          emailStr = "";
        }
      }

      if (includeInviteeId)
      {
        csvLine.append(delimiter).append(inviteeIdStr);
      }
      if (includeFirstName)
      {
        csvLine.append(delimiter).append(firstNameStr);
      }
      if (includeEmail)
      {
        csvLine.append(delimiter).append(emailStr);
      }
    }
  }

  /**
   * encoding decides how characters become bytes; runExport closes this writer before zipping.
   */
  private void openCsvWriter() throws FileNotFoundException, UnsupportedEncodingException
  {
    logger.debug(StringTable.lookup(373016) + encoding);
    FileOutputStream fileOutputStream = new FileOutputStream(csvFile);
    writer = new OutputStreamWriter(fileOutputStream, encoding);
  }

  /**
   * Builds the text file path from the zip path up to the first occurrence of a looked-up marker,
   * plus a looked-up suffix. The zip path must contain that marker, because indexOf returns -1
   * otherwise and substring(0, -1) throws.
   */
  private void createCsvFile() throws IOException
  {
    logger.debug(StringTable.lookup(372818));
    csvPath = zipFile.getAbsolutePath();
    csvPath = csvPath.substring(0, csvPath.indexOf(StringTable.lookup(252936)));
    csvPath = new StringBuffer().append(csvPath).append(StringTable.lookup(372899)).toString();
    csvFile = new File(csvPath);

    FileManager.prepareFile(csvFile);
    FileManager.prepareFile(zipFile);
    logger.debug(StringTable.lookup(372904));
  }

  /**
   * A storage error only yields an empty list, so the export goes on with no attribute columns and
   * header and rows still agree.
   */
  private void loadAttributes()
  {
    RespondentDao dao = new RespondentDao();
    try
    {
      attributeNames = dao.listAttributeNames(survey, reportContext);
    }
    catch (DataAccessException e)
    {
      logger.debug(StringTable.lookup(372690) + Utilities.getStackTraceAsString(e));

      /* suppress storage errors in this case */
      attributeNames = new ArrayList();
    }
  }

  /**
   * Booleans go through Utilities.isTrue; strings are kept as returned. Numbers fall back to their
   * defaults when parsing fails, and since Integer.parseInt(null) also throws
   * NumberFormatException, a missing property keeps the default as well.
   */
  private void readConfig()
  {
    includeAttributes = Utilities.isTrue(reportContext.getProperty(StringTable.lookup(365900)));
    includeInviteeId = Utilities.isTrue(reportContext.getProperty(StringTable.lookup(365920)));
    includeFirstName = Utilities.isTrue(reportContext.getProperty(StringTable.lookup(365940)));
    includeEmail = Utilities.isTrue(reportContext.getProperty(StringTable.lookup(365963)));
    encoding = reportContext.getProperty(StringTable.lookup(365985));

    delimiter = reportContext.getProperty(StringTable.lookup(192304));
    rowSeparator = reportContext.getProperty(StringTable.lookup(192323));
    includeSystemLineBreak = Utilities.isTrue(reportContext.getProperty(StringTable.lookup(192346)));
    delimiterReplacement = reportContext.getProperty(StringTable.lookup(192372));
    rowSeparatorReplacement = reportContext.getProperty(StringTable.lookup(192395));

    includeFreeText = Utilities.isTrue(reportContext.getProperty(StringTable.lookup(192416)));
    quote = reportContext.getProperty(StringTable.lookup(192432));
    quoteEscape = reportContext.getProperty(StringTable.lookup(192452));

    headerRespondentId = reportContext.getProperty(StringTable.lookup(192479));
    headerStarted = reportContext.getProperty(StringTable.lookup(192502));
    headerCompleted = reportContext.getProperty(StringTable.lookup(192522));
    headerTicket = reportContext.getProperty(StringTable.lookup(192546));
    headerInviteeId = reportContext.getProperty(StringTable.lookup(192569));
    headerFirstName = reportContext.getProperty(StringTable.lookup(192589));
    headerEmail = reportContext.getProperty(StringTable.lookup(192612));

    columnPrefix = reportContext.getProperty(StringTable.lookup(192634));
    columnInfix = reportContext.getProperty(StringTable.lookup(192653));

    optionPrefix = reportContext.getProperty(StringTable.lookup(192670));
    otherSuffix = reportContext.getProperty(StringTable.lookup(192687));

    rowMarker = reportContext.getProperty(StringTable.lookup(192703));
    colMarker = reportContext.getProperty(StringTable.lookup(192717));

    commentSuffix = reportContext.getProperty(StringTable.lookup(192731));

    choiceLabelMode = 1;
    try
    {
      choiceLabelMode = Integer.parseInt(reportContext.getProperty(StringTable.lookup(192750)));
    }
    catch (NumberFormatException e)
    {
      // unknown value, stay with default
    }

    maxValueLength = 25;
    try
    {
      maxValueLength = Integer.parseInt(reportContext.getProperty(StringTable.lookup(192771)));
    }
    catch (NumberFormatException e)
    {
      // unknown value, stay with default
    }
  }

  /**
   * Used for attribute names and values, the single dropdown value and option text. With delimiter
   * ";" and replacement ",", "a;b" becomes "a,b". The delimiter is replaced first, so a row
   * separator inside delimiterReplacement is replaced again.
   */
  private String escapeValue(String value)
  {
    String v = value;
    // delimiter, rowSeparator and their replacements are taken as literal text, not as regular
    // expressions. An empty one replaces nothing.
    if (delimiter.length() > 0)
      v = v.replace(delimiter, delimiterReplacement);
    if (rowSeparator.length() > 0)
      v = v.replace(rowSeparator, rowSeparatorReplacement);
    return v;
  }

  /**
   * Builds label parts: escapes the value, removes two looked-up patterns (as regular
   * expressions), then cuts to maxValueLength, so with the default of 25 a 40-character option
   * text keeps only its first 25 characters.
   */
  private String sanitizeValue(String value)
  {
    String v = escapeValue(value);
    v = v.replaceAll(StringTable.lookup(369123), "");
    v = v.replaceAll(StringTable.lookup(137746), "");
    if (v.length() > maxValueLength)
    {
      v = v.substring(0, maxValueLength);
    }
    return v;
  }
}
