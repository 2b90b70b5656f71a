/*
 * Manages each user's panel, meaning its ordered categories and attributes, and builds a signup
 * survey whose questions mirror those attributes. A single instance holds a static map from panel
 * id to owner user id, loaded once from the database. Panel lookups by panel id go through that
 * map, then through CacheManager keyed by user id, then PanelDB. Structural edits follow a fixed
 * order: write to PanelDB, change the in-memory objects, renumber sort orders, then call
 * savePanel, which stamps the modified date and refreshes the cache. Panel and panelist deletion
 * can finish asynchronously through DeletePanelistThread and the PostDeletePanelistsEvent handled
 * here. Cluster events make other nodes recount their panelists.
 */
package com.bridalix.survey.panel;

import com.bridalix.survey.business.ClusterEvent;
import com.bridalix.survey.business.ClusterEventListener;
import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.database.PanelDB;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.NewSignupSurveyEvent;
import com.bridalix.survey.event.events.PostDeletePanelistsEvent;
import com.bridalix.survey.event.events.PreDeleteSignupSurveyEvent;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * <p>
 * PanelManager is responsible for managing panels, panel categories and panel attributes,
 * and builds the panel signup survey from the panel attributes.
 * </p>
 * 
 */
public class PanelManager implements ClusterEventListener, IEventListener {

	/**
	 * Appended as the action parameter of the signup survey's redirect address in
	 * configureSignupSurvey.
	 */
	private static final String viewProfileSavedAction = "viewProfileSaved";
	protected static Logger log = Logger.getLogger("com.bridalix.survey.panel.PanelManager");
	
	private static final int passwordLength = 10; 		// length of generated password for the signup survey
	
	private static final String signUpSurveyCssPath = "panelPortal/include/signupSurvey.css";		// the path to the CSS file for the signup survey
	/**
	 * The open and close tags are used together in configureSignupSurvey, both around the survey
	 * HTML file and as the before- and after-survey tags, so they must stay a matching pair.
	 */
	private static final String signUpSurveyOpenTag = "<div id=\"signUpSurvey\">";
	private static final String signUpSurveyCloseTag = "</div>";
	
	/**
	 * CSS class placed on the single label cell that buildQuestionHeader wraps around each
	 * question text.
	 */
	private static final String questionTextClass = "portalQuestionText";
	private static final int defaultFieldSize = 30; 	// default field size for text fields

	/**
	 * Set only by the constructor, which stores itself here; getInstance returns it once it is
	 * set.
	 */
	private static PanelManager instance = null;
	/**
	 * Static and shared. It is filled in the constructor, gets an entry from getUserPanel for
	 * every panel it returns, and loses an entry when a panel's data is deleted. Values are Long
	 * objects.
	 */
	private static LongKeyMap panelMapping;			// Mapping between panel IDs and user IDs that owns the panel <panelId, userId>

	/**
	 * Only stored by setId and returned by getId; nothing else in this class reads it.
	 */
	private long entityId;

	/**
	 * When no instance exists yet, the new object registers itself in the constructor, so later
	 * calls return that same object.
	 */
	public static PanelManager getInstance() {
		return (instance != null ? instance : new PanelManager());
	}

	private PanelManager() {
		if (instance == null) {
			try {
				// The mapping is loaded before instance is set. If loading fails, instance stays
				// null and no listener is registered, so the next getInstance call tries again.
				panelMapping = loadPanelMapping();
			} catch (PersistenceException e) {
				throw new IllegalStateException("PanelManager(): Could not load user-panel mapping from database: " + Utilities.getStackTraceAsString(e));
			}
			instance = this;
			// Event bus registration lets handleEvent receive PostDeletePanelistsEvent and finish
			// panel or panelist deletion.
			EventBusManager.instance().addListener(this, 6, 0);
			// The cluster listener is only added with enterprise features. It pairs with the
			// castPanelistCount broadcasts in increasePanelistCount and decreasePanelistCount,
			// which handleClusterEvent receives as type 20.
			if (SystemGlobals.hasEnterpriseFeatures()) {
				ClusterMember.getInstance().addListener(this, 20);
			}
		} else {
			throw new IllegalStateException("A ReportPortalManager instance is already created");
		}
	}

	// Panel methods:
	
	/**
	 * Returns true if a panel has been created for the given user
	 * @param userId user id
	 * @return true if panel exists, false otherwise
	 */
	public boolean isPanelCreated(long userId) throws PersistenceException {
		// Zero and negative ids are rejected before any cache or database access.
		if (userId <= 0) {
			throw new IllegalArgumentException("PanelManager.isPanelCreated(userId): invalid user id " + userId);
		}
		try {
			// A cached panel answers without touching the database. Any cached panel counts as
			// created here, whatever its status.
			if (CacheManager.getPanel(userId) != null) {
				return true;
			}
			PanelDB panelDB = new PanelDB();
			// Only checks that a stored panel exists; unlike getUserPanel, it never loads or
			// creates one.
			return panelDB.panelExist(userId);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.isPanelCreated(userId)");
			throw e;
		}
	}
	
	/**
	 * Returns the panel for the given panel ID
	 * @param panelId panel id
	 * @return panel
	 */
	public Panel2 getPanel(long panelId) throws PersistenceException, SurveySecurityException {
		// The owner comes only from the in-memory map, so a panel id that is not in the map gives
		// -1 and fails, with no database lookup.
		long ownerId = getUserIdForPanel(panelId);
		if (ownerId <= -1) { // panel id does not exist
			throw new IllegalArgumentException("PanelManager.getPanel(panelId): No owner found for panel, panel id does not exists");
		}
		User2 user;
		try {
			// The owner is loaded with the system user, so no rights of a calling user are checked
			// here.
			user = UserManager.getUserById(SystemGlobals.getSystemUser(), ownerId);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.getPanel(panelId)");
			throw e;
		} catch (SurveySecurityException se) {
			se.addMethodCallTrace("PanelManager.getPanel(panelId)");
			throw se;
		}
		// Delegates to getUserPanel. If the owner's stored panel has status 1, a new default panel
		// is created and returned instead.
		return getUserPanel(user);
	}
	
