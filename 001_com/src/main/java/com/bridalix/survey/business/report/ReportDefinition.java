package com.bridalix.survey.business.report;

import app.filter.TypedArray;
import app.report.ValueStore;
import app.survey.store.ReportDao;
import app.survey.store.ReportElementStore;
import app.survey.store.ReportFilterRepository;
import app.survey.store.ReportQuestionStore;

import errors.SurveyException;

import com.bridalix.survey.constants.DelimitedExportConstants;

import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.Utilities;
import com.bridalix.util.TypedList;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * <P>This class represents one report definition. A report definition holds
 * the report elements, the respondent groups and the properties of a
 * report.</P>
 */
public class ReportDefinition implements Cloneable {

   // Fields
   
   /**
    * This is the logger for this class.
    */
   protected static Logger log = Logger.getLogger(I.I_2.I(333041));
   
   /**
    * This is the sequence id of this definition.
    */
   private long sequenceId;
   
   /**
    * This is the survey id of this definition. It is reset to 0 on clones.
    */
   private long surveyId;
   
   /**
    * This is the data bean of this report.
    */
   private ReportDataBean dataBean;
   
   /**
    * This is the double calculation flag.
    */
   private boolean doubleFlag;
   
   /**
    * This is the strict flag. It is true by default.
    */
   private boolean strict = true;
   
   /**
    * This is the report title.
    */
   private String reportTitle;
   
   /**
    * This is the container for report element definitions.
    */
   private ArrayList elements = new ArrayList();
   
   /**
    * This flag is true when the definition has changed.
    */
   private boolean dirty;
   
   /**
    * This is the container of respondent groups.
    */
   private ArrayList groups;
   
   /**
    * This is the subtitle of the report.
    */
   private String subtitle;
   
   /**
    * This is the name of the report.
    */
   private String reportName;
   
   /**
    * This is the question number text.
    */
   private String questionNumberText;
   
   /**
    * This is the ready flag of the report.
    */
   private boolean ready;
   
   /**
    * This is the type of the report.
    */
   private String reportType;
   
   /**
    * This is the report id of this definition.
    */
   private long reportId;
   
   /**
    * This is the state of the report.
    */
   private int state;
   
   /**
    * This is the timestamp of this definition.
    */
   private long timestamp;
   
   /**
    * This flag is set by the validate() method.
    */
   private boolean valid;
   
   /**
    * This is the time of the last change of the groups.
    */
   private long touchTime;
   
   /**
    * This is the tracking level of this report.
    */
   private int level;
   
   /**
    * This is the loaded flag of this definition.
    */
   private boolean loaded;
   
   /**
    * This is the time when the report was last saved.
    */
   private long lastSaveTime;
   
   /**
    * This is the locked flag.
    */
   private boolean locked;
   
   /**
    * This is the description of the report.
    */
   private String description;
   
   /**
    * This is the id of the parent report of this report.
    */
   private long parentId;
   
   /**
    * This is the version of the report.
    */
   private long version;
   
   /**
    * This is the date format used for printing out dates.
    */
   private SimpleDateFormat dateFormat;
   
   /**
    * This is the time zone used for converting time to calendar dates.
    */
   private TimeZone timeZone;
   
   /**
    * This is the locale of the report.
    */
   private Locale locale;
   
   /**
    * This is the object containing the labels of the report.
    */
   private ReportTexts settings;
   
   /**
    * This is a general property container.
    */
   private StringMap properties;
   
   /**
    * This is the assigned template resource info object.
    */
   private PortalTemplate renderer;
   
   /**
    * This is the time when this report definition was created.
    */
   private long createdTime;
   
   /**
    * This is the modified time.
    */
   private long modifiedTime;
   
   /**
    * This is an element id to ReportRules map.
    */
   private LongKeyMap elementsById;
   
   /**
    * This map contains named id values.
    */
   private HashMap namedValues;
   
   /**
    * This map holds score percent values by score id.
    */
   private LongKeyMap scores;
   
   /**
    * This is the closed flag.
    */
   private boolean closed;

   /**
    * This flag map contains boolean values by flag id.
    */
   private LongKeyMap flags;
   
   // Constants
   /**
    * This is the default sequence id.
    */
   public final static long DEFAULT_ID = 5L;
   
   /**
    * State value 0.
    */
   public final static int STATE_ZERO = 0;
   
   /**
    * State value 0.
    */
   public final static int STATE_NEW = 0;
   
   /**
    * State value 1.
    */
   public final static int STATE_ONE = 1;
   
   /**
    * State value 1.
    */
   public final static int STATE_ACTIVE = 1;
   
   public final static int MAX_RECORDS = 100;
   
   // Constructors
   
   /**
    * Creates a new instance of this class with the surveyId attribute 0.
    */
   public ReportDefinition() {
      
      this.sequenceId = DEFAULT_ID;
      this.dataBean = new ReportDataBean();
      this.elementsById = new LongKeyMap();
      this.namedValues = new HashMap();
      this.scores = new LongKeyMap();
      this.flags = new LongKeyMap();
      
      // The property map must exist before initDefaults runs, because that method writes through
      // putProperty.
      this.properties = new StringMap();
      
      initFormats();
      initDefaults();
   }
   
   /**
    * Sets the default locale, time zone and date format.
    */
   private void initFormats() {
      
      // The locale is fixed to US, whatever the JVM default locale is.
      this.locale = Locale.US;
      this.timeZone = TimeZone.getDefault();
      // Style 3 is DateFormat.SHORT for both date and time. The format keeps the zone it was
      // created with; later calls to setTimeZone do not change it.
      this.dateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(3, 3, this.locale);
   }
   
   /**
    * Creates a new instance of this class with the specified surveyId.
    */
   public ReportDefinition(long aoSurveyId) {
      
      this();
      this.surveyId = aoSurveyId;
   }
   
   /**
    * Returns a deep copy of this definition. The copy has surveyId 0, a new
    * data bean, no named values, reset times and is marked dirty.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      
      // super.clone() copies every field by reference. Only the fields reassigned below get their
      // own copies; dateFormat, locale, timeZone and renderer stay shared with the original, so
      // changing one of them on either object affects both.
      ReportDefinition that = (ReportDefinition)super.clone();
      that.surveyId = 0L;
      // The constructors never set settings, so setSettings must have been called before cloning,
      // or this line throws NullPointerException.
      that.settings = (ReportTexts)this.settings.clone();
      that.properties = (StringMap)this.properties.clone();
      that.elements = cloneElements();
      that.elementsById = cloneElementsById();
      that.scores = this.scores.copy();
      that.flags = this.flags.copy();
      that.groups = cloneGroups();
      // Named values are not carried over; the copy starts with an empty map.
      that.namedValues = new HashMap();
      // The copy gets a fresh data bean, so hasData() on it is false until that bean is filled.
      that.dataBean = new ReportDataBean();
      // Marked dirty and all times cleared so the copy is treated as new and unsaved.
      that.dirty = true;
      that.createdTime = 0L;
      that.modifiedTime = 0L;
      that.touchTime = 0L;
      that.timestamp = 0L;
      that.lastSaveTime = 0L;
      
      return that;
   }
   
   /**
    * Enables a score with the value 0 or removes it.
    */
   public void setScoreEnabled(int scoreId, boolean enable) {
      
      // Enabling stores 0.0. Disabling removes the entry, so getScore falls back to its default of
      // 100.
      if (enable)
         this.scores.put(scoreId, new Double(0.0));
      else
         this.scores.remove(scoreId);
   }
   
