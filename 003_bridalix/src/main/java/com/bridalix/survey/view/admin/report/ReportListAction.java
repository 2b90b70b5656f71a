/*
 * Serves a survey's report list page and the copy, rename, delete and auto-create steps reached
 * from it, with one handler method per action. Every handler checks edition and plugin feature
 * access first, then survey or report permissions, and on the first failure returns the no-access
 * page. View handlers fill a ReportListForm, then call populateSuperForm with a screen code that
 * sets the menu, crumbs and page header. Write handlers validate input, change reports through
 * ReportManager and redirect back to viewReportList, so reloading the browser repeats the list
 * view rather than the change.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportGenerator;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionReport;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.TableRowBean;
import com.bridalix.survey.view.util.Util;

import java.util.BitSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 *
 * Action class for basic report management
 *
 */
public class ReportListAction extends AdminViewDispatchAction
{
  /**
   * These strings equal the handler method names copyReport and renameReport. They are stored as
   * the form's action so that a redisplayed copy or rename page names the method that processes
   * it.
   */
  private static final String COPY_REPORT_ACTION = "copyReport";
  private static final String RENAME_REPORT_ACTION = "renameReport";

  /**
   * These are the forward names handed to prepareForward: one for the list, one for each input
   * screen.
   */
  private static final String REPORT_LIST_FORWARD = "reportList";
  private static final String REPORT_COPY_FORWARD = "reportCopy";
  private static final String REPORT_RENAME_FORWARD = "reportRename";
  private static final String AUTO_REPORTS_FORWARD = "autoReports";

  /**
   * These screen codes are passed to populateSuperForm. The list page uses -1, which has no
   * constant. Any other value sets only the context, menu and crumbs, with no page header.
   */
  private static final int COPY_SCREEN = 1;
  private static final int RENAME_SCREEN = 2;
  private static final int AUTO_REPORTS_SCREEN = 3;

  protected static final String POLL_REPORT_LIST_MENU = "pollReportList";
  protected static final String SURVEY_REPORT_LIST_MENU = "surveyReportList";