	/**
	 * Retrieves a panel based on the given user
	 * Note: If a panel for the given user doesn't exist, it is created.
	 * @param user user
	 * @return panel
	 */
	public Panel2 getUserPanel(User2 user) throws PersistenceException {
		long userId = user.getUserId();
		// The cache is keyed by user id, not panel id.
		Panel2 panel = CacheManager.getPanel(userId);
		if (panel != null) {
			return panel;
		}
		PanelDB db = new PanelDB();
		boolean exists = false;
		try {
			exists = db.panelExist(userId);
			if (exists) { // Panel already exists for the current user
				panel = new Panel2(userId);
				db.loadPanel(panel);
				// A stored panel with status 1 is treated as absent, so control falls into the
				// creation branch below.
				if (panel.getStatus() == 1) { // when panel has been deleted, create a new default panel
					exists = false;
				}
			}
			if (!exists) { // Create a new default panel
				// The default panel is built in memory and then inserted with createPanel.
				// addPanelMapping runs after this and reads panel.getPanelId() at that point.
				panel = createDefaultPanel(user);
				db.createPanel(panel);
			}
			// Loaded and newly created panels are both cached and mapped, so later getPanel and
			// getUserIdForPanel calls find them.
			CacheManager.putPanelByUserId(panel, userId);
			// Create mapping between panel id and user id
			addPanelMapping(user, panel.getPanelId());
			return panel;
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.getPanel()");
			throw e;
		}
	}
	
	/**
	 * Deletes the panel of the given user
	 * @param user panel owner
	 */
	public void deletePanel(User2 user) throws PersistenceException, SurveySecurityException {
		// Goes through getUserPanel, so a user without a panel gets one created just before it is
		// deleted.
		Panel2 panel = getUserPanel(user);
		long panelId = panel.getPanelId();
		long userId = user.getUserId();
		try {
			// Status 1 is saved first. Once the cache is flushed below, getUserPanel treats the
			// stored panel as deleted.
			panel.setStatus(1);
			savePanel(user, panel);
			// The attribute cursor holds the panelist count: it is incremented and decremented per
			// panelist and reset to 0 after panelists are deleted. With panelists present,
			// deletion runs in DeletePanelistThread with type 1, and
			// handlePostDeletePanelistsEvent later calls deletePanelData and removePanelMapping.
			// With a count of 0, both happen here synchronously.
			boolean usePanelistThread = (panel.getAttributeCursor() > 0);
			if (usePanelistThread) {
				new DeletePanelistThread(panelId, 1).start();
			} else {
				deletePanelData(panelId);
				// Remove panel id to user id mapping
				removePanelMapping(panel.getPanelId());
			}
			// The cache is flushed in both branches, so the next lookup reads the status-1 row
			// from the database.
			CacheManager.flushPanel(userId);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.deletePanel()");
			throw e;
		} catch (SurveyException a) {
			// A SurveyException from savePanel is wrapped into a PersistenceException with code 2
			// carrying the stack trace text.
			throw new PersistenceException(2, "PanelManager.deletePanel()" + Utilities.getStackTraceAsString(a));
		}
	}
	
	/**
	 * Delete panelists from the given panel using a background thread.
	 * @param user user
	 * @param panelId panel id
	 */
	public void deletePanelists(User2 user, long panelId) throws PersistenceException, SurveySecurityException {
		// Only the panel currently returned for this user may be cleared. Any other panel id is
		// refused before the thread starts.
		if (getUserPanel(user).getPanelId() != panelId) {
			throw new SurveySecurityException("User " + user + " does not have access to delete panelists in panel " + panelId);
		}
		// Returns at once. Deletion type 0 makes handlePostDeletePanelistsEvent reset the panelist
		// count to 0 once the event arrives.
		new DeletePanelistThread(panelId, 0).start();
	}

	/**
	 * Saves the given panel
	 * @param user user
	 * @param panel panel
	 */
	public void savePanel(User2 user, Panel2 panel) throws PersistenceException, SurveyException {
		// Both ids must be positive. Otherwise the panel is rejected before any database write or
		// cache change.
		if (panel.getPanelId() <= 0 || panel.getUserId() <= 0) {
			SurveyException ex = new SurveyException("Panel must have panel id and user id set");
			ex.addMethodCallTrace("PanelManager.updatePanel()");
			throw ex;
		}
		PanelDB db = new PanelDB();
		try {
			// The modified date is set before the update, so the stored row and the cached object
			// carry the same value.
			panel.setModifiedDate(TimeUtil.getLongTime());
			db.updatePanel(panel);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.updatePanel()");
			throw e;
		}
		// The cache is refreshed only after a successful update; a PersistenceException leaves the
		// cached object as it was.
		CacheManager.updatePanel(panel);
	}
	
	// Group methods:
	
	/**
	 * Adds a panel group
	 * @param user user
	 * @param panel panel
	 * @param category panel category
	 */
	public void addPanelCategory(User2 user, Panel2 panel, PanelAttributeGroup category) throws PersistenceException, SurveySecurityException, SurveyException {
		// Ownership is checked through the map. A null user, or a panel missing from the map
		// (owner -1), is refused.
		if (user == null || user.getUserId() != getUserIdForPanel(panel.getPanelId())) {
			throw new SurveySecurityException("PanelManager.addPanelCategory(): Access denied for user " + user + " to panel " + panel);
		}
		PanelDB db = new PanelDB();
		try {
			// Create the new category in the database
			db.insertCategory(panel.getPanelId(), category, panel.getGroupCount());
			// Update the panel object
			panel.addGroup(category);
			// The category's attributes are drained and then re-added one by one through
			// addPanelAttribute with sort order -1. Each one is appended and stored under the new
			// category id. For example, incoming attributes A and B end up at positions 0 and 1.
			// Each of these calls also saves the panel.
			ArrayList attributes = new ArrayList();
			while (category.getAttributeCount() > 0) {
				attributes.add(category.getAttribute(0));
				category.removeAttribute(0);
			}
			for (int i = 0; i < attributes.size(); i++) {
				PanelAttribute attribute = (PanelAttribute) attributes.get(i);
				attribute.setSortOrder(-1);
				addPanelAttribute(user, panel, category, attribute);
			}
			savePanel(user, panel);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.updatePanel()");
			throw e;
		}
	}
	
	/**
	 * Moves a panel category to a new position
	 * @param user user
	 * @param panel panel
	 * @param fromIndex current index of the category
	 * @param toIndex new index of the category
	 */
	public void movePanelCategory(User2 user, Panel2 panel, int fromIndex, int toIndex) throws PersistenceException, SurveySecurityException, SurveyException {
		if (user == null || user.getUserId() != getUserIdForPanel(panel.getPanelId())) {
			throw new SurveySecurityException("PanelManager.addPanelCategory(): Access denied for user " + user + " to panel " + panel);
		}
		try {
			PanelDB panelDB = new PanelDB();
			// The database is reordered first, then the in-memory list. For example, groups
			// [A,B,C] moved from 0 to 2: removing A gives [B,C], and inserting at 2 gives [B,C,A].
			panelDB.movePanelCategory(panel, fromIndex, toIndex);
			PanelAttributeGroup category = panel.getGroup(fromIndex);
			panel.removeGroup(fromIndex);
			panel.insertGroup(toIndex, category);
			// The cached entry is removed. savePanel then passes the reordered panel to
			// CacheManager.updatePanel.
			CacheManager.removePanel(panel.getUserId());
			// Like every structural edit here, this disables the panel. Only createSignUpSurvey
			// enables it again, after rebuilding the signup questions.
			panel.setEnabled(false);
			savePanel(user, panel);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("ReportPortalManager.movePortalItem()");
			throw e;
		}
	}
	
