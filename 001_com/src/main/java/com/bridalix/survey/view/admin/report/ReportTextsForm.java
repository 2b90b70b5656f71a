/*
 * Holds the text and label values that an admin report-editing screen reads and writes, as plain
 * mutable properties. Each getter returns its field and each setter overwrites it, with no
 * validation, trimming or conversion, so a value comes back exactly as it was stored. The fields
 * identify the report and survey, track which question is being edited and where navigation should
 * go next, carry the editable report sections and the reusable header and footer choices, and hold
 * the display strings for section titles, table headings and statistics. Nothing here requires
 * calls in a particular order; every field starts at its Java default until a setter runs.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Adds report-specific properties to AdminActionForm; every member declared here is a private
 * field or a public accessor for one, and getLastIndex is the only method whose result does not
 * come from a field.
 */
public class ReportTextsForm extends AdminActionForm {
    
    /**
     * Both ids are primitive longs, so they read 0 until set and can never be null; a caller that
     * needs to know whether an id was supplied must treat 0 as unset.
     */
    private long surveyId;
    private long reportId;
    
    /**
     * Display names kept next to the ids; nothing here checks that a name belongs to the id stored
     * beside it.
     */
    private String reportName;
    private String surveyName;

    private int questionNo; // current question number
    private int questionNoTotal; // number of questions
    
    /**
     * Identifies the question currently being edited; questionType is a free string, and nothing
     * in this class compares it with questionTypeLabelDefault or questionTypeLabelCustom.
     */
    private long questionId;
    private String questionType;
    
    /**
     * Two independent navigation flags that both default to false; the class never clears one when
     * the other is set, so both can be true at once.
     */
    private boolean goToNext;
    private boolean goToLast;
    
    // Strings specific to this form
    
    private String heading;
    /**
     * Header and footer text for the report; these are separate from headerId and footerId, so
     * changing the text does not change which reusable entry is selected.
     */
    private String header;
    private String footer;
    /**
     * The editable body sections of the report, stored as raw strings with no length limit or
     * markup handling here.
     */
    private String executiveSummary;
    private String introduction;
    private String preliminaryResearchReview;
    private String methodOfResearch;
    private String surveyResearchFindings;
    private String conclusion;

    
    /**
     * Selected entries from the reusable header and footer banks; like the other ids they read 0
     * until set.
     */
    private long headerId;
    private long footerId;
    
    /**
     * Raw ArrayLists, so element types are not checked at compile time and anything added is
     * accepted; both stay null until their setters are called.
     */
    private ArrayList headerBank;
    private ArrayList footerBank;
    
    /**
     * Names entered for headers or footers meant for reuse; kept apart from headerBank and
     * footerBank, which this class never updates.
     */
    private String reusableHeaderName;
    private String reusableFooterName;
    
    // Report sections
    private String conclusionTitle;
    /**
     * Titles for the body sections; each pairs by name with one text field above, such as
     * conclusionTitle with conclusion, but the class never links them.
     */
    private String executiveSummaryTitle;
    private String introductionTitle;
    private String methodOfResearchTitle;
    private String preliminaryResearchReviewTitle;
    private String surveyResearchFindingsTitle;
    
    // Report information labels
    private String questionTitle;
    /**
     * Heading used for in-text elements; its accessors are named getIntextElementTitle and
     * setIntextElementTitle with a lower-case t, so property lookups must use that exact spelling.
     */
    private String intextElementTitle;
    
    /**
     * Labels placed beside report statistics such as dates, respondent counts and response rate;
     * only the label text lives here, not the values.
     */
    private String reportDateLabel;
    private String startDateLabel;
    private String stopDateLabel;
    private String storedRespondentsLabel;
    private String completedRespondentsLabel;
    private String inviteeCountLabel;
    private String inviteeCountRespondedLabel;
    private String responseRateLabel;
    
    /**
     * Stored as a single string, not as a list of entries.
     */
    private String tableOfContents;
    
