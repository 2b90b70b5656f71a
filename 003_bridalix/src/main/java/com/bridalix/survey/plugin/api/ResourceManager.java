/*
 * Exposes invitee-list operations to plugins as static methods that delegate to the business-layer
 * ResourceManager singleton. Each call unwraps the API User into its user object and converts
 * between business InviteeList and ListItem objects and the plugin API's own types. Business
 * security exceptions are rewrapped as the API SurveySecurityException, and most other failures as
 * SurveySystemException.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.persistence.PersistenceException;

import java.util.ArrayList;

/**
 * Invitee lists related operations.
 *
 * @see com.bridalix.survey.business.ResourceManager
 */
public class ResourceManager {

  /**
   * Retrieves invitee list. Only the name, sortOn and inviteeListId properties
   * of the returned InviteeList are set.
   */
  public static InviteeList getInviteeList(User user, long inviteeListId)
    throws SurveySecurityException, SurveySystemException
  {
    try {
      com.bridalix.survey.business.invitation.InviteeList il = com.bridalix.survey.business.ResourceManager.getInstance().getInviteeList(user.getUserObject(), inviteeListId);
      // A fresh API object receives only these three properties; all other state of the business
      // list stays behind.
      InviteeList result = new InviteeList();
      result.setName(il.getName());
      result.setSortOn(il.getSortOn());
      result.setInviteeListId(il.getInviteeListId());

      return result;
    }
    catch (com.bridalix.survey.business.SurveySecurityException e) {
      throw new SurveySecurityException(e);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Gets names of available InviteeLists.
   */
  public static ListItem[] getInviteeLists(User user) throws SurveySystemException {
    ArrayList resultList = null;

    try {
      // The argument 1 is passed to the business layer unchanged. Only PersistenceException is
      // wrapped here, so unchecked exceptions from this call reach the caller as they are.
      resultList = com.bridalix.survey.business.ResourceManager.getInstance().getInviteeLists(user.getUserObject(), 1);
    }
    catch (PersistenceException e) {
      throw new SurveySystemException(e);
    }

    // A null list from the business layer yields null, not an empty array, while an empty list
    // yields a zero-length array.
    if (resultList != null) {
      ListItem[] result = new ListItem[resultList.size()];

      for (int index = 0; index < resultList.size(); index++) {
        com.bridalix.survey.business.ListItem item = (com.bridalix.survey.business.ListItem)resultList.get(index);
        result[index] = new ListItem(item.getListItemId(), item.getListItemName());
      }

      return result;
    }
    else
      return null;
  }

  /**
   * Creates an invitee list and stores the new id in the given list.
   */
  public static long createInviteeList(User user, InviteeList list) throws SurveySystemException {
    try {
      com.bridalix.survey.business.invitation.InviteeList il = new com.bridalix.survey.business.invitation.InviteeList();
      // Only the name is copied; the id is read from the business object after createInviteeList
      // has run.
      il.setName(list.getName());

      com.bridalix.survey.business.ResourceManager.getInstance().createInviteeList(user.getUserObject(), il);
      // The new id is written into the caller's object as a side effect, in addition to being
      // returned.
      list.setInviteeListId(il.getInviteeListId());

      return il.getInviteeListId();
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Deletes an existing invitee list.
   */
  public static void deleteInviteeList(User user, long id)
    throws SurveySecurityException, SurveySystemException
  {
    try {
      // Ids of zero or below are rejected, but the IllegalArgumentException is caught by the
      // Throwable handler below, so the caller receives it wrapped in a SurveySystemException.
      if (id > 0)
        com.bridalix.survey.business.ResourceManager.getInstance().deleteInviteeList(user.getUserObject(), id);
      else
        throw new IllegalArgumentException("No invitee list found with id 0");
    }
    catch (com.bridalix.survey.business.SurveySecurityException e) {
      throw new SurveySecurityException(e);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Updates the 'name' property of the InviteeList.
   * @throws IllegalArgumentException if the invitee id is not set.
   */
  public static void updateInviteeList(User user, InviteeList list) throws SurveySecurityException, SurveySystemException {
    try {
      if (list.getInviteeListId() > 0) {
        // The stored list is loaded first, so only its name changes and every other property is
        // written back as loaded.
        com.bridalix.survey.business.invitation.InviteeList internal = com.bridalix.survey.business.ResourceManager.getInstance().getInviteeList(user.getUserObject(), list.getInviteeListId());
        internal.setName(list.getName());

        com.bridalix.survey.business.ResourceManager.getInstance().updateInviteeList(user.getUserObject(), internal);
      }
      else {
        // The Throwable handler below wraps this exception in a SurveySystemException, so it does
        // not reach the caller as an IllegalArgumentException.
        throw new IllegalArgumentException("No invitee list found with id 0");
      }
    }
    catch (com.bridalix.survey.business.SurveySecurityException e) {
      throw new SurveySecurityException(e);
    }
    catch (Throwable e) {
      throw new SurveySystemException(e);
    }
  }

}
