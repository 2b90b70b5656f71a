/*
 * Builds the HTML for a whole report page as one StringBuffer. For each report element it writes a
 * header, then either a single cross-tab cell or one cell per question. Every chart in those cells
 * is a link to the chart servlet, built by buildChartUrl from a parameter array. The arrays carry
 * report id, element index, question number, a hash and, where needed, a tag field index, matrix
 * column and row, or group and group element, with -1 for unused indexes as ChartServlet expects.
 * Question cells also hold the title with tag markers, the tag field charts, matrix cell and group
 * charts, and plugin report HTML. All markup fragments come from StringTable.
 */
package com.bridalix.survey.view.survey;

import app.errors.DataAccessException;
import strings.StringTable;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportQuestionData;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  This class builds HTML source for displaying charts.
 *  This class is intended only for viewing charts in HTML.
 */
public class ReportChartHtml 
{
	private static final Logger logger = Logger
			.getLogger(StringTable.get(191693));
	protected static final String ID_PARAM = "rId";
	protected static final String ELEMENT_PARAM = "ep";
	protected static final String TIMESTAMP_PARAM = "ts";
	protected static final String QUESTION_NUMBER_PARAM = "qn";
	protected static final String INDEX_PARAM = "ip";
	protected static final String COLUMN_PARAM = "col";
	protected static final String ROW_PARAM = "row";
	protected static final String GROUP_BEAN_PARAM = "gbp";
	protected static final String ROW_RANGE_PARAM = "rrow";	

	
	/**
	 * Elements are visited in context order, and the loop index i is the element index later sent
	 * in chart links. A cross-tab element gets exactly one cell, and any other element gets one
	 * cell per question number.
	 */
	protected static StringBuffer buildReportHtml(SurveyProxy survey,
			ReportContext context, RespondentInvite requestContext,
			String chartServletUrl, String hash) throws DataAccessException 
	{
		final StringBuffer html = new StringBuffer();

		html.append(StringTable.get(537836));
        appendReportHeader(html, context);		
		
		ArrayList reportElements = context.getElements();
		for (int i = 0; i < reportElements.size(); i++)
		{
			ReportElement element = (ReportElement)reportElements.get(i);
			IntList questionNumbers = element.getQuestionNumbers();

			appendElementHeader(html, element);
						
			html.append(StringTable.get(537897));
            if(element.getReportType(ReportElement.REPORTTYPE_CROSS_TAB))
            {
                html.append(buildCrossTabCell(context, element, i, chartServletUrl, hash));
            }
            else
            {
				for (int j = 0; j < questionNumbers.size(); j++)
				{
					// The separator fragment goes only between consecutive questions, so one
					// question gives no separator and three questions give two.
					if(j > 0)
						html.append(StringTable.get(537906));
					html.append(appendQuestionCell(survey, context, i, questionNumbers.get(j), requestContext, chartServletUrl, hash));
				}
            }
			html.append(StringTable.get(396475));
		}
		html.append(StringTable.get(395099));
		return html;	
	}
	
	/**
	 * Writes nothing unless the report's all-questions text is non-empty.
	 */
	private static void appendReportHeader(StringBuffer html, ReportContext context)
	{
		if (!Utilities.isNullOrEmpty(context.getAllQuestionsText()))
		{
			html.append(StringTable.get(537805));
			html.append(context.getAllQuestionsText())
				.append(StringTable.get(537724));
		}
	}
	
	/**
	 * The opening and closing fragments are always written. Heading and description blocks are
	 * added only when non-empty, and description line breaks pass through Util.displayLineBreaks.
	 */
	private static void appendElementHeader(StringBuffer html, ReportElement element)
	{
		html.append(StringTable.get(537570));
		
		if (!Utilities.isNullOrEmpty(element.getHeading()))
		{
			html.append(StringTable.get(537641));
			html.append(StringTable.get(537669));
			html.append(element.getHeading())
				.append(StringTable.get(537724));
		}

		if (!Utilities.isNullOrEmpty(element.getDescription()))
		{
			html.append(StringTable.get(537734));
			html.append(Util.displayLineBreaks(element.getDescription()));
			html.append(StringTable.get(396475));
		}
		
		html.append(StringTable.get(537786));
	}
	
