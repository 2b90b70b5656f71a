package com.bridalix.survey.business.report;

/**
 * Helper class to hold filter results
 * 
 */
public class FilterResult {
	
	final ReportFilterProcessor owner;
	boolean excluded;
	boolean keep;						// false when a filtered question lies after the last answered one

    /**
     * Built only by evaluateFilters. Exclusions from date, day or language filters always carry
     * keep true, and the final "include" result carries keep false.
     */
    public FilterResult(ReportFilterProcessor owner, boolean excluded, boolean keep)
    {
    	this.owner = owner;
        this.excluded = excluded;
        this.keep = keep;
    }

    /**
     * @return the excluded
     */
    public boolean isExcluded() {
        return excluded;
    }

    /**
     * @param excluded the excluded to set
     */
    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    /**
     * @return the keep
     */
    public boolean isKeep() {
        return keep;
    }

    /**
     * @param keep the keep to set
     */
    public void setKeep(boolean keep) {
        this.keep = keep;
    }
       

}
