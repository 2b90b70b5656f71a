/*
 * Keeps one sign-up panel per owner user, made of sections of choices, stored through PanelStore
 * and cached in CacheRegistry, and turns it into a survey built via SurveyManager2. The single
 * instance is made on first use; its constructor loads the panel-to-owner map that every ownership
 * lookup reads, and registers with the event bus and, when enterprise features are on, with the
 * cluster notifier. Edit methods write each change to the store first, then mirror it on the
 * in-memory panel, and end with saveSurvey, which stamps the deadline, updates the store and
 * replaces the cache entry. createSurvey drops any survey already linked to the panel, builds a
 * new one question by question from the non-empty sections, links it and fires events. Deletion
 * results come back through handleEvent and depth refreshes from other nodes through onEvent.
 */
package app.notify;

import app.exception.SurveyException;
import app.strings.StringTable;
import app.survey.store.PanelStore;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.ClusterEvent;
import com.bridalix.survey.business.ClusterListener;
import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.NewSignupSurveyEvent;
import com.bridalix.survey.event.events.PostDeletePanelistsEvent;
import com.bridalix.survey.event.events.PreDeleteSignupSurveyEvent;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * Manages the portal sign-up survey of each panel: the stored panel definition with its sections
 * and questions, and the survey that is generated from it.
 */
public class SignupSurveyManager implements IEventListener, ClusterListener
{

    private static final String profileSavedAction = "viewProfileSaved";

    private static final Logger logger = Logger.getLogger(StringTable.get(212525));

    private static final int listenerPriority = 10;

    private static final String cssPath = "panelPortal/include/signupSurvey.css";

    private static final String signUpSurveyOpenTag = "<div id=\"signUpSurvey\">";

    private static final String signUpSurveyCloseTag = "</div>";

    private static final String questionTextClass = "portalQuestionText";

    /**
     * Field width given to the single-cell grid questions and to the numeric questions built from
     * choices.
     */
    private static final int defaultFieldSize = 30;

    /**
     * Set only by the constructor, which refuses to run a second time, so once set it never
     * changes.
     */
    private static SignupSurveyManager instance;

    // Maps panel IDs to their owner IDs
    private static LongKeyMap panelOwners;

    private long version;

    /**
     * Returns the stored instance or constructs one; construction stores itself in instance, so
     * later calls get that same object.
     */
    public static SignupSurveyManager getInstance()
    {
        if (instance != null)
        {
            return instance;
        }
        else
        {
            return new SignupSurveyManager();
        }
    }

    /**
     * Throws if an instance already exists. The owner map is loaded before instance is assigned,
     * so a failed load leaves instance unset and the next getInstance call tries again.
     */
    private SignupSurveyManager()
    {
        if (instance != null)
        {
            throw new IllegalStateException(StringTable.get(247560));
        }
        try
        {
            panelOwners = loadPanelOwners();
        }
        catch (SurveyException oi)
        {
            // getInstance declares no checked exceptions, so the store failure is turned into an
            // unchecked exception that carries the stack trace as text.
            throw new IllegalStateException(StringTable.get(258925) +
                                            Utilities.getStackTraceAsString(oi));
        }
        instance = this;

        // Register for events
        EventBusManager.instance().addListener(this, 6, 0);
        // Cluster events are listened to only with enterprise features; endSurvey and resetSurvey
        // send their cluster notices under the same check.
        if (SystemGlobals.hasEnterpriseFeatures())
        {
            ClusterNotifier.getInstance().addListener(this, 20);
        }
    } // constructor

    /**
     * Returns true if a panel exists for the given user
     */
    public boolean hasSurvey(long userId) throws SurveyException
    {
        // IDs of zero or below are rejected before the cache or store is touched.
        if (userId <= 0)
        {
            throw new IllegalArgumentException(StringTable.get(258835) + userId);
        }

        try
        {
            // A cached panel always exists
            Panel panel = CacheRegistry.getLoggerEntry(userId);
            if (panel != null)
            {
                return true;
            }

            // Reached only on a cache miss; it asks whether any panel row exists and does not load
            // or create one.
            return new PanelStore().hasPanelsForUser(userId);
        }
        catch (SurveyException oi)
        {
            // Adds this method's context to the store error and rethrows it unchanged; the other
            // methods follow the same pattern.
            oi.appendDetail(StringTable.get(258889));
            throw oi;
        }
    } // hasSurvey

    /**
     * Gets the panel registered under the given ID, loaded for its owner
     *
     * @return the panel of the owner
     */
    public Panel getSurvey(long userId)
            throws SurveyException, BusinessException
    {
        // The argument is used as a key of the owner map, not as a user ID; an unknown key gives
        // -1 and throws an IllegalArgumentException.
        long ownerId = lookupUserId(userId);
        if (ownerId <= -1)
        {
            throw new IllegalArgumentException(StringTable.get(258721));
        }

        User2 guest;

        try
        {
            // The owner is fetched through the system user account, not the caller.
            guest = UserManager.getUserById(SystemGlobals.getSystemUser(), ownerId);
        }
        catch (com.bridalix.survey.persistence.PersistenceException oi)
        {
            // Persistence and business failures are both traced with the same context text and
            // rethrown.
            oi.addMethodCallTrace(StringTable.get(258804));
            throw oi;
        }
        catch (BusinessException jz)
        {
            jz.addMethodCallTrace(StringTable.get(258804));
            throw jz;
        }
        // loadOrCreate may build and save a default panel if the owner has none or has an expired
        // one.
        return loadOrCreate(guest);
    } // getSurvey

