package com.bridalix.survey.business;

import DataAccess.LookupRecord;

import app.survey.store.BranchDao;
import app.survey.store.QuestionDeleter;
import app.survey.store.QuestionStore;
import app.survey.store.QuotaDao;
import app.survey.store.SurveyPageDao;

import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewQuestionEvent;
import com.bridalix.survey.event.events.QuestionDeletedEvent;
import com.bridalix.survey.event.events.QuestionMovedEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Represents a survey with its questions, pages, branches and quotas.
 */
public class Survey2 {

  private HashMap keySet = new HashMap<>();
  private String remove;
  private PipingString send;
  private String setNewQuestionNo;
  private int setOldQuestionNo;
  private long setQuestionMatrixGroupId;
  private boolean setQuestionNo;
  private String setSurveyId;
  private int setUserId;
  private ArrayList size;
  private long inheritedSize;
  private int questionCount;
  private String description;
  private int levelNo;
  private boolean active;
  private int questionCount2;
  private PipingString header;
  private String defaultText;
  private String groupLabel;
  private String footnote;
  private int order;
  private PipingString footer;
  private BitSet bitSet;
  private boolean loaded;
  private ArrayList questions;
  private PipingString introPiping;
  private int kind;
  private long lastId;
  private long endTime;
  private long groupId2;
  private long surveyId;
  private long startTime;
  private ArrayList cells;
  private String codeText;
  private int displayType;
  private HashMap childSurveys;
  private SurveyState state = null;
  private boolean modified;
  protected ArrayList branches;
  private BitSet flagBits;
  private QuotaList quotaList;
  private boolean deleted;

  protected static Logger log = Logger.getLogger(Localizer.MessageCatalog.get(92732));
  public static final int clear = 0;
  public static final int getQuestionMatrixGroupId = 2;
  public static final int getQuestionNumber = 3;
  public static final int getStarty = 0;
  public static final int getStartx = 2;
  public static final int compile = 3;
  
  public static final int instance = 0;
  public static final int inverse = 1;
  
  /**
   * These three are the command codes that compile switches on. Callers pass instance, concat and
   * createPipingString, which hold the same values 0, 1 and 2, so changing any of these six values
   * changes how variable references are rewritten.
   */
  public static final int getGroupType = 0;
  public static final int concat = 1;
  public static final int createPipingString = 2;
  public static final int debug = 0;
  
  public static final int equals = 0;
  public static final int get = 3;
  public static final int compareAndKeepText = 1;
  public static final int getMessage = 1;
  public static final int fatal = 2;
  
  public static final int add = 2;
  public static final int indexOf = 1;
  
  public static final int getLogger = 0;
  public static final int getStackTraceAsString = 1;
  public static final int getQuotaAncestorId = 4;
  public static final int getQuotaId = 1;
  public static final int getTagId = 1;
  public static final int getQuotaIndex = 2;
  
  public static final int hasMoreTokens = 2;

  /**
   * Removes a condition from a branch.
   *
   * @param targetUserId the current user id
   * @param branchId the id of the branch from which the condition is removed
   * @param conditionId the id of the condition
   * @param conditionType the type of the condition
   * @throws DataAccess.StorageException if an error occurs during DB access
   */
  public void removeFromBranch(long targetUserId, long branchId, long conditionId, int conditionType) throws DataAccess.StorageException {
    Branch branch = findBranch(branchId);
    BranchCondition branchCondition = branch.findCondition(conditionId, conditionType);
    BranchDao branchDao = new BranchDao();
    try {
      // A condition of none of these types deletes no stored rows, yet it is still removed from
      // the branch below.
      if (branchCondition instanceof BranchRating) {
        branchDao.deleteRatingsForBranch(conditionId, null);
      }
      else if (branchCondition instanceof BranchMultiple) {
        branchDao.deleteMultiples(conditionId, null);
      }
      else if (branchCondition instanceof NumericRange) {
        branchDao.deleteNumerics(conditionId, null);
      }
      else if (branchCondition instanceof BranchDropdown) {
        branchDao.deleteDropdowns(conditionId, null);
      }
      else if (branchCondition instanceof BranchMatrix) {
        branchDao.deleteMatrices(conditionId, null);
      }
    } catch (DataAccess.StorageException storageException) {
      compareAndKeepText();
      storageException.appendMessage(Localizer.MessageCatalog.get(305307));
      throw storageException;
    }
    branch.removeCondition(conditionId, conditionType);
    if (SystemGlobals.isReportingEnabled()) {
      ReportRepository.refresh(this.surveyId);
    }
    
    if (isSyncEnabled()) {
      fatal();
    }
  }

