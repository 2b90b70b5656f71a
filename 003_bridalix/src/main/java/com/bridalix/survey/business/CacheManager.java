/*
 * Keeps process-wide caches for surveys, folders, dropdowns, reports, respondents, report portals,
 * panelists, panels, custom ids and numbered string resources. Each is backed by its own OSCache
 * GeneralCacheAdministrator, built once in the static initializer. Capacities there come from the
 * session timeout, a folder size setting and fixed byte estimates. When enterprise features are
 * on, each cache gets the ClusterListener and a group name of its own. Accessors turn numeric ids
 * into string keys; on a miss or stale entry they release OSCache's update lock and return null,
 * -1 or false. Surveys, respondents and panelists are also tracked in side maps of keys so callers
 * can list what is cached.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.opensymphony.oscache.base.Cache;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Manages the caches. Surveys, folders, dropdowns, reports, respondents, report portals,
 * panelists, panels, custom ids and resources are each held in a separate cache.
 * <p>
 * When enterprise features are enabled, the caches are clustered through the ClusterListener.
 */
public class CacheManager {
    
    // Cache types:
    public static final int SURVEY_CACHE_TYPE = 0;
    /**
     * These values are what flushCache accepts; the panelist, panel, custom id and resource caches
     * have no type constant and cannot be flushed through it.
     */
    public static final int FOLDER_CACHE_TYPE = 1;
    public static final int DROPDOWN_CACHE_TYPE = 2;
    public static final int REPORT_CACHE_TYPE = 3;
    public static final int RESPONDENT_CACHE_TYPE = 4;
    public static final int REPORT_PORTAL_CACHE_TYPE = 5;
    
    // Byte constants:
    private static int BYTES_PER_MB = 1024*1024; //one megabyte
    /**
     * Default folder cache size in MB, used when the setup property is missing, not a number, or
     * below 1.
     */
    private static int folderCacheSizeMB = 20;

    /**
     * Each administrator is assigned once in the static block, and nothing in this class creates
     * it again after destroyCaches.
     */
    private static GeneralCacheAdministrator surveyCache;
    private static GeneralCacheAdministrator folderCache;
    private static GeneralCacheAdministrator dropdownCache;
    private static GeneralCacheAdministrator reportCache;
    private static GeneralCacheAdministrator respondentCache;
    private static GeneralCacheAdministrator customIdCache;
    private static GeneralCacheAdministrator reportPortalCache;
    private static GeneralCacheAdministrator panelistCache;
    private static GeneralCacheAdministrator panelCache;
    
    /**
     * Slot 0 holds null and slots 1 to 17 each hold an unlimited-size administrator, so a valid
     * cacheIndex for the resource methods is 1 through 17. Index 0 leads to a
     * NullPointerException, and 18 or more to IndexOutOfBoundsException.
     */
    private static ArrayList resourceCaches;    
    
    /**
     * Falls inside the valid 1 to 17 range of resourceCaches.
     */
    public static final int RESOURCE_CACHE_INDEX = 11;    
    
    /**
     * These constants are used only to build the refresh period passed to getFromCache, and every
     * lookup here passes 6*ONE_HOUR_MS.
     */
    private static final int ONE_MINUTE_MS = 60*1000;
    private static final int ONE_HOUR_MS = 60*ONE_MINUTE_MS;

    // Keys of the cached respondents, panelists and surveys:
    private static HashMap respondentKeys;    
    /**
     * In these registries only the key set carries information; every value put is a true Boolean.
     * respondentKeys is changed only inside synchronized blocks, while these two are read and
     * written directly.
     */
    private static HashMap panelistKeys;
    private static HashMap surveyKeys;

    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.CacheManager");

