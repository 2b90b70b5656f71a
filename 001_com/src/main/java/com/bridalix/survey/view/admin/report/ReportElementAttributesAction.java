/*
 * Serves the admin screen for editing one chart element of a report: its width, height, label
 * length, ratio flag and its label and value attribute maps. execute checks license, feature
 * access, report permission and survey branching, then stores the report and survey ids in the
 * form before handing off to the superclass. The handler methods read those ids from the form.
 * Each handler reopens the report, picks the chart by position and changes it, then either refills
 * the form through loadFormAttributes and populateSuperForm and forwards to the edit page, or
 * redirects. Saving validates the three numeric fields first and can also store the chart's
 * attributes as the user's defaults.
 */
package com.bridalix.survey.view.admin.report;

import app.report.ReportManager;
import app.report.ChartAttributes;

import errors.SurveyException;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import app.report.SurveyDocument;
import strings.StringTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Every handler works on the chart at one position in the report. The view, add and
 * factory-settings handlers take that position from a request parameter, defaulting to 0. The
 * delete and save handlers take it from the form's stored element position, so they rely on a
 * position set by an earlier handler.
 */
public class ReportElementAttributesAction extends AdminDispatchAction {

    private static final String ATTRIBUTES_PAGE_NAME = "reportElementAttributes";
    private static final String CHART_ATTRIBUTES_PAGE_NAME = "reportElementChartAttributes";


