package com.bridalix.survey.panel;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.LockException;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.AbandonedSurveyEvent;
import com.bridalix.survey.event.events.NewPanelistEvent;
import com.bridalix.survey.event.events.NewRespondentEvent;
import com.bridalix.survey.event.events.NewSignupSurveyEvent;
import com.bridalix.survey.event.events.PanelistDeletedEvent;
import com.bridalix.survey.event.events.PanelistHistoryItemSavedEvent;
import com.bridalix.survey.event.events.PanelistInvitedEvent;
import com.bridalix.survey.event.events.PanelistUpdatedEvent;
import com.bridalix.survey.event.events.PreDeleteSignupSurveyEvent;
import com.bridalix.survey.event.events.RespondentCompleteEvent;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.survey.database.PanelDB;
import com.bridalix.survey.database.PanelistDB;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.EmailRecipient;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.mail.internet.AddressException;

/**
 * Singleton that listens on the event bus for survey and respondent events. It turns them into
 * panelist history entries and attribute updates, and sends its own panelist events under
 * PANELIST_EVENT_GROUP.
 */
public class PanelistManager implements IEventListener {
    protected static Logger log = Logger.getLogger("com.bridalix.survey.panel.PanelistManager");

    /**
     * Entry types are written with each history item and matched by hasHistoryItem, so existing
     * items stay findable only while these numbers are kept.
     */
    public static final int ENTRY_TYPE_INVITED 			= 0; 
    public static final int ENTRY_TYPE_UPDATED 			= 1; 
    public static final int ENTRY_TYPE_NEW_RESPONDENT	= 2; 
    public static final int ENTRY_TYPE_COMPLETED 		= 3; 
    public static final int ENTRY_TYPE_SURVEY_SAVED 	= 4; 
    public static final int ENTRY_TYPE_ABANDONED 		= 5;
    public static final int ENTRY_TYPE_RESERVED_6 		= 6;
    public static final int ENTRY_TYPE_RESERVED_7 		= 7; 
    
    private static final int PANELIST_EVENT_GROUP = 6;
    private static final int PANELIST_EVENT_CHANNEL = 6;
    private static final int PANELIST_EVENT_SOURCE = 6;
    
	private static PanelistManager instance;
	
	/**
	 * Returns a reference to the unique PanelistManager object managing all panelist related business logics and data access.
	 * 
	 */
	public static PanelistManager getInstance(){
		if(instance != null){
			return instance;
		}
		
		return new PanelistManager(); 
	}
	
	/**
	 * Stores itself as the single instance before registering listeners. A second construction
	 * throws IllegalStateException.
	 */
	private PanelistManager() {
		if(instance == null){
			instance = this;
		}
		else {
			throw new IllegalStateException("A ReportPortalManager instance is already created");
		}
		
		EventBusManager manager = EventBusManager.instance();
		
		// These subscriptions only have an effect for events that handleEvent has an instanceof
		// branch for.
		manager.addListener(this, 4, 6); 
		manager.addListener(this, 4, 7);
		manager.addListener(this, 4, 0);
		manager.addListener(this, 0, 1);
		manager.addListener(this, 0, 3);
		manager.addListener(this, 0, 9);
		manager.addListener(this, 0, 8);
		manager.addListener(this, 3, 3);
		
		// Adds per-survey listeners for every stored sign-up survey. Failure turns into
		// IllegalStateException from the constructor.
		try {
			registerSignUpSurveys();
		}
		catch(PersistenceException e) {
			throw new IllegalStateException("PanelManager(): Could not load survey ids from database: "
					+ Utilities.getStackTraceAsString(e));
		}
	}
	
	/**
	 * Returns the panelist with the specified panelist id. The panelist will be loaded from the database
	 * if its not cached. If no panelist exists, null will be returned.
	 * 
	 * @param panelistId
	 * 
	 * @return
	 * 
	 * @throws PersistenceException
	 */
	public Panelist getPanelist(long panelistId) throws PersistenceException {
		Panelist panelist = CacheManager.getPanelist(panelistId);
		if(panelist != null) {
			return panelist;
		}
		
		PanelistDB panelistDb = new PanelistDB();
		
		try {
			panelist =  panelistDb.loadPanelist(panelistId);
			
			if(panelist == null) {
				return null;
			}
			
			CacheManager.putPanelist(panelist);
			
			return panelist;
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.getPanelist()");
			throw e;
		}
	}
	
	/** 
	 * Returns the panelist with the specified email address in the specified panel. 
	 * The panelist will be loaded from the database if its not cached. 
	 * If no panelist exists this method returns null. 
	 * 
	 * @param panelId 
	 * @param email 
	 * 
	 * @return 
	 * 
	 * @throws PersistenceException 
	 */
	public Panelist getPanelistByEmail(long panelId, String email) throws PersistenceException {
		if(email == null) {
			return null;
		}
		
		PanelistDB panelistDb = new PanelistDB();
				
		try {
			long panelistId = panelistDb.getPanelistId(panelId, email);
			if(panelistId == -1) {
				return null;
			}
			
			return getPanelist(panelistId);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.getPanelist()");
			throw e;
		}
	}
	
	/**
	 * Returns the list of panelists from the panel with the specified id. 
	 * 
	 * @param panelId the id of the panel
	 * 
	 * @return the loaded panelist list bean 
	 * 
	 * @throws PersistenceException
	 */
	public PanelistBeanList getPanelistList(long panelId, int numberOfPanelists, int numberToSkip) throws PersistenceException {
		PanelistDB panelistDb = new PanelistDB();
		
		try {
			return panelistDb.loadPanelistList(panelId, numberOfPanelists, numberToSkip);
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.getPanelistList()");
			throw e;
		}
	}
	
    /**
     * Returns a sample list of PanelistBeans loaded from the database.
     * 
     * @param panelId the id of the panel
     * @param numberOfPanelists the number of panelists to load from the database
     * 
     * @return the loaded panelist list bean 
     * 
     * @throws PersistenceException if some error occurs while retrieving data from the database
     */
	public PanelistBeanList getSamplePanelistList(long panelId, int numberOfPanelists) throws PersistenceException {
		PanelistDB panelistDb = new PanelistDB();
		
		try {
			return panelistDb.loadSampleList(panelId, numberOfPanelists);
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.getSamplePanelistList()");
			throw e;
		}
	}
	
	/**
	 * Returns the list of surveys assigned to the panelist with the specified panelistId. 
	 * 
	 * @param panelistId panelist ID
	 * 
	 * @return the list of surveys assigned to the panelist
	 * 
	 */
	public PanelistSurveyParticipationList getPanelistSurveyList(long panelistId) throws PersistenceException {
		PanelistDB panelistDb = new PanelistDB();
		
		try {
			return panelistDb.loadPanelistSurveyList(panelistId);
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.getPanelistSurveyList()");
			throw e;
		}		
	}
	
	/**
	 * Counts only panelists currently cached; countPanelists returns the database total.
	 */
	public static int getCachedPanelistCount(){
		return CacheManager.getPanelistKeys().size();
	}

	/**
	 * Checks if the ticket matches the ticket registered for the panelist. If the panelist does not exist 
	 * or could not be loaded, false will be returned.
	 * 
	 * @param panelistId
	 * @param ticket
	 * @return
	 */
	public boolean verifyPanelist(long panelistId, String ticket){
		Panelist panelist = null;
		
		try {
			panelist = getPanelist(panelistId);
		}
		catch(PersistenceException e) {
			log.info("PanlistManager.verifyPanelist() panelist with id " + panelistId + " could not be loaded.");
			return false;
		}
		
		if(panelist == null) {
			return false;
		}
		
		return panelist.getProfileTicket().trim().equals(ticket);
	}

