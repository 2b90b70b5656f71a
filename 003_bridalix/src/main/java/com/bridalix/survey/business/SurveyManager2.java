package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.business.activities.MoveSurveysAndFoldersActivity;
import com.bridalix.survey.database.SurveyDB;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.LoadSurveyEvent;
import com.bridalix.survey.event.events.NewQuestionEvent;
import com.bridalix.survey.event.events.NewSurveyEvent;
import com.bridalix.survey.event.events.NewSurveyFolderEvent;
import com.bridalix.survey.event.events.NewTranslatedSurveyEvent;
import com.bridalix.survey.event.events.PostDeleteRespondentsEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.event.events.PreSurveyFolderDeleteEvent;
import com.bridalix.survey.event.events.QuestionDeletedEvent;
import com.bridalix.survey.event.events.QuestionMovedEvent;
import com.bridalix.survey.event.events.QuestionUpdatedEvent;
import com.bridalix.survey.event.events.RespondentDeletedEvent;
import com.bridalix.survey.event.events.RespondentReopenedEvent;
import com.bridalix.survey.event.events.SurveyBehaviorUpdatedEvent;
import com.bridalix.survey.event.events.SurveyDeletedEvent;
import com.bridalix.survey.event.events.SurveyFolderDeletedEvent;
import com.bridalix.survey.event.events.SurveyFolderUpdatedEvent;
import com.bridalix.survey.event.events.SurveyUpdatedEvent;
import com.bridalix.survey.event.events.TranslatedSurveyDeletedEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.api.Survey;
import com.bridalix.survey.plugin.interfaces.ISurveyDefaultValuesProvider;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Manager class for all survey operations: loading, editing, creating and
 * removal of surveys and survey folders. Loaded surveys and folders are kept
 * in the cache, so repeated operations on a survey do not have to query the
 * database.
 */
