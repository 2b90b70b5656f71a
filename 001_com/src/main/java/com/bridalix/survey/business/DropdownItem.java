/*
 * Holds one dropdown choice: a display name stored as a PipingString, a plain string value and an
 * optional data variable. Names go in through PipingString.createPipingString and come back out
 * through PipingString.toString, while the value and data variable are stored and returned as
 * given.
 */
package com.bridalix.survey.business;

import java.io.Serializable;

public class DropdownItem implements Cloneable, Serializable
{

	/**
	 * Object.clone copies the field references. Every setter here assigns a new reference rather
	 * than changing the old one, so a later set on either copy leaves the other unchanged.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return (DropdownItem) super.clone();
	}

	private PipingString itemName;
	private String itemValue;

	/**
	 * Leaves the value null until setItemValue or setValue is called.
	 */
	public DropdownItem(String theName)
	{
		this.itemName = PipingString.createPipingString(theName);
		this.itemValue = null;
	}

	public DropdownItem(String theName, String theValue)
	{
		this.itemName = PipingString.createPipingString(theName);
		this.itemValue = theValue;
	}

	public void setItemName(String theName)
	{
		this.itemName = PipingString.createPipingString(theName);
	}

	public void setItemValue(String theValue)
	{
		this.itemValue = theValue;
	}

	public String getItemName()
	{
		return PipingString.toString(this.itemName);
	}

	public PipingString getItemNameAsPipingString()
	{
		return this.itemName;
	}

	public String getItemValue()
	{
		return this.itemValue;
	}

	// The names 003's callers use for the value and the name, and the item's data variable (the
	// name exports give it; null until set).
	private String dataVar;

	public void setValue(String theValue) { this.itemValue = theValue; }

	public String getValue() { return this.itemValue; }

	public PipingString getItemNamePiping() { return this.itemName; }

	public String getDataVar() { return dataVar; }

	public void setDataVar(String dataVar) { this.dataVar = dataVar; }
}