    // Static caches: 
    static {
        
        // Both settings are read once, when the class loads; changing them later has no effect on
        // caches already built.
        boolean enterpriseFeature = SystemGlobals.hasEnterpriseFeatures();
        // The timeout scales the survey cache capacity, counted in entries. With a 30 minute
        // timeout, 30*1048576/253952 truncates to 123 surveys. The int product stays in range only
        // for timeouts up to 2047 minutes.
        int timeoutInMinutes = SystemGlobals.getSessionTimeout();
        
        //---survey cache capacity---------------------------------------------- 
        int surveyCacheSize = timeoutInMinutes*BYTES_PER_MB/253952;

        //---folder cache capacity-----------------------------------------------
        // Folders use the size in MB set by bridalix.setup.surveyFolderCacheSizeMB:
        int folderSizeMB = folderCacheSizeMB;
        // Integer.parseInt throws NumberFormatException on a null or non-numeric property value,
        // and the empty catch turns that into keeping the 20 MB default.
        try {
            folderSizeMB = Integer.parseInt(SystemGlobals.getProperty("bridalix.setup.surveyFolderCacheSizeMB"));
            // Logs only when the configured size differs from the default.
            if(folderSizeMB != folderCacheSizeMB) {                
                log.info("bridalix.setup.surveyFolderCacheSizeMB=" + folderSizeMB);
            }
        } catch (NumberFormatException e) {}
        // Zero and negative sizes also fall back to the default.
        if(folderSizeMB < 1) {
            folderSizeMB = folderCacheSizeMB;
        }
        // The result is an entry count, not bytes: the default 20 MB gives 20*1048576/5120 = 4096
        // folders.
        int folderCacheSize = folderSizeMB*BYTES_PER_MB/5120;

        //---dropdown cache capacity---------------------------------------------  
        int dropdownCacheSize = 5*BYTES_PER_MB/4096;
        
        //---report cache capacity-----------------------------------------------  
        int constantMBs = 15;
        // 15*1048576/51200 = 307.2, truncated to 307 reports. The other fixed capacities work the
        // same way: 1280 dropdowns, 51200 respondents and panelists, and 512 report portals and
        // panels.
        int reportCacheSize = constantMBs*BYTES_PER_MB/(1024*50);

        //---respondent cache capacity ------------------------------------------
        int respondentCacheSize = 1*1000*BYTES_PER_MB/(20*1024);

        //---report portal cache capacity------------------------------------------
        int reportPortalCacheSize = BYTES_PER_MB/(1024*2);
        
        //---panelist cache capacity-----------------------------------------------------
        int panelistCacheSize = 1*1000*BYTES_PER_MB/(20*1024);
        
        //---panel cache capacity---------------------------------------------------------
        int panelCacheSize = BYTES_PER_MB/(1024*2);
                
        // Each cache gets its own Properties object, so listener, group name and capacity settings
        // never carry over from one cache to another.
        Properties surveyCacheProps = new Properties();
        Properties folderCacheProps = new Properties();
        Properties dropdownCacheProps = new Properties();
        Properties reportCacheProps = new Properties();
        Properties respondentCacheProps = new Properties();
        Properties reportPortalCacheProps = new Properties();
        Properties panelistCacheProps = new Properties();
        Properties panelCacheProps = new Properties();
        
        // In enterprise mode the ClusterListener is attached, and each cache gets a group name
        // that no other cache here uses.
        if(enterpriseFeature) {
            surveyCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
            surveyCacheProps.put("cache.cluster.groupName", "opinioSurveyCache");
        }
        
        // LRUCache evicts the least recently used entry once cache.capacity entries are held. The
        // capacity is turned into a string because Properties.getProperty returns null for values
        // that are not Strings.
        surveyCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
        surveyCacheProps.put("cache.capacity", "" + surveyCacheSize);
        surveyCache = new GeneralCacheAdministrator(surveyCacheProps);
        
        //---initiate folder cache -----------------------------------------------------
        
        if(enterpriseFeature) {
            folderCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
            folderCacheProps.put("cache.cluster.groupName", "opinioFolderCache");
        }
        
        folderCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
        folderCacheProps.put("cache.capacity", "" + folderCacheSize);
        folderCache = new GeneralCacheAdministrator(folderCacheProps);
        
        //---initiate dropdown cache ---------------------------------------------------
        
        if(enterpriseFeature) {
            dropdownCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
            dropdownCacheProps.put("cache.cluster.groupName", "opinioDropdownCache");
        }
        
        dropdownCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
        dropdownCacheProps.put("cache.capacity", "" + dropdownCacheSize);

        dropdownCache = new GeneralCacheAdministrator(dropdownCacheProps);
        
        //---initiate report cache ----------------------------------------------------
        
        if(enterpriseFeature) {
            reportCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
            reportCacheProps.put("cache.cluster.groupName", "opinioReportCache");
        }
        
        reportCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
        reportCacheProps.put("cache.capacity", "" + reportCacheSize);

        reportCache = new GeneralCacheAdministrator(reportCacheProps);

        //---initiate respondent cache --------------------------------------------------------------------- 
                
        if(enterpriseFeature) {
            respondentCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
            respondentCacheProps.put("cache.cluster.groupName", "opinioRespondentCache");
        }
        
        respondentCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
        respondentCacheProps.put("cache.capacity", "" + respondentCacheSize);

        respondentCache = new GeneralCacheAdministrator(respondentCacheProps);
        
      //---initiate report portal cache -------------------------------
        
        if(enterpriseFeature) {
            reportPortalCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
            reportPortalCacheProps.put("cache.cluster.groupName", "opinioReportPortalCache");
        }
        
        reportPortalCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
        reportPortalCacheProps.put("cache.capacity", "" + reportPortalCacheSize);

        reportPortalCache = new GeneralCacheAdministrator(reportPortalCacheProps);
        
        //---initiate panelist cache ---------------------------------------------------------
        
        if(enterpriseFeature) {
            panelistCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
            panelistCacheProps.put("cache.cluster.groupName", "opinioPanelistCache");
        }
        
        panelistCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
        panelistCacheProps.put("cache.capacity", "" + panelistCacheSize);

        panelistCache = new GeneralCacheAdministrator(panelistCacheProps);
        
       //---initiate panel cache -------------------------------------------------------------
        
        if(enterpriseFeature) {
            panelCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
            panelCacheProps.put("cache.cluster.groupName", "opinioPanelCache");
        }
        
        panelCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
        panelCacheProps.put("cache.capacity", "" + panelCacheSize);

        panelCache = new GeneralCacheAdministrator(panelCacheProps);
        
        //---initiate custom id cache (unlimited) --------------------------------------
        
        Properties customIdCacheProps = new Properties();
        
        if(enterpriseFeature) {
            customIdCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
            customIdCacheProps.put("cache.cluster.groupName", "opinioCustomIdCache");
        }
        
        // UnlimitedCache takes no capacity, so no cache.capacity is set and custom id mappings are
        // never evicted for size.
        customIdCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.UnlimitedCache");

        customIdCache = new GeneralCacheAdministrator(customIdCacheProps);        

        //---initiate keys for counting respondents-------------------------------
        respondentKeys = new HashMap();
        // The registries start empty and are filled only by the put, update and refresh methods
        // below.
        surveyKeys = new HashMap();
        panelistKeys = new HashMap();
        
        //---initiate resource caches ----------------------------------------------
        int resourceCount = 18;         
        // Index 0 is padded with null so that resource cache numbers can be used directly as list
        // indexes starting at 1.
        resourceCaches = new ArrayList(resourceCount);
        resourceCaches.add(null); //not used index
        for(int i=1; i<resourceCount; i++) {
            Properties resourceCacheProps = new Properties();
            if(enterpriseFeature) {
                resourceCacheProps.put("cache.event.listeners", "com.bridalix.survey.business.ClusterListener");
                // Group names run from opinioResource_1 to opinioResource_17, one per index.
                resourceCacheProps.put("cache.cluster.groupName", "opinioResource_" + i);
            }
            resourceCacheProps.put("cache.algorithm", "com.opensymphony.oscache.base.algorithm.UnlimitedCache");
            GeneralCacheAdministrator resourceCache = new GeneralCacheAdministrator(resourceCacheProps);
            resourceCaches.add(resourceCache);
        }
        
        // getCache is called once on every administrator while the class loads, and only in
        // enterprise mode.
        if(enterpriseFeature) {
            // Initialize the clustered caches:
            surveyCache.getCache();
            folderCache.getCache();
            dropdownCache.getCache();
            reportCache.getCache();
            respondentCache.getCache();
            reportPortalCache.getCache();
            panelistCache.getCache();
            panelCache.getCache();
            customIdCache.getCache();
        
            // Starts at 1 to skip the null placeholder in slot 0.
            for(int i=1; i<resourceCount; i++) {
                GeneralCacheAdministrator resourceCache = (GeneralCacheAdministrator) resourceCaches.get(i);
                resourceCache.getCache();
            }            
        }
    }

