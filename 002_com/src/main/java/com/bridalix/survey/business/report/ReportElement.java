/*
 * Stores the settings of one report element: which questions it covers, which built-in report
 * types are switched on, which plugin report types apply, numeric precision, and attribute maps
 * for the element, bar chart and pie chart. Built-in report types are bits of a BitSet indexed by
 * the REPORTTYPE codes. setQuestionNumbers sizes the per-question data array, and
 * setReportQuestionData and getReportQuestionData index into it. The attribute maps are created
 * lazily by the single-attribute setters, filled from user defaults or factory values, and
 * deep-copied by clone. Report types can also be parsed from a delimited string that mixes numeric
 * codes with plugin codes.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.plugin.PluginLoader;
import com.bridalix.survey.util.AttributeMap;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Holds settings for a report
 *
 */
public class ReportElement implements Cloneable
{
  

  private static final Logger logger = Logger.getLogger(StringCrypt.StringTable.get(191693));
  public static final int INCLUDE_ALL_QUESTIONS = -1;
  public static final int DEFAULT_NUMERIC_PRECISION = 2;   
  /**
   * Each code is a bit index into reportTypes and is passed directly to setReportType and
   * getReportType; no constant here uses index 0.
   */
  public static final int REPORTTYPE_SUMMARY               = 1;
  public static final int REPORTTYPE_STATISTICAL_DETAILS   = 2;
  public static final int REPORTTYPE_CROSS_TAB             = 3;
  public static final int REPORTTYPE_FREETEXT_COMMENTS     = 4;
  public static final int REPORTTYPE_MULTIPLE_OTHER_COMMENTS = 5;
  public static final int REPORTTYPE_MATRIX_TEXT_COMMENTS = 6;
  public static final int REPORTTYPE_ESSAY_TEXT_COMMENTS  = 7;
  public static final int REPORTTYPE_BARCHART_HORIZONTAL  = 8;
  public static final int REPORTTYPE_BARCHART_VERTICAL    = 9;
  public static final int REPORTTYPE_PIECHART     = 10;
  public static final int REPORTTYPE_CROSS_TAB_DETAILED    = 11;
  public static final int REPORTTYPE_BARCHART_BEHIND = 12; 
  public static final int REPORTTYPE_MATRIX_COUNT = 13; 
  public static final int REPORTTYPE_MATRIX_COL_PERCENT = 14;
  public static final int REPORTTYPE_MATRIX_ROW_PERCENT = 15;
  public static final int REPORTTYPE_MATRIX_TOTAL_PERCENT = 16;
  public static final int REPORTTYPE_MATRIX_TOTAL_ADJUSTED_PERCENT = 17; 
  public static final int REPORTTYPE_START_QUESTOIN_FROM_NEW_PAGE = 18;
  
  

  /**
   * Default and maximum chart dimensions; this class only declares them and does not clamp any
   * value to the maxima.
   */
  public static final int DEFAULT_CHART_HEIGHT = 200;
  public static final int DEFAULT_CHART_WIDTH = 300;
  public static final int MAX_CHART_HEIGHT = 600;
  public static final int MAX_CHART_WIDTH = 500;

  private long reportElementId;
  private boolean valid;
  private boolean allQuestions;
  private String name;
  private String description;
  private String heading;
  /**
   * Starts empty, so every report type is off until set; setReportTypes(String) replaces it with a
   * fresh set.
   */
  private BitSet reportTypes = new BitSet();
  private int numericPrecision = DEFAULT_NUMERIC_PRECISION;
  /**
   * setQuestionNumbers allocates reportQuestionData with one empty slot per question number, so
   * the two sizes match until either is replaced.
   */
  private IntList questionNumbers;
  private ReportQuestionData[] reportQuestionData;
  /**
   * Stays null until a plugin code is parsed or a list is set, so callers of getPluginReportTypes
   * must handle null.
   */
  private StringList pluginReportTypes = null;
  private AttributeMap elementAttributes;
  private AttributeMap barchartAttributes;
  private AttributeMap piechartAttributes;
  private boolean showNonSelectedOptions = false;

  /**
   * The BitSet, attribute maps and lists are cloned, so changes to the copy do not reach this
   * element. The data array is replaced by an empty one of the same length, so computed question
   * data is not carried over, and the id is reset to 0.
   */
  protected Object clone() throws CloneNotSupportedException
  {
    ReportElement clone = (ReportElement)super.clone();
    clone.reportTypes = (BitSet)reportTypes.clone();
    if(elementAttributes != null)
      clone.elementAttributes = (AttributeMap)elementAttributes.clone();
    if(barchartAttributes != null)
      clone.barchartAttributes = (AttributeMap)barchartAttributes.clone();
    if(piechartAttributes != null)
      clone.piechartAttributes = (AttributeMap)piechartAttributes.clone();
    if(questionNumbers != null)
    {
      clone.questionNumbers = (IntList)questionNumbers.clone();
      clone.reportQuestionData = new ReportQuestionData[questionNumbers.size()];
    }
    if(pluginReportTypes != null)
      clone.pluginReportTypes = (StringList)pluginReportTypes.clone();
    clone.reportElementId = 0;
    return clone;
  }


