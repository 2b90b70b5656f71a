/*
 * Brings a SQL Server survey database schema forward one release at a time by overriding the
 * DatabaseUpgrader hooks with T-SQL. Most upgradeToX methods follow one pattern. They probe for a
 * table, column, key, index or seed row through UpgradeUtils and run the matching DDL or INSERT
 * only when the probe reports it absent, so rerunning them leaves existing objects alone. Each
 * step returns true if any statement ran and logs " - no upgrade needed." otherwise. Protected
 * helpers such as addColumn, dropIndex, alterColumnType, renameTable and indexExists build SQL
 * Server-specific statements by string concatenation. The type-name overrides supply the SQL
 * Server spelling of each column type.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds no instance fields; the only shared state is the static log. Everything else lives in the
 * database, so each step's outcome depends on what earlier steps or earlier runs left there.
 */
public class UpgradeSqlServer extends DatabaseUpgrader {

   /**
    * Shared by every method here; upgradeTo523 reaches it through the class name, which refers to
    * this same field.
    */
   protected static Logger log = Logger.getLogger("com.bridalix.survey.upgrade.UpgradeSqlServer");

   /**
    * Sentinel compared with the UpgradeUtils.getColumnType result in upgradeTo523. Any other
    * result lets the Dropdown conversion run.
    */
   private static final int NO_COLUMN = -5;

   /**
    * Clause used before table name in <code>CREATE TABLE</code> SQL statements.
    * 
    * @return SQL string.
    */
   @Override
   public String createTableCommand() {
      return "CREATE TABLE";
   }

   /**
    * Returns the column type to use for "long" values in the database.
    * 
    * @return the type name.
    */
   @Override
   public String longColumnType() {
      // bigint is SQL Server's 8-byte integer, so it covers the full range of a Java long.
      return "bigint";
   }

   /**
    * Returns a type name for "int" columns.
    */
   @Override
   public String intColumnType() {
      // SQL Server int is 4 bytes, the same range as a Java int.
      return "int";
   }

   /**
    * Returns the column type to use for variable length text columns.
    * 
    * @return the type string.
    */
   @Override
   public String varcharColumnType() {
      // Stores Unicode text; in a column definition without a length SQL Server gives it length 1,
      // which sizedVarcharColumnType avoids by appending one.
      return "nvarchar";
   }

   /**
    * Appends the length in parentheses, so size 255 yields nvarchar(255); the value is not
    * range-checked here, and one the server does not accept fails only when the statement runs.
    */
   @Override
   public String sizedVarcharColumnType(int size) {
      return "nvarchar(" + size + ")";
   }

   /**
    * Returns the column type to use for floating point values in the database.
    * 
    * @return the type name.
    */
   @Override
   public String doubleColumnType() {
      // SQL Server float with no precision is the 8-byte double-precision type, matching a Java
      // double.
      return "float";
   }

   /**
    * Returns the type for variable length character large objects (msg texts, for example).
    */
   @Override
   public String clobColumnType() {
      // ntext holds large Unicode text, as used by the CommentText, PropertyValue and report
      // BigTextValue columns in the statements below.
      return "ntext";
   }