	/**
	 * Returns true if the specified email address is not already used by another panelist or panelist pending verfication 
	 * of the specified panel
	 * 
	 * @param email
	 * @param panelId
	 * @return
	 * @throws PersistenceException 
	 */
	public boolean isEmailUnused(String email, long panelId) throws PersistenceException 
	{
		PanelistDB panelistDb = new PanelistDB();
				
		try {
			boolean emailExists = panelistDb.emailExists(email, panelId);

			return !emailExists;
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.startVerificationProcess()");
			throw e;
		}
	}

	/**
	 * Deletes the specified panelist. 
	 * 
	 * @param panelistId the id of the panelist to delete
	 * 
	 * @throws PersistenceException if some error occurs updating the database
	 */
	public void deletePanelist(User2 userInstance, long panelId, long panelistId) throws PersistenceException, SurveyException 
	{
		PanelistDB panelistDb = new PanelistDB();
		
		try {
			panelistDb.deletePanelist(panelistId);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.deletePanelist()");
			throw e;
		}

		evictPanelistCache(panelistId);
		
		PanelistDeletedEvent event = new PanelistDeletedEvent(this);
		event.setPanelistId(panelistId);
		event.setUserId(userInstance.getUserId());
		EventBusManager.instance().send(event, PANELIST_EVENT_GROUP, 3, panelistId);
		
		try {
			PanelManager.getInstance().decreasePanelistCount(panelId);
		}
		catch(SurveyException e) {
			e.addMethodCallTrace("PanelistManager.deletePanelist()");
			throw e;
		}
	}

	/**
	 * Removes a panelist from the cache, causing it to be reloaded from the database next time it is used.
	 * 
     * @param panelistId the id of the panelist to evict from the cache
     */
    public void evictPanelistCache(long panelistId) {
        CacheManager.removePanelist(panelistId);
    }

    /**
	 * This method should be called each time a panelist is updated from outside this manager,
	 * i.e setters exposed by the Panelist class are called.
	 * 
	 */
	public void updatePanelist(Panelist panelist) throws PersistenceException {
		PanelistDB panelistDb = new PanelistDB();
		
		try {
			panelist.setModifiedDate(TimeUtil.getLongTime());
			panelistDb.updatePanelist(panelist);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.deletePanelist()");
			throw e;
		}
		
		CacheManager.updatePanelist(panelist);
	}

	/**
	 * Deactivates the specified panelist. 
	 * 
	 * @param panelist the panelist that should be deactived
	 */
	public void deactivatePanelist(Panelist panelist) throws PersistenceException {
		panelist.setStatus(Panelist.STATUS_INACTIVE);
		
		updatePanelist(panelist);
	}

	/**
	 * Replaces any existing attribute responses for the specified panelist with the specified responses.
	 * 
	 * @param panelist
	 * @param panelAttribute
	 * @param response
	 * @throws PersistenceException
	 * @throws BusinessException
	 */
	public void replacePanelistAttribute(Panelist panelist, PanelAttribute panelAttribute, PanelAttributeResponseList response) throws BusinessException, PersistenceException {
		PanelistDB panelistDb = new PanelistDB();
		
		try {
			panelistDb.deletePanelistAttribute(panelist.getId(), panelAttribute.getAttributeId());
			storePanelistAttributes(panelist.getId(), panelAttribute, response);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.updatePanelistAttribute()");
			throw e;
		}
		
		CacheManager.removePanelist(panelist.getId());
	}

	/**
	 * Starts the verification process for a new panelist. This method saves the information for the unverified 
	 * panelist and sends the verification email. The 'upid' and 'key' parameters are appended to the 
	 * specified url template to build the verification link.
     * 
	 * @param panelist
	 * @param urlTemplate
	 * @return identifier representing an error code or the result of sending the email
	 * @throws PersistenceException if some error occurs in the database
	 */
	public int startVerificationProcess(PanelistAccount panelist, String urlTemplate, String successPageAddress, String errorPageAddress) throws PersistenceException, SurveySecurityException, SurveyException {
		// Check if the email address is valid
		String email = panelist.getEmail();
		
		if(!Utilities.isValidEmail(email)) {
			return 1;
		}
		
		// Check if the panelist email already exists within the panel
		if(!isEmailUnused(email, panelist.getPanelId())) {
			return 2;
		}
		
		String activationCode = RandomCodeGenerator.randomCode(6);
		panelist.setActivationCode(activationCode);
		panelist.setLastLogin(TimeUtil.getLongTime());
		
		PanelistDB panelistDb = new PanelistDB();
		try {
			panelistDb.createUnverifiedPanelist(panelist);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.startVerificationProcess()");
			throw e;
		}
		
		StringBuffer urlBuffer = new StringBuffer(urlTemplate);
		// Appended after createUnverifiedPanelist so that getAccountId returns the id stored for
		// the account.
		Util.addUrlParameter(urlBuffer, "upid", panelist.getAccountId() + "", false);
		Util.addUrlParameter(urlBuffer, "key", activationCode, false);
		
		// Send the validation email to the panelist
		try {
			int status = sendVerificationEmail(panelist, urlBuffer.toString(), successPageAddress, errorPageAddress);
			if(status == 0 
					|| status == 2
					|| status == 3) {
				return 3;
			}
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.startVerificationProcess()");
			throw e;
		}
		catch (SurveySecurityException e) {
			e.addMethodCallTrace("PanelistManager.startVerificationProcess()");
			throw e;
		}
		catch (SurveyException e) {
			e.addMethodCallTrace("PanelistManager.startVerificationProcess()");
			throw e;
		}
		
		return 0;
	}

	/**
	 * Creates the panelist from the unverified account with the specified id if the key matches.
	 * 
	 * @param panelist
	 * @param accountId
	 * @param key
	 * @return identifier representing an error code or successful processing
	 * @throws PersistenceException 
	 */
	public int completeVerificationProcess(Panelist panelist, long accountId, String key) throws PersistenceException, SurveyException {
	
		// Look for the un-verified account for the specified id
		PanelistAccount accountInstance = new PanelistAccount();
		accountInstance.setAccountId(accountId);
		
		PanelistDB panelistDb = new PanelistDB();
		
		try {
			accountInstance = panelistDb.loadUnverifiedPanelist(accountInstance);
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.completeVerificationProcess()");
			throw e;
		}		
		
		if(accountInstance == null) {
			return 4;
		}
		
		long panelId = accountInstance.getPanelId();
		
		if(!PanelManager.getInstance().isPanelActive(panelId)){
			return 7;
		}
		
		// Compare the activation key
		if(! accountInstance.getActivationCode().trim().equals(key)) {
			return 6;
		}
		
		if(!isEmailUnused(accountInstance.getEmail(), accountInstance.getPanelId())) {
			return 2;
		}
		
		panelist.setPanelId(accountInstance.getPanelId());
		panelist.setName(accountInstance.getName());
		panelist.setEmail(accountInstance.getEmail());
		panelist.setPassword(accountInstance.getPassword());
		panelist.setProfileTicket(RandomCodeGenerator.randomCode(6));
		panelist.setCreatedDate(TimeUtil.getLongTime());
		panelist.setModifiedDate(TimeUtil.getLongTime());
		panelist.setStatus(0);
		
		try {
			panelistDb.createPanelist(panelist);
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.completeVerificationProcess()");
			throw e;
		}
		
		CacheManager.putPanelist(panelist);
		
		// The unverified account is deleted only after the panelist row exists. If this delete
		// fails, a retry returns 2, because the email is now in use.
		try {
			panelistDb.deleteUnverifiedPanelist(accountId);
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.completeVerificationProcess()");
			throw e;
		}
		
		NewPanelistEvent event = new NewPanelistEvent(null);
		event.setPanelistId(panelist.getId());
		EventBusManager eventBus = EventBusManager.instance();
		eventBus.send(event, PANELIST_EVENT_GROUP, 2, panelist.getId());
		
		try {
			PanelManager.getInstance().increasePanelistCount(panelist.getPanelId());
		}
		catch(SurveyException e) {
			e.addMethodCallTrace("PanelistManager.completeVerificationProcess()");
			throw e;
		}

		return 0;
	}

