/*
 * Struts dispatch action for editing the wording of a survey report: the general texts, the
 * general labels, the statistic labels, and each question's custom response-value labels and
 * numeric interval bounds. execute checks the edition, the feature access, the report permission
 * and the survey lock, fills the form with ids and names, and then hands off to the inherited
 * dispatch, which runs one of the view or save handlers below. View handlers copy report or
 * question data into ReportTextsForm and call populateSuperForm with a page id. Save handlers copy
 * the form or raw request parameters back into the report and store them through ReportManager.
 * Per-question settings live in a ReportAttributes entry cached on the report under the question
 * id, keyed inside by matrix cursors or tag strings, so the parameter names built for display must
 * match the names read on save.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.bean.ResponseValueLabelBean;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.ReportTexts;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.ReportAttributes;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.TableRowBean;
import com.bridalix.survey.view.util.Util;
import com.bridalix.util.TypedList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Edits the general texts, labels and response value labels of a report.
 */
public class ReportTextsAction extends AdminViewDispatchAction {

    /**
     * Page keys. They are passed to copyFormToReport and copyReportToForm to choose which group of
     * fields moves, and to prepareForward as forward names. REPORT_TEXTS_AND_LABELS instead names
     * the action menu set in populateSuperForm.
     */
    private final static String REPORT_TEXTS = "reportTexts";
    private final static String REPORT_LABELS = "reportLabels";
    private final static String RESPONSE_VALUE_LABELS = "responseValueLabels";
    private final static String RESPONSE_VALUE_LABELS_CONTINUE = "responseValueLabelsContinue";
    private final static String STATISTIC_LABELS = "statisticLabels";
    private final static String REPORT_TEXTS_AND_LABELS = "reportTextsAndLabels";

    /**
     * Page ids that populateSuperForm switches on to pick the page title. RESPONSE_PAGE and
     * CONTINUE_PAGE share one title. Any other value, such as the -1 passed after a refresh, sets
     * no page attributes.
     */
    private final static int TEXTS_PAGE = 1;
    private final static int LABELS_PAGE = 2;
    private final static int RESPONSE_PAGE = 3;
    private final static int STATISTIC_PAGE = 4;
    private final static int CONTINUE_PAGE = 5;

    /**
     * Where an interval field sits. buildIntervalOptions uses it to decide which numeric type code
     * means whole numbers, and the add*Error methods use it to pick the message key family.
     */
    private final static int INTERVAL_QUESTION_TYPE = 0;
    private final static int INTERVAL_IN_TEXT = 1;
    private final static int INTERVAL_MATRIX_CELL = 2;

