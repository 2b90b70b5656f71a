/*
 * Builds one drilldown report per answer choice of selected survey questions, on a background
 * thread that generate() starts. run() loads the survey for the user and keeps the requested
 * question numbers that are in range. It dispatches each question by its type to a builder, which
 * makes one DrilldownBean per rating point, option or dropdown item. Each bean goes through
 * addDrilldownReport. That method copies the report given by reportId, or builds and publishes a
 * new one, then appends the drilldown text and a filter node and writes the report. The thread
 * fields title, localizedTitle and locale are set at the start of run and read by the later steps.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the request parameters read by the inner thread; they are set once in the constructor, and
 * no shown code changes them afterwards.
 */
public class DrilldownReportGenerator
{
  private static final Logger log = Logger.getLogger(StringCrypt.StringTable.get(191693));
  private long surveyId;
  private User user;
  private String basePath;
  /**
   * When above zero, each drilldown starts as a copy of this saved report; otherwise a new context
   * is built and published for each drilldown.
   */
  private long reportId;
  /**
   * Question numbers to drill into, held as the caller's array; null means no reports, and numbers
   * outside 0..maxQuestionNumber are skipped.
   */
  private int[] questionIds;

  public DrilldownReportGenerator(User user, long surveyId, String basePath, long reportId, int[] questionIds)
  {
    this.user = user;
    this.surveyId = surveyId;
    this.basePath = basePath;
    this.reportId = reportId;
    this.questionIds = questionIds;
  }

  /**
   * Returns at once; all work and all error handling happen on the new thread, so the caller gets
   * neither a result nor an exception.
   */
  public void generate()
  {
    new ReportGeneratorThread().start();
  }

  class ReportGeneratorThread extends Thread
  {
    String title;
    String localizedTitle;
    Locale locale;

    public ReportGeneratorThread()
    {
      super();
      // Priority 3 is below Thread.NORM_PRIORITY (5), and a daemon thread does not keep the JVM
      // alive, so a shutdown can cut generation short.
      setPriority(3);
      setDaemon(true);
      setName(StringCrypt.StringTable.get(489104));
    }

    public void run()
    {
      try
      {
        if(SystemGlobals.isWritable())
        {
          log.info(StringCrypt.StringTable.get(488992));
          return;
        }
        // These must be set before any builder runs: buildReportName reads localizedTitle,
        // addDrilldownReport reads locale, and createDrilldownContext receives title.
        String mainLanguage = user.getUserInfo().getLanguage();
        locale = new Locale(user.getUserInfo().getLanguage());
        localizedTitle = Utilities.getMessageForLanguage(StringCrypt.StringTable.get(489046), mainLanguage);
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        title = survey.getTitle();

        // A null list ends the thread after the survey is already loaded; an empty array ends it
        // the same way by skipping the loop.
        if(questionIds == null)
          return;
        for(int i = 0; i < questionIds.length; i++)
        {
          int qno = questionIds[i];
          // Both bounds are inclusive: with a max question number of 10, numbers 0 through 10 are
          // looked up, and -1 or 11 are dropped without any message.
          if(0 <= qno && qno <= survey.getMaxQuestionNumber())
          {
            Question question = survey.getQuestion(qno);
            if (question != null)
              addQuestionDrilldowns(question, qno);
          }
        }
      }
      catch(Exception e)
      {
        // An exception thrown here stops work on the remaining questions, but reports already
        // written for earlier questions remain. The message includes the survey id and the user
        // id.
        Utilities.handleError(null, e, StringCrypt.StringTable.get(489067) + surveyId + StringCrypt.StringTable.get(76807) + user.getUserId());
      }
    }

    private void addQuestionDrilldowns(Question question, int qno)
    {
      // Only type codes 1, 3 and 5 are handled, by the rating, multiple-choice and dropdown
      // builders; any other type produces no report. Each cast relies on the type code matching
      // the question's class.
      switch(question.getType())
      {
        case 1 :
          addRatingDrilldowns((QuestionRating)question, qno);
          break;

        case 3 :
          addMultipleChoiceDrilldowns((OptionQuestion)question, qno);
          break;

        case 5 :
          addDropdownDrilldowns((DropdownQuestion)question, qno);
          break;
      }
    }


