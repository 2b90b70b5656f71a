/*
 * Names one index together with its table and column. The constructor takes the table first and
 * the index name second, which differs from the field order. DerbyUpgrade.dropIndexes reads the
 * table and index names.
 */
package com.bridalix.survey.upgrade;

public class IndexSpec {
	String	indexName;
	String	tableName;
	String	columnName;

	public IndexSpec(String tableName, String indexName, String columnName) {
		this.tableName = tableName;
		this.indexName = indexName;
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setColumnName(String string) {
		columnName = string;
	}

	public void setIndexName(String string) {
		indexName = string;
	}

	public void setTableName(String string) {
		tableName = string;
	}
}
