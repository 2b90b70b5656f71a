/*
 * Handles the admin screen where the chart attributes of one report element are viewed and edited.
 * A request first passes through execute, which checks the edition, plugin feature access, report
 * modify permission and survey lock. It then copies the report and survey ids and names onto the
 * ReportElementAttributesForm and hands on to the superclass, which routes to a handler; the
 * redirects here name that handler in an "action" parameter. Each handler loads the report again
 * through ReportManager.getReport, picks the element by position and changes its bar chart, pie
 * chart or common ("com_") attributes. It then either refills the form through loadFormFromElement
 * and populateSuperForm before forwarding, or redirects. Chart attribute names travel with a
 * two-character prefix: "b_" for bar chart, and anything else is treated as pie chart.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Every handler casts the incoming form to ReportElementAttributesForm, so the Struts mapping for
 * this action must bind that form class, or the casts throw ClassCastException.
 */
public class ReportElementAttributesAction extends AdminViewDispatchAction {
	/**
	 * Refers to struts configuration.
	 */
	private final static String ATTRIBUTES_FORWARD = "reportElementAttributes";
	private final static String CHART_ATTRIBUTES_FORWARD = "reportElementChartAttributes";

	public ReportElementAttributesAction() {
	}
	
	/**
	 * 
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		// The user is read before the guards because every later check, log line and manager call
		// is made on the user's behalf.
		User2 user = ActionUtil.getUser(request);
		ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
		
		// The edition check comes first, so a limited edition shows its own page before any access
		// or report lookup runs.
		if (!SystemGlobals.hasEdition(1)) {
			return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);
		}

		// Feature access is checked before the report is loaded, so a user without the feature
		// never causes a report lookup.
		if (!AccessControl.hasPluginFeatureAccess(user, 11)) {
			log.info(getLogStartText(user) + "does not have report edit feature access");
			return prepareNoAccessPage(mapping, request, response, reportForm);
		}

		// The reportId request parameter is read with the form's current reportId passed as the
		// fallback, so a form posted without the parameter keeps working on the same report.
		long reportId = Util.getRequestLongValue(request, "reportId", reportForm.getReportId());
		// The report has to be loaded before the permission check because the survey id that the
		// check needs comes from the report itself.
		Report report = ReportManager.getReport(user, reportId, 0);
		long surveyId = report.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		String surveyName = survey.getSurveyName();
		
		// The permission check needs both the report id and its survey id; on failure the attempt
		// is logged with report and survey names and the no-access page is shown.
		if (!ReportManager.hasReportAccess(user, reportId, surveyId, 2)) {
			log.info(getLogStartText(user) + "does not have permission to modify report, report '" +
					report.getName() + "'(id " + reportId + "), survey '" + surveyName + "' (id " + surveyId + ").");
			return prepareNoAccessPage(mapping, request, response, reportForm);
		}
		
		// A survey locked by another user blocks editing of its reports, even when the permission
		// check above passed.
		if (ActionUtil.isLockedForUser(user, survey)) {
			log.info(getLogStartText(user) + "cannot modify report '" +
					report.getName() + "'(id " + reportId + "): Survey '" + surveyName + "'(id: " + surveyId
					+ ")is locked by another user.");
			return prepareSurveyLockedPage(mapping, request, response, reportForm);
		}
		
		// These form values are what the handlers later rely on: populateSuperForm reads surveyId
		// and reportId from the form, and every log line reads the names from it.
		reportForm.setReportId(report.getReportId());
		reportForm.setReportName(report.getName());
		reportForm.setSurveyName(report.getName());
		reportForm.setSurveyName(survey.getSurveyName());
		reportForm.setSurveyId(survey.getSurveyId());

		// Only after all guards pass does the superclass pick and run the handler method, so none
		// of the handlers repeats the access checks.
		return super.execute(mapping, form, request, response);
	}
	
	/**
	 * Entry point.
	 */
	public ActionForward viewEditReportChartAttributes(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		// Entry handler: it shows the attributes of the element at the given position without
		// changing the element.
		ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
		User2 user = ActionUtil.getUser(request);
		// elementPos comes from the request and defaults to 0, the first element, when the
		// parameter is missing.
		int elementPos = Util.getRequestIntValue(request, "elementPos", 0);
		ReportElement element = ReportManager.getReport(user, reportForm.getReportId(), 0).getElement(elementPos);
		
		// Position and element id are stored on the form so the next post (delete or save) can
		// find the same element without the request parameter.
		reportForm.setElementPos(elementPos);
		reportForm.setElementId(element.getReportElementId());
		// This may call restoreFactoryAttributes on the element when it has no common attributes,
		// so even the view handler can change the loaded element.
		loadFormFromElement(reportForm, user, element);
		reportForm.setResourceName(element.getName());
		
		log.info(getLogStartText(user) + "goes to 'report element chart attributes'-screen, report '" +
				reportForm.getReportName() + "'(id " + reportForm.getReportId() +"), element position " +
				elementPos + ", survey id " + reportForm.getSurveyId());
		// Passing -1 selects the branch of populateSuperForm that also sets the action menu and
		// page heading.
		populateSuperForm(mapping, reportForm, request, response, -1);
		
		return prepareForward(mapping, request, ATTRIBUTES_FORWARD);
	}
	
