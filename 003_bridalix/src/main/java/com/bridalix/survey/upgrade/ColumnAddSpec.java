/*
 * Holds the settings for adding or changing one column: the target table, column name, position,
 * SQL type, size, precision, nullability, an extra clause, and the table's column, foreign key and
 * index lists. Callers fill it through setters and can check isComplete before use.
 * DerbyUpgrade.createTable reads the table name, column name, type and not-null flag from it.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.util.Utilities;

public class ColumnAddSpec {
	private String		tableName;
	private String		extraClause;
	private String		columnName;
	/**
	 * Position, size and precision start at -1, which means unset. isComplete rejects any value
	 * below zero, so 0 counts as set.
	 */
	private int			columnIndex	= -1;
	private String		columnType;
	private int			size		= -1;
	private int			precision	= -1;
	private boolean		notNull;
	private ForeignKeyList	foreignKeys;
	private IndexList	indexes;
	private ColumnList	columns;

	public boolean isNotNull() {
		return notNull;
	}

	public String getColumnType() {
		return columnType;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getColumnIndex() {
		return columnIndex;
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

	public int getPrecision() {
		return precision;
	}

	public int getSize() {
		return size;
	}

	public String getTableName() {
		return tableName;
	}

	public void setNotNull(boolean _notNull) {
		notNull = _notNull;
	}

	public void setColumnType(String string) {
		columnType = string;
	}

	public void setColumnName(String string) {
		columnName = string;
	}

	public void setColumnIndex(int i) {
		columnIndex = i;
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

	public void setPrecision(int i) {
		precision = i;
	}

	public void setSize(int i) {
		size = i;
	}

	public void setTableName(String string) {
		tableName = string;
	}

	/**
	 * Returns true only when the table name, column name and type are non-empty, the index, size
	 * and precision are zero or more, the column list has at least one entry, and both the foreign
	 * key and index lists are non-null. extraClause and notNull are not checked, and an empty
	 * foreign key or index list passes.
	 */
	public boolean isComplete() {
		if (Utilities.isNullOrEmpty(tableName) || Utilities.isNullOrEmpty(columnName)
			|| columnIndex < 0)
			return false;

		if (Utilities.isNullOrEmpty(columnType)
			|| size < 0
			|| precision < 0
			|| columns == null
			|| columns.size() == 0
			|| foreignKeys == null
			|| indexes == null)
			return false;
		return true;
	}

	public String getExtraClause() {
		return extraClause;
	}

	public void setExtraClause(String string) {
		extraClause = string;
	}
}
