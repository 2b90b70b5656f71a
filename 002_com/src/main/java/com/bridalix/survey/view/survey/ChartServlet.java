/*
 * Produces one chart image for a stored report, such as a question chart, a tag-field chart, a
 * matrix cell or group chart, or a cross-tab chart. doGet hands over to doPost, which reads
 * integer request parameters, loads the report as the system user and checks the requester's
 * access. It then picks the data bean, optionally swaps it for a randomly filled copy through
 * filterEssayBean, and sends it to one of the three build methods. Legend sizes come from element
 * attributes before ReportChartBuilder writes the image to the response. Every failure is logged
 * and never rethrown, so a failed request ends with the no-cache headers and content type set but
 * no image bytes.
 */
package com.bridalix.survey.view.survey;

import strings.StringTable;

import com.bridalix.chart.BarChart;
import com.bridalix.chart.Chart;
import com.bridalix.survey.business.RecordStore;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.report.ReportChartBuilder;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.ReportQuestionData;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class used for generating PNG images of various charts. This class will be
 * used with one of the methods: doGet or doPost.
 */
public class ChartServlet extends HttpServlet
{
	private static final String PNG_CONTENT_TYPE = "image/png";
	/**
	 * Looked up with the same string table key as the logger in ReportChartHtml, so both classes
	 * log under one name.
	 */
	private static final Logger logger = Logger
			.getLogger(StringTable.get(191693));
	
