package com.bridalix.survey.plugin.api;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.invitation.InvitationBean;

import java.util.ArrayList;

/**
 * This class is used to manage invitee lists.
 */
public class ResourceManager {


    /**
     * This method returns InviteeList object for the given invitee list.
     * 
     * @param user Current editor
     * @param inviteeListId Invitee list identifier
     *                   
     * @exception SurveySecurityException
     *                   
     * @exception SurveySystemException
     *                   
     */
    public static InviteeList getInviteeList(User user, long inviteeListId)
    	throws SurveySecurityException, SurveySystemException {
    
    	// AccessDeniedException becomes SurveySecurityException. Anything else, including a null
    	// user, becomes SurveySystemException.
    	try {
            InvitationBean      inviteeList =
                SurveyResourceService
                    .getInstance()
                    .getInvitee(user.getUserObject(), inviteeListId);
        
            InviteeList         list        = new InviteeList();
            
            list.setName(inviteeList.getLabel());
            // The list's enabled flag is exposed as the sort-on flag.
            list.setSortOn(inviteeList.isEnabled());
            list.setInviteeListId(inviteeList.getId());
            
            return list;
    	}
    	catch (com.bridalix.survey.business.AccessDeniedException ex) {
    	    throw new SurveySecurityException(ex);
    	}
    	catch (Throwable ex) {
    	    throw new SurveySystemException(ex);
    	}
    }


    /**
     * This method returns an array containing info about each invitee list. It
     * returns a ListItem object for each invitee list owned by user. If no invitee
     * lists exist, null is returned.
     * 
     * @param user Current editor
     * @return Array with each invitee list
     * 
     * @exception SurveySystemException
     */
    public static ListItem[] getInviteeLists(User user)
        throws SurveySystemException
    {
        ArrayList   list    = null;
        
        try {
            // Only SurveyException is caught here. Other failures pass through unwrapped.
            list = SurveyResourceService.getInstance().listInvitees(user.getUserObject(), 1);
        }
        catch (SurveyException ex) {
            throw new SurveySystemException(ex);
        }
        
        // A null from the service yields null, not an empty array, so callers must check for null.
        if (list != null) {
        
            ListItem []     listItems   = new ListItem[list.size()];
            ListItem        item        = null;
            com.bridalix.survey.business.ListItem      businessListItem;
            
            for (int i=0; i<list.size(); i++) {
            
                // Each element must be a business ListItem. The result keeps the service's order.
                businessListItem = (com.bridalix.survey.business.ListItem)list.get(i);
                item = new ListItem(businessListItem.getListItemId(), businessListItem.getListItemName());
            
                listItems[i] = item;
            }
            
            return listItems;
        }
        else {
            return null;
        }
    }


    /**
     * This method adds a new invitee list.
     * 
     * @param user Current editor
     * @param inviteeList Invitee list object
     * @return New invitee list identifier
     * 
     * @exception SurveySystemException
     */
    public static long createInviteeList(User user, InviteeList inviteeList)
        throws SurveySystemException
    {
        try {
            InvitationBean    businessInviteeList = new InvitationBean();

            businessInviteeList.setLabel(inviteeList.getName());

            SurveyResourceService.getInstance().addInvitee(user.getUserObject(), businessInviteeList);

            // The id is read after addInvitee, so the service must assign it to the bean. It is
            // also written back into the caller's object.
            inviteeList.setInviteeListId(businessInviteeList.getId());

            return businessInviteeList.getId();
        }
        catch (Throwable ex) {
            throw new SurveySystemException(ex);
        }
    }


    /**
     * This method deletes an existing invitee list from the system.
     * 
     * @param user Current editor
     * @param inviteeListId Invitee list identifier
     *                   
     * @exception SurveySystemException
     *                   
     * @exception SurveySecurityException
     *                   
     */
    public static void deleteInviteeList(User user, long inviteeListId)
        throws SurveySystemException, SurveySecurityException
    {
        try {
            // Ids of zero or less are rejected. Because the throw is inside the try, it surfaces
            // as SurveySystemException.
            if (inviteeListId <= 0)
                throw new IllegalArgumentException(StringTable.get(379027));
        
            SurveyResourceService.getInstance().removeInvitee(user.getUserObject(), inviteeListId);
        }
        catch (AccessDeniedException ex) {
            throw new SurveySecurityException(ex);
        }
        catch (Throwable ex) {
            throw new SurveySystemException(ex);
        }
    }


    /**
     * This method updates the name of an existing invitee list.
     * 
     * @param user Current editor
     * @param inviteeList Invitee list object
     *                   
     * @exception SurveySystemException
     *                   
     * @exception SurveySecurityException
     *                   
     */
    public static void updateInviteeList(User user, InviteeList inviteeList)
        throws SurveySystemException, SurveySecurityException
    {
        try {
            long    inviteeListId   = inviteeList.getInviteeListId();
            
            if (inviteeListId <= 0)
                throw new IllegalArgumentException(StringTable.get(379027));

            // Only the label of the stored list is changed. Its other fields stay as loaded.
            InvitationBean    businessInviteeList =
                SurveyResourceService.getInstance().getInvitee(user.getUserObject(), inviteeListId);

            businessInviteeList.setLabel(inviteeList.getName());

            SurveyResourceService.getInstance().updateInvitee(user.getUserObject(), businessInviteeList);
        }
        catch (AccessDeniedException ex) {
            throw new SurveySecurityException(ex);
        }
        catch (Throwable ex) {
            throw new SurveySystemException(ex);
        }
    }

}