	/**
	 * Builds one question cell in this order: piped title, tag field charts, main chart, plugin
	 * reports, closing fragment. A question with no type gets two localized messages in the
	 * survey's language instead of a chart. A matrix question gets its cell and group charts, and
	 * any other question gets a single chart link.
	 */
	private static StringBuffer appendQuestionCell(SurveyProxy survey,
			ReportContext context, int elementIndex, int questionNumber,
			RespondentInvite requestContext, String chartServletUrl, String hash)
			throws DataAccessException 
	{
		final StringBuffer html = new StringBuffer();
	
		Question question = survey.getQuestionAt(questionNumber);
		ReportElement element = context.getElement(elementIndex);

		html.append(StringTable.get(537425));

		appendQuestionTitle(html, question, requestContext);
			
		html.append(StringTable.get(537146));
		html.append(StringTable.get(537166));

		html.append(appendTagCharts(context.getReportId(), element, elementIndex, question, questionNumber,
			chartServletUrl, hash));
			
		final boolean isQuestion = question.getQuestionType() != Question.QUESTION_NO_TYPE;
		final boolean isMatrix = question.getQuestionType() == Question.QUESTION_MATRIX;
			
		// append matrix charts else append normal question charts
		if (isQuestion)
		{
			if (isMatrix)
				html.append(appendMatrixCharts(context, elementIndex, question, questionNumber,
					chartServletUrl, hash));
			else
				html.append(buildChartUrl(element, chartServletUrl, 
					buildQuestionParams(context.getReportId(), elementIndex, questionNumber, hash)));
		}
		else
		{
			html.append(StringTable.get(537522));
			html.append(Utilities.getLocalizedText(
				StringTable.get(437858),
				survey.getLanguageCode()));
			html.append(StringTable.get(524638)).append(StringTable.get(507938));
			html.append(Utilities.getLocalizedText(
				StringTable.get(537541),
				survey.getLanguageCode()));
			html.append(StringTable.get(537561));
		}
		
		appendPluginReports(html, survey.getSurveyId(), context.getReportId(), element, questionNumber);
		
		html.append(StringTable.get(253619));

		return html;
	}
	

	/**
	 * Parameters for a whole-question or cross-tab chart. ChartServlet requires all three numbers,
	 * and 0 is allowed for the question number.
	 */
	private static String[][] buildQuestionParams(long reportId, int elementIndex, int questionNumber, String hash)
	{
		return new String[][] {
			{ StringTable.get(537395), "" + reportId },
			{ StringTable.get(537399), "" + elementIndex },
			{ StringTable.get(537402), "" + questionNumber },
			{ StringTable.get(523878), hash}
		};
	}

	/**
	 * Like buildQuestionParams plus the tag field index, which makes ChartServlet chart that tag
	 * field's essay bean.
	 */
	private static String[][] buildCellParams(long reportId, int elementIndex, int questionNumber, int tagFieldIndex, String hash)	
	{
		return new String[][] {
			{ StringTable.get(537395), "" + reportId },
			{ StringTable.get(537399), "" + elementIndex },
			{ StringTable.get(537402), "" + questionNumber },
			{ StringTable.get(537422), "" + tagFieldIndex },
			{ StringTable.get(523878), hash }
		};
	}
	
