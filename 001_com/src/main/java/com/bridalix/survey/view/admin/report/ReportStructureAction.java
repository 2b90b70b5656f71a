/*
 * Serves the admin pages that view and edit a report's structure, which is an ordered list of
 * chart elements that each cover a set of survey questions. execute runs first on every request:
 * it checks access, loads the report and its survey, and fills the form with their ids and names
 * before the superclass dispatches to a handler method. The handlers list, add, edit, save, delete
 * and reorder elements through SurveyDocument, then call populateSuperForm to set navigation,
 * breadcrumbs and the page header. The form's element position is shared state across requests: 0
 * or more names an existing element, and -1 marks a new one. Selected questions travel as 1-based
 * question numbers and become 0-based bits in a BitSet for the selection table.
 */
package com.bridalix.survey.view.admin.report;

import report.ChartSettings;
import app.report.ReportManager;
import app.report.SurveyDocument;

import strings.StringTable;

import errors.SurveyException;

import core.BaseException;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.surveyutil.PluginSelectBean;
import com.bridalix.survey.view.util.Util;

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
 * Action class for viewing and editing report structures.
 *
 */
public class ReportStructureAction extends AdminDispatchAction {

    /**
     * Name of the report structure page.
     */
    private static final String REPORT_STRUCTURE_FORWARD = "reportStructure";

    /**
     * Name of the report element edit page.
     */
    private static final String REPORT_ELEMENT_EDIT_FORWARD = "reportElementEdit";

    /**
     * Return to report element edit page.
     */
    private static final String REPORT_ELEMENT_CONTINUE_EDIT_FORWARD = "reportElementContinueEdit";

    /**
     * Return to report element add page.
     */
    private static final String REPORT_ELEMENT_CONTINUE_ADD_FORWARD = "reportElementContinueAdd";

    /**
     * Name of the report element add page.
     */
    private static final String REPORT_ELEMENT_ADD_FORWARD = "reportElementAdd";

    /** Cached class of the report element plugin interface. */
    static Class iReportElementClass;

