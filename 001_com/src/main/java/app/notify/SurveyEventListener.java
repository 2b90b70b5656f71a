/*
 * Listens on the application event bus to keep signup panelist data in step with survey activity,
 * and provides the invite, activation and address-change operations for panelists. The private
 * constructor, reached through getInstance, registers the single instance under eight fixed
 * argument pairs and under one survey-specific registration per signup survey id read from
 * PanelStore; handleEvent then dispatches each event by its class. Panelist records go through
 * PanelistDao and are cached in CacheRegistry: loadSurvey reads the cache first, and saveSurvey
 * writes the store before replacing the cache entry. computeLayoutId and createInterview build a
 * respondent prefilled from stored answers, and onTransientComplete copies that respondent's
 * answers back into stored attributes using the same question type numbers. The other handlers add
 * panelist history entries of different kind numbers for each respondent event.
 */
package app.notify;
import app.strings.StringTable;
import app.survey.store.PanelStore;
import app.survey.store.PanelistDao;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.LookupCache;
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
import com.bridalix.survey.event.events.NewRespondentEvent;
import com.bridalix.survey.event.events.NewSignupSurveyEvent;
import com.bridalix.survey.event.events.PanelistInvitedEvent;
import com.bridalix.survey.event.events.PreDeleteSignupSurveyEvent;
import com.bridalix.survey.event.events.RespondentCompleteEvent;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import errors.SurveyException;

import java.util.ArrayList;

import javax.mail.internet.AddressException;

/**
 * Signup/panelist notification listener.
 */
public class SurveyEventListener implements IEventListener {
  // Variables ---------------------------------------------------------------

  private static final Logger logger = Logger.getLogger(
      StringTable.getString(212525));

  /**
   * Result codes in the numbering that the public invite, activation and address-change methods
   * return; those methods return the same numbers as literals, so a change here must be matched
   * there.
   */
  public static final int RESULT_OK = 0;
  public static final int RESULT_INVALID_EMAIL = 1;
  public static final int RESULT_NAME_TAKEN = 2;
  public static final int RESULT_NOT_SENT = 3;
  public static final int RESULT_NOT_FOUND = 4;
  public static final int RESULT_NO_ACCOUNT = 5;
  public static final int RESULT_WRONG_KEY = 6;
  public static final int RESULT_NOT_PENDING = 7;

  /**
   * Each length is 6, the same count the methods pass directly to
   * RandomTextGenerator.generateText.
   */
  private static final int CODE_LENGTH = 6;
  private static final int PASSWORD_LENGTH = 6;
  private static final int KEY_LENGTH = 6;

  /**
   * Holds the one registered listener; only the constructor sets it, and a second construction
   * attempt throws instead of replacing it.
   */
  private static SurveyEventListener instance;

  // Static methods ----------------------------------------------------------

  public static SurveyEventListener getInstance() {
    // When no instance exists yet, the constructor stores the new object in instance as a side
    // effect, so later calls return that same object.
    if (instance != null)
      return instance;
    else
      return new SurveyEventListener();
  }

  // Constructors ------------------------------------------------------------

  private SurveyEventListener() {
    // Registration happens only on the first construction; any later attempt goes to the else
    // branch and throws IllegalStateException.
    if (instance == null) {
      instance = this;
      EventBusManager bus = EventBusManager.instance();
      // The listener is added for eight fixed argument pairs; handleEvent sorts whatever arrives
      // by event class and ignores classes it does not test for.
      bus.addListener(this, 4, 6);
      bus.addListener(this, 4, 7);
      bus.addListener(this, 4, 0);
      bus.addListener(this, 0, 1);
      bus.addListener(this, 0, 3);
      bus.addListener(this, 0, 9);
      bus.addListener(this, 0, 8);
      bus.addListener(this, 3, 3);
      // The per-survey registrations follow the fixed ones; a SurveyException while loading the
      // survey ids becomes an IllegalStateException that carries the stack trace, so the first
      // getInstance call fails with it.
      try {
        registerSignupListeners();
      }
      catch (SurveyException e) {
        throw new IllegalStateException(StringTable.getString(247610) +
            Utilities.getStackTraceAsString(e));
      }
    }
    else
      throw new IllegalStateException(StringTable.getString(247560));
  }

  // Public methods ----------------------------------------------------------

  /**
   * Returns the panelist data for the key, from the cache or the store.
   * @param key Panelist key.
   */
  public SurveyInfo loadSurvey(long key) throws SurveyException {
    // The cache is consulted first; on a miss the panelist is read through PanelistDao and, if
    // found, cached so later calls skip the store. A key with no row returns null and is not
    // cached, so each such lookup reaches the store again.
    SurveyInfo info = CacheRegistry.getAnswer(key);
    if (info != null)
      return info;
    PanelistDao dao = new PanelistDao();
    try {
      info = dao.loadPanelist(key);
      if (info == null)
        return null;
      CacheRegistry.putAnswer(info);
      return info;
    }
    catch (SurveyException e) {
      // The error is rethrown unchanged apart from an added detail string; the same pattern recurs
      // in the other store wrappers below.
      e.appendDetail(StringTable.getString(247530));
      throw e;
    }
  }