	/**
	 * Starts the procees of changing the panelist's email and sends the verification email with a link to 
	 * a specified confirmation page. The 'ekey' parameter is appended to the confirmation url template.
     * 
	 * @param panelist
	 * @param requestedEmail
	 * @param confirmationUrlTemplate
	 * @param successPageAddress 
	 * @param errorPageAddress
	 */
	public int startEmailChangeProcess(Panelist panelist, String requestedEmail, String confirmationUrlTemplate,
			String successPageAddress, String errorPageAddress) throws PersistenceException, SurveySecurityException, SurveyException 
	{
		// Check if the email address is valid
		if(!Utilities.isValidEmail(requestedEmail)) {
			return 1;
		}
		
		// Check if the panelist email already exists within the panel
		if(!isEmailUnused(requestedEmail, panelist.getPanelId())) {
			return 2;
		}
		
		StringBuffer confirmationUrl = new StringBuffer(confirmationUrlTemplate);
		String changeEmailKey = RandomCodeGenerator.randomCode(6);
		Util.addUrlParameter(confirmationUrl, "ekey", changeEmailKey, false);

		// Save the requested email address and the verification key
		setRequestedEmail(panelist, requestedEmail, changeEmailKey);
		
		// Send the validation email to the panelist
		try {
			int status = sendEmailChangeRequestEmail(panelist, requestedEmail, confirmationUrl.toString(), successPageAddress, errorPageAddress);
			if(status == 0 
					|| status == 2
					|| status == 3) {
				return 3;
			}
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.startVerificationProcess()");
			throw e;
		}
		catch (SurveySecurityException e) {
			e.addMethodCallTrace("PanelistManager.startVerificationProcess()");
			throw e;
		}
		catch (SurveyException e) {
			e.addMethodCallTrace("PanelistManager.startVerificationProcess()");
			throw e;
		}
		
		return 0;
	}

	/**
	 * This method verifies the confirmation key and changes the email if the key matches.
	 * 
	 * @param panelistId
	 * @param confirmationKey
	 * @return
	 */
	public int completeEmailChangeProcess(long panelistId, String confirmationKey) throws PersistenceException {
		Panelist	panelist = null;
		
		try {
			panelist = getPanelist(panelistId);
		}
		catch(PersistenceException e) {
			return 5;
		}
		
		if(panelist == null) {
			return 5;
		}
		
		if(!PanelManager.getInstance().isPanelActive(panelist.getPanelId())){
			return 7;
		}
		
		if(!validateEmailChangeKey(panelistId, confirmationKey)) {
			return 6;
		}
		
		String requestedEmail = getRequestedEmail(panelistId);

		if(!Utilities.isValidEmail(requestedEmail)) {
			return 1;
		}
		
		// The pending request is cleared before the email is saved, so a key cannot complete
		// twice. If updatePanelist then fails, the request is gone and the email is unchanged.
		setRequestedEmail(panelist, null, null);
		panelist.setEmail(requestedEmail);
		updatePanelist(panelist);
		
		return 0;
	}
	
