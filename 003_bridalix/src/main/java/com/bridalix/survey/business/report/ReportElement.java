/*
 * Holds the settings of one report element: the questions it covers, which report types are on,
 * the numeric precision, and three string maps for element, bar-chart and pie-chart attributes. It
 * also holds one ReportQuestionData result per question. Built-in report types are bits in a
 * BitSet indexed by the REPORTTYPE_ constants, while plugin report types are kept by name in a
 * separate StringList. setReportTypes(String) fills both from one bracketed list.
 * setQuestionNumbers sizes the result array and setReportQuestionData fills it, so question
 * numbers must be set before any result is stored or counted. Several display flags are kept as
 * "true"/"false" strings in the element attribute map rather than in fields.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class ReportElement implements Cloneable {
    protected static Logger log = Logger
            .getLogger("com.bridalix.survey.business.report.ReportElement");

    // Value meaning "include all questions in the section".
    public static final int INCLUDE_ALL_QUESTIONS = -1;

    public static final int DEFAULT_NUMERIC_PRECISION = 2;

    // Report types.
    public static final int REPORTTYPE_BARCHART_HORIZONTAL = 8;
    /**
     * Each REPORTTYPE_ value is a bit index into reportTypes, read and written by setReportType,
     * getReportType and the is* methods, so the values must stay distinct from one another.
     */
    public static final int REPORTTYPE_BARCHART_VERTICAL = 9;
    public static final int REPORTTYPE_BARCHART_BEHIND = 12;
    public static final int REPORTTYPE_CROSS_TAB = 3;
    public static final int REPORTTYPE_CROSS_TAB_DETAILED = 11;
    public static final int REPORTTYPE_ESSAY_TEXT_COMMENTS = 7;
    public static final int REPORTTYPE_FREETEXT_COMMENTS = 4;
    public static final int REPORTTYPE_MATRIX_TEXT_COMMENTS = 6;
    public static final int REPORTTYPE_MULTIPLE_OTHER_COMMENTS = 5;
    public static final int REPORTTYPE_PIECHART = 10;
    public static final int REPORTTYPE_STATISTICAL_DETAILS = 2;
    public static final int REPORTTYPE_SUMMARY = 1;

    public static final int REPORTTYPE_MATRIX_COUNT = 13;
    public static final int REPORTTYPE_MATRIX_COL_PERCENT = 14;
    public static final int REPORTTYPE_MATRIX_ROW_PERCENT = 15;
    public static final int REPORTTYPE_MATRIX_TOTAL_PERCENT = 16;
    public static final int REPORTTYPE_MATRIX_TOTAL_ADJUSTED_PERCENT = 17;
    
    /**
     * This value is a bit in the same set as the report types, but isStartQuestionFromNewPage
     * reads it as a page-layout switch.
     */
    public static final int REPORTTYPE_START_QUESTOIN_FROM_NEW_PAGE = 18;

    // Chart sizes.
    public static final int DEFAULT_CHART_HEIGHT = 200;
    public static final int DEFAULT_CHART_WIDTH = 300;
    public static final int MAX_CHART_HEIGHT = 600;
    public static final int MAX_CHART_WIDTH = 500;

    private boolean allQuestions; // report for all questions in section?
    private String description; // description/longer title of element
    private CloneableStringMap elementAttributes; // map of element attributes
    private CloneableStringMap barchartAttributes; // Map of barchart attributes 
    private CloneableStringMap piechartAttributes; // Map of piechart attributes
    private String heading; // header of the report element
    private String name; // name of the report element
    private int numericPrecision = DEFAULT_NUMERIC_PRECISION; // numeric precision for element
    /**
     * Stays null until setPluginReportTypes is called or setReportTypes(String) meets a known
     * plugin name, so getPluginReportTypes can return null.
     */
    private StringList pluginReportTypes = null; // string list of plugin based report types. 
    private IntegerList questionNumbers; // element question numbers
	/**
	 * Has one slot per entry of questionNumbers, indexed by the question's order within the
	 * element. It stays null until setQuestionNumbers allocates it.
	 */
	private ReportQuestionData[] questionData; // report question data
    private long reportElementId; // report element ID
    /**
     * Bit n set means report type n is switched on. The set starts empty, so every report type
     * reads false until it is set.
     */
    private BitSet reportTypes = new BitSet(); // summary, bar chart vertical, piechart, essay qestions,
                                               // cross tab,	  bar chart horizontal, etc
    private boolean valid; // whether the element is valid
    private boolean showNonSelectedOptions; // whether or not to show the result nonselected options  
    
    /**
     * The three attribute maps start null. Until an entry is set, the map getters hand back a new
     * empty map on each call.
     */
    public ReportElement() {
        numericPrecision = DEFAULT_NUMERIC_PRECISION;
        pluginReportTypes = null;
        showNonSelectedOptions = false;
    }
    
    /**
     * super.clone copies only references, so each mutable collection is copied here and edits to
     * the copy do not reach the original. When question numbers exist, the copy gets a new array
     * of the same length with every slot null, so its results must be computed again.
     */
    protected Object clone() throws CloneNotSupportedException {
        ReportElement reportElement = (ReportElement) super.clone();
        // Clone mandatory attributes...
        reportElement.reportTypes = (BitSet)this.reportTypes.clone();
        if (null != elementAttributes) {
            reportElement.elementAttributes = (CloneableStringMap)this.elementAttributes.clone();
        }
        if (null != barchartAttributes) {
            reportElement.barchartAttributes = (CloneableStringMap)this.barchartAttributes.clone();
        }
        if (null != piechartAttributes) {
            reportElement.piechartAttributes = (CloneableStringMap)this.piechartAttributes.clone();
        }
        if (null != questionNumbers) {
            reportElement.questionNumbers = (IntegerList)this.questionNumbers.clone();
            // question data is not copied, only an empty array of the same size is allocated.
            reportElement.questionData = new ReportQuestionData[questionNumbers.size()];
        }
        if (null != pluginReportTypes) {
            reportElement.pluginReportTypes = (StringList)this.pluginReportTypes.clone();
        }

        // The copy does not keep the original's id; it is reset to 0 here.
        reportElement.reportElementId = 0L;

        return reportElement;
    }

    /**
     * Calls the no-argument constructor first, so the defaults are in place before the id is
     * stored.
     */
    public ReportElement(long reportElementId) {
        this();
        this.reportElementId = reportElementId;
    }

    public void setAllQuestions(boolean allQuestions) {
        this.allQuestions = allQuestions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Keeps the caller's map itself, so later changes the caller makes show up here. A null
     * argument makes the getters return empty maps again.
     */
    public void setElementAttributes(CloneableStringMap attributes) {
        elementAttributes = attributes;
    }
    
    public void setBarchartAttributes(CloneableStringMap attributes) {
        barchartAttributes = attributes;
    }
    
    public void setPiechartAttributes(CloneableStringMap attributes) {
        piechartAttributes = attributes;
    }
    
    /**
     * When no map is set, a new empty map is returned on every call and anything put into it is
     * lost; setBarchartAttribute creates and keeps a real map instead.
     */
    public CloneableStringMap getBarchartAttributes() {
        if (barchartAttributes == null) {
            return new CloneableStringMap();
        }
        return barchartAttributes;
    }
    
    public CloneableStringMap getPiechartAttributes() {
        if (piechartAttributes == null) {
            return new CloneableStringMap();
        }
        return piechartAttributes;
    }
    
    /**
     * Looks only at the element map. An element that has only bar-chart or pie-chart settings
     * still returns true.
     */
    public boolean useDefaultChartAttributes() {
        return (elementAttributes == null || elementAttributes.size() == 0);
    }
    
    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumericPrecision(int precision) {
        numericPrecision = precision;
    }
    
    public void setPluginReportTypes(StringList pluginReportTypes) {
        this.pluginReportTypes = pluginReportTypes;
    }

    /**
     * Also replaces questionData with a new array of the same size, which drops any results stored
     * earlier. A null list throws NullPointerException from size().
     */
    public void setQuestionNumbers(IntegerList questionNumbers) {
        this.questionNumbers = questionNumbers;
        questionData = new ReportQuestionData[questionNumbers.size()];
    }

    /**
     * orderInElement runs from 0 to the question count minus one. An index out of range, or a call
     * made before setQuestionNumbers has allocated the array, comes out as
     * IllegalArgumentException with the original exception text appended.
     */
    protected void setReportQuestionData(int orderInElement, ReportQuestionData reportData) {
        try {
			questionData[orderInElement] = reportData;
        } catch (Exception e) {
            throw new IllegalArgumentException("ReportElement.setReportData():\n" + e.toString());
        }
    }

    public void setReportElementId(long reportElementId) {
        this.reportElementId = reportElementId;
    }

    /**
     * Sets bit reportType when cross is true and clears it when cross is false. A negative
     * reportType makes BitSet throw IndexOutOfBoundsException.
     */
    public void setReportType(int reportType, boolean cross) {
        reportTypes.set(reportType, cross);
    }

    /**
     * Keeps the caller's BitSet itself, not a copy.
     */
    public void setReportTypes(BitSet reportTypes) {
        this.reportTypes = reportTypes;
    }

    /**
     * Takes text in the form BitSet.toString produces, with plugin names allowed among the
     * numbers. For "{1, 3, x}", bits 1 and 3 are set; x is appended to pluginReportTypes if
     * PluginManager finds a plugin of that name, and otherwise a warning is logged and x is
     * ignored. The bit set is rebuilt from scratch, but plugin names are appended to any existing
     * list.
     */
    public void setReportTypes(String reportTypesString) {
        reportTypes = new BitSet();
        // The substring drops the first and last characters, the enclosing brackets. A string
        // shorter than two characters makes substring throw. Commas and spaces both act as
        // delimiters, so no empty tokens reach the loop.
        StringTokenizer st = new StringTokenizer(reportTypesString.substring(1, reportTypesString
                .length() - 1), ", ");
        String str = null;

        while (st.hasMoreTokens()) {
            str = st.nextToken();
            try {
                // A token that parses as an int is a built-in type. Any other token falls through
                // to the plugin lookup in the catch block.
                int type = Integer.parseInt(str);
                // A negative number such as "-1" parses, but BitSet.set then throws
                // IndexOutOfBoundsException, and the catch below does not handle it.
                reportTypes.set(type);
            } catch (NumberFormatException e) {
                // Check if it is a plugin report type.
                if (PluginManager.getPlugin(str) != null) {
                    // It is a plugin report type - put it in the pluginReportTypes list
                    if (pluginReportTypes == null) {
                        pluginReportTypes = new StringList();
                    }
                    pluginReportTypes.add(str);
                } else {
                    log.warn("ReportElement.setReportTypes(String reportTypesString): report type "
                            + str + " is not found in the list of plugin report elements.");
                }
            }
        }
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean getAllQuestions() {
        return allQuestions;
    }

    public String getDescription() {
        return description;
    }

    public String getElementAttribute(String name) {
        if (elementAttributes != null) {
            return elementAttributes.get(name);
        } else {
            return null;
        }
    }
    
    /**
     * Only the exact string "true" gives true. "TRUE", "yes", a missing key or a null map all give
     * false.
     */
    public boolean getElementAttributeBoolean(String name) {
        if (elementAttributes != null) {
            String value = elementAttributes.get(name);
            if (value != null) {
                return value.equals("true");
            }
        }

        return false;
    }
    
    /**
     * A missing key or a null map gives defaultValue. A value that is present but is not exactly
     * "true" still gives false, even when defaultValue is true.
     */
    public boolean getElementAttributeBoolean(String name, boolean defaultValue) {
        if (elementAttributes != null) {
            String value = elementAttributes.get(name);
            if (value != null) {
                return value.equals("true");
            }
        }

        return defaultValue;
    }

    /**
     * Like the chart map getters, this returns a new throwaway map when none is set; use
     * setElementAttribute to store an entry.
     */
    public CloneableStringMap getElementAttributes() {
        if (elementAttributes == null) {
            return new CloneableStringMap();
        }
        return elementAttributes;
    }

    public String getHeading() {
        return heading;
    }
    
    public String getName() {
        return name;
    }

    public int getNumericPrecision() {
        return numericPrecision;
    }
    
    public StringList getPluginReportTypes() {
        return pluginReportTypes;
    }

    public IntegerList getQuestionNumbers() {
        return questionNumbers;
    }

    /**
     * Counts the allocated slots, whether they are filled or not. questionData starts null, so
     * setQuestionNumbers must have run first.
     */
    public int getQuestionCount() {
        // Assumption. Element data must have allocated Q/A count for queryData
        return questionData.length;
    }

	/**
	 * A slot that was allocated but never filled also returns null. An index out of range still
	 * throws IllegalArgumentException.
	 */
	public ReportQuestionData getReportQuestionData(int orderInElement) {
		    // If no data is allocated, return null without exceptions
		    if (questionData == null)
	            return null;

		    try {
	            return questionData[orderInElement];
	        } catch (Exception e) {
	            throw new IllegalArgumentException("ReportElement.getReportData():\n" + e.toString());
	        }
	}

    public long getReportElementId() {
        return reportElementId;
    }

    public boolean getReportType(int reportType) {
        return reportTypes.get(reportType);
    }

    /**
     * Reads the same bit set as the other report types. Switch cross-tab on with
     * setReportType(REPORTTYPE_CROSS_TAB, true).
     */
    public boolean getCrossTabOn() {
        return reportTypes.get(REPORTTYPE_CROSS_TAB);
    }

    /**
     * Returns the live set, so changes the caller makes change this element.
     */
    public BitSet getReportTypes() {
        return reportTypes;
    }

    public boolean getValid() {
        return valid;
    }
    
    /**
     * Creates the map on first use. After that, getElementAttributes returns the stored map
     * instead of a throwaway one.
     */
    public void setElementAttribute(String name, String value) {
        if (elementAttributes == null) {
            elementAttributes = new CloneableStringMap();
        }    
        elementAttributes.put(name, value);
    }
    
    public void setPiechartAttribute(String name, String value) {
        if (piechartAttributes == null) {
            piechartAttributes = new CloneableStringMap();
        }
        piechartAttributes.put(name, value);
    }
    
    public void setBarchartAttribute(String name, String value) {
        if (barchartAttributes == null) {
            barchartAttributes = new CloneableStringMap();
        }
        barchartAttributes.put(name, value);
    }
    
    /**
     * Does nothing when no pie-chart map exists. The remove methods and clear methods below follow
     * the same rule.
     */
    public void removePiechartAttribute(String name) {
        if (piechartAttributes != null) {
            piechartAttributes.remove(name);
        }
    }
    
    public void removeBarchartAttribute(String name) {
        if (barchartAttributes != null) {
            barchartAttributes.remove(name);
        }
    }
    
    public void clearElementAttributes() {
        if (elementAttributes != null) {
            elementAttributes.clear();
        }
    }
    
    public void clearBarchartAttributes() {
        if (barchartAttributes != null) {
            barchartAttributes.clear();
        }
    }
    
    /**
     * Empties the pie-chart map in place. Anyone who got this map from getPiechartAttributes sees
     * it emptied too.
     */
    public void clearParchartAttributes() {
        if (piechartAttributes != null) {
            piechartAttributes.clear();
        }
    }
    
    public void removeElementAttribute(String name) {
        if (elementAttributes != null) {
            elementAttributes.remove(name);
        }
    }
    
    /**
     * Replaces all three maps and sorts each entry by key prefix. Keys starting with "b_" go to
     * the bar-chart map and keys starting with "p_" go to the pie-chart map, both with the
     * two-character prefix removed. Every other key goes to the element map unchanged. For example
     * {"b_barType"="flat", "com_chartWidth"="400"} gives bar-chart {"barType"="flat"}, element
     * {"com_chartWidth"="400"} and an empty pie-chart map. Keys and values must be Strings, and a
     * null value throws NullPointerException in new String.
     */
    public void createUserDefaultAttributes(HashMap generalAttributesList) {
        if (generalAttributesList !=null && generalAttributesList.size() > 0 ) {
            elementAttributes = new CloneableStringMap();
            barchartAttributes = new CloneableStringMap();
            piechartAttributes = new CloneableStringMap();
            Set keys = generalAttributesList.keySet();
            
            Iterator iterator = keys.iterator();
            while(iterator.hasNext()) {
                String attributeName = (String) iterator.next();
                String attributeValue = (String) generalAttributesList.get(attributeName);
                
                // If "b_" found put values in Barchart attributes.
                if (attributeName.startsWith("b_")) {
                    barchartAttributes.put(attributeName.substring(2), new String(attributeValue));
                }
                // If "p_" found put the values in the  Piechart attributes.
                else if (attributeName.startsWith("p_")) {
                    piechartAttributes.put(attributeName.substring(2), new String(attributeValue));
                }
                else {
                // put anything else in the common Element attributes.
                    elementAttributes.put(new String(attributeName), new String(attributeValue));
                }
            }
        }
        else {
            // A null or empty input map falls back to the built-in defaults rather than leaving
            // the old attributes in place.
            restoreFactoryAttributes();
        }
    }
    
    /**
     * Replaces the three maps rather than clearing them, so maps that were handed out earlier keep
     * their old entries. Because the element map is replaced, the flags stored in it, such as
     * show_average, go back to their getter defaults.
     */
    public void restoreFactoryAttributes() {
        elementAttributes = new CloneableStringMap();
        barchartAttributes = new CloneableStringMap();
        piechartAttributes = new CloneableStringMap();
        
         elementAttributes.put("com_chartHeight", "200");
         elementAttributes.put("com_chartWidth", "620");
         elementAttributes.put("com_labelMaxLength", "30");
        
         barchartAttributes.put("3DModeOn", "true");
         barchartAttributes.put("3DDepth", "10");
         barchartAttributes.put("barLabelsOn", "true");
         barchartAttributes.put("barLabelFont", "Dialog, plain, 11");
         barchartAttributes.put("barwidth", "0.5");
         barchartAttributes.put("barType", "stacked");
         barchartAttributes.put("background", "white");
        
         piechartAttributes.put("3DModeOn", "true");
         piechartAttributes.put("angle", "30");
         piechartAttributes.put("depth", "0.4");
         piechartAttributes.put("legendOn", "true");
         piechartAttributes.put("legendFont", "Dialog, plane, 11");
         piechartAttributes.put("percentLabelsOn", "false");
         piechartAttributes.put("background", "white");
    }
    
    public boolean getShowNonSelectedOptions() {
        return showNonSelectedOptions;
    }
    
    public void setShowNonSelectedOptions(boolean showNonSelectedOptions) {
        this.showNonSelectedOptions = showNonSelectedOptions;
    }
    
     /**
      * Each is* method below reads one bit of reportTypes by its constant. A bit that was never
      * set reads false.
      */
     public boolean isSummaryReportOn() {
        return getReportType(ReportElement.REPORTTYPE_SUMMARY);
     }
    
     public boolean isStatisticalDetailsOn() {
        return getReportType(ReportElement.REPORTTYPE_STATISTICAL_DETAILS);
     }
     
     public boolean isEssayTextCommentsOn() {
        return getReportType(ReportElement.REPORTTYPE_ESSAY_TEXT_COMMENTS);
     }
         
     public boolean isMatrixCountOn() {
    	 return getReportType(ReportElement.REPORTTYPE_MATRIX_COUNT);
     }
         
     public boolean isMatrixColPercentOn() { 
    	 return getReportType(ReportElement.REPORTTYPE_MATRIX_COL_PERCENT);
     }
         
     public boolean isMatrixRowPercentOn() {
    	 return getReportType(ReportElement.REPORTTYPE_MATRIX_ROW_PERCENT);
     }
     
     public boolean isMatrixTotalPercentOn() {
    	 return getReportType(ReportElement.REPORTTYPE_MATRIX_TOTAL_PERCENT);
     }

     public boolean isMatrixTotalAdjustedPercentOn() {
    	 return getReportType(ReportElement.REPORTTYPE_MATRIX_TOTAL_ADJUSTED_PERCENT);
     }

     public boolean isStartQuestionFromNewPage(){
    	 return getReportType(ReportElement.REPORTTYPE_START_QUESTOIN_FROM_NEW_PAGE);
     }


    /**
     * These flags are stored in the element attribute map, not in fields. They are copied by
     * clone, and they go back to their defaults whenever createUserDefaultAttributes or
     * restoreFactoryAttributes replaces that map.
     */
    public boolean getShowSectionTexts()
    {
        return getElementAttributeBoolean("show_section_texts", false);
    }

    public void setShowSectionTexts(boolean showSectionTexts)
    {
        // Appending "" turns the boolean into "true" or "false", which are exactly the strings
        // getElementAttributeBoolean compares against.
        setElementAttribute("show_section_texts", showSectionTexts + "");
    }
    
    public boolean getShowAverage()
    {
        return getElementAttributeBoolean("show_average", false);
    }
    
    public void setShowAverage(boolean showAverage)
    {
        setElementAttribute("show_average", showAverage + "");
    }
    
    public boolean getShowAdjustedRelativeFrequency()
    {
        // Unlike most flags here, a missing key reads as true. The same holds for the cumulative
        // variant below.
        return getElementAttributeBoolean("show_adj_rel_freq", true);
    }
    
    public void setShowAdjustedRelativeFrequency(boolean showAdjustedRelativeFrequency)
    {
        setElementAttribute("show_adj_rel_freq", showAdjustedRelativeFrequency + "");
    }

    public boolean getShowCumulativeAdjustedRelativeFrequency()
    {
        return getElementAttributeBoolean("show_cum_adj_rel_freq", true);
    }
    
    public void setShowCumulativeAdjustedRelativeFrequency(boolean showCumulativeAdjustedRelativeFrequency)
    {
        setElementAttribute("show_cum_adj_rel_freq", showCumulativeAdjustedRelativeFrequency + "");
    }
    
    public boolean getCollapseTextLists()
    {
        return getElementAttributeBoolean("collapse_text_lists", false);
    }
    
    public void setCollapseTextLists(boolean collapseTextLists)
    {
        setElementAttribute("collapse_text_lists", collapseTextLists + "");
    }
}
