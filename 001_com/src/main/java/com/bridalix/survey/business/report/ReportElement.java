package com.bridalix.survey.business.report;

import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.util.IntList2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.StringMap;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Contains report layout data that is common for several
 * questions.
 * <p>
 * The question numbers list specifies which question the
 * settings is valid for.
 * <p>
 * All other attributes specifies the report layout for a
 * question/report. These are numeric precision, chart
 * attributes and reporttypes.
 * <p>
 * Numeric Precision:
 * Numeric precision tells how many digits to use when
 * displaying numeric data. Defaults is 2.
 * <p>
 * Chart attributes:
 * A map containing instructions for how to construct
 * the chart. Is built up by attribute, value pares
 * which are dependent on the chart type.
 * <p>
 * Report types:
 * All reporttype are stored in a BitSet and are only
 * identified by a a counter. The predefined types can
 * be found as static variables to this class and the
 * variable follows the format: REPORTTYPE_XXX were XXX
 * gives a short slogan of what type it actually describes.
 *
 */
@SuppressWarnings("serial")
public class ReportElement implements Cloneable {

	/** logger for elements */
	protected static Logger log = Logger.getLogger( I.I_2.I(187622));

	/** If question number strings is set to this value all question printed (default)*/
	public final static int INCLUDE_ALL_QUESTIONS			= -1;

	/** Default numeric precision, i.e how many digits to display */
	public final static int DEFAULT_NUMERIC_PRECISION = 2;

	/**
	 * REPORT TYPES. All supported report types for question reports
	 */
    public final static int REPORTTYPE_BARCHART_HORIZONTAL   = 8;
    /**
     * These numbers are bit indexes in reportTypes and are read back by setReportTypes(String).
     * Changing a value changes the meaning of strings that were produced earlier. Index 0 is not
     * used.
     */
    public final static int REPORTTYPE_BARCHART_VERTICAL     = 9;
    public final static int REPORTTYPE_BARCHART_BEHIND       = 12;
    public final static int REPORTTYPE_CROSS_TAB             = 3;
    public final static int REPORTTYPE_CROSS_TAB_DETAILED    = 11;
    public final static int REPORTTYPE_ESSAY_TEXT_COMMENTS   = 7;
    public final static int REPORTTYPE_FREETEXT_COMMENTS     = 4;
    public final static int REPORTTYPE_MATRIX_TEXT_COMMENTS  = 6;
    public final static int REPORTTYPE_MULTIPLE_OTHER_COMMENTS = 5;
    /** Pie chart */
    public final static int REPORTTYPE_PIECHART              = 10;
    public final static int REPORTTYPE_STATISTICAL_DETAILS   = 2;
    public final static int REPORTTYPE_SUMMARY               = 1;
    /** Matrix flags */
    public final static int REPORTTYPE_MATRIX_COUNT   = 13;
    public final static int REPORTTYPE_MATRIX_COL_PERCENT   = 14;
    public final static int REPORTTYPE_MATRIX_ROW_PERCENT   = 15;
    public final static int REPORTTYPE_MATRIX_TOTAL_PERCENT   = 16;
    public final static int REPORTTYPE_MATRIX_TOTAL_ADJUSTED_PERCENT   = 17;

    /** should this question be started on a new page */
    public final static int REPORTTYPE_START_QUESTOIN_FROM_NEW_PAGE	= 18;

	/** Default values */
	public final static int DEFAULT_CHART_HEIGHT = 200;
	public final static int DEFAULT_CHART_WIDTH  = 300;
	public final static int MAX_CHART_HEIGHT     = 600;
	public final static int MAX_CHART_WIDTH      = 500;

	/** True if the settings apply to all questions */
	private boolean allQuestions;
	private String description;
	private StringMap elementAttributes;
	private StringMap barchartAttributes;
	private StringMap piechartAttributes;

