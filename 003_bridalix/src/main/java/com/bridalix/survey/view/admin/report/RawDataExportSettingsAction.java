/*
 * Shows, saves and resets the raw data export settings of a survey report. Every request first
 * passes through execute. It runs access, edition, report permission and survey lock checks in a
 * fixed order, fills the form with the report and survey ids and names, and only then calls
 * super.execute to reach a handler. The handlers exchange values between the form and the report's
 * string options through loadFormFromReport and applyFormToReport, and those two must use the same
 * option keys. Saving persists through ReportManager.updateReport and redirects to the report
 * view; the other handlers render the settings view.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RawDataExportSettingsAction extends AdminViewDispatchAction
{
    /** Forward name of this page. */
    private static final String RAW_DATA_EXPORT_SETTINGS_VIEW = "rawDataExportSettings";

    /**
     * Each failed guard logs and returns a no-access, limited-edition or locked page, so no
     * handler runs. The guards run in this order: plugin feature 15, edition 1, report permission,
     * plugin feature 11, then the survey lock. The handlers rely on the ids and names this method
     * writes into the form.
     */
    @Override
    public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
    {
        RawDataExportSettingsForm adminForm = (RawDataExportSettingsForm) form;
        User2 user = ActionUtil.getUser(request);

        // Check if user has access.
        if( !AccessControl.hasPluginFeatureAccess(user, 15) ) {
            log.info(getLogStartText(user) + "does not have access to raw data export feature.");
            return prepareNoAccessPage(mapping, request, response, adminForm);
        }

        // Check license.
        if( !SystemGlobals.hasEdition(1) ) return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm) form);

        // A reportId request parameter wins over the id already in the form. For example, a
        // request with reportId=42 and a form holding 7 gives 42.
        long reportId = Util.getRequestLongValue(request, "reportId", adminForm.getReportId());
        // The report is loaded before the permission check because its survey id is needed for
        // that check and for the names in the log messages.
        Report report = ReportManager.getReport(user, reportId, 0);
        long surveyId = report.getSurveyId();
        String surveyName = ResourceNameManager.getResourceName(3, surveyId);
        String reportName = ResourceNameManager.getResourceName(4, reportId);

        // Check report access
        if( !hasReportAccess(user, reportId, surveyId, 2) ) {
            log.info(getLogStartText(user) + "does not have permission to modify report, report '" + reportName + "'(id " + reportId + "), survey '" + surveyName + "' (id " + surveyId + ").");
            return prepareNoAccessPage(mapping, request, response, adminForm);
        }

        // Check feature access
        if( !AccessControl.hasPluginFeatureAccess(user, 11) ) {
            log.info(getLogStartText(user) + "does not have feature access to edit reports");
            return prepareNoAccessPage(mapping, request, response, adminForm);
        }

        SurveyProxy survey = SurveyManager2.getSurvey( user, surveyId );
        // A survey locked for this user leads to the locked page rather than the no-access page.
        if( ActionUtil.isLockedForUser(user, survey) ) {
            log.info(getLogStartText(user) + "tried to access report raw data export settings, but survey is locked by another user, report '" + reportName + "' (id " + reportId + "), survey '" + surveyName + "' (id " + surveyId + ").");
            return prepareSurveyLockedPage(mapping, request, response, adminForm);
        }

        adminForm.setReportId(reportId);
        adminForm.setReportName(reportName);
        // resourceName starts as the looked-up report name; viewEditRawDataExportSettings later
        // replaces it with report.getName(), and populateSuperForm uses it in the page attributes.
        adminForm.setResourceName(reportName);
        adminForm.setSurveyId(surveyId);
        adminForm.setSurveyName(surveyName);

        // Control reaches a handler only after every guard above has passed and the form fields
        // have been set.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Displays report raw data export settings view.
     */
    public ActionForward viewEditRawDataExportSettings( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
    {
        RawDataExportSettingsForm adminForm = (RawDataExportSettingsForm) form;
        User2 user = ActionUtil.getUser(request);

        long reportId = adminForm.getReportId();
        Report report = ReportManager.getReport(user, reportId, 0);
        adminForm.setResourceName(report.getName());
        adminForm.setReportId(reportId);
        loadFormFromReport(adminForm, user, report);

        log.info(getLogStartText(user) + "goes to view report raw data export settings screen, report '" + adminForm.getReportName() + "' (id: " + adminForm.getReportId() + "), survey '" + adminForm.getSurveyName() + "' (id: " + adminForm.getSurveyId() + ")");

        populateSuperForm(mapping, adminForm, request, response, -1);
        return prepareForward(mapping, request, RAW_DATA_EXPORT_SETTINGS_VIEW);
    }

    /**
     * Saves report raw data export settings.
     */
    public ActionForward saveRawDataExportSettings( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
    {
        RawDataExportSettingsForm adminForm = (RawDataExportSettingsForm) form;
        User2 user = ActionUtil.getUser(request);

        long reportId = adminForm.getReportId();
        Report report = ReportManager.getReport(user, reportId, 0);
        // Form values are first written into the loaded report object; without the updateReport
        // call that follows, they would stay only in memory.
        applyFormToReport(adminForm, user, report);

        ReportManager.updateReport(user, report);

        log.info(getLogStartText(user) + "has saved report raw data export settings, report '" + adminForm.getReportName() + "' (id: " + adminForm.getReportId() + "), survey '" + adminForm.getSurveyName() + "' (id: " + adminForm.getSurveyId() + ")");

        // The redirect targets report_do with action=viewReport and the report id. For report 42
        // the parameters are action=viewReport and reportId=42.
        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "report_do", new String[][] { { "action", "viewReport" }, { "reportId", "" + reportId } }));
    }

    /**
     * Resets raw data export settings to factory defaults.
     */
    public ActionForward getFactorySettings( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
    {
        RawDataExportSettingsForm adminForm = (RawDataExportSettingsForm) form;
        User2 user = ActionUtil.getUser(request);

        Report report = ReportManager.getReport(user, adminForm.getReportId(), 0);
        report.setDefaultOptions();
        loadFormFromReport(adminForm, user, report);

        log.info(getLogStartText(user) + "has restored report raw data export settings, report '" + adminForm.getReportName() + "' (id: " + adminForm.getReportId() + "), survey '" + adminForm.getSurveyName() + "' (id: " + adminForm.getSurveyId() + ")");

        populateSuperForm(mapping, adminForm, request, response, -1);
        return prepareForward(mapping, request, RAW_DATA_EXPORT_SETTINGS_VIEW);
    }

    /**
     * Booleans are stored as "true" or "false" and ints as decimal strings, for example 25 becomes
     * "25". Each key here must match the one read in loadFormFromReport, or a saved value will not
     * show up again.
     */
    private void applyFormToReport( RawDataExportSettingsForm adminForm, User2 user, Report report )
    {
        SurveyProxy survey = SurveyManager2.getSurvey( user, report.getSurveyId() );

        boolean includeAttributes = adminForm.getIncludeAttributes();
        report.setOption("rd_includeAtributes", ""+includeAttributes);
        boolean includeMissing = adminForm.getIncludeMissing();
        report.setOption("rd_includeMissing", ""+includeMissing);
        boolean includeInviteeId = adminForm.getIncludeInviteeId();
        report.setOption("rd_includeInviteeId", ""+includeInviteeId);
        boolean includeInviteeEmail = adminForm.getIncludeInviteeEmail();
        report.setOption("rd_includeInviteeEmail", ""+includeInviteeEmail);
        boolean includeInviteeName = adminForm.getIncludeInviteeName();
        report.setOption("rd_includeInviteeName", ""+includeInviteeName);

        report.setOption("rd_encoding", adminForm.getEncoding());

        // This override runs after the form's invitee flags were written, so for any nonzero
        // anonymity value it replaces whatever the user chose. loadFormFromReport tests the same
        // condition when it sets invitationsAnonymityOff.
        if( survey.getInvitationsAnonymity() != 0 ) {
            // Anonymous invitations never export invitee data.
            report.setOption("rd_includeInviteeId", "false");
            report.setOption("rd_includeInviteeEmail", "false");
            report.setOption("rd_includeInviteeName", "false");
        }
        report.setOption("rd_headingRespondentId", adminForm.getHeadingRespondentId());
        report.setOption("rd_headingStartDate", adminForm.getHeadingStartDate());
        report.setOption("rd_headingCompletedDate", adminForm.getHeadingCompletedDate());
        report.setOption("rd_headingLanguageCode", adminForm.getHeadingLanguageCode());
        report.setOption("rd_headingInviteeId", adminForm.getHeadingInviteeId());
        report.setOption("rd_headingInviteeEmail", adminForm.getHeadingInviteeEmail());
        report.setOption("rd_headingInviteeName", adminForm.getHeadingInviteeName());
        report.setOption("rd_headingQuestion", adminForm.getHeadingQuestion());
        boolean headingUseQuestionText = adminForm.getHeadingUseQuestionText();
        report.setOption("rd_headingUseQuestionText", ""+headingUseQuestionText);
        boolean headingQuestionTextOnFirstColumnOnly = adminForm.getHeadingQuestionTextOnFirstColumnOnly();
        report.setOption("rd_headingQTextOn1stColOnly", ""+headingQuestionTextOnFirstColumnOnly);
        report.setOption("rd_headingInText", adminForm.getHeadingInText());
        report.setOption("rd_headingOption", adminForm.getHeadingOption());
        report.setOption("rd_headingOther", adminForm.getHeadingOther());
        report.setOption("rd_headingRow", adminForm.getHeadingRow());
        report.setOption("rd_headingCol", adminForm.getHeadingCol());
        report.setOption("rd_headingFreeText", adminForm.getHeadingFreeText());
        int multipleChoiceColumnType = adminForm.getMultipleChoiceColumnType();
        report.setOption("rd_multChoiceColType", ""+multipleChoiceColumnType);
        int valueHeadingMaxLength = adminForm.getValueHeadingMaxLength();
        report.setOption("rd_valueHeadingMax", ""+valueHeadingMaxLength);
        report.setOption("rd_dataDelimiter", adminForm.getDataDelimiter());
        report.setOption("rd_respondentDelimiter", adminForm.getRespondentDelimiter());
        boolean newLineAfterRespondent = adminForm.getNewLineAfterRespondent();
        report.setOption("rd_newLineAfterRespondent", ""+newLineAfterRespondent);
        report.setOption("rd_replDataDelimiter", adminForm.getReplacementDataDelimiter());
        report.setOption("rd_replRespDelimiter", adminForm.getReplacementRespondentDelimiter());
        boolean includeTexts = adminForm.getIncludeTexts();
        report.setOption("rd_includeTexts", ""+includeTexts);
        // When texts are excluded, the two enclosing options are left as previously stored.
        // loadFormFromReport still reads them back into the form.
        if( includeTexts ) {
            report.setOption("rd_textEnclosedBy", adminForm.getTextEnclosedBy());
            report.setOption("rd_textEnclosedByReplace", adminForm.getTextEnclosedByReplace());
        }
    }

    /**
     * This is the reverse of applyFormToReport. String options are copied as stored, boolean
     * options go through Utilities.parseBoolean, and encoding plus the two int options get
     * fallbacks. It also records whether the survey's invitations are non-anonymous.
     */
    private void loadFormFromReport( RawDataExportSettingsForm adminForm, User2 user, Report report )
    {
        SurveyProxy survey = SurveyManager2.getSurvey( user, report.getSurveyId() );

        adminForm.setIncludeAttributes(Utilities.parseBoolean(report.getOption("rd_includeAtributes")));
        adminForm.setIncludeMissing(Utilities.parseBoolean(report.getOption("rd_includeMissing")));
        adminForm.setIncludeInviteeId(Utilities.parseBoolean(report.getOption("rd_includeInviteeId")));
        adminForm.setIncludeInviteeEmail(Utilities.parseBoolean(report.getOption("rd_includeInviteeEmail")));
        adminForm.setIncludeInviteeName(Utilities.parseBoolean(report.getOption("rd_includeInviteeName")));

        String encoding = report.getOption("rd_encoding");
        // A missing or empty stored encoding falls back to the system character encoding, the same
        // value the form uses as its initial default.
        if( Utilities.isNullOrEmpty(encoding) ) encoding = SystemGlobals.getCharacterEncoding(); 
        adminForm.setEncoding(encoding);

        adminForm.setHeadingRespondentId(report.getOption("rd_headingRespondentId"));
        adminForm.setHeadingStartDate(report.getOption("rd_headingStartDate"));
        adminForm.setHeadingCompletedDate(report.getOption("rd_headingCompletedDate"));
        adminForm.setHeadingLanguageCode(report.getOption("rd_headingLanguageCode"));
        adminForm.setHeadingInviteeId(report.getOption("rd_headingInviteeId"));
        adminForm.setHeadingInviteeEmail(report.getOption("rd_headingInviteeEmail"));
        adminForm.setHeadingInviteeName(report.getOption("rd_headingInviteeName"));
        adminForm.setHeadingQuestion(report.getOption("rd_headingQuestion"));
        adminForm.setHeadingUseQuestionText(Utilities.parseBoolean(report.getOption("rd_headingUseQuestionText")));
        adminForm.setHeadingQuestionTextOnFirstColumnOnly(Utilities.parseBoolean(report.getOption("rd_headingQTextOn1stColOnly")));
        adminForm.setHeadingInText(report.getOption("rd_headingInText"));
        adminForm.setHeadingOption(report.getOption("rd_headingOption"));
        adminForm.setHeadingOther(report.getOption("rd_headingOther"));
        adminForm.setHeadingRow(report.getOption("rd_headingRow"));
        adminForm.setHeadingCol(report.getOption("rd_headingCol"));
        adminForm.setHeadingFreeText(report.getOption("rd_headingFreeText"));
        // The default of 1 stays when the option cannot be parsed. Integer.parseInt throws
        // NumberFormatException for null too, so a missing option and a value like "abc" both give
        // 1, while "3" gives 3.
        int columnType = 1;
        try {
            columnType = Integer.parseInt(report.getOption("rd_multChoiceColType"));
        } catch( NumberFormatException nfe ) { /* ignore */ }
        adminForm.setMultipleChoiceColumnType(columnType);
        // The same rule applies with a default of 25: an unparsable or missing option gives 25,
        // and "40" gives 40.
        int valueHeadingMax = 25;
        try {
            valueHeadingMax = Integer.parseInt(report.getOption("rd_valueHeadingMax"));
        } catch( NumberFormatException nfe ) { /* ignore */ }
        adminForm.setValueHeadingMaxLength(valueHeadingMax);
        adminForm.setDataDelimiter(report.getOption("rd_dataDelimiter"));
        adminForm.setRespondentDelimiter(report.getOption("rd_respondentDelimiter"));
        adminForm.setNewLineAfterRespondent(Utilities.parseBoolean(report.getOption("rd_newLineAfterRespondent")));
        adminForm.setReplacementDataDelimiter(report.getOption("rd_replDataDelimiter"));
        adminForm.setReplacementRespondentDelimiter(report.getOption("rd_replRespDelimiter"));
        adminForm.setIncludeTexts(Utilities.parseBoolean(report.getOption("rd_includeTexts")));
        adminForm.setTextEnclosedBy(report.getOption("rd_textEnclosedBy")); 
        adminForm.setTextEnclosedByReplace(report.getOption("rd_textEnclosedByReplace"));

        // True only when the survey's anonymity value is 0, which is exactly the case in which
        // applyFormToReport keeps the user's invitee choices.
        adminForm.setInvitationsAnonymityOff(survey.getInvitationsAnonymity() == 0);
    }

    /**
     * Sets the context guide, crumbs, action menu and page attributes of this page.
     *
     * @param   mapping     Struts mapping.
     * @param   form        The form of this page.
     * @param   request     The servlet request we are processing.
     * @param   response    The servlet response we are creating.
     * @param   pageType    The page type; -1 sets the action menu and page attributes.
     */
    @Override
    protected void populateSuperForm( ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int pageType )
    {
        RawDataExportSettingsForm adminForm = (RawDataExportSettingsForm) form;
        long surveyId = adminForm.getSurveyId();
        long reportId = adminForm.getReportId();

        setContextGuideSurvey(mapping, form, request, surveyId);
        setCrumbs(mapping, form, request, reportId, 8);

        switch( pageType ) {
        case -1:
            setActionMenu(mapping, form, request, RAW_DATA_EXPORT_SETTINGS_VIEW, new String[][] { { "surveyId", surveyId + "" }, { "reportId", reportId + "" } });
            setPageAttributes(form, "images/big/raw_data_48_48.png", "report.rawDataExportSettings.title", adminForm.getResourceName());
            break;
        default:
            break;
        }
    }
}