	/**
	 * Returns the id of the profile respondent of the specified panelist. A new respondent is created 
	 * from the sign up survey of the panel if no cached respondent exists or if its entry date is older 
	 * than the last modification of the survey.
	 * 
	 * @param panelistId the id of the panelist
	 * @return the respondent id
	 */
	public long prepareProfileRespondent(long panelistId)
		throws PersistenceException, SurveySecurityException, LockException {
		Panelist	panelist = getPanelist(panelistId);
		Panel2	panel = PanelManager.getInstance().getPanel(panelist.getPanelId());
		long profileSurveyId = panel.getStartDate();
		SurveyProxy proxy = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), profileSurveyId);
		
		long respondentId = panelist.getLoginTime();
		Respondent respondent = CacheManager.getRespondentById(respondentId);

		if(respondent == null || respondent.getEntryDate() < proxy.getLastModified()){
			respondentId = createProfileRespondent(panelist);
			panelist.setLoginTime(respondentId);
		}
		
		return respondentId;
	}

	/**
	 * The first matching instanceof branch wins. If one event class extends another, the subclass
	 * must be checked first. Events matching no branch are ignored.
	 */
	@Override
	public void handleEvent(Event event) {
		if(event instanceof NewRespondentEvent) {
			handleNewRespondentEvent(event);
			return;
		}

		if(event instanceof TransientRespondentCompleteEvent) {
			handleTransientRespondentCompleteEvent(event);
			return;
		}

		if(event instanceof AbandonedSurveyEvent) {
			handleAbandonedSurveyEvent(event);
			return;
		}

		if(event instanceof RespondentCompleteEvent) {
			handleRespondentCompleteEvent(event);
			return;
		}
		
		if(event instanceof SurveySaveEvent) {
			handleSurveySaveEvent(event);
			return;
		}
		
		if(event instanceof PanelistInvitedEvent) {
			handlePanelistInvitedEvent(event);
			return;
		}
		
		if(event instanceof PreDeleteSignupSurveyEvent) {
			handlePreDeleteSignupSurveyEvent(event);
			return;
		}
		
		if(event instanceof NewSignupSurveyEvent) {
			handleNewSignupSurveyEvent(event);
			return;
		}
	}
	
	/**
	 * Adds the attribute responses of the panelist to the matching questions of the profile respondent.
	 * 
	 * @param proxy
	 * @param respondent
	 * @param panel
	 * @param panelist
	 */
	private void addProfileResponses(SurveyProxy proxy, Respondent respondent, Panel2	panel, Panelist panelist) throws PersistenceException {
		PanelAttribute panelAttribute = null;

		int numberOfAttributes = proxy.getQuestionCount();

		for(int i = 0 ; i < numberOfAttributes ; i++){
			int questionNumber = i + 1;
			Question question = null;
			
			try {
				question = proxy.getQuestionAt(questionNumber);
			}
			catch(PersistenceException e) {
				e.addMethodCallTrace("PanelistManager.addProfileResponses()");
				throw e;
			}
			
			long attributeId = question.getLastModified(); 
			panelAttribute = panel.findAttributeById(attributeId);
			PanelAttributeResponseList panelAttributeResponsesList = panelist.getAttributeResponses(attributeId);

			if(panelAttributeResponsesList == null || panelAttributeResponsesList.size() <= 0){
				continue;
			}
			
			addQuestionResponse(respondent, question, panelAttribute, panelAttributeResponsesList, questionNumber);				
		}
	}

	/**
	 * Creates a new respondent for profile update from the sign up survey of the panel, filled with 
	 * the panelist's attribute responses, and returns its id.
	 * 
	 * @param panelist the panelist
	 * @return the id of the new respondent
	 */
	private long createProfileRespondent(Panelist panelist) throws PersistenceException, SurveySecurityException, LockException {
		Respondent respondent;
		
		try {
			long panelId = panelist.getPanelId();
			Panel2 panel = PanelManager.getInstance().getPanel(panelId);
			long signUpSurveyId = panel.getStartDate();
			SurveyProxy surveyInstance = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), signUpSurveyId);
			long respondentId = RespondentManager.getNextRespondentId();
			
			respondent = RespondentManager.createPanelistSignupRespondent(surveyInstance, respondentId);
			respondent.setPanelistId(panelist.getId());
			
			String respondentTicket = panelist.getProfileTicket();
			
			respondent.setTicket(respondentTicket);
			addProfileResponses(surveyInstance, respondent, panel, panelist);
			
			// Place the respondent in the respondent cache.
			CacheManager.putRespondent(respondent);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.createProfileRespondent()");
			throw e;
		}
		catch (SurveySecurityException e) {
			e.addMethodCallTrace("PanelistManager.createProfileRespondent()");
			throw e;
		}
		catch (LockException e) {
			e.addMethodCallTrace("PanelistManager.createProfileRespondent()");
			throw e;
		}
		
		return respondent.getRespondentId();
	}

	/**
	 * Question types other than 0, 2, 3, 4 and 5 set a null response for that question number. The
	 * same type numbers are read back by handleTransientRespondentCompleteEvent, so both switches
	 * must change together.
	 */
	private void addQuestionResponse(Respondent respondent, Question question, PanelAttribute panelAttribute, PanelAttributeResponseList panelAttributeResponsesList, int questionId) {
		int type = question.getQuestionType();
		Response response = null;
		
		switch(type) {
			case Question.QUESTION_NO_TYPE : 
				response = buildTextResponse(respondent, question, panelAttributeResponsesList);
				break;	

			case Question.QUESTION_NUMERIC : 
				response = buildNumericResponse(respondent, question, panelAttributeResponsesList);
				break;	

			case Question.QUESTION_MULTIPLE : 
				response = buildMultipleChoiceResponse(respondent, question, panelAttributeResponsesList);
				break;	

			case Question.QUESTION_MATRIX : 
				response = buildMatrixResponse(respondent, question, panelAttribute, panelAttributeResponsesList);
				break;
				
			case Question.QUESTION_DROPDOWN : 
				response = buildSelectionResponse(respondent, question, panelAttributeResponsesList);
				break;
		}
		
		respondent.setResponse(questionId, response);
	}
	
	/**
	 * Loads all stored surveyIds of signup surveys and adds itself to them as event listeners.
	 * @throws PersistenceException
	 */
	private void registerSignUpSurveys() throws PersistenceException {
		PanelDB panelDb = new PanelDB();
		
		// Load all stored surveyIds of signup surveys
		try {
			long surveyIds[] = panelDb.loadSignUpSurveyIds();
			
			EventBusManager eventManager = EventBusManager.instance();
			
			for(int i = 0; i < surveyIds.length; i++) {
				 eventManager.addListener(this, 0, 7, surveyIds[i]);
			}
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.registerSignUpSurveys()");
			throw e;
		}
	}

	private String getRequestedEmail(long panelistId) throws PersistenceException {
		String emailKey = null;
		PanelistDB panelistDb = new PanelistDB();
		try {
			emailKey = panelistDb.getRequestedEmail(panelistId);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.completeEmailChangeProcess()");
			throw e;
		}
		
		return emailKey;
	}

	/**
	 * Only the first stored response is used, and its value is set only when free text is on. This
	 * matches extractTextAnswer.
	 */
	private Response buildTextResponse(Respondent respondent, Question question, PanelAttributeResponseList panelAttributeResponsesList) {
			ResponseValue responseValue = null;
			
			String answer = panelAttributeResponsesList.getResponse(0).getTextValue();
			responseValue = new ResponseValue(answer);
			
			Response newResponse = new Response(0);
			
			if (question.isFreeTextOn()) {
				newResponse.setResponseValue(responseValue);
			}
			return newResponse;
	}
	
	
	/**
	 * Fills only cell (0,0), mirroring extractMatrixAnswer. For attribute type 3, any text other
	 * than "true" leaves the cell null. For type 4, the stored long is formatted with the
	 * attribute's date pattern. panelAttribute must not be null.
	 */
	private Response buildMatrixResponse(Respondent respondent, Question question, PanelAttribute panelAttribute, PanelAttributeResponseList panelAttributeResponsesList) {
		MatrixResponse newResponse;
		QuestionMatrix questionMatrix = (QuestionMatrix)question;
		ResponseValue responseValue = new ResponseValue();
		
		switch(panelAttribute.getType()) {
			case 3: {
				String state = panelAttributeResponsesList.getResponse(0).getTextValue();
				if (!Utilities.isEqual(state, "true")) {
					responseValue = null;
				}
				break;
			}
			case 4: {
				long date = panelAttributeResponsesList.getResponse(0).getLongValue();
				String sdate = Utilities.formatDate(date, panelAttribute.getDatePattern());
				responseValue.setTextValue(sdate);
				break;
			}
			default: {
				String state = panelAttributeResponsesList.getResponse(0).getTextValue();
				responseValue.setTextValue(state);
				break;
			}
		}
		
		newResponse = new MatrixResponse(0, questionMatrix.getColumnCount(), questionMatrix.getRowCount());
		newResponse.setCellValue(0, 0, responseValue);

		return newResponse;
	}

	

	/**
	 * Options are matched by their text, so renaming an option drops the stored choice. Stored
	 * values with no matching option are ignored.
	 */
	private Response buildMultipleChoiceResponse(Respondent respondent, Question question, PanelAttributeResponseList panelAttributeResponsesList) {
		MultipleResponse newResponse;
		QuestionMultiple questionMultiple = (QuestionMultiple)question;
		
		int	numberOfOptions = questionMultiple.getOptionCount();
		newResponse = new MultipleResponse(0, numberOfOptions);
		
		for(int counter = 0 ; counter < numberOfOptions ; counter++){
			String selectedOption = questionMultiple.getOption(counter).getText();
			
			for(int count = 0 ; count < panelAttributeResponsesList.size() ; count++){
				String chosenOption = panelAttributeResponsesList.getResponse(count).getTextValue();
				if( Utilities.isEqual(chosenOption, selectedOption)){
					 newResponse.setOptionValue(counter, true);
				}
			}
		}
		
		return newResponse;
	}
	

	/**
	 * Numeric type 1 reads a long and type 2 a decimal. Other types leave the value empty.
	 */
	private Response buildNumericResponse(Respondent respondent, Question question, PanelAttributeResponseList panelAttributeResponsesList) {
		NumericResponse newResponse;
		QuestionNumeric questionNumeric = (QuestionNumeric)question;
		
		int numericType = questionNumeric.getNumericType();
		newResponse = new NumericResponse(0);
		
		ResponseValue value = new ResponseValue();
		switch(numericType){
			case 1 : {
				long attributeValue = panelAttributeResponsesList.getResponse(0).getLongValue();
				value.setLongValue(attributeValue);
				break;
			}
			case 2 : {
				double attributeValue = panelAttributeResponsesList.getResponse(0).getDecValue();
				value.setDecValue(attributeValue);
				break;
			}
		}

		newResponse.setNumericValue(value);
		return newResponse;
	}
	

	/**
	 * Multiple values are applied only when the dropdown allows multiple selection and more than
	 * one response is stored. At most as many responses as there are dropdown items are applied;
	 * for example, 5 stored values with 3 items apply the first 3. Otherwise only the first
	 * response is used.
	 */
	private Response buildSelectionResponse(Respondent respondent, Question question, PanelAttributeResponseList panelAttributeResponsesList) {
		DropdownResponse newResponse = new DropdownResponse(0);

		Dropdown dropdown = ((QuestionDropdown)question).getDropdown();
		ArrayList values = dropdown.getItems();
		int numOfResponses = panelAttributeResponsesList.size();
		int numOfValues = values.size();
		boolean withMultipleOn = dropdown.getMultipleOn() && numOfResponses > 1;
		
		if(withMultipleOn) {
			// Set multiple-choice answer
			for(int i = 0; i < numOfResponses; i++) {
				PanelAttributeResponse panelAttributeResponse = panelAttributeResponsesList.getResponse(i);
				if(i < numOfValues) {
					String answer = panelAttributeResponse.getTextValue();
					newResponse.setSelectedValue(answer);
				}
			}
		}
		else {
			String answer = panelAttributeResponsesList.getResponse(0).getTextValue();
			newResponse.setSelectedValue(answer);
		}
		
		return newResponse;
	}

	/*
	 * Clears all the panel attributes of the specified panelist. Any existing attributes are 
	 * removed both from the database and from the in-memory Panelist object. It is up to the 
	 * caller to update the panelist instance.
	 */
	private void clearPanelistAttributes(Panelist panelist) throws PersistenceException {
		PanelistDB panelistDB = new PanelistDB();
		
		// Remove all attributes and their responses from the database
		try {
			panelistDB.deletePanelistAttributes(panelist.getId());
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.clearPanelistAttributes()");
			throw e;
		}
		
		// Remove all panelist attribute responses from the panelist attribute collection
		panelist.clearAttributes();
	}

	/**
	 * Stores the panelist attribute responses in the database. This method does not add the 
	 * stored responses to the in-memory Panelist object. This is up to the caller to accomplish. 
	 * 
	 * @param panelistId the id of the panelist
	 * @param panelAttribute the attribute whose attributeResponseList should be stored
	 * @param attributeResponseList the attribute response list to store in the database
	 * 
	 * @throws BusinessException if the panel attribute could not be stored
	 * @throws PersistenceException if the panel attribute could not be stored
	 */
	private void storePanelistAttributes(long panelistId, PanelAttribute panelAttribute, PanelAttributeResponseList attributeResponseList) throws BusinessException, PersistenceException {
		if(attributeResponseList == null) {
			return;
		}
		
		// Persist the panelist attributes and the responses
		PanelistDB panelistDB = new PanelistDB();
		
		try {
			long 	attributeId	= panelAttribute.getAttributeId();
			int 	size 		= attributeResponseList.size();
			
			for(int i = 0; i < size; i++) {
				PanelAttributeResponse response = attributeResponseList.getResponse(i);
				
				// If the answer is empty, just delete any existing values
				if(response.isEmpty()) {
					panelistDB.deletePanelistAttribute(panelistId, attributeId);
				}
				else { // Persist the response
					switch(panelAttribute.getType()) {
						case 0:
						case 2:
						case 3: {
							panelistDB.insertPanelistAttributeText(panelistId, attributeId, response.getTextValue());
							break;
						}
						case 1: {
							panelistDB.insertPanelistAttributeBigText(panelistId, attributeId, response.getTextValue());
							break;
						}
						case 5: {
							panelistDB.insertPanelistAttributeInt(panelistId, attributeId, response.getLongValue());
							break;
						}
						case 6: {
							panelistDB.insertPanelistAttributeDec(panelistId, attributeId, response.getDecValue());
							break;
						}
						case 4: {
							String datePattern = panelAttribute.getDatePattern();
							long valueLong = Utilities.parseDate(datePattern, response.getTextValue());
							panelistDB.insertPanelistAttributeInt(panelistId, attributeId, valueLong);
							break;
						}
					}
				}
			}
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.storePanelistAttribute() unable to store attribute value '" + panelAttribute.getLabel() + "' for panelist " + panelistId + ": " + e.getMessage());
			throw e;
		}
		catch (BusinessException e) {
			e.addMethodCallTrace("PanelistManager.storePanelistAttribute() unable to store attribute value '" + panelAttribute.getLabel() + "' for panelist " + panelistId + ": " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * A value of type 2 is stored as a long; any other type is stored as a decimal. A null value
	 * returns null, which leaves the attribute unset.
	 */
	private PanelAttributeResponseList extractNumericAnswer(Question question, Response response) {
		NumericResponse numericResponse = (NumericResponse)response;
		ResponseValue responseValue = numericResponse.getNumericValue();
		
		if(responseValue == null) {
			return null;
		}
		
		PanelAttributeResponse panelAttributeResponse = null;
		if(responseValue.getType() == 2) {
			panelAttributeResponse = new PanelAttributeResponse(responseValue.getLongValue());
		}
		else {
			panelAttributeResponse = new PanelAttributeResponse(responseValue.getDecValue());
		}
		
		PanelAttributeResponseList attributeResponseList = new PanelAttributeResponseList();
		attributeResponseList.addResponse(panelAttributeResponse);
		
		return attributeResponseList;
	}
	
	
	private PanelAttributeResponseList extractTextAnswer (Question question, Response response) {
		ResponseValue responseValue = null;
		if(question.isFreeTextOn()) {
			responseValue = response.getResponseValue();
		}

		if(responseValue == null) {
			return null;
		}
 
		PanelAttributeResponseList attributeResponseList = new PanelAttributeResponseList();
		attributeResponseList.addResponse(new PanelAttributeResponse(responseValue.getValueAsString()));
		
		return attributeResponseList;
	}
	
	/**
	 * Accepts only matrices with at most 2 columns and exactly 1 row. For example, 2x1 is accepted
	 * while 3x1 or 2x2 returns null. Only cell (0,0) is read. For cell type 3 the stored value is
	 * "true" when the cell has a value and "false" when it has none. For cell type 5 it is the
	 * cell's string value. Other cell types yield null.
	 */
	private PanelAttributeResponseList extractMatrixAnswer(Question question, Response response) {
		QuestionMatrix questionMatrix = (QuestionMatrix)question;
		MatrixResponse matrixResponse = (MatrixResponse)response;
		
		// Matrices are only stored if they contain at most 2 columns and 1 row. The contents of
		// the first cell is stored as the value of the attribute.
		int columns = questionMatrix.getColumnCount();
		int rows = questionMatrix.getRowCount();
		if(columns > 2 || rows != 1) {
			return null;
		}
		
		int colNum = 0;
		int rowNum = 0;
		
		int type = questionMatrix.getCell(colNum, rowNum).getType();
		
		if(type != 3 && type != 5) {
			return null;
		}
		
		ResponseValue responseValue = null;
		String attributeValue = null;
		
		responseValue = matrixResponse.getCellValue(colNum, rowNum);

		if(type == 3) {
			// Set boolean answer
			if(responseValue == null){
				attributeValue =  "false";
			}
			else {
				attributeValue =  "true";
			}
		}
		else {
			if(responseValue != null) {
				attributeValue = responseValue.getValueAsString();
			}
		}
		
		if(attributeValue == null) {
			return null;
		}
		
		PanelAttributeResponseList attributeResponseList = new PanelAttributeResponseList();
		PanelAttributeResponse attributeResponse = new PanelAttributeResponse(attributeValue);
		attributeResponseList.addResponse(attributeResponse);
		
		return attributeResponseList;
	}

	/**
	 * Returns an empty list rather than null when nothing is checked. storePanelistAttributes then
	 * writes nothing, but the empty list is still put on the panelist. The option value array must
	 * have at least as many entries as there are options.
	 */
	private PanelAttributeResponseList extractMultipleChoiceAnswer(Question question, Response response) {
		PanelAttributeResponseList attributeReponseList = new PanelAttributeResponseList();
		
		QuestionMultiple questionMultiple = (QuestionMultiple)question;
		int	numOfOptions = questionMultiple.getOptionCount();
		String	option = null;
		
		boolean optionValuesArray[] = ((MultipleResponse)response).getOptionValues();
		
		for(int i = 0 ; i < numOfOptions ; i++){
			option = questionMultiple.getOption(i).getText();
			boolean isChecked = optionValuesArray[i];
			
			if(!isChecked) {
				continue;
			}

			// Option is checked, add it
			PanelAttributeResponse attributeResponse = new PanelAttributeResponse(option);
			
			attributeReponseList.addResponse(attributeResponse);
		}
		
		return attributeReponseList;
	}

	private PanelAttributeResponseList extractSelectionAnswer(Question question, Response response) {
		PanelAttributeResponseList attributeResponseList = new PanelAttributeResponseList();
		
		DropdownResponse dropdownResponse = (DropdownResponse)response;
		ArrayList selectedValues = dropdownResponse.getSelectedValues();
				
		// Add the selected option as attribute values
		for(int i = 0; i < selectedValues.size(); i++) {
			String selectedValue = (String)selectedValues.get(i);
			
			PanelAttributeResponse panelAttributeResponse = new PanelAttributeResponse(selectedValue);
			attributeResponseList.addResponse(panelAttributeResponse);
		}
		
		return attributeResponseList;
	}
	
	/**
	 * The sender is the panel owner. When the owner has no email, a default address derived from
	 * the recipient's email is used. Template values are name, verification link, success page, in
	 * that order. The returned status is read from the recipient after sending.
	 */
	private int sendVerificationEmail(PanelistAccount panelist, String address, String successPageAddress, String errorPageAddress) throws PersistenceException, SurveySecurityException, SurveyException {
		long panelId = panelist.getPanelId();
		Panel2 panel = PanelManager.getInstance().getPanel(panelId);
		
		// Get the owner of the panel
		long userId = panel.getUserId();
		User2	userInstance = UserManager.getUserById(SystemGlobals.getSystemUser(), userId);
		
		String[] values = {
			panelist.getName(),
			address,
			successPageAddress
		};
		String subject = Utilities.getMessage("panel.verificationMail.subject", errorPageAddress);
		String message = Utilities.getMessage("panel.verificationMail.message", values, errorPageAddress);
		
		// Create the sender name
		String senderName = userInstance.getUserName();
		String senderEmail = userInstance.getPreferences().getEmail();
		
		if(Utilities.isNullOrEmpty(senderEmail)) {
			senderEmail = Utilities.getDefaultSenderAddress(panelist.getEmail());
		}
		
		EmailManager emailManager = new EmailManager(SystemGlobals.getCharacterEncoding());
		EmailRecipient[] recipients = new EmailRecipient[1];
		
		try {
			recipients[0] = new EmailRecipient(panelist.getEmail());
			emailManager.sendEmail(senderName, senderEmail, recipients, subject, message, "text/html");
		}
		catch(AddressException e) {
			SurveyException exception = new SurveyException(e.getMessage());
			exception.addMethodCallTrace("PanelistManager.sendVerificationEmail(). ");
			throw exception;
		}
		
		return recipients[0].getStatus();
	}
	
	/**
	 * Sent to the requested address, not the current one, as plain text.
	 */
	private int sendEmailChangeRequestEmail(Panelist panelist, String requestedEmail, String confirmationUrl, String successPageAddress, String errorPageAddress) throws PersistenceException, SurveySecurityException, SurveyException {
		long panelId = panelist.getPanelId();
		Panel2 panel = PanelManager.getInstance().getPanel(panelId);
		
		// Get the owner of the panel
		long userId = panel.getUserId();
		User2	userInstance = UserManager.getUserById(SystemGlobals.getSystemUser(), userId);
		
		String[] values = {
			panelist.getName(),
			confirmationUrl, 
			successPageAddress
		};
		
		String subject = Utilities.getMessage("panel.emailChangeRequestMail.subject", errorPageAddress);
		String message = Utilities.getMessage("panel.emailChangeRequestMail.message", values, errorPageAddress);
		
		// Create the sender name
		String senderName = userInstance.getUserName();
		String senderEmail = userInstance.getPreferences().getEmail();
		
		if(Utilities.isNullOrEmpty(senderEmail)) {
			senderEmail = Utilities.getDefaultSenderAddress(panelist.getEmail());
		}
		
		EmailManager emailManager = new EmailManager(SystemGlobals.getCharacterEncoding());
		EmailRecipient[] recipients = new EmailRecipient[1];
		
		try {
			recipients[0] = new EmailRecipient(requestedEmail);
			emailManager.sendEmail(senderName, senderEmail, recipients, subject, message, "text/plain");
		}
		catch(AddressException e) {
			SurveyException exception = new SurveyException(e.getMessage());
			exception.addMethodCallTrace("PanelistManager.sendEmailChangeRequestEmail(). ");
			throw exception;
		}
		
		return recipients[0].getStatus();
	}
	
	/**
	 * @param panelist
	 * @param requestedEmail
	 * @param requestedEmailKey
	 * @throws PersistenceException
	 */
	private void setRequestedEmail(Panelist panelist, String requestedEmail, String requestedEmailKey) throws PersistenceException {
		// Save the requested email address and the verification key
		panelist.setRequestedEmail(requestedEmail);
		PanelistDB panelistDb = new PanelistDB();
		try {
			panelistDb.setRequestedEmail(panelist.getId(), requestedEmail, requestedEmailKey);
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.setRequestedEmail()");
			throw e;
		}
	}

	/**
	 * The event is sent only after the insert succeeds.
	 */
	private void savePanelistHistoryItem(PanelistSurveyEntry panelistSurveyInstance) throws PersistenceException {
		PanelistDB panelistDB = new PanelistDB();
		
		try {
			panelistDB.insertPanelistHistoryItem(panelistSurveyInstance);
			
			PanelistHistoryItemSavedEvent event = new PanelistHistoryItemSavedEvent(this);
			event.setPanelistId(panelistSurveyInstance.getPanelistId());
			event.setHistoryType(panelistSurveyInstance.getEntryType());
			
			EventBusManager.instance().send(event, PANELIST_EVENT_GROUP, 4, panelistSurveyInstance.getPanelistId());
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.saveHistoryItem()");
			throw e;
		}
	}

	/**
	 * Lets completions of newly created sign-up surveys reach this manager without reloading ids.
	 */
	private void handleNewSignupSurveyEvent(Event event) {
		NewSignupSurveyEvent newSignupSurveyEvent = (NewSignupSurveyEvent)event;
		long surveyId = newSignupSurveyEvent.getSurveyId();
		EventBusManager eventBus = EventBusManager.instance();
		eventBus.addListener(this, 0, 7, surveyId);
	}

	/**
	 * Both keys are trimmed. A missing stored key gives false.
	 */
	private boolean validateEmailChangeKey(long panelistId, String confirmationKey) throws PersistenceException {
		PanelistDB panelistDb = new PanelistDB();
		String key = null;
		try {
			key = panelistDb.getRequestedEmailKey(panelistId);
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.validateEmailChangeKey()");
			throw e;
		}
		
		if(key == null) {
			return false;
		}

		if(key.trim().equals(confirmationKey.trim())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Errors are only logged, so they do not interrupt the survey delete.
	 */
	private void handlePreDeleteSignupSurveyEvent(Event event) {
		try {
			PreDeleteSignupSurveyEvent preDeleteEvent = (PreDeleteSignupSurveyEvent)event;
			long surveyId = preDeleteEvent.getSurveyId();
			EventBusManager.instance().removeListener(this, 0, 7, surveyId);
		}
		catch(Throwable e) {
			log.warn("PanelistManager.handlePreDeleteSignupSurveyEvent(): Exception, unable to handle preDeleteSignupSurveyEvent: " + Utilities.getStackTraceAsString(e));
		}
	}
	
	/** 
	 * Stores the responses of a completed profile survey as the attributes of the panelist. 
	 */ 
	private void handleTransientRespondentCompleteEvent(Event event) { 
		TransientRespondentCompleteEvent completeEvent = (TransientRespondentCompleteEvent)event; 
		long surveyId = completeEvent.getSurveyId(); 
		long respondentId = completeEvent.getRespondentId(); 
		try { 
			SurveyProxy surveyInstance = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId); 

			// Get the respondent instance 
			Respondent respondent = RespondentManager.getCachedRespondent(respondentId); 

			// See if the respondent belongs to a panelist 
			long panelistId = respondent.getPanelistId(); 
			if(panelistId <= 0) { 
				// Return, because we only handle panels 
				return; 
			} 

			if(log.isDebugEnabled()) { 
				log.debug("PanelistManager.handleRespondentCompleteEvent(): Handling respondent complete event for panelist " + panelistId); 
			} 

			Panelist panelist = getPanelist(panelistId); 
			long panelId = panelist.getPanelId(); 
			Panel2 panel = PanelManager.getInstance().getPanel(panelId); 

			// Delete any existing attribute responses for the panelist 
			clearPanelistAttributes(panelist); 

			ArrayList questions = surveyInstance.getQuestions(); 
			for(int i = 0; i < questions.size(); i++) { 
				Question questionInstance	= (Question)questions.get(i); 
				int questionNumber	= i + 1; 

				int questionType = questionInstance.getQuestionType(); 
				PanelAttributeResponseList attributeResponseList = null; 

				Response responseInstance = respondent.loadResponse(questionNumber, surveyInstance); 
				switch(questionType) 
				{ 
					case Question.QUESTION_NO_TYPE : 
					{
						attributeResponseList = extractTextAnswer(questionInstance, responseInstance);
						break;	
					} 
					case Question.QUESTION_NUMERIC : 
					{
						attributeResponseList = extractNumericAnswer(questionInstance, responseInstance);
						break;	
					} 
					case Question.QUESTION_MULTIPLE : 
					{
						attributeResponseList = extractMultipleChoiceAnswer(questionInstance, responseInstance);
						break;	
					} 
					case Question.QUESTION_MATRIX : 
					{
						attributeResponseList = extractMatrixAnswer(questionInstance, responseInstance);
						break;
					}
					case Question.QUESTION_DROPDOWN : 
					{
						attributeResponseList = extractSelectionAnswer(questionInstance, responseInstance);
						break;
					}
				} 

				// Get the attribute
				long questionId = questionInstance.getLastModified(); 
				PanelAttribute	panelAttributeInstance = panel.findAttributeById(questionId); 

				// Store the responses 
				storePanelistAttributes(panelistId, panelAttributeInstance, attributeResponseList); 

				// Add the responses to the panelist 
				if(attributeResponseList != null) { 
					panelist.putAttributeResponses(questionId, attributeResponseList); 
				} 
			} 

			// Update the panelist's last modified date 
			panelist.setModifiedDate(TimeUtil.getLongTime()); 

			// Resets the field prepareProfileRespondent reads as the profile respondent id, so it
			// no longer points at the respondent just completed.
			panelist.setLoginTime(0); 

			// Update the panelist 
			updatePanelist(panelist); 

			// Notify any listeners that the panelist has been changed 
			notifyPanelistUpdated(panelist.getId()); 

			// Evict the panelist from the cache 
			CacheManager.removePanelist(panelistId); 
		} 
		catch(Throwable e) { 
			Utilities.logError(null, e, "PanelistManager.handleTransientRespondentCompleteEvent(): surveyId=" + completeEvent.getSurveyId()); 
		} 
	}
	
	/**
	 * Notifies the listeners that the panelist with the specified id has been updated.
	 * 
	 */
	public void notifyPanelistUpdated(long panelistId) {
		PanelistUpdatedEvent event = new PanelistUpdatedEvent(null);
		event.setPanelistId(panelistId);
		EventBusManager.instance().send(event, PANELIST_EVENT_GROUP, 1, panelistId);	
	}
	
	/**
	 * Records a saved entry and evicts the panelist so its next load reflects the new history.
	 */
	private void handleSurveySaveEvent(Event event) {
		SurveySaveEvent surveySaveEvent = (SurveySaveEvent)event;
		try {
			long surveyId		= surveySaveEvent.getSurveyId();
			SurveyProxy proxy	= SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
			long respondentId	= surveySaveEvent.getRespondentId();
			Respondent respondent 	= RespondentManager.getRespondent(proxy, respondentId, false);
			long panelistId = respondent.getPanelistId();
			
			if(panelistId <= 0) {
				// Return, because we only handle panels
				return;
			}
			
			String surveyName	= ResourceNameManager.getResourceName(3, surveyId);
			if(log.isDebugEnabled()) {
				log.debug("PanelistManager.handleSurveySaveEvent(): handle event to save history item (entry type: ENTRY_TYPE_SURVEY_SAVED) for panelist " + panelistId + ", survey " + surveyName + "(id: " + surveyId + ")");	
			}
			
			PanelistSurveyEntry panelistSurveyInstance = new PanelistSurveyEntry(surveyId, surveyName, panelistId, ENTRY_TYPE_SURVEY_SAVED);
			panelistSurveyInstance.setRespondentId(respondentId);
			panelistSurveyInstance.setInviteeId(respondent.getInviteeId());
			savePanelistHistoryItem(panelistSurveyInstance);

			CacheManager.removePanelist(panelistId);
		}
		catch(Throwable e) {
			Utilities.logError(null, e, "PanelistManager.handleSurveySaveEvent(): surveyId=" + surveySaveEvent.getSurveyId());
		}
	}
	
	private void handleRespondentCompleteEvent(Event event) {
		RespondentCompleteEvent respondentCompleteEvent = (RespondentCompleteEvent)event;
		try {
			long surveyId 		= respondentCompleteEvent.getSurveyId();
			SurveyProxy proxy = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
			long respondentId = respondentCompleteEvent.getRespondentId();
			Respondent respondent = RespondentManager.getRespondent(proxy, respondentId, false);
			long panelistId = respondent.getPanelistId();
			
			if(panelistId <= 0) {
				// Return, because it's not a panelist respondent
				return;
			}
			
			String surveyName	= ResourceNameManager.getResourceName(3, surveyId);
			if(log.isDebugEnabled()) {
				log.debug("PanelistManager.handleRespondentCompleteEvent(): handle event to save history item (entry type: ENTRY_TYPE_COMPLETED) for panelist " + panelistId + ", survey " + surveyName + "(id: " + surveyId + ")");	
			}
			
			PanelistSurveyEntry panelistSurveyInstance = new PanelistSurveyEntry(surveyId, surveyName, panelistId, ENTRY_TYPE_COMPLETED);
			panelistSurveyInstance.setRespondentId(respondentId);
			panelistSurveyInstance.setInviteeId(respondent.getInviteeId());
			savePanelistHistoryItem(panelistSurveyInstance);

			CacheManager.removePanelist(panelistId);
		}
		catch(Throwable e) {
			Utilities.logError(null, e, "PanelistManager.handleRespondentCompleteEvent(): surveyId=" + respondentCompleteEvent.getSurveyId());
		}
	}

	/**
	 * @param event
	 */
	private void handleAbandonedSurveyEvent(Event event) {
		 AbandonedSurveyEvent abandonedSurveyEvent = (AbandonedSurveyEvent)event;
		 try {
			long surveyId 		= abandonedSurveyEvent.getSurveyId();
			SurveyProxy proxy = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
			long respondentId = abandonedSurveyEvent.getRespondentId();
			Respondent respondent = RespondentManager.getRespondent(proxy, respondentId, false);
			long panelistId = respondent.getPanelistId();
			
			if(panelistId <= 0) {
				// Return, because it's not a panelist respondent
				return;
			}
			
			String surveyName	= ResourceNameManager.getResourceName(3, surveyId);
			
			if(log.isDebugEnabled()) {
				log.debug("PanelistManager.handleAbandonedSurveyEvent(): handle event to save history item (entry type: PanelistHistoryItem.ENTRY_TYPE_SURVEY_ABANDONED) " +
						"for panelist " + panelistId + ", survey " + surveyName + "(id: " + surveyId + ")");	
			}
			
			PanelistSurveyEntry panelistSurveyInstance = new PanelistSurveyEntry(surveyId, surveyName, panelistId, ENTRY_TYPE_ABANDONED);
			panelistSurveyInstance.setRespondentId(respondentId);
			panelistSurveyInstance.setInviteeId(respondent.getInviteeId());
			savePanelistHistoryItem(panelistSurveyInstance);
		}
		catch(Throwable e) {
			Utilities.logError(null, e, "PanelistManager.handleAbandonedSurveyEvent(): surveyId=" + abandonedSurveyEvent.getSurveyId());
		}			
	}
	
	/**
	 * Saves an invitation entry first when none exists for this survey, invitee and panelist. This
	 * way a new-respondent entry always has an invitation entry before it.
	 */
	private void handleNewRespondentEvent(Event event) {
		NewRespondentEvent newRespondentEvent = (NewRespondentEvent)event;
		try {
			long surveyId 		= newRespondentEvent.getSurveyId();
			long respondentId = newRespondentEvent.getRespondentId();
			
			Respondent respondent = RespondentManager.getCachedRespondent(respondentId);
			long panelistId = respondent.getPanelistId();
			
			if(panelistId <= 0) { 
				// Return, because it's not a panelist respondent 
				return; 
			}
			
			String surveyName	= ResourceNameManager.getResourceName(3, surveyId);
			if(log.isDebugEnabled()) {
				log.debug("PanelistManager.handleNewRespondentEventEvent(): handle event to save history item (entry type: PanelistHistoryItem.ENTRY_TYPE_SURVEY_ABANDONED) " +
						"for panelist " + panelistId + ", survey " + surveyName + "(id: " + surveyId + ")");	
			}
			
			// If there is no invitation history item for this survey and panelist, create one
			if(! hasHistoryItem(surveyId, respondent.getInviteeId(), panelistId, ENTRY_TYPE_INVITED)) {
				saveInvitationHistoryItem(surveyId, respondent.getInviteeId(), panelistId, surveyName);
			}
			
			PanelistSurveyEntry panelistSurveyInstance = new PanelistSurveyEntry(surveyId, surveyName, panelistId, ENTRY_TYPE_NEW_RESPONDENT);
			panelistSurveyInstance.setRespondentId(respondentId);
			panelistSurveyInstance.setInviteeId(respondent.getInviteeId());
			savePanelistHistoryItem(panelistSurveyInstance);
		}
		catch(Throwable e) {
			Utilities.logError(null, e, "PanelistManager.handleNewRespondentEvent(): surveyId=" + newRespondentEvent.getSurveyId());
		}			
	}
	
	/**
	 * Negative ids are ignored; zero is accepted.
	 */
	private void handlePanelistInvitedEvent(Event event) {
		PanelistInvitedEvent panelistInvitedEvent = (PanelistInvitedEvent)event;
		long surveyId = panelistInvitedEvent.getSurveyId();
		long invitationId = panelistInvitedEvent.getInviteeId();
		long panelistId = panelistInvitedEvent.getPanelistId();
		
		if(panelistId < 0 || invitationId < 0 || surveyId < 0) {
			return;
		}
		
		try {
			String surveyName	= ResourceNameManager.getResourceName(3, surveyId);
			if(log.isDebugEnabled()) {
				log.debug("PanelistManager.handlePanelistInvitedEvent(): handle event to save history item (entry type: PanelistHistoryItem.ENTRY_TYPE_INVITED) " +
						"for panelist " + panelistId + ", survey " + surveyName + "(id: " + surveyId + ")");	
			}
			
			saveInvitationHistoryItem(surveyId, invitationId, panelistId, surveyName);
		}
		catch(Throwable e) {
			Utilities.logError(null, e, "PanelistManager.handlePanelistInvitedEvent(): panelist=" + panelistId + ", inviteeId=" + invitationId + ",surveyId=" + surveyId);
		}			
	}

	/**
	 * @param surveyId
	 * @param invitationId
	 * @param panelistId
	 * @param surveyName
	 * @throws PersistenceException
	 */
	private void saveInvitationHistoryItem(long surveyId, long invitationId, long panelistId, String surveyName)
			throws PersistenceException {
		PanelistSurveyEntry item = new PanelistSurveyEntry(surveyId, surveyName, panelistId, ENTRY_TYPE_INVITED);
		item.setInviteeId(invitationId);
		savePanelistHistoryItem(item);
	}
	
	/**
	 * @param surveyId
	 * @param invitationId
	 * @param panelistId
	 * @param entryType
	 * @return
	 * @throws PersistenceException
	 */
	private boolean hasHistoryItem(long surveyId, long invitationId, long panelistId, int entryType) throws PersistenceException {
		PanelistDB panelistDB = new PanelistDB();
		
		try {
			return panelistDB.isHistoryItemExist(surveyId, invitationId, panelistId, entryType);
		}
		catch(PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.saveHistoryItem()");
			throw e;
		}
	}

	/**
	 * Returns the number of panelists
	 * @return number of panelists
	 * @throws PersistenceException
	 */
	public static int countPanelists() throws PersistenceException {
		PanelistDB panelistDB = new PanelistDB();
		try {
			return panelistDB.getTotalPanelistCount();
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("PanelistManager.saveHistoryItem()");
			throw e;
		}
	}
}
