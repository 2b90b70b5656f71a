/*
 * Holds the in-memory state of one report (its ordered elements, optional filters, per-id
 * attribute entries, string properties, per-type scores and flags, and a name-to-id map) and keeps
 * that state in step with the database. The remove, move, update and clear methods share one order
 * of steps. They stamp lastTime and write it through ReportDB, change the database, change the
 * in-memory list, rerun validate against the survey looked up by nextId, and refresh the business
 * cache when enterprise features are on. saveElement and saveFilter instead add to the list and
 * database first and stamp afterward. validate marks each element and filter valid or invalid and
 * stores the overall result in the dirty flag. clone gives a copy with reportId 0 and its own
 * element, filter and entry copies.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.database.ReportDB;
import com.bridalix.survey.database.ReportElementDB;
import com.bridalix.survey.database.ReportFilterDB;
import com.bridalix.survey.database.ReportQuestionLabelDB;
import com.bridalix.survey.persistence.PersistenceException;

import app.errors.DataAccessException;

import survey.export.RawDataKeys;

import com.bridalix.survey.business.BusinessCache;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class ReportContext implements Cloneable {
  private static final Logger log = Logger.getLogger(I.I_2.I(191693));
  
  
  /**
   * Starting value of totalRespondents, so a new context reports 5 until setTotalRespondents is
   * called.
   */
  public static final long DEFAULT_RESPONDENT_COUNT = 5;
  /**
   * ADD and APPEND are both 0; isStateZero compares state against APPEND, and state starts at 0,
   * so a new context is in state zero.
   */
  public static final int ADD = 0, APPEND = 0;
  /**
   * isStateOne compares state against this value; CLEAR shares the value 1.
   */
  public static final int BOOLEAN_VALUE = 1;
  public static final int CLEAR = 1;
  public static final int CLONE = 100;

  private ReportDataBean dataBean;
  private boolean decimal;
  private long reportId;
  private boolean enabled = true;
  private long nextId;
  private long keyId;
  private String allQuestionsText;
  /**
   * Ordered list of ReportElement; the list index is the position passed to ReportElementDB and is
   * kept matching the database order by the move methods.
   */
  private ArrayList elements = new ArrayList();
  /**
   * List of ReportFilter, null until addFilter or setFilters is called, so code reading it must
   * check for null as getFilterCount does.
   */
  private ArrayList filters;
  private boolean defaulted;
  private boolean dirty;
  private String name;
  private String questionRange;
  private String elementId;
  private String stackTrace;
  /**
   * Begins at DEFAULT_RESPONDENT_COUNT rather than 0.
   */
  private long totalRespondents = DEFAULT_RESPONDENT_COUNT;
  private long timestamp;
  private boolean reportType;
  private long lastTime;
  private long warnTime;
  private long savedTime;
  private long configId;
  private long allQuestionsId;
  private String stateLabel;
  private boolean more;
  private boolean iterating;
  private java.util.Locale locale;
  private java.util.TimeZone timeZone;
  /**
   * Maps a long id to the ReportAttributes stored by putEntry and persisted by saveEntry.
   */
  private LongKeyMap elementMap = new LongKeyMap();
  private PortalTemplate filterSet;
  private ReportMessages pool;
  private int mode;
  /**
   * Maps a String name to a Long id; getKeyById searches it in the reverse direction.
   */
  private HashMap idMap = new HashMap();
  /**
   * Maps a score type to a Double; an absent type means no score, and getScore then answers 100.
   */
  private LongKeyMap scoreMap  = new LongKeyMap();
  /**
   * Maps a flag type to a Boolean; an absent type reads as false.
   */
  private LongKeyMap flagMap = new LongKeyMap();
  private CloneableStringMap properties = new CloneableStringMap();
  private int state;
  private SimpleDateFormat dateFormat;
    
  public ReportContext() {
    // Each context starts with its own empty data bean, so isReady is false until the bean reports
    // respondents.
    dataBean = new ReportDataBean();
    // Formats must be set before initDefaults runs, though the defaults themselves do not read
    // them.
    initFormats();
    initDefaults();
  }

  private void initFormats() {
    // US locale and the JVM default time zone are the starting values; the date format is built
    // from this locale only once here.
    this.locale = Locale.US;
    this.timeZone = TimeZone.getDefault();
    // SHORT date and SHORT time pattern in the US locale.
    this.dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(
        SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale);
  }

  public ReportContext(long reportId) {
    // Runs the no-argument constructor first, so the data bean, formats and default properties are
    // in place before the id is set.
    this();
    this.reportId = reportId;
  }
  
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies every field by reference, so the lines below replace the mutable members
    // that must not be shared.
    ReportContext clone = (ReportContext) super.clone();
    // A reportId of 0 lets the copy be stored as a new report rather than writing over the
    // original's rows.
    clone.reportId = 0;
    // pool is cloned directly, so it must have been set with setPool before cloning.
    clone.pool = (ReportMessages) pool.clone();
    clone.elements = cloneElements();
    clone.elementMap = cloneElementMap();
    clone.filters = cloneFilters();
    // The copy starts with empty name-to-id mappings and a fresh data bean, so no computed data or
    // ids carry over.
    clone.idMap = new HashMap();
    clone.dataBean = new ReportDataBean();
    // Marks the copy as changed, as the mutating methods do.
    clone.defaulted = true;
    // All time markers reset to 0; scoreMap, flagMap, properties, dateFormat, locale and timeZone
    // are not reassigned, so the copy shares those objects with the original.
    clone.warnTime = clone.savedTime = clone.timestamp
        = clone.keyId = clone.lastTime = 0;
    return clone;
  }
  
  public void setScoreEnabled(final int type, final boolean setting) {
    // Enabling stores a score of 0, so hasScore becomes true and getScore returns 0 until setScore
    // is called; disabling removes the entry, so getScore goes back to 100.
    if (setting) {
      scoreMap.put(type, new Double(0));
    } else {
      scoreMap.remove(type);
    }
  }
  
  public void setScore(int type, double value) {
    // Clamps the stored value. For example, -5 becomes 1, 150 becomes 99, and 42.5 stays 42.5;
    // values from 0 up to just below 100 pass unchanged.
    if (value < 0) value = 1;
    else if (value >= 100) value = 99;
    scoreMap.put(type, new Double(value));
  }
  
  public boolean hasScore(int type) {
    Double score = (Double) scoreMap.get(type);
    if (score == null) return false;
    // Scores stored through setScore or setScoreEnabled are never negative, so this is true
    // whenever the type has an entry.
    return score >= 0;
  }
       
  public void setFlag(final int type, final boolean state) {
    // The entry is stored even for false, but getFlag answers false for both a stored false and a
    // missing entry.
    flagMap.put(type, state ? Boolean.TRUE : Boolean.FALSE);
  }
  
  public boolean getFlag(final int type) {
    Boolean flag = (Boolean) flagMap.get(type);
    if (flag == null) return false;
    return flag;
  }

  public void clearFlags() {
    flagMap.clear();
  }
  
  public double getScore(int type) {
    Double score = (Double) scoreMap.get(type);
    // 100 is the answer for a type with no entry, a value setScore itself never stores because it
    // clamps at 99.
    if (score == null) return 100;
    return score;
  }
  

  public boolean isStateOne() {
    // True only when state is 1.
    return state == BOOLEAN_VALUE;
  }
  
  public boolean isStateZero() {
    return state == APPEND;
  }

  public LongKeyMap getElementMap() {
    return elementMap;
  }
  
  public void setDecimal(boolean decimal) {
    this.decimal = decimal;
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
  public void setAllQuestionsText(String allQuestionsText) {
    this.allQuestionsText = allQuestionsText;
  }
  
  public void addElementOnly(ReportElement element) {
    // Unlike addElement, this does not set the defaulted flag, and neither method writes to the
    // database.
    elements.add(element);
  }
  
  public void setDefaulted(boolean defaulted) {
    this.defaulted = defaulted;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setQuestionRange(String questionRange) {
    this.questionRange = questionRange;
  }

  public void setElementId(String elementId) {
    this.elementId = elementId;
  }

  public void setReportType(boolean reportType) {
    this.reportType = reportType;
  }

  
  private void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setStackTrace(String stackTrace) {
    this.stackTrace = stackTrace;
  }

  public void putProperty(String name, String value) {
    properties.put(name, value);
  }

  public void setTotalRespondents(long totalRespondents) {
    this.totalRespondents = totalRespondents;
  }
  
  public void setReportId(long reportId) {
    this.reportId = reportId;
  }
    
  public void setNextId(long nextId) {
    this.nextId = nextId;
  }

  public void setKeyId(long keyId) {
    this.keyId = keyId;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }
  
  public boolean getDecimal() {
    return decimal;
  }
  
  public boolean getEnabled() {
    return enabled;
  }

  public String getAllQuestionsText() {
    return allQuestionsText;
  }

  public ReportElement getElement(int index) throws IllegalArgumentException {
    try {
      // An out-of-range index is reported as IllegalArgumentException, carrying the original
      // exception text.
      return (ReportElement) elements.get(index);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(I.I_2.I(314987) + e.toString());  
    }
  }
  public int getElementCount() {
    return elements.size();
  }
  public ArrayList getElements() {
    return elements;
  }

  public ReportFilter getFilter(int index) throws IllegalArgumentException {
    try {
      // Out-of-range indices become IllegalArgumentException; filters must already be non-null.
      return (ReportFilter) filters.get(index);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(I.I_2.I(314966) + e.toString());
    }
  }

  public int getFilterCount() {
    // A null filter list counts as zero filters.
    if (filters != null) return filters.size();
    return 0;
  }

  public ArrayList getFilters() {
    return filters;
  }

  public String getName() {
    return name;
  }

  public String getQuestionRange() {
    return questionRange;
  }
  
  public String getElementId() {
    return elementId;
  } 

  public boolean getReportType() {
    return reportType;
  }  

  
  public ReportAttributes getEntry(long id) {
    // Returns null when no entry was put under this id.
    return (ReportAttributes) elementMap.get(id);
  }
  
  public void putEntry(long id, ReportAttributes data) {
    elementMap.put(id, data);
  }
  
  public void saveEntry(long id) throws DataAccessException {
    try {
      // Only sets lastTime in memory; unlike refreshTimestamp it does not write the report's
      // last-modified time.
      updateTimestamp();
      // Stores the entry under (reportId, id); the entry is looked up again, so it must have been
      // put with putEntry first.
      new ReportQuestionLabelDB().storeQuestionLabel(reportId, id, getEntry(id));
    } catch (PersistenceException ex) {
      // The exception is rethrown after this method's trace is added.
      ex.addMethodCallTrace(I.I_2.I(314938));
      throw ex;
    }
  }
  
  protected long getTimestamp() {
    return timestamp;
  }

  public String getStackTrace() {
    return stackTrace;
  }

  public String getProperty(String name) {
    String value = properties.get(name);
    // Missing properties read as an empty string rather than null.
    if (value == null) value = ""; //$NON-NLS-1$
    
    return value;
  }
  
  public CloneableStringMap getProperties() {
    return this.properties;
  }

  public long getTotalRespondents() {
    return totalRespondents;
  }
  
  public long getReportId() {
    return reportId;
  }

  public int getBufferSize() {
    // Fixed at 51200 bytes.
    return 50*1024; // 50kb
  }
  
  public long getNextId() {
    return nextId;
  }

  public long getKeyId() {
    return keyId;
  }

  public boolean isDirty() {
    return dirty;
  }

  public boolean getDefaulted() {
    return defaulted;
  }

  public void addElement(ReportElement element) {
    // The list changes here; addElement does not touch the database, unlike saveElement.
    elements.add(element);
    setDefaulted(true);
  }

  public void saveElement(ReportElement element) throws DataAccessException {
    try {
      // first add element...
      addElement(element);
      // ..then save it to the db
      new ReportElementDB().create(element, elements.size(),
                                    reportId);
      // The element is in the list before the database call, so elements.size() is its 1-based
      // position; with 3 elements already present it is created at position 4. If create throws,
      // the element stays in the in-memory list.
      refreshTimestamp();
      // Runs after the insert so the new element is checked against the current survey too.
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(314908));
      throw ex;
    }
  }


  /**
   * Filters stay null until the first filter is added or setFilters is called. The filter's timestamp
   * (setSurveyId) and the context timestamp get the same SystemClock.getCurrentTime() value.
   */
  public void addFilter(ReportFilter filter) {
    if (filters == null) {
      // Small starting capacity; the list grows as needed.
      filters = new ArrayList(5);
    }

    filters.add(filter);

    long id = SystemClock.getCurrentTime();
    filter.setSurveyId(id);
    setTimestamp(id);
    setDefaulted(true);
  }

  public void saveFilter(ReportFilter filter) throws DataAccessException {
    try {
      // The filter and context timestamps are set by addFilter before the database row is created.
      addFilter(filter);
      ReportFilterDB ds = new ReportFilterDB();
      ds.create(filter, reportId);

      // The survey is looked up by nextId as the system user, the same lookup validate uses.
      SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),
                                             nextId);
      // Marks the survey as having report filters once any filter has been saved.
      survey.setHasReportFilters(true);

      refreshTimestamp();
      validate();
      
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(314879));
      throw ex;
    }
  }

  public boolean validate() throws DataAccessException {
    // Question numbers in elements are 1-based survey positions, checked against this survey's
    // question count.
    SurveyProxy survey = SurveyManager2.getSurvey(
        SystemGlobals.getSystemUser(), nextId);

    int questionCount = survey.getQuestionCount();
    
    // Starts as true and is set to false by any invalid element or filter, so the return value
    // means every element and filter passed.
    setDirty(true);

    for (int i = 0; i < elements.size(); i++) {
      ReportElement element = (ReportElement) elements.get(i);
      IntegerList nums = element.getQuestionNumbers();

      // Each element is first marked valid and then only ever marked invalid by the checks below.
      element.setValid(true); // assume best hope
      boolean all = false;
      boolean changed = false;

      // consistency check: if all flag is true, question numbers should be up
      // to date. check also for when allQuestions is checked but needs to be corrected:
      if (element.getAllQuestions()) all = true;

      // a single negative question number also stands for all questions:
      if ((!all) && element.getQuestionNumbers() != null && element.getQuestionNumbers().size() == 1
          && element.getQuestionNumbers().get(0).intValue() < 0) {
        // Example: stored numbers [-1] are treated as all questions, and changed forces the
        // replacement list to be written even if the size check below would not.
        all = true;
        changed = true;
      }

      if (all) { // question numbers should include all in survey:

        // if all flag is true but stored questionNumbers is not equal to questionCount, update ReportElement:
        nums = new IntegerList();
        // Builds 1..questionCount; with 10 questions nums becomes [1,2,...,10], and this list is
        // also what the cross-tab check below uses.
        for (int k = 1; k <= questionCount; k++) {
          nums.add(new Integer(k));
        }
        // The element's list is only replaced when missing, of a different length, or marked
        // changed, so an all-questions element that already holds 10 numbers keeps its stored
        // list.
        if (element.getQuestionNumbers() == null
            || element.getQuestionNumbers().size() != questionCount || changed) {
          element.setQuestionNumbers(nums);
          setDefaulted(true);
        }
        // Writes the all-questions flag back, which matters for the single-negative-number case
        // where it was not set.
        element.setAllQuestions(true);
      } else if (element.getQuestionNumbers().size() > questionCount) {
        // if we have more questions in the Report than in the Survey, something is wrong:
        log.debug(I.I_2.I(212667) + element.getName() + I.I_2.I(212705) +
            getStackTrace() + I.I_2.I(212719) + element.getQuestionNumbers().size() +
                I.I_2.I(212764) + questionCount + I.I_2.I(1234));
        // More selected numbers than the survey has questions makes the element invalid without
        // checking each number.
        element.setValid(false);
      } else {
        // if we do have some questions selected less or equal to all, check to make sure
        // report's question numbers do not exceed survey's:
        for (int k = 0; k < nums.size(); k++) {
          // Each number above the question count marks the element invalid; the loop keeps going
          // and logs every offending number.
          if (nums.get(k).intValue() > questionCount) {
            log.debug(I.I_2.I(212667) + element.getName() +
                I.I_2.I(212705) + getStackTrace() + I.I_2.I(212798) +
                nums.get(k).intValue() + I.I_2.I(212764) +
                    questionCount + I.I_2.I(1234));
            element.setValid(false);
          }
        }
      }

      // Cross-tab elements need exactly two question numbers, both inside the survey and neither
      // of an excluded type.
      if (element.getReportType(ReportElement.REPORTTYPE_CROSS_TAB)) {
        if (nums.size() != 2) {
          log.debug(I.I_2.I(212827) + element.getName() + I.I_2.I(212705) +
              getStackTrace() + I.I_2.I(212866) + nums.size());
          element.setValid(false);
        } else {
          try {
            int firstQuestionNumber = nums.get(0).intValue();
            int secondQuestionNumber = nums.get(1).intValue();
            // Repeats the range check for just these two numbers, since they may come from an
            // element that did not go through the per-number check.
            if (firstQuestionNumber > survey.getQuestionCount() ||
                secondQuestionNumber > survey.getQuestionCount()) {
              log.debug(I.I_2.I(212827) + element.getName() + I.I_2.I(212705)
                  + getStackTrace() + I.I_2.I(212937) + firstQuestionNumber +
                  I.I_2.I(212962) + secondQuestionNumber + I.I_2.I(212976));
              element.setValid(false);
            } else {
              // the element is invalid if either question is of type 4, 2 or 0:
              Question one = survey.getQuestionAt(firstQuestionNumber);
              Question two = survey.getQuestionAt(secondQuestionNumber);
              // Matrix, numeric and no-type questions cannot take part in a cross-tab.
              if (one.getQuestionType() == Question.QUESTION_MATRIX || one.getQuestionType() == Question.QUESTION_NUMERIC
                  || one.getQuestionType() == Question.QUESTION_NO_TYPE
                  || two.getQuestionType() == Question.QUESTION_MATRIX || two.getQuestionType() == Question.QUESTION_NUMERIC
                  || two.getQuestionType() == Question.QUESTION_NO_TYPE) {
                element.setValid(false);
              }
            }
          } catch (IllegalArgumentException e) {
            // Lookup failures from the survey, such as a question number below 1, are caught here
            // and make the element invalid instead of ending validation.
            log.debug(I.I_2.I(212827) + element.getName() +
                I.I_2.I(212705) + getStackTrace() + I.I_2.I(213002) + e.toString());
            element.setValid(false);
          }
        }
      }
      if (!element.getValid()) {
        // One invalid element is enough to make validate return false, but the loop goes on so
        // every element gets its own valid flag.
        setDirty(false);
      }
    }

    // also check the filter conditions against the survey's questions:
    if (filters != null) {
      ArrayList questions = survey.getQuestions();

      for (int i = 0; i < filters.size(); i++) {
        ReportFilter filter = (ReportFilter) filters.get(i);
        ArrayList conditions = filter.getQuestions();
        // A filter without conditions is always valid; one with conditions is only marked invalid
        // here and is not set back to true.
        if (conditions == null) filter.setValid(true);

        else
          for (int j = 0; j < conditions.size(); j++) {
            QuestionCondition condition = (QuestionCondition) conditions.get(j);
            // Conditions refer to questions by id, not by position, so they are matched against
            // the survey's question list.
            Question question = Utilities.findQuestion(questions, condition.getQuestionId());
            if (question == null) {
              log.debug(I.I_2.I(213045) + filter.getFilterName() + I.I_2.I(212705) +
                  getStackTrace() + I.I_2.I(213081) +
                  condition.getConditionName() + I.I_2.I(213142));
              filter.setValid(false);
            } else if (!QuestionCondition.isValidCondition(condition, question)) {              
              log.debug(I.I_2.I(213045) + filter.getFilterName() + I.I_2.I(212705) +
                  getStackTrace() + I.I_2.I(213173) +
                  condition.getConditionName() + I.I_2.I(213207));
              filter.setValid(false);
            }
          }
        if (!filter.getValid()) {
          // As with elements, an invalid filter makes the whole result false.
          setDirty(false);
        }
      }
    }


    return isDirty();
  }

  public void deleteAllElements() throws DataAccessException {
    try {
      refreshTimestamp();
      // The database rows are deleted before the list is cleared, so if the delete fails the
      // in-memory elements remain.
      new ReportElementDB().deleteAll(reportId);
      elements.clear();
      setDefaulted(true);
      // Rerun with an empty element list, so only filters can make the result false.
      validate();

      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }

    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(212640));
      throw ex;
    }
  }


  public void clearFilters() throws DataAccessException {
    try {
      refreshTimestamp();
      // Sets the separate timestamp field used by filters, on top of lastTime set just before.
      setTimestamp(SystemClock.getCurrentTime());
      if (filters != null) {
        // With no filter list there is nothing to delete, and the database is not touched.
        new ReportFilterDB().deleteAll(reportId);
        filters.clear();
      }
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
      // Set only after validate and the cache refresh succeed; a failure before this leaves
      // defaulted unchanged.
      setDefaulted(true);
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(212614));
      throw ex;
    }
  }


  protected void deleteReport() throws DataAccessException {
    try {
      ReportFilterDB ds = new ReportFilterDB();
      // Removes only the report's filter flag rows, passing a null connection.
      ds.deleteAllFlags(reportId, (Connection) null);
    } catch (PersistenceException ex) {
      ex.addMethodCallTrace(I.I_2.I(212590));
      throw ex;
    }
  }


  public void removeElement(int index) throws
      IllegalArgumentException, DataAccessException {
    try {
      refreshTimestamp();

      // Fetching the element first means a bad index fails before anything is deleted, and its
      // exception becomes IllegalArgumentException below.
      ReportElement element = (ReportElement) elements.get(index);
      // The database delete comes before the list removal, so the list is left as it was if the
      // delete fails.
      new ReportElementDB().delete(element, index, reportId);
      elements.remove(index);
      setDefaulted(true);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(I.I_2.I(212542) + e.toString());
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(212567));
      throw ex;
    }
  }

  public void removeFilter(int index) throws
      IllegalArgumentException, DataAccessException {
    try {
      refreshTimestamp();
      // The context timestamp changes before the delete, whether or not the delete then succeeds.
      setTimestamp(SystemClock.getCurrentTime());

      // filters must be non-null and the index valid; a bad index throws before the database is
      // touched.
      new ReportFilterDB().delete((ReportFilter) filters.get(index));
      filters.remove(index);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
      setDefaulted(true);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(I.I_2.I(212496) + e.toString());
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(212520));
      throw ex;
    }
  }


  public void setElements(ArrayList elements) {
    // The list is replaced without validation or a database write.
    this.elements = elements;
  }


  public void setFilters(ArrayList filters) throws DataAccessException {
    this.filters = filters;
    // Stamps the context and marks it changed, but does not validate or store the new filters.
    setTimestamp(SystemClock.getCurrentTime());
    setDefaulted(true);
  }


  public void moveElementDown(int index) throws IllegalArgumentException, DataAccessException {
    try {
      refreshTimestamp();
      
      // Both neighbours are fetched before the database move, so moving the last element down
      // fails before any swap. For example, index 2 in a list of 5 swaps positions 2 and 3.
      ReportElement element = (ReportElement) elements.get(index);
      ReportElement element2 = (ReportElement) elements.get(index + 1);
      ReportElementDB dao = new ReportElementDB();
      // The database swap runs first; the in-memory swap below only happens if it succeeds.
      dao.move(element2.getReportElementId(), element.getReportElementId());

      elements.set(index, element2);
      elements.set(index + 1, element);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(I.I_2.I(212444) + e.toString());
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(212471));
      throw ex;
    }
  }


  public void moveElementUp(int index) throws IllegalArgumentException, DataAccessException {
    try {
      refreshTimestamp();
      // Moving index 0 up fails here before the database is touched, and the failure becomes
      // IllegalArgumentException.
      ReportElement element = (ReportElement) elements.get(index - 1);
      ReportElement element2 = (ReportElement) elements.get(index);
      ReportElementDB dao = new ReportElementDB();
      // Same order of ids as moveElementDown, with element2 the one moving toward the front.
      dao.move(element2.getReportElementId(), element.getReportElementId());
      elements.set(index - 1, element2);
      elements.set(index, element);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(I.I_2.I(212396) + e.toString());
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(212421));
      throw ex;
    }
  }

  public void updateElement(ReportElement element) throws DataAccessException {
    try {
      refreshTimestamp();
      // The element is changed in the database only; the list keeps the same object, which the
      // caller has already edited.
      new ReportElementDB().update(element, reportId);
      setDefaulted(true);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(212373));
      throw ex;
    }
  }

  public void removeElementRecord(ReportElement element) throws DataAccessException {
    try {
      refreshTimestamp();
      // Writes null attributes for the element, then revalidates; the element stays in the
      // in-memory list.
      new ReportElementDB().updateAttributes(null, element, reportId);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(212340));
      throw ex;
    }
  }

  /**
   * Each update gives the filter a new timestamp (setSurveyId) equal to the new context timestamp.
   */
  public void updateFilter(ReportFilter filter) throws DataAccessException {
    try {
      refreshTimestamp();
      // One clock reading is used for both the filter and the context so they stay equal.
      long id = SystemClock.getCurrentTime();
      filter.setSurveyId(id);
      setTimestamp(id);
      ReportFilterDB ds = new ReportFilterDB();
      ds.update(filter);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        BusinessCache.refreshReportById(reportId);
      }
      setDefaulted(true);
    } catch (DataAccessException ex) {
      ex.addMessage(I.I_2.I(212318));
      throw ex;
    }
  }
  
  public ReportDataBean getDataBean() {
    return dataBean;
  }

  public ReportMessages getPool() {
    return pool;
  }
  
  public void setPool(ReportMessages pool) {
    this.pool = pool;
  }

  public String getStateLabel() {
    return stateLabel;
  }
  
  public void setStateLabel(String label) {
    this.stateLabel = label;
  }

  
  public long getWarnTime() {
    return warnTime;
  }
  
  public long getSavedTime() {
    return savedTime;
  }
  
  
  public void setWarnTime(long warnTime) {
    this.warnTime = warnTime;
  }

  public void setSavedTime(long savedTime) {
    this.savedTime = savedTime;
  }

  public long getLastTime() {
    return lastTime;
  }

  protected void updateTimestamp() {
    // Sets lastTime in memory only, unlike refreshTimestamp.
    this.lastTime = SystemClock.getCurrentTime();
  }
  
  public void setLastTime(long lastTime) {
    this.lastTime = lastTime;
  }

  protected void refreshTimestamp() {
    // The new lastTime is kept in memory even if writing it to the database fails.
    this.lastTime = SystemClock.getCurrentTime();
    try {
      ReportDB dao = new ReportDB();
      dao.setLastModifiedTimestamp(reportId, this.lastTime);
    } catch (PersistenceException ex) {
      // A failed write is logged as a warning and not thrown, so the calling operation goes on.
      log.warn(I.I_2.I(193341) + Utilities.getStackTraceAsString(ex));
    }
  }
  
  public long getIdByKey(String name) {
    Long id = (Long) idMap.get(name);
    // An unknown name yields 0.
    if (id == null) return 0;
    return id;
  }

  public Long[] getAllIds() {
    int length = idMap.size();
    // Returns only the ids, in HashMap iteration order.
    return (Long[]) idMap.values().toArray(new Long[length]);
  }

  public void clearIds() {
    idMap.clear();
  }
  
  public void putId(String name, long id) {
    idMap.put(name, new Long(id));
  }

  public void removeId(long id) {
    // When no key maps to this id, getKeyById returns null and the remove does nothing unless a
    // null name was stored.
    idMap.remove(getKeyById(id));
  }

  public String getKeyById(long id) {
    // Linear search over a copy of the names; if several names map to the same id, which one is
    // returned depends on HashMap order.
    String[] names = (String[]) idMap.keySet().toArray(new String[idMap.size()]);
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      Long value = (Long) idMap.get(name);
      if (value != null && value.longValue() == id) return name;
    }
    return null;
  }

  
  
  
  private ArrayList cloneFilters() throws CloneNotSupportedException {
    if (filters == null) return null;
    // The list is copied shallowly and then each filter is swapped for its own clone, so the copy
    // shares no filter objects.
    ArrayList list = (ArrayList) filters.clone();
    for (int i = 0; i < list.size(); i++) {
      list.set(i, ((ReportFilter) list.get(i)).clone());
    }
    return list;
  }

  private LongKeyMap cloneElementMap() throws CloneNotSupportedException {
    if (elementMap == null) return null;
    LongKeyMap map
        = new LongKeyMap(elementMap.size());
    // Keys come back as Long objects and are unboxed; each ReportAttributes is cloned so edits to
    // the copy's entries do not reach the original.
    for (Iterator itr = elementMap.keySet().iterator(); itr.hasNext(); ) {
      long id = ((Long) itr.next()).longValue();
      map.put(id, (ReportAttributes) ((ReportAttributes)elementMap.get(id)).clone());
    }
    return map;
  }
  
  private ArrayList cloneElements() throws CloneNotSupportedException {
    if (elements == null) return null;    
    ArrayList list = (ArrayList) elements.clone();
    for (int i = 0; i < list.size(); i++) {
      // Same pattern as cloneFilters: a shallow list copy, then each element swapped for its
      // clone.
      list.set(i, ((ReportElement) list.get(i)).clone());
    }
    return list;
  }


  public long getAllQuestionsId() {
    return allQuestionsId;
  }

  public long getConfigId() {
    return configId;
  }
  
  public void setAllQuestionsId(long allQuestionsId) {
    this.allQuestionsId = allQuestionsId;
  }
  
  public void setConfigId(long configId) {
    this.configId = configId;
  }  


  public PortalTemplate getFilterSet() {
    return filterSet;
  } 
  
  public void setFilterSet(PortalTemplate filterSet) {
    this.filterSet = filterSet;
  }

  public int getState() {
    return state;
  }
  
  public void setState(int state) {
    this.state = state;
  }
  
  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public boolean getIterating() {
    return iterating;
  }
  
  public void setIterating(boolean iterating) {
    this.iterating = iterating;
  }

  /**
   * Sets the default values of the report properties.
   */
  public void initDefaults() {
    // The first four properties share one default value; the keys and values are resolved through
    // the string table.
    putProperty(I.I_2.I(192207), I.I_2.I(73504));
    putProperty(I.I_2.I(192227), I.I_2.I(73504));
    putProperty(I.I_2.I(192247), I.I_2.I(73504));
    putProperty(I.I_2.I(192270), I.I_2.I(73504));

    // Header and encoding defaults are taken from RawDataKeys, so changing them there changes
    // every new context's defaults.
    putProperty(I.I_2.I(192292), RawDataKeys.characterEncoding);
    putProperty(I.I_2.I(192304), I.I_2.I(192321));
    putProperty(I.I_2.I(192323), "");
    putProperty(I.I_2.I(192346), I.I_2.I(73150));
    putProperty(I.I_2.I(192372), I.I_2.I(192393));
    putProperty(I.I_2.I(192395), "");
    putProperty(I.I_2.I(192416), I.I_2.I(73150));
    putProperty(I.I_2.I(192432), I.I_2.I(192450));
    putProperty(I.I_2.I(192452), I.I_2.I(192477));
    putProperty(I.I_2.I(192479), RawDataKeys.respondentHeaderText);
    putProperty(I.I_2.I(192502), RawDataKeys.startDateHeaderText);
    putProperty(I.I_2.I(192522), RawDataKeys.completedDateHeaderText);
    putProperty(I.I_2.I(192546), RawDataKeys.languageHeaderText);
    putProperty(I.I_2.I(192569), RawDataKeys.inviteeIdHeaderText);
    putProperty(I.I_2.I(192589), RawDataKeys.inviteeEmailHeaderText);
    putProperty(I.I_2.I(192612), RawDataKeys.inviteeNameHeaderText);
    putProperty(I.I_2.I(192634), RawDataKeys.questionHeaderText);
    putProperty(I.I_2.I(192653), RawDataKeys.inTextHeaderText);
    putProperty(I.I_2.I(192670), RawDataKeys.optionHeaderText);
    putProperty(I.I_2.I(192687), RawDataKeys.otherHeaderText);
    putProperty(I.I_2.I(192703), RawDataKeys.rowHeaderText);
    putProperty(I.I_2.I(192717), RawDataKeys.colHeaderText);
    putProperty(I.I_2.I(192731), RawDataKeys.freeTextHeaderText);
    putProperty(I.I_2.I(192750), I.I_2.I(1565));
    putProperty(I.I_2.I(192771), I.I_2.I(192790));
  }

  public IntList buildQuestionNumbers() {
    IntList list = new IntList();
    for (int i = 0; i < getElementCount(); i++) {
      // Combines every element's question numbers in list order; getElement is in range here
      // because i stays below getElementCount.
      list.addAll(getElement(i).getQuestionNumbers());
    }
    // Sorted after all elements are added, so the result is ordered across elements.
    list.sort();
    return list;
  }

  public boolean getMore() {
    return more;
  }
  
  protected void setMore(boolean more) {
    this.more = more;
  }
  
  public boolean isReady() {
    // Needs both respondents in the data bean and at least one element; a new context is never
    // ready because its data bean is fresh.
    return getDataBean().getTotalRespondentCount() > 0 
        && elements.size() > 0;    
  }

  public SimpleDateFormat getDateFormat() {
    // setLocale does not rebuild this format, so it keeps the locale it was created with until
    // setDateFormat is called.
    return dateFormat;
  }
  
  public void setDateFormat(SimpleDateFormat dateFormat) {
    this.dateFormat = dateFormat;
  }
  
  public Locale getLocale() {
    return this.locale;
  }
  public void setLocale(Locale locale) {
    // Only the stored locale changes; the date format is not rebuilt.
    this.locale = locale;
  }

  public TimeZone getTimeZone() {
    return this.timeZone;
  }
  
  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

}
