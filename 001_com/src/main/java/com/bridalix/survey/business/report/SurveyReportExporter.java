/*
 * Exports a survey's respondents to a DBF table and then zips that table into the output file.
 * doExport makes two passes with RespondentExportLoader. The first pass counts rows, declares
 * every column on the first included respondent, records maximum byte lengths and then writes the
 * DBF header. The second pass appends one value list per respondent until the counted number is
 * reached. The field helpers share the writer, the name, label, memo and length maps and the
 * counting flag, and they build keys with buildItemKey or buildLabelKey so headers and values line
 * up. start must load the survey before the export runs, and finalize removes the temporary DBF
 * file afterwards.
 */
package com.bridalix.survey.business.report;

import errors.SurveyException;

import Strings.StringTable;

import app.survey.store.RespondentDao;
import app.survey.store.RespondentExportLoader;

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
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.RespondentsExportedEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.HtmlEntities;

import dbf.DbfWriter;
import dbf.NumericSpec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * All export state lives in instance fields, so the helper methods work through the shared writer,
 * maps and settings rather than through return values; the matrix item counter is the one value
 * they pass back.
 */
public class SurveyReportExporter
{
	/**	Default logger. */
	protected static Logger logger = Logger.getLogger(StringTable.I(401381));

	private static final String ONE_FLAG = "1";
	
	private static final String ZERO_FLAG = "0";

	private static final String RID_PREFIX = "Rid";

	private static final String SDATE_PREFIX = "Sdate";

	private static final String CDATE_PREFIX = "Cdate";

	private static final String LCODE_PREFIX = "Lcode";

	private static final String VID_PREFIX = "Vid";
	
	private static final String VEMAIL_PREFIX = "Vemail";
	
	private static final String VNAME_PREFIX = "Vname";
	
	private static final String A_PREFIX = "A";
	
	private static final String Q_PREFIX = "Q";

	private static final String I_PREFIX = "I";

	private static final String T_PREFIX = "T";
	
	private static final String oPrefix = "O";

	/**
	 * Upper end of the per-pass progress scale used in doExport before the value is halved for
	 * each pass.
	 */
	private static final int PROGRESS_SCALE = 99;

	private ReportDefinition report;

	private SurveyProxy survey;
	
	/**
	 * Respondent attribute names, loaded only when includeAttributes is set; their order fixes the
	 * attribute columns and their 1-based keys, and a failed load leaves the list empty.
	 */
	private ArrayList attributeNames;
	
	/**
	 * Export start time formatted with the report's date format; it is used only to tag log
	 * messages.
	 */
	private String startedAt;
	
	/**
	 * Path of the temporary DBF file, derived from outputFile in prepareFiles.
	 */
	private String workDirPath;

	/**
	 * Temporary DBF file that is zipped into outputFile and deleted in finalize.
	 */
	private File dbfFile;

	private File outputFile;
	
	/**
	 * Opened by createWriter; columns are declared on it during the counting pass and rows are
	 * written to it in the second pass.
	 */
	private DbfWriter dbfWriter;

	/**
	 * Maps each internal column key to its exported column name; filled as headers are declared
	 * and handed to the writer through addAttributes.
	 */
	private HashMap columnNames;
	
	/**
	 * Maps a column key to a map from coded value strings to labels, such as 1 and 0 for flag
	 * columns or 1-based indices for choices; passed to addLookupRecords.
	 */
	private HashMap valueLabelMaps;

	/**
	 * Keys whose recorded byte length went above 32767, mapped to that length as a string; passed
	 * to addMetadata.
	 */
	private HashMap memoFields;

	/**
	 * Maximum byte length seen for each column key during counting, stored as Integer; applied to
	 * the writer before writeFields.
	 */
	private HashMap fieldLengths;

	/**
	 * Respondents that produced a row in the counting pass; this becomes the DBF record count and
	 * the limit for the writing pass.
	 */
	private int recordCount = 0;

	/**
	 * Date format taken from the report; its pattern is replaced in the constructor.
	 */
	private SimpleDateFormat dateFormat;

	// Settings

	private boolean includeAttributes;

	private boolean includeAnswers;
		
	private boolean includeInviteeId;

	private boolean includeName;
		
	private boolean includeEmail;
	
	/**
	 * Charset for the DBF writer and for every byte-length measurement; defaults to the system
	 * encoding when the setting is empty.
	 */
	private String charsetName;

	/**
	 * Exported names for the fixed respondent and invitee columns, taken from report properties as
	 * they are.
	 */
	private String idColumn;
	
	private String startDateColumn;
	
	private String endDateColumn;

	private String sizeColumn;
	
	private String inviteeIdColumn;
	
	private String inviteeNameColumn;
	
	private String inviteeEmailColumn;

	/**
	 * Prefix of generated column names, used when a question, item or cell has no data variable of
	 * its own.
	 */
	private String namePrefix;

	/**
	 * Placed between the question number and the tag string in generated tag field names.
	 */
	private String nameSeparator;

	private String infoText;

	/**
	 * rowSeparator and colSeparator build matrix cell identifiers as rowSeparator, a 1-based
	 * index, colSeparator and a second 1-based index.
	 */
	private String rowSeparator;

	private String colSeparator;

	/**
	 * Appended to the generated name of a question's free-text column.
	 */
	private String itemSuffix;
	
	/**
	 * Placed before the 1-based option index in per-option column names when valueMode is 2.
	 */
	private String indexSuffix;

	/**
	 * 1 exports choices as their text, and 2 exports them as 1-based indices with value label
	 * maps; 1 is used when the setting is missing or not a number.
	 */
	private int valueMode;
		
	/**
	 *	Creates a new exporter for the given report.
	 *
	 *	@param report a persisted report.
	 */
	public SurveyReportExporter(ReportDefinition report, File outputFile)
	{
		this.report = report;
		this.outputFile = outputFile;
		// The report's date format is given a fixed pattern before startedAt is formatted with it.
		dateFormat = report.getDateFormat();
		dateFormat.applyPattern(StringTable.I(408726));
		Date date = new Date(SystemClock.getCurrentTime());
		startedAt = dateFormat.format(date);
		// Settings are copied into fields once, so every row of one export uses the same
		// configuration.
		readSettings();
	}
	
