/*
 * Carries the guide type, guide item, resource id, the built report items and the opener URL
 * between the context guide pages and ContextGuideAction.
 */
package com.bridalix.survey.view.admin;

import java.util.ArrayList;

/**
 * Contains the context guide data that can be changed.
 *
 * 
 */
public class ContextGuideForm extends AdminActionForm {
	private String guideType;
	private String guideItemType;
	/**
	 * This stays Long.MIN_VALUE when no resource id is submitted, and ContextGuideAction passes it
	 * on to the cache lookup unchecked.
	 */
	private long resourceId = Long.MIN_VALUE;
	/**
	 * Filled only by viewDetails when a page group exists; each element is a report table built
	 * for one matching page.
	 */
	private ArrayList contextGuideItemChanges;
	
	/**
	 * Set by setCompleted and reset to the last URL, before they redirect.
	 */
	private String windowOpenerUrl;
	

	/**
	 * Constructor.
	 */
	public ContextGuideForm() {
	}


	public ArrayList getContextGuideItemChanges() {
		return contextGuideItemChanges;
	}	

	public String getGuideType() {
		return guideType;
	}
	
	public long getResourceId() {
		return resourceId;
	}
	
	public void setContextGuideItemChanges(ArrayList contextGuideItemChanges) {
		this.contextGuideItemChanges = contextGuideItemChanges;
	}
	
	public void setGuideType(String guideType) {
		this.guideType = guideType;
	}
	
	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public String getGuideItemType() {
		return guideItemType;
	}
	
	public void setGuideItemType(String guideItemType) {
		this.guideItemType = guideItemType;
	}

	
	public String getWindowOpenerUrl() {
		return windowOpenerUrl;
	}
	
	public void setWindowOpenerUrl(String url) {
		windowOpenerUrl = url;
	}
	
}