    /**
     * Gatekeeper for every request to this action. Each failed check returns its own page before
     * any handler runs. In order: edition, plugin feature access, then the report is loaded, then
     * report permission, then the survey lock. Only after all of these pass are the ids and names
     * copied into the form, so every handler can read getReportId and getSurveyId from the form
     * instead of from the request.
     */
    @Override
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);

        // Installations without edition 1 get the limited-edition page, even before the user's
        // feature access is looked up.
        if (!SystemGlobals.hasEdition(1)) {
            return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm) form);
        }

        if (!AccessControl.hasPluginFeatureAccess(user, 11)) {
            log.info(getLogStartText(user) + "does not have feature access to edit reports");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);
        }

        // The reportId request parameter wins. The value already bound to the form is used only
        // when the request carries none, which lets redirects that add reportId to the URL switch
        // reports.
        long reportId = Util.getRequestLongValue(request, "reportId", reportTextsForm.getReportId());
        Report report = ReportManager.getReport(user, reportId, 0);
        long surveyId = report.getSurveyId();

        String surveyName = ResourceNameManager.getResourceName(3, surveyId);
        String reportName = ResourceNameManager.getResourceName(4, reportId);

        // Access level 2 is required to modify the report. Refused users are logged with both the
        // report and survey names and ids.
        if (!hasReportAccess(user, reportId, surveyId, 2)) {
            log.info(getLogStartText(user) + "does not have permission to modify report, report '" + reportName + "' (id " + reportId + "), survey '" + surveyName + "' (id " + surveyId + ").");
            return prepareNoAccessPage(mapping, request, response, reportTextsForm);
        }

        // A survey locked for this user blocks every handler, including the read-only views, so no
        // one edits texts while another user holds the lock.
        if (ActionUtil.isLockedForUser(user, SurveyManager2.getSurvey(user, surveyId))) {
            log.info(getLogStartText(user) + "tried to access report texts, but survey is locked by another user, report '" + reportName + "' (id " + reportId + "), survey '" + surveyName + "' (id " + surveyId + ").");
            return prepareSurveyLockedPage(mapping, request, response, reportTextsForm);
        }

        // A report without a style sheet gets an empty English ReportTexts. The copy and populate
        // methods below call getters and setters on getStyleSheet() without checking it for null.
        if (report.getStyleSheet() == null) {
            report.setStyleSheet(new ReportTexts(new Locale("en")));
        }

        reportTextsForm.setReportId(reportId);
        reportTextsForm.setResourceName(reportName);
        reportTextsForm.setSurveyId(surveyId);
        reportTextsForm.setSurveyName(surveyName);
        // This overwrites the resource name set two lines above, so the form ends up showing
        // report.getName() rather than the name from ResourceNameManager.
        reportTextsForm.setResourceName(report.getName());

        // Every check has passed and the form is filled, so the inherited dispatch now picks the
        // handler method named by the request.
        ActionForward forward = super.execute(mapping, form, request, response);

        return forward;
    }

    /**
     * Runs when the request names no handler method, as in Struts DispatchAction. It falls back to
     * the general texts view, so a bare link to this action opens that screen.
     */
    public ActionForward unspecified(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        return viewEditGeneralReportTexts(mapping, form, request, response);
    }

    /**
     * Shows the general labels screen. The report is reloaded by the id that execute stored in the
     * form, its style sheet labels are copied into the form with REPORT_LABELS, and the page is
     * forwarded under the same key.
     */
    public ActionForward viewEditGeneralReportLabels(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);
        long reportId = reportTextsForm.getReportId();
        log.info(getLogStartText(user) + "goes to 'general report lables'-screen, report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");

        Report report = ReportManager.getReport(user, reportId, 0);
        // Marks the page so that leaving it asks for confirmation. All edit views set this; the
        // refreshed texts view leaves the flag as it is.
        reportTextsForm.setConfirmExit(true);
        copyReportToForm(user, reportTextsForm, report, REPORT_LABELS);
        populateSuperForm(mapping, reportTextsForm, request, response, LABELS_PAGE);
        return prepareForward(mapping, request, REPORT_LABELS);
    }

    /**
     * Shows the general texts screen. It copies the heading, header, footer and the long report
     * sections into the form, together with the reusable header and footer banks, through
     * copyReportToForm with REPORT_TEXTS.
     */
    public ActionForward viewEditGeneralReportTexts(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);
        long reportId = reportTextsForm.getReportId();
        log.info(getLogStartText(user) + "goes to 'general report texts'-screen, report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");

        Report report = ReportManager.getReport(user, reportId, 0);
        reportTextsForm.setConfirmExit(true);
        copyReportToForm(user, reportTextsForm, report, REPORT_TEXTS);
        populateSuperForm(mapping, reportTextsForm, request, response, TEXTS_PAGE);
        return prepareForward(mapping, request, REPORT_TEXTS);
    }

    /**
     * Redisplays the texts screen after the user picks a reusable header or footer. Nothing is
     * reloaded from the report, so text the user has typed but not saved stays in the form.
     */
    public ActionForward viewReportTextsRefreshed(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        User2 user = ActionUtil.getUser(request);
        ReportTextsForm reportTextsForm = (ReportTextsForm) form;

        // A positive id means a header was chosen from the bank. Its text is appended after any
        // existing header on a new line, for example "Welcome" plus "Thanks" gives
        // "Welcome\nThanks". With no header yet, the bank text becomes the header.
        if (0 < reportTextsForm.getHeaderId()) {
            ItemDescriptor header = ResourceManager.getInstance().getHeader(user, reportTextsForm.getHeaderId());
            if (reportTextsForm.getHeader() != null) {
                reportTextsForm.setHeader(reportTextsForm.getHeader() + "\n" + header.getText());
            } else {
                reportTextsForm.setHeader(header.getText());
            }
        }
        // The same append rule as for the header, applied to the footer and the footer bank.
        if (0 < reportTextsForm.getFooterId()) {
            ItemDescriptor footer = ResourceManager.getInstance().getFooter(user, reportTextsForm.getFooterId());
            if (reportTextsForm.getFooter() != null) {
                reportTextsForm.setFooter(reportTextsForm.getFooter() + "\n" + footer.getText());
            } else {
                reportTextsForm.setFooter(footer.getText());
            }
        }

        log.info(getLogStartText(user) + "goes to 'general report texts'-screen (refreshed), report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");

        reportTextsForm.setHeaderBank(ResourceManager.getInstance().getHeaderList(user, 1));
        reportTextsForm.setFooterBank(ResourceManager.getInstance().getFooterList(user, 1));
        // The selections are reset to 0 so that a later refresh does not append the same bank text
        // a second time.
        reportTextsForm.setHeaderId(0);
        reportTextsForm.setFooterId(0);
        // -1 matches no page case, so context, crumbs and the action menu are set but no page
        // title attributes are.
        populateSuperForm(mapping, reportTextsForm, request, response, -1);
        return prepareForward(mapping, request, REPORT_TEXTS);
    }

    /**
     * First step of the response-value labels flow. It only builds the selectable list of the
     * survey's questions. Nothing is read from the report here; labels are loaded per question in
     * viewContinueEditResponseValueLabels.
     */
    public ActionForward viewEditResponseValueLabels(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);
        long reportId = reportTextsForm.getReportId();
        log.info(getLogStartText(user) + "goes to 'report response value labels'-screen, report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");
        setContinueSelectQuestions(mapping, reportTextsForm, SurveyManager2.getSurvey(user, reportTextsForm.getSurveyId()), reportId);
        populateSuperForm(mapping, reportTextsForm, request, response, RESPONSE_PAGE);
        return prepareForward(mapping, request, RESPONSE_VALUE_LABELS);
    }

    /**
     * Shows the label and interval editor for one question, chosen by the questionNo request
     * parameter, which defaults to 0. The labels come from the report's cached attributes for that
     * question, or stay empty when none are cached yet.
     */
    public ActionForward viewContinueEditResponseValueLabels(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);
        long reportId = reportTextsForm.getReportId();
        int questionNo = Util.getRequestIntValue(request, "questionNo", 0);
        log.info(getLogStartText(user) + "goes to 'report response value labels'-screen (continue), report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");
        SurveyProxy survey = SurveyManager2.getSurvey(user, reportTextsForm.getSurveyId());
        Question question = survey.getQuestionAt(questionNo);
        populateQuestionLabels(reportTextsForm, survey, ReportManager.getReport(user, reportId, 0), question);

        // Number, id and total are kept in the form because saveResponseValueLabels reads the
        // question back by number and uses the id as the cache key, and the page uses the total
        // for stepping between questions.
        reportTextsForm.setQuestionNo(questionNo);
        reportTextsForm.setQuestionId(question.getQuestionId());
        reportTextsForm.setConfirmExit(true);
        reportTextsForm.setQuestionNoTotal(survey.getQuestionCount());
        populateSuperForm(mapping, reportTextsForm, request, response, CONTINUE_PAGE);
        return prepareForward(mapping, request, RESPONSE_VALUE_LABELS_CONTINUE);
    }

    /**
     * Shows the statistic labels screen by copying the frequency, interval and summary-statistic
     * labels from the style sheet into the form with STATISTIC_LABELS.
     */
    public ActionForward viewEditStatisticLabels(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);

        long reportId = reportTextsForm.getReportId();
        log.info(getLogStartText(user) + "goes to 'report statistic labels'-screen, report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");

        Report report = ReportManager.getReport(user, reportId, 0);
        reportTextsForm.setConfirmExit(true);
        copyReportToForm(user, reportTextsForm, report, STATISTIC_LABELS);
        populateSuperForm(mapping, reportTextsForm, request, response, STATISTIC_PAGE);
        return prepareForward(mapping, request, STATISTIC_LABELS);
    }

    /**
     * Saves the general texts. The form is copied into the report and its style sheet, then
     * ReportManager.updateReport stores it, then any header or footer the user named is added to
     * the reusable bank. The confirmation then redirects to the report view with the report id.
     */
    public ActionForward saveGeneralReportTexts(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);

        long reportId = reportTextsForm.getReportId();
        Report report = ReportManager.getReport(user, reportId, 0);
        copyFormToReport(reportTextsForm, report, REPORT_TEXTS);
        ReportManager.updateReport(user, report);
        saveReusableTexts(user, reportTextsForm);
        log.info(getLogStartText(user) + "has saved 'general report texts'-screen, report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");
        return prepareConfirmSavedRedirect(mapping, request,
                Util.createUrl(mapping, "report_do", new String[][]{{"action", "viewReport"}, {"reportId", reportId + ""}}));
    }

    /**
     * Saves the general labels through the same copy, update and reusable-text steps as the texts
     * save. The confirmation redirects to the general texts edit view rather than to the report
     * view.
     */
    public ActionForward saveGeneralReportLabels(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);

        long reportId = reportTextsForm.getReportId();
        Report report = ReportManager.getReport(user, reportId, 0);
        copyFormToReport(reportTextsForm, report, REPORT_LABELS);
        ReportManager.updateReport(user, report);
        saveReusableTexts(user, reportTextsForm);
        log.info(getLogStartText(user) + "has saved 'general report lables'-screen, report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");
        return prepareConfirmSavedRedirect(mapping, request,
                Util.createUrl(mapping, "reportTexts_do", new String[][]{{"action", "viewEditGeneralReportTexts"}, {"reportId", reportId + ""}}));
    }

    /**
     * Saves one question's custom labels and intervals. The raw request is validated first. On
     * field errors the continue page is rebuilt from the submitted values and nothing is saved.
     * Otherwise the values are written into the question's cached ReportAttributes and the handler
     * either moves to a neighbouring question or confirms and returns to the question list.
     */
    public ActionForward saveResponseValueLabels(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
        ActionMessages errors;
        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);

        long reportId = reportTextsForm.getReportId();
        long questionId = reportTextsForm.getQuestionId();
        int questionNo = reportTextsForm.getQuestionNo();
        Question question = SurveyManager2.getSurvey(user, reportTextsForm.getSurveyId()).getQuestionAt(questionNo);
        Report report = ReportManager.getReport(user, reportId, 0);
        // The cached entry is keyed by question id. A question with no entry yet gets a new empty
        // one put on the report, so saveResponseLabels always has an object to write into.
        ReportAttributes reportAttributes = report.getCachedEntry(questionId);
        if (reportAttributes == null) {
            reportAttributes = new ReportAttributes();
            report.putCachedEntry(questionId, reportAttributes);
        }
        // Validation reads the request parameters directly, not the form, because the interval
        // fields are named dynamically per field and per matrix cell.
        errors = validateIntervals(request, reportTextsForm, question);

        if (fieldErrorsExist(errors)) {
            // useRequest=true and null attributes make the populate methods echo the submitted
            // strings, including the invalid ones, so the user can correct them in place.
            populateQuestionTypeLabels(request, reportTextsForm, question, null, report.getStyleSheet(), true);
            populateInTextLabels(request, reportTextsForm, question, null, report.getStyleSheet(), true);
            if (question.getQuestionType() == Question.QUESTION_MATRIX) {
                populateMatrixLabels(request, reportTextsForm, question, report.getStyleSheet(), null, true);
            }
            // The form's action is set to the continue view, so the redisplayed page carries that
            // handler name rather than the save one.
            reportTextsForm.setAction("viewContinueEditResponseValueLabels");
            populateSuperForm(mapping, reportTextsForm, request, response, CONTINUE_PAGE);
            return prepareForward(mapping, request, RESPONSE_VALUE_LABELS_CONTINUE, null, errors);
        }

        saveResponseLabels(request, reportTextsForm, user, question, reportAttributes);
        // Unlike the other save handlers, this one does not call ReportManager.updateReport. It
        // calls updateReportTextsForLanguage with the question id after the attributes have been
        // filled.
        ReportManager.updateReportTextsForLanguage(user, report, questionId);

        // Navigation target. goToNext adds 1 and goToLast subtracts 1; when both flags are set,
        // goToLast wins because it is checked second. From question 3 with goToNext the target is
        // 4 and the user is redirected there. From question 1 with goToLast the target is 0, which
        // fails the test below, so the user gets the confirmation redirect to the question list
        // instead.
        int nextQuestionNo = -1;

        if (reportTextsForm.getGoToNext()) {
            nextQuestionNo = reportTextsForm.getQuestionNo() + 1;
        }
        if (reportTextsForm.getGoToLast()) {
            nextQuestionNo = reportTextsForm.getQuestionNo() - 1;
        }

        if (nextQuestionNo > 0) {
            return prepareRedirect(mapping, request, "reportTexts_do", new String[][]{{"action", "viewContinueEditResponseValueLabels"}, {"reportId", reportId + ""}, {"questionNo", nextQuestionNo + ""}});
        }

        log.info(getLogStartText(user) + "has saved 'report response value labels'-screen, report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");
        return prepareConfirmSavedRedirect(mapping, request,
                Util.createUrl(mapping, "reportTexts_do", new String[][]{{"action", "viewEditResponseValueLabels"}, {"reportId", reportId + ""}}));
    }

    /**
     * Saves the statistic labels into the style sheet and updates the report. Unlike the texts and
     * labels saves, no reusable header or footer is stored. The confirmation redirects to the
     * general texts view.
     */
    public ActionForward saveStatisticLabels(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        User2 user = ActionUtil.getUser(request);

        long reportId = reportTextsForm.getReportId();
        Report report = ReportManager.getReport(user, reportId, 0);
        copyFormToReport(reportTextsForm, report, STATISTIC_LABELS);
        ReportManager.updateReport(user, report);
        log.info(getLogStartText(user) + "has saved 'report statistic lables'-screen, report '" + reportTextsForm.getReportName() + "'(id " + reportTextsForm.getReportId() + "), survey '" + reportTextsForm.getSurveyId() + "' (id " + reportTextsForm.getSurveyId() + ").");
        return prepareConfirmSavedRedirect(mapping, request,
                Util.createUrl(mapping, "reportTexts_do", new String[][]{{"action", "viewEditGeneralReportTexts"}, {"reportId", reportId + ""}}));
    }

    /**
     * Fills the shared admin page frame: the survey context guide, breadcrumbs for the report, and
     * the texts-and-labels action menu with survey and report ids as parameters. The title key
     * then depends on the page id, and every page uses the same icon and shows the form's resource
     * name.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int page) {
        ReportTextsForm reportTextsForm = (ReportTextsForm) form;
        long surveyId = reportTextsForm.getSurveyId();
        long reportId = reportTextsForm.getReportId();

        setContextGuideSurvey(mapping, form, request, surveyId);
        setCrumbs(mapping, form, request, reportId, 8);
        setActionMenu(mapping, form, request, REPORT_TEXTS_AND_LABELS, new String[][]{{"surveyId", surveyId + ""}, {"reportId", reportId + ""}});

        switch (page) {
            case TEXTS_PAGE:
                setPageAttributes(form, "images/big/report_edit_48_48.png", "report.text.generalTexts", reportTextsForm.getResourceName());
                break;
            case LABELS_PAGE:
                setPageAttributes(form, "images/big/report_edit_48_48.png", "report.text.generalLabels", reportTextsForm.getResourceName());
                break;
            case CONTINUE_PAGE:
            case RESPONSE_PAGE:
                setPageAttributes(form, "images/big/report_edit_48_48.png", "report.text.responseValueCustomizedLabels", reportTextsForm.getResourceName());
                break;
            case STATISTIC_PAGE:
                setPageAttributes(form, "images/big/report_edit_48_48.png", "report.text.statisticLabels", reportTextsForm.getResourceName());
                break;
        }
    }

    /**
     * Adds the current header and footer to the user's reusable bank. Each one is added only when
     * both a reusable name and non-empty text are present, so an empty name or empty text skips it
     * without an error. ItemDescriptor type 1 is used for the header and 2 for the footer,
     * matching the list arguments used when the banks are loaded.
     */
    private void saveReusableTexts(User2 user, ReportTextsForm reportTextsForm) {
        if (!Utilities.isNullOrEmpty(reportTextsForm.getReusableHeaderName()) && !Utilities.isNullOrEmpty(reportTextsForm.getHeader())) {
            ItemDescriptor itemDesc = new ItemDescriptor(1);
            itemDesc.setName(reportTextsForm.getReusableHeaderName());
            itemDesc.setText(reportTextsForm.getHeader());
            ResourceManager.getInstance().createHeaderFooter(user, itemDesc);
            log.info(getLogStartText(user) + " has added header " + reportTextsForm.getReusableHeaderName() + " to reusable resources");
        }
        if (!Utilities.isNullOrEmpty(reportTextsForm.getReusableFooterName()) && !Utilities.isNullOrEmpty(reportTextsForm.getFooter())) {
            ItemDescriptor itemDesc = new ItemDescriptor(2);
            itemDesc.setName(reportTextsForm.getReusableFooterName());
            itemDesc.setText(reportTextsForm.getFooter());
            ResourceManager.getInstance().createHeaderFooter(user, itemDesc);
            log.info(getLogStartText(user) + " has added footer " + reportTextsForm.getReusableFooterName() + " to reusable resources");
        }
    }

    /**
     * Default label for an in-text tag field, chosen by its type code. Codes 4 and 5 share the
     * numeric label. Any other code returns null, which populateInTextLabels stores as the bean's
     * default label.
     */
    private String getDefaultLabel(ReportTexts styleSheet, int type) {
        switch (type) {
            case 1:
                return styleSheet.getDropdownItems();
            case 2:
                return styleSheet.getCheckboxItems();
            case 3:
                return styleSheet.getTextListTitle();
            case 4:
                return styleSheet.getNumericItems();
            case 5:
                return styleSheet.getNumericItems();
        }
        return null;
    }

    /**
     * Default label for the question as a whole. Matrix questions and unlisted types return null,
     * and populateQuestionTypeLabels then skips setting both the default and the custom
     * question-type label.
     */
    private static String getQuestionTypeDefaultLabel(ReportTexts styleSheet, int type) {
        switch (type) {
            case Question.QUESTION_RATING:
                return styleSheet.getRatingItems();
            case Question.QUESTION_NUMERIC:
                return styleSheet.getNumericItems();
            case Question.QUESTION_MULTIPLE:
                return styleSheet.getMultipleItems();
            case Question.QUESTION_MATRIX:
                return null;
            case Question.QUESTION_DROPDOWN:
                return styleSheet.getDropdownItems();
        }
        return null;
    }

    /**
     * Default label for a single matrix cell, from the cell's type. A null cell or an unlisted
     * type returns null. The integer and decimal numeric cell types share the numeric label.
     */
    private String getCellDefaultLabel(ReportTexts styleSheet, QuestionMatrixCell cell) {
        if (cell == null) {
            return null;
        }
        switch (cell.getType()) {
            case QuestionMatrixCell.DROPDOWN:
                return styleSheet.getDropdownItems();
            case QuestionMatrixCell.CHECKBOX:
                return styleSheet.getCheckboxItems();
            case QuestionMatrixCell.TEXT:
                return styleSheet.getTextListTitle();
            case QuestionMatrixCell.NUMERIC_INT:
                return styleSheet.getNumericItems();
            case QuestionMatrixCell.NUMERIC_DEC:
                return styleSheet.getNumericItems();
        }
        return null;
    }

    /**
     * Builds the label bean for one matrix group. The group is identified by the cursor of its
     * start cell, and the parameter name is "matrixGroup_" plus that cursor, the same name
     * saveMatrixGroupValues reads. The default label is the group's own name. The custom label
     * comes from the request when redisplaying after an error, otherwise from the piechart
     * attribute map under the cursor, or stays "" when neither has it.
     */
    private ResponseValueLabelBean buildGroupLabelBean(HttpServletRequest request, ReportTextsForm form, QuestionMatrix question, ReportAttributes attributes, QuestionMatrixGroup group, boolean useRequest) {
        // getCursor takes the row (y) first and the column (x) second; the cell methods use the
        // same order, so group and cell keys are built the same way.
        String cursor = Utilities.getCursor(group.getStarty(), group.getStartx());
        String labelName = "matrixGroup_" + cursor;
        String groupLabel = group.getGroupName();
        String customLabel = "";
        if (useRequest) {
            customLabel = Util.getRequestStringValue(request, labelName + "", "");
        } else if (attributes != null) {
            // Groups are stored in the piechart attribute map, while single cells use the barchart
            // map, so a group and a cell sharing a start cursor do not overwrite each other.
            if (attributes.getPiechartAttributes().containsKey(cursor)) {
                customLabel = attributes.getPiechartAttribute(cursor);
            }
        }
        ResponseValueLabelBean responseValueLabelBean = new ResponseValueLabelBean();
        responseValueLabelBean.setCustomLabel(customLabel);
        responseValueLabelBean.setDefaultLabel(groupLabel);
        responseValueLabelBean.setName(labelName);
        return responseValueLabelBean;
    }

    /**
     * Builds the label bean for one matrix cell, named by its cursor. The request parameter and
     * the barchart attribute key are both that cursor, matching saveMatrixCellValues. The type
     * text shown to the user joins the cell's name, or a localized single-cell caption with
     * coordinates, and the localized cell type name.
     */
    private ResponseValueLabelBean buildCellLabelBean(HttpServletRequest request, ReportTextsForm form, QuestionMatrixCell cell, int x, int y, ReportAttributes attributes, String defaultLabel, boolean useRequest) {
        String cursor = Utilities.getCursor(y, x);
        int cellType = cell.getType();
        ResponseValueLabelBean bean = null;

        // Cells of type 8 or 1 get no bean and the method returns null. populateMatrixLabels
        // leaves null beans out of the list it collects.
        if ((cellType == 8) || (cellType == 1)) {
            return null;
        }

        String customLabel = "";
        if (useRequest) {
            customLabel = Util.getRequestStringValue(request, cursor, "");
        } else if (attributes != null) {
            customLabel = attributes.getBarchartAttribute(cursor);
        }
        bean = new ResponseValueLabelBean();
        bean.setCustomLabel(customLabel);
        bean.setDefaultLabel(defaultLabel);
        bean.setName(cursor);
        String labelType = Utilities.getCellTypeName(cellType, form.getUserLanguage());
        String labelName = "";
        if (Utilities.isNullOrEmpty(cell.getName())) {
            // Unnamed cells are described by 1-based coordinates: the cell at x=0, y=2 reads
            // "[1,3], " after the localized caption. Named cells show their name followed by ", ".
            labelName = Utilities.getMessage("report.text.matrixSingleCell", form.getUserLanguage()) + " [" + (x + 1) + "," + (y + 1) + "], ";
        } else {
            labelName = cell.getName() + ", ";
        }
        bean.setType(labelName + labelType);
        // Only types 7 and 6 get interval ranges, which come from the piechart data under the
        // cursor and are named "matrixCellInterval_" + cursor + "_" + index. buildIntervalOptions
        // treats type 6 as whole numbers in the matrix-cell case, and saveMatrixCellValues stores
        // type 6 as ints and type 7 as doubles.
        if ((cellType == 7) || (cellType == 6)) {
            TypedList data = null;
            if (attributes != null) {
                data = attributes.getPiechartData(cursor);
            }
            ArrayList<OptionBean> rangeOptions;
            if (useRequest) {
                rangeOptions = getRequestIntervalOptions(request, "matrixCellInterval_" + cursor + "_");
            } else {
                rangeOptions = buildIntervalOptions(data, cellType, "matrixCellInterval_" + cursor + "_", INTERVAL_MATRIX_CELL);
            }
            bean.setRange(rangeOptions);
        }
        return bean;
    }

    /**
     * Reads the integer intervals submitted as prefix_0 to prefix_9. The first pass counts the
     * non-empty fields, and the second pass parses the fields from index 0 up to that count. This
     * gives the right values only when the filled fields are contiguous from index 0, which
     * validateIntervalValues enforces before any save. For example, prefix_0="10", prefix_1="20",
     * the rest empty gives the array [10, 20].
     */
    private int[] getRequestIntArray(HttpServletRequest request, String arrayPrefix) {
        int filledValues = 0;
        for (int i = 0; i < 10; i++) {
            String value = Util.getRequestStringValue(request, arrayPrefix + "_" + i, null);
            if (!Utilities.isNullOrEmpty(value)) {
                filledValues++;
            }
        }

        int[] intArray = new int[filledValues];
        for (int i = 0; i < filledValues; i++) {
            String value = Util.getRequestStringValue(request, arrayPrefix + "_" + i, null);
            // A non-numeric value here throws NumberFormatException. In saveResponseValueLabels,
            // validation runs first and returns before this point when a value does not parse.
            intArray[i] = new Integer(value).intValue();
        }
        return intArray;
    }

    /**
     * Decimal twin of getRequestIntArray, with the same two passes over prefix_0 to prefix_9 and
     * the same need for contiguous filled fields. "1.5" and "3" give [1.5, 3.0].
     */
    private double[] getRequestDoubleArray(HttpServletRequest request, String arrayPrefix) {
        int filledValues = 0;
        for (int i = 0; i < 10; i++) {
            String value = Util.getRequestStringValue(request, arrayPrefix + "_" + i, null);
            if (!Utilities.isNullOrEmpty(value)) {
                filledValues++;
            }
        }

        double[] doubleArray = new double[filledValues];
        for (int i = 0; i < filledValues; i++) {
            String value = Util.getRequestStringValue(request, arrayPrefix + "_" + i, null);
            doubleArray[i] = new Double(value).doubleValue();
        }
        return doubleArray;
    }

    /**
     * Turns stored interval data into exactly ten form options named arrayPrefix + 0 to
     * arrayPrefix + 9. Values past the end of the stored array are "". With no data at all, ten
     * blank options are returned. When data exists but the array of the chosen kind is null, the
     * list comes back empty. For example, the ints [10, 20, 30] give "10", "20", "30" and seven ""
     * values.
     */
    private ArrayList buildIntervalOptions(TypedList data, int type, String arrayPrefix, int fieldType) {
        ArrayList<OptionBean> optionBeans = new ArrayList<OptionBean>(10);
        if (data == null) {
            for (int i = 0; i < 10; i++) {
                String name = arrayPrefix + i;
                optionBeans.add(new OptionBean("", name));
            }
            return optionBeans;
        }
        // the type code that means whole-number intervals depends on where the field sits
        boolean isInt = false;
        if (fieldType == INTERVAL_QUESTION_TYPE) {
            isInt = type == 1;
        } else if (fieldType == INTERVAL_IN_TEXT) {
            isInt = type == 4;
        } else if (fieldType == INTERVAL_MATRIX_CELL) {
            isInt = type == 6;
        }
        // The int and double branches exclude each other through isInt, so only one of them adds
        // options. The typed list is read as ints or as doubles depending on the field, not on
        // what the list itself holds.
        if (isInt) {
            int[] intervals = data.getInts();
            if (intervals != null) {
                for (int i = 0; i < 10; i++) {
                    String name = arrayPrefix + i;
                    String value = "";
                    if (i < intervals.length) {
                        value = intervals[i] + "";
                    }
                    optionBeans.add(new OptionBean(value, name));
                }
            }
        }
        // Double values are formatted with Java's default string conversion, so a stored 2.0 is
        // shown as "2.0" and 2.5 as "2.5".
        if (!isInt) {
            double[] intervals = data.getDoubles();
            if (intervals != null) {
                for (int i = 0; i < 10; i++) {
                    String name = arrayPrefix + i;
                    String value = "";
                    if (i < intervals.length) {
                        value = intervals[i] + "";
                    }
                    optionBeans.add(new OptionBean(value, name));
                }
            }
        }
        return optionBeans;
    }

    /**
     * Rebuilds the ten interval options straight from the request, with "" for missing fields. The
     * raw strings, including ones that fail validation, are echoed back to the user unchanged.
     */
    private ArrayList getRequestIntervalOptions(HttpServletRequest request, String arrayPrefix) {
        ArrayList<OptionBean> optionBeans = new ArrayList<OptionBean>(10);
        for (int i = 0; i < 10; i++) {
            String name = arrayPrefix + i;
            String value = Util.getRequestStringValue(request, arrayPrefix + i, "");
            optionBeans.add(new OptionBean(value, name));
        }
        return optionBeans;
    }

    /**
     * Writes one page's form fields into the report. Only the texts page touches the report's own
     * heading, header and footer; every page writes its labels into the style sheet from
     * getStyleSheet(). A page key matching none of the constants changes nothing. Every field on
     * the page is copied, so a blank form field overwrites the stored text.
     */
    private void copyFormToReport(ReportTextsForm reportTextsForm, Report report, String page) {
        if (page.equals(REPORT_TEXTS)) {
            report.setHeading(reportTextsForm.getHeading());
            report.setHeader(reportTextsForm.getHeader());
            report.setFooter(reportTextsForm.getFooter());
            ReportTexts reportTexts = report.getStyleSheet();
            reportTexts.setExecutiveSummary(reportTextsForm.getExecutiveSummary());
            reportTexts.setIntroduction(reportTextsForm.getIntroduction());
            reportTexts.setPreliminaryResearchReview(reportTextsForm.getPreliminaryResearchReview());
            reportTexts.setMethodOfResearch(reportTextsForm.getMethodOfResearch());
            reportTexts.setSurveyResearchFindings(reportTextsForm.getSurveyResearchFindings());
            reportTexts.setConclusion(reportTextsForm.getConclusion());
            return;
        }
        // Some names differ between form and style sheet: getIntextElementTitle feeds
        // setInTextElementTitle, and getTextInputLabel and getTextInputLabelLastChoice feed
        // setTextListTitle and setTextListTitleLastChoice. copyReportToForm must mirror these
        // pairings.
        if (page.equals(REPORT_LABELS)) {
            ReportTexts reportTexts = report.getStyleSheet();
            reportTexts.setReportDate(reportTextsForm.getReportDateLabel());
            reportTexts.setStartDate(reportTextsForm.getStartDateLabel());
            reportTexts.setStopDate(reportTextsForm.getStopDateLabel());
            reportTexts.setStoredRespondents(reportTextsForm.getStoredRespondentsLabel());
            reportTexts.setCompletedRespondents(reportTextsForm.getCompletedRespondentsLabel());
            reportTexts.setInviteeCount(reportTextsForm.getInviteeCountLabel());
            reportTexts.setInviteeCountResponded(reportTextsForm.getInviteeCountRespondedLabel());
            reportTexts.setResponseRate(reportTextsForm.getResponseRateLabel());
            reportTexts.setTableOfContents(reportTextsForm.getTableOfContents());
            reportTexts.setDrilldownInfo(reportTextsForm.getDrilldownInfo());
            reportTexts.setReportInfo(reportTextsForm.getReportInfo());
            reportTexts.setReportSummary(reportTextsForm.getReportSummary());
            reportTexts.setConclusionTitle(reportTextsForm.getConclusionTitle());
            reportTexts.setExecutiveSummaryTitle(reportTextsForm.getExecutiveSummaryTitle());
            reportTexts.setIntroductionTitle(reportTextsForm.getIntroductionTitle());
            reportTexts.setMethodOfResearchTitle(reportTextsForm.getMethodOfResearchTitle());
            reportTexts.setPreliminaryResearchReviewTitle(reportTextsForm.getPreliminaryResearchReviewTitle());
            reportTexts.setSurveyResearchFindingsTitle(reportTextsForm.getSurveyResearchFindingsTitle());
            reportTexts.setQuestionTitle(reportTextsForm.getQuestionTitle());
            reportTexts.setInTextElementTitle(reportTextsForm.getIntextElementTitle());
            reportTexts.setNumericCellElementTitle(reportTextsForm.getNumericCellElementTitle());
            reportTexts.setDropdownCellElementTitle(reportTextsForm.getDropdownCellElementTitle());
            reportTexts.setCheckboxCellElementTitle(reportTextsForm.getCheckboxCellElementTitle());
            reportTexts.setTextInputCellElementTitle(reportTextsForm.getTextInputCellElementTitle());
            reportTexts.setTextListTitle(reportTextsForm.getTextInputLabel());
            reportTexts.setTextListTitleLastChoice(reportTextsForm.getTextInputLabelLastChoice());
            reportTexts.setRow(reportTextsForm.getRow());
            reportTexts.setColumn(reportTextsForm.getColumn());
            reportTexts.setNoDataToReport(reportTextsForm.getNoDataToReport());
            return;
        }
        // Here getAdjustedRelativeFrequencyLabel and getCumulativeAdjustedRelativeFrequencyLabel
        // feed setAdjustedFrequency and setCumulativeAdjustedFrequency. Any label added to this
        // page needs matching lines in both copy methods.
        if (page.equals(STATISTIC_LABELS)) {
            ReportTexts reportTexts = report.getStyleSheet();
            reportTexts.setFrequencyTable(reportTextsForm.getFrequencyTableLabel());
            reportTexts.setCheckboxChecked(reportTextsForm.getCheckboxCheckedLabel());
            reportTexts.setCheckboxNotChecked(reportTextsForm.getCheckboxNotCheckedLabel());
            reportTexts.setWeight(reportTextsForm.getWeightLabel());
            reportTexts.setCode(reportTextsForm.getCodeLabel());
            reportTexts.setAbsoluteFrequency(reportTextsForm.getAbsoluteFrequencyLabel());
            reportTexts.setCumulativeAbsoluteFrequency(reportTextsForm.getCumulativeAbsoluteFrequencyLabel());
            reportTexts.setRelativeFrequency(reportTextsForm.getRelativeFrequencyLabel());
            reportTexts.setCumulativeRelativeFrequency(reportTextsForm.getCumulativeRelativeFrequencyLabel());
            reportTexts.setAdjustedFrequency(reportTextsForm.getAdjustedRelativeFrequencyLabel());
            reportTexts.setCumulativeAdjustedFrequency(reportTextsForm.getCumulativeAdjustedRelativeFrequencyLabel());
            reportTexts.setNotAnswered(reportTextsForm.getNotAnsweredLabel());
            reportTexts.setTotalAnswered(reportTextsForm.getTotalAnsweredLabel());
            reportTexts.setSum(reportTextsForm.getSumLabel());
            reportTexts.setIntervalOver(reportTextsForm.getIntervalOver());
            reportTexts.setIntervalBetween(reportTextsForm.getIntervalBetween());
            reportTexts.setIntervalUnder(reportTextsForm.getIntervalUnder());
            reportTexts.setIntervalInclusive(reportTextsForm.getIntervalInclusive());
            reportTexts.setIntervalExclusive(reportTextsForm.getIntervalExclusive());
            reportTexts.setAverage(reportTextsForm.getAverage());
            reportTexts.setMedian(reportTextsForm.getMedian());
            reportTexts.setMinimum(reportTextsForm.getMinimum());
            reportTexts.setMaximum(reportTextsForm.getMaximum());
            reportTexts.setVariance(reportTextsForm.getVariance());
            reportTexts.setStdDeviation(reportTextsForm.getStdDeviation());
            reportTexts.setNumberSequence(reportTextsForm.getNumberSequence());
            reportTexts.setRelativeFrequencyColumn(reportTextsForm.getRelativeFrequencyColumnLabel());
            reportTexts.setRelativeFrequencyRow(reportTextsForm.getRelativeFrequencyRowLabel());
            return;
        }
    }

    /**
     * Reverse of copyFormToReport: fills the form for one page from the report and its style
     * sheet, using the same field pairings. An unknown page key leaves the form untouched.
     */
    private void copyReportToForm(User2 user, ReportTextsForm reportTextsForm, Report report, String page) {
        if (page.equals(REPORT_TEXTS)) {
            reportTextsForm.setHeading(report.getHeading());
            reportTextsForm.setHeader(report.getHeader());
            reportTextsForm.setFooter(report.getFooter());
            // The texts page also loads the reusable header and footer banks and clears any
            // earlier bank selection, so viewReportTextsRefreshed starts with no pending append.
            reportTextsForm.setHeaderBank(ResourceManager.getInstance().getHeaderList(user, 1));
            reportTextsForm.setHeaderId(0);
            reportTextsForm.setFooterBank(ResourceManager.getInstance().getFooterList(user, 1));
            reportTextsForm.setFooterId(0);
            ReportTexts reportTexts = report.getStyleSheet();
            reportTextsForm.setExecutiveSummary(reportTexts.getExecutiveSummary());
            reportTextsForm.setIntroduction(reportTexts.getIntroduction());
            reportTextsForm.setPreliminaryResearchReview(reportTexts.getPreliminaryResearchReview());
            reportTextsForm.setMethodOfResearch(reportTexts.getMethodOfResearch());
            reportTextsForm.setSurveyResearchFindings(reportTexts.getSurveyResearchFindings());
            reportTextsForm.setConclusion(reportTexts.getConclusion());
            return;
        }
        if (page.equals(REPORT_LABELS)) {
            ReportTexts styleSheet = report.getStyleSheet();
            reportTextsForm.setReportDateLabel(styleSheet.getReportDate());
            reportTextsForm.setStartDateLabel(styleSheet.getStartDate());
            reportTextsForm.setStopDateLabel(styleSheet.getStopDate());
            reportTextsForm.setStoredRespondentsLabel(styleSheet.getStoredRespondents());
            reportTextsForm.setCompletedRespondentsLabel(styleSheet.getCompletedRespondents());
            reportTextsForm.setInviteeCountLabel(styleSheet.getInviteeCount());
            reportTextsForm.setInviteeCountRespondedLabel(styleSheet.getInviteeCountResponded());
            reportTextsForm.setResponseRateLabel(styleSheet.getResponseRate());
            reportTextsForm.setTableOfContents(styleSheet.getTableOfContents());
            reportTextsForm.setDrilldownInfo(styleSheet.getDrilldownInfo());
            reportTextsForm.setReportInfo(styleSheet.getReportInfo());
            reportTextsForm.setReportSummary(styleSheet.getReportSummary());
            reportTextsForm.setConclusionTitle(styleSheet.getConclusionTitle());
            reportTextsForm.setExecutiveSummaryTitle(styleSheet.getExecutiveSummaryTitle());
            reportTextsForm.setIntroductionTitle(styleSheet.getIntroductionTitle());
            reportTextsForm.setMethodOfResearchTitle(styleSheet.getMethodOfResearchTitle());
            reportTextsForm.setPreliminaryResearchReviewTitle(styleSheet.getPreliminaryResearchReviewTitle());
            reportTextsForm.setSurveyResearchFindingsTitle(styleSheet.getSurveyResearchFindingsTitle());
            reportTextsForm.setQuestionTitle(styleSheet.getQuestionTitle());
            reportTextsForm.setIntextElementTitle(styleSheet.getInTextElementTitle());
            reportTextsForm.setNumericCellElementTitle(styleSheet.getNumericCellElementTitle());
            reportTextsForm.setDropdownCellElementTitle(styleSheet.getDropdownCellElementTitle());
            reportTextsForm.setCheckboxCellElementTitle(styleSheet.getCheckboxCellElementTitle());
            reportTextsForm.setTextInputCellElementTitle(styleSheet.getTextInputCellElementTitle());
            // The style sheet's text list title is shown as the text input label, matching the
            // pairing used on save.
            reportTextsForm.setTextInputLabel(styleSheet.getTextListTitle());
            reportTextsForm.setTextInputLabelLastChoice(styleSheet.getTextListTitleLastChoice());
            reportTextsForm.setRow(styleSheet.getRow());
            reportTextsForm.setColumn(styleSheet.getColumn());
            reportTextsForm.setNoDataToReport(styleSheet.getNoDataToReport());
            return;
        }
        if (page.equals(STATISTIC_LABELS)) {
            ReportTexts styleSheet = report.getStyleSheet();
            reportTextsForm.setFrequencyTableLabel(styleSheet.getFrequencyTable());
            reportTextsForm.setCheckboxCheckedLabel(styleSheet.getCheckboxChecked());
            reportTextsForm.setCheckboxNotCheckedLabel(styleSheet.getCheckboxNotChecked());
            reportTextsForm.setWeightLabel(styleSheet.getWeight());
            reportTextsForm.setCodeLabel(styleSheet.getCode());
            reportTextsForm.setAbsoluteFrequencyLabel(styleSheet.getAbsoluteFrequency());
            reportTextsForm.setCumulativeAbsoluteFrequencyLabel(styleSheet.getCumulativeAbsoluteFrequency());
            reportTextsForm.setRelativeFrequencyLabel(styleSheet.getRelativeFrequency());
            reportTextsForm.setCumulativeRelativeFrequencyLabel(styleSheet.getCumulativeRelativeFrequency());
            reportTextsForm.setAdjustedRelativeFrequencyLabel(styleSheet.getAdjustedFrequency());
            reportTextsForm.setCumulativeAdjustedRelativeFrequencyLabel(styleSheet.getCumulativeAdjustedFrequency());
            reportTextsForm.setNotAnsweredLabel(styleSheet.getNotAnswered());
            reportTextsForm.setTotalAnsweredLabel(styleSheet.getTotalAnswered());
            reportTextsForm.setSumLabel(styleSheet.getSum());
            reportTextsForm.setIntervalOver(styleSheet.getIntervalOver());
            reportTextsForm.setIntervalBetween(styleSheet.getIntervalBetween());
            reportTextsForm.setIntervalUnder(styleSheet.getIntervalUnder());
            reportTextsForm.setAverage(styleSheet.getAverage());
            reportTextsForm.setMedian(styleSheet.getMedian());
            reportTextsForm.setMinimum(styleSheet.getMinimum());
            reportTextsForm.setMaximum(styleSheet.getMaximum());
            reportTextsForm.setVariance(styleSheet.getVariance());
            reportTextsForm.setStdDeviation(styleSheet.getStdDeviation());
            reportTextsForm.setNumberSequence(styleSheet.getNumberSequence());
            reportTextsForm.setRelativeFrequencyColumnLabel(styleSheet.getRelativeFrequencyColumn());
            reportTextsForm.setRelativeFrequencyRowLabel(styleSheet.getRelativeFrequencyRow());
            // The inclusive and exclusive interval labels are copied last here but next to the
            // other interval labels on save; the order does not matter because each field is set
            // on its own.
            reportTextsForm.setIntervalInclusive(styleSheet.getIntervalInclusive());
            reportTextsForm.setIntervalExclusive(styleSheet.getIntervalExclusive());
            return;
        }
    }

    /**
     * Fills the continue page for one question from stored data: the localized question type name,
     * then question-type labels and intervals, then in-text field labels, then matrix group and
     * cell labels for matrix questions. cachedEntry may be null for a question never saved, and
     * each populate method then shows default labels with empty custom labels and blank intervals.
     */
    private void populateQuestionLabels(ReportTextsForm reportTextsForm, SurveyProxy survey, Report report, Question question) {
        reportTextsForm.setQuestionType(Utilities.getQuestionTypeName(question.getQuestionType(), reportTextsForm.getUserLanguage()));
        ReportAttributes cachedEntry = report.getCachedEntry(question.getQuestionId());
        ReportTexts styleSheet = report.getStyleSheet();
        populateQuestionTypeLabels(null, reportTextsForm, question, cachedEntry, styleSheet, false);
        populateInTextLabels(null, reportTextsForm, question, cachedEntry, styleSheet, false);
        if (question.getQuestionType() == Question.QUESTION_MATRIX) {
            populateMatrixLabels(null, reportTextsForm, question, styleSheet, cachedEntry, false);
        }
    }

    /**
     * Builds the group and single-cell label lists for a matrix question. Each group gets one
     * bean. Cells are visited column by column, indexing cells[x][y] with x as the column and y as
     * the row, and each eligible cell gets a bean with its type-based default label.
     */
    private void populateMatrixLabels(HttpServletRequest request, ReportTextsForm form, Question question, ReportTexts styleSheet, ReportAttributes attributes, boolean useRequest) {
        QuestionMatrix matrixQuestion = (QuestionMatrix) question;
        ArrayList<ResponseValueLabelBean> groupLabels = new ArrayList<ResponseValueLabelBean>();
        QuestionMatrixGroup[] groups = matrixQuestion.getGroups();
        for (int i = 0; i < groups.length; i++) {
            ResponseValueLabelBean group = buildGroupLabelBean(request, form, matrixQuestion, attributes, groups[i], useRequest);
            groupLabels.add(group);
        }
        form.setMatrixGroupLabels(groupLabels);

        ArrayList<ResponseValueLabelBean> cellLabels = new ArrayList<ResponseValueLabelBean>();
        QuestionMatrixCell[][] cells = matrixQuestion.getCells();
        int rows = matrixQuestion.getRowCount();
        int cols = matrixQuestion.getColumnCount();
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                QuestionMatrixCell cell = cells[x][y];
                QuestionMatrixGroup grp = matrixQuestion.getGroupAt(x, y);
                // Cells covered by a group get no single-cell bean, since the group bean above
                // labels them, unless that group's type is 5; empty positions are skipped.
                if (cell != null && (grp == null || grp.getGroupType() == 5)) {
                    ResponseValueLabelBean cellLabel = buildCellLabelBean(request, form, cell, x, y, attributes, getCellDefaultLabel(styleSheet, cell), useRequest);
                    // Text cells are listed but marked not customizable.
                    if (cell != null && cell.isText()) {
                        cellLabel.setIsCustomizable(false);
                    }
                    if (cellLabel != null) {
                        cellLabels.add(cellLabel);
                    }
                }
            }
        }
        form.setMatrixSingleCellLabels(cellLabels);
    }

    /**
     * Builds the question table for the response-label start page. Each row has its row switch
     * turned on, and attribute2 names the handler, viewContinueEditResponseValueLabels, that the
     * table's rows use for the chosen question.
     */
    private void setContinueSelectQuestions(ActionMapping mapping, ReportTextsForm reportTextsForm, SurveyProxy survey, long reportId) {
        TableBean tableList = TableListGenerator.buildQuestionRows(survey, new BitSet(), false, false, reportTextsForm.getUserLanguage());
        for (int i = 0; i < tableList.size(); i++) {
            TableRowBean row = (TableRowBean) tableList.get(i);
            row.setRowSwitch(true);
        }
        tableList.setAttribute2("viewContinueEditResponseValueLabels");
        reportTextsForm.setSelectQuestions(tableList);
    }

    /**
     * Fills the question-wide label and, for numeric questions, the question-wide intervals. When
     * the question type has a default label, the custom label is taken from the submitted form on
     * redisplay or from the stored title otherwise. Numeric questions also get ten interval
     * options named "questionTypeInterval_" + index.
     */
    private void populateQuestionTypeLabels(HttpServletRequest request, ReportTextsForm form, Question question, ReportAttributes attributes, ReportTexts styleSheet, boolean useRequest) {
        int questionType = question.getQuestionType();
        String defaultLabel = getQuestionTypeDefaultLabel(styleSheet, questionType);
        if (defaultLabel != null) {
            form.setQuestionTypeLabelDefault(defaultLabel);
            if (useRequest) {
                // On redisplay the custom label keeps the value Struts bound from the submitted
                // form.
                form.setQuestionTypeLabelCustom(form.getQuestionTypeLabelCustom());
            } else if (attributes != null) {
                form.setQuestionTypeLabelCustom(attributes.getTitle());
            }
        }
        // The interval options read the stored data as ints when the numeric type is 1, following
        // the INTERVAL_QUESTION_TYPE rule in buildIntervalOptions.
        if (questionType == Question.QUESTION_NUMERIC) {
            form.setHasQuestionTypeIntervals(true);
            TypedList data = null;
            if (attributes != null) {
                data = attributes.getData();
            }
            QuestionNumeric numericQuestion = (QuestionNumeric) question;
            ArrayList<OptionBean> rangeOptions;
            if (useRequest) {
                rangeOptions = getRequestIntervalOptions(request, "questionTypeInterval_");
            } else {
                rangeOptions = buildIntervalOptions(data, numericQuestion.getNumericType(), "questionTypeInterval_", INTERVAL_QUESTION_TYPE);
            }
            form.setQuestionTypeIntervals(rangeOptions);
        }
    }

    /**
     * Builds one label bean per in-text tag field, in the question's tag order, named by the
     * field's tag string. The custom label comes from the request parameter of that name on
     * redisplay, or from the element attribute map otherwise, and stays "" when neither has it.
     * Numeric fields also get interval options named "inTextInterval_" + tag + "_" + index, read
     * from the barchart data stored under the tag.
     */
    private void populateInTextLabels(HttpServletRequest request, ReportTextsForm form, Question question, ReportAttributes attributes, ReportTexts styleSheet, boolean useRequest) {
        String language = form.getUserLanguage();
        ArrayList<ResponseValueLabelBean> labels = new ArrayList<ResponseValueLabelBean>();
        ArrayList tagFields = question.getTagFields();
        for (int i = 0; i < tagFields.size(); i++) {
            QuestionTagField field = (QuestionTagField) tagFields.get(i);
            String fieldName = field.getTagString();
            ResponseValueLabelBean labelBean = new ResponseValueLabelBean();

            // Text tag fields are listed but marked not customizable.
            if (field.getTagFieldType() == QuestionTagField.TEXT) {
                labelBean.setIsCustomizable(false);
            }

            String customLabel = "";
            if (useRequest) {
                customLabel = Util.getRequestStringValue(request, fieldName, "");
            }
            if (!useRequest && attributes != null) {
                if (attributes.getElementAttributes().containsKey(fieldName)) {
                    customLabel = attributes.getElementAttribute(fieldName);
                }
            }
            labelBean.setCustomLabel(customLabel);
            labelBean.setDefaultLabel(getDefaultLabel(styleSheet, field.getTagFieldType()));
            labelBean.setName(fieldName);
            labelBean.setType(Utilities.getTagFieldTypeName(field.getTagFieldType(), language));
            // hasInTextIntervals is set to true when any field is numeric; this method never sets
            // it back to false.
            if (field.getTagFieldType() == QuestionTagField.NUMERIC_DEC || field.getTagFieldType() == QuestionTagField.NUMERIC_INT) {
                form.setHasInTextIntervals(true);
                TypedList data = null;
                if (attributes != null) {
                    data = attributes.getBarchartData(fieldName);
                }
                ArrayList<OptionBean> rangeOptions;
                if (useRequest) {
                    rangeOptions = getRequestIntervalOptions(request, "inTextInterval_" + fieldName + "_");
                } else {
                    rangeOptions = buildIntervalOptions(data, field.getTagFieldType(), "inTextInterval_" + fieldName + "_", INTERVAL_IN_TEXT);
                }
                labelBean.setRange(rangeOptions);
            }
            labels.add(labelBean);
        }
        form.setInTextElementBeans(labels);
    }

    /**
     * Writes the validated request into the question's attributes: the question-wide title,
     * numeric question intervals, in-text labels and intervals, then matrix group and cell labels.
     * An empty custom title is stored as null rather than "".
     */
    private void saveResponseLabels(HttpServletRequest request, ReportTextsForm reportTextsForm, User2 user, Question question, ReportAttributes attributes) {
        String customTitleLabel = reportTextsForm.getQuestionTypeLabelCustom();
        if (Utilities.isNullOrEmpty(customTitleLabel)) {
            attributes.setTitle(null);
        } else {
            attributes.setTitle(customTitleLabel);
        }
        if (question.getQuestionType() == Question.QUESTION_NUMERIC) {
            saveQuestionTypeIntervals(request, reportTextsForm, question, attributes);
        }
        saveInTextValues(request, reportTextsForm, question, attributes);
        if (question.getQuestionType() == Question.QUESTION_MATRIX) {
            QuestionMatrix matrixQuestion = (QuestionMatrix) question;
            saveMatrixGroupValues(request, reportTextsForm, matrixQuestion, attributes);
            saveMatrixCellValues(request, reportTextsForm, matrixQuestion, attributes);
        }
    }

    /**
     * Stores a custom label for every non-null matrix cell in the barchart attribute map under its
     * cursor, with null when the parameter is missing or empty. This includes the cell types that
     * get no bean on display. Cells of type 6 and 7 also get their intervals from
     * "matrixCellInterval_" + cursor; getRequestIntArray and getRequestDoubleArray add the "_" +
     * index, so the names match those built in buildCellLabelBean.
     */
    private void saveMatrixCellValues(HttpServletRequest request, ReportTextsForm reportTextsForm, QuestionMatrix matrixQuestion, ReportAttributes attributes) {
        CloneableStringMap stringMap = attributes.getBarchartAttributes();
        QuestionMatrixCell[][] cells = matrixQuestion.getCells();
        int rows = matrixQuestion.getRowCount();
        int cols = matrixQuestion.getColumnCount();
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                QuestionMatrixCell cell = cells[x][y];
                if (cell != null) {
                    String cursor = Utilities.getCursor(y, x);
                    int cellType = cell.getType();
                    String matrixCellLabel = Util.getRequestStringValue(request, cursor, null);
                    if (Utilities.isNullOrEmpty(matrixCellLabel)) {
                        stringMap.put(cursor, null);
                    } else {
                        stringMap.put(cursor, matrixCellLabel);
                    }

                    if (cellType == 7 || cellType == 6) {
                        TypedList data = attributes.getPiechartData(cursor);
                        String prefix = "matrixCellInterval_" + cursor;
                        if (cellType == 6) {
                            int[] ints = getRequestIntArray(request, prefix);
                            // A cell with no stored data gets a new TypedList, argument 0 for the
                            // int list and 1 for the double list as in the other save methods,
                            // registered under its cursor before it is filled.
                            if (data == null) {
                                data = new TypedList(0);
                                attributes.setPiechartData(cursor, data);
                            }
                            data.setInts(ints);
                        }
                        if (cellType == 7) {
                            double[] doubles = getRequestDoubleArray(request, prefix);
                            if (data == null) {
                                data = new TypedList(1);
                                attributes.setPiechartData(cursor, data);
                            }
                            data.setDoubles(doubles);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores each group's custom label in the piechart attribute map, keyed by the group's start
     * cursor and read from "matrixGroup_" + cursor. An empty or missing value stores null.
     */
    private void saveMatrixGroupValues(HttpServletRequest request, ReportTextsForm reportTextsForm, QuestionMatrix matrixQuestion, ReportAttributes attributes) {
        CloneableStringMap stringMap = attributes.getPiechartAttributes();
        QuestionMatrixGroup[] groups = matrixQuestion.getGroups();
        for (int i = 0; i < groups.length; i++) {
            QuestionMatrixGroup group = groups[i];
            String cursor = Utilities.getCursor(group.getStarty(), group.getStartx());
            String groupLabel = Util.getRequestStringValue(request, "matrixGroup_" + cursor, null);
            if (Utilities.isNullOrEmpty(groupLabel)) {
                stringMap.put(cursor, null);
            } else {
                stringMap.put(cursor, groupLabel);
            }
        }
    }

    /**
     * Stores each tag field's custom label in the element attribute map under its tag string, with
     * null for empty input. Integer and decimal fields also store their intervals as ints or
     * doubles in the barchart data under the tag, creating the typed list when none exists yet.
     */
    private void saveInTextValues(HttpServletRequest request, ReportTextsForm reportTextsForm, Question question, ReportAttributes attributes) {
        ArrayList tagFields = question.getTagFields();
        CloneableStringMap stringMap = attributes.getElementAttributes();
        for (int i = 0; i < tagFields.size(); i++) {
            QuestionTagField field = (QuestionTagField) tagFields.get(i);
            String fieldName = field.getTagString();
            String customLabel = Util.getRequestStringValue(request, fieldName, null);
            if (Utilities.isNullOrEmpty(customLabel)) {
                stringMap.put(fieldName, null);
            } else {
                stringMap.put(fieldName, customLabel);
            }

            if (field.getTagFieldType() == QuestionTagField.NUMERIC_DEC || field.getTagFieldType() == QuestionTagField.NUMERIC_INT) {
                // The prefix has no trailing "_" because the array readers add "_" + index, which
                // rebuilds the display names "inTextInterval_" + tag + "_" + index.
                String prefix = "inTextInterval_" + fieldName;
                TypedList data = attributes.getBarchartData(fieldName);
                if (field.getTagFieldType() == QuestionTagField.NUMERIC_INT) {
                    int[] ints = getRequestIntArray(request, prefix);
                    if (data == null) {
                        data = new TypedList(0);
                        attributes.setBarchartData(fieldName, data);
                    }
                    data.setInts(ints);
                }
                if (field.getTagFieldType() == QuestionTagField.NUMERIC_DEC) {
                    double[] doubles = getRequestDoubleArray(request, prefix);
                    if (data == null) {
                        data = new TypedList(1);
                        attributes.setBarchartData(fieldName, data);
                    }
                    data.setDoubles(doubles);
                }
            }
        }
    }

    /**
     * Stores the question-wide intervals as ints for integer questions and as doubles for decimal
     * ones, reading "questionTypeInterval_0" to "_9". The existing typed list is reused when
     * present. For any other numeric type, data keeps its previous value.
     */
    private void saveQuestionTypeIntervals(HttpServletRequest request, ReportTextsForm reportTextsForm, Question question, ReportAttributes attributes) {
        TypedList data = attributes.getData();
        QuestionNumeric numericQuestion = (QuestionNumeric) question;
        if (numericQuestion.getNumericType() == QuestionNumeric.INTEGER_TYPE) {
            int[] ints = getRequestIntArray(request, "questionTypeInterval");
            if (data == null) {
                data = new TypedList(0);
            }
            data.setInts(ints);
        }
        if (numericQuestion.getNumericType() == QuestionNumeric.DECIMAL_TYPE) {
            double[] doubles = getRequestDoubleArray(request, "questionTypeInterval");
            if (data == null) {
                data = new TypedList(1);
            }
            data.setDoubles(doubles);
        }
        // setData runs in every case, which also registers a list that was created just above.
        attributes.setData(data);
    }

    /**
     * Collects interval errors for the whole question into one ActionMessages: question-wide
     * intervals for numeric questions, each integer or decimal in-text field, and each numeric
     * matrix cell. Each source uses its own parameter prefix and table-part label so that errors
     * point at the right field.
     */
    private ActionMessages validateIntervals(HttpServletRequest request, ReportTextsForm reportTextsForm, Question question) {
        ActionMessages errors = new ActionMessages();
        String language = reportTextsForm.getUserLanguage();

        if (question.getQuestionType() == Question.QUESTION_NUMERIC) {
            QuestionNumeric numericQuestion = (QuestionNumeric) question;
            errors.add(validateIntervalValues(request, language, "questionTypeInterval_", INTERVAL_QUESTION_TYPE, numericQuestion.getNumericType() == QuestionNumeric.INTEGER_TYPE, null));
        }

        ArrayList tagFields = question.getTagFields();
        for (int i = 0; i < tagFields.size(); i++) {
            QuestionTagField field = (QuestionTagField) tagFields.get(i);
            if (field.getTagFieldType() == QuestionTagField.NUMERIC_DEC || field.getTagFieldType() == QuestionTagField.NUMERIC_INT) {
                String fieldName = field.getTagString();
                ActionMessages types = validateIntervalValues(request, language, "inTextInterval_" + fieldName + "_", INTERVAL_IN_TEXT, field.getTagFieldType() == QuestionTagField.NUMERIC_INT, fieldName);
                errors.add(types);
            }
        }

        if (question.getQuestionType() == Question.QUESTION_MATRIX) {
            QuestionMatrix matrix = (QuestionMatrix) question;
            QuestionMatrixCell[][] cells = matrix.getCells();
            int rows = matrix.getRowCount();
            int cols = matrix.getColumnCount();
            for (int x = 0; x < cols; x++) {
                for (int y = 0; y < rows; y++) {
                    QuestionMatrixCell cell = cells[x][y];
                    if (cell != null) {
                        if (cell.getType() == QuestionMatrixCell.NUMERIC_DEC || cell.getType() == QuestionMatrixCell.NUMERIC_INT) {
                            // The matrix table part uses 1-based coordinates and adds the cell
                            // name when present: the cell at x=1, y=0 named "Age" gives "
                            // [2,1](Age)".
                            String name = " [" + (x + 1) + "," + (y + 1) + "]";
                            if (!Utilities.isNullOrEmpty(cell.getName())) {
                                name = name + "(" + cell.getName() + ")";
                            }
                            ActionMessages types = validateIntervalValues(request, language, "matrixCellInterval_" + Utilities.getCursor(y, x) + "_", INTERVAL_MATRIX_CELL, cell.getType() == QuestionMatrixCell.NUMERIC_INT, name);
                            errors.add(types);
                        }
                    }
                }
            }
        }

        return errors;
    }

    /**
     * Checks the ten fields prefix + 0 to prefix + 9. Every non-empty value must parse as an int
     * or a double, depending on shouldBeInt, and the filled fields must form a block starting at
     * index 0. A parse failure gets one error on that field; a gap gets errors on the empty fields
     * before the last filled one. All-empty input and trailing empty fields pass.
     */
    private ActionMessages validateIntervalValues(HttpServletRequest request, String language, String prefix, int fieldType, boolean shouldBeInt, String tablePart) {
        ActionMessages errors = new ActionMessages();
        boolean emptyField = false;
        boolean fieldsEmpty = false;
        ArrayList<String> emptyFieldNames = new ArrayList<String>();
        String lastFieldName = "";
        for (int i = 0; i < 10; i++) {
            String value = Util.getRequestStringValue(request, prefix + i, null);
            // a filled field after an empty one means the intervals have gaps
            if (emptyField && !Utilities.isNullOrEmpty(value)) {
                fieldsEmpty = true;
            }
            // Every empty field is remembered in order; addFieldsEmptyError later flags only the
            // empty fields that come before the last filled one.
            if (Utilities.isNullOrEmpty(value)) {
                emptyFieldNames.add(prefix + i);
                emptyField = true;
            }
            // lastFieldName points one past the latest filled field. With "5", "", "8" and the
            // rest empty, it ends as prefix + 3, and the empty list holds prefix + 1 followed by
            // prefix + 3 to prefix + 9.
            if (!Utilities.isNullOrEmpty(value) && shouldBeInt) {
                lastFieldName = prefix + (i + 1);
                try {
                    new Integer(value).intValue();
                } catch (NumberFormatException e) {
                    addNotIntError(errors, prefix + i, fieldType, tablePart);
                }
            }
            if (!Utilities.isNullOrEmpty(value) && !shouldBeInt) {
                lastFieldName = prefix + (i + 1);
                try {
                    new Double(value).doubleValue();
                } catch (NumberFormatException e) {
                    addNotDoubleError(errors, prefix + i, fieldType, tablePart);
                }
            }
        }
        // Only a gap triggers the empty-field errors.
        if (fieldsEmpty) {
            addFieldsEmptyError(errors, emptyFieldNames, lastFieldName, fieldType, tablePart);
        }
        return errors;
    }

    /**
     * Adds a not-an-integer error on one interval field, choosing the message key by where the
     * field sits. An unrecognised field type leaves the key as "".
     */
    private void addNotIntError(ActionMessages errors, String varName, int fieldType, String tablePart) {
        String errorType = "";
        switch (fieldType) {
            case INTERVAL_QUESTION_TYPE:
                errorType = "report.text.error.questionTypeIntervalNotInt";
                break;
            case INTERVAL_IN_TEXT:
                errorType = "report.text.error.inTextIntervalNotInt";
                break;
            case INTERVAL_MATRIX_CELL:
                errorType = "report.text.error.matrixCellIntervalNotInt";
                break;
        }
        addFieldError(errors, errorType, tablePart, varName);
    }

    /**
     * Decimal counterpart of addNotIntError, with one message key per field location.
     */
    private void addNotDoubleError(ActionMessages errors, String varName, int fieldType, String tablePart) {
        String errorType = "";
        switch (fieldType) {
            case INTERVAL_QUESTION_TYPE:
                errorType = "report.text.error.questionTypeIntervalNotDouble";
                break;
            case INTERVAL_IN_TEXT:
                errorType = "report.text.error.inTextIntervalNotDouble";
                break;
            case INTERVAL_MATRIX_CELL:
                errorType = "report.text.error.matrixCellIntervalNotDouble";
                break;
        }
        addFieldError(errors, errorType, tablePart, varName);
    }

    // flags the empty fields that lie before the field following the last filled one
    private void addFieldsEmptyError(ActionMessages errors, ArrayList<String> emptyFields, String afterField, int fieldType, String tablePart) {
        // The message key is chosen by field location as in the not-int and not-double errors.
        String errorType = "";
        switch (fieldType) {
            case INTERVAL_QUESTION_TYPE:
                errorType = "report.text.error.questionTypeIntervalFieldsEmpty";
                break;
            case INTERVAL_IN_TEXT:
                errorType = "report.text.error.inTextIntervalFieldsEmpty";
                break;
            case INTERVAL_MATRIX_CELL:
                errorType = "report.text.error.matrixCellIntervalFieldsEmpty";
                break;
        }
        // The empty names are in index order, so the loop stops at the first one equal to
        // afterField. With empty fields prefix + 1 and prefix + 3 to prefix + 9 and afterField
        // prefix + 3, only prefix + 1 gets an error.
        for (int i = 0; i < emptyFields.size(); i++) {
            String field = emptyFields.get(i);
            if (field.equals(afterField)) {
                return;
            }
            addFieldError(errors, errorType, tablePart, field);
        }
    }
}
