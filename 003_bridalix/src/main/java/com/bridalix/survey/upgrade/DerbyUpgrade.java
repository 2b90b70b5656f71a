/*
 * Supplies the Derby-specific SQL for the upgrade steps declared in DatabaseUpgrader: column type
 * names, adding, replacing and dropping columns, dropping keys and indexes, checking indexes,
 * renaming tables and copying branch rows. Most statements are built as strings and run through
 * UpgradeUtils.executeUpdate. The methods that drop columns, foreign keys and indexes catch every
 * exception and report success only through their boolean result, while the others let
 * SQLException through. An upgrade starts only for stored versions 17 and above, and the
 * version-by-version steps are handed to the superclass.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DerbyUpgrade extends DatabaseUpgrader {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.upgrade.UpgradeDerby");
	
	@Override
	public String longColumnType() { return "bigint"; }

	@Override
	public String createTableCommand() { return "CREATE TABLE"; } 

	@Override
	public String doubleColumnType() { return "double"; }

	@Override
	public String intColumnType() { return "integer"; }

	@Override
	public String clobColumnType() { return "clob"; }

	@Override
	public String varcharColumnType() { return "varchar"; }

	@Override
	public String sizedVarcharColumnType(int size) { return "varchar(" + size + ")"; }

	@Override
	protected boolean addColumn(String tableName, String columnName, String columnType, Connection conn)
		throws SQLException {
		// Table, column and type are pasted into the statement text as given, so they must be
		// valid Derby identifiers and type syntax. The method returns true or throws.
		UpgradeUtils.executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType, null);
		log.info("UpgradeDerby.addColumn(): - column " + columnName + " in table " + tableName + " was added");
		return true;
	}

	protected boolean replaceColumn(String tableName, String columnName, String columnType, boolean notNull)
		throws SQLException {
		// Moves the column through a temporary column named with a tmp suffix: add it with the new
		// type, copy the values across, drop the old column, then rename the temporary one back.
		// For example, Status becomes Statustmp during these steps. The order matters, because the
		// old column must be read before it is dropped and the rename must come last.
		String addColumn = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + "tmp " + columnType;
		if (!notNull)
			addColumn += " NOT NULL DEFAULT 'NOT SPECIFIED'";
		UpgradeUtils.executeUpdate(addColumn, null);
		UpgradeUtils.executeUpdate("UPDATE " + tableName + " SET " + columnName + "tmp = " + columnName, null);
		UpgradeUtils.executeUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + columnName, null);	
		UpgradeUtils.executeUpdate("RENAME COLUMN " + tableName + "." + columnName + "tmp TO " + columnName, null);
		log.info(" - Column " + columnName + " in " + tableName + " was changed to " + columnType);
		return true;
	}

	@Override
	protected boolean createTable(ColumnAddSpec column) throws SQLException {
		// Passes the spec's table, column, type and not-null flag to replaceColumn, so the named
		// column is rebuilt with the given type.
		return replaceColumn(column.getTableName(), column.getColumnName(), column.getColumnType(), column.isNotNull());
	}


	@Override
	protected boolean createTableSchema(TableRebuildSpec table) {
		boolean done = false;
		// Drops the column named in the spec from its table. Any exception is caught and the
		// result stays false, so callers learn of a failure only through the return value.
		String dropColumn = "ALTER TABLE " + table.getTableName() + " DROP " + table.getColumnName();
		try {
			UpgradeUtils.executeUpdate(dropColumn, null);
			log.info(
				"UpgradeDerby.dropColumn(): - column "
					+ table.getColumnName()
					+ " in table "
					+ table.getTableName()
					+ " was deleted");
			done = true;
		}
		catch (Exception e) {}
		return done;
	}

	@Override
	protected boolean dropForeignKey(String tableName, String keyName) {
		boolean done = false;
		// Returns true only if the ALTER TABLE statement ran without throwing; any exception is
		// caught and gives false.
		String dropKey = "ALTER TABLE " + tableName + " DROP FOREIGN KEY " + keyName;
		try {
			UpgradeUtils.executeUpdate(dropKey, null);
			log.info(
				"UpgradeDerby.dropFK(): - foreign key "
					+ keyName
					+ " on table "
					+ tableName
					+ " was deleted");
			done = true;
		}
		catch (Exception e) {}
		return done;
	}

	@Override
	protected boolean dropIndex(String tableName, String indexName) {
		boolean done = false;
		// Derby drops an index by name alone, so tableName appears only in the log message.
		String dropIndex = "DROP INDEX " + indexName;
		try {
			UpgradeUtils.executeUpdate(dropIndex, null);
			log.info(" - index " + indexName + " on table " + tableName + " was deleted");
			done = true;
		}
		catch (Exception e) {}
		return done;
	}

	@Override
	protected boolean indexExists(String tableName, String indexName, boolean uniqueOnly)
		throws SQLException {
		Connection con = null;
		ResultSet st = null;
		try {
			con = ConnectionPool2.getConnection();
			// Derby stores unquoted identifiers in upper case.
			st = con.getMetaData().getIndexInfo(null, null, tableName.toUpperCase(), uniqueOnly, true);
			// Names are compared case-insensitively, so a lower-case indexName still matches the
			// upper-case name that Derby reports.
			while (st.next()) {
				if (indexName.equalsIgnoreCase(st.getString("INDEX_NAME")))
					return true;
			}
			return false;
		}
		catch (Exception e) {
			// A failure whose stack trace contains the text "does not exist" is treated as no
			// index and returns false; any other failure is rethrown. The finally block closes the
			// result set and the connection in either case.
			int pos = Utilities.getStackTraceAsString(e).indexOf("does not exist");
			if (-1 < pos) {
				return false;
			}
			else {
				throw e;
			}
		}
		finally {
			if (st != null)
				st.close();
			if (con != null)
				con.close();
		}
	}	
	
	@Override
	protected boolean renameTable(String oldName, String newName) throws SQLException {
		// Returns true or throws; there is no false result.
		UpgradeUtils.executeUpdate("RENAME TABLE " + oldName + " TO " + newName, null);
		log.info(" - table " + oldName + " was renamed to " + newName);
		return true;
	}
	
	@Override
	protected boolean copyBranchRows(String tableName,
							  String branchColumnName,
							  String oldBranchId,
							  String newBranchId,
							  String tableExtraCond) throws SQLException {
		// Delegates to UpgradeUtils.replaceStringInColumn, passing the old and new branch ids and
		// the extra condition through unchanged.
		return UpgradeUtils.replaceStringInColumn(tableName,
									  branchColumnName,
									  oldBranchId,
									  newBranchId,
									  tableExtraCond);
	}
	
	@Override
	public boolean upgradeFromVersion(int version) throws SQLException {
		// databases older than version 17 are not upgraded
		if (17 > version) {
			return false;
		}
		else {
			return super.upgradeFromVersion(version);
		}
	}
	
		
	//------ PRIVATE METHODS FOR UPGRADE ------------------------------------------------------
	
	private void dropIndexes(IndexList indexes) {
		// Drops each listed index in turn. A failed drop does not stop the rest, because dropIndex
		// catches its own exceptions.
		for (int i = 0; i < indexes.size(); i++) {
			IndexSpec ix = indexes.getIndex(i);
			this.dropIndex(ix.getTableName(), ix.getIndexName());
		}
	}
	
	private void copyTableData(TableRebuildSpec table, String tableName) throws SQLException {

		Connection con = null;
		PreparedStatement selectSt = null;
		PreparedStatement insertSt = null;
		ResultSet rst = null;
		// Reads every row of the spec's table and inserts it into tableName without the spec's
		// column. The target table must therefore have the same columns in the same order, minus
		// that one.
		String select = "SELECT * FROM " + table.getTableName();
		String insert = "INSERT INTO " + tableName + " VALUES (";
		String deleteColumn = table.getColumnName();

		ColumnList columns = table.getColumns();
	
		try {
			con = ConnectionPool2.getConnection();
			selectSt = con.prepareStatement(select);
			rst = selectSt.executeQuery();
			ResultSetMetaData md = rst.getMetaData();
			int cols = md.getColumnCount();
			int delCol = 0;
			for (int i = 1; i <= cols; i++) {
				if (md.getColumnName(i).equalsIgnoreCase(deleteColumn)) {
					delCol = i;
					break;
				}
			}
			// Asks for cols - 1 placeholders, one for each source column except the removed one.
			insertSt = con.prepareStatement(insert + Utilities.repeat("?", (cols - 1) , ", ") + ")");
				
			while (rst.next()) {
				for (int i = 1; i <= cols; i++) {
					Object o = rst.getObject(i);
					if (i != delCol) {
						// parameter indexes after the removed column shift down by one
						int pInx= (i < delCol) ? i : (i-1);
						if (o == null) {
							
							// set a null.
							ColumnDef cd = columns.getColumn(i - 1);
							int sqlType = 0;
							switch (cd.getDataType()) {
								case ColumnDef.TYPE_BIGINT :
									sqlType = Types.BIGINT;
									break;
								case ColumnDef.TYPE_VARCHAR :
									sqlType = Types.VARCHAR;
									break;
								case ColumnDef.TYPE_DOUBLE :
									sqlType = Types.DOUBLE;
									break;
								case ColumnDef.TYPE_INTEGER :
									sqlType = Types.INTEGER;
									break;
								case ColumnDef.TYPE_CLOB :
									sqlType = Types.LONGVARCHAR;
									break;
								default :
									break;

							}
							insertSt.setNull(pInx, sqlType);
						}
						else {
							insertSt.setObject(pInx, o);
						}
					}
				}
				// Each row is inserted on its own. The finally block closes the result set, both
				// statements and the connection, even when an insert throws.
				insertSt.execute();
			}
		}
		finally {
			if (rst != null)
				rst.close();
			if (selectSt != null)
				selectSt.close();
			if (insertSt != null)
				insertSt.close();
			if (con != null)
				con.close();
		}
	}
}