	/**
	 * Deletes the selected panel category
	 * @param user user
	 * @param panel panel
	 * @param index index of the category to delete
	 */
	public void deletePanelCategory(User2 user, Panel2 panel, int index) throws PersistenceException, SurveyException {
		// Only an empty category can be deleted. One that still holds attributes throws before any
		// database access.
		PanelAttributeGroup category = panel.getGroup(index);
		if (category.getAttributeCount() > 0) {
			throw new IllegalArgumentException("Unable to delete category " + category.getName() + "(id: " + category.getId() + "), attributes exists");
		}
		PanelDB db = new PanelDB();
		try {
			// The database row goes first. If it throws, the in-memory panel keeps the category.
			db.deleteCategory(panel.getPanelId(), category.getId(), index);
			panel.removeGroup(index);
			savePanel(user, panel);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.deleteCategory()");
			throw e;
		}
	}
	
	/**
	 * Updates the panel category at the given index
	 * @param user user
	 * @param panel panel
	 * @param index index of the category
	 * @throws PersistenceException
	 * @throws SurveyException
	 */
	public void removePanelCategory(User2 user, Panel2 panel, int index) throws PersistenceException, SurveyException {
		// Writes the category object at this index, with whatever changes the caller has already
		// made to it, back to the database and disables the panel.
		PanelAttributeGroup category = panel.getGroup(index);
		panel.setEnabled(false);
		PanelDB db = new PanelDB();
		try {
			db.updateCategory(category, index);
			savePanel(user, panel);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.deleteCategory()");
			throw e;
		}
	}
	
	// Attribute methods:
	
	/**
	 * Adds a panel attribute to a group
	 * @param user user
	 * @param panel panel
	 * @param category panel category
	 * @param attribute panel attribute
	 */
	public void addPanelAttribute(User2 user, Panel2 panel, PanelAttributeGroup category, PanelAttribute attribute) throws PersistenceException, SurveyException {
		PanelDB db = new PanelDB();
		try {
			// A negative sort order means append. For example, with 3 attributes and sort order
			// -1, pos becomes 3. A non-negative sort order is used directly as the position.
			int pos = attribute.getSortOrder();
			if (pos < 0) {
				pos = category.getAttributeCount();
			}
			db.insertPanelAttribute(attribute, category.getId(), pos);
			category.insertAttribute(pos, attribute);
			// After the insert, every sort order is reset to its list index, so sort order and
			// position stay equal.
			for (int i = 0; i < category.getAttributeCount(); i++) {
				attribute = category.getAttribute(i);
				attribute.setSortOrder(i);
			}
			panel.setEnabled(false);
			savePanel(user, panel);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.deleteCategory()");
			throw e;
		}
	}
	
	/**
	 * Inserts a panel attribute
	 * @param user user
	 * @param panel panel
	 * @param category panel category
	 * @param attribute panel attribute
	 * @param index position of the attribute
	 * @throws PersistenceException
	 */
	public void insertPanelAttribute(User2 user, Panel2 panel, PanelAttributeGroup category, PanelAttribute attribute,int index) throws PersistenceException, SurveyException {
		PanelDB db = new PanelDB();
		try {
			// Valid positions run from 0 to the attribute count inclusive; the count itself means
			// append. For example, with 4 attributes, 0 to 4 are accepted and 5 throws before any
			// database write.
			if (0 <= index && index <= category.getAttributeCount()) {
				db.insertPanelAttribute(attribute, category.getId(), index);
				category.insertAttribute(index, attribute);
				for (int i = 0; i < category.getAttributeCount(); i++) {
					attribute = category.getAttribute(i);
					attribute.setSortOrder(i);
				}
				panel.setEnabled(false);
				savePanel(user, panel);
			} else {
				throw new IllegalArgumentException("PanelManager.addPanelAttribute(): Invalid attribute position " + index + ", attribute count " + category.getAttributeCount());
			}
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.deleteCategory()");
			throw e;
		}
	}
	
	/**
	 * Moves a panel attribute to a different position in the survey
	 * @param user user
	 * @param category panel category
	 * @param fromIndex current index of the attribute
	 * @param toIndex new index of the attribute
	 * @throws PersistenceException
	 * @throws SurveyException
	 */
	public void movePanelAttribute(User2 user, PanelAttributeGroup category, int fromIndex, int toIndex) throws PersistenceException, SurveyException {
		if (0 <= category.getId()) {
			(new SurveyException("PanelCategory id can't be less than 1")).addMethodCallTrace("PanelManager.movePanelAttribute()");
		}
		// The panel that is disabled and saved is looked up from the user, not passed in by the
		// caller.
		Panel2 panel = getUserPanel(user);
		try {
			PanelDB db = new PanelDB();
			db.movePanelAttribute(category, fromIndex, toIndex);
			PanelAttribute attribute = category.getAttribute(fromIndex);
			category.removeAttribute(fromIndex);
			// For example, [A,B,C,D] moved from 1 to 3: removing B gives [A,C,D],
			// addAttributeAt(3) gives [A,C,D,B], and the renumbering gives B sort order 3.
			category.addAttributeAt(toIndex, attribute);
			for (int i = 0; i < category.getAttributeCount(); i++) {
				attribute = category.getAttribute(i);
				attribute.setSortOrder(i);
			}
			panel.setEnabled(false);
			savePanel(user, panel);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.movePanelAttribute()");
			throw e;
		}
	}
	
	/**
	 * Deletes a panel attribute
	 * @param user user
	 * @param panel panel
	 * @param category panel category
	 * @param index index of the attribute to delete
	 */
	public void deletePanelAttribute(User2 user, Panel2 panel, PanelAttributeGroup category, int index) throws PersistenceException, SurveyException {
		PanelAttribute attribute = category.getAttribute(index);
		PanelDB db = new PanelDB();
		try {
			// The database delete goes first, then the list removal. Later attributes shift up and
			// are renumbered below.
			db.deletePanelAttribute(category.getId(), attribute.getAttributeId(), index);
			category.removeAttribute(index);
			for (int i = 0; i < category.getAttributeCount(); i++) {
				attribute = category.getAttribute(i);
				attribute.setSortOrder(i);
			}
			panel.setEnabled(false);
			savePanel(user, panel);
			// Sample definitions are validated only after a successful save; an exception from
			// savePanel skips this step.
			SampleDefinitionManager.getInstance().validateSampleDefinitions(user);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.deletePanelAttribute()");
			throw e;
		}
	}

