/*
 * Schema check whose table, prefix, foreign key, column, column type and index names come from
 * fixed string table entries, while each structural operation it overrides throws
 * IllegalStateException with the same message. upgrade delegates to BaseSchemaCheck.upgrade only
 * for versions 17 and up, so any call the inherited path makes to addColumn, createTable,
 * renameObject, dropObject, setColumnFlag, alterObject or addForeignKey throws and ends the
 * upgrade.
 */
package app.schema;

import app.strings.StringTable;
import com.bridalix.survey.util.Logger;

public class Upgrader extends BaseSchemaCheck {
	private static final Logger log = Logger.getLogger(StringTable.get(3831));

	public String getTableName() {
		return StringTable.get(15097);
	}

	public String getTablePrefix() {
		return StringTable.get(15523);
	}

	public String getForeignKeyName() {
		return StringTable.get(24063);
	}

	public String getColumnName() {
		return StringTable.get(14756);
	}

	public String getColumnType() {
		return StringTable.get(24105);
	}

	public String getIndexName() {
		return StringTable.get(24070);
	}

	protected boolean addColumn(String table, String column, String columnType) throws Exception {
		throw new IllegalStateException(StringTable.get(24078));
	}

	protected boolean createTable(SurveyConfig table) throws Exception {
		throw new IllegalStateException(StringTable.get(24078));
	}

	protected boolean renameObject(String oldName, String newName) throws Exception {
		throw new IllegalStateException(StringTable.get(24078));
	}

	protected boolean dropObject(String objectType, String objectName) throws Exception {
		throw new IllegalStateException(StringTable.get(24078));
	}

	protected boolean setColumnFlag(String table, String column, boolean nullable) throws Exception {
		throw new IllegalStateException(StringTable.get(24078));
	}

	protected boolean alterObject(String objectType, String objectAlterClause) throws Exception {
		throw new IllegalStateException(StringTable.get(24078));
	}

	protected boolean addForeignKey(String table, String column, String refTable, String refColumn, String foreignKey) throws Exception {
		throw new IllegalStateException(StringTable.get(24078));
	}

	/**
	 * For example, version 16 returns false without calling the base class, while 17 or 18 reach
	 * BaseSchemaCheck.upgrade; migrate never calls this for 19 or above.
	 */
	protected boolean upgrade(int currentVer) throws Exception {
		if (currentVer < 17) {
			return false;
		}
		return super.upgrade(currentVer);
	}
}
