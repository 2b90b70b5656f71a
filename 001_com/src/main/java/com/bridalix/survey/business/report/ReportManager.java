package com.bridalix.survey.business.report;

import app.survey.store.ReportAttributeDao;
import app.survey.store.ReportDao;
import app.survey.store.ReportElementStore;
import app.survey.store.ReportFilterRepository;
import app.survey.store.ReportQuestionStore;
import app.survey.store.RespondentDao;

import DataAccess.SurveyException;

import errors.ReportException;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.ClusterManager;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.PermissionChecker;
import com.bridalix.survey.business.QuestionCopier;
import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.ReportRepository;
import com.bridalix.survey.business.ResourceNames;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.SystemGlobals;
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
import com.bridalix.survey.util.ClockThread;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains methods that help with administering report objects.
 */
public class ReportManager implements IEventListener {
    /**
     * Throughout this class ReportDefinition.getReportId() carries the id of the survey the report
     * belongs to, and getSurveyId() carries the report's own id, as SurveyService.getSurvey(user,
     * report.getReportId()) and ReportRepository.invalidate(report.getSurveyId()) show.
     * getVersion() holds the owner's user id. On drilldowns, getCreatedTime() holds the root
     * report id and getModifiedTime() holds the id of the report it was drilled from.
     */
    protected static Logger log = Logger.getLogger(strings.StringTable.get(352424));
    private static ReportManager instance;

    public static final int REFRESH_NEVER = 0;

    public static final int REFRESH_IF_NEEDED = 1;

    public static final int REFRESH_ALWAYS = 2;

    /**
     * Returns this object's singleton.
     *
     * @return this object's singleton.
     */
    public static ReportManager getInstance() {
        // The first call constructs the instance, and the constructor stores it.
        if (instance != null) {
            return instance;
        }
        return new ReportManager();
    }

