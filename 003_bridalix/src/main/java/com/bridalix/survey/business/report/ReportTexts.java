/*
 * Holds one locale's set of report labels, each read from message bundles through
 * Utilities.getMessage and kept in two places: its own String field and an entry in valueMap under
 * a string key. Callers can read a label through its getter or look it up by key in the map
 * returned by getValueMap. Each setter writes the map entry and then the field, which keeps the
 * two views in step. getNonDefaultValues reads the bundle again for a given locale and returns
 * only the texts that are null or differ from that bundle text. clone makes a shallow copy, so the
 * copy and the original share one valueMap.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Locale;

/**
 * This class contains translatable report texts.
 * Each object of this class contains texts for certain locale.
 */
public class ReportTexts implements Cloneable {
    /**
     * The fields from here to responseRate hold the header and summary labels. The constructor
     * fills each one from a bundle key whose name does not always match the field: reportDate
     * comes from report.text.date, storedRespondents from report.text.stored and inviteeCount from
     * report.text.invitees.
     */
    private String print;
    private String tableOfContents;
    private String drilldownInfo;
    private String reportInfo;
    private String show;
    private String hide;
    private String reportSummary;
    private String reportDate;
    private String startDate;
    private String stopDate;
    private String storedRespondents;
    private String completedRespondents;
    private String inviteeCount;
    private String inviteeCountResponded;
    private String responseRate;
    /**
     * conclusion, executiveSummary, introduction, methodOfResearch, preliminaryResearchReview and
     * surveyResearchFindings are never assigned in the constructor. They stay null, and have no
     * valueMap entry, until their setters run. Only the matching ...Title fields get bundle text
     * at construction.
     */
    private String conclusion;
    private String conclusionTitle;
    private String executiveSummary;
    private String executiveSummaryTitle;
    private String introduction;
    private String introductionTitle;
    private String methodOfResearch;
    private String methodOfResearchTitle;
    private String preliminaryResearchReview;
    private String preliminaryResearchReviewTitle;
    private String surveyResearchFindings;
    private String surveyResearchFindingsTitle;
    
    /**
     * These labels name question and cell element kinds and table axes. questionTitle,
     * inTextElementTitle, row and column come from global.* keys, and the rest come from
     * report.text.* keys.
     */
    private String questionTitle;
    private String inTextElementTitle;
    private String numericCellElementTitle;
    private String dropdownCellElementTitle;
    private String checkboxCellElementTitle;
    private String textInputCellElementTitle;
    private String row;
    private String column;
    private String noDataToReport;