  /**
   * Returns the panelist data found by e-mail address.
   * @param surveyId Signup survey id.
   * @param email E-mail address.
   */
  public SurveyInfo findSurvey(long surveyId, String email)
  throws SurveyException {
    // A null address returns null without touching the store.
    if (email == null)
      return null;
    PanelistDao dao = new PanelistDao();
    try {
      long key = dao.findPanelistIdByEmail(surveyId, email);
      // -1 is how the DAO reports no match; any other id is resolved through loadSurvey, so the
      // result is cached as well.
      if (key == -1)
        return null;
      return loadSurvey(key);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(247530));
      throw e;
    }
  }

  /**
   * Passes offset and count straight to the paged summary query, with no range check here.
   */
  public EntryList loadResponse(
      long key, int offset, int count) throws SurveyException {
    PanelistDao dao = new PanelistDao();
    try {
      return dao.listPagedSummaries(key, offset, count);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(247496));
      throw e;
    }
  }

  /**
   * Lists summaries for the panelist selected by key, filtered by the given kind number.
   */
  public EntryList loadRespondent(
      long key, int type) throws app.exception.SurveyException {
    PanelistDao dao = new PanelistDao();
    try {
      return dao.listSummariesByKind(key, type);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(247456));
      throw e;
    }
  }

  /**
   * Returns the invitee history stored for key.
   */
  public ResponseList loadRecord(long key) throws SurveyException {
    PanelistDao dao = new PanelistDao();
    try {
      return dao.listInviteeHistory(key);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(247416));
      throw e;
    }
  }

  /**
   * Tests whether the panelist's e-mail address equals the given one.
   */
  public boolean isSurveyNamed(long surveyId, String email) {
    // A SurveyException from loading is logged at info level and reported as false, so callers
    // cannot tell a lookup failure from a mismatch.
    try {
      SurveyInfo info = loadSurvey(surveyId);
      if (info == null)
        return false;
      // The stored value is trimmed but the argument is not, so a given address with surrounding
      // spaces never matches.
      return info.getEmail().trim().equals(email);
    }
    catch (SurveyException e) {
      logger.info(StringTable.getString(247344) +
          surveyId + StringTable.getString(247394));
      return false;
    }
  }

  /**
   * Returns true if the requested account name is not already used in the
   * signup survey.
   * @param accountName Requested account name.
   * @param surveyId Requested SurveyId.
   */
  public boolean isNameAvailable(String accountName, long surveyId)
  throws SurveyException {
    // True means no panelist in the survey already uses accountName as its address, since the name
    // is checked through existsPanelistEmail.
    PanelistDao dao = new PanelistDao();
    try {
      return !dao.existsPanelistEmail(accountName, surveyId);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(244376));
      throw e;
    }
  }

  /**
   * Removes a panelist from the system. Calling methods should ensure that the
   * operation was allowed.
   */
  public void removeSurvey(
      User user, long parentId, long surveyId) throws app.exception.SurveyException {
    // Steps run in order: delete the stored row, drop the cache entry, then reset the parent
    // signup survey. If the delete throws, the cache and the parent survey are left untouched.
    PanelistDao dao = new PanelistDao();
    try {
      dao.deletePanelist(surveyId);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(247311));
      throw e;
    }
    CacheRegistry.removeAnswer(surveyId);
    try {
      SignupSurveyManager.getInstance().resetSurvey(parentId);
    }
    catch (app.exception.SurveyException e) {
      e.appendDetail(StringTable.getString(247311));
      throw e;
    }
  }

  /**
   * Saves panelist data in the store and in the cache.
   */
  public void saveSurvey(SurveyInfo info) throws SurveyException {
    // The modification time is stamped on info before the update, so the stored row and the cached
    // object carry the same time. The cache is replaced only after the store update succeeds; on
    // failure the earlier cached entry stays.
    PanelistDao dao = new PanelistDao();
    try {
      info.setLastModified(SystemClock.getCurrentTime());
      dao.updatePanelist(info);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(247311));
      throw e;
    }
    CacheRegistry.replaceAnswer(info);
  }

  /**
   * Sends an invitation e-mail with a verification url. Returned values are:
   * 0 - Invite sent
   * 1 - Invite not sent: Illegal name
   * 2 - Invite not sent: Name taken
   * 3 - Invite not sent: Mail status reported a failure
   * @param record UnverifiedPanelist record.
   * @param url URL to start the survey.
   * @param headerText Invitation header.
   * @param footerText Invitation footer.
   **/
  public int sendInvite(Record record, String url, String headerText,
      String footerText) throws app.exception.SurveyException {
    // The record's name holds the invitee address and its creation value the signup survey id, as
    // the availability check below uses them.
    String email = record.getName();
    if (!Utilities.isValidEmail(email))
      return 1;
    if (!isNameAvailable(email, record.getCreatedAt()))
      return 2;
    // The random code of length 6 is kept as the record's title and sent in the link;
    // activateInvitee later compares the trimmed stored title against the code the invitee
    // returns.
    String randomCode = RandomTextGenerator.generateText(6);
    record.setTitle(randomCode);
    record.setUpdatedAt(SystemClock.getCurrentTime());
    PanelistDao dao = new PanelistDao();
    try {
      // The unverified record is stored before any mail is sent, so a failed send still leaves the
      // record and its code in the store.
      dao.addUnverifiedPanelist(record);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(244376));
      throw e;
    }
    // The link is the given url with two parameters appended: the record id and the random code.
    StringBuffer sb = new StringBuffer(url);
    Util.addUrlParameter(sb, StringTable.getString(247302),
        record.getId() + "", false);
    Util.addUrlParameter(sb, StringTable.getString(247307),
        randomCode, false);
    try {
      // sendInviteMail returns the recipient's mail status; statuses 0, 2 and 3 map to result 3
      // and any other status to result 0, so for example a status of 1 yields 0.
      switch (sendInviteMail(record, sb.toString(), headerText, footerText)) {
        case 0:
        case 2:
        case 3:
          return 3;
        default:
          return 0;
      }
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(244376));
      throw e;
    }
    catch (BusinessException e) {
      e.addMethodCallTrace(StringTable.getString(244376));
      throw e;
    }
    catch(app.exception.SurveyException e) {
      e.appendDetail(StringTable.getString(244376));
      throw e;
    }
  }

  /**
   * Activates an invitee by moving data from the unverified
   * panelist table into the signup survey table.
   *
   * Returned values are:
   * 0 - OK
   * 2 - Name taken
   * 4 - Unverified panelist not found
   * 6 - Wrong key
   * 7 - Signup not pending
   */
  public int activateInvitee(SurveyInfo info, long surveyId, String randomCode)
      throws app.exception.SurveyException {
    // Only the id is set; fillUnverifiedPanelist returns the filled record, or null when no
    // unverified row has that id.
    Record panelist = new Record();
    panelist.setId(surveyId);
    PanelistDao dao = new PanelistDao();
    try {
      panelist = dao.fillUnverifiedPanelist(panelist);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(247256));
      throw e;
    }
    if (panelist == null)
      return 4; //--- Not available
    // Checks run in a fixed order: missing record (4), signup not pending (7), wrong code (6),
    // name already taken (2). The first failing check decides the result and nothing is written.
    if (!SignupSurveyManager.getInstance().isPending(panelist.getCreatedAt()))
      return 7;
    // The stored code is trimmed before the comparison, but randomCode is compared exactly as
    // given.
    if (!panelist.getTitle().trim().equals(randomCode)) //--- Wrong key
      return 6;
    if (!isNameAvailable(panelist.getName(), panelist.getCreatedAt()))
      return 2;
    // Fields of the unverified record are copied into info: the signup survey id as open time,
    // description as code, name as label and value as url.
    info.setOpenTime(panelist.getCreatedAt());
    info.setCode(panelist.getDescription());
    info.setLabel(panelist.getName());
    info.setUrl(panelist.getValue());
    // The email field receives a fresh random text of length 6 rather than an address;
    // createInterview later passes this value to the respondent as its ticket.
    info.setEmail(RandomTextGenerator.generateText(6));
    info.setDeadline(SystemClock.getCurrentTime());
    info.setLastModified(SystemClock.getCurrentTime());
    info.setStatus(SurveyInfo.STATE_OPEN);
    try {
      // The new panelist row is written and cached before the unverified row is removed and
      // endSurvey is called with the signup survey id.
      dao.createPanelist(info);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(247256));
      throw e;
    }
    CacheRegistry.putAnswer(info);
    try {
      dao.deleteUnverifiedPanelist(surveyId);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(247256));
      throw e;
    }
    try {
      SignupSurveyManager.getInstance().endSurvey(info.getOpenTime());
    }
    catch (app.exception.SurveyException e) {
      e.appendDetail(StringTable.getString(247256));
      throw e;
    }
    return 0;
  }

  /**
   * Sends a verification e-mail to a requested new e-mail address.
   * 0 - E-mail sent
   * 1 - E-mail not sent: Illegal name
   * 2 - E-mail not sent: Name taken
   * 3 - Not sent: Mail status reported a failure
   * @param info Panelist data.
   * @param newEmail New e-mail address.
   * @param url URL of the verification link.
   * @param headerText Invitation header.
   * @param footerText Invitation footer.
   */
  public int sendMessage(SurveyInfo info, String newEmail, String url,
      String headerText, String footerText) throws app.exception.SurveyException {
    // Validation mirrors sendInvite: an invalid address gives 1 and one already used in the
    // panelist's survey gives 2, with nothing stored in either case.
    if (!Utilities.isValidEmail(newEmail))
      return 1;
    if (!isNameAvailable(newEmail, info.getOpenTime()))
      return 2;
    StringBuffer sb = new StringBuffer(url);
    String randomCode = RandomTextGenerator.generateText(6);
    Util.addUrlParameter(sb, StringTable.getString(244371),
        randomCode, false);
    // The requested address and its code are stored, and the address is also set as info's host,
    // before mailing, so finishSurvey can verify the code whatever the mail status.
    storeRequestedEmail(info, newEmail, randomCode);
    try {
      // The status mapping is the same as in sendInvite: 0, 2 and 3 give 3, anything else gives 0.
      switch (sendMessageMail(info, newEmail, sb.toString(), headerText, footerText)) {
        case 0:
        case 2:
        case 3:
          return 3;
        default:
          return 0;
      }
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(244376));
      throw e;
    }
    catch (BusinessException e) {
      e.addMethodCallTrace(StringTable.getString(244376));
      throw e;
    }
    catch (app.exception.SurveyException e) {
      e.appendDetail(StringTable.getString(244376));
      throw e;
    }
  }

  /**
   * Completes a replacement operation: the account data is updated
   * with the requested e-mail address.
   * 0 - DONE
   * 1 - Not done; new address not set
   * 5 - Not done: Panelist not found
   * 6 - Not done: Key does not match
   * 7 - Not done: Signup not pending
   */
  public int finishSurvey(long panelistId, String randomCode)
      throws app.exception.SurveyException {
    SurveyInfo info = null;
    try {
      info = loadSurvey(panelistId);
    }
    catch (SurveyException e) {
      // A load failure is reported as 5, the same as a missing panelist, instead of propagating.
      return 5; //--- Assume the account to be nonexistent
    }
    if (info == null)
      return 5;
    // Checks run in order: panelist exists (5), signup survey pending (7), stored key matches (6),
    // stored requested address valid (1).
    if (!SignupSurveyManager.getInstance().isPending(info.getOpenTime()))
      return 7;
    if (!isKeyMatch(panelistId, randomCode))
      return 6;
    // The new address is read from the store, where sendMessage saved it, not from info.
    String newEmail = getRequestedEmail(panelistId);
    if (!Utilities.isValidEmail(newEmail))
      return 1;
    // Passing null for both the address and the code clears the stored request and info's host;
    // the new address then becomes the label, and saveSurvey writes and recaches info.
    storeRequestedEmail(info, null, null);
    info.setLabel(newEmail);
    saveSurvey(info);
    return 0;
  }

  /**
   * Returns the id of the cached interview of the panelist specified by key,
   * creating a new interview when none is cached or the cached one is outdated.
  */
  public long computeLayoutId(long key)
      throws SurveyException, BusinessException, app.exception.SurveyException {
    try {
      // The panelist's open time selects the signup survey; its parent id is the survey whose last
      // modification time the cached respondent is compared with below.
      SurveyInfo info = loadSurvey(key);
      Panel surveyRecord = SignupSurveyManager.getInstance().getSurvey(info.getOpenTime());
      long surveyId = surveyRecord.getParentId();
      SurveyProxy application = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),
          surveyId);
      long listId = info.getSessionId();
      Respondent interview = CacheRegistry.getList(listId);
      // A new interview is created when nothing is cached for the stored session id, or when the
      // cached one was entered before the survey was last modified. The new id is set on info
      // but not written to the store here.
      if (interview == null || interview.getEntryDate() < application.getLastModified()) {
        listId = createInterview(info);
        info.setSessionId(listId);
      }
      return listId;
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(244328));
      throw e;
    }
    catch (BusinessException e) {
      e.addMethodCallTrace(StringTable.getString(244328));
      throw e;
    }
    catch (app.exception.SurveyException e) {
      e.appendDetail(StringTable.getString(244328));
      throw e;
    }
  }

  // Implementation of IEventListener ----------------------------------------

  public void handleEvent(Event event) {
    // Dispatch goes to the first matching instanceof test in this order; an event of no listed
    // class is ignored.
    if (event instanceof NewRespondentEvent)
      onNewRespondent(event);
    else if (event instanceof TransientRespondentCompleteEvent)
      onTransientComplete(event);
    else if (event instanceof AbandonedSurveyEvent)
      onAbandoned(event);
    else if (event instanceof RespondentCompleteEvent)
      onRespondentComplete(event);
    else if (event instanceof SurveySaveEvent)
      onSurveySaved(event);
    else if (event instanceof PanelistInvitedEvent)
      onPanelistInvited(event);
    else if (event instanceof PreDeleteSignupSurveyEvent)
      onSurveyDeleted(event);
    else if (event instanceof NewSignupSurveyEvent)
      registerSurveyListener(event);
  }

  // Private methods ---------------------------------------------------------

  private void fillAnswers(
      SurveyProxy application, Respondent interview, Panel signupSurvey,
      SurveyInfo panelist) throws SurveyException {
    // Questions are visited by 1-based position from 1 to getQuestionCount; a question with no
    // stored answer, or an empty one, keeps whatever the new respondent had at that position.
    int questions = application.getQuestionCount();
    for (int i = 0; i < questions; i++) {
      int position = i + 1; //--- Positions start from 1
      Question question;
      try {
        question = application.getQuestionAt(position);
      }
      catch (PersistenceException e) {
        e.addMethodCallTrace(StringTable.getString(244290));
        throw e;
      }
      long questionCode = question.getQuestionId();
      // The attribute is looked up by question id in the signup survey and passed on; only matrix
      // questions read its flags and note.
      Choice attribute = signupSurvey.findAttribute(questionCode);
      ValueList respond = panelist.getPage(questionCode);
      // The size check guarantees at least one value, which every answer builder relies on when it
      // reads value 0.
      if (respond != null && respond.size() > 0) {
        applyAnswer(interview, question, attribute, respond, position);
      }
    }
  }

  /**
   * Builds a respondent for the panelist's signup survey, prefilled from info's stored pages, and
   * caches it; computeLayoutId stores the returned id as info's session id.
   */
  private long createInterview(SurveyInfo info)
      throws SurveyException, BusinessException, app.exception.SurveyException {
    Panel signupSurvey;
    SurveyProxy application;
    Respondent interview;
    try {
      long key = info.getOpenTime();
      signupSurvey = SignupSurveyManager.getInstance().getSurvey(key);
      long surveyId = signupSurvey.getParentId();
      application = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
      // The respondent id is drawn before creation and passed to the factory.
      long interviewId = RespondentManager.getNextRespondentId();
      interview = RespondentManager.createPanelistSignupRespondent(application, interviewId);
      // The owner id stored here is what the event handlers read back through getPanelistId;
      // onTransientComplete loads the panelist with it, and a value of zero or less makes the
      // handlers ignore the respondent.
      interview.setPanelistId(info.getOwnerId());
      interview.setTicket(info.getEmail());
      fillAnswers(application, interview, signupSurvey, info);
      // Caching happens only after all answers are filled, so a failure in fillAnswers leaves
      // nothing cached.
      CacheRegistry.putList(interview);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(244248));
      throw e;
    }
    catch (BusinessException e) {
      e.addMethodCallTrace(StringTable.getString(244248));
      throw e;
    }
    catch (app.exception.SurveyException e) {
      e.appendDetail(StringTable.getString(244248));
      throw e;
    }
    return interview.getRespondentId();
  }

  /**
   * Question type numbers select the builder: 0 textAnswer, 2 choiceAnswer, 3 multipleAnswer, 4
   * matrixAnswer, 5 valueListAnswer. onTransientComplete uses the same numbers to pick the reverse
   * readers.
   */
  private void applyAnswer(
      Respondent interview, Question question, Choice attribute, ValueList respond,
      int position) {
    Response value;
    switch (question.getQuestionType()) {
      case 0:
        value = textAnswer(interview, question, respond);
        break;
      case 2:
        value = choiceAnswer(interview, question, respond);
        break;
      case 3:
        value = multipleAnswer(interview, question, respond);
        break;
      case 4:
        value = matrixAnswer(interview, question, attribute, respond);
        break;
      case 5:
        value = valueListAnswer(interview, question, respond);
        break;
      default:
        value = null;
    }
    // Every type reaches setResponse; a type without a case stores null at its position.
    interview.setResponse(position, value);
  }

  /**
   * Reads every signup survey id from PanelStore and adds one survey-specific registration per id;
   * registerSurveyListener and onSurveyDeleted keep this set current as surveys are added and
   * removed.
   */
  private void registerSignupListeners() throws SurveyException {
    PanelStore dao = new PanelStore();
    try {
      long[] surveyIds = dao.loadSignUpSurveyIds();
      EventBusManager bus = EventBusManager.instance();
      for (int i = 0; i < surveyIds.length; i++) {
        long surveyId = surveyIds[i];
        bus.addListener(this, 0, 7, surveyId);
      }
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(244208));
      throw e;
    }
  }

  private String getRequestedEmail(long surveyId) throws SurveyException {
    PanelistDao dao = new PanelistDao();
    try {
      return dao.getRequestedEmail(surveyId);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(244163));
      throw e;
    }
  }

  private Response textAnswer(Respondent interview, Question question,
      ValueList respond) {
    // Only the first stored value is used; any further values are ignored.
    String freeInput = respond.getValue(0).getStringValue();
    ResponseValue text = new ResponseValue(freeInput);
    Response value = new Response(0);
    // The text is attached only when the question allows free text; otherwise an empty response is
    // returned, and getSingleValue reads it back under the same condition.
    if (question.isFreeTextOn())
      value.setResponseValue(text);
    return value;
  }

  private Response matrixAnswer(
      Respondent interview, Question question, Choice attribute,
      ValueList respond) {
    // The response is sized to the whole matrix, but only cell (0, 0) is filled, matching
    // getOptionValue, which reads back only 1 by 1 matrices.
    QuestionMatrix part = (QuestionMatrix) question;
    ResponseValue text = new ResponseValue();
    // The attribute's flags decide how the stored value becomes cell text, using the same flag
    // numbers as recordAnswers.
    switch (attribute.getFlags()) {
      // Flag 3: the cell keeps an empty value when the stored string equals the StringTable entry
      // that getOptionValue writes for a filled cell, and is set to null otherwise.
      case 3:
        String tickBox = respond.getValue(0).getStringValue();
        if (!Utilities.isEqual(tickBox,
            StringTable.getString(71044)))
          text = null;
        break;
      // Flag 4: the stored long is formatted as a date using the attribute's note, the same note
      // recordAnswers passes when parsing it.
      case 4:
        long selectionId = respond.getValue(0).getLongValue();
        text.setTextValue(Utilities.formatDate(selectionId,
            attribute.getNote()));
        break;
      // Any other flag copies the stored string unchanged into the cell.
      default:
        String inputText = respond.getValue(0).getStringValue();
        text.setTextValue(inputText);
    }
    MatrixResponse value = new MatrixResponse(0, part.getColumnCount(),
        part.getRowCount());
    value.setCellValue(0, 0, text);
    return value;
  }

  private Response multipleAnswer(
      Respondent interview, Question question, ValueList respond) {
    // Each option is set true when any stored value equals its text; stored values matching no
    // option are dropped. For options A, B, C and stored values C and X, only option index 2 is
    // set.
    QuestionMultiple multiple = (QuestionMultiple) question;
    int choices = multiple.getOptionCount();
    MultipleResponse value = new MultipleResponse(0, choices);
    for (int i = 0; i < choices; i++) {
      String selection = multiple.getOption(i).getText();
      for (int j = 0; j < respond.size(); j++) {
        String value1 = respond.getValue(j).getStringValue();
        if (Utilities.isEqual(value1, selection))
          value.setOptionValue(i, true);
      }
    }
    return value;
  }

  private Response choiceAnswer(
      Respondent interview, Question question, ValueList respond) {
    QuestionNumeric choice = (QuestionNumeric) question;
    NumericResponse value = new NumericResponse(0);
    ResponseValue text = new ResponseValue();
    // Numeric type 1 stores a long and type 2 a double; any other type leaves the value empty.
    switch (choice.getNumericType()) {
      case 1:
        long aLong = respond.getValue(0).getLongValue();
        text.setLongValue(aLong);
        break;
      case 2:
        double aDouble = respond.getValue(0).getDoubleValue();
        text.setDoubleValue(aDouble);
        break;
    }
    value.setNumericValue(text);
    return value;
  }

  private Response valueListAnswer(
      Respondent interview, Question question, ValueList respond) {
    DropdownResponse value = new DropdownResponse(0);
    Dropdown dropbox = ((QuestionDropdown) question).getDropdown();
    ArrayList settings = dropbox.getDropdownItems();
    int selects = respond.size();
    int setting = settings.size();
    // Several selections are kept only when the dropdown allows multiple and more than one value
    // is stored; values beyond the number of dropdown items are skipped, so with 3 items and 5
    // stored values only the first 3 are passed to setSelectedValue.
    boolean multiple = dropbox.getMultipleOn() && selects > 1;
    if (multiple)
      for (int i = 0; i < selects; i++) {
        TaggedValue selection = respond.getValue(i);
        if (i < setting)
          value.setSelectedValue(selection.getStringValue());
      }
    else {
      // Otherwise only the first stored value is selected, even when more values are stored.
      value.setSelectedValue(respond.getValue(0).getStringValue());
    }
    return value;
  }

  /**
   * Deletes the stored history for the panelist's owner id and empties its in-memory pages;
   * onTransientComplete calls it first, so the pages afterwards hold only answers from the
   * completed respondent.
   */
  private void markInviteeDone(SurveyInfo info) throws SurveyException {
    PanelistDao dao = new PanelistDao();
    try {
      dao.deleteHistory(info.getOwnerId());
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(244121));
      throw e;
    }
    info.clearPages();
  }

  /**
   * Writes each value of the list as an attribute row for key, choosing the store method from the
   * choice's flags.
   */
  private void recordAnswers(
      long key, Choice choice, ValueList values)
      throws app.exception.SurveyException {
    // A null list, which the readers return for unanswered or unsupported questions, writes
    // nothing and leaves existing rows as they are.
    if (values == null)
      return;
    PanelistDao dao = new PanelistDao();
    try {
      long attrId = choice.getChoiceId();
      int l = values.size();
      for (int j = 0; j < l; j++) {
        TaggedValue value = values.getValue(j);
        // An empty value deletes the attribute instead of writing it.
        if (value.isEmpty())
          dao.deleteAttribute(key, attrId);
        else {
          // Flags 0, 2 and 3 use the big-string store, 1 the string store, 4 a date parsed with
          // the choice's note and stored as an integer, 5 a long and 6 a double; any other flag
          // writes nothing.
          switch (choice.getFlags()) {
            case 0:
            case 2:
            case 3:
              dao.addBigStringAttribute(key, attrId, value.getStringValue());
              break;
            case 1:
              dao.addStringAttribute(key, attrId, value.getStringValue());
              break;
            case 4:
              long label = Utilities.parseDate(
                  choice.getNote(), value.getStringValue());
              dao.addIntAttribute(key, attrId, label);
              break;
            case 5:
              dao.addIntAttribute(key, attrId, value.getLongValue());
              break;
            case 6:
              dao.addDoubleAttribute(key, attrId, value.getDoubleValue());
              break;
          }
        }
      }
    }
    catch (SurveyException e) {
      // Both exception types receive the same detail, built from the choice label, the key and the
      // original message.
      e.appendDetail(StringTable.getString(244030) +
          choice.getLabel() +
          StringTable.getString(244105) +
          key + StringTable.getString(811) +
          e.getMessage());
      throw e;
    }
    catch (app.exception.SurveyException e) {
      e.appendDetail(StringTable.getString(244030) +
          choice.getLabel() +
          StringTable.getString(244105) +
          key + StringTable.getString(811) +
          e.getMessage());
      throw e;
    }
  }

  private ValueList getDropdownValue(
      Question question, Response source) {
    // Reverses choiceAnswer; a missing numeric value gives null, so recordAnswers skips the
    // question.
    NumericResponse values = (NumericResponse) source;
    ResponseValue answer = values.getNumericValue();
    if (answer == null)
      return null;
    TaggedValue value;
    // A ResponseValue of type 2 is read as a long and any other type as a double.
    if (answer.getType() == 2)
      value = new TaggedValue(answer.getLongValue());
    else
      value = new TaggedValue(answer.getDoubleValue());
    ValueList response = new ValueList();
    response.addValue(value);
    return response;
  }

  private ValueList getSingleValue(
      Question question, Response source) {
    // Text is read only when the question allows free text, mirroring textAnswer; without it the
    // result is null.
    ResponseValue text = null;
    if (question.isFreeTextOn()) {
      text = source.getResponseValue();
    }
    if (text == null)
      return null;
    ValueList response = new ValueList();
    response.addValue(new TaggedValue(text.getValueAsString()));
    return response;
  }

  private ValueList getOptionValue(
      Question question, Response source) {
    // Only single-cell matrices, the shape matrixAnswer fills, are read back; any other size gives
    // null.
    QuestionMatrix matrix = (QuestionMatrix) question;
    MatrixResponse array = (MatrixResponse) source;
    int w = matrix.getColumnCount();
    int h = matrix.getRowCount();
    if (w != 1 || h != 1)
      return null;
    int x = 0;
    int y = 0;
    int type = matrix.getCell(x, y).getType();
    // Only cell types 3 and 5 are converted; other types give null.
    boolean ok = type == 3 || type == 5;
    if (!ok)
      return null;
    ResponseValue text = array.getCellValue(x, y);
    String value = null;
    // Type 3 turns presence into one of two StringTable entries: one for a null cell, and the
    // entry matrixAnswer tests for when the cell holds a value. Type 5 uses the cell text, or null
    // when the cell is empty.
    if (type == 3)
      if (text == null)
        value = StringTable.getString(71398);
      else
        value = StringTable.getString(71044);
    else if (text != null)
      value = text.getValueAsString();
    if (value == null)
      return null;
    ValueList response = new ValueList();
    response.addValue(new TaggedValue(value));
    return response;
  }

  private ValueList getCheckedValues(
      Question question, Response source) {
    // The result is never null; with nothing checked it is empty and recordAnswers writes no rows.
    ValueList response = new ValueList();
    QuestionMultiple check = (QuestionMultiple) question;
    int choices = check.getOptionCount();
    MultipleResponse values = (MultipleResponse) source;
    boolean[] flags = values.getOptionValues();
    for (int i = 0; i < choices; i++) {
      String selection = check.getOption(i).getText();
      // Checked options are returned by their text, the form multipleAnswer matches against when
      // prefilling.
      if (flags[i]) {
        response.addValue(new TaggedValue(selection));
      }
    }
    return response;
  }

  private ValueList getListValues(
      Question question, Response source) {
    // Copies the selected strings in their stored order; the result is never null.
    ValueList response = new ValueList();
    DropdownResponse values = (DropdownResponse) source;
    ArrayList list = values.getSelectedValues();
    for (int i = 0; i < list.size(); i++) {
      String value = (String) list.get(i);
      response.addValue(new TaggedValue(value));
    }
    return response;
  }

  private int sendInviteMail(Record record, String url, String headerText,
      String footerText) throws app.exception.SurveyException {
    // The record's creation value is the signup survey id, and that signup survey's own id is then
    // used to load the sending user.
    long panelId = record.getCreatedAt();
    try {
      long userId = SignupSurveyManager.getInstance().getSurvey(panelId).getId();
      User2 user = UserManager.getUserById(SystemGlobals.getSystemUser(), userId);
      String[] args = new String[]{
          record.getDescription(), url, headerText};
      //--- index: 0        1    2
      String tempHeaderText = Utilities.getText(
          StringTable.getString(243875),
          footerText);
      String tempFooterText = Utilities.getMessage(
          StringTable.getString(243906),
          args,
          footerText);
      String senderName = user.getUserName();
      String replyEmail = user.getPreferences().getEmail();
      // Without a reply address in the user's preferences, one is derived from the recipient
      // address.
      if (Utilities.isNullOrEmpty(replyEmail))
        replyEmail = Utilities.getSenderAddress(record.getName());
      MailSender mailSender = new MailSender(SystemGlobals.getCharacterEncoding());
      RecipientAddress[] addresses = new RecipientAddress[]{
          new RecipientAddress(record.getName())};
      mailSender.send(senderName, replyEmail, addresses, tempHeaderText,
          tempFooterText, StringTable.getString(243937));
      // Only one recipient is sent to, so the status of addresses[0] is the whole result;
      // sendInvite maps it to its result codes.
      return addresses[0].getStatus();
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(243948));
      throw e;
    }
    catch (BusinessException e) {
      e.addMethodCallTrace(StringTable.getString(243948));
      throw e;
    }
    catch (AddressException e) {
      // Address errors are rewrapped as app.exception.SurveyException, keeping the original message.
      app.exception.SurveyException exception = new app.exception.SurveyException(
          e.getMessage());
      exception.appendDetail(StringTable.getString(243988));
      throw exception;
    }
  }

  /**
   * Same steps as sendInviteMail, except the code comes from info, the recipient is the requested
   * new address and the fallback reply address is derived from info's label.
   */
  private int sendMessageMail(
      SurveyInfo info, String requestedEmail, String url, String headerText,
      String footerText)
      throws app.exception.SurveyException {
    long panelId = info.getOpenTime();
    try {
      long userId = SignupSurveyManager.getInstance().getSurvey(panelId).getId();
      User2 user = UserManager.getUserById(SystemGlobals.getSystemUser(), userId);
      String[] args = new String[]{
          info.getCode(), url, headerText};
      //--- index: 0       1    2
      String tempHeaderText = Utilities.getText(
          StringTable.getString(238272),
          footerText);
      String tempFooterText = Utilities.getMessage(
          StringTable.getString(238309),
          args,
          footerText);
      String senderName = user.getUserName();
      String replyEmail = user.getPreferences().getEmail();
      if (Utilities.isNullOrEmpty(replyEmail))
        replyEmail = Utilities.getSenderAddress(info.getLabel());
      MailSender mailSender = new MailSender(SystemGlobals.getCharacterEncoding());
      RecipientAddress[] addresses = new RecipientAddress[]{
          new RecipientAddress(requestedEmail)};
      mailSender.send(senderName, replyEmail, addresses, tempHeaderText,
          tempFooterText, StringTable.getString(238346));
      return addresses[0].getStatus();
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(238357));
      throw e;
    }
    catch (BusinessException e) {
      e.addMethodCallTrace(StringTable.getString(238357));
      throw e;
    }
    catch (AddressException e) {
      app.exception.SurveyException exception = new app.exception.SurveyException(
          e.getMessage());
      exception.appendDetail(StringTable.getString(238403));
      throw exception;
    }
  }

  /**
   * Stores requested email address, as well as random code associated with it.
   */
  private void storeRequestedEmail(
      SurveyInfo info, String requestedEmail, String randomCode)
      throws SurveyException {
    // Host on info and the stored request are set together; finishSurvey passes nulls to clear
    // both.
    info.setHost(requestedEmail);
    PanelistDao dao = new PanelistDao();
    try {
      dao.setRequestedEmail(info.getOwnerId(),
          requestedEmail, randomCode);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(238236));
      throw e;
    }
  }

  /**
   * Appends one history entry; the handlers build the TimedRecord and choose its kind number.
   */
  private void addHistory(TimedRecord record) throws SurveyException {
    PanelistDao dao = new PanelistDao();
    try {
      dao.addHistoryEntry(record);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(232438));
      throw e;
    }
  }

  /**
   * Starts listening to events of a newly added signup survey.
   */
  private void registerSurveyListener(Event event) {
    // Adds the same survey-specific registration that registerSignupListeners makes at startup,
    // for a signup survey created later.
    NewSignupSurveyEvent event2 = (NewSignupSurveyEvent) event;
    long surveyId = event2.getSurveyId();
    EventBusManager.instance().addListener(this, 0,
        7, surveyId);
  }

  /**
   * Return true if the stored key for the requested e-mail matches the handle.
   * Return false if informed of unknown panelist, or mismatched code
   */
  private boolean isKeyMatch(long surveyId, String handle)
      throws SurveyException {
    // A null stored key means there is no request and gives false; otherwise both sides are
    // trimmed before comparison.
    PanelistDao dao = new PanelistDao();
    String requestedKey = null;
    try {
      requestedKey = dao.getRequestedEmailKey(surveyId);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(238195));
      throw e;
    }
    if (requestedKey == null) //--- Panelist not found
      return false;
    if (requestedKey.trim().equals(handle.trim())) //--- Match
      return true;
    else
      return false;
  }

  /**
   * Called before a signup survey is deleted.
   */
  private void onSurveyDeleted(Event event) {
    // Removes the survey-specific registration; any Throwable is logged as a warning and not
    // rethrown.
    try {
      long surveyId = ((PreDeleteSignupSurveyEvent) event).getSurveyId();
      EventBusManager.instance().removeListener(this, 0,
          7, surveyId);
    }
    catch (Throwable t) {
      logger.warn(StringTable.getString(238086) +
          Utilities.getStackTraceAsString(t));
    }
  }

  /**
   * Copies the answers of a completed signup interview back into the
   * panelist data.
   */
  private void onTransientComplete(Event event) {
    // The order of steps matters: markInviteeDone clears stored history and pages first, then each
    // question's answer is read from the respondent, written as attributes and put back into the
    // pages, and finally the panelist is saved with its session cleared. Any Throwable is logged
    // and not rethrown.
    TransientRespondentCompleteEvent transientCompleteEvent =
        (TransientRespondentCompleteEvent) event;
    long surveyId = transientCompleteEvent.getSurveyId();
    long respondentId = transientCompleteEvent.getRespondentId();
    try {
      //--- Prepare all required objects
      SurveyProxy application = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),
          surveyId);
      Respondent interview = RespondentManager.getCachedRespondent(respondentId);
      // getPanelistId holds the panelist key for signup interviews. Zero or negative means the
      // interview has no panelist, and the event is ignored.
      long elapsed = interview.getPanelistId();
      if (elapsed <= 0)
        return;
      if (logger.isDebugEnabled())
        logger.debug(StringTable.getString(237920) +
            elapsed);
      SurveyInfo panelist = loadSurvey(elapsed);
      Panel signupSurvey = SignupSurveyManager.getInstance().getSurvey(panelist.getOpenTime());
      markInviteeDone(panelist);
      //--- Begin copying values back
      ArrayList items = application.getQuestions();
      for (int i = 0; i < items.size(); i++) {
        Question question = (Question) items.get(i);
        int position = i + 1;
        int type = question.getQuestionType();
        // Question types without a case, such as 1, leave values null; recordAnswers then writes
        // nothing and no page is set.
        ValueList values = null;
        Choice attribute = null;
        Response source = null;
        source = interview.loadResponse(position, application);
        switch (type) {
          case 0:
            values = getSingleValue(question, source);
            break;
          case 2:
            values = getDropdownValue(question, source);
            break;
          case 3:
            values = getCheckedValues(question, source);
            break;
          case 4:
            values = getOptionValue(question, source);
            break;
          case 5:
            values = getListValues(question, source);
            break;
        }
        long questionCode = question.getQuestionId();
        attribute = signupSurvey.findAttribute(questionCode);
        recordAnswers(elapsed, attribute, values);
        if (values != null)
          panelist.putPage(questionCode, values);
      }
      panelist.setLastModified(SystemClock.getCurrentTime());
      panelist.setSessionId(0L); //--- Erase session
      saveSurvey(panelist);
      // saveSurvey recaches the panelist and this line then evicts it, so the next loadSurvey
      // reads from the store.
      CacheRegistry.removeAnswer(elapsed);
    }
    catch (Throwable e) {
      Utilities.logError(null, e, StringTable.getString(238018)
          + transientCompleteEvent.getSurveyId());
    }
  }


  /**
   * Records a saved response in the panelist history.
   */
  private void onSurveySaved(Event event) {
    // The save, complete and abandon handlers share one shape: load the respondent through its
    // survey, skip it without a panelist, then add a history entry of their own kind number.
    SurveySaveEvent surveySaveEvent = (SurveySaveEvent) event;
    try {
      long surveyId = surveySaveEvent.getSurveyId();
      SurveyProxy survey2 = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),
          surveyId);
      long respondentId = surveySaveEvent.getRespondentId();
      Respondent interview = RespondentManager.getRespondent(survey2, respondentId,
          false);
      long elapsed = interview.getPanelistId();
      if (elapsed <= 0)
        return;
      // LookupCache.lookup with the survey id supplies the value stored in the history entry's
      // email field.
      String email = LookupCache.lookup(3, surveyId);
      if (logger.isDebugEnabled())
        logger.debug(StringTable.getString(237742) + elapsed +
            StringTable.getString(85691) + email +
            StringTable.getString(213815) + surveyId + StringTable.getString(325));
      // Kind 4 marks a save. count holds the respondent id and parentId the invitee id, as in
      // onNewRespondent.
      TimedRecord record = new TimedRecord(surveyId, email,
          elapsed, 4);
      record.setCount(respondentId);
      record.setParentId(interview.getInviteeId());
      addHistory(record);
      // Evicting the cached panelist makes the next loadSurvey read fresh data from the store.
      CacheRegistry.removeAnswer(elapsed); //--- Flush
    }
    catch (Throwable e) {
      Utilities.logError(null, e, StringTable.getString(237869)
          + surveySaveEvent.getSurveyId());
    }
  }

  /**
   * Records a completed response in the panelist history.
   */
  private void onRespondentComplete(Event event) {
    RespondentCompleteEvent respondentCompleteEvent =
        (RespondentCompleteEvent) event;
    try {
      long surveyId = respondentCompleteEvent.getSurveyId();
      SurveyProxy survey2 = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),
          surveyId);
      long respondentId = respondentCompleteEvent.getRespondentId();
      Respondent interview = RespondentManager.getRespondent(survey2, respondentId,
          false);
      long elapsed = interview.getPanelistId();
      if (elapsed <= 0)
        return;
      String email = LookupCache.lookup(3, surveyId);
      if (logger.isDebugEnabled())
        logger.debug(StringTable.getString(237551) + elapsed +
            StringTable.getString(85691) + email +
            StringTable.getString(213815) + surveyId + StringTable.getString(325));
      // Kind 3 is written for a completed response; count and parent id are filled as in the save
      // handler.
      TimedRecord record = new TimedRecord(surveyId, email,
          elapsed, 3);
      record.setCount(respondentId);
      record.setParentId(interview.getInviteeId());
      addHistory(record);
      CacheRegistry.removeAnswer(elapsed); //--- Flush
    }
    catch (Throwable e) {
      Utilities.logError(null, e, StringTable.getString(237683)
          + respondentCompleteEvent.getSurveyId());
    }
  }

  /**
   * Same steps as onRespondentComplete with kind 5, except the cached panelist is not evicted.
   */
  private void onAbandoned(Event event) {
    AbandonedSurveyEvent abandonedSurveyEvent =
        (AbandonedSurveyEvent) event;
    try {
      long surveyId = abandonedSurveyEvent.getSurveyId();
      SurveyProxy survey2 = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),
          surveyId);
      long respondentId = abandonedSurveyEvent.getRespondentId();
      Respondent interview = RespondentManager.getRespondent(survey2, respondentId,
          false);
      long elapsed = interview.getPanelistId();
      if (elapsed <= 0)
        return;
      String email = LookupCache.lookup(3, surveyId);
      if (logger.isDebugEnabled())
        logger.debug(StringTable.getString(237339) + elapsed +
            StringTable.getString(85691) + email +
            StringTable.getString(213815) + surveyId + StringTable.getString(325));
      TimedRecord record = new TimedRecord(surveyId, email,
          elapsed, 5);
      record.setCount(respondentId);
      record.setParentId(interview.getInviteeId());
      addHistory(record);
    }
    catch (Throwable e) {
      Utilities.logError(null, e, StringTable.getString(237495)
          + abandonedSurveyEvent.getSurveyId());
    }
  }

  /**
   * Records a started response in the panelist history.
   */
  private void onNewRespondent(Event event) {
    NewRespondentEvent newRespondentEvent = (NewRespondentEvent) event;
    try {
      long surveyId = newRespondentEvent.getSurveyId();
      long respondentId = newRespondentEvent.getRespondentId();
      // The respondent is taken from the respondent cache rather than loaded through its survey,
      // unlike the save, complete and abandon handlers.
      Respondent interview = RespondentManager.getCachedRespondent(respondentId);
      long elapsed = interview.getPanelistId();
      if (elapsed <= 0)
        return;
      String email = LookupCache.lookup(3, surveyId);
      if (logger.isDebugEnabled())
        logger.debug(StringTable.getString(232699) + elapsed +
            StringTable.getString(85691) + email +
            StringTable.getString(213815) + surveyId + StringTable.getString(325));
      //--- Record the invitation unless it is already recorded
      if (!recordEvent(surveyId, interview.getInviteeId(), elapsed,
          0))
        notifyPanelist(surveyId, interview.getInviteeId(),
            elapsed, email);
      // A kind 2 entry is added for every new respondent with a panelist, after the kind 0 entry
      // when one was missing.
      TimedRecord record = new TimedRecord(surveyId, email,
          elapsed, 2);
      record.setCount(respondentId);
      record.setParentId(interview.getInviteeId());
      addHistory(record);
    }
    catch (Throwable e) {
      Utilities.logError(null, e, StringTable.getString(232858)
          + newRespondentEvent.getSurveyId());
    }
  }

  private void onPanelistInvited(Event event) {
    PanelistInvitedEvent panelistInvitedEvent =
        (PanelistInvitedEvent) event;
    long surveyId = panelistInvitedEvent.getSurveyId();
    long inviteeId = panelistInvitedEvent.getInviteeId();
    long panelistId = panelistInvitedEvent.getPanelistId();
    // Any negative id ends handling silently, while zero passes. Unlike onNewRespondent, no check
    // for an existing kind 0 entry is made, so each event adds one.
    if (panelistId < 0 || inviteeId < 0 || surveyId < 0)
      return;
    String email = null;
    try {
      email = LookupCache.lookup(3, surveyId);
      if (logger.isDebugEnabled())
        logger.debug(StringTable.getString(232472) + panelistId +
            StringTable.getString(85691) + email +
            StringTable.getString(213815) + surveyId + StringTable.getString(325));
      notifyPanelist(surveyId, inviteeId, panelistId, email);
    }
    catch (Throwable e) {
      Utilities.logError(null, e, StringTable.getString(232619) + panelistId +
          StringTable.getString(232675) +
          inviteeId + StringTable.getString(232688) + surveyId);
    }
  }

  /**
   * Records an invitation in the panelist history.
   */
  private void notifyPanelist(long surveyId, long inviteeId, long panelistId,
      String email) throws SurveyException {
    // Kind 0 entries carry the invitee id as parent id and leave count unset.
    TimedRecord record = new TimedRecord(surveyId, email,
        panelistId, 0);
    record.setParentId(inviteeId);
    addHistory(record);
  }

  /**
   * True when a history entry of the given kind already exists for this survey, invitee and
   * panelist; onNewRespondent uses it to avoid a duplicate kind 0 entry.
   */
  private boolean recordEvent(long surveyId, long inviteeId, long panelistId,
      int event) throws SurveyException {
    PanelistDao dao = new PanelistDao();
    try {
      return dao.hasHistoryEntry(surveyId, inviteeId, panelistId, event);
    }
    catch (SurveyException e) {
      e.appendDetail(StringTable.getString(232438));
      throw e;
    }
  }
}
