/*
 * Holds the request values and display data for the panelist admin pages as a plain Struts bean:
 * PanelistAction reads the ids, row offset and password fields bound from the request, and writes
 * back the tables, page menu and attributes the pages render. Values are stored as given, with no
 * checks.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;

import java.util.ArrayList;

/**
 * Struts form class for panelist admin actions.
 */
public class PanelistForm extends AdminActionForm
{
  /**
   * Matches the name of the panelistNewPassword property, so code can refer to that field by name.
   */
  public static final String FIELD_PASSWORD = "panelistNewPassword";

  private long panelId;
  private long profileSurveyId;
  private long panelistId;
  /**
   * Offset of the first list row; it stays 0 unless the request sets it, which asks for the first
   * page.
   */
  private int fromRow;
  private MenuList pages;
  private String panelistLogin;
  private String panelistNewPassword;
  private String confirmedPassword;
  private ArrayList panelistList;
  private ArrayList panelistAttributes;
  /**
   * Rows for the completed and incompleted survey tables, both set by viewPanelistSurveys.
   */
  private ArrayList surveyListIncompleted;
  private ArrayList surveyListCompleted;

  public ArrayList getSurveyListCompleted()
  {
    return surveyListCompleted;
  }

  public ArrayList getSurveyListIncompleted()
  {
    return surveyListIncompleted;
  }

  public void setSurveyListCompleted(ArrayList value)
  {
    surveyListCompleted = value;
  }

  public void setSurveyListIncompleted(ArrayList value)
  {
    surveyListIncompleted = value;
  }

  public ArrayList getPanelistList()
  {
    return panelistList;
  }

  public int getPanelistListSize()
  {
    // Requires setPanelistList to have been called first, since the list is null until then;
    // viewPanelistList sets it.
    return panelistList.size();
  }

  public void setPanelistList(ArrayList value)
  {
    panelistList = value;
  }

  public long getPanelId()
  {
    return panelId;
  }

  public void setPanelId(long value)
  {
    this.panelId = value;
  }

  public long getProfileSurveyId() {
    return profileSurveyId;
  }

  public void setProfileSurveyId(long profileSurveyId) {
    this.profileSurveyId = profileSurveyId;
  }

  public long getPanelistId()
  {
    return panelistId;
  }

  public void setPanelistId(long value)
  {
    this.panelistId = value;
  }

  public String getPanelistLogin()
  {
    return panelistLogin;
  }

  public void setPanelistLogin(String value)
  {
    this.panelistLogin = value;
  }

  public String getPanelistNewPassword()
  {
    return panelistNewPassword;
  }

  public void setPanelistNewPassword(String value)
  {
    this.panelistNewPassword = value;
  }

  public String getConfirmedPassword()
  {
    return confirmedPassword;
  }

  public void setConfirmedPassword(String value)
  {
    this.confirmedPassword = value;
  }

  public ArrayList getPanelistAttributes()
  {
    return panelistAttributes;
  }

  public void setPanelistAttributes(ArrayList value)
  {
    this.panelistAttributes = value;
  }

  public MenuList getPages()
  {
    return pages;
  }

  public void setPages(MenuList pages)
  {
    this.pages = pages;
  }

  public int getFromRow()
  {
    return fromRow;
  }

  public void setFromRow(int fromRow)
  {
    this.fromRow = fromRow;
  }
}
