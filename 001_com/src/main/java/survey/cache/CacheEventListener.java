/*
 * Keeps in-memory groups of entry pages for folders, surveys and two groups held under id 0,
 * mirrors each page in a ContextGuideDao store, and appends an entry to the right page when a
 * domain event arrives. handleEvent sends each event to one handler, which builds a details string
 * and calls updateEntry on a group obtained from getCacheById. updateEntry adds the entry in
 * memory, saves that page and puts the group back. Groups are built lazily by createCache, which
 * creates a fixed set of pages per type and fills them from the store through loadPages.
 * getCacheById, updateEntry, removeEntry and deleteCache are synchronized on the class, and the
 * direct puts in the new-group handlers and cluster listener lock the same monitor. With
 * enterprise features, putCache and evictCache notify the cluster, and the nested
 * ClusterEventListener applies changes that other nodes announce.
 */
package survey.cache;

import app.strings.StringTable;
import app.survey.store.ContextGuideDao;
import com.bridalix.survey.business.ClusterEvent;
import com.bridalix.survey.business.ClusterListener;
import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.AdminEvent;
import com.bridalix.survey.event.events.BranchConditionDeletedEvent;
import com.bridalix.survey.event.events.LicensesSavedEvent;
import com.bridalix.survey.event.events.NewBranchConditionEvent;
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
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.persistence.PersistenceException;
import errors.SurveyException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance is registered on the event bus by the static initializer below, so handlers run on
 * whatever thread the bus delivers on; all shared state is static.
 */
public class CacheEventListener implements IEventListener {
    private final static Logger log = Logger.getLogger(StringTable.get(1698));
    public static final long DEFAULT_ID = 0;
    /**
     * Passed as the limit to Utilities.truncate whenever a survey, report, condition or folder
     * name is put into an entry's details.
     */
    public static final int MAX_NAME_LENGTH = 10;
    // page groups per cache type, each keyed by the id as a string
    private static HashMap caches = new HashMap();
    /**
     * Set only when enterprise features are on; otherwise it stays null and no cluster events are
     * received.
     */
    private static ClusterEventListener clusterListener;
    
    static {
        // The four type keys are registered before any listener is added, so every handler and
        // cluster event finds its type map; an unregistered type gets null from caches.get.
        caches.put(StringTable.get(396051), new HashMap());
        caches.put(StringTable.get(75652), new HashMap());
        caches.put(StringTable.get(396058), new HashMap());
        caches.put(StringTable.get(71418), new HashMap());
        // Registration happens at class load, so the first reference to this class is what starts
        // event handling.
        EventBusManager.instance().addListener(new CacheEventListener());
        // The same listener object is subscribed to cluster event types 16 and 17, which onEvent
        // tells apart by clusterEvent.getType().
        if (SystemGlobals.hasEnterpriseFeatures()) {
            clusterListener = new ClusterEventListener();
            ClusterNotifier.getInstance().addListener(clusterListener, 16);
            ClusterNotifier.getInstance().addListener(clusterListener, 17);
        }
    }

    /**
     * Shortcut for groups that have a single instance, which are stored under id 0.
     */
    public static PageGroup getCache(String type) {
        return getCacheById(type, 0);
    }

    /**
     * Lazily creates and memoizes the group for a type and id. It returns null when the type is
     * not one of the four registered keys, and callers that pass the result on to updateEntry then
     * fail on the null.
     */
    public synchronized static PageGroup getCacheById(String type,long id) {
        HashMap hashMap = (HashMap) caches.get(type);
        if (hashMap == null) return null;
        // Keys are the decimal text of the id, so id 42 is stored under "42" and id 0 under "0";
        // every other lookup in this class must build the key the same way.
        PageGroup pageGroup = (PageGroup) hashMap.get(new StringBuffer().append("").append(id).toString());
        // A miss builds the group and loads its pages from the store while the class lock is held,
        // so concurrent callers for the same key get the same instance.
        if (pageGroup == null) {
            pageGroup = createCache(type,id);
            hashMap.put(new StringBuffer().append("").append(id).toString(), pageGroup);
        }
        return pageGroup;
    }

