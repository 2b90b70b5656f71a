/*
 * Brings a database schema into an expected shape by running probes for tables, columns and rows
 * through the static helper SqlExecutor, and running a fixed SQL statement for each probe that
 * reports false. The SQL text and log messages come from StringTable lookups by number, apart from
 * a few inline CREATE TABLE statements in SQL Server syntax. Each check method returns true when
 * it changed something; otherwise it logs the shared message 7180 and returns false. checkSchema
 * and createTables call the base class as well, and createTables converts one column and then
 * calls verifyConditionColumns, which redefines columns through addObject. The SqlExecutor calls
 * never receive the Connection argument, and setColumnFlag opens its own pooled connection.
 */
package app.schema;

import com.bridalix.survey.util.Logger;

import app.strings.StringTable;
import app.survey.store.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Overrides the BaseSchemaCheck steps. A step runs its statement only when its probe reports
 * false, so on a later run any step whose probe now passes is skipped.
 */
public class DatabaseSchemaChecker extends BaseSchemaCheck {

  /**
   * One static logger shared by all instances. Each applied change is reported through it at info
   * level.
   */
  private static final Logger log = Logger.getLogger(StringTable.get(3831));

  // java.sql.Types code for BIGINT columns
  private static final int COLUMN_TYPE_BIGINT = -5;

  //-- Schema checker interface

  public String getTablePrefix() {
    return StringTable.get(15523);
  }

  /**
   * Entry 15097 is also the column definition that addObject receives in createTables and twice in
   * verifyConditionColumns, so editing that entry changes all of these uses.
   */
  public String getTableName() {
    return StringTable.get(15097);
  }

  /**
   * Entry -27776 is also the definition passed in most redefinitions in verifyConditionColumns.
   */
  public String getColumnName() {
    return StringTable.get(-27776);
  }

  public String getIndexName() {
    return StringTable.get(-27745);
  }

  public String getForeignKeyName() {
    return StringTable.get(-27751);
  }

  public String getColumnType() {
    return StringTable.get(-27757);
  }

  //-- Schema checker processing

  protected boolean checkSchema(Connection conn) throws Exception {
    boolean result = false;

    // super.checkSchema is the left operand, so it always runs. Because result starts false, this
    // method returns exactly what the base check returns.
    result = super.checkSchema(conn) || result;

    // 7180 is the message that every check in this class logs when it made no change.
    if (!result)
      log.info(StringTable.get(7180));
    return result;
  }

  /**
   * Converts one column to BIGINT when needed, then fixes the condition columns, then runs the
   * base table creation. Returns true if any of the three made a change.
   */
  protected boolean createTables(Connection conn) throws Exception {
    boolean result = false;
    boolean modified = false;
    boolean tableModified = false;

    // Convert the column when its type is not BIGINT
    if (SqlExecutor.getColumnType2(StringTable.get(15104), StringTable.get(15117)) != COLUMN_TYPE_BIGINT) {
      // Order matters here: the object named by 15128 is dropped before the column is redefined,
      // and the same name goes to tryAlterSchema afterwards. dropObject swallows its own errors,
      // so its failure does not stop the sequence, but an exception from addObject propagates out
      // of createTables.
      dropObject(StringTable.get(15104), StringTable.get(15128));
      addObject(StringTable.get(15104), StringTable.get(15117), StringTable.get(15097), false);
      SqlExecutor.tryAlterSchema(StringTable.get(15128), StringTable.get(15104), StringTable.get(15117));
      // Set once the branch is taken, even though the result of tryAlterSchema is discarded here.
      modified = true;
    }

    // verifyConditionColumns is the left operand, so it runs even when the conversion above
    // already set modified.
    tableModified = verifyConditionColumns(conn) || modified;
    // The base createTables runs last and always runs, whatever the earlier results.
    result = super.createTables(conn) || tableModified;

    if (!result)
      log.info(StringTable.get(7180));
    return result;
  }