	/**
	 * Unused indexes are sent as -1. A cell link sends column and row with group -1. A group link
	 * sends the group with element -1, and a rating link sends both group and element.
	 */
	private static String[][] buildMatrixParams(long reportId, int elementIndex, int questionNumber,
		int column, int row, int group, int groupElement, String hash)
	{
		return new String[][]
		{
			{ StringTable.get(537395), "" + reportId },
			{ StringTable.get(537399), "" + elementIndex },
			{ StringTable.get(537402), "" + questionNumber },
			{ StringTable.get(537405), "" + column },
			{ StringTable.get(537409), "" + row },
			{ StringTable.get(537413), "" + group },
			{ StringTable.get(537417), "" + groupElement },
			{ StringTable.get(523878), hash}
		};
	}
	
	private static StringBuffer buildCrossTabCell(ReportContext context, ReportElement element, int elementIndex,
			String chartServletUrl, String hash)
	{
		StringBuffer html = new StringBuffer();
		
		// A cross-tab needs at least two questions. With fewer, the element's cell is left empty
		// and no chart link is made.
		if (element.getQuestionNumbers().size() < 2)
			return html;
		
		html.append(StringTable.get(537243));

		html.append(StringTable.get(537311));

		// Both question texts come from question data index 0, the same entry ChartServlet uses
		// for cross-tab charts.
		ReportQuestionData reportQuestionData = element.getReportQuestionData(0);
		html.append(reportQuestionData.getQuestionText());
		html.append(StringTable.get(92081));
		html.append(reportQuestionData.getQuestionText2());

		html.append(StringTable.get(396475));
		
		html.append(StringTable.get(537351));
		
		// Question number 0 is sent because ChartServlet ignores it for cross-tab elements and
		// always reads data index 0.
		html.append(buildChartUrl(element, chartServletUrl, 
			buildQuestionParams(context.getReportId(), elementIndex, 0, hash)));
		
		html.append(StringTable.get(253619));
		
		return html;
	}

	/**
	 * The link is the servlet URL, a separator fragment, then the chart servlet mapping.
	 * Util.addUrlParameter is told which parameter comes first (i == 0), and the timestamp added
	 * afterwards is never first.
	 */
	private static StringBuffer buildChartUrl(ReportElement element,
			String chartServletUrl, String[][] params) 
	{
		final StringBuffer html = new StringBuffer();
		html.append(StringTable.get(537212));
		html.append(chartServletUrl)
			.append(StringTable.get(363662))
			.append(Util.getChartServletMapping());

		for (int i = 0; i < params.length; i++)
		{
			Util.addUrlParameter(html, params[i][0], params[i][1], i == 0);
		}

		// The current time makes every rendered link different from the one before, even for the
		// same chart.
		Util.addUrlParameter(html, StringTable.get(537240), "" + SystemClock.getCurrentTime(), false);
		html.append(StringTable.get(192450));
		html.append(StringTable.get(2875));
		return html;
	}

	/**
	 * @return created HTML for the charts of the question's tag fields,
	 *         skipping tag fields of type 3
	 */
	private static StringBuffer appendTagCharts(long reportId, ReportElement element, int elementIndex, Question question,
			int questionNumber, String chartServletUrl, String hash) 
	{
		// Text tag fields are skipped. The index i passed on is the field's position in the full
		// tag field list, so it matches the essay bean index ChartServlet looks up even when
		// earlier fields were skipped.
		ArrayList tagFields = question.getTagFields();
		StringBuffer html = new StringBuffer();

		for (int i = 0; i < tagFields.size();i++) 
		{
			QuestionTagField field = (QuestionTagField)tagFields.get(i);
				
			if (field.getTagFieldType() == QuestionTagField.TEXT)
				continue;

			if(i > 0)
				html.append(StringTable.get(536952));

			html.append(StringTable.get(537046));
			html.append(StringTable.get(537110));
			html.append(field.getTagString());
			html.append(StringTable.get(537146));
			html.append(StringTable.get(537166));
			
			html.append(buildChartUrl(element, chartServletUrl, 
				buildCellParams(reportId, elementIndex, questionNumber, i, hash)));
				
			html.append(StringTable.get(253619));
		}

		return html;
	}
	
