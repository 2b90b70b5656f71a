package com.bridalix.survey.upgrade;

import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The UpgradeDB2 class contains functionality for database upgrade for the
 * IBM DB/2 database.
 */
public class UpgradeDB2 extends DatabaseUpgrader {

    /**
     * DB2 dialect of the upgrader. The column type strings below feed the generic table builders,
     * and the upgradeTo methods use DB2 syntax: RENAME TABLE, DROP FOREIGN KEY, and catalog
     * lookups in SYSIBM.SYSINDEXES.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.upgrade.UpgradeDB2");

	@Override
	public String createTableCommand() {
		// The rebuild methods prepend this to the temporary table's name and column list.
		return "CREATE TABLE";	}

	@Override
	public String longColumnType() {
          return "bigint";
	}

	@Override
	public String intColumnType() {
          return "integer";
	}

	@Override
	public String varcharColumnType() {
          return "varchar";
	}

	@Override
	public String sizedVarcharColumnType(int size) {
          // For example, size 255 gives "varchar(255)".
          return "varchar(" + size + ")";
	}

   @Override
   public String doubleColumnType() {
            return "double";
   }

	@Override
	public String clobColumnType() {
          // Large text columns use DB2 long varchar. The table definitions in the upgradeTo
          // methods spell out the same type.
          return "long varchar";
	}

	/**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
	@Override
	protected boolean upgradeTo60Beta1(Connection conn) throws SQLException {
      // The superclass steps decide the result. Nothing DB2-specific is added for this version.
      boolean changed = super.upgradeTo60Beta1(conn);
      changed |= false;

      if (!changed) {
   		log.info(" - no upgrade needed.");
      }
      return changed;
   }

	/**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean upgradeTo523(Connection conn) throws SQLException {
  	  boolean changed = false;

       //drop the dropdown table if needed!
       int type = com.bridalix.survey.upgrade.UpgradeUtils.getColumnType("OPS_Dropdown", "QuestionId");
       // The table is rebuilt only when getColumnType reports a type code other than 2 for
       // OPS_Dropdown.QuestionId.
       if (type != 2) {

			//create a new table and copy all the data
			String tempTable = "OPS_DropdownTemp";
			// The temporary table must list every OPS_Dropdown column that is to survive. Only the
			// eight selected columns are copied.
			String tableStmt = "CREATE TABLE " + tempTable + " ("+
                      "\tDropdownId bigint not null primary key,"+
                      "\tDropdownName varchar(255),"+
                      "\tDropdownLabel varchar(255),"+
                      "\tMultipleOn varchar(5),"+
                      "\tDropdownSize int,"+
                      "\tSortOn varchar(5),"+
                      "\tQuestionId bigint,"+
                      "\tDropdownType int)";
			UpgradeUtils.createTable(tempTable, tableStmt);
			String select = "SELECT DropdownId, DropdownName, DropdownLabel, MultipleOn, DropdownSize, " +
                        "SortOn, QuestionId, DropdownType FROM OPS_Dropdown";
			PreparedStatement s = null, ins = null;
			ResultSet r = null;
			try {
				s = conn.prepareStatement(select);
				r = s.executeQuery();

				String insStmt = "INSERT INTO " + tempTable + " (DropdownId, DropdownName, DropdownLabel, "+
                           "MultipleOn, DropdownSize, SortOn, QuestionId, DropdownType) " +
									"VALUES\t(?, ?, ?, ?, ?, ?, ?, ?) ";
				ins = conn.prepareStatement(insStmt);
				while (r.next()) {
					ins.setLong(1, r.getLong(1));
					ins.setString(2, r.getString(2));
					ins.setString(3, r.getString(3));
					ins.setString(4, r.getString(4));
					// getInt returns 0 for SQL NULL, so a null DropdownSize or DropdownType is
					// copied as 0.
					ins.setInt(5, r.getInt(5));
					ins.setString(6, r.getString(6));
					// QuestionId is read as text and parsed into a long. A NULL is copied as
					// null. A non-numeric value throws NumberFormatException, which the catch
					// below handles like any other failure.
					String questionId = r.getString(7);
					if (questionId == null) {
						ins.setNull(7, Types.BIGINT);
					} else {
						ins.setLong(7, (new Long(questionId)).longValue());
					}
					ins.setInt(8, r.getInt(8));
					ins.execute();
				}

			} catch (Exception e) {
                     // OPS_Dropdown is dropped only after this try completes. On any failure,
                     // including a parse error, the original table and its data stay in place.
                     // Only the partial temporary table is removed, and the exception is rethrown.
                     UpgradeUtils.dropTable(tempTable);
					throw e;
			} finally {
				if (r != null){
					r.close();
				}
				if (s != null){
					s.close();
				}
				if (ins != null){
					ins.close();
				}
			}
			//delete the old table
			UpgradeUtils.dropTable("OPS_Dropdown");
			//rename the temp table to the original
			renameTable(tempTable, "OPS_Dropdown");
      	//now need to add all indexes, keys and constraints for OPS_Dropdown
      	String key = "OPS_FK14";
         // These keys are created after OPS_Dropdown has been dropped and the temporary table
         // renamed, so they reference the final table.
         String table = "OPS_DropdownItem";
         String column = "DropdownId";
         String foreign = "OPS_Dropdown";
         String foreignColumn = "DropdownId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         key = "OPS_FK21";
         table = "OPS_QuestionDropdown";
         column = "DropdownId";
         foreign = "OPS_Dropdown";
         foreignColumn = "DropdownId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         key = "OPS_FK25";
         table = "OPS_QuestionMatrixCell";
         column = "DropdownId";
         foreign = "OPS_Dropdown";
         foreignColumn = "DropdownId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         key = "OPS_FK32";
         table = "OPS_DropdownItem";
         column = "DropdownId";
         foreign = "OPS_Dropdown";
         foreignColumn = "DropdownId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         // The QuestionId index is recreated on the rebuilt table.
         String indexName = "Dropdown_Questio1";
         table = "OPS_Dropdown";
         column = "QuestionId";
         UpgradeUtils.createIndex(indexName, table, column);

  		   changed = true;

         log.info(" Column QuestionId in OPS_Dropdown was changed to bigint");
      }

      //make the following columns not allow nulls:
      //OPS_BranchRatingOption (Value)
      //OPS_BranchMultipleOption (Value)
      //OPS_BranchMatrixOption (ColumnValue, RowValue)
      //OPS_ResponseMultipleOption (OptionIndex)
      //OPS_ResponseEssay (FieldIndex)
      //OPS_ValidatorAttribute (AttributeKey)
      //OPS_ResourcePermission (ResourceType, ResourceId, UserId)
      changed |= upgradeNotNullColumns(conn);
      // The superclass step is called first so that || cannot short-circuit past it once this
      // class has already changed something.
      changed = super.upgradeTo523(conn) || changed;

      if (!changed) {
   		log.info(" - no upgrade needed.");
      }
   	return changed;
   }

   /**
    * Each block below rebuilds one table independently by the same pattern: create the temporary
    * table, copy, drop the original, rename, then recreate keys and indexes. Any one block that
    * runs makes the result true.
    */
   private boolean upgradeNotNullColumns(Connection conn) throws SQLException {
      boolean changed = false;
      String table;
      String column;
      String tempTable;
    	String tableStmt;
      PreparedStatement s, ins;
      String select;
      ResultSet r;

      //OPS_BranchRatingOption (Value)
      table = "OPS_BranchRatingOption";
      column = "Value";
      int nullableType = UpgradeUtils.isColumnNullable(table, column);
      // Both columnNullable and columnNullableUnknown trigger the rebuild. Only columnNoNulls
      // skips it, so once a table is rebuilt a later run leaves it alone.
      if (nullableType != DatabaseMetaData.columnNoNulls) {
   		tempTable = "OPS_BranchRatingOptionTemp";
   		// The temporary table holds the full new layout. Only the three selected columns are
   		// copied across.
   		tableStmt = "CREATE TABLE " + tempTable + " (" + //NOT NULL
	   						"\tValue int not null," +
		   					"\tBranchRatingId bigint not null," +
   							"\tQuestionRatingId bigint not null)";
	   	UpgradeUtils.createTable(tempTable, tableStmt);

	   	select = "SELECT Value, BranchRatingId, QuestionRatingId FROM OPS_BranchRatingOption";
   		s = null;
         ins = null;
         r = null;
   		String insStmt = "INSERT INTO " + tempTable + " (Value, BranchRatingId, QuestionRatingId) " +
							   "VALUES (?, ?, ?)";
   		try {
   			s = conn.prepareStatement(select);
   			r = s.executeQuery();
           ins = conn.prepareStatement(insStmt);

   			while (r.next()) {
   				// getInt and getLong return 0 for SQL NULL, so a null Value is written as 0 and
   				// meets the new NOT NULL rule.
   				ins.setInt(1, r.getInt(1));
   				ins.setLong(2, r.getLong(2));
   				ins.setLong(3, r.getLong(3));
   				ins.execute();
   			}

   		} catch (Exception e) {
   			// The original table is dropped only after this try, so a failure leaves it intact.
   			// Only the partial temporary table is removed before rethrowing.
   			UpgradeUtils.dropTable(tempTable);
   			throw e;
   		} finally {
   			if (r != null)
   				r.close();
   			if (s != null)
   				s.close();
            if (ins != null)
               ins.close();
   		}

   		// The original must be gone before the rename, because RENAME TABLE cannot take a name
   		// that is still in use.
   		UpgradeUtils.dropTable("OPS_BranchRatingOption");
   		renameTable("OPS_BranchRatingOptionTemp", "OPS_BranchRatingOption");

         //OPS_BranchRatingOption key(s) and indexes
         String key = "OPS_FK12";
         // Keys and indexes are recreated after the rename so they belong to the final table name.
         table = "OPS_BranchRatingOption";
         column = "BranchRatingId";
         String foreign = "OPS_BranchRating";
         String foreignColumn = "BranchRatingId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         key = "OPS_FK13";
         table = "OPS_BranchRatingOption";
         column = "BranchRatingId";
         foreign = "OPS_QuestionRating";
         foreignColumn = "BranchRatingId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         String indexName = "BranchRatingOpti1";
         table = "OPS_BranchRatingOption";
         column = "BranchRatingId";
         UpgradeUtils.createIndex(indexName, table, column);

         indexName = "BranchRatingOpti2";
         table = "OPS_BranchRatingOption";
         column = "QuestionRatingId";
         UpgradeUtils.createIndex(indexName, table, column);

         log.info(" Column Value in OPS_BranchRatingOption was set to not allow nulls");
         changed = true;
      }

      //OPS_BranchMultipleOption (Value)
      table = "OPS_BranchMultipleOption";
      column = "Value";
      nullableType = UpgradeUtils.isColumnNullable(table, column);
   	if (nullableType != DatabaseMetaData.columnNoNulls) {
   		tempTable = "OPS_BranchMultipleOptionTemp";
   		tableStmt = "CREATE TABLE " + tempTable + " (" +
	   						"\tValue int not null," +
		   					"\tBranchMultipleId bigint not null," +
   							"\tQuestionMultipleId bigint not null)";
	   	UpgradeUtils.createTable(tempTable, tableStmt);

	   	select = "SELECT Value, BranchMultipleId, QuestionMultipleId FROM OPS_BranchMultipleOption";
   		s = null;
         ins = null;
         r = null;
   		String insStmt = "INSERT INTO " + tempTable + " (Value, BranchMultipleId, QuestionMultipleId) " +
							   "VALUES (?, ?, ?)";
   		try {
   			s = conn.prepareStatement(select);
   			r = s.executeQuery();
            ins = conn.prepareStatement(insStmt);

   			while (r.next()) {
   				// getInt of a null Value gives 0, which is what the NOT NULL column then holds.
   				ins.setInt(1, r.getInt(1));
   				ins.setLong(2, r.getLong(2));
   				ins.setLong(3, r.getLong(3));
   				ins.execute();
   			}

   		} catch (Exception e) {
   			UpgradeUtils.dropTable(tempTable);
   			throw e;
   		} finally {
   			if (r != null)
   				r.close();
   			if (s != null)
   				s.close();
            if (ins != null)
               ins.close();
   		}

   		UpgradeUtils.dropTable("OPS_BranchMultipleOption");
   		renameTable(tempTable, "OPS_BranchMultipleOption");

         //OPS_BranchMultipleOption key and indexes
         String key = "OPS_FK8";
         table = "OPS_BranchMultipleOption";
         column = "BranchMultipleId";
         String foreign = "OPS_BranchMultiple";
         String foreignColumn = "BranchMultipleId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         key = "OPS_FK9";
         table = "OPS_BranchMultipleOption";
         column = "BranchMultipleId";
         foreign = "OPS_QuestionMultiple";
         foreignColumn = "BranchMultipleId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         String indexName = "BranchMultipleOp1";
         table = "OPS_BranchMultipleOption";
         column = "BranchMultipleId";
         UpgradeUtils.createIndex(indexName, table, column);

         indexName = "BranchMultipleOp2";
         table = "OPS_BranchMultipleOption";
         column = "QuestionMultipleId";
         UpgradeUtils.createIndex(indexName, table, column);

         log.info(" Column Value in OPS_BranchMultipleOption was set to not allow nulls");
         changed = true;
      }

      //OPS_BranchMatrixOption (ColumnValue)
      //OPS_BranchMatrixOption (RowValue)
      table = "OPS_BranchMatrixOption";
      column = "ColumnValue";
      nullableType = UpgradeUtils.isColumnNullable(table, column);
      String column2 = "RowValue";
      int nullableType2 = UpgradeUtils.isColumnNullable(table, column2);

   	// If either matrix column allows nulls, the table is rebuilt with both columns NOT NULL.
   	if ((nullableType != DatabaseMetaData.columnNoNulls) || (nullableType2 != DatabaseMetaData.columnNoNulls)) {
   		tempTable = "OPS_BranchMatrixOptionTemp";
   		tableStmt = "CREATE TABLE " + tempTable + " ("+
	   						"\tColumnValue int not null," +
		   					"\tRowValue int not null," +
   							"\tBranchMatrixId bigint not null," +
   							"\tQuestionMatrixId bigint not null)";
	   	UpgradeUtils.createTable(tempTable, tableStmt);

	   	select = "SELECT ColumnValue, RowValue, BranchMatrixId, QuestionMatrixId FROM OPS_BranchMatrixOption";
   		s = null;
         ins = null;
         r = null;
   		String insStmt = "INSERT INTO " + tempTable;
   		insStmt += " (ColumnValue, RowValue, BranchMatrixId, QuestionMatrixId) VALUES (?, ?, ?, ?)";
   		try {
   			s = conn.prepareStatement(select);
            r = s.executeQuery();
            ins = conn.prepareStatement(insStmt);

   			while (r.next()) {
   				// Nulls in ColumnValue or RowValue are written as 0, because getInt returns 0 for
   				// SQL NULL.
   				ins.setInt(1, r.getInt(1));
   				ins.setInt(2, r.getInt(2));
   				ins.setLong(3, r.getLong(3));
   				ins.setLong(4, r.getLong(4));
   				ins.execute();
   			}
   		} catch (Exception e) {
   			UpgradeUtils.dropTable(tempTable);
   			throw e;
   		} finally {
   			if (r != null)
   				r.close();
   			if (s != null)
   				s.close();
            if (ins != null)
               ins.close();
   		}

   		//delete the old table
   		UpgradeUtils.dropTable("OPS_BranchMatrixOption");

   		//rename the tempTable to the original name
   		renameTable(tempTable, "OPS_BranchMatrixOption");

         //OPS_BranchMatrixOption key(s)
         String key = "OPS_FK5";
         table = "OPS_BranchMatrixOption";
         column = "BranchMatrixId";
         String foreign = "OPS_BranchMatrix";
         String foreignColumn = "BranchMatrixId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         key = "OPS_FK6";
         table = "OPS_BranchMatrixOption";
         column = "BranchMatrixId";
         foreign = "OPS_QuestionMatrix";
         foreignColumn = "BranchMatrixId";
         UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

         String indexName = "BranchMatrixOpti1";
         table = "OPS_BranchMatrixOption";
         column = "QuestionMatrixId";
         UpgradeUtils.createIndex(indexName, table, column);

         indexName = "BranchMatrixOpti2";
         table = "OPS_BranchMatrixOption";
         column = "BranchMatrixId";
         UpgradeUtils.createIndex(indexName, table, column);

         log.info(" Columns ColumnValue and RowValue in OPS_BranchMatrixOption were set to not allow nulls");
         changed = true;
      }

      //OPS_ResponseMultipleOption (OptionIndex)
      table = "OPS_ResponseMultipleOption";
      column = "OptionIndex";
      nullableType = UpgradeUtils.isColumnNullable(table, column);
      if (nullableType != DatabaseMetaData.columnNoNulls) {
   			tempTable = "OPS_ResponseMultipleOptionTemp";
         // OptionIndex becomes a NOT NULL smallint. A null is copied as 0 through getInt.
         tableStmt = "CREATE TABLE " + tempTable + "(" +//NOT NULL
                        "\tResponseMultipleOptionId bigint not null primary key," +
   						"\tQuestionId bigint NOT NULL," +
   						"\tRespondentId bigint NOT NULL," +
   						"\tOptionIndex smallint NOT NULL)";

   			UpgradeUtils.createTable(tempTable, tableStmt);
   			select = "SELECT ResponseMultipleOptionId, QuestionId, RespondentId, OptionIndex FROM OPS_ResponseMultipleOption";
   			s = null;
            ins = null;
            r = null;
    			String insStmt = "INSERT INTO " + tempTable;
    			insStmt += " (ResponseMultipleOptionId, QuestionId, RespondentId, OptionIndex)";
    			insStmt += " VALUES (?, ?, ?, ?)";

    			try {
   				s = conn.prepareStatement(select);
   				r = s.executeQuery();
               ins = conn.prepareStatement(insStmt);
   				while (r.next()) {
   					ins.setLong(1, r.getLong(1));
   					ins.setLong(2, r.getLong(2));
   					ins.setLong(3, r.getLong(3));
   					ins.setInt(4, r.getInt(4));
   					ins.execute();
   				}

   			}catch (Exception e) {
   				UpgradeUtils.dropTable(tempTable);
   				throw e;
   			} finally {
   				if (r != null)
   					r.close();
   				if (s != null)
   					s.close();
               if (ins != null)
                  ins.close();
   			}

   			//delete the old table
   			UpgradeUtils.dropTable("OPS_ResponseMultipleOption");

   			//rename the tempTable to the original name
   			renameTable(tempTable, "OPS_ResponseMultipleOption");

            //OPS_ResponseMultipleOption key(s) and index(es)
            String key = "OPS_FK59";
            table = "OPS_ResponseMultipleOption";
            column = "QuestionId";
            String foreign = "OPS_Question";
            String foreignColumn = "QuestionId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            key = "OPS_FK60";
            table = "OPS_ResponseMultipleOption";
            column = "RespondentId";
            foreign = "OPS_Respondent";
            foreignColumn = "RespondentId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            key = "OPS_FK63";
            table = "OPS_ResponseMultipleOptionNum";
            // The child tables' keys are recreated to point at the rebuilt
            // OPS_ResponseMultipleOption.
            column = "ResponseMultipleOptionId";
            foreign = "OPS_ResponseMultipleOption";
            foreignColumn = "ResponseMultipleOptionId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            key = "OPS_FK66";
            table = "OPS_ResponseMultipleOptionText";
            column = "ResponseMultipleOptionId";
            foreign = "OPS_ResponseMultipleOption";
            foreignColumn = "ResponseMultipleOptionId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            String indexName = "ResponseMultiple5";
            table = "OPS_ResponseMultipleOption";
            column = "RespondentId, QuestionId";
            UpgradeUtils.createIndex(indexName, table, column);

            indexName = "ResponseMultiple2";
            table = "OPS_ResponseMultipleOption";
            column = "QuestionId, OptionIndex";
            UpgradeUtils.createIndex(indexName, table, column);

            log.info(" Columns OptionIndex in OPS_ResponseMultipleOption was set to not allow nulls");
   			changed = true;
      }

      //(OPS_ResponseEssay) FieldIndex
      table = "OPS_ResponseEssay";
      column = "FieldIndex";
      nullableType = UpgradeUtils.isColumnNullable(table, column);
   	if (nullableType != DatabaseMetaData.columnNoNulls) {
   		tempTable = "OPS_ResponseEssayTemp";
         // FieldIndex becomes a NOT NULL smallint. A null is copied as 0 through getInt.
         tableStmt = "CREATE TABLE " + tempTable + "("+//NOT NULL
                        "\tResponseEssayId bigint not null primary key," +
   						"\tQuestionId bigint NOT NULL," +
   						"\tRespondentId bigint NOT NULL," +
   						"\tFieldIndex smallint NOT NULL)";

   			UpgradeUtils.createTable(tempTable, tableStmt);
   			select = "SELECT ResponseEssayId, QuestionId, RespondentId, FieldIndex FROM OPS_ResponseEssay";
   			s = null;
            ins = null;
            r = null;
   			String insStmt = "INSERT INTO " + tempTable;
   			insStmt += " (ResponseEssayId, QuestionId, RespondentId, FieldIndex)";
   			insStmt += " VALUES (?, ?, ?, ?)";

   			try {
   				s = conn.prepareStatement(select);
   				r = s.executeQuery();
               ins = conn.prepareStatement(insStmt);
   				while (r.next()) {
   					ins.setLong(1, r.getLong(1));
   					ins.setLong(2, r.getLong(2));
   					ins.setLong(3, r.getLong(3));
   					ins.setInt(4, r.getInt(4));
   					ins.execute();
   				}

   			} catch (Exception e) {
   				UpgradeUtils.dropTable(tempTable);
   				throw e;
   			} finally {
   				if (r != null)
   					r.close();
   				if (s != null)
   					s.close();
               if (ins != null)
                  ins.close();
   			}

   			//delete the old table
   			UpgradeUtils.dropTable("OPS_ResponseEssay");

   			//rename the tempTable to the original name
   			renameTable(tempTable, "OPS_ResponseEssay");

            //(OPS_ResponseEssay) key(s) and index(es)
            String key = "OPS_FK41";
            table = "OPS_ResponseEssay";
            column = "QuestionId";
            String foreign = "OPS_Question";
            String foreignColumn = "QuestionId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            key = "OPS_FK42";
            table = "OPS_ResponseEssay";
            column = "RespondentId";
            foreign = "OPS_Respondent";
            foreignColumn = "RespondentId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            key = "OPS_FK45";
            // The child tables' keys are recreated to point at the rebuilt OPS_ResponseEssay.
            table = "OPS_ResponseEssayNum";
            column = "ResponseEssayId";
            foreign = "OPS_ResponseEssay";
            foreignColumn = "ResponseEssayId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            key = "OPS_FK48";
            table = "OPS_ResponseEssayText";
            column = "ResponseEssayId";
            foreign = "OPS_ResponseEssay";
            foreignColumn = "ResponseEssayId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            String indexName = "ResponseEssay1";
            table = "OPS_ResponseEssay";
            column = "RespondentId";
            UpgradeUtils.createIndex(indexName, table, column);

            indexName = "ResponseEssay_Qu1";
            table = "OPS_ResponseEssay";
            column = "QuestionId, FieldIndex";
            UpgradeUtils.createIndex(indexName, table, column);

            log.info(" Column FieldIndex in OPS_ResponseEssay was set to not allow nulls");
   			changed = true;
      }

      //(OPS_ValidatorAttribute) AttributeKey
      table = "OPS_ValidatorAttribute";
      column = "AttributeKey";
      nullableType = UpgradeUtils.isColumnNullable(table, column);
   	if (nullableType != DatabaseMetaData.columnNoNulls) {
   			tempTable = "OPS_ValidatorAttributeTemp";
    			// OPS_ValidatorAttribute is first created by upgradeTo50 with a nullable
    			// AttributeKey, and this block tightens that column.
    			tableStmt = "CREATE TABLE " + tempTable + " ("+ //NOT NULL
   						"\tValidatorAttributeId bigint NOT NULL PRIMARY KEY," +
                      "\tAttributeKey varchar(255) NOT NULL," +
   						"\tAttributeValue varchar(255)," +
   						"\tValidatorId bigint NOT NULL)";

   			UpgradeUtils.createTable(tempTable, tableStmt);
   			select = "SELECT ValidatorAttributeId, AttributeKey, AttributeValue, ValidatorId FROM OPS_ValidatorAttribute";
   			s = null;
            ins = null;
            r = null;
   			String insStmt = "INSERT INTO " + tempTable;
   			insStmt += " (ValidatorAttributeId, AttributeKey, AttributeValue, ValidatorId)";
   			insStmt += " VALUES (?, ?, ?, ?)";

   			try {
   				s = conn.prepareStatement(select);
   				r = s.executeQuery();
               ins = conn.prepareStatement(insStmt);
   				while (r.next()) {
   					ins.setLong(1, r.getLong(1));
   					// getString keeps SQL NULL as null. A row with a null AttributeKey fails the
   					// insert into the NOT NULL column, and the catch then drops the temporary
   					// table and leaves the original.
   					ins.setString(2, r.getString(2));
   					ins.setString(3, r.getString(3));
   					ins.setLong(4, r.getLong(4));
   					ins.execute();
   				}

   			} catch (Exception e) {
   				UpgradeUtils.dropTable(tempTable);
   				throw e;
   			} finally {
   				if (r != null)
   					r.close();
   				if (s != null)
   					s.close();
               if (ins != null)
                  ins.close();
   			}

   			//delete the old table
   			UpgradeUtils.dropTable("OPS_ValidatorAttribute");

   			//rename the tempTable to the original name
   			renameTable(tempTable, "OPS_ValidatorAttribute");

            //(OPS_ValidatorAttribute) key(s) and index(es)
            String key = "OPS_FK92";
            table = "OPS_ValidatorAttribute";
            column = "ValidatorId";
            String foreign = "OPS_Validator";
            String foreignColumn = "ValidatorId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            String indexName = "ValidatorAttr1";
            table = "OPS_ValidatorAttribute";
            column = "ValidatorId";
            UpgradeUtils.createIndex(indexName, table, column);

            log.info(" Column UserId in OPS_ValidatorAttribute was set to not allow nulls");
   			changed = true;
      }

      //(OPS_ResourcePermission) ResourceType, ResourceId and UserId
      table = "OPS_ResourcePermission";
      column = "ResourceType";
      nullableType = UpgradeUtils.isColumnNullable(table, column);
      column2 = "ResourceId";
      int nullableType3 = UpgradeUtils.isColumnNullable(table, column2);
      String column3 = "UserId";
      int nullableType4 = UpgradeUtils.isColumnNullable(table, column3);

   	// If any of the three columns allows nulls, the table is rebuilt with all three set to NOT
   	// NULL.
   	if ((nullableType != DatabaseMetaData.columnNoNulls) || (nullableType3 != DatabaseMetaData.columnNoNulls) || (nullableType4 != DatabaseMetaData.columnNoNulls)) {
   			tempTable = "OPS_ResourcePermissionTemp";
            tableStmt = "CREATE TABLE " + tempTable + "(" + //NOT NULL
   						"\tResourcePermissionId bigint not null primary key," +
                      "\tResourceType integer not null," +
   						"\tResourceId bigint not null," +
   						"\tPermissionList varchar(255)," +
   						"\tUserId bigint not null)";

                UpgradeUtils.createTable(tempTable, tableStmt);
   			select = "SELECT ResourcePermissionId, ResourceType, ResourceId, PermissionList, UserId FROM OPS_ResourcePermission";
   			s = null;
            ins = null;
            r = null;
   			String insStmt = "INSERT INTO " + tempTable;
   			insStmt += " (ResourcePermissionId, ResourceType, ResourceId, PermissionList, UserId)";
   			insStmt += " VALUES (?, ?, ?, ?, ?)";

   			try {
   				s = conn.prepareStatement(select);
   				r = s.executeQuery();
               ins = conn.prepareStatement(insStmt);
   				while (r.next()) {
   					ins.setLong(1, r.getLong(1));
   					// getInt and getLong give 0 for null ResourceType, ResourceId or UserId.
   					// PermissionList keeps its nulls through getString.
   					ins.setInt(2, r.getInt(2));
   					ins.setLong(3, r.getLong(3));
   					ins.setString(4, r.getString(4));
   					ins.setLong(5, r.getLong(5));
   					ins.execute();
   				}

   			} catch (Exception e) {
                     UpgradeUtils.dropTable(tempTable);
   					throw e;
   			} finally {
   				if (r != null)
   					r.close();
   				if (s != null)
   					s.close();
   				if (ins != null)
   					ins.close();
   			}
   			//delete the old table
   			UpgradeUtils.dropTable("OPS_ResourcePermission");
   			//rename the tempTable to the original name
   			renameTable(tempTable, "OPS_ResourcePermission");

            //(OPS_ResourcePermission) key(s) and index(es)
            String key = "OPS_FK37";
            table = "OPS_ResourcePermission";
            column = "UserId";
            String foreign = "OPS_User";
            String foreignColumn = "UserId";
            UpgradeUtils.createForeignKey(key, table, column, foreign, foreignColumn);

            String indexName = "ResourcePermissi1";
            table = "OPS_ResourcePermission";
            column = "UserId";
            UpgradeUtils.createIndex(indexName, table, column);

            log.info(" Columns ResourceType, ResourceId and UserId in OPS_ResourcePermission were set to not allow nulls");
   			changed = true;
      }
      return changed;
   }

