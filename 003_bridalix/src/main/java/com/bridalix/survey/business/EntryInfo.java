package com.bridalix.survey.business;

/**
 * Class encapsulating the three information pieces of an entry:
 * the entry name, the entry value and its entry date.
 */
public class EntryInfo {
	
	/**
	 * Name and value start as empty strings, not null. The setters store whatever they are given,
	 * null included.
	 */
	private String name  = "";
	private String value = "";
     
    /**
     * Zero until set. The unit is whatever the caller passes.
     */
    private long entryDate;

	/**
	 * Sets the name of this entry to <code>name</code>.
	 *
	 * @param name the name of the entry
	 */
	public void setName(String name) {
    	this.name = name;
	}

	/**
	 * Sets the value of this entry to <code>value</code>.
	 *
	 * @param value the value of the entry
	 */
	public void setValue(String value) {
    	this.value = value;
	}


	
    public void setEntryDate(long entryDate) {
        this.entryDate = entryDate;
    }

	/**
	 * Returns the name of this entry.
	 *
	 * @return the name of the entry
	 */
	public String getName() {
    	return name;
	}

	/**
	 * Returns the value of this entry.
	 *
	 * @return the value of the entry
	 */
	public String getValue() {
    	return value;
	}

	

	public long getEntryDate() {
        return this.entryDate;
    }
	
}
