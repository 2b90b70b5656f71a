package com.bridalix.survey.panel;

import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.SampleDefinitionDB;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.text.SimpleDateFormat;

/**
 * Provides methods for managing panelist samples.
 */
public class SampleDefinitionManager {

  protected static Logger log = Logger
      .getLogger("com.bridalix.survey.panel.SampleDefinitionManager");

  private static SampleDefinitionManager instance = null;
  private static boolean subQuerySupported = true;

  static {
    // Runs the sample query for each non-random type once, at class load, against a probe panel
    // ID. If any call throws, sub-queries are taken as unsupported, and from then on only type 1
    // samples are allowed. Throwable is caught so that class loading still completes.
    try {
      long dummyPanelId = 3333333333333L;
      PanelistManager.getInstance().getSamplePanelistList(dummyPanelId,
          SampleDefinition.SAMPLE_TYPE_4);
      PanelistManager.getInstance().getSamplePanelistList(dummyPanelId,
          SampleDefinition.SAMPLE_TYPE_2);
      PanelistManager.getInstance().getSamplePanelistList(dummyPanelId,
          SampleDefinition.SAMPLE_TYPE_5);
      PanelistManager.getInstance().getSamplePanelistList(dummyPanelId,
          SampleDefinition.SAMPLE_TYPE_3);
      PanelistManager.getInstance().getSamplePanelistList(dummyPanelId,
          SampleDefinition.SAMPLE_TYPE_6);
    }
    catch (Throwable e) {
      subQuerySupported = false;
      log.info("NOTE: database does not support sub-queries in ORDER BY clause. "
          + "Only random panelist sample can be selected.");
    }
  }

  /**
   * Registers itself as the single instance. A second construction throws IllegalStateException.
   */
  private SampleDefinitionManager() {
    if (instance == null) {
      instance = this;
    }
    else {
      throw new IllegalStateException(
          "A SampleDefinitionManager instance is already created");
    }
  }

  /**
   * Gets a SampleDefinitionManager instance.
   */
  public static SampleDefinitionManager getInstance() {
    // Created on first call and reused afterwards.
    if (instance != null) return instance;
    else return new SampleDefinitionManager();
  }
  
  /**
   * Gets a SampleDefinition by ID.
   */
  public SampleDefinition getSampleDefinition(User2 user, long id)
      throws SurveyException, PersistenceException {
    
    if (log.isDebugEnabled()) {
      log.debug("SampleDefinitionManager.getSampleDefinition(): About to get " +
        "sample definition " + id + " for user " + user.getLogin());
    }
    
    SampleDefinitionDB sampleDefinitionDB = new SampleDefinitionDB();
    SampleDefinition def = null;
    
    try {
      def = sampleDefinitionDB.load(id);
    }
    catch (PersistenceException pe) {
      pe.addMethodCallTrace("SampleDefinitionManager.getSampleDefinition()");
      throw pe;
    }
    
    // Null means there is no definition with this ID. It is returned before the panel check, so
    // callers must handle null.
    if (def == null) {
      return def;
    }
    
    Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    // The definition must belong to the caller's panel. If it exists but belongs to another panel,
    // SurveySecurityException is thrown.
    if (def.getPanelId() != panel.getPanelId()) {
      throw new SurveySecurityException();
    }
    
    return def;
  }

  /**
   * Gets a SampleDefinitionInfoList object which presents the list of
   * all sample definitions of the user's panel. 
   */
  public SampleDefinitionInfoList getSampleDefinitionList(User2 user)
      throws SurveyException, PersistenceException {
    
    if (log.isDebugEnabled()) {
      log.debug("SampleDefinitionManager.getSampleDefinitionList(): About to " +
        "get sample definition list for user " + user.getLogin());
    }
    
    SampleDefinitionDB sampleDefinitionDB = new SampleDefinitionDB();
    SampleDefinitionInfoList list = null;
    
    Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    
    try {
      list = sampleDefinitionDB.loadList(panel.getPanelId());
    }
    catch (PersistenceException pe) {
      pe.addMethodCallTrace("SampleDefinitionManager.getSampleDefinitionList()");
      throw pe;
    }
    
    return list;
  }

