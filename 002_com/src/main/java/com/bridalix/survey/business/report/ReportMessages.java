/*
 * Holds the localized texts for one report, looked up once per locale when the object is built.
 * Each text lives twice: in its own private String field and as a value in messageMap, filed under
 * a key read from StringCrypt.StringTable. The constructor fills most fields through
 * Utilities.getMessage and files each result in the map; each setter then rewrites both copies,
 * using the same map key the constructor used for that field. Getters read only the fields, while
 * getMessageMap exposes the map itself. regionLabel, regionCode, columnLabel, sumLabel, minLabel
 * and countLabel are not filled by the constructor and get map entries only through their setters.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Locale;

public class ReportMessages implements Cloneable {

	/**
	 * Object.clone makes a shallow copy, so the clone gets the same String references and the same
	 * messageMap instance. A setter called on the clone therefore also writes into the original's
	 * map. For example, after clone().setTitle("B"), the original's getTitle() still returns its
	 * own title, but its getMessageMap() now holds "B" under the title key.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	
    /**
     * Each text uses two table entries. One index is passed with the locale to
     * Utilities.getMessage to fetch the text, and a second index gives the key under which that
     * text is filed in messageMap. The order of the pairs does not matter except that each field
     * must be set before its put, since the put reads the field. messageMap is already non-null
     * here because field initializers run before the constructor body.
     */
    public ReportMessages(Locale locale) {
        // The field is assigned first and the next line stores the same reference in the map, so
        // right after construction the field and its map entry hold the identical String.
        title = Utilities.getMessage(StringCrypt.StringTable.get(209763), locale);
        messageMap.put(StringCrypt.StringTable.get(209776), title);
        summary = Utilities.getMessage(StringCrypt.StringTable.get(209782), locale);
        messageMap.put(StringCrypt.StringTable.get(209224), summary);
        description = Utilities.getMessage(StringCrypt.StringTable.get(209810), locale);
        messageMap.put(StringCrypt.StringTable.get(209210), description);
        notes = Utilities.getMessage(StringCrypt.StringTable.get(209836), locale);
        messageMap.put(StringCrypt.StringTable.get(209566), notes);
        footer = Utilities.getMessage(StringCrypt.StringTable.get(209859), locale);
        messageMap.put(StringCrypt.StringTable.get(209577), footer);
        header = Utilities.getMessage(StringCrypt.StringTable.get(209885), locale);
        messageMap.put(StringCrypt.StringTable.get(208520), header);
        subtitle = Utilities.getMessage(StringCrypt.StringTable.get(209902), locale);
        messageMap.put(StringCrypt.StringTable.get(208531), subtitle);
        caption = Utilities.getMessage(StringCrypt.StringTable.get(209924), locale);
        messageMap.put(StringCrypt.StringTable.get(208541), caption);
        dateLabel = Utilities.getMessage(StringCrypt.StringTable.get(209945), locale);
        messageMap.put(StringCrypt.StringTable.get(208550), dateLabel);
        authorLabel = Utilities.getMessage(StringCrypt.StringTable.get(209964), locale);
        messageMap.put(StringCrypt.StringTable.get(208568), authorLabel);
        titleLabel = Utilities.getMessage(StringCrypt.StringTable.get(209986), locale);
        messageMap.put(StringCrypt.StringTable.get(208589), titleLabel);
        typeLabel = Utilities.getMessage(StringCrypt.StringTable.get(210007), locale);
        messageMap.put(StringCrypt.StringTable.get(208602), typeLabel);
        scopeLabel = Utilities.getMessage(StringCrypt.StringTable.get(210037), locale);
        messageMap.put(StringCrypt.StringTable.get(208624), scopeLabel);
        periodLabel = Utilities.getMessage(StringCrypt.StringTable.get(210062), locale);
        messageMap.put(StringCrypt.StringTable.get(208637), periodLabel);
        rowLabel = Utilities.getMessage(StringCrypt.StringTable.get(210090), locale);
        messageMap.put(StringCrypt.StringTable.get(208653), rowLabel);
        totalLabel = Utilities.getMessage(StringCrypt.StringTable.get(210124), locale);
        messageMap.put(StringCrypt.StringTable.get(208675), totalLabel);
        averageLabel = Utilities.getMessage(StringCrypt.StringTable.get(210154), locale);
        messageMap.put(StringCrypt.StringTable.get(208693), averageLabel);
        maxLabel = Utilities.getMessage(StringCrypt.StringTable.get(210188), locale);
        messageMap.put(StringCrypt.StringTable.get(208715), maxLabel);
        percentLabel = Utilities.getMessage(StringCrypt.StringTable.get(210231), locale);
        messageMap.put(StringCrypt.StringTable.get(208746), percentLabel);
        chartLabel = Utilities.getMessage(StringCrypt.StringTable.get(210271), locale);
        messageMap.put(StringCrypt.StringTable.get(209253), chartLabel);
        tableLabel = Utilities.getMessage(StringCrypt.StringTable.get(210287), locale);
        messageMap.put(StringCrypt.StringTable.get(209367), tableLabel);
        legendLabel = Utilities.getMessage(StringCrypt.StringTable.get(210308), locale);
        messageMap.put(StringCrypt.StringTable.get(209267), legendLabel);
        axisLabel = Utilities.getMessage(StringCrypt.StringTable.get(210344), locale);
        messageMap.put(StringCrypt.StringTable.get(209291), axisLabel);
        gridLabel = Utilities.getMessage(StringCrypt.StringTable.get(210381), locale);
        messageMap.put(StringCrypt.StringTable.get(209316), gridLabel);
        barLabel = Utilities.getMessage(StringCrypt.StringTable.get(210418), locale);
        messageMap.put(StringCrypt.StringTable.get(209341), barLabel);
        pieLabel = Utilities.getMessage(StringCrypt.StringTable.get(210456), locale);
        messageMap.put(StringCrypt.StringTable.get(209386), pieLabel);
        lineLabel = Utilities.getMessage(StringCrypt.StringTable.get(210467), locale);
        messageMap.put(StringCrypt.StringTable.get(209390), lineLabel);
        noteLabel = Utilities.getMessage(StringCrypt.StringTable.get(210481), locale);
        messageMap.put(StringCrypt.StringTable.get(209397), noteLabel);
        errorText = Utilities.getMessage(StringCrypt.StringTable.get(210508), locale);
        messageMap.put(StringCrypt.StringTable.get(208774), errorText);
        warningText = Utilities.getMessage(StringCrypt.StringTable.get(210535), locale);
        messageMap.put(StringCrypt.StringTable.get(208789), warningText);
        infoText = Utilities.getMessage(StringCrypt.StringTable.get(210559), locale);
        messageMap.put(StringCrypt.StringTable.get(208801), infoText);
        successText = Utilities.getMessage(StringCrypt.StringTable.get(210584), locale);
        messageMap.put(StringCrypt.StringTable.get(208814), successText);
        failText = Utilities.getMessage(StringCrypt.StringTable.get(210610), locale);
        messageMap.put(StringCrypt.StringTable.get(208828), failText);
        emptyText = Utilities.getMessage(StringCrypt.StringTable.get(210636), locale);
        messageMap.put(StringCrypt.StringTable.get(208842), emptyText);
        okText = Utilities.getMessage(StringCrypt.StringTable.get(210662), locale);
        messageMap.put(StringCrypt.StringTable.get(208856), okText);
        cancelText = Utilities.getMessage(StringCrypt.StringTable.get(210690), locale);
        messageMap.put(StringCrypt.StringTable.get(208872), cancelText);
        yesText = Utilities.getMessage(StringCrypt.StringTable.get(210721), locale);
        messageMap.put(StringCrypt.StringTable.get(150533), yesText);
        noText = Utilities.getMessage(StringCrypt.StringTable.get(210740), locale);
        messageMap.put(StringCrypt.StringTable.get(208891), noText);
        closeText = Utilities.getMessage(StringCrypt.StringTable.get(210757), locale);
        messageMap.put(StringCrypt.StringTable.get(208896), closeText);
        saveText = Utilities.getMessage(StringCrypt.StringTable.get(210787), locale);
        messageMap.put(StringCrypt.StringTable.get(208914), saveText);
        loadText = Utilities.getMessage(StringCrypt.StringTable.get(210827), locale);
        messageMap.put(StringCrypt.StringTable.get(208942), loadText);
        deleteText = Utilities.getMessage(StringCrypt.StringTable.get(210857), locale);
        messageMap.put(StringCrypt.StringTable.get(208960), deleteText);
        editText = Utilities.getMessage(StringCrypt.StringTable.get(210897), locale);
        messageMap.put(StringCrypt.StringTable.get(208988), editText);
        addText = Utilities.getMessage(StringCrypt.StringTable.get(210935), locale);
        messageMap.put(StringCrypt.StringTable.get(209006), addText);
        resetText = Utilities.getMessage(StringCrypt.StringTable.get(210983), locale);
        messageMap.put(StringCrypt.StringTable.get(209521), resetText);
        applyText = Utilities.getMessage(StringCrypt.StringTable.get(211019), locale);
        messageMap.put(StringCrypt.StringTable.get(209545), applyText);
        searchText = Utilities.getMessage(StringCrypt.StringTable.get(211052), locale);
        messageMap.put(StringCrypt.StringTable.get(209034), searchText);
        exportText = Utilities.getMessage(StringCrypt.StringTable.get(211076), locale);
        messageMap.put(StringCrypt.StringTable.get(209046), exportText);
        printText = Utilities.getMessage(StringCrypt.StringTable.get(211102), locale);
        messageMap.put(StringCrypt.StringTable.get(209060), printText);
        refreshText = Utilities.getMessage(StringCrypt.StringTable.get(211118), locale);
        messageMap.put(StringCrypt.StringTable.get(209064), refreshText);
        helpText = Utilities.getMessage(StringCrypt.StringTable.get(211144), locale);
        messageMap.put(StringCrypt.StringTable.get(209078), helpText);
        exitText = Utilities.getMessage(StringCrypt.StringTable.get(211169), locale);
        messageMap.put(StringCrypt.StringTable.get(209091), exitText);
        hintText = Utilities.getMessage(StringCrypt.StringTable.get(211197), locale);
        messageMap.put(StringCrypt.StringTable.get(209506), hintText);
        startText = Utilities.getMessage(StringCrypt.StringTable.get(211224), locale);
        messageMap.put(StringCrypt.StringTable.get(209143), startText);
        endText = Utilities.getMessage(StringCrypt.StringTable.get(211244), locale);
        messageMap.put(StringCrypt.StringTable.get(209151), endText);
        nextText = Utilities.getMessage(StringCrypt.StringTable.get(211263), locale);
        messageMap.put(StringCrypt.StringTable.get(209158), nextText);
        prevText = Utilities.getMessage(StringCrypt.StringTable.get(211283), locale);
        messageMap.put(StringCrypt.StringTable.get(209166), prevText);
        firstText = Utilities.getMessage(StringCrypt.StringTable.get(211303), locale);
        messageMap.put(StringCrypt.StringTable.get(209174), firstText);
        lastText = Utilities.getMessage(StringCrypt.StringTable.get(211324), locale);
        messageMap.put(StringCrypt.StringTable.get(209183), lastText);
        moreText = Utilities.getMessage(StringCrypt.StringTable.get(211349), locale);
        messageMap.put(StringCrypt.StringTable.get(209196), moreText);
        // Unlike the other texts, this one is assembled from three parts: a fixed table string,
        // the localized message, and another fixed table string, joined with a StringBuffer. Only
        // the middle part depends on the locale.
        fullMessage = (new StringBuffer()).append(StringCrypt.StringTable.get(95584)).append(Utilities.getMessage(StringCrypt.StringTable.get(211371), locale)).append(StringCrypt.StringTable.get(211400)).toString();
        messageMap.put(StringCrypt.StringTable.get(209107), fullMessage);
        // Built the same way as fullMessage, with the same leading and trailing table strings
        // around a different localized message, so the two differ only in their middle part.
        shortMessage = (new StringBuffer()).append(StringCrypt.StringTable.get(95584)).append(Utilities.getMessage(StringCrypt.StringTable.get(211403), locale)).append(StringCrypt.StringTable.get(211400)).toString();
        messageMap.put(StringCrypt.StringTable.get(209125), shortMessage);
    }

    /**
     * Getters return the field, not the map entry. The two agree as long as changes go through the
     * setters; a value put straight into getMessageMap() is not seen here.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Every setter follows this pattern: put the value into messageMap under the key the
     * constructor used for this field, then assign the field. For example, setTitle("Survey")
     * makes both getTitle() and the title entry of getMessageMap() return "Survey". A null value
     * is stored as a null map entry, so the key stays present in the map.
     */
    public void setTitle(String value) {
        messageMap.put(StringCrypt.StringTable.get(209776), value);
        title = value;
    }

    public String getHeader() {
        return header;
    }

    /**
     * The parameter shadows the field, so "this." is needed for the assignment; the map put uses
     * the parameter, which is the new value.
     */
    public void setHeader(String header) {
        messageMap.put(StringCrypt.StringTable.get(208520), header);
        this.header = header;
    }

    /**
     * These getters return whatever the constructor looked up for the locale unless a matching
     * setter has run since.
     */
    public String getAuthorLabel() {
        return authorLabel;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public String getTitleLabel() {
        return titleLabel;
    }

    public String getScopeLabel() {
        return scopeLabel;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCaption() {
        return caption;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    /**
     * The label setters below keep the map key in step with the one used in the constructor, so a
     * later read through getMessageMap() finds the new value where the constructor's value used to
     * be.
     */
    public void setAuthorLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208568), value);
        authorLabel = value;
    }

    public void setTypeLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208602), value);
        typeLabel = value;
    }

    public void setTitleLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208589), value);
        titleLabel = value;
    }

    public void setScopeLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208624), value);
        scopeLabel = value;
    }

    public void setSubtitle(String value) {
        messageMap.put(StringCrypt.StringTable.get(208531), value);
        subtitle = value;
    }

    public void setCaption(String value) {
        messageMap.put(StringCrypt.StringTable.get(208541), value);
        caption = value;
    }

    public void setDateLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208550), value);
        dateLabel = value;
    }

    /**
     * Plain field reads; for the texts set in the constructor they start as the localized result
     * of Utilities.getMessage.
     */
    public String getCloseText() {
        return closeText;
    }

    public String getEditText() {
        return editText;
    }

    public String getNoText() {
        return noText;
    }

    public String getSaveText() {
        return saveText;
    }

    public String getAddText() {
        return addText;
    }

    public String getDeleteText() {
        return deleteText;
    }

    public String getSuccessText() {
        return successText;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getFailText() {
        return failText;
    }

    public String getEmptyText() {
        return emptyText;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getInfoText() {
        return infoText;
    }

    public String getWarningText() {
        return warningText;
    }

    public String getLoadText() {
        return loadText;
    }

    public String getPrintText() {
        return printText;
    }

    public String getYesText() {
        return yesText;
    }

    /**
     * Each of the action and status text setters replaces the map entry first and then the field;
     * there is no check on the value, so an empty or null text is stored as given.
     */
    public void setCloseText(String closeText) {
        messageMap.put(StringCrypt.StringTable.get(208896), closeText);
        this.closeText = closeText;
    }

    public void setEditText(String editText) {
        messageMap.put(StringCrypt.StringTable.get(208988), editText);
        this.editText = editText;
    }

    public void setNoText(String noText) {
        messageMap.put(StringCrypt.StringTable.get(208891), noText);
        this.noText = noText;
    }

    public void setSaveText(String saveText) {
        messageMap.put(StringCrypt.StringTable.get(208914), saveText);
        this.saveText = saveText;
    }

    public void setAddText(String addText) {
        messageMap.put(StringCrypt.StringTable.get(209006), addText);
        this.addText = addText;
    }

    public void setDeleteText(String deleteText) {
        messageMap.put(StringCrypt.StringTable.get(208960), deleteText);
        this.deleteText = deleteText;
    }

    public void setSuccessText(String successText) {
        messageMap.put(StringCrypt.StringTable.get(208814), successText);
        this.successText = successText;
    }

    public void setErrorText(String errorText) {
        messageMap.put(StringCrypt.StringTable.get(208774), errorText);
        this.errorText = errorText;
    }

    public void setFailText(String failText) {
        messageMap.put(StringCrypt.StringTable.get(208828), failText);
        this.failText = failText;
    }

    public void setEmptyText(String emptyText) {
        messageMap.put(StringCrypt.StringTable.get(208842), emptyText);
        this.emptyText = emptyText;
    }

    public void setSearchText(String searchText) {
        messageMap.put(StringCrypt.StringTable.get(209034), searchText);
        this.searchText = searchText;
    }

    public void setInfoText(String infoText) {
        messageMap.put(StringCrypt.StringTable.get(208801), infoText);
        this.infoText = infoText;
    }

    public void setWarningText(String warningText) {
        messageMap.put(StringCrypt.StringTable.get(208789), warningText);
        this.warningText = warningText;
    }

    public void setLoadText(String loadText) {
        messageMap.put(StringCrypt.StringTable.get(208942), loadText);
        this.loadText = loadText;
    }

    public void setPrintText(String printText) {
        messageMap.put(StringCrypt.StringTable.get(209060), printText);
        this.printText = printText;
    }

    /**
     * Uses the same key index as the constructor's put for yesText, so the constructor's value is
     * overwritten rather than a second entry being added.
     */
    public void setYesText(String yesText) {
        messageMap.put(StringCrypt.StringTable.get(150533), yesText);
        this.yesText = yesText;
    }

    public String getOkText() {
        return okText;
    }

    public String getCancelText() {
        return cancelText;
    }

    /**
     * The map key is the one the constructor used for okText, so the map keeps a single entry for
     * this text.
     */
    public void setOkText(String okText) {
        messageMap.put(StringCrypt.StringTable.get(208856), okText);
        this.okText = okText;
    }

    public void setCancelText(String cancelText) {
        messageMap.put(StringCrypt.StringTable.get(208872), cancelText);
        this.cancelText = cancelText;
    }

    public String getMoreText() {
        return moreText;
    }

    /**
     * Overwrites the moreText entry the constructor created, keeping the field and map in step.
     */
    public void setMoreText(String value) {
        messageMap.put(StringCrypt.StringTable.get(209196), value);
        moreText = value;
    }

    public String getExitText() {
        return exitText;
    }

    public String getHelpText() {
        return helpText;
    }

    public String getRefreshText() {
        return refreshText;
    }

    /**
     * These three setters follow the same order as the rest: map entry first, then field.
     */
    public void setExitText(String exitText) {
        messageMap.put(StringCrypt.StringTable.get(209091), exitText);
        this.exitText = exitText;
    }

    public void setHelpText(String helpText) {
        messageMap.put(StringCrypt.StringTable.get(209078), helpText);
        this.helpText = helpText;
    }

    public void setRefreshText(String refreshText) {
        messageMap.put(StringCrypt.StringTable.get(209064), refreshText);
        this.refreshText = refreshText;
    }

    public String getStartText() {
        return startText;
    }

    public String getPrevText() {
        return prevText;
    }

    public String getEndText() {
        return endText;
    }

    public String getNextText() {
        return nextText;
    }

    public String getLastText() {
        return lastText;
    }

    public String getFirstText() {
        return firstText;
    }

    /**
     * The navigation text setters each reuse the key that the constructor used for the same field,
     * so every call replaces the existing entry.
     */
    public void setStartText(String value) {
        messageMap.put(StringCrypt.StringTable.get(209143), value);
        startText = value;
    }

    public void setPrevText(String value) {
        messageMap.put(StringCrypt.StringTable.get(209166), value);
        prevText = value;
    }

    public void setEndText(String value) {
        messageMap.put(StringCrypt.StringTable.get(209151), value);
        endText = value;
    }

    public void setNextText(String value) {
        messageMap.put(StringCrypt.StringTable.get(209158), value);
        nextText = value;
    }

    public void setLastText(String value) {
        messageMap.put(StringCrypt.StringTable.get(209183), value);
        lastText = value;
    }

    public void setFirstText(String value) {
        messageMap.put(StringCrypt.StringTable.get(209174), value);
        firstText = value;
    }

    /**
     * Returns the live map, not a copy. Callers that put into it change what map readers see but
     * not what the getters return. Its keys are those the constructor filed plus any added later
     * by the setRegionLabel, setRegionCode, setColumnLabel, setSumLabel, setMinLabel or
     * setCountLabel calls.
     */
    public HashMap getMessageMap() {
        return messageMap;
    }

    /**
     * Returns null until setRegionLabel has been called, because the constructor does not fill
     * this field.
     */
    public String getRegionLabel() {
        return regionLabel;
    }

    /**
     * Filled in the constructor, unlike the region fields around it.
     */
    public String getPeriodLabel() {
        return periodLabel;
    }

    /**
     * Returns null until setRegionCode has been called; the constructor leaves it unset.
     */
    public String getRegionCode() {
        return regionCode;
    }

    public String getRowLabel() {
        return rowLabel;
    }

    /**
     * Returns null until setColumnLabel runs, since the constructor never assigns it.
     */
    public String getColumnLabel() {
        return columnLabel;
    }

    public String getTotalLabel() {
        return totalLabel;
    }

    /**
     * Returns null until setSumLabel runs; the constructor skips this field.
     */
    public String getSumLabel() {
        return sumLabel;
    }

    public String getAverageLabel() {
        return averageLabel;
    }

    /**
     * Returns null until setMinLabel runs, while maxLabel below is filled in the constructor.
     */
    public String getMinLabel() {
        return minLabel;
    }

    public String getMaxLabel() {
        return maxLabel;
    }

    /**
     * Returns null until setCountLabel runs; the constructor does not assign it.
     */
    public String getCountLabel() {
        return countLabel;
    }

    public String getPercentLabel() {
        return percentLabel;
    }

    /**
     * The constructor made no entry for this key, so the first call adds a new entry to messageMap
     * and later calls replace it.
     */
    public void setRegionLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209429), value);
        regionLabel = value;
    }

    public void setPeriodLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208637), value);
        periodLabel = value;
    }

    /**
     * As with regionLabel, the first call adds this key to messageMap and later calls overwrite
     * it.
     */
    public void setRegionCode(String value) {
        messageMap.put(StringCrypt.StringTable.get(209412), value);
        regionCode = value;
    }

    public void setRowLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208653), value);
        rowLabel = value;
    }

    /**
     * First call creates the column label entry in messageMap, since the constructor never put
     * one.
     */
    public void setColumnLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209240), value);
        columnLabel = value;
    }

    public void setTotalLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208675), value);
        totalLabel = value;
    }

    /**
     * Adds the sum label entry on first call; the constructor has no matching put.
     */
    public void setSumLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209440), value);
        sumLabel = value;
    }

    public void setAverageLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208693), value);
        averageLabel = value;
    }

    /**
     * Adds the min label entry on first call, unlike setMaxLabel, which replaces an entry the
     * constructor made.
     */
    public void setMinLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209480), value);
        minLabel = value;
    }

    public void setMaxLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208715), value);
        maxLabel = value;
    }

    /**
     * Adds the count label entry on first call; the constructor has no matching put.
     */
    public void setCountLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209457), value);
        countLabel = value;
    }

    public void setPercentLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(208746), value);
        percentLabel = value;
    }

    public String getTableLabel() {
        return tableLabel;
    }

    public String getChartLabel() {
        return chartLabel;
    }

    /**
     * Replaces the tableLabel entry the constructor created, then the field.
     */
    public void setTableLabel(String tableLabel) {
        messageMap.put(StringCrypt.StringTable.get(209367), tableLabel);
        this.tableLabel = tableLabel;
    }

    public void setChartLabel(String chartLabel) {
        messageMap.put(StringCrypt.StringTable.get(209253), chartLabel);
        this.chartLabel = chartLabel;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Writes the same key the constructor used for notes, replacing its localized value.
     */
    public void setNotes(String notes) {
        messageMap.put(StringCrypt.StringTable.get(209566), notes);
        this.notes = notes;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Replaces the summary entry and field together so getSummary and the map stay equal.
     */
    public void setSummary(String summary) {
        messageMap.put(StringCrypt.StringTable.get(209224), summary);
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Replaces the description entry under the constructor's key, then the field.
     */
    public void setDescription(String description) {
        messageMap.put(StringCrypt.StringTable.get(209210), description);
        this.description = description;
    }

    public String getGridLabel() {
        return gridLabel;
    }

    public String getLineLabel() {
        return lineLabel;
    }

    public String getAxisLabel() {
        return axisLabel;
    }

    public String getLegendLabel() {
        return legendLabel;
    }

    public String getPieLabel() {
        return pieLabel;
    }

    public String getBarLabel() {
        return barLabel;
    }

    /**
     * The chart-part setters below all reuse their constructor keys, so each call replaces one
     * existing entry.
     */
    public void setGridLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209316), value);
        gridLabel = value;
    }

    /**
     * The parameter shadows the field, hence "this." on the assignment.
     */
    public void setLineLabel(String lineLabel) {
        messageMap.put(StringCrypt.StringTable.get(209390), lineLabel);
        this.lineLabel = lineLabel;
    }

    public void setAxisLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209291), value);
        axisLabel = value;
    }

    public void setLegendLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209267), value);
        legendLabel = value;
    }

    public void setPieLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209386), value);
        pieLabel = value;
    }

    public void setBarLabel(String value) {
        messageMap.put(StringCrypt.StringTable.get(209341), value);
        barLabel = value;
    }

    public String getNoteLabel() {
        return noteLabel;
    }

    /**
     * Replaces the noteLabel entry; the field is assigned through "this." because the parameter
     * shadows it.
     */
    public void setNoteLabel(String noteLabel) {
        messageMap.put(StringCrypt.StringTable.get(209397), noteLabel);
        this.noteLabel = noteLabel;
    }

    public String getResetText() {
        return resetText;
    }

    public String getApplyText() {
        return applyText;
    }

    /**
     * Replaces the resetText entry the constructor filed, then the field.
     */
    public void setResetText(String resetText) {
        messageMap.put(StringCrypt.StringTable.get(209521), resetText);
        this.resetText = resetText;
    }

    public void setApplyText(String applyText) {
        messageMap.put(StringCrypt.StringTable.get(209545), applyText);
        this.applyText = applyText;
    }

    public String getHintText() {
        return hintText;
    }

    /**
     * Replaces the hintText entry under the constructor's key, then the field.
     */
    public void setHintText(String value) {
        messageMap.put(StringCrypt.StringTable.get(209506), value);
        hintText = value;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * Replaces the footer entry and then the field; the parameter shadows the field.
     */
    public void setFooter(String footer) {
        messageMap.put(StringCrypt.StringTable.get(209577), footer);
        this.footer = footer;
    }

    public String getExportText() {
        return exportText;
    }

    /**
     * Replaces the exportText entry and then the field.
     */
    public void setExportText(String exportText) {
        messageMap.put(StringCrypt.StringTable.get(209046), exportText);
        this.exportText = exportText;
    }

    /**
     * Holds the text built in the constructor with the fixed leading and trailing table strings,
     * or whatever setShortMessage last stored.
     */
    public String getShortMessage() {
        return shortMessage;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    /**
     * Stores the value exactly as given: the leading and trailing table strings the constructor
     * adds are not applied here, so a caller wanting the same shape must include them.
     */
    public void setShortMessage(String value) {
        messageMap.put(StringCrypt.StringTable.get(209125), value);
        shortMessage = value;
    }

    /**
     * Like setShortMessage, this stores the value as given, without the surrounding table strings
     * the constructor adds.
     */
    public void setFullMessage(String value) {
        messageMap.put(StringCrypt.StringTable.get(209107), value);
        fullMessage = value;
    }

    /**
     * Each String field mirrors one value in messageMap; the setters keep the two equal.
     */
    private String title;
    private String summary;
    private String description;
    private String notes;
    private String footer;
    private String header;
    private String subtitle;
    private String caption;
    private String dateLabel;
    private String authorLabel;
    private String titleLabel;
    private String typeLabel;
    private String scopeLabel;
    /**
     * Starts as null; assigned only by setRegionLabel.
     */
    private String regionLabel;
    private String periodLabel;
    /**
     * Starts as null; assigned only by setRegionCode.
     */
    private String regionCode;
    private String rowLabel;
    /**
     * columnLabel, sumLabel, minLabel and countLabel also start as null and are assigned only by
     * their setters.
     */
    private String columnLabel;
    private String totalLabel;
    private String sumLabel;
    private String averageLabel;
    private String minLabel;
    private String maxLabel;
    private String countLabel;
    private String percentLabel;
    private String chartLabel;
    private String tableLabel;
    private String legendLabel;
    private String axisLabel;
    private String gridLabel;
    private String barLabel;
    private String pieLabel;
    private String lineLabel;
    private String noteLabel;
    private String errorText;
    private String warningText;
    private String infoText;
    private String successText;
    private String failText;
    private String emptyText;
    private String okText;
    private String cancelText;
    private String yesText;
    private String noText;
    private String closeText;
    private String saveText;
    private String loadText;
    private String deleteText;
    private String editText;
    private String addText;
    private String resetText;
    private String applyText;
    private String searchText;
    private String exportText;
    private String printText;
    private String refreshText;
    private String helpText;
    private String exitText;
    /**
     * Set in the constructor as leading table string, localized text and trailing table string
     * joined together.
     */
    private String fullMessage;
    private String shortMessage;
    private String hintText;
    private String startText;
    private String endText;
    private String nextText;
    private String prevText;
    private String firstText;
    private String lastText;
    private String moreText;
    /**
     * Initialized at declaration so the constructor can put into it straight away. The raw HashMap
     * type means keys and values are plain Objects, though the code in this class only ever puts
     * Strings.
     */
    private HashMap messageMap = new HashMap<>();
}
