package cache;

import errors.SurveyException;

import app.survey.store.ContextGuideItemStore;

import strings.StringTable;

import com.bridalix.survey.business.ClusterEvent;
import com.bridalix.survey.business.ClusterListener;
import com.bridalix.survey.business.ClusterManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.contextguide.GuideItem;
import com.bridalix.survey.business.contextguide.GuideNode;
import com.bridalix.survey.business.contextguide.History;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.AdminEvent;
import com.bridalix.survey.event.events.LicensesSavedEvent;
import com.bridalix.survey.event.events.NewQuestionEvent;
import com.bridalix.survey.event.events.NewReportEvent;
import com.bridalix.survey.event.events.NewSurveyEvent;
import com.bridalix.survey.event.events.NewSurveyFolderEvent;
import com.bridalix.survey.event.events.NewTranslatedSurveyEvent;
import com.bridalix.survey.event.events.NewUserEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.event.events.PreSurveyFolderDeleteEvent;
import com.bridalix.survey.event.events.QuestionDeletedEvent;
import com.bridalix.survey.event.events.ReportDeletedEvent;
import com.bridalix.survey.event.events.SurveyInvitationEvent;
import com.bridalix.survey.event.events.SurveyLookupEvent;
import com.bridalix.survey.event.events.SystemInfoSavedEvent;
import com.bridalix.survey.event.events.TranslatedSurveyDeletedEvent;
import com.bridalix.survey.event.events.UserDeletedEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A collection of static methods for handling guide items.
 */
public class CharacterField implements IEventListener
{
	// Get logger
	protected static Logger logger = Logger.getLogger(StringTable.get(475292));
	
	/**
	 * Id used for the user and global caches. Each has a single instance, whatever id the caller
	 * asks for.
	 */
	public static final long ZERO_ID = 0;
	/**
	 * Length limit passed to getFirstPartOfString when a survey, report or folder title is put
	 * into a guide item value.
	 */
	public static final int DEFAULT_LIMIT = 10;

	// Cache maps :  cacheName -> (id -> cache)
	private static HashMap cacheMap = new HashMap();
	
	/**
	 * Stays null when clustering is off at class load. Later calls to putCached and removeCached
	 * still check the flag on every call.
	 */
	private static ClusterEventListener clusterListener;
	
	/**
	 * Runs once when the class loads. The four inner maps must exist before any getCache call,
	 * because getCache returns null for a name with no inner map.
	 */
	static
	{
		// Inner cache maps:
		HashMap folderCaches = new HashMap();
		// These four names are the only ones createCache knows. Adding a cache type means adding
		// it both here and there.
		cacheMap.put(StringTable.get(475358), folderCaches);
		HashMap surveyCaches = new HashMap();
		cacheMap.put(StringTable.get(85185), surveyCaches);
		HashMap userCaches = new HashMap();
		cacheMap.put(StringTable.get(475365), userCaches);
		HashMap globalCaches = new HashMap();
		cacheMap.put(StringTable.get(80283), globalCaches);

		// Register with the event bus
		EventBusManager.instance().addListener(new CharacterField());
		
		// Register with the cluster manager
		if (SystemGlobals.hasEnterpriseFeatures())
		{
			// Registered only for cluster event types 16 and 17, the only two cases onEvent
			// handles.
			clusterListener = new ClusterEventListener();
			ClusterManager.getInstance().registerListener(clusterListener, 16);
			ClusterManager.getInstance().registerListener(clusterListener, 17);
		}
	}
	
	/**
	 * Produce the cache with id 0 for the given name.
	 */
	public static GuideNode getCache(String cacheName)
	{
		// Same as asking for ZERO_ID. This is how the user and global caches are fetched.
		return getCache(cacheName, 0);
	}
	
	/**
	 * Produce the cache with the given id for the given name.
	 */
	public static synchronized GuideNode getCache(String cacheName, long id)
	{
		// Get the correct map associated with the cache
		HashMap map = (HashMap)cacheMap.get(cacheName);
		// Inner maps are keyed by the id as a decimal string, so id 42 is stored under "42". Every
		// put and remove in this class must build the key the same way. The class lock keeps the
		// lookup and the create-and-store atomic, so one id never gets two cache objects.
		if (map == null) // May happen if getCache is called for a non-initialized name
			return null;

		// Attempt to get the cache object from the map
		GuideNode cache = (GuideNode)map.get("" + id);
		if (cache == null) // Not cached?
		{
			// Create cache
			cache = createCache(cacheName, id);
			
			// Save cache in the cache map
			map.put("" + id, cache);
		}
		
		// Can still be null if cacheName is in cacheMap but createCache has no branch for it.
		return cache;
	}
	
