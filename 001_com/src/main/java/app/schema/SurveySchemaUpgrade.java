/*
 * Brings an existing survey database to the expected schema and reports whether anything changed.
 * Tables are restructured by rebuild-and-copy: a replacement table is created, rows are copied
 * into it through prepared statements, the old name goes to executeStatement, alterObject renames
 * the replacement onto it, and follow-up tryUpdateSchema and tryAlterSchema calls run. Most other
 * steps are probe-then-apply: a statement runs only when tryExecute returns false or hasRows finds
 * no rows. A few steps run unconditionally, and their failures are ignored. createTable repeats
 * the rebuild generically from a configuration, copying rows with close and converting one column
 * through equals.
 */
package app.schema;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import app.strings.StringTable;
import app.survey.store.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * the survey database schema upgrade class
 **/
public class SurveySchemaUpgrade extends BaseSchemaCheck {
    /**
     * Single static logger shared by every instance, named by a StringTable entry. Every
     * informational message in the class goes through it.
     */
    private static final Logger logger = Logger.getLogger(StringTable.get(3831));

    /**
     * returns the table prefix
     **/
    public String getTablePrefix() {
        // createTable begins every generated table definition with this value, so a subclass that
        // overrides it changes the text of each table createTable builds.
        return StringTable.get(15523);
    }

    /**
     * returns the table name
     **/
    public String getTableName() {
        return StringTable.get(15097);
    }

    /**
     * returns the column name
     **/
    public String getColumnName() {
        return StringTable.get(14756);
    }

    /**
     * returns the index name
     **/
    public String getIndexName() {
        return StringTable.get(24070);
    }

    /**
     * returns the foreign key name
     */
    public String getForeignKeyName() {
        return StringTable.get(24063);
    }

    /**
     * returns the column type
     **/
    public String getColumnType() {
        return StringTable.get(24050);
    }

