/*
 * Exports survey responses as a delimited text file and then zips it, covering either a whole
 * survey or a single report. Each constructor records the zip target, the respondent filters and
 * the optional report, builds the date formatters and then calls loadSettings, which fills every
 * separator, header and label setting from the report's options or from a default report template.
 * export loads the survey and runs exportInternal either directly or through ExportThread on the
 * report file queue. exportInternal creates and opens the temp file, lets writeRows stream
 * respondents through buildRow, then zips the file, sends an event and cleans up. buildRow passes
 * two shared buffers, one for header columns and one for values, to a writer for each question
 * type, and every writer must append its columns to both buffers in the same order.
 */
package com.bridalix.survey.business.report;

import errors.SurveyException;

import com.bridalix.survey.constants.DelimitedExportConstants;

import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.InvitationRecord;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.RespondentTraverser;
import com.bridalix.survey.database.ReportCriteria;
import com.bridalix.survey.event.CallBack;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.RespondentsExportedEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.api.CSVExportParameters;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Writes the data in a report to a delimited file.
 */
public class ReportFileExporter
{
	protected static Logger logger = Logger.getLogger(I.I_2.I(408741));
	private static final String TRUE_VALUE = "1";
	private static final String FALSE_VALUE = "0";

	// # Privates (begin)

	// # Private constants
	private static final int PROGRESS_MAX = 99;

	// # Private member variables
	private boolean respondentAttributesIncluded;
	/**
	 * Each invitee flag adds one column after the respondent columns, in the order id, email,
	 * name; writeHeader and writeInviteeInfo both keep that order, so the header and the value
	 * rows line up.
	 */
	private boolean inviteeIdIncluded;
	private boolean inviteeEmailIncluded;
	private boolean inviteeNameIncluded;
	/**
	 * Encoding name handed to the OutputStreamWriter in openWriter; a name the JVM does not
	 * support makes openWriter throw UnsupportedEncodingException before any row is written.
	 */
	private String charsetName;

	/**
	 * Null when a whole survey is exported without a report. The question list, completed-only
	 * filtering, progress reporting, the event's respondent count and the source of the settings
	 * all branch on this.
	 */
	private Report report;
	/**
	 * These respondent id and date bounds are copied into the ReportCriteria in writeRows; a
	 * constructor that does not take a bound leaves it at 0.
	 */
	private long respondentIdFrom;
	private long respondentIdTo;
	private long startDateFrom;
	private long startDateTo;
	private long completedDateFrom;
	private long completedDateTo;
	/**
	 * Read by export only when report is null, and by loadSettings to fill in a missing language;
	 * the two report-based constructors without explicit ids leave it at 0 or take it from the
	 * report.
	 */
	private long surveyId;
	/**
	 * Loaded at the start of export and read by every writing method, so it is null until export
	 * runs.
	 */
	private SurveyProxy survey;
	/**
	 * Attribute keys in export order; the same list drives the attribute header names in
	 * writeHeader and the attribute values in writeRespondentInfo, so both follow its order.
	 */
	private ArrayList respondentAttributesToIncludeInExport;
	/**
	 * Formatted with dateFormat at construction and used only in the log lines of exportInternal
	 * and writeRows.
	 */
	private String exportTimestamp;

	// # CSV settings
	private String quote = I.I_2.I(333214);
	/**
	 * The initial values of this field and of the other separator, header and label fields below
	 * are replaced by loadSettings, which every constructor calls, so the report options decide
	 * the output.
	 */
	private String escapedQuote = I.I_2.I(398606);
	/**
	 * Written between two respondent rows, followed by the line separator when useLineSeparator is
	 * on; escapeField replaces it inside field values with escapedRowSeparator.
	 */
	private String escapedRowSeparator = "";
	private String rowSeparator = "";
	private boolean useLineSeparator = true;
	private boolean includeText = true;
	/**
	 * Written on both sides of each text answer by writeAnswer, with any occurrence inside the
	 * text replaced by wrapEscape.
	 */
	private String wrapChars = I.I_2.I(333343);
	private String wrapEscape = I.I_2.I(333370);

	private String headerRespondentId = DelimitedExportConstants.respondentIdHeading;
	private String headerStartDate = DelimitedExportConstants.startDateHeading;
	private String headerCompletedDate = DelimitedExportConstants.completedDateHeading;
	private String headerToken = DelimitedExportConstants.languageCodeHeading;
	private String headerInviteeId = DelimitedExportConstants.inviteeIdHeading;
	private String headerInviteeEmail = DelimitedExportConstants.inviteeEmailHeading;
	private String headerInviteeName = DelimitedExportConstants.inviteeNameHeading;

	// # Question answer export formats
	private String questionPrefix = DelimitedExportConstants.questionHeading;
	/**
	 * With showMessages on, the question text is added to header names; multipleOn limits that to
	 * the first header column of each question, because messageWritten is reset per question in
	 * buildRow.
	 */
	private boolean showMessages = false;
	private boolean multipleOn = false;
	private String tagSeparator = DelimitedExportConstants.inTextHeading;
	private String optionPrefix = DelimitedExportConstants.choiceHeading;
	private String otherSuffix = DelimitedExportConstants.otherHeading;
	private String rowTag = DelimitedExportConstants.rowHeading;
	private String columnTag = DelimitedExportConstants.colHeading;
	private String valueTag = DelimitedExportConstants.freeTextHeading;
	/**
	 * As used below, 1 writes option and rating labels and 2 writes 1-based numbers; in the
	 * compact multiple choice cell any other mode writes nothing.
	 */
	private int labelMode = 1;
	/**
	 * Upper bound applied by sanitizeValue to option, choice and group names that become part of
	 * header names.
	 */
	private int maxLabelLength = 25;

	// # Technical members
	private String baseDirPath;
	/**
	 * Derived from the zip file path in prepareTempFiles and deleted in finalize once its content
	 * has been zipped.
	 */
	private File tempFile;
	private File zipFile;
	/**
	 * Opened in openWriter, closed by exportInternal before zipping and closed again by finalize
	 * on every path.
	 */
	private OutputStreamWriter writer;
	/**
	 * dateTimeFormat formats respondent start and completion dates; dateFormat is a clone with its
	 * own pattern, used for exportTimestamp.
	 */
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat dateFormat;

	// # Variables
	private boolean messageWritten;

	// # Locale
	private Locale locale = Locale.US;

	// # Privates (end)

	// ########################################################################
	//
	// # Construction (begin)
	//
	// ########################################################################

	public ReportFileExporter(Report report, File zipFile)
	{
		// Leaves surveyId and all respondent and date bounds at 0; export takes the survey id from
		// the report instead.
		this.report = report;
		this.zipFile = zipFile;
		initFormatters();
		Date date = new Date(SystemClock.getCurrentTime());
		exportTimestamp = dateFormat.format(date);
		loadSettings();
	}

	public ReportFileExporter(Report report, long respondentIdFrom,
			long respondentIdTo, File zipFile)
	{
		this.report = report;
		// A null report gives surveyId 0, which export then uses to load the survey.
		surveyId = report != null ? report.getSurveyId() : 0L;

		this.zipFile = zipFile;
		this.respondentIdFrom = respondentIdFrom;
		this.respondentIdTo = respondentIdTo;

		initFormatters();
		Date date = new Date(SystemClock.getCurrentTime());
		exportTimestamp = dateFormat.format(date);
		loadSettings();
	}

	public ReportFileExporter(long surveyId, long respondentIdFrom,
			long respondentIdTo, File zipFile, Locale locale)
	{
		this.zipFile = zipFile;
		this.surveyId = surveyId;
		this.respondentIdFrom = respondentIdFrom;
		this.respondentIdTo = respondentIdTo;

		// Only this constructor and the parameters one set locale, which is used only when there
		// is no report to supply a date format.
		this.locale = locale != null ? locale : Locale.US;

		initFormatters();
		Date date = new Date(SystemClock.getCurrentTime());
		exportTimestamp = dateFormat.format(date);
		loadSettings();
	}

	public ReportFileExporter(CSVExportParameters parameters)
			throws ReportException
	{
		zipFile = parameters.getZipFile();
		surveyId = parameters.getSurveyId();
		respondentIdFrom = parameters.getFromRespondentId();
		respondentIdTo = parameters.getToRespondentId();
		startDateFrom = parameters.getFromStartDate();
		startDateTo = parameters.getToStartDate();
		completedDateFrom = parameters.getFromCompletedDate();
		completedDateTo = parameters.getToCompletedDate();
		locale = parameters.getLocale() != null ? parameters.getLocale() : Locale.US;
		setInviteeIdIncluded(parameters.isInviteeIdIncluded());
		setInviteeNameIncluded(parameters.isInviteeNameIncluded());
		setInviteeEmailIncluded(parameters.isInviteeEmailIncluded());
		setRespondentAttributesIncluded(parameters.isRespondentAttributesIncluded());
		// The attribute list is set only once because loadSettings changes the inclusion flags but
		// never the list itself.
		setRespondentAttributes(parameters.getRespondentAttributesToIncludeInExport());

		// A positive report id must be listed in the survey's redirect list, or the constructor
		// throws; with zero or a negative id report stays null and the whole survey is exported.
		if (0 < parameters.getReportId()) {
			// Verify that the report exists and belongs to the survey
			SurveyProxy survey;
			try {
				survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), parameters.getSurveyId());
			} catch (PersistenceException e) {
				throw new ReportException(I.I_2.I(410122) +
			      parameters.getSurveyId() + I.I_2.I(405107) + e.getMessage());
			}