   /**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean upgradeTo522(Connection conn) throws SQLException {
  	  boolean changed = false;

      //search for trash folder
      String select = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -4";
      //if not exists -> create it
      String insert = "INSERT INTO OPS_SurveyGroup(SurveyGroupId, GroupTitle, ParentGroupId) values (-4, 'Trash folder', 0)";
      // The folder row with the fixed id -4 is inserted only when it is missing, so repeated runs
      // never add a second one.
      if (!UpgradeUtils.recordExists(select)) {
      	UpgradeUtils.executeUpdate(insert, null);
   		log.info(" - trash folder inserted");
         changed = true;
      }

   	if (!changed) {
   		log.info(" - no upgrade needed.");
    	}

   	return changed;
   }

   /**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean upgradeTo52(Connection conn) throws SQLException {
      boolean changed = false;

      //search for OPS_InviteeAttribute table
   	String selectStr = "SELECT * FROM OPS_InviteeAttribute";
      //if not exists -> create it
      String insertStr = "CREATE TABLE OPS_InviteeAttribute(";
      insertStr = insertStr + "\tInviteeAttributeId bigint not null primary key,";
      insertStr = insertStr + "\tAttributeName varchar(30) not null,";
      insertStr = insertStr + "\tStringValue varchar(255),";
      insertStr = insertStr + "\tInviteeId bigint not null,";
   	insertStr = insertStr + "\tInvitationId  bigint not null)";

      String keyStr = "ALTER TABLE OPS_InviteeAttribute ADD CONSTRAINT OPS_FK97 FOREIGN KEY ";
      keyStr = keyStr + "\t(InviteeId) REFERENCES OPS_Invitee (InviteeId)";

      // exists is used as a probe for the table. The CREATE runs only when it reports false.
      if (!UpgradeUtils.exists(selectStr, null)){
   		UpgradeUtils.executeUpdate(insertStr, null);
      	log.info(" - new table OPS_InviteAttribute is added");
      	changed = true;
      }

   	// The key is attempted on every run, even when the table already existed. Any failure is
   	// ignored, and changed is set only after a successful ALTER.
   	try {
      	UpgradeUtils.executeUpdate(keyStr, null);
      	log.info(" - foreign key OPS_FK97 is added");
      	changed = true;
	   }
	   catch (Exception e){
	   	//ignored; the key may already exist
   	}

      //search for AttributesExist column in OPS_Invitee table
   	selectStr = "SELECT AttributesExist FROM OPS_Invitee";
      //if not exists -> add column
      insertStr = "ALTER TABLE OPS_Invitee ADD AttributesExist VARCHAR(5)";
      if (!UpgradeUtils.exists(selectStr, null)){
   		UpgradeUtils.executeUpdate(insertStr, null);
      	log.info(" - column AttributesExist is added to OPS_Invitee table.");
      	changed = true;
      }

      //add index InviteeAttribute_1 in OPS_InviteeAttribute
   	selectStr = "SELECT NAME FROM SYSIBM.SYSINDEXES WHERE UPPER(NAME) = UPPER('InviteeAttribute_1')";
      insertStr = "CREATE INDEX InviteeAttribute_1 ON OPS_InviteeAttribute(InviteeId)";
      //if not exists -> create it
      if (!UpgradeUtils.recordExists(selectStr)){
         UpgradeUtils.executeUpdate(insertStr, null);
         log.info(" - index InviteeAttribute_1 is added");
         changed = true;
      }

      //search for User_Login index
   	selectStr = "SELECT NAME FROM SYSIBM.SYSINDEXES WHERE UPPER(NAME) = UPPER('User_Login')";
      insertStr = "CREATE INDEX User_Login ON OPS_User(Login)";
      //if not exists -> create it
      if (!UpgradeUtils.recordExists(selectStr)){
   	   UpgradeUtils.executeUpdate(insertStr, null);
   		log.info(" - index User_Login is added");
         changed = true;
      }


      selectStr = "SELECT * from OPS_SequenceID WHERE IdType=53";
      insertStr = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (53, 1)"; //new type sequence for table OPS_Invitee

      // Id type 53 is seeded with Id 1 only when no row exists, so an existing counter is never
      // reset.
      if (!UpgradeUtils.recordExists(selectStr)){
   	   UpgradeUtils.executeUpdate(insertStr, null);
   		log.info(" - sequence id (53) for OPS_Invitee is added.");
         changed = true;
      }

   	if (!changed) {
   		log.info(" - no upgrade needed.");
      }
   	return changed;
   }

   /**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean upgradeTo51(Connection conn) throws SQLException {
  	  boolean changed = false;

      //search for RelationKey column in OPS_Question table
      String selectStr = "SELECT RelationKey FROM OPS_Question";
      //if not exists -> add column
      String insertStr = "ALTER TABLE OPS_Question ADD RelationKey VARCHAR(10)";
      // The column is added only when the probing SELECT reports it missing.
      if (!UpgradeUtils.exists(selectStr, null)){
      	UpgradeUtils.executeUpdate(insertStr, null);
   		log.info(" - column RelationKey is added to OPS_Question table.");
      	changed = true;
      }

      if (!changed) {
   		log.info(" - no upgrade needed.");
      }
   	return changed;
   }

   /**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean upgradeTo51Beta(Connection conn) throws SQLException {
      boolean changed = false;

      //search for LanguageCode column in OPS_Respondent table
      String languageCodeSelectString = "SELECT LanguageCode FROM OPS_Respondent";
      //if not exists -> add column
      String languageCodeInsertString = "ALTER TABLE OPS_Respondent ADD LanguageCode varchar(10)";
      if (!UpgradeUtils.exists(languageCodeSelectString, null)){
         	UpgradeUtils.executeUpdate(languageCodeInsertString, null);
            log.info(" - column LanguageCode is added to OPS_Respondent table.");
         	changed = true;
      }

      //search for ParentId column in OPS_Survey table
      String selectString = "SELECT ParentId FROM OPS_Survey";
      //if not exists -> add column
      String insertString = "ALTER TABLE OPS_Survey ADD ParentId bigint";
      if (!UpgradeUtils.exists(selectString, null)){
      	UpgradeUtils.executeUpdate(insertString, null);
   		log.info(" - column ParentId is added to OPS_Survey table.");
      	changed = true;
      }
   	String key = "ALTER TABLE OPS_Survey ADD CONSTRAINT OPS_FK94 FOREIGN KEY ";
      key = key + "\t(ParentId) REFERENCES OPS_Survey (SurveyId)";
   	// The self-reference on OPS_Survey needs ParentId, which is added just above. A failure, such
   	// as the key already existing, is ignored.
   	try {
   		UpgradeUtils.executeUpdate(key, null);
   		log.info(" - foreign key OPS_FK94 is added");
   		changed = true;
	   }
	   catch (Exception e){
   		//ignored; the key may already exist
   	}

      //search for OPS_PluginProperty table
   	String pluginSelect = "SELECT * FROM OPS_PluginProperty";
      //if not exists -> create it
      String pluginCreateString = "CREATE TABLE OPS_PluginProperty( ";
      pluginCreateString += "\tPropertyId bigint NOT NULL primary key,";
      pluginCreateString += " \tPropertyName varchar(255) NOT NULL,";
      pluginCreateString += " \tPropertyValue long varchar NOT NULL,";
      pluginCreateString += " \tClassName varchar(255) NOT NULL )";
      if (!UpgradeUtils.exists(pluginSelect, null)){
      	UpgradeUtils.executeUpdate(pluginCreateString, null);
      	log.info(" - new table OPS_PluginProperty is added");
      	changed = true;
      }

      //search for OPS_SurveyComment table
   	String surveyCommentSelect = "SELECT * FROM OPS_SurveyComment";
      //if not exists -> create it
      String surveyCommentCreateString = "CREATE TABLE OPS_SurveyComment(";
      surveyCommentCreateString += "SurveyCommentId bigint not null primary key,";
      surveyCommentCreateString += " SurveyId bigint not null,";
      surveyCommentCreateString += " CommentText long varchar,";
      surveyCommentCreateString += " CommentBy varchar(50),";
      surveyCommentCreateString += " EntryDate bigint )";
      if (!UpgradeUtils.exists(surveyCommentSelect, null)){
      	UpgradeUtils.executeUpdate(surveyCommentCreateString, null);
      	log.info(" - new table OPS_SurveyComment is added");
      	changed = true;
      }
      //search for OPS_QuestionComment table
   	String questionCommentSelect = "SELECT * FROM OPS_QuestionComment";
      //if not exists -> create it
      String questionCommentCreateString = "CREATE TABLE OPS_QuestionComment(";
      questionCommentCreateString += " QuestionCommentId bigint not null primary key,";
      questionCommentCreateString += " QuestionId bigint not null,";
      questionCommentCreateString += " CommentText long varchar,";
      questionCommentCreateString += " CommentBy varchar(50),";
      questionCommentCreateString += " EntryDate bigint )";
      if (!UpgradeUtils.exists(questionCommentSelect, null)){
      	UpgradeUtils.executeUpdate(questionCommentCreateString, null);
      	log.info(" - new table OPS_QuestionComment is added");
      	changed = true;
      }

      //search for constraint/key OPS_FK95
      String constraint = "ALTER TABLE OPS_SurveyComment ADD CONSTRAINT OPS_FK95 FOREIGN KEY ";
      constraint += "(SurveyId) REFERENCES OPS_Survey (SurveyId)";
      try {
      	UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK95 is added");
      	changed = true;
      }
      catch (Exception e){
      	//ignored; the key may already exist
      }

      //search for constraint/key OPS_FK96
      constraint = "ALTER TABLE OPS_QuestionComment ADD CONSTRAINT OPS_FK96 FOREIGN KEY ";
      constraint += "(QuestionId) REFERENCES OPS_Question (QuestionId)";
      try {
      	UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK96 is added");
      	changed = true;
      }
      catch (Exception e){
      	//ignored; the key may already exist
      }

   	String key50 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (50, 1)"; //new type sequence for table OPS_PluginProperty
   	String key51 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (51, 1)"; //new type sequence for table OPS_SurveyComment
   	String key52 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (52, 1)"; //new type sequence for table OPS_QuestionComment

      String check50 = "SELECT * from OPS_SequenceID WHERE IdType=50";
      String check51 = "SELECT * from OPS_SequenceID WHERE IdType=51";
      String check52 = "SELECT * from OPS_SequenceID WHERE IdType=52";

      // Each sequence row is seeded once, with Id 1. An existing row, and its current counter, is
      // left untouched.
      if (!UpgradeUtils.recordExists(check50)){
   	   UpgradeUtils.executeUpdate(key50, null);
   		log.info(" - sequence id (50) for OPS_PluginProperty is added.");
         changed = true;
      }

      if (!UpgradeUtils.recordExists(check51)){
   	   UpgradeUtils.executeUpdate(key51, null);
   		log.info(" - sequence id (51) for OPS_SurveyComment is added.");
         changed = true;
      }

      if (!UpgradeUtils.recordExists(check52)){
   	   UpgradeUtils.executeUpdate(key52, null);
   		log.info(" - sequence id (52) for OPS_QuestionComment is added.");
         changed = true;
      }

      //search for translated surveys folder
      String select = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -3";
      //if not exists -> create it
      String insert = "INSERT INTO OPS_SurveyGroup(SurveyGroupId, GroupTitle, ParentGroupId) values (-3, 'Translated surveys', 0)";
      // The folder row with the fixed id -3 is inserted only when it is missing.
      if (!UpgradeUtils.recordExists(select)) {
         UpgradeUtils.executeUpdate(insert, null);
   		log.info(" - translated surveys folder inserted");
         changed = true;
      }

   	if (!changed) {
   		log.info(" - no upgrade needed.");
      }

   	return changed;
   }

   /**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean upgradeTo501(Connection conn) throws SQLException {
      boolean changed = false;

      //search for AttributesExist column in OPS_Respondent table
      String attributeSelectString = "SELECT AttributesExist FROM OPS_Respondent";
      //if not exists -> add column
      String attributeInsertString = "ALTER TABLE OPS_Respondent ADD AttributesExist varchar(5)";
      if (!UpgradeUtils.exists(attributeSelectString, null)){
      	UpgradeUtils.executeUpdate(attributeInsertString, null);
   		log.info(" - column AttributesExist is added to OPS_Respondent table.");
      	changed = true;
      }

      //search for OPS_RespondentAttribute table
   	String select = "SELECT * FROM OPS_RespondentAttribute";
      //if not exists -> create it
      String createString = "CREATE TABLE OPS_RespondentAttribute ( ";
      createString += "\tRespondentAttributeId bigint not null primary key,";
      createString += " \tAttributeName varchar(30) not null,";
      createString += " \tStringValue varchar(255),";
      createString += " \tRespondentId bigint not null )";
      if (!UpgradeUtils.exists(select, null)){
      	UpgradeUtils.executeUpdate(createString, null);
      	log.info(" - new table OPS_RespondentAttribute is added");
      	changed = true;
      }

      // The key is attempted on every run whether or not the table was just created. Failures are
      // ignored.
      String constraint = "ALTER TABLE OPS_RespondentAttribute ADD CONSTRAINT OPS_FK93 FOREIGN KEY ";
      constraint += "\t(RespondentId) REFERENCES OPS_Respondent (RespondentId)";
      try {
      	UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK93 is added");
      	changed = true;
	   }
	   catch (Exception e){
      	//ignored; the key may already exist
      }

   	String key49 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (49, 1)"; //new type sequence for table OPS_RespondentAttribute
      String check49 = "SELECT * from OPS_SequenceID WHERE IdType=49";
      if (!UpgradeUtils.recordExists(check49)){
   	   UpgradeUtils.executeUpdate(key49, null);
   		log.info(" - sequence id (49) for OPS_RespondentAttribute is added.");
         changed = true;
      }

   	if (!changed) {
   		log.info(" - no upgrade needed.");
      }
   	return changed;
   }

   /**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean upgradeTo50(Connection conn) throws SQLException {
  	  boolean changed = false;

   	//search for LastUpdated column in OPS_Respondent table
      String timeSelectString = "SELECT LastUpdated FROM OPS_Respondent";
      //if not exists -> add column
      String timeInsertString = "ALTER TABLE OPS_Respondent ADD LastUpdated bigint";
      if (!UpgradeUtils.exists(timeSelectString, null)){
      	UpgradeUtils.executeUpdate(timeInsertString, null);
         log.info(" - column LastUpdated is added to OPS_Respondent table.");
      	changed = true;
      }

   	//search for Executor column in OPS_ScheduledTask table
      String wortkerSelectString = "SELECT Executor FROM OPS_ScheduledTask";
      //if not exists -> add column
      String executorInsertString = "ALTER TABLE OPS_ScheduledTask ADD Executor varchar(50)";
      if (!UpgradeUtils.exists(wortkerSelectString, null)){
      	UpgradeUtils.executeUpdate(executorInsertString, null);
         log.info(" - column Executor is added to OPS_ScheduledTask table.");
      	changed = true;
      }

   	//search for OPS_UploadedFile table
      String select = "SELECT * FROM OPS_UploadedFile";
      //if not exists -> create it
      String createString = "CREATE TABLE OPS_UploadedFile( ";
      createString += "\tFileURL varchar(255) NOT NULL,";
      createString += " \tUploadedDate bigint NOT NULL,";
      createString += " \tUploadedCheckSum bigint NOT NULL )";
      if (!UpgradeUtils.exists(select, null)){
   		UpgradeUtils.executeUpdate(createString, null);
         log.info(" - new table OPS_UploadedFile is added");
      	changed = true;
      }

   	//search for OPS_UploadedFileCheck table
      select = "SELECT * FROM OPS_UploadedFileCheck";
      //if not exists -> create it
      createString = "CREATE TABLE OPS_UploadedFileCheck( ";
      createString += "\tUniqueMemberId varchar(50) NOT NULL,";
      createString += " \tCheckDate bigint NOT NULL)";
      if (!UpgradeUtils.exists(select, null)){
   		UpgradeUtils.executeUpdate(createString, null);
         log.info(" - new table OPS_UploadedFileCheck is added");
      	changed = true;
      }

   	//search for OPS_Host table
      select = "SELECT * FROM OPS_Host";
      //if not exists -> create it
      createString = "CREATE TABLE OPS_Host( ";
      createString += "\tHostId varchar(10) NOT NULL,";
      createString += " \tUniqueHostId varchar(10),";
      createString += " \tIPBasedURL varchar(255),";
      createString += " \tLicense varchar(255),";
      createString += " \tSystemInfoId bigint NOT NULL )";
      if (!UpgradeUtils.exists(select, null)){
   		UpgradeUtils.executeUpdate(createString, null);
         log.info(" - new table OPS_Host is added");
      	changed = true;
      }

   	//search for OPS_ValidatorAttribute table
      select = "SELECT * FROM OPS_ValidatorAttribute";
      //if not exists -> create it
      createString = "CREATE TABLE OPS_ValidatorAttribute (";
      // AttributeKey starts out nullable here. upgradeNotNullColumns later rebuilds the table to
      // make it NOT NULL.
      createString += "\tValidatorAttributeId bigint NOT NULL PRIMARY KEY,";
      createString += "\tAttributeKey varchar(255),";
      createString += "\tAttributeValue varchar(255),";
      createString += "\tValidatorId bigint NOT NULL)";
      if (!UpgradeUtils.exists(select, null)){
   		UpgradeUtils.executeUpdate(createString, null);
         log.info(" - new table OPS_ValidatorAttribute is added");
      	changed = true;
      }

   	// The key constraints are attempted on every run, and any failure leaves changed as it was.
   	String constraint = "ALTER TABLE OPS_Host ADD CONSTRAINT OPS_FK91 FOREIGN KEY ";
      constraint += "(SystemInfoId) REFERENCES OPS_SystemInfo (SystemInfoId)";
      try {
   	   UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK91 is added");
      	changed = true;
	   }
	   catch (Exception e){
      	//ignored; the key may already exist
      }

   	constraint = "ALTER TABLE OPS_ValidatorAttribute ADD CONSTRAINT OPS_FK92 FOREIGN KEY";
      constraint += "(ValidatorId) REFERENCES OPS_Validator(ValidatorId)";
      try {
   	   UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK92 is added");
      	changed = true;
	   }
	   catch (Exception e){
      	//ignored; the key may already exist
      }

   	// The catalog is checked before CREATE INDEX, so reruns do not fail on an existing index.
   	select = "SELECT NAME FROM SYSIBM.SYSINDEXES WHERE UPPER(NAME) = UPPER('UploadedFile1')";
      String insertString = "CREATE INDEX UploadedFile1 ON OPS_UploadedFile(UploadedDate)";
      //if not exists -> create it
      if (!UpgradeUtils.recordExists(select)){
   		UpgradeUtils.executeUpdate(insertString, null);
         log.info(" - index UploadedFile1 is added");
         changed = true;
      }

   	select = "SELECT NAME FROM SYSIBM.SYSINDEXES WHERE UPPER(NAME) = UPPER('UploadedFileCheck1')";
      insertString = "CREATE INDEX UploadedFileCheck1 ON OPS_UploadedFileCheck(UniqueMemberId)";
      //if not exists -> create it
      if (!UpgradeUtils.recordExists(select)){
   		UpgradeUtils.executeUpdate(insertString, null);
         log.info(" - index UploadedFileCheck1 is added");
         changed = true;
      }

   	select = "SELECT NAME FROM SYSIBM.SYSINDEXES WHERE UPPER(NAME) = UPPER('Host_1')";
      insertString = "CREATE INDEX Host_1 ON OPS_Host(HostId)";
      //if not exists -> create it
      if (!UpgradeUtils.recordExists(select)){
   		UpgradeUtils.executeUpdate(insertString, null);
         log.info(" - index Host_1 is added");
      	changed = true;
      }

   	String key48 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (48, 1)"; //new type sequence for table OPS_ValidatorAttribute
      String check48 = "SELECT * from OPS_SequenceID WHERE IdType=48";
      if (!UpgradeUtils.recordExists(check48)){
   	   UpgradeUtils.executeUpdate(key48, null);
   		log.info(" - sequence id (48) for OPS_ValidatorAttribute is added.");
         changed = true;
      }

   	if (!changed) {
   		log.info(" - no upgrade needed.");
      }

   	return changed;
   }

   /**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean upgradeTo421(Connection conn) throws SQLException {
  	  boolean changed = false;

      //search for OPS_ReportAttribute table
   	String select = "SELECT * FROM OPS_ReportAttribute";
      //if not exists -> create it
      String createString = "CREATE TABLE OPS_ReportAttribute( ";
      createString += "\tReportAttributeId bigint not null primary key,";
      createString += " \tAttributeName varchar(30) not null,";
      createString += " \tStringValue varchar(255),";
      createString += " \tLongValue bigint,";
      createString += " \tBigTextValue long varchar,";
      createString += " \tFloatValue double,";
      createString += " \tReportId bigint not null ) ";
      // The table is created only when the probing SELECT reports it missing.
      if (!UpgradeUtils.exists(select, null)){
      	UpgradeUtils.executeUpdate(createString, null);
         log.info(" - new table OPS_ReportAttribute is added");
      	changed = true;
      }

      //search for OPS_ReportElementAttribute table
   	select = "SELECT * FROM OPS_ReportElementAttribute";
      //if not exists -> create it
      createString = "CREATE TABLE OPS_ReportElementAttribute( ";
      createString += "\tReportElementAttributeId bigint not null primary key,";
      createString += " \tAttributeName varchar(30) not null,";
      createString += " \tStringValue varchar(255),";
      createString += " \tLongValue bigint,";
      createString += " \tBigTextValue long varchar,";
      createString += " \tFloatValue double,";
      createString += " \tReportElementId bigint not null,";
      createString += " \tReportId bigint not null )";
      if (!UpgradeUtils.exists(select, null)){
      	UpgradeUtils.executeUpdate(createString, null);
         log.info(" - new table OPS_ReportElementAttribute is added");
      	changed = true;
      }

   	// The key constraints are attempted on every run, and any failure leaves changed as it was.
   	String constraint = "ALTER TABLE OPS_ReportAttribute ADD CONSTRAINT OPS_FK88 FOREIGN KEY ";
      constraint += "(ReportId) REFERENCES OPS_Report (ReportId)";
      try {
   	   UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK88 is added");
      	changed = true;
	   }
	   catch (Exception e){
      	//ignored; the key may already exist
      }

   	constraint = "ALTER TABLE OPS_ReportElementAttribute ADD CONSTRAINT OPS_FK89 FOREIGN KEY ";
      constraint += "(ReportElementId) REFERENCES OPS_ReportElement (ReportElementId)";
      try {
   	   UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK89 is added");
      	changed = true;
	   }
	   catch (Exception e){
      	//ignored; the key may already exist
      }

   	constraint = "ALTER TABLE OPS_ReportElementAttribute ADD CONSTRAINT OPS_FK90 FOREIGN KEY ";
      constraint += "(ReportId) REFERENCES OPS_Report (ReportId)";
      try {
   	   UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK90 is added");
      	changed = true;
	   }
	   catch (Exception e){
      	//ignored; the key may already exist
      }

      select = "SELECT NAME FROM SYSIBM.SYSINDEXES WHERE UPPER(NAME) = UPPER('ReportAttr1')";
      String insertString = "CREATE INDEX ReportAttr1 ON OPS_ReportAttribute(ReportId)";
      //if not exists -> create it
      if (!UpgradeUtils.recordExists(select)){
   		UpgradeUtils.executeUpdate(insertString, null);
         log.info(" - index ReportAttr1 is created.");
         changed = true;
      }

   	select = "SELECT NAME FROM SYSIBM.SYSINDEXES WHERE UPPER(NAME) = UPPER('ReportElementAttr1')";
      insertString = "CREATE INDEX ReportElementAttr1 ON OPS_ReportElementAttribute(ReportId)";
      //if not exists -> create it
      if (!UpgradeUtils.recordExists(select)){
   		UpgradeUtils.executeUpdate(insertString, null);
         log.info(" - index ReportElementAttr1 is created.");
      	changed = true;
      }

   	select = "SELECT NAME FROM SYSIBM.SYSINDEXES WHERE UPPER(NAME) = UPPER('ReportElementAttr2')";
      insertString = "CREATE INDEX ReportElementAttr2 ON OPS_ReportElementAttribute(ReportElementId)";
      //if not exists -> create it
      if (!UpgradeUtils.recordExists(select)){
   		UpgradeUtils.executeUpdate(insertString, null);
         log.info(" - index ReportElementAttr2 is created.");
      	changed = true;
      }

   	String key46 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (46, 1)"; //new type sequence for table OPS_ReportAttribute
   	String key47 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (47, 1)"; //new type sequence for table OPS_ReportElementAttribute

      String check46 = "SELECT * from OPS_SequenceID WHERE IdType=46";
      String check47 = "SELECT * from OPS_SequenceID WHERE IdType=47";

      if (!UpgradeUtils.recordExists(check46)){
   	   UpgradeUtils.executeUpdate(key46, null);
   		log.info(" - sequence id (46) for OPS_ReportAttribute is added.");
         changed = true;
      }

      if (!UpgradeUtils.recordExists(check47)){
   	   UpgradeUtils.executeUpdate(key47, null);
   		log.info(" - sequence id (47) for OPS_ReportElementAttribute is added.");
         changed = true;
      }

   	if (!changed) {
   		log.info(" - no upgrade needed.");
      }

   	return changed;
   }

   /**
	 * This will upgrade the database schema.
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean upgradeTo420(Connection conn) throws SQLException {
  	  boolean changed = false;

      //search for OPS_SurveyPageAttribute table
   	String select = "SELECT * FROM OPS_SurveyPageAttribute";
      //if not exists -> create it
      String createString = "CREATE TABLE OPS_SurveyPageAttribute( ";
      createString += "\t\tSurveyPageAttributeId bigint not null primary key, ";
      createString += "\t\tAttributeName varchar(30) not null, ";
      createString += "\t\tStringValue varchar(255), ";
      createString += "\t\tLongValue bigint, ";
      createString += "\t\tBigTextValue long varchar, ";
      createString += "\t\tFloatValue double, ";
      createString += "\t\tSurveyPageId bigint not null, ";
      createString += "\t\tSurveyId bigint not null )";

      // The primary key is added before OPS_FK86 because a foreign key must reference a primary or
      // unique key. Without it the FK86 step fails and is silently ignored.
      String primaryKeyString = "ALTER TABLE OPS_SurveyPage ADD CONSTRAINT PK_OPS_SurveyPage PRIMARY KEY (SurveyPageId)";

      try {
   	   UpgradeUtils.executeUpdate(primaryKeyString, null);
   		log.info(" - primary key PK_OPS_SurveyPage is added");
   		changed = true;
         }
      catch (Exception e){
   		//ignored; the primary key may already exist
      }

      if (!UpgradeUtils.exists(select, null)){
      	UpgradeUtils.executeUpdate(createString, null);
      	log.info(" - new table OPS_SurveyPageAttribute is added");
      	changed = true;
      }

   	String constraint = "ALTER TABLE OPS_SurveyPageAttribute ADD CONSTRAINT OPS_FK86 FOREIGN KEY ";
      constraint += "\t(SurveyPageId) REFERENCES OPS_SurveyPage (SurveyPageId)";
      try {
   	   UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK86 is added");
      	changed = true;
	   }
	   catch (Exception e){
      	//ignored; the key may already exist
      }

   	constraint = "ALTER TABLE OPS_SurveyPageAttribute ADD CONSTRAINT OPS_FK87 FOREIGN KEY ";
      constraint += "(SurveyId) REFERENCES OPS_Survey (SurveyId)";
      try {
   	   UpgradeUtils.executeUpdate(constraint, null);
      	log.info(" - foreign key OPS_FK87 is added");
      	changed = true;
	   }
	   catch (Exception e){
      	//ignored; the key may already exist
      }

   	//search for question library folder
      String groupSelect = "SELECT GroupTitle FROM OPS_SurveyGroup WHERE SurveyGroupId = -2";
      //if not exists -> create it
      String groupInsert = "INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId, SortBy) ";
      groupInsert += "\t\tVALUES (-2, 'Question libraries', 0, 1)";
      // The row is looked up by the fixed id -2. The insert also sets SortBy, which the other
      // folder inserts do not.
      if (!UpgradeUtils.recordExists(groupSelect)) {
         UpgradeUtils.executeUpdate(groupInsert, null);
   		log.info(" - created question library group");
      	changed = true;
      }

      //search for ContentType column in OPS_Survey table
      String contentTypeSelect = "SELECT ContentType FROM OPS_Survey";
      //if not exists -> add column
      String contentTypeInsert = "ALTER TABLE OPS_Survey ADD ContentType integer";
      if (!UpgradeUtils.exists(contentTypeSelect, null)){
      	UpgradeUtils.executeUpdate(contentTypeInsert, null);
   		log.info(" - column ContentType is added to OPS_Survey table.");
      	changed = true;
      }

   	// Id type 45 is seeded with Id 1 only when absent.
   	String key45 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (45, 1)"; //type sequence for new table OPS_SurveyPageAttribute
   	String check45 = "SELECT * from OPS_SequenceID WHERE IdType=45";
      if (!UpgradeUtils.recordExists(check45)){
   	   UpgradeUtils.executeUpdate(key45, null);
   		log.info(" - sequence id (45) for OPS_SurveyPageAttribute is added.");
         changed = true;
      }

   	if (!changed) {
   		log.info(" - no upgrade needed.");
      }

   	return changed;
   }

   /**
	 * Adds a new column to a table in the database.
	 * @param tableName the table to change
	 * @param columnName the new column
	 * @param other the SQL representation of the new column such as
	 * definition and qualifiers
	 * @param conn the database connection
	 * @return whether any changes were made to the database
	 * schema or not
	 * @throws SQLException if an error occurs while upgrading
	 */
   @Override
   protected boolean addColumn(String tableName, String columnName, String other, Connection conn) throws SQLException {
      // other is appended verbatim after the column name. addColumn("OPS_X", "Flag", "varchar(5)",
      // conn) runs "ALTER TABLE OPS_X ADD Flag varchar(5)".
      String s = "ALTER TABLE " + tableName + " ADD " + columnName + " " + other;
      UpgradeUtils.executeUpdate(s, null);
      log.info("UpgradeDB2.addColumn(): - column " + columnName + " in table " + tableName + " was added");
      // This always returns true. A failed ALTER throws before reaching this line.
      return true;
   }

