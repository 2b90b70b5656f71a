package com.bridalix.survey.business;

import app.survey.store.OrphanSurveyRepair;
import store.RespondentStore;
import app.survey.store.SurveyGroupDao;
import app.survey.store.SurveyGroupLoader;
import app.survey.store.SurveyStore2;

import errors.SurveyException;
import app.survey.store.SurveyGroupStore;

import survey.xml.SurveyXml;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.LoadSurveyEvent;
import com.bridalix.survey.event.events.NewSurveyEvent;
import com.bridalix.survey.event.events.NewSurveyFolderEvent;
import com.bridalix.survey.event.events.NewTranslatedSurveyEvent;
import com.bridalix.survey.event.events.PostDeleteRespondentsEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.event.events.PreSurveyFolderDeleteEvent;
import com.bridalix.survey.event.events.SurveyBehaviorUpdatedEvent;
import com.bridalix.survey.event.events.SurveyDeletedEvent;
import com.bridalix.survey.event.events.SurveyFolderDeletedEvent;
import com.bridalix.survey.event.events.SurveyUpdatedEvent;
import com.bridalix.survey.event.events.TranslatedSurveyDeletedEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.EventPermissions;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Provides high-level methods for managing surveys.
 */
public class SurveyManager implements IEventListener {
  static final Logger LOGGER = Logger.getLogger(I.I_2.I(78471));

  /**
   * Use to indicate that a survey has no parent.
   */
  public static final long NO_PARENT_ID = Long.MIN_VALUE;

  public static final int CREATION_TYPE_NEW = 0;
  public static final int CREATION_TYPE_COPY = 1;
  public static final int CREATION_TYPE_IMPORT = 2;
  public static final int CREATION_TYPE_TEMPLATE = 3;
  public static final int CREATION_TYPE_WIZARD = 4;
  public static final int CREATION_TYPE_TRANSLATION = 5;
  public static final int CREATION_TYPE_RESTORE = 6;
  public static final int CREATION_TYPE_API = 7;

  /**
   * Static, so the cluster listener is registered at most once per class load, however many times
   * the constructor runs.
   */
  private static ClusterEventHandler clusterEventHandler = null;

  /**
   * Must stay after LOGGER and clusterEventHandler. Static initializers run in textual order and
   * this constructor uses both. If it came first, the later "= null" initializer would discard the
   * handler the constructor registers.
   */
  private static final SurveyManager INSTANCE = new SurveyManager();

  /**
   * Loads the folder cache, registers the cluster handler when running in a
   * cluster and listens for events.
   */
  private SurveyManager() {
    try {
      loadCache();
      LOGGER.info(I.I_2.I(307965));

      // The types registered here (14, 15, 18) must match the cases in
      // ClusterEventHandler.onEvent. A type registered without a case is received and ignored.
      if (clusterEventHandler == null && SystemGlobals.hasEnterpriseFeatures()) {
        clusterEventHandler = new ClusterEventHandler();
        ClusterManager.getInstance().addListener(clusterEventHandler, 14);
        ClusterManager.getInstance().addListener(clusterEventHandler, 15);
        ClusterManager.getInstance().addListener(clusterEventHandler, 18);
      }

      EventBusManager.instance().addListener(this, 4, 4);
    } catch(SurveyException e) {
      // A failed cache load is logged, not thrown, so class initialization still completes. The
      // instance then exists with whatever folders were cached before the failure.
      e.setLevel(1);
      Utilities.logError(null, e, I.I_2.I(308002));
    }
  }

