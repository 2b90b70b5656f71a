package com.bridalix.survey.business.report;

import com.bridalix.survey.business.BranchEngine;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.FileManager;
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
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.constants.DelimitedExportConstants;
import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.RespondentTraverser;
import com.bridalix.survey.database.ReportCriteria;
import com.bridalix.survey.event.CallBack;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.RespondentsExportedEvent;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.api.CSVExportParameters;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.HtmlEntities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * RawDataExport is a class that exports a survey's data into a csv file. The format
 * of the csv file is determined either by report settings (rd_ values) or system defaults.
 * If included, records the respondent attributes and the invitee info.
 * The top line (header) reports the respondent id, the start date, the completed date, and the
 * language code. Invitee info is reported as the invitee id, the invitee e-mail and name.
 * The respondent data is then reported. If a report is used in the export, then only question used in the report are reported.
 * Different question types are reported differently.
 *
 * 1. Dropdown Question. If multi select is not on, then one column is reported for the question with the selected value.
 *    If multi select is on, one column is reported per option, containing the value if it was selected.
 * 2. Multiple Question. If multi select is not on, a single column is reported with the selected option's label or number.
 *    If multi select is on, one column per option is reported with 1 or 0. If extra text field was set to on, the extra text field column wil be included.
 *    Values used in headings that are too long will be truncated to valueHeadingMax characters.
 * 3. Matrix Question. Each group is reported as one or more columns. Count group reports the number of the first
 *    selected cell.
 * 4. Rating Question. One column is given to report the answer.
 *    If rd_multChoiceColType is 1 the label is reported and the start and end level names are appended; otherwise the value is reported.
 * 5. Numeric Question. Each answer is given one column.
 * 6. Free Text. Each question that has free text to report is given a column. Reporting freetext can be turned on and off by setting includeTexts.
 * 7. Response Tags. If there are response tags then, each tag is reported as a column. If the tag is of type flagfield, then 1 or 0 is reported.
 */

public class RawDataExport {
    // Instance variables
    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.ReportRawDataExport");

    /**
     * Written for flag tag fields.
     */
    private final static String ONE = "1";
    private final static String ZERO = "0";

    /**
     * Progress is scaled to at most 99 while rows are being written.
     */
    private final static int PROGRESS_MAX = 99; // The progress max..

    //Instance variables
   private boolean includeAttributes;
    /**
     * When set, answers that count as missing are written as "MISSING" instead of blank.
     */
    private boolean includeMissing;
    private boolean includeInviteeId;
    private boolean includeInviteeEmail;
    private boolean includeInviteeName;
    private String encoding;

    //other objects
    private Report            report;
    private long fromRespondentId;
    private long toRespondentId;
    private long fromStartDate;
    private long toStartDate;
    private long fromCompletedDate;
    private long toCompletedDate;
    long surveyId;

    //the survey and report
    private SurveyProxy survey;

    //respondent attribute info
    private ArrayList attributeNames;
    private String exportTimestamp;

    // Export File elements
    private String dataDelimiter        = ",";
    private String replDataDelimiter    = ".";
    private String replRespDelimiter    = "";
    private String respondentDelimiter  = "";
    /**
     * Also controls the newline between the heading line and the first row.
     */
    private boolean newLineAfterRespondent  = true;
    private boolean includeTexts        = true;     // whether texts are included
    private String textEnclosedBy       = "\"";     // characters that enclose a text.
    private String textEnclosedByReplace= "'";      // characters that replace the textEnclosedBy characters when encountered in a text.
    /**
     * Wraps each question heading in double quotes. The fixed respondent and invitee headings are
     * never quoted.
     */
    private boolean headersQuoted = true;

    private String headingRespondentId  = DelimitedExportConstants.respondentIdHeading;
    private String headingStartDate     = DelimitedExportConstants.startDateHeading;
    private String headingCompletedDate = DelimitedExportConstants.completedDateHeading;
    private String headingLanguageCode  = DelimitedExportConstants.languageCodeHeading;
    private String headingInviteeId       = DelimitedExportConstants.inviteeIdHeading;
    private String headingInviteeEmail    = DelimitedExportConstants.inviteeEmailHeading;
    private String headingInviteeName     = DelimitedExportConstants.inviteeNameHeading;
    private String headingQuestion       = DelimitedExportConstants.questionHeading;
    // When useQuestionText=true, in the heading, if the cell/group belongs to a question, the question text will
    // be included as well. If questionTextFirstColOnly = true, the question text will be included in the first column/cell only.
    private boolean useQuestionText           = false;
    /**
     * questionTextFirstColOnly applies per question, because buildRow resets questionTextUsed for
     * each question.
     */
    private boolean questionTextFirstColOnly  = false;
    private String headingInText         = DelimitedExportConstants.inTextHeading;
    private String headingOption         = DelimitedExportConstants.choiceHeading;
    private String headingOther          = DelimitedExportConstants.otherHeading;
    private String headingRow            = DelimitedExportConstants.rowHeading;
    private String headingCol            = DelimitedExportConstants.colHeading;
    private String headingFreeText        = DelimitedExportConstants.freeTextHeading;
    // In heading for value questions (single select drop downs, matix groups), the following number determines
    // the max number of characters to be included in the heading. Also, the white spaces will be removed from headers for values.
    private int multChoiceColType = 1;
    /**
     * Maximum length of option and group texts used in headings; see formatHeading.
     */
    private int valueHeadingMax   = 25;


    //ExportThread members
    // The file where the original data will be written in before it is zipped.
    private String csvPath;
    private File  csvFile;
    private File  zipFile;
    private OutputStreamWriter outputWriter;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat fileDateFormat;
    // Used to keep track of if question text is included in one column in headings.
    private boolean questionTextUsed;
    private Locale locale = Locale.US; // Used for the date format when there is no report.
    /**
     * Updated only for respondents that are actually written.
     */
    private long   lastRespondentIdExported = 0;


    // Constructors
    public RawDataExport(Report report, File zipPath) {
        this.report = report;
        this.zipFile = zipPath;

        initDateFormats();
        Date date = new Date(TimeUtil.getLongTime());
        exportTimestamp = fileDateFormat.format(date);
        loadExportSettings();
    }

    public RawDataExport(Report report, long fromRespId, long toRespId, File zipPath) {
        this.report = report;
        // With no report, the survey id stays 0.
        this.surveyId = report != null ? report.getSurveyId() : 0L;
        this.zipFile = zipPath;
        this.fromRespondentId = fromRespId;
        this.toRespondentId = toRespId;

        initDateFormats();
        Date date = new Date(TimeUtil.getLongTime());
        exportTimestamp = fileDateFormat.format(date);
        loadExportSettings();
    }

    /**
     * Constructor used when survey id is known but report is not known.
     * @param surveyId
     * @param fromRespId
     * @param toRespId
     * @param zipPath
     * @param locale
     */
    public RawDataExport(long surveyId, long fromRespId, long toRespId, File zipPath, Locale locale) {
        this.zipFile = zipPath;
        this.surveyId = surveyId;
        this.fromRespondentId = fromRespId;
        this.toRespondentId = toRespId;
        // A null locale falls back to US for the date format.
        this.locale = locale == null ? Locale.US : locale;

        initDateFormats();
        Date date = new Date(TimeUtil.getLongTime());
        exportTimestamp = fileDateFormat.format(date);
        loadExportSettings();
    }

    public RawDataExport(com.bridalix.survey.plugin.api.CSVExportParameters params) throws com.bridalix.survey.exception.SurveyException {
        this.zipFile = params.getZipFile();
        this.surveyId = params.getSurveyId();
        this.fromRespondentId = params.getFromRespondentId();
        // Starting from the lower bound means the exported event reports that id when no
        // respondent is written.
        this.lastRespondentIdExported = fromRespondentId;
        this.toRespondentId = params.getToRespondentId();
        this.fromStartDate = params.getFromStartDate();
        this.toStartDate = params.getToStartDate();
        this.fromCompletedDate = params.getFromCompletedDate();
        this.toCompletedDate = params.getToCompletedDate();
        this.locale = params.getLocale() == null ? Locale.US : params.getLocale();
        this.headersQuoted = params.isHeadersQuoted();

        // Get report id.
        if (0 < params.getReportId() ) {
            SurveyProxy reportSurvey;
            try {
                reportSurvey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), params.getSurveyId());
            } catch (PersistenceException e) {
                throw new com.bridalix.survey.exception.SurveyException("API exportCSV: Could not load survey "+ params.getSurveyId() +" " + e.getMessage());
            }

            ArrayList reports = reportSurvey.getRedirectList();
            boolean reportFound = false;
            for(int i=0; i < reports.size(); i++) {
                // The report must belong to the requested survey; otherwise construction fails
                // before anything is loaded.
                reportFound = reportFound || (params.getReportId() == ((Long)reports.get(i)).longValue() );
            }
            if(!reportFound) {
                throw new com.bridalix.survey.exception.SurveyException("API exportCSV: Report " + params.getReportId() + " does not exist in survey " + params.getSurveyId());
            }

