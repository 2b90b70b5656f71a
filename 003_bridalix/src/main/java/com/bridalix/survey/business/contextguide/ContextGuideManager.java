package com.bridalix.survey.business.contextguide;

import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.database.ContextGuideDB;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.AdminEvent;
import com.bridalix.survey.event.events.BranchDeletedEvent;
import com.bridalix.survey.event.events.LicensesSavedEvent;
import com.bridalix.survey.event.events.NewBranchEvent;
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
import com.bridalix.survey.event.events.SystemInfoSavedEvent;
import com.bridalix.survey.event.events.TranslatedSurveyDeletedEvent;
import com.bridalix.survey.event.events.UserDeletedEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class ContextGuideManager implements IEventListener {
  protected static Logger log = Logger.getLogger("com.bridalix.survey.business.contextguide.ContextGuideManager");
  public static final long defaultResourceId = 0l;
  public static final int maxTitleLength = 10;
  /**
   * Maps a guide type to its cache. Each cache maps the resourceId as a decimal string to its
   * GuideNode, for example resourceId 42 is stored under "42". Only the four types put in by the
   * static block exist. Any other type makes getContextGuide() return null.
   */
  static HashMap guideCachesByType = new HashMap();
  private static ClusterEventHandler clusterEventHandler;


  //***************************************************************************
  //  ContextGuideManger static initialization
  //***************************************************************************
  static { //all static initializations.
    //Create guide caches and add them to the guideCachesByType field.
    HashMap folderGuideCache = new HashMap();
    // These type names must match the strings tested in createContextGuide() and the strings the
    // event handlers pass in.
    guideCachesByType.put("folder", folderGuideCache);
    HashMap surveyGuideCache = new HashMap();
    guideCachesByType.put("survey", surveyGuideCache);
    HashMap setupGuideCache = new HashMap();
    guideCachesByType.put("setup", setupGuideCache);
    HashMap userGuideCache = new HashMap();
    guideCachesByType.put("user", userGuideCache);

    //Register a listener instance on the event bus.
    EventBusManager.instance().addListener(new ContextGuideManager());
    //Listen for context guide changes and removals cast by other cluster members.
    if (SystemGlobals.hasEnterpriseFeatures()) {
      clusterEventHandler = new ClusterEventHandler();
      // 16 and 17 are the types ClusterEventHandler handles as context guide changed and context
      // guide removed. The listener is only registered when enterprise features are present.
      // Otherwise clusterEventHandler stays null.
      ClusterMember.getInstance().addListener(clusterEventHandler, 16);
      ClusterMember.getInstance().addListener(clusterEventHandler, 17);
    }
  }

  //***************************************************************************
  //  ContextGuideManger PUBLIC METHODS
  //***************************************************************************

  /**
   * see getContextGuide(String, long) for more information.
   *
   * @param guideTypee a String that represents the guide type.
   * @return a GuideNode.
   */
  public static GuideNode getDefaultContextGuide(String guideTypee) {
    // The setup and user guides are single guides, so they are always requested with
    // defaultResourceId (0).
    return getContextGuide(guideTypee, defaultResourceId);
  }
  /**
   * Returns the specific context guide identified by the guideType and resourceId.
   * @param guideType a String that represents the guideType.
   * @param resourceId a long that represents the resourceId.
   * @return a GuideNode representng the context guide node.
   */
  public static synchronized GuideNode getContextGuide(String guideType, long resourceId) {
    // This lock is the class lock, which updateContextGuideItem(), resetContextGuideItem() and
    // deleteContextGuide() also take. Cache reads and writes made through these methods are
    // therefore serialized.
    HashMap guideCache = (HashMap)guideCachesByType.get(guideType);

    //If no cache is found for the requested guideType we return null.
    if (guideCache == null)
      return null;

    //first try to get the guide node from the cache. If this fails we will have to create
    //the node (below).
    GuideNode contextGuideNode = (GuideNode) guideCache.get(""+resourceId);

    // Guides are created lazily on the first request, and creating one reads its history from the
    // database. The cache lookup uses the type exactly as given, so a padded type such as " survey
    // " returns null above and never reaches the trimmed comparisons in createContextGuide().
    if (contextGuideNode == null) { //no cached GuideNode was found so we have to create a new one.
      contextGuideNode = createContextGuide(guideType, resourceId);
      // The setup and user guides ignore resourceId and always carry defaultResourceId. Requesting
      // them with another id caches a node under that id which still reports resourceId 0.
      guideCache.put(""+resourceId, contextGuideNode);
    }
    return contextGuideNode;
  }
  /**
   * Changes the specific item of the supplied contextguide. A list with the changed items will be stored for this
   * context guide and corresponding item in the databse.
   * @param contextGuide a GuideNode representing the context guide to be changed.
   * @param itemType a String representing the guide item type that should be updated.
   * @param itemId a long that represents the unique id of this item.
   * @param status a String that identifies the status of the guide item changed.
   * @param keyMidfix a String that represents a midfix of a key to a localized message that describes the action made to this item.
   * @param submitMessage a String that represents the message to be added to the key of the getMessage() method (usually only id or title of an object).
   */
  public static synchronized void updateContextGuideItem(GuideNode contextGuide, String itemType, long itemId, String status, String keyMidfix, String submitMessage) {
    // contextGuide must not be null. Handlers only pass guides of registered types, which
    // getContextGuide() always creates.
    String guideType = contextGuide.getGuideType();
    long resourceId = contextGuide.getResourceId();
    // The change is recorded on the in-memory node before it is persisted. If storing fails, the
    // failure is handed to Utilities.logError() and not rethrown. The change then stays on the node, is
    // still cached, and is still cast to the cluster, where other members reload only what was
    // persisted.
    contextGuide.recordStatus(itemId, itemType, status, keyMidfix, submitMessage);
    //we have to store the change list of the item in the database.
    try {
      GuideItem guideItem = contextGuide.getItem(itemType);
      // The whole change list of the item is stored, not just the newest entry. itemType must be
      // one of the items added when the guide was created.
      new ContextGuideDB().storeChangeList(guideItem, guideType, itemType, resourceId);
    }
    catch (PersistenceException ex) {
      Utilities.logError(null, ex, "ContextGuideManager.updateContextGuideItem(): Failed to store changes " + " for guideType '" + guideType + "', itemType '" + itemType + "' and resourceId " + resourceId + " in the database");
    }
    //update this guide in the cache
    putInCache(contextGuide, guideType, resourceId);
  }
  /**
   * Resets the history of the specified context guide item.
   * @param contextGuide a GuideNode representing the context guide to be changed.
   * @param itemType a String that represents the type of the item that should be resetted (see ContextGuidManager).
   * @param itemId a long that represents the unique id of the item.
   */
  public static synchronized void resetContextGuideItem(GuideNode contextGuide, String itemType, long itemId) {
    String guideType = contextGuide.getGuideType();
    long resourceId = contextGuide.getResourceId();
    //we have to delete the history from the database.
    try {
      // The stored history of this item type for this guide is removed.
      new ContextGuideDB().deleteContextGuideItem(guideType, itemType, resourceId);
    }
    catch (PersistenceException ex) {
      Utilities.logError(null, ex, "ContextGuideManager.updateContextGuideItem(): Failed to reset changes for guideType '" + guideType + "', itemType '" + itemType + "' and resourceId " + resourceId + " in the database");
    }
    //update this guide in the cache. The context guide is recreated so that
    //its history is reloaded from the database.
    contextGuide = ContextGuideManager.createContextGuide(guideType, resourceId);
    // The node passed in is discarded, and a freshly built one replaces it in the cache. Callers
    // still holding the old reference keep seeing the old history. The new node loads its history
    // after the delete above, so the reset item starts empty unless the delete failed.
    putInCache(contextGuide, guideType, resourceId);
  }

  //***************************************************************************
  //  ContextGuideManger PRIVATE METHODS
  //***************************************************************************

  //=============================================================================
  //------createContextGuide
  //=============================================================================
  /**
   * Creates the appropriate contextGuide for the specified guideType.
   * @param guideType a String that represents a guideType as defined in this class.
   * @return a GuideNode representing a newly created contextGuide item composed with its items.
   */
  private static GuideNode createContextGuide(String guideType, long resourceId) {
    // Each type is trimmed before comparison. An unknown type returns null.
    if (guideType.trim().equals("folder")) {
      return createFolderContextGuide(resourceId);
    }
    if (guideType.trim().equals("survey")) {
      return createSurveyContextGuide(resourceId);
    }
    if (guideType.trim().equals("setup")) {
      return createSetupContextGuide();
    }
    if (guideType.trim().equals("user")) {
      return createUserContextGuide();
    }
    //an unknown guideType was submited.
    return null;
  }
  //----------------------------------------------------------------------------
  //------deleteContextGuide
  //----------------------------------------------------------------------------
  /**
   * Deletes the contextGuide specified by the guideType from the database and removes it from the cache.
   */
  private static synchronized void deleteContextGuide(String guideType, long resourceId) {
    // The cache entry is removed, and the removal is cast to the cluster, even when the database
    // delete fails.
    try {
      new ContextGuideDB().deleteContextGuide(guideType, resourceId);
    }
    catch (PersistenceException ex) {
      Utilities.logError(null, ex, "ContextGuideManager.deleteContextGuide(): Failed to delete context guide for " + "guideType '" + guideType + "' and resourceId " + resourceId + " from the database");
    }
    removeFromCache(guideType, resourceId);
  }
//----------------------------------------------------------------------------
  //------createFolderContextGuide
  //----------------------------------------------------------------------------
  /**
   * Creates the folder context guide and its items and loads the history for each item from the database.
   * @return the folder GuideNode
   */
  private static GuideNode createFolderContextGuide(long resourceId) {
    GuideNode contextGuideNode = new GuideNode("folder", resourceId);
    //adding the items to include in the folderGuide.
    contextGuideNode.putItem("folderSurvey");
    contextGuideNode.putItem("folderPoll");
    contextGuideNode.putItem("folderFolder");
    // Must run after all putItem() calls, since loadChanges() only loads history for items already
    // present.
    loadChanges(contextGuideNode);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManager.createSurveyContextGuide(): Folder context guide for resourceId "+resourceId+" has been created");
    }
    return contextGuideNode;
  }
