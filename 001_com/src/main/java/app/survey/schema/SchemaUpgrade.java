/*
 * Drives a database schema upgrade as a chain of numbered version steps. upgradeTo opens one
 * pooled connection and runs, in ascending order, each step whose version constant is above its
 * argument, recording the new version after each step. The database work is split between
 * UpgradeUtils calls, six abstract string getters whose results are spliced into column types and
 * SQL text, and eight abstract hooks that a subclass supplies. Steps create tables, sequences,
 * keys and indexes, add missing columns, remove duplicate rows before adding unique indexes, and
 * copy rows between tables. Each step returns a boolean that upgradeTo ORs into its own result.
 */
package app.survey.schema;

import errors.SurveyException;

import app.survey.store.ConnectionPoolManager;
import app.survey.store.SequenceGenerator;
import strings.StringTable;

import com.bridalix.survey.business.ServerConfig;
import com.bridalix.survey.upgrade.ColumnAddSpec;
import com.bridalix.survey.upgrade.ColumnDef;
import com.bridalix.survey.upgrade.ColumnList;
import com.bridalix.survey.upgrade.ForeignKeyList;
import com.bridalix.survey.upgrade.ForeignKeySpec;
import com.bridalix.survey.upgrade.IndexList;
import com.bridalix.survey.upgrade.IndexSpec;
import com.bridalix.survey.upgrade.TableRebuildSpec;
import com.bridalix.survey.upgrade.UpgradeUtils;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Subclasses fill in the six getters and the eight abstract hooks declared near the end of the
 * class. The steps call the getters many times while building one SQL text or spec, so each getter
 * should return the same text on every call.
 */
public abstract class SchemaUpgrade {

	/**
	 * Static, so every subclass instance logs through this one logger. Its name is the string
	 * StringTable.get returns for key -9808.
	 */
	protected static Logger logger = Logger.getLogger(StringTable.get (-9808));

	/**
	 * upgradeTo compares each constant with its argument, and a block runs when the constant is
	 * greater. The literal saved after the block equals the constant, so a later call with that
	 * saved number skips the block. For example, an argument of 20 skips everything up to
	 * VERSION_20 and starts with the VERSION_21 block.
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
	protected static final int VERSION_18 = 18;
	protected static final int VERSION_19 = 19;
	protected static final int VERSION_20 = 20;
	protected static final int VERSION_21 = 21;
	protected static final int VERSION_22 = 22;
	protected static final int VERSION_23 = 23;
	protected static final int VERSION_24 = 24;
	protected static final int VERSION_25 = 25;
	protected static final int VERSION_26 = 26;
	protected static final int VERSION_27 = 27;
	protected static final int VERSION_28 = 28;
	protected static final int VERSION_29 = 29;
	protected static final int VERSION_30 = 30;
	protected static final int VERSION_31 = 31;
	protected static final int VERSION_32 = 32;

	/**
	 * Its result begins the SQL of every createTable call in this class. The parts that follow are
	 * concatenated with no separator added, so the returned text and the stored fragments together
	 * have to form valid SQL.
	 */
	abstract public String getPrefix();

	/**
	 * Serves two roles. It is passed alone as the column type in many applyUpdate calls and
	 * ColumnDefs, and it is combined with a stored suffix as a type and inside table SQL. A
	 * subclass value must work in both positions. In typed ColumnDefs it pairs with the number 1.
	 */
	abstract public String getTableName(); 

	/**
	 * Used the same two ways as getTableName: alone as a column type, and followed by a suffix in
	 * ColumnDefs and table SQL. In typed ColumnDefs it pairs with the number 4.
	 */
	abstract public String getUserTable();

	/**
	 * Every use in this class is followed by a stored suffix, whether in applyUpdate types,
	 * ColumnDefs, setColumnType or table SQL. The returned text must therefore combine with each
	 * of those suffixes. In typed ColumnDefs it pairs with the number 2.
	 */
	abstract public String getDataTable();

	/**
	 * Used only in a few places: as a column type in checkLabel, in two ColumnDefs of buildStep
	 * with the number 3, and inside checkPrepare's table SQL.
	 */
	abstract public String getSurveyTable();
	
	/**
	 * Gives the type of the column that stringTable and sizeTable rebuild, through both
	 * setColumnType and a ColumnDef with the number 5. It is also spliced into several table SQL
	 * texts and applyUpdate types.
	 */
	abstract public String getResponseTable();

	/*
	 * Runs every upgrade step above the given schema version and stores
	 * the new version after each step.
	 */
	protected boolean upgradeTo (int toVersion) throws Exception {

		// One pooled connection serves the whole run, and the finally block closes it whether the
		// steps finish or throw. Steps receive it as a parameter, but many of their UpgradeUtils
		// calls pass (Connection) null instead. Only code that uses the parameter directly runs on
		// this connection: the prepared statements of upgradeVersion14, copyRecords and
		// upgradeGetLogger, and the columnExists checks in the later steps.
		Connection connection = null;
		// Starts false and collects every step result. Each step call sits on the left of ||, so
		// the step always runs. Reversing the operands would skip every step after the first one
		// that returned true. With step results false, true, false, the value goes false, true,
		// true.
		boolean upgraded = false;
		try {
			connection = ConnectionPoolManager.openConnection();

			logger.info (StringTable.get (71153) + toVersion);

			// True when the argument is below 7. The five steps run in order, and the version is
			// saved only after all five. If Step3 throws, 7 is not saved, so the next run repeats
			// Step1 and Step2 too; those steps must tolerate running again.
			if (toVersion < VERSION_7) {
				logger.info (StringTable.get (71199));
				upgraded = upgradeVersion7Step1 (connection) || upgraded;
  
				logger.info(StringTable.get(71234)); 
				upgraded = upgradeVersion7Step2 (connection) || upgraded;
				
				logger.info(StringTable.get(71262));
				upgraded = upgradeVersion7Step3 (connection) || upgraded;
				 
				logger.info (StringTable.get (71290));
				upgraded = upgradeVersion7Step4 (connection) || upgraded;
 
				logger.info (StringTable.get (71318));
				upgraded = upgradeVersion7Step5 (connection) || upgraded;

				// Saving after each block, rather than once at the end, lets a failed run resume.
				// If the version 17 step throws after 15 and 16 were saved, a later call with 16
				// as its argument starts directly at the VERSION_17 block.
				UpgradeUtils.saveDbVersion (7);
			}
			if (toVersion < VERSION_8) {
				logger.info(StringTable.get(71346));
				upgraded = upgradeVersion8 (connection) || upgraded;
				UpgradeUtils.saveDbVersion(8);
			}	
			if (toVersion < VERSION_9) {
				logger.info(StringTable.get (71372)); 
				upgraded = upgradeVersion9 (connection) || upgraded;
				UpgradeUtils.saveDbVersion (9);
			}
			if (toVersion < VERSION_10) {
				logger.info(StringTable.get(71400)); 
				upgraded = upgradeVersion10 (connection) || upgraded;
				UpgradeUtils.saveDbVersion(10);
			} 
			if (toVersion < VERSION_11) {
				logger.info(StringTable.get (71431));
				upgraded = upgradeVersion11 (connection) || upgraded;
				UpgradeUtils.saveDbVersion(11);
			}
			if (toVersion < VERSION_12) {
				logger.info (StringTable.get (71463));
				upgraded = upgradeVersion12 (connection) || upgraded;
				UpgradeUtils.saveDbVersion(12);
			}
			if (toVersion < VERSION_13) {
				logger.info(StringTable.get(71489));
				upgraded = upgradeVersion13 (connection) || upgraded;
				UpgradeUtils.saveDbVersion (13);
			}
			if (toVersion < VERSION_14) {
				logger.info (StringTable.get (71517));
				upgraded = upgradeVersion14 (connection) || upgraded;
				UpgradeUtils.saveDbVersion(14);
			}
			// From here on, the method names no longer carry the version number. The VERSION
			// constant in each condition and the literal passed to saveDbVersion are what tie a step
			// to its version, and the two must be changed together.
			if (toVersion < VERSION_15) {
				logger.info (StringTable.get (71545));
				upgraded = upgradeNext(connection) || upgraded;
				UpgradeUtils.saveDbVersion (15);
			}
			if (toVersion < VERSION_16) {
				logger.info (StringTable.get (71574));
				upgraded = upgradeAll(connection) || upgraded;
				UpgradeUtils.saveDbVersion (16);
			}
			if (toVersion < VERSION_17) {
				logger.info (StringTable.get (71608));
				upgraded = upgradeAddBatch(connection) || upgraded;
				UpgradeUtils.saveDbVersion (17);
			}
			if (toVersion < VERSION_18) {
				logger.info (StringTable.get (71642));
				upgraded = upgradeAppend(connection) || upgraded;
				UpgradeUtils.saveDbVersion (18);
			}
			if (toVersion < VERSION_19) {
				logger.info (StringTable.get (71676));
				// upgradeClose blocks inside waitForRecords until migrateBatch reports that its
				// query ran out of rows. Version 19 is saved only after that, so an interrupted
				// move starts again at this step.
				upgraded = upgradeClose(connection) || upgraded;
				UpgradeUtils.saveDbVersion (19);
			}
			if (toVersion < VERSION_20) {
				logger.info (StringTable.get (71709));
				upgraded = upgradeDebug(connection) || upgraded;
				UpgradeUtils.saveDbVersion (20);
			}
			if (toVersion < VERSION_21) {
				logger.info (StringTable.get (71736));
				upgraded = upgradeEquals(connection) || upgraded;
				UpgradeUtils.saveDbVersion (21);
			}
			if (toVersion < VERSION_22) {
				logger.info (StringTable.get (71763));
				upgraded = upgradeError(connection) || upgraded;
				UpgradeUtils.saveDbVersion(22);
			}
			// there is no step for version 23
			if (toVersion < VERSION_24) {
				logger.info (StringTable.get (71792));
				// With an argument of 22 or 23, this is the first block that runs, because no
				// block tests VERSION_23.
				upgraded = upgradeExecute(connection) || upgraded;
				UpgradeUtils.saveDbVersion(24);
			}
			if (toVersion < VERSION_25) {
				logger.info (StringTable.get (71819));
				upgraded = upgradeExecuteBatch(connection) || upgraded;
				UpgradeUtils.saveDbVersion(25);
			}
			if (toVersion < VERSION_26) {
				logger.info (StringTable.get (71848));
				upgraded = upgradeExecuteQuery(connection) || upgraded;
				UpgradeUtils.saveDbVersion(26);
			}
			if (toVersion < VERSION_27) {
				logger.info (StringTable.get (71875));
				upgraded = upgradeExecuteUpdate(connection) || upgraded;
				UpgradeUtils.saveDbVersion(27);
			}
			if (toVersion < VERSION_28) {
				logger.info (StringTable.get (71902));
				upgraded = upgradeGetInt(connection) || upgraded;
				UpgradeUtils.saveDbVersion(28);
			}
			if (toVersion < VERSION_29) {
				logger.info (StringTable.get (71931));
				upgraded = upgradeGetLogger(connection) || upgraded;
				UpgradeUtils.saveDbVersion(29);
			}
			if (toVersion < VERSION_30) {
				logger.info (StringTable.get (71958));
				upgraded = upgradeGetLong(connection) || upgraded;
				UpgradeUtils.saveDbVersion(30);
			}
			if (toVersion < VERSION_31) {
				logger.info (StringTable.get (71985));
				upgraded = upgradeGetStackTrace(connection) || upgraded;
				UpgradeUtils.saveDbVersion(31);
			}
			if (toVersion < VERSION_32) {
				logger.info (StringTable.get (72012));
				upgraded = upgradeGetString(connection) || upgraded;
				UpgradeUtils.saveDbVersion(32);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// Closing in finally returns the connection even when a step throws. The saveDbVersion
			// calls made before the exception are not undone here.
			if (connection != null) {
				connection.close();
			}
		}
		// True when any step that ran returned true. An argument of 32 or more runs no block and
		// returns false.
		return upgraded;
	}

	/**
	 * This is the version 16 step. The check* helpers create tables, sequences, foreign keys and
	 * indexes; the code after them adds columns and rebuilds tables. The column additions and
	 * rebuilds are guarded by existence, size or type checks. The helpers call
	 * UpgradeUtils.createTable, addSequenceIdNumber and createForeignKey unguarded, so a rerun
	 * depends on how those calls treat objects that already exist.
	 */
	protected boolean upgradeAll (Connection connection) throws Exception {
		boolean upgraded = false;

		// The chain order follows the foreign keys: each table that a helper's createForeignKey
		// names as its target is created by a helper earlier in the list. checkDebug creates the
		// -5133 table before checkEquals, checkError, checkExecuteQuery, checkGetLogger and
		// checkGetLong point keys at it. checkError creates -3444 before checkExecute, and
		// checkInfo creates -6428 before checkNext and checkPrepare. Moving a helper above its
		// target's creator would run createForeignKey before the referenced table exists.
		upgraded = checkSetInt (false);
		// Most helpers OR their own results into the value they receive, so a true from an earlier
		// helper is carried down the chain.
		upgraded = checkPrefix (upgraded); 
		upgraded = checkDataTable (upgraded);
		upgraded = checkTableName (upgraded);
		upgraded = checkUserTable (upgraded);
		upgraded = checkClose (upgraded);
		upgraded = checkDebug (upgraded);
		upgraded = checkEquals (upgraded);
		upgraded = checkError (upgraded);
		upgraded = checkExecute (upgraded);
		upgraded = checkExecuteBatch (upgraded);
		upgraded = checkExecuteQuery (upgraded);
		upgraded = checkExecuteUpdate (upgraded);
		upgraded = checkGetInt (upgraded);
		upgraded = checkGetLogger (upgraded);		
		upgraded = checkGetLong (upgraded);
		upgraded = checkGetStackTrace (upgraded);
		upgraded = checkGetString (upgraded);
		upgraded = checkInfo (upgraded);
		upgraded = checkNext (upgraded);
		upgraded = checkPrepare (upgraded);
		upgraded = checkSize (upgraded);
		upgraded = checkSurveyTable (upgraded);
 
		// All three calls run on every pass, because hasMigrated() is on the left of || and the
		// other two take plain arguments. A true from hasMigrated alone makes version 16 report a
		// change even when nothing else changed. checkAppend sees that combined value first, and
		// checkMigrated receives what checkAppend returns.
		upgraded = checkMigrated (checkAppend (hasMigrated () || upgraded));
		
		// Each column addition below sits under its own columnExists guard, so a rerun of version
		// 16 skips columns that are already present. The type is getDataTable plus a stored
		// suffix.
		if (!UpgradeUtils.columnExists (StringTable.get (18745), StringTable.get (71102), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (18745), StringTable.get (71102), getDataTable () + StringTable.get (71123), null) || upgraded;
		}
		
		// A reported size under 255 runs the rebuild that longTable describes. For example, 100
		// rebuilds and 255 does not. upgradeVersion14 adds the unique index that longTable's
		// second IndexSpec repeats, and that step runs two versions earlier.
		if (UpgradeUtils.getColumnSize (StringTable.get (-19900), StringTable.get (-2212)) < 255) {
			upgraded = runTable (longTable()) || upgraded;
		}

		// This adds -2326 to the 27584 table. sizeTable's column list, which upgradeError rebuilds
		// in version 22, includes -2326, so that rebuild keeps the column added here.
		if (!UpgradeUtils.columnExists (StringTable.get (27584), StringTable.get (-2326), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (27584), StringTable.get (-2326),
					getDataTable () + StringTable.get (71128), null) || upgraded;
		} 

		if (!UpgradeUtils.columnExists (StringTable.get (-19133), StringTable.get (71135), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-19133), StringTable.get (71135),
					getDataTable () + StringTable.get (71128), null) || upgraded;
		}

		// Both -1 and 2005 skip the rebuild. Any other code from getColumnType runs runTable with
		// the stringTable spec. upgradeError applies the same test to a different column.
		int columnType = UpgradeUtils.getColumnType (StringTable.get (-19447), StringTable.get (18668));
		if (columnType != -1 && columnType != 2005) {
			upgraded = runTable (stringTable()) || upgraded;
		}   		

		return upgraded;
	}    