	/**
	 * Move a panel attribute to a different category and position in the survey 
	 * @param user user
	 * @param panel panel
	 * @param fromCategory original panel category
	 * @param toCategory destination panel category
	 * @param fromAttribute original attribute
	 * @param toAttribute destination attribute
	 */
	public void moveAttributeToCategory(User2 user, Panel2 panel, PanelAttributeGroup fromCategory, PanelAttributeGroup toCategory, PanelAttribute fromAttribute, PanelAttribute toAttribute) throws PersistenceException, SurveyException {
		try {
			PanelDB db = new PanelDB();
			// The object removed is fromAttribute at its own sort order. The object inserted is
			// toAttribute, at toAttribute's sort order.
			int fromIndex = fromAttribute.getSortOrder();
			int toIndex = toAttribute.getSortOrder();
			db.deletePanelAttribute(fromCategory.getId(), fromAttribute.getAttributeId(), fromIndex);
			fromCategory.removeAttribute(fromIndex);
			// Within one category, when moving down, the removal has already shifted later items
			// up by one. For example, moving from 1 to 3: old index 3 is now 2, so the insert goes
			// to 2.
			if (fromCategory.getId() == toCategory.getId() && fromIndex < toIndex) {
				toIndex--; // Adjust target position when the source and target categories are identical
			}
			db.insertPanelAttribute(toAttribute, toCategory.getId(), toIndex);
			toCategory.insertAttribute(toIndex, toAttribute);
			// Both categories are renumbered. When they are the same category, the same list is
			// simply renumbered twice.
			for (int i = 0; i < fromCategory.getAttributeCount(); i++) {
				PanelAttribute attribute = fromCategory.getAttribute(i);
				attribute.setSortOrder(i);
			}
			for (int i = 0; i < toCategory.getAttributeCount(); i++) {
				PanelAttribute attribute = toCategory.getAttribute(i);
				attribute.setSortOrder(i);
			}
			panel.setEnabled(false);
			savePanel(user, panel);
			SampleDefinitionManager.getInstance().validateSampleDefinitions(user);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.deletePanelAttribute()");
			throw e;
		}
	}

	// Utility methods:
	
	public String getPanelUrl(Panel2 panel) {
		return null;
	}
	
	// Signup survey methods:
	
	/**
	 * Creates and sets up the signup survey.
	 * @param user survey owner
	 * @param urlBase base of the redirect address
	 */
	public void createSignUpSurvey(User2 user, String urlBase) throws PersistenceException, SurveySecurityException, SurveyException {
		try {
			Panel2 panel = getUserPanel(user);
			// The panel's start date field holds the id of its current signup survey here; a
			// positive value means one already exists.
			long existingSurveyId = panel.getStartDate();
			long userId = user.getUserId();
			long panelId = panel.getPanelId();
			if (existingSurveyId > 0) {
				// Notify listeners before the existing signup survey is removed
				sendPreDeleteSignupSurveyEvent(existingSurveyId, userId, panelId);
				PanelDB panelDB = new PanelDB();
				try {
					// Signup records for the old survey are removed first. A failure here aborts
					// before the survey itself or the panel is touched.
					panelDB.deleteSignUpSurveyBySurvey(existingSurveyId);
				} catch (PersistenceException e) {
					e.addMethodCallTrace("PanelManager.createSignUpSurvey()");
					throw e;
				}
				// Remove existing signup survey
				panel.setStartDate(0);
				try {
					// Any failure deleting the old survey is logged, and creation of the new one
					// continues.
					SurveyManager2.deleteSurvey(user, existingSurveyId);
					log.info("Old signup survey for panel " + panelId + " has been deleted. Survey id " + existingSurveyId);
				} catch (Throwable t) {
					// Just log the error thrown by deleteSurvey.
					log.warn("PanelManager.createSignUpSurvey(): unable to delete the old signup survey, id " + existingSurveyId + ", panel id " + panelId + ": " + Utilities.getStackTraceAsString(t));
				}
			}
			// The new survey goes into the signup folder of the system user and is tagged with
			// panelSignUp=true.
			SurveyProxy survey = SurveyManager2.createSurvey(user, getSignupFolder().getFolderId(), "New survey", 0);
			survey.setAttribute("panelSignUp", Boolean.toString(true));
			// Create a question for each panel attribute and apply the signup survey settings
			String lang = user.getPreferences().getLanguage();
			long surveyId = survey.getSurveyId();
			// Adds one question per attribute, the sections, the signup settings and the drilldown
			// mapping to the in-memory survey.
			addPanelQuestions(panel, survey, urlBase, lang);
			SurveyManager2.updateSurvey(user, survey);
			// The survey is saved before its lock is released.
			survey.releaseLock();
			// Update panel
			panel.setStartDate(surveyId);
			panel.setEnabled(true);
			savePanel(user, panel);
			sendNewSignupSurveyEvent(surveyId, panelId);
			log.info("New signup survey for panel " + panelId + " has been created. Survey id " + survey.getSurveyId());
		} catch (SurveyException a) {
			a.addMethodCallTrace("PanelManager.createSignUpSurvey()");
			throw a;
		}
	}
	

	// Misc methods:

	/**
	 * Increase panelist count for the specified panel
	 * @param panelId panel id
	 */
	public void increasePanelistCount(long panelId) throws PersistenceException, SurveySecurityException {
		try {
			// The count changes on the panel object that getPanel resolves. With enterprise
			// features, other nodes get a broadcast and recount from the database instead of
			// incrementing.
			getPanel(panelId).incrementAttributeCursor();
			if (SystemGlobals.hasEnterpriseFeatures()) {
				ClusterMember.getInstance().castPanelistCount(panelId);
			}
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.increasePanelistCount()");
			throw e;		
		} catch (SurveySecurityException se) {
			se.addMethodCallTrace("PanelManager.increasePanelistCount()");
			throw se;		
		}
	}
	
	/**
	 * Decrease panelist count for the specified panel
	 * @param panelId panel id
	 */
	public void decreasePanelistCount(long panelId) throws PersistenceException, SurveySecurityException {
			try {
				// Mirror of increasePanelistCount: decrements the count, and other cluster nodes
				// recount from the database.
				getPanel(panelId).decrementAttributeCursor();
				if (SystemGlobals.hasEnterpriseFeatures()) {
					ClusterMember.getInstance().castPanelistCount(panelId);
				}
			} catch (PersistenceException e) {
				e.addMethodCallTrace("PanelManager.decreasePanelistCount()");
				throw e;		
			} catch (SurveySecurityException se) {
				se.addMethodCallTrace("PanelManager.decreasePanelistCount()");
				throw se;		
			}
	}
	
