/*
 * Keeps each panel owner's sign-up survey definition (a Panel2 made of attribute groups) loaded,
 * edited and published through one process-wide instance. A static map from panel id to owner user
 * id is loaded from PanelDB when the instance is built and kept current by loadSurvey and the
 * deletion paths; it backs the ownership checks and lookups, while the Panel2 objects themselves
 * sit in CacheManager keyed by owner user id. Each edit method changes the database first, then
 * the in-memory panel, renumbers sort orders and ends with saveSurvey, which persists and then
 * refreshes the cache. publishSurvey turns the panel into a survey of pages and questions,
 * replacing any survey published earlier, and announces both steps on the event bus.
 * Panelist-deletion events and cluster events feed back into the same map and cached panels.
 */
package app.panelist;

import errors.SurveyException;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.ClusterEvent;
import com.bridalix.survey.business.ClusterListener;
import com.bridalix.survey.business.ClusterManager;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.database.PanelDB;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.NewSignupSurveyEvent;
import com.bridalix.survey.event.events.PostDeletePanelistsEvent;
import com.bridalix.survey.event.events.PreDeleteSignupSurveyEvent;
import com.bridalix.survey.panel.DeletePanelistThread;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeGroup;
import com.bridalix.survey.panel.PanelAttributeSelectionItem;
import com.bridalix.survey.panel.SampleDefinitionInfoList;
import com.bridalix.survey.panel.SampleDefinitionManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * Acts both as an event-bus listener (panelist deletions) and as a cluster listener (panelist
 * counts). The constructor registers it with both, so every instance that finishes construction is
 * wired in.
 */
public class SignupSurveyCache implements IEventListener, ClusterListener {

	private static final String PROFILE_SAVED_KEY = "viewProfileSaved";
	protected static Logger logger = Logger.getLogger(Strings.StringTable.get(123070));
	private static final int SIGNUP_PRIORITY = 10;
	private static final String SIGNUP_CSS_PATH = "panelPortal/include/signupSurvey.css";
	private static final String SIGNUP_DIV_OPEN = "<div id=\"signUpSurvey\">";
	private static final String DIV_CLOSE = "</div>";
	private static final String PORTAL_QUESTION_CLASS = "portalQuestionText";
	private static final int DEFAULT_FIELD_SIZE = 30;
	/**
	 * Assigned only at the end of a successful constructor run, after the owner map has loaded.
	 */
	private static SignupSurveyCache instance;
	/**
	 * Maps panel id to the owner's user id (see cachePanel). It is static and shared by all
	 * callers through the singleton. A missing key is read as "no sign-up survey" by getSurveyId
	 * (-1) and isActive (false).
	 */
	private static LongKeyMap panelUsers;
	/**
	 * Holds only the value passed through setVersion/getVersion. It is unrelated to the
	 * panel-to-owner map.
	 */
	private long surveyId;

	/**
	 * If no instance exists yet, the constructor below stores itself into instance, so later calls
	 * return that object.
	 */
	public static SignupSurveyCache getInstance() {
		if (instance != null)
			return instance;
		else
			return new SignupSurveyCache();
	}

	private SignupSurveyCache() {
		// A second construction after instance is set is refused by the else branch, which keeps
		// the map and the listener registrations single.
		if (instance == null) {
			try {
				// Load the panel owner map.
				panelUsers = loadPanelOwnerMap();
			} catch (SurveyException ex) {
				// If loading fails, construction aborts with the wrapped stack trace. The instance
				// field has not been assigned by then.
				throw new IllegalStateException(Strings.StringTable.get(171006) + Utilities.getStackTraceAsString(ex));
			}
			// Set only after the map has loaded. When loading fails, instance stays null and the
			// next getInstance call tries again.
			instance = this;

			// Listen for panelist deletion events.
			EventBusManager.instance().addListener(this, 6, 0);

			// The cluster registration happens only on installations with enterprise features. On
			// other installations onEvent is never wired in.
			if (SystemGlobals.hasEnterpriseFeatures())
				ClusterManager.getInstance().registerListener(this, 20);
		} else {
			throw new IllegalStateException(Strings.StringTable.get(157378));
		}
	}

	/**
	 * Answers from the panel cache first and only reaches the database on a cache miss. A
	 * non-positive id is rejected before any lookup.
	 */
	public boolean hasSignupSurvey(long panelId) throws SurveyException {
		if (panelId <= 0)
			throw new IllegalArgumentException(Strings.StringTable.get(170916) + panelId);
		try {
			if (CacheManager.getPanel(panelId) != null)
				return true;
			PanelDB dao = new PanelDB();
			return dao.panelExist(panelId);
		} catch (PersistenceException ex) {
			// Persistence errors are re-thrown after this method's trace is appended, so the
			// caller sees the whole call chain.
			ex.addMethodCallTrace(Strings.StringTable.get(170970));
			throw ex;
		}
	}

	/**
	 * The map value for panelId is the owner's user id, although the local is named surveyId. It
	 * is used to fetch the owner as the system user, and loadSurvey then resolves the owner's
	 * panel.
	 */
	public Panel2 getSignupSurvey(long panelId) throws SurveyException, AccessDeniedException {
		long surveyId = getSurveyId(panelId);
		// getSurveyId returns -1 for an unmapped panel, so an unknown panel id ends here with
		// IllegalArgumentException.
		if (surveyId <= -1)
			throw new IllegalArgumentException(Strings.StringTable.get(170802));
		User2 owner = null;
		try {
			owner = UserManager.getUserById(SystemGlobals.getSystemUser(), surveyId);
		} catch (PersistenceException ex) {
			ex.addMethodCallTrace(Strings.StringTable.get(170885));
			throw ex;
		} catch (SurveySecurityException e) {
			e.addMethodCallTrace(Strings.StringTable.get(170885));
			throw e;
		}
		return loadSurvey(owner);
	}

