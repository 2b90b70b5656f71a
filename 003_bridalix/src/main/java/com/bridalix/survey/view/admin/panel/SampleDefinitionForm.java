/*
 * Holds the state of the admin form that defines panel samples: the panel and profile survey it
 * targets, the sample type and maximum size, the list of sample conditions and a table of existing
 * definitions. Besides plain accessors, it publishes string and int constants that name request
 * fields, sample types, selection and search modes, checkbox values and condition kinds. No method
 * validates or converts anything. Every field keeps its Java default (0, null or false) until its
 * setter runs, since the constructor sets nothing.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

public class SampleDefinitionForm extends AdminActionForm {

	/**
	 * This constant and the next one are protected, unlike the public field-name constants below,
	 * so only subclasses and classes in this package can reach them.
	 */
	protected static final String FIELD_NEW_SAMPLE_DEFINITION_NAME = "newSampleDefintionName";
	
	protected static final String FIELD_NAME_MAX_SAMPLE_SIZE = "maxSampleSize";

    public static final String FIELD_ATTRIBUTE_INCLUDED = "attributeIncluded";

    public static final String FIELD_SELECTION = "selection";
    public static final String FIELD_SELECTION_TYPE = "selectionType";
    public static final String FIELD_SEARCH_TEXT = "searchText";
    public static final String FIELD_SEARCH_TYPE = "searchType";
    public static final String FIELD_CHECKBOX_VALUE = "checkboxValue";
    public static final String FIELD_DATE_MIN = "dateMin";
    public static final String FIELD_DATE_MAX = "dateMax";
    public static final String FIELD_LOCAL_DATE_MIN_MILLISEC = "localDateMinMillisec";
    public static final String FIELD_LOCAL_DATE_MAX_MILLISEC = "localDateMaxMillisec";
    public static final String FIELD_NUMBER_MIN = "numberMin";
    public static final String FIELD_NUMBER_MAX = "numberMax";

    /**
     * Sample type codes are the strings "1" to "6", while sampleType is stored as an int, so
     * matching one to the other needs a conversion; for example,
     * Integer.parseInt(SAMPLE_TYPE_LEAST_INVITED) gives 4.
     */
    public final static String SAMPLE_TYPE_RANDOM = "1";
    public final static String SAMPLE_TYPE_LEAST_RECENTLY_INVITED = "2";
    public final static String SAMPLE_TYPE_LEAST_RECENTLY_RESPONDED = "3";
    public final static String SAMPLE_TYPE_LEAST_INVITED = "4";
    public final static String SAMPLE_TYPE_LEAST_RESPONDED = "5";
    public final static String SAMPLE_TYPE_LEAST_RECENTLY_PULLED = "6";

    /**
     * Selection modes and multiple-selection types both use "0" and "1", so a value alone does not
     * show which group it belongs to; read it together with the field it came from.
     */
    public final static String SELECTION_MODE_SINGLE = "0";
    public final static String SELECTION_MODE_MULTIPLE = "1";
    public final static String MULTIPLE_SELECTION_TYPE_AT_LEAST_ONE = "0";
    public final static String MULTIPLE_SELECTION_TYPE_ALL = "1";
    public final static String SEARCH_TYPE_TEXT = "0";
    public final static String SEARCH_TYPE_REGEXP = "1";
    /**
     * These equal Boolean.toString(true) and Boolean.toString(false).
     */
    public final static String CHECKBOX_VALUE_CHECKED = "true";
    public final static String CHECKBOX_VALUE_UNCHECKED = "false";

    /**
     * Condition kinds are the ints 1 to 7, unlike the string codes above.
     */
    public final static int CONDITION_TYPE_SELECTION_LIST = 1;
    public final static int CONDITION_TYPE_SELECTION_BUTTON = 2;
    public final static int CONDITION_TYPE_CHECKBOX = 3;
    public final static int CONDITION_TYPE_TEXT = 4;
    public final static int CONDITION_TYPE_DATE = 5;
    public final static int CONDITION_TYPE_NUMBER = 6;
    public final static int CONDITION_TYPE_NUMBER_DECIMAL = 7;

    private long panelId;
    private long sampleDefinitionId;
    private long profileSurveyId;
    /**
     * Kept as the raw String that was entered; this class never parses it, so it may be empty or
     * non-numeric.
     */
    private String maxSampleSize;
    private int sampleType;
    private int categoryCount;
    private int conditionCount;
    private String sampleDefinitionName;
    private String newSampleDefinitionName;
    private TableBean sampleDefinitionsTable;
    /**
     * A raw ArrayList whose element type is not fixed here; it is null until setSampleConditions
     * runs.
     */
    private ArrayList sampleConditions;
    private boolean collapseMode;

    /** If true enables all other sample types than random.*/
    private boolean enableOtherSampleTypesThanRandom;
    
    public SampleDefinitionForm() {
    }

    public String getNewSampleDefinitionName() {
		return newSampleDefinitionName;
	}

	public void setNewSampleDefinitionName(String newSampleDefinitionName) {
		this.newSampleDefinitionName = newSampleDefinitionName;
	}

	public long getPanelId() {
        return panelId;
    }

    public void setPanelId(long panelId) {
        this.panelId = panelId;
    }

    public long getSampleDefinitionId() {
        return sampleDefinitionId;
    }

    public void setSampleDefinitionId(long sampleDefinitionId) {
        this.sampleDefinitionId = sampleDefinitionId;
    }

    public String getSampleDefinitionName() {
        return sampleDefinitionName;
    }

    public void setSampleDefinitionName(String sampleDefinitionName) {
        this.sampleDefinitionName = sampleDefinitionName;
    }

    public TableBean getSampleDefinitionsTable() {
        return sampleDefinitionsTable;
    }

    public void setSampleDefinitionsTable(TableBean sampleDefinitionsTable) {
        this.sampleDefinitionsTable = sampleDefinitionsTable;
    }

    public int getSampleType() {
        return sampleType;
    }

    public void setSampleType(int sampleType) {
        this.sampleType = sampleType;
    }

    public long getProfileSurveyId() {
        return profileSurveyId;
    }

    public void setProfileSurveyId(long profileSurveyId) {
        this.profileSurveyId = profileSurveyId;
    }

    public ArrayList getSampleConditions() {
        return sampleConditions;
    }

    /**
     * Stores the caller's list by reference without copying it, so later changes to that list show
     * through the getter.
     */
    public void setSampleConditions(ArrayList sampleConditions) {
        this.sampleConditions = sampleConditions;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    public void setCategoryCount(int categoryCount) {
        this.categoryCount = categoryCount;
    }

    public String getMaxSampleSize() {
        return maxSampleSize;
    }

    public void setMaxSampleSize(String maxSampleSize) {
        this.maxSampleSize = maxSampleSize;
    }

    /**
     * Because of the getIs/setIs pair, bean introspection names this property isCollapseMode, so
     * page fields must use that name and not collapseMode.
     */
    public boolean getIsCollapseMode() {
        return collapseMode;
    }

    public void setIsCollapseMode(boolean collapseMode) {
        this.collapseMode = collapseMode;
    }

    public int getConditionCount() {
        return conditionCount;
    }

    public void setConditionCount(int conditionCount) {
        this.conditionCount = conditionCount;
    }

    /**
     * The getter uses get rather than is for a boolean; introspection still finds the property
     * enableOtherSampleTypesThanRandom.
     */
    public boolean getEnableOtherSampleTypesThanRandom() {
        return enableOtherSampleTypesThanRandom;
    }

    public void setEnableOtherSampleTypesThanRandom(boolean enableOtherSampleTypesThanRandom) {
        this.enableOtherSampleTypesThanRandom = enableOtherSampleTypesThanRandom;
    }


}
