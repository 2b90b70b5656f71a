package com.bridalix.survey.business;

/**
 * A named list entry with an id, an optional creator and an arbitrary attribute.
 */
public class ListItem implements Cloneable {
    
    private String listItemName;
    private long listItemId;
    private Object attribute;
    private String createdBy; // who created this list item
    
    public ListItem(long id, String name) {
        setListItemId(id);
        setListItemName(name);
    }
    
    public ListItem(long id, String name, String creator) {
        setListItemId(id);
        setListItemName(name);
        setCreatedBy(creator);
    }
    
    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields as they are, so the copy shares the same attribute object
        // with the original.
        return super.clone();
    }
    /**
     * @return Returns the attribute.
     */
    public Object getAttribute() {
        return attribute;
    }
    /**
     * @param attribute The attribute to set.
     */
    public void setAttribute(Object attribute) {
        this.attribute = attribute;
    }
    
    public void setListItemName(String n) {
        listItemName = n;
    }
    public void setListItemId(long n) {
        listItemId = n;
    }
    public String getListItemName() {
        return listItemName;
    }
    public long getListItemId() {
        return listItemId;
    }
    public String getCreatedBy() {
        return createdBy;
    }
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    // Named text attributes ("login", "created by", "created date", ...) next to the one above; a
    // clone shares them with the original.
    private java.util.HashMap<String, String> attributes = new java.util.HashMap<String, String>();

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
