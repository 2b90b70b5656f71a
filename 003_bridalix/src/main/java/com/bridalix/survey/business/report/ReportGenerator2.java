/*
 * Creates, in the background, one drilldown report for each answer value of the chosen survey
 * questions. run loads the user's language and the survey, then walks request.columns. Each
 * question it finds is passed by type to a method that builds one DrilldownBean per rating level,
 * choice option or dropdown item. createFilteredReport turns each bean into a report: it copies
 * the request's report or creates a new one, appends the drilldown description, saves a filter,
 * updates the report and applies its filters.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class ReportGenerator2 extends Thread {

	final ReportGenerator request;
	Locale locale;
	String languageCode;
	String questionShortLabel;

	public ReportGenerator2(ReportGenerator request) {
		super();
		this.request = request;
		setPriority(3);
		setDaemon(true);
		setName("ReportGeneratorThread");
	}

	public void run() {
		try {
			// Returns before doing any work if a global stop of all threads has been signalled.
			if (SystemGlobals.isAllThreadsStopped()) {
				ReportGenerator.log.info("ReportGeneratorThread stopped: stop all threads event");
				return;
			}

			String language = request.user.getPreferences().getLanguage();
			locale = new Locale(request.user.getPreferences().getLanguage());
			questionShortLabel = Utilities.getMessage("global.questionShort", language);

			SurveyProxy survey = SurveyManager2.getSurvey(request.user, request.surveyId);
			languageCode = survey.getLanguageCode();

			// Positions from 0 up to and including the question count pass the check. A null
			// column array or a null question from getQuestionAt produces no reports.
			if (request.columns != null) {
				for (int i = 0; i < request.columns.length; i++) {
					int questionPosition = request.columns[i];
					if (0 <= questionPosition && questionPosition <= survey.getQuestionCount()) {
						Question question = survey.getQuestionAt(questionPosition);
						if (question != null) {
							dispatchByType(question, questionPosition);
						}
					}
				}
			}
		} catch (Exception e) {
			Utilities.handleError(null, e,
					"ReportGeneratorThread.run(), survey " + request.surveyId + ", user " + request.user.getUserId());
		}

	}

	private void dispatchByType(Question question, int position) {
		switch (question.getQuestionType()) {
		case Question.QUESTION_RATING: // rating
			addRatingDrilldowns((QuestionRating) question, position);
			break;
		case Question.QUESTION_MULTIPLE: // multiple choice
			addOptionDrilldowns((QuestionMultiple) question, position);
			break;
		case Question.QUESTION_DROPDOWN: // dropdown
			addItemDrilldowns((QuestionDropdown) question, position);
			break;
		default:
			break;
		}
	}

	/**
	 * Makes one report per level from the start level to the top level inclusive, with target type
	 * 1 and the level as position1. For start 1, top 5, minimum text "Poor" and maximum text
	 * "Great", the labels are "1 (Poor)", "2", "3", "4" and "5 (Great)". If start equals top, only
	 * the minimum text is added, because of the else-if.
	 */
	private void addRatingDrilldowns(QuestionRating rating, int position) {
		for (int i = rating.getRatingStartLevel(); i <= rating.getRatingLevel(); i++) {

			String label = i + "";
			if (i == rating.getRatingStartLevel()) {
				if (!Utilities.isNullOrEmpty(rating.getMinText())) {
					label += " (" + rating.getMinText() + ")";
				}

			} else if (i == rating.getRatingLevel()) {
				if (!Utilities.isNullOrEmpty(rating.getMaxText())) {
					label += " (" + rating.getMaxText() + ")";
				}
			}

			DrilldownBean bean = new DrilldownBean();
			bean.setQuestionId(rating.getQuestionId());
			bean.setTargetType(1);
			bean.setPosition1(i);

			createFilteredReport(rating, position, bean, label);
		}

		// The not-applicable answer gets its own report, encoded as position1 0.
		if (rating.getShowNA()) {
			String label = rating.getNALabel();

			DrilldownBean bean = new DrilldownBean();
			bean.setQuestionId(rating.getQuestionId());
			bean.setTargetType(1);
			bean.setPosition1(0);

			createFilteredReport(rating, position, bean, label);
		}
	}

	/**
	 * A question with no dropdown yields no reports. Each item is matched by its name as a type 4
	 * text value, and that name is also the label.
	 */
	private void addItemDrilldowns(QuestionDropdown dropdown, int position) {
		Dropdown items = dropdown.getDropdown();
		if (items == null) {
			return;
		}

		ArrayList list = items.getItems();
		for (int i = 0; i < list.size(); i++) {
			DropdownItem item = (DropdownItem) list.get(i);
			String itemName = item.getItemName();

			DrilldownBean bean = new DrilldownBean();
			bean.setQuestionId(dropdown.getQuestionId());
			bean.setTargetType(4);
			bean.setTextValue(item.getItemName());

			createFilteredReport(dropdown, position, bean, itemName);
		}
	}

	/**
	 * Each option becomes a type 2 drilldown, with its zero-based index in the option list as
	 * position1.
	 */
	private void addOptionDrilldowns(QuestionMultiple multiple, int position) {
		ArrayList options = multiple.getOptions();
		for (int i = 0; i < options.size(); i++) {
			QuestionMultipleOption option = (QuestionMultipleOption) options.get(i);
			String label = option.getText();

			DrilldownBean bean = new DrilldownBean();
			bean.setQuestionId(multiple.getQuestionId());
			bean.setTargetType(2);
			bean.setPosition1(i);

			createFilteredReport(multiple, position, bean, label);
		}
	}

	/**
	 * Appends " - ", the localized short question label, the position, ") " and the answer label
	 * to a buffer built from request.format, then truncates the result to 100 characters.
	 */
	private String buildReportTitle(int position, String label) {
		StringBuffer sb = new StringBuffer(request.format);
		sb.append(" ").append("-").append(" ");
		sb.append(questionShortLabel);
		sb.append(position);
		sb.append(")").append(" ");
		sb.append(label);

		return Utilities.truncate(sb.toString(), 100);
	}

	/**
	 * Returns true only when a report was obtained, given its filter and saved. The drilldown
	 * description goes on a new line after any existing description, and a null description counts
	 * as empty. The filter is named "position) label", cut to 100 characters.
	 */
	private boolean createFilteredReport(Question question, int position, DrilldownBean bean, String label) {

		// Declared outside the try so the error log can name the report once one was obtained; it
		// stays 0 if the failure came earlier.
		long reportId = 0L;
		try {
			SurveyProxy survey = SurveyManager2.getSurvey(request.user, request.surveyId);
			String reportTitle = buildReportTitle(position, label);
			String reportDesc = LinkResolver.getDrilldownReportName(survey,
					Utilities.getMessage("reportFilter.conditionText", locale), locale, bean);
			Report report = getBaseReport(reportTitle);

			if (report == null) {
				return false;
			}

			reportId = report.getReportId();
			String oldDesc = report.getDescription();
			if (oldDesc == null) {
				oldDesc = "";
			}
			report.setDescription(oldDesc + "\n" + reportDesc);

			ReportFilter filter = LinkResolver.createDrilldownFilter(bean);
			String filterName = position + ")" + " " + label;
			filterName = Utilities.truncate(filterName, 100);
			filter.setFilterName(filterName);
			report.saveNewFilter(filter);

			ReportManager.updateReport(request.user, report);
			ReportFilterProcessor.getInstance().applyReportFilters(report, survey);

			return true;
		} catch (Exception e) {
			ReportGenerator.log.error("ReportGenerator.createReportWithFilter(): unable to add report filter to auto created report "
					+ reportId + ", survey " + request.surveyId);

			return false;
		}
	}

	/**
	 * A positive request.reportId means the stored report is copied under the title; otherwise a
	 * new report is built and created. Either way the name is cut to 96 characters. Any exception
	 * is logged and returns null, so the caller skips this drilldown.
	 */
	private Report getBaseReport(String title) {
		try {
			if (request.reportId > 0) {
				Report rep = ReportManager.getReport(request.user, request.reportId, 0);
				return ReportManager.copyReport(request.user, rep, Utilities.truncate(title, 96));
			} else {
				Report report = createBaseReport(Utilities.truncate(title, 96), languageCode);
				ReportManager.createReport(request.user, report);
				return report;
			}

		} catch (Exception e) {
			ReportGenerator.log.error("ReportGenerator.getBaseReport(): unable to create/copy base report "
					+ request.reportId + ", survey " + request.surveyId + "\n" + Utilities.getStackTraceAsString(e));
			return null;
		}

	}

	/**
	 * Builds an unsaved report in the survey's language whose heading equals its name, stamped
	 * with the user and the current time. Its single element takes default attributes from the
	 * user's extra preference data, covers all questions and enables report types 1 and 8.
	 * Incomplete responses are included.
	 */
	private Report createBaseReport(String name, String languageCode) {
		HashMap map = request.user.getPreferences().getExtraData();

		Report report = new Report();
		report.setName(name);
		report.setLanguage(languageCode);
		report.setSurveyId(request.surveyId);
		report.setHeading(report.getName());
		report.setCreatedBy(request.user.getUserId());
		report.setCreatedDate(TimeUtil.getLongTime());

		ReportElement reportElement = new ReportElement();
		reportElement.createUserDefaultAttributes(map);
		reportElement.setName(Utilities.getMessage("report.mainElement", request.user.getPreferences().getLanguage()));
		reportElement.setAllQuestions(true);
		reportElement.setReportType(1, true);
		reportElement.setReportType(8, true);

		report.addElement(reportElement);
		report.setIncludeIncomplete(true);

		return report;
	}

}
