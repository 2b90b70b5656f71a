package com.bridalix.survey.business.report;

import app.errors.DataAccessException;
import app.export.RespondentDao;
import app.export.RespondentIterator;
import strings.StringTable;
import app.spss.writer.RangeBounds;
import app.spss.writer.RecordFileWriter;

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
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ResponseSlots;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.RespondentsExportedEvent;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/******************************************************************************
 * Exports the respondent records of a survey to a data file. Columns for
 * the respondent ID, start and end date, extra and, if requested, invitee
 * data and custom attributes are added, followed by the answer columns of
 * each question.
 * 
 */
public class RespondentExporter2 {
	
	private static final Logger log = 
		Logger.getLogger(StringTable.I(365731));

	/** Codes of the checked and unchecked value labels. **/
	private static final String SINGLE_CODE = "1";
	/**
	 * These are the keys of the checked and unchecked value labels. Rating questions also use them
	 * for the low and skip labels.
	 */
	private static final String ZERO_CODE = "0";
	
	/** Variable name constants. **/
	private static final String RESPONDENT_ID_PREFIX = "Rid";
	private static final String START_DATE_PREFIX = "Sdate";
	private static final String COMPLETE_DATE_PREFIX = "Cdate";
	private static final String LIST_CODE_PREFIX = "Lcode";
	private static final String VARIABLE_ID_PREFIX = "Vid";
	private static final String VARIABLE_EMAIL_PREFIX = "Vemail";
	private static final String VARIABLE_NAME_PREFIX = "Vname";
	private static final String ANSWER_PREFIX = "A";
	private static final String QUESTION_PREFIX = "Q";
	private static final String INDEX_PREFIX = "I";
	private static final String TEXT_PREFIX = "T";
	private static final String O_KEY = "O";
	
	/** Upper bound of the export progress. **/
	private static final int PROGRESS_RANGE = 99;
	
	/** The context of the report request. **/
	private ReportContext context;
	
	/** The survey to export respondents from. **/
	private Survey survey;
	
	/** The names of the custom respondent attributes. **/
	private ArrayList attributeNames;
	
	/** The date/time this exporter was invoked. **/
	private String exportDate;
	
	/** Path of the temporary work file. **/
	private String basePath;
	
	/** The temporary file to export to. **/
	private File workFile;
	
	/** The output file, which is a zip file. **/
	private File outputFile;
	
	/** The record writer. **/
	private RecordFileWriter writer;
	
	/** The group names. **/
	private HashMap groupNames;
	
	/** The group types. **/
	private HashMap groupTypes;
	
	/** Oversized values. **/
	private HashMap oversizedValues;
	
	/** Maximum lengths of text fields. **/
	private HashMap maxLengths;
	
	/** The number of rows counted in the first run. **/
	private int itemCount = 0;
	
	/** Date format of the export date. **/
	private SimpleDateFormat dateFormat;
	
	/** Flag indicating whether to include the custom attributes. **/
	private boolean includeAttributes;
	
	/** Flag indicating whether to include the invitee ID. **/
	private boolean includeInviteeId;
	
	/** Flag indicating whether to include invitee first name. **/
	private boolean includeFirstName;
	
	/** Flag indicating whether to include invitee e-mail. **/
	private boolean includeEmail;
	
	/** Character encoding to use. **/
	private String encoding;
	
	/** Flag indicating whether to include all freetext fields. **/
	private boolean includeFreeText;
	
	/** Labels for Respondent ID, Start and End Date. **/
	private String labelRespondentId;
	private String labelStartDate;
	private String labelEndDate;
	
	private String labelInviteeId;
	private String labelFirstName;
	private String labelEmail;
	private String labelExtra;
	
	/**
	 * These come from report properties in readSettings. groupPrefix, fieldPrefix, rowPrefix,
	 * columnPrefix, extraPrefix and indexSeparator build the variable labels stored in groupNames.
	 */
	private String groupPrefix;
	private String fieldPrefix;
	private String indexSeparator;
	private String debugKey;
	private String rowPrefix;
	private String columnPrefix;
	private String extraPrefix;
	
	/** The selected value mode. **/
	private int valueMode;
	
	/**
	 * The pattern is applied to the format object that the context returns. The export date is
	 * fixed once here, so every log line of this export carries the same stamp. readSettings also
	 * runs here, so every option is fixed before any pass.
	 */
	public RespondentExporter2(final ReportContext context, File file) {
		this.context = context;
		this.outputFile = file;
		this.dateFormat = context.getDateFormat();
		this.dateFormat.applyPattern(StringTable.I(372675));
		
		final Date date = new Date(Clock.now());
		this.exportDate = this.dateFormat.format(date);
		
		this.readSettings();
	}
	
	protected void exportRespondents(boolean background)
			throws DataAccessException {
		final long surveyId = this.context.getSurveyId();
		// The survey is loaded on the calling thread, so a DataAccessException here reaches the
		// caller even in background mode. runExport relies on this.survey being set before it
		// starts.
		this.survey = SurveyManager.loadSurvey(
				SystemGlobals.getCurrentUser(), surveyId);
		
		if (background) {
			ExportThread thread = new ExportThread();
			log.info(new StringBuffer().append(StringTable.I(372616))
					.append(this.context.getStackTrace())
					.append(StringTable.I(372655))
					.append(this.context.getReportId())
					.append(StringTable.I(372663))
					.append(this.survey.getName())
					.append(StringTable.I(372655))
					.append(this.context.getSurveyId())
					.append(StringTable.I(343201)).toString());
			
			thread.start();
		} else {
			this.runExport();
		}
	}
	
	/** Runs the export in the background. **/
	private class ExportThread extends Thread {
		
		private ExportThread() {
			super();
			
			// A daemon thread does not keep the JVM alive. An export still running at shutdown can
			// be cut off, with no zip and possibly no cleanup.
			this.setDaemon(true);
			this.setPriority(Thread.MIN_PRIORITY);
		}
		
		public void run() {
			runExport();
		}
		
	}
	
	private void runExport() {
		try {
			log.debug(new StringBuffer().append(StringTable.I(372133))
					.append(this.exportDate).append(StringTable.I(372171))
					.append(this.survey.getName())
					.append(StringTable.I(343199)).append(this.survey.getId())
					.append(StringTable.I(343201)).toString());
			
			if (SystemGlobals.isWritable()) {
				log.info(new StringBuffer().append(StringTable.I(372194))
						.append(this.exportDate).append(StringTable.I(372226))
						.append(StringTable.I(372267))
						.append(this.survey.getName())
						.append(StringTable.I(343199))
						.append(this.survey.getId())
						.append(StringTable.I(372275)).toString());
				
				return;
			}
			
			// Prepare the file for export, initialize the writer
			this.prepareWorkFile();
			this.initWriter();
			
			// Load the custom attribute names, if requested
			log.debug(StringTable.I(372280));
			// This must happen before the first buildRow, because addRespondentColumns reads
			// attributeNames whenever includeAttributes is set.
			if (this.includeAttributes) {
				this.loadAttributeNames();
			}
			
			// The first run collects the columns, the second run writes the rows
			boolean addingColumns = true;
			int columnCount = 0;
			// The export makes two passes over the same respondents. The first pass only registers
			// column metadata, from the first respondent, and records the longest byte length of
			// each text variable. The header is written at the end of that pass because it needs
			// those lengths. The second pass then writes one data row for each respondent counted
			// in the first pass.
			for (int run = 1; run <= 2; run++) {
				RespondentIterator iterator =
						new RespondentIterator(this.survey, this.context);
				
				long total = this.context.getDataBean()
						.getTotalRespondentCount();
				int count = 0;
				
				boolean first = true;
				while (true) {
					if (iterator.hasNext()) {
						// The same stop condition as at the start, checked before each respondent,
						// so a long export can end midway. Nothing is zipped, and the finally
						// block still cleans up.
						if (SystemGlobals.isWritable()) {
							// Abort the export
							log.info(new StringBuffer().append(StringTable.I(372194))
									.append(this.exportDate).append(StringTable.I(372226))
									.append(StringTable.I(372267))
									.append(this.survey.getName())
									.append(StringTable.I(343199))
									.append(this.survey.getId())
									.append(StringTable.I(372275)).toString());
							
							return;
						}
						
						// Each pass fills one half of the 0..99 range. Example: 30 of 120
						// respondents gives 30 / 120 * 99 = 24.75, reported as 12.375 in the first
						// pass and 62.375 in the second. Nothing is reported until progress
						// exceeds 2.0. With total and count both zero the result is NaN, which
						// fails that test.
						double progress = (((double) count) / ((double) total))
								* PROGRESS_RANGE;

						// Each run covers one half of the progress
						if (addingColumns) {
							if (progress > 2.0) {
								this.context.setScore(6, progress / 2.0);
							}
						} else {
							if (progress > 2.0) {
								this.context.setScore(6, (progress / 2.0) + 50.0);
							}
						}

						final Respondent respondent = iterator.next();
						// A null respondent ends the pass, just as the end of the iterator does.
						// In the second pass columnCount counts down from the first-pass total, so
						// the pass ends once that many rows are written, even if the iterator
						// still has respondents.
						if (respondent != null && (addingColumns || columnCount > 0)) {
							// Skip respondents without an end time unless all
							// respondents are exported
							if (!this.context.getReportType() &&
									respondent.getEndTime() == 0L) {
								count++;
								continue;
							}
							
							if (!addingColumns && log.isDebugEnabled() &&
									(count == 0 || (count + 1) % 25 == 0)) {
								log.debug(new StringBuffer().append(StringTable.I(372347))
										.append(this.exportDate)
										.append(StringTable.I(372386))
										.append(respondent.getId())
										.append(StringTable.I(211400)).append(count + 1).toString());
							}
							
							final ArrayList row = this.buildRow(
									respondent, addingColumns, first);
							if (row != null) {
								if (addingColumns) {
									this.itemCount++;
								} else {
									this.writer.writeLists(row);
									columnCount--;
								}
							}
							count++;
							if (first) {
								first = false;
							}
							continue;
						}
					}
					
					// when at the end, add the header row
					if (addingColumns) {
						final StringBuffer file = new StringBuffer();
						
						file.append(StringTable.I(366641));
						file.append(StringTable.I(366722));
						file.append(StringTable.I(366803));
						
						this.writer.addStringRecord(file.toString());
						this.writer.applyOverrides(this.maxLengths);
						this.writer.addIndexRecords(this.groupTypes);
						this.writer.addFlagRecord();
						this.writer.addSharedStrings(this.groupNames);
						this.writer.addSettingsRecord(this.oversizedValues);
						this.writer.addListCount(this.itemCount);
						
						this.writer.writeRecords();
						
						columnCount = this.itemCount;
						addingColumns = false;
					}
					iterator.close();
					break;
				}
			}
			
			log.debug(StringTable.I(372414));
			FileManager.zipFile(this.outputFile.getAbsolutePath(),
					this.workFile.getAbsolutePath(), this.workFile.getName());
			
			final ReportDataBean bean = this.context.getDataBean();
			// The count sent comes from the data bean: the total or the completed count, chosen by
			// the same report type that filters rows. It is not the number of rows written.
			final long respondentCount = this.context.getReportType()
					? bean.getTotalRespondentCount()
					: bean.getCompletedRespondentCount();
			
			final RespondentsExportedEvent event = new RespondentsExportedEvent(null);
			event.setSurveyId(this.survey.getId());
			event.setRespondentCount(respondentCount);
			
			EventBusManager.instance().send(event, 4, 20);
			
		} catch (Throwable t) {
			log.error(new StringBuffer().append(StringTable.I(372505)).append(this.survey.getName())
					.append(StringTable.I(343199)).append(this.survey.getId())
					.append(StringTable.I(372275)).append(Utilities.getStackTraceAsString(t)).toString());
		} finally {
			// finalize() is called directly so that cleanup runs after success, failure and abort
			// alike: score 6 is disabled, the writer is closed and the work file is deleted. On
			// success the zip has already been built from the work file, so only the zip remains.
			try {
				finalize();
			}
			catch (Throwable p_Ex) {
				log.error(new StringBuffer().append(StringTable.I(372550)).append(Utilities.getStackTraceAsString(p_Ex)).toString());
			}
		}
	}
	
