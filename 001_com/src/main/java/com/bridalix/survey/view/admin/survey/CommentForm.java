package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form bean for the survey and question comment page. Each comment text has its own availability
 * flag. Both are plain fields set by the caller, and nothing here keeps the text and its flag in
 * step.
 */
public final class CommentForm extends AdminActionForm {

	/**
	 * Starts at 0, and surveyName starts as null, until the caller sets them.
	 */
	private long surveyId = 0;
	private String surveyName = null;

	private String surveyComment;
	private boolean surveyCommentsAvailable;

	private String questionComment;
	private boolean questionCommentsAvailable;

	private int questionNo;

	private ArrayList questionCommentsList;

	/**
	 * Stays null until setSurveyComments is called. The getter returns the same list reference, so
	 * a caller that changes the list changes the form's list.
	 */
	private ArrayList surveyComments = null;

	private ArrayList questionHtmlList;
	private boolean isPoll;

	/**
	 * @return Returns the surveyComment list bean.
	 */
	public ArrayList getSurveyComments() {
		return surveyComments;
	}
	/**
	 * @param surveyComments The surveyComments list bean to set.
	 */
	public void setSurveyComments(ArrayList surveyComments) {
		this.surveyComments = surveyComments;
	}
	/**
	 * @param questionComment The questionComment to set.
	 */
	public void setQuestionComment(String questionComment) {
		this.questionComment = questionComment;
	}
	/**
	 * @param questionCommentsAvailable The questionCommentsAvailable to set.
	 */
	public void setQuestionCommentsAvailable(boolean questionCommentsAvailable) {
		this.questionCommentsAvailable = questionCommentsAvailable;
	}
	/**
	 * @param questionNo The questionNo to set.
	 */
	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	/**
	 * @param surveyComment The surveyComment to set.
	 */
	public void setSurveyComment(String surveyComment) {
		this.surveyComment = surveyComment;
	}

	/**
	 * @param surveyCommentsAvailable The surveyCommentsAvailable to set.
	 */
	public void setSurveyCommentsAvailable(boolean surveyCommentsAvailable) {
		this.surveyCommentsAvailable = surveyCommentsAvailable;
	}

	/**
	 * @param surveyId The surveyId to set.
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	/**
	 * @param surveyName The surveyName to set.
	 */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	/**
	 * @return Returns the questionComment.
	 */
	public String getQuestionComment() {
		return questionComment;
	}
	/**
	 * @return Returns the questionCommentsAvailable.
	 */
	public boolean getQuestionCommentsAvailable() {
		return questionCommentsAvailable;
	}
	/**
	 * @return Returns the questionNo.
	 */
	public int getQuestionNo() {
		return questionNo;
	}

	/**
	 * @return Returns the surveyComment.
	 */
	public String getSurveyComment() {
		return surveyComment;
	}

	/**
	 * @return Returns the surveyCommentsAvailable.
	 */
	public boolean getSurveyCommentsAvailable() {
		return surveyCommentsAvailable;
	}

	/**
	 * @return Returns the surveyId.
	 */
	public long getSurveyId() {
		return surveyId;
	}

	/**
	 * @return Returns the surveyName.
	 */
	public String getSurveyName() {
		return surveyName;
	}

	/**
	 * @return Returns the questionCommentsList.
	 */
	public ArrayList getQuestionCommentsList() {
		return questionCommentsList;
	}
	/**
	 * @param questionCommentsList The questionCommentsList to set.
	 */
	public void setQuestionCommentsList(ArrayList questionCommentsList) {
		this.questionCommentsList = questionCommentsList;
	}
	/**
	 * @return Returns the questionHtmlList.
	 */
	public ArrayList getQuestionHtmlList() {
		return questionHtmlList;
	}
	/**
	 * @param questionHtmlList The questionHtmlList to set.
	 */
	public void setQuestionHtmlList(ArrayList questionHtmlList) {
		this.questionHtmlList = questionHtmlList;
	}
	/**
	 * @return Returns the isPoll.
	 */
	public boolean getIsPoll() {
		// Named getIsPoll so the bean property reads as "isPoll". A plain isPoll() getter would
		// expose the property as "poll" instead.
		return isPoll;
	}

	/**
	 * @param isPoll The isPoll to set.
	 */
	public void setIsPoll(boolean isPoll) {
		this.isPoll = isPoll;
	}
}
