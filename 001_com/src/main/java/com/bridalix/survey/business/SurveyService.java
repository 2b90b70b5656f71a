/*
 * Loads surveys and folders from the stores into ReportRepository, wraps them in Survey and Folder
 * business objects for a given user, and carries out create, copy, translate, move, share, save
 * and delete operations on them, announcing most changes on the EventBusManager. Access checks
 * look first for a direct permission and then climb the folder tree through parent ids, loading
 * each folder as the system user. Saving a master survey saves its own language first and then
 * every translation. The single instance, built during class initialization, rebuilds the folder
 * cache, registers a cluster listener when enterprise features are on, and subscribes to bus
 * events. Its handler shifts, moves or removes quota question numbers when questions are added,
 * deleted, updated or moved, and recounts quotas on recipient and account events.
 */
package com.bridalix.survey.business;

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
import com.bridalix.survey.event.events.RecipientEvent;
import com.bridalix.survey.event.events.SurveyBehaviorUpdatedEvent;
import com.bridalix.survey.event.events.SurveyDeletedEvent;
import com.bridalix.survey.event.events.SurveyFolderDeletedEvent;
import com.bridalix.survey.event.events.SurveyUpdatedEvent;
import com.bridalix.survey.event.events.TranslatedSurveyDeletedEvent;
import com.bridalix.survey.event.events.UserAccountEvent;
import com.bridalix.survey.event.events.UserKeyLoginEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ResourceDescriptor;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import errors.SurveyException;
import app.survey.store.RespondentDao;
import app.survey.store.SurveyStore;
import app.survey.store.SurveyGroupStore;
import app.survey.store.SurveyGroupDao;
import app.survey.store.ConnectionPoolManager;
import app.survey.store.OrphanFolderFixer;
import app.survey.store.UserDao;
import DataAccess.GroupStore;
import survey.export.SurveyXmlFacade;

public class SurveyService implements IEventListener{
   /**
    * Sentinel meaning no folder has been found yet; canAccess starts its folder id here before
    * reading the real value from the cache or the store. It has the same value that nextSequenceId
    * takes to mean all creators.
    */
   public static final long   NO_FOLDER    = Long.MIN_VALUE;

   public static final int OP_ADD           = 0;
   public static final int OP_ADD_LISTENER  = 1;
   public static final int OP_APPEND        = 2;
   public static final int OP_BOOLEAN_VALUE = 3;
   public static final int OP_CLEAR_PERMISSIONS = 4;
   public static final int OP_CLOSE         = 5;
   public static final int OP_DEBUG         = 6;
   public static final int OP_EQUALS        = 7;

   private final int           errorState        = 0;
   private final int           getState          = 1;
   private final int           absolutePathState = 2;
   
   protected static Logger LOG = Logger.getLogger(Localizer.MessageCatalog.get(116707));
   /**
    * Static and checked for null before assignment, so at most one handler is created and
    * registered with ClusterManager. It stays null when enterprise features are off, and then no
    * cluster events reach this class.
    */
   private static ClusterEventHandler clusterHandler; //to prevent double registration

   /**
    * Eager singleton. Static fields initialize in textual order, so LOG and clusterHandler already
    * exist when this constructor runs, but locks is still null. Nothing reached from the
    * constructor may call getLock.
    */
   private static final SurveyService instance = new SurveyService();
   /**
    * Maps each survey id to the canonical Long that getLock hands out as a monitor. An entry is
    * added the first time an id is requested, and nothing in this class ever removes one.
    */
   private static HashMap locks = new HashMap();
    
   /**
    * Errors from loading the caches are reported rather than thrown, so the singleton is always
    * created. When initializeCaches fails, the listener registrations below are skipped because
    * they sit in the same try block.
    */
   private SurveyService(){
      try {
         initializeCaches();
         LOG.info(Localizer.MessageCatalog.get(267564));
         
         // Registers only when no handler exists yet and enterprise features are on. The four type
         // numbers must match the cases in ClusterEventHandler.handleClusterEvent; adding a type
         // in one place without the other leaves events unhandled or never delivered.
         if(clusterHandler == null && SystemGlobals.hasEnterpriseFeatures()) {
            clusterHandler = new ClusterEventHandler();
            ClusterManager.getInstance().registerListener(clusterHandler, 14);
            ClusterManager.getInstance().registerListener(clusterHandler, 15);
            ClusterManager.getInstance().registerListener(clusterHandler, 18);
            ClusterManager.getInstance().registerListener(clusterHandler, 25);    
         }
      
         // Subscribes this instance to several topics on bus channel 4. handleEvent dispatches on
         // the event's class, not on the topic number, so a newly subscribed topic does nothing
         // until handleEvent gains a matching instanceof branch.
         EventBusManager.instance().addListener(this, 4, 4);
         EventBusManager.instance().addListener(this, 4, 11);
         EventBusManager.instance().addListener(this, 4, 12);      
         EventBusManager.instance().addListener(this, 4, 23);
         EventBusManager.instance().addListener(this, 4, 24);
         EventBusManager.instance().addListener(this, 4, 25);
         EventBusManager.instance().addListener(this, 4, 26);
         
      }
      catch (SurveyException ex) 
      {
         // Marks the failure with error code 1 before it is reported; the exception is then
         // swallowed.
         ex.setErrorCode(1);
         Utilities.reportError(null, ex, Localizer.MessageCatalog.get(267601));         
      }    
   }
   