	protected boolean upgradeAddBatch (Connection connection) throws Exception {
		boolean upgraded = false;

		// defineRule's result is assigned rather than ORed because upgraded is still false at this
		// point. Each helper that follows receives the running value, and its result is ORed in
		// again.
		upgraded = defineRule (StringTable.get (18614), StringTable.get (18525), StringTable.get (-10144), StringTable.get (71092),
				StringTable.get (71098));
		upgraded = checkToString (upgraded) || upgraded;
		// checkSetString returns true unconditionally, so from this call on, version 17 reports a
		// change on every run.
		upgraded = checkSetString (upgraded) || upgraded;
		upgraded = checkLabel (upgraded) || upgraded;
		upgraded = checkAddBatch (upgraded) || upgraded;

		// verifyStep is evaluated first and so runs on every call. Its arguments are the table
		// checkDebug creates (key -5133) and the foreign key name checkDebug passes to
		// createForeignKey for that table (key -2900). Version 16 sets both up one step earlier.
		return verifyStep (StringTable.get (-5133), StringTable.get (-2900)) || upgraded;
	}   

	protected boolean upgradeAppend (Connection connection) throws Exception {
		boolean upgraded = false;

		// A single guarded addition. When the column already exists, nothing runs and version 18
		// reports false.
		if (!UpgradeUtils.columnExists (StringTable.get (18865), StringTable.get (71083), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (18865), StringTable.get (71083), getDataTable () + StringTable.get (-2373), null);
		} 

		return upgraded;
	}

	protected boolean upgradeClose (Connection connection) throws Exception {
		boolean upgraded = false;

		// waitForRecords returns only true, so version 19 always reports a change. Combined with
		// upgradeTo's OR, any run whose argument is below 19 returns true unless this method is
		// overridden.
		upgraded = waitForRecords () || upgraded;

		return upgraded;
	}

	protected boolean upgradeDebug (Connection connection) throws Exception {
		boolean upgraded = false;

		// markDone runs here when isDone returns true for this table and name. The createIndex
		// call that follows is not guarded by isDone and runs on every pass through version 20.
		if (isDone (StringTable.get (-19797), StringTable.get (71047), false)) {
			upgraded = markDone (StringTable.get (-19797), StringTable.get (71047)) || upgraded;
		}

		upgraded = UpgradeUtils.createIndex (StringTable.get (71047), StringTable.get (-19797), StringTable.get (25122)) || upgraded;
		// ensureFlag returns true on every call, so upgraded is true from here on.
		upgraded = ensureFlag () || upgraded;
		// checkSetLong must run before the loop. It creates the 68210 table that the loop's
		// createForeignKey names as its target, and it registers sequence 77, which copyRecords
		// draws new ids from.
		upgraded = checkSetLong (upgraded); 

		// Each row holds, in order: a table name, idField, foreignIdField, a foreign key name and
		// foreignForeignIdField, matching the five reads at the top of the loop. The first entry
		// of each row has a matching branch in buildStep, and the fourth is the key name that
		// branch puts in its ForeignKeySpec. Adding a row therefore needs a new buildStep branch
		// as well.
		String [] [] labelTableList = new String [] [] {
				{
						StringTable.get (23218), StringTable.get (23203), StringTable.get (23299), StringTable.get (68337),
						StringTable.get (23244)
				},
				{
						StringTable.get (23756), StringTable.get (23739), StringTable.get (23840), StringTable.get (68365),
						StringTable.get (23783)
				},
				{
						StringTable.get (-20390), StringTable.get (-10246), StringTable.get (-20372), StringTable.get (68449),
						StringTable.get (-20354)
				},
				{
						StringTable.get (-20511), StringTable.get (-20440), StringTable.get (-20492), StringTable.get (68477),
						StringTable.get (27554)
				},
				{
						StringTable.get (24343), StringTable.get (24328), StringTable.get (24405), StringTable.get (68505),
						StringTable.get (24368)
				}
		};

		for (int i = 0; i < labelTableList.length; i++) {
			String labelTable = labelTableList [i] [0];
			String idField = labelTableList [i] [1];
			String foreignIdField = labelTableList [i] [2];
			String foreignKeyName = labelTableList [i] [3];
			String foreignForeignIdField = labelTableList [i] [4];
			// Three columns (keys 68294, 68303, 68326) are added here and also appear in every
			// buildStep column list, so they survive the rebuilds in the second loop. Their types
			// come from getTableName, getDataTable plus a suffix, and getUserTable.
			if (!UpgradeUtils.columnExists (labelTable, StringTable.get (68294), (Connection) null)) {
				upgraded = applyUpdate (labelTable, StringTable.get (68294), getTableName (), null) || upgraded;
			}
			if (!UpgradeUtils.columnExists (labelTable, StringTable.get (68303), (Connection) null)) {
				upgraded = applyUpdate (labelTable, StringTable.get (68303),
						getDataTable () + StringTable.get (71065), null) || upgraded;
			}
			if (!UpgradeUtils.columnExists (labelTable, StringTable.get (68326), (Connection) null)) {
				upgraded = applyUpdate (labelTable, StringTable.get (68326), getUserTable (), null) || upgraded;
			}

			// No existence check guards this call. It runs for every row on every pass through
			// version 20, and its result joins upgraded.
			upgraded = UpgradeUtils.createForeignKey (
					foreignKeyName, labelTable, StringTable.get (68294),
					StringTable.get (68210), StringTable.get (68294)) || upgraded;

			// The copy runs only while both old columns are still present. Once the second loop
			// has rebuilt a table without them, a rerun skips the copy, so rows are not copied a
			// second time.
			if (UpgradeUtils.columnExists (labelTable, StringTable.get (68271), (Connection) null)
					&& UpgradeUtils.columnExists (labelTable, StringTable.get (-10258), (Connection) null)) {
				copyRecords (connection, labelTable, idField, foreignIdField, foreignForeignIdField);
			}
		}

		// Drop the old columns that are still present
		for (int i = 0; i < labelTableList.length; i++) {
			String labelTable = labelTableList [i] [0];
			// Each old column gets its own rebuild, and buildStep checks the live table every
			// time. When both columns exist, the first rebuild drops 68271 and keeps -10258; the
			// second finds 68271 gone and drops -10258. A table that lost one column in an
			// interrupted run gets only the remaining rebuild.
			if (UpgradeUtils.columnExists (labelTable, StringTable.get (68271), (Connection) null)) {
				upgraded = runStep (buildStep (labelTable, StringTable.get (68271))) || upgraded;
			}
			if (UpgradeUtils.columnExists (labelTable, StringTable.get (-10258), (Connection) null)) {
				upgraded = runStep (buildStep (labelTable, StringTable.get (-10258))) || upgraded;
			}
		} 

		// Runs after the label tables are rebuilt. The helper ORs its own results into the value
		// it receives.
		upgraded = checkResponseTable (upgraded);

		if (!UpgradeUtils.columnExists (StringTable.get (-19987), StringTable.get (71069), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-19987), StringTable.get (71069),
					getDataTable () + StringTable.get (71065), null) || upgraded;
		} 

