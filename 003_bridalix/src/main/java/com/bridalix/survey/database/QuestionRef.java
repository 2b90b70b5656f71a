/*
 * Holds a fixed owning QuestionDB together with a question's id and number, which two getters read
 * back.
 */
package com.bridalix.survey.database;

class QuestionRef {

	final QuestionDB owner;
	
	long questionId;
	int questionNo;
	

	protected QuestionRef(QuestionDB owner, long id, int no) {
		this.owner = owner;
		this.questionId = id;
		this.questionNo = no;
	}
	
	public long getQuestionId() {
		return questionId;
	}
	
	public int getQuestionNo() {
		return questionNo;
	}
}