    // Report section labels
    private String drilldownInfo;
    /**
     * Headings for drill-down and cell-element parts of the report, all plain strings that default
     * to null.
     */
    private String dropdownCellElementTitle;
    private String reportInfo;
    private String reportSummary;
    private String noDataToReport;
    /**
     * Words used for the row and column axes; the property names are simply row and column.
     */
    private String row;
    private String column;

    // Table related
    private String frequencyTableLabel;
    private String checkboxCellElementTitle;
    private String textInputCellElementTitle;
    private String numericCellElementTitle;
    private String ratingItemsLabel;
    private String numericItemsLabel;
    private String dropdownItemsLabel;
    private String multipleItemsLabel;
    private String checkboxItemsLabel;
    private String checkboxCheckedLabel;
    private String checkboxNotCheckedLabel;
    private String weightLabel;
    private String codeLabel;
    private String absoluteFrequencyLabel;
    /**
     * The cumulative labels sit beside their plain forms, one field each for absolute, relative
     * and adjusted relative frequency.
     */
    private String cumulativeAbsoluteFrequencyLabel;
    private String relativeFrequencyLabel;
    private String cumulativeRelativeFrequencyLabel;
    private String adjustedRelativeFrequencyLabel;
    private String cumulativeAdjustedRelativeFrequencyLabel;
    private String notAnsweredLabel;
    private String totalAnsweredLabel;
    private String sumLabel;
    private String textInputLabel;
    /**
     * Texts for over, between and under intervals; intervalInclusive and intervalExclusive further
     * down are separate fields with their own accessors.
     */
    private String intervalOver;
    private String intervalBetween;
    private String intervalUnder;
    /**
     * Labels for summary statistics; only the wording is held, and no statistic is computed in
     * this class.
     */
    private String average;
    private String median;
    private String minimum;
    private String maximum;
    private String variance;
    private String stdDeviation;
    
    /**
     * A single free string with no parsing or numbering logic applied to it here.
     */
    private String numberSequence;
    
    // Cross Tabulation
    private String relativeFrequencyColumnLabel;
    private String relativeFrequencyRowLabel;
    /**
     * Raw list of labels for matrix groups; the element type is not declared, so readers must cast
     * what they take out.
     */
    private ArrayList matrixGroupLabels;
    private String questionTypeLabelDefault;
    /**
     * Raw list of labels for single matrix cells, null until setMatrixSingleCellLabels is called.
     */
    private ArrayList matrixSingleCellLabels; 
    
    /**
     * Flags that default to false; nothing here sets them from the contents of inTextElementBeans
     * or questionTypeIntervals, so a flag and its list can disagree.
     */
    private boolean hasInTextIntervals;
    private String questionTypeLabelCustom;
    private boolean hasQuestionTypeIntervals;
    /**
     * Wording for inclusive and exclusive interval bounds, stored the same way as the other
     * labels.
     */
    private String intervalInclusive;
    private String intervalExclusive;
    private ArrayList questionTypeIntervals; // Question Type intervals  
    /**
     * Raw list holding in-text element beans; no element type is enforced, and the list is null
     * until set.
     */
    private ArrayList inTextElementBeans;
    

    /**
     * The header, footer and heading accessors return the stored reference, so a null header stays
     * null for the caller.
     */
    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    public String getHeading() {
        return heading;
    }

    /**
     * Stores the string as given; passing null clears the footer.
     */
    public void setFooter(String string) {
        footer = string;
    }

    public void setHeader(String string) {
        header = string;
    }

    public void setHeading(String string) {
        heading = string;
    }
    
    public long getReportId() {
        return reportId;
    }

    public long getSurveyId() {
        return surveyId;
    }

    /**
     * Takes a primitive long, so no null can reach reportId; 0 is the only value that looks unset.
     */
    public void setReportId(long l) {
        reportId = l;
    }

