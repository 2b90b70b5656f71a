/*
 * Struts dispatch action that fills a SystemStatusForm with live counts and forwards to the status
 * view. Requests with no method parameter fall through unspecified into viewSystemStatus. That
 * method first checks the request's user with isAllowed and sends refused users to the tertiary
 * forward before any statistics are gathered. Allowed requests are logged, then populateStatistics
 * fills the counts from UserManager, ReportRepository and QuotaManager. populateSuperForm then
 * sets page actions, breadcrumbs, a recent item and the page header on the same form object before
 * the final forward.
 */
package com.bridalix.survey.view.admin.setup;

import Strings.StringTable;

import com.bridalix.survey.business.ReportRepository;
import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminBaseAction;
import com.bridalix.survey.view.admin.AdminRequestHelper;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class SystemStatusAction extends AdminBaseAction {

  /**
  * define logging
  *
  */
  protected static Logger log =
    Logger.getLogger(StringTable.decode(538771));
  
  private static final String VIEW_SYSTEM_STATUS = "viewSystemStatus";
  /**
   * Passed as the ACTION argument to populateSuperForm from viewSystemStatus.
   */
  protected final static int VIEW_CONTENT_ACTION = -1;

  private static final String SETUP_BASIC = "setupBasic";
  
  public SystemStatusAction() {
    super();
  }
  
  
  /*
   * The unspecified method is the default action that will be dispatched
   * if no method parameter is specified.
   */
  public ActionForward unspecified(ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response)
    throws Exception {
    // Delegating keeps the default dispatch and the named method on one path, so the permission
    // check in viewSystemStatus also guards the default.
    return viewSystemStatus(mapping, form, request, response);
  }
  
  
  /*
   * System status action handler.
   * (1) Determine allowed to view page
   * (2) If not allowed view, return tertiary page
   * (3) Otherwise log the action
   * (4) Populate statistics
   * (5) Populate AdminActionForm parts
   * (6) Return normal page
   */
  public ActionForward viewSystemStatus(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
    throws Exception {
    // The form is cast here to SystemStatusForm and later to AdminActionForm, so the mapping must
    // supply a form that is both, or a ClassCastException ends the request.
    SystemStatusForm systemStatusForm = (SystemStatusForm)form;

    // Allowed view?
    User user = AdminRequestHelper.getUser(request);
    // The check runs before any logging or data gathering, so a refused user triggers no
    // statistics queries.
    if (!isAllowed(user)) {
      return forwardTertiary(mapping, request, response, systemStatusForm);
    }

    // The guard skips building the log string when info logging is off.
    if (log.isInfoEnabled()) {
      log.info(describeSurvey(user)
          + StringTable.decode(538971));
    }

    // Populate payload
    populateStatistics(systemStatusForm, request);
    // Populate auxiliary form data
    populateSuperForm(mapping, (AdminActionForm)form, request,
        response, VIEW_CONTENT_ACTION);

    // Reached only after both populate steps have written into the form.
    return forwardTo(mapping, request, StringTable.decode(539003));
  }
 
  /*
   * Populate statistics variables
   */
  private void populateStatistics(final SystemStatusForm systemStatusForm,
                                  final HttpServletRequest request)
    throws Exception {
    // The user is read from the request again; their language setting picks the locale of the
    // shared message below.
    String language = AdminRequestHelper.getUser(request)
        .getSettings().getLanguage();
    // List stats
    systemStatusForm.setOnlineUserCount(UserManager.getOnlineUsers().size());
    // One localized message is computed once and reused for running surveys and all seven totals,
    // so those fields always show the same text.
    String substitute = Utilities.getMessage(
        StringTable.decode(538956),
        new Locale(language));
    systemStatusForm.setRunningSurveys(substitute);
    
    // Only the size of the ongoing respondent collection is stored.
    systemStatusForm.setOngoingRespondents(ReportRepository.getOngoingRespondents()
      .size());
    int startedLastHour =
        QuotaManager.getRespondentsStartedLastHour();
    int completedLastHour =
        QuotaManager.getRespondentsCompletedLastHour();
    systemStatusForm.setRespondentsStartedLastHour(startedLastHour);
    systemStatusForm.setRespondentsCompletedLastHour(completedLastHour);
    // Per-minute rates are integer divisions of the hourly counts and truncate: 150 started in the
    // last hour gives 150 / 60 = 2, and any count under 60 gives 0.
    systemStatusForm.setRespondentsStartedPerMinute(startedLastHour / 60);
    systemStatusForm.setRespondentsCompletedPerMinute(completedLastHour / 60);
    // Totals
    systemStatusForm.setTotalSurveyCount(substitute);
    systemStatusForm.setTotalRespondentCount(substitute);
    systemStatusForm.setTotalUserCount(substitute);
    systemStatusForm.setTotalFolderCount(substitute);
    systemStatusForm.setTotalReportPortalCount(substitute);
    systemStatusForm.setTotalPanelistCount(substitute);
    systemStatusForm.setTotalInvitationCount(substitute);
  }
  
  
  /*
   * (non-Javadoc)
   * @see com.bridalix.survey.view.
   *          com.bridalix.survey.view.admin.AdminBaseAction#populateSuperForm
   * (
   *  org.apache.struts.action.ActionMapping,
   *  com.bridalix.survey.view.admin.AdminActionForm,
   *  javax.servlet.http.HttpServletRequest,
   *  javax.servlet.http.HttpServletResponse, int)
   */
  @Override
  protected void populateSuperForm(final ActionMapping mapping,
                                  final AdminActionForm form,
                                  final HttpServletRequest request,
                                  final HttpServletResponse response,
                                  final int ACTION)
    throws Exception {
    // The command from the request is formatted into the recent item's marker below.
    String cmd = AdminRequestHelper.getCommand(request);
    
    // Page actions are set with the flag true before the crumbs and recent item; a second call to
    // setPageActions follows later with a different key.
    setPageActionsWithFlag(mapping,
          form, request, StringTable.decode(475365),
          null, true);

    // Set crumbs
    setCrumbsForClass(mapping, form, request, 0L, 4);
    
    // Add recent item
    String[][] urlparams = {
        {StringTable.decode(167193),
          StringTable.decode(484781)}
    };
    // The marker text is built by substituting cmd into a formatted message.
    String marker = Utilities.formatMessage(StringTable.decode(484755),
                                cmd);
    addRecentItem(mapping, request, StringTable.decode(538831),
        marker, StringTable.decode(484772),
        urlparams);
    
    setPageActions(mapping,
              form, request,
              StringTable.decode(538873),
              null);
    
    String contentheader = StringTable.decode(538884);
    
    // The header is set last, after all page actions, from the decoded header key and a second
    // decoded string.
    setPageHeader(form, contentheader,
                     StringTable.decode(538919),
                     null);
  }
}
