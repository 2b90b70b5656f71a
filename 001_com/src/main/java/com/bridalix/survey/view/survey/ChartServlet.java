package com.bridalix.survey.view.survey;

import app.report.ChartAttributes;
import app.report.ChartBuilder;
import app.report.ChartItem;
import app.report.ReportManager;
import app.report.SurveyDocument;
import strings.StringTable;

import com.bridalix.chart.Chart;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import survey.model.Element2;
import survey.model.Form;
import survey.model.Grid;
import survey.model.Matrix;
import survey.model.Question2;
import survey.model.TextQuestion;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Draws a report chart and writes it to the response as an image.
 * The report id, chart index and question index parameters must be present.
 * The image width and height are read from the chart attributes and default
 * to 150 and 100.
 */
public class ChartServlet extends HttpServlet {
  
  /** Image png content type. */
  private static final String CONTENT_TYPE = "image/png";
  /** Logger. */
  private static final Logger logger = Logger.getLogger(StringTable.get(184930));
  
  
  /**
   * Default constructor.
   */
  public ChartServlet() {} 
  
  
  /** {@inheritDoc} */
  public void doGet(HttpServletRequest httpreq, HttpServletResponse httpres)
      throws IOException {
   
    // GET and POST share one handler, so a chart can be requested either way.
    doPost(httpreq, httpres);
  }   
  
  /** {@inheritDoc} */
  public void doPost(HttpServletRequest httpreq, HttpServletResponse httpres) {
    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(505292));
    
    // Headers and the content type must be set before the output stream is written, so they come
    // first.
    Util.setResponseHeaderNoCache(httpres);
    
    // set content type
    httpres.setContentType(StringTable.get(505329));
    
    // collect request params
    long reportId = Util.getRequestLongValue(httpreq, StringTable.get(500606), -1);
    // Every index defaults to -1 when the parameter is missing, so a negative value means "not
    // given".
    int chartIndex = Util.getRequestIntValue(httpreq, StringTable.get(505339), -1);
    int questionIndex = Util.getRequestIntValue(httpreq, StringTable.get(505342), -1);
    int tableItemIndex = Util.getRequestIntValue(httpreq, 
        StringTable.get(505345), -1);
    int tableRowIndex = Util.getRequestIntValue(httpreq, 
        StringTable.get(272142), -1);
    int tableColumnIndex = Util.getRequestIntValue(httpreq, 
        StringTable.get(202428), -1);
    int tableFormIndex = Util.getRequestIntValue(httpreq, 
        StringTable.get(505348), -1);
    int tableFormQuestionIndex = Util.getRequestIntValue(httpreq, 
        StringTable.get(505352), -1);
    
    // Without a report, chart and question index nothing is written, and the response has no image
    // body.
    if (reportId < 0 || chartIndex < 0 || questionIndex < 0) {
      logger.warn(StringTable.get(505357));
      return;
    }

