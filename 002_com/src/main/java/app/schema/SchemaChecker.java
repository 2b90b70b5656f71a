/*
 * Brings a database schema up to date. Each check or create method asks SqlHelper whether a named
 * table or object is present; if it is not, the method hands a stored statement to
 * SqlHelper.execute, logs it, and returns true only when something ran. Column conversions go
 * through updateRows, which adds a temporary column and copies each row's value into it over its
 * own pooled connection. When an id column is given, updateRows reopens that connection every four
 * minutes and resumes from the last id. Methods that combine steps keep each call before "||
 * lb_ret" so every step runs, and they log entry 8775 when nothing changed. Almost every name,
 * type and SQL fragment comes from StringTable by numeric key, apart from a few literal CREATE
 * TABLE statements.
 */
package app.schema;

import app.export.ConnectionPoolManager;
import app.image.encoder.StringTable;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Checks that the required database objects exist, creates the missing ones
 * and converts columns whose data has to be moved.
 */
public class SchemaChecker extends BaseSchemaChecker {

    /**
     * Shared by every method below. Entry 8775 is the message most methods write when a pass
     * changed nothing.
     */
    private static final Logger log = Logger.getLogger(StringTable.get(5426));

    /**
     * The schema name comes from StringTable entry 17118 on every call, so it follows that entry
     * rather than anything stored in this class.
     */
    public String getSchemaName() {
        return (StringTable.get(17118));
    }

    /**
     * Uses the same entry, 16351, as getSourceName. migrateData and checkDataRows also pass 16351
     * to updateRows as the type of the column they create, so editing that entry affects all
     * three.
     */
    public String getSchemaVersion() {
        return (StringTable.get(16351));
    }

    /**
     * Shares entry 16351 with getSchemaVersion, so the two getters always return equal strings.
     */
    public String getSourceName() {
        return (StringTable.get(16351));
    }

    /**
     * The title text comes from entry -12664; negative keys go to StringTable.get the same way as
     * positive ones throughout this class.
     */
    public String getTitle() {
        return (StringTable.get(-12664));
    }

    public String getDescription() {
        return (StringTable.get(-26156));
    }

    /**
     * This is more than a descriptive getter: ensureTable passes its result to updateRows as the
     * type of the replacement column. A change to entry 25700 therefore changes the column type
     * used in those conversions.
     */
    public String getOwner() {
        return (StringTable.get(25700));
    }

