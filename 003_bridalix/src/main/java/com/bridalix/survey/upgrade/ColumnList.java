/*
 * Keeps ColumnDef entries in insertion order, so getColumn(i) returns the i-th added column and
 * throws for any index outside 0 to size-1.
 */
package com.bridalix.survey.upgrade;

import java.util.ArrayList;

public class ColumnList {
	private ArrayList	columns	= new ArrayList();

	public ColumnList() {
	};

	public boolean add(ColumnDef column) {
		return columns.add(column);
	}

	public ColumnDef getColumn(int index) {
		return (ColumnDef) columns.get(index);
	}

	public int size() {
		return columns.size();
	}
}