  /**
   * Creates and stores a panelist sample object persistently.
   */
  public void createSampleDefinition(User2 user, SampleDefinition sample)
      throws SurveyException, PersistenceException {
    
    if (sample == null) {
      throw new IllegalArgumentException("Unable to create sample definition: " +
        "definition is null.");
    }
    
    // An ID above zero means the definition is already stored. Copies arrive here with ID zero
    // from clone().
    if (sample.getSampleDefinitionId() > 0) {
      throw new IllegalArgumentException("Unable to create sample definition: " +
        "id is already set.");
    }
    
    // Non-random types depend on the sub-query support found by the static probe.
    if (sample.getSampleType() != SampleDefinition.SAMPLE_TYPE_1 && 
            !isSubQuerySupported()) {
      throw new SurveyException("Sample type " + sample.getSampleType() + 
              " is unsupported");
    }
    
    if (log.isDebugEnabled()) {
      log.debug("SampleDefinitionManager.createSampleDefinition(): About to " +
        "create sample definition '" + sample.getName() + "' for user " + 
        user.getLogin());
    }

    // Created and modified get the same timestamp and user, so a new record shows no later edit.
    long now = TimeUtil.getLongTime();
    sample.setCreatedBy(user.getUserId());
    sample.setCreatedDate(now);
    sample.setModifiedBy(user.getUserId());
    sample.setModifiedDate(now);
    
    // The panel ID always comes from the user's panel and overwrites any value already on the
    // sample.
    Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    sample.setPanelId(panel.getPanelId());
    
    if (sample.getConditionCount() == 0) {
      // for convenience, use the whole panelist count if the sample
      // object doesn't have any conditions
      sample.setPanelistCount(panel.getAttributeCursor());
    }
    
    SampleDefinitionDB sampleDefinitionDB = new SampleDefinitionDB();
    
    try {
      sampleDefinitionDB.create(sample);
    }
    catch (PersistenceException pe) {
      pe.addMethodCallTrace("SampleDefinitionManager.createSampleDefinition()");
      throw pe;
    }
  }
  
  /**
   * Copies a sample definition.
   */
  public SampleDefinition copySampleDefinition(User2 user, long sampId, 
                                               String newName)
      throws SurveyException, PersistenceException {
    
    if (log.isDebugEnabled()) {
      log.debug("SampleDefinitionManager.copySampleDefinition(): About to " +
        "copy sample definition " + sampId  + " for user " + user.getLogin());
    }
    
    try {
      // Reading through getSampleDefinition applies the panel check, so copying another panel's
      // definition throws SurveySecurityException. The clone has ID zero and its own conditions,
      // so createSampleDefinition accepts it. A null or empty newName keeps the source's name.
      SampleDefinition clone = (SampleDefinition) 
          getSampleDefinition(user, sampId).clone();
      if (!Utilities.isNullOrEmpty(newName)) {
        clone.setName(newName);
      }
      createSampleDefinition(user, clone);
      return clone;
    }
    catch (SurveyException se) {
      se.addMethodCallTrace("SampleDefinitionManager.copySampleDefinition()" +
        " (id " + sampId + ")");
      throw se;
    }
    catch (CloneNotSupportedException shouldnt) {
      SurveyException se = new SurveyException(shouldnt.getMessage());
      se.addMethodCallTrace("SampleDefinitionManager.copySampleDefinition()" +
        " (id " + sampId + ")");
      throw se;
    }
  }
  
  /**
   * Updates a sample object persistently.
   */
  public void updateSampleDefinition(User2 user, SampleDefinition sample)
      throws SurveyException, PersistenceException {
    
    // Updates need a stored ID. Zero or a negative ID is rejected before anything is written.
    if (sample.getSampleDefinitionId() <= 0) {
      SurveyException se = new SurveyException("SampleDefinition must " + 
        "have ID set");
      se.addMethodCallTrace("SampleDefinitionManager.updateSampleDefinition()");
      throw se;
    }
    
    // A zero or negative type becomes type 1 before the support check, so it is never rejected.
    if (sample.getSampleType() <= 0) {
      sample.setSampleType(SampleDefinition.SAMPLE_TYPE_1);
    }
    
    if (sample.getSampleType() != SampleDefinition.SAMPLE_TYPE_1 && 
            !isSubQuerySupported()) {
      throw new SurveyException("Sample type " + sample.getSampleType() + 
              " is unsupported");
    }
    
    if (log.isDebugEnabled()) {
      log.debug("SampleDefinitionManager.updateSampleDefinition(): About to " +
        "update sample definition '" + sample.getName() + "' for user " + 
        user.getLogin());
    }
    
    Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    // Ownership is checked against the panel ID carried by the passed object.
    if (sample.getPanelId() != panel.getPanelId()) {
      throw new SurveySecurityException();
    }
    // The stored definition must also belong to the caller's panel.
    getSampleDefinition(user, sample.getSampleDefinitionId());
    
    sample.setModifiedBy(user.getUserId());
    sample.setModifiedDate(TimeUtil.getLongTime());

    SampleDefinitionDB sampleDefinitionDB = new SampleDefinitionDB();
    
    try {
      sampleDefinitionDB.update(sample);
    }
    catch (PersistenceException pe) {
      pe.addMethodCallTrace("SampleDefinitionManager.updateSampleDefinition()");
      throw pe;
    }
    
    // Validity is written before the count. calculatePanelistCount reloads the definition from
    // storage and counts only if the stored flag is valid.
    updateValidity(panel, sample);

    // the panelist count is updated by the calculatePanelistCount() call
    calculatePanelistCount(user, sample.getSampleDefinitionId());
  }
  
