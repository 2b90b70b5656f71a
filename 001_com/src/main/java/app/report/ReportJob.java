/*
 * Builds drilldown charts for chosen survey questions on a background thread. The constructor only
 * stores the user, survey id, base path, template chart id and question indexes; startReport
 * launches ReportGeneratorThread, whose run loads the survey and sends each valid question, by
 * type, to a builder that makes one DrilldownBean per rating row, option or dropdown item. Each
 * bean goes through addDrilldown, which gets a chart from findOrCreateChart, either a copy of the
 * template chart or a newly created and published one. It then appends the drilldown text, saves
 * the group, activates the report and collects results. A failed drilldown is logged and the loop
 * goes on.
 */
package app.report;

import app.strings.StringTable;
import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ReportJob
{
   private static final Logger log = Logger.getLogger(StringTable.get(184930));

   private long surveyId;
   private User2 user;
   private String basePath;
   /**
    * A value above zero makes findOrCreateChart copy that chart for every drilldown; zero or less
    * makes it build a new chart with createChart.
    */
   private long chartId;
   /**
    * When null, the thread loads the survey but creates no charts.
    */
   private int[] questionIndexes;

   public ReportJob(User2 reqUser, long id, String path, long templateChartId, int[] indexes)
   {
      user = reqUser;
      surveyId = id;
      basePath = path;
      chartId = templateChartId;
      questionIndexes = indexes;
   }

   /**
    * Returns at once; each call starts a separate thread, so two calls produce two full sets of
    * charts.
    */
   public void startReport()
   {
      ReportGeneratorThread thread = new ReportGeneratorThread();
      thread.start();
   }

   /**
    * Reads the outer job's fields; surveyName, reportTitle and locale are filled at the start of
    * run and used later by the builders and addDrilldown.
    */
   class ReportGeneratorThread extends Thread {

      String surveyName;
      String reportTitle;
      Locale locale;

      public ReportGeneratorThread()
      {
         super();
         // Runs below normal priority and as a daemon, so a pending report does not keep the JVM
         // alive.
         setPriority(Thread.NORM_PRIORITY - 2);
         setDaemon(true);
         setName(StringTable.get(470716));
      }

      public void run()
      {
         try
         {
            if (SystemGlobals.isAllThreadsStopped()) {
               log.info(StringTable.get(470604));
               return;
            }

            String lan = user.getPreferences().getLanguage();
            // The locale is built from the language code alone, without a country.
            locale = new Locale(user.getPreferences().getLanguage());
            reportTitle = Utilities.localize(StringTable.get(470658), lan);
            SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
            surveyName = survey.getLanguageCode();

            //
            // Generate drilldown charts for the requested question indexes
            //
            if (questionIndexes != null)
            {
               for (int i = 0; i < questionIndexes.length; i++)
               {
                  int questionNum = questionIndexes[i];
                  // Negative indexes and indexes above the survey's question count are skipped
                  // without a message.
                  if (0 <= questionNum && questionNum <= survey.getQuestionCount())
                  {
                     Question q = survey.getQuestionAt(questionNum);
                     if (q != null)
                        dispatchQuestion(q, questionNum);
                  }
               }
            }
         }
         catch (Exception e)
         {
            // Any exception reaching here stops the remaining indexes; the message includes the
            // survey id and the user id.
            Utilities.handleError(null, e, StringTable.get(470679) + surveyId + StringTable.get(74618) + user.getUserId());
         }
      }

      private void dispatchQuestion(Question q, int questionPosition)
      {
         // Only question types 1, 3 and 5 produce drilldowns; other types are ignored, and each
         // cast relies on the type code matching the question class.
         switch (q.getQuestionType())
      	   {
         case 1:
             addEssayDrilldowns((QuestionRating) q, questionPosition);
             break;
         case 3:
             addOptionDrilldowns((QuestionMultiple) q, questionPosition);
             break;
         case 5:
             addDropdownDrilldowns((QuestionDropdown) q, questionPosition);
             break;
      	   }
      }

      /**
       * Rows run from 1 to the rating level, and each row number becomes position1. With a rating
       * level of 5, row 1 gets the min text, row 5 the max text and rows 2 to 4 only their number;
       * with a rating level of 1, only the min text is used. An optional N/A row follows with
       * position1 set to 0.
       */
      private void addEssayDrilldowns(QuestionRating essay, int questionNum)
      {
         int totalRows = essay.getRatingLevel();
         for (int i = 1; i <= totalRows; i++)
         {
            String title = i + "";
            
            // Use prompt and hint in title
            if (i == 1)
            {
            	// first row
            	if (! Utilities.isNullOrEmpty(essay.getMinText()))
            		title += StringTable.get(92506) + essay.getMinText() + StringTable.get(336143);
            }
            else if (i == totalRows)
            {
            	// last row
            	if (! Utilities.isNullOrEmpty(essay.getMaxText()))
            		title += StringTable.get(92506) + essay.getMaxText() + StringTable.get(336143);
            }
            
            DrilldownBean drilldown = new DrilldownBean();
            drilldown.setQuestionId(essay.getQuestionId());
            drilldown.setTargetType(1);
            drilldown.setPosition1(i);
            addDrilldown(essay, questionNum, drilldown, title);
         }

         if (essay.getShowNA())
         {
            String defStr = essay.getNALabel();
            DrilldownBean drill = new DrilldownBean();
            drill.setQuestionId(essay.getQuestionId());
            drill.setTargetType(1);
            drill.setPosition1(0);
            addDrilldown(essay, questionNum, drill, defStr);
         }
      }

      /**
       * A question with no dropdown adds nothing; each item is matched by its name as textValue,
       * with target type 4 and no position set.
       */
      private void addDropdownDrilldowns(QuestionDropdown drop, int questionNum)
      {
         Dropdown dd = drop.getDropdown();
         if (dd == null)
            return;
         ArrayList dropdownItems = dd.getDropdownItems();
         for (int i = 0; i < dropdownItems.size(); i++)
         {
            DropdownItem ddItem = (DropdownItem) dropdownItems.get(i);
            String text = ddItem.getItemName();
            DrilldownBean drilldown = new DrilldownBean();
            drilldown.setQuestionId(drop.getQuestionId());
            drilldown.setTargetType(4);
            drilldown.setTextValue(ddItem.getItemName());
            addDrilldown(drop, questionNum, drilldown, text);
         }
      }

      /**
       * Options are matched by zero-based list index in position1 with target type 2, unlike the
       * 1-based rows used for rating questions.
       */
      private void addOptionDrilldowns(QuestionMultiple opt, int questionNum)
      {
         ArrayList options = opt.getOptions();
         for (int i = 0; i < options.size(); i++)
         {
            QuestionMultipleOption mo = (QuestionMultipleOption) options.get(i);
            String text = mo.getText();
            DrilldownBean drilldown = new DrilldownBean();
            drilldown.setQuestionId(opt.getQuestionId());
            drilldown.setTargetType(2);
            drilldown.setPosition1(i);
            addDrilldown(opt, questionNum, drilldown, text);
         }
      }

      private String buildChartName(int questionNum, String rowName)
      {
         //
         // The chart name is limited to 100 characters.
         //
         StringBuffer desc = new StringBuffer(basePath);
         // The name joins the base path, a fixed table segment, the localized report title, the
         // question number and the row name, with table separators between them.
         desc.append(StringTable.get(1594));
         desc.append(StringTable.get(311136));
         desc.append(StringTable.get(1594));
         desc.append(reportTitle);
         desc.append(questionNum);
         desc.append(StringTable.get(336143));
         desc.append(StringTable.get(1594));
         desc.append(rowName);
         String chartName = Utilities.truncate(desc.toString(), 100);
         return chartName;
      }

      private boolean addDrilldown(Question q, int questionNum, DrilldownBean drilldown, String rowName)
      {
         // This local variable hides the template chart id field; it only feeds the error message
         // and stays 0 if the failure comes before a chart exists.
         long chartId = 0;

         try
         {
            // The survey is fetched again for every drilldown instead of reusing the one loaded in
            // run.
            SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

            String newDescription = buildChartName(questionNum, rowName);
            String drilldownText =
               ColumnList.appendDrilldownDescription(survey, Utilities.getMessage(StringTable.get(470483), locale), locale, drilldown);

            SurveyDocument chart = findOrCreateChart(newDescription);

            // A null means findOrCreateChart already logged its failure; this drilldown is
            // skipped.
            if (chart == null)
               return false;
            
         	chartId = chart.getSurveyId();
         	
            String titleStr = chart.getTitle();
            // A chart with no title gets the drilldown text after an empty prefix.
            if (titleStr == null)
            	titleStr = "";
            titleStr = titleStr + StringTable.get(68806) + drilldownText;
            chart.setTitle(titleStr);

            String desc = chart.getTemplate().getBody() + StringTable.get(68806) + drilldownText;
            chart.getTemplate().setBody(desc);

            // The saved group is named from the question number and row name, cut to 100
            // characters like the chart name.
            ReportSpec result = ColumnList.buildDrilldownRequest(drilldown);
            result.setName(Utilities.truncate(questionNum + StringTable.get(336143) + StringTable.get(1594) + rowName, 100));
            chart.saveNewGroup(result);
            ReportManager.activateReport(user, chart);
            ValueFormatter.getInstance().collectResults(chart, survey);
            return true;
         }
         catch (Exception e)
         {
         	// The builders ignore the false result, so a failed drilldown only shows up in this
         	// log entry.
         	log.error(StringTable.get(470510) + chartId + StringTable.get(85691) + surveyId);
            return false;
         }
      }

      private SurveyDocument findOrCreateChart(String chartTitle)
      {
         try
         {
            // Each call produces a separate chart, so every drilldown row gets its own copy or new
            // chart.
            if (chartId > 0)
            {
              SurveyDocument oldChart = ReportManager.openReport(user, chartId, 0);
              return ReportManager.copyReport(user, oldChart, chartTitle);
            }
            else
            {
               SurveyDocument chart = createChart(chartTitle, surveyName);
               ReportManager.publishReport(user, chart);
               return chart;
            }

         }
         catch (Exception e)
         {
            // Any failure while opening, copying, creating or publishing is logged and turned into
            // a null return.
            log.error(StringTable.get(470415) + chartId + StringTable.get(85691) + surveyId);
         }
         return null;
      }

      private SurveyDocument createChart(String chartname, String surveyname)
      {
         // The user's extra data goes to ChartAttributes.loadAttributes, which falls back to the
         // default attributes when it is null or empty.
         HashMap chart_attrs = user.getPreferences().getExtraData();
         SurveyDocument chart = new SurveyDocument();
         chart.setHeader(chartname);
         chart.setNotes(surveyname);
         chart.setDefinitionId(surveyId);
         // The footer copies the header set just above, so both hold the chart name.
         chart.setFooter(chart.getHeader());
         chart.setCreatedTime(user.getUserId());
         chart.setParentId(SystemClock.getCurrentTime());
         ChartAttributes attributes = new ChartAttributes();
         attributes.loadAttributes(chart_attrs);
         attributes.setChartTitle(Utilities.localize(StringTable.get(360633), user.getPreferences().getLanguage()));
         attributes.setVisible(true);
         // Sets flag 1 and flag ChartAttributes.TYPE_CLONE, which is 8, on the new chart's
         // attributes.
         attributes.setFlag(1, true);
         attributes.setFlag(ChartAttributes.TYPE_CLONE, true);
         chart.appendItem(attributes);
         chart.setRequired(true);
         return chart;
      }
   }
}
