/*
 * Records one foreign key constraint: its name, the table and column that hold the key, and the
 * table and column it references. The fields are package-visible and are also exposed through
 * getters and setters.
 */
package com.bridalix.survey.upgrade;

public class ForeignKeySpec {
	String	constraintName;
	String	tableName;
	String	columnName;
	String	referencedTable;
	String	referencedColumn;

	/**
	 * Arguments arrive in the order constraint, table, column, referenced table, referenced
	 * column. A swapped argument is stored without any check.
	 */
	public ForeignKeySpec(
		String constraintName,
		String tableName,
		String columnName,
		String referencedTable,
		String referencedColumn) {
		this.columnName = columnName;
		this.constraintName = constraintName;
		this.referencedColumn = referencedColumn;
		this.referencedTable = referencedTable;
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getConstraintName() {
		return constraintName;
	}

	public String getReferencedColumn() {
		return referencedColumn;
	}

	public String getReferencedTable() {
		return referencedTable;
	}

	public String getTableName() {
		return tableName;
	}

	public void setColumnName(String string) {
		columnName = string;
	}

	public void setConstraintName(String string) {
		constraintName = string;
	}

	public void setReferencedColumn(String string) {
		referencedColumn = string;
	}

	public void setReferencedTable(String string) {
		referencedTable = string;
	}

	public void setTableName(String string) {
		tableName = string;
	}
}