  public ReportElement(long reportElementId)
  {
    this();
    this.reportElementId = reportElementId;
  }

  public ReportElement()
  {
  }

  public void setAllQuestions(boolean allQuestions)
  {
    this.allQuestions = allQuestions;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }


  public void setElementAttributes(AttributeMap elementAttributes)
  {
    this.elementAttributes = elementAttributes;
  }

  public void setBarchartAttributes(AttributeMap barchartAttributes)
  {
    this.barchartAttributes = barchartAttributes;
  }

  public void setPiechartAttributes(AttributeMap piechartAttributes)
  {
    this.piechartAttributes = piechartAttributes;
  }


  public AttributeMap getBarchartAttributes()
  {
    // A missing map yields a new empty AttributeMap that is not stored, so puts on it are lost;
    // setBarchartAttribute creates and keeps the map. The pie chart and element getters below
    // behave the same way.
    if(barchartAttributes == null)
      return new AttributeMap();
    return barchartAttributes;
  }

  public AttributeMap getPiechartAttributes()
  {
    if(piechartAttributes == null)
      return new AttributeMap();
    return piechartAttributes;
  }

  public boolean useDefaultChartAttributes()
  {
    // An empty element map counts the same as an absent one.
    if(elementAttributes == null || elementAttributes.size() == 0)
    {
      // null means use default
      return true;
    }
    return false;
  }