    /**
     * Drops one page's stored entries and then rebuilds the whole group from the store, so the
     * cached group matches what is persisted. userId is not used.
     */
    public synchronized static void removeEntry(PageGroup pageGroup,String pageName,long userId) {
        String title = pageGroup.getTitle();
        long id = pageGroup.getId();
        try {
            // A store failure is only logged; the rebuild below still runs and will reload
            // whatever rows remain.
            new ContextGuideDao().deleteByItem(title, pageName, id);
        }
        catch (SurveyException e) {
            Utilities.logError(null, e, new StringBuffer().append(StringTable.get(402377)).append(title).append(StringTable.get(400082)).append(pageName).append(StringTable.get(3343)).append(StringTable.get(400096)).append(id).append(StringTable.get(402463)).toString());
        }
        // The rebuilt group replaces the old instance in the map, so callers still holding
        // pageGroup keep a stale object.
        PageGroup reloaded = createCache(title,id);
        putCache(reloaded, title,id);
    }

    /**
     * The in-memory add happens before the save, so if the save fails the entry stays visible in
     * this node's cache even though it was not persisted. pageGroup must be non-null, and the type
     * must be registered for putCache.
     */
    public synchronized static void updateEntry(PageGroup pageGroup,String pageName,long userId,String kind,String message,String details) {
        String title = pageGroup.getTitle();
        long id = pageGroup.getId();
        pageGroup.addEntry(userId, pageName, kind, message, details);
        try {
            // Only the page that just changed is written back, keyed by group title, page name and
            // id.
            Page page = pageGroup.getPage(pageName);
            new ContextGuideDao().save(page, title, pageName, id);
        }
        catch (SurveyException e) {
            Utilities.logError(null, e, new StringBuffer().append(StringTable.get(402480)).append(title).append(StringTable.get(400082)).append(pageName).append(StringTable.get(3343)).append(StringTable.get(400096)).append(id).append(StringTable.get(402463)).toString());
        }
        // Re-puts the same instance; the map content is unchanged, but with enterprise features
        // this announces a revision to the cluster, and that happens even after a failed save.
        putCache(pageGroup, title,id);
    }

    /**
     * Dispatches on the trimmed type to the factory with that type's fixed page layout; any other
     * value gives null.
     */
    private static PageGroup createCache(String type,long id) {
        if (type.trim().equals(StringTable.get(396051))) return createFolderCache(id);
        if (type.trim().equals(StringTable.get(75652))) return createSurveyCache(id);
        if (type.trim().equals(StringTable.get(396058))) return createSystemCache();
        if (type.trim().equals(StringTable.get(71418))) return createUserCache();
        return null;
    }

    /**
     * Removes every stored row for the type and id, then evicts the group. A store failure is
     * logged and the eviction still happens.
     */
    private synchronized static void deleteCache(String type,long id) {
        try {
            new ContextGuideDao().deleteByGuideType(type, id);
        }
        catch (SurveyException e) {
            Utilities.logError(null, e, new StringBuffer().append(StringTable.get(402288)).append(type).append(StringTable.get(73411)).append(id).append(StringTable.get(400112)).toString());
        }
        evictCache(type,id);
    }

