/*
 * Brings a survey database schema up to date in numbered steps. upgrade receives the version
 * already reached and runs every step with a higher number, in ascending order. After each step
 * returns normally, upgrade passes that step's number to SqlExecutor.deleteById. Subclasses supply
 * the SQL fragments (the six String getters) and the object-level operations (addColumn,
 * setColumnFlag, dropObject and the rest), and this class combines them with StringTable keys and
 * SqlExecutor calls. Most checks pass generated SQL to insertIfNotExists, call ensureRecord and
 * tryUpdateSchema, then test a flag and fall back to createIndex, folding every reported change
 * into one boolean. Later steps and helpers name objects that earlier ones create, so call order
 * matters.
 */
package app.schema;

import strings.StringTable;
import app.survey.store.ConnectionPoolManager;
import app.survey.store.SequenceIdAllocator;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Subclasses must provide the getters and the abstract operations. The step methods that only
 * return true can be overridden, and upgrade calls whichever versions exist.
 */
public abstract class BaseSchemaCheck {
  /**
   * One logger shared by every method here, for the step banners in upgrade, the repair messages
   * in createTables and the batch counts in updateBatch.
   */
  private static final Logger logger = Logger.getLogger(StringTable.get(3831));
  /**
   * Step numbers that upgrade compares with its version argument using <, so a database that has
   * reached N skips step N and every earlier step. VERSION_18 and VERSION_19 are private and the
   * rest are visible to subclasses.
   */
  protected static final int VERSION_7 = 7;
  protected static final int VERSION_8 = 8;
  protected static final int VERSION_9 = 9;
  protected static final int VERSION_10 = 10;
  protected static final int VERSION_11 = 11;
  protected static final int VERSION_12 = 12;
  protected static final int VERSION_13 = 13;
  protected static final int VERSION_14 = 14;
  protected static final int VERSION_15 = 15;
  protected static final int VERSION_16 = 16;
  protected static final int VERSION_17 = 17;
  private static final int VERSION_18 = 18;
  private static final int VERSION_19 = 19;

  /**
   * Leading fragment of every generated statement: each SQL-building StringBuffer in this class
   * starts with it before appending StringTable pieces and the other getters.
   */
  public abstract String getTablePrefix();

  /**
   * Spliced into generated SQL and also passed as the definition argument of most addColumn calls,
   * and as item definitions in both SurveyConfig builders.
   */
  public abstract String getTableName();

  /**
   * Spliced into generated SQL, used as the definition for two of the columns checkAllConstraints
   * adds, and as item definitions in both SurveyConfig builders.
   */
  public abstract String getColumnName();

  /**
   * Usually joined with a StringTable suffix, to form an addColumn definition or the title of the
   * configuration built by buildStackTraceConfig, and used on its own inside many generated
   * statements.
   */
  public abstract String getIndexName();

  /**
   * Read in only two places: as the definition of the second column checkNames adds, and inside
   * the SQL that checkIdentity builds.
   */
  public abstract String getForeignKeyName();

  /**
   * Used as the definition of the last column checkColumnDefinitions adds, as buildStringConfig's
   * title and as its item for key 15260, and inside the SQL of several row-check helpers.
   */
  public abstract String getColumnType();

  // Runs every step newer than the given version and records each finished step.
  protected boolean upgrade(int version) throws Exception {
    // A single pooled connection for the whole run. Only the step methods receive it, and of those
    // only createTables uses it here. The finally block closes it whether the steps finish or
    // throw.
    Connection connection = null;
    // Stays false only when no step runs, that is when version is 19 or higher. checkReadiness,
    // step 19, always returns true, so any version below 19 ends with true unless a step throws.
    boolean changed = false;
    try {
      connection = ConnectionPoolManager.openConnection();
      logger.debug(new StringBuffer().append(StringTable.get(-2570)).append(version).toString());
      // Step 7 runs five checks in a fixed order. The fold !changed1 && !changed ? false : true is
      // the same as changed1 || changed: for example, changed1 false and changed true gives true,
      // and only two falses give false.
      if (version < VERSION_7){
        logger.info(StringTable.get(-2524));
        boolean changed1 = checkSettings(connection);
        changed = !changed1 && !changed? false: true;
        logger.info(StringTable.get(-2489));
        changed1 = checkExtensions(connection);
        changed = !changed1 && !changed? false: true;
        logger.info(StringTable.get(-2461));
        changed1 = checkCollations(connection);
        changed = !changed1 && !changed? false: true;
        logger.info(StringTable.get(-2433));
        changed1 = checkCharsets(connection);
        changed = !changed1 && !changed? false: true;
        logger.info(StringTable.get(-2405));
        changed1 = checkGrants(connection);
        changed = changed1 || changed;
        // Reached only when all five checks returned normally. An exception skips this call and
        // every later step, so the numbers of this step and the later ones are never passed on
        // during that run.
        SqlExecutor.deleteById(VERSION_7);
      }
      // Every block from here has the same shape: log a banner, run one check with the shared
      // connection, or its result into changed, then pass the step number to
      // SqlExecutor.deleteById. For example, version 15 runs only steps 16, 17, 18 and 19.
      if (version < VERSION_8) {
        logger.info(StringTable.get(-2377));
        boolean changed1 = checkProcedures(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_8);
      }
      if (version < VERSION_9) {
        logger.info(StringTable.get(-2351));
        boolean changed1 = checkUsers(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_9);
      }
      if (version < VERSION_10){
        logger.info(StringTable.get(-2323));
        boolean changed1 = checkSequenceRows(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_10);
      }
      if (version < VERSION_11){
        logger.info(StringTable.get(-2292));
        boolean changed1 = checkTriggers(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_11);
      }
      if (version < VERSION_12){
        logger.info(StringTable.get(-2260));
        boolean changed1 = checkIndexRows(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_12);
      }
      if (version < VERSION_13){
        logger.info(StringTable.get(-2234));
        boolean changed1 = checkViews(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_13);
      }
      // Step 14 is createTables. When setColumnFlag returns false for an object, it drops the
      // object and rebuilds it, and it copies rows using the shared connection.
      if (version < VERSION_14){
        logger.info(StringTable.get(-2206));
        boolean changed1 = createTables(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_14);
      }
      if (version < VERSION_15){
        logger.info(StringTable.get(-2178));
        boolean changed1 = checkLinks(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_15);
      }
      // checkSchema runs as step 16, before checkForeignKeys in step 17. checkNames and
      // checkTypes, which step 17 calls, add columns to objects that checkNamedRows and
      // checkTriggerRow pass to insertIfNotExists inside checkSchema.
      if (version < VERSION_16){
        logger.info(StringTable.get(-2149));
        boolean changed1 = checkSchema(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_16);
      }
      if (version < VERSION_17){
        logger.info(StringTable.get(-2115));
        boolean changed1 = checkForeignKeys(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_17);
      }
      // Step 18 adds at most one column. checkColumns only assigns its result, so an existing
      // column contributes false.
      if (version < VERSION_18){
        logger.info(StringTable.get(-2081));
        boolean changed1 = checkColumns(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_18);
      }
      // Step 19 blocks in waitForReady until a batch copy finishes within its time limit. That
      // copy opens its own pooled connections, not the one opened here.
      if (version < VERSION_19) {
        logger.info(StringTable.get(-2047));
        boolean changed1 = checkReadiness(connection);
        changed = changed1 || changed;
        SqlExecutor.deleteById(VERSION_19);
      }
    }
    catch(Exception e){
      // Rethrown unchanged, so callers see the step's original exception while the finally block
      // still closes the connection.
      throw e;
    }
    finally {
      if (connection != null) {
        connection.close();
      }
    }
    return changed;
  }

  /**
   * Passes one flag through the row-check helpers in a fixed order. Each helper takes the flag so
   * far and returns it combined with its own changes; checkColumnDefinitions may replace it
   * instead. Order matters because later helpers name, in tryUpdateSchema, objects that earlier
   * helpers pass to insertIfNotExists. For example, checkSequenceRow creates key -10003 before
   * checkViewRow, checkSettingRow, checkCellRows, checkRowCounts and checkOwnership refer to it.
   * The connection argument is not used.
   */
  protected boolean checkSchema(Connection connection) throws Exception {
    boolean pending = false;
    boolean changed;
    // These first helpers handle objects that no other helper here refers to. Several of them test
    // two flags each, passing false to setColumnFlag for one and true for the other.
    pending = checkNullable(pending);
    pending = checkUnique(pending);
    pending = checkIndexRows2(pending);
    pending = checkDefaults2(pending);
    pending = checkForeignKeyRows(pending);
    pending = checkTableRows(pending);
    pending = checkSequenceRow(pending);
    pending = checkViewRow(pending);
    pending = checkSettingRow(pending);
    pending = checkTriggerRow(pending);
    pending = checkSettingsTable(pending);
    pending = checkCellRows(pending);
    pending = checkNamedRows(pending);
    pending = checkKeyReferences(pending);
    pending = checkRowCounts(pending);
    pending = checkOwnership(pending);
    pending = checkPrivilegeRows(pending);
    pending = checkTableGrants(pending);
    pending = checkSequenceLinkRows(pending);
    pending = checkStringRows(pending);
    pending = checkIdentity(pending);
    pending = checkColumnDefinitions(pending);
    pending = checkSequenceData(pending);
    // isPending is the left operand, so its copy always runs, even when pending is already true.
    // checkTableExists receives the combined flag and can only change it to true.
    changed = checkTableExists(isPending() || pending);
    // Adds up to six columns to the object under key 15240. checkDefaults2 and checkForeignKeyRows
    // have already named that key in their tryUpdateSchema calls.
    changed = checkAllConstraints(changed);
    // Each check below adds a column only when checkExists reports it missing, so a repeated run
    // leaves existing columns alone. Each result is or'ed into changed, with addColumn as the left
    // operand so it always runs.
    if (!SqlExecutor.checkExists(StringTable.get(15337),StringTable.get(-2630))){
      changed = addColumn(StringTable.get(15337),StringTable.get(-2630),new StringBuffer().append(getIndexName()).append(StringTable.get(-2609)).toString()) || changed;
    }
    // A display size below 255 for the column under -7234 makes createTable run with
    // buildStackTraceConfig, which describes that same table and column. For example, a size of
    // 100 leads to createTable, while 255 or more skips it.
    if (SqlExecutor.getColumnDisplaySize2(StringTable.get(-23840),StringTable.get(-7234))<255){
      changed = createTable(buildStackTraceConfig()) || changed;
    }
    // These two columns share the definition suffix -2595 but go to different tables.
    if (!SqlExecutor.checkExists(StringTable.get(23961),StringTable.get(-2604))){
      changed = addColumn(StringTable.get(23961), StringTable.get(-2604), new StringBuffer().append(getIndexName()).append(StringTable.get(-2595)).toString()) || changed;
    }
    if (!SqlExecutor.checkExists(StringTable.get(-23073),StringTable.get(-2588))){
      changed = addColumn(StringTable.get(-23073), StringTable.get(-2588), new StringBuffer().append(getIndexName()).append(StringTable.get(-2595)).toString()) || changed;
    }
    // Any type code other than -1 or 2005 makes createTable run with buildStringConfig, whose base
    // path is the same column key 15260. Either of those two codes leaves the table untouched.
    int type = SqlExecutor.getColumnType2(StringTable.get(-23387),StringTable.get(15260));
    if (!(type == -1 || type == 2005 )){
      changed = createTable(buildStringConfig()) || changed;
    }
    return changed;
  }

