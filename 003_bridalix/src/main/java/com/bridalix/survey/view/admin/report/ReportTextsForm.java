/*
 * Carries the editable texts of a report: report and survey identity, the question currently
 * shown, long report sections with their titles, reusable header and footer choices, and many
 * labels for frequency, statistics, interval and matrix tables. All state lives in independent
 * fields exposed through JavaBean getters and setters. No method computes, validates or converts
 * anything, and fields stay at 0, false or null until their setter runs. Lists such as headerBank,
 * questionTypeIntervals and matrixGroupLabels are held by reference, so the form and its callers
 * share the same list objects. getLastIndex stands apart as the only property with no field behind
 * it.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Extends AdminActionForm and adds only accessors. The property names callers see are derived from
 * these getter and setter names under JavaBeans rules, so renaming a method renames the property.
 */
public class ReportTextsForm extends AdminActionForm {
	// report texts view form

	// report structure data
	private long surveyId;
    private long reportId;
    private String reportName;
    private String surveyName;

    // report and question specific texts
    private int questionNo;
    private int questionNoTotal;
    /**
     * questionId and questionType are set independently of questionNo; the class does not look one
     * up from another.
     */
    private long questionId;
    private String questionType;
    /**
     * Two separate flags with no priority between them, so both can be true at once and nothing
     * here decides which one applies.
     */
    private boolean goToNext;
    private boolean goToLast;
    /**
     * heading, header and footer are free text. Header and footer can also be picked by id from
     * the banks below, and nothing here keeps the text and the id in step.
     */
    private String heading;
    private String header;
    private String footer;
    /**
     * Long report sections. Each pairs by name with a title field further down, such as
     * executiveSummary with executiveSummaryTitle, but that pairing exists only in the naming.
     */
    private String executiveSummary;
    private String introduction;
    private String preliminaryResearchReview;
    private String methodOfResearch;
    private String surveyResearchFindings;
    private String conclusion;
    
    // handling reusable header and footer
    private long headerId;
    private long footerId;
    /**
     * Raw lists whose element type is not fixed here; readers cast entries themselves, and the
     * setters keep the caller's list rather than a copy.
     */
    private ArrayList headerBank;
    private ArrayList footerBank;
    /**
     * Names stored apart from headerId and footerId, so changing an id leaves the old name in
     * place until its own setter runs.
     */
    private String reusableHeaderName;
    private String reusableFooterName;
    
    // stand-alone labels
    private String conclusionTitle;
    private String executiveSummaryTitle;
    private String introductionTitle;
    private String methodOfResearchTitle;
    private String preliminaryResearchReviewTitle;
    private String surveyResearchFindingsTitle;
    /**
     * questionTitle and the element titles after it are not tied to questionType or to any
     * question id.
     */
    private String questionTitle;
    private String intextElementTitle;
    private String numericCellElementTitle;
    private String dropdownCellElementTitle;
    private String checkboxCellElementTitle;
    private String textInputCellElementTitle;

    // general survey data
    private String reportDateLabel;
    private String startDateLabel;
    private String stopDateLabel;
    private String storedRespondentsLabel;
    private String completedRespondentsLabel;
    private String inviteeCountLabel;
    private String inviteeCountRespondedLabel;
    private String responseRateLabel;

    // report summary texts
    private String tableOfContents;
    private String drilldownInfo;
    private String reportInfo;
    private String reportSummary;
    
    /**
     * Standalone labels outside the grouped sections; getRow and getColumn return these strings,
     * not positions or counts.
     */
    private String noDataToReport;
    private String row;
    private String column;
    
    // frequency table header texts
    private String frequencyTableLabel;
    private String ratingItemsLabel;
    private String numericItemsLabel;
    private String dropdownItemsLabel;
    private String multipleItemsLabel;
    private String checkboxItemsLabel;
    /**
     * The checked and not-checked labels are separate fields, set independently of each other and
     * of checkboxItemsLabel.
     */
    private String checkboxCheckedLabel;
    private String checkboxNotCheckedLabel;
    
    // frequency table column headings
    private String weightLabel;
    private String codeLabel;
    private String absoluteFrequencyLabel;
    private String cumulativeAbsoluteFrequencyLabel;
    private String relativeFrequencyLabel;
    private String cumulativeRelativeFrequencyLabel;
    private String adjustedRelativeFrequencyLabel;
    private String cumulativeAdjustedRelativeFrequencyLabel;
    /**
     * notAnsweredLabel and totalAnsweredLabel are separate strings; totalAnsweredLabel's accessors
     * sit near the end of the class, apart from the other column headings.
     */
    private String notAnsweredLabel;
    private String totalAnsweredLabel;
    private String sumLabel;
    /**
     * textInputLabel and textInputLabelLastChoice are two independent labels; setting one does not
     * fill the other.
     */
    private String textInputLabel;
    private String textInputLabelLastChoice;
    
