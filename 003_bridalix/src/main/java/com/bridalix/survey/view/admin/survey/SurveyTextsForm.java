/*
 * Holds the editable text settings of one survey as plain properties: its id and name, a poll
 * flag, heading, intro, thank-you note, window title and two poll labels. It also holds four
 * parallel groups for header, tablet header, mobile header and footer, each made of a list, a text
 * value, a name and a numeric id. Every member is a simple accessor with no validation, defaulting
 * or cross-field logic, so values are only as consistent as whatever code fills the form. Fields
 * keep Java defaults until set: null for strings and lists, 0 for ids, false for the flag.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class SurveyTextsForm extends AdminActionForm {
  private long surveyId;
  private String surveyName;
  /**
   * Read and written through getIsPoll and setIsPoll, so bean introspection sees the property as
   * "isPoll" rather than "poll".
   */
  private boolean isPoll;
  private String surveyHeading;
  private String surveyIntro;
  /**
   * First of four groups with the same shape: a raw list, a text value, a name and an id. The
   * tablet, mobile and footer groups repeat this shape with separate fields, so the form never
   * links one group to another.
   */
  private ArrayList headerList;
  private String header;
  private String headerName;
  /**
   * Starts at 0 and stays 0 until setHeaderId is called; the same holds for the other three id
   * fields and for surveyId.
   */
  private long headerId;
  private ArrayList tabletHeaderList;
  private String tabletHeader;
  private String tabletHeaderName;
  private long tabletHeaderId;
  private ArrayList mobileHeaderList;
  private String mobileHeader;
  private String mobileHeaderName;
  private long mobileHeaderId;
  private ArrayList footerList;
  private String footer;
  private String footerName;
  private long footerId;
  private String thankYouNote;
  private String surveyWindowTitle;
  private String pollSeeResultLabel;
  private String pollTotalCountLabel;

  public String getSurveyName() {
    return surveyName;
  }

  public String getFooter() {
    return footer;
  }

  public long getFooterId() {
    return footerId;
  }

  public String getHeader() {
    return header;
  }

  public long getHeaderId() {
    return headerId;
  }

  public String getSurveyHeading() {
    return surveyHeading;
  }

  public long getSurveyId() {
    return surveyId;
  }

  public String getSurveyIntro() {
    return surveyIntro;
  }

  public String getThankYouNote() {
    return thankYouNote;
  }

  public void setFooter(String s) {
    footer = s;
  }

  public void setFooterId(long i) {
    footerId = i;
  }

  public void setHeader(String s) {
    header = s;
  }

  public void setHeaderId(long i) {
    headerId = i;
  }

  public void setSurveyHeading(String s) {
    surveyHeading = s;
  }

  public void setSurveyId(long i) {
    surveyId = i;
  }

  public void setSurveyIntro(String s) {
    surveyIntro = s;
  }

  public void setSurveyName(String s) {
    surveyName = s;
  }

  public void setThankYouNote(String s) {
    thankYouNote = s;
  }

  public String getFooterName() {
    return footerName;
  }

  public void setFooterName(String s) {
    footerName = s;
  }

  public String getHeaderName() {
    return headerName;
  }

  public void setHeaderName(String s) {
    headerName = s;
  }

  /**
   * Returns the stored list reference itself, so any change a caller makes to it also changes the
   * list this form holds.
   */
  public ArrayList getFooterList() {
    return footerList;
  }

  public ArrayList getHeaderList() {
    return headerList;
  }

  /**
   * Keeps the caller's list reference without copying it, and accepts null. Because the list is a
   * raw ArrayList, its element type is not checked at compile time. The other list setters behave
   * the same way.
   */
  public void setFooterList(ArrayList al) {
    footerList = al;
  }

  public void setHeaderList(ArrayList al) {
    headerList = al;
  }

  public ArrayList getTabletHeaderList() {
    return tabletHeaderList;
  }

  public void setTabletHeaderList(ArrayList al) {
    tabletHeaderList = al;
  }

  public String getTabletHeader() {
    return tabletHeader;
  }

  public void setTabletHeader(String tabletHeader) {
    this.tabletHeader = tabletHeader;
  }

  public String getTabletHeaderName() {
    return tabletHeaderName;
  }

  public void setTabletHeaderName(String tabletHeaderName) {
    this.tabletHeaderName = tabletHeaderName;
  }

  public long getTabletHeaderId() {
    return tabletHeaderId;
  }

  public void setTabletHeaderId(long tabletHeaderId) {
    this.tabletHeaderId = tabletHeaderId;
  }

  public ArrayList getMobileHeaderList() {
    return mobileHeaderList;
  }

  public void setMobileHeaderList(ArrayList al) {
    mobileHeaderList = al;
  }

  public String getMobileHeader() {
    return mobileHeader;
  }

  public void setMobileHeader(String mobileHeader) {
    this.mobileHeader = mobileHeader;
  }

  public String getMobileHeaderName() {
    return mobileHeaderName;
  }

  public void setMobileHeaderName(String mobileHeaderName) {
    this.mobileHeaderName = mobileHeaderName;
  }

  public long getMobileHeaderId() {
    return mobileHeaderId;
  }

  public void setMobileHeaderId(long mobileHeaderId) {
    this.mobileHeaderId = mobileHeaderId;
  }

  public String getSurveyWindowTitle() {
    return surveyWindowTitle;
  }

  public void setSurveyWindowTitle(String surveyWindowTitle) {
    this.surveyWindowTitle = surveyWindowTitle;
  }

  /**
   * The "get" prefix on a boolean getter still pairs with setIsPoll as one bean property.
   */
  public boolean getIsPoll() {
    return isPoll;
  }

  public void setIsPoll(boolean isPoll) {
    this.isPoll = isPoll;
  }

  public String getPollSeeResultLabel() {
    return pollSeeResultLabel;
  }

  public void setPollSeeResultLabel(String pollSeeResultLabel) {
    this.pollSeeResultLabel = pollSeeResultLabel;
  }

  public String getPollTotalCountLabel() {
    return pollTotalCountLabel;
  }

  public void setPollTotalCountLabel(String pollTotalCountLabel) {
    this.pollTotalCountLabel = pollTotalCountLabel;
  }
}
