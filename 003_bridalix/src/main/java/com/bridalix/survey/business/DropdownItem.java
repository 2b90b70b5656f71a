/*
 * Holds one dropdown entry: a display name kept as a PipingString, a plain string value and an
 * optional data variable. The name goes through PipingString.create on every write and
 * PipingString.toText on every read, while getItemNamePiping returns the stored object itself.
 */
package com.bridalix.survey.business;

import java.io.Serializable;

/**
 * Helper class for sortable dropdown items. Items contain an item name and a
 * value.
 */
public class DropdownItem implements Serializable, Cloneable {

    private PipingString itemName;

    private String value;

    private String dataVar;

    public DropdownItem(String itemName) {
        this.itemName = PipingString.create(itemName);
        // With this constructor the value stays null until setValue is called.
        this.value = null;
    }

    public DropdownItem(String itemName, String value) {
        this.itemName = PipingString.create(itemName);
        this.value = value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the copy shares the same name object and strings.
        return super.clone();
    }

    public void setItemName(String itemName) {
        this.itemName = PipingString.create(itemName);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getItemName() {
        return PipingString.toText(this.itemName);
    }

    public PipingString getItemNamePiping() {
        return this.itemName;
    }

    public String getValue() {
        return this.value;
    }

    public String getDataVar() {
        return dataVar;
    }

    public void setDataVar(String dataVar) {
        this.dataVar = dataVar;
    }

}
