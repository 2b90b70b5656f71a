/*
 * Holds every cached business object of the application in static OSCache administrators, one per
 * object kind (surveys, folders, dropdowns, report contexts, respondent lists, counters, report
 * portals, panel logs, panelists) plus fifteen numbered caches of string values. Each kind has the
 * same get/put/refresh/remove pattern, keyed by the decimal string of an id. For surveys,
 * respondent lists and panelists a side HashMap also records which keys were stored, so callers
 * can enumerate them and bulk removals can find entries. The static initializer sizes and builds
 * all caches once, at class load, from a fixed memory budget and two system settings.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.Panelist;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.opensymphony.oscache.base.Cache;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
   Contains static method for storing business objects in cache. The cache is
   based on <code>OSCache</code>.
*/

public class BusinessCache {

  // Indexes for the semi-static caches.
  public static final int ITEM_CACHE_INDEX          = 0;
  public static final int ENTRY_CACHE_INDEX         = 1;
  public static final int DROPDOWN_CACHE_INDEX      = 2;
  public static final int REPORT_CACHE_INDEX        = 3;
  public static final int LIST_CACHE_INDEX          = 4;
  public static final int OWNER_REF_CACHE_INDEX     = 5;

  /**
   * Budget in bytes (1,048,576) from which the static block derives each cache's capacity; field
   * initializers run before the static block, so it is already set there.
   */
  private static int memoryBudget = 1024 * 1024;
  
  /**
   * One administrator per object kind, each created once in the static block and never replaced,
   * so the methods below assume they are non-null.
   */
  private static GeneralCacheAdministrator itemCache;
  private static GeneralCacheAdministrator entryCache;
  private static GeneralCacheAdministrator dropdownCache;
  private static GeneralCacheAdministrator reportCache;
  private static GeneralCacheAdministrator listCache;
  private static GeneralCacheAdministrator counterCache;
  private static GeneralCacheAdministrator ownerRefCache;
  private static GeneralCacheAdministrator attrCache;
  private static GeneralCacheAdministrator logCache;
  /**
   * Sixteen slots where index 0 holds null and indexes 1 to 15 hold separate administrators, so
   * the sized-value methods accept only 1 to 15.
   */
  private static ArrayList sizedCaches; 
    
  public static final int SPARE_CACHE_INDEX = 11;
  
  /**
   * Every getter below passes ONE_HOUR_MS * 6 (21,600,000) as the age limit to getFromCache.
   */
  private static final int ONE_MINUTE_MS = 60000;
  private static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
  
  // Caches for keeping track of distinct keys in hash tables. 
  private static HashMap listKeys;
  private static HashMap attrKeys;
  private static HashMap itemKeys;

  
  // 
  // Item cache.
  //
  