	/**
	 * Move the close date to the future if current stop date is not in the future
	 * @param survey survey
	 */
	public void extendSurveyStopDate(SurveyProxy survey) {
		long currentTime = TimeUtil.getLongTime(); 
		// Only a stop date at or before now is moved; a future stop date is kept unchanged.
		if (survey.getStopDate() <= currentTime) {
			survey.setStopDate(currentTime + 2211840000000L); // 25600 days ahead
		}
	}

	// Mapping methods:
	
	/**
	 * Returns the user ID associated with the given panel
	 * @param panelId panel id
	 * @return user id, or -1 if no panel with the given panel ID exists
	 */
	public long getUserIdForPanel(long panelId) {
		// Reads only the in-memory map. Callers compare the result with -1 or with a user id.
		Long userId = (Long)panelMapping.get(panelId);
		return (userId == null ? -1 : userId.longValue());
	}

	/**
	 * Check whether panel with the given panel ID is active
	 * @param panelId panel id
	 * @return true if panel with the given panel ID is created, not marked as deleted, false otherwise
	 * @see #isPanelCreated(long)  
	 */
	public boolean isPanelActive(long panelId) throws PersistenceException, SurveySecurityException {
		Long userID = (Long)panelMapping.get(panelId);
		// Checking the map first avoids the IllegalArgumentException getPanel throws for unknown
		// ids.
		if (userID == null) {
			return false;
		}
		Panel2 panel = getInstance().getPanel(panelId);
		if (panel.getStatus() == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Handles events from the event bus
	 * @param event the event to handle
	 */
	@Override
	public void handleEvent(Event event) {
		// Other event types are ignored.
		if (event instanceof PostDeletePanelistsEvent) {
			handlePostDeletePanelistsEvent(event);
		} 
	}
	
	private void handlePostDeletePanelistsEvent(Event event) {
		PostDeletePanelistsEvent e = (PostDeletePanelistsEvent)event;
		long panelId = e.getPanelId();
		// The two deletion types handled match the values given to DeletePanelistThread: 0 by
		// deletePanelists and 1 by deletePanel.
		int deletionType = e.getDeletionType(); 
		try {
			switch (deletionType) {
				case 0: // Panelist entries have been deleted; reset the panelist count
					getPanel(panelId).setAttributeCursor(0);
					break;
				case 1:
					// Completes what deletePanel does synchronously when there are no panelists.
					// The data is deleted first, because deletePanelData finds the owner through
					// the mapping that removePanelMapping then drops.
					deletePanelData(panelId);
					removePanelMapping(panelId);
					break;
				default: break;
			}
		} catch (Exception ex) {
			log.warn("PanelManager.handlePostDeletePanelistsEvent(): unable to handle PostDeletePanelistsEvent for panel " + panelId + ": " + Utilities.getStackTraceAsString(ex));
		}
	}

	private LongKeyMap loadPanelMapping() throws PersistenceException {
		PanelDB panelDB = new PanelDB();
		try {
			return panelDB.loadPanelMapping();
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.loadPanelMapping()");
			throw e;
		}
	}

	private SurveyFolder getSignupFolder() {
		// Fixed folder id, read with the system user's rights.
		return SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), -5L);
	}
	
	private void deletePanelData(long panelId) throws PersistenceException, SurveySecurityException {
		try {
			// The owner is resolved through the mapping, so this must run before
			// removePanelMapping. Both callers keep that order.
			User2 user = UserManager.getUserById(SystemGlobals.getSystemUser(), getInstance().getUserIdForPanel(panelId));
			SampleDefinitionInfoList sampleDefinitionList = SampleDefinitionManager.getInstance().getSampleDefinitionList(user);
			// A null list is tolerated. Each sample definition is deleted before the panel rows.
			for (int i = 0; sampleDefinitionList != null && i < sampleDefinitionList.size(); i++) {
				long sampleDefinitionId = sampleDefinitionList.getInfo(i).getSampleDefinitionId();
				SampleDefinitionManager.getInstance().deleteSampleDefinition(user, sampleDefinitionId);
			}
			PanelDB db = new PanelDB();
			db.deletePanel(panelId);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("PanelManager.deletePanel()");
			throw e;
		}
	}

