/*
 * Holds one section for display: its question range, page-break and up-to-date flags, title, and a
 * list of section texts indexed by position. isIntroPage and containsOneQuestion derive their
 * answers from the range alone.
 */
package com.bridalix.survey.view.admin.survey;

import java.io.Serializable;
import java.util.ArrayList;

public class SectionBean implements Serializable {

	  private int fromQuestion;
	  private boolean pageBreak;
	  private boolean isUpToDate;
	  private String title;
	  private int toQuestion;
	  /**
	   * This field starts null. setSectionTextList must be called before setSectionText,
	   * getTextListSize or getSectionText, or they throw NullPointerException.
	   */
	  private ArrayList sectionTextList;

	  public SectionBean() {
	  }

	  public void setFromQuestion(int fromQuestion) {
	    this.fromQuestion = fromQuestion;
	  }

	  public void setIsUpToDate(boolean isUpToDate) {
	    this.isUpToDate = isUpToDate;
	  }

	  public void setPageBreak(boolean pageBreak) {
	    this.pageBreak = pageBreak;
	  }

	  public void setSectionText(int i, String text) {

	    // Pads the list with nulls up to index i so that set stays in range. With size 2 and i =
	    // 4, nulls are added at 2, 3 and 4, and then position 4 gets the text.
	    for (int j = sectionTextList.size(); j < i + 1; j++) {
	      sectionTextList.add(j, null);
	    }

	    sectionTextList.set(i, text);

	  }

	  public void setSectionTextList(ArrayList sectionTextList) {
	    this.sectionTextList = sectionTextList;
	  }

	  public void setTitle(String title) {
	    this.title = title;
	  }

	  public void setToQuestion(int toQuestion) {
	    this.toQuestion = toQuestion;
	  }

	  public int getFromQuestion() {
	    return fromQuestion;
	  }

	  public boolean getPageBreak() {
	    return pageBreak;
	  }

	  public ArrayList getSectionTextList() {
	    return sectionTextList;
	  }

	  public int getTextListSize() {
	    return sectionTextList.size();
	  }

	  public String getSectionText(int i) {
	    return (String) sectionTextList.get(i);
	  }

	  public String getTitle() {
	    return title;
	  }

	  public int getToQuestion() {
	    return toQuestion;
	  }

	  public boolean isIntroPage() {

	    // Only the range 0 to -1 marks the intro page. A range such as 1 to 3 does not.
	    if ((fromQuestion == 0) && (toQuestion == -1))
	      return true;

	    return false;

	  }

	  public boolean getIsUpToDate() {
	    return isUpToDate;
	  }

	  public boolean containsOneQuestion() {
	    // Returns true when the range is a single question, such as 4 to 4.
	    return (fromQuestion == toQuestion);
	  }

}