    public void setSurveyId(long l) {
        surveyId = l;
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

    public void setCompletedRespondentsLabel(String string) {
        completedRespondentsLabel = string;
    }

    public void setInviteeCountRespondedLabel(String string) {
        inviteeCountRespondedLabel = string;
    }

    public void setInviteeCountLabel(String string) {
        inviteeCountLabel = string;
    }

    public void setReportDateLabel(String string) {
        reportDateLabel = string;
    }

    public void setResponseRateLabel(String string) {
        responseRateLabel = string;
    }

    public void setStartDateLabel(String string) {
        startDateLabel = string;
    }

    public void setStopDateLabel(String string) {
        stopDateLabel = string;
    }

    public void setStoredRespondentsLabel(String string) {
        storedRespondentsLabel = string;
    }
    
    public String getReportName() {
        return reportName;
    }

    public String getSurveyName() {
        return surveyName;
    }

    public void setReportName(String string) {
        reportName = string;
    }

    public void setSurveyName(String string) {
        surveyName = string;
    }
    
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

    public String getWeightLabel() {
        return weightLabel;
    }

    public void setAbsoluteFrequencyLabel(String string) {
        absoluteFrequencyLabel = string;
    }

    public void setAdjustedRelativeFrequencyLabel(String string) {
        adjustedRelativeFrequencyLabel = string;
    }

    public void setCheckboxCheckedLabel(String string) {
        checkboxCheckedLabel = string;
    }

    public void setCheckboxItemsLabel(String string) {
        checkboxItemsLabel = string;
    }

    public void setCheckboxNotCheckedLabel(String string) {
        checkboxNotCheckedLabel = string;
    }

    public void setCodeLabel(String string) {
        codeLabel = string;
    }

    public void setCumulativeAbsoluteFrequencyLabel(String string) {
        cumulativeAbsoluteFrequencyLabel = string;
    }

    public void setCumulativeAdjustedRelativeFrequencyLabel(String string) {
        cumulativeAdjustedRelativeFrequencyLabel = string;
    }

    public void setCumulativeRelativeFrequencyLabel(String string) {
        cumulativeRelativeFrequencyLabel = string;
    }

    public void setDropdownItemsLabel(String string) {
        dropdownItemsLabel = string;
    }

    public void setFrequencyTableLabel(String string) {
        frequencyTableLabel = string;
    }

    public void setRatingItemsLabel(String string) {
        ratingItemsLabel = string;
    }

    public void setMultipleItemsLabel(String string) {
        multipleItemsLabel = string;
    }

    public void setNotAnsweredLabel(String string) {
        notAnsweredLabel = string;
    }

    public void setNumericItemsLabel(String string) {
        numericItemsLabel = string;
    }

    public void setRelativeFrequencyLabel(String string) {
        relativeFrequencyLabel = string;
    }

    public void setSumLabel(String string) {
        sumLabel = string;
    }

    public void setTextInputLabel(String string) {
        textInputLabel = string;
    }

    public void setWeightLabel(String string) {
        weightLabel = string;
    }
    
    public String getIntervalUnder() {
        return intervalUnder;
    }

    public void setIntervalUnder(String string) {
        intervalUnder = string;
    }
    
    public String getIntervalBetween() {
        return intervalBetween;
    }

    public String getIntervalOver() {
        return intervalOver;
    }

    public void setIntervalBetween(String string) {
        intervalBetween = string;
    }

    public void setIntervalOver(String string) {
        intervalOver = string;
    }
    
    public String getQuestionTypeLabelCustom() {
        return questionTypeLabelCustom;
    }

    public String getQuestionTypeLabelDefault() {
        return questionTypeLabelDefault;
    }

    public void setQuestionTypeLabelCustom(String string) {
        questionTypeLabelCustom = string;
    }

    public void setQuestionTypeLabelDefault(String string) {
        questionTypeLabelDefault = string;
    }

    public int getQuestionNo() {
        return questionNo;
    }

    /**
     * Stores any int, including 0, negatives, or a value larger than questionNoTotal, because
     * nothing here checks the range.
     */
    public void setQuestionNo(int i) {
        questionNo = i;
    }
    
    /**
     * Boolean property read through a get-prefixed accessor rather than an is-prefixed one;
     * setHasInTextIntervals writes the same field.
     */
    public boolean getHasInTextIntervals() {
        return hasInTextIntervals;
    }

    public void setHasInTextIntervals(boolean b) {
        hasInTextIntervals = b;
    }

    /**
     * Returns the constant 9 and reads no field, so it does not change with questionNoTotal or
     * with the size of any list in this class.
     */
    public int getLastIndex() {
        return 9;
    }

    public boolean getHasQuestionTypeIntervals() {
        return hasQuestionTypeIntervals;
    }

    public void setHasQuestionTypeIntervals(boolean b) {
        hasQuestionTypeIntervals = b;
    }
    
    /**
     * Returns the list object itself rather than a copy, so changes a caller makes to it show up
     * in this form.
     */
    public ArrayList getQuestionTypeIntervals() {
        return questionTypeIntervals;
    }

    /**
     * Keeps the caller's list reference; later changes to that list by the caller are visible
     * through getQuestionTypeIntervals.
     */
    public void setQuestionTypeIntervals(ArrayList list) {
        questionTypeIntervals = list;
    }
    
    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String s) {
        questionType = s;
    }