  /**
   * Checks seven groups of columns with isColumnNullable and redefines every column of a group
   * whose answer is non-zero. Each addObject call is the left operand of ||, so it is never
   * skipped after result is already true. addObject returns true or throws, so result is true
   * exactly when at least one group's condition held.
   */
  private boolean verifyConditionColumns(Connection conn) throws Exception {
    boolean result = false;

    int nullable = 0;
    boolean modified = false;

    nullable = SqlExecutor.isColumnNullable(StringTable.get(14727), StringTable.get(14750));
    // Any non-zero return triggers the redefinition, and 0 leaves the column alone. For example, 1
    // here and 0 at the next probe redefines only this column.
    if (nullable != 0) {
      result = addObject(StringTable.get(14727), StringTable.get(14750), StringTable.get(-27776), false) || result;
    }

    nullable = SqlExecutor.isColumnNullable(StringTable.get(14764), StringTable.get(14750));
    if (nullable != 0) {
      result = addObject(StringTable.get(14764), StringTable.get(14750), StringTable.get(-27776), false) || result;
    }

    // Both columns are probed before either is touched. If either answer is non-zero, both are
    // redefined, so a table where only one column needs it still gets both statements.
    int nullable1 = SqlExecutor.isColumnNullable(StringTable.get(14789), StringTable.get(14812));
    int nullable2 = SqlExecutor.isColumnNullable(StringTable.get(14789), StringTable.get(14824));
    if (nullable1 != 0 || nullable2 != 0) {
      // modified only carries this value into result. It is overwritten in later groups and is not
      // returned.
      modified = addObject(StringTable.get(14789), StringTable.get(14812), StringTable.get(-27776), false);
      result = modified || result;
      result = addObject(StringTable.get(14789), StringTable.get(14824), StringTable.get(-27776), false) || result;
    }

    nullable = SqlExecutor.isColumnNullable(StringTable.get(14833), StringTable.get(14860));
    if (nullable != 0) {
      // Same drop, redefine and tryAlterSchema sequence as in createTables, here using name 21524.
      // The drop's outcome does not count toward result, but tryAlterSchema's does.
      dropObject(StringTable.get(14833), StringTable.get(21524));
      modified = addObject(StringTable.get(14833), StringTable.get(14860), StringTable.get(-27776), false);
      result = modified || result;
      result = SqlExecutor.tryAlterSchema(StringTable.get(21524), StringTable.get(14833), StringTable.get(21542)) || result;
    }

    nullable = SqlExecutor.isColumnNullable(StringTable.get(14897), StringTable.get(14915));
    if (nullable != 0) {
      // Repeats that sequence for another table, with name 22123 and the value 22141 passed to
      // tryAlterSchema.
      dropObject(StringTable.get(14897), StringTable.get(22123));
      modified = addObject(StringTable.get(14897), StringTable.get(14915), StringTable.get(-27776), false);
      result = modified || result;
      result = SqlExecutor.tryAlterSchema(StringTable.get(22123), StringTable.get(14897), StringTable.get(22141)) || result;
    }

    nullable = SqlExecutor.isColumnNullable(StringTable.get(14942), StringTable.get(14965));
    if (nullable != 0) {
      // This column gets definition -27772 rather than the -27776 used by the other groups.
      result = addObject(StringTable.get(14942), StringTable.get(14965), StringTable.get(-27772), false) || result;
    }

    int nullable3 = SqlExecutor.isColumnNullable(StringTable.get(15022), StringTable.get(15045));
    int nullable4 = SqlExecutor.isColumnNullable(StringTable.get(15022), StringTable.get(15058));
    int nullable5 = SqlExecutor.isColumnNullable(StringTable.get(15022), StringTable.get(15069));
    // Any of three non-zero answers redefines all three columns. The drop of 23249 comes between
    // the second and third redefinitions, and 23249 then goes to tryAlterSchema for the third
    // column. The second and third columns both use definition 15097.
    if (nullable3 != 0 || nullable4 != 0 || nullable5 != 0) {
      modified = addObject(StringTable.get(15022), StringTable.get(15045), StringTable.get(-27776), false);
      result = modified || result;
      result = addObject(StringTable.get(15022), StringTable.get(15058), StringTable.get(15097), false) || result;
      dropObject(StringTable.get(15022), StringTable.get(23249));
      result = addObject(StringTable.get(15022), StringTable.get(15069), StringTable.get(15097), false) || result;
      result = SqlExecutor.tryAlterSchema(StringTable.get(23249), StringTable.get(15022), StringTable.get(15069)) || result;
    }

    return result;
  }

  //-- Update table rows

  protected boolean checkSequenceRows(Connection conn) throws Exception {
    // Single step: statement 14601 runs only when query 14546 returns no rows, so result is true
    // only if that statement ran.
    boolean result = false;

    String sql = StringTable.get(14546);
    if (!SqlExecutor.hasRows(sql)) {
      String insert = StringTable.get(14601);
      SqlExecutor.execute(insert);
      log.info(StringTable.get(14702));
      result = true;
    }

    if (!result)
      log.info(StringTable.get(7180));

    return result;
  }

  protected boolean checkIndexRows(Connection conn) throws Exception {
    // Six independent steps. sql1 to sql6 are the probes and sql7 to sql12 are the matching
    // statements, pairing first with seventh, second with eighth and so on. tryExecute and hasRows
    // probes are mixed. If an execute throws, the exception leaves the method and the later steps
    // do not run.
    boolean result = false;

    String sql1 = StringTable.get(13612);
    String sql2 = StringTable.get(-28533);
    String sql3 = StringTable.get(13647);
    String sql4 = StringTable.get(-28468);
    String sql5 = StringTable.get(-28405);
    String sql6 = StringTable.get(13687);
    String sql7 = StringTable.get(-28350);
    String sql8 = StringTable.get(-28112);
    String sql9 = StringTable.get(-27990);
    String sql10 = StringTable.get(-27924);
    String sql11 = StringTable.get(-27838);
    String sql12 = StringTable.get(14248);

    // A step fires when tryExecute reports false. For the hasRows steps, it fires when the probe
    // query returns no rows.
    if (!SqlExecutor.tryExecute(sql1)) {
      SqlExecutor.execute(sql7);
      log.info(StringTable.get(14302));
      result = true;
    }

    if (!SqlExecutor.hasRows(sql2)) {
      SqlExecutor.execute(sql8);
      log.info(StringTable.get(14344));
      result = true;
    }

    if (!SqlExecutor.tryExecute(sql3)) {
      SqlExecutor.execute(sql9);
      log.info(StringTable.get(14377));
      result = true;
    }

    if (!SqlExecutor.hasRows(sql4)) {
      SqlExecutor.execute(sql10);
      log.info(StringTable.get(14434));
      result = true;
    }

    if (!SqlExecutor.hasRows(sql5)) {
      SqlExecutor.execute(sql11);
      log.info(StringTable.get(14471));
      result = true;
    }

    if (!SqlExecutor.hasRows(sql6)) {
      SqlExecutor.execute(sql12);
      log.info(StringTable.get(14500));
      result = true;
    }

    if (!result)
      log.info(StringTable.get(7180));

    return result;
  }