    /**
     * Checks run in a fixed order and the first failure returns. A missing license level goes to
     * the alternate forward. Missing feature access or missing report permission goes to the
     * tertiary forward. A survey with branching goes to the primary forward. Only a request that
     * passes all four reaches the superclass.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
        
        if (!SystemGlobals.hasLicenseLevel(1)) {
            return forwardAlternate(mapping, request, response, (AdminActionForm)form);
        }

        // Check feature access
        if (!AccessControl.hasFeatureAccess(user, 11)) {
            logger.info(buildUserLabel(user)
                + StringTable.getString(478544));
            return forwardTertiary(mapping, request, response, reportForm);
        }

        // The report id comes from the request parameter when present, otherwise from the id
        // already in the form, so a posted form without the parameter still names its report.
        long reportId = Util.getRequestLongValue(request, StringTable.getString(407268), reportForm.getReportId());
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        
        // The survey is looked up through the report's definition id rather than a request value,
        // so survey and report always belong together.
        long surveyId = report.getDefinitionId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        String surveyName = survey.getSessionOwner();

        // Check permission
        if (!ReportManager.hasReportPermission(user, reportId, surveyId, 2)) {
            logger.info(buildUserLabel(user)
                + StringTable.getString(467788) + report.getHeader() + StringTable.getString(387533) + reportId + StringTable.getString(359170) + surveyName + StringTable.getString(402707) + surveyId + StringTable.getString(387539));
            return forwardTertiary(mapping, request, response, reportForm);
        }
        
        // Check if the survey has branching
        if (AdminViewUtils.hasBranching(user, survey)) {
            // Charts of a survey with branching are not edited here; the request ends at the
            // primary forward.
            logger.info(buildUserLabel(user)
                + StringTable.getString(478585) + report.getHeader() + StringTable.getString(387533) + reportId + StringTable.getString(478608) + surveyName + StringTable.getString(478620) + surveyId + StringTable.getString(478627));
            return forwardPrimary(mapping, request, response, reportForm);
        }
        
        // Set the report id, report header and survey name in the form
        reportForm.setReportId(report.getId());
        reportForm.setReportName(report.getHeader());
        reportForm.setSurveyName(report.getHeader());
        reportForm.setSurveyName(survey.getSessionOwner());
        reportForm.setSurveyId(survey.getSessionId());

        return super.execute(mapping, form, request, response);
    }
    
    public ActionForward viewEditReportChartAttributes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
        User user = AdminViewUtils.getCurrentUser(request);

        // Without the request parameter the chart at position 0 is shown.
        int chartPos = Util.getRequestIntValue(request, StringTable.getString(468389), 0);
        long reportId = reportForm.getReportId();
        // The report is reopened on every request; the action keeps no per-request state of its
        // own.
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        ChartAttributes reportChart = report.getItem(chartPos);

        reportForm.setElementPos(chartPos);
        reportForm.setElementId(reportChart.getId());
        loadFormAttributes(reportForm, user, reportChart);
        // resourceName must be set before populateSuperForm, which uses it as the page header
        // text.
        reportForm.setResourceName(reportChart.getChartTitle());

        logger.info(buildUserLabel(user)
            + StringTable.getString(478485) + reportForm.getReportName() + StringTable.getString(387533) + reportForm.getReportId() + StringTable.getString(478212) + chartPos + StringTable.getString(470796)
            + reportForm.getSurveyId());

        // -1 selects the only branch in populateSuperForm that loads page actions and sets the
        // header.
        populateSuperForm(mapping, reportForm, request, response, -1);
        return forwardTo(mapping, request, StringTable.getString(478408));
    }

    public ActionForward addAndUpdateAttribute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        String attributeName = reportForm.getNewAttributeName();
        String attributeValue = reportForm.getNewAttributeValue();
        int chartPos = Util.getRequestIntValue(request, StringTable.getString(468389), 0);
        long reportId = reportForm.getReportId();
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        ChartAttributes reportChart = report.getItem(chartPos);

        reportForm.setElementPos(chartPos);
        reportForm.setElementId(reportChart.getId());
        // A blank name leaves the chart unchanged, and the form is just reloaded.
        if (!Utilities.isNullOrEmpty(attributeName)) {
            // If the name begins with the table string 185218, the entry goes into the value map;
            // otherwise it goes into the label map. In both cases the first two characters are
            // dropped to form the key, so a 7-character name yields a 5-character key.
            if (attributeName.startsWith(StringTable.getString(185218)))
                reportChart.putValueAttribute(attributeName.substring(2), attributeValue);
            else
                reportChart.putLabelAttribute(attributeName.substring(2), attributeValue);

            // The name field is set back to a fixed table string and the value is emptied, so the
            // next render starts with fresh inputs.
            reportForm.setNewAttributeName(StringTable.getString(404334));
            reportForm.setNewAttributeValue("");
        }

        logger.info(buildUserLabel(user)
            + StringTable.getString(478432) + reportForm.getReportName() + StringTable.getString(387533) + reportForm.getReportId() + StringTable.getString(478212) + chartPos + StringTable.getString(470796)
            + reportForm.getSurveyId());

        // The form is reloaded after the change so the bar and pie option lists include the entry
        // just added.
        loadFormAttributes(reportForm, user, reportChart);
        populateSuperForm(mapping, reportForm, request, response, -1);
        return forwardTo(mapping, request, StringTable.getString(478408));
    }

    public ActionForward getFactorySettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        int chartPos = Util.getRequestIntValue(request, StringTable.getString(468389), 0);
        long reportId = reportForm.getReportId();
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        ChartAttributes reportChart = report.getItem(chartPos);

        reportForm.setElementPos(chartPos);
        reportForm.setElementId(reportChart.getId());
        // Defaults are loaded onto the chart before the form is filled, so the page shows them
        // instead of the stored values.
        reportChart.loadDefaultAttributes();
        loadFormAttributes(reportForm, user, reportChart);
        reportForm.setResourceName(reportChart.getChartTitle());

        logger.info(buildUserLabel(user)
            + StringTable.getString(478353) + reportForm.getReportName() + StringTable.getString(387533) + reportForm.getReportId() + StringTable.getString(478212) + chartPos + StringTable.getString(470796)
            + reportForm.getSurveyId());

        populateSuperForm(mapping, reportForm, request, response, -1);
        return forwardTo(mapping, request, StringTable.getString(478408));
    }

    public ActionForward deleteAttributes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        // The position comes from the form, where an earlier view of this chart stored it, not
        // from the request.
        int chartPos = reportForm.getElementPos();
        long reportId = reportForm.getReportId();
        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        ChartAttributes reportChart = report.getItem(chartPos);
        // Removes every attribute ticked on the page; see applyRequestAttributes.
        applyRequestAttributes(request, reportChart);
        logger.info(buildUserLabel(user)
            + StringTable.getString(478233) + reportForm.getReportName() + StringTable.getString(387533) + reportForm.getReportId() + StringTable.getString(478212) + chartPos + StringTable.getString(470796)
            + reportForm.getSurveyId());

        // The redirect carries the report id and the chart position so the target can reopen the
        // same chart.
        final String params[][] = new String[][] {
            new String[] {StringTable.getString(256486), StringTable.getString(478296)},
            new String[] {StringTable.getString(407268), reportId + ""},
            new String[] {StringTable.getString(468389), chartPos + ""}
        };
        return createRedirect(mapping, request, StringTable.getString(478326), params);
    }

    public ActionForward saveReportElementAttributes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        int chartPos = reportForm.getElementPos();
        long reportId = reportForm.getReportId();

        // Validation runs on the raw form strings before the chart is touched, so no chart value
        // changes when any field is invalid.
        ActionMessages messages = validateAttributes(reportForm);

        SurveyDocument report = ReportManager.openReport(user, reportId, 0);
        ChartAttributes reportChart = report.getItem(chartPos);

        // On field errors the screen is shown again with the messages and the chart's stored values;
        // nothing is removed, set or saved.
        if (hasAnyMessages(messages)) {
            loadFormAttributes(reportForm, user, reportChart);
            populateSuperForm(mapping, reportForm, request, response, -1);
            return forwardWithMessages(mapping, request, StringTable.getString(478408), null, messages);
        }
        
        // Removals happen before the new width, height, label length and ratio flag are written,
        // so saved defaults reflect both steps.
        applyRequestAttributes(request, reportChart);
        applyChartSettings(request, reportForm, reportChart);

        // Check the save default attributes check box
        if (reportForm.getSaveAsDefault())
            saveDefaultChartAttributes(user, reportChart);
        
        report.deleteItem(reportChart);
        
        logger.info(buildUserLabel(user)
            + StringTable.getString(478157) + reportForm.getReportName() + StringTable.getString(387533) + reportForm.getReportId() + StringTable.getString(478212) + chartPos + StringTable.getString(470796)
            + reportForm.getSurveyId());

        final String params[][] = new String[][] {
            new String[] {StringTable.getString(256486), StringTable.getString(468484)},
            new String[] {StringTable.getString(407268), reportId + ""},
            new String[] {StringTable.getString(407268), reportId + ""}
        };
        return createRedirect(mapping, request, StringTable.getString(468502), params);
    }

    
    /**
     * Flattens the chart's three maps into one map, stores it on the user info and persists it
     * through UserManager.updateUser. Plain attributes keep their keys. Label keys get the table
     * prefix 185218 and value keys the prefix 185221. Plain keys go in first, so a later label or
     * value entry with the same resulting key replaces them. Each value is copied with the String
     * constructor, so a null value in any map throws NullPointerException.
     */
    private void saveDefaultChartAttributes(User user, ChartAttributes reportChart) throws SurveyException {
        HashMap attributes = new HashMap();
        StringMap chartAttributes = reportChart.getAttributes();
        StringMap labelAttributes = reportChart.getLabelAttributes();
        StringMap valueAttributes = reportChart.getValueAttributes();
        Set attributeKeys, labelKeys, valueKeys;
        
        // Collect all attributes
        attributeKeys = chartAttributes.keySet();
        for (Iterator iter = attributeKeys.iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            String value = chartAttributes.get(key);
            attributes.put(new String(key), new String(value));
        }
        labelKeys = labelAttributes.keySet();
        for (Iterator iter = labelKeys.iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            String value = labelAttributes.get(key);
            attributes.put(new StringBuffer().append(StringTable.getString(185218)).append(key).toString(), new String(value));
        }
        valueKeys = valueAttributes.keySet();
        for (Iterator iter = valueKeys.iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            String value = valueAttributes.get(key);
            attributes.put(new StringBuffer().append(StringTable.getString(185221)).append(key).toString(), new String(value));
        }

        // Save the attributes in the user
        user.getUserInfo().setDefaultChartAttributes(attributes);
        UserManager.updateUser(user);
        logger.info(buildUserLabel(user)
            + StringTable.getString(478091));
    }


