/*
 * Manages survey reports: it loads them through a shared cache, checks access, publishes, copies
 * and deletes them, and builds drill-down reports that clone a target report and link it to an
 * anchor report by a key stored among the anchor's variables. Most entry points are static.
 * loadReport serves reports from CacheRegistry before falling back to ReportDao, and write paths
 * refresh or remove the cached record and the name kept in LookupCache. A report's freshness rests
 * on its checkpoint, which touchReport sets to the current time and which the sync and refresh
 * helpers compare with survey changes, a refresh interval and respondent counts. The single
 * instance listens on the event bus and reacts to survey and respondent events.
 */
package app.report;

import app.exception.SurveyException;
import app.strings.StringTable;
import app.survey.store.RespondentDao;
import app.survey.store.ReportDao;
import app.survey.store.ReportDao2;
import app.survey.store.ReportElementDao;
import app.survey.store.ReportFilterStore;
import app.survey.store.ReportQuestionStore;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.PropertyImporter;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.ImportedSurveyEvent;
import com.bridalix.survey.event.events.LoadSurveyEvent;
import com.bridalix.survey.event.events.NewReportEvent;
import com.bridalix.survey.event.events.NewSurveyEvent;
import com.bridalix.survey.event.events.PreDeleteRespondentsEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.event.events.ReportDeletedEvent;
import com.bridalix.survey.event.events.RespondentStoreEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ReportManager implements IEventListener {

  private static final Logger logger = Logger.getLogger(StringTable.get(184930));

  /**
   * Set by the constructor on first construction; a second construction throws
   * IllegalStateException, so getInstance is the way to reach the listener.
   */
  private static ReportManager instance;

  // Synchronisation modes for openReport
  public static final int MODE_ADD_LISTENER = 0;
  /**
   * Mode 1 runs syncReportState, which refills only a modified report or one that needsRefresh
   * reports as due; mode 0 (MODE_ADD_LISTENER) makes openReport skip syncing entirely.
   */
  public static final int MODE_ADD_RESOURCE_PERMISSIONS = 1;
  /**
   * Mode 2 forces an unmodified report to be refilled and touched even when needsRefresh would
   * answer false.
   */
  public static final int MODE_APPEND = 2;

  /**
   * The first call constructs the instance, and the constructor stores itself in the static field,
   * so later calls return that same object.
   */
  public static ReportManager getInstance() {
    if (instance != null)
      return instance;

    return new ReportManager();
  }

  private ReportManager() {
    if (instance == null) {
      instance = this;

      // Registers the instance for six numeric event pairs on the bus; handleEvent then sorts
      // incoming events by their class, not by these numbers.
      EventBusManager.instance().addListener(this, 0, 2);
      EventBusManager.instance().addListener(this, 4, 1);
      EventBusManager.instance().addListener(this, 4, 0);
      EventBusManager.instance().addListener(this, 4, 5);
      EventBusManager.instance().addListener(this, 4, 19);
      EventBusManager.instance().addListener(this, 4, 3);
    }
    else {
      throw new IllegalStateException(StringTable.get(362244));
    }
  }




  /**
   * Loads the specified report, checks the owner's access to it, revalidates it
   * if the survey has changed since and synchronises its state as requested.
   */
  public static SurveyDocument openReport(User2 owner, long sessionId, int sync) throws SurveyException {
    // May come from the cache or the database; a report loaded from the database has already been
    // validated and given its owner's defaults.
    SurveyDocument report = loadReport(sessionId);

    // A finished report cannot be opened; the exception carries severity 3 and the report id in
    // its message.
    if (report.isFinished()) {
      SurveyException ex = new SurveyException(StringTable.get(362112) + sessionId + StringTable.get(362156));

      ex.setSeverity(3);

      throw ex;
    }

    // Reports whose decimal flag is set skip the permission check; createSurveyReport sets that
    // flag on the poll report it builds.
    if (!report.getDecimal())
      checkReportPermission(owner, sessionId, report.getDefinitionId(), 1);

    SurveyProxy survey = SurveyManager2.getSurvey(owner, report.getDefinitionId());

    // A survey edited after the report was last touched invalidates the report, so it is
    // revalidated before being returned.
    if (report.getLastTouched() < survey.getLastModified()) {
      logger.debug(StringTable.get(362213) + sessionId);

      report.validate();
    }

    // Only reports flagged with warnings are synchronised, and never in MODE_ADD_LISTENER, which
    // callers that just need the loaded report pass.
    if (report.getHasWarnings() && sync != MODE_ADD_LISTENER)
      syncReportState(report, sync);

    return report;
  }

  //----------------------------------------------------------------------------------------------------------------
  // Drill-down reports


  /**
   * Creates a drill-down report from the given starting report <i>anchor</i> to the
   * specified target <i>report</i> and using the specified <i>drilldown</i> informaton.
   * If the drill-down exists already and is still valid the existing report is reused,
   * otherwise it is detached and recreated.
   *
   * @param user The owner of the report.
   * @param anchorId The ID of the starting report.
   * @param targetId The ID of the report to drill-down into.
   * @param drilldown The drill-down meta-data.
   * @return The drill-down report, or null if drill-downs are not licensed or the
   * anchor report has no warnings.
   * @throws SurveyException If an error occurs during processing.
   * @throws IllegalArgumentException If the <i>anchor</i> or <i>report</i>
   * arguments are undefined.
   */
  public static SurveyDocument createDrilldownReport(User2 user, long anchorId, long targetId, DrilldownBean drilldown) throws SurveyException {
    // Without the drill-down edition this returns null rather than throwing, so callers must
    // handle a null result.
    if(!SystemGlobals.hasEdition(1)) {
      logger.debug(StringTable.get(361547));
      return null;
    }

    if (!AccessControl.hasPluginFeatureAccess(user, 64))
      throw new com.bridalix.survey.business.SurveyException(StringTable.get(361618) + user);

    if(anchorId <= 0)
      throw new IllegalArgumentException(StringTable.get(361651) + anchorId);


    if(targetId <= 0)
      throw new IllegalArgumentException(StringTable.get(361711) + targetId);


    SurveyDocument anchor = loadReport(anchorId);

    if (anchor == null)
      throw new IllegalArgumentException(StringTable.get(361777) + anchorId + StringTable.get(361834));


    // An anchor without warnings yields null, the same result as the missing edition above.
    if (!anchor.getHasWarnings()) {
      logger.debug(StringTable.get(361845) + anchorId);
      return null;
    }

    SurveyDocument target = loadReport(targetId);

    if (target == null)
      throw new IllegalArgumentException(StringTable.get(361905) + targetId + StringTable.get(361964) + anchorId);


    SurveyDocument report = null;

    SurveyProxy survey = SurveyManager2.getSurvey(user, anchor.getDefinitionId());

    // The textual description of the drill-down is the key under which the anchor remembers the
    // linked report's id; createDrilldown stores the new id under the same key through
    // saveDrilldownKey.
    String linkName = ColumnList.describeDrilldown(drilldown);

    long linkId = anchor.getVariable(linkName);

    // A positive id means a drill-down was already created for this key; if loading it fails, the
    // key and its stored links are dropped and a new drill-down is built below.
    if(linkId > 0)
      try {
        report = loadReport(linkId);
      }
      catch(Exception ex) {
        logger.info(StringTable.get(361994) + linkId + StringTable.get(362048) + linkName  + StringTable.get(362058) + ex.toString());

        anchor.removeVariable(linkId);

        clearDrilldownLinks(linkId);

        report = null;
      }

    if (report == null)
      report = createDrilldown(survey, anchor, target, drilldown);
    else {
      // Example: an existing drill-down touched at time 100 under an anchor touched at 150 has
      // updates, so it is detached; one without warnings, or already at revision 1, needs a full
      // rebuild.
      boolean hasUpdates = report.getLastTouched() < anchor.getLastTouched();
      boolean needsFullRebuild = !report.getHasWarnings() || report.getRevision() == 1;

      // detachLinkedReport marks the cached copy of the linked report with revision 1 and drops it
      // from the anchor's variables.
      if(needsFullRebuild || hasUpdates)
        detachLinkedReport(anchor, report.getSurveyId());

      // When the cached copy detached just above is this same report object, its revision is now 1
      // and it is recreated here; otherwise it is kept and only refreshed below.
      if (needsFullRebuild || report.getRevision() == 1)
        report = createDrilldown(survey, anchor, target, drilldown);
    }

    if (report == null)
      return null;

    // Recollects results and refills the drill-down when the anchor's checkpoint is newer, the
    // anchor needs a refresh, or the drill-down has never been touched.
    notifyReportChanged(survey, anchor, report);

    return report;
  }


  /**
   * Prepares an array of hyperlinks that represent the current breadcrumb trail.
   * A breadcrumb trail is the set of navigation links required to navigate
   * from the start of report-processing to the graph being displayed. The
   * actual hyperlink names depend on the locale of the report.
   *
   * @param page The currently processed report.
   *
   * @return the breadcrumb hyperlinks, starting with the start report.
   */
  public static LinkBean[] buildBreadcrumbs(SurveyDocument page) throws Exception {
    // The page's notes hold the survey language code (createDefaultReports and applyUserDefaults
    // store it there), so link names are localised to the survey's language.
    Locale locale = new Locale(page.getNotes());
    ArrayList breadcrumbs = new ArrayList();

    // For a drill-down the start time holds the anchor report's id and the end time the target's
    // id, as createDrilldown sets them.
    long startId = page.getStartTime();
    SurveyDocument start = loadReport(startId);
    long surveyId = start.getDefinitionId();

    SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);

    long currentId = page.getSurveyId();

    String varName;

    SurveyDocument report;

    // Walks from the current page towards the start report by following each report's end-time id.
    // Example: page P (start A, end B) and report B (end A) give links P, B, then A, which the
    // reversal below turns into A, B, P.
    while (startId != currentId) {
      report = loadReport(currentId);

      varName = start.findVariableName(currentId);

      String linkName = ColumnList.describeDrilldownParams(survey, locale, varName);
      String linkLocation = null;

      // The current page gets no location, so only earlier steps of the trail are clickable.
      if (currentId != page.getSurveyId())
        linkLocation = ColumnList.buildBaseUrl(varName);

      LinkBean link = new LinkBean();

      link.setName(linkName);
      link.setLocation(linkLocation);

      breadcrumbs.add(link);

      currentId = report.getEndTime();
    }

    // Link to the start report
    LinkBean link = new LinkBean();

    String baseTag = Utilities.getMessage(StringTable.get(361535), locale);
    String headerName = baseTag + StringTable.get(811);

    // The start report's footer is appended to the localised header label when it is present.
    if (!Utilities.isNullOrEmpty(start.getFooter()))
      headerName += start.getFooter();

    link.setName(headerName);
    link.setLocation(getReportUrl(startId));

    breadcrumbs.add(link);

    // Reverse the array elements.
    Collections.reverse(breadcrumbs);

    // The list holds LinkBean items only, so the cast array is safe to return in start-to-current
    // order.
    return (LinkBean[])breadcrumbs.toArray(new LinkBean[breadcrumbs.size()]);
  }



  //----------------------------------------------------------------------------------------------------------------
  // Report CRUD  (Persistence methods)



  public static ArrayList listReports(User2 owner, SurveyProxy survey) throws errors.SurveyException, com.bridalix.survey.business.SurveyException {
    // Users with survey permission 0 see every report the DAO lists; others only see the survey's
    // reports they have report permission 1 for.
    long surveyId = survey.getSurveyId();

    ArrayList reports;

    if (SurveyManager2.hasSurveyAccess(owner, surveyId, 0))
      try {
        reports = new ReportDao().listPageRecords(surveyId, false);
      }
      catch (errors.SurveyException ex) {
        // The DAO exception gets extra detail appended and is rethrown unchanged.
        ex.appendDetail(StringTable.get(361505));

        throw ex;
      }
    else {
      ArrayList records = survey.getRedirectList();

      reports = new ArrayList();

      for (int i = 0; i < records.size(); i++) {
        // Each entry of the survey's redirect list is a Long report id, and the displayed name
        // comes from LookupCache.
        long pageId = ((Long)records.get(i)).longValue();

        try {
          AccessControl.checkAccess(owner, 4, pageId, 1);

          reports.add(new ListItem(pageId, LookupCache.lookup(4, pageId)));
        }
        catch(SurveySecurityException e) {
          // No access to this report, skip it
        }
      }
    }

    return reports;
  }


  /**
   * Requires survey permission 6. Saves the report, caches it and registers its header as its
   * display name; new drafts are also attached to the survey and announced.
   */
  public static void publishReport(User2 user, SurveyDocument report) throws errors.SurveyException, com.bridalix.survey.business.SurveyException {
    if (!SurveyManager2.hasSurveyAccess(user, report.getDefinitionId(), 6))
      throw new com.bridalix.survey.business.SurveyException();

    try {
      logger.debug(StringTable.get(361434) + report.getDefinitionId() + StringTable.get(193239) + report.getHeader());

      // Resolves date format, time zone, locale and notes from the owner before saving.
      applyUserDefaults(report);

      new ReportDao().savePageRecord(report);

      CacheRegistry.putRecord(report);

      LookupCache.store(4, report.getSurveyId(), report.getHeader());

      if (report.isDraft()) { // Register with parent and grant author access
        // Adds the report id to the survey's redirect list if it is not already there.
        updateListItemLink(report.getDefinitionId(), report.getSurveyId(), true);

        // Users without survey-wide permission 0 receive permission 0 on this single report, so
        // they can still open what they just created.
        if (!SurveyManager2.hasSurveyAccess(user, report.getDefinitionId(), 0)) {
          ResourcePermissions permissions = new ResourcePermissions();

          permissions.setResourceType(4);
          permissions.setResourceId(report.getSurveyId());
          permissions.addPermission(0);

          user.insertResource(permissions);

          // The user record is saved as the system user so the granted resource permission
          // persists.
          UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);
        }

        NewReportEvent e = new NewReportEvent(null);

        e.setUserId(user.getUserId());
        e.setSurveyId(report.getDefinitionId());
        e.setReportId(report.getSurveyId());
        e.setReportName(report.getHeader());

        // Listeners receive the user, survey, report id and report name of the new report.
        EventBusManager.instance().send(e, 4, 15);
      }
    }
    catch (errors.SurveyException ex) {
      ex.appendDetail(StringTable.get(361476));

      throw ex;
    }
  }


  /**
   * Clones the report, renames it and publishes the copy as the calling user, then fills its
   * results from the survey.
   */
  public static SurveyDocument copyReport(User2 user, SurveyDocument report, String name) throws SurveyException {
    if (!SurveyManager2.hasSurveyAccess(user, report.getDefinitionId(), 6))
      throw new com.bridalix.survey.business.SurveyException();

    SurveyDocument copy;

    try {
      copy = (SurveyDocument) report.clone();

      copy.setHeader(name);
      // The created time field carries the new owner's user id, which applyUserDefaults later uses
      // to find the owner.
      copy.setCreatedTime(user.getUserId());
      // The parent id field here receives the current time, the same way createDefaultReports sets
      // it.
      copy.setParentId(SystemClock.getCurrentTime());
      copy.setLastTouched(SystemClock.getCurrentTime());

      // publishReport checks permission 6 again and saves the copy; the results are collected only
      // after the save.
      publishReport(user, copy);

      SurveyProxy survey = SurveyManager2.getSurvey(user, report.getDefinitionId());

      ValueFormatter.getInstance().collectResults(copy, survey);

      return copy;
    }
    catch (com.bridalix.survey.business.SurveyException ex) {
      throw ex;
    }
    catch (errors.SurveyException ex) {
      ex.appendDetail(StringTable.get(361354));

      throw ex;
    }
    catch (CloneNotSupportedException e) {
      throw new SurveyException(StringTable.get(361381) + Utilities.getStackTraceAsString(e));
    }
  }




  /**
   * Reloads every report of the argument survey and collects its results.
   */
  public static void refreshReports(User2 owner, SurveyProxy survey) throws SurveyException {
    // Each report is opened as the system user in MODE_ADD_LISTENER, so no sync runs; the first
    // failure stops the loop after appending detail.
    ArrayList reports = survey.getRedirectList();

    for (int i = 0; i < reports.size(); i++) { // Loop over all children
      long sessionId = ((Long)reports.get(i)).longValue();

      try {
        SurveyDocument report = openReport(SystemGlobals.getSystemUser(), sessionId, MODE_ADD_LISTENER);

        ValueFormatter.getInstance().collectResults(report, survey);
      }
      catch (errors.SurveyException ex) {
        ex.appendDetail(StringTable.get(340555));

        throw ex;
      }
    }
  }


  /**
   * Answers from the cache only; a report stored in the database but not yet loaded reports false.
   */
  public boolean hasReport(long sessionId) {
    return (CacheRegistry.getRecord(sessionId) != null);
  }


  /**
   * Sets the survey's report-filter flag to true at the first report holding groups and stops
   * there; with no reports, or none with groups, the flag becomes false. clearStoredData relies on
   * this flag.
   */
  public static void updateHasData(long surveyId) throws SurveyException {
    logger.debug(StringTable.get(361306) + surveyId);

    SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);

    ArrayList reports = survey.getRedirectList();

    for (int i = 0; i < reports.size(); i++) { // Loop over all children
      long sessionId = ((Long)reports.get(i)).longValue();

      SurveyDocument report = openReport(SystemGlobals.getSystemUser(), sessionId, MODE_ADD_LISTENER);

      if (report.getGroupCount() > 0) {
        survey.setHasReportFilters(true);

        return;
      }
    }

    survey.setHasReportFilters(false);
  }


  /**
   * Requires report permission 2 or survey permission 0. Saves the touched report, refreshes the
   * cache and display name, then detaches every drill-down built from it.
   */
  public static void activateReport(User2 user, SurveyDocument report) throws errors.SurveyException, com.bridalix.survey.business.SurveyException {
    checkReportPermission(user, report.getSurveyId(), report.getDefinitionId(), 2);

    try {
      logger.debug(StringTable.get(361235) + report.getDefinitionId() + StringTable.get(193239) + report.getSurveyId());

      report.recordTouch();

      new ReportDao().updatePageRecord(report);

      CacheRegistry.refreshRecord(report.getSurveyId());

      LookupCache.store(4, report.getSurveyId(), report.getHeader());

      // Marking the report modified makes the next sync refill it.
      report.setModified(true);

      // Drill-downs built from the old state are detached so they are rebuilt on next use.
      refreshLinks(report);
    }
    catch (errors.SurveyException ex) {
      ex.appendDetail(StringTable.get(361277));

      throw ex;
    }
  }

  /**
   * Saves the touched report through ReportDao2 and then runs activateReport, which repeats the
   * permission check, the cache refresh and the link detachment done here.
   */
  public static void unpublishReport(User2 user, SurveyDocument report) throws errors.SurveyException, com.bridalix.survey.business.SurveyException {
    checkReportPermission(user, report.getSurveyId(), report.getDefinitionId(), 2);

    try {
      report.touch();

      new ReportDao2().saveReport(report);

      activateReport(user, report);

      CacheRegistry.refreshRecord(report.getSurveyId());

      refreshLinks(report);
    }
    catch (errors.SurveyException ex) {
      ex.appendDetail(StringTable.get(361201));

      throw ex;
    }
  }


  /**
   * Saves only the one question identified by questionId from the report, after touching it and
   * marking it modified, and detaches the report's drill-downs.
   */
  public static void updateReportData(User2 user, SurveyDocument report, long questionId) throws errors.SurveyException, com.bridalix.survey.business.SurveyException {
    checkReportPermission(user, report.getSurveyId(), report.getDefinitionId(), 2);

    try {
      report.touch();
      report.setModified(true);

      new ReportQuestionStore().saveQuestion(report.getSurveyId(), questionId, report.getQuestion(questionId));

      CacheRegistry.refreshRecord(report.getSurveyId());

      refreshLinks(report);
    }
    catch (errors.SurveyException ex) {
      ex.appendDetail(StringTable.get(361201));

      throw ex;
    }
  }





  /**
   * Deletes the report with the specified identity and all drilldowns.
   */
  public static void deleteReport(User2 user, long reportId) throws SurveyException {
    try {
      logger.debug(StringTable.get(361034) + reportId);

      // Opening first fails early for finished or missing reports and applies the read permission
      // check before deletion.
      SurveyDocument report = ReportManager.openReport(user, reportId, MODE_ADD_LISTENER);

      // Only draft reports may be deleted here; the IllegalArgumentException is unchecked and is
      // not caught by the handler below.
      if (!report.isDraft())
        throw new IllegalArgumentException(StringTable.get(361074) + reportId + StringTable.get(361112));


      long surveyId = report.getDefinitionId();
      int surveyPermission = 0;

      // Requires report permission 0, or survey permission 0 as fallback.
      checkReportPermission(user, reportId, surveyId, surveyPermission);

      // Step 1: Delete all linked (drilldown) reports
      Long[] linkIds = report.getVariableValues();

      // Drill-down ids are the values stored in the report's variables; each record is deleted
      // before the parent so none is left pointing at a missing anchor.
      for (int i = 0; i < linkIds.length; i++)
        deleteReportRecord(surveyId, linkIds[i].longValue());

      // Step 2: Delete the parent
      deleteReportRecord(surveyId, reportId);

      ReportDeletedEvent e = new ReportDeletedEvent(null);

      e.setUserId(user.getUserId());
      e.setSurveyId(report.getDefinitionId());
      e.setReportId(report.getSurveyId());
      e.setReportName(report.getHeader());

      // The deletion event is sent after the records are gone but before permissions and the
      // survey's list are updated.
      EventBusManager.instance().send(e, 4, 16);

      // Finally, remove resource permission.
      AccessControl.revokeAccess(user, 4, reportId, false);

      updateListItemLink(report.getDefinitionId(), reportId, false);
      // Recomputes the survey's report-filter flag now that this report no longer counts.
      updateHasData(report.getDefinitionId());
    }
    catch(errors.SurveyException e) {
      e.appendDetail(StringTable.get(361172));

      throw e;
    }
  }


  /**
   * Deletes the record of linkId and its stored drill-down links; reportId is passed as the first
   * argument of deleteReportRecord, which uses it when removing the write-queue version.
   */
  public static void linkReport(long reportId, long linkId) throws SurveyException {
    try {
      logger.debug(StringTable.get(360924) + reportId + StringTable.get(360975) + linkId);

      deleteReportRecord(reportId, linkId);

      clearDrilldownLinks(linkId);
    }
    catch(errors.SurveyException e) {
      e.appendDetail(StringTable.get(360996));

      throw e;
    }
  }




  /**
   * Without report permission for the mode, the caller needs survey permission 0.
   * SurveyManager2.checkSurveyAccess then decides, and it may throw.
   */
  public static void checkReportPermission(User2 user, long reportId, long surveyId, int mode) throws com.bridalix.survey.business.SurveyException, errors.SurveyException {
    if (!AccessControl.hasAccess(user, 4, reportId, mode))
      SurveyManager2.checkSurveyAccess(user, surveyId, 0);
  }


  /**
   * Same rule as checkReportPermission, answered as a boolean instead of by exception.
   */
  public static boolean hasReportPermission(User2 user, long reportId, long surveyId, int mode) throws com.bridalix.survey.business.SurveyException, errors.SurveyException {
    if (AccessControl.hasAccess(user, 4, reportId, mode))
      return true;

    return SurveyManager2.hasSurveyAccess(user, surveyId, 0);
  }


  /**
   * Clears the filter conditions stored under the given id; onPreDeleteRespondents passes a survey
   * id here.
   */
  public static void deleteReportData(long sessionId) throws errors.SurveyException {
    try {
      logger.debug(StringTable.get(360827) + sessionId);

      new ReportFilterStore().clearFilterConditions(sessionId);
    }
    catch(errors.SurveyException e) {
      e.appendDetail(StringTable.get(360881));

      throw e;
    }
  }


  /**
   * Events of any other class are ignored; each handler catches and logs its own failures, so the
   * bus never sees an exception from here.
   */
  public void handleEvent(Event e) {
    if (e instanceof RespondentStoreEvent) {
      onRespondentStore(e);
    }
    else if (e instanceof LoadSurveyEvent)
      onLoadSurvey(e);
    else if (e instanceof NewSurveyEvent)
      onNewSurvey(e);
    else if (e instanceof ImportedSurveyEvent)
      onImportedSurvey(e);
    else if (e instanceof PreSurveyDeleteEvent)
      onPreSurveyDelete(e);
    else if (e instanceof PreDeleteRespondentsEvent)
      onPreDeleteRespondents(e);
  }


  //----------------------------------------------------------------------------------------------------------------
  // Convenience methods


  public static void createDefaultReports(User2 user, long surveyId) throws errors.SurveyException, com.bridalix.survey.business.SurveyException {
    // Requires survey permission 6 for the calling user; both reports are then built from the
    // user's preferences and language.
    if (!SurveyManager2.hasSurveyAccess(user, surveyId, 6))
      throw new com.bridalix.survey.business.SurveyException();

    // The survey's language code is stored in each report's notes, which buildBreadcrumbs later
    // turns into a Locale.
    String statName = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId).getLanguageCode();

    // First default report
    HashMap attrs = user.getPreferences().getExtraData();
    SurveyDocument report = new SurveyDocument();

    report.setHeader(Utilities.getMessage(StringTable.get(360747), user.getPreferences().getLanguage()));
    report.setTitle(Utilities.getMessage(StringTable.get(360767), user.getPreferences().getLanguage()));
    report.setNotes(statName);
    report.setDefinitionId(surveyId);
    // The footer copies the localised header, which buildBreadcrumbs appends to the start link's
    // label.
    report.setFooter(report.getHeader());
    report.setCreatedTime(user.getUserId());
    report.setParentId(SystemClock.getCurrentTime());

    ChartAttributes chart = new ChartAttributes();

    chart.loadAttributes(attrs);
    chart.setChartTitle(Utilities.getMessage(StringTable.get(360633), user.getPreferences().getLanguage()));
    chart.setVisible(true);
    // The first report enables chart flags 1 and 8; the second below enables flags 7, 4, 6 and 5.
    chart.setFlag(1, true);
    chart.setFlag(8, true);

    report.appendItem(chart);

    report.setRequired(true);

    // Both default reports are published as the system user. The permission checked above is the
    // caller's.
    publishReport(SystemGlobals.getSystemUser(), report);

    // Second default report
    report = new SurveyDocument();

    report.setHeader(Utilities.getMessage(StringTable.get(360787), user.getPreferences().getLanguage()));
    report.setTitle(Utilities.getMessage(StringTable.get(360807), user.getPreferences().getLanguage()));
    report.setNotes(statName);
    report.setDefinitionId(surveyId);
    report.setFooter(report.getHeader());
    report.setCreatedTime(user.getUserId());
    report.setParentId(SystemClock.getCurrentTime());

    chart = new ChartAttributes();

    chart.loadAttributes(attrs);
    chart.setChartTitle(Utilities.getMessage(StringTable.get(360633), user.getPreferences().getLanguage()));
    chart.setVisible(true);
    chart.setFlag(7, true);
    chart.setFlag(4, true);
    chart.setFlag(6, true);
    chart.setFlag(5, true);

    report.appendItem(chart);

    report.setRequired(true);

    publishReport(SystemGlobals.getSystemUser(), report);
  }


  /**
   * Builds the single report of a poll survey, publishes it as the system user and records it on
   * the survey as its poll report.
   */
  public static void createSurveyReport(User2 user, long surveyId) throws errors.SurveyException, com.bridalix.survey.business.SurveyException {
    if (!SurveyManager2.hasSurveyAccess(user, surveyId, 6))
      throw new com.bridalix.survey.business.SurveyException();

    SurveyProxy s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
    String statName = s.getLanguageCode();

    SurveyDocument report = new SurveyDocument();

    report.setHeader(Utilities.getMessage(StringTable.get(360582), user.getPreferences().getLanguage()));
    report.setNotes(statName);
    report.setDefinitionId(surveyId);
    report.setFooter(s.getSurveyName());
    report.setErrorText(s.getHeader());
    report.setHelpText(s.getFooter());
    // The decimal flag makes openReport skip the report permission check for this report.
    report.setDecimal(true);
    report.setRequired(true);
    report.setCreatedTime(user.getUserId());
    report.setParentId(SystemClock.getCurrentTime());
    // An inactive report skips the refresh-interval test in needsRefresh.
    report.setActive(false);

    // Outside edition 0 the help text copied from the survey footer is replaced by a localised
    // message.
    if (SystemGlobals.getEdition() != 0)
      report.setHelpText(Utilities.getMessage(StringTable.get(360598), user.getPreferences().getLanguage()));

    ChartAttributes chart = new ChartAttributes(report.getSurveyId());

    chart.loadAttributes(user.getPreferences().getExtraData());
    chart.setChartTitle(Utilities.getMessage(StringTable.get(360633), user.getPreferences().getLanguage()));
    chart.setVisible(true);
    chart.setFlag(8, true);

    chart.putAttribute(StringTable.get(184956), StringTable.get(71394));
    chart.putAttribute(StringTable.get(184976), StringTable.get(360652));
    // No decimal places are shown in this chart's values.
    chart.setDecimals(0);
    chart.putAttribute(StringTable.get(184995), "");
    chart.putValueAttribute(StringTable.get(185026), StringTable.get(149825));
    chart.putValueAttribute(StringTable.get(185154), StringTable.get(360656));
    chart.setEnabled(true);

    report.appendItem(chart);

    // Applies the properties of the survey's template for this user before the report is
    // published.
    PropertyImporter.applyProperties(user, s, s.getTemplateName());

    publishReport(SystemGlobals.getSystemUser(), report);

    // Recording the id stops onLoadSurvey from creating another poll report, since it only acts
    // when the stored id is 0 or less.
    s.setPollReportId(report.getSurveyId());

    SurveyManager2.updateSurvey(user, s);
  }



  //----------------------------------------------------------------------------------------------------------------
  //Utilities

  public SurveyDocument findReport(long sessionId) {
    // Cache lookup only; it returns null for reports not loaded yet, unlike loadReport.
    return CacheRegistry.getRecord(sessionId);
  }

  /**
   * The record is deleted from the database first; a failure to remove the write-queue version is
   * only logged, and the cache entry and display name are dropped either way.
   */
  private static void deleteReportRecord(long surveyId, long reportId) throws errors.SurveyException {
    new ReportDao().deletePageRecord(reportId);

    try {
      ReportWriteQueue.getInstance().deleteVersion(SystemGlobals.getSystemUser(), surveyId, reportId);
    }
    catch(Exception e) {
      logger.warn(StringTable.get(360466) + surveyId + StringTable.get(360507) + reportId + StringTable.get(360521));
    }

    CacheRegistry.removeRecord(reportId);

    LookupCache.remove(4, reportId);
  }



  /**
   * Builds a new drill-down by cloning the target report, tagging it with the anchor and target
   * ids and the drill-down request, publishing it and recording it under the drill-down key in the
   * anchor.
   */
  private static SurveyDocument createDrilldown(SurveyProxy survey, SurveyDocument anchor, SurveyDocument target, DrilldownBean drilldown) throws SurveyException {
    // Unlike createDrilldownReport, a missing edition throws here, because this method is reached
    // only after that earlier check.
    if (!SystemGlobals.hasEdition(1)) {
      logger.debug(StringTable.get(360088));

      throw new IllegalArgumentException(StringTable.get(360165));
    }


    // Only a published anchor can have drill-downs attached.
    if(!anchor.getPublished()) {
      logger.debug(StringTable.get(360211));

      throw new IllegalArgumentException(StringTable.get(360280) + anchor.getSurveyId() + StringTable.get(85691) + survey.getSurveyId());
    }


    // The drill-down must be valid for the survey, otherwise the call fails with the anchor and
    // survey ids in the message.
    if (!ColumnList.isValidDrilldown(survey, drilldown))  {
      logger.info(StringTable.get(360332) + ColumnList.describeDrilldown(drilldown));

      throw new IllegalArgumentException(StringTable.get(360399) + anchor.getSurveyId() + StringTable.get(85691) + survey.getSurveyId());
    }


    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(360426) + ColumnList.describeDrilldown(drilldown));

    SurveyDocument report;

    // The target report is cloned and converted into a drill-down report.
    try {
      report = (SurveyDocument) target.clone();
    }
    catch(CloneNotSupportedException e) {
      throw new SurveyException(Utilities.getStackTraceAsString(e));
    }

    applyUserDefaults(report);

    // State 1 marks the clone as a drill-down report.
    report.setState(1);
    // The start time holds the anchor id and the end time the target id; buildBreadcrumbs walks
    // these ids back to the start report.
    report.setStartTime(anchor.getSurveyId());
    report.setEndTime(target.getSurveyId());
    // The drill-down request becomes a group on the clone, so its group count is above zero and
    // respondent linking and data clearing include it.
    report.addGroup(ColumnList.buildDrilldownRequest(drilldown));
    // Setting the last-touched time to now keeps createDrilldownReport from seeing the new
    // drill-down as older than its anchor.
    report.setLastTouched(SystemClock.getCurrentTime());


    // Publishing saves the clone and assigns it the id stored as the key's value below.
    publishReport(SystemGlobals.getSystemUser(), report);

    saveDrilldownKey(anchor, ColumnList.describeDrilldown(drilldown), report.getSurveyId());

    return report;
  }


  /**
   * Returns the cached report when present; otherwise reads, validates, marks modified, applies
   * owner defaults and caches it.
   */
  private static SurveyDocument loadReport(long sessionId) throws errors.SurveyException {
    SurveyDocument report = CacheRegistry.getRecord(sessionId);

    if (report != null)
      return report;

    try {
      ReportDao dao = new ReportDao();

      // A database read ignores the cache; the setup steps below run only for reports fetched this
      // way.
      report = dao.findPageRecord(sessionId); // Only from database

      report.validate();
      // Marking the freshly loaded report modified makes the next sync refill it from data.
      report.setModified(true);

      applyUserDefaults(report);

      CacheRegistry.putRecord(report);
    }
    catch (errors.SurveyException ex) {
      ex.appendDetail(StringTable.get(360018));

      throw ex;
    }
    catch (com.bridalix.survey.business.SurveyException ex) {
      Utilities.logException(null, ex, StringTable.get(360044) + sessionId);
    }

    return report;
  }

  private static void applyUserDefaults(SurveyDocument report) throws com.bridalix.survey.business.SurveyException, errors.SurveyException {
    User2 user = null;

    try {
      // The created time holds the owner's user id. A missing or failing owner falls back to the
      // system user.
      user = UserManager.getUserById(SystemGlobals.getSystemUser(), report.getCreatedTime());
    }
    catch (PersistenceException ex) { // The owner may have been deleted
      logger.debug(StringTable.get(359952) + report.getCreatedTime() + StringTable.get(359988));

      user = SystemGlobals.getSystemUser();
    }

    if (user == null)
      user = SystemGlobals.getSystemUser();

    // Date format, time zone and locale all come from the owner resolved above, or from the system
    // user when none is found.
    report.setDateFormat(Utilities.getDateFormat(user));

    String timeZoneName = user.getPreferences().getAttribute(StringTable.get(76396));

    TimeZone timeZone = TimeZone.getDefault();

    // Without a stored zone name the JVM default zone is used; an unknown name gives GMT, as
    // TimeZone.getTimeZone does.
    if (timeZoneName != null)
      timeZone = TimeZone.getTimeZone(timeZoneName);

    report.setTimeZone(timeZone);
    report.setLocale(new Locale(user.getPreferences().getLanguage()));

    // Reports without notes inherit the survey's language code, which buildBreadcrumbs uses as the
    // locale.
    if (report.getNotes() == null)
      report.setNotes(SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), report.getDefinitionId()).getLanguageCode());
  }


  private void onPreDeleteRespondents(Event event) {
    PreDeleteRespondentsEvent e = (PreDeleteRespondentsEvent) event;
    User2 user = SystemGlobals.getSystemUser();

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(359774) + e.getSurveyId());

    try {
      SurveyProxy survey = SurveyManager2.getSurvey(user, e.getSurveyId());

      // Deletion type 1 clears stored report data, type 2 deletes the filter conditions stored
      // under the survey id, and any other type does nothing.
      switch (e.getDeletionType()) {
      case 1:
        clearStoredData(user, survey);
        break;

      case 2:
        logger.debug(StringTable.get(359833));

        ReportManager.deleteReportData(survey.getSurveyId());
        break;
      }
    }
    catch (Exception ex) {
      Utilities.logException(null, ex, StringTable.get(359893) + e.getSurveyId());
    }
  }

  /**
   * Removes all reports of a survey before the survey itself is deleted; failures are logged and
   * do not stop the survey deletion.
   */
  private void onPreSurveyDelete(Event event) {
    PreSurveyDeleteEvent e = (PreSurveyDeleteEvent) event;

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(359666) + e.getSurveyId());

    try {
      deleteSurveyReports(SystemGlobals.getSystemUser(), e.getSurveyId());
    }
    catch (Exception ex) {
      Utilities.logException(null, ex, StringTable.get(359720) + e.getSurveyId());
    }
  }


  private void onImportedSurvey(Event event) {
    ImportedSurveyEvent e = (ImportedSurveyEvent) event;

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(359560) + e.getSurveyId());

    try {
      SurveyProxy s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), e.getSurveyId());
      User2 guestUser = SystemGlobals.getSystemUser();

      // Default reports are created only if the system user sees no report for the imported
      // survey; they are created for the event's user, whose permission 6 is checked.
      ArrayList reports = listReports(guestUser, s);

      if (reports == null || reports.size() == 0) {
        User2 user = UserManager.getUserById(guestUser, e.getUserId());

        createDefaultReports(user, e.getSurveyId());
      }
    }
    catch (Exception ex) {
      Utilities.logException(null, ex, StringTable.get(359613) + e.getSurveyId());
    }
  }


  private void onNewSurvey(Event event) {
    NewSurveyEvent e = (NewSurveyEvent) event;

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(359464) + e.getSurveyId());

    try {
      // Creation type 2 gets no reports, type 7 gets the single poll-style survey report, and
      // every other type gets the two default reports.
      if (e.getCreationType() != 2) {
        User2 user = UserManager.getUserById(SystemGlobals.getSystemUser(), e.getUserId());

        if (e.getCreationType() == 7)
          createSurveyReport(user, e.getSurveyId());
        else
          createDefaultReports(user, e.getSurveyId());
      }
    }
    catch (Exception ex) {
      Utilities.logException(null, ex, StringTable.get(359512) + e.getSurveyId() + StringTable.get(1718) + Utilities.getStackTraceAsString(ex));
    }
  }


  private void onRespondentStore(Event event) {
    RespondentStoreEvent e = (RespondentStoreEvent) event;
    long surveyId = e.getSurveyId();

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(359410) + surveyId);

    try {
      SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
      long respondentId = e.getRespondentId();
      // Fetches the respondent whose storage raised the event.
      Respondent document = RespondentManager.getRespondent(survey, respondentId, true);

      // Only the first store of a respondent links them to the survey's reports that hold groups;
      // later stores just refilter.
      if (e.isInitialStore())
        linkRespondents(survey, respondentId);

      ValueFormatter.getInstance().filterItems(document, survey);
    }
    catch (Exception ex) {
      Utilities.logException(null, ex, StringTable.get(359410) + surveyId);
    }
  }


  private void onLoadSurvey(Event event) {
    long surveyId = ((LoadSurveyEvent) event).getSurveyId();

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(359361) + surveyId);

    try {
      SurveyProxy s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);

      // A poll survey that has no poll report yet gets one on load.
      if (s.isPoll() && s.getPollReportId() <= 0L)
        createSurveyReport(SystemGlobals.getSystemUser(), s.getSurveyId());
    }
    catch (Exception ex) {
      Utilities.logException(null, ex, StringTable.get(359361) + surveyId);
    }
  }


  private void clearStoredData(User2 user, SurveyProxy survey) throws SurveyException {
    // The survey flag, kept by updateHasData, lets this skip opening every report when none holds
    // groups.
    if (!survey.hasReportFilters())
      return;

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(359302) + survey.getSurveyId());

    ArrayList reports = survey.getRedirectList();

    for (int i = 0; i < reports.size(); i++) { //Loop over all children
      // Reports are opened in MODE_ADD_LISTENER, so no sync runs, and only reports holding groups
      // have their stored data cleared.
      SurveyDocument report = ReportManager.openReport(user, ((Long)reports.get(i)).longValue(), MODE_ADD_LISTENER);

      if (report.getGroupCount() > 0)
        report.clearStoredData();
    }
  }


  /**
   * Adds a newly stored respondent to those reports of the survey that
   * already hold data.
   */
  private static void linkRespondents(SurveyProxy s, long respondentId) throws SurveyException {
    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(359243) + s.getSurveyId() + StringTable.get(130627) + respondentId);

    RespondentDao rdao = new RespondentDao();
    ArrayList reports = s.getRedirectList();
    ArrayList items = new ArrayList();

    User2 user = SystemGlobals.getSystemUser();

    // Collects the ids of reports that hold groups; if none do, the DAO is not called.
    for (int i = 0; i < reports.size(); i++) { //Loop over all children
      Long rId = (Long)reports.get(i);
      SurveyDocument report = ReportManager.openReport(user, rId.longValue(), MODE_ADD_LISTENER);

      if (report.getGroupCount() > 0)
        items.add(rId);
    }

    if (items.size() > 0)
      rdao.addRespondentsToReport(items, respondentId);
  }


  /**
   * Requires survey permission 0 and deletes every report listed for the survey, including its
   * progress, filters, record, cache entries, permissions and list link, then the survey's whole
   * write-queue entry.
   */
  private static void deleteSurveyReports(User2 user, long surveyId) throws errors.SurveyException, com.bridalix.survey.business.SurveyException {
    if (!SurveyManager2.hasSurveyAccess(user, surveyId, 0))
      throw new com.bridalix.survey.business.SurveyException();

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(340511) + surveyId);

    try {
      ReportDao dao = new ReportDao();
      ReportElementDao rdao = new ReportElementDao();
      ReportFilterStore fdao = new ReportFilterStore();
      ReportWriteQueue queue = ReportWriteQueue.getInstance();
      ArrayList reports = dao.listPageRecords(surveyId, true);

      // Deletions are not grouped: a failure part way leaves earlier reports already removed and
      // the exception is rethrown with extra detail.
      for (int i = 0; i < reports.size(); i++) {
        long rId = ((ListItem)reports.get(i)).getListItemId();

        rdao.deleteProgress(rId);
        fdao.deleteReport(rId);
        dao.deletePageRecord(rId);

        CacheRegistry.removeRecord(rId);

        LookupCache.remove(4, rId);

        AccessControl.revokeAccess(user, 4, rId, false);
        updateListItemLink(surveyId, rId, false);

        // Here a failing write-queue deletion aborts the loop, unlike deleteReportRecord, which
        // only logs it.
        queue.deleteVersion(SystemGlobals.getSystemUser(), surveyId, rId);
      }

      queue.deleteReport(SystemGlobals.getSystemUser(), surveyId);
    }
    catch (errors.SurveyException ex) {
      ex.appendDetail(StringTable.get(340555));

      throw ex;
    }
  }


  /**
   * Edits the survey's redirect list in place: adding only when the id is absent, so no duplicates
   * appear, and removing only the last matching entry.
   */
  private static void updateListItemLink(long surveyId, long reportId, boolean add) throws errors.SurveyException {
    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(340449) + surveyId + StringTable.get(309174) + reportId + StringTable.get(340499) + add);

    SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
    ArrayList items = survey.getRedirectList();
    int pos = -1;

    for (int i = 0; i < items.size(); i++)
      if (((Long)items.get(i)).longValue() == reportId)
        pos = i;

    if (add) {
      if (pos < 0)
        items.add(new Long(reportId));
    }
    else if (pos >= 0)
      items.remove(pos);

    // With enterprise features the cached record is refreshed and other cluster nodes are told to
    // purge the survey.
    if (SystemGlobals.hasEnterpriseFeatures())
      CacheRegistry.refreshRecord(reportId);

    if (SystemGlobals.hasEnterpriseFeatures())
      ClusterNotifier.getInstance().notifyPurge(surveyId);
  }


  private static void syncReportState(SurveyDocument report, int sync) throws SurveyException {
    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(340139) + report.getDefinitionId() + StringTable.get(309174) + report.getSurveyId() + StringTable.get(340188) + sync);

    if (sync == MODE_ADD_LISTENER)
      return;

    // MODE_APPEND forces a refill of an unmodified report; MODE_ADD_RESOURCE_PERMISSIONS refills
    // it only when needsRefresh says so.
    boolean refresh = (sync == MODE_APPEND);

    // A modified report is always refilled, but its checkpoint is moved only if it was touched
    // after the last checkpoint or isStale reports it.
    if (report.getModified()) {
      if (logger.isDebugEnabled())
        logger.debug(StringTable.get(340211) + report.getDefinitionId() + StringTable.get(309174) + report.getSurveyId() + StringTable.get(340188) + sync);

      ReportBuilder.fillReport(report);

      // Example: last touched 200 and checkpoint 150 means changed, so the report is touched and
      // its checkpoint becomes now.
      boolean changed = (report.getLastTouched() > report.getCheckpoint());

      if (changed || isStale(report)) {
        if (logger.isDebugEnabled())
          logger.debug(StringTable.get(340285) + report.getDefinitionId() + StringTable.get(309174) + report.getSurveyId() + StringTable.get(340188) + sync);

        touchReport(report);
      }
    }
    else if (refresh || needsRefresh(report)) {
      if (logger.isDebugEnabled())
        logger.debug(StringTable.get(340364) + report.getDefinitionId() + StringTable.get(309174) + report.getSurveyId() + StringTable.get(340188) + sync);

      ReportBuilder.fillReport(report);
      touchReport(report);
    }
  }


  /**
   * Decides how much of a drill-down to rebuild: full results when the anchor is newer, due for
   * refresh or the drill-down was never touched; only a refill when the drill-down is just
   * modified; nothing otherwise.
   */
  private static void notifyReportChanged(SurveyProxy s, SurveyDocument anchor, SurveyDocument report) throws SurveyException {
    if (anchor == null)
      throw new NullPointerException(StringTable.get(309845) + s.getSurveyId());

    if (report == null)
      throw new NullPointerException(StringTable.get(309880) + s.getSurveyId() + StringTable.get(309919) + anchor.getSurveyId());

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(309934) + anchor.getDefinitionId() + StringTable.get(309467) + anchor.getSurveyId() + StringTable.get(309982) + report.getSurveyId());

    // Example: anchor checkpoint 500 and drill-down checkpoint 400 make it outdated, so results
    // are recollected, the report refilled and its checkpoint set to now.
    boolean outdated = (anchor.getCheckpoint() > report.getCheckpoint());
    boolean refresh = needsRefresh(anchor);
    // A modified drill-down with checkpoint 0 has never been touched and needs a full rebuild.
    boolean rebuild = (report.getModified() && report.getCheckpoint() == 0L);

    if (rebuild || outdated || refresh) {
      if (logger.isDebugEnabled())
        logger.debug(StringTable.get(310005) + anchor.getDefinitionId() + StringTable.get(309467) + anchor.getSurveyId() + StringTable.get(309982) + report.getSurveyId());

      ValueFormatter.getInstance().collectResults(report, s);

      ReportBuilder.fillReport(report);

      touchReport(report);
    }
    else if (report.getModified()) {
      if (logger.isDebugEnabled())
        logger.debug(StringTable.get(310084) + anchor.getDefinitionId() + StringTable.get(309467) + anchor.getSurveyId() + StringTable.get(309982) + report.getSurveyId());

      ReportBuilder.fillReport(report);
    }
  }


  /**
   * The checkpoint set here is what the freshness tests compare against; it is persisted as the
   * record's last-modified date.
   */
  private static void touchReport(SurveyDocument report) throws errors.SurveyException {
    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(309777) + report.getDefinitionId() + StringTable.get(309174) + report.getSurveyId() + StringTable.get(309830) + report.isFinished());

    report.setCheckpoint(SystemClock.getCurrentTime());

    new ReportDao().updateLastModifiedDate(report);
  }


  /**
   * Returns true if the report needs to be regenerated.
   */
  private static boolean needsRefresh(SurveyDocument anchor) throws errors.SurveyException {
    // Only draft reports can be tested; any other report raises IllegalArgumentException.
    if (!anchor.isDraft())
      throw new IllegalArgumentException(StringTable.get(309348) + anchor.getSurveyId() + StringTable.get(309384));

    if (logger.isDebugEnabled())
      logger.debug(StringTable.get(309428) + anchor.getDefinitionId() + StringTable.get(309467) + anchor.getSurveyId());

    long checkpoint = anchor.getCheckpoint();

    // A survey changed after the report's checkpoint always forces a refresh, whatever the
    // interval.
    if (SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), anchor.getDefinitionId()).getLastModified() > checkpoint) {
      logger.debug(StringTable.get(309483) + anchor.getDefinitionId() + StringTable.get(309467) + anchor.getSurveyId());

      return true;
    }

    if (anchor.getActive()) {
      long now = SystemClock.getCurrentTime();

      // The version holds the refresh interval in minutes. Example: checkpoint 1,000,000 ms and
      // version 5 means no refresh until 1,300,000 ms; inactive reports skip this test.
      if (checkpoint + anchor.getVersion() * 60000L > now) { // Refresh interval in minutes has not elapsed
        logger.debug(StringTable.get(309557) + anchor.getDefinitionId() + StringTable.get(309467) + anchor.getSurveyId());

        return false;
      }
    }

    // Past the interval, or for inactive reports, the answer comes from isStale.
    if (isStale(anchor)) {
      logger.debug(StringTable.get(309629) + anchor.getDefinitionId() + StringTable.get(309467) + anchor.getSurveyId());

      return true;
    }
    else
      logger.debug(StringTable.get(309707) + anchor.getDefinitionId() + StringTable.get(309467) + anchor.getSurveyId());

    return false;
  }


  /**
   * Checks if the report is stale by comparing its checkpoint with the respondent
   * count and the configured threshold of the underlying survey.
   */
  private static boolean isStale(SurveyDocument report) {
    try {
      if (logger.isDebugEnabled())
        logger.debug(StringTable.get(309122) + report.getDefinitionId() + StringTable.get(309174) + report.getSurveyId() + StringTable.get(309186) + report.isDraft());

      long surveyId = report.getDefinitionId();
      SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);

      // The respondent count and the optional threshold attribute are the two values the
      // checkpoint must reach.
      long recommended = new RespondentDao().countRespondents(surveyId);
      long approved = 0;

      // With enterprise features the threshold is read from the survey value store, otherwise from
      // the survey's own attributes; a missing value leaves it at 0.
      if (SystemGlobals.hasEnterpriseFeatures()) {
        String min = SurveyManager2.getSurveyValue(surveyId, StringTable.get(206242));

        if (min != null)
          approved = Long.parseLong(min);
      }
      else {
        String min = survey.getAttribute(StringTable.get(206242));

        if (min != null)
          approved = Long.parseLong(min);
      }

      long checkpoint = report.getCheckpoint();

      // Example: checkpoint 0 is always stale; otherwise a checkpoint below the respondent count
      // or below the threshold is stale.
      if (checkpoint == 0 || checkpoint < recommended || checkpoint < approved)
        return true;

      return false;
    }
    catch(Exception e) {
      logger.warn(StringTable.get(309204) + Utilities.getStackTraceAsString(e));

      // Any failure, including a threshold that does not parse as a long, counts as stale so the
      // report is refreshed.
      return true; // Because of the error
    }
  }

  /**
   * Detaches every drill-down whose id is stored among the report's variables, so each is rebuilt
   * the next time it is requested.
   */
  private static void refreshLinks(SurveyDocument report) {
    if (report == null)
      throw new NullPointerException(StringTable.get(309007));

    logger.debug(StringTable.get(309073) + report.getSurveyId());

    Long[] linkIds = report.getVariableValues();

    for (int i = 0; i < linkIds.length; i++)
      detachLinkedReport(report, linkIds[i].longValue());
  }

  /**
   * Marks the cached drill-down with revision 1 and drops it from the cache, then sets status 1 in
   * the database and unlinks it from the anchor.
   */
  private static void detachLinkedReport(SurveyDocument anchor, long linkId) {
    SurveyDocument linked = CacheRegistry.getRecord(linkId);

    if (linked != null)
      linked.setRevision(1);

    // The cache entry is removed before the database calls, so it is gone even when those calls
    // fail and are only logged.
    CacheRegistry.removeRecord(linkId);

    ReportDao rdao = new ReportDao();

    try {
      logger.debug(StringTable.get(308903) + linkId);

      rdao.updateStatus(linkId, 1);

      // Removing the variable means createDrilldownReport finds no id under this key and builds a
      // new drill-down.
      anchor.removeVariable(linkId);

      clearDrilldownLinks(linkId);
    }
    catch (errors.SurveyException e) {
      logger.warn(StringTable.get(308932) + linkId + StringTable.get(811) + Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * The key is stored in the anchor's variables first; that in-memory mapping remains even if the
   * database insert fails and is only logged.
   */
  private static void saveDrilldownKey(SurveyDocument anchor, String key, long linkId) {
    anchor.setVariable(key, linkId);

    try {
      new ReportDao().addDrilldown(anchor.getSurveyId(), key, linkId);
    }
    catch(errors.SurveyException e) {
      logger.warn(StringTable.get(308822) + Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Removes the stored drill-down links of the given report; failures are logged, not thrown, so
   * cleanup never aborts its caller.
   */
  private static void clearDrilldownLinks(long reportId) {
    try {
      new ReportDao().clearDrilldowns(reportId);
    }
    catch(errors.SurveyException e) {
      logger.warn(StringTable.get(308737) + Utilities.getStackTraceAsString(e));
    }
  }

  //----------------------------------------------------------------------------------------------------------------
  // Implementation specific utilities


  private static String getReportUrl(long startId) {
    // Starts from the configured base URL or its default and appends fixed path parts, ending with
    // the start report id; buildBreadcrumbs uses it as the start link's location.
    StringBuffer url = new StringBuffer(SystemGlobals.getBaseUrlOrDefault());

    url.append(StringTable.get(308719));
    url.append(StringTable.get(74144)).append(StringTable.get(308733));
    url.append(StringTable.get(1646)).append(startId);

    return url.toString();
  }


}