   /**
	 * This will create a new table with some changes.
	 * Even though we're dealing with a call to create table, this
	 * method will accept a bunch of new column definitions,
	 * create the new table with the existing columns
	 * and insert all the data too.
	 * @param spec the bean containing the specification for a complete
	 * table create and rebuilt
	 * @return whether or not the operation was successful
	 * @throws SQLException on database error
	 */
   @Override
   protected boolean createTableSchema(TableRebuildSpec spec) throws SQLException {
   	// An incomplete spec is rejected before any index or key is dropped, so the schema is
   	// untouched on this path.
   	if (!spec.isComplete()){
         throw new IllegalArgumentException("UpgradeDB2.dropColumn(): DropColumnBean does not contain all data needed to drop the column!");
      }
      // The order matters. Indexes and keys are dropped, the temporary table is built and filled,
      // the original is dropped, and the temporary table is renamed to the original name. Only
      // then are keys and indexes recreated, so they attach to the final table name. The copy must
      // finish before the original is dropped.
      String table = spec.getTableName();
      String column = spec.getColumnName();
      // The temporary name is the table name plus "Temp". OPS_Survey becomes OPS_SurveyTemp.
      String tempTable = table + "Temp";

		// drop any indexes
   	dropIndexes(spec.getIndexes());

      //first drop all keys (constraints)
      ForeignKeyList FKlist = spec.getForeignKeys();
      // Keys are dropped by name from the source table. dropForeignKey swallows failures, so a key
      // that is already gone does not stop the rebuild. The same list recreates them after the
      // rename.
      for (int i=0; i < FKlist.size(); i++){
      	dropForeignKey(table, FKlist.getForeignKey(i).getConstraintName());
      }

   	// create a new, temporary table
      ColumnList cols = spec.getColumns();
      // Each ColumnDef contributes its name followed by its getDefaultValue text, with commas
      // between entries and none after the last.
      String tableStmt = createTableCommand() + " " + tempTable + "(";

		for (int i = 0; i < cols.size(); i++) {
			ColumnDef thisColumn = cols.getColumn(i);
			String name = thisColumn.getName();
			String defVal = thisColumn.getDefaultValue();
			tableStmt += name + " " + defVal;
			if (i + 1 < cols.size())
				tableStmt += ", ";
		}
      tableStmt += ")";
   	UpgradeUtils.createTable(tempTable, tableStmt);

   	//copy all data to the new table except for the rows in the column to be dropped
      copyRowsWithoutColumn(spec, tempTable);

      // delete the old, active table
      UpgradeUtils.dropTable(table);

      //rename the temp table to the original name
   	renameTable(tempTable, table);

      //create all keys
      UpgradeUtils.createForeignKeys(spec.getForeignKeys());

      // (re)create any (other) pertinent indexes
      UpgradeUtils.createIndexes(spec.getIndexes());

      // This is reached only when every step succeeded. Each earlier step throws on failure rather
      // than returning.
      log.info("UpgradeDB2.dropColumn(): column " + column + " in " + table + " was dropped.");

      return true;
   }

