package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Controller helper of user edit report structure request.
 *
 */
public class ReportStructureForm extends AdminActionForm {
	/**
	 * Holds the exact name of the elementName property below. Changing one without the other
	 * breaks any lookup by this name.
	 */
	public static final String FIELD_ELEMENT_NAME = "elementName";
	private long reportId;
	private long surveyId;
	private String surveyName;
	private String reportName;

	/**
	 * Both lists are stored as passed in and returned as stored. The setters make no copy, so
	 * later changes by the caller show through the getters.
	 */
	private ArrayList elementList;
	private ArrayList reportElementPlugins;

	/**
	 * The array is kept by reference, not copied. Changes to it after setting are visible through
	 * getSelectedPlugins.
	 */
	private String[] selectedPlugins;

	private long elementId;
	private String elementName;
	private String heading;
	private String description;
    /**
     * Unlike the ids above, elementPos is an int, not a long.
     */
    private int elementPos;

	private boolean summary;
	private boolean statistic;
	private boolean crossTab;
	private boolean freeTextComments;
	private boolean multOtherComments;
	private boolean essayTextComments;
	private boolean matrixTextComments;
	/**
	 * crossTabDisabled and crossTabDisabledMsg are independent fields. Nothing here keeps them
	 * consistent, so callers set both.
	 */
	private boolean crossTabDisabled;
	private String crossTabDisabledMsg;
	private boolean piechart;
	private boolean barchartH;
	private boolean barchartV;
	private boolean barchartVBehind;

	/**
	 * Any int is stored as given; no range is enforced.
	 */
	private int numericPrecision;

	/**
	 * Package-private, unlike the other fields. Classes in this package can read or change it
	 * without the accessors.
	 */
	int totalQuestionNo;
	/**
	 * true if detailed statistics are supported
	 */
	private boolean detailedStatsSupported;


	/**
	 * Like every boolean here, it is false until set. The ints default to 0 and the strings and
	 * lists to null.
	 */
	private boolean includeNonSelectedItems;


	/**
	 * @return Returns the elementPos.
	 */
	public int getElementPos() {
		return elementPos;
	}

	/**
	 * @param elementPos The elementPos to set.
	 */
	public void setElementPos(int elementPos) {
		this.elementPos = elementPos;
	}

	/**
	 * @return Returns the reportId.
	 */
	public long getReportId() {
		return reportId;
	}

	/**
	 * @param reportId The reportId to set.
	 */
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	/**
	 * @return Returns the elementList.
	 */
	public ArrayList getElementList() {
		return elementList;
	}