    /**
     * Each of width, height and label max length adds at most one message, because a field is
     * either blank or fails Integer.parseInt, never both. parseInt rejects decimals such as
     * "12.5", surrounding spaces and values beyond int range such as "3000000000". It accepts
     * negatives such as "-5", so only the format is checked, not the range. An empty result means
     * the form may be saved.
     */
    private ActionMessages validateAttributes(ReportElementAttributesForm reportForm) {

        ActionMessages errors = new ActionMessages();
        String chartWidth = reportForm.getChartWidth();
        String chartHeight = reportForm.getChartHeight();
        String labelMaxLength = reportForm.getLabelMaxLength();

        if (Utilities.isNullOrEmpty(chartWidth))
            addReversedMessage(errors, StringTable.getString(477908), StringTable.getString(477954));
        else {
            try {
                Integer.parseInt(chartWidth);
            }
            catch (Exception e) {
                addReversedMessage(errors, StringTable.getString(477908), StringTable.getString(477954));
            }
        }

        if (Utilities.isNullOrEmpty(chartHeight))
            addReversedMessage(errors, StringTable.getString(477965), StringTable.getString(478012));
        else {
            try {
                Integer.parseInt(chartHeight);
            }
            catch (Exception e) {
                addReversedMessage(errors, StringTable.getString(477965), StringTable.getString(478012));
            }
        }

        if (Utilities.isNullOrEmpty(labelMaxLength))
            addReversedMessage(errors, StringTable.getString(478024), StringTable.getString(478076));
        else {
            try {
                Integer.parseInt(labelMaxLength);
            }
            catch (Exception e) {
                addReversedMessage(errors, StringTable.getString(478024), StringTable.getString(478076));
            }
        }

        return errors;
    }