  /**
   * Always returns true when it completes: finishStep returns true whatever happens, and every
   * later line only ors into changed. The column helpers get changed as their starting value, but
   * each may replace it with its own addColumn result. The final or with changed restores any
   * earlier true.
   */
  protected boolean checkForeignKeys(Connection connection) throws Exception {
    boolean changed = false;
    // addForeignKey takes table, column, foreign table, foreign column and key name, the same
    // five-key shape that tryUpdateSchema and Option receive elsewhere.
    changed = addForeignKey(StringTable.get(15206),StringTable.get(15117),StringTable.get(-14679),StringTable.get(-2640),StringTable.get(-2634)) || changed;
    changed = checkDefaultRows(changed) || changed;
    changed = finishStep(changed) || changed;
    changed = checkNames(changed) || changed;
    // Written with the ternary fold, which is the same as checkTypes(changed) || changed.
    changed = !checkTypes(changed) && !changed? false: true;
    // Key -10003 is the object that checkSequenceRow passes to insertIfNotExists in step 16. Key
    // -7771 is the first argument checkSequenceRow gives to tryUpdateSchema.
    changed = renameObject(StringTable.get(-10003),StringTable.get(-7771)) || changed;
    return changed;
  }

  /**
   * Returns addColumn's result when the column under -2649 is missing, and false when it already
   * exists. The definition is getIndexName plus the -7228 suffix, the same one
   * buildStackTraceConfig uses for its title.
   */
  protected boolean checkColumns(Connection connection) throws Exception {
    boolean changed = false;
    if (!SqlExecutor.checkExists(StringTable.get(15457),StringTable.get(-2649))){
     changed = addColumn(StringTable.get(15457), StringTable.get(-2649), new StringBuffer().append(getIndexName()).append(StringTable.get(-7228)).toString());
    }
    return changed;
  }

  /**
   * waitForReady returns only true, so this step always reports a change. The connection argument
   * is unused.
   */
  protected boolean checkReadiness(Connection connection) throws Exception {
    boolean changed = false;
    changed = waitForReady() || changed;
    return changed;
  }

  /**
   * Ignores its argument, runs one fixed statement through SqlExecutor.execute and returns true. A
   * failing statement ends the step with an exception rather than a false result.
   */
  private boolean finishStep(boolean pending) throws Exception {
    SqlExecutor.execute (StringTable.get(-2819));
    return true;
  }