    private void addRatingDrilldowns(QuestionRating question, int qno)
    {
      // Rating positions are one-based. With a rating count of 5, beans are made for positions 1
      // to 5, and only positions 1 and 5 can carry the low and high labels.
      for(int pos = 1; pos <= question.getRatingCount(); pos++)
      {
        String label = pos + "";
        // The high-label check sits in the else branch, so a one-point scale gets only the low
        // label.
        if(pos == 1)
        {
          if(!Utilities.isNullOrEmpty(question.getLowLabel()))
            label += StringCrypt.StringTable.get(95584) + question.getLowLabel() + StringCrypt.StringTable.get(343201);
        }
        else
        if(pos == question.getRatingCount())
        {
          if(!Utilities.isNullOrEmpty(question.getHighLabel()))
            label += StringCrypt.StringTable.get(95584) + question.getHighLabel() + StringCrypt.StringTable.get(343201);
        }
        DrilldownBean bean = new DrilldownBean();
        bean.setQuestionId(question.getQuestionId());
        bean.setTargetType(1);
        bean.setPosition1(pos);
        addDrilldownReport(question, qno, bean, label);
      }
      // the extra option is addressed by position 0
      if(question.hasExtraOption())
      {
        String label = question.getExtraOptionText();
        DrilldownBean bean = new DrilldownBean();
        bean.setQuestionId(question.getQuestionId());
        bean.setTargetType(1);
        // Position 0 lies outside the one-based rating range, so the extra option cannot collide
        // with a rating point.
        bean.setPosition1(0);
        addDrilldownReport(question, qno, bean, label);
      }
    }


    private void addDropdownDrilldowns(DropdownQuestion question, int qno)
    {
      // A question without a dropdown definition yields no reports.
      Dropdown def = question.getDropdown();
      if(def == null)
        return;
      ArrayList items = def.getDropdownItems();
      for(int i = 0; i < items.size(); i++)
      {
        DropdownItem item = (DropdownItem)items.get(i);
        String label = item.getItemName();
        DrilldownBean bean = new DrilldownBean();
        bean.setQuestionId(question.getQuestionId());
        // Items are matched by their name text rather than by position, so two items with the same
        // name give two reports with the same filter value and the same report name.
        bean.setTargetType(4);
        bean.setTextValue(item.getItemName());
        addDrilldownReport(question, qno, bean, label);
      }
    }

    private void addMultipleChoiceDrilldowns(OptionQuestion question, int qno)
    {
      ArrayList options = question.getOptions();
      for(int i = 0; i < options.size(); i++)
      {
        QuestionMultipleOption option = (QuestionMultipleOption)options.get(i);
        String label = option.getOptionText();
        DrilldownBean bean = new DrilldownBean();
        bean.setQuestionId(question.getQuestionId());
        bean.setTargetType(2);
        // Options are numbered from zero, unlike rating points: the third option gets position1 =
        // 2.
        bean.setPosition1(i);
        addDrilldownReport(question, qno, bean, label);
      }
    }

    private String buildReportName(int qno, String label)
    {
      // The name is basePath, then table separators, then localizedTitle directly followed by the
      // question number, then the label. The limit of 100 applies to the whole string, not to the
      // label alone.
      StringBuffer reportName = new StringBuffer(basePath);
      reportName.append(StringCrypt.StringTable.get(369123));
      reportName.append(StringCrypt.StringTable.get(363441));
      reportName.append(StringCrypt.StringTable.get(369123));
      reportName.append(localizedTitle);
      reportName.append(qno);
      reportName.append(StringCrypt.StringTable.get(343201));
      reportName.append(StringCrypt.StringTable.get(369123));
      reportName.append(label);
      return Utilities.truncate(reportName.toString(), 100);
    }