   /**
	 * This will copy all the rows from the table identified
    * in the DropColumnBean into the particular column with
	 * all the rows except the rows in the column to be dropped
	 * @param spec the DropColumnBean containing the specifications
    * of the upgrade at hand including the source table and column
	 * @param newTable the target table to contain the copied rows
	 * @throws SQLException on database error
	 */
   private void copyRowsWithoutColumn(TableRebuildSpec spec, String newTable) throws SQLException{
      Connection c = null;
      PreparedStatement s = null, ins = null;
      ResultSet r = null;
		String select = "SELECT * FROM " + spec.getTableName();
		String insertInto = "INSERT INTO " + newTable + " VALUES (";
      String column = spec.getColumnName();
      ColumnList cols = spec.getColumns();

		try {
         // Rows are read and written through a connection taken from ConnectionPool2, not the
         // upgrade connection. It is closed in the finally block along with the statements and
         // result set.
         c = ConnectionPool2.getConnection();
			s = c.prepareStatement(select);
			r = s.executeQuery();
			// The INSERT has no column list and one marker fewer than the source has columns. So
			// the temporary table must hold exactly the source columns minus the dropped one, in
			// the same order. With 5 source columns the statement gets 4 markers.
			ResultSetMetaData rs = r.getMetaData();

			// find the column association to the "drop column"
			int size = rs.getColumnCount(), skippedColumnPosition = 0;
			// This finds the 1-based position of the column being dropped, matching the name
			// case-insensitively. The parameter mapping below assumes the column is present, so
			// exactly one position is skipped.
			for (int i = 1; i <= size; i++) {
				if (rs.getColumnName(i).equalsIgnoreCase(column)) {
					skippedColumnPosition = i;
					break;
				}
			}

			// create the prepared insert statement
         ins = c.prepareStatement(insertInto + Utilities.repeat("?",size - 1,", ")+")");

         int col = 1, k=1;
         int type = 0;
         Object obj = null;
			while (r.next()) {
         	col = 1;
         	// Every source column is read in order, including the one being dropped. Only the
         	// write is skipped for that position.
         	for (k = 1; k <= size; k++) {
               //get the object from the column
               obj = r.getObject(k);
               //if not to skip the column.. then...
	            if (k != skippedColumnPosition) {
      	        		// This maps a source position to its insert parameter once one column is
      	        		// left out. With 5 source columns and the dropped one at position 3,
      	        		// columns 1 and 2 keep parameters 1 and 2, and columns 4 and 5 move down
      	        		// to parameters 3 and 4.
      	        		col = (k < skippedColumnPosition)? k : k-1;
         	  			//check if this row has a null value
                     if (obj == null){
                        //if the value is null in the getting table, set the new one to null too
       			         type = cols.getColumn(col - 1).getDataType();
				            // setNull needs an explicit SQL type, and the spec's data type code
				            // chooses it: 2 gives VARCHAR, 1 BIGINT, 4 INTEGER, 3 DOUBLE and 5
				            // LONGVARCHAR. Any other code leaves 0, which equals Types.NULL.
				            int nullType = 0;
         					switch (type) {
		         						case 2:
					               		nullType = Types.VARCHAR;
      					         		break;
			      	            	case 1:
			            	      		nullType = Types.BIGINT;
         						         break;
		               	         case 4:
         				            	nullType = Types.INTEGER;
      				         			break;
			      	            	case 3:
			            	      		nullType = Types.DOUBLE;
         						         break;
		               	         case 5:
         				            	nullType = Types.LONGVARCHAR;
      				         			break;
			      	            	default:
	         	   	         			break;
   	      	            }
      	            	ins.setNull(col, nullType);
         	        }
            	    else{
               	    //put the value in whatever it is
	                     ins.setObject(col, obj);
		               }
   	         }
         	}
	         // One INSERT runs per source row. An empty source table leaves the new table empty
	         // without error.
	         ins.execute();
   	   }
		}
		finally {
			if (r != null)
				r.close();
				if (s != null)
					s.close();
				if (ins != null)
					ins.close();
            if (c != null)
               c.close();
		}
   }