	/**
	 * Works in two passes. The first goes row by row over the columns and charts every checkbox,
	 * dropdown or numeric cell that is not in a group, or is in a group of type 5. The second
	 * charts each group except type 5: rating groups get one chart per row when the element is a
	 * statistical details report, and all other groups get one group chart.
	 */
	private static StringBuffer appendMatrixCharts(ReportContext context, int elementIndex, Question question, 
		int questionNumber, String chartServletUrl, String hash)
	{
		QuestionMatrix matrixQuestion = (QuestionMatrix)question;
		int columnCount = matrixQuestion.getColumnCount();
		int rowCount    = matrixQuestion.getRowCount();

		StringBuffer html = new StringBuffer();

		ReportElement element = context.getElement(elementIndex);
		ReportQuestionData reportQuestionData = element.getReportQuestionData(0);
		// Without a data bean the charts are still linked, but the description titles are empty.
		ReportMatrixBean reportBean = reportQuestionData == null ? null : (ReportMatrixBean)reportQuestionData.getDataBean();
		
		// append checkbox/dropdown/numeric cells
		for (int i = 0; i < rowCount; i++)
		{
			for (int j = 0; j < columnCount; j++)
			{
				// getCell and findGroup take the column first, then the row.
				QuestionMatrixCell cell = matrixQuestion.getCell(j, i);

				if (cell == null)
					continue;

				if (cell.isCheckbox() || cell.isDropdown() || cell.isNumeric())
				{
					QuestionMatrixGroup group = matrixQuestion.findGroup(j, i);
					// Cells in a group of any type other than 5 are skipped here because the group
					// pass charts them.
					if (group != null && group.getGroupType() != 5)
						continue;
	
					String cellTitle = reportBean == null ? "" : ((ReportQuestionBean)reportBean.getCellReportBean(j, i)).getElementTitle();
					appendDescriptionCell(html, cellTitle, j > 0 || i > 0);							
					String[][] params = buildMatrixParams(context.getReportId(), elementIndex, questionNumber, j, i, -1, -1, hash);
					html.append(buildChartUrl(context.getElement(elementIndex), chartServletUrl, params));
					appendCellEnd(html);
				}
			}
		}
		
		// append group beans
		QuestionMatrixGroup[] groups = matrixQuestion.getGroups();
		ReportMatrixGroupBean groupBean = null;
		ArrayList groupBeans = reportBean == null ? null : reportBean.getGroupBeans();
		for (int i = 0, groupCount = groups.length; i < groupCount; i++)
		{
			QuestionMatrixGroup group = groups[i];

			if (group.getGroupType() == 5)
				continue;

			if (groupBeans != null && i < groupBeans.size())
				groupBean = (ReportMatrixGroupBean)reportBean.getGroupBeans().get(i);

			boolean isRatingGroupType = group.getGroupType() == 1;
			boolean isReportTypeRating = element.getReportType(ReportElement.REPORTTYPE_STATISTICAL_DETAILS);
			
			// One link per row of the group's y range: z walks from starty to endy while j counts
			// from 0 and indexes the rating beans. For starty 2 and endy 4 this makes three links
			// with elements 0, 1 and 2.
			if (isReportTypeRating && isRatingGroupType)
			{
				// append rating beans
				ArrayList ratingBeans = groupBean == null ? null : groupBean.getRatingBeans();
				for (int j = 0, z = group.getStarty(); z <= group.getEndy(); j++, z++)
				{
					ReportRatingBean ratingBean = null;
					if (ratingBeans != null && j < ratingBeans.size())
						ratingBean = (ReportRatingBean)ratingBeans.get(j);

					String element1=ratingBean == null ? "" : ratingBean.getElementTitle();
					String element2=ratingBean == null ? "" : ratingBean.getElementTitle2();
					
					String description ="";
					
					// With a single group only the second title is shown; otherwise both titles
					// are joined with a separator fragment.
					if(groupCount==1){
						description= element2;
					}else{
						description= element1 + StringTable.get(92081) + element2;
					}
					
					
					appendDescriptionCell(html, description, i > 0);							
					
					// ChartServlet charts rating bean j of group i when j is in range, and the
					// group's cross-tab table otherwise.
					String[][] params = buildMatrixParams(context.getReportId(), elementIndex, questionNumber, -1, -1, i, j, hash);
					html.append(buildChartUrl(context.getElement(elementIndex), chartServletUrl, params));
					appendCellEnd(html);
				}
			}
			else
			{
				// append group chart
				String description = "";
				// The group title is shown only when there is more than one group.
				if (groupBean != null && groupCount > 1)
					description = groupBean.getElementTitle();
				appendDescriptionCell(html, description, i > 0);
				// Element -1 makes ChartServlet chart the group's matrix table bean as a
				// cross-tab.
				String[][] params = buildMatrixParams(context.getReportId(), elementIndex, questionNumber, -1, -1, i, -1, hash);
				html.append(buildChartUrl(context.getElement(elementIndex), chartServletUrl, params));
				appendCellEnd(html);
			}
		}
	
		return html;
	}

