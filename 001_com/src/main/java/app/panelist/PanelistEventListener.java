package app.panelist;
import errors.SurveyException;
import app.survey.store.PanelDao;
import app.survey.store.PanelistDao;
import text.Strings;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.ChoiceAnswer;
import com.bridalix.survey.business.ChoiceAnswer2;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownAnswer;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.ItemContainer;
import com.bridalix.survey.business.MatrixAnswer;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.ReportRepository;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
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
import com.bridalix.survey.util.KeyGenerator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailRecipient;
import com.bridalix.survey.util.SurveyMailer;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.mail.internet.AddressException;

public class PanelistEventListener implements IEventListener {

   protected static Logger log = Logger.getLogger(Strings.get(143016));

   // Result codes of the invitation and sign-up methods.
   public static final int STATUS_OK = 0;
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

   private static PanelistEventListener singleton;

   /**
    * The first call constructs and registers the instance; later calls return that same object.
    */
   public static PanelistEventListener getInstance() {
      if (singleton != null) {
         return singleton;
      }
      return new PanelistEventListener();
   }

   /**
    * A second construction throws, so exactly one listener is ever registered on the bus. The (x,
    * y) pairs are bus codes; handleEvent chooses the handler by event class, not by these codes.
    */
   private PanelistEventListener() {
      if (singleton == null) {
         singleton = this;
      }
      else {
         throw new IllegalStateException(
            Strings.get(157378));
      }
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
      // Per-survey listeners for every existing sign-up survey; a load failure becomes an
      // IllegalStateException carrying the stack trace as text.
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
    * Cache first, then the store. A missing id returns null and is not cached, so each such lookup
    * reaches the store.
    */
   public InviteeRecord getPanelist(long id) 
   throws SurveyException {
      InviteeRecord r = ReportRepository.getCachedPanelist(id);
      if (r != null) {
         return r;
      }
      PanelistDao dao = new PanelistDao();
      try {
         r = dao.getPanelist(id);
         if (r == null) {
            return null;
         }
         ReportRepository.cache(r);
         return r;
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157348));
        throw sx;
      }
   }

   /**
    * The key is looked up through findPanelistIdByEmail; -1 means no match. A null key returns
    * null without a store call.
    */
   public InviteeRecord getPanelistByKey(long surveyId, String key) 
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

   public PanelistList getPanelistItems(
      long signupSurveyId, int offset, int pageSize) 
   throws SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         return dao.getPanelistsPage(signupSurveyId, offset, pageSize);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157314));
        throw sx;
      }
   }

   public PanelistList getItemsByType(
      long surveyId, int limit) 
   throws app.exception.SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         return dao.getPanelistValuesByKind(surveyId, limit);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157274));
        throw sx;
      }
   }

   public PanelistHistory loadDetails(long id) 
   throws SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         return dao.getPanelistHistory(id);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157234));
        throw sx;
      }
   }

   /**
    * Counts cached entries only, not every panelist in the store.
    */
   public static int getCachedCount() {
      return ReportRepository.getCachedValues().size();
   }

   /**
    * A failed lookup (logged) or an unknown id gives false. The stored key is trimmed but the
    * given one is not, and a null key never matches.
    */
   public boolean isPanelistKey(long panelistId, String key) {
      InviteeRecord r = null;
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
      return r.getKey().trim().equals(key);
   }

   public boolean isEmailAvailable(String email, long surveyId) 
   throws SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         return !dao.emailExistsInPanel(
            email, surveyId);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156993));
        throw sx;
      }
   }

   /**
    * Store delete first, then cache eviction so the record is no longer served, then the event and
    * the archive call. If archiving throws, the delete and the event have already happened.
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
      evictPanelist(panelistId);
      PanelistDeletedEvent pde = new PanelistDeletedEvent(this);
      pde.setPanelistId(panelistId);
      pde.setUserId(user.getUserId());
      EventBusManager.instance().send(
         pde, 6, 3, panelistId);
      try {
         FieldRegistry.getInstance()
            .archiveSurvey(signupSurveyId);
      }
      catch (app.exception.SurveyException bx) {
        bx.addContext(Strings.get(157129));
        throw bx;
      }
   }

   public void evictPanelist(long panelistId) {
      ReportRepository.evict(panelistId);
   }
   
   /**
    * The timestamp is set before the write. The cache is updated only after the store write
    * succeeds.
    */
   public void savePanelist(InviteeRecord invitee)
   throws SurveyException {
      PanelistDao dao = new PanelistDao();

      try {
         invitee.setTimestamp(SystemClock.getCurrentTime());
         dao.updatePanelist(invitee);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157129));
        throw sx;
      }
      ReportRepository.update(invitee);
   }

   /**
    * Clears the attribute before writing, so the new values replace the old ones. A null list
    * leaves the attribute empty. The cache entry is dropped so the next read reloads.
    */
   public void saveAnswers(
      InviteeRecord panelist, 
      PanelAttribute attribute,
      DbUtil answerValues) 
   throws app.exception.SurveyException
   {
      PanelistDao dao = new PanelistDao();
      try {
         dao.deleteAttribute(
            panelist.getPanelistId(), 
            attribute.getId());
         saveAnswerValues(
            panelist.getPanelistId(), attribute, 
            answerValues);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157087));
        throw sx;
      }
      ReportRepository.evict(panelist.getPanelistId());
   }

   /**
    * Returns STATUS_INVALID_EMAIL for a blank address and STATUS_EMAIL_EXISTS when the panel
    * already has it. The unverified record is inserted before any mail is sent.
    */
   public int inviteByEmail(
      branchBeginningText form, 
      String acceptUrl, 
      String inviteeUrl,
      String name) 
   throws app.exception.SurveyException
   {
      String email = form.getEmail();
      if (!Utilities.hasText(email)) {
         return 1;
      }
      if (!isEmailAvailable(email, form.getSurveyId())) {
         return 2;
      }

      String key = KeyGenerator.generate(6);
      form.setKey(key);
      form.setCreated(SystemClock.getCurrentTime());

      PanelistDao dao = new PanelistDao();

      try {
         dao.insertUnverified(form);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156993));
        throw sx;
      }

      // Built after the insert, so the accept URL carries the invitee id the form holds at that
      // point, plus the new key.
      StringBuffer url = new StringBuffer(acceptUrl);
      Util.addUrlParameter(url, 
         Strings.get(157082), 
         form.getInviteeId() + "", false);
      Util.addUrlParameter(url, 
         Strings.get(113920), key, false);

      try { 

         // Arguments are positional: the accept URL fills sendInviteEmail's inviteeUrl slot and
         // inviteeUrl fills its baseUrl slot.
         int status = 
            sendInviteEmail(
               form, url.toString(), inviteeUrl, name);

         // Recipient status 0, 2 or 3 gives 3 to the caller; any other status gives 0.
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
    * Checks run in order, each returning its status: missing invitation, inactive sign-up survey,
    * wrong code, then email already in the panel. The email is checked again because another
    * panelist may have taken it since the invitation was sent.
    */
   public int acceptInvitation(InviteeRecord panelist,
      long inviteeId, String code) 
   throws app.exception.SurveyException
   {
      branchBeginningText form = new branchBeginningText();
      form.setSurveyId(inviteeId);
      PanelistDao dao = new PanelistDao();

      try {
         form = dao.getUnverified(form);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157036));
        throw sx;
      }
      if (form == null) {
         return 4; // No invitation record found.
      }

      if (!FieldRegistry.getInstance().isActive(form.getSurveyId())) {
         return 7; // This sign up form survey is no longer active.
      }

      // Only the stored code is trimmed. A supplied code with spaces, or a null code, counts as a
      // mismatch.
      if (! form.getCode().trim().equals(code)) {
         return 6; // Invalid code used.
      }

      if (!isEmailAvailable(form.getEmail(), form.getSurveyId())) {
         return 2; // Email exists in database.
      }

      // The caller's record is filled in only after every check has passed. On an early return it
      // is left unchanged.
      panelist.setSurveyId(form.getSurveyId());
      panelist.setFirstName(form.getFirstName());
      panelist.setEmail(form.getEmail());
      panelist.setName(form.getName());
      panelist.setAccessKey(KeyGenerator.generate(6));
      panelist.setInvitedAt(SystemClock.getCurrentTime());
      panelist.setTimestamp(SystemClock.getCurrentTime());

      panelist.setStatus(
         InviteeRecord.STATUS_NEW);

      try {
         dao.insertPanelist(panelist);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157036));
        throw sx;
      }

      // The row is already inserted at this point. If a later step throws, the panelist stays in
      // the store and in the cache.
      ReportRepository.cache(panelist);
      try {
         dao.checkSinglePanelist(inviteeId);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(157036));
        throw sx;
      }

      NewPanelistEvent pne = new NewPanelistEvent(null);
      pne.setPanelistId(panelist.getPanelistId());
      EventBusManager.instance().send(
         pne, 6, 2, panelist.getPanelistId());
      try {
         FieldRegistry.getInstance().closeSurvey(
            panelist.getSurveyId());
      }
      catch (app.exception.SurveyException bx) {
        bx.addContext(Strings.get(157036));
        throw bx;
      }
      return 0;
   }

   /**
    * Starts an email change: a blank or already used address is refused. The new address and a
    * six-character key are stored before the confirmation mail goes out.
    */
   public int sendInvitation(
      InviteeRecord panelist, 
      String newEmail, 
      String baseURL,
      String senderName,
      String projectName)
   throws app.exception.SurveyException
   {
      if (!Utilities.hasText(newEmail)) {
         return 1;
      }
      if (!isEmailAvailable(newEmail, 
         panelist.getSurveyId())) 
      {
         return 2;
      }

      StringBuffer url = new StringBuffer(baseURL);
      String k = KeyGenerator.generate(6);
      Util.addUrlParameter(url, Strings.get(156988), k, false);

      // Stored before sending, so a send that throws leaves the pending address and key in place.
      updateRequestedEmail(panelist, newEmail, k);

      try { 
         int status = sendConfirmationEmail(
            panelist, 
            newEmail, url.toString(), 
            senderName, projectName);

         // Same status mapping as inviteByEmail: recipient status 0, 2 or 3 gives 3, any other
         // gives 0.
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
    * Checks run in order: unknown panelist or a failed lookup gives STATUS_UNKNOWN_PANELIST, an
    * inactive sign-up survey gives STATUS_SIGNUP_INACTIVE, a key mismatch gives
    * STATUS_INVALID_KEY, and no pending address gives STATUS_INVALID_EMAIL.
    */
   public int confirmSignup(long inviteeId, String k) 
   throws app.exception.SurveyException
   {
      InviteeRecord panelist = null;
      try {
         panelist = getPanelist(inviteeId);
      } catch (SurveyException ex) {
         return 5;
      }
      if (panelist == null) {
         return 5;
      }

      if (!FieldRegistry.getInstance().isActive(panelist.getSurveyId())) {
         return 7; // This sign up form survey is no longer active.
      }

      if (!matchesRequestedEmail(inviteeId, k)) {
         return 6;
      }

      String email = getRequestedEmail(inviteeId);
      if (!Utilities.hasText(email)) {
         return 1;
      }
      // Pending address and key are cleared before the new address is saved. A second use of the
      // same link then finds no key and returns STATUS_INVALID_KEY.
      updateRequestedEmail(panelist, null, null);
      panelist.setEmail(email);
      savePanelist(panelist);
      return 0;
   }

   /**
    * Returns the respondent to show for this panelist. A new one is built when none is cached or
    * when its data version is older than the survey's minimum.
    */
   public long refreshPanelistSurvey(long panelistId) 
   throws BusinessLockException, 
      AccessDeniedException,
      SurveyException
   {
      try {
         InviteeRecord r = getPanelist(panelistId);
         long signupSurveyId = FieldRegistry.getInstance().
            getSignupSurvey(r.getSurveyId()).getSurveyId();
         Survey survey = SurveyService.getSurvey(
            SystemGlobals.getUser(), signupSurveyId);
         long respondentId = r.getRespondentId();
         Respondent respondent = ReportRepository.getRespondent(respondentId);
         if (respondent == null) {
            respondentId = createRespondent(r);
            // Only the in-memory record gets the new id; nothing here writes it to the store.
            r.setRespondentId(respondentId);
         }
         else if (respondent.getDataVersion() < 
            survey.getMinDataVersion()) 
         {
            respondentId = createRespondent(r);
            r.setRespondentId(respondentId);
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
    * Each event reaches at most one handler, the first type that matches. Keep any event type that
    * extends another ahead of its parent. Unknown events are ignored.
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
    * Questions are numbered from 1. Only attributes holding at least one value produce an answer.
    */
   private void addAnswers(
      Survey s, Respondent r, 
      Panel p, InviteeRecord panelist) 
   throws SurveyException {
      int count = s.getQuestionCount();
      for (int i = 0; i < count; i++) {
         int index = i + 1;
         Question q = null;
         try {
            q = s.getQuestion(index);
         }
         catch (SurveyException sx) {
            sx.addContext(Strings.get(156907));
            throw sx;
         }
         long attributeId = q.getRemove();
         PanelAttribute pa = p.getAttribute(attributeId);
         DbUtil answers = panelist.getAnswers(attributeId);
         if (answers != null && answers.size() > 0) {
            setAnswer(r, q, pa, answers, index);
         }
      }
   }

   /**
    * The respondent is created terminated under the default quota id. It carries the panelist id
    * and key, which the event handlers read to map it back to the panelist.
    */
   private long createRespondent(InviteeRecord panelist) 
   throws SurveyException, AccessDeniedException, BusinessLockException  
   {
      Respondent r = null;
      try {

         long surveyId = panelist.getSurveyId();
         Panel p = FieldRegistry.getInstance().getSignupSurvey(surveyId);
         long signupSurveyId = p.getSurveyId();
         Survey s = SurveyService.getSurvey(
            SystemGlobals.getUser(), signupSurveyId);
         r = QuotaManager.createTerminatedRespondent(
            s, QuotaManager.getDefaultId());
         r.setPanelistId(panelist.getPanelistId());
         r.setKey(panelist.getKey());
         addAnswers(s, r, p, panelist);
         ReportRepository.cache(r);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156865));
        throw sx;
      }
      catch (AccessDeniedException adx) {
        adx.addContext(Strings.get(156865));
        throw adx;
      }
      catch (BusinessLockException blx) {
        blx.addContext(Strings.get(156865));
        throw blx;
      }  
      return r.getRespondentId();
   }

   /**
    * The question type picks the builder. An unknown type stores a null item at this 1-based
    * index.
    */
   private void setAnswer(Respondent resp, 
      Question question, 
      PanelAttribute attr, 
      DbUtil values, 
      int index) {
      int type = question.getGetItemName();
      ItemContainer a = null;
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
      resp.setItem(index, a);
   }

   private void registerPanelListeners() 
   throws SurveyException {
      PanelDao dao = new PanelDao();
      try {
         long[] ids = dao.loadPanelIds();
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
    * Uses only the first value, and sets it only when question.isGet() is true; otherwise the
    * container is returned empty.
    */
   private ItemContainer createTextAnswer(
      Respondent resp, Question question, DbUtil values)
   {
      String v = values.get(0).getValue();
      PipingValue av = new PipingValue(v);
      ItemContainer a = new ItemContainer(0);
      if (question.isGet()) {
         a.setDefaultItem(av);
      }
      return a;
   }

   /**
    * Fills only cell (0,0). Attribute type 3 marks the cell when the stored text matches
    * Strings.get(68888) and leaves it null otherwise. Type 4 is a long shown through the attribute
    * format; any other type is the text as stored.
    */
   private ItemContainer createMatrixAnswer(
      Respondent resp, Question question, 
      PanelAttribute attr, 
      DbUtil values)
   {
      QuestionMatrix qm = (QuestionMatrix)question;
      PipingValue av = new PipingValue();
      switch (attr.getAttributeType()) {
      case 3:
         String v = values.get(0).getValue();
         if (Utilities.matches(v, 
            Strings.get(68888))) {
            // Cell is marked
         }
         else {
            av = null; // Cell is not marked
         }
         break;
      case 4:
         long val = values.get(0).getLongValue();
         av.setValue(Utilities.parseValue(val, attr.getFormat()));
         break;
      default:
         av.setValue(values.get(0).getValue());
         break;
      }

      MatrixAnswer a = new MatrixAnswer(
         0,
         qm.getRowCount(),
         qm.getColumnCount());
      a.setCell(0, 0, av);
      return a;
   }

   /**
    * Option i is flagged when any stored value matches its text. Values that match no option are
    * dropped.
    */
   private ItemContainer createMultipleChoiceAnswer(
      Respondent resp, Question question, DbUtil values)
   {
      OptionQuestion mcq = 
         (OptionQuestion)question;
      int optionCount = mcq.getOptionCount();
      ChoiceAnswer ans = new ChoiceAnswer(
         0,
         optionCount);
      for (int i = 0; i < optionCount; i++) {
         String text = mcq.getOption(i).getText();
         for (int j = 0; j < values.size(); j++) {
            String choice = values.get(j).getValue();
            if (Utilities.matches(choice, text)) {
               ans.setFlag(i, true);
            }
         }
      }
      return ans;
   }

   /**
    * Numeric type 1 reads the first value as long and 2 as double. Any other type leaves the
    * answer value empty.
    */
   private ItemContainer createNumericAnswer(
      Respondent resp, Question question, 
      DbUtil values)
   {
      QuestionNumeric qn = (QuestionNumeric)question;

      ChoiceAnswer2 ca = 
         new ChoiceAnswer2(0);
      PipingValue av = new PipingValue();
      switch (qn.getNumericType()) {
      case 1:
         av.setValue(values.get(0).getLongValue());
         break;
      case 2:
         av.setValue(values.get(0).getDoubleValue());
         break;
      default:
         break;
      }
      ca.setOption(av);
      return ca;
   }

   /**
    * Several values are kept only when the dropdown allows multiple and more than one value is
    * stored. Values beyond the item count are dropped: 5 values with 3 items add the first 3.
    * Otherwise only the first value is used.
    */
   private ItemContainer createDropdownAnswer(
      Respondent resp, Question question, DbUtil values)
   {
      DropdownAnswer da = new DropdownAnswer(0);
      Dropdown dropdown =
         ((DropdownQuestion) question).getDropdown();
      ArrayList items = dropdown.getDropdownItems();

         int len = values.size();
         int itemsSize = items.size();
         boolean multiple = dropdown.getMultipleOn() && (len > 1);

         // Add only as many values as there are dropdown items.
         if (multiple) {
            for (int i = 0; i < len; i++) {
               UpgradeStep sv = values.get(i);
               if (i < itemsSize) {
                  da.addItem(sv.getValue());
               }
            }
         }
         else {
            da.addItem(values.get(0).getValue());
         }
      return da;
   }

   /**
    * The in-memory history is reset only after the store delete succeeds.
    */
   private void clearHistory(
      InviteeRecord invitee) throws SurveyException {
      PanelistDao dao = new PanelistDao();
      try {
         dao.deletePanelistHistory(invitee.getPanelistId());
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(156738));
        throw sx;
      }
      invitee.resetHistory();
   }

   /**
    * A null list is a no-op, so the stored values stay as they are. Otherwise each value is
    * written by attribute type: 0, 2 and 3 as text, 1 as given, 4 formatted with the attribute
    * format, 5 as long, 6 as double; other types store nothing. Values are added without clearing
    * first.
    */
   private void saveAnswerValues(
      long panelistId, 
      PanelAttribute attribute,
      DbUtil answer) 
   throws app.exception.SurveyException {
      if (answer == null) {
         return;
      }
      PanelistDao dao = new PanelistDao();

      try {
         long attributeId = attribute.getId();
         int count = answer.size();
         for (int i = 0; i < count; i++) {
            UpgradeStep sv = answer.get(i);

            // A null entry runs the same deleteAttribute that saveAnswers uses to clear the
            // attribute, so it also removes any values this loop already inserted.
            if (sv.isNull()) {
               dao.deleteAttribute(panelistId, attributeId);
            }
            else {
              switch (attribute.getAttributeType()) {
              case 0:
              case 2:
              case 3:
                  dao.insertAttributeText(
                     panelistId, 
                     attributeId, 
                     sv.getValue());
                  break;
              case 1:
                dao.insertAttribute(
                   panelistId, 
                   attributeId, 
                   sv.getValue());
                break;
              case 4:
                 dao.insertAttribute(
                    panelistId, 
                    attributeId, 
                    Utilities.formatValue(
                       attribute.getFormat(), 
                       sv.getValue()));
                 break;
              case 5:
                dao.insertAttribute(
                   panelistId, 
                   attributeId, 
                   sv.getLongValue());
                break;
              case 6:
                dao.insertAttribute(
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
           attribute.getName() + 
           Strings.get(156722) + 
           panelistId + 
           Strings.get(2018) + sx.getMessage());
        throw sx;
      }
      catch (DetailedException dx) {
        dx.addContext(
           Strings.get(156647) + 
           attribute.getName() + 
           Strings.get(156722) + 
           panelistId + 
           Strings.get(2018) + dx.getMessage());
        throw dx;
      }
   }

   /**
    * No option gives null, so nothing is stored. A type-2 value keeps its string form; other types
    * use the display value.
    */
   private DbUtil extractNumericValue(
      Question q, ItemContainer a) 
   {
      ChoiceAnswer2 ca = (ChoiceAnswer2)a;
      PipingValue av = ca.getOption();
      if (av == null) {
         return null;
      }
      UpgradeStep sv = null;
      if (av.getType() == 2) {
         sv = new UpgradeStep(av.getStringValue());
      }
      else {
         sv = new UpgradeStep(av.getDisplayValue());
      }
      DbUtil values = new DbUtil();
      values.add(sv);
      return values;
   }

   /**
    * Returns null unless question.isGet() holds and a default item is set.
    */
   private DbUtil extractOptionText(
      Question question, ItemContainer a) 
   {
      PipingValue ans = null;
      if (question.isGet()) {
         ans = a.getDefaultItem();
      }
      if (ans == null) {
         return null;
      }
      DbUtil values = new DbUtil();
      UpgradeStep sv = new UpgradeStep(ans.getText());
      values.add(sv);
      return values;
   }

   /**
    * Only matrices with at most 2 rows and exactly 1 column, whose cell (0,0) is of type 3 or 5,
    * map to an attribute; any other shape returns null and nothing is stored.
    */
   private DbUtil extractPanelistId(
      Question question, ItemContainer a) 
   {
      QuestionMatrix qm = (QuestionMatrix) question;
      MatrixAnswer ans = (MatrixAnswer) a;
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
      PipingValue ov = 
         ans.getCell(row, col);
      // For type 3 the cell is written as one of two fixed strings. createMatrixAnswer matches the
      // same Strings.get(68888) value to restore the mark, so the two strings must stay in step.
      if (type == 3) {
         if (ov == null) {
            s = Strings.get(80263);
         }
         else {
            s = Strings.get(68888);
         }
      }
      else {
        s = ov == null ? null : ov.getText();
      }
      if (s == null) {
         return null;
      }
      DbUtil values = new DbUtil();
      UpgradeStep sv = new UpgradeStep(s);
      values.add(sv);
      return values;
   }

   /**
    * One value per flagged option, in option order. Nothing flagged gives an empty list, not null.
    */
   private DbUtil extractRespondentAnswers(
      Question question, ItemContainer a) 
   {
      DbUtil values = new DbUtil();
      OptionQuestion mc = (OptionQuestion)question;
      int n = mc.getOptionCount();
      boolean[] choices = ((ChoiceAnswer)a).getFlags();
      for (int k = 0; k < n; k++) {
         String text = 
            mc.getOption(k).getText();

         if (choices[k]) {
            UpgradeStep sv = new UpgradeStep(text);
            values.add(sv);
         }            
      }
      return values;
   }

   /**
    * One value per selected item; an empty list when none is selected.
    */
   private DbUtil extractItems(
      Question question, ItemContainer a) 
   {
      DbUtil values = new DbUtil();
      ArrayList answers = 
         ((DropdownAnswer)a).getItems2();
      for (int l = 0; l < answers.size(); l++) {
         String value = (String)answers.get(l);
         UpgradeStep sv = new UpgradeStep(value);
         values.add(sv);
      }
      return values;
   }

   /**
    * The mail is sent in the name of the sign-up survey's owner. If the owner has no address, one
    * derived from the recipient's address is used. Returns the single recipient's status; an
    * address error is rethrown as app.exception.SurveyException.
    */
   private int sendInviteEmail(
      branchBeginningText form, 
      String inviteeUrl,
      String baseUrl, 
      String toolName)
   throws app.exception.SurveyException
   {
      long signupSurveyId = form.getSurveyId();
      try {
         long userId = FieldRegistry.getInstance().
            getSignupSurvey(signupSurveyId).getOwnerId();
         User user = UserManager.getUser(
            SystemGlobals.getUser(), userId);
         String[] params = { 
            form.getFirstName(),
            inviteeUrl,
            baseUrl
         };
         String subjectTemplate = Utilities.format(
            Strings.get(150347), toolName);
         String bodyTemplate = Utilities.format(
            Strings.get(150378), params, toolName);
         String sender = user.getUserName();
         String senderAddress = 
            user.getUserInfo().getEmail();

         if (Utilities.isNullOrEmpty(senderAddress)) {
            senderAddress = Utilities.emailOf(
               form.getEmail());
         }
         SurveyMailer mailer = 
            new SurveyMailer(
               SystemGlobals.getCharacterEncoding());
         MailRecipient[] recipients = new MailRecipient[1];
         recipients[0] = new MailRecipient(
            form.getEmail());
         mailer.send(
            sender,
            senderAddress, 
            recipients,
            subjectTemplate,
            bodyTemplate,
            Strings.get(150409));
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
    * Same flow as sendInviteEmail, but mailed to the new address being confirmed.
    */
   private int sendConfirmationEmail(
      InviteeRecord panelist, 
      String emailAddress,
      String panelisUrl, 
      String senderName,
      String toolName)
   throws app.exception.SurveyException
   {
      long signupSurveyId = panelist.getSurveyId();
      try {
         long userId = FieldRegistry.getInstance().
            getSignupSurvey(signupSurveyId).getOwnerId();
         User user = UserManager.getUser(
            SystemGlobals.getUser(), userId);
         String[] params = {
            panelist.getName(),
            panelisUrl,
            senderName
         };
         String subjectTemplate = Utilities.format(
            Strings.get(144469), 
            toolName);
         String bodyTemplate = Utilities.format(
            Strings.get(144506), 
            params,
            toolName);
         String sender = user.getUserName();
         String senderAddress = 
            user.getUserInfo().getEmail();
         if (Utilities.isNullOrEmpty(senderAddress)) {
            senderAddress = Utilities.emailOf(
               panelist.getEmail());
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
    * The in-memory record changes before the store write, so a failed write leaves the two out of
    * step. Passing nulls clears the pending change.
    */
   private void updateRequestedEmail(
      InviteeRecord panelist, 
      String email, 
      String k) 
   throws SurveyException {

      panelist.setRequestedEmail(email);
      PanelistDao dao = new PanelistDao();
      try {
         dao.updateRequestedEmail(
            panelist.getPanelistId(), email, k);
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(144433));
        throw sx;
      }
   }

   /**
    * The saved event is sent only after the insert succeeds.
    */
   private void saveHistoryItem(
      InvalidFieldException field) 
   throws SurveyException {
      try {
         new PanelistDao().
            insertHistory(field);
         PanelistHistoryItemSavedEvent phise = 
            new PanelistHistoryItemSavedEvent(this);
         phise.setPanelistId(
            field.getPanelistId());
         phise.setHistoryType(
            field.getEventType());
         EventBusManager.instance().send(
            phise, 6, 4, 
            field.getPanelistId());
      }
      catch (SurveyException sx) { 
         sx.addContext(Strings.get(143062));
         throw sx;
      }
   }

   /**
    * Gives a new sign-up survey the same per-survey listener that startup adds for existing ones.
    */
   private void registerSurveyListener(Event e) {
      NewSignupSurveyEvent nsse = (NewSignupSurveyEvent)e;
      long surveyId = nsse.getSurveyId();
      EventBusManager.instance().
         addListener(this, 0, 7, surveyId);
   }

   /**
    * Both keys are trimmed before comparing. No stored key (null) is never a match.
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
    * Failures are only logged, so removing the listener never stops event delivery.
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
    * each question's answer is written to the attribute named by getRemove. Any failure is only
    * logged, so attributes written before it stay saved.
    */
   private void onTransientRespondentComplete(Event e) {
      TransientRespondentCompleteEvent tre = (TransientRespondentCompleteEvent)e;
      long surveyId = tre.getSurveyId(); 
      long respondentId = tre.getRespondentId();
      try {
         Survey s = SurveyService.getSurvey(
            SystemGlobals.getUser(), surveyId);
         Respondent r = QuotaManager.getCachedRespondent(respondentId);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         if (log.isDebugEnabled()) {
         log.debug(Strings.get(144117)+panelistId);
         }
         InviteeRecord panelist = getPanelist(panelistId);
         Panel p = FieldRegistry.getInstance().
            getSignupSurvey(panelist.getSurveyId());
         clearHistory(panelist);
         ArrayList questions = s.getQuestions();
         for (int i = 0; i < questions.size(); i++) {
            Question question = (Question)questions.get(i);
            int index = i + 1;
            int type = question.getGetItemName();
            DbUtil values = null;
            // The item is the answer:
            ItemContainer a = r.getItem(index, s);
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
            long removeId = question.getRemove();

            PanelAttribute attr = p.getAttribute(removeId);
            // Unanswered items give null values, which leave the stored attribute untouched. Empty
            // lists from choice or dropdown items store nothing but still replace the answer held
            // in memory.
            saveAnswerValues(panelistId, attr, values);
            if (values != null) {
               panelist.setAnswer(removeId, values);
            }
         }
         panelist.setLastUpdated(SystemClock.getCurrentTime());
         // Dropping the respondent link makes the next refreshPanelistSurvey build a new
         // respondent from the saved answers.
         panelist.setRespondentId(0L);
         savePanelist(panelist);
         firePanelistUpdated(panelist.getPanelistId());
         // Evicted after the save, so the next getPanelist reads from the store rather than the
         // cached copy.
         ReportRepository.evict(panelistId);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(144215) +
            tre.getSurveyId());
      }    
   }

   public void firePanelistUpdated(long panelistId) {
      PanelistUpdatedEvent pue = new PanelistUpdatedEvent(null);
      pue.setPanelistId(panelistId);
      EventBusManager.instance().send(pue, 
         6, 1, panelistId);
   }

   /**
    * Respondents without a panelist id (0 or less) are ignored. Others get a type-4 history entry
    * and the panelist is evicted from the cache. Failures are only logged.
    */
   private void onSurveySave(Event e) {
      SurveySaveEvent sse = (SurveySaveEvent)e;
      try {
         long surveyId = sse.getSurveyId(); 
         Survey s = SurveyService.getSurvey(
            SystemGlobals.getUser(), surveyId);
         long respondentId = sse.getRespondentId();
         Respondent r = QuotaManager.loadRespondent(s, respondentId, false);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         String fieldName = LookupCache.getName(
            3, surveyId);
         if (log.isDebugEnabled()) {
            log.debug(Strings.get(143939)+panelistId+Strings.get(101619) 
            +fieldName+Strings.get(124229)+surveyId+Strings.get(1234));
         }
         InvalidFieldException field = 
            new InvalidFieldException(
               surveyId, fieldName, panelistId, 
                  4);
         field.setInviteeId(respondentId);
         field.setToken(r.getKey());
         saveHistoryItem(field);
         ReportRepository.evict(panelistId);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(144066) +
               sse.getSurveyId());
      }
   }

   /**
    * Same as onSurveySave with history type 3.
    */
   private void onRespondentComplete(Event e) {
      RespondentCompleteEvent rce = (RespondentCompleteEvent)e;
      try {
         long surveyId = rce.getSurveyId(); 
         Survey s = SurveyService.getSurvey(
            SystemGlobals.getUser(), surveyId);
         long respondentId = rce.getRespondentId();
         Respondent r = QuotaManager.loadRespondent(s, respondentId, false);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         String fieldName = LookupCache.getName(
            3, surveyId);
         if (log.isDebugEnabled()) {
         log.debug(Strings.get(143748)+panelistId+Strings.get(101619)+
            fieldName+Strings.get(124229)+surveyId+Strings.get(1234));
         }
         InvalidFieldException field = 
            new InvalidFieldException(
               surveyId, fieldName, panelistId, 
                  3);
         field.setInviteeId(respondentId);
         field.setToken(r.getKey());
         saveHistoryItem(field);
         ReportRepository.evict(panelistId);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(143880) +
               rce.getSurveyId());
      }
   }
   
   /**
    * Same with history type 5, but the cached panelist is not evicted.
    */
   private void onAbandonedSurvey(Event e) {
      AbandonedSurveyEvent ase = (AbandonedSurveyEvent)e;
      try {
         long surveyId = ase.getSurveyId(); 
         Survey s = SurveyService.getSurvey(
            SystemGlobals.getUser(), surveyId);
         long respondentId = ase.getRespondentId();
         Respondent r = QuotaManager.loadRespondent(s, respondentId, false);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         String fieldName = LookupCache.getName(
            3, surveyId);
         if (log.isDebugEnabled()) {
            log.debug(Strings.get(143536)+panelistId+Strings.get(101619) +
            fieldName+Strings.get(124229)+surveyId+Strings.get(1234));
         }
         InvalidFieldException field = 
            new InvalidFieldException(
               surveyId, fieldName, panelistId, 
                  5);
         field.setInviteeId(respondentId);
         field.setToken(r.getKey());
         saveHistoryItem(field);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(143692) +
               ase.getSurveyId());
      }
   }
   
   /**
    * When no type-0 history entry exists yet for this survey, key and panelist, one is written
    * first. A type-2 entry is always written after it.
    */
   private void onNewRespondent(Event e) {
      NewRespondentEvent nre = (NewRespondentEvent)e;
      try {
         long surveyId = nre.getSurveyId(); 
         long respondentId = nre.getRespondentId();
         Respondent r = QuotaManager.getCachedRespondent(respondentId);
         long panelistId = r.getPanelistId();
         if (panelistId <= 0) {
            return; // This panelist is not managed.
         }
         String fieldName = LookupCache.getName(
            3, surveyId);
         if (log.isDebugEnabled()) {
            log.debug(
               Strings.get(143323)+panelistId+Strings.get(101619)+fieldName+Strings.get(124229)
                  +surveyId+Strings.get(1234));
         }
         if (!logHistoryItem(
            surveyId, r.getKey(), panelistId, 
            0)) 
         {
            recordWarning(surveyId, r.getKey(), panelistId, fieldName);
         }
         InvalidFieldException field = 
            new InvalidFieldException(
               surveyId, fieldName, panelistId, 
                  2);
         field.setInviteeId(respondentId);
         field.setToken(r.getKey());
         saveHistoryItem(field);
      } catch (Throwable t) {
         Utilities.logError(null, t, Strings.get(143482) +
               nre.getSurveyId());
      }
   }

   /**
    * Only negative ids are skipped here. A panelist id of 0 still writes a history entry, unlike
    * the other handlers, which skip 0.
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
         String fieldName = LookupCache.getName(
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

   private void recordWarning(
      long surveyId, long respondentId, 
      long panelistId, String fieldName) 
   throws SurveyException  
   {
      InvalidFieldException field = 
         new InvalidFieldException(
            surveyId, fieldName,  panelistId,
            0);
      // The second argument is passed to setToken unchanged.
      field.setToken(respondentId);
      saveHistoryItem(field);
   }

   /**
    * Returns true when a matching history entry already exists; it writes nothing.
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

   public static int countPanelists() 
   throws SurveyException {
      try {
        return new PanelistDao().
           countAllPanelists();
      }
      catch (SurveyException sx) {
        sx.addContext(Strings.get(143062));
        throw sx;
      }      
   }
}
