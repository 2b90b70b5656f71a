/*
 * Brings a survey application's database from an older recorded schema version up to
 * LatestVersion, one step per version. upgradeFromVersion takes a pooled connection and, in order,
 * runs each upgradeToXxx step whose block version is above the stored one, calling
 * UpgradeUtils.saveDbVersion after each block. It returns true if any step reported a change. Most
 * steps first check whether a column, index or table is present, or check a column's size or type,
 * so that a second run skips work already done. Subclasses supply the DDL spelling through the
 * abstract type methods, while *TableDefinition and buildBranchTableSchema describe whole tables
 * for the abstract rebuild methods.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.business.ServerConfig;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.database.SequenceManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Abstract implementation for upgrading database structure between different
 * systems' versions.
 * 
 */
public abstract class DatabaseUpgrader
{ 
  /** Log */
  protected static Logger log = 
    Logger.getLogger("com.bridalix.survey.upgrade.UpgradeDatabase");

  /**
   * Schema version numbers that upgradeFromVersion compares with the stored version and passes to
   * UpgradeUtils.saveDbVersion. Each upgrade block is guarded by one of them. Version23 is
   * declared, but no block in upgradeFromVersion tests it, so a stored 22 and a stored 23 both
   * lead next to upgradeTo65 and a saved 24.
   */
  protected static final int Version7 = 7;
  protected static final int Version8 = 8;
  protected static final int Version9 = 9;
  protected static final int Version10 = 10;
  protected static final int Version11 = 11;
  protected static final int Version12 = 12;
  protected static final int Version13 = 13;
  protected static final int Version14 = 14;
  protected static final int Version15 = 15;
  protected static final int Version16 = 16;
  protected static final int Version17 = 17;
  protected static final int Version18 = 18;
  protected static final int Version19 = 19;
  protected static final int Version20 = 20;
  protected static final int Version21 = 21;
  protected static final int Version22 = 22;
  protected static final int Version23 = 23;
  protected static final int Version24 = 24;
  protected static final int Version25 = 25;
  protected static final int Version26 = 26;
  protected static final int Version27 = 27;
  protected static final int Version28 = 28;
  protected static final int Version29 = 29;
  protected static final int Version30 = 30;
  protected static final int Version31 = 31;
  protected static final int Version32 = 32;
  protected static final int Version33 = 33;
  protected static final int Version34 = 34;
  protected static final int Version35 = 35;
  protected static final int Version36 = 36;
  protected static final int Version37 = 37;
  protected static final int Version38 = 38;

  /**
   * Equals the number saved by the last block of upgradeFromVersion (Version38). Adding a block
   * means declaring a new constant and pointing this field at it; otherwise code that reads
   * LatestVersion and the number the upgrade actually records would disagree.
   */
  public static final int LatestVersion = Version38;

  /**
   * Dialect hooks that each subclass supplies. The ensure* helpers follow createTableCommand with
   * a table name and a column list, and the *ColumnType methods return type names for that list.
   * Callers use varcharColumnType bare and append the length themselves, as in
   * varcharColumnType()+"(255)", while sizedVarcharColumnType takes the length as its argument.
   * Only ensureActivityTable and ensureResponseFileTable use the sized form.
   */
  public abstract String createTableCommand();
  public abstract String longColumnType();
  public abstract String intColumnType();
  public abstract String varcharColumnType();
  public abstract String sizedVarcharColumnType(int size);
  public abstract String doubleColumnType();
  public abstract String clobColumnType();


  /**
   * Upgrade database from specified version to the latest. It runs each
   * version step, from the oldest version to the most current.
   * 
   */
  protected boolean upgradeFromVersion(final int currentDbVersion)
    throws SQLException
  {
    // conn stays null until the pool hands one out, so the finally block can tell whether there is
    // anything to close.
    Connection conn = null;
    // result starts false and is only ever ORed with step results, so it becomes true once any
    // executed step returns true and then stays true.
    boolean result = false;

    try
    {
      // This single connection is passed to every step. Many steps and helpers still call
      // UpgradeUtils with null where a connection could go, so they do not run through it.
      conn = ConnectionPool2.getConnection();

      log.info ("UpgradeDatabase.upgrade(): currentDbVersion: "+currentDbVersion);

      // Each block runs when the stored version is below the block's version. Starting from 20,
      // for example, every block up to Version20 is skipped, and upgradeTo64 onward runs, saving
      // 21, 22, 24 and so on to 38. The step call is the left operand of ||, so it is evaluated
      // even when result is already true. Swapping the operands would short-circuit and skip every
      // later step.
      if (currentDbVersion < Version7) {
        log.info ("1) upgrade to version 4.0 beta 2..");
        result = upgradeTo40Beta2(conn) || result;
        
        log.info ("2) upgrade to version 4.0.1");
        result = upgradeTo401(conn) || result;

        log.info ("3) upgrade to version 4.1.0");
        result = upgradeTo410(conn) || result;

        log.info ("4) upgrade to version 4.2.0");
        result = upgradeTo420(conn) || result;

        log.info ("5) upgrade to version 4.2.1");
        result = upgradeTo421(conn) || result;

        // The version is saved after each block rather than once at the end. If a later block
        // throws, the versions of the blocks already finished have been passed to saveDbVersion,
        // and a rerun's comparisons start from there.
        UpgradeUtils.saveDbVersion (Version7);
      }
      // Versions 8 through 19 each map to a single step. upgradeTo50 through upgradeTo522 do no
      // work but return true, so any stored version below 13 makes this method return true. For
      // example, a stored 12 runs upgradeTo522 (12 < 13), and that step alone sets result.
      if (currentDbVersion < Version8) {
        log.info ("6) upgrade to version 5.0");
        result = upgradeTo50(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version8);
      }
      if (currentDbVersion < Version9) {
        log.info ("7) upgrade to version 5.0.1");
        result = upgradeTo501(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version9);
      }
      if (currentDbVersion < Version10) {
        log.info ("5) upgrade to version 5.1 beta");
        result = upgradeTo51Beta(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version10);
      }
      if (currentDbVersion < Version11) {
        log.info ("6) upgrade to version 5.1 final");
        result = upgradeTo51(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version11);
      }
      if (currentDbVersion < Version12) {
        log.info ("7) upgrade to version 5.2");
        result = upgradeTo52(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version12);
      }
      if (currentDbVersion < Version13) {
        log.info ("8) upgrade to version 5.2.2");
        result = upgradeTo522(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version13);
      }
      if (currentDbVersion < Version14) {
        log.info ("9) upgrade to version 5.2.3");
        result = upgradeTo523(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version14);
      }
      if (currentDbVersion < Version15) {
        log.info ("10) upgrade to version 5.2.4");
        result = upgradeTo524(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version15);
      }
      if (currentDbVersion < Version16) {
        log.info ("11) upgrade to version 6.0 beta 1");
        result = upgradeTo60Beta1(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version16);
      }
      if (currentDbVersion < Version17) {
        log.info ("12) upgrade to version 6.0 beta 2");
        result = upgradeTo60Beta2(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version17);
      }
      if (currentDbVersion < Version18) {
        log.info ("13) upgrade to version 6.0 beta 3");
        result = upgradeTo60Beta3(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version18);
      }
      if (currentDbVersion < Version19) {
        log.info ("14) upgrade to version 6.0 final");
        result = upgradeTo60Final(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version19);
      }
      if (currentDbVersion < Version20) {
        log.info ("15) upgrade to version 6.3");
        result = upgradeTo63(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version20);
      }
      if (currentDbVersion < Version21) {
        log.info ("16) upgrade to version 6.4");
        result = upgradeTo64(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version21);
      }
      if (currentDbVersion < Version22) {
        log.info ("17) upgrade to version 6.4.1");
        result = upgradeTo641(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version22);
      }
      // This block tests Version24. Because no block tests Version23, stored values of 22 and 23
      // both run upgradeTo65 here and then record 24.
      if (currentDbVersion < Version24) {
        log.info ("18) upgrade to version 6.5");
        result = upgradeTo65(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version24);
      }
      if (currentDbVersion < Version25) {
        log.info ("19) upgrade to version 6.5.1");
        result = upgradeTo651(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version25);
      }
      if (currentDbVersion < Version26) {
        log.info ("20) upgrade to version 6.6");
        result = upgradeTo66(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version26);
      }
      if (currentDbVersion < Version27) {
        log.info ("21) upgrade to version 6.7");
        result = upgradeTo67(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version27);
      }
      if (currentDbVersion < Version28) {
        log.info ("22) upgrade to version 6.7.2");
        result = upgradeTo672(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version28);
      }
      if (currentDbVersion < Version29) {
        log.info ("23) upgrade to version 7.0");
        result = upgradeTo70(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version29);
      }
      if (currentDbVersion < Version30) {
        log.info ("24) upgrade to version 7.1");
        result = upgradeTo71(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version30);
      }
      if (currentDbVersion < Version31) {
        log.info ("25) upgrade to version 7.2");
        result = upgradeTo72(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version31);
      }
      if (currentDbVersion < Version32) {
        log.info ("26) upgrade to version 7.4");
        result = upgradeTo74(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version32);
      }
      if (currentDbVersion < Version33) {
        log.info ("27) upgrade to version 7.6");
        result = upgradeTo76(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version33);
      }
      if (currentDbVersion < Version34) {
        log.info ("28) upgrade to version 7.6.4");
        result = upgradeTo764(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version34);
      }
      if (currentDbVersion < Version35) {
        log.info ("29) upgrade to version 7.7");
        result = upgradeTo77(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version35);
      }
      if (currentDbVersion < Version36) {
        log.info ("30) upgrade to version 7.9");
        result = upgradeTo79(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version36);
      }
      if (currentDbVersion < Version37) {
        log.info ("31) upgrade to version 7.15");
        result = upgradeTo715(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version37);
      }
      // The last block saves Version38, the value of LatestVersion, so after a full run the stored
      // version equals LatestVersion.
      if (currentDbVersion < Version38) {
        log.info ("32) upgrade to version 7.21");
        result = upgradeTo721(conn) || result;
        
        UpgradeUtils.saveDbVersion (Version38);
      }
    }
    catch (Exception ex) {
      // The catch only rethrows. The try body can raise only SQLException or unchecked exceptions,
      // so Java's precise rethrow lets catch (Exception) compile under the throws SQLException
      // clause.
      throw ex;
    }
    finally {
      // The close runs on success and on failure, so the pooled connection is handed back even
      // when a step throws part way through the chain.
      if (conn != null) conn.close();
    }
    
    // This is false when no block ran, which means the stored version was already 38 or more, or
    // when every step that ran returned false.
    return result;
  
  }


  protected boolean upgradeTo60Beta1 (final Connection conn)
    throws SQLException
  {
    boolean result = false;
    result = ensureRecentItemTable (result);
    result = ensureContextGuideItemTable (result);
    result = ensureReportFileTable (result);
    result = ensureReportDrilldownTable (result);
    result = ensureReportQuestionTables (result);
    result = ensureSurveyPipingTable (result);
    // Helper order matters for the foreign keys. OPS_Panel is ensured before the sign-up,
    // category, panelist, unverified and sample-definition tables, whose keys point at it. Each
    // table after that follows the table its own key references: category, then attribute, then
    // item; panelist, then its attribute and history tables; definition, then condition, then
    // value; portal, then its item and attribute tables.
    result = ensurePanelTable (result);
    result = ensurePanelSignUpSurveyTable (result);
    result = ensurePanelCategoryTable (result);
    result = ensurePanelAttributeTable (result);
    result = ensurePanelAttributeItemTable (result);
    result = ensurePanelistTable (result);
    result = ensurePanelistAttributeTable (result);
    result = ensurePanelistHistoryTable (result);
    result = ensurePanelistUnverifiedTable (result);
    result = ensureSampleDefinitionTable (result);
    result = ensureSampleConditionTable (result);
    result = ensureSampleConditionValueTable (result);
    result = ensureReportPortalTable (result);
    result = ensureReportPortalItemTable (result);
    result = ensureReportPortalAttributeTable (result);
    // The reminder date columns go onto OPS_Invitation here. ensureInvitationListItemAttrTable
    // then adds the ItemId column that upgradeTo60Final fills later, and it registers the sequence
    // that step draws from.
    result = addInvitationReminderDateColumns (result);
    result = ensureInvitationListItemAttrTable (result);

    // markPollSurveys takes no flag, so its return is ORed in here. It is written first so that
    // its update runs even when result is already true.
    result= markPollSurveys() || result;
    result= insertPanelSignUpSurveyFolder (result);
    result= addReportColumns (result);

    // ShowNonSelectedItems is a five-character varchar. The existence check stops a rerun from
    // trying to add the column a second time.
    if (!UpgradeUtils.columnExists ("OPS_ReportElement", "ShowNonSelectedItems", null)) {
      result= addColumn ("OPS_ReportElement", 
        "ShowNonSelectedItems", varcharColumnType()+"(5) ", null) || result;
    }

    // A TagId narrower than 255 triggers a full rebuild of OPS_QuestionTagField from
    // questionTagFieldTableDefinition, which declares TagId as varchar(255) NOT NULL. Once the
    // column reports a width of 255 or more, this branch is skipped.
    if (UpgradeUtils.getColumnSize("OPS_QuestionTagField", "TagId") < 255) {
      result= createTable (questionTagFieldTableDefinition()) || result;
    }

    if (!UpgradeUtils.columnExists ("OPS_QuestionMatrixCell", "CellName", null)) {
      result= addColumn ("OPS_QuestionMatrixCell", "CellName", varcharColumnType()+"(255) ", null)
      || result;
    }

    if (!UpgradeUtils.columnExists ("OPS_ReportFilter", "ResponseLanguages", null)) {
      result= addColumn ("OPS_ReportFilter", "ResponseLanguages", varcharColumnType()+"(255) ", null)
      || result;
    }

    // getColumnType returns a java.sql.Types code. The table is rebuilt only when the code is
    // neither -1 nor Types.CLOB, and surveyGroupTableDefinition declares Description with
    // clobColumnType(), so the check and the target layout agree.
    int colType= UpgradeUtils.getColumnType ("OPS_SurveyGroup", "Description");
    if (colType != -1  &&  colType != Types.CLOB) {
      result= createTable (surveyGroupTableDefinition()) || result;
    }

    return result;
  }


  /**
   * Runs the 6.0 beta 2 changes. copyBranchRows is dialect-specific and receives the question
   * table, its id and text column names, and two marker strings exactly as written here. The step
   * ends by dropping OPS_FK103, the key from OPS_Panel.UserId to OPS_User that ensurePanelTable
   * creates in upgradeTo60Beta1. An upgrade from below Version16 therefore creates that key and
   * removes it in consecutive steps.
   */
  protected boolean upgradeTo60Beta2 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    result= copyBranchRows ("OPS_Question", "QuestionId", "QuestionText", "<<#id", "<<#") || result;

    result= addInvitationSentDateColumns (result) || result;
    // updateInvitationTaskClassName returns true whenever it completes, so result is true from
    // this line on.
    result= updateInvitationTaskClassName (result) || result;
    result= addPanelistAttributeColumns (result) || result;
    result= addPanelAttributeDatePattern (result) || result;
    result= dropForeignKey ("OPS_Panel", "OPS_FK103") || result;

