/*
 * Holds one report document in memory: its text fields, chart items, filter groups, per-question
 * values, translation defaults, indexed number and flag slots, and named variables. Methods that
 * change charts or groups write the change to a store and stamp lastTouched, mostly through
 * recordTouch. They then re-run validate and, when enterprise features are on, refresh the cached
 * record for surveyId. validate loads the survey definition named by definitionId, marks each
 * chart and group as usable or not, and derives hasWarnings from the result. clone builds an
 * unsaved copy with fresh ids, timestamps and statistics.
 */
package app.report;

import strings.StringTable;
import app.survey.store.ReportDao;
import app.survey.store.ReportElementDao;
import app.survey.store.ReportFilterStore;
import app.survey.store.ReportQuestionStore;

import errors.SurveyException;

import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ValidatorSettings;
import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import survey.model.Stats;
import survey.report.ReportKeys;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implements Cloneable so clone can start from super.clone, which copies every field by reference
 * before the overrides in clone replace the collections that must not be shared.
 */
public class SurveyDocument implements Cloneable {
  /**
   * Used only for the debug messages in validate and the warning in recordTouch.
   */
  private static final Logger logger = Logger.getLogger(StringTable.get(184930));

  /**
   * The no-argument constructor assigns this to version, and so does the survey-id constructor,
   * because it chains to it.
   */
  public static final long DEFAULT_VERSION = 5L;

  /**
   * ACTION_ADD and ACTION_APPEND share the value 0, so a comparison against either constant cannot
   * tell the two apart.
   */
  public static final int ACTION_ADD = 0;
  public static final int ACTION_APPEND = 0;

  /**
   * ACTION_SAVE and ACTION_CLEAR likewise share the value 1.
   */
  public static final int ACTION_SAVE = 1;
  public static final int ACTION_CLEAR = 1;

  public static final int ACTION_CLONE = 100;

  /**
   * Key passed to every store call and cache refresh below; clone resets it to 0 on the copy.
   */
  private long surveyId;
  private long parentId;

  /**
   * validate looks up the survey definition with this id to learn the question count and question
   * types.
   */
  private long definitionId;

  private long version;

  private String title;

  private String header;
  private String footer;
  private String notes;
  private String helpText;
  private String errorText;

  /**
   * Filled with defaults by initDefaults during construction; translate maps a missing key to an
   * empty string.
   */
  private StringMap translations;

  /**
   * items starts as an empty list, while groups stays null until addGroup or setGroups runs, so
   * code reading groups must allow for null as getGroupCount does.
   */
  private ArrayList<ChartAttributes> items = new ArrayList<>();
  private ArrayList<ReportSpec> groups;

  /**
   * clone zeroes modifiedTime, startTime, endTime, checkpoint and lastTouched on the copy but
   * keeps createdTime.
   */
  private long modifiedTime;
  private long createdTime;

  private long startTime;
  private long endTime;
  private long lastTouched;
  private boolean active;
  /**
   * Set to true by most edits and by clone; the shown code resets it only through setModified.
   */
  private boolean modified;
  private boolean published;
  private boolean validated;
  /**
   * Recomputed by every validate call: true when every chart and group passed, false as soon as
   * one fails.
   */
  private boolean hasWarnings;
  private boolean decimal;
  private boolean required;

  /**
   * Built once in initFormatting from the US locale; setLocale and setTimeZone replace only their
   * own fields and do not rebuild this format.
   */
  private SimpleDateFormat dateFormat;
  private TimeZone timeZone;
  private Locale locale;

  private ChartSettings attributes;

  /**
   * Maps a question id to its ValueStore; clone gives the copy its own ValueStore clones.
   */
  private LongKeyMap questionMap;

  /**
   * 0 is reported as draft and 1 as finished; other values are neither.
   */
  private int state;
  private int revision;

  private long checkpoint;

  /**
   * Keyed by int index; flags holds Boolean values and numbers holds Double values.
   */
  private LongKeyMap flags;
  private LongKeyMap numbers;