  public void setHeading(String heading)
  {
    this.heading = heading;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setNumericPrecision(int numericPrecision)
  {
    this.numericPrecision = numericPrecision;
  }

  public void setPluginReportTypes(StringList pluginReportTypes)
  {
    this.pluginReportTypes = pluginReportTypes;
  }


  public void setQuestionNumbers(IntList questionNumbers)
  {
    this.questionNumbers = questionNumbers;
    // Replaces any existing data array, discarding results stored for the old question list; a
    // null list throws NullPointerException here.
    reportQuestionData = new ReportQuestionData[questionNumbers.size()];
  }

  /**
   * Adds report data for the specified question
   */
  protected void setReportQuestionData(int index, ReportQuestionData questionData) throws IllegalArgumentException
  {
    // An index out of range, or a data array that was never allocated, surfaces as
    // IllegalArgumentException carrying the original exception's text.
    try
    {
      reportQuestionData[index] = questionData;
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException(StringCrypt.StringTable.get(192119) + e.toString());
    }
  }

  public void setReportElementId(long reportElementId)
  {
    this.reportElementId = reportElementId;
  }

  public void setReportType(int type, boolean isOn)
  {
    // BitSet.set with a negative type throws IndexOutOfBoundsException; any non-negative index
    // grows the set as needed.
    reportTypes.set(type, isOn);
  }

  public void setReportTypes(BitSet reportTypes)
  {
    // Keeps the caller's BitSet itself, so later changes by the caller affect this element.
    this.reportTypes = reportTypes;
  }

  public void setReportTypes(String types)
  {
    // Only the built-in bits are reset. pluginReportTypes keeps its earlier entries and new codes
    // are appended, so parsing the same string twice lists its plugin codes twice.
    this.reportTypes = new BitSet();
    // The first and last characters are dropped before tokenizing, so the input must be at least
    // two characters long, and a two-character string yields no types. Example: a body with the
    // tokens 8 and a known plugin code sets bit 8 (horizontal bar chart) and adds the code to
    // pluginReportTypes.
    StringTokenizer tokens = new StringTokenizer(types.substring(1, types.length()-1), StringCrypt.StringTable.get(95021));
    String pluginCode = null;
    while(tokens.hasMoreTokens())
    {
      pluginCode = tokens.nextToken();
      try
      {
        int type = Integer.parseInt(pluginCode);
        // A negative number parses successfully, but BitSet.set then throws
        // IndexOutOfBoundsException, which is not caught here and ends the parse.
        this.reportTypes.set(type);
      }
      catch(NumberFormatException nfe)
      {
        // A non-numeric token is kept only when PluginLoader finds a plugin with that code; any
        // other token is logged as a warning and ignored.
        if(PluginLoader.findPlugin(pluginCode) != null)
        {
          // pluginCode is a valid plugin
          if(pluginReportTypes == null)
            pluginReportTypes = new StringList();
          pluginReportTypes.add(pluginCode);
        }
        else
          logger.warn(StringCrypt.StringTable.get(191997) + pluginCode + StringCrypt.StringTable.get(192066));
      }
    }
  }

  public void setValid(boolean valid)
  {
    this.valid = valid;
  }

  public boolean getAllQuestions()
  {
    return this.allQuestions;
  }

  public String getDescription()
  {
    return this.description;
  }


  /**
   * Returns the value of the specified element attribute
   * @return null if no attribute is found are this attribute has not been set
   */
  public String getElementAttribute(String name)
  {
    if(elementAttributes != null)
      return elementAttributes.get(name);
    return null;
  }

  public boolean getElementAttributeBoolean(String name)
  {
    if(elementAttributes != null)
    {
      String value = elementAttributes.get(name);
      // Returns true only when the stored value exactly equals one fixed table string; a missing
      // map or key gives false.
      if(value != null)
        return value.equals(StringCrypt.StringTable.get(73150));
    }
    return false;

  }


  public AttributeMap getElementAttributes()
  {
    if(elementAttributes == null)
      return new AttributeMap();
    return elementAttributes;
  }


  public String getHeading()
  {
    return this.heading;
  }

  public String getName()
  {
    return this.name;
  }

  public int getNumericPrecision()
  {
    return this.numericPrecision;
  }

  public StringList getPluginReportTypes()
  {
    return this.pluginReportTypes;
  }

  public IntList getQuestionNumbers()
  {
    return this.questionNumbers;
  }

  public int getQuestionCount()
  {
    // Reads the data array's length, so setQuestionNumbers must have run first; before that
    // reportQuestionData is null and this throws NullPointerException.
    return reportQuestionData.length;
  }

  /**
   * @returns report data for the specified question
   */
  public ReportQuestionData getReportQuestionData(int index) throws IllegalArgumentException
  {
    // Unlike getQuestionCount, a missing array returns null here; only a bad index on an allocated
    // array becomes IllegalArgumentException.
    if(reportQuestionData == null)
      return null;
    try
    {
      return reportQuestionData[index];
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException(StringCrypt.StringTable.get(191965) + e.toString());
    }
  }

  public long getReportElementId()
  {
    return this.reportElementId;
  }

  public boolean getReportType(int type)
  {
    // A type beyond the set's current size reads as false; a negative type throws
    // IndexOutOfBoundsException.
    return this.reportTypes.get(type);
  }

  public boolean getCrossTabOn()
  {
    return (this.reportTypes.get(REPORTTYPE_CROSS_TAB));
  }

  public BitSet getReportTypes()
  {
    // Returns the live BitSet, so changes made through it alter this element.
    return this.reportTypes;
  }

  public boolean getValid()
  {
    return this.valid;
  }


  public void setElementAttribute(String name, String value)
  {
    // The map is created on first use, so the first put also turns off useDefaultChartAttributes.
    if(elementAttributes == null)
      elementAttributes = new AttributeMap();
    elementAttributes.put(name, value);
  }

  public void setPiechartAttribute(String name, String value)
  {
    if(piechartAttributes == null)
      piechartAttributes = new AttributeMap();
    piechartAttributes.put(name, value);
  }

  public void setBarchartAttribute(String name, String value)
  {
    if(barchartAttributes == null)
      barchartAttributes = new AttributeMap();
    barchartAttributes.put(name, value);
  }

  public void removePiechartAttribute(String name)
  {
    if(piechartAttributes != null)
	  piechartAttributes.remove(name);
  }

  public void removeBarchartAttribute(String name)
  {
    if(barchartAttributes != null)
      barchartAttributes.remove(name);
  }

  public void clearElementAttributes()
  {
    if(elementAttributes != null)
      elementAttributes.clear();
  }

  public void clearBarchartAttributes()
  {
    if(barchartAttributes != null)
      barchartAttributes.clear();
  }

  public void clearParchartAttributes()
  {
    if(piechartAttributes != null)
      piechartAttributes.clear();
  }

  public void removeElementAttribute(String name)
  {
    if(elementAttributes != null)
      elementAttributes.remove(name);
  }

  public void createUserDefaultAttributes(HashMap defaultChartAttributes)
  {
    Iterator iter;
    // A non-empty map replaces all three attribute maps, discarding earlier values. A key matching
    // the first table prefix goes to the bar chart map and one matching the second goes to the pie
    // chart map, each without its first two characters. Every other key goes to the element map
    // unchanged. A null value throws NullPointerException in the String constructor.
    if(defaultChartAttributes != null && defaultChartAttributes.size() > 0)
    {
      this.elementAttributes = new AttributeMap();
      this.barchartAttributes = new AttributeMap();
      this.piechartAttributes = new AttributeMap();
      iter = defaultChartAttributes.keySet().iterator();
      while(iter.hasNext())
      {
        String name = (String)iter.next();
        String value = (String)defaultChartAttributes.get(name);
        if(name.startsWith(StringCrypt.StringTable.get(191959)))
          barchartAttributes.put(name.substring(2), new String(value));
        else
        if(name.startsWith(StringCrypt.StringTable.get(191962)))
          piechartAttributes.put(name.substring(2), new String(value));
        else
          elementAttributes.put(new String(name), new String(value));
      }
    }
    else
      restoreFactoryAttributes();
  }

  public void restoreFactoryAttributes()
  {
    // Discards all current attributes and installs fixed defaults; two keys appear in both the bar
    // chart and pie chart maps with the same value.
    elementAttributes = new AttributeMap();
    barchartAttributes = new AttributeMap();
    piechartAttributes = new AttributeMap();
    elementAttributes.put(StringCrypt.StringTable.get(191719), StringCrypt.StringTable.get(191735));
    elementAttributes.put(StringCrypt.StringTable.get(191739), StringCrypt.StringTable.get(191754));
    elementAttributes.put(StringCrypt.StringTable.get(191758), StringCrypt.StringTable.get(191777));
    barchartAttributes.put(StringCrypt.StringTable.get(191780), StringCrypt.StringTable.get(73150));
    barchartAttributes.put(StringCrypt.StringTable.get(191789), StringCrypt.StringTable.get(191797));
    barchartAttributes.put(StringCrypt.StringTable.get(191800), StringCrypt.StringTable.get(73150));
    barchartAttributes.put(StringCrypt.StringTable.get(191812), StringCrypt.StringTable.get(191825));
    barchartAttributes.put(StringCrypt.StringTable.get(191843), StringCrypt.StringTable.get(191852));
    barchartAttributes.put(StringCrypt.StringTable.get(191856), StringCrypt.StringTable.get(191864));
    barchartAttributes.put(StringCrypt.StringTable.get(191872), StringCrypt.StringTable.get(191883));
    piechartAttributes.put(StringCrypt.StringTable.get(191780), StringCrypt.StringTable.get(73150));
    piechartAttributes.put(StringCrypt.StringTable.get(191889), StringCrypt.StringTable.get(191777));
    piechartAttributes.put(StringCrypt.StringTable.get(191895), StringCrypt.StringTable.get(191901));
    piechartAttributes.put(StringCrypt.StringTable.get(191905), StringCrypt.StringTable.get(73150));
    piechartAttributes.put(StringCrypt.StringTable.get(191914), StringCrypt.StringTable.get(191925));
    piechartAttributes.put(StringCrypt.StringTable.get(191943), StringCrypt.StringTable.get(73504));
    piechartAttributes.put(StringCrypt.StringTable.get(191872), StringCrypt.StringTable.get(191883));
  }


  /**
   * False unless set; the field starts out false.
   */
  public boolean getShowNonSelectedOptions()
  {
    return showNonSelectedOptions;
  }

  public void setShowNonSelectedOptions(boolean showNonSelectedOptions)
  {
    this.showNonSelectedOptions = showNonSelectedOptions;
  }

  public boolean isSummaryReportOn()
  {
	// Each of these helpers tests a single report type bit through getReportType.
	return getReportType(REPORTTYPE_SUMMARY);
  }

  public boolean isStatisticalDetailsOn()
  {
	return getReportType(REPORTTYPE_STATISTICAL_DETAILS);
  }

  public boolean isEssayTextCommentsOn()
  {
    return getReportType(REPORTTYPE_ESSAY_TEXT_COMMENTS);
  }

  public boolean isMatrixCountOn()
  {
    return getReportType(REPORTTYPE_MATRIX_COUNT);
  }

  public boolean isMatrixColPercentOn()
  {
    return getReportType(REPORTTYPE_MATRIX_COL_PERCENT);
  }
  
  public boolean isMatrixRowPercentOn()
  {
    return getReportType(REPORTTYPE_MATRIX_ROW_PERCENT);
  }

  public boolean isMatrixTotalPercentOn()
  {
    return getReportType(REPORTTYPE_MATRIX_TOTAL_PERCENT);
  }

  public boolean isMatrixTotalAdjustedPercentOn()
  {
    return getReportType(REPORTTYPE_MATRIX_TOTAL_ADJUSTED_PERCENT);
  }

  public boolean isStartQuestionFromNewPage()
  {
    return getReportType(REPORTTYPE_START_QUESTOIN_FROM_NEW_PAGE);
  }

}