    /**
     * Writes the validated strings unchanged, so "0400" is stored as "0400", not "400". The ratio
     * flag becomes text by being appended to an empty buffer.
     */
    private void applyChartSettings(HttpServletRequest request, ReportElementAttributesForm reportForm, ChartAttributes reportChart) {
        reportChart.putAttribute(StringTable.getString(184956), reportForm.getChartHeight());
        reportChart.putAttribute(StringTable.getString(184976), reportForm.getChartWidth());
        reportChart.putAttribute(StringTable.getString(184995), reportForm.getLabelMaxLength());
        reportChart.putAttribute(StringTable.getString(354494), new StringBuffer().append("").append(reportForm.getShowRatioValues()).toString());
    }
    
    /**
     * The request parameter 477888 can carry several names, one per ticked entry. If the parameter
     * is absent, nothing was ticked and the chart is left as it is.
     */
    private void applyRequestAttributes(HttpServletRequest request, ChartAttributes reportChart) {
        String removedList[] = request.getParameterValues(StringTable.getString(477888));
        if (removedList != null) {
            // Remove each removed attribute
            for (int i = 0; i < removedList.length; i++) {
                // The first two characters are dropped to form the key, so an entry shorter than
                // two characters throws StringIndexOutOfBoundsException. A name starting with the
                // table string 185218 removes a label attribute; any other name removes a value
                // attribute.
                String removedName = removedList[i].substring(2);
                if(removedList[i].startsWith(StringTable.getString(185218)))
                    reportChart.removeLabelAttribute(removedName);
                else
                    reportChart.removeValueAttribute(removedName);
            }
        }
    }
    
