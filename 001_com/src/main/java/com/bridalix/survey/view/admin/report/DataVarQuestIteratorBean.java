/*
 * Carries one survey question's display text and current data-variable names to the data-variables
 * page. DataVariablesAction.createIteratorBeans builds one of these per question. It sets only the
 * fields that fit the question's type, so list fields for other types stay null.
 */
package com.bridalix.survey.view.admin.report;

import java.util.ArrayList;

public class DataVarQuestIteratorBean {

    private String questionHeading;
    private String questionText;
    private int questionType;
    private String dataVar;
    private String freeTextDataVar;
    /**
     * DataVarRowBean entries: one per option for multiple choice, one per group for a matrix, one
     * per item for a dropdown. Stays null for rating, numeric and other types.
     */
    private ArrayList rowDataVariables;
    private boolean multipleOn;
    /**
     * Ungrouped matrix cells as DataVarRowBean entries carrying their column and row. Set only for
     * matrix questions.
     */
    private ArrayList cellDataVariables;
    /**
     * One DataVarRowBean per tag field, named by its tag id. Set for every question, as an empty
     * list when the question has no tag fields.
     */
    private ArrayList fieldDataVariables;
    private boolean freeTextOn;

    public String getQuestionHeading() {
        return questionHeading;
    }

    public void setQuestionHeading(String arg) {
        questionHeading = arg;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String arg) {
        questionText = arg;
    }

    public int getQuestionType() {
        return questionType;
    }

    public void setQuestionType(int arg) {
        questionType = arg;
    }

    public String getDataVar() {
        return dataVar;
    }

    /**
     * Null is stored as the empty string. For a multiple-choice question without a data variable,
     * createIteratorBeans never calls this, so the getter then returns null.
     */
    public void setDataVar(String arg) {
        if (arg == null) {
            dataVar = "";
        } else {
            dataVar = arg;
        }
    }

    public ArrayList getRowDataVariables() {
        return rowDataVariables;
    }

    public void setRowDataVariables(ArrayList arg) {
        rowDataVariables = arg;
    }

    public boolean isMultipleOn() {
        return multipleOn;
    }

    public void setMultipleOn(boolean arg) {
        multipleOn = arg;
    }

    public String getFreeTextDataVar() {
        return freeTextDataVar;
    }

    public void setFreeTextDataVar(String arg) {
        if (arg == null) {
            freeTextDataVar = "";
        } else {
            freeTextDataVar = arg;
        }
    }

    public ArrayList getFieldDataVariables() {
        return fieldDataVariables;
    }

    public void setFieldDataVariables(ArrayList arg) {
        fieldDataVariables = arg;
    }

    public ArrayList getCellDataVariables() {
        return cellDataVariables;
    }

    public void setCellDataVariables(ArrayList arg) {
        cellDataVariables = arg;
    }

    public boolean isFreeTextOn() {
        return freeTextOn;
    }

    public void setFreeTextOn(boolean arg) {
        freeTextOn = arg;
    }
}