			ArrayList reportIdList = survey.getRedirectList();
			boolean foundReportId = false;

			// Once a match is found the || short-circuits, so later entries are not compared,
			// though the loop still walks the whole list.
			for (int i = 0; i < reportIdList.size(); ++i)
				foundReportId = foundReportId ||
					parameters.getReportId() == ((Long) reportIdList.get(i)).longValue();

			if ( ! foundReportId)
				throw new ReportException(I.I_2.I(410160) +
			    parameters.getReportId() + I.I_2.I(410183) +
			    parameters.getSurveyId());

			// Only reached after the id check, so the loaded report belongs to
			// parameters.getSurveyId().
			report = ReportManager.getReport(SystemGlobals.getSystemUser(),
					parameters.getReportId(), 0);
		}

		// Runs after the report is resolved, so a loaded report, rather than the locale, supplies
		// the date format.
		initFormatters();
		Date date = new Date(SystemClock.getCurrentTime());
		exportTimestamp = dateFormat.format(date);

		// Runs after the setters above, so the invitee and attribute flags are applied again from
		// the parameters below to take precedence over the report settings.
		loadSettings();
		setInviteeIdIncluded(parameters.isInviteeIdIncluded());
		setInviteeNameIncluded(parameters.isInviteeNameIncluded());
		setInviteeEmailIncluded(parameters.isInviteeEmailIncluded());
		setRespondentAttributesIncluded(parameters.isRespondentAttributesIncluded());
	}

	private void initFormatters()
	{
	  // With a report, its SimpleDateFormat is used; otherwise a short date-time format for the
	  // locale is cast to SimpleDateFormat so applyPattern can be called on it.
	  if (report != null)
	  	dateTimeFormat = report.getDateFormat();
	  else
	  	dateTimeFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT, locale);

	  dateTimeFormat.applyPattern(I.I_2.I(410106));
	  // The clone gets the second pattern, so dateTimeFormat keeps its own pattern for the
	  // respondent dates.
	  dateFormat = (SimpleDateFormat) dateTimeFormat.clone();
	  dateFormat.applyPattern(I.I_2.I(408726));
	}

	// ########################################################################
	//
	// # Construction (end)
	//
	// ########################################################################

	// ########################################################################
	//
	// # Interface (begin)
	//
	// ########################################################################

	/**
	 * Exports the data in the report to file.
	 * @throws SurveyException
	 */
	public void export(boolean async, CallBack callBack) throws SurveyException
	{
		// Load the survey needed for export operation
		long surveyId = report == null ? this.surveyId : report.getSurveyId();
		// Stored in the field before either branch, because exportInternal and all the row writers
		// read it from there.
		survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);

		if (async) {
			ExportThread exportThread = new ExportThread(callBack);

			if (report == null)
				logger.info(I.I_2.I(409987) + survey.getSurveyName() +
		      	I.I_2.I(408706) + surveyId + I.I_2.I(214637));
			else
				logger.info(I.I_2.I(410025) + report.getName() +
				I.I_2.I(408706) + report.getReportId() +
				I.I_2.I(408714) + survey.getSurveyName() +
				I.I_2.I(408706) + report.getSurveyId() +
		      I.I_2.I(214637));

			// The thread is handed to the queue's execute rather than started here, so export
			// returns at once and success or failure reaches the caller only through the callback.
			ReportFileManager.getInstance().getQueue().execute(exportThread);

		} else {
			try {
				// exportInternal has already called callBackOnError when it fails, so in this
				// branch an error reaches the callback and is also thrown to the caller.
				exportInternal(callBack);

				// Call back publisher
				if (callBack != null) {
					try {
						callBack.callBack();

					} catch (Exception e) {
						logger.error(I.I_2.I(410063) + surveyId +
					    I.I_2.I(409984) + Utilities.getStackTraceAsString(e));
					}
				}

			} catch (Throwable e) {
				// A SurveyException passes through unchanged; any other throwable is rewrapped
				// with code 2 and only its message, so its stack trace survives only in
				// exportInternal's log line.
				if (e instanceof SurveyException)
					throw (SurveyException) e;
				throw new SurveyException(2,
						e.getMessage());
			}
		}
	}

	/**
	 * Exports the data in the report to file.
	 *
	 * @param callBack
	 * @throws ReportException
	 */
	private void exportInternal(CallBack callBack) throws ReportException
	{
		try {
			logger.debug(I.I_2.I(409753) + exportTimestamp +
		    I.I_2.I(408222) + survey.getSurveyName() +
		    I.I_2.I(214635) + survey.getSurveyId() + I.I_2.I(214637));

			// # Check for shutdown
			if (SystemGlobals.isAllThreadsStopped()) {
				logger.info(I.I_2.I(409544) + exportTimestamp +
			    I.I_2.I(408277) + I.I_2.I(408318) +
			    survey.getSurveyName() + I.I_2.I(214635) + survey.getSurveyId() +
			    I.I_2.I(408326));
				// Returning here still runs the finally block, and the caller then treats the run
				// as successful and invokes callBack, though no zip was written.
				return;
			}

			// Preparations
			prepareTempFiles();
			// prepareTempFiles must come first, because it sets tempFile, which openWriter opens.
			openWriter();

			// Export respondent answers sheet
			writeRows();

			// Closing
			writer.close();
			// The writer is closed before zipping so that all buffered characters have reached the
			// temp file.
			FileManager.zipFile(zipFile.getAbsolutePath(),
					tempFile.getAbsolutePath(), tempFile.getName());

			// Fire host event
			long respondentCount = 0;

			// Without a report the survey total is reported, even though the respondent id and
			// date bounds may have limited which rows were written.
			if (null == report)
				respondentCount = survey.getTotalRespondentCount();
			else {
		    ReportDataBean reportDataBean = report.getDataBean();
		    // A report including incomplete respondents counts all of them, otherwise only completed
		    // ones, matching the skip rule in writeRows.
		    respondentCount = report.getIncludeIncomplete() ?
		      reportDataBean.getTotalRespondentCount() :
		      reportDataBean.getCompletedRespondentCount();
		  }

			RespondentsExportedEvent event = new RespondentsExportedEvent(null);
			event.setSurveyId(survey.getSurveyId());
			event.setRespondentCount(respondentCount);

			EventBusManager.instance().send(event, 4, 20);

		} catch (Throwable e) {
			logger.error(I.I_2.I(409863) + survey.getSurveyName() +
		    I.I_2.I(90850) + survey.getSurveyId() + I.I_2.I(408326) + Utilities.getStackTraceAsString(e));

			// The callback learns of the failure first; an exception from the callback itself is
			// logged and does not replace the export error.
			if (callBack != null) {
				try {
					callBack.callBackOnError(e.getMessage());

				} catch (Exception ex) {
					logger.error(I.I_2.I(409911) +
							surveyId + I.I_2.I(409984) +
							Utilities.getStackTraceAsString(ex));
				}
				// With a callback, the callback is notified first; in every case the error is
				// then rethrown.
			}
			// Only the message is carried over, so the original stack trace is kept only in the
			// log line above.
			throw new ReportException(e.getMessage());

		} finally {
			try {
				// Runs on success, failure and early return alike: it resets the report's progress
				// flag, closes the writer and deletes the temp file, so only the zip remains.
				finalize();

			} catch (Throwable e) {
				logger.error(I.I_2.I(409794) +
			    Utilities.getStackTraceAsString(e));
			}
		}
	}

	/**
	 * Writes the answer lines.
	 */
	private void writeRows() throws SurveyException, IOException
	{
		logger.debug(I.I_2.I(409476));

		// Stays true until a respondent is actually written, so the header is attached to the
		// first written row even when earlier respondents are skipped as incomplete.
		boolean writeHeaders = true;
		String separator = "";

		// The line separator comes from a system property, so the line endings follow the platform
		// the export runs on.
		if (useLineSeparator)
			separator = System.getProperty(I.I_2.I(2811));

		// Get the attributes
		if (respondentAttributesIncluded)
			loadRespondentAttributes();

		// Fetch respondents
		RespondentTraverser reportLoader = null;

		try {
			ReportCriteria coordinates = new ReportCriteria();
			coordinates.setContext(survey);
			coordinates.setReport(report);
			coordinates.setFromRespondentId(respondentIdFrom);
			coordinates.setToRespondentId(respondentIdTo);
			coordinates.setFromStartDate(startDateFrom);
			coordinates.setToStartDate(startDateTo);
			coordinates.setFromCompletedDate(completedDateFrom);
			coordinates.setToCompletedDate(completedDateTo);
			// The traverser is created inside the try so the finally block closes it on normal
			// end, on break and on failure.
			reportLoader = new RespondentTraverser(coordinates);

			// Calculate needed values for progress scoring
			long total = report == null ? survey.getTotalRespondentCount() :
				report.getDataBean().getTotalRespondentCount();

			// Loop through respondents
			int rowIndex = 0;

			while (reportLoader.next()) {
				// # Check for shutdown
				if (SystemGlobals.isAllThreadsStopped()) {
					logger.info(I.I_2.I(409544) + exportTimestamp +
				    I.I_2.I(408277) + I.I_2.I(408318) +
				    survey.getSurveyName() + I.I_2.I(214635) + survey.getSurveyId() +
				    I.I_2.I(408326));
					break;
				}

				// Calculate progress
				double score = PROGRESS_MAX * ((double) rowIndex / (double) total);

				// The score is 99 times the share of traversed respondents: with rowIndex 50 and
				// total 200 it is 24.75. rowIndex also counts skipped respondents, so progress
				// follows the traversal rather than the written rows.
				if (report != null)
					report.setProgress(4, score);

				// Fetch row
				Respondent respondent = reportLoader.getRespondent();

				// No more respondents to export
				if (respondent == null)
					break;

				// Skip respondent if we're just showing completed
				// respondents and this one's not completed.
				if (report != null && ! report.getIncludeIncomplete() && respondent.getCompletedDate() == 0) {
					// rowIndex still advances so progress moves, but writeHeaders is left
					// unchanged, so the header waits for the next written row.
					rowIndex++;
					continue;
				}

				// Logs the first row and then every 25th: rowIndex 0, 24, 49 and so on, shown
				// 1-based as 1, 25, 50.
				if (logger.isDebugEnabled() && (rowIndex == 0 || (rowIndex + 1) % 25 == 0))
					logger.debug(I.I_2.I(409579) + exportTimestamp +
				    I.I_2.I(408503) + respondent.getRespondentId() + I.I_2.I(191152) +
				    (rowIndex + 1));

				// Separators go before each row except the first, so the file ends with no
				// trailing separator.
				if (! writeHeaders) {
					writer.write(rowSeparator);
					writer.write(separator);
				}

				StringBuffer rowBuffer = buildRow(respondent, writeHeaders);

				if (rowBuffer != null) {
					// The unescaping covers the whole row, header included, after field values
					// have been escaped, so markup entities in answers and names appear as plain
					// characters.
					String unescapedText = HtmlEntities.unescapeMarkup(
							rowBuffer.toString());
					writer.write(unescapedText);
				}

				++rowIndex;
				writeHeaders = false;
			}

		} catch (PersistenceException e) {
	    // The trace is added and the same exception is rethrown; the finally block still closes
	    // the traverser.
	    e.addMethodCallTrace(I.I_2.I(409627));
			throw e;

		} finally {
			// Release resources
			if (reportLoader != null)
				reportLoader.close();
		}

		logger.debug(I.I_2.I(409666));
	}

	/**
	 * Called directly by exportInternal's finally block, and open to a JVM call as well; it
	 * tolerates a writer that is already closed.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// If closing the writer throws, the temp file delete below is skipped and only a warning
		// is logged.
		try {
			if (report != null)
				report.setProgressActive(4, false);

			if (writer != null)
				writer.close();

			if (tempFile != null)
				tempFile.delete();

		} catch (IOException e) {
			logger.warn(I.I_2.I(409314));
		}

		logger.debug(I.I_2.I(409406));
		System.gc();
	}

	/**
	 * Build a CSV line for the respondent.
	 *
	 * @param respondent
	 * @param writeHeaders
	 * @return respondent line, preceded by the header line if headers
	 * are written
	 */
	private StringBuffer buildRow(Respondent respondent, boolean writeHeaders)
			throws SurveyException
	{
		// Header text and values are collected separately because the header is needed only once,
		// and is then put in front of the value row.
		StringBuffer headerResults = new StringBuffer();
		StringBuffer rowResults = new StringBuffer();

		// Respondent info
		writeRespondentInfo(respondent, rowResults);
		writeInviteeInfo(respondent, rowResults);

		// Collect questions to iterate through
		IntegerList questions = null;

		// Without a report every question from 1 to the survey's question count is exported; with
		// one, only the report's used question numbers are exported, in its order.
		if (report == null) {
			questions = new IntegerList();
			for (int no = 1; no <= survey.getQuestionCount(); ++no)
				questions.add(no);

		}	else
			questions = report.getQuestionNumbersUsed();

		// Write the question items
		int totalQuestions = questions.size();
		Question question = null;
		Response ri = null;
		// The responses array is zero-based while question numbers start at 1, so question 3 reads
		// row[2].
		Response row[] = respondent.getResponses();

		for (int i = 0; i < totalQuestions; ++i) {
			int number = questions.get(i);
			question = survey.getQuestionAt(number);
			ri = row[number - 1];
			// Reset for each question so that, with multipleOn, the question text appears in the
			// first header column of each question rather than only once per file.
			messageWritten = false;

			String questionNo;

			// For surveys with branching mode 3 the question's display number names its columns,
			// falling back to the number when it is null.
			if (survey.getDisplayQuestionNumber() == 3) {
				questionNo = question.getDisplayNo();

				if (questionNo == null)
					questionNo = "" + number;

			} else
				questionNo = "" + number;

			// Add tag columns as needed
			writeTagColumns(writeHeaders, headerResults, rowResults, ri,
					question, headerResults, number);

			// Add question value columns
			switch (question.getQuestionType()) {
			// Each case matches the cast its writer performs: 1 rating, 2 numeric, 3 multiple
			// choice, 4 matrix, 5 dropdown; any other type gets only tag and comment columns.
			case 1:
				writeRatingCell(writeHeaders, rowResults, ri, headerResults,
						question, questionNo);
				break;

			case 2:
				writeNumericCell(writeHeaders, rowResults, ri, headerResults,
						question, questionNo);
				break;

			case 3:
				writeMultipleChoice(writeHeaders, headerResults, rowResults, ri,
						question, questionNo);
				break;

			case 4:
				writeMatrixCells(writeHeaders, headerResults, rowResults, ri,
						question, questionNo);
				break;

			case 5:
				writeDropdownCell(writeHeaders, headerResults, rowResults, ri,
						question, questionNo);
				break;

			default:
				break;
			}
			// The comment column follows the value columns for every type, so it is always the
			// last column of a question when present.
			writeComment(writeHeaders, headerResults, rowResults, ri,
			    question, questionNo);
		} // End for: questions

		// Write header
		if (writeHeaders) {
			// writeHeader adds the fixed respondent and invitee columns first, matching
			// writeRespondentInfo and writeInviteeInfo, which opened rowResults in the same order.
			StringBuffer headerRow = new StringBuffer();
			writeHeader(headerRow);
			headerRow.append(headerResults);
			String separator = "";

			if (useLineSeparator)
				separator = System.getProperty(I.I_2.I(2811));

			// The first returned buffer holds two lines, the header and this respondent's values,
			// joined by the line separator or by nothing.
			rowResults = headerRow.append(separator).append(rowResults);
		}

		return rowResults;
	}

	/**
	 * Adds tag columns, if any.
	 */
	private void writeTagColumns(boolean writeHeaders,
			StringBuffer headerResults, StringBuffer rowResults,
			Response ri,
			Question question, StringBuffer headerBuffer, int number)
	{
		// Every column writer here and below appends quote before each value and before each
		// header name, so quote works as the column separator and the header and value column
		// counts stay equal.
		if (question.getTagFieldCount() == 0)
			return;

		ResponseValue[] items = null;

		// Without a response items stays null, so text tag cells are left empty and flag tag cells
		// get the unset marker.
		if (ri != null)
			items = ri.getTagFieldValues();

		// headerResults is passed in for both buffer parameters, and header text is written
		// through headerBuffer.
		for (int i = 0; i < question.getTagFieldCount(); ++i) {
			QuestionTagField field = question.getTagFieldAt(i);

			// Value
			rowResults.append(quote);

			// Header column
			if (writeHeaders) {
				headerBuffer.append(quote).append(I.I_2.I(333343));
				String user = field.getDataVar();

				// A non-empty data variable name replaces the generated name, and in that case the
				// question text is never added.
				if (! Utilities.isNullOrEmpty(user)) {
					headerBuffer.append(user);

				} else {
					headerBuffer.append(questionPrefix + number + tagSeparator +
							field.getTagString());

					// Message
					if (showMessages && (! messageWritten || ! multipleOn)) {
						String message = Utilities.cleanText(Utilities.removeMarkup(
								question.getQuestionText()));
						headerBuffer.append(
								I.I_2.I(92837) + message);
						messageWritten = true;
					}
				}
				headerBuffer.append(I.I_2.I(333343));
			}

			// Type 2 tag fields are written as one of two fixed markers depending on whether a
			// value was recorded at index i; other types go through writeAnswer.
			if (field.getTagFieldType() == 2) {
				if (items == null || items[i] == null)
					rowResults.append(I.I_2.I(407982));
				else
					rowResults.append(I.I_2.I(407980));

			} else {
				if (items != null)
					writeAnswer(items[i], rowResults);
			}
		}
	}

	/**
	 * Adds a single number cell or multiple choice question, if any.
	 */
	private void writeRatingCell(boolean writeHeaders,
			StringBuffer rowResults, Response ri,
			StringBuffer headerResults, Question question, String questionNo)
	{
		// The casts here and in the other writers rely on buildRow choosing the writer from the
		// question type.
		QuestionRating ratingQuestion = (QuestionRating) question;

		// Value
		rowResults.append(quote);

		// Header column
		if (writeHeaders) {
			headerResults.append(quote).append(I.I_2.I(333343));
			String userDataVar = ratingQuestion.getDataVar();

			if (! Utilities.isNullOrEmpty(userDataVar)) {
				headerResults.append(userDataVar);

			} else {
				headerResults.append(questionPrefix + questionNo);

				// Message
				if (showMessages && (! messageWritten || ! multipleOn)) {
					String message = Utilities.cleanText(Utilities.removeMarkup(
							question.getQuestionText()));
					headerResults.append(
						I.I_2.I(92837) +
						message);
					messageWritten = true;
				}
			}
			headerResults.append(I.I_2.I(333343));
		}

		if (ri != null) {
			RatingResponse ratinganswer = (RatingResponse) ri;

			// Values below -1 leave the cell empty; -1 is kept because it is given the
			// not-applicable label in label mode 1.
			if (ratinganswer.getRatingValue() >= -1) {
				int value = ratinganswer.getRatingValue();
				String options = "" + value;

				// In label mode 1 the rating label is used; the start and end levels get the min
				// or max text added in fixed brackets, and -1 is replaced by the not-applicable
				// label when that label is set. Any other mode writes the number, so a rating of 5
				// becomes 5.
				if (labelMode == 1) {
					options = ratingQuestion.getRatingLabel(value);
					String leftLabel = ratingQuestion.getMinText();
					String rightLabel = ratingQuestion.getMaxText();
					String otherLabel = ratingQuestion.getNALabel();

					if (value == ratingQuestion.getRatingStartLevel() &&
						! Utilities.isNullOrEmpty(leftLabel))
						options = options + I.I_2.I(214635) +
							leftLabel + I.I_2.I(214637);

					if (value == ratingQuestion.getRatingLevel() &&
						! Utilities.isNullOrEmpty(rightLabel))
						options = options + I.I_2.I(214635) +
							rightLabel + I.I_2.I(214637);

					if (value == -1 &&
						! Utilities.isNullOrEmpty(otherLabel))
						options = otherLabel;
				}

				// A label containing the column separator is enclosed in a fixed string; otherwise
				// it is written as is, without escapeField.
				if (options.indexOf(quote) > -1) {
					rowResults.append(I.I_2.I(333343));
					rowResults.append(options);
					rowResults.append(I.I_2.I(333343));

				} else
					rowResults.append(options);
			}
		}
	}

	/**
	 * Adds a number cell, if any.
	 */
	private void writeNumericCell(boolean writeHeaders, StringBuffer rowResults, Response ri,
			StringBuffer headerResults, Question question, String questionNo)
	{
		// Value
		rowResults.append(quote);

		// Header column
		if (writeHeaders) {
			headerResults.append(quote).append(I.I_2.I(333343));
			String userDataVar = ((QuestionNumeric) question).getDataVar();

			if (! Utilities.isNullOrEmpty(userDataVar)) {
				headerResults.append(userDataVar);

			} else {
				headerResults.append(questionPrefix + questionNo);

				// Message
				if (showMessages && (! messageWritten || ! multipleOn)) {
					String message = Utilities.cleanText(Utilities.removeMarkup( question.getQuestionText()));
					headerResults.append(
						I.I_2.I(92837) +
						message);
					messageWritten = true;
				}
			}
			headerResults.append(I.I_2.I(333343));
		}

		// A null response leaves the cell empty after its separator, so the columns stay aligned.
		if (ri != null) {
			ResponseValue value = ((NumericResponse) ri).getValue();
			writeAnswer(value, rowResults);
		}
	}

	/**
	 * Adds a dropdown cell, if any.
	 */
	private void writeDropdownCell(boolean writeHeaders, StringBuffer headerResults,
			StringBuffer rowResults, Response ri, Question question, String questionNo)
	{
		QuestionDropdown dropdownQuestion = (QuestionDropdown) question;
		DropdownResponse dropdownAnswer = (DropdownResponse) ri;

		ArrayList choices = dropdownQuestion.getDropdown().getItems();
		int total = choices.size();
		ArrayList answer = null;

		// selected values are compared with each choice's value text, not with positions in the
		// list.
		if (dropdownAnswer != null)
			answer = dropdownAnswer.getSelectedValues();

		// Compact format
		if (! dropdownQuestion.getDropdown().getMultipleOn()) {
			// Value
			rowResults.append(quote);

			// Header column
			if (writeHeaders) {
				headerResults.append(quote).append(I.I_2.I(333343));
				String userDataVar = null;

				if (choices.size() > 0)
					userDataVar = ((DropdownItem)
							choices.get(0)).getDataVar();

				if (! Utilities.isNullOrEmpty(userDataVar)) {
					headerResults.append(userDataVar);

				} else {
					headerResults.append(questionPrefix).append(questionNo);

					// Message
					if (showMessages && (! messageWritten || ! multipleOn)) {
						String message = Utilities.cleanText(Utilities.removeMarkup(question.getQuestionText()));
						headerResults.append(
							I.I_2.I(92837) +
							message);
						messageWritten = true;
					}
				}
				headerResults.append(I.I_2.I(333343));
			}

			// Compact format writes one cell holding the first choice, in choice order, that
			// matches any selected value; the return ends the method because this cell is the
			// question's last output.
			for (int i = 0; i < choices.size(); ++i) {
				if (answer != null) {
					for (int j = 0; j < answer.size(); ++j) {
						DropdownItem choice = (DropdownItem) choices.get(i);
						String selval = (String) answer.get(j);

						if (choice.getValue().equals(selval)) {
							if (selval.indexOf(quote) > -1) {
								rowResults.append(I.I_2.I(333343));
								rowResults.append(selval);
								rowResults.append(I.I_2.I(333343));
							} else
								rowResults.append(escapeField(selval));

							return;
						}
					}
				}
			}

		// Standard format
		} else {
			// Standard format writes one column per choice, holding the choice value when it was
			// selected and an empty cell otherwise.
			for (int i = 0; i < total; ++i) {
				rowResults.append(quote);
				DropdownItem choice = (DropdownItem) choices.get(i);
				String choiceText = choice.getValue();

				// Header column
				if (writeHeaders) {
					// The choice text is shortened and cleaned by sanitizeValue before it becomes
					// part of the header name.
					String itemValue = sanitizeValue(choiceText);
					headerResults.append(quote).append(I.I_2.I(333343));
					String userDataVar = choice.getDataVar();

					if (! Utilities.isNullOrEmpty(userDataVar)) {
						headerResults.append(userDataVar);

					} else {
						headerResults.append(questionPrefix + questionNo +
								I.I_2.I(389712) + itemValue);

						// Message
						if (showMessages && (! messageWritten || ! multipleOn)) {
							String message = Utilities.cleanText(Utilities.removeMarkup(question.getQuestionText()));
							headerResults.append(
								I.I_2.I(92837) +
								message);
							messageWritten = true;
						}
					}
					headerResults.append(I.I_2.I(333343));
				}

				if (answer == null)
					rowResults.append("");

				else {
					boolean itemPresent = false;

					for (int j = 0; j < answer.size(); ++j) {
						String answerText = (String) answer.get(j);

						if (choice.getValue().equals(answerText)) {
							rowResults.append(answerText);
							itemPresent = true;
						}
					}

					if (! itemPresent)
						rowResults.append("");
				}
			}
		}
	}

	/**
	 * Adds a multiple choice columns.
	 */
	private void writeMultipleChoice(boolean writeHeaders,
			StringBuffer headerResults, StringBuffer rowResults,
			Response ri, Question question, String questionNo)
	{
		QuestionMultiple multipleChoiceQuestion =
				(QuestionMultiple) question;
		MultipleResponse answer = (MultipleResponse) ri;

		int options = multipleChoiceQuestion.getOptionCount();
		boolean flags[] = null;

		// flags is null only when there is no response; below, flags and answer are null or set
		// together because both come from ri.
		if (ri != null)
			flags = answer.getOptionValues();

		// Compact format
		if (! multipleChoiceQuestion.getMultipleOn()) {
			// Value
			rowResults.append(quote);

			// Header column
			if (writeHeaders) {
				headerResults.append(quote).append(I.I_2.I(333343));
				String userDataVar = multipleChoiceQuestion.getOption(0).getDataVar();

				if (! Utilities.isNullOrEmpty(userDataVar)) {
					headerResults.append(userDataVar);

				} else {
					headerResults.append(questionPrefix).append(questionNo);

					// Message
					if (showMessages && (! messageWritten || ! multipleOn)) {
						String message = Utilities.cleanText(Utilities.removeMarkup( question.getQuestionText()));
						headerResults.append(
							I.I_2.I(92837) +
							message);
						messageWritten = true;
					}
				}
				headerResults.append(I.I_2.I(333343));
			}

			// Every checked option is appended to the single compact cell; an option with blank
			// text falls back to its 1-based number, so a blank third option writes 3.
			for (int j = 0; j < options; ++j) {
				if (flags != null && flags[j]) {
					String text = multipleChoiceQuestion.getOption(j).getText();

					switch (labelMode) {
					case 1:
						// The last option gets cleanOptionText because it is also the option that
						// may carry the extra text field read below.
						if (j == options - 1)
							text = Utilities.cleanOptionText(text);

						if (text == null || text.trim().length() <= 0)
							rowResults.append("" + (j + 1));
						else if (text.indexOf(quote) > -1) {
							rowResults.append(I.I_2.I(333343));
							rowResults.append(text);
							rowResults.append(I.I_2.I(333343));
						} else
							rowResults.append(text);
						break;

					case 2:
						rowResults.append("" + (j + 1));
						break;
					}
				}
			}

		// Standard format
		} else {
			// Standard format writes one column per option holding one of two fixed markers for
			// checked and unchecked.
			for (int j = 0; j < options; ++j) {
				// Value
				rowResults.append(quote);

				// Header column
				if (writeHeaders) {
					headerResults.append(quote).append(I.I_2.I(333343));
					QuestionMultipleOption qmo = multipleChoiceQuestion.getOption(j);
					String userDataVar = qmo.getDataVar();

					if (! Utilities.isNullOrEmpty(userDataVar)) {
						headerResults.append(userDataVar);

					} else {
						String itemValue = questionPrefix + questionNo;

						switch (labelMode) {
						case 1:
							String optionText = qmo.getText();

							if (j == options - 1)
								optionText = Utilities.cleanOptionText(optionText);

							if (! Utilities.isNullOrEmpty(optionText)) {
								optionText = sanitizeValue(optionText);
								itemValue = itemValue + optionText;
							}
							break;

						case 2:
							itemValue = itemValue + optionPrefix + (j + 1);
							break;
						}
						headerResults.append(itemValue);

						// Message
						if (showMessages && (! messageWritten || ! multipleOn)) {
							String message = Utilities.cleanText(Utilities.removeMarkup( question.getQuestionText()));
							headerResults.append(I.I_2.I(92837) + message);
							messageWritten = true;
						}
					}
					headerResults.append(I.I_2.I(333343));
				}

				if (flags != null && flags[j])
					rowResults.append(I.I_2.I(407980));
				else
					rowResults.append(I.I_2.I(407982));
			}
		}

		// Other... - field
		if (! includeText)
			return;

		// The extra text column exists only when text is included and the last option has a field;
		// it is appended even in compact format.
		QuestionMultipleOption qmo =
				multipleChoiceQuestion.getOption(multipleChoiceQuestion.getOptionCount() - 1);

		if (! qmo.getHasField())
			return;

		// Value
		rowResults.append(quote);

		// Header column
		if (writeHeaders) {
			headerResults.append(quote).append(I.I_2.I(333343));
			String userDataVar = multipleChoiceQuestion.getExtraText();

			if (! Utilities.isNullOrEmpty(userDataVar)) {
				headerResults.append(userDataVar);

			} else {
				String itemValue = questionPrefix + questionNo;

				switch (labelMode) {
				case 1:
					qmo = multipleChoiceQuestion.getOption(
							multipleChoiceQuestion.getOptionCount() - 1);
					String optionText = qmo.getText();
					optionText = Utilities.cleanOptionText(optionText);
					optionText = sanitizeValue(optionText);
					itemValue = itemValue + optionText + otherSuffix;
					break;

				case 2:
					// In label mode 2 the name uses the option count, the 1-based number of the
					// last option: questionPrefix, questionNo, optionPrefix, 4 and otherSuffix for
					// a four-option question.
					itemValue = itemValue + optionPrefix +
							multipleChoiceQuestion.getOptionCount() + otherSuffix;
					break;
				}
				headerResults.append(itemValue);

				// Message
				if (showMessages && (! messageWritten || ! multipleOn)) {
					String message = Utilities.cleanText(Utilities.removeMarkup(question.getQuestionText()));
					headerResults.append(I.I_2.I(92837)
					    + message);
					messageWritten = true;
				}
			}
			headerResults.append(I.I_2.I(333343));
		}

		if (answer == null)
			return;

		// The other value is read at the index of the last option; flags is non-null here because
		// answer is.
		ResponseValue value = answer.getOtherValue(flags.length - 1);

		if (value != null && ! value.isEmpty())
			writeAnswer(value, rowResults);
	}

	/**
	 * Adds a matrix cell columns.
	 */
	private void writeMatrixCells(boolean writeHeaders, StringBuffer headerResults,
			StringBuffer rowResults, Response ri, Question question, String questionNo)
	{
		MatrixResponse matrixAnswer = (MatrixResponse) ri;
		QuestionMatrix matrix = (QuestionMatrix) question;

		// Answered cells, if the matrix has been answered
		ResponseValue[][] valueCells = null;

		// An empty matrix answer is treated like no answer, so all cells get empty or unset
		// values.
		if (matrixAnswer != null && ! matrixAnswer.isEmpty())
			valueCells = matrixAnswer.getCellValues();
		QuestionMatrixCell[][] matrixCells = matrix.getCells();
		// Groups already written; a group spanning several cells is written once, at the first of
		// its cells met in the scan.
		ArrayList done = new ArrayList();

		// x runs outer, so columns appear in the file column by column: every y of matrixCells for
		// one x before the next x.
		for (int x = 0; x < matrixCells[0].length; ++x) {
			for (int y = 0; y < matrixCells.length; ++y) {
				QuestionMatrixCell cell = matrixCells[y][x];

				if (cell == null)
					continue;

				// Cell types 1 and 8 produce no column here or in writeGroupCells.
				if (cell.getType() == 1 ||
						cell.getType() == 8) {
					continue;
				}
				QuestionMatrixGroup group = matrix.getGroupAt(y, x);

				if (group != null) {
					if (! done.contains(group)) {
						writeMatrixGroup(writeHeaders, headerResults, rowResults,
							matrix, valueCells, matrixCells, group, question, questionNo);
						done.add(group);
					}

				} else {
					// Value
					rowResults.append(quote);

					// Header column
					if (writeHeaders) {
						headerResults.append(quote).append(I.I_2.I(333343));
						String userDataVar = cell.getDataVar();

						if (! Utilities.isNullOrEmpty(userDataVar)) {
							headerResults.append(userDataVar);

						} else {
							// Header positions are 1-based: the cell at x 0 and y 1 is named with
							// rowTag 1 and columnTag 2.
							headerResults.append(questionPrefix + questionNo +
									rowTag + (x + 1) + columnTag + (y + 1));

							// Message
							if (showMessages && (! messageWritten || ! multipleOn)) {
								String message = Utilities.cleanText(Utilities.removeMarkup( question.getQuestionText()));
								headerResults.append(
									I.I_2.I(92837) +
									message);
								messageWritten = true;
							}
						}
						headerResults.append(I.I_2.I(333343));
					}

					// Type 3 cells write a marker; others write their value through writeAnswer,
					// or stay empty without an answer.
					if (cell.getType() == 3) {
						if (valueCells == null || valueCells[y][x] == null)
							rowResults.append(I.I_2.I(407982));
						else
							rowResults.append(I.I_2.I(407980));

					} else {
						if (valueCells != null)
							writeAnswer(valueCells[y][x], rowResults);
					}
				}
			}
		}
	}

	/**
	 * Writes matrix cell group, if any.
	 */
	private void writeMatrixGroup(boolean writeHeaders, StringBuffer headerResults,
			StringBuffer rowResults,
			QuestionMatrix matrix, ResponseValue valueCells[][],
			QuestionMatrixCell cells[][], QuestionMatrixGroup group,
			Question question, String questionNo)
	{
		// Group types 1 and 2 are written the same way; any type other than 1 to 5 writes no
		// columns for the group.
		switch (group.getGroupType()) {
		case 1:
			writeGroupRows(writeHeaders, headerResults, rowResults,
					matrix, valueCells, cells, group, question, questionNo);
			break;

		case 2:
			writeGroupRows(writeHeaders, headerResults, rowResults,
					matrix, valueCells, cells, group, question, questionNo);
			break;

		case 3:
			writeGroupTotals(writeHeaders, headerResults, rowResults,
					matrix, valueCells, cells, group, question, questionNo);
			break;

		case 4:
			writeGroupSingles(writeHeaders, headerResults, rowResults,
					matrix, valueCells, cells, group, question, questionNo);
			break;

		case 5:
			writeGroupCells(writeHeaders, headerResults, rowResults,
					matrix, valueCells, cells, group, question, questionNo);
			break;
		}
	}

	/**
	 * Writes row group output.
	 */
	private void writeGroupRows(boolean writeHeaders, StringBuffer headerResults,
			StringBuffer rowResults, QuestionMatrix matrix, ResponseValue[][] valueCells,
			QuestionMatrixCell[][] cells, QuestionMatrixGroup group, Question question,
			String questionNo)
	{
		String name = group.getGroupName();
		name = sanitizeValue(name);
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();
		String rowNames = group.getDataVar();
		String rowNames2[] = null;

		// The group's data variable holds one header name per row of the group, split by a fixed
		// pattern; missing or empty entries fall back to generated names.
		if (rowNames != null)
			rowNames2 = rowNames.split(I.I_2.I(86589));

		// One column per group row, holding the 1-based position of the answered cell within that
		// row, or empty.
		for (int y = starty; y <= endy; ++y) {
			String value = "";
			int valueNo = 1;

			for (int x = startx; x <= endx; ++x) {
				QuestionMatrixCell cell = cells[x][y];

				if (cell != null) {
					// Cells of other types are only looked at in the last column
					if (cell.getType() != 4 &&
							cell.getType() != 3) {
						// Cells that are neither type 4 nor type 3 are looked at only in the last
						// column, where value is first cleared.
						if (x != endx)
							continue;
						value = "";
					}

					// The first answered cell sets the value, and setting x to endx ends the scan
					// of this row.
					if (valueCells != null && valueCells[x][y] != null) {
						value = "" + valueNo;
						x = endx;
					}

					// Only non-null cells count: a row with three type 4 cells whose second is
					// answered gives 2.
					if (x < endx)
						valueNo++;
				}
			}

			// Columns
			if (writeHeaders) {
				headerResults.append(quote).append(I.I_2.I(333343));
				String userDataVar = null;
				int index = y - starty;

				// index is the row offset inside the group, so the group's third row uses the
				// third name from the data variable.
				if (rowNames2 != null && index < rowNames2.length)
					userDataVar = rowNames2[index];

				if (! Utilities.isNullOrEmpty(userDataVar)) {
					headerResults.append(userDataVar);

				} else {
					headerResults.append(questionPrefix + questionNo + name +
							rowTag + (index + 1));

					// Message
					if (showMessages && (! messageWritten || ! multipleOn)) {
						String message = Utilities.cleanText(Utilities.removeMarkup(
								question.getQuestionText()));
						headerResults.append(
							I.I_2.I(92837) +
							message);
						messageWritten = true;
					}
				}
				headerResults.append(I.I_2.I(333343));
			}

			// Value
			rowResults.append(quote).append(value);
		}
	}

	/**
	 * Writes total column output.
	 */
	private void writeGroupTotals(boolean writeHeaders, StringBuffer headerResults,
			StringBuffer rowResults, QuestionMatrix matrix, ResponseValue[][] valueCells,
			QuestionMatrixCell[][] cells, QuestionMatrixGroup group, Question question,
			String questionNo)
	{
		String name = group.getGroupName();
		name = sanitizeValue(name);
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();
		String value = "";
		int count = 0;

		// Get the first checked single in group
		outer:
		for (int y = starty; y <= endy; ++y) {
			// One column for the whole group: the position of the first answered type 4 cell,
			// counted row by row from 1, or empty when none is answered.
			for (int x = startx; x <= endx; ++x) {
				QuestionMatrixCell cell = cells[x][y];

				if (cell != null && cell.getType() == 4) {
					count++;

					if (valueCells != null && valueCells[x][y] != null) {
						value = "" + count;
						break outer;
					}
				}
			}
		}

		// Columns
		if (writeHeaders) {
			headerResults.append(quote).append(I.I_2.I(333343));
			String userDataVar = group.getDataVar();

			if (! Utilities.isNullOrEmpty(userDataVar)) {
				headerResults.append(userDataVar);

			} else {
				headerResults.append(questionPrefix + questionNo + name);

				// Message
				if (showMessages && (! messageWritten || ! multipleOn)) {
					String message = Utilities.cleanText(Utilities.removeMarkup( question.getQuestionText()));
					headerResults.append(
						I.I_2.I(92837) +
						message);
					messageWritten = true;
				}
			}
			headerResults.append(I.I_2.I(333343));
		}

		// Value
		rowResults.append(quote).append(value);
	}

	/**
	 * Writes single checkboxes.
	 */
	private void writeGroupSingles(boolean writeHeaders, StringBuffer headerResults,
			StringBuffer rowResults, QuestionMatrix matrix,
			ResponseValue[][] valueCells, QuestionMatrixCell[][] cells,
			QuestionMatrixGroup group, Question question, String questionNo)
	{
		String name = group.getGroupName();
		name = sanitizeValue(name);
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();

		for (int y = starty; y <= endy; ++y) {
			for (int x = startx; x <= endx; ++x) {
				QuestionMatrixCell cell = cells[x][y];

				// Only type 3 cells get a column here, each holding the checked or unchecked
				// marker; header positions are relative to the group's top-left corner.
				if (cell != null &&
						cell.getType() == 3) {
					// Value
					rowResults.append(quote);

					// Header column
					if (writeHeaders) {
						headerResults.append(quote).append(I.I_2.I(333343));
						String userDataVar = cell.getDataVar();

						if (! Utilities.isNullOrEmpty(userDataVar)) {
							headerResults.append(userDataVar);

						} else {
							headerResults.append(questionPrefix + questionNo + name +
								rowTag + (y - starty + 1) + columnTag + (x - startx + 1));

							// Message
							if (showMessages && (! messageWritten || ! multipleOn)) {
								String message = Utilities.cleanText(Utilities.removeMarkup(question.getQuestionText()));
								headerResults.append(
									I.I_2.I(92837) +
									message);
								messageWritten = true;
							}
						}
						headerResults.append(I.I_2.I(333343));
					}
					if (valueCells != null && valueCells[x][y] != null)
						rowResults.append(I.I_2.I(407980));
					else
						rowResults.append(I.I_2.I(407982));
				}
			}
		}
	}

	/**
	 * Writes the values of the cells in a cell group.
	 */
	private void writeGroupCells(boolean writeHeaders, StringBuffer headerResults,
			StringBuffer rowResults, QuestionMatrix matrix, ResponseValue[][] valueCells,
			QuestionMatrixCell[][] cells, QuestionMatrixGroup group, Question question,
			String questionNo)
	{
		String name = group.getGroupName();
		name = sanitizeValue(name);
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();

		for (int y = starty; y <= endy; ++y) {
			for (int x = startx; x <= endx; ++x) {
				QuestionMatrixCell cell = cells[x][y];

				// Every other non-null cell gets a column; type 3 cells write a marker and the
				// rest their answer value.
				if (cell == null || cell.getType() == 1 ||
						cell.getType() == 8)
					continue;

				// Value
				rowResults.append(quote);

				// Header column
				if (writeHeaders) {
					headerResults.append(quote).append(I.I_2.I(333343));
					String userDataVar = cell.getDataVar();

					if (! Utilities.isNullOrEmpty(userDataVar)) {
						headerResults.append(userDataVar);

					} else {
						headerResults.append(questionPrefix + questionNo + name +
								rowTag + (y - starty + 1) + columnTag + (x - startx + 1));

						// Message
						if (showMessages && (! messageWritten || ! multipleOn)) {
							String message = Utilities.cleanText(Utilities.removeMarkup(
									question.getQuestionText()));
							headerResults.append(
								I.I_2.I(92837) +
								message);
							messageWritten = true;
						}
					}
					headerResults.append(I.I_2.I(333343));
				}

				if (cell.getType() == 3)
					if (valueCells == null || valueCells[x][y] == null)
						rowResults.append(I.I_2.I(407982));
					else
						rowResults.append(I.I_2.I(407980));

				else
					if (valueCells != null)
						writeAnswer(valueCells[x][y], rowResults);
			}
		}
	}

	/**
	 * Adds an comment columns, if any.
	 */
	private void writeComment(boolean writeHeaders, StringBuffer headerResults,
			StringBuffer rowResults, Response ri, Question question,
			String questionNo)
	{
		// Both checks come before any column is appended, so a question without free text adds
		// nothing to either buffer.
		if (! includeText)
			return;

		if (! question.isFreeTextOn())
			return;

		// Header column
		if (writeHeaders) {
			headerResults.append(quote).append(I.I_2.I(333343));
			String comment = question.getFreeTextDataVar();

			if (! Utilities.isNullOrEmpty(comment)) {
				headerResults.append(comment);

			} else {
				headerResults.append(questionPrefix + questionNo + valueTag);

				// Message
				if (showMessages && (! messageWritten || ! multipleOn)) {
					String message = Utilities.cleanText(Utilities.removeMarkup( question.getQuestionText()));
					headerResults.append(
						I.I_2.I(92837) +
						message);
					messageWritten = true;
				}
			}
			headerResults.append(I.I_2.I(333343));
		}

		// Value
		rowResults.append(quote);

		// The separator is already written, so a missing response leaves an empty comment cell.
		if (ri == null)
			return;

		ResponseValue value = ri.getFreeTextValue();

		if (value != null && ! value.isEmpty())
			writeAnswer(value, rowResults);
	}

	/**
	 * Appends a line to the header.
	 */
	private void writeHeader(StringBuffer headerRow)
	{
		// No separator before the first heading; every later column, here and in the question
		// writers, starts with quote.
		headerRow.append(headerRespondentId).append(quote);
		headerRow.append(headerStartDate).append(quote);
		headerRow.append(headerCompletedDate).append(quote);
		headerRow.append(headerToken);

		// Attribute names are escaped with escapeField because they come from data rather than
		// from settings.
		if (respondentAttributesIncluded) {
			for (int i = 0; i < respondentAttributesToIncludeInExport.size();
					++i) {
				headerRow.append(quote);
				headerRow.append(escapeField((String)
				    respondentAttributesToIncludeInExport.get(i)));
			}
		}

		if (inviteeIdIncluded)
			headerRow.append(quote).append(headerInviteeId);

	  if (inviteeEmailIncluded)
	  	headerRow.append(quote).append(headerInviteeEmail);

	  if (inviteeNameIncluded)
	  	headerRow.append(quote).append(headerInviteeName);
	}

	/**
	 * Writes the answer value to the line.
	 */
	private void writeAnswer(ResponseValue value, StringBuffer line)
	{
		// A null value writes nothing, leaving the cell empty after its separator.
		if (value == null)
			return;

		int answerType = value.getType();

		switch (answerType) {
		case 1:
			if (includeText) {
				String text = value.getTextValue();

				// Null or empty text writes nothing at all, not even the wrapping characters.
				if (text == null || text.equals(""))
					break;

				text = new String(text);
				String wrapChars = this.wrapChars;
				String wrapEscape = this.wrapEscape;
				line.append(wrapChars);

				// wrapChars and wrapEscape are used below as regular expressions in replaceAll.
				// These checks rewrite local copies of them for a fixed set of values.
				if (wrapChars.equals(I.I_2.I(318638)) ||
						wrapChars.equals(I.I_2.I(3205)) ||
						wrapChars.equals(I.I_2.I(398987)) ||
						wrapChars.equals(I.I_2.I(214635)) ||
						wrapChars.equals(I.I_2.I(214637)) ||
						wrapChars.equals(I.I_2.I(186231)) ||
						wrapChars.equals(I.I_2.I(409312)))
					wrapChars = I.I_2.I(3197) + wrapChars;

				else if (wrapChars.equals(I.I_2.I(3197)))
					wrapChars = I.I_2.I(403327);

				if (wrapEscape.equals(I.I_2.I(318638)) ||
						wrapEscape.equals(I.I_2.I(3205)) ||
						wrapEscape.equals(I.I_2.I(398987)) ||
						wrapEscape.equals(I.I_2.I(214635)) ||
						wrapEscape.equals(I.I_2.I(214637)) ||
						wrapEscape.equals(I.I_2.I(186231)) ||
						wrapEscape.equals(I.I_2.I(409312)))
								wrapEscape = I.I_2.I(3197) + wrapEscape;
				else if (wrapEscape.equals(I.I_2.I(3197)))
					wrapEscape = I.I_2.I(403327);

				// A fixed pattern is replaced in the text before any wrap character inside it is
				// escaped.
				text = text.replaceAll(I.I_2.I(407617), I.I_2.I(405107));
				text = text.replaceAll(wrapChars, wrapEscape);
				// The closing wrap uses the field value, not the local copy that was adjusted for
				// matching.
				line.append(text).append(this.wrapChars);
			}
			break;

		case 2:
			// Long.MIN_VALUE marks a missing number and is left out of the cell.
			if (value.getLongValue() > Long.MIN_VALUE)
				line.append(value.getLongValue());
			break;

		case 3:
			// Double.MIN_VALUE is the smallest positive double, and only that exact value is left
			// out.
			if (value.getDoubleValue() != Double.MIN_VALUE)
				line.append(value.getDoubleValue());
			break;
		}
	}

	/**
	 * Gets the start date, last replied and completed
	 */
	private void writeRespondentInfo(Respondent respondent, StringBuffer line)
	{
		// Columns go in the same order as writeHeader: respondent id, start date, completed date,
		// language code, then the attributes.
		line.append(respondent.getRespondentId()).append(quote);

		String startDate = dateTimeFormat.format(
				new java.util.Date(respondent.getEntryDate()));

		String completeTime = dateTimeFormat.format(
		        new java.util.Date(respondent.getCompletedDate()));

		line.append(startDate).append(quote);

		// A completed date of 0 leaves the cell empty; the formatted value above is then not used.
		if (respondent.getCompletedDate() != 0)
			line.append(completeTime);

		String token = respondent.getLanguageCode();

		if (token == null)
			token = "";

		line.append(quote).append(token);

		// Each attribute key gets a column; a key missing from the respondent's map leaves the
		// cell empty.
		if (respondentAttributesIncluded) {
			HashMap attributes = respondent.getAttributes();

			for (int i = 0; i < respondentAttributesToIncludeInExport.size(); ++i) {
				line.append(quote);
				String value = (String) attributes.get(
						(String) respondentAttributesToIncludeInExport.get(i));

				if (value != null)
					line.append(escapeField(value));
			}
		}
	}

	/**
	 * Writes nothing unless at least one invitee flag is set, so the column count matches
	 * writeHeader.
	 */
	private void writeInviteeInfo(Respondent respondent, StringBuffer line)
			throws SurveyException
	{
		if (inviteeIdIncluded || inviteeEmailIncluded || inviteeNameIncluded) {
			String inviteeId = "";
			String inviteeName = "";
			String inviteeEmail = "";

			long iid = respondent.getInviteeId();
			// Respondents without a positive invitee id get empty invitee cells and no invitation
			// lookup.
			if (iid > 0) {
				Invitee invitee = InvitationRecord.loadInvitation(iid);
				inviteeId = "" + iid;
				inviteeName = "" + invitee.getInviteeEmail();
				inviteeEmail = invitee.getInviteeName() == null ? "" : invitee.getInviteeName();
			}

			// Whatever the local names, the column under inviteeEmailIncluded receives
			// getInviteeEmail() and the one under inviteeNameIncluded receives getInviteeName(),
			// in the order writeHeader uses.
			if (inviteeIdIncluded) {
				line.append(quote).append(inviteeId);
			}

      if (inviteeEmailIncluded) {
      	line.append(quote).append(inviteeName);
      }

      if (inviteeNameIncluded) {
      	line.append(quote).append(inviteeEmail);
      }
		}
	}

	/**
	 * Opens a writer to the temporary csv file.
	 *
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	private void openWriter()
			throws FileNotFoundException, UnsupportedEncodingException
	{
		logger.debug(I.I_2.I(409207) + charsetName);

		FileOutputStream output = new FileOutputStream(tempFile);
		// The writer wraps the stream without buffering its own, and closing it also closes the
		// file stream.
		writer = new OutputStreamWriter(output, charsetName);
	}

	/**
	 * Prepares the temp csv file and zip file.
	 */
	private void prepareTempFiles() throws IOException
	{
		logger.debug(I.I_2.I(409014));

		// The temp file path is the zip path cut at the first occurrence of a fixed string, with a
		// fixed suffix added; a path without that string makes substring(0, -1) throw.
		baseDirPath = zipFile.getAbsolutePath();
		baseDirPath = baseDirPath.substring(0,
				baseDirPath.indexOf(I.I_2.I(205331)));
		baseDirPath = baseDirPath + I.I_2.I(205224);
		tempFile = new File(baseDirPath);
		// Replaced by its absolute form so the later zip call uses the same full path as the temp
		// file.
		zipFile = new File(zipFile.getAbsolutePath());

		FileManager.prepareFile(tempFile);
		FileManager.prepareFile(zipFile);

		logger.debug(I.I_2.I(409095));
	}

	private void loadRespondentAttributes()
	{
		// A non-empty list set by setRespondentAttributes is kept; a null or empty one is replaced
		// by every attribute name found for the survey and report.
		if (respondentAttributesToIncludeInExport != null &&
				0 < respondentAttributesToIncludeInExport.size())
			return;

		RespondentDB loader = new RespondentDB();

		try {
			respondentAttributesToIncludeInExport =
					loader.getRespondentAttributeNames(survey, report);
		} catch (PersistenceException e) {
			logger.debug(I.I_2.I(408886) +
					Utilities.getStackTraceAsString(e));
			// On a lookup failure no attribute columns are written, while the export itself
			// carries on.
			respondentAttributesToIncludeInExport = new ArrayList();
		}
	}

	/**
	 * Returns the respondent attribute keys prepared for export.
	 */
	public ArrayList getRespondentAttributes()
	{
		// Returns the field itself, which is null before any list is set or loaded.
		return respondentAttributesToIncludeInExport;
	}

	/**
	 * Sets the respondent attrbute keys prepared for export. There is no need
	 * to call this method, unless some specific keys need to be exported,
	 * as the default is to export all keys.
	 */
	public void setRespondentAttributes(ArrayList respondentAttributes)
	{
		respondentAttributesToIncludeInExport = respondentAttributes;
	}

	/**
	 * Whether to include respondent attributes in the export.
	 */
	public void setRespondentAttributesIncluded(boolean respondentAttributesIncluded)
	{
		this.respondentAttributesIncluded = respondentAttributesIncluded;
	}

	/**
	 * Whether to include invitee id in the export.
	 */
	public void setInviteeIdIncluded(boolean inviteeIdIncluded)
	{
		this.inviteeIdIncluded = inviteeIdIncluded;
	}

	/**
	 * Whether to include invitee email in the export.
	 */
	public void setInviteeEmailIncluded(boolean inviteeEmailIncluded)
	{
		this.inviteeEmailIncluded = inviteeEmailIncluded;
	}

	/**
	 * Whether to include invitee name in the export.
	 */
	public void setInviteeNameIncluded(boolean inviteeNameIncluded)
	{
		this.inviteeNameIncluded = inviteeNameIncluded;
	}

	// ########################################################################
	//
	// # Interface (end)
	//
	// ########################################################################

	// ########################################################################
	//
	// # Utilities (begin)
	//
	// ########################################################################

	/**
	 * Loads properties. Order: user / report overrides default. Do not
	 * access default properties anywhere else in this class.
	 */
	private void loadSettings()
	{
  	// Without a report, settings come from a default report for the system user's language.
  	Report initProperties = report;

  	if (initProperties == null) {
  		String language = SystemGlobals.getSystemUser().getPreferences().getLanguage();
  		initProperties = ReportManager.createDefaultReportTemplate(language);
  	}

  	// A missing language is filled from the survey's language code; if the survey cannot be loaded
  	// the error is logged and the settings are read anyway.
  	if (initProperties != null && initProperties.getLanguage() == null) {
  		try {
				SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
				initProperties.setLanguage(survey.getLanguageCode());

			} catch (PersistenceException e) {
				logger.error(I.I_2.I(408801));
			}
	  }

    // Each flag and string below is overwritten on every call; the parameters constructor
    // therefore sets its invitee and attribute flags again afterwards.
    respondentAttributesIncluded = Utilities.isTrue( initProperties.getOption(I.I_2.I(334298)));
    inviteeIdIncluded = Utilities.isTrue( initProperties.getOption(I.I_2.I(334318)));
    inviteeEmailIncluded = Utilities.isTrue( initProperties.getOption(I.I_2.I(334338)));
    inviteeNameIncluded = Utilities.isTrue( initProperties.getOption(I.I_2.I(334361)));

    charsetName = initProperties.getOption(I.I_2.I(333185));
    quote = initProperties.getOption(I.I_2.I(333197));
    rowSeparator = initProperties.getOption(I.I_2.I(333216));
    useLineSeparator = Utilities.isTrue( initProperties.getOption(I.I_2.I(333239)));
    escapedQuote = initProperties.getOption(I.I_2.I(333265));
    escapedRowSeparator = initProperties.getOption(I.I_2.I(333288));
    includeText = Utilities.isTrue( initProperties.getOption(I.I_2.I(333309)));
    wrapChars = initProperties.getOption(I.I_2.I(333325));
    wrapEscape = initProperties.getOption(I.I_2.I(333345));
    headerRespondentId = initProperties.getOption(I.I_2.I(333372));
    headerStartDate = initProperties.getOption(I.I_2.I(333395));
    headerCompletedDate = initProperties.getOption(I.I_2.I(333415));
    headerToken = initProperties.getOption(I.I_2.I(333439));
    headerInviteeId = initProperties.getOption(I.I_2.I(333462));
    headerInviteeEmail = initProperties.getOption(I.I_2.I(333482));
    headerInviteeName = initProperties.getOption(I.I_2.I(333505));

    questionPrefix = initProperties.getOption(I.I_2.I(333527));
    showMessages = Utilities.isTrue(initProperties.getOption(I.I_2.I(333546)));
    multipleOn = Utilities.isTrue(initProperties.getOption(I.I_2.I(333572)));
    tagSeparator = initProperties.getOption(I.I_2.I(333600));
    optionPrefix = initProperties.getOption(I.I_2.I(333617));
    otherSuffix = initProperties.getOption(I.I_2.I(333634));
    rowTag = initProperties.getOption(I.I_2.I(333650));
    columnTag = initProperties.getOption(I.I_2.I(333664));
    valueTag = initProperties.getOption(I.I_2.I(333678));

    // Integer.parseInt throws NumberFormatException for a missing or non-numeric option, so the
    // defaults 1 and 25 remain in those cases.
    labelMode = 1;

    try {
    	labelMode = Integer.parseInt(initProperties.getOption(I.I_2.I(333697)));

    } catch (NumberFormatException e) {}
    maxLabelLength = 25;

    try {
    	maxLabelLength = Integer.parseInt(initProperties.getOption(I.I_2.I(333718)));

    } catch (NumberFormatException e) {}
	}

	/**
	 * Escapes forbidden tokens from the value.
	 */
	private String escapeField(String value)
	{
		// quote and rowSeparator and their replacements are taken as literal text. An empty
		// one replaces nothing.
		if (quote.length() > 0)
			value = value.replace(quote, escapedQuote);
		// For example, with quote ";" and escapedQuote "," the value "a;b" becomes "a,b".
		return rowSeparator.length() > 0 ? value.replace(rowSeparator, escapedRowSeparator) : value;
	}

	/**
	 * Escapes symbols from the value, so it can be used in column headers,
	 * and cuts it to the maximum label length.
	 */
	private String sanitizeValue(String value)
	{
		// After escaping, two fixed patterns are removed before the length cut, so the cut applies
		// to the cleaned text.
		value = escapeField(value).replaceAll(I.I_2.I(405107), "").replaceAll(I.I_2.I(151478), "");

		// A 40-character name with maxLabelLength 25 keeps its first 25 characters.
		if (value.length() > maxLabelLength)
			value = value.substring(0, maxLabelLength);
		return value;
	}

	/**
	 * Runs the export in a background thread.
	 */
	private class ExportThread extends Thread
	{
		/**
		 * The callback gets callBack after a successful run; on failure exportInternal has already
		 * called callBackOnError.
		 */
		private CallBack callback;

		private ExportThread(CallBack callback)
		{
			// As a daemon thread it does not keep the JVM alive; it runs at the lowest priority.
			setDaemon(true);
			setPriority(MIN_PRIORITY);
			this.callback = callback;
		}

		@Override
		public void run()
		{
			try {
				exportInternal(callback);

				// Call back publisher
				if (callback != null) {
					try {
						callback.callBack();

					} catch (Exception e) {
						logger.error(I.I_2.I(410063) +
					    surveyId + I.I_2.I(409984) +
					    Utilities.getStackTraceAsString(e));
					}
				}

			} catch (Throwable e) {
				// Failures stop here and are only logged, because no caller waits on this thread.
				logger.error(I.I_2.I(410210) +
			    surveyId + I.I_2.I(409984) +
			    Utilities.getStackTraceAsString(e));
			}
		}

	}

	// # Utilities (end)
}
