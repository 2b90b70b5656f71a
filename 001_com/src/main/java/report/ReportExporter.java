/*
 * Writes one delimited text line for each exported respondent of a survey, packs the written file
 * with FileStorage.zipFile and announces the respondent count with an event. The constructor reads
 * every setting from the SurveyDocument. startExport loads the survey and runs exportRespondents
 * either inline or on a daemon ExportThread. For each respondent buildRow first appends fixed info
 * columns, then dispatches on question type to append methods. Each of these adds separator-led
 * cells to an answer buffer and, for the first written row only, matching column names to a header
 * buffer. Settings, the writer and the output file live in fields shared by all these methods.
 */
package report;

import app.survey.store.RespondentDao;

import app.report.SurveyDocument;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.report.ReportManager;
import app.survey.store.RespondentLoader;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.RespondentsExportedEvent;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import survey.model.Stats;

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
import java.util.regex.Pattern;

/**
 * A utility class for handling the respondent summary export report.
 *
 */
public class ReportExporter {

    private static final Logger log = Logger.getLogger(StringTable.get(184930));

    private static final String ONE = "1";
    private static final String ZERO = "0";
    /**
     * Upper bound of the progress value written during the loop. Counter 50 of 200 respondents
     * gives 50 / 200 * 99 = 24.75, so a count below the total stays under 99.
     */
    private static final int PROGRESS_MAX = 99;

    /**
     * Setting flags read once in loadSettings. withInfo adds one column per attribute name, and
     * each of the other three adds one invitee column to the header and to every row.
     */
    private boolean withInfo;
    private boolean withInvitationId;
    private boolean withInviteeName;
    private boolean withInviteeEmail;
    /**
     * Charset name passed to OutputStreamWriter in createWriter.
     */
    private String encoding;
    /**
     * Written before every cell except the respondent id, which opens the row, and the first
     * header name, so lines have no leading or trailing separator.
     */
    private String separator;
    /**
     * Replacement for separator inside escaped values. escapeValue passes it to replaceAll as a
     * replacement string, so a dollar sign or backslash in it is interpreted, not copied.
     */
    private String separatorEscape;
    /**
     * Written between rows, followed by the line separator when useLineSeparator is set. It is not
     * written between the header line and the first row.
     */
    private String rowSeparator;
    private String rowSeparatorEscape;
    private boolean useLineSeparator;
    private boolean withAnswerText;
    /**
     * Wraps each non-empty text answer. Inside the text it is used as a regex after the
     * adjustments in appendPipingValue, and its matches become quoteReplacement.
     */
    private String quote;
    private String quoteReplacement;
    private String headerColumn1;
    private String headerColumn2;
    private String headerColumn3;
    private String headerColumn4;
    private String headerInvitationId;
    private String headerInviteeName;
    private String headerInviteeEmail;
    /**
     * First part of every question column name, followed by the question number or display number.
     */
    private String columnPrefix;
    private String tagIdSeparator;
    private String optionLabel;
    private String hasFieldSuffix;
    private String rowTag;
    private String colTag;
    private String useTextTag;
    /**
     * Chooses how multiple-choice options appear. 1 uses the option text, 2 uses the 1-based
     * option number, and any other value writes neither. It stays 1 when the setting does not
     * parse.
     */
    private int tagFieldType;
    /**
     * Limit applied by sanitizeValue to header label parts. It stays 25 when the setting does not
     * parse.
     */
    private int maxLabelLength;
    private SurveyDocument document;
    private SurveyProxy survey;
    /**
     * Attribute keys that fix the order of the extra info columns. Set only when withInfo is on,
     * and read only under the same flag.
     */
    private ArrayList attributeNames;
    /**
     * Construction time formatted with fileNameFormat. Used only to tag this export's log
     * messages.
     */
    private String startedAt;
    private String basePath;
    /**
     * Uncompressed export file derived from sourceFile in prepareFiles. finalize deletes it once
     * the export ends, whether it succeeded or not.
     */
    private File outputFile;
    /**
     * File given by the caller. Its path is the base for outputFile and is passed to
     * FileStorage.zipFile.
     */
    private File sourceFile;
    private OutputStreamWriter writer;
    /**
     * Formats the entry and completed dates in each row.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat fileNameFormat;

    /**
     * Constructor.
     *
     */
    public ReportExporter(SurveyDocument document, File sourceFile) {
        this.document = document;
        this.sourceFile = sourceFile;
        // applyPattern changes the object returned by getDateFormat. fileNameFormat is cloned from
        // it so that setting the second pattern leaves dateFormat's pattern intact.
        dateFormat = document.getDateFormat();
        dateFormat.applyPattern(StringTable.get(359182));
        fileNameFormat = (SimpleDateFormat)dateFormat.clone();
        fileNameFormat.applyPattern(StringTable.get(359197));
        // The timestamp is taken at construction, not when startExport runs.
        Date date = new Date(SystemClock.getCurrentTime());
        startedAt = fileNameFormat.format(date);
        // Runs after document is assigned because every setting is read through it.
        loadSettings();
    }