	/**
	 * Adds and updates report element attributes (a single attribute).
	 */
	public ActionForward addAndUpdateAttribute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
		User2 user = ActionUtil.getUser(request);
		// The new attribute's name comes from the combobox built by getChartAttributeOptions, so
		// it normally carries a "b_" or "p_" prefix.
		String newAttributeName = reportForm.getNewAttributeName();
		String newAttributeValue = reportForm.getNewAttributeValue();
		int elementPos = Util.getRequestIntValue(request, "elementPos", 0);
		ReportElement element = ReportManager.getReport(user, reportForm.getReportId(), 0).getElement(elementPos);
		
		reportForm.setElementPos(elementPos);
		reportForm.setElementId(element.getReportElementId());
		
		// A null or empty name means no change; this is also what happens when a heading or blank
		// row of the combobox is chosen, since those have "" as value.
		if (!Utilities.isNullOrEmpty(newAttributeName)) {
			// The prefix decides the chart type and substring(2) strips it: "b_legendOn" sets bar
			// chart key "legendOn", while "p_angle" sets pie chart key "angle".
			if (newAttributeName.startsWith("b_")) {
				element.setBarchartAttribute(newAttributeName.substring(2), newAttributeValue);
			} else {
				element.setPiechartAttribute(newAttributeName.substring(2), newAttributeValue);
			}
			// Reset fields.
			reportForm.setNewAttributeName("default");
			reportForm.setNewAttributeValue("");
		}

		log.info(getLogStartText(user) + "has edited report element chart attributes, report '" +
				reportForm.getReportName() + "'(id " + reportForm.getReportId() +"), element position " +
				elementPos + ", survey id " + reportForm.getSurveyId());
		// The form is reloaded after the change so the bar and pie lists shown on the screen
		// include the value just set.
		loadFormFromElement(reportForm, user, element);
		populateSuperForm(mapping, reportForm, request, response, -1);
		