    // Constructor:
    public CacheManager() {
    }

    // -- SURVEY -------------------------------------------------------

    /**
     * Returns a cached survey if cached or null.
     *
     * @param surveyId an <code>long</code> value
     * @return a <code>Survey</code> value
     */
    public static Survey2 getSurveyById(long surveyId) {
        // Ids become decimal string keys, so getSurveyById(42) and getSurveyByKey("42") read the
        // same entry.
        String surveyKey = surveyId + "";
        try {
            // getFromCache throws NeedsRefreshException when the key is absent or its entry is
            // older than the refresh period. It then leaves the calling thread holding the update
            // lock for that key.
            return (Survey2) surveyCache.getFromCache(surveyKey, 
                 6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            log.debug("Get survey " + surveyId + ": refresh is needed, return null.");
            surveyKeys.remove(surveyKey);
            // cancelUpdate releases that lock; without it, other threads asking for the same key
            // would wait for a put that never comes. The key was also dropped from surveyKeys just
            // above, so the registry stops listing it.
            surveyCache.cancelUpdate(surveyKey);
            return null;
        }                
    }

    /**
     * Returns a cached survey if cached or null.
     *
     * @param surveyKey a <code>String</code> value
     * @return a <code>Survey</code> value
     */
    public static Survey2 getSurveyByKey(String surveyKey) {
        // Same lookup and miss handling as getSurveyById, for callers that already hold the string
        // key, such as the keys of getSurveyKeys.
        try {
            return (Survey2) surveyCache.getFromCache(surveyKey, 
                 6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            log.debug("Get survey " + surveyKey + ": refresh is needed, return null.");
            surveyKeys.remove(surveyKey);
            surveyCache.cancelUpdate(surveyKey);
            return null;
        }        
        
    }

    /** 
     * Returns a hashmap with all survey keys in the cache.
     * 
     * @return a <code>HashMap</code> value
     */
    public static HashMap getSurveyKeys() {
        // Returns the live map, not a copy, so a caller's changes alter the registry itself, and
        // later puts and removals show up in the caller's view.
        return surveyKeys;
    }
    
    /**
     * Caches a survey for 6 hours.
     *
     * @param survey a <code>Survey</code> value
     */
    public static void putSurvey(Survey2 survey) {
        // The survey id is the key, so putting a second survey with the same id replaces the
        // first.
        String surveyKey = survey.getSurveyId() + "";
        surveyCache.putInCache(surveyKey, survey);
        surveyKeys.put(surveyKey, Boolean.TRUE);
    }

    /**
     * Reads the current entry and writes it back after a flush, so the entry gets a fresh
     * timestamp and restarts its refresh period. The read must come before flushEntry, because a
     * flushed entry reads as stale.
     */
    public static void refreshSurvey(long surveyId) {
        String surveyKey = surveyId + "";
        // Get and put to refresh last modification date:
        Survey2 survey = getSurveyByKey(surveyKey);
        surveyCache.flushEntry(surveyKey);
        surveyCache.putInCache(surveyKey, survey);
        surveyKeys.put(surveyKey, Boolean.TRUE);
    }
    
    /** Updates a survey that is cached. */
    public static void updateSurvey(Survey2 survey) {
        // Unlike putSurvey, this flushes first, so any existing entry is marked stale before the
        // new survey replaces it.
        String surveyKey = survey.getSurveyId() + "";
        surveyCache.flushEntry(surveyKey);
        surveyCache.putInCache(surveyKey, survey);
        surveyKeys.put(surveyKey, Boolean.TRUE);
    }

    /** Removes a survey from the survey cache. */
    public static void removeSurvey(long surveyId) {
        String surveyKey = surveyId + "";
        // flushEntry marks the entry stale rather than deleting it, so later reads throw
        // NeedsRefreshException and return null.
        surveyCache.flushEntry(surveyId + "");
        surveyKeys.remove(surveyKey);
    }


    // -- FOLDER -------------------------------------------------------

    /**
     * Returns a cached folder or null.
     *
     * @param folderKey a <code>long</code> value
     * @return a <code>Folder</code> value
     */
    public static Folder getFolder(long folderKey) {
        // Folders have no key registry, so a miss only releases the update lock and returns null.
        String folderKeyStr = folderKey + "";
        try {
            return (Folder) folderCache.getFromCache(folderKeyStr, 
                 6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            folderCache.cancelUpdate(folderKeyStr);
            return null;
        }        
    }

    /**
     * Caches a folder for 6 hours.
     *
     * @param folder a <code>Folder</code> value
     */
    public static void putFolder(Folder folder) {
        String folderKeyStr = folder.getFolderId() + "";
        // Unlike updateFolder, nothing is flushed before the put.
        folderCache.putInCache(folderKeyStr, folder);
    }
    
    public static void updateFolder(Folder folder) {
        String folderKeyStr = folder.getFolderId() + "";
        folderCache.flushEntry(folderKeyStr);
        folderCache.putInCache(folderKeyStr, folder);
    }
    
    public static void removeFolder(long folderId) { 
        folderCache.flushEntry(folderId + "");
    }

    public static void clearFolders() {
        // flushAll with the current time from TimeUtil marks every folder entry stale as of that
        // moment, so each later getFolder misses until folders are put again.
        folderCache.flushAll(new Date(TimeUtil.getLongTime()));
    }
    
    // -- DROPDOWN -------------------------------------------------------

    /**
     * Returns a cached dropdown or null.
     *
     * @param dropdownKey an <code>long</code> value
     * @return a Dropdown value
     */
    public static Dropdown getDropdown(long dropdownKey) {
        String dropdownKeyStr = dropdownKey + "";
        try {
            // Same miss handling as getFolder: the update lock is released and null is returned.
            return (Dropdown) dropdownCache.getFromCache(dropdownKeyStr, 
                 6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            dropdownCache.cancelUpdate(dropdownKeyStr);
            return null;
        }        
    }

    /**
     * Caches a dropdown for 6 hours.
     *
     * @param dropdown a Dropdown value
     */
    public static void putDropdown(Dropdown dropdown) {
        String dropdownKeyStr = dropdown.getDropdownId() + "";
        dropdownCache.putInCache(dropdownKeyStr, dropdown);
    }
    
    public static void updateDropdown(Dropdown dropdown) {
        String dropdownKeyStr = dropdown.getDropdownId() + "";
        dropdownCache.flushEntry(dropdownKeyStr);
        dropdownCache.putInCache(dropdownKeyStr, dropdown);
    }

    public static void removeDropdown(long dropdownId) { 
        dropdownCache.flushEntry(dropdownId + "");
    }

    public static void clearDropdowns() {
        // Marks every dropdown stale as of the current time, the same way clearFolders does for
        // folders.
        dropdownCache.flushAll(new Date(TimeUtil.getLongTime()));
    }

    // -- REPORT -------------------------------------------------------------

    public static Report getReport(long reportKey) {
        String reportKeyStr = reportKey + "";
        try {
            return (Report) reportCache.getFromCache(reportKeyStr, 
                    6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            reportCache.cancelUpdate(reportKeyStr);
            return null;
        }        
    }

    public static void putReport(Report report) {
        String reportKeyStr = report.getReportId() + "";
        reportCache.putInCache(reportKeyStr, report);
    }
    
    /**
     * getReport must run before flushEntry; after the flush, the entry reads as stale and the get
     * would return null.
     */
    public static void refreshReport(long reportId) {
        String reportKeyStr = reportId + "";
        // Get and put to refresh last modification date:
        Report report = getReport(reportId);
        reportCache.flushEntry(reportKeyStr);
        reportCache.putInCache(reportKeyStr, report);
    }
    
    public static void updateReport(Report report) {
        String reportKeyStr = report.getReportId() + "";
        reportCache.flushEntry(reportKeyStr);
        reportCache.putInCache(reportKeyStr, report);
    }

    public static void removeReport(long reportId) { 
        reportCache.flushEntry(reportId + "");
    }

    // -- RESPONDENT -----------------------------------------------

    /**
     * Returns a cached respondent or null.
     *
     * @param respondentId a <code>long</code> value
     */
    public static Respondent getRespondentById(long respondentId) {
        String respondentKeyStr = respondentId + "";
        try {
            // A miss here also drops the key from respondentKeys, so the registry only keeps
            // respondents that are still readable.
            return (Respondent) respondentCache.getFromCache(respondentKeyStr, 
                 6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            // Problem - remove key just in case:
            respondentCache.cancelUpdate(respondentKeyStr);
            // respondentKeys is changed only inside a synchronized block on itself, and
            // getRespondentKeys, clearRespondents and removeSurveyRespondents rely on that.
            synchronized (respondentKeys) { respondentKeys.remove(respondentKeyStr); }
            // The isDebugEnabled check avoids building the message string when debug logging is
            // off.
            if (log.isDebugEnabled()) {
                log.debug(" - respondent from cache: " + respondentId + " needsRefreshException is thrown, return null");
            }
            return null;
        }                
    }

    /**
     * Returns a cached respondent or null.
     *
     * @param respondentKey a <code>String</code> value
     * @return a <code>Respondent</code> value
     */
    public static Respondent getRespondentByKey(String respondentKey) {
        try {
            return (Respondent) respondentCache.getFromCache(respondentKey, 
                 6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            // Problem - remove key just in case:
            respondentCache.cancelUpdate(respondentKey);
            synchronized (respondentKeys) { respondentKeys.remove(respondentKey); }
            if (log.isDebugEnabled()) {
                log.debug(" - respondent from cache: " + respondentKey + " needsRefreshException is thrown, return null");
            }
            return null;
        }        
        
    }

    /** 
     * Returns a hashmap with all respondent keys in the cache.
     * 
     * @return a <code>HashMap</code> value
     */
    public static HashMap getRespondentKeys() {
        // A copy taken under the map's lock, so callers may iterate it while respondents come and go.
        synchronized (respondentKeys) { return (HashMap) respondentKeys.clone(); }
    }
    
    /**
     * Caches a respondent for 6 hours.
     *
     * @param respondent a <code>Respondent</code> value
     */
    public static void putRespondent(Respondent respondent) {
        String respondentKey = respondent.getRespondentId() + "";
        respondentCache.putInCache(respondentKey, respondent);
        // The registry entry is added after the cache put, under the map's lock.
        synchronized (respondentKeys) { respondentKeys.put(respondentKey, new Boolean(true)); }
        if(log.isDebugEnabled()) {
            log.debug("CacheManager.addRespondent(): Respondent " + "" +
                respondentKey + " was added to cache");
        } 
    }

    /** Updates a respondent that is cached. */
    public static void updateRespondent(Respondent respondent) {
        String respondentKey = respondent.getRespondentId() + "";
        // Flush then put replaces the entry and gives it a fresh timestamp.
        respondentCache.flushEntry(respondentKey);
        respondentCache.putInCache(respondentKey, respondent);
        synchronized (respondentKeys) { respondentKeys.put(respondentKey, new Boolean(true)); }
    }
    
    /**
     * Removes a respondent from the respondent cache.
     *
     * @param respondentId a <code>long</code> value
     */
    public static void removeRespondent(long respondentId) {
        String respondentKey = respondentId + "";
        // flush = clear local and all other caches:
        respondentCache.flushEntry(respondentKey);
        // After the flush, removeRespondentLocal takes the entry out of this node's cache map and
        // out of the key registry.
        removeRespondentLocal(respondentKey);
        if(log.isDebugEnabled()) {
            log.debug("CacheManager.removeRespondent(): Respondent " + 
                respondentId + " was removed from cache (flush)"); 
        }        
    }

    private static void removeRespondentLocal(String respondentKey) {
        // removeEntry on the underlying Cache deletes the entry outright instead of marking it
        // stale.
        respondentCache.getCache().removeEntry(respondentKey);
        // The lock is reentrant, so clearRespondents and removeSurveyRespondents can call this
        // while already holding respondentKeys.
        synchronized (respondentKeys) { respondentKeys.remove(respondentKey); }
        if(log.isDebugEnabled()) {           
            log.debug("CacheManager.removeRespondent(): Respondent " + 
                respondentKey + " was removed from cache (local remove)");
        }             
    }
    
    public static void clearRespondents() {
        // Keys are copied into an array first because removeRespondentLocal removes from
        // respondentKeys. Changing the map while its iterator is live would throw
        // ConcurrentModificationException.
        synchronized (respondentKeys) {
        String[] keys = new String[respondentKeys.size()];
        int count = 0;
        Iterator it = respondentKeys.keySet().iterator();
        while(it.hasNext()) {
            keys[count] = (String) it.next();
            count++;            
        }
        for(int i=0; i<count; i++) {
            removeRespondentLocal(keys[i]);            
        }
        // Each copied key was already removed above; clear leaves the map empty in any case.
        respondentKeys.clear();
        }
    }
    
    /**
     * surveyKey is compared with each respondent's survey id. Example: with keys "5" and "7",
     * respondent 5 in survey 3 and respondent 7 stale, removeSurveyRespondents(3) removes both,
     * while cached respondents of other surveys stay.
     */
    public static void removeSurveyRespondents(long surveyKey) {
        synchronized (respondentKeys) {
        String[] keys = new String[respondentKeys.size()];
        int count = 0;
        Iterator it = respondentKeys.keySet().iterator();
        // The keys are snapshotted because getRespondentByKey below can itself remove a key from
        // respondentKeys when it misses.
        String[] k2 = new String[respondentKeys.size()];
        int count2 = 0;
        while(it.hasNext()) {
            String key = (String) it.next();
            k2[count2++] = key;
        }
        for(int i=0; k2!=null && i<k2.length; i++) {
            String key = k2[i];
            // Runs while holding the respondentKeys lock; the nested lock inside
            // getRespondentByKey is reentrant.
            Respondent respondent = CacheManager.getRespondentByKey(key);
            // A respondent no longer in the cache is removed locally as well
            if(respondent == null || surveyKey == respondent.getSurveyId()) {
                keys[count++] = key;
            }            
        }
        for(int i=0; i<count; i++) {
            removeRespondentLocal(keys[i]);            
        }
        }
    }

    /**
     * Returns true if the specified respondent is cached. 
     *
     * @param respondentId a <code>long</code> value
     * @return a <code>boolean</code> value
     */
    public static boolean isRespondentCached(long respondentId) {
        // A hit returns true without using the value; a miss or stale entry still has to release
        // the update lock through cancelUpdate.
        try {
            respondentCache.getFromCache("" + respondentId, 
                 6*ONE_HOUR_MS);
            return true;
        } catch (NeedsRefreshException nre) {
            // Unlike getRespondentById, a miss here leaves respondentKeys unchanged.
            respondentCache.cancelUpdate("" + respondentId);
            return false;
        }                
    }

    // -- RESOURCE ----------------------------------------------------------                

    public static String getResource(int cacheIndex, long resourceId) {    
        // cacheIndex must be 1 to 17. Each index is a separate cache with resources keyed by id
        // inside it, so the same resourceId can hold different strings under different indexes.
        String resourceKeyStr = resourceId + "";
        Cache cache = ((GeneralCacheAdministrator) resourceCaches.get(cacheIndex)).getCache();
        try {
            return (String) cache.getFromCache(resourceKeyStr, 
                 6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            cache.cancelUpdate(resourceKeyStr);
            return null;
        }                
    }
    
    public static void putResource(int cacheIndex, long resourceId, String data) {
        // Reading first lets an identical value return without a put; on a miss, the read has
        // already released its own update lock.
        String str = getResource(cacheIndex, resourceId);
        // String.equals compares content, so only a change in text goes on to a put.
        if(str != null && str.equals(data)) {
            return; //data already cached
        }
        Cache cache = ((GeneralCacheAdministrator) resourceCaches.get(cacheIndex)).getCache();
        String resourceKeyStr = resourceId + "";
        cache.putInCache(resourceKeyStr, data);      
        if(str != null) {
            cache.flushEntry(resourceKeyStr);
        }
    }    

    /**
     * Returns the entry count of that index's underlying Cache.
     */
    public static int getResourceCacheSize(int cacheIndex) {
        Cache cache = ((GeneralCacheAdministrator) resourceCaches.get(cacheIndex)).getCache();
        return cache.getSize();
    }
    
    public static void removeResource(int cacheIndex, long resourceId) {
        String resourceKeyStr = resourceId + "";        
        Cache cache = ((GeneralCacheAdministrator) resourceCaches.get(cacheIndex)).getCache();
        // Flushes rather than removes, so the entry stays in the map but reads as stale, and
        // getResource returns null for it.
        cache.flushEntry(resourceKeyStr);
    }

    // -- CUSTOM ID -----------------------------------------------

    /**
     * Returns the id mapped to the custom id in the cache, or -1 if not cached.
     *
     * @param customIdKey a <code>String</code>
     * @return long 
     */
    public static long getCustomId(String customIdKey) {
        // The id is stored boxed as a Long; a miss or stale entry returns -1.
        try {
            Long dataLong = (Long) customIdCache.getFromCache(customIdKey, 
                 6*ONE_HOUR_MS);                    
            return dataLong.longValue();
        } catch (NeedsRefreshException nre) {
            customIdCache.cancelUpdate(customIdKey);
            return -1;
        }                
    }

    /**
     * Caches a custom id, along with its corresponding id. 
     */
    public static void putCustomId(String customIdKey, long id) {
        // An existing mapping above 0 is kept and the new id is ignored, while a miss (-1) or a
        // cached value of 0 or less lets the put go ahead. Example: putCustomId("A", 9) after "A"
        // maps to 4 leaves 4.
        if(getCustomId(customIdKey) > 0) {
            return;
        }
        customIdCache.putInCache(customIdKey, new Long(id));
    }
    
    /**
     * Removes a custom id from the cache.
     *
     * @param customId - a <code>String</code> value
     */
    public static void removeCustomId(String customId) {
        // Null and empty ids are skipped, so flushEntry is never called with them.
        if(customId != null && !customId.equals("")) {
            customIdCache.flushEntry(customId);
        }
    }
    
    // --- REPORT PORTAL ------------------------------------------

    public static ReportPortal getReportPortal(long reportPortalId) {
        String reportPortalIdStr = reportPortalId + "";
        try {
            return (ReportPortal) reportPortalCache.getFromCache(reportPortalIdStr, 
                6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            reportPortalCache.cancelUpdate(reportPortalIdStr);
            return null;
        }
    }
    
    public static void putReportPortal(ReportPortal reportPortal) {
        String reportPortalIdStr = reportPortal.getId() + "";
        reportPortalCache.putInCache(reportPortalIdStr, reportPortal);        
    }

    /**
     * getReportPortal must run before flushEntry for the same reason as in refreshReport.
     */
    public static void refreshReportPortal(long reportPortalId) {
        String reportPortalIdStr = reportPortalId + "";
        // Get and put to refresh last modification date:
        ReportPortal reportPortal = getReportPortal(reportPortalId);
        reportPortalCache.flushEntry(reportPortalIdStr);
        reportPortalCache.putInCache(reportPortalIdStr, reportPortal);
    }

    public static void updateReportPortal(ReportPortal reportPortal) {
        String reportPortalIdStr = reportPortal.getId() + "";
        reportPortalCache.flushEntry(reportPortalIdStr);
        reportPortalCache.putInCache(reportPortalIdStr, reportPortal);
    }

    public static void removeReportPortal(long reportPortalId) {
        reportPortalCache.flushEntry(reportPortalId + "");
    }

    // --- PANEL ------------------------------------------

    public static Panel2 getPanel(long panelUserId) {
        // Panels are keyed by their user id, and putPanelByUserId, updatePanel, removePanel and
        // flushPanel all use that same key.
        String panelIdStr = panelUserId + "";
        try {
            return (Panel2) panelCache.getFromCache(panelIdStr, 
                6*ONE_HOUR_MS);                    
        } catch (NeedsRefreshException nre) {
            panelCache.cancelUpdate(panelIdStr);
            return null;
        }
    }
    
    public static void putPanelByUserId(Panel2 panel, long panelUserId) {
        String panelUserIdStr = panelUserId + "";
        panelCache.putInCache(panelUserIdStr, panel);
    }
    
    public static void removePanel(long panelUserId) {
        String panelUserIdStr = panelUserId + "";
        panelCache.flushEntry(panelUserIdStr);
    }

    public static void updatePanel(Panel2 panel) {
        String panelUserIdStr = panel.getUserId() + "";
        panelCache.flushEntry(panelUserIdStr);
        panelCache.putInCache(panelUserIdStr, panel);
    }

    /**
     * Same effect as removePanel: the entry under the user id key is flushed.
     */
    public static void flushPanel(long panelUserId) {
        panelCache.flushEntry(panelUserId + "");
    }
    
    
    // --- PANELIST ------------------------------------------

    public static com.bridalix.survey.panel.Panelist getPanelist(long panelistId) {
        String paneslistIdStr = panelistId + "";
        try {
            return (com.bridalix.survey.panel.Panelist) panelistCache.getFromCache(paneslistIdStr, 
                6*ONE_HOUR_MS);
        } catch (NeedsRefreshException nre) {
            panelistCache.cancelUpdate(paneslistIdStr);
            // Problem - remove key just in case:
            panelistKeys.remove(paneslistIdStr);
            return null;
        }
    }

    /** 
     * Returns a hashmap with all panelist keys in the cache.
     * 
     * @return a <code>HashMap</code> value
     */
    public static HashMap getPanelistKeys() {
        // Returns the live map, not a copy, like getSurveyKeys.
        return panelistKeys;
    }
    
    public static void putPanelist(com.bridalix.survey.panel.Panelist panelist) {
        String panelistIdStr = panelist.getId() + "";
        panelistCache.putInCache(panelistIdStr, panelist);
        panelistKeys.put(panelistIdStr, new Boolean(true));
    }

    /**
     * Unlike refreshSurvey, nothing is put back after the flush; the key stays registered in
     * panelistKeys.
     */
    public static void refreshPanelist(long panelistId) {
        String panelistIdStr = panelistId + "";
        // Get, then flush the entry:
        getPanelist(panelistId);
        panelistCache.flushEntry(panelistIdStr);
        panelistKeys.put(panelistIdStr, new Boolean(true));
    }

    public static void updatePanelist(com.bridalix.survey.panel.Panelist panelist) {
        String panelistIdStr = panelist.getId() + "";
        panelistCache.flushEntry(panelistIdStr);
        panelistCache.putInCache(panelistIdStr, panelist);
        panelistKeys.put(panelistIdStr, new Boolean(true));
    }

    /**
     * Flushes and then removes locally, the same two steps removeRespondent takes.
     */
    public static void removePanelist(long panelistId) {
        String panelistIdStr = panelistId + "";
        panelistCache.flushEntry(panelistIdStr);
        removePanelistLocal(panelistIdStr);
        
        if(log.isDebugEnabled()) {
            log.debug("CacheManager.removePanelist(): Panelist " + 
                panelistId + " was removed from cache (flush)"); 
        }
    }

    private static void removePanelistLocal(String panelistIdStr) {
        panelistCache.getCache().removeEntry(panelistIdStr);
        panelistKeys.remove(panelistIdStr);
        if(log.isDebugEnabled()) {
            log.debug("CacheManager.removePanelistLocal(): Panelist " + 
                panelistIdStr + " was removed from cache (local remove)");
        }
    }

    // --- CACHE MANAGEMENT ----------------------------------------

     public static void flushCache(int type) {
        // Each check is independent, so an unknown type flushes nothing; flushAll without a date
        // marks every entry of the chosen cache stale at once.
        if(type == SURVEY_CACHE_TYPE) surveyCache.flushAll();
        if(type == FOLDER_CACHE_TYPE) folderCache.flushAll();
        if(type == DROPDOWN_CACHE_TYPE) dropdownCache.flushAll();
        if(type == REPORT_CACHE_TYPE) reportCache.flushAll();
        if(type == RESPONDENT_CACHE_TYPE) respondentCache.flushAll();
        if(type == REPORT_PORTAL_CACHE_TYPE) reportPortalCache.flushAll();        
    }
        
    /**
     * Destroys every administrator, including resource caches from index 1, which skips the null
     * slot; nothing in this class rebuilds them afterwards.
     */
    public static void destroyCaches() {
        surveyCache.destroy();
        folderCache.destroy();
        dropdownCache.destroy();
        reportCache.destroy();
        respondentCache.destroy();
        customIdCache.destroy();
        reportPortalCache.destroy();
        panelistCache.destroy();
        panelCache.destroy();
        
        for(int i=1; i<resourceCaches.size(); i++) {
            GeneralCacheAdministrator resourceCache = (GeneralCacheAdministrator) resourceCaches.get(i);
            resourceCache.destroy();
        }
    }
    
}