    return result;
  }


  /**
   * Adds OPS_Validator.TargetId as varchar(255) when it is missing. When the column already
   * exists, nothing runs and the method returns false.
   */
  protected boolean upgradeTo60Beta3 (final Connection conn)
    throws SQLException
  {
    boolean result = false;
    
    if (!UpgradeUtils.columnExists ("OPS_Validator", "TargetId", null)) {
      result= addColumn ("OPS_Validator", "TargetId", varcharColumnType()+"(255)", null);
    }

    return result;
  }


  /**
   * Assigns ItemId values to invitation list items that lack one. fillInvitationListItemIds loops
   * over batches until one finishes, then returns true, so this step reports a change whenever it
   * completes.
   */
  protected boolean upgradeTo60Final (final Connection conn)
    throws SQLException
  {
    boolean result = false;
    
    // Give every invitation list item an ItemId
    result= fillInvitationListItemIds() || result;

    return result;
  }


  /**
   * Moves branch data for rating, multiple, numeric, dropdown and matrix questions into the shared
   * OPS_Branch table. The order is fixed. OPS_Branch is ensured before any foreign key or insert
   * points at it. Every table is copied in the first loop while BranchTitle and FilterArray still
   * exist, and only the second loop rebuilds the tables without those columns.
   */
  protected boolean upgradeTo63 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    // Recreate the dropdown response index
    if (indexExists ("OPS_ResponseDropdown", "ResponseDropdown1", false)) {
      // The existing ResponseDropdown1 is dropped first, which frees the name for the createIndex
      // below that builds it on RespondentId, QuestionId.
      result= dropIndex ("OPS_ResponseDropdown", "ResponseDropdown1") || result;
    }
    
    result = UpgradeUtils.createIndex(
          "ResponseDropdown1", "OPS_ResponseDropdown", "RespondentId, QuestionId")
      || result;
    
    // addSurveyAttributeIndex returns true whether or not it created the index, so result is true
    // from here on.
    result= addSurveyAttributeIndex() || result;

    // Creates OPS_Branch with its sequence, survey key and index. This call must come before the
    // loop, because the loop adds keys that reference OPS_Branch and copies rows into it.
    result= ensureBranchTable (result);

    // Each row lists, in order: the branch table, its primary key column, its column referring to
    // the question-type table, the name of its new key to OPS_Branch, and the question-type table
    // itself. The key names OPS_FK120 to OPS_FK124 match the ones that buildBranchTableSchema puts
    // into the rebuilt tables, so a rebuild keeps the same key.
    String [][] definitions = { 
      { "OPS_BranchRating", "BranchRatingId", "QuestionRatingId",
          "OPS_FK120", "OPS_QuestionRating" },

      { "OPS_BranchMultiple", "BranchMultipleId", "QuestionMultipleId",
          "OPS_FK121", "OPS_QuestionMultiple" },

      { "OPS_BranchNumeric", "BranchNumericId", "QuestionNumericId",
          "OPS_FK122", "OPS_QuestionNumeric" },

      { "OPS_BranchDropdown", "BranchDropdownId", "QuestionDropdownId",
          "OPS_FK123", "OPS_QuestionDropdown" },

      { "OPS_BranchMatrix", "BranchMatrixId", "QuestionMatrixId",
          "OPS_FK124", "OPS_QuestionMatrix" }
    };

    for (int i=0; i < definitions.length; i++) {

      String tableName= definitions[i][0];
      String primaryKey= definitions[i][1];
      String refKey= definitions[i][2];
      String foreignKey= definitions[i][3];
      String referencedTable= definitions[i][4];

      // BranchId, FormulaId and QuestionNo are added before any copying, because
      // copyBranchesToBranchTable writes into all three on the same table.
      if (!UpgradeUtils.columnExists (tableName, "BranchId", null)) {
        result= addColumn (tableName, "BranchId", longColumnType(), null) || result;
      }
      if (!UpgradeUtils.columnExists (tableName, "FormulaId", null)) {
        result= addColumn (tableName, "FormulaId", varcharColumnType()+"(5)", null)
        || result;
      }
      if (!UpgradeUtils.columnExists (tableName, "QuestionNo", null)) {
        result= addColumn (tableName, "QuestionNo", intColumnType(), null)
        || result;
      }
      // Links the new BranchId column to OPS_Branch.BranchId under the key name taken from the
      // definitions row, e.g. OPS_FK120 for OPS_BranchRating.
      result= UpgradeUtils.createForeignKey (foreignKey, tableName, "BranchId", 
        "OPS_Branch", "BranchId") 
      || result;

      // Rows are copied only while both legacy columns are still present. After the second loop
      // has removed them, a rerun skips the copy, so branches are not copied into OPS_Branch a
      // second time.
      if (UpgradeUtils.columnExists (tableName, "BranchTitle", null)
       && UpgradeUtils.columnExists (tableName, "FilterArray", null)) 
      {
        copyBranchesToBranchTable (conn, tableName, primaryKey, refKey, referencedTable);
      }
    }
    // This second pass runs after every table has been copied. For a table that still has both
    // columns, the BranchTitle spec keeps FilterArray. If that rebuild removes BranchTitle, the
    // following FilterArray spec keeps neither, and the table ends up without both legacy columns.
    for (int i=0; i < definitions.length; i++) {
      String tableName= definitions[i][0];
      if (UpgradeUtils.columnExists (tableName, "BranchTitle", null)) {
        result= createTableSchema (buildBranchTableSchema (tableName, "BranchTitle"))
          || result;
      }      
      if (UpgradeUtils.columnExists (tableName, "FilterArray", null)) {
        result= createTableSchema (buildBranchTableSchema (tableName, "FilterArray"))
          || result;
      }
    }

    // The quota table and the matrix group RowRotationOn flag have nothing to do with branches;
    // they are simply part of this version step.
    result= ensureQuotaTable (result);
    if (!UpgradeUtils.columnExists ("OPS_QuestionMatrixGroup", "RowRotationOn", null)) {
      result= addColumn ("OPS_QuestionMatrixGroup", "RowRotationOn", varcharColumnType()+"(5)", null)
      || result;
    }

    return result;
  }


  /**
   * Adds a long ResponseDate column to the seven response tables, a Formula column on matrix
   * cells, and a panelist attribute index, each only when absent. Formula starts as varchar(255);
   * upgradeTo641, the next step, converts it to a CLOB.
   */
  protected boolean upgradeTo64 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    if (!UpgradeUtils.columnExists ("OPS_ResponseDropdown", "ResponseDate", null)) {
      result= addColumn ("OPS_ResponseDropdown", "ResponseDate", longColumnType(), null)
      || result;
    }
    if (!UpgradeUtils.columnExists ("OPS_ResponseEssay", "ResponseDate", null)) {
      result= addColumn ("OPS_ResponseEssay", "ResponseDate", longColumnType(), null)
      || result;
    }
    if (!UpgradeUtils.columnExists ("OPS_ResponseFreeText", "ResponseDate", null)) {
      result= addColumn ("OPS_ResponseFreeText", "ResponseDate", longColumnType(), null)
      || result;
    }
    if (!UpgradeUtils.columnExists ("OPS_ResponseMatrix", "ResponseDate", null)) {
      result= addColumn ("OPS_ResponseMatrix", "ResponseDate", longColumnType(), null)
      || result;
    }
    if (!UpgradeUtils.columnExists ("OPS_ResponseMultipleOption", "ResponseDate", null)) {
      result= addColumn ("OPS_ResponseMultipleOption", "ResponseDate", longColumnType(), null)
      || result;
    }
    if (!UpgradeUtils.columnExists ("OPS_ResponseNumeric", "ResponseDate", null)) {
      result= addColumn ("OPS_ResponseNumeric", "ResponseDate", longColumnType(), null)
      || result;
    }
    if (!UpgradeUtils.columnExists ("OPS_ResponseRating", "ResponseDate", null)) {
      result= addColumn ("OPS_ResponseRating", "ResponseDate", longColumnType(), null)
      || result;
    }
    if (!UpgradeUtils.columnExists ("OPS_QuestionMatrixCell", "Formula", null)) {
      result= addColumn ("OPS_QuestionMatrixCell", "Formula", varcharColumnType()+"(255)", null)
      || result;
    }

    // This index covers PanelistId then PanelAttributeId. The presence check asks about a
    // non-unique index of that name, and creation is skipped when one is found.
    if (!indexExists ("OPS_PanelistAttribute", "OPS_PanelistAttribute1", false)) {
      result= UpgradeUtils.createIndex ("OPS_PanelistAttribute1", "OPS_PanelistAttribute", "PanelistId, PanelAttributeId") 
      || result;
    }

    return result;
  }


  /**
   * Rebuilds OPS_QuestionMatrixCell so that Formula becomes a CLOB. A type of -1 skips the
   * rebuild, and so does a column that already reports Types.CLOB, so a second run does nothing.
   * The spec lists CellName and Formula, which upgradeTo60Beta1 and upgradeTo64 add earlier in the
   * chain.
   */
  protected boolean upgradeTo641 (final Connection conn)
    throws SQLException
  {
    boolean result = false;
    
    int colType= UpgradeUtils.getColumnType ("OPS_QuestionMatrixCell", "Formula");
    if (colType != -1  &&  colType != Types.CLOB) {

      result= createTable (questionMatrixCellTableDefinition()) || result;
      log.info (" - changed column type OPS_QuestionMatrixCell.Formula to text/clob");
    }

    return result;
  }


  /**
   * Adds invitation and rating columns and fills them for existing rows. Each UPDATE sits inside
   * the branch that added its column, so once the column exists, a rerun leaves values written
   * afterwards untouched.
   */
  protected boolean upgradeTo65 (final Connection conn)
    throws SQLException
  {
    boolean result = false;
    
    if (!UpgradeUtils.columnExists ("OPS_Invitation", "RemindIncompleteOn", null)) {
      result= addColumn ("OPS_Invitation", "RemindIncompleteOn", intColumnType(), null)
      || result;
      
      // The UPDATE has no WHERE clause and sets every existing invitation to 0, which is why it
      // must stay inside the branch that has just created the column.
      UpgradeUtils.executeUpdate("UPDATE OPS_Invitation SET RemindIncompleteOn = 0",
          null);
    }

    if (!UpgradeUtils.columnExists ("OPS_QuestionRating", "RatingStartLevel", null)) {
      result= addColumn ("OPS_QuestionRating", "RatingStartLevel", intColumnType(), null)
      || result;

      // Every rating question that existed before the column was added gets RatingStartLevel 1.
      UpgradeUtils.executeUpdate("UPDATE OPS_QuestionRating SET RatingStartLevel = 1",
          null);
    }
    if (!UpgradeUtils.columnExists ("OPS_QuestionRating", "RatingLabels", null)) {
      result= addColumn ("OPS_QuestionRating", "RatingLabels", clobColumnType(), null)
      || result;
    }
    
    // No check guards fixZeroRatingValues, so it runs whenever this step runs and reports true.
    // For example, a response row with Value 0 becomes -1, and a row with Value 3 is left
    // unchanged.
    result= fixZeroRatingValues (conn) || result;

    return result;
  }


  /**
   * Adds matrix row visibility settings, matrix cell help text, and duplicate-address flags for
   * invitations and invitation lists, filling the new counters for existing rows.
   */
  protected boolean upgradeTo651 (final Connection conn)
    throws SQLException
  {
    boolean result = false;
    
    if (!UpgradeUtils.columnExists ("OPS_QuestionMatrix", "VisibleRow_Count", null)) {
      result= addColumn ("OPS_QuestionMatrix", "VisibleRow_Count", intColumnType(), null)
      || result;
      
      // VisibleRow_Count is copied from Row_Count on each row, so an existing matrix with
      // Row_Count 5 starts with VisibleRow_Count 5.
      UpgradeUtils.executeUpdate("UPDATE OPS_QuestionMatrix SET VisibleRow_Count = Row_Count", 
          null);
    }

    if (!UpgradeUtils.columnExists ("OPS_QuestionMatrix", "ShowHiddenRowsLabel", null)) {
      result= addColumn ("OPS_QuestionMatrix", "ShowHiddenRowsLabel", varcharColumnType()+"(255)", null)
      || result;
    }

    if (!UpgradeUtils.columnExists ("OPS_QuestionMatrixCell", "HelpText", null)) {
      result= addColumn ("OPS_QuestionMatrixCell", "HelpText", clobColumnType(), null)
      || result;
    }
    
    if (!UpgradeUtils.columnExists ("OPS_Invitation", "RemoveDuplicateAddresses", null)) {
      result= addColumn ("OPS_Invitation", "RemoveDuplicateAddresses", intColumnType(), null)
      || result;
      
      // Existing invitations get RemoveDuplicateAddresses 1 here, and existing invitation lists
      // get the same value just below.
      UpgradeUtils.executeUpdate("UPDATE OPS_Invitation SET RemoveDuplicateAddresses = 1",
          null);
    }
    
    if (!UpgradeUtils.columnExists ("OPS_InvitationList", "RemoveDuplicateAddresses", null)) {
      result= addColumn ("OPS_InvitationList", "RemoveDuplicateAddresses", intColumnType(), null)
      || result;
      
      UpgradeUtils.executeUpdate("UPDATE OPS_InvitationList SET RemoveDuplicateAddresses = 1",
          null);
    }
    
    return result;
  }


  /**
   * Adds a non-unique index on SurveyPageAttribute.SurveyPageId when no index of that name is
   * present.
   */
  protected boolean upgradeTo66 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    if (!indexExists ("OPS_SurveyPageAttribute", "SurveyPageAttribute1", false)) {
      result= UpgradeUtils.createIndex ("SurveyPageAttribute1", "OPS_SurveyPageAttribute", "SurveyPageId") 
      || result;
    }

    return result;
  }


  /**
   * Adds panel attribute flags, image columns and LastPulledDate, then widens PanelAttributeLabel.
   * The columns are added before the width check because panelAttributeTableDefinition, which
   * drives the rebuild, lists DisabledForPanelist, HiddenForPanelist, DependsOnAttributeId,
   * Required and PanelAttributeImage. That way the spec describes the table as it stands after
   * these additions.
   */
  protected boolean upgradeTo67 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    if (!UpgradeUtils.columnExists ("OPS_Panelist", "LastPulledDate", conn)) {
      result= addColumn ("OPS_Panelist", "LastPulledDate", longColumnType(), null);
      
      // Existing panelists get a LastPulledDate equal to their LastUpdatedDate, so the new column
      // is not left empty on old rows.
      UpgradeUtils.executeUpdate("UPDATE OPS_Panelist SET LastPulledDate = LastUpdatedDate",
          null);
    }
    
    if (!UpgradeUtils.columnExists ("OPS_PanelAttribute", "DisabledForPanelist", conn)) {
      result= addColumn ("OPS_PanelAttribute", "DisabledForPanelist", intColumnType(), null);
    }
    if (!UpgradeUtils.columnExists ("OPS_PanelAttribute", "HiddenForPanelist", conn)) {
      result= addColumn ("OPS_PanelAttribute", "HiddenForPanelist", intColumnType(), null);
    }
    if (!UpgradeUtils.columnExists ("OPS_PanelAttribute", "DependsOnAttributeId", conn)) {
      result= addColumn ("OPS_PanelAttribute", "DependsOnAttributeId", intColumnType(), null);
    }
    if (!UpgradeUtils.columnExists ("OPS_PanelAttribute", "Required", conn)) {
      result= addColumn ("OPS_PanelAttribute", "Required", intColumnType(), null);
    }
    if (!UpgradeUtils.columnExists ("OPS_PanelAttribute", "PanelAttributeImage", conn)) {
      result= addColumn ("OPS_PanelAttribute", "PanelAttributeImage", varcharColumnType()+"(255)", null);
    }
    if (!UpgradeUtils.columnExists ("OPS_PanelAttributeItem", "PanelAttributeItemImage", conn)) {
      result= addColumn ("OPS_PanelAttributeItem", "PanelAttributeItemImage", varcharColumnType()+"(255)", null);
    }
    // A label narrower than 4000 triggers the rebuild from panelAttributeTableDefinition. A width
    // of 4000 or more skips this branch on later runs.
    if (UpgradeUtils.getColumnSize ("OPS_PanelAttribute", "PanelAttributeLabel") < 4000) {
      result= createTable (panelAttributeTableDefinition()) || result;
    }

    return result;
  }


  /**
   * Repeats the image columns and label widening of upgradeTo67 under the same checks. When
   * upgradeTo67 has already done them in the same run, nothing happens here and the step returns
   * false.
   */
  protected boolean upgradeTo672 (final Connection conn)
    throws SQLException
  {
    boolean result = false;
  
    if (!UpgradeUtils.columnExists ("OPS_PanelAttribute", "PanelAttributeImage", conn)) {
      result= addColumn ("OPS_PanelAttribute", "PanelAttributeImage", varcharColumnType()+"(255)", null);
    }
    if (!UpgradeUtils.columnExists ("OPS_PanelAttributeItem", "PanelAttributeItemImage", conn)) {
      result= addColumn ("OPS_PanelAttributeItem", "PanelAttributeItemImage", varcharColumnType()+"(255)", null);
    }
    if (UpgradeUtils.getColumnSize ("OPS_PanelAttribute", "PanelAttributeLabel") < 4000) {
      result= createTable (panelAttributeTableDefinition()) || result;
    }
    
    return result;
  }


  /**
   * Renames survey template values in OPS_SurveyAttribute in one batch. Each of twelve templates
   * gets two entries. The 'survey template name' value changes from the old name to the name
   * prefixed with "v6 ". The 'CSS URL' value changes from the old style.css path to the same file
   * under the prefixed folder name.
   */
  protected boolean upgradeTo70 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    // Survey template names are changed from "default", "blue sky", etc to "v6 default" (or "v6 simple black")
    final String SQL = "UPDATE OPS_SurveyAttribute SET StringValue = ? WHERE AttributeName = ? AND StringValue = ?";
    // Parameter 1 is the new value, 2 the AttributeName and 3 the old value to match. An update
    // changes a row only when its stored value equals the old one, so after one run the old values
    // no longer match and a rerun changes nothing.
    final PreparedStatement ps = conn.prepareStatement (SQL);
    String fn;

    // For example, a row with AttributeName 'survey template name' and StringValue 'default'
    // becomes 'v6 default'. The next entry moves its CSS URL from the default folder to the 'v6
    // default' folder.
    ps.setString (1, "v6 default");
    ps.setString (2, "survey template name");
    ps.setString (3, "default");
    ps.addBatch();

    fn = "template/survey/common/v6 default/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/default/style.css");
    ps.addBatch();

    ps.setString (1, "v6 blue sky");
    ps.setString (2, "survey template name");
    ps.setString (3, "blue sky");
    ps.addBatch();

    fn = "template/survey/common/v6 blue sky/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/blue sky/style.css");
    ps.addBatch();


    ps.setString (1, "v6 cool water");
    ps.setString (2, "survey template name");
    ps.setString (3, "cool water");
    ps.addBatch();

    fn = "template/survey/common/v6 cool water/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/cool water/style.css");
    ps.addBatch();


    ps.setString (1, "v6 midnight");
    ps.setString (2, "survey template name");
    ps.setString (3, "midnight");
    ps.addBatch();

    fn = "template/survey/common/v6 midnight/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/midnight/style.css");
    ps.addBatch();


    ps.setString (1, "v6 pale green");
    ps.setString (2, "survey template name");
    ps.setString (3, "pale green");
    ps.addBatch();

    fn = "template/survey/common/v6 pale green/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/pale green/style.css");
    ps.addBatch();


    ps.setString (1, "v6 romantic");
    ps.setString (2, "survey template name");
    ps.setString (3, "romantic");
    ps.addBatch();

    fn = "template/survey/common/v6 romantic/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/romantic/style.css");
    ps.addBatch();

    
    ps.setString (1, "v6 simple black");
    ps.setString (2, "survey template name");
    ps.setString (3, "simple black");
    ps.addBatch();

    fn = "template/survey/common/v6 simple black/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/simple black/style.css");
    ps.addBatch();

    ps.setString (1, "v6 simple darkgreen");
    ps.setString (2, "survey template name");
    ps.setString (3, "simple darkgreen");
    ps.addBatch();

    fn = "template/survey/common/v6 simple darkgreen/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/simple darkgreen/style.css");
    ps.addBatch();


    ps.setString (1, "v6 simple maroon");
    ps.setString (2, "survey template name");
    ps.setString (3, "simple maroon");
    ps.addBatch();

    fn = "template/survey/common/v6 simple maroon/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/simple maroon/style.css");
    ps.addBatch();


    ps.setString (1, "v6 simple navy blue");
    ps.setString (2, "survey template name");
    ps.setString (3, "simple navy blue");
    ps.addBatch();

    fn = "template/survey/common/v6 simple navy blue/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/simple navy blue/style.css");
    ps.addBatch();


    ps.setString (1, "v6 sunset");
    ps.setString (2, "survey template name");
    ps.setString (3, "sunset");
    ps.addBatch();

    fn = "template/survey/common/v6 sunset/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/sunset/style.css");
    ps.addBatch();

    ps.setString (1, "v6 opinio");
    ps.setString (2, "survey template name");
    ps.setString (3, "opinio");
    ps.addBatch();

    fn = "template/survey/common/v6 opinio/style.css";
    ps.setString (1, fn);
    ps.setString (2, "CSS URL");
    ps.setString (3, "template/survey/common/opinio/style.css");
    ps.addBatch();

    // All 24 statements go to the database in a single executeBatch. result is never set in this
    // method, so the step returns false no matter how many rows change.
    ps.executeBatch();
    ps.close();

    return result;
  }


  /**
   * Declares no checked exception and runs no SQL of its own. When SystemGlobals.isAnyIndexed() is
   * false, it reads the server configuration, sets the storage, report and upload paths to the
   * string "true", saves it as the system user, and returns true. Otherwise it returns false and
   * leaves the configuration alone.
   */
  protected boolean upgradeTo71 (final Connection conn)
  {
    boolean result = false;

    if (!SystemGlobals.isAnyIndexed()) { 
      
      ServerConfig sys = SystemGlobals.readSystemInfo();
      sys.setStoragePath ("true");
      sys.setReportPath ("true");
      sys.setUploadPath ("true");
      SystemGlobals.saveSystemInfo (SystemGlobals.getSystemUser(), sys, true);
      
      result= true;
    }
    
    return result;
  }


  /**
   * Adds the branch ActionType integer and a RedirectUrl varchar(2048) to OPS_Branch, each only
   * when missing.
   */
  protected boolean upgradeTo72 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    if (!UpgradeUtils.columnExists ("OPS_Branch", "ActionType", conn)) {
      result= addColumn ("OPS_Branch", "ActionType", intColumnType(), null);
    }
    if (!UpgradeUtils.columnExists ("OPS_Branch", "RedirectUrl", conn)) {
      result= addColumn ("OPS_Branch", "RedirectUrl", varcharColumnType()+"(2048)", null);
    }

    return result;
  }


  /**
   * Adds DataVar columns: varchar(50) on eight question, option and item tables, varchar(4000) on
   * matrix groups, and an integer LastNDays on report filters.
   */
  protected boolean upgradeTo74 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    if (!UpgradeUtils.columnExists ("OPS_QuestionRating", "DataVar", conn)) {
      result= addColumn ("OPS_QuestionRating", "DataVar", varcharColumnType()+"(50)", null);
    }
    if (!UpgradeUtils.columnExists ("OPS_QuestionNumeric", "DataVar", conn)) {
      result= addColumn ("OPS_QuestionNumeric", "DataVar", varcharColumnType()+"(50)", null);
    }
    if (!UpgradeUtils.columnExists ("OPS_QuestionFreeText", "DataVar", conn)) {
      result= addColumn ("OPS_QuestionFreeText", "DataVar", varcharColumnType()+"(50)", null);
    }
    if (!UpgradeUtils.columnExists ("OPS_QuestionTagField", "DataVar", conn)) {
      result= addColumn ("OPS_QuestionTagField", "DataVar", varcharColumnType()+"(50)", null);
    }
    if (!UpgradeUtils.columnExists ("OPS_QuestionMatrixCell", "DataVar", conn)) {
      result= addColumn ("OPS_QuestionMatrixCell", "DataVar", varcharColumnType()+"(50)", null);
    }
    if (!UpgradeUtils.columnExists ("OPS_QuestionMultipleOption", "DataVar", conn)) {
      result= addColumn ("OPS_QuestionMultipleOption", "DataVar", varcharColumnType()+"(50)", null);
    }
    if (!UpgradeUtils.columnExists ("OPS_QuestionMultiple", "OtherDataVar", conn)) {
      result= addColumn ("OPS_QuestionMultiple", "OtherDataVar", varcharColumnType()+"(50)", null);
    }
    if (!UpgradeUtils.columnExists ("OPS_DropdownItem", "DataVar", conn)) {
      result= addColumn ("OPS_DropdownItem", "DataVar", varcharColumnType()+"(50)", null);
    }

    // Matrix groups get a much wider DataVar, 4000 characters instead of the 50 used for the other
    // tables above.
    if (!UpgradeUtils.columnExists ("OPS_QuestionMatrixGroup", "DataVar", conn)) {
      result= addColumn ("OPS_QuestionMatrixGroup", "DataVar", varcharColumnType()+"(4000)", null);
    }

    if (!UpgradeUtils.columnExists("OPS_ReportFilter", "LastNDays", conn)) {
      result = addColumn("OPS_ReportFilter", "LastNDays", intColumnType(), null);
    }

    return result;
  }


  /**
   * Adds login-attempt counters for users and panelists, plus password-change request fields for
   * panelists. Each new counter or date is set to 0 on existing rows inside the same branch that
   * added it, so a rerun does not reset live values.
   */
  protected boolean upgradeTo76 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    if (!UpgradeUtils.columnExists ("OPS_User", "LoginAttempts", conn)) {
      result= addColumn ("OPS_User", "LoginAttempts", intColumnType(), conn);
      UpgradeUtils.executeUpdate ("UPDATE OPS_User SET LoginAttempts = 0", null);
    }

    if (!UpgradeUtils.columnExists ("OPS_Panelist", "PwChangeRequestKey", conn)) {
      result= addColumn ("OPS_Panelist", "PwChangeRequestKey", varcharColumnType()+"(255)", conn);
    }
    if (!UpgradeUtils.columnExists ("OPS_Panelist", "PwChangeRequestExpDate", conn)) {

      result= addColumn ("OPS_Panelist", "PwChangeRequestExpDate", longColumnType(), null);
      UpgradeUtils.executeUpdate ("UPDATE OPS_Panelist SET PwChangeRequestExpDate = 0", null);
    }

    if (!UpgradeUtils.columnExists ("OPS_Panelist", "LoginAttempts", conn)) {
      result= addColumn ("OPS_Panelist", "LoginAttempts", intColumnType(), conn);
      UpgradeUtils.executeUpdate ("UPDATE OPS_Panelist SET LoginAttempts = 0", null);
    }

    if (!UpgradeUtils.columnExists ("OPS_Panelist", "LastPwChangeDate", conn)) {
      result= addColumn ("OPS_Panelist", "LastPwChangeDate", longColumnType(), null);
      UpgradeUtils.executeUpdate ("UPDATE OPS_Panelist SET LastPwChangeDate = 0", null);
    }

    return result;
  }


  protected boolean upgradeTo764 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    // ensureActivityTable also creates index Activity1 on userId, Status when no index of that
    // name exists, and upgradeTo77 checks for it by that name.
    result= ensureActivityTable (result);

    return result;
  }


  /**
   * Adds four indexes to OPS_Activity, each skipped if an index of that name exists. When
   * upgradeTo764 has just run in the same upgrade, Activity1 already exists on userId, Status;
   * this step then leaves it as it is and adds only Activity2 to Activity4.
   */
  protected boolean upgradeTo77 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    if (!indexExists ("OPS_Activity", "Activity1", false)) {
      result= UpgradeUtils.createIndex ("Activity1", "OPS_Activity", "UserId, Status, StartDate") 
      || result;
    }
    if (!indexExists ("OPS_Activity", "Activity2", false)) {
      result= UpgradeUtils.createIndex ("Activity2", "OPS_Activity", "UserId, StartDate, ActivityType") 
      || result;
    }
    if (!indexExists ("OPS_Activity", "Activity3", false)) {
      result= UpgradeUtils.createIndex ("Activity3", "OPS_Activity", "UserId, StartDate, Status, ActivityType") 
      || result;
    }
    if (!indexExists ("OPS_Activity", "Activity4", false)) {
      result= UpgradeUtils.createIndex ("Activity4", "OPS_Activity", "Status, ClassName") 
      || result;
    }
    
    return result;
  }


  /**
   * Converts StringValue to a CLOB in the invitee and respondent attribute tables. Each rebuild is
   * skipped when the column's type is -1 or already Types.CLOB.
   */
  protected boolean upgradeTo79 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    int inviteeColType= UpgradeUtils.getColumnType ("OPS_InviteeAttribute", "StringValue");
    if (inviteeColType != -1  &&  inviteeColType != Types.CLOB) {
      // inviteeAttributeTextTableDefinition declares AttributeName as varchar(30). upgradeTo715,
      // which follows, widens it to 255 whenever it is narrower.
      result= createTable (inviteeAttributeTextTableDefinition()) || result;
      log.info (" - changed column type OPS_InviteeAttribute.StringValue to text/clob");
    }
    
    int respondentColType= UpgradeUtils.getColumnType ("OPS_RespondentAttribute", "StringValue");
    if (respondentColType != -1  &&  respondentColType != Types.CLOB) {
      result= createTable (respondentAttributeTableDefinition()) || result;
      log.info (" - changed column type OPS_RespondentAttribute.StringValue to text/clob");
    }
    
    return result;
  }


  /**
   * Rebuilds OPS_InviteeAttribute with AttributeName as varchar(255) when it is narrower. The spec
   * also keeps StringValue as a CLOB, matching what upgradeTo79 set, so the two rebuilds do not
   * undo each other.
   */
  protected boolean upgradeTo715 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    if (UpgradeUtils.getColumnSize ("OPS_InviteeAttribute", "AttributeName") < 255) {
      result= createTable (inviteeAttributeTableDefinition()) || result;
    }

    return result;
  }


  /**
   * Creates the response file table with its sequence, two foreign keys and an index through
   * ensureResponseFileTable.
   */
  protected boolean upgradeTo721 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    result= ensureResponseFileTable (result);

    return result;
  }


  /**
   * Sets rating responses stored with value 0 to -1.
   */
  protected boolean fixZeroRatingValues (final Connection conn)
    throws SQLException
  {
    // The conn parameter is not used; the statement goes through UpgradeUtils.executeUpdate with
    // null instead. Unlike the column fills in the steps, this update has a WHERE clause, so
    // rerunning it touches only rows that are still 0.
    UpgradeUtils.executeUpdate ("UPDATE OPS_ResponseRating SET Value = -1 WHERE Value = 0", null);

    return true;
  }


  /**
   * Copies the legacy branch data held in one branch table into OPS_Branch and links each source
   * row to its new OPS_Branch row. Example: BranchRating row 10 has QuestionRatingId 3.
   * Question-rating 3 has QuestionId 42, and question 42 has QuestionNo 5 in survey 7. The copy
   * inserts OPS_Branch (n, title, filter, 5, 'a', 7) and sets row 10's BranchId to n, FormulaId to
   * 'a' and QuestionNo to 5.
   */
  private void copyBranchesToBranchTable (final Connection conn, final String table, 
    final String pkColumn, final String refColumn, final String refTable) 
  throws SQLException 
  {
    // The select's column order matters to the loop: title, filter array, the question-type id,
    // then the source row's own primary key.
    String selectSql = "SELECT BranchTitle, FilterArray, "+refColumn+", "+pkColumn+" FROM "+table;
    // The insert has no column list, so its six values follow OPS_Branch's column order from
    // ensureBranchTable: BranchId, BranchTitle, FilterArray, LastQuestionNo, Formula, SurveyId.
    // Reordering that table would misplace values here.
    String insertSql = "INSERT INTO OPS_Branch VALUES (?, ?, ?, ?, ?, ?)";

    // The update is keyed on the source table's primary key, which the loop reads into branchId.
    String updateSql = "UPDATE "+table+" SET BranchId = ?, FormulaId = 'a', QuestionNo = ?"
      +" WHERE "+pkColumn+" = ?";
    String questionSql = "SELECT QuestionId FROM "+refTable+" WHERE "+refColumn+" = ?";
    String refNoSql = "SELECT QuestionNo, SurveyId FROM OPS_Question WHERE QuestionId = ?";
    
    PreparedStatement ps = null, psIns = null, psUpd = null, psR = null, psN = null;
    ResultSet rs = null, rsR = null, rsN = null;

    try {
      ps = conn.prepareStatement (selectSql);
      psIns = conn.prepareStatement (insertSql);
      psUpd = conn.prepareStatement (updateSql);
      psR = conn.prepareStatement (questionSql);
      psN = conn.prepareStatement (refNoSql);

      String formulaId= "a";  // First formula is always 'a'

      rs = ps.executeQuery();
      while (rs.next()) {
        String title = rs.getString(1);
        String filterArray = rs.getString(2);
        psR.setLong (1, rs.getLong (3));
        // Despite its name, branchId holds the source row's primary key (select column 4), not an
        // OPS_Branch id.
        long branchId = rs.getLong(4);

        rsR= psR.executeQuery();
        // When either lookup finds nothing, the row is skipped: no OPS_Branch row is made for it
        // and its BranchId stays as it was.
        if (rsR.next()) {
          psN.setLong (1, rsR.getLong(1));
          rsN= psN.executeQuery();
          if (rsN.next()) {
            int qNo= rsN.getInt(1);
            long sId= rsN.getLong(2);

            // New ids come from sequence 77, the number ensureBranchTable registers for OPS_Branch
            // through addSequenceIdNumber.
            long newBranchId = SequenceManager.nextIdWithConnection (conn, 77);
            // Set parameters and insert
            psIns.setLong (1, newBranchId);
            psIns.setString (2, title);
            psIns.setString (3, filterArray);
            // The question number goes into LastQuestionNo in OPS_Branch and, in the update below,
            // into QuestionNo on the source row.
            psIns.setInt (4, qNo);
            psIns.setString (5, formulaId);
            psIns.setLong (6, sId);
            psIns.execute();
            
            psUpd.setLong (1, newBranchId);
            psUpd.setInt (2, qNo);
            psUpd.setLong (3, branchId);
            psUpd.executeUpdate();
          }
        }
      }
    }
    finally {
      // Statements and result sets are closed here whether the copy finishes or throws; any
      // exception is not caught, so it goes back up through upgradeTo63.
      if (rs != null) rs.close();
      if (rsR != null) rsR.close();
      if (rsN != null) rsN.close();
      if (ps != null) ps.close();
      if (psIns != null) psIns.close();
      if (psUpd != null) psUpd.close();
      if (psR != null) psR.close();
      if (psN != null) psN.close();
    }
  }


  /**
   * Describes one branch table as it should look after excludeColumn is removed, for
   * createTableSchema to rebuild. All five layouts share one pattern: primary key; BranchType;
   * BranchTitle and FilterArray only if not excluded and still present; type-specific columns; the
   * question-type reference; then BranchId, FormulaId and QuestionNo. Each also gets a key to its
   * question-type table, a key to OPS_Branch, and one index on the question-type reference. Any
   * other tableName yields a spec holding only the name and the excluded column.
   */
  private TableRebuildSpec buildBranchTableSchema (final String tableName, final String excludeColumn)
    throws SQLException 
  {
    // Get columns
    TableRebuildSpec tableRebuildSpec = new TableRebuildSpec();
    tableRebuildSpec.setTableName (tableName);
    tableRebuildSpec.setColumnName (excludeColumn);
    
    ColumnList colList = new ColumnList();
    ForeignKeyList fkList = new ForeignKeyList();
    IndexList indexList = new IndexList();
    
    // Presence is checked against the live table, so a legacy column already removed by an earlier
    // rebuild is left out even when it is not the one being excluded now.
    boolean isTitle = excludeColumn.equals ("BranchTitle");
    boolean isFArray = excludeColumn.equals ("FilterArray");
    
    // Rating layout: key OPS_FK11 to OPS_QuestionRating and OPS_FK120 to OPS_Branch, matching the
    // row upgradeTo63 uses for this table.
    if (tableName.equals ("OPS_BranchRating")) {
      colList.add (new ColumnDef ("BranchRatingId", 
          longColumnType()+" NOT NULL PRIMARY KEY", 1));
    
      colList.add (new ColumnDef ("BranchType", intColumnType(), 4));
      if (!isTitle && UpgradeUtils.columnExists (tableName, "BranchTitle", null)) {
        colList.add (new ColumnDef ("BranchTitle", 
            varcharColumnType()+"(255)", 2));
      }
      if (!isFArray && UpgradeUtils.columnExists (tableName, "FilterArray", null)) {
        colList.add (new ColumnDef ("FilterArray", clobColumnType()+" NOT NULL", 5));
      }
      colList.add (new ColumnDef ("QuestionRatingId", longColumnType()+" NOT NULL", 1));
      // BranchId, FormulaId and QuestionNo are declared NOT NULL in the rebuilt table;
      // copyBranchesToBranchTable is the code that fills them for existing rows.
      colList.add (new ColumnDef ("BranchId", longColumnType()+" NOT NULL", 1));
      colList.add (new ColumnDef ("FormulaId", varcharColumnType()+"(5) NOT NULL", 2));
      colList.add (new ColumnDef ("QuestionNo", intColumnType()+" NOT NULL", 4));

      tableRebuildSpec.setColumns (colList);

      fkList.add (new ForeignKeySpec ("OPS_FK11", tableName, "QuestionRatingId", 
          "OPS_QuestionRating", "QuestionRatingId"));
      fkList.add (new ForeignKeySpec ("OPS_FK120", tableName, "BranchId", "OPS_Branch", "BranchId"));
      tableRebuildSpec.setForeignKeys (fkList);
      
      indexList.add (new IndexSpec (tableName, "BranchRating_Que1", "QuestionRatingId"));
      tableRebuildSpec.setIndexes (indexList);
    }
    else if (tableName.equals ("OPS_BranchMultiple")) {
      colList.add (new ColumnDef ("BranchMultipleId", 
          longColumnType()+" NOT NULL PRIMARY KEY", 1));
      
      colList.add (new ColumnDef ("BranchType", intColumnType(), 4));
      if (!isTitle && UpgradeUtils.columnExists (tableName, "BranchTitle", null)) {
        colList.add (new ColumnDef ("BranchTitle", 
            varcharColumnType()+"(255)", 2));
      }
      if (!isFArray && UpgradeUtils.columnExists (tableName, "FilterArray", null)) {
        colList.add (new ColumnDef ("FilterArray", clobColumnType()+" NOT NULL", 5));
      }
      colList.add (new ColumnDef ("QuestionMultipleId", longColumnType()+" NOT NULL", 1));
      colList.add (new ColumnDef ("BranchId", longColumnType()+" NOT NULL", 1));
      colList.add (new ColumnDef ("FormulaId", varcharColumnType()+"(5) NOT NULL", 2));
      colList.add (new ColumnDef ("QuestionNo", intColumnType()+" NOT NULL", 4));

      tableRebuildSpec.setColumns (colList);

      fkList.add (new ForeignKeySpec ("OPS_FK7", tableName, "QuestionMultipleId", 
          "OPS_QuestionMultiple", "QuestionMultipleId"));
      fkList.add (new ForeignKeySpec ("OPS_FK121", tableName, "BranchId", "OPS_Branch", "BranchId"));
      tableRebuildSpec.setForeignKeys (fkList);
      
      indexList.add (new IndexSpec (tableName, "BranchMultiple_Q1", "QuestionMultipleId"));
      tableRebuildSpec.setIndexes (indexList);
    }
    else if (tableName.equals ("OPS_BranchNumeric")) {
      colList.add (new ColumnDef ("BranchNumericId", 
          longColumnType()+" NOT NULL PRIMARY KEY", 1));
      
      colList.add (new ColumnDef ("BranchType", intColumnType(), 4));
      if (!isTitle && UpgradeUtils.columnExists (tableName, "BranchTitle", null)) {
        colList.add (new ColumnDef ("BranchTitle", 
            varcharColumnType()+"(255)", 2));
      }
      if (!isFArray && UpgradeUtils.columnExists (tableName, "FilterArray", null)) {
        colList.add (new ColumnDef ("FilterArray", clobColumnType()+" NOT NULL", 5));
      }
      // The numeric branch table is the only one with range columns: a long and a double minimum
      // and maximum.
      colList.add (new ColumnDef ("MinLongValue", longColumnType(), 1));
      colList.add (new ColumnDef ("MaxLongValue", longColumnType(), 1));
      colList.add (new ColumnDef ("MinDoubleValue", doubleColumnType(), 3));
      colList.add (new ColumnDef ("MaxDoubleValue", doubleColumnType(), 3));
      colList.add (new ColumnDef ("QuestionNumericId", longColumnType()+" NOT NULL", 1));
      colList.add (new ColumnDef ("BranchId", longColumnType()+" NOT NULL", 1));
      colList.add (new ColumnDef ("FormulaId", varcharColumnType()+"(5) NOT NULL", 2));
      colList.add (new ColumnDef ("QuestionNo", intColumnType()+" NOT NULL", 4));

      tableRebuildSpec.setColumns (colList);

      fkList.add (new ForeignKeySpec ("OPS_FK10", tableName, "QuestionNumericId", 
          "OPS_QuestionNumeric", "QuestionNumericId"));
      fkList.add (new ForeignKeySpec ("OPS_FK122", tableName, "BranchId", "OPS_Branch", "BranchId"));
      tableRebuildSpec.setForeignKeys (fkList);
      
      indexList.add (new IndexSpec (tableName, "BranchNumeric_Qu1", "QuestionNumericId"));
      tableRebuildSpec.setIndexes (indexList);
    }
    else if (tableName.equals ("OPS_BranchDropdown")) {
      colList.add (new ColumnDef ("BranchDropdownId", 
          longColumnType()+" NOT NULL PRIMARY KEY", 1));
      
      colList.add (new ColumnDef ("BranchType", intColumnType(), 4));
      if (!isTitle && UpgradeUtils.columnExists (tableName, "BranchTitle", null)) {
        colList.add (new ColumnDef ("BranchTitle", 
            varcharColumnType()+"(255)", 2));
      }
      if (!isFArray && UpgradeUtils.columnExists (tableName, "FilterArray", null)) {
        colList.add (new ColumnDef ("FilterArray", clobColumnType()+" NOT NULL", 5));
      }
      colList.add (new ColumnDef ("QuestionDropdownId", longColumnType()+" NOT NULL", 1));
      colList.add (new ColumnDef ("BranchId", longColumnType()+" NOT NULL", 1));
      colList.add (new ColumnDef ("FormulaId", varcharColumnType()+"(5) NOT NULL", 2));
      colList.add (new ColumnDef ("QuestionNo", intColumnType()+" NOT NULL", 4));

      tableRebuildSpec.setColumns (colList);

      fkList.add (new ForeignKeySpec ("OPS_FK1", tableName, "QuestionDropdownId", 
          "OPS_QuestionDropdown", "QuestionDropdownId"));
      fkList.add (new ForeignKeySpec ("OPS_FK123", tableName, "BranchId", "OPS_Branch", "BranchId"));
      tableRebuildSpec.setForeignKeys (fkList);
      
      indexList.add (new IndexSpec (tableName, "BranchDropdown_Q1", "QuestionDropdownId"));
      tableRebuildSpec.setIndexes (indexList);
    }
    else if (tableName.equals ("OPS_BranchMatrix")) {
      colList.add (new ColumnDef ("BranchMatrixId", 
          longColumnType()+" NOT NULL PRIMARY KEY", 1));
      
      colList.add (new ColumnDef ("BranchType", intColumnType(), 4));
      if (!isTitle && UpgradeUtils.columnExists (tableName, "BranchTitle", null)) {
        colList.add (new ColumnDef ("BranchTitle", 
            varcharColumnType()+"(255)", 2));
      }
      if (!isFArray && UpgradeUtils.columnExists (tableName, "FilterArray", null)) {
        colList.add (new ColumnDef ("FilterArray", clobColumnType()+" NOT NULL", 5));
      }
      colList.add (new ColumnDef ("QuestionMatrixId", longColumnType()+" NOT NULL", 1));
      colList.add (new ColumnDef ("BranchId", longColumnType()+" NOT NULL", 1));
      colList.add (new ColumnDef ("FormulaId", varcharColumnType()+"(5) NOT NULL", 2));
      colList.add (new ColumnDef ("QuestionNo", intColumnType()+" NOT NULL", 4));

      tableRebuildSpec.setColumns (colList);

      fkList.add (new ForeignKeySpec ("OPS_FK4", tableName, "QuestionMatrixId", 
          "OPS_QuestionMatrix", "QuestionMatrixId"));
      fkList.add (new ForeignKeySpec ("OPS_FK124", tableName, "BranchId", "OPS_Branch", "BranchId"));
      tableRebuildSpec.setForeignKeys (fkList);
      
      indexList.add (new IndexSpec (tableName, "BranchMatrix_Que1", "QuestionMatrixId"));
      tableRebuildSpec.setIndexes (indexList);
    }
    return tableRebuildSpec;
  }

  
  /**
   * Adds a non-unique index on OPS_SurveyAttribute.AttributeName, the column upgradeTo70 filters
   * on, when no index of that name exists. It returns true in either case and ignores
   * createIndex's result.
   */
  private boolean addSurveyAttributeIndex() throws SQLException { 

    if (!indexExists ("OPS_SurveyAttribute", "SurveyAttribute_2", false)) {
      UpgradeUtils.createIndex ("SurveyAttribute_2", "OPS_SurveyAttribute", "AttributeName");
    }
    return true;
  }
  
  /**
   * Creates the shared OPS_Branch table, registers its sequence under 77, links SurveyId to
   * OPS_Survey as OPS_FK119 and indexes SurveyId. The column-less INSERT in
   * copyBranchesToBranchTable relies on this column order, so the two have to change together.
   */
  private boolean ensureBranchTable (boolean result)
    throws SQLException
  {
    // Branch table (common for all branchable question types)
    result= UpgradeUtils.createTable ("OPS_Branch", 
        createTableCommand()+" OPS_Branch ("
        +"BranchId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"BranchTitle "+varcharColumnType()+"(255), "
        +"FilterArray "+clobColumnType()+" NOT NULL, "
        +"LastQuestionNo "+intColumnType()+" NOT NULL, "
        +"Formula "+varcharColumnType()+"(255), "
        +"SurveyId "+longColumnType()+" NOT NULL)")
    || result;
    // Sequence 77 is the number copyBranchesToBranchTable passes to
    // SequenceManager.nextIdWithConnection when it makes new branch ids.
    result= UpgradeUtils.addSequenceIdNumber ("OPS_Branch", 77L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK119", "OPS_Branch", "SurveyId", 
        "OPS_Survey", "SurveyId")
    || result;

    if (!indexExists ("OPS_Branch", "Branch1", false)) {
      result= UpgradeUtils.createIndex ("Branch1", "OPS_Branch", "SurveyId") || result;
    }

    return result;
  }

    
  /**
   * Points scheduled tasks stored under the class name business.InvitationTask to
   * business.invitation.InvitationTask. The incoming result is ignored, and true is returned
   * whether or not a row matched. The WHERE clause matches only the old name, so rows already
   * moved are not touched again.
   */
  private boolean updateInvitationTaskClassName (boolean result)
    throws SQLException
  {
    // Update Invitation Task Class name
    UpgradeUtils.executeUpdate ("UPDATE OPS_ScheduledTask SET ClassName = "
        +"'com.bridalix.survey.business.invitation.InvitationTask' "
        +"WHERE ClassName = 'com.bridalix.survey.business.InvitationTask'", null);
    return true;
  }


  /**
   * Adds five long ReminderNDate columns, LastReminderSubject as varchar 255 and
   * LastReminderMessage as a CLOB to OPS_Invitation, each only when absent. When a column is
   * added, result takes addColumn's return value rather than being ORed with it; when none is
   * added, the value passed in comes back.
   */
  private boolean addInvitationReminderDateColumns (boolean result)
  throws SQLException
{
  // Add reminder date columns
  String table= "OPS_Invitation";
  String name, type;
  name= "Reminder1Date";  type= longColumnType();
  if (!UpgradeUtils.columnExists (table, name, null))
  {
    result= addColumn (table, name, type, null);
  }
  
  name= "Reminder2Date";  type= longColumnType();
  if (!UpgradeUtils.columnExists (table, name, null))
  {
    result= addColumn (table, name, type, null);
  }
  
  name= "Reminder3Date";  type= longColumnType();
  if (!UpgradeUtils.columnExists (table, name, null))
  {
    result= addColumn (table, name, type, null);
  }
  
  name= "Reminder4Date";  type= longColumnType();
  if (!UpgradeUtils.columnExists (table, name, null))
  {
    result= addColumn (table, name, type, null);
  }
  
  name= "Reminder5Date";  type= longColumnType();
  if (!UpgradeUtils.columnExists (table, name, null))
  {
    result= addColumn (table, name, type, null);
  }

  name= "LastReminderSubject";  type= varcharColumnType()+" (255)";
  if (!UpgradeUtils.columnExists (table, name, null))
  {
    result= addColumn (table, name, type, null);
  }
  
  name= "LastReminderMessage";  type= clobColumnType();
  if (!UpgradeUtils.columnExists (table, name, null))
  {
    result= addColumn (table, name, type, null);
  }

  return result;
}


  /**
   * Adds InvitationSentDate and Reminder1SentDate to Reminder5SentDate as long columns on
   * OPS_Invitation, each only when absent, handling result the same way as
   * addInvitationReminderDateColumns.
   */
  private boolean addInvitationSentDateColumns (boolean result)
    throws SQLException
  {
    // Add sent date columns
    String table= "OPS_Invitation";
    String name, type;
    name= "InvitationSentDate";  type= longColumnType();
    if (!UpgradeUtils.columnExists (table, name, null))
    {
      result= addColumn (table, name, type, null);
    }
    
    name= "Reminder1SentDate";  type= longColumnType();
    if (!UpgradeUtils.columnExists (table, name, null))
    {
      result= addColumn (table, name, type, null);
    }
    
    name= "Reminder2SentDate";  type= longColumnType();
    if (!UpgradeUtils.columnExists (table, name, null))
    {
      result= addColumn (table, name, type, null);
    }
    
    name= "Reminder3SentDate";  type= longColumnType();
    if (!UpgradeUtils.columnExists (table, name, null))
    {
      result= addColumn (table, name, type, null);
    }
    
    name= "Reminder4SentDate";  type= longColumnType();
    if (!UpgradeUtils.columnExists (table, name, null))
    {
      result= addColumn (table, name, type, null);
    }
    
    name= "Reminder5SentDate";  type= longColumnType();
    if (!UpgradeUtils.columnExists (table, name, null))
    {
      result= addColumn (table, name, type, null);
    }

    return result;
  }


  /**
   * Adds long and double value columns to OPS_PanelistAttribute alongside its existing string and
   * CLOB value columns, each only when missing.
   */
  private boolean addPanelistAttributeColumns (boolean result)
    throws SQLException
  {
    String table= "OPS_PanelistAttribute";
    String name, type;

    // Add integer value column
    name= "PanelistAttributeIntValue";  type= longColumnType();
    if (!UpgradeUtils.columnExists (table, name, null))
    {
      result= addColumn (table, name, type, null);
    }

    // Add decimal value column
    name= "PanelistAttributeDecValue";  type= doubleColumnType();
    if (!UpgradeUtils.columnExists (table, name, null))
    {
      result= addColumn (table, name, type, null);
    }
    
    return result;
  }

 
  /**
   * Adds the DatePattern varchar(255) column, which panelAttributeTableDefinition also lists, so
   * the later rebuild in upgradeTo67 carries it over.
   */
  private boolean addPanelAttributeDatePattern (boolean result)
    throws SQLException
  {
    String table= "OPS_PanelAttribute";
    String name, type;

    // Add date pattern column
    name= "DatePattern";  type= varcharColumnType()+"(255)";
    if (!UpgradeUtils.columnExists (table, name, null))
    {
      result= addColumn (table, name, type, null);
    }
    
    return result;
  }


  /**
   * Inserts a fixed survey group with id -5 and parent 0, titled for panel sign-up surveys, unless
   * a group with that id already exists. The check keeps reruns from inserting it twice. The
   * method returns true only when the row was inserted; otherwise it returns the value passed in.
   */
  private boolean insertPanelSignUpSurveyFolder (boolean result)
    throws SQLException
  {
    String CHECK = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -5";
    String INSERT = "INSERT INTO OPS_SurveyGroup(SurveyGroupId, GroupTitle, ParentGroupId)"
      +" values (-5, 'Panel sign up surveys', 0)";

    boolean folderExist= UpgradeUtils.recordExists (CHECK);
    if (!folderExist) {
      UpgradeUtils.executeUpdate(INSERT, null);
      log.info (" - Panel sign up surveys folder inserted");
      result= true;
    }
    return result;
  }


  /**
   * Adds CreatedBy and LastEditedBy long columns to OPS_Survey when missing; result reflects the
   * last column added.
   */
  protected boolean upgradeTo524 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    // Add creator and last editor columns
    String table= "OPS_Survey";
    String name, type;
    
    name= "CreatedBy";  type= longColumnType();
    if (!UpgradeUtils.columnExists (table, name, null)) {
      result= addColumn (table, name, type, null);
    }
    
    table= "OPS_Survey";
    name= "LastEditedBy";  type= longColumnType();
    if (!UpgradeUtils.columnExists (table, name, null)) {
      result= addColumn (table, name, type, null);
    }
    
    return result;
  }


  /**
   * Renames two indexes and gives OPS_QuestionFreeText a primary key column by rebuilding the
   * table. It then works through a series of per-table blocks, each removing rows that would break
   * a unique index before creating that index.
   */
  protected boolean upgradeTo523 (final Connection conn)
    throws SQLException
  {
    boolean result = false;

    // If ValidatorAttr1 is missing, the index under the older name ValidatorAtt1 is dropped and
    // ValidatorAttr1 is created on ValidatorId. dropIndex declares no checked exception, and its
    // return is ignored here.
    if (!indexExists ("OPS_ValidatorAttribute", "ValidatorAttr1", false)) {
      dropIndex ("OPS_ValidatorAttribute", "ValidatorAtt1");
      result= UpgradeUtils.createIndex ("ValidatorAttr1", "OPS_ValidatorAttribute", "ValidatorId") 
      || result;
    }

    if (!indexExists ("OPS_RespondentAttribute", "RespondentAttr1", false)) {
      dropIndex ("OPS_RespondentAttribute", "RespAttribute_1");
      result= UpgradeUtils.createIndex ("RespondentAttr1", "OPS_RespondentAttribute", "RespondentId") 
      || result;
    }
    
    // Add the missing primary key column QuestionFreeTextId to OPS_QuestionFreeText
    if (!UpgradeUtils.columnExists ("OPS_QuestionFreeText", "QuestionFreeTextId", null)) {
      // Recreate table with primary key
      UpgradeUtils.createTable ("OPS_QuestionFreeTextTemp",
          createTableCommand()+" OPS_QuestionFreeTextTemp("
          +"\tQuestionFreeTextId "+longColumnType()+" NOT NULL primary key,"
          +"\tQuestionId "+longColumnType()+" NOT NULL,"
          +"\tRow_Count "+intColumnType()+"," 
          +"\tColumn_Count "+intColumnType()+"," 
          +"\tRequired "+varcharColumnType()+"(5)," 
          +"\tLabel "+varcharColumnType()+"(255)," 
          +"\tMaxLength "+intColumnType()+")");

      // Every column except the missing key is read, in the order the temp table's insert expects.
      String select= "SELECT QuestionId, Row_Count, Column_Count, Required, Label, MaxLength FROM OPS_QuestionFreeText";

      ResultSet rs= null;
      PreparedStatement ps= null, psInsert= null;

      try {
        // UpgradeUtils.exists is given the select itself. When it is false, no rows are copied,
        // and the check after the try also leaves the original table in place.
        boolean exists= UpgradeUtils.exists (select, null);
        if (exists) {
          ps= conn.prepareStatement (select);
          rs= ps.executeQuery();

          psInsert= conn.prepareStatement (
            "INSERT INTO OPS_QuestionFreeTextTemp (QuestionFreeTextId, QuestionId, "
            +"Row_Count, Column_Count, Required, Label, MaxLength) "
            +"VALUES (?, ?, ?, ?, ?, ?, ?)");

          // Registers sequence 54 for OPS_QuestionFreeText just before the loop draws ids from
          // that same number, so the new QuestionFreeTextId values come from the table's own
          // sequence.
          UpgradeUtils.addSequenceIdNumber ("OPS_QuestionFreeText", 54L);

          while (rs.next()) {
            // Each copied row gets a fresh id while the other values are copied unchanged. For
            // example, (12, 3, 40, r, 'Name', 100) read from the source becomes (n, 12, 3, 40, r,
            // 'Name', 100) in the temp table.
            psInsert.setLong (1, SequenceManager.nextIdWithConnection(conn, 54));
            psInsert.setLong (2, rs.getLong (1));
            psInsert.setInt (3, rs.getInt (2));
            psInsert.setInt (4, rs.getInt (3));
            psInsert.setString (5, rs.getString(4));
            psInsert.setString (6, rs.getString(5));
            psInsert.setInt (7, rs.getInt (6));
            psInsert.execute();
          }
        }
      }
      catch (Exception ex) {
        // On any failure the half-filled temp table is dropped before the rethrow, so the next run
        // can create it again from scratch. Precise rethrow lets catch (Exception) compile under
        // throws SQLException.
        UpgradeUtils.dropTable ("OPS_QuestionFreeTextTemp");
        throw ex;
      }
      finally {
        if (rs != null) {
          rs.close();
        }
        if (ps != null) {
          ps.close();
        }
        if (psInsert != null) {
          psInsert.close();
        }
      }
      // The original table is dropped only after the copy has completed, and the temp table then
      // takes its name.
      if (UpgradeUtils.exists(select,null)) {
        UpgradeUtils.dropTable ("OPS_QuestionFreeText");
      }
      renameTable ("OPS_QuestionFreeTextTemp", "OPS_QuestionFreeText");

      // The key from QuestionId to OPS_Question is created again because the renamed table is a
      // new table, and the dropped one took its key with it.
      UpgradeUtils.createForeignKey ("OPS_FK23", "OPS_QuestionFreeText", "QuestionId", 
          "OPS_Question", "QuestionId");

      log.info (" Primary key QuestionFreeTextId was added for table OPS_QuestionFreeText");
      result= true;
    }

    // These lists are reused by each block below. originalList names the columns whose equal
    // values make rows duplicates. deleteDuplicates also receives a targetList, which is either
    // the same list or a longer one adding value columns. getDuplicateIds instead returns id
    // values that are passed on to deleteRowsByIds.
    ColumnList originalList = null;
    ColumnList targetList = null;
    ArrayList duplicatedIds = null;

    
    // Prepare for unique indexes by deleting existing duplicate rows

    // BranchMatrixOption..
    if (!indexExists ("OPS_BranchMatrixOption", "BranchMatrixOpti3", true)) {
      // Each block follows one pattern. It tests for a unique index by name, drops any index of
      // that name (a non-unique one may be present), removes duplicate rows over the index
      // columns, and then creates the unique index. Without the removal, a unique index could not
      // be built over data that already repeats.
      log.info (" About to create unique index BranchMatrixOpti3 on OPS_BranchMatrixOption");
      dropIndex ("OPS_BranchMatrixOption", "BranchMatrixOpti3");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("ColumnValue", 1));
      originalList.add (new ColumnDef ("RowValue", 1));
      originalList.add (new ColumnDef ("BranchMatrixId", 1));
      originalList.add (new ColumnDef ("QuestionMatrixId", 1));
      targetList= originalList;
      UpgradeUtils.deleteDuplicates ("OPS_BranchMatrixOption", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_BranchMatrixOption", "BranchMatrixOpti3",
        "ColumnValue, RowValue, BranchMatrixId, QuestionMatrixId") || result;
    }

    // BranchMultipleOption..
    if (!indexExists ("OPS_BranchMultipleOption", "BranchMultipleOp3", true)) {
      log.info (" About to create unique index BranchMultipleOp3 on OPS_BranchMultipleOption");
      dropIndex ("OPS_BranchMultipleOption", "BranchMultipleOp3");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("Value", 1));
      originalList.add (new ColumnDef ("BranchMultipleId", 1));
      originalList.add (new ColumnDef ("QuestionMultipleId", 1));
      targetList= originalList;
      UpgradeUtils.deleteDuplicates ("OPS_BranchMultipleOption", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_BranchMultipleOption", "BranchMultipleOp3",
        "Value, BranchMultipleId, QuestionMultipleId") || result;
    }

    // BranchRatingOption..
    if (!indexExists ("OPS_BranchRatingOption", "BranchRatingOpti3", true)) {
      log.info (" About to create unique index BranchRatingOpti3 on OPS_BranchRatingOption");
      dropIndex ("OPS_BranchRatingOption", "BranchRatingOpti3");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("Value", 1));
      originalList.add (new ColumnDef ("BranchRatingId", 1));
      originalList.add (new ColumnDef ("QuestionRatingId", 1));
      targetList= originalList;
      UpgradeUtils.deleteDuplicates ("OPS_BranchRatingOption", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_BranchRatingOption", "BranchRatingOpti3",
        "Value, BranchRatingId, QuestionRatingId") || result;
    }

        
    // PluginProperty..
    if (!indexExists ("OPS_PluginProperty", "PluginProperty1", true)) {
      log.info (" About to create unique index PluginProperty1 on OPS_PluginProperty");
      dropIndex ("OPS_PluginProperty", "PluginProperty1");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("PropertyName", 2));
      originalList.add (new ColumnDef ("ClassName", 2));
      // Tables with their own id column use getDuplicateIds and then deleteRowsByIds. The size
      // check skips the delete call when nothing repeats.
      duplicatedIds= UpgradeUtils.getDuplicateIds("OPS_PluginProperty", originalList, "PropertyId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_PluginProperty", "PropertyId", duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_PluginProperty", "PluginProperty1",
        "PropertyName, ClassName") || result;
    }

        
    // QuestionDropdown..
    if (!indexExists ("OPS_QuestionDropdown", "QuestionDropdown2", true)) {
      log.info (" About to create unique index QuestionDropdown2 on OPS_QuestionDropdown");
      dropIndex ("OPS_QuestionDropdown", "QuestionDropdown2");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      originalList.add (new ColumnDef ("DropdownId", 1));
      // Child rows are deleted before the parent: branch dropdown options, then branch dropdowns,
      // then the question dropdown rows. That way no remaining row points at a deleted
      // QuestionDropdownId.
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_QuestionDropdown", originalList, 
          "QuestionDropdownId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_BranchDropdownOption", "QuestionDropdownId",
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_BranchDropdown", "QuestionDropdownId",
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionDropdown", "QuestionDropdownId",
          duplicatedIds);
      }      
      result= UpgradeUtils.createUniqueIndex ("OPS_QuestionDropdown", "QuestionDropdown2",
        "QuestionId, DropdownId") || result;
    }

        
    // QuestionFreeText..
    if (!indexExists ("OPS_QuestionFreeText", "QuestionFreeText1", true)) {
      log.info (" About to create unique index QuestionFreeText1 on OPS_QuestionFreeText");
      dropIndex ("OPS_QuestionFreeText", "QuestionFreeText1");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_QuestionFreeText", originalList, 
          "QuestionFreeTextId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionFreeText", "QuestionFreeTextId",
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_QuestionFreeText", "QuestionFreeText1",
        "QuestionId") || result;
    }

        
    // QuestionMatrix..
    if (!indexExists ("OPS_QuestionMatrix", "QuestionMatrix_Q1", true)) {
      log.info (" About to create unique index QuestionMatrix_Q1 on OPS_QuestionMatrix");
      dropIndex ("OPS_QuestionMatrix", "QuestionMatrix_Q1");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      // For duplicate matrix ids, rows go from five tables, children first, ending with
      // OPS_QuestionMatrix itself.
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_QuestionMatrix", originalList, 
          "QuestionMatrixId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_BranchMatrixOption", "QuestionMatrixId", 
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_BranchMatrix", "QuestionMatrixId",
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionMatrixCell", "QuestionMatrixId",
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionMatrixGroup", "QuestionMatrixId",
            duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionMatrix", "QuestionMatrixId", 
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_QuestionMatrix", "QuestionMatrix_Q1",
        "QuestionId") || result;
    }


    // QuestionMultiple..
    if (!indexExists ("OPS_QuestionMultiple", "QuestionMultiple2", true)) {
      log.info (" About to create unique index QuestionMultiple2 on OPS_QuestionMultiple");
      dropIndex ("OPS_QuestionMultiple", "QuestionMultiple2");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_QuestionMultiple", originalList, 
          "QuestionMultipleId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_BranchMultipleOption", "QuestionMultipleId", 
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_BranchMultiple", "QuestionMultipleId",
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionMultipleOption", "QuestionMultipleId",
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionMultiple", "QuestionMultipleId", 
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_QuestionMultiple", "QuestionMultiple2",
        "QuestionId") || result;
    }


    // QuestionMultipleOption..
    if (!indexExists ("OPS_QuestionMultipleOption", "QuestionMultiple3", true)) {
      log.info (" About to create unique index QuestionMultiple3 on OPS_QuestionMultipleOption");
      dropIndex ("OPS_QuestionMultipleOption", "QuestionMultiple3");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      // Rows count as duplicates on OptionIndex and QuestionMultipleId, while the targetList also
      // carries the text, image and layout columns.
      originalList.add (new ColumnDef ("OptionIndex", 1));
      originalList.add (new ColumnDef ("QuestionMultipleId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("OptionText", 2));
      targetList.add (new ColumnDef ("OptionIndex", 1));
      targetList.add (new ColumnDef ("Image", 2));
      targetList.add (new ColumnDef ("Layout", 1));
      targetList.add (new ColumnDef ("ImageLayout", 1));
      targetList.add (new ColumnDef ("QuestionMultipleId", 1));
      UpgradeUtils.deleteDuplicates ("OPS_QuestionMultipleOption", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_QuestionMultipleOption", "QuestionMultiple3",
        "OptionIndex, QuestionMultipleId") || result;
    }

        
    // QuestionNumeric..
    if (!indexExists ("OPS_QuestionNumeric", "QuestionNumeric_1", true)) {
      log.info (" About to create unique index QuestionNumeric_1 on OPS_QuestionNumeric");
      dropIndex ("OPS_QuestionNumeric", "QuestionNumeric_1");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_QuestionNumeric", originalList, 
          "QuestionNumericId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_BranchNumeric", "QuestionNumericId",
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionNumeric", "QuestionNumericId", 
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_QuestionNumeric", "QuestionNumeric_1",
        "QuestionId") || result;
    }

        
    // QuestionRating..
    if (!indexExists ("OPS_QuestionRating", "QuestionRating_Q1", true)) {
      log.info (" About to create unique index QuestionRating_Q1 on OPS_QuestionRating");
      dropIndex ("OPS_QuestionRating", "QuestionRating_Q1");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_QuestionRating", originalList, 
          "QuestionRatingId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_BranchRatingOption", "QuestionRatingId",
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_BranchRating", "QuestionRatingId",
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionRating", "QuestionRatingId", 
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_QuestionRating", "QuestionRating_Q1",
        "QuestionId") || result;
    }

        
    // QuestionTagField..
    if (!indexExists ("OPS_QuestionTagField", "QuestionTagField2", true)) {
      log.info (" About to create unique index QuestionTagField2 on OPS_QuestionTagField");
      dropIndex ("OPS_QuestionTagField", "QuestionTagField2");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      originalList.add (new ColumnDef ("TagId", 1));
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_QuestionTagField", originalList, 
          "QuestionTagFieldId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_QuestionTagField", "QuestionTagFieldId", 
          duplicatedIds);
      }
      // The unique index puts TagId first, the same column order that
      // questionTagFieldTableDefinition gives QuestionTagField2.
      result= UpgradeUtils.createUniqueIndex ("OPS_QuestionTagField", "QuestionTagField2",
        "TagId, QuestionId") || result;
    }


    // ReportElementQuestionNo..
    if (!indexExists ("OPS_ReportElementQuestionNo", "ReportElementQue3", true)) {
      log.info (" About to create unique index ReportElementQue3 on OPS_ReportElementQuestionNo");
      dropIndex ("OPS_ReportElementQuestionNo", "ReportElementQue3");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("ReportId", 1));
      originalList.add (new ColumnDef ("ReportElementId", 1));
      originalList.add (new ColumnDef ("QuestionNumber", 1));
      targetList= originalList;
      UpgradeUtils.deleteDuplicates ("OPS_ReportElementQuestionNo", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ReportElementQuestionNo", "ReportElementQue3",
        "ReportId, ReportElementId, QuestionNumber") || result;
    }


    // ReportFilter_QuestionCond..
    if (!indexExists ("OPS_ReportFilter_QuestionCond", "ReportFilQCond2", true)) {
      log.info (" About to create unique index ReportFilQCond2 on OPS_ReportFilter_QuestionCond");
      dropIndex ("OPS_ReportFilter_QuestionCond", "ReportFilQCond2");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("ReportFilterId", 1));
      originalList.add (new ColumnDef ("QuestionConditionId", 1));
      targetList= originalList;
      UpgradeUtils.deleteDuplicates ("OPS_ReportFilter_QuestionCond", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ReportFilter_QuestionCond", "ReportFilQCond2",
        "ReportFilterId, QuestionConditionId") || result;
    }
    
    
    // ResourcePermission..
    if (!indexExists ("OPS_ResourcePermission", "ResourcePermissi2", true)) {
      log.info (" About to create unique index ResourcePermissi2 on OPS_ResourcePermission");
      dropIndex ("OPS_ResourcePermission", "ResourcePermissi2");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("ResourceType", 1));
      originalList.add (new ColumnDef ("ResourceId", 1));
      originalList.add (new ColumnDef ("UserId", 1));
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_ResourcePermission", originalList, 
          "ResourcePermissionId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_ResourcePermission", "ResourcePermissionId", 
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_ResourcePermission", "ResourcePermissi2",
        "ResourceType, ResourceId, UserId") || result;
    }

        
    // ResponseEssay..
    if (!indexExists ("OPS_ResponseEssay", "ResponseEssay2", true)) {
      log.info (" About to create unique index ResponseEssay2 on OPS_ResponseEssay");
      dropIndex ("OPS_ResponseEssay", "ResponseEssay2");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      originalList.add (new ColumnDef ("RespondentId", 1));
      originalList.add (new ColumnDef ("FieldIndex", 1));
      // Duplicate essay responses take their numeric and text child rows with them, children
      // deleted first.
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_ResponseEssay", originalList, 
          "ResponseEssayId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_ResponseEssayNum", "ResponseEssayId", 
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_ResponseEssayText", "ResponseEssayId", 
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_ResponseEssay", "ResponseEssayId", 
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseEssay", "ResponseEssay2",
        "QuestionId, RespondentId, FieldIndex") || result;
    }

        
    // ResponseEssayNum..
    if (!indexExists ("OPS_ResponseEssayNum", "ResponseEssayNum1", true)) {
      log.info (" About to create unique index ResponseEssayNum1 on OPS_ResponseEssayNum");
      dropIndex ("OPS_ResponseEssayNum", "ResponseEssayNum1");

      // Delete duplicate rows
      originalList= new ColumnList();
      // Child tables keyed by a single parent id get their unique index on that id alone, so the
      // index allows one numeric row per essay response; the text and matrix child tables below
      // follow the same rule.
      originalList.add (new ColumnDef ("ResponseEssayId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("LongValue", 1));
      targetList.add (new ColumnDef ("DecValue", 3));
      targetList.add (new ColumnDef ("ResponseEssayId", 1));
      targetList.add (new ColumnDef ("QuestionId", 1));
      targetList.add (new ColumnDef ("RespondentId", 1));
      UpgradeUtils.deleteDuplicates ("OPS_ResponseEssayNum", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseEssayNum", "ResponseEssayNum1",
        "ResponseEssayId") || result;
    }

        
    // ResponseEssayText..
    if (!indexExists ("OPS_ResponseEssayText", "ResponseEssayTex1", true)) {
      log.info (" About to create unique index ResponseEssayTex1 on OPS_ResponseEssayText");
      dropIndex ("OPS_ResponseEssayText", "ResponseEssayTex1");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("ResponseEssayId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("TextValue", 2));
      targetList.add (new ColumnDef ("ResponseEssayId", 1));
      targetList.add (new ColumnDef ("QuestionId", 1));
      targetList.add (new ColumnDef ("RespondentId", 1));
      UpgradeUtils.deleteDuplicates ("OPS_ResponseEssayText", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseEssayText", "ResponseEssayTex1",
        "ResponseEssayId") || result;
    }

        
    // ResponseFreeText..
    if (!indexExists ("OPS_ResponseFreeText", "ResponseFreeText5", true)) {
      log.info (" About to create unique index ResponseFreeText5 on OPS_ResponseFreeText");
      dropIndex ("OPS_ResponseFreeText", "ResponseFreeText5");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      originalList.add (new ColumnDef ("RespondentId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("TextValue", 2));
      targetList.add (new ColumnDef ("QuestionId", 1));
      targetList.add (new ColumnDef ("RespondentId", 1));
      UpgradeUtils.deleteDuplicates ("OPS_ResponseFreeText", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseFreeText", "ResponseFreeText5",
        "QuestionId, RespondentId") || result;
    }


    // ResponseMatrix..
    if (!indexExists ("OPS_ResponseMatrix", "ResponseMatrix1", true)) {
      log.info (" About to create unique index ResponseMatrix1 on OPS_ResponseMatrix");
      dropIndex ("OPS_ResponseMatrix", "ResponseMatrix1");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      originalList.add (new ColumnDef ("RespondentId", 1));
      originalList.add (new ColumnDef ("ColumnPosition", 1));
      originalList.add (new ColumnDef ("RowPosition", 1));
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_ResponseMatrix", originalList, 
          "ResponseMatrixId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_ResponseMatrixNum", "ResponseMatrixId", 
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_ResponseMatrixText", "ResponseMatrixId", 
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_ResponseMatrix", "ResponseMatrixId", 
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseMatrix", "ResponseMatrix1",
        "QuestionId, RespondentId, ColumnPosition, RowPosition") || result;
    }

        
    // ResponseMatrixNum..
    if (!indexExists ("OPS_ResponseMatrixNum", "ResponseMatrixNu1", true)) {
      log.info (" About to create unique index ResponseMatrixNu1 on OPS_ResponseMatrixNum");
      dropIndex ("OPS_ResponseMatrixNum", "ResponseMatrixNu1");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("ResponseMatrixId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("LongValue", 1));
      targetList.add (new ColumnDef ("DecValue", 3));
      targetList.add (new ColumnDef ("ResponseMatrixId", 1));
      targetList.add (new ColumnDef ("QuestionId", 1));
      targetList.add (new ColumnDef ("RespondentId", 1));
      UpgradeUtils.deleteDuplicates ("OPS_ResponseMatrixNum", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseMatrixNum", "ResponseMatrixNu1",
        "ResponseMatrixId") || result;
    }

        
    // ResponseMatrixText..
    if (!indexExists ("OPS_ResponseMatrixText", "ResponseMatrixTe1", true)) {
      log.info (" About to create unique index ResponseMatrixTe1 on OPS_ResponseMatrixText");
      dropIndex ("OPS_ResponseMatrixText", "ResponseMatrixTe1");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("ResponseMatrixId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("TextValue", 2));
      targetList.add (new ColumnDef ("ResponseMatrixId", 1));
      targetList.add (new ColumnDef ("QuestionId", 1));
      targetList.add (new ColumnDef ("RespondentId", 1));
      UpgradeUtils.deleteDuplicates ("OPS_ResponseMatrixText", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseMatrixText", "ResponseMatrixTe1",
        "ResponseMatrixId") || result;
    }


    // ResponseMultipleOption..
    if (!indexExists ("OPS_ResponseMultipleOption", "ResponseMultiple7", true)) {
      log.info (" About to create unique index ResponseMultiple7 on OPS_ResponseMultipleOption");
      dropIndex ("OPS_ResponseMultipleOption", "ResponseMultiple7");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      originalList.add (new ColumnDef ("RespondentId", 1));
      originalList.add (new ColumnDef ("OptionIndex", 1));
      duplicatedIds= UpgradeUtils.getDuplicateIds ("OPS_ResponseMultipleOption", originalList, 
          "ResponseMultipleOptionId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_ResponseMultipleOptionNum", "ResponseMultipleOptionId", 
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_ResponseMultipleOptionText", "ResponseMultipleOptionId", 
          duplicatedIds);
        UpgradeUtils.deleteRowsByIds ("OPS_ResponseMultipleOption", "ResponseMultipleOptionId", 
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseMultipleOption", "ResponseMultiple7",
        "QuestionId, RespondentId, OptionIndex") || result;
    }
    
    
    // ResponseMultipleOptionNum..
    if (!indexExists ("OPS_ResponseMultipleOptionNum", "ResponseMultiple6", true)) {
      log.info (" About to create unique index ResponseMultiple6 on OPS_ResponseMultipleOptionNum");
      dropIndex ("OPS_ResponseMultipleOptionNum", "ResponseMultiple6");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("ResponseMultipleOptionId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("LongValue", 1));
      targetList.add (new ColumnDef ("DecValue", 3));
      targetList.add (new ColumnDef ("ResponseMultipleOptionId", 1));
      targetList.add (new ColumnDef ("QuestionId", 1));
      targetList.add (new ColumnDef ("RespondentId", 1));
      UpgradeUtils.deleteDuplicates ("OPS_ResponseMultipleOptionNum", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseMultipleOptionNum", "ResponseMultiple6",
        "ResponseMultipleOptionId") || result;
    }

        
    // ResponseMultipleOptionText..
    if (!indexExists ("OPS_ResponseMultipleOptionText", "ResponseMultiple1", true)) {
      log.info (" About to create unique index ResponseMultiple1 on OPS_ResponseMultipleOptionText");
      dropIndex ("OPS_ResponseMultipleOptionText", "ResponseMultiple1");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("ResponseMultipleOptionId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("TextValue", 2));
      targetList.add (new ColumnDef ("ResponseMultipleOptionId", 1));
      targetList.add (new ColumnDef ("QuestionId", 1));
      targetList.add (new ColumnDef ("RespondentId", 1));
      UpgradeUtils.deleteDuplicates ("OPS_ResponseMultipleOptionText", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseMultipleOptionText", 
        "ResponseMultiple1", "ResponseMultipleOptionId") || result;
    }

  
    // ResponseNumeric..
    if (!indexExists ("OPS_ResponseNumeric", "ResponseNumeric_3", true)) {
      log.info (" About to create unique index ResponseNumeric_3 on OPS_ResponseNumeric");
      dropIndex ("OPS_ResponseNumeric", "ResponseNumeric_3");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      originalList.add (new ColumnDef ("RespondentId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("QuestionId", 1));
      targetList.add (new ColumnDef ("RespondentId", 1));
      targetList.add (new ColumnDef ("LongValue", 1));
      targetList.add (new ColumnDef ("DecValue", 3));
      UpgradeUtils.deleteDuplicates ("OPS_ResponseNumeric", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseNumeric", "ResponseNumeric",
        "QuestionId, RespondentId") || result;
    }
  
    
    // ResponseRating..
    if (!indexExists ("OPS_ResponseRating", "ResponseRating1", true)) {
      log.info (" About to create unique index ResponseRating1 on OPS_ResponseRating");
      dropIndex ("OPS_ResponseRating", "ResponseRating1");

      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("QuestionId", 1));
      originalList.add (new ColumnDef ("RespondentId", 1));
      targetList= new ColumnList();
      targetList.add (new ColumnDef ("QuestionId", 1));
      targetList.add (new ColumnDef ("RespondentId", 1));
      targetList.add (new ColumnDef ("Value", 1));
      UpgradeUtils.deleteDuplicates ("OPS_ResponseRating", originalList, targetList);
      
      result= UpgradeUtils.createUniqueIndex ("OPS_ResponseRating", "ResponseRating1",
        "QuestionId, RespondentId") || result;
    }
    
    
    // UserGroupMember..
    if (!indexExists ("OPS_UserGroupMember", "UserGroupMember_3", true)) {
      log.info (" About to create unique index UserGroupMember_3 on OPS_UserGroupMember");
      dropIndex ("OPS_UserGroupMember", "UserGroupMember_3");
      
      // Delete duplicate rows
      originalList= new ColumnList();
      originalList.add (new ColumnDef ("UserId", 1));
      originalList.add (new ColumnDef ("UserGroupId", 1));
      duplicatedIds= UpgradeUtils.getDuplicateIds("OPS_UserGroupMember", originalList, 
          "UserGroupMemberId");
      if (duplicatedIds.size() > 0) {
        UpgradeUtils.deleteRowsByIds ("OPS_UserGroupMember", "UserGroupMemberId", 
          duplicatedIds);
      }
      result= UpgradeUtils.createUniqueIndex ("OPS_UserGroupMember", "UserGroupMember",
        "UserId, UserGroupId") || result;
    }
    
    
    // User..
    if (!indexExists ("OPS_User", "User_Login", true)) {
      log.info (" About to create unique index User_Login on OPS_User");
      dropIndex ("OPS_User", "User_Login");

      // If the unique index on Login is not created and result is still false at this point, a
      // plain index of the same name is tried instead. result also carries every earlier block's
      // outcome, so the fallback is skipped whenever any earlier part of this method returned
      // true.
      result= UpgradeUtils.createUniqueIndex ("OPS_User", "User_Login", "Login") || result;
      if (!result) {
        // If can't create unique index, try normal one
        result= UpgradeUtils.createIndex ("User_Login", "OPS_User", "Login") || result;
      }
    }

    // true once any rebuild, unique index or index rename in this method reported success.
    return result;
  }
  

  /**
   * This step and every step below it have no schema work and return true, so reaching any of them
   * makes upgradeFromVersion report a change.
   */
  protected boolean upgradeTo522 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  protected boolean upgradeTo52 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  protected boolean upgradeTo51 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  protected boolean upgradeTo51Beta (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  protected boolean upgradeTo501 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  protected boolean upgradeTo50 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  protected boolean upgradeTo421 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  protected boolean upgradeTo420 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  protected boolean upgradeTo410 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  protected boolean upgradeTo401 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  /**
   * The oldest step, run first in the Version7 block; like its neighbours it only returns true.
   */
  protected boolean upgradeTo40Beta2 (final Connection conn)
    throws SQLException
  {
    boolean result = true;
    
    // No new procedure
    
    return result;
  }


  // --------------------------------------------------
  // Abstract database specific methods
  // --------------------------------------------------


  protected abstract boolean addColumn (final String tableName, final String columnName, 
    final String columnType, final Connection conn)
  throws SQLException;


  /**
   * Receives a TableRebuildSpec from buildBranchTableSchema carrying the table name, the column to
   * remove, and the columns, keys and indexes to keep; upgradeTo63 ORs the result into its flag.
   */
  protected abstract boolean createTableSchema (final TableRebuildSpec tableRebuildSpec) 
    throws SQLException; 


  /**
   * The unique flag is true where a caller is about to create a unique index and false for plain
   * ones. A true answer makes the caller skip creation.
   */
  protected abstract boolean indexExists (final String tableName, final String indexName, 
    final boolean unique)
  throws SQLException;


  /**
   * Declares no checked exception. upgradeTo63 ORs its result into the flag; upgradeTo523 ignores
   * it.
   */
  protected abstract boolean dropIndex (final String tableName, final String indexName);


  /**
   * Called once, from upgradeTo60Beta2 with OPS_Panel and OPS_FK103; the parameter named indexName
   * carries that foreign key name.
   */
  protected abstract boolean dropForeignKey (final String tableName, final String indexName);


  /**
   * Used by upgradeTo523 to give the rebuilt temp table the original OPS_QuestionFreeText name.
   */
  protected abstract boolean renameTable (final String oldName, final String newName) 
    throws SQLException;


  /**
   * Rebuilds a whole table from a ColumnAddSpec produced by a *TableDefinition method. Callers
   * invoke it only after a size or type check shows that the named column has to change.
   */
  protected abstract boolean createTable (final ColumnAddSpec columnAddSpec) 
    throws SQLException;

  /**
   * Used once, by upgradeTo60Beta2, which passes OPS_Question, QuestionId, QuestionText and the
   * two marker strings as written.
   */
  protected abstract boolean copyBranchRows (final String tableName, 
    final String checkColumns, final String shownColumns, final String brkText,
    final String brkText2) 
   throws SQLException;


  // --------------------------------------------------
  // Table definitions for rebuilding tables
  // --------------------------------------------------

  private ColumnAddSpec panelAttributeTableDefinition ()
  {
    // Target layout for OPS_PanelAttribute with PanelAttributeLabel as varchar(4000) NOT NULL,
    // used by upgradeTo67 and upgradeTo672. The column list covers what ensurePanelAttributeTable,
    // addPanelAttributeDatePattern and upgradeTo67 put into the table. setExtraClause receives the
    // primary key column's name, as in the other definitions.
    ColumnAddSpec columnAddSpec = new ColumnAddSpec();
      // OPS_PanelAttribute table
    columnAddSpec.setTableName ("OPS_PanelAttribute");
    columnAddSpec.setExtraClause ("PanelAttributeId");
    columnAddSpec.setColumnName ("PanelAttributeLabel");
    columnAddSpec.setColumnType (varcharColumnType()+"(4000)");
    columnAddSpec.setSize (2);
    columnAddSpec.setPrecision (2);
    columnAddSpec.setNotNull (true);
    columnAddSpec.setColumnIndex (3);
    
    ColumnList colList = new ColumnList();

    colList.add (new ColumnDef ("PanelAttributeId", 
      longColumnType()+" NOT NULL PRIMARY KEY", 1));

    colList.add (new ColumnDef ("PanelAttributeName", 
      varcharColumnType()+"(255) NOT NULL", 2));

    colList.add (new ColumnDef ("PanelAttributeLabel", 
      varcharColumnType()+"(4000) NOT NULL", 2));

    colList.add (new ColumnDef ("PanelAttributeType", 
      intColumnType()+" NOT NULL", 4));

    colList.add (new ColumnDef ("PanelAttributePosition", 
      intColumnType()+" NOT NULL", 4));

    colList.add (new ColumnDef ("SelectionMode", 
      intColumnType(), 4));

    colList.add (new ColumnDef ("SelectionType", 
      intColumnType(), 4));

    colList.add (new ColumnDef ("DatePattern", 
      varcharColumnType()+"(255)", 2));

    colList.add (new ColumnDef ("PanelCategoryId", 
      longColumnType()+" NOT NULL", 1));

    colList.add (new ColumnDef ("DisabledForPanelist", 
      intColumnType(), 4));

    colList.add (new ColumnDef ("HiddenForPanelist", 
      intColumnType(), 4));

    colList.add (new ColumnDef ("DependsOnAttributeId", 
      intColumnType(), 4));

    colList.add (new ColumnDef ("Required", 
      intColumnType(), 4));

    colList.add (new ColumnDef ("PanelAttributeImage", 
        varcharColumnType()+"(255)", 2));

    columnAddSpec.setColumns (colList);

    // Foreign key
    ForeignKeyList foreignKeyList = new ForeignKeyList();
    // Same key name and columns as ensurePanelAttributeTable used, so the rebuilt table keeps its
    // OPS_FK107 link to OPS_PanelCategory.
    foreignKeyList.add (new ForeignKeySpec ("OPS_FK107", "OPS_PanelAttribute", 
      "PanelCategoryId", 
      "OPS_PanelCategory", "PanelCategoryId"));
    columnAddSpec.setForeignKeys (foreignKeyList);

    // Indexes
    IndexList indexList = new IndexList();
    indexList.add (new IndexSpec ("OPS_PanelAttribute", "PanelAttribute1", 
      "PanelAttributePosition, PanelCategoryId"));

    columnAddSpec.setIndexes (indexList);

    return columnAddSpec;
  }


  /**
   * Layout for upgradeTo715: AttributeName widened to varchar(255) NOT NULL, with StringValue kept
   * as a CLOB, key OPS_FK97 to OPS_Invitee, and index InviteeAttribute_1 on InviteeId.
   */
  private ColumnAddSpec inviteeAttributeTableDefinition () 
  {
    // OPS_InviteeAttribute table
    ColumnAddSpec columnAddSpec= new ColumnAddSpec();
    columnAddSpec.setTableName ("OPS_InviteeAttribute");
    columnAddSpec.setExtraClause ("InviteeAttributeId");
    columnAddSpec.setColumnName ("AttributeName");
    columnAddSpec.setColumnType (varcharColumnType()+"(255)");
    columnAddSpec.setSize (2);
    columnAddSpec.setPrecision (2);
    columnAddSpec.setNotNull (false);
    columnAddSpec.setColumnIndex (2);

    ColumnList colList = new ColumnList();
    colList.add (new ColumnDef ("InviteeAttributeId", 
      longColumnType()+" NOT NULL PRIMARY KEY", 1));
    colList.add (new ColumnDef ("AttributeName", 
      varcharColumnType()+"(255) NOT NULL", 2));
    colList.add (new ColumnDef ("StringValue", clobColumnType(), 5));
    colList.add (new ColumnDef ("InviteeId", longColumnType(), 1));
    colList.add (new ColumnDef ("InvitationId", longColumnType(), 1));
    columnAddSpec.setColumns (colList);

    // Foreign key
    ForeignKeyList foreignKeyList = new ForeignKeyList();
    foreignKeyList.add (new ForeignKeySpec ("OPS_FK97", "OPS_InviteeAttribute", "InviteeId", 
      "OPS_Invitee", "InviteeId"));
    columnAddSpec.setForeignKeys (foreignKeyList);

    // Indexes
    IndexList indexList = new IndexList();
    indexList.add (new IndexSpec ("OPS_InviteeAttribute", "InviteeAttribute_1", 
      "InviteeId"));
    columnAddSpec.setIndexes (indexList);
    
    return columnAddSpec;
    }


  /**
   * Layout used by upgradeTo60Beta1 when TagId is narrower than 255. TagId becomes varchar(255)
   * NOT NULL, with keys OPS_FK32 to OPS_Dropdown and OPS_FK33 to OPS_Question and indexes
   * QuestionTagField1 and QuestionTagField2. upgradeTo523 later requires QuestionTagField2 to be
   * unique.
   */
  private ColumnAddSpec questionTagFieldTableDefinition () 
  {
    // OPS_QuestionTagField table
    ColumnAddSpec columnAddSpec= new ColumnAddSpec();
    columnAddSpec.setTableName ("OPS_QuestionTagField");
    columnAddSpec.setExtraClause ("QuestionTagFieldId");
    columnAddSpec.setColumnName ("TagId");
    columnAddSpec.setColumnType (varcharColumnType()+"(255)");
    columnAddSpec.setSize (2);
    columnAddSpec.setPrecision (2);
    columnAddSpec.setNotNull (false);
    columnAddSpec.setColumnIndex (3);
    
    ColumnList colList = new ColumnList();
    colList.add (new ColumnDef ("QuestionTagFieldId", 
      longColumnType()+" NOT NULL PRIMARY KEY", 1));
    colList.add (new ColumnDef ("TagFieldType", 
      intColumnType()+" NOT NULL", 4));
    colList.add (new ColumnDef ("TagId", 
      varcharColumnType()+"(255) NOT NULL", 2));
    colList.add (new ColumnDef ("FieldSize", intColumnType(), 4));
    colList.add (new ColumnDef ("DropdownId", longColumnType(), 1));
    colList.add (new ColumnDef ("QuestionId", 
      longColumnType()+" NOT NULL", 1));
    columnAddSpec.setColumns (colList);

    // Foreign key
    ForeignKeyList foreignKeyList = new ForeignKeyList();
    foreignKeyList.add (new ForeignKeySpec ("OPS_FK32", "OPS_QuestionTagField", 
      "DropdownId", "OPS_Dropdown", "DropdownId"));
    foreignKeyList.add (new ForeignKeySpec ("OPS_FK33", "OPS_QuestionTagField", 
      "QuestionId", "OPS_Question", "QuestionId"));
    columnAddSpec.setForeignKeys (foreignKeyList);

    // Indexes
    IndexList indexList = new IndexList();
    indexList.add (new IndexSpec ("OPS_QuestionTagField", "QuestionTagField1", "QuestionId"));
    indexList.add (new IndexSpec ("OPS_QuestionTagField", "QuestionTagField2", 
      "TagId, QuestionId"));
    columnAddSpec.setIndexes (indexList);
    
    return columnAddSpec;
    }


  /**
   * Layout used by upgradeTo60Beta1 to turn Description into a CLOB, with index SurveyGroup_Pare1
   * on ParentGroupId.
   */
  private ColumnAddSpec surveyGroupTableDefinition () 
  {
    // OPS_SurveyGroup table
    ColumnAddSpec columnAddSpec= new ColumnAddSpec();
    columnAddSpec.setTableName ("OPS_SurveyGroup");
    columnAddSpec.setExtraClause ("SurveyGroupId");
    columnAddSpec.setColumnName ("Description");
    columnAddSpec.setColumnType (clobColumnType());
    columnAddSpec.setSize (2);
    columnAddSpec.setPrecision (2);
    columnAddSpec.setNotNull (true);
    columnAddSpec.setColumnIndex (4);

    ColumnList colList = new ColumnList();
    colList.add (new ColumnDef ("SurveyGroupId", 
      longColumnType()+" NOT NULL PRIMARY KEY", 1));
    colList.add (new ColumnDef ("GroupTitle", varcharColumnType()+"(100)", 2));
    colList.add (new ColumnDef ("ParentGroupId", longColumnType(), 1));
    colList.add (new ColumnDef ("Description", clobColumnType(), 5));
    colList.add (new ColumnDef ("SortBy", intColumnType(), 4));
    colList.add (new ColumnDef ("CreatedDate", longColumnType(), 1));
    colList.add (new ColumnDef ("UpdatedDate", longColumnType(), 1));
    columnAddSpec.setColumns (colList);

    // Foreign key
    ForeignKeyList foreignKeyList = new ForeignKeyList();
    // OPS_FK71 sits on OPS_Survey and points into OPS_SurveyGroup, so this spec carries a key that
    // another table holds on the table being rebuilt, not a key of its own.
    foreignKeyList.add (new ForeignKeySpec ("OPS_FK71", "OPS_Survey", "SurveyGroupId", 
      "OPS_SurveyGroup", "SurveyGroupId"));
    columnAddSpec.setForeignKeys (foreignKeyList);

    // Indexes
    IndexList indexList = new IndexList();
    indexList.add (new IndexSpec ("OPS_SurveyGroup", "SurveyGroup_Pare1", "ParentGroupId"));
    columnAddSpec.setIndexes (indexList);

    return columnAddSpec;
  }


  /**
   * Layout for upgradeTo641, which turns Formula into a CLOB. It lists CellName and Formula from
   * earlier steps, with keys to OPS_Dropdown and OPS_QuestionMatrix. HelpText from upgradeTo651
   * and DataVar from upgradeTo74 are not listed; those steps run after this rebuild.
   */
  private ColumnAddSpec questionMatrixCellTableDefinition () 
  {
    // OPS_QuestionMatrixCell table
    ColumnAddSpec columnAddSpec= new ColumnAddSpec();
    columnAddSpec.setTableName ("OPS_QuestionMatrixCell");
    columnAddSpec.setExtraClause ("QuestionMatrixCellId");
    columnAddSpec.setColumnName ("Formula");
    columnAddSpec.setColumnType (clobColumnType());
    columnAddSpec.setSize (2);
    columnAddSpec.setPrecision (5);
    columnAddSpec.setNotNull (true);
    columnAddSpec.setColumnIndex (4);
    
    ColumnList colList = new ColumnList();
    colList.add (new ColumnDef ("QuestionMatrixCellId", 
      longColumnType()+" NOT NULL PRIMARY KEY", 1));
    colList.add (new ColumnDef ("MatrixCellType", intColumnType(), 4));
    colList.add (new ColumnDef ("ColumnPosition", intColumnType(), 4));
    colList.add (new ColumnDef ("RowPosition", intColumnType(), 4));
    colList.add (new ColumnDef ("Label", varcharColumnType()+"(255)", 2));
    colList.add (new ColumnDef ("DropdownId", longColumnType(), 1));
    colList.add (new ColumnDef ("FieldSize", intColumnType(), 4));
    colList.add (new ColumnDef ("BackgroundColor", varcharColumnType()+"(20)", 2));
    colList.add (new ColumnDef ("TextColor", varcharColumnType()+"(20)", 2));
    colList.add (new ColumnDef ("QuestionMatrixId", longColumnType(), 1));
    colList.add (new ColumnDef ("CellName", varcharColumnType()+"(255)", 2));
    colList.add (new ColumnDef ("Formula", clobColumnType(), 5));
    columnAddSpec.setColumns (colList);

    // Foreign key
    ForeignKeyList foreignKeyList = new ForeignKeyList();
    foreignKeyList.add (new ForeignKeySpec ("OPS_FK25", "OPS_QuestionMatrixCell", 
      "DropdownId", "OPS_Dropdown", "DropdownId"));
    foreignKeyList.add (new ForeignKeySpec ("OPS_FK26", "OPS_QuestionMatrixCell", 
      "QuestionMatrixId", "OPS_QuestionMatrix", "QuestionMatrixId"));
    columnAddSpec.setForeignKeys (foreignKeyList);

    // Indexes
    IndexList indexList = new IndexList();
    indexList.add (new IndexSpec ("OPS_QuestionMatrixCell", "QuestionMatrixCe1", 
      "QuestionMatrixId"));
    columnAddSpec.setIndexes (indexList);
    
    return columnAddSpec;
  }


  /**
   * Layout for upgradeTo79 with StringValue as a CLOB. AttributeName is varchar(30) here, and
   * upgradeTo715 widens it afterwards.
   */
  private ColumnAddSpec inviteeAttributeTextTableDefinition() 
  {
    // OPS_InviteeAttribute table
    ColumnAddSpec columnAddSpec= new ColumnAddSpec();
    columnAddSpec.setTableName ("OPS_InviteeAttribute");
    columnAddSpec.setExtraClause ("InviteeAttributeId");
    columnAddSpec.setColumnName ("StringValue");
    columnAddSpec.setColumnType (clobColumnType());
    columnAddSpec.setSize (2);
    columnAddSpec.setPrecision (2);
    columnAddSpec.setNotNull (true);
    columnAddSpec.setColumnIndex (3);

    ColumnList colList = new ColumnList();
    colList.add (new ColumnDef ("InviteeAttributeId", 
      longColumnType()+" NOT NULL PRIMARY KEY", 1));
    colList.add (new ColumnDef ("AttributeName", 
      varcharColumnType()+"(30)", 2));
    colList.add (new ColumnDef ("StringValue", 
      clobColumnType(), 5));
    colList.add (new ColumnDef ("InviteeId", 
      longColumnType(), 1));
    colList.add (new ColumnDef ("InvitationId", 
      longColumnType(), 1));
    columnAddSpec.setColumns (colList);

    // Foreign key
    ForeignKeyList foreignKeyList = new ForeignKeyList();
    foreignKeyList.add (new ForeignKeySpec ("OPS_FK97", "OPS_InviteeAttribute", 
      "InviteeId", "OPS_Invitee", "InviteeId"));
    columnAddSpec.setForeignKeys (foreignKeyList);

    // Indexes
    IndexList indexList = new IndexList();
    indexList.add (new IndexSpec ("OPS_InviteeAttribute", "InviteeAttribute_1", 
      "InviteeId"));
    columnAddSpec.setIndexes (indexList);

    return columnAddSpec;
  }
  
  
  /**
   * Layout for upgradeTo79's respondent rebuild: StringValue as a CLOB, AttributeName as
   * varchar(30), key OPS_FK93 to OPS_Respondent and index RespondentAttribute_1 on RespondentId.
   */
  private ColumnAddSpec respondentAttributeTableDefinition() 
  {
    // OPS_RespondentAttribute table
    ColumnAddSpec columnAddSpec= new ColumnAddSpec();
    columnAddSpec.setTableName ("OPS_RespondentAttribute");
    columnAddSpec.setExtraClause ("RespondentAttributeId");
    columnAddSpec.setColumnName ("StringValue");
    columnAddSpec.setColumnType (clobColumnType());
    columnAddSpec.setSize (2);
    columnAddSpec.setPrecision (2);
    columnAddSpec.setNotNull (true);
    columnAddSpec.setColumnIndex (3);
    
    ColumnList colList = new ColumnList();
    
    colList.add (new ColumnDef ("RespondentAttributeId", 
      longColumnType()+" NOT NULL PRIMARY KEY", 1));
    colList.add (new ColumnDef ("AttributeName", 
      varcharColumnType()+"(30)", 2));
    colList.add (new ColumnDef ("StringValue", 
      clobColumnType(), 5));
    colList.add (new ColumnDef ("RespondentId", 
      longColumnType(), 1));
    columnAddSpec.setColumns (colList);

    // Foreign key
    ForeignKeyList foreignKeyList = new ForeignKeyList();
    foreignKeyList.add (new ForeignKeySpec ("OPS_FK93", "OPS_RespondentAttribute", 
      "RespondentId", "OPS_Respondent", "RespondentId"));
    columnAddSpec.setForeignKeys (foreignKeyList);

    // Indexes
    IndexList indexList = new IndexList();
    indexList.add (new IndexSpec ("OPS_RespondentAttribute", "RespondentAttribute_1", 
      "RespondentId"));
    columnAddSpec.setIndexes (indexList);
    
    return columnAddSpec;
  }


  /**
   * Creates OPS_SurveyPiping, registers sequence 60, links SurveyId to OPS_Survey as OPS_FK102 and
   * adds index SurveyPiping1 on PipingName, SurveyId. Each UpgradeUtils call is written before ||
   * result, so every one runs even after the flag is true; the other ensure* helpers follow the
   * same pattern.
   */
  private boolean ensureSurveyPipingTable (boolean result)
    throws SQLException
  {
    // Survey Piping table
    result= UpgradeUtils.createTable ("OPS_SurveyPiping", 
        createTableCommand()+" OPS_SurveyPiping ("
        +"SurveyPipingId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"PipingName "+varcharColumnType()+"(255) NOT NULL, "
        +" PipingType "+intColumnType()+" NOT NULL, "
        +"PipingSourceType "+intColumnType()+" NOT NULL, "
        +"QuestionId "+longColumnType()+", "
        +"QuestionSourceType "+intColumnType()+", "
        +"IntextName "+varcharColumnType()+"(255), "
        +"MatrixCellCol "+intColumnType()+", "
        +"MatrixCellRow "+intColumnType()+", "
        +"URLParamName "+varcharColumnType()+"(255), "
        +"InviteeDataType "+intColumnType()+", "
        +"InviteeDataName "+varcharColumnType()+"(255), "
        +"FixedValue "+varcharColumnType()+"(255), "
        +"MultipleValuesDelim "+varcharColumnType()+"(255), "
        +"SurveyId "+longColumnType()+" NOT NULL)")
    || result;
    result= UpgradeUtils.addSequenceIdNumber ("OPS_SurveyPiping", 60L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK102", "OPS_SurveyPiping", "SurveyId", 
        "OPS_Survey", "SurveyId")
    || result;

    if (!indexExists ("OPS_SurveyPiping", "SurveyPiping1", true)) {
      result= UpgradeUtils.createIndex ("SurveyPiping1", "OPS_SurveyPiping", "PipingName, SurveyId")
      || result;
    }

    return result;
  }


  /**
   * Creates OPS_Panel with sequence 61 and key OPS_FK103 from UserId to OPS_User; upgradeTo60Beta2
   * drops that key again.
   */
  private boolean ensurePanelTable (boolean result)
    throws SQLException
  {
    // Panel table
    result= UpgradeUtils.createTable ("OPS_Panel", 
        createTableCommand()+" OPS_Panel ("
        +"PanelId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"PanelName "+varcharColumnType()+"(255) NOT NULL, "
        +" CreatedDate "+longColumnType()+" NOT NULL, "
        +"LastUpdatedDate "+longColumnType()+" NOT NULL, "
        +"SignUpValid "+varcharColumnType()+"(5) NOT NULL, "
        +"PanelStatus "+intColumnType()+" NOT NULL, "
        +"UserId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_Panel", 61L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK103", "OPS_Panel", "UserId", 
        "OPS_User", "UserId")
    || result;

    if (!indexExists ("OPS_Panel", "Panel1", true)) {
      result= UpgradeUtils.createIndex ("Panel1", "OPS_Panel", "UserId") || result;
    }

    return result;
  }


  /**
   * Join table between panels and surveys, with no id column or sequence of its own. Its keys go
   * to both OPS_Panel and OPS_Survey, so it has to follow ensurePanelTable.
   */
  private boolean ensurePanelSignUpSurveyTable (boolean result)
    throws SQLException
  {
    // PanelSignUpSurvey table
    result= UpgradeUtils.createTable ("OPS_PanelSignUpSurvey", 
        createTableCommand()+" OPS_PanelSignUpSurvey ("
        +"PanelId "+longColumnType()+" NOT NULL, "
        +"SurveyId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.createForeignKey ("OPS_FK104", "OPS_PanelSignUpSurvey", "PanelId", 
      "OPS_Panel", "PanelId")
    || result;
    
    result= UpgradeUtils.createForeignKey ("OPS_FK105", "OPS_PanelSignUpSurvey", "SurveyId", 
      "OPS_Survey", "SurveyId")
    || result;

    if (!indexExists ("OPS_PanelSignUpSurvey", "PanelSignUpSurvey1", true)) {
      result= UpgradeUtils.createIndex ("PanelSignUpSurvey1", "OPS_PanelSignUpSurvey", 
        "PanelId, SurveyId")
      || result;
    }

    return result;
  }


  /**
   * Sequence 62. PanelId references OPS_Panel through OPS_FK106, and PanelCategory1 indexes
   * position then panel.
   */
  private boolean ensurePanelCategoryTable (boolean result)
    throws SQLException
  {
    // PanelCategory table
    result= UpgradeUtils.createTable ("OPS_PanelCategory", 
        createTableCommand()+" OPS_PanelCategory ("
        +"PanelCategoryId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"PanelCategoryName "+varcharColumnType()+"(255) NOT NULL, "
        +" PanelCategoryPosition "+intColumnType()+" NOT NULL, "
        +"PanelId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_PanelCategory", 62L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK106", "OPS_PanelCategory", "PanelId", 
      "OPS_Panel", "PanelId")
    || result;

    if (!indexExists ("OPS_PanelCategory", "PanelCategory1", true)) {
      result= UpgradeUtils.createIndex ("PanelCategory1", "OPS_PanelCategory", 
        "PanelCategoryPosition, PanelId")
      || result;
    }

    return result;
  }


  /**
   * Initial OPS_PanelAttribute with sequence 63 and a 4000-wide label. DatePattern and the
   * panelist flags come from later helpers and steps, and upgradeTo67 rebuilds the table when the
   * label is narrower.
   */
  private boolean ensurePanelAttributeTable (boolean result)
    throws SQLException
  {
    // PanelAttribute table
    result= UpgradeUtils.createTable ("OPS_PanelAttribute", 
        createTableCommand()+" OPS_PanelAttribute ("
        +"PanelAttributeId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"PanelAttributeName "+varcharColumnType()+"(255) NOT NULL, "
        +" PanelAttributeLabel "+varcharColumnType()+"(4000) NOT NULL, "
        +"PanelAttributeType "+intColumnType()+" NOT NULL, "
        +"PanelAttributePosition "+intColumnType()+" NOT NULL, "
        +"SelectionMode "+intColumnType()+", "
        +"SelectionType "+intColumnType()+", "
        +"PanelCategoryId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_PanelAttribute", 63L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK107", "OPS_PanelAttribute", "PanelCategoryId", 
      "OPS_PanelCategory", "PanelCategoryId")
    || result;

    if (!indexExists ("OPS_PanelAttribute", "PanelAttribute1", true)) {
      result= UpgradeUtils.createIndex ("PanelAttribute1", "OPS_PanelAttribute", 
        "PanelAttributePosition, PanelCategoryId")
      || result;
    }

    return result;
  }

  
  /**
   * Sequence 64 and key OPS_FK108 to OPS_PanelAttribute; index PanelAttrItem1 covers position then
   * attribute.
   */
  private boolean ensurePanelAttributeItemTable (boolean result)
    throws SQLException
  {
    // PanelAttributeItem table
    result= UpgradeUtils.createTable ("OPS_PanelAttributeItem", 
        createTableCommand()+" OPS_PanelAttributeItem ("
        +"PanelAttributeItemId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"PanelAttributeItemName "+varcharColumnType()+"(255) NOT NULL, "
        +" PanelAttributeItemValue "+varcharColumnType()+"(255) NOT NULL, "
        +"PanelAttributeItemPosition "+intColumnType()+", "
        +"PanelAttributeId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_PanelAttributeItem", 64L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK108", "OPS_PanelAttributeItem", "PanelAttributeId", 
      "OPS_PanelAttribute", "PanelAttributeId")
    || result;

    if (!indexExists ("OPS_PanelAttributeItem", "PanelAttrItem1", true)) {
      result= UpgradeUtils.createIndex ("PanelAttrItem1", "OPS_PanelAttributeItem", 
        "PanelAttributeItemPosition, PanelAttributeId")
      || result;
    }

    return result;
  }


  /**
   * Sequence 65; Panelist1 indexes PanelistEmail with PanelId. The LastPulledDate, LoginAttempts
   * and password-change columns are added later by upgradeTo67 and upgradeTo76.
   */
  private boolean ensurePanelistTable (boolean result)
    throws SQLException
  {
    // Panelist table
    result= UpgradeUtils.createTable ("OPS_Panelist", 
        createTableCommand()+" OPS_Panelist ("
        +"PanelistId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"PanelistName "+varcharColumnType()+"(255) NOT NULL, "
        +" PanelistEmail "+varcharColumnType()+"(255) NOT NULL, "
        +"Password "+varcharColumnType()+"(250) NOT NULL, "
        +"CreatedDate "+longColumnType()+" NOT NULL, "
        +"LastLoginDate "+longColumnType()+", "
        +"LastUpdatedDate "+longColumnType()+" NOT NULL, "
        +"LastRespondedDate "+longColumnType()+", "
        +"ProfileTicket "+varcharColumnType()+"(100), "
        +"RequestedEmail "+varcharColumnType()+"(255), "
        +"RequestedEmailKey "+varcharColumnType()+"(255), "
        +"PanelistStatus "+intColumnType()+", "
        +"PanelId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_Panelist", 65L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK109", "OPS_Panelist", "PanelId", 
      "OPS_Panel", "PanelId")
    || result;

    if (!indexExists ("OPS_Panelist", "Panelist1", true)) {
      result= UpgradeUtils.createIndex ("Panelist1", "OPS_Panelist", "PanelistEmail, PanelId")
      || result;
    }

    return result;
  }


  /**
   * Sequence 66. Only PanelistId gets a key here, and upgradeTo64 adds index
   * OPS_PanelistAttribute1 over PanelistId, PanelAttributeId.
   */
  private boolean ensurePanelistAttributeTable (boolean result)
    throws SQLException
  {
    // PanelistAttribute table
    result= UpgradeUtils.createTable ("OPS_PanelistAttribute", 
        createTableCommand()+" OPS_PanelistAttribute ("
        +"PanelistAttributeId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"PanelistAttributeValue "+varcharColumnType()+"(255), "
        +" PanelistAttributeBigValue "+clobColumnType()+", "
        +"PanelistId "+longColumnType()+" NOT NULL, "
        +"PanelAttributeId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_PanelistAttribute", 66L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK110", "OPS_PanelistAttribute", "PanelistId", 
      "OPS_Panelist", "PanelistId")
    || result;

    return result;
  }


  /**
   * Sequence 67, keyed to OPS_Panelist. SurveyName is NOT NULL, while SurveyId, InviteeId and
   * RespondentId may be null.
   */
  private boolean ensurePanelistHistoryTable (boolean result)
    throws SQLException
  {
    // PanelistHistory table
    result= UpgradeUtils.createTable ("OPS_PanelistHistory", 
        createTableCommand()+" OPS_PanelistHistory ("
        +"PanelistHistoryId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"PanelistId "+longColumnType()+" NOT NULL, "
        +"EntryDate "+longColumnType()+" NOT NULL, "
        +"EntryType "+intColumnType()+" NOT NULL, "
        +"SurveyId "+longColumnType()+", "
        +"SurveyName "+varcharColumnType()+"(255) NOT NULL, "
        +"InviteeId "+longColumnType()+", "
        +"RespondentId "+longColumnType()+", "
        +"PointsAwarded "+intColumnType()+")")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_PanelistHistory", 67L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK111", "OPS_PanelistHistory", "PanelistId", 
      "OPS_Panelist", "PanelistId")
    || result;

    return result;
  }


  /**
   * Sequence 68, keyed to OPS_Panel through OPS_FK112.
   */
  private boolean ensurePanelistUnverifiedTable (boolean result)
    throws SQLException
  {
    // PanelistUnverified table
    result= UpgradeUtils.createTable ("OPS_PanelistUnverified", 
        createTableCommand()+" OPS_PanelistUnverified ("
        +"PanelistUnverifiedId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"RegistrationKey "+varcharColumnType()+"(100) NOT NULL, "
        +" PanelistName "+varcharColumnType()+"(255) NOT NULL, "
        +"PanelistEmail "+varcharColumnType()+"(255) NOT NULL, "
        +"PanelistPassword "+varcharColumnType()+"(255) NOT NULL, "
        +"RegistrationDate "+longColumnType()+" NOT NULL, "
        +"PanelId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_PanelistUnverified", 68L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK112", "OPS_PanelistUnverified", "PanelId", 
      "OPS_Panel", "PanelId")
    || result;

    return result;
  }


  /**
   * Sequence 69, keyed to OPS_Panel. It must come before ensureSampleConditionTable, whose key
   * points here.
   */
  private boolean ensureSampleDefinitionTable (boolean result)
    throws SQLException
  {
    // SampleDefinition table
    result= UpgradeUtils.createTable ("OPS_SampleDefinition", 
        createTableCommand()+" OPS_SampleDefinition ("
        +"SampleDefinitionId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"SampleDefinitionName "+varcharColumnType()+"(255) NOT NULL, "
        +"MaxSampleSize "+intColumnType()+" NOT NULL, "
        +"SampleType "+intColumnType()+" NOT NULL, "
        +"IsValid "+varcharColumnType()+"(5) NOT NULL, "
        +"PanelistCount "+intColumnType()+" NOT NULL, "
        +"CreatedDate "+longColumnType()+" NOT NULL, "
        +"CreatedBy "+longColumnType()+" NOT NULL, "
        +"UpdatedDate "+longColumnType()+", "
        +"UpdatedBy "+longColumnType()+", "
        +"PanelId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_SampleDefinition", 69L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK113", "OPS_SampleDefinition", "PanelId", 
      "OPS_Panel", "PanelId")
    || result;

    return result;
  }


  /**
   * Sequence 70 and key OPS_FK114 to OPS_SampleDefinition; SampleCondition1 indexes
   * SampleDefinitionId, PanelAttributeId.
   */
  private boolean ensureSampleConditionTable (boolean result)
    throws SQLException
  {
    // SampleCondition table
    result= UpgradeUtils.createTable ("OPS_SampleCondition", 
        createTableCommand()+" OPS_SampleCondition ("
        +"SampleConditionId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"SampleDefinitionId "+longColumnType()+" NOT NULL, "
        +"PanelAttributeId "+longColumnType()+" NOT NULL, "
        +"MultipleSelectionType "+intColumnType()+" NOT NULL, "
        +"SearchType "+intColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_SampleCondition", 70L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK114", "OPS_SampleCondition", "SampleDefinitionId", 
      "OPS_SampleDefinition", "SampleDefinitionId")
    || result;

    if (!indexExists ("OPS_SampleCondition", "SampleCondition1", true)) {
      result= UpgradeUtils.createIndex ("SampleCondition1", "OPS_SampleCondition", 
        "SampleDefinitionId, PanelAttributeId")
      || result;
    }

    return result;
  }


  /**
   * Sequence 71 and key OPS_FK115 to OPS_SampleCondition.
   */
  private boolean ensureSampleConditionValueTable (boolean result)
    throws SQLException
  {
    // SampleConditionValue table
    result= UpgradeUtils.createTable ("OPS_SampleConditionValue", 
        createTableCommand()+" OPS_SampleConditionValue ("
        +"SampleConditionValueId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"SampleConditionId "+longColumnType()+" NOT NULL, "
        +"StringValue "+varcharColumnType()+"(255))")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_SampleConditionValue", 71L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK115", "OPS_SampleConditionValue", "SampleConditionId", 
      "OPS_SampleCondition", "SampleConditionId")
    || result;

    return result;
  }


  /**
   * Sequence 72, with no foreign key or index of its own; the portal item and attribute tables
   * reference it.
   */
  private boolean ensureReportPortalTable (boolean result)
    throws SQLException
  {
    // OPS_ReportPortal table
    result= UpgradeUtils.createTable ("OPS_ReportPortal", 
        createTableCommand()+" OPS_ReportPortal ("
        +"ReportPortalId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"Name "+varcharColumnType()+" (255) NOT NULL, "
        +"CreatedDate "+longColumnType()+" NOT NULL, "
        +"CreatedBy "+longColumnType()+" NOT NULL, "
        +"ModifiedDate "+longColumnType()+" NOT NULL, "
        +"ModifiedBy "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_ReportPortal", 72L) || result;

    return result;
  }


  /**
   * Sequence 73 and key OPS_FK116 to OPS_ReportPortal; ReportPortalItem1 indexes ItemIndex,
   * ReportPortalId.
   */
  private boolean ensureReportPortalItemTable (boolean result)
    throws SQLException
  {
    // OPS_ReportPortalItem table
    result= UpgradeUtils.createTable ("OPS_ReportPortalItem", 
        createTableCommand()+" OPS_ReportPortalItem ("
        +"ReportPortalItemId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"ItemType "+intColumnType()+" NOT NULL, "
        +"ItemIndex "+intColumnType()+" NOT NULL, "
        +"ZoneNo "+intColumnType()+" NOT NULL, "
        +"ItemText "+clobColumnType()+", "
        +"LinkIconLocation "+varcharColumnType()+"(255), "
        +"LinkOnClick "+varcharColumnType()+" (255), "
        +"MouseOverTitle "+varcharColumnType()+" (255), "
        +"ImageURL "+varcharColumnType()+" (255), "
        +"LinkURL "+varcharColumnType()+" (255), "
        +"ReportPortalId "+longColumnType()+" NOT NULL, "
        +"ReportId "+longColumnType()+")")
    || result;
    
    result= UpgradeUtils.addSequenceIdNumber ("OPS_ReportPortalItem", 73L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK116", "OPS_ReportPortalItem", "ReportPortalId", 
      "OPS_ReportPortal", "ReportPortalId")
    || result;
    
    if (!indexExists ("OPS_ReportPortalItem", "ReportPortalItem1", true)) {
      result= UpgradeUtils.createIndex ("ReportPortalItem1", "OPS_ReportPortalItem", 
        "ItemIndex, ReportPortalId")
      || result;
    }

    return result;
  }


  /**
   * Sequence 74 and key OPS_FK117 to OPS_ReportPortal; ReportPortalAtt1 indexes AttributeName,
   * ReportPortalId.
   */
  private boolean ensureReportPortalAttributeTable (boolean result)
    throws SQLException
  {
    // OPS_ReportPortalAttribute table
    result= UpgradeUtils.createTable ("OPS_ReportPortalAttribute", 
        createTableCommand()+" OPS_ReportPortalAttribute ("
        +"ReportPortalAttributeId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"AttributeName "+varcharColumnType()+" (30) NOT NULL, "
        +"StringValue "+varcharColumnType()+"(255), "
        +"LongValue "+longColumnType()+", "
        +"BigTextValue "+clobColumnType()+", "
        +"FloatValue "+doubleColumnType()+", "
        +"ReportPortalId "+longColumnType()+" NOT NULL)")
    || result;
    
    result= UpgradeUtils.addSequenceIdNumber ("OPS_ReportPortalAttribute", 74L) || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK117", "OPS_ReportPortalAttribute", "ReportPortalId", 
      "OPS_ReportPortal", "ReportPortalId")
    || result;

    if (!indexExists ("OPS_ReportPortalAttribute", "ReportPortalAtt1", true)) {
      result= UpgradeUtils.createIndex ("ReportPortalAtt1", "OPS_ReportPortalAttribute", 
        "AttributeName, ReportPortalId")
      || result;
    }
    
    return result;
  }


  /**
   * Creates OPS_RecentItem with key OPS_FK98 to OPS_User, a plain UserId index and a unique index
   * over UserId, ItemIndex, ResourceId, ResourceType.
   */
  private boolean ensureRecentItemTable (boolean result)
    throws SQLException
  {
    // Recently viewed items table
    result= UpgradeUtils.createTable ("OPS_RecentItem", 
        createTableCommand()+" OPS_RecentItem ("
        +"\tRecentItemId "+longColumnType()+" NOT NULL PRIMARY KEY,"
        +"\tUserId "+longColumnType()+" NOT NULL,"
        +"\tItemIndex "+intColumnType()+" NOT NULL,"
        +"\tIconPath "+varcharColumnType()+"(255) NOT NULL,"
        +"\tLabel "+varcharColumnType()+"(255) NOT NULL,"
        +"\tUrl "+varcharColumnType()+"(255) NOT NULL,"
        +"\tResourceId "+longColumnType()+" NOT NULL,"
        +"\tResourceType "+intColumnType()+" NOT NULL)")
    || result;
    
    result= UpgradeUtils.createForeignKey ("OPS_FK98", "OPS_RecentItem", "UserId", 
        "OPS_User", "UserId")
    || result;

    if (!indexExists ("OPS_RecentItem", "RecentItem1", false)) {
      result= UpgradeUtils.createIndex ("RecentItem1", "OPS_RecentItem", "UserId") || result;
    }
    if (!indexExists ("OPS_RecentItem", "RecentItem2", true)) {
      result= UpgradeUtils.createUniqueIndex ("OPS_RecentItem", "RecentItem2", 
          "UserId, ItemIndex, ResourceId, ResourceType") 
      || result;
    }

    // Here the sequence (55) is registered after the keys and indexes rather than right after the
    // table.
    result= UpgradeUtils.addSequenceIdNumber ("OPS_RecentItem", 55L) || result;

    return result;
  }


  /**
   * Sequence 56 and an index on ResourceId; no foreign key is created for this table.
   */
  private boolean ensureContextGuideItemTable (boolean result)
    throws SQLException
  {
    // OPS_ContextGuideItem table
    result= UpgradeUtils.createTable ("OPS_ContextGuideItem", 
        createTableCommand()+" OPS_ContextGuideItem ("
        +"\tContextGuideItemId "+longColumnType()+" NOT NULL PRIMARY KEY,"
        +"\tGuideType "+varcharColumnType()+"(100) NOT NULL,"
        +"\tItemType "+varcharColumnType()+"(100) NOT NULL,"
        +"\tChangeDate "+longColumnType()+" NOT NULL,"
        +"\tUserId "+longColumnType()+" NOT NULL,"
        +"\tChangeType "+varcharColumnType()+"(255) NOT NULL,"
        +"\tChangeKey "+varcharColumnType()+"(255),"
        +"\tChangeId "+varcharColumnType()+"(255),"
        +"\tResourceId "+longColumnType()+" NOT NULL)")
    || result;

    if (!indexExists ("OPS_ContextGuideItem", "ContextGuideItem1", false)) {
      result= UpgradeUtils.createIndex ("ContextGuideItem1", "OPS_ContextGuideItem", "ResourceId") 
      || result;
    }
    result= UpgradeUtils.addSequenceIdNumber ("OPS_ContextGuideItem", 56L) || result;

    return result;
  }


  /**
   * No sequence is registered here. ReportDrilldown is keyed to OPS_Report through OPS_FK99 and
   * indexed on drill-down key and report.
   */
  private boolean ensureReportDrilldownTable (boolean result)
    throws SQLException
  {
    // OPS_ReportDrillDown table
    result= UpgradeUtils.createTable ("OPS_ReportDrilldown", 
        createTableCommand()+" OPS_ReportDrilldown ("
        +"ReportDrillDownId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"ReportDrillDownKey "+varcharColumnType()+"(255) NOT NULL, "
        +"ReportId "+longColumnType()+" NOT NULL)")
    || result;

    result= UpgradeUtils.createForeignKey ("OPS_FK99", "OPS_ReportDrilldown", "ReportId", 
      "OPS_Report", "ReportId")
    || result;

    if (!indexExists ("OPS_ReportDrilldown", "Drilldown1", true)) {
      result= UpgradeUtils.createIndex ("Drilldown1", "OPS_ReportDrilldown", 
        "ReportDrillDownKey, ReportId")
      || result;
    }
    
    return result;
  }


  /**
   * Creates two report question tables. Each gets its key to OPS_Report, a sequence (58 and 59), a
   * QuestionId, ReportId index, and a four-column index on TargetType, MappingId, QuestionId,
   * ReportId.
   */
  private boolean ensureReportQuestionTables (boolean result)
    throws SQLException
  {
    // OPS_ReportQuestionLabel
    result= UpgradeUtils.createTable ("OPS_ReportQuestionLabel", 
        createTableCommand()+" OPS_ReportQuestionLabel ("
        +"ReportQuestionLabelId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"Label "+varcharColumnType()+"(255), "
        +"TargetType "+intColumnType()+" NOT NULL, "
        +"MappingId "+varcharColumnType()+"(255) NOT NULL, "
        +"QuestionId "+longColumnType()+"  NOT NULL, "
        +"ReportId "+longColumnType()+" NOT NULL)")
    || result;
    
    result= UpgradeUtils.createForeignKey ("OPS_FK100", "OPS_ReportQuestionLabel", 
      "ReportId", "OPS_Report", "ReportId")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_ReportQuestionLabel", 58L) || result;

    if (!indexExists ("OPS_ReportQuestionLabel", "QuestionLabel1", false)) {
      result= UpgradeUtils.createIndex ("QuestionLabel1", "OPS_ReportQuestionLabel", 
          "QuestionId, ReportId") 
      || result;
    }
    if (!indexExists ("OPS_ReportQuestionLabel", "QuestionLabel2", true)) {
      result= UpgradeUtils.createIndex ("QuestionLabel2", "OPS_ReportQuestionLabel", 
          "TargetType, MappingId, QuestionId, ReportId") 
      || result;
    }

    // ReportQuestionInterval
    result= UpgradeUtils.createTable ("OPS_ReportQuestionInterval", 
        createTableCommand()+" OPS_ReportQuestionInterval ("
        +"ReportQuestionIntervalId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"Intervals "+clobColumnType()+" NOT NULL, "
        +"NumericType "+intColumnType()+" NOT NULL, "
        +"TargetType "+intColumnType()+" NOT NULL, "
        +"MappingId "+varcharColumnType()+" (255) NOT NULL, "
        +"QuestionId "+longColumnType()+" NOT NULL, "
        +"ReportId "+longColumnType()+" NOT NULL)")
    || result;
    
    result= UpgradeUtils.createForeignKey ("OPS_FK101", "OPS_ReportQuestionInterval", 
      "ReportId", "OPS_Report", "ReportId")
    || result;
    result= UpgradeUtils.addSequenceIdNumber ("OPS_ReportQuestionInterval", 59L) || result;

    if (!indexExists ("OPS_ReportQuestionInterval", "QuestionInterval1", false)) {
      result= UpgradeUtils.createIndex ("QuestionInterval1", "OPS_ReportQuestionInterval", 
          "QuestionId, ReportId") 
      || result;
    }
    if (!indexExists ("OPS_ReportQuestionInterval", "QuestionInterval2", true)) {
      result= UpgradeUtils.createIndex ("QuestionInterval2", "OPS_ReportQuestionInterval", 
          "TargetType, MappingId, QuestionId, ReportId") 
      || result;
    }
    
    return result;
  }


  /**
   * Sequence 57. ReportFile1 indexes ReportId, and ReportFile2 indexes ReportId, FileType.
   */
  private boolean ensureReportFileTable (boolean result)
    throws SQLException
  {
    // Report file table
    result= UpgradeUtils.createTable ("OPS_ReportFile", 
        createTableCommand()+" OPS_ReportFile("
        +"ReportFileId "+longColumnType()+" NOT NULL PRIMARY KEY, "
        +"ReportFileName "+varcharColumnType()+"(255) NOT NULL, "
        +"Timestamp "+longColumnType()+","
        +"\tSystemVersion "+varcharColumnType()+"(100) NOT NULL, "
        +" ReportId "+longColumnType()+" NOT NULL, "
        +"IpAddress "+varcharColumnType()+"(50) NOT NULL,"
        +"\tFileType "+varcharColumnType()+"(30) NOT NULL)")
    || result;
    if (!indexExists ("OPS_ReportFile", "ReportFile1", false)) {
      result= UpgradeUtils.createIndex ("ReportFile1", "OPS_ReportFile", "ReportId") 
      || result;
    }
    if (!indexExists ("OPS_ReportFile", "ReportFile2", true)) {
      result= UpgradeUtils.createIndex ("ReportFile2", "OPS_ReportFile", "ReportId, FileType") 
      || result;
    }
    
    result= UpgradeUtils.addSequenceIdNumber ("OPS_ReportFile", 57L) || result;

    return result;
  }


  /**
   * Creates the item attribute table, adds ItemId to OPS_InvitationListItem, and registers
   * sequences 75 for list items and 76 for item attributes. Sequence 75 is the one
   * fillInvitationListItemIdsBatch draws ItemId values from in upgradeTo60Final.
   */
  private boolean ensureInvitationListItemAttrTable (boolean result)
    throws SQLException
  {
    // Invitation list item attribute table
    result= UpgradeUtils.createTable ("OPS_InvitationListItemAttr", 
        createTableCommand()+" OPS_InvitationListItemAttr("
        +"ItemAttributeId "+longColumnType()+" NOT NULL PRIMARY KEY, " 
        +" AttributeName "+varcharColumnType()+"(50) NOT NULL,"
        +"\tStringValue "+varcharColumnType()+"(255), "
        +"ItemId "+longColumnType()+" NOT NULL, "
        +" InvitationListId "+longColumnType()+" NOT NULL)")
    || result;
    
    // Add ItemId column to InvitationListItem table
    if (!UpgradeUtils.columnExists ("OPS_InvitationListItem", "ItemId", null))
    {
      // The column has to exist before the foreign key below can name it.
      result= addColumn ("OPS_InvitationListItem", "ItemId", longColumnType(), null)
      || result;
    }
    
    result= UpgradeUtils.createForeignKey ("OPS_FK118", "OPS_InvitationListItemAttr", 
      "ItemId", "OPS_InvitationListItem", "ItemId")
    || result;

    if (!indexExists ("OPS_InvitationListItemAttr", "InvitationListItemAttr", false)) {
      result= UpgradeUtils.createIndex ("InvListItemAttr", "OPS_InvitationListItemAttr", "ItemId") 
      || result;
    }
    
    // Registers the list item sequence that upgradeTo60Final relies on, so this helper must run in
    // an earlier step than that fill.
    result= UpgradeUtils.addSequenceIdNumber ("OPS_InvitationListItem", 75L) || result;
    result= UpgradeUtils.addSequenceIdNumber ("OPS_InvitationListItemAttr", 76L) || result;

    return result;
  }


  /**
   * Called from upgradeTo63; sequence 78, key OPS_FK125 to OPS_Survey and index Quota1 on
   * SurveyId.
   */
  private boolean ensureQuotaTable (boolean result)
    throws SQLException
  {
    // Quota table
    result= UpgradeUtils.createTable ("OPS_Quota", 
        createTableCommand()+" OPS_Quota("
        +"QuotaId "+longColumnType()+" NOT NULL PRIMARY KEY, " 
        +" QuotaIndex "+intColumnType()+", "
        +"QuotaLimit "+intColumnType()+", "
        +"GroupIndex "+intColumnType()+", "
        +"GroupName "+varcharColumnType()+"(255), "
        +"QuestionNo "+intColumnType()+", "
        +"QuotaType "+intColumnType()+", "
        +"QuotaTargetIndex1 "+intColumnType()+", "
        +"QuotaTargetIndex2 "+intColumnType()+", " 
        +"CreatedDate "+longColumnType()+" NOT NULL, " 
        +" UpdatedDate "+longColumnType()+", " 
        +" QuotaParentId "+longColumnType()+", " 
        +" QuotaAncestorId "+longColumnType()+", " 
        +" SurveyId "+longColumnType()+" NOT NULL)")
    || result;
    result= UpgradeUtils.createForeignKey ("OPS_FK125", "OPS_Quota", "SurveyId", 
        "OPS_Survey", "SurveyId")
    || result;
    if (!indexExists ("OPS_Quota", "Quota1", false)) {
      result= UpgradeUtils.createIndex ("Quota1", "OPS_Quota", "surveyId") 
      || result;
    }

    result= UpgradeUtils.addSequenceIdNumber ("OPS_Quota", 78L) || result;

    return result;
  }


  /**
   * Sequence 79. Text columns use sizedVarcharColumnType, and index Activity1 covers userId,
   * Status.
   */
  private boolean ensureActivityTable (boolean result)
    throws SQLException
  {
    // OPS_Activity table
    result= UpgradeUtils.createTable ("OPS_Activity", 
        createTableCommand()+" OPS_Activity("
        +"ActivityId "+longColumnType()+" NOT NULL PRIMARY KEY, " 
        +"ActivityName "+sizedVarcharColumnType(255)
        +", Status "+sizedVarcharColumnType(20)+" NOT NULL, "
        +"UserId  "+longColumnType()+" NOT NULL, " 
        +"ClassName "+sizedVarcharColumnType(255)+" NOT NULL, "
        +"ActivityType "+sizedVarcharColumnType(20)+", " 
        +"Parameters "+sizedVarcharColumnType(255)+", " 
        +"PercentComplete "+intColumnType()+", "
        +"Message "+sizedVarcharColumnType(255)+", " 
        +"MessageDetail "+clobColumnType()+", " 
        +"FileName  "+sizedVarcharColumnType(2048)+", "
        +"StopPending  "+sizedVarcharColumnType(5)+", "
        +"Executor  "+sizedVarcharColumnType(255)+", "
        +"StartDate  "+longColumnType()+", "
        +"CompletedDate  "+longColumnType()+")")
    || result;

    if (!indexExists ("OPS_Activity", "Activity1", false)) {
      result= UpgradeUtils.createIndex ("Activity1", "OPS_Activity", "userId, Status")
      || result;
    }

    result= UpgradeUtils.addSequenceIdNumber ("OPS_Activity", 79L) || result;

    return result;
  }


  /**
   * Sequence 80, keys OPS_FK126 to OPS_Question and OPS_FK127 to OPS_Respondent, and ResponseFile1
   * on RespondentId, QuestionId.
   */
  private boolean ensureResponseFileTable (boolean result)
    throws SQLException
  {
    // OPS_ResponseFile table
    result= UpgradeUtils.createTable ("OPS_ResponseFile", 
        createTableCommand()+" OPS_ResponseFile ("
        +"ResponseFileId "+longColumnType()+" NOT NULL PRIMARY KEY, " 
        +"QuestionId "+longColumnType()+" NOT NULL, " 
        +"RespondentId "+longColumnType()+" NOT NULL, " 
        +"FileName "+sizedVarcharColumnType(255)+" NOT NULL, "
        +"FileType "+sizedVarcharColumnType(255)+ " NOT NULL, " 
        +"FileSize "+longColumnType()+" NOT NULL, "
        +"Status "+sizedVarcharColumnType(30)+" NOT NULL, " 
        +"ResponseDate "+longColumnType()+")")
    || result;

    result= UpgradeUtils.addSequenceIdNumber ("OPS_ResponseFile", 80L) || result;

    result= UpgradeUtils.createForeignKey ("OPS_FK126", 
        "OPS_ResponseFile", "QuestionId", "OPS_Question", "QuestionId")
    || result;

    result= UpgradeUtils.createForeignKey ("OPS_FK127", 
        "OPS_ResponseFile", "RespondentId", "OPS_Respondent", "RespondentId")
    || result;

    if (!indexExists ("OPS_ResponseFile", "ResponseFile1", false)) {
      result= UpgradeUtils.createIndex ("ResponseFile1", "OPS_ResponseFile", "RespondentId, QuestionId")
      || result;
    }

    return result;
  }


  /**
   * The parameter is final, so the running value lives in newResult. Each missing column is added
   * and ORed in, with addColumn evaluated first.
   */
  private boolean addReportColumns (final boolean result)
    throws SQLException
  {
    boolean newResult = result;
    if (!UpgradeUtils.columnExists ("OPS_Report", "CreatedBy", null))
    {
      newResult= addColumn ("OPS_Report", "CreatedBy", longColumnType(), null)
      || newResult;
    }

    if (!UpgradeUtils.columnExists ("OPS_Report", "CreatedDate", null))
    {
      newResult= addColumn ("OPS_Report", "CreatedDate", longColumnType(), null)
      || newResult;
    }

    if (!UpgradeUtils.columnExists ("OPS_Report", "LastModifiedDate", null))
    {
      newResult= addColumn ("OPS_Report", "LastModifiedDate", longColumnType(), null)
      || newResult;
    }

    if (!UpgradeUtils.columnExists ("OPS_Report", "LastFilledDate", null))
    {
      newResult= addColumn ("OPS_Report", "LastFilledDate", longColumnType(), null)
      || newResult;
    }

    if (!UpgradeUtils.columnExists ("OPS_Report", "ContentType", null))
    {
      newResult= addColumn ("OPS_Report", "ContentType", intColumnType(), null)
      || newResult;
    }

    if (!UpgradeUtils.columnExists ("OPS_Report", "Status", null))
    {
      newResult= addColumn ("OPS_Report", "Status", intColumnType(), null)
      || newResult;
    }

    return newResult;
  }


  /**
   * @return true if poll (yes/no) surveys was found and updated.
   */
  private boolean markPollSurveys()
    throws SQLException
  {
    // SQL selects the SurveyId of surveys whose 'poll action' attribute has a LongValue of 0 or
    // more. SQLU has one placeholder, matching that single column, and sets ContentType to 2.
    final String SQL = 
      "SELECT SurveyId FROM OPS_SurveyAttribute WHERE AttributeName = 'poll action' and LongValue >= 0";
    final String SQLU = 
      "UPDATE OPS_Survey SET ContentType = 2 WHERE SurveyId = ?";

    // Both statements go to queryHasRows, and its boolean both triggers the log line and becomes
    // the return value.
    boolean result = UpgradeUtils.queryHasRows (SQL, SQLU);
    if (result) log.info (" - surveys with poll flag are updated to Poll content type");
    return result;
  }


  private boolean fillInvitationListItemIds()
    throws SQLException
  {
    // Run batches until all items are done
    boolean done= false;

    // Each batch opens its own connection and stops after four minutes. The loop repeats batches
    // until one finishes within its time, then returns true. If no row lacks an ItemId, the first
    // batch returns true at once.
    while (!done)
    {
      done= fillInvitationListItemIdsBatch();
    }
    
    log.info (" - ItemId is set for invitee list items");
    return true;
  }

  
  /**
   * Assigns ItemId values for up to four minutes on one pooled connection, returning true when the
   * select was read to the end and false when time ran out first.
   */
  private boolean fillInvitationListItemIdsBatch()
    throws SQLException
  {
    // Each cycle lasts till cycle duration expires
    final long cycleDuration= 4 * 60 * 1000; // 4 minutes

    // Rows needing an id are those with ItemId null or 0. Once a row receives an id other than 0,
    // it drops out of the next batch's select, which is how a timed-out batch picks up where it
    // stopped.
    final String SELECT= 
      "SELECT Email, InviteeName, SortValue, InvitationListId FROM OPS_InvitationListItem WHERE ItemId IS NULL OR ItemId = 0";
    // The update matches on Email, InviteeName, SortValue and InvitationListId, so every row
    // sharing those four values receives the same ItemId.
    final String UPDATE= 
      "UPDATE OPS_InvitationListItem SET ItemId = ? WHERE Email = ? AND InviteeName = ? AND SortValue = ? AND InvitationListId = ?";
    // A second form is needed for a null name, because InviteeName = NULL is never true in SQL;
    // UPDATE2 uses IS NULL and has one placeholder fewer.
    final String UPDATE2= 
      "UPDATE OPS_InvitationListItem SET ItemId = ? WHERE Email = ? AND InviteeName IS NULL AND SortValue = ? AND InvitationListId = ?";

    Connection conn = null;
    PreparedStatement ps = null;
    PreparedStatement ps2 = null;
    ResultSet rs = null;

    // stop running once time expired
    boolean timeExpired= false;  
    // Counts rows handled in this batch, for the debug messages only.
    int rowsChanged= 0;

    try
    {
      // STEP #1: Read (ItemId is null)
      long startTimer= TimeUtil.getLongTime();
      conn = ConnectionPool2.getConnection();
      ps= conn.prepareStatement (SELECT);
      rs= ps.executeQuery();
      
      // The deadline is tested per row. cycleDuration is 4 * 60 * 1000 = 240000 ms, so a row
      // reached at 240000 ms or later is not processed, and the batch ends with false.
      while (rs.next() && !timeExpired) 
      {
        // Each cycle lasts till cycle duration expires
        timeExpired = (TimeUtil.getLongTime() - startTimer >= cycleDuration);
        if (timeExpired) break;

        // Get parameters
        String email = rs.getString(1);
        String name = rs.getString(2);
        int sortValue = rs.getInt(3);
        long listId= rs.getLong(4);

        // Get new Id
        long listItemId= SequenceManager.nextIdWithConnection (conn, 75);
        
        // Write row
        if (name == null) {
          // A new statement is prepared for each row. In the null-name form the positions shift
          // down by one, because the name has no placeholder. The statement is closed right after
          // its update.
          ps2= conn.prepareStatement (UPDATE2);
          ps2.setLong (1, listItemId);
          ps2.setString (2, email);
          ps2.setInt (3, sortValue);
          ps2.setLong(4, listId);
        }
        else {
          ps2= conn.prepareStatement (UPDATE);
          ps2.setLong (1, listItemId);
          ps2.setString (2, email);
          ps2.setString (3, name);
          ps2.setInt (4, sortValue);
          ps2.setLong(5, listId);
        }
        ps2.executeUpdate();
        if (ps2 != null) {
          try {
            ps2.close();
          }
          catch (Exception ex) {
            log.error (Utilities.getStackTraceAsString(ex));
          }
        }

        // Counts rows read and updated in this batch, not the number of rows each update statement
        // touched.
        rowsChanged++;
      }
      
      // false tells fillInvitationListItemIds to run another batch, and true ends its loop.
      if (timeExpired) {
        log.debug ("  runInvitationListItemId not completed, "+rowsChanged+" row updated");
        return false;
      }
      else {
        log.debug ("  runInvitationListItemId completed, last rows updated: "+rowsChanged);
        return true;
      }
    }
    catch (Exception ex) {
      // Precise rethrow: the try body raises only SQLException or unchecked exceptions, so
      // rethrowing the caught Exception fits the throws clause.
      throw ex;
    }
    finally {
      // The result set, statement and connection are closed in one try, and a failure while
      // closing is logged rather than thrown.
      try {
        rs.close();
        ps.close();
        conn.close();
      }
      catch (Exception ex) {
        log.error (Utilities.getStackTraceAsString(ex));
      }
    }
  }
}
