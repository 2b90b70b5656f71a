/*
 * Form bean for one user's profile, holding identity, credentials, contact, group, time zone,
 * language and display flags for the user edit pages. Struts fills it through the setters from
 * request parameters, and pages read it through the getters. Apart from clear() and
 * getGroupListSize(), every method only reads or writes a single field.
 */
package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public final class UserForm extends AdminActionForm 
{
  /**
   * String constants equal to the names of the matching form properties. Because the class is
   * final, protected gives access only within this package.
   */
  protected static final String FIELD_LOGIN = "userLogin";
  protected static final String FIELD_PASSWORD = "password";
  protected static final String FIELD_GROUP = "userGroup";
  protected static final String FIELD_CONFIRM_PASSWORD = "confirmPassword";
  protected static final String FIELD_EMAIL = "email";
  
  private long userId;
  private String userName;
  /**
   * lastLogin and createdDate start as empty strings rather than null, and clear() leaves both
   * unchanged.
   */
  private String lastLogin = "";
  private String userLogin;
  private String memo;
  private String password;
  private String confirmPassword;   
  private String createdDate = "";
  private String email; 
  private ArrayList groupList;
  private ArrayList timezones;
  private long userGroup;
  private String timezone;
  private String language;

  /**
   * Start index defaults to 1, the same default the user list form uses.
   */
  private int from = 1;
  
  /**
   * showCreateLib is explicitly false; canCreateLibrary, isOwnProfile and accountLocked also start
   * false as Java boolean defaults.
   */
  private boolean showCreateLib = false;
  private boolean canCreateLibrary;

  private boolean isOwnProfile;
  private boolean accountLocked;
  
  private String cssFilesLocation;
  private String imagesLocation;
  private String noGroupChoiceLabel;
  /////////////////////////////////////////////////////////////////////
  // setter methods
  public void setAccountLocked( boolean newValue ) {
	  this.accountLocked = newValue;
  }
  
  public void setConfirmPassword( String inString ) {
	  this.confirmPassword = inString;
  }
  
  public void setCreatedDate( String inString ) {
	  this.createdDate = inString;
  }

  public void setEmail( String inString ) {
	  this.email = inString;
  }

  public void setGroupList( ArrayList inGroups ) {
    this.groupList = inGroups;
  }
  
  public void setLanguage( String inString ) {
	  this.language = inString;
  }

  public void setLastLogin( String inString ) {
	  this.lastLogin = inString;
  }
  
  public void setUserLogin( String inString ) {
	  this.userLogin = inString;
  }

  public void setMemo( String inString ) {
	  this.memo = inString;
  }

  public void setPassword( String inString ) {
	  this.password = inString;
  }

  public void setUserGroup( long inGroup ) {
    this.userGroup = inGroup;
  }
  
  public void setUserId( long inId ) {
	  this.userId = inId;
  }
  
  public void setUserName( String inString ) {
	  this.userName = inString;
  }
  
  public void setCanCreateLibrary( boolean newValue ) {
	  this.canCreateLibrary = newValue;
  }
  
  public void setShowCreateLib( boolean newValue ) {
	  this.showCreateLib = newValue;
  }
  
  public void setCssFilesLocation( String newValue ) {
	  this.cssFilesLocation = newValue;
  }

  public void setImagesLocation( String newValue ) {
	  this.imagesLocation = newValue;
  }
  
  ///////////////////////////////////////////////////////////////////
  // getter methods
  public String getConfirmPassword() {
	  return this.confirmPassword;
  }
  
  public String getCreatedDate() {
	  return this.createdDate;
  }
  
  public String getEmail() {
	  return this.email;
  }
  
  public String getLanguage() {
	  return this.language;
  }
  
  public String getLastLogin() {
	  return this.lastLogin;
  }
  
  public String getUserLogin() {
	  return this.userLogin;
  }
  
  public String getMemo() {
	  return this.memo;
  }

  public String getPassword() {
	  return this.password;
  }

  public long getUserGroup() {
	  return this.userGroup;
  }
  
  public long getUserId() {
	  return this.userId;
  }

  public String getUserName() {
	  return this.userName;
  }
  
   public boolean getCanCreateLibrary() {
	   return this.canCreateLibrary;
   }
   
   public ArrayList getGroupList() {
     return this.groupList;
   }

   /**
    * groupList has no default, so this throws NullPointerException until setGroupList has been
    * given a list.
    */
   public int getGroupListSize() {
     return this.groupList.size();
   }
   
   public boolean getShowCreateLib() {
     return this.showCreateLib;
   }

   public String getCssFilesLocation() {
	   return this.cssFilesLocation;
   }
   
   public String getImagesLocation() {
	   return this.imagesLocation;
   }
  
   // public methods
   public void clear() {
	   // Resets the id and group to 0 and the login, name, both passwords, email, language and
	   // memo to empty strings. lastLogin, createdDate, timezone, both lists, from, the locations,
	   // the label and all boolean flags keep their values.
	   this.userId = 0;
	   this.userLogin = "";
	   this.userName = "";
	   this.password = "";
	   this.confirmPassword = "";
	   this.email = "";
	   this.language = "";
	   this.memo = "";
	   this.userGroup = 0;
   }
   
   public String getTimezone() 
   {	
   	return this.timezone;
   } 
   
   public ArrayList getTimezones() 
   { 
   	return this.timezones;
   }
   
   public void setTimezone( String timeZone ) { 
   	this.timezone = timeZone;
   }
   
   public void setTimezones( ArrayList timeZones ) { 
   	this.timezones = timeZones;
   }
   
   /**
    * The value is stored as isOwnProfile, and the getter and setter pair exposes it as the
    * "isOwnProfile" bean property.
    */
   public void setIsOwnProfile( boolean isUser ) {
   	this.isOwnProfile = isUser;
   }
   
   public boolean getIsOwnProfile() { 
   	return this.isOwnProfile;
   }
   
   public int getFrom() {
     return this.from;
   }
   
   public void setFrom( int from ) {
     this.from = from;
   } 

   public String getNoGroupChoiceLabel() {
	   return this.noGroupChoiceLabel;
   }
   
   public void setNoGroupChoiceLabel( String newValue ) {
	   this.noGroupChoiceLabel = newValue;
   }

   public boolean getAccountLocked() {
	   return this.accountLocked;
   }
}
