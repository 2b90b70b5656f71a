package com.bridalix.survey.business.contextguide;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A GuideNode is where the Guide Items are kept and where the status is set.
 * 
 *  
 */
public class GuideNode {

    private String guideType;
    private long resourceId;
    /**
     * Maps item key to GuideItem. A HashMap gives no key order, and at most one item is kept per
     * key.
     */
    private HashMap items;
    private long revision;

    public GuideNode(String guideType, long resourceId) {
	this.guideType = guideType;
	this.resourceId = resourceId;
	items = new HashMap();
    }

    public long getResourceId() {
	return resourceId;
    }

    public String getGuideType() {
	return guideType;
    }

    /**
     * The number of items in the guide node.
     * 
     * @return The number of Guide Items
     */
    public int getItemCount() {
	return items.size();
    }

    /**
     * Returns a copy, so callers may change the list without affecting the node.
     */
    public ArrayList getItemKeys() {
	return new ArrayList(items.keySet());
    }

    /**
     * Get a Guide Item from this Node.
     * 
     * @param key
     * @return A Guide Item
     */
    public GuideItem getItem(String key) {
	return (GuideItem) items.get(key);
    }

    public long getRevision() {
	return revision;
    }

    public void setRevision(long revision) {
	this.revision = revision;
    }

    /**
     * Records a status in the guide node.
     * 
     * @param userId
     *            The User issuing the change
     * @param key
     *            The GuideItem key
     * @param status
     *            The status
     * @param description
     *            The description
     * @param remark
     *            A remark
     */
    public void recordStatus(long userId, String key, String status, String description, String remark) {
	// The key must already be present; an unknown key yields null and the next line throws
	// NullPointerException.
	GuideItem item = getItem(key);
	item.appendEntry(userId, status, description, remark);
    }

    /**
     * Replaces any item already under this key, and the old item's history is dropped.
     */
    public void putItem(GuideItem item, String key) {
	items.put(key, item);
    }

    /**
     * Creates a new Guide Item and stores it under the given key.
     * 
     * @param key
     *            The GuideItem key
     * @return The new Guide Item
     */
    protected GuideItem putItem(String key) {
	// Like putItem(GuideItem, String), this overwrites an existing item for the key, so it starts over with an empty
	// history.
	GuideItem item = new GuideItem();
	items.put(key, item);
	return item;
    }

}