   /**
	 * Drops a particular index from a particular table.
	 * @param table the table to drop from
	 * @param index the index to drop
	 * @return whether or not the operation went through or not
	 */
   @Override
   protected boolean dropIndex(String table, String index) {
      boolean changed = false;
	   // DB2 DROP INDEX names only the index, so table appears only in the log message.
	   String s = "DROP INDEX " + index;
		try {
			UpgradeUtils.executeUpdate(s, null);
			log.info(" - index " + index + " on table " + table + " was deleted");
			changed = true;
		} catch (Exception e) { /* ignored; the index may not exist */ }
      return changed;
   }

   /**
	 * Drops a particular foreign key from a table.
	 * The table and key names must be correct
	 * @param table the table to drop from
	 * @param key the foreign key constraint to drop
	 * @return whether or not the operation went through or not
	 */
   @Override
   protected boolean dropForeignKey(String table, String key) {
      boolean result = false;
      // DB2 syntax drops a referential constraint by name with DROP FOREIGN KEY. Any failure gives
      // false instead of an exception.
      String s = "ALTER TABLE " + table + " DROP FOREIGN KEY " + key;
   	try {
      	UpgradeUtils.executeUpdate(s, null);
	      log.info(" - foreign key " + key + " on table " + table + " was deleted");
         result = true;
      }
	   catch (Exception e){
   		//ignored; the table or the key may not exist
      }
      return result;
   }