    /**
     * Gatekeeper for every handler. The checks run in a fixed order and each one returns a forward
     * early. After they pass it stores the report and survey identity in the form, and the
     * handlers rely on these form values instead of reading them again from the request.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The checks below need the current user, and the cast assumes the mapping binds this
        // action to a ReportStructureForm.
        User user = AdminViewUtils.getCurrentUser(request);
        ReportStructureForm reportForm = (ReportStructureForm) form;

        // Basic license check.
        if (!SystemGlobals.hasLicenseLevel(1))
            return forwardAlternate(mapping, request, response, (AdminActionForm) form);

        // Feature access check.
        if (!AccessControl.hasFeatureAccess(user, 11)) {
            logger.info(buildUserLabel(user) + StringTable.I(467743));
            return forwardTertiary(mapping, request, response, (AdminActionForm) form);
        }

        // Set on every request before any handler runs, so every page rendered from this form sees
        // the flag on.
        reportForm.setDetailedStatsSupported(true);

        // The report id comes from a request parameter when one is present, and otherwise falls
        // back to the id the form already holds from an earlier request in the same flow.
        long reportId = Util.getRequestLongValue(request, StringTable.I(407268), reportForm.getReportId());
        // The survey is found through the report's definition id, so the report and its survey
        // always match. The request never supplies the survey id directly.
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        long sid = report.getDefinitionId();
        Survey survey = SurveyManager.getSurvey(user, sid);
        String surveyName = survey.getSessionOwner();

        // Permission level 2 is checked on this report and survey pair. A user who fails it gets
        // the tertiary forward, the same one used for a failed feature check.
        if (!ReportManager.hasReportPermission(user, reportId, sid, 2)) {
            logger.info(buildUserLabel(user) + StringTable.I(467788) + report.getHeader() + StringTable.I(402707) + reportId
                + StringTable.I(359170) + surveyName + StringTable.I(402707) + sid + StringTable.I(387539));
            return forwardTertiary(mapping, request, response, reportForm);
        }

        // Check if the current account is allowed to perform admin related
        // tasks on this resource.
        if (AdminViewUtils.isAccessDenied(user, survey)) {
            // The same report and survey details are logged as in the permission branch, but this
            // denial goes to the primary forward.
            logger.info(buildUserLabel(user) + StringTable.I(469057) + report.getHeader() + StringTable.I(402707) + reportId
                + StringTable.I(359170) + surveyName + StringTable.I(402707) + sid + StringTable.I(387539));
            return forwardPrimary(mapping, request, response, reportForm);
        }

        // Initialize the report form for this instance.
        reportForm.setReportId(report.getId());
        // Report and survey names are copied into the form for page headers and log lines. The
        // total question count is later used to size bit sets and to decide an element's
        // visibility.
        reportForm.setReportName(report.getHeader());
        reportForm.setSurveyName(survey.getSessionOwner());
        reportForm.setSurveyId(survey.getSessionId());
        reportForm.setTotalQuestionNo(survey.getSessionCount());

        // Reached only after every check above has passed. The superclass then picks and runs the
        // handler for this request.
        return super.execute(mapping, form, request, response);
    }

    /**
     * A cancel from any element page goes back to the structure list, and the list is rebuilt from
     * the stored report.
     */
    public ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        return viewEditStructure(mapping, form, request, response);
    }

    /**
     * Goes back from add/edit report element page to where they come from.
     */
    public ActionForward back(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        ReportStructureForm reportForm = (ReportStructureForm) form;
        // The survey id was set in the form by execute, so the survey here is the one that owns
        // the open report.
        Survey survey = SurveyManager.getSurvey(user, reportForm.getSurveyId());

        // Rebuild the question selection from the request.
        IntList selectedQuestions = parseSelectedQuestions(request);
        // The selection is rebuilt from the submitted checkboxes rather than from the stored
        // element, so choices the user made before leaving the page are kept.
        reportForm.setSelectQuestions(AdminTableBuilder.buildOptionRowsTable(survey, toBitSet(selectedQuestions), false, true,
            reportForm.getUserLanguage()));

        // A position of 0 or more means the user came from editing an existing element, and -1,
        // set by viewAddReportElement, means adding. The branch returns to the matching page with
        // header code -3 or -2.
        if (reportForm.getElementPos() >= 0) {
            logger.info(buildUserLabel(user) + StringTable.I(468876) + reportForm.getReportName() + StringTable.I(402707)
                + reportForm.getReportId() + StringTable.I(359170) + survey.getSessionOwner() + StringTable.I(402707)
                + reportForm.getSurveyId() + StringTable.I(387539));
            populateSuperForm(mapping, reportForm, request, response, -3);
            return forwardTo(mapping, request, StringTable.I(468077));
        }

        logger.info(buildUserLabel(user) + StringTable.I(468952) + reportForm.getReportName() + StringTable.I(402707)
            + reportForm.getReportId() + StringTable.I(359170) + survey.getSessionOwner() + StringTable.I(402707)
            + reportForm.getSurveyId() + StringTable.I(387539));
        populateSuperForm(mapping, reportForm, request, response, -2);
        return forwardTo(mapping, request, StringTable.I(468116));
    }

    /**
     * View the report structure form..
     */
    public ActionForward viewEditStructure(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Reopens the report on each call, so the table shows the stored element order, including
        // changes made by delete, move or save.
        ReportStructureForm reportForm = (ReportStructureForm) form;
        User user = AdminViewUtils.getCurrentUser(request);

        // Build the structure table.
        SurveyDocument report = ReportManager.openReport(user, reportForm.getReportId(), 0);
        reportForm.setElementList(AdminTableBuilder.buildFormRowsTable(user, report));
        reportForm.setResourceName(report.getHeader());

        // Add any messages.
        ActionMessages messages = new ActionMessages();
        // Messages are collected before the forward so they can be passed along with it.
        if (!report.getHasWarnings())
            addWarningMessage(messages, StringTable.I(468998));

        logger.info(buildUserLabel(user) + StringTable.I(469013) + reportForm.getReportName() + StringTable.I(387533)
            + reportForm.getReportId() + StringTable.I(468470) + reportForm.getSurveyId());

        // Header code -1 selects the structure-page variant in populateSuperForm.
        populateSuperForm(mapping, reportForm, request, response, -1);
        return forwardWithMessages(mapping, request, StringTable.I(468300), messages, null);
    }

    /**
     * View page for adding a new report element.
     */
    public ActionForward viewAddReportElement(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ReportStructureForm reportForm = (ReportStructureForm) form;
        User user = AdminViewUtils.getCurrentUser(request);

        // Clears values left in the session-held form by an earlier edit. Position -1 marks the
        // element as new so saveElement creates it instead of updating one. Precision starts at 2
        // decimals.
        reportForm.setElementName("");
        reportForm.setHeading("");
        reportForm.setDescription("");
        reportForm.setElementPos(-1);
        reportForm.setNumericPrecision(2);

        // Set select questions.
        Survey survey = SurveyManager.getSurvey(user, reportForm.getSurveyId());
        // An empty BitSet means no question is preselected.
        reportForm.setSelectQuestions(AdminTableBuilder.buildOptionRowsTable(survey, new BitSet(), false, true,
            reportForm.getUserLanguage()));

        // Set new resource name.
        reportForm.setResourceName(Utilities.getLanguageText(StringTable.I(468923), reportForm.getUserLanguage()));

        // Set if need to confirm page unload.
        reportForm.setConfirmExit(true);

        logger.info(buildUserLabel(user) + StringTable.I(468952) + reportForm.getReportName() + StringTable.I(387533)
            + reportForm.getReportId() + StringTable.I(359170) + survey.getSessionOwner() + StringTable.I(402707)
            + reportForm.getSurveyId() + StringTable.I(387539));

        // Header code -2 selects the add-page variant.
        populateSuperForm(mapping, reportForm, request, response, -2);
        return forwardTo(mapping, request, StringTable.I(468116));
    }

    /**
     * View page for editing a new or existing report element.
     */
    public ActionForward viewEditReportElement(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ReportStructureForm reportForm = (ReportStructureForm) form;
        User user = AdminViewUtils.getCurrentUser(request);

        // The element position is read from the request.
        int elementPos = Util.getRequestIntValue(request, StringTable.I(468389), 0);
        // The position read from the request must be a valid index into the report's items. A
        // missing parameter defaults to 0, which is the first element.
        SurveyDocument report = ReportManager.openReport(user, reportForm.getReportId(), 0);
        ChartSettings element = report.getItem(elementPos);

        // The position is stored so that later saves, back navigation and validation errors return
        // to this same element.
        reportForm.setElementPos(elementPos);
        loadFormFromElement(reportForm, user, element);
        reportForm.setResourceName(element.getChartTitle());

        // Set if need to confirm page unload.
        reportForm.setConfirmExit(true);

        logger.info(buildUserLabel(user) + StringTable.I(468876) + reportForm.getReportName() + StringTable.I(402707)
            + reportForm.getReportId() + StringTable.I(468470) + reportForm.getSurveyId());

        // Header code -3 selects the edit-page variant.
        populateSuperForm(mapping, reportForm, request, response, -3);
        return forwardTo(mapping, request, StringTable.I(468077));
    }

    /**
     * Returns from the report element from choose plugins view.
     */
    public ActionForward viewContinueReportElement(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ReportStructureForm reportForm = (ReportStructureForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        String language = user.getUserInfo().getLanguage();

        // Create error messages if any field is not filled in correctly.
        ActionForward forward = validateAndForward(mapping, reportForm, request, response);
        // A non-null forward means validation failed, and it already points back to the add or
        // edit page with error messages.
        if (forward != null)
            return forward;

        // Runs only after validation, so at least one question is selected when the cross-tab
        // rules are checked.
        Survey survey = SurveyManager.getSurvey(user, reportForm.getSurveyId());
        // The locale is built from the user's language setting, so the cross-tab messages match
        // that user.
        validateCrossTab(reportForm, survey, new Locale(language));
        // Fills the plugin choice list. When an existing element is being edited, its saved
        // plugins are preselected.
        loadReportElementPlugins(reportForm, user);
        reportForm.setConfirmExit(true);

        // Return to the view we came from.
        if (reportForm.getElementPos() >= 0) {
            // Position 0 or more continues the edit flow, and -1 continues the add flow. Each uses
            // its own header code and forward.
            populateSuperForm(mapping, reportForm, request, response, -3);
            logger.info(buildUserLabel(user) + StringTable.I(468712) + reportForm.getReportName() + StringTable.I(387533)
                + reportForm.getReportId() + StringTable.I(359170) + survey.getSessionOwner() + StringTable.I(402707)
                + reportForm.getSurveyId() + StringTable.I(387539));
            return forwardTo(mapping, request, StringTable.I(468769));
        }

        populateSuperForm(mapping, reportForm, request, response, -2);
        logger.info(buildUserLabel(user) + StringTable.I(468795) + reportForm.getReportName() + StringTable.I(387533)
            + reportForm.getReportId() + StringTable.I(359170) + survey.getSessionOwner() + StringTable.I(402707)
            + reportForm.getSurveyId() + StringTable.I(387539));

        return forwardTo(mapping, request, StringTable.I(468851));
    }

    /**
     * Saves the current report element.
     */
    public ActionForward saveElement(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The report is reopened from the form's report id, so the save applies to the report that
        // execute checked.
        ReportStructureForm reportForm = (ReportStructureForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        long reportId = reportForm.getReportId();
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);

        int elementPos = reportForm.getElementPos();
        ChartSettings element = null;

        // Load or create new element based on where we come from.
        if (elementPos >= 0) {
            // An existing element is changed in place and then written back with updateItem. A new
            // element gets the user's default chart attributes and is added with saveNewItem,
            // which is what assigns the id logged afterwards.
            element = report.getItem(elementPos);

        } else
            element = new ChartSettings();

        // Load form values into the element.
        loadElementFromForm(request, reportForm, element);

        // Save to element list.
        if (elementPos >= 0) {
            report.updateItem(element);
            logger.info(buildUserLabel(user) + StringTable.I(468615) + elementPos + StringTable.I(468654) + element.getId()
                + StringTable.I(468665) + report.getHeader() + StringTable.I(402707) + reportId + StringTable.I(468470)
                + report.getDefinitionId());

        } else {

            // Apply the user's default chart attributes.
            element.setAttributes(user.getUserInfo().getDefaultChartAttributes());

            // The user's default attributes are applied only to new elements. An edited element
            // keeps its own attributes.
            report.saveNewItem(element);
            logger.info(buildUserLabel(user) + StringTable.I(468676) + element.getId() + StringTable.I(468458) + report.getHeader()
                + StringTable.I(402707) + reportId + StringTable.I(468470) + report.getDefinitionId());
        }

        element.setReversed(true);

        // Query parameters for the redirect back to the structure page: a parameter with a fixed
        // value, plus the report id so execute can reload the report.
        String[][] params = {{StringTable.I(256486), StringTable.I(468484)},{StringTable.I(407268), reportForm.getReportId() + ""}};

        // After a save this sends a redirect, while delete and the move handlers forward with the
        // same parameters.
        return createSuccessRedirect(mapping, request, Util.createUrl(mapping, StringTable.I(468502), params));
    }

    /**
     * Deletes the specified report element from the list.
     */
    public ActionForward deleteReportElement(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ReportStructureForm reportForm = (ReportStructureForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        SurveyDocument report = ReportManager.openReport(user, reportForm.getReportId(), 0);
        // The position comes from a request parameter. If the parameter is missing it defaults to
        // 0, so the first element is removed.
        int delPos = Util.getRequestIntValue(request, StringTable.I(468389), 0);
        report.removeItem(delPos);

        logger.info(buildUserLabel(user) + StringTable.I(468577) + delPos + StringTable.I(468458) + report.getHeader()
            + StringTable.I(402707) + report.getId() + StringTable.I(468470) + report.getDefinitionId());

        String[][] params = {{StringTable.I(256486), StringTable.I(468484)},{StringTable.I(407268), reportForm.getReportId() + ""}};
        return forwardWithParams(mapping, request, StringTable.I(468502), params);
    }

    /**
     * Moves the specifed report element up.
     */
    public ActionForward moveElementUp(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ReportStructureForm reportForm = (ReportStructureForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // The report is reopened from storage, and the move acts on the index given in the
        // request. The structure page is then reloaded with the new order.
        SurveyDocument report = ReportManager.openReport(user, reportForm.getReportId(), 0);
        int upPos = Util.getRequestIntValue(request, StringTable.I(468389), 0);
        report.moveItemUp(upPos);

        logger.info(buildUserLabel(user) + StringTable.I(468521) + upPos + StringTable.I(468458) + report.getHeader()
            + StringTable.I(402707) + report.getId() + StringTable.I(468470) + report.getDefinitionId());

        String[][] params = {{StringTable.I(256486), StringTable.I(468484)},{StringTable.I(407268), reportForm.getReportId() + ""}};
        return forwardWithParams(mapping, request, StringTable.I(468502), params);
    }

    /**
     * Moves the specified report element down.
     */
    public ActionForward moveElementDown(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ReportStructureForm reportForm = (ReportStructureForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // Works the same way as moveElementUp, but calls moveItemDown on the index from the
        // request.
        SurveyDocument report = ReportManager.openReport(user, reportForm.getReportId(), 0);
        int downPos = Util.getRequestIntValue(request, StringTable.I(468389), 0);
        report.moveItemDown(downPos);

        logger.info(buildUserLabel(user) + StringTable.I(468400) + downPos + StringTable.I(468458) + report.getHeader()
            + StringTable.I(402707) + report.getId() + StringTable.I(468470) + report.getDefinitionId());

        String[][] params = {{StringTable.I(256486), StringTable.I(468484)},{StringTable.I(407268), reportForm.getReportId() + ""}};
        return forwardWithParams(mapping, request, StringTable.I(468502), params);
    }

    /**
     * Every caller prepares the page the same way: object navigation and breadcrumbs are always
     * loaded from the form's survey and report ids. The negative pos code then picks the header:
     * -1 for the structure list, -2 for adding an element, -3 for editing one.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
            HttpServletResponse response, int pos) throws Exception {

        ReportStructureForm reportForm = (ReportStructureForm) form;
        long surveyId = reportForm.getSurveyId();
        long reportId = reportForm.getReportId();

        loadObjectNavigation(mapping, form, request, surveyId);

        loadBreadcrumbs(mapping, form, request, reportId, 8);

        // All three cases pass the same page-action parameters, the survey id and report id. They
        // differ only in the header strings.
        switch (pos) {

        case -3: {

            String[][] params = {{StringTable.I(-23318), surveyId + ""},
                    {StringTable.I(407268), reportId + ""}};

            loadPageActions(mapping, form, request, StringTable.I(468300), params);
            setPageHeader(form, StringTable.I(463233), StringTable.I(468339), reportForm.getResourceName());

            break;
        }

        case -2: {

            String[][] params = {{StringTable.I(-23318), surveyId + ""},
                    {StringTable.I(407268), reportId + ""}};

            loadPageActions(mapping, form, request, StringTable.I(468300), params);
            setPageHeader(form, StringTable.I(463169), StringTable.I(468363), reportForm.getResourceName());

            break;
        }

        case -1: {

            String[][] params = {{StringTable.I(-23318), surveyId + ""},
                    {StringTable.I(407268), reportId + ""}};

            loadPageActions(mapping, form, request, StringTable.I(468300), params);
            setPageHeader(form, StringTable.I(429123), StringTable.I(468316), reportForm.getResourceName());

            break;
        }

        // Any other code loads navigation and breadcrumbs but sets no page actions or header.
        default:
            break;
        }
    }

    /**
     * Load report element plugins into the form.
     */
    private void loadReportElementPlugins(ReportStructureForm reportForm, User user) throws BaseException {

        // Both ids are passed to every plugin, so a plugin can decide whether it fits this survey
        // and report.
        long reportId = reportForm.getReportId();
        long surveyId = reportForm.getSurveyId();

        // The plugin interface class is loaded by name on first use and kept in the static field,
        // so later calls skip the class lookup.
        ArrayList elements = PluginRegistry.getPluginsFor((iReportElementClass == null ? (iReportElementClass = loadClass(StringTable.I(468243))) : iReportElementClass)
            .getName());

        // Show existing selection
        if (reportForm.getElementPos() >= 0) {
            // For an existing element the report is opened again here to read the plugins stored
            // with it. A null plugin list leaves the form's current selection as it is.
            SurveyDocument report= ReportManager.openReport(user, reportId, 0);
            ChartSettings cs = report.getItem(reportForm.getElementPos());

            StringList oldPlugins = cs.getPlugins();

            if (oldPlugins != null) {
                // The StringList is copied into a plain array because the form's setter takes
                // String[].
                String[] selected = new String[oldPlugins.size()];
                for (int i = 0; i < oldPlugins.size(); i++)
                    selected[i] = oldPlugins.get(i);
                reportForm.setSelectedPlugins(selected);
            }
        }

        int plugins = elements.size();
        ArrayList beans = new ArrayList();

        // Each registered plugin object is cast to both Plugin and IReportElement, so every plugin
        // registered for this interface must implement both. A plugin is listed only if
        // availableForReport returns true, but getElementType is called for each plugin first.
        for (int i = 0; i < plugins; i++) {
            Object intfImpl = elements.get(i);
            String clazz = ((Plugin) intfImpl).getClassName();
            String elementType = ((IReportElement) intfImpl).getElementType(surveyId, reportId);
            if (((IReportElement) intfImpl).availableForReport(surveyId, reportId))
                beans.add(new PluginSelectBean(clazz, elementType));
        }

        reportForm.setReportElementPlugins(beans);
    }

    /**
     * Validates the selected question with respect to cross tab and questions selected.
     */
    private void validateCrossTab(ReportStructureForm form, Survey survey, Locale locale) throws SurveyException {

        // These are 1-based question numbers chosen on the form. They are passed straight to
        // survey.getQuestion.
        int[] items = form.getSelectedQuestionNos();

        // The flag is reset first so that a disable from an earlier request does not carry over
        // when the selection now qualifies.
        form.setCrossTabDisabled(false);

        // Must have two items to activate the cross-tab.
        if (items.length != 2) {
            form.setCrossTabDisabled(true);
            form.setCrossTabDisabledMsg(Utilities.getMessage(StringTable.I(468133), locale));

        } else {
            // For example, choosing questions 3 and 7 compares the types of questions 3 and 7. If
            // either has type 0, 2 or 4, cross-tab is disabled and also switched off in the form.
            int qId1 = items[0];
            int qId2 = items[1];
            Question q1 = survey.getQuestion(qId1);
            Question q2 = survey.getQuestion(qId2);

            // Question type N/A for cross report.
            if (q1.getType() == 4 || q1.getType() == 2 || q1.getType() == 0
                || q2.getType() == 4 || q2.getType() == 2 || q2.getType() == 0) {
                form.setCrossTabDisabled(true);
                form.setCrossTabDisabledMsg(Utilities.getMessage(StringTable.I(468183), locale));
                form.setCrossTab(false);
            }
        }
    }

    /**
     * Validates the element name and question selection, returning an error forward if any fails.
     */
    private ActionForward validateAndForward(ActionMapping mapping, ReportStructureForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The name errors and the question errors are merged into one collection, so the user sees
        // every problem at once.
        ActionMessages messages = validateElementName(form);

        messages.add(checkSelectedQuestions(form));
        ActionForward forward = null;

        // Any error ?
        if (hasAnyMessages(messages)) {

            // Return error response and report the errors. To an Add/Edit view ?
            if (form.getElementPos() >= 0) {
                // The action value and the page match the flow the user is in: edit when the
                // position is 0 or more, add when it is -1.
                form.setAction(StringTable.I(468055));
                populateSuperForm(mapping, form, request, response, -3);
                forward = forwardWithMessages(mapping, request, StringTable.I(468077), null, messages);

            } else {
                form.setAction(StringTable.I(468095));
                populateSuperForm(mapping, form, request, response, -2);
                forward = forwardWithMessages(mapping, request, StringTable.I(468116), null, messages);
            }

            // Rebuild the select question table for the form.
            Survey survey = SurveyManager.getSurvey(AdminViewUtils.getCurrentUser(request), form.getSurveyId());
            // The selection table is rebuilt from the numbers the user submitted, so the error
            // page keeps the user's choices. A null return means every check passed.
            form.setSelectQuestions(AdminTableBuilder.buildOptionRowsTable(survey, Utilities.createBitSet(survey
                .getSessionCount(), form.getSelectedQuestionNos(), true), false, true, form.getUserLanguage()));
        }

        return (forward);
    }

    /**
     * Checks that the question selection is valid.
     */
    private ActionMessages checkSelectedQuestions(ReportStructureForm form) {

        // Empty or missing selections both add the same message, so a form submitted with no
        // checkbox ticked counts as invalid.
        ActionMessages messages = new ActionMessages();
        int[] selQuestions = form.getSelectedQuestionNos();

        if (selQuestions == null || selQuestions.length == 0)
            addInfoMessage(messages, StringTable.I(468009));

        return (messages);
    }

    /**
     * Parses the question select box.
     */
    private IntList parseSelectedQuestions(HttpServletRequest request) {

        // Returns an empty list when the parameter is absent. A value that is not an integer makes
        // new Integer throw NumberFormatException.
        IntList values = new IntList();
        String[] paraValues = request.getParameterValues(StringTable.I(269513));

        if (paraValues != null) {
            for (int i = 0; i < paraValues.length; i++)
                values.add(new Integer(paraValues[i]));
        }
        return values;
    }

    /**
     * Turns 1-based question numbers into 0-based bits. For example, the list {1, 4} sets bits 0
     * and 3. A value of 0 or less gives a negative index, and BitSet.set throws
     * IndexOutOfBoundsException for that.
     */
    private BitSet toBitSet(IntList in) {

        // The list size is only an initial capacity hint. The BitSet grows as needed when higher
        // bits are set.
        BitSet out = new BitSet(in.size());

        for (int i = 0; i < in.size(); i++)
            out.set(in.get(i).intValue() - 1);
        return out;
    }

    /**
     * Validates the element name.
     */
    private ActionMessages validateElementName(ReportStructureForm form) {

        // Both checks run independently, so one name can produce two messages.
        ActionMessages messages = new ActionMessages();

        String elementName = form.getElementName();

        if (Utilities.isNullOrEmpty(elementName))
            addReversedMessage(messages, StringTable.I(467917), StringTable.I(467950));

        if (Util.containsHtmlCharacters(elementName))
            addReversedMessage(messages, StringTable.I(467962), StringTable.I(467950));

        return (messages);
    }

    /**
     * Copies the form values and the selected questions into the report element.
     */
    private void loadElementFromForm(HttpServletRequest request, ReportStructureForm reportForm,
            ChartSettings element) {

        // Store the selected items in the report.
        IntList questions = parseSelectedQuestions(request);
        // The element stores the question numbers from the request parameter, not the form's
        // selection array, so the two must come from the same checkboxes.
        element.setDataSet(questions);

        // Only counts are compared. For example, with 10 questions in the survey, selecting all 10
        // marks the element visible and selecting 9 does not.
        if (questions.size() == reportForm.getTotalQuestionNo())
            element.setVisible(true);
        else
            element.setVisible(false);

        element.setChartTitle(reportForm.getElementName());
        element.setChartType(reportForm.getHeading());
        element.setWarning(reportForm.getDescription());
        element.setDecimals(reportForm.getNumericPrecision());
        element.setEnabled(reportForm.getIncludeNonSelectedItems());

        // Store the report elements.
        element.getFlags().clear();

        // The flags are cleared first so that a box the user unticked does not keep its old flag.
        // Each checkbox maps to a fixed flag index, and loadFormFromElement reads the same indices
        // back, so the two methods must change together.
        element.setFlag(1, reportForm.getSummary());
        element.setFlag(3, reportForm.getCrossTab());
        element.setFlag(7, reportForm.getEssayTextComments());
        element.setFlag(4, reportForm.getFreeTextComments());
        element.setFlag(6, reportForm.getMatrixTextComments());
        element.setFlag(5, reportForm.getMultOtherComments());
        element.setFlag(2, reportForm.getStatistic());
        element.setFlag(10, reportForm.getPiechart());
        element.setFlag(9, reportForm.getBarchartV());
        element.setFlag(12, reportForm.getBarchartVBehind());
        element.setFlag(8, reportForm.getBarchartH());

        // With no plugins selected, the plugin list is set to null rather than to an empty list,
        // so readers such as loadReportElementPlugins must handle null.
        String[] plugins = reportForm.getSelectedPlugins();

        // Plugins selected ?
        if (plugins != null && plugins.length > 0) {
            int cnt = plugins.length;
            StringList sl = new StringList();

            for (int i = 0; i < cnt; i++)
                sl.add(plugins[i]);
            element.setPlugins(sl);

        } else
            element.setPlugins((StringList) null);
    }

    /**
     * Loads the report element's values into the form.
     */
    private void loadFormFromElement(ReportStructureForm reportForm, User user, ChartSettings element) throws SurveyException {

        // Fills the form from the element, mirroring loadElementFromForm field by field and flag
        // by flag so that a load followed by a save round-trips unchanged.
        reportForm.setElementName(element.getChartTitle());
        reportForm.setHeading(element.getChartType());
        reportForm.setDescription(element.getWarning());
        reportForm.setNumericPrecision(element.getDecimals());
        reportForm.setIncludeNonSelectedItems(element.isEnabled());

        // Element type.
        reportForm.setSummary(element.isFlagSet(1));
        reportForm.setStatistic(element.isFlagSet(2));
        reportForm.setFreeTextComments(element.isFlagSet(4));
        reportForm.setCrossTab(element.isFlagSet(3));
        reportForm.setMultOtherComments(element.isFlagSet(5));
        reportForm.setEssayTextComments(element.isFlagSet(7));
        reportForm.setMatrixTextComments(element.isFlagSet(6));
        reportForm.setPiechart(element.isFlagSet(10));
        reportForm.setBarchartV(element.isFlagSet(9));
        reportForm.setBarchartVBehind(element.isFlagSet(12));
        reportForm.setBarchartH(element.isFlagSet(8));

        // The stored question numbers become preselected rows in the question table, which is
        // built against the survey from the form.
        BitSet map = buildSelectedBits(element, reportForm.getTotalQuestionNo());
        reportForm.setSelectQuestions(AdminTableBuilder.buildOptionRowsTable(SurveyManager.getSurvey(user, reportForm
            .getSurveyId()), map, false, true, reportForm.getUserLanguage()));
    }

    /**
     * Uses the same 1-based to 0-based rule as toBitSet. For example, a data set of {2, 5} sets
     * bits 1 and 4. The question count only sizes the set at the start.
     */
    private BitSet buildSelectedBits(ChartSettings element, int qcnt) {
        IntList idList = element.getDataSet();
        BitSet bitSet = new BitSet(qcnt);
        for (int i = 0; i < idList.size(); i++)
            bitSet.set(idList.get(i).intValue() - 1);

        return bitSet;
    }

    // Loads a class by name.
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // The checked exception is wrapped in an unchecked NoClassDefFoundError that keeps the
            // original as its cause, so callers need no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