	/** Header written over list of question reports, null - no header */
	private String heading;
	/** Name of report element */
	private String name;
	/** Number of digits to print when priting numbers */
	private int numericPrecision;
	/** List of report types for plugins. Null if no plugin report types */
	private StringList  pluginReportTypes = null;
	/** List of question numbers */
	private IntList2 questionNumbers;
	/** Contains data retrieved from storage for each question specified */
	private ReportQuestionData[] questionData;
	/** used to identify the database object for this element */
	private long reportElementId;
	/** every report type is stored within a bitSet */
	private BitSet reportTypes = new BitSet();
	/**
	 * Starts false, so a new element counts as not valid until setValid(true) is called.
	 */
	private boolean valid;

	/** Always show options with no responses */
	private boolean showNonSelectedOptions = false;

	/**
	 * Creates a report element with default values;
	 */
	public ReportElement() {
		// Fields not set here keep the Java defaults: allQuestions and valid are false,
		// reportElementId is 0, questionNumbers and questionData are null, and reportTypes is
		// empty.
		this.numericPrecision = DEFAULT_NUMERIC_PRECISION;
		this.pluginReportTypes = null;
		this.showNonSelectedOptions = false;
	}

	/**
	 * This method has to be overridden since we have objects (e.g BitSet) that need to
	 * have a an individual identity
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone shares references. The bit set, maps and lists are replaced so the clone can
		// be changed without touching this element.
		ReportElement elem = (ReportElement)super.clone();
		elem.reportTypes = (BitSet)this.reportTypes.clone();
		if (elementAttributes!=null) elem.elementAttributes = (StringMap)elementAttributes.clone();
		if (barchartAttributes!=null) elem.barchartAttributes = (StringMap)barchartAttributes.clone();
		if (piechartAttributes!=null) elem.piechartAttributes = (StringMap)piechartAttributes.clone();
		if (questionNumbers!=null) {
			elem.questionNumbers = (IntList2)questionNumbers.clone();
			// The clone gets an empty data array of the same length; loaded question data is not
			// carried over.
			elem.questionData = new ReportQuestionData[questionNumbers.size()];
		}
		if (pluginReportTypes != null)
			elem.pluginReportTypes = (StringList) this.pluginReportTypes.clone();
		// Reset to 0 so the clone counts as a new element with no storage id.
		elem.reportElementId = 0;
		return elem;
	}

	/**
	 * Creates a report element with default values.
	 * Sets report element id to which datastorage id this
	 * element points to. Sets it to 0 if the report is new
	 * @param reportElementId
	 */
	public ReportElement(long reportElementId) {
		this();
		this.reportElementId = reportElementId;
	}

	/**
	 * Set to true if the settings in this class relates to all question, else false
	 */
	public void setAllQuestions(boolean allQuestions) {
		this.allQuestions = allQuestions;
	}

	/**
	 * Set the description text, may be null if application wants to.
	 * @param description      Should be null as default
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets attributes that are used to describe the look and feel of this report element
	 * @param elementAttributes		Should be null as default
	 */
	public void setElementAttributes(StringMap elementAttributes) {
		this.elementAttributes = elementAttributes;
	}

	/**
	 * Sets attributes that are used to describe the look and feel of the bar charts
	 * @param barchartAttributes		Should be null as default
	 */
	public void setBarchartAttributes(StringMap barchartAttributes) {
		this.barchartAttributes = barchartAttributes;
	}

	/**
	 * Sets attributes that are used to describe the look and feel of the pie charts
	 * @param piechartAttributes		Should be null as default
	 */
	public void setPiechartAttributes(StringMap piechartAttributes) {
		this.piechartAttributes = piechartAttributes;
	}

	public StringMap getBarchartAttributes() {
		// Returns a fresh empty map when unset, so writes to the result are lost. Once set, the
		// live map is returned.
		if (barchartAttributes==null) return new StringMap();
		return barchartAttributes;
	}

	public StringMap getPiechartAttributes() {
		if (piechartAttributes==null) return new StringMap();
		return piechartAttributes;
	}