    /**
     * Starts the export process.
     *
     */
    public void startExport(boolean async) throws SurveyException {
        // The survey is loaded before branching because both paths, and the log line below, use
        // the survey field. A failure here reaches the caller before any thread or file is
        // created.
        long definitionId = document.getDefinitionId();
        survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), definitionId);
        // In the async case the call returns once the thread starts. Export errors are then only
        // logged, as in the inline case, since exportRespondents catches every Throwable.
        if (async) {
            ExportThread thread = new ExportThread();
            log.info(new StringBuffer().append(StringTable.get(359124)).append(document.getHeader()).append(StringTable.get(359162)).append(document.getSurveyId()).append(StringTable.get(359170)).append(survey.getSurveyName()).append(StringTable.get(359162)).append(document.getDefinitionId()).append(StringTable.get(336143)).toString());
            thread.start();
        } else {
            exportRespondents();
        }
    }

    /**
     * Runs the export.
     *
     */
    private void exportRespondents() {
        // Declared outside the try so the finally block can release it if the loop is left early
        // or fails.
        RespondentLoader loader = null;
        try {
        	log.debug(new StringBuffer().append(StringTable.get(358623)).append(startedAt).append(StringTable.get(358664)).append(survey.getSurveyName()).append(StringTable.get(336141)).append(survey.getSurveyId()).append(StringTable.get(336143)).toString());
            // A global stop request ends the export before any file is touched. finally still runs
            // and clears progress.
            if (SystemGlobals.isAllThreadsStopped()) {
            	log.info(new StringBuffer().append(StringTable.get(358687)).append(startedAt).append(StringTable.get(358722)).append(StringTable.get(358763)).append(survey.getSurveyName()).append(StringTable.get(336141)).append(survey.getSurveyId()).append(StringTable.get(358771)).toString());
                return;
            }
            // prepareFiles must run first because createWriter opens outputFile, which
            // prepareFiles sets.
            prepareFiles();
            createWriter();
            log.debug(StringTable.get(358776));
            // Stays true until a row is written. Skipped respondents therefore do not take the
            // header, and the header goes with the first written row.
            boolean firstRespondent = true;
            // Empty unless useLineSeparator is set. In that case the value comes from a system
            // property whose key is in the string table.
            String lineSeparator = "";
            if (useLineSeparator) {
                lineSeparator = System.getProperty(StringTable.get(1565));
            }
            // Attribute names must be loaded before the first buildRow, since writeHeader and
            // appendInterviewInfo loop over them when withInfo is set.
            if (withInfo) {
                loadAttributeNames();
            }
            loader = new RespondentLoader(survey, document);
            // The progress denominator is the document's Stats end time value, not a count of the
            // loader's rows.
            long totalRespondents = document.getDebug().getEndTime();
            int counter = 0;
            // The loop ends when the loader has no next respondent or hands back null.
            for (;;) {
                if (!loader.nextRespondent()) break;
                // Checked again for each respondent. Returning here goes through finally, which
                // deletes outputFile, so a stopped export produces no zip.
                if (SystemGlobals.isAllThreadsStopped()) {
                	log.info(new StringBuffer().append(StringTable.get(358687)).append(startedAt).append(StringTable.get(358722)).append(StringTable.get(358763)).append(survey.getSurveyName()).append(StringTable.get(336141)).append(survey.getSurveyId()).append(StringTable.get(358771)).toString());
                    return;
                }
                // Progress in slot 4 is taken before counter grows, so the first respondent
                // reports 0. With counter 3 and a total of 12 it is 3 / 12 * 99 = 24.75.
                document.setNumber(4, (( (double)counter) / ((double)totalRespondents)) * PROGRESS_MAX);
                Respondent respondent = loader.getRespondent();
                if (respondent != null) {
                    // Respondents that have not completed are skipped unless getRequired() is set. They
                    // still count for progress.
                    if (!document.getRequired() && respondent.getCompletedDate() == 0) {
                        // skip not started respondents.
                        counter++;
                        continue;
                    }
                    // Debug progress is logged for the first row and whenever counter + 1 is a
                    // multiple of 25, that is for counter 0, 24, 49 and so on.
                    if (log.isDebugEnabled() && (counter == 0 || ((counter + 1) % 25) == 0)) {
                    	log.debug(new StringBuffer().append(StringTable.get(358844)).append(startedAt).append(StringTable.get(358892)).append(respondent.getRespondentId()).append(StringTable.get(204423)).append(counter + 1).toString());
                    }
                    // The row separator goes before each row after the first, so the file does not
                    // end with one.
                    if (!firstRespondent) {
                        writer.write(rowSeparator);
                        writer.write(lineSeparator);
                    }
                    // For the first written row the result holds the header line, the line
                    // separator and then the answer row.
                    StringBuffer row = buildRow(respondent, firstRespondent);
                    if (row != null) {
                        writer.write(row.toString());
                    }
                    counter++;
                    firstRespondent = false;
                } else {
                    break;
                }
            }
            // Closed here and set to null so the finally block does not close it a second time.
            loader.closeResources();
            loader = null;
            // The writer is closed before zipping so all buffered text has reached outputFile.
            writer.close();
            log.debug(StringTable.get(358920));
            FileStorage.zipFile(sourceFile.getAbsolutePath(), outputFile.getAbsolutePath(), outputFile.getName());
            Stats debug = document.getDebug();
            // The reported count is the Stats end time when not-completed respondents are
            // included. Otherwise it is the Stats total responses value.
            long nrOfResponses = document.getRequired() ? debug.getEndTime() : debug.getTotalResponses();
            RespondentsExportedEvent event = new RespondentsExportedEvent(null);
            event.setSurveyId(survey.getSurveyId());
            event.setRespondentCount(nrOfResponses);
            EventBusManager.instance().send(event, 4, 20);
        } catch (Throwable t) {
            log.error(new StringBuffer().append(StringTable.get(359007)).append(survey.getSurveyName()).append(StringTable.get(336141)).append(survey.getSurveyId()).append(StringTable.get(358771)).append(Utilities.getStackTraceAsString(t)).toString());
        } finally {
            // Runs on every exit, including the early stop returns, so progress is cleared and
            // outputFile removed each time.
            try {
                finalize();
                // Non-null only when the loop did not reach the normal close above.
                if (loader != null) {
                    loader.closeResources();
                }
            } catch (Throwable t) {
                log.error(new StringBuffer().append(StringTable.get(359055)).append(Utilities.getStackTraceAsString(t)).toString());
            }
        }

    }

    /**
     * Clears the progress, closes the writer and deletes the temporary output file.
     *
     */
    protected void finalize() throws Throwable {
        // Called directly by exportRespondents. As an override of Object.finalize it may also be
        // invoked by the garbage collector.
        try {
            if (document != null) {
                // Slot 4 is the same one exportRespondents fills with progress.
                document.setNumberOrClear(4, false);
            }
            // After the normal close this call has no effect, since closing an already closed
            // stream does nothing.
            if (writer != null) {
                writer.close();
            }
            // Removes the uncompressed file. outputFile is null when prepareFiles never ran, for
            // example after an early stop.
            if (outputFile != null) {
                outputFile.delete();
            }

        } catch (IOException e) {
            log.warn(StringTable.get(358461));
        }
		log.debug(StringTable.get(358553));
        System.gc();
    }

    /**
     * Builds row to be written into the file, given a respondent and the state of the export writer.
     *
     */
    private StringBuffer buildRow(Respondent respondent, boolean header) throws SurveyException {
        // Header names and answer cells are built side by side in the same order, so column n of
        // the header matches column n of every row.
        StringBuffer headerRow = new StringBuffer();
        StringBuffer answerRow = new StringBuffer();
        // Fixed columns come first: id, dates, language, optional attributes, then optional
        // invitee data, in the order writeHeader names them.
        appendInterviewInfo(respondent, answerRow);
        appendInviteeColumns(respondent, answerRow);
        // order lists 1-based question numbers. Each one picks a question from the survey and its
        // response from slots at index number - 1.
        IntList order = document.collectItemValues();
        int length = order.size();
        int question;
        String prefix;
        Response[] slots = respondent.getResponses();
        for (int i = 0; i < length; i++) {
            question = order.getInt(i);
            Question q = survey.getQuestionAt(question);
            // slot is null for an unanswered question. The append methods still write their
            // separators in that case, leaving empty cells.
            Response slot = slots[question - 1];
            // When the display numbering mode is 3, the question's display number names its
            // columns, falling back to the plain number. For question 7 without a display number,
            // or in any other mode, the prefix is "7".
            prefix = ((survey.getDisplayQuestionNumber() == 3) ? ((q.getDisplayNo() == null) ? "" + question : q.getDisplayNo()) : "" + question);
            // Tag columns come before the type-specific ones and are named with the plain question
            // number, not with prefix.
            appendTagValues(header, headerRow, answerRow, slot, q, headerRow, question);
            // Types without a case here add no type column. Their tag and free text columns are
            // still written.
            switch (q.getQuestionType()) {
                case 1: {
                    appendRating(header, answerRow, slot, headerRow, prefix);
                    break;
                }
                case 2: {
                    appendChoice(header, answerRow, slot, headerRow, prefix);
                    break;
                }
                case 3: {
                        /* Multiple Choice Type. */
                    appendMultiple(header, headerRow, answerRow, slot, q, prefix);
                    break;
                }
                case 4: {
                    appendMatrix(header, headerRow, answerRow, slot, q, prefix);
                    break;
                }
                case 5: {
                        /* Dropdown Box type. */
                    appendDropdown(header, headerRow, answerRow, slot, q, prefix);
                    break;
                }
            }

            appendOtherValue(header, headerRow, answerRow, slot, q, prefix);
        }
        // writeHeader ends without a separator and every question name starts with one, so the two
        // join into one header line.
        if (header) {
            StringBuffer head = new StringBuffer();
            writeHeader(head);
            head.append(headerRow);
            // The header line is followed only by this line separator, which is empty when
            // useLineSeparator is off.
            String LINE_SEPARATOR = "";
            if (useLineSeparator) {
                LINE_SEPARATOR = System.getProperty(StringTable.get(1565));
            }
            head.append(LINE_SEPARATOR);
            head.append(answerRow);
            return head;
        } else {
            return answerRow;
        }
    }

    /**
     * Appends tag values to the row.
     *
     */
    private void appendTagValues(boolean header, StringBuffer headerRow, StringBuffer answerRow, Response slot, Question q, StringBuffer sb, int i) {
        if (q.getTagFieldCount() == 0) { return; } // no tag fields to append
        ResponseValue[] pipings = null;
        if (slot != null) {
            // pipings is indexed like the question's tag fields, by j.
            pipings = slot.getTagFieldValues();
        }
        for (int j = 0; j < q.getTagFieldCount(); j++) {
            QuestionTagField f = q.getTagFieldAt(j);
            answerRow.append(separator);
            if (header) {
                StringBuffer ob = new StringBuffer();
                // Tag column name: column prefix, question number, tagIdSeparator, then the tag
                // string.
                ob.append(columnPrefix).append(i).append(tagIdSeparator).append(f.getTagString());
                String val = ob.toString();
                headerRow.append(separator).append(val);
            }
            // Type 2 tags only show whether a value exists. They use the same two marker strings
            // that checked and unchecked cells use elsewhere.
            if (f.getTagFieldType() == 2) {
                if (pipings != null && pipings[j] != null) {
                    answerRow.append(StringTable.get(358457));
                } else {
                    answerRow.append(StringTable.get(358459));
                }
            } else {
                // Other tag types write the value itself. With no response the cell stays empty.
                if (pipings != null) {
                    appendPipingValue(pipings[j], answerRow);
                }
            }
        }
    }

    /**
     * Appends rating value to the row.
     *
     */
    private void appendRating(boolean header, StringBuffer answerRow, Response slot, StringBuffer headerRow, String i) {
        // Rating questions get exactly one column.
        answerRow.append(separator);
        if (header) {
            StringBuffer ob = new StringBuffer();
            ob.append(columnPrefix).append(i);
            String val = ob.toString();
            headerRow.append(separator).append(val);
        }
        if (slot != null) {
            RatingResponse slot1 = (RatingResponse) slot;
            // A negative rating counts as no rating, so the cell stays empty.
            if (slot1.getRatingValue() >= 0) {
                answerRow.append(slot1.getRatingValue());
            }
        }
    }

    /**
     * Appends choice value to the row.
     *
     */
    private void appendChoice(boolean header, StringBuffer answerRow, Response slot, StringBuffer headerRow, String i) {
        answerRow.append(separator);
        if (header) {
            StringBuffer ob = new StringBuffer();
            ob.append(columnPrefix).append(i);
            String val = ob.toString();
            headerRow.append(separator).append(val);
        }
        if (slot != null) {
            // The selected value goes through appendPipingValue, so its value type decides the
            // formatting.
            NumericResponse slot2 = (NumericResponse) slot;
            ResponseValue pipe = slot2.getValue();
            appendPipingValue(pipe, answerRow);
        }
    }

    /**
     * Appends dropdown value to the row.
     *
     */
    private void appendDropdown(boolean header, StringBuffer headerRow, StringBuffer answerRow, Response slot, Question q, String i) {
        // The casts follow the question type chosen in buildRow.
        QuestionDropdown dq = (QuestionDropdown) q;
        DropdownResponse slot6 = (DropdownResponse) slot;
        ArrayList items = dq.getDropdown().getItems();
        int length = items.size();
        String text;
        String item;
        ArrayList values = null;
        DropdownItem ditem;
        if (slot6 != null) {
            values = slot6.getSelectedValues();
        }
        // Single selection: one column holding at most one value.
        if (!dq.getDropdown().getMultipleOn()) {
            // case single selection
            answerRow.append(separator);
            if (header) {
                headerRow.append(separator).append(columnPrefix).append(i);
            }
            // Items are scanned in dropdown order. The first item equal to any selected value is
            // written and the method returns. With items a, b, c and selected values c, a the cell
            // gets a.
            for (int k = 0; k < items.size(); k++) {
                if (values != null) {
                    int val = 0;
                    for (val = 0; val < values.size(); val++) {
                        ditem = (DropdownItem) items.get(k);
                        text = (String) values.get(val);
                        if (ditem.getValue().equals(text)) {
                            answerRow.append(escapeValue(text));
                            return;
                        }
                    }
                }
            }
        } else {
            // case multiple selection
            for (int k = 0; k < length; k++) {
                // Multiple selection: one column per item, named with the column prefix, the
                // question and the sanitized item value.
                answerRow.append(separator);
                ditem = (DropdownItem) items.get(k);
                item = ditem.getValue();
                if (header) {
                    text = sanitizeValue(item);
                    StringBuffer ob = new StringBuffer();
                    ob.append(columnPrefix).append(i).append(text);
                    String val = ob.toString();
                    headerRow.append(separator).append(val);
                }
                // The cell holds the item value when it is among the selected values and is empty
                // otherwise.
                if (values == null) {
                    answerRow.append("");
                } else {
                    int val = 0;
                    boolean written = false;
                    for (val = 0; val < values.size(); val++) {
                        text = (String) values.get(val);
                        if (ditem.getValue().equals(text)) {
                            answerRow.append(text);
                            written = true;
                        }
                    }
                    if (!written) {
                        answerRow.append("");
                    }
                }
            }
        }

    }

    /**
     * Appends multiple value to the row.
     *
     */
    private void appendMultiple(boolean header, StringBuffer headerRow, StringBuffer answerRow, Response slot, Question q, String i) {
        // flags holds one boolean per option, true when that option was chosen.
        QuestionMultiple oq = (QuestionMultiple) q;
        MultipleResponse slot7 = (MultipleResponse) slot;
        int count = oq.getOptionCount();
        String value;
        String optionName;
        boolean[] flags = null;
        if (slot != null) {
            flags = slot7.getOptionValues();
        }
        // With getMultipleOn false, all chosen options share one column and are joined with
        // nothing between them. With tagFieldType 2 and options 1 and 3 chosen, the cell reads 13.
        if (!oq.getMultipleOn()) {
            // case no order randomization.
            answerRow.append(separator);
            if (header) {
                headerRow.append(separator).append(columnPrefix).append(i);
            }
            for (int k = 0; k < count; k++) {
                if (flags != null && flags[k]) {
                    value = oq.getOption(k).getText();
                    switch(tagFieldType) {
                        case 1:
                        {
                            // Only the last option's text goes through Utilities.cleanText. A null
                            // text, cleaned or not, falls back to the option number.
                            if (k == (count - 1)) {
                                value = Utilities.cleanText(value);
                            }
                            if (value != null) {
                                answerRow.append(escapeValue(value));
                            } else {
                                answerRow.append("" + (k + 1));
                            }
                            break;
                        }
                        case 2:
                        {
                            answerRow.append("" + (k + 1));
                            break;
                        }
                    }

                }
            }
        } else {
            // case randomized choices.
            for (int k = 0; k < count; k++) {
                answerRow.append(separator);
                if (header) {
                    // The column name is prefix plus question, then the sanitized option text for
                    // type 1 or optionLabel and the option number for type 2. Other types leave
                    // just prefix and question.
                    optionName = columnPrefix + i;
                    switch(tagFieldType) {
                        case 1:
                        {
                            value = oq.getOption(k).getText();
                            if (k == (count - 1)) {
                                value = Utilities.cleanText(value);
                            }
                            value = sanitizeValue(value);
                            optionName = optionName + value;
                            break;
                        }
                        case 2:
                        {
                            optionName = optionName + optionLabel + (k + 1);
                            break;
                        }
                    }
                    headerRow.append(separator).append(optionName);
                }
                if (flags != null && flags[k]) {
                    answerRow.append(StringTable.get(358457));
                } else {
                    answerRow.append(StringTable.get(358459));
                }
            }
        }
        if (!withAnswerText) { return; } // text fields not needed.
        if (oq.getOption(oq.getOptionCount() - 1).getHasField() == false) { return; } // no text field found.
        // One extra column for the last option's text field, named like that option's column with
        // hasFieldSuffix added.
        answerRow.append(separator);
        if (header) {
            optionName = columnPrefix + i;
            switch(tagFieldType) {
                case 1:
                {
                    value = Utilities.cleanText(oq.getOption(oq.getOptionCount() - 1).getText());
                    value = sanitizeValue(value);
                    optionName = optionName + value + hasFieldSuffix;
                    break;
                }
                case 2:
                {
                    optionName = optionName + optionLabel + oq.getOptionCount() + hasFieldSuffix;
                    break;
                }
            }
            headerRow.append(separator).append(optionName);
        }
        // With no response the extra column stays empty.
        if (slot7 == null) {
            return;
        }
        // The other text is read at the last option's index. flags is set here because slot is not
        // null.
        ResponseValue pv = slot7.getOtherValue(flags.length - 1);
        if (pv == null || pv.isEmpty()) {

        } else {
            appendPipingValue(pv, answerRow);
        }
    }

    /**
     * Appends matrix value to the row.
     *
     */
    private void appendMatrix(boolean header, StringBuffer headerRow, StringBuffer answerRow, Response slot, Question q, String i) {
        // values stays null for a missing or empty response. That blanks every answer cell and
        // marks every marker cell unchecked.
        MatrixResponse slot8 = (MatrixResponse) slot;
        QuestionMatrix mq = (QuestionMatrix) q;
        ResponseValue[][] values = null;
        if (slot8 == null || slot8.isEmpty()) {
        } else {
            values = slot8.getCellValues();
        }
        QuestionMatrixCell[][] cells = mq.getCells();
        QuestionMatrixCell cell = null;
        QuestionMatrixGroup group;
        ArrayList groups = new ArrayList();
        // cells is indexed [l][k]. The outer loop walks k over cells[0].length and the inner loop
        // walks l over cells.length, so every l for k = 0 comes first.
        for (int k = 0; k < cells[0].length; k++) {
            for (int l = 0; l < cells.length; l++) {
                cell = cells[l][k];
                if (cell == null) { continue; }
                // Cell types 1 and 8 get no column at all.
                if (cell.getType() == 1) { continue; }
                if (cell.getType() == 8) { continue; }
                // A grouped cell causes its whole group to be appended once, when the first of its
                // cells is met. Later cells of that group are skipped via the groups list, which
                // compares with equals.
                group = mq.getGroupAt(l, k);
                if (group != null) {
                    if (!groups.contains(group)) {
                        appendMatrixGroup(header, headerRow, answerRow, mq, values, cells, group, i);
                        groups.add(group);
                    }
                    continue;
                }
                answerRow.append(separator);
                if (header) {
                    // The name uses k + 1 after rowTag and l + 1 after colTag. The cell at [2][0]
                    // is named prefix, question, rowTag, 1, colTag, 3.
                    String name = columnPrefix + i + rowTag + (k + 1) + colTag + (l + 1);
                    headerRow.append(separator).append(name);
                }
                // Type 3 cells write a marker. Other types write the value, or leave the cell
                // blank when there is no response.
                if (cell.getType() == 3) {
                    if (values == null || values[l][k] == null) {
                        answerRow.append(StringTable.get(358459));
                    } else { answerRow.append(StringTable.get(358457)); }
                } else {
                    if (values == null) {
                        continue;
                    } else {
                        appendPipingValue(values[l][k], answerRow);
                    }
                }
            }
        }

    }

    /**
     * Appends a matrix group to the row, depending on the group type.
     *
     */
    private void appendMatrixGroup(boolean header, StringBuffer headerRow, StringBuffer answerRow, QuestionMatrix mq, ResponseValue[][] values, QuestionMatrixCell[][] cells, QuestionMatrixGroup group, String i) {
        // Types 1 and 2 both use appendRowGroup. An unknown type appends nothing, and since
        // appendMatrix still records the group, none of its cells gets a column.
        switch(group.getGroupType()) {
            case 1:
            {
                appendRowGroup(header, headerRow, answerRow, mq, values, cells, group, i);
                break;
            }
            case 2:
            {
                appendRowGroup(header, headerRow, answerRow, mq, values, cells, group, i);
                break;
            }
            case 3:
            {
                appendFirstAnswerGroup(header, headerRow, answerRow, mq, values, cells, group, i);
                break;
            }
            case 4:
            {
                appendCheckGroup(header, headerRow, answerRow, mq, values, cells, group, i);
                break;
            }
            case 5:
            {
                appendAllCells(header, headerRow, answerRow, mq, values, cells, group, i);
                break;
            }
        }
    }

    /**
     * Appends rows of matrix value to the row.
     *
     */
    private void appendRowGroup(boolean header, StringBuffer headerRow, StringBuffer answerRow, QuestionMatrix mq, ResponseValue[][] values, QuestionMatrixCell[][] cells, QuestionMatrixGroup group, String i) {
        // Group bounds are inclusive. x indexes the first array dimension and y the second, as in
        // cells[l][k].
        String name = sanitizeValue(group.getGroupName());
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        QuestionMatrixCell cell;
        String value;
        int opt;
        // One column per group row k. It holds the 1-based position, among that row's type 3 and 4
        // cells, of the first answered one, or nothing.
        for (int k = starty; k <= endy; k++) {
            value = "";
            opt = 1;
            for (int l = startx; l <= endx; l++) {
                cell = cells[l][k];
                if (cell == null) { continue; }
                if (cell.getType() != 4 && cell.getType() != 3) {
                    continue;
                }
                // On an answer l jumps to endx, so this is the last pass of the inner loop and opt
                // grows no further.
                if (values != null && values[l][k] != null) {
                    value = "" + opt;
                    l = endx;
                }
                // opt counts qualifying cells before endx. With three type 4 cells and the middle
                // one answered, l = 0 raises opt to 2, and l = 1 sets value to 2 and jumps to the
                // end.
                if (l < endx) {
                    opt++;
                    continue;
                }
                // The name is added only when the scan reaches endx on a qualifying cell or after
                // an answer. It is numbered by row within the group.
                if (header) {
                    String colname = columnPrefix + i + name + rowTag + (k-starty+1);
                    headerRow.append(separator).append(colname);
                }
            }
            answerRow.append(separator).append(value);
        }
    }

    /**
     * Appends the first choice answers of matrix value to the row.
     *
     */
    private void appendFirstAnswerGroup(boolean header, StringBuffer headerRow, StringBuffer answerRow, QuestionMatrix mq, ResponseValue[][] values, QuestionMatrixCell[][] cells, QuestionMatrixGroup group, String i) {
        String name = sanitizeValue(group.getGroupName());
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        QuestionMatrixCell cell;
        String value = "";
        // opt keeps counting across rows. The result is therefore the position, read row by row,
        // of the first answered type 4 cell in the whole group.
        int opt = 0;
        for (int k = starty; k <= endy; k++) {
            for (int l = startx; l <= endx; l++) {
                cell = cells[l][k];
                if (cell == null) { continue; }
                if (cell.getType() != 4) { continue; }
                opt++;
                if (values == null) { continue; }
                if (values[l][k] == null) { continue; }
                // Setting k and l to their ends stops both loops after this cell. With two rows of
                // three type 4 cells and the first answer at the first cell of row two, the value
                // is 4.
                value = "" + opt;
                k = endy;
                l = endx;
            }
        }
        // The whole group is one column, named with the prefix, the question and the sanitized
        // group name.
        if (header) {
            String colname = columnPrefix + i + name;
            headerRow.append(separator).append(colname);
        }
        answerRow.append(separator).append(value);
    }

    /**
     * Appends all check answers of matrix value to the row.
     *
     */
    private void appendCheckGroup(boolean header, StringBuffer headerRow, StringBuffer answerRow, QuestionMatrix mq, ResponseValue[][] values, QuestionMatrixCell[][] cells, QuestionMatrixGroup group, String i) {
        String name = sanitizeValue(group.getGroupName());
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        QuestionMatrixCell cell;
        // Each type 3 cell in the group gets its own marker column, named by its row and column
        // within the group counting from 1.
        for (int k = starty; k <= endy; k++) {
            for (int l = startx; l <= endx; l++) {
                cell = cells[l][k];
                if (cell == null) { continue; }
                if (cell.getType() != 3) { continue; }
                answerRow.append(separator);
                if (header) {
                    String colname = columnPrefix + i + name + rowTag + (k-starty+1) + colTag + (l-startx+1);
                    headerRow.append(separator).append(colname);
                }
                if (values != null && values[l][k] != null) {
                    answerRow.append(StringTable.get(358457));
                } else { answerRow.append(StringTable.get(358459)); }
            }
        }
    }

    /**
     * Appends every answer cell of a group to the row.
     *
     */
    private void appendAllCells(boolean header, StringBuffer headerRow, StringBuffer answerRow, QuestionMatrix mq, ResponseValue[][] values, QuestionMatrixCell[][] cells, QuestionMatrixGroup group, String i) {
        String name = sanitizeValue(group.getGroupName());
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        QuestionMatrixCell cell;
        // Same cell handling as appendMatrix, limited to the group and named with positions
        // counted from starty and startx.
        for (int k = starty; k <= endy; k++) {
            for (int l = startx; l <= endx; l++) {
                cell = cells[l][k];
                if (cell == null) { continue; }
                if (cell.getType() == 1) { continue; }
                if (cell.getType() == 8) { continue; }
                answerRow.append(separator);
                if (header) {
                    String colname = columnPrefix + i + name + rowTag + (k-starty+1) + colTag + (l-startx+1);
                    headerRow.append(separator).append(colname);
                }
                if (cell.getType() == 3) {
                    if (values != null && values[l][k] != null) {
                        answerRow.append(StringTable.get(358457));
                    } else {
                        answerRow.append(StringTable.get(358459));
                    }
                } else {
                    if (values == null) {
                        continue;
                    } else {
                        appendPipingValue(values[l][k], answerRow);
                    }
                }
            }
        }
    }

    /**
     * Appends text fields.
     *
     */
    private void appendOtherValue(boolean header, StringBuffer headerRow, StringBuffer answerRow, Response slot, Question q, String i) {
        // This column exists only when answer text is exported and the question has free text
        // switched on.
        if (!withAnswerText) { return; }
        if (!q.isFreeTextOn()) { return; }
        if (header) {
            StringBuffer ob = new StringBuffer();
            ob.append(columnPrefix).append(i).append(useTextTag);
            String val = ob.toString();
            headerRow.append(separator).append(val);
        }
        // The separator is written before the null check, so the column exists even without a
        // response.
        answerRow.append(separator);
        if (slot == null) {
            return;
        }
        // The other-field text is read from the response's free-text value.
        ResponseValue pv = slot.getFreeTextValue();
        if (pv == null || pv.isEmpty()) {

        } else {
            appendPipingValue(pv, answerRow);
        }
    }

    /**
     * Writes the header line.
     *
     */
    private void writeHeader(StringBuffer headerRow) {
        // Column order must match what appendInterviewInfo and appendInviteeColumns write: four
        // fixed columns, attributes, invitation id, invitee name, email.
        headerRow.append(headerColumn1).append(separator);
        headerRow.append(headerColumn2).append(separator);
        headerRow.append(headerColumn3).append(separator);
        headerRow.append(headerColumn4);
        if (withInfo) { // append user specific information.
            for (int i=0; i < attributeNames.size(); i++) {
                headerRow.append(separator);
                // Attribute names are escaped like cell values, so a separator inside a name does
                // not split the column.
                headerRow.append(escapeValue((String)attributeNames.get(i)));
            }
        }
        if (withInvitationId) {
            headerRow.append(separator).append(headerInvitationId);
        }
        if (withInviteeName) {
            headerRow.append(separator).append(headerInviteeName);
        }
        if (withInviteeEmail) {
            headerRow.append(separator).append(headerInviteeEmail);
        }
    }

    /**
     * Appends piping value based on the type of the value.
     *
     */
    private void appendPipingValue(ResponseValue pv, StringBuffer answerRow) {
        // A null value appends nothing, leaving the cell empty.
        if (pv == null) {
            return;
        }
        int type = pv.getType();
        switch(type) {
            case 1:
            {
                /* Strings. Uses user specified settings for quote and quote replacement. */
                if (withAnswerText) {
                    String val = pv.getTextValue();
                    if (val == null || val.equals("")) { return; }
                    final String FILTER = StringTable.get(358444);
                    val = new String(val);
                    // The opening and closing quotes use the configured quote, while local
                    // copies of quote and quoteReplacement are rewritten below.
                    answerRow.append(quote);
                    String quotePattern = quote;
                    String replacement = quoteReplacement;
                    if (quotePattern.equals(StringTable.get(358437)) || quotePattern.equals(StringTable.get(1722)) || quotePattern.equals(StringTable.get(1720)) || quotePattern.equals(StringTable.get(336141)) || quotePattern.equals(StringTable.get(336143)) || quotePattern.equals(StringTable.get(186519)) || quotePattern.equals(StringTable.get(358439))) {
                        quotePattern = (new StringBuffer(StringTable.get(1714))).append(quotePattern).toString();
                    } else if (quotePattern.equals(StringTable.get(1714))) { quotePattern = StringTable.get(358441); }
                    if (replacement.equals(StringTable.get(358437)) || replacement.equals(StringTable.get(1722)) || replacement.equals(StringTable.get(1720)) || replacement.equals(StringTable.get(336141)) || replacement.equals(StringTable.get(336143)) || replacement.equals(StringTable.get(186519)) || replacement.equals(StringTable.get(358439))) {
                        replacement = (new StringBuffer(StringTable.get(1714))).append(replacement).toString();
                    } else if (replacement.equals(StringTable.get(1714))) { replacement = StringTable.get(358441); }
                    // quote and quoteReplacement are used by replaceAll as a regex and a
                    // replacement string, so a few listed values get a prefix first. FILTER is
                    // replaced before the quote. The rewrite works on local copies, so the
                    // fields keep their configured values.
                    val = val.replaceAll(FILTER, StringTable.get(1594)).replaceAll(quotePattern, replacement);
                    // Text answers do not pass through escapeValue, so a separator inside them
                    // stays as it is, between the quotes.
                    answerRow.append(val).append(quote);
                }
                break;
            }
            case 2:
            {
                /* Long. no quotes. */
                if (pv.getLongValue() == Long.MIN_VALUE) {
                    return;
                }
                answerRow.append(pv.getLongValue());
                break;
            }
            case 3:
            {
                /* Double. no quotes. */
                if (pv.getDoubleValue() == Double.MIN_VALUE) {
                    return;
                }
                answerRow.append(pv.getDoubleValue());
                break;
            }
            default:
            {
                /* Unknown value */
                break;
            }
        }
    }

    /**
     * Write information seen in the first four columns.
     *
     */
    private void appendInterviewInfo(Respondent respondent, StringBuffer answerRow) {
        // The respondent id opens the row with no separator in front of it.
        answerRow.append(respondent.getRespondentId()).append(separator);
        String updatedAt = dateFormat.format(new Date(respondent.getEntryDate()));
        // This local startedAt shadows the field and holds the formatted completed date. The field
        // itself is untouched.
        String startedAt = dateFormat.format(new Date(respondent.getCompletedDate()));
        answerRow.append(updatedAt).append(separator);
        // A completed date of 0 leaves the completed column empty. The formatted string is computed
        // anyway.
        if (respondent.getCompletedDate() != 0) { answerRow.append(startedAt); }
        String language = respondent.getLanguageCode();
        // A missing language gives an empty cell.
        if (language == null) { language = ""; }
        answerRow.append(separator).append(language);
        if (withInfo) { // append user specific information.
            HashMap variables = respondent.getAttributes();
            for (int i=0; i < attributeNames.size(); i++) {
                answerRow.append(separator);
                // Attributes are looked up by name in attributeNames order. A missing one leaves
                // its cell empty.
                String value = (String)variables.get((String)attributeNames.get(i));
                if (value != null) {
                    answerRow.append(escapeValue(value));
                }
            }
        }
    }

    /**
     * Write invitee information.
     *
     */
    private void appendInviteeColumns(Respondent respondent, StringBuffer answerRow) throws SurveyException {
        // Nothing is written unless at least one invitee column is switched on.
        if (withInvitationId || withInviteeName || withInviteeEmail) {
            String invitationId = "";
            String inviteeName = "";
            String email = "";
            long question = respondent.getInviteeId();
            // Only a positive invitee id loads invitation data, one lookup per row. Otherwise the
            // enabled columns stay empty.
            if (question > 0) {
                Invitee invitee = Invitation.loadInvitation(question);
                invitationId = ""+question;
                inviteeName = ""+invitee.getInviteeName();
                email = ""+invitee.getInviteeEmail();
                if (email == null) { email = ""; }
            }
            if (withInvitationId) {
                answerRow.append(separator).append(invitationId);
            }
            if (withInviteeName) {
                answerRow.append(separator).append(inviteeName);
            }
            if (withInviteeEmail) {
                answerRow.append(separator).append(email);
            }
        }
    }

    /**
     * Create output stream writer to write the contents into the file.
     *
     */
    private void createWriter() throws FileNotFoundException, UnsupportedEncodingException {
        log.debug(new StringBuffer().append(StringTable.get(358332)).append(encoding).toString());
        // An unknown encoding name throws UnsupportedEncodingException, which exportRespondents
        // catches and logs.
        FileOutputStream ostream = new FileOutputStream(outputFile);
        writer = new OutputStreamWriter(ostream , encoding);
    }

    /**
     * Prepare files required to handle the exports.
     *
     */
    private void prepareFiles() throws IOException {
		log.debug(StringTable.get(358134));
        basePath = sourceFile.getAbsolutePath();
        // basePath is the source path cut before the first occurrence of a string-table marker,
        // plus a string-table suffix. If the marker is absent, indexOf returns -1 and substring
        // throws, ending the export through the catch in exportRespondents.
        basePath = basePath.substring(0, basePath.indexOf(StringTable.get(245718)));
        basePath = basePath + StringTable.get(358215);
        outputFile = new File(basePath);
        // FileStorage.ensureFile is applied to both files before the writer opens outputFile.
        FileStorage.ensureFile(outputFile);
        FileStorage.ensureFile(sourceFile);
        log.debug(StringTable.get(358220));
    }

    /**
     * Load attribute names seen in the respondent summary
     *
     */
    private void loadAttributeNames() {
        RespondentDao dao = new RespondentDao();
        try {
            // A SurveyException falls back to an empty list, so the header and rows get no
            // attribute columns. The failure is logged at debug level only.
            attributeNames = dao.listRespondentIds(survey, document);
        } catch (SurveyException e) {
			log.debug(new StringBuffer().append(StringTable.get(358006)).append(Utilities.getStackTraceAsString(e)).toString());
            attributeNames = new ArrayList();
        }
    }

    /**
     * Load export settings.
     *
     */
    private void loadSettings() {
        // Each setting is fetched by document.translate with a key from the string table. Flags go
        // through Utilities.isTrue.
        withInfo = Utilities.isTrue(document.translate(StringTable.get(357909)));
        withInvitationId = Utilities.isTrue(document.translate(StringTable.get(357929)));
        withInviteeName = Utilities.isTrue(document.translate(StringTable.get(357949)));
        withInviteeEmail = Utilities.isTrue(document.translate(StringTable.get(357972)));
        encoding = document.translate(StringTable.get(357994));
        separator = document.translate(StringTable.get(185563));
        rowSeparator = document.translate(StringTable.get(185582));
        useLineSeparator = Utilities.isTrue(document.translate(StringTable.get(185605)));
        separatorEscape = document.translate(StringTable.get(185631));
        rowSeparatorEscape = document.translate(StringTable.get(185654));
        withAnswerText = Utilities.isTrue(document.translate(StringTable.get(185675)));
        quote = document.translate(StringTable.get(185691));
        quoteReplacement = document.translate(StringTable.get(185711));
        headerColumn1 = document.translate(StringTable.get(185738));
        headerColumn2 = document.translate(StringTable.get(185761));
        headerColumn3 = document.translate(StringTable.get(185781));
        headerColumn4 = document.translate(StringTable.get(185805));
        headerInvitationId = document.translate(StringTable.get(185828));
        headerInviteeName = document.translate(StringTable.get(185848));
        headerInviteeEmail = document.translate(StringTable.get(185871));
        columnPrefix = document.translate(StringTable.get(185893));
        tagIdSeparator = document.translate(StringTable.get(185912));
        optionLabel = document.translate(StringTable.get(185929));
        hasFieldSuffix = document.translate(StringTable.get(185946));
        rowTag = document.translate(StringTable.get(185962));
        colTag = document.translate(StringTable.get(185976));
        useTextTag = document.translate(StringTable.get(185990));
        // Defaults stay when parsing fails. Integer.parseInt also throws NumberFormatException for
        // null, so a missing setting keeps its default too.
        tagFieldType = 1;
        try {
            tagFieldType = Integer.parseInt(document.translate(StringTable.get(186009)));
        } catch(NumberFormatException e) {
        }
        maxLabelLength = 25;
        try {
            maxLabelLength = Integer.parseInt(document.translate(StringTable.get(186030)));
        } catch(NumberFormatException e) {
        }
    }

    /**
     * Replaces separators with their configured escapes.
     *
     */
    private String escapeValue(String value) {
        // With separator "," and separatorEscape " ", the value a,b becomes a b.
        String result = "";
        // separator and rowSeparator are matched literally here. The row separator is replaced
        // second, so it also sees text inserted by the first replacement.
        result = value.replaceAll(Pattern.quote(separator), separatorEscape);
        result = result.replaceAll(Pattern.quote(rowSeparator), rowSeparatorEscape);
        return result;
    }

    /**
     * Used for replacing illegal characters in labels.
     *
     * <p>Limits the length of output string.</p>
     */
    private String sanitizeValue(String value) {
        // Escapes first, then strips matches of two string-table patterns, then truncates. A
        // 30-character label under the default limit keeps its first 25 characters.
        String val = escapeValue(value);
        val = val.replaceAll(StringTable.get(1594), "");
        val = val.replaceAll(StringTable.get(131773), "");
        if (val.length() > maxLabelLength) {
            val = val.substring(0, maxLabelLength);
        }
        return val;
    }

    /**
     * Background thread that runs the export.
     */
    private class ExportThread extends Thread {

        private ExportThread() {
            super();
            // As a daemon the thread does not keep the JVM alive, so an export still running when
            // the JVM exits is cut off.
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Runs the thread.
         *
         */
        public void run() {
            // Runs on the outer instance, so it reads and writes the same fields as the
            // ReportExporter that started it.
            exportRespondents();
        }
    }
}