    // interval labels
    private String intervalUnder;
    private String intervalBetween;
    private String intervalOver;
    private String intervalInclusive;
    private String intervalExclusive;

    // stats table column headings
    private String average;
    private String median;
    private String minimum;
    private String maximum;
    private String variance;
    private String stdDeviation;
    private String numberSequence;
    
    // matrix headings
    private String relativeFrequencyColumnLabel;
    private String relativeFrequencyRowLabel;

    // question type default interval labels
    private String questionTypeLabelDefault;
    private String questionTypeLabelCustom;
    /**
     * Raw list paired with hasQuestionTypeIntervals, though the flag is not derived from it: an
     * empty or null list leaves the flag as last set.
     */
    private ArrayList questionTypeIntervals;
    
    // simple in-text elements
    private ArrayList inTextElementBeans;
    
    // help variables
    private boolean hasInTextIntervals;
    private boolean hasQuestionTypeIntervals;
    
    
    // matrix - start
    private ArrayList matrixGroupLabels;
    private ArrayList matrixSingleCellLabels;
    // matrix - end
    
    public String getFooter() {
        return footer;
    }
    public String getHeader() {
        return header;
    }
    public String getHeading() {
        return heading;
    }
    public void setFooter(String footer) {
        this.footer = footer;
    }
    public void setHeader(String header) {
        this.header = header;
    }
    public void setHeading(String heading) {
        this.heading = heading;
    }
    /**
     * Returns 0 when no report id has been set; there is no separate unset marker.
     */
    public long getReportId() {
        return reportId;
    }
    public long getSurveyId() {
        return surveyId;
    }
    public void setReportId(long reportId) {
        this.reportId = reportId;
    }
    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }
    public String getCompletedRespondentsLabel() {
        return completedRespondentsLabel;
    }
    public String getInviteeCountRespondedLabel() {
        return inviteeCountRespondedLabel;
    }
    public String getInviteeCountLabel() {
        return inviteeCountLabel;
    }
    public String getReportDateLabel() {
        return reportDateLabel;
    }
    public String getResponseRateLabel() {
        return responseRateLabel;
    }
    public String getStartDateLabel() {
        return startDateLabel;
    }
    public String getStopDateLabel() {
        return stopDateLabel;
    }
    public String getStoredRespondentsLabel() {
        return storedRespondentsLabel;
    }
    public void setCompletedRespondentsLabel(String completedRespondentsLabel) {
        this.completedRespondentsLabel = completedRespondentsLabel;
    }
    public void setInviteeCountRespondedLabel(String inviteeCountRespondedLabel) {
        this.inviteeCountRespondedLabel = inviteeCountRespondedLabel;
    }
    public void setInviteeCountLabel(String inviteeCountLabel) {
        this.inviteeCountLabel = inviteeCountLabel;
    }
    public void setReportDateLabel(String reportDateLabel) {
        this.reportDateLabel = reportDateLabel;
    }
    public void setResponseRateLabel(String responseRateLabel) {
        this.responseRateLabel = responseRateLabel;
    }
    public void setStartDateLabel(String startDateLabel) {
        this.startDateLabel = startDateLabel;
    }
    public void setStopDateLabel(String stopDateLabel) {
        this.stopDateLabel = stopDateLabel;
    }
    public void setStoredRespondentsLabel(String storedRespondentsLabel) {
        this.storedRespondentsLabel = storedRespondentsLabel;
    }
    public String getReportName() {
        return reportName;
    }
    public String getSurveyName() {
        return surveyName;
    }
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }
    public void setSurveyName(String surveyName) {
        this.surveyName = surveyName;
    }
	/**
	 * Label getters and setters from here on only move strings; a null label stays null and an
	 * empty one stays empty.
	 */
	public String getAbsoluteFrequencyLabel() {
		return absoluteFrequencyLabel;
	}
	public String getAdjustedRelativeFrequencyLabel() {
		return adjustedRelativeFrequencyLabel;
	}
	public String getCheckboxCheckedLabel() {
		return checkboxCheckedLabel;
	}
	public String getCheckboxItemsLabel() {
		return checkboxItemsLabel;
	}
	public String getCheckboxNotCheckedLabel() {
		return checkboxNotCheckedLabel;
	}
	public String getCodeLabel() {
		return codeLabel;
	}
	public String getCumulativeAbsoluteFrequencyLabel() {
		return cumulativeAbsoluteFrequencyLabel;
	}
	public String getCumulativeAdjustedRelativeFrequencyLabel() {
		return cumulativeAdjustedRelativeFrequencyLabel;
	}
	public String getCumulativeRelativeFrequencyLabel() {
		return cumulativeRelativeFrequencyLabel;
	}
	public String getDropdownItemsLabel() {
		return dropdownItemsLabel;
	}
	public String getFrequencyTableLabel() {
		return frequencyTableLabel;
	}
	public String getRatingItemsLabel() {
		return ratingItemsLabel;
	}
	public String getMultipleItemsLabel() {
		return multipleItemsLabel;
	}
	public String getNotAnsweredLabel() {
		return notAnsweredLabel;
	}
	public String getNumericItemsLabel() {
		return numericItemsLabel;
	}
	public String getRelativeFrequencyLabel() {
		return relativeFrequencyLabel;
	}
	public String getSumLabel() {
		return sumLabel;
	}
	public String getTextInputLabel() {
		return textInputLabel;
	}
	public String getTextInputLabelLastChoice() {
		return textInputLabelLastChoice;
	}
	public String getWeightLabel() {
		return weightLabel;
	}
	public void setAbsoluteFrequencyLabel(String absoluteFrequencyLabel) {
		this.absoluteFrequencyLabel = absoluteFrequencyLabel;
	}
	/**
	 * Wrapped signature only; like every setter here, it stores the reference as given.
	 */
	public void setAdjustedRelativeFrequencyLabel(
			String adjustedRelativeFrequencyLabel) {
		this.adjustedRelativeFrequencyLabel = adjustedRelativeFrequencyLabel;
	}
	public void setCheckboxCheckedLabel(String checkboxCheckedLabel) {
		this.checkboxCheckedLabel = checkboxCheckedLabel;
	}
	public void setCheckboxItemsLabel(String checkboxItemsLabel) {
		this.checkboxItemsLabel = checkboxItemsLabel;
	}
	public void setCheckboxNotCheckedLabel(String checkboxNotCheckedLabel) {
		this.checkboxNotCheckedLabel = checkboxNotCheckedLabel;
	}
	public void setCodeLabel(String codeLabel) {
		this.codeLabel = codeLabel;
	}
	public void setCumulativeAbsoluteFrequencyLabel(
			String cumulativeAbsoluteFrequencyLabel) {
		this.cumulativeAbsoluteFrequencyLabel = cumulativeAbsoluteFrequencyLabel;
	}
	public void setCumulativeAdjustedRelativeFrequencyLabel(
			String cumulativeAdjustedRelativeFrequencyLabel) {
		this.cumulativeAdjustedRelativeFrequencyLabel = cumulativeAdjustedRelativeFrequencyLabel;
	}
	public void setCumulativeRelativeFrequencyLabel(
			String cumulativeRelativeFrequencyLabel) {
		this.cumulativeRelativeFrequencyLabel = cumulativeRelativeFrequencyLabel;
	}
	public void setDropdownItemsLabel(String dropdownItemsLabel) {
		this.dropdownItemsLabel = dropdownItemsLabel;
	}
	public void setFrequencyTableLabel(String frequencyTableLabel) {
		this.frequencyTableLabel = frequencyTableLabel;
	}
	public void setRatingItemsLabel(String ratingItemsLabel) {
		this.ratingItemsLabel = ratingItemsLabel;
	}
	public void setMultipleItemsLabel(String multipleItemsLabel) {
		this.multipleItemsLabel = multipleItemsLabel;
	}
	public void setNotAnsweredLabel(String notAnsweredLabel) {
		this.notAnsweredLabel = notAnsweredLabel;
	}
	public void setNumericItemsLabel(String numericItemsLabel) {
		this.numericItemsLabel = numericItemsLabel;
	}
	public void setRelativeFrequencyLabel(String relativeFrequencyLabel) {
		this.relativeFrequencyLabel = relativeFrequencyLabel;
	}
	public void setSumLabel(String sumLabel) {
		this.sumLabel = sumLabel;
	}
	public void setTextInputLabel(String textInputLabel) {
		this.textInputLabel = textInputLabel;
	}
	public void setTextInputLabelLastChoice(String textInputLabelLastChoice) {
		this.textInputLabelLastChoice = textInputLabelLastChoice;
	}
	public void setWeightLabel(String weightLabel) {
		this.weightLabel = weightLabel;
	}
	public String getIntervalUnder() {
		return intervalUnder;
	}
	public void setIntervalUnder(String intervalUnder) {
		this.intervalUnder = intervalUnder;
	}
	public String getIntervalBetween() {
		return intervalBetween;
	}
	public String getIntervalOver() {
		return intervalOver;
	}
	public void setIntervalBetween(String intervalBetween) {
		this.intervalBetween = intervalBetween;
	}
	public void setIntervalOver(String intervalOver) {
		this.intervalOver = intervalOver;
	}
	public String getQuestionTypeLabelCustom() {
		return questionTypeLabelCustom;
	}
	public String getQuestionTypeLabelDefault() {
		return questionTypeLabelDefault;
	}
	public void setQuestionTypeLabelCustom(String questionTypeLabelCustom) {
		this.questionTypeLabelCustom = questionTypeLabelCustom;
	}
	public void setQuestionTypeLabelDefault(String questionTypeLabelDefault) {
		this.questionTypeLabelDefault = questionTypeLabelDefault;
	}
	/**
	 * Returns the number exactly as stored with no offset applied, so whether it counts from 0 or
	 * 1 depends on whoever set it.
	 */
	public int getQuestionNo() {
		return questionNo;
	}
	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}
	/**
	 * Uses the get prefix, which JavaBeans introspection accepts for primitive booleans, so the
	 * property is named hasInTextIntervals.
	 */
	public boolean getHasInTextIntervals() {
	    return hasInTextIntervals;
	}
	public void setHasInTextIntervals(boolean hasInTextIntervals) {
	    this.hasInTextIntervals = hasInTextIntervals;
	}
	/**
	 * Backed by no field and paired with no setter: every call returns the fixed 9, so this is a
	 * read-only property that no state of the form affects.
	 */
	public int getLastIndex() {
		return 9;
	}
	public boolean getHasQuestionTypeIntervals() {
		return hasQuestionTypeIntervals;
	}
	public void setHasQuestionTypeIntervals(boolean hasQuestionTypeIntervals) {
		this.hasQuestionTypeIntervals = hasQuestionTypeIntervals;
	}
	/**
	 * Hands out the stored list itself, so entries a caller adds or removes change this form's
	 * list directly.
	 */
	public ArrayList getQuestionTypeIntervals() {
		return questionTypeIntervals;
	}
	public void setQuestionTypeIntervals(ArrayList questionTypeIntervals) {
		this.questionTypeIntervals = questionTypeIntervals;
	}
	/**
	 * A string, so any value is accepted; nothing here checks it against known question types.
	 */
	public String getQuestionType() {
		return questionType;
	}
	public void setQuestionType(String questionType) {
		this.questionType = questionType;
	}
	/**
	 * Returns the shared list, which is null until setMatrixGroupLabels runs.
	 */
	public ArrayList getMatrixGroupLabels() {
		return matrixGroupLabels;
	}
	public void setMatrixGroupLabels(ArrayList matrixGroupLabels) {
		this.matrixGroupLabels = matrixGroupLabels;
	}
	public ArrayList getMatrixSingleCellLabels() {
		return matrixSingleCellLabels;
	}
	public void setMatrixSingleCellLabels(ArrayList matrixSingleCellLabels) {
		this.matrixSingleCellLabels = matrixSingleCellLabels;
	}
	public long getQuestionId() {
		return questionId;
	}
	public void setQuestionId(long questionId) {
		this.questionId = questionId;
	}
	public ArrayList getInTextElementBeans() {
		return inTextElementBeans;
	}
	public void setInTextElementBeans(ArrayList inTextElementBeans) {
		this.inTextElementBeans = inTextElementBeans;
	}
	/**
	 * Nothing here resets the flag after it is read, so it keeps its value until setGoToNext runs
	 * again.
	 */
	public boolean getGoToNext() {
		return goToNext;
	}
	public void setGoToNext(boolean goToNext) {
		this.goToNext = goToNext;
	}
	public boolean getGoToLast() {
		return goToLast;
	}
	public void setGoToLast(boolean goToLast) {
		this.goToLast = goToLast;
	}
	/**
	 * Returns the stored total unchanged; it is not computed from any list in this form.
	 */
	public int getQuestionNoTotal() {
		return questionNoTotal;
	}
	public void setQuestionNoTotal(int questionNoTotal) {
		this.questionNoTotal = questionNoTotal;
	}
	/**
	 * Both bank getters return the live lists; a null bank stays null, since no getter substitutes
	 * an empty list.
	 */
	public ArrayList getFooterBank() {
		return footerBank;
	}
	public ArrayList getHeaderBank() {
		return headerBank;
	}
	public void setFooterBank(ArrayList footerBank) {
		this.footerBank = footerBank;
	}
	public void setHeaderBank(ArrayList headerBank) {
		this.headerBank = headerBank;
	}
	/**
	 * Ids are long primitives, so an unset id reads 0 rather than null.
	 */
	public long getFooterId() {
		return footerId;
	}
	public long getHeaderId() {
		return headerId;
	}
	public void setFooterId(long footerId) {
		this.footerId = footerId;
	}
	public void setHeaderId(long headerId) {
		this.headerId = headerId;
	}
    /**
     * Returns the name as last set, which may no longer describe the entry headerId points to if
     * only the id was changed.
     */
    public String getReusableHeaderName() {
        return reusableHeaderName;
    }
    public void setReusableHeaderName(String reusableHeaderName) {
        this.reusableHeaderName = reusableHeaderName;
    }
    public String getReusableFooterName() {
        return reusableFooterName;
    }
    public void setReusableFooterName(String reusableFooterName) {
        this.reusableFooterName = reusableFooterName;
    }
    /**
     * Section text getters return exactly what was stored, with no trimming and no fallback to the
     * matching title.
     */
    public String getConclusion() {
        return conclusion;
    }
    public String getExecutiveSummary() {
        return executiveSummary;
    }
    public String getIntroduction() {
        return introduction;
    }
    public String getMethodOfResearch() {
        return methodOfResearch;
    }
    public String getPreliminaryResearchReview() {
        return preliminaryResearchReview;
    }
    public String getSurveyResearchFindings() {
        return surveyResearchFindings;
    }
    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }
    public void setExecutiveSummary(String executiveSummary) {
        this.executiveSummary = executiveSummary;
    }
    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }
    public void setMethodOfResearch(String methodOfResearch) {
        this.methodOfResearch = methodOfResearch;
    }
    public void setPreliminaryResearchReview(String preliminaryResearchReview) {
        this.preliminaryResearchReview = preliminaryResearchReview;
    }
    public void setSurveyResearchFindings(String surveyResearchFindings) {
        this.surveyResearchFindings = surveyResearchFindings;
    }
    
    /**
     * Each accessor in this loosely grouped block still reads or writes only its own field.
     */
    public String getCheckboxCellElementTitle() {
        return checkboxCellElementTitle;
    }
    public String getColumn() {
        return column;
    }
    public String getDrilldownInfo() {
        return drilldownInfo;
    }
    public String getDropdownCellElementTitle() {
        return dropdownCellElementTitle;
    }
    public String getIntextElementTitle() {
        return intextElementTitle;
    }
    public String getNoDataToReport() {
        return noDataToReport;
    }
    public String getNumericCellElementTitle() {
        return numericCellElementTitle;
    }
    public String getQuestionTitle() {
        return questionTitle;
    }
    public String getRow() {
        return row;
    }
    public String getSurveyResearchFindingsTitle() {
        return surveyResearchFindingsTitle;
    }
    public String getTableOfContents() {
        return tableOfContents;
    }
    public void setCheckboxCellElementTitle(String checkboxCellElementTitle) {
        this.checkboxCellElementTitle = checkboxCellElementTitle;
    }
    public void setColumn(String column) {
        this.column = column;
    }
    public void setDrilldownInfo(String drilldownInfo) {
        this.drilldownInfo = drilldownInfo;
    }
    public void setDropdownCellElementTitle(String dropdownCellElementTitle) {
        this.dropdownCellElementTitle = dropdownCellElementTitle;
    }
    public void setIntextElementTitle(String intextElementTitle) {
        this.intextElementTitle = intextElementTitle;
    }
    public void setNoDataToReport(String noDataToReport) {
        this.noDataToReport = noDataToReport;
    }
    public void setNumericCellElementTitle(String numericCellElementTitle) {
        this.numericCellElementTitle = numericCellElementTitle;
    }
    public void setQuestionTitle(String questionTitle) {
        this.questionTitle = questionTitle;
    }
    public void setRow(String row) {
        this.row = row;
    }
    public void setSurveyResearchFindingsTitle(String surveyResearchFindingsTitle) {
        this.surveyResearchFindingsTitle = surveyResearchFindingsTitle;
    }
    public void setTableOfContents(String tableOfContents) {
        this.tableOfContents = tableOfContents;
    }
    public String getConclusionTitle() {
        return conclusionTitle;
    }
    public String getExecutiveSummaryTitle() {
        return executiveSummaryTitle;
    }
    public String getIntroductionTitle() {
        return introductionTitle;
    }
    public String getMethodOfResearchTitle() {
        return methodOfResearchTitle;
    }
    public String getPreliminaryResearchReviewTitle() {
        return preliminaryResearchReviewTitle;
    }
    public void setConclusionTitle(String conclusionTitle) {
        this.conclusionTitle = conclusionTitle;
    }
    public void setExecutiveSummaryTitle(String executiveSummaryTitle) {
        this.executiveSummaryTitle = executiveSummaryTitle;
    }
    public void setIntroductionTitle(String introductionTitle) {
        this.introductionTitle = introductionTitle;
    }
    public void setMethodOfResearchTitle(String methodOfResearchTitle) {
        this.methodOfResearchTitle = methodOfResearchTitle;
    }
    public void setPreliminaryResearchReviewTitle(
            String preliminaryResearchReviewTitle) {
        this.preliminaryResearchReviewTitle = preliminaryResearchReviewTitle;
    }

    /**
     * Statistic heading accessors: they hold wording for column heads, not computed statistic
     * values.
     */
    public String getAverage() {
        return average;
    }
    public String getMaximum() {
        return maximum;
    }
    public String getMedian() {
        return median;
    }
    public String getMinimum() {
        return minimum;
    }
    public String getStdDeviation() {
        return stdDeviation;
    }
    public String getVariance() {
        return variance;
    }
    public void setAverage(String average) {
        this.average = average;
    }
    public void setMaximum(String maximum) {
        this.maximum = maximum;
    }
    public void setMedian(String median) {
        this.median = median;
    }
    public void setMinimum(String minimum) {
        this.minimum = minimum;
    }
    public void setStdDeviation(String stdDeviation) {
        this.stdDeviation = stdDeviation;
    }
    public void setVariance(String variance) {
        this.variance = variance;
    }
    public String getNumberSequence() {
        return numberSequence;
    }
    public void setNumberSequence(String numberSequence) {
        this.numberSequence = numberSequence;
    }
    public String getRelativeFrequencyColumnLabel() {
        return relativeFrequencyColumnLabel;
    }
    public String getRelativeFrequencyRowLabel() {
        return relativeFrequencyRowLabel;
    }
    public void setRelativeFrequencyColumnLabel(String relativeFrequencyColumnLabel) {
        this.relativeFrequencyColumnLabel = relativeFrequencyColumnLabel;
    }
    public void setRelativeFrequencyRowLabel(String relativeFrequencyRowLabel) {
        this.relativeFrequencyRowLabel = relativeFrequencyRowLabel;
    }
    public String getReportInfo() {
        return reportInfo;
    }
    public void setReportInfo(String reportInfo) {
        this.reportInfo = reportInfo;
    }
    public String getReportSummary() {
        return reportSummary;
    }
    public void setReportSummary(String reportSummary) {
        this.reportSummary = reportSummary;
    }
    /**
     * Completes the per-type cell element titles started with the numeric, dropdown and checkbox
     * fields, and is stored independently like them.
     */
    public String getTextInputCellElementTitle() {
        return textInputCellElementTitle;
    }
    public void setTextInputCellElementTitle(String textInputCellElementTitle) {
        this.textInputCellElementTitle = textInputCellElementTitle;
    }

    /**
     * Accessors for totalAnsweredLabel, which is declared with the frequency column headings but
     * has its accessors here.
     */
    public String getTotalAnsweredLabel() {
        return totalAnsweredLabel;
    }
    public void setTotalAnsweredLabel(String totalAnsweredLabel) {
        this.totalAnsweredLabel = totalAnsweredLabel;
    }
    /**
     * Accessors for the inclusive and exclusive interval words declared with the other interval
     * labels near the top.
     */
    public String getIntervalExclusive() {
        return intervalExclusive;
    }
    public String getIntervalInclusive() {
        return intervalInclusive;
    }
    public void setIntervalExclusive(String intervalExclusive) {
        this.intervalExclusive = intervalExclusive;
    }
    public void setIntervalInclusive(String intervalInclusive) {
        this.intervalInclusive = intervalInclusive;
    }
}
