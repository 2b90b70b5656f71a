/*
 * Writes a report's respondents to an SPSS system file, then zips that file into the given zip
 * file. The constructor reads the report options, and export loads the survey and runs runExport
 * on a ReportTaskThread or in the calling thread. runExport traverses the respondents twice. The
 * first pass declares every variable while building the first included respondent, records string
 * widths and counts rows, and then the dictionary is written; the second pass collects and writes
 * the values. Each add*Columns method serves both passes: it declares variables only when isFirst
 * and isFirstRow hold, and stores values only when isFirst is false. finalize closes the writer
 * and deletes the .sav file.
 */
package com.bridalix.survey.business.report;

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
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.business.report.spss.MissingValues;
import com.bridalix.survey.business.report.spss.SpssWriter;
import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.RespondentTraverser;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.RespondentsExportedEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.view.util.HtmlEntities;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Exports respondent data to SPSS system file (.sav) format.
 */
public class ReportSpssExport {

	/**
	 * Log of this class.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.ReportSpssExport");

	/**
	 * Predefined numeric value.
	 */
	private static final String ONE = "1";
	/**
	 * Predefined numeric value.
	 */
	private static final String ZERO = "0";
	/**
	 * Variable name.
	 */
	private static final String RESPONDENT_ID_VAR = "Rid";
	/**
	 * Variable name.
	 */
	private static final String SDATE_VAR = "Sdate";
	/**
	 * Variable name.
	 */
	private static final String CDATE_VAR = "Cdate";
	/**
	 * Variable name.
	 */
	private static final String LCODE_VAR = "Lcode";
	/**
	 * Variable name.
	 */
	private static final String VID_VAR = "Vid";
	/**
	 * Variable name.
	 */
	private static final String VEMAIL_VAR = "Vemail";
	/**
	 * Variable name.
	 */
	private static final String VNAME_VAR = "Vname";
	/**
	 * Variable name prefix.
	 */
	private static final String ATTRIBUTE_PREFIX = "A";
	/**
	 * Variable name prefix.
	 */
	private static final String QUESTION_PREFIX = "Q";
	/**
	 * Variable name infix.
	 */
	private static final String INTEXT_PREFIX = "I";
	/**
	 * Variable name infix.
	 */
	private static final String TEXT_PREFIX = "T";
	/**
	 * Variable name infix.
	 */
	private static final String OTHER_PREFIX = "O";
	/**
	 * Maximum progress before output files are finished written and zipped.
	 */
	private static final int PROGRESS_MAX = 99;

	/**
	 * Report configuration.
	 */
	private Report report;
	/**
	 * Current survey.
	 */
	private SurveyProxy survey;
	/**
	 * User defined attribute names. Used if <code>includeAttributes==true</code>.
	 */
	private java.util.ArrayList attributeNames;
	/**
	 * Creation timestamp used in the log messages of this export.
	 */
	private String timestamp;
	/**
	 * Absolute path of the SPSS file exported to.
	 */
	private String spssPath;
	/**
	 * SPSS file.
	 */
	private File spssFile;
	/**
	 * ZIP file.
	 */
	private File zipFile;
	/**
	 * SPSS writer.
	 */
	private SpssWriter spssWriter;
	/**
	 * Holds SPSS variable names, and relates them to the original data variable names or report data source names.
	 * Uses variable name strings as keys and data variable name strings values.
	 */
	private HashMap variableDataVars;
	/**
	 * Value labels. Determines the mapping between values and labels for specific SPSS variables.
	 */
	private HashMap valueLabels;
	/**
	 * SPSS variable name as key and string representation of its length as value.
	 */
	private HashMap longStringWidths;
	/**
	 * Largest byte width seen for each string variable during the first pass, keyed by SPSS
	 * variable name with an Integer value. recordWidth fills it, and runExport passes it to
	 * updateStringVarLengths before the dictionary is written.
	 */
	private HashMap maxWidths;
	/**
	 * The final number of respondents in the report data.
	 */
	private int respondentCount = 0;
	/**
	 * The date format used.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Whether to include user-defined attribute values.
	 */
	private boolean includeAttributes;
	/**
	 * Whether to include missing question data.
	 */
	private boolean includeMissing;
	/**
	 * These flags are read in loadSettings, and each one independently decides whether
	 * addInviteeColumns declares and fills the Vid, Vemail or Vname variable.
	 */
	private boolean includeInviteeId;
	private boolean includeInviteeEmail;
	private boolean includeInviteeName;
	/**
	 * Character encoding.
	 */
	private String encoding;
	/**
	 * Whether to include text responses.
	 */
	private boolean includeTexts;
	/**
	 * The generic heading for respondent id.
	 */
	private String headingRespondentId;
	/**
	 * The generic heading for start date.
	 */
	private String headingStartDate;
	/**
	 * The generic heading for completed date.
	 */
	private String headingCompletedDate;
	/**
	 * The generic heading for language code.
	 */
	private String headingLanguageCode;
	/**
	 * Heading option values that become the unquoted data var strings of the Vid, Vemail and Vname
	 * variables.
	 */
	private String headingInviteeId;
	private String headingInviteeEmail;
	private String headingInviteeName;
	/**
	 * The generic heading for an unnamed question.
	 */
	private String headingQuestion;
	/**
	 * The generic heading for in-text elements.
	 */
	private String headingInText;
	/**
	 * The generic heading for an unnamed question option.
	 */
	private String headingOption;
	/**
	 * The generic heading for the "Other(?)" option.
	 */
	private String headingOther;
	/**
	 * The generic heading for rows in a matrix question.
	 */
	private String headingRow;
	/**
	 * The generic heading for columns in a matrix question.
	 */
	private String headingCol;
	/**
	 * The generic heading for the free text response of a question option.
	 */
	private String headingFreeText;
	/**
	 * Presentation format for rating and multiple selection questions.
	 */
	private int multChoiceColType;

	/**
	 * Construct an export data manager for the specified report and file.
	 */
	public ReportSpssExport(Report report, File zipFile) {

		this.report = report;
		this.zipFile = zipFile;

		// The report's date format object gets a pattern of two-digit year, month, day, hour,
		// minute, second and millisecond joined by underscores. The formatted creation time only
		// tags this export's log messages.
		dateFormat = report.getDateFormat();
		dateFormat.applyPattern("yy_MM_dd_Hm_sS");
		java.util.Date today = new java.util.Date(TimeUtil.getLongTime());
		timestamp = dateFormat.format(today);

		// loadSettings must run before any export because buildRow and the column methods read the
		// flags, headings and encoding it sets. A null encoding would make every
		// getBytes(encoding) call fail.
		loadSettings();
	}

	/**
	 * Exports the data to SPSS.
	 * <p>
	 * If <code>background</code> set <code>false</code>, the data is exported in the current thread. Otherwise, a new thread is
	 * started.
	 */
	protected void export(boolean background) {

		long surveyId = report.getSurveyId();
		// The survey is loaded before any thread starts, so runExport finds it set whether it runs
		// on the task thread or here.
		survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);