    /**
     * Registers the singleton for its events.
     * Only one instance may be created.
     */
    private ReportManager() {
        // The constructor stores itself as the singleton and subscribes to its events. A second
        // construction throws IllegalStateException instead of subscribing twice.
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
            throw new IllegalStateException(strings.StringTable.get(413399));
        }
    }

    /**
     * Finds the specified report and returns it
     * possibly refreshed to handle data changes.
     *
     * @param user     the gatekeeper.
     * @param reportId the report in question.
     * @param refresh  whether to refresh the report.
     * @return a report, either refreshed or fetched from
     *         cache.
     * @throws ReportException on load or permission problems.
     */
    public static ReportDefinition getReport(User user, long reportId,
                                             int refresh) throws ReportException {
        ReportDefinition report;

        report = getOrLoadReport(reportId);

        // Reports for which isStateOne() holds are refused with error code 3 before any access
        // check.
        if (report.isStateOne()) {
            ReportException rx =
                    new ReportException(strings.StringTable.get(413267) +
                            reportId + strings.StringTable.get(413311));
            rx.setErrorCode(3);

            throw rx;
        }

        // Reports with the double flag set, as every default report built below is, skip the
        // per-report permission check.
        if (!report.isDoubleFlag()) {
            checkReportAccess(user, reportId, report.getReportId(), 1);
        }

        Survey survey = SurveyService.getSurvey(user, report.getReportId());
        // A survey changed after the report was last saved may affect the definition, so it is
        // re-validated before deciding whether to refresh.
        if (report.getLastSaveTime() < survey.getLastModified()) {
            log.debug(strings.StringTable.get(413368) +
                    reportId);

            report.validate();
        }

        // Invalid reports are returned as they are, without refreshing their data.
        if (report.isValid() && refresh != REFRESH_NEVER) {
            refreshReport(report, refresh);
        }

        return report;
    }

    /**
     * Finds or creates the drilldown report of a report for the
     * given conditions and brings it up to date.
     *
     * @param user     who wants to drill down.
     * @param reportId the current report.
     * @param parentId the report that is copied for a new drilldown.
     * @param bean     the drilldown conditions.
     * @return the drilldown report, or null if drilldowns are not
     *         available or the report is not valid.
     * @throws ReportException on load or permission problems.
     */
    public static ReportDefinition createDrilldownReport(User user,
                                                         long reportId, long parentId,
                                                         DrilldownBean bean)
            throws ReportException {
        // When drilldowns are switched off this returns null, whereas appendDrilldown throws in
        // the same case.
        if (!SystemGlobals.isFeatureEnabled(1)) {
            log.debug(strings.StringTable.get(412702));

            return null;
        }

        if (!PermissionChecker.hasPermission(user, 64)) {
            throw new AccessDeniedException(
                    strings.StringTable.get(412773) + user);
        }

        if (reportId <= 0) {
            throw new IllegalArgumentException(strings.StringTable.get(412806) +
                    reportId);
        }

        if (parentId <= 0) {
            throw new IllegalArgumentException(strings.StringTable.get(412866) +
                    parentId);
        }

        ReportDefinition rep = getOrLoadReport(reportId);
        if (rep == null) {
            throw new IllegalArgumentException(strings.StringTable.get(412932) +
                    reportId + strings.StringTable.get(412989));
        }

        if (!rep.isValid()) {
            log.debug(strings.StringTable.get(413000) +
                    reportId);

            return null;
        }

        // Find the parent report
        ReportDefinition parent = getOrLoadReport(parentId);
        if (parent == null) {
            throw new IllegalArgumentException(strings.StringTable.get(413060) +
                    parentId + strings.StringTable.get(413119) + reportId);
        }

        Survey survey = SurveyService.getSurvey(user, rep.getReportId());
        // The described conditions are the key under which recordDrilldownTitle stored the
        // drilldown id on the report, so the same conditions find the same drilldown again.
        String drilldownTitle = DrilldownUrls.describeBean(bean);
        long existingDrilldownId = rep.getIdByName(drilldownTitle);

        // Re-use if possible.
        ReportDefinition drilldown = null;
        // An id of 0 or less means no drilldown has been recorded for these conditions.
        if (existingDrilldownId > 0) {
            try {
                drilldown = getOrLoadReport(existingDrilldownId);
            } catch (Exception ex) {
                // A drilldown that no longer loads is dropped from the report's names and its own
                // drilldowns are deleted. A new one is then built below.
                log.info(strings.StringTable.get(413149) + existingDrilldownId +
                        strings.StringTable.get(413203) + drilldownTitle + strings.StringTable.get(413213) +
                        ex.toString());

                // Purge the defunct drilldown.
                rep.removeNamedValueById(existingDrilldownId);
                deleteDrilldowns(existingDrilldownId);
                drilldown = null;
            }
        }

        if (drilldown == null) {
            drilldown = appendDrilldown(survey, rep, parent, bean);
        } else {
            // Rebuild when the drilldown is stale or no longer usable.
            boolean stale = false;
            boolean newCreated = false;

            // A drilldown saved before its report was last saved counts as stale.
            if (drilldown.getLastSaveTime() < rep.getLastSaveTime()) {
                stale = true;
            }

            if (!drilldown.isValid() || drilldown.getLevel() != 1) {
                newCreated = true;
            }

            // Detaching evicts the old drilldown from the cache, removes its name from the report
            // and deletes its drilldowns before a replacement is appended.
            if (newCreated || stale) {
                detachDrilldown(rep, drilldown.getSurveyId());
            }

            if (newCreated || drilldown.getLevel() == 1) {
                drilldown = appendDrilldown(survey, rep, parent, bean);
            }
        }

        if (drilldown == null) {
            return null;
        }

        // Reached with a drilldown from either path; finishReportUpdate decides whether its data
        // need rebuilding.
        finishReportUpdate(survey, rep, drilldown);

        return drilldown;
    }

    /**
     * Generates breadcrumb list for the specified drilldown (newest last).
     *
     * @param report the report that has been drilled.
     * @return the breadcrumb links, starting from the root report.
     */
    public static LinkBean[] getBreadcrumbs(ReportDefinition report)
            throws Exception {
        Locale localizer = new Locale(SystemGlobals.getCurrentUser().getUserInfo()
                .getLanguage());
        ArrayList list = new ArrayList();

        // The chain is walked from the drilled report up through getModifiedTime() until it
        // reaches the root id stored in getCreatedTime(). Take root R, drilldown A of R and
        // drilldown B of A: called with B, this collects B and A, stops at R, adds R and reverses
        // to R, A, B. Called with the root itself, only the root crumb is returned.
        long rootReportId = report.getCreatedTime();
        ReportDefinition root = getOrLoadReport(rootReportId);
        long surveyId = root.getReportId();
        Survey survey = SurveyService.getSurvey(SystemGlobals.getCurrentUser(),
                surveyId);

        long reportId = report.getSurveyId();
        while (rootReportId != reportId) {
            ReportDefinition parent = getOrLoadReport(reportId);
            // Crumb titles are looked up on the root report by drilldown id.
            String breadcrumb = root.getNameById(reportId);

            String localized = DrilldownUrls.buildTitle(survey, localizer,
                    breadcrumb);

            String linkTarget = null;
            // Only the crumb of the report being shown has no link; every ancestor links to its
            // drilldown URL.
            if (reportId != report.getSurveyId()) {
                linkTarget = DrilldownUrls.buildFullUrl(breadcrumb);
            }

            LinkBean bean = new LinkBean();
            bean.setName(localized);
            bean.setLocation(linkTarget);
            list.add(bean);

            // "parent" is the report at this level, and its modified time holds the id one level
            // up. The loop ends only when that chain arrives at the root id.
            reportId = parent.getModifiedTime();
        }

        // This is the first breadcrumb. Also localized.
        LinkBean root1 = new LinkBean();
        String translation = Utilities.getMessage(strings.StringTable.get(412690),
                localizer);
        String singleQuestion = translation + strings.StringTable.get(2018);
        // The root crumb gets the root's question number text appended when it has any.
        if (!Utilities.isNullOrEmpty(root.getQuestionNumberText())) {
            singleQuestion = singleQuestion + root.getQuestionNumberText();
        }
        root1.setName(singleQuestion);
        root1.setLocation(buildLinkLocation(rootReportId));
        list.add(root1);

        // Crumbs were collected newest first, so reversing puts the root first as documented.
        Collections.reverse(list);

        return (LinkBean[]) (LinkBean[]) (LinkBean[]) list.toArray(new LinkBean[list
                .size()]);
    }

    /**
     * Returns all reports belonging to a specific survey that the
     * user can read.
     * Does not load the actual report objects.
     *
     * @param user      specifies who is to read the report.
     * @param surveyOrg the survey instance.
     * @return the readable reports as list items.
     * @throws AccessDeniedException, SurveyException
     */
    public static ArrayList getReportList(User user, Survey surveyOrg)
            throws SurveyException, AccessDeniedException {
        long surveyId = surveyOrg.getId();
        ArrayList reports;

        // With level-0 access to the survey, every report is listed straight from the store.
        // Otherwise each report id is kept only if the user may read it.
        if (SurveyService.canAccess(user, surveyId, 0)) {
            try {
                ReportDao reportDao = new ReportDao();
                reports = reportDao.listReports(surveyId, false);
            } catch (SurveyException ex) {
                ex.addContext(strings.StringTable.get(412660));
                throw ex;
            }
        } else {
            ArrayList candidates = surveyOrg.getReportIds();
            reports = new ArrayList();
            for (int i = 0; i < candidates.size(); i++) {
                long id = ((Long) candidates.get(i)).longValue();
                try {
                    // grantPermission throws AccessDeniedException when the user lacks read
                    // permission on that report. That report is then skipped without failing the
                    // whole list.
                    PermissionChecker.grantPermission(user,
                            4, id, 1);
                    reports.add(new ListItem(id,
                            ResourceNames.getResourceName(4, id)));
                } catch (AccessDeniedException adx) {
                    // Not readable by this user; skip it.
                }
            }
        }

        return reports;
    }

    /**
     * Adds a new report to the specified survey.
     * This also updates the survey list.
     *
     * @param user   the guy who does this.
     * @param reportToAdd the report to add.
     * @throws AccessDeniedException, SurveyException
     */
    public static void addReport(User user, ReportDefinition reportToAdd)
            throws SurveyException, AccessDeniedException {
        // Adding needs level-6 access on the owning survey, which is taken from getReportId().
        if (!SurveyService.canAccess(user, reportToAdd.getReportId(),
                6)) {
            throw new AccessDeniedException();
        }

        try {
            log.debug(strings.StringTable.get(412589) +
                    reportToAdd.getReportId() + strings.StringTable.get(341337) +
                    reportToAdd.getReportType());

            // Owner locale, time zone and description are set before the report is stored and
            // cached.
            createUserDefaultAttributes(reportToAdd);

            ReportDao reportDao = new ReportDao();
            reportDao.createReport(reportToAdd);

            // The report's own id, read via getSurveyId(), keys the cache, the resource name, the
            // survey list entry and the event.
            ReportRepository.cache(reportToAdd);

            ResourceNames.saveResourceName(4,
                    reportToAdd.getSurveyId(), reportToAdd.getReportType());

            // Only state-zero reports are listed on the survey, made visible and announced.
            // Drilldowns are only stored, cached and named.
            if (reportToAdd.isStateZero()) {
                updateReportListIds(reportToAdd.getReportId(), reportToAdd.getSurveyId(),
                        true);

                // Give permission to actually see it.
                if (!SurveyService.canAccess(user, reportToAdd.getReportId(),
                        0)) {
                    ResourcePermissions perm = new ResourcePermissions();
                    perm.setResourceType(4);
                    perm.setResourceId(reportToAdd.getSurveyId());
                    perm.setPermission(0);

                    user.addPermissions(perm);
                    UserManager.refreshUser(SystemGlobals.getCurrentUser(), user);
                }

                NewReportEvent nre = new NewReportEvent(null);
                nre.setUserId(user.getUserId());
                // The event follows the class convention: the survey id comes from getReportId()
                // and the report id from getSurveyId().
                nre.setSurveyId(reportToAdd.getReportId());
                nre.setReportId(reportToAdd.getSurveyId());
                nre.setReportName(reportToAdd.getReportType());
                EventBusManager.instance().send(nre, 4, 15);
            }
        } catch (SurveyException ex) {
            ex.addContext(strings.StringTable.get(412631));
            throw ex;
        }
    }

    /**
     * Copies a report into a new report
     * cloning its layout.
     *
     * @param user    who owns it in the end.
     * @param rep     to copy from.
     * @param newName for the cloned report.
     * @return a new report that has been copied from the other.
     * @throws ReportException
     */
    public static ReportDefinition copyReport(User user,
                                              ReportDefinition rep, String newName)
            throws ReportException {
        if (!SurveyService.canAccess(user, rep.getReportId(),
                6)) {
            throw new AccessDeniedException();
        }

        try {
            // The clone takes the new name, the copying user as owner (version) and fresh time
            // values before it is added. addReport repeats the access check.
            ReportDefinition clone = (ReportDefinition) rep.clone();
            clone.setReportType(newName);
            clone.setVersion(user.getUserId());
            clone.setParentId(ClockThread.getTime());
            clone.setLastSaveTime(ClockThread.getTime());

            addReport(user, clone);

            Survey survey = SurveyService.getSurvey(user, rep.getReportId());
            ReportBuilder.getInstance().writeReport(clone, survey);

            return clone;
        } catch (AccessDeniedException adx) {
            throw adx;
        } catch (SurveyException ex) {
            ex.addContext(strings.StringTable.get(412509));
            throw ex;
        } catch (CloneNotSupportedException cnsx) {
            throw new ReportException(strings.StringTable.get(412536) +
                    Utilities.getStackTraceAsString(cnsx));
        }
    }

    /**
     * Rebuilds all of the reports under the given survey.
     *
     * @param user  to be responsible for this.
     * @param sobjc the survey whose reports are rebuilt.
     * @throws ReportException
     */
    public static void updateReports(User user, Survey sobjc)
            throws ReportException {
        // Each report is loaded without refresh and rewritten. The first failure stops the loop,
        // and the remaining reports are left as they were.
        ArrayList candidates = sobjc.getReportIds();
        for (int i = 0; i < candidates.size(); i++) {
            long id = ((Long) candidates.get(i)).longValue();

            try {
                // The report is loaded as the current system user, not as user.
                ReportDefinition rep = getReport(SystemGlobals.getCurrentUser(),
                        id, REFRESH_NEVER);

                ReportBuilder.getInstance().writeReport(rep, sobjc);
            } catch (SurveyException ex) {
                ex.addContext(strings.StringTable.get(380397));
                throw ex;
            }
        }
    }

    /**
     * Finds out whether the specified report is currently cached.
     *
     * @param reportId the report in question.
     * @return true if report is cached.
     */
    public boolean hasReport(long reportId) {
        // Looks only at the cache, so a stored but uncached report gives false.
        return ReportRepository.getCached(reportId) != null;
    }

    /**
     * Checks through all the reports against the survey and marks
     * it as reportable if any of the reports have groups.
     *
     * @param surveyId the survey to check.
     */
    public static void refreshReportFlags(long surveyId)
            throws ReportException {
        log.debug(strings.StringTable.get(412461) +
                surveyId);

        Survey interview = SurveyService.getSurvey(SystemGlobals
                .getCurrentUser(), surveyId);
        ArrayList reports = interview.getReportIds();
        // The survey is reportable as soon as one report has groups; a survey with no reports ends
        // up not reportable. Every report is loaded through getReport, so a report that cannot be
        // fetched there makes this throw.
        for (int i = 0; i < reports.size(); i++) {
            ReportDefinition report = getReport(SystemGlobals.getCurrentUser(),
                    ((Long) reports.get(i)).longValue(), REFRESH_NEVER);
            if (report.getGroupCount() > 0) {
                interview.setReportable(true);
                return;
            }
        }

        interview.setReportable(false);
    }

    /**
     * Saves the report and detaches its drilldowns.
     *
     * @param user        who owns it in the end.
     * @param reportToSet will be saved.
     * @throws AccessDeniedException, SurveyException
     */
    public static void publishReport(User user,
                                     ReportDefinition reportToSet)
            throws SurveyException, AccessDeniedException {
        checkReportAccess(user, reportToSet.getSurveyId(),
                reportToSet.getReportId(), 2);

        try {
            log.debug(strings.StringTable.get(412390) + reportToSet.getReportId() +
                    strings.StringTable.get(341337) + reportToSet.getSurveyId());

            // Order: record the save, write the row, drop the cached copy, save the name, then
            // mark dirty so the next refresh repopulates. Last, every drilldown is detached, so
            // later drilldown requests build new ones from the saved definition.
            reportToSet.recordSave();

            ReportDao reportDao = new ReportDao();
            reportDao.updateReport(reportToSet);

            ReportRepository.invalidate(reportToSet.getSurveyId());

            ResourceNames.saveResourceName(4,
                    reportToSet.getSurveyId(), reportToSet.getReportType());

            reportToSet.setDirty(true);

            refreshDrilldowns(reportToSet);
        } catch (SurveyException ex) {
            ex.addContext(strings.StringTable.get(412432));
            throw ex;
        }
    }

    /**
     * Records a save on the report.
     *
     * @param user      the one who did it.
     * @param reportToSet will be done with it.
     * @throws AccessDeniedException, SurveyException
     */
    public static void closeReport(User user,
                                   ReportDefinition reportToSet)
            throws SurveyException, AccessDeniedException {
        reportToSet.recordSave();
    }

    /**
     * Touches the report, replaces its attributes and saves it.
     *
     * @param user        responsible for the action.
     * @param reportToSet will be reopened.
     * @throws AccessDeniedException, SurveyException
     */
    public static void reopenReport(User user,
                                    ReportDefinition reportToSet)
            throws SurveyException, AccessDeniedException {
        checkReportAccess(user, reportToSet.getSurveyId(),
                reportToSet.getReportId(), 2);

        try {
            reportToSet.touch();
            ReportAttributeDao reportAttributeDao = new ReportAttributeDao();
            reportAttributeDao.replaceReportAttributes(reportToSet);

            publishReport(user, reportToSet);
            ReportRepository.invalidate(reportToSet.getSurveyId());

            refreshDrilldowns(reportToSet);
        } catch (SurveyException ex) {
            ex.addContext(strings.StringTable.get(412356));
            throw ex;
        }
    }

    /**
     * Stores the report under a specified report asset.
     *
     * @param user        responsible for the action.
     * @param reportToSet the report to store.
     * @param storeId     the target asset.
     * @throws AccessDeniedException, SurveyException
     */
    public static void assignReport(User user,
                                    ReportDefinition reportToSet, long storeId)
            throws SurveyException, AccessDeniedException {
        checkReportAccess(user, reportToSet.getSurveyId(),
                reportToSet.getReportId(), 2);

        try {
            reportToSet.touch();
            reportToSet.setDirty(true);

            ReportQuestionStore reportQuestionStore = new ReportQuestionStore();
            // Only the element with id storeId is saved, under the report's own id.
            reportQuestionStore.saveReport(reportToSet.getSurveyId(), storeId,
                    reportToSet.getElementById(storeId));

            ReportRepository.invalidate(reportToSet.getSurveyId());

            refreshDrilldowns(reportToSet);
        } catch (SurveyException ex) {
            ex.addContext(strings.StringTable.get(412356));
            throw ex;
        }
    }

    /**
     * Deletes the specified report together with its drilldowns.
     *
     * @param reportId the specified id.
     * @throws ReportException
     */
    public static void deleteReport(User user,
                                    long reportId) throws ReportException {
        try {
            log.debug(strings.StringTable.get(412189) +
                    reportId);

            ReportDefinition report = getReport(user, reportId, REFRESH_NEVER);
            // Only state-zero reports can be deleted here; any other state throws
            // IllegalArgumentException.
            if (!report.isStateZero()) {
                throw new IllegalArgumentException(strings.StringTable.get(412229) +
                        reportId + strings.StringTable.get(412267));
            }

            long surveyId = report.getReportId();
            // Needs permission 0 on the report, or read access to its survey.
            checkReportAccess(user, reportId, surveyId, 0);

            // Detach the drilldowns first.
            Long[] drilldowns = report.getIds();
            for (int i = 0; i < drilldowns.length; i++) {
                detachReport(surveyId, drilldowns[i].longValue());
            }

            detachReport(surveyId, reportId);

            ReportDeletedEvent evt = new ReportDeletedEvent(null);
            evt.setUserId(user.getUserId());
            evt.setSurveyId(report.getReportId());
            evt.setReportId(report.getSurveyId());
            evt.setReportName(report.getReportType());
            EventBusManager.instance().send(evt, 4, 16);

            PermissionChecker
                    .revokePermission(user, 4, reportId);

            // Disassociate from the survey.
            updateReportListIds(report.getReportId(), reportId, false);

            refreshReportFlags(report.getReportId());
        } catch (SurveyException ex) {
            ex.addContext(strings.StringTable.get(412327));
            throw ex;
        }
    }

    /**
     * Detaches a report from its survey and removes its drilldowns.
     *
     * @param surveyId report holder (survey)
     * @param reportId report to detach.
     * @throws ReportException
     */
    public static void unlinkReport(long surveyId, long reportId)
            throws ReportException {
        try {
            log.debug(strings.StringTable.get(412079) +
                    surveyId + strings.StringTable.get(412130) + reportId);

            // Unlike deleteReport, this leaves the survey's report list, the permissions and the
            // reportable flag unchanged.
            detachReport(surveyId, reportId);

            deleteDrilldowns(reportId);
        } catch (SurveyException ex) {
            ex.addContext(strings.StringTable.get(412151));
            throw ex;
        }
    }

    /**
     * Checks that the user has the permission on the report or -
     * if not - access to the survey.
     *
     * @param user       is likely to be turned down.
     * @param reportId   the resource we want to access.
     * @param surveyId   the survey of the report.
     * @param permission attached to the resource we are worried about.
     * @throws AccessDeniedException, SurveyException
     */
    public static void checkReportAccess(User user, long reportId,
                                         long surveyId, int permission) throws AccessDeniedException,
            SurveyException {
        // A matching report permission is enough. Otherwise SurveyService.checkAccess on the
        // survey with level 0 decides.
        if (PermissionChecker.hasPermission(user, 4,
                reportId, permission)) {
            return;
        }

        SurveyService.checkAccess(user, surveyId, 0);
    }

    /**
     * Tells whether the user has the permission on the report or
     * access to the survey.
     *
     * @param user       who wants to see things.
     * @param reportId   ID of the report.
     * @param surveyId   ID of the survey.
     * @param permission proper permission mask to apply.
     * @throws AccessDeniedException, SurveyException
     */
    public static boolean hasReportAccess(User user, long reportId,
                                          long surveyId, int permission) throws AccessDeniedException,
            SurveyException {
        // Same rule as checkReportAccess, answered as a boolean.
        if (PermissionChecker.hasPermission(user, 4,
                reportId, permission)) {
            return true;
        }

        return SurveyService.canAccess(user, surveyId, 0);
    }

    /**
     * Purges the respondent links of the survey's reports.
     *
     * @param surveyId the survey whose report data is purged.
     * @throws SurveyException
     */
    public static void purgeSurveyReports(long surveyId)
            throws SurveyException {
        try {
            log.debug(strings.StringTable.get(411982) +
                    surveyId);

            ReportFilterRepository repository = new ReportFilterRepository();
            // Only the respondent links are purged; the reports and their definitions stay.
            repository.purgeRespondentLinks(surveyId);
        } catch (SurveyException ex) {
            ex.addContext(strings.StringTable.get(412036));
            throw ex;
        }
    }

    /**
     * Listens to the surveying events for detecting the
     * abandonment or completion and new survey or a survey deleted.
     *
     * @param evt the received event.
     */
    @Override
    public void handleEvent(Event evt) {
        // Dispatch is by event class, and events of any other class are ignored. Every handler
        // catches and logs its own exceptions, so none reaches the event bus.
        if (evt instanceof RespondentCompleteEvent
                || evt instanceof AbandonedSurveyEvent) {
            handleRespondentEvent(evt);
        } else if (evt instanceof LoadSurveyEvent) {
            handleLoadSurvey(evt);
        } else if (evt instanceof NewSurveyEvent) {
            handleNewSurvey(evt);
        } else if (evt instanceof ImportedSurveyEvent) {
            handleImportedSurvey(evt);
        } else if (evt instanceof PreSurveyDeleteEvent) {
            handlePreSurveyDelete(evt);
        } else if (evt instanceof PreDeleteRespondentsEvent) {
            handlePreDeleteRespondents(evt);
        }
    }

    /**
     * Creates a pre-defined set of reports for the specified user.
     *
     * @param user     the user who can access the report.
     * @param surveyId the survey that we want to report on.
     * @throws SurveyException
     */
    public static void createDefaultReports(User user, long surveyId)
            throws SurveyException, AccessDeniedException {
        // Needs level-6 access on the survey. The reports are added as the current system user,
        // while the version records user as the owner.
        if (!SurveyService.canAccess(user, surveyId, 6)) {
            throw new AccessDeniedException();
        }

        Survey sur = SurveyService.getSurvey(SystemGlobals.getCurrentUser(),
                surveyId);
        String description = sur.getTitle();

        HashMap chartAttribs = user.getUserInfo().getDefaultChartAttributes();

        ReportDefinition rep = new ReportDefinition();
        rep.setReportType(Utilities.getMessageForLanguage(strings.StringTable
                .get(411778), user.getUserInfo().getLanguage()));
        rep.setReportTitle(Utilities.getMessageForLanguage(strings.StringTable
                .get(411798), user.getUserInfo().getLanguage()));
        rep.setDescription(description);
        rep.setReportId(surveyId);
        rep.setQuestionNumberText(rep.getReportType());
        rep.setVersion(user.getUserId());
        rep.setParentId(ClockThread.getTime());

        ReportElement element = new ReportElement();
        element.createUserDefaultAttributes(chartAttribs);
        element.setName(Utilities.getMessageForLanguage(
                strings.StringTable.get(411613), user.getUserInfo()
                        .getLanguage()));
        element.setAllQuestions(true);
        element.setReportType(1, true);
        element.setReportType(8, true);
        element.setReportType(13, true);
        element.setReportType(14, false);
        element.setReportType(15, true);
        element.setReportType(16, true);
        element.setReportType(17, false);
        element.setReportType(18, true);

        rep.addElement(element);
        rep.setDoubleFlag(true);
        addReport(SystemGlobals.getCurrentUser(), rep);

        // The first report object is reused for the second report. Its cache entry is evicted
        // before the object is changed, and its id is reset to 0 before it is added again.
        ReportRepository.evict(rep.getSurveyId());

        element.setReportType(2, true);
        element.setReportType(14, true);
        rep.setSurveyId(0L);
        rep.setReportType(Utilities.getMessageForLanguage(
                strings.StringTable.get(411818), user.getUserInfo()
                        .getLanguage()));
        rep.setReportTitle(Utilities.getMessageForLanguage(
                strings.StringTable.get(411846), user.getUserInfo()
                        .getLanguage()));
        addReport(SystemGlobals.getCurrentUser(), rep);

        ReportDefinition rep2 = new ReportDefinition();
        rep2.setReportType(Utilities.getMessageForLanguage(strings.StringTable
                .get(411874), user.getUserInfo().getLanguage()));
        rep2.setReportTitle(Utilities.getMessageForLanguage(strings.StringTable
                .get(411894), user.getUserInfo().getLanguage()));
        rep2.setDescription(description);
        rep2.setReportId(surveyId);
        rep2.setQuestionNumberText(rep2.getReportType());
        rep2.setVersion(user.getUserId());
        rep2.setParentId(ClockThread.getTime());

        element = new ReportElement();
        element.createUserDefaultAttributes(chartAttribs);
        element.setName(Utilities.getMessageForLanguage(
                strings.StringTable.get(411613), user.getUserInfo()
                        .getLanguage()));
        element.setAllQuestions(true);
        element.setReportType(7, true);
        element.setReportType(4, true);
        element.setReportType(6, true);
        element.setReportType(5, true);
        rep2.addElement(element);
        rep2.setDoubleFlag(true);
        addReport(SystemGlobals.getCurrentUser(), rep2);

        ReportDefinition rep3 = new ReportDefinition();
        rep3.setReportType(Utilities.getMessageForLanguage(strings.StringTable
                .get(411914), user.getUserInfo().getLanguage()));
        rep3.setReportTitle(Utilities.getMessageForLanguage(strings.StringTable
                .get(411894), user.getUserInfo().getLanguage()));
        rep3.setDescription(description);
        rep3.setReportId(surveyId);
        rep3.setQuestionNumberText(rep2.getReportType());
        rep3.setVersion(user.getUserId());
        rep3.setParentId(ClockThread.getTime());

        element = new ReportElement();
        element.createUserDefaultAttributes(chartAttribs);
        element.setName(Utilities.getMessageForLanguage(
                strings.StringTable.get(411613), user.getUserInfo()
                        .getLanguage()));
        element.setAllQuestions(true);
        element.setReportType(1, true);
        element.setReportType(7, true);
        element.setReportType(4, true);
        element.setReportType(6, true);
        element.setReportType(5, true);
        element.setReportType(8, true);
        element.setReportType(13, true);
        element.setReportType(14, false);
        element.setReportType(15, true);
        element.setReportType(16, true);
        element.setReportType(17, false);
        element.setReportType(18, true);

        rep3.addElement(element);
        rep3.setDoubleFlag(true);
        addReport(SystemGlobals.getCurrentUser(), rep3);

        ReportDefinition rep4 = new ReportDefinition();
        rep4.setReportType(Utilities.getMessageForLanguage(strings.StringTable
                .get(411944), user.getUserInfo().getLanguage()));
        rep4.setReportTitle(Utilities.getMessageForLanguage(strings.StringTable
                .get(411894), user.getUserInfo().getLanguage()));
        rep4.setDescription(description);
        rep4.setReportId(surveyId);
        rep4.setQuestionNumberText(rep2.getReportType());
        rep4.setVersion(user.getUserId());
        rep4.setParentId(ClockThread.getTime());

        element = new ReportElement();
        element.createUserDefaultAttributes(chartAttribs);
        element.setName(Utilities.getMessageForLanguage(
                strings.StringTable.get(411613), user.getUserInfo()
                        .getLanguage()));
        element.setAllQuestions(true);
        element.setReportType(2, true);
        element.setReportType(14, true);
        element.setReportType(1, true);
        element.setReportType(7, true);
        element.setReportType(4, true);
        element.setReportType(6, true);
        element.setReportType(5, true);
        element.setReportType(8, true);
        element.setReportType(13, true);
        element.setReportType(14, false);
        element.setReportType(15, true);
        element.setReportType(16, true);
        element.setReportType(17, false);
        element.setReportType(18, true);

        rep4.addElement(element);
        rep4.setDoubleFlag(true);
        addReport(SystemGlobals.getCurrentUser(), rep4);
    }

    /**
     * Builds the default report without saving it.
     *
     * @param language to be used
     * @return the new, unsaved report.
     */
    public static ReportDefinition createDefaultReport(String language) {
        // Same layout as the first default report, but no survey is set and nothing is stored. The
        // caller has to set the survey with setReportId before addReport, whose access check reads
        // it.
        User user = SystemGlobals.getCurrentUser();

        HashMap chartAttribs = user.getUserInfo().getDefaultChartAttributes();

        ReportDefinition rep = new ReportDefinition();
        rep.setReportType(Utilities.getMessageForLanguage(strings.StringTable
                .get(411778), language));
        rep.setReportTitle(Utilities.getMessageForLanguage(strings.StringTable
                .get(411798), language));
        rep.setDescription(strings.StringTable
                .get(84128));
        rep.setQuestionNumberText(rep.getReportType());
        rep.setVersion(user.getUserId());
        rep.setParentId(ClockThread.getTime());

        ReportElement element = new ReportElement();
        element.createUserDefaultAttributes(chartAttribs);
        element.setName(Utilities.getMessageForLanguage(
                strings.StringTable.get(411613), language));
        element.setAllQuestions(true);
        element.setReportType(1, true);
        element.setReportType(8, true);
        element.setReportType(13, true);
        element.setReportType(14, false);
        element.setReportType(15, true);
        element.setReportType(16, true);
        element.setReportType(17, false);
        element.setReportType(18, true);

        rep.addElement(element);
        rep.setDoubleFlag(true);

        return rep;
    }

    /**
     * Creates the survey report and makes it the survey's
     * default report.
     *
     * @param user     who wants that.
     * @param surveyId for which the report is generated.
     * @throws AccessDeniedException, SurveyException
     */
    public static void createSurveyReport(User user, long surveyId)
            throws SurveyException, AccessDeniedException {
        if (!SurveyService.canAccess(user, surveyId, 6)) {
            throw new AccessDeniedException();
        }

        Survey sur = SurveyService.getSurvey(SystemGlobals.getCurrentUser(),
                surveyId);
        String description = sur.getTitle();

        ReportDefinition rep = new ReportDefinition();
        rep.setReportType(Utilities.getMessageForLanguage(strings.StringTable
                .get(411562), user.getUserInfo().getLanguage()));
        rep.setDescription(description);
        rep.setReportId(surveyId);
        rep.setTimestamp(sur.getTimestamp());
        rep.setReportId(sur.getOriginId());
        rep.setSubtitle(sur.getDescription());
        rep.setDefaultReport(true);
        rep.setDoubleFlag(true);
        rep.setVersion(user.getUserId());
        rep.setParentId(ClockThread.getTime());
        rep.setStrict(false);

        // With any license level other than 0, the survey description set as subtitle above is
        // replaced.
        if (SystemGlobals.getLicenseLevel() != 0) {
            rep.setSubtitle(Utilities.getMessageForLanguage(
                    strings.StringTable.get(411578), user.getUserInfo()
                            .getLanguage()));
        }

        ReportElement element =
                new ReportElement(rep.getSurveyId());
        element.createUserDefaultAttributes(user.getUserInfo()
                .getDefaultChartAttributes());
        element.setName(Utilities.getMessageForLanguage(
                strings.StringTable.get(411613), user.getUserInfo()
                        .getLanguage()));
        element.setAllQuestions(true);
        element.setReportType(8, true);
        element.setElementAttribute(
                strings.StringTable.get(187676),
                strings.StringTable.get(411632));
        element.setElementAttribute(strings.StringTable.get(187696),
                strings.StringTable.get(411636));

        element.setNumericPrecision(0);

        element.setElementAttribute(strings.StringTable.get(187715),
                strings.StringTable.get(187734));
        element.setBarchartAttribute(
                strings.StringTable.get(187746),
                strings.StringTable.get(302395));
        element.setBarchartAttribute(
                strings.StringTable.get(187852),
                strings.StringTable.get(411640));

        element.setShowNonSelectedOptions(true);
        rep.addElement(element);

        QuestionCopier.copyQuestions(user, sur, sur.getQuestionIds());
        addReport(SystemGlobals.getCurrentUser(), rep);

        // handleLoadSurvey checks the survey's default report id. After this save, a loaded survey
        // does not get a second survey report.
        sur.setDefaultReportId(rep.getSurveyId());
        SurveyService.saveSurvey(user, sur);
    }

    /**
     * Finds the specified report if it is currently
     * cached.
     *
     * @param reportId which is under condition.
     * @return a report that may be stale.
     */
    public ReportDefinition findCachedReport(long reportId) {
        // Never loads from the store; returns null when the report is not cached.
        return ReportRepository.getCached(reportId);
    }

    /**
     * Deletes a report, its report file, its cached copy and its name.
     * This is reserved for internal use.
     *
     * @param surveyOld the survey of the report.
     * @param reportId  the report to delete.
     * @throws SurveyException
     */
    private static void detachReport(
            long surveyOld,
            long reportId) throws SurveyException {
        ReportDao reportDao = new ReportDao();
        reportDao.deleteReport(reportId);

        // A report file that cannot be deleted is only logged. The cached copy and resource name
        // are still removed after the row is gone.
        try {
            ReportFileManager.getInstance().deleteReport(
                    SystemGlobals.getCurrentUser(), surveyOld, reportId);
        } catch (Exception ex) {
            log.warn(strings.StringTable.get(411446)
                    + surveyOld
                    + strings.StringTable.get(411487)
                    + reportId
                    + strings.StringTable.get(411501));
        }
        ReportRepository.evict(reportId);

        ResourceNames.deleteResourceName(4, reportId);
    }

    /**
     * Creates a drilldown report from the master template for the
     * given conditions and records it under the report.
     *
     * @param sur        the survey of the report.
     * @param rep        the generated report that we add to.
     * @param master     this is the master template that should be
     *                   copied for the new drilldown.
     * @param conditions the drilldown conditions.
     * @throws ReportException
     */
    private static ReportDefinition appendDrilldown(
            Survey sur,
            ReportDefinition rep,
            ReportDefinition master,
            DrilldownBean conditions) throws ReportException {
        // Unlike createDrilldownReport, this throws IllegalArgumentException when drilldowns are
        // off. It does the same when the report or the conditions do not allow a drilldown.
        if (!SystemGlobals.isFeatureEnabled(1)) {
            log.debug(strings.StringTable.get(411068));

            throw new IllegalArgumentException(
                    strings.StringTable.get(411145));
        }

        if (!rep.allowsDrilldown()) {
            log.debug(strings.StringTable.get(411191));

            throw new IllegalArgumentException(
                    strings.StringTable.get(411260)
                            + rep.getSurveyId()
                            + strings.StringTable.get(101619)
                            + sur.getId());
        }

        if (!DrilldownUrls.isValidDrilldown(sur, conditions)) {
            log.info(strings.StringTable.get(411312)
                    + DrilldownUrls.describeBean(conditions));

            throw new IllegalArgumentException(
                    strings.StringTable.get(411379)
                            + rep.getSurveyId()
                            + strings.StringTable.get(101619)
                            + sur.getId());
        }

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(411406)
                    + DrilldownUrls.describeBean(conditions));
        }

        ReportDefinition drilldown;
        try {
            // The drilldown starts as a copy of the master template, not of rep.
            drilldown = (ReportDefinition) master.clone();
        } catch (CloneNotSupportedException ex) {
            throw new ReportException(Utilities.getStackTraceAsString(ex));
        }

        createUserDefaultAttributes(drilldown);
        // State 1 keeps the drilldown off the state-zero path in addReport, so it is stored,
        // cached and named, but not put in the survey's report list, granted or announced.
        drilldown.setState(1);
        // The root is the report the drilldown was requested on, and the parent is the template
        // copied from. getBreadcrumbs follows these two ids back to the root.
        drilldown.setCreatedTime(rep.getSurveyId());
        drilldown.setModifiedTime(master.getSurveyId());
        drilldown.setReportTitle(DrilldownUrls.buildDrilldownQuery(
                conditions));
        drilldown.setLastSaveTime(ClockThread.getTime());

        // The drilldown is stored through addReport and then registered on rep under its described
        // conditions. That is how createDrilldownReport finds it again.
        addReport(SystemGlobals.getCurrentUser(), drilldown);
        recordDrilldownTitle(rep, DrilldownUrls.describeBean(conditions),
                drilldown.getSurveyId());

        return drilldown;
    }

    /**
     * Looks for a report in cache based on the indicated id.
     * This method does not refresh results.
     * If not cached, the report is loaded from the database and cached.
     *
     * @param reportId the report to find.
     * @return the desired report if found.
     * @throws SurveyException
     */
    private static ReportDefinition getOrLoadReport(long reportId)
            throws SurveyException {
        ReportDefinition result = ReportRepository.getCached(reportId);

        // A cached report is returned as it is, possibly stale; refreshing is left to getReport.
        if (result != null) {
            return result;
        } else {
            try {

                ReportDao reportDao = new ReportDao();
                result = reportDao.loadReport(reportId);
                result.validate();
                // A freshly loaded report is marked dirty so its first refresh repopulates its
                // data.
                result.setDirty(true);
                createUserDefaultAttributes(result);

                ReportRepository.cache(result);
            } catch (SurveyException ex) {
                ex.addContext(strings.StringTable.get(410998));
                throw ex;
            } catch (AccessDeniedException adx) {
                Utilities.logError(null, adx,
                        strings.StringTable.get(411024)
                                + reportId);
            }
        }

        return result;
    }

    /**
     * Uses report version info to find out who created the report and
     * set up relevant attributes based on user's info.
     * The survey must be set before this can be called.
     *
     * @param reportObjc on which to act.
     * @throws SurveyException
     */
    private static void createUserDefaultAttributes(ReportDefinition reportObjc)
            throws AccessDeniedException, SurveyException {
        User owner;

        try {
            // The owner is the user whose id is stored as version. If that lookup fails or returns
            // null, the current system user is used.
            owner = UserManager.getUser(
                    SystemGlobals.getCurrentUser(), reportObjc.getVersion());
        } catch (SurveyException sx) {
            log.debug(strings.StringTable.get(410932)
                    + reportObjc.getVersion()
                    + strings.StringTable.get(410968));

            owner = SystemGlobals.getCurrentUser();
        }

        if (owner == null) {
            owner = SystemGlobals.getCurrentUser();
        }

        reportObjc.setLocale(Utilities.getUserLocale(owner));
        String timeZoneId = owner.getUserInfo().getAttribute(
                strings.StringTable.get(85929));

        // Without a time zone attribute the JVM default applies. An unknown zone id gives GMT, as
        // TimeZone.getTimeZone does.
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZoneId != null) {
            timeZone = TimeZone.getTimeZone(timeZoneId);
        }

        reportObjc.setTimeZone(timeZone);
        // This locale, built from the owner's language, replaces the one set from getUserLocale
        // above.
        reportObjc.setLocale(new Locale(owner.getUserInfo().getLanguage()));

        // A missing description defaults to the survey title, which needs the survey id
        // (getReportId) to be set.
        if (reportObjc.getDescription() == null) {
            reportObjc.setDescription(SurveyService.getSurvey(
                    SystemGlobals.getCurrentUser(),
                    reportObjc.getReportId()).getTitle());
        }
    }

    /**
     * Clears report data when respondents of a survey are about
     * to be deleted.
     *
     * @param evt the triggering event.
     */
    private void handlePreDeleteRespondents(Event evt) {
        PreDeleteRespondentsEvent evte = (PreDeleteRespondentsEvent) evt;

        User user = SystemGlobals.getCurrentUser();
        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(410754)
                    + evte.getSurveyId());
        }

        try {
            Survey surOrg = SurveyService.getSurvey(user, evte.getSurveyId());
            // Deletion type 1 removes the stored data of reports with groups, and type 2 purges
            // only respondent links. Other types do nothing.
            switch (evte.getDeletionType()) {
                case 1:

                    purgeReportsForDeletion(user, surOrg);

                    break;

                case 2:

                    log.debug(strings.StringTable.get(410813));

                    purgeSurveyReports(surOrg.getId());

                    break;
            }
        } catch (Exception ex) {
            Utilities.logError(null, ex,
                    strings.StringTable.get(410873)
                            + evte.getSurveyId());
        }
    }

    /**
     * Removes the reports that belong to the survey
     * about to be deleted.
     *
     * @param evt carries the survey to be deleted.
     */
    private void handlePreSurveyDelete(
            Event evt) {
        PreSurveyDeleteEvent evte = (PreSurveyDeleteEvent) evt;

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(410646)
                    + evte.getSurveyId());
        }

        try {
            // Runs before the survey is deleted, while its reports can still be listed.
            deleteAllReportData(SystemGlobals.getCurrentUser(), evte
                    .getSurveyId());
        } catch (Exception ex) {
            Utilities.logError(null, ex,
                    strings.StringTable.get(410700)
                            + evte.getSurveyId());
        }
    }

    /**
     * Adds the default reports to an imported survey
     * if no reports are visible.
     *
     * @param evt associates the survey with the event.
     */
    private void handleImportedSurvey(Event evt) {
        ImportedSurveyEvent evte = (ImportedSurveyEvent) evt;

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(410540)
                    + evte.getSurveyId());
        }

        try {
            Survey sur = SurveyService.getSurvey(
                    SystemGlobals.getCurrentUser(), evte.getSurveyId());
            User user = SystemGlobals.getCurrentUser();

            // The check uses the reports visible to the current system user. Default reports are
            // created for the importing user (evte.getUserId()).
            ArrayList reportIds = getReportList(user, sur);
            if (reportIds == null || reportIds.size() == 0) {
                createDefaultReports(
                        UserManager.getUser(user, evte.getUserId()),
                        evte.getSurveyId());
            }
        } catch (Exception ex) {
            Utilities.logError(null, ex,
                    strings.StringTable.get(410593)
                            + evte.getSurveyId());
        }
    }

    /**
     * A newly created survey needs some predefined common reports
     * on which to start on.
     *
     * @param evt associates the survey with the event.
     */
    private void handleNewSurvey(Event evt) {
        NewSurveyEvent evte = (NewSurveyEvent) evt;

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(410444)
                    + evte.getSurveyId());
        }

        try {
            // Creation type 2 gets no reports, type 7 gets the survey report, and every other type
            // gets the default reports.
            if (evte.getCreationType() != 2) {
                User user = UserManager.getUser(
                        SystemGlobals.getCurrentUser(), evte.getUserId());
                if (evte.getCreationType() == 7) {
                    createSurveyReport(user, evte.getSurveyId());
                } else {
                    createDefaultReports(user, evte.getSurveyId());
                }
            }
        } catch (Exception ex) {
            Utilities.logError(null, ex,
                    strings.StringTable.get(410492)
                            + evte.getSurveyId()
                            + strings.StringTable.get(398989)
                            + Utilities.getStackTraceAsString(ex));
        }
    }

    /**
     * Applies a completed or abandoned response to the reports.
     *
     * @param evt associates the respondent with the survey.
     */
    private void handleRespondentEvent(Event evt) {
        long surveyId = 0;
        long respondentId = 0;

        // Both event classes carry the same survey and respondent ids.
        if (evt instanceof RespondentCompleteEvent) {
            RespondentCompleteEvent evte = (RespondentCompleteEvent) evt;
            surveyId = evte.getSurveyId();
            respondentId = evte.getRespondentId();
        } else {
            AbandonedSurveyEvent evte = (AbandonedSurveyEvent) evt;
            surveyId = evte.getSurveyId();
            respondentId = evte.getRespondentId();
        }

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(410390)
                    + surveyId);
        }

        try {
            Survey sur = SurveyService.getSurvey(
                    SystemGlobals.getCurrentUser(), surveyId);
            Respondent respondent = QuotaManager
                    .loadRespondent(sur, respondentId, true);

            ReportBuilder.getInstance().applyExclusions(respondent, sur, true);
        } catch (Exception ex) {
            Utilities.logError(null, ex,
                    strings.StringTable.get(410390)
                            + surveyId);
        }
    }

    /**
     * Creates the survey report for a loaded survey that needs one
     * and has no default report yet.
     *
     * @param evt associates the survey with the event.
     */
    private void handleLoadSurvey(Event evt) {
        long surveyId = ((LoadSurveyEvent) evt).getSurveyId();

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(410341)
                    + surveyId);
        }

        try {
            Survey sur = SurveyService.getSurvey(
                    SystemGlobals.getCurrentUser(), surveyId);
            // Only surveys that need a default report and have none yet (id 0 or less) get one, so
            // repeated loads create it once.
            if (sur.needsDefaultReport()
                    && sur.getDefaultReportId() <= 0L) {
                createSurveyReport(SystemGlobals.getCurrentUser(), sur.getId());
            }
        } catch (Exception ex) {
            Utilities.logError(null, ex,
                    strings.StringTable.get(410341)
                            + surveyId);
        }
    }

    /**
     * Removes the stored data of every report of the survey that has groups.
     *
     * @param surOrg that might have reports.
     * @throws ReportException
     */
    private void purgeReportsForDeletion(User user, Survey surOrg)
            throws ReportException {
        // The reportable flag is set by refreshReportFlags when any report has groups. Surveys
        // without it skip loading their reports.
        if (!surOrg.isReportable()) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(410282)
                    + +surOrg.getId());
        }

        ArrayList reportIds = surOrg.getReportIds();
        for (int i = 0; i < reportIds.size(); i++) {
            ReportDefinition report = getReport(
                    user, ((Long) reportIds.get(i)).longValue(), REFRESH_NEVER);

            // Reports without groups are left untouched.
            if (report.getGroupCount() <= 0) {
                continue;
            }

            report.deleteFromStore();
        }
    }

    /**
     * Deletes every report of the survey together with its elements,
     * filters, names, permissions and report files.
     *
     * @param user     who has the access.
     * @param surveyId of which reports we want to delete.
     * @throws SurveyException when purge fails
     */
    private static void deleteAllReportData(User user, long surveyId)
            throws SurveyException, AccessDeniedException {
        if (!SurveyService.canAccess(user, surveyId, 0)) {
            throw new AccessDeniedException();
        }

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(380353)
                    + surveyId);
        }

        try {
            ReportDao reportDAO = new ReportDao();
            ReportElementStore elementStore = new ReportElementStore();
            ReportFilterRepository filterRepository = new ReportFilterRepository();
            ReportFileManager fm = ReportFileManager.getInstance();

            // For each report, the elements, filters and row go first, then the cache entry, name,
            // permission, list entry and file. A failure stops the loop, leaving earlier reports
            // deleted and later ones intact.
            ArrayList reports = reportDAO.listReports(surveyId, true);
            for (int i = 0; i < reports.size(); i++) {
                long reportId = ((ListItem) reports.get(i)).getListItemId();

                elementStore.deleteElementsOfReport(reportId);
                filterRepository.deleteReportFilter(reportId);
                reportDAO.deleteReport(reportId);

                ReportRepository.evict(reportId);
                ResourceNames.deleteResourceName(
                        4, reportId);

                PermissionChecker
                        .revokePermission(user, 4, reportId);

                updateReportListIds(surveyId, reportId, false);

                // Update report asset.
                fm.deleteReport(
                        SystemGlobals.getCurrentUser(), surveyId, reportId);
            }

            // After the per-report files, the survey's own report files are removed.
            fm.deleteReportById(SystemGlobals.getCurrentUser(), surveyId);
        } catch (SurveyException ex) {
            ex.addContext(strings.StringTable.get(380397));
            throw ex;
        }
    }

    /**
     * Adds the specified id to or removes it from the reportIds list
     * of a survey.
     *
     * @param surveyId of the survey that holds the report
     * @param reportId the ID of the report.
     * @param add      true to add the id, false to remove it.
     * @throws SurveyException
     */
    private static void updateReportListIds(long surveyId, long reportId,
                                            boolean add) throws SurveyException {
        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(380291)
                    + surveyId
                    + strings.StringTable.get(352933)
                    + reportId
                    + strings.StringTable.get(380341)
                    + add);
        }

        ArrayList reportIds = SurveyService.getSurvey(
                SystemGlobals.getCurrentUser(), surveyId).getReportIds();

        int idx = -1;

        // If the id appears more than once, only the last occurrence is removed per call. Adding
        // is skipped when the id is present, so this method never adds a duplicate.
        for (int i = 0; i < reportIds.size(); i++) {
            if (((Long) reportIds.get(i)).longValue() == reportId) {
                idx = i;
            }
        }

        if (add) {
            if (idx < 0) {
                reportIds.add(new Long(reportId));
            }
        } else {
            if (idx >= 0) {
                reportIds.remove(idx);
            }
        }

        // In a cluster, other nodes must drop their cached copies.
        if (SystemGlobals.isClusterEnabled()) {
            ReportRepository.invalidate(reportId);
        }

        // The survey itself is broadcast as retired too, since its report list changed.
        if (SystemGlobals.isClusterEnabled()) {
            ClusterManager.getInstance().broadcastRetire(surveyId);
        }
    }

    /**
     * Actually refreshes the specified report.
     *
     * @param report is a recently fetched cached report.
     * @param forced the refresh mode; REFRESH_ALWAYS refreshes even
     *               when not needed.
     * @throws ReportException
     */
    private static void refreshReport(ReportDefinition report,
                                      int forced) throws ReportException {
        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(379981)
                    + report.getReportId()
                    + strings.StringTable.get(352933)
                    + report.getSurveyId()
                    + strings.StringTable.get(380030)
                    + forced);
        }

        if (forced == REFRESH_NEVER) {
            return;
        }

        // Closed reports keep their data and are never repopulated, whatever the mode.
        if (report.isClosed()) {
            return;
        }

        // REFRESH_ALWAYS forces a repopulate of a clean report; REFRESH_IF_NEEDED leaves that
        // decision to needsRefresh.
        boolean forward = (forced == REFRESH_ALWAYS);

        // A dirty report (freshly loaded, published or assigned) is always repopulated. It is
        // stamped only when its definition was saved after its data timestamp or the data are
        // stale.
        if (report.isDirty()) {
            if (log.isDebugEnabled()) {
                log.debug(strings.StringTable.get(380053)
                        + report.getReportId()
                        + strings.StringTable.get(352933)
                        + report.getSurveyId()
                        + strings.StringTable.get(380030)
                        + forced);
            }

            ReportDataBuilder.populateReport(report);

            boolean surveyEdited = report.getLastSaveTime() > report.getTimestamp();

            if (surveyEdited || isStale(report)) {
                if (log.isDebugEnabled()) {
                    log.debug(strings.StringTable.get(380127)
                            + report.getReportId()
                            + strings.StringTable.get(352933)
                            + report.getSurveyId()
                            + strings.StringTable.get(380030)
                            + forced);
                }

                touchReport(report);
            }
        } else if (forward || needsRefresh(report)) {
            if (log.isDebugEnabled()) {
                log.debug(strings.StringTable.get(380206)
                        + report.getReportId()
                        + strings.StringTable.get(352933)
                        + report.getSurveyId()
                        + strings.StringTable.get(380030)
                        + forced);
            }

            ReportDataBuilder.populateReport(report);
            touchReport(report);
        }
    }

    /**
     * Re-evaluates and possibly rebuilds a drilldown report
     * that has been appended to an existing report definition.
     *
     * @param sur    the survey.
     * @param rep    the report that holds the drilldown.
     * @param sub    the drilldown report.
     * @throws ReportException
     */
    private static void finishReportUpdate(
            Survey sur,
            ReportDefinition rep,
            ReportDefinition sub)
            throws ReportException {
        if (rep == null) {
            throw new NullPointerException(
                    strings.StringTable.get(353604)
                            + +sur.getId());
        }

        if (sub == null) {
            throw new NullPointerException(
                    strings.StringTable.get(353639)
                            + +sur.getId()
                            + strings.StringTable.get(353678)
                            + rep.getSurveyId());
        }

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(353693)
                    + +rep.getReportId()
                    + strings.StringTable.get(353226)
                    + rep.getSurveyId()
                    + strings.StringTable.get(353741)
                    + sub.getSurveyId());
        }

        // && binds tighter than ||, so the drilldown is rebuilt in three cases: it is dirty and
        // has never been stamped (timestamp 0), the parent's data are newer than its own, or the
        // parent itself needs a refresh. Otherwise a dirty drilldown is only repopulated and keeps
        // its timestamp.
        boolean surveyEdited = rep.getTimestamp() > sub.getTimestamp();
        boolean time = needsRefresh(rep);

        // Re-build the drilldown.
        if (sub.isDirty() && sub.getTimestamp() == 0
                || surveyEdited || time) {
            if (log.isDebugEnabled()) {
                log.debug(strings.StringTable.get(353764)
                        + +rep.getReportId()
                        + strings.StringTable.get(353226)
                        + rep.getSurveyId()
                        + strings.StringTable.get(353741)
                        + sub.getSurveyId());
            }

            ReportBuilder.getInstance().writeReport(sub, sur);

            ReportDataBuilder.populateReport(sub);
            touchReport(sub);
        } else if (sub.isDirty()) {
            // Only repopulate if modified.
            if (log.isDebugEnabled()) {
                log.debug(strings.StringTable.get(353843)
                        + +rep.getReportId()
                        + strings.StringTable.get(353226)
                        + rep.getSurveyId()
                        + strings.StringTable.get(353741)
                        + sub.getSurveyId());
            }

            ReportDataBuilder.populateReport(sub);
        }
    }

    /**
     * Updates the report's timestamp and stores it.
     *
     * @throws SurveyException
     */
    private static void touchReport(
            ReportDefinition report) throws SurveyException {
        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(353536)
                    + +report.getReportId()
                    + strings.StringTable.get(352933)
                    + report.getSurveyId()
                    + strings.StringTable.get(353589)
                    + report.isStateOne());
        }

        // The new timestamp is what needsRefresh, isStale and finishReportUpdate compare against.
        report.setTimestamp(ClockThread.getTime());
        ReportDao reportDao = new ReportDao();
        reportDao.updateReport(report);
    }

    /**
     * Checks whether the existing report data needs refresh.
     *
     * @param report the report to check.
     * @return true if old.
     * @throws SurveyException something went awry
     */
    private static boolean needsRefresh(ReportDefinition report)
            throws SurveyException {
        // Only state-zero reports may be checked. Any other state throws IllegalArgumentException,
        // which also ends refreshReport and finishReportUpdate when they reach this call.
        if (!report.isStateZero()) {
            throw new IllegalArgumentException(
                    strings.StringTable.get(353107)
                            + report.getSurveyId()
                            + strings.StringTable.get(353143));
        }

        if (log.isDebugEnabled()) {
            log.debug(strings.StringTable.get(353187)
                    + +report.getReportId()
                    + strings.StringTable.get(353226)
                    + report.getSurveyId());
        }

        Survey sur = SurveyService.getSurvey(SystemGlobals.getCurrentUser(),
                report.getReportId());
        // A survey edited after the data were built always forces a refresh, even for strict
        // reports.
        boolean surveyEdited = sur.getLastModified() > report
                .getTimestamp();
        if (surveyEdited) {
            log.debug(strings.StringTable.get(353242)
                    + report.getReportId()
                    + strings.StringTable.get(353226)
                    + report.getSurveyId());

            return true;
        } else if (report.isStrict()) {
            long now = ClockThread.getTime();
            // While a strict report is within getSequenceId() minutes of its last data timestamp,
            // it counts as fresh and the stale check is skipped. For example, sequenceId 15 gives
            // 15 * 60 * 1000 = 900000 ms, so data stamped at T are kept until T + 900000. A
            // sequenceId of 0 or less never holds the data back.
            if (report.getTimestamp()
                    + 60 * 1000L * report.getSequenceId() > now) {
                log.debug(strings.StringTable
                        .get(353316)
                        + +report.getReportId()
                        + strings.StringTable
                        .get(353226)
                        + report.getSurveyId());

                return false;
            }
        }

        if (isStale(report)) {
            log.debug(strings.StringTable.get(353388)
                    + +report.getReportId()
                    + strings.StringTable.get(353226)
                    + report.getSurveyId());

            return true;
        } else {
            log.debug(strings.StringTable.get(353466)
                    + +report.getReportId()
                    + strings.StringTable.get(353226)
                    + report.getSurveyId());

            return false;
        }
    }

    /**
     * Determines whether the report statistics are stale: the report
     * has no timestamp or is older than the survey's respondent data
     * or its release setting. Errors count as stale.
     *
     * @param report that is to be scrutinized.
     * @return whether it is stale.
     */
    private static boolean isStale(ReportDefinition report) {
        try {
            if (log.isDebugEnabled()) {
                log.debug(strings.StringTable.get(352881)
                        + +report.getReportId()
                        + strings.StringTable.get(352933)
                        + report.getSurveyId()
                        + strings.StringTable.get(352945)
                        + report.isStateZero());
            }

            long surveyId = report.getReportId();
            Survey sur = SurveyService.getSurvey(
                    SystemGlobals.getCurrentUser(), surveyId);

            long respondentCount = 0;
            RespondentDao respondentDao = new RespondentDao();
            respondentCount = respondentDao.countSurveyRespondents(surveyId);

            long releaseTime = 0;
            if (SystemGlobals.isClusterEnabled()) {
                String value = SurveyService
                        .readSetting(surveyId,
                                strings.StringTable
                                        .get(119334));
                if (value != null) {
                    releaseTime = Long.parseLong(value);
                }
            } else {
                String value = sur
                        .getSetting(strings.StringTable
                                .get(119334));
                if (value != null) {
                    releaseTime = Long.parseLong(value);
                }
            }

            long reportTime = report.getTimestamp();

            // A report never stamped (timestamp 0) is always stale. The release time counts as 0
            // when the setting is absent.
            return reportTime == 0
                    || reportTime < respondentCount
                    || reportTime < releaseTime;
        } catch (Exception ex) {
            log.warn(strings.StringTable.get(352963)
                    + Utilities.getStackTraceAsString(ex));

            return true;
        }
    }

    /**
     * Detaches all drilldowns of the specified report.
     *
     * @param rootReport has the drilldowns.
     */
    private static void refreshDrilldowns(ReportDefinition rootReport) {
        if (rootReport == null) {
            throw new NullPointerException(
                    strings.StringTable.get(352766));
        } else {
            log.debug(strings.StringTable.get(352832)
                    + rootReport.getSurveyId());
        }

        // Every drilldown is detached, not refreshed. Failures inside detachDrilldown are logged
        // and the loop goes on.
        Long[] ids = rootReport.getIds();
        for (int idx = 0; idx < ids.length; idx++) {
            detachDrilldown(rootReport, ids[idx].longValue());
        }
    }

    /**
     * Releases the link between the parent and a drilldown and
     * removes the drilldown's own drilldowns.
     *
     * @param rootReport of the drilldown link.
     * @param subId      the drilldown to detach.
     */
    private static void detachDrilldown(
            ReportDefinition rootReport,
            long subId) {
        // A copy still held elsewhere is set to level 1 before it leaves the cache.
        // createDrilldownReport reads the level when deciding whether to rebuild.
        ReportDefinition level = ReportRepository.getCached(subId);
        if (level != null) {
            level.setLevel(1);
        }

        ReportRepository.evict(subId);

        ReportDao reportDao = new ReportDao();

        try {
            log.debug(strings.StringTable.get(352662)
                    + subId);

            reportDao.deleteReportIntRow(
                    subId, 1);
            rootReport.removeNamedValueById(subId);

            // The drilldown's own drilldowns are removed too. Store errors are logged and not
            // thrown, so callers never fail here.
            deleteDrilldowns(subId);
        } catch (SurveyException ex) {
            log.warn(strings.StringTable.get(352691)
                    + subId + strings.StringTable.get(2018)
                    + Utilities.getStackTraceAsString(ex));
        }
    }

    /**
     * Records the title of a drilldown under its parent report.
     *
     * @param rroot  the parent report.
     * @param title  of the newly created drilldown.
     * @param subId  the drilldown that is identified by name.
     */
    private static void recordDrilldownTitle(
            ReportDefinition rroot,
            String title,
            long subId) {
        // The in-memory name is set first and kept even when the store update fails, which is only
        // logged.
        rroot.putNamedValue(title, subId);

        try {
            ReportDao reportDao = new ReportDao();
            reportDao.updateDrilldown(rroot.getSurveyId(), title, subId);
        } catch (SurveyException ex) {
            log.warn(strings.StringTable.get(352581)
                    + Utilities.getStackTraceAsString(ex));
        }
    }

    /**
     * Removes the drilldown reports down this line.
     *
     * @param parentId the report whose drilldowns are removed.
     */
    private static void deleteDrilldowns(long parentId) {
        try {
            ReportDao reportDao = new ReportDao();
            // Errors are logged and not thrown, so the deletion paths that call this carry on.
            reportDao.deleteReportDrilldowns(parentId);
        } catch (SurveyException ex) {
            log.warn(strings.StringTable.get(352496)
                    + Utilities.getStackTraceAsString(ex));
        }
    }

    /**
     * Builds the link to the specified report.
     *
     * @param reportId the report to link to.
     * @return a url location that goes direct to the start of the report.
     */
    private static String buildLinkLocation(long reportId) {
        // The link is the system base URL followed by fixed path parts and the report id.
        StringBuffer result = new StringBuffer(SystemGlobals.getBaseUrl());
        result
                .append(strings.StringTable
                        .get(352478));
        result.append(strings.StringTable.get(3692)).append(
                strings.StringTable.get(352492));
        result.append(strings.StringTable.get(3100)).append(
                reportId);

        return result.toString();
    }
}
