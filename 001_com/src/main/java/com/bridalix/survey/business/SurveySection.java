/*
 * Holds the settings of one survey section (identity, position, texts, column count, visibility,
 * limit) plus a list of child validation rules. Each field is set and read through plain accessors
 * with no checks: ints default to 0, visible to false and the strings to null until set.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;

public class SurveySection {
    private int id;

    private String name;
    private int position;
    private String title;


    private String header;
    private String footer;
    /**
     * Any int is accepted here, 0 and negatives included.
     */
    private int columns;
    private boolean visible;

    private String description;
    private String cssClass;
    private String startText;
    private String endText;
    private String helpText;
    private int limit;
    private String url;
    private String label;
    private String tooltip;
    private String notes;
    private String comment;

    /**
     * Starts empty, so addChild works on a new section without setChildren being called first.
     */
    private ArrayList children = new ArrayList();

    public SurveySection() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColumns(int columns) {

        this.columns = columns;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public void setStartText(String startText) {
        this.startText = startText;
    }

    public void setEndText(String endText) {
        this.endText = endText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public int getColumns() {
        return columns;
    }

    public boolean getVisible() {
        return visible;
    }

    public String getDescription() {
        return description;
    }

    public String getCssClass() {
        return cssClass;
    }

    public String getStartText() {
        return startText;
    }

    public String getEndText() {
        return endText;
    }

    public String getHelpText() {
        return helpText;
    }

    public int getLimit() {
        return limit;
    }

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getNotes() {
        return notes;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Returns the live list, so a caller's changes to it change this section's children.
     */
    public ArrayList getChildren() {
        return children;
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public void addChild(ValidationRule2 child) {
        children.add(child);
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are shared.
     * After a null is passed here, addChild throws NullPointerException.
     */
    public void setChildren(ArrayList a) {
        children = a;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * The header and footer are set through setHeaderText and setFooterText and read back through
     * getHeader and getFooter.
     */
    public void setFooterText(String footer) {
        this.footer = footer;
    }

    public String getHeader() {
        return header;
    }

    public void setHeaderText(String header) {
        this.header = header;
    }
}