//----------------------------------------------------------------------------
  //------createSurveyContextGuide
  //----------------------------------------------------------------------------
  /**
   * Creates the survey context guide and its items and loads the history for each item from the database.
   * @return the survey GuideNode
   */
  private static GuideNode createSurveyContextGuide(long resourceId) {
    GuideNode contextGuideNode = new GuideNode("survey", resourceId);
    //adding the items to include in the surveyGuide.
    contextGuideNode.putItem("createQuestions");
    contextGuideNode.putItem("addBranching");
    contextGuideNode.putItem("customizeLookAndFeel");
    contextGuideNode.putItem("setPrivacyAndBehavior");
    contextGuideNode.putItem("translateSurvey");
    contextGuideNode.putItem("publishSurvey");
    contextGuideNode.putItem("analyzeData");
    loadChanges(contextGuideNode);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManager.createSurveyContextGuide(): Survey context guide for resourceId "+resourceId+" has been created");
    }
    return contextGuideNode;
  }
//----------------------------------------------------------------------------
  //------createSetupContextGuide
  //----------------------------------------------------------------------------
  /**
   * Creates the setup context guide and its items and loads the history for each item from the database.
   * @return the setup GuideNode
   */
  private static GuideNode createSetupContextGuide() {
    // The setup guide exists only once, under defaultResourceId.
    GuideNode contextGuideNode = new GuideNode("setup", defaultResourceId);
    //adding the items to include in the setupGuide.
    contextGuideNode.putItem("editSystemSettings");
    contextGuideNode.putItem("administrateLicenses");
    loadChanges(contextGuideNode);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManager.createSurveyContextGuide(): Setup context guide has been created");
    }
    return contextGuideNode;
  }