   /**
	 * Changes the name of an existing table.
	 * @param originalName the current table name
	 * @param newName the new table name
	 * @return whether or not the operation went through
    * @throws SQLException on database error
	 */
   @Override
   protected boolean renameTable(String originalName, String newName) throws SQLException {
      // Unlike the drop helpers, this never returns false. A failed rename throws SQLException.
      String s = "RENAME TABLE " + originalName + " TO " + newName;
      UpgradeUtils.executeUpdate(s, null);
      log.info(" - table " + originalName + " was renamed to " + newName);
      return true;
   }

   /**
	 * This will determine whether the index is unique or not by checking
	 * the database metadata.
	 * @param table the table to check
	 * @param indexName the index name to check on
	 * @param fullColumn whether to check that all columns in the table
	 * contained in the index are unique or not
	 * @throws SQLException on database error
	 * @return whether the index is unique (boolean)
	 */
   @Override
   protected boolean indexExists(String table, String indexName, boolean fullColumn) throws SQLException {
      // The index name is matched case-insensitively, and UNIQUERULE supplies the uniqueness flag.
      String s = "SELECT NAME, UNIQUERULE FROM SYSIBM.SYSINDEXES WHERE UPPER(NAME) = UPPER(?)";
		Connection c = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
	   try {
         c = ConnectionPool2.getConnection();
			ps = c.prepareStatement(s);
			ps.setString(1, indexName);
			rs = ps.executeQuery();
		   if (rs.next()) {
      	   String unique = rs.getString(2);
         	// With fullColumn true, only an index whose rule is "U" counts. With fullColumn false,
         	// only an index whose rule is not "U" counts. A missing index gives false either way.
         	if (fullColumn && unique.equals("U"))
               return true;
	         else if (!fullColumn && !unique.equals("U"))
   	         return true;
            else if (!fullColumn && unique.equals("U"))
      			return false;
         }
		}
      catch (Exception e) {
         throw e;
      }
      finally {
         if (rs != null)
            rs.close();
         if (ps != null)
            ps.close();
         if (c != null)
            c.close();
		}
      return false;
   }

