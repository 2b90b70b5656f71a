/*
 * Bundles a SurveyProxy parent with a minimum and maximum id and an optional map of values, all
 * held in package-visible fields with plain getters and setters. Nothing checks that minId is at
 * most maxId, and nothing is derived from the values.
 */
package com.bridalix.survey.business;

import java.util.Map;

/**
 *
 * Helper class used to bundle together a range of ids
 * and a map of values.
 *
 */
public class IdRange {
	SurveyProxy parent;
	long    minId;
	long    maxId;
	Map    values;
	
	/**
	 * Leaves both ids at 0 and values null until the setters fill them.
	 */
	public IdRange(SurveyProxy parent) {
		this.parent = parent;
	}
	
	public IdRange(SurveyProxy parent, long min, long max) {
		this.parent = parent;
		this.minId = min;
		this.maxId = max;
	}
	
	/**
	 * The argument order is min, values, max, unlike the three-argument constructor, where max
	 * follows min directly.
	 */
	public IdRange(SurveyProxy parent, long min, Map values, long max) {
		this.parent = parent;
		this.values = values;
		this.maxId = max;
		this.minId = min;
	}

	public long getMaxId()
    {
        return maxId;
    }
	
	public void setMaxId(long id)
	{
	    maxId = id;
	}

    public long getMinId()
    {
        return minId;
    }
    
    public void setMinId(long minId)
    {
        this.minId = minId;
    }

    public SurveyProxy getParent()
    {
        return parent;
    }
    
    public void setParent(SurveyProxy parent)
    {
        this.parent = parent;
    }

    public Map getValues()
    {
        return values;
    }
    
    public void setValues(Map values)
    {
        this.values = values;
    }
	
	
}
