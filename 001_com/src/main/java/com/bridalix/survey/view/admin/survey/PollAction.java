/*
 * Handles two poll pages: converting a poll into a survey, and a quick edit of the poll's chart.
 * Each view loads the survey, fills the form, calls populateSuperForm with a step number that
 * picks page actions and header, then forwards. Each submit handler changes state and redirects.
 * Chart settings live in a report document opened through ReportManager at the survey's session
 * row. loadChartSettings reads the first chart into the form, and saveChartSettings writes the
 * form back into the first chart, creating one if none exists.
 */
package com.bridalix.survey.view.admin.survey;

import report.ChartSettings;
import app.report.ReportManager;
import app.report.SurveyDocument;
import app.exception.SurveyException;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class PollAction extends SurveyModifyAction {

	private static final int POLL_TO_SURVEY_STEP = 1;
	private static final int QUICK_CHART_EDIT_STEP = 2;
	private static final String POLL_TO_SURVEY_PAGE = "pollToSurvey";
	private static final String QUICK_CHART_EDIT_PAGE = "quickChartEdit";
	private static final String POLL_SETUP_PAGE = "pollSetup";
	private static final String POLL_LOOK_FEEL_PAGE = "pollLookFeel";

	public ActionForward viewPollToSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser(request);
		PollForm pollForm = (PollForm) form;
		long surveyId = pollForm.getSurveyId();

		Survey survey = SurveyManager.getSurvey(user, surveyId);
		// Set before populateSuperForm because the page header is built from getResourceName. In
		// viewQuickChartEdit, loadChartSettings sets it for the same reason.
		pollForm.setResourceName(survey.getSessionOwner());
		logger.info(buildUserLabel(user) + StringTable.Strings.get(429339) + survey.getSessionOwner() + StringTable.Strings.get(402707)
				+ surveyId + StringTable.Strings.get(387539));
		populateSuperForm(mapping, (AdminActionForm) form, request, response, POLL_TO_SURVEY_STEP);
		return forwardTo(mapping, request, StringTable.Strings.get(429380));
	}

	public ActionForward viewQuickChartEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser(request);
		PollForm pollForm = (PollForm) form;
		long surveyId = pollForm.getSurveyId();

		Survey survey = SurveyManager.getSurvey(user, surveyId);
		loadChartSettings(pollForm, user, survey);
		logger.info(buildUserLabel(user) + StringTable.Strings.get(429291) + survey.getSessionOwner() + StringTable.Strings.get(402707)
				+ surveyId + StringTable.Strings.get(387539));

		populateSuperForm(mapping, (AdminActionForm) form, request, response, QUICK_CHART_EDIT_STEP);
		return forwardTo(mapping, request, StringTable.Strings.get(429176));
	}

	public ActionForward pollToSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser(request);
		PollForm pollForm = (PollForm) form;
		long surveyId = pollForm.getSurveyId();

		Survey survey = SurveyManager.getSurvey(user, surveyId);

		AdminViewUtils.prepareSurveyForEdit(user, survey);
		logger.info(buildUserLabel(user) + StringTable.Strings.get(429252) + survey.getSessionOwner() + StringTable.Strings.get(402707)
				+ surveyId + StringTable.Strings.get(387539));

		String[][] params = { { StringTable.Strings.get(256486), StringTable.Strings.get(405559) },
				{ StringTable.Strings.get(-23318), surveyId + "" } };
		String url = Util.createUrl(mapping, StringTable.Strings.get(405544), params);
		return createRedirectWithTwoParams(mapping, request, url, StringTable.Strings.get(425441));
	}

	public ActionForward saveQuickChartEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser(request);
		PollForm pollForm = (PollForm) form;
		long surveyId = pollForm.getSurveyId();
		Survey survey = SurveyManager.getSurvey(user, surveyId);

		// Validation runs before anything is written, so a failed check redisplays the edit page
		// with errors and leaves the report unchanged.
		ActionMessages messages = validateChartSettings(pollForm);
		if (hasAnyMessages(messages)) {
			populateSuperForm(mapping, pollForm, request, response, QUICK_CHART_EDIT_STEP);
			return forwardWithMessages(mapping, request, StringTable.Strings.get(429176), null, messages);
		}
		saveChartSettings(pollForm, user, survey);
		logger.info(buildUserLabel(user) + StringTable.Strings.get(429191) + survey.getSessionOwner() + StringTable.Strings.get(402707)
				+ surveyId + StringTable.Strings.get(387539));

		String[][] params = { { StringTable.Strings.get(256486), StringTable.Strings.get(418279) },
				{ StringTable.Strings.get(-23318), surveyId + "" } };
		return createSuccessRedirect(mapping, request, Util.createUrl(mapping, StringTable.Strings.get(405803), params));
	}

	/**
	 * Breadcrumbs and object navigation load for every step. Only POLL_TO_SURVEY_STEP and
	 * QUICK_CHART_EDIT_STEP add page actions and a header; any other step gets neither.
	 */
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response,
			int step) throws Exception {
		PollForm pollForm = (PollForm) form;
		long surveyId = pollForm.getSurveyId();
		loadBreadcrumbs(mapping, form, request, surveyId, 2);
		loadObjectNavigation(mapping, form, request, surveyId);

		String[][] params = { { StringTable.Strings.get(-23318), surveyId + "" } };
		switch (step) {
		case POLL_TO_SURVEY_STEP: {
			loadPageActions(mapping, form, request, StringTable.Strings.get(429044), params);
			setPageHeader(form, StringTable.Strings.get(429054), StringTable.Strings.get(429090), pollForm.getResourceName());
			break;
		}
		case QUICK_CHART_EDIT_STEP: {
			loadPageActions(mapping, form, request, StringTable.Strings.get(429110), params);
			setPageHeader(form, StringTable.Strings.get(429123), StringTable.Strings.get(429156), pollForm.getResourceName());
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The non-negative check runs only when validateRequired returns true, so each field gets at
	 * most one error. For a width of "" only the required error appears, for "-5" only the
	 * non-negative one, and for "300" none. Width and height are checked separately, so both can
	 * fail at once.
	 */
	private ActionMessages validateChartSettings(PollForm pollForm) {
		String loc = pollForm.getUserLanguage();
		ActionMessages errors = new ActionMessages();
		if (AdminViewUtils.validateRequired(errors, StringTable.Strings.get(428986), pollForm.getChartWidth(),
				StringTable.Strings.get(428997), loc)) {
			AdminViewUtils.validateNonNegativeInt(errors, StringTable.Strings.get(428986), pollForm.getChartWidth(),
					StringTable.Strings.get(428997), loc);
		}
		if (AdminViewUtils.validateRequired(errors, StringTable.Strings.get(429014), pollForm.getChartHeight(),
				StringTable.Strings.get(429026), loc)) {
			AdminViewUtils.validateNonNegativeInt(errors, StringTable.Strings.get(429014), pollForm.getChartHeight(),
					StringTable.Strings.get(429026), loc);
		}
		return errors;
	}

	private void saveChartSettings(PollForm pollForm, User user, Survey survey) throws SurveyException {
		// The form's report heading is stored as the document footer, and loadChartSettings reads
		// the footer back into reportHeading, so the value round-trips.
		SurveyDocument reportDoc = ReportManager.openReport(user, survey.getSessionRow(), 0);
		reportDoc.setFooter(pollForm.getReportHeading());

		/*
		 * we ignore the fact the the poll may have had more than one chart
		 * associated with it, in that case we modify the first chart
		 */
		ChartSettings chart = null;
		// With no items, a new chart gets the id from nextItemId, a title localized to the user's
		// language and visibility. It is appended before the form values are applied to it.
		if (reportDoc.getItems() != null && reportDoc.getItems().size() > 0) {
			chart = reportDoc.getItem(0);
		} else {
			chart = new ChartSettings(reportDoc.nextItemId());
			chart.setChartTitle(Utilities.getLocalized(StringTable.Strings.get(360633), user.getUserInfo().getLanguage()));
			chart.setVisible(true);
			reportDoc.appendItem(chart);
		}
		StringMap atts = chart.getAttributes();
		// Default chart attributes from the user's settings are filled in only when the chart has
		// none. The height and width put below are then added on top of them.
		if (atts == null || atts.size() == 0) {
			chart.setAttributes(user.getUserInfo().getDefaultChartAttributes());
		}
		// Flags 8, 9 and 10 are cleared before the form's chartType flag is set. When chartType is
		// one of those three, it is the only one of them left set.
		chart.setFlag(8, false);
		chart.setFlag(9, false);
		chart.setFlag(10, false);
		chart.setFlag(pollForm.getChartType(), true);

		chart.putAttribute(StringTable.Strings.get(184956), pollForm.getChartHeight());
		chart.putAttribute(StringTable.Strings.get(184976), pollForm.getChartWidth());
		// The chart is written back with updateItem, including a chart just appended, and the
		// report is then activated as the guest user.
		reportDoc.updateItem(chart);
		ReportManager.activateReport(SystemGlobals.getGuestUser(), reportDoc);

	}

	@SuppressWarnings("unchecked")
	private void loadChartSettings(PollForm pollForm, User user, Survey survey) throws SurveyException {
		long reportRow = survey.getSessionRow();
		// A session row of 0 or less means no report is opened. The warning is logged, and the
		// heading and chart fields keep whatever values the form already had.
		if (reportRow > 0) {
			SurveyDocument reportDoc = ReportManager.openReport(user, reportRow, 0);
			pollForm.setReportHeading(reportDoc.getFooter());
			/*
			 * we ignore the fact the the poll may have had more than one chart
			 * associated with it, in that case we display the first chart only.
			 */
			if (reportDoc.getItems() != null && reportDoc.getItems().size() > 0) {
				ChartSettings chart = reportDoc.getItem(0);
				if (chart != null) {
					// The chart type becomes the first set flag found from index 0 upward, the
					// counterpart of the single flag saveChartSettings sets. Without an attributes
					// map, height and width are left as they were.
					pollForm.setChartType(chart.getFlags().nextSetBit(0));
					StringMap atts = chart.getAttributes();
					if (atts != null) {
						pollForm.setChartHeight(atts.get(StringTable.Strings.get(184956)));
						pollForm.setChartWidth(atts.get(StringTable.Strings.get(184976)));
					}
				}
			}
		} else {
			logger.warn(buildUserLabel(user) + StringTable.Strings.get(428836) + survey.getSessionOwner() + StringTable.Strings.get(360740)
					+ survey.getSessionId());
		}
		// These lines run whether or not a report was found, so the header name and the three
		// chart-type options are always available to the page.
		pollForm.setResourceName(survey.getSessionOwner());
		String loc = pollForm.getUserLanguage();

		// The capacity of 3 matches the three options, each of which pairs a localized label with
		// a fixed value.
		ArrayList optionList = new ArrayList(3);
		optionList.add(new OptionBean(Utilities.getLocalized(StringTable.Strings.get(428866), loc), StringTable.Strings.get(149831)));
		optionList.add(new OptionBean(Utilities.getLocalized(StringTable.Strings.get(428910), loc), StringTable.Strings.get(149833)));
		optionList.add(new OptionBean(Utilities.getLocalized(StringTable.Strings.get(428952), loc), StringTable.Strings.get(185034)));
		pollForm.setChartTypes(optionList);

	}
}