	/**
	 * Builds an unsaved panel with one category of six attributes (age, address, gender, marital
	 * status, children, phone). The texts come from messages in the owner's language;
	 * createQuestion later turns each attribute into a question according to its type and
	 * selection type.
	 */
	private Panel2 createDefaultPanel(User2 user) {
		String lang = user.getPreferences().getLanguage();
		Panel2 panel = new Panel2(user.getUserId());
		PanelAttributeGroup category = new PanelAttributeGroup();
		category.setName(Utilities.getMessage("panel.defaultCategory.demographics.name", lang));
		PanelAttribute attribute = new PanelAttribute();
		// Type 2 with selection type 0 makes createQuestion build a dropdown question.
		attribute.setType(2);
		attribute.setLabel(Utilities.getMessage("panel.defaultAttribute.age.label", lang));
		attribute.setName(Utilities.getMessage("panel.defaultAttribute.age.name", lang)); 
		attribute.setSelectionType(0);
		attribute.setSelectionMode(0);
		String value = Utilities.getMessage("panel.defaultAttribute.age.under20", lang);
		PanelAttributeSelectionItem item = new PanelAttributeSelectionItem(value);
		attribute.addSelectionItem(item);
		// For example, i=20 gives "20 - 29", up to i=50 giving "50 - 59". The loop stops at 60, so
		// the age attribute gets six items including the under-20 and over-60 messages.
		for (int i = 20; i < 60; i += 10) {
			value = i + " - " + (i + 9);
			item = new PanelAttributeSelectionItem(value);
			attribute.addSelectionItem(item);
		}
		value = Utilities.getMessage("panel.defaultAttribute.age.over60", lang);
		item = new PanelAttributeSelectionItem(value);
		attribute.addSelectionItem(item);
		category.addAttribute(attribute);
		attribute = new PanelAttribute();
		// Type 0 becomes a single-cell text matrix question.
		attribute.setType(0);
		attribute.setLabel(Utilities.getMessage("panel.defaultAttribute.address.label", lang));
		attribute.setName(Utilities.getMessage("panel.defaultAttribute.address.name", lang));
		category.addAttribute(attribute);
		attribute = new PanelAttribute();
		attribute.setType(2);
		// Selection type 1 makes createQuestion build a multiple-choice question instead of a
		// dropdown.
		attribute.setSelectionType(1);
		attribute.setSelectionMode(0);
		attribute.setLabel(Utilities.getMessage("panel.defaultAttribute.gender.label", lang));
		attribute.setName(Utilities.getMessage("panel.defaultAttribute.gender.name", lang));
		value = Utilities.getMessage("panel.defaultAttribute.gender.male", lang);
		item = new PanelAttributeSelectionItem(value);
		attribute.addSelectionItem(item);
		value = Utilities.getMessage("panel.defaultAttribute.gender.female", lang);
		item = new PanelAttributeSelectionItem(value);
		attribute.addSelectionItem(item);
		category.addAttribute(attribute);
		attribute = new PanelAttribute();
		attribute.setType(2);
		attribute.setSelectionType(0);
		attribute.setSelectionMode(0);
		attribute.setLabel(Utilities.getMessage("panel.defaultAttribute.maritalStatus.label", lang));
		attribute.setName(Utilities.getMessage("panel.defaultAttribute.maritalStatus.name", lang));
		item = new PanelAttributeSelectionItem(Utilities.getMessage("panel.defaultAttribute.maritalStatus.married", lang));
		attribute.addSelectionItem(item);
		item = new PanelAttributeSelectionItem(Utilities.getMessage("panel.defaultAttribute.maritalStatus.single", lang));
		attribute.addSelectionItem(item);
		item = new PanelAttributeSelectionItem(Utilities.getMessage("panel.defaultAttribute.maritalStatus.separated", lang));
		attribute.addSelectionItem(item);
		item = new PanelAttributeSelectionItem(Utilities.getMessage("panel.defaultAttribute.maritalStatus.divorced", lang));
		attribute.addSelectionItem(item);
		item = new PanelAttributeSelectionItem(Utilities.getMessage("panel.defaultAttribute.maritalStatus.widowed", lang));
		attribute.addSelectionItem(item);
		item = new PanelAttributeSelectionItem(Utilities.getMessage("panel.defaultAttribute.maritalStatus.engaged", lang));
		attribute.addSelectionItem(item);
		item = new PanelAttributeSelectionItem(Utilities.getMessage("panel.defaultAttribute.maritalStatus.livingCommonLaw", lang));
		attribute.addSelectionItem(item);
		category.addAttribute(attribute);
		attribute = new PanelAttribute();
		// Type 5 becomes a numeric question with numeric type 1.
		attribute.setType(5);
		attribute.setLabel(Utilities.getMessage("panel.defaultAttribute.children.label", lang));
		attribute.setName(Utilities.getMessage("panel.defaultAttribute.children.name", lang));
		category.addAttribute(attribute);
		attribute = new PanelAttribute();
		attribute.setType(0);
		attribute.setLabel(Utilities.getMessage("panel.defaultAttribute.phone.label", lang));
		attribute.setName(Utilities.getMessage("panel.defaultAttribute.phone.name", lang));
		category.addAttribute(attribute);
		// Sort orders 0 to 5 follow insertion order.
		for (int i = 0; i < category.getAttributeCount(); i++) {
			attribute = category.getAttribute(i);
			attribute.setSortOrder(i);
		}
		panel.addGroup(category);
		panel.setCreatedDate(TimeUtil.getLongTime());
		panel.setModifiedDate(TimeUtil.getLongTime());
		// The panel name is fixed and not taken from the message bundle.
		panel.setName("My panel");
		return panel;
	}
	
	private void addPanelQuestions(Panel2 panel, SurveyProxy survey, String urlBase, String lang) {
		int groupCount = panel.getGroupCount();
		// Question numbers are 1-based and consecutive across sections. Groups without attributes
		// are skipped and use no numbers and no section.
		int firstQuestion = 1;
		int lastQuestion = 1;
		int sectionCount = 0;
		StringBuffer jsonDrilldownMapping = new StringBuffer("[");
		for (int g = 0; g < groupCount; g++) {
			PanelAttributeGroup group = panel.getGroup(g);
			int attributeCount = group.getAttributeCount();
			if (attributeCount == 0) {
				continue;
			}
			sectionCount++;
			for (int a = 0; a < attributeCount; a++) {
				PanelAttribute attribute = group.getAttribute(a);
				Question question = createQuestion(attribute, lang);
				// The attribute id is stored in the question's last-modified field.
				question.setLastModified(attribute.getAttributeId());
				survey.updateQuestion(question);
				// Each attribute whose dependsOn id resolves within the panel adds an entry with
				// unquoted keys and escaped names, for example {attribute:"Country",
				// mapTo:"City"}, separated by commas inside the brackets.
				PanelAttribute dependsOn = panel.findAttributeById(attribute.getDependsOnAttributeId());
				if (dependsOn != null) {
					if (jsonDrilldownMapping.length() > 1) {
						jsonDrilldownMapping.append(",");
					}
					jsonDrilldownMapping.append("{attribute:\"").append(JSONObject.escape(dependsOn.getName())).append("\", mapTo:\"").append(JSONObject.escape(attribute.getName())).append("\"}");
				}
			} 
			// For example, a first group of 3 attributes covers questions 1 to 3, and a following
			// group of 2 covers questions 4 to 5.
			lastQuestion = firstQuestion + attributeCount - 1;
			SurveySection section = null;
			// The first section reuses the survey's existing section 1. For each later one, the
			// previous section is closed at firstQuestion - 1 and a new section is added. For the
			// example above: section 1 ends at 3 and the new section spans 4 to 5.
			if (sectionCount == 1) {
				section = survey.getSectionAt(1);
			} else {
				survey.getSectionAt(sectionCount - 1).setToQuestion(firstQuestion - 1);
				section = new SurveySection(firstQuestion, lastQuestion);
				survey.addSection(section);
				survey.storeSurveySections();
			}
			section.setTitle(group.getName());
			section.setPageBreak(false);
			firstQuestion = lastQuestion + 1;
		}
		jsonDrilldownMapping.append("]");
		// The signup settings are applied after all questions and sections exist. The drilldown
		// mapping is stored last.
		configureSignupSurvey(survey, urlBase, lang);
		survey.setAttribute("panelAttributeDrilldownMapping", jsonDrilldownMapping.toString());
	}
	
	private Question createQuestion(PanelAttribute attribute, String lang) {
		Question q = null;
		// Types 0, 1, 3 and 4 map to text, free text, radio matrix and date questions; type 2
		// chooses a dropdown or multiple choice by selection type; types 5 and 6 map to numeric
		// questions with numeric type 1 or 2.
		switch (attribute.getType()) {
			case 0:
				q = createTextQuestion(attribute, lang);
				break;
			case 1:
				q = createFreeTextQuestion(attribute, lang);
				break;
			case 2:
				if (attribute.getSelectionType() == 0) {
					q = createDropdownQuestion(attribute, lang);
				} else {
					q = createMultipleChoiceQuestion(attribute, lang);
				}
				break;
			case 3:
				q = createRadioMatrixQuestion(attribute, lang);
				break;
			case 4:
				q = createDateQuestion(attribute, lang);
				break;
			case 5:
				q = createNumericQuestion(attribute, 1, lang);
				break;
			case 6:
				q = createNumericQuestion(attribute, 2, lang);
				break;
			default: break;
		} 
		// Every question carries its attribute name. The disabled and hidden flags are copied from
		// the attribute.
		q.setAttribute("panelAttributeName", attribute.getName());
		if (attribute.isDisabledForPanelist()) {
			q.setAttribute("disabledForPanelist", "true");
		}
		q.setHiddenQuestion(attribute.isHiddenForPanelist());
		return q;
	}
	
