/*
 * Struts form bean shared by every PanelistAction handler: the request fills the ids, fromRow and
 * the password fields, and the handlers fill the tables, pagination menu, names and profile values
 * before forwarding. All members are plain field accessors with no checks, so unset fields keep
 * Java defaults (0 or null). The list properties are typed ArrayList, and the TableBean values
 * from the action are passed into them.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;

import java.util.ArrayList;

public class PanelistForm extends AdminActionForm {
  
  /**
   * Property name used as the field key for password validation errors; it matches the
   * panelistNewPassword getter.
   */
  public static final String FIELD_PASSWORD = "panelistNewPassword";

  private long panelId;
  /**
   * In the list, password and survey views this holds the panel's start-date value; viewPanelist
   * stores the loaded survey's id instead.
   */
  private long profileSurveyId;
  private long panelistId;
  /**
   * Starting row of the requested list page, passed unchanged to the panelist list query and the
   * pagination menu.
   */
  private int fromRow;
  private MenuList pages;
  private String panelistLogin;
  private String panelistNewPassword;
  private String confirmedPassword;
  private ArrayList panelistList;
  private ArrayList panelistAttributes;
  private ArrayList surveyListIncompleted;
  private ArrayList surveyListMissed;  
  private ArrayList surveyListCompleted;  
  /**
   * Filled only by viewPanelist: the profile survey's password, the panelist's id and the
   * panelist's profile ticket.
   */
  private String profileKey;
  long profilePanelistId;
  String profileTicket;


	String invitedCount;
	String missedCount;
	/**
	 * Counts are kept as text; the action stores the completed count as a row count turned into a
	 * string.
	 */
	String completedCount;
  

  	public ArrayList getSurveyListCompleted() {
		return surveyListCompleted;
	}

	public ArrayList getSurveyListIncompleted() {
		return surveyListIncompleted;
	}

	public void setSurveyListCompleted(ArrayList surveyListCompleted) {
		this.surveyListCompleted = surveyListCompleted;
	}

	public ArrayList getSurveyListMissed() {
		return surveyListMissed;
	}

	public void setSurveyListMissed(ArrayList surveyListMissed) {
		this.surveyListMissed = surveyListMissed;
	}

	public void setSurveyListIncompleted(ArrayList surveyListIncompleted) {
		this.surveyListIncompleted = surveyListIncompleted;
	}
	

  	public String getMissedCount() {
		return missedCount;
	}

	public void setMissedCount(String missedCount) {
		this.missedCount = missedCount;
	}
	
	public String getInvitedCount() {
		return invitedCount;
	}

	public void setInvitedCount(String invitedCount) {
		this.invitedCount = invitedCount;
	}
	
	public String getCompletedCount() {
		return completedCount;
	}

	public void setCompletedCount(String completedCount) {
		this.completedCount = completedCount;
	}

	public ArrayList getPanelistList() {
    return panelistList;
  }
  
  /**
   * Requires setPanelistList to have run first; a null list would make size() throw.
   */
  public int getPanelistListSize() {
    return panelistList.size();
  }

  /**
   * Receives TableBean rows from the action, which compiles only because TableBean is an
   * ArrayList.
   */
  public void setPanelistList(ArrayList list) {
    this.panelistList = list;
  }
  
  public long getPanelId() {
    return panelId;
  }

  public void setPanelId(long panelId) {
    this.panelId = panelId;
  }
  
  public long getProfileSurveyId() {
    return profileSurveyId;
  }

  public void setProfileSurveyId(long profileSurveyId) {
    this.profileSurveyId = profileSurveyId;
  }

  public long getPanelistId() {
    return panelistId;
  }

  public void setPanelistId(long panelistId) {
    this.panelistId = panelistId;
  }

  public String getPanelistLogin() {
    return panelistLogin;
  }

  public void setPanelistLogin(String panelistLogin) {
    this.panelistLogin = panelistLogin;
  }

  public String getPanelistNewPassword() {
    return panelistNewPassword;
  }

  public void setPanelistNewPassword(String panelistNewPassword) {
    this.panelistNewPassword = panelistNewPassword;
  }

  public String getConfirmedPassword() {
    return confirmedPassword;
  }

  public void setConfirmedPassword(String confirmedPassword) {
    this.confirmedPassword = confirmedPassword;
  }

  public ArrayList getPanelistAttributes() {
    return panelistAttributes;
  }

  public void setPanelistAttributes(ArrayList panelistAttributes) {
    this.panelistAttributes = panelistAttributes;
  }
  
  public MenuList getPages() {
    return pages;
  }

  public void setPages(MenuList pages) {
    this.pages = pages;
  }

  public int getFromRow() {
    return fromRow;
  }

  public void setFromRow(int fromRow) {
    this.fromRow = fromRow;
  }

  public String getProfileKey() {
    return profileKey;
  }

  public void setProfileKey(String profileKey) {
    this.profileKey = profileKey;
  }
  
  public long getProfilePanelistId() {
    return profilePanelistId;
  }
  
  public void setProfilePanelistId(long profilePanelistId) {
    this.profilePanelistId = profilePanelistId;
  }
  
  public String getProfileTicket() {
    return profileTicket;
  }

  public void setProfileTicket(String profileTicket) {
    this.profileTicket = profileTicket;
  }

}
