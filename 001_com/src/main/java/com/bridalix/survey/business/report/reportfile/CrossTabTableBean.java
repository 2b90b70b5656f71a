/*
 * Collects cross tab cells in insertion order and exposes them by index, size and iterator.
 */
package com.bridalix.survey.business.report.reportfile;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public class CrossTabTableBean extends AbstractCollection{

    private ArrayList rows;
	private boolean empty;
    
    public CrossTabTableBean() {
        this.empty = true;
		this.rows = new ArrayList();
    }
    
    /**
     * An overload for cell beans; a call to the inherited add(Object) throws
     * UnsupportedOperationException.
     */
    public void add(CrossTabTableColumnRowBean row) {
        this.rows.add(row);
    }
    
    public CrossTabTableColumnRowBean get(int index) {
        return (CrossTabTableColumnRowBean) this.rows.get(index);
    }
    
    public int size() {
        return this.rows.size();
    }
    
    public Iterator iterator()	{
        return this.rows.iterator();
    }

	/**
	 * Reports the flag, not the row count: it starts true and stays true after add until
	 * setIsEmpty(false) is called.
	 */
	public boolean isEmpty() {
		return empty;
	}

	public void setIsEmpty(boolean isEmpty) {
		this.empty = isEmpty;
	}

}