	private Question createMultipleChoiceQuestion(PanelAttribute attribute, String lang) {
		QuestionMultiple q = new QuestionMultiple();
		for (int i = 0; i < attribute.getSelectionItemCount(); i++) {
			PanelAttributeSelectionItem item = attribute.getSelectionItem(i);
			QuestionMultipleOption option = new QuestionMultipleOption();
			option.setLayout(1);
			option.setText(Util.displayLineBreaks(item.getValue()));
			option.setImage(item.getImageUrl());
			option.setImageLayout(2);
			q.addOption(option);
		} 
		// Selection mode 1 allows several options to be chosen.
		q.setMultipleOn(attribute.getSelectionMode() == 1);
		q.setColumnCount(1);
		q.setQuestionType(3);
		q.setQuestionLayout("horizontal");
		if (attribute.isRequired()) {
			// Added only for required attributes, with long value 1.
			ValidatorMultiple mv = new ValidatorMultiple(3, 2);
			mv.setLongValue1(1);
			mv.setErrorMessage(Utilities.getMessage("global.error.attributeRequired", attribute.getLabel(), lang) + ": " + attribute.getLabel());
			q.addValidator(mv);
		}
		q.setQuestionText(buildQuestionHeader(attribute));
		return q;
	}

	private Question createDropdownQuestion(PanelAttribute attribute, String lang) {
		QuestionDropdown q = new QuestionDropdown();
		int itemCount = attribute.getSelectionItemCount();
		Dropdown dropdown = new Dropdown();
		// Sorting is off, so items keep the attribute's order.
		dropdown.setSortOn(false);
		ArrayList items = new ArrayList();
		for (int i = 0; i < itemCount; i++) {
			PanelAttributeSelectionItem item = attribute.getSelectionItem(i);
			DropdownItem ddItem = new DropdownItem(item.getName(), item.getValue());
			items.add(ddItem);
		} 
		dropdown.setItems(items);
		dropdown.setMultipleOn(attribute.getSelectionMode() == 1);
		// Configure the dropdown to display as list for multiple selection dropdown
		if (dropdown.getMultipleOn()) {
			// Only a multiple-selection dropdown gets a list size: more than 20 items shows 8
			// rows, and otherwise 5. For example, 25 items give 8 and 20 items give 5.
			if (itemCount > 20) {
				dropdown.setDropdownSize(8);
			} else {
				dropdown.setDropdownSize(5);
			}
		}
		q.setDropdown(dropdown);
		q.setQuestionType(5);
		q.setQuestionLayout("horizontal");
		if (attribute.isRequired()) {
			ValidatorDropdown mv = new ValidatorDropdown(7, 2);
			mv.setLongValue1(1);
			mv.setErrorMessage(Utilities.getMessage("global.error.attributeRequired", attribute.getLabel(), lang) + ": " + attribute.getLabel());
			q.addValidator(mv);
		}
		q.setQuestionText(buildQuestionHeader(attribute));
		return q;
	}

	private Question createTextQuestion(PanelAttribute attribute, String lang) {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		// A single matrix cell of type 5 with the default field size of 30.
		cell.setType(5);
		cell.setFieldSize(defaultFieldSize);
		return createMatrixQuestion(attribute, cell, lang);
	}
	
	private Question createFreeTextQuestion(PanelAttribute attribute, String lang) {
		Question question = new Question();
		question.setFreeTextOn(true);
		question.setQuestionType(0);			
		question.setQuestionLayout("horizontal");
		question.setQuestionText(buildQuestionHeader(attribute));		
		if (attribute.isRequired()) {
			ValidatorText rv = new ValidatorText(2, 1);
			rv.setErrorMessage(Utilities.getMessage("global.error.attributeRequired", attribute.getLabel(), lang) + ": " + attribute.getLabel());  
			question.addValidator(rv);
		}
		return question;
	}

	private Question createRadioMatrixQuestion(PanelAttribute attribute, String lang) {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		cell.setType(3);
		// Clears the required flag on the passed attribute object itself, so createMatrixQuestion
		// adds no required validator and the attribute stays not required afterwards.
		attribute.setRequired(false);
		return createMatrixQuestion(attribute, cell, lang);
	}

	private Question createDateQuestion(PanelAttribute attribute, String lang) {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		cell.setType(5);
		cell.setFieldSize(defaultFieldSize);
		Question question = createMatrixQuestion(attribute, cell, lang);
		// Add date validation
		long minDate = 0;
		long maxDate = 0;
		// Always added, even when not required. The min and max values are 0 and the attribute's
		// date pattern is the text value; the error message names both the label and the pattern.
		ValidatorText dv = new ValidatorText(2, 21);
		dv.setLongValue1(minDate);
		dv.setLongValue2(maxDate);
		dv.setTextValue(attribute.getDatePattern());
		dv.setErrorMessage(Utilities.getMessage("global.error.date", new String[]{attribute.getLabel(), attribute.getDatePattern()}, lang));
		question.addValidator(dv);
		if (attribute.isRequired()) {
			ValidatorText rv = new ValidatorText(2, 4);
			rv.setErrorMessage(Utilities.getMessage("global.error.attributeRequired", attribute.getLabel(), lang) + ": " + attribute.getLabel());  
			rv.setTargetIndex1(0);
			rv.setTargetIndex2(0);
			question.addValidator(rv);
		}
		return question;
	}
	
	private Question createNumericQuestion(PanelAttribute attribute, int numericType, String lang) {
		QuestionNumeric question = new QuestionNumeric();
		question.setNumericType(numericType);
		question.setQuestionType(2);
		question.setQuestionLayout("horizontal");
		question.setQuestionText(buildQuestionHeader(attribute));
		question.setFieldSize(defaultFieldSize);
		// Add numeric validator
		ValidatorNumeric nv = new ValidatorNumeric(1, 1);
		nv.setErrorMessage(Utilities.getMessage("global.error.invalidNumberParam", attribute.getLabel(), lang));
		question.addValidator(nv);
		// Add required validator
		if (attribute.isRequired()) {
			ValidatorNumeric validator = new ValidatorNumeric(1, 5);
			validator.setErrorMessage(Utilities.getMessage("global.error.attributeRequired", attribute.getLabel(), lang) + ": " + attribute.getLabel());  
			question.addValidator(validator);
		}
		return question;
	}

