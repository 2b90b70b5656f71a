/*
 * Checks a database schema and brings it up to date, one area per method. Each check method runs
 * probe queries through SqlExecutor, executes a matching DDL or data statement when a probe fails,
 * logs a message, and returns true only if it changed something. Nearly all SQL text and
 * identifiers are fetched from StringTable by integer key; a few CREATE TABLE statements are
 * string literals. The helpers near the end (addColumn, dropObject, renameObject, alterObject,
 * append) build statements by concatenating table fragments with caller-supplied names.
 * setColumnFlag opens its own pooled connection; the others work only through SqlExecutor's static
 * calls.
 */
package app.schema;

import com.bridalix.survey.util.Logger;
import app.survey.store.ConnectionPoolManager;
import strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Extends BaseSchemaCheck, and checkSchema and createTables call the superclass versions before or
 * between their own steps. Each check method keeps a local changes flag and, when it ends up
 * false, logs the message at key 7180, so every check that has nothing to do leaves the same log
 * line.
 */
public class SchemaVerifier2 extends BaseSchemaCheck {
   /**
    * Assigned once in the static block at the end of the class, so it is set before any method
    * here can log.
    */
   private static final Logger logger;

   /**
    * Each of the six getters returns one fixed StringTable entry and takes no input. Two of these
    * keys are reused elsewhere: 15097 from getTableName is passed as the properties argument to
    * append in createTables and checkLegacyColumns, and 14756 from getColumnName is passed the
    * same way in checkLegacyColumns.
    */
   public String getTablePrefix() {
      return StringTable.get(15523);
   }

   public String getTableName() {
      return StringTable.get(15097);
   }

   public String getColumnName() {
      return StringTable.get(14756);
   }

   public String getIndexName() {
      return StringTable.get(24070);
   }

   public String getForeignKeyName() {
      return StringTable.get(24063);
   }

   public String getColumnType() {
      return StringTable.get(15483);
   }

   /**
    * Delegates the work to the superclass check and adds only a log line. When the superclass
    * reports no change, the shared no-change message is logged and false is returned; otherwise
    * the superclass result is returned unchanged.
    */
   protected boolean checkSchema(Connection connection) throws Exception {
      boolean newOperation = super.checkSchema(connection);
      newOperation = false || newOperation;
      if (!newOperation) {
         logger.info(StringTable.get(7180));
      }

      return newOperation;
   }

