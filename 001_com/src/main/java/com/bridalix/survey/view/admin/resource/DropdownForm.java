/*
 * Holds the editable fields of a dropdown resource as a plain bean with a getter and setter for
 * each field: id, name, label, the items as one string, a display size, and sort and
 * multiple-selection flags. NAME and ITEMS are protected string keys for subclasses or code in the
 * same package.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.view.admin.AdminActionForm;

public class DropdownForm extends AdminActionForm {
	protected static final String NAME = "name";
	protected static final String ITEMS = "items";
	
    private long dropdownId;
    private String name;
    private String label;
    /**
     * Starts as an empty string, so getItems returns a non-null value until setItems is given
     * null.
     */
    private String items = "";
    private int dropdownSize = 1;
    private boolean sortOn;
    private boolean multipleOn;
    
    
    public void setDropdownId(long dropdownId) { this.dropdownId = dropdownId; }
    public void setName(String name) { this.name = name; }
    public void setLabel(String label) { this.label = label; }
    public void setItems(String items) { this.items = items; }
	public void setDropdownSize(int dropdownSize) { this.dropdownSize = dropdownSize; }
	public void setSortOn(boolean sortOn) { this.sortOn = sortOn; }
	public void setMultipleOn(boolean multipleOn) { this.multipleOn = multipleOn; }
    
    public long getDropdownId() { return dropdownId; }
    public String getName() { return name; }
    public String getLabel() { return label; }
    public String getItems() { return items; }
    public int getDropdownSize(){ return dropdownSize; }
    public boolean getSortOn() { return sortOn; }
    public boolean getMultipleOn() { return multipleOn; }
}