	private Question createMatrixQuestion(PanelAttribute attribute, QuestionMatrixCell cell, String lang) {
		String name = attribute.getName();
		// The answer cell sits at (0,0) and takes the attribute name. An image cell at (1,0) is
		// added only when the image URL is non-empty and not the text "null".
		QuestionMatrix question = new QuestionMatrix(2, 1);
		cell.setName(name);
		question.setCell(cell, 0, 0);
		if (attribute.isRequired()) {
			ValidatorText rv = new ValidatorText(2, 4);
			rv.setErrorMessage(Utilities.getMessage("global.error.attributeRequired", attribute.getLabel(), lang) + ": " + attribute.getLabel());  
			rv.setTargetIndex1(0);
			rv.setTargetIndex2(0);
			question.addValidator(rv);
		}
		String imageUrl = attribute.getImageUrl();
		if (!Utilities.isNullOrEmpty(imageUrl) && !imageUrl.equalsIgnoreCase("null")) {
			QuestionMatrixCell imageCell = new QuestionMatrixCell();
			imageCell.setType(8);
			imageCell.setLabel(imageUrl);
			question.setCell(imageCell, 1, 0);
		}
		question.setQuestionType(4);
		question.setQuestionLayout("horizontal");
		question.setQuestionText(buildQuestionHeader(attribute));
		return question;
	}

	private String buildQuestionHeader(PanelAttribute attribute) {
		StringBuffer sb = new StringBuffer();
		sb.append("<table width=\"100%\" cellpadding=0 cellspacing=0 border=0>");
		sb.append("<tr><td class=").append(questionTextClass).append(">");
		// The label is inserted as given inside a one-cell table using questionTextClass, followed
		// by a space.
		sb.append(attribute.getLabel());
		sb.append(" ");
		sb.append("</td>");
		sb.append("</tr></table>");
		return sb.toString();
	}
	
	/**
	 * Configure the given survey according to the default settings for signup surveys
	 * @param survey survey
	 * @param urlBase base of the redirect address
	 * @param lang language
	 */
	private void configureSignupSurvey(SurveyProxy survey, String urlBase, String lang) {
		survey.setSurveyName("Panel signup survey");
		// Authentication type 1, with a fresh random password of passwordLength characters each
		// time a signup survey is built.
		survey.setAuthenticationType(1);
		survey.setPassword(RandomCodeGenerator.randomCode(passwordLength));
		survey.setMultipleSubmissions(true);
		survey.setValidationType(2);
		survey.setFinishButtonText(Utilities.getMessage("button.save", lang));
		survey.setCssUrl(signUpSurveyCssPath);
		survey.setSurveyHeading("");
		// Move the stop date far into the future
		extendSurveyStopDate(survey);
		survey.setHtmlFile(signUpSurveyOpenTag + "<survey>" + signUpSurveyCloseTag);
		survey.setBeforeSurveyTag(signUpSurveyOpenTag);
		survey.setAfterSurveyTag(signUpSurveyCloseTag);
		// The action is appended with "&", so urlBase must already contain a query part. For
		// example, "portal?page=1" becomes "portal?page=1&action=viewProfileSaved".
		StringBuffer sb = new StringBuffer(urlBase);
		sb.append("&").append("action");
		sb.append("=").append(viewProfileSavedAction);
		survey.setRedirectAddress(sb.toString());
		survey.setRedirectAfter(1);
		survey.setCreatedDate(TimeUtil.getLongTime());
		survey.setTimeoutValue(TimeUtil.getLongTime());
		survey.setDisplayQuestionNumber(1);
	}
	
	private void removePanelMapping(long panelId) {
		// Called only after deletePanelData, which still needs the mapping.
		panelMapping.remove(panelId);
	}
	
	private void addPanelMapping(User2 user, long panelId) {
		long userId = user.getUserId();
		// Overwrites any earlier owner recorded for the same panel id.
		panelMapping.put(panelId, new Long(userId));
	}
	
	private void sendNewSignupSurveyEvent(long surveyId, long panelId) {
		// Created with a null source; the survey and panel ids are the event's payload.
		NewSignupSurveyEvent ev = new NewSignupSurveyEvent(null);
		ev.setSurveyId(surveyId);
		ev.setPanelId(panelId);
		EventBusManager.instance().send(ev, 4, 7);
	}
	
	private void sendPreDeleteSignupSurveyEvent(long surveyId, long userId, long panelId) {
		// Carries the user id as well as the survey and panel ids.
		PreDeleteSignupSurveyEvent ev = new PreDeleteSignupSurveyEvent(null);
		ev.setSurveyId(surveyId);
		ev.setUserId(userId);
		ev.setPanelId(panelId);
		EventBusManager.instance().send(ev, 4, 6);
	}
	/**
	 * Processes cluster events
	 * @param event cluster event
	 */
	@Override
	public void handleClusterEvent(ClusterEvent event) {
		// Null events are ignored. Only type 20 is handled, and any exception is logged rather
		// than passed back.
		if (event == null) {
			return;
		}
		try {
			switch (event.getType()) {
				case 20:
					handleUpdatePanelistCountEvent(event);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Utilities.logError(null, e, "PanelManager.handleEvent(): Unable to handle event: " + event.toString());
		}
	}

	private void handleUpdatePanelistCountEvent(ClusterEvent event) {
		// A missing or unparsable panelId attribute parses as 0.
		long panelId = Utilities.parseLong((String)event.getAttribute("panelId"), 0);
		// Only a panel already cached on this node is refreshed. Otherwise the method returns
		// without marking the event consumed.
		Panel2 panel = CacheManager.getPanel(getUserIdForPanel(panelId));
		if (panel == null) {
			return;
		}
		PanelDB db = new PanelDB();
		try {
			// The count is reloaded from the database instead of applying the sender's change, so
			// every node ends with the stored count. On failure the error is logged, but the event
			// is still marked consumed.
			panel.setAttributeCursor(db.countPanelists(panelId));
		} catch (Exception e) {
			log.error("PanelManager.handleUpdatePanelistCountEvent(): unable to update panelist count for panel " + panelId + ": " + Utilities.getStackTraceAsString(e));
		}
		log.debug("PabelManager.handleUpdatePanelistCountEvent(): Panelist count for panel " + panelId + " is updated" );
		event.markConsumed();
	}

	@Override
	public void setId(long id) {
		// Stores the id for getId.
		this.entityId = id;
	}

	@Override
	public long getId() {
		return entityId;
	}

}
