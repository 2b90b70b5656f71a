/*
 * Assembles the HTML for a report document: an optional title, then for each chart entry a header
 * and one or more chart images whose URLs point at the chart servlet. buildReportHtml drives the
 * loop and delegates to buildSelectionChart or to buildQuestionChart. The latter adds the piped
 * question text, tag-field charts, either one image or a set of matrix images, and any plugin
 * output. Every image goes through buildImageTag, which turns a table of name/value pairs from the
 * get*UrlParams helpers into query parameters. Markup fragments are looked up in StringTable and
 * written to a shared StringBuffer in call order.
 */
package com.bridalix.survey.view.survey;

import app.report.ChartAttributes;
import app.report.ChartItem;
import app.report.SurveyDocument;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.IdRange;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import survey.model.Form;
import survey.model.Grid;
import survey.model.Question2;
import survey.model.TextQuestion;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds HTML for charts in the report document
 */
public class ReportHtmlBuilder {

	private final static Logger logger = Logger.getLogger(StringTable.get(184930));

	/** Request parameter names. */
	protected final static String paramRId = "rId";
	
	protected final static String paramEp = "ep";
	
	protected final static String paramTs = "ts";
	
	protected final static String paramQn = "qn";
	
	protected final static String paramIp = "ip";
	
	protected final static String paramCol = "col";
	
	protected final static String paramRow = "row";
	
	protected final static String paramGbp = "gbp";
	
	protected final static String paramRrow = "rrow";

    /**
     * Constructs the survey content part of the the report HTML doument
     *
     */
	protected static StringBuffer buildReportHtml(Survey survey, SurveyDocument document, IdRange range, String sessionString, String comment) throws SurveyException {
		// Chart entries are processed in document order. The entry index i doubles as the column
		// id passed into every URL built for that entry.
		StringBuffer buffer = new StringBuffer();
		buffer.append(StringTable.get(518773));

		// Append HTML header for reports
		appendHeader(buffer, document);

		// Append HTML body for the report
		ArrayList charts = document.getItems();
		for (int i = 0; i < charts.size(); i++) {
			ChartAttributes attributes = (ChartAttributes)charts.get(i);
			IntList dataSet = attributes.getDataSet();
			appendChartHeader(buffer, attributes);
			buffer.append(StringTable.get(518834));
			// Flag 3 marks a selection chart, which draws one combined image for the data set
			// instead of one chart per question id.
			if (attributes.isFlagSet(3))
			{
				buffer.append(buildSelectionChart(document, attributes, i, sessionString, comment));
			}
			else
			{
				// Each id in the data set gets its own question chart, with a separator written
				// between consecutive charts but not before the first.
				for (int j = 0; j < dataSet.size(); j++)
				{
					if (j > 0) 
						buffer.append(StringTable.get(518843));
					int qid = dataSet.getInt(j);
					buffer.append(buildQuestionChart(survey, document, i, qid, range, sessionString, comment));
				}
			}
			buffer.append(StringTable.get(381915));
		}

		buffer.append(StringTable.get(380530));

		return buffer;
	}

	/**
	 * Appends the document title, if any, to the buffer
	 */
	private static void appendHeader(StringBuffer buffer, SurveyDocument document) {

		if (!Utilities.isNullOrEmpty(document.getTitle()))
		{
			buffer.append(StringTable.get(518742));
			buffer.append(document.getTitle()).append(StringTable.get(518661));
		}
	}

	private static void appendChartHeader(StringBuffer buffer, ChartAttributes attributes) {

		buffer.append(StringTable.get(518507));

		// The chart type and warning sections are written only when present. The warning has its
		// line breaks converted for display.
		if (!Utilities.isNullOrEmpty(attributes.getChartType()))
		{
			buffer.append(StringTable.get(518578));
			buffer.append(StringTable.get(518606));
			buffer.append(attributes.getChartType()).append(StringTable.get(518661));
		}

		if (!Utilities.isNullOrEmpty(attributes.getWarning()))
		{
			buffer.append(StringTable.get(518671));
			buffer.append(Util.displayLineBreaks(attributes.getWarning()));
			buffer.append(StringTable.get(381915));
		}
		buffer.append(StringTable.get(518723));
	}