    try {
      // get system user
      User user = SystemGlobals.getGuestUser();

      // The report is opened as the guest user; access is then checked against the request itself.
      SurveyDocument doc = ReportManager.openReport(user, reportId, 1);

      // verify access privileges
      if (!AdminViewUtils.canAccessResource(httpreq, doc, 1)) {
        // Denied access is logged at info level and the response ends with no image.
        logger.info(StringTable.get(505423) + reportId + 
            StringTable.get(505467) + questionIndex + StringTable.get(505482));
        return;
      }
      
      Survey survey = SurveyManager.getSurvey(user, doc.getDefinitionId());
      
      ChartAttributes chartAttributes = doc.getItem(chartIndex);
      
      boolean isTrainingWeekTable = chartAttributes.isFlagSet(3);
      // questionIndex is one-based, so question 1 reads item 0. When flag 3 is set, item 0 is
      // always used and questionIndex is ignored here.
      ChartItem chartItem = chartAttributes.getItem(isTrainingWeekTable ? 0 : questionIndex - 1);
      
      Element2 quest = chartItem.getParent();
      Element2 clonedQuest = quest;
      // A table item index replaces the parent element with that child. A child that is not a
      // Question2 fails the cast and is caught below.
      if (tableItemIndex >= 0) {
        // get question from question table
        clonedQuest = (Question2) chartItem.getChild(tableItemIndex);
      }
      
      Question question = null;
      // Survey questions are also one-based. An index beyond the survey leaves question null, and
      // randomizing then leaves the data unchanged.
      if (0 < questionIndex && questionIndex <= survey.getQuestionCount()) {
        question = survey.getQuestion(questionIndex);
      }
      
      // Any row, column or form index asks for a grid element, but the grid path is taken only if
      // the element really is a Grid.
      boolean isQuestionTable = tableRowIndex >= 0 || tableColumnIndex >= 0 
          || tableFormIndex >= 0;
      
      // optional request parameter
      boolean sample = isChartRequested(httpreq, survey);
            
      // Randomizing works on a copy, so the element held by the report document is not changed.
      if (sample) {
        clonedQuest = randomizeSample(question, clonedQuest, isTrainingWeekTable, 
            tableItemIndex, chartAttributes.getDecimals());
      }
      
      // get chart
      Chart chart = null;
      
      // With flag 3 set, the element must be a Matrix. Any other type throws ClassCastException,
      // which is caught below.
      if (isTrainingWeekTable) {
        chart = createMatrixChart(doc, chartAttributes, (Matrix) clonedQuest);
      }
      else if (isQuestionTable 
          && clonedQuest instanceof Grid) {
        chart = createGridChart(doc, chartAttributes, 
            (Grid) clonedQuest, tableRowIndex, 
            tableColumnIndex, tableFormIndex, 
            tableFormQuestionIndex);
      }
      else {
        // This returns null when none of flags 10, 8 or 9 is set, and that null chart is still
        // passed to writeImage.
        chart = createQuestionChart(doc, chartAttributes, (Question2) clonedQuest);
      }

      
      // default width is 150
      int imageWidth = Utilities.toInt(chartAttributes.getAttribute(
          StringTable.get(184976)), 150);
      // default height is 100
      int imageHeight = Utilities.toInt(chartAttributes.getAttribute(
          StringTable.get(184956)), 100);
      
      // get output stream of response
      OutputStream out = httpres.getOutputStream();

      // write chart as image to the output stream
      ChartBuilder.writeImage(chart, out, imageWidth, imageHeight);

      // flush outputstream
      out.flush();
    }
    catch (Throwable ex) {
      // Throwable is caught so every failure, including bad casts, is only logged. The client gets
      // the PNG content type with no image data.
      logger.error(StringTable.get(505498) + 
          Utilities.getStackTraceAsString(ex));
    }
  }
  
  /**
   * @param httpreq request
   * @param survey survey
   * @return whether chart is requested
   */
  private boolean isChartRequested(HttpServletRequest httpreq, Survey survey) {
    // A missing sample parameter falls back to the survey's default.
    boolean isRequested = Utilities.toBoolean(
        httpreq.getParameter(StringTable.get(244631)), 
        RespondentManager.getSampleDefault(survey));
    
    return isRequested;
  }
  
  /**
   * Creates a chart for a question.
   * @param doc document
   * @param  chartAttributes chart item attributes
   * @param q question
   * @return chart
   */
  private static Chart createQuestionChart(SurveyDocument doc, ChartAttributes chartAttributes, 
      Question2 q) {
    
    boolean isShowAsterisks = chartAttributes.isEnabled();
     
    Chart chart = null;
    // Flags are tested in the order 10, 8, 9 and the first one set wins. The two bar charts differ
    // only by mode 3 or 2.
    if (chartAttributes.isFlagSet(10))
      chart = ChartBuilder.createPieChart(doc, chartAttributes, q, isShowAsterisks);
    else if (chartAttributes.isFlagSet(8))
      chart = ChartBuilder.createBarChart(doc, chartAttributes, q, 3, 
          isShowAsterisks);
    else if (chartAttributes.isFlagSet(9))
      chart = ChartBuilder.createBarChart(doc, chartAttributes, q, 2, 
          isShowAsterisks);
    
    return chart;
  }
  
  /**
   * Creates a chart for a matrix.
   * @param doc document
   * @param chartAttributes chart item attributes
   * @param m matrix
   * @return chart
   */
  private static Chart createMatrixChart(SurveyDocument doc, ChartAttributes chartAttributes, Matrix m) {
    Chart chart = null;
    // This uses the same order as question charts plus flag 12 (bar mode 4). Asterisks are always
    // shown here.
    if (chartAttributes.isFlagSet(10))
      chart = ChartBuilder.createMatrixPieChart(doc, chartAttributes, m, true, 
          StringTable.get(343912));
    else if (chartAttributes.isFlagSet(8))
      chart = ChartBuilder.createMatrixBarChart(doc, chartAttributes, m, 3, true, 
          StringTable.get(343912));
    else if (chartAttributes.isFlagSet(9))
      chart = ChartBuilder.createMatrixBarChart(doc, chartAttributes, m, 2, true, 
          StringTable.get(343912));
    else if (chartAttributes.isFlagSet(12))
      chart = ChartBuilder.createMatrixBarChart(doc, chartAttributes, m, 4, true, 
          StringTable.get(343912));
    
    return chart;
  }
  
  /**
   * Creates a chart for an element of a question grid.
   * @param doc document
   * @param chartAttributes chart item attributes
   * @param grid question grid
   * @param rowIndex row index of the grid cell
   * @param questionId column index of the grid cell
   * @param formIndex form index in grid
   * @param questionIndex question index in the form
   * @return chart, or null if neither a cell nor a form is given
   */
  private static Chart createGridChart(SurveyDocument doc, ChartAttributes chartAttributes, 
      Grid grid, int rowIndex, int questionId, int formIndex, int questionIndex) {
    
    Element2 element = null;
    boolean isMatrix = false;
    
    if (rowIndex >= 0 && questionId >= 0) {
      // A cell needs both row and column and wins over the form index. Note that questionId holds
      // the column index.
      element = (Question2) grid.getCell(rowIndex, questionId);
    }
    else if (formIndex >= 0) {      
      Form form = (Form) grid.getRows().get(formIndex);
      // A question index outside the form's text questions, including -1, draws the form's matrix
      // instead.
      if (questionIndex >= 0 && questionIndex < form.getTextQuestions().size()) {
        // question is specified in the form
        element = (TextQuestion) form.getTextQuestions().get(questionIndex);
      }
      else {
        // otherwise the form's matrix is drawn
        element = form.getMatrix();
        isMatrix = true;
      }
    }
    else 
      return null;
    
    if (isMatrix)
      return createMatrixChart(doc, chartAttributes, (Matrix) element);
    else 
      return createQuestionChart(doc, chartAttributes, (Question2) element);
  }
  
  /**
   * Fills a copy of the chart data with random sample results.
   * @param q question
   * @param obj chart data to copy
   * @param isTrainingWeekTable whether the data is a matrix
   * @param qquestionTableItemIndex question table index
   * @param decimals number of decimals in question results
   * @return randomized copy, or the original data if randomizing failed
   */
  private Element2 randomizeSample(Question q, Element2 obj, boolean isTrainingWeekTable, 
      int qquestionTableItemIndex, int decimals) {
    
    // A null element is returned as null, so the caller's element is null.
    if (obj == null)
      return null;
    
    Element2 clonedObj = null;
    
    try {
      // The element is cloned so that random values never reach the report's own data.
      clonedObj = (Element2) obj.clone();
      
      if (isTrainingWeekTable)
        ResultCursor.randomizeMatrix(clonedObj);
      else if (qquestionTableItemIndex >= 0)
        ResultCursor.randomizeByTagField(q.getTagField(
            qquestionTableItemIndex), clonedObj, decimals);        
      else
        ResultCursor.randomizeByQuestion(q, clonedObj, decimals);
    }
    catch(Exception ex) {
      logger.warn(StringTable.get(505229) + 
          Utilities.getStackTraceAsString(ex));
      // If the copy or the randomizing fails, the original data is returned and the chart shows
      // real values.
      return obj;
    }
    
    return clonedObj;
  } 
}