public class SurveyManager2 implements IEventListener
	{
    // General fields
    public final static long NO_PARENT_ID = -9223372036854775808L;

    // User access levels
    public final static int ROLE_NONE             = 0;
    public final static int ROLE_VIEWER           = 1;
    public final static int ROLE_EDITOR           = 2;
    public final static int ROLE_ADMIN            = 3;
    public final static int ROLE_SHARE            = 4;
    public final static int ROLE_DELETE           = 5;
    public final static int ROLE_PUBLISH          = 6;
    public final static int ROLE_OWNER            = 7;

    private final int LEVEL_ZERO          = 0;
    private final int LEVEL_ONE           = 1;
    private final int LEVEL_TWO           = 2;
	
    public static Logger log = Logger.getLogger("com.bridalix.survey.business.SurveyManager");

    private static ClusterEventHandler2 cacheEventListener = null;
    /**
     * Static fields are initialized in textual order: log and cacheEventListener are set before
     * this constructor runs, but surveyLockCache is only assigned afterwards. Code reached from
     * the constructor must therefore not go through internLong.
     */
    private static final SurveyManager2 instance = new SurveyManager2();
    private static java.util.HashMap surveyLockCache = new java.util.HashMap();

    /**
     * Constructs a new SurveyManager.
     */
    private SurveyManager2()
    	{
        try
        	{
            loadResources();
            log.info("SurveyManager: resources are loaded.");
            
            // The cluster listener is registered once, and only with enterprise features enabled.
            if (cacheEventListener == null && SystemGlobals.hasEnterpriseFeatures ())
                {
                cacheEventListener = new ClusterEventHandler2 ();
                ClusterMember.getInstance ().addListener (cacheEventListener, 14);
                ClusterMember.getInstance ().addListener (cacheEventListener, 15);
                ClusterMember.getInstance ().addListener (cacheEventListener, 18);
                ClusterMember.getInstance ().addListener (cacheEventListener, 25);
                }
            
            // Add listener
            EventBusManager bus = EventBusManager.instance();
            // handleEvent only receives the event types registered here.
            bus.addListener (this, 4, 4);
            bus.addListener (this, 4, 11);
            bus.addListener (this, 4, 12);
            bus.addListener (this, 4, 23);
            bus.addListener (this, 4, 24);
            bus.addListener (this, 4, 25);
            bus.addListener (this, 4, 26);
        	}
        catch (PersistenceException exc)
        	{          
            // The error is handled here and not rethrown, so the singleton still exists when
            // loading fails.
            exc.setLevel (1);
               Utilities.handleException(null, exc, "SurveyManager: Unable to load resources");
            }
        }
        
    /**
     * Returns the IP address count for a survey and an IP address.
     *
     * @exception PersistenceException Thrown when any SQL problems occur.
     */
    public static long getIpAddressCount (long surveyid, String ipAddress) throws com.bridalix.survey.persistence.PersistenceException 
        {
        try
            {
            com.bridalix.survey.database.RespondentDB respondent = new com.bridalix.survey.database.RespondentDB ();
            return respondent.getIpAddressCount(surveyid, ipAddress);
            }

        catch (com.bridalix.survey.persistence.PersistenceException e)
              {
              e.addMethodCallTrace ("SurveyManager.getIpAddressCount()");
            throw e;
              }
        }	

    /**
     * Returns one shared Long instance per survey id, used as lock object.
     */
    private static synchronized Long internLong (long id) {
    	// Hands out one Long instance per survey id, so synchronized blocks on the same id share a
    	// monitor. Two separately boxed Longs with equal values would not block each other. The
    	// method itself is synchronized on the class, so lookup and insert happen as one step.
    	// Entries are only ever added here.
    	Long val = (Long)surveyLockCache.get (new Long (id));
    	if (val == null) {
    		val = new Long (id);
    		surveyLockCache.put (new Long (id), val);
    	}
    	
    	return val;
    }
    
    /**
     * Returns the main survey for the specified ID. It retrieves it from
     * the cache and if it is not there will load it from the database.
     *
     * @param surveyId
     * @return returns the Survey object
     */
    public static SurveyProxy getSurvey(User2 user, long surveyId) {
        SurveyProxy surveyProxy = null;
        Survey2 survey = null;
       
        // Synchronized access, so the same survey is not loaded twice at the same time.
        synchronized (internLong (surveyId))
            {
    		// The cache lookup, the database load and the cache put all sit inside the per-id
    		// lock. Two threads asking for the same uncached survey therefore load it only once,
    		// while different surveys can still load in parallel.
    		survey = CacheManager.getSurveyById (surveyId);
    		
    		if (survey == null)
    			{
    			log.debug ("SurveyManager.getSurvey(): Load / reload survey " + surveyId);

    			com.bridalix.survey.database.SurveyDB surveyDB = new com.bridalix.survey.database.SurveyDB();
    			survey = surveyDB.load (user.getUserId(), surveyId); // Load from database

    			// The survey is cached before LoadSurveyEvent is sent, so listeners that call
    			// getSurvey find it in the cache instead of recursing into another load. The
    			// event is only sent on a real database load.
    			CacheManager.putSurvey(survey);
    			LoadSurveyEvent event = new LoadSurveyEvent(null);
    			event.setUserId (user.getUserId());
    			event.setSurveyId (survey.getSurveyId ());
    			event.setSurveyName (survey.getSurveyName ());
    			com.bridalix.survey.event.EventBusManager.instance().send (event, 4, 19);
    			}
            }
        
        // If the survey is not the root survey, don't allow the method to continue. Throw error. 
        if (!survey.isMainSurvey())
            {	String message = "SurveyManager.getSurvey(): Survey "+surveyId + " is child of survey " + survey.getAccountId() + ",  use getSurvey(User user, long surveyId, String languageCode) instead";
            // The main-survey check runs outside the lock and after caching. A child survey
            // requested here stays in the cache even though the call throws.
            log.debug(message);
            throw new IllegalArgumentException (message);
            }

        // Instantiate the root survey. 
        surveyProxy = new SurveyProxy (survey, user);

        return surveyProxy;
    }
    
    /**
     * Reloads the main survey for the specified ID.
     *
     * @param user The User
     * @param surveyId The survey ID
     * @return The reloaded survey
     * @exception PersistenceException A error occured while reading the
     *  * database
     * @exception LockException The survey has been locked by another user
     */
    public static SurveyProxy reloadSurvey (User2 user, long surveyId) {
        SurveyProxy survey2 = null;
        // Don't reload survey if the survey is not in the cache.
        boolean cached = (CacheManager.getSurveyById (surveyId) != null);
        
        // Do load to make sure the current user has access. 
        survey2 = getSurvey (user, surveyId);
        // An uncached survey has just been loaded fresh from the database, so there is nothing to
        // reload.
        if (!cached)
            return survey2;
        
        // Reloading is refused when another user holds the lock, because dropping the cached
        // object would discard their unsaved changes.
        boolean lockedByCurrent = LockManager.getInstance().isLockedBy(
                user.getUserId(), survey2.getLockId());
        if (survey2.isLocked() && !lockedByCurrent)
            throw new LockException("Unable to reload survey " + surveyId
                    + ": the survey is locked by another user.");

        // Store in-progress count.
        long countInProgress = survey2.getInProgressRespondentCount();
        
        // Remove the survey from the cache so it is loaded again.
        CacheManager.removeSurvey (surveyId);
        
        // The in-progress count is kept in memory on the cached object; it is carried over by hand
        // so it survives the reload.
        survey2 = getSurvey (user, surveyId);
        
        // Put back in-progress count.
        survey2.setInProgressRespondentCount (countInProgress);
        
        return survey2;
    }
    
   /** 
     * Get parent survey Id. Throws IllegalArgumentException if no parent exists.
     */
    public static long getParentId (long surveyId) {
        com.bridalix.survey.database.SurveyDB surveyDB = new com.bridalix.survey.database.SurveyDB();
        long parentId = surveyDB.getParentSurveyId (surveyId);
        // Zero or a negative id means the survey is missing or is a main survey.
        if (parentId <= 0)
             throw new IllegalArgumentException ("SurveyManager.getParentId(): child survey with survey id " + surveyId + " does not exist or is a main survey");
        return parentId;
    }
    
    /**
     * Returns the survey in the given language for the main survey with the specified ID.
     */
    public static SurveyProxy getSurveyForLanguage(User2 user, long surveyId, String language) {
        SurveyProxy survey = null;
        
        // Load the survey from the cache or alternatively load from the database.
        survey = SurveyManager2.getSurvey(user, surveyId);
        
        // Then retrieve and return. 
        return survey.getSurveyByLanguage(language);
    }
    
   
    /**
     * Returns the survey folder with the specified id.
     * The folder is read from the cache, or from the database if not cached.
     */
    public static SurveyFolder getSurveyFolder(User2 user, long folderId) {
        if (folderId == 0)
            throw new IllegalArgumentException(
                    "SurveyManager.getSurveyFolder(): folder id is 0");

        Folder folder = null;
        
        // Try retrieve Folder from Cache
            folder = CacheManager.getFolder (folderId);
        
        // If folder is not in Cache then retrieve from database.
        if (folder == null) {
                com.bridalix.survey.database.SurveyFolderDB surveyFolderDB = new com.bridalix.survey.database.SurveyFolderDB();
                folder = surveyFolderDB.loadFolder(folderId);
            
            CacheManager.putFolder (folder);
            }

        return new SurveyFolder (user, folder);
    }

    /**
     * Returns the path of folder titles from the top folder down to the specified folder.
     */
    public static String getSurveyFolderPath(User2 user, long folderId) throws com.bridalix.survey.persistence.PersistenceException {
        if (folderId == 0)
            throw new IllegalArgumentException( "SurveyManager.getSurveyFolderPath(): folder id is 0");

        
        java.util.ArrayList folderNames = new java.util.ArrayList();
        StringBuffer path = new StringBuffer();
        try {
            SurveyFolder surveyFolder = SurveyManager2.getSurveyFolder (user, folderId);
            // Walks up the parents until folder id -1, -4 or 0. The folder where the walk stops is
            // also added, just after the loop.
            while (surveyFolder != null && surveyFolder.getFolderId () != -1 && surveyFolder.getFolderId () != -4 && surveyFolder.getFolderId () != 0) {
                folderNames.add (surveyFolder.getTitle ());
                surveyFolder = SurveyManager2.getSurveyFolder(user, surveyFolder.getParentFolderId ());
            }
            folderNames.add (surveyFolder.getTitle ());
            
            // Titles were collected from the bottom up and are appended in reverse. Example:
            // folder 12 "Sales" inside 7 "Reports" inside -1 "Top" gives "/Top/Reports/Sales".
            for (int i = folderNames.size () -1; i >= 0; i--) {
                path.append ("/").append ((String) folderNames.get (i));
            }
        }catch (com.bridalix.survey.persistence.PersistenceException e) {
            e.addMethodCallTrace("SurveyManager.getSurveyFolderPath()");
            throw e;
        }
        return path.toString ();
    }
    
    /**
     * Returns the number of surveys that has been created
     * by a user up to a specified time.
     * 
     * @param userId The user who created the surveys. Long.MIN_VALUE counts
     * surveys of all users.
     * @param accountId Counts only for this account
     * @param time Time to count the surveys up to, in milliseconds
     * @return The number of surveys created.
     * @exception com.bridalix.survey.persistence.PersistenceException Thrown when any SQL problems occur.
     */
    public static long getSurveysCreatedCount(long userId, long accountId, long time)
        throws com.bridalix.survey.persistence.PersistenceException {
        com.bridalix.survey.database.SurveyManagerDB surveyManagerDB = new com.bridalix.survey.database.SurveyManagerDB();
        // Long.MIN_VALUE counts surveys of all users in the account.
        if (userId == Long.MIN_VALUE) {
            return surveyManagerDB.getSurveysCreatedCount(accountId, time);        
        }
        else{
            return surveyManagerDB.getSurveysCreatedByUserCount(userId, accountId, time);        
        }
    }
    /**
     * Returns the number of surveys that has been created
     * by a user up to now.
     * 
     * @param userId The user who created the surveys.
     * @param accountId Counts only for this account
     * @return The number of surveys created.
     * @exception com.bridalix.survey.persistence.PersistenceException Thrown when any SQL problems occur.
     */
    public static long getSurveysCreatedCount(long userId, long accountId)
        throws com.bridalix.survey.persistence.PersistenceException {
            return SurveyManager2.getSurveysCreatedCount(userId, accountId, com.bridalix.survey.util.TimeUtil.getLongTime());
    }
    
    /**
     * Verifies that the user has access to the folder with the specified folderId and the given access level,
     * either directly or by access to one of the parent folders.
     *
     * The parent folders are checked from the specified folder up to the first negative folder id.
     * 
     * @param user The user to check
     * @param folderId The id of a folder to check.
     * @param role The access type to check for the folder itself
     */
    public static boolean hasFolderAccess(User2 user, long folderId, int role) {
        if (user == null) {
            return false;
        }

        // First check for direct access to this folder
       if (AccessControl.hasAccess(user, 2, folderId, role)) {
           return true;
       }

       // loop up through all parent id's (i.e. parent folders) and check to see if user has access.
       SurveyFolder group = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), folderId);
       // A folder with a negative id gets only the direct check above; its parents are never
       // examined.
       boolean done = (folderId < 0); // If no more recursion is needed
       
       long parentId = group.getParentFolderId();
       while (!done) {
           // Parent folders are checked for role 0 only, whatever role was asked for the folder
           // itself.
           if (AccessControl.hasAccess(user, 2, parentId, 0))
               return true;

           // The first negative id is checked and then ends the walk. Example: 12 → 7 → -1 checks
           // 12 with the given role, then 7 and -1 with role 0.
           if (parentId < 0)
               done = true;
           else {
               group = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), parentId);
               parentId = group.getParentFolderId();
           }
       }
       
       // No access was found up the chain of folders.
       return false;
   }
        
    /**
     * Checks if the user has access to a given survey.
     * <p>
     * Access is given by specific access to the survey, or by
     * access to the folder where the survey is located.
     * @param user
     * @param surveyId
     * @param role
     */
    public static boolean hasSurveyAccess(User2 user, long surveyId, int role) {
        // Direct access is checked with the given role, resolved against resource type 3, 10 or 11
        // by content type. The folder fallback always asks for role 0, so any access to the folder
        // grants every role on its surveys.
        long folderId = 0;
        int contentType = 0;
        
        // A cached survey supplies folder and content type from memory; otherwise both come from
        // separate database reads, without loading the survey.
        if (SurveyManager2.surveyExistsInCache (surveyId))
            {
            SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
            folderId = survey.getSurveyGroupId();
            contentType = survey.getContentType();
            }
        else
            {
            folderId = SurveyManager2.getSurveyFolderId (surveyId);
            contentType = SurveyManager2.getContentTypeFromDb(user, surveyId);
            }

        // Set the resource type from the content type
        int resourceType = 3;
        // Content type 1 maps to resource type 10, 2 to 11, and anything else to 3.
        if (contentType == 1)
            resourceType = 10;
        if (contentType == 2)
            resourceType = 11;
        
        
        // Check if user has a premission to access this item 
        if (AccessControl.hasAccess(user, resourceType, surveyId, role)){
            return true;
        }
        
        // If the user does not have direct access to the survey, check the access to the folder it is in.
        if ((hasFolderAccess(user, folderId, ROLE_NONE ))){
            return true;
        }
        
        // No access to survey.
        return false;
    }
    
    /**
     * Used to check if a user has access to survey. This is similar to hasSurveyAccess function but
     * throws SurveySecurityException if access not available.
     *
     * @param user
     * @param surveyId
     * @param role
     * @throws SurveySecurityException
     */
    public static void checkSurveyAccess(User2 user, long surveyId, int role) {
        // Same rule as hasSurveyAccess, but a denial throws SurveySecurityException instead of
        // returning false.
        if (!SurveyManager2.hasSurveyAccess(user, surveyId, role))
            throw new SurveySecurityException("User " + user
                                              + " does not have access type " + role + " to survey "
                                              + surveyId);
    } 
    

    /**
     * Creates a new survey within the specified folder.
     *
     * @param user The user
     * @param folderId The folder of the new survey
     * @param name
     * @return the new survey, locked
     */   
    public static SurveyProxy createSurvey(User2 user, long folderId, String name, int creationType){
        // A null user or folder id 0 is rejected before any access check.
        if (user == null) {            
            throw new IllegalArgumentException(
                    "SurveyManager.createSurvey(): unable to create survey. User is null. Survey "
                            + name + ", folder " + folderId);
        } 
        else if (folderId == 0)
            {
            throw new IllegalArgumentException("SurveyManager.createSurvey(): unable to create survey. Folder is is 0. Survey "
                                               + name + ", user " + user.getLogin() + ", id " + user.getUserId());
            }
        
        // Folders -3 and -5 skip the folder access check. Every other folder needs role 8.
        if (!(folderId == -3 || folderId == -5 || hasFolderAccess(user, folderId, 8))){

            throw new SurveySecurityException("access to create surveys denied");
        }
            
        try {
            com.bridalix.survey.database.SurveyDB surveyDB = new com.bridalix.survey.database.SurveyDB();

            // Set parent folder id in survey.
            Survey2 survey = new Survey2();
            survey.setFolderId(folderId);
            
            // Set name of survey.
            survey.setSurveyName(name);
            survey.setCreatedBy(user.getUserId());
            
            // Create record of survey in database.
            surveyDB.create(survey);

            // Surveys in folders -3 or -5, or anywhere under the trash, are created in the
            // database but not cached.
            if (folderId != -3 
                    && folderId != -5
                    && !SurveyManager2.isInTrash (folderId))  {
            	CacheManager.putSurvey(survey);
            }
            
        	// A user who can reach the folder only through a direct grant gets their own role 0
        	// permission on the new survey, so they can open it afterwards.
        	if (!hasFolderAccess(user, folderId, 0)) {                
                ResourcePermissions r = new ResourcePermissions ();

                // In folder -2 the permission uses resource type 10; everywhere else it uses 3.
                if (folderId == -2)
                    r.setResourceType (10);
                else
                    r.setResourceType (3);

                r.setResourceId (survey.getSurveyId());
                r.addPermission (0);
                user.insertResource (r);
                UserManager.updateUser (SystemGlobals.getSystemUser (), user, false, 0);
            	}
            ResourceNameManager.setResourceName (3, survey.getSurveyId (), survey.getSurveyName ());
            // Surveys in folder -3 are not added to any folder listing.
            if (folderId != -3){
               
                	SurveyFolder parentGroup = getSurveyFolder(user, folderId);

                    // Add new survey to folder.
                    ListItem item = new ListItem(survey.getSurveyId(),
                            survey.getSurveyName());
                    // The integer attribute holds the content type. updateSurveyRecord compares it
                    // with the survey's content type to decide whether the folder cache must be
                    // rewritten; new surveys start at 0.
                    item.setAttribute(new Integer(0));
                    item.setAttribute ("login", user.getLogin());
                    parentGroup.addSurvey(item);
            }
            
            // The new survey is returned locked by the creating user.
            SurveyProxy s = new SurveyProxy(survey, user);
            
            // Lock the new survey.
            s.acquireLock();
            
            // The event is not sent for the template, survey and question library folders or the trash.
            if (folderId != -3 && folderId != -5 && folderId != -2 && !SurveyManager2.isInTrash (folderId) )    {
                NewSurveyEvent newSurveyEvent = new NewSurveyEvent(null);
                newSurveyEvent.setUserId (user.getUserId ());
                newSurveyEvent.setLogin (user.getLogin ());
                newSurveyEvent.setSurveyId (survey.getSurveyId());
                newSurveyEvent.setSurveyName (name);
                newSurveyEvent.setCreationType (creationType);
                EventBusManager.instance()
                                .send(newSurveyEvent, 4, 0);
                
                    SurveyFolder group = getSurveyFolder(SystemGlobals.getSystemUser(),
                                                         folderId);
                CacheManager.updateFolder (group.getFolder ()); // Re-write cache
            }
            
            return s;

        }
        catch (com.bridalix.survey.persistence.PersistenceException exc)
            {
            exc.addMethodCallTrace("SurveyManager.createSurvey()");
            throw exc;
            }
        catch (Exception exc)
            {
            // Any other failure, including a SurveySecurityException raised inside the try, is
            // wrapped in a SurveyException carrying the stack trace. PersistenceException is
            // rethrown unwrapped with a trace entry.
            throw new SurveyException("SurveyManager.createSurvey(): unable to create survey: " + Utilities.getStackTraceAsString (exc));
            }
        }
    

    /**
     * This method imports default values from plugins. The plugins that 
     * uses this functionality should implement the "ISurveyDefaultValuesProvider" 
     * interface.
     * 
     * @param survey
     */
    public static void setDefaultValuesFromPlugins (SurveyProxy survey){
        // Without edition 1 the method only logs and returns; no plugin is asked.
        if (!SystemGlobals.hasEdition (1)) {
            SurveyManager2.log.warn ("Trying to set default values from Plugins, but Corporate edition is required.");
            return;
        }
        
    	
        ArrayList plugins = PluginManager.getPluginsByInterface (ISurveyDefaultValuesProvider.class.getName ());
        if (plugins != null) {
            for (int i = 0; i < plugins.size (); i ++) {
                Survey masterSurvey = null;
                try {
                    // The proxy's lock is released before the plugin gets its own handle to the
                    // same survey, opened through the plugin API as the system user.
                    survey.releaseLock ();
                    ISurveyDefaultValuesProvider plugin = (ISurveyDefaultValuesProvider) plugins.get (i);
                    masterSurvey = com.bridalix.survey.plugin.api.SurveyManager.getSurvey (com.bridalix.survey.plugin.api.PluginUtil.getSystemUser (), survey.getSurveyId());
                    plugin.setDefaultValues (masterSurvey);
                }
                catch (Exception ex) {
                    SurveyManager2.log.error ("FolderSurveyAction: Error when getting default values from plugis. " + ex.getMessage ());
                }
                finally {
                    // make sure to get the lock back on the survey even if an exception occurred.
                    try {
                        if (masterSurvey != null)
                            masterSurvey.releaseLock ();
                        // Runs even if the plugin threw. The plugin handle's lock is released and
                        // the caller's proxy is locked again, so the caller always gets the survey
                        // back locked. A failure here is only logged.
                        survey.acquireLock ();
                    }
                    catch (Exception e) {
                        SurveyManager2.log.error ("SurveyManager: error releasing/setting log on survey after asking plugins for default values");
                    }
                }
            }
        }
    }
    
    
    /**
     * Creates a new translated survey in another language, within the same survey
     * object as the original survey.
     *
     * @param languageCode code of the desired language
     * @throws SurveySecurityException
     * @throws PersistenceException
     */
    public static SurveyProxy createTranslatedSurvey(User2 user, long surveyId, String languageCode)
        throws SurveySecurityException, com.bridalix.survey.persistence.PersistenceException {
    	log.debug("SurveyManager.createTranslatedSurvey(): About to create translated survey with languageCode '"+languageCode+"' for survey "+surveyId);
        SurveyProxy newSurveyHandle = null;
        try {

            // The user needs role 2 or 12 on the main survey, and in every case role 14 as well.
            boolean editAccess = (hasSurveyAccess(user, surveyId, 2) 
            		|| hasSurveyAccess(user, surveyId, 12));
            
            if (!editAccess || !hasSurveyAccess(user, surveyId, 14)) {
                throw new SurveySecurityException();
            }
            
            SurveyProxy survey = getSurvey(user, surveyId);
            // A child survey cannot itself get translations, so the call returns null instead of
            // throwing.
            if (!survey.isMainSurvey()) {
                if (log.isDebugEnabled())
                    log
                            .debug("SurveyManager.createTranslatedSurvey(): survey "+surveyId+" is not a main survey, thus no translated survey was created.");
                return null;
            }
            
            
            SurveyProxy existingTranslatedSurvey = survey.getSurveyByLanguage(languageCode);
            // A lookup that returns the main survey itself only counts as an existing version when
            // the requested code is the main survey's own language. Example: a main survey in "en"
            // asked for "fr" that yields the main survey proceeds; asked for "en", it returns
            // null.
            if (existingTranslatedSurvey != null && (existingTranslatedSurvey.getSurveyId() != survey.getSurveyId() || survey.getLanguageCode().equals(languageCode))) {
                if (log.isDebugEnabled())
            	    log.debug("SurveyManager.createTranslatedSurvey(): Survey "+surveyId+" does already support the language '"+languageCode+"', thus no translated survey was created.");
            	return null;
            }
            
            log.debug("SurveyManager.createTranslatedSurvey(): Survey "+surveyId+" does not support the language '"+languageCode+"', thus a translated survey will be created.");

            String name = survey.getSurveyName ()  + " (" + languageCode + ")";
        	// The copy goes to folder -3, so copySurvey skips the folder access check, the folder
        	// listing and the cache update for it. The name gets the language appended, matching
        	// the form used in updateTranslatedSurvey.
        	newSurveyHandle = copySurvey(user, surveyId, -3, name, 3, false, 5);
        	log.debug("SurveyManager.createTranslatedSurvey(): The original survey "+surveyId+" was successfully copied.");
            
        	newSurveyHandle.setLanguageCode (newSurveyHandle.getLanguageCode (),languageCode);
        	// Links the copy to the main survey. deleteSurveyRecord reads this value back as the
        	// parent id and compares it with NO_PARENT_ID.
        	newSurveyHandle.setMainSurveyId (surveyId);
        	newSurveyHandle.setLanguageVersion(survey.getSurveyData(), "<@empty@>");
            log.debug("SurveyManager.createTranslatedSurvey(): Survey texts in the translated survey "+newSurveyHandle.getSurveyId()+" was successfully emptied.");
            newSurveyHandle.setIsUpToDate(true);
            log.debug("SurveyManager.createTranslatedSurvey(): Translation status was set in the translated survey "+newSurveyHandle.getSurveyId());
            
            // Check again whether another translated survey for the language exists now
    		existingTranslatedSurvey = survey.getSurveyByLanguage(languageCode);
            // The language is looked up again after the slow copy, because a parallel call may
            // have created the same translation in the meantime. In that case the fresh copy is
            // deleted and null is returned.
            if (existingTranslatedSurvey != null && existingTranslatedSurvey.getSurveyId() != survey.getSurveyId()) {
               	// Delete the copy from the database, since noone refers to it 
            	deleteSurvey(user, newSurveyHandle.getSurveyId());
            	log.debug("SurveyManager.createTranslatedSurvey(): Survey "+surveyId+" does already support the language '"+languageCode+"', thus no translated survey was created.");
            	return null;
            }
            
            boolean surveyWasLocked;
            // The main survey's lock state is captured before setSurveyData. The lock is released
            // afterwards only if it was not held before, or if the user id is -1.
            surveyWasLocked = survey.isLocked();
            survey.setSurveyData(languageCode, newSurveyHandle.getSurveyData());
           	survey.deleteLanguageVersion (languageCode);
            if (!surveyWasLocked||user.getUserId() == -1)
                survey.releaseLock ();

            int questionCount = newSurveyHandle.getQuestionCount();
            for (int i = 0; i < questionCount; i ++) {
            	try
            		{
                    // Question and section positions are 1-based, so index i maps to position i +
                    // 1.
                    newSurveyHandle.setQuestionChecked(newSurveyHandle.getQuestionAt(i + 1), i + 1);
            		}
            	catch (com.bridalix.survey.persistence.PersistenceException exc)
            		{exc.addMethodCallTrace("SurveyManager.createTranslatedSurvey(): Could not update question "+(i + 1));
            		throw exc;}
            }
            ArrayList sections = newSurveyHandle.getSurveySections();
			for (int i = 0; i < sections.size(); i++)
				{try
					{// Section numbers are based on 1.
				    newSurveyHandle.refreshSectionAt (i + 1);
					}
				catch (com.bridalix.survey.persistence.PersistenceException exc)
					{exc.addMethodCallTrace("SurveyManager.createTranslatedSurvey(): Could not update section "+(i+1));
	        		throw exc;}						
				}
        
            log.debug("SurveyManager.createTranslatedSurvey(): About to update the translated survey "+newSurveyHandle.getSurveyId());

            updateSurvey(user, newSurveyHandle);
            
            // Remove the user's own permission on the translated survey
            ResourcePermissions r = user.findResource(3,
                    newSurveyHandle.getSurveyId());
            // The copy leaves the user with a direct resource 3 permission on the translated
            // survey; it is removed and the user is stored again.
            if (r != null) {
                user.removeResource(r.getTimestamp());
                UserManager.updateUser (SystemGlobals.getSystemUser (), user, false, 0);
            }
            
            NewTranslatedSurveyEvent event = new NewTranslatedSurveyEvent (null);
            event.setUserId (user.getUserId ());
            event.setSurveyId (newSurveyHandle.getSurveyId ());
            event.setParentSurveyId (newSurveyHandle.getSurveyIdValue ());
            event.setLanguageCode (languageCode);
            EventBusManager.instance().send(event, 4, 13);
		}
	catch (SurveySecurityException exc)
	{throw exc;}
	catch (PersistenceException exc)
	{exc.addMethodCallTrace("SurveyManager.createTranslatedSurvey()");
	throw exc;}
	catch (Exception exc)
	{throw new SurveyException("SurveyManager.createTranslatedSurvey():" + Utilities.getStackTraceAsString (exc));}
	finally
	{
	// This runs on every exit after the copy exists, including the null return after deleting a
	// duplicate, so the copy's lock is never left held.
	if (newSurveyHandle != null)
	    newSurveyHandle.releaseLock ();
	}
        
	
        // The translated survey is returned already unlocked by the finally block.
        return newSurveyHandle;

    }    
    
    public static SurveyProxy copySurveyToFolder(User2 user, long surveyId, long folderId, String name, int creationType, boolean addToBin) {
    	return copySurvey(user, surveyId, folderId, name, 2, true, 1);
    }
    
    /**
     * Makes a copy of a survey designated by surveyId. The copy will get the
     * specified name and will be placed in the folder parentId.
     * 
     * @param surveyId The ID of the source survey
     * @param parentId The folder which should contain the copy
     * @param name The name of the new survey
     * @return A copy of the source survey
     * @exception PersistenceException A error occured while trying to create a
     *  * copy of this survey.
     */    
    public static SurveyProxy copySurvey(User2 user, long surveyId, long parentId, String name, int creationType, boolean copyRespondentQuotas, int copyMode)
        {
        try
            {
            // Folder -3 needs no folder access. Any other target needs role 8.
            if (!(parentId == -3 || hasFolderAccess(user, parentId, 8))) { 
                throw new SurveySecurityException();
            }
            
            SurveyProxy originalSurvey = SurveyManager2.getSurvey(user, surveyId);
            boolean surveyWasLocked = originalSurvey.isLocked();
            String originalName = originalSurvey.getSurveyName ();
           	// The original survey is renamed for a moment, so the generated XML already carries
           	// the copy's name. The old name is restored right after the XML is built.
           	originalSurvey.setSurveyName (name);
            
            StringBuffer xmlString = new StringBuffer();
            xmlString.append(com.bridalix.survey.business.xml.SurveyXml.getXMLVersionHeader (null));
            xmlString.append(com.bridalix.survey.business.xml.SurveyXml.getSurveyDTD ());
            xmlString.append(com.bridalix.survey.business.xml.SurveyXml.getSurveyXml(user, surveyId, creationType, copyRespondentQuotas, SystemGlobals.getCharacterEncoding ()));
            String xml = xmlString.toString ();
           
            log.debug("SurveyManager.copySurvey(): Got the xml representation of the survey");
            originalSurvey.setSurveyName (originalName);
            
            // If the original survey was unlocked before the rename, its lock is released again,
            // leaving the original as it was found.
            if (!surveyWasLocked)
                originalSurvey.releaseLock ();
            
            log.debug("SurveyManager.copySurvey(): About to create the copy");
            SurveyProxy newSurvey = com.bridalix.survey.business.xml.SurveyXml.createSurveyFromXml (user, xml, parentId, name, creationType, copyMode);
            
            log.debug("SurveyManager.copySurvey(): A copy was successfully created");
            
            updateSurvey(user, newSurvey);
            
            // Copies in folder -3 are not written to the cache.
            if (parentId != -3 )
            CacheManager.updateSurvey (newSurvey.getSurveyData()); // Make sure the cached survey is up to date.            

            // The copy is returned unlocked.
            newSurvey.releaseLock ();

            return newSurvey;
            }
        catch (SurveySecurityException exc)
        	{throw exc;}
        catch (com.bridalix.survey.persistence.PersistenceException exc)
        	{exc.addMethodCallTrace("SurveyManager.copySurvey()");
        	throw exc;}
        catch (Exception exc)
        	{throw new SurveyException("SurveyManager.copySurvey(): unable to copy survey: " + Utilities.getStackTraceAsString (exc));}
        }    	
    
    public static SurveyFolder createSurveyFolder(User2 user, long parentId, String name,
            String description, int sortDirection) {
        com.bridalix.survey.persistence.FolderPersistence surveyFolderDB = null;
        
        try {
        	// A parent id of 0 is rejected; the access check uses role 9 on the parent.
        	if (parentId == 0)
        		throw new IllegalArgumentException("SurveyManager.createSurveyGroup(): parent folder id must be set for new folder \""+name+"\"");
            
        	if (!hasFolderAccess(user, parentId, 9))
            {
            throw new SurveySecurityException();
            }
            
            surveyFolderDB = new com.bridalix.survey.database.SurveyFolderDB();

            Folder folder = new Folder();
            folder.setTitle(name);
            folder.setDescription(description);
            folder.setSortBy(sortDirection);
            folder.setParentFolderId (parentId);
            folder.setCreatedDate (com.bridalix.survey.util.TimeUtil.getLongTime ());
            // Add new folder to database.
            surveyFolderDB.create(folder);
            
            CacheManager.putFolder(folder);
            
            // As in createSurvey, a user without role 0 on the parent gets a direct role 0
            // permission on the new folder.
            if (!hasFolderAccess(user, parentId, 0)) {   
                ResourcePermissions r = new ResourcePermissions ();
                r.setResourceType (2);
                r.setResourceId (folder.getFolderId ());
                r.addPermission (0);
                user.insertResource (r);
                UserManager.updateUser (SystemGlobals.getSystemUser (), user, false, 0);
            	}
            ResourceNameManager.setResourceName (2, folder.getFolderId (), folder.getTitle ());
            // Add new folder to containing folder.
            SurveyFolder parentGroup = getSurveyFolder(user, parentId);

            ListItem item = new ListItem(folder.getFolderId(), folder.getTitle());
            item.setAttribute ("login", user.getLogin());
            parentGroup.addFolder(item);
            
            folder.setParentFolderId (parentId);
            SurveyFolder newFolder = new SurveyFolder(user, folder);
            long newFolderId = newFolder.getFolderId();
            // No NewSurveyFolderEvent is sent, and the parent is not rewritten in the cache, for
            // folder -3 or anything under the trash.
            if (newFolderId != -3 && !SurveyManager2.isInTrash (newFolderId))  {
                NewSurveyFolderEvent event = new NewSurveyFolderEvent(null);
                event.setUserId (user.getUserId ());
                event.setFolderId (newFolderId);
                event.setFolderTitle (name);
                EventBusManager.instance().send(event, 4, 8);

                CacheManager.updateFolder (parentGroup.getFolder ());
            }
            
            return newFolder;
        }
        catch (com.bridalix.survey.persistence.PersistenceException exc)
        	{exc.addMethodCallTrace ("SurveyManager.createSurveyFolder()");
        	throw exc;}
    }
    
   
    /**
     * Deletes the survey with the specified ID.
     *
     * @param user The user
     * @param surveyId The ID of the survey
     * @exception PersistenceException A database error occured while attempting
     *  * to delete the survey.
     * @exception LockException The survey has been locked by another user, and
     *  * cannot be deleted.
     * @exception SurveySecurityException The user does not have access to
     *  * delete the survey.
     */
    public static void deleteSurvey(User2 user, long surveyId) {
    	// Requires only role 0, which the folder fallback in hasSurveyAccess grants to any user
    	// with access to the survey's folder.
    	if (!hasSurveyAccess (user, surveyId, 0))
	   		 throw new SurveySecurityException();
    	
        try {
        	deleteSurveyRecord(user, getSurvey(user, surveyId));
		} catch (PersistenceException exc) {
			exc.addMethodCallTrace("SurveyManager.deleteSurvey()");
    		throw exc;
		}
    }

    /**
     * Attempts to delete the specified survey. This may fail if the user does
     * not have access to the survey or survey folders, the survey is locked by
     * another user, respondents exist, or any other database error occurs.
     * 
     * @param user The user
     * @param survey
     * @exception PersistenceException
     * @exception LockException
     * @exception SurveySecurityException
     */
    public static void deleteSurveyRecord(User2 user, SurveyProxy survey) {

        try {
            long surveyId = survey.getSurveyId ();
            long parentId = survey.getSurveyIdValue ();
            // The value from getSurveyGroupId is used as the folder id, the same way
            // hasSurveyAccess and updateSurveyRecord use it.
            long folderId = survey.getSurveyGroupId ();
            
           
            com.bridalix.survey.database.SurveyDB surveyDB = new com.bridalix.survey.database.SurveyDB();

            
            // First verify that user has access to delete this survey.
            if (survey.isMainSurvey ()) {
                if (log.isDebugEnabled())
                    log.debug("SurveyManager.deleteSurvey(): About to delete main survey " + surveyId);
                // A main survey needs role 0 on itself. A child needs role 2, 12 or 14 on its main
                // survey rather than on itself.
                if (!hasSurveyAccess(user, surveyId, 0)) {

                    throw new SurveySecurityException();
                }
            } else {
                if (log.isDebugEnabled())
                    log.debug("SurveyManager.deleteSurvey(): About to delete child survey " + surveyId + ", which is child of survey " + parentId);
                    
                if (!hasSurveyAccess (user, survey.getSurveyIdValue (), 2) 
                		&& !hasSurveyAccess (user, survey.getSurveyIdValue (), 12) 
                		&& !hasSurveyAccess (user, survey.getSurveyIdValue (), 14)) {
                  
                    throw new SurveySecurityException();
                }
            }
            
            // lock the survey.
            survey.acquireLock();
            
            // Main surveys carry NO_PARENT_ID (Long.MIN_VALUE) as parent id, and every other value
            // is the id of a main survey. For a child, the main survey's lock is put back to its
            // earlier state after removeTranslatedSurvey.
            if (parentId != NO_PARENT_ID) {
                SurveyProxy mainSurvey = SurveyManager2.getSurvey(user, parentId);
                
                boolean surveyWasLocked;
                surveyWasLocked = mainSurvey.isLocked();
                mainSurvey.removeTranslatedSurvey(survey.getSurveyId());
                if (!surveyWasLocked||user.getUserId() == -1)
                    mainSurvey.releaseLock ();
                
            }
            else{ // Else we are deleting the main survey 
                // In-progress respondents are cleared from the cache before the respondent counts
                // below are read.
                CacheManager.removeSurveyRespondents (surveyId); // Clear the in-progress respondents in the cache.
                
                // A RespondentsExistException is thrown here, before any translation is deleted
                // or PreSurveyDeleteEvent is sent.
                if (SystemGlobals.hasEnterpriseFeatures ())
                    {
                    new com.bridalix.survey.database.SurveyDB ().findRespondentCount (survey.getSurveyData (), null);
                    }
                
                // Verify that no in-progress or stored respondents exist for the survey.
                if (survey.getInProgressRespondentCount() > 0 || survey.getStoredRespondentCount() > 0)
                    throw new RespondentsExistException();
                
                ArrayList languages = survey.getSurveyLanguages ();
                int numberOfLanguages = languages.size ();
                // Each translation is deleted as a child survey first, through the child branch of
                // this same method. Only after that does the main survey continue.
                if (numberOfLanguages > 1) {
                    for (int i = 0; i < numberOfLanguages; i ++) {
                        String languageCode = (String) languages.get (i);
                        if (!survey.getLanguageCode ().equals (languageCode)) {
                            SurveyManager2.deleteSurveyRecord (user, SurveyManager2.getSurveyForLanguage (user, surveyId, languageCode));
                        }
                    }
                }
                
                // Fire the pre delete event.
                PreSurveyDeleteEvent preSurveyDeleteEvent = new PreSurveyDeleteEvent (null);
                preSurveyDeleteEvent.setUserId (user.getUserId ());
                preSurveyDeleteEvent.setSurveyId (surveyId);
                preSurveyDeleteEvent.setSurveyName (survey.getSurveyName ());
                EventBusManager.instance().send(preSurveyDeleteEvent, 4, 1, surveyId);
            }
            
            // The branches, questions, pages and quotas are all cleared before the
            // database row is deleted.
            survey.deleteBranches ();

            // Delete all the questions the survey contains.
            survey.deleteAllQuestions();
            survey.deleteSurveySections();
            survey.deleteAllQuotas();
            
            // Finally delete the survey data from the database.
            surveyDB.deleteSurvey(surveyId);
            
            // Remove the surveyId from its parent folder
            SurveyFolder parentGroup = getSurveyFolder(SystemGlobals.getSystemUser(), folderId);
            if (parentGroup != null){
                parentGroup.removeSurvey(surveyId);
                CacheManager.updateFolder (parentGroup.getFolder ());
            }
            
            // Remove from cache if main survey
            if (survey.isMainSurvey ()) {
                SurveyDeletedEvent event = new SurveyDeletedEvent(null);
                event.setUserId (user.getUserId ());
                event.setSurveyId (surveyId);
                EventBusManager.instance().send(event, 4, 2, surveyId);
  
                CacheManager.removeSurvey(surveyId);
                
                ResourceNameManager.removeResourceName (3, surveyId);
                ResourceNameManager.removeSurveyCustomId (survey.getCustomId ());
                
                // Revoke the access on the survey
                if (survey.getContentType () == 0)
                    AccessControl.revokeAccess(user, 3, surveyId, false);
                else if (survey.getContentType () == 1)
                    AccessControl.revokeAccess (user, 10, surveyId, false);
                
                // Uploaded files live under <system home>/upload/surveys/<surveyId>, for example
                // .../upload/surveys/42. If they cannot be removed, this is only logged and the
                // delete still counts as done.
                File sysHome = new File(SystemGlobals.getSystemHome());
                File uploadFolder = new File (sysHome, "upload");
                File surveyFiles = new File (uploadFolder, "surveys");
                File file = new File (surveyFiles, ""+surveyId);
                boolean surveyFilesDeleted = Utilities.deleteRecursively (file);
                if(! surveyFilesDeleted) log.warn("SurveyManager.deleteSurvey(): folder with uploaded files was not deleted: "+file.getAbsolutePath()+". Please delete it manually.");
            }
            else {
                TranslatedSurveyDeletedEvent event = new TranslatedSurveyDeletedEvent (null);
                event.setUserId (user.getUserId ());
                event.setSurveyId (survey.getSurveyId());
                event.setParentSurveyId (survey.getSurveyIdValue ());
                event.setLanguageCode(survey.getLanguageCode ());
                
                EventBusManager.instance ().send (event, 4, 14, surveyId);     
            }
            
            // The lock is released only when every step succeeds. On an exception, the survey
            // stays locked by this user.
            survey.releaseLock();
            
            if (log.isDebugEnabled())
                log.debug("SurveyManager.deleteSurvey(): Survey " + surveyId + " was successfully deleted");
        }
        catch (com.bridalix.survey.persistence.PersistenceException exc)
        	{exc.addMethodCallTrace("SurveyManager.deleteSurvey()");
        	throw exc;}
    }

    /**
     * Deletes the folder specified with all surveys in it and all its
     * sub-folders, recursively.
     * <p>
     * The reserved folders cannot be deleted.
     * @param user The user
     * @param folderId The ID of the folder to delete
     * @exception PersistenceException A error occured during a database lookup
     * @exception SurveySecurityException The user does not have access to
     *  * delete a folder
     */
    public static void deleteSurveyFolder(User2 user, long folderId) {
  
        try{
        // The reserved folders -1 to -5 can never be deleted, not even by a user with access to
        // them.
        if (folderId == -1
                || folderId == -2
                || folderId == -3
                || folderId == -5
                || folderId == -4) {
            throw new IllegalArgumentException("SurveyManager.deleteSurveyFolder(): Attempt to delete the one of the reserved folders: folder id "+folderId);
        }
        

        
            // Check permissions
            if (!hasFolderAccess(user, folderId, 0))
            	{
                throw new SurveySecurityException();
                }
            
            SurveyFolder folder = getSurveyFolder(user, folderId);
            folder.acquireLock();
            // The sub-folder list is read before anything is removed. The folder's own surveys are
            // deleted before the pre-delete event and the sub-folders after it, each through the
            // full per-survey delete.
            ArrayList children = folder.getSubFolders();
            
            // Delete all surveys contained in the folder
            ArrayList surveys = folder.getSurveys ();
            for (int i = 0; i < surveys.size(); i++) {
                ListItem item = (ListItem) surveys.get(i);
                deleteSurvey(user, item.getListItemId());
            }
            
            PreSurveyFolderDeleteEvent preFolderDeleteEvent = new PreSurveyFolderDeleteEvent (null);
            preFolderDeleteEvent.setUserId (user.getUserId ());
            preFolderDeleteEvent.setFolderId (folderId);
            preFolderDeleteEvent.setFolderTitle (folder.getTitle ());
            EventBusManager ebm = EventBusManager.instance ();
            ebm.send (preFolderDeleteEvent, 4, 9, folderId);
            
            // Delete the sub-folders

            com.bridalix.survey.persistence.FolderPersistence surveyFolderDB = new com.bridalix.survey.database.SurveyFolderDB();
            // Each sub-folder is deleted recursively with the same access check, so one denied
            // sub-folder stops the delete halfway through.
            for (int i=0; i<children.size(); i++) {
                ListItem listItem = (ListItem)children.get(i);
                deleteSurveyFolder(user, listItem.getListItemId());
            }
            
            // Delete the folder from table
            surveyFolderDB.deleteFolder(folderId);
            
            // Fire the post delete event.
            SurveyFolderDeletedEvent folderDeletedEvent = new SurveyFolderDeletedEvent (null);
            folderDeletedEvent.setUserId (user.getUserId ());
            folderDeletedEvent.setFolderId (folderId);
            ebm.send (folderDeletedEvent, 4, 10, folderId);
            
            // Remove from cache.
            CacheManager.removeFolder (folderId);
            
            // The parent id is taken from the in-memory folder object, which stays readable after
            // the database row is gone.
            SurveyFolder parentFolder = getSurveyFolder(SystemGlobals.getSystemUser(), folder.getParentFolderId ());
            parentFolder.removeFolder (folderId);
           	CacheManager.updateFolder (parentFolder.getFolder ());

            // Remove Resource
            ResourceNameManager.removeResourceName (2, folderId);
            AccessControl.revokeAccess(user, 2, folderId, false);
            
            folder.releaseLock();
        }
        
        catch (com.bridalix.survey.persistence.PersistenceException exc)
        	{exc.addMethodCallTrace("SurveyManager.deleteSurveyFolder()");
        	throw exc;}
    }
    

    /**
     * Gives the user permission 1 on a folder and all its parent folders,
     * unless the user already has access to the folder.
     *
     * @param owner Not used
     * @param user The user that gets the permission
     * @param folderId The folder to be locked
     * @return true if granted; false if the user has already had the access
     *  * to the folder
     */
    public static boolean lockFolder(User2 owner, User2 user, long folderId) {
        // Returns early when the user already has any access to the folder, whether direct or
        // inherited.
        if (hasFolderAccess(user, folderId, 0))
            return false;

        long tempFolderId = folderId;
        boolean done = (tempFolderId < 0); // If no more recursion is needed
        while (!done) {
        	ResourcePermissions res = user.findResource (2, tempFolderId); 
            if (res == null) {
            	res = new ResourcePermissions ();
            	res.setResourceType (2);
            	res.setResourceId (tempFolderId);
                        
            	user.insertResource (res);
            }
            // Permission 1 is added on the folder and on each parent, up to and including the
            // first negative id. This method does not call UserManager.updateUser.
            res.addPermission (1);
            
            // Stop at the first negative folder id
            if (tempFolderId < 0)
                done = true;
            else{
                SurveyFolder group = getSurveyFolder(SystemGlobals.getSystemUser(), tempFolderId);
                tempFolderId = group.getParentFolderId();
            }
        }
        return true;
    }

    /**
     * Gives the user permission 1 on a survey and on its folder,
     * unless the user already has access to the survey.
     *
     * @param owner Passed on to lockFolder
     * @param user The user that gets the permission
     * @param surveyId The ID of the survey to lock
     * @param folderId The ID of the folder to which the survey belongs
     * @return true if granted; false if the user has already had the access
     *  * to the survey
     */
    public static boolean lockSurvey(User2 owner, User2 user, long surveyId, long folderId) {
        // Returns early when the user already has any survey access. Otherwise the user gets
        // permission 1 on the survey and then on its folder chain.
        if (hasSurveyAccess(user, surveyId, 0))
            return false;

            ResourcePermissions res = user.findResource (3, surveyId); 
            if (res == null) {
            	res = new ResourcePermissions ();
            	res.setResourceType (3);
            	res.setResourceId (surveyId);               
            	user.insertResource (res);
            }
            res.addPermission (1);

        // lockFolder's result is not used; it returns false when the folder is already reachable.
        lockFolder(owner, user, folderId);
        return true;
    }


    /**
     * Returns true if a name is not null or blank, consists of word
     * characters only and contains at least one letter.
     *
     * @param name The name to verify
     * @return true if the name is legal, false if it is not.
     */
    public static boolean isValidName(String name) {
        if (name == null || name.trim().equals(""))
            return false;
        // Only word characters [A-Za-z0-9_] are allowed, and at least one ASCII letter is
        // required. Example: "q1_x" passes, while "123" and "a-b" fail.
        if (name.matches("[\\w]*[A-Za-z][\\w]*") == true)
        	return true;
        else
        	return false;
    }

    /**
     * Checks if a name is free in the system for a particular object.
     *
     * @param name The name to verify
     * @param id Id of the resource for which we check the name
     * @return true if the name is unused or used by the specified object
     */
    public static boolean isNameFreeForId(String name, long id) {
        long resourceId = ResourceNameManager.getSurveyId (name);
        // -1 means no survey uses the name; a name held by the same id also counts as free.
        return (resourceId == -1 || resourceId == id);
    }

    /**
     * Loads the basic resources needed for SurveyManager operations.
     */
    public static void loadResources() {
    	// The folder cache is cleared before loading starts, so stale folders are never served
    	// during the reload.
    	com.bridalix.survey.database.OrphanedSurveysHandler.handle ();
    	CacheManager.clearFolders ();
    	
        // Start a new loading thread.
        ResourceLoaderThread loader = new ResourceLoaderThread("LoadResources");
        // Loading continues on the thread after this method returns.
        loader.start();
    }

    /**
     * Store survey object's state in database, including its translations.
     * @param user
     * @param masterSurvey
     */
	public static void updateSurvey(User2 user, SurveyProxy masterSurvey) {
		// Marks every translation as not up to date.
		updateSurveyTranslations(user, masterSurvey, false);
	}
	
	/**
	 * Updates the main survey and its child surveys without marking the child surveys as out of date.
	 * @param user
	 * @param masterSurvey
	 */
	public static void updateSurveyAndChildren(User2 user, SurveyProxy masterSurvey) {
	    
		// Leaves the translations' up-to-date flags as they are.
		updateSurveyTranslations(user, masterSurvey, true);
	}
	
	
	public static void notifySurveyBehaviorUpdated(User2 user, SurveyProxy survey) {
        SurveyBehaviorUpdatedEvent surveyBehaveChanged = new SurveyBehaviorUpdatedEvent (null);
        surveyBehaveChanged.setUserId (user.getUserId ());
        surveyBehaveChanged.setSurveyId (survey.getSurveyId ());
        surveyBehaveChanged.setSurveyName (survey.getSurveyName ());
        EventBusManager.instance().send(surveyBehaveChanged, 4, 21);
	}

	/**
	 * Updates the survey and, for a main survey, all its translated surveys.
	 * @param user
	 * @param masterSurvey
	 */
    private static void updateSurveyTranslations(User2 user, SurveyProxy masterSurvey, boolean childrenIsUpToDate) {

        // The main record is stored first and the translations after it. For a child survey, or a
        // survey with one language, only the given record is stored.
        updateSurveyRecord(user, masterSurvey, masterSurvey.getLanguageCode());
        ArrayList languages = masterSurvey.getSurveyLanguages();
        
        // Update the child surveys
        if (masterSurvey.isMainSurvey() && languages.size() > 1) {
            try {
                masterSurvey.copySettingsToChildSurveys();
                for (Iterator iterator = languages.iterator(); iterator.hasNext();) {
                    String languageCode = (String) iterator.next();
                    if (!masterSurvey.getLanguageCode().equals(languageCode)) {
                        SurveyProxy translatedSurvey = masterSurvey.getSurveyByLanguage (languageCode);
                        // When the flag is false, each translation is flagged out of date in both
                        // attributes and data before it is stored.
                        if (!childrenIsUpToDate) {
                        	translatedSurvey.setIsAttributesUpToDate (false);
                        	translatedSurvey.setIsUpToDate (false); 
                        }
                        updateSurveyRecord(user, translatedSurvey, languageCode);
                        // Each translation is unlocked right after its own update, not at the end
                        // of the loop.
                        translatedSurvey.releaseLock();
                    }
                }
            }
            catch (LockException exc) { 
                // A lock conflict on any translation is reported as SurveySecurityException.
                // Translations handled before it stay updated.
                throw new SurveySecurityException("SurveyManager.updateSurvey(): Was not able to update child surveys in  main survey "+masterSurvey.getSurveyId()+"\n " + Utilities.getStackTraceAsString (exc)); }
        }
    }

    /**
     * Special update method for translated surveys.
     *
     * @param user
     * @param masterSurvey
     * @param survey
     * @param lang
     * @param isLocked if false, the lock on the main survey is released
     */
    public static void updateTranslatedSurvey(User2 user, SurveyProxy masterSurvey, SurveyProxy survey, String lang, boolean isLocked) {
        // The translation's name is forced to "<main name> (<lang>)", for example "Feedback (de)".
        String correctName = masterSurvey.getSurveyName () + " (" + lang + ")";
        if (!survey.getSurveyName ().equals (correctName)) 
            survey.setSurveyName (correctName);
        updateSurveyRecord (user, survey, lang);
        // The translated survey is stored and unlocked before the main survey is touched. The main
        // survey's lock is released only when isLocked is false.
        survey.releaseLock ();
        masterSurvey.removeTranslatedSurvey (survey.getSurveyId ());

        masterSurvey.setSurveyData (lang, survey.getSurveyData ());
        if (!isLocked)
            masterSurvey.releaseLock ();

        log.info ("SurveyManager.updateSurvey(): has updated survey '" + survey.getSurveyName () + "' ( " + lang + "). Main survey id: " + masterSurvey.getSurveyId () + ".");
    }

    /**
     * Locks the survey for a special user and starts a SurveySectionArrangeThread with ARRANGE_TYPE_SAVE on it.
     * @param user
     * @param masterSurvey
     */
    public static void runChildSurveyTaskCreate(User2 user, SurveyProxy masterSurvey) {
        // Works on a proxy owned by a special user with lock timeout -5. The caller's own lock is
        // given up inside lockSurveyForRespondentDeletion.
        SurveyProxy workSurvey = lockSurveyForRespondentDeletion (user, -5, masterSurvey);
        SurveySectionArrangeThread thread = new SurveySectionArrangeThread(workSurvey, SurveySectionArrangeThread.ARRANGE_TYPE_SAVE);
        thread.start();
    }
    
    /**
     * Locks the survey for a special user and starts a SurveySectionArrangeThread with ARRANGE_TYPE_SAVE_NO_CHECK on it.
     * @param user
     * @param masterSurvey
     */
    public static void runChildSurveyTaskRefresh(User2 user, SurveyProxy masterSurvey) {
        SurveyProxy workSurvey = lockSurveyForRespondentDeletion (user, -5, masterSurvey);
        SurveySectionArrangeThread thread = new SurveySectionArrangeThread(workSurvey, SurveySectionArrangeThread.ARRANGE_TYPE_SAVE_NO_CHECK);
        thread.start();
    }

   /**
    * Get the value of a survey attribute from the database.
    * @param surveyId
    * @param name
    * @return the value
    * @throws PersistenceException
    */
   public static String getSurveyValue(long surveyId, String name) throws PersistenceException {
       com.bridalix.survey.database.SurveyDB surveyDB = new com.bridalix.survey.database.SurveyDB();
       return surveyDB.getAttribute(surveyId, name);
   }

   public com.bridalix.survey.util.PortalLayoutInfo getSurveyFilter (User2 user) {
       return TemplateManager.getInstance().getTemplateSet(user, 4);      
   }
   
    /**
     * Stores the survey in the database
     *
     * @param user
     * @param survey
     * @param lang
     * @throws PersistenceException
     * @throws SurveySecurityException
     */
	private static void updateSurveyRecord(User2 user, SurveyProxy survey, String lang) {
		log.debug("SurveyManager.updateSurvey(): About to update survey "+survey.getSurveyId());
		
	    // Set last updated on the survey. If the survey is locked by another user, then the time-stamp 
	    // is not set.
	    if(survey.isMainSurvey ()){
            // A main survey needs role 2 or 12. A child needs role 2, 12 or 14 on its main survey.
            boolean is_brewer = hasSurveyAccess(user, survey.getSurveyId(), 2);
            boolean is_publisher = hasSurveyAccess(user, survey.getSurveyId(), 12);
            if (!is_brewer && !is_publisher) {
                throw new SurveySecurityException();
            }
            try{
                // A lock held by another user only skips the last-updated stamp; the record is
                // still stored below.
                survey.setTimeoutValue(com.bridalix.survey.util.TimeUtil.getLongTime());
            }catch (LockException le){
                log.debug("SurveyManager.updateSurvey(): Was not able to set last updated value on survey "+survey.getSurveyId()+", survey was locked by another user");
            }
	    }
	    else
	    	{
	    	// Check if the user has these access types to the Main survey
	    	if (!(hasSurveyAccess(user, survey.getSurveyIdValue(), 2) || 
	    			hasSurveyAccess(user, survey.getSurveyIdValue(), 12) ||
	    			 hasSurveyAccess(user, survey.getSurveyIdValue(), 14)))
	    			{throw new SurveySecurityException();}
	    	}

		com.bridalix.survey.database.SurveyDB surveyDB = null;

		try {
			long folderId = survey.getSurveyGroupId ();
                
            boolean nameChanged = false;
                        
	        // A missing "surveyName" entry counts as unchanged.
	        Boolean changed = (Boolean) survey.getSurveyData ().getChangedAttributes ().get ("surveyName");
	        
           
            if (changed != null)
                nameChanged = changed.booleanValue ();
                             
            survey.getSurveyData ().setLastModified (com.bridalix.survey.util.TimeUtil.getLongTime ());
            surveyDB = new com.bridalix.survey.database.SurveyDB();
            surveyDB.update(survey.getSurveyData (), lang);

            // Surveys in folder -3 are stored, but get no folder-listing update, cache update or
            // SurveyUpdatedEvent.
            if (folderId != -3) {
            	SurveyFolder parentGroup = getSurveyFolder(user, folderId);
                // Find the item that represents this survey in its folder.
            	ListItem item = parentGroup.getSurveyItem (survey.getSurveyId ());

                // Has the content type changed?
                Integer value = (Integer)item.getAttribute();
                int creationType = survey.getContentType ();
                // A missing attribute counts as a content type change, so the folder is rewritten.
                boolean creationTypeChanged = !(value != null && value.intValue() == creationType);
                item.setListItemName(survey.getSurveyName ());
                item.setAttribute(new Integer (creationType));
                    
                // Update the entry in the cache
                CacheManager.updateSurvey (survey.getSurveyData ());
                // The folder cache and the resource name are rewritten only when the name or the
                // content type changed.
                if (nameChanged || creationTypeChanged) { 
                	CacheManager.updateFolder (parentGroup.getFolder ()); // only update folders if the name or content type has changed
                	ResourceNameManager.setResourceName (3, survey.getSurveyId (), survey.getSurveyName ());
                }
                
                SurveyUpdatedEvent event = new SurveyUpdatedEvent(null);
                event.setUserId (user.getUserId ());
                event.setLogin (user.getLogin ());
                event.setSurveyId (survey.getSurveyId());
                event.setSurveyName(survey.getSurveyName ());
                
                if (survey.getContentType() == 1) {
                    event.setQuestionLibrary (true);
                }
                else
                    event.setQuestionLibrary (false);
                
                // Check if the survey is a panel sign-up survey.
                boolean isPanelSignupSurvey = Boolean.parseBoolean(survey.getAttribute("panelSignUp"));
                event.setPanelSignupSurvey(isPanelSignupSurvey);
                    
                EventBusManager.instance().send(event, 4, 22, survey.getSurveyId());
                    
                }
			}
		catch (com.bridalix.survey.persistence.PersistenceException exc) {
            	// In case of any error, remove item from Cache.
                SurveyProxy cachedSurvey;
                // On a database error the main survey is dropped from the cache, its parent for a
                // child survey, so the next getSurvey reloads it from the database.
                if (!survey.isMainSurvey()) 
                  cachedSurvey = SurveyManager2.getSurvey(
                          SystemGlobals.getSystemUser(),
                           survey.getSurveyIdValue());
                else
                  cachedSurvey = survey;
                  
                CacheManager.removeSurvey(cachedSurvey.getSurveyData ().getSurveyId());
                exc.addMethodCallTrace("SurveyManager.updateSurvey()");
			throw exc;
		}
	}

	public static void updateAllLanguages (SurveyProxy survey, User2 user, boolean isLocked)
		{
		ArrayList languages = survey.getSurveyLanguages();
		String mainSurveyLanguageCode = survey.getLanguageCode();
		long masterId = survey.getSurveyId();
		
		for (int i=0; i<languages.size(); i++) {
		    // Lookup the other languages and update them
		    String languageCode = (String) languages.get(i);
            // The main language is skipped; only the translations are updated.
            if (languageCode.equals(mainSurveyLanguageCode)) {
                continue;
            }
		    
		    SurveyProxy survey2 = getSurveyForLanguage (user, masterId, (String) languages.get (i));
		    updateTranslatedSurvey (user, survey, survey2, languageCode, isLocked);
		}
		}
    
	   /**
     * Update the properties of a folder
     *
     * @param user
     * @param folder
     * @exception PersistenceException A database error occured
     * @exception SurveySecurityException The user does not have access to
     *  * update the folder.
     */
    public static void updateSurveyFolder(User2 user, SurveyFolder folder) {
        
        try {
            // Check if the user has access
            long folderId = folder.getFolderId();
            // Requires role 2. Without it, SurveySecurityException is thrown and nothing is
            // written.
            if (hasFolderAccess(user, folderId, 2)) {
                folder.acquireLock();
                com.bridalix.survey.database.SurveyFolderDB surveyFolderDB = new com.bridalix.survey.database.SurveyFolderDB();
                folder.setLastModified (com.bridalix.survey.util.TimeUtil.getLongTime ());
                surveyFolderDB.updateFolder(folder.getFolder());
                
                // Update the folder list of the parent (if the folder has a parent).
    			if (folderId > 0) {
    				// Only folders with a positive id appear in a parent's listing.
    				SurveyFolder parentGroup = getSurveyFolder(user, folder.getParentFolderId ());
    				ListItem item = parentGroup.getFolderItem (folderId);	
    				item.setListItemName(folder.getTitle());
    				CacheManager.updateFolder (parentGroup.getFolder ());
                }
                
                //Fire SurveyFolderUpdatedEvent
    			if (folderId != -3 && !SurveyManager2.isInTrash (folderId))  {
                    // No event is sent for folder -3 or folders under the trash.
                    SurveyFolderUpdatedEvent folderUpdatedEvent = new SurveyFolderUpdatedEvent (null);
                    folderUpdatedEvent.setUserId(user.getUserId ());
                    folderUpdatedEvent.setFolderId (folderId);
                    folderUpdatedEvent.setFolderTitle(folder.getTitle());
                    
                    EventBusManager.instance().send(folderUpdatedEvent, 4, 27);
                }
                
                CacheManager.updateFolder (folder.getFolder ());
                
                ResourceNameManager.setResourceName (2, folderId, folder.getTitle ());
                
                folder.releaseLock();
                
            }
            // else user dosn't have access to folder
            else
                throw new SurveySecurityException();
        }
        
        catch (com.bridalix.survey.persistence.PersistenceException exc)
        	{exc.addMethodCallTrace("SurveyManager.updateSurveyFolder()");
        	throw exc;}
    }
    
    /**
     * Runs through the translated surveys of the main survey and removes the language version
     * from the main survey for each translated survey that is not up to date.
     * @param defaultSurvey
     * @param user
     */
	public static void validateChildSurveys(SurveyProxy defaultSurvey, User2 user) {
		log.debug("SurveyManager.validateAndFixChildSurveys(): Trying to validate and fix translated surveys that 'needs update'");
		
		ArrayList languages = defaultSurvey.getSurveyLanguages();
		String mainSurveyLanguageCode = defaultSurvey.getLanguageCode();
		long masterId = defaultSurvey.getSurveyId();
		
		for (int i=0; i<languages.size(); i++) {
		    String languageCode = (String) languages.get(i);
            if (languageCode.equals(mainSurveyLanguageCode)) {
                continue;
            }
		    
		    SurveyProxy translatedSurvey = getSurveyForLanguage (user, masterId, (String) languages.get (i));
		    translatedSurvey = getSurveyForLanguage (user, masterId, (String) languages.get (i));
		    // A language version whose translated survey is not up to date is removed from the
		    // main survey.
		    boolean isUpToDate = translatedSurvey.isUpToDate();
		    if (!isUpToDate)
		        defaultSurvey.deleteLanguageVersion(languageCode);
		}
		
	}

	/**
     * Locks a survey for a special user, so it can be used for delete of respondents.
     * @param user
     * @param lockTimeout
     * @param master
     * @throws LockException if the survey is locked by another user or process
     */
    public static SurveyProxy lockSurveyForRespondentDeletion(User2 user,
            int lockTimeout, SurveyProxy master) {
        LockManager lockManager = LockManager.getInstance();
            String lockId = master.getLockId();
                    
            // The special user is created first. The caller's own lock is released, and any
            // remaining lock means another user or process holds it, which throws LockException.
            User2 newUser = UserManager.createSpecialUser(lockTimeout, user.getPreferences()
                            .getLanguage()); // use this user to lock for deletion
            
            // If the current user has the lock, release it so the new user can lock the survey.
            if (lockManager.hasLock(lockId) && lockManager.isLockedBy(user.getUserId(), lockId))
                master.releaseLock();
                

            // If another process has the lock, throw lock exception.
            if (lockManager.hasLock(lockId)){
                log.debug("SurveyManager.deleteRespondents(): Survey is already locked by another user/process, throw LockException");
                throw new LockException("Survey is already locked by another user/process");
            }
            
            // Get a survey which is owned by the new user and lock it.
            SurveyProxy currentSurvey = new SurveyProxy(master.getSurveyData(), newUser);
            // The returned proxy shares the master's survey data but is locked by the special
            // user.
            currentSurvey.acquireLock();
                
            return currentSurvey;
    }

    /**
     * Returns whether a folder is in the trash.
     * @param folderId
     * @return true if the trash folder is an ancestor of the folder
     */
    public static boolean isInTrash(long folderId){    
        long currentFolderId = folderId;
        // Walks up the parents until 0, -4 or -1, and is true only when the walk ends at -4.
        // Example: 12 → 7 → -4 is true, while 12 → 7 → -1 is false.
        while (currentFolderId != 0 && currentFolderId != -4 && currentFolderId != -1) {        
            SurveyFolder newFolder = SurveyManager2.getSurveyFolder (SystemGlobals.getSystemUser(), currentFolderId);
            currentFolderId = newFolder.getParentFolderId();
        }
        if (currentFolderId == -4){
            return true;
        }
        else{
            return false;
        }
    }
   
    /**
     * Check if a folder is inside another folder in the folder tree.
     * Will return false if the two folder id's are equal.
     * @param folderId
     * @param ancestorId
     * @return true if ancestorId is reached when tracing up from folderId
     */
    public static boolean isDescendantFolder (long folderId, long ancestorId) {
        // A folder is never its own descendant.
        if (folderId==ancestorId)
            return false;
        
        long currentFolderId = folderId;
        // The walk also stops at 0, -4 and -1. Asking about ancestor -1 or -4 is true whenever the
        // chain reaches that id.
        while (currentFolderId != ancestorId && currentFolderId != 0 && currentFolderId != -4 && currentFolderId != -1) {        
            SurveyFolder newFolder = SurveyManager2.getSurveyFolder (SystemGlobals.getSystemUser(), currentFolderId);
            currentFolderId = newFolder.getParentFolderId();
        }
        if (currentFolderId == ancestorId){
            return true;
        }
        else{
            return false;
        }
    }
    
 
    /**
     * Returns true if the survey's "panelSignUp" attribute is "true".
     */
    public static boolean isPanelSignUpSurvey (SurveyProxy survey) {
        if (survey == null)
            return false;
         // Only the exact string "true" counts.
         if (Utilities.isEqual (survey.getAttribute("panelSignUp"), Boolean.toString(true)))
             return true;
        return false;
    }
    
    /**
     * Stores the survey attributes in the database and updates the cache.
     * @param survey
     */
    public static void storeSurveyAttributes(SurveyProxy survey){
        
        com.bridalix.survey.database.SurveyDB surveyDB;
        surveyDB = new com.bridalix.survey.database.SurveyDB();
        surveyDB.storeSurveyAttributes(survey.getSurveyData(), null, survey.getLanguageCode());            
        CacheManager.updateSurvey (survey.getSurveyData ());
    }
    
    
    /**
     * Handles respondent and question events for the surveys.
     * @param event
     */
	@Override
	public void handleEvent(Event event) {

		// Every branch logs failures and returns normally, so no exception reaches the event bus.
		if (event instanceof PostDeleteRespondentsEvent) {
            try {
                PostDeleteRespondentsEvent deleteRespondentsEvent = (PostDeleteRespondentsEvent) event;
                Survey2 deleteSurvey = getSurvey (SystemGlobals.getSystemUser (), deleteRespondentsEvent.getSurveyId ()).getSurveyData ();
                // Store the time when respondents were last deleted
                updateLastRespondentDeleteTime(deleteSurvey);
            }
            catch (com.bridalix.survey.persistence.PersistenceException e) {
                log.warn("SurveyManager.handleEvent(): unable to handle PostDeleteRespondentsEvent: "+Utilities.getStackTraceAsString (e));
            }	
            // Returns right away; the branches below are not checked.
            return;
        }
	    if (event instanceof NewQuestionEvent) {
		try {
		    NewQuestionEvent newQuestionEvent = (NewQuestionEvent) event;
		    SurveyProxy currentSurvey =
			getSurvey (UserManager.getUserById (SystemGlobals.getSystemUser (), newQuestionEvent.getUserId ()), newQuestionEvent.getSurveyId ());
		    QuestionGroupList pagesList = currentSurvey.getQuotaList ();
		   
		    // A survey without pages has nothing to renumber.
		    if (pagesList == null || pagesList.size() == 0)
			return;
		    
		    int firstQuestionHit = newQuestionEvent.getQuestionNo ();
		    QuestionGroup pageList;
		    
		    int adjustQuestionNumbersReturn;
		    for (int i=0; i<pagesList.size(); i++) {
			pageList = pagesList.getGroup (i);
			
			adjustQuestionNumbersReturn = adjustQuestionNumbers (pageList, firstQuestionHit, 1, false);
			
			// Pages whose numbers were shifted are passed to removeItem.
			if (adjustQuestionNumbersReturn == 1) {
			    currentSurvey.updateQuota (pageList);
			}
		    }
		}
		catch (com.bridalix.survey.persistence.PersistenceException e) {
		    log.warn("SurveyManager.handleEvent(): unable to handle NewQuestionEvent: "+Utilities.getStackTraceAsString (e));
		}
		catch (LockException exc)
			{log.warn("SurveyManager.handleEvent(): unable to handle NewQuestionEvent: "+Utilities.getStackTraceAsString (exc));}
		catch (SurveySecurityException exc)
			{log.warn("SurveyManager.handleEvent(): unable to handle NewQuestionEvent: "+Utilities.getStackTraceAsString (exc));}
        }
        
        if (event instanceof QuestionDeletedEvent) {
            try {
                QuestionDeletedEvent questionDeletedEvent = (QuestionDeletedEvent) event;
                SurveyProxy currentSurvey =
                    getSurvey (UserManager.getUserById (SystemGlobals.getSystemUser (), questionDeletedEvent.getUserId ()), questionDeletedEvent.getSurveyId ());
                QuestionGroupList pagesList = currentSurvey.getQuotaList ();
               
                if (pagesList == null || pagesList.size() == 0)
                    return;
                
                int firstQuestionHit = questionDeletedEvent.getQuestionNo ();
                QuestionGroup pageList;
                
                int adjustQuestionNumbersReturn;
                // Runs from the last page to the first. If removeItem shrinks pagesList, the lower
                // indices still to visit are not affected.
                for (int i=pagesList.size()-1; i>=0; i--) {
                    pageList = pagesList.getGroup (i);
                    
                    adjustQuestionNumbersReturn = adjustQuestionNumbers (pageList, firstQuestionHit, -1, true);
                    
                    switch (adjustQuestionNumbersReturn) {
                        case 1:
                            currentSurvey.updateQuota (pageList);
                            break;
                        case 2:
                            // Result 2 means the page refers to exactly the changed question; its
                            // quota is deleted.
                            currentSurvey.deleteQuota (pageList.getQuotaId ());
                            break;
                        default:
                            break;
                    }
                    
                }
            }
            catch (com.bridalix.survey.persistence.PersistenceException e) {
                log.warn("SurveyManager.handleEvent(): unable to handle QuestionDeletedEvent: "+Utilities.getStackTraceAsString (e));
            }
    		catch (LockException exc)
    			{log.warn("SurveyManager.handleEvent(): unable to handle QuestionDeletedEvent: "+Utilities.getStackTraceAsString (exc));}
    		catch (SurveySecurityException exc)
    			{log.warn("SurveyManager.handleEvent(): unable to handle QuestionDeletedEvent: "+Utilities.getStackTraceAsString (exc));}
            
        }
        
        if (event instanceof QuestionUpdatedEvent) {
            try {
                QuestionUpdatedEvent questionUpdatedEvent = (QuestionUpdatedEvent) event;
                SurveyProxy currentSurvey =
                    getSurvey (UserManager.getUserById (SystemGlobals.getSystemUser (), questionUpdatedEvent.getUserId ()), questionUpdatedEvent.getSurveyId ());
                QuestionGroupList pagesList = currentSurvey.getQuotaList ();
               
                if (pagesList == null || pagesList.size() == 0)
                    return;
                
                int firstQuestionHit = questionUpdatedEvent.getQuestionNo ();
                QuestionGroup pageList;
                
                int adjustQuestionNumbersReturn;
                for (int i=pagesList.size()-1; i>=0; i--) {
                    pageList = pagesList.getGroup (i);
                    
                    // A shift of 0 only detects pages that refer to the updated question.
                    adjustQuestionNumbersReturn = adjustQuestionNumbers (pageList, firstQuestionHit, 0, true);
                    
                    switch (adjustQuestionNumbersReturn) {
                        case 1:
                            currentSurvey.updateQuota (pageList);
                            break;
                        case 2:
                            currentSurvey.deleteQuota (pageList.getQuotaId ());
                            break;
                        default:
                            break;
                    }
                    
                }
            }
            catch (com.bridalix.survey.persistence.PersistenceException e) {
                log.warn("SurveyManager.handleEvent(): unable to handle QuestionUpdatedEvent: "+Utilities.getStackTraceAsString (e));
            }
            catch (LockException exc)
        		{log.warn("SurveyManager.handleEvent(): unable to handle QuestionUpdatedEvent: "+Utilities.getStackTraceAsString (exc));}
            catch (SurveySecurityException exc)
        		{log.warn("SurveyManager.handleEvent(): unable to handle QuestionUpdatedEvent: "+Utilities.getStackTraceAsString (exc));}
            
        }
        
        if (event instanceof QuestionMovedEvent) {
            try {
                QuestionMovedEvent questionMovedEvent = (QuestionMovedEvent) event;
                SurveyProxy currentSurvey =
                    getSurvey (UserManager.getUserById (SystemGlobals.getSystemUser (), questionMovedEvent.getUserId ()), questionMovedEvent.getSurveyId ());
                QuestionGroupList pagesList = currentSurvey.getQuotaList ();
                
                if (pagesList == null || pagesList.size() == 0)
                    return;
                
                // Only the question number moves. Pages are renumbered by moveQuestionNumbers, and
                // a move to the same position does nothing.
                int oldPosition = questionMovedEvent.getOldQuestionNo ();
                int newPosition = questionMovedEvent.getNewQuestionNo ();
                
                // If the old and new positions are the same, do nothing.
                if (oldPosition == newPosition)
                    return;
                
                QuestionGroup pageList;
                
                boolean questionPositionModified;
                for (int i=0; i<pagesList.size(); i++) {
                    pageList = pagesList.getGroup (i);
                    
                    questionPositionModified = moveQuestionNumbers (pageList, oldPosition, newPosition);
                    
                    if (questionPositionModified) {
                        currentSurvey.updateQuota (pageList);
                    }
                }
            }
            catch (com.bridalix.survey.persistence.PersistenceException e) {
                log.warn("SurveyManager.handleEvent(): unable to handle QuestionMovedEvent: "+Utilities.getStackTraceAsString (e));
            }
            catch (LockException exc)
        		{log.warn("SurveyManager.handleEvent(): unable to handle QuestionMovedEvent: "+Utilities.getStackTraceAsString (exc));}
            catch (SurveySecurityException exc)
        		{log.warn("SurveyManager.handleEvent(): unable to handle QuestionMovedEvent: "+Utilities.getStackTraceAsString (exc));}
            
        }
        
        if (event instanceof RespondentDeletedEvent) {
            try {
                RespondentDeletedEvent respondentDeletedEvent = (RespondentDeletedEvent) event;
                SurveyProxy currentSurvey =
                    getSurvey (UserManager.getUserById (SystemGlobals.getSystemUser (), respondentDeletedEvent.getUserId ()), respondentDeletedEvent.getSurveyId ());
                QuestionGroupList pagesList = currentSurvey.getQuotaList ();
                
                if (pagesList == null || pagesList.size() == 0)
                    return;
                
                QuestionGroup page;

                // Every page's flag is cleared and the survey state reset, whichever respondent
                // was affected.
                for (int i=0; i<pagesList.size(); i++) {
                    page = pagesList.getGroup (i);
                    currentSurvey.updateQuota (page, false);
                }
                
                currentSurvey.resetSurveyState ();
            }
            catch (com.bridalix.survey.persistence.PersistenceException e) {
                log.warn("SurveyManager.handleEvent(): unable to handle RespondentDeletedEvent: "+Utilities.getStackTraceAsString (e));
            }
            catch (SurveySecurityException exc)
    			{log.warn("SurveyManager.handleEvent(): unable to handle RespondentDeletedEvent: "+Utilities.getStackTraceAsString (exc));}
            
        }
        
        if (event instanceof RespondentReopenedEvent) {
            try {
                RespondentReopenedEvent respondentReopenedEvent = (RespondentReopenedEvent) event;
                SurveyProxy currentSurvey =
                    getSurvey (UserManager.getUserById (SystemGlobals.getSystemUser (), respondentReopenedEvent.getUserId ()), respondentReopenedEvent.getSurveyId ());
                QuestionGroupList pagesList = currentSurvey.getQuotaList ();
                
                if (pagesList == null || pagesList.size() == 0)
                    return;
                
                QuestionGroup page;

                for (int i = 0; i < pagesList.size(); i++) {
                    page = pagesList.getGroup (i);
                    currentSurvey.updateQuota (page, false);
                }
                
                currentSurvey.resetSurveyState ();
            }
            catch (com.bridalix.survey.persistence.PersistenceException e) {
                log.warn("SurveyManager.handleEvent(): unable to handle RespondentReopenedEvent: "+Utilities.getStackTraceAsString (e));
            }
            catch (SurveySecurityException exc)
    			{log.warn("SurveyManager.handleEvent(): unable to handle RespondentReopenedEvent: "+Utilities.getStackTraceAsString (exc));}
            
        }
    }

    /**
     * Shifts the question number of the group and its sub groups by modifyByValue
     * when it is at or after firstQuestionHit.
     *
     * @param group
     * @param firstQuestionHit     The question number that changed
     * @param modifyByValue     The value to shift by.
     * @param isQuestionfield if true, a group at exactly firstQuestionHit returns 2
     * @return 0 if nothing changed, 1 if a question number was changed, 2 if the group refers to the changed question
     */
    private int adjustQuestionNumbers(QuestionGroup group, int firstQuestionHit, int modifyByValue, boolean isQuestionfield) {
        if (group == null)
            return 0;
        
        int adjustQuestionNumbersReturn = 0;
        // The group size is treated as a question number. Example: a page at question 5 becomes 6
        // when a question is inserted at 3 (+1), and becomes 4 when question 3 is deleted (-1). A
        // hit beyond the group's number leaves it unchanged.
        if (firstQuestionHit<=group.getGroupSize()) {
            // With isQuestionfield true, a group sitting exactly on the hit question is not
            // shifted. A shift of 0 never changes anything, so a call with 0 can only return 0 or
            // 2.
            if (!isQuestionfield || firstQuestionHit != group.getGroupSize ()) {
                if (modifyByValue != 0) {
                    group.setGroupSize (group.getGroupSize () + modifyByValue);
                    adjustQuestionNumbersReturn = 1;
                }
            }
            else {
                // Returns 2 at once, before any sub-groups are visited, so nothing below this
                // group is shifted.
                return 2;
            }
        }
        
        QuestionGroupList sublist = group.getSubGroups ();
        if (sublist != null && sublist.size() != 0)
            for (int j=0; j<sublist.size(); j++) {
                int subGroupResult = adjustQuestionNumbers (sublist.getGroup (j), firstQuestionHit, modifyByValue, isQuestionfield);
                // The result is the highest value seen among this group and its sub-groups, and
                // the loop stops at the first 2. Sub-groups visited before that 2 keep any shift
                // already applied.
                if (adjustQuestionNumbersReturn < subGroupResult)
                    adjustQuestionNumbersReturn = subGroupResult; // keep the highest return value
                if (adjustQuestionNumbersReturn == 2)
                    break;
            }
        
        return adjustQuestionNumbersReturn;
    }
    
    /**
     * Updates the question number of the group and its sub groups when a question
     * is moved from oldPosition to newPosition.
     *
     * @param group
     * @param oldPosition The old position of the moved question
     * @param newPosition The new position of the moved question
     * @return true if any question number was changed
     */
    private boolean moveQuestionNumbers(QuestionGroup group, int oldPosition, int newPosition) {
        if (group == null)
            return false;
        
        boolean positionModified = false;
        
        int lastQuestionHit = group.getGroupSize ();
        
        // Example for a move from 2 to 5: a group at 2 becomes 5, one at 4 becomes 3 and one at 5
        // becomes 4. For a move from 5 to 2: a group at 5 becomes 2, one at 3 becomes 4 and one at
        // 2 becomes 3. Groups outside the moved range are untouched.
        if (lastQuestionHit == oldPosition) {
            group.setGroupSize (newPosition);
            positionModified = true;
        }
        else {
            // Go down
            if (newPosition < oldPosition && newPosition <= lastQuestionHit && lastQuestionHit < oldPosition) {
                group.setGroupSize (lastQuestionHit + 1);
                positionModified = true;
            }
            
            // Go up
            if (oldPosition < newPosition && oldPosition < lastQuestionHit && lastQuestionHit <= newPosition) {
                group.setGroupSize (lastQuestionHit - 1);
                positionModified = true;
            }
        }
        
        QuestionGroupList sublist = group.getSubGroups ();
        if (sublist != null && sublist.size() != 0) {
            for (int i=0; i<sublist.size(); i++) {
                // The recursive call is on the left of ||, so it always runs. With the operands
                // swapped, sub-groups would be skipped once positionModified was true.
                positionModified = moveQuestionNumbers (sublist.getGroup (i), oldPosition, newPosition) || positionModified;
            }
        }
        return positionModified;
    }

    /**
     * Moves a list of surveys and folders to a target folder by creating a MoveSurveysAndFoldersActivity.
     *
     * @param user
     * @param currentFolderId
     * @param surveyIds
     * @param folderIds
     * @param targetFolderId
     * @param keepResponseQuotas
     * @return the result of creating the activity, -1 if access is denied, -4 if the target is inside
     * one of the folders, -6 if the target is one of the folders
     */
	public static long moveFoldersAndSurveys(User2 user, long currentFolderId, 
			com.bridalix.survey.util.LongList surveyIds, com.bridalix.survey.util.LongList folderIds, 
			long targetFolderId, boolean keepResponseQuotas) {

		// Target 0 and any id below -1 are rejected, so -1 and positive ids are the only valid
		// targets.
		if (user == null)
			throw new IllegalArgumentException("SurveyManager.moveFoldersAndSurveys(): User is null. Folders: "+folderIds.toString());
		else if (targetFolderId == 0 || targetFolderId < -1)
			throw new IllegalArgumentException("SurveyManager.moveFoldersAndSurveys(): Invalid target folder id: "+targetFolderId+", user: "+user.getUserName());

		// SECURITY CHECK

		boolean userIsSuperAdmin = AccessControl.isSuperUser (user);
		
		// Verify access on the target folder
		if (!userIsSuperAdmin && !hasFolderAccess (user, targetFolderId, 0)) {
			return -1;
		}
		
		// Verify that we do not move a folder into one of its subfolders or the selected folder to itself
		for (int i=0; folderIds != null && i<folderIds.size(); i++) {
			// The descendant check runs even for super users. Example: moving folder 7 into 12,
			// where 12 lies under 7, returns -4, while moving 7 into 7 returns -6.
			if (isDescendantFolder (targetFolderId, folderIds.get (i))) {
				return -4;
			}
			else if (targetFolderId == folderIds.get (i)) {
				return -6;
			}
			else if (!userIsSuperAdmin && !hasFolderAccess (user, folderIds.get(i), 0)) {
				return -1;
			}
		}
		
		// Super users skip the survey access checks; everyone else needs role 0 on each survey.
		for (int i=0; surveyIds != null && i<surveyIds.size() && !userIsSuperAdmin; i++) {
			if (!hasSurveyAccess (user, surveyIds.get (i), 0)) {
				return -1;
			}
		}				
		
		MoveSurveysAndFoldersActivity activity = new MoveSurveysAndFoldersActivity();
		activity.setActivityName("Move Folder Activity");
		activity.setStartDate(com.bridalix.survey.util.TimeUtil.getLongTime());
		Utilities.truncate(targetFolderId+": "+(folderIds != null?folderIds.toString():"")+": "+(surveyIds!=null?surveyIds.toString():""), 255);
		// Parameters are stored as "<folderIds>,<targetFolderId>".
		activity.setParameters(folderIds+","+targetFolderId);
		activity.setCurrentFolderId(currentFolderId);
		activity.setFolderIds(folderIds);
		activity.setSurveyIds(surveyIds);
		activity.setTargetFolderId(targetFolderId);
		activity.setKeepPermissions(keepResponseQuotas);
		activity.setUserId (user.getUserId ());
		
	    try {
	    	// An activity failure is logged and rethrown, not turned into a return code.
	    	return ActivityManager.createActivity(activity, true);
		} catch (Exception exc) { // the ActivityException createActivity throws undeclared
			log.error("SurveyManager.moveFolder: Could not create activity. targetFolder="+targetFolderId+". "+exc.getMessage());
			throw exc;
		}
	}

	   /**
     * Get the survey folder id from the database
     *
     * @param surveyId The survey ID
     * @return the folder id
     */
	public static long getSurveyFolderId (long surveyId) {
		SurveyDB sdb = new SurveyDB ();
		return sdb.getFolderId(surveyId);
	}
    
	private static boolean surveyExistsInCache (long surveyId) {		
        Survey2 cachedSurvey = null;
            cachedSurvey = CacheManager.getSurveyById (surveyId);
		        
		return (cachedSurvey != null);
	}

	/**
     * Get the survey content type from the database
     *
     * @param surveyId The survey ID
     * @return	int corresponding to content type 
     */
	private static int getContentTypeFromDb(User2 user, long surveyId) {
		SurveyDB sDb = new SurveyDB ();
		return sDb.getContentType(surveyId);		
	}
	
    
    /**
     * Writes (or updates) the timestamp when the last respondent was deleted
     *
     * @param dbObj The survey
     */
    protected static void updateLastRespondentDeleteTime(Survey2 dbObj){
        try{
            // The timestamp is set on the survey in memory before it is stored. A failed store is
            // only logged.
            dbObj.setAttribute("lastRespondDelete", "" + com.bridalix.survey.util.TimeUtil.getLongTime());
            SurveyDB sDb = new SurveyDB ();
            sDb.storeSurveyAttribute(dbObj, "lastRespondDelete");        
        } catch (Exception exc) {
            log.warn("Survey.updateLastRespondentDeleteTime(): Unable to store the timestamp: "+Utilities.getStackTraceAsString (exc));
        }
    }

    /**
     * Gets the number of running surveys
     *
     * @return Number of running surveys
     */
    public static int getRunningSurveyCount() {
        log.debug("SurveyManager.getRunningSurveyCount(): start ");

        SurveyDB sDb = new SurveyDB ();

        int runningSurveyCount = sDb.getRunningSurveyCount (com.bridalix.survey.util.TimeUtil.getLongTime ());

        log.debug("SurveyManager.getRunningSurveyCount(): end ");
        return runningSurveyCount;
    }

    /**
     * Gets the most active surveys
     *
     * @return List of the surveys
     */    
    public static java.util.ArrayList getSurveyList(int number){
    	SurveyDB sDb = new SurveyDB ();
    	
    	java.util.ArrayList topSurveys = sDb.getMostActiveSurveys (number);
    	
		// Set the resource name of each survey
		for (int i=0; topSurveys!=null && i<topSurveys.size(); i++) 
		{
			ListItem l = (ListItem) topSurveys.get(i);
			l.setListItemName (ResourceNameManager.getResourceName (3, l.getListItemId ()));
		}
    	
    	return topSurveys;
    }

    /**
     * Gets the total number of surveys.
     *
     * @return Number of total surveys
     */
    public static int getTotalSurveyCount() {
        log.debug("SurveyManager.getTotalSurveyCount(): start ");

        SurveyDB sDb = new SurveyDB ();

        int totalSurveyCount = sDb.getTotalSurveyCount ();

        log.debug("SurveyManager.getTotalSurveyCount(): end ");
        return totalSurveyCount;
    }

    /**
     * Gets the number of folders that exist in system
     *
     * @return Number of folders
     */
    public static int getTotalFolderCount() {
    	// Counting starts at folder -1 and includes that folder itself.
    	return countFolders(-1L);
    }

	/**
	 * Counts the folder and all its sub-folders.
	 * @param parentId
	 * @return the number of folders
	 */
	private static int countFolders(long parentId) {
	        log.debug("SurveyManager.getTotalFolderCount(): start ");

	        SurveyFolder group = null;
	        ArrayList groups;
	        int count;

	        try {
	            // Each folder counts as 1 plus its sub-folders. Example: -1 with children 3 and 4,
	            // where 4 has child 9, gives 4.
	            count = 1;

	             group = getSurveyFolder(SystemGlobals.getSystemUser(),
	                                                           parentId);

	            groups = group.getSubFolders();
	        } catch (com.bridalix.survey.persistence.PersistenceException exc) {
	        	exc.addMethodCallTrace("SurveyManager.getTotalFolderCount()");                
	            throw exc;
	        }
	        catch (SurveySecurityException e) {
	            log.error("SurveyManager.getTotalFolderCount(): " + e.getMessage());
	            // A subtree the system user may not read counts as one folder.
	            return 1;
	        }

	            if (groups != null){
	                Iterator i = groups.iterator();
	                ListItem listItem = null;
	                while (i.hasNext()) {

	                    listItem = (ListItem) i.next();
	                    if (listItem != null) {
	                        count += countFolders(listItem.getListItemId());
	                    }
	                }
	            }
	            log.debug("SurveyManager.getTotalFolderCount(): end ");
	            return count;
	}
    /**
     * Provides reference to Singleton instance.
     *
     * @return singleton instance
     */
    public static SurveyManager2 getInstance() {
        return instance;
    }
   
    
	/**
	 * Find the survey creator's login using surveyID and languageID
	 * 
	 * @param surveyId
	 * @param languageId
	 * @return creator's login
	 * @throws PersistenceException
	 */
	public static String getSurveyLanguageCode(long surveyId, long languageId) throws PersistenceException {
		SurveyDB sdb = new com.bridalix.survey.database.SurveyDB();
		// Returns the creator's login name from the database, not a language code.
		return sdb.getCreatorLoginName(surveyId, languageId);
	}

}
