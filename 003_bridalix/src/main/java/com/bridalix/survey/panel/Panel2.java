package com.bridalix.survey.panel;

import java.util.ArrayList;

/**
 * Class <tt>Panel2</tt> represents a panel.
 *
 */
public class Panel2 {

    /**
     * Default panel name
     */
    public static final String DEFAULT_PANEL_NAME = "My panel";

    public static final int PANEL_OPTION_0 = 0;
    public static final int PANEL_OPTION_1 = PANEL_OPTION_0 + 1;

    private long startDate;
    private long userId;
    private long panelId;
    private long createdDate;
    private long modifiedDate;
    private int attributeCursor;
    private int status;
    private String name;
    private boolean enabled;
    /**
     * Holds only PanelAttributeGroup objects; getGroup and the search methods cast every element.
     */
    private ArrayList groups = new ArrayList();
    
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Constructor <tt>Panel2</tt> creates an instance of this class.
     */
    public Panel2(long userId) {
        this.userId = userId;
        // The cursor starts at 0. The increment and decrement methods apply no bounds, so it can
        // go negative or past the attribute count.
        attributeCursor = 0;
        status = 0;
    }

    /**
     * Get name.
     *
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * Get panelId.
     *
     * @return Panel id
     */
    public long getPanelId() {
        return panelId;
    }

    /**
     * Get starting date.
     *
     * @return Starting date
     */
    public long getStartDate() {
        return startDate;
    }

    /**
     * Get user id.
     *
     * @return user id
     */
    public long getUserId() {
        return userId;
    }

    /**
     * Set name.
     *
     * @param name The name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set panel id.
     *
     * @param panelId The id
     */
    public void setPanelId(long panelId) {
        this.panelId = panelId;
    }

    /**
     * Set start date.
     *
     * @param newStartDate The start date
     */
    public void setStartDate(long newStartDate) {
        startDate = newStartDate;
    }

    /**
     * Set user id.
     *
     * @param userId The user id
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Add a group
     *
     * @param group The group to add
     */
    public void addGroup(PanelAttributeGroup group) {
        groups.add(group);
    }

    /**
     * Get a group
     *
     * @param index The index of the group
     * @return The group
     */
    public PanelAttributeGroup getGroup(int index) {
        // An index outside 0..getGroupCount()-1 throws IndexOutOfBoundsException.
        return (PanelAttributeGroup) groups.get(index);
    }

    /**
     * Find the group index that the attribute belongs to
     *
     * @param attrId The attributeId
     * @return the group index
     */
    public int findGroupIndex(long attrId) {
        // Returns 0 both when the first group holds the attribute and when no group does, so
        // callers cannot tell the two apart.
        for (int i = 0; i < groups.size(); ++i) {
            PanelAttributeGroup group = (PanelAttributeGroup) groups.get(i);
            for (int j = 0; j < group.getAttributeCount(); ++j) {
                if (group.getAttribute(j).getAttributeId() == attrId) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Get group count
     *
     * @return The group count
     */
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Get current attribute cursor
     *
     * @return the current attribute cursor.
     */
    public int getAttributeCursor() {
        return attributeCursor;
    }

    /**
     * Set current attribute cursor
     *
     * @param attributeCursor
     */
    public void setAttributeCursor(int attributeCursor) {
        this.attributeCursor = attributeCursor;
    }

    public void incrementAttributeCursor() {
        attributeCursor++;
    }


    public void decrementAttributeCursor() {
        attributeCursor--;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setCreatedDate(long newCreatedDate) {
        createdDate = newCreatedDate;
    }

    public void setModifiedDate(long newModifiedDate) {
        modifiedDate = newModifiedDate;
    }

    /**
     * Scans groups in order, then attributes in order, and returns the first match. Returns null
     * when no attribute has the id.
     */
    public PanelAttribute findAttributeById(long attrId) {
        int groupCount = getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            PanelAttributeGroup group = getGroup(i);
            int attrCount = group.getAttributeCount();
            for (int j = 0; j < attrCount; j++) {
                PanelAttribute attr = group.getAttribute(j);
                if (attr.getAttributeId() == attrId) {
                    return attr;
                }
            }
        }
        return null;
    }

    /**
     * Method getAttributeIdByName finds a attribute id by name. Performs a linear search.
     *
     * @param name the name of the attribute to fetch.
     * @return the id of the attribute.
     */
    public long getAttributeIdByName(String name) {
        // name must not be null. Returns the first match in group order, and 0 when no attribute
        // has that name.
        long id = 0L;
        for (int i = 0; i < getGroupCount(); i++) {
            PanelAttributeGroup group = getGroup(i);
            for (int j = 0; j < group.getAttributeCount(); j++) {
                PanelAttribute attr = group.getAttribute(j);
                if (name.equals(attr.getName())) {
                    return attr.getAttributeId();
                }
            }
        }
        return id;
    }

    /**
     * Gets the current status for this panel.
     *
     * @return -- the status code.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets the current status for this panel.
     *
     * @param status -- the status code to set.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Panel " + name + ", id " + panelId;
    }


    /**
     * groupIndex may be 0..getGroupCount(). Later groups shift up by one.
     */
    public void insertGroup(int groupIndex, PanelAttributeGroup group) {
        groups.add(groupIndex, group);
    }


    /**
     * Later groups shift down by one, so saved indexes past groupIndex go stale.
     */
    public void removeGroup(int groupIndex) {
        groups.remove(groupIndex);
    }
}
