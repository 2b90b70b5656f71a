/*
 * Loads, creates, copies, publishes, rebuilds and deletes survey reports, and keeps drill-down
 * sub-reports linked to the report they were derived from. Reads go through loadReport, which
 * serves BusinessCache first and otherwise reads ReportDao, validates, prepares and caches the
 * report. Writes update the DAO, BusinessCache, PermissionCache names and the survey's report id
 * list together. Access is granted by a report-level permission or, failing that, survey-level
 * access. A single instance registers with EventBusManager and reacts to survey creation, import,
 * load, deletion and respondent events, logging rather than propagating their failures.
 */
package com.bridalix.survey.business.report;

import app.export.EntryStore;
import app.export.FilterStore;
import app.export.ReportAttributeStore;
import app.export.ReportDao;
import app.export.ReportElementDao;
import app.export.RespondentDao;

import app.errors.DataAccessException;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.BusinessCache;
import com.bridalix.survey.business.ClusterCacheManager;
import com.bridalix.survey.business.PermissionCache;
import com.bridalix.survey.business.PermissionChecker;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SurveyConfigurator;
import com.bridalix.survey.business.RecordStore;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.AbandonedSurveyEvent;
import com.bridalix.survey.event.events.ImportedSurveyEvent;
import com.bridalix.survey.event.events.LoadSurveyEvent;
import com.bridalix.survey.event.events.NewReportEvent;
import com.bridalix.survey.event.events.NewSurveyEvent;
import com.bridalix.survey.event.events.PreDeleteRespondentsEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.event.events.ReportDeletedEvent;
import com.bridalix.survey.event.events.RespondentCompleteEvent;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import error.CodedException;