    private boolean addDrilldownReport(Question question, int qno, DrilldownBean bean, String label)
    {
      // id stays 0 in the error log when the failure happens before a report is obtained.
      long id = 0;
      try
      {
        // The survey is reloaded for every drilldown rather than passed in from run.
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        String reportName = buildReportName(qno, label);

        // This description is the text appended below to both the report's all-questions text and
        // its pool question text.
        String questionText = DrilldownFactory.describeDrilldown(survey, Utilities.getMessage(StringCrypt.StringTable.get(488871), locale), locale, bean);

        // A null report means getOrCreateReport has already logged its failure, so nothing is
        // added.
        ReportContext report = getOrCreateReport(reportName);
        if(report == null)
          return false;

        id = report.getReportId();
        String allQuestionsText = report.getAllQuestionsText();
        // A report with no accumulated text starts from an empty string so that concat has a
        // receiver.
        if(allQuestionsText == null)
          allQuestionsText = "";

        report.setAllQuestionsText(allQuestionsText.concat(StringCrypt.StringTable.get(363437) + questionText));
        String allQuestions = report.getPool().getQuestionText() + StringCrypt.StringTable.get(363437) + questionText;
        report.getPool().setQuestionText(allQuestions);
        ReportNode node = DrilldownFactory.createFilterNode(bean);
        node.setLabel(Utilities.truncate(qno + StringCrypt.StringTable.get(343201) + StringCrypt.StringTable.get(369123) + label, 100));
        // The steps run in order: save the filter, activate the report, write it for the survey.
        // An exception at any step is logged and returns false, and the earlier steps stay in
        // effect.
        report.saveFilter(node);
        ReportManager.activateReport(user, report);
        ReportFilter.getInstance().writeReport(report, survey);
      }
      catch(Exception e)
      {
        log.error(StringCrypt.StringTable.get(488898) + id + StringCrypt.StringTable.get(88641) + surveyId);
        return false;
      }
      return true;
    }

    private ReportContext getOrCreateReport(String reportName)
    {
      ReportContext report;
      try
      {
        // A positive reportId loads that report and copies it under the new name. Otherwise a
        // fresh context is built and published. Either way, each drilldown gets its own report
        // object.
        if (reportId > 0)
        {
          report = ReportManager.getReport(user, reportId, 0);
          report = ReportManager.copyReport(user, report, reportName);
        }
        else
        {
          report = createDrilldownContext(reportName, title);
          ReportManager.publishReport(user, report);
        }
      }
      catch(Exception e)
      {
        log.error(StringCrypt.StringTable.get(488803) + reportId + StringCrypt.StringTable.get(88641) + surveyId);
        return null;
      }
      return report;
    }

    private ReportContext createDrilldownContext(String reportName, String title)
    {
      HashMap defaultChartAttributes;
      ReportContext report;

      // A null or empty map makes createUserDefaultAttributes fall back to the factory attributes.
      defaultChartAttributes = user.getUserInfo().getDefaultChartAttributes();

      report = new ReportContext();

      // setElementId receives the value that setStackTrace stores just above, so these two calls
      // must stay in this order.
      report.setStackTrace(reportName);
      report.setStateLabel(title);
      report.setNextId(surveyId);
      report.setElementId(report.getStackTrace());
      report.setAllQuestionsId(user.getUserId());
      report.setConfigId(Clock.now());

      ReportElement element = new ReportElement();
      element.createUserDefaultAttributes(defaultChartAttributes);
      element.setName(Utilities.getMessageForLanguage(StringCrypt.StringTable.get(375157), user.getUserInfo().getLanguage()));
      // The single element covers every question and turns on the summary and horizontal bar chart
      // report types.
      element.setAllQuestions(true);
      element.setReportType(ReportElement.REPORTTYPE_SUMMARY, true);
      element.setReportType(ReportElement.REPORTTYPE_BARCHART_HORIZONTAL, true);
      report.addElement(element);
      report.setReportType(true);
      return report;
    }
  }
}
