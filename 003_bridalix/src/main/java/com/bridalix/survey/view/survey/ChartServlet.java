/*
 * Renders one report chart as a PNG image into the HTTP response. doGet hands over to doPost,
 * which reads the report, element and question numbers from the request and checks that the
 * requester may view the report. It then picks the data bean for the question, or a tag bean when
 * ip is given, and swaps it for a copy filled with random data when the tr token matches the
 * survey label. The bean goes to one of three builders (cross tab, matrix or plain question),
 * which choose a chart style from the element's report type flags and leave the drawing to
 * ReportChartProvider. The size comes from element attributes, with extra room for the legend in
 * one style, before the image is written and flushed; any failure after the parameter check is
 * only logged.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.chart.BarChart;
import com.bridalix.chart.Chart;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportChartProvider;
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
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to draw a chart and write image to response.
 * Parameters:
 * <ul>
 *  <li>rId = report ID
 *  <li>ep = report element index
 *  <li>qn = question no
 * </ul>
 * Optional parameters:
 * <ul>
 *  <li>ip = index of tag
 *  <li>col = selected column index for matrix chart
 *  <li>row = selected row index for matrix chart
 *  <li>gbp = group bean index for matrix chart
 *  <li>rrow = index of row within one group for matrix chart
 *  <li>tr = preview token; if it matches the survey label, the chart is drawn with random data
 * </ul>
 */
public class ChartServlet extends HttpServlet
{
    /** MIME content type */
    private static final String contentTypePng = "image/png";
    /** Logger */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.ChartServlet");

    //------------------------------------------------------------------------------------------

    public ChartServlet()
    {
    } // ChartServlet

