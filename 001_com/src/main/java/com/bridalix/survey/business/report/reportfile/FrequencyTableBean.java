/*
 * Collects frequency table rows in insertion order and carries nine column titles, as many as
 * FrequencyTableRowBean has columns; rows are reached by index, size or iterator.
 */
package com.bridalix.survey.business.report.reportfile;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public class FrequencyTableBean extends AbstractCollection {
    
    private ArrayList rows;
	
	/**
	 * Each title is null until its setter runs.
	 */
	private String columnTitle1;
	private String columnTitle2;
	private String columnTitle3;
	private String columnTitle4;
	private String columnTitle5;
	private String columnTitle6;
	private String columnTitle7;
	private String columnTitle8;
	private String columnTitle9;

    
	public FrequencyTableBean() {
		this.rows = new ArrayList();
	}
	
    public String getColumnTitle1() {
		return columnTitle1;
	}

	public void setColumnTitle1(String columnTitle1) {
		this.columnTitle1 = columnTitle1;
	}

	public String getColumnTitle2() {
		return columnTitle2;
	}

	public void setColumnTitle2(String columnTitle2) {
		this.columnTitle2 = columnTitle2;
	}

	public String getColumnTitle3() {
		return columnTitle3;
	}

	public void setColumnTitle3(String columnTitle3) {
		this.columnTitle3 = columnTitle3;
	}

	public String getColumnTitle4() {
		return columnTitle4;
	}

	public void setColumnTitle4(String columnTitle4) {
		this.columnTitle4 = columnTitle4;
	}

	public String getColumnTitle5() {
		return columnTitle5;
	}

	public void setColumnTitle5(String columnTitle5) {
		this.columnTitle5 = columnTitle5;
	}

	public String getColumnTitle6() {
		return columnTitle6;
	}

	public void setColumnTitle6(String columnTitle6) {
		this.columnTitle6 = columnTitle6;
	}

	public String getColumnTitle7() {
		return columnTitle7;
	}

	public void setColumnTitle7(String columnTitle7) {
		this.columnTitle7 = columnTitle7;
	}

	public String getColumnTitle8() {
		return columnTitle8;
	}

	public void setColumnTitle8(String columnTitle8) {
		this.columnTitle8 = columnTitle8;
	}

	public String getColumnTitle9() {
		return columnTitle9;
	}

	public void setColumnTitle9(String columnTitle9) {
		this.columnTitle9 = columnTitle9;
	}
	
	/**
	 * An overload taking a row bean; adding through the inherited add(Object) throws
	 * UnsupportedOperationException, so rows come in through this method.
	 */
	public void add(FrequencyTableRowBean row) {
        this.rows.add(row);
    }
    
    /**
     * The cast holds because rows only enter through the typed add.
     */
    public FrequencyTableRowBean get(int index) {
        return (FrequencyTableRowBean) this.rows.get(index);
    }
    
    public int size() {
        return this.rows.size();
    }
    
    /**
     * Returns the backing list's iterator, so removing through it changes the rows; isEmpty and
     * contains inherited from AbstractCollection work through this iterator and size.
     */
    public Iterator iterator()	{
        return this.rows.iterator();
    }

}