  protected boolean checkForeignKeyRows(Connection conn) throws Exception {
    // One step: sql2 runs when the tryExecute probe sql1 reports false.
    boolean result = false;

    String sql1 = StringTable.get(13453);
    String sql2 = StringTable.get(-28598);

    if (!SqlExecutor.tryExecute(sql1)) {
      SqlExecutor.execute(sql2);
      log.info(StringTable.get(13558));
      result = true;
    }

    if (!result)
      log.info(StringTable.get(7180));

    return result;
  }

  protected boolean checkSequenceRows2(Connection conn) throws Exception {
    // Thirteen steps, and the variable names do not follow the pairing. countName is a tryExecute
    // probe for countInsert, questionName is a probe for rows1, questionInsert is itself a hasRows
    // probe for rows2, and sql11 is the statement run when sql10 has no rows. Read each if to see
    // which string is the probe.
    boolean created = false;

    String countName = StringTable.get(11229);
    String countInsert = StringTable.get(-30019);
    String questionName = StringTable.get(11340);
    String questionInsert = StringTable.get(-29951);

    String sql1 = StringTable.get(-29886);
    String sql2 = StringTable.get(-29821);
    String sql3 = StringTable.get(11372);
    String sql4 = StringTable.get(11405);
    String sql5 = StringTable.get(11437);
    String sql6 = StringTable.get(-29756);
    String sql7 = StringTable.get(11471);
    String sql8 = StringTable.get(11516);
    String sql9 = StringTable.get(11561);
    String sql10 = StringTable.get(11606);
    String sql11 = StringTable.get(11661);

    String rows1 = StringTable.get(-29696);
    String rows2 = StringTable.get(-29644);
    String rows3 = StringTable.get(-29535);
    String rows4 = StringTable.get(-29336);
    String rows5 = StringTable.get(-29132);
    String rows6 = StringTable.get(-28922);
    String rows7 = StringTable.get(-28806);
    String rows8 = StringTable.get(-28682);
    String rows9 = StringTable.get(12761);
    String rows10 = StringTable.get(12815);
    String rows11 = StringTable.get(12869);

    if (!SqlExecutor.tryExecute(countName)) {
      SqlExecutor.execute(countInsert);
      log.info(StringTable.get(12923));
      created = true;
    }

    if (!SqlExecutor.tryExecute(questionName)) {
      SqlExecutor.execute(rows1);
      log.info(StringTable.get(12980));
      created = true;
    }

    if (!SqlExecutor.hasRows(questionInsert)) {
      SqlExecutor.execute(rows2);
      log.info(StringTable.get(18699));
      created = true;
    }

    if (!SqlExecutor.tryExecute(sql3)) {
      SqlExecutor.execute(rows3);
      log.info(StringTable.get(13075));
      created = true;
    }

    if (!SqlExecutor.tryExecute(sql4)) {
      SqlExecutor.execute(rows4);
      log.info(StringTable.get(13116));
      created = true;
    }

    if (!SqlExecutor.tryExecute(sql5)) {
      SqlExecutor.execute(rows5);
      log.info(StringTable.get(18732));
      created = true;
    }

    // sql1, sql2 and sql6 are probed only after the tryExecute steps above them, in the order of
    // these blocks.
    if (!SqlExecutor.hasRows(sql1)) {
      SqlExecutor.execute(rows6);
      log.info(StringTable.get(13156));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql2)) {
      SqlExecutor.execute(rows7);
      log.info(StringTable.get(13189));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql6)) {
      SqlExecutor.execute(rows8);
      log.info(StringTable.get(13222));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql7)) {
      SqlExecutor.execute(rows9);
      log.info(StringTable.get(13256));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql8)) {
      SqlExecutor.execute(rows10);
      log.info(StringTable.get(13309));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql9)) {
      SqlExecutor.execute(rows11);
      log.info(StringTable.get(13361));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql10)) {
      SqlExecutor.execute(sql11);
      log.info(StringTable.get(13415));
      created = true;
    }

    if (!created)
      log.info(StringTable.get(7180));

    return created;
  }

  protected boolean checkUsers(Connection conn) throws Exception {
    // Five steps: tryExecute probes on userName and systemName, an isFlagSet probe on sql1, and
    // hasRows probes on sql2 and surveyName. Entries 32021 and 32107 are also probes in
    // checkGrants, so changing them affects both methods.
    boolean result = false;

    String userName = StringTable.get(10452);
    String systemName = StringTable.get(10495);
    String surveyName = StringTable.get(10533);

    String sql1 = StringTable.get(32021);
    String sql2 = StringTable.get(32107);
    String sql3 = StringTable.get(-30475);
    String sql4 = StringTable.get(-30256);
    String sql5 = StringTable.get(-30195);
    String sql6 = StringTable.get(10849);
    String sql7 = StringTable.get(10978);

    if (!SqlExecutor.tryExecute(userName)) {
      SqlExecutor.execute(sql4);
      log.info(StringTable.get(11032));
      result = true;
    }

    if (!SqlExecutor.tryExecute(systemName)) {
      SqlExecutor.execute(sql3);
      log.info(StringTable.get(11092));
      result = true;
    }

    if (!SqlExecutor.isFlagSet(sql1)) {
      SqlExecutor.execute(sql5);
      log.info(StringTable.get(-30077));
      result = true;
    }

    if (!SqlExecutor.hasRows(sql2)) {
      SqlExecutor.execute(sql6);
      log.info(StringTable.get(11138));
      result = true;
    }

    if (!SqlExecutor.hasRows(surveyName)) {
      SqlExecutor.execute(sql7);
      log.info(StringTable.get(11171));
      result = true;
    }

    if (!result)
      log.info(StringTable.get(7180));

    return result;
  }

  protected boolean checkProcedures(Connection conn) throws Exception {
    // Twelve steps: six tryExecute probes (name1 to name6) followed by six hasRows probes. The
    // statements run are sql5, sql6, proc1 to proc8, rows6 and sql7, in that order, so each if
    // shows the pairing and the names do not.
    boolean created = false;

    String name1 = StringTable.get(8464);
    String name2 = StringTable.get(8503);
    String name3 = StringTable.get(8542);
    String name4 = StringTable.get(8573);
    String name5 = StringTable.get(8609);
    String name6 = StringTable.get(8632);
    String rows1 = StringTable.get(-32035);
    String rows2 = StringTable.get(-31970);
    String rows3 = StringTable.get(-31905);
    String rows4 = StringTable.get(-31847);
    String sql1 = StringTable.get(-31784);
    String sql2 = StringTable.get(8669);
    String proc1 = StringTable.get(-31733);
    String proc2 = StringTable.get(-31572);
    String proc3 = StringTable.get(-31444);
    String proc4 = StringTable.get(-31230);
    String proc5 = StringTable.get(-31025);
    String proc6 = StringTable.get(-30902);
    String proc7 = StringTable.get(-30768);
    String proc8 = StringTable.get(-30687);

    String rows6 = StringTable.get(-30594);

    String sql5 = StringTable.get(9785);

    String sql6 = StringTable.get(-30535);
    String sql7 = StringTable.get(9910);

    if (!SqlExecutor.tryExecute(name1)) {
      SqlExecutor.execute(sql5);
      log.info(StringTable.get(9964));
      created = true;
    }

    if (!SqlExecutor.tryExecute(name2)) {
      SqlExecutor.execute(sql6);
      log.info(StringTable.get(10020));
      created = true;
    }

    if (!SqlExecutor.tryExecute(name3)) {
      SqlExecutor.execute(proc1);
      log.info(StringTable.get(10076));
      created = true;
    }

    if (!SqlExecutor.tryExecute(name4)) {
      SqlExecutor.execute(proc2);
      log.info(StringTable.get(10115));
      created = true;
    }

    if (!SqlExecutor.tryExecute(name5)) {
      SqlExecutor.execute(proc3);
      log.info(StringTable.get(10159));
      created = true;
    }

    if (!SqlExecutor.tryExecute(name6)) {
      SqlExecutor.execute(proc4);
      log.info(StringTable.get(10190));
      created = true;
    }

    if (!SqlExecutor.hasRows(rows1)) {
      SqlExecutor.execute(proc5);
      log.info(StringTable.get(10235));
      created = true;
    }

    if (!SqlExecutor.hasRows(rows2)) {
      SqlExecutor.execute(proc6);
      log.info(StringTable.get(10268));
      created = true;
    }

    if (!SqlExecutor.hasRows(rows3)) {
      SqlExecutor.execute(proc7);
      log.info(StringTable.get(10301));
      created = true;
    }

    if (!SqlExecutor.hasRows(rows4)) {
      SqlExecutor.execute(proc8);
      log.info(StringTable.get(10333));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql1)) {
      SqlExecutor.execute(rows6);
      log.info(StringTable.get(10370));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql2)) {
      SqlExecutor.execute(sql7);
      log.info(StringTable.get(10395));
      created = true;
    }

    if (!created)
      log.info(StringTable.get(7180));

    return created;
  }

  protected boolean checkGrants(Connection conn) throws Exception {
    // Twelve steps that mix tryExecute, isFlagSet and hasRows probes. Two of the statements are
    // inline CREATE TABLE text in SQL Server syntax (bracketed names, ntext, ON [PRIMARY]
    // TEXTIMAGE_ON [PRIMARY]); the rest come from StringTable.
    boolean created = false;

    String name1 = StringTable.get(7202);
    String name2 = StringTable.get(7236);
    String name3 = StringTable.get(31942);
    // name4 and name5 read the same entries (32021, 32107) that checkUsers uses as sql1 and sql2.
    String name4 = StringTable.get(32021);
    String name5 = StringTable.get(32107);
    String name6 = StringTable.get(32172);
    String table1 = StringTable.get(32237);
    String table2 = StringTable.get(32302);
    String table3 = StringTable.get(32358);
    String sql1 = StringTable.get(32421);
    String sql2 = StringTable.get(7277);
    String sql3 = StringTable.get(7322);
    // Seven columns: NOT NULL ReportAttributeId, AttributeName (30 characters) and ReportId, plus
    // nullable string, long, large-text and float value columns. It runs only when the name1 probe
    // reports false.
    String sql4 = "CREATE TABLE [OPS_ReportAttribute]( \t[ReportAttributeId] [bigint] NOT NULL , \t[AttributeName] [nvarchar] (30) NOT NULL , \t[StringValue] [nvarchar] (255) NULL , \t[LongValue] [bigint] NULL , \t[BigTextValue] [ntext] NULL , \t[FloatValue] [float] NULL , \t[ReportId] [bigint] NOT NULL ) ON [PRIMARY] TEXTIMAGE_ON [PRIMARY] ";
    // Same shape as sql4 with an added NOT NULL ReportElementId, eight columns in all. It runs
    // only when the name2 probe reports false.
    String sql5 = "CREATE TABLE [OPS_ReportElementAttribute]( \t[ReportElementAttributeId] [bigint] NOT NULL , \t[AttributeName] [nvarchar] (30) NOT NULL , \t[StringValue] [nvarchar] (255) NULL , \t[LongValue] [bigint] NULL , \t[BigTextValue] [ntext] NULL , \t[FloatValue] [float] NULL , \t[ReportElementId] [bigint] NOT NULL, \t[ReportId] [bigint] NOT NULL ) ON [PRIMARY] TEXTIMAGE_ON [PRIMARY] ";
    String sql6 = StringTable.get(32484);
    String sql7 = StringTable.get(32594);
    String sql8 = StringTable.get(32718);
    String sql9 = StringTable.get(-32697);
    String sql10 = StringTable.get(-32546);
    String sql11 = StringTable.get(-32416);
    String sql12 = StringTable.get(-32339);
    String sql13 = StringTable.get(-32248);
    String sql14 = StringTable.get(7947);
    String sql15 = StringTable.get(8001);

    if (!SqlExecutor.tryExecute(name1)) {
      SqlExecutor.execute(sql4);
      log.info(StringTable.get(8055));
      created = true;
    }

    if (!SqlExecutor.tryExecute(name2)) {
      SqlExecutor.execute(sql5);
      log.info(StringTable.get(8097));
      created = true;
    }

    if (!SqlExecutor.isFlagSet(name3)) {
      SqlExecutor.execute(sql6);
      log.info(StringTable.get(-32150));
      created = true;
    }

    if (!SqlExecutor.isFlagSet(name4)) {
      SqlExecutor.execute(sql7);
      log.info(StringTable.get(-32096));
      created = true;
    }

    if (!SqlExecutor.hasRows(name5)) {
      SqlExecutor.execute(sql8);
      log.info(StringTable.get(8146));
      created = true;
    }

    if (!SqlExecutor.hasRows(name6)) {
      SqlExecutor.execute(sql9);
      log.info(StringTable.get(8179));
      created = true;
    }

    if (!SqlExecutor.hasRows(table1)) {
      SqlExecutor.execute(sql10);
      log.info(StringTable.get(8212));
      created = true;
    }

    if (!SqlExecutor.hasRows(table2)) {
      SqlExecutor.execute(sql11);
      log.info(StringTable.get(8245));
      created = true;
    }

    if (!SqlExecutor.hasRows(table3)) {
      SqlExecutor.execute(sql12);
      log.info(StringTable.get(8275));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql1)) {
      SqlExecutor.execute(sql13);
      log.info(StringTable.get(8312));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql2)) {
      SqlExecutor.execute(sql14);
      log.info(StringTable.get(8349));
      created = true;
    }

    if (!SqlExecutor.hasRows(sql3)) {
      SqlExecutor.execute(sql15);
      log.info(StringTable.get(8403));
      created = true;
    }

    if (!created)
      log.info(StringTable.get(7180));

    return created;
  }

  protected boolean checkCharsets(Connection conn) throws Exception {
    // Eight steps. flag1 and flag2 go to isFlagSet, name1 and table4 to tryExecute, and the rest
    // to hasRows. They run in the order of the if blocks, not the order of declaration: table5 is
    // checked before table4, and table3 is checked last.
    boolean created = false;

    String flag1 = StringTable.get(30973);
    String name1 = StringTable.get(6139);
    String flag2 = StringTable.get(31047);

    String table1 = StringTable.get(31130);
    String table2 = StringTable.get(31195);
    String table3 = StringTable.get(6177);
    String table4 = StringTable.get(6222);
    String table5 = StringTable.get(6257);

    String temp1 = StringTable.get(31260);

    // Inline statement for an eight-column page attribute table. It runs only when the name1 probe
    // reports false.
    String sql1 = "CREATE TABLE [OPS_SurveyPageAttribute]( \t\tSurveyPageAttributeId BIGINT NOT NULL, \t\tAttributeName [nvarchar](30) NOT NULL, \t\tStringValue [nvarchar](255) NULL, \t\tLongValue BIGINT NULL, \t\tBigTextValue text NULL, \t\tFloatValue float NULL, \t\tSurveyPageId BIGINT NOT NULL, \t\tSurveyId BIGINT NOT NULL ) ON [PRIMARY] ";
    String sql2 = StringTable.get(31390);
    String sql3 = StringTable.get(31508);
    String sql4 = StringTable.get(31646);
    String sql5 = StringTable.get(6828);
    String sql6 = StringTable.get(31772);
    String sql7 = StringTable.get(6776);

    if (!SqlExecutor.isFlagSet(flag1)) {
      SqlExecutor.execute(temp1);
      log.info(StringTable.get(6882));
      created = true;
    }

    if (!SqlExecutor.tryExecute(name1)) {
      SqlExecutor.execute(sql1);
      log.info(StringTable.get(6924));
      created = true;
    }

    if (!SqlExecutor.isFlagSet(flag2)) {
      SqlExecutor.execute(sql2);
      log.info(StringTable.get(31891));
      created = true;
    }

    if (!SqlExecutor.hasRows(table1)) {
      SqlExecutor.execute(sql3);
      log.info(StringTable.get(6970));
      created = true;
    }

    if (!SqlExecutor.hasRows(table2)) {
      SqlExecutor.execute(sql4);
      log.info(StringTable.get(7003));
      created = true;
    }

    if (!SqlExecutor.hasRows(table5)) {
      SqlExecutor.execute(sql6);
      log.info(StringTable.get(7036));
      created = true;
    }

    if (!SqlExecutor.tryExecute(table4)) {
      SqlExecutor.execute(sql7);
      log.info(StringTable.get(7070));
      created = true;
    }

    if (!SqlExecutor.hasRows(table3)) {
      SqlExecutor.execute(sql5);
      log.info(StringTable.get(7122));
      created = true;
    }

    if (!created)
      log.info(StringTable.get(7180));

    return created;
  }

  protected boolean checkCollations(Connection conn) throws Exception {
    // Twenty-six steps. The first five use tryExecute, the next three isFlagSet, the next
    // seventeen hasRows, and the last tryExecute again. Names such as sql1, table22 and out4 do
    // not tell probe from statement: sql1 is the probe for table22, group1 for table24, and
    // table11 for out4.
    boolean modified = false;

    String user1 = StringTable.get(25661);
    String sql1 = StringTable.get(25692);
    String user2 = StringTable.get(25736);
    String sql2 = StringTable.get(25772);
    String group1 = StringTable.get(25814);
    String sql3 = StringTable.get(25849);
    String table1 = StringTable.get(25923);
    String table2 = StringTable.get(26002);
    String table3 = StringTable.get(26087);
    String table5 = StringTable.get(26152);
    String table6 = StringTable.get(26217);
    String table7 = StringTable.get(26282);
    String table8 = StringTable.get(26347);
    String table9 = StringTable.get(26412);
    String table10 = StringTable.get(26477);
    String table11 = StringTable.get(26542);
    String table12 = StringTable.get(26600);
    String table13 = StringTable.get(26660);
    String table14 = StringTable.get(26718);
    String table15 = StringTable.get(26778);
    String table16 = StringTable.get(26838);
    String table17 = StringTable.get(26900);
    String table18 = StringTable.get(26962);
    String table19 = StringTable.get(27007);
    String table20 = StringTable.get(27052);
    String table21 = StringTable.get(27097);
    // Inline nine-column filter table with NOT NULL id, name, type and ReportId columns. It runs
    // when the user1 probe reports false.
    String sql6 = "CREATE TABLE [OPS_ReportFilter] ( \t[ReportFilterId] [bigint] NOT NULL , \t[ReportFilterName] [nvarchar] (100) NOT NULL , \t[ReportFilterType] [int] NOT NULL , \t[StartDate] [bigint] NULL , \t[StopDate] [bigint] NULL , \t[CompletedStatus] [int] NULL , \t[InvitationStatus] [int] NULL , \t[LastUpdated] [bigint] NULL , \t[ReportId] [bigint] NOT NULL ) ON [PRIMARY] ";
    String table22 = StringTable.get(27135);
    String table23 = StringTable.get(27278);
    // Inline eleven-column condition option table with NOT NULL id, QuestionConditionId and
    // QuestionId. It runs when the sql2 probe reports false.
    String sql7 = "CREATE TABLE [OPS_QuestionConditionOption] ( \t[QuestionConditionOptionId] [bigint] NOT NULL , \t[Position1] [int] NULL , \t[Position2] [int] NULL , \t[TagFieldPosition] [int] NULL , \t[TextValue] [nvarchar] (255) NULL , \t[LongValue1] [bigint] NULL , \t[LongValue2] [bigint] NULL , \t[DoubleValue1] [float] NULL , \t[DoubleValue2] [float] NULL , \t[QuestionConditionId] [bigint] NOT NULL , \t[QuestionId] [bigint] NOT NULL ) ON [PRIMARY] ";
    String table24 = StringTable.get(27518);

    String temp2 = StringTable.get(27639);

    String temp3 = StringTable.get(27791);

    String temp4 = StringTable.get(27956);

    String temp5 = StringTable.get(28093);

    String temp6 = StringTable.get(28223);

    String temp7 = StringTable.get(28385);

    String temp8 = StringTable.get(28504);

    String temp9 = StringTable.get(28668);

    String temp10 = StringTable.get(28817);

    String temp11 = StringTable.get(28939);

    String temp12 = StringTable.get(29073);

    String out1 = StringTable.get(29127);

    String out2 = StringTable.get(29181);

    String out3 = StringTable.get(29235);

    String out4 = StringTable.get(29293);

    String temp13 = StringTable.get(29369);

    String temp14 = StringTable.get(29466);

    String temp15 = StringTable.get(29549);

    String temp16 = StringTable.get(29650);

    String temp17 = StringTable.get(29742);

    String temp18 = StringTable.get(29826);

    if (!SqlExecutor.tryExecute(user1)) {
      SqlExecutor.execute(sql6);
      log.info(StringTable.get(29914));
      modified = true;
    }

    if (!SqlExecutor.tryExecute(sql1)) {
      SqlExecutor.execute(table22);
      log.info(StringTable.get(29953));
      modified = true;
    }

    if (!SqlExecutor.tryExecute(group1)) {
      SqlExecutor.execute(table24);
      log.info(StringTable.get(30005));
      modified = true;
    }

    if (!SqlExecutor.tryExecute(user2)) {
      SqlExecutor.execute(table23);
      log.info(StringTable.get(30048));
      modified = true;
    }

    if (!SqlExecutor.tryExecute(sql2)) {
      SqlExecutor.execute(sql7);
      log.info(StringTable.get(30092));
      modified = true;
    }

    if (!SqlExecutor.isFlagSet(sql3)) {
      SqlExecutor.execute(temp4);
      log.info(StringTable.get(30142));
      modified = true;
    }

    if (!SqlExecutor.isFlagSet(table1)) {
      SqlExecutor.execute(temp2);
      log.info(StringTable.get(30188));
      modified = true;
    }

    if (!SqlExecutor.isFlagSet(table2)) {
      SqlExecutor.execute(temp3);
      log.info(StringTable.get(30237));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table3)) {
      SqlExecutor.execute(temp5);
      log.info(StringTable.get(30287));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table5)) {
      SqlExecutor.execute(temp6);
      log.info(StringTable.get(30320));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table6)) {
      SqlExecutor.execute(temp7);
      log.info(StringTable.get(30353));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table7)) {
      SqlExecutor.execute(temp8);
      log.info(StringTable.get(30386));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table8)) {
      SqlExecutor.execute(temp9);
      log.info(StringTable.get(30419));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table9)) {
      SqlExecutor.execute(temp10);
      log.info(StringTable.get(30452));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table10)) {
      SqlExecutor.execute(temp11);
      log.info(StringTable.get(30485));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table13)) {
      SqlExecutor.execute(temp14);
      log.info(StringTable.get(30518));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table14)) {
      SqlExecutor.execute(temp15);
      log.info(StringTable.get(30550));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table15)) {
      SqlExecutor.execute(temp16);
      log.info(StringTable.get(30584));
      modified = true;
    }

    // Steps follow the if blocks, not the numbering of the variables: table12, then table11, then
    // table16 come after table15.
    if (!SqlExecutor.hasRows(table12)) {
      SqlExecutor.execute(temp13);
      log.info(StringTable.get(30618));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table11)) {
      SqlExecutor.execute(out4);
      log.info(StringTable.get(30652));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table16)) {
      SqlExecutor.execute(temp17);
      log.info(StringTable.get(30684));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table17)) {
      SqlExecutor.execute(temp18);
      log.info(StringTable.get(30720));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table18)) {
      SqlExecutor.execute(temp12);
      log.info(StringTable.get(30756));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table19)) {
      SqlExecutor.execute(out1);
      log.info(StringTable.get(30810));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table20)) {
      SqlExecutor.execute(out2);
      log.info(StringTable.get(30864));
      modified = true;
    }

    if (!SqlExecutor.tryExecute(table21)) {
      SqlExecutor.execute(out3);
      log.info(StringTable.get(30918));
      modified = true;
    }

    if (!modified)
      log.info(StringTable.get(7180));

    return modified;
  }

  protected boolean checkSettings(Connection conn) throws Exception {
    // Six steps. The inline attribute statement creates a seven-column system attribute table when
    // the table1 probe reports false. table4 and globalName are tryExecute probes, name is an
    // isFlagSet probe, and table2 and table3 are hasRows probes.
    boolean modified = false;

    String table1 = StringTable.get(24622);

    String name = StringTable.get(24656);
    String table2 = StringTable.get(24734);
    String table3 = StringTable.get(24799);
    String table4 = StringTable.get(24844);

    String globalName = StringTable.get(24880);
    String attribute = "CREATE TABLE [OPS_SystemAttribute](\t\t[SystemAttributeId] [bigint] NOT NULL,\t\t[AttributeName] [nvarchar] (30) NOT NULL,\t\t[StringValue] [nvarchar] (255) NULL,\t\t[LongValue] [bigint] NULL,\t\t[BigTextValue] [text] NULL,\t\t[FloatValue] [float] NULL,\t\t[SystemInfoId] [bigint] NOT NULL) ON [PRIMARY] TEXTIMAGE_ON [PRIMARY]";
    String sql1 = StringTable.get(24920);
    String sql2 = StringTable.get(25071);
    String sql3 = StringTable.get(25211);
    String sql4 = StringTable.get(25265);
    String sql5 = StringTable.get(25318);

    if (!SqlExecutor.tryExecute(table1)) {
      SqlExecutor.execute(attribute);
      log.info(StringTable.get(25375));
      modified = true;
    }

    if (!SqlExecutor.isFlagSet(name)) {
      SqlExecutor.execute(sql1);
      log.info(StringTable.get(25417));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table2)) {
      SqlExecutor.execute(sql2);
      log.info(StringTable.get(25464));
      modified = true;
    }

    if (!SqlExecutor.hasRows(table3)) {
      SqlExecutor.execute(sql3);
      log.info(StringTable.get(25497));
      modified = true;
    }

    if (!SqlExecutor.tryExecute(table4)) {
      SqlExecutor.execute(sql4);
      log.info(StringTable.get(25551));
      modified = true;
    }

    if (!SqlExecutor.tryExecute(globalName)) {
      SqlExecutor.execute(sql5);
      log.info(StringTable.get(25604));
      modified = true;
    }

    if (!modified)
      log.info(StringTable.get(7180));

    return modified;
  }

  protected boolean checkViews(Connection conn) throws Exception {
    // Three tryExecute probes, each paired with the statement declared in the same position: view1
    // with temp1, and so on.
    boolean created = false;

    String view1 = StringTable.get(24177);
    String view2 = StringTable.get(24212);
    String view3 = StringTable.get(24252);

    String temp1 = StringTable.get(24292);
    String temp2 = StringTable.get(24344);
    String temp3 = StringTable.get(24400);

    if (!SqlExecutor.tryExecute(view1)) {
      SqlExecutor.execute(temp1);
      log.info(StringTable.get(24456));
      created = true;
    }

    if (!SqlExecutor.tryExecute(view2)) {
      SqlExecutor.execute(temp2);
      log.info(StringTable.get(24508));
      created = true;
    }

    if (!SqlExecutor.tryExecute(view3)) {
      SqlExecutor.execute(temp3);
      log.info(StringTable.get(24565));
      created = true;
    }

    if (!created)
      log.info(StringTable.get(7180));

    return created;
  }

  // Help methods

  protected boolean addColumn(String type_or_src, String table, String text_sql) throws Exception {
    // Builds the statement by concatenating entry 5326, the first argument, 15793, the table, 1594
    // and the definition. Returns true or throws; it logs only after execute returns.
    SqlExecutor.execute(StringTable.get(5326) + type_or_src + StringTable.get(15793) + table + StringTable.get(1594) + text_sql);
    String doneStr = StringTable.get(6104) + table + StringTable.get(6115) + type_or_src + StringTable.get(5262);
    log.info(doneStr);
    return true;
  }

  protected boolean dropObject(String type, String table) throws Exception {
    // Catches every Exception from the execute and the log call, so a failure returns false
    // instead of throwing. The callers in createTables and verifyConditionColumns ignore this
    // value and carry on.
    boolean modified = false;
    String sql = StringTable.get(24158) + type + StringTable.get(24171) + table + StringTable.get(24175);
    try {
      SqlExecutor.execute(sql);
      String doneStr = StringTable.get(5316) + table + StringTable.get(6081) + type + StringTable.get(4912);
      log.info(doneStr);
      modified = true;
    } catch (Exception e) {
      // Ignore error
    }
    return modified;
  }

  protected boolean renameObject(String type, String table) throws Exception {
    // Same error-swallowing pattern as dropObject, with the statement built from 5326, the type,
    // 6063 and the table. Entry 5326 is also the leading text in addColumn and addObject.
    boolean modified = false;
    String sql = StringTable.get(5326) + type + StringTable.get(6063) + table;
    try {
      SqlExecutor.execute(sql);
      String doneStr = StringTable.get(5413) + table + StringTable.get(6081) + type + StringTable.get(4912);
      log.info(doneStr);
      modified = true;
    } catch (Exception e) {
      // Ignore error
    }
    return modified;
  }

  // The suffix is appended only when secondPhase is false
  private boolean addObject(String type, String table, String def, boolean secondPhase) throws Exception {
    // The statement is built from 5326, type, 5928, table, 1594 and def. Every call in
    // createTables and verifyConditionColumns passes false, so only createTable, through
    // SurveyConfig.isEnabled(), can leave the suffix off. Unlike dropObject, this method does not
    // catch, so a failure aborts the calling check.
    String sql = StringTable.get(5326) + type + StringTable.get(5928) + table + StringTable.get(1594) + def;
    if (!secondPhase)
      sql += StringTable.get(5957);
    SqlExecutor.execute(sql);
    // The log line includes the full definition text that was passed in.
    String doneStr = StringTable.get(5967) + table + StringTable.get(5978) + type + StringTable.get(5983) + def;
    log.info(doneStr);
    return true;
  }

  protected boolean alterObject(String type, String table) throws Exception {
    // Puts the type and table between entries 24136, 24153 and 4822. Returns true or throws; it
    // logs only after execute returns.
    SqlExecutor.execute(StringTable.get(24136) + type + StringTable.get(24153) + table + StringTable.get(4822));
    log.info(StringTable.get(4902) + type + StringTable.get(5846) + table);
    return true;
  }

  protected boolean setColumnFlag(String table, String column, boolean flag) throws Exception {
    // Lists the table's columns with query 24110 plus the table name and finds the first row whose
    // first field equals column exactly. It then tests whether the lowercased second field
    // contains entry 24129. Returns true when that test equals flag; returns false when it
    // differs, when the column is absent, or on SQLException. For example, flag false with no
    // match returns true, but flag false with the column missing returns false.
    boolean exists = false;

    String sql = StringTable.get(24110) + table;

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // Uses a new pooled connection, not the Connection the check methods receive. The finally
      // block closes it even when the loop returns early.
      conn = ConnectionPoolManager.openConnection();
      stmt = conn.prepareStatement(sql);
      rs = stmt.executeQuery();
      while (rs.next()) {
        String name = rs.getString(1);
        String typeNam = rs.getString(2);
        if (name.equals(column)) {
          // Reset for the matching row, but only the first match is examined, because every path
          // inside this branch returns.
          exists = false;
          // Only the type name is lowercased, so entry 24129 can match only if it is lowercase
          // itself.
          int pos = typeNam.toLowerCase().indexOf(StringTable.get(24129));
          if (pos != -1)
            exists = true;
          if (exists && flag) {
            return true; // Ok
          } else if (!exists && !flag) {
            return true; // Ok
          }
          return false;
        }
      }
    } catch (SQLException e) {
      // A query failure gives false, the same answer as a mismatch, so callers cannot tell the two
      // apart.
      return false;
    } finally {
      // Close JDBC objects
      if (rs != null)
        rs.close();
      // Closes run in reverse order of opening. If one throws, that exception leaves the method in
      // place of the pending return value, and the later closes are skipped.
      if (stmt != null)
        stmt.close();
      if (conn != null)
        conn.close();
    }

    // Reached only when no row matched column, and exists is still false at that point.
    return exists;
  }

  // External methods

  protected boolean createTable(SurveyConfig config) throws Exception {
    // Maps SurveyConfig onto addObject by position: getName as type, getTitle as table,
    // getBasePath as the definition and isEnabled as secondPhase. An enabled config therefore
    // builds the statement without the suffix.
    return addObject(config.getName(), config.getTitle(), config.getBasePath(), config.isEnabled());
  }

  protected boolean addForeignKey(String refTable, String refField, String table, String field, String onDelete) throws Exception {
    // Passes all five arguments, in the same order, to SqlExecutor.transformColumn and returns its
    // result.
    return SqlExecutor.transformColumn(refTable, refField, table, field, onDelete);
  }
}
