package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class UserGroupForm extends AdminActionForm {
   // Fields used by this form
   /** The userGroupId field of the user group */
   private long userGroupId;
   private String name;
   private String description;
   private ArrayList users;
   private ArrayList possibleMembers;
   private ArrayList userGroups;

   // Form field names
   protected static final String FIELD_NAME = "name";


   /**
    * This method sets the userGroupId value for this field.
    *
    * @param id - the new value for this field.
    */
   public void setUserGroupId(long id) {
      // The action uses -1 for a group that is not saved yet. Only ids above zero are treated as a
      // stored group.
      this.userGroupId = id;
   }
   
   
   /**
    * This method sets the name value for this field.
    *
    * @param name - the new value for this field.
    */
   public void setName(String name) {
     this.name = name;
   }


   /**
    * This method sets the description value for this field.
    *
    * @param description - the new value for this field.
    */
   public void setDescription(String description) {
      this.description = description;
   }

   
   /**
    * This method gets the userGroupId value for this field.
    *
    * @return long - the value for this field.
    */  
   public long getUserGroupId() {
      return this.userGroupId;
   }

   
   /**
    * This method gets the name value for this field.
    *
    * @return String - the value for this field.
    */   
   public String getName() {
       return this.name;
    }


   /**
    * This method gets the description value for this field.
    *
    * @return String - the value for this field.
    */   
   public String getDescription() {
       return this.description;
   }


   /**
    * This method populates the list of possible members that could be added to the group.
    * 
    * @param members - a TableBean object containing the list of members.
    */
   public void setPossibleMembers(ArrayList members) {
      // The action passes TableBean values here and to setUsers and setUserGroups, so a TableBean
      // is itself an ArrayList.
      this.possibleMembers = members;
   }

   
   /**
    * @return Returns a TableBean containing a list of users. This method is used by HTML:Struts's
    *         'collection' tag to construct a table containing a list of users data.
    *         
    * This method is part of Struts's mechanism for automatically populating a Form's fields given
    * one or methods with the prefix 'get' or 'is'. 
    */
   public ArrayList getPossibleMembers() {
      return possibleMembers;
   }

   
   /**
    * @return Returns the number of possible members that could be added to the group.
    *         
    * This method is part of Struts's mechanism for automatically populating a Form's fields given
    * one or methods with the prefix 'get' or 'is'. 
    */
   public int getMembersNo() {
      // setPossibleMembers must have been called with a list first; while the field is null this
      // throws NullPointerException. In this package only viewAddMembers sets it.
      return possibleMembers.size();
   }


   /**
    * This method populates the list of users belonging to this user group.
    * 
    * @param users - a TableBean object containing the list of members.
    */
   public void setUsers(ArrayList users) {
      this.users = users;
   }

   
   /**
    * @return Returns a TableBean containing a list of users. This method is used by HTML:Struts's
    *         'collection' tag to construct a table containing a list of users.
    *         
    * This method is part of Struts's mechanism for automatically populating a Form's fields given
    * one or methods with the prefix 'get' or 'is'. 
    */
   public ArrayList getUsers() {
      return users;
   }

   
   /**
    * @return Returns the number of users belonging to this user group.
    *         
    * This method is part of Struts's mechanism for automatically populating a Form's fields given
    * one or methods with the prefix 'get' or 'is'. 
    */
   public int getUserNo() {
      // Throws NullPointerException while users is null, as it is after viewAddUserGroup calls
      // setUsers(null).
      return users.size();
   }


   /**
    * @return Returns a TableBean containing a list of user groups. This method is used by
    *         HTML:Struts's 'collection' tag to construct a table containing a list of user groups.
    *         
    * This method is part of Struts's mechanism for automatically populating a Form's fields given
    * one or methods with the prefix 'get' or 'is'. 
    */
   public ArrayList getUserGroups() {
      return userGroups;
   }

   
   /**
    * This method is used to populate the list of user groups.
    * 
    * @param userGroups - a TableBean containing the list of user groups.
    */
   public void setUserGroups(ArrayList userGroups) {
      this.userGroups = userGroups;
   }
}