import static text.StringTable.decode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ReportManager implements IEventListener {

	/**
	 * Shared by all static and instance methods; message texts come from the string table.
	 */
	final private static Logger LOG = Logger.getLogger(decode(191693));

	/**
	 * Set once by the constructor; the constructor refuses to run a second time, so only one
	 * listener is ever registered on the event bus.
	 */
	private static ReportManager instance;
	/**
	 * Access modes for getReport: ACTION_ADD returns the report without rebuilding it, and
	 * ACTION_APPEND forces a rebuild for reports that are not defaulted (see applyAccessMode).
	 */
	public static final int ACTION_ADD = 0;
	public static final int ACTION_ADD_PERMISSIONS = 1;
	public static final int ACTION_APPEND = 2;

	/**
	 * Returns the registered instance, or creates it on first use; the constructor stores itself
	 * in instance, so later calls return that same object.
	 */
	public static ReportManager getInstance() {

		if (instance != null) {
			return (instance);
		}

		return (new ReportManager());
	}

	/**
	 * Registers this object for seven event bus channels before returning. Constructing a second
	 * instance throws IllegalStateException so that events are not delivered twice.
	 */
	private ReportManager() {

		super();
		if (instance == null) {
			instance = this;
			EventBusManager.instance().addListener(this, 0, 3);
			EventBusManager.instance().addListener(this, 0, 8);
			EventBusManager.instance().addListener(this, 4, 1);
			EventBusManager.instance().addListener(this, 4, 0);
			EventBusManager.instance().addListener(this, 4, 5);
			EventBusManager.instance().addListener(this, 4, 19);
			EventBusManager.instance().addListener(this, 4, 3);
		} else {
			throw (new IllegalStateException(decode(376772)));
		}
	}

	/**
	 * Loads the report through the cache, then refuses reports for which isStateOne holds, with a
	 * severity-3 CodedException. Read access (level 1) is checked only when getDecimal is false.
	 */
	public static ReportContext getReport(User user, long reportId, int actionType)
			throws CodedException {

		CodedException exception;
		ReportContext reportContext = loadReport(reportId);
		if (reportContext.isStateOne()) {
			exception = new CodedException(decode(376640) + reportId + decode(376684));

			exception.setSeverity(3);
			throw (exception);
		}

		if (!reportContext.getDecimal()) {
			requireAccess(user, reportId, reportContext.getSurveyId(), 1);
		}

		// The survey is read as the calling user, so a user without survey access can still fail
		// here after passing the report check.
		Survey survey = SurveyManager.getSurvey(user,
				reportContext.getSurveyId());

		// A report older than the last survey change is revalidated in place; the cached object is
		// the one modified.
		if (reportContext.getLastTime() < survey.getLastModified()) {
			LOG.debug(decode(376741) + reportId);
			reportContext.validate();
		}

		// Only dirty reports are rebuilt, and ACTION_ADD skips the rebuild entirely;
		// applyAccessMode also returns early for ACTION_ADD.
		if (reportContext.isDirty() && actionType != ACTION_ADD) {
			applyAccessMode(reportContext, actionType);
		}

		return (reportContext);
	}

	/**
	 * Returns the sub-report for one drill-down of srcReport, built from the dstReport template,
	 * or null when the feature is off or the source is not dirty. An existing sub-report is reused
	 * when it is still current, otherwise it is reset and rebuilt; either way syncReportState then
	 * brings its data up to date.
	 */
	public static ReportContext createDrilldownReport(User user, long srcReport,
			long dstReport, DrilldownBean drilldown) throws CodedException {

		if (!SystemGlobals.isFeatureEnabled(1)) {
			LOG.debug(decode(376075));
			return (null);
		}

		if (!PermissionChecker.hasSystemPermission(user, 64)) {

			throw (new AccessDeniedException(
					decode(376146) + user));
		}

		// Ids of zero or below are rejected before any load.
		if (srcReport <= 0) {
			throw (new IllegalArgumentException(
					decode(376179) + srcReport));

		}

		if (dstReport <= 0) {
			throw (new IllegalArgumentException(
					decode(376239) + dstReport));
		}

		ReportContext fromReport = loadReport(srcReport);
		if (fromReport == null) {
			throw (new IllegalArgumentException(
					decode(376305) + srcReport
							+ decode(376362)));
		}

		if (!fromReport.isDirty()) {
			LOG.debug(decode(376373) + srcReport);
			return (null);
		}

		ReportContext toReport = loadReport(dstReport);
		if (toReport == null) {
			throw (new IllegalArgumentException(
					decode(376433)
							+ dstReport
							+ decode(376492)
							+ srcReport));
		}

		Survey survey = SurveyManager.getSurvey(user,
				fromReport.getSurveyId());

		// The drill-down key maps, on the source report, to the id of a sub-report built earlier;
		// 0 or less means none exists yet.
		String subReportKey = DrilldownFactory.getKey(drilldown);
		long subReportId = fromReport.getIdByKey(subReportKey);

		ReportContext subReport = null;
		if (subReportId > 0) {
			try {
				subReport = loadReport(subReportId);
			} catch (Exception e) {
				LOG.info(decode(376522)
						+ subReportId
						+ decode(376576) + subReportKey
						+ decode(376586) + e.toString());

				fromReport.removeId(subReportId);
				removeDrilldowns(subReportId);
				subReport = null;
			}
		}

		if (subReport == null) {
			subReport = buildDrilldown(survey, fromReport, toReport,
					drilldown);
		} else {
			// srcChanged is true when the source was modified after the sub-report, e.g. sub
			// lastTime 100 and source lastTime 150.
			boolean srcChanged = subReport.getLastTime() < fromReport
					.getLastTime();

			// hasChanged is true whenever the sub-report is not dirty or its mode is 1; only a
			// dirty sub-report with mode other than 1 counts as unchanged.
			boolean hasChanged = !(subReport.isDirty() && subReport
					.getMode() != 1);

			if (hasChanged || srcChanged) {
				resetDependentReport(fromReport, subReport.getReportId());
			}

			// A rebuild happens when hasChanged or srcChanged is true or the mode is 1, so a reset
			// sub-report is never returned.
			if (hasChanged || srcChanged || subReport.getMode() == 1) {
				subReport = buildDrilldown(survey, fromReport, toReport,
						drilldown);
			}
		}

		// Kept as a guard; buildDrilldown throws rather than returning null.
		if (subReport == null) {
			return (null);
		}

		syncReportState(survey, fromReport, subReport);

		return (subReport);
	}

	/**
	 * Builds breadcrumb links from the report's root down to this report. It walks from the given
	 * report through getNextOf until it reaches the root id held in getWarnTime, then adds the
	 * root and reverses the list. For a chain C to B to root R, the links come out as R, B, C; C,
	 * the current page, has a null location so it is not a link.
	 */
	public static LinkBean[] getReportLinks(ReportContext reportContext)
			throws Exception {

		Locale locale = new Locale(reportContext.getStateLabel());
		ArrayList links = new ArrayList();
		// The root's drill-down map supplies the key, and so the label, for each report on the
		// chain.
		long rootReportId = reportContext.getWarnTime();
		ReportContext rootReport = loadReport(rootReportId);
		long surveyId = rootReport.getSurveyId();
		// Labels are resolved as the system user because breadcrumbs are built without a
		// requesting user.
		Survey survey = SurveyManager.getSurvey(SystemGlobals.getSystemUser(), surveyId);

		long reportId = reportContext.getReportId();
		while (rootReportId != reportId) {
			ReportContext report = loadReport(reportId);
			String aggDrilldown = rootReport.getKeyById(reportId);
			String message = DrilldownFactory.getLabel(survey, locale,
					aggDrilldown);

			String reportUrl = null;
			if (reportId != reportContext.getReportId()) {
				reportUrl = DrilldownFactory.getLocation(aggDrilldown);
			}

			LinkBean link = new LinkBean();
			link.setName(message);
			link.setLocation(reportUrl);

			links.add(link);
			reportId = report.getNextOf();
		}

		LinkBean link = new LinkBean();
		// The root link's text is a localized message plus a separator, with the root's element id
		// appended when it is not empty.
		String message = Utilities.getMessage(decode(376063),
				locale) + decode(1953);

		if (!Utilities.isNullOrEmpty(rootReport.getElementId())) {
			message = message + rootReport.getElementId();
		}

		link.setName(message);
		link.setLocation(getReportUrl(rootReportId));
		links.add(link);

		Collections.reverse(links);

		return (LinkBean[]) links.toArray(new LinkBean[links.size()]);
	}

	/**
	 * Users with level-0 survey access get the full list straight from ReportDao. Everyone else
	 * gets only the reports whose level-1 permission check passes, each built as a ListItem from
	 * the cached name.
	 */
	public static ArrayList getReportList(User user, Survey survey)
			throws DataAccessException, AccessDeniedException {

		long surveyId = survey.getSurveyId();

		if (SurveyManager.hasAccess(user, surveyId, 0)) {
			try {
				ReportDao reportsDao = new ReportDao();
				return (reportsDao.listReportItems(surveyId, false));
			} catch (DataAccessException dae) {

				dae.addContext(decode(376033));
				throw (dae);
			}
		}

		ArrayList surveyReportIds = survey.getReportIds();
		ArrayList userReports = new ArrayList();
		for (int index = 0; index < surveyReportIds.size(); ++index) {
			// Report ids are stored in the survey's list as Long objects; the cast would fail on
			// any other type.
			long reportId = (Long) surveyReportIds.get(index);

			try {
				PermissionChecker.checkPermission(user, 4,
						reportId, 1);
				String title = PermissionCache.getName(4, reportId);
				ListItem listItem = new ListItem(reportId, title);

				userReports.add(listItem);
			} catch (AccessDeniedException ade) {
				// reports the user may not read are left out
			}
		}

		return (userReports);
	}

	/**
	 * Persists a new report, caches it and records its name. Requires level-6 survey access. Only
	 * when isStateZero holds is the report added to the survey's report list and a NewReportEvent
	 * sent. A publisher without level-0 survey access is also given level-0 permission on the new
	 * report so they can still reach it.
	 */
	public static void publishReport(User user, ReportContext report)
			throws DataAccessException, AccessDeniedException {

		if (!SurveyManager.hasAccess(user, report.getSurveyId(), 6)) {

			throw new AccessDeniedException();
		}

		try {
			LOG.debug(decode(375962)
					+ report.getSurveyId() + decode(
							200197) + report.getStackTrace());

			// Preparation runs before the insert so the stored row already carries owner text,
			// locale, time zone and survey language.
			prepareContext(report);
			ReportDao reportsDao = new ReportDao();
			reportsDao.addReportItem(report);
			// The report is cached only after addReportItem succeeds, so a failed insert leaves
			// the cache unchanged.
			BusinessCache.putReport(report);
			PermissionCache.putName(4, report
					.getReportId(), report.getStackTrace());

			if (report.isStateZero()) {

				updateReportList(report.getSurveyId(), report
						.getReportId(), true);
				if (!SurveyManager.hasAccess(
						user, report.getSurveyId(), 0)) {

					ResourcePermissions resourcePermissions = new ResourcePermissions();
					resourcePermissions.setResourceType(4);
					resourcePermissions.setResourceId(report
							.getReportId());

					resourcePermissions
							.setPermission(0);

					user.addResourcePermissions(resourcePermissions);
					UserManager.saveUser(SystemGlobals.getSystemUser(), user);

				}

				NewReportEvent createEvent = new NewReportEvent(null);
				createEvent.setUserId(user.getUserId());
				createEvent.setSurveyId(report.getSurveyId());
				createEvent.setReportId(report.getReportId());
				createEvent.setReportName(report.getStackTrace());
				EventBusManager.instance().send(
						createEvent, 4, 15);
			}
		} catch (DataAccessException dae) {
			dae.addContext(decode(376004));
			throw (dae);
		}
	}

	/**
	 * Clones the source, renames it, assigns the caller as owner and stamps both times with the
	 * current clock before publishing the copy. The copy's filter data is then written for the
	 * survey.
	 */
	public static ReportContext copyReport(User user, ReportContext srcReport,
			String reportName)

			throws CodedException {

		if (!SurveyManager.hasAccess(user, srcReport.getSurveyId(), 6)) {

			throw (new AccessDeniedException());
		}

		try {
			ReportContext dstReport = (ReportContext) srcReport.clone();
			dstReport.setStackTrace(reportName);
			dstReport.setAllQuestionsId(user.getUserId());
			dstReport.setConfigId(Clock.now());
			dstReport.setLastTime(Clock.now());
			publishReport(user, dstReport);

			Survey survey = SurveyManager.getSurvey(user,
					srcReport.getSurveyId());

			ReportFilter.getInstance().writeReport(dstReport, survey);
			return (dstReport);
		} catch (AccessDeniedException ade) {
			throw (ade);
		} catch (DataAccessException dae) {
			dae.addContext(decode(375882));
			throw (dae);
		} catch (CloneNotSupportedException ce) {
			throw (new CodedException(
					decode(375909)
							+ Utilities.getStackTraceAsString(ce)));
		}
	}

	/**
	 * Rewrites filter data for every report of the survey. Each report is loaded as the system
	 * user with ACTION_ADD, so nothing is rebuilt first. The first data failure stops the loop.
	 */
	public static void writeSurveyReports(User user, Survey survey)
			throws CodedException {

		ArrayList reportIds = survey.getReportIds();
		for (int index = 0; index < reportIds.size(); ++index) {
			long reportId = (Long) reportIds.get(index);

			try {
				ReportContext report = getReport(SystemGlobals.getSystemUser(),
						reportId, ACTION_ADD);
				ReportFilter.getInstance().writeReport(report, survey);
			} catch (DataAccessException dae) {
				dae.addContext(decode(347671));
				throw (dae);
			}
		}
	}

	/**
	 * Creates two standard reports for a survey, each with one all-questions element; they differ
	 * only in the report-type flags set on the element. Both are published as the system user,
	 * after the caller's level-6 access has been checked here.
	 */
	public static void createDefaultReports(User user, long surveyId)
			throws DataAccessException, AccessDeniedException {

		if (!SurveyManager.hasAccess(user, surveyId, 6)) {

			throw new AccessDeniedException();
		}

		Survey survey = SurveyManager.getSurvey(SystemGlobals.getSystemUser(),
				surveyId);

		// The survey's language fills the report's state label, which getReportLinks later uses as
		// the locale.
		String surveyName = survey.getLanguage();

		// Both elements start from the user's own default chart attributes, applied before the
		// name and type flags are set.
		HashMap defaultChartAttributes = user.getUserInfo()
				.getDefaultChartAttributes();

		ReportContext reportContext = new ReportContext();
		reportContext.setStackTrace(Utilities.getLocalizedText(decode(375275),
				user.getUserInfo().getLanguage()));

		// publishReport runs prepareContext, which sets allQuestionsText again from the owner's
		// display text.
		reportContext.setAllQuestionsText(Utilities.getLocalizedText(decode(375295),
				user.getUserInfo().getLanguage()));

		reportContext.setStateLabel(surveyName);
		reportContext.setNextId(surveyId);
		// The element id is set to the report's own localized title, and this becomes the root
		// breadcrumb suffix in getReportLinks.
		reportContext.setElementId(reportContext.getStackTrace());
		reportContext.setAllQuestionsId(user.getUserId());
		reportContext.setConfigId(Clock.now());

		ReportElement reportElement = new ReportElement();
		reportElement.createUserDefaultAttributes(defaultChartAttributes);
		reportElement.setName(Utilities.getLocalizedText(decode(375157),
				user.getUserInfo().getLanguage()));

		reportElement.setAllQuestions(true);
		reportElement.setReportType(1, true);
		reportElement.setReportType(8, true);
		reportElement.setReportType(13, true);
		reportElement.setReportType(14, false);
		reportElement.setReportType(15, true);
		reportElement.setReportType(16, true);
		reportElement.setReportType(17, false);
		reportElement.setReportType(18, true);
		reportContext.addElement(reportElement);
		reportContext.setReportType(true);
		publishReport(SystemGlobals.getSystemUser(), reportContext);

		ReportContext userReportContext = new ReportContext();
		userReportContext.setStackTrace(Utilities.getLocalizedText(decode(375315),
				user.getUserInfo().getLanguage()));

		userReportContext.setAllQuestionsText(Utilities.getLocalizedText(decode(375335),
				user.getUserInfo().getLanguage()));

		userReportContext.setStateLabel(surveyName);
		userReportContext.setNextId(surveyId);
		userReportContext.setElementId(userReportContext.getStackTrace());
		userReportContext.setAllQuestionsId(user.getUserId());
		userReportContext.setConfigId(Clock.now());

		ReportElement userReportElement = new ReportElement();
		userReportElement.createUserDefaultAttributes(defaultChartAttributes);
		userReportElement.setName(Utilities.getLocalizedText(decode(375157),
				user.getUserInfo().getLanguage()));

		userReportElement.setAllQuestions(true);
		userReportElement.setReportType(7, true);
		userReportElement.setReportType(4, true);
		userReportElement.setReportType(6, true);
		userReportElement.setReportType(5, true);
		userReportContext.addElement(userReportElement);
		userReportContext.setReportType(true);
		publishReport(SystemGlobals.getSystemUser(), userReportContext);

	}

	/**
	 * Creates the single bar-chart report that a survey uses as its default report. After
	 * publishing, its id is stored on the survey and the survey is saved. Requires level-6 survey
	 * access.
	 */
	public static void createDefaultChartReport(User user, long surveyId)
			throws DataAccessException, AccessDeniedException {

		if (!SurveyManager.hasAccess(user, surveyId, 6)) {

			throw new AccessDeniedException();
		}

		Survey survey = SurveyManager.getSurvey(SystemGlobals.getSystemUser(),
				surveyId);

		String surveyName = survey.getLanguage();
		ReportContext reportContext = new ReportContext();
		reportContext.setStackTrace(Utilities.getLocalizedText(decode(375106),
				user.getUserInfo().getLanguage()));

		reportContext.setStateLabel(surveyName);
		reportContext.setNextId(surveyId);
		reportContext.setElementId(survey.getTitle());
		reportContext.setDefaulted(survey.isReportDefaulted());
		reportContext.setDescription(survey.getDescription());

		reportContext.setDefaultChart(true);
		reportContext.setReportType(true);
		reportContext.setAllQuestionsId(user.getUserId());
		reportContext.setConfigId(Clock.now());
		// Because getDecimal is false, getReport always checks report read access for this report.
		reportContext.setDecimal(false);

		// A non-zero edition replaces the description that was copied from the survey with
		// localized text.
		if (SystemGlobals.getEdition() != 0) {
			reportContext.setDescription(Utilities.getLocalizedText(decode(375122),
					user.getUserInfo().getLanguage()));

		}

		ReportElement reportElement = new ReportElement(reportContext
				.getReportId());

		reportElement.createUserDefaultAttributes(
				user.getUserInfo().getDefaultChartAttributes());

		reportElement.setName(Utilities.getLocalizedText(decode(375157),
				user.getUserInfo().getLanguage()));

		reportElement.setAllQuestions(true);

		reportElement.setReportType(8,
				true);
		reportElement.setElementAttribute(

				decode(191719),
				decode(375176));

		reportElement.setElementAttribute(

				decode(191739),
				decode(375180));

		reportElement.setNumericPrecision(0);
		reportElement.setElementAttribute(

				decode(191758), decode(191777));

		reportElement.setBarchartAttribute(decode(191789),
				decode(156478));

		reportElement.setBarchartAttribute(decode(191895),
				decode(375184));

		reportElement.setShowNonSelectedOptions(true);
		reportContext.addElement(reportElement);
		// The survey configuration is applied before publishing, and the survey is saved only
		// after the report exists, so the saved survey points at a stored report id.
		SurveyConfigurator.configure(user, survey,
				survey.getConfiguration());

		publishReport(SystemGlobals.getSystemUser(), reportContext);
		survey.setDefaultReportId(reportContext.getReportId());
		SurveyManager.saveSurvey(user, survey);
	}

	/**
	 * Checks the cache only; a report that exists in the DAO but is not cached returns false.
	 */
	public boolean isReportCached(long reportId) {

		ReportContext report = BusinessCache.getReport(reportId);

		if (report != null) {
			return (true);
		}

		return (false);
	}

	/**
	 * Returns the cached instance or null; it never falls back to the DAO, unlike loadReport.
	 */
	public ReportContext getCachedReport(long reportId) {

		return (BusinessCache.getReport(reportId));
	}

	/**
	 * Sets the survey's has-filtered-reports flag: true as soon as one report has a filter (the
	 * loop stops there), false otherwise, including when the survey has no reports. Only the
	 * in-memory survey object is changed here.
	 */
	public static void updateHasReports(long surveyId)
			throws CodedException {

		LOG.debug(decode(375834) + surveyId);

		Survey survey = SurveyManager.getSurvey(SystemGlobals.getSystemUser(),
				surveyId);

		ArrayList reports = survey.getReportIds();
		for (int index = 0; index < reports.size(); ++index) {

			long reportId = (Long) reports.get(index);

			ReportContext report = getReport(
					SystemGlobals.getSystemUser(), reportId, ACTION_ADD);

			if (report.getFilterCount() > 0) {

				survey.setHasFilteredReports(true);
				return;
			}
		}

		survey.setHasFilteredReports(false);
	}

	/**
	 * Saves the report after refreshing its timestamp, reloads its cache entry and name, marks it
	 * defaulted, and then resets every drill-down derived from it. Requires level-2 access.
	 */
	public static void activateReport(User user, ReportContext reportContext)
			throws DataAccessException, AccessDeniedException {

		requireAccess(user, reportContext.getReportId(),
				reportContext.getSurveyId(), 2);

		try {
			LOG.debug(decode(375763)
					+ reportContext.getSurveyId() + decode(
							200197) + reportContext.getReportId());

			reportContext.refreshTimestamp();
			ReportDao reportsDao = new ReportDao();
			reportsDao.saveReportItem(reportContext);
			BusinessCache.refreshReportById(reportContext.getReportId());
			PermissionCache.putName(4, reportContext
					.getReportId(), reportContext.getStackTrace());

			reportContext.setDefaulted(true);
			// Resetting drill-downs last means they are rebuilt from the saved parent the next
			// time they are requested.
			refreshDependentIds(reportContext);
		} catch (DataAccessException dae) {
			dae.addContext(decode(375805));
			throw (dae);
		}
	}

	/**
	 * Saves the report's attributes, then runs the full activateReport save, which checks access
	 * again. It then refreshes the cache and resets drill-downs again.
	 */
	public static void deactivateReport(User user, ReportContext report)
			throws DataAccessException, AccessDeniedException {

		requireAccess(user, report.getReportId(),
				report.getSurveyId(), 2);

		try {
			report.updateTimestamp();
			ReportAttributeStore topicsDao = new ReportAttributeStore();
			topicsDao.saveReport(report);

			activateReport(user, report);

			BusinessCache.refreshReportById(report.getReportId());

			refreshDependentIds(report);
		} catch (DataAccessException dae) {
			dae.addContext(decode(375729));
			throw (dae);
		}

	}

	/**
	 * Saves only the entry entryId of the report, marks the report defaulted and invalidates the
	 * cache and drill-downs. Requires level-2 access.
	 */
	public static void shareReport(User user, ReportContext report,
			long entryId) throws DataAccessException, AccessDeniedException {

		requireAccess(user, report.getReportId(),
				report.getSurveyId(), 2);

		try {
			report.updateTimestamp();
			report.setDefaulted(true);

			EntryStore entriesDao = new EntryStore();
			entriesDao.saveEntry(report.getReportId(), entryId, report
					.getEntry(entryId));

			BusinessCache.refreshReportById(report.getReportId());
			refreshDependentIds(report);
		} catch (DataAccessException dae) {
			dae.addContext(decode(375729));
			throw (dae);
		}

	}

	/**
	 * Deletes a top-level report with all of its drill-downs. The report must pass getReport's
	 * read check, satisfy isStateZero (otherwise IllegalArgumentException, which is not wrapped)
	 * and pass the level-0 access check. Drill-down rows go first, then the report itself; then a
	 * ReportDeletedEvent is sent, permissions are removed, the survey's list is updated and its
	 * filtered-reports flag recalculated.
	 */
	public static void deleteReport(User user, long deleteReportId)
			throws CodedException {

		try {
			LOG.debug(decode(375562) + deleteReportId);

			ReportContext deleteReport = getReport(user, deleteReportId,
					ACTION_ADD);

			if (!deleteReport.isStateZero()) {

				throw (new IllegalArgumentException(
						decode(375602)
								+ deleteReportId
								+ decode(375640)));
			}

			long surveyId = deleteReport.getSurveyId();

			requireAccess(user, deleteReportId,
					surveyId, 0);

			Long reportIds[] = deleteReport.getAllIds();
			for (int index = 0; index < reportIds.length; ++index) {
				deleteReportData(surveyId, reportIds[index]);
			}

			deleteReportData(surveyId, deleteReportId);
			ReportDeletedEvent deleteEvent = new ReportDeletedEvent(null);
			deleteEvent.setUserId(user.getUserId());
			deleteEvent.setSurveyId(deleteReport.getSurveyId());
			deleteEvent.setReportId(deleteReport.getReportId());
			deleteEvent.setReportName(deleteReport.getStackTrace());
			EventBusManager.instance().send(deleteEvent, 4, 16);
			PermissionChecker.removePermissions(user, 4,
					deleteReportId);

			updateReportList(deleteReport.getSurveyId(),
					deleteReportId, false);

			updateHasReports(deleteReport.getSurveyId());
		} catch (DataAccessException dae) {
			dae.addContext(decode(375700));
			throw (dae);
		}
	}

	/**
	 * Removes the target report's stored data and cache entries, then its stored drill-down rows.
	 * A data failure gets context text and is rethrown.
	 */
	public static void unlinkReport(long sourceReportId, long targetReportId)
			throws CodedException {

		try {
			LOG.debug(decode(375452)
					+ sourceReportId + decode(375503)
					+ targetReportId);

			deleteReportData(sourceReportId, targetReportId);
			removeDrilldowns(targetReportId);
		} catch (DataAccessException dae) {
			dae.addContext(decode(375524));
			throw (dae);
		}
	}

	/**
	 * Passes when the user holds the report-level permission at the given level. Otherwise it
	 * defers to level-0 survey access, which throws when that is missing as well.
	 */
	public static void requireAccess(User user, long reportId, long surveyId,
			int access) throws AccessDeniedException, DataAccessException {

		if (PermissionChecker.hasPermission(user, 4, reportId, access)) {

			return;
		}

		SurveyManager.requireAccess(user, surveyId, 0);
	}

	/**
	 * Same rule as requireAccess, but returns false instead of throwing.
	 */
	public static boolean hasAccess(User user, long reportId, long surveyId,
			int access) throws AccessDeniedException, DataAccessException {

		if (PermissionChecker.hasPermission(user, 4, reportId, access)) {

			return (true);
		}

		return (SurveyManager.hasAccess(user, surveyId, 0));

	}

	/**
	 * Deletes every stored filter for the given id through FilterStore.
	 */
	public static void purgeResponses(long reportId) throws DataAccessException {

		try {
			LOG.debug(decode(375355)
					+ reportId);
			FilterStore filtersDao = new FilterStore();
			filtersDao.deleteFilters(reportId);
		} catch (DataAccessException dae) {
			dae.addContext(decode(375409));
			throw (dae);
		}

	}

	/**
	 * Dispatches by event class. Respondent-complete and abandoned events share one handler; any
	 * other event type is ignored.
	 */
	public void handleEvent(Event event) {

		if (event instanceof RespondentCompleteEvent || event instanceof AbandonedSurveyEvent) {

			onRespondentComplete(event);
		} else if (event instanceof LoadSurveyEvent) {
			onLoadSurvey(event);
		} else if (event instanceof NewSurveyEvent) {
			onNewSurvey(event);
		} else if (event instanceof ImportedSurveyEvent) {
			onImportedSurvey(event);
		} else if (event instanceof PreSurveyDeleteEvent) {
			onPreSurveyDelete(event);
		} else if (event instanceof PreDeleteRespondentsEvent) {
			onPreDeleteRespondents(event);
		}

	}

	/**
	 * Deletes the report row and drops its cache entry and cached name. A failure to unlink the
	 * entry is only logged, so cache cleanup still runs.
	 */
	private static void deleteReportData(long surveyId, long reportId)

			throws DataAccessException {

		ReportDao reportsDao = new ReportDao();

		reportsDao.deleteReportItem(reportId);
		try {
			EntryTable.getInstance().unlinkEntry(
					SystemGlobals.getSystemUser(), surveyId, reportId);
		} catch (Exception e) {
			LOG.warn(decode(374990)
					+ surveyId
					+ decode(375031) + reportId
					+ decode(375045));
		}
		BusinessCache.removeReport(reportId);
		PermissionCache.removeName(4, reportId);

	}

	/**
	 * Creates a new drill-down report by cloning the template. It rejects the request with
	 * IllegalArgumentException when the feature is off, the base report has drill-downs disabled
	 * or the drill-down is invalid for the survey. The clone is published and registered in the
	 * base report's key-to-id map.
	 */
	private static ReportContext buildDrilldown(Survey survey, ReportContext baseReport,
			ReportContext templateReport, DrilldownBean drilldown)
			throws CodedException {

		if (!SystemGlobals.isFeatureEnabled(1)) {
			LOG.debug(decode(374612));
			throw (new IllegalArgumentException(
					decode(374689)));
		}

		if (!baseReport.isDrilldownEnabled()) {
			LOG.debug(decode(374735));

			throw (new IllegalArgumentException(
					decode(374804)
							+ baseReport.getReportId()
							+ decode(88641)
							+ survey.getSurveyId()));
		}

		if (!DrilldownFactory.isValid(survey, drilldown)) {
			LOG.info(decode(374856) +

					DrilldownFactory.getKey(drilldown));
			throw (new IllegalArgumentException(
					decode(374923)
							+ baseReport.getReportId()
							+ decode(88641)
							+ survey.getSurveyId()));
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(374950)
					+ DrilldownFactory.getKey(drilldown));
		}

		ReportContext updatedReport = null;
		try {
			updatedReport = (ReportContext) templateReport.clone();
		} catch (CloneNotSupportedException ce) {
			throw (new CodedException(Utilities.getStackTraceAsString(ce)));
		}
		// prepareContext runs before setAllQuestionsText, so the drill-down text replaces the
		// owner text that prepareContext sets.
		prepareContext(updatedReport);
		updatedReport.setState(1);
		// warnTime points at the base report (getReportLinks treats it as the root id), and
		// savedTime records the template.
		updatedReport.setWarnTime(baseReport.getReportId());
		updatedReport.setSavedTime(templateReport.getReportId());
		updatedReport.setAllQuestionsText(DrilldownFactory.getText(drilldown));
		updatedReport.setLastTime(Clock.now());
		publishReport(SystemGlobals.getSystemUser(), updatedReport);

		String aggregateKey = DrilldownFactory.getKey(drilldown);

		storeReportAttribute(baseReport, aggregateKey, updatedReport.getReportId());

		return (updatedReport);
	}

	/**
	 * Serves the cached report when present; otherwise reads, validates, marks defaulted, prepares
	 * and caches it. If an AccessDeniedException occurs during that sequence it is logged, the
	 * report is not cached, and whatever was read is returned.
	 */
	private static ReportContext loadReport(long reportId)
			throws DataAccessException {

		ReportContext report = BusinessCache.getReport(reportId);
		if (report != null) {

			return (report);
		}

		try {
			ReportDao reportsDao = new ReportDao();
			report = reportsDao.getReportItem(reportId);
			report.validate();
			report.setDefaulted(true);
			prepareContext(report);
			BusinessCache.putReport(report);
		} catch (DataAccessException dae) {
			dae.addContext(decode(374542));
			throw (dae);
		} catch (AccessDeniedException e) {
			Utilities.logError(null,
					e, decode(374568) + reportId);

		}

		return (report);
	}

	/**
	 * Fills the report's display fields from its owner, the user whose id is held in
	 * getAllQuestionsId. If the lookup fails or finds no user, the system user is used instead.
	 */
	private static void prepareContext(ReportContext report)
			throws AccessDeniedException, DataAccessException {

		User user = null;
		try {
			user = UserManager.getUser(SystemGlobals.getSystemUser(),
					report.getAllQuestionsId());
		} catch (DataAccessException dae) {
			LOG.debug(decode(374476)
					+ report.getAllQuestionsId() + decode(374512));

			user = SystemGlobals.getSystemUser();
		}

		if (user == null) {
			user = SystemGlobals.getSystemUser();
		}

		report.setAllQuestionsText(Utilities.getDisplayText(user));
		String userTimezone = user.getUserInfo().getAttribute(

				decode(78762));
		// Without the time-zone attribute the JVM default applies; an unrecognized id gives GMT,
		// as TimeZone.getTimeZone does.
		TimeZone timeZone = TimeZone.getDefault();
		if (userTimezone != null) {
			timeZone = TimeZone.getTimeZone(userTimezone);
		}

		report.setTimeZone(timeZone);
		Locale locale = new Locale(user.getUserInfo().getLanguage());
		report.setLocale(locale);
		// The survey language is copied only when no state label is set, so labels set by the
		// creation methods are kept.
		if (report.getStateLabel() == null) {
			Survey survey = SurveyManager.getSurvey(
					SystemGlobals.getSystemUser(), report.getSurveyId());

			report.setStateLabel(survey.getLanguage());
		}
	}

	/**
	 * Deletion type 1 removes reports that have filters, and type 2 purges stored filters for the
	 * survey id; other types do nothing. Failures are logged and never reach the event bus.
	 */
	private void onPreDeleteRespondents(Event event) {

		PreDeleteRespondentsEvent deleteEvent = (PreDeleteRespondentsEvent) event;
		User user = SystemGlobals.getSystemUser();
		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(374298)
					+ deleteEvent.getSurveyId());
		}

		try {
			Survey survey = SurveyManager.getSurvey(user,
					deleteEvent.getSurveyId());

			switch (deleteEvent.getDeletionType()) {

				case 1 :

					deleteFilteredReports(user, survey);
					break;

				case 2 :

					LOG.debug(decode(374357));
					purgeResponses(survey.getSurveyId());
					break;
			}
		} catch (Exception e) {
			Utilities.logError(null,
					e, decode(374417)
							+ deleteEvent.getSurveyId());
		}
	}

	/**
	 * Deletes all of a survey's reports as the system user before the survey itself goes away;
	 * failures are only logged.
	 */
	private void onPreSurveyDelete(Event event) {

		PreSurveyDeleteEvent deleteEvent = (PreSurveyDeleteEvent) event;

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(374190)
					+ deleteEvent.getSurveyId());
		}

		try {
			deleteSurveyReports(SystemGlobals.getSystemUser(),
					deleteEvent.getSurveyId());
		} catch (Exception e) {
			Utilities.logError(null,
					e, decode(374244)
							+ deleteEvent.getSurveyId());
		}
	}

	/**
	 * Gives an imported survey the default reports when the system user sees no reports for it.
	 * The reports are created as the importing user, so that user's access and chart defaults
	 * apply.
	 */
	private void onImportedSurvey(Event event) {

		ImportedSurveyEvent importedEvent = (ImportedSurveyEvent) event;

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(374084)
					+ importedEvent.getSurveyId());
		}

		try {
			Survey survey = SurveyManager.getSurvey(
					SystemGlobals.getSystemUser(), importedEvent.getSurveyId());

			User user = SystemGlobals.getSystemUser();
			ArrayList reportIds = getReportList(user, survey);
			if (reportIds == null || reportIds.size() == 0) {
				user = UserManager.getUser(user, importedEvent
						.getUserId());

				createDefaultReports(user, importedEvent.getSurveyId());
			}
		} catch (Exception e) {
			Utilities.logError(null,
					e, decode(374137)
							+ importedEvent.getSurveyId());
		}
	}

	/**
	 * Creation type 2 gets no reports, and type 7 gets only the default chart report. Every other
	 * type gets the two default reports, created as the survey's creator.
	 */
	private void onNewSurvey(Event event) {

		NewSurveyEvent newSurveyEvent = (NewSurveyEvent) event;

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(373988)
					+ newSurveyEvent.getSurveyId());
		}
		try {
			if (newSurveyEvent.getCreationType() != 2) {
				User user = UserManager.getUser(
						SystemGlobals.getSystemUser(), newSurveyEvent
								.getUserId());

				if (newSurveyEvent.getCreationType() == 7) {
					createDefaultChartReport(user, newSurveyEvent
							.getSurveyId());
					return;
				}

				createDefaultReports(user, newSurveyEvent.getSurveyId());

			}
		} catch (Exception e) {
			Utilities.logError(
					null,
					e,
					decode(374036)
							+ newSurveyEvent.getSurveyId()

							+ decode(363547)

							+ Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Both event types carry a survey id and a respondent id; the respondent is loaded and report
	 * exclusions are applied to it.
	 */
	private void onRespondentComplete(Event event) {

		long surveyId = 0;
		long respondentId = 0;
		if (event instanceof RespondentCompleteEvent) {
			RespondentCompleteEvent respondentCompleteEvent = (RespondentCompleteEvent) event;
			surveyId = respondentCompleteEvent.getSurveyId();
			respondentId = respondentCompleteEvent
					.getRespondentId();

		} else {
			AbandonedSurveyEvent abandonedSurveyEvent = (AbandonedSurveyEvent) event;
			surveyId = abandonedSurveyEvent.getSurveyId();
			respondentId = abandonedSurveyEvent
					.getRespondentId();
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(373934) + surveyId);
		}

		try {
			Survey survey = SurveyManager.getSurvey(
					SystemGlobals.getSystemUser(), surveyId);
			Respondent respondent = RecordStore.loadRespondent(survey,
					respondentId, true);
			ReportFilter.getInstance().applyExclusions(respondent, survey, true);
		} catch (Exception e) {
			Utilities
					.logError(null,
							e,
							decode(373934)
									+ surveyId);
		}
	}

	/**
	 * Creates the default chart report lazily when a survey with that feature enabled is loaded
	 * but has no default report id (zero or below).
	 */
	private void onLoadSurvey(Event event) {

		LoadSurveyEvent loadSurveyEvent = (LoadSurveyEvent) event;
		long surveyId = loadSurveyEvent.getSurveyId();
		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(373885) + surveyId);
		}

		try {
			Survey survey = SurveyManager.getSurvey(
					SystemGlobals.getSystemUser(), surveyId);
			if (survey.isDefaultChartEnabled()) {
				if (survey.getDefaultReportId() <= 0) {
					createDefaultChartReport(SystemGlobals
							.getSystemUser(), survey.getSurveyId());
				}
			}
		} catch (Exception e) {
			Utilities.logError(null,
					e, decode(373885)
							+ surveyId);
		}
	}

	/**
	 * Returns at once unless the survey is flagged as having filtered reports. Otherwise it
	 * deletes, through the report object itself, each report whose filter count is above zero.
	 */
	private void deleteFilteredReports(User user, Survey survey) throws CodedException {

		if (!survey.hasFilteredReports()) {

			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(373826)
					+ survey.getSurveyId());
		}

		ArrayList reportIds = survey.getReportIds();
		for (int index = 0; index < reportIds.size(); ++index) {
			ReportContext deleteReport = getReport(user, (Long) reportIds.get(index),
					ACTION_ADD);

			if (deleteReport.getFilterCount() > 0) {
				deleteReport.deleteReport();
			}
		}
	}

	/**
	 * Collects the ids of the survey's filtered reports and adds the respondent to all of them in
	 * one DAO call; the DAO is not called when none have filters.
	 */
	private static void addRespondentsForFilters(Survey survey, long respondentIdRetain)
			throws CodedException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(373767)
					+ survey.getSurveyId()
					+ decode(136600) + respondentIdRetain);

		}

		RespondentDao respondentIdentityDao = new RespondentDao();
		ArrayList surveyReportIds = survey.getReportIds();
		ArrayList filterReportIds = new ArrayList();

		User user = SystemGlobals.getSystemUser();
		for (int index = 0; index < surveyReportIds.size(); ++index) {
			Long reportId = (Long) surveyReportIds.get(index);

			if (getReport(user, reportId, ACTION_ADD)
					.getFilterCount() > 0) {

				filterReportIds.add(reportId);
			}
		}

		if (filterReportIds.size() > 0) {
			respondentIdentityDao.addRespondentsToReport(filterReportIds, respondentIdRetain);
		}
	}

	/**
	 * Removes every report of the survey, including those that listReportItems returns only with
	 * its flag set to true. Each report loses its elements, filters, row, cache entries,
	 * permissions, list membership and entry link, in that order, and the survey's entries are
	 * removed at the end. Requires level-0 survey access.
	 */
	private static void deleteSurveyReports(User user, long surveyId)
			throws DataAccessException, AccessDeniedException {

		if (!SurveyManager.hasAccess(user, surveyId, 0)) {
			throw new AccessDeniedException();
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(347627)
					+ surveyId);
		}

		try {
			ReportDao reportsDao = new ReportDao();
			ReportElementDao reportCriterionDao = new ReportElementDao();
			FilterStore filtersDao = new FilterStore();
			EntryTable entryTable = EntryTable.getInstance();
			ArrayList reportItems = reportsDao.listReportItems(surveyId, true);

			for (int index = 0; index < reportItems.size(); ++index) {

				ListItem listItem = (ListItem) reportItems.get(index);
				long reportId = listItem.getListItemId();

				reportCriterionDao.deleteReportElement(reportId);
				filtersDao.clearFilters(reportId);
				reportsDao.deleteReportItem(reportId);
				BusinessCache.removeReport(reportId);
				PermissionCache.removeName(4, reportId);
				PermissionChecker.removePermissions(user, 4,
						reportId);

				updateReportList(surveyId, reportId, false);
				entryTable.unlinkEntry(SystemGlobals.getSystemUser(), surveyId, reportId);

			}

			entryTable.removeEntries(SystemGlobals.getSystemUser(), surveyId);
		} catch (DataAccessException dae) {
			dae.addContext(decode(347671));

			throw (dae);
		}
	}

	/**
	 * Adds or removes one id in the survey's report list without creating duplicates. With [5, 9],
	 * adding 9 leaves the list unchanged and removing 9 leaves [5]. In a cluster, the report's
	 * cache entry is refreshed and other nodes are told about the survey change.
	 */
	private static void updateReportList(long surveyId, long reportId, boolean addFlag)
			throws DataAccessException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(347565) + surveyId
					+ decode(315708)
					+ reportId
					+ decode(347615) + addFlag);

		}

		User user = SystemGlobals.getSystemUser();
		Survey survey = SurveyManager.getSurvey(user, surveyId);
		ArrayList reportListCopy = survey.getReportIds();
		int itemIndex = -1;
		for (int index = 0; index < reportListCopy.size(); ++index) {
			if (((Long) reportListCopy.get(index)).longValue() == reportId) {

				itemIndex = index;
			}
		}

		if (addFlag) {
			if (itemIndex < 0) {
				reportListCopy.add(new Long(reportId));
			}
		} else {
			if (itemIndex >= 0) {
				reportListCopy.remove(itemIndex);
			}
		}

		if (SystemGlobals.isClustered()) {

			BusinessCache.refreshReportById(reportId);
		}

		if (SystemGlobals.isClustered()) {

			ClusterCacheManager.getInstance().sendLimitEvent(surveyId);
		}

	}

	/**
	 * Rebuilds report data on access. A defaulted report is always rebuilt, but its timestamp is
	 * updated only when lastTime is past keyId or isReportExpired says so. Any other report is
	 * rebuilt and touched only when the mode is ACTION_APPEND or the report is stale.
	 */
	private static void applyAccessMode(ReportContext report, int accessMode)
			throws CodedException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(347255)
					+ report.getSurveyId() + decode(
							315708) + report.getReportId()
					+ decode(347304) + accessMode);

		}

		if (accessMode == ACTION_ADD) {
			return;
		}

		boolean forceUpdate = accessMode == ACTION_APPEND;

		if (report.getDefaulted()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(decode(347327)
						+ report.getSurveyId() + decode(
								315708) + report.getReportId()
						+ decode(347304) + accessMode);

			}

			ReportDataBuilder.build(report);

			if (report.getLastTime() > report.getKeyId()

					|| isReportExpired(report)) {

				if (LOG.isDebugEnabled()) {
					LOG.debug(decode(347401)
							+ report.getSurveyId() + decode(
									315708) + report.getReportId()
							+ decode(347304) + accessMode);

				}

				touchReport(report);
			}
		} else {
			// isReportStale throws for reports that do not satisfy isStateZero, so this branch
			// expects top-level reports.
			if (forceUpdate || isReportStale(report)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(decode(347480)
							+ report.getSurveyId() + decode(
									315708) + report.getReportId()
							+ decode(347304) + accessMode);

				}

				ReportDataBuilder.build(report);

				touchReport(report);
			}
		}
	}

	/**
	 * Brings a drill-down's data in line with its source. If the source's keyId is newer, the
	 * source is stale, or the target is defaulted with keyId 0, the target's filter data is
	 * rewritten, rebuilt and touched. Otherwise a defaulted target is only rebuilt in memory.
	 */
	private static void syncReportState(Survey parentSurvey,
			ReportContext sourceReport, ReportContext targetReport) throws CodedException {

		if (sourceReport == null) {

			throw (new NullPointerException(
					decode(316379)
							+ parentSurvey.getSurveyId()));
		}

		if (targetReport == null) {

			throw (new NullPointerException(
					decode(316414)
							+ parentSurvey.getSurveyId()
							+ decode(316453)
							+ sourceReport.getReportId()));
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(316468)
					+ sourceReport.getSurveyId() + decode(
							316001)
					+ sourceReport.getReportId()
					+ decode(316516) + targetReport.getReportId());

		}

		boolean recentKeyId = sourceReport.getKeyId() > targetReport.getKeyId();
		boolean isStale = isReportStale(sourceReport);
		// A keyId of 0 marks a defaulted report whose data has never been built.
		boolean dataNotLoaded = targetReport.getDefaulted()
				&& (targetReport.getKeyId() == 0);

		if (!dataNotLoaded && !recentKeyId && !isStale) {

			if (targetReport.getDefaulted()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(decode(316618)
							+ sourceReport.getSurveyId() + decode(
									316001) + sourceReport.getReportId()
							+ decode(316516) + targetReport.getReportId());

				}

				ReportDataBuilder.build(targetReport);

			}

			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(316539)
					+ sourceReport.getSurveyId() + decode(
							316001) + sourceReport.getReportId()
					+ decode(316516) + targetReport.getReportId());

		}

		ReportFilter.getInstance().writeReport(targetReport, parentSurvey);
		ReportDataBuilder.build(targetReport);
		touchReport(targetReport);
	}

	/**
	 * Stamps keyId with the current clock and stores the report's dates. Staleness checks compare
	 * against this value.
	 */
	private static void touchReport(ReportContext report)
			throws DataAccessException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(316311)
					+ report.getSurveyId() + decode(
							315708) + report.getReportId()
					+ decode(316364) + report.isStateOne());

		}

		report.setKeyId(Clock.now());
		ReportDao reportsDao = new ReportDao();
		reportsDao.updateReportDates(report);
	}

	/**
	 * Stale means the survey changed after keyId, or, once any update interval has passed, the
	 * report is expired. While the interval is running the report is not stale even if expired.
	 * Example: keyId 1,000,000 and totalRespondents 5 allow the next update at 1,300,000 ms.
	 */
	private static boolean isReportStale(ReportContext report) throws DataAccessException {

		if (!report.isStateZero()) {
			throw new IllegalArgumentException(
					decode(315882)
							+ report.getReportId()
							+ decode(315918));

		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(decode(315962)
					+ report.getSurveyId() + decode(
							316001) + report.getReportId());
		}

		Survey survey = SurveyManager.getSurvey(SystemGlobals.getSystemUser(),
				report.getSurveyId());

		if (survey.getLastModified() > report.getKeyId()) {

			LOG.debug(decode(316017)
					+ report.getSurveyId() + decode(
							316001) + report.getReportId());
			return (true);
		}

		// the update interval is given in minutes; before it has passed the report is not stale
		if (report.getEnabled()) {
			long nowTime = Clock.now();
			long nextAllowedUpdateTime = report.getKeyId()
					+ (report.getTotalRespondents() * 60000L);

			if (nextAllowedUpdateTime > nowTime) {
				LOG.debug(decode(316091)
						+ report.getSurveyId() + decode(
								316001) + report.getReportId());

				return (false);
			}
		}

		if (isReportExpired(report)) {
			LOG.debug(decode(316163)
					+ report.getSurveyId() + decode(
							316001) + report.getReportId());

			return (true);
		}

		LOG.debug(decode(316241)
				+ report.getSurveyId() + decode(
						316001) + report.getReportId());

		return (false);
	}

	/**
	 * Returns true when keyId is 0 or is below the survey's stored respondent count or the
	 * cluster-wide count property. Any failure, including an unparsable count, is treated as
	 * expired, so the report gets rebuilt.
	 */
	private static boolean isReportExpired(ReportContext report) {

		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug(decode(315656)
						+ report.getSurveyId()
						+ decode(315708)
						+ report.getReportId() + decode(315720) + report.isStateZero());
			}

			long surveyId = report.getSurveyId();
			Survey survey = SurveyManager.getSurvey(
					SystemGlobals.getSystemUser(), surveyId);

			RespondentDao respondentDao = new RespondentDao();
			long surveyRespondentCount = respondentDao
					.countSurveyRespondents(surveyId);

			String surveyClusterCount = null;

			long clusterRespondentCount = 0;
			// The count property is read from cluster-wide storage when clustered and from the
			// survey's own properties otherwise; when it is missing, the cluster count is 0 and
			// that comparison cannot trigger.
			if (SystemGlobals.isClustered()) {

				surveyClusterCount = SurveyManager.getClusterProperty(surveyId,
						decode(215948));

				if (surveyClusterCount != null) {
					clusterRespondentCount = Long.parseLong(surveyClusterCount);
				}
			} else {

				surveyClusterCount = survey
						.getProperty(decode(215948));

				if (surveyClusterCount != null) {
					clusterRespondentCount = Long.parseLong(surveyClusterCount);
				}
			}

			long reportRespondentCount = report.getKeyId();
			if (reportRespondentCount == 0) {
				return (true);
			}

			if (reportRespondentCount < surveyRespondentCount) {
				return (true);
			}

			if (reportRespondentCount < clusterRespondentCount) {
				return (true);
			}

		} catch (Exception e) {
			LOG.warn(decode(315738)
					+ Utilities.getStackTraceAsString(e));

			return (true);
		}

		return (false);
	}

	/**
	 * Resets every drill-down registered on the report so it is rebuilt on its next request; a
	 * null report throws NullPointerException.
	 */
	private static void refreshDependentIds(ReportContext rptContext) {

		if (rptContext == null) {
			throw (new NullPointerException(
					decode(315541)));

		}

		LOG.debug(decode(315607)
				+ rptContext.getReportId());

		Long reportIds[] = rptContext.getAllIds();
		for (int index = 0; index < reportIds.length; ++index) {

			resetDependentReport(rptContext, reportIds[index]);
		}

	}

	/**
	 * Invalidates one drill-down. Any cached copy has setAllQuestionsId(1) applied before it is
	 * evicted, so holders of that object see the change. The stored status is then set to 1. The
	 * link is removed from the root and stored drill-downs are deleted only if that status update
	 * succeeds; a failure is logged.
	 */
	private static void resetDependentReport(ReportContext rootReport,
			long collapsedDependentId) {

		ReportContext collapsedDependent = BusinessCache
				.getReport(collapsedDependentId);

		if (collapsedDependent != null) {
			collapsedDependent.setAllQuestionsId(1);
		}

		BusinessCache.removeReport(collapsedDependentId);
		ReportDao reportsDao = new ReportDao();
		try {
			LOG.debug(decode(315437)
					+ collapsedDependentId);
			reportsDao.updateReportStatus(collapsedDependentId, 1);

			rootReport.removeId(collapsedDependentId);
			removeDrilldowns(collapsedDependentId);
		} catch (DataAccessException dae) {
			LOG.warn(
					decode(315466) + collapsedDependentId + decode(1953)

							+ Utilities.getStackTraceAsString(dae));

		}
	}

	/**
	 * Records the key-to-id mapping in memory first and then in storage. A storage failure is only
	 * logged, so the in-memory map can be ahead of the database.
	 */
	private static void storeReportAttribute(ReportContext baseReport,
			String aggregateKey, long drilldownId) {

		baseReport.putId(aggregateKey, drilldownId);
		try {
			ReportDao reportsDao = new ReportDao();
			reportsDao.updateDrilldown(baseReport.getReportId(),
					aggregateKey, drilldownId);

		} catch (DataAccessException dae) {
			LOG.warn(
					decode(315356) + Utilities.getStackTraceAsString(dae)

			);
		}
	}

	/**
	 * Deletes stored drill-down rows for the report; a failure is logged and not raised, so
	 * callers continue.
	 */
	private static void removeDrilldowns(long reportId) {

		try {
			ReportDao reportsDao = new ReportDao();
			reportsDao.deleteDrilldowns(reportId);

		} catch (DataAccessException dae) {
			LOG.warn(
					decode(315271) + Utilities.getStackTraceAsString(dae)

			);
		}
	}

	/**
	 * Builds the root report's absolute URL from the system base URL, fixed path and parameter
	 * pieces, and the report id as the last part.
	 */
	private static String getReportUrl(long reportId) {

		StringBuffer url = new StringBuffer(SystemGlobals.getBaseUrl());

		url.append(decode(315253));
		url.append(decode(76333)).append(decode(315267));
		url.append(decode(2793))
				.append(reportId);

		return (url.toString());

	}

}