		if (background) {
			ReportTaskThread task = new ReportTaskThread(this);
			log.info("Starting SPSS data export for report '" + report.getName() + "' (id: " + report.getReportId() + "), survey '" + survey.getSurveyName()
					+ "' (id: " + report.getSurveyId() + ")");
			task.start();
		}
		else runExport();
	}

	/**
	 * Runs the export.
	 */
	final void runExport() {

		try {
			log.debug("ReportSpssExport.ExportThread.run() (" + timestamp + ") has started: Survey " + survey.getSurveyName() + "("
					+ survey.getSurveyId() + ")");

			// A stop request seen here returns before any file exists. The finally block still
			// calls finalize, which then finds spssWriter and spssFile null and closes or deletes
			// nothing.
			if (SystemGlobals.isAllThreadsStopped()) {
				log.info("ReportSpssExport.ExportThread (" + timestamp + ") will be stopped (global thread stop), Survey "
						+ survey.getSurveyName() + "(" + survey.getSurveyId() + "):\n\r");
				return;
			}

			// prepareOutputFiles must come first, because prepareOutputWriter opens the SpssWriter
			// on spssFile, which prepareOutputFiles derives from the zip path.
			prepareOutputFiles();
			prepareOutputWriter();

			log.debug("ReportSpssExport.ExportThread.run(): Start writing the export file");

			// Attribute names are loaded once, before the first buildRow, because
			// addRespondentColumns iterates attributeNames both when declaring the A variables and
			// when reading each respondent's values. A database failure leaves an empty list, so
			// no attribute variables appear.
			if (includeAttributes) {
				loadAttributeNames();
			}

			// firstRowDone switches the traversal from counting to writing. isFirstRow stays true
			// only until the first respondent passing the completion filter has been built, so
			// variables are declared once. writeCount limits the second pass to the number of rows
			// counted in the first.
			boolean firstRowDone = false;
			boolean isFirstRow = true;
			int writeCount = 0;
			// The export consists of two passes: the first time respondentCount
			// and the value widths are recorded;
			// then the real writing takes place.
			for (int pass = 1; pass <= 2; pass++) {
				// A fresh traverser for each pass restarts iteration at the first respondent. The
				// data bean's total count is the divisor for progress even though incomplete
				// respondents may be skipped.
				RespondentTraverser traverser = new RespondentTraverser(survey, report);
				long totalRespondentCount = report.getDataBean().getTotalRespondentCount();
				int respondentIndex = 0;
				while (traverser.next()) {

					if (SystemGlobals.isAllThreadsStopped()) {
						log.info("ReportSpssExport.ExportThread (" + timestamp + ") will be stopped (global thread stop), Survey "
								+ survey.getSurveyName() + "(" + survey.getSurveyId() + "):\n\r");
						return;
					}

					// Progress is scaled to 0..99 and halved, so the first pass reports up to
					// about 49.5 and the second pass adds 50. For example, index 200 of 400 gives
					// 49.5, reported as 24.75 in pass one and 74.75 in pass two. Values of 2 or
					// less are not reported.
					double progress = ((double) respondentIndex / (double) totalRespondentCount) * PROGRESS_MAX;
					if (!firstRowDone) { // Count respondents (1. pass)
						if (progress > 2) report.setProgress(6, progress / 2);
					}
					else { // Write (2. pass)
						if (progress > 2) report.setProgress(6, (progress / 2) + 50);
					}

					Respondent respondent = traverser.getRespondent();

					// Stops at the end of the data, or when all counted respondents are written.
					if (respondent == null || (firstRowDone && writeCount <= 0)) break;

					// Respondents with a completed date of 0 are skipped unless the report
					// includes incomplete ones. Applying the same test in both passes keeps
					// counted and written rows in step, and skipped respondents still advance
					// respondentIndex, so progress stays proportional.
					if (report.getIncludeIncomplete() || respondent.getCompletedDate() != 0) {

						if (firstRowDone && log.isDebugEnabled()) {
							if (respondentIndex == 0 || (respondentIndex + 1) % 25 == 0)
								log.debug("ReportSpssExport.ExportThread.run(): (" + timestamp + ") get data for respondent ("
										+ respondent.getRespondentId() + ") " + (respondentIndex + 1));
						}

						// Adds the variable definitions and the row values.
						ArrayList rowObjects = buildRow(respondent, !firstRowDone, isFirstRow);

						// buildRow always returns its list, so every included respondent is
						// counted in pass one and written in pass two while writeCount lasts. In
						// pass one the list holds only the respondent id, because addValue stores
						// nothing then.
						if (rowObjects != null) {

							if (!firstRowDone) {
								respondentCount++;
							}
							else {
								// The row's values must arrive in the same order as the variables
								// declared in pass one, so each column method appends one value
								// per declared variable in declaration order.
								spssWriter.writeSelectedCases(rowObjects);
								writeCount--;
							}
						}

						respondentIndex++;

						if (isFirstRow) isFirstRow = false;
					}
					else respondentIndex++;
				}
				// After the first pass all variables, widths, value labels and the case count are
				// known, so the dictionary parts are handed to the writer here before
				// writeDictionary. The second pass can only start afterwards, because cases follow
				// the dictionary in an SPSS system file.
				if (!firstRowDone) {
					StringBuffer sBuffer = new StringBuffer();
					// The fixed descriptive text is stored as the file's document note; the first
					// two pieces carry trailing spaces.
					sBuffer.append("This SPSS data file is generated by Opinio, a professional online survey        ");
					sBuffer.append("product produced by AcmeSoftware, Inc. For detailed information, please         ");
					sBuffer.append("refer to the following website: http://www.surveysoft.example/product/");
					spssWriter.addDocumentNote(sBuffer.toString());
					// maxWidths from the first pass is passed on, so the string lengths declared
					// as 8 or 5 can be updated from the widths actually seen.
					spssWriter.updateStringVarLengths(maxWidths);
					spssWriter.addValueLabels(valueLabels);
					spssWriter.addFileInformation();
					spssWriter.addVariableLabels(variableDataVars);
					// Set missing value if strings are longer than 32767.
					spssWriter.addMissingValues(longStringWidths);
					// The case count is the number of included respondents counted in pass one,
					// not the data bean's total.
					spssWriter.setCaseCount(respondentCount);
					spssWriter.writeDictionary();

					// writeCount starts at the counted number and drops by one per written row.
					// Respondents appearing between the passes therefore cannot produce more cases
					// than the header announces.
					writeCount = respondentCount;
					firstRowDone = true;
				}
				traverser.close();
			}
			log.debug("ReportSpssExport.ExportThread.run(): Writing to SPSS system file done. Start zipping file.");

			// All content written. Can safely zip the sav-file.
			FileManager.zipFile(zipFile.getAbsolutePath(), spssFile.getAbsolutePath(), spssFile.getName());

			// Sends messages to activity listeners
			ReportDataBean dataBean = report.getDataBean();
			// The event reports the data bean's count, total or completed depending on the
			// include-incomplete setting, rather than respondentCount.
			long respondents = report.getIncludeIncomplete() ? dataBean.getTotalRespondentCount() : dataBean.getCompletedRespondentCount();

			RespondentsExportedEvent event = new RespondentsExportedEvent(null);
			event.setSurveyId(survey.getSurveyId());
			event.setRespondentCount(respondents);
			EventBusManager.instance().send(event, 4, 20);
		}
		catch (Throwable t) {
			// Any failure is logged here and not rethrown, including a zip path without ".zip" or
			// an unknown encoding, so export itself gives callers no error.
			log.error("ReportSpssExport.ExportThread.run(), Survey " + survey.getSurveyName() + "(" + survey.getSurveyId() + "):\n\r" + Utilities.getStackTraceAsString(t));
		}
		finally {
			try {
				// finalize is called directly, so the writer is closed and the .sav file removed
				// after success, failure and stop alike.
				finalize();
			}
			catch (Throwable t) {
				log.error("ReportSpssExport.ExportThread.run(): could not finalize thread: \n" + Utilities.getStackTraceAsString(t));
			}
		}
	}

	/**
	 * Finalizes the export. Closes streams to avoid file locks and deletes the intermediate SPSS file.
	 */
	@Override
	protected void finalize() {

		// Marks the report task as no longer active.
		if (report != null) report.setProgressActive(6, false);

		// Both null checks let finalize run after an early stop, when neither the writer nor the
		// file has been created.
		if (this.spssWriter != null) {
			spssWriter.close();
		}

		// delete the sav file
		if (this.spssFile != null) {
			// The .sav file is intermediate: after a successful run its content is already inside
			// the zip.
			spssFile.delete();
		}

		// Garbage collect very large report export data.
		log.debug("ReportSpssExport.ExportThread.finalize(): start garbage collection");
		System.gc();
	}

	/**
	 * Writes data answered by a respondent to an SPSS data record (row).
	 */
	private java.util.ArrayList buildRow(Respondent respondent, boolean isFirst, boolean isFirstRow) throws UnsupportedEncodingException {

		// Columns are appended in a fixed order: respondent columns, invitee columns, then for
		// each used question its in-text fields, its type-specific columns and its free text
		// column. Pass one declares variables in the same order, which keeps values aligned with
		// variables.
		java.util.ArrayList record = new java.util.ArrayList();

		// Add respondent specific columns
		addRespondentColumns(respondent, record, isFirst, isFirstRow);
		addInviteeColumns(respondent, record, isFirst, isFirstRow);

		IntegerList questionNumbers = report.getQuestionNumbersUsed();
		int count2 = questionNumbers.size();
		Response[] responses = respondent.getResponses();
		for (int n = 0; n < count2; n++) {

			// Prepare questions
			int number = questionNumbers.get(n);
			Question question = survey.getQuestionAt(number);
			// Responses are indexed from zero while question numbers start at one, so question 3
			// reads responses[2]. A null response makes the column methods write empty or zero
			// cells.
			Response response = responses[number - 1];

			// Value for fieldQuestion fields
			addFieldColumns(isFirst, isFirstRow, record, response, question, number);
			// Question types not listed here add no type-specific columns, only in-text and free
			// text ones.
			switch (question.getQuestionType()) {
				case Question.QUESTION_RATING:
					addRatingColumns(isFirst, isFirstRow, record, response, question, number);
					break;
				case Question.QUESTION_NUMERIC:
					addScaleColumns(isFirst, isFirstRow, record, response, question, number);
					break;
				case Question.QUESTION_DROPDOWN:
					addMultiSelectColumns(isFirst, isFirstRow, record, response, question, number);
					break;
				case Question.QUESTION_MULTIPLE:
					addChoiceColumns(isFirst, isFirstRow, record, response, question, number);
					break;
				case Question.QUESTION_MATRIX:
					addMatrixColumns(isFirst, isFirstRow, record, response, question, number);
					break;
				default:
				// No value.
			}
			// Value of inlined question field of type freetext.
			addFreeTextColumns(isFirst, isFirstRow, record, response, question, number);

		}
		return record;
	}

	private java.util.ArrayList addFieldColumns(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, Response response, Question question,
			int questionNumber) throws UnsupportedEncodingException {

		int tagFieldCount = question.getTagFieldCount();
		if (tagFieldCount == 0) return record;

		ResponseValue[] responseValues = null;
		// answers[i] belongs to tag field i, so the answer array is read by field position.
		if (response != null) responseValues = response.getAnswers();

		for (int i = 0; i < tagFieldCount; i++) {

			QuestionTagField tagField = question.getTagFieldAt(i);
			String tagString = tagField.getTagString();
			int fieldType = tagField.getTagFieldType();
			String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, INTEXT_PREFIX, i + 1);
			// A null name means the numbers no longer fit in a name, and the remaining fields are
			// skipped. The same happens in both passes.
			if (spssVarName == null) break;

			if (isFirst && isFirstRow) {
				// The data var is wrapped in double quotes. Without a user-set data var it joins
				// the question heading, the question number, the in-text heading and the tag
				// string; for example, headings "Q" and "IT" with question 4 and tag "age" give
				// Q4ITage in quotes.
				String dataVarPrefix = "\"";
				String tagFieldDataVar = tagField.getDataVar();
				String dataVar;
				if (!Utilities.isNullOrEmpty(tagFieldDataVar)) dataVar = dataVarPrefix + tagFieldDataVar;
				else dataVar = dataVarPrefix + headingQuestion + questionNumber + headingInText + tagString;
				dataVar = dataVar + "\"";
				variableDataVars.put(spssVarName, dataVar);
				String label = questionLabel(question) + " (In-text element: " + tagString + ")";
				// Types 1 and 3 become string variables, and type 2 a string variable with
				// checked/not checked labels for 1 and 0. Type 4 becomes a numeric variable with
				// explicit format arguments and type 5 a default numeric one; other types get no
				// variable.
				switch (fieldType) {
					case 1:
					case 3:
						spssWriter.addSimpleStringVariable(spssVarName, label, 8, null);
						break;
					case 2:
						spssWriter.addSimpleStringVariable(spssVarName, label, 8, null);
						HashMap map = new HashMap();
						map.put(String.valueOf(1), "checked");
						map.put(String.valueOf(0), "not checked");
						valueLabels.put(spssVarName, map);
						break;
					case 4:
						spssWriter.addNumericVariable(spssVarName, label, 5, 8, 0, null, 3, 0, 1);
						break;
					case 5:
						spssWriter.addDefaultNumericVariable(spssVarName, label, 5, null);
						break;
					default:
				}
			}

			if (fieldType == 2) {
				if (responseValues != null && responseValues[i] != null) addValue(record, ONE, isFirst);
				else addValue(record, ZERO, isFirst);
			}
			else {
				if (responseValues == null) {
					addEmptyValue(record, fieldType, isFirst);
				}
				else if (responseValues[i] != null) {
					// Only text answers (value type 1) report a byte width, which feeds this
					// variable's maximum string width.
					int charSize = addAnswerValue(responseValues[i], record, isFirst);
					if (responseValues[i].getType() == 1) recordWidth(spssVarName, charSize, isFirst);
				}
				else {
					addEmptyValue(record, fieldType, isFirst);
				}

			}
		}
		return record;
	}

	/**
	 * Types 1, 3, 4 and 5 receive an empty string; any other type appends nothing.
	 */
	private void addEmptyValue(java.util.ArrayList record, int responseType, boolean isFirst) {
		switch (responseType) {
			case 1:
			case 3:
				addValue(record, "", isFirst);
				break;
			case 4:
			case 5:
				addValue(record, "", isFirst);
				break;
			default:
		}
	}

	/**
	 * Each rating question gets one variable with the short name, e.g. "Q005" for question 5. With
	 * column type 2 it is numeric, with value labels for every level; otherwise it is a string
	 * holding the level label.
	 */
	private java.util.ArrayList addRatingColumns(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, Response response, Question question,
			int questionNumber) throws UnsupportedEncodingException {

		String spssVarName = buildShortVarName(QUESTION_PREFIX, questionNumber);
		if (spssVarName == null) return record;
		QuestionRating questionRating = (QuestionRating) question;

		if (isFirst && isFirstRow) {
			String dataVarPrefix = "\"";
			String questionDataVar = questionRating.getDataVar();
			String dataVar;
			if (!Utilities.isNullOrEmpty(questionDataVar)) dataVar = dataVarPrefix + questionDataVar;
			else dataVar = dataVarPrefix + headingQuestion + questionNumber;
			dataVar = dataVar + "\"";
			variableDataVars.put(spssVarName, dataVar);

			String minText = questionRating.getMinText();
			String maxText = questionRating.getMaxText();
			String na = questionRating.getNALabel();
			// In numeric presentation each level from the start level to the top level maps to its
			// label. The start and top labels get the min and max texts appended in parentheses,
			// and -1 maps to the not-applicable label when one exists. For levels 1 to 5 with min
			// text "poor", level 1 gets its label followed by "(poor)".
			if (multChoiceColType == 2) {

				HashMap optionMap = new HashMap();
				if (na != null) optionMap.put(String.valueOf(-1), na);
				for (int i = questionRating.getRatingStartLevel(); i <= questionRating.getRatingLevel(); i++) {
					String label = questionRating.getRatingLabel(i);
					if (i == questionRating.getRatingStartLevel()) {
						if (!Utilities.isNullOrEmpty(minText)) label = label + "(" + minText + ")";
					}
					if (i == questionRating.getRatingLevel()) {
						if (!Utilities.isNullOrEmpty(maxText)) label = label + "(" + maxText + ")";
					}
					optionMap.put(String.valueOf(i), label);
				}
				if (optionMap.size() > 0) valueLabels.put(spssVarName, optionMap);
			}
			String varLabel = questionLabel(questionRating);
			// The MissingValues built from 0.0 is passed only to the numeric variant; the string
			// variant gets none.
			MissingValues mv = new MissingValues(0.0);
			if (multChoiceColType == 2) spssWriter.addNumericVariable(spssVarName, varLabel, 5, 8, 0, mv, 2, 0, 1);
			else spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
		}

		if (response != null) {

			RatingResponse ratingResponse = (RatingResponse) response;
			// Rating values below -1 give an empty cell, while -1 is kept and written as the
			// not-applicable value.
			if (ratingResponse.getRatingValue() >= -1) {

				int ratingValue = ratingResponse.getRatingValue();
				String value = ratingValue + "";
				// In string presentation the cell holds the same decorated label used for the
				// numeric value labels, or the not-applicable label for -1 when one is set.
				// Numeric presentation writes the level number itself, e.g. "4".
				if (multChoiceColType == 1) {
					value = questionRating.getRatingLabel(ratingValue);
					String minText = questionRating.getMinText();
					String maxText = questionRating.getMaxText();
					String naString = questionRating.getNALabel();
					if (ratingValue == questionRating.getRatingStartLevel()) {
						if (!Utilities.isNullOrEmpty(minText)) value = value + "(" + minText + ")";
					}
					if (ratingValue == questionRating.getRatingLevel()) {
						if (!Utilities.isNullOrEmpty(maxText)) value = value + "(" + maxText + ")";
					}
					if (ratingValue == -1) {
						if (!Utilities.isNullOrEmpty(naString)) value = naString;
					}
				}

				// Add rating value
				addValue(record, value, isFirst);
				// The recorded width is the byte length in the export encoding, not the character
				// count, since SPSS string widths are measured in bytes.
				int valueLength = value.getBytes(encoding).length;
				// Record width
				recordWidth(spssVarName, valueLength, isFirst);
			}
			else addValue(record, "", isFirst);

		}
		else addValue(record, "", isFirst);

		return record;
	}

	/**
	 * Numeric questions map to one short-named variable: integer questions get an explicit numeric
	 * format and others the default one. The value goes through addAnswerValue, so a long answer 7
	 * is written as "7.0".
	 */
	private java.util.ArrayList addScaleColumns(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, Response response, Question question,
			int questionNumber) throws UnsupportedEncodingException {

		String spssVarName = buildShortVarName(QUESTION_PREFIX, questionNumber);
		if (spssVarName == null) return record;

		if (isFirst && isFirstRow) {

			String dataVarPrefix = "\"";
			String questionDataVar = ((QuestionNumeric) question).getDataVar();
			String dataVar;
			if (!Utilities.isNullOrEmpty(questionDataVar)) dataVar = dataVarPrefix + questionDataVar;
			else dataVar = dataVarPrefix + headingQuestion + questionNumber;
			dataVar = dataVar + "\"";
			variableDataVars.put(spssVarName, dataVar);

			QuestionNumeric numericQuestion = (QuestionNumeric) question;
			String label = questionLabel(numericQuestion);
			if (numericQuestion.isIntegerType()) spssWriter.addNumericVariable(spssVarName, label, 5, 8, 0, null, 3, 0, 1);
			else spssWriter.addDefaultNumericVariable(spssVarName, label, 5, null);
		}

		if (response != null) {

			NumericResponse ratingResponse = (NumericResponse) response;
			// A response without a numeric value, like a missing response, yields an empty cell.
			if (ratingResponse.getNumericValue() != null) addAnswerValue(ratingResponse.getNumericValue(), record, isFirst);
			else addValue(record, "", isFirst);
		}
		else addValue(record, "", isFirst);

		return record;
	}

	private java.util.ArrayList addMultiSelectColumns(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, Response response, Question question,
			int questionNumber) throws UnsupportedEncodingException {

		// Dropdown questions produce either one variable for a single-select list or one 1/0
		// variable per item for a multi-select list.
		QuestionDropdown questionDropdown = (QuestionDropdown) question;
		DropdownResponse dropdownResponse = (DropdownResponse) response;

		java.util.ArrayList optionList = questionDropdown.getDropdown().getItems();
		java.util.ArrayList valueList = null;
		if (dropdownResponse != null) valueList = dropdownResponse.getSelectedValues();

		if (!questionDropdown.getDropdown().getMultipleOn()) {

			String spssVarName = buildShortVarName(QUESTION_PREFIX, questionNumber);
			if (spssVarName == null) return record;

			if (isFirst && isFirstRow) {

				String dataVarPrefix = "\"";
				String dataVar = null;
				// In single-select mode the variable's data var comes from the first item only.
				if (optionList.size() > 0) dataVar = ((DropdownItem) optionList.get(0)).getDataVar();
				// o Uses non-default user set data var prefix
				// o Falls back on system default data var prefix
				String spssDataVar;
				if (!Utilities.isNullOrEmpty(dataVar)) spssDataVar = dataVarPrefix + dataVar;
				else spssDataVar = dataVarPrefix + headingQuestion + questionNumber;
				spssDataVar = spssDataVar + "\"";
				variableDataVars.put(spssVarName, spssDataVar);

				// Same label for all options
				String label = questionLabel(questionDropdown);
				spssWriter.addSimpleStringVariable(spssVarName, label, 8, null);
				// With column type 2 the value labels map each 1-based item position to the item
				// value; for example, a third item "Blue" gives 3 labelled "Blue".
				if (multChoiceColType == 2) {

					HashMap optionMap = new HashMap();
					for (int i = 0; i < optionList.size(); i++) {
						DropdownItem item = (DropdownItem) optionList.get(i);
						if (item != null && item.getValue() != null) {
							optionMap.put(String.valueOf(i + 1), item.getValue());
						}
					}
					if (optionMap.size() > 0) valueLabels.put(spssVarName, optionMap);
				}
			}

			// Items are scanned in list order against every selected value. With column type 1 or
			// 2 the first matching item ends the method, writing the value itself (type 1) or its
			// 1-based position (type 2), so one cell is appended. A null selection list appends an
			// empty cell at the first item and returns; with no items or no match, the empty cell
			// comes after the loop.
			for (int o = 0; o < optionList.size(); o++) { // FOR EACH OPTION IN DROPDOWN:
				String option = ((DropdownItem) optionList.get(o)).getValue();

				if (valueList == null) {
					// No option selected. Insert default empty value.
					addValue(record, "", isFirst);
					return record;
				}

				for (int j = 0; j < valueList.size(); j++) {

					String value = (String) valueList.get(j);
					if (option.equals(value)) {
						String optionSpssValue;

						switch (multChoiceColType) {
							case 1:
								optionSpssValue = value; // assigned value (not visible option text)
								addValue(record, optionSpssValue, isFirst);
								// We need the selected value length.
								int valueLength = value.getBytes(encoding).length;
								// Record width
								recordWidth(spssVarName, valueLength, isFirst);
								return record;
							case 2:
								optionSpssValue = String.valueOf(o + 1);
								addValue(record, optionSpssValue, isFirst);
								return record;
							default:
								break;
						}
					}
				}
			}
			// No option was selected. Cell value left blank.
			addValue(record, "", isFirst);
		}
		else {
			for (int o = 0; o < optionList.size(); o++) {

				DropdownItem item = (DropdownItem) optionList.get(o);
				String option = item.getValue();

				// In multi-select mode each item gets a variable named without infix from its
				// 1-based index; for example, question 3, item 10 gives "Q003a".
				String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, "", o + 1);
				if (spssVarName == null) return record;

				if (isFirst && isFirstRow) {

					// The item value becomes a name fragment only while declaring in the first
					// pass, when addValue stores nothing. In the second pass the raw item value is
					// compared with the selected values.
					option = toVarNamePart(option);
					String dataVarPrefix = "\"";
					String dataVar = item.getDataVar();
					// o Uses non-default user set data var prefix
					// o Falls back on system default data var prefix
					String spssDataVar;
					if (!Utilities.isNullOrEmpty(dataVar)) spssDataVar = dataVarPrefix + dataVar;
					else spssDataVar = dataVarPrefix + headingQuestion + questionNumber;
					spssDataVar = spssDataVar + "\"";
					String varLabel;
					HashMap optionMap = new HashMap();

					// Type 1 appends the name fragment to the data var and labels 1/0 as
					// selected/not selected. Type 2 uses the option heading and index instead and
					// puts the item value into the value labels.
					switch (multChoiceColType) {
						case 1:
							spssDataVar = spssDataVar + option;
							varLabel = questionLabel(questionDropdown) + " " + option;
							optionMap.put(String.valueOf(1), "selected");
							optionMap.put(String.valueOf(0), "not selected");
							break;
						case 2:
							spssDataVar = spssDataVar + headingOption + String.valueOf(o + 1);
							varLabel = questionLabel(questionDropdown) + " (" + String.valueOf(o + 1) + ")";
							optionMap.put(String.valueOf(1), "selected (" + option + ")");
							optionMap.put(String.valueOf(0), "not selected (" + option + ")");
							break;
						default:
							varLabel = "";
					}
					variableDataVars.put(spssVarName, spssDataVar);
					spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
					valueLabels.put(spssVarName, optionMap);
				}

				// No selection list writes an empty string rather than 0, so an unanswered
				// question differs from unticked items in the output.
				if (valueList == null) addValue(record, "", isFirst);
				else {
					boolean match = false;

					for (int j = 0; j < valueList.size(); j++) {

						String value = (String) valueList.get(j);
						if (option.equals(value)) {
							addValue(record, ONE, isFirst);
							match = true;
						}
					}
					if (!match) addValue(record, ZERO, isFirst);
				}
			}
		}
		return record;
	}

	private java.util.ArrayList addChoiceColumns(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, Response response, Question question,
			int questionNumber) throws UnsupportedEncodingException {

		// Multiple-choice questions mirror the dropdown layout: one variable for single-answer
		// questions and one 1/0 variable per option otherwise. An extra string variable is added
		// when the last option has a text field.
		QuestionMultiple multipleChoiceQuestion = (QuestionMultiple) question;
		MultipleResponse multipleResponse = (MultipleResponse) response;

		int questionOptionCount = multipleChoiceQuestion.getOptionCount();
		boolean[] optionValues = null;
		if (response != null) optionValues = multipleResponse.getOptionValues();

		if (!multipleChoiceQuestion.getMultipleOn()) {

			String spssVarName = buildShortVarName(QUESTION_PREFIX, questionNumber);
			if (spssVarName == null) return record;

			if (isFirst && isFirstRow) {

				String dataVarPrefix = "\"";
				String dataVar = multipleChoiceQuestion.getOption(0).getDataVar();
				// o Uses non-default user set data var prefix
				// o Falls back on system default data var prefix
				String spssDataVar;
				if (!Utilities.isNullOrEmpty(dataVar)) spssDataVar = dataVarPrefix + dataVar;
				else spssDataVar = dataVarPrefix + headingQuestion + questionNumber;
				spssDataVar = spssDataVar + "\"";
				variableDataVars.put(spssVarName, spssDataVar);

				// Same label for all options
				String label = questionLabel(multipleChoiceQuestion);
				spssWriter.addSimpleStringVariable(spssVarName, label, 8, null);
				if (multChoiceColType == 2) {

					HashMap optionMap = new HashMap();
					for (int i = 0; i < questionOptionCount; i++) {
						String text = multipleChoiceQuestion.getOption(i).getText();
						// Only the last option's text goes through Utilities.cleanOptionText. All
						// option texts then lose "&nbsp;" entities and HTML tags before becoming
						// value labels, e.g. "<b>Yes</b>&nbsp;" becomes "Yes".
						if (i == questionOptionCount - 1) {
							text = Utilities.cleanOptionText(text);
						}
						if (text != null) {
							text = text.replaceAll("&nbsp;", "");
							text = text.replaceAll("<[^<>]+>", "");
							optionMap.put(String.valueOf(i + 1), text);
						}
					}
					if (optionMap.size() > 0) valueLabels.put(spssVarName, optionMap);
				}
			}

			boolean optionSelected = false;
			for (int i = 0; i < questionOptionCount; i++) {

				// Each selected option appends a value. In type 1 this is the cleaned text with
				// its byte length recorded, falling back to the 1-based number when the text is
				// null; in type 2 it is the number. optionSelected makes an unanswered question
				// still yield one empty cell.
				if (optionValues != null && optionValues[i] == true) {

					String optionText = multipleChoiceQuestion.getOption(i).getText();
					if (i == questionOptionCount - 1) {
						optionText = Utilities.cleanOptionText(optionText);
					}
					String optionSpssValue;
					if (optionText != null) {
						optionText = optionText.replaceAll("&nbsp;", "");
						optionText = optionText.replaceAll("<[^<>]+>", "");
					}
					switch (multChoiceColType) {
						case 1:
							// String value
							if (optionText != null) {
								optionSpssValue = optionText;
								addValue(record, optionSpssValue, isFirst);
								// We need the selected value length.
								int valueLength = optionSpssValue.getBytes(encoding).length;
								recordWidth(spssVarName, valueLength, isFirst);
							}
							else {
								// Default numeric value
								optionSpssValue = String.valueOf(i + 1);
								addValue(record, optionSpssValue, isFirst);
							}
							break;
						case 2:
							optionSpssValue = String.valueOf(i + 1);
							addValue(record, optionSpssValue, isFirst);
							break;
						default:
							break;
					}
					optionSelected = true;
				}
			}
			if (!optionSelected) {
				// No selected option. Insert default empty value
				addValue(record, "", isFirst);
			}
		}
		else {
			// In multi-answer mode each option's variable is written as 1 when optionValues marks
			// it selected and 0 otherwise, including when there is no response.
			for (int i = 0; i < questionOptionCount; i++) {

				String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, "", i + 1);
				if (spssVarName == null) return record;

				if (isFirst && isFirstRow) {

					String dataVarPrefix = "\"";
					QuestionMultipleOption option = multipleChoiceQuestion.getOption(i);
					String dataVar = option.getDataVar();
					// o Uses non-default user set data var prefix
					// o Falls back on system default data var prefix
					String spssDataVar;
					if (!Utilities.isNullOrEmpty(dataVar)) spssDataVar = dataVarPrefix + dataVar;
					else spssDataVar = dataVarPrefix + headingQuestion + questionNumber;
					spssDataVar = spssDataVar + "\"";

					String optionLabel = option.getText();
					if (i == questionOptionCount - 1) {
						optionLabel = Utilities.cleanOptionText(optionLabel);
					}
					String optionText = toVarNamePart(optionLabel);
					String varLabel;
					HashMap optionMap = new HashMap();

					switch (multChoiceColType) {
						case 1:
							spssDataVar = spssDataVar + optionText;
							varLabel = questionLabel(multipleChoiceQuestion) + "(" + optionText + ")";
							optionMap.put(String.valueOf(1), "selected");
							optionMap.put(String.valueOf(0), "not selected");
							break;
						case 2:
							spssDataVar = spssDataVar + headingOption + String.valueOf(i + 1);
							varLabel = questionLabel(multipleChoiceQuestion) + "(" + String.valueOf(i + 1) + ")";
							optionMap.put(String.valueOf(1), "selected (" + optionText + ")");
							optionMap.put(String.valueOf(0), "not selected (" + optionText + ")");
							break;
						default:
							varLabel = "";
							break;
					}
					variableDataVars.put(spssVarName, spssDataVar);
					spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
					valueLabels.put(spssVarName, optionMap);
				}

				if (optionValues != null && optionValues[i] == true) addValue(record, ONE, isFirst);
				else addValue(record, ZERO, isFirst);
			}
		}

		// The last option decides whether an "Other" text variable follows. It is named with the O
		// infix and index 1, e.g. "Q007O1" for question 7.
		QuestionMultipleOption lastOption = multipleChoiceQuestion.getOption(questionOptionCount - 1);
		// If the "Other" choice is used
		if (lastOption.getHasField()) {

			String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, OTHER_PREFIX, 1);
			if (spssVarName == null) return record;

			if (isFirst && isFirstRow) {

				String dataVarPrefix = "\"";
				String dataVar = multipleChoiceQuestion.getExtraText();
				// o Uses non-default user set data var prefix
				// o Falls back on system default data var prefix
				String spssDataVar;
				if (!Utilities.isNullOrEmpty(dataVar)) spssDataVar = dataVarPrefix + dataVar;
				else spssDataVar = dataVarPrefix + headingQuestion + questionNumber;
				spssDataVar = spssDataVar + "\"";

				// The label starts as "_Other_" plus, in type 1, the last option's cleaned text as
				// a name fragment, or in type 2 the option heading and the option count. The same
				// string is appended to the data var, then wrapped in parentheses after the
				// question label.
				String varLabel = "_Other_";
				switch (multChoiceColType) {
					case 1:
						varLabel = varLabel + multipleChoiceQuestion.getOption(multipleChoiceQuestion.getOptionCount() - 1).getText();
						varLabel = Utilities.cleanOptionText(varLabel);
						varLabel = toVarNamePart(varLabel);
						spssDataVar = spssDataVar + varLabel;
						break;
					case 2:
						varLabel = varLabel + headingOption + String.valueOf(questionOptionCount);
						spssDataVar = spssDataVar + varLabel;
						break;
					default:
						varLabel = "_Other_";
						break;
				}
				varLabel = questionLabel(multipleChoiceQuestion) + "(" + varLabel + ")";
				spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
				variableDataVars.put(spssVarName, spssDataVar);
			}

			// An other(?) option exists
			if (response != null && includeTexts) {
				ResponseValue otherValue = multipleResponse.getOptionTextValue(optionValues.length - 1);
				if (otherValue != null && !otherValue.isEmpty()) {
					int valueSize = addAnswerValue(otherValue, record, isFirst);
					recordWidth(spssVarName, valueSize, isFirst);

				}
				else addValue(record, "", isFirst);
			}
			else addValue(record, "", isFirst);
		}

		return record;
	}

	private java.util.ArrayList addMatrixColumns(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, Response response, Question question,
			int questionNumber) throws UnsupportedEncodingException {

		// Matrix cells belonging to a group are handed to addMatrixGroup once per group, while
		// each ungrouped input cell gets its own variable. counter numbers all matrix variables of
		// the question consecutively across groups and single cells; for example, the first one of
		// question 2 is "Q0021".
		MatrixResponse matrixResponse = (MatrixResponse) response;
		QuestionMatrix matrixQuestion = (QuestionMatrix) question;

		ResponseValue[][] values = null;

		int counter = 0;
		// values stays null for a missing or empty response, which every later branch treats as
		// unanswered.
		if (response != null && !matrixResponse.isEmpty()) {
			values = matrixResponse.getValues();
		}
		QuestionMatrixCell[][] cells = matrixQuestion.getCells();

		// doneGroups makes a group spanning several cells be exported only at the first of its
		// cells met in scan order.
		java.util.ArrayList doneGroups = new java.util.ArrayList();
		// The outer loop runs over the second array index and the inner loop over the first, so
		// cells[y][x] is visited for every y before x advances.
		for (int x = 0; x < cells[0].length; x++) {
			for (int y = 0; y < cells.length; y++) {

				QuestionMatrixCell cell = cells[y][x];
				if (cell != null && cell.getType() != QuestionMatrixCell.LABEL && cell.getType() != QuestionMatrixCell.IMAGE) {

					QuestionMatrixGroup group = matrixQuestion.getGroupAt(y, x);
					if (group != null) {
						if (!doneGroups.contains(group)) {

							// The running counter goes into the group exporter and comes back
							// advanced by the variables it created, so numbering continues after
							// the group.
							counter = addMatrixGroup(isFirst, isFirstRow, record, matrixQuestion, values, cells, group, questionNumber, counter);
							doneGroups.add(group);
						}
					}
					else {

						int matrixQuestionType = cell.getType();
						counter++;
						String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, "", counter);
						if (spssVarName == null) return record;

						if (isFirst && isFirstRow) {

							// Without a user data var, the name combines the question heading and
							// number with the row and column headings. The fragment uses x+1 after
							// the row heading and y+1 after the column heading, so x=0, y=2 with
							// headings "R" and "C" gives "R1C3".
							String headingFragment = headingRow + (x + 1) + headingCol + (y + 1);
							String dataVarPrefix = "\"";
							String cellDataVar = cell.getDataVar();
							// o Uses non-default user set data var prefix
							// o Falls back on system default data var prefix
							String spssDataVar;
							if (!Utilities.isNullOrEmpty(cellDataVar)) spssDataVar = dataVarPrefix + cellDataVar;
							else spssDataVar = dataVarPrefix + headingQuestion + questionNumber + headingFragment;
							spssDataVar = spssDataVar + "\"";
							variableDataVars.put(spssVarName, spssDataVar);

							String varLabel = questionLabel(matrixQuestion) + "(" + headingFragment + ")";
							// Cell types 2 and 5 become strings and type 3 a 1/0 string with
							// checked labels. Type 6 becomes an explicitly formatted numeric and
							// type 7 a default numeric variable; other types are not declared.
							switch (matrixQuestionType) {
								case 2:
								case 5:
									spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
									break;
								case 3:
									spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
									HashMap map = new HashMap();
									map.put(String.valueOf(1), "checked");
									map.put(String.valueOf(0), "not checked");
									valueLabels.put(spssVarName, map);
									break;
								case 6:
									spssWriter.addNumericVariable(spssVarName, varLabel, 5, 8, 0, null, 3, 0, 1);
									break;
								case 7:
									spssWriter.addDefaultNumericVariable(spssVarName, varLabel, 5, null);
									break;
								default:
							}
						}

						// Type 3 writes 1 when its answer slot is filled and 0 otherwise. Other
						// types write the answer through addAnswerValue, recording widths only for
						// text values, or write an empty cell.
						if (matrixQuestionType == 3) {
							if (values != null && values[y][x] != null) addValue(record, ONE, isFirst);
							else addValue(record, ZERO, isFirst);
						}
						else {
							if (values == null) {
								addEmptyMatrixValue(record, matrixQuestionType, isFirst);
							}
							else if (values[y][x] != null) {
								int valueSize = addAnswerValue(values[y][x], record, isFirst);
								if (values[y][x].getType() == 1) {
									recordWidth(spssVarName, valueSize, isFirst);
								}

							}
							else {
								addEmptyMatrixValue(record, matrixQuestionType, isFirst);
							}

						}
					}
				}
			}
		}
		return record;
	}

	/**
	 * Cell types 2, 5, 6 and 7 receive an empty string; other types append nothing.
	 */
	private java.util.ArrayList addEmptyMatrixValue(java.util.ArrayList record, int responseType, boolean isFirst) {
		switch (responseType) {
			case 2:
			case 5:
				addValue(record, "", isFirst);
				break;
			case 6:
			case 7:
				addValue(record, "", isFirst);
				break;
			default:
		}
		return record;
	}

	private int addMatrixGroup(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, QuestionMatrix question, ResponseValue[][] values,
			QuestionMatrixCell[][] cells, QuestionMatrixGroup group, int questionNumber, int counter) throws UnsupportedEncodingException {

		// Group types not listed here add no variables and return the counter unchanged.
		int groupType = group.getGroupType();

		switch (groupType) {
			case 1:
			case 2:
				// Row or column group, one column per row
				counter = addMatrixRowGroup(isFirst, isFirstRow, record, question, values, cells, group, questionNumber, counter);
				break;
			case 3:
				// Intersection group, represented with one column
				counter = addIntersectionGroup(isFirst, isFirstRow, record, question, values, cells, group, questionNumber, counter);
				break;
			case 4:
				// Group with checkboxes, represented with one column per
				// checkbox
				counter = addCheckboxGroup(isFirst, isFirstRow, record, question, values, cells, group, questionNumber, counter);
				break;
			case 5:
				// Group of single cells, represented with one column per cell
				counter = addMatrixCells(isFirst, isFirstRow, record, question, values, cells, group, questionNumber, counter);
				break;
			default:
				break;
		}

		return counter;
	}

	private int addMatrixRowGroup(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, QuestionMatrix question, ResponseValue[][] values,
			QuestionMatrixCell[][] cells, QuestionMatrixGroup group, int questionNumber, int counter) throws UnsupportedEncodingException {

		// Each row from starty to endy becomes one variable. It holds the 1-based position of the
		// first answered cell of type 3 or 4 in that row, or an empty string when none is
		// answered.
		String groupName = toVarNamePart(group.getGroupName());
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();

		int y;

		String columnValue = "";
		int linePos = 0;
		// The data vars for this group, one per row
		HashMap optionMap = new HashMap();
		String dataVar = group.getDataVar();
		String[] dataVarList = null;
		if (dataVar != null) {
			// A group data var holds one entry per row, separated by "#@"; a missing or empty
			// entry falls back to the generated name.
			dataVarList = dataVar.split("#@");
		}

		for (y = starty; y <= endy; y++) {

			columnValue = "";
			linePos = 1;

			counter++;
			String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, "", counter);
			// When the name no longer fits, the counter is rolled back to the last variable
			// actually created and the remaining rows are skipped.
			if (spssVarName == null) {
				counter--;
				return counter;
			}

			if (isFirst && isFirstRow) {

				String dataVarPrefix = "\"";
				String varLabel;
				String spssDataVar;
				int rowNumber = y - starty;
				if (dataVarList != null && rowNumber < dataVarList.length && !Utilities.isNullOrEmpty(dataVarList[rowNumber])) {
					spssDataVar = dataVarPrefix + dataVarList[rowNumber];
				}
				else {
					// For example, heading "Q", question 3, group name "Taste", row heading "R"
					// and the group's second row give Q3TasteR2 in quotes.
					spssDataVar = dataVarPrefix + headingQuestion + questionNumber + groupName + headingRow + (rowNumber + 1);
				}
				spssDataVar = spssDataVar + "\"";
				variableDataVars.put(spssVarName, spssDataVar);

				varLabel = questionLabel(question) + " (index " + counter + " within the matrix)";
				// The row label is the nearest non-empty LABEL cell found by scanning back from
				// the index just before startx. Without one, the label names the variable's matrix
				// index.
				for (int x = startx; x >= 1; x--) {
					QuestionMatrixCell matrixCell = cells[x - 1][y];
					if (matrixCell != null && matrixCell.getType() == QuestionMatrixCell.LABEL) {
						String labelString = matrixCell.getLabel();
						if (labelString != null && !labelString.equals("")) {

							varLabel = toVariableLabel(labelString);
							break;
						}
					}
				}
				spssWriter.addStringVariable(spssVarName, varLabel, 1, 8, null, 2, 0, 1);
				// Value labels come from the header line just before starty and are built only for
				// the first row. The same map object is then attached to every row variable,
				// mapping the column position within the group to its header label. A group
				// starting at 0 has no header line and gets no value labels.
				if (y == starty && starty >= 1) {

					int labelCounter = 1;
					for (int x = startx; x <= endx; x++) {
						QuestionMatrixCell tempCell = cells[x][starty - 1];
						if (tempCell != null && tempCell.getType() == QuestionMatrixCell.LABEL) {
							String value = toCellLabel(tempCell.getLabel());
							if (value != null && !value.equals("")) {
								optionMap.put(String.valueOf(labelCounter), value);
							}
						}
						labelCounter++;
					}
				}
				if (optionMap.size() > 0) valueLabels.put(spssVarName, optionMap);
			}
			/* Data Values Section */
			for (int x = startx; x <= endx; x++) {

				QuestionMatrixCell cell = cells[x][y];
				if (cell != null) {
					int type = cell.getType();
					if (type == 4 || type == 3) {

						if (values != null && values[x][y] != null) {
							// Setting x to endx ends the scan at the first answered cell. linePos
							// counts only type 3 and 4 cells, so with three such cells and the
							// second answered the value is "2".
							columnValue = "" + linePos;
							x = endx;
						}
						if (x < endx) {
							linePos++;
						}
					}
				}
			}
			addValue(record, columnValue, isFirst);
		}
		return counter;
	}

	private int addIntersectionGroup(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, QuestionMatrix question, ResponseValue[][] values,
			QuestionMatrixCell[][] cells, QuestionMatrixGroup group, int questionNumber, int counter) throws UnsupportedEncodingException {

		// The whole group becomes one variable. It holds the 1-based position of the first
		// answered RADIO cell, counting radio cells line by line; in a 2-by-2 radio block, an
		// answer in the second line's first cell gives "3".
		String groupName = toVarNamePart(group.getGroupName());
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();

		boolean found = false;
		String columnValue = "";
		int linePos = 0;

		for (int y = starty; y <= endy; y++) {
			for (int x = startx; x <= endx; x++) {

				QuestionMatrixCell cell = cells[x][y];
				if (cell != null && cell.getType() == QuestionMatrixCell.RADIO) {
					linePos++;
					if (values != null && values[x][y] != null) {
						columnValue = "" + linePos;
						found = true;
						break;
					}
				}
			}
			if (found) break;
		}
		// The position is found before the counter advances, so a name that does not fit leaves
		// both counter and record unchanged.
		counter++;
		String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, "", counter);
		if (spssVarName == null) {
			counter--;
			return counter;
		}

		if (isFirst && isFirstRow) {

			String dataVarPrefix = "\"";
			String groupDataVar = group.getDataVar();
			// o Uses non-default user set data var prefix
			// o Falls back on system default data var prefix
			String spssDataVar;
			if (!Utilities.isNullOrEmpty(groupDataVar)) spssDataVar = dataVarPrefix + groupDataVar;
			else spssDataVar = dataVarPrefix + headingQuestion + questionNumber + groupName;
			spssDataVar = spssDataVar + "\"";
			variableDataVars.put(spssVarName, spssDataVar);

			String varLabel = questionLabel(question) + " (intersection group with index " + counter + " in the matrix)";
			spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
		}
		addValue(record, columnValue, isFirst);
		return counter;
	}

	private int addCheckboxGroup(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, QuestionMatrix question, ResponseValue[][] values,
			QuestionMatrixCell[][] cells, QuestionMatrixGroup group, int questionNumber, int counter) throws UnsupportedEncodingException {

		// Each CHECKBOX cell of the group gets its own variable written as 1 or 0, numbered by the
		// running counter in scan order.
		String groupName = toVarNamePart(group.getGroupName());
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();

		for (int y = starty; y <= endy; y++) {
			for (int x = startx; x <= endx; x++) {

				QuestionMatrixCell cell = cells[x][y];
				if (cell != null && cell.getType() == QuestionMatrixCell.CHECKBOX) {

					counter++;
					String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, "", counter);
					if (spssVarName == null) {
						counter--;
						return counter;
					}

					if (isFirst && isFirstRow) {

						String dataVarPrefix = "\"";
						String dataVar = cell.getDataVar();

						// o Uses non-default user set data var prefix
						// o Falls back on system default data var prefix
						String spssDataVar;
						if (!Utilities.isNullOrEmpty(dataVar)) spssDataVar = dataVarPrefix + dataVar;
						else spssDataVar = dataVarPrefix + headingQuestion + questionNumber + groupName + headingRow + (y - starty + 1) + headingCol
								+ (x - startx + 1);
						spssDataVar = spssDataVar + "\"";
						variableDataVars.put(spssVarName, spssDataVar);

						boolean labelFound = false;
						String varLabel = questionLabel(question) + " (index " + counter + " in the matrix)";

						// The label is the nearest non-empty LABEL before the group in this line.
						// If one is found, the nearest non-empty LABEL before the group in the
						// other direction is appended in parentheses, e.g. "Price (Good)"; a label
						// from that second scan alone is ignored.
						for (int border = startx; border >= 1; border--) {
							QuestionMatrixCell tempCell = cells[border - 1][y];
							if (tempCell != null && tempCell.getType() == QuestionMatrixCell.LABEL) {
								String temp = tempCell.getLabel();
								if (temp != null && !temp.equals("")) {
									labelFound = true;
									varLabel = temp;
									break;
								}
							}
						}
						for (int border = starty; border >= 1; border--) {
							QuestionMatrixCell tempCell = cells[x][border - 1];
							if (tempCell != null && tempCell.getType() == QuestionMatrixCell.LABEL) {
								String temp = tempCell.getLabel();
								if (labelFound && temp != null && !temp.equals("")) {
									varLabel = toVariableLabel(varLabel + " (" + temp + ")");
									break; // break the loop
								}
							}
						}
						spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
						HashMap optionMap = new HashMap();
						optionMap.put(String.valueOf(1), "checked");
						optionMap.put(String.valueOf(0), "not checked");

						valueLabels.put(spssVarName, optionMap);
					}

					if (values != null && values[x][y] != null) {
						addValue(record, ONE, isFirst);
					}
					else {
						addValue(record, ZERO, isFirst);
					}
				}
			}
		}
		return counter;
	}

	private int addMatrixCells(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, QuestionMatrix question, ResponseValue[][] values,
			QuestionMatrixCell[][] cells, QuestionMatrixGroup group, int questionNumber, int counter) throws UnsupportedEncodingException {

		// Each non-null cell of the group whose type is neither 1 nor 8 gets its own variable,
		// typed and filled like an ungrouped matrix cell.
		String groupName = toVarNamePart(group.getGroupName());
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();

		for (int y = starty; y <= endy; y++) {
			for (int x = startx; x <= endx; x++) {

				QuestionMatrixCell cell = cells[x][y];

				if (cell != null) {

					int type = cell.getType();
					if (type != 1 && type != 8) {

						counter++;
						String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, "", counter);
						if (spssVarName == null) {
							counter--;
							return counter;
						}

						if (isFirst && isFirstRow) {

							String dataVarPrefix = "\"";
							String cellDataVar = cell.getDataVar();
							// o Uses non-default user set data var prefix
							// o Falls back on system default data var prefix
							String spssDataVar;
							if (!Utilities.isNullOrEmpty(cellDataVar)) spssDataVar = dataVarPrefix + cellDataVar;
							else spssDataVar = dataVarPrefix + headingQuestion + questionNumber + groupName + headingRow + (y - starty + 1) + headingCol
									+ (x - startx + 1);
							spssDataVar = spssDataVar + "\"";
							variableDataVars.put(spssVarName, spssDataVar);

							String varLabel = questionLabel(question) + " (index " + counter + " in the matrix)";

							// The label is taken only from the cell directly before startx in this
							// line, and only when startx leaves room for one.
							if (startx >= 1) {
								QuestionMatrixCell matrixCell = cells[startx - 1][y];
								if (matrixCell != null && matrixCell.getType() == QuestionMatrixCell.LABEL) {
									String temp = matrixCell.getLabel();
									if (temp != null && !temp.equals("")) {
										varLabel = toVariableLabel(temp);
									}
								}
							}
							switch (type) {
								case 2:
								case 5:
									spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
									break;
								case 3:
									spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
									HashMap map = new HashMap();
									map.put(String.valueOf(1), "checked");
									map.put(String.valueOf(0), "not checked");
									valueLabels.put(spssVarName, map);
									break;
								case 6:
									spssWriter.addNumericVariable(spssVarName, varLabel, 5, 8, 0, null, 3, 0, 1);
									break;
								case 7:
									spssWriter.addDefaultNumericVariable(spssVarName, varLabel, 5, null);
									break;
								default:
							}
						}

						if (type == 3) {

							if (values != null && values[x][y] != null) {
								addValue(record, ONE, isFirst);
							}
							else {
								addValue(record, ZERO, isFirst);
							}
						}
						else {
							if (values == null) {
								addEmptyMatrixValue(record, type, isFirst);
							}
							else if (values[x][y] != null) {
								int valueSize = addAnswerValue(values[x][y], record, isFirst);
								if (values[x][y].getType() == 1) {
									recordWidth(spssVarName, valueSize, isFirst);
								}

							}
							else {
								addEmptyMatrixValue(record, type, isFirst);
							}

						}
					}
				}
			}
		}
		return counter;
	}

	private java.util.ArrayList addFreeTextColumns(boolean isFirst, boolean isFirstRow, java.util.ArrayList record, Response response, Question question,
			int questionNumber) throws UnsupportedEncodingException {

		// Freetext field is turned off.
		if (!question.isFreeTextOn()) return record;

		// A question with free text on gets one string variable named with the T infix, e.g.
		// "Q00fT1" for question 15. Its value is the free text when texts are included, and an
		// empty cell otherwise.
		String spssVarName = buildVarName(QUESTION_PREFIX, questionNumber, TEXT_PREFIX, 1);
		if (spssVarName == null) return record;

		if (isFirst && isFirstRow) {

			String dataVarPrefix = "\"";
			String freeTextDataVar = question.getFreeTextDataVar();
			// o Uses non-default user set data var prefix
			// o Falls back on system default data var prefix
			String spssDataVar;
			if (!Utilities.isNullOrEmpty(freeTextDataVar)) spssDataVar = dataVarPrefix + freeTextDataVar;
			else spssDataVar = dataVarPrefix + headingQuestion + questionNumber + headingFreeText;
			spssDataVar = spssDataVar + "\"";
			variableDataVars.put(spssVarName, spssDataVar);

			String varLabel = questionLabel(question) + " (free text)";
			spssWriter.addSimpleStringVariable(spssVarName, varLabel, 8, null);
		}

		if (includeTexts && response != null) {
			ResponseValue textValue = response.getFreeTextValue();
			if (textValue != null && !textValue.isEmpty()) {
				int valueSize = addAnswerValue(textValue, record, isFirst);
				recordWidth(spssVarName, valueSize, isFirst);
			}
			else {
				addValue(record, "", isFirst);
			}
		}
		else {
			addValue(record, "", isFirst);
		}
		return record;
	}

	private int addAnswerValue(ResponseValue responseValue, java.util.ArrayList record, boolean isFirst) throws UnsupportedEncodingException {

		// Writes one cell for a response value according to its type. It returns the byte size of
		// a written text, or 0 for numbers, empty cells and excluded texts; a null value appends
		// nothing.
		int valueSize = 0;

		if (responseValue != null) {

			switch (responseValue.getType()) {
				case 1:
					if (includeTexts) {
						String textValue = responseValue.getTextValue();
						if (textValue != null && !textValue.equals("")) {
							String rep = textValue;
							rep = new String(rep);
							// Line feeds, vertical tabs, form feeds and carriage returns become
							// spaces, and addTextValue then caps the text at 32767 bytes.
							rep = rep.replaceAll("[\\n\\x0B\\f\\r]", " ");
							valueSize = addTextValue(record, rep, isFirst);
						}
						else {
							addValue(record, "", isFirst);
						}
					}
					else {
						addValue(record, "", isFirst);
					}
					break;
				case 2:
					// Long.MIN_VALUE marks an absent long value; other longs are written as
					// doubles, e.g. 42 becomes "42.0".
					if (responseValue.getLongValue() > Long.MIN_VALUE) {
						Long longNumber = new Long(responseValue.getLongValue());
						addValue(record, String.valueOf(longNumber.doubleValue()), isFirst);
					}
					else {
						addValue(record, "", isFirst);
					}
					break;
				case 3:
					// Double.MIN_VALUE marks an absent double value and gives an empty cell.
					if (responseValue.getDoubleValue() != Double.MIN_VALUE) {
						addValue(record, String.valueOf(responseValue.getDoubleValue()), isFirst);
					}
					else {
						addValue(record, "", isFirst);
					}
					break;
				default:
					addValue(record, "", isFirst);
			}
		}

		return valueSize;
	}

	private java.util.ArrayList addRespondentColumns(Respondent respondent, java.util.ArrayList record, boolean isFirst, boolean isFirstRow)
			throws UnsupportedEncodingException {

		// Declares and fills the fixed columns Rid, Sdate, Cdate and Lcode and, when enabled, one
		// A variable per attribute name, e.g. "A001" for the first. buildRow calls this first, so
		// these columns lead every row.
		if (isFirst && isFirstRow) {

			// Respondent id
			variableDataVars.put(RESPONDENT_ID_VAR, headingRespondentId);
			spssWriter.addSimpleStringVariable(RESPONDENT_ID_VAR, "respondent identifier", 8, null);
			// Start date
			variableDataVars.put(SDATE_VAR, headingStartDate);
			spssWriter.addNumericVariable(SDATE_VAR, "date and time when the respondent started answering the survey", 22, 17, 0,
					null, 3, 0, 1);
			// Completed date
			variableDataVars.put(CDATE_VAR, headingCompletedDate);
			spssWriter.addNumericVariable(CDATE_VAR, "date and time when the respondent finished answering the survey", 22, 17, 0,
					null, 3, 0, 1);
			// Language code
			variableDataVars.put(LCODE_VAR, headingLanguageCode);
			spssWriter.addSimpleStringVariable(LCODE_VAR, "language used in the survey", 5, null);
			if (includeAttributes) {
				for (int a = 0; a < attributeNames.size(); a++) {

					String name = (String) attributeNames.get(a);
					String spssVarName = buildShortVarName(ATTRIBUTE_PREFIX, a + 1);
					if (spssVarName == null) break;
					variableDataVars.put(spssVarName, name);
					spssWriter.addSimpleStringVariable(spssVarName, "user-defined attribute " + (a + 1), 8, null);
				}
			}
		}

		// Respondent id
		String respondentId = String.valueOf(respondent.getRespondentId());
		// The respondent id bypasses addValue, so it is also present in first-pass rows, which are
		// only counted.
		record.add(respondentId);

		// SPSS stores dates as seconds since Oct 14, 1582, one day before the
		// Gregorian change. The dates stored in the survey are milliseconds
		// since Jan 1, 1970 UTC.
		GregorianCalendar calend = new GregorianCalendar();
		Calendar.getInstance();

		// The Gregorian change of a default GregorianCalendar lies one day after the SPSS epoch,
		// so adding 86400 seconds rebases the time. An entry exactly at the change instant in a
		// zone with zero offset becomes 86400.
		java.util.Date sysDate = calend.getGregorianChange();
		long calendDate = sysDate.getTime();
		long milsInSec = 1000;
		// The default time zone's offset, taken at each date itself, is added so the stored
		// seconds show local clock time; a zone one hour ahead of UTC adds 3600.
		TimeZone timeZone = TimeZone.getDefault();

		// Start date
		java.util.Date entryDate = new java.util.Date(respondent.getEntryDate());
		long entryDays = (entryDate.getTime() - calendDate) / milsInSec + (24 * 3600);
		// Time zone offset that matches the current agent time.
		entryDays = entryDays + timeZone.getOffset(entryDate.getTime()) / milsInSec;
		addValue(record, String.valueOf(entryDays), isFirst);

		// Completed date
		if (respondent.getCompletedDate() == 0) {
			// No completed date
			addValue(record, String.valueOf(""), isFirst);
		}
		else {
			java.util.Date completedDate = new java.util.Date(respondent.getCompletedDate());
			long completedDays = (completedDate.getTime() - calendDate) / milsInSec + (24 * 3600);
			completedDays = completedDays + timeZone.getOffset(completedDate.getTime()) / milsInSec;
			addValue(record, String.valueOf(completedDays), isFirst);
		}

		// Language code
		String languageCode = "";
		// A null language code becomes an empty cell.
		if (respondent.getLanguageCode() != null) languageCode = respondent.getLanguageCode();
		addValue(record, languageCode, isFirst);

		// These byte widths feed the Rid and Lcode string variables, declared with widths 8 and 5.
		int respondentIdLength = respondentId.getBytes(encoding).length;
		int languageCodeLength = languageCode.getBytes(encoding).length;
		// Record widths
		recordWidth(RESPONDENT_ID_VAR, respondentIdLength, isFirst);
		recordWidth(LCODE_VAR, languageCodeLength, isFirst);

		// user-defined attributes
		if (includeAttributes) {
			HashMap allAttributes = respondent.getAttributes();
			for (int i = 0; i < attributeNames.size(); i++) {

				// Attribute values are looked up by name. A missing value gives an empty cell; a
				// present value is capped at 32767 bytes and its width recorded.
				String attributeValue = (String) allAttributes.get((String) attributeNames.get(i));
				String spssVarName = buildShortVarName(ATTRIBUTE_PREFIX, i + 1);
				if (spssVarName == null) return record;

				if (attributeValue != null) {
					int valueSize = addTextValue(record, attributeValue, isFirst);
					recordWidth(spssVarName, valueSize, isFirst);
				}
				else {
					addValue(record, "", isFirst);
				}
			}
		}
		return record;
	}

	private void addInviteeColumns(Respondent respondent, ArrayList record, boolean isFirst, boolean isFirstRow) throws UnsupportedEncodingException {

		// The optional invitee columns follow the respondent columns in id, email, name order,
		// each controlled by its own flag.
		if (isFirst && isFirstRow) {

			if (includeInviteeId) {
				variableDataVars.put(VID_VAR, headingInviteeId);
				spssWriter.addSimpleStringVariable(VID_VAR, "invitee identifier", 8, null);
			}
			if (includeInviteeEmail) {
				variableDataVars.put(VEMAIL_VAR, headingInviteeEmail);
				spssWriter.addSimpleStringVariable(VEMAIL_VAR, "invitee email", 8, null);
			}
			if (includeInviteeName) {
				variableDataVars.put(VNAME_VAR, headingInviteeName);
				spssWriter.addSimpleStringVariable(VNAME_VAR, "invitee name", 8, null);
			}
		}

		if (includeInviteeId || includeInviteeEmail || includeInviteeName) {

			String inviteeId = "";
			String inviteeEmail = "";
			String inviteeName = "";

			long _inviteeId = respondent.getInviteeId();
			// Only a positive invitee id triggers a lookup; other respondents get empty strings in
			// every enabled invitee column.
			if (_inviteeId > 0) {

				Invitee invitee = Invitation.getInvitee(_inviteeId);

				inviteeId = String.valueOf(_inviteeId);
				if (invitee.getInviteeEmail() != null) inviteeEmail = invitee.getInviteeEmail();
				if (invitee.getInviteeName() != null) inviteeName = invitee.getInviteeName();
			}

			if (includeInviteeId) {
				addValue(record, inviteeId, isFirst);
				recordWidth(VID_VAR, inviteeId.getBytes(encoding).length, isFirst);
			}
			if (includeInviteeEmail) {
				addValue(record, inviteeEmail, isFirst);
				recordWidth(VEMAIL_VAR, inviteeEmail.getBytes(encoding).length, isFirst);
			}
			if (includeInviteeName) {
				addValue(record, inviteeName, isFirst);
				recordWidth(VNAME_VAR, inviteeName.getBytes(encoding).length, isFirst);
			}
		}
	}

	private int addTextValue(java.util.ArrayList record, String value, boolean isFirst) throws UnsupportedEncodingException {

		// A value whose encoding exceeds 32767 bytes is cut to its first 32767 bytes and decoded
		// again. The returned size is the byte length, at most 32767.
		byte[] bytes = value.getBytes(encoding);
		int valueSize = bytes.length;
		if (32767 < valueSize) {
			// * Cut off if too long. *
			byte[] byteSubset = new byte[32767];
			System.arraycopy(bytes, 0, byteSubset, 0, 32767);
			value = new String(byteSubset, encoding);
			valueSize = 32767;
		}

		addValue(record, value, isFirst);
		return valueSize;
	}

	// Appends the value, stripped of tabs, to the SPSS record. Nothing is
	// appended during the first (counting) pass.
	private void addValue(java.util.ArrayList record, String value, boolean isFirst) {

		if (!isFirst) {
			value = value.replaceAll("\\t", "");
			record.add(value);
		}
	}

	// Cuts the label before any <<#..#>> tag, removes colons, HTML tags and
	// line breaks, and restricts the label to 255 bytes in the used encoding.
	private String toVariableLabel(String label) throws UnsupportedEncodingException {

		// Removes everything after the &lt;&lt;#..#&gt;&gt; string.
		int tagStartIndex = label.indexOf("<<#");
		if (tagStartIndex != -1) {
			label = label.substring(0, tagStartIndex);
		}
		// Removes HTML tags
		label = label.replaceAll(":", "").replaceAll("<[^<>]+>", "").replaceAll("&nbsp;", " ");
		// By this point "Age:<b>now</b> <<#TXT1#>>" has become "Agenow "; line breaks and related
		// controls now turn into spaces.
		label = label.replaceAll("[\\n\\x0B\\f\\r]", " ");

		byte[] bytes = label.getBytes(encoding);
		if (255 < bytes.length) {
			// * Cut off if too long. *
			byte[] byteSubset = new byte[255];
			System.arraycopy(bytes, 0, byteSubset, 0, 255);
			label = new String(byteSubset, encoding);
		}

		return label;
	}

	// Returns the decoded question text of the question passed as argument,
	// converted to a variable label by toVariableLabel().
	private String questionLabel(Question question) throws UnsupportedEncodingException {

		String questionText = question.getQuestionText();
		String covnertedStr = HtmlEntities.unescapeMarkup(questionText);

		return toVariableLabel(covnertedStr);
	}

	private String toCellLabel(String cellLabel) {

		// Unlike toVariableLabel, HTML tags become spaces rather than vanishing, nothing is cut at
		// "<<#" and no byte limit applies. A null label stays null.
		if (cellLabel == null) return null;
		String label = cellLabel.replaceAll(":", "").replaceAll("<[^<>]+>", " ").replaceAll("&nbsp;", " ");
		label = label.replaceAll("[\\n\\x0B\\f\\r]", " ");
		return label;
	}

	private void prepareOutputWriter() {

		// Instantiate SpssWriter
		log.debug("ReportSpssExport.prepareOutputWriter(): Declares an SpssWriter using default endianness (little-endian), and specified encoding.");
		// The writer and all four maps are created fresh, so they hold only this export's
		// definitions; the column methods need them non-null.
		spssWriter = new SpssWriter(spssFile, encoding);
		variableDataVars = new HashMap();
		valueLabels = new HashMap(); // Maps the variable name to its label map.
		longStringWidths = new HashMap(); // Maintains the long strings and
		// their widths (greater than 32767 bytes).
		maxWidths = new HashMap(); // Maintains the max width of a value for a
		// variable, recorded during the first pass.
	}

	private void prepareOutputFiles() {

		// Prepares the output file
		log.debug("ReportSpssExport.ExportThread.prepareOutputFiles(): prepares the output files");
		spssPath = zipFile.getAbsolutePath();
		// The .sav path is the zip path up to its first ".zip" plus ".sav", so "/data/r1.zip"
		// gives "/data/r1.sav". A path without ".zip" makes substring throw, which runExport
		// catches and logs.
		spssPath = spssPath.substring(0, spssPath.indexOf(".zip"));
		spssPath = spssPath + ".sav";

		spssFile = new File(spssPath);
		FileManager.prepareFile(spssFile);
		FileManager.prepareFile(zipFile);
		log.debug("ReportSpssExport.ExportThread.prepareOutputFiles(): output files have been created and are ready for writing");
	}

	private void loadAttributeNames() {
		RespondentDB respondentDb = new RespondentDB();
		try {
			// The returned names fix the order of the A variables, and each respondent's
			// attributes are read in that same order.
			attributeNames = respondentDb.getRespondentAttributeNames(survey, report);
		}
		catch (PersistenceException e) {
			// Exports without attributes.
			log.debug("ReportSpssExport.ExportThread.prepareReportAttributeNames(): could not select respondent attribute names, exports without: \n"
					+ Utilities.getStackTraceAsString(e));
			attributeNames = new java.util.ArrayList(); // empty
		}
	}

	/**
	 * Loads settings from the report options. Binds settings to default values if the settings are not defined.
	 */
	private void loadSettings() {

		// Include user-defined attributes
		includeAttributes = Utilities.toBoolean(report.getOption("rd_includeAtributes"));
		// Include missing (null) question values
		includeMissing = Utilities.toBoolean(report.getOption("rd_includeMissing"));
		// Include invitee data
		includeInviteeId = Utilities.toBoolean(report.getOption("rd_includeInviteeId"));
		includeInviteeEmail = Utilities.toBoolean(report.getOption("rd_includeInviteeEmail"));
		includeInviteeName = Utilities.toBoolean(report.getOption("rd_includeInviteeName"));
		// Character encoding
		encoding = report.getOption("rd_encoding");
		if (Utilities.isNullOrEmpty(encoding)) {
			// An empty or absent encoding option falls back to the system character encoding.
			encoding = SystemGlobals.getCharacterEncoding();
		}
		// Include text responses
		includeTexts = Utilities.toBoolean(report.getOption("rd_includeTexts"));
		// Generic headings
		headingRespondentId = report.getOption("rd_headingRespondentId");
		headingStartDate = report.getOption("rd_headingStartDate");
		headingCompletedDate = report.getOption("rd_headingCompletedDate");
		headingLanguageCode = report.getOption("rd_headingLanguageCode");
		headingInviteeId = report.getOption("rd_headingInviteeId");
		headingInviteeEmail = report.getOption("rd_headingInviteeEmail");
		headingInviteeName = report.getOption("rd_headingInviteeName");
		headingQuestion = report.getOption("rd_headingQuestion");
		headingInText = report.getOption("rd_headingInText");
		headingOther = report.getOption("rd_headingOther");
		headingRow = report.getOption("rd_headingRow");
		headingCol = report.getOption("rd_headingCol");
		headingFreeText = report.getOption("rd_headingFreeText");
		headingOption = report.getOption("rd_headingOption");
		// Only an empty option heading becomes "Choice"; a null heading stays null.
		if ("".equals(headingOption)) {
			headingOption = "Choice";
		}
		// Presentation format multiple choice questions
		multChoiceColType = 1;
		try {
			// A missing or non-numeric option keeps the default 1, because parseInt throws
			// NumberFormatException for both.
			multChoiceColType = Integer.parseInt(report.getOption("rd_multChoiceColType"));
		}
		catch (NumberFormatException nfe) {}
	}

	private String toVarNamePart(String questionText) {
		if (questionText == null) return "";
		// Spaces become underscores and colons, "<<#TXT10#>>", "&nbsp;" and HTML tags are removed,
		// e.g. "Very good:" gives "Very_good". Null gives "".
		String name = questionText.replaceAll(" ", "_").replaceAll(":", "");
		name = name.replaceAll("<<#TXT10#>>", "");
		name = name.replaceAll("&nbsp;", "");
		name = name.replaceAll("<[^<>]+>", "");

		return name;
	}

	private void recordWidth(String spssVarName, int valueWidth, boolean isFirst) {
		// Records value widths and long String sizes.
		if (isFirst && !Utilities.isNullOrEmpty(spssVarName)) {
			// Only the largest width per variable is kept; widths 5, 12, then 8 leave 12. Widths
			// above 32767 are also stored as strings in longStringWidths, and a larger one
			// replaces the entry.
			if (maxWidths.containsKey(spssVarName)) {
				Integer val = (Integer) maxWidths.get(spssVarName);
				if (val.intValue() < valueWidth) { // greater value width found than stored
					maxWidths.remove(spssVarName); // remove the old value
					maxWidths.put(spssVarName, new Integer(valueWidth));

					if (32767 < valueWidth) { // value length is of long String length
						// Removes if already added so that recently added is on
						// top of insertion order.
						if (longStringWidths.containsKey(spssVarName)) {
							longStringWidths.remove(spssVarName);
						}
						// Adds long String length to map.
						longStringWidths.put(spssVarName, String.valueOf(valueWidth));
					}
				}
			}
			else {
				maxWidths.put(spssVarName, new Integer(valueWidth));

				// Value length in bytes.
				if (32767 < valueWidth) { // value length is of long String length
					longStringWidths.put(spssVarName, String.valueOf(valueWidth));
				}
			}
		}
	}

	/**
	 * Builds a variable name. The name consists of the specified <code>prefix</code>, followed by an hexadecimal string
	 * representation of the identifed question and content.
	 */
	private String buildVarName(String prefix, int questionNumber, String infix, int contentNumber) {

		// Names are the prefix, three zero-padded hex digits of the question number, the infix and
		// the unpadded hex content number. With the one-letter prefixes used here they stay within
		// eight characters; for example, question 26, infix "T", content 1 gives "Q01aT1".
		String questionString = Integer.toHexString(questionNumber);
		String contentString = Integer.toHexString(contentNumber);
		int qLength = questionString.length();
		int cLength = contentString.length();
		// Callers passing the empty literal as infix get one extra hex digit for the content, up
		// to 0xffff, keeping the same total length.
		int maxHexChars = infix != "" ? 3 : 4; // Maximum number of hexadecimal content index characters.
		// Question numbers above 0xfff (4095), or content numbers too long for their digit limit,
		// yield null, which callers treat as skipping the variable.
		if (3 < qLength || maxHexChars < cLength) {
			log.error("ReportSpssExport.generateSpssVarName(): question number " + questionNumber + " and content number " + contentNumber
					+ " too big to generate a legal SPSS variable name.");
			return null;
		}
		StringBuffer spssVarName = new StringBuffer(prefix);
		int i = qLength++;
		// Appends leading zeros.
		while (i++ < 3) {
			spssVarName.append("0");
		}
		spssVarName.append(questionString).append(infix).append(contentString);
		return spssVarName.toString();
	}

	private String buildShortVarName(String prefix, int questionNumber) {
		// Builds a shorter variable name. The name consists of the specified
		// prefix and the hexadecimal question number.
		String questionString = Integer.toHexString(questionNumber);
		int qLength = questionString.length();
		if (qLength > 3) {
			log.error("ReportSpssExport.generateSpssVarName(): question number " + questionNumber + " too big to generate a legal SPSS variable name.");
			return null;
		}
		StringBuffer spssVarName = new StringBuffer(prefix);
		int i = qLength++;
		// Appends leading zeros.
		while (i++ < 3) {
			spssVarName.append("0");
		}
		spssVarName.append(questionString);
		return spssVarName.toString();
	}

}