    //------------------------------------------------------------------------------------------

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        // GET requests take exactly the same path as POST, so parameters are read the same way for
        // both.
        doPost(request, response);
    } // doGet

    //------------------------------------------------------------------------------------------

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        if (log.isDebugEnabled())
            log.debug("HTMLPollSurveyServlet.doPost() start");
            
        // Caching is disabled and the PNG content type is set before any check, so a rejected
        // request still answers with an image content type and an empty body.
        Util.setResponseHeaderNoCache(response);
        response.setContentType(contentTypePng);

        // Every parameter falls back to -1 when it is absent; for the optional ones, -1 means "not
        // selected" in the branches below.
        long reportId = Util.getRequestLongValue(request, "rId", -1);
        int elementIndex = Util.getRequestIntValue(request, "ep", -1);
        int questionNo = Util.getRequestIntValue(request, "qn", -1);
        int essayIndex = Util.getRequestIntValue(request, "ip", -1);
        
        // Matrix-specific parameters:
        int columnIndex = Util.getRequestIntValue(request, "col", -1);
        int rowIndex = Util.getRequestIntValue(request, "row", -1);
        int groupIndex = Util.getRequestIntValue(request, "gbp", -1);
        int ratingIndex = Util.getRequestIntValue(request, "rrow", -1);
        
        // Only the three required values are checked here; questionNo 0 passes, but it then yields
        // no Question object, because the lookup below requires questionNo > 0.
        if (reportId < 0 || elementIndex < 0 || questionNo < 0) {
            log.warn("ChartServlet: unable to return chart: invalid request parameters.");
            return;
        }

        try {
            Chart chart = null;
            // The report is loaded as the system user rather than the requester; whether the
            // requester may see it is decided by canViewReport on the request, and on denial
            // nothing is written.
            User2 user = SystemGlobals.getSystemUser();
            Report report = ReportManager.getReport(user, reportId, 1);
            if (!ActionUtil.canViewReport(request, report, 1)) {
                log.info("ChartServlet.doPost() get chart for report " + reportId + ", question no " +
                    questionNo + ": access denied");
                return;
            }

            // The survey is taken from the report's own survey id, not from a request parameter.
            SurveyProxy survey = SurveyManager2.getSurvey(user, report.getSurveyId());
            ReportElement element = report.getElement(elementIndex);
            // Report type 3 is treated as a cross tab, whose data always sits at index 0;
            // otherwise the 1-based question number becomes a 0-based index, e.g. qn=4 reads entry
            // 3.
            boolean crossTab = element.getReportType(3);
            ReportQuestionData reportQuestionData = element.getReportQuestionData(
                crossTab ? 0 : questionNo - 1);
            ReportBean dataBean = reportQuestionData.getDataBean();
            // essayBean is the bean that is actually charted: the question's own data bean, or the
            // tag bean at index ip when one is given.
            ReportBean essayBean = dataBean;
            if (essayIndex >= 0) {
                essayBean = (ReportQuestionBean) reportQuestionData.getEssayBean(essayIndex);
            }
            Question question = null;
            // The Question is only used by the preview filler; an out-of-range number leaves it
            // null.
            if (0 < questionNo && questionNo <= survey.getLastQuestionNo()) {
                question = survey.getQuestionAt(questionNo);
            }
            // Any one of col, row or gbp marks a matrix request; rrow on its own does not.
            boolean isMatrix = columnIndex >= 0 || rowIndex >= 0 || groupIndex >= 0;
            
            if (isValidToken(request, survey)) {
                // preview - fill with random data
                essayBean = createPreviewBean(question, essayBean, crossTab, essayIndex, element.getNumericPrecision());
            }
        
            // A cross tab takes priority over a matrix selection, and a matrix request whose bean
            // is not a ReportMatrixBean falls through to the plain question chart; a bean of the
            // wrong class makes the cast throw, and the catch below logs it.
            if (crossTab) {
                ReportCrossTabBean crossTabBean = (ReportCrossTabBean) essayBean;
                chart = createCrossTabChart(report, element, crossTabBean);
                
            } else if (isMatrix && essayBean instanceof ReportMatrixBean) {
                ReportMatrixBean matrixBean = (ReportMatrixBean) essayBean;
                chart = createMatrixChart(report, element, matrixBean, columnIndex, rowIndex, groupIndex, ratingIndex);
            
            } else {
                ReportQuestionBean questionBean = (ReportQuestionBean) essayBean;
                chart = createChart(report, element, questionBean);
            }
            
            // Missing size attributes fall back to 150 by 100 pixels.
            int chartWidth = Utilities.toInt(element.getElementAttribute("com_chartWidth"),
                150);
            int chartHeight = Utilities.toInt(element.getElementAttribute("com_chartHeight"),
                100);
    
            // Check if we need to add legend height
            if (element.getReportType(8)) {
                // For report type 8 the height grows to fit the measured legend, e.g. a stored
                // height of 100 with a 160-pixel legend gives 160; a larger stored height is kept.
                chartHeight = Math.max(chartHeight,
                    ReportChartProvider.measureLegendHeight((BarChart) chart));
            }
    
            OutputStream outputStream = response.getOutputStream();
            ReportChartProvider.writeChartToPng(chart, outputStream, chartWidth, chartHeight);
            outputStream.flush();

        } catch (Throwable t) {
            // Catching Throwable keeps any failure, including bad casts or index errors, inside
            // the servlet; the client then receives no image data.
            log.error("ChartServlet: unable to return chart: " + Utilities.getStackTraceAsString(t));
        }

    } // doPost
    
    /**
     * @return true, if the token param is valid and is equal to the survey label
     */
    private boolean isValidToken(HttpServletRequest request, SurveyProxy survey) {
        // Preview mode requires the caller to send the survey label from RespondentManager as tr;
        // any other value draws the real data.
        String token = request.getParameter("tr");
        String sLabel = RespondentManager.getSurveyLabel(survey);
        return Utilities.isEqual(token, sLabel);
    } // isValidToken
    
    /**
     * Draws chart for a question bean.
     */
    private static Chart createChart(Report report, ReportElement element, ReportQuestionBean questionBean) {
    
        // Report types 10, 8 and 9 are tested in that order, so the first flag that is set picks
        // the chart; 8 and 9 use the sized variant with codes 3 and 2, and no matching flag
        // returns null.
        boolean showAll = element.getShowNonSelectedOptions();

        if (element.getReportType(10)) {
            return ReportChartProvider.createQuestionChart(report, element, questionBean, showAll);

        } else if (element.getReportType(8)) {
            return ReportChartProvider.createQuestionChartWithSize(report, element, questionBean,
                3, showAll);
        
        } else if (element.getReportType(9)) {
            return ReportChartProvider.createQuestionChartWithSize(report, element, questionBean,
                2, showAll);
        }
        
        return null;
    } // createChart 

    /**
     * Helper method: draws cross tab chart.
     */
    private static Chart createCrossTabChart(Report report, ReportElement element, ReportCrossTabBean crossTabBean) {

        // The same priority as createChart, plus type 12 with size code 4; every style passes true
        // and the same format string to the provider.
        if (element.getReportType(10)) {
            return ReportChartProvider.createCrossTabChart(
                report, element, crossTabBean,
                true, "##]");
        
        } else if (element.getReportType(8)) {
            return ReportChartProvider.createCrossTabChartWithSize(
                report, element, crossTabBean, 
                3,
                true, "##]");

        } else if (element.getReportType(9)) {
            return ReportChartProvider.createCrossTabChartWithSize(
                report, element, crossTabBean,
                2,
                true, "##]");
        
        } else if (element.getReportType(12)) {
            return ReportChartProvider.createCrossTabChartWithSize(
                report, element, crossTabBean,
                4,
                true, "##]");
        }        
        
        return null;
    } // createCrossTabChart()

    /**
     * Helper method - draws matrix chart. Used to visualize a matrix cross tab (many columns)
     * or an individual column or row from the matrix.
     */
    private static Chart createMatrixChart(Report report, ReportElement element, ReportMatrixBean matrixBean,
        int columnIndex, int rowIndex, int groupBeanIndex, int ratingIndex) {

        ReportQuestionBean questionBean = null;
        ReportCrossTabBean crossTabBean = null;
        
        // Selection priority: a whole cell (both col and row set) comes first, then a column
        // through gbp; a lone col or row without gbp returns null.
        if (columnIndex >= 0 && rowIndex >= 0) {
            // individual matrix cell is selected
            ReportQuestionBean cellBean = (ReportQuestionBean) matrixBean.getCellReportBean(columnIndex, rowIndex);
            questionBean = cellBean;
            return createChart(report, element, questionBean);

        } else if (groupBeanIndex >= 0) {
            // individual column is selected
            ReportMatrixGroupBean groupBean = (ReportMatrixGroupBean) matrixBean.getGroupBeans().get(groupBeanIndex);
            
            // rrow is used only when it indexes an existing rating bean; any other value, such as
            // -1 or the list size, falls back to the column's multi cross tab.
            if (ratingIndex >= 0 && ratingIndex < groupBean.getRatingBeans().size()) {
                // selected rating row within one column
                questionBean = (ReportRatingBean) groupBean.getRatingBeans().get(ratingIndex);
                            
            } else {
                // multi-cross tab is selected for one column
                crossTabBean = groupBean.getMatrixTableBean();
                return createCrossTabChart(report, element, crossTabBean);
            }
            
        } else {
            return null;
        }
        
        // Reached only for the rating-row case, because the other branches return directly.
        return createChart(report, element, questionBean);
    } // createMatrixChart

    //---------------------------------------------------------------------------------------------------------
    
    /**
     * Creates data bean with "random" data for preview
     */
    private ReportBean createPreviewBean(Question question, ReportBean bean,
        boolean crossTab, int essayIndex, int numericPrecision) {

        // The random data goes into the object returned by bean.clone(); on any failure the
        // warning is logged and the unmodified bean is returned, so the chart shows real data
        // instead.
        if (bean == null) {
            return null;
        }
            
        try {
            ReportBean previewBean = (ReportBean) bean.clone();
            if (crossTab) {
                SampleReportFiller.fillCrossTabRandom(previewBean);

            } else if (essayIndex >= 0) {
                //  tag reports
                SampleReportFiller.fillTagReportBean(question.getTagFieldAt(essayIndex), previewBean, numericPrecision);

            } else {
                SampleReportFiller.fillReportBean(question, previewBean, numericPrecision);
            }
        
            return previewBean;

        } catch (Exception e) {
            log.warn("ChartServlet.getPreviewDataBean(): unable to put random data: " +
                Utilities.getStackTraceAsString(e));
        }
        
        return bean;
    } // createPreviewBean 
    
} // class ChartServlet
