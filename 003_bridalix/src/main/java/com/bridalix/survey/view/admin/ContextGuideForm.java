/*
 * Struts form that carries the guide type, guide item type and resource id into
 * ContextGuideAction, and carries the window-opener URL and change-history rows back out to the
 * screens. viewDetails reads guideType and resourceId and fills contextGuideItemChanges, while
 * setCompleted and reset also read guideItemType and set windowOpenerUrl.
 */
package com.bridalix.survey.view.admin;

import java.util.ArrayList;

/**
 * Form for context guide screens.
 */
public class ContextGuideForm extends AdminActionForm {
          
    /** The Context Guide type to display */
    private String guideType;
    
    /** The GuideItemType for which to set completed */
    private String guideItemType;
    
    /** The url for the window opener */
    private String windowOpenerUrl;

    /** The resource id for which to display context guide details */
    private long resourceId = Long.MIN_VALUE;
    
    /**
     * Rows built by ContextGuideAction.viewDetails, one per menu item whose label matches an item
     * key. The field stays null until that action finds a guide and sets it.
     */
    private ArrayList contextGuideItemChanges;
          
    /**
     * Return table rows for changes
     */
    public ArrayList getContextGuideItemChanges() {
        return contextGuideItemChanges;
    }

    /**
     * @return Returns guideType.
     */
    public String getGuideType() {
        return guideType;
    }
    /**
     * @return Returns resourceId.
     */
    public long getResourceId() {
        // Returns Long.MIN_VALUE when setResourceId has not been called, because that is the
        // field's initial value.
        return resourceId;
    }
    /**
     * @param contextGuideItemChanges The contextGuideItemChanges to set.
     */
    public void setContextGuideItemChanges(ArrayList contextGuideItemChanges) {
        this.contextGuideItemChanges = contextGuideItemChanges;
    }
    /**
     * @param guideType The guideType to set.
     */
    public void setGuideType(String guideType) {
        this.guideType = guideType;
    }

    /**
     * @param resourceId The resourceId to set.
     */
    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }
    /**
     * @return Returns guideItemType.
     */
    public String getGuideItemType() {
        return guideItemType;
    }
    /**
     * @param guideItemType The guideItemType to set.
     */
    public void setGuideItemType(String guideItemType) {
        this.guideItemType = guideItemType;
    }

    /**
     * @return Returns windowOpenerUrl.
     */
    public String getWindowOpenerUrl() {
        return windowOpenerUrl;
    }
    /**
     * @param windowOpenerUrl The windowOpenerUrl to set.
     */
    public void setWindowOpenerUrl(String windowOpenerUrl) {
        this.windowOpenerUrl = windowOpenerUrl;
    }
}
