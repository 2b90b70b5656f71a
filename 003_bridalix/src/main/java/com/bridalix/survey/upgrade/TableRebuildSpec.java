/*
 * Names a table and one of its columns, together with the table's column, foreign key and index
 * lists. DerbyUpgrade.createTableSchema drops the named column, and copyTableData copies rows
 * while leaving that column out, using the column list to pick types for null values.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.util.Utilities;

public class TableRebuildSpec {
	private String		tableName;
	private String		columnName;
	private ForeignKeyList	foreignKeys;
	private IndexList	indexes;
	private ColumnList	columns;

	public String getColumnName() {
		return columnName;
	}

	public ForeignKeyList getForeignKeys() {
		return foreignKeys;
	}

	public IndexList getIndexes() {
		return indexes;
	}

	public ColumnList getColumns() {
		return columns;
	}

	public String getTableName() {
		return tableName;
	}

	public void setColumnName(String string) {
		columnName = string;
	}

	public void setForeignKeys(ForeignKeyList keyList) {
		foreignKeys = keyList;
	}

	public void setIndexes(IndexList indexList) {
		indexes = indexList;
	}

	public void setColumns(ColumnList columnList) {
		columns = columnList;
	}

	public void setTableName(String string) {
		tableName = string;
	}

	/**
	 * True only when both names are non-empty, the column list has at least one entry, and both
	 * the key and index lists exist; empty key or index lists are accepted.
	 */
	public boolean isComplete() {
		if (Utilities.isNullOrEmpty(this.tableName)) return false;
		if (Utilities.isNullOrEmpty(this.columnName)) return false;
		if ((this.columns == null) || (this.columns.size() == 0)) return false;
		if ((this.foreignKeys == null) || (this.indexes == null)) return false;
		return true;
	}
}