	public boolean useDefaultChartAttributes() {
		if (elementAttributes==null || elementAttributes.size() == 0) {
			return true;
		}

		return false;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the numeric precision (i.e no of digits) to be used in numeric statements
	 * @param numericPrecision
	 */
	public void setNumericPrecision(int numericPrecision) {
		this.numericPrecision = numericPrecision;
	}

	public void setPluginReportTypes(StringList pluginReportTypes) {
		this.pluginReportTypes = pluginReportTypes;
	}

	/**
	 * Set the list of questions that the settings in this class applies for.
	 * @param questionNumbers
	 */
	public void setQuestionNumbers(IntList2 questionNumbers) {
		this.questionNumbers = questionNumbers;
		// questionNumbers must not be null. The data array is reallocated empty with one slot per
		// question number, so earlier data is discarded.
		this.questionData = new ReportQuestionData[questionNumbers.size()];
	}

	/**
	 * Add report question data to this element. If the there's no more space
	 * it will throw and exception.
	 * Note: This method is protected since only classes in the same package are
	 * allowed to modify the questionData array values.
	 */
	protected void setReportQuestionData(int index, ReportQuestionData rqd)
			throws IllegalArgumentException
	{
		// An index outside 0..size-1, or a call before setQuestionNumbers, is rethrown as an
		// IllegalArgumentException carrying the original message.
		try {
			this.questionData[index] = rqd;
		} catch (Exception e) {
			throw new IllegalArgumentException(I.I_2.I(188076) + e.toString());
		}
	}

	public void setReportElementId(long reportElementId) {
		this.reportElementId = reportElementId;
	}

	/**
	 * Add or remove a reporttype by modifying the bitset
	 * @param reportType   The new report type to set / remove
	 * @param value        true if set, else false
	 */
	public void setReportType(int reportType, boolean value) {
		// A negative reportType makes BitSet throw an IndexOutOfBoundsException.
		this.reportTypes.set(reportType, value);
	}

	/**
	 * Add or remove reporttype by setting entire BitSet
	 * @param reportTypes
	 */
	public void setReportTypes(BitSet reportTypes) {
		// Keeps the given BitSet itself, so the caller's later changes show here too.
		this.reportTypes = reportTypes;
	}

	/**
	 * Assume that this is a BitSet converted to a string by using
	 * BitSet.toString(). Parse the string to build a BitSet which
	 * will overwrite the current ReportTypes variable.
	 * @param reportTypes    The String to parse
	 */
	public void setReportTypes(String reportTypes) {
		// Expects the BitSet.toString form, such as {1, 8}. The first and last characters are
		// dropped before splitting. A null argument, or one shorter than two characters, throws.
		// pluginReportTypes is not cleared, so plugin names add up over repeated calls.
		this.reportTypes = new BitSet();
		StringTokenizer st = new StringTokenizer(reportTypes.substring(1, reportTypes.length() - 1), I.I_2.I(186235));
		String type = null;
		while(st.hasMoreTokens()) {
			type = st.nextToken();
			try {
				int ret = Integer.parseInt(type);
				this.reportTypes.set(ret);
			} catch (NumberFormatException ex) {
				// Non-numeric tokens, including numbers too large for an int, are kept only if a
				// plugin with that name exists; otherwise they are logged and dropped.
				if (PluginManager.getPlugin(type)!=null){
					if (this.pluginReportTypes==null)
						this.pluginReportTypes = new StringList();
					this.pluginReportTypes.add(type);
				}else{
					log.warn(I.I_2.I(187954) + type + I.I_2.I(188023));
				}
			}
		}
	}

	/**
	 * Sets the valid attribute. If this is false the report
	 * element is not valid and should not be used.
	 * @param valid			true if valid, else false
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Return true if the settings in this class applies for all questions
	 * @return		Returns true if allQuestion is set, else false
	 */
	public boolean getAllQuestions() {
		return this.allQuestions;
	}

	/**
	 * If this report element contains a description text it will
	 * be returned here. If no such text exist it will return null.
	 * @return
	 */
	public String getDescription() {
		return this.description;
	}

	public String getElementAttribute(String key) {
		if (elementAttributes!=null) {
			return elementAttributes.get(key);
		}else {
			return null;
		}
	}

	public boolean getElementAttributeBoolean(String key) {
		if (elementAttributes!=null) {
			String ret = elementAttributes.get(key);
			if (ret!=null) {
				// True only when the value equals this one constant. A missing key or no attribute
				// map gives false.
				return ret.equals(I.I_2.I(68888));
			}
		}
		return false;
	}

	public StringMap getElementAttributes() {
		// Same as the chart getters: the result is a fresh empty map when no attributes are set.
		if (elementAttributes==null) return new StringMap();
		return this.elementAttributes;
	}

	public String getHeading() {
		return this.heading;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Returns the number of digits to use when printing numbers
	 * @return
	 */
	public int getNumericPrecision() {
		return this.numericPrecision;
	}

	public StringList getPluginReportTypes() {
		return this.pluginReportTypes;
	}

	/**
	 * Get the list of question numbers that this element contains.
	 * @return
	 */
	public IntList2 getQuestionNumbers() {
		return this.questionNumbers;
	}

	/**
	 * Return the number of questions in this report element
	 */
	public int getQuestionCount() {
		// Needs setQuestionNumbers to have been called first; before that, questionData is null.
		return questionData.length;
	}

	/**
	 * Returns the report question data for the Nth question in this element
	 */
	public ReportQuestionData getReportQuestionData(int index) throws IllegalArgumentException {
	    // Returns null when no question numbers are set, where getQuestionCount would fail.
	    if (this.questionData==null) {
	        return null;
	    }
		try {
			return this.questionData[index];
		} catch (Exception e) {
			throw new IllegalArgumentException(I.I_2.I(187922) + e.toString());
		}
	}

	/**
	 * Returns the data storage id for this report element.
	 * @returns 0 if it does not exist in data storage
	 */
	public long getReportElementId() {
		return this.reportElementId;
	}

	/**
	 * Return true if a requested report type flag is set.
	 * @param reportType  An integer containing the reportType q
	 * @return  Whether that reportType is set or not
	 */
	public boolean getReportType(int reportType) {
		// Bits beyond the highest set bit read as false. A negative index throws.
		return this.reportTypes.get(reportType);
	}

	/**
	 * Should return cross tabs included in the report?
	 */
	public boolean getCrossTabOn() {
		return this.reportTypes.get(REPORTTYPE_CROSS_TAB);
	}

	/**
     * Return the bitset containing all report types.
     * @return  Return the reportType bitset.
     */
    public BitSet getReportTypes() {
        // Returns the live bit set, so changes to it alter this element.
        return reportTypes;
    }

	/**
	 * Gets the valid attribute.
	 * @return		Returns the valid attribute value.
	 */
	public boolean getValid() {
		return this.valid;
	}

	/**
	 * Sets an atribute value, probably one that is chart specific
	 */
	public void setElementAttribute(String key, String value) {
		if (elementAttributes ==null) elementAttributes = new StringMap();
		elementAttributes.put(key, value);
	}

	/**
	 * Sets an atribute value, probably one that is chart specific
	 */
	public void setPiechartAttribute(String key, String value) {
		if (piechartAttributes ==null) {
			piechartAttributes = new StringMap();
		}
		piechartAttributes.put(key, value);
	}

	/**
	 * Sets an atribute value, probably one that is chart specific
	 */
	public void setBarchartAttribute(String key, String value) {
		if (barchartAttributes ==null) {
			barchartAttributes = new StringMap();
		}
		barchartAttributes.put(key, value);
	}

	public void removePiechartAttribute(String key) {
		if (piechartAttributes !=null) {
			 piechartAttributes.remove(key);
		}
	}

	public void removeBarchartAttribute(String key) {
		if (barchartAttributes !=null) {
			barchartAttributes.remove(key);
		}
	}

	public void clearElementAttributes() {
		if (elementAttributes!=null) {
			elementAttributes.clear();
		}
	}

	public void clearBarchartAttributes() {
		if (barchartAttributes!=null) {
			barchartAttributes.clear();
		}
	}

	public void clearParchartAttributes() {
		if (piechartAttributes!=null) {
			piechartAttributes.clear();
		}
	}

	public void removeElementAttribute(String key) {
		if (elementAttributes!=null) {
			 elementAttributes.remove(key);
		}
	}

	public void createUserDefaultAttributes( HashMap ca) {
		// A null or empty map gives the factory defaults. Otherwise all three maps are replaced,
		// so earlier attributes are lost. Keys and values must be Strings, and a null value
		// throws.
		if (ca!=null && ca.size()>0) {
			elementAttributes = new StringMap();
			barchartAttributes = new StringMap();
			piechartAttributes = new StringMap();
			String key;
			String value;
			// keys with a two character prefix go to the bar or pie chart attributes
			for (Iterator it = ca.keySet().iterator(); it.hasNext();) {
				key = (String)it.next();
				value = (String)ca.get(key);
				if (key.startsWith(I.I_2.I(187916))){
						barchartAttributes.put(key.substring(2), new String(value));
				}else if (key.startsWith(I.I_2.I(187919))){
						piechartAttributes.put(key.substring(2), new String(value));
				}else{
					elementAttributes.put((new String(key)), new String(value));
				}
			}
		}else{
			restoreFactoryAttributes();
		}
	}

	/**
	 * Replaces all three maps, discarding any custom attributes.
	 */
	public void restoreFactoryAttributes(){
		elementAttributes = new StringMap();
		barchartAttributes = new StringMap();
		piechartAttributes = new StringMap();

    	elementAttributes.put(I.I_2.I(187676), 		I.I_2.I(187692));
    	elementAttributes.put(I.I_2.I(187696), 		I.I_2.I(187711));
    	elementAttributes.put(I.I_2.I(187715), I.I_2.I(187734));

		barchartAttributes.put(I.I_2.I(187737), 		I.I_2.I(68888));
		barchartAttributes.put(I.I_2.I(187746), 	I.I_2.I(187754));
		barchartAttributes.put(I.I_2.I(187757), 	I.I_2.I(68888));
		barchartAttributes.put(I.I_2.I(187769), 	I.I_2.I(187782));
		barchartAttributes.put(I.I_2.I(187800), 		I.I_2.I(187809));
		barchartAttributes.put(I.I_2.I(187813), 		I.I_2.I(187821));
		barchartAttributes.put(I.I_2.I(187829), 		I.I_2.I(187840));

    	piechartAttributes.put(I.I_2.I(187737), 				I.I_2.I(68888));
    	piechartAttributes.put(I.I_2.I(187846), 			I.I_2.I(187734));
    	piechartAttributes.put(I.I_2.I(187852), 			I.I_2.I(187858));
    	piechartAttributes.put(I.I_2.I(187862), 			I.I_2.I(68888));
    	piechartAttributes.put(I.I_2.I(187871), 		I.I_2.I(187882));
    	piechartAttributes.put(I.I_2.I(187900), 			I.I_2.I(80263));
    	piechartAttributes.put(I.I_2.I(187829), 			I.I_2.I(187840));
	}

	/**
	 * Should non-selected options be included in the report
	 * @return
	 */
	public boolean getShowNonSelectedOptions() {
		return this.showNonSelectedOptions;
	}

	/**
	 * Set whether non-selected options should be included on reports
	 * @param showNonSelectedOptions
	 */
	public void setShowNonSelectedOptions(boolean showNonSelectedOptions) {
		this.showNonSelectedOptions = showNonSelectedOptions;
	}

	public boolean isSummaryReportOn(){
		return getReportType(REPORTTYPE_SUMMARY);
	}

	public boolean isStatisticalDetailsOn(){
		return getReportType(REPORTTYPE_STATISTICAL_DETAILS);
	}

	public boolean isEssayTextCommentsOn(){
		return getReportType(REPORTTYPE_ESSAY_TEXT_COMMENTS);
	}

	public boolean isMatrixCountOn(){
		return getReportType(REPORTTYPE_MATRIX_COUNT);
	}

	public boolean isMatrixColPercentOn(){
		return getReportType(REPORTTYPE_MATRIX_COL_PERCENT);
	}

	public boolean isMatrixRowPercentOn(){
		return getReportType(REPORTTYPE_MATRIX_ROW_PERCENT);
	}

	public boolean isMatrixTotalPercentOn(){
		return getReportType(REPORTTYPE_MATRIX_TOTAL_PERCENT);
	}

	public boolean isMatrixTotalAdjustedPercentOn(){
		return getReportType(REPORTTYPE_MATRIX_TOTAL_ADJUSTED_PERCENT);
	}

	public boolean isStartQuestionFromNewPage(){
		return getReportType(REPORTTYPE_START_QUESTOIN_FROM_NEW_PAGE);
	}

}