            this.report = ReportManager.getReport(SystemGlobals.getSystemUser(), params.getReportId(), 0 );

        }

        // Stored settings are loaded first so that the parameter values set below override them.
        loadExportSettings(); // This will load export settings from the stored export settings. Suchas delimiters, etc.
        // The following will override the stored export settings.
        this.setIncludeInviteeId(params.isInviteeIdIncluded());
        this.setIncludeInviteeName(params.isInviteeNameIncluded());
        this.setIncludeInviteeEmail(params.isInviteeEmailIncluded());
        this.setIncludeAttributes(params.isRespondentAttributesIncluded());
        this.setIncludeMissing(params.isMissingIncluded());

        this.setAttributeNames(params.getRespondentAttributesToIncludeInExport());
        // Date formats are set up only after the report is known, because initDateFormats takes
        // the report's format.
        initDateFormats();

        Date date = new Date(TimeUtil.getLongTime());
        exportTimestamp = fileDateFormat.format(date);
    }

     /**
      * With a report its date format is used; otherwise the locale's short format. Either way the
      * pattern is then overwritten, so only the locale's symbols remain.
      */
     private void initDateFormats() {
        if(report != null) {
            this.dateFormat = report.getDateFormat();
        }
        else {
            this.dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        }

        this.dateFormat.applyPattern("yyyy.MM.dd H:mm:ss");
        // Cloned so the file pattern does not alter the format used for the date columns.
        this.fileDateFormat  = (SimpleDateFormat) dateFormat.clone();
        // Hour and minute are joined without padding. The resulting timestamp only tags log
        // messages.
        fileDateFormat.applyPattern("yy_MM_dd_Hm_sS");
    }

   /**
    * The survey is loaded before either path, so it is set before the export itself runs.
    */
   public void export(boolean runInBackground, CallBack callBackObj) throws PersistenceException {
       long surveyIdForTheExport = report == null ? surveyId : report.getSurveyId();
        this.survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyIdForTheExport);
       if(runInBackground) {
          SurveyExportThread exportThread = new SurveyExportThread(this, callBackObj);
          if ( this.report == null ) {
             log.info( "Starting raw data export for survey '" + this.survey.getSurveyName() + "', report=null, survey " + surveyIdForTheExport);
          }
          else {
             log.info( "Starting raw data export for report '" + this.report.getName() + "' (id: " + this.report.getReportId() + "), survey '" + this.survey.getSurveyName() + "' (id: " + this.report.getSurveyId() + ")");
          }
          // START THE EXPORT THREAD.
          ReportFileManager rfm = ReportFileManager.getInstance();
          // In background mode this method returns at once. Completion and errors are left to the
          // queued thread and its callback.
          rfm.getQueue().execute(exportThread);
       }
       else {
           try {
               runExport(callBackObj);
               // The success callback runs only after the zip is written and the event sent. Its
               // own failures are logged and never fail the export.
               if (callBackObj != null) {
                   try {
                        callBackObj.callBack();
                   } catch (Exception e) {
                       log.error( "Error calling export callback. Survey id: " + surveyIdForTheExport + " \n" + Utilities.getStackTraceAsString(e));
                   }
               }
           } catch (Throwable e) {
               if (e instanceof PersistenceException) {
                   throw (PersistenceException) e;
               }
               else {
                   // Every non-persistence failure is rethrown as a PersistenceException carrying
                   // only the message.
                   throw new PersistenceException(2, e.getMessage());
               }
           }
       }
   }

    void runExport(CallBack callBackObj) throws SurveyException{
        try {
            log.debug("ReportRawDataExport.ExportThread.run() ("
                    + exportTimestamp + ") has started: Survey "
                    + survey.getSurveyName() + "(" + survey.getSurveyId() + ")");
            // Skip re-export if stopping all threads
            if (SystemGlobals.isAllThreadsStopped()) {
                log.info("ReportRawDataExport.ExportThread (" + exportTimestamp
                        + ") will be stopped (global thread stop), Survey "
                        + survey.getSurveyName() + "("
                        + survey.getSurveyId() + "):\n\r");
                // A global stop before the start creates no files and no zip.
                return;
            }
            this.prepareOutputFiles();
            this.prepareOutputWriter();
            this.writeRespondents();
            // The writer is closed before zipping so all buffered text reaches the CSV file.
            outputWriter.close();
            FileManager.zipFile(zipFile.getAbsolutePath(), csvFile.getAbsolutePath(), csvFile.getName());
           // Send the exported event.
           long numberOfRespondents;
           if (report==null) {
               // The event count comes from the survey or report totals, not from the number of
               // rows written.
               numberOfRespondents = survey.getTotalRespondentCount();
           }
           else {
               ReportDataBean db = report.getDataBean();
               numberOfRespondents= report.getIncludeIncomplete() ? db.getTotalRespondentCount() : db.getCompletedRespondentCount();
           }
           RespondentsExportedEvent evt = new RespondentsExportedEvent(null);
           evt.setSurveyId(survey.getSurveyId());
           evt.setRespondentCount(numberOfRespondents);
           evt.setLastRespondentIdExported(lastRespondentIdExported);
           EventBusManager.instance().send(evt, 4, 20);
        }
        catch (Throwable ex) {
            log.error("ReportRawDataExport.ExportThread.run(), Survey "
                    + survey.getSurveyName() + " (" + survey.getSurveyId()
                    + "):\n\r" + Utilities.getStackTraceAsString(ex));
            // Callers are notified of the error before the exception is rethrown as a
            // SurveyException with the message only.
            if (callBackObj != null) {
                try {
                    callBackObj.callBackOnError(ex.getMessage());
                } catch (Exception e) {
                    log.error("Error calling export callBackOnError on the callback object. Survey id: " + surveyId + " \n" + Utilities.getStackTraceAsString(e));
                }
            }
            //throw an non specific exception.
            throw new SurveyException(ex.getMessage());
        } finally {
            try {
                // Runs on success and failure alike, deleting the temporary CSV once it has been
                // zipped or abandoned.
                finalize();
            } catch (Throwable t) {
                log.error(
                        "ReportRawDataExport.ExportThread.run(): could not finalize thread: \n"
                                + Utilities.getStackTraceAsString(t));
            }
        }
    }

    /**
     * This processes the reposndents and writes them to the output writer.
     */
    private void writeRespondents() throws PersistenceException, IOException {
        double              progress = 0; // The progress in the range of 0 to 99.
        StringBuffer        returnBuf = null;
        boolean             firstRow = true;
        long                numOfRespondents;
        // Set a newline character depending on whether it is to be included in a file.
        String csvNewline = "";
        // With newLineAfterRespondent off, rows are separated only by the respondent delimiter.
        if(newLineAfterRespondent)
            csvNewline = System.getProperty("line.separator");

        if ( includeAttributes ) {
            // Attribute names must be known before the first row, because the heading line and
            // every row use the same list.
            prepareReportAttributeNames();
        }

        RespondentTraverser traverser = null;
        try {
            ReportCriteria rc = new ReportCriteria();
            rc.setContext(survey);
            rc.setReport(report);
            rc.setFromRespondentId(fromRespondentId);
            rc.setToRespondentId(toRespondentId);
            rc.setFromStartDate(fromStartDate);
            rc.setToStartDate(toStartDate);
            rc.setFromCompletedDate(fromCompletedDate);
            rc.setToCompletedDate(toCompletedDate);
            traverser = new RespondentTraverser(rc);

            // We have to know the number of respondents in advance if we are
            // going to give a progress status
            if ( report == null ) {
                // With a report, the total count includes incomplete respondents even when they
                // are skipped, matching how i advances.
                numOfRespondents = survey.getTotalRespondentCount();
            }
            else {
                ReportDataBean db = report.getDataBean();
                numOfRespondents = db.getTotalRespondentCount();
            }

            // process filters and write output to file
            for (int i = 0; traverser.next() ; i++) {
                // The global stop is checked before each respondent. Rows written so far stay in
                // the file, and runExport still zips them.
                if ( SystemGlobals.isAllThreadsStopped() ) {
                    log.info("ReportRawDataExport.ExportThread ("
                            + exportTimestamp
                            + ") will be stopped (global thread stop), Survey "
                            + survey.getSurveyName() + "("
                            + survey.getSurveyId() + "):\n\r");
                    break;
                }
                else {
                    // Progress is scaled into 0..PROGRESS_MAX. Example: the 50th of 200
                    // respondents gives 50 / 200 * 99 = 24.75. i counts every traversed
                    // respondent, including incomplete ones that are skipped below, which is why
                    // the total count is used as the divisor.
                    progress = (double) i / numOfRespondents * PROGRESS_MAX;
                    if ( report != null ) {
                        report.setProgress(4, progress);
                    }

                    Respondent r = traverser.getRespondent();
                    // A null from the traverser ends the export, the same as next() returning
                    // false.
                    if (r == null) {
                        break;
                    }

                    // A failing branch filter is only logged. The respondent is still exported,
                    // and missing values then depend on whatever filter array the respondent
                    // already has.
                    try {
                        // Prepare the response branch filter for this respond.
                        com.bridalix.survey.business.BranchEngine.prepareBranchFilter(survey, r);
                    }
                    catch(com.bridalix.survey.business.BranchException be){
                        // Continue working if branch filter could not be prepared. The branch filter will not be used.
                        log.error("writeRespondents(): error preparing branch filter before exporting respondent: " + be.getMessage() + ". Continuing..");
                    }
                    // if we don't want to include incomplete in the report
                    // then skip all incomplete respondents
                    if ( report == null || report.getIncludeIncomplete() || r.getCompletedDate() != 0 ) {
                        if ( log.isDebugEnabled() && (i == 0 || (i+1) % 25 == 0) ) {
                            log.debug("ReportRawDataExport.ExportThread.getOutput(): ("
                                            + exportTimestamp + ") get data for respondent ("
                                    + r.getRespondentId() + ") " + (i + 1));
                        }

                        // append a respondent delimiter to the previous line
                        if ( !firstRow ) {
                            // The respondent delimiter and newline are written before every row
                            // but the first, so the file never ends with a trailing delimiter.
                            outputWriter.write(respondentDelimiter);
                            outputWriter.write(csvNewline);
                        }
                        // The first written row carries the heading line in front of its values.
                        // firstRow only turns false once a row has actually been written.
                        returnBuf = buildRow(r, firstRow);
                        if(returnBuf != null) {
                            firstRow = false;
                            outputWriter.write(HtmlEntities.unescapeMarkup(returnBuf.toString()));
                        }
                        // Get the id ot the last respondent exported
                       lastRespondentIdExported = r.getRespondentId();
                    }

                } // end of else - not stopping all threads
            } // end of for respondents loop
        }
        catch(com.bridalix.survey.persistence.PersistenceException pe){
            pe.addMethodCallTrace("ReportRawDataExport.writeRespondents()");
            throw pe;
        }
        finally {
            if (traverser != null) {
                // The traverser is closed on every exit path, including a PersistenceException and
                // a global stop.
                traverser.close();
            }
        }
        log.debug("ReportRawDataExport.writeRespondents(): Writing to temp file done. Start zipping file.");
    }

    /**
     * Close the outputstreamwriter and delete the temp file.
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() {
        // This also runs when the garbage collector finalizes the object. Closing the writer again
        // has no effect, and deleting the file again only returns false.
        try {
            if ( report != null ) {
                report.setProgressActive(4, false);
            }

            if (outputWriter != null) {
                outputWriter.close();
            }
            if (csvFile != null) {
                // Only the CSV is removed. The zip file is the export's result.
                csvFile.delete();
            }
        } catch (java.io.IOException e) {
            log
                    .warn("ReportRawDataExport.ExportThread.finalize(): could not close  the OutputStreamWriter object");
        }

        log.debug("ReportRawDataExport.ExportThread.finalize(): start garbage collection");
        java.lang.System.gc();
    }

    /**
     * Encodes the reponses into a buffer.:
     * 1. Creates StringBuffers for headers and values.
     * 2. Appends respondent info. Respondent id, Entry and completed date. Respondent Attributes.
     * 3. Iterates through the responses and for each response it creates a column (or several columns) and a heading
     *    (or several headings).
     * 4. Constructs the final headings string if headings.
     * 5. Returns values if not headers.
     *
     * @param answer The Respondent object.
     * @param headers whether the heading row is to be included before the values.
     * @return a StringBuffer containing the headers and/or values of the data.
     */
    private StringBuffer buildRow(Respondent answer, boolean headers) {
        // The StringBuffer which containts the headings for this row.
        final StringBuffer headingsBuf = new StringBuffer();
        // Every column written below appends one dataDelimiter to valuesBuf and, on the heading
        // row, one to headingsBuf. Heading and value counts must stay in step.
        final StringBuffer valuesBuf = new StringBuffer();
        // Bring in the Respondent's details
        appendRespondentInfo(answer, valuesBuf);
        // Bring in the Respondent's invitation details
        appendInviteeInfo(answer, valuesBuf);
        boolean                       filtered = false;
        Response                      response;
        com.bridalix.survey.util.IntegerList             reportQNums = null;
        // set the report question numbers to what was set or show all the
        // questions
        if (report == null) {
            // Without a report, every question from 1 to the question count is exported in survey
            // order.
            reportQNums = new com.bridalix.survey.util.IntegerList();
            for (int i = 1; i <= survey.getQuestionCount(); i++) {
                reportQNums.add(i);
            }
        }
        else {
            reportQNums = report.getQuestionNumbersUsed();
        }

        int  reportQuestionNumber;
        int                           size = reportQNums.size();
        Question                      question;
        String                        questionNoStr;
        Response[]             responses = answer.getResponses();

        // Iterate through the respondent's responses
        for (int i = 0; i < size; i++) {
            // Determine the appropriate question numbers
            reportQuestionNumber = reportQNums.get(i);
            question = survey.getQuestionAt(reportQuestionNumber);
            // Question numbers are 1-based while the response array is 0-based. The array must
            // hold an entry slot for every question number in reportQNums.
            response = responses[reportQuestionNumber - 1];
            // Computed once per question for the tag-field and free-text columns. The answer
            // methods compute it again themselves.
            filtered = this.isFilteredOrIncomplete(answer, reportQuestionNumber, response);

            // Set the question heading label to default.
            questionNoStr = "" + reportQuestionNumber;
            this.questionTextUsed = false; // for each question initialise this to false. this is needed to check whether the question text and tag field text
            // should be included together. Ex: Q1. Question text. In textText: Tag field text
            if ((survey.getDisplayQuestionNumber() == 3)) {
                // A null display number falls back to the ordinal number, so headings are never
                // built with "null".
                questionNoStr = question.getDisplayNo();
                if (questionNoStr == null) {
                    // By default use the question id
                    questionNoStr = reportQuestionNumber + "";
                }
            }

            // Columns for each question are always ordered as tag fields, then answer columns,
            // then the free-text column. The heading line follows the same order.
            appendTagFields(headers, headingsBuf, valuesBuf, response, filtered, question, headingsBuf, reportQuestionNumber);

            switch (question.getQuestionType()) {
                // 1: rating question
                case Question.QUESTION_RATING:
                    appendRatingAnswer(headers, valuesBuf, answer,
                            response, reportQuestionNumber,
                            headingsBuf, question, questionNoStr);
                    break;
                // 2: numeric question
                case Question.QUESTION_NUMERIC:
                    appendNumericAnswer(headers, valuesBuf, answer,
                            response, reportQuestionNumber,
                            headingsBuf, question, questionNoStr);
                    break;
                // 3: multiple question
                case Question.QUESTION_MULTIPLE:
                    appendMultipleAnswer(headers, headingsBuf,
                            valuesBuf, answer, response,
                            reportQuestionNumber, question,
                            questionNoStr);
                    break;
                // 4: matrix question
                case Question.QUESTION_MATRIX:
                    appendMatrixAnswer(headers,headingsBuf, valuesBuf,
                            answer, response, reportQuestionNumber,
                            question, questionNoStr);
                    break;
                // 5: dropdown question
                case Question.QUESTION_DROPDOWN:
                    appendDropdownAnswer(headers, headingsBuf, valuesBuf,
                            answer, response, reportQuestionNumber,
                            question, questionNoStr);
                    break;
                default:
                    // Other question types have no answer columns.
            }

            appendFreeText(headers, headingsBuf, valuesBuf, response, filtered, question, questionNoStr);
        }

        if (headers) {
            // Create the headers string buffer.
          StringBuffer headerBuf = new StringBuffer();
            appendHeadings(headerBuf);
          // Only the fixed respondent headings sit in front of headingsBuf. Every question column
          // in headingsBuf starts with its own delimiter, which keeps headings and values aligned
          // column for column.
          headerBuf.append(headingsBuf).append((newLineAfterRespondent ? System.getProperty("line.separator") : "")).append(valuesBuf);
            return headerBuf;
        }
        else {
            return valuesBuf;
        }
    }

    /**
     * Tag Fields are appended at the beginning of a question, before question columns.
     * @param headers whether the output is to be only headers
     * @param headingBuf not used
     * @param valueBuf the values
     * @param response the Response in the question
     * @param filtered whether to include missing when the value is empty
     * @param question the Question
     * @param headersBuffer the buffer for the headings
     * @param questionId the question id to include in the heading.
     */
    private void appendTagFields(boolean headers, StringBuffer headingBuf, StringBuffer valueBuf, Response response, boolean filtered, Question question, StringBuffer headersBuffer, int questionId) {
        if(question.getTagFieldCount() == 0) { // if the tag field count is 0 then return.
            return;
        }
        ResponseValue[] ftFields = null;

        if (response != null) {
            ftFields = response.getTagFieldValues();
        }

        QuestionTagField tagField;
        for (int i = 0; i < question.getTagFieldCount(); i++) {
            // For each freetext
            tagField = question.getTagFieldAt(i);
            // Add new column
            valueBuf.append(dataDelimiter);

            if (headers) {
                // headersBuffer receives the heading; buildRow passes the same buffer as
                // headingBuf.
                headersBuffer.append(dataDelimiter).append(headersQuoted ? "\"" : "");
                String headerTitle = tagField.getDataVar();
                if (!Utilities.isNullOrEmpty(headerTitle)) {
                    headersBuffer.append(headerTitle);
                } else {
                    headersBuffer.append(headingQuestion + questionId + headingInText + tagField.getTagString());
                    // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                    if (useQuestionText)
                    {
                        if (!questionTextUsed || !questionTextFirstColOnly)
                        {
                            String str = Utilities.removeMarkup(question.getQuestionText());
                            str = Utilities
                                    .cleanText(str);

                            // Append the question
                            headersBuffer.append(". " + str);
                            questionTextUsed = true;
                        }
                    }
                }
                headersBuffer.append(headersQuoted ? "\"" : "");
            }

            // if a  flagfield is used show 1 for checked and 0 for unchecked
            if(tagField.getTagFieldType() == 2) {
                // For a flag field, an unanswered field writes "0" only when the answer counts as
                // missing; otherwise the column stays blank. Any non-null value writes "1".
                if( ftFields == null || (ftFields != null && ftFields[i] == null) ) {
                    if (filtered ) {
                        valueBuf.append(ZERO);
                    }
                }
                else {
                    valueBuf.append(ONE);
                }
            }
            else { // if the tagfield is a text field
                // A missing value array writes the missing text only when filtered. A present
                // array delegates the empty-value handling to appendAnswerValue.
                if ( ftFields == null && filtered ) {
                    appendMissing(valueBuf);
                }
                else if ( ftFields != null ) {
                    // The tag field values are read by the tag field's position, so the value
                    // array must be parallel to the question's tag field list.
                    appendAnswerValue(ftFields[i], valueBuf, filtered);
                }
            }
        }
    }

    /**
     * Append the answer for a rating question to the headers/values string buffer.
     */
    private void appendRatingAnswer(boolean headers,
                                        StringBuffer valueBuf,
                                        Respondent answer, Response response,
                                        int reportQuestionNumber,
                                        StringBuffer headingBuf,
                                        Question question, String questionNoStr){
        QuestionRating questionRating = (QuestionRating) question;

            // Add new column
            valueBuf.append(dataDelimiter);

            if (headers) {
                headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");
                // Get the data variable
            String dataVar = questionRating.getDataVar();
              if (!Utilities.isNullOrEmpty(dataVar)) {
                    headingBuf.append(dataVar);
                }
                else {
                    headingBuf.append(headingQuestion);
                headingBuf.append(questionNoStr);

                    // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                    if (useQuestionText)
                    {
                        if (!questionTextUsed || !questionTextFirstColOnly)
                        {
                            String str = Utilities.removeMarkup(question.getQuestionText());
                            str = Utilities
                                    .cleanText(str);

                            // Append the question
                            headingBuf.append(". " + str);
                            questionTextUsed = true;
                        }
                    }
                }
                headingBuf.append(headersQuoted ? "\"" : "");
            }
            // If there is no response the missing value is used instead of the response
            if ( response == null
                    && isFilteredOrIncomplete(answer, reportQuestionNumber, response)) {
                // Only a missing response object can produce the missing value for a rating
                // question.
                appendMissing(valueBuf);
            }
            // if no missing fillers were needed then append away
            else {
                if(response != null) {
                    RatingResponse rateResponse = (RatingResponse) response;
                    // Values below -1 write an empty column, not the missing value, because the
                    // response object exists.
                    if (rateResponse.getRatingValue() >= -1) { // include the value or label only if it is selected.
                        int value = rateResponse.getRatingValue();
                        String ratingDisplay = value + "";

                        if (multChoiceColType == 1){
                            // Label mode appends the start- or end-level text in parentheses.
                            // Example: a start-level answer labelled "Poor" with min text "Bad"
                            // gives "Poor(Bad)".
                            ratingDisplay = questionRating.getRatingLabel(value);
                            String minText = questionRating.getMinText() ;
                            String maxText = questionRating.getMaxText();
                            String noAnswText = questionRating.getNALabel();

                            if (value == questionRating.getRatingStartLevel() && !Utilities.isNullOrEmpty(minText)) {
                                ratingDisplay += "(" + minText + ")";
                            }

                            if (value == questionRating.getRatingLevel() && !Utilities.isNullOrEmpty(maxText)) {
                                ratingDisplay += "(" + maxText + ")";
                            }

                            // -1 with a not-applicable label replaces the whole display, including
                            // any appended level text.
                            if (value == -1 && !Utilities.isNullOrEmpty(noAnswText)) {
                                ratingDisplay = noAnswText;
                            }
                        }

                        // Values holding the data delimiter are wrapped in literal double quotes,
                        // independent of textEnclosedBy.
                        if(ratingDisplay.indexOf(this.dataDelimiter) > -1) {
                            valueBuf.append("\"").append(ratingDisplay).append("\"");
                        }
                        else {
                            valueBuf.append(ratingDisplay);
                        }
                    }

                }
            }
    }

    /**
     * Determines whether an empty answer to the question is to be reported as missing.
     *
     * True if the respondent was not filtered away from the question and either reached the question
     * or completed the survey.
     * @param answer  the Respondent object corresponding to the responses.
     * @param reportQId the question id.
     * @param response the Response object for the question.
     * @return true if the question was not filtered out and was reached or the survey completed.
     */
    private boolean isFilteredOrIncomplete( Respondent answer, int reportQId, Response response) {
        // Determine if this respondent specifically filtered this question out
        // while completing the survey.
       boolean filteredOut = false;
       // Bit n-1 of the filter array stands for question n. With no filter array, no question
       // counts as filtered out.
       BitSet bitSet = answer.getFilterArray();
       if(bitSet != null) {
          filteredOut = bitSet.get(reportQId - 1);
       }
        boolean optionsChecked = true;
        if( response instanceof MultipleResponse) {
            optionsChecked = ((MultipleResponse) response).getOptionValues() != null;
        }
        // This returns true when an empty answer should be written as missing, not when the
        // question was filtered. That requires that the branch filter did not skip the question,
        // and that the respondent either got as far as this question or completed the survey.
        // Example: last response 4 and not completed means question 6 gives false (blank), while
        // question 3 gives true.
        return !filteredOut && (reportQId <= answer.getLastResponse() || 0 < answer.getCompletedDate());
    }

    /**
     * Append the answer for a numeric question to the headers/values string buffer.
     */
    private void appendNumericAnswer(boolean headers,
                                        StringBuffer valueBuf,
                                        Respondent answer, Response response,
                                        int reportQuestionNumber,
                                        StringBuffer headingBuf,
                                        Question question, String questionNoStr){
        QuestionNumeric questionNumeric = (QuestionNumeric) question;

            // Add new column
            valueBuf.append(dataDelimiter);

            if (headers) {
                headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");
                // Get the data variable
            String dataVar = questionNumeric.getDataVar();
              if (!Utilities.isNullOrEmpty(dataVar)) {
                    headingBuf.append(dataVar);
                }
                else {
                    headingBuf.append(headingQuestion);
                headingBuf.append(questionNoStr);
                    // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                    if (useQuestionText)
                    {
                        if (!questionTextUsed || !questionTextFirstColOnly)
                        {
                            String str = Utilities.removeMarkup(question.getQuestionText());
                            str = Utilities
                                    .cleanText(str);

                            // Append the question
                            headingBuf.append(". " + str);
                            questionTextUsed = true;
                        }
                    }
                }
                headingBuf.append(headersQuoted ? "\"" : "");
            }

            boolean filtered = this.isFilteredOrIncomplete(answer, reportQuestionNumber, response);
            // If there is no response the missing value is used instead of the response
            if (response == null && filtered) {
                appendMissing(valueBuf);
            }
            else {
                if (response != null) {
                    // Numeric values go through appendAnswerValue, so an unset number still
                    // becomes the missing value when filtered.
                    appendAnswerValue(((NumericResponse) response).getValue(), valueBuf, filtered);
                }
            }

    }

    /**
     * Returns the text written for a missing answer: "MISSING" if missing values are included, otherwise empty.
     */
    public String getMissingValue() {
        return includeMissing ? "MISSING" : "";
    }


    public void appendMissing(StringBuffer valueBuf) {
        valueBuf.append(getMissingValue());
    }


    /**
     * Append the answer for a dropdown question to the headers/values string buffer. There are 2 ways of
     * reporting dropdown questions. If the multiple is not on, then the question is reported by only one column. If multiple is on, then each option has a column.
     *
     * @param headers signifies whether the output is headers' or values.
     * @param headingBuf the buffer for the headings
     * @param valueBuf the buffer for the values
     * @param answer respondent object
     * @param response Response object
     * @param reportQuestionNumber report question number
     * @param q Question object
     * @param questionNoStr the question number string to include in the heading.
     */
    private void appendDropdownAnswer(
                                          boolean headers,
                                          StringBuffer headingBuf,
                                          StringBuffer valueBuf,
                                          Respondent answer,
                                          Response response,
                                          int reportQuestionNumber,
                                          Question q,
                                          String questionNoStr) {

        QuestionDropdown questionDrop = (QuestionDropdown) q;
        DropdownResponse dropResponse = (DropdownResponse) response;
        ArrayList dropdownOptions = questionDrop.getDropdown().getItems();
        int size = dropdownOptions.size();


        // If there was an answer retrieve it
        ArrayList selectedOptions = null;
        if (dropResponse != null) {
            selectedOptions = dropResponse.getSelectedValues();
        }
        boolean filtered = isFilteredOrIncomplete(answer, reportQuestionNumber, response);

        // include one column for all options.
        if(!questionDrop.getDropdown().getMultipleOn()) {
            valueBuf.append(dataDelimiter);
            if (headers){
                headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");
                // Get the data variable. Use the data var of the first option.
                String dataVar = null;
                // A single-column dropdown takes its heading data variable from the first option.
                // An empty option list falls back to the generated heading.
                if (dropdownOptions.size() > 0 ) {
                    dataVar = ((DropdownItem) dropdownOptions.get(0)).getDataVar();
                }

              if (!Utilities.isNullOrEmpty(dataVar)) {
                  headingBuf.append(dataVar);
                }
                else {
                    headingBuf.append(headingQuestion).append(questionNoStr);

                    // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                    if (useQuestionText)
                    {
                        if (!questionTextUsed || !questionTextFirstColOnly)
                        {
                            String str = Utilities.removeMarkup(q.getQuestionText());
                            str = Utilities
                                    .cleanText(str);

                            // Append the question
                            headingBuf.append(". " + str);
                            questionTextUsed = true;
                        }
                    }
                }
                headingBuf.append(headersQuoted ? "\"" : "");
            }

            // If nothing was selected ...
            if (filtered && (selectedOptions == null || selectedOptions.size() == 0)) {
                appendMissing(valueBuf);
            }
            else {
                // The options are scanned in dropdown order and the method returns on the first
                // match. When several values are selected, the one whose option comes first in the
                // dropdown is written.
                for (int i = 0; i < dropdownOptions.size(); i++){
                    if ( selectedOptions != null ) {
                        for (int j = 0; j < selectedOptions.size(); j++) {
                            DropdownItem item = (DropdownItem) dropdownOptions.get(i);
                            String selected = (String) selectedOptions.get(j);
                            if (item.getValue().equals(selected)) {
                                // A value holding the data delimiter is quoted as it is. Otherwise
                                // it is passed through escapeDelimiters.
                                if(selected.indexOf(dataDelimiter) > -1) {
                                    valueBuf.append("\"").append(selected).append("\"");
                                }
                                else {
                                    valueBuf.append( this.escapeDelimiters(selected) );
                                }
                                // Only the first selected value is reported in the single column.
                                return;
                            }
                        }
                    }
                }
            }
            return;
        }

        // In multi-select mode each option gets a column holding the option's own value when it is
        // selected. Unlike multiple-choice questions, it does not hold 1 or 0.
        for (int i = 0; i < size; i++) {
            // Add new column
            valueBuf.append(dataDelimiter);
            DropdownItem item = (DropdownItem) dropdownOptions.get(i);
            String value = item.getValue();

            if (headers) {
                // Get the column heading
                String heading = formatHeading(value);
                // Create the headers string buffer.
                headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");

                // Get the data variable
                String dataVar = item.getDataVar();

                // The generated heading is headingQuestion, the question number, "_" and the
                // option value cut by formatHeading.
                if (!Utilities.isNullOrEmpty(dataVar)) {
                    headingBuf.append(dataVar);
                }
                else {
                    headingBuf.append(headingQuestion);
                headingBuf.append(questionNoStr);
                    headingBuf.append("_");
                    headingBuf.append(heading);

                    // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                    if (useQuestionText)
                    {
                        if (!questionTextUsed || !questionTextFirstColOnly)
                        {
                            String str = Utilities.removeMarkup(q.getQuestionText());
                            str = Utilities
                                    .cleanText(str);

                            // Append the question
                            headingBuf.append(". " + str);
                            questionTextUsed = true;
                        }
                    }
                }

                headingBuf.append(headersQuoted ? "\"" : "");
            }

            // If nothing was selected the missing value is used instead of the response
            if (filtered && (selectedOptions == null || selectedOptions.size() == 0)) {
                // The missing text fills every option column when nothing is selected and the
                // answer counts as missing.
                appendMissing(valueBuf);
            }
            else {
                // A null selection that does not count as missing leaves all option columns blank.
                if (selectedOptions == null) {
                    valueBuf.append("");
                }
                else { // this if means that if at least one option selected, check to see whether the current one is selected.
                    boolean isSelected = false;
                    for (int j = 0; j < selectedOptions.size(); j++) {
                        String selectedText = (String) selectedOptions.get(j);
                        if (item.getValue().equals(selectedText)) {
                            if(selectedText.indexOf(dataDelimiter) > -1) {
                                valueBuf.append("\"").append(selectedText).append("\"");
                            }
                            else {
                                valueBuf.append(selectedText);
                            }
                            // found selected option in the options, set flag to true.
                            isSelected = true;
                        }
                    }

                    if(!isSelected) {
                        valueBuf.append("");
                    }
                }
            }
        }
    }

    /**
     * Append the answer for a multiple question to the headers/values string buffer.
     * @param headers signifies whether the output is headers' or values
     * @param headingBuf the buffer for the headings
     * @param valueBuf the buffer for the values
     * @param answer respondent object
     * @param response Response object
     * @param reportQuestionNumber report question number
     * @param question Question object
     * @param questionNoStr the string representing the display question number
     */
    private void appendMultipleAnswer(
                                          boolean headers,
                                          StringBuffer headingBuf,
                                          StringBuffer valueBuf,
                                          Respondent answer,
                                          Response response,
                                          int reportQuestionNumber,
                                          Question question, String questionNoStr) {


        QuestionMultiple questionMulti = (QuestionMultiple) question;
        MultipleResponse multResponseObj = (MultipleResponse) response;
        int widthMult = questionMulti.getOptionCount();

        boolean[] multiResponse = null;

        // If there was in an answer retrieve it
        if (response != null) {
            multiResponse = multResponseObj.getOptionValues();
        }

        boolean filtered = isFilteredOrIncomplete(answer, reportQuestionNumber, response);

        if (!questionMulti.getMultipleOn()) {
            // Add the data using only one column
            valueBuf.append(dataDelimiter);
            if (headers) {
                headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");
                // Option 0 must exist. A multiple question with no options would fail here on the
                // heading row and below at the extra-text check.
                String dataVar = questionMulti.getOption(0).getDataVar();

              if (!Utilities.isNullOrEmpty(dataVar)) {
                    headingBuf.append(dataVar);
                }
                else{
                    headingBuf.append(headingQuestion).append(questionNoStr);
                    // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                    if (useQuestionText)
                    {
                        if (!questionTextUsed || !questionTextFirstColOnly)
                        {
                            String str = Utilities.removeMarkup(question.getQuestionText());
                            str = Utilities
                                    .cleanText(str);

                            // Append the question
                            headingBuf.append(". " + str);
                            questionTextUsed = true;
                        }
                    }
                }
                headingBuf.append(headersQuoted ? "\"" : "");
            }

            // If nothing was selected the missing value is used instead of the response
            if (filtered && (multiResponse == null || multiResponse.length == 0 )) {
                appendMissing(valueBuf);
            }
            else {
                if (multiResponse != null) {
                    // Every selected option is written into the single column, one after the other
                    // without a separator.
                    for (int j = 0; j < widthMult; j++) {

                        if (multiResponse[j]) {
                            String multOptions = questionMulti.getOption(j).getText();

                            switch (multChoiceColType) {
                                case 1: // default: value taken from label
                                    // Only the last option's text is passed through
                                    // cleanOptionText. That option is the one that can carry the
                                    // extra text field.
                                    if ( j == widthMult-1) {
                                        multOptions = Utilities.cleanOptionText(multOptions);
                                    }
                                    if ( multOptions != null && multOptions.trim().length() > 0 ) {
                                        if(multOptions.indexOf(dataDelimiter) > -1) {
                                            valueBuf.append("\"").append(multOptions).append("\"");
                                        }
                                        else{
                                            valueBuf.append(multOptions);
                                        }
                                        // The break leaves the switch once a non-blank label is
                                        // written. A blank label falls through to the option
                                        // number.
                                        break;
                                    }
                                    else {
                                        multOptions = j+1+"";
                                    }
                                    // falls through to append the option number
                                case 2: // the option number
                                    // The option number is 1-based. Example: the third option
                                    // gives "3".
                                    multOptions = j+1 + "";
                                    valueBuf.append(multOptions);
                                    break;
                                // Any other column type writes nothing for the selection.
                                default:
                            }
                        }
                    }
                }
            }
        }
        else {
            // Go through all the options
            int j = 0;
            for (j = 0; j < widthMult; j++) {
                // Add new column
                valueBuf.append(dataDelimiter);
                if (headers) {
                    // Create the headers string buffer.
                    headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");
                    QuestionMultipleOption multiOpt = questionMulti.getOption(j);
                    // dataVars takes precedence over multChoiceColType.
                    String dataVar = multiOpt.getDataVar();

                    if (!Utilities.isNullOrEmpty(dataVar)) {
                        headingBuf.append(dataVar);
                    }
                    else {
                        // In label mode the formatted label is appended directly after the
                        // question number, with no separator.
                        String heading =  headingQuestion + questionNoStr;
                        switch(multChoiceColType) {
                            case 1: // defaut: label
                                String headerOption = multiOpt.getText();
                                if ( j == widthMult-1) {
                                    headerOption = Utilities.cleanOptionText(headerOption);
                                }
                                if (!Utilities.isNullOrEmpty(headerOption)) {
                                    heading = heading + formatHeading(headerOption);
                                }
                                break;
                            // Row mode gives headingOption followed by the 1-based option number.
                            case 2: // row
                                heading =  heading + headingOption + (j+1);
                                break;
                            default : // nothing taken from label or row
                        }

                        headingBuf.append(heading);


                        // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                        if (useQuestionText)
                        {
                            if (!questionTextUsed || !questionTextFirstColOnly)
                            {
                                String str = Utilities.removeMarkup(question.getQuestionText());
                                str = Utilities
                                        .cleanText(str);

                                // Append the question
                                headingBuf.append(". " + str);
                                questionTextUsed = true;
                            }
                        }
                    }
                    headingBuf.append(headersQuoted ? "\"" : "");
                } // end if - headers=t: headers and true

                // If nothing was selected the missing value is used instead of the response
                if (filtered && (multiResponse == null || multiResponse.length == 0)) {
                    // Missing fills every option column. A response array that exists writes 1 or
                    // 0 for every option instead.
                    appendMissing(valueBuf);
                }
                else {
                    if (multiResponse != null) {
                        if ( !multiResponse[j] ) {
                            valueBuf.append("0");
                        }
                        else {
                            // Append "1" instead so the user knows that the
                            // option was selected
                            valueBuf.append("1");
                        }
                    }
                }
            } // for j

        }

        // The extra-text column exists only when texts are included and the last option has a text
        // field. This must hold identically for the heading row and every value row.
        if (!includeTexts) {
            return;
        }

        // append heading and value columns for the extra texts
        if (!questionMulti.getOption(questionMulti.getOptionCount() - 1).getHasField()) {
            // only if the last option has an extra text field
            return;
        }

        // This column is added for every respondent once the conditions above hold, even when the
        // extra text is empty.
        valueBuf.append(dataDelimiter);

        // insert a column name for the exta text column
        if (headers) {
            headingBuf.append(dataDelimiter) // add new col
              .append(headersQuoted ? "\"" : "");

            String dv = questionMulti.getExtraText();
            if ( !Utilities.isNullOrEmpty(dv)) {
                    headingBuf.append(dv);
                }
                else {
                String heading = headingQuestion + questionNoStr;
                    switch (multChoiceColType)  {
                        case 1: // default: value taken from label
                            String headerOption = questionMulti.getOption(questionMulti.getOptionCount() - 1).getText();
                            headerOption = Utilities.cleanOptionText(headerOption);
                            heading = heading + formatHeading(headerOption) + headingOther;
                            break;
                        case 2: // value taken from row
                            // Example: with 5 options the heading is headingQuestion, the question
                            // number, headingOption, "5" and headingOther.
                            heading = heading + headingOption + questionMulti.getOptionCount() + headingOther;
                            break;
                        default: // do nothing

                    }

                    headingBuf.append(heading);


                    // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                    if (useQuestionText)
                    {
                        if (!questionTextUsed || !questionTextFirstColOnly)
                        {
                            String str = Utilities.removeMarkup(question.getQuestionText());
                            str = Utilities
                                    .cleanText(str);

                            // Append the question
                            headingBuf.append(". " + str);
                            questionTextUsed = true;
                        }
                    }
                }
            headingBuf.append(headersQuoted ? "\"" : "");
        }

        // if there is no answer provided then stop here
        if (multResponseObj == null) {
            // With no response object, the extra-text column stays blank and is never filled with
            // the missing value.
            return;
        }

        // insert the enclosed extra text
        ResponseValue othVal = multResponseObj.getOtherValue(multiResponse.length - 1);
        // The other value is read at the last option's index. The missing value is written only
        // when that last option was selected.
        if (othVal != null && !othVal.isEmpty()) {
            appendAnswerValue(othVal, valueBuf, filtered);
        }
        else if (filtered && multiResponse != null && multiResponse[multiResponse.length - 1]) {
            // Only if there is an 'other'.
            appendMissing(valueBuf);
        }
    }

    /**
     * Append the answer for a matrix question to the headers/values string buffer.
     * @param headers signifies whether the output is headers' or values
     * @param headingBuf the buffer for the headings
     * @param valueBuf the buffer for the values
     * @param answer respondent object
     * @param response Response object
     * @param reportQuestionNumber report question number
     * @param question Question object
     * @param questionNoStr the question number string to include in the heading.
     */
    private void appendMatrixAnswer(boolean headers,
                                        StringBuffer headingBuf,
                                        StringBuffer valueBuf,
                                        Respondent answer,
                                        Response response,
                                        int reportQuestionNumber,
                                        Question question, String questionNoStr) {
        MatrixResponse multResponseObj = (MatrixResponse) response;
        QuestionMatrix questionMatrix = (QuestionMatrix) question;
        ResponseValue[][] multiResponse = null;

        // An empty matrix response leaves multiResponse null, so the remaining code treats it like
        // no response. emptyAnswer carries that fact to the group methods.
        if (multResponseObj != null && !multResponseObj.isEmpty()) {
            multiResponse = multResponseObj.getCellValues();
        }

        QuestionMatrixCell[][] cells = questionMatrix.getCells();


        // iterate through the dimensions of the grid
        QuestionMatrixCell cell;

        // this is to make sure that groups are printed only once
        ArrayList groupsIncluded = new ArrayList();
        boolean filtered = isFilteredOrIncomplete(answer, reportQuestionNumber, response);

        // The grid is walked row by row (j is the row, i the column), which fixes the
        // left-to-right column order of the export. Headings and values must be produced in this
        // same order.
        for (int j = 0; j < cells[0].length; j++) {
            // iterate through the cells
            for (int i = 0; i < cells.length; i++) {
                // If the cell is not a label print it
                cell = cells[i][j];
                if (cell != null) {
                    // Cell types 1 and 8 produce no column at all. Every other cell either belongs
                    // to a group or gets a column of its own.
                    if (cell.getType() != QuestionMatrixCell.LABEL && cell.getType() != QuestionMatrixCell.IMAGE) {
                        // if the cell is contained within a group then print
                        // the group and not the individual cells
                        QuestionMatrixGroup group = questionMatrix.getGroupAt(i,j);
                        if (group != null) {
                            // A group is written once, at the position of the first of its cells
                            // met in row-major order. groupsIncluded relies on the group objects
                            // returned by getGroupAt being equal for all cells of the group.
                            if (!groupsIncluded.contains(group)) // print only once for each group
                            {
                                appendGroup(headers,
                                        filtered,
                                        (multResponseObj != null ? multResponseObj.isEmpty() : true),
                                        headingBuf, valueBuf, questionMatrix,
                                        multiResponse, cells, group,
                                        question, questionNoStr);
                                groupsIncluded.add(group);
                            }
                            // The group's other cells are consumed here without writing columns,
                            // because the group method already wrote them.
                            continue; // This is in order to consume all individual cells from the group.
                        }
                        // else print the individual cell

                        // Add new column
                        valueBuf.append(dataDelimiter);

                        if (headers) {
                            headingBuf.append(dataDelimiter)
                              .append(headersQuoted ? "\"" : "");

                            // Get the data variable
                            String dataVar = cell.getDataVar();

                            // datavar takes precedence over everything else
                            if (!Utilities.isNullOrEmpty(dataVar)) {
                                headingBuf.append(dataVar);
                            }
                            else {
                            String heading = headingQuestion;
                                heading += questionNoStr;
                            heading += headingRow;
                            heading += ( j + 1 );
                            heading += headingCol;
                                heading += ( i + 1 );

                                headingBuf.append(heading);
                                // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                                if (useQuestionText)
                                {
                                    if (!questionTextUsed || !questionTextFirstColOnly)
                                    {
                                        String str = Utilities.removeMarkup(question.getQuestionText());
                                        str = Utilities
                                                .cleanText(str);

                                        // Append the question
                                        headingBuf.append(". " + str);
                                        questionTextUsed = true;
                                    }
                                }
                            }

                            headingBuf.append(headersQuoted ? "\"" : "");
                        } // end of if headers and true

                        // a checkbox cell is reported as 1 or 0
                        if (cell.getType() == QuestionMatrixCell.CHECKBOX) {
                            // A checkbox cell outside a group always reports 1 or 0 and never the
                            // missing value, whatever the filter state.
                            if (multiResponse != null && multiResponse[i][j] != null) {
                                valueBuf.append("1");
                            }
                            else{
                                valueBuf.append("0");
                            }
                        }
                        // If there is no response the missing value is used instead of the response
                        else if (filtered && multiResponse == null) {
                            appendMissing(valueBuf);
                        }
                        // if no missing fillers were needed then append away
                        else {
                            if (multiResponse != null) {
                                appendAnswerValue(multiResponse[i][j], valueBuf, filtered);
                            }
                        }
                    } // end of if cell.getType()
                } // cell !== null
            } // end of for i
        } // end of for j
    } // end of void appendMatrixAnswer(...)

    /**
     * Prints a group to the output
     * @param headers        whether headers were selected to be printed
     * @param filteredOrIncomplete whether empty answers are reported as missing
     * @param emptyAnswer    whether the matrix response is missing or empty
     * @param headingBuf        the string buffer where the headings are kept.
     * @param valueBuf            the string buffer where the values are kept.
     * @param question            the matrix question
     * @param multiResponse        the array of response values
     * @param cells                the cells in the matrix.
     * @param group    The group that is being appended.
     * @param q the question used for the question text
     * @param questionNoStr the question number part of the headings.
     */
    private void appendGroup(boolean headers, boolean filteredOrIncomplete, boolean emptyAnswer,
                                   StringBuffer headingBuf, StringBuffer valueBuf,
                                   QuestionMatrix question, ResponseValue[][] multiResponse,
                                   QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
                                   Question q, String questionNoStr) {

        // behaviour is dependant on the group type
        switch (group.getGroupType()) {
            // Group types 1 and 2 are both written by appendRowGroup.
            case 1: appendRowGroup          (headers, filteredOrIncomplete, emptyAnswer, headingBuf, valueBuf, question, multiResponse, cells, group,q, questionNoStr);
                            break;
            case 2:appendRowGroup          (headers, filteredOrIncomplete, emptyAnswer, headingBuf, valueBuf, question, multiResponse, cells, group,q, questionNoStr);
                            break;
            case 3: appendCountGroup       (headers, filteredOrIncomplete, emptyAnswer, headingBuf, valueBuf, question, multiResponse, cells, group,q, questionNoStr);
                            break;
            case 4:appendCheckGroup        (headers, filteredOrIncomplete, emptyAnswer, headingBuf, valueBuf, question, multiResponse, cells, group,q, questionNoStr);
                            break;
            case 5:
                appendCellGroup        (headers, filteredOrIncomplete, emptyAnswer, headingBuf, valueBuf, question, multiResponse, cells, group,q, questionNoStr);
                break;
            default:
        }
    }

    /**
     * Appends a row or column group, one column for each row of the group with the number of the selected cell.
     */
    private void appendRowGroup(boolean headers, boolean filteredOrIncomplete, boolean emptyAnswer,
                                      StringBuffer headingBuf, StringBuffer valueBuf,
                                      QuestionMatrix question, ResponseValue[][] response,
                                      QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
                                      Question q, String questionNoStr) {
       // The group name goes through formatHeading. An unnamed group adds nothing between the
       // question number and the row label.
       String heading = formatHeading(group.getGroupName());
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        String valueStr = "";
        int cnt;
       String dataVar = group.getDataVar();
       String[] dataVars = null;
       if (dataVar != null) {
          // Row data variables are stored in one string joined by "#@", one entry per row of the
          // group. Example: "a#@#@c" gives "a" for row 1, a generated heading for row 2 and "c"
          // for row 3. Trailing empty entries are dropped by split, and the length check covers
          // them.
          dataVars = dataVar.split("#@");
       }
        int rowNo;

        QuestionMatrixCell tmpCell;


        // A row group
        for (int i = starty ; i <= endy; i++) {
            valueStr = "";
            cnt = 1;
            for (int j = startx ; j <= endx; j++) {
                // Cells are indexed [x][y]. j walks the columns and i walks the rows, the reverse
                // of the letters used in appendMatrixAnswer.
                tmpCell = cells[j][i];
                if (tmpCell != null) {
                    // A cell that is neither a choice nor a checkbox is only examined when it is
                    // the group's last column. It is skipped without advancing cnt, so it does not
                    // shift the numbers of the cells before it.
                    if (tmpCell.getType() != QuestionMatrixCell.RADIO && tmpCell.getType() != QuestionMatrixCell.CHECKBOX) {
                        // other cells are only checked when they are the last cell in this group
                        if( j != endx ) {
                            continue;
                        }
                        // Reaching the last non-choice cell means no earlier cell was answered, so
                        // the row starts blank again before that cell's own value is tested.
                        valueStr = "";
                    }
                    if (response != null && response[j][i] != null) {
                        valueStr = ( cnt ) + "";
                        // Setting j to endx ends the inner loop at the first answered cell, so
                        // only the first selection in a row is reported. cnt is the 1-based
                        // position of that cell among the non-null choice and checkbox cells of
                        // the row. Example: choice cells in the group's first three columns and a
                        // non-choice cell in its last column; an answer in the second cell gives
                        // "2", a value in the last cell gives "4".
                        j = endx;
                    }
                    // The counter does not advance on the last column, so a value in that cell
                    // reports the count reached so far.
                    if( j < endx ) {
                        cnt++;
                    }
                }
            } // end of for j

            if ( headers ) {
                headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");
            // rowNo is relative to the group's first row, so it indexes dataVars and numbers the
            // generated heading from 1.
            rowNo = i - starty;
             if (dataVars != null && (rowNo < dataVars.length) && !Utilities.isNullOrEmpty(dataVars[rowNo])) {
                  headingBuf.append(dataVars[rowNo]);
             }
             else {
                    headingBuf.append(headingQuestion);
                headingBuf.append(questionNoStr);
                headingBuf.append(heading); // empty if the group has no name
                   headingBuf.append(headingRow).append(rowNo + 1);

                 // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                    if (useQuestionText)
                    {
                        if (!questionTextUsed || !questionTextFirstColOnly)
                        {
                            String str = Utilities.removeMarkup(q.getQuestionText());
                            str = Utilities
                                    .cleanText(str);

                            // Append the question
                            headingBuf.append(". " + str);
                            questionTextUsed = true;
                        }
                    }
                 }

                headingBuf.append(headersQuoted ? "\"" : "");
            }

            // The reference comparison holds because valueStr is only ever the "" literal or a
            // non-empty count string built above. Any other way of producing an empty string here
            // would not be recognised as blank.
            if( filteredOrIncomplete && valueStr == "" ) {
                valueStr = this.getMissingValue();
            }
            // Each row of the group gives one column.
            valueBuf.append( dataDelimiter ).append( valueStr );
        }
    }

    /**
     * Appends the number of the first selected choice cell in the group
     */
    private void appendCountGroup(boolean headers, boolean filteredOrIncomplete, boolean emptyAnswer,
                                        StringBuffer headingBuf, StringBuffer valueBuf,
                                        QuestionMatrix question, ResponseValue[][] response,
                                        QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
                                        Question q, String questionNoStr) {
        String heading = formatHeading(group.getGroupName());
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        String valueStr = "";
        int cnt = 0;

        QuestionMatrixCell tmpCell;
        // The label lets the first selected choice cell end both loops. cnt counts only type-4
        // cells, row by row and left to right. Example: two rows of three choice cells, with the
        // selection in the first cell of row two, gives "4".
        outer: for (int i = starty ; i <= endy; i++) {
            for (int j = startx ; j <= endx; j++) {
                tmpCell = cells[j][i];
                // break gets the program out of the nested for loops and into the next if
                if( tmpCell == null ) { continue; }
                if( tmpCell.getType() == QuestionMatrixCell.RADIO) {
                    // check if this one is selected
                    cnt++;
                    if (response != null && response[j][i] != null) {
                        valueStr = cnt + "";
                        break outer;
                    }
                }
            } // end of for j
         } // end of for i

        if (headers) {
            headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");

            // datavar take precedence
            String dataVar = group.getDataVar();
            if (!Utilities.isNullOrEmpty(dataVar)) {
                headingBuf.append(dataVar);
            }
            else {
                headingBuf.append(headingQuestion).append(questionNoStr);
                headingBuf.append(heading);

             // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                if (useQuestionText)
                {
                    if (!questionTextUsed || !questionTextFirstColOnly)
                    {
                        String str = Utilities.removeMarkup(q.getQuestionText());
                        str = Utilities
                                .cleanText(str);

                        // Append the question
                        headingBuf.append(". " + str);
                        questionTextUsed = true;
                    }
                }
            }
            headingBuf.append(headersQuoted ? "\"" : "");
        }

        // Unlike the row group, an empty matrix response also forces the missing value here, even
        // if a count was found.
        if( filteredOrIncomplete && (emptyAnswer || valueStr == "") ) {
            valueStr = this.getMissingValue();
        }

        valueBuf.append( dataDelimiter ).append( valueStr );

    }
    /**
     * Appends a set of check boxes of the group
     */
    private void appendCheckGroup (boolean withHeadings, boolean filteredOrIncomplete, boolean emptyAnswer,
                                          StringBuffer headingBuf, StringBuffer valueBuf,
        QuestionMatrix question, ResponseValue[][] response,
                                           QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
                                           Question q, String questionNoStr) {
        // check
        // Format heading by replacing white spaces from it.
        String heading = formatHeading(group.getGroupName());

        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        String dataVar = null;
        QuestionMatrixCell tmpCell;

        for (int i = starty ; i <= endy; i++) {
            for (int j = startx ; j <= endx; j++) {
                tmpCell = cells[j][i];
                if( tmpCell == null ) { continue; }
                else if( tmpCell.getType() == QuestionMatrixCell.CHECKBOX) {
                    // Only checkbox cells of a check group get columns; other cells in the group
                    // are not exported.
                    valueBuf.append(dataDelimiter);

                    if (withHeadings) {
                        headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");
                        dataVar = tmpCell.getDataVar();
                        if (!Utilities.isNullOrEmpty(dataVar)) {
                            headingBuf.append(dataVar);
                        }
                        else {
                            headingBuf.append(headingQuestion);
                    headingBuf.append(questionNoStr);
                            headingBuf.append(heading);
                    headingBuf.append(headingRow);
                            headingBuf.append((i - starty + 1));
                            headingBuf.append(headingCol);
                            // Row and column numbers in these headings are relative to the group's
                            // top-left cell, starting at 1.
                            headingBuf.append((j - startx + 1));

                            // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                            if (useQuestionText)
                            {
                                if (!questionTextUsed || !questionTextFirstColOnly)
                                {
                                    String str = Utilities.removeMarkup(q.getQuestionText());
                                    str = Utilities
                                            .cleanText(str);

                                    // Append the question
                                    headingBuf.append(". " + str);
                                    questionTextUsed = true;
                                }
                            }
                        }
                        headingBuf.append(headersQuoted ? "\"" : "");
                    }

                    if (response != null && response[j][i] != null) {
                        valueBuf.append("1");
                    }
                    else if ( filteredOrIncomplete ) {
                        // An unchecked box writes "0" only when the answer counts as missing;
                        // otherwise the column stays blank.
                        valueBuf.append("0");
                    }
                }
            }
        }
    }

    /**
     * Appends all of the individual answers in a group
     */
    private void appendCellGroup (boolean headers, boolean filteredOrIncomplete, boolean emptyAnswer,
                                           StringBuffer headingBuf, StringBuffer valueBuf,
                                           QuestionMatrix question, ResponseValue[][] response,
                                           QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
                                           Question q, String questionNoStr) {
        // Format heading by replacing white spaces from it.
        String heading = formatHeading(group.getGroupName());
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        QuestionMatrixCell tmpCell;
    String dataVar = null;

        for (int i = starty; i <= endy; i++) {
            for (int j = startx; j <= endx; j++) {
                tmpCell = cells[j][i];
                // Cell groups export every cell except types 1 and 8, each as its own column.
                if (tmpCell != null &&
                    (tmpCell.getType() != QuestionMatrixCell.LABEL) && // remove empty cells and
                    (tmpCell.getType() != QuestionMatrixCell.IMAGE)) {
                    // Add a column
                    valueBuf.append(dataDelimiter);

                    if (headers) {
                        // Create the headers string buffer.
                        headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");
                        dataVar = tmpCell.getDataVar();

                        if (!Utilities.isNullOrEmpty(dataVar)){
                            // Get the data variable
                            headingBuf.append(dataVar);
                        }
                        else {
                            headingBuf.append(headingQuestion);
                            headingBuf.append(questionNoStr);
                            headingBuf.append(heading);
                    headingBuf.append(headingRow);
                            headingBuf.append((i - starty + 1));
                            headingBuf.append(headingCol);
                            headingBuf.append( (j - startx + 1 ));

                            // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                            if (useQuestionText)
                            {
                                if (!questionTextUsed || !questionTextFirstColOnly)
                                {
                                    String str = Utilities.removeMarkup(q.getQuestionText());
                                    str = Utilities
                                            .cleanText(str);

                                    // Append the question
                                    headingBuf.append(". " + str);
                                    questionTextUsed = true;
                                }
                            }

                        }

                        headingBuf.append(headersQuoted ? "\"" : "");
                    }

                    // checkbox cell
                    if (tmpCell.getType() == QuestionMatrixCell.CHECKBOX) {
                        if (response != null && response[j][i] != null) {
                            valueBuf.append("1");
                        }
                        else if ( filteredOrIncomplete ) {
                            valueBuf.append("0");
                        }
                    }
                        // else print the cell response
                    else {
                        // If there is no response the missing value is used instead of the response
                        if (filteredOrIncomplete && (response == null || response[j][i] == null)) {
                            // An unanswered non-checkbox cell writes the missing text only when
                            // filtered.
                            appendMissing(valueBuf);
                        }
                        // if no missing fillers were needed then append away
                        else if (response != null) {
                            appendAnswerValue(response[j][i], valueBuf, filteredOrIncomplete);
                        }
                    }
                }
            }
        }


    }

        private void appendFreeText (boolean headers,
                                                            StringBuffer headingBuf, StringBuffer valueBuf,
                                                            Response answer,
                                                            boolean filtered,
                                                            Question question, String questionNoStr) {
            // if texts are included
            if (!includeTexts) {
                return;
            }

            // if the free text is set ON
            if (!question.isFreeTextOn()) {
                // The free-text column exists only when texts are included and the question has
                // free text on. Heading and value rows depend on the same two checks.
                return;
            }

            if (headers) {
                headingBuf.append(dataDelimiter).append(headersQuoted ? "\"" : "");
                // Get the data variable
            String dataVar = question.getFreeTextDataVar();
                // datavar take precedence
              if (!Utilities.isNullOrEmpty(dataVar)) {
                  headingBuf.append(dataVar);
                }
                else {
                    headingBuf.append(headingQuestion).append(questionNoStr);
                headingBuf.append(headingFreeText);
                    // If use useQuestionText and either it is used in all columns/cells or it has not been used yet.
                    if (useQuestionText)
                    {
                        if (!questionTextUsed || !questionTextFirstColOnly)
                        {
                            String str = Utilities.removeMarkup(question.getQuestionText());
                            str = Utilities
                                    .cleanText(str);

                            headingBuf.append(". " + str);
                            questionTextUsed = true;
                        }
                    }
            }

                headingBuf.append(headersQuoted ? "\"" : "");
            }

            // Add new column
            valueBuf.append(dataDelimiter);

            // If there is no free text the missing value is used instead
            if (filtered && (answer == null || answer.getFreeTextValue() == null || "".equals(answer.getFreeTextValue()))) {
                appendMissing(valueBuf);
            }
            // if no missing fillers were needed then append away
            else if (answer != null) {
                // An empty free-text value writes nothing, leaving a blank column when the answer
                // does not count as missing.
                ResponseValue value = answer.getFreeTextValue();
                if (value != null && !value.isEmpty()) {
                    appendAnswerValue(value, valueBuf, filtered);
                }
            }
        }

        /**
         * Appends all of the headings
         * @param outputBuf
         */
        private void appendHeadings (StringBuffer outputBuf) {
            // This order must match appendRespondentInfo followed by appendInviteeInfo: id, start
            // date, completed date, language, attributes, then invitee id, e-mail and name. These
            // headings are never quoted.
            outputBuf.append(headingRespondentId).append(dataDelimiter);
            outputBuf.append(headingStartDate).append(dataDelimiter);
            outputBuf.append(headingCompletedDate).append(dataDelimiter);
            outputBuf.append(headingLanguageCode);

            if (includeAttributes) {
                for (int i = 0; i < attributeNames.size(); i++) {
                    outputBuf.append(dataDelimiter);
                    // Attribute names are escaped like attribute values, because they come from
                    // stored data rather than settings.
                    outputBuf.append(escapeDelimiters((String) attributeNames.get(i)));
                }
            }

            if (includeInviteeId) {
                outputBuf.append(dataDelimiter).append(headingInviteeId);
            }
            if (includeInviteeEmail) {
                outputBuf.append(dataDelimiter).append(headingInviteeEmail);
            }
            if (includeInviteeName) {
                outputBuf.append(dataDelimiter).append(headingInviteeName);
            }
        }

        /**
         * Appends a single answer value. An empty value is reported as missing if filtered is set.
         *
         * @param answer the value
         * @param outputBuf the buffer for the values
         * @param filtered whether an empty value is reported as missing
         */
        private void appendAnswerValue(ResponseValue answer, StringBuffer outputBuf, boolean filtered) {

            if(answer != null) {
                switch (answer.getType()) {
                    case 1: // text value
                        // With texts excluded, a text value writes nothing at all, not even the
                        // missing value.
                        if( !this.includeTexts ) { break; }

                        String str = answer.getTextValue();
                        if (str != null && !str.equals("")) {
                            str = new String(str);
                            String textEnclosedBy = this.textEnclosedBy;
                            String textEnclosedByReplace = this.textEnclosedByReplace;

                            outputBuf.append(textEnclosedBy);
                            // replaceAll takes a regular expression, so enclosure characters that
                            // are regex metacharacters are escaped first, in local copies.
                            if( textEnclosedBy.equals("+") || textEnclosedBy.equals("?") ||
                                        textEnclosedBy.equals("*") || textEnclosedBy.equals("(") ||
                                        textEnclosedBy.equals(")") || textEnclosedBy.equals("[") ||
                                        textEnclosedBy.equals("{") ) {
                                    textEnclosedBy = "\\" + textEnclosedBy;
                                }
                                else if( textEnclosedBy.equals("\\") ) {
                                    textEnclosedBy = "\\\\";
                                }

                                if( textEnclosedByReplace.equals("+") || textEnclosedByReplace.equals("?") ||
                                        textEnclosedByReplace.equals("*") || textEnclosedByReplace.equals("(") ||
                                        textEnclosedByReplace.equals(")") || textEnclosedByReplace.equals("[") ||
                                        textEnclosedByReplace.equals("{") ) {
                                    textEnclosedByReplace = "\\" + textEnclosedByReplace;
                                }
                                else if( textEnclosedByReplace.equals("\\") ) {
                                    textEnclosedByReplace = "\\\\";
                                }

                                // Line breaks are replaced by spaces.
                                str = str.replaceAll("[\\n\\x0B\\f\\r]", " ");

                                // Occurrences of the enclosure characters inside the text are
                                // replaced by textEnclosedByReplace, so the enclosure always
                                // closes the value.
                                outputBuf.append(str.replaceAll(textEnclosedBy, textEnclosedByReplace));
                            outputBuf.append(this.textEnclosedBy);
                        }
                        else{
                            // if at this stage there is no value to be inserted
                            // then check if the missing fillers are to be included
                            appendMissingIf(outputBuf, filtered);
                        }
                        break;
                    case 2: // int value
                        // Long.MIN_VALUE marks an unset integer answer.
                        if (answer.getLongValue() > Long.MIN_VALUE) {
                            outputBuf.append(answer.getLongValue());
                        }else {
                            // if at this stage there is no value to be inserted
                            // then check if the missing fillers are to be included
                            appendMissingIf(outputBuf, filtered);
                        }
                        break;
                    case 3: // double value
                        // Double.MIN_VALUE marks an unset decimal answer. It is the smallest
                        // positive double, so zero and negative answers are written.
                        if (answer.getDoubleValue() != Double.MIN_VALUE) {
                            outputBuf.append(answer.getDoubleValue());
                        }
                        else {
                            appendMissingIf(outputBuf, filtered);
                        }
                        break;
                }
            }
            else {
                // A null value writes the missing text only when filtered; otherwise nothing is
                // written.
                appendMissingIf(outputBuf, filtered);
            }
        }

        public void appendMissingIf(StringBuffer buffer, boolean missing){
            // Writes the missing text only when the answer counts as missing.
            if(missing) {
                appendMissing(buffer);
            }
        }

        /**
         * Appends all Respondent specific information: the respondent id, the start and completed dates,
         * the language code and, if included, the respondent attributes.
         * @param answer        the Respondent
         * @param outputBuf    the row containing the current details
         */
        private void appendRespondentInfo ( Respondent answer, StringBuffer outputBuf) {
            // Append the respondent id
            outputBuf.append(answer.getRespondentId());
            outputBuf.append(dataDelimiter);

            // Start and completed dates
            String startDate = dateFormat.format( new java.util.Date(answer.getEntryDate()));
            String completedDate = dateFormat.format(new java.util.Date(answer.getCompletedDate()));
            outputBuf.append(startDate);
            outputBuf.append(dataDelimiter);
            // A completed date of 0 means not completed and leaves the column blank. Its delimiter
            // is still written, keeping the columns aligned.
            if ( answer.getCompletedDate() != 0.0 ) {
                outputBuf.append(completedDate);
            }
            // Language code
            String langCode = answer.getLanguageCode();
            if( langCode== null ) {
                // A null language code becomes an empty column rather than "null".
                langCode = "";
            }
            outputBuf.append(dataDelimiter).append(langCode);
            // attributes
            if (includeAttributes) {
                HashMap attributes = answer.getAttributes();
                String attName;

                for (int i = 0; i < attributeNames.size(); i++) {
                    outputBuf.append(dataDelimiter);
                    attName = (String) attributeNames.get(i);
                    // Attributes are looked up by name. A respondent without an attribute gets an
                    // empty column, so every row keeps the same width.
                    attName = (String) attributes.get(attName);
                    if ( attName != null) {
                        outputBuf.append( escapeDelimiters(attName));
                    }
                }
            }
        }

        /**
         * Appends the invitee id, e-mail and name, as far as they are included.
         *
         * @param respondent        the Respondent who may be an Invitee
         * @param outputBuf    the current details
         */
        private void appendInviteeInfo (Respondent respondent, StringBuffer outputBuf) {
           if (includeInviteeId || includeInviteeEmail || includeInviteeName) {
              String inviteeId = "";
              String email = "";
              String name = "";

              // We also check for a respondent attribute, "Invitee Id", when the survey's anonymity
              // is set to non-anonymous.
              long id = respondent.getInviteeId();

              // With no invitation id on a non-anonymous survey, the "Invitee Id" attribute is
              // used instead. Example: "42" gives invitee 42; a value that does not parse leaves
              // the respondent without an invitee.
              if (id < 1 && survey.getInvitationsAnonymity() == 0) {
                 // The respondent is not associated with an invitation, but the anonymity is set to non-anonymous
                 // so the "Invitee Id" attribute is used if it exists.
                 final String ID_ATT = "Invitee Id";
                 String idStr = respondent.getAttribute(ID_ATT);
                 if (!Utilities.isNullOrEmpty(idStr)) {
                    // An invalid id is ignored.
                    try {
                       id = Long.parseLong(idStr);
                    }
                    catch (Exception ex) {
                       // Noop
                    }
                 }
              }

              // Only a positive id looks up the invitee. Otherwise the included columns are
              // written empty.
              if (id > 0) {
                 Invitee invitee = Invitation.getInvitee(id);

                 inviteeId = id + "";

                 // If the invitation does not have an email or name we export an empty
                 // value rather than the 'null' string.
                 String em = invitee.getInviteeEmail();
                 // Both null and the literal text "null" are exported as empty.
                 email = (em == null || "null".equals(em)) ? "" : em;

                 String nm = invitee.getInviteeName();
                 name = (nm == null || "null".equals(nm)) ? "" : nm;
              }

              // Each invitee column is written whenever its flag is set, with or without an
              // invitee, so the columns match appendHeadings.
              if (includeInviteeId) {
                 outputBuf.append(dataDelimiter).append(inviteeId);
              }
              if (includeInviteeEmail) {
                 outputBuf.append(dataDelimiter).append(email);
              }
              if (includeInviteeName) {
                 outputBuf.append(dataDelimiter).append(name);
              }
           }
        }

        /**
         * Output stream is used to write the file with a specific encoding. The output stream writer is wrapped around
         * a a file out put stream object.
         * @throws FileNotFoundException
         * @throws UnsupportedEncodingException
         */
        private void prepareOutputWriter() throws FileNotFoundException, UnsupportedEncodingException {
            log
                    .debug("ReportRawDataExport.prepareOutputWriter(): Declares an OutputStreamWriter using the character encoding: "
                            + encoding);
            // first need to create a stream object for the file to to be written to
            FileOutputStream fileOutStream = new FileOutputStream(csvFile);
            // The encoding comes from rd_encoding. An unknown name throws
            // UnsupportedEncodingException, and a null name makes OutputStreamWriter throw
            // NullPointerException.
            outputWriter = new OutputStreamWriter( fileOutStream, this.encoding);
        }

        /**
         * A CSV file containing the respondent data is created. The file has the same path as the zip file
         * but has a .csv extension instead of .zip.
         */
        private void prepareOutputFiles() {
            log
                    .debug("ReportRawDataExport.ExportThread.prepareOutputFiles(): prepares the output files");

            csvPath = zipFile.getAbsolutePath();
            // The CSV path is the zip path cut at the first ".zip". Example: "/exports/s12.zip"
            // becomes "/exports/s12.csv". A zip path without ".zip" makes substring throw.
            csvPath = csvPath
                    .substring(0, csvPath.indexOf(".zip")); // The path is given the .csv
            csvPath += ".csv";

            // Remove the previous version of the file and create new blank
            // ones.
            csvFile = new File(csvPath);
            zipFile = new File(zipFile.getAbsolutePath());
            com.bridalix.survey.business.FileManager.prepareFile(csvFile);
            com.bridalix.survey.business.FileManager.prepareFile(zipFile);

            log
                    .debug("ReportRawDataExport.ExportThread.prepareOutputFiles(): output files have been created and are ready for writing");
        }

        // get the attribute names from report or survey
        private void prepareReportAttributeNames () {
            // Names that were already set, for example through CSVExportParameters, are kept and
            // not reloaded.
            if(attributeNames != null && 0 < attributeNames.size() ) {
                return;
            }
            com.bridalix.survey.database.RespondentDB responsedb = new com.bridalix.survey.database.RespondentDB();
            try {
                this.attributeNames = responsedb.getRespondentAttributeNames(survey,
                        report);
            } catch (PersistenceException e) {
                // On a failed lookup the export goes on with an empty attribute list. Attribute
                // headings and values then both contribute no columns.
                log
                        .debug("ReportRawDataExport.ExportThread.prepareReportAttributeNames(): could not select respondent attribute names, exports without: \n"
                                + Utilities
                                .getStackTraceAsString(e));
                // report export the respondents without their attributes
                this.attributeNames = new ArrayList();
            }
        }

        public ArrayList getAttributeNames() {
            return attributeNames;
        }

        public void setAttributeNames(ArrayList attributeNames) {
            this.attributeNames = attributeNames;
        }

        public void setIncludeAttributes(boolean includeAttributes) {
            this.includeAttributes = includeAttributes;
        }

        public void setIncludeMissing(boolean includeMissing) {
            this.includeMissing = includeMissing;
        }

        public void setIncludeInviteeId(boolean includeInviteeId) {
            this.includeInviteeId = includeInviteeId;
        }

        public void setIncludeInviteeEmail(boolean includeInviteeEmail) {
            this.includeInviteeEmail = includeInviteeEmail;
        }

        public void setIncludeInviteeName(boolean includeInviteeName) {
            this.includeInviteeName = includeInviteeName;
        }


    private void loadExportSettings() {
        // Without a report, settings come from a default template in the system user's language.
        Report settingsReport = this.report == null ? ReportManager.createDefaultReportTemplate(SystemGlobals.getSystemUser().getPreferences().getLanguage()) : this.report;
        if (settingsReport != null && settingsReport.getLanguage() == null) { // settingsReport can be null.
            try {
                String surveyLanguage = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId).getLanguageCode();
                // A settings report without a language takes the survey's language. A failed
                // survey lookup is only logged.
                settingsReport.setLanguage(surveyLanguage); // The report texts use the language of the survey.
            } catch (PersistenceException e) {
                log.error("ReportRawDataExport.retrieveRawDataExportSettings() Could not get survey. Continuing");
            }
        }
        this.includeAttributes = Utilities.toBoolean(settingsReport.getOption("rd_includeAtributes"));
        this.includeMissing = Utilities.toBoolean(settingsReport.getOption("rd_includeMissing"));
        this.includeInviteeId = Utilities.toBoolean(settingsReport.getOption("rd_includeInviteeId"));
        this.includeInviteeEmail = Utilities.toBoolean(settingsReport.getOption("rd_includeInviteeEmail"));
        this.includeInviteeName = Utilities.toBoolean(settingsReport.getOption("rd_includeInviteeName"));
        this.encoding = settingsReport.getOption("rd_encoding");
        // Every constructor calls this method, so these settings replace the field initial values,
        // null results included.
        this.dataDelimiter = settingsReport.getOption("rd_dataDelimiter");
        this.respondentDelimiter = settingsReport.getOption("rd_respondentDelimiter");
        newLineAfterRespondent = Utilities.toBoolean(settingsReport.getOption("rd_newLineAfterRespondent"));
        this.replDataDelimiter = settingsReport.getOption("rd_replDataDelimiter");
        this.replRespDelimiter = settingsReport.getOption("rd_replRespDelimiter");

        this.includeTexts = Utilities.toBoolean(settingsReport.getOption("rd_includeTexts"));
        this.textEnclosedBy = settingsReport.getOption("rd_textEnclosedBy");
        this.textEnclosedByReplace = settingsReport.getOption("rd_textEnclosedByReplace");

        this.headingRespondentId = settingsReport.getOption("rd_headingRespondentId");
        this.headingStartDate = settingsReport.getOption("rd_headingStartDate");
        this.headingCompletedDate = settingsReport.getOption("rd_headingCompletedDate");
        this.headingLanguageCode = settingsReport.getOption("rd_headingLanguageCode");

        this.headingInviteeId = settingsReport.getOption("rd_headingInviteeId");
        this.headingInviteeEmail = settingsReport.getOption("rd_headingInviteeEmail");
        this.headingInviteeName = settingsReport.getOption("rd_headingInviteeName");

        this.headingQuestion = settingsReport.getOption("rd_headingQuestion");
        this.useQuestionText = Utilities.toBoolean(settingsReport.getOption("rd_headingUseQuestionText"));
        this.questionTextFirstColOnly = Utilities.toBoolean(settingsReport.getOption("rd_headingQTextOn1stColOnly"));
        this.headingInText = settingsReport.getOption("rd_headingInText");
        this.headingOption = settingsReport.getOption("rd_headingOption");
        this.headingOther = settingsReport.getOption("rd_headingOther");
        this.headingRow = settingsReport.getOption("rd_headingRow");
        this.headingCol = settingsReport.getOption("rd_headingCol");
        this.headingFreeText = settingsReport.getOption("rd_headingFreeText");
        this.multChoiceColType = 1;
        try{
            // A setting that is not an integer keeps the default 1.
            multChoiceColType = Integer.parseInt(settingsReport.getOption("rd_multChoiceColType"));
        }
        catch(NumberFormatException nfe) {}
        this.valueHeadingMax = 25;
        try {
            // A setting that is not an integer keeps the default of 25 characters.
            valueHeadingMax = Integer.parseInt(settingsReport.getOption("rd_valueHeadingMax"));
        }
        catch (NumberFormatException e){}
    }

   /**
     * replaces dataDelimiter and respondentDelimiter from a text value with replDataDelimiter and replRespDelimiter respectively.
     * @param textVal the text value in which the delimiters are to be replaces.
     */
    private String escapeDelimiters(String textVal){
        String replaced ="";
        // Both delimiters and both replacements are taken as literal text, not as regular
        // expressions. An empty delimiter replaces nothing.
        replaced = dataDelimiter.length() > 0 ? textVal.replace(dataDelimiter, replDataDelimiter) : textVal;
        return respondentDelimiter.length() > 0 ? replaced.replace(respondentDelimiter, replRespDelimiter) : replaced;
    }

    private String formatHeading(String heading){
        // Headings lose their delimiters, all spaces and the marker text, and are then cut to
        // valueHeadingMax characters. Example: "Strongly agree with the statement" becomes
        // "Stronglyagreewiththestate" at 25.
        String formatedHeading =  escapeDelimiters(heading).replaceAll(" ", "").replaceAll("<<#TXT10#>>","");
    if (formatedHeading.length() > this.valueHeadingMax) {
            formatedHeading = formatedHeading.substring(0, this.valueHeadingMax);
        }
      return formatedHeading;
    }
}