   /**
    * Sets the score percent value for the specified score id. Negative values
    * become 1.0 and values of 100 and above become 99.0.
    */
   public void setScore(int scoreId, double value) {
      
      // Worked values: -5 becomes 1.0, 100 and 150 become 99.0, and 0 and 99.5 are kept. Stored
      // values therefore lie from 0 up to below 100. NaN fails both tests and is stored as is.
      if (value < 0.0)
         value = 1.0;
      else if (value >= 100.0)
         value = 99.0;
      
      this.scores.put(scoreId, new Double(value));
   }
   
   /**
    * Returns true if the specified score has been enabled.
    */
   public boolean hasScore(int scoreId) {
      
      Double n = (Double)this.scores.get(scoreId);
      
      if (n == null)
         return false;
      
      // setScore and setScoreEnabled never store a negative value, so any stored score counts as
      // enabled.
      return n.doubleValue() >= 0.0;
   }
   
   /**
    * Sets the value of the specified flag.
    */
   public void setFlag(int flagId, boolean value) {
      
      this.flags.put(flagId, new Boolean(value));
   }
   
   /**
    * Returns the value of the specified flag, or false when the flag isn't
    * registered.
    */
   public boolean isFlagSet(int flagId) {
      
      // A flag that was never set reads the same as one set to false.
      Boolean b = ((Boolean)this.flags.get(flagId));
      
      if (b == null)
         return false;
      
      return b.booleanValue();
   }
   
   /**
    * Removes all flags from the report definition.
    */
   public void clearFlags() {
      
      this.flags.clear();
   }
   
   /**
    * Returns the score value associated with the specified score identifier,
    * or 100 when none is set.
    */
   public double getScore(int scoreId) {
      
      // The default of 100 is a value setScore itself can never store, since it clamps to 99.0 at
      // most.
      Double n = (Double)this.scores.get(scoreId);
      
      if (n == null)
         // Return default score
         return 100.0;
      
      return n.doubleValue();
   }
   
   /**
    * Returns true if the state of this definition is STATE_ONE.
    */
   public boolean isStateOne() {
      return this.state == ReportDefinition.STATE_ONE;
   }
   
   /**
    * Returns true if the state of this definition is STATE_ZERO.
    */
   public boolean isStateZero() {
      // STATE_NEW has the same value 0, and state starts at 0, so a new definition also reads as
      // state zero.
      return this.state == ReportDefinition.STATE_ZERO;
   }

   /**
    * Returns this definition's elements by id map.
    */
   public LongKeyMap getElementsById() {
      
      return this.elementsById;
   }

   /**
    * Sets the double calculation flag as specified.
    */
   public void setDoubleFlag(boolean aoDoubleFlag) {
      
      this.doubleFlag = aoDoubleFlag;
   }

   /**
    * Sets the strict flag.
    * 
    * @param aoStrict The flag value.
    */
   public void setStrict(boolean aoStrict) {
      
      this.strict = aoStrict;
   }

   /**
    * Sets the report title to be used.
    */
   public void setReportTitle(String aoReportTitle) {
      
      this.reportTitle = aoReportTitle;
   }
   
   /**
    * Appends an element to this definition without marking it dirty.
    */
   public void appendElement(ReportElement aoElement) {
      
      this.elements.add(aoElement);
   }
   
   /**
    * Sets the dirty flag.
    */
   public void setDirty(boolean aoDirty) {
      
      this.dirty = aoDirty;
   }
   
   /**
    * Sets the subtitle of the report.
    */
   public void setSubtitle(String aoSubtitle) {
      
      this.subtitle = aoSubtitle;
   }
   
   /**
    * Sets the name of the report.
    */
   public void setReportName(String aoReportName) {
      
      this.reportName = aoReportName;
   }
   
   /**
    * Sets the question number text.
    */
   public void setQuestionNumberText(String aoQuestionNumberText) {
      
      this.questionNumberText = aoQuestionNumberText;
   }
   
   /**
    * Sets the ready flag.
    */
   public void setReady(boolean aoReady) {
      this.ready = aoReady;
   }
   
   /**
    * Sets the touch time of the report.
    */
   private void setTouchTime(long touchTime) {
      this.touchTime = touchTime;
   }
   
   /**
    * Sets the report type.
    */
   public void setReportType(String aoReportType) {
      
      this.reportType = aoReportType;
   }
   
   /**
    * Upserts the report property named as specified using the value specified.
    */
   public void putProperty(String aoName, String aoValue) {
      
      this.properties.put(aoName, aoValue);
   }
   
   /**
    * Sets the sequence id of this definition.
    */
   public void setSequenceId(long aoSequenceId) {
      
      this.sequenceId = aoSequenceId;
   }
   
   /**
    * Sets the surveyId of this definition.
    */
   public void setSurveyId(long aoSurveyId) {
      
      this.surveyId = aoSurveyId;
   }
   
   /**
    * Sets the report id of this definition.
    */
   public void setReportId(long aoId) {
      
      this.reportId = aoId;
   }
   
   /**
    * Sets the timestamp of this definition.
    */
   public void setTimestamp(long aoTimestamp) {
      
      this.timestamp = aoTimestamp;
   }
   
   /**
    * Sets the valid flag of this definition.
    */
   public void setValid(boolean aoValid) {
      
      this.valid = aoValid;
   }
   
   /**
    * Returns the double calculation flag.
    */
   public boolean isDoubleFlag() {
      return this.doubleFlag;
   }
   
   /**
    * Returns the strict flag.
    */
   public boolean isStrict() {
      return this.strict;
   }
   
   /**
    * Returns the report title for this report.
    */
   public String getReportTitle() {
      
      return this.reportTitle;
   }
   
   /** 
    * Returns the element at the specified index.
    */
   public ReportElement getElement(int aoIndex) throws IllegalArgumentException {
      // Negative or too large indexes are reported as IllegalArgumentException with the original
      // message appended.
      try {
         return (ReportElement)this.elements.get(aoIndex);
      } catch (IndexOutOfBoundsException e) {
         throw new IllegalArgumentException(I.I_2.I(352212) + e.toString());
      }
   }
   
   /**
    * Returns the number of elements defined in the report.
    */
   public int getElementCount() {
      
      return this.elements.size();
   }
   
   /**
    * Returns all of this report's ReportElements.
    */
   public ArrayList getElements() {
      // This returns the live list. Changes made through it bypass the dirty flag and validation.
      return this.elements;
   }
   
   /**
    * Returns the respondent group at the specified index.
    */
   public ReportFilter getGroup(int aoIndex) throws IllegalArgumentException {
      
      try {
         return (ReportFilter)this.groups.get(aoIndex);
      } catch (IndexOutOfBoundsException e) {
         throw new IllegalArgumentException(I.I_2.I(352191) + e.toString());
      }
   }
   
   /**
    * Returns the number of groups defined in the report, or zero when no
    * groups have been defined.
    */
   public int getGroupCount() {
      
      if (this.groups != null)
         return this.groups.size();
      else
         return 0;
   }
   
