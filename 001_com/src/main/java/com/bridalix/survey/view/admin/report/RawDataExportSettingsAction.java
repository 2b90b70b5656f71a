/*
 * Lets an administrator view, edit, reset to defaults and save the raw data export settings stored
 * on a report document. execute runs every access check and fills the form with the report and
 * survey ids and names. It then calls the inherited execute, which dispatches to a handler. Each
 * handler reopens the report for the current user and uses the form's ids. copySettingsToForm and
 * copyFormToSettings read and write the same keys, so a key changed in one must change in the
 * other.
 */
package com.bridalix.survey.view.admin.report;

import app.report.ReportManager;

import app.report.SurveyDocument;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RawDataExportSettingsAction extends AdminDispatchAction {
	
	private static final String SETTINGS_KEY = "rawDataExportSettings";

	/*
	 * Checks feature access and the user's rights to the report and its
	 * survey before dispatching to the requested method.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The cast assumes the mapping binds this action to a RawDataExportSettingsForm; any other
		// form type throws ClassCastException here.
		RawDataExportSettingsForm tempForm = (RawDataExportSettingsForm) form;		
		User user = AdminViewUtils.getCurrentUser(request);	
		// Checks stop at the first failure, in this order: feature check 15, the global feature
		// switch, report permission, feature check 11, then survey access. Every failure except
		// the global switch writes a log line before forwarding.
		if (!AccessControl.hasFeatureAccess(user, 15)) {
			logger.info(buildUserLabel(user)
					+ StringTable.get(479598));
			return forwardTertiary(mapping, request, response, tempForm);
		} else if (!SystemGlobals.isFeatureEnabled(1)) {
			// A disabled global feature goes to the alternate forward and writes no log line.
			return forwardAlternate(mapping, request, response,
					(AdminActionForm) form);
		}		
		// The report id is read from the request, and the form's current report id is also passed
		// to the lookup.
		long reportId = Util.getRequestLongValue(request, StringTable.get(407268), tempForm.getReportId());
		// The report is opened only to learn its survey id, so openReport runs before permission
		// is checked, even for users who are then refused.
		SurveyDocument result = ReportManager.openReport(user, reportId, 0);
		long surveyId = result.getDefinitionId();
		String surveyName = LookupCache.lookup(3, surveyId);
		String reportName = LookupCache.lookup(4,	reportId);

		if (!checkPermission(user, reportId, surveyId, 2)) {
			logger.info(buildUserLabel(user)
					+ StringTable.get(467788) + reportName + StringTable.get(387533) + reportId
					+ StringTable.get(359170) + surveyName + StringTable.get(402707) + surveyId
					+ StringTable.get(387539));
			return forwardTertiary(mapping, request, response, tempForm);
		} else if (!AccessControl.hasFeatureAccess(user, 11)) {
			logger.info(buildUserLabel(user)
					+ StringTable.get(467743));
			return forwardTertiary(mapping, request, response, tempForm);
		}		
		Survey page = SurveyManager.getSurvey(user, surveyId);
		if (AdminViewUtils.isAccessDenied(user, page)) {
			logger.info(buildUserLabel(user)
					+ StringTable.get(479647) + reportName + StringTable.get(402707) + reportId
					+ StringTable.get(359170) + surveyName + StringTable.get(402707) + surveyId
					+ StringTable.get(387539));
			// Survey-level denial uses the primary forward, while the report and feature failures
			// above use the tertiary one.
			return forwardPrimary(mapping, request, response,
					tempForm);
		}		
		// These fields are set only after every check passes. The handlers and their log lines
		// read them back, so they must be filled before the inherited execute dispatches.
		tempForm.setReportId(reportId);
		tempForm.setReportName(reportName);
		// The resource name starts as the looked-up report name; the view and reset handlers
		// replace it with the document header.
		tempForm.setResourceName(reportName);
		tempForm.setSurveyId(surveyId);
		tempForm.setSurveyName(surveyName);
		return super.execute(mapping, form, request, response);	
	}

	/**
	 * Reopens the report from the id that execute put on the form and copies its stored settings
	 * into the form. loadFlags -1 makes populateSuperForm add the page actions and header before
	 * the edit view is shown.
	 */
	public ActionForward viewEditRawDataExportSettings(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		RawDataExportSettingsForm tempForm = (RawDataExportSettingsForm) form;		
		User user = AdminViewUtils.getCurrentUser(request);
		long reportId = tempForm.getReportId();
		SurveyDocument document = ReportManager.openReport(user,
				reportId, 0);
		tempForm.setResourceName(document.getHeader());
		tempForm.setReportId(reportId);
		copySettingsToForm(tempForm, user, document);
		logger.info(buildUserLabel(user)
				+ StringTable.get(479536) + tempForm.getReportName() + StringTable.get(359162)
				+ tempForm.getReportId() + StringTable.get(359170)
				+ tempForm.getSurveyName() + StringTable.get(359162)
				+ tempForm.getSurveyId() + StringTable.get(336143));
		populateSuperForm(mapping, tempForm, request, response,	-1);
		return forwardTo(mapping, request, StringTable.get(479342));
	}

	public ActionForward saveRawDataExportSettings(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		RawDataExportSettingsForm tempForm = (RawDataExportSettingsForm) form;		
		User user = AdminViewUtils.getCurrentUser(request);
		long reportId = tempForm.getReportId();
		SurveyDocument document = ReportManager.openReport(user,
				reportId, 0);
		// The form values must be on this document before activateReport. Swapping the two calls
		// would activate the document without the user's changes.
		copyFormToSettings(tempForm, user, document);
		ReportManager.activateReport(user, document);
		logger.info(buildUserLabel(user)
				+ StringTable.get(479484) + tempForm.getReportName() + StringTable.get(359162)
				+ tempForm.getReportId() + StringTable.get(359170)
				+ tempForm.getSurveyName() + StringTable.get(359162)
				+ tempForm.getSurveyId() + StringTable.get(336143));
		// Each row is a name and value pair for the redirect URL; the report id becomes text by
		// concatenation, e.g. 42 becomes "42".
		String[][] args = {
				{ StringTable.get(256486), StringTable.get(407257) },
				{ StringTable.get(407268), reportId + ""} };
		return createSuccessRedirect(mapping,
				request, Util.createUrl(mapping, StringTable.get(407247), args));
	}

	/**
	 * Applies initDefaults to the opened document and shows the result in the form. activateReport
	 * is not called, so nothing is stored until the user saves.
	 */
	public ActionForward getFactorySettings(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		RawDataExportSettingsForm tempForm = (RawDataExportSettingsForm) form;		
		User user = AdminViewUtils.getCurrentUser(request);
		long reportId = tempForm.getReportId();
		SurveyDocument document = ReportManager.openReport(user,
				reportId, 0);
		// This must come before copySettingsToForm, otherwise the form would show the stored
		// values instead of the defaults.
		document.initDefaults();
		copySettingsToForm(tempForm, user, document);
		logger.info(buildUserLabel(user)
				+ StringTable.get(479429) + tempForm.getReportName() + StringTable.get(359162)
				+ tempForm.getReportId() + StringTable.get(359170)
				+ tempForm.getSurveyName() + StringTable.get(359162)
				+ tempForm.getSurveyId() + StringTable.get(336143));
		populateSuperForm(mapping, tempForm, request, response,	-1);
		return forwardTo(mapping, request, StringTable.get(479342));
	}

	/*
	 * Copies settings from the form to the report document so they
	 * can be saved.
	 */
	private void copyFormToSettings(RawDataExportSettingsForm form,
			User user, SurveyDocument document) throws SurveyException {
		// The survey is loaded only for getHeight, which decides below whether the invitee choices
		// from the form are kept.
		Survey page = SurveyManager.getSurvey(user, document.getDefinitionId());		
		boolean includeAttributes = form.getIncludeAttributes();
		// Booleans are stored as the text "true" or "false", which copySettingsToForm reads back
		// with Utilities.parseBoolean.
		document.putTranslation(StringTable.get(357909), String.valueOf(includeAttributes));
		boolean includeInviteeId = form.getIncludeInviteeId();
		document.putTranslation(StringTable.get(357929), String.valueOf(includeInviteeId));
		boolean includeInviteeEmail = form.getIncludeInviteeEmail();
		document.putTranslation(StringTable.get(357949), String.valueOf(includeInviteeEmail));
		boolean includeInviteeName = form.getIncludeInviteeName();
		document.putTranslation(StringTable.get(357972), String.valueOf(includeInviteeName));
		String encoding = form.getEncoding();
		document.putTranslation(StringTable.get(357994), encoding);
		// This has to follow the three invitee puts above. When the survey value is not 0, the
		// form's invitee id, email and name choices are overwritten with one fixed string-table
		// value. Moving it earlier would let the form values win.
		if (page.getHeight() != 0) {
			document.putTranslation(StringTable.get(357929), StringTable.get(71398));
			document.putTranslation(StringTable.get(357949), StringTable.get(71398));
			document.putTranslation(StringTable.get(357972), StringTable.get(71398));
		}
		// Heading texts are stored exactly as the form holds them, with no trimming or empty
		// check.
		String headingRespondentId = form.getHeadingRespondentId();
		document.putTranslation(StringTable.get(185738), headingRespondentId);
		String headingStartDate = form.getHeadingStartDate();
		document.putTranslation(StringTable.get(185761), headingStartDate);
		String headingCompletedDate = form.getHeadingCompletedDate();
		document.putTranslation(StringTable.get(185781), headingCompletedDate);
		String headingLanguageCode = form.getHeadingLanguageCode();
		document.putTranslation(StringTable.get(185805), headingLanguageCode);
		String headingInviteeId = form.getHeadingInviteeId();
		document.putTranslation(StringTable.get(185828), headingInviteeId);
		String headingInviteeEmail = form.getHeadingInviteeEmail();
		document.putTranslation(StringTable.get(185848), headingInviteeEmail);
		String headingInviteeName = form.getHeadingInviteeName();
		document.putTranslation(StringTable.get(185871), headingInviteeName);
		String headingQuestion = form.getHeadingQuestion();
		document.putTranslation(StringTable.get(185893), headingQuestion);
		String headingInText = form.getHeadingInText();
		document.putTranslation(StringTable.get(185912), headingInText);
		String headingOption = form.getHeadingOption();
		document.putTranslation(StringTable.get(185929), headingOption);
		String headingOther = form.getHeadingOther();
		document.putTranslation(StringTable.get(185946), headingOther);
		String headingRow = form.getHeadingRow();
		document.putTranslation(StringTable.get(185962), headingRow);
		String headingCol = form.getHeadingCol();
		document.putTranslation(StringTable.get(185976), headingCol);
		String headingFreeText = form.getHeadingFreeText();
		document.putTranslation(StringTable.get(185990), headingFreeText);
		int multipleChoiceColumnType = form.getMultipleChoiceColumnType();
		document.putTranslation(StringTable.get(186009), String.valueOf(multipleChoiceColumnType));
		int valueHeadingMaxLength = form.getValueHeadingMaxLength();
		document.putTranslation(StringTable.get(186030), String.valueOf(valueHeadingMaxLength));
		String dataDelimiter = form.getDataDelimiter();
		document.putTranslation(StringTable.get(185563), dataDelimiter);
		String respondentDelimiter = form.getRespondentDelimiter();
		document.putTranslation(StringTable.get(185582), respondentDelimiter);
		boolean newLineAfterRespondent = form.getNewLineAfterRespondent();
		document.putTranslation(StringTable.get(185605), String.valueOf(newLineAfterRespondent));
		String replacementDataDelimiter = form.getReplacementDataDelimiter();
		document.putTranslation(StringTable.get(185631), replacementDataDelimiter);
		String replacementRespondentDelimiter = form.getReplacementRespondentDelimiter();
		document.putTranslation(StringTable.get(185654), replacementRespondentDelimiter);
		boolean includeTexts = form.getIncludeTexts();
		document.putTranslation(StringTable.get(185675), String.valueOf(includeTexts));
		// The enclosure settings are written only when texts are included. Otherwise the document
		// keeps its earlier enclosure values, which copySettingsToForm still loads.
		if (includeTexts) {
			String textEnclosedBy = form.getTextEnclosedBy();
			document.putTranslation(StringTable.get(185691), textEnclosedBy);
			String textEnclosedByReplace = form.getTextEnclosedByReplace();
			document.putTranslation(StringTable.get(185711), textEnclosedByReplace);
		}
	}

	/*
	 * Initializes the form from the settings in the report document.
	 */
	private void copySettingsToForm(RawDataExportSettingsForm form, User user,
			SurveyDocument document) throws SurveyException {
		Survey page = SurveyManager.getSurvey(user, document.getDefinitionId());
		form.setIncludeAttributes(Utilities.parseBoolean(document.translate(StringTable.get(357909))));
		form.setIncludeInviteeId(Utilities.parseBoolean(document.translate(StringTable.get(357929))));
		form.setIncludeInviteeEmail(Utilities.parseBoolean(document.translate(StringTable.get(357949))));
		form.setIncludeInviteeName(Utilities.parseBoolean(document.translate(StringTable.get(357972))));
		String encoding = document.translate(StringTable.get(357994));		
		// A null or empty stored encoding falls back to the system character encoding.
		if (Utilities.isNullOrEmpty(encoding)) {
			encoding = SystemGlobals.getCharacterEncoding();
		}
		form.setEncoding(encoding);
		form.setHeadingRespondentId(document.translate(StringTable.get(185738)));
		form.setHeadingStartDate(document.translate(StringTable.get(185761)));
		form.setHeadingCompletedDate(document.translate(StringTable.get(185781)));
		form.setHeadingLanguageCode(document.translate(StringTable.get(185805)));
		form.setHeadingInviteeId(document.translate(StringTable.get(185828)));
		form.setHeadingInviteeEmail(document.translate(StringTable.get(185848)));
		form.setHeadingInviteeName(document.translate(StringTable.get(185871)));
		form.setHeadingQuestion(document.translate(StringTable.get(185893)));
		form.setHeadingInText(document.translate(StringTable.get(185912)));
		form.setHeadingOption(document.translate(StringTable.get(185929)));
		form.setHeadingOther(document.translate(StringTable.get(185946)));
		form.setHeadingRow(document.translate(StringTable.get(185962)));
		form.setHeadingCol(document.translate(StringTable.get(185976)));
		form.setHeadingFreeText(document.translate(StringTable.get(185990)));
		// The default of 1 stays when parsing fails. Integer.parseInt throws NumberFormatException
		// for null as well, so "abc" or a null value both give 1, while "2" gives 2.
		int multipleChoiceColumnType = 1;
        try {
        	multipleChoiceColumnType = Integer.parseInt(document.translate(StringTable.get(186009)));
        } catch (NumberFormatException e) { }
		form.setMultipleChoiceColumnType(multipleChoiceColumnType);
		// Same pattern with a default of 25: a stored "40" gives 40, and anything unparseable
		// gives 25.
		int valueHeadingMaxLength = 25;
        try {
        	valueHeadingMaxLength = Integer.parseInt(document.translate(StringTable.get(186030)));
        } catch (NumberFormatException e) { }
		form.setValueHeadingMaxLength(valueHeadingMaxLength);
		form.setDataDelimiter(document.translate(StringTable.get(185563)));
		form.setRespondentDelimiter(document.translate(StringTable.get(185582)));
		form.setNewLineAfterRespondent(Utilities.parseBoolean(document.translate(StringTable.get(185605))));
		form.setReplacementDataDelimiter(document.translate(StringTable.get(185631)));
		form.setReplacementRespondentDelimiter(document.translate(StringTable.get(185654)));
		form.setIncludeTexts(Utilities.parseBoolean(document.translate(StringTable.get(185675))));
		form.setTextEnclosedBy(document.translate(StringTable.get(185691)));
		form.setTextEnclosedByReplace(document.translate(StringTable.get(185711)));
		
		// Anonymity is off when the survey's setting is 0
		form.setInvitationsAnonymityOff(page.getHeight() == 0);
	}

	/**
	 * Navigation and breadcrumbs are loaded for every flag value. Only -1, which both display
	 * handlers pass, also loads the page actions with the survey and report ids as footer
	 * arguments and sets the header from the resource name.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping,
			AdminActionForm form, HttpServletRequest request,
			HttpServletResponse response, int loadFlags) throws Exception {
		RawDataExportSettingsForm tempForm = (RawDataExportSettingsForm) form;		
		long surveyId = tempForm.getSurveyId();
		long reportId = tempForm.getReportId();
		
		loadObjectNavigation(mapping, form, request, surveyId);
		loadBreadcrumbs(mapping, form, request, reportId, 8);
		switch (loadFlags) {
			case -1: {
				String[][] footerArgs = {
					{ StringTable.get(-23318), surveyId + "" },
					{ StringTable.get(407268), reportId + "" }
				};
				loadPageActions(mapping, form, request, StringTable.get(479342),	footerArgs);
				setPageHeader(form, StringTable.get(479364), StringTable.get(479394), 
						tempForm.getResourceName());
				break;
			}
			default:
				break;
		}
	}
}