	/**
	 * Resolves the owner's panel in three steps. It returns the cached panel if present. Otherwise
	 * it loads the stored panel. If no panel is stored, or the stored one has status 1 (the status
	 * set by completeSurvey), it builds and inserts a fresh default panel. Either way the result
	 * is cached under the owner id and the panel-id-to-owner mapping is recorded.
	 */
	public Panel2 loadSurvey(User2 owner) throws SurveyException {
		long panelId = owner.getUserId();
		Panel2 panel = CacheManager.getPanel(panelId);
		if (panel != null)
			return panel;
		PanelDB dao = new PanelDB();
		try {
			boolean needCreation = true;
			if (dao.panelExist(panelId)) {
				needCreation = false;
				panel = new Panel2(panelId);
				dao.loadPanel(panel);
				// Status 1 causes a completed panel to be replaced by a new default one instead of
				// being reused.
				if (panel.getStatus() == 1)
					needCreation = true;
			}
			if (needCreation) {
				panel = createDefaultPanel(owner);
				dao.createPanel(panel);
			}
			// The cache key is the owner's user id, not the panel id. flushPanel in completeSurvey
			// and the lookup in refreshPanelFromCluster rely on that key.
			CacheManager.putPanelByUserId(panel, panelId);
			cachePanel(owner, panel.getPanelId());
		} catch (PersistenceException ex) {
			ex.addMethodCallTrace(Strings.StringTable.get(170778));
			throw ex;
		}
		return panel;
	}

	/**
	 * Marks the panel completed (status 1) and saves it, then tears down its data. With panelists
	 * present (attribute cursor above 0), the work goes to a DeletePanelistThread of type 1.
	 * Otherwise the panel data and mapping are deleted at once, the same work handleEvent does for
	 * deletion type 1. Flushing the cache means the next loadSurvey goes to the database and,
	 * seeing status 1, builds a new default panel.
	 */
	public void completeSurvey(User2 owner) throws SurveyException {
		Panel2 panel = loadSurvey(owner);
		long panelId = panel.getPanelId();
		long surveyId = owner.getUserId();
		try {
			panel.setStatus(1);
			saveSurvey(owner, panel);
			// Example: a cursor of 12 takes the thread path; a cursor of 0 deletes synchronously
			// in this call.
			final boolean hasData = (panel.getAttributeCursor() > 0);
			if (hasData)
				new DeletePanelistThread(panelId, 1).start();
			else {
				deletePanelData(panelId);
				removeFromCache(panel.getPanelId());
			}
			// The owner id is the repository key, because loadSurvey stores the panel under
			// owner.getUserId().
			CacheManager.flushPanel(surveyId);
		} catch (PersistenceException ex) {
			ex.addMethodCallTrace(Strings.StringTable.get(169717));
			throw ex;
		} catch (app.exception.SurveyException ex) {
			// Errors of the other SurveyException type are rewrapped with code 2 and the stack
			// trace as text.
			throw new SurveyException(2, Strings.StringTable.get(169717) + Utilities.getStackTraceAsString(ex));
		}
	}

	/**
	 * The caller-supplied panelId must match the owner's own panel, otherwise access is denied.
	 * The type-0 deletion thread it starts matches the handleEvent branch that resets the
	 * attribute cursor to 0.
	 */
	public void startSurvey(User2 owner, long panelId) throws AccessDeniedException, SurveyException {
		Panel2 panel = loadSurvey(owner);
		if (panel.getPanelId() != panelId)
			throw new AccessDeniedException(Strings.StringTable.get(85923) + owner + Strings.StringTable.get(170644) + panelId);
		new DeletePanelistThread(panelId, 0).start();
	}

	// -----------------------------------------------------------------------------------

	public void saveSurvey(User2 owner, Panel2 panel) throws app.exception.SurveyException {
		// Quick validation.
		if (panel.getPanelId() <= 0 || panel.getUserId() <= 0) {
			app.exception.SurveyException error = new app.exception.SurveyException(Strings.StringTable.get(170603));
			error.addTrace(Strings.StringTable.get(170576));
			throw error;
		}
		PanelDB dao = new PanelDB();
		try {
			// The modified date is stamped before the update so the stored row and the cached
			// panel carry the same time.
			panel.setModifiedDate(SystemClock.getCurrentTime());
			dao.updatePanel(panel);
		} catch (PersistenceException ex) {
			ex.addMethodCallTrace(Strings.StringTable.get(170576));
			throw ex;
		}
		// The cache is updated only after the database update succeeds. A persistence failure
		// leaves the cached copy untouched.
		CacheManager.updatePanel(panel);
	}

	// -----------------------------------------------------------------------------------

	public void updatePage(User2 owner, Panel2 panel, PanelAttributeGroup category) throws app.exception.SurveyException {
		// Ownership is checked against the static map: the owner's user id must equal the owner
		// recorded for this panel's id. A null owner is denied.
		if (owner != null && owner.getUserId() == getSurveyId(panel.getPanelId())) {
			PanelDB dao = new PanelDB();
			try {
				// The category row is inserted at index getGroupCount() before addGroup runs, so
				// the stored position equals the new group's index at the end of the list.
				dao.insertCategory(panel.getPanelId(), category, panel.getGroupCount());
				panel.addGroup(category);
				ArrayList attribs = new ArrayList();
				// The category is emptied first because appendQuestion inserts into the same
				// category. Re-appending each attribute one by one stores it and gives it a fresh
				// sort order without duplicates.
				while (category.getAttributeCount() > 0) {
					attribs.add(category.getAttribute(0));
					category.removeAttribute(0);
				}
				for (int i = 0; i < attribs.size(); i++) {
					PanelAttribute attrib = (PanelAttribute) attribs.get(i);
					// A sort order of -1 tells appendQuestion to append at the current end. The
					// attributes therefore keep their original relative order, numbered 0..n-1.
					attrib.setSortOrder(-1);
					appendQuestion(owner, panel, category, attrib);
				}
				// appendQuestion already saves after each attribute. This final save also covers a
				// category that had no attributes.
				saveSurvey(owner, panel);
			} catch (SurveyException ex) {
				ex.addTrace(Strings.StringTable.get(170576));
				throw ex;
			}
		} else {
			throw new AccessDeniedException(Strings.StringTable.get(170471) + owner + Strings.StringTable.get(170528) + panel);
		}
	}

	public void movePage(User2 owner, Panel2 panel, int oldPos, int newPos) throws app.exception.SurveyException {
		if (owner != null && owner.getUserId() == getSurveyId(panel.getPanelId())) {
			try {
				PanelDB dao = new PanelDB();

				// The database move happens before the in-memory reorder. A failure therefore
				// leaves the panel's group list as it was.
				dao.movePanelCategory(panel, oldPos, newPos);
				PanelAttributeGroup category = panel.getGroup(oldPos);
				panel.removeGroup(oldPos);
				panel.insertGroup(newPos, category);
				// The cached entry (keyed by owner user id) is dropped. saveSurvey then calls
				// CacheManager.updatePanel with the reordered panel.
				CacheManager.removePanel(panel.getUserId());

				// Any structural edit disables the panel. It is enabled again only by
				// publishSurvey once a fresh survey is built.
				panel.setEnabled(false);
				saveSurvey(owner, panel);
			} catch (SurveyException ex) {
				ex.addTrace(Strings.StringTable.get(170539));
				throw ex;
			}
		} else {
			throw new AccessDeniedException(Strings.StringTable.get(170471) + owner + Strings.StringTable.get(170528) + panel);
		}
	}