//----------------------------------------------------------------------------
  //------createUserContextGuide
  //----------------------------------------------------------------------------
  /**
   * Creates the user context guide and its items and loads the history for each item from the database.
   * @return GuideNode
   */
  private static GuideNode createUserContextGuide() {
    // The user guide exists only once, under defaultResourceId.
    GuideNode contextGuideNode = new GuideNode("user", defaultResourceId);
    //adding the items to include in the userGuide.
    contextGuideNode.putItem("usersHistory");
    loadChanges(contextGuideNode);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManager.createSurveyContextGuide(): User context guide has been created");
    }
    return contextGuideNode;
  }
  //----------------------------------------------------------------------------
  //------loadChanges
  //----------------------------------------------------------------------------
  /**
   * Iterates over all the items in the supplied context guide and loads the corresponding change list for
   * each item from the database (if any).
   * @param contextGuide a GuideNode to load changes for.
   */
  static void loadChanges(GuideNode contextGuide) {
    String guideType = contextGuide.getGuideType();
    long resourceId = contextGuide.getResourceId();
    ArrayList itemKeys = contextGuide.getItemKeys();
    for (int i = 0; i < itemKeys.size(); i++) {
      String itemType = (String)itemKeys.get(i);
      GuideItem guideItem = contextGuide.getItem(itemType);
      // Each item is loaded on its own, so a failure affects only that item. The failed item is
      // set active, the failure is reported, and the loop continues with the next item.
      try {
        //try to load the change list for this contextGuide and item type from the database
        History changeList = new ContextGuideDB().loadChangeList(guideType, itemType, resourceId);
        // A null change list means nothing is stored yet, and the item keeps its initial state.
        if (changeList != null) { //an existing change list was found.
          //Set this history object (the changeList) to the item.
          guideItem.setHistory(changeList);
        }
      }
      catch (PersistenceException ex) {
        //could not load change list from database
        guideItem.setActive(true);
        Utilities.logError(null, ex, "ContextGuideManager.loadChanges(): Failed to load changes for guideType '" + guideType + "', itemType '" + itemType + "' and resourceId " + resourceId + " from the database");
      }
    }
  }

  /**
   * guideType must be one of the four types registered in the static block. Any other type gives a
   * null cache here and a NullPointerException. Other members drop their copy of the guide when
   * they receive the removal.
   */
  private static void removeFromCache(String guideType, long resourceId) {
    ((HashMap)guideCachesByType.get(guideType)).remove(""+resourceId);
    //Cast remote event
    if (SystemGlobals.hasEnterpriseFeatures()) {
      ClusterMember.getInstance().castContextGuideRemoved(guideType, resourceId);
    }
  }

  /**
   * Other cluster members do not receive this node. They reload the guide's history from the
   * database, so the database write has to happen before this call, as it does in
   * updateContextGuideItem().
   */
  private static void putInCache(GuideNode contextGuide, String guideType, long resourceId) {
    ((HashMap)guideCachesByType.get(guideType)).put(""+resourceId, contextGuide);
    //Cast remote event
    if (SystemGlobals.hasEnterpriseFeatures()) {
      ClusterMember.getInstance().castContextGuideChanged(guideType, resourceId);
    }
  }

  //***************************************************************************
  //  The Event Bus Listener Implementation
  //***************************************************************************

  //=============================================================================
  //------handleEvent(Event)
  //=============================================================================
  /*
   * Changes made here are also cast to the other cluster members through the cache updates.
   */
  @Override
  public void handleEvent(Event event) {

    // If this was a maintenance/system user operation, then ignore
    if (event instanceof AdminEvent && UserManager.isSpecialUserId(((AdminEvent)event).getUserId()))
      return;

    // Each branch returns, so an event reaches at most one handler, and events of other types are
    // ignored. Events from special users are dropped before this point. Changes made by the
    // handlers reach other cluster members through putInCache() and removeFromCache().
    if (event instanceof NewSurveyFolderEvent) {
      handleNewSurveyFolderEvent(event);
      return;
    }
    if (event instanceof PreSurveyFolderDeleteEvent) {
      handlePreSurveyFolderDeleteEvent(event);
      return;
    }
    if (event instanceof NewSurveyEvent) {
      handleNewSurveyEvent(event);
      return;
    }
    if (event instanceof PreSurveyDeleteEvent) {
      handlePreSurveyDeleteEvent(event);
      return;
    }
    if (event instanceof SystemInfoSavedEvent) {
      handleSystemInfoSavedEvent(event);
      return;
    }
    if (event instanceof LicensesSavedEvent) {
      handleLicensesSavedEvent(event);
      return;
    }
    if(event instanceof NewUserEvent) {
      handleNewUserEvent(event);
      return;
    }
    if(event instanceof UserDeletedEvent) {
      handleUserDeletedEvent(event);
      return;
    }
    if(event instanceof NewQuestionEvent) {
      handleNewQuestionEvent(event);
      return;
    }
    if(event instanceof QuestionDeletedEvent) {
      handleQuestionDeletedEvent(event);
      return;
    }
    if(event instanceof NewBranchEvent) {
      handleNewBranchEvent(event);
      return;
    }
    if(event instanceof BranchDeletedEvent) {
      handleBranchDeletedEvent(event);
      return;
    }
    if(event instanceof NewTranslatedSurveyEvent) {
      handleNewTranslatedSurveyEvent(event);
      return;
    }
    if(event instanceof TranslatedSurveyDeletedEvent) {
      handleTranslatedSurveyDeletedEvent(event);
      return;
    }
    if(event instanceof NewReportEvent) {
      handleNewReportEvent(event);
      return;
    }
    if(event instanceof ReportDeletedEvent) {
      handleReportDeletedEvent(event);
      return;
    }
  }

  /**
   * Branch events are only logged. No guide item is updated for them.
   */
  private void handleNewBranchEvent(Event event) {
    NewBranchEvent branchEvent = (NewBranchEvent)event;
    long surveyId = branchEvent.getSurveyId();
    long branchId = branchEvent.getBranchId();
    String branchName = branchEvent.getBranchName();
    // The name is shortened with maxTitleLength (10), and the branch id follows in brackets, as in
    // "'<name>' [12]".
    String branchInfo = "'"+Utilities.getFirstPartOfString(branchName, maxTitleLength)+"' ["+branchId+"]";
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleNewBranchEvent(): handling new branch event, creation of branch "+branchInfo+" was added to the history of survey "+surveyId);
    }
  }
  private void handleBranchDeletedEvent(Event event) {
    BranchDeletedEvent branchEvent = (BranchDeletedEvent)event;
    long surveyId = branchEvent.getSurveyId();
    long branchId = branchEvent.getBranchId();
    String branchName = branchEvent.getBranchName();
    String branchInfo = "'"+Utilities.getFirstPartOfString(branchName, maxTitleLength)+"' ["+branchId+"]";
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleBranchDeletedEvent(): handling branch deleted event, deletion of branch "+branchInfo+" was added to the history of survey "+surveyId);
    }
  }
  private void handleNewReportEvent(Event event) {
    NewReportEvent reportEvent = (NewReportEvent)event;
    long userId = reportEvent.getUserId();
    long surveyId = reportEvent.getSurveyId();
    // The survey guide is created on first use if it is not cached yet.
    GuideNode contextGuide = ContextGuideManager.getContextGuide("survey", surveyId);
    String keyMidfix = "contextGuide.survey.change.reportAdded";
    long reportId = reportEvent.getReportId();
    String reportName = reportEvent.getReportName();
    String submitMessage = "'"+Utilities.getFirstPartOfString(reportName, maxTitleLength)+"' ("+reportId+")";
    // The acting user's id is passed as itemId. The report id only appears in the message text.
    ContextGuideManager.updateContextGuideItem(contextGuide, "analyzeData", userId, "updated", keyMidfix, submitMessage);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleNewReportEvent(): handling new report event, creation of report "+submitMessage+" was added to the history of survey "+surveyId);
    }
  }
  private void handleReportDeletedEvent(Event event) {
    ReportDeletedEvent reportEvent = (ReportDeletedEvent)event;
    long userId = reportEvent.getUserId();
    long surveyId = reportEvent.getSurveyId();
    GuideNode contextGuide = ContextGuideManager.getContextGuide("survey", surveyId);
    String keyMidfix = "contextGuide.survey.change.reportDeleted";
    long reportId = reportEvent.getReportId();
    String reportName = reportEvent.getReportName();
    String submitMessage = "'"+Utilities.getFirstPartOfString(reportName, maxTitleLength)+"' ("+reportId+")";
    ContextGuideManager.updateContextGuideItem(contextGuide, "analyzeData", userId, "updated", keyMidfix, submitMessage);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleReportDeletedEvent(): handling report deleted event, deletion of report "+submitMessage+" was added to the history of survey "+surveyId);
    }
  }

  private void handleTranslatedSurveyDeletedEvent(Event event) {
    TranslatedSurveyDeletedEvent translateEvent = (TranslatedSurveyDeletedEvent)event;
    long userId = translateEvent.getUserId();
    String langCode = translateEvent.getLanguageCode();
    long parentSurveyId = translateEvent.getParentSurveyId();
    GuideNode contextGuide = ContextGuideManager.getContextGuide("survey", parentSurveyId);
    String keyMidfix = "contextGuide.survey.change.translatedSurveyDeleted";
    // String concatenation turns a null language code into the text "null" rather than failing.
    String submitMessage = ""+langCode;
    ContextGuideManager.updateContextGuideItem(contextGuide, "translateSurvey", userId, "updated", keyMidfix, submitMessage);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleTranslatedSurveyDeletedEvent(): handling translated survey deleted event, deletion of translation with language code '"+langCode+"' was added to the history of survey "+parentSurveyId);
    }
  }

  private void handleNewTranslatedSurveyEvent(Event event) {
    NewTranslatedSurveyEvent translateEvent = (NewTranslatedSurveyEvent)event;
    long userId = translateEvent.getUserId();
    String langCode = translateEvent.getLanguageCode();
    long parentSurveyId = translateEvent.getParentSurveyId();
    GuideNode contextGuide = ContextGuideManager.getContextGuide("survey", parentSurveyId);
    String keyMidfix = "contextGuide.survey.change.translatedSurveyAdded";
    String submitMessage = ""+langCode;
    ContextGuideManager.updateContextGuideItem(contextGuide, "translateSurvey", userId, "updated", keyMidfix, submitMessage);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleNewTranslatedSurveyEvent(): handling new translated survey event, creation of translation with language code '"+langCode+"' was added to the history of survey "+parentSurveyId);
    }
  }
  private void handleQuestionDeletedEvent(Event event) {
    QuestionDeletedEvent quDelEvent = (QuestionDeletedEvent)event;
    long userId = quDelEvent.getUserId();
    int questionNo = quDelEvent.getQuestionNo();
    long surveyId = quDelEvent.getSurveyId();
    GuideNode contextGuide = ContextGuideManager.getContextGuide("survey", surveyId);
    String keyMidfix = "contextGuide.survey.change.questionDeleted";
    // Only the question number is recorded, not its text.
    String submitMessage = ""+questionNo;
    ContextGuideManager.updateContextGuideItem(contextGuide, "createQuestions", userId, "updated", keyMidfix, submitMessage);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleQuestionDeletedEvent(): handling question deleted event, deletion of question "+questionNo+" was added to the history of survey "+surveyId);
    }
  }

  private void handleNewQuestionEvent(Event event) {
    NewQuestionEvent quEvent = (NewQuestionEvent)event;
    long userId = quEvent.getUserId();
    int questionNo = quEvent.getQuestionNo();
    long surveyId = quEvent.getSurveyId();
    GuideNode contextGuide = ContextGuideManager.getContextGuide("survey", surveyId);
    String keyMidfix = "contextGuide.survey.change.questionAdded";
    String submitMessage = ""+questionNo;
    ContextGuideManager.updateContextGuideItem(contextGuide, "createQuestions", userId, "updated", keyMidfix, submitMessage);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleNewQuestionEvent(): handling new question event, creation of question "+questionNo+" was added to the history of survey "+surveyId);
    }
  }
  private void handleNewUserEvent(Event event) {
    NewUserEvent userEvent = (NewUserEvent)event;
    long userId = userEvent.getUserId();
    long newUserId = userEvent.getNewUserId();
    String newUserLogin = userEvent.getNewUserLogin();
    // All user creations and deletions share the single user guide stored under defaultResourceId.
    GuideNode contextGuide = ContextGuideManager.getContextGuide("user", defaultResourceId);
    String keyMidfix = "contextGuide.user.change.userCreated";
    // The login is quoted but not shortened, unlike survey, folder and report titles.
    String submitMessage = "'"+newUserLogin+"'";
    ContextGuideManager.updateContextGuideItem(contextGuide, "usersHistory", userId, "updated", keyMidfix, submitMessage);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleNewUserEvent(): handling new user event, creation of user "+submitMessage+"("+newUserId+") was added to the users history");
    }
  }
  private void handleUserDeletedEvent(Event event) {
    UserDeletedEvent userDelEvent = (UserDeletedEvent)event;
    long userId = userDelEvent.getUserId();
    long deletedUserId = userDelEvent.getDeletedUserId();
    String deletedUserLogin = userDelEvent.getDeletedUserLogin();
    GuideNode contextGuide = ContextGuideManager.getContextGuide("user", defaultResourceId);
    String keyMidfix = "contextGuide.user.change.userDeleted";
    String submitMessage = "'"+deletedUserLogin+"'";
    ContextGuideManager.updateContextGuideItem(contextGuide, "usersHistory", userId, "updated", keyMidfix, submitMessage);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleUserDeletedEvent(): handling deleted user event, deletion of user "+submitMessage+"("+deletedUserId+") was added to the users history");
    }
  }
  /**
   * Handles an event of type licensesSavedEvent.
   * @param event an Event to handle.
   */
  private void handleLicensesSavedEvent(Event event) {
    LicensesSavedEvent licensesEvent = (LicensesSavedEvent)event;
    long userId = licensesEvent.getUserId();
    // No message key and no message text are passed, so only the status change is recorded for the
    // item.
    ContextGuideManager.updateContextGuideItem(ContextGuideManager.getDefaultContextGuide("setup"), "administrateLicenses", userId, "updated", null, null);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleLicensesSavedEvent(): handling licenses saved event, the context guide item for administrate licenses was changed");
    }
  }
  /**
   * Handles an event of type systemInfoSavedEvent.
   * @param event an Event to handle.
   */
  private void handleSystemInfoSavedEvent(Event event) {
    SystemInfoSavedEvent systemEvent = (SystemInfoSavedEvent)event;
    long userId = systemEvent.getUserId();
    ContextGuideManager.updateContextGuideItem(ContextGuideManager.getDefaultContextGuide("setup"), "editSystemSettings", userId, "updated", null, null);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleSystemInfoSavedEvent(): handling system info saved event, the context guide item for edit system settings was changed");
    }
  }
  /**
   * Handles an event of type preSurveyDeleteEvent that will be sent beofre a survey is deleted.
   * @param event an Event to handle.
   */
  private void handlePreSurveyDeleteEvent(Event event) {
    // Sent before the survey is deleted, so the survey's folder can still be looked up below.
    PreSurveyDeleteEvent surveyEvent = (PreSurveyDeleteEvent)event;
    //Obtain information from the event.
    long userId = surveyEvent.getUserId();
    long surveyId = surveyEvent.getSurveyId();
    //Delete this surveys context guide.
    ContextGuideManager.deleteContextGuide("survey", surveyId);
    //then remove it from the cache as well.
    HashMap surveyGuideCache = (HashMap)guideCachesByType.get("survey");
    GuideNode surveyContextGuide = (GuideNode)surveyGuideCache.get(""+surveyId);
    surveyGuideCache.remove(surveyContextGuide);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handlePreSurveyDeleteEvent(): handling survey deleted event, the survey context guide for survey "+surveyId+" was deleted");
    }
    //Since a survey was deleted in a folder we need to add this to the history of the folder
    //where this survey belonged.
    try {
      // This runs on the pre-delete event, so the survey can still be loaded here. It is read as
      // the system user, independent of who deleted it. The value of getSurveyGroupId() is used as
      // the id of the folder whose history is updated.
      SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
      long folderId = survey.getSurveyGroupId();
      GuideNode folderContextGuide = ContextGuideManager.getContextGuide("folder", folderId);
      String keyMidfix = "";
      String surveyName = surveyEvent.getSurveyName();
      String submitMessage = "'"+Utilities.getFirstPartOfString(surveyName, maxTitleLength)+"' ("+surveyId+")";
      //test if this survey is a poll of a survey. Then we add a special message to the foldersContextGuide-history.
      if (survey.isPoll()) {
        keyMidfix = "contextGuide.folder.change.pollDeleted";
        ContextGuideManager.updateContextGuideItem(folderContextGuide, "folderPoll", userId, "updated", keyMidfix, submitMessage);
        if (log.isDebugEnabled()) {
          log.debug("ContextGuideManger.handlePreSurveyDeleteEvent(): handling survey deleted event, deletion of poll "+surveyId+" was added to the history of folder "+folderId);
        }
      }
      else {
        keyMidfix = "contextGuide.folder.change.surveyDeleted";
        ContextGuideManager.updateContextGuideItem(folderContextGuide, "folderSurvey", userId, "updated", keyMidfix, submitMessage);
        if (log.isDebugEnabled()) {
          log.debug("ContextGuideManger.handlePreSurveyDeleteEvent(): handling survey deleted event, deletion of survey "+surveyId+" was added to the history of folder "+folderId);
        }
      }
    }
    catch (PersistenceException ex) {
      // A failure here is only logged at debug level. The survey's own guide has already been
      // deleted above, so the two steps are not atomic.
      if (log.isDebugEnabled()) {
        log.debug("ContextGuideManger.handlePreSurveyDeleteEvent(): handling survey deleted event, failed to add deletion of survey "+surveyId+" to the folder history\n"+Utilities.getStackTraceAsString(ex));
      }
    }
  }
  /**
   * Handles an event of type newSurveyEvent that will be sent after a new survey is created.
   * @param event an Event to handle.
   */
  private void handleNewSurveyEvent(Event event) {
    NewSurveyEvent surveyEvent = (NewSurveyEvent)event;
    //Obtain information from the event.
    long userId = surveyEvent.getUserId();
    long surveyId = surveyEvent.getSurveyId();
    //Create a new surveys context guide.
    GuideNode surveyContextGuide = ContextGuideManager.createSurveyContextGuide(surveyId);
    //then add it to the cache as well.
    HashMap surveyGuideCache = (HashMap)guideCachesByType.get("survey");
    // This is a direct put, so it replaces any cached guide for this survey id and casts no change
    // to other cluster members.
    synchronized (ContextGuideManager.class) {
      surveyGuideCache.put(""+surveyId, surveyContextGuide);
    }
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleNewSurveyEvent(): handling new survey event, a new survey context guide for survey "+surveyId+" was added");
    }
    //Since a survey was created in a folder we need to add this to the history of the folder
    //where this survey belongs.
    try {
      SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
      long folderId = survey.getSurveyGroupId();
      GuideNode folderContextGuide = ContextGuideManager.getContextGuide("folder", folderId);
      String keyMidfix = "";
      String surveyName = surveyEvent.getSurveyName();
      String submitMessage = "'"+Utilities.getFirstPartOfString(surveyName, maxTitleLength)+"' ("+surveyId+")";
      //test if this survey was created as a poll. Then we add a special message to the foldersContextGuide-history.
      if (surveyEvent.getCreationType() == 7) {
        // Only creation type 7 is recorded under the folderPoll item. Every other creation type is
        // recorded as a survey.
        keyMidfix = "contextGuide.folder.change.pollAdded";
        ContextGuideManager.updateContextGuideItem(folderContextGuide, "folderPoll", userId, "updated", keyMidfix, submitMessage);
        if (log.isDebugEnabled()) {
          log.debug("ContextGuideManger.handleNewSurveyEvent(): handling new survey event, creation of poll "+surveyId+" was added to the history of folder "+folderId);
        }
      }
      else {
        keyMidfix = "contextGuide.folder.change.surveyAdded";
        ContextGuideManager.updateContextGuideItem(folderContextGuide, "folderSurvey", userId, "updated", keyMidfix, submitMessage);
        if (log.isDebugEnabled()) {
          log.debug("ContextGuideManger.handleNewSurveyEvent(): handling new survey event, creation of survey "+surveyId+" was added to the history of folder "+folderId);
        }
      }
    }
    catch (PersistenceException ex) {
      if (log.isDebugEnabled()) {
        log.debug("ContextGuideManger.handleNewSurveyEvent(): handling new survey event, failed to add creation of survey "+surveyId+" to the folder history\n"+Utilities.getStackTraceAsString(ex));
      }
    }
  }
  /**
   * Handles an event of type preSurveyFolderDeleteEvent that will be sent beofre a survey folder is deleted.
   * @param event an Event to handle.
   */
  private void handlePreSurveyFolderDeleteEvent(Event event) {
    PreSurveyFolderDeleteEvent folderEvent = (PreSurveyFolderDeleteEvent)event;
    //Obtain information from the event.
    long userId = folderEvent.getUserId();
    long deletedFolderId = folderEvent.getFolderId();
    //Delete this folders context guide.
    ContextGuideManager.deleteContextGuide("folder", deletedFolderId);
    //then remove it from the cache as well.
    HashMap folderGuideCache = (HashMap)guideCachesByType.get("folder");
    GuideNode folderContextGuide = (GuideNode)folderGuideCache.get(""+deletedFolderId);
    folderGuideCache.remove(folderContextGuide);
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handlePreSurveyFolderDeleteEvent(): handling "+ "survey folder deleted event, the folder context guide for folder "+deletedFolderId+" was deleted");
    }
    //Since a survey folder was deleted in a folder we need to add this to the history
    //of the parent folder where this folder belonged.
    try {
      // The folder is still present because this is the pre-delete event, so its parent folder id
      // can still be read.
      long parentFolderId = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), deletedFolderId).getParentFolderId();
      GuideNode folderContextGuide2 = ContextGuideManager.getContextGuide("folder", parentFolderId);
      String keyMidfix = "contextGuide.folder.change.surveyFolderDeleted";
      String folderTitle = folderEvent.getFolderTitle();
      String submitMessage = "'"+Utilities.getFirstPartOfString(folderTitle, maxTitleLength)+"' ("+deletedFolderId+")";
      ContextGuideManager.updateContextGuideItem(folderContextGuide2, "folderFolder", userId, "updated", keyMidfix, submitMessage);
      if (log.isDebugEnabled()) {
        log.debug("ContextGuideManger.handlePreSurveyFolderDeleteEvent(): handling survey folder deleted event, deletion of survey folder "+deletedFolderId+" was added to the history of folder "+parentFolderId);
      }
    }
    catch (PersistenceException ex) {
      if (log.isDebugEnabled()) {
        log.debug("ContextGuideManger.handlePreSurveyFolderDeleteEvent(): handling survey folder deleted event, failed to add deletion of survey folder "+deletedFolderId+" to the folder history\n"+Utilities.getStackTraceAsString(ex));
      }
    }
  }
  /**
   * Handles an event of type newSurveyFolderEvent that will be sent after a new survey folder is created.
   * @param event an Event to handle.
   */
  private void handleNewSurveyFolderEvent(Event event) {
    NewSurveyFolderEvent folderEvent = (NewSurveyFolderEvent)event;
    //Obtain information from the event.
    long userId = folderEvent.getUserId();
    long folderId = folderEvent.getFolderId();
    //Create a new folders context guide.
    GuideNode folderContextGuide = ContextGuideManager.createFolderContextGuide(folderId);
    //then add it to the cache as well.
    HashMap folderGuideCache = (HashMap)guideCachesByType.get("folder");
    // This is a direct put, so it replaces any cached guide for this folder id and casts no change
    // to other cluster members.
    synchronized (ContextGuideManager.class) {
      folderGuideCache.put(""+folderId, folderContextGuide);
    }
    if (log.isDebugEnabled()) {
      log.debug("ContextGuideManger.handleNewSurveyFolderEvent(): handling new survey folder event, a new folder context guide for folder "+folderId+" was added");
    }
    //Since a survey folder was created in a folder we need to add this to the history of the folder
    //where this folder belongs.
    try {
      // Read as the system user, so the parent folder is found regardless of the creating user's
      // rights.
      long parentFolderId = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), folderId).getParentFolderId();
      GuideNode folderContextGuide2 = ContextGuideManager.getContextGuide("folder", parentFolderId);
      String keyMidfix = "contextGuide.folder.change.surveyFolderAdded";
      String folderTitle = folderEvent.getFolderTitle();
      String submitMessage = "'"+Utilities.getFirstPartOfString(folderTitle, maxTitleLength)+"' ("+folderId+")";
      ContextGuideManager.updateContextGuideItem(folderContextGuide2, "folderFolder", userId, "updated", keyMidfix, submitMessage);
      if (log.isDebugEnabled()) {
        log.debug("ContextGuideManger.handleNewSurveyFolderEvent(): handling new survey folder event, creation of survey folder "+folderId+" was added to the history of folder "+parentFolderId);
      }
    }
    catch (PersistenceException ex) {
      if (log.isDebugEnabled()) {
        log.debug("ContextGuideManger.handleNewSurveyFolderEvent(): handling new survey folder event, failed to add creation of survey folder "+folderId+" to the folder history\n"+Utilities.getStackTraceAsString(ex));
      }
    }
  }

}