	/**
	 * @param list The element list to set.
	 */
	public void setElementList(ArrayList list) {
		this.elementList = list;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @return Returns the elementId.
	 */
	public long getElementId() {
		return elementId;
	}
	/**
	 * @return Returns the elementName.
	 */
	public String getElementName() {
		return elementName;
	}
	/**
	 * @return Returns the heading.
	 */
	public String getHeading() {
		return heading;
	}
	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @param elementId The elementId to set.
	 */
	public void setElementId(long elementId) {
		this.elementId = elementId;
	}
	/**
	 * @param elementName The elementName to set.
	 */
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	/**
	 * @param heading The heading to set.
	 */
	public void setHeading(String heading) {
		this.heading = heading;
	}
	/**
	 * @return Returns the barchartH.
	 */
	public boolean getBarchartH() {
		return barchartH;
	}
	/**
	 * @return Returns the barchartV.
	 */
	public boolean getBarchartV() {
		return barchartV;
	}
	/**
	 * @return Returns the barchartVBehind.
	 */
	public boolean getBarchartVBehind() {
		return barchartVBehind;
	}
	/**
	 * @return Returns the crossTab.
	 */
	public boolean getCrossTab() {
		return crossTab;
	}
	/**
	 * @return Returns the crossTabDisabled.
	 */
	public boolean getCrossTabDisabled() {
		return crossTabDisabled;
	}
	/**
	 * @return Returns the crossTabDisabledMsg.
	 */
	public String getCrossTabDisabledMsg() {
		return crossTabDisabledMsg;
	}
	/**
	 * @return Returns the detailedStatsSupported.
	 */
	public boolean getDetailedStatsSupported() {
		return detailedStatsSupported;
	}
	/**
	 * @return Returns the essayTextComments.
	 */
	public boolean getEssayTextComments() {
		return essayTextComments;
	}
	/**
	 * @return Returns the freeTextComments.
	 */
	public boolean getFreeTextComments() {
		return freeTextComments;
	}
	/**
	 * @return Returns the matrixTextComments.
	 */
	public boolean getMatrixTextComments() {
		return matrixTextComments;
	}
	/**
	 * @return Returns the multOtherComments.
	 */
	public boolean getMultOtherComments() {
		return multOtherComments;
	}
	/**
	 * @return Returns the numericPrecision.
	 */
	public int getNumericPrecision() {
		return numericPrecision;
	}
	/**
	 * @return Returns the piechart.
	 */
	public boolean getPiechart() {
		return piechart;
	}
	/**
	 * @return Returns the statistic.
	 */
	public boolean getStatistic() {
		return statistic;
	}
	/**
	 * @return Returns the summary.
	 */
	public boolean getSummary() {
		return summary;
	}
	/**
	 * @param barchartH The barchartH to set.
	 */
	public void setBarchartH(boolean barchartH) {
		this.barchartH = barchartH;
	}
	/**
	 * @param barchartV The barchartV to set.
	 */
	public void setBarchartV(boolean barchartV) {
		this.barchartV = barchartV;
	}
	/**
	 * @param barchartVBehind The barchartVBehind to set.
	 */
	public void setBarchartVBehind(boolean barchartVBehind) {
		this.barchartVBehind = barchartVBehind;
	}
	/**
	 * @param crossTab The crossTab to set.
	 */
	public void setCrossTab(boolean crossTab) {
		this.crossTab = crossTab;
	}
	/**
	 * @param crossTabDisabled The crossTabDisabled to set.
	 */
	public void setCrossTabDisabled(boolean crossTabDisabled) {
		this.crossTabDisabled = crossTabDisabled;
	}
	/**
	 * @param crossTabDisabledMsg The crossTabDisabledMsg to set.
	 */
	public void setCrossTabDisabledMsg(String crossTabDisabledMsg) {
		this.crossTabDisabledMsg = crossTabDisabledMsg;
	}
	/**
	 * @param detailedStatsSupported The detailedStatsSupported to set.
	 */
	public void setDetailedStatsSupported(boolean detailedStatsSupported) {
		this.detailedStatsSupported = detailedStatsSupported;
	}
	/**
	 * @param essayTextComments The essayTextComments to set.
	 */
	public void setEssayTextComments(boolean essayTextComments) {
		this.essayTextComments = essayTextComments;
	}
	/**
	 * @param freeTextComments The freeTextComments to set.
	 */
	public void setFreeTextComments(boolean freeTextComments) {
		this.freeTextComments = freeTextComments;
	}
	/**
	 * @param matrixTextComments The matrixTextComments to set.
	 */
	public void setMatrixTextComments(boolean matrixTextComments) {
		this.matrixTextComments = matrixTextComments;
	}
	/**
	 * @param multOtherComments The multOtherComments to set.
	 */
	public void setMultOtherComments(boolean multOtherComments) {
		this.multOtherComments = multOtherComments;
	}
	/**
	 * @param numericPrecision The numericPrecision to set.
	 */
	public void setNumericPrecision(int numericPrecision) {
		this.numericPrecision = numericPrecision;
	}
	/**
	 * @param piechart The piechart to set.
	 */
	public void setPiechart(boolean piechart) {
		this.piechart = piechart;
	}
	/**
	 * @param statistic The statistic to set.
	 */
	public void setStatistic(boolean statistic) {
		this.statistic = statistic;
	}
	/**
	 * @param summary The summary to set.
	 */
	public void setSummary(boolean summary) {
		this.summary = summary;
	}
	/**
	 * @return Returns the surveyId.
	 */
	public long getSurveyId() {
		return surveyId;
	}
	/**
	 * @param surveyId The surveyId to set.
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	/**
	 * @return Returns the surveyName.
	 */
	public String getSurveyName() {
		return surveyName;
	}
	/**
	 * @param surveyName The surveyName to set.
	 */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}
	/**
	 * @return Returns the reportName.
	 */
	public String getReportName() {
		return reportName;
	}
	/**
	 * @param reportName The reportName to set.
	 */
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	/**
	 * @return Returns the totalQuestionNo.
	 */
	public int getTotalQuestionNo() {
		return totalQuestionNo;
	}
	/**
	 * @param totalQuestionNo The totalQuestionNo to set.
	 */
	public void setTotalQuestionNo(int totalQuestionNo) {
		this.totalQuestionNo = totalQuestionNo;
	}

	/**
	 * @return Returns the reportElementPlugins.
	 */
	public ArrayList getReportElementPlugins() {
		return reportElementPlugins;
	}

	/**
	 * @param list The reportElementPlugin List to set.
	 */
	public void setReportElementPlugins(ArrayList list) {
		this.reportElementPlugins = list;
	}
	/**
	 * @return Returns the selectedPlugins.
	 */
	public String[] getSelectedPlugins() {
		// The stored array itself is returned, so a caller can change the form's contents through
		// it.
		return selectedPlugins;
	}

	/**
	 * @param selectedPlugins The selectedPlugins to set.
	 */
	public void setSelectedPlugins(String[] selectedPlugins) {
		this.selectedPlugins = selectedPlugins;
	}


	/**
	 * Plain accessor pair with no defaulting. A form never given a value reports false.
	 */
	public boolean getIncludeNonSelectedItems() {
		return includeNonSelectedItems;
	}

	public void setIncludeNonSelectedItems(boolean includeNonSelectedItems) {
		this.includeNonSelectedItems = includeNonSelectedItems;
	}


}