  /**
   * Deletes a sample object persistently from the storage. 
   */
  public void deleteSampleDefinition(User2 user, long id)
      throws SurveyException, PersistenceException {
    
    if (log.isDebugEnabled()) {
      log.debug("SampleDefinitionManager.deleteSampleDefinition(): About to " +
        "delete sample definition " + id  + " for user " + user.getLogin());
    }
    
    try {
      // Loading first applies the panel check before anything is deleted.
      SampleDefinition def = getSampleDefinition(user, id);

      SampleDefinitionDB sampleDefinitionDB = new SampleDefinitionDB();
      
      try {
        sampleDefinitionDB.delete(def);
      }
      catch (PersistenceException pe) {
        pe.addMethodCallTrace("SampleDefinitionManager.deleteSampleDefinition()");
        throw pe;
      }
    }
    catch (SurveyException se) {
      se.addMethodCallTrace("SampleDefinitionManager.deleteSampleDefinition()" +
        " (id " + id + ")");
      throw se;
    }
  }
  
  /**
   * Validates all sample definitions.
   */
  public void validateSampleDefinitions(User2 user)
      throws SurveyException, PersistenceException {
    
    if (log.isDebugEnabled()) {
      log.debug("SampleDefinitionManager.validateSampleDefinifions(): About " +
        "to validate sample definitions for user " + user.getLogin());
    }
    
    try {
      Panel2 panel = PanelManager.getInstance().getUserPanel(user);
      // The list rows carry no conditions, so each definition is loaded in full, one load per row.
      SampleDefinitionInfoList infos = getSampleDefinitionList(user);
      for (int i = 0; i < infos.size(); i++) {
        SampleDefinition def = getSampleDefinition(user, infos.getInfo(i).
            getSampleDefinitionId());
        updateValidity(panel, def);
      }
    }
    catch (SurveyException se) {
      se.addMethodCallTrace("SampleDefinitionManager.validateSampleDefinifions()");
      throw se;
    }
  }
  
  /**
   * Calculates the estimated number of panelists that match the sample.
   */
  public int calculatePanelistCount(User2 user, long sampleDefinitionId)
      throws SurveyException, PersistenceException {
    
    if (log.isDebugEnabled()) {
      log.debug("SampleDefinitionManager.calculatePanelistCount(): About to " +
        "calculate panelist count for sample definition " +
        sampleDefinitionId + " for user " + user.getLogin());
    }
    
    try {
      int count = 0;
      
      SampleDefinition def = getSampleDefinition(user, sampleDefinitionId);
      
      // invalid definitions get a count of zero
      if (def.isValid()) { 
        
        long panelId = def.getPanelId();
        int sampleType = def.getSampleType();

        // get panelist list from DB
         PanelistBeanList list = PanelistManager.getInstance().
           getSamplePanelistList(panelId, sampleType);

        // limit the count to the max sample size
        int sampleSize = def.getSampleSize();
        // A sample size of zero or less means no limit. For example, size 0 with 500 listed
        // panelists allows up to 500.
        if (sampleSize <= 0) {
          sampleSize = list.size();
        }

        if (log.isDebugEnabled()) {
          log.debug("SampleDefinitionManager.calculatePanelistCount(): " +
            "No of panelists for this panel: " + list.size());
        }

        // loop through the panelists and evaluate each panelist 
        // against the sample definition criteria to see if the profile 
        // matches; panelists with status 1 are skipped
        for (int i = 0; i < list.size(); i++) {
          PanelistBean bean = list.getBean(i);
          long panelistId = bean.getId();
          if (bean.getStatus() == 1) {
            continue;
          }

          Panelist panelist = PanelistManager.getInstance().getPanelist(
            panelistId);

          if (matchesPanelist(def, panelist)) {
            count++;
          }
          
          // Counting stops at the sample size, so the stored count never exceeds it. With size 100
          // and 400 matching panelists, 100 is stored.
          if (count == sampleSize) {
            // no need to search further, we got all we want
            break;
          }
        } // end for
      }
      
      // store the count if it has changed
      if (def.getPanelistCount() != count) {
        def.setPanelistCount(count);
        SampleDefinitionDB sampleDefinitionDB = new SampleDefinitionDB();
        try {
          sampleDefinitionDB.updatePanelistCount(def);
        }
        catch (PersistenceException pe) {
          pe.addMethodCallTrace("SampleDefinitionManager.calculatePanelistCount()");
          throw pe;
        }
      }
      
      return count;
    }
    catch (SurveyException se) {
      se.addMethodCallTrace("SampleDefinitionManager.calculatePanelistCount()" +
        " (id " + sampleDefinitionId + ")");
      throw se;
    }
  }