		return prepareForward(mapping, request, ATTRIBUTES_FORWARD);
	}
	
	/**
	 * Gets and loads factory settings for extra report element attributes.
	 */
	public ActionForward getFactorySettings(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
		User2 user = ActionUtil.getUser(request);
		int elementPos = Util.getRequestIntValue(request, "elementPos", 0);
		ReportElement element = ReportManager.getReport(user, reportForm.getReportId(), 0).getElement(elementPos);
		
		reportForm.setElementPos(elementPos);
		reportForm.setElementId(element.getReportElementId());
		// Factory attributes are restored on the element first, so loadFormFromElement then shows
		// the restored values rather than the old ones.
		element.restoreFactoryAttributes();
		loadFormFromElement(reportForm, user, element);
		reportForm.setResourceName(element.getName());
		
		log.info(getLogStartText(user) + "has restored report element chart attributes, report '" +
				reportForm.getReportName() + "'(id " + reportForm.getReportId() +"), element position " +
				elementPos + ", survey id " + reportForm.getSurveyId());
		populateSuperForm(mapping, reportForm, request, response, -1);
		
		return prepareForward(mapping, request, ATTRIBUTES_FORWARD);
	}
	
	/**
	 * Removes the selected chart attributes and redirects back to the attributes screen.
	 */
	public ActionForward deleteAttributes(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
		User2 user = ActionUtil.getUser(request);
		// Unlike the view handlers, the position and report id come from the form fields set on
		// the earlier screen, not from request parameters.
		int elementPos = reportForm.getElementPos();
		long reportId = reportForm.getReportId();
		
		removeDeletedAttributes(request, ReportManager.getReport(user, reportForm.getReportId(), 0).getElement(elementPos));

		log.info(getLogStartText(user) + "has deleted selected report element chart attributes, report '" +
				reportForm.getReportName() + "'(id " + reportForm.getReportId() +"), element position " +
				elementPos + ", survey id " + reportForm.getSurveyId());
		// A redirect, not a forward, goes back through viewEditReportChartAttributes with reportId
		// and elementPos as parameters, so the screen is rebuilt by the entry handler.
		return prepareRedirect(mapping, request, "reportElementAttributes_do",
				new String[][]{{"action", "viewEditReportChartAttributes"}, {"reportId", reportId+""}, {"elementPos", elementPos + ""}});
	}
	
	/**
	 * Saves the chart attributes of the report element and redirects to the report structure.
	 */
	public ActionForward saveReportElementAttributes(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
		User2 user = ActionUtil.getUser(request);
		int elementPos = reportForm.getElementPos();
		long reportId = reportForm.getReportId();

		// Validation runs on the raw form strings before the report is loaded, and its result
		// alone decides between redisplay and save.
		ActionMessages fieldMessages = validateChartForm(reportForm);
		
		Report report = ReportManager.getReport(user, reportForm.getReportId(), 0);
		ReportElement element = report.getElement(elementPos);

		// On field errors the screen is shown again with the messages and the element's stored
		// values; nothing is removed, set or saved.
		if (fieldErrorsExist(fieldMessages)) {
			// Loading from the element overwrites the form's width, height, label length and ratio
			// flag with the stored values, so the user's rejected input is replaced on redisplay.
			loadFormFromElement(reportForm, user, element);
			populateSuperForm(mapping, reportForm, request, response, -1);
			return prepareForward(mapping, request, ATTRIBUTES_FORWARD, null, fieldMessages);
		}

		// The order matters: deletions and form values are applied first, so the defaults saved
		// next and the update below both see the final attribute set.
		removeDeletedAttributes(request, element);
		applyFormToElement(request, reportForm, element);
		
		if (reportForm.getSaveAsDefault()) {
			// Defaults are stored only when the "save as default" box was checked; the element is
			// updated either way.
			saveDefaultAttributes(user, element);
		}
		
		// The report persists the element's attributes; this is the only call in these handlers
		// that hands the changed element back to the report.
		report.updateElementAttributes(element);

		log.info(getLogStartText(user) + "has modified report element chart attributes, report '" +
				reportForm.getReportName() + "'(id " + reportForm.getReportId() +"), element position " +
				elementPos + ", survey id " + reportForm.getSurveyId());
		// After a successful save the user goes back to the report structure screen rather than to
		// this one.
		return prepareRedirect(mapping, request, "reportStructure_do",
				new String[][]{{"action", "viewEditStructure"}, {"reportId", reportId+""}, {"reportId", reportId+""}});
	}
	
	/**
	 * Saves report element attributes as the user's default attributes.
	 */
	private void saveDefaultAttributes(User2 user, ReportElement element) {
		// Builds one flat map from three attribute maps: common attributes keep their own keys,
		// bar chart keys get "b_" and pie chart keys get "p_", the same prefixes the combobox
		// uses.
		HashMap map = new HashMap();
		CloneableStringMap elementAttributes = element.getElementAttributes();
		CloneableStringMap barchartAttributes = element.getBarchartAttributes();
		CloneableStringMap piechartAttributes = element.getPiechartAttributes();
		
		// Add all element attributes.
		for (String key : (Set<String>) elementAttributes.keySet()) {
			String value = elementAttributes.get(key);
			// new String(value) throws a NullPointerException if a map holds a null value, which
			// would abort the save before the user is updated.
			map.put(new String(key), new String(value));
		}
		// Add all barchart attributes.
		for (String key : (Set<String>) barchartAttributes.keySet()) {
			String value = barchartAttributes.get(key);
			// Example: bar chart key "legendOn" with value "true" is stored as "b_legendOn" →
			// "true".
			map.put("b_" + key, new String(value));
		}
		// Add all piechart attributes.
		for (String key : (Set<String>) piechartAttributes.keySet()) {
			String value = piechartAttributes.get(key);
			map.put("p_" + key, new String(value));
		}
		// Save.
		user.getPreferences().setExtraData(map);
		UserManager.updateThisUser(user);
		
		log.info(getLogStartText(user) + " has updated his/hers default advanced report element attributes.");
	}
	
	/**
	 * Validates that the chart size and label length fields are integers.
	 */
	private ActionMessages validateChartForm(ReportElementAttributesForm form) {
		// Each of the three fields is checked independently, so one request can report up to three
		// field errors, one per field.
		ActionMessages errors = new ActionMessages();
		String chartWidth = form.getChartWidth();
		String chartHeight = form.getChartHeight();
		String labelMaxLength = form.getLabelMaxLength();
		
		if (Utilities.isNullOrEmpty(chartWidth)) {
			addFieldError(errors, "reportElement.chartAttribute.error.chartWidth", "chartWidth");
		} else {
			try {
				// parseInt decides validity and its result is discarded: "300" and "-5" pass,
				// while "12a", " 300" with a space, and "3000000000" (above the int range) throw
				// and add an error.
				Integer.parseInt(chartWidth);
			} catch (Exception e) {
				addFieldError(errors, "reportElement.chartAttribute.error.chartWidth", "chartWidth");
			}
		}

		if (Utilities.isNullOrEmpty(chartHeight)) {
			addFieldError(errors, "reportElement.chartAttribute.error.chartHeight", "chartHeight");
		} else {
			try {
				Integer.parseInt(chartHeight);
			} catch (Exception e) {
				addFieldError(errors, "reportElement.chartAttribute.error.chartHeight", "chartHeight");
			}
		}
		
		if (Utilities.isNullOrEmpty(labelMaxLength)) {
			addFieldError(errors, "reportElement.chartAttribute.error.chartLabelLength", "labelMaxLength");
		} else {
			try {
				Integer.parseInt(labelMaxLength);
			} catch (Exception e) {
				addFieldError(errors, "reportElement.chartAttribute.error.chartLabelLength", "labelMaxLength");
			}
		}

		return errors;
	}
	
	/**
	 * Applies data from ReportElementAttributesForm to ReportElement.
	 */
	private void applyFormToElement(HttpServletRequest request,
									ReportElementAttributesForm form,
									ReportElement element) {
		// Values are stored as the form strings that validateChartForm has already checked, under
		// the "com_" keys that loadFormFromElement reads back.
		element.setElementAttribute("com_chartHeight", form.getChartHeight());
		element.setElementAttribute("com_chartWidth", form.getChartWidth());
		element.setElementAttribute("com_labelMaxLength", form.getLabelMaxLength());
		// The boolean is turned into the text "true" or "false" by string concatenation;
		// getBooleanAttribute later treats only "true" as set.
		element.setElementAttribute("com_showRatioValues", (form.getShowRatioValues() ? "" : "") + form.getShowRatioValues());
	}
	
	/**
	 * Removes the attributes named in the "deleteAttributeName" request parameters.
	 */
	private void removeDeletedAttributes(HttpServletRequest request, ReportElement element) {
		// Remove the attributes selected for deletion.
		String[] parameterValues = request.getParameterValues("deleteAttributeName");
		
		// getParameterValues returns null when no box was checked, so nothing is removed in that
		// case.
		if (parameterValues != null) {
			for (int i=0; i < parameterValues.length; i++) {
				// substring(2) assumes at least two characters; a value shorter than that throws
				// StringIndexOutOfBoundsException.
				String name = parameterValues[i].substring(2); //Remove prefix.

				// As when adding, only "b_" means bar chart; every other value, including ones
				// without a prefix, is removed from the pie chart map.
				if (parameterValues[i].startsWith("b_")) {
					element.removeBarchartAttribute(name);					
				} else {
					element.removePiechartAttribute(name);
				}
			}
		}
	}
	
	/**
	 * Loads the element's attributes into the form.
	 */
	private void loadFormFromElement(ReportElementAttributesForm form, User2 user, ReportElement element) {
		// The language is read once from the form and used for every heading and label this method
		// builds.
		String userLanguage = form.getUserLanguage();
		
		// Restore factory attributes if none are set.
		if (element.getElementAttributes() == null || element.getElementAttributes().size() <= 0) {
			// An element without common attributes gets its factory set first, so the "com_" reads
			// below return values instead of null.
			element.restoreFactoryAttributes();
		}
		
		form.setChartHeight(element.getElementAttribute("com_chartHeight"));
		form.setChartWidth(element.getElementAttribute("com_chartWidth"));
		form.setLabelMaxLength(element.getElementAttribute("com_labelMaxLength"));
		// The checkbox value is derived: only the exact text "true" turns it on.
		form.setShowRatioValues(getBooleanAttribute(element, "com_showRatioValues"));

		// Populate attributes-combobox.
		form.setChartAttributes(getChartAttributeOptions(form.getUserLanguage()));

		// Populate output, i.e. attributes for specific chart type.
		form.setBarchartAttributes(buildBarChartOptions(element.getBarchartAttributes(), userLanguage));
		form.setPiechartAttributes(buildPieChartOptions(element.getPiechartAttributes(), userLanguage));
	}

	/**
	 * Builds the bar chart display list: three heading rows (chart style, colors, labels and
	 * fonts) each followed by the attributes of that group that have a value. The list is empty
	 * when the map is null or empty, so no headings appear then.
	 */
	private ArrayList buildBarChartOptions(CloneableStringMap attributes, String language) {
		ArrayList list = new ArrayList();

		if (attributes != null && attributes.size() > 0) {
			// Add heading: Chart style:
			String chartStyleMsg = Utilities.getMessage("reportElement.chartAttributes.chartStyle", language);
			list.add(new LabelValueBean(chartStyleMsg, "chartStyleTitle"));
			// The order of these calls, not the map's order, sets the display order; an attribute
			// absent from the map is skipped.
			addAttributeOption(attributes, list, "3DModeOn");
			addAttributeOption(attributes, list, "3DDepth");
			addAttributeOption(attributes, list, "valueLinesOn");
			addAttributeOption(attributes, list, "valueLinesColor");
			addAttributeOption(attributes, list, "barType");
			addAttributeOption(attributes, list, "barOutlineOff");
			addAttributeOption(attributes, list, "barOutlineColor");
			addAttributeOption(attributes, list, "barwidth");
			addAttributeOption(attributes, list, "barShape");

			// Add heading: Colors:
			String colorsMsg = Utilities.getMessage("reportElement.chartAttributess.colors", language);
			list.add(new LabelValueBean(colorsMsg, "colorsTitle"));
			addAttributeOption(attributes, list, "background");
			addAttributeOption(attributes, list, "chartBackground");
			addAttributeOption(attributes, list, "chartForeground");
			addAttributeOption(attributes, list, "multiColorOn");
			addAttributeOption(attributes, list, "sampleColors");		

			// Add heading: Labels and Fonts:
			String labelsAndFontsMsg = Utilities.getMessage("reportElement.chartAttributes.labelsAndFonts", language);
			list.add(new LabelValueBean(labelsAndFontsMsg, "labelsAndFontTitle"));
			addAttributeOption(attributes, list, "chartTitle");
			addAttributeOption(attributes, list, "titleFont");
			addAttributeOption(attributes, list, "font");
			addAttributeOption(attributes, list, "barLabelsOn");
			addAttributeOption(attributes, list, "barLabelAngle");
			addAttributeOption(attributes, list, "barLabelFont");
			addAttributeOption(attributes, list, "legendOn");
			addAttributeOption(attributes, list, "legendOn");
			addAttributeOption(attributes, list, "legendPosition");
			addAttributeOption(attributes, list, "legendFont");
			addAttributeOption(attributes, list, "valueLabelsOn");
			addAttributeOption(attributes, list, "valueLabelAngle");
			addAttributeOption(attributes, list, "valueLabelPrefix");
			addAttributeOption(attributes, list, "valueLabelPostfix");
			addAttributeOption(attributes, list, "rangeLabelsOff");
			addAttributeOption(attributes, list, "range");
			addAttributeOption(attributes, list, "rangeAxisLabel");
			addAttributeOption(attributes, list, "rangeAxisLabelAngle");
			addAttributeOption(attributes, list, "rangeAxisLabelFont");		
			addAttributeOption(attributes, list, "sampleAxisLabel");
			addAttributeOption(attributes, list, "sampleAxisLabelFont");
			addAttributeOption(attributes, list, "sampleAxisLabelAngle");
			addAttributeOption(attributes, list, "autoLabelSpacingOn");
			addAttributeOption(attributes, list, "foreground");
			addAttributeOption(attributes, list, "alternateChartBackground");		
		}
		
		return list;
	}
	
	/**
	 * Builds the pie chart display list the same way: the same three headings, each followed by
	 * the pie attributes of that group that have a value, and an empty list when the map is null
	 * or empty.
	 */
	private ArrayList buildPieChartOptions(CloneableStringMap attributes, String language) {
		ArrayList list = new ArrayList();
		
		if (attributes != null && attributes.size() > 0) {
			String chartStyleMsg = Utilities.getMessage("reportElement.chartAttributes.chartStyle", language);
			list.add(new LabelValueBean(chartStyleMsg, "chartStyleTitle"));		
			// Attribute names here carry no prefix, since they are looked up directly in the pie
			// chart map.
			addAttributeOption(attributes, list, "3DModeOn");
			addAttributeOption(attributes, list, "angle");
			addAttributeOption(attributes, list, "depth");
			addAttributeOption(attributes, list, "sliceSeperatorOn");
			addAttributeOption(attributes, list, "sliceSeperatorColor");
			
			String colorsMsg = Utilities.getMessage("reportElement.chartAttributess.colors", language);
			list.add(new LabelValueBean(colorsMsg, "colorsTitle"));
			addAttributeOption(attributes, list, "background");
			addAttributeOption(attributes, list, "sampleColors");
			
			String labelsAndFontMsg = Utilities.getMessage("reportElement.chartAttributes.labelsAndFonts", language);
			list.add(new LabelValueBean(labelsAndFontMsg, "labelsAndFontTitle"));
			addAttributeOption(attributes, list, "chartTitle");
			addAttributeOption(attributes, list, "font");
			addAttributeOption(attributes, list, "titleFont");				
			addAttributeOption(attributes, list, "legendOn");
			addAttributeOption(attributes, list, "legendPosition");
			addAttributeOption(attributes, list, "legendFont");
			addAttributeOption(attributes, list, "percentLabelsOn");					
			addAttributeOption(attributes, list, "percentLabelStyle");
			addAttributeOption(attributes, list, "sampleLabelsOn");
			addAttributeOption(attributes, list, "sampleLabelStyle");
			addAttributeOption(attributes, list, "valueLabelsOn");
			addAttributeOption(attributes, list, "valueLabelStyle");
			addAttributeOption(attributes, list, "valueLabelAngle");
			addAttributeOption(attributes, list, "valueLabelPrefix");
			addAttributeOption(attributes, list, "valueLabelPostfix");									
			addAttributeOption(attributes, list, "insideLabelFont");
			addAttributeOption(attributes, list, "insideLabelColor");					
			addAttributeOption(attributes, list, "foreground");
		}
		
		return list;
	}
	
	/**
	 * Adds the attribute to the list if it has a value.
	 */
	private void addAttributeOption(CloneableStringMap attributes, ArrayList list,
			String attributeName) {
		// The looked-up value becomes the bean's label and the attribute name becomes its value,
		// so the screen shows the stored value next to the attribute it belongs to.
		String label = attributes.get(attributeName);

		// Null or empty values are left out, so an attribute set to "" disappears from the list.
		if (!Utilities.isNullOrEmpty(label)) {
			list.add(new LabelValueBean(label, attributeName));
		}
	}
	
	/**
	 * Builds the combobox of attributes that can be added. The first row has value "default", and
	 * blank rows and headings have value "" so choosing them changes nothing. Each real entry
	 * carries a "b_" or "p_" prefix that addAndUpdateAttribute uses to pick the chart map.
	 */
	private ArrayList getChartAttributeOptions(String language) {
		ArrayList list = new ArrayList();
		
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttributes.attribute.new", language), "default"));
		list.add(new OptionBean("", ""));
		// A heading row separates the bar chart entries from the pie chart entries further down.
		list.add(new OptionBean("---- " + Utilities.getMessage("reportElement.chartAttributes.bar", language) + " ----", ""));
		list.add(new OptionBean("", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttributes.chartStyle", language) + ": ", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.3DModeOn", language), "b_3DModeOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.3DDepth", language), "b_3DDepth"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.valueLinesOn", language), "b_valueLinesOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.valueLinesColor", language), "b_valueLinesColor"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.barType", language), "b_barType"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.barOutlineOff", language), "b_barOutlineOff"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.barOutlineColor", language), "b_barOutlineColor"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.barwidth", language), "b_barwidth"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.barShape", language), "b_barShape"));
		list.add(new OptionBean("", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttributes.colors", language) + ": ", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.background", language), "b_background"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.chartBackground", language), "b_chartBackground"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.chartForeground", language), "b_chartForeground"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.multiColorOn", language), "b_multiColorOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.sampleColors", language), "b_sampleColors"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.foreground", language), "b_foreground"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.alternateChartBackground", language), "b_alternateChartBackground"));
		list.add(new OptionBean("", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttributes.labelsAndFonts", language) + ": ", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.chartTitle", language), "b_chartTitle"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.titleFont", language), "b_titleFont"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.font", language), "b_font"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.barLabelsOn", language), "b_barLabelsOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.barLabelAngle", language), "b_barLabelAngle"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.barLabelFont", language), "b_barLabelFont"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.legendOn", language), "b_legendOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.legendPosition", language), "b_legendPosition"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.legendFont", language), "b_legendFont"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.valueLabelsOn", language), "b_valueLabelsOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.valueLabelAngle", language), "b_valueLabelAngle"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.valueLabelPrefix", language), "b_valueLabelPrefix"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.valueLabelPostfix", language), "b_valueLabelPostfix"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.rangeLabelsOff", language), "b_rangeLabelsOff"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.range", language), "b_range"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.rangeAxisLabel", language), "b_rangeAxisLabel"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.rangeAxisLabelAngle", language), "b_rangeAxisLabelAngle"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.rangeAxisLabelFont", language), "b_rangeAxisLabelFont"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.sampleAxisLabel", language), "b_sampleAxisLabel"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.sampleAxisLabelFont", language), "b_sampleAxisLabelFont"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.sampleAxisLabelAngle", language), "b_sampleAxisLabelAngle"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.autoLabelSpacingOn", language), "b_autoLabelSpacingOn"));
		list.add(new OptionBean("", ""));
		// The pie section repeats several attribute names from the bar section; only the "p_"
		// prefix tells them apart when posted.
		list.add(new OptionBean("---- " + Utilities.getMessage("reportElement.chartAttributes.pie", language) + " ----", ""));
		list.add(new OptionBean("", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttributes.chartStyle", language) + ": ", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.3DModeOn", language), "p_3DModeOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.angle", language), "p_angle"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.depth", language), "p_depth"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.sliceSeperatorOn", language), "p_sliceSeperatorOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.sliceSeperatorColor", language), "p_sliceSeperatorColor"));
		list.add(new OptionBean("", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttributes.colors", language), ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.background", language) + ": ", "p_background"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.pieSampleColors", language), "p_sampleColors"));
		list.add(new OptionBean("", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttributes.labelsAndFonts", language) + ": ", ""));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.chartTitle", language), "p_chartTitle"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.titleFont", language), "p_titleFont"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.font", language), "p_font"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.legendOn", language), "p_legendOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.legendPosition", language), "p_legendPosition"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.legendFont", language), "p_legendFont"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.percentLabelsOn", language), "p_percentLabelsOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.sampleLabelsOn", language), "p_sampleLabelsOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.valueLabelsOn", language), "p_valueLabelsOn"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.valueLabelPrefix", language), "p_valueLabelPrefix"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.valueLabelPostfix", language), "p_valueLabelPostfix"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.insideLabelFont", language), "p_insideLabelFont"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.insideLabelColor", language), "p_insideLabelColor"));
		list.add(new OptionBean(Utilities.getMessage("reportElement.chartAttribute.foreground", language), "p_foreground"));
		
		return list;
	}

	/**
	 * Sets the context guide and crumbs for every call, and also the action menu and page heading
	 * when surveyAccess is -1, the value each handler here passes.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
			HttpServletResponse response, int surveyAccess) {
		ReportElementAttributesForm reportForm = (ReportElementAttributesForm)form;
		// The ids come from the form, so execute must already have filled them in; otherwise the
		// guide, crumbs and menu point at whatever ids the form still holds.
		long surveyId = reportForm.getSurveyId();
		long reportId = reportForm.getReportId();
		
		setContextGuideSurvey(mapping, form, request, surveyId);
		setCrumbs(mapping, form, request, reportId, 8);

		switch (surveyAccess) {
		case -1:
			setActionMenu(mapping, form, request, "reportElementChartAttributes",
					new String[][] { { "surveyId", surveyId + "" }, { "reportId", reportId + ""} });
			// The element name stored in resourceName by the view and restore handlers supplies
			// the heading text; addAndUpdateAttribute and the save error path do not set it here.
			setPageAttributes(form, "images/big/report_edit_48_48.png", "reportElement.advanced", reportForm.getResourceName());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true only when the stored text is exactly "true": a missing attribute gives false,
	 * and so do "TRUE" and "yes".
	 */
	private boolean getBooleanAttribute(ReportElement element, String attributeName) {
		String elementAttribute = element.getElementAttribute(attributeName);
		
		if (elementAttribute != null) {
			return (elementAttribute.equals("true"));
		}

		return false;
	}
}