	/**
	 * Builds the chart HTML for a single question
	 */
	private static StringBuffer buildQuestionChart(Survey survey, SurveyDocument document, int columnId, int questionId, IdRange range, String sessionString, String comment) throws SurveyException {
		StringBuffer buffer = new StringBuffer();
		Question q = survey.getQuestion(questionId);
		// The chart entry looked up by columnId supplies the sizes, flags and plugins for every
		// image built for this question.
		ChartAttributes attributes = document.getItem(columnId);

		buffer.append(StringTable.get(518362));

		appendQuestionText(buffer, q, range);
        
		buffer.append(StringTable.get(518066));

		buffer.append(StringTable.get(518086));

		// Get all chart servlet mapping and url params
		buffer.append(buildTagFieldCharts(document.getReportId(), attributes, columnId, q, questionId, sessionString, comment));

		// Question type decides the body. Type 4 gets per-cell and per-group matrix charts, any
		// other non-zero type gets one image, and type 0 gets no image but a block filled from two
		// templates with the survey size. Tag-field charts come before that body in every case.
		boolean seriesType = (q.getType() != 0);
		boolean matrixSeries = (q.getType() == 4);
		if (seriesType)
		{
			if (matrixSeries)
			{
				buffer.append(buildMatrixCharts(document, columnId, q, questionId, sessionString, comment));
			}
			else
			{
				// The report id is passed as the first URL value, in the slot the helper names
				// sessionId.
				buffer.append(buildImageTag(attributes, sessionString, getUrlParams(document.getReportId(), columnId, questionId, comment)));
			}
		}
		else
		{
			buffer.append(StringTable.get(518459));
			buffer.append(Utilities.fillTemplate(StringTable.get(423088), survey.getSize()));
			buffer.append(StringTable.get(506369)).append(StringTable.get(489426));
			buffer.append(Utilities.fillTemplate(StringTable.get(518478), survey.getSize()));
			buffer.append(StringTable.get(518498));
		}

		// Add plugin graphs
		appendPluginElements(buffer, survey.getSessionId(), document.getReportId(), attributes, questionId);

        buffer.append(StringTable.get(246401));

        return buffer;
	}

	/**
	 *  Returns array of URL request parameters
	 */
	private static String[][] getUrlParams(long sessionId, int columnId, int questionId, String imagePropName) {
		return new String[][] {
			{StringTable.get(518332), ""+sessionId},
			{StringTable.get(518336), ""+columnId},
			{StringTable.get(518339), ""+questionId},
			{StringTable.get(505609), imagePropName}
		};
	}

	/**
	 *  Returns array of URL request parameters
	 */
	private static String[][] getTagFieldUrlParams(long sessionId, int columnId, int questionId, int rowIndex, String imagePropName) {
		return new String[][] {
				{StringTable.get(518332), ""+sessionId},
				{StringTable.get(518336), ""+columnId},
				{StringTable.get(518339), ""+questionId},
				{StringTable.get(518359), ""+rowIndex},
				{StringTable.get(505609), imagePropName}
			};
	}

	/**
	 *  Returns array of URL request parameters
	 */
	private static String[][] getMatrixUrlParams(long sessionId, int columnId, int questionId, int col, int row, int endpoint, int radioRow, String imagePropName) {
		// Cell charts pass -1 for endpoint and radio row, and group charts pass -1 for col and
		// row, so -1 marks the dimension not in use.
		return new String[][] {
			{StringTable.get(518332), ""+sessionId},
			{StringTable.get(518336), ""+columnId},
			{StringTable.get(518339), ""+questionId},
			{StringTable.get(518342), ""+col},
			{StringTable.get(518346), ""+row},
			{StringTable.get(518350), ""+endpoint},
			{StringTable.get(518354), ""+radioRow},
			{StringTable.get(505609), imagePropName}
		};
	}

	private static StringBuffer buildSelectionChart(SurveyDocument document, ChartAttributes attributes, int columnId, String sessionString, String comment) {
		// Question id 0 selects the first chart item for its unit and format, and the same 0 goes
		// into the URL.
		final int questionId = 0;
		final String pieChart = StringTable.get(518288);
		StringBuffer imgBuffer = new StringBuffer();

		// A selection needs at least two data set entries. With fewer, an empty buffer is returned
		// and the entry shows no chart.
		if (attributes.getDataSet().size() < 2)
			return imgBuffer;

		imgBuffer.append(StringTable.get(518180));

		imgBuffer.append(StringTable.get(518248));
		ChartItem item = (ChartItem)attributes.getItem(questionId);
		imgBuffer.append(item.getUnit());
		imgBuffer.append(StringTable.get(89003));
		imgBuffer.append(item.getFormat());
		imgBuffer.append(StringTable.get(381915));

		imgBuffer.append(pieChart);

		// Get all chart servlet mapping and url params
		imgBuffer.append(buildImageTag(attributes, sessionString, getUrlParams(document.getReportId(), columnId, questionId, comment)));

		imgBuffer.append(StringTable.get(246401));

		return imgBuffer;
	}