	/**
	 * GET is handled exactly like POST, so a chart link requested as a plain URL goes through the
	 * same steps.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws IOException
	{
		doPost(request, response); 
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(StringTable.get(523561));
		}
		
		// do not cache the images
		Util.setResponseHeaderNoCache(response);

		response.setContentType(StringTable.get(523598));

		// Each parameter is read with -1 as the fallback, and the code below treats any negative
		// value as "not given".
		final long id = Util.getRequestLongValue(request, StringTable.get(518875), -1);
		final int reportElementIndex = Util.getRequestIntValue(request, StringTable.get(523608), -1);
		final int questionNumber = Util.getRequestIntValue(request, StringTable.get(523611), -1);
		final int tagFieldIndex = Util.getRequestIntValue(request, StringTable.get(523614), -1);
		final int columnIndex = Util.getRequestIntValue(request, StringTable.get(279613), -1);
		final int rowIndex = Util.getRequestIntValue(request, StringTable.get(209386), -1);
		final int groupIndex = Util.getRequestIntValue(request, StringTable.get(523617), -1);
		final int ratingGroupElementIndex = Util.getRequestIntValue(request, StringTable.get(523621), -1);
		
		// Report id, element index and question number are required. Question number 0 passes this
		// check, which is what cross-tab links use.
		if (id < 0 || reportElementIndex < 0 || questionNumber < 0)
		{
			logger.warn(StringTable.get(523626));
		}
		else
			try 
			{		
				User user = SystemGlobals.getSystemUser();
				
				// The report is loaded with the system user, so permission is not enforced by this
				// lookup; the access check on the next step decides whether the requester may see
				// it.
				final ReportContext context = ReportManager
						.getReport(user, id, 1);

				if (!AdminRequestHelper.hasReportAccess(request, context,
						1)) {
					logger
							.info(new StringBuffer()
									.append(StringTable.get(523692))
									.append(id)
									.append(StringTable.get(523736))
									.append(questionNumber)
									.append(StringTable.get(523751))
									.toString());
					// Returning here writes only the headers and content type already set, with no
					// image body.
					return;
				}

				final Survey survey = SurveyManager.getSurvey(user, context.getSurveyId());
				final ReportElement reportElement = context
						.getElement(reportElementIndex);

				// A cross-tab element always reads question data index 0 whatever question number
				// was sent. Otherwise the question number is 1-based, so question 3 reads index 2.
				final boolean isCrossTab = reportElement
						.getReportType(3);
				final ReportQuestionData reportQuestionData = reportElement
						.getReportQuestionData(isCrossTab	
								? 0
								: questionNumber - 1);
				ReportBean reportBean = null;
				
				ReportBean dataBean = reportQuestionData.getDataBean();
				// A tag field index of 0 or more replaces the question's data bean with that tag
				// field's essay bean, matching the tag field links ReportChartHtml builds.
				if (tagFieldIndex >= 0)
					dataBean = (ReportQuestionBean)reportQuestionData.getEssayBean(tagFieldIndex);

				// The question is resolved only for numbers from 1 to the survey's question count.
				// For a cross-tab request with number 0 it stays null, and filterEssayBean then
				// takes its cross-tab branch, which does not use the question.
				final boolean isQuestion = 0 < questionNumber
						&& questionNumber <= survey.getQuestionCount();
				final Question question = isQuestion
						? survey.getQuestion(questionNumber)
						: null;

				boolean shouldRandomFillData = shouldApplyEssayFilter(request,
						survey);
								
				// Giving any one of column, row or group index selects the matrix path, but only
				// when the bean really is a ReportMatrixBean; otherwise it falls back to a plain
				// question chart.
				final boolean applyMatrixCharts = columnIndex >= 0
						|| rowIndex >= 0 || groupIndex >= 0;

				// Filling happens before dispatch, so whichever builder runs charts the filled
				// copy rather than the stored bean.
				if (shouldRandomFillData)
					dataBean = filterEssayBean(question, dataBean, isCrossTab,
							tagFieldIndex, reportElement.getNumericPrecision());
				
				Chart chart = null;

				if (isCrossTab)
				{
					reportBean = (ReportCrossTabBean)dataBean;
					chart = buildCrossTabChart(context, reportElement,
							(ReportCrossTabBean)reportBean);
				}
				else
				{	
					if (applyMatrixCharts && dataBean instanceof ReportMatrixBean)
					{
						chart = buildMatrixChart(context, reportElement,
								(ReportMatrixBean)dataBean, columnIndex, rowIndex,
								groupIndex, ratingGroupElementIndex);
					}
					else
					{
						reportBean = (ReportQuestionBean)dataBean;
						chart = buildQuestionChart(context, reportElement,
								(ReportQuestionBean)reportBean);
					}
				}						

				// Legend width and height come from element attributes and default to 150 and 100
				// when the attribute gives no usable number.
				final int legendWidth = Utilities.parseInt(
					reportElement.getElementAttribute(StringTable.get(191739)),
					150);
				int legendHeight = Utilities.parseInt(
					reportElement.getElementAttribute(StringTable.get(191719)),
					100);
				
				// For report type 8, which both builders render with createBarChart, the height is
				// raised to the measured legend height if that is larger. The cast relies on the
				// chart being a BarChart.
				if (reportElement.getReportType(8))
					legendHeight = Math.max(legendHeight, ReportChartBuilder
							.measureLegendHeight((BarChart)chart));

				final OutputStream out = response.getOutputStream();
				
				ReportChartBuilder.writeChartImage(chart, out, legendWidth,
						legendHeight);
				out.flush();
			}
			catch (Throwable t) 
			{
				// Throwable is caught so nothing reaches the servlet container; the client just
				// receives an empty image response.
				logger.error(new StringBuffer()
					.append(StringTable.get(523767))
					.append(Utilities.getStackTraceAsString(t))
					.toString());
			}
	}
	
	/**
	 * A request parameter can switch random filling on or off. When it is absent, the survey's
	 * random fill setting from RecordStore is passed as the default.
	 */
	private boolean shouldApplyEssayFilter(HttpServletRequest request,
			Survey survey)
	{
		return Utilities.parseBoolean(
				request.getParameter(StringTable.get(251849)),
				RecordStore.isRandomFillEnabled(survey));
	}
	
	/**
	 * Report types are tested in the order 10, 8, 9 and the first match wins; type 8 passes 3 and
	 * type 9 passes 2 to createBarChart. If no type matches, null is returned.
	 */
	private static Chart buildQuestionChart(ReportContext context,
			ReportElement reportElement, ReportQuestionBean reportBean)
	{
		Chart chart = null;
		boolean showAllPieOptions = reportElement.getShowNonSelectedOptions();

		if (reportElement.getReportType(10)) 
		{
			chart = ReportChartBuilder.createPieChart(context, reportElement,
					reportBean, showAllPieOptions);
		} 
		else if (reportElement.getReportType(8)) 
		{
			chart = ReportChartBuilder.createBarChart(context, reportElement, 
					reportBean, 3,
					showAllPieOptions);
		}
		else if (reportElement.getReportType(9)) 
		{
			chart = ReportChartBuilder.createBarChart(context, reportElement, 
					reportBean, 2,
					showAllPieOptions);
		}
		
		return chart;
	}