	/**
	 * Each step checks its field for null, so this also works when the export stopped before the
	 * work file or writer existed.
	 */
	protected void finalize() throws Throwable {
		if (this.context != null) {
			this.context.setScoreEnabled(6, false);
		}
		
		if (this.writer != null) {
			this.writer.close();
		}
		if (this.workFile != null) {
			this.workFile.delete();
		}
		
		log.debug(StringTable.I(372066));
		System.gc();
	}
	
	/**
	 * Creates the data row for the specified respondent.
	 * @param respondent the respondent to create the data row for.
	 * @param addingColumns whether the reader should only scan the respondent
	 * and add any necessary columns. No data should be added.
	 * @param first whether this is the first respondent of the run.
	 * @return the data row array.
	 * @throws DataAccessException if looking up an invitee fails.
	 * @throws UnsupportedEncodingException on encoding errors.
	 */
	private ArrayList buildRow(Respondent respondent, 
			boolean addingColumns, boolean first) 
			throws DataAccessException, UnsupportedEncodingException {
		// Values must follow the order in which metadata was registered: respondent columns,
		// invitee columns, then for each question its tag columns, its type columns and its
		// other-text column. Every helper must add exactly one value for each column it registers,
		// on every path. Otherwise later values shift into the wrong variables.
		final ArrayList row = new ArrayList();
		
		this.addRespondentColumns(respondent, row, addingColumns, first);
		this.addInviteeColumns(respondent, row, addingColumns, first);
		
		// Fill arrays with question answer data
		final IntList questionNumbers = this.context.buildQuestionNumbers();
		
		final int numberSize = questionNumbers.size();
		final Answer[] answerList = respondent.getAnswers();
		
		for (int i = 0; i < numberSize; i++) {
			final int questionNumber = questionNumbers.get(i);
			
			final Question question = this.survey.getQuestion(questionNumber);
			// Question numbers are 1-based, so question n reads answerList[n - 1]. A null entry
			// means no answer, and the helpers write their empty values for it.
			final Answer answer = answerList[questionNumber - 1];
			
			// Add "Tag" columns
			this.addTagColumns(addingColumns, first, 
					row, answer, question, questionNumber);
			
			// Add data columns
			switch (question.getQuestionType()) {
				case 1:
					this.addRatingColumns(addingColumns, first,
							row, answer, question, questionNumber);
					break;
				case 2:
					this.addNumericColumns(addingColumns, first,
							row, answer, question, questionNumber);
					break;
				case 3:
					this.addMultipleChoiceColumns(addingColumns, first,
							row, answer, question, questionNumber);
					break;
				case 4:
					this.addMatrixColumns(addingColumns, first,
							row, answer, question, questionNumber);
					break;
				case 5:
					this.addDropdownColumns(addingColumns, first,
							row, answer, question, questionNumber);
					break;
			}
			
			// Add "Other" text columns
			this.addOtherTextColumn(addingColumns, first,
					row, answer, question, questionNumber);
		}
		
		return row;
	}
	
	/**
	 * Adds the columns of the tag fields of the given question.
	 * @param addingColumns whether columns are being added.
	 * @param first whether this is the first respondent of the run.
	 * @param data the row that is being exported.
	 * @param answer the answer of the respondent, if any.
	 * @param question the question for which tags should be extracted.
	 * @param questionNumber the sequence number of the question.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	private void addTagColumns(boolean addingColumns, boolean first,
			ArrayList data, Answer answer, Question question, int questionNumber)
			throws UnsupportedEncodingException {
		// No fields means no tag columns for this question.
		final int fieldsSize = question.getTagFieldCount();
		if (fieldsSize == 0) {
			return;
		}
		
		PipingValue[] answerValues = null;
		if (answer != null) {
			answerValues = answer.getValues();
		}
		// Field j reads answerValues[j], so answer values are expected in field order.
		for (int j = 0; j < fieldsSize; j++) {
			final QuestionTagField field = question.getTagFieldAt(j);
			final String tag = field.getTagId();
			final int fieldType = field.getTagFieldType();
			
			// Ensure that the column indexes are not too big
			final String columnName = this.buildColumnName(
					StringTable.I(371869), questionNumber,
					StringTable.I(372044), j + 1);
			// Once a name does not fit, the remaining fields of the question get neither metadata
			// nor values.
			if (columnName == null) {
				break;
			}
			
			if (addingColumns && first) {
				final String variableLabel = new StringBuffer().append(this.groupPrefix)
						.append(questionNumber)
						.append(this.fieldPrefix)
						.append(tag).toString();

				this.groupNames.put(columnName, variableLabel);
				
				// Metadata.
				final String label = new StringBuffer().append(this.questionLabel(question))
						.append(StringTable.I(372046))
						.append(tag).append(StringTable.I(343201)).toString();
				
				switch (fieldType) {
					case 1:
						this.writer.addSimpleEntry(
								columnName, label, 8,
								null);
						break;
					case 3:
						this.writer.addSimpleEntry(
								columnName, label, 8,
								null);
						break;
					case 2:
						this.writer.addSimpleEntry(
								columnName, label, 8,
								null);
						final HashMap options = new HashMap();
						options.put(SINGLE_CODE, StringTable.I(371911));
						options.put(ZERO_CODE, StringTable.I(371919));
						this.groupTypes.put(columnName, options);
						break;
					case 4:
						this.writer.addTextEntry(columnName, label,
								5,
								8,
								0, null, 3,
								0,
								1);
						break;
					case 5:
						this.writer.addShortEntry(
								columnName, label, 5,
								null);
						break;
				}
			}
			
			// Add the actual data
			if (fieldType == 2) {
				if (answerValues != null && answerValues[j] != null) {
					this.addValue(data, StringTable.I(371931), addingColumns);
				} else {
					this.addValue(data, StringTable.I(371867), addingColumns);
				}
			} else {
				if (answerValues == null) {
					this.addEmptyValues(data, fieldType, addingColumns);
				} else {
					if (answerValues[j] != null) {
						final int textLength = 
								this.addAnswerValue(answerValues[j],
										data, addingColumns);
						
						final int valueType = answerValues[j].getType();
						// Only text values report a length; addAnswerValue returns 0 for every
						// other type.
						if (valueType == 1) {
							this.recordLength(columnName, textLength,
									addingColumns);
						}
					} else {
						this.addEmptyValues(data, fieldType, addingColumns);
					}
				}
			}
		}
	}
	
	/**
	 * Adds a no-answer entry for a hidden field of the specified
	 * type.
	 * @param data the data array that is being populated.
	 * @param fieldType the type of field to add.
	 * @param addingColumns flag indicating whether columns are being added.
	 */
	private void addEmptyValues(ArrayList data, int fieldType,
			boolean addingColumns) {
		// Types 1 and 3 take an empty string; types 4 and 5 take StringTable.I(371867). Any other
		// type adds nothing.
		switch (fieldType) {
			case 1:
				this.addValue(data, "", addingColumns);
				break;
			case 3:
				this.addValue(data, "", addingColumns);
				break;
			case 5:
				this.addValue(data, StringTable.I(371867), addingColumns);
				break;
			case 4:
				this.addValue(data, StringTable.I(371867), addingColumns);
				break;
		}
	}
	