    /**
     * Folder groups get three named pages; the folder handlers below write to these same page
     * names, so a page used there must be created here or getPage will not find it.
     */
    private static PageGroup createFolderCache(long folderId) {
        PageGroup pageGroup = new PageGroup(StringTable.get(396051),folderId);
        pageGroup.createPage(StringTable.get(397262));
        pageGroup.createPage(StringTable.get(397124));
        pageGroup.createPage(StringTable.get(396231));
        loadPages(pageGroup);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(402203)).append(folderId).append(StringTable.get(402185)).toString());
        return pageGroup;
    }

    /**
     * Survey groups get seven pages. The question, branch-condition, translation and report
     * handlers each write to one of them.
     */
    private static PageGroup createSurveyCache(long surveyId) {
        PageGroup pageGroup = new PageGroup(StringTable.get(75652),surveyId);
        pageGroup.createPage(StringTable.get(398637));
        pageGroup.createPage(StringTable.get(399701));
        pageGroup.createPage(StringTable.get(402043));
        pageGroup.createPage(StringTable.get(402064));
        pageGroup.createPage(StringTable.get(398982));
        pageGroup.createPage(StringTable.get(402086));
        pageGroup.createPage(StringTable.get(399408));
        loadPages(pageGroup);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(402100)).append(surveyId).append(StringTable.get(402185)).toString());
        return pageGroup;
    }

    /**
     * Uses id 0 regardless of the id passed to getCacheById; the system-info and license handlers
     * read it through getCache.
     */
    private static PageGroup createSystemCache() {
        PageGroup pageGroup = new PageGroup(StringTable.get(396058),0);
        pageGroup.createPage(StringTable.get(397978));
        pageGroup.createPage(StringTable.get(398140));
        loadPages(pageGroup);
        if (log.isDebugEnabled()) log.debug(StringTable.get(401958));
        return pageGroup;
    }

    /**
     * Single page under id 0; the user created and deleted handlers both write to it.
     */
    private static PageGroup createUserCache() {
        PageGroup pageGroup = new PageGroup(StringTable.get(71418),0);
        pageGroup.createPage(StringTable.get(398337));
        loadPages(pageGroup);
        if (log.isDebugEnabled()) log.debug(StringTable.get(401874));
        return pageGroup;
    }

    /**
     * Fills each page created by the factory from the store; a failure on one page does not stop
     * the remaining pages from loading.
     */
    private static void loadPages(PageGroup pageGroup) {
        String title = pageGroup.getTitle();
        long id = pageGroup.getId();
        ArrayList pageNames = pageGroup.listPages();
        for (int i = 0; i < pageNames.size(); i++) {
            String pageName = (String) pageNames.get(i);
            Page page = pageGroup.getPage(pageName);
            try {
                // A null result means nothing is stored for the page, and the page keeps the empty
                // state it was created with.
                EntryList entryList = new ContextGuideDao().find(title, pageName, id);
                if (entryList != null) page.setEntries(entryList);
            }
            catch (SurveyException e) {
                // The page is flagged modified so its state is known to differ from the store, and
                // the error is logged.
                page.setModified(true);
                Utilities.logError(null, e, new StringBuffer().append(StringTable.get(400008)).append(title).append(StringTable.get(400082)).append(pageName).append(StringTable.get(3343)).append(StringTable.get(400096)).append(id).append(StringTable.get(400112)).toString());
            }
        }
    }

    /**
     * The type must be registered: the map is dereferenced without a null check.
     */
    private static void evictCache(String type,long id) {
        ((HashMap) caches.get(type)).remove(new StringBuffer().append("").append(id).toString());
        // notifyRevisionFor is used for removal, while putCache uses notifyRevision; peers react
        // through ClusterEventListener.onEvent.
        if (SystemGlobals.hasEnterpriseFeatures()) ClusterNotifier.getInstance().notifyRevisionFor(type, id);
    }

    /**
     * Overwrites any group already stored under the id's text key and, with enterprise features,
     * tells other nodes.
     */
    private static void putCache(PageGroup pageGroup,String type,long id) {
        ((HashMap) caches.get(type)).put(new StringBuffer().append("").append(id).toString(), pageGroup);
        if (SystemGlobals.hasEnterpriseFeatures()) ClusterNotifier.getInstance().notifyRevision(type, id);
    }

    /**
     * Dispatches on the concrete event class; the first matching instanceof wins, so each event
     * reaches at most one handler, and unlisted events are ignored.
     */
    public void handleEvent(Event event) {
        // Admin events from special user ids are dropped before any handler runs, so they leave no
        // entry anywhere.
        if (event instanceof AdminEvent && UserManager.isSpecialUserId(((AdminEvent) event).getUserId())) return;
        if (event instanceof NewSurveyFolderEvent) {onNewSurveyFolder(event);return;}
        if (event instanceof PreSurveyFolderDeleteEvent) {onPreSurveyFolderDelete(event);return;}
        if (event instanceof NewSurveyEvent) {onNewSurvey(event);return;}
        if (event instanceof PreSurveyDeleteEvent) {onPreSurveyDelete(event);return;}
        if (event instanceof SystemInfoSavedEvent) {onSystemInfoSaved(event);return;}
        if (event instanceof LicensesSavedEvent) {onLicensesSaved(event);return;}
        if (event instanceof NewUserEvent) {onNewUser(event);return;}
        if (event instanceof UserDeletedEvent) {onUserDeleted(event);return;}
        if (event instanceof NewQuestionEvent) {onNewQuestion(event);return;}
        if (event instanceof QuestionDeletedEvent) {onQuestionDeleted(event);return;}
        if (event instanceof NewBranchConditionEvent) {onNewBranchCondition(event);return;}
        if (event instanceof BranchConditionDeletedEvent) {onBranchConditionDeleted(event);return;}
        if (event instanceof NewTranslatedSurveyEvent) {onNewTranslatedSurvey(event);return;}
        if (event instanceof TranslatedSurveyDeletedEvent) {onTranslatedSurveyDeleted(event);return;}
        if (event instanceof NewReportEvent) {onNewReport(event);return;}
        // Last case has no return because nothing follows it.
        if (event instanceof ReportDeletedEvent) onReportDeleted(event);
    }

    /**
     * Records a new branch condition on the survey group's branch-condition page, creating and
     * loading that group first if it is not cached.
     */
    private void onNewBranchCondition(Event event) {
        NewBranchConditionEvent newBranchConditionEvent = (NewBranchConditionEvent) event;
        long userId = newBranchConditionEvent.getUserId();
        long surveyId = newBranchConditionEvent.getSurveyId();
        PageGroup pageGroup = getCacheById(StringTable.get(75652),surveyId);
        String message = StringTable.get(399841);
        int questionNo = newBranchConditionEvent.getQuestionNo();
        int conditionIndex = newBranchConditionEvent.getConditionIndex();
        String conditionName = newBranchConditionEvent.getBranchConditionName();
        // Details combine the truncated condition name, the question number and the condition
        // index, wrapped in table-supplied separators; for question 3, condition 2, both numbers
        // appear as decimal text.
        String details = new StringBuffer().append(StringTable.get(185736)).append(Utilities.truncate(conditionName, MAX_NAME_LENGTH)).append(StringTable.get(399697)).append(questionNo).append(StringTable.get(340595)).append(conditionIndex).append(StringTable.get(186521)).toString();
        updateEntry(pageGroup, StringTable.get(399701),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(399889)).append(details).append(StringTable.get(398749)).append(surveyId).toString());
    }

    /**
     * Same shape as onNewBranchCondition, with a different message and log text, and it writes to
     * the same page.
     */
    private void onBranchConditionDeleted(Event event) {
        BranchConditionDeletedEvent branchConditionDeletedEvent = (BranchConditionDeletedEvent) event;
        long userId = branchConditionDeletedEvent.getUserId();
        long surveyId = branchConditionDeletedEvent.getSurveyId();
        PageGroup pageGroup = getCacheById(StringTable.get(75652),surveyId);
        String message = StringTable.get(399647);
        int questionNo = branchConditionDeletedEvent.getQuestionNo();
        int conditionIndex = branchConditionDeletedEvent.getConditionIndex();
        String conditionName = branchConditionDeletedEvent.getBranchConditionName();
        String details = new StringBuffer().append(StringTable.get(185736)).append(Utilities.truncate(conditionName, MAX_NAME_LENGTH)).append(StringTable.get(399697)).append(questionNo).append(StringTable.get(340595)).append(conditionIndex).append(StringTable.get(186521)).toString();
        updateEntry(pageGroup, StringTable.get(399701),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(399714)).append(details).append(StringTable.get(398749)).append(surveyId).toString());
    }

    /**
     * Records a created report on the survey's report page; details hold the truncated report name
     * followed by the report id.
     */
    private void onNewReport(Event event) {
        NewReportEvent newReportEvent = (NewReportEvent) event;
        long userId = newReportEvent.getUserId();
        long surveyId = newReportEvent.getSurveyId();
        PageGroup pageGroup = getCacheById(StringTable.get(75652),surveyId);
        String message = StringTable.get(399518);
        long reportId = newReportEvent.getReportId();
        String reportName = newReportEvent.getReportName();
        String details = new StringBuffer().append(StringTable.get(185736)).append(Utilities.truncate(reportName, MAX_NAME_LENGTH)).append(StringTable.get(338575)).append(reportId).append(StringTable.get(336143)).toString();
        updateEntry(pageGroup, StringTable.get(399408),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(399557)).append(details).append(StringTable.get(398749)).append(surveyId).toString());
    }

    /**
     * Mirror of onNewReport with a different message; deletions and creations share the report
     * page.
     */
    private void onReportDeleted(Event event) {
        ReportDeletedEvent reportDeletedEvent = (ReportDeletedEvent) event;
        long userId = reportDeletedEvent.getUserId();
        long surveyId = reportDeletedEvent.getSurveyId();
        PageGroup pageGroup = getCacheById(StringTable.get(75652),surveyId);
        String message = StringTable.get(399367);
        long reportId = reportDeletedEvent.getReportId();
        String reportName = reportDeletedEvent.getReportName();
        String details = new StringBuffer().append(StringTable.get(185736)).append(Utilities.truncate(reportName, MAX_NAME_LENGTH)).append(StringTable.get(338575)).append(reportId).append(StringTable.get(336143)).toString();
        updateEntry(pageGroup, StringTable.get(399408),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(399420)).append(details).append(StringTable.get(398749)).append(surveyId).toString());
    }

    /**
     * The entry goes to the parent survey's group, not to a group for the translation; details are
     * just the language code.
     */
    private void onTranslatedSurveyDeleted(Event event) {
        TranslatedSurveyDeletedEvent translatedSurveyDeletedEvent = (TranslatedSurveyDeletedEvent) event;
        long userId = translatedSurveyDeletedEvent.getUserId();
        String languageCode = translatedSurveyDeletedEvent.getLanguageCode();
        long parentSurveyId = translatedSurveyDeletedEvent.getParentSurveyId();
        PageGroup pageGroup = getCacheById(StringTable.get(75652),parentSurveyId);
        String message = StringTable.get(399172);
        // Appending to "" turns a null language code into the text "null" rather than failing.
        String details = new StringBuffer().append("").append(languageCode).toString();
        updateEntry(pageGroup, StringTable.get(398982),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(399223)).append(languageCode).append(StringTable.get(399134)).append(parentSurveyId).toString());
    }

    /**
     * Mirror of onTranslatedSurveyDeleted for a created translation; both write to the same
     * translations page of the parent survey.
     */
    private void onNewTranslatedSurvey(Event event) {
        NewTranslatedSurveyEvent newTranslatedSurveyEvent = (NewTranslatedSurveyEvent) event;
        long userId = newTranslatedSurveyEvent.getUserId();
        String languageCode = newTranslatedSurveyEvent.getLanguageCode();
        long parentSurveyId = newTranslatedSurveyEvent.getParentSurveyId();
        PageGroup pageGroup = getCacheById(StringTable.get(75652),parentSurveyId);
        String message = StringTable.get(398933);
        String details = new StringBuffer().append("").append(languageCode).toString();
        updateEntry(pageGroup, StringTable.get(398982),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(398998)).append(languageCode).append(StringTable.get(399134)).append(parentSurveyId).toString());
    }

    /**
     * Details are only the question number as text, for example "5" for question 5.
     */
    private void onQuestionDeleted(Event event) {
        QuestionDeletedEvent questionDeletedEvent = (QuestionDeletedEvent) event;
        long userId = questionDeletedEvent.getUserId();
        int questionNo = questionDeletedEvent.getQuestionNo();
        long surveyId = questionDeletedEvent.getSurveyId();
        PageGroup pageGroup = getCacheById(StringTable.get(75652),surveyId);
        String message = StringTable.get(398786);
        String details = new StringBuffer().append("").append(questionNo).toString();
        updateEntry(pageGroup, StringTable.get(398637),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(398829)).append(questionNo).append(StringTable.get(398749)).append(surveyId).toString());
    }

    /**
     * Same page and detail format as onQuestionDeleted, with a different message.
     */
    private void onNewQuestion(Event event) {
        NewQuestionEvent newQuestionEvent = (NewQuestionEvent) event;
        long userId = newQuestionEvent.getUserId();
        int questionNo = newQuestionEvent.getQuestionNo();
        long surveyId = newQuestionEvent.getSurveyId();
        PageGroup pageGroup = getCacheById(StringTable.get(75652),surveyId);
        String message = StringTable.get(398596);
        String details = new StringBuffer().append("").append(questionNo).toString();
        updateEntry(pageGroup, StringTable.get(398637),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(398653)).append(questionNo).append(StringTable.get(398749)).append(surveyId).toString());
    }

    /**
     * All user events go to the single user group under id 0; the acting user is userId, while
     * newUserId only appears in the debug log.
     */
    private void onNewUser(Event event) {
        NewUserEvent newUserEvent = (NewUserEvent) event;
        long userId = newUserEvent.getUserId();
        long newUserId = newUserEvent.getNewUserId();
        String newUserLogin = newUserEvent.getNewUserLogin();
        PageGroup pageGroup = getCacheById(StringTable.get(71418),0);
        String message = StringTable.get(398475);
        // The login is appended untruncated between two copies of the same table-supplied
        // separator.
        String details = new StringBuffer().append(StringTable.get(185736)).append(newUserLogin).append(StringTable.get(185736)).toString();
        updateEntry(pageGroup, StringTable.get(398337),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(398512)).append(details).append(StringTable.get(336141)).append(newUserId).append(StringTable.get(398442)).toString());
    }

    /**
     * Mirror of onNewUser; the deleted user's id is used only in the debug log.
     */
    private void onUserDeleted(Event event) {
        UserDeletedEvent userDeletedEvent = (UserDeletedEvent) event;
        long userId = userDeletedEvent.getUserId();
        long deletedUserId = userDeletedEvent.getDeletedUserId();
        String deletedUserLogin = userDeletedEvent.getDeletedUserLogin();
        PageGroup pageGroup = getCacheById(StringTable.get(71418),0);
        String message = StringTable.get(398300);
        String details = new StringBuffer().append(StringTable.get(185736)).append(deletedUserLogin).append(StringTable.get(185736)).toString();
        updateEntry(pageGroup, StringTable.get(398337),userId,StringTable.get(396244), message, details);
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(398350)).append(details).append(StringTable.get(336141)).append(deletedUserId).append(StringTable.get(398442)).toString());
    }

    /**
     * Records a license save with null message and details on the system group's license page.
     */
    private void onLicensesSaved(Event event) {
        LicensesSavedEvent licensesSavedEvent = (LicensesSavedEvent) event;
        long userId = licensesSavedEvent.getUserId();
        PageGroup pageGroup = getCache(StringTable.get(396058));
        // Null message and details are passed straight through to addEntry and the store.
        updateEntry(pageGroup, StringTable.get(398140),userId,StringTable.get(396244), null, null);
        if (log.isDebugEnabled()) log.debug(StringTable.get(398161));
    }

    /**
     * Same as onLicensesSaved but on the system group's other page.
     */
    private void onSystemInfoSaved(Event event) {
        SystemInfoSavedEvent systemInfoSavedEvent = (SystemInfoSavedEvent) event;
        long userId = systemInfoSavedEvent.getUserId();
        PageGroup pageGroup = getCache(StringTable.get(396058));
        updateEntry(pageGroup, StringTable.get(397978),userId,StringTable.get(396244), null, null);
        if (log.isDebugEnabled()) log.debug(StringTable.get(397997));
    }

    /**
     * Removes the survey's stored and cached entries first, then records the deletion in the
     * containing folder's group.
     */
    private void onPreSurveyDelete(Event event) {
        PreSurveyDeleteEvent preSurveyDeleteEvent = (PreSurveyDeleteEvent) event;
        long userId = preSurveyDeleteEvent.getUserId();
        long surveyId = preSurveyDeleteEvent.getSurveyId();
        // deleteCache evicts the group through evictCache, which also notifies the cluster when
        // enterprise features are on.
        deleteCache(StringTable.get(75652),surveyId);
        HashMap hashMap = (HashMap) caches.get(StringTable.get(75652));
        hashMap.remove((PageGroup) hashMap.get(new StringBuffer().append("").append(surveyId).toString()));
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(397469)).append(surveyId).append(StringTable.get(4912)).toString());
        try {
            // The survey is read by id as the system user, so this relies on it still being
            // readable when the event is delivered; a PersistenceException skips the folder entry
            // and is only debug-logged.
            SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),surveyId);
            // The folder id comes from getSurveyGroupId() on the survey. It picks the folder group
            // that receives the deletion entry.
            long folderId = survey.getSurveyGroupId();
            // The folder group is fetched or built on demand, so a folder never cached before is
            // loaded from the store here.
            PageGroup pageGroup = getCacheById(StringTable.get(396051),folderId);
            String surveyName = preSurveyDeleteEvent.getSurveyName();
            String details = new StringBuffer().append(StringTable.get(185736)).append(Utilities.truncate(surveyName, MAX_NAME_LENGTH)).append(StringTable.get(338575)).append(surveyId).append(StringTable.get(336143)).toString();
            // isPoll() selects which folder page records the deletion.
            if (survey.isPoll()) {
                String message = StringTable.get(397586);
                updateEntry(pageGroup, StringTable.get(397124),userId,StringTable.get(396244), message, details);
                if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(397625)).append(surveyId).append(StringTable.get(396362)).append(folderId).toString());
            }
            else {
                String message = StringTable.get(397723);
                updateEntry(pageGroup, StringTable.get(397262),userId,StringTable.get(396244), message, details);
                if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(397764)).append(surveyId).append(StringTable.get(396362)).append(folderId).toString());
            }
        }
        catch (PersistenceException e) {
            if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(397864)).append(surveyId).append(StringTable.get(396523)).append(Utilities.getStackTraceAsString(e)).toString());
        }
    }

    /**
     * Builds and caches the new survey's group first, then records the creation in the containing
     * folder's group.
     */
    private void onNewSurvey(Event event) {
        NewSurveyEvent newSurveyEvent = (NewSurveyEvent) event;
        long userId = newSurveyEvent.getUserId();
        long surveyId = newSurveyEvent.getSurveyId();
        // The group is built and its pages loaded outside the lock; only the map put below is
        // synchronized.
        PageGroup pageGroup = createSurveyCache(surveyId);
        // The put goes straight into the map instead of through putCache, so no cluster
        // notification is sent for the new group.
        synchronized (CacheEventListener.class) {
            ((HashMap) caches.get(StringTable.get(75652))).put(new StringBuffer().append("").append(surveyId).toString(),pageGroup);
        }
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(396978)).append(surveyId).append(StringTable.get(5262)).toString());
        try {
            // This lookup happens after the survey group is already cached. A PersistenceException here
            // only skips the folder entry.
            long folderId = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),surveyId).getSurveyGroupId();
            PageGroup folderGroup = getCacheById(StringTable.get(396051),folderId);
            String surveyName = newSurveyEvent.getSurveyName();
            String details = new StringBuffer().append(StringTable.get(185736)).append(Utilities.truncate(surveyName, MAX_NAME_LENGTH)).append(StringTable.get(338575)).append(surveyId).append(StringTable.get(336143)).toString();
            // Creation type 7 records the entry on the folder page that onPreSurveyDelete uses
            // when isPoll() is true; every other creation type uses the other survey page.
            if (newSurveyEvent.getCreationType() == 7) {
                String message = StringTable.get(397087);
                updateEntry(folderGroup, StringTable.get(397124),userId,StringTable.get(396244), message, details);
                if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(397135)).append(surveyId).append(StringTable.get(396362)).append(folderId).toString());
            }
            else {
                String message = StringTable.get(397223);
                updateEntry(folderGroup, StringTable.get(397262),userId,StringTable.get(396244), message, details);
                if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(397275)).append(surveyId).append(StringTable.get(396362)).append(folderId).toString());
            }
        }
        catch (PersistenceException e) {
            if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(397365)).append(surveyId).append(StringTable.get(396523)).append(Utilities.getStackTraceAsString(e)).toString());
        }
    }

    /**
     * Removes the folder's stored and cached entries, then records the deletion on the parent
     * folder's page for child folders.
     */
    private void onPreSurveyFolderDelete(Event event) {
        PreSurveyFolderDeleteEvent preSurveyFolderDeleteEvent = (PreSurveyFolderDeleteEvent) event;
        long userId = preSurveyFolderDeleteEvent.getUserId();
        long folderId = preSurveyFolderDeleteEvent.getFolderId();
        // Runs before the parent lookup, so the folder's own group is gone even when the parent
        // entry cannot be written.
        deleteCache(StringTable.get(396051),folderId);
        HashMap hashMap = (HashMap) caches.get(StringTable.get(396051));
        hashMap.remove((PageGroup) hashMap.get(new StringBuffer().append("").append(folderId).toString()));
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(396547)).append(folderId).append(StringTable.get(4912)).toString());
        try {
            // The id returned by getSurveyFolder(...).getParentFolderId() chooses the folder group that gets the
            // entry. A PersistenceException skips the entry and is only debug-logged.
            long parentId = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(),folderId).getParentFolderId();
            // A parent id that was never cached causes its group to be built and loaded here.
            PageGroup pageGroup = getCacheById(StringTable.get(396051),parentId);
            String message = StringTable.get(396677);
            String folderTitle = preSurveyFolderDeleteEvent.getFolderTitle();
            String details = new StringBuffer().append(StringTable.get(185736)).append(Utilities.truncate(folderTitle, MAX_NAME_LENGTH)).append(StringTable.get(338575)).append(folderId).append(StringTable.get(336143)).toString();
            updateEntry(pageGroup, StringTable.get(396231),userId,StringTable.get(396244), message, details);
            if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(396724)).append(folderId).append(StringTable.get(396362)).append(parentId).toString());
        }
        catch (PersistenceException e) {
            if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(396844)).append(folderId).append(StringTable.get(396523)).append(Utilities.getStackTraceAsString(e)).toString());
        }
    }

    /**
     * Builds and caches the new folder's group, then records the creation on the parent folder's
     * child-folder page.
     */
    private void onNewSurveyFolder(Event event) {
        NewSurveyFolderEvent newSurveyFolderEvent = (NewSurveyFolderEvent) event;
        long userId = newSurveyFolderEvent.getUserId();
        long folderId = newSurveyFolderEvent.getFolderId();
        // The group is loaded from the store outside the lock, and the put below bypasses
        // putCache, so no cluster notification is sent for it.
        PageGroup pageGroup = createFolderCache(folderId);
        synchronized (CacheEventListener.class) {
            ((HashMap) caches.get(StringTable.get(396051))).put(new StringBuffer().append("").append(folderId).toString(),pageGroup);
        }
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(396064)).append(folderId).append(StringTable.get(5262)).toString());
        try {
            // A PersistenceException from this lookup leaves the new group cached but skips the
            // parent entry, which is only debug-logged.
            long parentId = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(),folderId).getParentFolderId();
            PageGroup parentGroup = getCacheById(StringTable.get(396051),parentId);
            String message = StringTable.get(396186);
            String folderTitle = newSurveyFolderEvent.getFolderTitle();
            String details = new StringBuffer().append(StringTable.get(185736)).append(Utilities.truncate(folderTitle, MAX_NAME_LENGTH)).append(StringTable.get(338575)).append(folderId).append(StringTable.get(336143)).toString();
            // Uses the same page that onPreSurveyFolderDelete writes to, so creations and
            // deletions of child folders share one page.
            updateEntry(parentGroup, StringTable.get(396231),userId,StringTable.get(396244), message, details);
            if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(396252)).append(folderId).append(StringTable.get(396362)).append(parentId).toString());
        }
        catch (PersistenceException e) {
            if (log.isDebugEnabled()) log.debug(new StringBuffer().append(StringTable.get(396399)).append(folderId).append(StringTable.get(396523)).append(Utilities.getStackTraceAsString(e)).toString());
        }
    }

    // keeps the local caches in step with changes announced by other cluster nodes
    static class ClusterEventListener implements ClusterListener {
        /**
         * Holds the value given through setVersion and returned by getVersion; nothing else in
         * this class reads it.
         */
        long nodeId;

        public void setVersion(long version) {
            nodeId = version;
        }

        public long getVersion() {
            return nodeId;
        }

        /**
         * Reads the type and id from the event data and applies the change locally without
         * re-announcing it. Any failure is caught and logged with the event type, including an
         * unregistered type or an id that is not a Long.
         */
        public void onEvent(ClusterEvent clusterEvent) {
            try {
                String type = (String) clusterEvent.getData(StringTable.get(73429));
                long id = ((Long) clusterEvent.getData(StringTable.get(73439))).longValue();
                // Null for an unregistered type; both cases below then fail and end in the catch.
                HashMap hashMap = (HashMap) caches.get(type);
                switch (clusterEvent.getType()) {
                // Type 17 only drops the local group, so the next getCacheById rebuilds it from
                // the store.
                case 17: {
                    synchronized (CacheEventListener.class) {
                        hashMap.remove(new StringBuffer().append("").append(id).toString());
                    }
                    break;
                }
                // Type 16 gets the local group, or builds it if absent, then reloads every page
                // from the store so entries saved by the other node become visible.
                case 16: {
                    synchronized (CacheEventListener.class) {
                        // getCacheById is synchronized on the same class monitor, so calling it
                        // inside this block re-enters the lock instead of blocking.
                        PageGroup pageGroup = getCacheById(type,id);
                        // Needed when the group was already cached: getCacheById then returns it
                        // without touching the store.
                        loadPages(pageGroup);
                        hashMap.put(new StringBuffer().append("").append(id).toString(), pageGroup);
                    }
                    break;
                }
                }
            }
            catch (Exception e) {
                // Errors are logged rather than rethrown, so one bad event does not break delivery
                // of later cluster events to this listener.
                Utilities.logError(null, e, new StringBuffer().append(StringTable.get(402567)).append(clusterEvent.getType()).toString());
            }
        }
    }

}
