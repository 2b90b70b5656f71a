package com.bridalix.survey.business.contextguide;

/**
 * The class provide the information on the status of a Menu or an Item.
 * 
 *  
 */
public class GuideItem {
    private String status;
    private boolean active;
    private boolean hideMenuItem;
    private boolean expanded;
    private boolean visible;

    private History history;

    /**
     * Set the default status to initial and the visible, active, hideMenuItem,
     * and expanded flag to false.
     */
    public GuideItem() {
	history = new History();
	status = ActionNames.INITIAL;
	active = false;
	hideMenuItem = false;
	expanded = false;
	visible = false;
    }

    /**
     * Returns the history of all the changes of the menu or item state.
     * 
     * @return The History Log of a Menu Item or Menu Action.
     */
    public History getHistory() {
	return history;
    }

    /**
     * Status is taken from the last entry, so the history must hold at least one entry (an empty
     * one throws IndexOutOfBoundsException). A null argument is assigned before the call throws.
     */
    public void setHistory(History history) {
	this.history = history;
	status = history.getEntry(history.size() - 1).getStatus();
    }

    /**
     * Check if we have a history.
     * 
     * @return True if we have a history.
     */
    public boolean hasHistory() {
	// Covers setHistory(null), which leaves the field null after throwing.
	if (history != null) {
	    return history.size() > 0;
	}
	return false;
    }

    public String getStatus() {
	return status;
    }

    /**
     * The item status and the new entry always carry the same status, so getStatus matches the
     * latest entry.
     */
    public void appendEntry(long userId, String status, String description, String remark) {
	this.status = status;
	HistoryEntry entry = new HistoryEntry(userId, status, description, remark);
	history.addEntry(entry);
    }

    public boolean isActive() {
	return active;
    }

    public void setActive(boolean active) {
	this.active = active;
    }

    public boolean getHideMenuItem() {
	return hideMenuItem;
    }

    public void setHideMenuItem(boolean value) {
	hideMenuItem = value;
    }

    public boolean isExpanded() {
	return expanded;
    }

    public void setExpanded(boolean expanded) {
	this.expanded = expanded;
    }

    public boolean isVisible() {
	return visible;
    }

    public void setVisible(boolean visible) {
	this.visible = visible;
    }
}