   /**
    * Returns all respondent groups in the report.
    */
   public ArrayList getGroups() {
      // This returns null while no group has been added or set.
      return this.groups;
   }
   
   /**
    * Returns the report subtitle.
    */
   public String getSubtitle() {
      return this.subtitle;
   }
   
   /**
    * Returns the report name.
    */
   public String getReportName() {
      return this.reportName;
   }
   
   /**
    * Returns the question number text.
    */
   public String getQuestionNumberText() {
      return this.questionNumberText;
   }
   
   /**
    * Returns the ready flag.
    */
   public boolean isReady() {
      return this.ready;
   }
   
   /**
    * Returns the report rules associated with the specified element id.
    */
   public ReportRules getElementById(long aoId) {
      
      return ((ReportRules)this.elementsById.get(aoId));
   }
   
   /**
    * Puts the specified report rules to the identifier specified.
    */
   public void putElementById(long aoId, ReportRules aoElement) {
      
      this.elementsById.put(aoId, aoElement);
   }
   
   /**
    * Saves the report rules associated with the specified identifier.
    */
   public void saveElementById(long aoId) throws SurveyException {
      
      try {
         touch();
         // An id with no rules registered passes null to the store.
         new ReportQuestionStore().saveQuestion(surveyId, aoId, toValueStore(getElementById(aoId)));
         
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(352163));
         throw e;
      }
   }
   
   /**
    * Copies the rules into the store's ValueStore, member by member as the two classes stand
    * (label, default rule, text/choice/number maps, rule and answer rule maps); null stays null.
    */
   private static ValueStore toValueStore(ReportRules rules) {
      
      if (rules == null)
         return null;
      ValueStore store = new ValueStore();
      store.setText(rules.getLabel());
      if (rules.getDefaultRule() != null)
         store.setValues(new TypedArray(rules.getDefaultRule().getType(), rules.getDefaultRule().toString()));
      store.setPrimaryTexts(rules.getTextMap());
      store.setSecondaryTexts(rules.getChoiceMap());
      store.setTertiaryTexts(rules.getNumberMap());
      for (Object key : rules.getRuleMap().keySet()) {
         TypedList rule = rules.getRule((String)key);
         store.putPrimaryArray((String)key, rule == null ? null : new TypedArray(rule.getType(), rule.toString()));
      }
      for (Object key : rules.getAnswerRules().keySet()) {
         TypedList rule = rules.getAnswerRule((String)key);
         store.putSecondaryArray((String)key, rule == null ? null : new TypedArray(rule.getType(), rule.toString()));
      }
      return store;
   }
   
   /**
    * Sets the last save time to the current time.
    */
   protected void touch() {
      
      // Unlike recordSave, this changes only the in-memory time and writes nothing to the store.
      this.lastSaveTime = SystemClock.getCurrentTime();
   }
   
   /**
    * Returns the touch time of the report.
    */
   protected long getTouchTime() {
      return this.touchTime;
   }

   /**
    * Returns the report type.
    */
   public String getReportType() {
      return this.reportType;
   }
   
   /**
    * Returns the property value specified by name or an empty string if
    * it doesn't exist.
    */
   public String getPropertyOrEmpty(String aoName) {
      
      String s = properties.get(aoName);
      return s == null ? "" : s;
   }
   
   /**
    * Returns the property container in this report.
    */
   public StringMap getProperties() {
      return this.properties;
   }
   
   /**
    * Returns the sequenceId.
    */
   public long getSequenceId() {
      return this.sequenceId;
   }
   
   /**
    * Returns the surveyId.
    */
   public long getSurveyId() {
      return this.surveyId;
   }
   
   /**
    * Returns the recommended buffer size, 50K.
    */
   public int getBufferSize() {
      // 50 * 1024 = 51200.
      return 50*1024;
   }
   
   /**
    * Returns the report id.
    */
   public long getReportId() {
      return this.reportId;
   }
   
   /**
    * Returns the timestamp of this definition.
    */
   public long getTimestamp() {
      return this.timestamp;
   }
   
   /**
    * Returns <strong>true</strong> if this definition is valid, as set by
    * the last call of validate().
    */
   public boolean isValid() {
      
      return this.valid;
   }
   
   /**
    * Returns the dirty flag of the report.
    */
   public boolean isDirty() {
      return this.dirty;
   }
   
   /**
    * Appends the specified ReportElement at the end of the elements container
    * and marks the report dirty.
    */
   public void addElement(ReportElement aoElement) {
      
      this.elements.add(aoElement);
      setDirty(true);
   }
   
   /**
    * Appends the specified element and saves it into the underlying data
    * storage.
    */
   public void saveNewElement(ReportElement aoElement) throws SurveyException {
   
      try {
         // The element is added first so that the size passed to the store is its 1-based
         // position. With two existing elements the new one is stored as position 3. If the insert
         // fails, the element stays in the in-memory list.
         addElement(aoElement);
         new ReportElementStore().insertElement(aoElement, this.elements.size(), this.surveyId);
         recordSave();
         // validate() can throw SurveyException too; that exception gets the same message added
         // and is rethrown.
         validate();

         // Change notification is sent only when sync is enabled, and only after the insert and
         // validation have both succeeded.
         if (SystemGlobals.hasEnterpriseFeatures()) {
            
            CacheManager.refreshReport(surveyId);
         }
         
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(352133));
         throw e;
      }
   }
   
   /**
    * Appends the specified ReportFilter at the end of the groups container,
    * gives it an id from the current time and marks the report dirty.
    */
   public void addGroup(ReportFilter aoGroup) {
      
      // The container is created only on the first add, which is why getGroups() may return null
      // until then.
      if (this.groups == null)
         this.groups = new ArrayList(5);
      
      this.groups.add(aoGroup);
      
      // Ids come from the clock, so two groups added within the same clock tick get the same id.
      // The same value becomes the touch time.
      long lnNow = SystemClock.getCurrentTime(); 
      aoGroup.setSurveyId(lnNow);
      
      setTouchTime(lnNow);
      setDirty(true);
   }

   /**
    * Appends the specified group and saves it into the underlying data
    * storage.
    */
   public void saveNewGroup(ReportFilter aoGroup) throws SurveyException {
   
      try {
         // addGroup runs first so the group already has its time-based id when it is inserted.
         addGroup(aoGroup);
         new ReportFilterRepository().insertReportFilter(aoGroup, this.surveyId);
         // The survey fetched for reportId is marked modified before the save is recorded.
         SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), reportId).setHasReportFilters(true);
         recordSave();
         validate();

         if (SystemGlobals.hasEnterpriseFeatures()) {
            
            CacheManager.refreshReport(surveyId);
         }
         
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(352104));
         throw e;
      }
   }
   
   /** 
    * Checks the elements and groups against the questions of the survey and
    * sets the valid flags of the elements, the groups and this report.
    */
   public boolean validate() throws SurveyException {
      
      // The survey is looked up once and its question count is the upper bound for every check
      // below. Question numbers count from 1, so a survey with 5 questions allows 1 to 5.
      SurveyProxy lcSurvey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), reportId);
      int lnMaxQuestionNumber = lcSurvey.getQuestionCount();

      // Assume report definition (including elements) is valid
      setValid(true);

      for (int lnElement = 0; lnElement < elements.size(); lnElement++) {
         
         boolean lnAll = false;
         boolean lnConditionalAll = false;
         ReportElement lcElement = 
            (ReportElement)this.elements.get(lnElement);
         IntegerList lcQuestionNumbers = lcElement.getQuestionNumbers();
         // Each element's flag is reset first, so a failure from an earlier run does not stick
         // once the element is fixed.
         lcElement.setValid(true);

         if (lcElement.getAllQuestions())
            lnAll = true;

         // A single negative question number means all questions
         if (lnAll == false
         && lcElement.getQuestionNumbers() != null
         && lcElement.getQuestionNumbers().size() == 1
         && (lcElement.getQuestionNumbers().get(0).intValue() < 0)) {
            // The conditional flag forces the list to be replaced at the check below even when its
            // size already matches. Example: a survey with 1 question and the list [-1] has size
            // 1, which equals the count, so without this flag the -1 would be kept.
            lnAll = true;
            lnConditionalAll = true;
         }

         if (lnAll) {

            // The expanded list holds 1 to count. For 3 questions it is [1, 2, 3]; for a survey
            // with no questions it is empty.
            lcQuestionNumbers = new IntegerList();

            for (int lnQuestionNumbers = 1;
                 lnQuestionNumbers <= lnMaxQuestionNumber;
                 lnQuestionNumbers++) {

                lcQuestionNumbers.add(new Integer(lnQuestionNumbers));
            }

            // A stored list is only replaced when it is null, differs in size, or was the negative
            // marker. A list of the right size but with other contents is kept unchanged, and only
            // a replacement marks the report dirty.
            if (lcElement.getQuestionNumbers() == null
             || lcElement.getQuestionNumbers().size() != lnMaxQuestionNumber
             || lnConditionalAll) {

               lcElement.setQuestionNumbers(lcQuestionNumbers);
               setDirty(true);
            }

            // After this the element carries the all-questions flag, so later runs take this
            // branch directly instead of relying on the negative marker.
            lcElement.setAllQuestions(true);

         } else {

             // The number of question numbers must not exceed the number of
             // questions in the survey
             if (lcElement.getQuestionNumbers().size() > lnMaxQuestionNumber) {

                log.debug(I.I_2.I(351552) + lcElement.getName()
                        + I.I_2.I(351590) + getReportType()
                        + I.I_2.I(351604) + lcElement.getQuestionNumbers().size()
                        + I.I_2.I(351649) + lnMaxQuestionNumber + I.I_2.I(214637));

                lcElement.setValid(false);

             } else {

                // Every question number must be within the survey's questions
                for (int e = 0; e < lcQuestionNumbers.size(); e++) {

                     // Only the upper bound is tested here. The loop keeps going after the first
                     // failure, so every out-of-range number is logged.
                     if (lcQuestionNumbers.get(e).intValue() > lnMaxQuestionNumber) {

                        log.debug(I.I_2.I(351552) + lcElement.getName()
                                + I.I_2.I(351590) + getReportType()
                                + I.I_2.I(351683) + lcQuestionNumbers.get(e).intValue()
                                + I.I_2.I(351649) + lnMaxQuestionNumber + I.I_2.I(214637));

                        lcElement.setValid(false);
                   }
                }
             }
         }

         // In the all-questions case lcQuestionNumbers is the expanded list, not the stored one.
         // An all-questions element in a survey with exactly 2 questions therefore passes the size
         // test.
         if (lcElement.getReportType(3)) {
             
            // Report type 3 requires exactly two question numbers
            if (lcQuestionNumbers.size() != 2) {
               
                log.debug(I.I_2.I(351712)
                        + lcElement.getName()
                        + I.I_2.I(351590)
                        + getReportType()
                        + I.I_2.I(351751)
                        + lcQuestionNumbers.size());

               lcElement.setValid(false);
               
            } else {
                
                // Questions of type 4, 2 or 0 are not allowed here
                try {
                   int lnQuestionNumber1 = lcQuestionNumbers.get(0);
                   int lnQuestionNumber2 = lcQuestionNumbers.get(1);
               
                   // The bound is checked again so getQuestion is never called with a number above
                   // the count; an element already rejected above can still reach this point.
                   if ((lnQuestionNumber1 > lcSurvey.getQuestionCount())
                    || (lnQuestionNumber2 > lcSurvey.getQuestionCount())) {
                   
                      // At least one of the question numbers exceeds the
                      // number of survey questions
                      log.debug(I.I_2.I(351712)
                      + lcElement.getName()
                      + I.I_2.I(351590)
                      + getReportType()
                      + I.I_2.I(351822)
                      + lnQuestionNumber1
                      + I.I_2.I(351847)
                      + lnQuestionNumber2
                      + I.I_2.I(351861));
                             
                      lcElement.setValid(false);
                   }
                       
                   else {
                   Question lcQuestion1 =
                      lcSurvey.getQuestionAt(lnQuestionNumber1);

                   Question lcQuestion2 =
                      lcSurvey.getQuestionAt(lnQuestionNumber2);

                   // Either question having one of the values 4, 2 or 0 makes the element invalid.
                   // Both questions must pass.
                   if (
                       (
                           lcQuestion1.getQuestionType() == Question.QUESTION_MATRIX
                        || lcQuestion1.getQuestionType() == Question.QUESTION_NUMERIC
                        || lcQuestion1.getQuestionType() == Question.QUESTION_NO_TYPE
                       )
                    ||
                       (
                           lcQuestion2.getQuestionType() == Question.QUESTION_MATRIX
                        || lcQuestion2.getQuestionType() == Question.QUESTION_NUMERIC
                        || lcQuestion2.getQuestionType() == Question.QUESTION_NO_TYPE
                       )
                    ) {

                       // Question types are not correct
                       lcElement.setValid(false);
                    }
                   }

                } catch (IllegalArgumentException e) {

                    // An IllegalArgumentException raised inside the try marks only this element
                    // invalid and is logged; validation continues with the next element.
                    log.debug(I.I_2.I(351712)
                            + lcElement.getName()
                            + I.I_2.I(351590)
                            + getReportType()
                            + I.I_2.I(351887)
                             + e.toString()
                    );

                    lcElement.setValid(false);
                }
            }
         }

         // A non-valid element makes the report invalid
         if (lcElement.getValid() == false)
            setValid(false);

      } // Element loop ends

      // A null groups container means no group was ever set or added, and the filter pass is
      // skipped.
      if (groups != null) {

         ArrayList lcQuestions = lcSurvey.getQuestions();

         for (int lnFilter = 0; lnFilter < groups.size(); lnFilter++) {

            ReportFilter lcFilter =
               (ReportFilter)groups.get(lnFilter);

            ArrayList lcConstraints = lcFilter.getQuestions();

            // A filter with no constraints is always valid. A filter that has constraints is only
            // ever set invalid in this loop, never back to valid, so it keeps its earlier flag
            // unless a constraint fails.
            if (lcConstraints == null) {
               lcFilter.setValid(true);
            }

            else {

               for (int c = 0; c < lcConstraints.size(); c++) {

                  QuestionCondition lcConstraint = 
                     (QuestionCondition)lcConstraints.get(c);

                  // The constraint's type is the key used to find its question in the survey.
                  Question lcQuestion =
                     Utilities.findQuestion(lcQuestions, lcConstraint.getQuestionId());

                  if (lcQuestion == null) {

                     log.debug(I.I_2.I(351930) + lcFilter.getFilterName()
                        + I.I_2.I(351590) + getReportType()
                        + I.I_2.I(351966) + lcConstraint.getConditionName()
                        + I.I_2.I(352027));

                     lcFilter.setValid(false);

                  } else if (QuestionCondition.isValidCondition(lcConstraint, lcQuestion) == false) {

                      log.debug(I.I_2.I(351930) + lcFilter.getFilterName() 
                        + I.I_2.I(351590) + getReportType()
                        + I.I_2.I(352058) + lcConstraint.getConditionName()
                        + I.I_2.I(352092));

                     lcFilter.setValid(false);

                  }
               }
            }

            // A non-valid group makes the report invalid
            if (lcFilter.getValid() == false) {
               setValid(false);
            }
         }
      }

      // The result is also kept in the valid flag, so isValid() returns it until the next call.
      return isValid();
   }
   
   /**
    * Removes all the report elements in this report.
    */
   public void removeAllElements() throws SurveyException {
      
      try {
         // The save is recorded before the delete. The in-memory list is cleared only after the
         // store delete succeeds, so a failure leaves it intact.
         recordSave();
         new ReportElementStore().deleteElementsOfReport(surveyId);
         
         this.elements.clear();
         setDirty(true);
         validate();
         
         if (SystemGlobals.hasEnterpriseFeatures()) {
         
            CacheManager.refreshReport(surveyId);
         }
         
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(351525));
         throw e;
      }
   }
   
   /**
    * Removes all groups in this report.
    */
   public void clearGroups() throws SurveyException {
      
      try {
         recordSave();
         // The touch time changes even when there are no groups to remove.
         setTouchTime(SystemClock.getCurrentTime());
         
         // With no groups container there is nothing stored to delete, so the store call is
         // skipped.
         if (this.groups != null) {
            
            new ReportFilterRepository().deleteReportFilters(this.surveyId);
            this.groups.clear();
         }
         
         validate();
         
         if (SystemGlobals.hasEnterpriseFeatures()) {
         
            CacheManager.refreshReport(surveyId);
         }
         
         // Dirty is set last, so a failure in validate or in the store leaves the flag unchanged.
         setDirty(true);
         
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(351499));
         throw e;
      }
   }
   
   /**
    * Removes the respondent links of this report.
    */
   protected void deleteLinks() throws SurveyException {
      
      try {
         new ReportFilterRepository().deleteRespondentLinks(surveyId, (Connection) null);
      
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(351475));
         throw e;
      }
   }

   /**
    * Removes the report element at the specified index.
    */
   public void removeElementAt(int aoIndex)
      throws IllegalArgumentException, SurveyException {
      
      try {
         
         // Remove it from the resource
         recordSave();
         // The get runs after recordSave, so a bad index still records a save before it is turned
         // into an IllegalArgumentException. The in-memory list is changed only after the store
         // call succeeds.
         new ReportElementStore().removeElement((ReportElement)this.elements.get(aoIndex), aoIndex, this.surveyId);
         this.elements.remove(aoIndex);
         setDirty(true);
         validate();
         
         if (SystemGlobals.hasEnterpriseFeatures()) {
         
            CacheManager.refreshReport(surveyId);
         }
         
      } catch (IndexOutOfBoundsException e) {
         throw new IllegalArgumentException(I.I_2.I(351427) + e.toString());
      
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(351452));
         throw e;    
      }
   }
   
   /**
    * Removes the respondent group at the specified index.
    */
   public void removeGroupAt(int aoIndex)
      throws IllegalArgumentException, SurveyException {
      
      try {
         recordSave();
         setTouchTime(SystemClock.getCurrentTime());
         
         // Only index errors are converted. While groups is null this line throws
         // NullPointerException, which is not caught here.
         new ReportFilterRepository().deleteReportFilter((ReportFilter)this.groups.get(aoIndex));

         this.groups.remove(aoIndex);
         validate();
         
         if (SystemGlobals.hasEnterpriseFeatures()) {
         
            CacheManager.refreshReport(surveyId);
         }
         
         setDirty(true);
         
      } catch (IndexOutOfBoundsException e) {
         throw new IllegalArgumentException(I.I_2.I(351381) + e.toString());
      
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(351405));
         throw e;
       }
   }
   
   /**
    * Sets the elements container of this definition.
    */
   public void setElements(ArrayList alElements) {
      
      // Unlike setGroups, this neither marks the report dirty nor touches it, and it does not
      // validate.
      this.elements = alElements;
   }
   
   /**
    * Sets the groups container. Also sets the touch time to the current time
    * and marks the report dirty.
    */
   public void setGroups(ArrayList alGroups) throws SurveyException {
      
      // A null argument is allowed; getGroupCount() then returns 0.
      this.groups = alGroups;
      setTouchTime(SystemClock.getCurrentTime());
      setDirty(true);
   }
   
   /**
    * Moves the element at the specified index down by one. The index argument
    * is the <strong>current index</strong> of the moving element.
    */
    public void moveElementDown(int aoIndex)
      throws IllegalArgumentException, SurveyException {

       try {
           recordSave();
           // Both elements are fetched before any store call. On the last index the second get
           // fails, so nothing is stored or swapped. Example: with 3 elements, index 1 swaps with
           // 2, and index 2 fails.
           ReportElement lcMover = (ReportElement) elements.get(aoIndex);
           ReportElement lcStationary = (ReportElement) elements.get(aoIndex + 1);
           new ReportElementStore().deleteElement(lcStationary.getReportElementId(), lcMover.getReportElementId());
           // The swap in memory happens only after the store call returned without error.
           elements.set(aoIndex, lcStationary);
           elements.set(aoIndex + 1, lcMover);
           validate();

           if (SystemGlobals.hasEnterpriseFeatures()) {
               CacheManager.refreshReport(surveyId);
           }

       } catch (IndexOutOfBoundsException e) {
           throw new IllegalArgumentException(I.I_2.I(351329) + e.toString());

       } catch (SurveyException e) {
           e.addMessage(I.I_2.I(351356));
           throw e;
       }
   }
   
   /**
    * Moves the element at the specified index up by one. The index argument
    * is the <strong>current index</strong> of the moving element.
    */
    public void moveElementUp(int aoIndex)
      throws IllegalArgumentException, SurveyException {

       try {
           recordSave();
           // Index 0 fails on the get at index -1, before any store call, and is reported as
           // IllegalArgumentException.
           ReportElement lcStationary = (ReportElement) elements.get(aoIndex - 1);
           ReportElement lcMover = (ReportElement) elements.get(aoIndex);
           new ReportElementStore().deleteElement(lcMover.getReportElementId(), lcStationary.getReportElementId());
           // The in-memory swap happens only after the store call returned without error.
           elements.set(aoIndex - 1, lcMover);
           elements.set(aoIndex, lcStationary);
           validate();

           if (SystemGlobals.hasEnterpriseFeatures()) {
               CacheManager.refreshReport(surveyId);
           }

        } catch (IndexOutOfBoundsException e) {
           throw new IllegalArgumentException(I.I_2.I(351281) + e.toString());

       } catch (SurveyException e) {
           e.addMessage(I.I_2.I(351306));
           throw e;
       }
   }
   
   /**
    * Updates a modified report element in the data storage and marks the
    * report dirty.
    */
   public void updateElement(ReportElement aoElement) throws SurveyException {
      
      try {
         recordSave();
         new ReportElementStore().updateElement(aoElement, this.surveyId);
         setDirty(true);
         validate();
    
         if (SystemGlobals.hasEnterpriseFeatures()) {
         
            CacheManager.refreshReport(surveyId);
         }
         
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(351258));
         throw e;
      }
   }
   
   /**
    * Saves the attributes of the specified element in the data storage.
    */
   public void deleteElement(ReportElement aoElement) throws SurveyException {
      
      try {
         recordSave();
         
         // The element is neither removed from the in-memory list nor marked dirty here.
         new ReportElementStore().saveAttributes(null, aoElement, this.surveyId);
         
         validate();
         
         if (SystemGlobals.hasEnterpriseFeatures()) {
         
            CacheManager.refreshReport(surveyId);
         }
         
      } catch (SurveyException e) {
         e.addMessage(I.I_2.I(351225));
         throw e;
      }
   }
   
   /**
    * Gives the specified group a new id from the current time, updates it in
    * the data storage and marks the report dirty.
    */
   public void updateGroup(ReportFilter aoGroup) throws SurveyException {

       try {
           recordSave();

           long lnNow = SystemClock.getCurrentTime();
           // A new time-based id is assigned on every update, before the store call, so the store
           // sees the new id and the touch time equals it.
           aoGroup.setSurveyId(lnNow);
           setTouchTime(lnNow);

           new ReportFilterRepository().updateReportFilter(aoGroup);

           validate();

           if (SystemGlobals.hasEnterpriseFeatures()) {
               CacheManager.refreshReport(surveyId);
           }

           // Dirty is set last, after notification; an exception before this point leaves the flag
           // as it was.
           setDirty(true);

       } catch (SurveyException e) {
           e.addMessage(I.I_2.I(351203));
           throw e;
       }
   }
   
   /**
    * Returns the data bean of this definition.
    */
   public ReportDataBean getDataBean() {
      return this.dataBean;
   }
   
   /**
    * Returns the settings of this report definition.
    */
   public ReportTexts getSettings() {
      
      return this.settings;
   }
   
   /**
    * Sets the settings associated with this definition.
    */
   public void setSettings(ReportTexts aoSettings) {
      
      this.settings = aoSettings;
   }
   
   /**
    * Returns the description of this report definition.
    */
   public String getDescription() {
      
      return this.description;
   }
   
   /**
    * Sets the description of this report definition.
    */
   public void setDescription(String asDescription) {
      
      this.description = asDescription;
   }

   /**
    * Returns the creation time of this definition.
    */
   public long getCreatedTime() {
      
      return this.createdTime;
   }
   
   /**
    * Returns the modification time of this definition.
    */
   public long getModifiedTime() {
      return this.modifiedTime;
   }
   
   /**
    * Sets the creation time to the specified timestamp.
    */
   public void setCreatedTime(long aoCreatedTime) {
      
      this.createdTime = aoCreatedTime;
   }
   
   /**
    * Sets the modification time.
    */
   public void setModifiedTime(long aoDateModified) {
      
      this.modifiedTime = aoDateModified;
   }
   
   /**
    * Returns the time when this report was last saved.
    */
   public long getLastSaveTime() {
      
      return this.lastSaveTime;
   }
   
   /**
    * Sets the last save time to the specified time.
    */
   public void setLastSaveTime(long aoDateModified) {
      
      this.lastSaveTime = aoDateModified;
   }

   /**
    * Sets the last save time to the current time and records it in the
    * database. Failures are only logged.
    */
   protected void recordSave() {

       // lastSaveTime is set before the store call and passed to it, so the in-memory time
       // advances even if the store call fails.
       lastSaveTime = SystemClock.getCurrentTime();

       try {
           new ReportDao().updateLastFilledDate(surveyId, lastSaveTime);

       } catch (SurveyException e) {
           // Store failures are only logged as warnings, so callers of recordSave always go on
           // with their own work.
           log.warn(I.I_2.I(334383) + Utilities.getStackTraceAsString(e));
       }
   }

   /**
    * Returns the id stored under the specified name, or 0 if none.
    */
   public long getIdByName(String name) {

       // A name stored with id 0 cannot be told apart from a missing name.
       Long e = (Long) namedValues.get(name);

       if (e == null) {
           return 0;

       } else {
           return e.longValue();
       }
   }
   
   /**
    * Returns all ids of the named values map as a new array.
    */
   public Long[] getIds() {
   
       int len = namedValues.size();
       
       // The order follows HashMap iteration and is not defined. The same id appears once for each
       // name that maps to it.
       return (Long[])namedValues.values().toArray(new Long[len]);
   }
   
   /**
    * Clears the named values map.
    */
   public void clearNamedValues() {
      namedValues.clear();
   }
   
   /**
    * Puts the specified id into the named values map.
    */
   public void putNamedValue(String name, long id) {
      namedValues.put(name, new Long(id));
   }
   
   /**
    * Removes the entry with the id specified.
    */
   public void removeNamedValueById(long id) {
      // Only the first name found is removed. If no name matches, remove(null) is called, which
      // removes only an entry stored under a null name.
      namedValues.remove(getNameById(id));
   }
   
   /**
    * Returns the first name found in the named values map associated with
    * the specified id, or null if not present.
    */
   public String getNameById(long id) {
      
      // The keys are copied into an array before the scan. HashMap order decides which name is
      // "first" when several names share an id.
      String[] keys = (String[]) namedValues.keySet().toArray(new String[namedValues.size()]);
      
      for (int h = 0; h < keys.length; h++) {
         String key = keys[h];
         Long cur = (Long)namedValues.get(key);
         
         if (cur != null && cur.longValue() == id)
            return key;
      }
      
      return null;
   }
   
   /** 
    * Deep copy all of these groups using the filter's clone implementation
    * and return a new container for these items.
    */
   private ArrayList cloneGroups() throws CloneNotSupportedException {
      
      if (this.groups == null)
         return null;
      
      // ArrayList.clone() copies only the references, so each filter is then replaced by its own
      // clone.
      ArrayList elements = (ArrayList)this.groups.clone();
      
      for (int o = 0; o < elements.size(); o++) {
         ReportFilter filter = (ReportFilter)elements.get(o);
         ReportFilter that = (ReportFilter)filter.clone();
         elements.set(o, that);
      }
      
      return elements;
   }
   
   /**
    * Deep copy the elements by id map using the rules' clone implementation.
    */
   private LongKeyMap cloneElementsById() throws CloneNotSupportedException {
      
      if (this.elementsById == null)
         return null;
      
      LongKeyMap that = new LongKeyMap(this.elementsById.size());
      
      // Every value must be non-null ReportRules, or the clone call throws.
      for (Long i : (Set<Long>) this.elementsById.keySet()) {
         
         long key = i.longValue();
         ReportRules rules = (ReportRules)this.elementsById.get(key);
         rules = (ReportRules)rules.clone();
         
         that.put(key, rules);
      }
      
      return that;
   }
   
   /**
    * Deep copy of the elements list using each element's clone; every entry must be a non-null
    * ReportElement.
    */
   private ArrayList cloneElements() throws CloneNotSupportedException {
      
      if (this.elements == null)
         return null;
      
      ArrayList elements = (ArrayList)this.elements.clone();
      
      for (int o = 0; o < elements.size(); o++) {
         ReportElement cur = (ReportElement)elements.get(o);
         cur = (ReportElement)cur.clone();
         elements.set(o, cur);
      }
      
      return elements;
   }

   /**
    * Returns the version of this report.
    */
   public long getVersion() {
      
      return this.version;
   }
   
   /**
    * Returns the parent report id of this report.
    */
   public long getParentId() {
      
      return this.parentId;
   }
   
   /**
    * Sets the version of this report definition.
    */
   public void setVersion(long aoId) {
      
      this.version = aoId;
   }
   
   /**
    * Sets the parent id of this report definition.
    */
   public void setParentId(long aoId) {
      
      this.parentId = aoId;
   }

   /**
    * Returns the template resource of this definition.
    */
   public PortalTemplate getRenderer() {
      
      return this.renderer;
   }
   
   /**
    * Assigns the specified template resource info object to this definition.
    */
   public void setRenderer(PortalTemplate aoRenderer) {
      
      this.renderer = aoRenderer;
   }

   /**
    * Returns the state of this definition.
    */
   public int getState() {
      return state;
   }
   
   /**
    * Sets the state of this definition.
    */
   public void setState(int i) {
      
      this.state = i;
   }
   
   /**
    * Returns the tracking level of this report.
    */
   public int getLevel() {
      return this.level;
   }
   
   /**
    * Sets the tracking level of this report.
    */
   public void setLevel(int lnLevel) {
      
      this.level = lnLevel;
   }
   
   /**
    * Returns the loaded flag of this definition.
    */
   public boolean isLoaded() {
      
      return this.loaded;
   }
   
   /**
    * Sets the loaded flag of this definition.
    */
   protected void setLoaded(boolean abLoaded) {
      
      this.loaded = abLoaded;
   }
   
   /**
    * Initializes this report definition using default values on properties.
    */
   public void initDefaults() {
   
      // Existing values for these keys are overwritten; other properties are left as they are.
      putProperty(I.I_2.I(334298), I.I_2.I(80263));
      putProperty(I.I_2.I(334318), I.I_2.I(80263));
      putProperty(I.I_2.I(334338), I.I_2.I(80263));
      putProperty(I.I_2.I(334361), I.I_2.I(80263));
      putProperty(I.I_2.I(333185), DelimitedExportConstants.characterEncoding);
      putProperty(I.I_2.I(333197), I.I_2.I(333214));
      putProperty(I.I_2.I(333216), "");
      putProperty(I.I_2.I(333239), I.I_2.I(68888));
      putProperty(I.I_2.I(333265), I.I_2.I(333286));
      putProperty(I.I_2.I(333288), "");
      putProperty(I.I_2.I(333309), I.I_2.I(68888));
      putProperty(I.I_2.I(333325), I.I_2.I(333343));
      putProperty(I.I_2.I(333345), I.I_2.I(333370));
      putProperty(I.I_2.I(333372), DelimitedExportConstants.respondentIdHeading);
      putProperty(I.I_2.I(333395), DelimitedExportConstants.startDateHeading);
      putProperty(I.I_2.I(333415), DelimitedExportConstants.completedDateHeading);
      putProperty(I.I_2.I(333439), DelimitedExportConstants.languageCodeHeading);
      putProperty(I.I_2.I(333462), DelimitedExportConstants.inviteeIdHeading);
      putProperty(I.I_2.I(333482), DelimitedExportConstants.inviteeEmailHeading);
      putProperty(I.I_2.I(333505), DelimitedExportConstants.inviteeNameHeading);
      putProperty(I.I_2.I(333527), DelimitedExportConstants.questionHeading);
      putProperty(I.I_2.I(333546), DelimitedExportConstants.useQuestionTextHeading);
      putProperty(I.I_2.I(333572), DelimitedExportConstants.questionTextOnFirstColumnHeading);
      putProperty(I.I_2.I(333600), DelimitedExportConstants.inTextHeading);
      putProperty(I.I_2.I(333617), DelimitedExportConstants.choiceHeading);
      putProperty(I.I_2.I(333634), DelimitedExportConstants.otherHeading);
      putProperty(I.I_2.I(333650), DelimitedExportConstants.rowHeading);
      putProperty(I.I_2.I(333664), DelimitedExportConstants.colHeading);
      putProperty(I.I_2.I(333678), DelimitedExportConstants.freeTextHeading);
      putProperty(I.I_2.I(333697), I.I_2.I(1565));
      putProperty(I.I_2.I(333718), I.I_2.I(146722));
   }
  
   /**
    * Collects and returns all question numbers used by the elements of this
    * report, sorted.
    */
   public IntegerList collectQuestionNumbers() {
            
      IntegerList set = new IntegerList();

      // Each element's numbers are appended in turn, and the whole list is sorted once at the end.
      for (int i = 0; i < getElementCount(); i++)
         set.addAll(getElement(i).getQuestionNumbers());
        
      set.sort();
      return set;
   }

   /**
    * Returns the locked flag of this definition.
    */
   public boolean isLocked() {
      
      return this.locked;
   }
   
   /**
    * Sets the locked flag of this definition.
    */
   public void setLocked(boolean abLocked) {
      
      this.locked = abLocked;
   }
   
   /**
    * Returns <strong>true</strong> if the definition contains at least one report 
    * element and the data bean has more than zero respondents.
    */
   public boolean hasData() {
      
      // Both conditions must hold: at least one respondent in the data bean and at least one
      // element.
      return getDataBean().getTotalRespondentCount() > 0 && elements.size() > 0;
   }
   
   /**
    * Returns the SimpleDateFormat of this report definition.
    */
   public SimpleDateFormat getDateFormat() {
      return this.dateFormat;
   }
   
   /**
    * Sets the SimpleDateFormat of this report definition to the one specified.
    */
   public void setDateFormat(SimpleDateFormat aoDateFormat) {
   
      this.dateFormat = aoDateFormat;
   }
   
   /**
    * Returns the locale of this report definition.
    */
   public Locale getLocale() {
      return this.locale;
   }
   
   /**
    * Sets the specified locale to this report definition.
    */
   public void setLocale(Locale aoLocale) {
      
      this.locale = aoLocale;
   }
   
   /**
    * Returns the time zone to use for displaying time as dates.
    */
   public TimeZone getTimeZone() {
      return this.timeZone;
   }
   
   /**
    * Sets the time zone to apply when rendering as date.
    */
   public void setTimeZone(TimeZone aoTimeZone) {
   
      this.timeZone = aoTimeZone;
   }
   
   /**
    * Returns a new property map holding only the properties that differ
    * from their default values.
    */
   public StringMap toProperties() {
      
      StringMap lcProperties = 
         new StringMap();
      
      // A missing property reads as "", so a key that is absent and has a non-empty default is
      // emitted with the value "". For keys whose default is "", absence and an explicit "" are
      // both left out.
      if (getPropertyOrEmpty(I.I_2.I(333088)).equals(I.I_2.I(80263)) == false)
         lcProperties.put(I.I_2.I(333088), getPropertyOrEmpty(I.I_2.I(333088)));
      
      if (getPropertyOrEmpty(I.I_2.I(333108)).equals(I.I_2.I(80263)) == false)
         lcProperties.put(I.I_2.I(333108), getPropertyOrEmpty(I.I_2.I(333108)));
      
      if (getPropertyOrEmpty(I.I_2.I(333128)).equals(I.I_2.I(80263)) == false)
         lcProperties.put(I.I_2.I(333128), getPropertyOrEmpty(I.I_2.I(333128)));
      
      if (getPropertyOrEmpty(I.I_2.I(333151)).equals(I.I_2.I(80263)) == false)
         lcProperties.put(I.I_2.I(333151), getPropertyOrEmpty(I.I_2.I(333151)));
      
      if (getPropertyOrEmpty(I.I_2.I(333173)).equals(DelimitedExportConstants.characterEncoding) == false)
         lcProperties.put(I.I_2.I(333185), getPropertyOrEmpty(I.I_2.I(333185)));

      if (getPropertyOrEmpty(I.I_2.I(333197)).equals(I.I_2.I(333214)) == false)
         lcProperties.put(I.I_2.I(333197), getPropertyOrEmpty(I.I_2.I(333197)));

      if (getPropertyOrEmpty(I.I_2.I(333216)).equals("") == false)
         lcProperties.put(I.I_2.I(333216), getPropertyOrEmpty(I.I_2.I(333216)));

      if (getPropertyOrEmpty(I.I_2.I(333239)).equals(I.I_2.I(68888)) == false)
         lcProperties.put(I.I_2.I(333239), getPropertyOrEmpty(I.I_2.I(333239)));

      if (getPropertyOrEmpty(I.I_2.I(333265)).equals(I.I_2.I(333286)) == false)
         lcProperties.put(I.I_2.I(333265), getPropertyOrEmpty(I.I_2.I(333265)));

      if (getPropertyOrEmpty(I.I_2.I(333288)).equals("") == false)
         lcProperties.put(I.I_2.I(333288), getPropertyOrEmpty(I.I_2.I(333288)));

      if (getPropertyOrEmpty(I.I_2.I(333309)).equals(I.I_2.I(68888)) == false)
         lcProperties.put(I.I_2.I(333309), getPropertyOrEmpty(I.I_2.I(333309)));
      
      if (getPropertyOrEmpty(I.I_2.I(333325)).equals(I.I_2.I(333343)) == false)      
         lcProperties.put(I.I_2.I(333325), getPropertyOrEmpty(I.I_2.I(333325)));

      if (getPropertyOrEmpty(I.I_2.I(333345)).equals(I.I_2.I(333370)) == false)      
         lcProperties.put(I.I_2.I(333345), getPropertyOrEmpty(I.I_2.I(333345)));

      if (getPropertyOrEmpty(I.I_2.I(333372)).equals(DelimitedExportConstants.respondentIdHeading) == false)
         lcProperties.put(I.I_2.I(333372), getPropertyOrEmpty(I.I_2.I(333372)));

      if (getPropertyOrEmpty(I.I_2.I(333395)).equals(DelimitedExportConstants.startDateHeading) == false)
         lcProperties.put(I.I_2.I(333395), getPropertyOrEmpty(I.I_2.I(333395)));

      if (getPropertyOrEmpty(I.I_2.I(333415)).equals(DelimitedExportConstants.completedDateHeading) == false)
         lcProperties.put(I.I_2.I(333415), getPropertyOrEmpty(I.I_2.I(333415)));

      if (getPropertyOrEmpty(I.I_2.I(333439)).equals(DelimitedExportConstants.languageCodeHeading) == false)
         lcProperties.put(I.I_2.I(333439), getPropertyOrEmpty(I.I_2.I(333439)));

      if (getPropertyOrEmpty(I.I_2.I(333462)).equals(DelimitedExportConstants.inviteeIdHeading) == false)
         lcProperties.put(I.I_2.I(333462), getPropertyOrEmpty(I.I_2.I(333462)));

      if (getPropertyOrEmpty(I.I_2.I(333482)).equals(DelimitedExportConstants.inviteeEmailHeading) == false)
         lcProperties.put(I.I_2.I(333482), getPropertyOrEmpty(I.I_2.I(333482)));

      if (getPropertyOrEmpty(I.I_2.I(333505)).equals(DelimitedExportConstants.inviteeNameHeading) == false)
         lcProperties.put(I.I_2.I(333505), getPropertyOrEmpty(I.I_2.I(333505)));

      if (getPropertyOrEmpty(I.I_2.I(333527)).equals(DelimitedExportConstants.questionHeading) == false)
         lcProperties.put(I.I_2.I(333527), getPropertyOrEmpty(I.I_2.I(333527)));

      if (getPropertyOrEmpty(I.I_2.I(333546)).equals(DelimitedExportConstants.useQuestionTextHeading) == false)
         lcProperties.put(I.I_2.I(333546), getPropertyOrEmpty(I.I_2.I(333546)));

      if (getPropertyOrEmpty(I.I_2.I(333572)).equals(DelimitedExportConstants.questionTextOnFirstColumnHeading) == false)
         lcProperties.put(I.I_2.I(333572), getPropertyOrEmpty(I.I_2.I(333572)));

      if (getPropertyOrEmpty(I.I_2.I(333600)).equals(DelimitedExportConstants.inTextHeading) == false)
         lcProperties.put(I.I_2.I(333600), getPropertyOrEmpty(I.I_2.I(333600)));

      if (getPropertyOrEmpty(I.I_2.I(333617)).equals(DelimitedExportConstants.choiceHeading) == false)
         lcProperties.put(I.I_2.I(333617), getPropertyOrEmpty(I.I_2.I(333617)));

      if (getPropertyOrEmpty(I.I_2.I(333634)).equals(DelimitedExportConstants.otherHeading) == false)
         lcProperties.put(I.I_2.I(333634), getPropertyOrEmpty(I.I_2.I(333634)));

      if (getPropertyOrEmpty(I.I_2.I(333650)).equals(DelimitedExportConstants.rowHeading) == false)
         lcProperties.put(I.I_2.I(333650), getPropertyOrEmpty(I.I_2.I(333650)));

      if (getPropertyOrEmpty(I.I_2.I(333664)).equals(DelimitedExportConstants.colHeading) == false)
         lcProperties.put(I.I_2.I(333664), getPropertyOrEmpty(I.I_2.I(333664)));

      if (getPropertyOrEmpty(I.I_2.I(333678)).equals(DelimitedExportConstants.freeTextHeading) == false)
         lcProperties.put(I.I_2.I(333678), getPropertyOrEmpty(I.I_2.I(333678)));
      
      if (getPropertyOrEmpty(I.I_2.I(333697)).equals(I.I_2.I(1565)) == false)
         lcProperties.put(I.I_2.I(333697), getPropertyOrEmpty(I.I_2.I(333697)));
      
      if (getPropertyOrEmpty(I.I_2.I(333718)).equals(I.I_2.I(146722)) == false)
         lcProperties.put(I.I_2.I(333718), getPropertyOrEmpty(I.I_2.I(333718)));
      
      return lcProperties;
   }

   /**
    * Returns the closed flag.
    */
   public boolean isClosed() {
      return closed;
   }
   
   /**
    * Sets the closed flag.
    */
   public void setClosed(boolean bClosed) {
      this.closed = bClosed;
   }
}