	/**
	 * Update the cache (add guide items) and update the file.
	 */ 
	public static synchronized void updateEntry(GuideNode cache, String cache2Name, long userId, String key, 
		String value, String intervalString)
	{
		
		// The order is: apply in memory, persist that entry, then store and broadcast. A failed
		// save is only logged. The memory change stays in place and the broadcast still goes out,
		// so memory can run ahead of the store.
		String cacheName = cache.getGuideType();
		
		long cacheId = cache.getResourceId();
		
		// Update the cache 
		cache.recordStatus(userId, cache2Name, key, value, intervalString);
		
		// Save changes to files
		try
		{
			// Get cache
			GuideItem cache2 = cache.getItem(cache2Name);
			
			// Save guide item(s)
			new ContextGuideItemStore().saveItems(cache2, cacheName, cache2Name, cacheId);
		}
		catch (SurveyException e)
		{
			String errorMessage = StringTable.get(481679) + cacheName + StringTable.get(479220) + cache2Name + StringTable.get(5449)
				+ StringTable.get(479234) + cacheId + StringTable.get(481662);
			// The store failure is swallowed here, so callers never learn that the save failed.
			Utilities.logException(null, e, errorMessage);
		}
		
		// Clustering support: Broadcast message to other machines
		putCached(cache, cacheName, cacheId);
	}

	/**
	 * Remove all guide items of the cache, delete the guide items and update the file.
	 */
	public static synchronized void removeEntry(GuideNode cache, String cache2Name, long userId)
	{
		// Name and id are taken from the cache object itself, not from a map key, so the cache
		// must already carry its own identity.
		String cacheName = cache.getGuideType();		
		long cacheId = cache.getResourceId();
		
		// If this delete fails, the reload below reads the still-stored items back in.
		try
		{
			// Delete the cache's items in the database
			new ContextGuideItemStore().deleteByItemType(cacheName, cache2Name, cacheId);
		}
		catch (SurveyException e)
		{
			String errorMessage = StringTable.get(481576) + cacheName + StringTable.get(479220) + cache2Name
				+ StringTable.get(5449) + StringTable.get(479234) + cacheId + StringTable.get(481662);
			Utilities.logException(null, e, errorMessage);
		}
		
		// Clustering support: Cache a freshly loaded copy and broadcast to other machines
		GuideNode cached = createCache(cacheName, cacheId);
		// The old in-memory cache is replaced, not cleared. The fresh copy holds only what the
		// store returns after the delete.
		putCached(cached, cacheName, cacheId);
	}

	/**
	 * Create the correct type of cache depending on the cache name.
	 */
	private static GuideNode createCache(String cacheName, long id)
	{
		// Stays null for an unrecognised name. Callers that go through getCache will then store
		// and return null.
		GuideNode cache = null;
		
		// The name is trimmed only for this comparison. The cacheMap lookup in getCache is not
		// trimmed, so a padded name never reaches this point.
		if (cacheName.trim().equals(StringTable.get(475358)))
			cache = createFolderCache(id);
		else if (cacheName.trim().equals(StringTable.get(85185)))
			cache = createSurveyCache(id);
		else if (cacheName.trim().equals(StringTable.get(475365)))
			cache = createUserCache();
		else if (cacheName.trim().equals(StringTable.get(80283)))
			cache = createGlobalCache();
		
		return cache;
	}

	/**
	 * Remove the cache with the given id and name.
	 */
	private static synchronized void deleteCache(String cacheName, long id)
	{
		// Remove the cache from file and memory
		try
		{
			// Deletes every stored item of this cache type and id, across all of its entries.
			new ContextGuideItemStore().deleteByGuideType(cacheName, id);
		}
		catch (SurveyException e)
		{
			String errorMessage = StringTable.get(481487) + cacheName + StringTable.get(82478) + id
				+ StringTable.get(479250);
			Utilities.logException(null, e, errorMessage);
		}
		// The in-memory copy is dropped and a cluster message is sent even when the store delete
		// failed.
		removeCached(cacheName, id);		
	}

	/**
	 * Create a folder cache for the given folder.
	 */
	private static GuideNode createFolderCache(long id)
	{
		// Create the cache
		GuideNode cache = new GuideNode(StringTable.get(475358), id);

		// Create the cache entries
		cache.putItem(new GuideItem(), StringTable.get(476569));
		// Entries must be added before loadChangeRecords. It loads only the entry names the cache
		// already has.
		cache.putItem(new GuideItem(), StringTable.get(476431));
		cache.putItem(new GuideItem(), StringTable.get(475538));

		// Get change records from files
		loadChangeRecords(cache);
		
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(481402) + id + StringTable.get(481384));

