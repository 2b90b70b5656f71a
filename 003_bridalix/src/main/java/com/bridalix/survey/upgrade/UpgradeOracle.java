/*
 * Holds the Oracle-specific schema upgrade steps for the survey database. It supplies Oracle
 * column type strings to its DatabaseUpgrader parent and overrides the per-version upgrade
 * methods. Each step probes the catalog or runs a test query, applies only the DDL or seed rows
 * that are still missing, logs what it did and returns whether anything changed. Most probes and
 * statements go through UpgradeUtils with a null connection rather than the Connection argument.
 * Column type changes go through changeColumnType, which adds a temporary column, copies the data,
 * drops the original and renames the copy; callers that touch indexed columns drop and re-create
 * the indexes around it. The drop helpers turn every exception into a false result, while the add,
 * change and rename helpers let SQLException reach the caller.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.database.DatabaseUtils;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Each upgradeTo override here checks and applies its parts one by one, so running it again after
 * a partial failure only applies what is still missing. This class does not decide the order in
 * which these methods are called. Every override returns true when at least one statement ran, and
 * logs " - no upgrade needed." otherwise.
 */
public class UpgradeOracle extends DatabaseUpgrader
{
	/** logger */
	protected static Logger log =
		Logger.getLogger(UpgradeOracle.class.getName());

	/** Create table prefix */
	@Override
	public String createTableCommand() {
		// Returns the plain keyword, with no storage or table options appended.
		return "CREATE TABLE";
	}

	/** Long column type */
	@Override
	public String longColumnType() {
		// Long and int map to the same Oracle integer type, which is NUMBER(38). Its range covers
		// all 64-bit values, so long ids fit without a separate type.
		return "integer";
	}

	/** Integer column type */
	@Override
	public String intColumnType() {
		// Same string as longColumnType, so a change here should be matched there if the two types
		// are meant to stay equal.
		return "integer";
	}

	/** Varchar column type */
	@Override
	public String varcharColumnType() {
		// Returns varchar2 without a size; callers that need a length use sizedVarcharColumnType
		// instead.
		return "varchar2";
	}

	/** Varchar(size) column type */
	@Override
	public String sizedVarcharColumnType(int size) {
		// Uses character length semantics, so the size counts characters rather than bytes. For
		// size 255 the result is "varchar(255 char)".
		return "varchar(" + size + " char)";
	}

	/** Float column type */
	@Override
	public String doubleColumnType() {
		// Oracle FLOAT is a NUMBER subtype with binary precision and is the type given for double
		// columns.
		return "float";
	}

	/** Long text column type */
	@Override
	public String clobColumnType() {
		// upgradeTextColumn passes this string to changeColumnType when it rebuilds a VARCHAR
		// column, so changing it changes the target type of that conversion.
		return "clob";
	}

	/**
	 * Runs the parent's version of this step first and then the text-column conversion. Both
	 * results are stored in separate variables before they are combined, so short-circuit
	 * evaluation never skips the second call.
	 */
	@Override
	protected boolean upgradeTo60Beta1(Connection conn) throws SQLException
	{
		boolean didUpgrade = super.upgradeTo60Beta1(conn);

		// Text columns: change to clob
		boolean didUpgrade2 = upgradeTextColumns(conn);

		// The "no upgrade needed" line is written only when neither the parent step nor the
		// text-column pass changed anything.
		if (!didUpgrade && !didUpgrade2)
		{
			log.info(" - no upgrade needed.");
		}

		return didUpgrade || didUpgrade2;
	}

