/*
 * Carries the data for one question in a report: its texts, answer counts, display flags, table
 * and chart objects, the file names and paths kept beside those tables and charts, and lists of
 * detail rows. Every member is a plain field with a getter and setter and no checks or derived
 * values, so each read returns exactly what a caller last set, or null, zero or false if nothing
 * was set. List getters return the stored list itself, so changes made through a returned list are
 * seen by every later reader.
 */
package com.bridalix.survey.business.report.reportfile;

import java.util.ArrayList;

public class ReportDatasourceQuestion {

	/**
	 * contentText, contentType and contentReference start null and stay so until their setters are
	 * called; there is no constructor that fills them.
	 */
	private String contentText = null;

	private String contentType = null;

	private String contentReference = null;
	
	private String elementTitle = null;

	/**
	 * Kept apart from elementTitle; the two titles are set and read independently.
	 */
	private String elementTitle2 = null;
	
	private String elementDescription = null;

	private String elementHeading = null;

	private String elementText = null;

	private String elementText2 = null;

	/**
	 * Stored as given; no format is applied or checked here, so a null or malformed pattern only
	 * shows up in whatever code reads it.
	 */
	private String numPrecisionFormat;

	/**
	 * String constants declared beside the content fields; this class never reads them and never
	 * checks contentType against them.
	 */
	public static final String CONTENT_TYPE_MAIN = "ContentTypeMain";

	public static final String CONTENT_TYPE_SUB = "ContentTypeSub";

	/**
	 * The file name and path fields are separate from the table and chart objects below; setting
	 * one never sets or clears the other.
	 */
	private String crossTabTableFileName;

	private String frequencyTableFileName;

	private String pieChartFilePath;

	private String barChartHorizontalFilePath;

	private String barChartVerticalFilePath;

	private String barChartBehindFilePath;

	/**
	 * Raw lists with no element type, so what they hold is decided by callers; the getters hand
	 * back the same instance rather than a copy.
	 */
	private ArrayList essayFields;

	private ArrayList matrixCells;

	private ArrayList matrixGroups;

	/**
	 * notAnsweredCount, relativeNotAnsweredCount and totalAnsweredCount are independent fields;
	 * none is computed from the others, so a caller that changes one must update the others itself
	 * to keep them consistent.
	 */
	private long notAnsweredCount;

	private double relativeNotAnsweredCount;

	private long totalAnsweredCount;

	private boolean showNotAnsweredCount;
	
	/**
	 * The explicit false matches the default every other boolean flag here already has until it is
	 * set.
	 */
	private boolean showStatisticalDetails = false;

	private boolean showNoData;
	
	private boolean showNonSelectedOptions;

	/**
	 * Each chart slot is set separately; a null slot simply means no renderer was stored for that
	 * chart.
	 */
	private EasyChartsRenderer pieChart;

	private EasyChartsRenderer barChartHorizontal;

	private EasyChartsRenderer barChartVertical;

	private EasyChartsRenderer barChartBehind;

	private EasyChartsRenderer lineChart;

	private CrossTabTableBean crossTabTable;

	private FrequencyTableBean frequencyTable;

	private ArrayList textArray;

	private ArrayList multipleOtherTextArray;

	private ArrayList statisticalDetails;
	
	private ArrayList pluginResults;

	/**
	 * Returns null until setStatisticalDetails is called; the showStatisticalDetails flag is
	 * separate and is not tied to whether this list is set.
	 */
	public ArrayList getStatisticalDetails() {
		return statisticalDetails;
	}

	public void setStatisticalDetails(ArrayList statisticalDetails) {
		this.statisticalDetails = statisticalDetails;
	}

	public EasyChartsRenderer getBarChartHorizontal() {
		return barChartHorizontal;
	}

	public EasyChartsRenderer getBarChartVertical() {
		return barChartVertical;
	}

	public ArrayList getEssayFields() {
		return essayFields;
	}

	public FrequencyTableBean getFrequencyTable() {
		return frequencyTable;
	}

	public EasyChartsRenderer getLineChart() {
		return lineChart;
	}

	public long getNotAnsweredCount() {
		return notAnsweredCount;
	}