    /**
     * Returns the stored list reference, which is null until setMatrixGroupLabels runs.
     */
    public ArrayList getMatrixGroupLabels() {
        return matrixGroupLabels;
    }

    public void setMatrixGroupLabels(ArrayList list) {
        matrixGroupLabels = list;
    }

    public ArrayList getMatrixSingleCellLabels() {
        return matrixSingleCellLabels;
    }

    public void setMatrixSingleCellLabels(ArrayList list) {
        matrixSingleCellLabels = list;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long l) {
        questionId = l;
    }

    /**
     * Returns the same list that was passed to setInTextElementBeans, not a copy.
     */
    public ArrayList getInTextElementBeans() {
        return inTextElementBeans;
    }

    public void setInTextElementBeans(ArrayList list) {
        inTextElementBeans = list;
    }

    /**
     * Defaults to false until setGoToNext is called; it is independent of goToLast.
     */
    public boolean getGoToNext() {
        return goToNext;
    }

    public void setGoToNext(boolean b) {
        goToNext = b;
    }
    
    public boolean getGoToLast() {
        return goToLast;
    }

    public void setGoToLast(boolean b) {
        goToLast = b;
    }
    
    public int getQuestionNoTotal() {
        return questionNoTotal;
    }

    /**
     * Stores the total as given, without comparing it to questionNo or changing questionNo.
     */
    public void setQuestionNoTotal(int i) {
        questionNoTotal = i;
    }

    /**
     * Both bank getters hand back the stored list reference, so adding to the returned list
     * changes the bank held here.
     */
    public ArrayList getFooterBank() {
        return footerBank;
    }

    public ArrayList getHeaderBank() {
        return headerBank;
    }

    public void setFooterBank(ArrayList list) {
        footerBank = list;
    }

    /**
     * Replaces the whole header bank; headerId is left as it was, even when it no longer matches
     * any entry in the new list.
     */
    public void setHeaderBank(ArrayList list) {
        headerBank = list;
    }
    
    public long getFooterId() {
        return footerId;
    }

    public long getHeaderId() {
        return headerId;
    }

    /**
     * Only records the id; headerBank and footerBank are not searched or changed.
     */
    public void setFooterId(long l) {
        footerId = l;
    }

    public void setHeaderId(long l) {
        headerId = l;
    }
    
    public String getReusableHeaderName() {
        return reusableHeaderName;
    }

    /**
     * Stored independently of headerBank, so naming a header here does not add it to the bank
     * list.
     */
    public void setReusableHeaderName(String string) {
        reusableHeaderName = string;
    }
    
    public String getReusableFooterName() {
        return reusableFooterName;
    }

    public void setReusableFooterName(String string) {
        reusableFooterName = string;
    }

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

    /**
     * Each section setter replaces its text as given, and null clears it.
     */
    public void setConclusion(String string) {
        conclusion = string;
    }