    /**
     * Refills the chart fields and all three option lists of the form from the chart. A chart
     * whose general attribute map is null or empty first gets its defaults, which also changes the
     * chart object itself, so a first view shows filled fields.
     */
    private void loadFormAttributes(ReportElementAttributesForm reportForm, User user, ChartAttributes reportChart) {
        String userLang = reportForm.getUserLanguage();
        
        // If there aren't any attributes, load default
        if (reportChart.getAttributes() == null || reportChart.getAttributes().size() <= 0)
            reportChart.loadDefaultAttributes();

        // Load attributes into form
        reportForm.setChartHeight(reportChart.getAttribute(StringTable.getString(184956)));
        reportForm.setChartWidth(reportChart.getAttribute(StringTable.getString(184976)));
        reportForm.setLabelMaxLength(reportChart.getAttribute(StringTable.getString(184995)));
        // A missing or non-matching attribute gives false; see isAttributeTrue.
        reportForm.setShowRatioValues(isAttributeTrue(reportChart, StringTable.getString(354494)));

        // Load attribute selection option lists
        reportForm.setChartAttributes(buildLabelMaxLengthOptions(reportForm.getUserLanguage()));
        reportForm.setBarchartAttributes(buildBarchartOptions(reportChart.getLabelAttributes(), userLang));
        reportForm.setPiechartAttributes(buildPiechartOptions(reportChart.getValueAttributes(), userLang));
    }
    
