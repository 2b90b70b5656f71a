package com.bridalix.survey.view.admin.survey;

import java.io.Serializable;
import java.util.ArrayList;

/**
 Model for a section.
 */
public class SectionBean implements Serializable {

  /** First question to show in section */
  private int fromQuestion;

  /** Whether a page break is emitted for this section */
  private boolean pageBreak;

  /** Title of this section */
  private String title;

  /** Section texts, indexed by position */
  private ArrayList sectionTextList;

  /** Last question to show in section */
  private int toQuestion;

  /** Used when drawing table to check is up to date */
  private boolean upToDate;

  /** First question to show in section */
  public void setFromQuestion(int fromQuestion) {
    this.fromQuestion = fromQuestion;
  }

  public void setIsUpToDate(boolean upToDate) {
    this.upToDate = upToDate;
  }

  public void setPageBreak(boolean pageBreak) {
    this.pageBreak = pageBreak;
  }

  public void setSectionText(int index, String sectionText) {
    // Pad the list with nulls up to the given index
    for (int i = sectionTextList.size(); i < index + 1; i++) {
      // Pads with nulls so set() can reach index; e.g. size 2 and index 4 adds nulls at 2, 3 and
      // 4. The list must have been set first, or this throws NullPointerException.
      sectionTextList.add(i, null);
    }

    sectionTextList.set(index, sectionText);
  }

  public void setSectionTextList(ArrayList sectionTextList) {
    this.sectionTextList = sectionTextList;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /** Last question to show in section */
  public void setToQuestion(int toQuestion) {
    this.toQuestion = toQuestion;
  }

  /** First question to show in section */
  public int getFromQuestion() {
    return fromQuestion;
  }

  public boolean getPageBreak() {
    return pageBreak;
  }

  public java.util.ArrayList getSectionTextList() {
    return sectionTextList;
  }

  public int getTextListSize() {
    return sectionTextList.size();
  }

  public String getSectionText(int index) {
    // Throws IndexOutOfBoundsException for an index at or past the list size; padded slots return
    // null.
    return (String) sectionTextList.get(index);
  }

  public String getTitle() {
    return title;
  }

  /** Last question to show in section */
  public int getToQuestion() {
    return toQuestion;
  }

  public boolean isIntroPage() {
    // An intro page is marked only by the range 0 to -1, not by a flag.
    if ((fromQuestion == 0) && (toQuestion == -1)) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean getIsUpToDate() {
    return upToDate;
  }

  public boolean containsOneQuestion() {
    // Compares only the bounds, so any section whose from and to are equal counts.
    return (fromQuestion == toQuestion);
  }
}
