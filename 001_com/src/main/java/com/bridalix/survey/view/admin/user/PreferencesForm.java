package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form for the preferences page. It holds the target user id, the two popup flags, the chosen
 * save-confirmation behavior and its option list.
 */
public class PreferencesForm extends AdminActionForm
{
   private long userId;
   /**
    * Filled by PreferencesAction.append in first, second, third order. The list is null until
    * viewPreferences runs.
    */
   private ArrayList confirmBehaviorList;
   /**
    * Null until set. savePreferences stores it on the user unchanged.
    */
   private String confirmChangesSavedBehavior;
   /**
    * Both flags are false by Java default. When a preferences attribute is absent, viewPreferences
    * turns them on.
    */
   private boolean isConfirmInfoPopupOn;
   private boolean isConfirmWarningPopupOn;

    /**
     * @return Returns the userId.
     */
    public long getUserId()
    {
        return userId;
    }

    /**
     * @param userId The userId to set.
     */
    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    /**
     * @return Returns the confirmBehaviorList.
     */
    public ArrayList getConfirmBehaviorList()
    {

        return confirmBehaviorList;

    }

    /**
     * @return Returns the confirmChangesSavedBehavior.
     */
    public String getConfirmChangesSavedBehavior()
    {

        return confirmChangesSavedBehavior;

    }

    /**
     * @return Returns the isConfirmInfoPopupOn.
     */
    public boolean getIsConfirmInfoPopupOn()
    {

        return isConfirmInfoPopupOn;

    }

    /**
     * @return Returns the isConfirmWarningPopupOn.
     */
    public boolean getIsConfirmWarningPopupOn()
    {

        return isConfirmWarningPopupOn;

    }

    /**
     * @param confirmBehaviorList The confirmBehaviorList to set.
     */
    public void setConfirmBehaviorList(ArrayList confirmBehaviorList)
    {

        this.confirmBehaviorList = confirmBehaviorList;

    }

    /**
     * @param confirmChangesSavedBehavior The confirmChangesSavedBehavior to set.
     */
    public void setConfirmChangesSavedBehavior(String confirmChangesSavedBehavior)
    {

        this.confirmChangesSavedBehavior = confirmChangesSavedBehavior;

    }

    /**
     * @param isConfirmInfoPopupOn The isConfirmInfoPopupOn to set.
     */
    public void setIsConfirmInfoPopupOn(boolean isConfirmInfoPopupOn)
    {

        this.isConfirmInfoPopupOn = isConfirmInfoPopupOn;

    }

    /**
     * @param isConfirmWarningPopupOn The isConfirmWarningPopupOn to set.
     */
    public void setIsConfirmWarningPopupOn(boolean isConfirmWarningPopupOn)
    {

        this.isConfirmWarningPopupOn = isConfirmWarningPopupOn;

    }
}