    /**
     * Runs the parent's table checks and then the column checks.
     */
    protected boolean processTables(Connection pc_) throws Exception {
        // Starts false and becomes true only when a step reports a change. The caller gets true if
        // either the parent's table pass or the column pass altered anything.
        boolean lb_ret = false;
        // Each call sits to the left of "|| lb_ret", so it always runs. Written the other way
        // round, Java's short-circuit would skip checkColumns once the parent had reported a
        // change. The parent's pass runs first, so the column checks come after it has finished.
        lb_ret = super.processTables(pc_) || lb_ret;
        lb_ret = checkColumns(pc_) || lb_ret;
        // Entry 8775 is logged only when neither step changed anything.
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Checks every known column and converts it where needed.
     */
    private boolean checkColumns(Connection pc_) throws Exception {
        // Thirty-four entries follow. Each names a table, a column used as the row id (null in two
        // entries), and a third value. ensureTable passes that third value to SqlHelper.compare
        // and, in its conversion case, to updateRows as the column to convert. Several tables
        // appear more than once with a different third value, so each pair is checked on its own.
        // Every result is combined with the call first, so all entries are checked even after one
        // of them converts a column.
        boolean lb_ret = false;
        lb_ret = ensureTable(StringTable.get(-22856), StringTable.get(-22785), StringTable.get(-13105))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(22315), StringTable.get(22300), StringTable.get(-13105))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(21728), StringTable.get(21711), StringTable.get(-13105))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-22735), StringTable.get(-13093), StringTable.get(-13105))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(21190), StringTable.get(21175), StringTable.get(-13105))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-22619), StringTable.get(-22636), StringTable.get(-13077))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16752), StringTable.get(16769), StringTable.get(16784))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-22575), StringTable.get(-22451), StringTable.get(-13069))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-22575), StringTable.get(-22451), StringTable.get(-13051))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-13035), StringTable.get(-13016), StringTable.get(-13005))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16801), StringTable.get(16712), StringTable.get(-12991))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16801), StringTable.get(16712), StringTable.get(16814))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16801), StringTable.get(16712), StringTable.get(16825))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-22420), StringTable.get(-12978), StringTable.get(16919))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-21172), StringTable.get(-12958), StringTable.get(-12940))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-21566), StringTable.get(-21507), StringTable.get(-13105))
                || lb_ret;
        // Passes null as the id column. If ensureTable reaches its conversion case, updateRows
        // takes its branch without an id: it selects only the converted column and never reopens
        // its connection.
        lb_ret = ensureTable(StringTable.get(-22290), null, StringTable.get(-12928))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16835), StringTable.get(16846), StringTable.get(16855))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16835), StringTable.get(16846), StringTable.get(16867))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16835), StringTable.get(16846), StringTable.get(16874))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16881), StringTable.get(16901), StringTable.get(16919))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16932), StringTable.get(16950), StringTable.get(16855))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(16966), StringTable.get(16993), StringTable.get(16919))
                || lb_ret;
        // Also passes a null id column, so a conversion of this entry has no id-based resumption
        // either.
        lb_ret = ensureTable(StringTable.get(-22067), null, StringTable.get(-12917))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-21767), StringTable.get(-12907), StringTable.get(16919))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-21199), StringTable.get(-12889), StringTable.get(-12940))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-21350), StringTable.get(-12873), StringTable.get(16919))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-21623), StringTable.get(-12851), StringTable.get(16919))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(17018), StringTable.get(17036), StringTable.get(16919))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(17052), StringTable.get(17066), StringTable.get(16919))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-12833), StringTable.get(-12806), StringTable.get(-12781))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-12771), StringTable.get(-12750), StringTable.get(-12731))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-12771), StringTable.get(-12750), StringTable.get(-12722))
                || lb_ret;
        lb_ret = ensureTable(StringTable.get(-12714), StringTable.get(-12688), StringTable.get(16919))
                || lb_ret;
        // True if at least one entry above was altered or converted.
        return lb_ret;
    }

    /**
     * Converts a column depending on the type code reported for it.
     */
    private boolean ensureTable(String ps_table, String ps_column,
            String ps_type) throws Exception {
        // The value SqlHelper.compare returns for the table and the third argument picks the
        // action. Only -1 and 12 change anything; 2005 and every other value leave the schema
        // alone and return false.
        switch (SqlHelper.compare(ps_table, ps_type)) {
            case -1: {
                // Every statement in this branch starts with entry 6921 followed by the table
                // name. runScript, tryExecute, tryStatement and updateRows use the same prefix for
                // their statements on a table.
                String ls_sql1 = StringTable.get(6921) + ps_table
                        + StringTable.get(-13203);
                // ps_type appears twice in this statement, once after entry -13192 and again after
                // -13182.
                String ls_sql2 = StringTable.get(6921) + ps_table
                        + StringTable.get(-13192) + ps_type
                        + StringTable.get(-13182) + ps_type
                        + StringTable.get(-13169);
                String ls_sql3 = StringTable.get(6921) + ps_table
                        + StringTable.get(-13138) + ps_type
                        + StringTable.get(-13124);
                String ls_sql4 = StringTable.get(6921) + ps_table
                        + StringTable.get(-13114);
                // The four statements run in the order they were built. An exception from any of
                // them propagates at once, so the later ones are not run.
                SqlHelper.execute(ls_sql1);
                SqlHelper.execute(ls_sql2);
                SqlHelper.execute(ls_sql3);
                SqlHelper.execute(ls_sql4);
                // Reported as a change without any row count being checked in this branch.
                return true;
            }
            case 12: {
                // The row count for the table and the third argument only decides pb_exists. For
                // example, a count of 0 gives lb_exists false, so updateRows also runs its closing
                // statement with suffix 7552; any other count skips that statement.
                int li_rowCount = SqlHelper.countRows(ps_table, ps_type);
                boolean lb_exists = true;
                if (li_rowCount == 0) {
                    lb_exists = false;
                }
                // Argument mapping: ps_column is the id column, ps_type is the column being
                // converted, and getOwner() is the type of its replacement. The pair 2, 2 makes
                // updateRows read each value as a string and pass 2 on to SqlHelper.updateValue.
                updateRows(ps_table, ps_column, ps_type, getOwner(),
                        2, 2, lb_exists);
                return true;
            }
            // Grouped with the default case: no action, result false.
            case 2005:
                return false;
            default:
                return false;
        }
    }

    /**
     * Performs the conversions between old and new columns.
     */
    protected boolean migrateData(Connection pc_) throws Exception {
        // lb_log is never changed, so the updateRows call below always gets false for pb_exists
        // and runs its closing 7552 statement.
        boolean lb_ret = false;
        boolean lb_log = false;
        String ls_table = StringTable.get(16699);
        String ls_old = StringTable.get(16712);
        String ls_name = StringTable.get(16723);
        // The conversion runs for any compare result except 2, including negative results.
        if (SqlHelper.compare(ls_table, ls_old) != 2) {
            // tryRun builds its statement from ls_name alone; ls_table reaches it only for the log
            // line. A failure there is swallowed, so the conversion below still goes ahead.
            tryRun(ls_table, ls_name);
            String ls_field = StringTable.get(16741);
            // ls_field is the id column and ls_old the column being converted. The pair 2, 1 reads
            // values as strings and passes 1 as the update code. Because an id column is given, a
            // long run reconnects every four minutes and resumes after the last id.
            updateRows(ls_table, ls_field, ls_old, StringTable.get(16351),
                    2, 1, lb_log);
            // Gets entry 16723, the same value tryRun received as ls_name, together with the table
            // and the converted column. It runs only after updateRows has returned.
            SqlHelper.executeOnColumn(StringTable.get(16723), ls_table, ls_old);
            lb_ret = true;
        }
        // Local row conversions run before the parent's migrateData. Each call sits to the left of
        // "|| lb_ret", so both run whatever the other returned.
        lb_ret = checkDataRows(pc_) || lb_ret;
        lb_ret = super.migrateData(pc_) || lb_ret;
        // Same no-change message as processTables, written only when no step here or in the parent
        // reported a change.
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Converts the columns that still hold rows.
     */
    private boolean checkDataRows(Connection pc_) throws Exception {
        // Each block counts the rows in one or more columns and converts them only if the count is
        // nonzero. A column with 0 rows is not converted and does not count as a change.
        boolean lb_ret = false;
        String ls_table = StringTable.get(16322);
        String ls_test = StringTable.get(16345);
        // A count of 0 skips the conversion; any other value runs it.
        if (SqlHelper.countRows(ls_table, ls_test) != 0) {
            // A null id column means updateRows matches each row through the converted column
            // itself and never reconnects. The pair 1, 1 reads values as longs.
            lb_ret = updateRows(ls_table, null, ls_test, StringTable.get(16351),
                    1, 1, false)
                    || lb_ret;
        }
        // Reuses ls_table and ls_test for the next block: the same column entry 16345, but table
        // 16359.
        ls_table = StringTable.get(16359);
        ls_test = StringTable.get(16345);
        if (SqlHelper.countRows(ls_table, ls_test) != 0) {
            lb_ret = updateRows(ls_table, null, ls_test, StringTable.get(16351),
                    1, 1, false)
                    || lb_ret;
        }
        String ls_table2 = StringTable.get(16384);
        String ls_field1 = StringTable.get(16407);
        String ls_field2 = StringTable.get(16419);
        // Both columns of this table are counted first. If either holds rows, both are converted,
        // so a column with 0 rows is still rebuilt next to one with data. For example, counts 5
        // and 0 satisfy the condition and lead to two updateRows calls.
        int li_value1 = SqlHelper.countRows(ls_table2, ls_field1);
        int li_value2 = SqlHelper.countRows(ls_table2, ls_field2);
        if (li_value1 != 0 || li_value2 != 0) {
            lb_ret = updateRows(ls_table2, null, ls_field1,
                    StringTable.get(16351), 1, 1, false)
                    || lb_ret;
            lb_ret = updateRows(ls_table2, null, ls_field2,
                    StringTable.get(16351), 1, 1, false)
                    || lb_ret;
        }
        // From here on, each block passes an id column in ls_value. updateRows then walks the rows
        // by id and can resume after a reconnect.
        ls_table = StringTable.get(16428);
        String ls_value = StringTable.get(16467);
        ls_test = StringTable.get(16455);
        if (SqlHelper.countRows(ls_table, ls_test) != 0) {
            lb_ret = updateRows(ls_table, ls_value, ls_test,
                    StringTable.get(16351), 1, 1, false)
                    || lb_ret;
        }
        ls_table = StringTable.get(16492);
        ls_value = StringTable.get(16521);
        ls_test = StringTable.get(16510);
        if (SqlHelper.countRows(ls_table, ls_test) != 0) {
            lb_ret = updateRows(ls_table, ls_value, ls_test,
                    StringTable.get(16351), 1, 1, false)
                    || lb_ret;
        }
        ls_table = StringTable.get(16537);
        ls_value = StringTable.get(16573);
        ls_test = StringTable.get(16560);
        if (SqlHelper.countRows(ls_table, ls_test) != 0) {
            // Unlike the blocks before it, this one uses type entry -13217 and the pair 2, 2, so
            // values are read as strings.
            lb_ret = updateRows(ls_table, ls_value, ls_test, StringTable
                    .get(-13217), 2, 2, false)
                    || lb_ret;
        }
        ls_table = StringTable.get(16617);
        ls_value = StringTable.get(16640);
        ls_test = StringTable.get(16653);
        String ls_field = StringTable.get(16664);
        // Three columns of one table are counted. Any nonzero count converts all three, each
        // without an id column.
        li_value1 = SqlHelper.countRows(ls_table, ls_value);
        li_value2 = SqlHelper.countRows(ls_table, ls_test);
        int li_value3 = SqlHelper.countRows(ls_table, ls_field);
        if (li_value1 != 0 || li_value2 != 0 || li_value3 != 0) {
            lb_ret = updateRows(ls_table, null, ls_value, StringTable.get(16351),
                    1, 1, false)
                    || lb_ret;
            lb_ret = updateRows(ls_table, null, ls_test, StringTable.get(16351),
                    1, 1, false)
                    || lb_ret;
            lb_ret = updateRows(ls_table, null, ls_field, StringTable.get(16351),
                    1, 1, false)
                    || lb_ret;
        }
        // True if any updateRows call ran, since updateRows returns true whenever it finishes
        // without an exception.
        return lb_ret;
    }

    /**
     * Creates the missing object of this group.
     */
    protected boolean checkLegacyTable(Connection pc_) throws Exception {
        boolean lb_ret = false;
        // The test uses SqlHelper.exists rather than tableExists. If the name in entry 16141 is
        // reported missing, the statement in entry 16196 is handed to SqlHelper.execute.
        String ls_test = StringTable.get(16141);
        String ls_table = StringTable.get(16196);
        if (!SqlHelper.exists(ls_test)) {
            SqlHelper.execute(ls_table);
            log.info(StringTable.get(16297));
            lb_ret = true;
        }
        // Nothing was executed in this case, so the no-change message is written and false is
        // returned.
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Creates the missing tables and objects of this group.
     */
    protected boolean checkReportTables(Connection pc_) throws Exception {
        // Six checks run in the order written, each with its own statement and log line. A name
        // found present does not stop the others, but an exception from execute stops all
        // remaining checks.
        boolean lb_ret = false;
        String ls_test = StringTable.get(15207);
        String ls_test2 = StringTable.get(15242);
        String ls_test3 = StringTable.get(-13730);
        String ls_test4 = StringTable.get(-13653);
        String ls_test5 = StringTable.get(-13563);
        String ls_test6 = StringTable.get(15282);
        String ls_table1 = StringTable.get(-13481);
        String ls_table2 = StringTable.get(15546);
        String ls_table3 = StringTable.get(-13278);
        String ls_table4 = StringTable.get(15733);
        String ls_table5 = StringTable.get(15800);
        String ls_table6 = StringTable.get(15843);
        // ls_test and ls_test2 are tested with tableExists, the other four names with exists.
        // Names and statements are paired by their place in the code, not by suffix; for example,
        // ls_test3 guards ls_table2.
        if (!SqlHelper.tableExists(ls_test)) {
            SqlHelper.execute(ls_table1);
            log.info(StringTable.get(15897));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test3)) {
            SqlHelper.execute(ls_table2);
            log.info(StringTable.get(15939));
            lb_ret = true;
        }
        // Runs after the first two checks, so ls_table3 executes only after ls_table1 and
        // ls_table2 have run where they were needed.
        if (!SqlHelper.tableExists(ls_test2)) {
            SqlHelper.execute(ls_table3);
            log.info(StringTable.get(15972));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test4)) {
            SqlHelper.execute(ls_table4);
            log.info(StringTable.get(16029));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test5)) {
            SqlHelper.execute(ls_table5);
            log.info(StringTable.get(16066));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test6)) {
            SqlHelper.execute(ls_table6);
            log.info(StringTable.get(16095));
            lb_ret = true;
        }
        // Reached with false only when all six names were already present.
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Creates the missing table of this group.
     */
    protected boolean checkSurveyTable(Connection pc_) throws Exception {
        boolean lb_ret = false;
        // A single check: if tableExists reports entry 15048 absent, entry -13789 is executed and
        // entry 15153 logged. Otherwise only the no-change message is written.
        String ls_test = StringTable.get(15048);
        String ls_table = StringTable.get(-13789);
        if (!SqlHelper.tableExists(ls_test)) {
            SqlHelper.execute(ls_table);
            log.info(StringTable.get(15153));
            lb_ret = true;
        }
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Creates the missing tables and objects of this group.
     */
    protected boolean checkSurveyTables(Connection pc_) throws Exception {
        // Twelve checks run in the order written, and lb_ret becomes true if any of them executes
        // a statement. Names and statements are matched by position in this sequence, not by the
        // number in the variable names.
        boolean lb_ret = false;
        String ls_test = StringTable.get(12824);
        String ls_test2 = StringTable.get(-14743);
        String ls_test3 = StringTable.get(12935);
        String ls_test4 = StringTable.get(-14681);
        String ls_test5 = StringTable.get(-14632);
        String ls_test6 = StringTable.get(-14555);
        String ls_test7 = StringTable.get(-14478);
        String ls_test8 = StringTable.get(12967);
        String ls_test9 = StringTable.get(13000);
        String ls_test10 = StringTable.get(13032);
        String ls_test11 = StringTable.get(13066);
        String ls_test12 = StringTable.get(13111);
        String ls_test13 = StringTable.get(13156);
        String ls_test14 = StringTable.get(13201);
        String ls_table2 = StringTable.get(13256);
        String ls_table3 = StringTable.get(13412);
        String ls_table4 = StringTable.get(13516);
        String ls_table5 = StringTable.get(13627);
        String ls_table6 = StringTable.get(-14401);
        String ls_table9 = StringTable.get(-14214);
        String ls_table10 = StringTable.get(-14024);
        String ls_table11 = StringTable.get(14356);
        String ls_table12 = StringTable.get(14410);
        String ls_table13 = StringTable.get(14464);
        // When ls_test is absent, the statement executed is the string held in ls_test2. The next
        // check likewise executes ls_test4 when ls_test3 is absent.
        if (!SqlHelper.tableExists(ls_test)) {
            SqlHelper.execute(ls_test2);
            log.info(StringTable.get(14518));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test3)) {
            SqlHelper.execute(ls_test4);
            log.info(StringTable.get(14575));
            lb_ret = true;
        }
        // This check uses exists rather than tableExists, as do the checks for ls_test6, ls_test7
        // and ls_test11 to ls_test14.
        if (!SqlHelper.exists(ls_test5)) {
            SqlHelper.execute(ls_table3);
            log.info(StringTable.get(20294));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test8)) {
            SqlHelper.execute(ls_table6);
            log.info(StringTable.get(14670));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test9)) {
            SqlHelper.execute(ls_table9);
            log.info(StringTable.get(14711));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test10)) {
            SqlHelper.execute(ls_table10);
            log.info(StringTable.get(20327));
            lb_ret = true;
        }
        // The only check here that also writes a debug entry, -13829, before its statement runs.
        if (!SqlHelper.exists(ls_test6)) {
            log.debug(StringTable.get(-13829));
            SqlHelper.execute(ls_table4);
            log.info(StringTable.get(14751));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test7)) {
            SqlHelper.execute(ls_table5);
            log.info(StringTable.get(14784));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test11)) {
            SqlHelper.execute(ls_table11);
            log.info(StringTable.get(14851));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test12)) {
            SqlHelper.execute(ls_table12);
            log.info(StringTable.get(14904));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test13)) {
            SqlHelper.execute(ls_table13);
            log.info(StringTable.get(14956));
            lb_ret = true;
        }
        // The last check runs ls_table2, so that statement follows any other statement this method
        // ran.
        if (!SqlHelper.exists(ls_test14)) {
            SqlHelper.execute(ls_table2);
            log.info(StringTable.get(15010));
            lb_ret = true;
        }
        // Logged only when all twelve checks found their names present.
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Creates the missing tables and objects of this group.
     */
    protected boolean checkUserTables(Connection pc_) throws Exception {
        boolean lb_ret = false;
        String ls_test = StringTable.get(12047);
        String ls_test2 = StringTable.get(12090);
        String ls_test3 = StringTable.get(-15066);
        String ls_table = StringTable.get(-14989);
        String ls_table2 = StringTable.get(-14802);
        String ls_table3 = StringTable.get(19307);
        // The pairing is crossed: a missing ls_test runs ls_table2, and a missing ls_test2 runs
        // ls_table. Both tableExists checks come before the exists check for ls_test3.
        if (!SqlHelper.tableExists(ls_test)) {
            SqlHelper.execute(ls_table2);
            log.info(StringTable.get(12627));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test2)) {
            SqlHelper.execute(ls_table);
            log.info(StringTable.get(12687));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test3)) {
            SqlHelper.execute(ls_table3);
            log.info(StringTable.get(12733));
            lb_ret = true;
        }
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Creates the missing tables and objects of this group.
     */
    protected boolean checkReportFilters(Connection pc_) throws Exception {
        boolean lb_ret = false;
        // Six tableExists checks come first. The later exists checks test names held in ls_table
        // to ls_table5 and ls_table6, and each runs a statement taken from ls_table7 onward.
        String ls_test = StringTable.get(10059);
        String ls_test2 = StringTable.get(10098);
        String ls_test3 = StringTable.get(10137);
        String ls_test4 = StringTable.get(10168);
        String ls_test5 = StringTable.get(10204);
        String ls_test6 = StringTable.get(10227);
        String ls_table = StringTable.get(-16310);
        String ls_table2 = StringTable.get(-16233);
        String ls_table3 = StringTable.get(-16156);
        String ls_table4 = StringTable.get(-16071);
        String ls_table5 = StringTable.get(-15981);
        String ls_table6 = StringTable.get(10264);
        String ls_table7 = StringTable.get(-15903);
        String ls_table8 = StringTable.get(-15770);
        String ls_table9 = StringTable.get(-15666);
        String ls_table10 = StringTable.get(-15485);
        String ls_table11 = StringTable.get(10971);
        String ls_table12 = StringTable.get(-15307);
        String ls_table13 = StringTable.get(11206);
        String ls_table14 = StringTable.get(11267);
        String ls_table15 = StringTable.get(11340);
        String ls_table16 = StringTable.get(-15183);
        String ls_table17 = StringTable.get(-15127);
        String ls_table18 = StringTable.get(11505);
        // The six table checks run ls_table16, ls_table17, then ls_table7 to ls_table10, in that
        // order.
        if (!SqlHelper.tableExists(ls_test)) {
            SqlHelper.execute(ls_table16);
            log.info(StringTable.get(11559));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test2)) {
            SqlHelper.execute(ls_table17);
            log.info(StringTable.get(11615));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test3)) {
            SqlHelper.execute(ls_table7);
            log.info(StringTable.get(11671));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test4)) {
            SqlHelper.execute(ls_table8);
            log.info(StringTable.get(11710));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test5)) {
            SqlHelper.execute(ls_table9);
            log.info(StringTable.get(11754));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test6)) {
            SqlHelper.execute(ls_table10);
            log.info(StringTable.get(11785));
            lb_ret = true;
        }
        // exists is given the names in ls_table to ls_table5 in turn. Each missing one runs its
        // paired statement, ls_table11 to ls_table15.
        if (!SqlHelper.exists(ls_table)) {
            SqlHelper.execute(ls_table11);
            log.info(StringTable.get(11830));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table2)) {
            SqlHelper.execute(ls_table12);
            log.info(StringTable.get(11863));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table3)) {
            SqlHelper.execute(ls_table13);
            log.info(StringTable.get(11896));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table4)) {
            SqlHelper.execute(ls_table14);
            log.info(StringTable.get(11928));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table5)) {
            SqlHelper.execute(ls_table15);
            log.info(StringTable.get(11965));
            lb_ret = true;
        }
        // Runs on every call, not only when something is missing, and its boolean result counts as
        // a change just like a created object. It uses table entry 16537 and column entry 17066;
        // checkDataRows and checkColumns use the same entries.
        lb_ret = SqlHelper.executeOnColumn(StringTable.get(24272), StringTable
                .get(16537), StringTable.get(17066))
                || lb_ret;
        // The final check runs after the executeOnColumn call above, and a missing name runs
        // ls_table18.
        if (!SqlHelper.exists(ls_table6)) {
            SqlHelper.execute(ls_table18);
            log.info(StringTable.get(11990));
            lb_ret = true;
        }
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Creates the missing tables and objects of this group.
     */
    protected boolean createReportTables(Connection pc_) throws Exception {
        boolean lb_ret = false;
        // Ten checks in all. The first two use tableExists and guard the two literal statements
        // below; the other eight use exists and guard statements from StringTable.
        String ls_test = StringTable.get(8797);
        String ls_test2 = StringTable.get(8831);
        String ls_test3 = StringTable.get(8872);
        String ls_test4 = StringTable.get(8917);
        String ls_test5 = StringTable.get(-16914);
        String ls_test6 = StringTable.get(-16837);
        String ls_test7 = StringTable.get(-16760);
        String ls_test8 = StringTable.get(-16683);
        String ls_test9 = StringTable.get(-16600);
        String ls_test10 = StringTable.get(-16510);
        // Literal table: an integer primary key, a required 30-character attribute name, and
        // nullable string, integer, 4000-character text and float values. A required report id
        // links each row to its report.
        String ls_table = "CREATE TABLE OPS_ReportAttribute( "
                + "\tReportAttributeId integer PRIMARY KEY, "
                + "\tAttributeName varchar2(30) NOT NULL, "
                + "\tStringValue varchar2(255) NULL, "
                + "\tLongValue integer NULL, "
                + "\tBigTextValue varchar2(4000) NULL, "
                + "\tFloatValue float NULL, "
                + "\tReportId integer NOT NULL ) ";
        // Same layout as OPS_ReportAttribute plus a required ReportElementId, so each row carries
        // both an element id and a report id.
        String ls_table2 = "CREATE TABLE OPS_ReportElementAttribute( "
                + "\tReportElementAttributeId integer PRIMARY KEY, "
                + "\tAttributeName varchar2(30) NOT NULL, "
                + "\tStringValue varchar2(255) NULL, "
                + "\tLongValue integer NULL, "
                + "\tBigTextValue varchar2(4000) NULL, "
                + "\tFloatValue float NULL, "
                + "\tReportElementId integer NOT NULL, "
                + "\tReportId integer NOT NULL ) ";
        String ls_table3 = StringTable.get(8962);
        String ls_table4 = StringTable.get(9074);
        String ls_table5 = StringTable.get(9214);
        String ls_table6 = StringTable.get(9333);
        String ls_table7 = StringTable.get(9391);
        String ls_table8 = StringTable.get(9463);
        String ls_table9 = StringTable.get(9542);
        String ls_table10 = StringTable.get(9596);
        if (!SqlHelper.tableExists(ls_test)) {
            SqlHelper.execute(ls_table);
            log.info(StringTable.get(9650));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test2)) {
            SqlHelper.execute(ls_table2);
            log.info(StringTable.get(9692));
            lb_ret = true;
        }
        // The exists checks for ls_test5 to ls_test10 run before those for ls_test3 and ls_test4,
        // so ls_table9 and ls_table10 execute last.
        if (!SqlHelper.exists(ls_test5)) {
            SqlHelper.execute(ls_table3);
            log.info(StringTable.get(9741));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test6)) {
            SqlHelper.execute(ls_table4);
            log.info(StringTable.get(9774));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test7)) {
            SqlHelper.execute(ls_table5);
            log.info(StringTable.get(9807));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test8)) {
            SqlHelper.execute(ls_table6);
            log.info(StringTable.get(-16420));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test9)) {
            SqlHelper.execute(ls_table7);
            log.info(StringTable.get(-16388));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test10)) {
            SqlHelper.execute(ls_table8);
            log.info(StringTable.get(-16349));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test3)) {
            SqlHelper.execute(ls_table9);
            log.info(StringTable.get(9944));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test4)) {
            SqlHelper.execute(ls_table10);
            log.info(StringTable.get(9998));
            lb_ret = true;
        }
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Creates the missing tables and objects of this group.
     */
    protected boolean createSurveyPageTable(Connection pc_) throws Exception {
        boolean lb_ret = false;
        // Seven checks. The first uses exists on ls_test and guards entry 7916, which therefore
        // runs before the literal table statement.
        String ls_test = StringTable.get(-17210);
        String ls_test2 = StringTable.get(7734);
        String ls_test3 = StringTable.get(7817);
        String ls_test4 = StringTable.get(7852);
        String ls_test5 = StringTable.get(-17120);
        String ls_test6 = StringTable.get(-17043);
        String ls_test7 = StringTable.get(7772);
        String ls_table = StringTable.get(7916);
        // Literal table with the same attribute-row shape as the report tables: an integer id, an
        // attribute name, nullable string, integer, long-text and float values, and required
        // SurveyPageId and SurveyId. The column types here are VARCHAR and long varchar.
        String ls_table2 = "CREATE TABLE OPS_SurveyPageAttribute( "
                + "\t\tSurveyPageAttributeId integer PRIMARY KEY, "
                + "\t\tAttributeName VARCHAR(30) NOT NULL, "
                + "\t\tStringValue VARCHAR(255) NULL, "
                + "\t\tLongValue integer NULL, "
                + "\t\tBigTextValue long varchar NULL, "
                + "\t\tFloatValue FLOAT NULL, "
                + "\t\tSurveyPageId integer NOT NULL, "
                + "\t\tSurveyId integer NOT NULL )";
        String ls_table3 = StringTable.get(8003);
        String ls_table4 = StringTable.get(8132);
        String ls_table5 = StringTable.get(8423);
        String ls_table7 = StringTable.get(17394);
        String ls_table6 = StringTable.get(-16966);
        if (!SqlHelper.exists(ls_test)) {
            SqlHelper.execute(ls_table);
            log.info(StringTable.get(8477));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test2)) {
            SqlHelper.execute(ls_table2);
            log.info(StringTable.get(8519));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test5)) {
            SqlHelper.execute(ls_table3);
            log.info(StringTable.get(8565));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test6)) {
            SqlHelper.execute(ls_table4);
            log.info(StringTable.get(8598));
            lb_ret = true;
        }
        // ls_test4 guards ls_table7 (entry 17394) and ls_test3 guards ls_table6. They are matched
        // by position, not by suffix.
        if (!SqlHelper.exists(ls_test4)) {
            SqlHelper.execute(ls_table7);
            log.info(StringTable.get(8631));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test3)) {
            SqlHelper.execute(ls_table6);
            log.info(StringTable.get(8665));
            lb_ret = true;
        }
        // The last check guards ls_table5, so that statement runs after every other statement in
        // this method.
        if (!SqlHelper.exists(ls_test7)) {
            SqlHelper.execute(ls_table5);
            log.info(StringTable.get(8717));
            lb_ret = true;
        }
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Creates the missing tables and objects of this group.
     */
    protected boolean createFilterTables(Connection pc_) throws Exception {
        // The five tableExists checks at the start guard tables. After them, each exists check
        // tests a name held in ls_table to ls_table17 and runs its paired statement from
        // ls_table24 onward. The final check goes back to tableExists, on ls_table18.
        boolean lb_ret = false;
        String ls_test = StringTable.get(27256);
        String ls_test2 = StringTable.get(27287);
        String ls_test3 = StringTable.get(27331);
        String ls_test4 = StringTable.get(27367);
        String ls_test5 = StringTable.get(27409);
        String ls_table = StringTable.get(-20241);
        String ls_table2 = StringTable.get(-20164);
        String ls_table3 = StringTable.get(-20087);
        String ls_table4 = StringTable.get(-20010);
        String ls_table5 = StringTable.get(-19933);
        String ls_table6 = StringTable.get(-19856);
        String ls_table7 = StringTable.get(-19779);
        String ls_table8 = StringTable.get(-19702);
        String ls_table9 = StringTable.get(-19617);
        String ls_table10 = StringTable.get(-19530);
        String ls_table11 = StringTable.get(-19445);
        String ls_table12 = StringTable.get(-19358);
        String ls_table13 = StringTable.get(-19271);
        String ls_table14 = StringTable.get(-19182);
        String ls_table15 = StringTable.get(28557);
        String ls_table16 = StringTable.get(28602);
        String ls_table17 = StringTable.get(28647);
        String ls_table18 = StringTable.get(28692);
        // Literal table: an integer primary key, a required name of up to 100 characters, and a
        // required type. Start, stop, completion status, invitation status and last-updated values
        // are nullable integers, and a required report id links each row to its report.
        String ls_table19 = "CREATE TABLE OPS_ReportFilter( "
                + "\tReportFilterId  integer PRIMARY KEY, "
                + "\tReportFilterName varchar2(100) NOT NULL, "
                + "\tReportFilterType integer NOT NULL, "
                + "\tStartDate integer NULL, "
                + "\tStopDate integer NULL, "
                + "\tCompletedStatus integer NULL, "
                + "\tInvitationStatus integer NULL, "
                + "\tLastUpdated integer NULL, "
                + "\tReportId integer NOT NULL) ";
        String ls_table20 = StringTable.get(-19093);
        String ls_table21 = StringTable.get(-18974);
        // Literal table: an integer primary key and nullable columns for two positions, a tag
        // field position, text, two integer values and two float values. Required condition and
        // question ids link each row.
        String ls_table22 = "CREATE TABLE OPS_QuestionConditionOption(  " +
                "\tQuestionConditionOptionId  integer PRIMARY KEY,  " +
                "\tPosition1 integer NULL,  " +
                "\tPosition2 integer NULL,  " +
                "\tTagFieldPosition integer NULL,  " +
                "\tTextValue varchar2(255) NULL,  " +
                "\tLongValue1 integer NULL,  " +
                "\tLongValue2 integer NULL,  " +
                "\tDoubleValue1 FLOAT NULL,  " +
                "\tDoubleValue2 FLOAT NULL,  " +
                "\tQuestionConditionId integer NOT NULL,  " +
                "\tQuestionId integer NOT NULL) ";
        String ls_table23 = StringTable.get(-18763);
        String ls_table24 = StringTable.get(-18665);
        String ls_table25 = StringTable.get(-18545);
        String ls_table26 = StringTable.get(-18393);
        String ls_table27 = StringTable.get(-18284);
        String ls_table28 = StringTable.get(-18130);
        String ls_table29 = StringTable.get(-17991);
        String ls_table30 = StringTable.get(-17879);
        String ls_table31 = StringTable.get(30668);
        String ls_table32 = StringTable.get(30722);
        String ls_table33 = StringTable.get(30776);
        String ls_table34 = StringTable.get(-17755);
        String ls_table35 = StringTable.get(-17696);
        String ls_table36 = StringTable.get(-17639);
        String ls_table37 = StringTable.get(-17561);
        String ls_table38 = StringTable.get(-17497);
        String ls_table39 = StringTable.get(-17416);
        String ls_table40 = StringTable.get(-17344);
        String ls_table41 = StringTable.get(-17279);
        if (!SqlHelper.tableExists(ls_test)) {
            SqlHelper.execute(ls_table19);
            log.info(StringTable.get(31509));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test2)) {
            SqlHelper.execute(ls_table20);
            log.info(StringTable.get(31548));
            lb_ret = true;
        }
        // ls_test5 is checked before ls_test3 and ls_test4, so ls_table23 runs ahead of ls_table21
        // and the literal ls_table22.
        if (!SqlHelper.tableExists(ls_test5)) {
            SqlHelper.execute(ls_table23);
            log.info(StringTable.get(31600));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test3)) {
            SqlHelper.execute(ls_table21);
            log.info(StringTable.get(31643));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test4)) {
            SqlHelper.execute(ls_table22);
            log.info(StringTable.get(31687));
            lb_ret = true;
        }
        // The exists checks start here; each missing name held in a variable runs the statement
        // paired with it below.
        if (!SqlHelper.exists(ls_table)) {
            SqlHelper.execute(ls_table24);
            log.info(StringTable.get(31882));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table2)) {
            SqlHelper.execute(ls_table25);
            log.info(StringTable.get(31915));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table3)) {
            SqlHelper.execute(ls_table26);
            log.info(StringTable.get(31948));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table4)) {
            SqlHelper.execute(ls_table27);
            log.info(StringTable.get(31981));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table5)) {
            SqlHelper.execute(ls_table28);
            log.info(StringTable.get(32014));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table6)) {
            SqlHelper.execute(ls_table29);
            log.info(StringTable.get(32047));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table7)) {
            SqlHelper.execute(ls_table30);
            log.info(StringTable.get(32080));
            lb_ret = true;
        }
        // From here the pairing jumps: ls_table10 guards ls_table37, while ls_table9 and ls_table8
        // come after ls_table12 and guard ls_table36 and ls_table35.
        if (!SqlHelper.exists(ls_table10)) {
            SqlHelper.execute(ls_table37);
            log.info(StringTable.get(32113));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table11)) {
            SqlHelper.execute(ls_table38);
            log.info(StringTable.get(32145));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table12)) {
            SqlHelper.execute(ls_table39);
            log.info(StringTable.get(32179));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table9)) {
            SqlHelper.execute(ls_table36);
            log.info(StringTable.get(32213));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table8)) {
            SqlHelper.execute(ls_table35);
            log.info(StringTable.get(32247));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table13)) {
            SqlHelper.execute(ls_table40);
            log.info(StringTable.get(32279));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table14)) {
            SqlHelper.execute(ls_table41);
            log.info(StringTable.get(32315));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table15)) {
            SqlHelper.execute(ls_table31);
            log.info(StringTable.get(32351));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table16)) {
            SqlHelper.execute(ls_table32);
            log.info(StringTable.get(32405));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_table17)) {
            SqlHelper.execute(ls_table33);
            log.info(StringTable.get(32459));
            lb_ret = true;
        }
        // The only check after the first five that uses tableExists; it guards ls_table34.
        if (!SqlHelper.tableExists(ls_table18)) {
            SqlHelper.execute(ls_table34);
            log.info(StringTable.get(32513));
            lb_ret = true;
        }
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Five checks. When tableExists reports entry 26217 absent, the literal OPS_SystemAttribute
     * statement runs. Two exists checks and two more tableExists checks then run their stored
     * statements, and the method returns true if any statement ran.
     */
    protected boolean createSystemTables(Connection pc_) throws Exception {
        boolean lb_ret = false;
        String ls_test2 = StringTable.get(26217);
        String ls_test3 = StringTable.get(-20555);
        String ls_test4 = StringTable.get(26394);
        String ls_test5 = StringTable.get(26439);
        String ls_test6 = StringTable.get(26475);
        // Attribute-row layout again: an integer id, a required 30-character name, and nullable
        // string, integer, long-text and float values. A required SystemInfoId links each row.
        String ls_table2 = "CREATE TABLE OPS_SystemAttribute("
                + "\t\tSystemAttributeId integer PRIMARY KEY,"
                + "\t\tAttributeName varchar2(30) NOT NULL,"
                + "\t\tStringValue varchar2(255) NULL,"
                + "\t\tLongValue integer NULL,"
                + "\t\tBigTextValue long varchar NULL,"
                + "\t\tFloatValue float NULL,"
                + "\t\tSystemInfoId integer NOT NULL) ";
        String ls_table3 = StringTable.get(-20478);
        String ls_table4 = StringTable.get(26806);
        String ls_table5 = StringTable.get(-20351);
        String ls_table6 = StringTable.get(-20298);
        if (!SqlHelper.tableExists(ls_test2)) {
            SqlHelper.execute(ls_table2);
            log.info(StringTable.get(26970));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test3)) {
            SqlHelper.execute(ls_table3);
            log.info(StringTable.get(27059));
            lb_ret = true;
        }
        if (!SqlHelper.exists(ls_test4)) {
            SqlHelper.execute(ls_table4);
            log.info(StringTable.get(27092));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test5)) {
            SqlHelper.execute(ls_table5);
            log.info(StringTable.get(27146));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_test6)) {
            SqlHelper.execute(ls_table6);
            log.info(StringTable.get(27199));
            lb_ret = true;
        }
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Creates the missing tables of this group.
     * 
     * @param pc_
     * @return true if a table was created
     * @throws Exception
     */
    protected boolean checkSessionTables(Connection pc_) throws Exception {
        boolean lb_ret = false;
        // Three tableExists checks run in index order. Each name is paired with the statement of
        // the same index: ls_table0 with ls_table0Sql, and so on.
        String ls_table0 = StringTable.get(25772);
        String ls_table1 = StringTable.get(25807);
        String ls_table2 = StringTable.get(25847);
        String ls_table0Sql = StringTable.get(-20721);
        String ls_table1Sql = StringTable.get(-20669);
        String ls_table2Sql = StringTable.get(-20612);
        if (!SqlHelper.tableExists(ls_table0)) {
            SqlHelper.execute(ls_table0Sql);
            log.info(StringTable.get(26051));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_table1)) {
            SqlHelper.execute(ls_table1Sql);
            log.info(StringTable.get(26103));
            lb_ret = true;
        }
        if (!SqlHelper.tableExists(ls_table2)) {
            SqlHelper.execute(ls_table2Sql);
            log.info(StringTable.get(26160));
            lb_ret = true;
        }
        if (!lb_ret) {
            log.info(StringTable.get(8775));
        }
        return lb_ret;
    }

    /**
     * Adds a column of the given type to a table.
     */
    protected boolean runScript(String ps_table, String ps_value, String ps_test)
            throws Exception {
        // Statement layout: prefix 6921, table, 17388, column name, 2736, type. updateRows calls
        // this with its temporary column name and the type it was given, for example the converted
        // column's name plus entry 7493 with type entry 16351.
        String ls_sql = StringTable.get(6921) + ps_table
                + StringTable.get(17388)
                + ps_value + StringTable.get(2736) + ps_test;
        // No error handling here. A failure propagates to the caller; inside updateRows it stops
        // the conversion before any row is read.
        SqlHelper.execute(ls_sql);
        log.info(StringTable.get(7699) + ps_value + StringTable.get(7710)
                + ps_table + StringTable.get(6857));
        // Always true once execute has returned.
        return true;
    }

    /**
     * Runs a statement on a table column, ignoring any failure.
     */
    private boolean tryExecute(Connection pc_, String ps_sql, String ps_table)
            throws Exception {

        boolean lb_ret = false;

        // Same 6921 + table + 7458 form that updateRows applies to the old column once copying is
        // done. updateRows calls this on its temporary column name when a column of that name is
        // already present, before runScript runs.
        String ls_sql = StringTable.get(6921) + ps_table
                + StringTable.get(7458)
                + ps_sql;
        try {
            // Runs on the shared path through SqlHelper; the connection argument does not enter
            // the call.
            SqlHelper.execute(ls_sql);
            log.info(StringTable.get(7699) + ps_sql + StringTable.get(7710)
                    + ps_table
                    + StringTable.get(6507));
            lb_ret = true;
        } catch (Exception e_) {
            // Any exception is swallowed, and the only trace is the false result; updateRows does
            // not look at the result.
            ;
        }
        return lb_ret;
    }

    /**
     * Runs a statement on a named object, ignoring any failure.
     */
    protected boolean tryRun(String ps_sql, String ps_table) throws Exception {
        boolean lb_ret = false;
        // Only ps_table enters the statement, after entry 7687; ps_sql appears just in the success
        // log. migrateData and processItems depend on failures here not stopping them.
        String ls_sql = StringTable.get(7687)
                + ps_table;
        try {
            SqlHelper.execute(ls_sql);
            log.info(StringTable.get(6911) + ps_table
                    + StringTable.get(7676)
                    + ps_sql + StringTable.get(6507));
            lb_ret = true;
        } catch (Exception e_) {
            // A failure gives false instead of an exception and writes nothing to the log.
            ;
        }
        return lb_ret;
    }

    /**
     * Runs a statement on a table, ignoring any failure.
     */
    protected boolean tryStatement(String ps_table, String ps_statement)
            throws Exception {
        boolean lb_ret = false;
        // Statement form: 6921 + table + 7658 + the given text. As with tryRun and tryExecute, an
        // exception gives false and is not logged.
        String ls_sql = StringTable.get(6921) + ps_table
                + StringTable.get(7658)
                + ps_statement;
        try {
            SqlHelper.execute(ls_sql);
            log.info(StringTable.get(7008) + ps_statement
                    + StringTable.get(7676)
                    + ps_table + StringTable.get(6507));
            lb_ret = true;
        } catch (Exception e_) {
            ;
        }
        return lb_ret;
    }

    /**
     * Copies the values of a column into a new column of another type, row by
     * row, and then replaces the old column.
     */
    private boolean updateRows(String ps_table, String ps_value,
            String ps_field, String ps_value2, int pi_value1, int pi_value2,
            boolean pb_exists) throws Exception {
        // Start time for the four-minute reconnect check in the loop. For example, a row read
        // 240001 ms after this point triggers a reconnect on the id path.
        long ll_procTime = Clock.now();
        // This method's own connection, separate from any caller connection. It may be replaced
        // during a long run and is closed in the finally block.
        Connection lc_ = ConnectionPoolManager.openConnection();
        // The temporary column's name is the converted column's name plus suffix 7493. It receives
        // the new values and reappears in the closing statement built with 7472 and 7488.
        String ls_column = ps_field + StringTable.get(7493);
        // If a column of that name is already present, tryExecute applies the 7458 form to it
        // first, and any failure there is ignored.
        if (SqlHelper.columnExists(ps_table, ls_column)) {
            tryExecute(lc_, ls_column, ps_table);
        }
        // Adds the temporary column with type ps_value2. This happens before the select, so every
        // row read already has a column to write into.
        runScript(ps_table, ls_column, ps_value2);
        boolean lb_idExisted = false;
        String ls_select;
        // A non-empty ps_value means an id column is available: the query returns the id, then the
        // value, and rows are updated by id. A null or empty ps_value selects the value alone.
        if (!Utilities.isNullOrEmpty(ps_value)) {
            // Select layout: 6038, id, 5753, field, 6046, table, then the tail -20884 plus the id
            // again. The resumed query at reconnect ends with the same tail so both read rows in
            // the same form.
            ls_select = StringTable.get(6038) + ps_value
                    + StringTable.get(5753)
                    + ps_field + StringTable.get(6046) + ps_table
                    + StringTable.get(-20884) + ps_value;
            lb_idExisted = true;
        } else {
            ls_select = StringTable.get(6038) + ps_field
                    + StringTable.get(6046) + ps_table;
        }
        PreparedStatement lt_statement = null;
        ResultSet lt_result = null;
        long ll_idValue = 0;
        try {
            lt_statement = lc_.prepareStatement(ls_select);
            lt_result = lt_statement.executeQuery();
            String ls_updateStatement = null;
            String ls_where = null;
            String ls_status = null;
            // Index of the value column: 1 when only the value is selected, 2 when the id fills
            // column 1.
            int li_column = 1;
            if (lb_idExisted) {
                li_column = 2;
            }
            long ll_count = 0;
            // Start of the progress timer. ll_count, the number of rows read so far, is logged
            // with entry -20840.
            long ll_start = System.currentTimeMillis();
            log.debug(StringTable.get(-20873));
            while (lt_result.next()) {
                ll_count += 1;
                long ll_now = Clock.now();
                // progress is logged at most once a minute
                if (ll_start + (1000 * 60) < ll_now) {
                    ll_start = ll_now;
                    log.debug(StringTable.get(-20840) + ll_count);
                }
                if (lb_idExisted) {
                    // The id just read is kept in ll_idValue for the where clause, the resumed
                    // query after a reconnect, and the error log.
                    ll_idValue = lt_result.getLong(1);
                    // The where clause matches this row by its id: 7498, id column, 2662, then the
                    // numeric id.
                    ls_where = StringTable.get(7498) + ps_value
                            + StringTable.get(2662) + ll_idValue;
                    // pi_value1 decides how the value is read. With 1, a long is read and turned
                    // into text, so 42 becomes "42"; with 2, the string is taken as it is.
                    switch (pi_value1) {
                        case 1:
                            ls_status = "" + lt_result.getLong(li_column); //$NON-NLS-1$
                            break;
                        case 2:
                            ls_status = lt_result.getString(li_column);
                            break;
                        default:
                            break;
                    }
                    // Both accepted codes build the same statement text: 6053, table, 6061,
                    // temporary column, 7513, where clause. pi_value2 only matters where it is
                    // passed on to SqlHelper.updateValue.
                    switch (pi_value2) {
                        case 1:
                            ls_updateStatement = StringTable.get(6053) + ps_table
                                    + StringTable.get(6061)
                                    + ls_column + StringTable.get(7513)
                                    + ls_where;
                            break;
                        case 2:
                            ls_updateStatement = StringTable.get(6053) + ps_table
                                    + StringTable.get(6061)
                                    + ls_column + StringTable.get(7513)
                                    + ls_where;
                            break;
                        default:
                            break;
                    }
                    // The update for this row goes to SqlHelper.updateValue with the value text
                    // and pi_value2.
                    SqlHelper.updateValue(ls_updateStatement, ls_status, pi_value2);
                } else {
                    // Without an id, the where clause names the converted column itself rather
                    // than a key. It ends in 6079 for long reads or 7505 for string reads.
                    switch (pi_value1) {
                        case 1:
                            ls_status = "" + lt_result.getLong(li_column); //$NON-NLS-1$
                            ls_where = StringTable.get(7498) + ps_field + StringTable.get(6079);
                            break;
                        case 2:
                            ls_status = lt_result.getString(li_column);
                            ls_where = StringTable.get(7498) + ps_field + StringTable.get(7505);
                            break;
                        default:
                            break;
                    }
                    switch (pi_value2) {
                        case 1:
                            ls_updateStatement = StringTable.get(6053) + ps_table
                                    + StringTable.get(6061)
                                    + ls_column + StringTable.get(7513)
                                    + ls_where;
                            break;
                        case 2:
                            ls_updateStatement = StringTable.get(6053) + ps_table
                                    + StringTable.get(6061)
                                    + ls_column + StringTable.get(7513)
                                    + ls_where;
                            break;
                        default:
                            break;
                    }
                    // updateTypedValue receives both codes, the read code and the write code; the
                    // id branch passes only pi_value2.
                    SqlHelper.updateTypedValue(ls_updateStatement, ls_status, pi_value1,
                            pi_value2);
                }
                // after four minutes the connection is reopened and the
                // query resumes after the last processed id
                if (lb_idExisted && (240000L < Clock.now()
                        - ll_procTime)) {
                    // Result, statement and connection are closed in that order before a new
                    // connection opens. The variables are then reassigned, so the finally block
                    // closes the newest ones.
                    if (lt_result != null) {
                        lt_result.close();
                    }
                    if (lt_statement != null) {
                        lt_statement.close();
                    }
                    if (lc_ != null) {
                        lc_.close();
                    }
                    ll_procTime = Clock.now();
                    lc_ = ConnectionPoolManager.openConnection();
                    // Resumed query: the same select with 6259, the id column, 7519 and the last
                    // id inserted before the tail. Processing continues from ll_idValue, provided
                    // the rows come back in a stable id order, instead of starting over at the
                    // first row.
                    lt_statement = lc_.prepareStatement(StringTable.get(6038)
                            + ps_value
                            + StringTable.get(5753)
                            + ps_field
                            + StringTable.get(6046)
                            + ps_table
                            + StringTable.get(6259)
                            + ps_value
                            + StringTable.get(7519)
                            + ll_idValue
                            + StringTable.get(-20884)
                            + ps_value);
                    lt_result = lt_statement.executeQuery();
                }
            }
        } catch (Exception e_) {
            // Logs the table, the converted column and the last id (0 if the id branch never ran),
            // then rethrows. The finally block still closes everything, and the statements after
            // the try do not run.
            log
                    .error(StringTable.get(-20791)
                            + ps_table + StringTable.get(-20999)
                            + ps_field + StringTable.get(-20988)
                            + ll_idValue);
            throw e_;
        } finally {
            if (lt_result != null) {
                lt_result.close();
            }
            if (lt_statement != null) {
                lt_statement.close();
            }
            if (lc_ != null) {
                lc_.close();
            }
        }
        // Runs only after every row has been read. First comes 6921, table, 7458 and the old
        // column; then the statement with 7472, the temporary column, 7488 and the old column
        // name.
        SqlHelper.execute(StringTable.get(6921) + ps_table
                + StringTable.get(7458)
                + ps_field);
        SqlHelper.execute(StringTable.get(6921)
                + ps_table
                + StringTable.get(7472)
                + ls_column
                + StringTable.get(7488)
                + ps_field);
        // When pb_exists is false, one more statement is run, built with -20730, the column name
        // and suffix 7552. The suffix is also appended to ps_value2, which only changes the log
        // line below.
        if (!pb_exists) {
            SqlHelper.execute(StringTable.get(6921) + ps_table
                    + StringTable.get(-20730)
                    + ps_field + StringTable.get(7552));
            ps_value2 = ps_value2 + StringTable.get(7552);
        }
        log.info(StringTable.get(7562) + ps_field
                + StringTable.get(7573)
                + ps_table + StringTable.get(7578)
                + ps_value2);
        // Always true on a normal return; errors surface as exceptions, never as false.
        return true;
    }

    /**
     * Runs a statement built from the two values.
     * 
     * @param ps_generate
     *            the first value
     * @param ps_sql
     *            the second value
     * 
     * @return true
     * 
     * @throws Exception
     *             the exception
     */
    protected boolean runFix(String ps_generate, String ps_sql)
            throws Exception {
        // Statement layout: -20892, first value, 7488, second value. 7488 is the same joiner
        // updateRows puts between the temporary and original column names. A failure propagates,
        // and success always returns true.
        String ls_sql = StringTable.get(-20892)
                + ps_generate + StringTable.get(7488)
                + ps_sql;
        SqlHelper.execute(ls_sql);
        log.info(StringTable.get(6497) + ps_generate
                + StringTable.get(7441)
                + ps_sql);
        return true;
    }

    /**
     * Checks whether the description of a table column matches the expected
     * state.
     * 
     * @param ps_column
     *            the column
     * @param ps_table
     *            the table
     * @param pb_exists
     *            the expected state
     * 
     * @return true, if it matches
     * 
     * @throws Exception
     *             the exception
     */
    protected boolean columnMatches(String ps_column, String ps_table,
            boolean pb_exists) throws Exception {
        // Query layout: -20981 + table + 7424. Only the second column of the first returned row is
        // read.
        String ls_sql = StringTable.get(-20981)
                + ps_table + StringTable.get(7424);
        boolean lb_ret = false;
        String ls_description = null;
        Connection lc_ = null;
        PreparedStatement lt_statement = null;
        ResultSet lt_result = null;
        try {
            lc_ = ConnectionPoolManager.openConnection();
            lt_statement = lc_.prepareStatement(ls_sql);
            lt_result = lt_statement.executeQuery();
            // The result amounts to pb_exists == (description equals -20899). true with a match
            // gives true; true without a match leaves false; false without a match gives true;
            // false with a match gives false. No row at all gives false whatever pb_exists is.
            int li_column = 2;
            if (lt_result.next()) {
                ls_description = lt_result.getString(li_column);
                if (pb_exists && ls_description.equals(StringTable.get(-20899))) {
                    lb_ret = true;
                } else if (!pb_exists && !ls_description.equals(StringTable.get(-20899))) {
                    lb_ret = true;
                } else if (!pb_exists && ls_description.equals(StringTable.get(-20899))) {
                    lb_ret = false;
                }
            }
        } catch (Exception e_) {
            throw e_;
        } finally {
            // Closes result, statement and connection in reverse order of opening, whether the
            // query succeeded or threw.
            if (lt_result != null) {
                lt_result.close();
            }
            if (lt_statement != null) {
                lt_statement.close();
            }
            if (lc_ != null) {
                lc_.close();
            }
        }
        return lb_ret;
    }

    /**
     * Converts the column described by the item and reruns its statements.
     */
    protected boolean processItem(BinaryOutput it_) throws Exception {
        // The item's statements run first through tryRun, with failures ignored. Then the item's
        // column is converted using its table, id column, column, type, read and write codes, and
        // keepsColumn as pb_exists.
        processItems(it_.getStatements());
        updateRows(it_.getTableName(),
                it_.getIdColumn(), it_.getColumnName(), it_.getColumnType(),
                it_.getDataType(), it_.getNodeType(), it_.keepsColumn());
        // Runs only after updateRows has finished its closing statements, and any failure here
        // propagates.
        SqlHelper.execute(it_.getSql());
        // A second pass over the same list, this time without tryRun's protection, so a failing
        // statement now propagates instead of being skipped.
        SqlHelper.executeAll(it_.getStatements());
        return true;
    }

    /**
     * Copies values into another table for each row of the reference table.
     */
    protected boolean copyRows(String ps_referenceTable,
            String ps_referenceColumn, String ps_table,
            String ps_table2, String ps_table3) throws Exception {
        long ll_procTime = Clock.now();
        Connection lc_ = null;
        PreparedStatement lt_statement = null;
        PreparedStatement lt_status = null;
        ResultSet lt_result = null;
        boolean lb_ret = false;
        // The reference query selects ps_referenceColumn from ps_referenceTable with the -20884
        // tail, the same tail updateRows uses. That lets the resumed query below continue from the
        // last value.
        String ls_results = StringTable.get(6038) + ps_referenceColumn
                + StringTable.get(6046)
                + ps_referenceTable
                + StringTable.get(-20884) + ps_referenceColumn;
        // Update text: 6053, reference table, 6061, then ps_table, ps_table2 and ps_table3 joined
        // by -21112, -21100, -21088 and -21074, then the reference column and 6079. It is prepared
        // once per connection and given each reference value as parameter 1.
        String ls_table = StringTable.get(6053) + ps_referenceTable
                + StringTable.get(6061)
                + ps_table + StringTable.get(-21112)
                + ps_table + StringTable.get(-21100)
                + ps_table2 + StringTable.get(-21088)
                + ps_table3 + StringTable.get(-21074)
                + ps_referenceColumn + StringTable.get(6079);
        long ll_value = 0;
        try {
            lc_ = ConnectionPoolManager.openConnection();
            lt_statement = lc_.prepareStatement(ls_results);
            lt_result = lt_statement.executeQuery();
            lt_status = lc_.prepareStatement(ls_table);
            while (lt_result.next()) {
                // Each reference value drives one executeUpdate. For example, three values that
                // update 0, 2 and 0 rows give true.
                ll_value = lt_result.getLong(1);
                lt_status.setLong(1, ll_value);
                // The call stays to the left of "|| lb_ret", so every row is processed even after
                // an update has changed something.
                lb_ret = lt_status.executeUpdate() > 0 || lb_ret;
                // after four minutes the connection is reopened and the
                // query resumes after the last processed value
                if (240000L < Clock.now() - ll_procTime) {
                    if (lt_result != null) {
                        lt_result.close();
                    }
                    if (lt_statement != null) {
                        lt_statement.close();
                    }
                    // Unlike updateRows, this also closes the prepared update and prepares it
                    // again on the new connection, since it belongs to the old one.
                    if (lt_status != null) {
                        lt_status.close();
                    }
                    if (lc_ != null) {
                        lc_.close();
                    }
                    ll_procTime = Clock.now();
                    lc_ = ConnectionPoolManager.openConnection();
                    lt_statement = lc_.prepareStatement(StringTable.get(6038)
                            + ps_referenceColumn
                            + StringTable.get(6046)
                            + ps_referenceTable
                            + StringTable.get(6259)
                            + ps_referenceColumn
                            + StringTable.get(7519)
                            + ll_value
                            + StringTable.get(-20884)
                            + ps_referenceColumn);
                    lt_result = lt_statement.executeQuery();
                    lt_status = lc_.prepareStatement(ls_table);
                }
            }
            // The success line is logged only when some update changed a row. If nothing matched,
            // nothing is logged and false is returned.
            if (lb_ret) {
                log.info(StringTable.get(6084) + ps_table2
                        + StringTable.get(6096)
                        + ps_table3 + StringTable.get(6114)
                        + ps_referenceTable + StringTable.get(6126)
                        + ps_table);
            }
        } catch (Exception e_) {
            // The error log carries the last reference value read (0 if none). The exception is
            // rethrown after the finally block has closed everything.
            log
                    .error(StringTable.get(-21063)
                            + ps_referenceTable
                            + StringTable.get(-20999)
                            + ps_table + StringTable.get(-20988)
                            + ll_value);
            throw e_;
        } finally {
            if (lt_result != null) {
                lt_result.close();
            }
            if (lt_statement != null) {
                lt_statement.close();
            }
            if (lt_status != null) {
                lt_status.close();
            }
            if (lc_ != null) {
                lc_.close();
            }
        }
        return lb_ret;
    }

    /**
     * Runs each entry of the list, ignoring failures.
     */
    private void processItems(ListRecordWriter it_) throws Exception {
        // Runs entries in list order. Each entry's second value becomes the object name in tryRun
        // and the first appears only in its log, so a failing entry is skipped without stopping
        // the loop.
        for (int i = 0; i < it_.size(); i++) {
            StatementEntry se_ = it_.get(i);
            tryRun(se_.getFirst(), se_.getSecond());
        }
    }

}