	public void removePage(User2 owner, Panel2 panel, int pos) throws app.exception.SurveyException {
		PanelAttributeGroup category = panel.getGroup(pos);
		// Only empty pages can be removed. A page that still holds questions raises
		// IllegalArgumentException naming the page and its id before anything is deleted.
		if (category.getAttributeCount() > 0)
			throw new IllegalArgumentException(Strings.StringTable.get(170423) + category.getName() + Strings.StringTable.get(124229) + category.getId()
					+ Strings.StringTable.get(170450));
		try {
			PanelDB dao = new PanelDB();
			dao.deleteCategory(panel.getPanelId(), category.getId(), pos);
			panel.removeGroup(pos);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170393));
			throw ex;
		}
	}

	/**
	 * Rewrites the stored category at catindex from its current in-memory state and disables the
	 * panel until it is published again.
	 */
	public void clearPage(User2 owner, Panel2 panel, int catindex) throws app.exception.SurveyException {
		PanelAttributeGroup category = panel.getGroup(catindex);
		panel.setEnabled(false);
		try {
			PanelDB dao = new PanelDB();
			dao.updateCategory(category, catindex);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170393));
			throw ex;
		}
	}

	// -----------------------------------------------------------------------------------

	public void appendQuestion(User2 owner, Panel2 panel, PanelAttributeGroup category, PanelAttribute attribute) throws app.exception.SurveyException {
		try {
			PanelDB dao = new PanelDB();

			// A negative sort order means "append". Example: with 3 attributes and a sort order of
			// -1, the insert goes to position 3.
			int insertPosition = attribute.getSortOrder();
			if (insertPosition < 0)
				insertPosition = category.getAttributeCount();
			dao.insertPanelAttribute(attribute, category.getId(), insertPosition);
			category.insertAttribute(insertPosition, attribute);

			// After any insert, all sort orders are renumbered to 0..n-1 so they match list
			// positions. Later index-based calls such as moveQuestionBetweenPages depend on that.
			for (int i = 0; i < category.getAttributeCount(); i++)
				category.getAttribute(i).setSortOrder(i);
			panel.setEnabled(false);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170393));
			throw ex;
		}
	}

	public void insertQuestion(User2 owner, Panel2 panel, PanelAttributeGroup category, PanelAttribute attribute, int insertPosition)
			throws app.exception.SurveyException {
		try {
			// Valid positions run from 0 to the current count inclusive. With 4 attributes, 0
			// through 4 are accepted (4 appends) and 5 is rejected.
			if (0 > insertPosition || insertPosition > category.getAttributeCount())
				throw new IllegalArgumentException(Strings.StringTable.get(170312) + insertPosition + Strings.StringTable.get(170374)
						+ category.getAttributeCount());
			PanelDB dao = new PanelDB();
			dao.insertPanelAttribute(attribute, category.getId(), insertPosition);
			category.insertAttribute(insertPosition, attribute);

			for (int i = 0; i < category.getAttributeCount(); i++)
				category.getAttribute(i).setSortOrder(i);
			panel.setEnabled(false);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170393));
			throw ex;
		}
	}

	public void moveQuestion(User2 owner, PanelAttributeGroup category, int oldPos, int newPos) throws app.exception.SurveyException {
		if (0L <= category.getId())
			new app.exception.SurveyException(Strings.StringTable.get(170240)).addTrace(Strings.StringTable.get(170278));
		// The panel to save is resolved from the owner through loadSurvey rather than passed in.
		// The category must therefore belong to the panel cached for that owner for the save to
		// include the change.
		Panel2 panel = loadSurvey(owner);
		try {
			PanelDB dao = new PanelDB();
			dao.movePanelAttribute(category, oldPos, newPos);
			// The attribute is read only after the database move, from the still-unchanged list,
			// then removed at oldPos and re-added at newPos.
			PanelAttribute attribute = category.getAttribute(oldPos);
			category.removeAttribute(oldPos);
			category.addAttributeAt(newPos, attribute);

			for (int i = 0; i < category.getAttributeCount(); i++)
				category.getAttribute(i).setSortOrder(i);
			panel.setEnabled(false);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170278));
			throw ex;
		}
	}

	public void removeQuestion(User2 owner, Panel2 panel, PanelAttributeGroup category, int index) throws app.exception.SurveyException {
		PanelAttribute attribute = category.getAttribute(index);
		try {
			PanelDB dao = new PanelDB();
			// The index is both the list position and the stored position. This holds because
			// every edit renumbers sort orders to 0..n-1.
			dao.deletePanelAttribute(category.getId(), attribute.getAttributeId(), index);
			category.removeAttribute(index);
			for (int i = 0; i < category.getAttributeCount(); i++)
				category.getAttribute(i).setSortOrder(i);
			panel.setEnabled(false);
			saveSurvey(owner, panel);
			// The owner's sample definitions are revalidated after the save, since they can refer
			// to the removed question.
			SampleDefinitionManager.getInstance().validateSampleDefinitions(owner);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170204));
			throw ex;
		}
	}

	public void moveQuestionBetweenPages(User2 owner, Panel2 panel, PanelAttributeGroup oldCat, PanelAttributeGroup newCat, PanelAttribute attribute,
			PanelAttribute referenceAttribute) throws app.exception.SurveyException {
		try {
			PanelDB dao = new PanelDB();

			// The moving attribute's sort order is used as its index in oldCat, and the reference
			// attribute's sort order as the target index in newCat.
			int insertPosition = attribute.getSortOrder();
			int referencePosition = referenceAttribute.getSortOrder();

			dao.deletePanelAttribute(oldCat.getId(), attribute.getAttributeId(), insertPosition);
			oldCat.removeAttribute(insertPosition);

			// On the same page, removing an entry before the target shifts the target down by one.
			// Example: removing at 1 with the target at 4 leaves the target at 3.
			if (oldCat.getId() == newCat.getId() && insertPosition < referencePosition)
				referencePosition--;

			// What is inserted at the computed position is referenceAttribute, the second
			// attribute argument.
			dao.insertPanelAttribute(referenceAttribute, newCat.getId(), referencePosition);
			newCat.insertAttribute(referencePosition, referenceAttribute);

			// Both pages are renumbered to 0..n-1. When oldCat and newCat are the same group, the
			// second loop repeats the first.
			for (int i = 0; i < oldCat.getAttributeCount(); i++)
				oldCat.getAttribute(i).setSortOrder(i);

			for (int i = 0; i < newCat.getAttributeCount(); i++)
				newCat.getAttribute(i).setSortOrder(i);
			panel.setEnabled(false);
			saveSurvey(owner, panel);
			SampleDefinitionManager.getInstance().validateSampleDefinitions(owner);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170204));
			throw ex;
		}
	}

	// -----------------------------------------------------------------------------------

	public String panelKey(Panel2 panel) {
		return null;
	}

	/**
	 * The panel's start date holds the id of the survey published earlier (0 if none). It is first
	 * used to remove that survey and afterwards set to the new survey's id.
	 */
	public void publishSurvey(User2 owner, String language) throws app.exception.SurveyException {
		try {
			Panel2 panel = loadSurvey(owner);
			long originalSurveyId = panel.getStartDate();
			long panelId = panel.getPanelId();

			if (originalSurveyId > 0) {
				// The pre-delete event and the sign-up record deletion come first. The start date
				// is then cleared so the panel no longer refers to the old survey even if deleting
				// the survey itself fails.
				fireBeforeDelete(originalSurveyId, owner.getUserId(), panelId);
				try {
					PanelDB dao = new PanelDB();
					dao.deleteSignUpSurveyBySurvey(originalSurveyId);
				} catch (PersistenceException ex) {
					ex.addMethodCallTrace(Strings.StringTable.get(169950));
					throw ex;
				}
				panel.setStartDate(0L);
				try {
					// Failure to delete the old survey is logged with its stack trace and not
					// re-thrown, so publishing still goes ahead.
					SurveyManager2.deleteSurvey(owner, originalSurveyId);
					logger.info(Strings.StringTable.get(169984) + panelId + Strings.StringTable.get(170013) + originalSurveyId);
				} catch (Throwable e) {
					logger.warn(Strings.StringTable.get(170043) + originalSurveyId + Strings.StringTable.get(170122) + panelId
							+ Strings.StringTable.get(2018) + Utilities.getStackTraceAsString(e));
				}
			}

			// Each publish creates a new survey in the fixed sign-up folder, owned by the panel
			// owner.
			SurveyProxy survey = SurveyManager2.createSurvey(owner, signupFolder().getFolderId(), Strings.StringTable.get(170134), 0);
			long surveyId = survey.getSurveyId();

			survey.setAttribute(Strings.StringTable.get(94787), Boolean.toString(true));

			// The language argument is passed on in buildSurveyPages' url position and becomes the
			// start of the survey's redirect address in configureSurvey. The owner's preferred
			// language is the locale for texts.
			buildSurveyPages(panel, survey, language, owner.getPreferences().getLanguage());
			SurveyManager2.updateSurvey(owner, survey);
			// The survey's lock is released after its update and before the panel is saved. A
			// failure in saveSurvey therefore leaves the new survey stored and unlocked but not
			// recorded on the panel.
			survey.releaseLock();
			panel.setStartDate(surveyId);
			panel.setEnabled(true);
			// The panel is enabled and points to the new survey only after the survey is fully
			// stored. The creation event fires after that save.
			saveSurvey(owner, panel);
			fireSurveyCreated(surveyId, panelId);
			logger.info(Strings.StringTable.get(170145) + panelId + Strings.StringTable.get(170174) + survey.getSurveyId());
		} catch (app.exception.SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(169950));
			throw ex;
		}
	}

	/**
	 * Increments the panel's attribute cursor, which refreshPanelFromCluster sets to the stored
	 * panelist count. On enterprise installations other cluster nodes are asked to reset sessions
	 * for this panel.
	 */
	public void closeSurvey(long panelId) throws app.exception.SurveyException {
		Panel2 panel = null;
		try {
			panel = getSignupSurvey(panelId);
			panel.incrementAttributeCursor();
			if (SystemGlobals.hasEnterpriseFeatures())
				ClusterManager.getInstance().broadcastSessionReset(panelId);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(169913));
			throw ex;
		} catch (AccessDeniedException e) {
			e.addTrace(Strings.StringTable.get(169913));
			throw e;
		}
	}

	/**
	 * The decrementing counterpart of closeSurvey, with the same cluster broadcast.
	 */
	public void archiveSurvey(long panelId) throws app.exception.SurveyException {
		Panel2 panel = null;
		try {
			panel = getSignupSurvey(panelId);
			panel.decrementAttributeCursor();
			if (SystemGlobals.hasEnterpriseFeatures())
				ClusterManager.getInstance().broadcastSessionReset(panelId);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(169876));
			throw ex;
		} catch (AccessDeniedException e) {
			e.addTrace(Strings.StringTable.get(169876));
			throw e;
		}
	}

	/**
	 * Pushes an expiry that has already passed 25600 days past now. 25600 × 24 × 60 × 60 × 1000 =
	 * 2,211,840,000,000 ms, computed in long arithmetic because of the L suffix. A stop date still
	 * in the future is left alone.
	 */
	public void applyExpiry(SurveyProxy survey) throws BusinessLockException, AccessDeniedException {
		long timestamp = SystemClock.getCurrentTime();
		if (survey.getStopDate() <= timestamp)
			survey.setStopDate(timestamp + 25600L * 24 * 60 * 60 * 1000);
	}

	// -----------------------------------------------------------------------------------

	public long getSurveyId(long panelId) {
		// Returns the owner user id recorded for the panel, or -1 when the panel is unmapped.
		Long surveyId = (Long) panelUsers.get(panelId);
		if (surveyId == null)
			return -1L;
		return surveyId.longValue();
	}

	/**
	 * False when the panel has no mapping or when its panel is completed (status 1). Otherwise
	 * getSignupSurvey loads the panel, which can create and store a default panel, and the result
	 * is true.
	 */
	public boolean isActive(long panelId) throws SurveyException, AccessDeniedException {
		Long surveyId = (Long) panelUsers.get(panelId);
		if (surveyId == null)
			return false;

		Panel2 cacheSurvey = getInstance().getSignupSurvey(panelId);
		if (cacheSurvey.getStatus() == 1)
			return false;

		return true;
	}

	// -----------------------------------------------------------------------------------
	// Panel delete event handler.
	// -----------------------------------------------------------------------------------

	@Override
	public void handleEvent(Event e) {
		// Only PostDeletePanelistsEvent is handled; every other event is ignored.
		if (e instanceof PostDeletePanelistsEvent) {
			onPanelDeleted(e);
		}
	}

	private void onPanelDeleted(Event e) {
		PostDeletePanelistsEvent evt = (PostDeletePanelistsEvent) e;
		long panelId = evt.getPanelId();
		// Deletion type 0 resets the attribute cursor to 0. Type 1 deletes the panel data and its
		// mapping, as completeSurvey does without panelists. Other types do nothing.
		int countType = evt.getDeletionType();
		try {
			switch (countType) {
			case 0:
				getSignupSurvey(panelId).setAttributeCursor(0);
				break;

			case 1:
				deletePanelData(panelId);
				removeFromCache(panelId);
				break;
			}
		} catch (Exception ex) {
			// Failures are logged with the panel id and stack trace and never propagate back to
			// the event bus.
			logger.warn(Strings.StringTable.get(169776) + panelId + Strings.StringTable.get(2018) + Utilities.getStackTraceAsString(ex));
		}
	}

	// -----------------------------------------------------------------------------------
	// Private methods.
	// -----------------------------------------------------------------------------------

	private LongKeyMap loadPanelOwnerMap() throws SurveyException {
		LongKeyMap idMap = null;
		PanelDB dao = new PanelDB();
		try {
			// The mapping comes straight from PanelDB. Keys not present there are treated as
			// having no sign-up survey until loadSurvey adds them.
			idMap = dao.loadPanelMapping();
		} catch (PersistenceException ex) {
			ex.addMethodCallTrace(Strings.StringTable.get(169744));
			throw ex;
		}
		return idMap;
	}

	private SurveyFolder signupFolder() throws SurveyException {
		return SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), -5L);
	}

	/**
	 * Resolves the owner through the map, deletes each of the owner's sample definitions one by
	 * one, then deletes the panel row. The owner lookup needs the mapping, so callers remove it
	 * only after this call.
	 */
	private void deletePanelData(long panelId) throws app.exception.SurveyException {

		try {
			User2 user = UserManager.getUserById(SystemGlobals.getSystemUser(), SignupSurveyCache.getInstance().getSurveyId(panelId));

			// Delete all persistent sample definitions.
			SampleDefinitionInfoList sampleDefinitions = SampleDefinitionManager.getInstance().getSampleDefinitionList(user);
			// A null sample definition list is tolerated by the loop condition and skips straight
			// to deleting the panel.
			for (int i = 0; sampleDefinitions != null && i < sampleDefinitions.size(); i++) {
				long sid = sampleDefinitions.getInfo(i).getSampleDefinitionId();
				SampleDefinitionManager.getInstance().deleteSampleDefinition(user, sid);
			}

			PanelDB dao = new PanelDB();
			dao.deletePanel(panelId);
		} catch (PersistenceException ex) {
			ex.addMethodCallTrace(Strings.StringTable.get(169717));
			throw ex;
		}
	}

	/**
	 * Builds the unsaved starter panel for an owner: one category holding six attributes with
	 * localized names, labels and options. The caller inserts it with dao.createPanel. The types
	 * set here choose the questions in toQuestion: type 2 with selection type 0 becomes a
	 * dropdown, type 2 with selection type 1 multiple choice, type 0 a single text cell, and type
	 * 5 a numeric question with decimal level 1.
	 */
	private Panel2 createDefaultPanel(User2 owner) {
		String locale = owner.getPreferences().getLanguage();

		// The panel is constructed from the owner's user id, the same id loadSurvey uses as the
		// cache key.
		Panel2 panel = new Panel2(owner.getUserId());

		// CATEGORY 0

		PanelAttributeGroup category = new PanelAttributeGroup();
		category.setName(Utilities.getText(Strings.StringTable.get(168764), locale));

		// PanelAttribute 0

		PanelAttribute attribute = new PanelAttribute();
		attribute.setType(2);
		attribute.setName(Utilities.getText(Strings.StringTable.get(168804), locale));
		attribute.setLabel(Utilities.getText(Strings.StringTable.get(168837), locale));
		attribute.setSelectionType(0);
		attribute.setSelectionMode(0);

		PanelAttributeSelectionItem option = null;
		String opt = Utilities.getText(Strings.StringTable.get(168869), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);

		// Runs for age = 20, 30, 40 and 50, giving four range items such as 20…29 and 50…59 joined
		// by a fixed separator. With the leading and trailing items the dropdown has six options.
		for (int age = 20; age < 60; age += 10) {
			opt = age + Strings.StringTable.get(8005) + (age + 9);
			option = new PanelAttributeSelectionItem(opt);
			attribute.addSelectionItem(option);
		}

		opt = Utilities.getText(Strings.StringTable.get(168904), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);

		category.addAttribute(attribute);

		// PanelAttribute 1

		attribute = new PanelAttribute();
		attribute.setType(0);
		attribute.setName(Utilities.getText(Strings.StringTable.get(168938), locale));
		attribute.setLabel(Utilities.getText(Strings.StringTable.get(168975), locale));
		category.addAttribute(attribute);

		// PanelAttribute 2

		attribute = new PanelAttribute();
		attribute.setType(2);
		attribute.setSelectionType(1);
		attribute.setSelectionMode(0);
		attribute.setName(Utilities.getText(Strings.StringTable.get(169011), locale));
		attribute.setLabel(Utilities.getText(Strings.StringTable.get(169047), locale));

		opt = Utilities.getText(Strings.StringTable.get(169082), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);

		opt = Utilities.getText(Strings.StringTable.get(169117), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);
		category.addAttribute(attribute);

		// PanelAttribute 3

		attribute = new PanelAttribute();
		attribute.setType(2);
		attribute.setSelectionType(0);
		attribute.setSelectionMode(0);
		attribute.setName(Utilities.getText(Strings.StringTable.get(169154), locale));
		attribute.setLabel(Utilities.getText(Strings.StringTable.get(169197), locale));

		opt = Utilities.getText(Strings.StringTable.get(169239), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);

		opt = Utilities.getText(Strings.StringTable.get(169284), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);

		opt = Utilities.getText(Strings.StringTable.get(169328), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);

		opt = Utilities.getText(Strings.StringTable.get(169375), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);

		opt = Utilities.getText(Strings.StringTable.get(169421), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);

		opt = Utilities.getText(Strings.StringTable.get(169466), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);

		opt = Utilities.getText(Strings.StringTable.get(169511), locale);
		option = new PanelAttributeSelectionItem(opt);
		attribute.addSelectionItem(option);
		category.addAttribute(attribute);

		// PanelAttribute 4

		attribute = new PanelAttribute();
		attribute.setType(5);
		attribute.setName(Utilities.getText(Strings.StringTable.get(169564), locale));
		attribute.setLabel(Utilities.getText(Strings.StringTable.get(169602), locale));
		category.addAttribute(attribute);

		// PanelAttribute 5

		attribute = new PanelAttribute();
		attribute.setType(0);
		attribute.setName(Utilities.getText(Strings.StringTable.get(169639), locale));
		attribute.setLabel(Utilities.getText(Strings.StringTable.get(169674), locale));
		category.addAttribute(attribute);

		// Reset list order.
		for (int j = 0; j < category.getAttributeCount(); j++)
			category.getAttribute(j).setSortOrder(j);

		panel.addGroup(category);
		panel.setCreatedDate(SystemClock.getCurrentTime());
		panel.setModifiedDate(SystemClock.getCurrentTime());

		panel.setName(Strings.StringTable.get(169708));
		return panel;
	}

	/**
	 * Turns the panel into survey pages. Each category that has questions becomes one page,
	 * numbered in order. Question positions run continuously from 1 across pages. Every attribute
	 * that depends on another adds one entry to a condition string, which is stored on the survey
	 * after configureSurvey.
	 */
	private void buildSurveyPages(Panel2 panel, SurveyProxy survey, String url, String locale) throws app.exception.SurveyException {
		// Create questions from attributes, one survey page per non-empty category.

		int categories = panel.getGroupCount();
		int firstQuestionPosition = 1;
		int currentPage = 0;

		StringBuffer qc = new StringBuffer(Strings.StringTable.get(3549));
		for (int i = 0; i < categories; i++) {
			PanelAttributeGroup category = panel.getGroup(i);
			// Skip pages that have no questions.
			int attributes = category.getAttributeCount();
			// Empty categories are skipped without advancing currentPage, so page numbers stay
			// consecutive.
			if (attributes == 0)
				continue;
			currentPage++;

			// Create the questions and collect their conditions.

			for (int j = 0; j < attributes; j++) {
				PanelAttribute attribute = category.getAttribute(j);
				Question question = toQuestion(attribute, locale);
				// The attribute id is stored in the question's last-modified field.
				question.setLastModified(attribute.getAttributeId());
				survey.updateQuestion(question);

				PanelAttribute constraint = panel.findAttributeById(attribute.getDependsOnAttributeId());
				if (constraint != null) {
					// A separator goes before every entry except the first, detected by the buffer
					// being longer than one character.
					if (qc.length() > 1)
						qc.append(Strings.StringTable.get(-8466));

					qc.append(Strings.StringTable.get(168706) + JSONObject.escape(constraint.getName()) + Strings.StringTable.get(168719)
							+ JSONObject.escape(attribute.getName()) + Strings.StringTable.get(168730));
				}
			}

			// Example: categories with 3, 0 and 2 questions. Page 1 spans 1–3. The empty category
			// is skipped. Page 2 starts at 4 and ends at 4 + 2 − 1 = 5, and section 1 is closed at
			// question 3.
			int lastQuestionIndex = firstQuestionPosition + attributes - 1;

			SurveySection qv = null;
			if (currentPage == 1) {
				// The first page reuses the section at index 1 of the newly created survey instead
				// of adding one. Its end is set only when a following page exists.
				qv = survey.getSectionAt(1);
			} else {
				// Set last question to the previous page.
				survey.getSectionAt(currentPage - 1).setToQuestion(firstQuestionPosition - 1);
				// Configure this newly created page.
				qv = new SurveySection(firstQuestionPosition, lastQuestionIndex);
				survey.addSection(qv);
				// Sections are stored each time a page is added, after the previous section's end
				// was adjusted.
				survey.storeSurveySections();
			}
			qv.setTitle(category.getName());
			qv.setPageBreak(false);

			firstQuestionPosition = lastQuestionIndex + 1;
		}
		qc.append(Strings.StringTable.get(3551));
		configureSurvey(survey, url, locale);
		survey.setAttribute(Strings.StringTable.get(168733), qc.toString());
	}

	/**
	 * Chooses the question builder by attribute type: 0 single text cell, 1 free text, 2 dropdown
	 * or multiple choice by selection type, 3 matrix, 4 text cell with pattern validation, 5 and 6
	 * numeric with decimal level 1 or 2. Every resulting question then gets the attribute name as
	 * an attribute and the panelist visibility flags.
	 */
	private Question toQuestion(PanelAttribute attribute, String locale) {
		int type = attribute.getType();
		Question question = null;
		switch (type) {
		case 0:
			question = createLanguageQuestion(attribute, locale);
			break;

		case 1:
			question = createFreeText(attribute, locale);
			break;

		case 2:
			if (attribute.getSelectionType() == 0)
				question = createDropdown(attribute, locale);
			else
				question = createMultipleChoice(attribute, locale);
			break;

		case 3:
			question = createMultipleMatrix(attribute, locale);
			break;

		case 4:
			question = createPanelIdQuestion(attribute, locale);
			break;

		case 5:
			question = createNumeric(attribute, 1, locale);
			break;

		case 6:
			question = createNumeric(attribute, 2, locale);
			break;
		}
		question.setAttribute(Strings.StringTable.get(168667), attribute.getName());

		if (attribute.isDisabledForPanelist())
			question.setAttribute(Strings.StringTable.get(168686), Strings.StringTable.get(68888));
		question.setHiddenQuestion(attribute.isHiddenForPanelist());
		return question;
	}

	/**
	 * Each selection item becomes an option with its value (line breaks converted for display) and
	 * image. Selection mode 1 allows several answers, and a required attribute adds a validator
	 * with lower bound 1.
	 */
	private Question createMultipleChoice(PanelAttribute attribute, String locale) {
		QuestionMultiple choice = new QuestionMultiple();
		for (int i = 0; i < attribute.getSelectionItemCount(); i++) {
			PanelAttributeSelectionItem co = attribute.getSelectionItem(i);
			QuestionMultipleOption mo = new QuestionMultipleOption();
			mo.setLayout(1);
			mo.setText(Util.displayLineBreaks(co.getValue()));
			mo.setImage(co.getImageUrl());
			mo.setImageLayout(2);
			choice.addOption(mo);
		}

		choice.setMultipleOn(attribute.getSelectionMode() == 1);
		choice.setColumnCount(1);
		choice.setQuestionType(3);
		choice.setQuestionLayout(Strings.StringTable.get(167360));
		if (attribute.isRequired()) {
			ValidatorMultiple rule = new ValidatorMultiple(3, 2);
			rule.setLongValue1(1L);
			// The error message is the localized required-field message followed by a fixed
			// separator and the label.
			rule.setErrorMessage(Utilities.getMessage(Strings.StringTable.get(167329), attribute.getLabel(), locale) + Strings.StringTable.get(2018) + attribute.getLabel());
			choice.addValidator(rule);
		}
		choice.setQuestionText(describe(attribute));
		return choice;
	}

	/**
	 * Dropdown items pair each selection item's name with its value and keep list order, since
	 * sorting is switched off.
	 */
	private Question createDropdown(PanelAttribute attribute, String locale) {
		QuestionDropdown question = new QuestionDropdown();
		int sz = attribute.getSelectionItemCount();

		Dropdown dropdown = new Dropdown();
		dropdown.setSortOn(false);
		ArrayList items = new ArrayList();
		for (int i = 0; i < sz; i++) {
			PanelAttributeSelectionItem co = attribute.getSelectionItem(i);
			items.add(new DropdownItem(co.getName(), co.getValue()));
		}
		dropdown.setItems(items);

		dropdown.setMultipleOn(attribute.getSelectionMode() == 1);
		// Only multi-select dropdowns get an explicit visible size: 21 or more items show 8 rows,
		// up to 20 items show 5.
		if (dropdown.getMultipleOn()) {
			if (sz > 20)
				dropdown.setDropdownSize(8);
			else
				dropdown.setDropdownSize(5);
		}
		question.setDropdown(dropdown);

		question.setQuestionType(5);
		question.setQuestionLayout(Strings.StringTable.get(167360));
		if (attribute.isRequired()) {
			ValidatorDropdown rule = new ValidatorDropdown(7, 2);
			rule.setLongValue1(1L);
			rule.setErrorMessage(Utilities.getMessage(Strings.StringTable.get(167329), attribute.getLabel(), locale) + Strings.StringTable.get(2018) + attribute.getLabel());
			question.addValidator(rule);
		}
		question.setQuestionText(describe(attribute));
		return question;
	}

	/**
	 * A single text-entry cell of the default width, with validation and text added by
	 * createMatrix.
	 */
	private Question createLanguageQuestion(PanelAttribute attribute, String locale) {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		cell.setMatrixCellType(5);
		cell.setFieldSize(DEFAULT_FIELD_SIZE);
		return createMatrix(attribute, cell, locale);
	}

	private Question createFreeText(PanelAttribute attribute, String locale) {
		Question fq = new Question();
		fq.setFreeTextOn(true);
		fq.setQuestionType(0);
		fq.setQuestionLayout(Strings.StringTable.get(167360));
		fq.setQuestionText(describe(attribute));
		if (attribute.isRequired()) {
			ValidatorText rule = new ValidatorText(2, 1);
			rule.setErrorMessage(Utilities.getMessage(Strings.StringTable.get(167329), attribute.getLabel(), locale) + Strings.StringTable.get(2018) + attribute.getLabel());
			fq.addValidator(rule);
		}
		return fq;
	}

	/**
	 * The attribute's required flag is cleared on the attribute itself before createMatrix runs,
	 * so this question never gets a required validator and the attribute stays non-required
	 * afterwards.
	 */
	private Question createMultipleMatrix(PanelAttribute attribute, String locale) {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		cell.setMatrixCellType(3);
		attribute.setRequired(false);
		return createMatrix(attribute, cell, locale);
	}

	/**
	 * Adds a pattern validator that checks input against the attribute's date pattern, with
	 * element and question ids of 0. The error message is built from the label and the pattern.
	 */
	private Question createPanelIdQuestion(PanelAttribute attribute, String locale) {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		cell.setMatrixCellType(5);
		cell.setFieldSize(DEFAULT_FIELD_SIZE);
		Question helpLabel = createMatrix(attribute, cell, locale);

		long elementId = 0;
		long questionId = 0;

		ValidatorText p = new ValidatorText(2, 21);
		p.setLongValue1(elementId);
		p.setLongValue2(questionId);
		p.setTextValue(attribute.getDatePattern());
		String[] args = { attribute.getLabel(), attribute.getDatePattern() };
		p.setErrorMessage(Utilities.getMessage(Strings.StringTable.get(168484), args, locale));
		helpLabel.addValidator(p);

		if (attribute.isRequired()) {
			ValidatorText rule = new ValidatorText(2, 4);
			rule.setErrorMessage(Utilities.getMessage(Strings.StringTable.get(167329), attribute.getLabel(), locale) + Strings.StringTable.get(2018) + attribute.getLabel());
			rule.setTargetIndex1(0);
			rule.setTargetIndex2(0);
			helpLabel.addValidator(rule);
		}
		return helpLabel;
	}

	/**
	 * Always adds a format validator. A required validator is added only when the attribute is
	 * required.
	 */
	private Question createNumeric(PanelAttribute attribute, int decimalLevel, String locale) {
		QuestionNumeric fq = new QuestionNumeric();
		fq.setNumericType(decimalLevel);
		fq.setQuestionType(2);
		fq.setQuestionLayout(Strings.StringTable.get(167360));
		fq.setQuestionText(describe(attribute));
		fq.setFieldSize(DEFAULT_FIELD_SIZE);

		ValidatorNumeric formatRule = new ValidatorNumeric(1, 1);
		formatRule.setErrorMessage(Utilities.getMessage(Strings.StringTable.get(168080), attribute.getLabel(), locale));
		fq.addValidator(formatRule);

		if (attribute.isRequired()) {
			ValidatorNumeric mandatoryRule = new ValidatorNumeric(1, 5);
			mandatoryRule.setErrorMessage(Utilities.getMessage(Strings.StringTable.get(167329), attribute.getLabel(), locale) + Strings.StringTable.get(2018) + attribute.getLabel());
			fq.addValidator(mandatoryRule);
		}
		return fq;
	}

	/**
	 * A 2×1 matrix with the input cell at (0,0), named after the attribute. When the attribute has
	 * an image URL that is non-empty and differs from one fixed value, a label cell at (1,0) shows
	 * that URL.
	 */
	private Question createMatrix(PanelAttribute attribute, QuestionMatrixCell cell, String locale) {
		String qv = attribute.getName();
		QuestionMatrix qm = new QuestionMatrix(2, 1);
		cell.setName(qv);
		qm.setCell(cell, 0, 0);

		if (attribute.isRequired()) {
			// The required rule targets cell (0,0), the input cell placed above.
			ValidatorText rule = new ValidatorText(2, 4);
			rule.setErrorMessage(Utilities.getMessage(Strings.StringTable.get(167329), attribute.getLabel(), locale) + Strings.StringTable.get(2018) + attribute.getLabel());
			rule.setTargetIndex1(0);
			rule.setTargetIndex2(0);

			qm.addValidator(rule);
		}

		String preamble = attribute.getImageUrl();
		if (!Utilities.isNullOrEmpty(preamble) && !preamble.equalsIgnoreCase(Strings.StringTable.get(3266))) {
			cell = new QuestionMatrixCell();
			cell.setMatrixCellType(8);
			cell.setLabel(preamble);
			qm.setCell(cell, 1, 0);
		}

		qm.setQuestionType(4);
		qm.setQuestionLayout(Strings.StringTable.get(167360));
		qm.setQuestionText(describe(attribute));
		return qm;
	}

	/**
	 * Wraps the attribute's label between fixed markup fragments. All question builders use it for
	 * the question text.
	 */
	private String describe(PanelAttribute attribute) {
		StringBuffer sb = new StringBuffer();
		sb.append(Strings.StringTable.get(167217));
		sb.append(Strings.StringTable.get(167275)).append(Strings.StringTable.get(167290)).append(Strings.StringTable.get(3211));
		sb.append(attribute.getLabel());
		sb.append(Strings.StringTable.get(2851));
		sb.append(Strings.StringTable.get(167309));
		sb.append(Strings.StringTable.get(167315));
		return sb.toString();
	}

	private void configureSurvey(SurveyProxy survey, String portalUrl, String locale) throws BusinessLockException, AccessDeniedException {
		survey.setSurveyName(Strings.StringTable.get(167055));
		survey.setAuthenticationType(1);
		// Each published survey gets a fresh random 10-character password together with
		// authentication type 1.
		survey.setPassword(RandomTextGenerator.generateText(10));
		survey.setMultipleSubmissions(true);
		survey.setValidationType(2);
		survey.setFinishButtonText(Utilities.getText(Strings.StringTable.get(167075), locale));
		survey.setCssUrl(Strings.StringTable.get(167087));
		survey.setSurveyHeading("");
		// Runs before the page and tag settings, so the new survey's stop date is pushed past now
		// whenever it is not already in the future.
		applyExpiry(survey);
		survey.setHtmlFile(Strings.StringTable.get(167124));
		survey.setBeforeSurveyTag(Strings.StringTable.get(167162));
		survey.setAfterSurveyTag(Strings.StringTable.get(167186));

		// Build the exit URL from the portal URL.
		StringBuffer exit = new StringBuffer(portalUrl);
		exit.append(Strings.StringTable.get(3692)).append(Strings.StringTable.get(167193));
		exit.append(Strings.StringTable.get(3100)).append(Strings.StringTable.get(167200));
		survey.setRedirectAddress(exit.toString());
		survey.setRedirectAfter(1);
		survey.setCreatedDate(SystemClock.getCurrentTime());
		survey.setTimeoutValue(SystemClock.getCurrentTime());
		survey.setDisplayQuestionNumber(1);
	}

	// -----------------------------------------------------------------------------------
	// Private methods.
	// -----------------------------------------------------------------------------------

	private void removeFromCache(long panelId) {
		// Only the mapping is dropped. Any Panel2 cached in CacheManager is left as it is.
		panelUsers.remove(panelId);
	}

	/**
	 * Records key (a panel id) → owner user id. loadSurvey calls it with the panel's own id, the
	 * key getSurveyId reads.
	 */
	private void cachePanel(User2 owner, long key) {
		long id = owner.getUserId();
		panelUsers.put(key, new Long(id));
	}

	private void fireSurveyCreated(long surveyId, long panelId) {
		NewSignupSurveyEvent evt = new NewSignupSurveyEvent(null);
		evt.setSurveyId(surveyId);
		evt.setPanelId(panelId);
		// Sent after the panel has been saved with the new survey id, so receivers find the panel
		// pointing at it.
		EventBusManager.instance().send(evt, 4, 7);
	}

	private void fireBeforeDelete(long originalSurveyid, long ownerid, long panelid) {
		PreDeleteSignupSurveyEvent evt = new PreDeleteSignupSurveyEvent(null);
		evt.setSurveyId(originalSurveyid);
		evt.setUserId(ownerid);
		evt.setPanelId(panelid);
		// Sent before the sign-up records and the old survey are deleted, while both still exist.
		EventBusManager.instance().send(evt, 4, 6);
	}

	// -----------------------------------------------------------------------------------
	// Cluster Manager
	// -----------------------------------------------------------------------------------

	@Override
	public void onEvent(ClusterEvent event) {
		// Only event type 20 is handled, the same code used for registration. Exceptions are
		// logged together with the event and not re-thrown.
		if (event == null)
			return;
		try {
			switch (event.getType()) {
			case 20:
				refreshPanelFromCluster(event);
				break;
			}
		} catch (Exception e) {
			Utilities.logError(null, e, Strings.StringTable.get(167002) + event.toString());
		}
	}

	private void refreshPanelFromCluster(ClusterEvent event) {
		// The panel id comes as text in the event data. A value that cannot be parsed becomes 0,
		// which has no mapping.
		String panelIdStr = (String) event.getData(Strings.StringTable.get(82906));
		long panelId = Utilities.parseLong(panelIdStr, 0L);
		// The cached panel is found through the owner user id. Panels not cached on this node are
		// skipped, and the event is then left uncancelled.
		Panel2 panel = CacheManager.getPanel(getSurveyId(panelId));
		if (panel == null)
			return;

		PanelDB dao = new PanelDB();
		try {
			// The attribute cursor is reset to the stored panelist count, which corrects
			// increments and decrements made by closeSurvey and archiveSurvey on other nodes. A
			// failed count is logged and the cursor is left as it was.
			int count = dao.countPanelists(panelId);
			panel.setAttributeCursor(count);
		} catch (Exception e) {
			logger.error(Strings.StringTable.get(123113) + panelId + Strings.StringTable.get(2018) + Utilities.getStackTraceAsString(e));
		}
		logger.debug(Strings.StringTable.get(123203) + panelId + Strings.StringTable.get(123276));

		// The event is cancelled once a cached panel was found, whether the recount succeeded or
		// not.
		event.cancel();
	}

	/**
	 * @param surveyId the surveyId to set
	 */
	@Override
	public void setVersion(long surveyId) {
		this.surveyId = surveyId;
	}

	/**
	 * @return the surveyId
	 */
	@Override
	public long getVersion() {
		return surveyId;
	}
}