  /**
   * A request that names no action shows the report list.
   */
  public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                   HttpServletResponse response)
  {
    return viewReportList(mapping, form, request, response);
  }

  public ActionForward viewReportList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response)
  {
    ActionMessages messages = new ActionMessages();
    ReportListForm reportListForm = (ReportListForm)form;

    User2 user = ActionUtil.getUser(request);
    // The survey id comes from the request parameter and is 0 when missing. The access check below
    // then decides what happens with that id.
    long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
    String surveyName = ResourceNameManager.getResourceName(3, surveyId);


    // The feature check comes before the survey permission check, so a user without the feature is
    // logged for that reason and never reaches the survey lookup.
    if (!AccessControl.hasPluginFeatureAccess(user, 14))
    {
      log.info(getLogStartText(user) + "does not have feature access to view reports");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    if (!hasSurveyAccess(user, surveyId, 1))
    {
      log.info(getLogStartText(user) + "does not have permission to view list of " +
               "reports for survey '" + surveyName + "' (id " + surveyId  + ").");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    log.info(getLogStartText(user) + "is viewing list of reports for survey ' " + surveyName + "' (id " + surveyId + ").");

    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    // The survey id must be on the form before populateSuperForm runs, because that method reads
    // it from the form, not the request.
    reportListForm.setSurveyId(surveyId);

    // populateReportTable sets the resource name that populateSuperForm then shows in the page
    // header, so these two calls must stay in this order.
    populateReportTable(reportListForm, messages, user, survey);
    populateSuperForm(mapping, reportListForm, request, response, -1);
    // The messages passed here hold at most the invalid-reports warning added by
    // populateReportTable.
    return prepareForward(mapping, request, REPORT_LIST_FORWARD, messages, null);
  }

  public ActionForward viewCopyReport(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response)
  {
    User2 user = ActionUtil.getUser(request);
    ReportListForm reportListForm = (ReportListForm)form;
    // The report id comes from the form, while the survey id is taken from the stored report. The
    // copy screen is therefore always built for the report's own survey.
    long reportId = reportListForm.getReportId();

    if (!SystemGlobals.hasEdition(1))
      return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);

    if (!AccessControl.hasPluginFeatureAccess(user, 12))
    {
      log.info(getLogStartText(user) + "does not have feature access to copy report");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    Report report = ReportManager.getReport(user, reportId, 0);
    String name = report.getName();
    long surveyId = report.getSurveyId();
    String surveyName = ResourceNameManager.getResourceName(3, surveyId);

    // Access is granted in one of two ways: survey level 6 together with report level 1, or else
    // survey level 0 alone. For example, a user failing the report check still passes if
    // hasSurveyAccess(user, surveyId, 0) is true.
    boolean access = false;
    access = hasSurveyAccess(user, surveyId, 6)
             && hasReportAccess(user, reportId, surveyId, 1);

    if (!access)
      access = hasSurveyAccess(user, surveyId, 0);

    if (!access)
    {
      log.info(getLogStartText(user) + "does not have permission to copy report '" + name + "' (id " + reportId + "), " +
               "survey '" + surveyName + "' (id " + surveyId + ").");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    String userLanguage = ActionUtil.getUserLanguage(request);

    reportListForm.setAction(COPY_REPORT_ACTION);
    reportListForm.setReportId(report.getReportId());
    reportListForm.setSurveyId(surveyId);
    // The suggested name is the localized "global.copyOf" text, a space, then the current name.
    // For example, if that text is "Copy of" and the name is "Sales", the suggestion is "Copy of
    // Sales".
    reportListForm.setNewReportName(Utilities.getMessage("global.copyOf", userLanguage) + " " + report.getName());
    reportListForm.setConfirmExit(true);
    reportListForm.setReportName(report.getName());
    // The resource name feeds the page header set in populateSuperForm.
    reportListForm.setResourceName(report.getName());

    log.info(getLogStartText(user) + "is viewing copy screen for report '" + report.getName() + "' " +
             "(id " + report.getReportId() + "), survey '" + surveyName + "' (id " + surveyId + ").");

    populateSuperForm(mapping, reportListForm, request, response, COPY_SCREEN);
    return prepareForward(mapping, request, REPORT_COPY_FORWARD);
  }

  public ActionForward viewRenameReport(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response)
  {
    User2 user = ActionUtil.getUser(request);
    ReportListForm reportListForm = (ReportListForm)form;
    long reportId = reportListForm.getReportId();

    Report report = ReportManager.getReport(user, reportId, 0);
    String name = report.getName();
    long surveyId = report.getSurveyId();


    if (!AccessControl.hasPluginFeatureAccess(user, 11))
    {
      log.info(getLogStartText(user) + "does not have feature access to edit reports");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    // Renaming needs only report access level 2 on top of the feature check; unlike copying, there
    // is no edition check.
    if (!hasReportAccess(user, reportId, surveyId, 2))
    {
      log.info(getLogStartText(user) + "does not have permission to rename report '" + name + "' " +
        "(report id: " + reportId + ", survey id " + surveyId + ").");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    reportListForm.setAction(RENAME_REPORT_ACTION);
    // The new-name field starts with the current name, so submitting it unchanged keeps the name.
    reportListForm.setNewReportName(name);
    reportListForm.setSurveyId(surveyId);
    reportListForm.setResourceName(report.getName());
    reportListForm.setConfirmExit(true);

    populateSuperForm(mapping, reportListForm, request, response, RENAME_SCREEN);
    log.info(getLogStartText(user) + "is viewing rename screen for report '" + name + "' " +
             "(report id: " + reportId + ", survey id " + surveyId + ").");
    return prepareForward(mapping, request, REPORT_RENAME_FORWARD);
  }

  public ActionForward viewAutoCreateReports(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                             HttpServletResponse response)
  {
    User2 user = ActionUtil.getUser(request);
    ReportListForm reportListForm = (ReportListForm)form;

    if (!SystemGlobals.hasEdition(1))
      return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);

    boolean hasCreateFeature = AccessControl.hasPluginFeatureAccess(user, 13);
    boolean hasQuestionFeature = AccessControl.hasPluginFeatureAccess(user, 9);
    // Both feature checks must pass; lacking either one leads to the no-access page.
    if (!hasCreateFeature || !hasQuestionFeature)
    {
      log.info(getLogStartText(user) + "does not have feature access to create reports");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    long surveyId = reportListForm.getSurveyId();
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    // The survey name becomes the resource name before populateSuperForm runs, because that method
    // uses it for the header.
    reportListForm.setResourceName(survey.getSurveyName());

    populateSuperForm(mapping, reportListForm, request, response, AUTO_REPORTS_SCREEN);
    // This fills the question table and the base-report choices that the auto-create page
    // displays.
    populateSelectQuestions(user, reportListForm, survey);
    log.info(getLogStartText(user) + "goes to 'auto create reports'-screen, " +
             "survey '" + reportListForm.getResourceName() +  "' (id " + surveyId + ").");

    return prepareForward(mapping, request, AUTO_REPORTS_FORWARD);
  }

  public ActionForward copyReport(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                  HttpServletResponse response)
  {
    User2 user = ActionUtil.getUser(request);
    ReportListForm reportListForm = (ReportListForm)form;

    // All edition, feature and access checks from viewCopyReport are repeated here, because the
    // submit is a separate request that can arrive without the view step.
    if (!SystemGlobals.hasEdition(1))
      return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);

    if (!AccessControl.hasPluginFeatureAccess(user, 12))
    {
      log.info(getLogStartText(user) + "does not have feature access to copy report");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    long reportId = reportListForm.getReportId();
    Report report = ReportManager.getReport(user, reportId, 0);
    String name = report.getName();
    long surveyId = report.getSurveyId();
    String surveyName = ResourceNameManager.getResourceName(3, surveyId);

    boolean access = false;
    access = hasSurveyAccess(user, surveyId, 6)
             && hasReportAccess(user, reportId, surveyId, 1);

    if (!access)
      access = hasSurveyAccess(user, surveyId, 0);

    if (!access)
    {
      log.info(getLogStartText(user) + "does not have permission to copy report '" + name + "' (id " + reportId + "), " +
               "survey '" + surveyName + "' (id " + surveyId + ").");

      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    String name1 = report.getName();
    String newReportName = reportListForm.getNewReportName();
    // Only the submitted new name is validated. The source report is the one loaded from the
    // store, not built from form data.
    ActionMessages messages = validateReportName(reportListForm);

    if (fieldErrorsExist(messages))
    {
      // The action is set back to copy, so the redisplayed page with its field errors submits to
      // copyReport again.
      reportListForm.setAction(COPY_REPORT_ACTION);
      populateSuperForm(mapping, reportListForm, request, response, COPY_SCREEN);

      return prepareForward(mapping, request, REPORT_COPY_FORWARD, null, messages);
    }

    // The copy takes the stored report and the submitted name, so the submitted name must already
    // have passed validateReportName.
    ReportManager.copyReport(user, report, newReportName);

    log.info(getLogStartText(user) + "has copied the report '" + name1 + "' (id " + reportId + "), " +
             "survey '" + surveyName + "' (id " + surveyId + ").");

    // Redirecting after the change means a browser reload shows the list instead of creating
    // another copy.
    return redirectToReportList(mapping, request, surveyId);
  }

  public ActionForward renameReport(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response)
  {
    User2 user = ActionUtil.getUser(request);
    ReportListForm reportListForm = (ReportListForm)form;

    if (!AccessControl.hasPluginFeatureAccess(user, 11))
    {
      log.info(getLogStartText(user) + "does not have feature access to edit reports");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    long reportId = reportListForm.getReportId();
    // The survey id here comes from the submitted form and is used for the permission check, the
    // log and the redirect.
    long surveyId = reportListForm.getSurveyId();
    Report report = ReportManager.getReport(user, reportId, 0);
    String name = report.getName();

    if (!hasReportAccess(user, reportId, surveyId, 2))
    {
      log.info(getLogStartText(user) + "does not have permission to rename report '" + name + "' " +
               "(report id " + reportId + ", survey id " + surveyId + ").");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    ActionMessages messages = validateReportName(reportListForm);

    if (fieldErrorsExist(messages))
    {
      // On field errors the rename screen is shown again with the messages, and no update is made.
      populateSuperForm(mapping, (AdminActionForm)form, request, response, RENAME_SCREEN);
      return prepareForward(mapping, request, REPORT_RENAME_FORWARD, null, messages);
    }

    String newReportName = reportListForm.getNewReportName();
    // Only the name changes. The rest of the report is written back exactly as loaded.
    report.setName(newReportName);
    ReportManager.updateReport(user, report);

    log.info(getLogStartText(user) + "has renamed report '" + name + "' to '" + newReportName + "' (id " + reportId + "), " +
             "survey id " + surveyId + ".");

    return redirectToReportList(mapping, request, surveyId);
  }

  public ActionForward autoCreateReports(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                         HttpServletResponse response)
  {
    User2 user = ActionUtil.getUser(request);
    ReportListForm reportListForm = (ReportListForm)form;

    if (!SystemGlobals.hasEdition(1))
      return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);

    boolean hasCreateFeature = AccessControl.hasPluginFeatureAccess(user, 13);
    boolean hasQuestionFeature = AccessControl.hasPluginFeatureAccess(user, 9);
    if (!hasCreateFeature || !hasQuestionFeature)
    {
      log.info(getLogStartText(user) + "does not have feature access to create reports");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    long surveyId = reportListForm.getSurveyId();
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

    // A survey without questions gets an info message and the page is shown again, so no
    // generation starts.
    if (survey.getQuestionCount() == 0)
    {
      ActionMessages messages = new ActionMessages();
      addUserInfoMessage(messages, "survey.noQuestions");
      populateSelectQuestions(user, reportListForm, survey);
      populateSuperForm(mapping, reportListForm, request, response, AUTO_REPORTS_SCREEN);
      return prepareForward(mapping, request, AUTO_REPORTS_FORWARD, messages, null);
    }

    int[] selectedQuestionNos = reportListForm.getSelectedQuestionNos();
    // A null array and an empty array are handled the same way: when no question numbers were
    // submitted, the page is redisplayed with a hint message.
    if (selectedQuestionNos == null || selectedQuestionNos.length == 0)
    {
      ActionMessages messages = new ActionMessages();
      addUserInfoMessage(messages, "report.autoReports.create");
      populateSelectQuestions(user, reportListForm, survey);
      populateSuperForm(mapping, reportListForm, request, response, AUTO_REPORTS_SCREEN);
      return prepareForward(mapping, request, AUTO_REPORTS_FORWARD, messages, null);
    }

    // The prefix and base report id are passed on exactly as submitted; this handler does not
    // check them.
    ReportGenerator reportGenerator = new ReportGenerator(user,
                                                          surveyId,
                                                          reportListForm.getAutoReportPrefix(),
                                                          reportListForm.getBaseReportId(),
                                                          selectedQuestionNos);
    reportGenerator.startGeneration();

    log.info(getLogStartText(user) + "has auto created reports for survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
    // After generation starts, the user is redirected to the list of this survey with the
    // "report.autoReports.confirm" message. For example, surveyId 7 builds the parameters
    // action=viewReportList and surveyId=7.
    return prepareConfirmSavedRedirect(mapping, request,
                                       Util.createUrl(mapping, "reportList_do",
                                                      new String[][] {{"action", "viewReportList"},
                                                                      {"surveyId", surveyId + ""}}),
                                       "report.autoReports.confirm");
  }


  public ActionForward deleteReport(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response)
  {
    ReportListForm reportListForm = (ReportListForm)form;
    User2 user = ActionUtil.getUser(request);
    // The ids come from request parameters rather than the form, and default to 0 when absent.
    long reportId = Util.getRequestLongValue(request, "reportId", 0L);
    long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
    // The names are looked up before the checks so that log lines carry them, including for
    // refused requests.
    String reportName = ResourceNameManager.getResourceName(4, reportId);
    String surveyName = ResourceNameManager.getResourceName(3, surveyId);

    if (!AccessControl.hasPluginFeatureAccess(user, 10))
    {
      log.info(getLogStartText(user) + "does not have feature access to delete reports");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    if (!hasReportAccess(user, reportId, surveyId, 0))
    {
      log.info(getLogStartText(user) + "does not have permission to create report for this survey '" + surveyName + "' (id " + surveyId + ").");
      return prepareNoAccessPage(mapping, request, response, reportListForm);
    }

    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

    // Cannot delete the poll-specific report
    if (survey.isPoll() && survey.getPollReportId() == reportId)
    {
      ActionMessages messages = new ActionMessages();
      addUserWarningMessage(messages, "poll.error.deleteReport");
      // saveMessages stores the warning in the request. The list is then rendered in this same
      // request rather than redirected, so the warning reaches the page.
      saveMessages(request, messages);
      return viewReportList(mapping, form, request, response);
    }

    ReportManager.deleteReport(user, reportId);
    // The deleted id is also removed from the recent items, using the same first argument, 4, as
    // the name lookup above.
    removeRecentItem(request, 4, reportId);
    log.info(getLogStartText(user) + "has deleted report '" + reportName + "' (id " + reportId + "), survey '" + surveyName + "' (id " + surveyId + ").");

    return redirectToReportList(mapping, request, surveyId);
  }

  /**
   * Redirects to the list action for one survey, with action=viewReportList and the given survey
   * id as parameters.
   */
  private ActionForward redirectToReportList(ActionMapping mapping, HttpServletRequest request, long surveyId)
  {
    return prepareRedirect(mapping, request, "reportList_do",
                           new String[][] {{"action", "viewReportList"}, {"surveyId", surveyId + ""}});
  }

  @Override
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
                                   HttpServletResponse response, int screen)
  {
    User2 user = ActionUtil.getUser(request);
    ReportListForm reportListForm = (ReportListForm)form;
    // The survey id is read from the form, so every caller must set it first. The survey is then
    // loaded again to choose between the poll and survey menu.
    long surveyId = reportListForm.getSurveyId();
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    setContextGuideSurvey(mapping, form, request, surveyId);
    String[][] menuParams = {{"surveyId", surveyId + ""}};
    setActionMenu(mapping, form, request,
                  survey.isPoll() ? POLL_REPORT_LIST_MENU : SURVEY_REPORT_LIST_MENU,
                  menuParams);

    // Crumbs are set for every screen code, including unknown ones.
    setCrumbs(mapping, form, request, surveyId, 2, 8);

    switch (screen)
    {
      case -1:
        // Only the list page adds plugin menu items, namely those registered under the
        // IPageActionReport interface name.
        addPluginMenuItems(request, response, form, IPageActionReport.class.getName());
        setPageAttributes(form, "images/big/reports_48_48.png", "reportList.title", reportListForm.getResourceName());
        break;
      case COPY_SCREEN:
        setPageAttributes(form, "images/big/report_copy_48_48.png", "report.copyReport", reportListForm.getResourceName());
        break;
      case RENAME_SCREEN:
        setPageAttributes(form, "images/big/report_edit_48_48.png", "report.rename", reportListForm.getResourceName());
        break;
      case AUTO_REPORTS_SCREEN:
        setPageAttributes(form, "images/big/auto_reports_48_48.png", "report.autoReports.title", reportListForm.getResourceName());
        break;
      // An unknown screen code leaves the page header unset.
      default:
        break;

    }
  }

  private void populateReportTable(ReportListForm form, ActionMessages messages, User2 user, SurveyProxy survey)
  {
    // The survey name becomes the resource name that the list page header shows.
    form.setResourceName(survey.getSurveyName());
    TableBean table = TableListGenerator.getReportList(user, survey);
    form.setReportTable(table);

    // A single warning is added when any row of the generated table is flagged, no matter how many
    // rows are flagged.
    if (hasInvalidRows(table))
      addMessage(messages, "userWarnings", "reportList.invalidReportsExist", "");
  }

  private ActionMessages validateReportName(ReportListForm form)
  {
    ActionMessages messages = new ActionMessages();
    String newReportName = form.getNewReportName();

    // The two checks run independently, so one name can collect two errors on the same field. A
    // valid name returns an empty set, which fieldErrorsExist treats as no errors.
    if (Utilities.isNullOrEmpty(newReportName))
      addFieldError(messages, "report.error.nameRequired", ReportListForm.FIELD_ELEMENT_NEW_NAME);

    if (Util.containsHtmlCharacters(newReportName))
      addFieldError(messages, "report.error.nameContainsHTMLCharacters", ReportListForm.FIELD_ELEMENT_NEW_NAME);

    return messages;
  }

  /**
   * Marks table rows for questions of unsupported question types as invalid.
   *
   * @param survey The selected survey
   * @param table Table with the survey question
   */
  private void markInvalidRows(SurveyProxy survey, TableBean table)
  {
    for (int i = 0; i < table.size(); i++)
    {
      TableRowBean row = (TableRowBean)table.get(i);
      // Parameter 4 of a row is read as a question number. Text that cannot be parsed becomes 0.
      int questionNo = Utilities.parseIntOrDefault(row.getParameter4(), 0);

      // Out-of-range numbers are skipped and never flagged. For example, with 10 questions, "12",
      // "0" and "abc" are all skipped, while "3" is checked.
      if (questionNo <= 0 || questionNo > survey.getQuestionCount())
        continue;

      int questionType = survey.getQuestionAt(questionNo).getQuestionType();
      // Only question types 1, 5 and 3 count as supported. A row for any other type gets its row
      // switch set, and this loop never clears a switch once set.
      boolean supported = (questionType == 1 ||
                           questionType == 5 ||
                           questionType == 3);
      if (!supported)
        row.setRowSwitch(true);
    }
  }

  private boolean hasInvalidRows(TableBean table)
  {
    // The loop stops at the first flagged row. An empty table returns false.
    for (int i = 0; i < table.size(); i++)
    {
      if (((TableRowBean)table.get(i)).getRowSwitch())
        return true;
    }

    return false;
  }

  /**
   * Populates the content for the combobox of available reports and the question
   * table for question level reports in the form
   */
  private void populateSelectQuestions(User2 user, ReportListForm form, SurveyProxy survey)
  {
    // A new empty BitSet is passed on every call, so no earlier selection state is carried into
    // the table.
    TableBean table = TableListGenerator.buildQuestionRows(survey, new BitSet(), false, true, form.getUserLanguage());
    markInvalidRows(survey, table);
    form.setSelectQuestions(table);
    // The base-report choices list every report that ReportManager returns for this survey,
    // converted into option beans for the combobox.
    form.setReportBeans(Util.toOptionBeans(ReportManager.getReportList(user, survey)));
  }
}