	private static StringBuffer buildImageTag(ChartAttributes attributes, String sessionString, String[][] urlParams) {

		// Width and height come from the chart attributes, with 150 and 100 as the defaults handed
		// to Utilities.toInt.
		int width = Utilities.toInt(attributes.getAttribute(StringTable.get(184976)), 150);
		int height = Utilities.toInt(attributes.getAttribute(StringTable.get(184956)), 100);

		StringBuffer buffer = new StringBuffer();
		buffer.append(StringTable.get(518132));
		buffer.append(sessionString).append(StringTable.get(340595)).append(Util.getChartServletMapping());
		// Util.addUrlParameter gets true only for the first pair, which marks it as the one that
		// begins the parameter list.
		for (int i = 0; i < urlParams.length; i++) {
			Util.addUrlParameter(buffer, urlParams[i][0], urlParams[i][1], (i == 0));
		}
		// The current time is added as a last parameter, so each build yields a distinct URL for
		// the same chart.
		Util.addUrlParameter(buffer, StringTable.get(518160), ""+SystemClock.getCurrentTime(), false);
		buffer.append(StringTable.get(185709));
		buffer.append(StringTable.get(518163)).append(width);
		buffer.append(StringTable.get(518171)).append(height);
		buffer.append(StringTable.get(1728));

		return buffer;
	}

	private static StringBuffer buildTagFieldCharts(long sessionId, ChartAttributes attributes, int columnId, Question question, int questionId, String sessionString, String comment) {

		final String table = StringTable.get(518066);
		final String row = StringTable.get(518086);
		final String td = StringTable.get(518030);
		final String tdClose = StringTable.get(246401);

		ArrayList tagList = question.getTagFields();
		StringBuffer imgBuffer = new StringBuffer();

		// Tag fields of type 3 get no chart. i is the position in the full list, so both the row
		// index in the URL and the leading separator follow list positions; if field 0 is skipped,
		// field 1 still gets the separator.
		for (int i = 0; i < tagList.size(); i++) {
			QuestionTagField tagField = (QuestionTagField)tagList.get(i);
			if (tagField.getTagFieldType() != 3)
			{
				if (i > 0)
				{
					imgBuffer.append(StringTable.get(517872));
				}
				imgBuffer.append(StringTable.get(517966));
				imgBuffer.append(td).append(tagField.getTagId()).append(table);
				imgBuffer.append(row);

				imgBuffer.append(buildImageTag(attributes, sessionString, getTagFieldUrlParams(sessionId, columnId, questionId, i, comment)));

				imgBuffer.append(tdClose);
			}
		}
		return imgBuffer;
	}