    /**
     * checks the database schema
     **/
    protected boolean checkSchema(Connection connection) throws Exception {
        // Delegates the check itself to the base class. This override only adds the shared
        // no-change message (entry 7180) when the base reports nothing changed, the same message
        // every check method here logs.
        boolean changed = super.checkSchema(connection) || false;

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * creates the database tables
     **/
    protected boolean createTables(Connection connection) throws Exception {
        // Starts false and is only ever OR-ed with later results, so once any step reports a
        // change the method returns true.
        boolean changed = false;

        // Set only after every step of the rebuild block below has returned without throwing. An
        // exception anywhere in that block propagates out of the method instead.
        boolean surveyPartitionsTableUpgraded = false;

        // The rebuild is gated on the type code reported for one column of the existing table, and
        // any code other than 2 runs the block. The final tryAlterSchema in the block targets the
        // same table and column, so once the code reads 2 later runs skip the whole block.
        int type = SqlExecutor.getColumnType2(StringTable.get(15104), StringTable.get(15117));
        if (2 != type) {
            // Despite its name, this value fills the second argument of insertIfNotExists, the
            // slot createTable fills with a complete generated table definition. The first
            // argument is the name of the replacement table.
            String tableName = StringTable.get(23366);

            // The replacement table is set up before any rows are read, so the insert prepared
            // below has a target. The same name is handed to executeStatement if copying fails,
            // and to alterObject as the table to rename.
            SqlExecutor.insertIfNotExists(StringTable.get(23590), tableName);

            String selectSql = StringTable.get(23607);

            PreparedStatement selectCall = null;
            PreparedStatement insertCall = null;
            ResultSet results = null;

            try {
                // The select and insert run on the caller's connection. close and setColumnFlag
                // instead open their own pooled connection.
                selectCall = connection.prepareStatement(selectSql);
                results = selectCall.executeQuery();

                // Prepared once and reused for every row. Its eight parameters are bound by
                // position, so the select must yield its columns in the same order and with
                // compatible types.
                insertCall = connection.prepareStatement(StringTable.get(23732));

                while (results.next()) {
                    // getInt and getLong return 0 for SQL NULL under JDBC, so a NULL in column 1,
                    // 5 or 8 arrives in the copy as 0. Only column 7 gets explicit NULL handling.
                    insertCall.setLong(1, results.getLong(1));
                    insertCall.setString(2, results.getString(2));
                    insertCall.setString(3, results.getString(3));
                    insertCall.setString(4, results.getString(4));
                    insertCall.setInt(5, results.getInt(5));
                    insertCall.setString(6, results.getString(6));
                    // Column 7 is read as text and parsed. A NULL is copied as null. A non-numeric
                    // value throws NumberFormatException and takes the failure path below.
                    String questionId = results.getString(7);
                    if (questionId == null) {
                        insertCall.setNull(7, Types.BIGINT);
                    } else {
                        insertCall.setLong(7, new Long(questionId));
                    }
                    insertCall.setInt(8, results.getInt(8));
                    insertCall.execute();
                }
            } catch (Exception e) {
                // A failure during prepare, query, parsing or insert hands the replacement table's
                // name to executeStatement and rethrows. The steps that act on the old table below
                // never run in that case.
                SqlExecutor.executeStatement(StringTable.get(23590));
                throw e;
            } finally {
                // Closing happens whether or not the copy succeeded. The null checks cover a
                // failure that occurs before a statement or result set was created.
                if (results != null) {
                    results.close();
                }
                if (selectCall != null) {
                    selectCall.close();
                }
                if (insertCall != null) {
                    insertCall.close();
                }
            }

            // Only after every row has been copied is the old table's name handed to
            // executeStatement. alterObject then renames the replacement to that name, so code
            // that reads the old name finds the copied rows.
            SqlExecutor.executeStatement(StringTable.get(15104));
            alterObject(StringTable.get(23590), StringTable.get(15104));

            // Each of the four updates passes the rebuilt table's name fourth and the same entry
            // (15146) third and fifth. The first and fourth calls also share their second
            // argument. Nothing they return is read, so the block counts as done whether or not
            // each one took effect.
            SqlExecutor.tryUpdateSchema(StringTable.get(23896), StringTable.get(23905), StringTable.get(15146), StringTable.get(15104), StringTable.get(15146));
            SqlExecutor.tryUpdateSchema(StringTable.get(23922), StringTable.get(23931), StringTable.get(15146), StringTable.get(15104), StringTable.get(15146));
            SqlExecutor.tryUpdateSchema(StringTable.get(23952), StringTable.get(23961), StringTable.get(15146), StringTable.get(15104), StringTable.get(15146));
            SqlExecutor.tryUpdateSchema(StringTable.get(23984), StringTable.get(23905), StringTable.get(15146), StringTable.get(15104), StringTable.get(15146));

            // Applied to the same table and column that the gate at the top of this block reads.
            SqlExecutor.tryAlterSchema(StringTable.get(15128), StringTable.get(15104), StringTable.get(15117));

            logger.info(StringTable.get(23993));

            surveyPartitionsTableUpgraded = true;
        }

        // upgradeSurveyTables sits first in the OR so it is always called. If the flags came
        // first, short-circuiting would skip it whenever a flag was already true.
        changed = upgradeSurveyTables(connection) || surveyPartitionsTableUpgraded || changed;

        // super.createTables stays on the left for the same reason, so the base class's tables are
        // checked on every call, even after a rebuild here.
        changed = super.createTables(connection) || changed;

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * upgrades the database tables
     **/
    private boolean upgradeSurveyTables(Connection connection) throws Exception {
        // Runs up to six independent rebuilds, one per table, each gated on isColumnNullable
        // results for specific columns of that table. Each follows the same steps as the rebuild
        // in createTables: create the replacement, copy rows, clean up and rethrow on failure,
        // hand the old name to executeStatement, rename, then run follow-up updates and alters. An
        // exception in any block propagates, so the blocks after it do not run.
        boolean changed = false;

        // One int is reused for the first column check of every table. It is reassigned right
        // before each block's test, so one table's result never decides another's.
        int RequiredColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(14727), StringTable.get(14750));
        if (RequiredColumnFlag != 0) {
            String tableName = StringTable.get(19243);

            // The first argument names the replacement table. The same name is handed to
            // executeStatement on failure and renamed into place after the copy.
            SqlExecutor.insertIfNotExists(StringTable.get(19371), tableName);

            String selectSql = StringTable.get(19398);

            PreparedStatement selectCall = null;
            PreparedStatement insertCall = null;
            ResultSet results = null;

            try {
                selectCall = connection.prepareStatement(selectSql);
                results = selectCall.executeQuery();

                insertCall = connection.prepareStatement(StringTable.get(19473));

                while (results.next()) {
                    // Three values per row, each bound at the position it was read from. A NULL in
                    // any of them becomes 0, because getInt and getLong return 0 for SQL NULL.
                    insertCall.setInt(1, results.getInt(1));
                    insertCall.setLong(2, results.getLong(2));
                    insertCall.setLong(3, results.getLong(3));
                    insertCall.execute();
                }
            } catch (Exception e) {
                // Cleanup and rethrow, exactly as in the createTables rebuild. The old table is
                // left as it was.
                SqlExecutor.executeStatement(StringTable.get(19371));
                throw e;
            } finally {
                if (results != null) {
                    results.close();
                }
                if (selectCall != null) {
                    selectCall.close();
                }
                if (insertCall != null) {
                    insertCall.close();
                }
            }

            // Same order as in createTables. The copy completes first, then the old name goes to
            // executeStatement, then the replacement is renamed onto it.
            SqlExecutor.executeStatement(StringTable.get(14727));
            alterObject(StringTable.get(19371), StringTable.get(14727));

            // Follow-up updates and alters on the rebuilt table. Their outcomes are not read, and
            // changed is set below whether or not they took effect.
            SqlExecutor.tryUpdateSchema(StringTable.get(19571), StringTable.get(14727), StringTable.get(19580), StringTable.get(19595), StringTable.get(19580));
            SqlExecutor.tryUpdateSchema(StringTable.get(19612), StringTable.get(14727), StringTable.get(19580), StringTable.get(19621), StringTable.get(19580));
            SqlExecutor.tryAlterSchema(StringTable.get(19640), StringTable.get(14727), StringTable.get(19580));
            SqlExecutor.tryAlterSchema(StringTable.get(19658), StringTable.get(14727), StringTable.get(19676));

            logger.info(StringTable.get(19693));

            changed = true;
        }

        // This check reads the same column entry (14750) as the first one, on a different table.
        // The block below mirrors the previous one column for column.
        RequiredColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(14764), StringTable.get(14750));
        if (RequiredColumnFlag != 0) {
            String tableName = StringTable.get(19760);

            SqlExecutor.insertIfNotExists(StringTable.get(19894), tableName);

            String selectSql = StringTable.get(19923);

            PreparedStatement selectCall = null;
            PreparedStatement insertCall = null;
            ResultSet results = null;

            try {
                selectCall = connection.prepareStatement(selectSql);
                results = selectCall.executeQuery();

                insertCall = connection.prepareStatement(StringTable.get(20004));

                while (results.next()) {
                    // Same int, long, long layout as the previous table, with the same 0-for-NULL
                    // behaviour.
                    insertCall.setInt(1, results.getInt(1));
                    insertCall.setLong(2, results.getLong(2));
                    insertCall.setLong(3, results.getLong(3));
                    insertCall.execute();
                }
            } catch (Exception e) {
                SqlExecutor.executeStatement(StringTable.get(19894));
                throw e;
            } finally {
                if (results != null) {
                    results.close();
                }
                if (selectCall != null) {
                    selectCall.close();
                }
                if (insertCall != null) {
                    insertCall.close();
                }
            }

            SqlExecutor.executeStatement(StringTable.get(14764));
            alterObject(StringTable.get(19894), StringTable.get(14764));

            SqlExecutor.tryUpdateSchema(StringTable.get(20108), StringTable.get(14764), StringTable.get(20116), StringTable.get(20133), StringTable.get(20116));
            SqlExecutor.tryUpdateSchema(StringTable.get(20152), StringTable.get(14764), StringTable.get(20116), StringTable.get(20160), StringTable.get(20116));
            SqlExecutor.tryAlterSchema(StringTable.get(20181), StringTable.get(14764), StringTable.get(20116));
            SqlExecutor.tryAlterSchema(StringTable.get(20199), StringTable.get(14764), StringTable.get(20217));

            logger.info(StringTable.get(20236));

            changed = true;
        }

        RequiredColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(14789), StringTable.get(14812));
        int ReadOnlyColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(14789), StringTable.get(14824));
        // Two columns of one table are checked, and a non-zero result for either one is enough to
        // rebuild the table.
        if ((RequiredColumnFlag != 0) || (ReadOnlyColumnFlag != 0)) {
            String tableName = StringTable.get(20305);

            SqlExecutor.insertIfNotExists(StringTable.get(20462), tableName);

            String selectSql = StringTable.get(20489);

            PreparedStatement selectCall = null;
            PreparedStatement insertCall = null;
            ResultSet results = null;

            try {
                selectCall = connection.prepareStatement(selectSql);
                results = selectCall.executeQuery();

                insertCall = connection.prepareStatement(StringTable.get(20580));

                while (results.next()) {
                    // Here the first two positions are read as int, followed by two longs. The
                    // previous two tables used int, long, long.
                    insertCall.setInt(1, results.getInt(1));
                    insertCall.setInt(2, results.getInt(2));
                    insertCall.setLong(3, results.getLong(3));
                    insertCall.setLong(4, results.getLong(4));
                    insertCall.execute();
                }
            } catch (Exception e) {
                SqlExecutor.executeStatement(StringTable.get(20462));
                throw e;
            } finally {
                if (results != null) {
                    results.close();
                }
                if (selectCall != null) {
                    selectCall.close();
                }
                if (insertCall != null) {
                    insertCall.close();
                }
            }

            SqlExecutor.executeStatement(StringTable.get(14789));
            alterObject(StringTable.get(20462), StringTable.get(14789));

            SqlExecutor.tryUpdateSchema(StringTable.get(20697), StringTable.get(14789), StringTable.get(20705), StringTable.get(20720), StringTable.get(20705));
            SqlExecutor.tryUpdateSchema(StringTable.get(20737), StringTable.get(14789), StringTable.get(20705), StringTable.get(20745), StringTable.get(20705));
            SqlExecutor.tryAlterSchema(StringTable.get(20764), StringTable.get(14789), StringTable.get(20782));
            SqlExecutor.tryAlterSchema(StringTable.get(20799), StringTable.get(14789), StringTable.get(20705));

            logger.info(StringTable.get(20817));

            changed = true;
        }

        RequiredColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(14833), StringTable.get(14860));
        // A single column gates this table. The copy carries three longs and an int per row.
        if (RequiredColumnFlag != 0) {
            String tableName = StringTable.get(20905);

            SqlExecutor.insertIfNotExists(StringTable.get(21093), tableName);

            String selectSql = StringTable.get(21124);

            PreparedStatement selectCall = null;
            PreparedStatement insertCall = null;
            ResultSet results = null;

            try {
                selectCall = connection.prepareStatement(selectSql);
                results = selectCall.executeQuery();

                insertCall = connection.prepareStatement(StringTable.get(21227));

                while (results.next()) {
                    insertCall.setLong(1, results.getLong(1));
                    insertCall.setLong(2, results.getLong(2));
                    insertCall.setLong(3, results.getLong(3));
                    insertCall.setInt(4, results.getInt(4));
                    insertCall.execute();
                }
            } catch (Exception e) {
                // On failure the replacement table's name goes to executeStatement before the
                // exception is rethrown. The rename below is never reached.
                SqlExecutor.executeStatement(StringTable.get(21093));
                throw e;
            } finally {
                if (results != null) {
                    results.close();
                }
                if (selectCall != null) {
                    selectCall.close();
                }
                if (insertCall != null) {
                    insertCall.close();
                }
            }

            SqlExecutor.executeStatement(StringTable.get(14833));
            alterObject(StringTable.get(21093), StringTable.get(14833));

            // The first two updates pass this table's name second. The last two pass it fourth,
            // with entry 14872 third and fifth.
            SqlExecutor.tryUpdateSchema(StringTable.get(21356), StringTable.get(14833), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117));
            SqlExecutor.tryUpdateSchema(StringTable.get(21365), StringTable.get(14833), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374));
            SqlExecutor.tryUpdateSchema(StringTable.get(21402), StringTable.get(21411), StringTable.get(14872), StringTable.get(14833), StringTable.get(14872));
            SqlExecutor.tryUpdateSchema(StringTable.get(21441), StringTable.get(21450), StringTable.get(14872), StringTable.get(14833), StringTable.get(14872));

            SqlExecutor.tryAlterSchema(StringTable.get(21481), StringTable.get(14833), StringTable.get(21499));
            SqlExecutor.tryAlterSchema(StringTable.get(21524), StringTable.get(14833), StringTable.get(21542));

            logger.info(StringTable.get(21566));

            changed = true;
        }

        RequiredColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(14897), StringTable.get(14915));
        // Same structure as the previous table, and it reuses that table's entries 15117, 15206,
        // 21374 and 21387 in its follow-up updates.
        if (RequiredColumnFlag != 0) {
            String tableName = StringTable.get(21644);

            SqlExecutor.insertIfNotExists(StringTable.get(21813), tableName);

            String selectSql = StringTable.get(21835);

            PreparedStatement selectCall = null;
            PreparedStatement insertCall = null;
            ResultSet results = null;

            try {
                selectCall = connection.prepareStatement(selectSql);
                results = selectCall.executeQuery();

                insertCall = connection.prepareStatement(StringTable.get(21919));

                while (results.next()) {
                    insertCall.setLong(1, results.getLong(1));
                    insertCall.setLong(2, results.getLong(2));
                    insertCall.setLong(3, results.getLong(3));
                    insertCall.setInt(4, results.getInt(4));
                    insertCall.execute();
                }
            } catch (Exception e) {
                SqlExecutor.executeStatement(StringTable.get(21813));
                throw e;
            } finally {
                if (results != null) {
                    results.close();
                }
                if (selectCall != null) {
                    selectCall.close();
                }
                if (insertCall != null) {
                    insertCall.close();
                }
            }

            SqlExecutor.executeStatement(StringTable.get(14897));
            alterObject(StringTable.get(21813), StringTable.get(14897));

            SqlExecutor.tryUpdateSchema(StringTable.get(22029), StringTable.get(14897), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117));
            SqlExecutor.tryUpdateSchema(StringTable.get(22038), StringTable.get(14897), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374));
            SqlExecutor.tryUpdateSchema(StringTable.get(22047), StringTable.get(22056), StringTable.get(14926), StringTable.get(14897), StringTable.get(14926));
            SqlExecutor.tryUpdateSchema(StringTable.get(22077), StringTable.get(22086), StringTable.get(14926), StringTable.get(14897), StringTable.get(14926));

            SqlExecutor.tryAlterSchema(StringTable.get(22108), StringTable.get(14897), StringTable.get(21374));
            SqlExecutor.tryAlterSchema(StringTable.get(22123), StringTable.get(14897), StringTable.get(22141));

            logger.info(StringTable.get(22164));

            changed = true;
        }

        RequiredColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(14942), StringTable.get(14965));
        // This table's rows carry text in positions 2 and 3.
        if (RequiredColumnFlag != 0) {
            String tableName = StringTable.get(22231);

            SqlExecutor.insertIfNotExists(StringTable.get(22417), tableName);

            String selectSql = StringTable.get(22444);

            PreparedStatement selectCall = null;
            PreparedStatement insertCall = null;
            ResultSet results = null;

            try {
                selectCall = connection.prepareStatement(selectSql);
                results = selectCall.executeQuery();

                insertCall = connection.prepareStatement(StringTable.get(22543));

                while (results.next()) {
                    // Columns 2 and 3 travel as strings via getString, so they avoid the
                    // 0-for-NULL substitution that the numeric columns get.
                    insertCall.setLong(1, results.getLong(1));
                    insertCall.setString(2, results.getString(2));
                    insertCall.setString(3, results.getString(3));
                    insertCall.setLong(4, results.getLong(4));
                    insertCall.execute();
                }
            } catch (Exception e) {
                SqlExecutor.executeStatement(StringTable.get(22417));
                throw e;
            } finally {
                if (results != null) {
                    results.close();
                }
                if (selectCall != null) {
                    selectCall.close();
                }
                if (insertCall != null) {
                    insertCall.close();
                }
            }

            SqlExecutor.executeStatement(StringTable.get(14942));
            alterObject(StringTable.get(22417), StringTable.get(14942));

            SqlExecutor.tryUpdateSchema(StringTable.get(22668), StringTable.get(14942), StringTable.get(15471), StringTable.get(15457), StringTable.get(15471));
            SqlExecutor.tryAlterSchema(StringTable.get(22677), StringTable.get(14942), StringTable.get(15471));

            logger.info(StringTable.get(22692));

            changed = true;
        }

        RequiredColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(15022), StringTable.get(15045));
        ReadOnlyColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(15022), StringTable.get(15058));
        int AccumulateColumnFlag = SqlExecutor.isColumnNullable(StringTable.get(15022), StringTable.get(15069));
        // The table is rebuilt if any of three column checks returns non-zero.
        if ((RequiredColumnFlag != 0) || (ReadOnlyColumnFlag != 0) || (AccumulateColumnFlag != 0)) {
            String tableName = StringTable.get(22760);

            SqlExecutor.insertIfNotExists(StringTable.get(22963), tableName);

            String selectSql = StringTable.get(22990);

            PreparedStatement selectCall = null;
            PreparedStatement insertCall = null;
            ResultSet results = null;

            try {
                selectCall = connection.prepareStatement(selectSql);
                results = selectCall.executeQuery();

                insertCall = connection.prepareStatement(StringTable.get(23096));

                while (results.next()) {
                    // Five values per row, mixing long, int and string, each bound at the position
                    // it was read from.
                    insertCall.setLong(1, results.getLong(1));
                    insertCall.setInt(2, results.getInt(2));
                    insertCall.setLong(3, results.getLong(3));
                    insertCall.setString(4, results.getString(4));
                    insertCall.setLong(5, results.getLong(5));
                    insertCall.execute();
                }
            } catch (Exception e) {
                SqlExecutor.executeStatement(StringTable.get(22963));
                throw e;
            } finally {
                if (results != null) {
                    results.close();
                }
                if (selectCall != null) {
                    selectCall.close();
                }
                if (insertCall != null) {
                    insertCall.close();
                }
            }

            SqlExecutor.executeStatement(StringTable.get(15022));
            alterObject(StringTable.get(22963), StringTable.get(15022));

            // The column entry 15069 is the third column checked by the gate, so both the update
            // and the alter act on that column.
            SqlExecutor.tryUpdateSchema(StringTable.get(23231), StringTable.get(15022), StringTable.get(15069), StringTable.get(23240), StringTable.get(15069));
            SqlExecutor.tryAlterSchema(StringTable.get(23249), StringTable.get(15022), StringTable.get(15069));

            logger.info(StringTable.get(23267));

            changed = true;
        }

        // True if at least one of the six blocks ran to completion. A failing block throws rather
        // than returning false.
        return changed;
    }

    /**
     * checks the database users
     **/
    protected boolean checkUsers(Connection connection) throws Exception {
        boolean changed = false;

        String selectSql = StringTable.get(14546);
        String insertSql = StringTable.get(14601);

        // hasRows runs the select, and the insert is executed only when it finds no rows. If the
        // inserted rows match the select, later runs skip the insert.
        if (!SqlExecutor.hasRows(selectSql)) {
            SqlExecutor.execute(insertSql);
            logger.info(StringTable.get(14702));
            changed = true;
        }

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * checks the index rows
     **/
    protected boolean checkIndexRows(Connection connection) throws Exception {
        // The variable names do not match how the strings are used. dropIndex1Sql and
        // dropIndex2Sql are tryExecute probes, and dropIndexSql, alterIndexSql and createIndex1Sql
        // are hasRows probes. selectSql, insertSql and surveyConfigSelectSql are the statements
        // executed when those hasRows probes find no rows.
        boolean changed = false;

        String dropIndex1Sql = StringTable.get(13612);
        String dropIndex2Sql = StringTable.get(13647);
        String dropIndexSql = StringTable.get(18827);
        String alterIndexSql = StringTable.get(18910);

        String createIndex1Sql = StringTable.get(13687);

        String createIndex2Sql = StringTable.get(18985);

        String createIndex3Sql = StringTable.get(13951);
        String createIndex4Sql = StringTable.get(19188);

        String selectSql = StringTable.get(14138);
        String insertSql = StringTable.get(14205);

        String surveyConfigSelectSql = StringTable.get(14248);

        // createIndex2Sql runs only when the probe returns false. An exception from that execute
        // propagates and stops the remaining steps.
        if (!SqlExecutor.tryExecute(dropIndex1Sql)) {
            SqlExecutor.execute(createIndex2Sql);
            logger.info(StringTable.get(14302));
            changed = true;
        }

        try {
            // Runs on every call. An exception is discarded, and changed is set only when the
            // statement succeeds.
            SqlExecutor.execute(createIndex3Sql);
            logger.info(StringTable.get(14344));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        if (!SqlExecutor.tryExecute(dropIndex2Sql)) {
            SqlExecutor.execute(createIndex4Sql);
            logger.info(StringTable.get(14377));
            changed = true;
        }

        // hasRows pairs in source order: dropIndexSql gates selectSql, alterIndexSql gates
        // insertSql, and createIndex1Sql gates surveyConfigSelectSql.
        if (!SqlExecutor.hasRows(dropIndexSql)) {
            SqlExecutor.execute(selectSql);
            logger.info(StringTable.get(14434));
            changed = true;
        }

        if (!SqlExecutor.hasRows(alterIndexSql)) {
            SqlExecutor.execute(insertSql);
            logger.info(StringTable.get(14471));
            changed = true;
        }

        if (!SqlExecutor.hasRows(createIndex1Sql)) {
            SqlExecutor.execute(surveyConfigSelectSql);
            logger.info(StringTable.get(14500));
            changed = true;
        }

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * checks the triggers
     **/
    protected boolean checkTriggers(Connection connection) throws Exception {
        boolean changed = false;

        String dropCall = StringTable.get(13453);
        String createCall = StringTable.get(18774);

        // The single probe-then-apply pair: createCall runs only when tryExecute returns false for
        // dropCall.
        if (!SqlExecutor.tryExecute(dropCall)) {
            SqlExecutor.execute(createCall);
            logger.info(StringTable.get(13558));
            changed = true;
        }

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * checks the sequence rows
     **/
    protected boolean checkSequenceRows(Connection connection) throws Exception {
        // Steps run in source order. dropCall and selectCall1 are tryExecute probes gating
        // createCall1 and createCall2. createCall3 runs unconditionally. selectCall2 to
        // selectCall4 gate createCall4 to createCall6. createCall7 and createCall8 run
        // unconditionally, and four hasRows probes close the method.
        boolean changed = false;

        String dropCall = StringTable.get(11229);

        String createCall1 = StringTable.get(17841);

        String selectCall1 = StringTable.get(11340);
        String selectCall2 = StringTable.get(11372);
        String selectCall3 = StringTable.get(11405);
        String selectCall4 = StringTable.get(11437);
        String selectCall5 = StringTable.get(11471);
        String selectCall6 = StringTable.get(11516);
        String selectCall7 = StringTable.get(11561);
        String selectCall8 = StringTable.get(11606);
        // Despite its place among the selects, createCall12 is the statement gated by the last
        // hasRows probe, selectCall8.
        String createCall12 = StringTable.get(11661);
        String createCall2 = StringTable.get(17897);
        String createCall3 = StringTable.get(11817);
        String createCall4 = StringTable.get(17940);
        String createCall5 = StringTable.get(18124);
        String createCall6 = StringTable.get(18294);
        String createCall7 = StringTable.get(18471);
        String createCall8 = StringTable.get(18581);
        String createCall9 = StringTable.get(12761);
        String createCall10 = StringTable.get(12815);
        String createCall11 = StringTable.get(12869);

        if (!SqlExecutor.tryExecute(dropCall)) {
            SqlExecutor.execute(createCall1);
            logger.info(StringTable.get(12923));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(selectCall1)) {
            SqlExecutor.execute(createCall2);
            logger.info(StringTable.get(12980));
            changed = true;
        }

        try {
            // Runs on every call with failures discarded, so it counts as a change only when it
            // succeeds. The same holds for createCall7 and createCall8 below.
            SqlExecutor.execute(createCall3);
            logger.info(StringTable.get(18699));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        if (!SqlExecutor.tryExecute(selectCall2)) {
            SqlExecutor.execute(createCall4);
            logger.info(StringTable.get(13075));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(selectCall3)) {
            SqlExecutor.execute(createCall5);
            logger.info(StringTable.get(13116));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(selectCall4)) {
            SqlExecutor.execute(createCall6);
            logger.info(StringTable.get(18732));
            changed = true;
        }

        try {
            SqlExecutor.execute(createCall7);
            logger.info(StringTable.get(13156));
            changed = true;
        } catch (Exception e) {    /* ignore */ }

        try {
            SqlExecutor.execute(createCall8);
            logger.info(StringTable.get(13189));
            changed = true;
        } catch (Exception e) {    /* ignore */ }

        // Each create runs only when its select returns no rows. selectCall5 gates createCall9,
        // selectCall6 gates createCall10, selectCall7 gates createCall11 and selectCall8 gates
        // createCall12.
        if (!SqlExecutor.hasRows(selectCall5)) {
            SqlExecutor.execute(createCall9);
            logger.info(StringTable.get(13256));
            changed = true;
        }

        if (!SqlExecutor.hasRows(selectCall6)) {
            SqlExecutor.execute(createCall10);
            logger.info(StringTable.get(13309));
            changed = true;
        }

        if (!SqlExecutor.hasRows(selectCall7)) {
            SqlExecutor.execute(createCall11);
            logger.info(StringTable.get(13361));
            changed = true;
        }

        if (!SqlExecutor.hasRows(selectCall8)) {
            SqlExecutor.execute(createCall12);
            logger.info(StringTable.get(13415));
            changed = true;
        }

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * checks the character sets
     **/
    protected boolean checkCharsets(Connection connection) throws Exception {
        boolean changed = false;

        String dropCall1 = StringTable.get(10452);
        String dropCall2 = StringTable.get(10495);
        // insertCall is SQL text, not a statement object, and it runs only when hasRows finds
        // nothing for selectCall. dropCall1 gates createCall1 and dropCall2 gates createCall2
        // through tryExecute, while dropCall3 runs every time with its failure discarded.
        String selectCall = StringTable.get(10533);
        String createCall2 = StringTable.get(17467);
        String createCall1 = StringTable.get(17654);
        String dropCall3 = StringTable.get(17712);
        String insertCall = StringTable.get(10978);

        if (!SqlExecutor.tryExecute(dropCall1)) {
            SqlExecutor.execute(createCall1);
            logger.info(StringTable.get(11032));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(dropCall2)) {
            SqlExecutor.execute(createCall2);
            logger.info(StringTable.get(11092));
            changed = true;
        }

        try {
            SqlExecutor.execute(dropCall3);
            logger.info(StringTable.get(11138));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        if (!SqlExecutor.hasRows(selectCall)) {
            SqlExecutor.execute(insertCall);
            logger.info(StringTable.get(11171));
            changed = true;
        }

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * checks the procedures
     **/
    protected boolean checkProcedures(Connection connection) throws Exception {
        boolean changed = false;

        // The six dropCall strings are tryExecute probes, paired in order with createCall14,
        // createCall15 and createCall5 through createCall8. createCall1 through createCall4 are
        // hasRows probes rather than statements to execute.
        String dropCall1 = StringTable.get(8464);
        String dropCall2 = StringTable.get(8503);
        String dropCall3 = StringTable.get(8542);
        String dropCall4 = StringTable.get(8573);
        String dropCall5 = StringTable.get(8609);
        String dropCall6 = StringTable.get(8632);

        String createCall1 = StringTable.get(16564);
        String createCall2 = StringTable.get(16642);
        String createCall3 = StringTable.get(16725);
        String createCall4 = StringTable.get(8669);

        String createCall5 = StringTable.get(16796);
        String createCall6 = StringTable.get(16926);
        String createCall7 = StringTable.get(17028);
        String createCall8 = StringTable.get(17189);

        String createCall9 = StringTable.get(9376);

        String createCall10 = StringTable.get(9489);

        String createCall11 = StringTable.get(9611);
        String createCall12 = StringTable.get(9672);
        String createCall13 = StringTable.get(9745);
        String createCall14 = StringTable.get(17362);
        String createCall15 = StringTable.get(17412);
        String createCall16 = StringTable.get(9910);

        if (!SqlExecutor.tryExecute(dropCall1)) {
            SqlExecutor.execute(createCall14);
            logger.info(StringTable.get(9964));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(dropCall2)) {
            SqlExecutor.execute(createCall15);
            logger.info(StringTable.get(10020));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(dropCall3)) {
            SqlExecutor.execute(createCall5);
            logger.info(StringTable.get(10076));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(dropCall4)) {
            SqlExecutor.execute(createCall6);
            logger.info(StringTable.get(10115));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(dropCall5)) {
            SqlExecutor.execute(createCall7);
            logger.info(StringTable.get(10159));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(dropCall6)) {
            SqlExecutor.execute(createCall8);
            logger.info(StringTable.get(10190));
            changed = true;
        }

        // createCall9 and createCall10 run on every call. If either one throws, the exception is
        // ignored and that step does not count as a change.
        try {
            SqlExecutor.execute(createCall9);
            logger.info(StringTable.get(10235));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        try {
            SqlExecutor.execute(createCall10);
            logger.info(StringTable.get(10268));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        // The hasRows pairs are createCall1 with createCall11, createCall2 with createCall12,
        // createCall3 with createCall13, and createCall4 with createCall16.
        if (!SqlExecutor.hasRows(createCall1)) {
            SqlExecutor.execute(createCall11);
            logger.info(StringTable.get(10301));
            changed = true;
        }

        if (!SqlExecutor.hasRows(createCall2)) {
            SqlExecutor.execute(createCall12);
            logger.info(StringTable.get(10333));
            changed = true;
        }

        if (!SqlExecutor.hasRows(createCall3)) {
            SqlExecutor.execute(createCall13);
            logger.info(StringTable.get(10370));
            changed = true;
        }

        if (!SqlExecutor.hasRows(createCall4)) {
            SqlExecutor.execute(createCall16);
            logger.info(StringTable.get(10395));
            changed = true;
        }

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * checks the database permissions
     **/
    protected boolean checkGrants(Connection connection) throws Exception {
        boolean changed = false;

        // dropCall1 and dropCall2 are tryExecute probes gating createCall1 and the literal
        // createCall5. dropCall5 to dropCall7 run unconditionally with their failures ignored.
        // createCall2 to createCall4, dropCall3 and dropCall4 are hasRows probes gating
        // createCall6 to createCall10, in that order.
        String dropCall1 = StringTable.get(7202);
        String dropCall2 = StringTable.get(7236);
        String dropCall3 = StringTable.get(7277);
        String dropCall4 = StringTable.get(7322);

        String createCall2 = StringTable.get(15967);
        String createCall3 = StringTable.get(16043);
        String createCall4 = StringTable.get(16126);
        String createCall1 = StringTable.get(16209);

        // A literal rather than a StringTable lookup, defining eight columns with the first as
        // primary key. It is executed only when tryExecute returns false for dropCall2.
        String createCall5 = "CREATE TABLE OPS_ReportElementAttribute( \tReportElementAttributeId bigint not null primary key, \tAttributeName varchar(30) not null, \tStringValue varchar(255), \tLongValue bigint, \tBigTextValue long varchar, \tFloatValue double, \tReportElementId bigint not null, \tReportId bigint not null )";

        String dropCall5 = StringTable.get(7367);
        String dropCall6 = StringTable.get(7479);
        String dropCall7 = StringTable.get(7619);

        String createCall6 = StringTable.get(7738);
        String createCall7 = StringTable.get(7796);
        String createCall8 = StringTable.get(7868);
        String createCall9 = StringTable.get(7947);
        String createCall10 = StringTable.get(8001);

        if (!SqlExecutor.tryExecute(dropCall1)) {
            SqlExecutor.execute(createCall1);
            logger.info(StringTable.get(8055));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(dropCall2)) {
            SqlExecutor.execute(createCall5);
            logger.info(StringTable.get(8097));
            changed = true;
        }

        // These three statements run on every call, and each one counts as a change only if it
        // does not throw.
        try {
            SqlExecutor.execute(dropCall5);
            logger.info(StringTable.get(8146));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        try {
            SqlExecutor.execute(dropCall6);
            logger.info(StringTable.get(8179));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        try {
            SqlExecutor.execute(dropCall7);
            logger.info(StringTable.get(8212));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        if (!SqlExecutor.hasRows(createCall2)) {
            SqlExecutor.execute(createCall6);
            logger.info(StringTable.get(16451));
            changed = true;
        }

        if (!SqlExecutor.hasRows(createCall3)) {
            SqlExecutor.execute(createCall7);
            logger.info(StringTable.get(16484));
            changed = true;
        }

        if (!SqlExecutor.hasRows(createCall4)) {
            SqlExecutor.execute(createCall8);
            logger.info(StringTable.get(16524));
            changed = true;
        }

        if (!SqlExecutor.hasRows(dropCall3)) {
            SqlExecutor.execute(createCall9);
            logger.info(StringTable.get(8349));
            changed = true;
        }

        if (!SqlExecutor.hasRows(dropCall4)) {
            SqlExecutor.execute(createCall10);
            logger.info(StringTable.get(8403));
            changed = true;
        }

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * checks the database views
     **/
    protected boolean checkViews(Connection connection) throws Exception {
        boolean changed = false;

        // Statements and probes interleave here. dropCall1 runs first with its failure ignored,
        // then dropCall5 gates the literal createCall3, then dropCall2 and dropCall3 run
        // unconditionally. After that createCall1 gates createCall4 through hasRows, dropCall6
        // gates createCall5 through tryExecute, and createCall2 gates createCall6 through hasRows.
        String dropCall5 = StringTable.get(6139);

        String createCall2 = StringTable.get(6177);

        String dropCall6 = StringTable.get(6222);

        String createCall1 = StringTable.get(6257);

        // Literal definition with eight columns and the first as primary key. It runs only when
        // the tryExecute probe on dropCall5 returns false.
        String createCall3 = "CREATE TABLE OPS_SurveyPageAttribute( \t\tSurveyPageAttributeId bigint not null primary key, \t\tAttributeName varchar(30) not null, \t\tStringValue varchar(255), \t\tLongValue bigint, \t\tBigTextValue long varchar, \t\tFloatValue double, \t\tSurveyPageId bigint not null, \t\tSurveyId bigint not null )";

        String dropCall1 = StringTable.get(6321);
        String dropCall2 = StringTable.get(6408);
        String dropCall3 = StringTable.get(6537);

        String createCall4 = StringTable.get(15799);
        String createCall5 = StringTable.get(15920);
        String createCall6 = StringTable.get(6828);

        try {
            SqlExecutor.execute(dropCall1);
            logger.info(StringTable.get(6882));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        if (!SqlExecutor.tryExecute(dropCall5)) {
            SqlExecutor.execute(createCall3);
            logger.info(StringTable.get(6924));
            changed = true;
        }

        try {
            SqlExecutor.execute(dropCall2);
            logger.info(StringTable.get(6970));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        try {
            SqlExecutor.execute(dropCall3);
            logger.info(StringTable.get(7003));
            changed = true;
        } catch (Exception e) {    /* ignore */    }

        if (!SqlExecutor.hasRows(createCall1)) {
            SqlExecutor.execute(createCall4);
            logger.info(StringTable.get(7036));
            changed = true;
        }

        if (!SqlExecutor.tryExecute(dropCall6)) {
            SqlExecutor.execute(createCall5);
            logger.info(StringTable.get(7070));
            changed = true;
        }

        if (!SqlExecutor.hasRows(createCall2)) {
            SqlExecutor.execute(createCall6);
            logger.info(StringTable.get(7122));
            changed = true;
        }

        if (!changed) {
            logger.info(StringTable.get(7180));
        }

        return changed;
    }

    /**
     * adds a table column
     **/
    protected boolean addColumn(String tableName, String columnName, String columnType) throws Exception {
        // The statement is built from fixed fragments placed around the table, column and type.
        // Fragment 5326 also opens the statement in renameObject, and 1594 sits between column and
        // type here as it sits between a column's title and label in createTable. An exception
        // from execute propagates, so true is returned only after the statement ran.
        SqlExecutor.execute(StringTable.get(5326) + tableName + StringTable.get(15793) + columnName + StringTable.get(1594) + columnType);

        logger.info(StringTable.get(6104) + columnName + StringTable.get(6115) + tableName + StringTable.get(5262));

        return true;
    }

    /**
     * drops a table column
     **/
    protected boolean dropObject(String tableName, String columnName) throws Exception {
        boolean changed = false;

        // Only columnName goes into the statement. tableName appears only in the log message
        // below.
        String dropCall = StringTable.get(6092) + columnName;

        // Any failure is swallowed and reported as a false return. A failing statement for one
        // cell therefore does not stop append or createTable.
        try {
            SqlExecutor.execute(dropCall);

            logger.info(StringTable.get(5316) + columnName + StringTable.get(6081) + tableName + StringTable.get(4912));

            changed = true;
        } catch (Exception e) {
            /* ignore */
        }

        return changed;
    }

    /**
     * alters a table column
     **/
    protected boolean renameObject(String tableName, String columnName) throws Exception {
        boolean changed = false;

        // Built from the same opening fragment as addColumn, followed by the table and column
        // names. As in dropObject, an execute failure is swallowed and shows only as a false
        // return.
        String dropCall2_
                = StringTable.get(5326) + tableName + StringTable.get(15774) + columnName;

        try {
            SqlExecutor.execute(dropCall2_);

            logger.info(StringTable.get(5413) + columnName + StringTable.get(6081) + tableName + StringTable.get(4912));

            changed = true;
        } catch (Exception e) {
            /* ignore */
        }

        return changed;
    }

    /**
     * alters an object (rename)
     **/
    protected boolean alterObject(String tableNameOld, String tableNameNew) throws Exception {
        // Unlike dropObject and renameObject, this method lets failures propagate. In the rebuild
        // sequences a failed rename therefore stops the upgrade before the follow-up updates run
        // and before changed is set.
        String alterCall = StringTable.get(15760) + tableNameOld + StringTable.get(5893) + tableNameNew;

        SqlExecutor.execute(alterCall);

        logger.info(StringTable.get(4902) + tableNameOld + StringTable.get(5846) + tableNameNew);

        return true;
    }

    /**
     * sets a column flag
     **/
    protected boolean setColumnFlag(String tableName, String columnName, boolean nullable) throws Exception {
        // The query is built from columnName and two fixed fragments. It runs on a pooled
        // connection opened and closed here, not on a connection supplied by the caller.
        String selectCall = StringTable.get(15683) + columnName + StringTable.get(5829);

        Connection connection = null;

        PreparedStatement selectPs = null;
        ResultSet results = null;

        try {
            connection = ConnectionPoolManager.openConnection();
            selectPs = connection.prepareStatement(selectCall);
            results = selectPs.executeQuery();
            // Only the first row's second column is read, and with no rows the method falls
            // through to false. The result is true when the value's equality with entry 15758
            // matches the requested state: nullable with a match, or not nullable without one. For
            // example, nullable=false with a matching value gives false, and nullable=true with a
            // non-matching value also ends at false.
            if (results.next()) {
                String result = results.getString(2);
                if (nullable && result.equals(StringTable.get(15758))) {
                    return true;
                } else if (!nullable && !result.equals(StringTable.get(15758))) {
                    return true;
                } else {
                    if (!nullable && result.equals(StringTable.get(15758))) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Rethrown as is. finally still closes the result set, the statement and the
            // connection.
            throw e;
        } finally {
            if (results != null) {
                results.close();
            }
            if (selectPs != null) {
                selectPs.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        return false;
    }

    /**
     * creates a table
     **/
    protected boolean createTable(SurveyConfig cp) throws Exception {
        // Rejects an incomplete configuration with IllegalArgumentException before anything
        // touches the database.
        if (!cp.isComplete()) {
            throw new IllegalArgumentException(StringTable.get(15568));
        }

        // define

        String name = cp.getName();
        String title = cp.getTitle();

        // The replacement table's name is the original name plus a fixed suffix. The original
        // keeps its name until alterObject renames the replacement onto it.
        String tableName1 = name + StringTable.get(5898);

        CellList attributes = cp.getCells();
        // dropObject runs for every cell before the replacement table exists, and failures there
        // are swallowed. The same list goes to runStatements after the rename.
        append(attributes);

        // create table

        ItemList columns = cp.getItems();

        // The definition is the prefix, a separator, the replacement name and an opening fragment,
        // then each item as title, separator and label, then a closing fragment. Items are joined
        // by fragment 4158, with none after the last. Example: three items give three title-label
        // pairs joined by two 4158 fragments; with zero items the opening and closing fragments
        // sit next to each other.
        String table = getTablePrefix() + StringTable.get(1594) + tableName1 + StringTable.get(317);

        for (int i = 0; i < columns.size(); i++) {
            ListItem2 column = columns.getItem(i);

            table += column.getTitle() + StringTable.get(1594) + column.getLabel();

            if (i + 1 < columns.size()) {
                table += StringTable.get(4158);
            }
        }
        table += StringTable.get(325);

        // Called with the name first and the full definition second, matching the hand-written
        // rebuilds in this class.
        SqlExecutor.insertIfNotExists(tableName1, table);

        // copy rows

        int index = cp.getIndex();
        int type1 = cp.getCount();
        int type2 = cp.getLimit();

        // Rows are copied while the original still holds them. getCount and getLimit are the
        // source and target codes for the index column, as equals reads them.
        close(name, tableName1, index, type1, type2, columns);

        // Reached only if close copied every row. If close throws, neither this call nor the
        // rename runs, and the replacement table remains under its suffixed name.
        SqlExecutor.executeStatement(name);

        alterObject(tableName1, name);

        // delete

        int id = cp.getLimit();

        // deleteById receives getLimit, the same value close received as the target code.
        // runStatements then gets the attribute list that append walked before the table was
        // built.
        SqlExecutor.deleteById(id);

        // attributes

        SqlExecutor.runStatements(attributes);

        logger.info(StringTable.get(15649) + title + StringTable.get(5978) + name + StringTable.get(15658));

        return true;
    }

    /**
     * adds a foreign key
     **/
    protected boolean addForeignKey(String tableName1, String columnName1,
                                    String tableName2, String columnName2,
                                    String foreignKeyName) throws Exception {
        // Passes all five arguments through unchanged and returns whatever transformColumn
        // reports.
        return SqlExecutor.transformColumn(tableName1, columnName1, tableName2, columnName2, foreignKeyName);
    }

    /**
     * calls dropObject for each cell of the list
     **/
    private void append(CellList attributes) throws Exception {
        // Walks the cells in index order, passing each cell's text as the table and its label as
        // the column. Because dropObject swallows statement failures, one failing cell does not
        // stop the rest.
        for (int i = 0; i < attributes.size(); i++) {
            Cell attribute = attributes.getCell(i);

            dropObject(attribute.getText(), attribute.getLabel());
        }
    }

    /**
     * copies all rows of a table into a new table, converting the index column
     **/
    private boolean close(String table, String tableName, int index, int type1, int type2, ItemList columns) throws Exception {
        // Uses its own pooled connection, closed in finally, independent of the connection the
        // check methods receive. Both the source select and the insert are prepared on it.
        Connection connection = null;
        PreparedStatement selectPs = null, insertPs = null;
        ResultSet results = null;

        // Reads the whole source table. The column count comes from the result metadata, not from
        // the items list.
        String selectCall = StringTable.get(5429) + table;
        String insertCall = StringTable.get(4765) + tableName + StringTable.get(15558);

        try {
            connection = ConnectionPoolManager.openConnection();

            selectPs = connection.prepareStatement(selectCall);
            results = selectPs.executeQuery();

            int columnCount = results.getMetaData().getColumnCount();

            // The insert gets one 1722 fragment per source column, joined by 4158 and closed by
            // 325, so parameter i matches source column i. Example: three source columns give
            // three fragments and two separators.
            insertPs = connection.prepareStatement(insertCall + Utilities.repeat(StringTable.get(1722), columnCount, StringTable.get(4158)) + StringTable.get(325));

            while (results.next()) {
                // Each value is bound at the same 1-based position it was read from.
                for (int i = 1; i <= columnCount; i++) {
                    Object value = results.getObject(i);
                    // index is a 1-based JDBC column position. Only that column goes through
                    // equals when non-null, and the driver infers the SQL type of the converted value.
                    if (i == index && value != null) {
                        insertPs.setObject(i, equals(value, type1, type2));
                    } else if (value == null) {
                        // The items list is consulted only for NULL values, through getItem(i -
                        // 1), so it needs an item for every column that can hold NULL. Item i-1
                        // describes column i.
                        ListItem2 column = columns.getItem(i - 1);
                        int levelSql = Types.NULL;
                        // The item's level picks the SQL type given to setNull. Any level outside
                        // 1 to 5 leaves Types.NULL. Example: a NULL in column 4 whose item has
                        // level 3 is bound as setNull(4, Types.DOUBLE).
                        switch (column.getLevel()) {
                            case 1:
                                levelSql = Types.BIGINT;
                                break;
                            case 2:
                                levelSql = Types.VARCHAR;
                                break;
                            case 3:
                                levelSql = Types.DOUBLE;
                                break;
                            case 4:
                                levelSql = Types.INTEGER;
                                break;
                            case 5:
                                levelSql = Types.LONGVARCHAR;
                                break;
                            default:
                                break;
                        }
                        insertPs.setNull(i, levelSql);
                    } else {
                        // Non-NULL values outside the index column go through setObject unchanged,
                        // leaving the SQL type to the driver.
                        insertPs.setObject(i, value);
                    }
                }
                // Runs one execute per source row, without batching. A failure partway through
                // leaves the earlier rows already executed against the replacement table.
                insertPs.execute();
            }
        } finally {
            if (results != null) {
                results.close();
            }
            if (selectPs != null) {
                selectPs.close();
            }
            if (insertPs != null) {
                insertPs.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        // Reached only after every row has been executed. Any failure propagates as an exception
        // rather than a false return.
        return true;
    }

    /**
     * converts a value from type1 to type2
     **/
    private Object equals(Object value, int type1, int type2) {
        // NULL stays NULL whatever the codes; close binds it by the column's level.
        if (value == null) {
            return value;
        }

        // Equal codes return the value exactly as read, whatever its Java type, so no parsing
        // happens when the source and target codes match.
        if (type1 == type2) {
            return value;
        }

        // Conversion works from the value's text form. Target code 1 parses it into a Long and
        // code 2 returns the text. Example: codes 2 to 1 turn "42" into 42L, but "4.2" throws
        // NumberFormatException, which aborts close and createTable. Codes 1 to 2 turn 42L into
        // "42".
        String s = value.toString();

        switch (type2) {
            case 1:
                return new Long(s);
            case 2:
                return s;
            default:
                // Any other target code throws IllegalArgumentException, with a message built from
                // entry 15536 and type1.
                throw new IllegalArgumentException(StringTable.get(15536) + type1);
        }
    }
}