  /**
   * Removes an issue from the list of survey issues.
   *
   * @param entry the survey issue
   */
  public void removeEntry(SurveyIssue entry) {
    // Only the first issue equal to entry is removed.
    size.remove(entry);
  }
  

  /**
   * Removes a question from the survey without renumbering the remaining questions.
   *
   * @param userId the user id
   * @param position the current question number
   * @throws IllegalArgumentException if an unexpected error occurs
   * @throws DataAccess.StorageException if an error occurs while removing the question from the DB
   */
  public void removeQuestionSilently(long userId, int position) throws DataAccess.StorageException, IllegalArgumentException {
    try {

      int pageIndex = indexOfPage(position);
      ValidatorConfig page = getPageAt(pageIndex);
      int positionIndex = page.indexOfPosition(position);

      // The page is located by position while the question is still in the list.
      page.removeAndJoin(positionIndex);

      Question q = (Question) questions.get(position - 1);
      QuestionDeleter questionStore = new QuestionDeleter();
      // The last question is deleted outright. Any other one goes to the store's moveQuestion with
      // its position.
      if (position == countQuestions()) {
        questionStore.deleteQuestion(q.getQuestionId());
      }
      else {
        questionStore.moveQuestion(q, position, this.surveyId);
      }
      // Positions are 1-based, so position 3 removes list index 2.
      questions.remove(position - 1);

      if (questions.size() == 0) { // get rid of pages if no questions present
        clearQuestions();
      }
      else {
        getGroupType(position);
        validateLayout();
      }

      getLogger(userId, position);
      getQuestionNumber(position);

      for (int i = 0; i < size.size(); i++) {
        SurveyIssue surveyIssue = (SurveyIssue) size.get(i);

        // The reference is compared as the decimal text of the position, so position 7 matches
        // "7". Only issues of type 1 are removed.
        boolean eq = ("" + position).equals(surveyIssue.getReference());
        if (surveyIssue.getType() == 1 && eq) {
          removeEntry(surveyIssue);
          // removeEntry shifts the later issues left by one, so the index steps back to check the
          // issue that moved into this slot.
          i--;
        }
      }

      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          // The loop runs over a copy of the keys, so addChild changing childSurveys cannot
          // disturb the iteration.
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            // Each child runs the full deleteQuestion, not the silent variant.
            survey.deleteQuestion(userId, position);
            addChild(siteId, survey);
          }
        }
      }
      
      if (isSyncEnabled()) {
        fatal();
      }
      
      if (SystemGlobals.isReportingEnabled()) {
        ReportRepository.refresh(this.surveyId);
      }
    }
    catch (DataAccess.StorageException ds) {
      throw ds;
    }
    catch (Exception e) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.get(305274) + Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Deletes a question and renumbers the questions after it.
   *
   * @param userId the current user id
   * @param position the question number (1-based)
   */
  public void deleteQuestion(long userId, int position) throws DataAccess.StorageException, SurveyException {
    try {
      inverse(null, 0, 0, 0, 0, position, 0);      
      int pageIndex = indexOfPage(position);
      ValidatorConfig page = getPageAt(pageIndex);
      int positionIndex = page.indexOfPosition(position);

      page.removeAndJoin(positionIndex);
      // After a removal the index steps back so the branch now in this slot is also checked. The
      // loop only ends if removeBranch drops the branch from this.branches.
      for (int row = 0; row < this.branches.size(); row++) {
        Branch branch = (Branch) this.branches.get(row);
        if (branch.hasConditionOfSize(position)) {
          removeBranch(userId, branch.getBranchId());
          row--;
        }
      }
      Question question = (Question) questions.get(position - 1);
      LookupRecord questionDao = new QuestionStore();
      
      if (position == countQuestions()) {
        questionDao.deleteQuestion(question);
      }
      else {
        questionDao.removeQuestion(question, position, this.surveyId);
      }
      questions.remove(position - 1);

      // Numbers are reassigned from the deleted position on. For example, deleting 3 of 5 gives
      // the old questions 4 and 5 the numbers 3 and 4.
      for (int k = position; k <= lastQuestionNo(); k++) {
        Question question2 = getQuestion(k);
        question2.setQuestionNumber(k);
      }

      // Command 2 marks a deletion for the variable references.
      this.compile(Survey2.createPipingString, position, position, questionDao);

      if (isSyncEnabled()) {
        fatal();
      }
      
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            survey.deleteQuestion(userId, position);
            addChild(siteId, survey);
          }
        }

        // Here these two calls run only when sync is enabled, while removeQuestionSilently always
        // makes them.
        getLogger(userId, position);
        getQuestionNumber(position);
      }
      
      getGroupType(position);
      
      // Flag bit 1 is recomputed from the store after every deletion, so it follows whether
      // comments remain.
      if (questionDao.hasComments(this.surveyId)) {
        setFlag(true, 1);
      }
      else {
        setFlag(false, 1);
      }
      

      if (SystemGlobals.isReportingEnabled()) {
        ReportRepository.refresh(this.surveyId);
      }
      // No event is sent while groupId2 is -3 or -5.
      if (this.groupId2 != -3 && this.groupId2 != -5) {
        QuestionDeletedEvent questionDeleteEvent = new QuestionDeletedEvent(null);
        questionDeleteEvent.setUserId(userId);
        questionDeleteEvent.setSurveyId(this.surveyId);
        questionDeleteEvent.setQuestionNo(position);
        EventBusManager.instance().send(questionDeleteEvent, 4, 12, this.surveyId);
      }
    }
    catch (DataAccess.StorageException storageException) {
      compareAndKeepText();
      storageException.appendMessage(Localizer.MessageCatalog.get(305233) + position);
      throw storageException;
    }

  }
  
  
  /**
   * Merges the questions of this page with the previous page. Questions from this page 
   * will be added after existing questions of the previous page.  This page will be deleted.
   *
   * @param page the page number
   * @throws SurveyException if an error occurs
   */
  public void mergePage(int page) throws SurveyException, IllegalArgumentException, DataAccess.StorageException {
    log.debug(Localizer.MessageCatalog.get(304952) + page + Localizer.MessageCatalog.get(305014) + this.cells.size());

    // Page numbers are 1-based. Page 1 and numbers past the last page are refused, so page 2 is
    // the first that can merge, into page 1.
    int pageInd = page - 1;
    if ((pageInd == 0) || (pageInd >= this.cells.size())) { // not allowed to merge intro to other pages
      throw new IllegalArgumentException(Localizer.MessageCatalog.get(305030));
    }
    ValidatorConfig pageToDelete = (ValidatorConfig) cells.get(pageInd);
    ValidatorConfig page2 = (ValidatorConfig) cells.get(pageInd - 1);

    PageItemList pageItemList2 = page2.getItems();
    PageItemList pageItemList = pageToDelete.getItems();

    // This is computed while both pages still hold all their items, before the leading items of
    // pageToDelete are removed.
    final String pageBreakDescription = getQuotaIndex(pageToDelete, page2);
    
    // Up to two leading items are removed. Each removal is guarded, so a page with zero or one
    // items does not fail.
    if (pageToDelete.getItemCount() > 0) {
      pageToDelete.removeItem(0);
    }
    if (pageToDelete.getItemCount() > 0) {
      pageToDelete.removeItem(0);
    }

    log.debug(Localizer.MessageCatalog.get(305048) + page2.isIntroPage());
    // On an ordinary page, its last item is replaced by the description, or by null when there is
    // none. On the intro page, slot 1 is set, and only when a description exists.
    if (!page2.isIntroPage()) {
      int pageItemCount2 = pageItemList2.size();
      if (pageItemCount2 > 0) {
        if (pageBreakDescription != null) {
          pageItemList2.set(pageItemCount2 - 1, PipingString.createPipingString(pageBreakDescription));
        }
        else {
          pageItemList2.set(pageItemCount2 - 1, null);
        }
      }
    }
    else {
      if (pageBreakDescription != null) {
        pageItemList2.set(1, PipingString.createPipingString(pageBreakDescription));
      }
    }

    pageItemList2.addAll(pageItemList);
    page2.setItems(pageItemList2);

    int startQuestion = pageToDelete.getStartQuestion();
    int endQuestion = pageToDelete.getEndQuestion();

    int questionNo = indexOfPage(startQuestion) - 1;

    SurveyPageDao surveyDao = new SurveyPageDao();
    try {
      // When startQuestion is below 1, or is 1 without an intro page before it, nothing is stored
      // and the page is kept. Sync and reporting still run.
      if (startQuestion > 1) {
        page2.setEndQuestion(endQuestion);
        surveyDao.savePage(page2, questionNo - 1, this.surveyId);
        surveyDao.deletePage(pageToDelete.getPageId());
        // The page leaves cells only after the store deleted it, so a failed delete keeps the
        // in-memory pages intact.
        this.cells.remove(pageToDelete);
        log.debug(Localizer.MessageCatalog.get(305115) + page + Localizer.MessageCatalog.get(305161) + this.cells.size());
        surveyDao.decrementQuestionNos(questionNo, this.surveyId);
      }
      else if ((startQuestion == 1) && page2.isIntroPage()) {
        page2.setStartQuestion(1);
        page2.setEndQuestion(endQuestion);
        surveyDao.savePage(page2, 0, this.surveyId);
        surveyDao.deletePage(pageToDelete.getPageId());
        this.cells.remove(pageToDelete);
        log.debug(Localizer.MessageCatalog.get(305115) + page + Localizer.MessageCatalog.get(305161) + this.cells.size());
        surveyDao.decrementQuestionNos(questionNo, this.surveyId);
      }
    } catch (DataAccess.StorageException storageException) {
      compareAndKeepText();
      storageException.appendMessage(Localizer.MessageCatalog.get(305202));
      throw storageException;
    }

    if (isSyncEnabled()) {
      fatal();
    }

    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          survey.mergePage(page);
          addChild(siteId, survey);
        }
      }
    }
    
    if (SystemGlobals.isReportingEnabled()) {
      ReportRepository.refresh(this.surveyId);
    }
  }
  
  /**
   * Removes all pages.
   */
  public void clearQuestions() throws DataAccess.StorageException {
    try {
      SurveyPageDao surveyPageDao = new SurveyPageDao();
      // The store is cleared first, so a storage failure leaves cells unchanged.
      surveyPageDao.deletePagesOfSurvey(this.surveyId);

      this.cells.clear();
      
      if (isSyncEnabled()) {
        fatal();
      }
      
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            survey.clearQuestions();
            addChild(siteId, survey);
          }
        }
      }
      
      if (SystemGlobals.isReportingEnabled()) {
        ReportRepository.refresh(this.surveyId);
      }
    } catch (DataAccess.StorageException storageException) {
      compareAndKeepText();
      storageException.appendMessage(Localizer.MessageCatalog.get(304922));
      throw storageException;
    }
  }

  /**
   * Removes a matrix row from a question.
   *
   * @param question the matrix question
   * @param row the row number (1-based)
   * @throws IllegalArgumentException if the row is bad
   * @throws DataAccess.StorageException if an error occurs
   */
  public void removeMatrixRow(QuestionMatrix question, int row) throws IllegalArgumentException, DataAccess.StorageException {
    log.debug(Localizer.MessageCatalog.get(304875) + surveyId + Localizer.MessageCatalog.get(304491) + row);

    inverse(question, row, 0, -1, 0, 0, 0);
    question.deleteRow(row);

    if (isSyncEnabled()) {
      fatal();
    }
    // remove the row on the other sites of synchronized surveys
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        // The child's question is found by this survey's number for the logical id. The children
        // must therefore keep the same question order.
        int qno = indexOfQuestion(question.getLogicalId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix matrix = (QuestionMatrix) survey.getQuestion(qno);
          survey.removeMatrixRow(matrix, row);
        }
      }
    }
  }

  /**
   * Removes a matrix column from a question.
   *
   * @param question the matrix question
   * @param column the column number (1-based)
   * @throws IllegalArgumentException if the column is bad
   * @throws DataAccess.StorageException if an error occurs during DB access
   */
  public void removeMatrixColumn(QuestionMatrix question, int column) throws IllegalArgumentException, DataAccess.StorageException {
    log.debug(Localizer.MessageCatalog.get(304831) + surveyId + Localizer.MessageCatalog.get(304491) + column);
    inverse(question, 0, column, 0, -1, 0, 0);
    question.deleteColumn(column);

    if (isSyncEnabled()) {
      fatal();
    }
    // remove the column on the other sites of synchronized surveys
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        int qno = indexOfQuestion(question.getLogicalId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix matrix = (QuestionMatrix) survey.getQuestion(qno);
          survey.removeMatrixColumn(matrix, column);
        }
      }
    }
  }

  /**
   * Removes a matrix group from a question.
   *
   * @param question the matrix question
   * @param id the group id
   * @throws IllegalArgumentException if the group id is bad
   * @throws DataAccess.StorageException if an error occurs during DB access
   */
  public void removeMatrixGroup(QuestionMatrix question, long id) throws IllegalArgumentException, DataAccess.StorageException {
    log.debug(Localizer.MessageCatalog.get(304774) + this.surveyId + Localizer.MessageCatalog.get(304820) + id);
    QuestionMatrixGroup group = question.getGroup(id);
    int startx = group.getStartx();
    int starty = group.getStarty();
    question.removeGroup(id);

    if (isSyncEnabled()) {
      fatal();
    }
    // remove the group on the other sites of synchronized surveys
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        int qno = indexOfQuestion(question.getLogicalId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix matrix = (QuestionMatrix) survey.getQuestion(qno);
          // Each child finds its own group by the start cell and passes that group's id on, rather
          // than reusing this survey's id. The start cell is read before removeGroup.
          group = matrix.findGroupAt(startx, starty);
          id = group.getQuestionMatrixGroupId();
          survey.removeMatrixGroup(matrix, id);
        }
      }
    }
  }

  /**
   * Removes all quotas of the survey.
   */
  public void clearQuotas() throws DataAccess.StorageException {
    log.debug(Localizer.MessageCatalog.get(304712) + surveyId);

    QuotaDao quotaDao = new QuotaDao();
    try {
      // Quotas are removed from the store before the in-memory list is cleared.
      quotaDao.deleteBySurvey(surveyId, null);
      quotaList.clear();
      if (isSyncEnabled()) {
        fatal();
      }
      
      if (SystemGlobals.isReportingEnabled()) {
        ReportRepository.refresh(this.surveyId);
      }
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            survey.clearQuotas();
          }
        }
      }
      // The flag is reset only when every step above succeeded.
      deleted = false;
    }
    catch (DataAccess.StorageException storageException) {
      compareAndKeepText();
      storageException.appendMessage(Localizer.MessageCatalog.get(304749));
      throw storageException;
    }
  }

  /**
   * Removes a quota.
   *
   * @param quotaId the id of the quota
   * @throws DataAccess.StorageException if an error occurs during DB access
   */
  public void removeQuota(long quotaId) throws DataAccess.StorageException {
    log.debug(Localizer.MessageCatalog.get(304658) + this.surveyId);

    QuotaDao quotaDao = new QuotaDao();
    try {
      // Children drop their matching quota before this survey looks up and deletes its own.
      if (isSyncEnabled()) {
        fatal();
      }
  
      
      if (SystemGlobals.isReportingEnabled()) {
        ReportRepository.refresh(this.surveyId);
      }
      
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            Quota quota = survey.indexOf(hasMoreTokens(quotaId));
            long quotaId2 = quota.getQuotaId();
            survey.removeQuota(quotaId2);
          }
        }
      }
      
      Quota quota = findQuota(quotaId);
      quotaDao.deleteSubQuotas(quotaId, null);
      getTagId(quota);
      updateQuotaFull();
    }
    catch (DataAccess.StorageException storageException) {
      compareAndKeepText();
      storageException.appendMessage(Localizer.MessageCatalog.get(304691));
      throw storageException;
    }
  }

  /**
   * Indicates whether there are survey issues.
   *
   * @return true if the list of survey issues is not empty
   */
  public boolean hasEntries() {
    return size.size() > 0;
  }
  
  /**
   * Synchronized, so concurrent bumps on the same survey do not lose an increment.
   */
  public synchronized void bumpMatrixGroupVersion() {
    setQuestionMatrixGroupId++;
  }

  public synchronized void bumpVersion() {
    inheritedSize++;
  }

  public synchronized void bumpEditVersion() {
    endTime++;
  }

  /**
   * Inserts a question.
   *
   * @param userId the current user id
   * @param position the number of the inserted question (1-based)
   * @return the inserted question
   * @throws DataAccess.StorageException if the question cannot be stored in the DB
   * @throws IllegalArgumentException if the position argument is bad
   */
  public Question insertQuestion(long userId, int position) throws DataAccess.StorageException, SurveyException {
    // Accepts 1 to size + 1. With 4 questions, positions 1 to 5 are valid, and 5 appends.
    if ((position - questions.size() <= 1) && (position >= 1)) {
      log.debug(Localizer.MessageCatalog.get(304588) + this.surveyId + Localizer.MessageCatalog.get(259421) + position);

      try {
        inverse(null, 0, 0, 0, 0, 0, position);
        LookupRecord questionStore = new QuestionStore();
        Question question = new Question();
        question.setText("");
        question.setTypeName(Localizer.MessageCatalog.get(304625));

        // Positions past the current count append. Any other position inserts and shifts the later
        // questions down.
        if (position > countQuestions()) { // append to end only
          questionStore.insertQuestion(question, questions.size() + 1, this.surveyId);
          questions.add(question);
        }
        else {
          questionStore.replaceQuestion(question, position, this.surveyId);
          questions.add(position - 1, question);
        }

        // Inserting at 2 among 4 questions renumbers the old 2, 3 and 4 to 3, 4 and 5.
        for (int k = position; k <= lastQuestionNo(); k++) {
          Question question2 = getQuestion(k);
          question2.setQuestionNumber(k);
        }

        clear(position);

        int pageIndex = indexOfPage(position);

        // an empty first page gets two empty items
        if (pageIndex != -1) {
          ValidatorConfig page = getPageAt(pageIndex);
          if (pageIndex == 1 && page.getItemCount() == 0) {
            page.insertItem(0, null);
            page.insertItem(0, null);
          }
        }

        // Command 1 marks an insertion for the variable references.
        this.compile(Survey2.concat, position, position, questionStore);

        if (isSyncEnabled()) {
          if (childSurveys.size() > 0) {
            ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
            for (String siteId : keys) {
              Survey2 survey = (Survey2) childSurveys.get(siteId);
              // The child question takes this question's logical id, so later lookups by logical
              // id resolve to the same question on every site.
              Question q2 = survey.insertQuestion(userId, position);
              q2.setLogicalId(question.getLogicalId());
              survey.saveQuestion(userId, q2, position, true);
              addChild(siteId, survey);
            }
          }

          getMessage(userId, position);
          getQuotaAncestorId(position);
        }

        if (isSyncEnabled()) {
          fatal();
        }
        
        if (SystemGlobals.isReportingEnabled()) {
          ReportRepository.refresh(this.surveyId);
        }

        if (this.groupId2 != -3 && this.groupId2 != -5) {
          NewQuestionEvent newQuestionEvent = new NewQuestionEvent(null);
          newQuestionEvent.setUserId(userId);
          newQuestionEvent.setSurveyId(this.surveyId);
          newQuestionEvent.setQuestionNo(position);
          EventBusManager.instance().send(newQuestionEvent, 4, 11, this.surveyId);
        }

        return question;
      }
      catch (DataAccess.StorageException storageException) {
        storageException.appendMessage(Localizer.MessageCatalog.get(304634));
        throw storageException;
      }
      catch (SurveyException surveyException) {
        surveyException.appendMessage(Localizer.MessageCatalog.get(304634));
        throw surveyException;
      }
    }
    else {
      throw new IllegalArgumentException(Localizer.MessageCatalog.get(304542) + position);
    }
  }
  
  /**
   * Hands the current id to the report repository after a failed storage operation.
   */
  private void compareAndKeepText() {
    // With sync enabled the current id is reported; otherwise the next id is reported.
    long versionId = 0L;
    if (isSyncEnabled()) {
      versionId = getId();
    }
    else {
      versionId = getNextId();
    }
    ReportRepository.reset(versionId);
  }

  /**
   * Inserts a column into a matrix question.
   *
   * @param question the matrix question
   * @param column the column position (1-based)
   * @throws IllegalArgumentException if the column is bad
   */
  public void setMatrixOption(QuestionMatrix question, int column) throws IllegalArgumentException, DataAccess.StorageException {
    log.debug(Localizer.MessageCatalog.get(304498) + surveyId + Localizer.MessageCatalog.get(304491) + column);

    inverse(question, 0, column, 0, 1, 0, 0);
    question.insertColumn(column);

    if (isSyncEnabled()) {
      fatal();
    }
    
    // push update to other sites
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        int qno = indexOfQuestion(question.getLogicalId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix q = (QuestionMatrix) survey.getQuestion(qno);
          survey.setMatrixOption(q, column);
        }
      }
    }
  }

  /**
   * Inserts a row into a matrix question.
   *
   * @param question the matrix question
   * @param row the row position (1-based)
   * @throws IllegalArgumentException if the row is bad
   */
  public void setMatrixCell(QuestionMatrix question, int row) throws IllegalArgumentException, DataAccess.StorageException {
    log.debug(Localizer.MessageCatalog.get(304444) + surveyId + Localizer.MessageCatalog.get(304491) + row);

    inverse(question, row, 0, 1, 0, 0, 0);
    question.insertRow(row);

    if (isSyncEnabled()) {
      fatal();
    }
    
    // push update to other sites
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        int qno = indexOfQuestion(question.getLogicalId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix q = (QuestionMatrix) survey.getQuestion(qno);
          survey.setMatrixCell(q, row);
        }
      }
    }
  }

  /**
   * Indicates whether the survey has a quota configured and whether that quota
   * is full.
   *
   * @return true if the survey has a quota, and the quota is full
   */
  public boolean isQuotaFull() {
    // A levelNo of 0 means no limit, so the quota is never full. With levelNo 100, a total size of
    // 100 or more counts as full.
    if (this.levelNo == 0) {
	    return false;
	  }
    if (getTotalSize() >= levelNo) {
	    return true;
    }
	  return false;
  }

  /**
   * Moves a question to a new position.
   *
   * @param userId the current user id
   * @param fromPosition the current number (1-based)
   * @param toPosition the new number (1-based)
   * @throws DataAccess.StorageException if an error occurs during DB access
   */
  public void moveQuestion(long userId, int fromPosition, int toPosition) throws DataAccess.StorageException, SurveyException {
    // Both positions must lie in 1 to size + 1.
    if ((fromPosition < 1) || (toPosition < 1) || ((fromPosition - questions.size()) > 1) || ((toPosition - questions.size()) > 1)) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.get(304256) + fromPosition + Localizer.MessageCatalog.get(304310) + toPosition);
    }
    log.debug(Localizer.MessageCatalog.get(304318) + toPosition + Localizer.MessageCatalog.get(304353) + fromPosition);
    // Equal positions return before any store, child or event work.
    if (fromPosition == toPosition) {
      return;
    }
    try {
      inverse(null, 0, 0, 0, 0, fromPosition, toPosition);
      int oldPageInd = indexOfPage(fromPosition);
      int newPageInd = indexOfPage(toPosition);

      if (oldPageInd != newPageInd) {
        ValidatorConfig newPage = getPageAt(newPageInd);
        ValidatorConfig oldPage = getPageAt(oldPageInd);
        int positionIndex = oldPage.indexOfPosition(fromPosition);
        oldPage.removeAndJoin(positionIndex);

        positionIndex = newPage.indexOfPosition(toPosition);
        // A result of -1 means the target position was not found, so no item is inserted.
        // Otherwise the empty item goes right after the found one.
        if (-1 < positionIndex) {
          newPage.insertItem(positionIndex + 1, null);
        }
      }

      LookupRecord questionDao = new QuestionStore();
      questionDao.moveQuestion(fromPosition, toPosition, this.surveyId);
      Question question = (Question) questions.get(fromPosition - 1);
      questions.remove(fromPosition - 1);
      // Moving 2 to 5 removes index 1 and inserts at index 4, so the old questions 3, 4 and 5 move
      // up by one.
      questions.add(toPosition - 1, question);

      // Only the numbers between the two positions change. For example, moving 2 to 5 renumbers 2
      // to 5 and leaves the rest as they are.
      int pos1 = Math.min(fromPosition, toPosition);
      int pos2 = Math.max(fromPosition, toPosition);

      for (int k = pos1; k <= pos2; k++) {
        Question question2 = getQuestion(k);
        question2.setQuestionNumber(k);
      }

      if (oldPageInd != newPageInd) {
        getGroupType(fromPosition);
        clear(toPosition);
      }

      // Command 0 marks a move, and both the old and new positions are passed.
      this.compile(Survey2.instance, fromPosition, toPosition, questionDao);

      if (isSyncEnabled()) {
        fatal();
      }
      
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            log.debug(Localizer.MessageCatalog.get(304369));
            survey.moveQuestion(userId, fromPosition, toPosition);
            addChild(siteId, survey);
          }
        }
        getQuestionMatrixGroupId(userId, fromPosition, toPosition);
        getQuotaId(fromPosition, toPosition);
      }
      
      if (SystemGlobals.isReportingEnabled()) {
        ReportRepository.refresh(this.surveyId);
      }
      
      if (this.groupId2 != -3 && this.groupId2 != -5) {
        QuestionMovedEvent questionMovedEvent = new QuestionMovedEvent(null);
        questionMovedEvent.setUserId(userId);
        questionMovedEvent.setSurveyId(surveyId);
        questionMovedEvent.setOldQuestionNo(fromPosition);
        questionMovedEvent.setNewQuestionNo(toPosition);
        EventBusManager.instance().send(questionMovedEvent, 4, 24, this.surveyId);
      }
    }
    catch (DataAccess.StorageException storageException) {
      compareAndKeepText();
      storageException.appendMessage(Localizer.MessageCatalog.get(304422));
      throw storageException;
    }
    catch (SurveyException surveyException) {
      surveyException.appendMessage(Localizer.MessageCatalog.get(304422));
      throw surveyException;
    }
  }

  /**
   * Updates the variable references stored in the questions after a question
   * was moved, inserted or deleted.
   *
   * @param command 0 if a question was moved, 1 if inserted, 2 if deleted
   * @param oldNo the question number before the change
   * @param newNo the question number after the change
   * @param questionDao the question store
   * @throws DataAccess.StorageException if database access fails
   */
  private void compile(int command, int oldNo, int newNo, LookupRecord questionDao) throws DataAccess.StorageException {
    JSONParser parser = new JSONParser();
    JSONObject complexObject = null;
    // j is the 1-based question number, matching the numbers passed as oldNo and newNo.
    for (int j = 1; j <= this.questions.size(); j++) {
      Question question = (Question) this.questions.get(j - 1);
      String pipingStringValue = question.getProperty(Localizer.MessageCatalog.get(296253));
      String pipingString = null;
      if (!Utilities.isNullOrEmpty(pipingStringValue)) {
        try {
          // A value that cannot be parsed is skipped and keeps its stored text.
          complexObject = (JSONObject) parser.parse(pipingStringValue);
        } catch (ParseException pe) {
          // values that cannot be parsed are left unchanged
          continue;
        }
        if (complexObject != null) {
          JSONArray variables = (JSONArray) complexObject.get(Localizer.MessageCatalog.get(304251));
          JSONArray newArray = new JSONArray();
          String pipingStringVariableName = null;

          // Command 0 rewrites with the old number, the new number and this question's number.
          // Command 1 uses only the new number, and so does command 2. Any other command leaves
          // newArray empty, so the property is removed below.
          switch (command) {
            case Survey2.getGroupType:
              newArray = concat(oldNo, newNo, j, variables);
              break;
            case Survey2.concat:
              newArray = createPipingString(newNo, variables);
              break;
            case Survey2.createPipingString:
              newArray = debug(newNo, variables);
              break;
          }

          // The rewritten property is a new object holding only the variables array, so any other
          // keys in the stored value are dropped. An empty result removes the property both in
          // memory and in the store.
          if (newArray.size() > 0) {
            JSONObject top = new JSONObject();
            top.put(Localizer.MessageCatalog.get(304251), newArray);
            pipingStringValue = top.toJSONString();
            question.setProperty(Localizer.MessageCatalog.get(296253), pipingStringValue);
            questionDao.saveProperty(question, Localizer.MessageCatalog.get(296253));
          }
          else {
            question.removeProperty(Localizer.MessageCatalog.get(296253));
            questionDao.deleteProperty(question, Localizer.MessageCatalog.get(296253));
          }
        }
      }
    }
  }

}