   /**
    * Has no SQL Server-specific statements of its own; it only wraps the base step with the shared
    * no-upgrade log line.
    */
   @Override
   protected boolean upgradeTo60Beta1(Connection conn) throws SQLException {
      boolean upgraded = false;

      // The super call sits left of || so it always executes; with upgraded still false, the
      // result is just the base result.
      upgraded = super.upgradeTo60Beta1(conn) || upgraded;

      if (!upgraded) {
         log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Runs three pieces in order: the Dropdown QuestionId conversion, the NOT NULL conversions in
    * upgradeOptionColumns, and then the base step. It returns true if any of them changed
    * something.
    */
   @Override
   protected boolean upgradeTo523(Connection conn) throws SQLException {
      boolean upgraded = false;
      boolean dropdownFixed = false;

      // The Dropdown conversion runs for any getColumnType result other than NO_COLUMN, so it
      // repeats on every run, not only when the type differs.
      if (UpgradeUtils.getColumnType("OPS_Dropdown", "QuestionId") != NO_COLUMN) {
         // SQL Server refuses ALTER COLUMN on a column an index depends on, so the index over
         // QuestionId is dropped first. dropIndex swallows errors, so an index that is already
         // gone does not stop the alter.
         dropIndex("OPS_Dropdown", "Dropdown_Questio1");
         // Makes QuestionId bigint NOT NULL; alterColumnType either returns true or throws, so a
         // failure here leaves the method before the index is recreated.
         alterColumnType("OPS_Dropdown", "QuestionId", "bigint", false);
         // Rebuilds the index under its old name on the converted column.
         UpgradeUtils.createIndex("Dropdown_Questio1", "OPS_Dropdown", "QuestionId");
         dropdownFixed = true;
      }

      // upgradeOptionColumns is evaluated first so it always runs, even when dropdownFixed is
      // already true.
      upgraded = upgradeOptionColumns(conn) || dropdownFixed || upgraded;

      // The same left-of-|| placement keeps the base step from being skipped once upgraded is
      // true.
      upgraded = super.upgradeTo523(conn) || upgraded;

      if (!upgraded) {
         UpgradeSqlServer.log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Converts a set of option, response, validator and permission columns to fixed types with NOT
    * NULL. Each block asks UpgradeUtils.isColumnNullable and acts on any result other than 0.
    * Because alterColumnType returns true or throws, every block that runs leaves upgraded true,
    * so the result says whether any block ran. Indexed columns are altered between dropIndex and
    * createIndex for the same reason as the Dropdown column.
    */
   private boolean upgradeOptionColumns(Connection conn) throws SQLException {
      boolean upgraded = false;

      // Example: a probe result of 1 runs ALTER TABLE OPS_BranchRatingOption ALTER COLUMN Value
      // int NOT NULL; a result of 0 skips the block and leaves upgraded unchanged.
      if (UpgradeUtils.isColumnNullable("OPS_BranchRatingOption", "Value") != 0) {
         upgraded = alterColumnType("OPS_BranchRatingOption", "Value", "int", false) || upgraded;
      }

      // Same single-column pattern as the rating option above, for the multiple-choice option
      // table.
      if (UpgradeUtils.isColumnNullable("OPS_BranchMultipleOption", "Value") != 0) {
         upgraded = alterColumnType("OPS_BranchMultipleOption", "Value", "int", false) || upgraded;
      }

      // Both columns are probed up front, and either one being nonzero alters both. A table where
      // only RowValue reports nonzero still gets ColumnValue rewritten as well.
      int matrixColumnValue = UpgradeUtils.isColumnNullable("OPS_BranchMatrixOption", "ColumnValue");
      int matrixRowValue = UpgradeUtils.isColumnNullable("OPS_BranchMatrixOption", "RowValue");
      if (matrixColumnValue != 0 || matrixRowValue != 0) {
         // The ALTER call is on the left of ||, so it always executes; the chained booleans carry
         // the earlier value of upgraded into the final assignment.
         boolean matrixColumnChanged = alterColumnType("OPS_BranchMatrixOption", "ColumnValue",
               "int", false)
               || upgraded;
         upgraded = alterColumnType("OPS_BranchMatrixOption", "RowValue", "int",
               false) || matrixColumnChanged;
      }

      if (UpgradeUtils.isColumnNullable("OPS_ResponseMultipleOption", "OptionIndex") != 0) {

         // ResponseMultiple2 is rebuilt over QuestionId and OptionIndex, so it is dropped before
         // the ALTER touches OptionIndex and recreated afterwards.
         dropIndex("OPS_ResponseMultipleOption", "ResponseMultiple2");
         boolean multipleChanged = alterColumnType("OPS_ResponseMultipleOption", "OptionIndex",
               "int", false)
               || upgraded;
         // createIndex sits left of || so it runs even though multipleChanged is already true; the
         // same name and two-column key are used again.
         upgraded = UpgradeUtils.createIndex("ResponseMultiple2", "OPS_ResponseMultipleOption",
               "QuestionId, OptionIndex") || multipleChanged;
      }

      if (UpgradeUtils.isColumnNullable("OPS_ResponseEssay", "FieldIndex") != 0) {

         // Same drop, alter and recreate sequence as above, for the index rebuilt over QuestionId
         // and FieldIndex.
         dropIndex("OPS_ResponseEssay", "ResponseEssay_Qu1");
         boolean essayChanged = alterColumnType("OPS_ResponseEssay", "FieldIndex", "int",
               false)
               || upgraded;
         upgraded = UpgradeUtils.createIndex("ResponseEssay_Qu1", "OPS_ResponseEssay",
               "QuestionId, FieldIndex") || essayChanged;
      }

      if (UpgradeUtils.isColumnNullable("OPS_ValidatorAttribute", "AttributeKey") != 0) {
         // upgradeTo501 creates AttributeKey as varchar(255) NULL; this block turns it into
         // nvarchar (255) NOT NULL, which also switches it to Unicode.
         upgraded = alterColumnType("OPS_ValidatorAttribute", "AttributeKey",
               "nvarchar (255)", false) || upgraded;
      }

      // Three probes feed one decision: any nonzero result alters ResourceType to int and both
      // ResourceId and UserId to bigint, all NOT NULL.
      int permissionResourceType = UpgradeUtils.isColumnNullable("OPS_ResourcePermission",
            "ResourceType");
      int permissionResourceId = UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "ResourceId");
      int permissionUserId = UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "UserId");
      if (permissionResourceType != 0 || permissionResourceId != 0 || permissionUserId != 0) {

         boolean permissionResourceTypeChanged = alterColumnType("OPS_ResourcePermission",
               "ResourceType", "int", false)
               || upgraded;
         boolean permissionResourceIdChanged = alterColumnType("OPS_ResourcePermission",
               "ResourceId", "bigint", false)
               || permissionResourceTypeChanged;
         // Only the index rebuilt on UserId is dropped, and only just before UserId changes; the
         // two earlier ALTERs run with it still in place.
         dropIndex("OPS_ResourcePermission", "ResourcePermissi1");
         boolean permissionUserIdChanged = alterColumnType("OPS_ResourcePermission",
               "UserId", "bigint", false)
               || permissionResourceIdChanged;
         // Recreated on UserId under the same name; upgraded ends true because
         // permissionUserIdChanged is already true.
         upgraded = UpgradeUtils.createIndex("ResourcePermissi1",
               "OPS_ResourcePermission", "UserId")
               || permissionUserIdChanged;
      }

      return upgraded;
   }

   /**
    * Seeds the fixed folder row with SurveyGroupId -4 and ParentGroupId 0. upgradeTo420,
    * upgradeTo51Beta and this method insert fixed folder rows with ids -2, -3 and -4, so another
    * fixed folder needs an unused id.
    */
   @Override
   protected boolean upgradeTo522(Connection conn) throws SQLException {
      boolean upgraded = false;

      String checkTrash = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -4";
      String insertTrash = "INSERT INTO OPS_SurveyGroup(SurveyGroupId, GroupTitle, ParentGroupId) values "
            + "(-4, 'Trash folder', 0)";

      // recordExists decides from whether the id lookup returns a row, so a rerun after the insert
      // does nothing.
      if (!UpgradeUtils.recordExists(checkTrash)) {
         UpgradeUtils.executeUpdate(insertTrash, null);
         log.info(" - trash folder inserted");
         upgraded = true;
      }

      // upgraded can only be true here if the insert ran, so this log line marks a database that
      // already had the folder.
      if (!upgraded)
         log.info(" - no upgrade needed.");

      return upgraded;
   }

   /**
    * Adds invitee attribute storage: a new table, its foreign key to OPS_Invitee, an index on
    * InviteeId, an AttributesExist column on OPS_Invitee, an index on OPS_User Login and sequence
    * row 53.
    */
   @Override
   protected boolean upgradeTo52(Connection conn) throws SQLException {
      boolean upgraded = false;

      // exists receives whole-table or single-column SELECTs as probes; a false result is what
      // triggers the matching CREATE or ALTER.
      String checkInviteeAttribute = "SELECT * FROM OPS_InviteeAttribute";
      // object_id resolves the bracketed constraint name, and sysobjects returns a row only when
      // such an object exists. The same lookup checks every OPS_FK constraint in this class.
      String checkFK97 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK97]')";
      String checkAttributesExist = "SELECT AttributesExist FROM OPS_Invitee";
      // sysindexes is searched by index name alone, so a same-named index on any table counts as
      // present.
      String checkIndex62 = "SELECT * FROM dbo.sysindexes WHERE name = 'InviteeAttribute_1'";
      String checkIndex63 = "SELECT * FROM dbo.sysindexes WHERE name = 'User_Login'";
      String checkSeq53 = "SELECT * from OPS_SequenceID WHERE IdType=53";

      // Same layout as OPS_RespondentAttribute from upgradeTo50, with an extra InvitationId
      // column: bigint identifiers and AttributeName capped at 30 characters.
      String inviteeAttribute = "CREATE TABLE [OPS_InviteeAttribute] ("
            + "\t[InviteeAttributeId] [bigint] NOT NULL ,"
            + "\t[AttributeName] [nvarchar] (30) NOT NULL ,"
            + "\t[StringValue] [nvarchar] (255) NULL ," + "\t[InviteeId] [bigint] NOT NULL,"
            + "\t[InvitationId] [bigint] NOT NULL) ON [PRIMARY]";
      String fk97 = "ALTER TABLE [OPS_InviteeAttribute] ADD CONSTRAINT [OPS_FK97] FOREIGN KEY \t"
            + "(InviteeId) REFERENCES [OPS_Invitee](InviteeId)";
      String attributesExist = "ALTER TABLE OPS_Invitee ADD [AttributesExist] [nvarchar] (5) NULL";
      String index62 = "CREATE INDEX [InviteeAttribute_1] ON [OPS_InviteeAttribute]([InviteeId]) ON [PRIMARY]";
      String index63 = "CREATE INDEX [User_Login] ON [OPS_User]([Login]) ON [PRIMARY]";
      // Seeds sequence type 53 with starting Id 1, as every seqNN insert in this class does for
      // its own type.
      String seq53 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (53, 1)";

      // The table must exist before the foreign key and index below, which name it, so this step
      // comes first.
      if (!UpgradeUtils.exists(checkInviteeAttribute, null)) {
         UpgradeUtils.executeUpdate(inviteeAttribute, null);
         log.info(" - new table OPS_InviteAttribute is added");
         upgraded = true;
      }

      // OPS_FK97 also needs OPS_Invitee to be present, since it references InviteeId there.
      if (!UpgradeUtils.recordExists(checkFK97)) {
         UpgradeUtils.executeUpdate(fk97, null);
         log.info(" - foreign key OPS_FK97 is added");
         upgraded = true;
      }

      // AttributesExist on OPS_Invitee is nvarchar(5) and nullable, the same type upgradeTo50
      // gives the column on OPS_Respondent.
      if (!UpgradeUtils.exists(checkAttributesExist, null)) {
         UpgradeUtils.executeUpdate(attributesExist, null);
         log.info(" - column AttributesExist is added to OPS_Invitee table.");
         upgraded = true;
      }

      // Follows the table step because the index is built on OPS_InviteeAttribute.
      if (!UpgradeUtils.recordExists(checkIndex62)) {
         UpgradeUtils.executeUpdate(index62, null);
         log.info(" - index InviteeAttribute_1 is added");
         upgraded = true;
      }

      // Unlike the other indexes in this method, this one goes on an existing table, OPS_User.
      if (!UpgradeUtils.recordExists(checkIndex63)) {
         UpgradeUtils.executeUpdate(index63, null);
         log.info(" - index User_Login is added");
         upgraded = true;
      }

      // Keyed on IdType alone, so an existing row for 53 with any Id value counts as present and
      // is left untouched.
      if (!UpgradeUtils.recordExists(checkSeq53)) {
         UpgradeUtils.executeUpdate(seq53, null);
         log.info(" - sequence id (53) for OPS_Invitee is added.");
         upgraded = true;
      }

      if (!upgraded) {
         log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Adds one nullable RelationKey column to OPS_Question when the probe does not find it.
    */
   @Override
   protected boolean upgradeTo51(Connection conn) throws SQLException {
      boolean upgraded = false;

      String checkRelationKey = "SELECT RelationKey FROM OPS_Question";

      String relationKey = "ALTER TABLE [OPS_Question] ADD [RelationKey] [nvarchar](10) NULL";

      if (!UpgradeUtils.exists(checkRelationKey, null)) {
         UpgradeUtils.executeUpdate(relationKey, null);
         log.info(" - column RelationKey is added to OPS_Question table.");
         upgraded = true;
      }

      if (!upgraded)
         log.info(" - no upgrade needed.");

      return upgraded;
   }

   /**
    * Adds respondent language codes, survey parent links, plugin properties, survey and question
    * comment tables, their foreign keys, an index, sequence rows 50 to 52 and fixed folder -3.
    * Statements run in dependency order: columns and tables first, then the keys and indexes that
    * name them.
    */
   @Override
   protected boolean upgradeTo51Beta(Connection conn) throws SQLException {
      boolean upgraded = false;

      String checkLanguageCode = "SELECT LanguageCode FROM OPS_Respondent";
      String checkParentId = "SELECT ParentId FROM OPS_Survey";
      String checkFK94 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK94]')";
      String checkFK95 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK95]')";
      String checkFK96 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK96]')";
      String checkPluginProperty = "SELECT * FROM OPS_PluginProperty";
      String checkSurveyComment = "SELECT * FROM OPS_SurveyComment";
      String checkQuestionComment = "SELECT * FROM OPS_QuestionComment";
      String checkIndex58 = "SELECT * FROM dbo.sysindexes WHERE name = 'PluginProperty1'";
      String checkSeq50 = "SELECT * from OPS_SequenceID WHERE IdType=50";
      String checkSeq51 = "SELECT * from OPS_SequenceID WHERE IdType=51";
      String checkSeq52 = "SELECT * from OPS_SequenceID WHERE IdType=52";
      String checkGroup = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -3";

      String languageCode = "ALTER TABLE [OPS_Respondent] ADD [LanguageCode] [nvarchar](10) NULL";
      String parentId = "ALTER TABLE [OPS_Survey] ADD [ParentId] bigint NULL";
      // OPS_FK94 makes OPS_Survey refer to itself through ParentId, linking a survey to another
      // survey's SurveyId.
      String fk94 = "ALTER TABLE [OPS_Survey] ADD CONSTRAINT [OPS_FK94] FOREIGN KEY \t"
            + "(ParentId) REFERENCES [OPS_Survey](SurveyId)";
      String pluginProperty = "CREATE TABLE [OPS_PluginProperty]( "
            + "\t[PropertyId] [bigint] not null, "
            + "\t[PropertyName] [nvarchar](255) not null, "
            + "\t[PropertyValue] [ntext] not null, "
            + "\t[ClassName] [nvarchar](255) not null "
            + ") ON [PRIMARY] ";
      String surveyComment = "CREATE TABLE [OPS_SurveyComment]("
            + "[SurveyCommentId] [bigint] not null, "
            + "[SurveyId] [bigint] not null, "
            + "[CommentText] [ntext] null, "
            + "[CommentBy] [nvarchar](50) null, "
            + "[EntryDate] [bigint] null, "
            + ") ON [PRIMARY] ";
      String questionComment = "CREATE TABLE [OPS_QuestionComment]("
            + "[QuestionCommentId] [bigint] not null, "
            + "[QuestionId] [bigint] not null, "
            + "[CommentText] [ntext] null, "
            + "[CommentBy] [nvarchar](50) null, "
            + "[EntryDate] [bigint] null, "
            + ") ON [PRIMARY] ";
      String fk95 = "ALTER TABLE [OPS_SurveyComment] ADD CONSTRAINT [OPS_FK95] FOREIGN KEY \t"
            + "(SurveyId) REFERENCES [OPS_Survey](SurveyId)";
      String fk96 = "ALTER TABLE [OPS_QuestionComment] ADD CONSTRAINT [OPS_FK96] FOREIGN KEY \t"
            + "(QuestionId) REFERENCES [OPS_Question](QuestionId)";
      // Built on PropertyId, the only bigint identifier in OPS_PluginProperty.
      String index58 = "CREATE  INDEX [PluginProperty1] ON [OPS_PluginProperty]([PropertyId]) ON [PRIMARY] ";
      String seq50 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (50, 1)";
      String seq51 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (51, 1)";
      String seq52 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (52, 1)";
      // Uses ParentGroupId 0, as the -2 and -4 fixed folder rows do.
      String group = "INSERT INTO OPS_SurveyGroup(SurveyGroupId, GroupTitle, ParentGroupId) values "
            + "(-3, 'Translated surveys', 0)";

      if (!UpgradeUtils.exists(checkLanguageCode, null)) {
         UpgradeUtils.executeUpdate(languageCode, null);
         log.info(" - column LanguageCode is added to OPS_Respondent table.");
         upgraded = true;
      }

      // Must run before the OPS_FK94 step, which needs the ParentId column this adds.
      if (!UpgradeUtils.exists(checkParentId, null)) {
         UpgradeUtils.executeUpdate(parentId, null);
         log.info(" - column ParentId is added to OPS_Survey table.");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK94)) {
         UpgradeUtils.executeUpdate(fk94, null);
         log.info(" - foreign key OPS_FK94 is added");
         upgraded = true;
      }

