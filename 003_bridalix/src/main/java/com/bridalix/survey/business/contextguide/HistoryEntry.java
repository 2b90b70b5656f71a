package com.bridalix.survey.business.contextguide;

import com.bridalix.survey.util.TimeUtil;

/**
 * History Entries have information about a certain user that has changed the
 * state of a Guide Item/Menu Item.
 * 
 *  
 */
public class HistoryEntry {
    private String status;
    private String description;
    private String remark;
    private long timestamp;
    private long userId;

    public String getStatus() {
	return status;
    }

    /**
     * The timestamp is taken when the entry is built, not passed in; use setTimestamp to override
     * it.
     */
    public HistoryEntry(long userId, String status, String description, String remark) {
	this.status = status;
	this.userId = userId;
	timestamp = TimeUtil.getLongTime();
	this.description = description;
	this.remark = remark;
    }

    /**
     * Changes only this entry; the owning GuideItem keeps its own status field, which is not
     * updated.
     */
    public void setStatus(String status) {
	this.status = status;
    }

    /**
     * Get the time of when the status was recorded.
     * 
     * @return The time when the status was recorded.
     */
    public long getTimestamp() {
	return timestamp;
    }

    public void setTimestamp(long timestamp) {
	this.timestamp = timestamp;
    }

    public long getUserId() {
	return userId;
    }

    public void setUserId(long userId) {
	this.userId = userId;
    }

    /**
     * Get any remark.
     * 
     * @return The remark text
     */
    public String getRemark() {
	return remark;
    }

    public void setRemark(String remark) {
	this.remark = remark;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
}