	private static void appendCellEnd(StringBuffer html)
	{
		html.append(StringTable.get(253619));
	}

	/**
	 * Opens a cell holding a description. The row-break fragment is added only when appendTR is
	 * true, and appendCellEnd closes the cell after the chart link.
	 */
	private static void appendDescriptionCell(StringBuffer html, String description, boolean appendTR)
	{
		if (appendTR)
			html.append(StringTable.get(536952));
		html.append(StringTable.get(537046));
		html.append(StringTable.get(537110));
		html.append(description);
		html.append(StringTable.get(537146));
		html.append(StringTable.get(537166));
	}
	
	/**
	 * Piping is resolved and line breaks are converted first. Each match of the pattern is then
	 * replaced by the i-th tag field's tag string in wrapping fragments, while the text between
	 * matches is copied unchanged. With two matches, the first uses tag field 0 and the second tag
	 * field 1, and the text after the last match is appended at the end.
	 */
	private static void appendQuestionTitle(StringBuffer html, Question question, RespondentInvite requestContext)
	{
		String pipedSource = PipingProcessor.processPiping(requestContext, question.getQuestionTextPiping());
		
		String questionText = Util.displayLineBreaks(pipedSource);

	    Matcher m = Pattern.compile(StringTable.get(189869)).matcher(questionText);
	    int beginIndex = 0;
	    for (int i = 0; m.find(); i++)
	    {
	    	int start = m.start();
	    	int end   = m.end();
	        
	        Utilities.appendSubstring(questionText, beginIndex, start, html);

			QuestionTagField tagField = question.getTagFieldAt(i);
	        html.append(StringTable.get(343199));
	        html.append(StringTable.get(399804))
					.append(tagField.getTagString())
					.append(StringTable.get(536947));
	        html.append(StringTable.get(343201));
	        beginIndex = end;
	   }

	   Utilities.appendSubstring(questionText, beginIndex, questionText.length(), html);
	}
	
	/**
	 * Each plugin report type on the element is looked up by name, and types with no plugin are
	 * skipped silently. Each plugin's question HTML is wrapped in its own cell fragments.
	 */
	private static void appendPluginReports(StringBuffer html, long surveyId, long reportId, ReportElement element, int questionNumber)
	{
		StringList reportTypes = element.getPluginReportTypes();
		if (reportTypes != null && reportTypes.size() > 0)
		{
			IReportElement reportElement;
			
			for (int i = 0; i < reportTypes.size(); i++)
			{
				reportElement = (IReportElement)PluginManager.getPlugin(reportTypes.get(i));
				if (reportElement != null)
				{
					html.append(StringTable.get(536822));
					html.append(StringTable.get(536910));
					html.append(reportElement.getQuestionReportHTML(surveyId, questionNumber, reportId));
					html.append(StringTable.get(253619));
				}
			}
		}
	}	
}