    /**
     * The labels from here to textListTitleLastChoice head the frequency tables and statistics
     * rows. Most are stored in valueMap under a key equal to the field name. The two adjusted
     * frequency fields below are the exceptions.
     */
    private String frequencyTable;
    private String ratingItems;
    private String numericItems;
    private String dropdownItems;
    private String multipleItems;
    private String checkboxItems;
    private String checkboxChecked;
    private String checkboxNotChecked;
    private String weight;
    private String code;
    private String absoluteFrequency;
    private String cumulativeAbsoluteFrequency;
    private String relativeFrequency;
    private String relativeFrequencyByChoice;
    private String cumulativeRelativeFrequency;
    /**
     * adjustedRelativeFrequency is stored in valueMap under "adjustedFrequency", and its getter
     * and setter use that shorter name. Code that reads the map by key must use
     * "adjustedFrequency", not the field name.
     */
    private String adjustedRelativeFrequency;
    /**
     * cumulativeAdjustedRelativeFrequency is stored in valueMap under
     * "cumulativeAdjustedFrequency", which matches its getter and setter names rather than the
     * field name.
     */
    private String cumulativeAdjustedRelativeFrequency;
    private String relativeFrequencyColumn;
    private String relativeFrequencyRow;
    private String notAnswered;
    private String totalAnswered;
    private String sum;
    private String intervalUnder;
    private String intervalOver;
    private String intervalBetween;
    /**
     * intervalInclusive and intervalExclusive do not hold the raw bundle text. They hold it
     * wrapped with a leading space and parenthesis and a trailing parenthesis and space. For
     * bundle text T the field is " (T) ".
     */
    private String intervalInclusive;
    private String intervalExclusive;
    private String numberSequence;
    private String average;
    private String median;
    private String minimum;
    private String maximum;
    private String variance;
    private String stdDeviation;
    /**
     * textListTitle is read from report.text.textInput, and textListTitleLastChoice from
     * report.text.textInputLastChoice. Their keys do not follow the field names.
     */
    private String textListTitle;
    private String textListTitleLastChoice;
    /**
     * This is a raw HashMap from map key to label text. The initializer runs before the
     * constructor body, so the constructor's put calls find a non-null map. The map holds only
     * keys that have been put: the six body text fields have no entry until their setters are
     * called. A setter given null leaves the key present with a null value.
     */
    private HashMap valueMap = new HashMap();

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The class implements Cloneable, so super.clone does not throw CloneNotSupportedException
        // here, even though the signature still declares it.
        return super.clone();
    }
    /**
     * The locale passed here is used while reading the translatable texts
     * from message bundles.
     *
     * @param locale
     */
    public ReportTexts(Locale locale) {
        // Each label below follows the same two steps: read the text for its bundle key and
        // locale, then put it in valueMap under its map key. Getters read the fields and map users
        // read valueMap, so dropping either step would make the two views disagree. Whatever
        // getMessage returns is stored as is; if that is null, the null goes into both the field
        // and the map, since HashMap accepts null values.
        print = Utilities.getMessage("global.print", locale);
        valueMap.put("print",print);
        
        // tableOfContents, drilldownInfo and reportInfo come from report.text.* keys with the same
        // names. getNonDefaultValues compares against the same keys, so renaming a key here means
        // renaming it there too.
        tableOfContents = Utilities.getMessage("report.text.tableOfContents", locale);
        valueMap.put("tableOfContents",tableOfContents);

        drilldownInfo = Utilities.getMessage("report.text.drilldownInfo", locale);
        valueMap.put("drilldownInfo",drilldownInfo);

        reportInfo = Utilities.getMessage("report.text.reportInfo", locale);
        valueMap.put("reportInfo",reportInfo);

        // hide is read before show, in the reverse of the field order. The order has no effect,
        // because every read-and-put pair is independent of the others.
        hide = Utilities.getMessage("global.hide", locale);
        valueMap.put("hide",hide);

        show = Utilities.getMessage("global.show", locale);
        valueMap.put("show",show);

        reportSummary = Utilities.getMessage("report.text.reportSummary", locale);
        valueMap.put("reportSummary",reportSummary);
        
        // The bundle key report.text.date differs from the map key "reportDate".
        // getNonDefaultValues repeats report.text.date, and the two must stay identical or an
        // untouched reportDate would be reported as changed.
        reportDate = Utilities.getMessage("report.text.date", locale);
        valueMap.put("reportDate",reportDate);
        
        startDate = Utilities.getMessage("report.text.startDate", locale);    
        valueMap.put("startDate",startDate);
        
        stopDate = Utilities.getMessage("report.text.stopDate", locale);    
        valueMap.put("stopDate",stopDate);
        
        // storedRespondents and completedRespondents come from the shorter keys report.text.stored
        // and report.text.completed but are stored under their full field names.
        storedRespondents = Utilities.getMessage("report.text.stored", locale);
        valueMap.put("storedRespondents",storedRespondents);
        
        completedRespondents = Utilities.getMessage("report.text.completed", locale);
        valueMap.put("completedRespondents",completedRespondents);
        
        // The invitee count labels come from report.text.invitees and
        // report.text.inviteesResponded, and are stored under "inviteeCount" and
        // "inviteeCountResponded".
        inviteeCount = Utilities.getMessage("report.text.invitees", locale);
        valueMap.put("inviteeCount",inviteeCount);
        
        inviteeCountResponded = Utilities.getMessage("report.text.inviteesResponded", locale);    
        valueMap.put("inviteeCountResponded", inviteeCountResponded);

        responseRate = Utilities.getMessage("report.text.responseRate", locale);
        valueMap.put("responseRate",responseRate);

        // Only the six section titles are read here. The matching body texts, such as conclusion
        // and introduction, are left null and get no map entry, so any consumer of valueMap sees
        // no "conclusion" key until setConclusion runs.
        conclusionTitle = Utilities.getMessage("report.text.conclusionTitle", locale);
        valueMap.put("conclusionTitle",conclusionTitle);
        executiveSummaryTitle = Utilities.getMessage("report.text.executiveSummaryTitle", locale);
        valueMap.put("executiveSummaryTitle",executiveSummaryTitle);
        introductionTitle = Utilities.getMessage("report.text.introductionTitle", locale);
        valueMap.put("introductionTitle",introductionTitle);
        methodOfResearchTitle = Utilities.getMessage("report.text.methodOfResearchTitle", locale);
        valueMap.put("methodOfResearchTitle",methodOfResearchTitle);
        preliminaryResearchReviewTitle = Utilities.getMessage("report.text.preliminaryResearchReviewTitle", locale);
        valueMap.put("preliminaryResearchReviewTitle",preliminaryResearchReviewTitle);
        surveyResearchFindingsTitle = Utilities.getMessage("report.text.surveyResearchFindingsTitle", locale);
        valueMap.put("surveyResearchFindingsTitle",surveyResearchFindingsTitle);
        
        // questionTitle and inTextElementTitle are read from global.question and
        // global.inTextElement, not from report.text.* keys. getNonDefaultValues uses the same
        // global keys.
        questionTitle = Utilities.getMessage("global.question", locale);
        valueMap.put("questionTitle",questionTitle);
        inTextElementTitle = Utilities.getMessage("global.inTextElement", locale);
        valueMap.put("inTextElementTitle",inTextElementTitle);
        // The four cell element titles use report.text.* keys named after the fields themselves,
        // and the map keys match the field names.
        numericCellElementTitle = Utilities.getMessage("report.text.numericCellElementTitle", locale);
        valueMap.put("numericCellElementTitle",numericCellElementTitle);
        dropdownCellElementTitle = Utilities.getMessage("report.text.dropdownCellElementTitle", locale);        
        valueMap.put("dropdownCellElementTitle",dropdownCellElementTitle);
        checkboxCellElementTitle = Utilities.getMessage("report.text.checkboxCellElementTitle", locale);
        valueMap.put("checkboxCellElementTitle",checkboxCellElementTitle);
        textInputCellElementTitle = Utilities.getMessage("report.text.textInputCellElementTitle", locale);                                
        valueMap.put("textInputCellElementTitle",textInputCellElementTitle);
        // row and column come from global.row and global.column, while noDataToReport below comes
        // from report.text.noDataToReport.
        row = Utilities.getMessage("global.row", locale);
        valueMap.put("row",row);
        column = Utilities.getMessage("global.column", locale);
        valueMap.put("column",column);
        noDataToReport = Utilities.getMessage("report.text.noDataToReport", locale);
        valueMap.put("noDataToReport",noDataToReport);
        
        // From here to stdDeviation, each frequency and statistics label uses a report.text.* key
        // that matches its field name. The adjusted frequency pair is the exception: its map keys
        // drop the word Relative.
        frequencyTable = Utilities.getMessage("report.text.frequencyTable", locale);
        valueMap.put("frequencyTable",frequencyTable);
        ratingItems = Utilities.getMessage("report.text.ratingItems", locale);
        valueMap.put("ratingItems",ratingItems);
        numericItems = Utilities.getMessage("report.text.numericItems", locale);
        valueMap.put("numericItems",numericItems);
        dropdownItems = Utilities.getMessage("report.text.dropdownItems", locale);
        valueMap.put("dropdownItems",dropdownItems);
        multipleItems = Utilities.getMessage("report.text.multipleItems", locale);
        valueMap.put("multipleItems",multipleItems);
        checkboxItems = Utilities.getMessage("report.text.checkboxItems", locale);
        valueMap.put("checkboxItems",checkboxItems);
        // checkboxChecked and checkboxNotChecked are the two labels for checkbox values; each has
        // its own bundle key and map key.
        checkboxChecked = Utilities.getMessage("report.text.checkboxChecked", locale);
        valueMap.put("checkboxChecked",checkboxChecked);
        checkboxNotChecked = Utilities.getMessage("report.text.checkboxNotChecked", locale);
        valueMap.put("checkboxNotChecked",checkboxNotChecked);
        weight = Utilities.getMessage("report.text.weight", locale);
        valueMap.put("weight",weight);
        code = Utilities.getMessage("report.text.code", locale);
        valueMap.put("code",code);
        absoluteFrequency = Utilities.getMessage("report.text.absoluteFrequency", locale);
        valueMap.put("absoluteFrequency",absoluteFrequency);
        cumulativeAbsoluteFrequency = Utilities.getMessage("report.text.cumulativeAbsoluteFrequency", locale);
        valueMap.put("cumulativeAbsoluteFrequency",cumulativeAbsoluteFrequency);
        relativeFrequency = Utilities.getMessage("report.text.relativeFrequency", locale);
        valueMap.put("relativeFrequency",relativeFrequency);
        relativeFrequencyByChoice = Utilities.getMessage("report.text.relativeFrequencyByChoice", locale);
        valueMap.put("relativeFrequencyByChoice",relativeFrequencyByChoice);
        cumulativeRelativeFrequency = Utilities.getMessage("report.text.cumulativeRelativeFrequency", locale);
        valueMap.put("cumulativeRelativeFrequency",cumulativeRelativeFrequency);
        // The bundle key keeps the full name report.text.adjustedRelativeFrequency, but the map
        // key is "adjustedFrequency". setAdjustedFrequency and getNonDefaultValues use the same
        // short map key.
        adjustedRelativeFrequency = Utilities.getMessage("report.text.adjustedRelativeFrequency", locale);
        valueMap.put("adjustedFrequency",adjustedRelativeFrequency);
        // As above, the map key is "cumulativeAdjustedFrequency" while the bundle key is
        // report.text.cumulativeAdjustedRelativeFrequency.
        cumulativeAdjustedRelativeFrequency = Utilities.getMessage("report.text.cumulativeAdjustedRelativeFrequency", locale);
        valueMap.put("cumulativeAdjustedFrequency",cumulativeAdjustedRelativeFrequency);
        relativeFrequencyColumn = Utilities.getMessage("report.text.relativeFrequencyColumn", locale);
        valueMap.put("relativeFrequencyColumn",relativeFrequencyColumn);
        relativeFrequencyRow = Utilities.getMessage("report.text.relativeFrequencyRow", locale);
        valueMap.put("relativeFrequencyRow",relativeFrequencyRow);
        notAnswered = Utilities.getMessage("report.text.notAnswered", locale);
        valueMap.put("notAnswered",notAnswered);
        totalAnswered = Utilities.getMessage("report.text.totalAnswered",locale);
        valueMap.put("totalAnswered",totalAnswered);
        sum = Utilities.getMessage("report.text.sum", locale);
        valueMap.put("sum",sum);
        // The three interval labels, under, over and between, are stored as plain bundle text.
        // Unlike the inclusive and exclusive markers below, they get no added spaces or
        // parentheses.
        intervalUnder =Utilities.getMessage("report.text.intervalUnder", locale);
        valueMap.put("intervalUnder",intervalUnder);
        intervalOver = Utilities.getMessage("report.text.intervalOver", locale);
        valueMap.put("intervalOver",intervalOver);
        intervalBetween = Utilities.getMessage("report.text.intervalBetween", locale);
        valueMap.put("intervalBetween",intervalBetween);
        numberSequence = Utilities.getMessage("report.text.numberSequence", locale);
        valueMap.put("numberSequence",numberSequence);
        average = Utilities.getMessage("report.text.average", locale);
        valueMap.put("average",average);
        median = Utilities.getMessage("report.text.median", locale);
        valueMap.put("median",median);
        minimum = Utilities.getMessage("report.text.minimum", locale);
        valueMap.put("minimum",minimum);
        maximum = Utilities.getMessage("report.text.maximum", locale);
        valueMap.put("maximum",maximum);
        variance = Utilities.getMessage("report.text.variance", locale);
        valueMap.put("variance",variance);
        stdDeviation = Utilities.getMessage("report.text.stdDeviation", locale);
        valueMap.put("stdDeviation",stdDeviation);
        // textListTitle is read from report.text.textInput, and the next label from
        // report.text.textInputLastChoice. The map keys use the field names.
        textListTitle = Utilities.getMessage("report.text.textInput", locale);
        valueMap.put("textListTitle",textListTitle);
        textListTitleLastChoice = Utilities.getMessage("report.text.textInputLastChoice", locale);
        valueMap.put("textListTitleLastChoice",textListTitleLastChoice);
        // This key comes from viewReport.numeric rather than report.text. The text is wrapped
        // before it is stored: if the bundle returns "incl", the field and the map both hold "
        // (incl) ". getNonDefaultValues builds the same wrapped string to compare, so the wrapper
        // format must match in both places.
        intervalInclusive = " (" + Utilities.getMessage("viewReport.numeric.inclusive", locale) + ") ";
        valueMap.put("intervalInclusive", intervalInclusive);
        // The exclusive marker gets the same wrapping, so for bundle text "excl" the stored value
        // is " (excl) " with the outer spaces included.
        intervalExclusive = " (" + Utilities.getMessage("viewReport.numeric.exclusive", locale) + ") ";
        valueMap.put("intervalExclusive", intervalExclusive);
    }


    /**
     * Every setter puts into valueMap first and then assigns the field. Both writes are needed to
     * keep the map and the getter in agreement. A null argument leaves the key present in the map
     * with a null value; it does not remove the entry.
     */
    public void setPrint(String print) {
        valueMap.put("print",print);
        this.print = print;
    }

    public String getPrint() {
        return print;
    }

    /**
     * The map key here is "reportDate", the same key the constructor used, not the bundle key
     * report.text.date.
     */
    public void setReportDate(String reportDate) {
        valueMap.put("reportDate",reportDate);
        this.reportDate = reportDate;
    }

    public String getReportDate() {
        return reportDate;
    }

    public String getCompletedRespondents() {
        return completedRespondents;
    }

    public String getInviteeCountResponded() {
        return inviteeCountResponded;
    }

    public String getInviteeCount() {
        return inviteeCount;
    }

    public String getResponseRate() {
        return responseRate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStopDate() {
        return stopDate;
    }

    public String getStoredRespondents() {
        return storedRespondents;
    }

    /**
     * The summary count setters below, from completedRespondents to storedRespondents, each write
     * the map key that matches their field name, the same keys the constructor used.
     */
    public void setCompletedRespondents(String completedRespondents) {
        valueMap.put("completedRespondents",completedRespondents);
        this.completedRespondents = completedRespondents;
    }

    public void setInviteeCountResponded(String inviteeCountResponded) {
        valueMap.put("inviteeCountResponded",inviteeCountResponded);
        this.inviteeCountResponded = inviteeCountResponded;
    }

    public void setInviteeCount(String inviteeCount) {
        valueMap.put("inviteeCount",inviteeCount);
        this.inviteeCount = inviteeCount;
    }

    /**
     * setResponseRate replaces the bundle label under "responseRate". getNonDefaultValues will
     * then report it unless the new text equals the bundle text for the locale passed there.
     */
    public void setResponseRate(String responseRate) {
        valueMap.put("responseRate",responseRate);
        this.responseRate = responseRate;
    }

    public void setStartDate(String startDate) {
        valueMap.put("startDate",startDate);
        this.startDate = startDate;
    }

    public void setStopDate(String stopDate) {
        valueMap.put("stopDate",stopDate);
        this.stopDate = stopDate;
    }

    public void setStoredRespondents(String storedRespondents) {
        valueMap.put("storedRespondents",storedRespondents);
        this.storedRespondents = storedRespondents;
    }

    public String getAbsoluteFrequency() {
        return absoluteFrequency;
    }

    /**
     * This getter returns the field adjustedRelativeFrequency even though its name uses the
     * shorter form that also serves as the map key.
     */
    public String getAdjustedFrequency() {
        return adjustedRelativeFrequency;
    }

    public String getCode() {
        return code;
    }

    public String getCumulativeAbsoluteFrequency() {
        return cumulativeAbsoluteFrequency;
    }

    /**
     * This returns cumulativeAdjustedRelativeFrequency, the value stored under the map key
     * "cumulativeAdjustedFrequency".
     */
    public String getCumulativeAdjustedFrequency() {
        return cumulativeAdjustedRelativeFrequency;
    }

    public String getCumulativeRelativeFrequency() {
        return cumulativeRelativeFrequency;
    }

    public String getDropdownItems() {
        return dropdownItems;
    }

    public String getFrequencyTable() {
        return frequencyTable;
    }

    public String getMultipleItems() {
        return multipleItems;
    }

    public String getCheckboxItems() {
        return checkboxItems;
    }

    public String getNotAnswered() {
        return notAnswered;
    }

    public String getNumericItems() {
        return numericItems;
    }

    public String getRatingItems() {
        return ratingItems;
    }

    public String getRelativeFrequency() {
        return relativeFrequency;
    }

    public String getRelativeFrequencyByChoice() {
        return relativeFrequencyByChoice;
    }

    public String getSum() {
        return sum;
    }

    public String getWeight() {
        return weight;
    }

    /**
     * The frequency setters below each write their field-name key into valueMap, except
     * setAdjustedFrequency and setCumulativeAdjustedFrequency, which use the shortened keys.
     */
    public void setAbsoluteFrequency(String absoluteFrequency) {
        valueMap.put("absoluteFrequency", absoluteFrequency);
        this.absoluteFrequency = absoluteFrequency;
    }

    /**
     * The parameter is named after the field, but the map key is "adjustedFrequency", matching the
     * constructor and getNonDefaultValues.
     */
    public void setAdjustedFrequency(String adjustedRelativeFrequency) {
        valueMap.put("adjustedFrequency", adjustedRelativeFrequency);
        this.adjustedRelativeFrequency = adjustedRelativeFrequency;
    }

    public void setCode(String code) {
        valueMap.put("code", code);
        this.code = code;
    }

    public void setCumulativeAbsoluteFrequency(String cumulativeAbsoluteFrequency) {
        valueMap.put("cumulativeAbsoluteFrequency", cumulativeAbsoluteFrequency);
        this.cumulativeAbsoluteFrequency = cumulativeAbsoluteFrequency;
    }

    /**
     * The map key is "cumulativeAdjustedFrequency", the same key the constructor uses for this
     * label.
     */
    public void setCumulativeAdjustedFrequency(String cumulativeAdjustedRelativeFrequency) {
        valueMap.put("cumulativeAdjustedFrequency", cumulativeAdjustedRelativeFrequency);
        this.cumulativeAdjustedRelativeFrequency = cumulativeAdjustedRelativeFrequency;
    }

    public void setCumulativeRelativeFrequency(String cumulativeRelativeFrequency) {
        valueMap.put("cumulativeRelativeFrequency", cumulativeRelativeFrequency);
        this.cumulativeRelativeFrequency = cumulativeRelativeFrequency;
    }

    public void setDropdownItems(String dropdownItems) {
        valueMap.put("dropdownItems", dropdownItems);
        this.dropdownItems = dropdownItems;
    }

    public void setFrequencyTable(String frequencyTable) {
        valueMap.put("frequencyTable", frequencyTable);
        this.frequencyTable = frequencyTable;
    }

    public void setMultipleItems(String multipleItems) {
        valueMap.put("multipleItems", multipleItems);
        this.multipleItems = multipleItems;
    }

    public void setCheckboxItems(String checkboxItems) {
        valueMap.put("checkboxItems", checkboxItems);
        this.checkboxItems = checkboxItems;
    }

    public void setNotAnswered(String notAnswered) {
        valueMap.put("notAnswered", notAnswered);
        this.notAnswered = notAnswered;
    }

    public void setNumericItems(String numericItems) {
        valueMap.put("numericItems", numericItems);
        this.numericItems = numericItems;
    }

    public void setRatingItems(String ratingItems) {
        valueMap.put("ratingItems", ratingItems);
        this.ratingItems = ratingItems;
    }

    public void setRelativeFrequency(String relativeFrequency) {
        valueMap.put("relativeFrequency", relativeFrequency);
        this.relativeFrequency = relativeFrequency;
    }

    public void setRelativeFrequencyByChoice(String relativeFrequencyByChoice) {
        valueMap.put("relativeFrequencyByChoice", relativeFrequencyByChoice);
        this.relativeFrequencyByChoice = relativeFrequencyByChoice;
    }

    public void setSum(String sum) {
        valueMap.put("sum", sum);
        this.sum = sum;
    }

    public void setWeight(String weight) {
        valueMap.put("weight", weight);
        this.weight = weight;
    }

    public String getCheckboxChecked() {
        return checkboxChecked;
    }

    public String getCheckboxNotChecked() {
        return checkboxNotChecked;
    }

    /**
     * The checkbox state labels are kept under "checkboxChecked" and "checkboxNotChecked" in the
     * map.
     */
    public void setCheckboxChecked(String checkboxChecked) {
        valueMap.put("checkboxChecked", checkboxChecked);
        this.checkboxChecked = checkboxChecked;
    }

    public void setCheckboxNotChecked(String checkboxNotChecked) {
        valueMap.put("checkboxNotChecked", checkboxNotChecked);
        this.checkboxNotChecked = checkboxNotChecked;
    }

    public String getTextListTitle() {
        return textListTitle;
    }

    public String getTextListTitleLastChoice() {
        return textListTitleLastChoice;
    }

    /**
     * The map key is "textListTitle", although the constructor read the text from
     * report.text.textInput.
     */
    public void setTextListTitle(String textListTitle) {
        valueMap.put("textListTitle", textListTitle);
        this.textListTitle = textListTitle;
    }

    public void setTextListTitleLastChoice(String textListTitleLastChoice) {
        valueMap.put("textListTitleLastChoice", textListTitleLastChoice);
        this.textListTitleLastChoice = textListTitleLastChoice;
    }

    public String getIntervalBetween() {
        return intervalBetween;
    }

    public String getIntervalOver() {
        return intervalOver;
    }

    public String getIntervalUnder() {
        return intervalUnder;
    }

    /**
     * These interval setters store the text exactly as given. Unlike the inclusive and exclusive
     * markers, no wrapping was applied at construction, so a plain string matches the
     * constructor's format.
     */
    public void setIntervalBetween(String intervalBetween) {
        valueMap.put("intervalBetween", intervalBetween);
        this.intervalBetween = intervalBetween;
    }

    public void setIntervalOver(String intervalOver) {
        valueMap.put("intervalOver", intervalOver);
        this.intervalOver = intervalOver;
    }

    public void setIntervalUnder(String intervalUnder) {
        valueMap.put("intervalUnder", intervalUnder);
        this.intervalUnder = intervalUnder;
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

    /**
     * The statistics setters below each keep the map key equal to the field name: average,
     * maximum, median, minimum, stdDeviation and variance.
     */
    public void setAverage(String average) {
        valueMap.put("average", average);
        this.average = average;
    }

    public void setMaximum(String maximum) {
        valueMap.put("maximum", maximum);
        this.maximum = maximum;
    }

    public void setMedian(String median) {
        valueMap.put("median", median);
        this.median = median;
    }

    public void setMinimum(String minimum) {
        valueMap.put("minimum", minimum);
        this.minimum = minimum;
    }

    public void setStdDeviation(String stdDeviation) {
        valueMap.put("stdDeviation", stdDeviation);
        this.stdDeviation = stdDeviation;
    }

    public void setVariance(String variance) {
        valueMap.put("variance", variance);
        this.variance = variance;
    }


    /**
     * This returns the object's own map, not a copy. A put made through it changes what later map
     * readers see but leaves the fields, the getters and getNonDefaultValues untouched, since
     * those read fields only. A clone shares this same map.
     */
    public HashMap getValueMap() {
        return valueMap;
    }

    /**
     * This returns null until setConclusion is called, because the constructor never assigns
     * conclusion. The same holds for the other five body text getters below.
     */
    public String getConclusion() {
        return conclusion;
    }

    public String getConclusionTitle() {
        return conclusionTitle;
    }

    public String getExecutiveSummary() {
        return executiveSummary;
    }

    public String getExecutiveSummaryTitle() {
        return executiveSummaryTitle;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getIntroductionTitle() {
        return introductionTitle;
    }

    public String getMethodOfResearch() {
        return methodOfResearch;
    }

    public String getMethodOfResearchTitle() {
        return methodOfResearchTitle;
    }

    public String getPreliminaryResearchReview() {
        return preliminaryResearchReview;
    }

    public String getPreliminaryResearchReviewTitle() {
        return preliminaryResearchReviewTitle;
    }

    public String getSurveyResearchFindings() {
        return surveyResearchFindings;
    }

    public String getSurveyResearchFindingsTitle() {
        return surveyResearchFindingsTitle;
    }

    /**
     * This is the first place a "conclusion" key can enter valueMap; before the call, the map has
     * no such key at all.
     */
    public void setConclusion(String conclusion) {
        valueMap.put("conclusion",conclusion);
        this.conclusion = conclusion;
    }

    /**
     * The section title setters overwrite the bundle text read in the constructor under the same
     * map key.
     */
    public void setConclusionTitle(String conclusionTitle) {
        valueMap.put("conclusionTitle",conclusionTitle);
        this.conclusionTitle = conclusionTitle;
    }

    /**
     * Like setConclusion, this adds the "executiveSummary" key to the map, which the constructor
     * never creates.
     */
    public void setExecutiveSummary(String executiveSummary) {
        valueMap.put("executiveSummary",executiveSummary);
        this.executiveSummary = executiveSummary;
    }

    public void setExecutiveSummaryTitle(String executiveSummaryTitle) {
        valueMap.put("executiveSummaryTitle",executiveSummaryTitle);
        this.executiveSummaryTitle = executiveSummaryTitle;
    }

    /**
     * This adds the "introduction" key, absent until now. The three body text setters that follow
     * do the same for their own keys.
     */
    public void setIntroduction(String introduction) {
        valueMap.put("introduction",introduction);
        this.introduction = introduction;
    }

    public void setIntroductionTitle(String introductionTitle) {
        valueMap.put("introductionTitle",introductionTitle);
        this.introductionTitle = introductionTitle;
    }

    public void setMethodOfResearch(String methodOfResearch) {
        valueMap.put("methodOfResearch",methodOfResearch);
        this.methodOfResearch = methodOfResearch;
    }

    public void setMethodOfResearchTitle(String methodOfResearchTitle) {
        valueMap.put("methodOfResearchTitle",methodOfResearchTitle);
        this.methodOfResearchTitle = methodOfResearchTitle;
    }

    public void setPreliminaryResearchReview(String preliminaryResearchReview) {
        valueMap.put("preliminaryResearchReview",preliminaryResearchReview);
        this.preliminaryResearchReview = preliminaryResearchReview;
    }

    public void setPreliminaryResearchReviewTitle(String preliminaryResearchReviewTitle) {
        valueMap.put("preliminaryResearchReviewTitle",preliminaryResearchReviewTitle);
        this.preliminaryResearchReviewTitle = preliminaryResearchReviewTitle;
    }

    public void setSurveyResearchFindings(String surveyResearchFindings) {
        valueMap.put("surveyResearchFindings",surveyResearchFindings);
        this.surveyResearchFindings = surveyResearchFindings;
    }

    public void setSurveyResearchFindingsTitle(String surveyResearchFindingsTitle) {
        valueMap.put("surveyResearchFindingsTitle",surveyResearchFindingsTitle);
        this.surveyResearchFindingsTitle = surveyResearchFindingsTitle;
    }

    public String getInTextElementTitle() {
        return inTextElementTitle;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public void setInTextElementTitle(String inTextElementTitle) {
        valueMap.put("inTextElementTitle",inTextElementTitle);
        this.inTextElementTitle = inTextElementTitle;
    }

    /**
     * questionTitle defaults to global.question; setting a different text makes
     * getNonDefaultValues report it.
     */
    public void setQuestionTitle(String questionTitle) {
        valueMap.put("questionTitle",questionTitle);
        this.questionTitle = questionTitle;
    }

    public String getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(String reportInfo) {
        valueMap.put("reportInfo",reportInfo);
        this.reportInfo = reportInfo;
    }

    public String getHide() {
        return hide;
    }

    /**
     * show and hide each have their own map key, so setting one leaves the other's entry
     * unchanged.
     */
    public void setHide(String hide) {
        valueMap.put("hide",hide);
        this.hide = hide;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        valueMap.put("show",show);
        this.show = show;
    }

    public String getTableOfContents() {
        return tableOfContents;
    }

    public void setTableOfContents(String tableOfContents) {
        valueMap.put("tableOfContents", tableOfContents);
        this.tableOfContents = tableOfContents;
    }

    public String getDrilldownInfo() {
        return drilldownInfo;
    }

    public void setDrilldownInfo(String drilldownInfo) {
        valueMap.put("drilldownInfo", drilldownInfo);
        this.drilldownInfo = drilldownInfo;
    }

    public String getCheckboxCellElementTitle() {
        return checkboxCellElementTitle;
    }

    public String getColumn() {
        return column;
    }

    public String getDropdownCellElementTitle() {
        return dropdownCellElementTitle;
    }

    public String getNumericCellElementTitle() {
        return numericCellElementTitle;
    }

    public String getRow() {
        return row;
    }

    public String getTextInputCellElementTitle() {
        return textInputCellElementTitle;
    }

    /**
     * The cell element title setters below write the same field-name keys the constructor used.
     */
    public void setCheckboxCellElementTitle(String checkboxCellElementTitle) {
        valueMap.put("checkboxCellElementTitle", checkboxCellElementTitle);
        this.checkboxCellElementTitle = checkboxCellElementTitle;
    }

    public void setColumn(String column) {
        valueMap.put("column", column);
        this.column = column;
    }

    public void setDropdownCellElementTitle(String dropdownCellElementTitle) {
        valueMap.put("dropdownCellElementTitle", dropdownCellElementTitle);
        this.dropdownCellElementTitle = dropdownCellElementTitle;
    }

    public void setNumericCellElementTitle(String numericCellElementTitle) {
        valueMap.put("numericCellElementTitle", numericCellElementTitle);
        this.numericCellElementTitle = numericCellElementTitle;
    }

    /**
     * row and column default to the global.row and global.column texts. Once set to other text,
     * they are reported by getNonDefaultValues.
     */
    public void setRow(String row) {
        valueMap.put("row", row);
        this.row = row;
    }

    public void setTextInputCellElementTitle(String textInputCellElementTitle) {
        valueMap.put("textInputCellElementTitle", textInputCellElementTitle);
        this.textInputCellElementTitle = textInputCellElementTitle;
    }

    public String getNoDataToReport() {
        return noDataToReport;
    }

    public void setNoDataToReport(String noDataToReport) {
        valueMap.put("noDataToReport", noDataToReport);
        this.noDataToReport = noDataToReport;
    }

    public String getRelativeFrequencyColumn() {
        return relativeFrequencyColumn;
    }

    public String getRelativeFrequencyRow() {
        return relativeFrequencyRow;
    }

    /**
     * The row-wise and column-wise relative frequency labels use their field names as map keys.
     */
    public void setRelativeFrequencyColumn(String relativeFrequencyColumn) {
        valueMap.put("relativeFrequencyColumn", relativeFrequencyColumn);
        this.relativeFrequencyColumn = relativeFrequencyColumn;
    }

    public void setRelativeFrequencyRow(String relativeFrequencyRow) {
        valueMap.put("relativeFrequencyRow", relativeFrequencyRow);
        this.relativeFrequencyRow = relativeFrequencyRow;
    }

    public String getNumberSequence() {
        return numberSequence;
    }

    public void setNumberSequence(String numberSequence) {
        valueMap.put("numberSequence", numberSequence);
        this.numberSequence = numberSequence;
    }

    public String getReportSummary() {
        return reportSummary;
    }

    public void setReportSummary(String reportSummary) {
        valueMap.put("reportSummary", reportSummary);
        this.reportSummary = reportSummary;
    }

    public String getTotalAnswered() {
        return totalAnswered;
    }

    /**
     * totalAnswered defaults to report.text.totalAnswered and is compared with that key in
     * getNonDefaultValues.
     */
    public void setTotalAnswered(String totalAnswered) {
        valueMap.put("totalAnswered", totalAnswered);
        this.totalAnswered = totalAnswered;
    }

    public String getIntervalExclusive() {
        return intervalExclusive;
    }

    public String getIntervalInclusive() {
        return intervalInclusive;
    }

    /**
     * The value is stored exactly as given, with no wrapping. To stay equal to the default, a
     * caller must pass the wrapped form " (T) ", including both outer spaces.
     */
    public void setIntervalExclusive(String intervalExclusive) {
        valueMap.put("intervalExclusive", intervalExclusive);
        this.intervalExclusive = intervalExclusive;
    }

    /**
     * The same rule applies here: getNonDefaultValues compares against the wrapped bundle text, so
     * passing the bare text T counts as a change.
     */
    public void setIntervalInclusive(String intervalInclusive) {
        valueMap.put("intervalInclusive", intervalInclusive);
        this.intervalInclusive = intervalInclusive;
    }

    /**
     * This builds a new map, keyed like valueMap, that holds only the texts that are null or
     * differ from the bundle text for the given locale. Each check reads the bundle again. For
     * example, if sum was set to "Total" and the bundle text for report.text.sum is anything else,
     * the result maps "sum" to "Total"; an untouched sum equals the bundle and is left out. If
     * this locale differs from the one given to the constructor, untouched texts that read
     * differently in the two locales are reported as well.
     */
    public HashMap getNonDefaultValues(Locale locale) {
        // The result is a new map, independent of valueMap, so changes to it do not affect this
        // object.
        HashMap nonDefaults = new HashMap();

        // The null test comes first so that equals is never called on a null field. A null field
        // is put with a null value, so the key is present but get returns null. The comparison
        // uses String.equals, which is exact and case-sensitive.
        if (print == null || !print.equals(Utilities.getMessage("global.print", locale)))
            nonDefaults.put("print", print);

        if (tableOfContents == null || !tableOfContents.equals(Utilities.getMessage("report.text.tableOfContents", locale)))
            nonDefaults.put("tableOfContents", tableOfContents);

        if (drilldownInfo == null || !drilldownInfo.equals(Utilities.getMessage("report.text.drilldownInfo", locale)))
            nonDefaults.put("drilldownInfo", drilldownInfo);

        if (reportInfo == null || !reportInfo.equals(Utilities.getMessage("report.text.reportInfo", locale)))
            nonDefaults.put("reportInfo", reportInfo);

        if (show == null || !show.equals(Utilities.getMessage("global.show", locale)))
            nonDefaults.put("show", show);

        if (hide == null || !hide.equals(Utilities.getMessage("global.hide", locale)))
            nonDefaults.put("hide", hide);

        if (reportSummary == null || !reportSummary.equals(Utilities.getMessage("report.text.reportSummary", locale)))
            nonDefaults.put("reportSummary", reportSummary);

        // The field is compared with report.text.date, the same key the constructor read it from.
        if (reportDate == null || !reportDate.equals(Utilities.getMessage("report.text.date", locale)))
            nonDefaults.put("reportDate", reportDate);

        if (startDate == null || !startDate.equals(Utilities.getMessage("report.text.startDate", locale)))
            nonDefaults.put("startDate", startDate);

        if (stopDate == null || !stopDate.equals(Utilities.getMessage("report.text.stopDate", locale)))
            nonDefaults.put("stopDate", stopDate);

        // storedRespondents and completedRespondents are compared with the shorter keys
        // report.text.stored and report.text.completed, as in the constructor.
        if (storedRespondents == null || !storedRespondents.equals(Utilities.getMessage("report.text.stored", locale)))
            nonDefaults.put("storedRespondents", storedRespondents);

        if (completedRespondents == null || !completedRespondents.equals(Utilities.getMessage("report.text.completed", locale)))
            nonDefaults.put("completedRespondents", completedRespondents);

        if (inviteeCount == null || !inviteeCount.equals(Utilities.getMessage("report.text.invitees", locale)))
            nonDefaults.put("inviteeCount", inviteeCount);

        if (inviteeCountResponded == null || !inviteeCountResponded.equals(Utilities.getMessage("report.text.inviteesResponded", locale)))
            nonDefaults.put("inviteeCountResponded", inviteeCountResponded);

        if (responseRate == null || !responseRate.equals(Utilities.getMessage("report.text.responseRate", locale)))
            nonDefaults.put("responseRate", responseRate);

         // The title fields are compared with the keys the constructor read them from, so an
         // untouched title is left out.
         if (conclusionTitle == null || !conclusionTitle.equals(Utilities.getMessage("report.text.conclusionTitle", locale)))
            nonDefaults.put("conclusionTitle", conclusionTitle);

        // This body text is compared with report.text.conclusion, a key the constructor never
        // reads. Because the field starts null, an instance whose setConclusion was never called
        // always gets "conclusion" mapped to null in the result. The same holds for the five other
        // body texts below.
        if (conclusion == null || !conclusion.equals(Utilities.getMessage("report.text.conclusion", locale)))
            nonDefaults.put("conclusion", conclusion);

        if (executiveSummaryTitle == null || !executiveSummaryTitle.equals(Utilities.getMessage("report.text.executiveSummaryTitle", locale)))
            nonDefaults.put("executiveSummaryTitle", executiveSummaryTitle);

        // As with conclusion, executiveSummary is null unless set, and a null is always put in the
        // result under its key.
        if (executiveSummary == null || !executiveSummary.equals(Utilities.getMessage("report.text.executiveSummary", locale)))
            nonDefaults.put("executiveSummary", executiveSummary);

        if (introductionTitle == null || !introductionTitle.equals(Utilities.getMessage("report.text.introductionTitle", locale)))
            nonDefaults.put("introductionTitle", introductionTitle);

        if (introduction == null || !introduction.equals(Utilities.getMessage("report.text.introduction", locale)))
            nonDefaults.put("introduction", introduction);

        if (methodOfResearchTitle == null || !methodOfResearchTitle.equals(Utilities.getMessage("report.text.methodOfResearchTitle", locale)))
            nonDefaults.put("methodOfResearchTitle", methodOfResearchTitle);

        if (methodOfResearch == null || !methodOfResearch.equals(Utilities.getMessage("report.text.methodOfResearch", locale)))
            nonDefaults.put("methodOfResearch", methodOfResearch);

        if (preliminaryResearchReviewTitle == null || !preliminaryResearchReviewTitle.equals(Utilities.getMessage("report.text.preliminaryResearchReviewTitle", locale)))
            nonDefaults.put("preliminaryResearchReviewTitle", preliminaryResearchReviewTitle);

        if (preliminaryResearchReview == null || !preliminaryResearchReview.equals(Utilities.getMessage("report.text.preliminaryResearchReview", locale)))
            nonDefaults.put("preliminaryResearchReview", preliminaryResearchReview);

        if (surveyResearchFindingsTitle == null || !surveyResearchFindingsTitle.equals(Utilities.getMessage("report.text.surveyResearchFindingsTitle", locale)))
            nonDefaults.put("surveyResearchFindingsTitle", surveyResearchFindingsTitle);

        if (surveyResearchFindings == null || !surveyResearchFindings.equals(Utilities.getMessage("report.text.surveyResearchFindings", locale)))
            nonDefaults.put("surveyResearchFindings", surveyResearchFindings);

        // questionTitle and inTextElementTitle are compared with the global.* keys used in the
        // constructor.
        if (questionTitle == null || !questionTitle.equals(Utilities.getMessage("global.question", locale)))
            nonDefaults.put("questionTitle", questionTitle);

        if (inTextElementTitle == null || !inTextElementTitle.equals(Utilities.getMessage("global.inTextElement", locale)))
            nonDefaults.put("inTextElementTitle", inTextElementTitle);

        if (numericCellElementTitle == null || !numericCellElementTitle.equals(Utilities.getMessage("report.text.numericCellElementTitle", locale)))
            nonDefaults.put("numericCellElementTitle", numericCellElementTitle);

        if (dropdownCellElementTitle == null || !dropdownCellElementTitle.equals(Utilities.getMessage("report.text.dropdownCellElementTitle", locale)))
            nonDefaults.put("dropdownCellElementTitle", dropdownCellElementTitle);

        if (checkboxCellElementTitle == null || !checkboxCellElementTitle.equals(Utilities.getMessage("report.text.checkboxCellElementTitle", locale)))
            nonDefaults.put("checkboxCellElementTitle", checkboxCellElementTitle);

        if (textInputCellElementTitle == null || !textInputCellElementTitle.equals(Utilities.getMessage("report.text.textInputCellElementTitle", locale)))
            nonDefaults.put("textInputCellElementTitle", textInputCellElementTitle);

        // row and column are compared with global.row and global.column.
        if (row == null || !row.equals(Utilities.getMessage("global.row", locale)))
            nonDefaults.put("row", row);

        if (column == null || !column.equals(Utilities.getMessage("global.column", locale)))
            nonDefaults.put("column", column);

        if (noDataToReport == null || !noDataToReport.equals(Utilities.getMessage("report.text.noDataToReport", locale)))
            nonDefaults.put("noDataToReport", noDataToReport);

        if (frequencyTable == null || !frequencyTable.equals(Utilities.getMessage("report.text.frequencyTable", locale)))
            nonDefaults.put("frequencyTable", frequencyTable);

        if (ratingItems == null || !ratingItems.equals(Utilities.getMessage("report.text.ratingItems", locale)))
            nonDefaults.put("ratingItems", ratingItems);

        if (numericItems == null || !numericItems.equals(Utilities.getMessage("report.text.numericItems", locale)))
            nonDefaults.put("numericItems", numericItems);

        if (dropdownItems == null || !dropdownItems.equals(Utilities.getMessage("report.text.dropdownItems", locale)))
            nonDefaults.put("dropdownItems", dropdownItems);

        if (multipleItems == null || !multipleItems.equals(Utilities.getMessage("report.text.multipleItems", locale)))
            nonDefaults.put("multipleItems", multipleItems);

        if (checkboxItems == null || !checkboxItems.equals(Utilities.getMessage("report.text.checkboxItems", locale)))
            nonDefaults.put("checkboxItems", checkboxItems);

        // The checkbox state labels are compared one by one; changing only one of them adds only
        // that key.
        if (checkboxChecked == null || !checkboxChecked.equals(Utilities.getMessage("report.text.checkboxChecked", locale)))
            nonDefaults.put("checkboxChecked", checkboxChecked);

        if (checkboxNotChecked == null || !checkboxNotChecked.equals(Utilities.getMessage("report.text.checkboxNotChecked", locale)))
            nonDefaults.put("checkboxNotChecked", checkboxNotChecked);

        if (weight == null || !weight.equals(Utilities.getMessage("report.text.weight", locale)))
            nonDefaults.put("weight", weight);

        if (code == null || !code.equals(Utilities.getMessage("report.text.code", locale)))
            nonDefaults.put("code", code);

        if (absoluteFrequency == null || !absoluteFrequency.equals(Utilities.getMessage("report.text.absoluteFrequency", locale)))
            nonDefaults.put("absoluteFrequency", absoluteFrequency);

        if (cumulativeAbsoluteFrequency == null || !cumulativeAbsoluteFrequency.equals(Utilities.getMessage("report.text.cumulativeAbsoluteFrequency", locale)))
            nonDefaults.put("cumulativeAbsoluteFrequency", cumulativeAbsoluteFrequency);

        if (relativeFrequency == null || !relativeFrequency.equals(Utilities.getMessage("report.text.relativeFrequency", locale)))
            nonDefaults.put("relativeFrequency", relativeFrequency);

        if (relativeFrequencyByChoice == null || !relativeFrequencyByChoice.equals(Utilities.getMessage("report.text.relativeFrequencyByChoice", locale)))
            nonDefaults.put("relativeFrequencyByChoice", relativeFrequencyByChoice);

        if (cumulativeRelativeFrequency == null || !cumulativeRelativeFrequency.equals(Utilities.getMessage("report.text.cumulativeRelativeFrequency", locale)))
            nonDefaults.put("cumulativeRelativeFrequency", cumulativeRelativeFrequency);

        // The result key is "adjustedFrequency", the same shortened key valueMap uses, while the
        // comparison uses the full bundle key.
        if (adjustedRelativeFrequency == null || !adjustedRelativeFrequency.equals(Utilities.getMessage("report.text.adjustedRelativeFrequency", locale)))
            nonDefaults.put("adjustedFrequency", adjustedRelativeFrequency);

        // The result key is "cumulativeAdjustedFrequency", which matches valueMap and the setter
        // name.
        if (cumulativeAdjustedRelativeFrequency == null || !cumulativeAdjustedRelativeFrequency.equals(Utilities.getMessage("report.text.cumulativeAdjustedRelativeFrequency", locale)))
            nonDefaults.put("cumulativeAdjustedFrequency", cumulativeAdjustedRelativeFrequency);

        if (relativeFrequencyColumn == null || !relativeFrequencyColumn.equals(Utilities.getMessage("report.text.relativeFrequencyColumn", locale)))
            nonDefaults.put("relativeFrequencyColumn", relativeFrequencyColumn);

        if (relativeFrequencyRow == null || !relativeFrequencyRow.equals(Utilities.getMessage("report.text.relativeFrequencyRow", locale)))
            nonDefaults.put("relativeFrequencyRow", relativeFrequencyRow);

        if (notAnswered == null || !notAnswered.equals(Utilities.getMessage("report.text.notAnswered", locale)))
            nonDefaults.put("notAnswered", notAnswered);

        if (totalAnswered == null || !totalAnswered.equals(Utilities.getMessage("report.text.totalAnswered", locale)))
            nonDefaults.put("totalAnswered", totalAnswered);

        if (sum == null || !sum.equals(Utilities.getMessage("report.text.sum", locale)))
            nonDefaults.put("sum", sum);

        // The interval labels are compared with their unwrapped bundle text, as they were stored
        // without wrapping.
        if (intervalUnder == null || !intervalUnder.equals(Utilities.getMessage("report.text.intervalUnder", locale)))
            nonDefaults.put("intervalUnder", intervalUnder);

        if (intervalOver == null || !intervalOver.equals(Utilities.getMessage("report.text.intervalOver", locale)))
            nonDefaults.put("intervalOver", intervalOver);

        if (intervalBetween == null || !intervalBetween.equals(Utilities.getMessage("report.text.intervalBetween", locale)))
            nonDefaults.put("intervalBetween", intervalBetween);

        if (numberSequence == null || !numberSequence.equals(Utilities.getMessage("report.text.numberSequence", locale)))
            nonDefaults.put("numberSequence", numberSequence);

        // The statistics labels are each compared with report.text.* keys that match their field
        // names.
        if (average == null || !average.equals(Utilities.getMessage("report.text.average", locale)))
            nonDefaults.put("average", average);

        if (median == null || !median.equals(Utilities.getMessage("report.text.median", locale)))
            nonDefaults.put("median", median);

        if (minimum == null || !minimum.equals(Utilities.getMessage("report.text.minimum", locale)))
            nonDefaults.put("minimum", minimum);

        if (maximum == null || !maximum.equals(Utilities.getMessage("report.text.maximum", locale)))
            nonDefaults.put("maximum", maximum);

        if (variance == null || !variance.equals(Utilities.getMessage("report.text.variance", locale)))
            nonDefaults.put("variance", variance);

        if (stdDeviation == null || !stdDeviation.equals(Utilities.getMessage("report.text.stdDeviation", locale)))
            nonDefaults.put("stdDeviation", stdDeviation);

        // textListTitle is compared with report.text.textInput, the key the constructor used, not
        // a key named after the field.
        if (textListTitle == null || !textListTitle.equals(Utilities.getMessage("report.text.textInput", locale)))
            nonDefaults.put("textListTitle", textListTitle);

        if (textListTitleLastChoice == null || !textListTitleLastChoice.equals(Utilities.getMessage("report.text.textInputLastChoice", locale)))
            nonDefaults.put("textListTitleLastChoice", textListTitleLastChoice);

        // The default is rebuilt with the same wrapping the constructor applied. If the bundle
        // returns "incl", the default is " (incl) ", so a stored "(incl)" without the outer spaces
        // counts as non-default.
        if (intervalInclusive == null || !intervalInclusive.equals(" (" + Utilities.getMessage("viewReport.numeric.inclusive", locale) + ") ")) {
            nonDefaults.put("intervalInclusive",intervalInclusive);
        }
        // The exclusive marker is compared the same way, against the bundle text wrapped in space,
        // parenthesis, parenthesis and space.
        if (intervalExclusive == null || !intervalExclusive.equals(" (" + Utilities.getMessage("viewReport.numeric.exclusive", locale) + ") ")) {
            nonDefaults.put("intervalExclusive",intervalExclusive);
        }
        // The returned map is empty only when every checked field is non-null and equals its
        // bundle text for this locale, which requires the six body texts to have been set.
        return nonDefaults;
    }
}