  /**
   * Name-to-value map; clone gives the copy an empty map instead of the original's entries.
   */
  private HashMap<String, Long> variables;

  /**
   * clone calls template.clone() without a null check, so template must be set before a document
   * is cloned.
   */
  private LocaleMessages template;

  /**
   * hasContent reads this object's end time; clone replaces it with a fresh Stats.
   */
  private Stats stats;

  /**
   * The maps are created before initDefaults runs because initDefaults writes through
   * putTranslation into translations; calling it earlier would hit a null map.
   */
  public SurveyDocument() {
    active = true;
    version = DEFAULT_VERSION;
    stats = new Stats();

    questionMap = new LongKeyMap();
    variables = new HashMap<>();
    numbers = new LongKeyMap();
    flags = new LongKeyMap();
    translations = new StringMap();

    initFormatting();
    initDefaults();
  }

  /**
   * getDateTimeInstance is declared to return DateFormat, so the cast assumes the platform returns
   * a SimpleDateFormat for the US locale.
   */
  private void initFormatting() {
    locale = Locale.US;
    timeZone = TimeZone.getDefault();
    dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale);
  }

  /**
   * Chains to the no-argument constructor first, so every default is in place before the id is
   * stored.
   */
  public SurveyDocument(long surveyId) {
    this();

    this.surveyId = surveyId;
  }

  /**
   * After the shallow copy, items, questionMap and groups are replaced with element-by-element
   * clones. flags, numbers, translations, attributes, dateFormat, timeZone and locale are still
   * shared with the original object.
   */
  public Object clone() throws CloneNotSupportedException {
    SurveyDocument sm = (SurveyDocument) super.clone();

    // A zero id keeps store calls made on the copy from addressing the original's rows until
    // setSurveyId assigns a new id.
    sm.surveyId = 0;
    sm.template = (LocaleMessages) template.clone();

    sm.items = copyItems();
    sm.questionMap = copyQuestionMap();
    sm.groups = copyGroups();
    sm.variables = new HashMap<>();

    sm.stats = new Stats();
    // Marks the copy as unsaved, whatever the original's flag was.
    sm.modified = true;

    sm.startTime = 0;
    sm.endTime = 0;
    sm.modifiedTime = 0;
    sm.checkpoint = 0;
    sm.lastTouched = 0;

    return sm;
  }

  /**
   * Passing true stores 0, which hasNumber then reports as present; passing false removes the
   * entry, and getNumber then returns 100.
   */
  public void setNumberOrClear(int index, boolean set) {
    if (set) {
      numbers.put(index, new Double(0));
    } else {
      numbers.remove(index);
    }
  }

  /**
   * Clamps the input before storing it: -5 is stored as 1, 150 is stored as 99, and 42.5 is kept.
   * Every value stored here therefore lies in [0, 100).
   */
  public void setNumber(int index, double number) {
    if (number < 0) {
      number = 1;
    } else if (number >= 100) {
      number = 99;
    }

    numbers.put(index, new Double(number));
  }

  /**
   * True only when an entry exists and is zero or more; a missing index gives false.
   */
  public boolean hasNumber(int index) {
    Double number = (Double) numbers.get(index);

    if (number == null) {
      return false;
    } else {
      return number >= 0;
    }
  }

  public void setFlag(int index, boolean flag) {
    flags.put(index, new Boolean(flag));
  }

  /**
   * A missing index reads as false, the same as a stored false.
   */
  public boolean getFlag(int index) {
    Boolean flag = (Boolean) flags.get(index);
    if (flag == null) {
      return false;
    } else {
      return flag;
    }
  }

  public void clearFlags() {
    flags.clear();
  }

  /**
   * A missing index gives 100, a value setNumber can never store because it caps input at 99, so
   * 100 means no entry.
   */
  public double getNumber(int index) {
    Double number = (Double) numbers.get(index);
    if (number == null) {
      return 100;
    } else {
      return number;
    }
  }

  public boolean isFinished() {
    return state == 1;
  }

  public boolean isDraft() {
    return state == 0;
  }

  public LongKeyMap getQuestionMap() {
    return questionMap;
  }

  public void setDecimal(boolean decimal) {
    this.decimal = decimal;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Unlike appendItem, this adds the chart without setting the modified flag.
   */
  public void addItem(ChartAttributes item) {
    items.add(item);
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public void setHelpText(String helpText) {
    this.helpText = helpText;
  }

  public void setErrorText(String errorText) {
    this.errorText = errorText;
  }

  public void setFooter(String footer) {
    this.footer = footer;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  private void setModifiedTime(long modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public void putTranslation(String key, String message) {
    translations.put(key, message);
  }

  public void setVersion(long version) {
    this.version = version;
  }

  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

  public void setDefinitionId(long definitionId) {
    this.definitionId = definitionId;
  }

  public void setCheckpoint(long checkpoint) {
    this.checkpoint = checkpoint;
  }

  public void setHasWarnings(boolean hasWarnings) {
    this.hasWarnings = hasWarnings;
  }

  public boolean getDecimal() {
    return decimal;
  }

  public boolean getActive() {
    return active;
  }

  public String getTitle() {
    return title;
  }

  /**
   * An index outside the list, such as 5 on a three-item list, is rethrown as
   * IllegalArgumentException with the original exception text appended.
   */
  public ChartAttributes getItem(int index) throws IllegalArgumentException {
    try {
      return items.get(index);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(StringTable.get(308453) + e.toString());
    }
  }

  public int getItemCount() {
    return items.size();
  }

  /**
   * Returns the live list, so changes made through it bypass the store writes and validation done
   * by the edit methods.
   */
  public ArrayList getItems() {
    return items;
  }

  public ReportSpec getGroup(int index) throws IllegalArgumentException {
    try {
      return groups.get(index);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(StringTable.get(308432) + e.toString());
    }
  }

  public int getGroupCount() {
    if (groups != null) {
      return groups.size();
    } else {
      return 0;
    }
  }

  public ArrayList getGroups() {
    return groups;
  }

  public String getHelpText() {
    return helpText;
  }

  public String getErrorText() {
    return errorText;
  }

  public String getFooter() {
    return footer;
  }

  public boolean getRequired() {
    return required;
  }

  public ValueStore getQuestion(long id) {
    return (ValueStore) questionMap.get(id);
  }

  public void putQuestion(long id, ValueStore value) {
    questionMap.put(id, value);
  }

  /**
   * touch only updates lastTouched in memory, unlike recordTouch, which also writes it to the
   * store. On failure the store's exception gets one more message and is rethrown unchanged.
   */
  public void saveQuestion(long questionId) throws SurveyException {
    try {
      touch();
      new ReportQuestionStore().saveQuestion(surveyId, questionId, getQuestion(questionId));
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(308404));
      throw ex;
    }
  }

  protected long getModifiedTime() {
    return modifiedTime;
  }

  public String getHeader() {
    return header;
  }

  public String translate(String key) {
    String translation = translations.get(key);
    if (translation == null) {
      translation = "";
    }

    return translation;
  }

  public StringMap getTranslations() {
    return translations;
  }

  public long getVersion() {
    return version;
  }

  public long getSurveyId() {
    return surveyId;
  }

  /**
   * A fixed 51200, which is 50 × 1024.
   */
  public int getBufferSize() {
    return 51200;
  }

  public long getDefinitionId() {
    return definitionId;
  }

  public long getCheckpoint() {
    return checkpoint;
  }

  public boolean getHasWarnings() {
    return hasWarnings;
  }

  public boolean getModified() {
    return modified;
  }

  public void appendItem(ChartAttributes chart) {
    items.add(chart);
    setModified(true);
  }

  /**
   * The chart is appended before the insert, so getItemCount() passes its 1-based position: with
   * three charts already present, the new one goes in as 4. If the insert throws, the chart has
   * already been appended in memory and stays there.
   */
  public void saveNewItem(ChartAttributes chart) throws SurveyException {
    try {
      appendItem(chart);

      new ReportElementDao().insertProgress(chart, getItemCount(), surveyId);
      recordTouch();
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(308374));
      throw ex;
    }
  }

  /**
   * The list is created on first use. The group's number and the document's modifiedTime receive
   * the same clock reading.
   */
  public void addGroup(ReportSpec report) {
    if (groups == null) {
      groups = new ArrayList<>(5);
    }

    groups.add(report);

    long time = SystemClock.getCurrentTime();
    report.setNumber(time);
    setModifiedTime(time);
    setModified(true);
  }

  /**
   * Follows the same order as saveNewItem: add in memory, insert in the store, stamp lastTouched,
   * then validate.
   */
  public void saveNewGroup(ReportSpec report) throws SurveyException {
    try {
      addGroup(report);

      new ReportFilterStore().insertReport(report, surveyId);
      recordTouch();
      validate();

      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(308345));
      throw ex;
    }
  }

  public boolean validate() throws SurveyException {
    // Loads the survey as the system user; sessionCount is its number of questions and the upper
    // bound for every question number checked below.
    SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), definitionId);
    int sessionCount = survey.getQuestionCount();
    // Starts optimistic: any chart that fails or group that ends up disabled sets the flag to
    // false, so the return value is true only when everything passed.
    setHasWarnings(true);

    for (int i = 0; i < items.size(); i++) {
      ChartAttributes chart = items.get(i);
      IntList data = chart.getDataSet();

      // Each chart starts marked as passing; each failed check below clears the mark.
      chart.setReversed(true);

      boolean emptyList = false;
      boolean allQuestions = false;

      // A visible chart is treated as covering every question, whatever its data set holds.
      if (chart.isVisible()) {
        emptyList = true;
      }

      // A single negative number in the data set stands for all questions
      if (!emptyList) {
        // A data set holding exactly one negative number, such as [-1], also means all questions;
        // allQuestions then forces the data set to be rewritten below.
        if (chart.getDataSet() != null && chart.getDataSet().size() == 1 && chart.getDataSet().get(0).intValue() < 0) {
          emptyList = true;
          allQuestions = true;
        }
      }

      // Builds the list 1..sessionCount, for example [1, 2, 3] for three questions. The chart's
      // own data set is replaced only when it is missing, has a different size or was the negative
      // marker, but the flag-3 check below always uses this built list.
      if (emptyList) {
        // Use all questions.
        data = new IntList();
        for (int j = 1; j <= sessionCount; j++) {
          data.add(new Integer(j));
        }

        if ((chart.getDataSet() == null) || (chart.getDataSet().size() != sessionCount) || (allQuestions)) {
          chart.setDataSet(data);
          setModified(true);
        }

        // Makes the chart visible, so later validate calls take this branch directly.
        chart.setVisible(true);

      } else if (chart.getDataSet().size() > sessionCount) {
        logger.debug(StringTable.get(205690) + chart.getChartTitle() + StringTable.get(205728) + getHeader() + StringTable.get(205742) + chart.getDataSet().size() +
                StringTable.get(205787) + sessionCount + StringTable.get(325));

        chart.setReversed(false);

      } else {
        // Check if no question no. is larger than no. of available questions.

        for (int j = 0; j < data.size(); j++) {
          if (data.get(j).intValue() > sessionCount) {
            logger.debug(StringTable.get(205690) + chart.getChartTitle() + StringTable.get(205728) + getHeader() + StringTable.get(205821) + data.get(j).intValue() +
                    StringTable.get(205787) + sessionCount + StringTable.get(325));
            chart.setReversed(false);
          }
        }
      }

      // Charts with flag 3 need exactly two questions of a suitable type.
      if (chart.isFlagSet(3)) {
        if (data.size() != 2) {
          logger.debug(StringTable.get(205850) + chart.getChartTitle() + StringTable.get(205728) + getHeader() + StringTable.get(205889) + data.size());
          chart.setReversed(false);
        } else {

          try {
            int questionNo1 = data.get(0);
            int questionNo2 = data.get(1);

            // An IllegalArgumentException raised by these lookups is caught below and fails the
            // chart instead of aborting validation.
            if (questionNo1 > survey.getQuestionCount() || questionNo2 > survey.getQuestionCount()) {
              // Question no. larger than no. of available questions.

              logger.debug(StringTable.get(205850) + chart.getChartTitle() + StringTable.get(205728) + getHeader() + StringTable.get(205960) + questionNo1 + StringTable.get(205985) + questionNo2 +
                      StringTable.get(205999));
              chart.setReversed(false);
            } else {

              // Question types 4, 2 and 0 are not allowed here.

              Question q1 = survey.getQuestionAt(questionNo1);
              Question q2 = survey.getQuestionAt(questionNo2);

              // The chart fails if either question is a matrix, numeric or untyped question.
              if ((q1.getQuestionType() == Question.QUESTION_MATRIX) || (q1.getQuestionType() == Question.QUESTION_NUMERIC) || (q1.getQuestionType() == Question.QUESTION_NO_TYPE) || (q2.getQuestionType() == Question.QUESTION_MATRIX) || (q2.getQuestionType() == Question.QUESTION_NUMERIC) ||
                      (q2.getQuestionType() == Question.QUESTION_NO_TYPE)) {
                chart.setReversed(false);
              }
            }
          } catch (IllegalArgumentException e) {
            logger.debug(StringTable.get(205850) + chart.getChartTitle() + StringTable.get(205728) + getHeader() + StringTable.get(206025) + e.toString());
            chart.setReversed(false);
          }
        }
      }

      if (!chart.isReversed()) {
        setHasWarnings(false);
      }
    }

    // Each filter in a group is matched to a survey question by filter.getFlag(); a missing
    // question or a filter not valid for that question disables the group. Groups with filters are
    // never set back to enabled here, so one disabled by an earlier run stays disabled.
    if (groups != null) {
      ArrayList list = survey.getQuestions();

      for (int i = 0; i < groups.size(); i++) {
        ReportSpec spec = groups.get(i);
        ArrayList contains = spec.getItems();

        if (contains == null) {
          spec.setEnabled(true);
        } else {
          for (int j = 0; j < contains.size(); j++) {
            ValidatorSettings filter = (ValidatorSettings) contains.get(j);
            Question question = Utilities.findQuestion(list, filter.getFlag());

            if (question == null) {
              logger.debug(StringTable.get(206068) + spec.getName() + StringTable.get(205728) + getHeader() + StringTable.get(206104) + filter.getText() + StringTable.get(206165));
              spec.setEnabled(false);
            } else if (!ValidatorSettings.isValidFor(filter, question)) {
              logger.debug(StringTable.get(206068) + spec.getName() + StringTable.get(205728) + getHeader() + StringTable.get(206196) + filter.getText() +
                      StringTable.get(206230));
              spec.setEnabled(false);
            }
          }
        }

        if (!spec.isEnabled()) {
          setHasWarnings(false);
        }
      }
    }

    return getHasWarnings();
  }

  /**
   * The store delete runs before the in-memory clear, so if it throws, the items list is left as
   * it was.
   */
  public void clearItems() throws SurveyException {
    try {
      recordTouch();

      new ReportElementDao().deleteProgress(surveyId);
      items.clear();
      setModified(true);

      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205663));
      throw ex;
    }
  }

  /**
   * The store delete runs only when groups exist. modified is set after validate, so an exception
   * from validate leaves the flag as it was.
   */
  public void resetGroups() throws SurveyException {
    try {
      recordTouch();

      setModifiedTime(SystemClock.getCurrentTime());

      if (groups != null) {
        new ReportFilterStore().deleteReport(surveyId);
        groups.clear();
      }

      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }

      setModified(true);
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205637));
      throw ex;
    }
  }

  protected void clearStoredData() throws SurveyException {
    try {
      // Casting null to Connection selects the deleteReportRespondents overload that takes a
      // Connection.
      new ReportFilterStore().deleteReportRespondents(surveyId, (Connection) null);
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205613));
      throw ex;
    }
  }

  /**
   * items.get runs before the store update, so an out-of-range index reaches the
   * IllegalArgumentException branch after recordTouch but before any item row is written.
   */
  public void removeItem(int index) throws IllegalArgumentException, SurveyException {
    try {
      recordTouch();

      new ReportElementDao().updateProgress(items.get(index), index, surveyId);
      items.remove(index);
      setModified(true);

      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(StringTable.get(205565) + e.toString());
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205590));
      throw ex;
    }
  }

  /**
   * The group is saved to the store before it is removed from memory; an out-of-range index fails
   * after lastTouched and modifiedTime have already been stamped.
   */
  public void removeGroup(int index) throws IllegalArgumentException, SurveyException {
    try {
      recordTouch();

      setModifiedTime(SystemClock.getCurrentTime());

      new ReportFilterStore().saveReport(groups.get(index));

      groups.remove(index);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }

      setModified(true);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(StringTable.get(205519) + e.toString());
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205543));
      throw ex;
    }
  }

  /**
   * Replaces the list without setting modified or running validate, unlike setGroups.
   */
  public void setItems(ArrayList list) {
    items = list;
  }

  /**
   * Declares SurveyException but neither throws it nor calls anything that does; it stamps
   * modifiedTime and sets modified.
   */
  public void setGroups(ArrayList list) throws SurveyException {
    groups = list;
    setModifiedTime(SystemClock.getCurrentTime());
    setModified(true);
  }

  /**
   * Both charts are fetched before the store call, so the last index fails before storage changes:
   * with three charts, index 2 asks for index 3. Moves do not set the modified flag.
   */
  public void moveItemDown(int index) throws IllegalArgumentException, SurveyException {
    try {
      recordTouch();

      ChartAttributes first = items.get(index);
      ChartAttributes second = items.get(index + 1);

      new ReportElementDao().setProgress(second.getId(), first.getId());

      // Swap chart
      items.set(index, second);
      items.set(index + 1, first);

      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(StringTable.get(205467) + e.toString());
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205494));
      throw ex;
    }
  }

  /**
   * Mirrors moveItemDown: index 0 fails on get(-1), and the chart at index swaps with the one
   * before it.
   */
  public void moveItemUp(int index) throws IllegalArgumentException, SurveyException {
    try {
      recordTouch();

      ChartAttributes first = items.get(index - 1);
      ChartAttributes second = items.get(index);

      new ReportElementDao().setProgress(second.getId(), first.getId());

      // Swap chart
      items.set(index - 1, second);
      items.set(index, first);

      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(StringTable.get(205419) + e.toString());
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205444));
      throw ex;
    }
  }

  /**
   * Writes the given chart to the store and sets modified, without looking the chart up in or
   * replacing it in the items list.
   */
  public void updateItem(ChartAttributes item) throws SurveyException {
    try {
      recordTouch();

      new ReportElementDao().saveProgress(item, surveyId);
      setModified(true);

      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205396));
      throw ex;
    }
  }

  /**
   * Passes null as the first argument to replaceChildren, and leaves both the items list and the
   * modified flag unchanged.
   */
  public void deleteItem(ChartAttributes item) throws SurveyException {
    try {
      recordTouch();

      new ReportElementDao().replaceChildren(null, item, surveyId);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205363));
      throw ex;
    }
  }

  /**
   * Like addGroup, the report's number and modifiedTime receive the same clock reading, here
   * before the store update.
   */
  public void updateGroup(ReportSpec report) throws SurveyException {
    try {
      recordTouch();

      long currentTime = SystemClock.getCurrentTime();
      report.setNumber(currentTime);
      setModifiedTime(currentTime);

      new ReportFilterStore().updateReport(report);
      validate();
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheRegistry.refreshRecord(surveyId);
      }

      setModified(true);
    } catch (SurveyException ex) {
      ex.addMessage(StringTable.get(205341));
      throw ex;
    }
  }

  public Stats getDebug() {
    return stats;
  }

  public LocaleMessages getTemplate() {
    return template;
  }

  public void setTemplate(LocaleMessages template) {
    this.template = template;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public long getLastTouched() {
    return lastTouched;
  }

  protected void touch() {
    lastTouched = SystemClock.getCurrentTime();
  }

  public void setLastTouched(long lastTouched) {
    this.lastTouched = lastTouched;
  }

  /**
   * Failures of updateLastFilledDate are logged and swallowed, so the edit that called this still goes
   * ahead.
   */
  protected void recordTouch() {
    // lastTouched advances in memory before the store call, so it keeps the new time even when the
    // update fails and only the warning is logged.
    lastTouched = SystemClock.getCurrentTime();
    try {
      new ReportDao().updateLastFilledDate(surveyId, lastTouched);
    } catch (SurveyException ex) {
      logger.warn(StringTable.get(186600) + Utilities.getStackTraceAsString(ex));
    }
  }

  /**
   * A missing name gives 0, which cannot be told apart from a variable stored as 0.
   */
  public long getVariable(String name) {
    Long variable = variables.get(name);
    if (variable == null) {
      return 0;
    } else {
      return variable.longValue();
    }
  }

  /**
   * The order of the values follows HashMap iteration and is not defined.
   */
  public Long[] getVariableValues() {
    int size = variables.size();
    return variables.values().toArray(new Long[size]);
  }

  public void clearVariables() {
    variables.clear();
  }

  public void setVariable(String name, long value) {
    variables.put(name, new Long(value));
  }

  /**
   * Removes the first name found holding the value. When none matches, remove(null) is called,
   * which changes nothing unless a variable was stored under a null name.
   */
  public void removeVariable(long value) {
    variables.remove(findVariableName(value));
  }

  /**
   * Scans a snapshot of the names one by one. When two names share a value, for example a=5 and
   * b=5, which one is returned depends on HashMap order.
   */
  public String findVariableName(long value) {
    String[] keys = variables.keySet().toArray(new String[variables.size()]);

    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      Long val = variables.get(key);

      if (val != null && val.longValue() == value) {
        return key;
      }
    }
    return null;
  }

  /**
   * ArrayList.clone copies only the references, so each element is replaced with its own clone; a
   * null list stays null.
   */
  private ArrayList copyGroups() throws CloneNotSupportedException {
    if (groups == null) {
      return null;
    }

    ArrayList list = (ArrayList) groups.clone();
    for (int i = 0; i < list.size(); i++) {
      list.set(i, ((ReportSpec) list.get(i)).clone());
    }

    return list;
  }

  /**
   * The new map is sized to match, and each ValueStore is cloned so the copy and the original
   * never share a question value.
   */
  private LongKeyMap copyQuestionMap() throws CloneNotSupportedException {
    if (questionMap == null) {
      return null;
    }

    LongKeyMap newMap = new LongKeyMap(questionMap.size());

    for (long key : (Set<Long>) questionMap.keySet()) {
      newMap.put(key, (ValueStore) ((ValueStore) questionMap.get(key)).clone());
    }

    return newMap;
  }

  /**
   * Same pattern as copyGroups: a shallow list copy, then each chart replaced by its clone.
   */
  private ArrayList copyItems() throws CloneNotSupportedException {
    if (items == null) {
      return null;
    }

    ArrayList list = (ArrayList) items.clone();
    for (int i = 0; i < list.size(); i++) {
      list.set(i, ((ChartAttributes) list.get(i)).clone());
    }

    return list;
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public long getParentId() {
    return parentId;
  }

  public void setCreatedTime(long createdTime) {
    this.createdTime = createdTime;
  }

  public void setParentId(long parentId) {
    this.parentId = parentId;
  }

  public ChartSettings getAttributes() {
    return attributes;
  }

  public void setAttributes(ChartSettings attributes) {
    this.attributes = attributes;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public int getRevision() {
    return revision;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }

  public boolean getPublished() {
    return published;
  }

  public void setPublished(boolean published) {
    this.published = published;
  }

  /**
   * Called by the constructor. Calling it again overwrites any changed values for these keys with
   * the defaults, while other keys are kept.
   */
  public void initDefaults() {
    putTranslation(StringTable.get(185466), StringTable.get(71398));
    putTranslation(StringTable.get(185486), StringTable.get(71398));
    putTranslation(StringTable.get(185506), StringTable.get(71398));
    putTranslation(StringTable.get(185529), StringTable.get(71398));
    putTranslation(StringTable.get(185551), ReportKeys.SYSTEM_ENCODING);
    putTranslation(StringTable.get(185563), StringTable.get(185580));
    putTranslation(StringTable.get(185582), "");
    putTranslation(StringTable.get(185605), StringTable.get(71044));
    putTranslation(StringTable.get(185631), StringTable.get(185652));
    putTranslation(StringTable.get(185654), "");
    putTranslation(StringTable.get(185675), StringTable.get(71044));
    putTranslation(StringTable.get(185691), StringTable.get(185709));
    putTranslation(StringTable.get(185711), StringTable.get(185736));
    putTranslation(StringTable.get(185738), ReportKeys.LABEL_1);
    putTranslation(StringTable.get(185761), ReportKeys.LABEL_2);
    putTranslation(StringTable.get(185781), ReportKeys.LABEL_3);
    putTranslation(StringTable.get(185805), ReportKeys.LABEL_4);
    putTranslation(StringTable.get(185828), ReportKeys.LABEL_5);
    putTranslation(StringTable.get(185848), ReportKeys.LABEL_6);
    putTranslation(StringTable.get(185871), ReportKeys.LABEL_7);
    putTranslation(StringTable.get(185893), ReportKeys.LABEL_8);
    putTranslation(StringTable.get(185912), ReportKeys.LABEL_9);
    putTranslation(StringTable.get(185929), ReportKeys.LABEL_10);
    putTranslation(StringTable.get(185946), ReportKeys.LABEL_11);
    putTranslation(StringTable.get(185962), ReportKeys.LABEL_12);
    putTranslation(StringTable.get(185976), ReportKeys.LABEL_13);
    putTranslation(StringTable.get(185990), ReportKeys.LABEL_14);
    putTranslation(StringTable.get(186009), StringTable.get(426));
    putTranslation(StringTable.get(186030), StringTable.get(186049));
  }

  /**
   * Concatenates every chart's data set before sorting, so duplicates are kept: two charts that
   * both use question 3 contribute 3 twice.
   */
  public IntList collectItemValues() {
    IntList list = new IntList();

    for (int i = 0; i < getItemCount(); i++) {
      ChartAttributes attribute = getItem(i);
      list.addAll(attribute.getDataSet());
    }

    list.sort();

    return list;
  }

  public boolean getValidated() {
    return validated;
  }

  protected void setValidated(boolean validated) {
    this.validated = validated;
  }

  /**
   * True only when the statistics record an end time greater than zero and at least one chart
   * exists.
   */
  public boolean hasContent() {
    return getDebug().getEndTime() > 0 && items.size() > 0;
  }

  /**
   * Returns the shared instance; clone copies this reference, so a copy and its original use the
   * same format object.
   */
  public SimpleDateFormat getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat(SimpleDateFormat dateFormat) {
    this.dateFormat = dateFormat;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }
}
