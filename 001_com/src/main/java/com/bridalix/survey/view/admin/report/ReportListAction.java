/*
 * Runs the admin screens for one survey's reports: listing them, showing and submitting the copy,
 * rename and auto-create forms, and deleting a report. Each handler gets the current user and then
 * checks, in order, the license level, feature access and rights on the survey or report. A failed
 * license check goes to forwardAlternate; a failed access check is logged and goes to
 * forwardTertiary. View handlers fill ReportListForm and call populateSuperForm with a mode, which
 * reloads the survey from the form's surveyId, so that id must be set first. Submit handlers
 * validate, call ReportManager and then return to the list for the same survey.
 */
package com.bridalix.survey.view.admin.report;

import app.report.ReportJob;
import app.report.ReportManager;
import app.report.SurveyDocument;

import strings.StringTable;

import data.DataModelException;

import errors.ViewException;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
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

public class ReportListAction extends AdminDispatchAction {
    private static final String COPY_REPORT_FORWARD = "copyReport";
    private static final String RENAME_REPORT_FORWARD = "renameReport";

    private static final String REPORT_LIST_FORWARD = "reportList";
    private static final String REPORT_COPY_FORWARD = "reportCopy";
    private static final String REPORT_RENAME_FORWARD = "reportRename";
    private static final String AUTO_REPORTS_FORWARD = "autoReports";

    /**
     * Mode values that populateSuperForm switches on to choose the page header; the plain list
     * view passes -1 instead of a named constant.
     */
    private static final int MODE_COPY = 1;
    private static final int MODE_RENAME = 2;
    private static final int MODE_AUTO = 3;

    protected static final String POLL_REPORT_LIST_MENU = "pollReportList";
    protected static final String SURVEY_REPORT_LIST_MENU = "surveyReportList";