	/**
	 * This will create a new table with some changes.
	 * @param spec the bean containing the specification for a complete
	 * column change
	 * @return whether or not the operation was successful
	 * @throws SQLException on database error
	 */
   @Override
   protected boolean createTable(ColumnAddSpec spec) throws SQLException {
   	// An incomplete spec is rejected before any index is dropped, so the schema is untouched on
   	// this path.
   	if (!spec.isComplete()){
         throw new IllegalArgumentException("ChangeColumnTypeBean does not contain all data needed to change the column type!");
      }
      String table = spec.getTableName();
      String column = spec.getColumnName();
      String tempTable = table + "Temp";

		// drop any indexes
   	dropIndexes(spec.getIndexes());

   	// create a new, temporary table
      ColumnList cols = spec.getColumns();
      // Each ColumnDef contributes its name followed by its getDefaultValue text, separated by
      // commas. For example, (Id, "bigint not null") and (Name, "varchar(30)") on table OPS_X give
      // "CREATE TABLE OPS_XTemp(Id bigint not null, Name varchar(30))".
      String tableStmt = createTableCommand() + " " + tempTable + "(";
		for (int i = 0; i < cols.size(); i++) {
			ColumnDef thisColumn = cols.getColumn(i);
			String name = thisColumn.getName();
			String defVal = thisColumn.getDefaultValue();
			tableStmt += name + " " + defVal;
			if (i + 1 < cols.size())
				tableStmt += ", ";
		}
      tableStmt += ")";
      // This removes a temporary table left by an earlier interrupted run, so the CREATE TABLE
      // below does not fail on an existing name.
      UpgradeUtils.dropTableIfExists(tempTable);
   	UpgradeUtils.createTable(tempTable, tableStmt);

   	//copy all data to the new table
      copyRowsConvertingColumn(table, tempTable, spec.getColumnIndex(), spec.getSize(), spec.getPrecision(), cols);

      // delete the old, active table
      UpgradeUtils.dropTable(table);

      //rename the temp table to the original name
   	renameTable(tempTable, table);

      //create all keys
      UpgradeUtils.createForeignKeys(spec.getForeignKeys());

      // (re)create any (other) pertinent indexes
      UpgradeUtils.createIndexes(spec.getIndexes());

      // This is reached only when every step succeeded. Each earlier step throws on failure rather
      // than returning.
      log.info(" Column " + column + " in " + table + " was changed to new type");

      return true;
   }