	public EasyChartsRenderer getPieChart() {
		return pieChart;
	}

	public String getElementTitle() {
		return elementTitle;
	}

	public String getElementTitle2() {
		return elementTitle2;
	}

	public ArrayList getTextArray() {
		return textArray;
	}

	public long getTotalAnsweredCount() {
		return totalAnsweredCount;
	}

	public void setBarChartHorizontal(EasyChartsRenderer barChartHorizontal) {
		this.barChartHorizontal = barChartHorizontal;
	}

	public void setBarChartVertical(EasyChartsRenderer barChartVertical) {
		this.barChartVertical = barChartVertical;
	}

	public void setEssayFields(ArrayList essayFields) {
		this.essayFields = essayFields;
	}

	public void setFrequencyTable(FrequencyTableBean frequencyTable) {
		this.frequencyTable = frequencyTable;
	}

	public void setLineChart(EasyChartsRenderer lineChart) {
		this.lineChart = lineChart;
	}

	public void setNotAnsweredCount(long notAnsweredCount) {
		this.notAnsweredCount = notAnsweredCount;
	}

	public void setPieChart(EasyChartsRenderer pieChart) {
		this.pieChart = pieChart;
	}

	public void setElementTitle(String elementTitle) {
		this.elementTitle = elementTitle;
	}

	/**
	 * The parameter is named elementTitle, but only elementTitle2 is written; elementTitle is left
	 * unchanged.
	 */
	public void setElementTitle2(String elementTitle) {
		this.elementTitle2 = elementTitle;
	}

	public void setTextArray(ArrayList textArray) {
		this.textArray = textArray;
	}

	public void setTotalAnsweredCount(long totalAnsweredCount) {
		this.totalAnsweredCount = totalAnsweredCount;
	}

	/**
	 * Three of the four display flags are read through get-prefixed getters; only showNoData uses
	 * an is prefix.
	 */
	public boolean getShowNotAnsweredCount() {
		return this.showNotAnsweredCount;
	}

	public void setShowNotAnsweredCount(boolean showNotAnsweredCount) {
		this.showNotAnsweredCount = showNotAnsweredCount;
	}

	public String getNumPrecisionFormat() {
		return numPrecisionFormat;
	}

	public void setNumPrecisionFormat(String numPrecisionFormat) {
		this.numPrecisionFormat = numPrecisionFormat;
	}

	public boolean getShowNonSelectedOptions() {
		return showNonSelectedOptions;
	}

	public void setShowNonSelectedOptions(boolean showNonSelectedOptions) {
		this.showNonSelectedOptions = showNonSelectedOptions;
	}

	public String getFrequencyTableFileName() {
		return frequencyTableFileName;
	}

	public void setFrequencyTableFileName(String frequencyTableFileName) {
		this.frequencyTableFileName = frequencyTableFileName;
	}

	public boolean getShowStatisticalDetails() {
		return showStatisticalDetails;
	}

	public void setShowStatisticalDetails(boolean showStatisticalDetails) {
		this.showStatisticalDetails = showStatisticalDetails;
	}

	/**
	 * Returned exactly as stored; no scaling to a fraction or percentage happens here.
	 */
	public double getRelativeNotAnsweredCount() {
		return relativeNotAnsweredCount;
	}

	public void setRelativeNotAnsweredCount(double relativeNotAnsweredCount) {
		this.relativeNotAnsweredCount = relativeNotAnsweredCount;
	}

	public CrossTabTableBean getCrossTabTable() {
		return crossTabTable;
	}

	public void setCrossTabTable(CrossTabTableBean crossTabTable) {
		this.crossTabTable = crossTabTable;
	}

	public String getCrossTabTableFileName() {
		return crossTabTableFileName;
	}

	public void setCrossTabTableFileName(String crossTabTableFileName) {
		this.crossTabTableFileName = crossTabTableFileName;
	}

	public EasyChartsRenderer getBarChartBehind() {
		return barChartBehind;
	}

	public void setBarChartBehind(EasyChartsRenderer barChartBehind) {
		this.barChartBehind = barChartBehind;
	}

	public String getElementText() {
		return elementText;
	}

	public String getElementText2() {
		return elementText2;
	}

