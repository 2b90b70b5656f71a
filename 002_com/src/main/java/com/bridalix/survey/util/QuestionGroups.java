/*
 * A CodedException subclass built from a reason string that also carries three RecipientAddress
 * arrays and an integer depth. The setters store the array references as given, so later changes
 * to a passed array show through the getters, and depth stays zero until setDepth is called.
 */
package com.bridalix.survey.util;

import error.CodedException;

/**
 * Holds the primary, secondary and tertiary node groupings and a depth.
 */
public class QuestionGroups extends CodedException
{
	//------------------
	// Member variables
	//------------------

	private Throwable failure = null;
	RecipientAddress[] primary, secondary, tertiary;
	private int depth;
		
	//------------------
	// Public methods  
	//------------------

	public void setPrimary(RecipientAddress [] primary)
	{
		this.primary = primary; 
	}
	
	public void setSecondary(RecipientAddress [] secondary)
	{
		this.secondary = secondary;
	}
	
	public void setTertiary(RecipientAddress [] tertiary)
	{
		this.tertiary = tertiary; 
	}
	
	public RecipientAddress [] getPrimary()
	{
		return primary; 
	}
	
	public RecipientAddress [] getSecondary()
	{
		return secondary; 
	}
	
	public RecipientAddress [] getTertiary()
	{
		return tertiary; 
	}
	
	public void setDepth(int depth)
	{
		this.depth = depth; 
	}
	
	public int getDepth()
	{
		return depth; 
	}

	//--------------
	// Constructors   
	//--------------
	
	public QuestionGroups(String reason)
	{
		super(reason); 
	}
}