    /**
     * Returns the cached panel of the user or loads it from the store. A new default panel is
     * created and saved when none is stored or the stored one has version 1.
     *
     * @param user <code>User</code> that the survey belongs to.
     */
    public Panel loadOrCreate(User2 user) throws SurveyException
    {
        // Both the cache entry and the owner map entry are tied to this user ID.
        long ownerId = user.getUserId();

        // It can exist in cache
        Panel panel = CacheRegistry.getLoggerEntry(ownerId);
        // A cache hit returns at once and leaves the owner map as it is.
        if (panel != null)
        {
            return panel;
        }

        boolean panelExists = false;
        boolean replaceable = false;

        // See if panel(s) exists
        PanelStore store = new PanelStore();
        try
        {
            panelExists = store.hasPanelsForUser(ownerId);

            // Load the stored panel
            if (panelExists)
            {
                panel = new Panel(ownerId);
                store.loadPanel(panel);

                // Version 1 is the expired mark that completeSignup sets; such a panel is treated
                // like a missing one and replaced by a new default panel.
                replaceable = (panel.getVersion() == 1);
            }

            // Create new survey
            if (!panelExists || replaceable)
            {
                // The replacement default panel is saved to the store before it is cached.
                panel = createDefaultSurvey(user);
                store.savePanel(panel);
            }

            // Caches the panel under the owner's ID and records its getUpdatedAt value as the
            // owner map key, so lookupUserId and the ownership checks can find the owner.
            CacheRegistry.putLoggerEntry(panel, ownerId);
            registerOwner(user, panel.getUpdatedAt());

            return panel;
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258697));
            throw oi;
        }
    } // loadOrCreate

    /**
     * Expires the user's panel, drops it from the cache and owner map, then deletes it: through a
     * background thread when its depth is above zero, otherwise directly.
     */
    public void completeSignup(User2 panelist) throws SurveyException
    {
        // Retrieve the sign-up survey for the panelist
        Panel signupPanel = loadOrCreate(panelist);
        // The key is read before the owner map entry is removed, because the deletion below still
        // needs it.
        long panelId = signupPanel.getUpdatedAt();
        long userId = panelist.getUserId();

        // Expire the sign-up survey
        try
        {
            // Version 1 is what loadOrCreate and isPending read as expired, so a later
            // loadOrCreate makes a fresh default panel.
            signupPanel.setVersion(1);
            saveSurvey(panelist, signupPanel);

            // If there are remaining entries, delete asynchronously;
            // otherwise delete the panel right away
            boolean hasChildren = signupPanel.getDepth() > 0;

            // Make sure we dont use them anymore
            CacheRegistry.removeLoggerEntry(userId);
            // Removing the owner entry makes lookupUserId return -1 for this key, so ownership
            // checks on the old panel fail from now on.
            unregisterPanel(signupPanel.getUpdatedAt());

            if (hasChildren)
            {
                // Deletion type 1 makes handlePanelDeletion delete the panel once the panelists
                // are removed.
                new DeletePanelistsThread(panelId, 1).start();
            }
            else
            {
                deletePanel(panelId);
            }
        }
        catch (errors.SurveyException oi)
        {
            oi.appendDetail(StringTable.get(257636));
            throw oi;
        }
        catch (SurveyException i_)
        {
            // Any other survey failure is rewrapped with code 2 and its stack trace as text.
            throw new errors.SurveyException(2, StringTable.get(257636) +
                                         Utilities.getStackTraceAsString(i_));
        }
    } // completeSignup

    /**
     * Starts an asynchronous deletion for the given panel after checking that it belongs to the
     * user.
     */
    public void startAsync(User2 user, long survey)
            throws BusinessException, SurveyException
    {
        // Only the key of the user's own panel is accepted; a mismatch throws BusinessException
        // before any thread starts.
        Panel panel = loadOrCreate(user);
        long panelId = panel.getUpdatedAt();

        if (panelId != survey)
        {
            throw new BusinessException(StringTable.get(76390) +
                                        user + StringTable.get(258563) +
                                        survey);
        }

        // Deletion type 0 makes handlePanelDeletion reset the panel's depth to 0 instead of
        // deleting it.
        new DeletePanelistsThread(survey, 0).start();
    }

    /**
     * Saves changes done in the given survey.
     */
    public void saveSurvey(User2 user, Panel panel) throws SurveyException
    {
        // Both the key and the ID must be positive, so a panel that was never stored is refused
        // before the store is touched.
        if (panel.getUpdatedAt() <= 0 || panel.getId() <= 0)
        {
            SurveyException se = new SurveyException(StringTable.get(258522));
            se.appendDetail(StringTable.get(258495));
            throw se;
        }

        PanelStore store = new PanelStore();
        try
        {
            // Every save stamps the deadline field with the current time before the row is
            // written.
            panel.setDeadline(SystemClock.getCurrentTime());
            store.updatePanel(panel);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258495));
            throw oi;
        }

        // Refresh the cache
        CacheRegistry.replaceLoggerEntry(panel);
    }

    /**
     * Stores a new section at the end of the panel, then detaches its choices and adds them back
     * one at a time through addQuestion, so each choice gets its own stored row and position.
     */
    public void addPages(User2 operator, Panel panel, Section section) throws SurveyException
    {
        // A null operator, or one whose ID differs from the owner recorded for the panel key, is
        // refused before anything is written.
        if (operator == null || operator.getUserId() != lookupUserId(panel.getUpdatedAt()))
        {
            throw new BusinessException(StringTable.get(258390) +
                                        operator +
                                        StringTable.get(258447) +
                                        panel);
        }

        PanelStore store = new PanelStore();
        try
        {
            // Save to DB
            store.insertCategory(panel.getUpdatedAt(), section, panel.sectionCount());

            // Save to memory
            panel.addSection(section);
            int count = section.getChoiceCount();
            Choice[] choices = new Choice[count];
            // Walking from the end keeps lower indices valid while removing; with 3 choices it
            // takes 2, 1, 0 and leaves the section empty, so addQuestion numbers them 0, 1, 2
            // again.
            for (int i = count - 1; i >= 0; i--)
            {
                choices[i] = section.getChoice(i);
                section.removeChoice(i);
            }
            // The forward pass re-adds the choices in their original order; each addQuestion call
            // saves the panel once.
            for (int i = 0; i < count; i++)
            {
                addQuestion(operator, panel, section, choices[i]);
            }

            // A last save after all choices are attached, which also covers a section that had no
            // choices.
            saveSurvey(operator, panel);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258495));
            throw oi;
        }
    } // addPages

    /**
     * Requires the same ownership check as addPages; the store move is done first and the
     * in-memory list is changed only if it succeeds.
     */
    public void movePage(User2 user, Panel panel, int oldPosition, int newPosition)
            throws SurveyException
    {
        if (user == null || user.getUserId() != lookupUserId(panel.getUpdatedAt()))
        {
            throw new BusinessException(StringTable.get(258390) +
                                        user +
                                        StringTable.get(258447) +
                                        panel);
        }

        try
        {
            PanelStore store = new PanelStore();

            // Save category in db
            store.moveCategory(panel, oldPosition, newPosition);

            // Save category in memory
            Section section = panel.getSection(oldPosition);
            // Mirrors the stored move by removing the section at oldPosition and inserting it
            // again at newPosition.
            panel.removeSection(oldPosition);
            panel.insertSection(newPosition, section);

            // The cache entry is evicted by panel ID; saveSurvey then puts the changed panel back
            // through replaceLoggerEntry.
            CacheRegistry.evictLoggerEntry(panel.getId());
            // Edits leave the panel disabled; createSurvey enables it again once a new survey has
            // been built from the panel.
            panel.setEnabled(false);

            saveSurvey(user, panel);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258458));
            throw oi;
        }
    } // movePage

    /**
     * sectionId is the section's index in the panel; only a section without choices can be
     * removed, otherwise an IllegalArgumentException names its title and ID.
     */
    public void removePage(User2 operator, Panel panel, int sectionId) throws SurveyException
    {
        Section section = panel.getSection(sectionId);

        if (section.getChoiceCount() > 0)
        {
            throw new IllegalArgumentException(StringTable.get(258342) + section.getTitle() +
                                               StringTable.get(213815) + section.getId() +
                                               StringTable.get(258369));
        }

        PanelStore store = new PanelStore();
        try
        {
            // Passes the panel key, the section's stored ID and its index, so the store can both
            // find the row and renumber the rest.
            store.removeCategory(panel.getUpdatedAt(),
                                 section.getId(),
                                 sectionId);

            panel.removeSection(sectionId);
            saveSurvey(operator, panel);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258312));
            throw oi;
        }
    } // removePage

    /**
     * Rewrites the section at the given index to the store as it is in memory, disables the panel
     * and saves it.
     */
    public void clearPage(User2 operator, Panel panel, int pageId) throws SurveyException
    {
        Section section = panel.getSection(pageId);
        panel.setEnabled(false);

        PanelStore store = new PanelStore();
        try
        {
            store.updateCategory(section, pageId);

            saveSurvey(operator, panel);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258312));
            throw oi;
        }
    } // clearPage

    /**
     * The stored position is the current choice count, so the choice is appended; a section with 2
     * choices stores the new one at position 2.
     */
    public void addQuestion(User2 user, Panel panel, Section section, Choice question)
            throws SurveyException
    {
        PanelStore store = new PanelStore();
        try
        {
            // Save to DB
            store.insertAttribute(question, section.getId(), section.getChoiceCount());

            // Save to memory
            section.addChoice(question);
            // Disabled so the linked survey is rebuilt by createSurvey before the panel counts as
            // enabled again.
            panel.setEnabled(false);

            saveSurvey(user, panel);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258312));
            throw oi;
        }
    } // addQuestion

    public void insertQuestion(User2 operator,
                               Panel panel,
                               Section section,
                               Choice question,
                               int index)
            throws SurveyException
    {
        try
        {
            // index may equal the count, which appends, but not exceed it; with 3 choices, 0 to 3
            // are valid and 4 is refused.
            if (0 > index || index > section.getChoiceCount())
            {
                throw new IllegalArgumentException(StringTable.get(258231) + index +
                                                   StringTable.get(258293) +
                                                   section.getChoiceCount());
            }
            PanelStore store = new PanelStore();

            // Save to DB
            store.insertAttribute(question, section.getId(), index);

            // Save to memory
            section.insertChoice(index, question);
            panel.setEnabled(false);

            saveSurvey(operator, panel);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258312));
            throw oi;
        }
    } // insertQuestion

    public void moveQuestion(User2 user,
                             Section section,
                             int index,
                             int newIndex)
            throws SurveyException
    {
        if (0L <= section.getId())
        {
            new SurveyException(StringTable.get(258159)).appendDetail(StringTable.get(258197));
        }
        // The panel is the caller's own, loaded or created, because no panel is passed in; it is
        // the one disabled and saved.
        Panel panel = loadOrCreate(user);

        PanelStore store = new PanelStore();
        try
        {
            // Save to DB
            store.moveAttribute(section, index, newIndex);

            // Save to memory
            Choice question = section.getChoice(index);
            // Mirrors the stored move by taking the choice out at index and placing it at
            // newIndex.
            section.removeChoice(index);
            section.placeChoice(newIndex, question);
            panel.setEnabled(false);

            saveSurvey(user, panel);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258197));
            throw oi;
        }
    } // moveQuestion

    public void removeQuestion(User2 user, Panel panel, Section section, int questionId)
            throws SurveyException
    {
        // questionId is the choice's index in the section; the stored choice ID is read from the
        // choice itself.
        Choice question = section.getChoice(questionId);

        PanelStore store = new PanelStore();
        try
        {
            // Save to DB
            store.removeAttribute(section.getId(), question.getChoiceId(), questionId);

            // Save to memory
            section.removeChoice(questionId);
            panel.setEnabled(false);

            saveSurvey(user, panel);

            // After the panel is saved, QuestionManager refreshes its questions for the user.
            QuestionManager.getInstance().refreshQuestions(user);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(258123));
            throw oi;
        }
    } // removeQuestion

    public String describe(Panel panel)
    {
        return null;
    }

    /**
     * Replaces whatever survey is linked to the user's panel with a new one built from the panel,
     * then enables the panel and links the new survey ID.
     */
    public void createSurvey(User2 user, String name) throws SurveyException
    {
        try
        {
            Panel panel = loadOrCreate(user);
            // getParentId holds the linked survey's ID; zero or less means no survey is linked
            // yet.
            long previousSurveyId = panel.getParentId();
            long previousPanelId = panel.getUpdatedAt();

            // If an old survey was connected to this then it must be removed
            if (previousSurveyId > 0)
            {
                // Notify listeners before the old survey is deleted
                firePreDeleteEvent(previousSurveyId, user.getUserId(), previousPanelId);

                PanelStore store = new PanelStore();
                try
                {
                    // Unverified panelists of the old survey go first; a failure here aborts the
                    // whole call before the old survey is touched.
                    store.deleteUnverifiedPanelists(previousSurveyId);
                }
                catch (SurveyException oi)
                {
                    oi.appendDetail(StringTable.get(257869));
                    throw oi;
                }

                // Remove the old survey
                panel.setParentId(0L);
                try
                {
                    // Failures deleting the old survey are only logged, so a new survey is still
                    // created; the link was already cleared on the panel object.
                    SurveyManager2.deleteSurvey(user,
                                                   previousSurveyId);
                    logger.info(StringTable.get(257903) + previousPanelId +
                                StringTable.get(257932) + previousSurveyId);
                }
                catch (Throwable t)
                {
                    logger.warn(StringTable.get(257962) + previousSurveyId +
                                StringTable.get(258041) + previousPanelId +
                                StringTable.get(811) +
                                Utilities.getStackTraceAsString(t));
                }
            }

            // Now create the new survey
            SurveyProxy survey = SurveyManager2.createSurvey(user,
                                                       getSystemFolder().getFolderId(),
                                                       StringTable.get(258053),
                                                       0);
            long surveyId = survey.getSurveyId();
            // Sets the string-table named attribute to the text "true" on the new survey.
            survey.setAttribute(StringTable.get(91910), Boolean.toString(true));

            // Adds one question per choice in the user's language, groups them into sections and
            // applies the fixed survey settings.
            buildPages(panel,
                       survey,
                       name,
                       user.getPreferences().getLanguage());

            SurveyManager2.updateSurvey(user, survey);
            // The survey lock is released only after the update has been written.
            survey.releaseLock();

            // Connect the new survey to the panel
            panel.setParentId(surveyId);
            // Make sure that it is enabled
            panel.setEnabled(true);

            // Saving stores the new link and the enabled state together, and refreshes the cache.
            saveSurvey(user, panel);

            // The event carries the panel key, not the owner's user ID.
            fireNewSignupEvent(surveyId, previousPanelId);

            logger.info(StringTable.get(258064) + previousPanelId + StringTable.get(258093) +
                        survey.getSurveyId());
        }
        catch (SurveyException i_)
        {
            i_.appendDetail(StringTable.get(257869));
            throw i_;
        }
    } // createSurvey

    /**
     * Ends the given sign-up survey.
     */
    public void endSurvey(long userId) throws SurveyException
    {
        try
        {
            // The ID goes through getSurvey, so it must be a key in the owner map.
            Panel panel = getSurvey(userId);

            // Only the in-memory depth is raised; no saveSurvey call follows.
            panel.incrementDepth();

            if (SystemGlobals.hasEnterpriseFeatures())
            {
                // In enterprise mode the change is announced to the cluster with the same ID.
                ClusterNotifier.getInstance().notifyExpire(userId);
            }
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(257832));
            throw oi;
        }
        catch (BusinessException jz)
        {
            jz.addMethodCallTrace(StringTable.get(257832));
            throw jz;
        }
    } // endSurvey

    /**
     * Resets the given sign-up survey.
     */
    public void resetSurvey(long userId) throws SurveyException
    {
        try
        {
            Panel panel = getSurvey(userId);
            // Lowers the in-memory depth by one; like endSurvey, nothing is saved here.
            panel.decrementDepth();

            if (SystemGlobals.hasEnterpriseFeatures())
            {
                ClusterNotifier.getInstance().notifyExpire(userId);
            }
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(257795));
            throw oi;
        }
        catch (BusinessException jz)
        {
            jz.addMethodCallTrace(StringTable.get(257795));
            throw jz;
        }
    } // resetSurvey

    public void ensureValidDate(SurveyProxy survey)
            throws SurveyException, BusinessException
    {
        long now = SystemClock.getCurrentTime();
        long deadline = survey.getStopDate();
        // A stop date at or before now is moved; 2211840000000 ms divided by 86400000 ms per day
        // gives the 25600 days, about 70 years.
        if (deadline <= now)
        {
            // Move a date that has passed 25600 days ahead
            survey.setStopDate(now + 2211840000000L);
        }
    }

    public long lookupUserId(long panelId)
    {
        // Returns -1 for any key with no owner entry, which the ownership checks and getSurvey
        // treat as unknown.
        Long ownerId = (Long) panelOwners.get(panelId);
        if (ownerId == null)
        {
            return -1;
        }
        return ownerId.longValue();
    }

    public boolean isPending(long userId)
            throws SurveyException, BusinessException
    {
        // Not pending when no owner is recorded for the ID; otherwise pending unless the panel is
        // expired with version 1.
        if ((Long) panelOwners.get(userId) == null)
        {
            return false;
        }
        else
        {
            // getSurvey may replace an expired stored panel with a new default one, which then
            // reads as pending.
            if (SignupSurveyManager.getInstance().getSurvey(userId).getVersion() == 1)
            {
                return false;
            }
            return true;
        }

    }

    public void handleEvent(Event event)
    {
        // Only post-delete panelist events are acted on; all other events are ignored.
        if (event instanceof PostDeletePanelistsEvent)
        {
            handlePanelDeletion(event);
        }
    }

    private void handlePanelDeletion(Event event)
    {
        PostDeletePanelistsEvent pde = (PostDeletePanelistsEvent) event;
        long panelId = pde.getPanelId();
        int type = pde.getDeletionType();

        try
        {
            // Type 0 comes from startAsync and resets depth; type 1 comes from completeSignup and
            // deletes the panel; other types do nothing.
            switch (type)
            {
            case 0:
                // The panel ID is used as the owner map key, so this finds the panel only while an
                // owner is still recorded.
                getSurvey(panelId).setDepth(0);
                break;

            case 1:
                deletePanel(panelId);
                break;
            }

        }
        catch (Exception e)
        {
            // Failures are logged with the panel ID and stack trace and not passed back to the
            // event sender.
            logger.warn(StringTable.get(257695) + panelId + StringTable.get(811) +
                        Utilities.getStackTraceAsString(e));
        }
    } // handlePanelDeletion

    /**
     * Loads information about all known panels from the database. The information matches the panel
     * IDs with owner IDs.
     */
    private LongKeyMap loadPanelOwners() throws SurveyException
    {
        // Called once from the constructor; the result replaces the static map.
        PanelStore store = new PanelStore();
        try
        {
            return store.loadPanelOwners();
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(257663));
            throw oi;
        }
    } // loadPanelOwners

    private SurveyFolder getSystemFolder() throws SurveyException
    {
        // Fetched as the system user; createSurvey places every new sign-up survey in this folder.
        return SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(),
                                       -5L);
    }

    /**
     * Deletes the stored panel with the given ID.
     */
    private void deletePanel(long panelId) throws SurveyException
    {
        PanelStore store = new PanelStore();
        try
        {
            // Removes the stored panel only; cache and owner map entries are handled by the
            // caller.
            store.deletePanel(panelId);
        }
        catch (SurveyException oi)
        {
            oi.appendDetail(StringTable.get(257636));
            throw oi;
        }
    }

    /**
     * Creates a simple default sign-up survey template that can be used instead of the missing
     * survey.
     */
    private Panel createDefaultSurvey(User2 owner)
    {
        // All texts are localized in the owner's language; the panel is returned unsaved and
        // loadOrCreate stores it.
        String language = owner.getPreferences().getLanguage();
        Panel panel = new Panel(owner.getUserId());

        // Create a section and add it to the panel
        Section section = new Section();
        section.setTitle(Utilities.getLocalizedText(StringTable.get(256683), language));

        Choice q = new Choice();
        // Q1, dropdown
        q.setFlags(2);
        q.setValue(Utilities.getLocalizedText(StringTable.get(256723), language));
        q.setLabel(Utilities.getLocalizedText(StringTable.get(256756), language));
        q.setMaxLength(0);
        q.setPosition(0);
        String options = Utilities.getLocalizedText(StringTable.get(256788), language);
        q.addOption(new Label(options));
        int year;
        // Adds four range options for 20, 30, 40 and 50; each joins year and year plus 9 with a
        // separator, so the first is 20 and 29 and the last 50 and 59.
        for (year = 20; year < 60; year += 10)
        {
            options = year + StringTable.get(4672) + (year + 9);
            q.addOption(new Label(options));
        }
        options = Utilities.getLocalizedText(StringTable.get(256823), language);
        q.addOption(new Label(options));
        section.addChoice(q);

        // Q2, text field
        q = new Choice();
        // Flag 0 makes toQuestion build a single-cell grid with a text field.
        q.setFlags(0);
        q.setValue(Utilities.getLocalizedText(StringTable.get(256857), language));
        q.setLabel(Utilities.getLocalizedText(StringTable.get(256894), language));
        section.addChoice(q);

        // Q3, option list
        q = new Choice();
        q.setFlags(2);
        // Flag 2 with maxLength 1 makes an option list; position 0 keeps it to a single selection.
        q.setMaxLength(1);
        q.setPosition(0);
        q.setValue(Utilities.getLocalizedText(StringTable.get(256930), language));
        q.setLabel(Utilities.getLocalizedText(StringTable.get(256966), language));
        options = Utilities.getLocalizedText(StringTable.get(257001), language);
        q.addOption(new Label(options));
        options = Utilities.getLocalizedText(StringTable.get(257036), language);
        q.addOption(new Label(options));
        section.addChoice(q);

        // Q4, dropdown
        q = new Choice();
        q.setFlags(2);
        q.setMaxLength(0); // Dropdown
        q.setPosition(0);
        q.setValue(Utilities.getLocalizedText(StringTable.get(257073), language));
        q.setLabel(Utilities.getLocalizedText(StringTable.get(257116), language));
        q.addOption(new Label(Utilities.getLocalizedText(StringTable.get(257158), language)));
        q.addOption(new Label(Utilities.getLocalizedText(StringTable.get(257203), language)));
        q.addOption(new Label(Utilities.getLocalizedText(StringTable.get(257247), language)));
        q.addOption(new Label(Utilities.getLocalizedText(StringTable.get(257294), language)));
        q.addOption(new Label(Utilities.getLocalizedText(StringTable.get(257340), language)));
        q.addOption(new Label(Utilities.getLocalizedText(StringTable.get(257385), language)));
        q.addOption(new Label(Utilities.getLocalizedText(StringTable.get(257430), language)));
        section.addChoice(q);

        // Q5, text question
        q = new Choice();
        // Flag 5 makes toQuestion build a numeric question of numeric type 1.
        q.setFlags(5);
        q.setValue(Utilities.getLocalizedText(StringTable.get(257483), language));
        q.setLabel(Utilities.getLocalizedText(StringTable.get(257521), language));
        section.addChoice(q);

        // Q6, text field
        q = new Choice();
        q.setFlags(0);
        q.setValue(Utilities.getLocalizedText(StringTable.get(257558), language));
        q.setLabel(Utilities.getLocalizedText(StringTable.get(257593), language));
        section.addChoice(q);

        panel.addSection(section);

        // Set created time
        panel.setCreatedAt(SystemClock.getCurrentTime());
        // Creation time and deadline both start at the same current time.
        panel.setDeadline(SystemClock.getCurrentTime());

        // Give it a name
        panel.setName(StringTable.get(257627));

        return panel;
    } // createDefaultSurvey

    /**
     * Creates the pages of the survey from the given panel
     */
    private void buildPages(Panel panel, SurveyProxy survey, String panelName, String userLang)
            throws SurveyException
    {
        // startPage is the 1-based number of the first question in the current section; it grows
        // by each non-empty section's question count.
        int startPage = 1;
        int sectionNumber = 0;
        int sections = panel.sectionCount();

        // Process each section
        for (int i = 0; i < sections; i++)
        {
            Section section = panel.getSection(i);
            int questions = section.getChoiceCount();

            // Ignore empty categories
            if (questions == 0)
            {
                continue;
            }
            // Counts only non-empty sections, so survey section numbers skip empty panel sections.
            sectionNumber++;

            // Process each question
            for (int j = 0; j < questions; j++)
            {
                Choice choice = section.getChoice(j);

                // Create a new question from this choice
                Question question = toQuestion(choice, userLang);
                // The choice's stored ID is kept on the question through its last-modified field.
                question.setLastModified(choice.getChoiceId());

                // Add this question to the survey too
                survey.updateQuestion(question);
            }

            // Create and add this section to the survey
            int endPage = startPage + questions - 1;
            SurveySection row;
            if (sectionNumber == 1)
            {
                // The first non-empty section reuses survey section 1, which must already exist in
                // the freshly created survey.
                row = survey.getSectionAt(1);
            }
            else
            {
                // Set the end index for previous section
                SurveySection oldSection = survey.getSectionAt(sectionNumber - 1);
                // Closes the previous section at the question just before this one.
                oldSection.setToQuestion(startPage - 1);

                row = new SurveySection(startPage, endPage);
                survey.addSection(row);
            }
            row.setTitle(section.getTitle());
            row.setPageBreak(false);

            startPage = endPage + 1;
        }

        // The survey-wide settings are applied after all questions and sections are in place.
        configureSurvey(survey, panelName, userLang);
    } // buildPages

    /**
     * Given a choice returns an appropriate question object. This operation can return null if the
     * type of the choice is not currently supported
     */
    private Question toQuestion(Choice choice, String userLang)
    {
        // The choice's flags pick the question kind; for flag 2, maxLength further picks dropdown
        // (0) or option list (other values).
        int type = choice.getFlags();
        Question question = null;

        switch (type)
        {
        case 0:
            question = createMultipleOnQuestion(choice);
            break;
        case 1:
            question = createPlainQuestion(choice);
            break;
        case 2:
            // Dropdown or option list
            if (choice.getMaxLength() == 0)
            {
                question = createDropdownQuestion(choice);
            }
            else
            {
                question = createSelectQuestion(choice);
            }
            break;
        case 3:
            question = createMatrixQuestion(choice);
            break;
        case 4:
            question = createValidatedQuestion(choice, userLang);
            break;
        case 5:
            question = createTextQuestion(choice, 1, userLang);
            break;
        case 6:
            question = createTextQuestion(choice, 2, userLang);
            break;
        default:
            break;
        }

        return question;
    } // toQuestion

    private Question createSelectQuestion(Choice choice)
    {
        QuestionMultiple question = new QuestionMultiple();
        QuestionMultipleOption option;

        for (int optIndex = 0; optIndex < choice.getOptionCount(); optIndex++)
        {
            Label label = choice.getOption(optIndex);
            option = new QuestionMultipleOption();
            option.setLayout(1);
            // The option text is taken from the label's code, not its text.
            option.setText(label.getCode());
            question.addOption(option);
        }

        // Position 1 turns on multiple selection; any other value allows one choice.
        question.setMultipleOn(choice.getPosition() == 1);
        question.setColumnCount(1);
        question.setQuestionType(3);
        question.setQuestionLayout(StringTable.get(256622));
        question.setQuestionText(buildDescription(choice));

        return question;
    } // createSelectQuestion

    private Question createDropdownQuestion(Choice choice)
    {
        QuestionDropdown question = new QuestionDropdown();
        int optionCount = choice.getOptionCount();
        Dropdown dropdown = new Dropdown();

        dropdown.setSortOn(false);

        ArrayList itemList = new ArrayList();
        for (int optIndex = 0; optIndex < optionCount; optIndex++)
        {
            Label label = choice.getOption(optIndex);
            // Each dropdown item gets both the label's text and its code.
            itemList.add(new DropdownItem(label.getText(), label.getCode()));
        }
        dropdown.setItems(itemList);
        dropdown.setMultipleOn(choice.getPosition() == 1);
        if (dropdown.getMultipleOn())
        {
            // Multi-select lists show 8 rows when there are more than 20 options and 5 otherwise;
            // 21 options give 8 rows, 20 give 5.
            if (optionCount > 20)
            {
                dropdown.setDropdownSize(8);
            }
            else
            {
                dropdown.setDropdownSize(5);
            }
        }

        question.setDropdown(dropdown);
        question.setQuestionType(5);
        question.setQuestionLayout(StringTable.get(256622));
        question.setQuestionText(buildDescription(choice));

        return question;
    } // createDropdownQuestion

    private Question createMultipleOnQuestion(Choice choice)
    {
        QuestionMatrixCell cell = new QuestionMatrixCell();

        // Cell type 5 with the default width; createValidatedQuestion builds the same cell before
        // adding its rule.
        cell.setMatrixCellType(5);
        cell.setFieldSize(defaultFieldSize);

        return createGridQuestion(choice, cell);
    }

    private Question createPlainQuestion(Choice choice)
    {
        Question question = new Question();

        // Free text is turned on for this question type 0.
        question.setFreeTextOn(true);
        question.setQuestionType(0);
        question.setQuestionLayout(StringTable.get(256622));
        question.setQuestionText(buildDescription(choice));

        return question;
    } // createPlainQuestion

    private Question createMatrixQuestion(Choice choice)
    {
        QuestionMatrixCell cell = new QuestionMatrixCell();

        // Cell type 3 without a field size; the rest comes from createGridQuestion.
        cell.setMatrixCellType(3);

        return createGridQuestion(choice, cell);
    } // createMatrixQuestion

    private Question createValidatedQuestion(Choice choice, String userLang)
    {
        QuestionMatrixCell cell = new QuestionMatrixCell();

        cell.setMatrixCellType(5);
        cell.setFieldSize(defaultFieldSize);

        Question question = createGridQuestion(choice, cell);

        // Both long bounds of the text rule are 0; the choice's note is the rule's text value.
        long start = 0;
        long end = 0;
        ValidatorText rule = new ValidatorText(2, 21);
        rule.setLongValue1(start);
        rule.setLongValue2(end);
        rule.setTextValue(choice.getNote());
        // The choice's value and note fill the localized error message, in that order.
        String[] parameters = {choice.getValue(), choice.getNote()};

        rule.setErrorMessage(Utilities.getMessage(StringTable.get(256665), parameters, userLang));
        question.addValidator(rule);

        return question;
    } // createValidatedQuestion

    private Question createTextQuestion(Choice choice, int type, String userLang)
    {
        QuestionNumeric question = new QuestionNumeric();

        // type is 1 for flag 5 and 2 for flag 6, as passed by toQuestion.
        question.setNumericType(type);
        question.setQuestionType(2);
        question.setQuestionLayout(StringTable.get(256622));
        question.setQuestionText(buildDescription(choice));
        question.setFieldSize(defaultFieldSize);

        // Each numeric question gets one numeric validator whose localized message includes the
        // choice's value.
        ValidatorNumeric validator = new ValidatorNumeric(1, 1);
        validator.setErrorMessage(Utilities.getMessage(StringTable.get(256633),
                                                             choice.getValue(),
                                                             userLang));
        question.addValidator(validator);

        return question;
    } // createTextQuestion

    private Question createGridQuestion(Choice choice, QuestionMatrixCell cell)
    {
        QuestionMatrix question;
        String value = choice.getLabel();
        // A 1 by 1 matrix whose only cell, at row 0 and column 0, is named after the choice's
        // label.
        question = new QuestionMatrix(1, 1);

        cell.setName(value);
        question.setCell(cell, 0, 0);

        question.setQuestionType(4);
        question.setQuestionLayout(StringTable.get(256622));
        question.setQuestionText(buildDescription(choice));

        return question;
    } // createGridQuestion

    /**
     * Wraps the choice's value between fixed string-table fragments to form the question text used
     * by every question kind.
     */
    private String buildDescription(Choice choice)
    {
        StringBuffer buf = new StringBuffer();

        buf.append(StringTable.get(256510));
        buf.append(StringTable.get(256568)).append(StringTable.get(256583)).append(StringTable.get(1728));
        buf.append(choice.getValue());
        buf.append(StringTable.get(1594));
        buf.append(StringTable.get(256602));
        buf.append(StringTable.get(256608));
        return buf.toString();
    }

    private void configureSurvey(SurveyProxy survey, String name, String userLang)
            throws SurveyException, BusinessException
    {
        survey.setSurveyName(StringTable.get(256348));

        survey.setAuthenticationType(1);
        // A new random 10-character password is generated for each survey built.
        survey.setPassword(RandomTextGenerator.generateText(10));
        survey.setMultipleSubmissions(true);
        survey.setValidationType(2);

        String signupKey = Utilities.getLocalizedText(StringTable.get(256368), userLang);
        survey.setFinishButtonText(signupKey);
        survey.setCssUrl(StringTable.get(256380));
        survey.setSurveyHeading("");
        // Pushes the stop date forward if it has already passed.
        ensureValidDate(survey);

        survey.setHtmlFile(StringTable.get(256417));
        survey.setBeforeSurveyTag(StringTable.get(256455));
        survey.setAfterSurveyTag(StringTable.get(256479));

        // The redirect address starts with the name passed to createSurvey and appends fixed
        // fragments.
        StringBuffer buf = new StringBuffer(name);
        buf.append(StringTable.get(74144));
        buf.append(StringTable.get(256486));
        buf.append(StringTable.get(1646));
        buf.append(StringTable.get(256493));

        survey.setRedirectAddress(buf.toString());
        survey.setRedirectAfter(1);
        survey.setCreatedDate(SystemClock.getCurrentTime());
        // Created date and timeout value are both set to the current time.
        survey.setTimeoutValue(SystemClock.getCurrentTime());
        survey.setDisplayQuestionNumber(1);
    } // configureSurvey

    private void unregisterPanel(long panelId)
    {
        // Removes the owner entry for the key; lookupUserId returns -1 for it afterwards.
        panelOwners.remove(panelId);
    }

    /**
     * Stores the owner of the given panel.
     */
    private void registerOwner(User2 owner, long panelId)
    {
        long ownerId = owner.getUserId();

        // The key is the getUpdatedAt value that loadOrCreate passes; a repeated key overwrites
        // the earlier owner.
        panelOwners.put(panelId, new Long(ownerId));

    } // registerOwner

    /**
     * Fires new event and sends it to registered listeners
     */
    private void firePreDeleteEvent(long surveyId, long userId, long panelId)
    {
        PreDeleteSignupSurveyEvent pde = new PreDeleteSignupSurveyEvent(null);

        pde.setSurveyId(surveyId);
        pde.setUserId(userId);
        pde.setPanelId(panelId);
        // Fired in createSurvey before any deletion, so listeners still see the old survey.
        EventBusManager.instance().send(pde, 4, 6);
    }

    private void fireNewSignupEvent(long surveyId, long panelId)
    {
        NewSignupSurveyEvent pde = new NewSignupSurveyEvent(null);

        pde.setSurveyId(surveyId);
        pde.setPanelId(panelId);
        // Fired after the new survey is linked and the panel saved.
        EventBusManager.instance().send(pde, 4, 7);
    }

    public void onEvent(ClusterEvent event)
    {
        // A null event is ignored.
        if (event == null)
        {
            return;
        }

        try
        {
            switch (event.getType())
            {
            // Only type 20 events are acted on; others fall through.
            case 20:
                refreshFromCluster(event);
                break;
            }
        }
        catch (Exception e)
        {
            // Failures are reported through Utilities together with the event text and not
            // rethrown.
            Utilities.handleException(null, e, StringTable.get(256295) + event.toString());
        }
    } // onEvent

    private void refreshFromCluster(ClusterEvent event)
    {
        String string = (String) event.getData(StringTable.get(73839));
        // A missing or unparseable value becomes 0.
        long signupId = Utilities.parseLong(string, 0L);
        Panel panel = CacheRegistry.getLoggerEntry(signupId);
        // Only cached panels are refreshed; a panel not in cache is loaded from the store on its
        // next use.
        if (panel == null)
        {
            return;
        }

        PanelStore store = new PanelStore();
        try
        {
            // Depth is set to the stored count of sign-up surveys for the ID; a failure is logged
            // and the old depth stays.
            panel.setDepth(store.countSignUpSurveys(signupId));
        }
        catch (Exception e)
        {
            logger.error(StringTable.get(212538) + signupId +
                         StringTable.get(811) +
                         Utilities.getStackTraceAsString(e));
        }

        logger.debug(StringTable.get(212628) + signupId + StringTable.get(212701));
        // The event is canceled after handling, even when the count failed.
        event.cancel();
    }

    public void setVersion(long ver)
    {
        this.version = ver;
    }

    public long getVersion()
    {
        return version;
    }
} // SignupSurveyManager