	public void setElementText(String elementText) {
		this.elementText = elementText;
	}

	public void setElementText2(String elementText) {
		this.elementText2 = elementText;
	}

	/**
	 * @return Returns the contentText.
	 */
	public String getContentText() {
		return contentText;
	}

	/**
	 * @return Returns the contentType.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentText
	 *            The contentText to set.
	 */
	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	/**
	 * @param contentType
	 *            The contentType to set.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the contentReference
	 */
	public String getContentReference() {
		return contentReference;
	}

	/**
	 * @param contentReference the contentReference to set
	 */
	public void setContentReference(String contentReference) {
		this.contentReference = contentReference;
	}

	/**
	 * @return the barChartBehindFilePath
	 */
	public String getBarChartBehindFilePath() {
		return barChartBehindFilePath;
	}

	/**
	 * @return the barChartHorizontalFilePath
	 */
	public String getBarChartHorizontalFilePath() {
		return barChartHorizontalFilePath;
	}

	/**
	 * @return the barChartVerticalFilePath
	 */
	public String getBarChartVerticalFilePath() {
		return barChartVerticalFilePath;
	}

	/**
	 * @return the pieChartFilePath
	 */
	public String getPieChartFilePath() {
		return pieChartFilePath;
	}

	/**
	 * @param barChartBehindFilePath the barChartBehindFilePath to set
	 */
	public void setBarChartBehindFilePath(String barChartBehindFilePath) {
		this.barChartBehindFilePath = barChartBehindFilePath;
	}

	/**
	 * @param barChartHorizontalFilePath the barChartHorizontalFilePath to set
	 */
	public void setBarChartHorizontalFilePath(String barChartHorizontalFilePath) {
		this.barChartHorizontalFilePath = barChartHorizontalFilePath;
	}

	/**
	 * @param barChartVerticalFilePath the barChartVerticalFilePath to set
	 */
	public void setBarChartVerticalFilePath(String barChartVerticalFilePath) {
		this.barChartVerticalFilePath = barChartVerticalFilePath;
	}

	/**
	 * @param pieChartFilePath the pieChartFilePath to set
	 */
	public void setPieChartFilePath(String pieChartFilePath) {
		this.pieChartFilePath = pieChartFilePath;
	}

	/**
	 * @return the matrixCells
	 */
	public ArrayList getMatrixCells() {
		return matrixCells;
	}

	/**
	 * @return the matrixGroups
	 */
	public ArrayList getMatrixGroups() {
		return matrixGroups;
	}

	/**
	 * @param matrixCells the matrixCells to set
	 */
	public void setMatrixCells(ArrayList matrixCells) {
		// matrixCells and matrixGroups are set independently; nothing here checks that they match
		// in size or order.
		this.matrixCells = matrixCells;
	}

	/**
	 * @param matrixGroups the matrixGroups to set
	 */
	public void setMatrixGroups(ArrayList matrixGroups) {
		this.matrixGroups = matrixGroups;
	}

	/**
	 * @return the showNoData
	 */
	public boolean isShowNoData() {
		return showNoData;
	}

	/**
	 * @param showNoData the showNoData to set
	 */
	public void setShowNoData(boolean showNoData) {
		this.showNoData = showNoData;
	}

	/**
	 * Like textArray, this list is shared with the caller that set it, not copied.
	 */
	public ArrayList getMultipleOtherTextArray() {
		return multipleOtherTextArray;
	}

	public void setMultipleOtherTextArray(ArrayList multipleOtherTextArray) {
		this.multipleOtherTextArray = multipleOtherTextArray;
	}

	public String getElementDescription() {
		return elementDescription;
	}

	public String getElementHeading() {
		return elementHeading;
	}

	public void setElementDescription(String elementDescription) {
		this.elementDescription = elementDescription;
	}

	/**
	 * The parameter is named elementTitle, but only elementHeading is written.
	 */
	public void setElementHeading(String elementTitle) {
		this.elementHeading = elementTitle;
	}

	public ArrayList getPluginResults() {
		return pluginResults;
	}

	public void setPluginResults(ArrayList pluginResults) {
		this.pluginResults = pluginResults;
	}
	
}