  /**
   * Gets a new sample.
   */
  public LongList getSample(User2 user, long sampleDefinitionId)
      throws SurveyException, PersistenceException {
    
    if (log.isDebugEnabled()) {
      log.debug("SampleDefinitionManager.getSample(): About to get sample for " +
        "sample definition " + sampleDefinitionId + " for user " + 
        user.getLogin());
    }
    
    LongList list = new LongList();
    try {
      SampleDefinition def = getSampleDefinition(user, sampleDefinitionId);
      
      // An invalid definition yields an empty list rather than an error.
      if (!def.isValid()) {
        return list;
      }
      
      int sampleType = def.getSampleType();
      long panelId = def.getPanelId();
      // get panelist list from DB
      PanelistBeanList bList = PanelistManager.getInstance().getSamplePanelistList(
          panelId, sampleType);
      
      // limit the sample to the max sample size
      int sampleSize = def.getSampleSize();
      // Zero or less means no limit, as in calculatePanelistCount.
      if (sampleSize <= 0) {
        sampleSize = bList.size();
      }
      int collected = 0;
      // loop through the profiles and evaluate each one of them 
      // against the sample definition criteria to see if the profile 
      // matches
      for (int i = 0; i < bList.size(); i++) {
        
        PanelistBean bean = bList.getBean(i);
        long panelistId = bean.getId();
        Panelist panelist = PanelistManager.getInstance().getPanelist(panelistId);
        
        if (matchesPanelist(def, panelist)) {
          // for every match, stamp the profile date of the panelist
          list.add(new Long(panelistId));
          collected++;
          if (panelist != null) {
            // Selecting a panelist has a side effect: its profile date is set to now and saved,
            // one update per match.
            panelist.setProfileDate(TimeUtil.getLongTime());
            PanelistManager.getInstance().updatePanelist(panelist);
          }
        }
        
        // The returned list holds at most sampleSize IDs.
        if (collected == sampleSize) {
          // enough. no need to continue
          break;
        }
      }
    }
    catch (SurveyException se) {
      se.addMethodCallTrace("SampleDefinitionManager.getSample() (id " + 
        sampleDefinitionId + ")");
      throw se;
    }
    
    return list;
  }

  /**
   * Fixed by the static probe at class load and never changed afterwards.
   */
  public static boolean isSubQuerySupported() {
    return subQuerySupported;
  }

  /**
   * A definition is valid only if every condition's attribute still exists in the panel. For type
   * 2 attributes, every chosen value must also still be a selection value. The check starts from
   * true and writes to storage only when the flag changes, so repeated calls cause no extra
   * writes.
   */
  private void updateValidity(Panel2 panel, SampleDefinition def)
      throws PersistenceException {
    boolean oldValidity = def.isValid();
    def.setValid(true);
    
    PanelAttributeMapping[] mappings = def.getConditions();
    for (int i = 0; i < mappings.length; i++) {
      PanelAttributeMapping mapping = mappings[i];
      PanelAttribute attr = panel.findAttributeById(mapping.getAttributeId());
      if (attr == null) {
        // attrib has been deleted from panel so this 
        // profile definition has become invalid since this
        // attrib is a constraint.
        def.setValid(false);
      }
      
      if (attr != null && attr.getType() == 2) {
        // if the attrib is a selection type, we also need to check
        // the possibility that some of its values has been deleted.
        StringList values = mapping.getValues();
        for (int k = 0; k < values.size(); k++) {
          String value = values.get(k);
          if (!attr.containsSelectionValue(value)) {
            def.setValid(false);
          }
        }
      }
    }
    
    if (oldValidity != def.isValid()) {
      // update DB if validity has changed
      SampleDefinitionDB sampleDefinitionDB = new SampleDefinitionDB();
      try {
        sampleDefinitionDB.updateValid(def);
      }
      catch (PersistenceException pe) {
        pe.addMethodCallTrace("SampleDefinitionManager.validateSampleDefinifions()");
        throw pe;
      }
    }
  }