	/**
	 *	Starts the exporting in a new or the current thread.
	 *
	 *	@param background	if set to <tt>true</tt> the exporting is started in a new thread.
	 */
	protected void start(boolean background) throws SurveyException
	{
		long reportId = report.getSurveyId();
		// The survey is loaded as the system user by the report's survey id; doExport and every
		// field helper read it, so this must happen before the export.
		survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), reportId);

		// In the background case start returns at once; either way, errors inside the export are
		// logged rather than thrown, because doExport catches every Throwable.
		if (background)
		{
			ExportThread thread = new ExportThread();
			logger.info(StringTable.I(408667)+report.getReportType()+StringTable.I(408706)+report.getReportId()+StringTable.I(408714)+survey.getSurveyName()+StringTable.I(408706)+report.getSurveyId()+StringTable.I(214637));
			thread.start();
		}
		else
			doExport();
	}

	/**
	 *	Runs the exporting.
	 */
	private void doExport()
	{
		try
		{
			logger.debug(StringTable.I(408184) + startedAt + StringTable.I(408222) + survey.getSurveyName() + StringTable.I(214635) + survey.getSurveyId() + StringTable.I(214637));

			// Checked before any file is created, so a stopping server does not begin the export;
			// the finally block still runs finalize.
			if (SystemGlobals.isAllThreadsStopped())
			{
				// Don't continue with this task if stopping the server
				logger.info(StringTable.I(408245) + startedAt + StringTable.I(408277) +
						StringTable.I(408318) + survey.getSurveyName() + StringTable.I(214635) + survey.getSurveyId() + StringTable.I(408326));
				return;
			}

			// prepareFiles sets dbfFile, which createWriter needs to open the writer, so this
			// order is required.
			prepareFiles();
			createWriter();
			logger.debug(StringTable.I(408397));

			// Attribute names must be known before the first row, because addRespondentBase
			// declares one column per name.
			if (includeAttributes)
				loadAttributeNames();

			// Record counting vs. DBF file writing
			boolean recordCounting = true;
			// Set from recordCount after the counting pass; the writing pass stops adding rows
			// once it reaches zero, so respondents that appear between passes are not written.
			int recordsRemaining = 0;
				
			// In this loop:
			// i=1 is record counting, i=2 is DBF file writing
			for (int i=1; i<=2; i++)
			{
				// A fresh loader for each pass restarts the respondent scan for that pass.
				RespondentExportLoader loader = new RespondentExportLoader(survey, report);
				long totalRespondentCount = report.getDataBean().getTotalRespondentCount();
				int respondentCount = 0;
				// Column headers are declared only while this is true in the counting pass; it
				// turns false after the first included respondent.
				boolean firstRow = true;

				while (true)
				{
					// When nextRow is false, or the remaining check below fails, control falls
					// through to the end-of-pass block.
					if (loader.nextRow())
					{
						// Checked on every row, so a server shutdown ends the export in the middle
						// of a pass; finalize still deletes the partial DBF file.
						if (SystemGlobals.isAllThreadsStopped())
						{
							// Don't continue with this task if stopping the server
							logger.info(StringTable.I(408245) + startedAt + StringTable.I(408277) +
									StringTable.I(408318) + survey.getSurveyName() + StringTable.I(214635) + survey.getSurveyId() + StringTable.I(408326));
							return;
						}

						// Update progress scores
						double score = ((double) respondentCount / (double) totalRespondentCount) * PROGRESS_SCALE;

						// The counting pass reports half the score and the writing pass adds 50;
						// for example, 40 of 80 respondents gives 49.5, reported as 24.75 in pass
						// one and 74.75 in pass two.
						if (recordCounting)
						{
							if (score > 2)
								report.setScore(6, score / 2);
						}
						else
						{
							if (score > 2)
								report.setScore(6, (score / 2) + 50);
						}

						// Fetch current respondent
						Respondent respondent = loader.getCurrentRow();

						// Check if respondent record was fetched, and whether to include it
						if (respondent != null && (recordCounting || recordsRemaining > 0))
						{
							// Unless the report is ready, respondents without a completion date
							// are skipped; they still advance the progress count but leave
							// firstRow unchanged, so headers come from the first finished
							// respondent.
							if (!report.isReady() && respondent.getCompletedDate() == 0)
							{
								// Skip unfinished respondents
								respondentCount++;
								continue;
							}

							// Logs the first written respondent and then every 25th, counting from
							// one.
							if (!recordCounting && logger.isDebugEnabled() &&
									(respondentCount == 0 || (respondentCount + 1) % 25 == 0)) 
								logger.debug(
										StringTable.I(408464) + startedAt + StringTable.I(408503) + respondent.getRespondentId() + StringTable.I(191152) + (respondentCount + 1));

							// In the counting pass the row holds only the respondent id, because
							// addValue appends nothing, but it is non-null, so each included
							// respondent increments recordCount.
							ArrayList row = addRespondentRow(respondent, recordCounting, firstRow);
							
							if (row != null)
							{
								if (recordCounting)
									recordCount++;
								else
								{
									dbfWriter.writeRows(row);
									recordsRemaining--;
								}
							}

							// Counts every row handled, written or skipped, for the progress
							// score.
							respondentCount++;
							
							if (firstRow)
								firstRow = false;

							continue;
						}
					}

					// Reached at the end of each pass; only after the counting pass does it write
					// the header from everything collected and switch to writing mode.
					if (recordCounting)
					{
						StringBuffer buffer = new StringBuffer();
						buffer.append(StringTable.I(402271));
						buffer.append(StringTable.I(402352));
						buffer.append(StringTable.I(402433));
						dbfWriter.addTextRecord(buffer.toString());

						// Write header
						dbfWriter.applyLengths(fieldLengths);
						// All header parts are set on the writer before writeFields, once every
						// key has been declared and every length measured in pass one.
						dbfWriter.addLookupRecords(valueLabelMaps);
						dbfWriter.addEmptyRecord();
						dbfWriter.addAttributes(columnNames);
						dbfWriter.addMetadata(memoFields);
						dbfWriter.setRecordCount(recordCount);
						dbfWriter.writeFields();

						// Caps the writing pass at the number of rows counted.
						recordsRemaining = recordCount;
						recordCounting = false;
					}

					// Releases the loader once per pass before the loop breaks.
					loader.releaseResources();
					break;
				}
			}

			logger.debug(StringTable.I(408531));
			// Zips the finished DBF file into outputFile under the DBF file's own name; finalize
			// later deletes the unzipped file.
			FileManager.zipFile(outputFile.getAbsolutePath(), dbfFile.getAbsolutePath(), dbfFile.getName());

			ReportDataBean bean = report.getDataBean();
			long total;

			// Reports all respondents when the report is ready and only completed ones otherwise,
			// matching the skip rule used in the passes.
			if (report.isReady())
				total = bean.getTotalRespondentCount();
			else
				total = bean.getCompletedRespondentCount();

			// Send event
			RespondentsExportedEvent event = new RespondentsExportedEvent(null);
			event.setSurveyId(survey.getSurveyId());
			event.setRespondentCount(total);
			EventBusManager.instance().send(event, 4, 20);
		}
		catch (Throwable x)
		{
			// Any failure, including errors from the writer or the loaders, is logged with its
			// stack trace, and the export ends without sending the event.
			logger.error(StringTable.I(408622) + 
					survey.getSurveyName() + StringTable.I(214635) + survey.getSurveyId() + StringTable.I(408326) + 
					Utilities.getStackTraceAsString(x));
		}
		finally
		{
			// finalize is called directly so cleanup runs on every exit path, including the early
			// returns on shutdown.
			try { finalize(); } catch (Throwable x)
			{
				logger.error(StringTable.I(408331) + Utilities.getStackTraceAsString(x));
			}
		}
	}

	/**
	 *	Cleans up the report exporter.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (report != null)
		{
			// Switches off progress slot 6, the slot doExport updates.
			report.setScoreEnabled(6, false);
		}
			
		if (dbfWriter != null)
		{
			// Closes the writer before the file it writes to is deleted.
			dbfWriter.close();
		}
		
		if (dbfFile != null)
		{	
			// Deletes the temporary DBF file; after a successful export its content is already in
			// the zip.
			dbfFile.delete();
		}

		logger.debug(StringTable.I(408117));
		// Asks for a garbage collection once the export's large structures have been released.
		System.gc();
	}
	
	/**
	 * Builds one respondent's value list in column order: base fields, then invitee fields, then
	 * for each selected question its tag fields, its type-specific fields and its free-text field.
	 * The same call declares headers on the first counting row and measures lengths in the
	 * counting pass.
	 */
	private ArrayList addRespondentRow(Respondent respondent, boolean counting,
			boolean firstRow) throws SurveyException, UnsupportedEncodingException
	{
		ArrayList row = new ArrayList();

		addRespondentBase(respondent, row, counting, firstRow);
		addInviteeFields(respondent, row, counting, firstRow);

		// Question numbers are 1-based, so the response array is read at i - 1.
		IntegerList numbers = report.collectQuestionNumbers();
		int count = numbers.size();
		Response[] containers = respondent.getResponses();

		for (int n=0; n<count; n++)
		{
			int i = numbers.getInt(n);
			Question question = survey.getQuestionAt(i);
			Response ri = containers[i - 1];

			// Tag fields
			addTagFields(counting, firstRow, row, ri, question, i);

			// Common question fields
			switch (question.getQuestionType())
			{
				// Types 1 to 5 go to the rating, numeric, multiple option, matrix and dropdown
				// handlers, each of which casts the question to its class; any other type gets
				// only tag and free-text fields.
				case 1:
					addRatingField(counting, firstRow, row, ri, question, i);
					break;

				case 2:
					addNumericField(counting, firstRow, row, ri, question, i);
					break;

				case 3:
					addMultipleOptionField(counting, firstRow, row, ri, question, i);
					break;
					
				case 4:
					addMatrixField(counting, firstRow, row, ri, question, i);
					break;

				case 5:
					addDropdownField(counting, firstRow, row, ri, question, i);
					break;
			}

			// Every question type passes through the free-text check, which adds nothing unless
			// free text is on.
			addOtherField(counting, firstRow, row, ri, question, i);
		}

		return row;
	}		
	
	/**
	 * Adds one column per tag field of the question; each key is built from the question number, a
	 * tag marker and the 1-based tag index.
	 */
	private void addTagFields(boolean counting, boolean firstRow, ArrayList row,
			Response ri, Question question, int questionNumber) throws UnsupportedEncodingException
	{
		int count = question.getTagFieldCount();

		if (count == 0)
			return;
		
		// answers stays null when the respondent has no response for this question, which makes
		// every tag column empty or unflagged.
		ResponseValue[] answers = null;
		
		if (ri != null)
			answers = ri.getAnswers();
		
		for (int o=0; o<count; o++)
		{
			QuestionTagField field = question.getTagFieldAt(o);
			String tagId = field.getTagString();
			int tagFieldType = field.getTagFieldType();

			// Field identifier as datatable entry column name
			String key = buildItemKey(StringTable.I(407918), questionNumber, StringTable.I(408095), o + 1);
				
			// A null key means the numbers do not fit the key format; the remaining tags of this
			// question are then left out of both headers and rows.
			if (key == null)
				break;
			
			// Headers are declared once, on the first included respondent of the counting pass.
			if (counting && firstRow)
			{
				String valuePrefix = StringTable.I(333343);
				String fieldName = field.getDataVar();
							
				// A field's own data variable takes priority; otherwise the name is namePrefix,
				// question number, nameSeparator and tag string, between the value prefix and
				// suffix.
				if (!Utilities.isNullOrEmpty(fieldName))
					fieldName = valuePrefix + fieldName;
				else
					fieldName = valuePrefix + namePrefix + questionNumber + nameSeparator + tagId;
				
				fieldName += StringTable.I(333343);
				columnNames.put(key, fieldName);
				
				String label = questionFieldName(question) + StringTable.I(408097) +
						tagId + StringTable.I(214637);
				
				// Field header in DBF file
				switch (tagFieldType)
				{
					// Types 1 and 3 and the flag type 2 get a simple field, and only type 2 also
					// gets a 1/0 value label map; type 4 is declared through addField and type 5
					// through addShortField.
					case 1:
					case 3:
						dbfWriter.addSimpleField(key, label, 8, null);
						break;
					
					case 2:
						dbfWriter.addSimpleField(key, label, 8, null);
						HashMap map = new HashMap();
						map.put(String.valueOf(1), StringTable.I(407960));
						map.put(String.valueOf(0), StringTable.I(407968));
						valueLabelMaps.put(key, map);
						break;
					
					case 4:
						dbfWriter.addField(key, label, 5, 8, 0, null, 3, 0, 1);
						break;
							
					case 5:
						dbfWriter.addShortField(key, label, 5, null);
						break;
				}
			}
			
			// Field data
			if (tagFieldType == 2)
			{
				// Flag tags export one string when the tag has any answer and another when it has
				// none, never the answer itself.
				if (answers != null && answers[o] != null)
				{
					addValue(row, StringTable.I(407980), counting);
				}
				else
					addValue(row, StringTable.I(407982), counting);
			}
			else
			{
				// Other types export the answer itself, and only text answers (type 1) update the
				// column's recorded length.
				if (answers == null)
					addEmptyValue(row, tagFieldType, counting);
				else if (answers[o] != null)
				{
					int length = addAnswerValue(answers[o], row, counting);
					if (answers[o].getType() == 1)
						recordLength(key, length, counting);
				}
				else 
					addEmptyValue(row, tagFieldType, counting);
			}
		}
	}

	/**
	 * Appends an empty value for tag types 1, 3, 4 and 5; any other type appends nothing.
	 */
	private void addEmptyValue(ArrayList row, int itemType, boolean counting)
	{
		switch(itemType)
		{
			case 1:
			case 3:
				addValue(row, "", counting);
				break;
	
			case 4:
			case 5:
				addValue(row, "", counting);
				break;
		}		
	}

	/**
	 * Exports a rating question as one column holding either the rating label (valueMode 1) or the
	 * raw level with a value label map (valueMode 2).
	 */
	private void addRatingField(boolean counting, boolean firstRow, ArrayList row,
			Response ri, Question question, int questionNumber) throws UnsupportedEncodingException
	{
		String key = buildLabelKey(StringTable.I(407918), questionNumber);

		if (key == null)
			return;
		
		QuestionRating rating = (QuestionRating) question;

		if (counting && firstRow)
		{
			String valuePrefix = StringTable.I(333343);
			String fieldName = rating.getDataVar();
			
			if (!Utilities.isNullOrEmpty(fieldName))
				fieldName = valuePrefix + fieldName;
			else
				fieldName = valuePrefix + namePrefix + questionNumber;
			
			fieldName += StringTable.I(333343);
			columnNames.put(key, fieldName);

			String minLabel = rating.getMinText();
			String maxLabel = rating.getMaxText();
			String noneLabel = rating.getNALabel();
			
			if (valueMode == 2)
			{
				// Create value label map
				String label;
				HashMap map = new HashMap();
					
				// A not-applicable label, when present, is mapped under -1, the same value the
				// data part below treats as not applicable.
				if (noneLabel != null)
					map.put(String.valueOf(-1), noneLabel);
				
				// Levels run inclusively from the start level to the top level, and the min and
				// max texts are added to the first and last labels; for levels 1 to 5 with a min
				// text, level 1 becomes its label followed by that text in the string-table
				// delimiters.
				for (int o=rating.getRatingStartLevel(); o<=rating.getRatingLevel(); o++)
				{
					label = rating.getRatingLabel(o);
					if (o == rating.getRatingStartLevel() &&
							!Utilities.isNullOrEmpty(minLabel))
						label += StringTable.I(214635)+minLabel+StringTable.I(214637);
					if (o == rating.getRatingLevel() &&
							!Utilities.isNullOrEmpty(maxLabel))
						label += StringTable.I(214635)+maxLabel+StringTable.I(214637);
					
					map.put(String.valueOf(o), label);
				}

				if (map.size() > 0)
					valueLabelMaps.put(key, map);
			}
			
			// Header record
			String label = questionFieldName(rating);
			NumericSpec spec = new NumericSpec(0.0);
			
			// Mode 2 declares the column through addField with the zero numeric spec; other modes
			// use a simple field.
			if (valueMode == 2)
			{
				dbfWriter.addField(key, label, 5, 8, 0, spec, 2, 0, 1);
			}
			else
			{
				dbfWriter.addSimpleField(key, label, 8, null);
			}
		}
		
		// Data record
		if (ri != null)
		{
			RatingResponse answer = (RatingResponse) ri;

			// Values below -1 are treated as unanswered and export empty.
			if (answer.getRatingValue() >= -1)
			{
				int value = answer.getRatingValue();	
				String valueString = value + "";
				
				// In mode 1 the level is replaced by its label with the same min and max additions
				// as the header map; -1 with a not-applicable label exports that label instead.
				if (valueMode == 1)
				{
					valueString = rating.getRatingLabel(value);
					
					String minLabel = rating.getMinText();
					String maxLabel = rating.getMaxText();
					String noneLabel = rating.getNALabel();
					
					if (value == rating.getRatingStartLevel() &&
							!Utilities.isNullOrEmpty(minLabel))
						valueString += StringTable.I(214635)+minLabel+StringTable.I(214637);
					if (value == rating.getRatingLevel() &&
							!Utilities.isNullOrEmpty(maxLabel))
						valueString += StringTable.I(214635)+maxLabel+StringTable.I(214637);
					if (value == -1 && !Utilities.isNullOrEmpty(noneLabel))
						valueString = noneLabel;
					
				}
				
				addValue(row, valueString, counting);
				// Length is measured in the export charset after the label additions, so labels
				// affect the recorded column length.
				recordLength(key, valueString.getBytes(charsetName).length, counting);
			}
			else
				addValue(row, "", counting);
		}
		else
			addValue(row, "", counting);
	}

	/**
	 * Exports a numeric question as one column; integer questions are declared through addField
	 * and others through addShortField.
	 */
	private void addNumericField(boolean counting, boolean firstRow, ArrayList row,
			Response ri, Question question, int questionNumber) throws UnsupportedEncodingException
	{
		String key = buildLabelKey(StringTable.I(407918), questionNumber);
		
		if (key == null)
			return;
		
		if (counting && firstRow)
		{
			String valuePrefix = StringTable.I(333343);
			String fieldName = ((QuestionNumeric) question).getDataVar();
			
			if (!Utilities.isNullOrEmpty(fieldName))
				fieldName = valuePrefix + fieldName;
			else
				fieldName = valuePrefix + namePrefix + questionNumber;
			
			fieldName += StringTable.I(333343);
			columnNames.put(key, fieldName);

			QuestionNumeric numeric = (QuestionNumeric) question;
			String label = questionFieldName(numeric);

			if (numeric.isIntegerType())
				dbfWriter.addField(key, label, 5, 8, 0, null, 3, 0, 1);
			else
				dbfWriter.addShortField(key, label, 5, null);
		}
		
		if (ri != null)
		{
			NumericResponse choice = (NumericResponse) ri;
		
			// The value goes through addAnswerValue, whose return value is ignored here, so no
			// length is recorded for this column.
			if (choice.getNumericValue() != null)
				addAnswerValue(choice.getNumericValue(), row, counting);
			else
				addValue(row, "", counting);
		}
		else
			addValue(row, "", counting);
	}

	/**
	 * Exports a dropdown question either as one column holding the selected item (single
	 * selection) or as one flag column per item (multiple selection).
	 */
	private void addDropdownField(boolean counting, boolean firstRow, ArrayList row,
			Response ri, Question question, int questionNumber) throws UnsupportedEncodingException
	{
		QuestionDropdown dropdown = (QuestionDropdown) question;
		DropdownResponse answer = (DropdownResponse) ri;
		ArrayList choices = dropdown.getDropdown().getItems();
		ArrayList answers = null;
		String key, value;
		
		// answers stays null for an unanswered question, which leads to empty values.
		if (answer != null)
			answers = answer.getSelectedValues();
		
		if (!dropdown.getDropdown().getMultipleOn())
		{
			key = buildLabelKey(StringTable.I(407918), questionNumber);
				
			if (key == null)
				return;

			if (counting && firstRow)
			{
				String valuePrefix = StringTable.I(333343);
				
				String fieldName = null;
				
				// The column name comes from the first item's data variable, or is generated when
				// there are no items or that variable is empty.
				if (choices.size() > 0)
					fieldName = ((DropdownItem) choices.get(0)).getDataVar();
				
				if (!Utilities.isNullOrEmpty(fieldName))
					fieldName = valuePrefix + fieldName;
				else
					fieldName = valuePrefix + namePrefix + questionNumber;
				
				fieldName += StringTable.I(333343);
				columnNames.put(key, fieldName);

				// Field header as DBF column header
				String label = questionFieldName(dropdown);

				dbfWriter.addSimpleField(key, label, 8, null);
				
				// In mode 2 the map links 1-based item positions to item values and skips null
				// items; items with values A, B and C map 1, 2 and 3.
				if (valueMode == 2)
				{
					// Create value label map
					HashMap map = new HashMap();

					for (int o=0; o<choices.size(); o++)
					{
						DropdownItem option = (DropdownItem) choices.get(o);
						if (option != null && option.getItemValue() != null)
							map.put(String.valueOf(o + 1), option.getItemValue());
					}
					
					if (map.size() > 0)
						valueLabelMaps.put(key, map);
				}
			}

			// Scans the items in order and exports the first one whose value is among the selected
			// values: its text in mode 1, or its 1-based position in mode 2.
			for (int o=0; o<choices.size(); o++)
			{
				value = ((DropdownItem) choices.get(o)).getItemValue();

				// An unanswered question exports one empty value while handling the first item and
				// then returns.
				if (answers == null)
				{
					// Unanswered question
					addValue(row, "", counting);
					return;
				}

				for (int p=0; p<answers.size(); p++)
				{
					String choice = (String) answers.get(p);
					
					if (value.equals(choice)) {
						switch (valueMode)
						{
							case 1:
								addValue(row, choice, counting);
								recordLength(key, choice.getBytes(charsetName).length, counting);
								return;
							
							case 2:
								addValue(row, String.valueOf(o + 1), counting);
								return;
						}
					}
				}
			}

			// Choice not set
			addValue(row, "", counting);
			// Reached when no item matched, when there are no items, or when valueMode is neither
			// 1 nor 2; one empty value fills the column.
			return;
		}

		// Multiple selection: each item becomes its own flag column.
		for (int o=0; o<choices.size(); o++)
		{
			DropdownItem item = (DropdownItem) choices.get(o);
			value = item.getItemValue();
			// Item keys use an empty option marker, which lets item numbers reach four hex digits
			// in buildItemKey.
			key = buildItemKey(StringTable.I(407918), questionNumber, "", o+1);

			if (key == null)
				return;
			
			if (counting && firstRow)
			{
				// The cleaned item value is used to build the column name and label on the header
				// row.
				value = cleanName(value);
				String valuePrefix = StringTable.I(333343);
				String fieldName = item.getDataVar();
				String label = "";
				HashMap map = new HashMap();
				
				if (!Utilities.isNullOrEmpty(fieldName))
					fieldName = valuePrefix + fieldName;
				else
					fieldName = valuePrefix + namePrefix + questionNumber;

				fieldName += StringTable.I(333343);
				
				// Mode 1 adds the cleaned value to the name and uses generic 1/0 labels; mode 2
				// adds indexSuffix and the 1-based index and puts the value into the 1/0 labels.
				switch (valueMode)
				{
					case 1:
						fieldName += value;
						label = questionFieldName(dropdown) + StringTable.I(405107) + value;
						// Create value label map
						map.put(String.valueOf(1), StringTable.I(408037));
						map.put(String.valueOf(0), StringTable.I(408046));
						break;
					
					case 2:
						fieldName += indexSuffix + String.valueOf(o + 1);
						label = questionFieldName(dropdown) + StringTable.I(90850) + String.valueOf(o + 1) +
							StringTable.I(214637);
						// Create value label map
						map.put(String.valueOf(1), StringTable.I(408059) + value + StringTable.I(214637));
						map.put(String.valueOf(0), StringTable.I(408070) + value + StringTable.I(214637));
						break;
				}
				
				columnNames.put(key, fieldName);
					
				// Field header as DBF column header
				dbfWriter.addSimpleField(key, label, 8, null);
				valueLabelMaps.put(key, map);
			}

			// Choice field value
			if (answers == null)
				addValue(row, "", counting);
			else
			{
				// found decides whether the unset flag string is added after scanning the selected
				// values.
				boolean found = false;
				
				for (int p=0; p<answers.size(); p++)
				{
					if (value.equals(((String) answers.get(p))))
					{
						addValue(row, StringTable.I(407980), counting);
						found = true;
					}
				}
				
				if (!found)
					addValue(row, StringTable.I(407982), counting);
			}
		}
	}

	/**
	 * Exports a multiple option question as one column (single choice) or as one flag column per
	 * option, plus an extra text column when the last option carries an edit field.
	 */
	private void addMultipleOptionField(boolean counting, boolean firstRow, ArrayList row,
			Response ri, Question question, int questionNumber) throws UnsupportedEncodingException
	{
		QuestionMultiple choice = (QuestionMultiple) question;
		MultipleResponse answer = (MultipleResponse) ri;
		String key;
		int count = choice.getOptionCount();
		boolean[] flags = null;
		
		// flags is null when there is no response, and both branches then export empty or unset
		// values.
		if (ri != null)
			flags = answer.getOptionValues();
		
		if (!choice.getMultipleOn())
		{
			// Single key for all options of this question

			key = buildLabelKey(StringTable.I(407918), questionNumber);
			
			if (key == null)
				return;
			
			if (counting && firstRow)
			{
				String valuePrefix = StringTable.I(333343);
				// The column name comes from the first option's data variable, so the question
				// needs at least one option here.
				String fieldName = choice.getOption(0).getDataVar();
				if (!Utilities.isNullOrEmpty(fieldName))
					fieldName = valuePrefix + fieldName;
				else
					fieldName = valuePrefix + namePrefix + questionNumber;
				
				fieldName += StringTable.I(333343);
				columnNames.put(key, fieldName);

				String label = questionFieldName(choice);

				dbfWriter.addSimpleField(key, label, 8, null);
				
				if (valueMode == 2)
				{
					// Create value label map
					HashMap map = new HashMap();
					String option;

					for (int o=0; o<count; o++)
					{
						option = choice.getOption(o).getText();

						// Only the last option's text goes through cleanOptionText, the same rule
						// applied to the exported values below, so labels and values agree.
						if (o == count - 1)
							option = Utilities.cleanOptionText(option);

						if (option != null)
						{
							// Two string-table patterns are stripped from option text both in the
							// label map and in the exported value.
							option = option.replaceAll(StringTable.I(2917), "").
								replaceAll(StringTable.I(401567), "");
							map.put(String.valueOf(o + 1), option); 
						}
					}

					if (map.size() > 0)
						valueLabelMaps.put(key, map);
				}
			}

			// Classification from combined answer
			String optionText;
			// Set once any flagged option has exported a value; otherwise a single empty value is
			// written.
			boolean addMissingDataValue = false;

			// Each flagged option appends a value: in mode 1 its text, or its 1-based index when
			// the text is null, and in mode 2 its index.
			for (int o=0; o<count; o++)
			{
				if (flags==null || !flags[o])
					continue;

				optionText = choice.getOption(o).getText();
				if (o == count - 1)
					optionText = Utilities.cleanOptionText(optionText);
				
				if (optionText != null)
				{
					optionText = optionText.replaceAll(StringTable.I(2917), "").
							replaceAll(StringTable.I(401567), "");
				}

				switch (valueMode)
				{
					case 1:
						if (optionText != null)
						{
							addValue(row, optionText, counting);
							recordLength(key, optionText.getBytes(charsetName).length, counting);
						}
						else
							addValue(row, String.valueOf(o + 1), counting);
						break;
					
					case 2:
						addValue(row, String.valueOf(o + 1), counting);
						break;
				}				
				addMissingDataValue = true;
			}

			if (!addMissingDataValue)
				addValue(row, "", counting);
		}
		else
		{
			// Each option has its own key

			for (int o=0; o<count; o++)
			{
				// Per-option keys use the empty option marker, like dropdown items.
				key = buildItemKey(StringTable.I(407918), questionNumber, "", o+1);

				if (key == null)
					return;
				
				if (counting && firstRow)
				{
					String valuePrefix = StringTable.I(333343);
					QuestionMultipleOption option = choice.getOption(o);
					String fieldName = option.getDataVar();
					
					if (!Utilities.isNullOrEmpty(fieldName))
						fieldName = valuePrefix + fieldName;
					else
						fieldName = valuePrefix + namePrefix + questionNumber;

					fieldName += StringTable.I(333343);

					String optionText = option.getText();

					if (o == count - 1)
						optionText = Utilities.cleanOptionText(optionText);

					optionText = cleanName(optionText);
					String label = "";
					
					HashMap map = new HashMap();
					// Mode 1 adds the cleaned option text to the name and uses generic 1/0 labels;
					// mode 2 adds indexSuffix and the 1-based index and puts the option text into
					// the 1/0 labels.
					switch (valueMode)
					{
						case 1:
							fieldName += optionText;
							label = questionFieldName(choice) + StringTable.I(214635)+optionText+StringTable.I(214637);
							// Create value label map
							map.put(String.valueOf(1), StringTable.I(408037));
							map.put(String.valueOf(0), StringTable.I(408046));
							break;
						
						case 2:
							fieldName += indexSuffix + String.valueOf(o + 1);
							label = questionFieldName(choice) + StringTable.I(214635) + String.valueOf(o + 1) +
							StringTable.I(214637);
							// Create value label map
							map.put(String.valueOf(1), StringTable.I(408059) + optionText + StringTable.I(214637));
							map.put(String.valueOf(0), StringTable.I(408070) + optionText + StringTable.I(214637));
							break;
					}
										
					columnNames.put(key, fieldName);
					
					// Field header as DBF column header
					dbfWriter.addSimpleField(key, label, 8, null);
					valueLabelMaps.put(key, map);
				}
				
				// Option field value
				if (flags != null && flags[o])
					addValue(row, StringTable.I(407980), counting);
				else
					addValue(row, StringTable.I(407982), counting);
			}
		}
			
		// Edit field
		
		QuestionMultipleOption lastOption = choice.getOption(count-1);
						
		// Only a last option with an edit field adds the extra text column.
		if (!lastOption.getHasField())
			return;

		// Key for the edit field of this question
		key = buildItemKey(StringTable.I(407918), questionNumber, StringTable.I(408085), 1);
			
		if (key == null)
			return;
			
		if (counting && firstRow)
		{
			String valuePrefix = StringTable.I(333343);
			// The question's extra text, when set, names the column; otherwise the generated
			// question name is used.
			String fieldName = choice.getExtraText();
			
			if (!Utilities.isNullOrEmpty(fieldName))
				fieldName = valuePrefix + fieldName;
			else
				fieldName = valuePrefix + namePrefix + questionNumber;
			
			fieldName += StringTable.I(333343);
			
			String optionText = StringTable.I(408087);
			
			// Mode 1 adds the cleaned last option text to the name; mode 2 adds indexSuffix and
			// the option count, so a four-option question gets 4.
			switch (valueMode)
			{
				case 1:
					lastOption = choice.getOption(choice.getOptionCount()-1);
					optionText += lastOption.getText();
					optionText = Utilities.cleanOptionText(optionText);
					optionText = cleanName(optionText);
					fieldName += optionText;
					break;
					
				case 2:
					optionText += indexSuffix + count;			
					fieldName += optionText;
					break;
			}
				
			String label = questionFieldName(choice) + StringTable.I(214635)+optionText+StringTable.I(214637);
			
			// Field header as DBF column header
			dbfWriter.addSimpleField(key, label, 8, null);
			columnNames.put(key, fieldName);
		}
		
		// String field value

		if (answer != null && includeAnswers)
		{
			// The edit text is read at the last flag index, which is the position of the last
			// option.
			ResponseValue ans = answer.getOptionTextValue(flags.length - 1);

			if (ans != null && !ans.isEmpty())
			{
				int length = addAnswerValue(ans, row, counting);
				recordLength(key, length, counting);
			}
			else
				addValue(row, "", counting);			
		}			
		else 
			addValue(row, "", counting);
	}

	/**
	 * Exports a matrix question cell by cell: ungrouped cells get one column each, and each group
	 * is handed once to addGroupField, which may produce one column per group, per row or per
	 * cell.
	 */
	private void addMatrixField(boolean counting, boolean firstRow, ArrayList row,
			Response ri, Question question, int questionNumber) throws UnsupportedEncodingException
	{
		MatrixResponse matrixAnswer = (MatrixResponse) ri;
		QuestionMatrix matrix = (QuestionMatrix) question;
		ResponseValue[][] answers = null;
		// k numbers the matrix columns and is passed through the group helpers so item keys stay
		// consecutive; two single cells followed by a three-row row group give items 1, 2 and then
		// 3 to 5.
		int k = 0;
		
		if (matrixAnswer != null)
		{
			// An empty matrix response is treated like no response, so every cell exports empty or
			// unflagged.
			if (!matrixAnswer.isEmpty())
				answers = matrixAnswer.getValues();
		}

		QuestionMatrixCell[][] cells = matrix.getCells();
		ArrayList groupsDone = new ArrayList();

		// x is the outer loop and the cell is read as cells[y][x]; the length of cells[0] sets the
		// x range for every y.
		for (int x=0; x<cells[0].length; x++)
		{
			for (int y=0; y<cells.length; y++)
			{
				QuestionMatrixCell cell = cells[y][x];

				// Types 1 and 8 produce no column; the group helpers read type-1 cells for labels.
				if (cell == null || cell.getType() == 1 ||
						cell.getType() == 8)
					continue;
				
				QuestionMatrixGroup group = matrix.getGroupAt(y, x);
					
				if (group != null)
				{
					// Handle each group only once
					if (!groupsDone.contains(group))
					{
						k = addGroupField(counting, firstRow, row, matrix, answers,
								cells, group, questionNumber, k);
						groupsDone.add(group);
					}
						
					// Further cells of a group that has already been exported are skipped.
					continue;
				}
					
				int type = cell.getType();
				String key = buildItemKey(StringTable.I(407918), questionNumber, "", ++k);
					
				// A key overflow ends the export of the whole matrix.
				if (key == null)
					return;
				
				if (counting && firstRow)
				{
					String cellId = rowSeparator+(x+1)+colSeparator+(y+1);
					String valuePrefix = StringTable.I(333343);
					String fieldName = cell.getDataVar();
					
					if (!Utilities.isNullOrEmpty(fieldName))
						fieldName = valuePrefix + fieldName;
					else
						fieldName = valuePrefix + namePrefix + questionNumber + cellId;
					
					fieldName += StringTable.I(333343);
					columnNames.put(key, fieldName);

					String label = questionFieldName(matrix) + StringTable.I(214635)+cellId+StringTable.I(214637);
						
					// Field header as DBF column header
					switch (type)
					{
						// Types 2 and 5 get a simple field, type 3 a simple field with a 1/0 value
						// label map, type 6 an addField field and type 7 a short field.
						case 2:
						case 5:
							dbfWriter.addSimpleField(key, label, 8, null);
							break;
						case 3:
							dbfWriter.addSimpleField(key, label, 8, null);
							HashMap map = new HashMap();
							map.put(String.valueOf(1), StringTable.I(407960));
							map.put(String.valueOf(0), StringTable.I(407968));
							valueLabelMaps.put(key, map);
							break;
							
						case 6:
							dbfWriter.addField(key, label, 5, 8, 0, null, 3, 0, 1);
							break;
							
						case 7:
							dbfWriter.addShortField(key, label, 5, null);
							break;
					}
				}
				
				// Field data
				if (type == 3)
				{
					// Type-3 cells export a flag for the presence of an answer; other types export
					// the answer and record a length only for text answers.
					if (answers != null && answers[y][x] != null)
					{
						addValue(row, StringTable.I(407980), counting);
					}
					else
						addValue(row, StringTable.I(407982), counting);
				}
				else
				{
					if (answers == null)
						addEmptyMatrixValue(row, type, counting);
					else if (answers[y][x] != null)
					{
						int length = addAnswerValue(answers[y][x], row, counting);
						if (answers[y][x].getType() == 1)
							recordLength(key, length, counting);
					}
					else
						addEmptyMatrixValue(row, type, counting);
				}
			}
		}
	}

	/**
	 * Appends an empty value for cell types 2, 5, 6 and 7; any other type appends nothing.
	 */
	private void addEmptyMatrixValue(ArrayList row, int itemType, boolean counting)
	{
		switch(itemType)
		{
			case 2:
			case 5:
				addValue(row, "", counting);
				break;

			case 6:
			case 7:
				addValue(row, "", counting);
				break;
		}		
	}
	
	/**
	 * Dispatches on group type and returns the updated item counter; types 1 and 2 share the row
	 * handler, and an unknown type adds nothing and returns j.
	 */
	private int addGroupField(boolean counting, boolean firstRow, ArrayList row, QuestionMatrix matrix,
			ResponseValue[][] answers, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
			int questionNumber, int j) throws UnsupportedEncodingException
	{
		int k = j;
		
		switch (group.getGroupType())
		{
			case 1:
			case 2:
				k = addRowGroup(counting, firstRow, row, matrix, answers, cells, group, questionNumber, j);
				break;

			case 3:
				k = addCountGroup(counting, firstRow, row, matrix, answers, cells, group, questionNumber, j);
				break;

			case 4:
				k = addCellGroup(counting, firstRow, row, matrix, answers, cells, group, questionNumber, j);
				break;
				
			case 5:
				k = addMatrixOtherCells(counting, firstRow, row, matrix, answers, cells, group, questionNumber, j);
				break;
		}
		
		return k;
	}

	/**
	 * Exports a group as one column per row, y from starty to endy, each holding the 1-based
	 * position of the answered choice cell in that row.
	 */
	private int addRowGroup(boolean counting, boolean firstRow, ArrayList row, QuestionMatrix matrix,
			ResponseValue[][] answers, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
			int questionNumber, int j) throws UnsupportedEncodingException
	{
		String groupName = cleanName(group.getGroupName());
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();
		int k = j;
		
		HashMap map = new HashMap();
		String dataVar = group.getDataVar();
		String[] headers = null;
		
		// The group's data variable may list column names row by row, split by a string-table
		// separator; a missing or empty entry falls back to a generated name.
		if (dataVar != null)
			headers = dataVar.split(StringTable.I(86589));
		
		// Match value to choice number
		for (int y=starty; y<=endy; y++)
		{
			String value = "";
			int n = 1;
			String key = buildItemKey(StringTable.I(407918), questionNumber, "", ++k);
				
			// On key overflow the counter is stepped back so the failed number is not used, and
			// the remaining rows are dropped.
			if (key == null)
			{
				k--;
				return k;
			}
						
			// Field header
			if (counting && firstRow)
			{
				String valuePrefix = StringTable.I(333343);
				String fieldName;
				int headerLength = headers == null ? 0 : headers.length;
				int tableIndex = y - starty;
				
				// With three header names and four rows, the fourth row (tableIndex 3) uses the
				// generated name namePrefix, question number, groupName, rowSeparator and 4.
				if (headerLength == 0 || tableIndex >= headerLength ||
					Utilities.isNullOrEmpty(headers[tableIndex]))
				{
					// Step 1: create field name
					fieldName = valuePrefix + namePrefix + questionNumber + groupName + 
							rowSeparator + (y - starty + 1);
				}
				else
				{
					// Use the given column export label
					fieldName = valuePrefix + headers[tableIndex];
				}
				
				fieldName += StringTable.I(333343);
				columnNames.put(key, fieldName);

				// Step 2: create field label
				String label = questionFieldName(matrix) + StringTable.I(407935)+k+
						StringTable.I(408017);
				
				// Try to get row group label
				for (int x=startx; x>=1; x--)
				{
					// Walks left from the group through cells[x-1][y] and uses the first non-empty
					// type-1 label as the column label.
					QuestionMatrixCell cell = cells[x-1][y];						
					if (cell != null && cell.getType() == 1)
					{
						String rowGroupLabel = cell.getLabel();
						if (rowGroupLabel != null && !rowGroupLabel.equals(""))
						{
							label = toFieldName(rowGroupLabel);
							break;
						}
					}
				}
				
				// Create field header
				dbfWriter.addNumericField(key, label, 1, 8, null, 2, 0, 1);
				
				// Only while declaring the group's first row, and only when a row above it exists,
				// choice labels are read from cells[x][starty-1] into the map under 1-based
				// positions.
				if (y == starty && starty >= 1)
				{
					String splitLabel;
					String keyString;
					int z = 1;
					
					for (int x=startx; x<=endx; x++)
					{
						QuestionMatrixCell cell = cells[x][starty-1];
						
						if (cell != null && cell.getType() == 1) {
							splitLabel = cell.getLabel();
							splitLabel = cleanText(splitLabel);
							if (splitLabel != null && !splitLabel.equals(""))
							{
								keyString = String.valueOf(z);
								map.put(keyString, splitLabel);
							}
						}
						// z advances for every position, so a cell without a label leaves a gap in
						// the keys.
						z++;
					}
				}
				// The same map object is stored for every row of the group, and it is filled only
				// on the first row.
				if (map.size() > 0)
					valueLabelMaps.put(key, map);					
			}
				
			// Field value
			for (int x=startx; x<=endx; x++)
			{
				QuestionMatrixCell cell = cells[x][y];

				if (cell != null)
				{
					int type = cell.getType();
			
					// n counts type-3 and type-4 cells; at the first answered one the value
					// becomes n and x jumps to endx to end the scan, so if the third choice cell
					// is answered the value is 3.
					if (type == 4 || type == 3)
					{
						if (answers != null && answers[x][y] != null)
						{
							value = n + "";
							x = endx;
						}
						if (x < endx)
							n++;
					}
				}
			}
			
			// A row with no answered choice cell exports an empty value.
			addValue(row, value, counting);
		}
		
		return k;
	}

	/**
	 * Exports a whole group as one column holding the 1-based position of the first answered
	 * type-4 cell, scanning y outer and x inner.
	 */
	private int addCountGroup(boolean counting, boolean firstRow, ArrayList row, QuestionMatrix matrix,
			ResponseValue[][] answers, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
			int questionNumber, int j) throws UnsupportedEncodingException
	{
		String groupName = cleanName(group.getGroupName());
		String value = "";
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();
		int n = 0;
		int k = j;
		
		// Find first valued answer
		matchAnswer:
		{
			// In a 2 by 2 group of type-4 cells where only the cell at startx on the second row is
			// answered, n reaches 3.
			for (int y=starty; y<=endy; y++)
			{
				for (int x=startx; x<=endx; x++)
				{
					QuestionMatrixCell cell = cells[x][y];

					if (cell == null || cell.getType() != 4)
						continue;
					
					n++;
					
					if (answers != null && answers[x][y] != null)
					{
						value = n + "";
						// The labelled break leaves both loops at the first match.
						break matchAnswer;
					}
				}
			}
		}

		// Create a single-field entry for whole group
		String key = buildItemKey(StringTable.I(407918), questionNumber, "", ++k);
			
		// On key overflow the counter is stepped back and the group adds no column.
		if (key == null)
		{
			k--;
			return k;
		}
					
		// Field header
		if (counting && firstRow)
		{
			String valuePrefix = StringTable.I(333343);
			String fieldName = group.getDataVar();
			
			if (!Utilities.isNullOrEmpty(fieldName))
				fieldName = valuePrefix + fieldName;
			else
				fieldName = valuePrefix + namePrefix + questionNumber + groupName;
			
			fieldName += StringTable.I(333343);
			columnNames.put(key, fieldName);
				
			// Step 2: create field label
			String label = questionFieldName(matrix) + StringTable.I(407984)+k+StringTable.I(407944);
			
			// Create field header
			dbfWriter.addSimpleField(key, label, 8, null);
		}

		// Add value
		addValue(row, value, counting);
		
		return k;
	}

	/**
	 * Exports one flag column for each type-3 cell of the group; other cells are skipped.
	 */
	private int addCellGroup(boolean counting, boolean firstRow, ArrayList row, QuestionMatrix matrix,
			ResponseValue[][] answers, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
			int questionNumber, int j) throws UnsupportedEncodingException
	{
		String groupName = cleanName(group.getGroupName());
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();
		int k = j;
		
		// Create a no-data type field entry for each cell in group
		for (int y=starty; y<=endy; y++)
		{
			for (int x=startx; x<=endx; x++)
			{
				QuestionMatrixCell cell = cells[x][y];

				if (cell == null || cell.getType() != 3)
					continue;

				String key = buildItemKey(StringTable.I(407918), questionNumber, "", ++k);
					
				if (key == null)
				{
					k--;
					return k;
				}

				// Field header
				if (counting && firstRow)
				{
					String valuePrefix = StringTable.I(333343);
					String fieldName = cell.getDataVar();
					
					if (!Utilities.isNullOrEmpty(fieldName))
						fieldName = valuePrefix + fieldName;
					else
						fieldName = valuePrefix + namePrefix + questionNumber + groupName +
								rowSeparator + (y - starty + 1) + colSeparator + (x - startx + 1);
					
					fieldName += StringTable.I(333343);
					columnNames.put(key, fieldName);

					// Step 2: create field label
					String label = questionFieldName(matrix) + StringTable.I(407935)+k+
							StringTable.I(407944);

					// Lookup row group label
					boolean rowGroupLabelFound = false;
					
					// The label is the nearest row label to the left; the column label above is
					// added only when a row label was found, and only then is the result passed
					// through toFieldName.
					for (int a=startx; a>=1; a--)
					{
						QuestionMatrixCell rowGroupCell = cells[a-1][y];						
						if (rowGroupCell != null && rowGroupCell.getType() == 1)
						{
							String rowGroupLabel = rowGroupCell.getLabel();
							if (rowGroupLabel != null && !rowGroupLabel.equals(""))
							{
								label = rowGroupLabel; 
								rowGroupLabelFound = true;
								break;
							}
						}
					}

					// Lookup column group label
					for (int a=starty; a>=1; a--) {
						QuestionMatrixCell groupCell = cells[x][a-1];						
						if (groupCell != null && groupCell.getType() == 1)
						{
							String groupLabel = groupCell.getLabel();
							if (rowGroupLabelFound && groupLabel != null && !groupLabel.equals(""))
							{
								label += StringTable.I(90850)+groupLabel+StringTable.I(214637);
								label = toFieldName(label);
								break;
							}
						}
					}

					// Create field header
					dbfWriter.addSimpleField(key, label, 8, null);		
					HashMap map = new HashMap();
					map.put(String.valueOf(1), StringTable.I(407960));
					map.put(String.valueOf(0), StringTable.I(407968));
					valueLabelMaps.put(key, map);						
				}
					
				// Add value
				if (answers != null && answers[x][y] != null)
				{
					addValue(row, StringTable.I(407980), counting);
				}
				else
					addValue(row, StringTable.I(407982), counting);
			}
		}
		
		return k;
	}

	/**
	 * Exports one column per cell of the group except types 1 and 8, with the same field types and
	 * value rules as ungrouped cells in addMatrixField.
	 */
	private int addMatrixOtherCells(boolean counting, boolean firstRow, ArrayList row, QuestionMatrix matrix,
			ResponseValue[][] answers, QuestionMatrixCell[][] cells, QuestionMatrixGroup group,
			int questionNumber, int j) throws UnsupportedEncodingException
	{
		String groupName = cleanName(group.getGroupName());
		int startx = group.getStartx();
		int endx = group.getEndx();
		int starty = group.getStarty();
		int endy = group.getEndy();
		int k = j;
		
		// Create a field entry for each cell in group
		for (int y=starty; y<=endy; y++)
		{
			for (int x=startx; x<=endx; x++)
			{
				QuestionMatrixCell cell = cells[x][y];

				if (cell == null)
					continue;

				int type = cell.getType();
				
				if (type == 1 || type == 8)
					continue;
				
				String key = buildItemKey(StringTable.I(407918), questionNumber, "", ++k);
					
				if (key == null)
				{
					k--;
					return k;
				}

				// Field header
				if (counting && firstRow)
				{
					String valuePrefix = StringTable.I(333343);
					String fieldName = cell.getDataVar();
					
					if (!Utilities.isNullOrEmpty(fieldName))
						fieldName = valuePrefix + fieldName;
					else
						fieldName = valuePrefix + namePrefix + questionNumber + groupName +
								rowSeparator + (y - starty + 1) + colSeparator + (x - startx + 1);
					
					fieldName += StringTable.I(333343);
					columnNames.put(key, fieldName);

					// Step 2: create field label
					String label = questionFieldName(matrix) + StringTable.I(407935)+k+
							StringTable.I(407944);

					// Only the cell directly to the left of the group is checked for a row label,
					// unlike the leftward search in the other group helpers.
					if (startx >= 1)
					{
						QuestionMatrixCell rowGroupCell = cells[startx-1][y];						
						if (rowGroupCell != null && rowGroupCell.getType() == 1)
						{
							String rowGroupLabel = rowGroupCell.getLabel();
							if (rowGroupLabel != null && !rowGroupLabel.equals(""))
								label = toFieldName(rowGroupLabel);
						}
					}
					
					switch (type)
					{
						case 2:
						case 5:
							dbfWriter.addSimpleField(key, label, 8, null);
							break;
						case 3:
							dbfWriter.addSimpleField(key, label, 8, null);
							HashMap map = new HashMap();
							map.put(String.valueOf(1), StringTable.I(407960));
							map.put(String.valueOf(0), StringTable.I(407968));
							valueLabelMaps.put(key, map);
							break;
							
						case 6:
							dbfWriter.addField(key, label, 5, 8, 0, null, 3, 0, 1);
							break;
							
						case 7:
							dbfWriter.addShortField(key, label, 5, null);
							break;
					}
				}
					
				// Add value
				if (type == 3)
				{
					if (answers != null && answers[x][y] != null)
					{
						addValue(row, StringTable.I(407980), counting);
					}
					else
						addValue(row, StringTable.I(407982), counting);
				}
				else
				{
					if (answers == null)
						addEmptyMatrixValue(row, type, counting);
					else if (answers[x][y] != null)
					{
						int length = addAnswerValue(answers[x][y], row, counting);
						if (answers[x][y].getType() == 1)
							recordLength(key, length, counting);
					}
					else
						addEmptyMatrixValue(row, type, counting);
				}
			}
		}
		
		return k;
	}

	/**
	 * Adds the free-text column for questions that have one, named by the question's free-text
	 * data variable or by namePrefix, question number and itemSuffix.
	 */
	private void addOtherField(boolean counting, boolean firstRow, ArrayList row,
			Response ri, Question question, int questionNumber) throws UnsupportedEncodingException
	{
		if (!question.isFreeTextOn())
			return;

		// Key for the additional field of this question
		String key = buildItemKey(StringTable.I(407918), questionNumber, StringTable.I(407920), 1);
			
		if (key == null)
			return;

		if (counting && firstRow)
		{
			String valuePrefix = StringTable.I(333343);
			String fieldName = question.getFreeTextDataVar();
			
			if (!Utilities.isNullOrEmpty(fieldName))
				fieldName = valuePrefix + fieldName;
			else
				fieldName = valuePrefix + namePrefix + questionNumber + itemSuffix;
			
			fieldName += StringTable.I(333343);
			columnNames.put(key, fieldName);

			String label = questionFieldName(question) + StringTable.I(407922);
				
			// Field header as DBF column header
			dbfWriter.addSimpleField(key, label, 8, null);
		}
		
		// Free text is exported only when includeAnswers is set; otherwise the column stays empty.
		if (includeAnswers && ri != null)
		{
			ResponseValue ans = ri.getFreeTextValue();

			if (ans != null && !ans.isEmpty())
			{
				int length = addAnswerValue(ans, row, counting);
				recordLength(key, length, counting);
			}
			else 
				addValue(row, "", counting);
		}			
		else 
			addValue(row, "", counting);
	}

	/**
	 * Appends one value according to the answer type and returns the byte length only for a
	 * non-empty text answer; every other path returns 0, which some callers pass on to
	 * recordLength.
	 */
	private int addAnswerValue(ResponseValue answer, ArrayList row, boolean counting)
		throws UnsupportedEncodingException
	{	
		if (answer != null)
		{
			switch (answer.getType())
			{
				case 1:
					// Text is exported only when includeAnswers is set; a string-table pattern is
					// replaced before the text is cut to 32767 bytes.
					if (includeAnswers)
					{
						String ansStr = answer.getTextValue();
						if (ansStr != null && !ansStr.equals(""))
							return addTruncatedText(row, new String(ansStr).replaceAll(
								StringTable.I(407617), StringTable.I(405107)), counting);
						else
							addValue(row, "", counting);
					}
					else
						addValue(row, "", counting);
					break;
				case 2:
					// Long.MIN_VALUE marks a missing number; other values export as a double
					// string, so 42 becomes 42.0.
					if (answer.getLongValue() > Long.MIN_VALUE)
						addValue(row, String.valueOf(new Long(answer.getLongValue()).doubleValue()), counting);
					else
						addValue(row, "", counting);
					break;
				case 3:
					// Double.MIN_VALUE, the smallest positive double, marks a missing decimal
					// value.
					if (answer.getDoubleValue() != Double.MIN_VALUE)
						addValue(row, String.valueOf(answer.getDoubleValue()), counting);
					else
						addValue(row, "", counting);
					break;
				default:
					addValue(row, "", counting);
					break;
			}
		}
	
		return 0;
	}

	// Add first part of respondent answer record
	private void addRespondentBase(Respondent respondent, ArrayList row,
			boolean counting, boolean firstRow) throws UnsupportedEncodingException
	{
		String key;
		
		// On the header row this declares the id, start date, end date and language columns, then
		// one column per attribute name with keys numbered from 1.
		if (counting && firstRow)
		{
			key = StringTable.I(407693);
			columnNames.put(key, idColumn);
			dbfWriter.addSimpleField(key, StringTable.I(407697), 8, null);
			key = StringTable.I(407719);
			columnNames.put(key, startDateColumn);
			String startDateName = StringTable.I(407725);
			// Both date columns are declared through addField with the same parameters, because
			// both hold second counts computed below.
			dbfWriter.addField(key,startDateName,22,17,0,null,3,0,1);

			key = StringTable.I(407788);
			columnNames.put(key, endDateColumn);
			String endDateName = StringTable.I(407794);
			dbfWriter.addField(key,endDateName,22,17,0,null,3,0,1);

			key = StringTable.I(407858);
			columnNames.put(key, sizeColumn);
			dbfWriter.addSimpleField(key,StringTable.I(407864),5,null);

			if (includeAttributes)
			{
				for (int o=0; o<attributeNames.size(); o++)
				{
					String attributeName = (String) attributeNames.get(o);
					key = buildLabelKey(StringTable.I(407892), o+1);

					// Attribute columns stop at the first key overflow, and the value loop below
					// stops at the same index.
					if (key == null)
						break;
					
					columnNames.put(key, attributeName);
					
					dbfWriter.addSimpleField(key, StringTable.I(407894)+(o+1),
						8, null);
				}
			}
		}

		String valueString;
		String dateString;
		
		// The id is added directly rather than through addValue, so it appears in counting rows
		// too and skips the pattern removal.
		valueString = String.valueOf(respondent.getRespondentId());
		row.add(valueString);
		
		// Seconds since the Gregorian calendar change, plus one day
		GregorianCalendar cal = new GregorianCalendar();
		Calendar.getInstance();
		// Dates export as whole seconds since the calendar's Gregorian change, plus one day, plus
		// the default time zone's offset at that moment; an offset of 3600000 ms adds 3600
		// seconds.
		Date baseDate = cal.getGregorianChange();
		TimeZone tzone = TimeZone.getDefault();
		Date date = new Date(respondent.getEntryDate());
		dateString = String.valueOf(((date.getTime() - baseDate.getTime()) / 1000) + ( 24* 3600) + (tzone.getOffset(date.getTime()) / 1000));
		addValue(row, dateString,counting);

		// A zero completion date means the respondent has not finished, and the value exports
		// empty.
		if(respondent.getCompletedDate() == 0)
		{
			dateString = String.valueOf("");
			addValue(row, dateString,counting);
		}
		else
		{
			date = new Date(respondent.getCompletedDate());
			dateString = String.valueOf(((date.getTime() - baseDate.getTime()) / 1000) +( 24* 3600) + (tzone.getOffset(date.getTime()) / 1000));
			addValue(row, dateString,counting);
		}
		// The column keyed for size is filled with the language code, or with an empty string when
		// that is null.
		String size = "";
		if (respondent.getLanguageCode() != null)
			size = respondent.getLanguageCode();
		addValue(row, size,counting);

		// Lengths are recorded here only for the id and language columns.
		recordLength(StringTable.I(407693),valueString.getBytes(charsetName).length,counting);
		recordLength(StringTable.I(407858),size.getBytes(charsetName).length,counting);
		
		if (includeAttributes)
		{
			HashMap map = respondent.getAttributes();

			// Loop through attributes of the questionnaire
			for (int o=0; o<attributeNames.size(); o++)
			{
				String name = (String) attributeNames.get(o);
				// Attributes this respondent lacks export empty; present ones are cut to 32767
				// bytes and their length recorded.
				String attribute = (String) map.get(name);

				key = buildLabelKey(StringTable.I(407892), o+1);
				
				if (key == null)
					break;
								
				if (attribute!=null) {
					int length = addTruncatedText(row, attribute, counting);
					recordLength(key, length, counting);
				}
				else
					addValue(row, "", counting);
			}
		}
	}

	// Add second part of respondent answer record
	private void addInviteeFields(Respondent respondent, ArrayList row,
			boolean counting, boolean firstRow) throws SurveyException, UnsupportedEncodingException
	{
		String key, label;
		
		// Declares the optional invitee id, name and email columns in this fixed order, which is
		// also the order their values are appended below.
		if (counting && firstRow)
		{
			if (includeInviteeId)
			{
				key = StringTable.I(407630);
				columnNames.put(key, inviteeIdColumn);
				label = StringTable.I(407634);
				dbfWriter.addSimpleField(key,label,8,null);
			}
			
			if (includeName)
			{
				key = StringTable.I(407653);
				columnNames.put(key, inviteeNameColumn);
				label = StringTable.I(407660);
				dbfWriter.addSimpleField(key,label,8,null);
			}
			
			if (includeEmail)
			{
				key = StringTable.I(407674);
				columnNames.put(key, inviteeEmailColumn);
				label = StringTable.I(407680);
				dbfWriter.addSimpleField(key,label,8,null);
			}
		}
		
		if (includeInviteeId || includeName || includeEmail)
		{
			String inviterString = "";
			String nameString = "";
			String emailString = "";
	
			long inviteeId = respondent.getInviteeId();
			
			// Only a positive invitee id loads the invitation; otherwise all three values stay
			// empty, and a loaded invitee's null name or email also exports empty.
			if (inviteeId > 0)
			{
				// The invitation is loaded once per respondent in each of the two passes.
				Invitee invitee = InvitationRecord.loadInvitation(inviteeId);
				
				inviterString = String.valueOf(inviteeId);
				
				if (invitee.getInviteeName() != null)
					nameString = invitee.getInviteeName();
				
				if (invitee.getInviteeEmail() != null)
					emailString = invitee.getInviteeEmail();
			}
			
			if (includeInviteeId)
			{
				addValue(row, inviterString, counting);
				recordLength(StringTable.I(407630), inviterString.getBytes(charsetName).length, counting);
			}
			
			if (includeName)
			{
				addValue(row, nameString, counting);
				recordLength(StringTable.I(407653), nameString.getBytes(charsetName).length, counting);
			}
			
			if (includeEmail)
			{
				addValue(row, emailString, counting);
				recordLength(StringTable.I(407674), emailString.getBytes(charsetName).length, counting);
			}
		}
	}

	/**
	 * Appends the value cut to at most 32767 bytes in the export charset and returns the number of
	 * bytes kept; a 40000-byte value is cut to 32767 and returns 32767.
	 */
	private int addTruncatedText(ArrayList row, String value, boolean counting)
		throws UnsupportedEncodingException
	{
		int length = 0;

		byte[] lengthTest = value.getBytes(charsetName);
		length = lengthTest.length;
		if (32767 < length)
		{
			byte[] tooLarge = new byte[32767];
			System.arraycopy(lengthTest, 0, tooLarge, 0, 32767);
			value = new String(tooLarge, charsetName);
			length = 32767;
		}
		
		// add limited value string
		addValue(row, value, counting);

		return length;
	}

	/**
	 * Values are appended only in the writing pass, after a string-table pattern is removed, so a
	 * counting row holds nothing but the respondent id.
	 */
	private void addValue(ArrayList row, String value, boolean counting)
	{
		// Add value
		if (!counting)
			row.add(value.replaceAll(StringTable.I(404835),""));
	}
	
	// Creates a field label of limited length from the given text
	private String toFieldName(String label) throws UnsupportedEncodingException
	{
		// Keeps only the text before the first occurrence of a string-table marker, then removes
		// or replaces further patterns.
		int pos = label.indexOf(StringTable.I(152204));
		
		if (pos != -1)
			label = label.substring(0, pos);

		label = label.replaceAll(StringTable.I(398989), "").
				replaceAll(StringTable.I(401567), "").
				replaceAll(StringTable.I(2917), StringTable.I(405107)).
				replaceAll(StringTable.I(407617), StringTable.I(405107));
		
		// Limit the label to 255 bytes
		byte[] lengthTest = label.getBytes(charsetName);
		int length = lengthTest.length;
		// Labels longer than 255 bytes in the export charset are cut to 255 bytes.
		if (255 < length)
		{
			byte[] tooLarge = new byte[255];
			System.arraycopy(lengthTest, 0, tooLarge, 0, 255);
			label = new String(tooLarge, charsetName);
		}
		
		return label;
	}
	
	// Create valid DBF field name from given question text
	private String questionFieldName(Question question) throws UnsupportedEncodingException
	{
		// HTML entities are unescaped before shortening, so their markup does not count toward the
		// 255-byte limit.
		String label = question.getQuestionText();
		
		// Substitute HTML entities
		label = HtmlEntities.unescapeMarkup(label);
		
		// Create valid DBF field name
		label = toFieldName(label);
		
		return label;
	}

	private String cleanText(String text)
	{
		// Null passes through unchanged; other text has patterns removed or replaced by a
		// string-table filler.
		if (text == null)
			return null;
		
		text = text.replaceAll(StringTable.I(398989), "").
				replaceAll(StringTable.I(401567), StringTable.I(405107)).
				replaceAll(StringTable.I(2917), StringTable.I(405107)).
				replaceAll(StringTable.I(407617), StringTable.I(405107));

		return text;
	}
	
	/**
	 * Opens the writer on the temporary DBF file in the export charset and starts every header map
	 * empty; it needs dbfFile from prepareFiles.
	 */
	private void createWriter() throws FileNotFoundException, UnsupportedEncodingException
	{
		logger.debug(StringTable.I(401895));
		dbfWriter = new DbfWriter(dbfFile, charsetName);
		columnNames = new HashMap();
		valueLabelMaps = new HashMap();
		memoFields = new HashMap();
		fieldLengths = new HashMap();
	}

	private void prepareFiles() throws IOException
	{
		logger.debug(StringTable.I(401708));

		// Create DBF file corresponding to zip file
		workDirPath = outputFile.getAbsolutePath();
		// The DBF path is outputFile's absolute path cut at the first occurrence of a string-table
		// marker, plus a suffix; if the marker is absent, substring throws and doExport logs the
		// failure.
		workDirPath = workDirPath.substring(0, workDirPath.indexOf(StringTable.I(205331)));
		workDirPath += StringTable.I(380526);
		dbfFile = new File(workDirPath);

		// Create new files for DBF and zip
		FileManager.prepareFile(dbfFile);
		// Both the DBF file and the zip file are prepared before the writer opens.
		FileManager.prepareFile(outputFile);
		
		logger.debug(StringTable.I(401786));
	}
		
	/**
	 * Loads the attribute names for this survey and report; on SurveyException it logs the error
	 * and uses an empty list, so no attribute columns are exported.
	 */
	private void loadAttributeNames()
	{
		RespondentDao dao = new RespondentDao();

		// Load all possible attributes for the given questionnaire
		try {
			attributeNames = dao.listRespondentIds(survey, report);
		} catch (SurveyException e) {
			logger.debug(StringTable.I(401583) + Utilities.getStackTraceAsString(e));
			attributeNames = new ArrayList();
		}
	}
	
	private void readSettings()
	{
		// Boolean settings go through Utilities.parseBoolean, and text settings are kept as
		// getPropertyOrEmpty returns them.
		includeAttributes = Utilities.parseBoolean(report.getPropertyOrEmpty(
				StringTable.I(334298)));
		includeInviteeId = Utilities.parseBoolean(report.getPropertyOrEmpty(
				StringTable.I(334318)));
		
		includeName = Utilities.parseBoolean(report.getPropertyOrEmpty(
				StringTable.I(334338)));
		
		includeEmail = Utilities.parseBoolean(report.getPropertyOrEmpty(
				StringTable.I(334361)));

		charsetName = report.getPropertyOrEmpty(
				StringTable.I(333185));

		if (Utilities.isNullOrEmpty(charsetName))
			charsetName = SystemGlobals.getCharacterEncoding();
		
		includeAnswers = Utilities.parseBoolean(report.getPropertyOrEmpty(
				StringTable.I(333309)));

		idColumn = report.getPropertyOrEmpty(
				StringTable.I(333372));

		startDateColumn = report.getPropertyOrEmpty(
				StringTable.I(333395));

		endDateColumn = report.getPropertyOrEmpty(
				StringTable.I(333415));

		sizeColumn = report.getPropertyOrEmpty(
				StringTable.I(333439));

		inviteeIdColumn = report.getPropertyOrEmpty(
				StringTable.I(333462));

		inviteeNameColumn = report.getPropertyOrEmpty(
				StringTable.I(333482));

		inviteeEmailColumn = report.getPropertyOrEmpty(
				StringTable.I(333505));

		namePrefix = report.getPropertyOrEmpty(
				StringTable.I(333527));

		nameSeparator = report.getPropertyOrEmpty(
				StringTable.I(333600));

		infoText = report.getPropertyOrEmpty(
				StringTable.I(333634));

		rowSeparator = report.getPropertyOrEmpty(
				StringTable.I(333650));

		colSeparator = report.getPropertyOrEmpty(
				StringTable.I(333664));

		itemSuffix = report.getPropertyOrEmpty(
				StringTable.I(333678));
		
		indexSuffix = report.getPropertyOrEmpty(
				StringTable.I(333617));
		// use default if nothing defined
		if (indexSuffix == "")
		{
			indexSuffix = StringTable.I(401576);
		}

		// Defaults to text mode; a missing or non-numeric setting leaves 1, because the
		// NumberFormatException is ignored.
		valueMode = 1;
		
		try
		{
			valueMode = Integer.parseInt(report.getPropertyOrEmpty(
					StringTable.I(333697)));
		}
		catch (NumberFormatException x) { }
	}
	
	/**
	 * Turns text into a name fragment: null becomes an empty string, and several string-table
	 * patterns are replaced or removed.
	 */
	private String cleanName(String name)
	{
		if (name == null)
			return "";
		
		return name.replaceAll(StringTable.I(398885), StringTable.I(389712)).
				replaceAll(StringTable.I(398989), "").
				replaceAll(StringTable.I(151478), "").
				replaceAll(StringTable.I(2917), "").
				replaceAll(StringTable.I(401567), "");
	} 
	
	/**
	 * Keeps the maximum byte length per key, only while counting and only for non-empty keys;
	 * lengths 40, then 25, then 50 leave 50.
	 */
	private void recordLength(String key, int length, boolean counting)
	{
		if (counting && (!Utilities.isNullOrEmpty(key)))
		{
			if (fieldLengths.containsKey(key))
			{
				if (((Integer) fieldLengths.get(key)).intValue() < length)
				{
					fieldLengths.remove(key);
					fieldLengths.put(key, new Integer(length));
					
					// A new maximum above 32767 also marks the key as a memo field with that
					// length.
					if (32767 < length)
					{
						if (memoFields.containsKey(key))
							memoFields.remove(key);
						memoFields.put(key, String.valueOf(length));
					}
				}
			}
			else
			{
				// Record maximum text lengths of fields
				fieldLengths.put(key, new Integer(length));
				
				// Mark columns longer than 32767 bytes
				if (32767 < length)
				{
					memoFields.put(key, String.valueOf(length));
				}
			}
		}
	}
	
	// Pads the question number to 3 hex digits; the item number may have at most 3 or 4 hex digits
	private String buildItemKey(String prefix, int questionNumber, String opt, int itemNumber)
	{
		// Both numbers are written in hex; question 26 and item 3 give the prefix, one filler, 1a,
		// opt and 3.
		String questionNumberStr = Integer.toHexString(questionNumber);
		String itemNumberStr = Integer.toHexString(itemNumber);
		int qLength = questionNumberStr.length();
		int iLength = itemNumberStr.length();
		
		// The item limit is three hex digits when opt is not the empty literal and four when it
		// is; going past either limit logs an error and returns null so the caller drops the
		// column.
		if (3 < qLength || (opt != "" ? 3 : 4) < iLength)
		{
			logger.error(StringTable.I(401438) + questionNumber + StringTable.I(401546) + itemNumber + StringTable.I(401495));
			return null;
		}

		StringBuffer buffer = new StringBuffer(prefix);

		while (qLength++ < 3)
			buffer.append(StringTable.I(401544));
		
		buffer.append(questionNumberStr);
		buffer.append(opt).append(itemNumberStr);

		return buffer.toString();
	}

	// Buffer lengths to 3 hex digits (max 4095 questions per questionnaire)
	private String buildLabelKey(String prefix, int questionNumber)
	{
		// Same scheme without an item part; question numbers above 4095 (0xfff) return null.
		String questionNumberStr = Integer.toHexString(questionNumber);
		int qLength = questionNumberStr.length();

		if (qLength > 3)
		{
			logger.error(StringTable.I(401438) + questionNumber + StringTable.I(401495));
			return null;
		}
		
		StringBuffer buffer = new StringBuffer(prefix);
		
		while (qLength++ < 3)
			buffer.append(StringTable.I(401544));

		buffer.append(questionNumberStr);
		
		return buffer.toString();
	}
		
	/**
	 *	Perform the export in a thread.
	 */
	private class ExportThread extends Thread
	{
		private ExportThread()
		{
			// As a daemon thread, a running export does not keep the JVM alive, and it runs at the
			// lowest scheduling priority.
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run()
		{
			// Runs the whole two-pass export on this thread, with doExport's own error handling
			// and cleanup.
			doExport();
		}
	}

}
