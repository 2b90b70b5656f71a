/*
 * Manages the panelists of sign-up surveys and keeps their stored records, a cache and running
 * survey respondents in step. Panelist records are read through CacheRegistry with PanelistDao as
 * the fallback, and every write either replaces or evicts the cached copy. Invitations follow
 * two-step flows: inviteByEmail then acceptInvitation creates a panelist, and sendInvitation then
 * confirmSignup changes a panelist's address; each step stores a random six-character key that the
 * second step must match. As an event listener, the single instance prefills a respondent from a
 * panelist's stored attributes and copies finished answers back. It also writes one history entry,
 * and publishes an event, for each survey lifecycle event that names a panelist.
 */
package app.panelist;
import errors.SurveyException;
import app.notify.EntryList;
import app.notify.Record;
import app.notify.ResponseList;
import app.notify.SurveyInfo;
import app.notify.TaggedValue;
import app.notify.TimedRecord;
import app.notify.ValueList;
import app.survey.store.PanelStore;
import app.survey.store.PanelistDao;
import text.Strings;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.LockException;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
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
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.database.PanelistDB;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailRecipient;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.SurveyMailer;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.mail.internet.AddressException;

/**
 * Holds no per-call state: each method makes a fresh PanelistDao or PanelStore. Shared state lives
 * in CacheRegistry, SignupSurveyCache and the event bus. Outside callers reach it through
 * getInstance, and the bus calls handleEvent.
 */
public class PanelistEventListener implements IEventListener {

   protected static Logger log = Logger.getLogger(Strings.get(143016));

   // Result codes of the invitation and sign-up methods.
   public static final int STATUS_OK = 0;
   /**
    * The methods return plain literals with these values, not the constant names. For example,
    * inviteByEmail returns 1 for a bad address and acceptInvitation returns 7 for an inactive
    * sign-up survey, so a changed value here must also be changed at each return.
    */
   public static final int STATUS_INVALID_EMAIL = 1;
   public static final int STATUS_EMAIL_EXISTS = 2;
   public static final int STATUS_EMAIL_FAILED = 3;
   public static final int STATUS_NOT_INVITED = 4;
   public static final int STATUS_UNKNOWN_PANELIST = 5;
   public static final int STATUS_INVALID_KEY = 6;
   public static final int STATUS_SIGNUP_INACTIVE = 7;

   private static final int INVITE_KEY_LENGTH = 6;
   private static final int ACCESS_KEY_LENGTH = 6;
   private static final int REQUEST_KEY_LENGTH = 6;

   /**
    * Set once, by the first call to the private constructor, and never cleared afterwards.
    */
   private static PanelistEventListener singleton;

   /**
    * The first call constructs the instance, and the constructor stores itself in singleton. Later
    * calls return that stored object.
    */
   public static PanelistEventListener getInstance() {
      if (singleton != null) {
         return singleton;
      }
      return new PanelistEventListener();
   }

   /**
    * Any second construction throws before the second object registers any listener. The first
    * construction subscribes to eight fixed bus channels, then adds one subscription per sign-up
    * survey found in the store. A SurveyException during that lookup becomes an
    * IllegalStateException whose message carries the stack trace text.
    */
   private PanelistEventListener() {
      if (singleton == null) {
         singleton = this;
      }
      else {
         throw new IllegalStateException(
            Strings.get(157378));
      }
      // The numeric pairs select bus channels. handleEvent sorts incoming events by their class,
      // not by these numbers.
      EventBusManager man = EventBusManager.instance();
      man.addListener(
         this, 4, 6);
      man.addListener(
         this, 4, 7);
      man.addListener(
         this, 4, 0);
      man.addListener(
         this, 0, 1);
      man.addListener(
         this, 0, 3);
      man.addListener(
         this, 0, 9);
      man.addListener(
         this, 0, 8);
      man.addListener(
         this, 3, 3);
      // Without this step, sign-up surveys that already exist at startup would get no per-survey
      // subscription; only surveys created later get one, through registerSurveyListener.
      try {
         registerPanelListeners();
      }
      catch (SurveyException sx) {
         throw new IllegalStateException(
            Strings.get(157428) +
            Utilities.getStackTraceAsString(sx));
      }
   }

   /**
    * Reads the cache first. On a miss it loads the record from the store and caches only non-null
    * results, so a missing id goes to the store on every call and returns null.
    */
   public SurveyInfo getPanelist(long id) 
   throws SurveyException {
      SurveyInfo r = CacheRegistry.getAnswer(id);
      if (r != null) {
         return r;
      }
      PanelistDao dao = new PanelistDao();
      try {
         r = dao.loadPanelist(id);
         if (r == null) {
            return null;
         }
         CacheRegistry.putAnswer(r);
         return r;
      }
      catch (SurveyException sx) {
        // The original exception object is rethrown with extra context, so callers still catch its
        // own type.
        sx.addContext(Strings.get(157348));
        throw sx;
      }
   }

