package com.bridalix.survey.view.admin.survey;

/**
 * Plain bean for one item. It holds flags for the item's kind, plus html, an anchor, and question
 * and section numbers. Every flag starts false and both numbers start at 0. Nothing here stops
 * several flags from being set at once.
 */
public class EditSurveyTextIteratorBean {

    /**
     * Each flag uses a getIsX/setIsX pair, so pages see property names with the "is" prefix, such
     * as "isNewSection". Switching to isX() getters would drop that prefix from the property name.
     */
    boolean isNewSection;
    boolean isEndSection;
    boolean isEndSectionText;
    boolean isNewQuestion;
    boolean isSectionTextHtml;
    boolean isSectionTitleHtml;
    boolean isQuestionHtml;
    boolean isUpToDate;
    boolean isEmpty;

    String html;

    int questionNo;
    int sectionNo;
	String anchor;

	/**
	 * @return Returns the anchor.
	 */
	public String getAnchor() {
		return anchor;
	}
	/**
	 * @param anchor The anchor to set.
	 */
	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public String getHtml() {
		return html;
	}

	public boolean getIsQuestionHtml() {
		return isQuestionHtml;
	}

	public boolean getIsNewSection() {
		return isNewSection;
	}

	public boolean getIsSectionTextHtml() {
		return isSectionTextHtml;
	}

	public boolean getIsUpToDate() {
		return isUpToDate;
	}
	public void setHtml(String html) {
		this.html = html;
	}

	public void setIsQuestionHtml(boolean isQuestionHtml) {
		this.isQuestionHtml = isQuestionHtml;
	}

	public void setIsNewSection(boolean isNewSection) {
		this.isNewSection = isNewSection;
	}

	public void setIsSectionTextHtml(boolean isSectionTextHtml) {
		this.isSectionTextHtml = isSectionTextHtml;
	}

	public void setIsUpToDate(boolean isUpToDate) {
		this.isUpToDate = isUpToDate;
	}

	public boolean getIsSectionTitleHtml() {
		return isSectionTitleHtml;
	}

	public void setIsSectionTitleHtml(boolean b) {
		isSectionTitleHtml = b;
	}

	public boolean getIsNewQuestion() {
		return isNewQuestion;
	}

	public void setIsNewQuestion(boolean b) {
		isNewQuestion = b;
	}

	/**
	 * @return Returns the questionNo.
	 */
	public int getQuestionNo() {
		return questionNo;
	}
	/**
	 * @param questionNo The questionNo to set.
	 */
	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}
	/**
	 * @return Returns the sectionNo.
	 */
	public int getSectionNo() {
		return sectionNo;
	}
	/**
	 * @param sectionNo The sectionNo to set.
	 */
	public void setSectionNo(int sectionNo) {
		this.sectionNo = sectionNo;
	}
	/**
	 * @return Returns the isEndSection.
	 */
	public boolean getIsEndSection() {
		return isEndSection;
	}
	/**
	 * @param isEndSection The isEndSection to set.
	 */
	public void setIsEndSection(boolean isEndSection) {
		this.isEndSection = isEndSection;
	}
	/**
	 * @return Returns the isEndSectionText.
	 */
	public boolean getIsEndSectionText() {
		return isEndSectionText;
	}
	/**
	 * @param isEndSectionText The isEndSectionText to set.
	 */
	public void setIsEndSectionText(boolean isEndSectionText) {
		this.isEndSectionText = isEndSectionText;
	}
	/**
	 * @return Returns the isEmpty.
	 */
	public boolean getIsEmpty() {
		return isEmpty;
	}
	/**
	 * @param isEmpty The isEmpty to set.
	 */
	public void setIsEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}
}