   /**
    * Runs the structural steps in a fixed order: first a column type repair, then
    * checkLegacyColumns, then the superclass table creation, then a long series of foreign key
    * checks. Every step is written as `step() || flag`, with the call on the left, so Java
    * evaluates each call even after an earlier step has returned true. Putting the flag on the
    * left would short-circuit, and the remaining steps would be skipped once anything had changed.
    */
   protected boolean createTables(Connection connection) throws Exception {
      boolean newInstallation = false;
      // recreates the column when its type code differs from the expected one
      if (SqlExecutor.getColumnType(StringTable.get(15104), StringTable.get(15117)) != 2) {
         // dropObject catches its own failures, so if the object does not exist yet the rebuild
         // still goes on to the append and index steps. Key 15128 is passed here as dropObject's
         // type argument and again as the first argument of createIndex two lines below.
         this.dropObject(StringTable.get(15104), StringTable.get(15128));
         // append is called with nullable false, so the statement gets the extra fragment at key
         // 5957. Its properties argument is key 15097, the same value getTableName returns.
         this.append(StringTable.get(15104), StringTable.get(15117), StringTable.get(15097), false);
         // The index is recreated only after the column has been appended, because it is built on
         // the column key 15117 that the append just added.
         SqlExecutor.createIndex(StringTable.get(15128), StringTable.get(15104), StringTable.get(15117));
         // Set to true whatever dropObject returned: reaching this line means the append and
         // createIndex did not throw.
         newInstallation = true;
      }

      // checkLegacyColumns has to run before super.createTables in this expression, and, being on
      // the left of the OR, it runs on every call.
      newInstallation = this.checkLegacyColumns(connection) || newInstallation;
      // The superclass table creation runs after the local column fixes and before any foreign key
      // is checked, so the tables the keys refer to are already handled.
      newInstallation = super.createTables(connection) || newInstallation;
      // Each ensureForeignKey call gets five StringTable values, and in most calls the third and
      // fifth are the same key, as here with -24432 in both places. The result is ORed into
      // newInstallation with the call on the left, so all of the following calls run whatever the
      // earlier ones returned.
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24459), StringTable.get(-24451), StringTable.get(-24432), StringTable.get(23931), StringTable.get(-24432)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24413), StringTable.get(-24405), StringTable.get(-24380), StringTable.get(-24451), StringTable.get(-24380)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24363), StringTable.get(-24405), StringTable.get(-24432), StringTable.get(23931), StringTable.get(-24432)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24355), StringTable.get(20720), StringTable.get(20782), StringTable.get(20745), StringTable.get(20782)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(20697), StringTable.get(14789), StringTable.get(20705), StringTable.get(20720), StringTable.get(20705)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(20737), StringTable.get(14789), StringTable.get(20782), StringTable.get(20745), StringTable.get(20782)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24347), StringTable.get(20133), StringTable.get(20217), StringTable.get(20160), StringTable.get(20217)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(20108), StringTable.get(14764), StringTable.get(20116), StringTable.get(20133), StringTable.get(20116)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(20152), StringTable.get(14764), StringTable.get(20217), StringTable.get(20160), StringTable.get(20217)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24339), StringTable.get(-24330), StringTable.get(-24312), StringTable.get(-24294), StringTable.get(-24312)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24274), StringTable.get(19595), StringTable.get(19676), StringTable.get(19621), StringTable.get(19676)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(19571), StringTable.get(14727), StringTable.get(19580), StringTable.get(19595), StringTable.get(19580)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(19612), StringTable.get(14727), StringTable.get(19676), StringTable.get(19621), StringTable.get(19676)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(23896), StringTable.get(23905), StringTable.get(15146), StringTable.get(15104), StringTable.get(15146)) || newInstallation;
      // Unlike most calls in this run, the third and fifth arguments are different keys here
      // (-24231 and -24195); the same happens in the calls with first keys -23342 and -22821
      // further down.
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24265), StringTable.get(-24256), StringTable.get(-24231), StringTable.get(-24214), StringTable.get(-24195)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24179), StringTable.get(-24170), StringTable.get(-24155), StringTable.get(-24146), StringTable.get(-24155)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24135), StringTable.get(-24126), StringTable.get(-24103), StringTable.get(-24086), StringTable.get(-24103)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24067), StringTable.get(-24058), StringTable.get(-24046), StringTable.get(-24170), StringTable.get(-24046)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24033), StringTable.get(15206), StringTable.get(-24155), StringTable.get(-24146), StringTable.get(-24155)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-24024), StringTable.get(-24015), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(23922), StringTable.get(23931), StringTable.get(15146), StringTable.get(15104), StringTable.get(15146)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23993), StringTable.get(23931), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23984), StringTable.get(-23975), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23954), StringTable.get(20745), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(23952), StringTable.get(23961), StringTable.get(15146), StringTable.get(15104), StringTable.get(15146)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23945), StringTable.get(23961), StringTable.get(20782), StringTable.get(20745), StringTable.get(20782)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23936), StringTable.get(-23927), StringTable.get(20782), StringTable.get(20745), StringTable.get(20782)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23903), StringTable.get(20160), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23894), StringTable.get(-23885), StringTable.get(20217), StringTable.get(20160), StringTable.get(20217)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23858), StringTable.get(-24294), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23849), StringTable.get(19621), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(23984), StringTable.get(-23840), StringTable.get(15146), StringTable.get(15104), StringTable.get(15146)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23819), StringTable.get(-23840), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23810), StringTable.get(15240), StringTable.get(-24155), StringTable.get(-24146), StringTable.get(-24155)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23801), StringTable.get(15337), StringTable.get(15251), StringTable.get(15240), StringTable.get(15251)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23792), StringTable.get(-23783), StringTable.get(15355), StringTable.get(15337), StringTable.get(15355)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(23231), StringTable.get(15022), StringTable.get(15069), StringTable.get(23240), StringTable.get(15069)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23755), StringTable.get(21387), StringTable.get(-24155), StringTable.get(-24146), StringTable.get(-24155)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23746), StringTable.get(-23737), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23716), StringTable.get(-23737), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      // This call and the next pass the same second key 14897 with two different column and target
      // pairs, so one table gets two keys checked. Several later groups follow the same pattern,
      // pairing (15117, 15206) with (21374, 21387).
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(22029), StringTable.get(14897), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(22038), StringTable.get(14897), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23707), StringTable.get(22056), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23698), StringTable.get(22056), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(22047), StringTable.get(22056), StringTable.get(14926), StringTable.get(14897), StringTable.get(14926)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23689), StringTable.get(22086), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23680), StringTable.get(22086), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(22077), StringTable.get(22086), StringTable.get(14926), StringTable.get(14897), StringTable.get(14926)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23671), StringTable.get(-23662), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23641), StringTable.get(-23662), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23632), StringTable.get(-23623), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23604), StringTable.get(-23623), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23595), StringTable.get(-26721), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23586), StringTable.get(-26721), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23577), StringTable.get(-26721), StringTable.get(-23568), StringTable.get(-23623), StringTable.get(-23568)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23551), StringTable.get(-23542), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23519), StringTable.get(-23542), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23510), StringTable.get(-23542), StringTable.get(-23568), StringTable.get(-23623), StringTable.get(-23568)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(21356), StringTable.get(14833), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(21365), StringTable.get(14833), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23501), StringTable.get(21411), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23492), StringTable.get(21411), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(21402), StringTable.get(21411), StringTable.get(14872), StringTable.get(14833), StringTable.get(14872)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23483), StringTable.get(21450), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23474), StringTable.get(21450), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(21441), StringTable.get(21450), StringTable.get(14872), StringTable.get(14833), StringTable.get(14872)) || newInstallation;
      // The second key -26968 here is one of the four tables whose column -26948 checkCollations
      // checks for type 8. Keys 22056, 21411 and -26721, used as second arguments above, are the
      // other three.
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23465), StringTable.get(-26968), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23456), StringTable.get(-26968), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23447), StringTable.get(-23438), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23419), StringTable.get(-23438), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23410), StringTable.get(-24146), StringTable.get(-23401), StringTable.get(-23387), StringTable.get(-23401)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23371), StringTable.get(-23362), StringTable.get(-24155), StringTable.get(-24146), StringTable.get(-24155)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23342), StringTable.get(-23333), StringTable.get(-23318), StringTable.get(-24146), StringTable.get(-24155)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23309), StringTable.get(15423), StringTable.get(15069), StringTable.get(23240), StringTable.get(15069)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23300), StringTable.get(-23291), StringTable.get(15069), StringTable.get(23240), StringTable.get(15069)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23271), StringTable.get(-23291), StringTable.get(-23262), StringTable.get(-23250), StringTable.get(-23262)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23236), StringTable.get(15457), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23227), StringTable.get(-23218), StringTable.get(-23198), StringTable.get(-23185), StringTable.get(-23198)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23170), StringTable.get(-23161), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23139), StringTable.get(-23130), StringTable.get(-23102), StringTable.get(-23161), StringTable.get(-23102)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23082), StringTable.get(-23073), StringTable.get(15251), StringTable.get(15240), StringTable.get(15251)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23056), StringTable.get(-23047), StringTable.get(-23102), StringTable.get(-23161), StringTable.get(-23102)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-23017), StringTable.get(-23047), StringTable.get(-23008), StringTable.get(-23073), StringTable.get(-23008)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22993), StringTable.get(-22984), StringTable.get(15251), StringTable.get(15240), StringTable.get(15251)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22963), StringTable.get(-22984), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22954), StringTable.get(-22945), StringTable.get(-22921), StringTable.get(-23333), StringTable.get(-22921)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22908), StringTable.get(-22945), StringTable.get(-24155), StringTable.get(-24146), StringTable.get(-24155)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22899), StringTable.get(15286), StringTable.get(15251), StringTable.get(15240), StringTable.get(15251)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22890), StringTable.get(15371), StringTable.get(15355), StringTable.get(15337), StringTable.get(15355)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22881), StringTable.get(15371), StringTable.get(15251), StringTable.get(15240), StringTable.get(15251)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22872), StringTable.get(-22863), StringTable.get(-23198), StringTable.get(-23185), StringTable.get(-23198)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(22668), StringTable.get(14942), StringTable.get(15471), StringTable.get(15457), StringTable.get(15471)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22854), StringTable.get(-22845), StringTable.get(21374), StringTable.get(21387), StringTable.get(21374)) || newInstallation;
      // The second and fourth arguments are the same key, -24146, so this key links the table to
      // itself.
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22821), StringTable.get(-24146), StringTable.get(-22812), StringTable.get(-24146), StringTable.get(-24155)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22803), StringTable.get(-22794), StringTable.get(-24155), StringTable.get(-24146), StringTable.get(-24155)) || newInstallation;
      newInstallation = SqlExecutor.ensureForeignKey(StringTable.get(-22776), StringTable.get(-22767), StringTable.get(15117), StringTable.get(15206), StringTable.get(15117)) || newInstallation;
      // The last check is stored in its own variable, with all the earlier results ORed in. So
      // updated is false only if the first repair was skipped and every other step, including this
      // one, returned false.
      boolean updated = SqlExecutor.ensureForeignKey(StringTable.get(-22747), StringTable.get(-22738), StringTable.get(-22717), StringTable.get(-24058), StringTable.get(-22717)) || newInstallation;
      // Logs the shared no-change message only when every step of createTables reported no change.
      if (!updated) {
         logger.info(StringTable.get(7180));
      }

      return updated;
   }

   /**
    * Adds legacy columns wherever getColumnStatus returns anything other than 0. append either
    * returns true or throws, so every branch taken here sets the result to true.
    */
   private boolean checkLegacyColumns(Connection connection) throws Exception {
      boolean changes = false;
      // The first two blocks add the same column key 14750, with the same properties key -27776,
      // to two different tables (14727 and 14764).
      if (SqlExecutor.getColumnStatus(StringTable.get(14727), StringTable.get(14750)) != 0) {
         changes = this.append(StringTable.get(14727), StringTable.get(14750), StringTable.get(-27776), false) || changes;
      }

      if (SqlExecutor.getColumnStatus(StringTable.get(14764), StringTable.get(14750)) != 0) {
         changes = this.append(StringTable.get(14764), StringTable.get(14750), StringTable.get(-27776), false) || changes;
      }

      boolean applyChanges = false;
      // Both statuses on table 14789 are read before anything is appended, so the decision for
      // this pair is based on the schema as it was before this method changed it.
      int encryptionHints = SqlExecutor.getColumnStatus(StringTable.get(14789), StringTable.get(14812));
      int decryptedColumn = SqlExecutor.getColumnStatus(StringTable.get(14789), StringTable.get(14824));
      // A non-zero status on either column adds both. For example, with encryptionHints 0 and
      // decryptedColumn 1, both appends still run, because the two columns are always added as a
      // pair.
      if (encryptionHints != 0 || decryptedColumn != 0) {
         applyChanges = this.append(StringTable.get(14789), StringTable.get(14812), StringTable.get(-27776), false) || changes;
         changes = this.append(StringTable.get(14789), StringTable.get(14824), StringTable.get(-27776), false) || applyChanges;
      }

      if (SqlExecutor.getColumnStatus(StringTable.get(14833), StringTable.get(14860)) != 0) {
         changes = this.append(StringTable.get(14833), StringTable.get(14860), StringTable.get(-27776), false) || changes;
      }

      if (SqlExecutor.getColumnStatus(StringTable.get(14897), StringTable.get(14915)) != 0) {
         // Assigns the append result straight to changes. Since append returns true or throws,
         // changes is true after this branch runs.
         changes = this.append(StringTable.get(14897), StringTable.get(14915), StringTable.get(-27776), false);
      }

      if (SqlExecutor.getColumnStatus(StringTable.get(14942), StringTable.get(14965)) != 0) {
         // Uses properties key -24472, where the other single-column blocks here use -27776.
         changes = this.append(StringTable.get(14942), StringTable.get(14965), StringTable.get(-24472), false) || changes;
      }

      // The three statuses on table 15022 are read first and then handled together: if any one is
      // non-zero, all three columns are appended in order 15045, 15058, 15069. The properties come
      // from keys 14756, 15097 and 15097, the values getColumnName and getTableName return.
      int firstKey = SqlExecutor.getColumnStatus(StringTable.get(15022), StringTable.get(15045));
      int firstFieldKey = SqlExecutor.getColumnStatus(StringTable.get(15022), StringTable.get(15058));
      int secondFieldKey = SqlExecutor.getColumnStatus(StringTable.get(15022), StringTable.get(15069));
      if (firstKey != 0 || firstFieldKey != 0 || secondFieldKey != 0) {
         applyChanges = this.append(StringTable.get(15022), StringTable.get(15045), StringTable.get(14756), false) || changes;
         applyChanges = this.append(StringTable.get(15022), StringTable.get(15058), StringTable.get(15097), false) || applyChanges;
         changes = this.append(StringTable.get(15022), StringTable.get(15069), StringTable.get(15097), false) || applyChanges;
      }

      return changes;
   }

   /**
    * Runs the add statement only when queryFlag on the check statement returns false. If execute
    * throws, the exception propagates and nothing is logged.
    */
   protected boolean checkUnique(Connection connection) throws Exception {
      boolean changes = false;
      String checkSql = StringTable.get(14546);
      String addSql = StringTable.get(14601);
      if (!SqlExecutor.queryFlag(checkSql)) {
         SqlExecutor.execute(addSql);
         logger.info(StringTable.get(14702));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Uses three kinds of step. Two index creations depend on hasRows returning false. Two upgrade
    * statements are simply attempted, each in its own try block. A final index is created when
    * queryFlag returns false. Statements that throw inside a try do not stop the method; the ones
    * outside a try propagate to the caller.
    */
   protected boolean checkIndexRows(Connection connection) throws Exception {
      boolean changes = false;
      String createReportLevelIndexCheck = StringTable.get(13612);
      String createReportElementConditionIndexCheck = StringTable.get(13647);
      String mvccCheckSql = StringTable.get(13687);
      String createReportLevelIndex = StringTable.get(-24761);
      String createReportElementConditionIndex = StringTable.get(-24532);
      String upgradeIndexToMVCCIndex = StringTable.get(14138);
      String upgradeIndexToMVCCIndex2 = StringTable.get(14205);
      String createMvccIndex = StringTable.get(14248);
      if (!SqlExecutor.hasRows(createReportLevelIndexCheck)) {
         SqlExecutor.execute(createReportLevelIndex);
         logger.info(StringTable.get(14302));
         changes = true;
      }

      if (!SqlExecutor.hasRows(createReportElementConditionIndexCheck)) {
         SqlExecutor.execute(createReportElementConditionIndex);
         logger.info(StringTable.get(14377));
         changes = true;
      }

      // upgraded is assigned only on the success path of each try, so a failing upgrade statement
      // leaves changes as it was and does not log its message.
      boolean upgraded;
      try {
         SqlExecutor.execute(upgradeIndexToMVCCIndex);
         logger.info(StringTable.get(14434));
         upgraded = true;
         changes = upgraded || changes;
      } catch (Exception e) {
         ;
      }

      try {
         SqlExecutor.execute(upgradeIndexToMVCCIndex2);
         logger.info(StringTable.get(14471));
         upgraded = true;
         changes = upgraded || changes;
      } catch (Exception e) {
         ;
      }

      // This check runs after both upgrade attempts, so its probe sees the schema as those
      // statements left it.
      if (!SqlExecutor.queryFlag(mvccCheckSql)) {
         SqlExecutor.execute(createMvccIndex);
         logger.info(StringTable.get(14500));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Executes the trigger DDL at key -24819 only when the probe at 13453 returns no rows, and
    * returns true only in that case.
    */
   protected boolean checkTriggers(Connection connection) throws Exception {
      boolean changes = false;
      String triggerQuery = StringTable.get(13453);
      String ddlTrigger = StringTable.get(-24819);
      if (!SqlExecutor.hasRows(triggerQuery)) {
         SqlExecutor.execute(ddlTrigger);
         logger.info(StringTable.get(13558));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Runs in three phases. First, five creations, each run when its hasRows probe finds nothing.
    * Then one unconditional statement inside a try. Then four transform statements, each run when
    * its queryFlag probe returns false. The unconditional statement counts as a change whenever it
    * succeeds, so a database where it keeps succeeding reports a change on every run.
    */
   protected boolean checkSequenceRows(Connection connection) throws Exception {
      boolean changes = false;
      String createSequenceQuery = StringTable.get(11229);
      String createSequenceAction = StringTable.get(-25619);
      String createSurveyIdSeqQuery = StringTable.get(11340);
      String createSurveyIdSeqAction = StringTable.get(-24899);
      String createSurveyPageIdSeqQuery = StringTable.get(11372);
      String createSurveyPageIdSeqAction = StringTable.get(-25558);
      String createSurveyQuestionIdSeqQuery = StringTable.get(11405);
      String createSurveyQuestionIdSeqAction = StringTable.get(-25367);
      String createSurveyAnswerIdSeqQuery = StringTable.get(11437);
      String createSurveyAnswerIdSeqAction = StringTable.get(-25139);
      String createSurveyIdSeqTransformQuery = StringTable.get(11471);
      String createSurveyIdSeqTransformAction = StringTable.get(12761);
      String createSequenceAltarTransformQuery = StringTable.get(11516);
      String createSequenceAltarTransformAction = StringTable.get(12815);
      String createSurveyQuestionIdSeqTransformQuery = StringTable.get(11561);
      String createSurveyQuestionIdSeqTransformAction = StringTable.get(12869);
      String createSurveyAnswerIdSeqTransformQuery = StringTable.get(11606);
      String createSurveyAnswerIdSeqTransformAction = StringTable.get(11661);
      String createSequenceHighestAllocatedNumberValueActionString = StringTable.get(12698);
      // The first probe and action cover the statement at key 11229; the four probes after it each
      // pair with their own creation statement in the same order.
      if (!SqlExecutor.hasRows(createSequenceQuery)) {
         SqlExecutor.execute(createSequenceAction);
         logger.info(StringTable.get(12923));
         changes = true;
      }

      if (!SqlExecutor.hasRows(createSurveyIdSeqQuery)) {
         SqlExecutor.execute(createSurveyIdSeqAction);
         logger.info(StringTable.get(12980));
         changes = true;
      }

      if (!SqlExecutor.hasRows(createSurveyPageIdSeqQuery)) {
         SqlExecutor.execute(createSurveyPageIdSeqAction);
         logger.info(StringTable.get(13075));
         changes = true;
      }

      if (!SqlExecutor.hasRows(createSurveyQuestionIdSeqQuery)) {
         SqlExecutor.execute(createSurveyQuestionIdSeqAction);
         logger.info(StringTable.get(13116));
         changes = true;
      }

      if (!SqlExecutor.hasRows(createSurveyAnswerIdSeqQuery)) {
         SqlExecutor.execute(createSurveyAnswerIdSeqAction);
         logger.info(StringTable.get(18732));
         changes = true;
      }

      try {
         // Attempted every time this method runs, with no probe; if it throws, the exception is
         // swallowed below and neither the log line nor the change flag is recorded.
         SqlExecutor.execute(createSequenceHighestAllocatedNumberValueActionString);
         logger.info(StringTable.get(13222));
         changes = true;
      } catch (Exception e) {
         ;
      }

      // The transform steps come after the creation steps so that each transform probe runs
      // against the objects created above.
      if (!SqlExecutor.queryFlag(createSurveyIdSeqTransformQuery)) {
         SqlExecutor.execute(createSurveyIdSeqTransformAction);
         logger.info(StringTable.get(13256));
         changes = true;
      }

      if (!SqlExecutor.queryFlag(createSequenceAltarTransformQuery)) {
         SqlExecutor.execute(createSequenceAltarTransformAction);
         logger.info(StringTable.get(13309));
         changes = true;
      }

      if (!SqlExecutor.queryFlag(createSurveyQuestionIdSeqTransformQuery)) {
         SqlExecutor.execute(createSurveyQuestionIdSeqTransformAction);
         logger.info(StringTable.get(13361));
         changes = true;
      }

      if (!SqlExecutor.queryFlag(createSurveyAnswerIdSeqTransformQuery)) {
         SqlExecutor.execute(createSurveyAnswerIdSeqTransformAction);
         logger.info(StringTable.get(13415));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Seeds user rows. The admin check comes first, then the super-admin check, both gated on
    * hasRows finding nothing, and last the unregistered-user row, gated on queryFlag returning
    * false. If any execute throws, the steps after it are skipped.
    */
   protected boolean checkUsers(Connection connection) throws Exception {
      boolean changes = false;
      String adminCheckSql = StringTable.get(10452);
      String superAdminCheckSql = StringTable.get(10495);
      String unregisteredUserCheckSql = StringTable.get(10533);
      String createSuperAdminSql = StringTable.get(-25837);
      String createAdminSql = StringTable.get(17654);
      String createUnregisteredUserSql = StringTable.get(10978);
      if (!SqlExecutor.hasRows(adminCheckSql)) {
         SqlExecutor.execute(createAdminSql);
         logger.info(StringTable.get(11032));
         changes = true;
      }

      if (!SqlExecutor.hasRows(superAdminCheckSql)) {
         SqlExecutor.execute(createSuperAdminSql);
         logger.info(StringTable.get(11092));
         changes = true;
      }

      if (!SqlExecutor.queryFlag(unregisteredUserCheckSql)) {
         SqlExecutor.execute(createUnregisteredUserSql);
         logger.info(StringTable.get(11171));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Each hasRows probe gates a statement whose variable name does not match it: checkSQL gates
    * createType, setupSQL gates create, and createSQL gates procedure. The three optional
    * statements are attempted without a probe and their failures are swallowed. The flag action
    * runs last, when queryFlag returns false.
    */
   protected boolean checkProcedures(Connection connection) throws Exception {
      boolean changes = false;
      String checkSQL = StringTable.get(8464);
      String setupSQL = StringTable.get(8503);
      String createSQL = StringTable.get(8542);
      String tableCheckSQL = StringTable.get(8573);
      String rowCheckSQL = StringTable.get(8609);
      String helperCheckSQL = StringTable.get(8632);
      String flagCheckSQL = StringTable.get(8669);
      String procedure = StringTable.get(-26570);
      String createTable = StringTable.get(-26438);
      String insertRows = StringTable.get(-26335);
      String helperCreate = StringTable.get(-26159);
      String optionalStatement = StringTable.get(9611);
      String optionalStatement2 = StringTable.get(9672);
      String optionalStatement3 = StringTable.get(9745);
      String createType = StringTable.get(-25952);
      String create = StringTable.get(-25897);
      String flagAction = StringTable.get(9910);
      // createType runs before create and procedure, so whatever these statements define comes
      // before the statements that follow.
      if (!SqlExecutor.hasRows(checkSQL)) {
         SqlExecutor.execute(createType);
         logger.info(StringTable.get(9964));
         changes = true;
      }

      if (!SqlExecutor.hasRows(setupSQL)) {
         SqlExecutor.execute(create);
         logger.info(StringTable.get(10020));
         changes = true;
      }

      if (!SqlExecutor.hasRows(createSQL)) {
         SqlExecutor.execute(procedure);
         logger.info(StringTable.get(10076));
         changes = true;
      }

      if (!SqlExecutor.hasRows(tableCheckSQL)) {
         SqlExecutor.execute(createTable);
         logger.info(StringTable.get(10115));
         changes = true;
      }

      if (!SqlExecutor.hasRows(rowCheckSQL)) {
         SqlExecutor.execute(insertRows);
         logger.info(StringTable.get(10159));
         changes = true;
      }

      if (!SqlExecutor.hasRows(helperCheckSQL)) {
         SqlExecutor.execute(helperCreate);
         logger.info(StringTable.get(10190));
         changes = true;
      }

      // Counts as a change whenever it succeeds, so if it keeps succeeding on every run, this
      // method keeps reporting a change.
      try {
         SqlExecutor.execute(optionalStatement);
         logger.info(StringTable.get(10301));
         changes = true;
      } catch (Exception e) {
         ;
      }

      try {
         SqlExecutor.execute(optionalStatement2);
         logger.info(StringTable.get(10333));
         changes = true;
      } catch (Exception e) {
         ;
      }

      try {
         SqlExecutor.execute(optionalStatement3);
         logger.info(StringTable.get(10370));
         changes = true;
      } catch (Exception e) {
         ;
      }

      // Checked after all the optional statements, so its probe sees their effects.
      if (!SqlExecutor.queryFlag(flagCheckSQL)) {
         SqlExecutor.execute(flagAction);
         logger.info(StringTable.get(10395));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Creates two attribute tables from literal DDL when their probes return no rows, then attempts
    * three optional statements whose failures are ignored, then runs two flag actions, each gated
    * on its own queryFlag probe.
    */
   protected boolean checkGrants(Connection connection) throws Exception {
      boolean changes = false;
      String createTableSQL = StringTable.get(7202);
      String createAttributeSQL = StringTable.get(7236);
      String firstFlagCheck = StringTable.get(7277);
      String secondFlagCheck = StringTable.get(7322);
      // Literal DDL, not a StringTable entry. It defines OPS_ReportAttribute with a bigint
      // ReportAttributeId primary key, a required 30-character AttributeName, nullable string,
      // long, text and double value columns, and a required ReportId.
      String createTable = "CREATE TABLE OPS_ReportAttribute( \tReportAttributeId bigint not null, \tAttributeName varchar(30) not null, \tStringValue varchar(255) null, \tLongValue bigint null, \tBigTextValue text null, \tFloatValue double null, \tReportId bigint not null, \tprimary key (ReportAttributeId)  )";
      // Same layout as the table above, for OPS_ReportElementAttribute, with an extra required
      // ReportElementId next to ReportId.
      String createAttribute = "CREATE TABLE OPS_ReportElementAttribute( \tReportElementAttributeId bigint not null, \tAttributeName varchar(30) not null, \tStringValue varchar(255) null, \tLongValue bigint null, \tBigTextValue text null, \tFloatValue double null, \tReportElementId bigint not null, \tReportId bigint not null, \tprimary key (ReportElementAttributeId)  )";
      String optionalStatement = StringTable.get(7738);
      String optionalStatement2 = StringTable.get(7796);
      String optionalStatement3 = StringTable.get(7868);
      String firstFlagAction = StringTable.get(7947);
      String secondFlagAction = StringTable.get(8001);
      if (!SqlExecutor.hasRows(createTableSQL)) {
         SqlExecutor.execute(createTable);
         logger.info(StringTable.get(8055));
         changes = true;
      }

      if (!SqlExecutor.hasRows(createAttributeSQL)) {
         SqlExecutor.execute(createAttribute);
         logger.info(StringTable.get(8097));
         changes = true;
      }

      // Each optional statement is attempted on every run and counts as a change only if it
      // succeeds; a failure is ignored and the next statement is tried.
      try {
         SqlExecutor.execute(optionalStatement);
         logger.info(StringTable.get(8245));
         changes = true;
      } catch (Exception e) {
         ;
      }

      try {
         SqlExecutor.execute(optionalStatement2);
         logger.info(StringTable.get(8275));
         changes = true;
      } catch (Exception e) {
         ;
      }

      try {
         SqlExecutor.execute(optionalStatement3);
         logger.info(StringTable.get(8312));
         changes = true;
      } catch (Exception e) {
         ;
      }

      // The two flag actions are independent: the second probe runs even when the first action has
      // just executed.
      if (!SqlExecutor.queryFlag(firstFlagCheck)) {
         SqlExecutor.execute(firstFlagAction);
         logger.info(StringTable.get(8349));
         changes = true;
      }

      if (!SqlExecutor.queryFlag(secondFlagCheck)) {
         SqlExecutor.execute(secondFlagAction);
         logger.info(StringTable.get(8403));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Runs the drop statement first, in a try, so a failed drop does not stop the method. It then
    * pairs each probe with an action whose variable name does not match it: lUtf8 gates lTable,
    * lArray gates lIncrement, lVarchar gates lExpression, and lContext gates lColumns.
    */
   protected boolean checkCharsets(Connection connection) throws Exception {
      boolean changes = false;
      String lContext = StringTable.get(6177);
      String lUtf8 = StringTable.get(6139);
      // Literal DDL for OPS_SurveyPageAttribute: a bigint SurveyPageAttributeId primary key, a
      // required 30-character AttributeName, nullable value columns, and required SurveyPageId and
      // SurveyId.
      String lTable = "CREATE TABLE OPS_SurveyPageAttribute( \t\tSurveyPageAttributeId bigint not null, \t\tAttributeName varchar(30) not null, \t\tStringValue varchar(255) null, \t\tLongValue bigint null, \t\tBigTextValue text null, \t\tFloatValue double null, \t\tSurveyPageId bigint not null, \t\tSurveyId bigint not null, \t\tprimary key (SurveyPageAttributeId) )";
      String lIncrement = StringTable.get(6653);
      String lArray = StringTable.get(6257);
      String lVarchar = StringTable.get(6222);
      String lExpression = StringTable.get(6776);
      String lDrop = StringTable.get(-26628);
      String lColumns = StringTable.get(6828);

      // Attempted on every run, before any probe, so the probes that follow see the schema after
      // the drop.
      try {
         SqlExecutor.execute(lDrop);
         logger.info(StringTable.get(6882));
         changes = true;
      } catch (Exception e) {
         ;
      }

      if (!SqlExecutor.hasRows(lUtf8)) {
         SqlExecutor.execute(lTable);
         logger.info(StringTable.get(6924));
         changes = true;
      }

      // lArray and lContext are tested with queryFlag, while lUtf8 and lVarchar are tested with
      // hasRows.
      if (!SqlExecutor.queryFlag(lArray)) {
         SqlExecutor.execute(lIncrement);
         logger.info(StringTable.get(7036));
         changes = true;
      }

      if (!SqlExecutor.hasRows(lVarchar)) {
         SqlExecutor.execute(lExpression);
         logger.info(StringTable.get(7070));
         changes = true;
      }

      if (!SqlExecutor.queryFlag(lContext)) {
         SqlExecutor.execute(lColumns);
         logger.info(StringTable.get(7122));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Nine probes, each gating one statement, followed by four column type repairs. Steps run in
    * code order, not in the order the variables are declared: the index creation comes before the
    * question-condition alter, and that alter comes before the create at key
    * v17CreateQuestionCondTable.
    */
   protected boolean checkCollations(Connection connection) throws Exception {
      boolean changes = false;
      String v17CheckTableString = StringTable.get(25661);
      String v17CheckFilterColumnsString = StringTable.get(25692);
      String v17CheckQuestionConditionString = StringTable.get(25736);
      String v17CheckColumnString = StringTable.get(25772);
      String v17CheckIndexesString = StringTable.get(25814);
      String v17CheckDropIndexesString = StringTable.get(26962);
      String v17CheckDropCondString = StringTable.get(27007);
      String v17CheckDropColumnString = StringTable.get(27052);
      String v17CheckDropInternationalizationColumnString = StringTable.get(27097);
      // Literal DDL for OPS_ReportFilter: a bigint ReportFilterId primary key, a required
      // 100-character name and integer type, nullable bigint start, stop and last-updated values,
      // nullable integer status columns, and a required ReportId.
      String v17CreateFilterTable = "CREATE TABLE OPS_ReportFilter( \tReportFilterId bigint not null, \tReportFilterName varchar(100) not null, \tReportFilterType integer not null, \tStartDate bigint null, \tStopDate bigint null, \tCompletedStatus integer null, \tInvitationStatus integer null, \tLastUpdated bigint null, \tReportId bigint not null,  \tprimary key (ReportFilterId)) ";
      String v17AlterFilterTable = StringTable.get(-27710);
      String v17AlterQuestionCondTable = StringTable.get(-27593);
      // Literal DDL for OPS_QuestionConditionOption: a bigint primary key, nullable integer
      // positions, a nullable text value, two nullable long and two nullable double values, and
      // required QuestionConditionId and QuestionId.
      String v17CreateQuestionCondTable = "CREATE TABLE OPS_QuestionConditionOption(  \tQuestionConditionOptionId bigint not null,  \tPosition1 integer null,  \tPosition2 integer null,  \tTagFieldPosition integer null,  \tTextValue varchar(255) null,  \tLongValue1 bigint null,  \tLongValue2 bigint null,  \tDoubleValue1 double null,  \tDoubleValue2 double null,  \tQuestionConditionId bigint not null,  \tQuestionId bigint not null,  \tprimary key (QuestionConditionOptionId)) ";
      String v17CreateIndexes = StringTable.get(-27353);
      String v17DropTableIndexs = StringTable.get(29073);
      String v17DropTableCond = StringTable.get(29127);
      String v17DropTableColumn = StringTable.get(29181);
      String v17InitializeTable = StringTable.get(29235);
      String v17FixColumnType = StringTable.get(-27257);
      String v17FixColumnType2 = StringTable.get(-27188);
      String v17FixColumnType3 = StringTable.get(-27118);
      String v17FixColumnType4 = StringTable.get(-27039);
      if (!SqlExecutor.hasRows(v17CheckTableString)) {
         SqlExecutor.execute(v17CreateFilterTable);
         logger.info(StringTable.get(29914));
         changes = true;
      }

      if (!SqlExecutor.hasRows(v17CheckFilterColumnsString)) {
         SqlExecutor.execute(v17AlterFilterTable);
         logger.info(StringTable.get(29953));
         changes = true;
      }

      if (!SqlExecutor.hasRows(v17CheckIndexesString)) {
         SqlExecutor.execute(v17CreateIndexes);
         logger.info(StringTable.get(30005));
         changes = true;
      }

      if (!SqlExecutor.hasRows(v17CheckQuestionConditionString)) {
         SqlExecutor.execute(v17AlterQuestionCondTable);
         logger.info(StringTable.get(30048));
         changes = true;
      }

      if (!SqlExecutor.hasRows(v17CheckColumnString)) {
         SqlExecutor.execute(v17CreateQuestionCondTable);
         logger.info(StringTable.get(30092));
         changes = true;
      }

      // The three drop steps are gated by queryFlag returning false, while the
      // internationalization step after them uses hasRows.
      if (!SqlExecutor.queryFlag(v17CheckDropIndexesString)) {
         SqlExecutor.execute(v17DropTableIndexs);
         logger.info(StringTable.get(30756));
         changes = true;
      }

      if (!SqlExecutor.queryFlag(v17CheckDropCondString)) {
         SqlExecutor.execute(v17DropTableCond);
         logger.info(StringTable.get(30810));
         changes = true;
      }

      if (!SqlExecutor.queryFlag(v17CheckDropColumnString)) {
         SqlExecutor.execute(v17DropTableColumn);
         logger.info(StringTable.get(30864));
         changes = true;
      }

      if (!SqlExecutor.hasRows(v17CheckDropInternationalizationColumnString)) {
         SqlExecutor.execute(v17InitializeTable);
         logger.info(StringTable.get(30918));
         changes = true;
      }

      // Each of the four repairs reads the type of column key -26948 on one table and runs its fix
      // when the value is anything but 8. For example, a reading of 12 on table -26968 runs
      // v17FixColumnType and logs its message. The tables are checked in the order -26968, 22056,
      // 21411, -26721, each with its own fix statement.
      if (SqlExecutor.getColumnType(StringTable.get(-26968), StringTable.get(-26948)) != 8) {
         SqlExecutor.execute(v17FixColumnType);
         logger.info(StringTable.get(-26939));
         changes = true;
      }

      if (SqlExecutor.getColumnType(StringTable.get(22056), StringTable.get(-26948)) != 8) {
         SqlExecutor.execute(v17FixColumnType2);
         logger.info(StringTable.get(-26870));
         changes = true;
      }

      if (SqlExecutor.getColumnType(StringTable.get(21411), StringTable.get(-26948)) != 8) {
         SqlExecutor.execute(v17FixColumnType3);
         logger.info(StringTable.get(-26800));
         changes = true;
      }

      if (SqlExecutor.getColumnType(StringTable.get(-26721), StringTable.get(-26948)) != 8) {
         SqlExecutor.execute(v17FixColumnType4);
         logger.info(StringTable.get(-26699));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Creates the system attribute table from literal DDL when its probe returns no rows, then
    * makes three further changes. Two pairs are named out of step:
    * systemInfoTableCheckPrimaryKeyIdSql gates dropSystemInfoTableNullSql, and
    * systemInfoTableCheckAddPrimaryKeySql gates systemInfoTableAddPrimaryKeyIdSql.
    */
   protected boolean checkSettings(Connection connection) throws Exception {
      boolean changes = false;
      String systemInfoSettingsCheckSql = StringTable.get(24622);
      String systemInfoTableCheckSql = StringTable.get(24799);
      String systemInfoTableCheckPrimaryKeyIdSql = StringTable.get(24844);
      String systemInfoTableCheckAddPrimaryKeySql = StringTable.get(24880);
      // Literal DDL for OPS_SystemAttribute: a BIGINT SystemAttributeId primary key, a required
      // 30-character AttributeName, nullable string, long, text and double values, and a required
      // SystemInfoId.
      String createSystemInfoAttribute = "CREATE TABLE OPS_SystemAttribute(\t\tSystemAttributeId BIGINT NOT NULL,\t\tAttributeName VARCHAR(30) NOT NULL,\t\tStringValue VARCHAR(255) NULL,\t\tLongValue BIGINT NULL,\t\tBigTextValue text NULL,\t\tFloatValue double NULL,\t\tSystemInfoId BIGINT NOT NULL,\t\tprimary key (SystemAttributeId)\t)";
      String updateSystemInfoTableSql = StringTable.get(25211);
      String dropSystemInfoTableNullSql = StringTable.get(25265);
      String systemInfoTableAddPrimaryKeyIdSql = StringTable.get(25318);
      if (!SqlExecutor.hasRows(systemInfoSettingsCheckSql)) {
         SqlExecutor.execute(createSystemInfoAttribute);
         logger.info(StringTable.get(25375));
         changes = true;
      }

      if (!SqlExecutor.queryFlag(systemInfoTableCheckSql)) {
         SqlExecutor.execute(updateSystemInfoTableSql);
         logger.info(StringTable.get(25497));
         changes = true;
      }

      // The statement behind the null-handling drop runs before the primary key statement, because
      // the probes are checked in this order.
      if (!SqlExecutor.hasRows(systemInfoTableCheckPrimaryKeyIdSql)) {
         SqlExecutor.execute(dropSystemInfoTableNullSql);
         logger.info(StringTable.get(25551));
         changes = true;
      }

      if (!SqlExecutor.hasRows(systemInfoTableCheckAddPrimaryKeySql)) {
         SqlExecutor.execute(systemInfoTableAddPrimaryKeyIdSql);
         logger.info(StringTable.get(25604));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Runs up to three statements, each when its hasRows probe returns no rows. The first probe is
    * the variable named textSearchExtensionActionSql; it is used as a check here, not executed as
    * an action.
    */
   protected boolean checkExtensions(Connection connection) throws Exception {
      boolean changes = false;
      String textSearchExtensionActionSql = StringTable.get(24177);
      String textSearchExtensionCheckSql = StringTable.get(24212);
      String ddextensionsCheckSql = StringTable.get(24252);
      String ddTextSearch = StringTable.get(24292);
      String ddTextAnalyzer = StringTable.get(24344);
      String ddExtension = StringTable.get(24400);
      if (!SqlExecutor.hasRows(textSearchExtensionActionSql)) {
         SqlExecutor.execute(ddTextSearch);
         logger.info(StringTable.get(24456));
         changes = true;
      }

      if (!SqlExecutor.hasRows(textSearchExtensionCheckSql)) {
         SqlExecutor.execute(ddTextAnalyzer);
         logger.info(StringTable.get(24508));
         changes = true;
      }

      if (!SqlExecutor.hasRows(ddextensionsCheckSql)) {
         SqlExecutor.execute(ddExtension);
         logger.info(StringTable.get(24565));
         changes = true;
      }

      if (!changes) {
         logger.info(StringTable.get(7180));
      }

      return changes;
   }

   /**
    * Builds ALTER-style text by joining prefix 5326, the table name, fragment 15793, the column
    * name, separator 1594 and the type. The names are inserted exactly as given. Returns true on
    * success; a failing execute propagates as an exception, and nothing is logged in that case.
    */
   protected boolean addColumn(String tableName, String columnName, String type) throws Exception {
      SqlExecutor.execute(StringTable.get(5326) + tableName + StringTable.get(15793) + columnName + StringTable.get(1594) + type);
      logger.info(StringTable.get(6104) + columnName + StringTable.get(6115) + tableName + StringTable.get(5262));
      return true;
   }

   /**
    * Builds the statement from prefix 6092, the type, fragment 5205 and the object name. Any
    * failure is caught, so a missing object makes this return false instead of throwing. For
    * example, if execute throws, changes stays false and no log line is written.
    */
   protected boolean dropObject(String objectName, String type) throws Exception {
      boolean changes = false;
      String sql = StringTable.get(6092) + type + StringTable.get(5205) + objectName;

      try {
         SqlExecutor.execute(sql);
         logger.info(StringTable.get(5316) + type + StringTable.get(6081) + objectName + StringTable.get(4912));
         changes = true;
      } catch (Exception e) {
         ;
      }

      return changes;
   }

   /**
    * Uses the same prefix 5326 as addColumn and append, followed by fragment 15774 and the new
    * name. Failures are swallowed and give false, so callers can try a rename that may already
    * have been done.
    */
   protected boolean renameObject(String objectName, String newName) throws Exception {
      boolean changes = false;
      String sql = StringTable.get(5326) + objectName + StringTable.get(15774) + newName;

      try {
         SqlExecutor.execute(sql);
         logger.info(StringTable.get(5413) + newName + StringTable.get(6081) + objectName + StringTable.get(4912));
         changes = true;
      } catch (Exception e) {
         ;
      }

      return changes;
   }

   /**
    * Uses prefix 15760, where the other helpers use 5326, and has no catch: a failing statement
    * reaches the caller, and the method returns true only when execute succeeds.
    */
   protected boolean alterObject(String objectName, String alterExpression) throws Exception {
      SqlExecutor.execute(StringTable.get(15760) + objectName + StringTable.get(5893) + alterExpression);
      logger.info(StringTable.get(4902) + objectName + StringTable.get(5846) + alterExpression);
      return true;
   }

   /**
    * Reports whether a column's nullability, as read from the result of query key -27727 plus the
    * table name, matches the nullable argument. It opens its own connection from
    * ConnectionPoolManager and reads column 2 as an integer and column 3 as the column name. It
    * returns false when no row has that name.
    */
   protected boolean setColumnFlag(String tableName, String columnName, boolean nullable) throws Exception {
      String query = StringTable.get(-27727) + tableName;
      Connection connection = null;
      PreparedStatement statement = null;
      ResultSet rs = null;

      try {
         // The connection comes from the pool, not from any caller, so this method owns it and
         // closes it in the finally block.
         connection = ConnectionPoolManager.openConnection();
         statement = connection.prepareStatement(query);
         rs = statement.executeQuery();

         boolean propertyNullable;
         // walks the rows until the one describing the column is found
         do {
            // Running out of rows before the name matches means the column is missing, and the
            // method returns false without comparing anything.
            if (!rs.next()) {
               return false;
            }

            // propertyNullable is true when the second column reads 0. Because it is reassigned on
            // every pass, the value left after the loop belongs to the row whose third column
            // matched.
            propertyNullable = rs.getInt(2) == 0;
         } while (!rs.getString(3).equals(columnName));

         // Returns true when the two flags agree. For example, nullable true with a row reading 0
         // gives true; nullable false with a row reading 1 also gives true; any mismatch falls
         // through to false.
         if (nullable && propertyNullable) {
            return true;
         }

         if (!nullable && !propertyNullable) {
            return true;
         }

         return false;
      } catch (Exception e) {
         // Rethrows unchanged; the catch exists only so the finally block is the single place that
         // releases resources.
         throw e;
      } finally {
         // Closes in reverse order of opening and skips anything still null, so a failure in
         // openConnection or prepareStatement still releases whatever was opened. This also runs
         // after the early returns inside the loop.
         if (rs != null) {
            rs.close();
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
    * Builds the statement from prefix 5326, the object name, fragment -27736, then the type twice
    * separated by 1594, then 1594 and the properties. When nullable is false, fragment 5957 is
    * added at the end. Returns true, or throws if execute fails.
    */
   protected boolean append(String objectName, String type, String properties, boolean nullable) throws Exception {
      String sql = StringTable.get(5326) + objectName + StringTable.get(-27736) + type + StringTable.get(1594) + type + StringTable.get(1594) + properties;
      // The suffix is added only for nullable false. Every call in this class passes false, so
      // those statements always carry fragment 5957.
      if (!nullable) {
         sql = sql + StringTable.get(5957);
      }

      SqlExecutor.execute(sql);
      logger.info(StringTable.get(5967) + type + StringTable.get(5978) + objectName + StringTable.get(5983) + properties);
      return true;
   }

   /**
    * Passes the config's name as the object, its title as the type, its base path as the
    * properties and isEnabled as the nullable flag, so the result is whatever append returns.
    */
   protected boolean createTable(SurveyConfig sc) throws Exception {
      return this.append(sc.getName(), sc.getTitle(), sc.getBasePath(), sc.isEnabled());
   }

   /**
    * Passes all five arguments, in the same order, to SqlExecutor.transformColumn and returns its
    * result.
    */
   protected boolean addForeignKey(String objectName, String transformName, String transformDatatype, String name, String tranformTable) throws Exception {
      return SqlExecutor.transformColumn(objectName, transformName, transformDatatype, name, tranformTable);
   }

   static {
      // Runs once when the class loads and sets the shared logger from key 3831.
      logger = Logger.getLogger(StringTable.get(3831));
   }
}
