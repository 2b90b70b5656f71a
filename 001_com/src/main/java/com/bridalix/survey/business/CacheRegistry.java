/*
 * Keeps survey entities, list items, dropdowns, records, respondent lists, dropdown entries,
 * answers, panels, counters and fifteen numbered string caches in process-wide static OSCache
 * administrators. Every typed getter reads with a six-hour refresh period. It turns a
 * NeedsRefreshException into null (or -1 or false) after calling cancelUpdate, which OSCache
 * requires after a miss so the key's pending update is released. Put, refresh, replace and remove
 * methods write or flush under the decimal string of an id. The entity and list caches also keep
 * side maps of their keys, so callers and the bulk list evictions can walk stored entries. All
 * administrators are built once in the static initializer, and their capacities are derived from
 * baseCacheSize.
 */
package com.bridalix.survey.business;

import app.menu.Menu;
import app.notify.Panel;
import app.notify.SurveyInfo;
import app.report.SurveyDocument;
import strings.StringTable;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.opensymphony.oscache.base.Cache;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class CacheRegistry {
	/**
	 * flushCache acts only on indexes 0 to 5; UNUSED_CACHE_INDEX (11) matches none of its
	 * branches.
	 */
	public static final int ENTITY_CACHE_INDEX = 0;
	public static final int ITEM_CACHE_INDEX = 1;
	public static final int DROPDOWN_CACHE_INDEX = 2;
	public static final int RECORD_CACHE_INDEX = 3;
	public static final int LIST_CACHE_INDEX = 4;
	public static final int DROPDOWN_ENTRY_CACHE_INDEX = 5;
	public static final int UNUSED_CACHE_INDEX = 11;
	
	/**
	 * Every sized capacity below is derived from this value; with 1048576 the item cache gets
	 * 1048576 / 5 / 1024 = 204.
	 */
	private static int baseCacheSize = 1048576; // 1M default

	private static GeneralCacheAdministrator entityCache;
	private static GeneralCacheAdministrator itemCache;
	private static GeneralCacheAdministrator dropdownCache;
	private static GeneralCacheAdministrator recordCache;
	private static GeneralCacheAdministrator listCache;
	private static GeneralCacheAdministrator dropdownEntryCache;
	private static GeneralCacheAdministrator answerCache;
	private static GeneralCacheAdministrator loggerCache;
	private static GeneralCacheAdministrator counterCache;

	/**
	 * Index n holds string cache n. Slot 0 is null and slots 1 to 15 hold administrators, so
	 * callers must pass 1 to 15: 0 fails on getCache of null and 16 or more is out of bounds.
	 */
	private static ArrayList stringCaches;
	/**
	 * Milliseconds. Every getter passes 6 * ONE_HOUR = 21600000 as the refresh period, so entries
	 * older than six hours read as misses.
	 */
	private static final int ONE_HOUR = 3600000;
	private static final int ONE_MINUTE = 60000;

	/**
	 * Maps each list key stored by putList or refreshList to TRUE. Keys are dropped on a stale
	 * read or on eviction, and getListKeys hands out this live map rather than a copy.
	 */
	private static HashMap listKeys;
	/**
	 * Entity keys stored by putEntity, refreshEntity or replaceEntity, dropped on a stale read or
	 * removeEntity; shared live through getEntityKeys.
	 */
	private static HashMap entityKeys;

	/**
	 * Id 42 becomes key "42". On a miss or an entry older than six hours, the key leaves
	 * entityKeys and cancelUpdate releases the update the cache reserved for this caller before
	 * null is returned.
	 */
	public static Survey2 getEntity( long id ) {
		String key = id + "";
		try {
			return (Survey2)entityCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			logger.debug(StringTable.get(161482) + id + StringTable.get(161494));
			entityKeys.remove(key);
			entityCache.cancelUpdate( key );
			return null;
		}
	}

	/**
	 * Same lookup as getEntity, but the caller supplies the key string as it is stored, for
	 * example one taken from getEntityKeys.
	 */
	public static Survey2 getEntityByKey( String key ) {
		try {
			return (Survey2)entityCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			logger.debug(StringTable.get(161482) + key + StringTable.get(161494));
			entityKeys.remove(key);
			entityCache.cancelUpdate( key );
			return null;
		}
	}

	public static HashMap getEntityKeys() {
		return entityKeys;
	}

	/**
	 * The key is entity.getId() in decimal, the same form getEntity builds from its id argument.
	 */
	public static void putEntity( Survey2 entity ) {
		String key = entity.getId() + "";
		entityCache.putInCache( key, entity );
		entityKeys.put(key, Boolean.TRUE);
	}

	/**
	 * Reads the current object, which is null on a miss or a stale entry. It then flushes the key
	 * and stores that object again, so the entry's age restarts from now.
	 */
	public static void refreshEntity(long entityId) {
		String key = entityId + "";
		Survey2 entity = getEntityByKey(key);
		entityCache.flushEntry(key);
		entityCache.putInCache(key, entity);
		entityKeys.put(key, Boolean.TRUE);
	}
	
	/**
	 * Flushing before the put makes the new object replace any entry under the same id. The key is
	 * marked in entityKeys whether or not it was there before.
	 */
	public static void replaceEntity(Survey2 entity) {
		String key = entity.getId() + "";
		entityCache.flushEntry(key);
		entityCache.putInCache(key, entity);
		entityKeys.put(key, Boolean.TRUE);
	}
	
	public static void removeEntity( long entityId ) {
		String key = entityId + "";
		entityCache.flushEntry( entityId + "" );
		entityKeys.remove(key);
	}

	/**
	 * Lookup uses the given number as the key; a miss or a stale entry releases the update and
	 * returns null.
	 */
	public static ListItemStore getItem( long itemId ) {
		String key = itemId + "";
		try {
			return (ListItemStore)itemCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			itemCache.cancelUpdate( key );
			return null;
		}
	}

	/**
	 * The key is item.getVersion(), so getItem and removeItem reach this entry only when given
	 * that version number.
	 */
	public static void putItem( ListItemStore item ) {
		String key = item.getVersion() + "";
		itemCache.putInCache( key, item );
	}

	public static void refreshItem(ListItemStore item) {
		String key = item.getVersion() + "";
		itemCache.flushEntry(key);
		itemCache.putInCache(key,item);
	}

	public static void removeItem( long itemId ) {
		itemCache.flushEntry( itemId + "" );
	}

	/**
	 * flushAll with the current SystemClock time marks every entry stored up to now as needing
	 * refresh, so later getItem calls miss.
	 */
	public static void flushItems() {
		itemCache.flushAll(new Date(SystemClock.getCurrentTime()));
	}

	public static Dropdown getDropdown( long dropdownId ) {
		String key = dropdownId + "";
		try {
			return (Dropdown)dropdownCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			dropdownCache.cancelUpdate( key );
			return null;
		}
	}

	public static void putDropdown( Dropdown dropdown ) {
		String key = dropdown.getDropdownId() + "";
		dropdownCache.putInCache( key, dropdown );
	}

	public static void refreshDropdown(Dropdown dropdown) {
		String key = dropdown.getDropdownId() + "";
		dropdownCache.flushEntry(key);
		dropdownCache.putInCache(key,dropdown);
	}

	public static void removeDropdown( long dropdownId ) {
		dropdownCache.flushEntry( dropdownId + "" );
	}

	public static void flushDropdowns() {
		dropdownCache.flushAll(new Date(SystemClock.getCurrentTime()));
	}

	/**
	 * A miss or an entry older than six hours yields null after cancelUpdate.
	 */
	public static SurveyDocument getRecord( long recordId ) {
		String key = recordId + "";
		try {
			return (SurveyDocument)recordCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			recordCache.cancelUpdate( key );
			return null;
		}
	}

	/**
	 * Records are keyed by getSurveyId(), the number getRecord and removeRecord expect.
	 */
	public static void putRecord( SurveyDocument record ) {
		String key = record.getSurveyId() + "";
		recordCache.putInCache( key, record );
	}

	/**
	 * Re-stores whatever getRecord returned, null included, after flushing, which restarts the
	 * entry's age.
	 */
	public static void refreshRecord(long recordId) {
		String key = recordId + "";
		SurveyDocument record = getRecord(recordId);
		recordCache.flushEntry(key);
		recordCache.putInCache(key,record);
	}

	public static void replaceRecord(SurveyDocument record) {
		String key = record.getSurveyId() + "";
		recordCache.flushEntry(key);
		recordCache.putInCache(key,record);
	}

	public static void removeRecord( long recordId ) {
		recordCache.flushEntry( recordId + "" );
	}
	
	/**
	 * Besides returning null on a miss, drops the key from listKeys so the side map stops listing
	 * lists that are gone or stale.
	 */
	public static Respondent getList(long listId) {
		String key = listId + "";
		try {
			return (Respondent)listCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			listCache.cancelUpdate(key);
			listKeys.remove(key);
			if (logger.isDebugEnabled()) {
				logger.debug(StringTable.get(161336) + listId + StringTable.get(161363));
			}
			return null;
		}
	}

	public static Respondent getListByKey(String listKey) {
		try {
			return (Respondent)listCache.getFromCache(listKey, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			listCache.cancelUpdate(listKey);
			listKeys.remove(listKey);
			if (logger.isDebugEnabled()) {
				logger.debug(StringTable.get(161336) + listKey + StringTable.get(161363));
			}
			return null;
		}
	}

	public static HashMap getListKeys() {
		return listKeys;
	}

	/**
	 * Keyed by getRespondentId(); the key is recorded in listKeys so clearLists and
	 * removeListsByOwner can find it later.
	 */
	public static void putList(Respondent list) {
		String key = list.getRespondentId() + "";
		listCache.putInCache(key, list);
		listKeys.put(key, new Boolean(true));
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.get(161274) + key + StringTable.get(161316));
		}
	}
	
	public static void refreshList(Respondent list) {
		String key = list.getRespondentId() + "";
		listCache.flushEntry(key);
		listCache.putInCache(key,list);
		listKeys.put(key, new Boolean(true));
	}

	/**
	 * flushEntry marks the entry stale, and evictList then deletes it from the base cache and from
	 * listKeys.
	 */
	public static void removeList(long listId) {
		String key = listId + "";
		listCache.flushEntry(key);
		evictList(key);
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.get(161229) + listId + StringTable.get(79028));
		}
	}

	/**
	 * removeEntry on the underlying Cache deletes the entry outright instead of only marking it
	 * stale.
	 */
	private static void evictList(String listKey) {
		listCache.getCache().removeEntry(listKey);
		listKeys.remove(listKey);
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.get(161229) + listKey + StringTable.get(78948));
		}
	}
	
	/**
	 * Keys are copied into an array first because evictList removes them from listKeys. Removing
	 * from a HashMap while iterating its keySet would throw ConcurrentModificationException.
	 */
	public static void clearLists() {
		Iterator it = listKeys.keySet().iterator();
		String[] keys = new String[listKeys.size()];
		int i = 0;
		while ( it.hasNext() ) {
			keys[i] = (String)it.next();
			i++;
		}
		// total number of keys to evict is i.
		for ( int n = 0; n < i; n++ ) {
			evictList(keys[n]);
		}
		listKeys.clear();
	}

	/**
	 * The local array shadows the listKeys field. Matches are collected first and evicted
	 * afterwards, so nothing is removed from listKeys while it is being scanned.
	 */
	public static void removeListsByOwner(long ownerId) {
		Set keys = listKeys.keySet();
		String[] listKeys = new String[keys.size()];
		int i = 0;
		// iterate over a copy: getListByKey drops the keys of expired lists
		Iterator it = new ArrayList(keys).iterator();
		while ( it.hasNext() ) {
			String key = (String)it.next();
			Respondent list = getListByKey(key);
			// Stale or missing lists come back null and are skipped; getListByKey has already
			// dropped their keys. For example, with list "5" of survey 9 and list "7" of survey 3,
			// ownerId 9 evicts only "5".
			if ( list != null && ownerId == list.getSurveyId() ) {
				listKeys[i] = key;
				i++;
			}
		}
		for ( int n = 0; n < i; n++ ) {
			evictList(listKeys[n]);
		}
	}

	/**
	 * The cached value is discarded; only whether a fresh entry exists matters. A miss must still
	 * call cancelUpdate.
	 */
	public static boolean hasList(long listId) {
		try {
			listCache.getFromCache("" + listId, 6 * ONE_HOUR);
			return true;
		} catch ( NeedsRefreshException e ) {
			listCache.cancelUpdate("" + listId);
			return false;
		}	
	}

	/**
	 * Works on the base Cache of the chosen administrator; a miss or an entry older than six hours
	 * gives null after cancelUpdate.
	 */
	public static String getString(int stringCache, long id) {
		String key = id + "";
		Cache baseCache = ((GeneralCacheAdministrator)stringCaches.get(stringCache)).getCache();
		try {
			return (String)baseCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			baseCache.cancelUpdate(key);
			return null;
		}
	}

	/**
	 * The getString call has already released the update on a miss, so the put below starts clean.
	 * If the same value is already cached, nothing is written.
	 */
	public static void putString( int stringCache, long id, String value ) {
		String test = getString(stringCache, id);
		if ( test != null && test.equals(value) ) {
			// string already in cache
			return;
		} 
		// string not in cache
		Cache baseCache = ((GeneralCacheAdministrator)stringCaches.get(stringCache)).getCache();
		String key = id + "";
		baseCache.putInCache(key, value);
		// When a different value was cached before, the key is flushed right after the put, so the
		// next getString for this id misses.
		if ( test != null ) {
			baseCache.flushEntry( key );
		} 
	}
	
	/**
	 * Returns the size the base Cache reports for the chosen string cache number.
	 */
	public static int getStringCacheSize( int stringCache ) {
		return ((GeneralCacheAdministrator)stringCaches.get(stringCache)).getCache().getSize();
	}

	public static void removeString(int stringCache, long id) {
		String key = id + "";
		((GeneralCacheAdministrator)stringCaches.get(stringCache)).getCache().flushEntry(key);
	}

	/**
	 * A miss or a stale entry returns -1 after cancelUpdate, so -1 cannot be told apart from a
	 * stored -1.
	 */
	public static long getCounter(String counter) { // counter key
		try {
			return ((Long)counterCache.getFromCache(counter, 6 * ONE_HOUR)).longValue();
		} catch ( NeedsRefreshException e ) {
			counterCache.cancelUpdate(counter);
			return -1;
		}
	}

	/**
	 * Stores only when getCounter gives 0 or less. With 5 already cached, putCounter(key, 8)
	 * leaves 5 in place; on a miss (-1) the new value is stored.
	 */
	public static void putCounter( String counter, long counterValue ) { // counter key
		long current = getCounter(counter);
		if ( current > 0 ) {
			return;
		}
		counterCache.putInCache( counter, new Long(counterValue) );
	}

	public static void removeCounter( String counter ) {
		// Null or empty counter keys are ignored rather than flushed.
		if ( counter != null && !counter.equals("") ) counterCache.flushEntry(counter);
	}

	/**
	 * Keyed by menu id; null on a miss or an entry older than six hours.
	 */
	public static Menu getDropdownEntry(long menuId) {
		String key = menuId + "";
		try {
			return (Menu)dropdownEntryCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			dropdownEntryCache.cancelUpdate(key);
			return null;
		}
	}

	/**
	 * Keyed by getResourceId(), the number getDropdownEntry and removeDropdownEntry expect.
	 */
	public static void putDropdownEntry(Menu menu) {
		String key = menu.getResourceId() + "";
		dropdownEntryCache.putInCache(key, menu );
	}

	/**
	 * Re-stores the object it just read, null on a miss, after flushing, which restarts the
	 * entry's age.
	 */
	public static void refreshDropdownEntry(long menuId) {
		String key = menuId + "";
		Menu menu = getDropdownEntry(menuId);
		dropdownEntryCache.flushEntry(key);
		dropdownEntryCache.putInCache(key, menu );
	}

	public static void replaceDropdownEntry(Menu menu) {
		String key = menu.getResourceId() + "";
		dropdownEntryCache.flushEntry(key);
		dropdownEntryCache.putInCache(key,menu);
	}
	
	public static void removeDropdownEntry(long menuId) {
		dropdownEntryCache.flushEntry(menuId + "");
	}

	public static Panel getLoggerEntry( long id ) {
		String key = id + "";
		try {
			return (Panel)loggerCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			loggerCache.cancelUpdate(key);
			return null;
		}
	}

	/**
	 * The caller supplies the key, which replaceLoggerEntry instead takes from panel.getId().
	 */
	public static void putLoggerEntry( Panel panel, long panelId ) {
		String key = panelId + "";
		loggerCache.putInCache(key, panel);
	}

	/**
	 * Same flush as removeLoggerEntry: the entry stays in the cache but reads as stale.
	 */
	public static void evictLoggerEntry( long panelId ) {
		String key = panelId + "";
		loggerCache.flushEntry(key);
	}

	public static void replaceLoggerEntry(Panel panel) {
		String key = panel.getId() + "";
		loggerCache.flushEntry(key);
		loggerCache.putInCache(key,panel);
	}

	public static void removeLoggerEntry( long panelId ) {
		loggerCache.flushEntry(panelId + "");
	}

	/**
	 * Keyed by id; null on a miss or an entry older than six hours.
	 */
	public static SurveyInfo getAnswer(long id) {
		String key = id + "";
		try {
			return (SurveyInfo)answerCache.getFromCache(key, 6 * ONE_HOUR);
		} catch ( NeedsRefreshException e ) {
			answerCache.cancelUpdate(key);
			return null;
		}
	}

	/**
	 * Keyed by getOwnerId(), so getAnswer and removeAnswer must be given the owner id.
	 */
	public static void putAnswer(SurveyInfo answer) {
		String key = answer.getOwnerId() + "";
		answerCache.putInCache(key, answer);
	}

	/**
	 * Reads the entry, releasing the update on a miss, then flushes it, so the next getAnswer for
	 * this id returns null.
	 */
	public static void refreshAnswer(long id) {
		String key = id + "";
		SurveyInfo answer = getAnswer(id);
		answerCache.flushEntry(key);
	}
	
	public static void replaceAnswer(SurveyInfo answer) {
		String key = answer.getOwnerId() + "";
		answerCache.flushEntry(key);
		answerCache.putInCache(key,answer);
	}
	
	/**
	 * Flush followed by evictAnswer, which deletes the entry from the base cache.
	 */
	public static void removeAnswer(long id) {
		String key = id + "";
		answerCache.flushEntry(key);
		evictAnswer(key);
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.get(78987) + id + StringTable.get(79028));
		}
	}

	private static void evictAnswer(String answerKey) {
		answerCache.getCache().removeEntry(answerKey);
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.get(78900) + answerKey + StringTable.get(78948));
		}
	}
	
	/**
	 * Each index is checked on its own, and a value outside 0 to 5 flushes nothing. The answer,
	 * logger, counter and string caches cannot be flushed through this method.
	 */
	public static void flushCache( int cacheNum ) {
		if ( cacheNum == ENTITY_CACHE_INDEX ) {
			entityCache.flushAll();
		}
		if ( cacheNum == ITEM_CACHE_INDEX ) {
			itemCache.flushAll();
		}
		if ( cacheNum == DROPDOWN_CACHE_INDEX ) {
			dropdownCache.flushAll();
		}
		if ( cacheNum == RECORD_CACHE_INDEX ) {
			recordCache.flushAll();
		}
		if ( cacheNum == LIST_CACHE_INDEX ) {
			listCache.flushAll();
		}
		if ( cacheNum == DROPDOWN_ENTRY_CACHE_INDEX ) {
			dropdownEntryCache.flushAll();
		}
	}

	/**
	 * Destroys all nine named administrators, then string caches 1 to 15; slot 0 is skipped
	 * because it holds null.
	 */
	public static void destroyCaches() {
		entityCache.destroy();
		itemCache.destroy();
		dropdownCache.destroy();
		recordCache.destroy();
		listCache.destroy();
		counterCache.destroy();
		dropdownEntryCache.destroy();
		answerCache.destroy();
		loggerCache.destroy();
		for ( int n = 1; n < 16; n++ ) {
			GeneralCacheAdministrator cache = (GeneralCacheAdministrator)stringCaches.get(n);
			cache.destroy();
		}	
	}
	  
	/**
	 * Static initializers run in textual order, so this field is set before the static block below
	 * runs.
	 */
	private static final Logger logger = Logger.getLogger(StringTable.get(78471));
	static {
		
		// When true, each cache gets two extra properties and every cache is touched eagerly at
		// the end.
		boolean fileSupport = SystemGlobals.hasEnterpriseFeatures();
		
		// The session timeout scales only the entity capacity: 30 gives 30 * 1048576 / 128 / 1024
		// = 240. The product is an int, so a value above 2047 overflows.
		int scaleFactor = SystemGlobals.getSessionTimeout();

		int entitySize = scaleFactor * baseCacheSize / 128 / 1024;
		// With the default base: items 204, dropdowns 256, records 3145728 / 50 / 1024 = 61, lists
		// 1048576000 / 20 / 1024 = 51200, dropdown entries 512, answers 2048 and panels 512.
		int itemSize = baseCacheSize / 5 / 1024;
		int dropdownSize = baseCacheSize / 4 / 1024;
		int recordSize = 3 * baseCacheSize / 50 / 1024;
		int listSize = 1000 * baseCacheSize / 20 / 1024;
		int dropdownEntrySize = baseCacheSize / 2 / 1024;
		int answerSize = 100 * baseCacheSize / 50 / 1024;
		int loggerSize = baseCacheSize / 2 / 1024;
		Properties entityProps = new Properties();
		Properties itemProps = new Properties();
		Properties dropdownProps = new Properties();
		Properties recordProps = new Properties();
		Properties listProps = new Properties();
		Properties dropdownEntryProps = new Properties();
		Properties answerProps = new Properties();
		Properties loggerProps = new Properties();
		if (fileSupport) {
			entityProps.put( StringTable.get(78501),    StringTable.get(78523));
			entityProps.put(StringTable.get(1176), StringTable.get(78572));
		}
		// Each sized cache gets the same fixed property pair plus a capacity property set to its
		// computed size.
		entityProps.put( StringTable.get(78590), StringTable.get(78606));
		entityProps.put( StringTable.get(78655), "" + entitySize);
		entityCache = new GeneralCacheAdministrator(entityProps);
		if (fileSupport) {
			itemProps.put(StringTable.get(78501), StringTable.get(78523));
			itemProps.put(StringTable.get(1176), StringTable.get(78670));
		}
		itemProps.put(StringTable.get(78590), StringTable.get(78606));
		itemProps.put(StringTable.get(78655), "" + itemSize);
		itemCache = new GeneralCacheAdministrator(itemProps);
		if (fileSupport) {
			dropdownProps.put(StringTable.get(78501), StringTable.get(78523));
			dropdownProps.put(StringTable.get(1176), StringTable.get(78688));
		}
		dropdownProps.put(StringTable.get(78590), StringTable.get(78606));
		dropdownProps.put(StringTable.get(78655), "" + dropdownSize);
		dropdownCache = new GeneralCacheAdministrator(dropdownProps);
		if (fileSupport) {
			recordProps.put(StringTable.get(78501), StringTable.get(78523));
			recordProps.put(StringTable.get(1176), StringTable.get(78708));
		}
		recordProps.put(StringTable.get(78590), StringTable.get(78606));
		recordProps.put(StringTable.get(78655), "" + recordSize);
		recordCache = new GeneralCacheAdministrator(recordProps);
		if (fileSupport) {
			listProps.put(StringTable.get(78501), StringTable.get(78523));
			listProps.put(StringTable.get(1176), StringTable.get(78726));
		}
		listProps.put(StringTable.get(78590), StringTable.get(78606));
		listProps.put(StringTable.get(78655), "" + listSize);
		listCache = new GeneralCacheAdministrator(listProps);
		
		if (fileSupport) {
			dropdownEntryProps.put(StringTable.get(78501), StringTable.get(78523));
			dropdownEntryProps.put(StringTable.get(1176), StringTable.get(78748));
		}
		dropdownEntryProps.put(StringTable.get(78590), StringTable.get(78606));
		dropdownEntryProps.put(StringTable.get(78655), "" + dropdownEntrySize);
		dropdownEntryCache = new GeneralCacheAdministrator(dropdownEntryProps);
		if (fileSupport) {
			answerProps.put(StringTable.get(78501), StringTable.get(78523));
			answerProps.put(StringTable.get(1176), StringTable.get(78772));
		}
		answerProps.put(StringTable.get(78590), StringTable.get(78606));
		answerProps.put(StringTable.get(78655), "" + answerSize);
		answerCache = new GeneralCacheAdministrator(answerProps);
		if (fileSupport) {
			loggerProps.put(StringTable.get(78501), StringTable.get(78523));
			loggerProps.put(StringTable.get(1176), StringTable.get(78792));
		}
		loggerProps.put(StringTable.get(78590), StringTable.get(78606));
		loggerProps.put(StringTable.get(78655), "" + loggerSize);
		loggerCache = new GeneralCacheAdministrator(loggerProps);
		Properties counterProps = new Properties();
		if (fileSupport) {
			counterProps.put(StringTable.get(78501), StringTable.get(78523));
			counterProps.put(StringTable.get(1176), StringTable.get(78809));
		}
		// The counter cache gets a different value for that property and no capacity entry.
		counterProps.put(StringTable.get(78590), StringTable.get(78829));
		counterCache = new GeneralCacheAdministrator(counterProps);
		listKeys = new HashMap();
		entityKeys = new HashMap();
		
		stringCaches = new ArrayList(16);
		// The null in slot 0 pads the list, so string cache number n sits at index n.
		stringCaches.add(null);
		for ( int n = 1; n < 16; n++ ) {
			Properties stringProps = new Properties();
			if (fileSupport) {
				stringProps.put(StringTable.get(78501), StringTable.get(78523));
				stringProps.put(StringTable.get(1176), StringTable.get(78884) + n);
			}
			stringProps.put(StringTable.get(78590), StringTable.get(78829));
			GeneralCacheAdministrator manager = new GeneralCacheAdministrator(stringProps);
			stringCaches.add(manager);
		}
		
		if (fileSupport) {
			// touch every cache so each one gets created up front
			Cache dummy;
			
			// The results are discarded; each call only forces the cache to be built now.
			dummy = entityCache.getCache();
			dummy = itemCache.getCache();
			dummy = dropdownCache.getCache();
			dummy = recordCache.getCache();
			dummy = listCache.getCache();
			dummy = dropdownEntryCache.getCache();
			dummy = answerCache.getCache();
			dummy = loggerCache.getCache();
			dummy = counterCache.getCache();
			for ( int n = 1; n < 16; n++ ) {
				dummy = ((GeneralCacheAdministrator)stringCaches.get(n)).getCache();
			}	
		}
	}
}
