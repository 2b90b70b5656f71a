/*
 * Holds a name, a value and an enabled flag; the constructor's label argument becomes the name,
 * and every field can be changed after construction.
 */
package com.bridalix.survey.business;

public class Option
{
	private String name;
	private String value;
	private boolean enabled;
	
	public Option(String label, String value, boolean enabled)
	{
		this.name = label;
		this.value = value;
		this.enabled = enabled;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public void setName(String n)
	{
		this.name = n;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getName()
	{		
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