	/**
	 * This will replace some string contained by another string in all of the
   * rows on a particular table.
	 *
	 * @param table the name of the table on which the replace will take place
	 * @param column the column in which all the strings should be replaced
	 * in
	 * @param lookFor the string criteria to the `where' part of the query
	 * @param strReplace the string to be replaced
	 * @param strReplaceWith the string with which to replace the other string
    *
    * @throws SQLException on database error
	 */
   @Override
   protected boolean copyBranchRows(String table, String column, String lookFor, String strReplace, String strReplaceWith) throws SQLException {
	   // This delegates unchanged to UpgradeUtils and passes its result through.
	   return UpgradeUtils.replaceStringInColumn(table, column, lookFor, strReplace, strReplaceWith);
   }

   /**
    * The indexes are dropped one by one. dropIndex swallows failures, so a missing index does not
    * stop the rest.
    */
   private void dropIndexes(IndexList indexes) {
		for (int i = 0; i < indexes.size(); i++) {
			IndexSpec spec = indexes.getIndex(i);
			dropIndex(spec.getTableName(), spec.getIndexName());
		}
   }

   /**
	 * This will copy all the rows from the table identified
	 * in the ChangeColumnTypeBean while changing the value
	 * and type in a particular column.. for example loading
	 * all string numbers (i.e. "1", "234" etc.) columns
	 * e.g. from text type to bigint
	 * @param oldTable the source table
	 * @param newTable the target table
	 * @param column the column index to be changed
	 * @param currentType the current type of the column
	 * @param newType the new type to insert into
	 * @param columns the column definitions which will describe all columns
	 * @throws SQLException on database error
	 */
   private boolean copyRowsConvertingColumn(String oldTable, String newTable, int column, int currentType, int newType,
                            ColumnList columns) throws SQLException {
      Connection c = null;
      PreparedStatement s = null, ins = null;
      ResultSet r = null;
		String select = "SELECT * FROM " + oldTable;
		String insertInto = "INSERT INTO " + newTable + " VALUES (";
      try {
         c = ConnectionPool2.getConnection();
			s = c.prepareStatement(select);
			r = s.executeQuery();
			// There is one marker per source column and the INSERT has no column list. The
			// temporary table must therefore have the same columns in the same order; only the
			// values of the converted column change.
			int size = r.getMetaData().getColumnCount();

			// create the prepared insert statement
         ins = c.prepareStatement(insertInto + Utilities.repeat("?",size,", ")+")");
         Object obj = null;
			while (r.next()) {
				for (int i = 1; i <= size; i++) {
            	obj = r.getObject(i);
            	// Positions are 1-based, as in the result set. Only the column at this index
            	// passes through convertValue, and nulls in it stay null.
            	if (i == column && obj != null) {
               	//convert the value to the new number datatype
               	ins.setObject(i, convertValue(obj, currentType, newType));
               }
               else{
                  //if we should not convert the value, but the value is null
                  //then insert a null
                  if (obj == null){
                  	// This uses the same type code to java.sql.Types mapping as
                  	// copyRowsWithoutColumn, and unknown codes leave 0 (Types.NULL). The lookup
                  	// subtracts one because the column list is 0-based while result set positions
                  	// start at 1.
                  	int type = columns.getColumn(i-1).getDataType();
      					int dataType = 0;
			            switch (type) {
         		      			case 2:
            			      		dataType = Types.VARCHAR;
		                  			break;
      	      		         	case 1:
         	      		         dataType = Types.BIGINT;
            			            break;
         			               case 4:
      	            			      dataType = Types.INTEGER;
                  			      break;
                        		case 3:
		            	         	dataType = Types.DOUBLE;
		      	      	      	break;
         			            case 5:
      	      			      	dataType = Types.LONGVARCHAR;
            		      			break;
                              default:
         	      		         break;
                     }
                  	ins.setNull(i, dataType);
                  }
                  else{
                    	//insert the value as it is
		              	ins.setObject(i, obj);
                  }
               }
	      	}
	         // One INSERT runs per source row. A conversion failure throws out of the loop, and
	         // the finally block still closes everything.
	         ins.execute();
   	   }
      }
		finally {
			if (r != null)
				r.close();
			if (s != null)
				s.close();
			if (ins != null)
				ins.close();
         if (c != null)
            c.close();
		}
		// The method returns true only after every row is copied; any failure throws instead.
		return true;
   }

   /**
	 * This will convert a value from a particular data type to another.
	 * It supports conversion to bigint and text.
	 * Currently it only supports bigint, text(varchar) columns.
	 * To add more types (other number and string data types)
	 * change this method.
	 * @param value the value to convert
	 * @param fromType the datatype to convert from
	 * @param toType the datatype to convert to
	 */
   private Object convertValue(Object value, int fromType, int toType) {
      // Null values, and values whose from and to codes are equal, are returned unchanged. An
      // unsupported target code therefore fails only when a real conversion is needed.
      if ((value != null) && (fromType != toType)) {
      	String s = value.toString();
			switch (toType) {
            // Code 1 parses the value's text as a long, so "234" becomes Long 234. Text that is
            // not a whole number, such as "12a" or "", throws NumberFormatException and ends the
            // copy.
            case 1:
            	//need to convert to long
               value = new Long(s);
               break;
            // Code 2 deliberately falls through to code 5. Both store the value's toString form,
            // so Long 7 becomes "7".
            case 2:
            	//can convert to string
            case 5:
               //can convert to text
               value = s;
               break;
            default:
               // Only codes 1, 2 and 5 are accepted as targets. Anything else throws
               // IllegalArgumentException for the first non-null value that needs converting.
               throw new IllegalArgumentException("unsupported newType: " + toType);
         }
      }
      return value;
   }

}