		// Entries whose load failed are marked failed but are still part of the returned cache.
		return cache;
	}

	/**
	 * Create a survey cache for the given survey id.
	 */
	private static GuideNode createSurveyCache(long id)
	{
		// Create the cache
		GuideNode cache = new GuideNode(StringTable.get(85185), id);

		// Create the cache entries
		cache.putItem(new GuideItem(), StringTable.get(477944));
		// A survey cache has seven entries. Event handlers write to these entries by the same
		// names.
		cache.putItem(new GuideItem(), StringTable.get(481229));
		cache.putItem(new GuideItem(), StringTable.get(481242));
		cache.putItem(new GuideItem(), StringTable.get(481263));		
		cache.putItem(new GuideItem(), StringTable.get(478289));	
		cache.putItem(new GuideItem(), StringTable.get(481285));
		cache.putItem(new GuideItem(), StringTable.get(478715));
		
		// Get change records from files
		loadChangeRecords(cache);
			
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(481299) + id + StringTable.get(481384));

		return cache;
	}
	
	/**
	 * Create a user cache
	 */
	private static GuideNode createUserCache()
	{
		// Create the cache
		GuideNode cache = new GuideNode(StringTable.get(475365), ZERO_ID);
		
		// Create the cache entries
		cache.putItem(new GuideItem(), StringTable.get(477285));
		// The user cache is always built with ZERO_ID, so every caller shares one instance.
		cache.putItem(new GuideItem(), StringTable.get(477447));
		
		// Get change records from file
		loadChangeRecords(cache);

		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(481144));
		
		return cache;
	}
	
	/**
	 * Create a global cache
	 */
	private static GuideNode createGlobalCache()
	{
		// Create the cache
		GuideNode cache = new GuideNode(StringTable.get(80283), ZERO_ID);
		
		// Create the cache entries
		cache.putItem(new GuideItem(), StringTable.get(477644));
		
		// Get change records from file
		loadChangeRecords(cache);
		
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(481060));
		
		return cache;
	}
			
	/**
	 * Load change records from the files.
	 */
	private static void loadChangeRecords(GuideNode cache)
	{
		// Prepare for cache analysis
		String cacheName = cache.getGuideType();
		// This id, with the cache name and entry name, selects the stored items for each entry.
		long cacheId = cache.getResourceId();
		// Only the entries added by the create method are loaded. Stored items for any other entry
		// name are ignored.
		ArrayList cacheEntryNames = cache.getItemKeys();
		
		// Loop through all the cache's cache entries
		for (int j = 0; j < cacheEntryNames.size(); j++)
		{
			// Get cache entry
			String cacheEntryName = (String)cacheEntryNames.get(j);
			GuideItem cacheEntry = cache.getItem(cacheEntryName);
			
			// Get the record from the database
			try
			{
				// A new store object is used for each entry. A failure on one entry does not stop
				// the loop over the others.
				History changeRecord = new ContextGuideItemStore().loadItems(cacheName, cacheEntryName, cacheId);
				// Add change records to cache's cache entries (if record exists)
				if (changeRecord != null)
				{
					// A null record means nothing is stored yet, and the entry is left as it was
					// created.
					cacheEntry.setHistory(changeRecord);
				}
			}
			catch (SurveyException e)
			{
				// The entry stays in the cache but is flagged, so one bad entry does not fail the
				// whole cache.
				cacheEntry.setActive(true); // Don't use this entry
				String errorMessage = StringTable.get(479146) + cacheName + StringTable.get(479220) + cacheEntryName
					+ StringTable.get(5449) + StringTable.get(479234) + cacheId + StringTable.get(479250);
				Utilities.logException(null, e, errorMessage);
			}			
		}
	}

	/**
	 * Remove cache from this and other machines.
	 */
	private static void removeCached(String cacheName, long cacheId)
	{
		((HashMap)cacheMap.get(cacheName)).remove(cacheId + "");
		
		// If cluster support is on, broadcast message to other machines
		if (SystemGlobals.hasEnterpriseFeatures())
		{
			// Sent only after the local remove, so this node is already up to date when others
			// react.
			ClusterManager.getInstance().broadcastNamedLongCopy(cacheName, cacheId);
		}
	}
	
	/**
	 * Mark cache as cached on this or other machines.
	 */
	private static void putCached(GuideNode cache, String cacheName, long cacheId)
	{
		((HashMap)cacheMap.get(cacheName)).put(cacheId + "", cache);
		
		// If cluster support is on, broadcast message to other machines
		if (SystemGlobals.hasEnterpriseFeatures())
		{
			// The local map is updated first, then the other nodes are told to refresh this name
			// and id.
			ClusterManager.getInstance().broadcastNamedLong(cacheName, cacheId);
		}
	}
	
	//-- Event handling methods ----------------------------------------------------
	
	/**
	 * Respond to events and update guide.
	 */
	@Override
	public void handleEvent(Event event)
	{
		// Not needed for admin activities
		if (event instanceof AdminEvent && UserManager.isSpecialUserId(((AdminEvent)event).getUserId()))
			return;
		
		else if (event instanceof NewSurveyFolderEvent)
		{
			// Reached only for events that are not AdminEvents raised by an admin. The checks are
			// else-if, so at most one handler runs per event.
			onFolderCreated(event);
		}
		else if (event instanceof PreSurveyFolderDeleteEvent)
		{
			onFolderDeleting(event);
		}
		else if (event instanceof NewSurveyEvent)
		{
			onSurveyCreated(event);
		}
		else if (event instanceof PreSurveyDeleteEvent)
		{
			onSurveyDeleting(event);
		}
		else if (event instanceof SystemInfoSavedEvent)
		{
			onSystemInfoSaved(event);
		}
		else if (event instanceof LicensesSavedEvent)
		{
			onLicensesSaved(event);
		}
		else if (event instanceof NewUserEvent)
		{
			onUserCreated(event);
		}
		else if (event instanceof UserDeletedEvent)
		{
			onUserDeleted(event);
		}
		else if (event instanceof NewQuestionEvent)
		{
			onQuestionCreated(event);
		}
		else if (event instanceof QuestionDeletedEvent)
		{
			onQuestionDeleted(event);
		}
		else if (event instanceof SurveyLookupEvent)
		{
			onSurveyLookup(event);
		}
		else if (event instanceof SurveyInvitationEvent)
		{
			onSurveyInvitation(event);
		}
		else if (event instanceof NewTranslatedSurveyEvent)
		{
			onTranslationCreated(event);
		}
		else if (event instanceof TranslatedSurveyDeletedEvent)
		{
			onTranslationDeleted(event);
		}		
		else if (event instanceof NewReportEvent)
		{
			onReportCreated(event);
		}
		else if (event instanceof ReportDeletedEvent)
		{
			onReportDeleted(event);
		}
	}

	/**
	 * Builds a value and logs it at debug level only. No cache or store is changed.
	 */
	private void onSurveyLookup(Event event)
	{
		// Get the event data
		SurveyLookupEvent surveyLookupEvent = (SurveyLookupEvent)event;
		// User id
		long userId = surveyLookupEvent.getCreatorId();
		// Distribution id
		long distributionId = surveyLookupEvent.getGroupId();
		// Survey title
		String surveyTitle = surveyLookupEvent.getSurveyTitle();
		// Make value, which consists of survey title and distribution id
		String value = StringTable.get(333370) + Utilities.getFirstPartOfString(surveyTitle, DEFAULT_LIMIT) + StringTable.get(478954) 
			+ distributionId + StringTable.get(186233);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(479056) + value + StringTable.get(478056) + userId);	
	}

	/**
	 * Like onSurveyLookup, this builds a value for logging and changes no cache.
	 */
	private void onSurveyInvitation(Event event)
	{
		// Get the event data
		SurveyInvitationEvent svyInviteEvent = (SurveyInvitationEvent)event;
		// Survey id
		long surveyId = svyInviteEvent.getSurveyId();
		// Invitation id
		long invitationId = svyInviteEvent.getInvitationId();
		// Survey title
		String surveyName = svyInviteEvent.getSurveyName();
		// Make value, which consists of survey title and invitation id
		String value = StringTable.get(333370) + Utilities.getFirstPartOfString(surveyName, DEFAULT_LIMIT) + StringTable.get(478954) 
			+ invitationId + StringTable.get(186233);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(478958) + value + StringTable.get(478056) + surveyId);
	}	
	
	/**
	 * Writes to the survey cache of the survey that owns the report. getCache creates and loads
	 * that cache if it is not in memory yet.
	 */
	private void onReportCreated(Event event)
	{
		// Get the event data
		NewReportEvent rptcreatedEvent = (NewReportEvent)event;
		// User id
		long userId = rptcreatedEvent.getUserId();
		// Survey id
		long surveyId = rptcreatedEvent.getSurveyId();
		// Get survey cache
		GuideNode objCache = getCache(StringTable.get(85185), surveyId);
		// Key
		String key = StringTable.get(478825);
		// Report id
		long reportId = rptcreatedEvent.getReportId();		
		// Report name
		String reportName = rptcreatedEvent.getReportName();	
		// Value is built from the report name and id
		String value = StringTable.get(333370) + Utilities.getFirstPartOfString(reportName, DEFAULT_LIMIT) 
			+ StringTable.get(222508) 
			+ reportId + StringTable.get(214637);
		// Entry name
		String entryName = StringTable.get(478715);
		// Notification
		String notification = StringTable.get(475551);
		// Update the entry with the new report
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(478864) + value + StringTable.get(478056) + surveyId);
	}
	
	/**
	 * Uses the same entry and value format as onReportCreated. Only the key differs, so creates
	 * and deletes can be told apart.
	 */
	private void onReportDeleted(Event event)
	{
		// Get the event data
		ReportDeletedEvent rptdeletedEvent = (ReportDeletedEvent)event;
		// User id
		long userId = rptdeletedEvent.getUserId();
		// Survey id
		long surveyId = rptdeletedEvent.getSurveyId();
		// Get survey cache
		GuideNode objCache = getCache(StringTable.get(85185), surveyId);
		// Key
		String key = StringTable.get(478674);
		// Report id
		long reportId = rptdeletedEvent.getReportId();		
		// Report name
		String reportName = rptdeletedEvent.getReportName();	
		// Value is built from the report name and id
		String value = StringTable.get(333370) + Utilities.getFirstPartOfString(reportName, DEFAULT_LIMIT) 
			+ StringTable.get(222508) 
			+ reportId + StringTable.get(214637);
		// Entry name
		String entryName = StringTable.get(478715);
		// Notification
		String notification = StringTable.get(475551);
		// Record the deleted report in the cache
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(478727) + value + StringTable.get(478056) + surveyId);
	}

	/**
	 * The value is the language code alone. A null code becomes the four characters "null" through
	 * string concatenation.
	 */
	private void onTranslationDeleted(Event event)
	{
		// Get the event data
		TranslatedSurveyDeletedEvent trsldeletedEvent = (TranslatedSurveyDeletedEvent)event;
		// User id
		long userId = trsldeletedEvent.getUserId();
		// Language code
		String langCode = trsldeletedEvent.getLanguageCode();
		// Parent survey id
		long parentId = trsldeletedEvent.getParentSurveyId();
		// Get parent survey cache
		GuideNode objCache = getCache(StringTable.get(85185), parentId);
		// Key
		String key = StringTable.get(478479);
		// Value is just the language code
		String value = "" + langCode;
		// Entry name
		String entryName = StringTable.get(478289);
		// Notification
		String notification = StringTable.get(475551);
		// Record the deleted translation in the cache
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(478530) + langCode + StringTable.get(478441) + parentId);
	}

	/**
	 * Written to the parent survey's cache, not to the translation's own id.
	 */
	private void onTranslationCreated(Event event)
	{
		// Get the event data
		NewTranslatedSurveyEvent trslcreatedEvent = (NewTranslatedSurveyEvent)event;
		// User id
		long userId = trslcreatedEvent.getUserId();
		// Language code
		String langCode = trslcreatedEvent.getLanguageCode();
		// Parent survey id
		long parentId = trslcreatedEvent.getParentSurveyId();
		// Get parent survey cache
		GuideNode objCache = getCache(StringTable.get(85185), parentId);
		// Key
		String key = StringTable.get(478240);
		// Value is just the language code
		String value = "" + langCode;
		// Entry name
		String entryName = StringTable.get(478289);
		// Notification
		String notification = StringTable.get(475551);
		// Update the entry with the created translation
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(478305) + langCode + StringTable.get(478441) + parentId);
	}

	/**
	 * The value is the question number alone, for example "3", under the same entry as
	 * onQuestionCreated.
	 */
	private void onQuestionDeleted(Event event)
	{
		// Get the event data
		QuestionDeletedEvent delQuertEvent = (QuestionDeletedEvent)event;
		// User id
		long userId = delQuertEvent.getUserId();
		// Question no
		int questionNo = delQuertEvent.getQuestionNo();
		// Survey id
		long svyId = delQuertEvent.getSurveyId();
		// Get survey cache
		GuideNode objCache = getCache(StringTable.get(85185), svyId);
		// Key
		String key = StringTable.get(478093);
		// Value is just the question number
		String value = "" + questionNo;
		// Entry name
		String entryName = StringTable.get(477944);
		// Notification
		String notification = StringTable.get(475551);
		// Record the deleted question in the cache
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(478136) + questionNo + StringTable.get(478056) + svyId);
	}

	private void onQuestionCreated(Event event)
	{
		// Get the event data
		NewQuestionEvent newQuerEvent = (NewQuestionEvent)event;
		// User id
		long userId = newQuerEvent.getUserId();
		// Question no
		int questionNo = newQuerEvent.getQuestionNo();
		// Survey id
		long svyId = newQuerEvent.getSurveyId();
		// Get survey cache
		GuideNode objCache = getCache(StringTable.get(85185), svyId);
		// Key
		String key = StringTable.get(477903);
		// Value is just the question number
		String value = "" + questionNo;
		// Entry name
		String entryName = StringTable.get(477944);
		// Notification
		String notification = StringTable.get(475551);
		// Update the entry with the created question
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(477960) + questionNo + StringTable.get(478056) + svyId);
	}

	/**
	 * Users are tracked in the single global cache, under ZERO_ID.
	 */
	private void onUserCreated(Event event)
	{
		// Get the event data
		NewUserEvent newUserEvent = (NewUserEvent)event;
		// User id
		long userId = newUserEvent.getUserId();
		// New user id
		long newUserId = newUserEvent.getNewUserId();		
		// New user login
		String newUserLogin = newUserEvent.getNewUserLogin();
		// Get global cache
		GuideNode objCache = getCache(StringTable.get(80283), ZERO_ID);
		// Key
		String key = StringTable.get(477782);
		// Value is built from the user login
		String value = StringTable.get(333370) + newUserLogin + StringTable.get(333370);
		// Entry name
		String entryName = StringTable.get(477644);
		// Notification
		String notification = StringTable.get(475551);
		// Update the entry with the created user
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(477819) + value + StringTable.get(214635) + newUserId + StringTable.get(477749));
	}

	/**
	 * The value wraps the login in the same string on both sides, matching onUserCreated.
	 */
	private void onUserDeleted(Event event)
	{
		// Get the event data
		UserDeletedEvent delUserEvent = (UserDeletedEvent)event;
		// User id
		long userId = delUserEvent.getUserId();
		// Del user id
		long delUserId = delUserEvent.getDeletedUserId();
		// Del user login
		String delUserLogin = delUserEvent.getDeletedUserLogin();
		// Get global cache
		GuideNode objCache = getCache(StringTable.get(80283), ZERO_ID);
		// Key
		String key = StringTable.get(477607);
		// Value is built from the user login
		String value = StringTable.get(333370) + delUserLogin + StringTable.get(333370);
		// Entry name
		String entryName = StringTable.get(477644);
		// Notification
		String notification = StringTable.get(475551);
		// Update the entry with the deleted user
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(477657) + value + StringTable.get(214635) + delUserId + StringTable.get(477749));
	}

	/**
	 * Key and value are null here. The entry records only that the event happened and who caused
	 * it.
	 */
	private void onLicensesSaved(Event event)
	{
		// Get the event data
		LicensesSavedEvent licenseEvent = (LicensesSavedEvent)event;
		// User id
		long userId = licenseEvent.getUserId();
		// Get user cache
		GuideNode objCache = getCache(StringTable.get(475365));
		// Key and value are null
		String key = null;
		String value = null;
		// Entry name
		String entryName = StringTable.get(477447);
		// Notification
		String notification = StringTable.get(475551);
		// Update the licenses saved entry
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(477468));		
	}

	/**
	 * Same pattern as onLicensesSaved, but on the other user-cache entry.
	 */
	private void onSystemInfoSaved(Event event)
	{
		// Get the event data
		SystemInfoSavedEvent sysinfoEvent = (SystemInfoSavedEvent)event;
		// User id
		long userId = sysinfoEvent.getUserId();
		// Get user cache
		GuideNode objCache = getCache(StringTable.get(475365));
		// Key and value are null
		String key = null;
		String value = null;
		// Entry name
		String entryName = StringTable.get(477285);
		// Notification
		String notification = StringTable.get(475551);
		// Update the sysinfo saved entry
		updateEntry(objCache, entryName, userId, notification, key, value);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(477304));		
	}

	/**
	 * Handles the event fired before the delete, so the survey can still be read below to find its
	 * folder. The survey's own cache is removed first.
	 */
	private void onSurveyDeleting(Event event)
	{
		// Get the event data
		PreSurveyDeleteEvent preSvyDeleteEvent = (PreSurveyDeleteEvent)event;
		// User id
		long userId = preSvyDeleteEvent.getUserId();
		// Survey id
		long svyId = preSvyDeleteEvent.getSurveyId();
		// Remove cache
		deleteCache(StringTable.get(85185), svyId);
		HashMap surveyCaches = (HashMap)cacheMap.get(StringTable.get(85185));
		GuideNode cache = (GuideNode)surveyCaches.get(svyId + "");
		surveyCaches.remove(cache);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(476776) + svyId + StringTable.get(8245));
		// If the survey cannot be read, the folder cache is not updated. The failure is logged at
		// debug level only.
		try
		{
			// Get survey that is deleted
			SurveyProxy delSurvey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), svyId);
			// Containing folder id
			long parentFolderId = delSurvey.getSurveyGroupId();
			// Get containing folder cache
			GuideNode objCache = getCache(StringTable.get(475358), parentFolderId);
			// Key is initally null
			String key = null;
			// Survey name used in value
			String surveyName = preSvyDeleteEvent.getSurveyName();
			// Value is built from the survey name and id
			String value = StringTable.get(333370) + Utilities.getFirstPartOfString(surveyName, DEFAULT_LIMIT)
				+ StringTable.get(222508) 
				+ svyId + StringTable.get(214637);
			// Check if deleted survey was a portfolio or not
			if (delSurvey.isPoll())
			{
				// Portfolios are recorded in a separate folder-cache entry from ordinary surveys.
				// The same split is made in onSurveyCreated.
				key = StringTable.get(476893);
				String entryName = StringTable.get(476431);
				// Notification
				String notification = StringTable.get(475551);
				// Update the portfolio entry
				updateEntry(objCache, entryName, userId, notification, key, value);
				if (logger.isDebugEnabled())
					logger.debug(StringTable.get(476932) + svyId + StringTable.get(475669) + parentFolderId);				
			}			
			else
			{
				key = StringTable.get(477030);
				String entryName = StringTable.get(476569);
				// Notification
				String notification = StringTable.get(475551);
				// Update the folder entry
				updateEntry(objCache, entryName, userId, notification, key, value);
				if (logger.isDebugEnabled())
					logger.debug(StringTable.get(477071) + svyId + StringTable.get(475669) + parentFolderId);				
			}
		}
		catch (PersistenceException e)
		{
			// Logged only when debug is on, so this failure is silent in normal logging.
			if (logger.isDebugEnabled())
				logger.debug(StringTable.get(477171) + svyId + StringTable.get(475830) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * The new survey's cache is built fresh and put straight into the map, replacing any cache
	 * held for that id. This step sends no cluster message.
	 */
	private void onSurveyCreated(Event event)
	{
		// Get the event data
		NewSurveyEvent newSurveyEvent = (NewSurveyEvent)event;
		// User id
		long userId = newSurveyEvent.getUserId();
		// Survey id
		long svyId = newSurveyEvent.getSurveyId();
		// Create the cache for the new survey
		GuideNode cache = createSurveyCache(svyId);
		synchronized (CharacterField.class)
		{
			((HashMap)cacheMap.get(StringTable.get(85185))).put(svyId + "", cache);
		}
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(476285) + svyId + StringTable.get(8595));
		// The survey is read back from the database to find its folder. On failure, only the new
		// survey's own cache exists.
		try
		{
			// Containing folder id
			long parentFolderId = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), svyId).getSurveyGroupId();
			// Get the containing folder cache
			GuideNode objCache = getCache(StringTable.get(475358), parentFolderId);
			// Key is initially null
			String key = null;
			// Origin survey title
			String surveyName = newSurveyEvent.getSurveyName();	
			// Value is built from the title and id
			String value =
				StringTable.get(333370) + Utilities.getFirstPartOfString(surveyName, DEFAULT_LIMIT)
				+ StringTable.get(222508) 
				+ svyId + StringTable.get(214637);
			// Check the creation type to see if it is a portfolio
			if (newSurveyEvent.getCreationType() == 7)
			{
				// Creation type 7 is routed to the portfolio entry, the same entry isPoll
				// selects on delete.
				key = StringTable.get(476394);
				String entryName = StringTable.get(476431);
				// Notification
				String notification = StringTable.get(475551);
				// Update the portfolio entry
				updateEntry(objCache, entryName, userId, notification, key, value);
				if (logger.isDebugEnabled())
					logger.debug(StringTable.get(476442) + svyId + StringTable.get(475669) + parentFolderId);
			}
			else
			{
				key = StringTable.get(476530);
				String entryName = StringTable.get(476569);
				// Notification
				String notification = StringTable.get(475551);
				// Update the folder entry
				updateEntry(objCache, entryName, userId, notification, key, value);
				if (logger.isDebugEnabled())
					logger.debug(StringTable.get(476582) + svyId + StringTable.get(475669) + parentFolderId);				
			}
		}
		catch (PersistenceException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(StringTable.get(476672) + svyId + StringTable.get(475830) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Mirrors onSurveyDeleting. The folder's own cache is removed, then the parent folder's cache
	 * records the deletion.
	 */
	private void onFolderDeleting(Event event)
	{
		// Get the event data
		PreSurveyFolderDeleteEvent folderDeleteEvent = (PreSurveyFolderDeleteEvent)event;
		// User id
		long userId = folderDeleteEvent.getUserId();
		// Folder id
		long folderId = folderDeleteEvent.getFolderId();
		// Remove cache
		deleteCache(StringTable.get(475358), folderId);
		HashMap folderCaches = (HashMap)cacheMap.get(StringTable.get(475358));
		GuideNode cache = (GuideNode)folderCaches.get(folderId + "");
		folderCaches.remove(cache);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(475854) + folderId + StringTable.get(8245));	
		// The folder is read before it is deleted so its parent id is still known.
		try
		{
			// Containing folder id
			long parentFolderId = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), folderId).getParentFolderId();
			// Get the containing folder cache
			GuideNode objCache = getCache(StringTable.get(475358), parentFolderId);
			// Key
			String key = StringTable.get(475984);
			// Entry name
			String entryName = StringTable.get(475538);
			// Notification
			String notification = StringTable.get(475551);
			// Folder title used in value
			String folderTitle = folderDeleteEvent.getFolderTitle();
			// Value is built from the folder title and id
			String value = StringTable.get(333370) + Utilities.getFirstPartOfString(folderTitle, DEFAULT_LIMIT)
				+ StringTable.get(222508) 	
				+ folderId + StringTable.get(214637);
			// Update the the entry
			updateEntry(objCache, entryName, userId, notification, key, value);
			if (logger.isDebugEnabled())
				logger.debug(StringTable.get(476031) + folderId + StringTable.get(475669) + parentFolderId);	
			
		}
		catch (PersistenceException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(
					StringTable.get(476151)
						+ folderId
						+ StringTable.get(475830)
						+ Utilities.getStackTraceAsString(e));
		}			
	}

	/**
	 * Mirrors onSurveyCreated. The folder's cache is stored without a cluster message, then the
	 * parent folder is updated.
	 */
	private void onFolderCreated(Event event)
	{
		// Get the event data
		NewSurveyFolderEvent folderCreatedEvent = (NewSurveyFolderEvent)event;
		// User id
		long userId = folderCreatedEvent.getUserId();
		// Folder id
		long folderId = folderCreatedEvent.getFolderId();
		// Create the cache for the new folder
		GuideNode cache = createFolderCache(folderId);
		((HashMap)cacheMap.get(StringTable.get(475358))).put(folderId + "", cache);
		if (logger.isDebugEnabled())
			logger.debug(StringTable.get(475371) + folderId + StringTable.get(8595));
		try
		{
			// Containing folder id
			long parentFolderId = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), folderId).getParentFolderId();
			// Get containing folder cache
			GuideNode objCache = getCache(StringTable.get(475358), parentFolderId);
			// Key
			String key = StringTable.get(475493);
			// Entry name
			String entryName = StringTable.get(475538);
			// Notification
			String notification = StringTable.get(475551);
			// Folder title for origin folder
			String folderTitle = folderCreatedEvent.getFolderTitle();
			// Value is built from the folder title and id
			String value = StringTable.get(333370) + Utilities.getFirstPartOfString(folderTitle, DEFAULT_LIMIT)
				+ StringTable.get(222508) 
				+ folderId + StringTable.get(214637);
			// Update the containing folder
			updateEntry(objCache, entryName, userId, notification, key, value);
			if (logger.isDebugEnabled())
				logger.debug(StringTable.get(475559) + folderId + StringTable.get(475669) + parentFolderId);				
		}
		catch (PersistenceException e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(
					StringTable.get(475706)
						+ folderId
						+ StringTable.get(475830)
						+ Utilities.getStackTraceAsString(e));
			}
		}
	}

	/**
	 * Listen for incoming cluster events about cache changes.
	 */
	static class ClusterEventListener implements ClusterListener
	{
		/**
		 * Holds whatever value setVersion was given. Nothing in this class sets it otherwise.
		 */
		long nodeId;
		
		@Override
		public void setVersion(long nodeId)
		{
			this.nodeId = nodeId;
		}

		@Override
		public long getVersion()
		{
			return nodeId;
		}

		/**
		 * Applies changes made on other nodes to this node's maps. It never broadcasts, so a
		 * message cannot bounce back around the cluster.
		 */
		@Override
		public void onEvent(ClusterEvent clusterEvent)
		{
			// Any failure, such as an unknown cache name leaving map null or missing event data,
			// is caught and logged with the event type. Nothing is thrown back to the caller.
			try
			{
				String cacheName = (String)clusterEvent.getData(StringTable.get(82496));
				// The id must arrive as a Long. Any other type fails the cast and is logged.
				long cacheId = ((Long)clusterEvent.getData(StringTable.get(82506))).longValue();
				HashMap map = (HashMap)cacheMap.get(cacheName);
	
				// Types other than 16 and 17 are ignored.
				synchronized (CharacterField.class)
				{
					switch (clusterEvent.getType())
					{
						case 16:
						{
							// Get or create the cache with the same id and reload its records
							GuideNode temp = getCache(cacheName, cacheId);
							// The records are reloaded so this node sees items another node saved to
							// the store.
							loadChangeRecords(temp);
							// Save cache in the cache map
							map.put(cacheId + "", temp);
							break;
						}
						// Only the in-memory copy is dropped. The store is not touched, because the
						// sending node already changed it.
						case 17:
						{
							// Drop the cache
							map.remove(cacheId + "");
							break;
						}
					}
				}
			}
			catch (Exception exception)
			{
				Utilities.logException(
					null,
					exception,
					StringTable.get(481766) + clusterEvent.getType());		
			}
		}
	}
}