	/**
	 * Works like buildQuestionChart with an extra case for type 12, which passes 4. Every
	 * cross-tab chart gets true and the same string table text.
	 */
	private static Chart buildCrossTabChart(ReportContext context,
		ReportElement reportElement, ReportCrossTabBean crossTabBean)
	{
		Chart chart = null;
		
		if (reportElement.getReportType(10)) 
		{
			chart = ReportChartBuilder.createCrossTabPieChart(context, 
				reportElement, crossTabBean, true, StringTable.get(362966));
		} 
		else if (reportElement.getReportType(8)) 
		{
			chart = ReportChartBuilder.createCrossTabBarChart(context, reportElement, 
				crossTabBean, 3, true, StringTable.get(362966));
		}
		else if (reportElement.getReportType(9)) 
		{
			chart = ReportChartBuilder.createCrossTabBarChart(context, reportElement, 
				crossTabBean, 2, true, StringTable.get(362966));
		}
		else if (reportElement.getReportType(12))
		{
			chart = ReportChartBuilder.createCrossTabBarChart(context, reportElement, 
				crossTabBean, 4, true, StringTable.get(362966));
		}
		
		return chart;

	}

	/**
	 * Chooses one sub-bean of the matrix and charts it with the ordinary builders. Column 2 with
	 * row 1 charts cell (2,1). Group 0 with element 1 charts rating bean 1 of group 0 if that
	 * index exists. Any other element index charts the group's matrix table bean as a cross-tab. A
	 * group index beyond the list throws inside ArrayList.get, and doPost logs that.
	 */
	private static Chart buildMatrixChart(ReportContext context, ReportElement element,
			ReportMatrixBean reportBean, int columnIndex, int rowIndex,
			int groupIndex, int ratingGroupElementIndex)
	{
		Chart chart = null;

		ReportBean b = null;
		Chart matrixChart = null;
		boolean crossTab = false;

		// A column without a row, or a row without a column, is not a cell. It falls through to
		// the group test, and with no group index the result is a null chart.
		if (columnIndex >= 0 && rowIndex >= 0)
		{
			b = (ReportQuestionBean)reportBean.getCellReportBean(columnIndex, rowIndex);
		}
		else if (groupIndex >= 0)
		{
			ReportMatrixGroupBean groupBean = (ReportMatrixGroupBean)reportBean.getGroupBeans().get(groupIndex);
			if (ratingGroupElementIndex >= 0 && ratingGroupElementIndex < groupBean.getRatingBeans().size())
			{
				b = (ReportRatingBean)groupBean.getRatingBeans().get(ratingGroupElementIndex);
			}
			else
			{
				crossTab = true;
				b = groupBean.getMatrixTableBean();
			}
		}
		else
			return chart;
		
		if (crossTab)
			matrixChart = buildCrossTabChart(context, element,
					(ReportCrossTabBean)b);
		else
			matrixChart = buildQuestionChart(context, element,
					(ReportQuestionBean)b);

		return matrixChart;
	}
	
	/**
	 * Returns a copy of the bean filled by ReportRandomFiller, or the given
	 * bean if the copy could not be filled.
	 */
    private ReportBean filterEssayBean(Question question, 
            ReportBean reportBean, boolean crossTab, int tagFieldIndex, int numericPrecision)
    {
        // A null bean gives null back without calling the filler.
        if (reportBean == null) {
			return null;
		}
		
		try {
			// The filler only ever works on the clone result, and the bean passed in is returned
			// only if cloning or filling throws.
			ReportBean copy = (ReportBean) reportBean.clone();
			if (crossTab) {
				ReportRandomFiller.fillCrossTab(copy);
			} else {
				// For a tag field request, the question's tag field at that same index drives the
				// fill; otherwise the whole question does.
				if (tagFieldIndex >= 0) {
					ReportRandomFiller.fillTagFieldReport(question.getTagField(tagFieldIndex),
																								copy,
																								numericPrecision);
				} else {
				ReportRandomFiller.fillQuestionReport(question, copy, numericPrecision);
				}
			}
			
			return copy;
		} catch (Exception e) {
			// On failure the stack trace is logged as a warning, and the unfilled bean is used for
			// the chart.
			logger.warn(new StringBuffer()
					.append(StringTable.get(523498))
					.append(Utilities.getStackTraceAsString(e))
					.toString());
		}
		
		return reportBean;
    }
}