  /**
   * Adds up to seven columns to the object under key -24170, each only when checkExists reports it
   * missing. pending is assigned, not or'ed, so the value passed in survives only when no column
   * is missing; otherwise the last addColumn that ran decides. For example, true passed in and one
   * missing column whose addColumn returns false gives false.
   */
  private boolean checkColumnDefinitions(boolean pending) throws Exception {
    String table = null;
    String column = null;
    String rename = null;
    table = StringTable.get(-24170);
    column = StringTable.get(-2936);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-2922);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-2908);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-2894);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-2880);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    // Unlike the five columns above, which take getTableName as their definition, this one takes
    // getIndexName plus the -2846 suffix.
    column = StringTable.get(-2866);
    rename = new StringBuffer().append(getIndexName()).append(StringTable.get(-2846)).toString();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    // The last column's definition is getColumnType, the only column here that does not come from
    // the table or index getters.
    column = StringTable.get(-2839);
    rename = getColumnType();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    return pending;
  }

  /**
   * Adds up to six more columns to the same -24170 object that checkColumnDefinitions fills, all
   * with getTableName as the definition. The same assignment rule holds: when any column is
   * missing, the last addColumn result replaces the incoming flag.
   */
  private boolean checkDefaultRows(boolean pending) throws Exception {
    String table = null;
    String column = null;
    String rename = null;
    table = StringTable.get(-24170);
    column = StringTable.get(-3045);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-3026);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-3008);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-2990);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-2972);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-2954);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    return pending;
  }

  /**
   * Adds up to two columns to the object under -9313, which checkNamedRows passes to
   * insertIfNotExists in step 16. The second definition comes from getForeignKeyName, one of only
   * two places that getter is read.
   */
  private boolean checkNames(boolean pending) throws Exception {
    String table = null;
    String column = null;
    String rename = null;
    table = StringTable.get(-9313);
    column = StringTable.get(-3097);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    column = StringTable.get(-3071);
    rename = getForeignKeyName();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    return pending;
  }

  /**
   * Adds one column to the object under -8673, which checkTriggerRow creates in step 16. It
   * returns the incoming flag untouched when the column exists, and addColumn's result otherwise.
   */
  private boolean checkTypes(boolean pending) throws Exception {
    String table = null;
    String column = null;
    String rename = null;
    table = StringTable.get(-8673);
    column = StringTable.get(-3109);
    rename = new StringBuffer().append(getIndexName()).append(StringTable.get(-7228)).toString();
    if (!SqlExecutor.checkExists(table,column)){
      pending = addColumn(table,column,rename);
    }
    return pending;
  }

  /**
   * Runs the creation statement only when SqlExecutor.hasRows reports no rows for the existence
   * query. It then logs and returns true; otherwise the incoming flag passes through unchanged.
   */
  private boolean checkTableExists(boolean pending) throws Exception {
    String existsCheck = StringTable.get(-3315);
    String createSql = StringTable.get(-3260);
    if (!SqlExecutor.hasRows(existsCheck)){
      SqlExecutor.execute(createSql);
      logger.info(StringTable.get(-3150));
      pending = true;
    }
    return pending;
  }

  /**
   * Adds up to two columns to the object under -24146. changed is assigned, not or'ed, so when
   * both columns are missing only the second addColumn result counts. When only the first is
   * missing, its result stands.
   */
  protected boolean checkLinks(Connection connection) throws Exception {
    boolean changed = false;
    String table = null;
    String column = null;
    String rename = null;
    table = StringTable.get(-24146);
    column = StringTable.get(-13228);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      changed = addColumn(table,column,rename);
    }
    table = StringTable.get(-24146);
    column = StringTable.get(-3328);
    rename = getTableName();
    if (!SqlExecutor.checkExists(table,column)){
      changed = addColumn(table,column,rename);
    }
    return changed;
  }

  /**
   * Works through a series of objects. For each one, a false result from setColumnFlag starts a
   * repair: the object named by the second key is dropped, rows selected by the key columns are
   * either merged through updateMatching or deleted by id, and tryExecuteSafe is called with the
   * table, the key and a column key. Each tryExecuteSafe result is or'ed into changed. When
   * setColumnFlag returns true, the whole block is skipped.
   */
  protected boolean createTables(Connection connection) throws Exception {
    boolean changed = false;
    // The first two objects pass false to setColumnFlag and repair with createIndex instead of
    // tryExecuteSafe. changed becomes true only when createIndex reports true.
    if (!setColumnFlag(StringTable.get(14942),StringTable.get(22677),false)){
      dropObject(StringTable.get(14942),StringTable.get(-7130));
      if (SqlExecutor.createIndex(StringTable.get(22677),StringTable.get(14942),StringTable.get(15471))){
        changed = true;
      }
    }
    if (!setColumnFlag(StringTable.get(-22845),StringTable.get(-7116),false)){
      dropObject(StringTable.get(-22845),StringTable.get(-7100));
      if (SqlExecutor.createIndex(StringTable.get(-7116),StringTable.get(-22845),StringTable.get(21374))){
        changed = true;
      }
    }
    // Runs only when column -7084 is missing from -23975. It builds a new object, copies rows into
    // it, executes the statement under -23975 and calls alterObject with both objects.
    if (!SqlExecutor.checkExists(StringTable.get(-23975),StringTable.get(-7084))){
      // The definition text comes from the prefix and the getters. insertIfNotExists creates
      // object -6924 from it, and that key is later passed to alterObject together with -23975.
      String selectSql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-7065)).append(StringTable.get(-7038)).append(getTableName()).append(StringTable.get(-7017)).append(StringTable.get(-6994)).append(getTableName()).append(StringTable.get(-11810)).append(StringTable.get(-6981)).append(getColumnName()).append(StringTable.get(-6969)).append(StringTable.get(-6967)).append(getColumnName()).append(StringTable.get(-6969)).append(StringTable.get(-6952)).append(getIndexName()).append(StringTable.get(-6941)).append(StringTable.get(-11630)).append(getIndexName()).append(StringTable.get(-13041)).append(StringTable.get(-6936)).append(getColumnName()).append(StringTable.get(325)).toString();
      SqlExecutor.insertIfNotExists(StringTable.get(-6924),selectSql);
      String sql = StringTable.get(-6899);
      PreparedStatement st1 = null;
      PreparedStatement st2 = null;
      ResultSet rs = null;
      try{
        // The copy runs only when tryExecute on the source query succeeds. Each source row is
        // written with a fresh id and six values copied by position: a long, two ints, two
        // strings, then an int.
        if (SqlExecutor.tryExecute(sql)) {
          st1 = connection.prepareStatement(sql);
          rs = st1.executeQuery();
          String insertSql = StringTable.get(-6802);
          st2 = connection.prepareStatement(insertSql);
          // Called once before the first nextId. It uses 54, the same number each nextId call in
          // the loop receives.
          SqlExecutor.ensureRecord(StringTable.get(-23975),54l);
          while (rs.next()){
            st2.setLong(1, SequenceIdAllocator.nextId(connection, 54));
            st2.setLong(2, rs.getLong(1));
            st2.setInt(3, rs.getInt(2));
            st2.setInt(4, rs.getInt(3));
            st2.setString(5, rs.getString(4));
            st2.setString(6, rs.getString(5));
            st2.setInt(7, rs.getInt(6));
            st2.execute();
          }
        }
      }
      catch(Exception e) {
        // On any failure during the copy, the statement under -6924 runs and then the exception is
        // rethrown. The finally block still closes the result set and both statements, whichever
        // of them were opened.
        SqlExecutor.executeStatement(StringTable.get(-6924));
        throw e;
      }
      finally{
        if (rs != null) {
          rs.close();
        }
        if (st1 != null){
          st1.close();
        }
        if (st2 != null){
          st2.close();
        }
      }
      // The source query is tried again, and the statement under -23975 runs only if it succeeds.
      // alterObject and tryUpdateSchema run in either case.
      if(SqlExecutor.tryExecute(sql)) {
        SqlExecutor.executeStatement(StringTable.get(-23975));
      }
      alterObject(StringTable.get(-6924),StringTable.get(-23975));
      SqlExecutor.tryUpdateSchema(StringTable.get(-23984),StringTable.get(-23975),StringTable.get(15117),StringTable.get(15206),StringTable.get(15117));
      logger.info(StringTable.get(-6650));
      // The block reports a change whenever it gets past the copy without an exception, whatever
      // the individual calls returned.
      changed = true;
    }
    // Blocks from here pass true to setColumnFlag. In this and similar blocks, the same ItemList
    // is given as both list arguments to updateMatching.
    if (!setColumnFlag(StringTable.get(14789),StringTable.get(-6577),true)){
      logger.info(StringTable.get(-6559));
      dropObject(StringTable.get(14789),StringTable.get(-6577));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(14812), 1));
      keyList.addItem(new ListItem2(StringTable.get(14824), 1));
      keyList.addItem(new ListItem2(StringTable.get(20705), 1));
      keyList.addItem(new ListItem2(StringTable.get(20782), 1));
      SqlExecutor.updateMatching(StringTable.get(14789),keyList,keyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(14789),StringTable.get(-6577),StringTable.get(-6485)) || changed;
    }
    if (!setColumnFlag(StringTable.get(14764),StringTable.get(-6429),true)){
      logger.info(StringTable.get(-6411));
      dropObject(StringTable.get(14764),StringTable.get(-6429));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(14750), 1));
      keyList.addItem(new ListItem2(StringTable.get(20116), 1));
      keyList.addItem(new ListItem2(StringTable.get(20217), 1));
      SqlExecutor.updateMatching(StringTable.get(14764),keyList,keyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(14764),StringTable.get(-6429),StringTable.get(-6335)) || changed;
    }
    if (!setColumnFlag(StringTable.get(14727),StringTable.get(-6291),true)){
      logger.info(StringTable.get(-6273));
      dropObject(StringTable.get(14727),StringTable.get(-6291));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(14750), 1));
      keyList.addItem(new ListItem2(StringTable.get(19580), 1));
      keyList.addItem(new ListItem2(StringTable.get(19676), 1));
      SqlExecutor.updateMatching(StringTable.get(14727),keyList,keyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(14727),StringTable.get(-6291),StringTable.get(-6199)) || changed;
    }
    // This block and several below select ids with selectIds and delete those rows instead of
    // calling updateMatching. When the list is empty, nothing is deleted and tryExecuteSafe still
    // runs.
    if (!setColumnFlag(StringTable.get(-14723),StringTable.get(-6159),true)){
      logger.info(StringTable.get(-6143));
      dropObject(StringTable.get(-14723),StringTable.get(-6159));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(-6075), 2));
      keyList.addItem(new ListItem2(StringTable.get(-6062), 2));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(-14723),keyList,StringTable.get(-14704));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(-14723),StringTable.get(-14704),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-14723),StringTable.get(-6159),StringTable.get(-6052)) || changed;
    }
    if (!setColumnFlag(StringTable.get(23931),StringTable.get(-6028),true)){
      logger.info(StringTable.get(-6010));
      dropObject(StringTable.get(23931),StringTable.get(-6028));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      keyList.addItem(new ListItem2(StringTable.get(15146), 1));
      // Ids come from 23931, but they are deleted from -24405 and -24451 first and from 23931
      // last. Rows elsewhere keyed by the same column therefore go before the rows that produced
      // the ids.
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(23931),keyList,StringTable.get(-24432));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(-24405),StringTable.get(-24432),idList);
        SqlExecutor.deleteByIds(StringTable.get(-24451),StringTable.get(-24432),idList);
        SqlExecutor.deleteByIds(StringTable.get(23931),StringTable.get(-24432),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(23931),StringTable.get(-6028),StringTable.get(-5938)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-23975),StringTable.get(-5915),true)){
      logger.info(StringTable.get(-5897));
      dropObject(StringTable.get(-23975),StringTable.get(-5915));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(-23975),keyList,StringTable.get(-7084));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(-23975),StringTable.get(-7084),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23975),StringTable.get(-5915),StringTable.get(15117)) || changed;
    }
    if (!setColumnFlag(StringTable.get(20745),StringTable.get(-5825),true)){
      logger.info(StringTable.get(-5807));
      dropObject(StringTable.get(20745),StringTable.get(-5825));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      // Same cascade over five tables keyed by 20782, with the source table 20745 always deleted
      // last. The 14789 block earlier in this method is one of the targets.
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(20745),keyList,StringTable.get(20782));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(14789),StringTable.get(20782),idList);
        SqlExecutor.deleteByIds(StringTable.get(20720),StringTable.get(20782),idList);
        SqlExecutor.deleteByIds(StringTable.get(23961),StringTable.get(20782),idList);
        SqlExecutor.deleteByIds(StringTable.get(-23927),StringTable.get(20782),idList);
        SqlExecutor.deleteByIds(StringTable.get(20745),StringTable.get(20782),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(20745),StringTable.get(-5825),StringTable.get(15117)) || changed;
    }
    if (!setColumnFlag(StringTable.get(20160),StringTable.get(-5737),true)){
      logger.info(StringTable.get(-5719));
      dropObject(StringTable.get(20160),StringTable.get(-5737));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(20160),keyList,StringTable.get(20217));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(14764),StringTable.get(20217),idList);
        SqlExecutor.deleteByIds(StringTable.get(20133),StringTable.get(20217),idList);
        SqlExecutor.deleteByIds(StringTable.get(-23885),StringTable.get(20217),idList);
        SqlExecutor.deleteByIds(StringTable.get(20160),StringTable.get(20217),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(20160),StringTable.get(-5737),StringTable.get(15117)) || changed;
    }
    // Here the list used for matching has two columns and differs from the six-column second list,
    // the other shape that updateMatching is given.
    if (!setColumnFlag(StringTable.get(-23885),StringTable.get(-5647),true)){
      logger.info(StringTable.get(-5629));
      dropObject(StringTable.get(-23885),StringTable.get(-5647));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(14860), 1));
      keyList.addItem(new ListItem2(StringTable.get(20217), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(-14616), 2));
      insertKeyList.addItem(new ListItem2(StringTable.get(14860), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(-5551), 2));
      insertKeyList.addItem(new ListItem2(StringTable.get(-5545), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(-5538), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(20217), 1));
      SqlExecutor.updateMatching(StringTable.get(-23885),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23885),StringTable.get(-5647),StringTable.get(-5526)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-24294),StringTable.get(-5494),true)){
      logger.info(StringTable.get(-5476));
      dropObject(StringTable.get(-24294),StringTable.get(-5494));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(-24294),keyList,StringTable.get(-24312));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(-24330),StringTable.get(-24312),idList);
        SqlExecutor.deleteByIds(StringTable.get(-24294),StringTable.get(-24312),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-24294),StringTable.get(-5494),StringTable.get(15117)) || changed;
    }
    if (!setColumnFlag(StringTable.get(19621),StringTable.get(-5405),true)){
      logger.info(StringTable.get(-5387));
      dropObject(StringTable.get(19621),StringTable.get(-5405));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(19621),keyList,StringTable.get(19676));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(14727),StringTable.get(19676),idList);
        SqlExecutor.deleteByIds(StringTable.get(19595),StringTable.get(19676),idList);
        SqlExecutor.deleteByIds(StringTable.get(19621),StringTable.get(19676),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(19621),StringTable.get(-5405),StringTable.get(15117)) || changed;
    }
    // Uses the same table, key -7166 and column -7148 as the Cell that buildStackTraceConfig adds
    // for this table.
    if (!setColumnFlag(StringTable.get(-23840),StringTable.get(-7166),true)){
      logger.info(StringTable.get(-5317));
      dropObject(StringTable.get(-23840),StringTable.get(-7166));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      keyList.addItem(new ListItem2(StringTable.get(-7234), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(-23840),keyList,StringTable.get(-7253));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(-23840),StringTable.get(-7253),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23840),StringTable.get(-7166),StringTable.get(-7148)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-23783),StringTable.get(-5245),true)){
      logger.info(StringTable.get(-5227));
      dropObject(StringTable.get(-23783),StringTable.get(-5245));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15251), 1));
      keyList.addItem(new ListItem2(StringTable.get(15355), 1));
      keyList.addItem(new ListItem2(StringTable.get(-5148), 1));
      SqlExecutor.updateMatching(StringTable.get(-23783),keyList,keyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23783),StringTable.get(-5245),StringTable.get(-5133)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-23047),StringTable.get(-5091),true)){
      logger.info(StringTable.get(-5075));
      dropObject(StringTable.get(-23047),StringTable.get(-5091));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(-23008), 1));
      keyList.addItem(new ListItem2(StringTable.get(-23102), 1));
      SqlExecutor.updateMatching(StringTable.get(-23047),keyList,keyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23047),StringTable.get(-5091),StringTable.get(-4996)) || changed;
    }
    if (!setColumnFlag(StringTable.get(15022),StringTable.get(-4960),true)){
      logger.info(StringTable.get(-4942));
      dropObject(StringTable.get(15022),StringTable.get(-4960));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15045), 1));
      keyList.addItem(new ListItem2(StringTable.get(15058), 1));
      keyList.addItem(new ListItem2(StringTable.get(15069), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(15022),keyList,StringTable.get(15076));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(15022),StringTable.get(15076),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(15022),StringTable.get(-4960),StringTable.get(-4868)) || changed;
    }
    if (!setColumnFlag(StringTable.get(14897),StringTable.get(-4835),true)){
      logger.info(StringTable.get(-4820));
      dropObject(StringTable.get(14897),StringTable.get(-4835));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      keyList.addItem(new ListItem2(StringTable.get(21374), 1));
      keyList.addItem(new ListItem2(StringTable.get(14915), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(14897),keyList,StringTable.get(14926));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(22056),StringTable.get(14926),idList);
        SqlExecutor.deleteByIds(StringTable.get(22086),StringTable.get(14926),idList);
        SqlExecutor.deleteByIds(StringTable.get(14897),StringTable.get(14926),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(14897),StringTable.get(-4835),StringTable.get(-4754)) || changed;
    }
    // 22056 and 22086 are the tables that the 14897 block above deletes from. Both are checked
    // after it, with -4627 and -14605 as the leading items of their second lists.
    if (!setColumnFlag(StringTable.get(22056),StringTable.get(-4717),true)){
      logger.info(StringTable.get(-4699));
      dropObject(StringTable.get(22056),StringTable.get(-4717));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(14926), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(-4627), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(-26948), 3));
      insertKeyList.addItem(new ListItem2(StringTable.get(14926), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(15117), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(21374), 1));
      SqlExecutor.updateMatching(StringTable.get(22056),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(22056),StringTable.get(-4717),StringTable.get(14926)) || changed;
    }
    if (!setColumnFlag(StringTable.get(22086),StringTable.get(-4617),true)){
      logger.info(StringTable.get(-4599));
      dropObject(StringTable.get(22086),StringTable.get(-4617));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(14926), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(-14605), 2));
      insertKeyList.addItem(new ListItem2(StringTable.get(14926), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(15117), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(21374), 1));
      SqlExecutor.updateMatching(StringTable.get(22086),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(22086),StringTable.get(-4617),StringTable.get(14926)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-23662),StringTable.get(-4526),true)){
      logger.info(StringTable.get(-4508));
      dropObject(StringTable.get(-23662),StringTable.get(-4526));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      keyList.addItem(new ListItem2(StringTable.get(21374), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(-14605), 2));
      insertKeyList.addItem(new ListItem2(StringTable.get(15117), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(21374), 1));
      SqlExecutor.updateMatching(StringTable.get(-23662),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23662),StringTable.get(-4526),StringTable.get(-4436)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-23623),StringTable.get(-4411),true)){
      logger.info(StringTable.get(-4395));
      dropObject(StringTable.get(-23623),StringTable.get(-4411));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      keyList.addItem(new ListItem2(StringTable.get(21374), 1));
      keyList.addItem(new ListItem2(StringTable.get(-4327), 1));
      keyList.addItem(new ListItem2(StringTable.get(-4312), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(-23623),keyList,StringTable.get(-23568));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(-26721),StringTable.get(-23568),idList);
        SqlExecutor.deleteByIds(StringTable.get(-23542),StringTable.get(-23568),idList);
        SqlExecutor.deleteByIds(StringTable.get(-23623),StringTable.get(-23568),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23623),StringTable.get(-4411),StringTable.get(-4300)) || changed;
    }
    // -26721 and -23542, checked here and next, are the tables the -23623 block deletes from
    // before -23623 itself.
    if (!setColumnFlag(StringTable.get(-26721),StringTable.get(-4246),true)){
      logger.info(StringTable.get(-4228));
      dropObject(StringTable.get(-26721),StringTable.get(-4246));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(-23568), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(-4627), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(-26948), 3));
      insertKeyList.addItem(new ListItem2(StringTable.get(-23568), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(15117), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(21374), 1));
      SqlExecutor.updateMatching(StringTable.get(-26721),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-26721),StringTable.get(-4246),StringTable.get(-23568)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-23542),StringTable.get(-4155),true)){
      logger.info(StringTable.get(-4137));
      dropObject(StringTable.get(-23542),StringTable.get(-4155));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(-23568), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(-14605), 2));
      insertKeyList.addItem(new ListItem2(StringTable.get(-23568), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(15117), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(21374), 1));
      SqlExecutor.updateMatching(StringTable.get(-23542),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23542),StringTable.get(-4155),StringTable.get(-23568)) || changed;
    }
    if (!setColumnFlag(StringTable.get(14833),StringTable.get(-4063),true)){
      logger.info(StringTable.get(-4045));
      dropObject(StringTable.get(14833),StringTable.get(-4063));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      keyList.addItem(new ListItem2(StringTable.get(21374), 1));
      keyList.addItem(new ListItem2(StringTable.get(14860), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(14833),keyList,StringTable.get(14872));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(21411),StringTable.get(14872),idList);
        SqlExecutor.deleteByIds(StringTable.get(21450),StringTable.get(14872),idList);
        SqlExecutor.deleteByIds(StringTable.get(14833),StringTable.get(14872),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(14833),StringTable.get(-4063),StringTable.get(-3967)) || changed;
    }
    // 21411 and 21450 are the tables the 14833 block deletes from. They are repaired after it,
    // with the same list layout as the 22056 and 22086 blocks.
    if (!setColumnFlag(StringTable.get(21411),StringTable.get(-3929),true)){
      logger.info(StringTable.get(-3911));
      dropObject(StringTable.get(21411),StringTable.get(-3929));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(14872), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(-4627), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(-26948), 3));
      insertKeyList.addItem(new ListItem2(StringTable.get(14872), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(15117), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(21374), 1));
      SqlExecutor.updateMatching(StringTable.get(21411),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(21411),StringTable.get(-3929),StringTable.get(14872)) || changed;
    }
    if (!setColumnFlag(StringTable.get(21450),StringTable.get(-3830),true)){
      logger.info(StringTable.get(-3812));
      dropObject(StringTable.get(21450),StringTable.get(-3830));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(14872), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(-14605), 2));
      insertKeyList.addItem(new ListItem2(StringTable.get(14872), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(15117), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(21374), 1));
      SqlExecutor.updateMatching(StringTable.get(21450),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(21450),StringTable.get(-3830),StringTable.get(14872)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-26968),StringTable.get(-3730),true)){
      logger.info(StringTable.get(-3712));
      dropObject(StringTable.get(-26968),StringTable.get(-3730));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      keyList.addItem(new ListItem2(StringTable.get(21374), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(15117), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(21374), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(-4627), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(-26948), 3));
      SqlExecutor.updateMatching(StringTable.get(-26968),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-26968),StringTable.get(-3641),StringTable.get(-4436)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-23438),StringTable.get(-3625),true)){
      logger.info(StringTable.get(-3609));
      dropObject(StringTable.get(-23438),StringTable.get(-3625));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15117), 1));
      keyList.addItem(new ListItem2(StringTable.get(21374), 1));
      ItemList insertKeyList = new ItemList();
      insertKeyList.addItem(new ListItem2(StringTable.get(15117), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(21374), 1));
      insertKeyList.addItem(new ListItem2(StringTable.get(14750), 1));
      SqlExecutor.updateMatching(StringTable.get(-23438),keyList,insertKeyList);
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23438),StringTable.get(-3625),StringTable.get(-4436)) || changed;
    }
    if (!setColumnFlag(StringTable.get(-23291),StringTable.get(-3541),true)){
      logger.info(StringTable.get(-3523));
      dropObject(StringTable.get(-23291),StringTable.get(-3541));
      ItemList keyList = new ItemList();
      keyList.addItem(new ListItem2(StringTable.get(15069), 1));
      keyList.addItem(new ListItem2(StringTable.get(-23262), 1));
      ArrayList idList= SqlExecutor.selectIds(StringTable.get(-23291),keyList,StringTable.get(-3452));
      if (idList.size()>0) {
        SqlExecutor.deleteByIds(StringTable.get(-23291),StringTable.get(-3452),idList);
      }
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(-23291),StringTable.get(-3434),StringTable.get(-3418)) || changed;
    }
    // The fallback to createIndex depends on changed, which reflects every earlier block in
    // createTables, not only this tryExecuteSafe call. If any earlier block reported a change, a
    // false result here is not followed by createIndex.
    if (!setColumnFlag(StringTable.get(23240),StringTable.get(-3398),true)){
      logger.info(StringTable.get(-3387));
      dropObject(StringTable.get(23240),StringTable.get(-3398));
      changed = SqlExecutor.tryExecuteSafe(StringTable.get(23240),StringTable.get(-3398),StringTable.get(-3334)) || changed;
      if (!changed){
        changed = SqlExecutor.createIndex(StringTable.get(-3398),StringTable.get(23240),StringTable.get(-3334)) || changed;
      }
    }
    return changed;
  }

  /**
   * The step methods from here to checkSettings do nothing in this class and report a change.
   * Since each returns true, upgrade's result is true for every version below the step that calls
   * them.
   */
  protected boolean checkIndexRows(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkViews(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkTriggers(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkSequenceRows(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkUsers(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkProcedures(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkGrants(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkCharsets(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkCollations(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkExtensions(Connection connection) throws Exception {
    return true;
  }

  protected boolean checkSettings(Connection connection) throws Exception {
    return true;
  }

  /**
   * Callers read the result as whether something changed. Every caller checks
   * SqlExecutor.checkExists first, so this is only reached for columns reported missing. column2
   * receives the definition text built from the getters, for example getTableName or getIndexName
   * plus a suffix.
   */
  protected abstract boolean addColumn(String table, String column, String column2) throws Exception;

  /**
   * A true result means nothing needs doing. On false, callers follow up with createIndex or
   * tryExecuteSafe, or in createTables with a drop-and-rebuild sequence. Each caller fixes the
   * third argument as true or false for its own key.
   */
  protected abstract boolean setColumnFlag(String tableSql, String targetSql, boolean autoIncrement) throws Exception;

  /**
   * Its return value is ignored by every caller in this class. The repair in createTables
   * continues whatever it reports.
   */
  protected abstract boolean dropObject(String objectName, String objectSql) throws Exception;

  /**
   * Called only from checkForeignKeys, where its result is or'ed into the step's flag.
   */
  protected abstract boolean renameObject(String prevSql, String nextSql) throws Exception;

  /**
   * Called only from createTables after the row copy, with -6924 first and -23975 second. Its
   * result is ignored.
   */
  protected abstract boolean alterObject(String prevSql, String nextSql) throws Exception;

  /**
   * Receives the configuration from buildStackTraceConfig or buildStringConfig, each chosen by a
   * column test in checkSchema. The result is or'ed into changed.
   */
  protected abstract boolean createTable(SurveyConfig c) throws Exception;

  /**
   * Called only from checkForeignKeys, with five StringTable keys in table, column, foreign table,
   * foreign column, key-name order.
   */
  protected abstract boolean addForeignKey(String table, String column, String foreignTable, String foreignColumn, String fkId) throws Exception;

  /**
   * Describes, as a SurveyConfig, the table under -23840 that checkSchema hands to createTable
   * when the display size of column -7234 is below 255. Each item pairs a column key with a
   * definition from the getters and an int. Each option has the same five-key shape as the
   * tryUpdateSchema arguments. The cell repeats the -7166 and -7148 pair that createTables uses
   * for this table.
   */
  private SurveyConfig buildStackTraceConfig() {
    SurveyConfig c = new SurveyConfig();
    c.setName(StringTable.get(-23840));
    c.setNote(StringTable.get(-7253));
    // The base path is the same column key whose display size checkSchema tests.
    c.setBasePath(StringTable.get(-7234));
    c.setTitle(new StringBuffer().append(getIndexName()).append(StringTable.get(-7228)).toString());
    c.setCount(2);
    c.setLimit(2);
    c.setEnabled(false);
    c.setIndex(3);

    ItemList items = new ItemList();
    items.addItem(new ListItem2(StringTable.get(-7253), new StringBuffer().append(getTableName()).append(StringTable.get(-7343)).toString(), 1));
    items.addItem(new ListItem2(StringTable.get(-7222), new StringBuffer().append(getColumnName()).append(StringTable.get(5957)).toString(), 4));
    // This item's definition joins getIndexName with -7209, a different suffix from the -7228 used
    // in the title.
    items.addItem(new ListItem2(StringTable.get(-7234), new StringBuffer().append(getIndexName()).append(StringTable.get(-7209)).toString(), 2));
    items.addItem(new ListItem2(StringTable.get(-7194), getColumnName(), 4));
    items.addItem(new ListItem2(StringTable.get(15146), getTableName(), 1));
    items.addItem(new ListItem2(StringTable.get(15117), new StringBuffer().append(getTableName()).append(StringTable.get(5957)).toString(), 1));
    c.setItems(items);

    OptionList ol = new OptionList();
    // The two options link this table's 15146 and 15117 columns to other tables, with the first
    // option keyed by 23984.
    ol.addOption(new Option(StringTable.get(23984), StringTable.get(-23840), StringTable.get(15146), StringTable.get(15104), StringTable.get(15146)));
    ol.addOption(new Option(StringTable.get(-23819), StringTable.get(-23840), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)));
    c.setOptions(ol);

    CellList cells = new CellList();
    cells.addCell(new Cell(StringTable.get(-23840), StringTable.get(-7184), StringTable.get(15117)));
    cells.addCell(new Cell(StringTable.get(-23840), StringTable.get(-7166), StringTable.get(-7148)));
    c.setCells(cells);

    return c;
  }

  /**
   * Configuration for the table under -23387, which checkSchema passes to createTable when the
   * type code of column 15260 is neither -1 nor 2005. The title and the 15260 item both use
   * getColumnType, so the rebuilt column gets that definition.
   */
  private SurveyConfig buildStringConfig() {
    SurveyConfig c = new SurveyConfig();
    c.setName(StringTable.get(-23387));
    c.setNote(StringTable.get(-23401));
    c.setBasePath(StringTable.get(15260));
    c.setTitle(getColumnType());
    c.setCount(2);
    c.setLimit(2);
    c.setEnabled(true);
    c.setIndex(4);

    ItemList items = new ItemList();
    items.addItem(new ListItem2(StringTable.get(-23401), new StringBuffer().append(getTableName()).append(StringTable.get(-7343)).toString(), 1));
    items.addItem(new ListItem2(StringTable.get(-7321), new StringBuffer().append(getIndexName()).append(StringTable.get(-7310)).toString(), 2));
    items.addItem(new ListItem2(StringTable.get(-7304), getTableName(), 1));
    items.addItem(new ListItem2(StringTable.get(15260), getColumnType(), 5));
    items.addItem(new ListItem2(StringTable.get(-7290), getColumnName(), 4));
    items.addItem(new ListItem2(StringTable.get(-13218), getTableName(), 1));
    items.addItem(new ListItem2(StringTable.get(-7283), getTableName(), 1));
    c.setItems(items);

    OptionList ol = new OptionList();
    // The single option refers to -24146, the object that checkLinks, checkTableRows and
    // checkViewRow also work with.
    ol.addOption(new Option(StringTable.get(-23410), StringTable.get(-24146), StringTable.get(-23401), StringTable.get(-23387), StringTable.get(-23401)));
    c.setOptions(ol);

    CellList cells = new CellList();
    cells.addCell(new Cell(StringTable.get(-23387), StringTable.get(-7271), StringTable.get(-7304)));
    c.setCells(cells);

    return c;
  }

  /**
   * Shows the shape that most helpers below share. It builds definition SQL from the prefix,
   * StringTable fragments and the getters, then calls insertIfNotExists, ensureRecord with a fixed
   * number and tryUpdateSchema with five keys, then setColumnFlag, falling back to createIndex on
   * false. Each result is folded as !r && !pending ? false : true, so the flag can move from false
   * to true but never back. Here the object is -7405, the number 60 and the linked object -24146.
   */
  private boolean checkTableRows(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-7754)).append(getTableName()).append(StringTable.get(-7719)).append(getIndexName()).append(StringTable.get(-7684)).append(getColumnName()).append(StringTable.get(-7655)).append(getColumnName()).append(StringTable.get(-7626)).append(getTableName()).append(StringTable.get(-7603)).append(getColumnName()).append(StringTable.get(-7581)).append(getIndexName()).append(StringTable.get(-7567)).append(getColumnName()).append(StringTable.get(-7545)).append(getColumnName()).append(StringTable.get(-7528)).append(getIndexName()).append(StringTable.get(-7512)).append(getColumnName()).append(StringTable.get(-7488)).append(getIndexName()).append(StringTable.get(-7469)).append(getIndexName()).append(StringTable.get(-7450)).append(getIndexName()).append(StringTable.get(-7422)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-7405), sql);
    // The ternary is r || pending. For example, insertIfNotExists returning false with pending
    // already true keeps true.
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-7405),60l);
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-7388),StringTable.get(-7405),StringTable.get(-24155),StringTable.get(-24146),StringTable.get(-24155));
    changed = pending || changed;
    // A true from setColumnFlag is not counted as a change. Only when it is false does createIndex
    // run, and its result is or'ed in.
    changed1 = setColumnFlag(StringTable.get(-7405),StringTable.get(-7378),true);
    if (!changed1){
      changed = SqlExecutor.createIndex(StringTable.get(-7378),StringTable.get(-7405),StringTable.get(-7364)) || changed;
    }
    return changed;
  }

  /**
   * Object -10003 with number 61. Later helpers name it in tryUpdateSchema, checkForeignKeys
   * renames it in step 17, and this helper's own tryUpdateSchema names 23240, the object the last
   * createTables block works on.
   */
  private boolean checkSequenceRow(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-7954)).append(getTableName()).append(StringTable.get(-7933)).append(getIndexName()).append(StringTable.get(-7899)).append(getTableName()).append(StringTable.get(-7869)).append(getTableName()).append(StringTable.get(-7841)).append(getIndexName()).append(StringTable.get(-7817)).append(getColumnName()).append(StringTable.get(-7790)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-10003), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-10003),61l);
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-7771),StringTable.get(-10003),StringTable.get(15069),StringTable.get(23240),StringTable.get(15069));
    changed = pending || changed;
    changed1 = setColumnFlag(StringTable.get(-10003),StringTable.get(-7761),true);
    if (!changed1){
      changed = SqlExecutor.createIndex(StringTable.get(-7761),StringTable.get(-10003),StringTable.get(15069)) || changed;
    }
    return changed;
  }

  /**
   * No ensureRecord here. Instead there are two tryUpdateSchema calls, the first against -10003
   * from checkSequenceRow and the second against -24146. Both results are folded into pending
   * before the index check.
   */
  private boolean checkViewRow(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-8066)).append(getTableName()).append(StringTable.get(-9603)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-8033), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.tryUpdateSchema(StringTable.get(-8011),StringTable.get(-8033),StringTable.get(-10011),StringTable.get(-10003),StringTable.get(-10011));
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-8001),StringTable.get(-8033),StringTable.get(-24155),StringTable.get(-24146),StringTable.get(-24155));
    changed = pending || changed;
    changed1 = setColumnFlag(StringTable.get(-8033),StringTable.get(-7991),true);
    if (!changed1){
      changed = SqlExecutor.createIndex(StringTable.get(-7991),StringTable.get(-8033),StringTable.get(-7972)) || changed;
    }
    return changed;
  }

  /**
   * Object -8315 with number 62, linked to -10003. checkTriggerRow, which runs next, names -8315
   * in its own tryUpdateSchema.
   */
  private boolean checkSettingRow(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-8241)).append(getTableName()).append(StringTable.get(-8204)).append(getIndexName()).append(StringTable.get(-8162)).append(getColumnName()).append(StringTable.get(-9776)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-8315), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-8315),62l);
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-8122),StringTable.get(-8315),StringTable.get(-10011),StringTable.get(-10003),StringTable.get(-10011));
    changed = pending || changed;
    changed1 = setColumnFlag(StringTable.get(-8315),StringTable.get(-8112),true);
    if (!changed1){
      changed = SqlExecutor.createIndex(StringTable.get(-8112),StringTable.get(-8315),StringTable.get(-8097)) || changed;
    }
    return changed;
  }

  /**
   * Object -8673 with number 63, linked to -8315 from checkSettingRow. checkSettingsTable links to
   * it next, and checkTypes adds a column to it in step 17.
   */
  private boolean checkTriggerRow(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-8594)).append(getTableName()).append(StringTable.get(-8555)).append(getIndexName()).append(StringTable.get(-8512)).append(getIndexName()).append(StringTable.get(-8474)).append(getColumnName()).append(StringTable.get(-8438)).append(getColumnName()).append(StringTable.get(-8403)).append(getColumnName()).append(StringTable.get(-8377)).append(getColumnName()).append(StringTable.get(-8360)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-8673), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-8673),63l);
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-8341),StringTable.get(-8673),StringTable.get(-8331),StringTable.get(-8315),StringTable.get(-8331));
    changed = pending || changed;
    changed1 = setColumnFlag(StringTable.get(-8673),StringTable.get(-8297),true);
    if (!changed1){
      changed = SqlExecutor.createIndex(StringTable.get(-8297),StringTable.get(-8673),StringTable.get(-8281)) || changed;
    }
    return changed;
  }

  /**
   * Object -8723 with number 64, linked to -8673 from checkTriggerRow. It runs after that helper
   * for this reason.
   */
  private boolean checkSettingsTable(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-8923)).append(getTableName()).append(StringTable.get(-8876)).append(getIndexName()).append(StringTable.get(-8829)).append(getIndexName()).append(StringTable.get(-8787)).append(getColumnName()).append(StringTable.get(-8743)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-8723), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-8723),64l);
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-8700),StringTable.get(-8723),StringTable.get(-8690),StringTable.get(-8673),StringTable.get(-8690));
    changed = pending || changed;
    changed1 = setColumnFlag(StringTable.get(-8723),StringTable.get(-8654),true);
    if (!changed1){
      changed = SqlExecutor.createIndex(StringTable.get(-8654),StringTable.get(-8723),StringTable.get(-8639)) || changed;
    }
    return changed;
  }

  /**
   * Object -9467 with number 65, linked to -10003. It runs before checkNamedRows and
   * checkKeyReferences because both name -9467 in their tryUpdateSchema calls.
   */
  private boolean checkCellRows(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-9281)).append(getTableName()).append(StringTable.get(-9254)).append(getIndexName()).append(StringTable.get(-9217)).append(getIndexName()).append(StringTable.get(-9185)).append(getIndexName()).append(StringTable.get(-9159)).append(getTableName()).append(StringTable.get(-9130)).append(getTableName()).append(StringTable.get(-9104)).append(getTableName()).append(StringTable.get(-9085)).append(getTableName()).append(StringTable.get(-9055)).append(getIndexName()).append(StringTable.get(-9038)).append(getIndexName()).append(StringTable.get(-9015)).append(getIndexName()).append(StringTable.get(-8989)).append(getColumnName()).append(StringTable.get(-10032)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-9467), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-9467),65l);
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-8966),StringTable.get(-9467),StringTable.get(-10011),StringTable.get(-10003),StringTable.get(-10011));
    changed = pending || changed;
    changed1 = setColumnFlag(StringTable.get(-9467),StringTable.get(-8956),true);
    if (!changed1){
      changed = SqlExecutor.createIndex(StringTable.get(-8956),StringTable.get(-9467),StringTable.get(-8946)) || changed;
    }
    return changed;
  }

  /**
   * Object -9313 with number 66, and no flag or index step. tryUpdateSchema is the left operand of
   * the final ||, so it runs even when pending is already true. checkNames adds columns to -9313
   * in step 17.
   */
  private boolean checkNamedRows(boolean pending) throws Exception {
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-9454)).append(getTableName()).append(StringTable.get(-9409)).append(getIndexName()).append(StringTable.get(-9362)).append(getColumnType()).append(StringTable.get(-9327)).append(getTableName()).append(StringTable.get(-10474)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-9313), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-9313),66l);
    pending = !r && !pending? false: true;
    return SqlExecutor.tryUpdateSchema(StringTable.get(-9291),StringTable.get(-9313),StringTable.get(-9478),StringTable.get(-9467),StringTable.get(-9478)) || pending;
  }

  /**
   * Object -9508 with number 67, linked to -9467 from checkCellRows. Like checkNamedRows, it
   * returns tryUpdateSchema's result or'ed with pending, calling tryUpdateSchema unconditionally.
   */
  private boolean checkKeyReferences(boolean pending) throws Exception {
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-9723)).append(getTableName()).append(StringTable.get(-9682)).append(getTableName()).append(StringTable.get(-9647)).append(getTableName()).append(StringTable.get(-9625)).append(getColumnName()).append(StringTable.get(-9603)).append(getTableName()).append(StringTable.get(-9582)).append(getIndexName()).append(StringTable.get(-9568)).append(getTableName()).append(StringTable.get(-9541)).append(getTableName()).append(StringTable.get(-9525)).append(getColumnName()).append(StringTable.get(325)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-9508), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-9508),67l);
    pending = !r && !pending? false: true;
    return SqlExecutor.tryUpdateSchema(StringTable.get(-9488),StringTable.get(-9508),StringTable.get(-9478),StringTable.get(-9467),StringTable.get(-9478)) || pending;
  }

  /**
   * Object -9756 with number 68, linked to -10003. Its definition repeats getIndexName four times
   * between fragments.
   */
  private boolean checkRowCounts(boolean pending) throws Exception {
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-9993)).append(getTableName()).append(StringTable.get(-9946)).append(getIndexName()).append(StringTable.get(-9906)).append(getIndexName()).append(StringTable.get(-9875)).append(getIndexName()).append(StringTable.get(-9844)).append(getIndexName()).append(StringTable.get(-9810)).append(getTableName()).append(StringTable.get(-9776)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-9756), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-9756),68l);
    pending = !r && !pending? false: true;
    return SqlExecutor.tryUpdateSchema(StringTable.get(-9733),StringTable.get(-9756),StringTable.get(-10011),StringTable.get(-10003),StringTable.get(-10011)) || pending;
  }

  /**
   * Object -10359 with number 69, linked to -10003. It runs before checkPrivilegeRows because that
   * helper names -10359 in tryUpdateSchema.
   */
  private boolean checkOwnership(boolean pending) throws Exception {
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-10284)).append(getTableName()).append(StringTable.get(-10241)).append(getIndexName()).append(StringTable.get(-10196)).append(getColumnName()).append(StringTable.get(-10165)).append(getColumnName()).append(StringTable.get(-10142)).append(getIndexName()).append(StringTable.get(-10122)).append(getColumnName()).append(StringTable.get(-10093)).append(getTableName()).append(StringTable.get(-10825)).append(getTableName()).append(StringTable.get(-10069)).append(getTableName()).append(StringTable.get(-10045)).append(getTableName()).append(StringTable.get(-10032)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-10359), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-10359),69l);
    pending = !r && !pending? false: true;
    return SqlExecutor.tryUpdateSchema(StringTable.get(-10021),StringTable.get(-10359),StringTable.get(-10011),StringTable.get(-10003),StringTable.get(-10011)) || pending;
  }

  /**
   * Object -10578 with number 70, linked to -10359 from checkOwnership. It has the index fallback,
   * and checkTableGrants names -10578 next.
   */
  private boolean checkPrivilegeRows(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-10558)).append(getTableName()).append(StringTable.get(-10517)).append(getTableName()).append(StringTable.get(-10474)).append(getTableName()).append(StringTable.get(-10445)).append(getColumnName()).append(StringTable.get(-10411)).append(getColumnName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-10578), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-10578),70l);
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-10388),StringTable.get(-10578),StringTable.get(-10378),StringTable.get(-10359),StringTable.get(-10378));
    changed = pending || changed;
    changed1 = setColumnFlag(StringTable.get(-10578),StringTable.get(-10338),true);
    if (!changed1){
      changed = SqlExecutor.createIndex(StringTable.get(-10338),StringTable.get(-10578),StringTable.get(-10321)) || changed;
    }
    return changed;
  }

  /**
   * Object -10631 with number 71, linked to -10578. The definition ends with an index fragment
   * rather than the usual closing fragment.
   */
  private boolean checkTableGrants(boolean pending) throws Exception {
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-10755)).append(getTableName()).append(StringTable.get(-10704)).append(getTableName()).append(StringTable.get(-10662)).append(getIndexName()).append(StringTable.get(-10638)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-10631), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-10631),71l);
    pending = !r && !pending? false: true;
    return SqlExecutor.tryUpdateSchema(StringTable.get(-10606),StringTable.get(-10631),StringTable.get(-10596),StringTable.get(-10578),StringTable.get(-10596)) || pending;
  }

  /**
   * Object -11298 with number 72. Only the insert and ensureRecord steps run, and ensureRecord is
   * the left operand so it always runs. checkStringRows and checkIdentity both link to -11298
   * afterwards.
   */
  private boolean checkSequenceLinkRows(boolean pending) throws Exception {
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-10919)).append(getTableName()).append(StringTable.get(-10884)).append(getIndexName()).append(StringTable.get(-10855)).append(getTableName()).append(StringTable.get(-10825)).append(getTableName()).append(StringTable.get(-10803)).append(getTableName()).append(StringTable.get(-10778)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-11298), sql);
    pending = !r && !pending? false: true;
    return SqlExecutor.ensureRecord(StringTable.get(-11298),72l) || pending;
  }

  /**
   * Object -14459 with number 73, linked to -11298. The definition includes getColumnType and
   * repeats getIndexName five times.
   */
  private boolean checkStringRows(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-11234)).append(getTableName()).append(StringTable.get(-11191)).append(getColumnName()).append(StringTable.get(-11158)).append(getColumnName()).append(StringTable.get(-11136)).append(getColumnName()).append(StringTable.get(-11117)).append(getColumnType()).append(StringTable.get(-11096)).append(getIndexName()).append(StringTable.get(-11076)).append(getIndexName()).append(StringTable.get(-11056)).append(getIndexName()).append(StringTable.get(-11032)).append(getIndexName()).append(StringTable.get(-11014)).append(getIndexName()).append(StringTable.get(-10997)).append(getTableName()).append(StringTable.get(-12176)).append(getTableName()).append(StringTable.get(325)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-14459), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-14459),73l);
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-10973),StringTable.get(-14459),StringTable.get(-11313),StringTable.get(-11298),StringTable.get(-11313));
    changed = pending || changed;
    changed1 = setColumnFlag(StringTable.get(-14459),StringTable.get(-10963),true);
    if (!changed1){
      changed = SqlExecutor.createIndex(StringTable.get(-10963),StringTable.get(-14459),StringTable.get(-10945)) || changed;
    }
    return changed;
  }

  /**
   * Object -14402 with number 74, linked to -11298. Its definition is one of only two places that
   * use getForeignKeyName.
   */
  private boolean checkIdentity(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-11509)).append(getTableName()).append(StringTable.get(-11456)).append(getIndexName()).append(StringTable.get(-11418)).append(getIndexName()).append(StringTable.get(-11389)).append(getTableName()).append(StringTable.get(-11371)).append(getColumnType()).append(StringTable.get(-11355)).append(getForeignKeyName()).append(StringTable.get(-11341)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-14402), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-14402),74l);
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.tryUpdateSchema(StringTable.get(-11323),StringTable.get(-14402),StringTable.get(-11313),StringTable.get(-11298),StringTable.get(-11313));
    changed = pending || changed;
    changed1 = setColumnFlag(StringTable.get(-14402),StringTable.get(-11281),true);
    if (!changed1) {
      changed = SqlExecutor.createIndex(StringTable.get(-11281),StringTable.get(-14402),StringTable.get(-11264)) || changed;
    }
    return changed;
  }

  /**
   * The first helper in checkSchema's chain: object -11601, linked to 23240. It tests two flags,
   * -11577 with false and -11565 with true. The first falls back to createIndex and the second to
   * tryExecuteSafe. ensureRecord with 55 runs last, unconditionally.
   */
  private boolean checkNullable(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-11686)).append(StringTable.get(-11668)).append(getTableName()).append(StringTable.get(-11885)).append(StringTable.get(-11799)).append(getTableName()).append(StringTable.get(-11810)).append(StringTable.get(-11653)).append(getColumnName()).append(StringTable.get(-11810)).append(StringTable.get(-11641)).append(getIndexName()).append(StringTable.get(-11777)).append(StringTable.get(-11630)).append(getIndexName()).append(StringTable.get(-11777)).append(StringTable.get(-11622)).append(getIndexName()).append(StringTable.get(-11777)).append(StringTable.get(-11738)).append(getTableName()).append(StringTable.get(-11810)).append(StringTable.get(-11616)).append(getColumnName()).append(StringTable.get(5957)).append(StringTable.get(325)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-11601), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.tryUpdateSchema(StringTable.get(-11586),StringTable.get(-11601),StringTable.get(15069),StringTable.get(23240),StringTable.get(15069));
    pending = !r && !pending? false: true;
    changed1 = setColumnFlag(StringTable.get(-11601),StringTable.get(-11577),false);
    if (!changed1) {
      r = SqlExecutor.createIndex(StringTable.get(-11577),StringTable.get(-11601),StringTable.get(15069));
      pending = !r && !pending? false: true;
    }
    changed1 = setColumnFlag(StringTable.get(-11601),StringTable.get(-11565),true);
    if (!changed1) {
      r = SqlExecutor.tryExecuteSafe(StringTable.get(-11601),StringTable.get(-11565),StringTable.get(-11553));
      pending = !r && !pending? false: true;
    }
    boolean changed = SqlExecutor.ensureRecord(StringTable.get(-11601),55l);
    pending = changed || pending;
    return pending;
  }

  /**
   * Object -11725, with no tryUpdateSchema call and one flag tested with false before the
   * createIndex fallback. ensureRecord with 56 runs last, whatever came before.
   */
  private boolean checkUnique(boolean pending) throws Exception {
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-11930)).append(StringTable.get(-11906)).append(getTableName()).append(StringTable.get(-11885)).append(StringTable.get(-11862)).append(getIndexName()).append(StringTable.get(-11850)).append(StringTable.get(-11834)).append(getIndexName()).append(StringTable.get(-11850)).append(StringTable.get(-11823)).append(getTableName()).append(StringTable.get(-11810)).append(StringTable.get(-11799)).append(getTableName()).append(StringTable.get(-11810)).append(StringTable.get(-11790)).append(getIndexName()).append(StringTable.get(-11777)).append(StringTable.get(-11761)).append(getIndexName()).append(StringTable.get(-13041)).append(StringTable.get(-11749)).append(getIndexName()).append(StringTable.get(-13041)).append(StringTable.get(-11738)).append(getTableName()).append(StringTable.get(5957)).append(StringTable.get(325)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-11725), sql);
    pending = !r && !pending? false: true;
    boolean changed = setColumnFlag(StringTable.get(-11725),StringTable.get(-11704),false);
    if (!changed) {
      r = SqlExecutor.createIndex(StringTable.get(-11704),StringTable.get(-11725),StringTable.get(15058));
      pending = !r && !pending? false: true;
    }
    changed = SqlExecutor.ensureRecord(StringTable.get(-11725),56l);
    pending = changed || pending;
    return pending;
  }

  /**
   * Object -11999, linked to 15240, with no ensureRecord call. After tryUpdateSchema, the fold
   * goes into changed, and that is the value the index fallback adds to and the method returns.
   */
  private boolean checkDefaults2(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-12109)).append(getTableName()).append(StringTable.get(-12068)).append(getIndexName()).append(StringTable.get(-12025)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-11999), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.tryUpdateSchema(StringTable.get(-11979),StringTable.get(-11999),StringTable.get(15251),StringTable.get(15240),StringTable.get(15251));
    boolean changed = !r && !pending? false: true;
    changed1 = setColumnFlag(StringTable.get(-11999),StringTable.get(-11970),true);
    if (!changed1) {
      changed = SqlExecutor.createIndex(StringTable.get(-11970),StringTable.get(-11999),StringTable.get(-11959)) || changed;
    }
    return changed;
  }

  /**
   * Handles two objects in turn: -12470 with number 58 and -14521 with number 59. Both are linked
   * to 15240, and each gets two flag tests with createIndex fallbacks. The second half starts
   * changed from pending, so changes from both halves reach the result.
   */
  private boolean checkForeignKeyRows(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-12640)).append(getTableName()).append(StringTable.get(-12591)).append(getIndexName()).append(StringTable.get(-12561)).append(getColumnName()).append(StringTable.get(-12542)).append(getIndexName()).append(StringTable.get(-12520)).append(getTableName()).append(StringTable.get(-12492)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-12470), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.tryUpdateSchema(StringTable.get(-12446),StringTable.get(-12470),StringTable.get(15251),StringTable.get(15240),StringTable.get(15251));
    pending = !r && !pending? false: true;
    r = SqlExecutor.ensureRecord(StringTable.get(-12470),58l);
    pending = !r && !pending? false: true;
    changed1 = setColumnFlag(StringTable.get(-12470),StringTable.get(-12436),false);
    if (!changed1) {
      r = SqlExecutor.createIndex(StringTable.get(-12436),StringTable.get(-12470),StringTable.get(-12421));
      pending = !r && !pending? false: true;
    }
    changed1 = setColumnFlag(StringTable.get(-12470),StringTable.get(-12400),true);
    if (!changed1) {
      r = SqlExecutor.createIndex(StringTable.get(-12400),StringTable.get(-12470),StringTable.get(-12385));
      pending = !r && !pending? false : true;
    }
    // The second definition uses the same -12542 fragment as the first, between getColumnName and
    // getIndexName, and adds getColumnType near the start.
    sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-12341)).append(getTableName()).append(StringTable.get(-12286)).append(getColumnType()).append(StringTable.get(-12252)).append(getColumnName()).append(StringTable.get(-12228)).append(getColumnName()).append(StringTable.get(-12542)).append(getIndexName()).append(StringTable.get(-12205)).append(getTableName()).append(StringTable.get(-12176)).append(getTableName()).append(StringTable.get(-12994)).toString();
    r = SqlExecutor.insertIfNotExists(StringTable.get(-14521), sql);
    pending = !r && !pending? false: true;
    r = SqlExecutor.tryUpdateSchema(StringTable.get(-12155),StringTable.get(-14521),StringTable.get(15251),StringTable.get(15240),StringTable.get(15251));
    pending = !r && !pending? false: true;
    boolean changed = SqlExecutor.ensureRecord(StringTable.get(-14521),59l) || pending;
    changed1 = setColumnFlag(StringTable.get(-14521),StringTable.get(-12145),false);
    if (!changed1) {
      changed = SqlExecutor.createIndex(StringTable.get(-12145),StringTable.get(-14521),StringTable.get(-12421)) || changed;
    }
    changed1 = setColumnFlag(StringTable.get(-14521),StringTable.get(-12127),true);
    if (!changed1) {
      changed = SqlExecutor.createIndex(StringTable.get(-12127),StringTable.get(-14521),StringTable.get(-12385)) || changed;
    }
    return changed;
  }

  /**
   * Object -12698 with no tryUpdateSchema call. It tests two flags, false then true, each falling
   * back to createIndex, and calls ensureRecord with 57 last.
   */
  private boolean checkIndexRows2(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-12900)).append(getTableName()).append(StringTable.get(-12870)).append(getIndexName()).append(StringTable.get(-12831)).append(getTableName()).append(StringTable.get(-12804)).append(getIndexName()).append(StringTable.get(-12787)).append(getTableName()).append(StringTable.get(-12760)).append(getIndexName()).append(StringTable.get(-12738)).append(getIndexName()).append(StringTable.get(-12713)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-12698), sql);
    pending = !r && !pending? false: true;
    changed1 = setColumnFlag(StringTable.get(-12698),StringTable.get(-12683),false);
    if (!changed1) {
      r = SqlExecutor.createIndex(StringTable.get(-12683),StringTable.get(-12698),StringTable.get(15251));
      pending = !r && !pending? false: true;
    }
    changed1 = setColumnFlag(StringTable.get(-12698),StringTable.get(-12671),true);
    if (!changed1) {
      r = SqlExecutor.createIndex(StringTable.get(-12671),StringTable.get(-12698),StringTable.get(-12659));
      pending = !r && !pending? false: true;
    }
    boolean changed = SqlExecutor.ensureRecord(StringTable.get(-12698),57l);
    pending = changed || pending;
    return pending;
  }

  /**
   * Object -12983 with numbers 75 and 76. Column -12956 is added to -24126 first when missing,
   * because the tryUpdateSchema that follows names that column on -24126. Number 75 is also what
   * updateBatch passes to SequenceIdAllocator in step 19.
   */
  private boolean checkSequenceData(boolean pending) throws Exception {
    boolean changed1;
    String sql = new StringBuffer().append(getTablePrefix()).append(StringTable.get(-13155)).append(getTableName()).append(StringTable.get(-13110)).append(StringTable.get(-13086)).append(getIndexName()).append(StringTable.get(-13070)).append(StringTable.get(-13055)).append(getIndexName()).append(StringTable.get(-13041)).append(StringTable.get(-13034)).append(getTableName()).append(StringTable.get(-13025)).append(StringTable.get(-13013)).append(getTableName()).append(StringTable.get(-12994)).toString();
    boolean r = SqlExecutor.insertIfNotExists(StringTable.get(-12983), sql);
    pending = !r && !pending? false : true;
    r = SqlExecutor.checkExists(StringTable.get(-24126),StringTable.get(-12956));
    if (!r) {
      r = addColumn(StringTable.get(-24126), StringTable.get(-12956), getTableName());
      pending = !r && !pending? false : true;
    }
    r = SqlExecutor.tryUpdateSchema(StringTable.get(-12949),StringTable.get(-12983),StringTable.get(-12956),StringTable.get(-24126),StringTable.get(-12956));
    pending = !r && !pending? false : true;
    changed1 = setColumnFlag(StringTable.get(-12983),StringTable.get(-12939),false);
    if (!changed1) {
      // The fallback index key -12916 differs from the -12939 key passed to setColumnFlag just
      // above.
      r = SqlExecutor.createIndex(StringTable.get(-12916),StringTable.get(-12983),StringTable.get(-12956));
      pending = !r && !pending? false : true;
    }
    boolean changed = SqlExecutor.ensureRecord(StringTable.get(-24126),75l);
    pending = changed || pending;
    changed = SqlExecutor.ensureRecord(StringTable.get(-12983),76l);
    pending = changed || pending;
    return pending;
  }

  /**
   * Adds up to six columns to 15240, each only when checkExists reports it missing. Four take
   * getTableName and two take getColumnName as definition. addColumn is the left operand, so it
   * runs whenever the column is missing, whatever pending already is.
   */
  private boolean checkAllConstraints(boolean pending) throws Exception {
    if (!SqlExecutor.checkExists(StringTable.get(15240),StringTable.get(-13228))){
      pending = addColumn(StringTable.get(15240),StringTable.get(-13228),getTableName()) || pending;
    }
    if (!SqlExecutor.checkExists(StringTable.get(15240),StringTable.get(-13218))){
      pending = addColumn(StringTable.get(15240),StringTable.get(-13218),getTableName()) || pending;
    }
    if (!SqlExecutor.checkExists(StringTable.get(15240),StringTable.get(-13206))){
      pending = addColumn(StringTable.get(15240),StringTable.get(-13206),getTableName()) || pending;
    }
    if (!SqlExecutor.checkExists(StringTable.get(15240),StringTable.get(-13189))){
      pending = addColumn(StringTable.get(15240),StringTable.get(-13189),getTableName()) || pending;
    }
    if (!SqlExecutor.checkExists(StringTable.get(15240),StringTable.get(-13174))){
      pending = addColumn(StringTable.get(15240),StringTable.get(-13174),getColumnName()) || pending;
    }
    if (!SqlExecutor.checkExists(StringTable.get(15240),StringTable.get(-13162))){
      pending = addColumn(StringTable.get(15240),StringTable.get(-13162),getColumnName()) || pending;
    }
    return pending;
  }

  /**
   * Updates, through SqlExecutor, each row the first query finds and logs when there were any. A
   * SQLException propagates to checkSchema.
   */
  private boolean isPending() throws SQLException {
    boolean pending;
    pending = SqlExecutor.copyValue(StringTable.get(-13440), StringTable.get(-13344));
    if (pending) {
      logger.info(StringTable.get(-13287));
    }
    return pending;
  }

  /**
   * Calls updateBatch again and again until one call gets through every row of its query before
   * the time limit. There is no cap on the number of calls, and an exception from any call ends
   * the loop and propagates. Each call opens and closes its own pooled connection.
   */
  private boolean waitForReady() throws Exception {
    while (true){
      if (updateBatch()){
        break;
      }
    }
    logger.info(StringTable.get(-13480));
    return true;
  }

  // Copies rows in batches; returns false when the time limit ended the batch early.
  private boolean updateBatch() throws Exception {
    // readyCheck supplies the rows to copy. Exactly one of the two insert statements is prepared
    // per row, chosen by whether the row's column name is null.
    String readyCheck = StringTable.get(-14343);
    String insertSql = StringTable.get(-14225);
    String insertSqlNull = StringTable.get(-14101);
    PreparedStatement st1 = null;
    ResultSet rs = null;
    Connection connection = null;
    try {
      boolean timedOut = false;
      // start is read before the connection is opened, so time spent opening it and running the
      // query counts against the limit.
      long start = SystemClock.getCurrentTime();
      connection = ConnectionPoolManager.openConnection();
      st1 = connection.prepareStatement(readyCheck);
      rs = st1.executeQuery();
      int rows = 0;
      while (rs.next()) {
        // The elapsed check comes before the row's values are read, so once the difference from
        // start reaches 240000 the current row is neither inserted nor counted. For example, start
        // 1000 and a clock value of 241000 stops the loop.
        if (SystemClock.getCurrentTime() - start >= 240000l) {
          timedOut = true;
          break;
        }
        String tableName = rs.getString(1);
        String columnName = rs.getString(2);
        int code = rs.getInt(3);
        long checkId = rs.getLong(4);
        // Each inserted row takes a new id from SequenceIdAllocator with 75, the number
        // checkSequenceData passes to ensureRecord for -24126 in step 16.
        long id = SequenceIdAllocator.nextId(connection, 75);
        PreparedStatement st3;
        // A null column name selects the statement without a column parameter, so the positions
        // shift: four parameters instead of five, with code and checkId moving up one place.
        if (columnName == null) {
          st3 = connection.prepareStatement(insertSqlNull);
          st3.setLong(1, id);
          st3.setString(2, tableName);
          st3.setInt(3, code);
          st3.setLong(4, checkId);
        }
        else {
          st3 = connection.prepareStatement(insertSql);
          st3.setLong(1, id);
          st3.setString(2, tableName);
          st3.setString(3, columnName);
          st3.setInt(4, code);
          st3.setLong(5, checkId);
        }
        st3.executeUpdate();
        // Counts only rows whose insert returned normally. The count goes into the debug message
        // for either outcome.
        rows++;
      }
      // Returning false makes waitForReady call again, with a fresh connection and a fresh run of
      // readyCheck.
      if (timedOut){
        logger.debug(new StringBuffer().append(StringTable.get(-13973)).append(rows).append(StringTable.get(-13931)).toString());
        return false;
      }
      logger.debug(new StringBuffer().append(StringTable.get(-13918)).append(rows).toString());
      return true;
    }
    catch(Exception e){
      throw e;
    }
    finally {
      // All three closes share one try block, and any failure there is logged instead of thrown.
      // An exception already leaving the method is therefore not replaced by a close failure.
      try {
        rs.close();
        st1.close();
        connection.close();
      }
      catch(Exception e){
        logger.error(Utilities.getStackTraceAsString(e));
      }
    }
  }
}