		return upgraded;
	}

	protected boolean upgradeEquals (Connection connection) throws Exception {
		boolean upgraded = false;

		// The same column (key 70982), typed with getTableName, is added to seven tables. Each
		// table has its own columnExists guard, so a table that already has the column is skipped
		// without affecting the others.
		if (!UpgradeUtils.columnExists (StringTable.get (-19797), StringTable.get (70982), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-19797), StringTable.get (70982), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (StringTable.get (18305), StringTable.get (70982), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (18305), StringTable.get (70982), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-19722), StringTable.get (70982), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-19722), StringTable.get (70982), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-19683), StringTable.get (70982), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-19683), StringTable.get (70982), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (StringTable.get (18241), StringTable.get (70982), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (18241), StringTable.get (70982), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-23028), StringTable.get (70982), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-23028), StringTable.get (70982), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-19498), StringTable.get (70982), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-19498), StringTable.get (70982), getTableName (), null) || upgraded;
		}
		// The -2451 column added here to the 27584 table is the one that upgradeError, the next
		// version, checks with getColumnType and rebuilds through sizeTable.
		if (!UpgradeUtils.columnExists (StringTable.get (27584), StringTable.get (-2451), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (27584), StringTable.get (-2451),
					getDataTable () + StringTable.get (-2373), null) || upgraded;
		}

		// isDone is called with false, and the index is created only when it returns false. When
		// the index is already recorded, upgraded is left unchanged.
		if (!isDone (StringTable.get (-4443), StringTable.get (70995), false)) {
			upgraded = UpgradeUtils.createIndex (StringTable.get (70995), StringTable.get (-4443), StringTable.get (71018)) || upgraded;
		}

		return upgraded;
	}

	protected boolean upgradeError (Connection connection) throws Exception {
		boolean upgraded = false;

		// Same type test as at the end of upgradeAll, applied to the column upgradeEquals added. A
		// code of -1 or 2005 skips the rebuild. Any other code runs runTable with sizeTable and
		// then logs, so the log line appears only after the rebuild returns normally.
		int columnType = UpgradeUtils.getColumnType (StringTable.get (27584), StringTable.get (-2451));
		if (columnType != -1 && columnType != 2005) {
			upgraded = runTable (sizeTable()) || upgraded; 
			logger.info (StringTable.get (70915));
		}

		return upgraded;
	}

	protected boolean upgradeExecute (Connection connection) throws Exception {
		boolean upgraded = false;

		// The follow-up executeUpdate sits inside the same guard, so it runs only on the pass that
		// adds the column. If applyUpdate throws, the follow-up does not run and the step stops.
		if (!UpgradeUtils.columnExists (StringTable.get (-20230), StringTable.get (70766), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-20230), StringTable.get (70766), getUserTable (), null) || upgraded;
			UpgradeUtils.executeUpdate (StringTable.get (70785), (Connection) null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (23244), StringTable.get (70834), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (23244), StringTable.get (70834), getUserTable (), null) || upgraded;
			UpgradeUtils.executeUpdate (StringTable.get (70851), (Connection) null);
		}
		// This third addition has no follow-up statement, and its type comes from getResponseTable
		// instead of getUserTable.
		if (!UpgradeUtils.columnExists (StringTable.get (23244), StringTable.get (70902), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (23244), StringTable.get (70902), getResponseTable (), null) || upgraded;
		}

		// upgradeInfo returns true, so version 24 always reports a change.
		upgraded = upgradeInfo (connection) || upgraded;

		return upgraded;
	}

	protected boolean upgradeExecuteBatch (Connection connection) throws Exception {
		boolean upgraded = false;

		// Same add-then-update pattern as upgradeExecute: each of the three additions paired with
		// an executeUpdate runs that statement only when it has just added the column. The 24368
		// table receives two columns, 27584 one, and the -20230 and -20146 tables each receive the
		// column at key 70627.
		if (!UpgradeUtils.columnExists (StringTable.get (24368), StringTable.get (70522), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (24368), StringTable.get (70522), getUserTable (), null) || upgraded;
			UpgradeUtils.executeUpdate (StringTable.get (70539), (Connection) null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (24368), StringTable.get (70598), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (24368), StringTable.get (70598),
					getDataTable () + StringTable.get (-2373), null) || upgraded; 
		}
		if (!UpgradeUtils.columnExists (StringTable.get (27584), StringTable.get (70618), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (27584), StringTable.get (70618), getResponseTable (), null) || upgraded;
		}

		if (!UpgradeUtils.columnExists (StringTable.get (-20230), StringTable.get (70627), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-20230), StringTable.get (70627), getUserTable (), null) || upgraded;
			UpgradeUtils.executeUpdate (StringTable.get (70652), (Connection) null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-20146), StringTable.get (70627), (Connection) null)) {
			upgraded = applyUpdate (StringTable.get (-20146), StringTable.get (70627), getUserTable (), null) || upgraded;
			UpgradeUtils.executeUpdate (StringTable.get (70707), (Connection) null);
		} 

		return upgraded;
	}

	protected boolean upgradeExecuteQuery (Connection connection) throws Exception {
		boolean upgraded = false;

		// The index is created only when isDone, called with false, reports it absent. When
		// nothing is created, the step returns false.
		if (!isDone (StringTable.get (-19005), StringTable.get (70501), false)) {
			upgraded = UpgradeUtils.createIndex (StringTable.get (70501), StringTable.get (-19005), StringTable.get (-18981)) || upgraded;
		}  
		return upgraded; 
	}

	protected boolean upgradeExecuteUpdate (Connection connection) throws Exception {
		boolean upgraded = false;

		// The existence checks use the shared connection. applyUpdate and executeUpdate are handed
		// null instead.
		if (!UpgradeUtils.columnExists (StringTable.get (-4597), StringTable.get (70429), connection)) {
			upgraded = applyUpdate (StringTable.get (-4597), StringTable.get (70429), getTableName (), null);
			UpgradeUtils.executeUpdate (StringTable.get (70444), (Connection) null);
		}
		// The columns added to the -3803 table here (keys -1980, -1960, -1942, -1921, and -1912
		// below) all appear in prepareTable's column list. The rebuild at the end of this method
		// therefore keeps them.
		if (!UpgradeUtils.columnExists (StringTable.get (-3803), StringTable.get (-1980), connection)) {
			upgraded = applyUpdate (StringTable.get (-3803), StringTable.get (-1980), getUserTable (), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-3803), StringTable.get (-1960), connection)) {
			upgraded = applyUpdate (StringTable.get (-3803), StringTable.get (-1960), getUserTable (), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-3803), StringTable.get (-1942), connection)) {
			upgraded = applyUpdate (StringTable.get (-3803), StringTable.get (-1942), getUserTable (), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-3803), StringTable.get (-1921), connection)) {
			upgraded = applyUpdate (StringTable.get (-3803), StringTable.get (-1921), getUserTable (), null);
		}

		if (!UpgradeUtils.columnExists (StringTable.get (-3803), StringTable.get (-1912), connection)) {
			upgraded = applyUpdate (StringTable.get (-3803), StringTable.get (-1912), getDataTable () + StringTable.get (-2373), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-3853), StringTable.get (70405), connection)) {
			upgraded = applyUpdate (StringTable.get (-3853), StringTable.get (70405), getDataTable () + StringTable.get (-2373), null);
		}
		// A size under 4000 runs the rebuild that prepareTable describes; for example, 2000
		// rebuilds and 4000 does not. upgradeGetInt repeats this test in version 28.
		if (UpgradeUtils.getColumnSize (StringTable.get (-3803), StringTable.get (-2124)) < 4000) {
			upgraded = runTable (prepareTable ()) || upgraded;
		}

		return upgraded;
	}

	protected boolean upgradeGetInt (Connection connection) throws Exception {
		boolean upgraded = false;

		// These repeat the last three checks of upgradeExecuteUpdate. After version 27 has
		// completed, the columns it added make the first two guards false, and the size test
		// decides the third.
		if (!UpgradeUtils.columnExists (StringTable.get (-3803), StringTable.get (-1912), connection)) {
			upgraded = applyUpdate (StringTable.get (-3803), StringTable.get (-1912), getDataTable () + StringTable.get (-2373), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-3853), StringTable.get (70405), connection)) {
			upgraded = applyUpdate (StringTable.get (-3853), StringTable.get (70405), getDataTable () + StringTable.get (-2373), null);
		}
		if (UpgradeUtils.getColumnSize (StringTable.get (-3803), StringTable.get (-2124)) < 4000) {
			upgraded = runTable (prepareTable ()) || upgraded;
		}

		return upgraded;
	}

	protected boolean upgradeGetLogger (Connection connection) throws Exception {
		boolean upgraded = false;

		// One statement on the shared connection is reused for 24 parameter sets. Each set is
		// queued with addBatch, and executeBatch sends them all together. The second parameter
		// alternates between the values at keys 68995 and 69068. No existence check comes first,
		// so every run of version 29 sends all 24 sets again.
		PreparedStatement statement = connection.prepareStatement (StringTable.get (68893));

		statement.setString (1, StringTable.get (68984));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (69016));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69024));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (69076));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69117));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (69129));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69138));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (69183));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69225));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (69239));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69250));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (69297));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69341));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (69353));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69362));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (69407));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69449));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (69463));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69474));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (69521));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69565));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (69577));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69586));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (69631));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69673));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (69689));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69702));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (69751));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69797));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (69817));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69834));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (69887));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69937));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (69954));
		statement.addBatch ();

		statement.setString (1, StringTable.get (69968));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (70018));
		statement.addBatch ();

		statement.setString (1, StringTable.get (70065));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (70085));
		statement.addBatch ();

		statement.setString (1, StringTable.get (70102));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (70155));
		statement.addBatch ();

		statement.setString (1, StringTable.get (70205));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (70215));
		statement.addBatch ();

		statement.setString (1, StringTable.get (70222));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (70265));
		statement.addBatch ();

		statement.setString (1, StringTable.get (70305));
		statement.setString (2, StringTable.get (68995));
		statement.setString (3, StringTable.get (70315));
		statement.addBatch ();

		statement.setString (1, StringTable.get (70322));
		statement.setString (2, StringTable.get (69068));
		statement.setString (3, StringTable.get (70365));
		statement.addBatch ();

		// upgraded is never set in this method, so version 29 reports false even after
		// executeBatch succeeds.
		statement.executeBatch ();
		statement.close (); 

		return upgraded;
	}

	protected boolean upgradeGetLong (Connection connection) throws Exception {
		boolean upgraded = false;

		// This runs only when SystemGlobals.isAnyIndexed() is false. The storage, report and upload
		// path settings are set to the same value and saved as the system user.
		if (!SystemGlobals.isAnyIndexed()) {
			// The same string (key 68888) goes into all three path settings before the whole
			// ServerConfig is written back, and saveSystemInfo's third argument is true. Only this
			// branch sets upgraded, so when isAnyIndexed returns true the step changes nothing and
			// reports false.
			ServerConfig serverConfig = SystemGlobals.readSystemInfo(); 
			serverConfig.setStoragePath (StringTable.get (68888));
			serverConfig.setReportPath (StringTable.get (68888));
			serverConfig.setUploadPath (StringTable.get (68888));
			SystemGlobals.saveSystemInfo (SystemGlobals.getSystemUser(), serverConfig, true); 
			upgraded = true;
		}

		return upgraded;
	}

	protected boolean upgradeGetStackTrace (Connection connection) throws Exception {
		boolean upgraded = false;

		// Both columns go on the 68210 table that checkSetLong creates in version 16. One is typed
		// with getUserTable, the other with getDataTable plus a suffix.
		if (!UpgradeUtils.columnExists (StringTable.get (68210), StringTable.get (68858), connection)) {
			upgraded = applyUpdate (StringTable.get (68210), StringTable.get (68858), getUserTable (), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (68210), StringTable.get (68869), connection)) {
			upgraded = applyUpdate (StringTable.get (68210), StringTable.get (68869),
					getDataTable () + StringTable.get (68881), null);
		}  

		return upgraded;
	}

	protected boolean upgradeGetString (Connection connection) throws Exception {
		boolean upgraded = false;

		// Column 68822 is added to eight tables. Seven use getDataTable plus the suffix at key
		// 68830, and the -19987 table uses the suffix at key -2104. The 23783 table gets a
		// different column (key 68835) with the 68830 suffix. Each table is guarded on its own, so
		// a partly finished earlier run is completed table by table.
		if (!UpgradeUtils.columnExists (StringTable.get (23244), StringTable.get (68822), connection)) {
			upgraded = applyUpdate (StringTable.get (23244), StringTable.get (68822), getDataTable () + StringTable.get (68830), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-20354), StringTable.get (68822), connection)) {
			upgraded = applyUpdate (StringTable.get (-20354), StringTable.get (68822), getDataTable () + StringTable.get (68830), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-20035), StringTable.get (68822), connection)) {
			upgraded = applyUpdate (StringTable.get (-20035), StringTable.get (68822), getDataTable () + StringTable.get (68830), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-19900), StringTable.get (68822), connection)) {
			upgraded = applyUpdate (StringTable.get (-19900), StringTable.get (68822), getDataTable () + StringTable.get (68830), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (27584), StringTable.get (68822), connection)) {
			upgraded = applyUpdate (StringTable.get (27584), StringTable.get (68822), getDataTable () + StringTable.get (68830), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-19945), StringTable.get (68822), connection)) {
			upgraded = applyUpdate (StringTable.get (-19945), StringTable.get (68822), getDataTable () + StringTable.get (68830), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (23783), StringTable.get (68835), connection)) {
			upgraded = applyUpdate (StringTable.get (23783), StringTable.get (68835), getDataTable () + StringTable.get (68830), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (27528), StringTable.get (68822), connection)) {
			upgraded = applyUpdate (StringTable.get (27528), StringTable.get (68822), getDataTable () + StringTable.get (68830), null);
		}
		if (!UpgradeUtils.columnExists (StringTable.get (-19987), StringTable.get (68822), connection)) {
			upgraded = applyUpdate (StringTable.get (-19987), StringTable.get (68822),
					getDataTable () + StringTable.get (-2104), null);
		}

		if (!UpgradeUtils.columnExists (StringTable.get (-19133), StringTable.get (68848), connection)) {
			upgraded = applyUpdate (StringTable.get (-19133), StringTable.get (68848), getUserTable (), null);
		}

		return upgraded;
	}

	protected boolean upgradeInfo (Connection connection) throws Exception {

		// Runs one stored statement without any check and returns true, so the caller's result
		// becomes true. upgradeExecute calls it at the end of version 24.
		UpgradeUtils.executeUpdate (StringTable.get (68765), (Connection) null);
 
		return true;
	}

	/*
	 * Creates a new record for every row of the label table that can be
	 * traced to its parent and links the row to the new record.
	 */
	private void copyRecords (Connection connection, String labelTable, String idField, String foreignIdField,
			String foreignForeignIdField)
	throws SQLException, SurveyException {
		// selectSql reads foreignIdField and idField from the label table. The loop reads four
		// columns from each result row, so the stored fragments must make the query return at
		// least four: two strings, the value used for the parent lookup, and the row id used by
		// the update.
		String selectSql = StringTable.get (68533) + foreignIdField + StringTable.get (7396) + idField
				+ StringTable.get (7784) + labelTable;
		String insertSql = StringTable.get (68567);
		// updateSql names the label table and filters on idField. parentSql selects
		// foreignForeignIdField by foreignIdField, and ownerSql is fixed text. All five statements
		// are prepared once and reused for every row.
		String updateSql = StringTable.get (7791) + labelTable + StringTable.get (68616) + idField
				+ StringTable.get (7817);
		String parentSql = StringTable.get (68674) + foreignForeignIdField + StringTable.get (7997)
				+ foreignIdField + StringTable.get (7817);
		String ownerSql = StringTable.get (68698);

		PreparedStatement select = null;
		PreparedStatement insert = null;
		PreparedStatement update = null;
		PreparedStatement parentQuery = null;
		PreparedStatement ownerQuery = null;
		ResultSet rs = null;
		ResultSet parentRs = null;
		ResultSet ownerRs = null;

		try {
			select = connection.prepareStatement (selectSql);
			insert = connection.prepareStatement (insertSql);
			update = connection.prepareStatement (updateSql);
			parentQuery = connection.prepareStatement (parentSql);
			ownerQuery = connection.prepareStatement (ownerSql);

			// The same value (key 2996) fills the fifth insert parameter of every new record.
			String defaultValue = StringTable.get (2996);

			rs = select.executeQuery ();
			while (rs.next ()) {
				String key = rs.getString (1);
				String value = rs.getString (2);
				// The third selected column feeds the parent lookup, and the fourth is kept as the
				// row id for the update.
				parentQuery.setLong (1, rs.getLong (3));
				long recordId = rs.getLong (4);

				parentRs = parentQuery.executeQuery ();
				// A row with no parent match, or whose parent has no owner row, gets no new record
				// and is left unchanged. Only the first result of each lookup is used.
				if (parentRs.next ()) {
					ownerQuery.setLong (1, parentRs.getLong (1));
					ownerRs = ownerQuery.executeQuery ();
					if (ownerRs.next ()) {
						int ownerType = ownerRs.getInt (1);
						long ownerId = ownerRs.getLong (2);

						// Sequence 77 is the number checkSetLong registers for the 68210 table,
						// the target of the foreign key that upgradeDebug adds to the label
						// tables. Each linked row takes one id.
						long uid = SequenceGenerator.nextId (connection, 77);

						insert.setLong (1, uid);
						insert.setString (2, key);
						insert.setString (3, value);
						insert.setInt (4, ownerType);
						insert.setString (5, defaultValue);
						insert.setLong (6, ownerId);
						// The insert runs before the update, so the new id already exists as a
						// record when the label row receives it. For a row with id 500 and new id
						// 9001, record 9001 is inserted first, then row 500 is updated with 9001
						// and the owner type.
						insert.execute ();

						update.setLong (1, uid);
						update.setInt (2, ownerType);
						update.setLong (3, recordId);
						update.executeUpdate ();
					}
				}
			}
		} finally {
			// Result sets are closed before the statements that produced them. The parent and
			// owner result sets are reassigned on each row, so these two closes apply to the last
			// ones opened.
			if (rs != null) {
				rs.close ();
			}
			if (parentRs != null) {
				parentRs.close ();
			}
			if (ownerRs != null) {
				ownerRs.close ();
			}
			if (select != null) {
				select.close ();
			}
			if (insert != null) {
				insert.close ();
			}
			if (update != null) {
				update.close ();
			}
			if (parentQuery != null) {
				parentQuery.close ();
			}
			if (ownerQuery != null) {
				ownerQuery.close ();
			}
		}
	}

	/*
	 * Builds the step that rebuilds a label table without the given column.
	 */
	private TableRebuildSpec buildStep (String tableName, String columnName) throws Exception {
		TableRebuildSpec step = new TableRebuildSpec ();
		step.setTableName (tableName);
		step.setColumnName (columnName);

		ColumnList projector = new ColumnList ();
		ForeignKeyList fields = new ForeignKeyList ();
		IndexList validator = new IndexList ();

		// Marks which of the two old columns this step removes. Each call from upgradeDebug passes
		// exactly one of them.
		boolean dropsForeignId = columnName.equals (StringTable.get (68271));
		boolean dropsForeignForeignId = columnName.equals (StringTable.get (-10258));

		// There is one branch per label table in upgradeDebug's list. A table name that matches no
		// branch yields a step with only its table and column set, and no columns, keys or
		// indexes.
		if (tableName.equals (StringTable.get (23218))) {
			// Each branch lists, in order: the id column, column 68283, whichever old columns
			// remain and are not being dropped, the table's own link column, and the three columns
			// upgradeDebug added. In every typed ColumnDef in this class, the number follows the
			// getter that built the type: 1 for getTableName, 2 for getDataTable, 3 for
			// getSurveyTable, 4 for getUserTable and 5 for getResponseTable.
			projector.add (new ColumnDef (StringTable.get (23203), getTableName () + StringTable.get (-2443), 1));
			projector.add (new ColumnDef (StringTable.get (68283), getUserTable (), 4));
			// With both old columns present, the call that drops 68271 keeps -10258 in the list.
			// The next call, dropping -10258, finds 68271 gone through columnExists and lists
			// neither. The result therefore depends on which rebuilds have already run.
			if (!dropsForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (68271), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (68271), getDataTable () + StringTable.get (-2373), 2));
			}
			if (!dropsForeignForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (-10258), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (-10258), getResponseTable () + StringTable.get (9309), 5));
			}
			// This link column is the one that this branch's first ForeignKeySpec and its single
			// IndexSpec refer to.
			projector.add (new ColumnDef (StringTable.get (23299), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68294), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68303), getDataTable () + StringTable.get (68313), 2));
			projector.add (new ColumnDef (StringTable.get (68326), getUserTable () + StringTable.get (9309), 4));
			step.setColumns (projector);
			fields.add (new ForeignKeySpec (StringTable.get (-20334), tableName, StringTable.get (23299), StringTable.get (23244),
					StringTable.get (23299)));
			// This key name equals the fourth entry of the same table's row in labelTableList. The
			// rebuild therefore re-creates the key that upgradeDebug adds with
			// UpgradeUtils.createForeignKey on the new column.
			fields.add (new ForeignKeySpec (StringTable.get (68337), tableName, StringTable.get (68294), StringTable.get (68210),
					StringTable.get (68294)));
			step.setForeignKeys (fields);
			validator.add (new IndexSpec (tableName, StringTable.get (68347), StringTable.get (23299)));
			step.setIndexes (validator);
		} else if (tableName.equals (StringTable.get (23756))) {
			projector.add (new ColumnDef (StringTable.get (23739), getTableName () + StringTable.get (-2443), 1));
			projector.add (new ColumnDef (StringTable.get (68283), getUserTable (), 4));
			if (!dropsForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (68271), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (68271), getDataTable () + StringTable.get (-2373), 2));
			}
			if (!dropsForeignForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (-10258), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (-10258), getResponseTable () + StringTable.get (9309), 5));
			}
			projector.add (new ColumnDef (StringTable.get (23840), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68294), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68303), getDataTable () + StringTable.get (68313), 2));
			projector.add (new ColumnDef (StringTable.get (68326), getUserTable () + StringTable.get (9309), 4));
			step.setColumns (projector);
			fields.add (new ForeignKeySpec (StringTable.get (-20407), tableName, StringTable.get (23840), StringTable.get (23783),
					StringTable.get (23840)));
			fields.add (new ForeignKeySpec (StringTable.get (68365), tableName, StringTable.get (68294), StringTable.get (68210),
					StringTable.get (68294)));
			step.setForeignKeys (fields);
			validator.add (new IndexSpec (tableName, StringTable.get (68375), StringTable.get (23840)));
			step.setIndexes (validator);
		} else if (tableName.equals (StringTable.get (-20390))) {
			projector.add (new ColumnDef (StringTable.get (-10246), getTableName () + StringTable.get (-2443), 1));
			projector.add (new ColumnDef (StringTable.get (68283), getUserTable (), 4));
			if (!dropsForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (68271), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (68271), getDataTable () + StringTable.get (-2373), 2));
			}
			if (!dropsForeignForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (-10258), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (-10258), getResponseTable () + StringTable.get (9309), 5));
			}
			// Only this table carries four further columns, two typed with getTableName and two
			// with getSurveyTable.
			projector.add (new ColumnDef (StringTable.get (68393), getTableName (), 1));
			projector.add (new ColumnDef (StringTable.get (68406), getTableName (), 1));
			projector.add (new ColumnDef (StringTable.get (68419), getSurveyTable (), 3));
			projector.add (new ColumnDef (StringTable.get (68434), getSurveyTable (), 3));
			projector.add (new ColumnDef (StringTable.get (-20372), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68294), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68303), getDataTable () + StringTable.get (68313), 2));
			projector.add (new ColumnDef (StringTable.get (68326), getUserTable () + StringTable.get (9309), 4));
			step.setColumns (projector);
			fields.add (new ForeignKeySpec (StringTable.get (-20399), tableName, StringTable.get (-20372), StringTable.get (-20354),
					StringTable.get (-20372)));
			fields.add (new ForeignKeySpec (StringTable.get (68449), tableName, StringTable.get (68294), StringTable.get (68210),
					StringTable.get (68294)));
			step.setForeignKeys (fields);
			validator.add (new IndexSpec (tableName, StringTable.get (68459), StringTable.get (-20372)));
			step.setIndexes (validator);
		} else if (tableName.equals (StringTable.get (-20511))) {
			projector.add (new ColumnDef (StringTable.get (-20440), getTableName () + StringTable.get (-2443), 1));
			projector.add (new ColumnDef (StringTable.get (68283), getUserTable (), 4));
			if (!dropsForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (68271), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (68271), getDataTable () + StringTable.get (-2373), 2));
			}
			if (!dropsForeignForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (-10258), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (-10258), getResponseTable () + StringTable.get (9309), 5));
			}
			projector.add (new ColumnDef (StringTable.get (-20492), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68294), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68303), getDataTable () + StringTable.get (68313), 2));
			projector.add (new ColumnDef (StringTable.get (68326), getUserTable () + StringTable.get (9309), 4));
			step.setColumns (projector);
			fields.add (new ForeignKeySpec (StringTable.get (-20519), tableName, StringTable.get (-20492), StringTable.get (27554),
					StringTable.get (-20492)));
			fields.add (new ForeignKeySpec (StringTable.get (68477), tableName, StringTable.get (68294), StringTable.get (68210),
					StringTable.get (68294)));
			step.setForeignKeys (fields);
			validator.add (new IndexSpec (tableName, StringTable.get (68487), StringTable.get (-20492)));
			step.setIndexes (validator);
		} else if (tableName.equals (StringTable.get (24343))) {
			projector.add (new ColumnDef (StringTable.get (24328), getTableName () + StringTable.get (-2443), 1));
			projector.add (new ColumnDef (StringTable.get (68283), getUserTable (), 4));
			if (!dropsForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (68271), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (68271), getDataTable () + StringTable.get (-2373), 2));
			}
			if (!dropsForeignForeignId && UpgradeUtils.columnExists (tableName, StringTable.get (-10258), (Connection) null)) {
				projector.add (new ColumnDef (StringTable.get (-10258), getResponseTable () + StringTable.get (9309), 5));
			}
			projector.add (new ColumnDef (StringTable.get (24405), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68294), getTableName () + StringTable.get (9309), 1));
			projector.add (new ColumnDef (StringTable.get (68303), getDataTable () + StringTable.get (68313), 2));
			projector.add (new ColumnDef (StringTable.get (68326), getUserTable () + StringTable.get (9309), 4));
			step.setColumns (projector);
			fields.add (new ForeignKeySpec (StringTable.get (-20415), tableName, StringTable.get (24405), StringTable.get (24368),
					StringTable.get (24405)));
			fields.add (new ForeignKeySpec (StringTable.get (68505), tableName, StringTable.get (68294), StringTable.get (68210),
					StringTable.get (68294)));
			step.setForeignKeys (fields);
			validator.add (new IndexSpec (tableName, StringTable.get (68515), StringTable.get (24405)));
			step.setIndexes (validator);
		}

		// Returned without being executed. upgradeDebug hands it to runStep.
		return step;
	}

	private boolean ensureFlag () throws Exception {
		// Creates the index only when isDone reports it absent, but returns true either way. The
		// caller's upgraded therefore becomes true even when nothing was created.
		if (!isDone (StringTable.get (-19422), StringTable.get (68239), false)) {
			UpgradeUtils.createIndex (StringTable.get (68239), StringTable.get (-19422), StringTable.get (68257));
		}
		return true;
	}

	private boolean checkSetLong (boolean upgraded)
	throws Exception {

		// The SQL alternates getter results with stored fragments, starting with getPrefix.
		// Nothing is inserted between the parts, so the fragments must supply every separator.
		String sql =
				this.getPrefix () + StringTable.get (68084) +
				this.getTableName () + StringTable.get (68107) +
				this.getDataTable () + StringTable.get (68143) +
				this.getResponseTable () + StringTable.get (68163) +
				this.getUserTable () + StringTable.get (68190) +
				this.getDataTable () + StringTable.get (-2551) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (68210), sql);
		upgraded = upgraded || updateApplied;

		// Sequence 77 registered here is the number copyRecords passes to SequenceGenerator.nextId
		// when it creates records in this table. No two addSequenceIdNumber calls in this class
		// share a number; they run from 54 to 78, so a new table keeps that pattern by taking an
		// unused number.
		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (68210), 77L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (68221), StringTable.get (68210),
				StringTable.get (-20215), StringTable.get (-20206), StringTable.get (-20215));
		upgraded = upgraded || updateApplied;

		// isDone gets false here, and the index is built only when that check returns false.
		if (!this.isDone (StringTable.get (68210), StringTable.get (68231), false)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (68231), StringTable.get (68210),
					StringTable.get (-20215));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;
	}

	private boolean checkSetString (boolean upgraded) throws Exception {
		// The argument is ignored. The stored statement runs on every call without a check, and
		// the return value is true, which makes upgradeAddBatch report a change from this point
		// on.
		UpgradeUtils.executeUpdate (StringTable.get (67914), (Connection) null);
		return true;
	}

	private boolean checkSize (boolean upgraded) throws Exception {
		// Seven columns go on the -20230 table: five typed with getTableName, one with
		// getDataTable plus a suffix and one with getResponseTable. columnName and columnType are
		// reassigned before each guard, so each check tests exactly the pair it is about to add.
		String tableName = StringTable.get (-20230);

		String columnName = StringTable.get (67797);
		String columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67811);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67825);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67839);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67853);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67867);
		columnType = getDataTable () + StringTable.get (67887);
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67894);
		columnType = getResponseTable ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}

		return upgraded;
	}

	private boolean checkToString (boolean upgraded) throws Exception {
		// Six more getTableName-typed columns on the same -20230 table that checkSize extends.
		// This helper runs in version 17, checkSize in version 16.
		String tableName = StringTable.get (-20230);

		String columnName = StringTable.get (67688);
		String columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67707);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67725);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67743);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67761);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67779);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}

		return upgraded;
	}

	private boolean checkLabel (boolean upgraded) throws Exception {
		// Both columns go on the -4443 table that checkExecuteUpdate creates in version 16, so
		// this version 17 helper depends on that table existing. The second column is typed with
		// getSurveyTable.
		String tableName = StringTable.get (-4443);

		String columnName = StringTable.get (67636);
		String columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		columnName = StringTable.get (67662);
		columnType = getSurveyTable ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}

		return upgraded;
	}

	private boolean checkAddBatch (boolean upgraded) throws Exception {
		// The -1992 column is added to the -3803 table that checkExecute creates. prepareTable's
		// column list also includes -1992, so the version 27 rebuild keeps it.
		String tableName = StringTable.get (-3803);
		String columnName = StringTable.get (-1992);
		String columnType = getDataTable () + StringTable.get (-2373);
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		return upgraded;
	}

	private boolean checkAppend (boolean upgraded) throws Exception {
		String query = StringTable.get (67430);
		String sql = StringTable.get (67485);
		// When recordExists returns false, the stored statement runs, a line is logged and true is
		// returned. Otherwise nothing runs and the incoming value is returned unchanged.
		if (!UpgradeUtils.recordExists (query)) {
			UpgradeUtils.executeUpdate (sql, (Connection) null);
			logger.info (StringTable.get (67595));
			upgraded = true;
		}
		return upgraded;
	}

	protected boolean upgradeNext (Connection connection) throws Exception {
		boolean upgraded = false;

		// Two columns on the -20206 table, both typed with getTableName. This is all of version
		// 15.
		String tableName = StringTable.get (-20206);
		String columnName = StringTable.get (-8596);
		String columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}
		tableName = StringTable.get (-20206);
		columnName = StringTable.get (67417);
		columnType = getTableName ();
		if (!UpgradeUtils.columnExists (tableName, columnName, (Connection) null)) {
			upgraded = applyUpdate (tableName, columnName, columnType, null);
		}

		return upgraded;
	}

	/*
	 * Moves rows into a rebuilt table, then removes duplicate rows and adds
	 * the primary keys, each step only once.
	 */
	protected boolean upgradeVersion14 (Connection connection) throws Exception {
		boolean upgraded = false;

		// Each of the two opening blocks builds an index only when isDone, called with false,
		// reports it missing. markDone is given a different second string from the one used by
		// isDone and createIndex, and its result is discarded.
		if (!isDone (StringTable.get (18350), StringTable.get (26300), false)) {
			markDone (StringTable.get (18350), StringTable.get (-1892));
			upgraded = UpgradeUtils.createIndex (StringTable.get (26300), StringTable.get (18350), StringTable.get (18879)) || upgraded;
		}
		if (!isDone (StringTable.get (-18905), StringTable.get (-1878), false)) {
			markDone (StringTable.get (-18905), StringTable.get (-1862));
			upgraded = UpgradeUtils.createIndex (StringTable.get (-1878), StringTable.get (-18905), StringTable.get (24997)) || upgraded;
		}

		// The copy into a new table runs only while the -1846 column is missing from the -20035
		// table. The new table's SQL is built from getter results and fragments, like the check*
		// helpers build theirs.
		if (!UpgradeUtils.columnExists (StringTable.get (-20035), StringTable.get (-1846), (Connection) null)) {
			String sql =
					this.getPrefix () + StringTable.get (-1827) + StringTable.get (-1800) +
					this.getTableName () + StringTable.get (-1779) + StringTable.get (-1756) +
					this.getTableName () + StringTable.get (-6940) + StringTable.get (-1743) +
					this.getUserTable () + StringTable.get (-8466) + StringTable.get (-1731) +
					this.getUserTable () + StringTable.get (-8466) + StringTable.get (-1716) +
					this.getDataTable () + StringTable.get (-1705) + StringTable.get (-6760) +
					this.getDataTable () + StringTable.get (-8426) + StringTable.get (-1700) +
					this.getUserTable () + StringTable.get (1234);
			UpgradeUtils.createTable (StringTable.get (-1688), sql);

			String query = StringTable.get (-1663);
			PreparedStatement select = null;
			PreparedStatement insert = null;
			ResultSet rs = null;
			try {
				// When exists reports false, no rows are copied. The drop below is skipped too,
				// because it repeats the same exists test.
				if (UpgradeUtils.exists (query, (Connection) null)) {
					select = connection.prepareStatement (query);
					rs = select.executeQuery ();
					insert = connection.prepareStatement (StringTable.get (-1566));
					// Sequence 54 is registered for the -20035 table before the loop. Each copied
					// row then takes its new id from nextId with the same number, so three source
					// rows mean three nextId calls.
					UpgradeUtils.addSequenceIdNumber (StringTable.get (-20035), 54L);
					while (rs.next ()) {
						insert.setLong (1, SequenceGenerator.nextId (connection, 54));
						// The six selected columns fill insert parameters 2 through 7 in the same
						// order; parameter 1 is the new id.
						insert.setLong (2, rs.getLong (1));
						insert.setInt (3, rs.getInt (2));
						insert.setInt (4, rs.getInt (3));
						insert.setString (5, rs.getString (4));
						insert.setString (6, rs.getString (5));
						insert.setInt (7, rs.getInt (6));
						insert.execute ();
					}
				}
			} catch (Exception e) {
				// Any failure drops the partly filled -1688 table before rethrowing. The next run,
				// still guarded by the missing column, starts again with createTable.
				UpgradeUtils.dropTable (StringTable.get (-1688));
				throw e;
			} finally {
				if (rs != null) {
					rs.close ();
				}
				if (select != null) {
					select.close ();
				}
				if (insert != null) {
					insert.close ();
				}
			}
			// The old table is dropped only after the copy finished without error. clearStep then
			// receives the new and old table names, and the foreign key on -20035 is created after
			// that.
			if (UpgradeUtils.exists (query, (Connection) null)) {
				UpgradeUtils.dropTable (StringTable.get (-20035));
			}
			clearStep (StringTable.get (-1688), StringTable.get (-20035));
			UpgradeUtils.createForeignKey (StringTable.get (-20044), StringTable.get (-20035), StringTable.get (18525),
					StringTable.get (18614), StringTable.get (18525));
			logger.info (StringTable.get (-1414));
			// Every pass through this block reports a change, whether or not any rows were copied.
			upgraded = true;
		}

		// Each block from here adds one unique index in the same order: isDone with true, a log
		// line, markDone, removal of rows that repeat the listed key columns, then
		// createUniqueIndex. The duplicates are removed first because a unique index cannot be
		// built over rows with equal keys.
		if (!isDone (StringTable.get (18197), StringTable.get (-1341), true)) {
			logger.info (StringTable.get (-1323));
			markDone (StringTable.get (18197), StringTable.get (-1341));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18220), 1));
			keyColumns.add (new ColumnDef (StringTable.get (18232), 1));
			keyColumns.add (new ColumnDef (StringTable.get (24328), 1));
			keyColumns.add (new ColumnDef (StringTable.get (24405), 1));
			// When one column list serves both to find duplicates and to describe the rows, the
			// same ColumnList is passed twice.
			UpgradeUtils.deleteDuplicates (StringTable.get (18197), keyColumns, keyColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (18197), StringTable.get (-1341), StringTable.get (-1249)) || upgraded;
		}
		if (!isDone (StringTable.get (18172), StringTable.get (-1193), true)) {
			logger.info (StringTable.get (-1175));
			markDone (StringTable.get (18172), StringTable.get (-1193));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18158), 1));
			keyColumns.add (new ColumnDef (StringTable.get (23739), 1));
			keyColumns.add (new ColumnDef (StringTable.get (23840), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (18172), keyColumns, keyColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (18172), StringTable.get (-1193), StringTable.get (-1099)) || upgraded;
		}
		if (!isDone (StringTable.get (18135), StringTable.get (-1055), true)) {
			logger.info (StringTable.get (-1037));
			markDone (StringTable.get (18135), StringTable.get (-1055));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18158), 1));
			keyColumns.add (new ColumnDef (StringTable.get (23203), 1));
			keyColumns.add (new ColumnDef (StringTable.get (23299), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (18135), keyColumns, keyColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (18135), StringTable.get (-1055), StringTable.get (-963)) || upgraded;
		}
		if (!isDone (StringTable.get (-10188), StringTable.get (-923), true)) {
			logger.info (StringTable.get (-907));
			markDone (StringTable.get (-10188), StringTable.get (-923));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (-839), 2));
			keyColumns.add (new ColumnDef (StringTable.get (-826), 2));
			// Duplicate ids are collected first. The delete runs only for a non-empty list, so a
			// table without duplicates goes straight to createUniqueIndex.
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (-10188), keyColumns, StringTable.get (-10169));
			if (duplicates.size () > 0) {
				UpgradeUtils.deleteRowsByIds (StringTable.get (-10188), StringTable.get (-10169), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-10188), StringTable.get (-923), StringTable.get (-816)) || upgraded;
		}
		if (!isDone (StringTable.get (27554), StringTable.get (-792), true)) {
			logger.info (StringTable.get (-774));
			markDone (StringTable.get (27554), StringTable.get (-792));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			keyColumns.add (new ColumnDef (StringTable.get (18554), 1));
			// getDuplicateIds collects ids from the -20492 column of 27554. The same ids are
			// deleted from the -20465 and -20511 tables first, and from 27554 itself last.
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (27554), keyColumns, StringTable.get (-20492));
			if (duplicates.size () > 0) {
				UpgradeUtils.deleteRowsByIds (StringTable.get (-20465), StringTable.get (-20492), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (-20511), StringTable.get (-20492), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (27554), StringTable.get (-20492), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (27554), StringTable.get (-792), StringTable.get (-702)) || upgraded;
		}
		if (!isDone (StringTable.get (-20035), StringTable.get (-679), true)) {
			logger.info (StringTable.get (-661));
			markDone (StringTable.get (-20035), StringTable.get (-679));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (-20035), keyColumns, StringTable.get (-1846));
			if (duplicates.size () > 0) {
				UpgradeUtils.deleteRowsByIds (StringTable.get (-20035), StringTable.get (-1846), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-20035), StringTable.get (-679), StringTable.get (18525)) || upgraded;
		}
		if (!isDone (StringTable.get (24368), StringTable.get (-589), true)) {
			logger.info (StringTable.get (-571));
			markDone (StringTable.get (24368), StringTable.get (-589));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (24368), keyColumns, StringTable.get (24405));
			if (duplicates.size () > 0) {
				// Rows with the duplicate 24405 ids are removed from five tables, with the 24368
				// table itself last. The blocks below repeat this pattern: other tables first, the
				// indexed table last.
				UpgradeUtils.deleteRowsByIds (StringTable.get (18197), StringTable.get (24405), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (24343), StringTable.get (24405), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (27584), StringTable.get (24405), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (-19987), StringTable.get (24405), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (24368), StringTable.get (24405), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (24368), StringTable.get (-589), StringTable.get (18525)) || upgraded;
		}
		if (!isDone (StringTable.get (23783), StringTable.get (-501), true)) {
			logger.info (StringTable.get (-483));
			markDone (StringTable.get (23783), StringTable.get (-501));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (23783), keyColumns, StringTable.get (23840));
			if (duplicates.size () > 0) {
				UpgradeUtils.deleteRowsByIds (StringTable.get (18172), StringTable.get (23840), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (23756), StringTable.get (23840), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (-19945), StringTable.get (23840), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (23783), StringTable.get (23840), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (23783), StringTable.get (-501), StringTable.get (18525)) || upgraded;
		}
		if (!isDone (StringTable.get (-19945), StringTable.get (-411), true)) {
			logger.info (StringTable.get (-393));
			markDone (StringTable.get (-19945), StringTable.get (-411));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18268), 1));
			keyColumns.add (new ColumnDef (StringTable.get (23840), 1));
			// The key list (two columns) and the row list (six columns) differ here, so
			// deleteDuplicates gets them as separate ColumnLists. Both key columns also appear in
			// the row list.
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (-10081), 2));
			rowColumns.add (new ColumnDef (StringTable.get (18268), 1));
			rowColumns.add (new ColumnDef (StringTable.get (-315), 2));
			rowColumns.add (new ColumnDef (StringTable.get (-309), 1));
			rowColumns.add (new ColumnDef (StringTable.get (-302), 1));
			rowColumns.add (new ColumnDef (StringTable.get (23840), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (-19945), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-19945), StringTable.get (-411), StringTable.get (-290)) || upgraded;
		}
		if (!isDone (StringTable.get (-20354), StringTable.get (-258), true)) {
			logger.info (StringTable.get (-240));
			markDone (StringTable.get (-20354), StringTable.get (-258));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (-20354), keyColumns, StringTable.get (-20372));
			if (duplicates.size () > 0) {
				UpgradeUtils.deleteRowsByIds (StringTable.get (-20390), StringTable.get (-20372), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (-20354), StringTable.get (-20372), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-20354), StringTable.get (-258), StringTable.get (18525)) || upgraded;
		}
		if (!isDone (StringTable.get (23244), StringTable.get (-169), true)) {
			logger.info (StringTable.get (-151));
			markDone (StringTable.get (23244), StringTable.get (-169));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (23244), keyColumns, StringTable.get (23299));
			if (duplicates.size () > 0) {
				UpgradeUtils.deleteRowsByIds (StringTable.get (18135), StringTable.get (23299), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (23218), StringTable.get (23299), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (23244), StringTable.get (23299), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (23244), StringTable.get (-169), StringTable.get (18525)) || upgraded;
		}
		if (!isDone (StringTable.get (-19900), StringTable.get (-2160), true)) {
			logger.info (StringTable.get (-81));
			markDone (StringTable.get (-19900), StringTable.get (-2160));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			keyColumns.add (new ColumnDef (StringTable.get (-2212), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (-19900), keyColumns, StringTable.get (-2231));
			if (duplicates.size () > 0) {
				UpgradeUtils.deleteRowsByIds (StringTable.get (-19900), StringTable.get (-2231), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-19900), StringTable.get (-2160), StringTable.get (-2142)) || upgraded;
		}
		if (!isDone (StringTable.get (-19843), StringTable.get (-9), true)) {
			logger.info (StringTable.get (65545));
			markDone (StringTable.get (-19843), StringTable.get (-9));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18659), 1));
			keyColumns.add (new ColumnDef (StringTable.get (18763), 1));
			keyColumns.add (new ColumnDef (StringTable.get (65624), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (-19843), keyColumns, keyColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-19843), StringTable.get (-9), StringTable.get (65639)) || upgraded;
		}
		if (!isDone (StringTable.get (-19107), StringTable.get (65681), true)) {
			logger.info (StringTable.get (65697));
			markDone (StringTable.get (-19107), StringTable.get (65681));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (-19068), 1));
			keyColumns.add (new ColumnDef (StringTable.get (-19162), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (-19107), keyColumns, keyColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-19107), StringTable.get (65681), StringTable.get (65776)) || upgraded;
		}
		if (!isDone (StringTable.get (18430), StringTable.get (65812), true)) {
			logger.info (StringTable.get (65830));
			markDone (StringTable.get (18430), StringTable.get (65812));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18453), 1));
			keyColumns.add (new ColumnDef (StringTable.get (18466), 1));
			keyColumns.add (new ColumnDef (StringTable.get (18477), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (18430), keyColumns, StringTable.get (18484));
			if (duplicates.size () > 0) {
				UpgradeUtils.deleteRowsByIds (StringTable.get (18430), StringTable.get (18484), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (18430), StringTable.get (65812), StringTable.get (65904)) || upgraded;
		}
		if (!isDone (StringTable.get (18305), StringTable.get (65937), true)) {
			logger.info (StringTable.get (65952));
			markDone (StringTable.get (18305), StringTable.get (65937));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			keyColumns.add (new ColumnDef (StringTable.get (24997), 1));
			keyColumns.add (new ColumnDef (StringTable.get (18323), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (18305), keyColumns, StringTable.get (18334));
			if (duplicates.size () > 0) {
				// Rows with the duplicate 18334 ids go from 25679 and 25709 first. Those two
				// tables get their own unique index on 18334 in the next two blocks.
				UpgradeUtils.deleteRowsByIds (StringTable.get (25679), StringTable.get (18334), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (25709), StringTable.get (18334), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (18305), StringTable.get (18334), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (18305), StringTable.get (65937), StringTable.get (66018)) || upgraded;
		}
		if (!isDone (StringTable.get (25679), StringTable.get (66055), true)) {
			logger.info (StringTable.get (66073));
			markDone (StringTable.get (25679), StringTable.get (66055));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18334), 1));
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (66145), 1));
			rowColumns.add (new ColumnDef (StringTable.get (-23008), 3));
			rowColumns.add (new ColumnDef (StringTable.get (18334), 1));
			rowColumns.add (new ColumnDef (StringTable.get (18525), 1));
			rowColumns.add (new ColumnDef (StringTable.get (24997), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (25679), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (25679), StringTable.get (66055), StringTable.get (18334)) || upgraded;
		}
		if (!isDone (StringTable.get (25709), StringTable.get (66155), true)) {
			logger.info (StringTable.get (66173));
			markDone (StringTable.get (25709), StringTable.get (66155));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18334), 1));
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (-10070), 2));
			rowColumns.add (new ColumnDef (StringTable.get (18334), 1));
			rowColumns.add (new ColumnDef (StringTable.get (18525), 1));
			rowColumns.add (new ColumnDef (StringTable.get (24997), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (25709), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (25709), StringTable.get (66155), StringTable.get (18334)) || upgraded;
		}
		if (!isDone (StringTable.get (-19722), StringTable.get (66246), true)) {
			logger.info (StringTable.get (66264));
			markDone (StringTable.get (-19722), StringTable.get (66246));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			keyColumns.add (new ColumnDef (StringTable.get (24997), 1));
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (-10070), 2));
			rowColumns.add (new ColumnDef (StringTable.get (18525), 1));
			rowColumns.add (new ColumnDef (StringTable.get (24997), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (-19722), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-19722), StringTable.get (66246), StringTable.get (66336)) || upgraded;
		}
		if (!isDone (StringTable.get (-19683), StringTable.get (66361), true)) {
			logger.info (StringTable.get (66377));
			markDone (StringTable.get (-19683), StringTable.get (66361));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			keyColumns.add (new ColumnDef (StringTable.get (24997), 1));
			keyColumns.add (new ColumnDef (StringTable.get (-2406), 1));
			keyColumns.add (new ColumnDef (StringTable.get (-2391), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (-19683), keyColumns, StringTable.get (-19628));
			if (duplicates.size () > 0) {
				// Same shape for the -19683 table: its duplicate ids are removed from -22781 and
				// -19602, both handled in the next two blocks, and then from -19683.
				UpgradeUtils.deleteRowsByIds (StringTable.get (-22781), StringTable.get (-19628), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (-19602), StringTable.get (-19628), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (-19683), StringTable.get (-19628), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-19683), StringTable.get (66361), StringTable.get (66445)) || upgraded;
		}
		if (!isDone (StringTable.get (-22781), StringTable.get (66499), true)) {
			logger.info (StringTable.get (66517));
			markDone (StringTable.get (-22781), StringTable.get (66499));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (-19628), 1));
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (66145), 1));
			rowColumns.add (new ColumnDef (StringTable.get (-23008), 3));
			rowColumns.add (new ColumnDef (StringTable.get (-19628), 1));
			rowColumns.add (new ColumnDef (StringTable.get (18525), 1));
			rowColumns.add (new ColumnDef (StringTable.get (24997), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (-22781), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-22781), StringTable.get (66499), StringTable.get (-19628)) || upgraded;
		}
		if (!isDone (StringTable.get (-19602), StringTable.get (66590), true)) {
			logger.info (StringTable.get (66608));
			markDone (StringTable.get (-19602), StringTable.get (66590));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (-19628), 1));
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (-10070), 2));
			rowColumns.add (new ColumnDef (StringTable.get (-19628), 1));
			rowColumns.add (new ColumnDef (StringTable.get (18525), 1));
			rowColumns.add (new ColumnDef (StringTable.get (24997), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (-19602), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-19602), StringTable.get (66590), StringTable.get (-19628)) || upgraded;
		}
		if (!isDone (StringTable.get (18241), StringTable.get (66682), true)) {
			logger.info (StringTable.get (66700));
			markDone (StringTable.get (18241), StringTable.get (66682));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			keyColumns.add (new ColumnDef (StringTable.get (24997), 1));
			keyColumns.add (new ColumnDef (StringTable.get (18268), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (18241), keyColumns, StringTable.get (18280));
			if (duplicates.size () > 0) {
				// Same shape for 18241: duplicate 18280 ids go from 25034 and 25073 first, and
				// those two tables get unique indexes on 18280 in the next two blocks.
				UpgradeUtils.deleteRowsByIds (StringTable.get (25034), StringTable.get (18280), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (25073), StringTable.get (18280), duplicates);
				UpgradeUtils.deleteRowsByIds (StringTable.get (18241), StringTable.get (18280), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (18241), StringTable.get (66682), StringTable.get (66778)) || upgraded;
		}
		if (!isDone (StringTable.get (25034), StringTable.get (66816), true)) {
			logger.info (StringTable.get (66834));
			markDone (StringTable.get (25034), StringTable.get (66816));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18280), 1));
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (66145), 1));
			rowColumns.add (new ColumnDef (StringTable.get (-23008), 3));
			rowColumns.add (new ColumnDef (StringTable.get (18280), 1));
			rowColumns.add (new ColumnDef (StringTable.get (18525), 1));
			rowColumns.add (new ColumnDef (StringTable.get (24997), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (25034), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (25034), StringTable.get (66816), StringTable.get (18280)) || upgraded;
		}
		if (!isDone (StringTable.get (25073), StringTable.get (66915), true)) {
			logger.info (StringTable.get (66933));
			markDone (StringTable.get (25073), StringTable.get (66915));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18280), 1));
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (-10070), 2));
			rowColumns.add (new ColumnDef (StringTable.get (18280), 1));
			rowColumns.add (new ColumnDef (StringTable.get (18525), 1));
			rowColumns.add (new ColumnDef (StringTable.get (24997), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (25073), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (25073), StringTable.get (66915), StringTable.get (18280)) || upgraded;
		}
		if (!isDone (StringTable.get (-23028), StringTable.get (67015), true)) {
			logger.info (StringTable.get (67033));
			markDone (StringTable.get (-23028), StringTable.get (67015));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			keyColumns.add (new ColumnDef (StringTable.get (24997), 1));
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (18525), 1));
			rowColumns.add (new ColumnDef (StringTable.get (24997), 1));
			rowColumns.add (new ColumnDef (StringTable.get (66145), 1));
			rowColumns.add (new ColumnDef (StringTable.get (-23008), 3));
			UpgradeUtils.deleteDuplicates (StringTable.get (-23028), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-23028), StringTable.get (67104), StringTable.get (66336)) || upgraded;
		}
		if (!isDone (StringTable.get (-19498), StringTable.get (67120), true)) {
			logger.info (StringTable.get (67136));
			markDone (StringTable.get (-19498), StringTable.get (67120));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18525), 1));
			keyColumns.add (new ColumnDef (StringTable.get (24997), 1));
			ColumnList rowColumns = new ColumnList ();
			rowColumns.add (new ColumnDef (StringTable.get (18525), 1));
			rowColumns.add (new ColumnDef (StringTable.get (24997), 1));
			rowColumns.add (new ColumnDef (StringTable.get (18158), 1));
			UpgradeUtils.deleteDuplicates (StringTable.get (-19498), keyColumns, rowColumns);
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-19498), StringTable.get (67120), StringTable.get (66336)) || upgraded;
		}
		if (!isDone (StringTable.get (-19351), StringTable.get (67204), true)) {
			logger.info (StringTable.get (67222));
			markDone (StringTable.get (-19351), StringTable.get (67204));
			ColumnList keyColumns = new ColumnList ();
			keyColumns.add (new ColumnDef (StringTable.get (18477), 1));
			keyColumns.add (new ColumnDef (StringTable.get (-19322), 1));
			ArrayList duplicates = UpgradeUtils.getDuplicateIds (StringTable.get (-19351), keyColumns, StringTable.get (67293));
			if (duplicates.size () > 0) {
				UpgradeUtils.deleteRowsByIds (StringTable.get (-19351), StringTable.get (67293), duplicates);
			}
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (-19351), StringTable.get (67311), StringTable.get (67327)) || upgraded;
		}
		if (!isDone (StringTable.get (26863), StringTable.get (67347), true)) {
			logger.info (StringTable.get (67358));
			markDone (StringTable.get (26863), StringTable.get (67347));
			// The unique index uses the same table and name that isDone and markDone received.
			upgraded = UpgradeUtils.createUniqueIndex (StringTable.get (26863), StringTable.get (67347), StringTable.get (67411)) || upgraded;
			// The index is tried only when upgraded is still false at this point. That depends on
			// the result of every earlier block in this method, as well as on createUniqueIndex.
			if (!upgraded) {
				upgraded = UpgradeUtils.createIndex (StringTable.get (67347), StringTable.get (26863), StringTable.get (67411)) || upgraded;
			}
		}

		return upgraded;
	}

	/**
	 * This adds columnName with type columnType to tableName and returns whether it changed
	 * anything. Every caller checks UpgradeUtils.columnExists first and passes a null connection.
	 */
	abstract protected boolean applyUpdate (String tableName, String columnName, String columnType, Connection connection)
	throws Exception;

	/**
	 * Receives the TableRebuildSpec built by buildStep. upgradeDebug calls it once for each old
	 * column still present in a label table and ORs the result into its own.
	 */
	abstract protected boolean runStep (TableRebuildSpec step) throws Exception;

	/**
	 * Callers create the named object only when this returns false. In most calls the second
	 * argument is also the name later passed to createIndex or createUniqueIndex. advance is true
	 * in every unique-index block of upgradeVersion14 and takes both values elsewhere.
	 */
	abstract protected boolean isDone (
			String tableName, String columnName, boolean advance)
	throws Exception;

	/**
	 * In upgradeVersion14 it runs before the work it names, and its result is ignored there.
	 * upgradeDebug ORs its result into upgraded.
	 */
	abstract protected boolean markDone (String tableName, String columnName)
	throws Exception;

	/**
	 * Called once, by upgradeAddBatch, with the table and foreign key name that checkDebug
	 * creates.
	 */
	abstract protected boolean verifyStep (String tableName, String columnName)
	throws Exception;

	/**
	 * Called once, by upgradeVersion14. By then the rows have been copied into sourceTable, and
	 * targetTable has been dropped if the exists test still found rows.
	 */
	abstract protected boolean clearStep (String sourceTable, String targetTable)
	throws Exception;

	/**
	 * It receives one of the four ColumnAddSpec builders below.
	 */
	abstract protected boolean runTable (ColumnAddSpec editor) throws Exception;

	/**
	 * Called once, by upgradeAddBatch, with five stored strings. Its result starts that step's
	 * upgraded value.
	 */
	abstract protected boolean defineRule (String tableName, String columnName, String ruleGroup, String edit1,
			String edit2)
	throws Exception;

	/**
	 * Versions 8 through 13 and the five version 7 steps do no work in this class and return true.
	 * Because upgradeTo ORs the results, a run whose argument is below 13 returns true unless a
	 * subclass overrides these.
	 */
	protected boolean upgradeVersion13 (Connection connection) throws Exception {
		return true;
	}

	protected boolean upgradeVersion12 (Connection connection) throws Exception {
		return true;
	}

	protected boolean upgradeVersion11 (Connection connection) throws Exception {
		return true;
	}

	protected boolean upgradeVersion10 (Connection connection) throws Exception {
		return true;
	} 

	protected boolean upgradeVersion9 (Connection connection) throws Exception {
		return true;
	}  

	protected boolean upgradeVersion8 (Connection connection) throws Exception {
		return true;
	} 

	/**
	 * upgradeTo calls the version 7 steps from Step1 to Step5, the reverse of the order in which
	 * they appear here.
	 */
	protected boolean upgradeVersion7Step5 (Connection connection) throws Exception {
		return true;
	}  

	protected boolean upgradeVersion7Step4 (Connection connection) throws Exception {
		return true;
	} 

	protected boolean upgradeVersion7Step3 (Connection connection) throws Exception {
		return true;
	}

	protected boolean upgradeVersion7Step2 (Connection connection) throws Exception {
		return true;
	} 

	protected boolean upgradeVersion7Step1 (Connection connection) throws Exception {
		return true;
	}  

	/**
	 * Describes the -3803 table for runTable: the column being changed (-2124) with its new type,
	 * the full column list, and the key and index to declare. The ForeignKeySpec repeats the name
	 * and arguments that checkExecute passes to createForeignKey. The IndexSpec repeats the name
	 * and column of checkExecute's createIndex, so both appear in the description.
	 */
	private ColumnAddSpec prepareTable () {
		ColumnAddSpec editor = new ColumnAddSpec ();

		editor.setTableName (StringTable.get (-3803));
		// The extra clause names -3820, which is also the first column listed and the column that
		// checkExecuteBatch's foreign key references on this table.
		editor.setExtraClause (StringTable.get (-3820));
		editor.setColumnName (StringTable.get (-2124));
		editor.setColumnType (getDataTable () + StringTable.get (-2104));
		// The four builders use small numbers for setSize, setPrecision and setColumnIndex that
		// are not all the same. Only sizeTable uses precision 5. stringTable and sizeTable use
		// column index 4, where the other two use 3.
		editor.setSize (2);
		editor.setPrecision (2);
		editor.setNotNull (true);
		editor.setColumnIndex (3);

		ColumnList projector = new ColumnList ();

		projector.add (new ColumnDef (
				StringTable.get (-3820), getTableName () + StringTable.get (-2443), 1));
		projector.add (new ColumnDef (
				StringTable.get (-2097), getDataTable () + StringTable.get (-2193), 2));
		projector.add (new ColumnDef (
				StringTable.get (-2124), getDataTable () + StringTable.get (-2078), 2));
		projector.add (new ColumnDef (
				StringTable.get (-2062), getUserTable () + StringTable.get (9309), 4));
		projector.add (new ColumnDef (
				StringTable.get (-2043), getUserTable () + StringTable.get (9309), 4));
		projector.add (new ColumnDef (
				StringTable.get (-2020), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-2006), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-1992), getDataTable () + StringTable.get (-2373), 2));
		projector.add (new ColumnDef (
				StringTable.get (-3460), getTableName () + StringTable.get (9309), 1));
		projector.add (new ColumnDef (
				StringTable.get (-1980), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-1960), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-1942), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-1921), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-1912), getDataTable () + StringTable.get (-2373), 2));

		editor.setColumns (projector);

		ForeignKeyList fields = new ForeignKeyList ();

		fields.add (new ForeignKeySpec (
				StringTable.get (-3470), StringTable.get (-3803), StringTable.get (-3460), StringTable.get (-3444), StringTable.get (
						-3460)));

		editor.setForeignKeys (fields);

		IndexList validator = new IndexList ();

		validator.add (new IndexSpec (
				StringTable.get (-3803), StringTable.get (-3426), StringTable.get (-3410)));

		editor.setIndexes (validator);

		return editor;
	}

	/**
	 * This describes the rebuild upgradeAll runs while the column is shorter than 255. It is the
	 * only builder that passes false to setNotNull. Its second IndexSpec repeats the primary key
	 * that upgradeVersion14 adds to this table.
	 */
	private ColumnAddSpec longTable () {
		ColumnAddSpec editor = new ColumnAddSpec ();

		// Table -19900 with the -2212 column. -2212 is also one of the key columns in
		// upgradeVersion14's duplicate check for this table.
		editor.setTableName (StringTable.get (-19900));
		editor.setExtraClause (StringTable.get (-2231));
		editor.setColumnName (StringTable.get (-2212));
		editor.setColumnType (getDataTable () + StringTable.get (-2373));
		editor.setSize (2);
		editor.setPrecision (2);
		editor.setNotNull (false);
		editor.setColumnIndex (3);

		ColumnList projector = new ColumnList ();

		projector.add (new ColumnDef (
				StringTable.get (-3820), getTableName () + StringTable.get (-2443), 1));
		projector.add (new ColumnDef (
				StringTable.get (-2206), getUserTable () + StringTable.get (9309), 4));
		projector.add (new ColumnDef (
				StringTable.get (-2212), getDataTable () + StringTable.get (-2193), 2));
		projector.add (new ColumnDef (
				StringTable.get (-2367), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (18554), getTableName (), 1));
		projector.add (new ColumnDef (
				StringTable.get (18525), getTableName () + StringTable.get (9309), 1));

		editor.setColumns (projector);

		ForeignKeyList fields = new ForeignKeyList ();

		// Two keys: 18554 to the 18512 table, and 18525 to the 18614 table. The second uses the
		// same column and target as the foreign key upgradeVersion14 creates on the -20035 table.
		fields.add (new ForeignKeySpec (
				StringTable.get (27607), StringTable.get (-19900), StringTable.get (18554),
				StringTable.get (18512), StringTable.get (18554)));
		fields.add (new ForeignKeySpec (
				StringTable.get (-19879), StringTable.get (-19900), StringTable.get (18525),
				StringTable.get (18614), StringTable.get (18525)));

		editor.setForeignKeys (fields);

		IndexList validator = new IndexList ();

		// The first index is on 18525, under the name at key -2178.
		validator.add (new IndexSpec (
				StringTable.get (-19900), StringTable.get (-2178), StringTable.get (18525)));
		validator.add (new IndexSpec (
				StringTable.get (-19900), StringTable.get (-2160), StringTable.get (-2142)));

		editor.setIndexes (validator);

		return editor;
	}

	private ColumnAddSpec stringTable () {
		ColumnAddSpec editor = new ColumnAddSpec ();

		// Table -19447, with column 18668 typed by getResponseTable. upgradeAll runs this rebuild
		// when getColumnType for that column returns neither -1 nor 2005.
		editor.setTableName (StringTable.get (-19447));
		editor.setExtraClause (StringTable.get (-19461));
		editor.setColumnName (StringTable.get (18668));
		editor.setColumnType (getResponseTable ());
		editor.setSize (2);
		editor.setPrecision (2);
		editor.setNotNull (true);
		editor.setColumnIndex (4);

		ColumnList projector = new ColumnList ();

		projector.add (new ColumnDef (
				StringTable.get (-19461), getTableName () + StringTable.get (-2443), 1));
		projector.add (new ColumnDef (
				StringTable.get (-2299), getDataTable () + StringTable.get (-2288), 2));
		projector.add (new ColumnDef (
				StringTable.get (-2282), getTableName (), 1));
		projector.add (new ColumnDef (
				StringTable.get (18668), getResponseTable (), 5));
		projector.add (new ColumnDef (
				StringTable.get (-2268), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-8586), getTableName (), 1));
		projector.add (new ColumnDef (
				StringTable.get (-2261), getTableName (), 1));

		editor.setColumns (projector);

		ForeignKeyList fields = new ForeignKeyList ();

		fields.add (new ForeignKeySpec (
				StringTable.get (-19470), StringTable.get (-20206), StringTable.get (-19461), StringTable.get (-19447),
				StringTable.get (-19461)));

		editor.setForeignKeys (fields);

		IndexList validator = new IndexList ();

		validator.add (new IndexSpec (
				StringTable.get (-19447), StringTable.get (-2249), StringTable.get (-2282)));

		editor.setIndexes (validator);

		return editor;
	}

	private ColumnAddSpec sizeTable () {
		ColumnAddSpec editor = new ColumnAddSpec ();

		// Table 27584, with column -2451 typed by getResponseTable, as in stringTable. The column
		// list includes -2326, which upgradeAll adds, and 24405, whose duplicate ids
		// upgradeVersion14 removes from this table.
		editor.setTableName (StringTable.get (27584));
		editor.setExtraClause (StringTable.get (-2472));
		editor.setColumnName (StringTable.get (-2451));
		editor.setColumnType (getResponseTable ());
		editor.setSize (2);
		editor.setPrecision (5);
		editor.setNotNull (true);
		editor.setColumnIndex (4);

		ColumnList projector = new ColumnList ();

		projector.add (new ColumnDef (
				StringTable.get (-2472), getTableName () + StringTable.get (-2443), 1));
		projector.add (new ColumnDef (
				StringTable.get (-2421), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-2406), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-2391), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-2379), getDataTable () + StringTable.get (-2373), 2));
		projector.add (new ColumnDef (
				StringTable.get (18554), getTableName (), 1));
		projector.add (new ColumnDef (
				StringTable.get (-2367), getUserTable (), 4));
		projector.add (new ColumnDef (
				StringTable.get (-2357), getDataTable () + StringTable.get (-2341), 2));
		projector.add (new ColumnDef (
				StringTable.get (-2336), getDataTable () + StringTable.get (-2341), 2));
		projector.add (new ColumnDef (
				StringTable.get (24405), getTableName (), 1));
		projector.add (new ColumnDef (
				StringTable.get (-2326), getDataTable () + StringTable.get (-2373), 2));
		projector.add (new ColumnDef (
				StringTable.get (-2451), getResponseTable (), 5));

		editor.setColumns (projector);

		ForeignKeyList fields = new ForeignKeyList ();

		fields.add (new ForeignKeySpec (
				StringTable.get (27575), StringTable.get (27584), StringTable.get (18554),
				StringTable.get (18512), StringTable.get (18554)));
		// The second key links 24405 to the 24368 table, the same column on which upgradeVersion14
		// puts a unique index for 24368.
		fields.add (new ForeignKeySpec (
				StringTable.get (-20005), StringTable.get (27584), StringTable.get (24405),
				StringTable.get (24368), StringTable.get (24405)));

		editor.setForeignKeys (fields);

		IndexList validator = new IndexList ();

		validator.add (new IndexSpec (
				StringTable.get (27584), StringTable.get (-2317), StringTable.get (24405)));

		editor.setIndexes (validator);

		return editor;
	} 

	private boolean checkClose (boolean upgraded)
	throws Exception {

		// Sixteen getter results, getPrefix included, are spliced into the SQL for the -2534
		// table. Its sequence is 60, and its key references -20206 on -20215. Only the index step
		// is guarded, here by isDone with true.
		String sql =
				this.getPrefix () + StringTable.get (-2883) +
				this.getTableName () + StringTable.get (-2848) +
				this.getDataTable () + StringTable.get (-2813) +
				this.getUserTable () + StringTable.get (-2784) +
				this.getUserTable () + StringTable.get (-2755) +
				this.getTableName () + StringTable.get (-2732) +
				this.getUserTable () + StringTable.get (-2710) +
				this.getDataTable () + StringTable.get (-2696) +
				this.getUserTable () + StringTable.get (-2674) +
				this.getUserTable () + StringTable.get (-2657) +
				this.getDataTable () + StringTable.get (-2641) +
				this.getUserTable () + StringTable.get (-2617) +
				this.getDataTable () + StringTable.get (-2598) +
				this.getDataTable () + StringTable.get (-2579) +
				this.getDataTable () + StringTable.get (-2551) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-2534), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-2534), 60L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-2517), StringTable.get (-2534),
				StringTable.get (-20215), StringTable.get (-20206), StringTable.get (-20215));
		upgraded = upgraded || updateApplied;

		if (!this.isDone (StringTable.get (-2534), StringTable.get (-2507), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-2507), StringTable.get (-2534),
					StringTable.get (-2493));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkDebug (boolean upgraded)
	throws Exception {

		// Creates the -5133 table that five later helpers and verifyStep refer to. Its own key on
		// 18477 points at the 26863 table, whose unique index upgradeVersion14 adds in its last
		// block.
		String sql =
				this.getPrefix () + StringTable.get (-3083) +
				this.getTableName () + StringTable.get (-3062) +
				this.getDataTable () + StringTable.get (-3028) +
				this.getTableName () + StringTable.get (-2998) +
				this.getTableName () + StringTable.get (-2970) +
				this.getDataTable () + StringTable.get (-2946) +
				this.getUserTable () + StringTable.get (-2919) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (-5133), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-5133), 61L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-2900), StringTable.get (-5133),
				StringTable.get (18477), StringTable.get (26863), StringTable.get (18477));
		upgraded = upgraded || updateApplied;

		if (!this.isDone (StringTable.get (-5133), StringTable.get (-2890), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-2890), StringTable.get (-5133),
					StringTable.get (18477));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkEquals (boolean upgraded)
	throws Exception {

		// The SQL holds only getPrefix and two getTableName results. The table gets two foreign
		// keys, to -5133 and to -20206, but no sequence.
		String sql =
				this.getPrefix () + StringTable.get (-3195) +
				this.getTableName () + StringTable.get (-4733) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (-3162), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-3140), StringTable.get (-3162),
				StringTable.get (-5141),
				StringTable.get (-5133),
				StringTable.get (-5141));
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-3130), StringTable.get (-3162),
				StringTable.get (-20215), StringTable.get (-20206), StringTable.get (-20215));
		upgraded = upgraded || updateApplied;

		if (!this.isDone (StringTable.get (-3162), StringTable.get (-3120), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-3120), StringTable.get (-3162),
					StringTable.get (-3101));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkError (boolean upgraded)
	throws Exception {

		// Creates -3444, the table that checkExecute's foreign key and prepareTable's
		// ForeignKeySpec point at. Its own key points at -5133, and its sequence is 62.
		String sql =
				this.getPrefix () + StringTable.get (-3370) +
				this.getTableName () + StringTable.get (-3333) +
				this.getDataTable () + StringTable.get (-3291) +
				this.getUserTable () + StringTable.get (-4906) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-3444), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-3444), 62L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-3251), StringTable.get (-3444),
				StringTable.get (-5141),
				StringTable.get (-5133),
				StringTable.get (-5141));
		upgraded = upgraded || updateApplied;

		if (!this.isDone (StringTable.get (-3444), StringTable.get (-3241), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-3241), StringTable.get (-3444),
					StringTable.get (-3226));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkExecute (boolean upgraded)
	throws Exception {

		// Creates the -3803 table. checkExecuteBatch references it, upgradeExecuteUpdate adds
		// columns to it, and prepareTable later describes it with the same key and index made
		// here.
		String sql =
				this.getPrefix () + StringTable.get (-3724) +
				this.getTableName () + StringTable.get (-3685) +
				this.getDataTable () + StringTable.get (-3642) +
				this.getDataTable () + StringTable.get (-3604) +
				this.getUserTable () + StringTable.get (-3567) +
				this.getUserTable () + StringTable.get (-3532) +
				this.getUserTable () + StringTable.get (-3506) +
				this.getUserTable () + StringTable.get (-3489) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (-3803), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-3803), 63L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-3470), StringTable.get (-3803),
				StringTable.get (-3460),
				StringTable.get (-3444),
				StringTable.get (-3460));
		upgraded = upgraded || updateApplied;

		if (!this.isDone (StringTable.get (-3803), StringTable.get (-3426), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-3426), StringTable.get (-3803),
					StringTable.get (-3410));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkExecuteBatch (boolean upgraded)
	throws Exception {

		// Creates -3853 with a key on -3820 to -3803. upgradeExecuteUpdate later adds the 70405
		// column to this table.
		String sql =
				this.getPrefix () + StringTable.get (-4053) +
				this.getTableName () + StringTable.get (-4006) +
				this.getDataTable () + StringTable.get (-3959) +
				this.getDataTable () + StringTable.get (-3917) +
				this.getUserTable () + StringTable.get (-3873) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-3853), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-3853), 64L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-3830), StringTable.get (-3853),
				StringTable.get (-3820),
				StringTable.get (-3803),
				StringTable.get (-3820));
		upgraded = upgraded || updateApplied;

		if (!this.isDone (StringTable.get (-3853), StringTable.get (-3784), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-3784), StringTable.get (-3853),
					StringTable.get (-3769));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkExecuteQuery (boolean upgraded)
	throws Exception {

		// Creates -4597, the target of the keys made by checkExecuteUpdate and checkGetInt.
		// upgradeExecuteUpdate adds the 70429 column to it in version 27.
		String sql =
				this.getPrefix () + StringTable.get (-4411) +
				this.getTableName () + StringTable.get (-4384) +
				this.getDataTable () + StringTable.get (-4347) +
				this.getDataTable () + StringTable.get (-4315) +
				this.getDataTable () + StringTable.get (-4289) +
				this.getTableName () + StringTable.get (-4260) +
				this.getTableName () + StringTable.get (-4234) +
				this.getTableName () + StringTable.get (-4215) +
				this.getTableName () + StringTable.get (-4185) +
				this.getDataTable () + StringTable.get (-4168) +
				this.getDataTable () + StringTable.get (-4145) +
				this.getDataTable () + StringTable.get (-4119) +
				this.getUserTable () + StringTable.get (-5162) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-4597), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-4597), 65L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-4096), StringTable.get (-4597),
				StringTable.get (-5141),
				StringTable.get (-5133),
				StringTable.get (-5141));
		upgraded = upgraded || updateApplied;

		if (!this.isDone (StringTable.get (-4597), StringTable.get (-4086), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-4086), StringTable.get (-4597),
					StringTable.get (-4076));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkExecuteUpdate (boolean upgraded)
	throws Exception {

		// Creates -4443 with sequence 66 and a key to -4597, with no index step. checkLabel and
		// upgradeEquals later add columns and an index to this table.
		String sql =
				this.getPrefix () + StringTable.get (-4584) +
				this.getTableName () + StringTable.get (-4539) +
				this.getDataTable () + StringTable.get (-4492) +
				this.getResponseTable () + StringTable.get (-4457) +
				this.getTableName () + StringTable.get (-5604) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (-4443), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-4443), 66L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-4421), StringTable.get (-4443),
				StringTable.get (-4608),
				StringTable.get (-4597),
				StringTable.get (-4608));
		upgraded = (upgraded || updateApplied);

		return upgraded;

	} 

	private boolean checkGetInt (boolean upgraded)
	throws Exception {

		// Creates -4638 with sequence 67 and a key to -4597, with no index step.
		String sql =
				this.getPrefix () + StringTable.get (-4853) +
				this.getTableName () + StringTable.get (-4812) +
				this.getTableName () + StringTable.get (-4777) +
				this.getTableName () + StringTable.get (-4755) +
				this.getUserTable () + StringTable.get (-4733) +
				this.getTableName () + StringTable.get (-4712) +
				this.getDataTable () + StringTable.get (-4698) +
				this.getTableName () + StringTable.get (-4671) +
				this.getTableName () + StringTable.get (-4655) +
				this.getUserTable () + StringTable.get (1234);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-4638), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-4638), 67L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-4618), StringTable.get (-4638),
				StringTable.get (-4608),
				StringTable.get (-4597),
				StringTable.get (-4608));
		upgraded = (upgraded || updateApplied);

		return upgraded;

	} 

	private boolean checkGetLogger (boolean upgraded)
	throws Exception {

		// Creates -4886 with sequence 68 and a key to -5133, with no index step. Four getDataTable
		// results in a row are spliced into its SQL.
		String sql =
				this.getPrefix () + StringTable.get (-5123) +
				this.getTableName () + StringTable.get (-5076) +
				this.getDataTable () + StringTable.get (-5036) +
				this.getDataTable () + StringTable.get (-5005) +
				this.getDataTable () + StringTable.get (-4974) +
				this.getDataTable () + StringTable.get (-4940) +
				this.getTableName () + StringTable.get (-4906) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-4886), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-4886), 68L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-4863), StringTable.get (-4886),
				StringTable.get (-5141),
				StringTable.get (-5133),
				StringTable.get (-5141));
		upgraded = (upgraded || updateApplied);

		return upgraded;

	} 

	private boolean checkGetLong (boolean upgraded)
	throws Exception {

		// Creates -5489, the table that checkGetStackTrace's key points at. Its sequence is 69,
		// and its own key goes to -5133.
		String sql =
				this.getPrefix () + StringTable.get (-5414) +
				this.getTableName () + StringTable.get (-5371) +
				this.getDataTable () + StringTable.get (-5326) +
				this.getUserTable () + StringTable.get (-5295) +
				this.getUserTable () + StringTable.get (-5272) +
				this.getDataTable () + StringTable.get (-5252) +
				this.getUserTable () + StringTable.get (-5223) +
				this.getTableName () + StringTable.get (-5955) +
				this.getTableName () + StringTable.get (-5199) +
				this.getTableName () + StringTable.get (-5175) +
				this.getTableName () + StringTable.get (-5162) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-5489), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-5489), 69L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-5151), StringTable.get (-5489),
				StringTable.get (-5141),
				StringTable.get (-5133),
				StringTable.get (-5141));
		upgraded = (upgraded || updateApplied);

		return upgraded;

	} 

	private boolean checkGetStackTrace (boolean upgraded)
	throws Exception {

		// Creates -5708, which checkGetString's key points at. Its own key goes to -5489, and its
		// index is guarded by isDone with true.
		String sql =
				this.getPrefix () + StringTable.get (-5688) +
				this.getTableName () + StringTable.get (-5647) +
				this.getTableName () + StringTable.get (-5604) +
				this.getTableName () + StringTable.get (-5575) +
				this.getUserTable () + StringTable.get (-5541) +
				this.getUserTable () + StringTable.get (-8269);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-5708), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-5708), 70L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-5518), StringTable.get (-5708),
				StringTable.get (-5508),
				StringTable.get (-5489),
				StringTable.get (-5508));
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-5708), StringTable.get (-5468), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-5468), StringTable.get (-5708),
					StringTable.get (-5451));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkGetString (boolean upgraded)
	throws Exception {

		// Creates -5761 with sequence 71 and a key to -5708, with no index step.
		String sql =
				this.getPrefix () + StringTable.get (-5885) +
				this.getTableName () + StringTable.get (-5834) +
				this.getTableName () + StringTable.get (-5792) +
				this.getDataTable () + StringTable.get (-5768);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-5761), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-5761), 71L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-5736), StringTable.get (-5761),
				StringTable.get (-5726),
				StringTable.get (-5708),
				StringTable.get (-5726));
		upgraded = (upgraded || updateApplied);

		return upgraded;

	} 

	private boolean checkInfo (boolean upgraded)
	throws Exception {

		// Creates -6428 and its sequence 72, and nothing else. checkNext and checkPrepare both
		// point their keys at this table.
		String sql =
				this.getPrefix () + StringTable.get (-6049) +
				this.getTableName () + StringTable.get (-6014) +
				this.getDataTable () + StringTable.get (-5985) +
				this.getTableName () + StringTable.get (-5955) +
				this.getTableName () + StringTable.get (-5933) +
				this.getTableName () + StringTable.get (-5908) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-6428), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-6428), 72L);
		upgraded = (upgraded || updateApplied);

		return upgraded;

	} 

	private boolean checkNext (boolean upgraded)
	throws Exception {

		// Creates -9924 with sequence 73, a key to -6428, and an index guarded by isDone with
		// true.
		String sql =
				this.getPrefix () + StringTable.get (-6364) +
				this.getTableName () + StringTable.get (-6321) +
				this.getUserTable () + StringTable.get (-6288) +
				this.getUserTable () + StringTable.get (-6266) +
				this.getUserTable () + StringTable.get (-6247) +
				this.getResponseTable () + StringTable.get (-6226) +
				this.getDataTable () + StringTable.get (-6206) +
				this.getDataTable () + StringTable.get (-6186) +
				this.getDataTable () + StringTable.get (-6162) +
				this.getDataTable () + StringTable.get (-6144) +
				this.getDataTable () + StringTable.get (-6127) +
				this.getTableName () + StringTable.get (-7306) +
				this.getTableName () + StringTable.get (1234);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-9924), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-9924), 73L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-6103), StringTable.get (-9924),
				StringTable.get (-6443),
				StringTable.get (-6428),
				StringTable.get (-6443));
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-9924), StringTable.get (-6093), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-6093), StringTable.get (-9924),
					StringTable.get (-6075));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkPrepare (boolean upgraded)
	throws Exception {

		// Creates -9867. It is the only table SQL in this class that includes getSurveyTable. The
		// table also gets sequence 74, a key to -6428 and a guarded index.
		String sql =
				this.getPrefix () + StringTable.get (-6639) +
				this.getTableName () + StringTable.get (-6586) +
				this.getDataTable () + StringTable.get (-6548) +
				this.getDataTable () + StringTable.get (-6519) +
				this.getTableName () + StringTable.get (-6501) +
				this.getResponseTable () + StringTable.get (-6485) +
				this.getSurveyTable () + StringTable.get (-6471) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-9867), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-9867), 74L);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-6453), StringTable.get (-9867),
				StringTable.get (-6443),
				StringTable.get (-6428),
				StringTable.get (-6443));
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-9867), StringTable.get (-6411), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-6411), StringTable.get (-9867),
					StringTable.get (-6394));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkSetInt (boolean upgraded)
	throws Exception {

		// Unlike most helpers, this one has two index steps: a plain index guarded by isDone with
		// false and a unique index guarded with true. The sequence (55) is registered last, after
		// both indexes. The key points at the 26863 table.
		String sql =
				this.getPrefix () + StringTable.get (-6816) +
				StringTable.get (-6798) +
				this.getTableName () + StringTable.get (-7015) +
				StringTable.get (-6929) +
				this.getTableName () + StringTable.get (-6940) +
				StringTable.get (-6783) +
				this.getUserTable () + StringTable.get (-6940) +
				StringTable.get (-6771) +
				this.getDataTable () + StringTable.get (-6907) +
				StringTable.get (-6760) +
				this.getDataTable () + StringTable.get (-6907) +
				StringTable.get (-6752) +
				this.getDataTable () + StringTable.get (-6907) +
				StringTable.get (-6868) +
				this.getTableName () + StringTable.get (-6940) +
				StringTable.get (-6746) +
				this.getUserTable () + StringTable.get (9309) +
				StringTable.get (1234);

		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-6731), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-6716), StringTable.get (-6731),
				StringTable.get (18477),
				StringTable.get (26863),
				StringTable.get (18477));
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-6731), StringTable.get (-6707), false)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-6707), StringTable.get (-6731),
					StringTable.get (18477));

			upgraded = upgraded || updateApplied;
		}

		if (!this.isDone (StringTable.get (-6731), StringTable.get (-6695), true)) {
			updateApplied = UpgradeUtils.createUniqueIndex (StringTable.get (-6731), StringTable.get (-6695),
					StringTable.get (-6683));

			upgraded = upgraded || updateApplied;
		}
		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-6731), 55L);

		upgraded = (upgraded || updateApplied);

		return upgraded;

	} 

	private boolean checkPrefix (boolean upgraded)
	throws Exception {

		// Creates -6855 with an index on 18466 guarded by isDone with false and sequence 56. It
		// creates no foreign key.
		String sql =
				this.getPrefix () +
				StringTable.get (-7060) +
				StringTable.get (-7036) +
				this.getTableName () + StringTable.get (-7015) +
				StringTable.get (-6992) +
				this.getDataTable () + StringTable.get (-6980) +
				StringTable.get (-6964) +
				this.getDataTable () + StringTable.get (-6980) +
				StringTable.get (-6953) +
				this.getTableName () + StringTable.get (-6940) +
				StringTable.get (-6929) +
				this.getTableName () + StringTable.get (-6940) +
				StringTable.get (-6920) +
				this.getDataTable () + StringTable.get (-6907) +
				StringTable.get (-6891) +
				this.getDataTable () + StringTable.get (-8426) +
				StringTable.get (-6879) +
				this.getDataTable () + StringTable.get (-8426) +
				StringTable.get (-6868) +
				this.getTableName () + StringTable.get (9309) +
				StringTable.get (1234);
		boolean updateApplied =
			UpgradeUtils.createTable (StringTable.get (-6855), sql);
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-6855), StringTable.get (-6834), false)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-6834), StringTable.get (-6855),
					StringTable.get (18466));

			upgraded = upgraded || updateApplied;
		}

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-6855), 56L);
		upgraded = (upgraded || updateApplied);

		return upgraded;

	} 

	private boolean checkTableName (boolean upgraded)
	throws Exception {

		// Creates -7129 with a key on 18659 to the 18648 table, the table checkMigrated adds
		// columns to. No sequence is registered for it.
		String sql =
				this.getPrefix () +
				StringTable.get (-7239) +
				this.getTableName () + StringTable.get (-7198) +
				this.getDataTable () + StringTable.get (-7155) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (-7129), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-7109), StringTable.get (-7129),
				StringTable.get (18659),
				StringTable.get (18648),
				StringTable.get (18659));
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-7129), StringTable.get (-7100), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-7100), StringTable.get (-7129),
					StringTable.get (-7089));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkUserTable (boolean upgraded)
	throws Exception {

		// Builds two tables the same way, -7600 first and then -9986. Each gets a key on 18659 to
		// 18648, its own sequence (58, then 59), and two indexes, on -7551 and on -7515.
		String sql =
				this.getPrefix () +
				StringTable.get (-7770) +
				this.getTableName () + StringTable.get (-7721) +
				this.getDataTable () + StringTable.get (-7691) +
				this.getUserTable () + StringTable.get (-7672) +
				this.getDataTable () + StringTable.get (-7650) +
				this.getTableName () + StringTable.get (-7622) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (-7600), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-7576), StringTable.get (-7600),
				StringTable.get (18659),
				StringTable.get (18648),
				StringTable.get (18659));
		upgraded = upgraded || updateApplied;
		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-7600), 58L);
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-7600), StringTable.get (-7566), false)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-7566), StringTable.get (-7600),
					StringTable.get (-7551));

			upgraded = upgraded || updateApplied;
		}

		if (!this.isDone (StringTable.get (-7600), StringTable.get (-7530), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-7530), StringTable.get (-7600),
					StringTable.get (-7515));

			upgraded = upgraded || updateApplied;
		}

		// sql is reused for the second table, and the first table's text is no longer needed once
		// createTable has returned.
		sql =
				this.getPrefix () +
				StringTable.get (-7471) +
				this.getTableName () + StringTable.get (-7416) +
				this.getResponseTable () + StringTable.get (-7382) +
				this.getUserTable () + StringTable.get (-7358) +
				this.getUserTable () + StringTable.get (-7672) +
				this.getDataTable () + StringTable.get (-7335) +
				this.getTableName () + StringTable.get (-7306) +
				this.getTableName () + StringTable.get (-8269);

		updateApplied = UpgradeUtils.createTable (StringTable.get (-9986), sql);
		upgraded = upgraded || updateApplied;

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-7285), StringTable.get (-9986),
				StringTable.get (18659),
				StringTable.get (18648),
				StringTable.get (18659));
		upgraded = upgraded || updateApplied;
		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-9986), 59L);
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-9986), StringTable.get (-7275), false)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-7275), StringTable.get (-9986),
					StringTable.get (-7551));

			upgraded = upgraded || updateApplied;
		}

		if (!this.isDone (StringTable.get (-9986), StringTable.get (-7257), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-7257), StringTable.get (-9986),
					StringTable.get (-7515));

			upgraded = upgraded || updateApplied;
		}

		return upgraded;

	} 

	private boolean checkDataTable (boolean upgraded)
	throws Exception {

		// Creates -7828 with two guarded indexes, the first on 18659, and sequence 57. It creates
		// no foreign key.
		String sql =
				this.getPrefix () +
				StringTable.get (-8030) +
				this.getTableName () + StringTable.get (-8000) +
				this.getDataTable () + StringTable.get (-7961) +
				this.getTableName () + StringTable.get (-7934) +
				this.getDataTable () + StringTable.get (-7917) +
				this.getTableName () + StringTable.get (-7890) +
				this.getDataTable () + StringTable.get (-7868) +
				this.getDataTable () + StringTable.get (-7843);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (-7828), sql);
		upgraded = (upgraded || updateApplied);

		if (!isDone(StringTable.get(-7828), StringTable.get(-7813), false)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-7813), StringTable.get (-7828),
					StringTable.get (18659));

			upgraded = (upgraded || updateApplied);
		} 
		if (!this.isDone (StringTable.get (-7828), StringTable.get (-7801), true)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-7801), StringTable.get (-7828),
					StringTable.get (-7789));

			upgraded = upgraded || updateApplied;
		}
		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-7828), 57L);

		upgraded = (upgraded || updateApplied);

		return upgraded;

	}

	private boolean checkSurveyTable (boolean upgraded)
	throws Exception {

		// Creates -8113, adds a column to -20186, links the two with a key, and registers
		// sequences for both. Sequence 75, registered for -20186, is the number migrateBatch draws
		// ids from.
		String sql =
				this.getPrefix () +
				StringTable.get (-8231) +
				this.getTableName () + StringTable.get (-8503) +
				StringTable.get (-8186) +
				this.getDataTable () + StringTable.get (-8170) +
				StringTable.get (-8155) +
				this.getDataTable () + StringTable.get (-8426) +
				StringTable.get (-8141) +
				this.getTableName () + StringTable.get (-8340) +
				StringTable.get (-8132) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (-8113), sql);
		upgraded = (upgraded || updateApplied);

		// The -8086 column must exist on -20186 before the key below references it, so the guarded
		// addition comes first.
		if (!UpgradeUtils.columnExists (StringTable.get (-20186), StringTable.get (-8086), (Connection) null)) {
			updateApplied = applyUpdate (StringTable.get (-20186), StringTable.get (-8086),
					getTableName (), null);

			upgraded = (upgraded || updateApplied);
		} 

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-8079), StringTable.get (-8113),
				StringTable.get (-8086),
				StringTable.get (-20186),
				StringTable.get (-8086));
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-8113), StringTable.get (-8069), false)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-8046), StringTable.get (-8113),
					StringTable.get (-8086));

			upgraded = (upgraded || updateApplied);
		}

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-20186), 75L);
		upgraded = (upgraded || updateApplied);

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-8113), 76L);
		upgraded = (upgraded || updateApplied);

		return upgraded;

	}

	private boolean checkResponseTable (boolean upgraded)
	throws Exception {

		// Creates -8258 with a key to -20206, a guarded index and sequence 78. upgradeDebug calls
		// it in version 20; it is not part of upgradeAll's chain.
		String sql =
				this.getPrefix () +
				StringTable.get (-8523) +
				this.getTableName () + StringTable.get (-8503) +
				StringTable.get (-8479) +
				this.getUserTable () + StringTable.get (-8466) +
				StringTable.get (-8464) +
				this.getUserTable () + StringTable.get (-8466) +
				StringTable.get (-8451) +
				this.getUserTable () + StringTable.get (-8466) +
				StringTable.get (-8438) +
				this.getDataTable () + StringTable.get (-8426) +
				StringTable.get (-8419) +
				this.getUserTable () + StringTable.get (-8466) +
				StringTable.get (-8406) +
				this.getUserTable () + StringTable.get (-8466) +
				StringTable.get (-8394) +
				this.getUserTable () + StringTable.get (-8466) +
				StringTable.get (-8374) +
				this.getUserTable () + StringTable.get (-8466) +
				StringTable.get (-8354) +
				this.getTableName () + StringTable.get (-8340) +
				StringTable.get (-8328) +
				this.getTableName () + StringTable.get (7396) +
				StringTable.get (-8314) +
				this.getTableName () + StringTable.get (7396) +
				StringTable.get (-8298) +
				this.getTableName () + StringTable.get (7396) +
				StringTable.get (-8280) +
				this.getTableName () + StringTable.get (-8269);

		boolean updateApplied = UpgradeUtils.createTable (StringTable.get (-8258), sql);
		upgraded = (upgraded || updateApplied);

		updateApplied = UpgradeUtils.createForeignKey (StringTable.get (-8248), StringTable.get (-8258),
				StringTable.get (-20215),
				StringTable.get (-20206),
				StringTable.get (-20215));
		upgraded = (upgraded || updateApplied);

		if (!this.isDone (StringTable.get (-8258), StringTable.get (-8238), false)) {
			updateApplied = UpgradeUtils.createIndex (StringTable.get (-8238), StringTable.get (-8258),
					StringTable.get (-19378));

			upgraded = (upgraded || updateApplied);
		}

		updateApplied = UpgradeUtils.addSequenceIdNumber (StringTable.get (-8258), 78L);
		upgraded = (upgraded || updateApplied);

		return upgraded;

	}

	private boolean checkMigrated (boolean upgraded)
	throws Exception {

		// Adds six columns to the 18648 table, four typed with getTableName and two with
		// getUserTable. Each result is ORed into the incoming value, which already carries the
		// results of hasMigrated and checkAppend.
		String tableName = StringTable.get (18648);

		if (!UpgradeUtils.columnExists (tableName, StringTable.get (-8596), (Connection) null)) {
			upgraded = applyUpdate (tableName, StringTable.get (-8596), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (tableName, StringTable.get (-8586), (Connection) null)) {
			upgraded = applyUpdate (tableName, StringTable.get (-8586), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (tableName, StringTable.get (-8574), (Connection) null)) {
			upgraded = applyUpdate (tableName, StringTable.get (-8574), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (tableName, StringTable.get (-8557), (Connection) null)) {
			upgraded = applyUpdate (tableName, StringTable.get (-8557), getTableName (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (tableName, StringTable.get (-8542), (Connection) null)) {
			upgraded = applyUpdate (tableName, StringTable.get (-8542), getUserTable (), null) || upgraded;
		}
		if (!UpgradeUtils.columnExists (tableName, StringTable.get (-8530), (Connection) null)) {
			upgraded = applyUpdate (tableName, StringTable.get (-8530), getUserTable (), null) || upgraded;
		}

		return upgraded;

	}

	private boolean hasMigrated () throws SQLException {
		String columnName = StringTable.get (-8808);
		String tableName = StringTable.get (-8712);
		// queryHasRows receives a column and a table name. A true result is logged and returned,
		// and upgradeAll ORs it in before checkAppend.
		boolean migrated = UpgradeUtils.queryHasRows (columnName, tableName);
		if (migrated) {
			logger.info (StringTable.get (-8655));
		}
		return migrated;
	}

	/**
	 * Each migrateBatch call runs its query again from the start on a new connection. Progress
	 * across calls depends on that query no longer returning rows that an earlier call inserted,
	 * because nothing here records which rows were moved.
	 */
	private boolean waitForRecords () throws Exception {
		// each call moves records for a limited time; repeat until all are moved
		while (!migrateBatch ()) {
		}

		// Reached only after a migrateBatch call returns true. An exception from migrateBatch
		// leaves the loop and propagates to upgradeTo.
		logger.info (StringTable.get (-8848));

		return true;
	}

	private boolean migrateBatch () throws Exception {
		// sql1 selects the rows to move. sql2 and sql3 are the two insert forms, chosen per row by
		// whether the second selected column is null.
		String sql1 = StringTable.get (-9760);
		String sql2 = StringTable.get (-9642);
		String sql3 = StringTable.get (-9518);

		Connection connection = null;

		PreparedStatement query = null;

		ResultSet rs = null;

		try {
			// The start time is taken before the connection opens, so connection and query setup
			// count against the limit.
			long startTime = SystemClock.getCurrentTime();

			connection = ConnectionPoolManager.openConnection ();
			query = connection.prepareStatement (sql1);

			rs = query.executeQuery ();
			boolean timedOut = false;
			int batchSize = 0;

			while (rs.next ()) {
				// stop after four minutes
				if (SystemClock.getCurrentTime() - startTime >= 60 * 4 * 1000) {
					// 60 * 4 * 1000 is 240000. The test runs before a row is handled, so the row
					// read at that moment is not inserted and has to come back from sql1 on the
					// next call.
					timedOut = true;
					break;
				}
				String key = rs.getString (1);
				String value = rs.getString (2);
				int groupId = rs.getInt (3);
				long responseId = rs.getLong (4);

				// Ids come from sequence 75, the number checkSurveyTable registers for the -20186
				// table. One id is taken for each row handled.
				long uid = SequenceGenerator.nextId (connection, 75);

				PreparedStatement insert;
				// A null value selects sql3 with four parameters and no value; otherwise sql2
				// takes five, with the value third. For key k, value null, group 3 and response
				// 10, the parameters are id, k, 3, 10.
				if (value == null) {
					insert = connection.prepareStatement (sql3);
					insert.setLong (1, uid);
					insert.setString (2, key);
					insert.setInt (3, groupId);
					insert.setLong (4, responseId);
				} else {
					insert = connection.prepareStatement (sql2);
					insert.setLong (1, uid);
					insert.setString (2, key);
					insert.setString (3, value);
					insert.setInt (4, groupId);
					insert.setLong (5, responseId);
				}
				// A new statement is prepared and closed for every row. A failure while closing is
				// logged, and the loop continues.
				insert.executeUpdate ();

				if (insert != null) {
					try {
						insert.close ();
					} catch (Exception e) {
						logger.error (Utilities.getStackTraceAsString (e));
					}
				}

				// Counts the rows inserted in this call only, for the debug lines below.
				batchSize++;
			}
			// false tells waitForRecords to call again. true ends that loop, including when sql1
			// returned no rows and batchSize is 0.
			if (timedOut) {
				logger.debug (StringTable.get (-9390)
						+ batchSize + StringTable.get (-9348));
				return false;
			}
			logger.debug (StringTable.get (-9335)
					+ batchSize);
			return true;
		} catch (Exception e) {
			throw e;
		} finally {
			// Close failures are logged rather than thrown. They cannot hide an exception from the
			// try block or turn a finished call into a failure.
			try {
				if (rs != null) {
					rs.close ();
				}
				if (query != null) {
					query.close ();
				}
				if (connection != null) {
					connection.close ();
				}
			} catch (Exception e) {
				logger.error (Utilities.getStackTraceAsString (e));
			}
		}
	}

}
