package app.panelist;

import errors.SurveyException;
import app.survey.store.PanelDao;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.BasicValidator;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.ClusterEvent;
import com.bridalix.survey.business.ClusterListener;
import com.bridalix.survey.business.ClusterManager;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.FreeTextRule;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.MultipleChoiceRule;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.ReportRepository;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.ValidationRule2;
import com.bridalix.survey.business.ValidatorConfig;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.NewSignupSurveyEvent;
import com.bridalix.survey.event.events.PostDeletePanelistsEvent;
import com.bridalix.survey.event.events.PreDeleteSignupSurveyEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.KeyGenerator;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class SignupSurveyCache implements IEventListener, ClusterListener {

	private static final String PROFILE_SAVED_KEY = "viewProfileSaved";
	protected static Logger logger = Logger.getLogger(Strings.StringTable.get(123070));
	private static final int SIGNUP_PRIORITY = 10;
	private static final String SIGNUP_CSS_PATH = "panelPortal/include/signupSurvey.css";
	private static final String SIGNUP_DIV_OPEN = "<div id=\"signUpSurvey\">";
	private static final String DIV_CLOSE = "</div>";
	private static final String PORTAL_QUESTION_CLASS = "portalQuestionText";
	private static final int DEFAULT_FIELD_SIZE = 30;
	private static SignupSurveyCache instance;
	private static LongKeyMap panelUsers;
	private long surveyId;

	public static SignupSurveyCache getInstance() {
		if (instance != null)
			return instance;
		else
			return new SignupSurveyCache();
	}

	private SignupSurveyCache() {
		// The instance is published before the listeners are registered, so getInstance returns
		// this object from here on.
		if (instance == null) {
			instance = this;

			// Listen for panelist deletion events.
			EventBusManager.instance().addListener(this, 6, 0);

			// Cluster registration uses type 20, the only type handled in handleClusterEvent.
			if (SystemGlobals.hasEnterpriseFeatures())
				ClusterManager.getInstance().registerListener(this, 20);
			try {
				// Load the panel owner map.
				panelUsers = loadPanelOwnerMap();
			} catch (SurveyException ex) {
				// If loading fails, construction aborts with the wrapped stack trace. The instance
				// field has already been assigned by then.
				throw new IllegalStateException(Strings.StringTable.get(171006) + Utilities.getStackTraceAsString(ex));
			}
		} else {
			// Only one instance may ever be constructed; any later construction throws.
			throw new IllegalStateException(Strings.StringTable.get(157378));
		}
	}

	public boolean hasSignupSurvey(long panelId) throws SurveyException {
		// Ids of zero or below are rejected before any lookup.
		if (panelId <= 0)
			throw new IllegalArgumentException(Strings.StringTable.get(170916) + panelId);
		try {
			// The repository is checked first, and the database only when the panel is not cached
			// there.
			if (ReportRepository.getPanel(panelId) != null)
				return true;
			PanelDao dao = new PanelDao();
			return dao.panelExists(panelId);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170970));
			throw ex;
		}
	}

	public Panel getSignupSurvey(long panelId) throws SurveyException, AccessDeniedException {
		// getSurveyId returns -1 for panels missing from panelUsers, so a panel that is not cached
		// is rejected here. It is never looked up in the database.
		long surveyId = getSurveyId(panelId);
		if (surveyId <= -1)
			throw new IllegalArgumentException(Strings.StringTable.get(170802));
		User owner = null;
		try {
			owner = UserManager.getUser(SystemGlobals.getSystemUser(), surveyId);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170885));
			throw ex;
		} catch (AccessDeniedException e) {
			e.addTrace(Strings.StringTable.get(170885));
			throw e;
		}
		return loadSurvey(owner);
	}

	public Panel loadSurvey(User owner) throws SurveyException {
		// Panels are keyed by the owner's user id, and createDefaultPanel builds new panels with
		// that same id. Owner must be non-null.
		long panelId = owner.getId();
		Panel panel = ReportRepository.getPanel(panelId);
		if (panel != null)
			return panel;
		PanelDao dao = new PanelDao();
		try {
			boolean needCreation = true;
			if (dao.panelExists(panelId)) {
				needCreation = false;
				panel = new Panel(panelId);
				dao.loadPanel(panel);
				// A stored panel whose status is 1 is discarded and replaced by a freshly built
				// default panel.
				if (panel.getStatus() == 1)
					needCreation = true;
			}
			if (needCreation) {
				panel = createDefaultPanel(owner);
				dao.insertPanel(panel);
			}
			// The repository and panelUsers are filled only after the database holds the panel, so
			// a failed insert leaves both caches untouched.
			ReportRepository.putPanel(panel, panelId);
			cachePanel(owner, panel.getPanelId());
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170778));
			throw ex;
		}
		return panel;
	}

	public void completeSurvey(User owner) throws SurveyException {
		Panel panel = loadSurvey(owner);
		long panelId = panel.getPanelId();
		long surveyId = owner.getId();
		try {
			// The state is saved before the data count is checked, so the completed state is
			// persisted on both branches.
			panel.setState(1);
			saveSurvey(owner, panel);
			final boolean hasData = (panel.getDataCount() > 0);
			// With data present, an export thread is started in mode 1; with none, the panel's
			// samples and row are deleted.
			if (hasData)
				new DbfOutput(panelId, 1).start();
			else
				deletePanelData(panelId);
			// The owner id is the repository key, because loadSurvey stores the panel under
			// owner.getId().
			ReportRepository.removePanel(surveyId);
			// This must run after deletePanelData, because deletePanelData looks up the user
			// through getSurveyId(panelId). Once this entry is gone, getSurveyId returns -1 for
			// the panel.
			removeFromCache(panel.getPanelId());
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(169717));
			throw ex;
		} catch (app.exception.SurveyException ex) {
			throw new SurveyException(2, Strings.StringTable.get(169717) + Utilities.getStackTraceAsString(ex));
		}
	}

	public void startSurvey(User owner, long panelId) throws AccessDeniedException, SurveyException {
		Panel panel = loadSurvey(owner);
		if (panel.getPanelId() != panelId)
			throw new AccessDeniedException(Strings.StringTable.get(85923) + owner + Strings.StringTable.get(170644) + panelId);
		new DbfOutput(panelId, 0).start();
	}

	// -----------------------------------------------------------------------------------

	public void saveSurvey(User owner, Panel panel) throws app.exception.SurveyException {
		// Quick validation.
		if (panel.getPanelId() <= 0 || panel.getOwnerId() <= 0) {
			app.exception.SurveyException error = new app.exception.SurveyException(Strings.StringTable.get(170603));
			error.addTrace(Strings.StringTable.get(170576));
			throw error;
		}
		PanelDao dao = new PanelDao();
		try {
			panel.setLastModified(SystemClock.getCurrentTime());
			dao.updatePanel(panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170576));
			throw ex;
		}
		// The repository is updated only after the database write succeeds.
		ReportRepository.updatePanel(panel);
	}

	// -----------------------------------------------------------------------------------

	public void updatePage(User owner, Panel panel, PanelCategory category) throws app.exception.SurveyException {
		// Only the owner recorded in panelUsers for this panel may change it. A null owner or an
		// unmapped panel is refused.
		if (owner != null && owner.getId() == getSurveyId(panel.getPanelId())) {
			PanelDao dao = new PanelDao();
			try {
				// The category is stored at the current count, before it is added in memory, so it
				// lands at the end in both places.
				dao.addCategory(panel.getPanelId(), category, panel.getCategoryCount());
				panel.addCategory(category);
				for (int i = 0; i < category.getAttributeCount(); i++) {
					PanelAttribute attrib = category.getAttribute(i);
					appendQuestion(owner, panel, category, attrib);
				}
				// appendQuestion has already saved once for each attribute; this final save also
				// covers a category with no attributes.
				saveSurvey(owner, panel);
			} catch (SurveyException ex) {
				ex.addTrace(Strings.StringTable.get(170576));
				throw ex;
			}
		} else {
			throw new AccessDeniedException(Strings.StringTable.get(170471) + owner + Strings.StringTable.get(170528) + panel);
		}
	}

	public void movePage(User owner, Panel panel, int oldPos, int newPos) throws app.exception.SurveyException {
		if (owner != null && owner.getId() == getSurveyId(panel.getPanelId())) {
			try {
				PanelDao dao = new PanelDao();

				// The database move happens before the in-memory one. For example, moving 0 to 2
				// in A,B,C removes A to give B,C, then inserts it at 2 to give B,C,A.
				dao.movePanelCategory(panel, oldPos, newPos);
				PanelCategory category = panel.getCategory(oldPos);
				panel.removeCategory(oldPos);
				panel.insertCategory(newPos, category);
				ReportRepository.invalidate(panel.getOwnerId());

				panel.setPublished(false);
				saveSurvey(owner, panel);
			} catch (SurveyException ex) {
				ex.addTrace(Strings.StringTable.get(170539));
				throw ex;
			}
		} else {
			throw new AccessDeniedException(Strings.StringTable.get(170471) + owner + Strings.StringTable.get(170528) + panel);
		}
	}

	public void removePage(User owner, Panel panel, int pos) throws app.exception.SurveyException {
		PanelCategory category = panel.getCategory(pos);
		// Only a page without questions can be removed.
		if (category.getAttributeCount() > 0)
			throw new IllegalArgumentException(Strings.StringTable.get(170423) + category.getName() + Strings.StringTable.get(124229) + category.getId()
					+ Strings.StringTable.get(170450));
		try {
			PanelDao dao = new PanelDao();
			dao.removeCategory(panel.getPanelId(), category.getId(), pos);
			panel.removeCategory(pos);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170393));
			throw ex;
		}
	}

	public void clearPage(User owner, Panel panel, int catindex) throws app.exception.SurveyException {
		PanelCategory category = panel.getCategory(catindex);
		panel.setPublished(false);
		try {
			PanelDao dao = new PanelDao();
			dao.updateCategory(category, catindex);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170393));
			throw ex;
		}
	}

	// -----------------------------------------------------------------------------------

	public void appendQuestion(User owner, Panel panel, PanelCategory category, PanelAttribute attribute) throws app.exception.SurveyException {
		try {
			PanelDao dao = new PanelDao();

			int insertPosition = attribute.getPosition();
			// A negative position means the attribute is appended at the end.
			if (insertPosition < 0)
				insertPosition = category.getAttributeCount();
			dao.insertAttribute(attribute, category.getId(), insertPosition);
			category.insertAttribute(insertPosition, attribute);

			// Positions are renumbered 0..n-1 after every insert so they match the list order.
			for (int i = 0; i < category.getAttributeCount(); i++)
				category.getAttribute(i).setPosition(i);
			panel.setPublished(false);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170393));
			throw ex;
		}
	}

	public void insertQuestion(User owner, Panel panel, PanelCategory category, PanelAttribute attribute, int insertPosition)
			throws app.exception.SurveyException {
		try {
			// insertPosition may equal the attribute count, which appends at the end.
			if (0 > insertPosition || insertPosition > category.getAttributeCount())
				throw new IllegalArgumentException(Strings.StringTable.get(170312) + insertPosition + Strings.StringTable.get(170374)
						+ category.getAttributeCount());
			PanelDao dao = new PanelDao();
			dao.insertAttribute(attribute, category.getId(), insertPosition);
			category.insertAttribute(insertPosition, attribute);

			for (int i = 0; i < category.getAttributeCount(); i++)
				category.getAttribute(i).setPosition(i);
			panel.setPublished(false);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170393));
			throw ex;
		}
	}

	public void moveQuestion(User owner, PanelCategory category, int oldPos, int newPos) throws app.exception.SurveyException {
		if (0L <= category.getId())
			new app.exception.SurveyException(Strings.StringTable.get(170240)).addTrace(Strings.StringTable.get(170278));
		Panel panel = loadSurvey(owner);
		try {
			PanelDao dao = new PanelDao();
			dao.moveAttribute(category, oldPos, newPos);
			PanelAttribute attribute = category.getAttribute(oldPos);
			category.removeAttribute(oldPos);
			category.placeAttribute(newPos, attribute);

			for (int i = 0; i < category.getAttributeCount(); i++)
				category.getAttribute(i).setPosition(i);
			panel.setPublished(false);
			saveSurvey(owner, panel);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170278));
			throw ex;
		}
	}

	public void removeQuestion(User owner, Panel panel, PanelCategory category, int index) throws app.exception.SurveyException {
		PanelAttribute attribute = category.getAttribute(index);
		try {
			PanelDao dao = new PanelDao();
			dao.removeAttribute(category.getId(), attribute.getId(), index);
			category.removeAttribute(index);
			for (int i = 0; i < category.getAttributeCount(); i++)
				category.getAttribute(i).setPosition(i);
			panel.setPublished(false);
			saveSurvey(owner, panel);
			// The sample registry is refreshed after the save so that it sees the attribute
			// removal.
			SampleRegistry.getInstance().refresh(owner);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170204));
			throw ex;
		}
	}

	public void moveQuestionBetweenPages(User owner, Panel panel, PanelCategory oldCat, PanelCategory newCat, PanelAttribute attribute,
			PanelAttribute referenceAttribute) throws app.exception.SurveyException {
		try {
			PanelDao dao = new PanelDao();

			int insertPosition = attribute.getPosition();
			int referencePosition = referenceAttribute.getPosition();

			dao.removeAttribute(oldCat.getId(), attribute.getId(), insertPosition);
			oldCat.removeAttribute(insertPosition);

			// Removing the attribute first shifts every later item on the same page one place
			// left, so a reference position after the removed one is lowered by one. For example,
			// removing position 1 moves the item at position 4 to position 3.
			if (oldCat.getId() == newCat.getId() && insertPosition < referencePosition)
				referencePosition--;

			dao.insertAttribute(referenceAttribute, newCat.getId(), referencePosition);
			newCat.insertAttribute(referencePosition, referenceAttribute);

			for (int i = 0; i < oldCat.getAttributeCount(); i++)
				oldCat.getAttribute(i).setPosition(i);

			for (int i = 0; i < newCat.getAttributeCount(); i++)
				newCat.getAttribute(i).setPosition(i);
			panel.setPublished(false);
			saveSurvey(owner, panel);
			SampleRegistry.getInstance().refresh(owner);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(170204));
			throw ex;
		}
	}

	// -----------------------------------------------------------------------------------

	public String panelKey(Panel panel) {
		return null;
	}

	public void publishSurvey(User owner, String language) throws app.exception.SurveyException {
		try {
			// The language argument travels on as the url parameter of buildSurveyPages, and
			// configureSurvey uses it as the base of the exit URL.
			Panel panel = loadSurvey(owner);
			long originalSurveyId = panel.getSurveyId();
			long panelId = panel.getPanelId();

			if (originalSurveyId > 0) {
				// The pre-delete event goes out before any rows or the old survey are removed, so
				// listeners can still read them.
				fireBeforeDelete(originalSurveyId, owner.getId(), panelId);
				try {
					PanelDao dao = new PanelDao();
					dao.deleteSignUpSurveys(originalSurveyId);
				} catch (SurveyException ex) {
					ex.addTrace(Strings.StringTable.get(169950));
					throw ex;
				}
				// The survey id is cleared before the old survey is deleted. A failed deletion is
				// only logged and publishing continues, so the panel never points at that survey
				// again.
				panel.setSurveyId(0L);
				try {
					SurveyService.deleteSurveyById(owner, originalSurveyId);
					logger.info(Strings.StringTable.get(169984) + panelId + Strings.StringTable.get(170013) + originalSurveyId);
				} catch (Throwable e) {
					logger.warn(Strings.StringTable.get(170043) + originalSurveyId + Strings.StringTable.get(170122) + panelId
							+ Strings.StringTable.get(2018) + Utilities.getStackTraceAsString(e));
				}
			}

			Survey survey = SurveyService.createSurvey(owner, signupFolder().getId(), Strings.StringTable.get(170134), 0);
			long surveyId = survey.getId();

			survey.setProperty(Strings.StringTable.get(94787), Boolean.toString(true));

			buildSurveyPages(panel, survey, language, owner.getLocale().getLanguage());
			SurveyService.saveSurvey(owner, survey);
			// The survey is unlocked only after it has been saved with all of its pages.
			survey.unlock();
			panel.setSurveyId(surveyId);
			panel.setPublished(true);
			// The panel is saved with the new survey id before the creation event fires, so
			// listeners see the published state.
			saveSurvey(owner, panel);
			fireSurveyCreated(surveyId, panelId);
			logger.info(Strings.StringTable.get(170145) + panelId + Strings.StringTable.get(170174) + survey.getId());
		} catch (app.exception.SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(169950));
			throw ex;
		}
	}

	public void closeSurvey(long panelId) throws app.exception.SurveyException {
		Panel panel = null;
		try {
			panel = getSignupSurvey(panelId);
			panel.close();
			// The session reset is broadcast only after the local panel has been closed.
			// closeSurvey and archiveSurvey behave the same way.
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

	public void archiveSurvey(long panelId) throws app.exception.SurveyException {
		Panel panel = null;
		try {
			panel = getSignupSurvey(panelId);
			panel.archive();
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

	public void applyExpiry(Survey survey) throws BusinessLockException, AccessDeniedException {
		long timestamp = SystemClock.getCurrentTime();
		// The expiry is pushed forward only when it is at or before the current time. A future
		// expiry is left as it is.
		if (survey.getExpiryDate() <= timestamp)
			survey.setExpiryDate(timestamp + 25600L * 24 * 60 * 60 * 1000);
	}

	// -----------------------------------------------------------------------------------

	public long getSurveyId(long panelId) {
		Long surveyId = (Long) panelUsers.get(panelId);
		if (surveyId == null)
			return -1L;
		return surveyId.longValue();
	}

	public boolean isActive(long panelId) throws SurveyException, AccessDeniedException {
		Long surveyId = (Long) panelUsers.get(panelId);
		// An unmapped panel is inactive without any lookup. A mapped one is loaded and treated as
		// inactive when its status is 1.
		if (surveyId == null)
			return false;

		Panel cacheSurvey = getInstance().getSignupSurvey(panelId);
		if (cacheSurvey.getStatus() == 1)
			return false;

		return true;
	}

	// -----------------------------------------------------------------------------------
	// Panel delete event handler.
	// -----------------------------------------------------------------------------------

	@Override
	public void handleEvent(Event e) {
		if (e instanceof PostDeletePanelistsEvent) {
			onPanelDeleted(e);
		}
	}

	private void onPanelDeleted(Event e) {
		PostDeletePanelistsEvent evt = (PostDeletePanelistsEvent) e;
		long panelId = evt.getPanelId();
		int countType = evt.getDeletionType();
		try {
			switch (countType) {
			// Type 0 only clears the survey id on the in-memory panel and does not save it. Type 1
			// deletes the panel data, and any other type is ignored.
			case 0:
				getSignupSurvey(panelId).setSurveyId(0);
				break;

			case 1:
				deletePanelData(panelId);
				break;
			}
		} catch (Exception ex) {
			logger.warn(Strings.StringTable.get(169776) + panelId + Strings.StringTable.get(2018) + Utilities.getStackTraceAsString(ex));
		}
	}

	// -----------------------------------------------------------------------------------
	// Private methods.
	// -----------------------------------------------------------------------------------

	private LongKeyMap loadPanelOwnerMap() throws SurveyException {
		LongKeyMap idMap = null;
		PanelDao dao = new PanelDao();
		try {
			idMap = dao.loadPanelOwners();
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(169744));
			throw ex;
		}
		return idMap;
	}

	private SurveyFolder signupFolder() throws SurveyException {
		SurveyFolder folder = SurveyService.getFolder(SystemGlobals.getSystemUser(), -5L);
		return folder;
	}

	private void deletePanelData(long panelId) throws app.exception.SurveyException {

		try {
			// The user is found through panelUsers, so the panel's mapping must still exist when
			// this method runs.
			User user = UserManager.getUser(SystemGlobals.getSystemUser(), SignupSurveyCache.getInstance().getSurveyId(panelId));

			// Delete all persistent sample definitions.
			SampleDefinitionList sampleDefinitions = SampleRegistry.getInstance().getSampleDefinitions(user);
			// The null check inside the loop condition lets an owner with no sample definitions
			// pass straight through to the panel deletion.
			for (int i = 0; sampleDefinitions != null && i < sampleDefinitions.size(); i++) {
				long sid = sampleDefinitions.get(i).getId();
				SampleRegistry.getInstance().deleteSampleDefinition(user, sid);
			}

			PanelDao dao = new PanelDao();
			dao.deletePanel(panelId);
		} catch (SurveyException ex) {
			ex.addTrace(Strings.StringTable.get(169717));
			throw ex;
		}
	}

	private Panel createDefaultPanel(User owner) {
		String locale = owner.getLocale().getLanguage();

		// The panel id equals the owner's user id, which loadSurvey and completeSurvey depend on.
		Panel panel = new Panel(owner.getId());

		// CATEGORY 0

		PanelCategory category = new PanelCategory();
		category.setName(Utilities.getText(Strings.StringTable.get(168764), locale));

		// PanelAttribute 0

		PanelAttribute attribute = new PanelAttribute();
		attribute.setType(2);
		attribute.setText(Utilities.getText(Strings.StringTable.get(168804), locale));
		attribute.setName(Utilities.getText(Strings.StringTable.get(168837), locale));
		attribute.setDisplayMode(0);
		attribute.setSelectionMode(0);

		ConditionOption option = null;
		String opt = Utilities.getText(Strings.StringTable.get(168869), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);

		// Ages 20, 30, 40 and 50 each give one range option, such as 20 to 29 and 50 to 59. With
		// the options before and after, this attribute has 7 options.
		for (int age = 20; age < 60; age += 10) {
			opt = age + Strings.StringTable.get(8005) + (age + 9);
			option = new ConditionOption(opt);
			attribute.addOption(option);
		}

		opt = Utilities.getText(Strings.StringTable.get(168904), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);

		category.addAttribute(attribute);

		// PanelAttribute 1

		attribute = new PanelAttribute();
		attribute.setType(0);
		attribute.setText(Utilities.getText(Strings.StringTable.get(168938), locale));
		attribute.setName(Utilities.getText(Strings.StringTable.get(168975), locale));
		category.addAttribute(attribute);

		// PanelAttribute 2

		attribute = new PanelAttribute();
		attribute.setType(2);
		attribute.setDisplayMode(1);
		attribute.setSelectionMode(0);
		attribute.setText(Utilities.getText(Strings.StringTable.get(169011), locale));
		attribute.setName(Utilities.getText(Strings.StringTable.get(169047), locale));

		opt = Utilities.getText(Strings.StringTable.get(169082), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);

		opt = Utilities.getText(Strings.StringTable.get(169117), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);
		category.addAttribute(attribute);

		// PanelAttribute 3

		attribute = new PanelAttribute();
		attribute.setType(2);
		attribute.setDisplayMode(0);
		attribute.setSelectionMode(0);
		attribute.setText(Utilities.getText(Strings.StringTable.get(169154), locale));
		attribute.setName(Utilities.getText(Strings.StringTable.get(169197), locale));

		opt = Utilities.getText(Strings.StringTable.get(169239), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);

		opt = Utilities.getText(Strings.StringTable.get(169284), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);

		opt = Utilities.getText(Strings.StringTable.get(169328), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);

		opt = Utilities.getText(Strings.StringTable.get(169375), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);

		opt = Utilities.getText(Strings.StringTable.get(169421), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);

		opt = Utilities.getText(Strings.StringTable.get(169466), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);

		opt = Utilities.getText(Strings.StringTable.get(169511), locale);
		option = new ConditionOption(opt);
		attribute.addOption(option);
		category.addAttribute(attribute);

		// PanelAttribute 4

		attribute = new PanelAttribute();
		attribute.setType(5);
		attribute.setText(Utilities.getText(Strings.StringTable.get(169564), locale));
		attribute.setName(Utilities.getText(Strings.StringTable.get(169602), locale));
		category.addAttribute(attribute);

		// PanelAttribute 5

		attribute = new PanelAttribute();
		attribute.setType(0);
		attribute.setText(Utilities.getText(Strings.StringTable.get(169639), locale));
		attribute.setName(Utilities.getText(Strings.StringTable.get(169674), locale));
		category.addAttribute(attribute);

		// Reset list order.
		for (int j = 0; j < category.getAttributeCount(); j++)
			category.getAttribute(j).setPosition(j);

		panel.addCategory(category);
		panel.setCreated(SystemClock.getCurrentTime());
		panel.setLastModified(SystemClock.getCurrentTime());

		panel.setTitle(Strings.StringTable.get(169708));
		return panel;
	}

	private void buildSurveyPages(Panel panel, Survey survey, String url, String locale) throws app.exception.SurveyException {
		// Create questions from attributes, one survey page per non-empty category.

		int categories = panel.getCategoryCount();
		int firstQuestionPosition = 1;
		int currentPage = 0;
		int unnamed = 1;

		StringBuffer qc = new StringBuffer(Strings.StringTable.get(3549));
		for (int i = 0; i < categories; i++) {
			PanelCategory category = panel.getCategory(i);
			// Skip pages that have no questions.
			int attributes = category.getAttributeCount();
			if (attributes == 0)
				continue;
			currentPage++;

			// Create the questions and collect their conditions.

			for (int j = 0; j < attributes; j++) {
				PanelAttribute attribute = category.getAttribute(j);
				Question question = toQuestion(attribute, locale);
				question.setId(attribute.getId());
				survey.addQuestion(question);

				// Each attribute with a condition attribute adds one entry to qc.
				// JSONObject.escape escapes quotes and control characters in the texts so the
				// built string stays well formed.
				PanelAttribute constraint = panel.findAttribute(attribute.getConditionAttributeId());
				if (constraint != null) {
					if (qc.length() > 1)
						qc.append(Strings.StringTable.get(-8466));

					qc.append(Strings.StringTable.get(168706) + JSONObject.escape(constraint.getText()) + Strings.StringTable.get(168719)
							+ JSONObject.escape(attribute.getText()) + Strings.StringTable.get(168730));
				}
			}

			// Pages cover consecutive question numbers starting at 1. For example, with categories
			// of 3, 0 and 2 attributes, page 1 holds questions 1–3, the empty category is skipped,
			// and page 2 holds questions 4–5.
			int lastQuestionIndex = firstQuestionPosition + attributes - 1;

			ValidatorConfig qv = null;
			if (currentPage == 1) {
				// The first non-empty category reuses the survey's existing page 1 rather than
				// adding a new one.
				qv = survey.getPage(1);
			} else {
				// Set last question to the previous page.
				survey.getPage(currentPage - 1).setLastQuestion(firstQuestionPosition - 1);
				// Configure this newly created page.
				qv = new ValidatorConfig(firstQuestionPosition, lastQuestionIndex);
				survey.addPage(qv);
				survey.renumberPages();
			}
			qv.setTitle(category.getName());
			qv.setTitleVisible(false);

			firstQuestionPosition = lastQuestionIndex + 1;
		}
		qc.append(Strings.StringTable.get(3551));
		configureSurvey(survey, url, locale);
		// The collected conditions are stored after configureSurvey has run, with the closing text
		// appended once all categories are processed.
		survey.setProperty(Strings.StringTable.get(168733), qc.toString());
	}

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
			// For type 2, display mode 0 produces a dropdown; any other mode produces a
			// multiple-choice question.
			if (attribute.getDisplayMode() == 0)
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
		question.putAllText(Strings.StringTable.get(168667), attribute.getText());

		if (attribute.isFlagged())
			question.putAllText(Strings.StringTable.get(168686), Strings.StringTable.get(68888));
		question.setOrder(attribute.getOrder());
		return question;
	}

	private Question createMultipleChoice(PanelAttribute attribute, String locale) {
		OptionQuestion choice = new OptionQuestion();
		for (int i = 0; i < attribute.getOptionCount(); i++) {
			ConditionOption co = attribute.getOption(i);
			QuestionMultipleOption mo = new QuestionMultipleOption();
			mo.setLayout(1);
			mo.setOptionText(Util.displayLineBreaks(co.getText()));
			mo.setImage(co.getImage());
			mo.setImageLayout(2);
			choice.addOption(mo);
		}

		choice.setMultipleSelection(attribute.getSelectionMode() == 1);
		choice.setLayoutMode(1);
		choice.setDisplayType(3);
		choice.setStyleClass(Strings.StringTable.get(167360));
		if (attribute.isMandatory()) {
			MultipleChoiceRule rule = new MultipleChoiceRule(3, 2);
			rule.setTargetId(1L);
			rule.setMessage(Utilities.getText(Strings.StringTable.get(167329), attribute.getName(), locale) + Strings.StringTable.get(2018) + attribute.getName());
			choice.addRule(rule);
		}
		choice.setDescription(describe(attribute));
		return choice;
	}

	private Question createDropdown(PanelAttribute attribute, String locale) {
		DropdownQuestion question = new DropdownQuestion();
		int sz = attribute.getOptionCount();

		Dropdown dropdown = new Dropdown();
		dropdown.setSortOn(false);
		ArrayList items = new ArrayList();
		for (int i = 0; i < sz; i++) {
			ConditionOption co = attribute.getOption(i);
			items.add(new DropdownItem(co.getValue(), co.getText()));
		}
		dropdown.setDropdownItems(items);

		dropdown.setMultipleOn(attribute.getSelectionMode() == 1);
		if (dropdown.getMultipleOn()) {
			// Only multi-select dropdowns get a size: 8 rows for more than 20 items, otherwise 5.
			// For example, 21 items gives 8 rows and 20 items gives 5.
			if (sz > 20)
				dropdown.setDropdownSize(8);
			else
				dropdown.setDropdownSize(5);
		}
		question.setDropdown(dropdown);

		question.setDisplayType(5);
		question.setStyleClass(Strings.StringTable.get(167360));
		if (attribute.isMandatory()) {
			BasicValidator rule = new BasicValidator(7, 2);
			rule.setTargetId(1L);
			rule.setMessage(Utilities.getText(Strings.StringTable.get(167329), attribute.getName(), locale) + Strings.StringTable.get(2018) + attribute.getName());
			question.addRule(rule);
		}
		question.setDescription(describe(attribute));
		return question;
	}

	private Question createLanguageQuestion(PanelAttribute attribute, String locale) {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		cell.setMatrixCellType(5);
		cell.setFieldSize(DEFAULT_FIELD_SIZE);
		return createMatrix(attribute, cell, locale);
	}

	private Question createFreeText(PanelAttribute attribute, String locale) {
		Question fq = new Question();
		fq.setFreeText(true);
		fq.setDisplayType(0);
		fq.setStyleClass(Strings.StringTable.get(167360));
		fq.setDescription(describe(attribute));
		if (attribute.isMandatory()) {
			FreeTextRule rule = new FreeTextRule(2, 1);
			rule.setMessage(Utilities.getText(Strings.StringTable.get(167329), attribute.getName(), locale) + Strings.StringTable.get(2018) + attribute.getName());
			fq.addRule(rule);
		}
		return fq;
	}

	private Question createMultipleMatrix(PanelAttribute attribute, String locale) {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		cell.setMatrixCellType(3);
		// This changes the passed attribute itself, not only the question built from it.
		attribute.setRequired(false);
		return createMatrix(attribute, cell, locale);
	}

	private Question createPanelIdQuestion(PanelAttribute attribute, String locale) {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		cell.setMatrixCellType(5);
		cell.setFieldSize(DEFAULT_FIELD_SIZE);
		Question helpLabel = createMatrix(attribute, cell, locale);

		long elementId = 0;
		long questionId = 0;

		FreeTextRule p = new FreeTextRule(2, 21);
		p.setTargetId(elementId);
		p.setQuestionId(questionId);
		p.setTextValue(attribute.getTextValue());
		String[] args = { attribute.getName(), attribute.getTextValue() };
		p.setMessage(Utilities.getText(Strings.StringTable.get(168484), args, locale));
		helpLabel.addRule(p);

		if (attribute.isMandatory()) {
			FreeTextRule rule = new FreeTextRule(2, 4);
			rule.setMessage(Utilities.getText(Strings.StringTable.get(167329), attribute.getName(), locale) + Strings.StringTable.get(2018) + attribute.getName());
			rule.setMinLength(0);
			rule.setMaxLength(0);
			helpLabel.addRule(rule);
		}
		return helpLabel;
	}

	private Question createNumeric(PanelAttribute attribute, int decimalLevel, String locale) {
		QuestionNumeric fq = new QuestionNumeric();
		fq.setDecimalMode(decimalLevel);
		fq.setDisplayType(2);
		fq.setStyleClass(Strings.StringTable.get(167360));
		fq.setDescription(describe(attribute));
		fq.setFieldSize(DEFAULT_FIELD_SIZE);

		ValidationRule2 formatRule = new ValidationRule2(1, 1);
		formatRule.setMessage(Utilities.getText(Strings.StringTable.get(168080), attribute.getName(), locale));
		fq.addRule(formatRule);

		if (attribute.isMandatory()) {
			ValidationRule2 mandatoryRule = new ValidationRule2(1, 5);
			mandatoryRule.setMessage(Utilities.getText(Strings.StringTable.get(167329), attribute.getName(), locale) + Strings.StringTable.get(2018) + attribute.getName());
			fq.addRule(mandatoryRule);
		}
		return fq;
	}

	private Question createMatrix(PanelAttribute attribute, QuestionMatrixCell cell, String locale) {
		String qv = attribute.getText();
		QuestionMatrix qm = new QuestionMatrix(2, 1);
		cell.setName(qv);
		qm.setCell(cell, 0, 0);

		if (attribute.isMandatory()) {
			FreeTextRule rule = new FreeTextRule(2, 4);
			rule.setMessage(Utilities.getText(Strings.StringTable.get(167329), attribute.getName(), locale) + Strings.StringTable.get(2018) + attribute.getName());
			rule.setMinLength(0);
			rule.setMaxLength(0);

			qm.addRule(rule);
		}

		String preamble = attribute.getHelpText();
		// The help cell is added only when the help text is non-empty and differs, ignoring case,
		// from the table string. Otherwise the second matrix row stays empty.
		if (!Utilities.isNullOrEmpty(preamble) && !preamble.equalsIgnoreCase(Strings.StringTable.get(3266))) {
			cell = new QuestionMatrixCell();
			cell.setMatrixCellType(8);
			cell.setLabel(preamble);
			qm.setCell(cell, 1, 0);
		}

		qm.setDisplayType(4);
		qm.setStyleClass(Strings.StringTable.get(167360));
		qm.setDescription(describe(attribute));
		return qm;
	}

	private String describe(PanelAttribute attribute) {
		StringBuffer sb = new StringBuffer();
		sb.append(Strings.StringTable.get(167217));
		sb.append(Strings.StringTable.get(167275)).append(Strings.StringTable.get(167290)).append(Strings.StringTable.get(3211));
		sb.append(attribute.getName());
		sb.append(Strings.StringTable.get(2851));
		sb.append(Strings.StringTable.get(167309));
		sb.append(Strings.StringTable.get(167315));
		return sb.toString();
	}

	private void configureSurvey(Survey survey, String portalUrl, String locale) throws BusinessLockException, AccessDeniedException {
		survey.setTemplateName(Strings.StringTable.get(167055));
		survey.setStatus(1);
		survey.setConfirmationCode(KeyGenerator.generate(10));
		survey.setActive(true);
		survey.setAccessType(2);
		survey.setTitle(Utilities.getText(Strings.StringTable.get(167075), locale));
		survey.setHeaderText(Strings.StringTable.get(167087));
		survey.setDescription("");
		applyExpiry(survey);
		survey.setStyle(Strings.StringTable.get(167124));
		survey.setLayoutName(Strings.StringTable.get(167162));
		survey.setThemeName(Strings.StringTable.get(167186));

		// Build the exit URL from the portal URL.
		StringBuffer exit = new StringBuffer(portalUrl);
		exit.append(Strings.StringTable.get(3692)).append(Strings.StringTable.get(167193));
		exit.append(Strings.StringTable.get(3100)).append(Strings.StringTable.get(167200));
		survey.setExitUrl(exit.toString());
		survey.setDisplayMode(1);
		survey.setCreated(SystemClock.getCurrentTime());
		survey.setModified(SystemClock.getCurrentTime());
		survey.setRevision(1);
	}

	// -----------------------------------------------------------------------------------
	// Private methods.
	// -----------------------------------------------------------------------------------

	private void removeFromCache(long panelId) {
		panelUsers.remove(panelId);
	}

	private void cachePanel(User owner, long key) {
		long id = owner.getId();
		// panelUsers maps a panel id to its owner's user id. getSurveyId and getSignupSurvey read
		// that value back and use it as a user id.
		panelUsers.put(key, new Long(id));
	}

	private void fireSurveyCreated(long surveyId, long panelId) {
		NewSignupSurveyEvent evt = new NewSignupSurveyEvent(null);
		evt.setSurveyId(surveyId);
		evt.setPanelId(panelId);
		EventBusManager.instance().send(evt, 4, 7);
	}

	private void fireBeforeDelete(long originalSurveyid, long ownerid, long panelid) {
		PreDeleteSignupSurveyEvent evt = new PreDeleteSignupSurveyEvent(null);
		evt.setSurveyId(originalSurveyid);
		evt.setUserId(ownerid);
		evt.setPanelId(panelid);
		EventBusManager.instance().send(evt, 4, 6);
	}

	// -----------------------------------------------------------------------------------
	// Cluster Manager
	// -----------------------------------------------------------------------------------

	@Override
	public void handleClusterEvent(ClusterEvent event) {
		// A null event is ignored, and any failure while handling an event is logged, not thrown.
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
		String panelIdStr = (String) event.getData(Strings.StringTable.get(82906));
		// An id that cannot be parsed becomes 0.
		long panelId = Utilities.parseLong(panelIdStr, 0L);
		Panel panel = ReportRepository.getPanel(panelId);
		// Only panels already in the repository are refreshed; others are left to load from the
		// database when next needed.
		if (panel == null)
			return;

		PanelDao dao = new PanelDao();
		try {
			long count = dao.countPanelists(panelId);
			panel.setSurveyId(count);
		} catch (Exception e) {
			logger.error(Strings.StringTable.get(123113) + panelId + Strings.StringTable.get(2018) + Utilities.getStackTraceAsString(e));
		}
		logger.debug(Strings.StringTable.get(123203) + panelId + Strings.StringTable.get(123276));

		// The event is cancelled even when the count failed and was only logged.
		event.cancel();
	}

	/**
	 * @param surveyId the surveyId to set
	 */
	@Override
	public void setListenerId(long surveyId) {
		// This field holds the id assigned by the cluster manager. It is separate from the local
		// surveyId variables in the other methods.
		this.surveyId = surveyId;
	}

	/**
	 * @return the surveyId
	 */
	@Override
	public long getListenerId() {
		return surveyId;
	}
}