   /**
    * A null key returns null without touching the store. The key is matched against the stored
    * email field, which acceptInvitation fills with a random six-character text, not an address.
    * When the DAO reports -1 (no match), the method returns null; otherwise it resolves the id
    * through the cached getPanelist.
    */
   public SurveyInfo getPanelistByKey(long surveyId, String key) 
   throws SurveyException {
      if (key == null) {
         return null;
      }
      PanelistDao dao = new PanelistDao();
      try {
         long panelistId = dao.findPanelistIdByEmail(surveyId, key);
         if (panelistId == -1) {
            return null;
         }
         return getPanelist(panelistId);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157348));
        throw sx;
      }
   }

   /**
    * Delegates paging to the DAO; offset and pageSize pass through unchanged.
    */
   public EntryList getPanelistItems(
      long signupSurveyId, int offset, int pageSize) 
   throws SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         return dao.listPagedSummaries(signupSurveyId, offset, pageSize);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157314));
        throw sx;
      }
   }

   /**
    * Lists summaries for the survey by kind, capped at limit, straight from the store with no
    * caching.
    */
   public EntryList getItemsByType(
      long surveyId, int limit) 
   throws app.exception.SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         return dao.listSummariesByKind(surveyId, limit);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157274));
        throw sx;
      }
   }

   /**
    * Returns the invitee history stored for the given id, read from the store each time.
    */
   public ResponseList loadDetails(long id) 
   throws SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         return dao.listInviteeHistory(id);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157234));
        throw sx;
      }
   }

   /**
    * Counts what ReportRepository currently holds in memory; it reads no store.
    */
   public static int getCachedCount() {
      return ReportRepository.getCachedValues().size();
   }

   /**
    * Any lookup failure is logged at info level and treated as no match. The stored value is
    * trimmed but key is not: a stored "ab12cd " matches the key "ab12cd", while the key " ab12cd"
    * fails.
    */
   public boolean isPanelistKey(long panelistId, String key) {
      SurveyInfo r = null;
      try {
         r = getPanelist(panelistId);
      } catch (SurveyException ex) {
         log.info(Strings.get(157162) + panelistId +
            Strings.get(157212));
         return false;
      }
      if (r == null) {
         return false;
      }
      return r.getEmail().trim().equals(key);
   }

   /**
    * An address counts as available only within one sign-up survey, named by surveyId. The same
    * address can exist under another survey.
    */
   public boolean isEmailAvailable(String email, long surveyId) 
   throws SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         return !dao.existsPanelistEmail(
            email, surveyId);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156993));
        throw sx;
      }
   }

   /**
    * Steps run in this order: delete the stored row, evict the cache entry, publish
    * PanelistDeletedEvent with the acting user's id, then archive the sign-up survey. If the
    * delete throws, nothing after it runs. If archiving throws, the panelist is already gone and
    * the event already sent. user must be non-null.
    */
   public void deletePanelist(
      User user, long signupSurveyId, long panelistId)
   throws app.exception.SurveyException {
      PanelistDao dao = new PanelistDao();

      try {
         dao.deletePanelist(panelistId);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157129));
        throw sx;
      }
      // Evicting after the delete makes a later getPanelist go to the store and return null
      // instead of the cached record.
      evictPanelist(panelistId);
      PanelistDeletedEvent pde = new PanelistDeletedEvent(this);
      pde.setPanelistId(panelistId);
      pde.setUserId(user.getUserId());
      EventBusManager.instance().send(
         pde, 6, 3, panelistId);
      try {
         SignupSurveyCache.getInstance()
            .archiveSurvey(signupSurveyId);
      }
      catch (app.exception.SurveyException bx) {
        bx.addContext(Strings.get(157129));
        throw bx;
      }
   }

   /**
    * Drops only the cached copy; the stored record is untouched.
    */
   public void evictPanelist(long panelistId) {
      CacheRegistry.removeAnswer(panelistId);
   }
   
   /**
    * Stamps lastModified, writes the record, then puts the same object into the cache. The cache
    * is replaced only after the store write succeeds, so a failed update leaves the old cached
    * copy in place.
    */
   public void savePanelist(SurveyInfo invitee)
   throws SurveyException {
      PanelistDao dao = new PanelistDao();

      try {
         invitee.setLastModified(SystemClock.getCurrentTime());
         dao.updatePanelist(invitee);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157129));
        throw sx;
      }
      CacheRegistry.replaceAnswer(invitee);
   }

   /**
    * Deletes the attribute's stored values for this panelist before writing the new ones, because
    * saveAnswerValues only adds rows. With a null answerValues the attribute ends up deleted and
    * nothing is written. The cache entry is evicted so the next read reloads the new values.
    */
   public void saveAnswers(
      SurveyInfo panelist, 
      PanelAttribute attribute,
      ValueList answerValues) 
   throws app.exception.SurveyException
   {
      PanelistDao dao = new PanelistDao();
      try {
         dao.deleteAttribute(
            panelist.getOwnerId(), 
            attribute.getAttributeId());
         saveAnswerValues(
            panelist.getOwnerId(), attribute, 
            answerValues);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157087));
        throw sx;
      }
      CacheRegistry.removeAnswer(panelist.getOwnerId());
   }

   /**
    * Reuses Record fields. name holds the invitee address, createdAt the sign-up survey id and
    * title the invite key. Returns 1 for an invalid address and 2 when the address already exists
    * in that survey. It returns 3 when the mail status comes back as 0, 2 or 3, and otherwise
    * returns 0. The invitation is stored before any mail is sent, so a mail failure still leaves
    * it in the store.
    */
   public int inviteByEmail(
      Record form, 
      String acceptUrl, 
      String inviteeUrl,
      String name) 
   throws app.exception.SurveyException
   {
      String email = form.getName();
      if (!Utilities.isValidEmail(email)) {
         return 1;
      }
      if (!isEmailAvailable(email, form.getCreatedAt())) {
         return 2;
      }

      // The key stored in title is what acceptInvitation later compares, trimmed, with the code it
      // receives.
      String key = RandomTextGenerator.generateText(6);
      form.setTitle(key);
      form.setUpdatedAt(SystemClock.getCurrentTime());

      PanelistDao dao = new PanelistDao();

      try {
         dao.addUnverifiedPanelist(form);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156993));
        throw sx;
      }

      // The accept link carries the form id and the key as two parameters. acceptInvitation takes
      // these values back as inviteeId and code. The id is read from form after
      // addUnverifiedPanelist has run.
      StringBuffer url = new StringBuffer(acceptUrl);
      Util.addUrlParameter(url, 
         Strings.get(157082), 
         form.getId() + "", false);
      Util.addUrlParameter(url, 
         Strings.get(113920), key, false);

      try { 

         // The built accept link is passed as sendInviteEmail's second argument and the caller's
         // inviteeUrl as its third. Both fill body parameters in that order after the form
         // description.
         int status = 
            sendInviteEmail(
               form, url.toString(), inviteeUrl, name);

         // A mail status of 0, 2 or 3 is reported to the caller as 3; any other status ends in the
         // final return of 0.
         if (status == 0 ||
             status == 2 ||
             status == 3) {

            return 3;
         }
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156993));
        throw sx;
      }
      catch (AccessDeniedException adx) {
        adx.addContext(Strings.get(156993));
        throw adx;
      }
      catch (app.exception.SurveyException fx) {
        fx.addContext(Strings.get(156993));
        throw fx;
      }
      return 0;
   }

   /**
    * Checks run in a fixed order, and the first failure decides the code: no invitation gives 4,
    * an inactive survey 7, a wrong code 6, and an address already taken 2. On success it creates
    * the panelist, caches it and deletes the invitation. It then publishes NewPanelistEvent and
    * closes the sign-up survey entry, returning 0. Each later step runs only if the earlier one
    * did not throw.
    */
   public int acceptInvitation(SurveyInfo panelist,
      long inviteeId, String code) 
   throws app.exception.SurveyException
   {
      Record form = new Record();
      form.setId(inviteeId);
      PanelistDao dao = new PanelistDao();

      try {
         form = dao.fillUnverifiedPanelist(form);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157036));
        throw sx;
      }
      if (form == null) {
         return 4; // No invitation record found.
      }

      if (!SignupSurveyCache.getInstance().isActive(form.getCreatedAt())) {
         return 7; // This sign up form survey is no longer active.
      }

      // The stored title is trimmed but code is not: a title "k3x9qa " matches "k3x9qa", but a
      // code with trailing spaces fails. The title must be non-null.
      if (! form.getTitle().trim().equals(code)) {
         return 6; // Invalid code used.
      }

      // The address is checked again here because another panelist may have registered it after
      // the invitation was stored.
      if (!isEmailAvailable(form.getName(), form.getCreatedAt())) {
         return 2; // Email exists in database.
      }

      // Copies the invitation into the panelist. The survey id becomes openTime, the description
      // becomes the code, the address goes to label and the value to url.
      panelist.setOpenTime(form.getCreatedAt());
      panelist.setCode(form.getDescription());
      panelist.setLabel(form.getName());
      panelist.setUrl(form.getValue());
      // The email field receives a fresh six-character key, not the address. isPanelistKey,
      // getPanelistByKey and the respondent ticket in createRespondent all read this key.
      panelist.setEmail(RandomTextGenerator.generateText(6));
      panelist.setDeadline(SystemClock.getCurrentTime());
      panelist.setLastModified(SystemClock.getCurrentTime());

      panelist.setStatus(
         SurveyInfo.STATE_OPEN);

      try {
         dao.createPanelist(panelist);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157036));
        throw sx;
      }

      // Caching right after the create lets getPanelist find the new panelist without reading the
      // store.
      CacheRegistry.putAnswer(panelist);
      try {
         // The invitation row is removed only after the panelist exists. A failure here leaves
         // both rows stored, and the same link can be accepted again only while its address is
         // still free.
         dao.deleteUnverifiedPanelist(inviteeId);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157036));
        throw sx;
      }

      // The event is keyed by the new owner id; its source is null.
      NewPanelistEvent pne = new NewPanelistEvent(null);
      pne.setPanelistId(panelist.getOwnerId());
      EventBusManager.instance().send(
         pne, 6, 2, panelist.getOwnerId());
      try {
         SignupSurveyCache.getInstance().closeSurvey(
            panelist.getOpenTime());
      }
      catch (app.exception.SurveyException bx) {
        bx.addContext(Strings.get(157036));
        throw bx;
      }
      return 0;
   }

   /**
    * Starts an address change for an existing panelist. The new address must be valid (1) and not
    * yet used in the panelist's sign-up survey (2). A key k is added to baseURL, and the pending
    * address and k are stored before the mail goes out. Mail status mapping matches inviteByEmail:
    * 0, 2 or 3 gives 3, and anything else gives 0.
    */
   public int sendInvitation(
      SurveyInfo panelist, 
      String newEmail, 
      String baseURL,
      String senderName,
      String projectName)
   throws app.exception.SurveyException
   {
      if (!Utilities.isValidEmail(newEmail)) {
         return 1;
      }
      if (!isEmailAvailable(newEmail, 
         panelist.getOpenTime())) 
      {
         return 2;
      }

      StringBuffer url = new StringBuffer(baseURL);
      String k = RandomTextGenerator.generateText(6);
      Util.addUrlParameter(url, Strings.get(156988), k, false);

      // Storing before sending means the pending request exists even when the mail fails. A later
      // sendInvitation overwrites it with a new key.
      updateRequestedEmail(panelist, newEmail, k);

      try { 
         int status = sendConfirmationEmail(
            panelist, 
            newEmail, url.toString(), 
            senderName, projectName);

         if (status == 0 ||
             status == 2 ||
             status == 3) 
         {
            return 3;
         }
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156993));
        throw sx;
      }
      catch (AccessDeniedException adx) {
        adx.addContext(Strings.get(156993));
        throw adx;
      }
      catch (app.exception.SurveyException fx) {
        fx.addContext(Strings.get(156993));
        throw fx;
      }
      return 0;
   }

   /**
    * inviteeId is a panelist id. A failed or empty lookup gives 5, an inactive sign-up survey 7,
    * and a key mismatch 6. An invalid pending address gives 1. On success the pending request is
    * cleared, the address moves into label, and the record is saved and re-cached.
    */
   public int confirmSignup(long inviteeId, String k) 
   throws app.exception.SurveyException
   {
      SurveyInfo panelist = null;
      try {
         panelist = getPanelist(inviteeId);
      } catch (SurveyException ex) {
         return 5;
      }
      if (panelist == null) {
         return 5;
      }

      if (!SignupSurveyCache.getInstance().isActive(panelist.getOpenTime())) {
         return 7; // This sign up form survey is no longer active.
      }

      // Both stored and given keys are trimmed before comparing, so "ab12cd " and " ab12cd" match.
      if (!matchesRequestedEmail(inviteeId, k)) {
         return 6;
      }

      String email = getRequestedEmail(inviteeId);
      if (!Utilities.isValidEmail(email)) {
         return 1;
      }
      // Clearing the pending address and key makes a second use of the same link fail: the stored
      // key is then null, matchesRequestedEmail returns false and the method returns 6.
      updateRequestedEmail(panelist, null, null);
      panelist.setLabel(email);
      savePanelist(panelist);
      return 0;
   }

   /**
    * Returns the respondent to show for this panelist. A new one is built when none is cached or
    * when it was entered before the survey was last modified.
    */
   public long refreshPanelistSurvey(long panelistId) 
   throws BusinessLockException, 
      AccessDeniedException,
      SurveyException
   {
      // The panelist's sessionId holds the id of the respondent last built for it. Example: a
      // cached respondent entered at time 1000 for a survey last modified at 2000 is replaced by a
      // new one. A respondent entered at 3000 is reused.
      try {
         SurveyInfo r = getPanelist(panelistId);
         // The survey actually opened is the one named by getStartDate of the sign-up entry keyed
         // by the panelist's openTime.
         long signupSurveyId = SignupSurveyCache.getInstance().
            getSignupSurvey(r.getOpenTime()).getStartDate();
         SurveyProxy survey = SurveyManager2.getSurvey(
            SystemGlobals.getSystemUser(), signupSurveyId);
         long respondentId = r.getSessionId();
         Respondent respondent = CacheRegistry.getList(respondentId);
         if (respondent == null) {
            respondentId = createRespondent(r);
            // The new id is set on the cached panelist object only; this method does not write it
            // to the store.
            r.setSessionId(respondentId);
         }
         else if (respondent.getEntryDate() < 
            survey.getLastModified()) 
         {
            respondentId = createRespondent(r);
            r.setSessionId(respondentId);
         }
         return respondentId;
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156945));
        throw sx;
      }
      catch (AccessDeniedException adx) {
        adx.addContext(Strings.get(156945));
        throw adx;
      }
      catch (BusinessLockException blx) {
        blx.addContext(Strings.get(156945));
        throw blx;
      }  
   }

   /**
    * Each handler is chosen by class, in this order, and the first match returns. If one event
    * class extends another, the earlier check takes it. Events matching no branch are ignored.
    */
   @Override
   public void handleEvent(Event e) {
      if (e instanceof NewRespondentEvent) {
         onNewRespondent(e);
         return;
      }
      if (e instanceof TransientRespondentCompleteEvent) {
         onTransientRespondentComplete(e);
         return;
      }
      if (e instanceof AbandonedSurveyEvent) {
         onAbandonedSurvey(e);
         return;
      }
      if (e instanceof RespondentCompleteEvent) {
         onRespondentComplete(e);
         return;
      }
      if (e instanceof SurveySaveEvent) {
         onSurveySave(e);
         return;
      }
      if (e instanceof PanelistInvitedEvent) {
         onPanelistInvited(e);
         return;
      }
      if (e instanceof PreDeleteSignupSurveyEvent) {
         unregisterSurveyListener(e);
         return;
      }
      if (e instanceof NewSignupSurveyEvent) {
         registerSurveyListener(e);
         return;
      }
   }

   /**
    * Question positions are 1-based, so loop index 0 reads question 1. The panel attribute and the
    * stored values are both looked up by the question id. A question gets an answer only when the
    * panelist has at least one stored value for it, which the text, matrix and dropdown builders
    * rely on when they read value 0.
    */
   private void addAnswers(
      SurveyProxy s, Respondent r, 
      Panel2 p, SurveyInfo panelist) 
   throws SurveyException {
      int count = s.getQuestionCount();
      for (int i = 0; i < count; i++) {
         int index = i + 1;
         Question q = null;
         try {
            q = s.getQuestionAt(index);
         }
         catch (PersistenceException sx) {
            sx.addMethodCallTrace(Strings.get(156907));
            throw sx;
         }
         long attributeId = q.getQuestionId();
         PanelAttribute pa = p.findAttributeById(attributeId);
         ValueList answers = panelist.getPage(attributeId);
         if (answers != null && answers.size() > 0) {
            setAnswer(r, q, pa, answers, index);
         }
      }
   }

   /**
    * Builds a respondent in the sign-up survey for the panelist's openTime. It links the
    * respondent to the panelist id and uses the access key as its ticket. It then prefills stored
    * answers and caches the respondent before returning its id. Any failure is rethrown with
    * context added.
    */
   private long createRespondent(SurveyInfo panelist) 
   throws SurveyException, AccessDeniedException, BusinessLockException  
   {
      Respondent r = null;
      try {

         long surveyId = panelist.getOpenTime();
         Panel2 p = SignupSurveyCache.getInstance().getSignupSurvey(surveyId);
         long signupSurveyId = p.getStartDate();
         SurveyProxy s = SurveyManager2.getSurvey(
            SystemGlobals.getSystemUser(), signupSurveyId);
         r = RespondentManager.createPanelistSignupRespondent(
            s, RespondentManager.getNextRespondentId());
         r.setPanelistId(panelist.getOwnerId());
         r.setTicket(panelist.getEmail());
         addAnswers(s, r, p, panelist);
         CacheRegistry.putList(r);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156865));
        throw sx;
      }
      catch (AccessDeniedException adx) {
        adx.addContext(Strings.get(156865));
        throw adx;
      }
      catch (LockException blx) {
        blx.addMethodCallTrace(Strings.get(156865));
        throw blx;
      }  
      return r.getRespondentId();
   }

   /**
    * Question types 0, 2, 3, 4 and 5 each map to their builder. For any other type no builder
    * runs, so a null response is still stored at that position.
    */
   private void setAnswer(Respondent resp, 
      Question question, 
      PanelAttribute attr, 
      ValueList values, 
      int index) {
      int type = question.getQuestionType();
      Response a = null;
      switch (type) {
      case 0: 
         a = createTextAnswer(
            resp, question, values);
         break;
      case 2: 
         a = createNumericAnswer(
            resp, question, values);
         break;
      case 3: 
         a = createMultipleChoiceAnswer(
            resp, question, values);
         break;
      case 4:
         a = createMatrixAnswer(
            resp, question, attr, values);
         break;
      case 5: 
         a = createDropdownAnswer(
            resp, question, values);
         break;
      default:
         break;
      }
      resp.setResponse(index, a);
   }

   /**
    * Adds one per-survey subscription for each stored sign-up survey id, on the same channel pair
    * that registerSurveyListener uses.
    */
   private void registerPanelListeners() 
   throws SurveyException {
      PanelStore dao = new PanelStore();
      try {
         long[] ids = dao.loadSignUpSurveyIds();
         EventBusManager m = EventBusManager.instance();
         for (int i = 0; i < ids.length; i++) {
            m.addListener(
               this, 0, 7, ids[i]);
         }
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156825));
        throw sx;
      }
   }

   /**
    * Returns the pending address that sendInvitation stored for this panelist.
    */
   private String getRequestedEmail(long panelistId) 
   throws SurveyException {

      PanelistDao dao = new PanelistDao();

      try {
         return dao.getRequestedEmail(panelistId);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156780));
        throw sx;
      }
   }

   /**
    * Uses only the first value, and sets it only when question.isFreeTextOn() is true; otherwise the
    * container is returned empty.
    */
   private Response createTextAnswer(
      Respondent resp, Question question, ValueList values)
   {
      // The first value is read before the free-text check, so values must hold at least one
      // entry; addAnswers only calls here when it does.
      String v = values.getValue(0).getStringValue();
      ResponseValue av = new ResponseValue(v);
      Response a = new Response(0);
      if (question.isFreeTextOn()) {
         a.setResponseValue(av);
      }
      return a;
   }

   /**
    * Fills only cell (0,0) of a matrix sized by the question, which mirrors what extractPanelistId
    * reads back. For attribute type 3, a value equal to the fixed marker string keeps an empty
    * cell value, and any other value leaves the cell null. Type 4 formats a stored long with the
    * attribute's date pattern. Any other type copies the text. attr must be non-null.
    */
   private Response createMatrixAnswer(
      Respondent resp, Question question, 
      PanelAttribute attr, 
      ValueList values)
   {
      QuestionMatrix qm = (QuestionMatrix)question;
      ResponseValue av = new ResponseValue();
      switch (attr.getType()) {
      case 3:
         String v = values.getValue(0).getStringValue();
         if (Utilities.isEqual(v, 
            Strings.get(68888))) {
            // Cell is marked
         }
         else {
            av = null; // Cell is not marked
         }
         break;
      case 4:
         long val = values.getValue(0).getLongValue();
         av.setTextValue(Utilities.formatDate(val, attr.getDatePattern()));
         break;
      default:
         av.setTextValue(values.getValue(0).getStringValue());
         break;
      }

      MatrixResponse a = new MatrixResponse(
         0,
         qm.getColumnCount(),
         qm.getRowCount());
      a.setCellValue(0, 0, av);
      return a;
   }

   /**
    * Marks each option whose text equals any given value; values matching no option are ignored.
    * Example: options A, B and C with values C and X set only option 2.
    */
   private Response createMultipleChoiceAnswer(
      Respondent resp, Question question, ValueList values)
   {
      QuestionMultiple mcq = 
         (QuestionMultiple)question;
      int optionCount = mcq.getOptionCount();
      MultipleResponse ans = new MultipleResponse(
         0,
         optionCount);
      for (int i = 0; i < optionCount; i++) {
         String text = mcq.getOption(i).getText();
         for (int j = 0; j < values.size(); j++) {
            String choice = values.getValue(j).getStringValue();
            if (Utilities.isEqual(choice, text)) {
               ans.setOptionValue(i, true);
            }
         }
      }
      return ans;
   }

   /**
    * Numeric type 1 copies a long and type 2 copies a double. Any other numeric type stores an
    * empty value.
    */
   private Response createNumericAnswer(
      Respondent resp, Question question, 
      ValueList values)
   {
      QuestionNumeric qn = (QuestionNumeric)question;

      NumericResponse ca = 
         new NumericResponse(0);
      ResponseValue av = new ResponseValue();
      switch (qn.getNumericType()) {
      case 1:
         av.setLongValue(values.getValue(0).getLongValue());
         break;
      case 2:
         av.setDoubleValue(values.getValue(0).getDoubleValue());
         break;
      default:
         break;
      }
      ca.setNumericValue(av);
      return ca;
   }

   /**
    * Several values are kept only when the dropdown allows multiple choice and more than one value
    * is given. Then at most as many values as the dropdown has items are added, in order: 3 items
    * and 5 values keep the first 3. Otherwise only the first value is set, with no item-count
    * check.
    */
   private Response createDropdownAnswer(
      Respondent resp, Question question, ValueList values)
   {
      DropdownResponse da = new DropdownResponse(0);
      Dropdown dropdown =
         ((QuestionDropdown) question).getDropdown();
      ArrayList items = dropdown.getDropdownItems();

         int len = values.size();
         int itemsSize = items.size();
         boolean multiple = dropdown.getMultipleOn() && (len > 1);

         // Add only as many values as there are dropdown items.
         if (multiple) {
            for (int i = 0; i < len; i++) {
               TaggedValue sv = values.getValue(i);
               if (i < itemsSize) {
                  da.setSelectedValue(sv.getStringValue());
               }
            }
         }
         else {
            da.setSelectedValue(values.getValue(0).getStringValue());
         }
      return da;
   }

   /**
    * Deletes the panelist's stored history, then clears the in-memory pages, which are the answer
    * lists read back by getPage. onTransientRespondentComplete calls this before putting back
    * current answers, so pages of questions answered empty do not survive.
    */
   private void clearHistory(
      SurveyInfo invitee) throws SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         dao.deleteHistory(invitee.getOwnerId());
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156738));
        throw sx;
      }
      invitee.clearPages();
   }

   /**
    * A null list writes nothing. Each value is handled in order: an empty value deletes the
    * attribute's stored values, and any other value is added by attribute type. Values are only
    * added, so callers must delete old ones first to avoid leftovers. Failures are rethrown with
    * the attribute label and panelist id added.
    */
   private void saveAnswerValues(
      long panelistId, 
      PanelAttribute attribute,
      ValueList answer) 
   throws app.exception.SurveyException {
      if (answer == null) {
         return;
      }
      PanelistDao dao = new PanelistDao();

      try {
         long attributeId = attribute.getAttributeId();
         int count = answer.size();
         for (int i = 0; i < count; i++) {
            TaggedValue sv = answer.getValue(i);

            // An empty value removes the attribute instead of storing a blank.
            if (sv.isEmpty()) {
               dao.deleteAttribute(panelistId, attributeId);
            }
            else {
              switch (attribute.getType()) {
              // Types 0, 2 and 3 share the large-text column; type 1 uses the short-text one.
              case 0:
              case 2:
              case 3:
                  dao.addBigStringAttribute(
                     panelistId, 
                     attributeId, 
                     sv.getStringValue());
                  break;
              case 1:
                dao.addStringAttribute(
                   panelistId, 
                   attributeId, 
                   sv.getStringValue());
                break;
              // Date text is parsed with the attribute's pattern and stored as an integer.
              // createMatrixAnswer formats it back with the same pattern.
              case 4:
                 dao.addIntAttribute(
                    panelistId, 
                    attributeId, 
                    Utilities.parseDate(
                       attribute.getDatePattern(), 
                       sv.getStringValue()));
                 break;
              case 5:
                dao.addIntAttribute(
                   panelistId, 
                   attributeId, 
                   sv.getLongValue());
                break;
              case 6:
                dao.addDoubleAttribute(
                   panelistId, 
                   attributeId, 
                   sv.getDoubleValue());
                break;
              default:
                break;
              }
           }
         }
      }
      catch (SurveyException sx) {
        sx.addContext(
           Strings.get(156647) + 
           attribute.getLabel() + 
           Strings.get(156722) + 
           panelistId + 
           Strings.get(2018) + sx.getMessage());
        throw sx;
      }
      catch (app.exception.SurveyException dx) {
        dx.addContext(
           Strings.get(156647) + 
           attribute.getLabel() + 
           Strings.get(156722) + 
           panelistId + 
           Strings.get(2018) + dx.getMessage());
        throw dx;
      }
   }

   /**
    * Returns null when no numeric value is set. A value whose type code is 2 is copied as a long,
    * and any other value as a double.
    */
   private ValueList extractNumericValue(
      Question q, Response a) 
   {
      NumericResponse ca = (NumericResponse)a;
      ResponseValue av = ca.getNumericValue();
      if (av == null) {
         return null;
      }
      TaggedValue sv = null;
      if (av.getType() == 2) {
         sv = new TaggedValue(av.getLongValue());
      }
      else {
         sv = new TaggedValue(av.getDoubleValue());
      }
      ValueList values = new ValueList();
      values.addValue(sv);
      return values;
   }

   /**
    * Returns null unless question.isFreeTextOn() holds and a response value is set.
    */
   private ValueList extractOptionText(
      Question question, Response a) 
   {
      ResponseValue ans = null;
      if (question.isFreeTextOn()) {
         ans = a.getResponseValue();
      }
      if (ans == null) {
         return null;
      }
      ValueList values = new ValueList();
      // Whatever the value's type, it is stored as its string form.
      TaggedValue sv = new TaggedValue(ans.getValueAsString());
      values.addValue(sv);
      return values;
   }

   /**
    * Handles only matrices with at most two rows and exactly one column: a 2x1 matrix passes and a
    * 3x1 matrix returns null. Only cell (0,0) is read. Cell type 3 yields one of two fixed
    * strings, chosen by whether a value is set, so it is never null. Cell type 5 yields the
    * value's text, or null when unset. Any other cell type returns null.
    */
   private ValueList extractPanelistId(
      Question question, Response a) 
   {
      QuestionMatrix qm = (QuestionMatrix) question;
      MatrixResponse ans = (MatrixResponse) a;
      int rows = qm.getRowCount();
      int cols = qm.getColumnCount();
      if (rows > 2 || cols != 1) {
         return null;
      }
      boolean singleChoice = false;
      int row = 0;
      int col = 0;
      int type = qm.getCell(row, col).getType();
      singleChoice = 
         type == 3 || 
            type == 5;
      if (!singleChoice) {
         return null;
      }
      String s = null;
      ResponseValue ov = 
         ans.getCellValue(row, col);
      if (type == 3) {
         if (ov == null) {
            s = Strings.get(80263);
         }
         else {
            s = Strings.get(68888);
         }
      }
      else {
        s = ov == null ? null : ov.getValueAsString();
      }
      if (s == null) {
         return null;
      }
      ValueList values = new ValueList();
      TaggedValue sv = new TaggedValue(s);
      values.addValue(sv);
      return values;
   }

   /**
    * Returns the texts of the chosen options in option order. When none is chosen, it returns an
    * empty list rather than null, so the caller writes no values but still stores the empty page.
    * The choices array must have at least as many entries as options.
    */
   private ValueList extractRespondentAnswers(
      Question question, Response a) 
   {
      ValueList values = new ValueList();
      QuestionMultiple mc = (QuestionMultiple)question;
      int n = mc.getOptionCount();
      boolean[] choices = ((MultipleResponse)a).getOptionValues();
      for (int k = 0; k < n; k++) {
         String text = 
            mc.getOption(k).getText();

         if (choices[k]) {
            TaggedValue sv = new TaggedValue(text);
            values.addValue(sv);
         }            
      }
      return values;
   }

   /**
    * Copies every selected value as a string entry; with no selection the list is empty, not null.
    */
   private ValueList extractItems(
      Question question, Response a) 
   {
      ValueList values = new ValueList();
      ArrayList answers = 
         ((DropdownResponse)a).getSelectedValues();
      for (int l = 0; l < answers.size(); l++) {
         String value = (String)answers.get(l);
         TaggedValue sv = new TaggedValue(value);
         values.addValue(sv);
      }
      return values;
   }

   /**
    * The mail is sent in the name of the sign-up survey's owner. If the owner has no address, one
    * derived from the recipient's address is used. Returns the single recipient's status; an
    * address error is rethrown as app.exception.SurveyException.
    */
   private int sendInviteEmail(
      Record form, 
      String inviteeUrl,
      String baseUrl, 
      String toolName)
   throws app.exception.SurveyException
   {
      long signupSurveyId = form.getCreatedAt();
      try {
         long userId = SignupSurveyCache.getInstance().
            getSignupSurvey(signupSurveyId).getUserId();
         User2 user = UserManager.getUserById(
            SystemGlobals.getSystemUser(), userId);
         // The body template's parameters are, in order, the form description, the accept link and
         // the third URL. Both mail methods read the sender name and address from the owner of the
         // sign-up survey.
         String[] params = { 
            form.getDescription(),
            inviteeUrl,
            baseUrl
         };
         String subjectTemplate = Utilities.getText(
            Strings.get(150347), toolName);
         String bodyTemplate = Utilities.getMessage(
            Strings.get(150378), params, toolName);
         String sender = user.getUserName();
         String senderAddress = 
            user.getPreferences().getEmail();

         // Without a stored sender address, one is derived from the invitee's own address in
         // form.getName().
         if (Utilities.isNullOrEmpty(senderAddress)) {
            senderAddress = Utilities.getSenderAddress(
               form.getName());
         }
         SurveyMailer mailer = 
            new SurveyMailer(
               SystemGlobals.getCharacterEncoding());
         MailRecipient[] recipients = new MailRecipient[1];
         recipients[0] = new MailRecipient(
            form.getName());
         mailer.send(
            sender,
            senderAddress, 
            recipients,
            subjectTemplate,
            bodyTemplate,
            Strings.get(150409));
         // The status is read back from the recipient object after sending, so it reflects what
         // the mailer set during send.
         return recipients[0].getStatus();
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(150419));
        throw sx;
      }
      catch (AccessDeniedException adx) {
        adx.addContext(Strings.get(150419));
        throw adx;
      }
      catch (AddressException ax) {
        app.exception.SurveyException fx = new app.exception.SurveyException(ax.getMessage());
        fx.addContext(Strings.get(150459));
        throw fx;
      }
   }

   /**
    * Mirrors sendInviteEmail but mails the new address. The panelist's code, the confirmation link
    * and the caller's sender name fill the body template. The fallback sender address is derived
    * from the panelist's current address in label.
    */
   private int sendConfirmationEmail(
      SurveyInfo panelist, 
      String emailAddress,
      String panelisUrl, 
      String senderName,
      String toolName)
   throws app.exception.SurveyException
   {
      long signupSurveyId = panelist.getOpenTime();
      try {
         long userId = SignupSurveyCache.getInstance().
            getSignupSurvey(signupSurveyId).getUserId();
         User2 user = UserManager.getUserById(
            SystemGlobals.getSystemUser(), userId);
         String[] params = {
            panelist.getCode(),
            panelisUrl,
            senderName
         };
         String subjectTemplate = Utilities.getText(
            Strings.get(144469), 
            toolName);
         String bodyTemplate = Utilities.getMessage(
            Strings.get(144506), 
            params,
            toolName);
         String sender = user.getUserName();
         String senderAddress = 
            user.getPreferences().getEmail();
         if (Utilities.isNullOrEmpty(senderAddress)) {
            senderAddress = Utilities.getSenderAddress(
               panelist.getLabel());
         }
         SurveyMailer mailer = 
            new SurveyMailer(
               SystemGlobals.getCharacterEncoding());
         MailRecipient[] recipients = new MailRecipient[1];
         recipients[0] = new MailRecipient(
            emailAddress);
         mailer.send(
            sender,
            senderAddress, 
            recipients,
            subjectTemplate,
            bodyTemplate,
            Strings.get(144543));
         return recipients[0].getStatus();
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(144554));
        throw sx;
      }
      catch (AccessDeniedException adx) {
        adx.addContext(Strings.get(144554));
        throw adx;
      }
      catch (AddressException ax) {
        app.exception.SurveyException fx = new app.exception.SurveyException(ax.getMessage());
        fx.addContext(Strings.get(144600));
        throw fx;
      }
   }

   /**
    * Keeps the pending address in the panelist's host field in memory and stores address and key
    * together. Passing null for both clears the request. The in-memory field is set first, so a
    * failed store write still leaves host changed.
    */
   private void updateRequestedEmail(
      SurveyInfo panelist, 
      String email, 
      String k) 
   throws SurveyException {

      panelist.setHost(email);
      PanelistDao dao = new PanelistDao();
      try {
         dao.setRequestedEmail(
            panelist.getOwnerId(), email, k);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(144433));
        throw sx;
      }
   }

   /**
    * Publishes PanelistHistoryItemSavedEvent, with the entry's panelist id and kind, only after
    * the entry is stored.
    */
   private void saveHistoryItem(
      TimedRecord field) 
   throws SurveyException {
      try {
         new PanelistDao().
            addHistoryEntry(field);
         PanelistHistoryItemSavedEvent phise = 
            new PanelistHistoryItemSavedEvent(this);
         phise.setPanelistId(
            field.getParentId());
         phise.setHistoryType(
            field.getKind());
         EventBusManager.instance().send(
            phise, 6, 4, 
            field.getParentId());
      }
      catch (SurveyException sx) { 
         sx.addContext(Strings.get(143062));
         throw sx;
      }
   }

   /**
    * Gives a newly created sign-up survey the same per-survey subscription that
    * registerPanelListeners adds at startup; unregisterSurveyListener removes it.
    */
   private void registerSurveyListener(Event e) {
      NewSignupSurveyEvent nsse = (NewSignupSurveyEvent)e;
      long surveyId = nsse.getSurveyId();
      EventBusManager.instance().
         addListener(this, 0, 7, surveyId);
   }

   /**
    * A null stored key never matches. Otherwise both keys are trimmed before comparing, and k must
    * be non-null.
    */
   private boolean matchesRequestedEmail(
      long inviteeId, String k) 
   throws SurveyException {
      PanelistDao dao = new PanelistDao();
      String key = null;
      try {
         key = dao.getRequestedEmailKey(inviteeId);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(144392));
        throw sx;
      }
      if (key == null) {
         return false;
      }
      if (key.trim().equals(k.trim())) {
         return true;
      }
      return false;
   }

   /**
    * Any Throwable, including a failed cast, is only logged as a warning, so handleEvent never
    * throws from this path.
    */
   private void unregisterSurveyListener(Event e) {
      try {
         PreDeleteSignupSurveyEvent pdsse = 
            (PreDeleteSignupSurveyEvent)e;
         long surveyId = pdsse.getSurveyId();
         EventBusManager.instance().
            removeListener(this, 0, 7, surveyId);
      } catch (Throwable t) {
         log.warn(Strings.get(144283) +
            Utilities.getStackTraceAsString(t));
      }
   }

   /**
    * Copies the respondent's answers back onto the panelist record. History is cleared first, then
    * each question's answer is written to the attribute named by the question id. Any failure is only
    * logged, so attributes written before it stay saved.
    */
   private void onTransientRespondentComplete(Event e) {
      TransientRespondentCompleteEvent tre = (TransientRespondentCompleteEvent)e;
      long surveyId = tre.getSurveyId(); 
      long respondentId = tre.getRespondentId();
      try {
         SurveyProxy s = SurveyManager2.getSurvey(
            SystemGlobals.getSystemUser(), surveyId);
         // The respondent is read from the respondent cache, not the store. A panelist id of zero
         // or less means the respondent was not started from a panelist.
         Respondent r = RespondentManager.getCachedRespondent(respondentId);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         if (log.isDebugEnabled()) {
         log.debug(Strings.get(144117)+panelistId);
         }
         SurveyInfo panelist = getPanelist(panelistId);
         Panel2 p = SignupSurveyCache.getInstance().
            getSignupSurvey(panelist.getOpenTime());
         // History and pages are cleared before the loop, so only answers found in this run end up
         // in the pages.
         clearHistory(panelist);
         ArrayList questions = s.getQuestions();
         for (int i = 0; i < questions.size(); i++) {
            Question question = (Question)questions.get(i);
            int index = i + 1;
            int type = question.getQuestionType();
            ValueList values = null;
            // The item is the answer:
            Response a = r.loadResponse(index, s);
            switch (type) {
            case 0: 
               values = extractOptionText(question, a);
               break;
            case 2: 
               values = extractNumericValue(question, a);
               break;
            case 3: 
               values = extractRespondentAnswers(question, a);
               break;
            case 4:
               values = extractPanelistId(question, a);
               break;
            case 5: 
               values = extractItems(question, a);
               break;
            default:
               break;
            }
            long removeId = question.getQuestionId();

            // The attribute is found by question id, matching how addAnswers read it. Null values
            // still reach saveAnswerValues, which then writes nothing.
            PanelAttribute attr = p.findAttributeById(removeId);
            saveAnswerValues(panelistId, attr, values);
            if (values != null) {
               panelist.putPage(removeId, values);
            }
         }
         panelist.setLastModified(SystemClock.getCurrentTime());
         // Resetting sessionId drops the link to the finished respondent, so the next
         // refreshPanelistSurvey builds a new one.
         panelist.setSessionId(0L);
         savePanelist(panelist);
         firePanelistUpdated(panelist.getOwnerId());
         // savePanelist has just re-cached the panelist; removing it here makes the next read
         // reload from the store.
         CacheRegistry.removeAnswer(panelistId);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(144215) +
            tre.getSurveyId());
      }    
   }

   /**
    * Publishes PanelistUpdatedEvent keyed by the panelist id; the event source is null.
    */
   public void firePanelistUpdated(long panelistId) {
      PanelistUpdatedEvent pue = new PanelistUpdatedEvent(null);
      pue.setPanelistId(panelistId);
      EventBusManager.instance().send(pue, 
         6, 1, panelistId);
   }

   /**
    * Records a kind 4 history entry for the panelist behind a saved respondent. The respondent id
    * goes in count and the invitee id in endTime, and the panelist's cache entry is then evicted.
    * Respondents with no panelist are skipped, and any failure is only logged.
    */
   private void onSurveySave(Event e) {
      SurveySaveEvent sse = (SurveySaveEvent)e;
      try {
         long surveyId = sse.getSurveyId(); 
         SurveyProxy s = SurveyManager2.getSurvey(
            SystemGlobals.getSystemUser(), surveyId);
         long respondentId = sse.getRespondentId();
         Respondent r = RespondentManager.getRespondent(s, respondentId, false);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         String fieldName = LookupCache.lookup(
            3, surveyId);
         if (log.isDebugEnabled()) {
            log.debug(Strings.get(143939)+panelistId+Strings.get(101619) 
            +fieldName+Strings.get(124229)+surveyId+Strings.get(1234));
         }
         TimedRecord field = 
            new TimedRecord(
               surveyId, fieldName, panelistId, 
                  4);
         field.setCount(respondentId);
         field.setEndTime(r.getInviteeId());
         saveHistoryItem(field);
         CacheRegistry.removeAnswer(panelistId);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(144066) +
               sse.getSurveyId());
      }
   }

   /**
    * Same as onSurveySave but records kind 3 for a completed respondent; the panelist's cache
    * entry is evicted afterwards.
    */
   private void onRespondentComplete(Event e) {
      RespondentCompleteEvent rce = (RespondentCompleteEvent)e;
      try {
         long surveyId = rce.getSurveyId(); 
         SurveyProxy s = SurveyManager2.getSurvey(
            SystemGlobals.getSystemUser(), surveyId);
         long respondentId = rce.getRespondentId();
         Respondent r = RespondentManager.getRespondent(s, respondentId, false);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         String fieldName = LookupCache.lookup(
            3, surveyId);
         if (log.isDebugEnabled()) {
         log.debug(Strings.get(143748)+panelistId+Strings.get(101619)+
            fieldName+Strings.get(124229)+surveyId+Strings.get(1234));
         }
         TimedRecord field = 
            new TimedRecord(
               surveyId, fieldName, panelistId, 
                  3);
         field.setCount(respondentId);
         field.setEndTime(r.getInviteeId());
         saveHistoryItem(field);
         CacheRegistry.removeAnswer(panelistId);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(143880) +
               rce.getSurveyId());
      }
   }
   
   /**
    * Records kind 5 for an abandoned respondent. Unlike the save and complete handlers, it leaves
    * the cached panelist in place.
    */
   private void onAbandonedSurvey(Event e) {
      AbandonedSurveyEvent ase = (AbandonedSurveyEvent)e;
      try {
         long surveyId = ase.getSurveyId(); 
         SurveyProxy s = SurveyManager2.getSurvey(
            SystemGlobals.getSystemUser(), surveyId);
         long respondentId = ase.getRespondentId();
         Respondent r = RespondentManager.getRespondent(s, respondentId, false);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         String fieldName = LookupCache.lookup(
            3, surveyId);
         if (log.isDebugEnabled()) {
            log.debug(Strings.get(143536)+panelistId+Strings.get(101619) +
            fieldName+Strings.get(124229)+surveyId+Strings.get(1234));
         }
         TimedRecord field = 
            new TimedRecord(
               surveyId, fieldName, panelistId, 
                  5);
         field.setCount(respondentId);
         field.setEndTime(r.getInviteeId());
         saveHistoryItem(field);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(143692) +
               ase.getSurveyId());
      }
   }
   
   /**
    * When no kind 0 entry exists yet for this survey, invitee and panelist, one is written first
    * through recordWarning. The kind 2 entry follows. So a respondent started without a prior
    * invitation entry gets both: first kind 0, then kind 2.
    */
   private void onNewRespondent(Event e) {
      NewRespondentEvent nre = (NewRespondentEvent)e;
      try {
         long surveyId = nre.getSurveyId(); 
         long respondentId = nre.getRespondentId();
         Respondent r = RespondentManager.getCachedRespondent(respondentId);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         String fieldName = LookupCache.lookup(
            3, surveyId);
         if (log.isDebugEnabled()) {
            log.debug(
               Strings.get(143323)+panelistId+Strings.get(101619)+fieldName+Strings.get(124229)
                  +surveyId+Strings.get(1234));
         }
         if (!logHistoryItem(
            surveyId, r.getInviteeId(), panelistId, 
            0)) 
         {
            recordWarning(surveyId, r.getInviteeId(), panelistId, fieldName);
         }
         TimedRecord field = 
            new TimedRecord(
               surveyId, fieldName, panelistId, 
                  2);
         field.setCount(respondentId);
         field.setEndTime(r.getInviteeId());
         saveHistoryItem(field);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(143482) +
               nre.getSurveyId());
      }
   }

   /**
    * Skips the event only when an id is negative; zero ids pass, unlike the other handlers, which
    * skip panelist ids of zero or less. Writes one kind 0 history entry.
    */
   private void onPanelistInvited(Event e) {
      PanelistInvitedEvent pie = (PanelistInvitedEvent)e;
      long surveyId = pie.getSurveyId();
      long respondentId = pie.getInviteeId();
      long panelistId = pie.getPanelistId();
      if (panelistId < 0 || respondentId < 0 || surveyId < 0) {
         return; // This panelist is not managed.
      }
      try {
         String fieldName = LookupCache.lookup(
            3, surveyId);
         if (log.isDebugEnabled()) {
            log.debug(Strings.get(143096)+panelistId+Strings.get(101619) +
            fieldName+Strings.get(124229)+surveyId+Strings.get(1234));
         }
         recordWarning(surveyId, respondentId, panelistId, fieldName);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(143243) + 
            panelistId + Strings.get(143299) + respondentId + Strings.get(143312) + surveyId);
      }
   }

   /**
    * Writes a kind 0 entry with the given id in endTime and no count set; both onNewRespondent and
    * onPanelistInvited use it.
    */
   private void recordWarning(
      long surveyId, long respondentId, 
      long panelistId, String fieldName) 
   throws SurveyException  
   {
      TimedRecord field = 
         new TimedRecord(
            surveyId, fieldName,  panelistId,
            0);
      field.setEndTime(respondentId);
      saveHistoryItem(field);
   }

   /**
    * Only checks whether a history entry with these four values exists; it writes nothing.
    */
   private boolean logHistoryItem(
      long surveyId, long respondentId, 
      long panelistId, int type) 
   throws SurveyException {
      try {

        return new PanelistDao().
           hasHistoryEntry(
              surveyId, respondentId, 
                 panelistId, type);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(143062));
        throw sx;
      }
   }

   /**
    * Counts stored panelists through PanelistDB directly, bypassing PanelistDao and the cache.
    */
   public static int countPanelists() 
   throws SurveyException {
      try {
        return new PanelistDB().
           getTotalPanelistCount();
      }
      catch (PersistenceException sx) {
        sx.addMethodCallTrace(Strings.get(143062));
        throw sx;
      }      
   }
}