      // The three new tables are created before OPS_FK95, OPS_FK96 and PluginProperty1, which
      // refer to them.
      if (!UpgradeUtils.exists(checkPluginProperty, null)) {
         UpgradeUtils.executeUpdate(pluginProperty, null);
         log.info(" - new table OPS_PluginProperty is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkSurveyComment, null)) {
         UpgradeUtils.executeUpdate(surveyComment, null);
         log.info(" - new table OPS_SurveyComment is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkQuestionComment, null)) {
         UpgradeUtils.executeUpdate(questionComment, null);
         log.info(" - new table OPS_QuestionComment is added");
         upgraded = true;
      }

      // OPS_FK95 and OPS_FK96 come after their tables are created; they also need OPS_Survey and
      // OPS_Question to exist already.
      if (!UpgradeUtils.recordExists(checkFK95)) {
         UpgradeUtils.executeUpdate(fk95, null);
         log.info(" - foreign key OPS_FK95 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK96)) {
         UpgradeUtils.executeUpdate(fk96, null);
         log.info(" - foreign key OPS_FK96 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex58)) {
         UpgradeUtils.executeUpdate(index58, null);
         log.info(" - index PluginProperty1 is added");
         upgraded = true;
      }

      // Sequence rows 50, 51 and 52 are checked one by one, so a partly seeded database gets only
      // the missing ones.
      if (!UpgradeUtils.recordExists(checkSeq50)) {
         UpgradeUtils.executeUpdate(seq50, null);
         log.info(" - sequence id (50) for OPS_PluginProperty is added.");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkSeq51)) {
         UpgradeUtils.executeUpdate(seq51, null);
         log.info(" - sequence id (51) for OPS_SurveyComment is added.");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkSeq52)) {
         UpgradeUtils.executeUpdate(seq52, null);
         log.info(" - sequence id (52) for OPS_QuestionComment is added.");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkGroup)) {
         UpgradeUtils.executeUpdate(group, null);
         log.info(" - translated surveys folder inserted");
         upgraded = true;
      }

      if (!upgraded) {
         log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Adds respondent attribute storage: an AttributesExist column on OPS_Respondent, the
    * OPS_RespondentAttribute table with a clustered primary key and a foreign key to
    * OPS_Respondent, and sequence row 49.
    */
   @Override
   protected boolean upgradeTo50(Connection conn) throws SQLException {
      boolean upgraded = false;

      String checkAttributesExist = "SELECT AttributesExist FROM OPS_Respondent";
      String checkRespondentAttribute = "SELECT * FROM OPS_RespondentAttribute";
      String checkSeq49 = "SELECT * from OPS_SequenceID WHERE IdType=49";
      // OBJECTPROPERTY with TableHasPrimaryKey yields 1 when the table has a primary key, 0 when
      // it has none, and NULL when the name does not resolve; objectExists decides from that
      // single value.
      String checkPK52 = "SELECT OBJECTPROPERTY( OBJECT_ID('OPS_RespondentAttribute'), 'TableHasPrimaryKey')";
      String checkFK93 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK93]')";

      String respondentAttribute = "CREATE TABLE [OPS_RespondentAttribute] ( "
            + "\t[RespondentAttributeId] [bigint] NOT NULL , "
            + "\t[AttributeName] [nvarchar] (30) NOT NULL , "
            + "\t[StringValue] [nvarchar] (255) NULL , "
            + "\t[RespondentId] [bigint] NOT NULL " + ") ON [PRIMARY] ";
      String attributesExist = "ALTER TABLE OPS_Respondent ADD AttributesExist [nvarchar](5)";
      String pk52 = "ALTER TABLE [OPS_RespondentAttribute] WITH NOCHECK ADD PRIMARY KEY  CLUSTERED"
            + "\t([RespondentAttributeId])  ON [PRIMARY]";
      String fk93 = "ALTER TABLE OPS_RespondentAttribute ADD CONSTRAINT OPS_FK93 FOREIGN KEY "
            + "(RespondentId) REFERENCES OPS_Respondent (RespondentId);";
      String seq49 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (49, 1)";

      if (!UpgradeUtils.exists(checkAttributesExist, null)) {
         UpgradeUtils.executeUpdate(attributesExist, null);
         log.info(" - column AttributesExist is added to OPS_Respondent table.");
         upgraded = true;
      }

      // Must precede the primary key and foreign key steps, which both alter this table.
      if (!UpgradeUtils.exists(checkRespondentAttribute, null)) {
         UpgradeUtils.executeUpdate(respondentAttribute, null);
         log.info(" - new table OPS_RespondentAttribute is added");
         upgraded = true;
      }

      // Checked after the table step so OBJECT_ID can resolve OPS_RespondentAttribute.
      if (!UpgradeUtils.objectExists(checkPK52)) {
         UpgradeUtils.executeUpdate(pk52, null);
         log.info(" - primary key for table OPS_RespondentAttribute is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK93)) {
         UpgradeUtils.executeUpdate(fk93, null);
         log.info(" - foreign key OPS_FK93 is added");
         upgraded = true;
      }

      // Sequence row 49 is inserted independently of the table, so it is still added to a database
      // that already has the table but lacks the row.
      if (!UpgradeUtils.recordExists(checkSeq49)) {
         UpgradeUtils.executeUpdate(seq49, null);
         log.info(" - sequence id (49) for OPS_RespondentAttribute is added.");
         upgraded = true;
      }

      if (!upgraded) {
         log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Adds LastUpdated and Executor columns and four tables for uploaded files, upload checks,
    * hosts and validator attributes. It also adds foreign keys from OPS_Host to OPS_SystemInfo and
    * from OPS_ValidatorAttribute to OPS_Validator, three indexes and sequence row 48.
    */
   @Override
   protected boolean upgradeTo501(Connection conn) throws SQLException {
      boolean upgraded = false;

      String checkLastUpdated = "SELECT LastUpdated FROM OPS_Respondent";
      String checkExecutor = "SELECT Executor FROM OPS_ScheduledTask";
      String checkUploadedFile = "SELECT * FROM OPS_UploadedFile";
      String checkUploadedFileCheck = "SELECT * FROM OPS_UploadedFileCheck";
      String checkHost = "SELECT * FROM OPS_Host";
      String checkIV = "SELECT * FROM OPS_ValidatorAttribute";
      String checkFK91 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK91]')";
      String checkFK92 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK92]')";
      String checkIndex59 = "SELECT * FROM dbo.sysindexes WHERE name = 'UploadedFile1'";
      String checkIndex60 = "SELECT * FROM dbo.sysindexes WHERE name = 'UploadedFileCheck1'";
      String checkIndex61 = "SELECT * FROM dbo.sysindexes WHERE name = 'Host_1'";
      String checkSeq48 = "SELECT * from OPS_SequenceID WHERE IdType=48";

      String uploadedFile = "CREATE TABLE [OPS_UploadedFile]( "
            + "\t[FileURL] [nvarchar](255) not null, "
            + "\t[UploadedDate] [bigint]  not null, "
            + "\t[UploadedCheckSum] [bigint]  not null "
            + ") ON [PRIMARY] ";
      String uploadedFileCheck = "CREATE TABLE [OPS_UploadedFileCheck]( "
            + "\t[UniqueMemberId] [nvarchar](50) not null, "
            + "\t[CheckDate] [bigint] not null " + ") ON [PRIMARY] ";
      String host = "CREATE TABLE [OPS_Host]( "
            + "\t[HostId] [nvarchar](10) not null, "
            + "\t[UniqueHostId] [varchar](10) null, "
            + "\t[IPBasedURL] [nvarchar](255) null, "
            + "\t[License] [varchar](255) null, "
            + "\t[SystemInfoId] [bigint] not null " + ") ON [PRIMARY] ";
      String iv = "CREATE TABLE [OPS_ValidatorAttribute] ("
            + "\t[ValidatorAttributeId] [bigint] NOT NULL,"
            + "\t[AttributeKey] [varchar] (255) NULL,"
            + "\t[AttributeValue] [varchar] (255) NULL,"
            + "\t[ValidatorId] [bigint] NOT NULL"
            + ") ON [PRIMARY] ";
      String fk91 = "ALTER TABLE [OPS_Host] ADD CONSTRAINT [OPS_FK91] FOREIGN KEY "
            + "([SystemInfoId]) REFERENCES [OPS_SystemInfo] ([SystemInfoId])";
      String fk92 = "ALTER TABLE [OPS_ValidatorAttribute] ADD CONSTRAINT [OPS_FK92] FOREIGN KEY "
            + "([ValidatorId]) REFERENCES [OPS_Validator] ([ValidatorId])";
      String index59 = "CREATE INDEX [UploadedFile1] ON [OPS_UploadedFile]([UploadedDate]) ON [PRIMARY] ";
      String index60 = "CREATE INDEX [UploadedFileCheck1] ON [OPS_UploadedFileCheck]([UniqueMemberId]) ON [PRIMARY] ";
      String index61 = "CREATE INDEX [Host_1] ON [OPS_Host]([HostId]) ON [PRIMARY]";
      String lastUpdated = "ALTER TABLE OPS_Respondent ADD LastUpdated bigint NULL";
      String executor = "ALTER TABLE OPS_ScheduledTask ADD Executor varchar(50) NULL";
      String seq48 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (48, 1)";

      // The column additions come first, but they are independent of the table, key and index
      // steps that follow.
      if (!UpgradeUtils.exists(checkLastUpdated, null)) {
         UpgradeUtils.executeUpdate(lastUpdated, null);
         log.info(" - column LastUpdated is added to OPS_Respondent table.");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkExecutor, null)) {
         UpgradeUtils.executeUpdate(executor, null);
         log.info(" - column Executor is added to OPS_ScheduledTask table.");
         upgraded = true;
      }

      // Each new table is created before the keys and indexes that reference it further down.
      if (!UpgradeUtils.exists(checkUploadedFile, null)) {
         UpgradeUtils.executeUpdate(uploadedFile, null);
         log.info(" - new table OPS_UploadedFile is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkUploadedFileCheck, null)) {
         UpgradeUtils.executeUpdate(uploadedFileCheck, null);
         log.info(" - new table OPS_UploadedFileCheck is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkHost, null)) {
         UpgradeUtils.executeUpdate(host, null);
         log.info(" - new table OPS_Host is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkIV, null)) {
         UpgradeUtils.executeUpdate(iv, null);
         log.info(" - new table OPS_ValidatorAttribute is added");
         upgraded = true;
      }

      // OPS_SystemInfo and OPS_Validator are not created in this method, so these keys need them
      // to exist already.
      if (!UpgradeUtils.recordExists(checkFK91)) {
         UpgradeUtils.executeUpdate(fk91, null);
         log.info(" - foreign key OPS_FK91 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK92)) {
         UpgradeUtils.executeUpdate(fk92, null);
         log.info(" - foreign key OPS_FK92 is added");
         upgraded = true;
      }

      // Each index is probed by name in sysindexes and created only when absent, after its table
      // step.
      if (!UpgradeUtils.recordExists(checkIndex59)) {
         UpgradeUtils.executeUpdate(index59, null);
         log.info(" - index UploadedFile1 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex60)) {
         UpgradeUtils.executeUpdate(index60, null);
         log.info(" - index UploadedFileCheck1 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex61)) {
         UpgradeUtils.executeUpdate(index61, null);
         log.info(" - index Host_1 is added");
         upgraded = true;
      }

      // Seeds sequence type 48 with starting Id 1 when no row for that IdType exists.
      if (!UpgradeUtils.recordExists(checkSeq48)) {
         UpgradeUtils.executeUpdate(seq48, null);
         log.info(" - sequence id (48) for OPS_ValidatorAttribute is added.");
         upgraded = true;
      }

      if (!upgraded) {
         log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Adds attribute tables for reports and report elements, each with a clustered primary key. It
    * also adds foreign keys to OPS_Report or OPS_ReportElement, indexes on their parent ids, and
    * sequence rows 46 and 47.
    */
   @Override
   protected boolean upgradeTo421(Connection conn) throws SQLException {
      boolean upgraded = false;

      String checkReportAttribute = "SELECT * FROM OPS_ReportAttribute";
      String checkReportElementAttribute = "SELECT * FROM OPS_ReportElementAttribute";
      String checkPK50 = "SELECT OBJECTPROPERTY( OBJECT_ID('OPS_ReportAttribute'), 'TableHasPrimaryKey')";
      String checkPK51 = "SELECT OBJECTPROPERTY( OBJECT_ID('OPS_ReportElementAttribute'), 'TableHasPrimaryKey')";
      String checkFK88 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK88]')";
      String checkFK89 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK89]')";
      String checkFK90 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK90]')";
      String checkIndex54 = "SELECT * FROM dbo.sysindexes WHERE name = 'ReportAttr1'";
      String checkIndex55 = "SELECT * FROM dbo.sysindexes WHERE name = 'ReportElementAttr1'";
      String checkIndex56 = "SELECT * FROM dbo.sysindexes WHERE name = 'ReportElementAttr2'";
      String checkSeq46 = "SELECT * from OPS_SequenceID WHERE IdType=46";
      String checkSeq47 = "SELECT * from OPS_SequenceID WHERE IdType=47";

      // TEXTIMAGE_ON [PRIMARY] stores the ntext BigTextValue data on the PRIMARY filegroup, the
      // same filegroup as the rows.
      String reportAttribute = "CREATE TABLE [OPS_ReportAttribute]( " + "\t[ReportAttributeId] [bigint] NOT NULL , "
            + "\t[AttributeName] [nvarchar] (30) NOT NULL , " + "\t[StringValue] [nvarchar] (255) NULL , "
            + "\t[LongValue] [bigint] NULL , " + "\t[BigTextValue] [ntext] NULL , " + "\t[FloatValue] [float] NULL , "
            + "\t[ReportId] [bigint] NOT NULL " + ") ON [PRIMARY] TEXTIMAGE_ON [PRIMARY] ";
      String reportElementAttribute = "CREATE TABLE [OPS_ReportElementAttribute]( "
            + "\t[ReportElementAttributeId] [bigint] NOT NULL , "
            + "\t[AttributeName] [nvarchar] (30) NOT NULL , " + "\t[StringValue] [nvarchar] (255) NULL , "
            + "\t[LongValue] [bigint] NULL , " + "\t[BigTextValue] [ntext] NULL , " + "\t[FloatValue] [float] NULL , "
            + "\t[ReportElementId] [bigint] NOT NULL, " + "\t[ReportId] [bigint] NOT NULL "
            + ") ON [PRIMARY] TEXTIMAGE_ON [PRIMARY] ";
      // Unnamed, so SQL Server generates the constraint name; the probe therefore checks
      // TableHasPrimaryKey instead of looking the key up by name.
      String pk50 = "ALTER TABLE [OPS_ReportAttribute] WITH NOCHECK ADD PRIMARY KEY  CLUSTERED"
            + "\t([ReportAttributeId])  ON [PRIMARY]";
      String pk51 = "ALTER TABLE [OPS_ReportElementAttribute] WITH NOCHECK ADD PRIMARY KEY  CLUSTERED "
            + "([ReportElementAttributeId])  ON [PRIMARY]";
      String fk88 = "ALTER TABLE [OPS_ReportAttribute] ADD CONSTRAINT [OPS_FK88] FOREIGN KEY"
            + "([ReportId]) REFERENCES [OPS_Report] ([ReportId])";
      String fk89 = "ALTER TABLE [OPS_ReportElementAttribute] ADD CONSTRAINT [OPS_FK89]  FOREIGN KEY "
            + "([ReportElementId]) REFERENCES [OPS_ReportElement] ([ReportElementId])";
      String fk90 = "ALTER TABLE [OPS_ReportElementAttribute] ADD CONSTRAINT [OPS_FK90]  FOREIGN KEY "
            + "([ReportId]) REFERENCES [OPS_Report] ([ReportId])";
      String index54 = "CREATE INDEX [ReportAttr1] ON [OPS_ReportAttribute]([ReportId]) ON [PRIMARY]";
      String index55 = "CREATE INDEX [ReportElementAttr1] ON [OPS_ReportElementAttribute]([ReportId]) ON [PRIMARY]";
      String index56 = "CREATE INDEX [ReportElementAttr2] ON [OPS_ReportElementAttribute]([ReportElementId]) ON [PRIMARY]";
      String seq46 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (46, 1)";
      String seq47 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (47, 1)";

      if (!UpgradeUtils.exists(checkReportAttribute, null)) {
         UpgradeUtils.executeUpdate(reportAttribute, null);
         log.info(" - new table OPS_ReportAttribute is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkReportElementAttribute, null)) {
         UpgradeUtils.executeUpdate(reportElementAttribute, null);
         log.info(" - new table OPS_ReportElementAttribute is added");
         upgraded = true;
      }

      // Primary keys are added only after both tables exist, because both the OBJECT_ID probe and
      // the ALTER need the table.
      if (!UpgradeUtils.objectExists(checkPK50)) {
         UpgradeUtils.executeUpdate(pk50, null);
         log.info(" - primary key for table OPS_ReportAttribute is added");
         upgraded = true;
      }

      if (!UpgradeUtils.objectExists(checkPK51)) {
         UpgradeUtils.executeUpdate(pk51, null);
         log.info(" - primary key for table OPS_ReportElementAttribute is added");
         upgraded = true;
      }

      // The element attribute table gets two foreign keys, OPS_FK89 and OPS_FK90, because it
      // points at both its report element and its report.
      if (!UpgradeUtils.recordExists(checkFK88)) {
         UpgradeUtils.executeUpdate(fk88, null);
         log.info(" - foreign key OPS_FK88 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK89)) {
         UpgradeUtils.executeUpdate(fk89, null);
         log.info(" - foreign key OPS_FK89 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK90)) {
         UpgradeUtils.executeUpdate(fk90, null);
         log.info(" - foreign key OPS_FK90 is added");
         upgraded = true;
      }

      // The three index steps follow the tables they index and are independent of one another.
      if (!UpgradeUtils.recordExists(checkIndex54)) {
         UpgradeUtils.executeUpdate(index54, null);
         log.info(" - index ReportAttr1 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex55)) {
         UpgradeUtils.executeUpdate(index55, null);
         log.info(" - index ReportElementAttr1 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex56)) {
         UpgradeUtils.executeUpdate(index56, null);
         log.info(" - index ReportElementAttr2 is added");
         upgraded = true;
      }

      // Sequence rows 46 and 47 are checked separately, so only the missing one is inserted.
      if (!UpgradeUtils.recordExists(checkSeq46)) {
         UpgradeUtils.executeUpdate(seq46, null);
         log.info(" - sequence id (46) for OPS_ReportAttribute is added.");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkSeq47)) {
         UpgradeUtils.executeUpdate(seq47, null);
         log.info(" - sequence id (47) for OPS_ReportElementAttribute is added.");
         upgraded = true;
      }

      if (!upgraded)
         log.info(" - no upgrade needed.");

      return upgraded;
   }

   /**
    * Adds a primary key to the existing OPS_SurveyPage, a page attribute table with its key and
    * foreign keys, question library folder -2, a ContentType column on OPS_Survey and sequence row
    * 45.
    */
   @Override
   protected boolean upgradeTo420(Connection conn) throws SQLException {
      boolean upgraded = false;

      // Probes the existing OPS_SurveyPage table for a primary key rather than creating that
      // table.
      String checkSurveyPage = "SELECT OBJECTPROPERTY( OBJECT_ID('OPS_SurveyPage'), 'TableHasPrimaryKey')";
      String checkSurveyPageAttribute = "SELECT * FROM OPS_SurveyPageAttribute";
      String checkPK48 = "SELECT OBJECTPROPERTY( OBJECT_ID('OPS_SurveyPageAttribute'), 'TableHasPrimaryKey')";
      String checkFK86 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK86]')";
      String checkFK87 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK87]')";
      String checkSeq45 = "SELECT * from OPS_SequenceID WHERE IdType=45";
      String checkContentType = "SELECT ContentType FROM OPS_Survey";
      String checkLibrary = "SELECT GroupTitle FROM OPS_SurveyGroup WHERE SurveyGroupId = -2";

      String surveyPage = "ALTER TABLE [OPS_SurveyPage] WITH NOCHECK ADD "
            + "CONSTRAINT [PK_OPS_SurveyPage] PRIMARY KEY CLUSTERED ([SurveyPageId])  ON [PRIMARY]";
      String surveyPageAttribute = "CREATE TABLE [OPS_SurveyPageAttribute]( " + "\t\tSurveyPageAttributeId BIGINT NOT NULL, "
            + "\t\tAttributeName [nvarchar](30) NOT NULL, " + "\t\tStringValue [nvarchar](255) NULL, "
            + "\t\tLongValue BIGINT NULL, " + "\t\tBigTextValue text NULL, " + "\t\tFloatValue float NULL, "
            + "\t\tSurveyPageId BIGINT NOT NULL, " + "\t\tSurveyId BIGINT NOT NULL " + ") ON [PRIMARY] ";
      String pk48 = "ALTER TABLE [OPS_SurveyPageAttribute] WITH NOCHECK ADD "
            + "PRIMARY KEY  CLUSTERED  ([SurveyPageAttributeId]) ON [PRIMARY]";
      String fk86 = "ALTER TABLE [OPS_SurveyPageAttribute] ADD "
            + "CONSTRAINT [OPS_FK86] FOREIGN KEY ([SurveyPageId]) REFERENCES [OPS_SurveyPage] ([SurveyPageId])";
      String fk87 = "ALTER TABLE [OPS_SurveyPageAttribute] ADD "
            + "CONSTRAINT [OPS_FK87] FOREIGN KEY ([SurveyId]) REFERENCES [OPS_Survey] ([SurveyId])";
      String seq45 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (45, 1)";
      // The insert names SortBy, which upgradeTo40Beta2 adds to OPS_SurveyGroup, so it fails on a
      // database without that column.
      String libraryGroup = "INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId, SortBy)"
            + " VALUES (-2, 'Question libraries', 0, 1)";
      String contentType = "ALTER TABLE OPS_Survey ADD ContentType INTEGER NULL";

      // Must precede OPS_FK86: SQL Server only lets a foreign key reference columns under a
      // primary key or unique constraint, and OPS_FK86 references SurveyPageId.
      if (!UpgradeUtils.objectExists(checkSurveyPage)) {
         UpgradeUtils.executeUpdate(surveyPage, null);
         log.info(" - primary key PK_OPS_SurveyPage is added");
         upgraded = true;
      }

      // The attribute table must exist before its own primary key and the two foreign keys below.
      if (!UpgradeUtils.exists(checkSurveyPageAttribute, null)) {
         UpgradeUtils.executeUpdate(surveyPageAttribute, null);
         log.info(" - new table OPS_SurveyPageAttribute is added");
         upgraded = true;
      }

      if (!UpgradeUtils.objectExists(checkPK48)) {
         UpgradeUtils.executeUpdate(pk48, null);
         log.info(" - primary key PK_OPS_SurveyPageAttribute is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK86)) {
         UpgradeUtils.executeUpdate(fk86, null);
         log.info(" - foreign key OPS_FK86 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK87)) {
         UpgradeUtils.executeUpdate(fk87, null);
         log.info(" - foreign key OPS_FK87 is added");
         upgraded = true;
      }

      // checkLibrary selects only GroupTitle, but recordExists depends only on whether the row
      // with id -2 is there.
      if (!UpgradeUtils.recordExists(checkLibrary)) {
         UpgradeUtils.executeUpdate(libraryGroup, null);
         log.info(" - created question library group");
         upgraded = true;
      }

      // Adds ContentType only when the probe cannot select it; existing surveys get NULL in the
      // new column.
      if (!UpgradeUtils.exists(checkContentType, null)) {
         UpgradeUtils.executeUpdate(contentType, null);
         log.info(" - column ContentType is added to OPS_Survey table.");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkSeq45)) {
         UpgradeUtils.executeUpdate(seq45, null);
         log.info(" - sequence id (45) for OPS_SurveyPageAttribute is added.");
         upgraded = true;
      }

      if (!upgraded) {
         log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Adds report filtering: report filters, question conditions and their options, a
    * filter-to-condition link table and a report-to-respondent table. It then adds primary keys,
    * seven foreign keys, seven indexes, sequence rows 42 to 44 and an IncludeIncompl column on
    * OPS_Report.
    */
   @Override
   protected boolean upgradeTo410(Connection conn) throws SQLException {
      boolean upgraded = false;

      String checkReportFilter = "SELECT * FROM OPS_ReportFilter";
      String checkReportFilterQuestionCond = "SELECT * FROM OPS_ReportFilter_QuestionCond";
      String checkQuestionCondition = "SELECT * FROM OPS_QuestionCondition";
      String checkQuestionConditionOption = "SELECT * FROM OPS_QuestionConditionOption";
      String checkReportRespondent = "SELECT * FROM OPS_ReportRespondent";
      String checkPK = "SELECT OBJECTPROPERTY(OBJECT_ID('OPS_ReportFilter'),'TableHasPrimaryKey')";
      String checkQCondPK = "SELECT OBJECTPROPERTY(OBJECT_ID('OPS_QuestionCondition'),'TableHasPrimaryKey')";
      String checkOpPK = "SELECT OBJECTPROPERTY(OBJECT_ID('OPS_QuestionConditionOption'),'TableHasPrimaryKey')";
      String checkFK79 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK79]')";
      String checkFK80 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK80]')";
      String checkFK81 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK81]')";
      String checkFK82 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK82]')";
      String checkFK83 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK83]')";
      String checkFK84 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK84]')";
      String checkFK85 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK85]')";
      String checkIndex45 = "SELECT * FROM dbo.sysindexes WHERE name = 'ReportFilter1'";
      String checkIndex46 = "SELECT * FROM dbo.sysindexes WHERE name = 'ReportFilQCond1'";
      String checkIndex47 = "SELECT * FROM dbo.sysindexes WHERE name = 'QuestionCond1'";
      String checkIndex48 = "SELECT * FROM dbo.sysindexes WHERE name = 'QuestionCondOp1'";
      String checkIndex49 = "SELECT * FROM dbo.sysindexes WHERE name = 'QuestionCondOp2'";
      String checkIndex50 = "SELECT * FROM dbo.sysindexes WHERE name = 'ReportRespondent1'";
      String checkIndex51 = "SELECT * FROM dbo.sysindexes WHERE name = 'ReportRespondent2'";
      String checkSeq42 = "SELECT * from OPS_SequenceID WHERE IdType=42";
      String checkSeq43 = "SELECT * from OPS_SequenceID WHERE IdType=43";
      String checkSeq44 = "SELECT * from OPS_SequenceID WHERE IdType=44";

      String reportFilter = "CREATE TABLE [OPS_ReportFilter] ( " + "\t[ReportFilterId] [bigint] NOT NULL , "
            + "\t[ReportFilterName] [nvarchar] (100) NOT NULL , " + "\t[ReportFilterType] [int] NOT NULL , "
            + "\t[StartDate] [bigint] NULL , " + "\t[StopDate] [bigint] NULL , "
            + "\t[CompletedStatus] [int] NULL , " + "\t[InvitationStatus] [int] NULL , "
            + "\t[LastUpdated] [bigint] NULL , " + "\t[ReportId] [bigint] NOT NULL " + ") ON [PRIMARY] ";
      // Link table of ReportFilterId and QuestionConditionId pairs, with no id column of its own.
      String reportFilterQuestionCond = "CREATE TABLE [OPS_ReportFilter_QuestionCond] ( "
            + "\t[ReportFilterId] [bigint] NOT NULL , " + "\t[QuestionConditionId] [bigint] NOT NULL "
            + " ) ON [PRIMARY] ";
      String questionCondition = "CREATE TABLE [OPS_QuestionCondition] ( "
            + "\t[QuestionConditionId] [bigint] NOT NULL , " + "\t[ConditionName] [nvarchar] (100) NULL , "
            + "\t[ConditionType] [int] NULL , " + "\t[FilterArray] [nvarchar] (255) NULL , "
            + "\t[QuestionId] [bigint] NOT NULL " + ") ON [PRIMARY] ";
      String questionConditionOption = "CREATE TABLE [OPS_QuestionConditionOption] ( "
            + "\t[QuestionConditionOptionId] [bigint] NOT NULL , " + "\t[Position1] [int] NULL , "
            + "\t[Position2] [int] NULL , " + "\t[TagFieldPosition] [int] NULL , "
            + "\t[TextValue] [nvarchar] (255) NULL , " + "\t[LongValue1] [bigint] NULL , "
            + "\t[LongValue2] [bigint] NULL , " + "\t[DoubleValue1] [float] NULL , "
            + "\t[DoubleValue2] [float] NULL , " + "\t[QuestionConditionId] [bigint] NOT NULL , "
            + "\t[QuestionId] [bigint] NOT NULL " + ") ON [PRIMARY] ";
      // Link table of ReportId and RespondentId pairs, later tied to OPS_Report and OPS_Respondent
      // by OPS_FK84 and OPS_FK85.
      String reportRespondent = "CREATE TABLE [OPS_ReportRespondent] ( " + "\t[ReportId] [bigint] NOT NULL , "
            + "\t[RespondentId] [bigint] NOT NULL " + " ) ON [PRIMARY] ";

      String questionConditionPK = "ALTER TABLE [OPS_QuestionCondition] WITH NOCHECK ADD "
            + "CONSTRAINT [PK_OPS_QuestionCondition] PRIMARY KEY  CLUSTERED "
            + "([QuestionConditionId])  ON [PRIMARY]";
      String questionConditionOpPK = "ALTER TABLE [OPS_QuestionConditionOption] WITH NOCHECK ADD "
            + "CONSTRAINT [PK_OPS_QuestionCondOption] PRIMARY KEY  CLUSTERED "
            + "([QuestionConditionOptionId])  ON [PRIMARY]";
      String reportFilterPK = "ALTER TABLE [OPS_ReportFilter] WITH NOCHECK ADD "
            + "CONSTRAINT [PK_OPS_ReportFilter] PRIMARY KEY  CLUSTERED ([ReportFilterId])  ON [PRIMARY]";

      String fk79 = "ALTER TABLE [OPS_QuestionCondition] ADD "
            + "CONSTRAINT [OPS_FK79] FOREIGN KEY ([QuestionId]) REFERENCES [OPS_Question] ([QuestionId])";
      String fk80 = "ALTER TABLE [OPS_QuestionConditionOption] ADD "
            + "CONSTRAINT [OPS_FK80] FOREIGN KEY([QuestionConditionId]) REFERENCES [OPS_QuestionCondition] "
            + "([QuestionConditionId])";
      String fk81 = "ALTER TABLE [OPS_ReportFilter] ADD "
            + "CONSTRAINT [OPS_FK81] FOREIGN KEY ([ReportId]) REFERENCES [OPS_Report] ([ReportId])";
      String fk82 = "ALTER TABLE [OPS_ReportFilter_QuestionCond] ADD"
            + "\tCONSTRAINT [OPS_FK82] FOREIGN KEY([QuestionConditionId]) "
            + "REFERENCES [OPS_QuestionCondition] ([QuestionConditionId])";
      String fk83 = "ALTER TABLE [OPS_ReportFilter_QuestionCond] ADD"
            + "\tCONSTRAINT [OPS_FK83] FOREIGN KEY([ReportFilterId]) REFERENCES [OPS_ReportFilter] ([ReportFilterId])";
      String fk84 = "ALTER TABLE [OPS_ReportRespondent] ADD "
            + "CONSTRAINT [OPS_FK84] FOREIGN KEY([ReportId]) REFERENCES [OPS_Report] ([ReportId])";
      String fk85 = "ALTER TABLE [OPS_ReportRespondent] ADD "
            + "CONSTRAINT [OPS_FK85] FOREIGN KEY([RespondentId]) REFERENCES [OPS_Respondent] ([RespondentId])";

      String seq42 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (42, 1)";
      String seq43 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (43, 1)";
      String seq44 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (44, 1)";

      String checkIncludeIncompl = "SELECT IncludeIncompl FROM OPS_Report";
      String includeIncompl = "ALTER TABLE OPS_Report ADD IncludeIncompl varchar(5) NULL";

      String index45 = "CREATE INDEX [ReportFilter1] ON [OPS_ReportFilter]([ReportId]) ON [PRIMARY]";
      String index46 = "CREATE INDEX [ReportFilQCond1] ON [OPS_ReportFilter_QuestionCond]([ReportFilterId]) ON [PRIMARY]";
      String index47 = "CREATE INDEX [QuestionCond1] ON [OPS_QuestionCondition]([QuestionId]) ON [PRIMARY]";
      String index48 = "CREATE INDEX [QuestionCondOp1] "
            + "\tON [OPS_QuestionConditionOption]([QuestionConditionId]) ON [PRIMARY]";
      String index49 = "CREATE INDEX [QuestionCondOp2] "
            + "\tON [OPS_QuestionConditionOption]([QuestionId]) ON [PRIMARY]";
      String index50 = "CREATE INDEX [ReportRespondent1] ON [OPS_ReportRespondent]([ReportId]) ON [PRIMARY]";
      String index51 = "CREATE INDEX [ReportRespondent2] ON [OPS_ReportRespondent]([RespondentId]) ON [PRIMARY]";

      // All five tables are created before any key or index, since the later statements name them.
      if (!UpgradeUtils.exists(checkReportFilter, null)) {
         UpgradeUtils.executeUpdate(reportFilter, null);
         log.info(" - new table OPS_ReportFilter is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkReportFilterQuestionCond, null)) {
         UpgradeUtils.executeUpdate(reportFilterQuestionCond, null);
         log.info(" - new table OPS_ReportFilter_QuestionCond is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkReportRespondent, null)) {
         UpgradeUtils.executeUpdate(reportRespondent, null);
         log.info(" - new table OPS_ReportRespondent is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkQuestionCondition, null)) {
         UpgradeUtils.executeUpdate(questionCondition, null);
         log.info(" - new table OPS_QuestionCondition is added");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkQuestionConditionOption, null)) {
         UpgradeUtils.executeUpdate(questionConditionOption, null);
         log.info(" - new table OPS_QuestionConditionOption is added");
         upgraded = true;
      }

      // Primary keys on OPS_ReportFilter and OPS_QuestionCondition must exist before OPS_FK80,
      // OPS_FK82 and OPS_FK83, which reference those id columns.
      if (!UpgradeUtils.objectExists(checkPK)) {
         UpgradeUtils.executeUpdate(reportFilterPK, null);
         log.info(" - primary key PK_OPS_ReportFilterPK is added");
         upgraded = true;
      }

      if (!UpgradeUtils.objectExists(checkQCondPK)) {
         UpgradeUtils.executeUpdate(questionConditionPK, null);
         log.info(" - primary key PK_OPS_QuestionCondition is added");
         upgraded = true;
      }

      if (!UpgradeUtils.objectExists(checkOpPK)) {
         UpgradeUtils.executeUpdate(questionConditionOpPK, null);
         log.info(" - primary key PK_OPS_QuestionCondOption is added");
         upgraded = true;
      }

      // OPS_FK79 and OPS_FK81 point at the existing OPS_Question and OPS_Report tables, which this
      // method does not create.
      if (!UpgradeUtils.recordExists(checkFK79)) {
         UpgradeUtils.executeUpdate(fk79, null);
         log.info(" - foreign key OPS_FK79 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK80)) {
         UpgradeUtils.executeUpdate(fk80, null);
         log.info(" - foreign key OPS_FK80 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK81)) {
         UpgradeUtils.executeUpdate(fk81, null);
         log.info(" - foreign key OPS_FK81 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK82)) {
         UpgradeUtils.executeUpdate(fk82, null);
         log.info(" - foreign key OPS_FK82 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK83)) {
         UpgradeUtils.executeUpdate(fk83, null);
         log.info(" - foreign key OPS_FK83 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK84)) {
         UpgradeUtils.executeUpdate(fk84, null);
         log.info(" - foreign key OPS_FK84 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK85)) {
         UpgradeUtils.executeUpdate(fk85, null);
         log.info(" - foreign key OPS_FK85 is added");
         upgraded = true;
      }

      // Each index step probes its own name and builds on a table created earlier in this method.
      if (!UpgradeUtils.recordExists(checkIndex47)) {
         UpgradeUtils.executeUpdate(index47, null);
         log.info(" - index QuestionCond1 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex48)) {
         UpgradeUtils.executeUpdate(index48, null);
         log.info(" - index QuestionCondOp1 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex49)) {
         UpgradeUtils.executeUpdate(index49, null);
         log.info(" - index QuestionCondOp2 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex46)) {
         UpgradeUtils.executeUpdate(index46, null);
         log.info(" - index ReportFilQCond1 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex45)) {
         UpgradeUtils.executeUpdate(index45, null);
         log.info(" - index ReportFilter1 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex50)) {
         UpgradeUtils.executeUpdate(index50, null);
         log.info(" - index ReportRespondent1 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkIndex51)) {
         UpgradeUtils.executeUpdate(index51, null);
         log.info(" - index ReportRespondent2 is added");
         upgraded = true;
      }

      // Each of sequence rows 42, 43 and 44 is checked on its own IdType.
      if (!UpgradeUtils.recordExists(checkSeq42)) {
         UpgradeUtils.executeUpdate(seq42, null);
         log.info(" - sequence id (42) for OPS_SystemAttribute is added.");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkSeq43)) {
         UpgradeUtils.executeUpdate(seq43, null);
         log.info(" - sequence id (43) for OPS_SystemAttribute is added.");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkSeq44)) {
         UpgradeUtils.executeUpdate(seq44, null);
         log.info(" - sequence id (44) for OPS_SystemAttribute is added.");
         upgraded = true;
      }

      // Probed like the other column additions and independent of the tables above.
      if (!UpgradeUtils.exists(checkIncludeIncompl, null)) {
         UpgradeUtils.executeUpdate(includeIncompl, null);
         log.info(" - column IncludeIncompl is added to OPS_Report table.");
         upgraded = true;
      }

      if (!upgraded) {
         log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Adds the OPS_SystemAttribute table with a clustered primary key and a foreign key to
    * OPS_SystemInfo. It also adds sequence row 41 and DeleteStatus columns on OPS_Survey and
    * OPS_Respondent.
    */
   @Override
   protected boolean upgradeTo401(Connection conn) throws SQLException {
      boolean upgraded = false;

      String checkSystemAttribute = "SELECT * FROM OPS_SystemAttribute";
      String checkPK47 = "SELECT OBJECTPROPERTY( OBJECT_ID('OPS_SystemAttribute'),'TableHasPrimaryKey')";
      String checkFK78 = "SELECT * FROM dbo.sysobjects WHERE id = object_id(N'[OPS_FK78]')";
      String checkSeq41 = "SELECT * from OPS_SequenceID WHERE IdType=41";
      String checkSurveyDeleteStatus = "SELECT DeleteStatus FROM OPS_Survey";
      String checkRespondentDeleteStatus = "SELECT DeleteStatus FROM OPS_Respondent";

      // Same attribute layout as the report attribute tables, but BigTextValue uses text and the
      // parent column is SystemInfoId.
      String systemAttribute = "CREATE TABLE [OPS_SystemAttribute](" + "\t\t[SystemAttributeId] [bigint] NOT NULL,"
            + "\t\t[AttributeName] [nvarchar] (30) NOT NULL," + "\t\t[StringValue] [nvarchar] (255) NULL,"
            + "\t\t[LongValue] [bigint] NULL," + "\t\t[BigTextValue] [text] NULL,"
            + "\t\t[FloatValue] [float] NULL," + "\t\t[SystemInfoId] [bigint] NOT NULL"
            + ") ON [PRIMARY] TEXTIMAGE_ON [PRIMARY]";
      String pk47 = "ALTER TABLE [OPS_SystemAttribute] " + "\tWITH NOCHECK ADD "
            + "\tCONSTRAINT [PK_OPS_SystemAttribute] PRIMARY KEY  CLUSTERED " + "\t( [SystemAttributeId] ) ON [PRIMARY] ";
      String fk78 = "ALTER TABLE [OPS_SystemAttribute] ADD " + "\tCONSTRAINT [OPS_FK78] FOREIGN KEY "
            + "\t([SystemInfoId] ) REFERENCES " + "\t[OPS_SystemInfo] ( [SystemInfoId] )";
      String seq41 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (41, 1)";

      String surveyDeleteStatus = "ALTER TABLE OPS_Survey ADD DeleteStatus INTEGER NULL";
      String respondentDeleteStatus = "ALTER TABLE OPS_Respondent ADD DeleteStatus INTEGER NULL";

      if (!UpgradeUtils.exists(checkSystemAttribute, null)) {
         UpgradeUtils.executeUpdate(systemAttribute, null);
         log.info(" - new table OPS_SystemAttribute is added");
         upgraded = true;
      }

      // Runs after the table step so OBJECT_ID resolves, and before nothing that depends on it;
      // the foreign key below points outward to OPS_SystemInfo.
      if (!UpgradeUtils.objectExists(checkPK47)) {
         UpgradeUtils.executeUpdate(pk47, null);
         log.info(" - primary key PK_OPS_SystemAttribute is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkFK78)) {
         UpgradeUtils.executeUpdate(fk78, null);
         log.info(" - foreign key OPS_FK78 is added");
         upgraded = true;
      }

      if (!UpgradeUtils.recordExists(checkSeq41)) {
         UpgradeUtils.executeUpdate(seq41, null);
         log.info(" - sequence id (41) for OPS_SystemAttribute is added.");
         upgraded = true;
      }

      // Both DeleteStatus columns are nullable INTEGER, so existing rows hold NULL after the
      // upgrade.
      if (!UpgradeUtils.exists(checkSurveyDeleteStatus, null)) {
         UpgradeUtils.executeUpdate(surveyDeleteStatus, null);
         log.info(" - column DeleteStatus is added to OPS_Survey table.");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkRespondentDeleteStatus, null)) {
         UpgradeUtils.executeUpdate(respondentDeleteStatus, null);
         log.info(" - column DeleteStatus is added to OPS_Respondent table.");
         upgraded = true;
      }

      if (!upgraded) {
         log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Adds three nullable columns to OPS_SurveyGroup: SortBy as INTEGER, and CreatedDate and
    * UpdatedDate as BIGINT. Each is probed by selecting it, and only a missing column is added.
    */
   @Override
   protected boolean upgradeTo40Beta2(Connection conn) throws SQLException {
      boolean upgraded = false;

      String checkSortBy = "SELECT SortBy FROM OPS_SurveyGroup";
      String checkCreatedDate = "SELECT CreatedDate FROM OPS_SurveyGroup";
      String checkUpdatedDate = "SELECT UpdatedDate FROM OPS_SurveyGroup";

      String sortBy = "ALTER TABLE OPS_SurveyGroup ADD SortBy INTEGER NULL";
      String createdDate = "ALTER TABLE OPS_SurveyGroup ADD CreatedDate BIGINT NULL";
      String updatedDate = "ALTER TABLE OPS_SurveyGroup ADD UpdatedDate BIGINT NULL";

      if (!UpgradeUtils.exists(checkSortBy, null)) {
         UpgradeUtils.executeUpdate(sortBy, null);
         log.info(" - column SortBy is added to OPS_SurveyGroup table.");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkCreatedDate, null)) {
         UpgradeUtils.executeUpdate(createdDate, null);
         log.info(" - column CreatedDate is added to OPS_SurveyGroup table.");
         upgraded = true;
      }

      if (!UpgradeUtils.exists(checkUpdatedDate, null)) {
         UpgradeUtils.executeUpdate(updatedDate, null);
         log.info(" - column UpdatedDate is added to OPS_SurveyGroup table.");
         upgraded = true;
      }

      if (!upgraded) {
         log.info(" - no upgrade needed.");
      }

      return upgraded;
   }

   /**
    * Builds the statement by plain concatenation with no quoting: ("OPS_Survey", "Foo", "bigint
    * NULL", c) runs ALTER TABLE OPS_Survey ADD Foo bigint NULL. It does not check whether the
    * column exists first. It returns true whenever executeUpdate returns without throwing.
    */
   @Override
   protected boolean addColumn(String tableName, String columnName,
         String columnType, Connection conn) throws SQLException {
      String sql = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType;
      UpgradeUtils.executeUpdate(sql, null);
      log.info(" - column " + columnName + " in table " + tableName + " was added");
      return true;
   }

   /**
    * Drops the spec's column with ALTER TABLE ... DROP COLUMN. Any exception is caught and
    * discarded without logging, so a missing column and a failed drop both yield false and cannot
    * be told apart. True means the statement ran and was logged.
    */
   @Override
   protected boolean createTableSchema(TableRebuildSpec spec) {
      boolean schemaCreated = false;

      String sql = "ALTER TABLE " + spec.getTableName() + " DROP COLUMN " + spec.getColumnName();

      try {
         UpgradeUtils.executeUpdate(sql, null);
         log.info(" - column " + spec.getColumnName() + " in table " + spec.getTableName()
               + " was deleted");
         schemaCreated = true;
      } catch (Exception e) {
         ;
      }

      return schemaCreated;
   }

   /**
    * Uses SQL Server's table-qualified DROP INDEX [table].[index] form. Errors are swallowed and
    * reported as false, so upgradeTo523 and upgradeOptionColumns can call it before an ALTER even
    * when the index is absent.
    */
   @Override
   protected boolean dropIndex(String tableName, String oldIndexName) {

      boolean dropped = false;
      String index59 = "DROP INDEX [" + tableName + "].[" + oldIndexName + "]";
      try {
         UpgradeUtils.executeUpdate(index59, null);
         log.info(" - index " + oldIndexName + " on table " + tableName + " was deleted");
         dropped = true;
      } catch (Exception e) {
         ;
      }

      return dropped;
   }

   /**
    * Drops a constraint by name with ALTER TABLE ... DROP CONSTRAINT; as in dropIndex, any
    * exception becomes a false result with no log entry.
    */
   @Override
   protected boolean dropForeignKey(String tableName, String oldFKName) {

      boolean dropped = false;
      String fkName = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + oldFKName;
      try {
         UpgradeUtils.executeUpdate(fkName, null);
         log.info(" - foreign key " + oldFKName + " on table " + tableName + " was deleted");
         dropped = true;
      } catch (Exception e) {
         ;
      }

      return dropped;
   }

   /**
    * Appends NOT NULL when nullable is false: ("OPS_BranchRatingOption", "Value", "int", false)
    * runs ALTER TABLE OPS_BranchRatingOption ALTER COLUMN Value int NOT NULL. SQL Server rejects
    * that while any row still holds NULL there. It returns true once executeUpdate returns, so
    * failures reach callers only as exceptions, which the chained booleans in upgradeOptionColumns
    * rely on.
    */
   private boolean alterColumnType(String tableName, String columnName, String columnType, boolean nullable)
         throws SQLException {
      String sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " " + columnType;
      if (nullable == false)
         sql += " NOT NULL";
      UpgradeUtils.executeUpdate(sql, null);
      log.info(" - Column " + columnName + " in " + tableName + " was changed to " + columnType);
      return true; // assume operation was ok
   }

   /**
    * Calls the sp_rename system procedure with both names in single quotes: ("A", "B") runs EXEC
    * sp_rename 'A', 'B'. Names are inserted unchanged, so a quote inside a name ends the literal
    * early.
    */
   @Override
   protected boolean renameTable(String oldTableName, String newTableName) throws SQLException {
      String sql = "EXEC sp_rename '" + oldTableName + "', '" + newTableName + "'";
      UpgradeUtils.executeUpdate(sql, null);
      log.info(" - table " + oldTableName + " was renamed to " + newTableName);
      return true; // assume operation was ok
   }

   /**
    * Lists the table's indexes with sp_helpindex on its own pooled connection, reading column 1 as
    * the index name and column 2 as the description. The first row whose name equals indexName
    * decides: unique true needs "unique" in the lowercased description, and unique false accepts
    * any match. Example: Host_1 described as "nonclustered located on PRIMARY" gives false for
    * true and true for false.
    */
   @Override
   protected boolean indexExists(String tableName, String indexName, boolean unique) throws SQLException {
      boolean hasIndex = false;
      String sql = "EXEC sp_helpindex " + tableName;
      Connection conn = null;
      PreparedStatement pstmt = null;
      ResultSet rs = null;

      try {
         conn = ConnectionPool2.getConnection();
         pstmt = conn.prepareStatement(sql);
         rs = pstmt.executeQuery();

         while (rs.next()) {
            String name = rs.getString(1);
            String description = rs.getString(2);

            // equals is case-sensitive, so indexName must match the spelling sp_helpindex returns
            // exactly.
            if (name.equals(indexName)) {
               boolean descriptionUnique = false;
               if (description.toLowerCase().indexOf("unique") != -1)
                  descriptionUnique = true;

               if (unique == true && descriptionUnique == true)
                  hasIndex = true;
               else if (unique == false && unique == false)
                  hasIndex = true;
               else
                  hasIndex = false;

               // Stops at the first name match, so only one row can set hasIndex.
               break;
            }
         }
      } catch (SQLException sqle) {
         // An SQLException from the query is discarded, leaving hasIndex at its value so far,
         // which is false unless a match was already handled.
         ;
      } finally {
         // Closes the result set, statement and connection in reverse order of opening; an
         // exception thrown by a close is not caught and reaches the caller.
         if (rs != null)
            rs.close();
         if (pstmt != null)
            pstmt.close();
         if (conn != null)
            conn.close();
      }

      // false when no row matched indexName, when the uniqueness test failed, or when the query
      // threw.
      return hasIndex;
   }

   /**
    * Forwards the spec's table, column, type and isNotNull value to alterColumnType, so it changes
    * an existing column's type and returns true unless the ALTER throws.
    */
   @Override
   protected boolean createTable(ColumnAddSpec spec) throws SQLException {
      return alterColumnType(spec.getTableName(), spec.getColumnName(), spec.getColumnType(), spec.isNotNull());
   }

   @Override
   protected boolean copyBranchRows(String tableName, String columnNames, String sourcePrefix, String branchTable,
         String sourceTable) throws SQLException {
      // Passes the same five arguments straight to UpgradeUtils.replaceStringInColumn and returns
      // its result.
      return UpgradeUtils.replaceStringInColumn(tableName, columnNames, sourcePrefix, branchTable, sourceTable);
   }

}
