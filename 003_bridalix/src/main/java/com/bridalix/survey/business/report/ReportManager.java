package com.bridalix.survey.business.report;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.TemplateUtils;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.database.ReportDB;
import com.bridalix.survey.database.ReportElementDB;
import com.bridalix.survey.database.ReportFilterDB;
import com.bridalix.survey.database.ReportQuestionLabelDB;
import com.bridalix.survey.database.ReportTextDB;
import com.bridalix.survey.database.RespondentDB;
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
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class manages the logic behind report creation and handling.
 *
 * This is a singleton which registers itself as an event listener when
 * it is first created.
 */
public class ReportManager implements IEventListener {
	protected static Logger log =
			Logger.getLogger(ReportManager.class.getName());

	private static ReportManager instance;
    /**
     * One monitor per report id, used by loadReport so that only one thread at a time loads a
     * given report from the database.
     */
    private static ConcurrentMap<Long, Object> reportLocks =
            new ConcurrentHashMap<Long, Object>();

    /** Report re-calculation has not been requested. */
	public static final int MODE_NONE = 0;
	/** Report re-calculation should be made if data has changed. */
	public static final int MODE_LAZY = 1;
	/** Report re-calculation should be forced. */
	public static final int MODE_FORCE = 2;

	public static ReportManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			return new ReportManager();
		}
	}

	/**
	 * A private constructor, this has to be a singleton
	 */
	private ReportManager() {
		// The first construction becomes the singleton and subscribes to the event bus. Any later
		// construction throws.
		if (instance == null) {
			instance = this;

			// Survey events
			EventBusManager.instance().addListener(this, 0, 3);
			EventBusManager.instance().addListener(this, 0, 8);

			// Report events
			EventBusManager.instance().addListener(this, 4, 1);
			EventBusManager.instance().addListener(this, 4, 0);
			EventBusManager.instance().addListener(this, 4, 5);
			EventBusManager.instance().addListener(this, 4, 19);
			EventBusManager.instance().addListener(this, 4, 3);
		} else {
			throw new IllegalStateException(
					"A ReportManager instance is already created");
		}
	}

	/**
	 * Return a Report object. Report is a wrapper aroung report e.g.
	 * getReportObject() to make loading reports uniform.
	 *
	 * @param user the user performing this operation.
	 * @param reportId
	 * @param recalculationMode MODE_NONE, MODE_LAZY or MODE_FORCE
	 */
	public static Report getReport(User2 user, long reportId,
			int recalculationMode) {
		Report report = loadReport(reportId);

		// You can't get a report that is a drilldown
		if (report.getMainReportId() != 0) {
			SurveyException e = new SurveyException(
					"ReportManager.getReport() requested report " +
					reportId + " is a drilldown report. Use " +
					"getDrilldownReport() method.");
			e.setLevel(3);
			throw e;
		}

		// Access rights are checked for non-preview reports
		if (!report.isDirty()) {
			// Preview reports are returned without any access check.
			requireReportAccess(user, reportId, report.getSurveyId(), 1);
		}

		// Re-validate the report if the survey structure has changed
		SurveyProxy survey =
				SurveyManager2.getSurvey(user, report.getSurveyId());
		// Validity is rechecked only when the survey structure changed after the report's last
		// edit.
		if (report.getLastUpdated() < survey.getLastModified()) {
			log.debug("Check if main report is valid " + reportId);
			report.validate();
		}

		// Refill report data (if needed)
		if (report.isValid() && recalculationMode != MODE_NONE) {
			prepareMainReportData(report, recalculationMode);
		}

		return report;
	}

	public static Report getDrilldownReport(User2 user,
			long mainReportId, long parentReportId, DrilldownBean bean)
			throws SurveyException {

		// Drilldown requires the proper edition
		if (!SystemGlobals.hasEdition(1)) {
			// Returns null instead of throwing when the edition lacks drilldown. The plugin
			// feature check below throws instead.
			log.debug("ReportManager.getDrilldownReport(): is corporate " +
					"edition, returns null");
			return null;
		}

		// License check for drilldown
		if (!AccessControl.hasPluginFeatureAccess(user, 64)) {
			throw new SurveySecurityException("No access to drilldown for " +
					"user " + user);
		}

		// check args
		if (mainReportId <= 0) {
			throw new IllegalArgumentException(
					"ReportManager.getDrilldownReport(): invalid main" +
					" report id " + mainReportId);
		}

		if (parentReportId <= 0) {
			throw new IllegalArgumentException(
					"ReportManager.getDrilldownReport(): invalid main" +
					"parent report id " + parentReportId);
		}

		// Load main report
		Report mainReport = loadReport(mainReportId);
		if (mainReport == null) {
			throw new IllegalArgumentException(
					"ReportManager.getDrilldownReport(): main report" +
					"\twith id " + mainReportId + " not found");
		}

		// An invalid main report yields null rather than an exception. Callers must handle null
		// here and for an edition without drilldown.
		if (!mainReport.isValid()) {
			log.debug("ReportManager.getDrilldownReport(): main report" +
					" is invalid " + mainReportId);
			return null;
		}

		// Load parent report
		Report parentReport = loadReport(parentReportId);
		if (parentReport == null) {
			throw new IllegalArgumentException(
					"ReportManager.getDrilldownReport(): parent report " +
					"with id " + parentReportId + " not found. Main report" +
					" id = " + mainReportId);
		}

		// Load survey
		SurveyProxy survey =
				SurveyManager2.getSurvey(user, mainReport.getSurveyId());

		// Get the drilldown
		String drillkey = LinkResolver.toQueryString(bean);
		// The drilldown id is looked up on the main report by the key built from the bean. A value
		// of 0 or less means no drilldown is stored for that key.
		long drill2id = mainReport.getValue(drillkey);

		// Attempt to load the drilldown from cache.
		Report drilldown2 = null;
		if (drill2id > 0) {
			try {
				drilldown2 = loadReport(drill2id);
			} catch (Exception ex) {
				log.info("ReportManager.getDrilldownReport(): " +
						"drilldown report " + drill2id + " for key " + drillkey +
						" could not be loaded. Create a new drilldown. " +
						"Cause: " + ex.toString());
				// A stored drilldown that cannot be loaded is forgotten, both in memory and in the
				// database. The code below then creates a replacement under the same key.
				mainReport.removeValue(drill2id);
				deleteDrilldownReportIdPersisted(drill2id);
				drilldown2 = null;
			}
		}

		// Create the drilldown if it doesn't exist in cache
		if (drilldown2 == null) {
			// Create the drilldown
			drilldown2 = createDrilldownReport(survey, mainReport,
					parentReport, bean);
		} else {
			// The drilldown counts as stale when it was last edited before the main report. For
			// example, updateReport or clearCache moves the main report's edit time forward.
			boolean mainReportChanged =
					(drilldown2.getLastUpdated()<mainReport.getLastUpdated());

			// Status 1 is the value invalidateDrilldownReport writes. A drilldown with that
			// status, or one that is not valid, is treated as broken.
			boolean drill2error = !(drilldown2.isValid() &&
					drilldown2.getStatus() != 1);

			// Invalidate existing drilldown if main report has changed or
			// data in drilldown is bad news
			if (drill2error || mainReportChanged) {
				// Invalidation sets status 1 on the cached instance, removes it from the cache and
				// drops its id from the main report. If drilldown2 is that cached instance, its
				// status is now 1, so the check below also recreates it when only the main report
				// changed.
				invalidateDrilldownReport(mainReport, drilldown2.getReportId());
			}

			// If the drilldown is broken or invalidated, create
			// a new drilldown
			if (drill2error || drilldown2.getStatus() == 1) {
				// Create a new drilldown
				drilldown2 = createDrilldownReport(survey, mainReport,
						parentReport, bean);
			}
		}

		// Sanity check
		if (drilldown2 == null) {
			return null;
		}

		// Refill report date
		prepareDrilldownData(survey, mainReport, drilldown2);

		return drilldown2;
	}

	/**
	 * Returns report drilldown report breadcrumbs. Reports are fetched
	 * from the given report up through its parents until the main report
	 * is reached.
	 *
	 * @returns LinkBean[] containing a link for each report between given report
	 * and its main report.
	 */
	public static LinkBean[] getBreadcrumbs(Report rptbean) {
		Locale l = new Locale(rptbean.getLanguage());
		ArrayList<LinkBean> ret = new ArrayList<LinkBean>();

		long rptid = rptbean.getReportId();
		// The walk runs from this report up through its parents until the main report id is
		// reached. If this report is the main report, the loop does not run and only the main link
		// is returned.
		long mainid = rptbean.getMainReportId() == 0 ? rptid : rptbean.getMainReportId();

		// Load main report
		Report mainrpt = loadReport(mainid);

		// Get survey
		long surveyid = mainrpt.getSurveyId();
		SurveyProxy survey =
				SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyid);

		// Go through all reports and construct the links
		while (mainid != rptid) {
			// Drilldown keys are stored on the main report, so the label comes from the main
			// report's key and only the parent id comes from the loaded drilldown.
			Report drilldownReport = loadReport(rptid);

			// Get the drilldown link key
			String key = mainrpt.findValueKey(rptid);

			// Resolve a label for this key,
			// and construct a link for the item.
			String label = LinkResolver.getDrilldownReportName(survey, l, key);

			String link = null;
			// Only the report currently shown gets no location. Every ancestor gets a link.
			if (rptid != rptbean.getReportId()) {
				// Do not generate a link for last (new) part.
				link = LinkResolver.buildDrilldownUrl(key);
			}
			LinkBean lb = new LinkBean();
			lb.setName(label);
			lb.setLocation(link);
			ret.add(lb);

			rptid = drilldownReport.getParentReportId();
		}

		// Add a link for main report
		LinkBean lb = new LinkBean();
		String mainname = Utilities.getMessage("report.main", l);
		mainname += ": ";
		// With an empty heading the name ends with the bare ": " separator.
		if (!Utilities.isNullOrEmpty(mainrpt.getHeading())) {
			mainname += mainrpt.getHeading();
		}
		lb.setName(mainname);
		lb.setLocation(getReportUrl(mainid));
		ret.add(lb);

		// Reverse the order
		Collections.reverse(ret);

		// Links are collected from the current report upward and then reversed. For main 10,
		// drilldown 11 under 10, and drilldown 12 under 11, viewing 12 gives [main 10, 11, 12 (no
		// link)].
		return ret.toArray(new LinkBean[ret.size()]);
	}

	/**
	 * Returns a list containing all report ids and names for given survey.
	 * IMPORTANT: Only those reports that user has access to will be used!
	 *
	 * @param user    the user
	 * @param survey  the survey
	 * @return        array of ListItem
	 */
	public static ArrayList getReportList(User2 user,
			SurveyProxy survey) {
		ArrayList ret = null;
		long surveyid = survey.getSurveyId();

		// Survey access level 0 shows every report of the survey. Otherwise each report listed on
		// the survey is checked at level 1, and reports that fail the check are left out.
		if (SurveyManager2.hasSurveyAccess(user, surveyid, 0)) {
			// User can access all reports, return all main reports
			try {
				ret = new ReportDB().loadReportList(surveyid, false);
			} catch (PersistenceException e){
				e.addMethodCallTrace("ReportManager.getReportList()");
				throw e;
			}
		} else {
			// User can only access spesific reports
			ArrayList reportIds = survey.getRedirectList();
			ListItem tmpItem;
			ret = new ArrayList();
			for (int i=0; i<reportIds.size(); i++) {
				long id = ((Long) reportIds.get(i)).longValue();
				try {
					AccessControl.checkAccess(user, 4, id, 1);
					tmpItem = new ListItem(id,
							ResourceNameManager.getResourceName(4, id));

					ret.add(tmpItem);
				} catch (SurveySecurityException se) {
					// Report is skipped if access is denied
				}
			}
		}

		return ret;
	}

	/**
	 * Creates a report to database.
	 *
	 * @param user the user performing this action.
	 * @param report Report to create
	 */
    public static void createReport(User2 user, Report report) {
        // Creating requires survey access level 6. Report-level permissions are not consulted.
        if (!SurveyManager2.hasSurveyAccess(user, report.getSurveyId(), 6)) {
            throw new SurveySecurityException();
        }

        try {
            log.debug("ReportManager.createReport(): surveyId = " +
                    report.getSurveyId() + ", report " +
                    report.getName());

            // locale info is needed already here so that default
            // language gets updated if needed
            setLocaleInfo(report);

            // save to database
            ReportDB rptDb = new ReportDB();
            // The report id used from here on is the one set on the bean by the insert.
            rptDb.create(report);
            CacheManager.putReport(report);

            // set report name as resource name
            ResourceNameManager.setResourceName(
                    4,
                    report.getReportId(),
                    report.getName());

            // if not a drilldown, then do some more actions
            if (report.getMainReportId() == 0) {
                // update survey's report list
                updateSurveyReportList(report.getSurveyId(), report.getReportId(), true);

                // if user doesn't have survey level access, give him
                // access to this report.
                if (!SurveyManager2.hasSurveyAccess(user,
                        report.getSurveyId(), 0)) {
                    // A creator without survey access level 0 is granted permission 0 on the new
                    // report. requireReportAccess then succeeds through report access.
                    ResourcePermissions rp = new ResourcePermissions();
                    rp.setResourceType(4);
                    rp.setResourceId(report.getReportId());
                    rp.addPermission(0);

                    user.insertResource(rp);
                    UserManager.updateUser(SystemGlobals.getSystemUser(), user,
                            false, 0L);
                }

                // handle events
                NewReportEvent event = new NewReportEvent(null);
                event.setUserId(user.getUserId());
                event.setSurveyId(report.getSurveyId());
                event.setReportId(report.getReportId());
                event.setReportName(report.getName());

                // Only main reports are added to the survey's report list, get a creator
                // permission or fire this event. Drilldowns skip all three.
                EventBusManager.instance().send(event, 4, 15);
            }
        } catch (PersistenceException e){
            e.addMethodCallTrace("ReportManager.createReport()");
            throw e;
        }
    }

	/**
	 * Copies a report with a new name.
	 *
	 * @param user the user performing this action.
	 * @param origRpt   the original report bean to be copied
	 * @param newName          the name for new report
	 */
	public static Report copyReport(User2 user, Report origRpt,
			String newName) {
		if (!SurveyManager2.hasSurveyAccess(user, origRpt.getSurveyId(), 6)) {
			throw new SurveySecurityException();
		}

		try {
			// Clone the report and give it a new name
			Report newRpt = (Report)origRpt.clone();
			newRpt.setName(newName);
			newRpt.setCreatedBy(user.getUserId());
			newRpt.setCreatedDate(TimeUtil.getLongTime());

			// Set force recalculation timestap to new report, because
			// it has to be refilled with data
			newRpt.setLastUpdated(TimeUtil.getLongTime());

			// createReport assigns the new id and does its own access check at level 6.
			createReport(user, newRpt);

			// Apply the copied filter selections to the new report
			SurveyProxy survey = SurveyManager2.getSurvey(user,
					origRpt.getSurveyId());
			ReportFilterProcessor.getInstance().applyReportFilters(
					newRpt, survey);

			return newRpt;

		} catch (SurveySecurityException e) {
			throw e;
		} catch (PersistenceException e) {
			e.addMethodCallTrace("ReportManager.copyReport()");
			throw e;
		} catch (CloneNotSupportedException e) {
			throw new SurveyException("ReportManager.copyReport(): unable to " +
					"clone report: " + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Applies the report filters again to all reports of the given survey.
	 *
	 * @param user the user performing this action.
	 * @param survey
	 */
	public static void refreshAllReports(User2 user, SurveyProxy survey)
			throws PersistenceException {
		ArrayList rptids = survey.getRedirectList();
        for (int i=0; i<rptids.size(); i++) {
            long id = ((Long) rptids.get(i)).longValue();
            try{
                // Reports are loaded as the system user without recalculation, so the caller's
                // report permissions do not limit which reports are refreshed.
                Report report = ReportManager.getReport(
                		SystemGlobals.getSystemUser(),
                		id,
            			ReportManager.MODE_NONE);
                ReportFilterProcessor.getInstance().applyReportFilters(
                		report, survey);
            }catch (PersistenceException e){
                e.addMethodCallTrace("Report.deleteAllReports()");
                throw e;
            }
        }
	}

	public boolean hasReport(long reportid) {
		// Only the cache is consulted. A report that exists in the database but is not cached
		// gives false.
		if (CacheManager.getReport(reportid) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates whether any report of the survey has filters.
	 *
	 * @param surveyId
	 */
	public static void updateFiltersExist(long surveyId) {
	    log.debug("ReportManager.updateFiltersExist(): surveyId = " + surveyId);
	    SurveyProxy survey =
	    		SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
	    // The list holds main reports only; getReport throws for a drilldown id.
	    ArrayList rptids = survey.getRedirectList();
	    for (int i=0; i<rptids.size(); i++) {
	        long rptid = ((Long) rptids.get(i)).longValue();
	        Report report =
	        		getReport(SystemGlobals.getSystemUser(), rptid, MODE_NONE);
	        // Stops at the first report with filters. A survey with no reports ends with
	        // filtersExist set to false.
	        if (report.getFilterCount() > 0) {
	            survey.setHasReportFilters(true);
	            return;
	        }
	    }
	    survey.setHasReportFilters(false);
	}

	/**
	 * Update a report in database.
	 *
	 * @param user the user performing this action.
	 * @param report Report bean to be updated.
	 */
	public static void updateReport(User2 user, Report report) {
		// Updating needs report access level 2 or survey access level 0.
		requireReportAccess(user, report.getReportId(), report.getSurveyId(), 2);

		try {
			log.debug("ReportManager.updateReport(): surveyId = " +
					report.getSurveyId() + ", report " + report.getReportId());

            // store new update time stamp before saving
            report.updateLastUpdated();
			// The new edit time is set before saving, so the stored row and the cached bean agree.
			// Drilldowns compare against this value in getDrilldownReport.
			new ReportDB().update(report);
            CacheManager.refreshReport(report.getReportId());

			// Update resource name
			ResourceNameManager.setResourceName(
					4,
					report.getReportId(),
					report.getName());

			// edit time changed, so data might be out of date
			report.setEmpty(true);
			// Every drilldown of this report is discarded. It is rebuilt from the updated report
			// the next time it is requested.
			invalidateAllDrilldownReports(report);
		} catch (PersistenceException e){
			e.addMethodCallTrace("ReportManager.updateReport()");
			throw e;
		}
	}

    public static void clearCache(User2 user, Report report) {
        // Only the in-memory edit time changes; nothing is written to the database. Drilldowns
        // built before this time are rebuilt on their next request.
        report.updateLastUpdated();
    }

	public static void updateReportTexts(User2 user, Report report) {
		requireReportAccess(user, report.getReportId(), report.getSurveyId(), 2);

		try {
			// report layout is updated, so data might be out of date
			report.setAllGenerated(false);

			new ReportTextDB().replaceReportTexts(report);

            // updateReport saves the report row, bumps its edit time and invalidates the
            // drilldowns.
            updateReport(user, report);
            CacheManager.refreshReport(report.getReportId());
			invalidateAllDrilldownReports(report);
		} catch (PersistenceException e){
			e.addMethodCallTrace("ReportManager.updateReportTexts()");
			throw e;
		}
	}

    public static void updateReportTextsForLanguage(User2 user, Report report, long questionId) {
        requireReportAccess(user, report.getReportId(), report.getSurveyId(), 2);

        try {
            // report layout is updated, so data might be out of date
            report.setAllGenerated(false);
            report.setEmpty(true);

            // Only the labels of this one question are saved. The report row and its edit time are
            // not updated, so the drilldowns are invalidated explicitly below.
            new ReportQuestionLabelDB().storeQuestionLabel(
                    report.getReportId(),
                    questionId,
                    report.getCachedEntry(questionId));
            CacheManager.refreshReport(report.getReportId());
            invalidateAllDrilldownReports(report);

        } catch (PersistenceException e){
            e.addMethodCallTrace("ReportManager.updateReportTexts()");
            throw e;
        }
    }

	/**
	 * Delete a report together with its drilldown reports.
	 *
	 * @param user the user performing this action.
	 * @param reportId Id of the report to be deleted.
	 */
	public static void deleteReport(User2 user, long reportId) {
		try {
			log.debug("ReportManager.deleteReport(): reportId " + reportId);

			// Check the report
			Report report = getReport(user, reportId, MODE_NONE);

			// Make sure that his is not a drilldown
			if (!(report.getMainReportId() == 0)) {
				throw new IllegalArgumentException(
						"ReportManager.deleteReport(): report " + reportId +
						" is not a drilldown report. Use method " +
						"deleteDrilldown(id).");
			}

			long surveyId = report.getSurveyId();

			// Make sure that user has permissions
			requireReportAccess(user, reportId, surveyId, 0);

			// Iterate and delete all drilldown reports related to this
			// report
			Long[] drill2ids = report.getValues();
			// Drilldown data is deleted before the main report's data.
			for (int i=0; i<drill2ids.length; i++) {
				deleteReportData(surveyId, drill2ids[i].longValue());
			}

			// Delete the main report data
			deleteReportData(surveyId, reportId);

			// Fire an event
			ReportDeletedEvent event = new ReportDeletedEvent(null);
			event.setUserId(user.getUserId());
			event.setSurveyId(report.getSurveyId());
			event.setReportId(report.getReportId());
			event.setReportName(report.getName());
			// The event is built from the in-memory bean, so the name is still available after the
			// row is gone. The survey report list is updated before updateFiltersExist below,
			// because that method loads every listed report and the deleted id must no longer be
			// there.
			EventBusManager.instance().send(event, 4, 16);

			// Revoke access rights for all users
			AccessControl.revokeAccess(user, 4, reportId, false);

			// update survey's report list
			updateSurveyReportList(report.getSurveyId(), reportId, false);

			// update survey's 'filtered report exists' info
			updateFiltersExist(report.getSurveyId());
		} catch (PersistenceException e){
			e.addMethodCallTrace("ReportManager.deleteReport()");
			throw e;
		}
	}

	/**
	 * Deletes a drilldown report. Does NOT use access controls.
	 *
	 * @param surveyId
	 * @param drilldownReportId
	 * @throws PersistenceException
	 */
	public static void deleteDrilldownReport(long surveyId,
			long drilldownReportId) throws PersistenceException {
		try {
			log.debug("ReportManager.deleteDrilldownReport(): surveyId = " +
					surveyId + ", drilldownReportId " + drilldownReportId);

			deleteReportData(surveyId, drilldownReportId);
			deleteDrilldownReportIdPersisted(drilldownReportId);
		} catch (PersistenceException e){
			e.addMethodCallTrace("ReportManager.deleteDrilldownReport()");
			throw e;
		}
	}


	/**
	 * Check if report can be accessed by user. If the user has no access
	 * to the report itself, access to the corresponding survey is required.
	 *
	 * @param user
	 * @param reportId
	 * @param surveyId
	 * @param accessLevel
	 */
	public static void requireReportAccess(User2 user, long reportId,
			long surveyId, int accessLevel) {
		// Report access is checked at the requested level. The fallback is always survey access
		// level 0, whatever level was asked for.
		if (AccessControl.hasAccess(user, 4, reportId, accessLevel)) {
			// do nothing
		} else {
			// Throws when the fallback survey check fails as well. It returns normally when access
			// is granted.
			SurveyManager2.checkSurveyAccess(user, surveyId, 0);
		}
	}

	/**
	 * Check if report can be accessed by user. If the user has no access
	 * to the report itself, access to the corresponding survey is checked.
	 *
	 * @param user
	 * @param reportId
	 * @param surveyId
	 * @param accessLevel
	 * @return true if user has access to the requested report, false if not
	 */
	public static boolean hasReportAccess(User2 user, long reportId,
			long surveyId, int accessLevel) {
		if (AccessControl.hasAccess(user, 4, reportId, accessLevel)) {
			return true;
		} else {
			return SurveyManager2.hasSurveyAccess(user, surveyId, 0);
		}
	}

	/**
	 * Delete all incompleted flags of the survey
	 * @param surveyId
	 * @throws PersistenceException
	 */
	public static void deleteAllFlagsIncompleted(long surveyId)
			throws PersistenceException {
		try {
			log.debug("ReportManager.deleteAllFlags_Incompleted(): surveyId "
					+ surveyId);
			new ReportFilterDB().deleteAllIncompletedFlags(surveyId);
		} catch (PersistenceException e){
			e.addMethodCallTrace("ReportManager.deleteAllFlags_Incompleted()");
			throw e;
		}
	}

	/**
	 * Method dispatches events to handlers.
	 * @param e
	 */
	@Override
	public void handleEvent(Event e) {
		// Events of any other type are ignored.
		if (e instanceof RespondentCompleteEvent ||
				e instanceof AbandonedSurveyEvent) {
			handleRespondentStore(e);
		} else if (e instanceof LoadSurveyEvent) {
			handleLoadSurvey(e);
		} else if (e instanceof NewSurveyEvent) {
			handleNewSurvey(e);
		} else if (e instanceof ImportedSurveyEvent) {
			handleImportedSurvey(e);
		} else if (e instanceof PreSurveyDeleteEvent) {
			handlePreSurveyDelete(e);
		} else if (e instanceof PreDeleteRespondentsEvent) {
			handlePreDeleteRespondents(e);
		}
	}

	/**
	 * Creates the default reports for a survey.
	 *
	 * @param user the user performing this action.
	 * @param surveyId
	 */
	public static void createDefaultReports(User2 user, long surveyId) {
		// no access to create report
		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 6)) {
			// The caller needs survey access level 6. The reports themselves are created as the
			// system user, while the caller is recorded as creator and so supplies the locale
			// settings.
			throw new SurveySecurityException();
		}

		// Get required data from survey
		SurveyProxy surv = SurveyManager2.getSurvey(
				SystemGlobals.getSystemUser(), surveyId);
		String surveyLang = surv.getLanguageCode();

		// Get reference to a user preferences
		HashMap userPrefs =
				user.getPreferences().getExtraData();

		// Report
		Report report = new Report();
		report.setName(Utilities.getMessage(
				"report.name.summary",
				user.getPreferences().getLanguage()));
		report.setDescription(Utilities.getMessage(
				"report.desc.summary",
				user.getPreferences().getLanguage()));
		report.setLanguage(surveyLang);
		report.setSurveyId(surveyId);
		report.setHeading(report.getName());
		report.setCreatedBy(user.getUserId());
		report.setCreatedDate(TimeUtil.getLongTime());

		// Report Element
		ReportElement element = new ReportElement();
		element.createUserDefaultAttributes( userPrefs );
		element.setName(Utilities.getMessage(
				"report.mainElement",
				user.getPreferences().getLanguage()));
		element.setAllQuestions(true);
		element.setReportType(1, true);
		element.setReportType(8, true);
		element.setReportType(13, true);
		element.setReportType(14, false);
		element.setReportType(15, true);
		element.setReportType(16, true);
		element.setReportType(17, false);
		element.setReportType(18, true);
		//add element to the report
		report.addElement(element);

		// include incomplete respondents by default
		report.setIncludeIncomplete(true);

		//save to database
		createReport(SystemGlobals.getSystemUser(), report);
		// The same Report and ReportElement beans are reused for the detailed report below. The
		// cache entry for the first report is dropped so that it does not point at an object that
		// is about to be renamed and given a new id.
		CacheManager.removeReport(report.getReportId());

		// Create similar report, including detailed reports
		element.setReportType(2, true);
		// From here the shared element is changed for the second report. The first report was
		// already inserted with its earlier settings. Its id is reset to 0 below before the bean
		// is inserted again as a new report.
		element.setReportType(14, true);

		// Reset id
		report.setReportId(0);
		report.setName(
				Utilities.getMessage(
					"report.name.summaryDetailed",
					user.getPreferences().getLanguage()));
		report.setDescription(
				Utilities.getMessage(
					"report.desc.summaryDetailed",
					user.getPreferences().getLanguage()));

		// Persist to database
		createReport(SystemGlobals.getSystemUser(), report);

		// Create comment report
		Report commReport = new Report();
		commReport.setName(
			Utilities.getMessage(
				"report.name.comment",
				user.getPreferences().getLanguage()));
		commReport.setDescription(
			Utilities.getMessage(
				"report.desc.comment",
				user.getPreferences().getLanguage()));
		commReport.setLanguage(surveyLang);
		commReport.setSurveyId(surveyId);
		commReport.setHeading(commReport.getName());
		commReport.setCreatedBy(user.getUserId());
		commReport.setCreatedDate(TimeUtil.getLongTime());

		ReportElement commElement = new ReportElement();
		commElement.createUserDefaultAttributes( userPrefs );
		commElement.setName(
				Utilities.getMessage(
					"report.mainElement",
					user.getPreferences().getLanguage()));
		commElement.setAllQuestions(true);
		commElement.setReportType(7, true);
		commElement.setReportType(4, true);
		commElement.setReportType(6, true);
		commElement.setReportType(5, true);
		//add element to the report
		commReport.addElement(commElement);

		// include incomplete respondents by default
		commReport.setIncludeIncomplete(true);
		createReport(SystemGlobals.getSystemUser(), commReport);

		// Create a summary and comment report
		Report sumComReport = new Report();
		sumComReport.setName(
			Utilities.getMessage(
				"report.name.summaryAndComment",
				user.getPreferences().getLanguage()));
		sumComReport.setDescription(
			Utilities.getMessage(
				"report.desc.comment",
				user.getPreferences().getLanguage()));
		sumComReport.setLanguage(surveyLang);
		sumComReport.setSurveyId(surveyId);
		sumComReport.setHeading(commReport.getName());
		sumComReport.setCreatedBy(user.getUserId());
		sumComReport.setCreatedDate(TimeUtil.getLongTime());

		ReportElement sumComElement = new ReportElement();
		sumComElement.createUserDefaultAttributes( userPrefs );
		sumComElement.setName(
				Utilities.getMessage(
					"report.mainElement",
					user.getPreferences().getLanguage()));
		sumComElement.setAllQuestions(true);
		sumComElement.setReportType(1, true);
		sumComElement.setReportType(7, true);
		sumComElement.setReportType(4, true);
		sumComElement.setReportType(6, true);
		sumComElement.setReportType(5, true);
		sumComElement.setReportType(8, true);
		sumComElement.setReportType(13, true);
		sumComElement.setReportType(14, false);
		sumComElement.setReportType(15, true);
		sumComElement.setReportType(16, true);
		sumComElement.setReportType(17, false);
		sumComElement.setReportType(18, true);
		// add element to the report
		sumComReport.addElement(sumComElement);
		// include incomplete respondents by default
		sumComReport.setIncludeIncomplete(true);
		createReport(SystemGlobals.getSystemUser(), sumComReport);

		// create a detailed summary and comment report
		Report sumDetComReport = new Report();
		sumDetComReport.setName(
				Utilities.getMessage(
					"report.name.summaryDetailedAndComment",
					user.getPreferences().getLanguage()));
		sumDetComReport.setDescription(
				Utilities.getMessage(
					"report.desc.comment",
					user.getPreferences().getLanguage()));
		sumDetComReport.setLanguage(surveyLang);
		sumDetComReport.setSurveyId(surveyId);
		sumDetComReport.setHeading(commReport.getName());
		sumDetComReport.setCreatedBy(user.getUserId());
		sumDetComReport.setCreatedDate(TimeUtil.getLongTime());

		ReportElement sumDetElement = new ReportElement();
		sumDetElement.createUserDefaultAttributes( userPrefs );
		sumDetElement.setName(
				Utilities.getMessage(
					"report.mainElement",
					user.getPreferences().getLanguage()));
		sumDetElement.setAllQuestions(true);
		sumDetElement.setReportType(2, true);
		sumDetElement.setReportType(14, true);
		sumDetElement.setReportType(1, true);
		sumDetElement.setReportType(7, true);
		sumDetElement.setReportType(4, true);
		sumDetElement.setReportType(6, true);
		sumDetElement.setReportType(5, true);
		sumDetElement.setReportType(8, true);
		sumDetElement.setReportType(13, true);
		sumDetElement.setReportType(14, false);
		sumDetElement.setReportType(15, true);
		sumDetElement.setReportType(16, true);
		sumDetElement.setReportType(17, false);
		sumDetElement.setReportType(18, true);
		// add element to the report
		sumDetComReport.addElement(sumDetElement);
		// include incomplete respondents by default
		sumDetComReport.setIncludeIncomplete(true);
		createReport(SystemGlobals.getSystemUser(), sumDetComReport);
	}

	/**
	 * Create a Report Template for ReportTemplates
	 * @param language
	 * @return the template report
	 */
	public static Report createDefaultReportTemplate(String language) {
		// Get default values for the system user.
		User2 user = SystemGlobals.getSystemUser();
		HashMap userPrefs = user.getPreferences().getExtraData();

		// Create a report
		Report report = new Report();
		report.setName(
				Utilities.getMessage("report.name.summary", language));
		report.setDescription(
				Utilities.getMessage("report.desc.summary", language));
		report.setLanguage("en");
		report.setHeading(report.getName());
		report.setCreatedBy(user.getUserId());
		report.setCreatedDate(TimeUtil.getLongTime());

		// Create a report element
		ReportElement element = new ReportElement();
		element.createUserDefaultAttributes( userPrefs );
		element.setName(
				Utilities.getMessage("report.mainElement", language));
		element.setAllQuestions(true);
		element.setReportType(1, true);
		element.setReportType(8, true);
		element.setReportType(13, true);
		element.setReportType(14, false);
		element.setReportType(15, true);
		element.setReportType(16, true);
		element.setReportType(17, false);
		element.setReportType(18, true);

		//add element to the report
		report.addElement(element);

		// include incomplete respondents by default
		report.setIncludeIncomplete(true);

		return report;
	}

	/**
	 * Creates a poll report
	 * @param user
	 * @param surveyId
	 */
	public static void createPollReport(User2 user, long surveyId)
			throws SurveySecurityException {
		// Check access rights
		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 6)) {
			throw new SurveySecurityException();
		}

		// Get reference to a <b>survey</b>
		SurveyProxy survey = SurveyManager2.getSurvey(
				SystemGlobals.getSystemUser(), surveyId);
		String lang = survey.getLanguageCode();

		// Create a report
		Report report = new Report();
		report.setName(
				Utilities.getMessage(
					"poll.reportName",
					user.getPreferences().getLanguage()));
		report.setLanguage(lang);
		report.setSurveyId( surveyId );
		report.setHeading( survey.getSurveyName() );
		report.setHeader( survey.getHeader() );
		report.setFooter( survey.getFooter() );
		report.setDirty(true); // this is a poll
		report.setIncludeIncomplete(true);
		report.setCreatedBy( user.getUserId() );
		report.setCreatedDate( TimeUtil.getLongTime() );
		// Caching is turned off for polls. needsRefill then skips the cache window and always
		// checks the respondent timestamps.
		report.setCacheOn(false);

		// Default footer depends on the edition
		if(SystemGlobals.getEdition() != 0){
			// For any edition other than 0 the survey footer set above is replaced with the
			// default footer text.
			report.setFooter( Utilities.getMessage(
					"surveyAttributesForm.defaultFooter",
					user.getPreferences().getLanguage()));
		}

		// Create a report Element
		ReportElement element = new ReportElement( report.getReportId() );
		element.createUserDefaultAttributes( user.getPreferences().getExtraData() );
		element.setName(
				Utilities.getMessage(
					"report.mainElement",
					user.getPreferences().getLanguage()));
		element.setAllQuestions(true);

		// poll chart settings
		element.setReportType(8, true);
		element.setElementAttribute("com_chartHeight", "300");
		element.setElementAttribute("com_chartWidth", "450");
		element.setNumericPrecision( 0 );
		element.setElementAttribute("com_labelMaxLength", "30");
		element.setBarchartAttribute("3DDepth", "5");
		element.setBarchartAttribute("depth", "0.3");
		element.setShowNonSelectedOptions(true);

		//add element to the report
		report.addElement(element);

		// Apply template settings
		TemplateUtils.applyChartTemplate(user, survey, survey.getTemplateName());

		// Save to database
		ReportManager.createReport(SystemGlobals.getSystemUser(), report);

		// Set default report
		survey.setPollReportId(report.getReportId());
		// The default report id is stored after the insert so that it holds the new id.
		// handleLoadSurvey creates a poll report only while this id is 0 or less.
		SurveyManager2.updateSurvey(user, survey);
	}


	public Report getReportById(long id) {
		// Cache only. This returns null for a report that is not currently cached.
		return CacheManager.getReport(id);
	}

	/**
	 * Deletes all report data and files.
	 *
	 * @param surveyId
	 * @param reportId
	 */
	private static void deleteReportData(long surveyId, long reportId) {
		// Delete data from database
		ReportDB reportDb = new ReportDB();
		// The database row goes first. A failure to delete files is only logged, and cache and
		// resource-name cleanup still run.
		reportDb.delete(reportId);

		// Delete report files
		try {
			ReportFileManager.getInstance().deleteReportFiles(
					SystemGlobals.getSystemUser(), surveyId, reportId);
		} catch (Exception e) {
			ReportManager.log.warn("ReportManager.deleteReport() surveyId = "
					+ surveyId + ", reportId = " + reportId
					+ ", unable to delete report files. Please delete them "
					+ "manually");
		}

		// Delete from cache
		CacheManager.removeReport(reportId);

		// Delete resource name
		ResourceNameManager.removeResourceName(4, reportId);
	}

	/**
	 * Creates a drilldown report. This will create a clone of parent report
	 * and add filter that was provided.
	 */
	private static Report createDrilldownReport(
			SurveyProxy survey,
			Report mainReport, Report parentReport,
			DrilldownBean drill) throws SurveyException {
		// Check license
		if (!SystemGlobals.hasEdition(1)) {
			log.debug("ReportManager.createDrilldownReport(): drilldown is not" +
					" supported by license");
			throw new IllegalArgumentException(
					"Report drilldown is not supported by license.");
		}

		// Check if report is drillable and that the requested drilldown is
		// valid
		if (!mainReport.isFlagged()) {
			log.debug("ReportManager.createDrilldownReport(): drilldown " +
					"feature is disabled");
			throw new IllegalArgumentException(
					"Report drilldown is feature is disabled for report " +
					mainReport.getReportId() + ", survey " +
					survey.getSurveyId()); }
		if (!LinkResolver.validateDrilldownBean(survey, drill)) {
			log.info("ReportManager.createDrilldownReport(): invalid drilldown " +
					"request: " + LinkResolver.toQueryString(drill));
			throw new IllegalArgumentException(
					"Invalid dilldown request, " + mainReport.getReportId() +
					", survey " + survey.getSurveyId());
		}

		// debug info
		if (log.isDebugEnabled()) {
			log.debug("ReportManager.createDrilldownReport(): " +
					LinkResolver.toQueryString(drill));
		}

		// Clone the parent bean
		Report drillreport = null;
		try {
			// A drilldown starts as a copy of its parent. Each level appends one filter, so the
			// filters of all ancestors accumulate down the chain.
			drillreport = (Report)parentReport.clone();
		} catch (CloneNotSupportedException e) {
			throw new SurveyException(Utilities.getStackTraceAsString(e));
		}

		// Set proper data to the new report, including the content type.
		setLocaleInfo(drillreport);
		drillreport.setContentType(1);
		drillreport.setMainReportId(mainReport.getReportId());
		drillreport.setParentReportId(parentReport.getReportId());
		// The new filter narrows the data to the drilled item. The drilldown is then saved as the
		// system user and registered on the main report under the drilldown key.
		drillreport.appendFilter(LinkResolver.createDrilldownFilter(drill));
		drillreport.setLastUpdated(TimeUtil.getLongTime());

		// Save!
		createReport(SystemGlobals.getSystemUser(), drillreport);

		// Set report id to parent!
		setDrilldownReportIdPersisted(
				mainReport, LinkResolver.toQueryString(drill), drillreport.getReportId());

		// All done, return the newly created drilldown bean
		return drillreport;
	}

    /**
     * Looks up the given report from cache, and loads it from the database
     * if it is not cached.
     *
     * @return a report
     */
	private static Report loadReport(long reportId) {
        // check cache first without locking
        Report ret = CacheManager.getReport(reportId);
        // The cache is checked without locking, so a cache hit costs no synchronization.
        if (ret != null) {
            return ret;
        }

        // fetch from DB and put in cache
        try {
			// Lock only this particular report while loading it
			synchronized (getReportLock(new Long(reportId))) {
		        ReportDB rptDb = new ReportDB();
	            ret = rptDb.load(reportId);
	            // Validity is computed on every load from the database, before the report is
	            // cached.
	            ret.validate();

				// report is fetched from DB, so data might be out of date
	            ret.setEmpty(true);
	            // Must run before caching so that the cached copy already carries the creator's
	            // date format, time zone and locale.
	            setLocaleInfo(ret);
	            CacheManager.putReport(ret);
			}
        } catch (PersistenceException e){
            e.addMethodCallTrace("ReportManager.getReport()");
            throw e;
        } catch (SurveySecurityException ex) {
		    // On a security exception the error is only logged and ret is returned as it stands.
		    // That is null if the database load itself threw.
		    Utilities.logException(null, ex,
		            "ReportManager.getReportObject() Report id: " + reportId);
		}

        return ret;
    }

	/**
	 * Return a mutex for given reportId. This is used to make sure that
	 * one report will be loaded by only one thread at time.
	 *
	 * @param reportId id of the report that is to be locked
	 * @return the mutex object that can be locked
	 */
	private static Object getReportLock(Long reportId) {
    	// put only if there is no previous mapping
    	reportLocks.putIfAbsent(reportId, reportId);

    	// The lock must be the value stored in the map, not the argument. Each caller passes a
    	// fresh Long, so synchronizing on the argument would give every thread its own monitor.
    	// putIfAbsent keeps the first key object, and every later caller gets that same instance
    	// back here.
    	return reportLocks.get(reportId);
    }

	/**
	 * This method reads user date format and time zone settings and sets
	 * then into the report bean. This has to be done so that report generator
	 * will know properly how to display timestamps and dates from within
	 * a report.
	 */
	private static void setLocaleInfo(Report report) {
		// Who created this report, that's user we should check
		User2 creator;
		try {
			creator = UserManager.getUserById(
					SystemGlobals.getSystemUser(), report.getCreatedBy());
		} catch (PersistenceException e) {
			log.debug("ReportManager.setLocaleInfo() User " +
					report.getCreatedBy() + " not found, using system " +
					"user");
			// A creator that cannot be found falls back to the system user's preferences.
			creator = SystemGlobals.getSystemUser();
		}

		// Creator might have been deleted, then the system user is used
		if (creator == null) {
			creator = SystemGlobals.getSystemUser();
		}

        // date format
		SimpleDateFormat dateFormat = Utilities.getDateFormat(creator);
		report.setDateFormat(dateFormat);

		// Solve time zone
		String timezone =
				creator.getPreferences().getAttribute("timezone");
		// Without a "timezone" preference the JVM default zone is used. TimeZone.getTimeZone
		// returns GMT for an id it does not recognise.
		TimeZone timeZone = TimeZone.getDefault();
		if (timezone != null) {
	    	timeZone = TimeZone.getTimeZone(timezone);
		}
		report.setTimeZone(timeZone);

		// user locale
		Locale locale = new Locale(creator.getPreferences().getLanguage());
		report.setLocale(locale);
        // A report without a language takes the survey's language. createReport relies on this
        // running before insert, so the report's surveyId must already be set.
        if (report.getLanguage() == null) {
            SurveyProxy survey = SurveyManager2.getSurvey(
                    SystemGlobals.getSystemUser(), report.getSurveyId());
            report.setLanguage(survey.getLanguageCode());
        }
	}

	/**
	 * Method handles event PreDeleteRespondentsEvent. Depending on the
	 * deletion type, report flags or incompleted flags are deleted.
	 *
	 * @param e event that is to be handled by this method
	 */
	private void handlePreDeleteRespondents(Event e) {
		PreDeleteRespondentsEvent event = (PreDeleteRespondentsEvent)e;
		User2 user = SystemGlobals.getSystemUser();

		if (log.isDebugEnabled()) {
			log.debug("ReportManager.handlePreDeleteRespondentsEvent(): "+
					"surveyId " + event.getSurveyId());
		}
		try {
			SurveyProxy survey = SurveyManager2.getSurvey(
					user, event.getSurveyId());
			// Type 1 clears report filter flags, type 2 deletes the incompleted flags, and any
			// other type is ignored.
			switch (event.getDeletionType()) {
			case 1:
				//  Spesical case, remove report flags if needed
				deleteAllRespondentsReportFlags(user, survey);
				break;
			case 2:
				//  Spesical case, deletes all incompleted flags
			    log.debug(
					"TrashRespondentsThread.run()" +
					"  deleteAllFlags_Incompleted()");
				deleteAllFlagsIncompleted(survey.getSurveyId());
				break;
			default:
				// do nothing
			}
			
		} catch (Exception ex) {
		    // Failures are only logged, so the event dispatch continues. The same holds for every
		    // handler below.
		    Utilities.logException(null, ex,
		            "ReportManager.handlePreDeleteRespondentsEvent(): " +
		            "surveyId=" + event.getSurveyId());
		}
	}

	/**
	 * Method handles event PreSurveyDeleteevent. It deletes all report data
	 * when corresponding survey is to be deleted.
	 *
	 * @param e  event that is to be handled by this method
	 * @see PreSurveyDeleteEvent
	 */
	private void handlePreSurveyDelete(Event e) {
		PreSurveyDeleteEvent event = (PreSurveyDeleteEvent)e;

		if (log.isDebugEnabled()) {
			log.debug("ReportManager.handlePreSurveyDeleteEvent(): surveyId "
					+ event.getSurveyId());
		}

		try {
			// Delete all reports
			ReportManager.deleteAllReports(SystemGlobals.getSystemUser(),
					event.getSurveyId());
		} catch (Exception ex) {
		    Utilities.logException(null, ex,
		            "ReportManager.handlePreSurveyDeleteEvent(): " +
		            "surveyId=" + event.getSurveyId());
		}
	}

	/**
	 * Checks if the imported survey needs default reports, and if so,
	 * creates them.
	 *
	 * @param e event that is to be handled by this method
	 * @see ImportedSurveyEvent
	 */
	private void handleImportedSurvey(Event e) {
		ImportedSurveyEvent event = (ImportedSurveyEvent)e;

		if (log.isDebugEnabled()) {
			log.debug("ReportManager.handleImportedSurveyEvent(): surveyId "
					+ event.getSurveyId());
		}

		try {
			SurveyProxy survey = SurveyManager2.getSurvey(
					SystemGlobals.getSystemUser(), event.getSurveyId());

			User2 user = SystemGlobals.getSystemUser();
			// The list is read as the system user. Default reports are created only when the
			// imported survey has none.
			ArrayList list = ReportManager.getReportList(user, survey);
			if (list == null || list.size() == 0) {
				ReportManager.createDefaultReports(
						UserManager.getUserById(user, event.getUserId()),
						event.getSurveyId());
			}
		} catch (Exception ex) {
		    Utilities.logException(null, ex,
		            "ReportManager.handleImportedSurveyEvent(): surveyId=" +
		            event.getSurveyId());
		}
	}

	/**
	 * Method handles event NewSurveyEvent. When a new (non-imported) survey
	 * is created, then some default reports has to be created.
	 *
	 * @param e event that is to be handled by this method
	 * @see NewSurveyEvent
	 */
	private void handleNewSurvey(Event e) {
		NewSurveyEvent event = (NewSurveyEvent)e;

		if (log.isDebugEnabled()) {
			log.debug("ReportManager.handleNewSurveyEvent(): surveyId "
					+ event.getSurveyId());
		}

		try {
			// default reports are not created for this creation type
			if (event.getCreationType() != 2) {
				User2 user =
                    UserManager.getUserById(SystemGlobals.getSystemUser(),
                            event.getUserId());
				
				// A poll gets a poll report, other surveys get the
				// default reports.
				if (event.getCreationType() == 7) {
					createPollReport(user, event.getSurveyId());
				} else {
					createDefaultReports(user, event.getSurveyId());
				}
			}
		} catch (Exception ex) {
		    Utilities.logException(null, ex,
		            "ReportManager.handleNewSurveyEvent(): surveyId=" +
		            event.getSurveyId() + ":" +
		            Utilities.getStackTraceAsString(ex));
		}
	}

	/**
	 * Method handles events RespondentCompleteEvent and AbandonedSurveyEvent
	 * by applying the report filters to the respondent.
	 *
	 * @param e event that is to be handled by this method
	 * @see RespondentCompleteEvent
	 */
	private void handleRespondentStore(Event e) {
		long surveyId = 0;
		long respondentId = 0;
		if (e instanceof RespondentCompleteEvent) {
			RespondentCompleteEvent event = (RespondentCompleteEvent)e;
			surveyId = event.getSurveyId();
			respondentId = event.getRespondentId();
		} else {
			AbandonedSurveyEvent event = (AbandonedSurveyEvent)e;
			surveyId = event.getSurveyId();
			respondentId = event.getRespondentId();
		}

		if (log.isDebugEnabled()) {
			log.debug("ReportManager.handleRespondentStoreEvent(): " +
					"surveyId " + surveyId);
		}

		try{
			SurveyProxy survey = SurveyManager2.getSurvey(
					SystemGlobals.getSystemUser(), surveyId);
			Respondent respondent =
					RespondentManager.getRespondent(
							survey, respondentId, true);

			// Update report filter flags for the respondent
			ReportFilterProcessor.getInstance().applyRespondentFilters(
					respondent, survey, true);
		} catch (Exception ex) {
		    Utilities.logException(null, ex,
		            "ReportManager.handleRespondentStoreEvent(): surveyId " +
		            surveyId);
		}
	}

	/**
	 * Method handles event LoadSurveyEvent. When a poll is loaded and it
	 * has no default report, a poll report is created.
	 *
	 * @param e event that is to be handled by this method
	 * @see LoadSurveyEvent
	 */
	private void handleLoadSurvey(Event e) {
		LoadSurveyEvent event = (LoadSurveyEvent)e;
		long surveyId = event.getSurveyId();

		if (log.isDebugEnabled()) {
			log.debug("ReportManager.handleLoadSurveyEvent(): surveyId "
					+ surveyId);
		}

		try {
            SurveyProxy survey = SurveyManager2.getSurvey(
                    SystemGlobals.getSystemUser(), surveyId);
            // After createPollReport sets the default report id, later loads of the same poll skip
            // this.
            if (survey.isPoll() && survey.getPollReportId() <= 0) {
                ReportManager.createPollReport(
                        SystemGlobals.getSystemUser(), survey.getSurveyId());
            }
        } catch (Exception ex) {
			Utilities.logException(null, ex,
		            "ReportManager.handleLoadSurveyEvent(): surveyId "
		            + surveyId);
		}
	}

	/**
	 * Special case, remove report flags if needed
	 * @param user
	 * @param survey
	 * @throws PersistenceException
	 */
	private void deleteAllRespondentsReportFlags(
			User2 user, SurveyProxy survey)
			throws PersistenceException {

		// Nothing is cleared when the survey records that none of its reports have filters.
		if( !survey.hasReportFilters() ) return;

		if (log.isDebugEnabled()) {
			log.debug("ReportManager.deleteAllRespondentsReportFlags(): " +
					"surveyId " + survey.getSurveyId());
		}

		// Handle each report
		ArrayList reportList = survey.getRedirectList();
		for(int i=0;i<reportList.size();i++){
			Report report =
					getReport(user, ((Long)reportList.get(i)).longValue(), MODE_NONE);
            if (report.getFilterCount() > 0) {
            	report.deleteAllFlags();
            }
		}
	}


	/**
	 * Delete all reports of a survey
	 * @param user
	 * @param surveyId
	 * @throws PersistenceException
	 */
	private static void deleteAllReports(User2 user, long surveyId)
			throws SurveySecurityException, PersistenceException {
		// Check access rights
		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 0)) {
			throw new SurveySecurityException();
		}

		if (log.isDebugEnabled()) {
			log.debug("ReportManager.deleteAllReports(): surveyId " + surveyId);
		}
		try {

			ReportDB reportDb = new ReportDB();
			ReportElementDB db = new ReportElementDB();
			ReportFilterDB reportFilterDb = new ReportFilterDB();
			ReportFileManager rfm = ReportFileManager.getInstance();

			// Each listed report is removed from the database, cache, resource names, permissions
			// and the survey list. Its files are then deleted. The survey-level report files are
			// removed last.
			ArrayList reportList = reportDb.loadReportList(surveyId, true);


			for(int i=0;i<reportList.size();i++){
				long rptid = ((ListItem)reportList.get(i)).getListItemId();

				// Delete element for report and also filters
				db.deleteAll(rptid);
				reportFilterDb.deleteAll(rptid);

				// delete report and clear cache of report item
				reportDb.delete(rptid);
				CacheManager.removeReport(rptid);

				// Delete name also!
				ResourceNameManager.removeResourceName(4, rptid);

				// Revoke access rights for all users
				AccessControl.revokeAccess(user, 4, rptid, false);

				// update survey's report list
	            updateSurveyReportList(
	                    surveyId, rptid, false);
	            
	            // Let ReportFileManager handle the deletion of files that
	            // this report has created.
	            rfm.deleteReportFiles(
	            	SystemGlobals.getSystemUser(),
	            	surveyId, rptid);
			}

			// Delete the remaining report files of the survey
			rfm.deleteReportsFolder(
					SystemGlobals.getSystemUser(),
					surveyId);
		} catch (PersistenceException e){
			e.addMethodCallTrace("Report.deleteAllReports()");
			throw e;
		}
	}

	/**
	 * Add or remove reportId to list of report ids belonging to surveyId
	 * @param surveyId
	 * @param reportId
	 * @param add  if true, then reportId is added to surveyId's report list,
     *             otherwise it is removed.
	 */
	private static void updateSurveyReportList(
			long surveyId, long reportId, boolean add) {

		if (log.isDebugEnabled()) {
	    	log.debug("ReportManager.updateSurveyReportList(): " +
	    			"surveyId " + surveyId + ", reportId " + reportId +
				", addDel = "+add);
		}

		SurveyProxy survey = SurveyManager2.getSurvey(
                SystemGlobals.getSystemUser(), surveyId);

		ArrayList reportList = survey.getRedirectList();
		int index = -1;
		// The whole list is scanned, and the index of the last matching id is kept.
		for(int i=0;i<reportList.size();i++){
			if(((Long)reportList.get(i)).longValue() == reportId){
				index = i;
			}
		}
		if(add){
			// An id is added only if it is absent, so repeated calls do not create duplicates.
			// Removal takes out one matching entry.
			if(index<0) reportList.add(new Long(reportId));
		}else{
			if(index>=0) reportList.remove(index);
		}

        // Refresh report in cache
        if (SystemGlobals.hasEnterpriseFeatures()) {
            CacheManager.refreshReport(reportId);
        }

        // Notify the cluster of the report list update
        if (SystemGlobals.hasEnterpriseFeatures()) {
            // With enterprise features other cluster members are told that this survey's report
            // list changed.
            ClusterMember.getInstance().castReportListUpdate(surveyId);
        }
	}

    /**
     * Method recalculates and caches the given main report. If the report
     * data is empty it is filled, otherwise it is refilled if the
     * recalculation is forced or the data is out of date.
     *
     * @param report Report instance
     * @param recalculationMode MODE_NONE, MODE_LAZY or MODE_FORCE
     */
    private static void prepareMainReportData(Report report,
    		int recalculationMode) {
        // logging
        if (log.isDebugEnabled()) {
            log.debug("ReportManager.prepareMainReportData(): " +
                    "surveyId " + report.getSurveyId() + ", reportId " +
                    report.getReportId() + ", recalculationMode = " +
                    recalculationMode);
        }

        // Return right now if no recalculation is asked
        if (recalculationMode == MODE_NONE) {
        	// MODE_NONE leaves the report exactly as loaded. getReport already skips this call for
        	// that mode.
        	return;
        }

        // Recalculation is forced?
        boolean forceRecalculation = (recalculationMode == MODE_FORCE);

        // If reports data is NULL or data has changed, then refill
        if (report.isEmpty()) {
            // debug info
            if (log.isDebugEnabled()) {
                log.debug("ReportManager.prepareMainReportData(): report is " +
                        "empty, refill! surveyId " + report.getSurveyId() +
                        ", reportId " + report.getReportId() +
                        ", recalculationMode = " + recalculationMode);
            }

            // locking so that report fill will be done only once if two
            // threads are accessing at the same time
            synchronized (report) {
                // again make sure that report data is indeed null
                if (report.isEmpty()) {
                    // data needs refresh
                    ReportDataProvider.fill(report);
                    // The empty check is repeated under the report's own monitor. Two threads that
                    // both saw an empty report then fill it only once.
                    report.setEmpty(false);
                }
            }

            // check if data has changed after this method was last called
            if (report.getLastUpdated() > report.getValidatedAt() ||
                    dataChangedSinceLastFill(report)) {
                // debug info
                if (log.isDebugEnabled()) {
                    log.debug("ReportManager.prepareMainReportData(): " +
                            "data changed since last load! surveyId " +
                            report.getSurveyId() + ", reportId " +
                            report.getReportId() + ", recalculationMode = " +
                            recalculationMode);
                }

                // In the empty branch the last-filled time moves forward only when the report was
                // edited after the last fill or respondent data changed. Otherwise the stored time
                // is left as it was.
                updateLastFilledTimestamp(report);
            }
        } else {
            // check if data is out of date
            if (forceRecalculation || needsRefill(report)) {
                // debug info
                if (log.isDebugEnabled()) {
                    log.debug("ReportManager.prepareMainReportData(): " +
                            "refill & updateLastFilledTimestamp! surveyId " +
                            report.getSurveyId() +
                            ", reportId " + report.getReportId() +
                            ", recalculationMode = " + recalculationMode);
                }

                // data needs refresh
                ReportDataProvider.fill(report);
                // A refill here is caused by MODE_FORCE or by needsRefill. MODE_LAZY reaches this
                // point only through needsRefill.
                report.setEmpty(false);

                // data in report has just been updated, so update lastfilled
                updateLastFilledTimestamp(report);
            }
        }
    }

    /**
     * Method prepares the data of the given drilldown report. The data is
     * refilled if the drilldown has never been filled, the main report has
     * been filled after the drilldown or the main report needs a refill.
     * Otherwise empty data is just loaded.
     *
     * @param survey survey bean
     * @param mainReport main report for the drilldown report
     * @param drillDownReport drilldown report
     */
    private static void prepareDrilldownData(
            SurveyProxy survey, Report mainReport,
            Report drillDownReport) {

        // sanity checks
        if (mainReport == null) {
            throw new NullPointerException(
                    "Main report can't be null. " +
                    "Survey " + survey.getSurveyId());
        }
        if (drillDownReport == null) {
            throw new NullPointerException(
                    "drillDownReport can't be null. Survey " +
                    survey.getSurveyId() +  ", main report " +
                    mainReport.getReportId());
        }

        // logging
        if (log.isDebugEnabled()) {
            log.debug("ReportManager.prepareDrilldownData(): " +
                    "surveyId " + mainReport.getSurveyId() +
                    ", mainReportId " + mainReport.getReportId() +
                    ", drillDownReportId = " +
                    drillDownReport.getReportId());
        }

        // check if main report is filled after drilldown
        boolean mainIsUpdated =
            (mainReport.getValidatedAt() >
                drillDownReport.getValidatedAt());

        // Check if main report needs refill
        boolean mainNeedsRefill = needsRefill(mainReport);

        // if drilldown's data is empty and never filled, then fill the data
        boolean timestampIsZero =
            (drillDownReport.isEmpty() &&
                    drillDownReport.getValidatedAt() == 0);

        // A drilldown is refilled when it was never filled (empty with a last-filled time of 0),
        // when its main report was filled after it, or when the main report itself needs a refill.
        // needsRefill is called on the main report only, because it throws for drilldowns.
        if (timestampIsZero || mainIsUpdated ||
                mainNeedsRefill) {
            // out of date, refill the report and update lastfill date
            if (log.isDebugEnabled()) {
                log.debug("ReportManager.prepareDrilldownData(): " +
                        "drilldown data is out of date! surveyId " +
                        mainReport.getSurveyId() +
                        ", mainReportId " + mainReport.getReportId() +
                        ", drillDownReportId = " +
                        drillDownReport.getReportId());
            }

            // refill
            ReportFilterProcessor.getInstance().applyReportFilters(
                    drillDownReport, survey);
            // Filters are applied before filling, so the drilldown's filter flags match the
            // current respondents when the data is computed.
            ReportDataProvider.fill(drillDownReport);

            // report is just updated, so record this to the db
            updateLastFilledTimestamp(drillDownReport);

        } else if (drillDownReport.isEmpty()) {
            // refill
            if (log.isDebugEnabled()) {
                log.debug("ReportManager.prepareDrilldownData(): " +
                        "just load the data from db! surveyId " +
                        mainReport.getSurveyId() +
                        ", mainReportId " + mainReport.getReportId() +
                        ", drillDownReportId = " +
                        drillDownReport.getReportId());
            }
            // Data is reloaded without changing the last-filled time, so a later call still
            // compares against the previous fill.
            ReportDataProvider.fill(drillDownReport);
        }
    }

    /**
     * Marks report as filled right now.
     */
    private static void updateLastFilledTimestamp(Report report) {
        // debug info
        if (log.isDebugEnabled()) {
            log.debug(
                    "ReportManager.updateLastFilledTimestamp(): " +
                    "surveyId " + report.getSurveyId() +
                    ", reportId " + report.getReportId() +
                    ", drilldown = " + (report.getMainReportId() != 0));
        }

        // update database report
        report.setValidatedAt(TimeUtil.getLongTime());
        new ReportDB().setLastFilledTimestamp(report);
    }

    /**
     * Determine if a report cache is valid or does it need to be refreshed.
     * What will cause refresh:
     * - survey structure has changed after last fill
     * - report has timed out and data has changed based on timestamp checks
     * @param report
     * @return true if the report needs a refill
     */
    private static boolean needsRefill(Report report) {
        // This is never called for drilldowns
        if (!(report.getMainReportId() == 0)) {
            throw new IllegalArgumentException(
                    "ReportManager.needsRefill() Report " +
                    report.getReportId() + " is a drilldown and " +
                    "can't call this method.");
        }

        // Debug logging
        if (log.isDebugEnabled()) {
            log.debug("ReportManager.needsRefill(): surveyId " +
                    report.getSurveyId() +
                    ", mainReportId " + report.getReportId());
        }

        // did online editor add or remove question from survey? then
        // we need to re-fill the data!
        SurveyProxy survey = SurveyManager2.getSurvey(
                SystemGlobals.getSystemUser(), report.getSurveyId());
        boolean surveyStructureHasChanged =
            (survey.getLastModified() >
                report.getValidatedAt());
        if (surveyStructureHasChanged) {
            log.debug("ReportManager.needsRefill(): yes, survey " +
                    "structure has changed, surveyId " +
                    report.getSurveyId() +
                    ", mainReportId " + report.getReportId());
            return true;
        }

        // If cache is on, then check for cache match. We want to do
        // this before the more expensive data check.
        if (report.getCacheOn() &&
                (report.getValidatedAt() +
                        report.getRecalculatingPeriode() * 60000L) >
                TimeUtil.getLongTime()) {
            // data is not out of date, thus there is no need for refill
            log.debug("ReportManager.needsRefill(): no, cache has not timed out" +
                    " yet; surveyId " + report.getSurveyId() +
                    ", mainReportId " + report.getReportId());
            // The cache window is lastFilled plus getRecalculatingPeriode() minutes in
            // milliseconds. For example, lastFilled 1,000,000 with a period of 5 stays valid until
            // 1,300,000. The 60000L literal makes the product a long. A structure change is
            // checked first and forces a refill even inside this window.
            return false;
        }

        // Cache is out of date, check whether the data has really changed
        if (dataChangedSinceLastFill(report)) {
            log.debug("ReportManager.needsRefill(): yes, data has changed " +
                    "since last fill; surveyId " +
                    report.getSurveyId() +
                    ", mainReportId " + report.getReportId());
            return true;
        } else {
            log.debug("ReportManager.needsRefill(): no, data has not been " +
                    "changed; surveyId " + report.getSurveyId() +
                    ", mainReportId " + report.getReportId());
            return false;
        }
    }

	/**
	 * Checks if respondents have been added or deleted after the last fill.
	 * All exceptions are caught and true is returned, because an
	 * unnecessary refill does no harm.
	 */
	private static boolean dataChangedSinceLastFill(Report report) {
		try {
			// Debug logging
			if (log.isDebugEnabled()) {
				log.debug("ReportManager.dataChangedSinceLastFill(): " +
						"surveyId " + report.getSurveyId() +
						", reportId " + report.getReportId() +
						", isMainReport = " + (report.getMainReportId() == 0));
			}

			// Needed identifiers
			long surveyId = report.getSurveyId();
			SurveyProxy survey = SurveyManager2.getSurvey(
					SystemGlobals.getSystemUser(),
					surveyId);

			// Get timestamps
			RespondentDB respdb = new RespondentDB();
			// A change counts as an added respondent newer than the last fill, or a recorded
			// respondent deletion newer than the last fill.
			long lastAddTS = respdb.getLastRespondentUpdated(surveyId);

			// If an user has been deleted, then timestampt is stored to
			// survey properties
			long lastDeltetTS = 0L;
			// The deletion time is read from the survey value store with enterprise features and
			// from the survey attribute otherwise. If the value is absent it stays 0, so deletions
			// cannot trigger a refill.
			if (SystemGlobals.hasEnterpriseFeatures()) {
				String surv = SurveyManager2.getSurveyValue(
						surveyId, "lastRespondDelete");
				if (surv != null) {
					lastDeltetTS = Long.parseLong(surv);
				}
			} else {
				String surv = survey.getAttribute("lastRespondDelete");
				if (surv != null) {
					lastDeltetTS = Long.parseLong(surv);
				}
			}

	   		long lastFilled = report.getValidatedAt();
    		// A last-filled time of 0 means the report was never filled and always counts as
    		// changed.
    		if (lastFilled == 0 || lastFilled < lastAddTS ||
    				lastFilled < lastDeltetTS) {
    			// data has changed
    			return true;
    		} else {
    			return false;
    		}
		} catch (Exception e) {
			ReportManager.log.warn("ReportManager.dataChangedSinceLastFill():" +
					" Unable to determine of data has changed since last " +
					"report fill. Return true and force report re-fill." +
					Utilities.getStackTraceAsString(e));
			// Any failure, including an unparsable deletion time, is treated as changed. The
			// caller then refills.
			return true;
		}
	}

	/**
	 * Loops through all drilldown reports and invalidates them.
	 */
	private static void invalidateAllDrilldownReports(Report mainrpt) {
		if (mainrpt == null) {
			throw new NullPointerException(
					"ReportManager.invalidateAllDrilldownReports() Main " +
					"report is null");
		}
		log.debug("Invalidate all drilldown reports in main report " +
				mainrpt.getReportId());

		// Iterate and invalidate
		Long[] drillIds = mainrpt.getValues();
		for (int i=0; i<drillIds.length; i++) {
			long drillid = drillIds[i].longValue();
			invalidateDrilldownReport(mainrpt, drillid);
		}
	}

	/**
	 * Invalidate a drilldown.
	 * @param mainReport
	 * @param drillid
	 */
	private static void invalidateDrilldownReport(
			Report mainReport, long drillid) {
		// Mark as invalid
		Report drill =
				CacheManager.getReport(drillid);
		if (drill != null) {
			// The status is set on the cached instance, so code still holding that object sees it
			// as invalidated.
			drill.setStatus(1);
		}

		// Remove from cache
		CacheManager.removeReport(drillid);

		// Update db
		ReportDB rptdb = new ReportDB();
		try {
			log.debug("Invalidate drilldown report " + drillid);
			// If the status update fails, the following two steps are skipped. The id then stays
			// mapped on the main report, and only a warning is logged.
			rptdb.storeStatus(drillid, 1);
			mainReport.removeValue(drillid);
			deleteDrilldownReportIdPersisted(drillid);
		} catch (PersistenceException e) {
			log.warn("ReportManager.invalidateDrilldownReport(): unable to " +
					"invalidate drilldown " + drillid + ": " +
					Utilities.getStackTraceAsString(e));
		}
	}

    private static void setDrilldownReportIdPersisted(
    		Report mainReport, String key, long drilldownid) {
    		// The mapping is set in memory first. If the database insert fails, only a warning is
    		// logged, and the mapping survives only as long as this main report instance.
    		mainReport.putValue(key, drilldownid);

    		try {
	    		new ReportDB().storeDrilldownReportId(
	    				mainReport.getReportId(), key, drilldownid);
    		} catch (PersistenceException e) {
    			log.warn("Report.setDrilldownReportIdPersisted(): Unable to " +
    					"store the drilldown report id\n" +
    					Utilities.getStackTraceAsString(e));
    		}
    }

    private static void deleteDrilldownReportIdPersisted(
    		long drillid) {
    	try {
    		new ReportDB().deleteDrilldownReportId(drillid);
    	} catch (PersistenceException e) {
			log.warn("Report.deleteDrilldownReportIdPersisted(): Unable to " +
					"delete the drilldown report id\n" +
					Utilities.getStackTraceAsString(e));
    	}
    }

	/**
	 * Returns a report url.
	 * @param reportId
	 * @return the url of the report
	 */
	private static String getReportUrl(long reportId) {
	    // For report id 42 the result is the base URL followed by "/rpt.do?a=rpt&rid=42".
	    StringBuffer ret = new StringBuffer(SystemGlobals.getBaseUrlOrDefault());
	    ret.append("/rpt.do?a=rpt");
	    ret.append("&").append("rid");
	    ret.append("=").append(reportId);
	    return ret.toString();
	}
}