  private boolean matchesPanelist(SampleDefinition def, 
                                  Panelist panelist) {
    
    // A definition with no conditions matches every panelist. Conditions are combined with AND:
    // the loop stops at the first one that fails.
    long panelId = def.getPanelId();
    
    Panel2 panel = PanelManager.getInstance().getPanel(panelId);
    
    PanelAttributeMapping[] mapArray = def.getConditions();
    if (mapArray == null || mapArray.length == 0) {
      return true;
    }
    
    boolean qualified = true;
    
    for (int i = 0; i < mapArray.length; i++) {
      PanelAttributeMapping def2 = mapArray[i];
      StringList values = def2.getValues();
      if (values == null || values.isEmpty()) {
        // an empty value list includes all values, so this condition is met
        continue;
      }
      
      long attrId = def2.getAttributeId();
      PanelAttribute attr = panel.findAttributeById(attrId);
      PanelAttributeResponseList respList = panelist.getAttributeResponses(attrId);
      if (respList == null || respList.isEmpty()) {
        // can't find expected response, so the panelist can't qualify
        qualified = false;
        break;
      }
      
      // Types 0 and 1 are text, 2 a value list, 3 a single value and 4 a date range. Types 5 and 6
      // are numeric ranges read as long and double. A type not listed leaves qualified unchanged,
      // so that condition counts as met.
      int type = attr.getType();
      switch (type) {
        
        case 0:
        case 1: {
          qualified = matchesText(def2, values, respList);
          break;
        }
        
        case 2: {
          qualified = matchesValueList(def2, values, respList);
          break;
        }
        
        case 3: {
          qualified = matchesSingleValue(def2, values, respList);
          break;
        }
        
        case 4: {
          qualified = matchesDateRange(def2, attr, values, respList);
          break;
        }
          
        case 5: {
          qualified = matchesNumericRange(def2, attr, values, respList);
          break;
        }
          
        case 6: {
          qualified = matchesNumericRange(def2, attr, values, respList);
          break;
        }
      }
      
      if (!qualified) {
        break;
      }
    }
    
    return qualified;
  }
  
  /** 
   * Evaluates a text condition against the first response, either by
   * exact comparison or as a regular expression, depending on the
   * position of the given condition.
   * If evaluation is positive, return true, otherwise return false.
   */
  private boolean matchesText(PanelAttributeMapping def, 
                              StringList values,
                              PanelAttributeResponseList respList) {
    
    // Only the first value and the first response are compared. Position 0 requires equality,
    // position 1 a regular expression match, and any other position fails. String.matches needs
    // the whole response to match: "a.*" matches "abc" but not "xabc".
    String expectedValue  = values.get(0);
    
    PanelAttributeResponse resp = respList.getResponse(0);
    String actualValue = resp.getTextValue();
    
    if (def.getPosition() == 0) {
      // the value in condition must be equal to the response
      if (expectedValue.equals(actualValue)) {
        return true;
      }
    }
    else if (def.getPosition() == 1) {
      // the response must match the value in condition as a regular
      // expression
      if (actualValue.matches(expectedValue)) {
        return true;
      }
    }
    
    return false;
  }
  