    /**
     * Returns an empty list for a null or empty map, so no group headings appear. Otherwise three
     * group headings are always added, each a localized title paired with a fixed value. Under
     * each heading come only the keys whose current label is non-empty. A heading can therefore
     * stand with nothing beneath it.
     */
    private ArrayList buildBarchartOptions(StringMap currentAttribs, String userLang) {

        ArrayList opts = new ArrayList();
        
        if (currentAttribs == null || currentAttribs.size() <= 0)
            return opts;
        
        String title = Utilities.localize(StringTable.getString(474790), userLang);
        opts.add(new LabelValueBean(title, StringTable.getString(477729)));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185017));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185026));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345768));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345781));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185112));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345666));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(349922));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185080));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345693));
        
        title = Utilities.localize(StringTable.getString(477745), userLang);
        opts.add(new LabelValueBean(title, StringTable.getString(477783)));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185128));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345711));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345805));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345600));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(477860));

        title = Utilities.localize(StringTable.getString(475697), userLang);
        opts.add(new LabelValueBean(title, StringTable.getString(477795)));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(351241));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(122453));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(102762));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185037));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344676));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185049));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185164));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185164));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(351003));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185173));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(477829));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344765));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344799));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344835));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(477873));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(346776));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344228));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344278));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344259));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344929));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344945));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344965));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185093));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345829));
        
        return opts;
    }

    /**
     * Same layout as the bar chart list, with the same three headings and heading values but its
     * own key set, read from the value map. Here the middle group holds a single key.
     */
    private ArrayList buildPiechartOptions(StringMap currentAttribs, String userLang) {
        ArrayList opts = new ArrayList();
        
        if (currentAttribs == null || currentAttribs.size() <= 0)
            return opts;
        
        String title = Utilities.localize(StringTable.getString(474790), userLang);
        opts.add(new LabelValueBean(title, StringTable.getString(477729)));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185017));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185145));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185154));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(350127));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(350144));
        
        title = Utilities.localize(StringTable.getString(477745), userLang);
        opts.add(new LabelValueBean(title, StringTable.getString(477783)));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185128));
        
        title = Utilities.localize(StringTable.getString(475697), userLang);
        opts.add(new LabelValueBean(title, StringTable.getString(477795)));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(351241));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(102762));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(122453));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185164));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(351003));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185173));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(185202));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345911));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(477814));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345848));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(477829));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345929));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344765));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344799));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(344835));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(350192));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(477843));
        addOptionIfPresent(currentAttribs, opts, StringTable.getString(345829));

        return opts;
    }

    // Adds the attribute as an option only when it has a non-empty label
    private void addOptionIfPresent(StringMap currentAttribs, ArrayList atts, String key) {
        String label = currentAttribs.get(key);
        if (!Utilities.isNullOrEmpty(label))
            atts.add(new LabelValueBean(label, key));
    }


    /**
     * Builds a fixed, chart-independent list in a set order. Pairs of empty strings give blank
     * rows between groups. Rows with an empty value act as headings, their labels formed from
     * localized text plus an appended fragment. The remaining rows pair a localized label with an
     * option value. The list has two sections, and several labels appear in both with different
     * values.
     */
    private ArrayList buildLabelMaxLengthOptions(String userLang) {
        ArrayList opts = new ArrayList();

        // This row's value equals the one addAndUpdateAttribute writes into the new-attribute name
        // after an add.
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(474700), userLang), StringTable.getString(404334)));
        opts.add(new OptionBean("", ""));
        opts.add(new OptionBean(new StringBuffer().append(StringTable.getString(474744)).append(Utilities.localize(StringTable.getString(474750), userLang)).append(StringTable.getString(474784)).toString(), ""));
        opts.add(new OptionBean("", ""));
        opts.add(new OptionBean(new StringBuffer().append(Utilities.localize(StringTable.getString(474790), userLang)).append(StringTable.getString(811)).toString(), ""));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(474831), userLang), StringTable.getString(474869)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(474880), userLang), StringTable.getString(474917)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(474927), userLang), StringTable.getString(474969)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(474984), userLang), StringTable.getString(475029)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475047), userLang), StringTable.getString(475084)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475094), userLang), StringTable.getString(475137)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475153), userLang), StringTable.getString(475198)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475216), userLang), StringTable.getString(475254)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475265), userLang), StringTable.getString(475303)));
        opts.add(new OptionBean("", ""));
        opts.add(new OptionBean(new StringBuffer().append(Utilities.localize(StringTable.getString(475314), userLang)).append(StringTable.getString(811)).toString(), ""));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475351), userLang), StringTable.getString(475391)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475404), userLang), StringTable.getString(475449)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475467), userLang), StringTable.getString(475512)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475530), userLang), StringTable.getString(475572)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475587), userLang), StringTable.getString(475629)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475644), userLang), StringTable.getString(475684)));
        opts.add(new OptionBean("", ""));
        opts.add(new OptionBean(new StringBuffer().append(Utilities.localize(StringTable.getString(475697), userLang)).append(StringTable.getString(811)).toString(), ""));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475742), userLang), StringTable.getString(475782)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475795), userLang), StringTable.getString(475834)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475846), userLang), StringTable.getString(475880)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475887), userLang), StringTable.getString(475928)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475942), userLang), StringTable.getString(475985)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476001), userLang), StringTable.getString(476043)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476058), userLang), StringTable.getString(476096)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476107), userLang), StringTable.getString(476151)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476168), userLang), StringTable.getString(476208)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476221), userLang), StringTable.getString(476264)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476280), userLang), StringTable.getString(476325)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476343), userLang), StringTable.getString(476389)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476408), userLang), StringTable.getString(476455)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476475), userLang), StringTable.getString(476519)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476536), userLang), StringTable.getString(476571)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476579), userLang), StringTable.getString(476623)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476640), userLang), StringTable.getString(476689)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476711), userLang), StringTable.getString(476759)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476780), userLang), StringTable.getString(476825)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476843), userLang), StringTable.getString(476892)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476914), userLang), StringTable.getString(476964)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476987), userLang), StringTable.getString(477035)));
        opts.add(new OptionBean("", ""));
        // The second section starts here, built from the same kinds of spacer and heading rows as
        // the first.
        opts.add(new OptionBean(new StringBuffer().append(StringTable.getString(474744)).append(Utilities.localize(StringTable.getString(477056), userLang)).append(StringTable.getString(474784)).toString(), ""));
        opts.add(new OptionBean("", ""));
        opts.add(new OptionBean(new StringBuffer().append(Utilities.localize(StringTable.getString(474790), userLang)).append(StringTable.getString(811)).toString(), ""));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(474831), userLang), StringTable.getString(477090)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(477101), userLang), StringTable.getString(477136)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(477144), userLang), StringTable.getString(477179)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(477187), userLang), StringTable.getString(477233)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(477252), userLang), StringTable.getString(477301)));
        opts.add(new OptionBean("", ""));
        // This heading row has a localized label with no appended fragment. The row below appends
        // the fragment to its label yet still carries an option value.
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475314), userLang), ""));
        opts.add(new OptionBean(new StringBuffer().append(Utilities.localize(StringTable.getString(475351), userLang)).append(StringTable.getString(811)).toString(), StringTable.getString(477323)));
        opts.add(new OptionBean("", ""));
        opts.add(new OptionBean(new StringBuffer().append(Utilities.localize(StringTable.getString(475697), userLang)).append(StringTable.getString(811)).toString(), ""));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475742), userLang), StringTable.getString(477336)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475795), userLang), StringTable.getString(477349)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475846), userLang), StringTable.getString(477361)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476058), userLang), StringTable.getString(477368)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476107), userLang), StringTable.getString(477379)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476168), userLang), StringTable.getString(477396)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(477409), userLang), StringTable.getString(477454)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(477472), userLang), StringTable.getString(477516)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476221), userLang), StringTable.getString(477533)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476343), userLang), StringTable.getString(477549)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(476408), userLang), StringTable.getString(477568)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(477588), userLang), StringTable.getString(477633)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(477651), userLang), StringTable.getString(477697)));
        opts.add(new OptionBean(Utilities.localize(StringTable.getString(475644), userLang), StringTable.getString(477716)));
        
        return opts;
    }

    /**
     * Fills the shared admin page parts for this form. Navigation and breadcrumbs are always
     * loaded from the form's survey and report ids, so those ids must already be set. Only action
     * -1, the value every handler here passes, also loads page actions with both ids as parameters
     * and sets the page header from resourceName. Any other action value gets navigation and
     * breadcrumbs only.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm superForm,
        HttpServletRequest request, HttpServletResponse response, int action)
        throws Exception {

        ReportElementAttributesForm reportForm = (ReportElementAttributesForm)superForm;
        long surveyId = reportForm.getSurveyId();
        long reportId = reportForm.getReportId();


        loadObjectNavigation(mapping, superForm, request, surveyId);
        loadBreadcrumbs(mapping, superForm, request, reportId, 8);
        
        switch(action) {
        case -1:
            // Load page actions
            String reopt[][] = new String[][] {
                new String[] {StringTable.getString(-23318), surveyId + ""},
                new String[] {StringTable.getString(407268), reportId + ""}
            };
            loadPageActions(mapping, superForm, request, StringTable.getString(474648), reopt);
            setPageHeader(superForm, StringTable.getString(429123), StringTable.getString(474677), reportForm.getResourceName());
            break;
        }
    }

    /**
     * Uses a case-sensitive exact match against one table string; a null attribute counts as
     * false.
     */
    private boolean isAttributeTrue(ChartAttributes reportChart, String attribName) {
        String attribVal = reportChart.getAttribute(attribName);
        if (attribVal != null)
            return attribVal.equals(StringTable.getString(71044));
        else
            return false;
    }

}