	/**
	 * Adds a rating question column to the existing list of columns.
	 * @param addingColumns should be false if only column count is wanted.
	 * @param row the row that is being assembled.
	 * @param answer the answer object (if any) for the question.
	 * @param question the question being processed.
	 * @param questionNumber the sequence number of the question in the survey.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	private void addRatingColumns(boolean addingColumns, boolean first,
			ArrayList row, Answer answer, Question question, int questionNumber)
			throws UnsupportedEncodingException {
		final String columnName = this.buildShortColumnName(
				StringTable.I(371869), questionNumber);
		if (columnName == null) {
			return;
		}
		
		if (addingColumns && first) {
			final String label = new StringBuffer().append(this.groupPrefix)
					.append(questionNumber).toString();
			this.groupNames.put(columnName, label);

			// Metadata
			final QuestionRating ratingQuestion = (QuestionRating) question;
			final String lowLabel = ratingQuestion.getLowLabel();
			final String highLabel = ratingQuestion.getHighLabel();
			final String skipLabel = ratingQuestion.getSkipLabel();

			// Example: maxRating 5 gives labels under "1", "5" and "0". With maxRating 1, the high
			// label replaces the low one under "1".
			final HashMap optionHash = new HashMap();
			if (lowLabel != null) {
				optionHash.put(SINGLE_CODE, lowLabel);
			}
			if (highLabel != null) {
				optionHash.put(String.valueOf(ratingQuestion.getMaxRating()),
						highLabel);
			}
			if (skipLabel != null) {
				optionHash.put(ZERO_CODE, skipLabel);
			}

			// Add column stats
			this.groupTypes.put(columnName, optionHash);
			
			// Metadata
			final String label2 = this.questionLabel(ratingQuestion);
			final RangeBounds range = new RangeBounds(0.0);
			this.writer.addTextEntry(columnName, label2, 
					5,
					8,
					0, range,
					2,
					0,
					1);
		}
		
		// Add data column
		if (answer != null) {
			final ChoiceAnswer choiceAnswer = (ChoiceAnswer) answer;
			// A negative choice index writes StringTable.I(371867). An index of 0 or more is
			// written as it is.
			if (choiceAnswer.getChoiceIndex() >= 0) {
				this.addValue(row, String.valueOf(choiceAnswer.getChoiceIndex()),
						addingColumns);
			} else {
				this.addValue(row, StringTable.I(371867), addingColumns);
			}
		} else {
			this.addValue(row, StringTable.I(371867), addingColumns);
		}
	}
	
	/**
	 * Adds a numeric question column to the existing list of columns.
	 * @param addingColumns should be false if only column count is wanted.
	 * @param row the row that is being assembled.
	 * @param answer the answer object (if any) for the question.
	 * @param question the question being processed.
	 * @param questionNumber the sequence number of the question in the survey.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	private void addNumericColumns(boolean addingColumns, boolean first,
			ArrayList row, Answer answer, Question question, int questionNumber)
			throws UnsupportedEncodingException {
		final String numericColumn = this.buildShortColumnName(
				StringTable.I(371869), questionNumber);
		if (numericColumn == null) {
			return;
		}
		
		// Also add simple column metadata
		if (addingColumns && first) {
			final String groupLabel = new StringBuffer().append(this.groupPrefix)
					.append(questionNumber).toString();
			this.groupNames.put(numericColumn, groupLabel);

			// Metadata
			final QuestionNumeric numericQuestion = (QuestionNumeric) question;
			
			final String label = this.questionLabel(numericQuestion);
			
			if (numericQuestion.allowsDecimals()) {
				this.writer.addTextEntry(numericColumn, label, 
						5,
						8,
						0, null,
						3,
						0,
						1);
			} else {
				this.writer.addShortEntry(numericColumn,
						label, 5,
						null);
			}
			
		}
		
		// Add data column value
		if (answer != null) {
			final NumericAnswer numericAnswer = (NumericAnswer) answer;
			if (numericAnswer.getNumericValue() != null) {
				this.addAnswerValue(numericAnswer.getNumericValue(),
						row, addingColumns);
			} else {
				this.addValue(row, StringTable.I(371867), addingColumns);
			}
		} else {
			this.addValue(row, StringTable.I(371867), addingColumns);
		}
	}
	
	/**
	 * Adds a dropdown question column to the existing list of columns.
	 * @param addingColumns should be false if only column count is wanted.
	 * @param row the row that is being assembled.
	 * @param answer the answer object (if any) for the question.
	 * @param question the question being processed.
	 * @param questionNumber the sequence number of the question in the survey.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	private void addDropdownColumns(boolean addingColumns, boolean first,
			ArrayList row, Answer answer, Question question, int questionNumber)
			throws UnsupportedEncodingException {
		String columnName;
		
		final DropdownQuestion dropdownQuestion = (DropdownQuestion) question;
		final MultipleChoiceAnswer multipleAnswer = (MultipleChoiceAnswer) answer;
		final ArrayList items = dropdownQuestion.getSettings().getDropdownItems();
		
		ArrayList selectedValues = null;
		if (multipleAnswer != null) {
			selectedValues = multipleAnswer.getSelectedValues();
		}
		
		// Single selection: one column for the question
		final boolean multipleOn = 
				dropdownQuestion.getSettings().getMultipleOn();
		// Single selection writes one column: in mode 1 the selected item value, with its length
		// recorded; in mode 2 its 1-based position among the items. Example: items A, B, C with B
		// selected give "B" or "2".
		if (!multipleOn) {
			columnName = this.buildShortColumnName(StringTable.I(371869), questionNumber);
			if (columnName == null) {
				return;
			}

			// Also add simple column metadata
			if (addingColumns && first) {
				final String groupLabel = new StringBuffer().append(this.groupPrefix).append(questionNumber)
						.toString();
				this.groupNames.put(columnName, groupLabel);

				// Metadata
				final String label = this.questionLabel(dropdownQuestion);
				this.writer.addSimpleEntry(
						columnName, label, 8, null);
				
				// Index mode: label each index with the item value
				if (this.valueMode == 2) {
					final HashMap indexMap = new HashMap();
					for (int i = 0; i < items.size(); i++) {
						final DropdownItem item = (DropdownItem) items.get(i);
						if (item != null && item.getItemValue() != null) {
							indexMap.put(String.valueOf(i + 1) /*index*/,
								item.getItemValue());
						}
					}
					if (indexMap.size() > 0) {
						this.groupTypes.put(columnName, indexMap);
					}
				}
			}

			for (int i = 0; i < items.size(); i++) {
				final String itemValue = 
					((DropdownItem) items.get(i)).getItemValue();
				// Returns on the first item, so exactly one empty value is added when there is no
				// answer.
				if (selectedValues == null) {
					this.addValue(row, "", addingColumns);
					return;
				}
				
				// Get the value and check if selected.
				for (int j = 0; j < selectedValues.size(); j++) {
					final String selectedValue = (String) selectedValues.get(j);
					if (itemValue.equals(selectedValue)) {
						switch (this.valueMode) {
							// Value mode: write the item value
							case 1:
								this.addValue(row, selectedValue, addingColumns);
								this.recordLength(columnName,
										selectedValue.getBytes(this.encoding).length,
										addingColumns);
								return;
							
							// Index mode: write the item index
							case 2:
								this.addValue(row, String.valueOf(i + 1),
										addingColumns);
								return;
						}
					}
				}
			}
			// Reached when no item matches, when the mode is neither 1 nor 2, or when there are no
			// items. One empty value is still added.
			this.addValue(row, "", addingColumns);
			
			// Multiple selection: one column for each item
		} else {
			for (int i = 0; i < items.size(); i++) {
				String itemValue = 
						((DropdownItem) items.get(i)).getItemValue();
				columnName = this.buildColumnName(StringTable.I(371869),
						questionNumber, "", i + 1);
				if (columnName == null) {
					return;
				}
				
				// Also add complex column metadata
				if (addingColumns && first) {
					// The cleaned value only feeds labels. This branch runs in the first pass,
					// where addValue drops data, so matching in the second pass uses the raw item
					// value.
					itemValue = this.cleanItemValue(itemValue);
					String groupLabel = new StringBuffer().append(this.groupPrefix)
							.append(questionNumber).toString();
					
					String columnLabel = "";
					final HashMap optionHash = new HashMap();
					
					switch (this.valueMode) {
						// Value mode: name the column by the item value
						case 1:
							groupLabel = new StringBuffer().append(groupLabel)
								.append(itemValue).toString();
							columnLabel = new StringBuffer().append(this.questionLabel(dropdownQuestion))
								.append(StringTable.I(369123))
								.append(itemValue).toString();
							optionHash.put(SINGLE_CODE, StringTable.I(371986));
							optionHash.put(ZERO_CODE, StringTable.I(371995));
							break;
						
						// Index mode: name the column by the item index
						case 2:
							groupLabel = new StringBuffer().append(groupLabel)
								.append(this.indexSeparator)
								.append(String.valueOf(i + 1)).toString();
							columnLabel = new StringBuffer().append(this.questionLabel(dropdownQuestion))
								.append(StringTable.I(95584)).append(String.valueOf(i + 1))
								.append(StringTable.I(343201)).toString();
							optionHash.put(SINGLE_CODE, 
								new StringBuffer().append(StringTable.I(372008))
								.append(itemValue).append(StringTable.I(343201)).toString());
							optionHash.put(ZERO_CODE, 
								new StringBuffer().append(StringTable.I(372019))
								.append(itemValue).append(StringTable.I(343201)).toString());
							break;
					}
					
					this.groupNames.put(columnName, groupLabel);
					this.writer.addSimpleEntry( 
							columnName, columnLabel, 8, 
							null);
					this.groupTypes.put(columnName, optionHash);
				}
				
				// Finally the data
				if (selectedValues == null) {
					this.addValue(row, "", addingColumns);
				} else {
					boolean answered = false;
					for (int j = 0; j < selectedValues.size(); j++) {
						if (itemValue.equals(((String) selectedValues.get(j)))) {
							this.addValue(row, StringTable.I(371931), addingColumns);
							answered = true;
						}
					}
					if (!answered) {
						this.addValue(row, StringTable.I(371867), addingColumns);
					}
				}
			}
		}
	}
	
	/**
	 * Adds one or more columns for the multiple choice question to the
	 * existing list of columns.
	 * @param addingColumns should be false if only column count is wanted.
	 * @param row the row that is being assembled.
	 * @param answer the answer object (if any) for the question.
	 * @param question the question being processed.
	 * @param questionNumber the sequence number of the question in the survey.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	private void addMultipleChoiceColumns(
			boolean addingColumns, boolean first, ArrayList row,
			Answer answer, Question question, int questionNumber) 
			throws UnsupportedEncodingException {
		String columnName;
		
		final OptionQuestion multipleQuestion = 
			(OptionQuestion) question;
		final ResponseSlots slotsAnswer = (ResponseSlots) answer;
		
		final int optionCount = multipleQuestion.getOptionCount();
		boolean[] flags = null;
		
		if (answer != null) {
			flags = slotsAnswer.getFlags();
		}
		
		// Either add one or multiple columns
		final boolean multipleOn = multipleQuestion.isMultiSelect();
		if (!multipleOn) {
			columnName = this.buildShortColumnName(StringTable.I(371869), questionNumber);
			if (columnName == null) {
				return;
			}

			// Also add simple column metadata
			if (addingColumns && first) {
				final String label = new StringBuffer().append(this.groupPrefix)
						.append(questionNumber).toString();
				this.groupNames.put(columnName, label);

				// Metadata
				String metaLabel = this.questionLabel(multipleQuestion);
				this.writer.addSimpleEntry(
						columnName, metaLabel, 8, 
						null);
				
				if (this.valueMode == 2) {
					final HashMap indexMap = new HashMap();
					for (int i = 0; i < optionCount; i++) {
						String value = multipleQuestion.getOption(i).getOptionText();
						if (i == optionCount - 1) {
							value = Utilities.cleanLastOptionText(value);
						}
						if (value != null) {
							value = value.replaceAll(StringTable.I(2738), "")
								.replaceAll(StringTable.I(365891), "");
							indexMap.put(String.valueOf(i + 1) /*index*/, value);
						}
					}
					if (indexMap.size() > 0) {
						this.groupTypes.put(columnName, indexMap);
					}
				}
			}

			// One value is written for each set flag. With no flag set, one empty value is
			// written.
			boolean answered = false;
			for (int i = 0; i < optionCount; i++) {
				if (flags != null && flags[i]) {
					String optionText = multipleQuestion.getOption(i).getOptionText();
					// Only the last option's text passes through cleanLastOptionText, both here
					// and in the value labels, so values and labels stay alike.
					if (i == optionCount - 1) {
						optionText = Utilities.cleanLastOptionText(optionText);
					}
					if (optionText != null) {
						optionText = optionText.replaceAll(StringTable.I(2738), "")
							.replaceAll(StringTable.I(365891), "");
					}
					
					// Add value based on selected mode.
					switch (this.valueMode) {
						// Value mode: write the option text
						case 1:
							// A null option text falls back to the 1-based index, as in mode 2.
							if (optionText != null) {
								// Use raw value
								this.addValue(row, optionText, addingColumns);
								this.recordLength(columnName,
										optionText.getBytes(this.encoding).length,
										addingColumns);
							} else {
								// Use numeric index
								this.addValue(row, String.valueOf(i + 1),
										addingColumns);
							}
							break;
						
						// Index mode: write the option index
						case 2:
							this.addValue(row, String.valueOf(i + 1),
									addingColumns);
							break;
					}
					
					answered = true;
				}
			}
			if (!answered) {
				this.addValue(row, "", addingColumns);
			}
			// Then add multiple columns
		} else {
			for (int i = 0; i < optionCount; i++) {
				columnName = this.buildColumnName(StringTable.I(371869),
						questionNumber, "", i + 1);
				if (columnName == null) {
					return;
				}
				
				// Also add complex column metadata
				if (addingColumns && first) {
					String groupLabel = new StringBuffer().append(this.groupPrefix)
							.append(questionNumber).toString();
					
					String value = multipleQuestion.getOption(i).getOptionText();
					if (i == optionCount - 1) {
						value = Utilities.cleanLastOptionText(value);
					}
					String itemValue = cleanItemValue(value);

					String columnLabel = "";
					final HashMap optionHash = new HashMap();
					
					switch (this.valueMode) {
						// Value mode: name the column by the option text
						case 1:
							groupLabel = new StringBuffer().append(groupLabel)
								.append(itemValue).toString();
							columnLabel = new StringBuffer().append(this.questionLabel(multipleQuestion))
								.append(StringTable.I(343199))
								.append(itemValue)
								.append(StringTable.I(343201)).toString();
							optionHash.put(SINGLE_CODE, StringTable.I(371986));
							optionHash.put(ZERO_CODE, StringTable.I(371995));
							break;
						
						// Index mode: name the column by the option index
						case 2:
							groupLabel = new StringBuffer().append(groupLabel)
								.append(this.indexSeparator)
								.append(String.valueOf(i + 1)).toString();
							columnLabel = new StringBuffer().append(this.questionLabel(multipleQuestion))
								.append(StringTable.I(343199))
								.append(String.valueOf(i + 1))
								.append(StringTable.I(343201)).toString();
							optionHash.put(SINGLE_CODE, 
								new StringBuffer().append(StringTable.I(372008))
								.append(itemValue).append(StringTable.I(343201)).toString());
							optionHash.put(ZERO_CODE, 
								new StringBuffer().append(StringTable.I(372019))
								.append(itemValue).append(StringTable.I(343201)).toString());
							break;
					}
					this.groupNames.put(columnName, groupLabel);
					this.writer.addSimpleEntry( 
							columnName, columnLabel, 
							8, null);
					
					this.groupTypes.put(columnName, optionHash);
				}
				
				if (flags != null && flags[i]) {
					this.addValue(row, StringTable.I(371931), addingColumns);
				} else {
					this.addValue(row, StringTable.I(371867), addingColumns);
				}
			}
		}
		
		// Add a single text column, but only if the last option has a field.
		if (!multipleQuestion.getOption(optionCount - 1).getHasField()) {
			return;
		}
		columnName = this.buildColumnName(StringTable.I(371869),
				questionNumber, StringTable.I(372034), 1);
		if (columnName == null) {
			return;
		}
		if (addingColumns && first) {
			String groupLabel = new StringBuffer().append(this.groupPrefix).append(questionNumber)
					.toString();
			String columnLabel = StringTable.I(372036);
			switch (this.valueMode) {
				// Value mode: name the column by the last option text
				case 1:
					final QuestionMultipleOption lastOption =
						multipleQuestion.getOption(multipleQuestion.getOptionCount() - 1);
					columnLabel = cleanItemValue(
							Utilities.cleanLastOptionText(
							new StringBuffer().append(columnLabel)
								.append(lastOption.getOptionText())
								.toString()));
					groupLabel = new StringBuffer().append(groupLabel).append(columnLabel).toString();
					break;
				
				// Index mode: name the column by the option count
				case 2:
					columnLabel = new StringBuffer().append(columnLabel)
						.append(this.indexSeparator).append(optionCount).toString();
					groupLabel = new StringBuffer().append(groupLabel).append(columnLabel).toString();
					break;
			}
			this.groupNames.put(columnName, groupLabel);
			
			// Metadata
			final String label = new StringBuffer().append(this.questionLabel(multipleQuestion))
					.append(StringTable.I(343199))
					.append(columnLabel)
					.append(StringTable.I(343201)).toString();

			this.writer.addSimpleEntry(
					columnName, label, 8, null);
		}
		
		// Add other text since there is a free text field in the list
		if (slotsAnswer != null && this.includeFreeText) {
			// Add the value in the last slot, regardless if it was selected
			final PipingValue value = slotsAnswer.getValue(
					flags.length - 1);
			if (value != null && !value.isEmpty()) {
				this.recordLength(columnName,
						this.addAnswerValue(value, row, addingColumns),
						addingColumns);
			} else {
				this.addValue(row, "", addingColumns);
			}
		} else {
			this.addValue(row, "", addingColumns);
		}
	}
	
	/**
	 * Adds one or more columns for the matrix question to the existing list 
	 * of columns.
	 * @param requestMode should be false if only column count is wanted.
	 * @param row the row that is being assembled.
	 * @param answer the answer object (if any) for the question.
	 * @param question the question being processed.
	 * @param questionNumber the sequence number of the question in the survey.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	private void addMatrixColumns(
			boolean requestMode, boolean first, ArrayList row,
			Answer answer, Question question, int questionNumber)
			throws UnsupportedEncodingException {
		int runningCount = 0; // column index
		
		// Fetch answer and matrix cells
		final MatrixAnswer matrixAnswer = (MatrixAnswer) answer;
		final MatrixQuestion matrixQuestion = (MatrixQuestion) question;
		
		PipingValue[][] answerGrid = null;
		if (matrixAnswer != null && !matrixAnswer.isEmpty()) {
			answerGrid = matrixAnswer.getCells();
		}
		final QuestionMatrixCell[][] questionCells =
			matrixQuestion.getCellMatrix();
		final ArrayList groupList = new ArrayList();
		
		// Scan the layout and add the column data
		for (int x = 0; x < questionCells[0].length; x++) {
			for (int y = 0; y < questionCells.length; y++) {
				final QuestionMatrixCell cell = questionCells[y][x];
				if (cell == null) {
					continue;
				}
				
				final int cellType = cell.getType();
				// These cell types get no column, here and in addGridGroup.
				if (cellType == 1
						|| cellType == 8) {
					continue;
				}
				
				final QuestionMatrixGroup group = 
					matrixQuestion.getGroup(y, x);
				if (group != null) { // add a group of columns
					if (!groupList.contains(group)) {
						runningCount = this.addMatrixGroup(
								requestMode, first, row, matrixQuestion, 
								answerGrid, questionCells, group, 
								questionNumber, runningCount);
						groupList.add(group);
					}
				}
				
				// Otherwise, add a column for the single cell
				else {
					// runningCount is raised before the name is built, so single cells are
					// numbered from 1.
					runningCount++;
					// stop adding if max column has been reached
					final String columnName = this.buildColumnName(
							StringTable.I(371869),
							questionNumber, "", runningCount);
					if (columnName == null) {
						return;
					}
					
					// Also add column metadata
					if (requestMode && first) {
						final String groupLabelPrefix =
							new StringBuffer().append(this.rowPrefix)
							.append(x + 1).append(this.columnPrefix)
							.append(y + 1).toString();
						final String groupLabel = 
							new StringBuffer().append(this.groupPrefix)
							.append(questionNumber).append(groupLabelPrefix).toString();

						this.groupNames.put(columnName, groupLabel);

						// Column values and labels
						final String columnLabel =
							new StringBuffer().append(this.questionLabel(matrixQuestion))
							.append(StringTable.I(343199))
							.append(groupLabelPrefix)
							.append(StringTable.I(343201)).toString();
						
						// Column types
						switch (cellType) {
							case 2:
							case 5:
								this.writer.addSimpleEntry(columnName,
										columnLabel,
										8,
										null);
								break;
							case 3:
								this.writer.addSimpleEntry(columnName,
										columnLabel,
										8,
										null);
								final HashMap optionHash = new HashMap();
								optionHash.put(SINGLE_CODE, StringTable.I(371911));
								optionHash.put(ZERO_CODE, StringTable.I(371919));
								
								this.groupTypes.put(columnName, optionHash);
								break;
							case 6:
								this.writer.addTextEntry(columnName, 
										columnLabel, 
										5,
										8,
										0, null,
										3,
										0,
										1);
								break;
							case 7:
								this.writer.addShortEntry(columnName,
										columnLabel,
										5,
										null);
								break;
						}
					}

					// Then finally add the real answer
					if (cellType == 3) {
						if (answerGrid != null && answerGrid[y][x] != null) {
							this.addValue(row, StringTable.I(371931), requestMode);
						} else {
							this.addValue(row, StringTable.I(371867), requestMode);
						}
					} else if (answerGrid == null) {
						this.addCellEmptyValues(row, cellType, requestMode);
					} else {
						if (answerGrid[y][x] != null) {
							final int textLength = this.addAnswerValue(
									answerGrid[y][x], row, requestMode);
							if (answerGrid[y][x].getType() 
									== 1) {
								this.recordLength(columnName, textLength,
										requestMode);
							}
						} else {
							this.addCellEmptyValues(row, cellType, requestMode);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes the missing columns for the given cell type.
	 * @param row the row to add to.
	 * @param cellType the type of the cell.
	 * @param addingColumns flag indicating whether columns are being added.
	 */
	private void addCellEmptyValues(ArrayList row,
			int cellType, boolean addingColumns) {
		// Types 2 and 5 take an empty string; types 6 and 7 take StringTable.I(371867). Any other
		// type adds nothing.
		switch (cellType) {
			case 2:
				this.addValue(row, "", addingColumns);
				break;
			case 5:
				this.addValue(row, "", addingColumns);
				break;
			case 6:
				this.addValue(row, StringTable.I(371867), addingColumns);
				break;
			case 7:
				this.addValue(row, StringTable.I(371867), addingColumns);
				break;
		}
	}
	
	/**
	 * Adds a group of columns according to the type of the given matrix group
	 * object.
	 * @param addingColumns whether columns are being added.
	 * @param row the row to add the columns to.
	 * @param group the group to add.
	 * @return the running column count.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	private int addMatrixGroup(
			boolean addingColumns, boolean first, ArrayList row,
			MatrixQuestion matrixQuestion, PipingValue[][] answers,
			QuestionMatrixCell[][] cells,
			QuestionMatrixGroup group, int questionNumber, int runningCount)
			throws UnsupportedEncodingException {
		int returnCount = runningCount;
		
		// Types 1 and 2 share the row layout. Other group types add no columns and return the
		// count unchanged.
		switch (group.getGroupType()) {
			case 1:
			case 2:
				returnCount = addMatrixRowGroup(addingColumns, first,
						row, matrixQuestion, answers,
						cells, group, questionNumber, runningCount);
				break;
			
			case 3:
				returnCount = addMatrixCountGroup(addingColumns, first,
						row, matrixQuestion, answers,
						cells, group, questionNumber, runningCount);
				break;
		
			case 4:
				returnCount = addMatrixCheckGroup(addingColumns, first,
						row, matrixQuestion, answers,
						cells, group, questionNumber, runningCount);
				break;
			
			// The grid group is written out as individual cell columns.
			case 5:
				returnCount = addGridGroup(addingColumns, first,
						row, matrixQuestion, answers,
						cells, group, questionNumber, runningCount);
				break;
		}
		
		return returnCount;
	}
	
	/**
	 * Adds one column for each row of the given row group.
	 * @param addingColumns whether columns are being added.
	 * @param row the row to add the columns to.
	 * @param group the row group to add
	 * @return the running column count.
	 * @throws UnsupportedEncodingException if cleaning strings fails.
	 */
	private int addMatrixRowGroup(
			boolean addingColumns, boolean first, ArrayList row,
			MatrixQuestion matrixQuestion, PipingValue[][] answers,
			QuestionMatrixCell[][] cells,
			QuestionMatrixGroup group, int questionNumber, int runningCount)
			throws UnsupportedEncodingException {	
		String columnName;
		
		final String groupName = cleanItemValue(group.getGroupName());
		final int startx = group.getStartx();
		final int finalx = group.getEndx();
		final int starty = group.getStarty();
		final int finaly = group.getEndy();
		
		int returnCount = runningCount;
		final HashMap optionHash = new HashMap();
		
		// Adds one column for each row of the group. The value is the 1-based position of the
		// first answered type 3 or 4 cell in that row, counting only those types, or "" when none
		// is answered. Example: option cells at x = 2..5 with the answer at x = 4 give "3".
		for (int y = starty; y <= finaly; y++) {
			String optionNumber = "";
			
			returnCount++;
			columnName = this.buildColumnName(StringTable.I(371869),
					questionNumber, "", returnCount);
			if (columnName == null) {
				// The count is taken back so that it equals the number of columns actually added.
				// The other group helpers do the same.
				returnCount--;
				return returnCount;
			}
			
			int cellIndex = 1;
			
			// Also add simple column metadata
			if (addingColumns && first) {
				final String label = new StringBuffer().append(this.groupPrefix)
						.append(questionNumber).append(groupName)
						.append(this.rowPrefix).append(y - starty + 1).toString();
				this.groupNames.put(columnName, label);
				
				// Metadata				
				final String labelPrefix =
					new StringBuffer().append(this.questionLabel(matrixQuestion))
					.append(StringTable.I(371886)).append(returnCount)
					.append(StringTable.I(371966)).toString();
				String columnLabel = labelPrefix;
				
				// First, look at the left for a statement
				for (int x = startx; x >= 1; x--) {
					final QuestionMatrixCell leftCell = cells[x - 1][y];
					if (leftCell != null &&
							leftCell.getType() == 1) {
						final String leftCellLabel = leftCell.getLabel();
						if (leftCellLabel != null && !leftCellLabel.equals("")) {
							columnLabel = cleanText(leftCellLabel);
							break;
						}
					}
				}
				
				// Then write out a metadata entry based on the collected values
				this.writer.addEntry(
						columnName, 
						columnLabel, 
						1, 
						8, 
						null /*range*/, 
						2, 
						0,
						1);
				
				// Also add the options. Only the first row is queried.
				if (y == starty && starty >= 1) {
					// Use the headers above the group as value labels.
					cellIndex = 1;
					for (int x = startx; x <= finalx; x++) {
						final QuestionMatrixCell cell = cells[x][starty - 1];
						
						if (cell != null &&
								cell.getType() == 1) {
							final String optionLabel = cleanLabel(cell.getLabel());
							if (optionLabel != null && !optionLabel.equals("")) {
								optionHash.put(String.valueOf(cellIndex),
										optionLabel);
							}
						}
						cellIndex++;
					}
				}
				if (optionHash.size() > 0) {
					this.groupTypes.put(columnName, optionHash);
				}
			}
			
			// Write the index of the selected option
			cellIndex = 1;
			for (int x = startx; x <= finalx; x++) {
				final QuestionMatrixCell cell = cells[x][y];
				
				if (cell != null) {
					final int type = cell.getType();
					if (type == 4 ||
							type == 3) {
						if (answers != null && answers[x][y] != null) {
							optionNumber = String.valueOf(cellIndex);
							// Setting x to finalx ends the scan after this cell. The test below
							// then keeps cellIndex at the answered position.
							x = finalx; // end the scan
						}
						if (x < finalx) {
							cellIndex++;
						}
					}
				}
			}
			
			this.addValue(row, optionNumber, addingColumns);
		}
		
		return returnCount;
	}
	
	/**
	 * Adds a single column to the given row according to the 
	 * count group object specifications.
	 * @param addingColumns whether columns are being added.
	 * @param row the row to add the columns to.
	 * @param group the row group to add
	 * @return the running column count.
	 * @throws UnsupportedEncodingException if cleaning strings fails.
	 */
	private int addMatrixCountGroup(
			boolean addingColumns, boolean first, ArrayList row,
			MatrixQuestion matrixQuestion, PipingValue[][] answers,
			QuestionMatrixCell[][] cells,
			QuestionMatrixGroup group, int questionNumber, int runningCount)
			throws UnsupportedEncodingException {
		String columnName;
		
		final String groupName = cleanItemValue(group.getGroupName());
		final int startx = group.getStartx();
		final int finalx = group.getEndx();
		final int starty = group.getStarty();
		final int finaly = group.getEndy();
		
		int returnCount = runningCount;
		
		// Only one simple column should be added, so first find the index
		// of the first answered cell.
		int cellIndex = 0;
		String columnValue = "";
		// Cells are visited row by row, left to right, counting only type 4 cells. Example: a 2 by
		// 3 group of such cells answered at the first cell of the second row gives "4". No answer
		// gives "". The value is found before the column name is checked.
		cellSearch:
		for (int y = starty; y <= finaly; y++) {
			for (int x = startx; x <= finalx; x++) {
				final QuestionMatrixCell cell = cells[x][y];
				
				if (cell != null) {
					final int type = cell.getType();
					if (type == 4) {
						cellIndex++;
						if (answers != null && answers[x][y] != null) {
							columnValue = String.valueOf(cellIndex);
							break cellSearch;
						}
					}
				}
			}
		}
		
		returnCount++;
		columnName = this.buildColumnName(StringTable.I(371869),
				questionNumber, "", returnCount);
		if (columnName == null) {
			returnCount--;
			return returnCount;
		}
		
		if (addingColumns && first) {
			final String groupLabel = new StringBuffer().append(this.groupPrefix)
					.append(questionNumber).append(groupName).toString();
			this.groupNames.put(columnName, groupLabel);

			// Metadata
			final String labelPrefix =
				new StringBuffer().append(this.questionLabel(matrixQuestion))
				.append(StringTable.I(371933)).append(returnCount)
				.append(StringTable.I(371895)).toString();
			
			// Then write out a metadata entry based on the collected values
			this.writer.addSimpleEntry(
					columnName, labelPrefix, 8, 
					null);
		}
		
		this.addValue(row, columnValue, addingColumns);
		
		return returnCount;
	}
	
	/**
	 * Adds one column for each option cell of the given check group.
	 * @param requestMode whether columns are being added.
	 * @param row the row to add the columns to.
	 * @param group the row group to add
	 * @return the running column count.
	 * @throws UnsupportedEncodingException if cleaning strings fails.
	 */
	private int addMatrixCheckGroup(
			boolean requestMode, boolean first, ArrayList row,
			MatrixQuestion matrixQuestion, PipingValue[][] answers,
			QuestionMatrixCell[][] cells,
			QuestionMatrixGroup group, int questionNumber, int runningCount)
			throws UnsupportedEncodingException {
		String columnName;
		
		final String groupName = cleanItemValue(group.getGroupName());
		final int startx = group.getStartx();
		final int finalx = group.getEndx();
		final int starty = group.getStarty();
		final int finaly = group.getEndy();
		
		int returnCount = runningCount;
		
		// Add a column for each and every checkable option
		for (int y = starty; y <= finaly; y++) {
			for (int x = startx; x <= finalx; x++) {
				final QuestionMatrixCell cell = cells[x][y];
				
				if (cell == null) {
					continue;
				}
				final int type = cell.getType();
				if (type != 3) {
					continue;
				}
				
				returnCount++;
				columnName = this.buildColumnName(StringTable.I(371869),
						questionNumber, "", returnCount);
				if (columnName == null) {
					returnCount--;
					return returnCount;
				}
				
				// Also add simple column metadata
				if (requestMode && first) {
					final String label = new StringBuffer().append(this.groupPrefix)
							.append(questionNumber).append(groupName)
							.append(this.rowPrefix).append(y - starty + 1)
							.append(this.columnPrefix).append(x - startx + 1).toString();
					this.groupNames.put(columnName, label);

					// Metadata
					final String labelPrefix =
						new StringBuffer().append(this.questionLabel(matrixQuestion))
						.append(StringTable.I(371886)).append(returnCount)
						.append(StringTable.I(371895)).toString();
					
					// First, look at the left for a statement
					String columnLabel = labelPrefix;
					boolean found = false;
					
					for (int x1 = startx; x1 >= 1; x1--) {
						final QuestionMatrixCell leftCell = cells[x1 - 1][y];
						if (leftCell != null &&
								leftCell.getType() == 1) {
							final String leftCellLabel = leftCell.getLabel();
							if (leftCellLabel != null && !leftCellLabel.equals("")) {
								columnLabel = leftCellLabel;
								found = true;
								break;
							}
						}
					}

					// Then, look upwards for a statement
					for (int y1 = starty; y1 >= 1; y1--) {
						final QuestionMatrixCell topCell = cells[x][y1 - 1];
						if (topCell != null &&
								topCell.getType() == 1) {
							final String topCellLabel = topCell.getLabel();
							if (found && topCellLabel != null && !topCellLabel.equals("")) {
								columnLabel =
									new StringBuffer().append(columnLabel)
									.append(StringTable.I(95584))
									.append(topCellLabel)
									.append(StringTable.I(343201)).toString();
								columnLabel = cleanText(columnLabel);
								break;
							}
						}
					}

					// Then write out a metadata entry based on the collected values
					this.writer.addSimpleEntry(
							columnName, 
							columnLabel, 
							8, 
							null);
					final HashMap optionHash = new HashMap();
					optionHash.put(SINGLE_CODE, StringTable.I(371911));
					optionHash.put(ZERO_CODE, StringTable.I(371919));
					
					this.groupTypes.put(columnName, optionHash);
				}
				
				if (answers != null && answers[x][y] != null) {
					this.addValue(row, StringTable.I(371931), requestMode);
				} else {
					this.addValue(row, StringTable.I(371867), requestMode);
				}
			}
		}
		
		return returnCount;
	}
	
	/**
	 * Adds one column for each non-label and non-empty cell of the given
	 * grid group.
	 * @param requestMode whether columns are being added.
	 * @param row the row to add the columns to.
	 * @param group the row group to add
	 * @return the running column count.
	 * @throws UnsupportedEncodingException if cleaning strings fails.
	 */
	private int addGridGroup(
			boolean requestMode, boolean first, ArrayList row,
			MatrixQuestion matrixQuestion, PipingValue[][] answers,
			QuestionMatrixCell[][] cells,
			QuestionMatrixGroup group, int questionNumber, int runningCount)
			throws UnsupportedEncodingException {
		String columnName;
		
		final String groupName = cleanItemValue(group.getGroupName());
		final int startx = group.getStartx();
		final int finalx = group.getEndx();
		final int starty = group.getStarty();
		final int finaly = group.getEndy();
		
		int returnCount = runningCount;
		
		// Add a column for any non-label and non-empty cell.
		for (int y = starty; y <= finaly; y++) {
			for (int x = startx; x <= finalx; x++) {
				final QuestionMatrixCell cell = cells[x][y];
				
				if (cell == null) {
					continue;
				}
				final int type = cell.getType();
				if (type == 1 ||
						type == 8) {
					continue;
				}
				
				returnCount++;
				columnName = this.buildColumnName(StringTable.I(371869),
						questionNumber, "", returnCount);
				if (columnName == null) {
					returnCount--;
					return returnCount;
				}

				// Also add simple column metadata
				if (requestMode && first) {
					final String label = new StringBuffer().append(this.groupPrefix)
							.append(questionNumber).append(groupName)
							.append(this.rowPrefix).append(y - starty + 1)
							.append(this.columnPrefix).append(x - startx + 1).toString();
					this.groupNames.put(columnName, label);

					// Metadata
					final String labelPrefix =
						new StringBuffer().append(this.questionLabel(matrixQuestion))
						.append(StringTable.I(371886)).append(returnCount)
						.append(StringTable.I(371895)).toString();				
					
					// Use the label left of the group, if any
					String columnLabel = labelPrefix;
					// Unlike the row group, only the cell directly left of the group is checked.
					if (startx >= 1) {
						final QuestionMatrixCell leftCell = cells[startx - 1][y];
						if (leftCell != null &&
								leftCell.getType() == 1) {
							final String leftCellLabel = leftCell.getLabel();
							if (leftCellLabel != null && !leftCellLabel.equals("")) {
								columnLabel = cleanText(leftCellLabel);
							}
						}
					}

					// Then write out a metadata entry based on the collected values
					switch (type) {
						case 2:
						case 5:
							this.writer.addSimpleEntry(
									columnName, columnLabel, 
									8, null);
							break;
						case 3:
							this.writer.addSimpleEntry(
									columnName, columnLabel, 
									8, null);
							final HashMap optionHash = new HashMap();
							optionHash.put(SINGLE_CODE, StringTable.I(371911));
							optionHash.put(ZERO_CODE, StringTable.I(371919));
							this.groupTypes.put(columnName, optionHash);
							break;
						case 6:
							this.writer.addTextEntry(columnName, columnLabel,
									5,
									8,
									0, null, 3,
									0,
									1);
							break;
						case 7:
							this.writer.addShortEntry(columnName, columnLabel,
									5,
									null);
							break;
					}
				}
				
				// Add data column value
				if (type == 3) {
					if (answers != null && answers[x][y] != null) {
						this.addValue(row, StringTable.I(371931), requestMode);
					} else {
						this.addValue(row, StringTable.I(371867), requestMode);
					}
				} else {
					// Then finally add the real answer
					if (answers == null) {
						this.addCellEmptyValues(row, type, requestMode);
					} else {
						if (answers[x][y] != null) {
							final int textLength = this.addAnswerValue(
									answers[x][y], row, requestMode);
							if (answers[x][y].getType() 
									== 1) {
								this.recordLength(columnName, textLength,
										requestMode);
							}
						} else {
							this.addCellEmptyValues(row, type, requestMode);
						}
					}
				}
			}
		}
		
		return returnCount;
	}
	
	/**
	 * Adds the column for the free text that goes with a question, if the
	 * question asks for it.
	 * @param addingColumns whether columns are being added.
	 * @param first whether this is the first respondent of the run.
	 * @param data the row that is being exported.
	 * @param answer the answer of the respondent, if any.
	 * @param question the question being processed.
	 * @param questionNumber the sequence number of the question.
	 * @throws UnsupportedEncodingException if any string cleaning fails;
	 */
	private void addOtherTextColumn(boolean addingColumns,
			boolean first, ArrayList data, Answer answer, 
			Question question, int questionNumber)
			throws UnsupportedEncodingException {
		// Only questions for which isStrictCompare() is true get this column. For them it appears
		// in every row, empty unless includeFreeText is set and the answer has a non-empty value.
		if (!question.isFreeTextOn()) {
			return;
		}

		String columnName = this.buildColumnName(StringTable.I(371869), questionNumber,
				StringTable.I(371871), 1);
		if (columnName == null) {
			return;
		}

		if (addingColumns && first) {
			String label = new StringBuffer().append(this.groupPrefix).append(questionNumber)
					.append(this.extraPrefix).toString();
			
			this.groupNames.put(columnName, label);
			
			final String extraLabel = new StringBuffer().append(this.questionLabel(question))
					.append(StringTable.I(371873)).toString();
			
			this.writer.addSimpleEntry( 
					columnName, 
					extraLabel, 
					8, 
					null);
		}
		
		// Write out the free text value
		if (this.includeFreeText && answer != null) {
			final PipingValue textValue = answer.getValue();
			if (textValue != null && !textValue.isEmpty()) {
				this.recordLength(columnName,
						this.addAnswerValue(textValue, data, addingColumns),
						addingColumns);
			} else {
				this.addValue(data, "", addingColumns);
			}
		} else {
			this.addValue(data, "", addingColumns);
		}
	}
	
	/**
	 * Returns the byte length written for non-empty text, capped at 32767, and 0 in every other
	 * case, so only text feeds recordLength. A null value adds nothing.
	 */
	private int addAnswerValue(PipingValue value, ArrayList row, 
			boolean addingColumns)
			throws UnsupportedEncodingException {
		if (value == null) {
			return 0;
		}
		
		switch (value.getType()) {
			case 1:
				// Without includeFreeText, text is written as an empty string, but the column
				// remains.
				if (this.includeFreeText) {
					final String text = value.getText();
					if (text != null && !text.equals("")) {
						return addStringValue(row,
							new String(text).replaceAll(StringTable.I(371566),
								StringTable.I(369123)), addingColumns);
					} else {
						this.addValue(row, "", addingColumns);
					}
				} else {
					this.addValue(row, "", addingColumns);
				}
				break;
			case 2:
				// Long.MIN_VALUE marks no value. Other longs are written as doubles, so 42 becomes
				// "42.0".
				if (value.getLongValue() > Long.MIN_VALUE) {
					this.addValue(row,
						String.valueOf(new Long(value.getLongValue()).doubleValue()),
						addingColumns);
				} else {
					this.addValue(row, StringTable.I(371867), addingColumns);
				}
				break;
			case 3:
				// Double.MIN_VALUE is the value treated as none. Others are written by
				// String.valueOf, so 3.5 becomes "3.5".
				if (value.getDoubleValue() != Double.MIN_VALUE) {
					this.addValue(row, String.valueOf(value.getDoubleValue()), 
							addingColumns);
				} else {
					this.addValue(row, StringTable.I(371867), addingColumns);
				}
				break;
		}
		
		return 0;
	}
	
	/**
	 * Adds the basic respondent columns to the column array.
	 * @param respondent the respondent object to get basic column values from.
	 */
	private void addRespondentColumns(Respondent respondent, ArrayList row, 
			boolean addingColumns, boolean first) 
			throws UnsupportedEncodingException {
		// Add metadata for the ID, start and end date and extra
		if (addingColumns && first) {
			final String idVariable = StringTable.I(371642);
			final String idLabel = this.labelRespondentId;
			this.groupNames.put(idVariable, idLabel);
			// Metadata
			this.writer.addSimpleEntry(idVariable, StringTable.I(371646),
					8, null);
			
			final String startVariable = StringTable.I(371668);
			final String startLabel = this.labelStartDate;
			this.groupNames.put(startVariable, startLabel);
			// Metadata
			String dateString = StringTable.I(371674);
			this.writer.addTextEntry(startVariable, dateString, 22,
					17, 0,
					null, 3,
					0, 1);
			
			final String endVariable = StringTable.I(371737);
			final String endLabel = this.labelEndDate;
			this.groupNames.put(endVariable, endLabel);
			// Metadata
			dateString = StringTable.I(371743);
			this.writer.addTextEntry(endVariable, dateString, 22,
					17, 0,
					null, 3,
					0, 1);
			
			// Also add the extra string variable
			final String extraVariable = StringTable.I(371807);
			final String extraLabel = this.labelExtra;
			
			this.groupNames.put(extraVariable, extraLabel);
			// Metadata
			this.writer.addSimpleEntry(extraVariable, StringTable.I(371813),
					5, null);
			if (this.includeAttributes) {
				for (int i = 0; i < this.attributeNames.size(); i++) {
					final String name = (String) this.attributeNames.get(i);
					final String variableName = this.buildShortColumnName(
							StringTable.I(371841), i + 1);
					if (variableName == null) {
						break;
					}
					this.groupNames.put(variableName, name);
					// Metadata
					this.writer.addSimpleEntry(variableName,
							new StringBuffer().append(StringTable.I(371843)).append(i + 1)
									.toString(), 8, null);
				}
			}
		}

		// Add the actual value data.
		// Respondent ID, Start & Completion Date
		final String respondentIdString = String.valueOf(respondent.getId());
		// The ID bypasses addValue, so even a first-pass row holds it. First-pass rows are only
		// counted, never written.
		row.add(respondentIdString);
		
		// Dates are written as seconds since the Gregorian calendar change,
		// shifted by 25 hours.
		GregorianCalendar cal = new GregorianCalendar();
		GregorianCalendar.getInstance();
		Date gregorianDate = cal.getGregorianChange();
		
		// The existing note says the result is shifted by 25 hours, which is 90,000 seconds.
		// Example: a start 3,600,000 ms after getGregorianChange() gives 3,600 s + 90,000 s =
		// 93600. The integer division drops the milliseconds.
		final String startMsString = String.valueOf(
				(new Date(respondent.getStartTime()).getTime() - gregorianDate.getTime())
				/ 1000 + 25 * 3600);
		this.addValue(row, startMsString, addingColumns);
		
		// CASE: not completed
		if (respondent.getEndTime() == 0) {
			this.addValue(row, String.valueOf(StringTable.I(371867)),
					addingColumns);
		}
		// CASE: completion
		else {
			this.addValue(row, String.valueOf(
					(new Date(respondent.getEndTime()).getTime() - gregorianDate.getTime()) 
					/ 1000 + 25 * 3600), addingColumns);
		}
		
		// Extra
		final String extraString =
			respondent.getExtra() != null ?
			respondent.getExtra() : "";
		this.addValue(row, extraString, addingColumns);
		
		// Record the ID and extra string lengths
		this.recordLength(StringTable.I(371642),
				respondentIdString.getBytes(this.encoding).length,
				addingColumns);
		
		this.recordLength(StringTable.I(371807),
				extraString.getBytes(this.encoding).length,
				addingColumns);
		
		// Add custom attributes, if requested.
		if (this.includeAttributes) {
			final HashMap attributes = respondent.getAttributes();
			for (int i = 0; i < this.attributeNames.size(); i++) {
				final String attributeValue = (String) attributes.get(
						(String) this.attributeNames.get(i));
				final String namedItem = this.buildShortColumnName(
						StringTable.I(371841), i + 1);
				// A name that does not fit stops the attribute values at the same index where the
				// break above stopped the attribute metadata.
				if (namedItem == null) {
					return;
				}
				
				if (attributeValue != null) {
					final int length = addStringValue(row, attributeValue, addingColumns);
					this.recordLength(namedItem, length, addingColumns);
				} else {
					this.addValue(row, "", addingColumns);
				}
			}
		}
	}
	
	/**
	 * Adds the requested invitee columns to the column array.
	 * @param respondent the respondent that is being exported.
	 * @param row the row being assembled.
	 * @throws DataAccessException if looking up an invitee fails.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	private void addInviteeColumns(Respondent respondent,
		ArrayList row, boolean addingColumns, boolean first)
		throws DataAccessException, UnsupportedEncodingException {
		String idVariable, idLabel, firstNameVariable, 
			firstNameLabel, emailVariable, emailLabel;
		
		if (addingColumns && first) {
			// Add the fields only if they have been asked to be included.
			if (this.includeInviteeId) {
				idVariable = StringTable.I(371579);
				idLabel = this.labelInviteeId;
				this.groupNames.put(idVariable, idLabel);

				// Metadata
				this.writer.addSimpleEntry(idVariable, StringTable.I(371583),
					8, null);
			}
			
			if (this.includeFirstName) {
				firstNameVariable = StringTable.I(371602);
				firstNameLabel = this.labelFirstName;
				this.groupNames.put(firstNameVariable, firstNameLabel);

				// Metadata
				this.writer.addSimpleEntry(firstNameVariable, StringTable.I(371609),
					8, null);
			}
			
			if (this.includeEmail) {
				emailVariable = StringTable.I(371623);
				emailLabel = this.labelEmail;
				this.groupNames.put(emailVariable, emailLabel);

				// Metadata
				this.writer.addSimpleEntry(emailVariable, StringTable.I(371629),
					8, null);
			}
		}
		
		if (this.includeInviteeId || this.includeFirstName ||
				this.includeEmail) {
			String inviteeId = "";
			String firstName = "";
			String email = "";
			
			final long invitationId = respondent.getInviteeId();
			
			// Look up the invitee, if the respondent has one
			if (invitationId > 0) {
				final Invitee invitee = Invitation.getInvitee(invitationId);
				inviteeId = String.valueOf(invitationId);
				if (invitee.getInviteeEmail() != null) {
					email = invitee.getInviteeEmail();
				}
				if (invitee.getInviteeName() != null) {
					firstName = invitee.getInviteeName();
				}
			}
			
			if (this.includeInviteeId) {
				this.addValue(row, inviteeId, addingColumns);
				this.recordLength(StringTable.I(371579),
						inviteeId.getBytes(this.encoding).length,
						addingColumns);
			}
			if (this.includeFirstName) {
				this.addValue(row, firstName, addingColumns);
				this.recordLength(StringTable.I(371602),
						firstName.getBytes(this.encoding).length,
						addingColumns);
			}
			if (this.includeEmail) {
				this.addValue(row, email, addingColumns);
				this.recordLength(StringTable.I(371623),
						email.getBytes(this.encoding).length,
						addingColumns);
			}
		}
	}
	
	/**
	 * Ensures that the given string value length does not exceed 32767 bytes
	 * and adds it to the given row.
	 * @param row the row to add to.
	 * @param value the string to add.
	 * @param addIndex flag indicating whether columns are being added.
	 * @return the length of the final (possibly cut) string.
	 * @throws UnsupportedEncodingException if the encoding used is not supported.
	 */
	private int addStringValue(ArrayList row,
			String value, boolean addIndex)
			throws UnsupportedEncodingException {
		final byte[] shortBytes = value.getBytes(this.encoding);
		int length = shortBytes.length;
		
		// Example: a 40,000-byte value is cut to its first 32,767 bytes, and 32767 is returned.
		// The cut falls at a byte offset, so a multi-byte character split there is decoded by the
		// charset's replacement rules. Lengths returned from here never exceed the oversized
		// threshold in recordLength.
		if (32767 < length) {
			byte[] truncatedBytes = new byte[32767];
			System.arraycopy(shortBytes, 0, truncatedBytes, 0, 32767);
			value = new String(truncatedBytes, this.encoding);
			length = 32767;
		}
		
		this.addValue(row, value, addIndex);
		return length;
	}
	
	/**
	 * Adds the given value to the given row array if data rows are being added.
	 * @param row the row list to add to.
	 * @param value the value to add.
	 * @param addItem true if columns are being added only.
	 */
	private void addValue(ArrayList row, String value, boolean addItem) {
		// In the first pass (addItem true) nothing is added, so the value logic can run unchanged
		// in both passes while only the second pass fills rows.
		if (!addItem) {
			row.add(value);
		}
	}
	
	/**
	 * Cleans the text for use as a label and cuts it to at most 255 bytes.
	 * @param text the text to clean.
	 * @return the cleaned text.
	 * @throws UnsupportedEncodingException if encoding conversions in the 
	 * length correction fails.
	 */
	private String cleanText(String text)
			throws UnsupportedEncodingException {
		String value = text;
		// Text from the first marker onward is dropped. The listed patterns are then removed or
		// replaced, and the result is cut to 255 bytes. Example: a 300-byte label keeps its first
		// 255 bytes.
		final int end = value.indexOf(StringTable.I(133857));
		
		if (end != -1) {
			value = value.substring(0, end);
		}
		value = value.replaceAll(StringTable.I(363547), "")
			.replaceAll(StringTable.I(365891), "")
			.replaceAll(StringTable.I(2738), StringTable.I(369123))
			.replaceAll(StringTable.I(371566), StringTable.I(369123));
		
		byte[] bytes = value.getBytes(this.encoding);
		if (255 < bytes.length) {
			byte[] cutBytes = new byte[255];
			System.arraycopy(bytes, 0, cutBytes, 0, 255);
			value = new String(cutBytes, this.encoding);
		}
		
		return value;
	}
	
	private String questionLabel(Question question)
			throws UnsupportedEncodingException {
		return cleanText(question.getQuestionText());
	}
	
	/**
	 * Unlike cleanText, this neither cuts at the marker nor limits the length.
	 */
	private String cleanLabel(String label) {
		return label.replaceAll(StringTable.I(363547), "")
			.replaceAll(StringTable.I(365891), StringTable.I(369123))
			.replaceAll(StringTable.I(2738), StringTable.I(369123))
			.replaceAll(StringTable.I(371566), StringTable.I(369123));
	}
	
	private void initWriter()
			throws FileNotFoundException, UnsupportedEncodingException {
		log.debug(StringTable.I(366321));
		
		this.writer = new RecordFileWriter(this.workFile, this.encoding);
		
		// The maps are filled during the first pass and handed to the writer once, between the
		// passes.
		this.groupNames = new HashMap();
		this.groupTypes = new HashMap();
		this.oversizedValues = new HashMap();
		this.maxLengths = new HashMap();
	}
	
	private void prepareWorkFile() throws IOException {
		log.debug(StringTable.I(366129));
		// Prepare the work file
		this.basePath = this.outputFile.getAbsolutePath();
		// The work file path is the output path up to the first occurrence of the marker, plus a
		// suffix. If the marker is absent, substring(0, -1) throws, and the export ends in the
		// catch block of runExport.
		this.basePath = this.basePath.substring(0, this.basePath.indexOf(StringTable.I(252936)));
		this.basePath = new StringBuffer().append(this.basePath).append(StringTable.I(366207)).toString();
		this.workFile = new File(this.basePath);
		
		// Both files are made to exist up front. The zip step later writes into the output file.
		FileManager.prepareFile(this.workFile);
		FileManager.prepareFile(this.outputFile);
		log.debug(StringTable.I(366212));
	}
	
	/**
	 * Queries the names of the custom attributes of the exported respondents.
	 */
	private void loadAttributeNames() {
		final RespondentDao dao = new RespondentDao();
		try {
			this.attributeNames = dao.listAttributeNames(this.survey, this.context);
		} catch (DataAccessException dataEx) {
			log.debug(new StringBuffer().append(StringTable.I(366004))
					.append(Utilities.getStackTraceAsString(dataEx)).toString());
			// A lookup failure is logged at debug level and yields an empty list. The export then
			// goes on without attribute columns.
			this.attributeNames = new ArrayList();
		}
	}
	
	private void readSettings() {
		this.includeAttributes = Utilities.parseFlag(
				this.context.getProperty(StringTable.I(365900)));
		
		this.includeInviteeId = Utilities.parseFlag(
				this.context.getProperty(StringTable.I(365920)));
		
		this.includeFirstName = Utilities.parseFlag(
				this.context.getProperty(StringTable.I(365940)));
		
		this.includeEmail = Utilities.parseFlag(
				this.context.getProperty(StringTable.I(365963)));
		
		this.encoding = this.context.getProperty(StringTable.I(365985));
		// A null or empty setting falls back to the system encoding. Every byte-length measure and
		// string cut then uses that encoding.
		if (Utilities.isNullOrEmpty(this.encoding)) {
			this.encoding = SystemGlobals.getCharacterEncoding();
		}
		
		this.includeFreeText = Utilities.parseFlag(
				this.context.getProperty(StringTable.I(192416)));
		
		this.labelRespondentId = 
				this.context.getProperty(StringTable.I(192479));
		
		this.labelStartDate = 
				this.context.getProperty(StringTable.I(192502));
		
		this.labelEndDate = 
				this.context.getProperty(StringTable.I(192522));
		
		this.labelExtra = 
				this.context.getProperty(StringTable.I(192546));
		
		this.labelInviteeId = 
				this.context.getProperty(StringTable.I(192569));
		
		this.labelFirstName = 
				this.context.getProperty(StringTable.I(192589));
		
		this.labelEmail = 
				this.context.getProperty(StringTable.I(192612));
		
		this.groupPrefix = 
				this.context.getProperty(StringTable.I(192634));
		
		this.fieldPrefix = 
				this.context.getProperty(StringTable.I(192653));
		
		this.debugKey =
				this.context.getProperty(StringTable.I(192687));
		
		this.rowPrefix =
				this.context.getProperty(StringTable.I(192703));
		
		this.columnPrefix =
				this.context.getProperty(StringTable.I(192717));
		
		this.extraPrefix =
				this.context.getProperty(StringTable.I(192731));
		
		this.indexSeparator =
				this.context.getProperty(StringTable.I(192670));
		
		// Only an exact empty string triggers the fallback.
		if ("".equals(this.indexSeparator)) {
			this.indexSeparator = StringTable.I(365997);
		}

		this.valueMode = 1;
		
		// Integer.parseInt throws NumberFormatException for null or non-numeric text, so such a
		// setting keeps mode 1. The helpers handle modes 1 and 2; any other number matches neither
		// case.
		try {
			this.valueMode = Integer.parseInt(
				this.context.getProperty(StringTable.I(192750)));
		} catch (NumberFormatException nfe) { }
	}
	
	/**
	 * A null value becomes "", so labels built from it stay free of the text "null".
	 */
	private String cleanItemValue(String p_Value) {
		if (p_Value == null) {
			return "";
		}
		
		return (p_Value.replaceAll(StringTable.I(363554), StringTable.I(354741))
			.replaceAll(StringTable.I(363547), "")
			.replaceAll(StringTable.I(137746), "")
			.replaceAll(StringTable.I(2738), "")
			.replaceAll(StringTable.I(365891), ""));
	}

	/**
	 * Adds the current length to the recorded maximum for the variable.
	 * Lengths above 32767 are also recorded as oversized values.
	 * @param variableName the variable to update.
	 * @param length the new length value to record.
	 */
	private void recordLength(String variableName, int length,
			boolean addIndex) {
		// Lengths are only recorded in the first pass, so the header written between the passes
		// sees every maximum. A null or empty name is ignored.
		if (!addIndex || Utilities.isNullOrEmpty(variableName)) {
			return;
		}
		if (this.maxLengths.containsKey(variableName)) {
			int recordedLength =
					((Integer) this.maxLengths.get(variableName)).intValue();
			// Only a larger length replaces the stored one. Example: a stored 10 becomes 25 after
			// a 25; a later 5 leaves 25.
			if (recordedLength < length) {
				this.maxLengths.remove(variableName);
				this.maxLengths.put(variableName, new Integer(length));
				// Lengths above 32767 also go into oversizedValues as decimal strings, for example
				// 40000 becomes "40000". The header passes this map to addSettingsRecord.
				if (32767 < length) {
					if (this.oversizedValues.containsKey(variableName)) {
						this.oversizedValues.remove(variableName);
					}
					this.oversizedValues.put(variableName,
							String.valueOf(length));
				}
			}
		} else {
			this.maxLengths.put(variableName, new Integer(length));
			if (32767 < length) {
				this.oversizedValues.put(variableName,
						String.valueOf(length));
			}
		}
	}
	
	/**
	 * Attempts to build a column name from the given components. Only the
	 * following ranges are supported:
	 * <ul>
	 * <li>prefix: no limit
	 * <li>question: 0xFFF (16^3)
	 * <li>infix: no limit
	 * <li>index: 0xFFF (16^3) with an infix, 0xFFFF (16^4) without one.
	 * </ul>
	 * @param prefix the prefix text to add to the column name.
	 * @param questionNumber the sequence number of the question.
	 * @param infix an infix text to add to every column, after the question.
	 * @param index the sequence number of the column within the question.
	 * @return the column name for the given data sets, or null if one or
	 * more of the number values were larger than that supported by the
	 * default column entry size.
	 */
	private String buildColumnName(String prefix, int questionNumber,
			String infix, int index) {
		// The question number must fit in three hex digits, at most 4095. Example: question 300 is
		// "12c" and index 17 is "11", so the name is the prefix, "12c", the infix, then "11".
		String questionHex = Integer.toHexString(questionNumber);
		String indexHex = Integer.toHexString(index);
		int questionSize = questionHex.length();
		int indexSize = indexHex.length();
		
		// The infix affects the maximum index size.
		final int maxSize = infix != "" ?
				3 :
				4;
		
		// Break if numbers are too big
		if (3 < questionSize
				|| maxSize < indexSize) {
			log.error(new StringBuffer().append(StringTable.I(365762))
					.append(questionNumber).append(StringTable.I(365870))
					.append(index).append(StringTable.I(365819)).toString());
			// null tells callers to stop adding columns for this question. They return or break
			// without adding a value, so metadata and data skip the same columns.
			return null;
		}
		
		// Build column name and pad the question number
		final StringBuffer columnName =
			new StringBuffer(prefix);
		
		// Short numbers are left-padded to three digits with StringTable.I(365868). Question 5
		// gets two pads before "5".
		while (questionSize++ < 3) {
			columnName.append(StringTable.I(365868));
		}
		
		columnName.append(questionHex).append(infix).append(indexHex);
		
		return columnName.toString();
	}
	
	/**
	 * Attempts to build a column name from the given number. Only the
	 * following ranges are supported:
	 * <ul>
	 * <li>prefix: no limit
	 * <li>number: 0xFFF (16^3)
	 * </ul>
	 * @param prefix the prefix text to add to the column name.
	 * @param number the sequence number of the question.
	 * @return the column name for the given data sets, or null if the
	 * number was larger than that supported by the default column entry size.
	 */
	private String buildShortColumnName(String prefix, int number) {
		// Example: 4095 is "fff" and fits; 4096 is "1000", so null is returned and the column is
		// skipped.
		String numberHex = Integer.toHexString(number);
		int numberSize = numberHex.length();
		
		// Break if numbers are too big
		if (3 < numberSize) {
			log.error(new StringBuffer().append(StringTable.I(365762))
					.append(number).append(StringTable.I(365819)).toString());
			return null;
		}

		// Build column name and pad the number
		final StringBuffer columnName = new StringBuffer(prefix);
		while (numberSize++ < 3) {
			columnName.append(StringTable.I(365868));
		}
		columnName.append(numberHex);

		return columnName.toString();
	}

}