  /** 
   * Evaluates value list by checking responses based on the given 
   * condition, which by definition can contain one or more values.
   * If evaluation is positive, return true, otherwise return false.
   */
  private boolean matchesValueList(PanelAttributeMapping def, 
                                   StringList values,
                                   PanelAttributeResponseList respList) {
    
    // Level 1 requires all values among the responses, level 0 at least one, and any other level
    // never matches. Comparison is exact and case-sensitive.
    if (def.getLevel() == 1) {
      // all values must be found among the responses
      
      for (int i = 0; i < values.size(); i++) {
        String expectedValue = values.get(i);
        boolean found = false;
        
        for (int k = 0; k < respList.size(); k++) {
          PanelAttributeResponse resp = respList.getResponse(k);
          String actualValue = resp.getTextValue();
          if (expectedValue.equals(actualValue)) {
            found = true;
            break;
          }
        }
        if (!found) {
          return false;
        }
      }
      return true;
    }
    
    if (def.getLevel() == 0) {
      // one of the values must be found among the responses
      
      for (int i = 0; i < values.size(); i++) {
        String expectedValue = values.get(i);
        boolean found = false;
        
        for (int k = 0; k < respList.size(); k++) {
          PanelAttributeResponse resp = respList.getResponse(k);
          String actualValue = resp.getTextValue();
          if (expectedValue.equals(actualValue)) {
            found = true;
            break;
          }
        }
        if (found) {
          return true;
        }
      }
      return false;
    }
    
    return false;
  }
  
  private boolean matchesSingleValue(PanelAttributeMapping def, 
                                     StringList values,
                                     PanelAttributeResponseList respList) {
    // matchesPanelist has already rejected a null or empty list, so this guards other callers.
    if (respList == null) {
      return false;
    }
    
    String expectedValue = values.get(0);
    PanelAttributeResponse resp = respList.getResponse(0);
    String actualValue = resp.getTextValue();
    
    if (expectedValue.equals(actualValue)) {
      return true;
    }
    
    return false;
  }
  
  /** 
   * Evaluates date range by checking responses based on the given 
   * condition. Note that this condition by definition can only take
   * effect with value with index:0 AND index:1 because it is a range
   * of dates.
   * If the response date is inside the min-max dates, return true,
   * otherwise return false.
   */
  private boolean matchesDateRange(PanelAttributeMapping def, 
                                   PanelAttribute attr, 
                                   StringList values,
                                   PanelAttributeResponseList respList) {

    // Both bounds are stored as long numbers, not in the attribute's date pattern, and at least
    // two values must be present. An empty bound is open on that side, and both bounds are
    // inclusive. For example, ["", "1000"] accepts any date up to and including 1000.
    String minDateStr = values.get(0);
    String maxDateStr = values.get(1);
    
    PanelAttributeResponse resp = respList.getResponse(0);
    long actualDate = resp.getLongValue();
    
    String pattern = attr.getDatePattern();
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
    dateFormat.setLenient(false);
    
    long minDate = Long.MIN_VALUE;
    if (!Utilities.isNullOrEmpty(minDateStr)) {
      minDate = Long.parseLong(minDateStr);
    }
    
    long maxDate = Long.MAX_VALUE;
    if (!Utilities.isNullOrEmpty(maxDateStr)) {
      maxDate = Long.parseLong(maxDateStr);
    }
    
    if (actualDate < minDate) {
      return false;
    }
    
    if (actualDate > maxDate) {
      return false;
    }
    
    return true;
  }
  
  /** 
   * Evaluates int/float range by checking responses based on the given 
   * condition. Note that this condition by definition can only take
   * effect with value with index:0 AND index:1 because it is a range
   * of values.
   * If the response value is inside the min-max values, return true,
   * otherwise return false.
   */
  private boolean matchesNumericRange(PanelAttributeMapping def, 
                                      PanelAttribute attr, 
                                      StringList values,
                                      PanelAttributeResponseList respList) {

    String minValueStr = values.get(0);
    String maxValueStr = values.get(1);
    
    // Bounds are inclusive, and an empty bound is open on that side. For example, ["18", ""]
    // accepts 18 and above.
    double actualValue = 0;
    if (attr.getType() == 5) {
      PanelAttributeResponse resp = respList.getResponse(0);
      actualValue = resp.getLongValue();
    }
    else if (attr.getType() == 6) {
      PanelAttributeResponse resp = respList.getResponse(0);
      actualValue = resp.getDecValue();
    }
    
    // -Double.MAX_VALUE is the lowest finite double. Double.MIN_VALUE is the smallest positive
    // one, so it could not serve as an open lower bound.
    double minValue = -Double.MAX_VALUE;
    if (!Utilities.isNullOrEmpty(minValueStr)) {
      minValue = Double.parseDouble(minValueStr);
    }
    
    double maxValue = Double.MAX_VALUE;
    if (!Utilities.isNullOrEmpty(maxValueStr)) {
      maxValue = Double.parseDouble(maxValueStr);
    }
    
    if (actualValue < minValue) {
      return false;
    }
    
    if (actualValue > maxValue) {
      return false;
    }
    
    return true;
  }
}