  public static Survey2 getItem(final long qItemId) {
    // All caches key entries by the id's decimal text, so id 42 is stored under "42" and
    // getItem(42) finds what putItem stored for survey id 42.
    final String key = qItemId + "";

    try {
      return (Survey2) itemCache.getFromCache(key, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
       // The key is dropped from itemKeys on a miss so that the map tracks only keys that getItem
       // could still return.
       logger.debug(StringDecoder.getString(168245) + qItemId + StringDecoder.getString(168257));
       itemKeys.remove(key);
       // After getFromCache throws NeedsRefreshException, OSCache holds an update lock on the key;
       // cancelUpdate releases it, otherwise other threads asking for this key would wait for a
       // put that never comes.
       itemCache.cancelUpdate(key);
       return null;
    }
  }
  
  /**
   * Same lookup as getItem but takes the key text directly, as found in the map from getItemKeys.
   */
  public static Survey2 getItemByKey(final String sKey) {
    try {
      return (Survey2) itemCache.getFromCache(sKey, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
       logger.debug(StringDecoder.getString(168245) + sKey + StringDecoder.getString(168257));
       itemKeys.remove(sKey);
       itemCache.cancelUpdate(sKey);
       return null;
    }
  }
  
  /**
   * Returns the live tracking map itself, so removing entries from it changes what this class
   * believes is cached.
   */
  public static HashMap getItemKeys() {
    return itemKeys;
  }
  
  public static void putItem(final Survey2 cachedItem) {
    // The key comes from the survey's own id, so a later getItem with that id finds it; the key is
    // then recorded in itemKeys.
    final String key = cachedItem.getSurveyId() + "";  
    itemCache.putInCache(key, cachedItem); 
    itemKeys.put(key, Boolean.TRUE);
  }
  
  public static void refreshItemById(final long qItemId) {
    final String key = qItemId + "";
    // Reads the current value through getItemByKey, which on a miss also drops the key from
    // itemKeys, and then flushes and re-stores that same value under the key.
    final Survey2 qSourceItem = getItemByKey(key);
    itemCache.flushEntry(key);
    itemCache.putInCache(key, qSourceItem);
    itemKeys.put(key, Boolean.TRUE);    
  }
  
  public static void refreshItem(final Survey2 item) {
    // Flushing before the put marks any old entry stale so the new object replaces it; the key is
    // recorded again in case it was dropped earlier.
    final String key = item.getSurveyId() + "";  
    itemCache.flushEntry(key);
    itemCache.putInCache(key, item); 
    itemKeys.put(key, Boolean.TRUE);
  }

  public static void removeItem(final long id) {
    final String key = id + "";
    // Marks the entry stale and stops tracking its key; a later getItem returns null.
    itemCache.flushEntry(id + "");
    itemKeys.remove(key);
  }
  
  //
  // Entry cache.
  //
  
  public static Folder getEntry(final long entryId) {
    // Folder lookup without key tracking; a miss releases the update lock and returns null.
    final String key = entryId + "";

    try {
      return (Folder) entryCache.getFromCache(key, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
      entryCache.cancelUpdate(key);
      return null;
    }
  }
  
  public static void putEntry(final Folder entry) {
    // Keyed by folder id, matching getEntry and removeEntry.
    final String key = entry.getFolderId() + "";    
    entryCache.putInCache(key, entry); 
  }
  
  public static void refreshEntry(final Folder entry) {
    final String key = entry.getFolderId() + ""; 
    // Flush then put replaces whatever was stored for this folder id.
    entryCache.flushEntry(key);
    entryCache.putInCache(key, entry);
  }

  public static void removeEntry(final long id) {
    entryCache.flushEntry(id + "");
  }
  
  public static void clearEntries() {
    // Flushes all folder entries as of the current time from SystemClock, so each next getEntry
    // misses and returns null until the entry is put again.
    entryCache.flushAll(new Date(SystemClock.getCurrentTime()));
  }
  
  //
  // Dropdown cache.
  //
  
  public static Dropdown getDropdown(final long dropdownId) {
    final String key = dropdownId + "";

    try {
      // A miss or stale entry ends in cancelUpdate and null, as in the other getters.
      return (Dropdown) dropdownCache.getFromCache(key, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
      dropdownCache.cancelUpdate(key);
      return null;
    }
  }
  
  public static void putDropdown(final Dropdown dropdown) {
    // Keyed by dropdown id, matching getDropdown and removeDropdown.
    final String key = dropdown.getDropdownId() + "";
    
    dropdownCache.putInCache(key, dropdown); 
  }

  public static void refreshDropdown(final Dropdown dropdown) {
    final String key = dropdown.getDropdownId() + "";  
    // Flush then put replaces the stored dropdown for this id.
    dropdownCache.flushEntry(key);
    dropdownCache.putInCache(key, dropdown);
  }

  public static void removeDropdown(final long id) {
    dropdownCache.flushEntry(id + "");
  }
  
  public static void clearDropdowns() {
    // Marks every dropdown stale as of the SystemClock time, like clearEntries does for folders.
    dropdownCache.flushAll(new Date(SystemClock.getCurrentTime()));
  }
  
  //
  // Report spec. cache.
  //
  
  public static ReportContext getReport(final long qReportId) {
    final String key = qReportId + "";

    try {
      // Returns the report context stored under this id, or null after releasing the update lock.
      return (ReportContext) reportCache.getFromCache(key, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
      reportCache.cancelUpdate(key);
      return null;
    }
  }
  
  public static void putReport(final ReportContext report) {
    // Keyed by the report id, which getReport and refreshReportById use.
    final String key = report.getReportId() + "";
    
    reportCache.putInCache(key, report); 
  }
  
  public static void refreshReportById(final long qReportId) {
    final String key = qReportId + "";
    // getReport returns null on a miss, and that result is what gets stored again after the flush.
    final ReportContext report = getReport(qReportId);
    reportCache.flushEntry(key);
    reportCache.putInCache(key, report);
  }
  
  public static void refreshReport(final ReportContext report) {
    final String key = report.getReportId() + "";
    // Flush then put replaces the stored report context for this id.
    reportCache.flushEntry(key);
    reportCache.putInCache(key, report);
  }

  public static void removeReport(final long id) {
    reportCache.flushEntry(id + "");
  }
  
  //
  // Respondent list cache.
  //
  
  public static Respondent getList(final long listId) {
    final String key = listId + "";

    // Same miss handling as getItem: release the update lock, stop tracking the key, return null.
    try {
      return (Respondent) listCache.getFromCache(key, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
      listCache.cancelUpdate(key);
      listKeys.remove(key);
      // The isDebugEnabled check skips building the message text when debug output is off.
      if (logger.isDebugEnabled()) {
        logger.debug(StringDecoder.getString(168099) + listId + StringDecoder.getString(168126));
      }
      return null;
    }
  }
  
  public static Respondent getListByKey(final String sKey) {
   
    try {
      // Key-text variant used by removeListsByOwner while walking the tracked keys.
      return (Respondent) listCache.getFromCache(sKey, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
      listCache.cancelUpdate(sKey);
      listKeys.remove(sKey);
      if (logger.isDebugEnabled()) {
        logger.debug(StringDecoder.getString(168099) + sKey + StringDecoder.getString(168126));
      }
      return null;
    }
  }
  
  /**
   * Returns the live tracking map, not a copy.
   */
  public static HashMap getListKeys() {
    return listKeys;
  }
  
  public static void putList(final Respondent list) {    
    // Keyed by respondent id; the key is recorded in listKeys so clearLists and removeListsByOwner
    // can find it.
    final String key = list.getRespondentId() + "";
    listCache.putInCache(key, list); 
    listKeys.put(key, new Boolean(true));
    if (logger.isDebugEnabled()) {
      logger.debug(StringDecoder.getString(168037) + key + StringDecoder.getString(168079));
    }
  }
  
  public static void refreshList(final Respondent list) {
    final String key = list.getRespondentId() + "";
    // Flush then put replaces the entry; the key is recorded again.
    listCache.flushEntry(key);
    listCache.putInCache(key, list); 
    listKeys.put(key, new Boolean(true));
  }
  
  public static void removeList(final long listId) {
    final String key = listId + "";  
    // Flushes the entry, then removeListByKey deletes it from the underlying cache and from
    // listKeys.
    listCache.flushEntry(key);
    removeListByKey(key);
    if (logger.isDebugEnabled()) {
      logger.debug(StringDecoder.getString(167992) + listId + StringDecoder.getString(81392));
    }
  }
  
  private static void removeListByKey(final String key) {
    // removeEntry on the underlying Cache deletes the entry instead of only marking it stale as
    // flushEntry does.
    listCache.getCache().removeEntry(key);
    listKeys.remove(key);
    if (logger.isDebugEnabled()) {
      logger.debug(StringDecoder.getString(167992) + key + StringDecoder.getString(81312));
    }
  }

  public static void clearLists() {
    // Keys are copied into an array first because removeListByKey removes from listKeys, and
    // changing the map while iterating its key set would throw ConcurrentModificationException.
    final String keyArray[] = new String[listKeys.size()]; 

    int nbrOfKeys = 0;
    for (Iterator iterator = listKeys.keySet().iterator(); iterator.hasNext();) {
      final String key = (String) iterator.next();
      keyArray[nbrOfKeys] = key;
      nbrOfKeys++;
    }
    
    for (int i = 0; i < nbrOfKeys; i++) {
      removeListByKey(keyArray[i]);
    }
    
    // Also clears any key the copy loop did not reach, leaving listKeys empty.
    listKeys.clear();
  }
  
  public static void removeListsByOwner(final long ownerId) {
    // The array is sized from listKeys before the scan; the scan can only shrink the map, so it
    // never overflows.
    final String keyArray[] = new String[listKeys.size()]; 

    int nbrOfKeys = 0;
    // Iterates over a copy of the keys because getListByKey removes the key of any stale entry
    // from listKeys during the loop.
    for (Iterator iterator = new ArrayList(listKeys.keySet()).iterator(); iterator.hasNext();) {
      final String key = (String) iterator.next();
      final Respondent list = getListByKey(key);
      // Stale or missing lists were just untracked by getListByKey and are skipped.
      if (list == null) {
        continue;
      }
      // A list belongs to the owner when its survey id equals ownerId; for example, ownerId 7
      // removes every tracked list whose getSurveyId() is 7.
      final long objectOwnerId = list.getSurveyId();
      if (ownerId == objectOwnerId) {
        keyArray[nbrOfKeys] = key;
        nbrOfKeys++;
      }
    }
    
    for (int i = 0; i < nbrOfKeys; i++) {
      removeListByKey(keyArray[i]);
    }
  }
  
  public static boolean hasList(final long listId) {  
    try {
      // Only the outcome matters: a hit returns true, and listKeys is left unchanged in either
      // case.
      listCache.getFromCache("" + listId, ONE_HOUR_MS * 6);
      return true;
    }
    catch (final NeedsRefreshException e) {
      // Releases the update lock that the failed lookup took.
      listCache.cancelUpdate("" + listId);
      return false;
    }
  }

  //
  // Cache with variable size values.
  //
  
  public static String getSizedValue(final int sizedCacheNo, final long qValueId) {
    final String key = qValueId + "";
    // sizedCacheNo must be 1 to 15: index 0 holds null and 16 or more is past the end of the list.
    final Cache sizedCache = ((GeneralCacheAdministrator) sizedCaches.get(sizedCacheNo)).getCache();

    try {
      // Looks up through the underlying Cache rather than the administrator, and releases the
      // update lock on a miss.
      return (String) sizedCache.getFromCache(key, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
      sizedCache.cancelUpdate(key);
      return null;
    }
  }
  
  public static void putSizedValue(final int sizedCacheNo, final long qValueId, final String valueBuffer) {
    // Storing a value equal to the one already cached returns at once without touching the cache.
    final String oldValue = getSizedValue(sizedCacheNo, qValueId);
    if (oldValue != null && oldValue.equals(valueBuffer)) {
      return;
    }
    
    final Cache sizedCache = ((GeneralCacheAdministrator) sizedCaches.get(sizedCacheNo)).getCache();

    final String key = qValueId + "";    
    sizedCache.putInCache(key, valueBuffer); 
    
    if (oldValue != null) {
      sizedCache.flushEntry(key);
    }
  }
  
  public static int getSizedCacheSize(final int sizedCacheNo) {
    // Reports the size of the underlying Cache of the chosen numbered cache.
    final Cache sizedCache = ((GeneralCacheAdministrator) sizedCaches.get(sizedCacheNo)).getCache();
    return sizedCache.getSize();
  }

  /**
   * Removes a cached entry if it exists. Nothing happens if the entry has not
   * been cached.
   */
  public static void removeSizedValue(final int sizedCacheNo, final long qValueId) {
    final String key = qValueId + "";
    // Same index rule as getSizedValue: 1 to 15.
    final Cache sizedCache = ((GeneralCacheAdministrator) sizedCaches.get(sizedCacheNo)).getCache();
    sizedCache.flushEntry(key);
  }
  
  //
  // Counter cache.
  //
  
  public static long getCounter(final String key) {
    try {
      // A stored Long is returned as a primitive; a miss returns -1, which cannot be told apart
      // from a stored -1.
      return ((Long) counterCache.getFromCache(key, ONE_HOUR_MS * 6)).longValue();
    }
    catch (final NeedsRefreshException e) {
      counterCache.cancelUpdate(key);
      return -1;
    }
  }
  
  public static void putCounter(final String key, final long value) {
    // A positive stored counter is never overwritten: with 5 stored, putCounter(key, 9) keeps 5,
    // while a missing key (-1) or a stored 0 lets the new value in.
    if (getCounter(key) > 0) {
      return;
    }
    counterCache.putInCache(key, new Long(value)); 
  }
  
  public static void removeCounter(final String key) {
    // Null or empty keys are ignored instead of being passed to flushEntry.
    if (key == null || key.equals("")) {
      return;
    }
    counterCache.flushEntry(key);
  }
  
  //
  // Owner ref cache.
  //
  
  public static ReportPortal getOwnerRef(final long ownerRefId) {
    final String key = ownerRefId + "";

    try {
      // Report portals are keyed by getId(); a miss returns null after cancelUpdate.
      return (ReportPortal) ownerRefCache.getFromCache(key, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
      ownerRefCache.cancelUpdate(key);
      return null;
    }
  }
  
  public static void putOwnerRef(final ReportPortal ownerRef) {
    // Keyed by getId(), matching getOwnerRef and removeOwnerRef.
    final String key = ownerRef.getId() + "";
    
    ownerRefCache.putInCache(key, ownerRef); 
  }
  
  public static void refreshOwnerRefById(final long ownerRefId) {
    final String key = ownerRefId + "";
    // Re-stores the current value after a flush; a miss gives null, which is then put.
    final ReportPortal ownerRef = getOwnerRef(ownerRefId);
    ownerRefCache.flushEntry(key);
    ownerRefCache.putInCache(key, ownerRef);
  }
  
  public static void refreshOwnerRef(final ReportPortal ownerRef) {
    final String key = ownerRef.getId() + "";
    // Flush then put replaces the stored portal for this id.
    ownerRefCache.flushEntry(key);
    ownerRefCache.putInCache(key, ownerRef);
  }

  public static void removeOwnerRef(final long id) {
    ownerRefCache.flushEntry(id + "");
  }
  
  //
  // Log cache.
  //
  
  public static Panel2 getLog(final long logId) {
    final String key = logId + "";
    
    try {
      // Logs have no id of their own here; the key is whatever id the caller passed to putLog.
      return (Panel2) logCache.getFromCache(key, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
      logCache.cancelUpdate(key);
      return null;
    }
  }
  
  public static void putLog(final Panel2 log, final long logId) {
    // The caller picks the key; refreshLog uses the log's user id, so both match only if callers
    // pass the user id here.
    final String key = logId + "";  
    logCache.putInCache(key, log); 
  }
  
  /**
   * Removes a log if it exists. Nothing happens if a log with the given id does
   * not exist in the cache. 
   */
  public static void removeLog(final long logId) {
    final String key = logId + ""; 
    // flushEntry on a key that was never stored has no visible effect, which is why a missing log
    // is harmless.
    logCache.flushEntry(key);
  }
  
  public static void refreshLog(final Panel2 log) {
    // Keyed by getUserId(), so this replaces the entry that putLog stored under the same user id.
    final String key = log.getUserId() + "";  
    logCache.flushEntry(key);
    logCache.putInCache(key, log); 
  }
  
  public static void removeLogEntry(final long logEntryId) {
    // Same cache and key form as removeLog.
    logCache.flushEntry(logEntryId + "");
  }

  //
  // Panelist record cache.
  //
  
  public static Panelist getAttr(final long panelistId) {
    final String key = panelistId + "";    
    try {
      // A miss also drops the key from attrKeys, as getItem does for surveys.
      return (Panelist) attrCache.getFromCache(key, ONE_HOUR_MS * 6);
    }
    catch (final NeedsRefreshException e) {
      attrCache.cancelUpdate(key);
      attrKeys.remove(key);
      return null;
    }
  }
  
  /**
   * Returns the live tracking map, not a copy.
   */
  public static HashMap getAttrKeys() {
    return attrKeys;
  }
  
  public static void putAttr(final Panelist record) {    
    // Keyed by the panelist id and recorded in attrKeys.
    final String key = record.getId() + "";    
    attrCache.putInCache(key, record);
    attrKeys.put(key, new Boolean(true));
  }
  
  public static void refreshAttrById(final long panelistId) {
    final String key = panelistId + "";
    // The result is ignored; on a miss the call still drops the key from attrKeys, after which the
    // entry is flushed and the key recorded again.
    getAttr(panelistId);
    attrCache.flushEntry(key);
    attrKeys.put(key, new Boolean(true));
  }
  
  public static void refreshAttr(final Panelist record) {
    final String key = record.getId() + "";
    // Flush then put replaces the stored panelist; the key is recorded again.
    attrCache.flushEntry(key);
    attrCache.putInCache(key, record);
    attrKeys.put(key, new Boolean(true));
  }
  
  public static void removeAttr(final long panelistId) {
    final String key = panelistId + "";  
    // Flushes the entry, then removeAttrByKey deletes it from the underlying cache and from
    // attrKeys.
    attrCache.flushEntry(key);
    removeAttrByKey(key);
    if (logger.isDebugEnabled()) {
      logger.debug(StringDecoder.getString(81351) + panelistId + StringDecoder.getString(81392));
    }
  }
  
  private static void removeAttrByKey(final String key) {
    // Deletes the entry outright, like removeListByKey does for lists.
    attrCache.getCache().removeEntry(key);
    attrKeys.remove(key);
    if (logger.isDebugEnabled()) {
      logger.debug(StringDecoder.getString(81266) + key + StringDecoder.getString(81312));
    }
  }
  
  //
  // Other
  //
  
  public static void flushCache(final int id) {
    // Only ids 0 to 5 match a branch; any other id, including SPARE_CACHE_INDEX, does nothing, and
    // the counter, panelist, log and numbered caches are never flushed here.
    if (id == ITEM_CACHE_INDEX) {
      itemCache.flushAll();
    }
    if (id == ENTRY_CACHE_INDEX) {
      entryCache.flushAll();
    }
    if (id == DROPDOWN_CACHE_INDEX) {
      dropdownCache.flushAll();
    }
    if (id == REPORT_CACHE_INDEX) {
      reportCache.flushAll();
    }
    if (id == LIST_CACHE_INDEX) {
      listCache.flushAll();
    }
    if (id == OWNER_REF_CACHE_INDEX) {
      ownerRefCache.flushAll();
    }
  }

  public static void destroyAll() {
    // Destroys every administrator built by the static block; no cache can be used after this.
    itemCache.destroy();
    entryCache.destroy();
    dropdownCache.destroy();
    reportCache.destroy();
    listCache.destroy();
    counterCache.destroy();
    ownerRefCache.destroy();
    attrCache.destroy();
    logCache.destroy();
    // Starts at 1 because slot 0 of sizedCaches holds null.
    for (int i = 1; i < 16; i++) {
       ((GeneralCacheAdministrator) sizedCaches.get(i)).destroy();
    }
  }

  /**
   * Declared before the static block, so static initialization order sets it first.
   */
  private final static Logger logger = Logger.getLogger(StringDecoder.getString(80837));      

  static {
    // When this flag is set, each cache gets two extra properties and all caches are created
    // eagerly at the end.
    final boolean bGlobalSystemPersistence = SystemGlobals.hasEnterpriseFeatures();
    // The value from getSessionTimeout scales only the survey cache's capacity.
    final int nbrOfInstances = SystemGlobals.getSessionTimeout();
    // With the 1,048,576-byte budget this is nbrOfInstances * 8192 / 1024 = nbrOfInstances * 8, so
    // 30 gives 240; the product overflows int above 262,143.
    final int itemCacheSize = nbrOfInstances * (memoryBudget / 128) / 1024;
    // Derived capacities with the default budget: folders 204, dropdowns 256, reports 61, lists
    // 51,200, portals 512, panelists 2,048, logs 512.
    final int entryCacheSize = memoryBudget / 5 / 1024;
    final int dropdownCacheSize = memoryBudget / 4 / 1024;
    final int reportCacheSize = 3 * memoryBudget / 50 / 1024;
    // 1000 * memoryBudget is 1,048,576,000 here; a budget above about 2,147,483 bytes would
    // overflow int before the divisions.
    final int listCacheSize = 1000 * memoryBudget / 20 / 1024;
    final int ownerRefCacheSize = memoryBudget / 2048;
    final int attrCacheSize = 100 * memoryBudget / 50 / 1024;
    final int logCacheSize = memoryBudget / 2048;
    
    // Reused in the loop that builds the numbered caches.
    GeneralCacheAdministrator cacheAdmin;    
    
    final Properties itemProps = new Properties();
    final Properties entryProps = new Properties();
    final Properties dropdownProps = new Properties();
    final Properties reportProps = new Properties();
    final Properties listProps = new Properties();
    final Properties ownerRefProps = new Properties();
    final Properties attrProps = new Properties();
    final Properties logProps = new Properties();
    
    if (bGlobalSystemPersistence) {
      // The first property pair is the same for every cache; the second value differs per cache.
      itemProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
      itemProps.put(StringDecoder.getString(2318), StringDecoder.getString(80938));
    }
    
    // Each sized cache gets the same first property and its computed capacity as text under the
    // second.
    itemProps.put(StringDecoder.getString(80956), StringDecoder.getString(80972));
    itemProps.put(StringDecoder.getString(81021), itemCacheSize + "");
    itemCache = new GeneralCacheAdministrator(itemProps);
        
    if (bGlobalSystemPersistence) {
      entryProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
      entryProps.put(StringDecoder.getString(2318), StringDecoder.getString(81036));
    }
    
    entryProps.put(StringDecoder.getString(80956), StringDecoder.getString(80972));
    entryProps.put(StringDecoder.getString(81021), entryCacheSize + "");
    entryCache = new GeneralCacheAdministrator(entryProps);

    if (bGlobalSystemPersistence) {
      dropdownProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
      dropdownProps.put(StringDecoder.getString(2318), StringDecoder.getString(81054));
    }
    
    dropdownProps.put(StringDecoder.getString(80956), StringDecoder.getString(80972));
    dropdownProps.put(StringDecoder.getString(81021), dropdownCacheSize + "");
    dropdownCache = new GeneralCacheAdministrator(dropdownProps);
    
    if (bGlobalSystemPersistence) {
      reportProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
      reportProps.put(StringDecoder.getString(2318), StringDecoder.getString(81074));
    }
    
    reportProps.put(StringDecoder.getString(80956), StringDecoder.getString(80972));
    reportProps.put(StringDecoder.getString(81021), reportCacheSize + "");
    reportCache = new GeneralCacheAdministrator(reportProps);
        
    if (bGlobalSystemPersistence) {
      listProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
      listProps.put(StringDecoder.getString(2318), StringDecoder.getString(81092));
    }
    
    listProps.put(StringDecoder.getString(80956), StringDecoder.getString(80972));
    listProps.put(StringDecoder.getString(81021), listCacheSize + "");
    listCache = new GeneralCacheAdministrator(listProps);
    
    if (bGlobalSystemPersistence) {
      ownerRefProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
      ownerRefProps.put(StringDecoder.getString(2318), StringDecoder.getString(81114));
    }
    
    ownerRefProps.put(StringDecoder.getString(80956), StringDecoder.getString(80972));
    ownerRefProps.put(StringDecoder.getString(81021), ownerRefCacheSize + "");
    ownerRefCache = new GeneralCacheAdministrator(ownerRefProps);
    
    if (bGlobalSystemPersistence) {
      attrProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
      attrProps.put(StringDecoder.getString(2318), StringDecoder.getString(81138));
    }
    
    attrProps.put(StringDecoder.getString(80956), StringDecoder.getString(80972));
    attrProps.put(StringDecoder.getString(81021), attrCacheSize + "");
    attrCache = new GeneralCacheAdministrator(attrProps);
    
    if (bGlobalSystemPersistence) {
      logProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
      logProps.put(StringDecoder.getString(2318), StringDecoder.getString(81158));
    }
    
    logProps.put(StringDecoder.getString(80956), StringDecoder.getString(80972));
    logProps.put(StringDecoder.getString(81021), logCacheSize + "");
    logCache = new GeneralCacheAdministrator(logProps);

    // The counter cache gets a different value for the shared property and no capacity entry,
    // unlike the caches above.
    final Properties counterProps = new Properties();
    if (bGlobalSystemPersistence) {  
      counterProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
      counterProps.put(StringDecoder.getString(2318), StringDecoder.getString(81175));
    }
    
    counterProps.put(StringDecoder.getString(80956), StringDecoder.getString(81195));
    counterCache = new GeneralCacheAdministrator(counterProps);
    
    // Tracking maps start empty; only put and refresh methods add keys.
    listKeys = new HashMap();
    itemKeys = new HashMap();
    attrKeys = new HashMap();
    
    // Slot 0 is filled with null so list positions equal the numbers accepted by the sized-value
    // methods.
    sizedCaches = new ArrayList(16);
    // No cache at index 0.
    sizedCaches.add(null);
    for (int i = 1; i < 16; i++) {
      final Properties sizedCacheProps = new Properties();
      if (bGlobalSystemPersistence) {
        sizedCacheProps.put(StringDecoder.getString(80867), StringDecoder.getString(80889));
        // Appending i gives each numbered cache its own value for this property.
        sizedCacheProps.put(StringDecoder.getString(2318), StringDecoder.getString(81250) + i);
      }
      
      sizedCacheProps.put(StringDecoder.getString(80956), StringDecoder.getString(81195));
      // Each numbered cache gets the shared property and no capacity entry.
      cacheAdmin = new GeneralCacheAdministrator(sizedCacheProps);
      sizedCaches.add(cacheAdmin);
    }
    
    // getCache() forces each administrator to build its underlying cache now, not on first use;
    // this runs only when the flag is set.
    if (bGlobalSystemPersistence) {
      // Create the underlying caches eagerly.
      itemCache.getCache();
      entryCache.getCache();
      dropdownCache.getCache();
      reportCache.getCache();
      listCache.getCache();
      ownerRefCache.getCache();
      attrCache.getCache();
      logCache.getCache();
      counterCache.getCache();
      for (int i = 1; i < 16; i++) {
        ((GeneralCacheAdministrator) sizedCaches.get(i)).getCache();
      }
    }
  }
}