	/**
	 * Upgrades all text columns of type varchar or long to clob.
	 */
	private boolean upgradeTextColumns(Connection conn) throws SQLException
	{
		// Three flags are rotated through the assignments below. Each new value ORs in the flag
		// assigned just before it, so the chain carries every earlier result forward and the last
		// assignment holds the result of all the conversions.
		boolean didUpgrade = false;
		boolean didUpgrade2 = false;
		boolean didUpgrade3 = false;

		// The upgradeTextColumn call stands left of ||, so it runs for every column even after an
		// earlier column reported a change. With the operands swapped, short-circuit evaluation
		// would skip all later conversions once one flag was true.
		didUpgrade = upgradeTextColumn("OPS_BranchDropdown", "BranchDropdownId", "FilterArray") || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_BranchMatrix", "BranchMatrixId", "FilterArray") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_BranchMultiple", "BranchMultipleId", "FilterArray") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_BranchNumeric", "BranchNumericId", "FilterArray") || didUpgrade3 || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_BranchRating", "BranchRatingId", "FilterArray") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_FailedEmailMsg", "FailedEmailMsgId", "Message") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_HeaderFooter", "HeaderFooterId", "HeaderFooterText") || didUpgrade3 || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_Invitation", "InvitationId", "InvitationMessage") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_Invitation", "InvitationId", "ReminderMessage") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_PluginProperty", "PropertyId", "PropertyValue") || didUpgrade3 || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_Question", "QuestionId", "QuestionText") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_Question", "QuestionId", "TextBefore") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_Question", "QuestionId", "TextAfter") || didUpgrade3 || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_QuestionAttribute", "QuestionAttributeId", "BigTextValue") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_QuestionComment", "QuestionCommentId", "CommentText") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_QuestionCondition", "QuestionConditionId", "FilterArray") || didUpgrade3 || didUpgrade;
		// A null id column makes changeColumnType copy the whole column with one UPDATE instead of
		// id-range batches.
		didUpgrade2 = upgradeTextColumn("OPS_QuestionMultipleOption", null, "OptionText") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_Report", "ReportId", "Description") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_Report", "ReportId", "Header") || didUpgrade3 || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_Report", "ReportId", "Footer") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_ReportAttribute", "ReportAttributeId", "BigTextValue") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_ReportElement", "ReportElementId", "Description") || didUpgrade3 || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_ReportElementAttribute", "ReportElementAttributeId", "BigTextValue") || didUpgrade || didUpgrade2;
		// Also passed without an id column, so this table is copied in a single UPDATE if its
		// column is a VARCHAR.
		didUpgrade3 = upgradeTextColumn("OPS_ResponseFreeText", null, "TextValue") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_SurveyAttribute", "SurveyAttributeId", "BigTextValue") || didUpgrade3 || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_SurveyComment", "SurveyCommentId", "CommentText") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_SurveyPageAttribute", "SurveyPageAttributeId", "BigTextValue") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_SystemAttribute", "SystemAttributeId", "BigTextValue") || didUpgrade3 || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_UserAttribute", "UserAttributeId", "BigTextValue") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_Validator", "ValidatorId", "BigTextValue") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_ReportQuestionInterval", "ReportQuestionIntervalId", "Intervals") || didUpgrade3 || didUpgrade;
		didUpgrade2 = upgradeTextColumn("OPS_ReportPortalItem", "ReportPortalItemId", "ItemText") || didUpgrade || didUpgrade2;
		didUpgrade3 = upgradeTextColumn("OPS_ReportPortalItem", "ReportPortalItemId", "LinkURL") || didUpgrade2 || didUpgrade3;
		didUpgrade = upgradeTextColumn("OPS_ReportPortalAttribute", "ReportPortalAttributeId", "BigTextValue") || didUpgrade3 || didUpgrade;

		// didUpgrade was assigned last in the chain, so it already includes the results of every
		// column above.
		return didUpgrade;
	}

	/**
	 * Upgrades given column with given information.
	 * varchar and long column types are upgraded to clob.
	 *
	 * Returns true if a conversion was made.
	 */
	private boolean upgradeTextColumn(String tableName, String idColumnName, String columnName) throws SQLException
	{
		// Indicates if conversion has been performed
		boolean result = false;

		// Determine type of given column
		int columnType = UpgradeUtils.getColumnType(tableName, columnName);

		// CLOB type column: nothing to do, return false
		// VARCHAR or LONG type column: make it CLOB type, return true
		switch (columnType)
		{
			// A VARCHAR column is rebuilt as clob through a temporary column. Its current
			// nullability is passed on, so a nullable column does not gain NOT NULL.
			case Types.VARCHAR:
				// isColumnNullable returns an int. Only 0 is read as not nullable; every other
				// value counts as nullable, including an unknown-nullability result.
				boolean isNullable = (UpgradeUtils.isColumnNullable(tableName, columnName) == 0 ? false : true);
				// The id column lets changeColumnType copy rows in id batches of 10000.
				result = changeColumnType(tableName, idColumnName, columnName, clobColumnType(),
					2, 2, isNullable);
				break;

			// A column that is already CLOB is left alone, so a rerun of the upgrade makes no
			// changes to columns converted before.
			case Types.CLOB:
				// Value of 2005 indicates that table/column has a CLOB type
				result = false;
				break;

			// -1 is the value of java.sql.Types.LONGVARCHAR. The code treats it as a LONG column
			// and converts it in place with ALTER TABLE MODIFY, not through a temporary column.
			case -1:
				// LONG column: convert to CLOB without logging, then turn caching and logging back on
				String sqlStatement1 = "ALTER TABLE " + tableName + " NOLOGGING";
				String sqlStatement2 = "ALTER TABLE " + tableName + " MODIFY (" + columnName + " CLOB) LOB (" +
					columnName + ") STORE AS (NOCACHE NOLOGGING)";
				String sqlStatement3 = "ALTER TABLE " + tableName + " MODIFY LOB (" + columnName + ") (CACHE)";
				String sqlStatement4 = "ALTER TABLE " + tableName + " LOGGING";

				// The statements run one after another. If one throws, the later ones are skipped,
				// including the one that restores LOGGING on the table.
				UpgradeUtils.executeUpdate(sqlStatement1, null);
				UpgradeUtils.executeUpdate(sqlStatement2, null);
				UpgradeUtils.executeUpdate(sqlStatement3, null);
				UpgradeUtils.executeUpdate(sqlStatement4, null);

				// Reported as a change so the chain in upgradeTextColumns records it.
				result = true;
				break;

			// Any other type is left unchanged and counts as no change.
			default:
				result = false;
				break;
		}

		return result;
	}

	/** Upgrade from previous version */
	@Override
	protected boolean upgradeTo523(Connection conn)
	throws SQLException
	/*
	* - Dropdown.QuestionId: change to integer
	* - option table columns: change to NOT NULL
	*/
	{
		// Collects whether the column conversion, the option-column pass or the parent step
		// changed anything.
		boolean didUpgrade = false;

		// - Dropdown.QuestionId: change to integer
		if (UpgradeUtils.getColumnType("OPS_Dropdown", "QuestionId") != Types.NUMERIC)
		{
			// Oracle reports NUMBER columns, integer included, as Types.NUMERIC, so a column
			// already converted is skipped on a rerun. The index on QuestionId is dropped first
			// because changeColumnType drops the original column. dropIndex swallows failure, so a
			// missing index does not stop the step.
			dropIndex("OPS_Dropdown", "Dropdown_Questio1");
			// QuestionId is rebuilt as integer, copied in DropdownId batches, and made NOT NULL
			// because false is passed for nullability.
			changeColumnType("OPS_Dropdown", "DropdownId", "QuestionId", "integer", 2, 1, false);
			// Re-creates the index on the rebuilt column, which now has the original name again
			// after the rename.
			UpgradeUtils.createIndex("Dropdown_Questio1", "OPS_Dropdown", "QuestionId"); // re-create index associated with the column
			didUpgrade = true;
		}

		// Option table columns concerned:
		//     OPS_BranchRatingOption - Value, change to NOT NULL
		//     OPS_BranchMultipleOption - Value, change to NOT NULL
		//     OPS_BranchMatrixOption - ColumnValue, change to NOT NULL
		//     OPS_BranchMatrixOption - RowValue, change to NOT NULL
		//     OPS_ResponseMultipleOption - OptionIndex, change to NOT NULL
		//     OPS_ResponseEssay - FieldIndex, change to NOT NULL
		//     OPS_ValidatorAttribute - AttributeKey, change to NOT NULL
		//     OPS_ResourcePermission - others, change to NOT NULL
		didUpgrade = upgradeOptionColumns(conn) || didUpgrade;

		// The parent's steps run after the Oracle-specific ones. super is called left of ||, so it
		// runs even when a change was already made.
		didUpgrade = super.upgradeTo523(conn) || didUpgrade;

		if (didUpgrade == false)
		{
			log.info(" - no upgrade needed.");
		}

		return didUpgrade;
	}

	/**
	 * Upgrade option table columns with NOT NULL requirement.
	 */
	private boolean upgradeOptionColumns(Connection conn) throws SQLException
	{
		// Each column is rebuilt only while it is still nullable, so a rerun is a no-op. Every
		// rebuild keeps the column's type and adds NOT NULL.
		boolean didUpgrade  = false;
		boolean isNullable  = false;
		boolean isNullable2 = false;

		//
		// - OPS_BranchRatingOption - Value, change to NOT NULL
		//
		isNullable = (UpgradeUtils.isColumnNullable("OPS_BranchRatingOption", "Value") == 0 ? false : true);
		// No id column is given for this table, so its data is copied with a single UPDATE over
		// the whole table.
		if (isNullable == true) {
			// The NOT NULL step at the end of changeColumnType succeeds only when no row holds
			// null in Value.
			didUpgrade = (changeColumnType("OPS_BranchRatingOption", null,
					"Value", "integer", 1, 1, false) || didUpgrade);
		}

		//
		// - OPS_BranchMultipleOption - Value, change to NOT NULL
		//
		isNullable = (UpgradeUtils.isColumnNullable("OPS_BranchMultipleOption", "Value") == 0 ? false : true);
		if (isNullable == true) {
			didUpgrade = (changeColumnType("OPS_BranchMultipleOption", null,
					"Value", "integer", 1, 1, false) || didUpgrade);
		}

		//
		// - OPS_BranchMatrixOption - ColumnValue, change to NOT NULL
		// - OPS_BranchMatrixOption - RowValue, change to NOT NULL
		//
		isNullable  = (UpgradeUtils.isColumnNullable("OPS_BranchMatrixOption", "ColumnValue") == 0 ? false : true);
		isNullable2 = (UpgradeUtils.isColumnNullable("OPS_BranchMatrixOption", "RowValue") == 0 ? false : true);
		// Both matrix columns are rebuilt when either one is nullable. A column that was already
		// NOT NULL goes through the same rebuild and gets NOT NULL applied again.
		if (isNullable == true || isNullable2 == true) {
			didUpgrade = (changeColumnType("OPS_BranchMatrixOption", null,
					"ColumnValue", "integer", 1, 1, false) || didUpgrade);
			didUpgrade = (changeColumnType("OPS_BranchMatrixOption", null,
					"RowValue", "integer", 1, 1, false) || didUpgrade);
		}

		//
		// - OPS_ResponseMultipleOption - OptionIndex, change to NOT NULL
		//
		isNullable = (UpgradeUtils.isColumnNullable("OPS_ResponseMultipleOption", "OptionIndex") == 0 ? false : true);
		if (isNullable == true) {
			// This table has an id column, so its data is copied in id batches of 10000.
			didUpgrade = (changeColumnType("OPS_ResponseMultipleOption", "ResponseMultipleOptionId",
					"OptionIndex", "integer", 1, 1, false) || didUpgrade);
		}

		//
		// - OPS_ResponseEssay - FieldIndex, change to NOT NULL
		//
		isNullable = (UpgradeUtils.isColumnNullable("OPS_ResponseEssay", "FieldIndex") == 0 ? false : true);
		if (isNullable == true) {
			didUpgrade = (changeColumnType("OPS_ResponseEssay", "ResponseEssayId",
					"FieldIndex", "integer", 1, 1, false) || didUpgrade);
		}

		//
		// - OPS_ValidatorAttribute - AttributeKey, change to NOT NULL
		//
		isNullable = (UpgradeUtils.isColumnNullable("OPS_ValidatorAttribute", "AttributeKey") == 0 ? false : true);
		if (isNullable == true) {
			// AttributeKey is the only varchar column in this pass. Its type string carries the
			// size because changeColumnType adds the temporary column with exactly this text.
			didUpgrade = (changeColumnType("OPS_ValidatorAttribute", "ValidatorAttributeId",
					"AttributeKey", "varchar2(255)", 2, 2, false) || didUpgrade);
		}

		//
		// - OPS_ResourcePermission - others, change to NOT NULL
		//
		isNullable  = (UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "ResourceType") == 0 ? false : true);
		isNullable2 = (UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "ResourceId") == 0 ? false : true);
		boolean isNullable3 = (UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "UserId") == 0 ? false : true);
		// As in the matrix case, all three permission columns are rebuilt if any one of them is
		// nullable.
		if (isNullable == true || isNullable2 == true || isNullable3 == true) {
			didUpgrade = (changeColumnType("OPS_ResourcePermission", null,
					"ResourceType", "integer", 1, 1, false) || didUpgrade);
			didUpgrade = (changeColumnType("OPS_ResourcePermission", null,
					"ResourceId", "integer", 1, 1, false) || didUpgrade);
			didUpgrade = (changeColumnType("OPS_ResourcePermission", null,
					"UserId", "integer", 1, 1, false) || didUpgrade);
		}

		// True when at least one rebuild ran, because changeColumnType returns true whenever it
		// completes.
		return didUpgrade;
	}

	/** Upgrade from previous version */
	@Override
	protected boolean upgradeTo522(Connection conn)
	throws SQLException
	/*
	* - OPS_SurveyGroup: create trash folder.
	*/
	{
		// Inserts the trash folder row when it is missing. That is the only change this step can
		// make.
		boolean didUpgrade = false;
		String existsSql;
		String insertSql;

		// - OPS_SurveyGroup: create trash folder
		existsSql = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -4";
		// The code gives SurveyGroupId -4 to the trash folder under parent 0. The row is inserted
		// only when the SELECT above finds nothing, so a rerun adds no duplicate.
		insertSql = "INSERT INTO OPS_SurveyGroup(SurveyGroupId, GroupTitle, ParentGroupId) " +
					"values (-4, 'Trash folder', 0)";
		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - trash folder inserted");
			didUpgrade = true;
		}

		// Results
		if (didUpgrade == false) {
			log.info(" - no upgrade needed.");
		}

		return didUpgrade;
	}

	/** Upgrade from previous version */
	@Override
	protected boolean upgradeTo52(Connection conn)
	throws SQLException
	/*
	* - OPS_InviteeAttribute: create new table
	*/
	{
		// Adds OPS_InviteeAttribute, its key and index, a flag column on OPS_Invitee, an index on
		// OPS_User(Login) and a sequence row. Each part is probed and applied separately.
		boolean didUpgrade = false;
		String existsSql;
		String columnExistsSql;
		String createSql;
		String alterSql;
		String alterSqlAppend;
		String indexCreateSql;
		String sequenceExistsSql;
		String insertSql;

		// - OPS_InviteeAttribute: create new table
		existsSql = "SELECT * FROM OPS_InviteeAttribute";
		columnExistsSql = "SELECT AttributesExist FROM OPS_Invitee";

		// Ids are integer and strings are varchar2 with explicit sizes, in line with the type
		// methods above.
		createSql = "CREATE TABLE OPS_InviteeAttribute(" +
					"\tInviteeAttributeId integer PRIMARY KEY," +
					"\tAttributeName varchar2(30) NOT NULL," +
					"\tStringValue varchar2(255) NULL," +
					"\tInviteeId integer NOT NULL," +
					"\tInvitationId integer NOT NULL)";

		// The foreign key is built from two strings joined when it runs. It is added only after
		// the table step, since the constraint needs OPS_InviteeAttribute to exist.
		alterSql = "ALTER TABLE OPS_InviteeAttribute ADD CONSTRAINT OPS_FK97";
		alterSqlAppend = " FOREIGN KEY " +
						 "\t(InviteeId) REFERENCES OPS_Invitee (InviteeId)";

		// Constraint names are matched exactly in ALL_CONSTRAINTS. Oracle stores unquoted names in
		// upper case, which is why the literal is written OPS_FK97 in capitals.
		String constraintExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK97'";

		// Index names are compared with UPPER on both sides, so the mixed-case names used in
		// CREATE INDEX still match the upper-case names Oracle stores in user_indexes.
		String indexExistsSql = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('InviteeAttribute_1')";
		String uniqueIndexExistsSql = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('User_Login')";

		// SequenceId check/insert sql statements
		sequenceExistsSql = "SELECT * from OPS_SequenceID WHERE IdType=53";
		// OPS_SequenceID holds one row per IdType. The row for 53 is created with Id 1 only if no
		// row for 53 exists.
		insertSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (53, 1)";

		indexCreateSql = "CREATE INDEX InviteeAttribute_1 " +
						 "ON OPS_InviteeAttribute(InviteeId)";

		// A plain CREATE INDEX, so User_Login is created as a non-unique index.
		String uniqueIndexCreateSql = "CREATE INDEX User_Login ON OPS_User(Login)";

		// A false result from exists for the SELECT on the table leads to the CREATE TABLE. The
		// other parts are probed on their own, so they are still checked when the table is already
		// there.
		if (UpgradeUtils.exists(existsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_InviteAttribute is added");
			didUpgrade = true;
		}

		if (UpgradeUtils.recordExists(constraintExistsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql + alterSqlAppend, null);
			log.info(" - foreign key OPS_FK97 is added");
			didUpgrade = true;
		}

		// The SELECT that names the AttributesExist column serves as the probe; when exists
		// returns false, the column is added as nullable varchar2(5).
		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate("ALTER TABLE OPS_Invitee ADD AttributesExist varchar2(5) NULL", null);
			log.info(" - column AttributesExist is added to OPS_Invitee table.");
			didUpgrade = true;
		}

		if (UpgradeUtils.recordExists(indexExistsSql) == false) {
            UpgradeUtils.executeUpdate(indexCreateSql, null);
			log.info(" - index InviteeAttribute_1 is added");
			didUpgrade = true;
		}

		if (UpgradeUtils.recordExists(uniqueIndexExistsSql) == false) {
            UpgradeUtils.executeUpdate(uniqueIndexCreateSql, null);
			log.info(" - index User_Login is added");
			didUpgrade = true;
		}

		// Run sql if needed
		if (UpgradeUtils.recordExists(sequenceExistsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - sequence id (53) for OPS_Invitee is added.");
			didUpgrade = true;
		}

		// Results
		if (didUpgrade == false) {
			log.info(" - no upgrade needed.");
		}

		return didUpgrade;
	}

	/** Upgrade from previous version */
	@Override
	protected boolean upgradeTo51(Connection conn)
	throws SQLException
	/*
	* - Question: RelationKey is added.
	*/
	{
		// Adds the RelationKey column when the probe SELECT on it fails the exists check.
		boolean didUpgrade = false;
		String columnExistsSql;
		String alterSql;

		// - Question: RelationKey is added.
		columnExistsSql = "SELECT RelationKey FROM OPS_Question";

		// Added as nullable, so existing question rows need no value for it.
		alterSql = "ALTER TABLE OPS_Question ADD RelationKey varchar2(10) NULL";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - column RelationKey is added to OPS_Question table.");
			didUpgrade = true;
		}

		// Results
		if (didUpgrade == false) {
			log.info(" - no upgrade needed.");
		}

		return didUpgrade;
	}

	/** Upgrade from previous version */
	@Override
	protected boolean upgradeTo51Beta(Connection conn)
	throws SQLException
	/*
	* - Respondent: LanguageCode is added.
	* - Survey: ParentId is added,
	* - new table OPS_PluginProperty,
	* - new tables OPS_SurveyComment and QuestionComment
	* - create translated survey folder.
	*/
	{
		// Steps run in dependency order: the ParentId column comes before its self-referencing key
		// OPS_FK94, and both comment tables come before their keys OPS_FK95 and OPS_FK96.
		boolean didUpgrade = false;
		String existsSql;
		String columnExistsSql;
		String createSql;
		String alterSql;
		String insertSql;

		// - Respondent: LanguageCode is added.
		columnExistsSql = "SELECT LanguageCode FROM OPS_Respondent";

		alterSql = "ALTER TABLE OPS_Respondent ADD LanguageCode varchar2(10) NULL";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - column LanguageCode is added to OPS_Respondent table.");
			didUpgrade = true;
		}

		// - Survey: ParentId is added,
		columnExistsSql = "SELECT ParentId FROM OPS_Survey";

		alterSql = "ALTER TABLE OPS_Survey ADD ParentId integer NULL";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - column ParentId is added to OPS_Survey table.");
			didUpgrade = true;
		}

		// Foreign key
		String fkExistsSql;

		fkExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK94'";
		// OPS_FK94 makes ParentId point back to SurveyId in the same table. ParentId is nullable,
		// so surveys without a parent still satisfy the key.
		alterSql = "ALTER TABLE OPS_Survey ADD CONSTRAINT OPS_FK94" +
					" FOREIGN KEY " +
					"\t(ParentId) REFERENCES OPS_Survey (SurveyId)";

		if (UpgradeUtils.recordExists(fkExistsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK94 is added");
			didUpgrade = true;
		}

		// - new table OPS_PluginProperty,
		columnExistsSql = "SELECT * FROM OPS_PluginProperty";
		// Oracle maps long varchar to LONG. upgradeTextColumns later lists PropertyValue and
		// converts it to CLOB through its LONGVARCHAR branch.
		createSql = "CREATE TABLE OPS_PluginProperty( " +
					"\tPropertyId integer NOT NULL PRIMARY KEY, " +
					"\tPropertyName varchar2(255) NOT NULL, " +
					"\tPropertyValue long varchar NOT NULL, " +
					"\tClassName varchar2(255) NOT NULL " +
					")";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_PluginProperty is added");
			didUpgrade = true;
		}


		// - new table OPS_SurveyComment
		columnExistsSql = "SELECT * FROM OPS_SurveyComment";
		// alterSqlTable names the table for both the CREATE and the foreign key further down. It
		// is reassigned for each table, so each statement must be built right after the name it
		// uses is set.
		String alterSqlTable = "OPS_SurveyComment";
		createSql = "CREATE TABLE " + alterSqlTable + "(" +
					"SurveyCommentId integer NOT NULL PRIMARY KEY, " +
					"SurveyId integer  NOT NULL, " +
					"CommentText long varchar NULL, " +
					"CommentBy varchar2(50) NULL, " +
					"EntryDate integer NULL " +
					")";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_SurveyComment is added");
			didUpgrade = true;
		}

		// - new table OPS_QuestionComment
		columnExistsSql = "SELECT * FROM OPS_QuestionComment";
		alterSqlTable = "OPS_QuestionComment";
		// Same shape as OPS_SurveyComment, keyed to a question instead of a survey. Its
		// CommentText is also in the CLOB conversion list.
		createSql = "CREATE TABLE " + alterSqlTable + "( " +
					"QuestionCommentId integer NOT NULL PRIMARY KEY," +
					"QuestionId integer NOT NULL, " +
					"CommentText long varchar null, " +
					"CommentBy varchar2(50) null, " +
					"EntryDate integer null " +
					")";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_QuestionComment is added");
			didUpgrade = true;
		}

		// References:
		alterSqlTable = "OPS_SurveyComment";
		fkExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK95'";
		alterSql = "ALTER TABLE " + alterSqlTable + " ADD CONSTRAINT OPS_FK95" +
				   " FOREIGN KEY " +
				   "\t(SurveyId) REFERENCES OPS_Survey (SurveyId)";

		if (UpgradeUtils.recordExists(fkExistsSql) == false) {
			log.debug(" - before foreign key OPS_FK95 is added");
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK95 is added");
			didUpgrade = true;
		}

		alterSqlTable = "OPS_QuestionComment";
		fkExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK96'";
		alterSql = "ALTER TABLE " + alterSqlTable + " ADD CONSTRAINT OPS_FK96" +
				   " FOREIGN KEY " +
				   "\t(QuestionId) REFERENCES OPS_Question (QuestionId)";

		if (UpgradeUtils.recordExists(fkExistsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK96 is added");
			didUpgrade = true;
		}

		// SequenceId check/insert sql statements
		// - OPS_PluginProperty
		existsSql = "SELECT * from OPS_SequenceID WHERE IdType=50";
		// IdTypes 50, 51 and 52 are seeded for the three new tables, as the log lines state, each
		// starting at Id 1.
		insertSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (50, 1)";

		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - sequence id (50) for OPS_PluginProperty is added.");
			didUpgrade = true;
		}

		// - OPS_SurveyComment
		existsSql = "SELECT * from OPS_SequenceID WHERE IdType=51";
		insertSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (51, 1)";

		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - sequence id (51) for OPS_SurveyComment is added.");
			didUpgrade = true;
		}

		// - OPS_QuestionComment
		existsSql = "SELECT * from OPS_SequenceID WHERE IdType=52";
		insertSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (52, 1)";

		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - sequence id (52) for OPS_QuestionComment is added.");
			didUpgrade = true;
		}

		// - create translated survey folder.
		existsSql = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -3";
		// The code gives SurveyGroupId -3 to the translated surveys folder. It is inserted only
		// once, in the same way as the trash folder in upgradeTo522.
		insertSql = "INSERT INTO OPS_SurveyGroup(SurveyGroupId, GroupTitle, ParentGroupId) " +
					"values (-3, 'Translated surveys', 0)";
		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - translated surveys folder inserted");
			didUpgrade = true;
		}

		// Results
		if (didUpgrade == false) {
			log.info(" - no upgrade needed.");
		}

		return didUpgrade;
	}

	/** Upgrade from previous version */
	@Override
	protected boolean upgradeTo501(Connection conn)
	throws SQLException
	/*
	* - Respondent: AttributesExist is added.
	* - RespondentAttribute: new table.
	*/
	{
		// Adds a flag column to OPS_Respondent and a new attribute table with its foreign key.
		// Each part is probed separately.
		boolean didUpgrade = false;
		String columnExistsSql;
		String createSql;
		String alterSql;

		// - Respondent: AttributesExist is added.
		columnExistsSql = "SELECT AttributesExist FROM OPS_Respondent";

		// No NULL keyword is given, but Oracle columns are nullable by default, so existing rows
		// keep null here.
		alterSql = "ALTER TABLE OPS_Respondent ADD AttributesExist varchar2(5)";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - column AttributesExist is added to OPS_Respondent table.");
			didUpgrade = true;
		}

		// - RespondentAttribute: new table.
		columnExistsSql = "SELECT * FROM OPS_RespondentAttribute";

		// The attribute table has no BigTextValue column, unlike the other attribute tables in
		// this class.
		createSql = "CREATE TABLE OPS_RespondentAttribute ( " +
					"\tRespondentAttributeId integer PRIMARY KEY, " +
					"\tAttributeName varchar2(30) NOT NULL, " +
					"\tStringValue varchar2(255) NULL, " +
					"\tRespondentId integer NOT NULL " +
					")";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_RespondentAttribute is added");
			didUpgrade = true;
		}

		// Foreign key
		String fkExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK93'";
		// The key needs OPS_RespondentAttribute, which the step just above creates if it is
		// missing.
		alterSql = "ALTER TABLE OPS_RespondentAttribute ADD CONSTRAINT OPS_FK93" +
					" FOREIGN KEY " +
					"\t(RespondentId) REFERENCES OPS_Respondent (RespondentId)";

		if (UpgradeUtils.recordExists(fkExistsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK93 is added");
			didUpgrade = true;
		}

		// Results
		if (didUpgrade == false) {
			log.info(" - no upgrade needed.");
		}

		return didUpgrade;
	}


	/** Upgrade from previous version */
	@Override
	protected boolean upgradeTo50(Connection conn)
	throws SQLException
	{
		// Adds two columns, four tables, two foreign keys, four indexes and one sequence row. The
		// flag is set when any of them is created.
		boolean didUpgrade = false;
		String existsSql;
		String columnExistsSql;
		String createSql;
		String alterSql;
		String indexCreateSql;
		String insertSql;

		//// ALTER TABLE
		columnExistsSql = "SELECT LastUpdated FROM OPS_Respondent";

		alterSql = "ALTER TABLE OPS_Respondent ADD LastUpdated integer NULL";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - column LastUpdated is added to OPS_Respondent table.");
			didUpgrade = true;
		}

		columnExistsSql = "SELECT Executor FROM OPS_ScheduledTask";

		alterSql = "ALTER TABLE OPS_ScheduledTask ADD Executor varchar2(50) NULL";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - column Executor is added to OPS_ScheduledTask table.");
			didUpgrade = true;
		}

		//// NEW TABLES

		// - OPS_UploadedFile
		columnExistsSql = "SELECT * FROM OPS_UploadedFile";
		// OPS_UploadedFile and OPS_UploadedFileCheck are created without a primary key; only the
		// indexes below are added to them.
		createSql = "CREATE TABLE OPS_UploadedFile( " +
					"\tFileURL varchar2(255) NOT NULL, " +
					"\tUploadedDate integer NOT NULL, " +
					"\tUploadedCheckSum integer NOT NULL " +
					")";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_UploadedFile is added");
			didUpgrade = true;
		}

		// - OPS_UploadedFileCheck
		columnExistsSql = "SELECT * FROM OPS_UploadedFileCheck";
		createSql = "CREATE TABLE OPS_UploadedFileCheck( " +
					"\tUniqueMemberId varchar2(50) NOT NULL, " +
					"\tCheckDate integer NOT NULL)";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_UploadedFileCheck is added");
			didUpgrade = true;
		}

		// - OPS_Host
		columnExistsSql = "SELECT * FROM OPS_Host";
		// OPS_Host must exist before OPS_FK91 ties its SystemInfoId to OPS_SystemInfo.
		createSql = "CREATE TABLE OPS_Host( " +
					"\tHostId varchar2(10) NOT NULL, " +
					"\tUniqueHostId varchar2(10) NULL, " +
					"\tIPBasedURL varchar2(255) NULL, " +
					"\tLicense varchar2(255) NULL, " +
					"\tSystemInfoId integer NOT NULL " +
					")";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_Host is added");
			didUpgrade = true;
		}

		// - OPS_ValidatorAttribute
		columnExistsSql = "SELECT * FROM OPS_ValidatorAttribute";
		// AttributeKey starts out nullable here. upgradeOptionColumns later rebuilds it as NOT
		// NULL.
		createSql = "CREATE TABLE OPS_ValidatorAttribute (" +
					"\tValidatorAttributeId integer PRIMARY KEY," +
					"\tAttributeKey varchar2(255) NULL," +
					"\tAttributeValue varchar2(255) NULL," +
					"\tValidatorId integer NOT NULL)";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_ValidatorAttribute is added");
			didUpgrade = true;
		}


		//// Foreign Keys
		String fkExistsSql;

		// - OPS_FK91
		fkExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK91'";
		alterSql = "ALTER TABLE OPS_Host ADD " +
					"CONSTRAINT OPS_FK91 FOREIGN KEY (SystemInfoId) REFERENCES OPS_SystemInfo (SystemInfoId)";

		if (UpgradeUtils.recordExists(fkExistsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK91 is added");
			didUpgrade = true;
		}

		// - OPS_FK92
		fkExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK92'";
		alterSql = "ALTER TABLE OPS_ValidatorAttribute ADD " +
					"CONSTRAINT OPS_FK92 FOREIGN KEY (ValidatorId) REFERENCES OPS_Validator (ValidatorId)";

		if (UpgradeUtils.recordExists(fkExistsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK92 is added");
			didUpgrade = true;
		}

		//// Create indexes
		String existsSqlIndex_;

		// - UploadedFile
		existsSqlIndex_ = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('UploadedFile1')";
		indexCreateSql = "CREATE INDEX UploadedFile1 " +
						 "ON OPS_UploadedFile(UploadedDate)";

		if (UpgradeUtils.recordExists(existsSqlIndex_) == false) {
            UpgradeUtils.executeUpdate(indexCreateSql, null);
			log.info(" - index UploadedFile1 is added");
			didUpgrade = true;
		}

		// - UploadedFileCheck
		existsSqlIndex_ = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('UploadedFileCheck1')";
		indexCreateSql = "CREATE INDEX UploadedFileCheck1 " +
						 "ON OPS_UploadedFileCheck(UniqueMemberId)";

		if (UpgradeUtils.recordExists(existsSqlIndex_) == false) {
            UpgradeUtils.executeUpdate(indexCreateSql, null);
			log.info(" - index UploadedFileCheck1 is added");
			didUpgrade = true;
		}

		// - Host
		existsSqlIndex_ = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('Host_1')";
		indexCreateSql = "CREATE INDEX Host_1 " +
						 "ON OPS_Host(HostId)";

		if (UpgradeUtils.recordExists(existsSqlIndex_) == false) {
            UpgradeUtils.executeUpdate(indexCreateSql, null);
			log.info(" - index Host_1 is added");
			didUpgrade = true;
		}

		// - ValidatorAttr1
		if (UpgradeUtils.createIndex("ValidatorAttr1",
							"OPS_ValidatorAttribute", "ValidatorId") == true) {
			didUpgrade = true;
		}

		// SequenceId check/insert sql statements
		existsSql = "SELECT * from OPS_SequenceID WHERE IdType=48";
		// IdType 48 is seeded for OPS_ValidatorAttribute, as its log line states.
		insertSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (48, 1)";

		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - sequence id (48) for OPS_ValidatorAttribute is added.");
			didUpgrade = true;
		}

		// Results
		if (didUpgrade == false) {
			log.info(" - no upgrade needed.");
		}

		return didUpgrade;
	}

	/** Upgrade from previous version */
	@Override
	protected boolean upgradeTo421(Connection conn)
	throws SQLException
	/*
	* - ReportAttribute: new table
	* - ReportElementAttribute: new table
	*/
	{
		// Creates two report attribute tables, then their three foreign keys, three indexes and
		// two sequence rows, in that order.
		boolean didUpgrade = false;
		String existsSql;
		String columnExistsSql;
		String createSql;
		String alterSql;
		String indexCreateSql;
		String insertSql;

		//// New tables
		// - ReportAttribute
		columnExistsSql = "SELECT * FROM OPS_ReportAttribute";
		// BigTextValue is created as varchar2(4000). upgradeTextColumns lists both attribute
		// tables, and its VARCHAR branch later rebuilds these columns as clob.
		createSql = "CREATE TABLE OPS_ReportAttribute( " +
					"\tReportAttributeId integer PRIMARY KEY, " +
					"\tAttributeName varchar2(30) NOT NULL, " +
					"\tStringValue varchar2(255) NULL, " +
					"\tLongValue integer NULL, " +
					"\tBigTextValue varchar2(4000) NULL, " +
					"\tFloatValue float NULL, " +
					"\tReportId integer NOT NULL " +
					") ";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_ReportAttribute is added");
			didUpgrade = true;
		}

		// - ReportElementAttribute
		columnExistsSql = "SELECT * FROM OPS_ReportElementAttribute";
		createSql = "CREATE TABLE OPS_ReportElementAttribute( " +
					"\tReportElementAttributeId integer PRIMARY KEY, " +
					"\tAttributeName varchar2(30) NOT NULL, " +
					"\tStringValue varchar2(255) NULL, " +
					"\tLongValue integer NULL, " +
					"\tBigTextValue varchar2(4000) NULL, " +
					"\tFloatValue float NULL, " +
					"\tReportElementId integer NOT NULL, " +
					"\tReportId integer NOT NULL " +
					") ";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_ReportElementAttribute is added");
			didUpgrade = true;
		}

		//// Foreign keys
		String fkExistsSql;

		fkExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK88'";
		alterSql = "ALTER TABLE OPS_ReportAttribute ADD " +
					"CONSTRAINT OPS_FK88 FOREIGN KEY (ReportId) REFERENCES OPS_Report (ReportId)";

		if (UpgradeUtils.recordExists(fkExistsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK88 is added");
			didUpgrade = true;
		}

		fkExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK89'";
		alterSql = "ALTER TABLE OPS_ReportElementAttribute ADD " +
					"CONSTRAINT OPS_FK89 FOREIGN KEY (ReportElementId) REFERENCES OPS_ReportElement (ReportElementId)";

		if (UpgradeUtils.recordExists(fkExistsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK89 is added");
			didUpgrade = true;
		}

		// OPS_ReportElementAttribute carries two keys: OPS_FK89 to its report element and OPS_FK90
		// straight to the report.
		fkExistsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK90'";
		alterSql = "ALTER TABLE OPS_ReportElementAttribute ADD " +
					"CONSTRAINT OPS_FK90 FOREIGN KEY (ReportId) REFERENCES OPS_Report (ReportId)";

		if (UpgradeUtils.recordExists(fkExistsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK90 is added");
			didUpgrade = true;
		}


		//// New indexes
		String existsSqlIndex_;

		existsSqlIndex_ = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('ReportAttr1')";
		indexCreateSql = "CREATE INDEX ReportAttr1 " +
						 "ON OPS_ReportAttribute(ReportId)";

		if (UpgradeUtils.recordExists(existsSqlIndex_) == false) {
            UpgradeUtils.executeUpdate(indexCreateSql, null);
			log.info(" - index ReportAttr1 is created");
			didUpgrade = true;
		}

		existsSqlIndex_ = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('ReportElementAttr1')";
		// ReportElementAttr1 indexes ReportId and ReportElementAttr2 indexes ReportElementId, one
		// for each of the two foreign keys.
		indexCreateSql = "CREATE INDEX ReportElementAttr1 " +
						 "ON OPS_ReportElementAttribute(ReportId)";

		if (UpgradeUtils.recordExists(existsSqlIndex_) == false) {
            UpgradeUtils.executeUpdate(indexCreateSql, null);
			log.info(" - index ReportElementAttr1 is created");
			didUpgrade = true;
		}

		existsSqlIndex_ = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('ReportElementAttr2')";
		indexCreateSql = "CREATE INDEX ReportElementAttr2 " +
						 "ON OPS_ReportElementAttribute(ReportElementId)";

		if (UpgradeUtils.recordExists(existsSqlIndex_) == false) {
            UpgradeUtils.executeUpdate(indexCreateSql, null);
			log.info(" - index ReportElementAttr2 is created");
			didUpgrade = true;
		}


		//// SequenceId check/insert sql statements
		// - ReportAttribute
		existsSql = "SELECT * from OPS_SequenceID WHERE IdType=46";
		// Sequence rows 46 and 47 are seeded for the two new tables, each only if its row is
		// missing.
		insertSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (46, 1)";

		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - sequence id (46) for OPS_ReportAttribute is added.");
			didUpgrade = true;
		}

		// - ReportElementAttribute
		existsSql = "SELECT * from OPS_SequenceID WHERE IdType=47";
		insertSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (47, 1)";

		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - sequence id (47) for OPS_ReportElementAttribute is added.");
			didUpgrade = true;
		}


		//// Results
		if (didUpgrade == false) {
			log.info(" - no upgrade needed.");
		}

		return didUpgrade;
	}


	/** Upgrade from previous version */
	@Override
	protected boolean upgradeTo420(Connection conn)
	throws SQLException
	/*
	* SurveyPage:
	*     - primary key to be added.
	*
	* New tables:
	*     - SurveyPageAttribute
	*
	* Altered tables:
	*     - Survey, add column: ContentType
	* Insert new group:
	*          - Question libraries (OPS_SurveyGroup)
	*/
	{
		// Adds a primary key to OPS_SurveyPage, a page attribute table with two keys, a question
		// library group, a ContentType column and a sequence row.
		boolean didUpgrade = false;
		String existsSql;
		String columnExistsSql;
		String createSql;
		String alterSql;
		String insertSql;

		// Dictionary views store unquoted names in upper case, so the table is matched as
		// OPS_SURVEYPAGE. CONSTRAINT_TYPE 'P' selects primary keys, so any existing primary key
		// counts as present, whatever its name.
		existsSql = "SELECT * FROM ALL_CONSTRAINTS WHERE TABLE_NAME = 'OPS_SURVEYPAGE' AND CONSTRAINT_TYPE='P'";
		alterSql = "ALTER TABLE OPS_SurveyPage " +
				   "ADD CONSTRAINT PK_OPS_SurveyPage " +
				   "PRIMARY KEY (SurveyPageId)";

		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - primary key PK_OPS_SurveyPage is added");
			didUpgrade = true;
		}

		//// New tables
		// - SurveyPageAttribute
		columnExistsSql = "SELECT * FROM OPS_SurveyPageAttribute";
		// This table uses VARCHAR, which Oracle treats as a synonym of VARCHAR2. BigTextValue is
		// long varchar, so Oracle stores it as LONG.
		createSql = "CREATE TABLE OPS_SurveyPageAttribute( " +
					"\t\tSurveyPageAttributeId integer PRIMARY KEY, " +
					"\t\tAttributeName VARCHAR(30) NOT NULL, " +
					"\t\tStringValue VARCHAR(255) NULL, " +
					"\t\tLongValue integer NULL, " +
					"\t\tBigTextValue long varchar NULL, " +
					"\t\tFloatValue FLOAT NULL, " +
					"\t\tSurveyPageId integer NOT NULL, " +
					"\t\tSurveyId integer NOT NULL " +
					")";

		if (UpgradeUtils.exists(columnExistsSql, null) == false) {
            UpgradeUtils.executeUpdate(createSql, null);
			log.info(" - new table OPS_SurveyPageAttribute is added");
			didUpgrade = true;
		}

		// Foreign key
		existsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK86'";
		alterSql = "ALTER TABLE OPS_SurveyPageAttribute ADD CONSTRAINT OPS_FK86" +
					" FOREIGN KEY " +
					"\t(SurveyPageId) REFERENCES OPS_SurveyPage (SurveyPageId)";

		// OPS_FK86 depends on the primary key added at the start of this method, since a foreign
		// key must reference a primary or unique key.
		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK86 is added");
			didUpgrade = true;
		}

		existsSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK87'";
		alterSql = "ALTER TABLE OPS_SurveyPageAttribute " +
					"ADD CONSTRAINT OPS_FK87 " +
					"FOREIGN KEY (SurveyId) " +
					"REFERENCES OPS_Survey (SurveyId)";

		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - foreign key OPS_FK87 is added");
			didUpgrade = true;
		}

		// Question libraries (OPS_SurveyGroup)
		existsSql = "SELECT GroupTitle FROM OPS_SurveyGroup WHERE SurveyGroupId = -2";
		// The insert sets SortBy, so it needs the SortBy column that upgradeTo40Beta2 adds to
		// OPS_SurveyGroup.
		insertSql = "INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId, SortBy) " +
				"\t\tVALUES (-2, 'Question libraries', 0, 1)";

		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - created question library group");
			didUpgrade = true;
		}

		//// Altered tables
		existsSql = "SELECT ContentType FROM OPS_Survey";
		alterSql = "ALTER TABLE OPS_Survey ADD ContentType integer NULL";

		// ContentType is added as a nullable integer, so existing surveys keep null in it.
		if (UpgradeUtils.exists(existsSql, null) == false) {
            UpgradeUtils.executeUpdate(alterSql, null);
			log.info(" - column ContentType is added to OPS_Survey table.");
			didUpgrade = true;
		}

		// SequenceId check/insert sql statements
		// - SurveyPageAttribute
		existsSql = "SELECT * from OPS_SequenceID WHERE IdType=45";
		insertSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (45, 1)";

		// IdType 45 is seeded for OPS_SurveyPageAttribute, as its log line states.
		if (UpgradeUtils.recordExists(existsSql) == false) {
            UpgradeUtils.executeUpdate(insertSql, null);
			log.info(" - sequence id (45) for OPS_SurveyPageAttribute is added.");
			didUpgrade = true;
		}

		//// Results
		if (didUpgrade == false) {
			log.info(" - no upgrade needed.");
		}

		return didUpgrade;
	}

	/** Upgrade from previous version: report filters and question conditions */
	@Override
	protected boolean upgradeTo410(Connection conn)
	throws SQLException
	{
		// Tables are created first, then foreign keys, then indexes, then sequence rows, then one
		// column. In that order every key finds both of its tables already in place.
		boolean result = false;

		// sSql is reused for each probe and then for the statement it guards, so each block must
		// reassign it before the next probe.
		String sSql = "SELECT * FROM OPS_ReportFilter";
		if (!UpgradeUtils.exists(sSql, null))
		{
			sSql = "CREATE TABLE OPS_ReportFilter( "
				 + "\tReportFilterId  integer PRIMARY KEY, "
				 + "\tReportFilterName varchar2(100) NOT NULL, "
				 + "\tReportFilterType integer NOT NULL, "
				 + "\tStartDate integer NULL, "
				 + "\tStopDate integer NULL, "
				 + "\tCompletedStatus integer NULL, "
				 + "\tInvitationStatus integer NULL, "
				 + "\tLastUpdated integer NULL, "
				 + "\tReportId integer NOT NULL) " ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - new table OPS_ReportFilter is added");
			result = true;
		}


		sSql = "SELECT * FROM OPS_ReportFilter_QuestionCond";
		if (!UpgradeUtils.exists(sSql, null))
		{
			// OPS_ReportFilter_QuestionCond is a link table with no primary key. It pairs filters
			// with conditions and gets an index on ReportFilterId only.
			sSql = "CREATE TABLE OPS_ReportFilter_QuestionCond(  " +
				   "\tReportFilterId integer NOT NULL,  " +
				   "\tQuestionConditionId integer NOT NULL)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - new table OPS_ReportFilter_QuestionCond is added");
			result = true;
		}

		sSql = "SELECT * FROM OPS_ReportRespondent";
		if (!UpgradeUtils.exists(sSql, null))
		{
			sSql = "CREATE TABLE OPS_ReportRespondent(  "
				 + "\tReportId integer NOT NULL,  "
				 + "\tRespondentId integer NOT NULL) ";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - new table OPS_ReportRespondent is added");
			result = true;
		}

		sSql = "SELECT * FROM OPS_QuestionCondition";
		if (!UpgradeUtils.exists(sSql, null))
		{
			// FilterArray starts as varchar2(255). upgradeTextColumns later rebuilds
			// OPS_QuestionCondition.FilterArray as clob.
			sSql = "CREATE TABLE OPS_QuestionCondition(  "
				 + "\tQuestionConditionId  integer PRIMARY KEY,  "
				 + "\tConditionName varchar2(100) NULL,  "
				 + "\tConditionType integer NULL,  "
				 + "\tFilterArray varchar2(255) NULL,  "
				 + "\tQuestionId integer NOT NULL)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - new table OPS_QuestionCondition is added");
			result = true;
		}

		sSql = "SELECT * FROM OPS_QuestionConditionOption";
		if (!UpgradeUtils.exists(sSql, null))
		{
			sSql = "CREATE TABLE OPS_QuestionConditionOption(  "
				 + "\tQuestionConditionOptionId  integer PRIMARY KEY,  "
				 + "\tPosition1 integer NULL,  "
				 + "\tPosition2 integer NULL,  "
				 + "\tTagFieldPosition integer NULL,  "
				 + "\tTextValue varchar2(255) NULL,  "
				 + "\tLongValue1 integer NULL,  "
				 + "\tLongValue2 integer NULL,  "
				 + "\tDoubleValue1 FLOAT NULL,  "
				 + "\tDoubleValue2 FLOAT NULL,  "
				 + "\tQuestionConditionId integer NOT NULL,  "
				 + "\tQuestionId integer NOT NULL) ";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - new table OPS_QuestionConditionOption is added");
			result = true;
		}

		sSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK79'";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "ALTER TABLE OPS_QuestionCondition ADD "
				 + "CONSTRAINT OPS_FK79 FOREIGN KEY (QuestionId) REFERENCES OPS_Question (QuestionId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - foreign key OPS_FK79 is added");
			result = true;
		}

		sSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK80'";
		if (!UpgradeUtils.recordExists(sSql))
		{
			// OPS_FK80 points at OPS_QuestionCondition's primary key, created just above, so this
			// key fails if that table step did not run.
			sSql = "ALTER TABLE OPS_QuestionConditionOption ADD CONSTRAINT OPS_FK80 FOREIGN KEY"
				 + "(QuestionConditionId) REFERENCES OPS_QuestionCondition (QuestionConditionId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - foreign key OPS_FK80 is added");
			result = true;
		}

		sSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK81'";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "ALTER TABLE OPS_ReportFilter ADD CONSTRAINT OPS_FK81 FOREIGN KEY"
				 + " (ReportId) REFERENCES OPS_Report (ReportId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - foreign key OPS_FK81 is added");
			result = true;
		}

		sSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK82'";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "ALTER TABLE OPS_ReportFilter_QuestionCond ADD"
				 + "\tCONSTRAINT OPS_FK82 FOREIGN KEY(QuestionConditionId) REFERENCES OPS_QuestionCondition (QuestionConditionId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - foreign key OPS_FK82 is added");
			result = true;
		}

		sSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK83'";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "ALTER TABLE OPS_ReportFilter_QuestionCond ADD"
				 + "\tCONSTRAINT OPS_FK83 FOREIGN KEY(ReportFilterId) REFERENCES OPS_ReportFilter (ReportFilterId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - foreign key OPS_FK83 is added");
			result = true;
		}

		sSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK84'";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "ALTER TABLE OPS_ReportRespondent ADD CONSTRAINT OPS_FK84 FOREIGN KEY"
				 + "(ReportId) REFERENCES OPS_Report (ReportId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - foreign key OPS_FK84 is added");
			result = true;
		}

		sSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK85'";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "ALTER TABLE OPS_ReportRespondent ADD CONSTRAINT OPS_FK85 FOREIGN KEY"
				 + "(RespondentId) REFERENCES OPS_Respondent (RespondentId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - foreign key OPS_FK85 is added");
			result = true;
		}

		sSql = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('QuestionCond1')";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "CREATE INDEX QuestionCond1 ON OPS_QuestionCondition(QuestionId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - index QuestionCond1 is added");
			result = true;
		}

		sSql = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('QuestionCondOp1')";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "CREATE INDEX QuestionCondOp1 ON OPS_QuestionConditionOption(QuestionConditionId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - index QuestionCondOp1 is added");
			result = true;
		}

		sSql = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('QuestionCondOp2')";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "CREATE INDEX QuestionCondOp2 ON OPS_QuestionConditionOption(QuestionId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - index QuestionCondOp2 is added");
			result = true;
		}

		sSql = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('ReportFilQCond1')";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "CREATE INDEX ReportFilQCond1 ON OPS_ReportFilter_QuestionCond(ReportFilterId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - index ReportFilQCond1 is added");
			result = true;
		}

		sSql = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('ReportFilter1')";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "CREATE INDEX ReportFilter1 ON OPS_ReportFilter(ReportId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - index ReportFilter1 is added");
			result = true;
		}

		sSql = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('ReportRespondent1')";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "CREATE INDEX ReportRespondent1 ON OPS_ReportRespondent(ReportId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - index ReportRespondent1 is added");
			result = true;
		}

		sSql = "SELECT index_name FROM user_indexes WHERE UPPER(index_name) = UPPER('ReportRespondent2')";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "CREATE INDEX ReportRespondent2 ON OPS_ReportRespondent(RespondentId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - index ReportRespondent2 is added");
			result = true;
		}

		// IdTypes 42, 43 and 44 are seeded one by one, each only if its row is missing.
		sSql = "SELECT * from OPS_SequenceID WHERE IdType=42";

		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (42, 1)" ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - sequence id (42) for OPS_SystemAttribute is added.");
			result = true;
		}

		sSql = "SELECT * from OPS_SequenceID WHERE IdType=43";

		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (43, 1)" ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - sequence id (43) for OPS_SystemAttribute is added.");
			result = true;
		}

		sSql = "SELECT * from OPS_SequenceID WHERE IdType=44";

		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (44, 1)" ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - sequence id (44) for OPS_SystemAttribute is added.");
			result = true;
		}

		// IncludeIncompl is a nullable varchar2(5) column added last, after the filter objects.
		sSql = "SELECT IncludeIncompl FROM OPS_Report";
		if (!UpgradeUtils.exists(sSql, null))
		{
			sSql = "ALTER TABLE OPS_Report ADD IncludeIncompl varchar2(5) NULL" ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - column IncludeIncompl is added to OPS_Report table.");
			result = true;
		}

		if (!result)
		{
			log.info(" - no upgrade needed.");
		}

		return result;
	}


	/** Upgrade from previous version: system attributes and delete status */
	@Override
	protected boolean upgradeTo401(Connection conn)
	throws SQLException
	{
		// Adds OPS_SystemAttribute with its key and sequence row, then a DeleteStatus column on
		// two tables.
		boolean result = false;

		String sSql;
		String sSql_1;
		String sSql_2;

		sSql = "SELECT * FROM OPS_SystemAttribute";
		if (!UpgradeUtils.exists(sSql, null))
		{
			// BigTextValue is created as long varchar, which Oracle holds as LONG.
			// upgradeTextColumns later converts OPS_SystemAttribute.BigTextValue to CLOB through
			// its LONGVARCHAR branch.
			sSql = "CREATE TABLE OPS_SystemAttribute("
				 + "\t\tSystemAttributeId integer PRIMARY KEY,"
				 + "\t\tAttributeName varchar2(30) NOT NULL,"
				 + "\t\tStringValue varchar2(255) NULL,"
				 + "\t\tLongValue integer NULL,"
				 + "\t\tBigTextValue long varchar NULL,"
				 + "\t\tFloatValue float NULL,"
				 + "\t\tSystemInfoId integer NOT NULL) " ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - new table OPS_SystemAttribute is added");
			result = true;
		}

		// The key is probed on its own rather than only after a new table, so it is also added to
		// a table created on an earlier run without it.
		sSql = "SELECT constraint_name FROM ALL_CONSTRAINTS WHERE CONSTRAINT_NAME='OPS_FK78'";
		if (!UpgradeUtils.recordExists(sSql))
		{
			sSql = "ALTER TABLE OPS_SystemAttribute ADD "
				 + "\tCONSTRAINT OPS_FK78 FOREIGN KEY "
				 + "\t(SystemInfoId) REFERENCES "
				 + "\tOPS_SystemInfo (SystemInfoId)";
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - foreign key OPS_FK78 is added");
			result = true;
		}

		// SequenceId check/insert sql statements
		sSql_1 = "SELECT * from OPS_SequenceID WHERE IdType=41";
		// Unlike the rest of this method, the probe and the insert are held in separate variables
		// here.
		sSql_2 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (41, 1)";

		if (!UpgradeUtils.recordExists(sSql_1))
		{
			UpgradeUtils.executeUpdate(sSql_2, null);
			log.info(" - sequence id (41) for OPS_SystemAttribute is added.");
			result = true;
		}

		// DeleteStatus is added to OPS_Survey and OPS_Respondent independently, so one can be
		// added while the other already exists.
		sSql = "SELECT DeleteStatus FROM OPS_Survey";
		if (!UpgradeUtils.exists(sSql, null))
		{
			sSql = "ALTER TABLE OPS_Survey ADD DeleteStatus integer NULL" ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - column DeleteStatus is added to OPS_Survey table.");
			result = true;
		}

		sSql = "SELECT DeleteStatus FROM OPS_Respondent";
		if (!UpgradeUtils.exists(sSql, null))
		{
			sSql = "ALTER TABLE OPS_Respondent ADD DeleteStatus integer NULL" ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - column DeleteStatus is added to OPS_Respondent table.");
			result = true;
		}

		if (!result)
		{
			log.info(" - no upgrade needed.");
		}

		return result;
	}

	/** Upgrade from previous version: survey group sort and date columns */
	@Override
	protected boolean upgradeTo40Beta2(Connection conn)
	throws SQLException
	{
		// The three OPS_SurveyGroup columns are probed one by one. Each missing column is added as
		// a nullable integer, so existing groups keep null in it.
		boolean result = false;
		String sSql;

		sSql = "SELECT SortBy FROM OPS_SurveyGroup" ;
		if (!UpgradeUtils.exists(sSql, null))
		{
			sSql = "ALTER TABLE OPS_SurveyGroup ADD SortBy integer NULL" ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - column SortBy is added to OPS_SurveyGroup table.");
			result = true;
		}
		sSql = "SELECT CreatedDate FROM OPS_SurveyGroup" ;
		if (!UpgradeUtils.exists(sSql, null))
		{
			sSql = "ALTER TABLE OPS_SurveyGroup ADD CreatedDate integer NULL" ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - column CreatedDate is added to OPS_SurveyGroup table.");
			result = true;
		}
		sSql = "SELECT UpdatedDate FROM OPS_SurveyGroup" ;
		if (!UpgradeUtils.exists(sSql, null))
		{
			sSql = "ALTER TABLE OPS_SurveyGroup ADD UpdatedDate integer NULL" ;
			UpgradeUtils.executeUpdate(sSql, null);
			log.info(" - column UpdatedDate is added to OPS_SurveyGroup table.");
			result = true;
		}

		if (!result)
		{
			log.info(" - no upgrade needed.");
		}

		return result;
	}

	/**
	 * The string is built inside the check, so the long list of statements in upgradeTo764 costs
	 * no concatenation when debug output is off.
	 */
	private void logSql(String prefix, String sql)
	{
		if (log.isDebugEnabled())
		{
			log.debug(prefix + sql);
		}
	}

	/**
	 * Runs the parent's step first and then, depending on the version check below, switches the
	 * listed VARCHAR2 columns to character length semantics.
	 */
	@Override
	protected boolean upgradeTo764(Connection conn) throws SQLException
	{
		boolean didUpgrade = super.upgradeTo764(conn);

		// The threshold is compared with the value of
		// SystemGlobals.getErrorReporter().getMajorVersion(). When the check fails, only the
		// parent's result is returned. When it passes, the method reports a change even if the
		// columns already used CHAR semantics, since none of these statements is guarded by a
		// probe.
		if (9 <= SystemGlobals.getErrorReporter().getMajorVersion())
		{
			// Prefix for the debug trace of each statement below; logSql writes it only when debug
			// output is enabled.
			String prefix = "UpgradeOracle.upgradeV7_6_4(): executing: ";

			// Convert all VARCHAR columns length from "bytes" to "characters"
			String sql;

			// VARCHAR2(255 CHAR) sizes the column in characters instead of bytes. Each statement
			// restates the column's own size, so changing a number here resizes that column.
			sql = "ALTER TABLE OPS_Branch MODIFY (BranchTitle VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_BranchDropdownOption MODIFY (TextValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Dropdown MODIFY (DropdownName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Dropdown MODIFY (DropdownLabel VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_DropdownItem MODIFY (ItemName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_DropdownItem MODIFY (ItemValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_FailedEmailMsg MODIFY (FromName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_FailedEmailMsg MODIFY (Subject VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_FailedEmailRecipient MODIFY (ToName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_FailedEmailRecipient MODIFY (Description VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			// HeaderFooterName keeps its size of 20. Sizes differ per column and are not taken
			// from a shared constant.
			sql = "ALTER TABLE OPS_HeaderFooter MODIFY (HeaderFooterName VARCHAR2(20 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Invitation MODIFY (InvitationName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Invitation MODIFY (FromName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Invitation MODIFY (InvitationSubject VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Invitation MODIFY (ReminderSubject VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Invitation MODIFY (LastReminderSubject VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_InvitationList MODIFY (InvitationListName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_InvitationListItem MODIFY (InviteeName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_InvitationListItemAttr MODIFY (AttributeName VARCHAR2(50 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_InvitationListItemAttr MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Invitee MODIFY (InviteeName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_InviteeAttribute MODIFY (AttributeName VARCHAR2(50 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_InviteeAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Panel MODIFY (PanelName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_PanelAttribute MODIFY (PanelAttributeName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			// PanelAttributeLabel is the only column in this list sized at 4000 characters.
			sql = "ALTER TABLE OPS_PanelAttribute MODIFY (PanelAttributeLabel VARCHAR2(4000 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_PanelAttributeItem MODIFY (PanelAttributeItemName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_PanelAttributeItem MODIFY (PanelAttributeItemValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_PanelCategory MODIFY (PanelCategoryName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Panelist MODIFY (PanelistName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_PanelistAttribute MODIFY (PanelistAttributeValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_PanelistHistory MODIFY (SurveyName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_PanelistUnverified MODIFY (PanelistName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_PluginProperty MODIFY (PropertyName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionAttribute MODIFY (AttributeName VARCHAR2(30 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionCondition MODIFY (ConditionName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionConditionOption MODIFY (TextValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionFreeText MODIFY (Label VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionMatrix MODIFY (ShowHiddenRowsLabel VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionMatrixCell MODIFY (Label VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionMatrixCell MODIFY (CellName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionMatrixGroup MODIFY (GroupName VARCHAR2(128 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionMatrixGroup MODIFY (Heading VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionNumeric MODIFY (PrefixLabel VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionNumeric MODIFY (PostfixLabel VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionRating MODIFY (MinText VARCHAR2(100 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionRating MODIFY (MaxText VARCHAR2(100 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_QuestionRating MODIFY (NALabel VARCHAR2(50 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Quota MODIFY (GroupName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_RecentItem MODIFY (Label VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Report MODIFY (ReportName VARCHAR2(100 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Report MODIFY (Heading VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportAttribute MODIFY (AttributeName VARCHAR2(30 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportElement MODIFY (ElementName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportElement MODIFY (Heading VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportElementAttribute MODIFY (AttributeName VARCHAR2(30 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportElementAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportFilter MODIFY (ReportFilterName VARCHAR2(100 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportPortal MODIFY (Name VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportPortalAttribute MODIFY (AttributeName VARCHAR2(30 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportPortalAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ReportQuestionLabel MODIFY (Label VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_RespondentAttribute MODIFY (AttributeName VARCHAR2(30 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_RespondentAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ResponseDropdown MODIFY (TextValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ResponseEssayText MODIFY (TextValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ResponseMatrixText MODIFY (TextValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ResponseMultipleOptionText MODIFY (TextValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SampleConditionValue MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SampleDefinition MODIFY (SampleDefinitionName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ScheduledTask MODIFY (TaskName VARCHAR2(50 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ScheduledTask MODIFY (Parameters VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Survey MODIFY (SurveyName VARCHAR2(100 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SurveyAttribute MODIFY (AttributeName VARCHAR2(30 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SurveyAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SurveyGroup MODIFY (GroupTitle VARCHAR2(100 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SurveyPageAttribute MODIFY (AttributeName VARCHAR2(30 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SurveyPageAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SurveyPiping MODIFY (PipingName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SurveyPiping MODIFY (IntextName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SurveyPiping MODIFY (InviteeDataName VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SurveyPiping MODIFY (FixedValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SystemAttribute MODIFY (AttributeName VARCHAR2(30 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_SystemAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_User MODIFY (UserName VARCHAR2(100 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_UserAttribute MODIFY (AttributeName VARCHAR2(30 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_UserAttribute MODIFY (StringValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_UserGroup MODIFY (UserGroupName VARCHAR2(100 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_UserGroup MODIFY (Description VARCHAR2(100 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_Validator MODIFY (TextValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ValidatorAttribute MODIFY (AttributeKey VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			sql = "ALTER TABLE OPS_ValidatorAttribute MODIFY (AttributeValue VARCHAR2(255 CHAR))";
			logSql(prefix, sql);
			UpgradeUtils.executeUpdate(sql, null);

			// Set once for the whole block and reached only after every ALTER has returned. If any
			// statement throws, this line is skipped and the exception leaves the method.
			didUpgrade = true;
		}

		return didUpgrade;
	}

	/** In Oracle, there's no 'COLUMN' keyword in ALTER statement. */
	@Override
	protected boolean addColumn(String tableName, String columnName, String columnDefinition, Connection conn) throws SQLException {
		// Oracle's ALTER TABLE ADD takes the column name and definition with no COLUMN keyword.
		// The definition is appended as given, so it must carry the type and any NULL or NOT NULL
		// clause. The callers in this class pass a null conn.
		UpgradeUtils.executeUpdate("ALTER TABLE " + tableName + " ADD " + columnName + " " + columnDefinition, conn);
		log.info(" - column " + columnName + " in table " + tableName + " was added");
		// Returns true whenever executeUpdate returns normally.
		return true;
	}

	/** Drops the column described by the given spec. */
	@Override
	protected boolean createTableSchema(TableRebuildSpec spec) {
		// Takes the table and column name from the spec and drops that column. dropColumn's result
		// is returned, so this is false whenever the drop failed for any reason.
		return dropColumn(spec.getTableName(), spec.getColumnName(), null);
	}

	/**
	 * Drops a column. Returns false if the column could not be dropped; no exceptions are thrown.
	 */
	private boolean dropColumn(String tableName, String columnName, Connection conn) {
		boolean didUpgrade = false;
		// Built from the names as given. The conn argument is passed through to executeUpdate.
		String sql = "ALTER TABLE " + tableName + " DROP COLUMN " + columnName;
		// Every exception is swallowed and reported only as false. changeColumnType calls this
		// only after columnExists has confirmed that the temporary column is present.
		try {
            UpgradeUtils.executeUpdate(sql, conn);
			log.info("UpgradeOracle.dropColumn(): - column " + columnName + " in table " + tableName + " was deleted");
			didUpgrade = true;
		} catch (Exception ignore) {}
		return didUpgrade;
	}

	/**
	 * Just drops an index.
	 * If index was not dropped (table or index does not exist for some reason), return false.
	 * The method is failure transparent: no matter if it can finish it's job successfully
	 * or not, no exceptions are thrown.
	 */
	@Override
	protected boolean dropIndex(String tableName, String indexName) {
		boolean didUpgrade = false;
		// Oracle's DROP INDEX takes only the index name, so tableName is used for the log line
		// alone.
		String sql = "DROP INDEX " + indexName;
		try {
            UpgradeUtils.executeUpdate(sql, null);
			log.info(" - index " + indexName + " on table " + tableName + " was deleted");
			didUpgrade = true;
		} catch (Exception ignore) {}
		return didUpgrade;
	}

	/**
	 * Just drops a foreign key. If it was not dropped (table or key does not exist for some reason), return false.
	 * The method is failure transparent: no matter if it can finish it's job successfully
	 * or not, no exceptions are thrown.
	 */
	@Override
	protected boolean dropForeignKey(String tableName, String keyName) {
		boolean didUpgrade = false;
		// Drops any constraint of this name on the table, not only foreign keys. The result is
		// false if the statement throws.
		String sql = "ALTER TABLE " +  tableName + " DROP CONSTRAINT " + keyName;
		try {
            UpgradeUtils.executeUpdate(sql, null);
			log.info(" - foreign key " + keyName + " on table " + tableName + " was deleted");
			didUpgrade = true;
		} catch (Exception ignore) {}
		return didUpgrade;
	}

	/**
	 * Change column's type and size.
	 */
	private boolean changeColumnType(String tableName, String idColumnName, String columnName, String newColumnType,
		int newType, int oldType, boolean isNullable) throws SQLException
	{
		// The temporary column is the original name plus this suffix; for example, QuestionId
		// becomes QuestionIdTemp.
		String TEMP_SUFFIX = "Temp";

		// Create temporary column with new type
		String keyName = columnName + TEMP_SUFFIX;
		// Could be created in last unsuccessful attempt
		if (UpgradeUtils.columnExists(tableName, keyName, null) == true) {
			// A temporary column left by an earlier failed run is dropped first, so the ADD below
			// does not fail on a duplicate name.
			dropColumn(tableName, keyName, null);
		}
		// The new column is added at the end of the table with newColumnType as its whole
		// definition and no NOT NULL, because existing rows have no value in it yet.
		addColumn(tableName, keyName, newColumnType, null);

		// Migrate data to temporary column
		try {
			// Update column using ID column if given
			if (!Utilities.isNullOrEmpty(idColumnName)) {
				// Rows are copied in id ranges so that no single UPDATE touches the whole table.
				// The range runs from MIN to MAX of the id column.
				long min = 0;
				long max = 0;

				// A MAX of 0 is read as an empty table, and nothing is copied.
				min = DatabaseUtils.queryInt(null, "SELECT MIN("+idColumnName+") FROM "+tableName);
				max = DatabaseUtils.queryInt(null, "SELECT MAX("+idColumnName+") FROM "+tableName);

				// Table is empty: nothing to copy
				if (max != 0) {
					// Worked case with min 1, max 25000 and a step of 10000: the loop copies ids
					// 1..10001, then 10001..20001, then 20001..30001, and stops at i = 30001.
					// Neighbouring ranges share one edge id, which is harmless because copying the
					// same value twice gives the same result.
					int step = 10000;
					long i;
					for (i=min; i <= max; i+=step) {
						String sql = "UPDATE " + tableName + " SET " +
									keyName + " = " + columnName +
									" WHERE " + idColumnName + " >= " + i;
						sql += " AND " + idColumnName + " <= " + (i+step);

						log.debug("UpgradeOracle.changeColumnType(), SQL: " + sql);
	                    UpgradeUtils.executeUpdate(sql, null);
					}
				}
			}
			// Update column at one shot
			else {
                // Without an id column, one UPDATE copies every row.
                UpgradeUtils.executeUpdate("UPDATE " + tableName + " SET " + keyName + " = " + columnName, null);
			}
		}
		catch (Exception ex)
		{
			// The table and column are logged and the exception is rethrown. At this point the
			// original column is still intact and the temporary column remains; the next attempt
			// drops the temporary column before adding it again.
			log.error("UpgradeOracle.changeColumnType(): Exception occured. Table: "+tableName+", Column: "+columnName);
			throw ex;
		}

		// Remove original column
        UpgradeUtils.executeUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + columnName, null);

		// Rename temporary column
        UpgradeUtils.executeUpdate("ALTER TABLE " + tableName + " RENAME COLUMN " + keyName + " TO " + columnName, null);

		// Set not null
		if (isNullable == false)
		{
            // NOT NULL is applied last, after the drop and rename, so it lands on the final column
            // name. It fails if any copied row holds null.
            UpgradeUtils.executeUpdate("ALTER TABLE " + tableName + " MODIFY " + columnName + " NOT NULL", null);
			// The suffix only affects the log line below; the type string is not used again after
			// this.
			newColumnType += " NOT NULL";
		}

		log.info(" - Column " + columnName + " in " + tableName + " was changed to " + newColumnType);

		// Always true once every statement has returned; any failure leaves the method as an
		// exception.
		return true;
	}

	@Override
	protected boolean renameTable(String sourceTableName, String targetTableName) throws SQLException

	{
		// Oracle's RENAME statement renames a table in the current schema and takes no ALTER TABLE
		// prefix.
		String sql = "RENAME "+sourceTableName+" TO "+targetTableName;

        UpgradeUtils.executeUpdate(sql, null);

		log.info(" - table " + sourceTableName + " was renamed to " + targetTableName);

		// Returns true whenever executeUpdate returns normally.
		return true;
	}

	/**
	 * Checks whether the index exists with the requested uniqueness.
	 */
	@Override
	protected boolean indexExists(String tableName, String indexName, boolean unique) throws SQLException
	{
		// The lookup is by index name only, in user_indexes of the current user. tableName is not
		// part of the query, so an index of the same name on another table also matches.
		String sql = "" +
				"SELECT index_name, uniqueness " +
				"FROM user_indexes " +
				"WHERE UPPER(index_name) = UPPER(?)";

		// Run query
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Uses a pooled connection rather than a Connection passed in. It is closed in the
			// finally block after the result set and statement.
			conn = ConnectionPool2.getConnection();
			stmt = conn.prepareStatement(sql);
			// The name is bound as a parameter and compared with UPPER on both sides, so its case
			// does not matter.
			stmt.setString(1, indexName);
			rs = stmt.executeQuery();

			// Index found, checking if it's unique state matches requested
			if (rs.next()) {
				// Oracle reports uniqueness as UNIQUE or NONUNIQUE, and only the exact text UNIQUE
				// counts as unique here.
				String uniqueness = rs.getString(2);

				// Wanted unique, found unique
				if ((unique == true) && (uniqueness.equals("UNIQUE"))) {
					return true;
				}
				// Wanted not unique, found not unique
				else if ((unique == false) && (!uniqueness.equals("UNIQUE"))) {
					return true;
				}
				// Wanted not unique, found unique
				else if ((unique == false) && (uniqueness.equals("UNIQUE"))) {
					// Covers wanting a non-unique index and finding a unique one. Wanting a unique
					// index and finding a non-unique one falls through to the return false below.
					return false;
				}

				// No other state available, return
				return false;
			}

			// No row means no index of this name exists.
			return false;
		}
		catch (Exception e) {
			// Rethrown unchanged. Because the try block only throws SQLException, precise rethrow
			// lets the method keep SQLException as its declared exception.
			throw e;
		}
		// Close reader
		finally {
			// The resources are closed in reverse order of opening. Each one is null-checked
			// because an earlier step may have thrown before it was assigned.
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}


	/**
	 * Changes a column for Oracle.
	 * - Drops indexes on the table.
	 * - Changes the column type through a temporary column.
	 * - Recreates foreign keys and indexes.
	 *
	 * Returns always true.
	 */
	@Override
	protected boolean createTable(ColumnAddSpec t)
		throws SQLException
	{
		// Remove indexes
		dropIndexes(t.getIndexes());

		// Change column type
		changeColumnType(t.getTableName(), t.getExtraClause(), t.getColumnName(), t.getColumnType(),
						 t.getSize(), t.getPrecision(), t.isNotNull());

		// Recreate foreign keys and indexes
		UpgradeUtils.createForeignKeys(t.getForeignKeys());
		// The same index list dropped at the start is re-created, so the indexes end up on the
		// rebuilt column. The spec's foreign keys are created just before them.
		UpgradeUtils.createIndexes(t.getIndexes());

		return true;
	}

    /**
     * Replaces a string in a text column, in ranges of the id column.
     */
    @Override
    protected boolean copyBranchRows(String tableName, String idColumnName, String columnName, String oldStr, String newStr) throws SQLException
    {
        // Replaces oldStr with newStr in the text column, in id ranges of 10000 as
        // changeColumnType does. Both strings are wrapped in TO_CLOB so that REPLACE works on CLOB
        // columns.
        try {
            long min = 0;
            long max = 0;
            min = DatabaseUtils.queryInt(null, "SELECT MIN("+idColumnName+") FROM "+tableName);
            max = DatabaseUtils.queryInt(null, "SELECT MAX("+idColumnName+") FROM "+tableName);

            // Table is empty, exit
            if (max == 0) {
                // A MAX id of 0 is taken as an empty table and reported as success without any
                // update.
                return true;
            }

            int step = 10000;
            long i;
            // With min 5 and max 5 the loop runs once, for ids 5..10005. Ranges share their edge
            // id; a second REPLACE on that row changes nothing unless newStr itself contains
            // oldStr.
            for (i=min; i <= max; i+=step) {
                String sql = "UPDATE " + tableName + " SET " +
                            columnName + " = REPLACE(" + columnName + ", TO_CLOB('" + oldStr + "'), TO_CLOB('" + newStr + "'))" ;
                sql += " WHERE " + idColumnName + " >= " + i;
                sql += " AND " + idColumnName + " <= " + (i+step);

                log.debug("UpgradeOracle.replaceInTextColumn(), SQL: " + sql);
                UpgradeUtils.executeUpdate(sql, null);
            }
        }
        catch (Exception ex)
        {
            // Table and column are logged and the exception is rethrown. Batches that already ran
            // are not undone here.
            log.error("UpgradeOracle.replaceInTextColumn(): Exception occured. Table: "+tableName+", Column: "+columnName);
            throw ex;
        }

        // Written only after every batch has returned.
        log.info(" - string '" + oldStr + "' replaced with '" + newStr + "' in table " + tableName + ", column " + columnName);

        return true;
    }

	/**
	 * Drops indexes.
	 */
	private void dropIndexes(IndexList indexes)
	{
		// Walks the list by position and drops each index by name. dropIndex swallows failures, so
		// a missing index does not stop the loop.
		IndexSpec t;

		for (int i=0; i < indexes.size(); i++)
		{
			t = indexes.getIndex(i);
			dropIndex(t.getTableName(), t.getIndexName());
		}
	}
}
