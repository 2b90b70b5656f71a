/*
 * Holds the state of one report's structure screen: report and survey identity, the element list,
 * plugin choices, the settings of one report element, and report-wide display options. Every
 * method is a plain accessor. A setter stores its argument unchanged and a getter returns the
 * field, with no validation, defaulting or derived values, so primitives read 0 or false and
 * references read null until set. Lists and the plugin array are kept by reference, so changes a
 * caller makes to them after setting or getting show up in this form.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class ReportStructureForm extends AdminActionForm {

    /**
     * Matches the elementName property name, so code that names that property through this
     * constant stays correct only while the getElementName/setElementName pair keeps its name.
     */
    public static final String FIELD_ELEMENT_NAME = "elementName";
	/**
	 * Identifiers are primitive longs, so an unset id reads as 0 rather than null; nothing in this
	 * class tells the two apart.
	 */
	private long reportId;
	private long surveyId;
	/**
	 * Display names only; they are stored separately from the ids, and nothing here checks that
	 * they belong to surveyId or reportId.
	 */
	private String surveyName;
	private String reportName;

	/**
	 * Raw ArrayLists: this class fixes no element type, so readers must cast entries themselves,
	 * and the setters keep the caller's list instance rather than a copy.
	 */
	private ArrayList elementList;
	private ArrayList reportElementPlugins;
	/**
	 * Null until set. setSelectedPlugins keeps the passed array and getSelectedPlugins returns
	 * that same array, so writing into it changes the form. Nothing checks its entries against
	 * reportElementPlugins.
	 */
	private String[] selectedPlugins;

	/**
	 * Per-element settings: each flag below is set and read on its own, and no code here makes one
	 * depend on another, so for example crossTab and crossTabDisabled can both be true.
	 */
	private long elementId;
	private String elementName;
	private String heading;
	private String description;
	/**
	 * A plain int with no range check; negative or out-of-list positions are stored as given.
	 */
	private int elementPos;
	private boolean summary;
	private boolean statistic;
	private boolean crossTab;
	private boolean freeTextComments;
	private boolean multOtherComments;
	private boolean essayTextComments;
	private boolean matrixTextComments;
	private boolean matrixCount;
	private boolean matrixColPercent;
	private boolean matrixRowPercent;
	private boolean matrixTotalPercent;
	private boolean matrixTotalAdjustedPercent;
	private boolean crossTabDisabled;
	/**
	 * Independent of crossTabDisabled: turning the flag off through setCrossTabDisabled leaves
	 * this message in place.
	 */
	private String crossTabDisabledMsg;
	private boolean piechart;
	private boolean barchartH;
	private boolean barchartV;
	private boolean barchartVBehind;
	
	// report settings
	private int numericPrecision;
    private boolean includeNonSelectedItems;
    private boolean startQuestionsFromNewPage;
    private boolean showSectionTexts;
    private boolean showAverage;
    private boolean showAdjustedRelativeFrequency;
    private boolean showCumulativeAdjustedRelativeFrequency;
    private boolean collapseTextLists;
    /**
     * Package-private, unlike its neighbours, so classes in this package can read or write it
     * directly as well as through getTotalQuestionNo and setTotalQuestionNo.
     */
    int totalQuestionNo;

    private boolean detailedStatsSupported;
    
    public int getElementPos() {
        return elementPos;
    }
    public void setElementPos(int elementPos) {
        this.elementPos = elementPos;
    }
    public long getReportId() {
        return reportId;
    }
    public void setReportId(long reportId) {
        this.reportId = reportId;
    }
    public ArrayList getElementList() {
        return elementList;
    }
    public void setElementList(ArrayList elementList) {
        this.elementList = elementList;
    }
    public String getDescription() {
        return description;
    }
    public long getElementId() {
        return elementId;
    }
    public String getElementName() {
        return elementName;
    }
    public String getHeading() {
        return heading;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setElementId(long elementId) {
        this.elementId = elementId;
    }
    public void setElementName(String elementName) {
        this.elementName = elementName;
    }
    public void setHeading(String heading) {
        this.heading = heading;
    }
	/**
	 * Boolean getters here use the get prefix. JavaBeans introspection accepts get as well as is
	 * for a primitive boolean, so the property names are barchartH, barchartV and so on.
	 */
	public boolean getBarchartH() {
		return barchartH;
	}
	public boolean getBarchartV() {
		return barchartV;
	}
	public boolean getBarchartVBehind() {
		return barchartVBehind;
	}
	public boolean getCrossTab() {
		return crossTab;
	}
	public boolean getCrossTabDisabled() {
		return crossTabDisabled;
	}
	public String getCrossTabDisabledMsg() {
	    return crossTabDisabledMsg;
	}
	public boolean getDetailedStatsSupported() {
		return detailedStatsSupported;
	}
	public boolean getEssayTextComments() {
		return essayTextComments;
	}
	public boolean getFreeTextComments() {
		return freeTextComments;
	}
	public boolean getMatrixTextComments() {
		return matrixTextComments;
	}
	public boolean getMultOtherComments() {
		return multOtherComments;
	}
	public int getNumericPrecision() {
		return numericPrecision;
	}
	public boolean getPiechart() {
		return piechart;
	}
	public boolean getStatistic() {
		return statistic;
	}
	public boolean getSummary() {
		return summary;
	}
	/**
	 * Both bar chart setters name their parameter barchart, yet each writes only its own field:
	 * barchartH here and barchartV below.
	 */
	public void setBarchartH(boolean barchart) {
		this.barchartH = barchart;
	}
	public void setBarchartV(boolean barchart) {
		this.barchartV = barchart;
	}
	public void setBarchartVBehind(boolean barchartVBehind) {
		this.barchartVBehind = barchartVBehind;
	}
	public void setCrossTab(boolean crossTab) {
		this.crossTab = crossTab;
	}
	public void setCrossTabDisabled(boolean crossTabDisabled) {
		this.crossTabDisabled = crossTabDisabled;
	}
	public void setCrossTabDisabledMsg(String crossTabDisabledMsg) {
	    this.crossTabDisabledMsg = crossTabDisabledMsg;
	}
	public void setDetailedStatsSupported(boolean detailedStatsSupported) {
		this.detailedStatsSupported = detailedStatsSupported;
	}
	public void setEssayTextComments(boolean essayTextComments) {
		this.essayTextComments = essayTextComments;
	}
	public void setFreeTextComments(boolean freeTextComments) {
		this.freeTextComments = freeTextComments;
	}
	public void setMatrixTextComments(boolean matrixTextComments) {
		this.matrixTextComments = matrixTextComments;
	}
	public void setMultOtherComments(boolean multOtherComments) {
		this.multOtherComments = multOtherComments;
	}
	public void setNumericPrecision(int numericPrecision) {
		this.numericPrecision = numericPrecision;
	}
	public void setPiechart(boolean piechart) {
		this.piechart = piechart;
	}
	public void setStatistic(boolean statistic) {
		this.statistic = statistic;
	}
	public void setSummary(boolean summary) {
		this.summary = summary;
	}
	public long getSurveyId() {
		return surveyId;
	}
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public String getSurveyName() {
		return surveyName;
	}
	
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}
	
	public String getReportName() {
	    return reportName;
	}
	
	public void setReportName(String reportName) {
	    this.reportName = reportName;
	}
	public int getTotalQuestionNo() {
		return totalQuestionNo;
	}
	
	public void setTotalQuestionNo(int totalQuestionNo) {
		this.totalQuestionNo = totalQuestionNo;
	}
	  
	/**
	 * Returns the stored list itself, so a caller adding to it alters this form's state without a
	 * setter call.
	 */
	public ArrayList getReportElementPlugins() {
		return reportElementPlugins;
	}
	public void setReportElementPlugins(ArrayList reportElementPlugins) {
		this.reportElementPlugins = reportElementPlugins;
	}
	public String[] getSelectedPlugins() {
		return selectedPlugins;
	}
	public void setSelectedPlugins(String[] selectedPlugins) {
		this.selectedPlugins = selectedPlugins;
	}
    public boolean getIncludeNonSelectedItems() {
        return includeNonSelectedItems;
    }
    public void setIncludeNonSelectedItems(boolean includeNonSelectedItems) {
        this.includeNonSelectedItems = includeNonSelectedItems;
    }
    
    public void setMatrixCount(boolean matrixCount) {
        this.matrixCount = matrixCount;
    }
    public boolean getMatrixCount() {
        return matrixCount;
    }
    public void setMatrixColPercent(boolean matrixColPercent) {
        this.matrixColPercent = matrixColPercent;
    }
    public boolean getMatrixColPercent() {
        return matrixColPercent;
    }
    public void setMatrixRowPercent(boolean matrixRowPercent) {
        this.matrixRowPercent = matrixRowPercent;
    }
    public boolean getMatrixRowPercent() {
        return matrixRowPercent;
    }
    public void setMatrixTotalPercent(boolean matrixTotalPercent) {
        this.matrixTotalPercent = matrixTotalPercent;
    }
    public boolean getMatrixTotalPercent() {
        return matrixTotalPercent;
    }
    public void setMatrixTotalAdjustedPercent(boolean matrixTotalAdjustedPercent) {
        this.matrixTotalAdjustedPercent = matrixTotalAdjustedPercent;
    }
    public boolean getMatrixTotalAdjustedPercent() {
        return matrixTotalAdjustedPercent;
    }
    public boolean getStartQuestionsFromNewPage() {
        return startQuestionsFromNewPage;
    }
    public void setStartQuestionsFromNewPage(boolean startQuestionsFromNewPage) {
        this.startQuestionsFromNewPage = startQuestionsFromNewPage;
    }
    public boolean getShowSectionTexts() {
        return showSectionTexts;
    }
    public void setShowSectionTexts(boolean showSectionTexts) {
        this.showSectionTexts = showSectionTexts;
    }
    public boolean getShowAverage() {
        return showAverage;
    }
    public void setShowAverage(boolean showAverage) {
        this.showAverage = showAverage;
    }
    public boolean getShowAdjustedRelativeFrequency() {
        return showAdjustedRelativeFrequency;
    }
    public void setShowAdjustedRelativeFrequency(boolean showAdjustedRelativeFrequency) {
        this.showAdjustedRelativeFrequency = showAdjustedRelativeFrequency;
    }
    public boolean getShowCumulativeAdjustedRelativeFrequency() {
        return showCumulativeAdjustedRelativeFrequency;
    }
    public void setShowCumulativeAdjustedRelativeFrequency(boolean showCumulativeAdjustedRelativeFrequency) {
        this.showCumulativeAdjustedRelativeFrequency = showCumulativeAdjustedRelativeFrequency;
    }

    public boolean getCollapseTextLists() {
        return collapseTextLists;
    }
    public void setCollapseTextLists(boolean collapseTextLists) {
        this.collapseTextLists = collapseTextLists;
    }
}