    public void setExecutiveSummary(String string) {
        executiveSummary = string;
    }

    public void setIntroduction(String string) {
        introduction = string;
    }

    public void setMethodOfResearch(String string) {
        methodOfResearch = string;
    }

    public void setPreliminaryResearchReview(String string) {
        preliminaryResearchReview = string;
    }

    public void setSurveyResearchFindings(String string) {
        surveyResearchFindings = string;
    }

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

    public void setCheckboxCellElementTitle(String string) {
        checkboxCellElementTitle = string;
    }

    public void setColumn(String string) {
        column = string;
    }

    public void setDrilldownInfo(String string) {
        drilldownInfo = string;
    }

    public void setDropdownCellElementTitle(String string) {
        dropdownCellElementTitle = string;
    }

    public void setIntextElementTitle(String string) {
        intextElementTitle = string;
    }

    public void setNoDataToReport(String string) {
        noDataToReport = string;
    }

    public void setNumericCellElementTitle(String string) {
        numericCellElementTitle = string;
    }

    public void setQuestionTitle(String string) {
        questionTitle = string;
    }

    public void setRow(String string) {
        row = string;
    }

    public void setSurveyResearchFindingsTitle(String string) {
        surveyResearchFindingsTitle = string;
    }

    public void setTableOfContents(String string) {
        tableOfContents = string;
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

    public void setConclusionTitle(String string) {
        conclusionTitle = string;
    }

    public void setExecutiveSummaryTitle(String string) {
        executiveSummaryTitle = string;
    }

    public void setIntroductionTitle(String string) {
        introductionTitle = string;
    }

    public void setMethodOfResearchTitle(String string) {
        methodOfResearchTitle = string;
    }

    public void setPreliminaryResearchReviewTitle(String string) {
        preliminaryResearchReviewTitle = string;
    }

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

    public void setAverage(String string) {
        average = string;
    }

    public void setMaximum(String string) {
        maximum = string;
    }

    public void setMedian(String string) {
        median = string;
    }

    public void setMinimum(String string) {
        minimum = string;
    }

    public void setStdDeviation(String string) {
        stdDeviation = string;
    }

    /**
     * Stores only the label wording; no variance is computed anywhere in this class.
     */
    public void setVariance(String string) {
        variance = string;
    }
    
    public String getNumberSequence() {
        return numberSequence;
    }

    public String getRelativeFrequencyColumnLabel() {
        return relativeFrequencyColumnLabel;
    }

    public String getRelativeFrequencyRowLabel() {
        return relativeFrequencyRowLabel;
    }

    public void setNumberSequence(String string) {
        numberSequence = string;
    }

    public void setRelativeFrequencyColumnLabel(String string) {
        relativeFrequencyColumnLabel = string;
    }

    public void setRelativeFrequencyRowLabel(String string) {
        relativeFrequencyRowLabel = string;
    }
    
    public String getReportInfo() {
        return reportInfo;
    }
   
    /**
     * reportInfo and reportSummary are separate strings, each with its own accessor pair.
     */
    public void setReportInfo(String string) {
        reportInfo = string;
    }

    public String getReportSummary() {
        return reportSummary;
    }

    public void setReportSummary(String string) {
        reportSummary = string;
    }
    
    public String getTextInputCellElementTitle() {
        return textInputCellElementTitle;
    }

    public void setTextInputCellElementTitle(String string) {
        textInputCellElementTitle = string;
    }
    
    public String getTotalAnsweredLabel() {
        return totalAnsweredLabel;
    }

    public void setTotalAnsweredLabel(String string) {
        totalAnsweredLabel = string;
    }
    
    public String getIntervalExclusive() {
        return intervalExclusive;
    }

    public String getIntervalInclusive() {
        return intervalInclusive;
    }

    public void setIntervalExclusive(String string) {
        intervalExclusive = string;
    }

    /**
     * Last accessor pair in the class; like the rest it simply overwrites the field, with no check
     * on the value.
     */
    public void setIntervalInclusive(String string) {
        intervalInclusive = string;
    }

}
