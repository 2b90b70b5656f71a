/*
 * Holds the values a survey's question list page submits and displays: the survey's id and name,
 * question and section counters, two flags, a raw list used for iteration, a text index, a move
 * direction and a copy selection. Every member is a plain field with a getter and setter. Nothing
 * here checks or links the values, so any range rules live with the code that fills the form.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 *
 * QuestionListForm is the form used to submit list question forms.
 *
 */

public class QuestionListForm extends AdminActionForm {

    private String                    surveyName;
    private int                       questionCount;
    private int                       questionNo;
    private int                       sectionNo;
    private long                      surveyId;
    private boolean                   isEditByQuestionLibOnly;
    private boolean                   hasBranchingConditions;
    /**
     * Untyped ArrayList with no element type fixed here, so callers must cast what they take out;
     * it stays null until setIteratorBeans is called.
     */
    private ArrayList                 iteratorBeans;
    private int                       textIndex;
    private String                    moveDirection;
    /**
     * Held as a single String; this form does not split or parse it.
     */
    private String                    questionsToCopy;

    public int getTextIndex() {
        return textIndex;
    }
    public void setTextIndex(int textIndex) {
        this.textIndex = textIndex;
    }
    public ArrayList getIteratorBeans() {
        return iteratorBeans;
    }

    public void setIteratorBeans(ArrayList iteratorBeans) {
        this.iteratorBeans = iteratorBeans;
    }

    /**
     * The getter and setter keep the 'Is' inside the name, so the JavaBeans property they form is
     * isEditByQuestionLibOnly rather than editByQuestionLibOnly.
     */
    public boolean getIsEditByQuestionLibOnly() {
        return isEditByQuestionLibOnly;
    }
    public int getQuestionCount() {
        return questionCount;
    }
    public int getQuestionNo() {
        return questionNo;
    }
    public int getSectionNo() {
        return sectionNo;
    }
    public long getSurveyId() {
        return surveyId;
    }
    public void setIsEditByQuestionLibOnly(boolean val) {
        isEditByQuestionLibOnly = val;
    }
    public void setQuestionCount(int val) {
        questionCount = val;
    }
    public void setQuestionNo(int no) {
        questionNo = no;
    }
    public void setSectionNo(int no) {
        sectionNo = no;
    }
    public void setSurveyId(long no) {
        surveyId = no;
    }

    public boolean getHasBranchingConditions() {return hasBranchingConditions;}
    public void setHasBranchingConditions(boolean hasBranchingConditions) {
        this.hasBranchingConditions = hasBranchingConditions;
    }

    public String getSurveyName() {
        return surveyName;
    }
    public void setSurveyName(String val) {
        surveyName = val;
    }

    public String getMoveDirection() {
        return moveDirection;
    }
    public void setMoveDirection(String val) {
        moveDirection = val;
    }

    public String getQuestionsToCopy() {
        return questionsToCopy;
    }
    public void setQuestionsToCopy(String val) {
        questionsToCopy = val;
    }
}
