/*
 * A Struts form bean that carries a matrix group's data between the group pages and
 * QuestionMatrixGroupAction: the survey and question ids that locate the matrix, the group's name,
 * type, colour and heading, its 1-based inclusive corner coordinates, the matrix size for display,
 * and the optional min/max answer limits with their error texts. The action fills it when showing
 * a screen and reads it back on submit.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * QuestionMatrixGroupForm is a wrapper for QuestionMatrixGroup that is used by the Struts framework.
 */
public class QuestionMatrixGroupForm extends AdminActionForm {
    
    /**
     * Each constant equals the name of one of the bean properties below.
     */
    public static final String FIELD_NAME = "groupName";
    public static final String FIELD_MIN = "groupMin";
    public static final String FIELD_MIN_ERROR = "groupMinError";
    public static final String FIELD_MAX = "groupMax";
    public static final String FIELD_MAX_ERROR = "groupMaxError";
    public static final String FIELD_START_X = "startx";


    /**
     * Together with questionNo, identifies the survey and matrix question every action method
     * loads.
     */
    private long surveyId;
    private int questionNo;
    // Data Fields for matrix query data
    // QuestionMatrixGroup is 0-based. Our UI is 1-based.    
    private long groupId;
    private String groupName;
    private int groupType;
    private String bgcolor;
    /**
     * 1-based and inclusive on both ends; the action subtracts one from each before using them
     * with the question model.
     */
    private int startx, starty, endx, endy;
    private String heading;
    /**
     * Filled by prepareForm from the question's width and height.
     */
    private int matrixColCount;
    private int matrixRowCount;
    private int groupCellCount;
    /**
     * Zero or less means the group has no minimum answer count.
     */
    private int groupMin;
    /**
     * Stays null until setDefaultErrorMessages fills in a default text.
     */
    private String groupMinError;
    /**
     * Used only for group type 4; for other types it is not validated and its stored condition is
     * removed on save.
     */
    private int groupMax;
    private String groupMaxError;


    public String getBgcolor() {
	return bgcolor;
    }

    public int getEndx() {
	return endx;
    }

    public int getEndy() {
	return endy;
    }

    public int getGroupCellCount() {
	return groupCellCount;
    }

    public long getGroupId() {
	return groupId;
    }

    public int getGroupMax() {
	return groupMax;
    }

    public String getGroupMaxError() {
	return groupMaxError;
    }

    public int getGroupMin() {
	return groupMin;
    }

    public String getGroupMinError() {
	return groupMinError;
    }

    public String getGroupName() {
	return groupName;
    }
    public int getGroupType() {
	return groupType;
    }
    public String getHeading() {
	return heading;
    }

    public int getMatrixColCount() {
        return matrixColCount;
    }

    public int getMatrixRowCount() {
        return matrixRowCount;
    }

    public int getQuestionNo() {
	return questionNo;
    }

    public int getStartx() {
	return startx;
    }
    public int getStarty() {
	return starty;
    }
    
    public long getSurveyId() {
        return surveyId;
    }
    public void setBgcolor(String bgcolor) {
	    this.bgcolor = bgcolor;
    }

    public void setEndx(int endx) {
	this.endx = endx;
    }
    public void setEndy(int endy) {
	this.endy = endy;
    }

    public void setGroupCellCount(int groupCellCount) {
	this.groupCellCount = groupCellCount;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setGroupMax(int groupMax) {
	this.groupMax = groupMax;
    }

    public void setGroupMaxError(String groupMaxError) {
	this.groupMaxError = groupMaxError;
    }

    public void setGroupMin(int groupMin) {
	this.groupMin = groupMin;
    }

    public void setGroupMinError(String groupMinError) {
	this.groupMinError = groupMinError;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }   
    public void setHeading(String h) {
        heading = h;
    }
    public void setMatrixColCount(int i) {
	matrixColCount = i;
    }
    public void setMatrixRowCount(int i) {
	matrixRowCount = i;
    }
    public void setQuestionNo(int questionNo) {
        this.questionNo = questionNo;
    }

    public void setStartx(int startx) {
	this.startx = startx;
    }
    public void setStarty(int starty) {
	this.starty = starty;
    }
    
    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }
}