    /**
     * Shows the report list when the request names no specific handler, so that is the default
     * screen.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        return viewReportList(mapping, form, request, response);
    }

    /**
     * Reads the survey id from a request parameter rather than from the form, so deleteReport can
     * call this for the same request and get the same survey. Feature 14 is checked first and
     * survey rights second, and each failure is logged before leaving.
     */
    public ActionForward viewReportList(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ActionMessages messages = new ActionMessages();
        ReportListForm reportListForm = (ReportListForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        long surveyId = Util.getRequestLongValue(request, StringTable.get(-23318), 0);
        // Looked up before the checks so that both the denial log and the success log can name the
        // survey.
        String surveyName = LookupCache.lookup(3, surveyId);

        if (!AccessControl.hasFeatureAccess(user, 14)) {
            logger.info(buildUserLabel(user) + StringTable.get(471148));
            return forwardTertiary(mapping, request, response, reportListForm);
        }
        if (!canManageObject(user, surveyId, 1)) {
            logger.info(buildUserLabel(user) + StringTable.get(471193) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
            return forwardTertiary(mapping, request, response, reportListForm);
        }
        
        logger.info(buildUserLabel(user) +  StringTable.get(471255) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));

        // populate the table of report summaries
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        // Must come before populateSuperForm, which reads the survey id back from the form to
        // reload the survey and build the navigation.
        reportListForm.setSurveyId(surveyId);
        // May add a notice to messages, which is why messages is passed in the first message slot
        // of forwardWithMessages below.
        populateReportTable(reportListForm, messages, user, survey);
        populateSuperForm(mapping, reportListForm, request, response, -1);

        return forwardWithMessages(mapping, request, StringTable.get(471296), messages, null);
    }

    /**
     * Prepares the copy form. The survey is taken from the opened report, not from the request, so
     * the rights checks apply to the survey the report really belongs to.
     */
    public ActionForward viewCopyReport(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ReportListForm reportListForm = (ReportListForm) form;
        long reportId = reportListForm.getReportId();

        if (!SystemGlobals.hasLicenseLevel(1)) {
            return forwardAlternate(mapping, request, response, (AdminActionForm) form);
        }

        if (!AccessControl.hasFeatureAccess(user, 12)) {
            logger.info(buildUserLabel(user) + StringTable.get(470850));
            return forwardTertiary(mapping, request, response, reportListForm);
        }

        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        String reportName = report.getHeader();
        long surveyId = report.getDefinitionId();
        String surveyName = LookupCache.lookup(3, surveyId);
        // Access is granted either through survey rights with code 6 together with report
        // permission 1, or through survey rights with code 0 alone. For example, a user who fails
        // the report permission still passes if canManageObject(user, surveyId, 0) is true.
        boolean canManageOwn = canManageObject(user, surveyId, 6)
                && checkPermission(user, reportId, surveyId, 1);
        if (!canManageOwn && !canManageObject(user, surveyId, 0)) {
            logger.info(buildUserLabel(user) + StringTable.get(470894) + reportName + StringTable.get(402707) + reportId +
                    StringTable.get(359170) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
            return forwardTertiary(mapping, request, response, reportListForm);
        }

        String userLanguage = AdminViewUtils.getUserLanguage(request);
        reportListForm.setAction(StringTable.get(471101));
        reportListForm.setReportId(report.getId());
        reportListForm.setSurveyId(surveyId);
        // The default new name is the translated string, a separator string and the current header
        // joined together, so the copy never starts with the same name as the source.
        reportListForm.setNewReportName(Utilities.translate(StringTable.get(463850), userLanguage) + StringTable.get(1594) + report.getHeader());
        reportListForm.setConfirmExit(true);
        reportListForm.setReportName(report.getHeader());
        reportListForm.setResourceName(report.getHeader());
        logger.info(buildUserLabel(user) + StringTable.get(471112) + report.getHeader() + StringTable.get(402707) + report.getId() + StringTable.get(359170) +
                surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
        // The fields above, resourceName in particular, are set before this call because the page
        // header is built from resourceName.
        populateSuperForm(mapping, reportListForm, request, response, MODE_COPY);

        return forwardTo(mapping, request, StringTable.get(470953));
    }

    /**
     * Prepares the rename form. The survey id comes from the opened report and is stored in the
     * form, and renameReport later reads it back from there.
     */
    public ActionForward viewRenameReport(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ReportListForm reportListForm = (ReportListForm) form;
        long reportId = reportListForm.getReportId();
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        String reportName = report.getHeader();
        long surveyId = report.getDefinitionId();

        if (!AccessControl.hasFeatureAccess(user, 11)) {
            logger.info(buildUserLabel(user) + StringTable.get(467743));
            return forwardTertiary(mapping, request, response, reportListForm);
        }
        // Rename needs report permission code 2 on top of feature 11; there is no survey-wide
        // alternative as there is for copying.
        if (!checkPermission(user, reportId, surveyId, 2)) {
            logger.info(buildUserLabel(user) + StringTable.get(470738) + reportName + StringTable.get(471035) + reportId + StringTable.get(470796) + surveyId + StringTable.get(387539));
            return forwardTertiary(mapping, request, response, reportListForm);
        }

        reportListForm.setAction(StringTable.get(471050));
        reportListForm.setNewReportName(reportName);
        reportListForm.setSurveyId(surveyId);
        reportListForm.setResourceName(report.getHeader());
        reportListForm.setConfirmExit(true);
        populateSuperForm(mapping, reportListForm, request, response, MODE_RENAME);

        logger.info(buildUserLabel(user) + StringTable.get(471063) + reportName + StringTable.get(471035) + reportId + StringTable.get(470796) + surveyId + StringTable.get(387539));
        return forwardTo(mapping, request, StringTable.get(470809));
    }

    /**
     * Prepares the form for creating reports automatically. Both feature 13 and feature 9 are
     * needed, and the survey id must already be in the posted form because it is not taken from a
     * request parameter here.
     */
    public ActionForward viewAutoCreateReports(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ReportListForm reportListForm = (ReportListForm) form;

        if (!SystemGlobals.hasLicenseLevel(1)) {
            return forwardAlternate(mapping, request, response, (AdminActionForm) form);
        }

        boolean canCreate = AccessControl.hasFeatureAccess(user, 13);
        boolean canGenerate = AccessControl.hasFeatureAccess(user, 9);

        if (!(canCreate && canGenerate)) {
            logger.info(buildUserLabel(user) + StringTable.get(470265));
            return forwardTertiary(mapping, request, response, reportListForm);
        }

        long surveyId = reportListForm.getSurveyId();
        if (!canManageObject(user, surveyId, 1)) {
            String surveyName = LookupCache.lookup(3, surveyId);
            logger.info(buildUserLabel(user) + StringTable.get(471193) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
            return forwardTertiary(mapping, request, response, reportListForm);
        }
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        // Set before populateSuperForm because the header it builds uses resourceName.
        reportListForm.setResourceName(survey.getSessionOwner());
        populateSuperForm(mapping, reportListForm, request, response, MODE_AUTO);
        // Fills the question selection table and the list of existing reports that the form
        // offers.
        populateReportOptions(user, reportListForm, survey);

        logger.info(buildUserLabel(user) + StringTable.get(470988) + reportListForm.getResourceName() +
                StringTable.get(402707) + surveyId + StringTable.get(387539));
        return forwardTo(mapping, request, StringTable.get(470312));
    }

    /**
     * Repeats every check made by viewCopyReport, because a copy can be submitted without going
     * through the view step. On a validation failure it shows the copy form again with the errors;
     * otherwise it copies and returns to the list.
     */
    public ActionForward copyReport(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ReportListForm reportListForm = (ReportListForm) form;

        if (!SystemGlobals.hasLicenseLevel(1)) {
            return forwardAlternate(mapping, request, response, (AdminActionForm) form);
        }

        if (!AccessControl.hasFeatureAccess(user, 12)) {
            logger.info(buildUserLabel(user) + StringTable.get(470850));
            return forwardTertiary(mapping, request, response, reportListForm);
        }

        long reportId = reportListForm.getReportId();
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        String reportName = report.getHeader();
        long surveyId = report.getDefinitionId();
        String surveyName = LookupCache.lookup(3, surveyId);
        boolean canManageOwn = canManageObject(user, surveyId, 6)
                && checkPermission(user, reportId, surveyId, 1);
        if (!canManageOwn && !canManageObject(user, surveyId, 0)) {
            logger.info(buildUserLabel(user) + StringTable.get(470894) + reportName + StringTable.get(402707) + reportId +
                    StringTable.get(359170) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
            return forwardTertiary(mapping, request, response, reportListForm);
        }
        String originalName = report.getHeader();
        String newReportName = reportListForm.getNewReportName();

        ActionMessages messages = validateReportName(reportListForm);
        if (hasAnyMessages(messages)) {
            // The action field is reset before the form is shown again, so a second submit reaches
            // the same handler.
            reportListForm.setAction(StringTable.get(470936));
            populateSuperForm(mapping, reportListForm, request, response, MODE_COPY);
            // Errors go in the second message slot, while informational notices use the first.
            return forwardWithMessages(mapping, request, StringTable.get(470953), null, messages);
        }

        // The source document is passed as opened, and the copy gets the name from the form, which
        // has already been validated.
        ReportManager.copyReport(user, report, newReportName);

        logger.info(buildUserLabel(user) + StringTable.get(470964) + originalName + StringTable.get(387533) + reportId + StringTable.get(359170) + surveyName +
                StringTable.get(402707) + surveyId + StringTable.get(387539));
        return forwardToReportList(mapping, request, surveyId);
    }

    /**
     * Applies a rename. Unlike the copy path, the survey id comes from the posted form, which
     * viewRenameReport filled from the report.
     */
    public ActionForward renameReport(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ReportListForm reportListForm = (ReportListForm) form;
        
        if (!AccessControl.hasFeatureAccess(user, 11)) {
            logger.info(buildUserLabel(user) + StringTable.get(467743));
            return forwardTertiary(mapping, request, response, reportListForm);
        }

        long reportId = reportListForm.getReportId();
        long surveyId = reportListForm.getSurveyId();
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        String reportName = report.getHeader();

        if (!checkPermission(user, reportId, surveyId, 2)) {
            logger.info(buildUserLabel(user) + StringTable.get(470738) + reportName + StringTable.get(470782) + reportId + StringTable.get(470796) + surveyId +
                    StringTable.get(387539));
            return forwardTertiary(mapping, request, response, reportListForm);
        }

        ActionMessages messages = validateReportName(reportListForm);
        if (hasAnyMessages(messages)) {
            // Shows the rename form again with its header; the action field is left as it was
            // posted.
            populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_RENAME);
            return forwardWithMessages(mapping, request, StringTable.get(470809), null, messages);
        }

        String newReportName = reportListForm.getNewReportName();
        // The header is changed on the opened document and then handed to
        // ReportManager.activateReport; no separate save call is made here.
        report.setHeader(newReportName);
        ReportManager.activateReport(user, report);
        logger.info(buildUserLabel(user) + StringTable.get(470822) + reportName + StringTable.get(470843) + newReportName +
                StringTable.get(402707) + reportId + StringTable.get(468470) + surveyId + StringTable.get(340613));
        return forwardToReportList(mapping, request, surveyId);
    }

    /**
     * Starts a background job that creates reports. The survey must have sessions, at least one
     * question must be selected and the prefix must not contain HTML characters. Each failed check
     * rebuilds the question table and the report choices and shows the auto-create form again,
     * because the posted form does not carry these tables.
     */
    public ActionForward autoCreateReports(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ReportListForm reportListForm = (ReportListForm) form;

        if (!SystemGlobals.hasLicenseLevel(1)) {
            return forwardAlternate(mapping, request, response, (AdminActionForm) form);
        }

        boolean canCreate = AccessControl.hasFeatureAccess(user, 13);
        boolean canGenerate = AccessControl.hasFeatureAccess(user, 9);
        if (!(canCreate && canGenerate)) {
            logger.info(buildUserLabel(user) + StringTable.get(470265));
            return forwardTertiary(mapping, request, response, reportListForm);
        }

        long surveyId = reportListForm.getSurveyId();
        if (!canManageObject(user, surveyId, 1)) {
            String surveyName = LookupCache.lookup(3, surveyId);
            logger.info(buildUserLabel(user) + StringTable.get(471193) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
            return forwardTertiary(mapping, request, response, reportListForm);
        }
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // A survey with a session count of 0 gets a notice, and no job is started.
        if (survey.getSessionCount() == 0) {
            ActionMessages messages = new ActionMessages();
            addPlainMessage(messages, StringTable.get(444148));
            populateReportOptions(user, reportListForm, survey);
            populateSuperForm(mapping, reportListForm, request, response, MODE_AUTO);
            return forwardWithMessages(mapping, request, StringTable.get(470312), messages, null);
        }

        int[] selectedQuestionNos = reportListForm.getSelectedQuestionNos();
        // Covers both an absent and an empty selection, so ReportJob always gets at least one
        // question number.
        if (selectedQuestionNos == null || selectedQuestionNos.length == 0) {
            ActionMessages messages = new ActionMessages();
            addPlainMessage(messages, StringTable.get(470324));
            populateReportOptions(user, reportListForm, survey);
            populateSuperForm(mapping, reportListForm, request, response, MODE_AUTO);
            return forwardWithMessages(mapping, request, StringTable.get(470312), messages, null);
        }

        if (Util.containsHtmlCharacters(reportListForm.getAutoReportPrefix())) {
            ActionMessages messages = new ActionMessages();
            addReversedMessage(messages, StringTable.get(469840), StringTable.get(469826));
            populateReportOptions(user, reportListForm, survey);
            populateSuperForm(mapping, reportListForm, request, response, MODE_AUTO);
            return forwardWithMessages(mapping, request, StringTable.get(470312), null, messages);
        }

        // The job receives the prefix, the chosen base report id and the selected question
        // numbers, and startReport is called right after it is built.
        ReportJob job = new ReportJob(user, surveyId, reportListForm.getAutoReportPrefix(),
                reportListForm.getBaseReportId(), selectedQuestionNos);
        job.startReport();

        logger.info(buildUserLabel(user) + StringTable.get(470350) + survey.getSessionOwner() + StringTable.get(402707) + surveyId + StringTable.get(387539));

        String[][] params = {
                { StringTable.get(256486), StringTable.get(406476) },
                { StringTable.get(-23318), surveyId + "" },
        };
        // Sends the same list URL as forwardToReportList, with one extra string for
        // createRedirectWithTwoParams.
        return createRedirectWithTwoParams(mapping, request, Util.createUrl(mapping, StringTable.get(406462), params), StringTable.get(470388));
    }

    /**
     * Both ids are read from request parameters and default to 0. Feature 10 is checked first and
     * report permission code 0 second.
     */
    public ActionForward deleteReport(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ReportListForm reportListForm = (ReportListForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        long reportId = Util.getRequestLongValue(request, StringTable.get(407268), 0);
        long surveyId = Util.getRequestLongValue(request, StringTable.get(-23318), 0);
        String reportName = LookupCache.lookup(4, reportId);
        String surveyName = LookupCache.lookup(3, surveyId);

        if (!AccessControl.hasFeatureAccess(user, 10)) {
            logger.info(buildUserLabel(user) + StringTable.get(470113));
            return forwardTertiary(mapping, request, response, reportListForm);
        }
        if (!checkPermission(user, reportId, surveyId, 0)) {
            logger.info(buildUserLabel(user) + StringTable.get(470160) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
            return forwardTertiary(mapping, request, response, reportListForm);
        }

        Survey survey = SurveyManager.getSurvey(user, surveyId);
        // If the survey is dirty and its session row equals this report id, the report is not
        // deleted; a warning is saved on the request and the list is shown again in the same
        // request. For example, with a dirty survey and getSessionRow() returning 42, deleting
        // report 42 only shows the warning.
        if (survey.isDirty() && survey.getSessionRow() == reportId) {
            ActionMessages messages = new ActionMessages();
            addWarningMessage(messages, StringTable.get(470220));
            saveMessages(request, messages);
            return viewReportList(mapping, form, request, response);
        }

        ReportManager.deleteReport(user, reportId);
        // Removes the menu history entry under type 4 and this report id, so it no longer points
        // at the deleted report.
        removeMenuHistory(request, 4, reportId);
        logger.info(buildUserLabel(user) + StringTable.get(470244) + reportName + StringTable.get(402707) + reportId + StringTable.get(359170) + surveyName +
                StringTable.get(402707) + surveyId + StringTable.get(387539));

        return forwardToReportList(mapping, request, surveyId);
    }

    /**
     * Builds a redirect to the list for one survey from two parameter pairs; the second pair
     * carries the survey id so the list reloads that survey.
     */
    private ActionForward forwardToReportList(ActionMapping mapping, HttpServletRequest request,
            long surveyId) {
        String[][] params = {
                {StringTable.get(256486), StringTable.get(406476)},
                {StringTable.get(-23318), surveyId + ""},
        };
        return createRedirect(mapping, request, StringTable.get(406462), params);
    }

    /**
     * Fills the shared parts of every page from the survey id in the form: navigation, the page
     * actions (chosen by whether the survey is dirty) and breadcrumbs. The mode then chooses the
     * page header, which always shows resourceName. A mode outside -1 to 3 sets no header.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
            HttpServletRequest request, HttpServletResponse response, int mode) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ReportListForm reportListForm = (ReportListForm) form;
        long surveyId = reportListForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        loadObjectNavigation(mapping, form, request, surveyId);
        String[][] surveyParams = {{StringTable.get(-23318), surveyId + ""}};
        loadPageActions(mapping, form, request, 
                (survey.isDirty() ? StringTable.get(469911) : StringTable.get(469926)),
                surveyParams);
        loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 8);

        switch (mode) {
            case -1:
                setPageHeader(form, StringTable.get(469943), StringTable.get(469972), reportListForm.getResourceName());
                break;
            case MODE_COPY:
                setPageHeader(form, StringTable.get(469989), StringTable.get(470022), reportListForm.getResourceName());
                break;
            case MODE_RENAME:
                setPageHeader(form, StringTable.get(429123), StringTable.get(470040), reportListForm.getResourceName());
                break;
            case MODE_AUTO:
                setPageHeader(form, StringTable.get(470054), StringTable.get(470088), reportListForm.getResourceName());
                break;
        }
    }

    /**
     * Sets the page's resource name, builds the report table and attaches it to the form. A notice
     * is added when at least one row in the table is marked with its row switch.
     */
    private void populateReportTable(ReportListForm reportListForm, ActionMessages messages, User user, Survey survey) throws ViewException {
        reportListForm.setResourceName(survey.getSessionOwner());
        
        TableBean table = AdminTableBuilder.buildReportRowsTable(user, survey);
        reportListForm.setReportTable(table);

        if (hasRowSwitch(table)) {
            addKeyedMessage(messages, StringTable.get(386758), StringTable.get(469880), (Object) "");
        }
    }

    /**
     * Runs both checks independently and returns an empty collection when the name is acceptable;
     * callers use hasAnyMessages to decide whether to show the form again.
     */
    private ActionMessages validateReportName(ReportListForm reportListForm) {
        ActionMessages messages = new ActionMessages();
        String newReportName = reportListForm.getNewReportName();

        if (Utilities.isNullOrEmpty(newReportName)) {
            addReversedMessage(messages, StringTable.get(469800), StringTable.get(469826));
        }
        if (Util.containsHtmlCharacters(newReportName)) {
            addReversedMessage(messages, StringTable.get(469840), StringTable.get(469826));
        }

        return messages;
    }

    /**
     * Marks option rows whose question type is not 1, 5 or 3. Row parameter 4 is read as a
     * question number, and a value that is not a number becomes 0. Rows with 0 or with a number
     * above the session count are skipped, so getQuestion never receives an out-of-range number.
     * For example, with 5 sessions, row number 3 of type 2 is marked and row number 7 is ignored.
     */
    private void markSwitchRows(Survey survey, TableBean table) throws DataModelException {
        for (int i = 0; i < table.size(); i++) {
            TableRowBean row = (TableRowBean) table.get(i);
            int qno = Utilities.parseIntOrDefault(row.getParameter4(), 0);
            
            if (qno > 0 && qno <= survey.getSessionCount()) {
                int qtype = survey.getQuestion(qno).getType();
                boolean canSwitch = (qtype == 1 || qtype == 5 || qtype == 3);
                
                if (!canSwitch) {
                    row.setRowSwitch(true);
                }
            }
        }
    }

    /**
     * Returns at the first marked row; an empty table gives false.
     */
    private boolean hasRowSwitch(TableBean table) {
        for (int i = 0; i < table.size(); i++) {
            if (((TableRowBean) table.get(i)).getRowSwitch()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the question option table with an empty BitSet and the user's language, marks it
     * before storing it in the form, and then lists the survey's reports as option beans for the
     * base report choice.
     */
    private void populateReportOptions(User user, ReportListForm reportListForm, Survey survey) throws DataModelException, SurveyException {
        TableBean optionTable = AdminTableBuilder.buildOptionRowsTable(survey, new BitSet(), 
                false, true, reportListForm.getUserLanguage()); 
        markSwitchRows(survey, optionTable);
        reportListForm.setSelectQuestions(optionTable);

        reportListForm.setReportBeans(Util.toOptionBeans(ReportManager.listReports(user, survey)));
    }
}