  /**
   * Returns an unique ID that can be assigned to a respondent.
   *
   * @param id the ID of the respondent
   * @param eid the external ID of the respondent
   * @return the assigned ID
   * @throws SurveyException reason for failure to assign ID
   */
  public static long allocateId(long id, String eid) throws SurveyException {
    try {
      return new RespondentStore().findRespondentId(id, eid);
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(307931));
      throw e;
    }
  }

  /**
   * Returns the survey with the specified ID.
   *
   * @param user a user
   * @param id being requested
   * @return the survey requested survey
   * @throws SurveyException could not retrieve survey
   */
  public static Survey getSurvey(User user, long id) throws SurveyException {
    try {
      Connection connection = null;

      Survey2 s = null;

      // A cache hit skips the store and the event. LoadSurveyEvent is only sent when the survey is
      // actually loaded.
      s = CacheRegistry.getEntity(id);

      if (s == null) {
        LOGGER.debug(I.I_2.I(307756) + id);

        SurveyStore2 store = new SurveyStore2();

        s = store.findSurvey(id);

        // Cache the loaded survey

        CacheRegistry.putEntity(s);

        // Fire event!

        LoadSurveyEvent event = new LoadSurveyEvent(null);
        event.setUserId(user.getUserId());
        event.setSurveyId(s.getSurveyId());
        event.setSurveyName(s.getSurveyName());

        EventBusManager.instance().send(event, 4, 19);
      }

      // An invalid survey has already been cached above, so later calls fail here without
      // reloading it. IllegalArgumentException is not a SurveyException, so the catch below passes
      // it on without an appended detail.
      if (!s.isValid()) {
        LOGGER.debug(I.I_2.I(307805) +
                     id + I.I_2.I(307840) +
                     s.getStatus() +
                     I.I_2.I(186523) + I.I_2.I(307861));

        throw new IllegalArgumentException(I.I_2.I(307805) +
                                           id + I.I_2.I(307840) +
                                           s.getStatus() + I.I_2.I(186523) +
                                           I.I_2.I(307861));
      }

      return new Survey(s, user);
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(307571));
      throw e;
    }
  }

  /**
   * Returns the survey with the specified ID. If the survey was already
   * cached, the cached instance is removed and a new instance is returned.
   *
   * @param user a user
   * @param id the ID of the survey
   * @return the editable survey
   * @throws SurveyException could not retrieve survey
   * @throws BusinessLockException the survey is locked and the user is not
   *         its creator
   */
  public static Survey getEditableSurvey(User user, long id)
    throws SurveyException, BusinessLockException {
    // Read before calling getSurvey, because getSurvey caches the survey on a miss. Checked
    // afterwards, this would always be true.
    boolean surveyCached = CacheRegistry.getEntity(id) != null;

    Survey survey = getSurvey(user, id);

    // A survey that was just loaded and cached is returned without the lock check or the reload
    // below.
    if (!surveyCached) {
      // First access after load; simply return survey

      return survey;
    }

    boolean isCreator =
      UserRegistry.getInstance().matchesUserId(user.getUserId(),
                                               survey.getName2());

    // The lock only blocks users who are not the creator. The creator always gets past this point.
    if (survey.isLockedForUser() && !isCreator) {
      throw new BusinessLockException(I.I_2.I(307691) +
                                      id + I.I_2.I(307716));
    }

    // Recreate the cached instance and carry over the duration

    final long duration = survey.getWidth();

    // Removing the entry makes the next getSurvey load from the store, cache the result and send
    // LoadSurveyEvent again. The duration is read from the old instance first, because the new one
    // would not carry it.
    CacheRegistry.removeEntity(id);

    survey = getSurvey(user, id);
    survey.setDuration(duration);

    return survey;
  }

  /**
   * Ensures that the specified survey ID is valid.
   *
   * @param id ID of the survey
   * @return the parent ID
   * @throws SurveyException could not read the survey
   */
  public static long requireValidId(long id) throws SurveyException {
    // A parent ID of zero or below is invalid. For example, -1 is rejected even though negative
    // IDs are used for root folders.
    long groupId = new SurveyStore2().findParentId(id);

    if (groupId <= 0) {
      throw new IllegalArgumentException(I.I_2.I(307597) + id +
                                         I.I_2.I(307655));
    }

    return groupId;
  }

  /**
   * Returns the translation of the specified survey.
   *
   * @param user a user with access to <code>sid</code>
   * @param sid the ID of an existing survey
   * @param code the language code of the required translation
   * @return the required translation
   * @throws SurveyException could not retrieve survey
   */
  public static Survey getTranslatedSurvey(User user, long sid, String code)
    throws SurveyException {
    try {
      Survey survey = getSurvey(user, sid);

      return survey.getSubSession(code);
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(307571));
      throw e;
    }
  }

  /**
   * Returns the survey folder (or group) with the specified ID.
   *
   * @param user a user
   * @param id the folder ID (not <code>0</code>)
   * @return the folder
   */
  public static SurveyWrapper getFolder(User user, long id)
    throws SurveyException {
    // ID 0 is never a folder. hasPermission, createFolder and isInSystemGroup rely on this.
    if (id == 0L) {
      throw new IllegalArgumentException(I.I_2.I(307491));
    }

    try {
      Connection connection = null;

      Survey2Item i = CacheRegistry.getItem(id);

      if (i == null) {
        SurveyGroupDao dao = new SurveyGroupDao();
        i = dao.find(id);

        CacheRegistry.putItem(i);
      }

      return new SurveyWrapper(user, i);
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(307539));
      throw e;
    }
  }

  /**
   * Answers a free ID for a new survey.
   *
   * @param userId the owner of the new survey, or <code>Long.MIN_VALUE</code>
   * @param surveyId the ID of an existing survey
   * @param max the upper bound
   * @return the ID of a new survey
   */
  public static long generateIdInRange(long userId, long surveyId, long max)
    throws SurveyException {
    SurveyGroupLoader loader = new SurveyGroupLoader();

    // Long.MIN_VALUE selects the count without a creator filter.
    if (userId == Long.MIN_VALUE) {
      return loader.countSurveysBetween(surveyId, max);
    } else {
      return loader.countSurveysByCreator(userId, surveyId, max);
    }
  }

  /**
   * Answers a free ID for a new survey, using the current time as the upper
   * bound.
   *
   * @param uid the owner of the new survey
   * @param cid the ID of an existing survey
   * @return the ID of a new survey
   */
  public static long generateId(long uid, long cid) throws SurveyException {
    // The current time is the upper bound.
    return generateIdInRange(uid, cid, SystemClock.getCurrentTime());
  }

  /**
   * Returns <code>true</code> if a user has the given permission for a
   * folder, or read access to one of its parent folders.
   *
   * @param user a user
   * @param id the ID of a folder
   * @param perm the required permission
   * @return <code>true</code> if the user has permission for the folder
   */
  static public boolean hasPermission(User user, long id, int perm)
    throws SurveyException {
    // A null user has no permission. This returns before any cache or store access.
    if (user == null) {
      return false;
    }

    // Check if the user has the permission for the folder itself

    if (AccessControl.hasPermission(user, 2, id, perm)) {
      return true;
    }

    SurveyWrapper folder = getFolder(SystemGlobals.getSystemUser(),
                                     id);

    // Negative IDs are root folders. For a root only the direct check above applies, and the loop
    // is skipped.
    boolean isRootFolder = id < 0;
    long parentId = folder.getVersion();

    // Walks the ancestors via getVersion as the parent ID, checking read access (0) on each one,
    // including the first negative ID. Example: folder 12 with parent 7, whose parent is -1: perm
    // is checked on 12, then read on 7, then read on -1, and the walk stops.
    while (!isRootFolder) {
      // Check to see if the user has read access up the chain

      if (AccessControl.hasPermission(user, 2, parentId, 0)) {
        return true;
      }

      if (parentId < 0) {
        isRootFolder = true;
      } else {
        folder = getFolder(SystemGlobals.getSystemUser(), parentId);
        parentId = folder.getVersion();
      }
    }

    // User has no permission to *any* folder

    return false;
  }

  /**
   * Returns <code>true</code> if the user has the given permission for the
   * survey, or read access to the folder of the survey.
   *
   * @param user a user
   * @param id the ID of a survey
   * @param perm the required permission
   * @return <code>true</code> if the user has permission for the survey
   */
  static public boolean hasSurveyPermission(User user, long id, int perm)
    throws SurveyException {
    long poolId;
    int resourceType;

    // For a cached survey, folder and management type come from the cached instance and no store
    // reads are needed. Note that getSurvey throws IllegalArgumentException for an invalid survey.
    if (isCached(id)){
      Survey s = getSurvey(user, id);
      poolId = s.getFolderId();
      resourceType = s.getManagementType();
    } else {
      poolId = loadFolderId(user, id);
      resourceType = loadManagementType(user, id);
    }

    // The resource type follows the management type: 1 uses 10, 2 uses 11, and anything else uses
    // 3.
    int checkPerm = 3;

    if (resourceType == 1){
      checkPerm = 10;
    }

    if (resourceType == 2){
      checkPerm = 11;
    }

    // Check if the user has explicit access.

    if (AccessControl.hasPermission(user, checkPerm, id, perm)) {
      return true;
    }

    // Without an explicit grant, read access to the survey's folder or any ancestor is enough,
    // whatever perm was asked for.
    if (!hasPermission(user, poolId, 0)) {
      return false;
    }

    return true;
  }

  /**
   * Throws a <code>AccessDeniedException</code> if the user does not have
   * the given permission for a survey.
   *
   * @param user a user
   * @param id the ID of a survey
   * @param perm the required permission
   * @throws AccessDeniedException if user does not have the permission
   */
  static public void checkPermission(User user, long id, int perm)
    throws AccessDeniedException, SurveyException {
    if (!hasSurveyPermission(user, id, perm)) {
      // The user is not permitted to modify this survey

      throw new AccessDeniedException(I.I_2.I(76390) +
                                    user + I.I_2.I(307451) +
                                    perm + I.I_2.I(307479) +
                                    id);
    }
  }

  /**
   * Creates a new survey.
   *
   * @param user the user that creates the survey
   * @param folderId the ID of the folder of the new survey
   * @param title the title for the new survey
   * @param creationType the creation type reported in the new survey event
   * @return new survey
   */
  public static Survey createSurvey(User user,
                                    long folderId,
                                    String title,
                                    final int creationType)
    throws app.exception.SurveyException {

    if (user == null) {
      throw new IllegalArgumentException(I.I_2.I(307178) +
        title + I.I_2.I(149644) + folderId);
    }

    if (folderId == 0) {
      throw new IllegalArgumentException(I.I_2.I(307255) + title +
        I.I_2.I(74618) + user.getLogin() +
        I.I_2.I(-1354) + user.getUserId());
    }

    // Folders -3 and -5 skip the folder permission check (8).
    if (folderId != -3L
      && folderId != -5L
      && !hasPermission(user, folderId, 8)) {
      // The user does not have the required permission

      throw new AccessDeniedException(I.I_2.I(307334));
    }

    try {
      SurveyStore2 store = new SurveyStore2();
      Survey2 s = new Survey2();
      s.setFolderId(folderId);
      s.setTitle(title);
      s.setCreatorId(user.getUserId());
      store.saveSurvey(s);
      // Surveys in -3, -5 or a system group are not cached at creation. The first getSurvey for
      // them loads from the store.
      if (folderId != -3L && folderId !=
        -5L && !isInSystemGroup(folderId)) {
        // Cache it.

        CacheRegistry.putEntity(s);
      }

      // Ensure that the user has explicit access to the new survey when
      // the user has no read access to the folder.

      if (!hasPermission(user,
                         folderId,
                         0)) {
        ResourcePermissions resourcePermissions = new ResourcePermissions();

        // Folder -2 uses resource type 10, the same type hasSurveyPermission uses for management
        // type 1.
        if (folderId == -2L){
          resourcePermissions.setResourceType(10);
        } else {
          resourcePermissions.setResourceType(3);
        }
        resourcePermissions.setResourceId(s.getSurveyId());
        resourcePermissions.setPermission(0);
        user.addResourcePermissions(resourcePermissions);

        // Refresh cached permission

        UserManager.updateUser(SystemGlobals.getSystemUser(), user);
      }

      LookupCache.store(3,
                        s.getSurveyId(),
                        s.getSurveyName());

      // Surveys in -3 get no entry in a folder list.
      if (folderId != -3L) {
        // Add to the collection of surveys in the folder

        SurveyWrapper g =
          getFolder(user, folderId);

        ListItem i = new ListItem(s.getSurveyId(), s.getSurveyName());
        // The attribute holds the management type. updateSurvey compares it with the current type
        // to decide whether the cached folder must be replaced.
        i.setAttribute(new Integer(0));

        g.addSurveyItem(i);
      }

      Survey survey = new Survey(s, user);

      // Auto start

      survey.start();

      // No NewSurveyEvent and no folder cache refresh for -3, -5, -2 or system groups. The refresh
      // comes after addSurveyItem so the cached folder includes the new entry.
      if (folderId != -3L && folderId !=
        -5L && folderId != -2L &&
          !isInSystemGroup(folderId)) {
        // Fire event

        NewSurveyEvent event = new NewSurveyEvent(null);
        event.setUserId(user.getUserId());
        event.setSurveyId(s.getSurveyId());
        event.setSurveyName(title);
        event.setCreationType(creationType);

        EventBusManager.instance().send(event, 4, 0);

        // Refresh the cached folder

        SurveyWrapper sp =
          getFolder(SystemGlobals.getSystemUser(),
                    folderId);
        CacheRegistry.replaceItem(sp.getData());
      }

      return survey;
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(307366));
      throw e;
    } catch(Exception e) {
      throw new app.exception.SurveyException(I.I_2.I(307395) +
                                 Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Attempts to create a translation of the specified survey and returns the
   * new translated survey. Returns <code>null</code> if the survey is not a
   * master survey or a translation for the code already exists.
   *
   * @param user a user
   * @param sid the ID of a survey for which the new translation is to be
   *            created
   * @param code a known language code
   * @return the newly created translated survey, or <code>null</code>
   */
  public static Survey createTranslatedSurvey(User user, long sid, String code)
    throws app.exception.SurveyException {
    LOGGER.debug(I.I_2.I(306184) + code +
                 I.I_2.I(306278) + sid);

    Survey translatedSurvey = null;

    try {
      // Two checks must both pass: permission 2 or 12 on the source survey, and also permission
      // 14.
      boolean isAuthorized = hasSurveyPermission(user, sid, 2) || hasSurveyPermission(user, sid, 12);

      if (!isAuthorized || !hasSurveyPermission(user, sid, 14)) {
        // The user does not have the required permission to create translations

        throw new AccessDeniedException();
      }

      Survey parentSurvey = getSurvey(user, sid);

      // Only a master can be translated. For a translation this returns null instead of throwing.
      if (!parentSurvey.isMaster()) {
        // Can only use the master as a template.

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(I.I_2.I(306292) + sid +
                       I.I_2.I(306340));
        }

        return null;
      }

      Survey targetSurvey = parentSurvey.getSubSession(code);

      // Stop if a separate translation for the code already exists, or if
      // a translation was found and the code is the master language

      boolean translationExists = targetSurvey != null &&
        (targetSurvey.getSurveyId() != parentSurvey.getSurveyId() ||
          parentSurvey.getLanguage().equals(code));

      // getSubSession may return the master itself, with the same ID, when there is no separate
      // translation. That only counts as existing when the code is the master's own language. For
      // example, asking for the master's language gives null, while a new language with no
      // separate survey goes on.
      if (translationExists) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(I.I_2.I(306402) +
                       sid + I.I_2.I(306450) +
                       code + I.I_2.I(807) +
                       I.I_2.I(306487));
        }

        return null;
      }

      LOGGER.debug(I.I_2.I(306402) +
                   sid + I.I_2.I(306526) +
                   code + I.I_2.I(807) +
                   I.I_2.I(306559));

      // Translations are imported into folder -3, which skips the folder permission check in
      // importSurveyData and is left out of folder lists and folder caching elsewhere. The answers
      // are not copied (withAnswers is false).
      translatedSurvey = importSurveyData(user, sid, -3L,
            parentSurvey.getTitle() + I.I_2.I(92506) + code + I.I_2.I(325), 3, false,
            CREATION_TYPE_TRANSLATION);

      LOGGER.debug(I.I_2.I(306601) + sid +
                   I.I_2.I(306662));

      translatedSurvey.changeLanguage(translatedSurvey.getLanguage(), code);
      translatedSurvey.setParentSurveyId(sid);
      translatedSurvey.copyTexts(parentSurvey.getData(), I.I_2.I(92590));

      // The language code and parent ID was set; save again (at slice 0)

      LOGGER.debug(I.I_2.I(306688) +
                   translatedSurvey.getSurveyId() + I.I_2.I(306767));

      translatedSurvey.save(0);

      LOGGER.debug(I.I_2.I(306794) +
                   translatedSurvey.getSurveyId());

      // A translation for the code may have been created meanwhile; if so,
      // discard the new one.

      Survey verificationClone = parentSurvey.getSubSession(code);

      // Another request may have created a translation for the same code while this one was
      // importing. In that case the new copy is deleted again and null is returned. The finally
      // block still unlocks it.
      if (verificationClone != null &&
        verificationClone.getSurveyId() != parentSurvey.getSurveyId()) {
        deleteSurveyById(user, translatedSurvey.getSurveyId());

        LOGGER.debug(I.I_2.I(306402) +
                     sid + I.I_2.I(306450) +
                     code + I.I_2.I(807) +
                     I.I_2.I(306487));

        return null;
      }

      // Read before addTranslation so the master's lock state can be restored. The master is
      // unlocked if it was not locked before, or if the user ID is -1.
      boolean wasLocked = parentSurvey.isLockedForUser();
      parentSurvey.addTranslation(code, translatedSurvey.getData());
      parentSurvey.updateLanguage(code);

      if (!wasLocked || user.getUserId() == -1L) {
        // Release lock

        parentSurvey.unlock();
      }

      // Initialize translated language with data from original questions.

      int pageCount = translatedSurvey.getPageCount();

      // Pages are numbered from 1. A survey with 3 pages calls initPageTranslation with pages 1, 2
      // and 3.
      for (int i = 0; i < pageCount; i++) {
        try {
          translatedSurvey.initPageTranslation(
            translatedSurvey.getPage(i + 1),
            i + 1);
        } catch(SurveyException e) {
          e.appendDetail(I.I_2.I(306887) +
                         (i + 1));
          throw e;
        }
      }

      ArrayList descIds = translatedSurvey.getDescriptions();

      for (int i = 0; i < descIds.size(); i++) {
        // Description IDs are list positions plus one, not values taken from the list.
        int descId = i + 1;

        try {
          translatedSurvey.initDescriptionTranslation(descId);
        } catch(SurveyException e) {
          e.appendDetail(I.I_2.I(306954) +
                         descId);
          throw e;
        }
      }

      LOGGER.debug(I.I_2.I(307020) +
                   translatedSurvey.getSurveyId());

      registerSurvey(user, translatedSurvey);

      // Delete no longer needed permission

      ResourcePermissions permissions;
      // Any explicit type-3 permission on the translation is removed. Permission checks for a
      // non-master survey in updateSurvey and deleteSurvey go to the parent survey.
      permissions = user.getResourcePermissions(
        3, translatedSurvey.getSurveyId());

      if (permissions != null) {
        user.deleteResourcePermissions(permissions.getResourcePermissionsId());

        // Refresh cached permission

        UserManager.updateUser(SystemGlobals.getSystemUser(), user);
      }

      // Notify interested parties

      NewTranslatedSurveyEvent event = new NewTranslatedSurveyEvent(null);
      event.setUserId(user.getUserId());
      event.setSurveyId(translatedSurvey.getSurveyId());
      event.setParentSurveyId(translatedSurvey.getParentSurveyId());
      event.setLanguageCode(code);

      EventBusManager.instance().send(event, 4, 13);

      return translatedSurvey;
    } catch(AccessDeniedException ae) {
      throw ae;
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(307099));
      throw e;
    } catch(Exception e) {
      throw new app.exception.SurveyException(I.I_2.I(307138) +
                                 Utilities.getStackTraceAsString(e));
    } finally {
      // Runs on every exit after the import, including the null returns and failures, so the new
      // translation is never left locked.
      if (translatedSurvey != null) {
        translatedSurvey.unlock();
      }
    }
  }

  /**
   * Copies a survey into a folder, including its answers.
   *
   * @param user the user that creates the survey
   * @param sid the ID of the survey to copy
   * @param folderId the ID of the target folder
   * @param title the title for the new survey
   * @param creationType not used
   * @param withAnswers not used
   * @return the new survey
   */
  public static Survey copySurvey(User user, long sid, long folderId, String title,
                                  final int creationType, boolean withAnswers)
    throws app.exception.SurveyException {
    return importSurveyData(user, sid, folderId, title, 2,
      true, CREATION_TYPE_COPY);
  }

  /**
   * Exports a survey in XML format and imports it into a folder as a new
   * survey.
   *
   * @param user the owner
   * @param sid the ID of the survey to export
   * @param folderId the ID of the target folder
   * @param title the title for the new survey
   * @param importType the type of import to be performed
   * @param withAnswers if <code>true</code>, the answers are exported too
   * @param creationType the creation type of the new survey
   * @return the new survey
   */
  public static Survey importSurveyData(User user, long sid, long folderId,
                                        String title, int importType,
                                        boolean withAnswers,
                                        final int creationType)
    throws app.exception.SurveyException {

    try {
      // Only the target folder -3 skips the create permission (8).
      if (folderId != -3L && !hasPermission(user, folderId, 8)) {
        // The user does not have the required permission

        throw new AccessDeniedException();
      }

      Survey copySurvey = getSurvey(user, sid);

      // Preserve lock status before the export
      boolean wasLocked = copySurvey.isLockedForUser();

      // The export runs with the new title set, so the imported copy takes that title. The old
      // title is put back right after the export, before the import.
      String sourceName = copySurvey.getTitle();

      // Temporarily use new title instead of old one
      copySurvey.setTitle(title);

      // Order of the XML: description, then log file content, then the exported survey page data.
      StringBuffer xml = new StringBuffer();

      xml.append(SurveyXml.describe(null));
      xml.append(SurveyXml.readLogFile());
      xml.append(SurveyXml.exportPage(user, sid,
                                      importType, withAnswers, SystemGlobals.getCharacterEncoding()));

      String text = xml.toString();

      LOGGER.debug(I.I_2.I(266545));

      // Recover original copySurvey name
      copySurvey.setTitle(sourceName);

      // Unlock only if the survey was unlocked before the export, so a lock held beforehand is
      // kept.
      if (!wasLocked) {
        copySurvey.unlock();
      }

      LOGGER.debug(I.I_2.I(266614));

      Survey newSurvey = SurveyXml.importSurveyText(user,
                                                    text,
                                                    folderId,
                                                    title,
                                                    importType,
                                                    creationType);

      LOGGER.debug(I.I_2.I(266667));

      // Saved through registerSurvey, so the new survey's translations are saved as well and
      // marked neither lockable nor editable.
      registerSurvey(user, newSurvey);

      // Folder -3 copies are not put in the survey cache here.
      if (folderId != -3L) {
        CacheRegistry.replaceEntity(newSurvey.getData());
      }

      // The new survey is always returned unlocked.
      newSurvey.unlock();

      return newSurvey;
    } catch(AccessDeniedException e) {
      throw e;
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(266727));
      throw e;
    } catch(Exception e) {
      throw new app.exception.SurveyException(I.I_2.I(266754) +
                                 Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Creates a new folder in the specified parent folder.
   *
   * @param user the user that creates the folder
   * @param parentId the ID of the parent folder
   * @param title the title of the folder
   * @param description the description of the folder
   * @param folderType the type of the folder
   * @return the newly created folder
   */
  public static SurveyWrapper createFolder(User user,
                                           long parentId,
                                           String title,
                                           String description,
                                           int folderType)
    throws SurveyException, AccessDeniedException {

    try {
      // Parent 0 is rejected before the permission check.
      if (parentId == 0L) {
        throw new IllegalArgumentException(I.I_2.I(266429) + title + I.I_2.I(185709));
      }

      // Creating a folder needs permission 9 on the parent folder or read access up the chain.
      if (!hasPermission(user, parentId, 9)) {
        // The user does not have the required permission

        throw new AccessDeniedException();
      }

      SurveyGroupStore dao = new SurveyGroupDao();

      Survey2Item group = new Survey2Item();
      group.setTitle(title);
      group.setDescription(description);
      group.setFolderType(folderType);
      group.setParentId(parentId);
      group.setCreatedTime(SystemClock.getCurrentTime());

      dao.save(group);

      CacheRegistry.putItem(group);

      // Without read access to the parent, the user would not be able to see the new folder, so a
      // type-2 read grant (0) is added and the cached user is refreshed.
      if (!hasPermission(user, parentId, 0)) {
        // The user has no read access to the parent, so grant access to the
        // new folder

        ResourcePermissions permissions = new ResourcePermissions();
        permissions.setResourceType(2);
        permissions.setResourceId(group.getId());
        permissions.setPermission(0);
        user.addResourcePermissions(permissions);

        // Refresh cached permission

        UserManager.updateUser(SystemGlobals.getSystemUser(), user);
      }

      LookupCache.store(2,
                        group.getId(),
                        group.getTitle());

      SurveyWrapper parentFolder =
        getFolder(user, parentId);
      parentFolder.addItem(new ListItem(group.getId(), group.getTitle()));

      group.setParentId(parentId);
      SurveyWrapper newFolder = new SurveyWrapper(user, group);

      // Fire event and update the cached parent folder

      long folderId = newFolder.getSize();

      // The ID comes from newFolder.getSize(). The event is skipped, and the cached parent is not
      // replaced, for -3 and system groups.
      if (folderId != -3L &&
        !isInSystemGroup(folderId)) {
        NewSurveyFolderEvent event = new NewSurveyFolderEvent(null);
        event.setUserId(user.getUserId());
        event.setFolderId(folderId);
        event.setFolderTitle(title);

        EventBusManager.instance().send(event, 4, 8);

        CacheRegistry.replaceItem(parentFolder.getData());
      }

      return newFolder;
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(266510));
      throw e;
    }
  }

  /**
   * Deletes a survey specified by its ID.
   *
   * @param user a user
   * @param id of the survey that is to be deleted
   */
  public static void deleteSurveyById(User user, long id)
    throws app.exception.SurveyException {
    // Checks read permission (0) here. deleteSurvey checks again depending on whether the survey
    // is a master.
    if (!hasSurveyPermission(user, id, 0)) {
      // The user does not have the required permission

      throw new AccessDeniedException();
    }

    try {
      deleteSurvey(user, getSurvey(user, id));
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(266364));
      throw e;
    }
  }

  /**
   * Deletes a survey specified as a <code>Survey</code> instance.
   *
   * @param user a user
   * @param x the survey that is to be deleted
   */
  public static void deleteSurvey(User user, Survey x)
    throws app.exception.SurveyException {

    try {
      long sid = x.getSurveyId();
      long fid = x.getParentSurveyId();
      long gid = x.getFolderId();

      if (x.isMaster()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(I.I_2.I(266078) + sid);
        }

        if (!hasSurveyPermission(user, sid, 0)) {
          // The user does not have the required permission

          throw new AccessDeniedException();
        }
      } else {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(I.I_2.I(266137) +
            sid + I.I_2.I(266197) + fid);
        }

        // Deleting a translation needs 2, 12 or 14 on its parent survey.
        if (!hasSurveyPermission(user, x.getParentSurveyId(), 2)
          && !hasSurveyPermission(user, x.getParentSurveyId(), 12) &&
          !hasSurveyPermission(user, x.getParentSurveyId(), 14)) {
          // The user does not have the required permission

          throw new AccessDeniedException();
        }
      }

      x.start();

      // The branch follows the parent ID, not isMaster. A survey whose parent ID is NO_PARENT_ID
      // is deleted as a whole.
      if (fid != NO_PARENT_ID) {
        // A translated version is deleted. The master should be updated.

        Survey m = getSurvey(user, fid);

        boolean wasLocked = m.isLockedForUser();
        m.updateTranslation(x.getSurveyId());

        if (!wasLocked || user.getUserId() == -1L) {
          // Release lock

          m.unlock();
        }
      } else {
        CacheRegistry.removeListsByOwner(sid);

        if (SystemGlobals.hasEnterpriseFeatures()) {
          SurveyStore2 store = new SurveyStore2();
          store.loadGroupAndParent(x.getData(), (Connection) null);
        }

        // A master whose getWidth() or getResponseCount() is above zero raises
        // DefaultSurveyException here, before any translation is deleted or the pre-delete event
        // is sent. Its tables and main record stay.
        if (x.getWidth() > 0 || x.getResponseCount() > 0) {
          throw new DefaultSurveyException();
        }

        // The entire survey is deleted. Delete all translations first.

        ArrayList translations = x.getLanguages();

        final int immediateTranslationCount = translations.size();

        // The language list includes the master's own language. With languages en, de and fr on an
        // en master, de and fr are deleted. With one language nothing is deleted.
        if (immediateTranslationCount > 1) {
          String language;

          for (int i = 0; i < immediateTranslationCount; i++) {
            language = (String) translations.get(i);

            if (!x.getLanguage().equals(language)) {
              // Each translation goes through the translation branch, which updates this master
              // and removes its tables.
              deleteSurvey(user, getTranslatedSurvey(user,
                                                     sid,
                                                     language));
            }
          }
        }

        // Notify interested parties

        PreSurveyDeleteEvent event = new PreSurveyDeleteEvent(null);
        event.setUserId(user.getUserId());
        event.setSurveyId(sid);
        event.setSurveyName(x.getTitle());

        EventBusManager.instance().send(event, 4, 1, sid);
      }

      // Delete tables

      x.dropResponseTables();
      // Tables are dropped before the main record is cleared.
      x.dropDataTables();

      // Delete main record

      SurveyStore2 store = new SurveyStore2();
      store.clearSurvey(sid);

      // Remove the survey from its folder

      SurveyWrapper g = getFolder(SystemGlobals.getSystemUser(), gid);

      // Looked up with the system user, so removal from the folder does not depend on the deleting
      // user's folder rights.
      if (g != null) {
        g.setRange(sid);

        CacheRegistry.replaceItem(g.getData());
      }

      if (x.isMaster()) {
        SurveyDeletedEvent event = new SurveyDeletedEvent(null);
        event.setUserId(user.getUserId());
        event.setSurveyId(sid);

        EventBusManager.instance().send(event, 4, 2, sid);

        CacheRegistry.removeEntity(sid);

        LookupCache.remove(3, sid);

        LookupCache.evict(x.getChangeLog());

        // Delete permissions for the current managed type, if any
        if (x.getManagementType() == 0) {
          // Management type 0 maps to resource type 3 and type 1 to 10, as in hasSurveyPermission.
          AccessControl.removeResourcePermissions(
              user, 3, sid);
        } else if (x.getManagementType() == 1) {
          AccessControl.removeResourcePermissions(
              user, 10, sid);
        }

        // Delete related files and folders

        File dataDirectory = new File(SystemGlobals.getDataPath());
        File surveyDir =
          new File(dataDirectory, I.I_2.I(1783));
        File filesDir =
          new File(surveyDir, I.I_2.I(
            236623));
        // The directory is the data path, then two fixed names, then the survey ID. Survey 42 uses
        // a directory named "42".
        File translationDir = new File(filesDir, "" + sid);

        // A failed file deletion is only logged. The survey is already gone from the store.
        if (!Utilities.deleteRecursively(translationDir)) {
          LOGGER.warn(I.I_2.I(266225) +
            translationDir.getAbsolutePath() +
                      I.I_2.I(236714));
        }
      } else {
        TranslatedSurveyDeletedEvent event =
          new TranslatedSurveyDeletedEvent(null);
        event.setUserId(user.getUserId());
        event.setSurveyId(x.getSurveyId());
        event.setParentSurveyId(x.getParentSurveyId());
        event.setLanguageCode(x.getLanguage());

        EventBusManager.instance().send(event, 4, 14, sid);
      }

      // Unlocked after all cleanup. Unlike the master in the translation branch, the deleted
      // survey is always unlocked.
      x.unlock();

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(I.I_2.I(266300) +
                     sid + I.I_2.I(266338));
      }

    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(266364));
      throw e;
    }
  }

  /**
   * Deletes the folder specified by the ID together with its surveys and
   * subfolders.
   *
   * @param user the user that deletes the folder
   * @param gid the ID of the folder that is to be deleted
   */
  public static void deleteFolder(User user, long gid)
    throws app.exception.SurveyException {
    // Reserved folders -1 to -5 can never be deleted.
    if (gid == -1L ||
      gid == -2L ||
      gid == -3L ||
      gid == -5L ||
      gid == -4L) {
      throw new IllegalArgumentException(I.I_2.I(265945) +
        gid);
    }

    try {
      if (!hasPermission(user, gid, 0)) {
        // The user does not have the required permission

        throw new AccessDeniedException();
      }

      SurveyWrapper g = getFolder(user, gid);
      g.start();

      // Both lists are taken before anything is deleted, so they still hold the original content
      // while the loops run.
      ArrayList groups = g.getItems();

      ArrayList surveys = g.getAllItems();

      // Delete all surveys in selected folder

      for (int i = 0; i < surveys.size(); i++) {
        // Each survey goes through deleteSurveyById. A missing permission or a survey with
        // responses aborts the folder deletion partway, and earlier deletions stay.
        deleteSurveyById(user,
                         ((ListItem)surveys.get(i)).
                         getListItemId());
      }

      // Fire event

      PreSurveyFolderDeleteEvent event = new PreSurveyFolderDeleteEvent(null);
      event.setUserId(user.getUserId());
      event.setFolderId(gid);
      event.setFolderTitle(g.getName());

      EventBusManager eventBus = EventBusManager.instance();
      // Sent after the folder's surveys are gone but before the subfolders and the folder record
      // are deleted.
      eventBus.send(event, 4, 9, gid);

      SurveyGroupStore dao = new SurveyGroupDao();

      // Recursively delete all subfolders

      for (int i = 0; i < groups.size(); i++) {
        // Subfolders are deleted depth first, each with its own permission check, before this
        // folder's record.
        deleteFolder(user, ((ListItem)groups.get(i)).getListItemId());
      }

      dao.delete(gid);

      // Fire event

      SurveyFolderDeletedEvent linkEvent = new SurveyFolderDeletedEvent(null);
      linkEvent.setUserId(user.getUserId());
      linkEvent.setFolderId(gid);

      eventBus.send(linkEvent, 4, 10, gid);

      // Update the parent folder

      CacheRegistry.removeItem(gid);

      // getVersion is the parent ID. The parent is read with the system user so the update does
      // not depend on the deleting user's rights.
      SurveyWrapper repository =
        getFolder(SystemGlobals.getSystemUser(), g.getVersion());
      repository.setSortOrder(gid);

      CacheRegistry.replaceItem(repository.getData());

      LookupCache.remove(2, gid);
      AccessControl.removeResourcePermissions(user,
        2,
        gid);

      // Paired with g.start() above. It is not reached when an exception is thrown.
      g.stop();
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(266043));
      throw e;
    }
  }

  /**
   * Grants permission to the specified user to access everything needed to
   * reach the specified folder, by walking up the folder tree.
   *
   * @param requestingUser the user requesting access
   * @param targetUser the user being granted access
   * @param folderId the ID of the folder to which access should be granted
   * @return <code>true</code> if permissions were granted, <code>false</code>
   *         if the target user already had access
   */
  public static boolean grantFolderAccess(User requestingUser,
                                          User targetUser,
                                          long folderId)
    throws AccessDeniedException, SurveyException {
    if (hasPermission(targetUser,
      folderId,
      0)) {
      // The user already has access to the target folder

      return false;
    }

    // Negative IDs are roots. For a root folder the loop is skipped and nothing is granted, yet
    // true is returned.
    boolean isRootFolder = folderId < 0;
    long parentId = folderId;
    SurveyWrapper parentFolder;

    while (!isRootFolder) {
      ResourcePermissions permission =
        targetUser.getResourcePermissions(
          2, parentId);

      if (permission == null) {
        // The user has no access - create one

        permission = new ResourcePermissions();
        permission.setResourceType(2);
        permission.setResourceId(parentId);
        targetUser.addResourcePermissions(permission);
      }

      // Existing type-2 permissions are overwritten with 1 as well. Example: folder 12 with parent
      // 7, whose parent is -1: permission 1 is set on 12, 7 and -1.
      permission.setPermission(1);

      if (parentId < 0) {
        isRootFolder = true;
      } else {
        parentFolder =
          getFolder(SystemGlobals.getSystemUser(), parentId);
        parentId = parentFolder.getVersion();
      }
    }

    return true;
  }

  /**
   * Grants permission to the specified user to access a survey and
   * everything needed to reach its folder.
   *
   * @param requestingUser the user requesting access
   * @param targetUser the user being granted access
   * @param surveyId the ID of the survey to which access should be granted
   * @param folderId the ID of the folder to which access should be granted
   * @return <code>true</code> if permissions were granted, <code>false</code>
   *         if the target user already had access
   */
  public static boolean grantSurveyAccess(User requestingUser,
                                          User targetUser,
                                          long surveyId,
                                          long folderId)
    throws AccessDeniedException, SurveyException {
    if (hasSurveyPermission(targetUser,
      surveyId,
      0)) {
      // The user already has access to the target survey

      return false;
    }

    // Set permission on the survey

    ResourcePermissions permission =
      targetUser.getResourcePermissions(
        3, surveyId);

    if (permission == null) {
      permission = new ResourcePermissions();
      permission.setResourceType(3);
      permission.setResourceId(surveyId);
      targetUser.addResourcePermissions(permission);
    }

    // An existing type-3 permission for the survey is overwritten with 1.
    permission.setPermission(1);

    // Grant access to the folder chain

    grantFolderAccess(requestingUser, targetUser, folderId);

    // Returns true even when the folder chain needed no grants.
    return true;
  }

  public static boolean isValidName(String name) {
    // Null and blank names are rejected before the pattern match.
    if ((name == null) || name.trim().equals("")) {
      // The provided name is invalid

      return false;
    }

    return name.matches(I.I_2.I(265926));
  }

  /**
   * Returns <tt>true</tt> if the name is not in use, or is in use by the
   * specified ID.
   *
   * @param name the name to evaluate
   * @param newId the ID that may use the name
   * @return <tt>true</tt> if the name may be used
   */
  public static boolean matchesSurveyId(String name, long newId) {
    long oldId = LookupCache.findId(name);

    // -1 means the name is not in use. A name already held by newId also passes.
    return oldId == -1 || oldId == newId;
  }

  /**
   * Repairs orphaned surveys and reloads the folder cache.
   */
  public static void loadCache() throws SurveyException {
    try {
      // Orphans are repaired before the flush, so the reload sees the repaired folders.
      OrphanSurveyRepair.repairOrphans();

      // Flushed first so folders deleted elsewhere do not stay cached.
      CacheRegistry.flushItems();

      SurveyGroupLoader loader = new SurveyGroupLoader();
      Survey2Item[] i = loader.listOptions();

      for (int index = 0; index < i.length; index++) {
        CacheRegistry.putItem(i[index]);
      }
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(262476));
      throw e;
    }
  }

  /**
   * Saves the survey and its translations. The translations are marked
   * as neither lockable nor editable.
   *
   * @param user a user
   * @param survey the survey to save
   */
  public static void registerSurvey(User user, Survey survey)
    throws SurveyException, AccessDeniedException {
    updateSurveyAndTranslations(user, survey, false);
  }

  /**
   * Saves the survey and its translations, keeping the settings of the
   * translations.
   *
   * @param user a user
   * @param survey the survey to save
   */
  public static void registerSurveyStrict(User user, Survey survey)
    throws SurveyException, AccessDeniedException {
    updateSurveyAndTranslations(user, survey, true);
  }

  /**
   * Notifies all components that a set of behaviors for the given survey was updated.
   *
   * @param user      the user that triggered the action.
   * @param survey    the survey for which the behaviors were updated.
   */
  public static void notifySurveyBehaviorUpdated(final User user, final Survey survey) {
    // Notify interested parties

    SurveyBehaviorUpdatedEvent event = new SurveyBehaviorUpdatedEvent(null);

    event.setUserId(user.getUserId());
    event.setSurveyId(survey.getSurveyId());
    event.setSurveyName(survey.getTitle());

    EventBusManager.instance().send(event, 4, 21);
  }

  /**
   * Saves the survey and, for a master survey, each of its translations.
   *
   * @param user a user
   * @param survey the survey to save
   * @param isStrict if <code>false</code>, the translations are marked as
   *                 neither lockable nor editable
   */
  private static void updateSurveyAndTranslations(User user, Survey survey, boolean isStrict)
    throws SurveyException, AccessDeniedException {
    // The master is saved first. A permission failure there stops before any translation is
    // touched.
    updateSurvey(user, survey, survey.getLanguage());

    ArrayList<String> languages = survey.getLanguages();

    // Only a master with more than one language has translations to save.
    if (survey.isMaster() && languages.size() > 1) {
      try {
        survey.loadTranslations();

        for (String code: languages) {
          if (!survey.getLanguage().equals(code)) {
            Survey currentSession =
              survey.getSubSession(code);

            if (!isStrict) {
              // Non-strict saves make each translation neither lockable nor editable before it is
              // saved.
              currentSession.setLockable(false);
              currentSession.setEditable(false);
            }

            updateSurvey(user, currentSession, code);
            // Each translation is unlocked right after its save.
            currentSession.unlock();
          }
        }
      } catch(BusinessLockException ce) {
        // A locked translation surfaces as a AccessDeniedException with the survey ID and stack
        // trace.
        throw new AccessDeniedException(I.I_2.I(262392) +
                                      survey.getSurveyId() + I.I_2.I(236296) +
                                      Utilities.getStackTraceAsString(ce));
      }
    }
  }

  /**
   * Links the translated survey to its master. Sets the title of the
   * translation, saves it and adds it to the master survey.
   *
   * @param user a user
   * @param master the master survey
   * @param sub the sub survey
   * @param code the language code
   * @param snapshot if <code>false</code>, the master survey is unlocked
   */
  public static void linkTranslation(User user, Survey master, Survey sub,
                                     String code, boolean snapshot)
    throws SurveyException, AccessDeniedException,
    BusinessLockException {
    String defaultTitle = master.getTitle() +
                          I.I_2.I(92506) + code +
                          I.I_2.I(325);

    // The translation's title is always reset to the master title plus the code.
    if (!sub.getTitle().equals(defaultTitle)) {
      sub.setTitle(defaultTitle);
    }

    updateSurvey(user, sub, code);
    sub.unlock();

    // Update forward references

    master.updateTranslation(sub.getSurveyId());
    master.addTranslation(code, sub.getData());

    // In snapshot mode the master stays locked after linking.
    if (!snapshot) {
      master.unlock();
    }

    LOGGER.info(I.I_2.I(262316) + sub.getTitle() +
                I.I_2.I(262367) + code +
                I.I_2.I(262372) + master.getSurveyId() +
                I.I_2.I(185652));
  }

  /**
   * Returns the value of the specified survey property.
   *
   * @param id survey identity
   * @param name of the property
   * @return value of the specified property
   */
  public static String getSurveyProperty(long id, String name)
    throws SurveyException {
    return new SurveyStore2().loadAttributeText(id, name);
  }

  public EventPermissions getEventPermissions(User user) {
    return EventPermissionRegistry.getInstance().getPermissions(user, 4);
  }

  /**
   * Saves the survey in the given language and updates its entry in the
   * cached folder.
   */
  private static void updateSurvey(User user, Survey survey, String code)
    throws SurveyException, AccessDeniedException {
    LOGGER.debug(I.I_2.I(262117) +
      survey.getSurveyId());

    // A master needs 2 or 12 on itself. A translation needs 2, 12 or 14 on its parent.
    if (survey.isMaster()) {
      boolean modifyPermission = hasSurveyPermission(user, survey.getSurveyId(),
        2);
      boolean sharedPermission = hasSurveyPermission(user, survey.getSurveyId(),
        12);

      if (!modifyPermission && !sharedPermission) {
        // The user does not have the required permission

        throw new AccessDeniedException();
      }

      // A lock when updating the access time is only logged, and the save still happens.
      try {
        survey.updateAccessTime(SystemClock.getCurrentTime());
      } catch(BusinessLockException ce) {
        LOGGER.debug(I.I_2.I(262171) + survey.getSurveyId() +
          I.I_2.I(262251));
      }
    } else if (!hasSurveyPermission(user, survey.getParentSurveyId(), 2)
      && !hasSurveyPermission(user, survey.getParentSurveyId(), 12)
      && !hasSurveyPermission(user, survey.getParentSurveyId(), 14)) {
      // The user does not have the required permission

      throw new AccessDeniedException();
    }

    try {
      long pid = survey.getFolderId();
      Boolean isTemplate = (Boolean)survey.getData().getProperties().get(I.I_2.I(155432));
      boolean hasTemplateFlagSet = isTemplate != null && isTemplate.booleanValue();

      // The modification time is set before renameSurvey so it is stored along with the data.
      survey.getData().setLastModified(SystemClock.getCurrentTime());

      // Update database

      SurveyStore2 store = new SurveyStore2();
      store.renameSurvey(survey.getData(), code);

      // Surveys in -3 are saved to the store, but there is no folder update, no cache replace and
      // no SurveyUpdatedEvent.
      if (pid != -3L) {
        SurveyWrapper g =
          getFolder(user, pid);

        ListItem item = g.getItemAt(survey.getSurveyId());
        Integer previousSurveyType = (Integer)item.getAttribute();
        int newSurveyType = survey.getManagementType();

        // A missing attribute counts as a change, so the folder cache is refreshed.
        boolean surveyManagementTypeChanged = previousSurveyType == null ||
          previousSurveyType.intValue() != newSurveyType;

        item.setListItemName(survey.getTitle());
        item.setAttribute(new Integer(newSurveyType));

        // The cached survey is always replaced, but the cached folder and lookup name only when
        // the template flag is set or the management type changed.
        CacheRegistry.replaceEntity(survey.getData());

        if (hasTemplateFlagSet || surveyManagementTypeChanged) {
          CacheRegistry.replaceItem(g.getData());

          LookupCache.store(3,
                            survey.getSurveyId(),
                            survey.getTitle());
        }

        SurveyUpdatedEvent event = new SurveyUpdatedEvent(null);
        event.setUserId(user.getUserId());
        event.setSurveyId(survey.getSurveyId());
        event.setSurveyName(survey.getTitle());

        EventBusManager.instance().send(event, 4, 22);
      }
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(262287));
      throw e;
    }
  }

  /**
   * Links every translation of the survey to the survey.
   *
   * @param survey the master survey
   * @param user a user
   * @param isStrict passed on as the snapshot flag of
   *                 {@link #linkTranslation(User, Survey, Survey, String, boolean)}
   * @throws SurveyException if one of the translations could not be
   *                         retrieved
   * @throws BusinessLockException errors occurring in linking
   */
  public static void updateTranslations(Survey survey,
                                        User user,
                                        boolean isStrict)
    throws SurveyException, AccessDeniedException, BusinessLockException {
    ArrayList translations = survey.getLanguages();
    String thisLanguage = survey.getLanguage();
    long sid = survey.getSurveyId();

    for (int i = 0; i < translations.size(); i++) {
      String code = (String)translations.get(i);

      // updateTranslations passes isStrict as the snapshot flag, so a strict update leaves the
      // master locked.
      if (!code.equals(thisLanguage)) {
        linkTranslation(user, survey, getTranslatedSurvey(user,
          sid,
          (String)translations.get(i)),
          code, isStrict);
      }
    }
  }

  /**
   * Saves the folder and updates the cached folders.
   */
  public static void updateFolder(User user, SurveyWrapper folder)
    throws SurveyException, AccessDeniedException, BusinessLockException {
    try {
      // getSize gives the folder ID here.
      long folderId = folder.getSize();

      if (!hasPermission(user, folderId, 2)) {
        // The user does not have the required permission to perform this action

        throw new AccessDeniedException();
      }

      folder.start();
      folder.setLimit(SystemClock.getCurrentTime());

      SurveyGroupDao dao = new SurveyGroupDao();
      dao.update(folder.getData());

      // Only folders with a positive ID have a parent entry to rename.
      if (folderId > 0) {
        // Update the name in the parent folder

        SurveyWrapper parentFolder =
          getFolder(user, folder.getVersion());
        parentFolder.getFolderItemAt(folderId).setListItemName(folder.getName());

        CacheRegistry.replaceItem(parentFolder.getData());
      }

      CacheRegistry.replaceItem(folder.getData());
      LookupCache.store(2,
                        folderId,
                        folder.getName());

      folder.stop();
    } catch(SurveyException e) {
      e.appendDetail(I.I_2.I(259799));
      throw e;
    }
  }

  /**
   * Removes missing languages from the master survey. Any languages that
   * cannot be matched to an existing translated survey are updated in the
   * list of languages.
   */
  public static void pruneTranslations(Survey survey, User user)
    throws SurveyException {
    LOGGER.debug(I.I_2.I(259689));

    ArrayList translations = survey.getLanguages();
    String thisLanguage = survey.getLanguage();
    long sid = survey.getSurveyId();

    for (int i = 0; i < translations.size(); i++) {
      String code = (String)translations.get(i);

      // Languages with no existing translated survey are passed to updateLanguage on the master.
      if (!code.equals(thisLanguage)) {
        getTranslatedSurvey(user, sid, (String)translations.get(i));

        if (!getTranslatedSurvey(user,
                                 sid,
                                 (String)translations.get(i)).exists()) {
          survey.updateLanguage(code);
        }
      }
    }
  }

  /**
   * Returns a new instance of the survey owned by a system user of the
   * given account.
   *
   * @param user the owner
   * @param accountId the account ID of the new owner
   * @param survey to be transferred
   * @return a new <code>Survey</code> instance for the new owner
   * @throws BusinessLockException if the creator of the survey is a
   *         registered user
   */
  public static Survey transferSurvey(User user,
                                      int accountId,
                                      Survey survey)
    throws BusinessLockException {
    UserRegistry registry = UserRegistry.getInstance();

    String creator = survey.getName2();
    User creatorInfo = UserManager.createSystemUser(accountId, user.getUserInfo().getLanguage());

    // A creator who is a registered user always makes this method throw. When the caller is that
    // creator, the survey is unlocked before the exception.
    if (registry.containsLogin(creator)) {
      if (registry.matchesUserId(user.getUserId(), creator)) {
        // The user is the creator of the survey

        survey.unlock();
      }
    }

    if (registry.containsLogin(creator)) {
      LOGGER.debug(I.I_2.I(206927));
      throw new BusinessLockException(I.I_2.I(207032));
    } else {
      // The new instance shares the survey data and belongs to a system user of the given account.
      Survey newSurvey =
        new Survey(survey.getData(), creatorInfo);

      // Auto start

      newSurvey.start();

      return newSurvey;
    }
  }

  /**
   * Returns <code>true</code> if the specified survey group is defined inside a
   * system group.
   *
   * @param gid ID of a survey group
   * @return <code>true</code> if the specified survey group is defined
   *         inside a system group
   */
  public static boolean isInSystemGroup(long gid)
    throws SurveyException {
    // Walks up until 0, -4 or -1, with -4 as the only result that counts. Example: folder 20 with
    // parent -4 is true, and folder 20 with parent -1 is false.
    while (gid != 0L &&
      gid != -4L &&
      gid != -1L) {
      SurveyWrapper parentFolder =
        getFolder(SystemGlobals.getSystemUser(), gid);
      gid = parentFolder.getVersion();
    }

    if (gid == -4L) {
      return true;
    }

    return false;
  }

  /**
   * Returns <code>true</code> if the flag property of the specified survey
   * is set to <code>true</code>.
   *
   * @param survey a survey, or <code>null</code>
   * @return <code>true</code> if the flag is set, or <code>false</code>
   */
  public static boolean isFlagEnabled(Survey survey) {
    if (survey == null) {
      return false;
    }

    final String value =
                     survey.getProperty(I.I_2.I(91910));

    // Only the exact text of Boolean.toString(true) counts. A missing property gives false.
    if (Utilities.isEqual(value, Boolean.toString(true))) {
      return true;
    }

    return false;
  }


  /**
   * Saves the attributes of the survey and refreshes the cached survey.
   * @param survey a survey
   */
  public static void saveSurveyData(Survey survey) throws SurveyException {
    SurveyStore2 store = new SurveyStore2();
    // Attributes are saved in the survey's own language before the cache is replaced.
    store.saveAttributes(survey.getData(), null, survey.getLanguage());

    // Insert into cache

    CacheRegistry.replaceEntity(survey.getData());
  }

  public void handleEvent(Event event) {
    // Only PostDeleteRespondentsEvent is handled. Other events return without effect.
    if (event instanceof PostDeleteRespondentsEvent) {
      try {
        PostDeleteRespondentsEvent e = (PostDeleteRespondentsEvent) event;
        final Survey survey = getSurvey(SystemGlobals.getSystemUser(), e.getSurveyId());
        setLastModified(survey.getData());
      } catch(SurveyException e) {
        LOGGER.warn(I.I_2.I(206333) +
                    Utilities.getStackTraceAsString(e));
      }

      return;
    }
  }

  /**
   * Returns <code>true</code> if the survey is cached.
   */
  private static boolean isCached(long id){
    Survey2 s = null;
    s = CacheRegistry.getEntity(id);
    if (s == null) {
      return false;
    }
    return true;
  }

  private static long loadFolderId(User user, long id) throws SurveyException {
    SurveyStore2 store = new SurveyStore2();
    return store.getGroupId(id);
  }

  private static int loadManagementType(User user, long id) throws SurveyException {
    SurveyStore2 store = new SurveyStore2();
    return store.getQuestionCount(id);
  }

  protected static void setLastModified(Survey2 s) {
    try {
      // The time is stored as decimal text. Any failure is only logged, so callers never see it.
      String value = "" + SystemClock.getCurrentTime();
      s.setProperty(I.I_2.I(206242), value);
      new SurveyStore2().saveLanguage(s, I.I_2.I(206242));
    } catch(Exception e) {
      LOGGER.warn(I.I_2.I(206260) +
                  Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Handles cluster events that keep the cached surveys in sync.
   */
  static class ClusterEventHandler implements ClusterListener {
    long lastId;

    public void setVersion(long id) {
      lastId = id;
    }

    public long getVersion() {
      return lastId;
    }

    public void onEvent(ClusterEvent e) {
      try {
        // Cases must match the types registered in the constructor. Any exception is logged with
        // the event text and not passed on.
        switch (e.getType()) {
          case 14:
            applySurveyFlags(e);
            break;
          case 15:
            removeCachedLists(e);
            break;
          case 18:
            reloadComments(e);
            break;
          default:
        }
      } catch(Exception e1) {
        Utilities.logError(null,
                           e1,
                           I.I_2.I(308271) +
                           e.toString());
      }
    }

    private void applySurveyFlags(ClusterEvent e) throws SurveyException {
      final User user = SystemGlobals.getSystemUser();
      final String id = (String)e.getData(I.I_2.I(-23318));
      final String source = (String)e.getData(I.I_2.I(74502));
      final String f = (String)e.getData(I.I_2.I(74507));

      // A malformed ID or flag throws NumberFormatException, which onEvent catches and logs. The
      // event is then not cancelled.
      final long surveyId = Long.parseLong(id);
      final int flag = Integer.parseInt(f);
      // The flag is true only when the source matches a fixed value. Any other source clears the
      // flag.
      final boolean flagValue = source.equals(I.I_2.I(71044));

      final Survey survey = getSurvey(user, surveyId);
      survey.setFlag(flagValue, flag);

      if (flag == 0) {
        LOGGER.debug(I.I_2.I(308097) + flagValue);
      } else {
        LOGGER.debug(I.I_2.I(308183) + flagValue);
      }

      // Cancelled only after the flag has been applied.
      e.cancel();
    }

    private void removeCachedLists(ClusterEvent e) {
      String surveyId = (String)e.getData(I.I_2.I(-23318));
      long surveyIdToUse = Long.parseLong(surveyId);

      CacheRegistry.removeListsByOwner(surveyIdToUse);
      // Cancelled after the lists are removed. A malformed ID throws before this line.
      e.cancel();
    }

    private void reloadComments(ClusterEvent e) {
      // 0L is the fallback argument for an unparsable ID.
      long id = Utilities.parseLong((String)e.getData(I.I_2.I(-23318)),
                                    0L);
      Survey2 s = CacheRegistry.getEntity(id);

      // Only a cached survey has its comments reloaded. An uncached one loads fresh comments the
      // next time it is read.
      if (s != null) {
        SurveyStore2 store = new SurveyStore2();

        try {
          s.setComments(store.loadComments(null, id));
        } catch(Exception ex) {
          LOGGER.error(I.I_2.I(308042) + id +
                       I.I_2.I(811) +
                       Utilities.getStackTraceAsString(ex));
        }
      }

      // Cancelled even when loading the comments failed.
      e.cancel();
    }
  }
}
