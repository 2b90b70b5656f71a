/*
 * Runs the PostgreSQL side of the schema upgrade: it supplies PostgreSQL column type names to the
 * DatabaseUpgrader base class and overrides its per-version upgradeToX steps and its add, drop,
 * rename and index-check hooks. Each step probes the schema through UpgradeUtils, runs DDL only
 * for what the probe shows missing, and tries constraints and indexes in try blocks that ignore
 * failures. Each step returns whether anything changed. Type changes go through changeColumnType,
 * which copies values into a temporary column, drops the original and renames the copy into its
 * place. Calls to super and to helpers sit on the left of ||, so they run whatever the earlier
 * result.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UpgradePostgresql extends DatabaseUpgrader {

    /**
     * Shared by every instance; the progress and result messages of all upgrade steps go through
     * this logger.
     */
    protected static Logger log = Logger
            .getLogger("com.bridalix.survey.upgrade.UpgradePostgresql");

    @Override
    public String createTableCommand() {
        return "CREATE TABLE";
    }

    @Override
    public String longColumnType() {
        return "bigint";
    }

    @Override
    public String intColumnType() {
        return "integer";
    }

    /**
     * Unsized character varying, which PostgreSQL accepts with no length limit;
     * sizedVarcharColumnType gives the bounded form, so a size of 255 yields varchar(255).
     */
    @Override
    public String varcharColumnType() {
        return "character varying";
    }

    @Override
    public String sizedVarcharColumnType(int size) {
        return "varchar(" + size + ")";
    }

    @Override
    public String doubleColumnType() {
        return "double precision";
    }

    /**
     * Used by convertToText as the target type, so the large text columns end up as PostgreSQL
     * text.
     */
    @Override
    public String clobColumnType() {
        return "text";
    }

    /**
     * Runs the base class step first and then the text conversions; the result is true if either
     * part reports a change.
     */
    @Override
    protected boolean upgradeTo60Beta1(Connection connection)
            throws SQLException {
        boolean upgraded = false;
        // The call is the left operand of ||, so it runs regardless of the current value of
        // upgraded; with upgraded on the left, short-circuit evaluation would skip it once
        // upgraded is true. Every accumulating line in this class keeps this order.
        upgraded = super.upgradeTo60Beta1(connection) || upgraded;
        // hasBigTextColumns returns true whenever it finishes without an exception, so a completed
        // run of this step always reports an upgrade and never logs the no-upgrade message.
        upgraded = hasBigTextColumns(connection) || upgraded;

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;
    }

    /**
     * Rebuilds each listed column through convertToText, one after another; an SQLException from
     * any of them stops the rest. The current column type is not checked here, so every call
     * repeats all eleven conversions.
     */
    private boolean hasBigTextColumns(Connection connection) throws SQLException {
        boolean upgraded = false;
        // Arguments are table, id column used to order and resume the row scan, and column to
        // convert; HeaderFooterText is copied row by row in HeaderFooterId order.
        upgraded = convertToText("OPS_HeaderFooter", "HeaderFooterId", "HeaderFooterText") || upgraded;
        upgraded = convertToText("OPS_Question", "QuestionId", "TextBefore") || upgraded;
        upgraded = convertToText("OPS_Question", "QuestionId", "TextAfter") || upgraded;
        upgraded = convertToText("OPS_Report", "ReportId", "Description") || upgraded;
        upgraded = convertToText("OPS_Report", "ReportId", "Header") || upgraded;
        upgraded = convertToText("OPS_Report", "ReportId", "Footer") || upgraded;
        upgraded = convertToText("OPS_ReportAttribute", "ReportAttributeId", "BigTextValue") || upgraded;
        upgraded = convertToText("OPS_ReportElement", "ReportElementId", "Description") || upgraded;
        upgraded = convertToText("OPS_ReportElementAttribute", "ReportElementAttributeId", "BigTextValue") || upgraded;
        upgraded = convertToText("OPS_UserAttribute", "UserAttributeId", "BigTextValue") || upgraded;
        upgraded = convertToText("OPS_Validator", "ValidatorId", "BigTextValue") || upgraded;

        return upgraded;
    }

    /**
     * Converts one column to clobColumnType while keeping its NOT NULL state, and reports true
     * once changeColumnType returns.
     */
    private boolean convertToText(String tableName, String idColumn, String column) throws SQLException {

        boolean nullable = true;

        // A result of 0 marks the column as not nullable; nullable then becomes false, which makes
        // changeColumnType put NOT NULL back after the rebuild. Any other result leaves the column
        // nullable.
        if (UpgradeUtils.isColumnNullable(tableName, column) == 0) {
            nullable = false;
        }

        // Match type 2 reads each old value with getString; update mode 2 is passed through to the
        // update helper.
        this.changeColumnType(tableName, idColumn, column, this.clobColumnType(), 2, 2, nullable);


        // There is no false path: the method either returns true or throws.
        return true;
    }

    /**
     * Changes OPS_Dropdown.QuestionId to bigint, tightens several option and permission columns to
     * NOT NULL integer or bigint, then runs the base class step.
     */
    @Override
    protected boolean upgradeTo523(Connection connection) throws SQLException {
        boolean upgraded = false;

        // The conversion runs only when getColumnType reports something other than 2. That makes
        // a rerun skip a column that has already been converted.
        if (UpgradeUtils.getColumnType("OPS_Dropdown", "QuestionId") != 2) {
            // The index on QuestionId is dropped before the column is replaced and is recreated
            // under the same name once the rebuilt column carries the old name; a failed drop is
            // ignored by dropIndex.
            dropIndex("OPS_Dropdown", "Dropdown_Questio1");
            // Match type 2 reads the old values as strings; the final false makes changeColumnType
            // set the new column NOT NULL.
            changeColumnType("OPS_Dropdown", "DropdownId", "QuestionId", "bigint", 2, 1, false);
            UpgradeUtils.createIndex("Dropdown_Questio1", "OPS_Dropdown", "QuestionId");
            upgraded = true;
        }


        upgraded = upgradeOptionColumns(connection) || upgraded;

        upgraded = super.upgradeTo523(connection) || upgraded;

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;

    }

    /**
     * Each block converts its columns only while isColumnNullable reports a nonzero value. Every
     * call here passes false as the last argument, so the rebuilt column ends up NOT NULL, and a
     * later run sees 0 and skips it.
     */
    private boolean upgradeOptionColumns(Connection connection) throws SQLException {
        boolean upgraded = false;

        // These branch option tables are given a null id column, so changeColumnType selects only
        // the value column, keeps no resume point and does not restart mid-scan; match type 1
        // reads values as longs.
        if (UpgradeUtils.isColumnNullable("OPS_BranchRatingOption", "Value") != 0) {
            upgraded = changeColumnType("OPS_BranchRatingOption", null, "Value", "integer", 1, 1, false) || upgraded;
        }

        if (UpgradeUtils.isColumnNullable("OPS_BranchMultipleOption", "Value") != 0) {
            upgraded = changeColumnType("OPS_BranchMultipleOption", null, "Value", "integer", 1, 1, false) || upgraded;
        }

        int columnValueNullable = UpgradeUtils.isColumnNullable("OPS_BranchMatrixOption", "ColumnValue");
        int rowValueNullable = UpgradeUtils.isColumnNullable("OPS_BranchMatrixOption", "RowValue");

        // If either matrix column is still nullable, both are rebuilt; for example a nullable
        // ColumnValue with a NOT NULL RowValue still converts both.
        if (columnValueNullable != 0 || rowValueNullable != 0) {
            upgraded = changeColumnType("OPS_BranchMatrixOption", null, "ColumnValue", "integer", 1, 1, false) || upgraded;
            upgraded = changeColumnType("OPS_BranchMatrixOption", null, "RowValue", "integer", 1, 1, false) || upgraded;
        }

        if (UpgradeUtils.isColumnNullable("OPS_ResponseMultipleOption", "OptionIndex") != 0) {
            upgraded = changeColumnType("OPS_ResponseMultipleOption", "ResponseMultipleOptionId", "OptionIndex", "integer", 1, 1, false) || upgraded;
        }

        if (UpgradeUtils.isColumnNullable("OPS_ResponseEssay", "FieldIndex") != 0) {
            upgraded = changeColumnType("OPS_ResponseEssay", "ResponseEssayId", "FieldIndex", "integer", 1, 1, false) || upgraded;
        }

        if (UpgradeUtils.isColumnNullable("OPS_ValidatorAttribute", "AttributeKey") != 0) {
            // The key is a string, so match type 2 reads it with getString; the new type is
            // bounded at 255 characters.
            upgraded = changeColumnType("OPS_ValidatorAttribute", "ValidatorAttributeId", "AttributeKey", "character varying(255)", 2, 2, false) || upgraded;
        }

        int resourceTypeNullable = UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "ResourceType");
        int resourceIdNullable = UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "ResourceId");
        int userIdNullable = UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "UserId");

        // All three permission columns are rebuilt together when any one of them is nullable, in
        // the order ResourceType, ResourceId, UserId.
        if (resourceTypeNullable != 0
                || resourceIdNullable != 0
                || userIdNullable != 0) {
            upgraded = changeColumnType("OPS_ResourcePermission", "ResourcePermissionId", "ResourceType", "integer", 1, 1, false) || upgraded;
            upgraded = changeColumnType("OPS_ResourcePermission", "ResourcePermissionId", "ResourceId", "bigint", 1, 1, false) || upgraded;
            upgraded = changeColumnType("OPS_ResourcePermission", "ResourcePermissionId", "UserId", "bigint", 1, 1, false) || upgraded;
        }


        return upgraded;
    }

    /*
     * add trash group
     */
    @Override
    protected boolean upgradeTo522(Connection connection) throws SQLException {

        // The lookup is by group id only: a row with SurveyGroupId -4 under any title counts as
        // present and blocks the insert, so reruns never add a second -4 group.
        String sql1 = "SELECT * FROM OPS_SurveyGroup "
                + "WHERE SurveyGroupId = -4";
        String sql2 = "INSERT INTO OPS_SurveyGroup"
                + "(SurveyGroupId, GroupTitle, ParentGroupId) "
                + "values (-4, 'Trash folder', 0)";

        boolean upgraded = false;

        if (!UpgradeUtils.recordExists(sql1)) {
            UpgradeUtils.executeUpdate(sql2, null);
            log.info( " - trash folder inserted");

            upgraded = true;
        }

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;
    }

    /*
     * add invitee attribute table
     */
    @Override
    protected boolean upgradeTo52(Connection connection) throws SQLException {

        // The first three strings are probes: a SELECT on the new table, on the new column and for
        // sequence type 53. The rest are the statements run when a probe shows the item missing.
        String sql1 = "SELECT * FROM OPS_InviteeAttribute";
        String sql2 = "SELECT AttributesExist FROM OPS_Invitee";
        String sql3 = "SELECT * from OPS_SequenceID WHERE IdType=53";

        String sql4 = "CREATE TABLE OPS_InviteeAttribute ("
                + "	InviteeAttributeId bigint PRIMARY KEY,"
                + "	AttributeName character varying(30) NOT NULL,"
                + "	StringValue character varying(255) NULL,"
                + "	InviteeId bigint NOT NULL,"
                + "	InvitationId bigint NOT NULL)";

        String sql5 = "ALTER TABLE OPS_InviteeAttribute ADD CONSTRAINT OPS_FK97 "
                + "FOREIGN KEY 	(InviteeId) REFERENCES OPS_Invitee (InviteeId)";
        String sql6 = "ALTER TABLE OPS_Invitee ADD AttributesExist character varying(5) NULL";
        String sql7 = "CREATE INDEX InviteeAttribute_1 ON OPS_InviteeAttribute(InviteeId)";
        String sql8 = "CREATE INDEX User_Login ON OPS_User(Login)";
        String sql9 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (53, 1)";

        boolean upgraded = false;

        // The table is created before the foreign key attempt below, since OPS_FK97 is added to
        // this table's InviteeId column.
        if (!UpgradeUtils.exists(sql1, null)) {
            UpgradeUtils.executeUpdate(sql4, null);
            log.info( " - new table OPS_InviteAttribute is added");

            upgraded = true;
        }

        // Constraint and index statements are attempted on every run rather than probed; any
        // exception, such as the error PostgreSQL raises when the name already exists, is dropped
        // and leaves upgraded unchanged. Only a successful statement counts as a change.
        try {
            UpgradeUtils.executeUpdate(sql5, null);
            log.info( " - foreign key OPS_FK97 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        if (!UpgradeUtils.exists(sql2, null)) {
            UpgradeUtils.executeUpdate(sql6, null);
            log
                    .info( " - column AttributesExist is added to OPS_Invitee table.");

            upgraded = true;
        }

        try {
            UpgradeUtils.executeUpdate(sql7, null);
            log.info( " - index InviteeAttribute_1 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql8, null);
            log.info( " - index User_Login is added");

            upgraded = true;
        } catch (Exception e) {

        }

        // A sequence row with Id 1 is inserted only when no row for IdType 53 exists, so an
        // existing counter row is left untouched.
        if (!UpgradeUtils.recordExists(sql3)) {
            UpgradeUtils.executeUpdate(sql9, null);
            log
                    .info( " - sequence id (53) for OPS_Invitee is added.");

            upgraded = true;
        }

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;
    }

    /*
     * add relation key column to question table
     */
    @Override
    protected boolean upgradeTo51(Connection connection) throws SQLException {

        // The probe selects the new column; when UpgradeUtils.exists reports false, the column is
        // added as a nullable varchar of 10.
        String sql1 = "SELECT RelationKey FROM OPS_Question";

        String sql2 = "ALTER TABLE OPS_Question ADD RelationKey character varying(10) NULL";

        boolean upgraded = false;

        if (!UpgradeUtils.exists(sql1, null)) {
            UpgradeUtils.executeUpdate(sql2, null);
            log.info( " - column RelationKey is added to OPS_Question table.");

            upgraded = true;
        }

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;
    }

    /**
     * Adds LanguageCode and ParentId, three tables with their foreign keys and index, sequence
     * rows 50 to 52 and group -3; each item is applied only when its probe shows it missing or,
     * for constraints and the index, when the statement succeeds.
     */
    @Override
    protected boolean upgradeTo51Beta(Connection connection) throws SQLException {

        String sql1 = "SELECT LanguageCode FROM OPS_Respondent";
        String sql2 = "ALTER TABLE OPS_Respondent ADD LanguageCode character varying(10) NULL";
        String sql3 = "SELECT ParentId FROM OPS_Survey";
        String sql4 = "SELECT * FROM OPS_PluginProperty";
        String sql5 = "SELECT * FROM OPS_SurveyComment";
        String sql6 = "SELECT * FROM OPS_QuestionComment";
        String sql7 = "SELECT * from OPS_SequenceID WHERE IdType=50";
        String sql8 = "SELECT * from OPS_SequenceID WHERE IdType=51";
        String sql9 = "SELECT * from OPS_SequenceID WHERE IdType=52";
        String sql10 = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -3";
        String sql11 = "INSERT INTO OPS_SurveyGroup"
                + "(SurveyGroupId, GroupTitle, ParentGroupId) "
                + "values (-3, 'Translated surveys', 0)";
        String sql12 = "ALTER TABLE OPS_Survey ADD ParentId bigint  NULL";
        String sql13 = "ALTER TABLE OPS_Survey ADD CONSTRAINT OPS_FK94 "
                + "FOREIGN KEY 	(ParentId) REFERENCES OPS_Survey (SurveyId)";
        String sql14 = "ALTER TABLE OPS_SurveyComment ADD CONSTRAINT OPS_FK95 "
                + "FOREIGN KEY 	(SurveyId) REFERENCES OPS_Survey (SurveyId)";
        String sql15 = "ALTER TABLE OPS_QuestionComment ADD CONSTRAINT OPS_FK96 "
                + "FOREIGN KEY 	(QuestionId) REFERENCES OPS_Question (QuestionId)";
        String sql16 = "CREATE TABLE OPS_PluginProperty( "
                + "	PropertyId bigint PRIMARY KEY, "
                + "	PropertyName character varying(255) NOT NULL,  "
                + "	PropertyValue "
                + "text"
                + " NOT NULL, "
                + "	ClassName character varying(255) NOT NULL)";
        String sql17 = "CREATE TABLE OPS_SurveyComment(SurveyCommentId bigint PRIMARY KEY, SurveyId bigint NOT NULL, CommentText "
                + "text"
                + " NULL, CommentBy character varying(50) NULL, EntryDate bigint NULL)";
        String sql18 = "CREATE TABLE OPS_QuestionComment( QuestionCommentId bigint PRIMARY KEY,"
                + "QuestionId bigint NOT NULL, CommentText "
                + "text"
                + " NULL, CommentBy character varying(50) NULL, EntryDate bigint NULL)";
        String sql19 = "CREATE INDEX PluginProperty1 ON OPS_PluginProperty(PropertyId)";
        String sql20 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (50, 1)";
        String sql21 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (51, 1)";
        String sql22 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (52, 1)";

        boolean upgraded = false;

        if (!UpgradeUtils.exists(sql1, null)) {
            UpgradeUtils.executeUpdate(sql2, null);
            log.info( " - column LanguageCode is added to OPS_Respondent table.");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql3, null)) {
            UpgradeUtils.executeUpdate(sql12, null);
            log.info( " - column ParentId is added to OPS_Survey table.");

            upgraded = true;
        }

        // OPS_FK94 needs ParentId, so it is attempted after the column step above; it points a
        // survey at another row of OPS_Survey.
        try {
            UpgradeUtils.executeUpdate(sql13, null);
            log.info( " - foreign key OPS_FK94 (ParentIdFK) is added");

            upgraded = true;
        } catch (Exception e) {

        }

        if (!UpgradeUtils.exists(sql4, null)) {
            UpgradeUtils.executeUpdate(sql16, null);
            log.info( " - new table OPS_PluginProperty is added");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql5, null)) {
            UpgradeUtils.executeUpdate(sql17, null);
            log.info( " - new table OPS_SurveyComment is added");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql6, null)) {
            UpgradeUtils.executeUpdate(sql18, null);
            log.info( " - new table OPS_PluginProperty is added");

            upgraded = true;
        }

        // These two keys follow the creation of OPS_SurveyComment and OPS_QuestionComment, whose
        // SurveyId and QuestionId columns they constrain.
        try {
            UpgradeUtils.executeUpdate(sql14, null);
            log.info( " - foreign key OPS_FK95 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql15, null);
            log.info( " - foreign key OPS_FK96 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        // Indexes PropertyId, which is already the primary key of OPS_PluginProperty; a failure
        // such as an existing index name is ignored.
        try {
            UpgradeUtils.executeUpdate(sql19, null);
            log.info( " - index PluginProperty1 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        // Sequence rows 50, 51 and 52 are checked and inserted independently, so a database
        // missing only one of them gets only that row.
        if (!UpgradeUtils.recordExists(sql7)) {
            UpgradeUtils.executeUpdate(sql20, null);
            log
                    .info( " - sequence id (50) for OPS_PluginProperty is added.");

            upgraded = true;
        }

        if (!UpgradeUtils.recordExists(sql8)) {
            UpgradeUtils.executeUpdate(sql21, null);
            log
                    .info( " - sequence id (51) for OPS_SurveyComment is added.");

            upgraded = true;
        }

        if (!UpgradeUtils.recordExists(sql9)) {
            UpgradeUtils.executeUpdate(sql22, null);
            log
                    .info( " - sequence id (52) for OPS_QuestionComment is added.");

            upgraded = true;
        }

        // Same pattern as the trash group: the -3 row is inserted only if no row with that id
        // exists.
        if (!UpgradeUtils.recordExists(sql10)) {
            UpgradeUtils.executeUpdate(sql11, null);
            log.info( " - translated surveys folder inserted");

            upgraded = true;
        }

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;
    }

    /**
     * Adds AttributesExist to OPS_Respondent, creates OPS_RespondentAttribute with OPS_FK93 to
     * OPS_Respondent, and adds sequence row 49.
     */
    @Override
    protected boolean upgradeTo501(Connection connection) throws SQLException {

        String sql1 = "SELECT AttributesExist FROM OPS_Respondent";
        String sql2 = "SELECT * FROM OPS_RespondentAttribute";
        String sql3 = "SELECT * from OPS_SequenceID WHERE IdType=49";

        String sql4 = "CREATE TABLE OPS_RespondentAttribute ( "
                + "	RespondentAttributeId bigint PRIMARY KEY, "
                + "	AttributeName character varying(30) NOT NULL, "
                + "	StringValue character varying(255) NULL, "
                + "	RespondentId bigint NOT NULL )";

        // No NULL keyword is given; PostgreSQL columns are nullable by default, so this column
        // accepts nulls like the NULL columns added elsewhere.
        String sql5 = "ALTER TABLE OPS_Respondent ADD AttributesExist character varying(5)";

        String sql6 = "ALTER TABLE OPS_RespondentAttribute ADD CONSTRAINT OPS_FK93 "
                + "FOREIGN KEY (RespondentId) REFERENCES OPS_Respondent (RespondentId);";

        String sql7 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (49, 1)";

        boolean upgraded = false;

        if (!UpgradeUtils.exists(sql1, null)) {
            UpgradeUtils.executeUpdate(sql5, null);
            log
                    .info( " - column AttributesExist is added to OPS_Respondent table.");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql2, null)) {
            UpgradeUtils.executeUpdate(sql4, null);
            log.info( " - new table OPS_RespondentAttribute is added");

            upgraded = true;
        }

        // Attempted after the table block so that RespondentId exists; a failure on rerun is
        // ignored.
        try {
            UpgradeUtils.executeUpdate(sql6, null);
            log.info( " - foreign key OPS_FK93 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        if (!UpgradeUtils.recordExists(sql3)) {
            UpgradeUtils.executeUpdate(sql7, null);
            log
                    .info( " - sequence id (49) for OPS_RespondentAttribute is added.");

            upgraded = true;
        }

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;
    }

    /**
     * Adds two columns and four tables, then keys and indexes, then sequence row 48; tables come
     * first because every later constraint and index targets one of them.
     */
    @Override
    protected boolean upgradeTo50(Connection connection) throws SQLException {

        String sql1 = "SELECT LastUpdated FROM OPS_Respondent";
        String sql2 = "SELECT Executor FROM OPS_ScheduledTask";
        String sql3 = "SELECT * FROM OPS_UploadedFile";
        String sql4 = "SELECT * FROM OPS_UploadedFileCheck";
        String sql5 = "SELECT * FROM OPS_Host";
        String sql6 = "SELECT * FROM OPS_ValidatorAttribute";
        String sql7 = "SELECT * from OPS_SequenceID WHERE IdType=48";

        String sql8 = "CREATE TABLE OPS_UploadedFile( "
                + "	FileURL character varying(255) NOT NULL, "
                + "	UploadedDate bigint NOT NULL, "
                + "	UploadedCheckSum bigint NOT NULL )";

        String sql9 = "CREATE TABLE OPS_UploadedFileCheck( "
                + "	UniqueMemberId character varying(50) NOT NULL, "
                + "	CheckDate bigint NOT NULL)";

        String sql10 = "CREATE TABLE OPS_Host( "
                + "	HostId character varying(10) NOT NULL, "
                + "	UniqueHostId character varying(10) NULL, "
                + "	IPBasedURL character varying(255) NULL, "
                + "	License character varying(255) NULL, "
                + "	SystemInfoId bigint NOT NULL )";

        String sql11 = "CREATE TABLE OPS_ValidatorAttribute ("
                + "	ValidatorAttributeId bigint PRIMARY KEY,"
                + "	AttributeKey character varying(255) NULL,"
                + "	AttributeValue character varying(255) NULL,"
                + "	ValidatorId bigint NOT NULL)";

        String sql12 = "ALTER TABLE OPS_Host ADD CONSTRAINT OPS_FK91 "
                + "FOREIGN KEY (SystemInfoId) REFERENCES OPS_SystemInfo (SystemInfoId)";

        String sql13 = "ALTER TABLE OPS_ValidatorAttribute ADD CONSTRAINT OPS_FK92 "
                + "FOREIGN KEY(ValidatorId) REFERENCES OPS_Validator(ValidatorId)";

        String sql14 = "CREATE INDEX UploadedFile1 ON OPS_UploadedFile(UploadedDate)";
        String sql15 = "CREATE INDEX UploadedFileCheck1 ON OPS_UploadedFileCheck(UniqueMemberId)";
        String sql16 = "CREATE INDEX Host_1 ON OPS_Host(HostId)";
        String sql17 = "ALTER TABLE OPS_Respondent ADD LastUpdated bigint NULL";
        String sql18 = "ALTER TABLE OPS_ScheduledTask ADD Executor character varying(50) NULL";
        String sql19 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (48, 1)";

        boolean upgraded = false;

        if (!UpgradeUtils.exists(sql1, null)) {
            UpgradeUtils.executeUpdate(sql17, null);
            log.info( " - column LastUpdated is added to OPS_Respondent table.");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql2, null)) {
            UpgradeUtils.executeUpdate(sql18, null);
            log.info( " - column Executor is added to OPS_ScheduledTask table.");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql3, null)) {
            UpgradeUtils.executeUpdate(sql8, null);
            log.info( " - new table OPS_UploadedFile is added");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql4, null)) {
            UpgradeUtils.executeUpdate(sql9, null);
            log.info( " - new table OPS_UploadedFileCheck is added");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql5, null)) {
            UpgradeUtils.executeUpdate(sql10, null);
            log.info( " - new table OPS_Host is added");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql6, null)) {
            UpgradeUtils.executeUpdate(sql11, null);
            log.info( " - new table OPS_ValidatorAttribute is added");

            upgraded = true;
        }

        // OPS_FK91 also references OPS_SystemInfo, which this step does not create; if the
        // statement fails for any reason the key is simply not added.
        try {
            UpgradeUtils.executeUpdate(sql12, null);
            log.info( " - foreign key OPS_FK91 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql13, null);
            log.info( " - foreign key OPS_FK92 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql14, null);
            log.info( " - index UploadedFile1 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql15, null);
            log.info( " - index UploadedFileCheck1 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql16, null);
            log.info( " - index Host_1 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        if (!UpgradeUtils.recordExists(sql7)) {
            UpgradeUtils.executeUpdate(sql19, null);
            log
                    .info( " - sequence id (48) for OPS_ValidatorAttribute is added.");

            upgraded = true;
        }

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;
    }

    /**
     * Creates the report and report element attribute tables, their three foreign keys and three
     * indexes, and sequence rows 46 and 47.
     */
    @Override
    protected boolean upgradeTo421(Connection connection) throws SQLException {

        String sql1 = "SELECT * FROM OPS_ReportAttribute";
        String sql2 = "SELECT * FROM OPS_ReportElementAttribute";
        String sql3 = "SELECT * from OPS_SequenceID WHERE IdType=46";
        String sql4 = "SELECT * from OPS_SequenceID WHERE IdType=47";

        String sql5 = "CREATE TABLE OPS_ReportAttribute( "
                + "	ReportAttributeId bigint PRIMARY KEY, "
                + "	AttributeName character varying(30) NOT NULL, "
                + "	StringValue character varying(255) NULL, "
                + "	LongValue bigint NULL, " + "	BigTextValue "
                + "character varying(4000)"
                + " NULL, " + "	FloatValue double precision NULL, "
                + "	ReportId bigint NOT NULL ) ";

        String sql6 = "CREATE TABLE OPS_ReportElementAttribute( "
                + "	ReportElementAttributeId bigint PRIMARY KEY, "
                + "	AttributeName character varying(30) NOT NULL, "
                + "	StringValue character varying(255) NULL, "
                + "	LongValue bigint NULL, " + "	BigTextValue "
                + "character varying(4000)"
                + " NULL, " + "	FloatValue double precision NULL, "
                + "	ReportElementId bigint NOT NULL, "
                + "	ReportId bigint NOT NULL ) ";

        String sql7 = "ALTER TABLE OPS_ReportAttribute ADD CONSTRAINT OPS_FK88 "
                + "FOREIGN KEY (ReportId) REFERENCES OPS_Report (ReportId)";

        String sql8 = "ALTER TABLE OPS_ReportElementAttribute ADD CONSTRAINT OPS_FK89 "
                + "FOREIGN KEY (ReportElementId) REFERENCES OPS_ReportElement (ReportElementId)";

        String sql9 = "ALTER TABLE OPS_ReportElementAttribute ADD CONSTRAINT OPS_FK90 "
                + "FOREIGN KEY (ReportId) REFERENCES OPS_Report (ReportId)";

        String sql10 = "CREATE INDEX ReportAttr1 ON OPS_ReportAttribute(ReportId)";

        String sql11 = "CREATE INDEX ReportElementAttr1 ON OPS_ReportElementAttribute(ReportId)";

        String sql12 = "CREATE INDEX ReportElementAttr2 ON OPS_ReportElementAttribute(ReportElementId)";

        String sql13 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (46, 1)";

        String sql14 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (47, 1)";

        boolean upgraded = false;

        if (!UpgradeUtils.exists(sql1, null)) {
            UpgradeUtils.executeUpdate(sql5, null);
            log.info( " - new table OPS_ReportAttribute is added");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql2, null)) {
            UpgradeUtils.executeUpdate(sql6, null);
            log.info( " - new table OPS_ReportElementAttribute is added");

            upgraded = true;
        }

        try {
            UpgradeUtils.executeUpdate(sql7, null);
            log.info( " - foreign key OPS_FK88 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql8, null);
            log.info( " - foreign key OPS_FK89 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql9, null);
            log.info( " - foreign key OPS_FK90 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql10, null);
            log.info( " - index ReportAttr1 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql11, null);
            log.info( " - index ReportElementAttr1 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql12, null);
            log.info( " - index ReportElementAttr2 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        // Rows 46 and 47 each have their own check, so they are inserted independently with Id 1.
        if (!UpgradeUtils.recordExists(sql3)) {
            UpgradeUtils.executeUpdate(sql13, null);
            log
                    .info( " - sequence id (46) for OPS_ReportAttribute is added.");

            upgraded = true;
        }

        if (!UpgradeUtils.recordExists(sql4)) {
            UpgradeUtils.executeUpdate(sql14, null);
            log
                    .info( " - sequence id (47) for OPS_ReportElementAttribute is added.");

            upgraded = true;
        }

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;
    }

    /**
     * Adds a primary key to OPS_SurveyPage, creates OPS_SurveyPageAttribute with keys to
     * OPS_SurveyPage and OPS_Survey, inserts group -2, adds ContentType and sequence row 45.
     */
    @Override
    protected boolean upgradeTo420(Connection connection) throws SQLException {

        String sql1 = "SELECT * FROM OPS_SurveyPageAttribute";
        String sql2 = "SELECT * from OPS_SequenceID WHERE IdType=45";
        String sql3 = "SELECT ContentType FROM OPS_Survey";
        String sql4 = "SELECT GroupTitle FROM OPS_SurveyGroup WHERE SurveyGroupId = -2";

        String sql5 = "CREATE TABLE OPS_SurveyPageAttribute( "
                + "		SurveyPageAttributeId bigint PRIMARY KEY, "
                + "		AttributeName character varying(30) NOT NULL, "
                + "		StringValue character varying(255) NULL, "
                + "		LongValue bigint NULL, " + "		BigTextValue "
                + "text"
                + " NULL, "
                + "		FloatValue double precision NULL, "
                + "		SurveyPageId bigint NOT NULL, "
                + "		SurveyId bigint NOT NULL ) ";

        String sql6 = "ALTER TABLE OPS_SurveyPage ADD CONSTRAINT PK_OPS_SurveyPage "
                + "PRIMARY KEY (SurveyPageId)";

        String sql7 = "ALTER TABLE OPS_SurveyPageAttribute ADD CONSTRAINT OPS_FK86 "
                + "FOREIGN KEY 	(SurveyPageId) REFERENCES OPS_SurveyPage (SurveyPageId)";

        String sql8 = "ALTER TABLE OPS_SurveyPageAttribute ADD CONSTRAINT OPS_FK87 "
                + "FOREIGN KEY (SurveyId) REFERENCES OPS_Survey (SurveyId)";

        String sql9 = "INSERT INTO OPS_SurveyGroup "
                + "		(SurveyGroupId, GroupTitle, ParentGroupId, SortBy) "
                + "		VALUES (-2, 'Question libraries', 0, 1)";

        String sql10 = "ALTER TABLE OPS_Survey ADD ContentType INTEGER NULL";

        String sql11 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (45, 1)";

        boolean upgraded = false;

        // The primary key is attempted first because PostgreSQL lets a foreign key reference only
        // columns under a primary key or unique constraint, and OPS_FK86 below references
        // SurveyPageId. An existing key makes this fail silently.
        try {
            UpgradeUtils.executeUpdate(sql6, null);
            log.info( " - primary key PK_OPS_SurveyPage is added");

            upgraded = true;
        } catch (Exception e) {

        }

        if (!UpgradeUtils.exists(sql1, null)) {
            UpgradeUtils.executeUpdate(sql5, null);
            log.info( " - new table OPS_SurveyPageAttribute is added");

            upgraded = true;
        }

        try {
            UpgradeUtils.executeUpdate(sql7, null);
            log.info( " - foreign key OPS_FK86 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        try {
            UpgradeUtils.executeUpdate(sql8, null);
            log.info( " - foreign key OPS_FK87 is added");

            upgraded = true;
        } catch (Exception e) {

        }

        // The probe selects GroupTitle for id -2, so only the presence of a row with that id
        // matters, not its title.
        if (!UpgradeUtils.recordExists(sql4)) {
            UpgradeUtils.executeUpdate(sql9, null);
            log.info( " - created question library group");

            upgraded = true;
        }

        if (!UpgradeUtils.exists(sql3, null)) {
            UpgradeUtils.executeUpdate(sql10, null);
            log.info( " - column ContentType is added to OPS_Survey table.");

            upgraded = true;
        }

        if (!UpgradeUtils.recordExists(sql2)) {
            UpgradeUtils.executeUpdate(sql11, null);
            log
                    .info( " - sequence id (45) for OPS_SurveyPageAttribute is added.");

            upgraded = true;
        }

        if (!upgraded) {
            log.info( " - no upgrade needed.");
        }

        return upgraded;
    }

    /*
     * @see com.bridalix.survey.upgrade.DatabaseUpgrader#addColumn(java.lang.String,
     *      java.lang.String, java.lang.String, java.sql.Connection)
     */
    @Override
    protected boolean addColumn(String tableName, String columnName, String columnType, Connection connection) throws SQLException {
        // The connection argument is not used; the statement goes through
        // UpgradeUtils.executeUpdate with null. Unlike the drop helpers, a failure propagates as
        // an exception, and true is returned only after success.
        String sql = "ALTER TABLE " + tableName + " ADD COLUMN "
        + columnName + " " + columnType;

        UpgradeUtils.executeUpdate(sql, null);
        log.info( " - column " + columnName + " in table " + tableName + " was added");

        return true;
    }

    /**
     * Drops the column named in the spec and returns dropColumn's result, which is false when the
     * drop fails.
     */
    @Override
    protected boolean createTableSchema(TableRebuildSpec tsp) {
        return dropColumn(tsp.getTableName(), tsp.getColumnName());
    }

    /**
     * Any exception from ALTER TABLE DROP COLUMN is swallowed, so callers learn of failure only
     * through the false result; changeColumnType does not look at that result.
     */
    private boolean dropColumn(String tableName, final String columnName) {
        boolean deleted = false;

        String sql = "ALTER TABLE " + tableName + " DROP COLUMN "
        + columnName;

        try {
            UpgradeUtils.executeUpdate(sql, null);
            log.info( "UpgradePostgresql.dropColumn(): - column " + columnName + " in table " + tableName + " was deleted");

            deleted = true;
        } catch (Exception e) {

        }

        return deleted;

    }

    /*
     * @see com.bridalix.survey.upgrade.DatabaseUpgrader#dropIndex(java.lang.String, java.lang.String)
     */
    @Override
    protected boolean dropIndex(String tableName, String indexName) {
        boolean deleted = false;

        // PostgreSQL DROP INDEX takes no table, as index names are unique within a schema;
        // tableName appears only in the log message.
        String sql = "DROP INDEX " + indexName;

        try {
            UpgradeUtils.executeUpdate(sql, null);
            log.info( " - index " + indexName + " on table " + tableName + " was deleted");

            deleted = true;
        } catch (Exception e2) {

        }

        return deleted;
    }

    /**
     * Returns false instead of throwing when the constraint cannot be dropped, for example when it
     * does not exist.
     */
    @Override
    protected boolean dropForeignKey(String tableName, String constraintName) {
        boolean deleted = false;

        String sql = "ALTER TABLE " + tableName + " DROP CONSTRAINT "
        + constraintName;

        try {
            UpgradeUtils.executeUpdate(sql, null);
            log.info( " - foreign key " + constraintName + " on table " + tableName + " was deleted");

            deleted = true;
        } catch (Exception e) {

        }

        return deleted;
    }

    /**
     * Replaces a column's type without ALTER COLUMN TYPE: adds a temp column of the new type,
     * copies values across with one UPDATE per selected row, drops the original, renames the temp
     * column and, depending on the last flag, sets NOT NULL. matchType 1 reads values as longs and
     * 2 as strings; updateMode goes to the update helper.
     */
    private boolean changeColumnType(String tableName, String idColumn, String column, String columnType, int matchType, int updateMode, boolean notNull) throws SQLException {
        long startTime = TimeUtil.getLongTime();
        // This pooled connection serves only the SELECT scan; the column add, drop, rename and the
        // UPDATEs go through UpgradeUtils calls given a null connection.
        Connection connection = ConnectionPool2.getConnection();

        // For column Value the copy is named ValueTemp.
        String tempColumn = column + "Temp";

        // A column already carrying the temp name is dropped first, because ADD COLUMN fails on a
        // duplicate name.
        if (UpgradeUtils.columnExists(tableName, tempColumn, null)) {
        	dropColumn(tableName, tempColumn);
        }

        // addColumn throws on failure, so a temp column that could not be created stops the
        // conversion before any data is read.
        addColumn(tableName, tempColumn, columnType, null);

        boolean multiRow = false;

        String selectQuery;

        // With an id column the scan is ordered by id, which lets the time-based restart resume
        // after the last id seen; without one, all values are read in a single unordered pass.
        if (!Utilities.isNullOrEmpty(idColumn)) {
            selectQuery = "SELECT " + idColumn + ", " + column + " FROM "
            + tableName + " ORDER BY " + idColumn;
            multiRow = true;
        } else {
            selectQuery = "SELECT " + column + " FROM " + tableName;
        }

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.prepareStatement(selectQuery);

            resultSet = statement.executeQuery();
            String updateQuery = null;
            String whereClause = null;
            String columnValue = null;

            // The value sits in result column 2 when the id is selected first, otherwise in column
            // 1.
            int columnIndex = 1;

            if (multiRow) {
                columnIndex = 2;
            }

            // Holds the id of the row just processed; it is the resume point for a restart and
            // stays 0 when there is no id column.
            long maxId = 0;

            while (resultSet.next()) {
                if (multiRow) {
                    maxId = resultSet.getLong(1);
                }

                // Match type 1 turns getLong's value into text, so 42 becomes "42" and an SQL
                // NULL, which getLong reads as 0, becomes "0"; match type 2 passes getString's
                // result through.
                switch (matchType) {
                case 1:
                    columnValue = resultSet.getLong(columnIndex) + "";
                    whereClause = "WHERE " + column + " = ?";
                    break;

                case 2:
                    columnValue = resultSet.getString(columnIndex);
                    whereClause = "WHERE " + column + " = ?";
                    break;
                }

                // Both update modes build the same statement; the mode is passed on to
                // executeUpdateWithTypeAndCondition along with the match type.
                switch (updateMode) {
                case 1:
                    updateQuery = "UPDATE " + tableName + " SET " + tempColumn
                    + " = ? " + whereClause;
                    break;
                case 2:
                    updateQuery = "UPDATE " + tableName + " SET " + tempColumn
                    + " = ? " + whereClause;
                    break;
                }

                // The WHERE clause matches on the old column value, not the row id, so one UPDATE
                // fills the temp column of every row holding that value; a value shared by five
                // rows is written five times.
                UpgradeUtils.executeUpdateWithTypeAndCondition(updateQuery,
                        columnValue, matchType, updateMode, null);

                // reopen the connection after four minutes and continue after the last processed id
                if (multiRow) {
                    // Only ordered scans restart, and elapsed time is checked after each row: with
                    // a start at 0 ms, a row finished at 240001 ms triggers the restart while one
                    // finished at 240000 ms does not.
                    if (240000 < TimeUtil.getLongTime() - startTime) {

                        if (resultSet != null) {
                            resultSet.close();
                        }

                        if (statement != null) {
                            statement.close();
                        }

                        if (connection != null) {
                            connection.close();
                        }

                        // The timer is reset so the next restart comes four minutes after this
                        // one, not after the original start.
                        startTime = TimeUtil.getLongTime();
                        connection = ConnectionPool2.getConnection();

                        // Rows up to maxId are already copied, so the new scan starts strictly
                        // after it; with maxId 500 it reads id 501 onward, and the loop's next
                        // call reads from this new result set.
                        String restartQuery = "SELECT " + idColumn + ", "
                        + column + " FROM " + tableName + " WHERE "
                        + idColumn + " > " + maxId + " ORDER BY " + idColumn;

                        statement = connection.prepareStatement(restartQuery);
                        resultSet = statement.executeQuery();
                    }
                }
            }
        } catch (Exception e) {

            throw e;
        } finally {
            // Closes whichever result set, statement and connection are current, including those
            // opened by a restart.
            if (resultSet != null) {
                resultSet.close();
            }

            if (statement != null) {
                statement.close();
            }

            if (connection != null) {
                connection.close();
            }
        }

        // The original column is dropped only after the copy loop completes; if the scan throws,
        // the method exits before this point and the original column stays in place.
        dropColumn(tableName, column);
        renameColumn(tableName, tempColumn, column);

        // The last argument acts as a nullable flag: false sets NOT NULL on the renamed column,
        // true leaves it nullable. convertToText passes true only for columns that were nullable
        // before.
        if (!notNull) {
            String updateQuery2 = "ALTER TABLE " + tableName + " ALTER COLUMN " + column + " SET NOT NULL";

            UpgradeUtils.executeUpdate(updateQuery2, null);
            columnType = columnType + " NOT NULL";
        }

        // The logged type gains " NOT NULL" only when that constraint was set above.
        log.info( " - Column " + column + " in " + tableName + " was changed to " + columnType);

        return true;
    }

    /**
     *
     * This method renames a column of a table.
     *
     * @param tableName
     *            Name of the table
     * @param oldColumn
     *            Old column name
     * @param newColumn
     *            New column name
     * @throws SQLException
     */
    private void renameColumn(String tableName, String oldColumn,
            String newColumn) throws SQLException {
        String sql = "ALTER TABLE " + tableName + " RENAME COLUMN "
        + oldColumn + " TO " + newColumn;

        // Exceptions propagate, so a failed rename stops changeColumnType before the NOT NULL
        // step.
        UpgradeUtils.executeUpdate(sql, null);
    }

    /**
     *
     * This method rename table.
     *
     * @param oldTableName
     *            Old name of table
     * @param newTableName
     *            New name of table
     * @return true if table is renamed.
     * @throws SQLException
     */
    @Override
    protected boolean renameTable(String oldTableName, String newTableName)
    throws SQLException {
        // Unlike the drop helpers, a failure here throws instead of returning false.
        String sql = "ALTER TABLE " + oldTableName + " RENAME TO "
        + newTableName;

        UpgradeUtils.executeUpdate(sql, null);
        log.info( " - table " + oldTableName + " was renamed to "
                + newTableName);

        return true;
    }

    /**
     * This method check if table contains given index.
     *
     * @param tableName
     *            name of table
     * @param indexName
     *            name of index
     * @param unique
     *            is index unique
     * @return true if the index exists with the given uniqueness.
     * @throws SQLException
     */
    @Override
    protected boolean indexExists(String tableName, String indexName,
            boolean unique) throws SQLException {

        // Looks the index up by name alone, case-insensitively, in PostgreSQL's pg_class and
        // pg_index catalogs; tableName is not part of the query. The join on relfilenode =
        // indexrelid ties the class row to its index row.
        String sql = "SELECT indisunique FROM pg_class, pg_index WHERE"
            + " relfilenode = indexrelid AND lower(relname) = lower(?)";


        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            connection = ConnectionPool2.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, indexName);

            resultSet = statement.executeQuery();

            // Only the first matching row is read. indisunique is a boolean read as text, where
            // PostgreSQL returns "t" for true; a unique request succeeds only on "t", a non-unique
            // request only on any other value.
            if (resultSet.next()) {
                String result = resultSet.getString(1);

                if (unique && result.equals("t")) {
                    return true;
                }

                if (!unique && !result.equals("t")) {
                    return true;
                }

                if (!unique && result.equals("t")) {
                    return false;
                }
            }

            // Reached when no index has that name, or when a unique index was asked for and the
            // one found is not unique.
            return false;
        } catch (Exception e) {
            throw e;
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }

            if (statement != null) {
                statement.close();
            }

            if (connection != null) {
                connection.close();
            }

        }
    }

	/**
	 * Rebuilds a column from a ColumnAddSpec: drops the listed indexes, changes the column type,
	 * then recreates the foreign keys and indexes, since the column they cover is dropped and
	 * replaced by the renamed copy.
	 */
	@Override
	protected boolean createTable(ColumnAddSpec spec) throws SQLException {

		dropIndexes(spec.getIndexes());

		// Spec fields map onto changeColumnType arguments: getExtraClause is the id column,
		// getSize the match type, getPrecision the update mode and isNotNull the last flag, so
		// true leaves the column nullable.
		this.changeColumnType(spec.getTableName(), spec.getExtraClause(),
				spec.getColumnName(), spec.getColumnType(), spec.getSize(),
				spec.getPrecision(), spec.isNotNull());

		// Recreation comes only after the rebuilt column carries the original name, so keys and
		// indexes attach to it.
		UpgradeUtils.createForeignKeys(spec.getForeignKeys());
		UpgradeUtils.createIndexes(spec.getIndexes());

		return true;
	}

	/**
	 * Delegates entirely to UpgradeUtils.replaceStringInColumn and returns its result.
	 */
	@Override
	protected boolean copyBranchRows(String tableName, String idColumn,
			String column, String newColumn, String newValue)
			throws SQLException {
		return UpgradeUtils.replaceStringInColumn(tableName, idColumn, column,
				newColumn, newValue);
	}

	/**
	 * Each drop is tried separately; dropIndex swallows a failure on one index, so the loop goes
	 * on to the rest.
	 */
	private void dropIndexes(IndexList indexes) {
		for (int i = 0; i < indexes.size(); i++) {
			IndexSpec spec = indexes.getIndex(i);
			dropIndex(spec.getTableName(), spec.getIndexName());
		}
	}
}