	private static StringBuffer buildMatrixCharts(SurveyDocument document, int columnId, Question question, int questionId, String sessionString, String comment) {

		// Works in two passes: first one chart per qualifying cell, then one or more charts per
		// group.
		MatrixQuestion matrixQuestion = (MatrixQuestion)question;
		final int width = matrixQuestion.getWidth();
		final int height = matrixQuestion.getHeight();

		StringBuffer buf = new StringBuffer();

		ChartAttributes attributes = document.getItem(columnId);
		ChartItem item = (ChartItem)attributes.getItem(0);
		// The grid of the first chart item supplies cell codes and row forms for labels. Without
		// it, every label is an empty string.
		Grid grid = (item == null) ? null : (Grid)item.getParent();

		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				QuestionMatrixCell qmc = matrixQuestion.getCell(col, row);
				// A cell qualifies when it is a checkbox, dropdown or numeric cell and lies either
				// outside any group or in a group of type 5.
				if ((qmc == null) || !(qmc.isCheckbox() || qmc.isDropdown() || qmc.isNumeric()))
				{
					continue;
				}
				QuestionMatrixGroup qmg = matrixQuestion.findGroup(col, row);
				if ((qmg != null) && (qmg.getGroupType() != 5))
				{
					continue;
				}
				Question2 iq = (grid == null) ? null : (Question2)grid.getCell(col, row);
				// A new label row is started for every cell except column 0, row 0.
				appendLabelRow(buf, (iq == null) ? "" : iq.getCode(), (col > 0) || (row > 0));


				String[][] endy = getMatrixUrlParams(document.getReportId(), columnId, questionId, col, row, -1, -1, comment);
				buf.append(buildImageTag(document.getItem(columnId), sessionString, endy));
				appendCellEnd(buf);
			}
		}

		QuestionMatrixGroup[] groups = matrixQuestion.getGroups();

		Form form = null;
		ArrayList rows = (grid == null) ? null : grid.getRows();
		int columnLength = groups.length;
		for (int col = 0; col < columnLength; col++) {
			QuestionMatrixGroup qmg = groups[col];

			// Groups of type 5 were charted cell by cell in the first pass, so they are skipped
			// here.
			if (qmg.getGroupType() == 5) {
				continue;
			}
			// The form is the grid row at the group's index. When the rows run out, form keeps the
			// previous group's value.
			if ((rows != null) && (col < rows.size()))
			{
				form = (Form)grid.getRows().get(col);
			}
			boolean buildForm = (qmg.getGroupType() == 1);
			// With flag 2 set, type-1 groups get one chart per row from starty to endy inclusive,
			// each paired with the next text question of the form. Example: starty 2 and endy 4
			// give three charts with radio rows 0, 1 and 2.
			boolean groupByTextQuestions = (attributes.isFlagSet(2) && buildForm);
			if (groupByTextQuestions) {
				ArrayList promptList = (form == null) ? null : form.getTextQuestions();
				int promptIndex = 0;

				for (int row = qmg.getStarty(); row <= qmg.getEndy(); row++) {
					TextQuestion tq = null;
					if ((promptList != null) && (promptIndex < promptList.size())) {
						tq = (TextQuestion)promptList.get(promptIndex);
					}

					String tag = (tq == null) ? "" : tq.getTag();
					String text = (tq == null) ? "" : tq.getText();

					String name = "";
					// A lone group is labeled by text only. With several groups, the tag and a
					// separator are put in front of the text.
					if (columnLength == 1) {
						name = text;
					} else {
						name = tag+StringTable.get(89003)+text;
					}
					appendLabelRow(buf, name, (col > 0) || (buf.length() > 0));

					String[][] endy = getMatrixUrlParams(document.getReportId(), columnId, questionId, -1, -1, col, promptIndex, comment);
					buf.append(buildImageTag(document.getItem(columnId), sessionString, endy));
					appendCellEnd(buf);

					promptIndex++;
				}

			} else {
				
				// Other groups get a single chart, and the form label is shown only when more than
				// one group exists.
				String text = "";
				if ((form != null) && (columnLength > 1))
					text = form.getLabel();
				appendLabelRow(buf, text, col > 0);

				String[][] endy = getMatrixUrlParams(document.getReportId(), columnId, questionId, -1, -1, col, -1, comment);
				buf.append(buildImageTag(document.getItem(columnId), sessionString, endy));
				appendCellEnd(buf);
			}
		}

		return buf;
	}

	private static void appendCellEnd(StringBuffer buffer) {
		final String tableCell = StringTable.get(246401);
		buffer.append(tableCell);
	}

	/**
	 * newRow writes the row separator first. The label cell and the fragment that precedes an
	 * image follow, and appendCellEnd writes the fragment that closes it.
	 */
	private static void appendLabelRow(StringBuffer buffer, String text, boolean newRow) {
		final String table = StringTable.get(517872);
		final String tr = StringTable.get(517966);
		final String td = StringTable.get(518030);
		final String tdClose = StringTable.get(518066);
		final String row = StringTable.get(518086);
		
		if (newRow) buffer.append(table);
		buffer.append(tr);
		buffer.append(td).append(text).append(tdClose);
		buffer.append(row);
	}

	private static void appendQuestionText(StringBuffer buffer, Question question, IdRange range) {
		// Piping is resolved before line breaks are converted. Each regex match is then replaced
		// by a marker holding the tag id of the next tag field, so the nth match uses tag field
		// n-1. Text between matches is copied as is.
		String str = Util.displayLineBreaks(PipingRenderer.processPiping(range, question.getQuestionText()));
		Pattern pattern = Pattern.compile(StringTable.get(183106));
		Matcher matcher = pattern.matcher(str);
		int prev = 0;
		int fieldId = 0;
		while (matcher.find()) {
			int start = matcher.start();
			int stop = matcher.end();
			Utilities.appendRange(str, prev, start, buffer);

			QuestionTagField field = question.getTagField(fieldId);
            buffer.append(StringTable.get(336141));
            buffer.append(StringTable.get(385222)).append(field.getTagId()).append(StringTable.get(517867));
            buffer.append(StringTable.get(336143));
			fieldId++;
			
			prev = stop;
		}
		Utilities.appendRange(str, prev, str.length(), buffer);
	}
    
	private static void appendPluginElements(StringBuffer buffer, long sessionId, long reportId, ChartAttributes ca, int columnId) {

		final String table = StringTable.get(517742);
		final String tr = StringTable.get(517830);
		final String td = StringTable.get(246401);

		StringList plugins = ca.getPlugins();
		// No plugin list, or an empty one, writes nothing.
		if (plugins == null || plugins.size() <= 0)
			return;

		for (int j = 0; j < plugins.size(); j++) {
			String method_name = (String)plugins.get(j);
			// Names with no registered plugin are skipped. Found ones must implement
			// IReportElement and receive the session id, the value passed in as columnId, and the
			// report id.
			IReportElement plugin = (IReportElement)PluginRegistry.findPlugin(method_name);
			if(plugin != null)
			{
				buffer.append(table);
				buffer.append(tr);
				
				buffer.append(plugin.getQuestionReportHTML(sessionId, columnId, reportId));
				buffer.append(td);
			}				
		}
	}

}