   /**
    * Creates a new RespondentDao for each call and returns whatever id it finds. A SurveyException
    * gets a context message added and is rethrown unchanged.
    */
   public static long findRespondentId(long surveyId, String email) 
      throws SurveyException 
   { 
      long result = -1;
      
      try 
      {
         RespondentDao wdao = new RespondentDao();
         result = wdao.findRespondentId(surveyId, email); 
      }
      catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(267530));
         throw ex;
      }
      
      return result;
   }   

   /**
    * Returns the lock object shared by all access to the survey with the given id.
    */
   private static synchronized Long getLock(long id)
   {
      // Lookup compares by value, but the Long stored on first use is what is returned, so every
      // caller synchronizes on the same object for a given id. Because the method is synchronized
      // on the class, two threads cannot each create their own lock for one id.
      Long result = (Long) locks.get(new Long(id));
      if(result == null)
      {
         result = new Long(id);
         locks.put(result, result);
      }
      
      return result;
   }
   
   /**
    * Find a survey and return a survey business object with the cached business entity.
    * @param user is the current user.
    * @param surveyId is the desired survey id
    * @return the survey business object
    */
   public static Survey getSurvey(User user, long surveyId)
      throws SurveyException 
   {
      // The cache check, store load, cache insert and LoadSurveyEvent all happen under the per-id
      // lock, so a survey is loaded and announced at most once while it stays cached. The
      // consistency check and wrapping happen outside the lock. Every call returns a new Survey
      // wrapper around the same shared cached entity.
      try {
         Survey result = null;
         Survey2 sex;
         
         // the entity is loaded and cached at most once per survey id
         synchronized(getLock(surveyId))
         {
            sex = ReportRepository.getSurvey(surveyId);
            if(sex == null) {
               LOG.debug(Localizer.MessageCatalog.get(267355) + surveyId);
               // Cache miss: the survey is loaded for the requesting user and added to
               // ReportRepository before the event is sent, so listeners that call getSurvey again
               // get the cached entity.
               sex = new SurveyStore().loadSurvey(user.getUserId(),surveyId);             
               ReportRepository.addSurvey(sex);
               
               LoadSurveyEvent event = new LoadSurveyEvent(null);
               event.setUserId (user.getUserId());
               event.setSurveyId (sex.getId());
               event.setSurveyName (sex.getMark());
               
               EventBusManager.instance().send(event, 4, 19);
            }
         }
         // An inconsistent entity raises IllegalArgumentException. That is not a SurveyException,
         // so it escapes the catch below without context being added, and the entity stays in the
         // cache.
         if(!sex.isConsistent())        
         {
            LOG.debug(Localizer.MessageCatalog.get(267404) + surveyId +  Localizer.MessageCatalog.get(267439) + sex.getState() + 
                      Localizer.MessageCatalog.get(186235) + Localizer.MessageCatalog.get(267460) );
            throw new IllegalArgumentException(Localizer.MessageCatalog.get(267404) + surveyId + 
                  Localizer.MessageCatalog.get(267439) + sex.getState() + Localizer.MessageCatalog.get(186235) +
                  Localizer.MessageCatalog.get(267460)); 
         }
         result = new Survey(sex, user);
         
         return result;
      }
      catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(267170));
         throw ex;
      }
   }
   
   /**
    * Reloads a survey that is already cached and keeps its report id. The previously
    * returned survey objects for this id should not be used afterwards.
    */
   public static Survey refreshSurvey(User user, long surveyId)
      throws SurveyException, BusinessLockException
   {
      // Whether the survey was cached has to be recorded before getSurvey runs, because getSurvey
      // caches it. A survey that was not cached has just been loaded fresh and is returned as it
      // is.
      boolean exists = ReportRepository.getSurvey(surveyId) != null;
      Survey result = getSurvey(user, surveyId);
      if(!exists)
         return result; //no point in redoing if not previously loaded
      
      // Refuses to reload a survey that is open under a session key the user does not hold.
      // Reloading would replace the entity beneath the holder of that session.
      boolean  isOpen  = SessionManager.getInstance().hasId(user.getUserId(), result.getSessionKey());
      if( result.isOpen() && !isOpen)
         throw new BusinessLockException(Localizer.MessageCatalog.get(267290) + surveyId + Localizer.MessageCatalog.get(267315));
      // The report id is read from the old wrapper and copied onto the one built from the reloaded
      // entity. Without this, removing the survey from the cache would lose it.
      long reportId = result.getReportId();
      ReportRepository.removeSurvey(surveyId);
      result = getSurvey(user, surveyId);
      result.setReportId(reportId);
      return result;
   }
   
  /**
    * Find a survey's parent Id - just a querying function - no cache loading
    * @param surveyId is the desired survey id
    * @return the survey entity's parent Id
    */
   public static long requirePositiveId(long surveyId)
      throws SurveyException 
   {
      // Asks a new SurveyStore for the parent id. Any result of zero or below is turned into an
      // unchecked IllegalArgumentException, so callers only ever receive a positive id. For
      // example, a store result of -1 throws.
      long result;
      SurveyStore sstore = new SurveyStore();
      result = sstore.findParentId(surveyId);
      if(result <= 0)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(267196) + surveyId + 
               Localizer.MessageCatalog.get(267254));
      return result;                  
   }   
   
   /**
    * Get specific language of the survey.
    * @param user is the current user.    
    * @param surveyId is the desired survey Id
    * @param languageCode is the desired language
    * @return the survey business entity object
    */
   public static Survey getSurveyForLanguage(User user, long surveyId, String languageCode)
      throws SurveyException
   {
      try {
         // Loads the master through getSurvey, which caches it, and then asks it for the
         // translation of the requested language.
         return getSurvey(user, surveyId).getTranslation(languageCode);
      }
      catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(267170));
         throw ex;
      }      
   }

   /**
    * Find a folder and create a folder business object with cached business entity behind the scene
    * @param user is the current user.    
    * @param listId is the desired folder Id
    * @return the folder business entity object
    */
   public static Folder getFolder(User user, long listId)
         throws SurveyException {
      // Id 0 is rejected before any cache or store access.
      if (listId == 0)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(267090));
      try {
         Object result = null;
         // Cache-aside lookup. Unlike getSurvey there is no per-id lock, so two concurrent misses
         // may each load the folder and add it. A Folder wrapper is created for the user on every
         // call.
         FolderEntity cz = ReportRepository.getFolder(listId);
         if(cz == null) {
            SurveyGroupStore sgstore = new SurveyGroupStore();
            cz = sgstore.load(listId);
            ReportRepository.addFolder(cz);
         }
         result = new Folder(user, cz);
         
         return (Folder)result;
      }
      catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(267138));
         throw ex;
      }  
   }

   /**
    * Returns the full path of the specified folder.
    * 
    * @param user is the current user.    
    * @param listId is the desired folder Id
    * @return the folder full path
    */
   public static String getFolderPath(User user, long listId)
         throws SurveyException {

      Folder folder;
      
      if (listId == 0)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(267002));
      
      // Folder names are collected from the leaf upward and reversed later, so the path reads from
      // the top down.
      ArrayList tmp = new ArrayList();
      StringBuffer result = new StringBuffer();
      
      try {
      
         folder = getFolder(user, listId);
         
         // Climbs while the current folder's id is not -1, -4 or 0. The folder that ends the climb
         // is still added by the line after the loop.
         while (folder != null	&& 
                folder.getId() != -1 &&
                folder.getId() != -4 &&
                folder.getId() != 0) {

            tmp.add(folder.getName());
            folder = getFolder(user, folder.getParentId());
         }
         tmp.add(folder.getName());
         
         // Appends the names in reverse order, each preceded by the separator from the catalog.
         // Example: folder 7 under folder 3 under folder -1 gives tmp = [7, 3, -1] and the result
         // sep+name(-1)+sep+name(3)+sep+name(7).
         for (int i = tmp.size() - 1; 0 <= i ; i--)
            result.append(Localizer.MessageCatalog.get(3199)).append((String)tmp.get(i));
               
      }
      catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(267054));
         throw ex;    	  
      }
      
      return result.toString();   
   }
   
   /**
    * Counts surveys up to the given time, for all creators when userId is Long.MIN_VALUE.
    * @param userId the creator userId
    * @param accountId the account id
    * @param markerTime the time limit
    * @return the count
    * @throws SurveyException
    */
   public static long nextSequenceId(long userId, long accountId, long markerTime) throws SurveyException
   {
      long result;
      SurveyGroupDao dao  = new SurveyGroupDao();      
      
      // Long.MIN_VALUE as the userId selects the account-wide count; any other value counts only
      // surveys by that creator. Both counts are limited by markerTime.
      if(userId == Long.MIN_VALUE)
         result = dao.countSurveysBetween(accountId, markerTime);
      else
         result = dao.countSurveysByCreator(userId, accountId, markerTime );
      return result;
   }   
   
   /**
    * Same as nextSequenceId with the current time.
    * @param userId the creator userId
    * @param accountId the account id
    * @return the count
    * @throws SurveyException
    */
   public static long nextId(long userId, long accountId) throws SurveyException
   {
      // Uses the system clock's current time as the limit.
      return nextSequenceId(userId, accountId, SystemClock.getCurrentTime());
   }   
   
   /**
    * Check user access to a folder, looking at the folder itself and then at its parent folders.
    * @param user is the current user.    
    * @param resourceId is the desired folder Id
    * @param requiredBits are the permission bits the access is checked against
    * @return true if the user has access
    */   
   public static boolean hasAccess(User user, long resourceId, int requiredBits)
      throws SurveyException 
   {
      // A null user never has access, and no folder is loaded.
      if (user == null)
         return false;

      // A direct folder permission (resource type 2) with the requested bits is enough on its own.
      if (AccessControl.hasPermission(user, 2, resourceId, requiredBits))
         return true;

      long listId;
      // The folder is loaded as the system user, so the walk does not depend on the caller's own
      // rights to read folders.
      Folder folder = getFolder(SystemGlobals.getSystemUser(), resourceId);

      // For a negative resourceId the climb is skipped entirely, so only the direct check above
      // counts.
      boolean done = (resourceId < 0) ? true : false;
      listId = folder.getParentId();

      // move up the physical folder tree ...
      while (!done) {
         // Ancestors are checked with the value 0, not with requiredBits. The check on the first
         // negative ancestor is the last one. Example: folder 12 with parent 5, whose parent is
         // -1, checks 12 with requiredBits, then 5 with 0, then -1 with 0, and stops.
         if (AccessControl.hasPermission(user, 2, listId, 0))
            return true;

         if (listId < 0)
            done = true;
         else {
            folder = getFolder(SystemGlobals.getSystemUser(), listId);
            listId = folder.getParentId();
         }
      }

      return false;
   }
   
   /**
    * Check user access to a survey; without a direct permission the user needs access
    * to the survey's folder.
    * @param user is the current user.    
    * @param resourceId is the desired survey Id
    * @param requiredBits are the permission bits the access is checked against
    * @return true if the user has access
    */
   public static boolean canAccess(User user, long resourceId, int requiredBits) throws SurveyException
   {
      long listId = NO_FOLDER;
      int surveyCount = 0;

      // use the cached survey if it is loaded, otherwise query the store
      if(isCached(resourceId)) {
         Survey s = getSurvey(user, resourceId);
         listId = s.getFolderId();
         surveyCount = s.getSurveyType();
      } 
      else {
         listId = getParentId(resourceId);
         surveyCount = getSurveyCount(user, resourceId);
      } 
      
      // Picks the permission resource type from that value: 1 selects 10, 2 selects 11, and
      // anything else, 0 included, keeps 3.
      int resourceType = 3;
      if (surveyCount == 1)
         resourceType = 10;
      if (surveyCount == 2)
         resourceType = 11;
      
      if(AccessControl.hasPermission(user, resourceType, resourceId, requiredBits))
         return true;

      // Without a direct survey permission, the user needs access to the survey's folder or one of
      // its ancestors; the folder check uses 0 rather than the requested bits.
      if(!hasAccess(user, listId, 0))
         return false;
      
      return true;
   }

   /**
    * Require user access to a specific resource
    * @param user is the current user.    
    * @param resourceId is the desired resource Id
    * @param accessBits are the specific permission bits the access is checked against  
    * @throws SurveyException or AccessDeniedException 
    */   
   public static void checkAccess(User user, long resourceId, int accessBits)
         throws AccessDeniedException, SurveyException {
      // Turns a false result of canAccess into AccessDeniedException. The message includes the
      // user, the bits and the resource id.
      if (!canAccess(user, resourceId, accessBits))
         throw new AccessDeniedException(Localizer.MessageCatalog.get(85923) + user
               + Localizer.MessageCatalog.get(266962)
               + accessBits + Localizer.MessageCatalog.get(266990) 
               + resourceId);
   }

   /**
    * Creates a new survey inside the given folder. Update internal cache and 
    * return the new business object to the creator.
    * @param user is the current user.    
    * @param folderId is the target folder where the survey will reside.
    * @param defaultName with which we will create the default survey
    * @param creationType operator selection for the creation 
    * @return the survey business object
    */   
   public static Survey createSurvey(User user, 
                                     long folderId, 
                                     String defaultName, 
                                     int creationType ) throws app.exception.SurveyException {      
      // A null user and a folder id of 0 are rejected with unchecked exceptions before any store
      // work.
      if(user == null)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(266679) + defaultName 
                                            + Localizer.MessageCatalog.get(266756) + folderId);
      
      if (folderId == 0)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(266766)
               + defaultName + Localizer.MessageCatalog.get(83803) + user.getLogin()
               + Localizer.MessageCatalog.get(72784) + user.getUserId());

      // Folders -3 and -5 skip the deposit check (bits 8); every other folder requires it.
      if (folderId != -3
            && folderId != -5
            && !hasAccess(user, folderId, 8))
         throw new AccessDeniedException(Localizer.MessageCatalog.get(266845));

      try 
      {
         SurveyStore sstore  = new SurveyStore();
         Survey2 s = new Survey2();
         s.setGroupId(folderId); 
         s.setTitle(defaultName);
         s.setQuotaParentId(user.getUserId());
         // The store assigns the id. Every later step reads s.getId(), so this call must come
         // first.
         sstore.createSurvey(s); 
         // The entity is cached only for ordinary folders. Surveys in -3 or -5, or in a tree that
         // isUnderRoot finds ending at -4, are not added here.
         if (folderId != -3
               && folderId != -5
               && !isUnderRoot(folderId))
            ReportRepository.addSurvey(s);

         // A creator with no base access to the folder is given an explicit permission entry on
         // the new survey. Folder -2 uses resource type 10 and all others use 3. The user is saved
         // through the system user.
         if (!hasAccess(user, folderId, 0)) {
            ResourcePermissions rp = new ResourcePermissions();			
            if(folderId == -2)
               rp.setResourceType(10);
            else
               rp.setResourceType(3); 
            
            rp.setResourceId(s.getId());
            rp.setPermission(0);
            user.addPermissions(rp);
            UserManager.saveUser(SystemGlobals.getSystemUser(), user);            
         }
         LookupCache.setName(3, s.getId(), s.getMark());

         // Every folder except -3 gets a list item for the survey, with status 0 and the creator's
         // login as an attribute; folder -5 is included.
         if (folderId != -3) {
            Folder folder = getFolder(user, folderId);
            ListItem listItem = new ListItem(s.getId(), s.getMark());
            listItem.setAttribute(new Integer(0));
            listItem.setAttribute(Localizer.MessageCatalog.get(175666), user.getLogin());
            folder.addSurveyItem(listItem);
         }
         Survey result;
         result = new Survey(s, user);
         
         // The new survey is returned open, so the caller is responsible for closing it.
         result.open();
         // Special folders and trees under -4 return before the NewSurveyEvent and before the
         // folder cache refresh.
         if(folderId == -3 ||
            folderId == -5 ||
            folderId == -2 ||
            isUnderRoot(folderId))
            return result;
         
         NewSurveyEvent event = new NewSurveyEvent(null);
         event.setUserId(user.getUserId());
         event.setLogin (user.getLogin());
         event.setSurveyId (s.getId());
         event.setSurveyName (defaultName);
         event.setCreationType(creationType);
         
         EventBusManager.instance().send(event, 4, 0);
         ReportRepository.updateFolder(getFolder(SystemGlobals.getSystemUser(), folderId).getEntity());
         
         return result;
      } catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(266877));
         throw ex;
      } catch (Exception e) {
         throw new app.exception.SurveyException(Localizer.MessageCatalog.get(266906)
               + Utilities.getStackTraceAsString(e));
      }
   }

   /**
    * Create new translation for the given survey id.
    * 
    * @param user is the current user.   
    * @param surveyId is the parentId of the translation.
    * @param languageCode is the language of the translation.
    * @return newly created survey or null if already existing.
    */   
   public static Survey createTranslation(User user, long surveyId, String languageCode) throws app.exception.SurveyException {

      LOG.debug(Localizer.MessageCatalog.get(265685) + languageCode + Localizer.MessageCatalog.get(265779) + surveyId);

      Survey translation = null;
      try {
         // Needs permission 14 on the master together with either 2 or 12; otherwise access is
         // denied.
         if ((!canAccess(user, surveyId, 2) 
               && !canAccess(user, surveyId, 12))
               || !canAccess(user, surveyId, 14))
            throw new AccessDeniedException();

         Survey survey = getSurvey(user, surveyId);
         // Translations can only be made from a master. For any other survey the method returns
         // null and creates nothing.
         if (!survey.isMaster()) {
            if (LOG.isDebugEnabled())
               LOG.debug(Localizer.MessageCatalog.get(265793) + surveyId 
                        + Localizer.MessageCatalog.get(265841));
            return null;
         }
         Survey	existing = survey.getTranslation(languageCode);
         // Returns null when the language already belongs to a different survey, or when the
         // master itself is in that language.
         if (existing != null && (existing.getId() != survey.getId() || survey.getLanguageCode().equals(languageCode))) {
            if (LOG.isDebugEnabled())
               LOG.debug(Localizer.MessageCatalog.get(265903) + surveyId
                        + Localizer.MessageCatalog.get(265951) + languageCode
                        + Localizer.MessageCatalog.get(2014) + Localizer.MessageCatalog.get(265988));
            return null;
         }
         LOG.debug(Localizer.MessageCatalog.get(265903) + surveyId 
               + Localizer.MessageCatalog.get(266027) + languageCode + Localizer.MessageCatalog.get(2014) + Localizer.MessageCatalog.get(266060));

         /*
          * Create a new survey as a copy of the parent.
          */
         translation = copySurveyWithLayout(user, surveyId, -3, 
                                    survey.getName() + Localizer.MessageCatalog.get(90850) + languageCode + Localizer.MessageCatalog.get(214637), 
                                    3, false, 5);
         
         LOG.debug(Localizer.MessageCatalog.get(266102) + surveyId + Localizer.MessageCatalog.get(266163));
         // The copy first has its language switched and is tied to the master, then receives the
         // master's content and is set to survey type 0.
         translation.replaceLanguage(translation.getLanguageCode(), languageCode);
         translation.setParentSurveyId(surveyId);

         translation.copyContent(survey.getEntity(), Localizer.MessageCatalog.get(95443));
         LOG.debug(Localizer.MessageCatalog.get(266189) + translation.getId() + Localizer.MessageCatalog.get(266268));
         translation.setSurveyType(0);
         LOG.debug(Localizer.MessageCatalog.get(266295) + translation.getId());

         /*
          * If another translation for this language appeared meanwhile, drop the new one.
          */
         existing = survey.getTranslation(languageCode);
         // This second check counts only a different survey id. A translation found for the
         // language now causes the freshly made copy to be deleted, and null is returned.
         if (existing != null && existing.getId() != survey.getId()) {
            deleteSurveyById(user, translation.getId());
            LOG.debug(Localizer.MessageCatalog.get(265903) + surveyId 
                  + Localizer.MessageCatalog.get(265951) + languageCode + Localizer.MessageCatalog.get(2014) + Localizer.MessageCatalog.get(265988));
            return null;
         }
         /*
          * Mark and save the link to the translation.
          */
         boolean	isOpen = survey.isOpen();
         survey.addTranslation(languageCode, translation.getEntity());
         
         survey.refreshLanguage(languageCode);
         if (!isOpen || user.getUserId() == -1)  {
            survey.close();
         }

         /*
          * Copy all pages.
          */
         int pageCount = translation.getPageCount();

         // Pages are copied by 1-based number, from 1 to the translation's page count. The first
         // failure gets the page number added as context and ends the whole operation.
         for (int i = 0; i < pageCount; i++)
            try {
               translation.copyPage(translation.getPage(i+1), i+1);
            } catch (SurveyException ex) 
            {
               ex.addContext(Localizer.MessageCatalog.get(266388)  +  (i+1));
               throw ex;
            }
         /*
          * Copy all questions.
          */
         ArrayList backPointers = translation.getQuestionLinks();
         // Questions are copied by 1-based index, one for each entry in the translation's question
         // link list.
         for (int i = 0; i < backPointers.size(); i++) {
            try {
               translation.copyQuestion(i+1);
            } catch (SurveyException ex) 
            {
               ex.addContext(Localizer.MessageCatalog.get(266455) + (i+1));
               throw ex;
            }
         }

         LOG.debug(Localizer.MessageCatalog.get(266521) + translation.getId());

         saveSurvey(user, translation);
         
         /*
          * Remove the current user's own permission entry for the translation.
          */
         ResourcePermissions rp = user.getPermissions(3, translation.getId());
         // The user is saved through the system user only if an entry was found and removed.
         if (rp != null){
            user.removePermissions(rp.getResourcePermissionsId());
            UserManager.saveUser(SystemGlobals.getSystemUser(), user);
         }

         NewTranslatedSurveyEvent event = new NewTranslatedSurveyEvent(null);
         event.setUserId(user.getUserId());
         event.setSurveyId(translation.getId());
         event.setParentSurveyId(translation.getParentSurveyId());
         event.setLanguageCode(languageCode);
         EventBusManager.instance().send(event, 4, 13); 
         
         return translation;
      } catch (AccessDeniedException denied) {
         throw denied;
      } catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(266600));
         throw ex;
      } catch (Exception e) {
         throw new app.exception.SurveyException(Localizer.MessageCatalog.get(266639)
               + Utilities.getStackTraceAsString(e));
      } finally {
         // Runs on every exit after the copy exists, including the null return that follows
         // deleting a duplicate, so the translation wrapper is always closed.
         if (translation != null)
            translation.close();
      }
   }

   /**
    * Create a copy of a given survey in the designated folder with the default layout.
    * 
    * @param user is the current user.   
    * @param parentSurveyId is the survey to copy.
    * @param listId is the folder where the new copy has to be created.
    * @param surveyName is the new survey name.
    * @param opType is the type of operation.
    * @return newly created survey. 
    */   
   public static Survey copySurvey(User user, long parentSurveyId,
                                   long listId, String surveyName, 
                                   int opType, boolean readOnly) throws app.exception.SurveyException {
      // Uses layout 1.
      return copySurveyWithLayout(user,parentSurveyId,listId,surveyName,
                                  opType, 
                  readOnly, 1);
   }

   /**
    * Create a copy of a given survey in the designated folder, with the given layout
    * 
    * @param user is the current user.   
    * @param parentSurveyId is the survey to copy.
    * @param listId is the folder where the new copy has to be created.
    * @param surveyName is the new survey name.
    * @param opType is the type of operation.
    * @return newly created survey.
    */   
   public static Survey copySurveyWithLayout(User user, long parentSurveyId,
                                             long listId, String surveyName, 
                                             int opType, boolean readOnly,
                                             int surveyLayout) 
      throws app.exception.SurveyException {
      try {
         // Target folder -3 skips the deposit check (bits 8).
         if (listId != -3 && !hasAccess(user, listId, 8)) 
            throw new AccessDeniedException();         

         Survey	survey = SurveyService.getSurvey(user, parentSurveyId);
         // The source's open state and name are recorded so both can be restored once the export
         // is done.
         boolean	isOpen = survey.isOpen();
         String	body = survey.getName();

         // The source is renamed for the length of the export so that the exported XML carries the
         // new name. Its original name is put back before the import.
         survey.setName(surveyName);
         
         StringBuffer xml = new StringBuffer();
         
         // Builds one XML document: header, root element, then the exported survey in the system
         // character encoding.
         xml.append(SurveyXmlFacade.writeHeader(null));
         xml.append(SurveyXmlFacade.writeRootElement());
         xml.append(SurveyXmlFacade.exportSurvey(
            user, parentSurveyId, opType, readOnly, SystemGlobals.getCharacterEncoding()));

         String copy = xml.toString();
         
         LOG.debug(Localizer.MessageCatalog.get(180644));

         survey.setName(body);
         if (!isOpen) {
            survey.close();
         }

         LOG.debug(Localizer.MessageCatalog.get(180713));

         // Importing the XML creates the new survey in listId with the given operation type and
         // layout. From here on survey refers to the copy, not the source.
         survey = SurveyXmlFacade.importSurvey(user, copy, listId, surveyName, opType, surveyLayout);

         LOG.debug(Localizer.MessageCatalog.get(180766));
         
         // The copy is saved and, unless it is in folder -3, its cached entity is refreshed. It is
         // then closed before being returned, and createTranslation goes on to call methods on
         // that closed wrapper.
         saveSurvey(user,survey);

         if(listId != -3)
            ReportRepository.updateSurvey(survey.getEntity());
         survey.close();
         
         return survey;
      } catch (AccessDeniedException denied) {
         throw denied;   
      } catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(180826));
         throw ex;
      } catch (Exception e) {
         throw new app.exception.SurveyException(Localizer.MessageCatalog.get(180853)
               + Utilities.getStackTraceAsString(e));
      }
   }

   /**
    * Create a folder inside the given parent folder.
    * 
    * @param user who initiates the operation.
    * @param parentId id of the parent folder which will contain the new folder.
    * @param name name of the folder.
    * @param description resource description
    * @param fixLevel folder create type 
    * @throws SurveyException if an unexpected access problem occurred
    * @throws AccessDeniedException if users doesn't have adequate permission to create a folder
    * @return newly created folder
    */
   public static Folder createFolder(User user, 
   											long parentId, 
   											String name, 
   											String description,
   											int fixLevel) throws SurveyException, AccessDeniedException {
      
      try {
         // Parent 0 is rejected with an unchecked exception.
         if (parentId == 0)
            throw new IllegalArgumentException(Localizer.MessageCatalog.get(180528) 
                                               + name + Localizer.MessageCatalog.get(3207));

         // Creating a folder needs bits 9 on the parent, checked up the folder tree by hasAccess.
         if(!hasAccess(user, parentId, 9))
            throw new AccessDeniedException();

         GroupStore sgstore = new SurveyGroupStore();
         FolderEntity cz = new FolderEntity();
         cz.setName(name);
         cz.setDescription(description);
         cz.setFixLevel(fixLevel);
         cz.setParentId(parentId);
         cz.setCreatedTime(SystemClock.getCurrentTime());
         // The insert assigns the id, which the permission entry, lookup name and parent list item
         // all use, and the folder is cached right after.
         sgstore.insert(cz); 
         ReportRepository.addFolder(cz);

         // add DELETE permission to current user (if not available already)
         if (!hasAccess(user, parentId, 0)) {
            ResourcePermissions rp = new ResourcePermissions();
            rp.setResourceType(2);
            rp.setResourceId(cz.getId());
            rp.setPermission(0);
            user.addPermissions(rp);
            UserManager.saveUser(SystemGlobals.getSystemUser(), user);            
         }
         LookupCache.setName(2, cz.getId(), cz.getName());
         
         // add the item to the parent folder
         Folder folder = getFolder(user, parentId);
         ListItem listItem = new ListItem(cz.getId(), cz.getName());
         listItem.setAttribute(Localizer.MessageCatalog.get(175666), user.getLogin());
         folder.addFolderItem(listItem);

         cz.setParentId(parentId);
         Folder result = new Folder(user, cz);

         long listId = result.getId();
         // No NewSurveyFolderEvent and no parent cache refresh happen when the new folder's id is
         // -3 or its ancestors end at -4.
         if(listId == -3 || isUnderRoot(listId))
            return result;
         
         NewSurveyFolderEvent folderEvent = new NewSurveyFolderEvent(null);
         folderEvent.setUserId(user.getUserId());
         folderEvent.setFolderId(listId);
         folderEvent.setFolderTitle(name);

         EventBusManager.instance().send(folderEvent, 4, 8);
         
         ReportRepository.updateFolder(folder.getEntity());

         return result;
      } catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(180609));
         throw ex;
      }
   }


   /**
    * Deletes a survey and its translations.
    * 
    * @param user in the session.
    * @param surveyId is the survey Id to be deleted.
    * @throws app.exception.SurveyException
    */
   public static void deleteSurveyById( User user, long surveyId )throws app.exception.SurveyException {
      // The delete permission (0) is checked before the survey is loaded, and deleteSurvey checks
      // again.
      if(!canAccess(user, surveyId, 0)) 
         throw new AccessDeniedException();

      try {
         Survey survey = SurveyService.getSurvey(user, surveyId );
         deleteSurvey(user, survey);
      } catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(180463));
         throw ex;
      } 
   }
   
   /**
    * Deletes a survey and its translations.
    * 
    * @param user in the session.
    * @param survey is the to be deleted.
    * @throws app.exception.SurveyException
    */
   public static void deleteSurvey( User user, Survey survey ) throws app.exception.SurveyException {
      
      try {
         long x = survey.getId();
         long parentSurveyId = survey.getParentSurveyId();
         long listId = survey.getFolderId();

         // A master needs permission 0 on itself. A translation needs 2, 12 or 14 on its parent
         // survey.
         if (survey.isMaster()) {
            if (LOG.isDebugEnabled())
               LOG.debug(Localizer.MessageCatalog.get(180140) + x);
            if (!canAccess(user, x, 0))
               throw new AccessDeniedException();
         } else {
            if (LOG.isDebugEnabled())
               LOG.debug(Localizer.MessageCatalog.get(180199) + x + Localizer.MessageCatalog.get(180259) + parentSurveyId);

          if(!canAccess(user, survey.getParentSurveyId(), 2) 
                  && !canAccess(user, survey.getParentSurveyId(), 12) 
                  && !canAccess(user, survey.getParentSurveyId(), 14))
              throw new AccessDeniedException();
         }

         survey.open();
         
         // Long.MIN_VALUE as parent id marks a master. A translation is only unlinked from its
         // parent, which is closed again if it was not open or the user id is -1. Only a master is
         // invalidated, checked for reports, cascaded to its translations and announced with
         // PreSurveyDeleteEvent.
         if (parentSurveyId != Long.MIN_VALUE) {
            Survey	parent = getSurvey(user, parentSurveyId);
            boolean	isOpen = parent.isOpen();

            parent.unlinkTranslation(survey.getId());
            if (!isOpen || user.getUserId() == -1)
               parent.close();
         } else {
            ReportRepository.invalidateSurvey(x);
            if(SystemGlobals.hasEnterpriseFeatures())
            {
               SurveyStore sstore = new SurveyStore();           
               sstore.loadDates(survey.getEntity(), (Connection) null);
            } 
            
            // A master with a report id or a pending report id above 0 is closed and the method
            // throws before any file, record or folder entry is removed.
            if(survey.getReportId() > 0 || survey.getPendingReportId() > 0)
            {
                survey.close();
                throw new QuestionItem();
            }
            ArrayList languages = survey.getLanguages();
            int num = languages.size();
            // Every translation in a language other than the master's own is deleted first through
            // a recursive call, which takes the translation branch. A single-language survey skips
            // this.
            if (num > 1) {
               for (int i = 0; i < num ; i++) {
                  String l = (String)languages.get(i);
                  if (!survey.getLanguageCode().equals(l))
                     deleteSurvey(user, getSurveyForLanguage(user, x, l));
               }
            }
            PreSurveyDeleteEvent event = new PreSurveyDeleteEvent(null);
            event.setUserId(user.getUserId());
            event.setSurveyId (x);
            event.setSurveyName(survey.getName());
            
            // The pre-delete event is sent with the survey id as an extra argument, while the
            // survey's files and database record still exist.
            EventBusManager.instance().send(event, 4, 1, x); 
         }
         
         // Files, background image, jobs and custom image are removed before the database row.
         survey.deleteFiles();
         
         survey.deleteBackgroundImage();
         
         survey.deleteJobs();
         
         survey.deleteCustomImage();

         //Delete the survey in the database
         new SurveyStore().removeSurvey(x);	         

         /*
          * Remove the survey from the list it resides in.
          */         
         
         Folder folder = getFolder(SystemGlobals.getSystemUser(), listId);
         if(folder != null)
         {
            folder.removeSurveyItem(x);
            ReportRepository.updateFolder(folder.getEntity());
         }
         
         // Only a master triggers the full cleanup: deletion event, cache and lookup removal,
         // access control removal and the dataset directory on disk. Access control entries are
         // removed for survey type 0 (resource 3) and type 1 (resource 10) only.
         if (survey.isMaster()) {
            SurveyDeletedEvent surveyEvent = new SurveyDeletedEvent(null);
            surveyEvent.setUserId(user.getUserId());
            surveyEvent.setSurveyId (x);
            
            EventBusManager.instance().send(surveyEvent, 4, 2, x); 

            ReportRepository.removeSurvey(x);
            LookupCache.removeName(3, x);            
            LookupCache.removeKeys(survey.getResourceKeys());
            if(survey.getSurveyType() == 0)
               AccessControl.removeResource(user, 3, x);
            else if(survey.getSurveyType() == 1)
               AccessControl.removeResource(user, 10, x);
            // The dataset directory is built as home directory / catalog folder / catalog folder /
            // survey id. A failed recursive delete is only logged as a warning and does not end
            // the delete.
            File absoluteSurveyDir = new File(SystemGlobals.getHomeDirectory());
            File absoluteSurveysDir = new File(absoluteSurveyDir, Localizer.MessageCatalog.get(3336));
            File absoluteDatabaseDir = new File(absoluteSurveysDir, Localizer.MessageCatalog.get(180287));
            File absoluteDatabaseDatasetDir = new File(absoluteDatabaseDir, "" + x);
            if (!Utilities.deleteRecursive(absoluteDatabaseDatasetDir)) {
               LOG.warn(Localizer.MessageCatalog.get(180295) + absoluteDatabaseDatasetDir.getAbsolutePath() + Localizer.MessageCatalog.get(180370));
            }
         } else {
            // A translation's delete is announced with its own id, its parent id and its language.
            TranslatedSurveyDeletedEvent translationEvent = new TranslatedSurveyDeletedEvent(null);
            translationEvent.setUserId(user.getUserId());
            translationEvent.setSurveyId (survey.getId());
            translationEvent.setParentSurveyId(survey.getParentSurveyId());
            translationEvent.setLanguageCode(survey.getLanguageCode());
            
            EventBusManager.instance().send(translationEvent, 4, 14, x); 

         }
         survey.close();
         if (LOG.isDebugEnabled())
            LOG.debug(Localizer.MessageCatalog.get(180399) + x + Localizer.MessageCatalog.get(180437));
        
      } catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(180463));
         throw ex;
      }
   }
   

   /**
    * Deletes a folder with its surveys and subfolders.
    * 
    * @param user the current session
    * @param listId id of the folder to delete.
    * 
    */
   public static void deleteFolder(User user, long listId)
         throws app.exception.SurveyException {
      // The five special folder ids can never be deleted.
      if (listId == -1
            || listId == -2
            || listId == -3
            || listId == -5
            || listId == -4)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(180007)
               + listId);

      try {
         if(!hasAccess(user, listId, 0)) 
            throw new AccessDeniedException();
   
         Folder	folder = getFolder(user, listId );
         folder.open();
         
         // The subfolder list is read before any survey is deleted and is used after the folder's
         // surveys are gone.
         ArrayList  subLists = folder.getSubFolders();
         //Delete surveys related to this folder
         ArrayList surveys = folder.getSurveys();
         // Each survey goes through deleteSurveyById with its own access check. The first failure
         // stops the method and leaves the surveys deleted so far removed.
         for ( int i = 0; i < surveys.size(); i++ )
         {
            ListItem item = (ListItem ) surveys.get(i ) ;
            deleteSurveyById(user, item.getListItemId());
         }
         
         PreSurveyFolderDeleteEvent folderEvent = new PreSurveyFolderDeleteEvent(null);
         folderEvent.setUserId(user.getUserId());
         folderEvent.setFolderId(listId);
         folderEvent.setFolderTitle(folder.getName());
         EventBusManager eventBus = EventBusManager.instance();
         // The pre-delete event goes out after the folder's surveys are deleted and before its
         // subfolders and its own row.
         eventBus.send(folderEvent, 4, 9, listId);        
         
         GroupStore sgstore = new SurveyGroupStore();         

         //Delete subfolders first
         for ( int i = 0; i < subLists.size(); i++ ) {
            ListItem item = (ListItem ) subLists.get (i ) ;
            deleteFolder( user, item.getListItemId() ) ;
         }

         sgstore.delete(listId);

         SurveyFolderDeletedEvent event = new SurveyFolderDeletedEvent(null);
         event.setUserId(user.getUserId());
         event.setFolderId(listId);
         eventBus.send(event, 4, 10, listId);
         
         // After the store delete, the folder leaves the cache, its parent (read as the system
         // user) loses the item and is re-cached, and the lookup name and access entries go.
         ReportRepository.removeFolder(listId);
         Folder _folder = getFolder(SystemGlobals.getSystemUser(), folder.getParentId());
         _folder.removeFolderItem(listId);
         ReportRepository.updateFolder(_folder.getEntity());
         
         LookupCache.removeName(2, listId);
         AccessControl.removeResource(user, 2, listId);
         folder.close(); 
      } catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(180105));
         throw ex;
      }
   }

   /**
    * Move a specified survey to another folder.
    * 
    * @param user the current user.
    * @param id is the id of the survey being moved.
    * @param orig is the folder that the survey is to be moved from.
    * @param target is the folder that the survey is to be moved to.
    * @throws SurveyException
    * @throws AccessDeniedException
    */
   public static void moveSurvey(User user, long id, long orig, long target) throws SurveyException, AccessDeniedException {

      SurveyStore sstore;
      Survey survey;

      if(user == null)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(179275) + id);

      if(id == 0)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(179352) + user.getUserName());

      // The source and target folder ids must each be -1 or positive; for example, a target of -2
      // or 0 is rejected.
      if(orig == 0 || orig < -1)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(179426) + id + Localizer.MessageCatalog.get(179513) + user.getUserName());

      if(target == 0 || target < -1)
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(179522) + id +
               Localizer.MessageCatalog.get(179513) + user.getUserName());

      survey = getSurvey(user, id);
      // Only masters can be moved; a translation raises an unchecked exception.
      if(!survey.isMaster()) {
         if (LOG.isDebugEnabled())
            LOG.debug(Localizer.MessageCatalog.get(179608) + id + Localizer.MessageCatalog.get(179644));
         throw new IllegalArgumentException(Localizer.MessageCatalog.get(179608) + id + Localizer.MessageCatalog.get(179644));
      }

      // Check the user has permission to move this survey ...      
      checkAccess(user, id, 0);

      // ... and the right to deposit surveys in the target folder
      if(!hasAccess(user, target, 8))
         throw new AccessDeniedException(Localizer.MessageCatalog.get(179697));

      Connection con = null;
      try {
         // One pooled connection is used for the parent id update and the membership removals. An
         // open failure becomes SurveyException code 2.
         con = ConnectionPoolManager.openConnection();
      } catch (SQLException e) {
         throw new SurveyException(2, 
                                    Localizer.MessageCatalog.get(179757) + e.getMessage());
      }
      
      try {
         // Update the ID
         sstore = new SurveyStore();
         sstore.updateParentId(con, id, target);

         // Remove user's permission on the survey if s/he doesn't have USE permission in the
         // target folder
         ArrayList users  = UserManager.listUsers(SystemGlobals.getSystemUser());

         ResourcePermissions rp = null;
         UserDao udao = new UserDao();
         for(int i = 0; i < users.size(); i++) {
            User u  = UserManager.getUser(((ListItem)users.get(i)).getListItemName());
            rp = u.getPermissions(3, id);
            if(rp != null && !hasAccess(u, target, 1)) 
            {
               rp.clearPermissions();
               udao.removeMembership(u.getUserId(), 3, id, con);
            }            
         }
         // Remove the ID from the original folder
         Folder srcFolder = getFolder(SystemGlobals.getSystemUser(), orig);
         if (srcFolder != null) {
            srcFolder.removeSurveyItem(id);
            ReportRepository.updateFolder(srcFolder.getEntity());
         }

         // Add it to the new one
         Folder destFolder = getFolder(SystemGlobals.getSystemUser(), target);
         ListItem item = new ListItem(survey.getId(), survey.getName());
         item.setAttribute(new Integer(0));
         if(destFolder != null) {
            destFolder.addSurveyItem(item);
            ReportRepository.updateFolder(destFolder.getEntity());
         }
            
         // Update the cache
         survey.setFolderId(target);
         saveSurvey(user, survey);

         LOG.debug(Localizer.MessageCatalog.get(179809) + user.getUserName()
               + Localizer.MessageCatalog.get(179843) + id
               + Localizer.MessageCatalog.get(179866) + srcFolder.getName()
               + Localizer.MessageCatalog.get(179880) + orig
               + Localizer.MessageCatalog.get(179887) + destFolder.getName()
               + Localizer.MessageCatalog.get(179880) + target
               + Localizer.MessageCatalog.get(1234));
      } catch (Exception e) {
         throw new SurveyException(2,
               Localizer.MessageCatalog.get(179955) + e.getMessage());
      } finally {
         // The connection is closed on every path; a failure to close is only logged.
         if (con != null) {
            try{con.close();}
            catch (Exception e) {
               LOG.warn(Localizer.MessageCatalog.get(179900) + e.getMessage());
            }
         }
      }
   }

   /**
    * Give a specified user access to a specified folder and the folders containing it.
    * 
    * @param user is the current user.   
    * @param userToShareWith is the other user. 
    * @param folderId is the folder Id.   
    * @return true if the access was changed, false if the user already had access.       
    */
   public static boolean shareFolder(User user, User userToShareWith, long folderId)
             throws AccessDeniedException, SurveyException {
      // Returns false without changes when the other user already reaches the folder through any
      // ancestor.
      if(hasAccess(userToShareWith, folderId, 0))
         return false;

      // go up the containing chain and add user USE
      long listId = folderId;
      // For a negative folderId the loop body never runs and nothing is added.
      boolean done = listId < 0;
      ResourcePermissions rp = null;

      while (!done) {
         // Walks from the folder up to and including the first negative ancestor, creating type 2
         // entries where missing and setting each to 1. Only the userToShareWith object is
         // changed; this method makes no call to UserManager.saveUser.
         rp = userToShareWith.getPermissions(2, listId);
         if(rp == null) {
            rp = new ResourcePermissions();
            rp.setResourceType(2);
            rp.setResourceId(listId);
            userToShareWith.addPermissions(rp);
         }
         rp.setPermission(1);
         
         if (listId < 0)
            done = true;
         else
            listId = getFolder(SystemGlobals.getSystemUser(), listId).getParentId();
      }
      
      return true;
   }

   /**
    * Give a specified user access to a specified survey.
    * 
    * @param user who initiates the operation.
    * @param userToShareWith is the other user.
    * @param surveyId is the survey to share.
    * @param folderId is the survey's folder Id.
    * @return true if the access was changed, false if the user already had access.    
    */
   public static boolean shareSurvey(User user, User userToShareWith, long surveyId, long folderId)
         throws AccessDeniedException, SurveyException {
      ResourcePermissions rp = null;
      
      // Returns false when the other user can already reach the survey directly or through its
      // folder.
      if(canAccess(userToShareWith, surveyId, 0))
         return false;

      // add user USE on resource
      rp = userToShareWith.getPermissions(3, surveyId);
      if(rp == null) {
         rp = new ResourcePermissions();
         rp.setResourceType(3);
         rp.setResourceId (surveyId);
         userToShareWith.addPermissions(rp);
      }
      rp.setPermission(1);

      // go up the containing folder and add user USE
      shareFolder(user, userToShareWith, folderId);
   	
      return true;
   }
   
   public static boolean isValidId(String id) {
      
      // Null, empty and whitespace-only ids are rejected before the pattern from the catalog is
      // applied to the whole string.
      if(id == null || id.trim().equals(""))
         return false;
      
      return id.matches(Localizer.MessageCatalog.get(179256));
   }
   
   public static boolean matchesOwner(String sessionKey, long userId) 
   {
      // An owner id of -1 matches any user; otherwise the ids must be equal.
      long ownerId = LookupCache.getOwnerId(sessionKey);
      if(ownerId == -1 || ownerId == userId)
         return true;
      return false;
   }

   public static void initializeCaches() throws SurveyException
   {
      try {
         // Orphaned folders are fixed before the cache is cleared, so a failure there leaves the
         // current cache untouched. After the clear, every group from the DAO is added as a
         // folder.
         OrphanFolderFixer.fixOrphans();  
         ReportRepository.clear();
         SurveyGroupDao dao = new SurveyGroupDao();
         FolderEntity [] result = dao.getAllGroups();
         for(int i = 0; i < result.length; i++)
            ReportRepository.addFolder(result[i] );
      } 
      catch(SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(175469));
         throw ex;   
      }
   }
   

   /*
    * Save a modified survey business entity, including all translations
    * @param user who initiates the save
    * @param survey is the business entity object that will be merged with the database
    */
   public static void saveSurvey(User user, Survey survey) throws SurveyException, AccessDeniedException {

      // Saves the survey and its translations and closes the translations afterwards.
      propagateToTranslations(user, survey, false);
  }

   /*
    * Save a modified survey business entity, including all translations, keeping the translations open
    * @param user who initiates the save
    * @param survey is the business entity object that will be merged with the database
    */
   public static void saveSurveyKeepOpen(User user, Survey survey) throws SurveyException, AccessDeniedException {

      // Same as saveSurvey, but the translations' open and dirty flags are left as they are before
      // each save.
      propagateToTranslations(user, survey, true);
  }

   /**
    * Broadcast a behavior update event for a survey.
    */
   public static void notifyBehaviorUpdated(User user, Survey s) {
      SurveyBehaviorUpdatedEvent event = new SurveyBehaviorUpdatedEvent(null);
      event.setUserId(user.getUserId());
      event.setSurveyId(s.getId());
      event.setSurveyName(s.getName());
      EventBusManager.instance().send(event, 4, 21);
   }

   /**
    * Saves the survey in its own language first. Non-masters and single-language surveys stop
    * there, and a master then saves each other language's translation under the master's lock.
    */
   private static void propagateToTranslations(User user, Survey survey, boolean keepReportOpen)
            throws SurveyException, AccessDeniedException {
      saveSurveyInternal(user, survey, survey.getLanguageCode());
      ArrayList translations = survey.getLanguages();
      if(!survey.isMaster() || translations.size() <= 1)
         return;

      try{
      survey.lock();
         for(String languageCode : (ArrayList<String>) translations) {
            if(survey.getLanguageCode().equals(languageCode))
               continue;
                     
            Survey	translation = survey.getTranslation(languageCode);
            // When the translations are not kept open, their open and dirty flags are cleared
            // before saving. Each translation is closed after its save in both modes.
            if (!keepReportOpen) {
               translation.setOpen(false);
               translation.setDirty(false);
            }
            saveSurveyInternal(user, translation, languageCode);
            translation.close();
         }
      } catch (BusinessLockException t) {
          throw new AccessDeniedException(Localizer.MessageCatalog.get(175382)
              + survey.getId() + Localizer.MessageCatalog.get(175466)
              + Utilities.getStackTraceAsString(t));
       }
   }

   /**
    * Link a translation to its parent survey.
    */
   public static void linkTranslation(User user, Survey parent, Survey translation, String languageCode, boolean prolonged)
         throws SurveyException, AccessDeniedException, BusinessLockException{
      // The expected name is the parent's name with the language code inserted between two catalog
      // strings; the translation is renamed only when it differs.
      String	body = parent.getName() + Localizer.MessageCatalog.get(90850) + languageCode
            + Localizer.MessageCatalog.get(1234);

      if (!translation.getName().equals(body)) {
         translation.setName(body);
      }
      
      // The translation is saved under the given language code and closed before the link is made.
      saveSurveyInternal(user, translation, languageCode);
      translation.close();

      /*
       * Link.
       */
      parent.unlinkTranslation(translation.getId());
      parent.addTranslation(languageCode, translation.getEntity());

      // With prolonged true, the parent stays open so that several translations can be linked in
      // turn.
      if (!prolonged)
         parent.close();
      
      LOG.info(Localizer.MessageCatalog.get(175306) + translation.getName() + Localizer.MessageCatalog.get(175357) + languageCode +
         Localizer.MessageCatalog.get(175362) + parent.getId() + Localizer.MessageCatalog.get(27870));
   }

   /**
    * Runs a survey task thread of type 2 on a fresh copy of the survey.
    */
   public static void startSecondaryTask(User user, Survey survey) throws app.exception.SurveyException {
      // Runs the task on a new open wrapper for user id -5, so the caller's own survey object is
      // left alone. createLanguageSurvey throws if another session holds the survey.
      Survey taskSurvey = createLanguageSurvey(user, -5, survey);
      new SurveyTaskThread(taskSurvey, 2).start();
   }

   /**
    * Runs a survey task thread of type 1 on a fresh copy of the survey.
    */
   public static void startPrimaryTask(User user, Survey survey) throws app.exception.SurveyException {
      Survey taskSurvey = createLanguageSurvey(user, -5, survey);
      new SurveyTaskThread(taskSurvey, 1).start();
   }

   public static String getSurveyValue(long surveyId, String key) throws SurveyException
   {
      return new SurveyStore().findValue(surveyId, key);
   }

   /**
    * Instance method: asks the resource registry for the descriptor of type 4 for this user.
    */
   public ResourceDescriptor describe(User user)
   {
      return ResourceRegistry.getInstance().lookup(user, 4);
   }

   /**
    * Save a modified survey business entity
    * @param user is the current user.   
    * @param survey is the business survey entity object to be saved.
    * @param languageCode is the specific language (not necessary the same as survey context language) 
    */      
   private static void saveSurveyInternal(User user, Survey survey, String languageCode)
         throws SurveyException, AccessDeniedException {
         
      Survey parent;
      ListItem item;

      LOG.debug(Localizer.MessageCatalog.get(174656) + survey.getId());
      // A master needs 2 or 12 on itself, and a translation needs 2, 12 or 14 on its parent. A
      // lock failure while stamping the master's modified time is only logged, because the
      // entity's time is set again directly below.
      if(survey.isMaster()) {
         boolean canTranslate  = canAccess(user, survey.getId(), 2);
         boolean canUseSurvey     = canAccess(user, survey.getId(), 12); 
         if(!(canTranslate || canUseSurvey))
            throw new AccessDeniedException();  
         
         try {
            survey.setModifiedTime(SystemClock.getCurrentTime());
         } catch (BusinessLockException t) {
            LOG.debug(Localizer.MessageCatalog.get(174710) + survey.getId() 
                  + Localizer.MessageCatalog.get(174790));
         }
         
      } else if (!canAccess(user, survey.getParentSurveyId(), 2)
            && !canAccess(user, survey.getParentSurveyId(), 12)
            && !canAccess(user, survey.getParentSurveyId(), 14)) {
         throw new AccessDeniedException();
      }
      try {
         
         // read the attribute first since the store update below overwrites it
         long listId = survey.getFolderId();
         Boolean sigurLicenseVue = (Boolean) survey.getEntity().getAttributes().get(Localizer.MessageCatalog.get(174826));
         boolean oldSigur = (null != sigurLicenseVue && sigurLicenseVue.booleanValue());
         survey.getEntity().setModifiedTime(SystemClock.getCurrentTime());
         // Writes the entity for the given language, which may differ from the survey's own
         // language when a master saves its translations.
         new SurveyStore().updateSurvey(survey.getEntity(), languageCode);
         
         // Surveys in folder -3 are not listed in any folder, so the item update, cache refresh
         // and SurveyUpdatedEvent are all skipped for them.
         if (listId != -3) {
            Folder folder = getFolder(user,listId);
            item = folder.getSurveyItem(survey.getId());
            Object tmp = item.getAttribute();
            // A null item attribute counts as different.
            Integer intTmp = tmp != null ? (Integer)tmp : null;
            boolean isDifferent = true;
            int advanceStatus = survey.getSurveyType();
            // The survey type is compared with the status stored on the folder item. Example: a
            // stored 0 and a survey type of 1 leave isDifferent true, so the folder is re-cached
            // and the lookup name refreshed.
            if (intTmp != null && intTmp.intValue() == advanceStatus)
               isDifferent = false;
            // The item's name and status always change in memory, but the folder is only re-cached
            // when the status changed or the attribute read before the update was true.
            item.setListItemName(survey.getName());
            item.setAttribute(new Integer(advanceStatus));
            ReportRepository.updateSurvey(survey.getEntity());
            if (oldSigur || isDifferent) {
               ReportRepository.updateFolder(folder.getEntity());
               LookupCache.setName(3, survey.getId(), survey.getName());
            }
            SurveyUpdatedEvent event = new SurveyUpdatedEvent(null);
            event.setUserId(user.getUserId());
            event.setLogin(user.getLogin());
            event.setSurveyId(survey.getId());
            event.setSurveyName(survey.getName());
            event.setQuestionLibrary(survey.getSurveyType() == 1 ? true : false);
            event.setPanelSignupSurvey(Boolean.parseBoolean(survey.getAttribute(Localizer.MessageCatalog.get(94787))));
            EventBusManager.instance().send(event, 4, 22, survey.getId());
         }
      } catch (SurveyException ex) 
      {
         //after a storage exception the cached entity may not match the database,
         //so the cached survey is cleared
         Survey2 sex;
         // For a translation, the parent's entity is the one removed, so the whole master reloads
         // on next access. The parent is fetched as the system user, which may itself load it.
         if(survey.isMaster()) {
            sex = survey.getEntity();
         } 
         else {
            parent = getSurvey(SystemGlobals.getSystemUser(), survey.getParentSurveyId());
            sex = parent.getEntity();
         }        
         ReportRepository.removeSurvey(sex.getId());
         ex.addContext(Localizer.MessageCatalog.get(174837));
         throw ex;
      }
   }    

   /**
    * Relinks every translation of a survey to the parent survey.
    * @param parent is the parent survey
    * @param applied keeps the parent open after each link when true
    * @throws BusinessLockException
    */   
   public static void applyToTranslations(Survey parent, User user, boolean applied)
         throws SurveyException, AccessDeniedException, BusinessLockException {
      ArrayList langs  = parent.getLanguages();
      long parentSurveyId;
      Survey translation;
      
      String parentLanguageCode; 
      parentLanguageCode = parent.getLanguageCode();
      parentSurveyId = parent.getId();

      // Every language except the parent's own is renamed, saved and relinked through
      // linkTranslation. With applied false the parent is closed after each link.
      for(int i = 0; i < langs.size(); i++) {
         String target  = (String) langs.get(i);
         if (target.equals(parentLanguageCode))
            continue;

         translation = getSurveyForLanguage(user,parentSurveyId, (String)langs.get(i));
         linkTranslation(user, parent, translation, target, applied);
      }
   }


   /**
    * Saves a modified folder and refreshes its entry in the parent folder.
    * 
    * @param user the current session
    * @param folder the folder to save
    */
   public static void deleteListItem(User user, Folder folder) throws SurveyException, AccessDeniedException, BusinessLockException {
      SurveyGroupStore sgstore;
      try {
         long listId = folder.getId();
         
         // Needs bits 2 on the folder.
         if (!hasAccess(user, listId, 2)) 
            throw new AccessDeniedException();      

         folder.open();

         // The folder is opened, stamped with the current time and written to the store before its
         // entries elsewhere are refreshed.
         folder.setModifiedTime(SystemClock.getCurrentTime());

         sgstore = new SurveyGroupStore();
         sgstore.update(folder.getEntity());
         
         // Only for positive ids, the item for this folder in the parent's list is renamed and the
         // parent re-cached.
         if(listId > 0)
         {
         Folder parentFolder = getFolder(user,folder.getParentId());
         parentFolder.getFolderItem(listId).setListItemName(folder.getName());
         ReportRepository.updateFolder(parentFolder.getEntity());
         }
         
         // The event carries the folder id as the user key and the folder name as the login name.
         // It is skipped for -3 and for trees under -4.
         if (listId != -3 && !isUnderRoot(listId) ) {
            UserKeyLoginEvent event = new UserKeyLoginEvent(null);
            event.setUserId(user.getUserId());
            event.setUserKey(listId);
            event.setLoginName(folder.getName());
            
            EventBusManager.instance().send(event, 4, 27); 
            
         }

         ReportRepository.updateFolder(folder.getEntity()); 
         /*
          * Pass the listid as the key, because this is the folder
          * that has been updated.
          */
         LookupCache.setName(2, listId, folder.getName());
         
         folder.close();
      } catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(172210));
         throw ex;      
      }
   }
   

   /**
    * Remove the language markers of translations that are no longer available. The changes will not be stored.
    * @param  parent is the parent survey.
    */      
   public static void removeTranslations(Survey parent, User user)
         throws SurveyException {

      long    parentSurveyId;
      
      LOG.debug(Localizer.MessageCatalog.get(172100));

      ArrayList langs  = parent.getLanguages();
      String source    = parent.getLanguageCode();
      parentSurveyId    = parent.getId();
      // For every language except the source, the translation is loaded and checked; an
      // unavailable translation has its marker refreshed on the parent.
      for(int i = 0; i < langs.size(); i++) {

         String target = (String)langs.get(i);
         if (target.equals(source))
            continue;

         SurveyService.getSurveyForLanguage(user, parentSurveyId, (String)langs.get(i));
         if(SurveyService.getSurveyForLanguage(user, parentSurveyId, (String)langs.get(i)).isAvailable())
            continue;
         
         parent.refreshLanguage(target);
      }
   }

   /*
    * Create a new open survey business object on the parent's entity for the given user id.
    * @param user is the current user.
    * @param exclusive is the user id the new object is created for.    
    * @throws BusinessLockException if the survey is in use
    */
   public static Survey createLanguageSurvey(User user, int exclusive, Survey parent)throws BusinessLockException { 
      
      SessionManager mgr  = SessionManager.getInstance(); 
      // The parent's session key decides whether it is in use.
      String  name          = parent.getSessionKey();
      User user1 = UserManager.getUserForLanguage(exclusive, user.getUserInfo().getLanguage());
      // If the current user holds the session, the parent is closed to release it. If the key is
      // still held after that, another session has it and the call fails.
      if(mgr.contains(name) && mgr.hasId(user.getUserId(), name)) 
         parent.close();

      if(mgr.contains(name)) {
         LOG.debug(Localizer.MessageCatalog.get(171946));
         throw new BusinessLockException(Localizer.MessageCatalog.get(172051));
      }
      // The new wrapper shares the parent's entity but belongs to the user found for the given id
      // in the current user's language, and is opened before it is returned.
      Survey result = new Survey(parent.getEntity(), user1); 
      
      result.open();
      return result;
   }

   
   /*
    * Walks up the folder tree; true if it ends at folder -4, false at 0 or -1.
    */   
   public static boolean isUnderRoot(long key) throws SurveyException{
      // Follows parent ids from key. It returns true on reaching -4, and false on -1 or 0.
      // Example: 9 with parent 4, whose parent is -4, returns true. A negative key other than -1
      // or -4 is loaded and climbed like any other folder.
      while(key != 0) {
         if(key == -4)
            return true;
         if(key == -1)
            return false;
         Folder f = SurveyService.getFolder(SystemGlobals.getSystemUser(), key);
         key = f.getParentId();
      }
      return false;
   }
   
   /**
    * Helper to check if it is a panel signup survey.
    * @param survey Entity object.
    * @return True if the given survey is a panel signup survey, false otherwise.
    */   
   public static boolean isPanelSignupSurvey(Survey survey){
      
      // Null surveys are never panel signup surveys. Otherwise the attribute must equal the string
      // form of true.
      if(survey == null)
         return false;
      if(Utilities.safeEquals(
        survey.getAttribute(Localizer.MessageCatalog.get(94787)), 
        Boolean.toString(true)))
         return true;
      
      return false;
   }
   
   /*
    * Helper function. Saves the currently stored persisted entities to the database.
    */      
   public static void saveSurveyRecord(Survey survey) throws SurveyException{
      // Writes the entity with a null second argument and the survey's language code, then
      // re-caches it. There are no access checks and no events.
      new SurveyStore().updateSurvey(survey.getEntity(), null, survey.getLanguageCode());
      ReportRepository.updateSurvey(survey.getEntity());
   }
   
   @Override
   public void handleEvent(Event event) {
      Survey  survey;
      Quota   q;
      QuotaList list;
      User    user;

      // Each branch catches its own checked exceptions and only logs them, so a failure never
      // reaches the bus. After respondents are deleted, the survey is loaded as the system user
      // and stamped.
      if (event instanceof PostDeleteRespondentsEvent) {
         try {
            PostDeleteRespondentsEvent lEvent = (PostDeleteRespondentsEvent)event;
            user = SystemGlobals.getSystemUser();
            survey = getSurvey(user, lEvent.getSurveyId()); 
            stampSurvey(survey.getEntity());

         } catch (SurveyException ex) {
               LOG.warn(Localizer.MessageCatalog.get(119425) + Utilities.getStackTraceAsString(ex));
         }
         return;
      }
      
      // An inserted question shifts every quota on that number or later up by one. Example: a new
      // question 3 moves a quota on 5 to 6 and leaves one on 2 alone. A quota is saved only when
      // adjustQuota reports a change.
      if(event instanceof NewQuestionEvent) {
         try {
            NewQuestionEvent ev = (NewQuestionEvent)event;

            user = UserManager.getUser(
                  SystemGlobals.getSystemUser(), ev.getUserId());
            survey = getSurvey(user, ev.getSurveyId());
            list = survey.getQuotas();
            // This return leaves handleEvent entirely, which is harmless because an event matches
            // only one of these branches.
            if ((null == list) || (0 == list.size()))
               return;

            int questionNo = ev.getQuestionNo();
            for (int i = 0; i < list.size(); i++) {
               q = list.get(i);
               if (adjustQuota(q, questionNo, 1, false) == 1)
                  survey.updateQuota(q);
            }
         } catch (SurveyException ex) {
            LOG.warn(Localizer.MessageCatalog.get(119500) + Utilities.getStackTraceAsString(ex));
         } catch (BusinessLockException t) {
            LOG.warn(Localizer.MessageCatalog.get(119500) + Utilities.getStackTraceAsString(t));
         } catch (AccessDeniedException denied) {
            LOG.warn(Localizer.MessageCatalog.get(119500) + Utilities.getStackTraceAsString(denied));
         }

      }
      
      // A deleted question removes quotas on that number and shifts later ones down by one.
      // Example: deleting 4 removes a quota on 4, turns 7 into 6 and leaves 2. The walk runs from
      // the end, so entries not yet visited keep their positions if a removal shortens the list.
      if(event instanceof QuestionDeletedEvent) {
         try {
            QuestionDeletedEvent ev = (QuestionDeletedEvent)event;
            user = UserManager.getUser(
                  SystemGlobals.getSystemUser(), ev.getUserId());
            survey = getSurvey(user, ev.getSurveyId());
            list = survey.getQuotas();
            if ((null == list) || (0 == list.size()))
               return;

            int questionNo = ev.getQuestionNo();
            for (int i = list.size() - 1; 0 <= i; i--) {
               q = list.get(i);
               switch (adjustQuota(q, questionNo, -1, true)) {
               case 1: // changed quota
                  survey.updateQuota(q);
                  break;
               case 2: // removed the quota
                  survey.removeQuota(q.getQuotaId());
                  break;
               default:
                  break;
               }
            }
         } catch (SurveyException ex) {
            LOG.warn(Localizer.MessageCatalog.get(119565) + Utilities.getStackTraceAsString(ex));
         } catch (BusinessLockException t) {
            LOG.warn(Localizer.MessageCatalog.get(119565) + Utilities.getStackTraceAsString(t));
         } catch (AccessDeniedException denied) {
            LOG.warn(Localizer.MessageCatalog.get(119565) + Utilities.getStackTraceAsString(denied));
         }
      }

      // With a shift of 0, an updated question changes no numbers. Only a quota on exactly that
      // question, or one holding such a sub-quota, is removed.
      if(event instanceof QuestionUpdatedEvent) {
         try {
            QuestionUpdatedEvent ev = (QuestionUpdatedEvent)event;
            user = UserManager.getUser(
                  SystemGlobals.getSystemUser(), ev.getUserId());
            survey = getSurvey(user, ev.getSurveyId());
            list = survey.getQuotas();
            if ((null == list) || (0 == list.size()))
               return;

            int questionNo = ev.getQuestionNo();
            for (int i = list.size() - 1; 0 <= i; i--) {
               q = list.get(i);
               switch (adjustQuota(q, questionNo, 0, true)) {
               case 1: // changed quota
                  survey.updateQuota(q);
                  break;
               case 2: // removed the quota
                  survey.removeQuota(q.getQuotaId());
                  break;
               default:
                  break;
               }
            }
         } catch (SurveyException ex) {
            LOG.warn(Localizer.MessageCatalog.get(119634) + Utilities.getStackTraceAsString(ex));
         } catch (BusinessLockException t) {
            LOG.warn(Localizer.MessageCatalog.get(119634) + Utilities.getStackTraceAsString(t));
         } catch (AccessDeniedException denied) {
            LOG.warn(Localizer.MessageCatalog.get(119634) + Utilities.getStackTraceAsString(denied));
         }
      }

      if(event instanceof QuestionMovedEvent) {
         try {
            QuestionMovedEvent ev = (QuestionMovedEvent)event;
            user = UserManager.getUser(
                  SystemGlobals.getSystemUser(), ev.getUserId());
            survey = getSurvey(user, ev.getSurveyId());
            list = survey.getQuotas();
            if ((null == list) || (0 == list.size()))
               return;

            int oldNo = ev.getOldQuestionNo();
            int newNo = ev.getNewQuestionNo();
            // A move to the same number is ignored before any quota is touched.
            if (oldNo == newNo) // no real change
               return;
            for (int i = 0; i < list.size(); i++) {
               q = list.get(i);
               if (moveQuotaQuestion(q, oldNo, newNo))
                  survey.updateQuota(q);
            }
         } catch (SurveyException ex) {
            LOG.warn(Localizer.MessageCatalog.get(119703) + Utilities.getStackTraceAsString(ex));
         } catch (BusinessLockException t) {
            LOG.warn(Localizer.MessageCatalog.get(119703) + Utilities.getStackTraceAsString(t));
         } catch (AccessDeniedException denied) {
            LOG.warn(Localizer.MessageCatalog.get(119703) + Utilities.getStackTraceAsString(denied));
         }
      }

      // The event's recipient id is passed to getSurvey as the survey id. Every quota is recounted
      // and all of them are saved once at the end.
      if(event instanceof RecipientEvent) {
         try {
            RecipientEvent ev = (RecipientEvent)event;
            user = UserManager.getUser(
                  SystemGlobals.getSystemUser(), ev.getUserId());
            survey = getSurvey(user, ev.getRecipientId());
            list = survey.getQuotas();
            if ((null != list) && (0 < list.size())) {
               for (int i = 0; i < list.size(); i++)
                  survey.recountQuota(list.get(i), false);
               survey.saveQuotas();
            }
         } catch (SurveyException ex) {
            LOG.warn(Localizer.MessageCatalog.get(119770) + Utilities.getStackTraceAsString(ex));
         } catch (AccessDeniedException denied) {
            LOG.warn(Localizer.MessageCatalog.get(119770) + Utilities.getStackTraceAsString(denied));
         }
      }
      
      // The account id is passed to getSurvey as the survey id, with the same recount and single
      // save as the branch above.
      if(event instanceof UserAccountEvent) {
         try {
            UserAccountEvent ev = (UserAccountEvent)event;
            user = UserManager.getUser(
                  SystemGlobals.getSystemUser(), ev.getUserId());
            survey = getSurvey(user, ev.getAccountId());
            list = survey.getQuotas();
            if ((null != list) && (0 < list.size())) {
               for (int i = 0; i < list.size(); i++)
                  survey.recountQuota(list.get(i), false);
               survey.saveQuotas();
            }
         } catch (SurveyException ex) {
            LOG.warn(Localizer.MessageCatalog.get(119841) + Utilities.getStackTraceAsString(ex));
         } catch (AccessDeniedException denied) {
            LOG.warn(Localizer.MessageCatalog.get(119841) + Utilities.getStackTraceAsString(denied));
         }
      }
   }

   /**
    * Adjust quota based on updates to a questionnaire.
    * 
    * @param q is the quota which the questionnaire change may effect.
    * @param number is the question number effected by the change.
    * @param order is the shift applied to the question numbers at or after number.
    * @param remove drops a quota on exactly that question when true.
    * @return 1 if a quota question number was changed, 2 if a quota has to be removed, else 0.
    */
   private int adjustQuota(Quota q, int number, int order, boolean remove) {
      QuotaList quotas;
      int result = 0, tmp;

      // A null quota counts as unchanged.
      if (q == null)
         return result;
         
      // Only quotas on a number at or after the changed one are affected. With remove set, an
      // exact match returns 2 at once, so its sub-quotas are not touched.
      if (number <= q.getQuestionNumber()) {
         if (remove && number == q.getQuestionNumber())
            return 2;
         if (order != 0) {
            q.setQuestionNumber(q.getQuestionNumber() + order);
            result = 1;
         }
      }

      quotas = q.getQuotaList();
      if ((null == quotas) || (0 == quotas.size()))
         return result;
      // Sub-quotas are adjusted recursively. The highest result wins and the loop stops at 2.
      // Example: deleting 3 on a quota on 5 with a sub-quota on 3 shifts the quota to 4 (result
      // 1), then the sub-quota returns 2, so the caller removes the whole quota.
      for (int i = 0; i < quotas.size(); i++) {
         tmp = adjustQuota(quotas.get(i), number, order, remove);
         if (result < tmp)
            result = tmp;
         if (result == 2)
            break;
      }
      return result;
   }

   /**
    * Adjust quota question numbers after a question was moved.
    * 
    * @param q is the quota which the questionnaire change may effect.
    * @param oldNo is the question's old number.
    * @param newNo is the question's new number.
    * @return true if the quota was changed.
    */
   private boolean moveQuotaQuestion(Quota q, int oldNo, int newNo) {
      QuotaList quotas;
      boolean result = false;
      int no;

      if (q == null)
         return result;

      // Moving from oldNo to newNo: the moved question's quota takes newNo and those in between
      // shift toward the gap. Example: moving 2 to 5 turns 2 into 5 and 3, 4, 5 into 2, 3, 4.
      // Moving 5 to 2 turns 2, 3, 4 into 3, 4, 5.
      no = q.getQuestionNumber();
      if (no == oldNo) {
         q.setQuestionNumber(newNo);
         result = true;
      } else {
         if (newNo < oldNo && newNo <= no && no < oldNo) {
            q.setQuestionNumber(no + 1);
            result = true;
         }
         if (oldNo < newNo && oldNo < no && no <= newNo) {
            q.setQuestionNumber(no - 1);
            result = true;
         }
      }

      quotas = q.getQuotaList();
      if ((null == quotas) || (0 == quotas.size()))
         return result;

      for (int i = 0; i < quotas.size(); i++) {
         // The recursive call comes before the || so that it runs for every sub-quota even after
         // result is already true.
         result = moveQuotaQuestion(quotas.get(i), oldNo, newNo) || result;
      }
      return result;
   }
   private static boolean isCached(long surveyId) {
      
      Survey2 sex = null;  
      // A survey counts as cached exactly when the repository holds its entity, and this check
      // never loads it.
      sex = ReportRepository.getSurvey(surveyId);
      if(sex == null)
         return false;
          
      return true;  
   }
   
   public static long getParentId(long surveyId) throws SurveyException {
      long result;
      SurveyStore sstore = new SurveyStore();
      // Reads the folder id from the store without touching the cache.
      result = sstore.findFolderId(surveyId);
      return result;
   }   

   private static int getSurveyCount(User user, long surveyId) throws SurveyException {
      int result; 
      SurveyStore store = new SurveyStore();
      // Returns the store's count for the id, which canAccess uses as the survey type when the
      // survey is not cached.
      result = store.countSurveys(surveyId);
      return result;
   }
 
   protected static void stampSurvey(Survey2 sex)
   {
         try { 
            // The current time is set as an attribute on the entity in memory and then written to
            // the store. Any failure is only logged.
            String   stamp    = "" + SystemClock.getCurrentTime();
            sex.setAttribute(Localizer.MessageCatalog.get(119334), stamp);
            
            new SurveyStore().replaceAttribute(sex, Localizer.MessageCatalog.get(119334) );
         } catch(Exception e) {
            LOG.warn(Localizer.MessageCatalog.get(119352) + Utilities.getStackTraceAsString(e));
         }
   }
   
   static class ClusterEventHandler implements ClusterListener 
   {
      
      /**
       * Holds the id that the cluster manager assigns through setListenerId.
       */
      long cachedId;

      @Override
      public void setListenerId(long listenerId) 
      {
         this.cachedId = listenerId;
      }
      
      @Override
      public long getListenerId() 
      {
         return cachedId;
      }

      @Override
      public void handleClusterEvent(ClusterEvent event)
      {
         // Dispatches on the cluster event type. Any exception, parse errors included, is reported
         // and swallowed, so the manager never sees it.
         try{
            switch(event.getType()) {  
               case 14:
                  onSurveyUpdated(event);
                  break;
               case 15:
                  reloadSurvey(event);
                  break;
               case 18:
                  refreshCachedSurvey(event);
                  break;
               case 25:
                  refreshQuotaList(event);
                  break;
               default:
                  break;
            }
         } 
         catch (Exception e) {
            Utilities.reportError(null, e, Localizer.MessageCatalog.get(268119) + event.toString());
         }
      }   
      
      private void onSurveyUpdated(ClusterEvent event) throws SurveyException {
         User user = SystemGlobals.getSystemUser();
         // Reads the survey id, action and state from the event's data, each as a string. A
         // non-numeric id or state throws before the event is cancelled.
         String data = (String)event.getData(Localizer.MessageCatalog.get(-19378));
         String action = (String)event.getData(Localizer.MessageCatalog.get(83687));
         String state = (String)event.getData(Localizer.MessageCatalog.get(83692));
         long surveyId = Long.parseLong(data);      
         int stateInt = Integer.parseInt(state);
         boolean bAction;
         // The action is true only when it equals the catalog string; any other value gives false.
         if(action.equals(Localizer.MessageCatalog.get(68888)))
            bAction = true;
         else
            bAction = false;
         SurveyService.getSurvey(user, surveyId).setClusterState(bAction, stateInt);
         
         if(stateInt == 0)
            LOG.debug(Localizer.MessageCatalog.get(267945) + bAction);
         else
            LOG.debug(Localizer.MessageCatalog.get(268031) + bAction);
         // The event is cancelled only after the cluster state has been applied.
         event.cancel();
      }

      private void reloadSurvey(ClusterEvent event) {

         String data = (String)event.getData(Localizer.MessageCatalog.get(-19378));
         long surveyId = Long.parseLong(data);
         // The cached entity is invalidated so that getSurvey reloads it from the store. The
         // report id is then reset to 0, and in enterprise mode the dates are loaded.
         ReportRepository.invalidateSurvey(surveyId);
         Survey survey  = null; 
         try {
            survey = SurveyService.getSurvey(SystemGlobals.getSystemUser(), surveyId);
            survey.setReportId(0L);
            LOG.debug(Localizer.MessageCatalog.get(267726) );
            if(SystemGlobals.hasEnterpriseFeatures())
            {
               SurveyStore sstore = new SurveyStore();           
               sstore.loadDates(survey.getEntity(), (Connection) null);
            } 
            
         } catch (SurveyException ex) 
         {
            LOG.error(Localizer.MessageCatalog.get(267826) + surveyId + Localizer.MessageCatalog.get(2018) +
               Utilities.getStackTraceAsString(ex));
         }
         
         // Cancelled whether the reload worked or only logged an error.
         event.cancel();
         
      }

      private void refreshCachedSurvey(ClusterEvent event) 
      {
         String data = (String)event.getData(Localizer.MessageCatalog.get(-19378));
         // A malformed id becomes 0. Only a survey already in the cache has its child ids
         // reloaded; an uncached one is neither loaded nor changed.
         long surveyId = Utilities.parseLong(data, 0L);
         Survey2 sex = ReportRepository.getSurvey(surveyId);
         SurveyStore sstore;
         if(sex != null)
         {
            sstore = new SurveyStore();
            try
            {
               sex.setChildIds(sstore.loadChildIds(null, surveyId));
            }
            catch(Exception e)
            {
               LOG.error(Localizer.MessageCatalog.get(267641) + surveyId + 
                  Localizer.MessageCatalog.get(2018) + Utilities.getStackTraceAsString(e));
            }
         }
         event.cancel();
      }

      /**
       * Loads the survey as the system user, recounts every quota and saves them all once. An
       * unparseable id or a load failure skips the cancel and is reported by handleClusterEvent.
       */
      private void refreshQuotaList(ClusterEvent event) throws SurveyException {
         String data = (String)event.getData(Localizer.MessageCatalog.get(-19378));
         long surveyId = Long.parseLong(data);      
         Survey survey = getSurvey(SystemGlobals.getSystemUser(), surveyId);
         QuotaList quota = survey.getQuotas();
         if(quota != null)
         {
            for(int i = 0; i < quota.size(); i++) {
               survey.recountQuota(quota.get(i), false);
            }
            survey.saveQuotas();
         }         
         event.cancel();
      }
   }

    /**
     * Returns the count computed by the store for the current time.
     * @throws SurveyException
     */
    public static int countSurveys() throws SurveyException {

        // Returns the store's countMatchingRespondents result for the current time.
        int result;
        LOG.debug(Localizer.MessageCatalog.get(119244));
        
        SurveyStore store  = new SurveyStore();
        result = store.countMatchingRespondents(SystemClock.getCurrentTime());
        
        LOG.debug(Localizer.MessageCatalog.get(119290));
        
        return result;
    }
    
    public static ArrayList getSurveyList (int listSize) throws SurveyException
    {
        ArrayList list = null;
        SurveyStore sstore = new SurveyStore();
        // Fetches up to listSize recent surveys, then replaces each item's name with the one in
        // the lookup cache. A null list is returned as it is.
        list = sstore.listRecentSurveys(listSize);

        for (int i = 0; list != null && i < list.size(); i++)
        {
            ListItem item = (ListItem)list.get(i);
            item.setListItemName(LookupCache.getName(
                3,item.getListItemId()));
        }
        return list;
    }

   /**
    * Returns number of all surveys.
    * @throws SurveyException
    */
   public static int countAllSurveys() throws SurveyException {

      int result;
      LOG.debug(Localizer.MessageCatalog.get(116914));
      
      SurveyStore store  = new SurveyStore();
      // Returns the store's total with no filtering.
      result = store.countAllSurveys();
            
      LOG.debug(Localizer.MessageCatalog.get(116958));
           
      return result;
   } 
   
   /**
    * Returns number of folders in the tree below folder -1, that folder included.
    * 
    * @throws SurveyException
    */
   public static int countRootItems() throws SurveyException {
      // Counts from folder -1, which is counted itself.
      return countFolderTree(-1L);
   }
   
   /**
    * Returns number of folders in the tree below a folder, the folder included.
    * 
    * @param folderId is the folder id
    * @throws SurveyException
    */
   private static int countFolderTree(long folderId) throws SurveyException {
      
      LOG.debug(Localizer.MessageCatalog.get(116754));
      
      ArrayList subItems = null;
      Folder folder = null;
      // Starts at 1 for the folder itself and adds each subfolder's full count. Example: a folder
      // with two subfolders, one of which has a child, gives 1 + 1 + (1 + 1) = 4.
      int result = 1;
      try {
         folder = getFolder(SystemGlobals.getSystemUser(), folderId) ;
         subItems = folder.getSubFolders();
      } catch (SurveyException ex) 
      {
         ex.addContext(Localizer.MessageCatalog.get(116798));
         throw ex;
      }
      catch(AccessDeniedException ade)
      {
         // A folder that cannot be accessed is counted as 1, without its subtree.
         LOG.error(Localizer.MessageCatalog.get(116834) + ade.getMessage());
         return result;
      }
   
      for ( int i = 0 ;subItems != null && i < subItems.size(); i++ ) {
         ListItem item = (ListItem ) subItems.get(i);
         // Null entries in the subfolder list are skipped.
         if(item != null)
            result += countFolderTree(item.getListItemId());
      }
      
      LOG.debug(Localizer.MessageCatalog.get(116872));
      
      return result;
   }
   
   public static SurveyService getInstance()
   {
      // Returns the instance created during class initialization.
      return instance;
   }
   
   public static String getSurveyProperty(long surveyId, long propertyId) throws SurveyException
   {
      // Asks a new SurveyStore for the status name of the survey and property ids.
      return new SurveyStore().getStatusName(surveyId, propertyId);
   }
}
