/*
 * Brings a database schema to the expected shape by running probe statements and, when one fails
 * or returns no rows, running a matching create or conversion statement. Nearly all SQL text,
 * object names and log messages come from StringTable by numeric key; a few CREATE TABLE
 * statements are written inline. Each check method returns whether it changed anything and logs
 * the message under key 7180 when it did not, and every chain is written as call() || modified so
 * each step runs even after an earlier one reported a change. Column rebuilds go through
 * convertColumn, which copies values row by row into a temporary column over a pooled connection,
 * then drops the original and moves the temporary column into its place. checkSchema runs the
 * superclass check before the column-type patches, while createTables runs its own conversion and
 * nullability fixes before the superclass version.
 */
package app.schema;

import app.strings.StringTable;
import app.survey.store.ConnectionPoolManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

/*
 * Checks if the schema is correct and if not tries to recover it.
 */
public class SchemaVerifier3 extends BaseSchemaCheck {
	/**
	 * One logger shared by every instance, named by the StringTable entry for key 3831. Every
	 * check method logs through it, including the key 7180 message each one writes when it made no
	 * change.
	 */
	private static final Logger	log	= Logger.getLogger( StringTable.get( 3831 ) );
	
	/**
	 * Holds no state of its own; everything the checks need is read from StringTable and
	 * SqlExecutor each time a method runs.
	 */
	public SchemaVerifier3() {
	}
	
	// getters
	
	public String getTablePrefix() {
		// Each getter returns a fixed string looked up from StringTable on every call; nothing is
		// cached.
		return StringTable.get( 15523 );
	}
	
	public String getTableName() {
		// Reads the same key, 14756, as getColumnName, and createTables and fixNullableColumns
		// pass that same key to convertColumn as the new column definition.
		return StringTable.get( 14756 );
	}
	
	public String getColumnName() {
		return StringTable.get( 14756 );
	}
	
	public String getIndexName() {
		return StringTable.get( -14352 );
	}
	
	public String getForeignKeyName() {
		return StringTable.get( -27751 );
	}
	
	public String getColumnType() {
		// Supplies the column definition that convertColumnType passes to convertColumn when a
		// column reports VARCHAR.
		return StringTable.get( 24105 );
	}
	
	// override from super class
	
	protected boolean checkSchema(Connection conn) throws Exception {
		// The superclass check runs first, so its changes are in place before the type patches
		// below read column types.
		boolean modified = super.checkSchema(conn);
		// applyPatches sits before the || so it always runs; with modified first, a true result
		// from the superclass would short-circuit and skip every patch.
		modified = applyPatches(conn) || modified;
		
		if( !modified ) {
			// Logged only when neither the superclass nor the patches reported a change.
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	private boolean applyPatches(Connection conn) throws Exception {
		// Each line below is one patch naming a table, an optional key column and a column, all as
		// StringTable keys. The result is ORed after the call, so every patch runs even once one
		// has reported a change; an exception from any of them stops the remaining patches and
		// reaches checkSchema.
		boolean modified = false;
		
		modified = convertColumnType( StringTable.get( -24451 ), StringTable.get( -24380 ), StringTable.get( -14793 ) ) || modified;
		modified = convertColumnType( StringTable.get( 20720 ), StringTable.get( 20705 ), StringTable.get( -14793 ) ) || modified;
		modified = convertColumnType( StringTable.get( 20133 ), StringTable.get( 20116 ), StringTable.get( -14793 ) ) || modified;
		modified = convertColumnType( StringTable.get( -24330 ), StringTable.get( -14781 ), StringTable.get( -14793 ) ) || modified;
		modified = convertColumnType( StringTable.get( 19595 ), StringTable.get( 19580 ), StringTable.get( -14793 ) ) || modified;
		modified = convertColumnType( StringTable.get( -24214 ), StringTable.get( -24231 ), StringTable.get( -14765 ) ) || modified;
		
		// Several lines repeat the same table and key column with a different column, as on the
		// next pair; each column is checked and converted separately, and each conversion scans
		// the whole table again.
		modified = convertColumnType( StringTable.get( 15157 ), StringTable.get( 15174 ), StringTable.get( 15189 ) ) || modified;
		
		modified = convertColumnType( StringTable.get( -24170 ), StringTable.get( -24046 ), StringTable.get( -14757 ) ) || modified;
		modified = convertColumnType( StringTable.get( -24170 ), StringTable.get( -24046 ), StringTable.get( -14739 ) ) || modified;
		
		modified = convertColumnType( StringTable.get( -14723 ), StringTable.get( -14704 ), StringTable.get( -14693 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15206 ), StringTable.get( 15117 ), StringTable.get( -14679 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15206 ), StringTable.get( 15117 ), StringTable.get( 15219 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15206 ), StringTable.get( 15117 ), StringTable.get( 15230 ) ) || modified;
		
		modified = convertColumnType( StringTable.get( -24015 ), StringTable.get( -14666 ), StringTable.get( 15324 ) ) || modified;
		
		modified = convertColumnType( StringTable.get( -22767 ), StringTable.get( -14646 ), StringTable.get( -14628 ) ) || modified;
		modified = convertColumnType( StringTable.get( -23161 ), StringTable.get( -23102 ), StringTable.get( -14793 ) ) || modified;
		// A null key column sends a VARCHAR conversion down convertColumn's unkeyed path, where
		// the update condition is built from the column itself; the LONGVARCHAR path ignores the
		// key column either way.
		modified = convertColumnType( StringTable.get( -23885 ), null, StringTable.get( -14616 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15240 ), StringTable.get( 15251 ), StringTable.get( 15260 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15240 ), StringTable.get( 15251 ), StringTable.get( 15272 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15240 ), StringTable.get( 15251 ), StringTable.get( 15279 ) ) || modified;
		
		modified = convertColumnType( StringTable.get( 15286 ), StringTable.get( 15306 ), StringTable.get( 15324 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15337 ), StringTable.get( 15355 ), StringTable.get( 15260 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15371 ), StringTable.get( 15398 ), StringTable.get( 15324 ) ) || modified;
		
		modified = convertColumnType( StringTable.get( -23662 ), null, StringTable.get( -14605 ) ) || modified;
		modified = convertColumnType( StringTable.get( -23362 ), StringTable.get( -14595 ), StringTable.get( 15324 ) ) || modified;
		
		modified = convertColumnType( StringTable.get( -22794 ), StringTable.get( -14577 ), StringTable.get( -14628 ) ) || modified;
		modified = convertColumnType( StringTable.get( -22945 ), StringTable.get( -14561 ), StringTable.get( 15324 ) ) || modified;
		modified = convertColumnType( StringTable.get( -23218 ), StringTable.get( -14539 ), StringTable.get( 15324 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15423 ), StringTable.get( 15441 ), StringTable.get( 15324 ) ) || modified;
		modified = convertColumnType( StringTable.get( 15457 ), StringTable.get( 15471 ), StringTable.get( 15324 ) ) || modified;
		modified = convertColumnType( StringTable.get( -14521 ), StringTable.get( -14494 ), StringTable.get( -14469 ) ) || modified;
		modified = convertColumnType( StringTable.get( -14459 ), StringTable.get( -14438 ), StringTable.get( -14419 ) ) || modified;
		modified = convertColumnType( StringTable.get( -14459 ), StringTable.get( -14438 ), StringTable.get( -14410 ) ) || modified;
		modified = convertColumnType( StringTable.get( -14402 ), StringTable.get( -14376 ), StringTable.get( 15324 ) ) || modified;
		
		return modified;
	}
	
	private boolean convertColumnType(String table, String keyColumn, String column) throws Exception {
		// The result is matched against java.sql.Types constants, so the branch follows the
		// column's reported JDBC type; a column whose type matches neither converting case is left
		// alone and reported as unchanged.
		switch( SqlExecutor.getColumnType2( table, column ) ) {
			case Types.LONGVARCHAR: {
				// LONGVARCHAR columns are changed in place with four statements, each starting
				// with the prefix under key 5326 and the table name; the two middle statements
				// also name the column, and the key column plays no part here.
				String statement1 = StringTable.get( 5326 ) + table + StringTable.get( -14891 );
				String statement2 = StringTable.get( 5326 ) + table + StringTable.get( -14880 ) + column
							+ StringTable.get( -14870 ) + column + StringTable.get( -14857 );
				String statement3 = StringTable.get( 5326 ) + table + StringTable.get( -14826 ) + column
							+ StringTable.get( -14812 );
				String statement4 = StringTable.get( 5326 ) + table + StringTable.get( -14802 );
				// The four statements run in this fixed order; if one throws, the ones before it
				// stay applied and the rest are skipped.
				SqlExecutor.execute( statement1 );
				SqlExecutor.execute( statement2 );
				SqlExecutor.execute( statement3 );
				SqlExecutor.execute( statement4 );
				// Reports a change without inspecting what the statements did.
				return true;
			}
			case Types.VARCHAR: {
				// Any nonzero getNullable result counts as nullable and becomes convertColumn's
				// defaultNull, so a zero result makes convertColumn run its extra statement after
				// the swap. valueType 2 reads each value with getString and updateMode 2 is handed
				// to SqlExecutor with each update.
				boolean nullable = SqlExecutor.getNullable( table, column ) != 0;
				// copy the values into a column of the new type
				convertColumn( table, keyColumn, column, getColumnType(), 2, 2, nullable );
				return true;
			}
			// CLOB columns, like every type not listed, return false, meaning this patch made no
			// change.
			case Types.CLOB:
				return false;
			default:
				return false;
		}
	}
	
	// override the superclass method
	// converts the column when it is not of type NUMERIC
	protected boolean createTables(Connection conn) throws Exception {
		boolean modified = false;
		// Compared with Types.NUMERIC, so the conversion below repeats on every call until the
		// column reports NUMERIC, and later runs then skip it.
		if( SqlExecutor.getColumnType2( StringTable.get( 15104 ), StringTable.get( 15117 ) ) != Types.NUMERIC ) {
			// The object under key 15128 is dropped before the column is rebuilt and applied again
			// through tryAlterSchema afterward; dropObject catches its own failure, so a failed
			// drop does not stop the conversion.
			dropObject( StringTable.get( 15104 ), StringTable.get( 15128 ) );
			// Keyed copy using key column 15146, reading values as strings (valueType 2) with
			// updateMode 1, and defaultNull false so convertColumn also runs its extra statement
			// on the rebuilt column.
			convertColumn( StringTable.get( 15104 ), StringTable.get( 15146 ), StringTable.get( 15117 ),
							StringTable.get( 14756 ), 2, 1, false );
			SqlExecutor.tryAlterSchema( StringTable.get( 15128 ), StringTable.get( 15104 ), StringTable.get( 15117 ) );
			// Set without looking at tryAlterSchema's result, because the column rebuild above has
			// already changed the schema.
			modified = true;
		}
		
		// This class's nullability fixes run before the superclass createTables, and each call
		// sits before its || so neither is skipped by an earlier true.
		modified = fixNullableColumns( conn ) || modified;
		modified = super.createTables( conn ) || modified;
		
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	/**
	 * Rebuilds columns whose getNullable result is nonzero, mostly with definition 14756,
	 * valueType 1 and defaultNull false. convertColumn returns true whenever it finishes, so any
	 * branch that runs sets modified; with valueType 1 a SQL NULL read through getLong comes back
	 * as 0 and is copied as the string "0".
	 */
	private boolean fixNullableColumns(Connection conn) throws Exception {
		boolean modified = false;
		
		if( SqlExecutor.getNullable( StringTable.get( 14727 ), StringTable.get( 14750 ) ) != 0 ) {
			modified = convertColumn( StringTable.get( 14727 ), null, StringTable.get( 14750 ),
										StringTable.get( 14756 ), 1, 1, false ) || modified;
		}
		if( SqlExecutor.getNullable( StringTable.get( 14764 ), StringTable.get( 14750 ) ) != 0 ) {
			modified = convertColumn( StringTable.get( 14764 ), null, StringTable.get( 14750 ),
										StringTable.get( 14756 ), 1, 1, false ) || modified;
		}
		// Both flags are read before either conversion; if either column reports nullable, both
		// columns are rebuilt, including one that already reported zero.
		boolean nullableColumn1 = SqlExecutor.getNullable( StringTable.get( 14789 ), 
																StringTable.get( 14812 ) ) != 0;
		boolean nullableColumn2 = SqlExecutor.getNullable( StringTable.get( 14789 ), 
																StringTable.get( 14824 ) ) != 0;
		if( nullableColumn1 || nullableColumn2 ) {
			modified = convertColumn( StringTable.get( 14789 ), null, StringTable.get( 14812 ),
										StringTable.get( 14756 ), 1, 1, false )
						|| modified;
			modified = convertColumn( StringTable.get( 14789 ), null, StringTable.get( 14824 ),
										StringTable.get( 14756 ), 1, 1, false )
						|| modified;
		}
		if( SqlExecutor.getNullable( StringTable.get( 14833 ), StringTable.get( 14860 ) ) != 0 ) {
			// This table passes a key column, so rows are copied one by one by key, and a long
			// copy may reopen its connection partway through.
			modified = convertColumn( StringTable.get( 14833 ), StringTable.get( 14872 ),
										StringTable.get( 14860 ), StringTable.get( 14756 ), 1,
										1, false ) || modified;
		}
		if( SqlExecutor.getNullable( StringTable.get( 14897 ), StringTable.get( 14915 ) ) != 0 ) {
			modified = convertColumn( StringTable.get( 14897 ), StringTable.get( 14926 ),
										StringTable.get( 14915 ), StringTable.get( 14756 ), 1,
										1, false ) || modified;
		}
		if( SqlExecutor.getNullable( StringTable.get( 14942 ), StringTable.get( 14965 ) ) != 0 ) {
			// Unlike the other columns here, this one is rebuilt with definition -14905, read as
			// strings (valueType 2) and updated with mode 2.
			modified = convertColumn( StringTable.get( 14942 ), StringTable.get( 14978 ),
										StringTable.get( 14965 ), StringTable.get( -14905 ), 2,
										2, false ) || modified;
		}
		// Same pattern as above with three columns: all three flags are read first, and any one
		// nullable column rebuilds all three in turn, each with its own full table scan.
		boolean nullableColumn3 = SqlExecutor.getNullable( StringTable.get( 15022 ), 
																StringTable.get( 15045 ) ) != 0;
		boolean nullableColumn4 = SqlExecutor.getNullable( StringTable.get( 15022 ), 
																StringTable.get( 15058 ) ) != 0;
		boolean nullableColumn5 = SqlExecutor.getNullable( StringTable.get( 15022 ), 
																StringTable.get( 15069 ) ) != 0;
		if( nullableColumn3 || nullableColumn4 || nullableColumn5 ) {
			modified = convertColumn( StringTable.get( 15022 ), null, StringTable.get( 15045 ),
										StringTable.get( 14756 ), 1, 1, false )
						|| modified;
			modified = convertColumn( StringTable.get( 15022 ), null, StringTable.get( 15058 ),
										StringTable.get( 14756 ), 1, 1, false )
						|| modified;
			modified = convertColumn( StringTable.get( 15022 ), null, StringTable.get( 15069 ),
										StringTable.get( 14756 ), 1, 1, false )
						|| modified;
		}
		return modified;
	}
	
	// override the method
	protected boolean checkViews(Connection conn) throws Exception {
		boolean modified = false;
		// The create runs only when the query returns no rows, so a run where the query already
		// returns rows changes nothing.
		String query = StringTable.get( 14546 );
		String create = StringTable.get( 14601 );
		
		if( !SqlExecutor.hasRows( query ) ) {
			SqlExecutor.execute( create );
			log.info( StringTable.get( 14702 ) );
			modified = true;
		}
		
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	protected boolean checkIndexRows(Connection conn) throws Exception {
		boolean modified = false;
		
		String checkQuery1 = StringTable.get( 13612 );
		String checkQuery2 = StringTable.get( 13647 );
		String checkQuery3 = StringTable.get( -15418 );
		String checkQuery4 = StringTable.get( -15341 );
		String checkQuery5 = StringTable.get( -15251 );
		String checkQuery6 = StringTable.get( 13687 );
		
		String createStatement1 = StringTable.get( -15169 );
		String createStatement2 = StringTable.get( 13951 );
		String createStatement3 = StringTable.get( -14966 );
		String createStatement4 = StringTable.get( 14138 );
		String createStatement5 = StringTable.get( 14205 );
		String createStatement6 = StringTable.get( 14248 );
		
		// A false result from either tryExecute or hasRows triggers the create in the same block.
		// The probes run in the written order, not the numbered one: checkQuery3 is tested before
		// checkQuery2, and each probe pairs with the create inside its own block rather than the
		// one with the same number.
		if( !SqlExecutor.tryExecute( checkQuery1 ) ) {
			// If a create throws, this method ends there and the checks after it do not run.
			SqlExecutor.execute( createStatement1 );
			log.info( StringTable.get( 14302 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery3 ) ) {
			SqlExecutor.execute( createStatement2 );
			log.info( StringTable.get( 14344 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery2 ) ) {
			SqlExecutor.execute( createStatement3 );
			log.info( StringTable.get( 14377 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery4 ) ) {
			SqlExecutor.execute( createStatement4 );
			log.info( StringTable.get( 14434 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery5 ) ) {
			SqlExecutor.execute( createStatement5 );
			log.info( StringTable.get( 14471 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery6 ) ) {
			SqlExecutor.execute( createStatement6 );
			log.info( StringTable.get( 14500 ) );
			modified = true;
		}
		
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		return modified;
	}
	
	protected boolean checkTriggers(Connection conn) throws Exception {
		boolean modified = false;
		String execute = StringTable.get( 13453 );
		String create = StringTable.get( -15477 );
		// A single probe and create; a false from tryExecute leads to one create and one log line.
		if( !SqlExecutor.tryExecute( execute ) ) {
			SqlExecutor.execute( create );
			log.info( StringTable.get( 13558 ) );
			modified = true;
		}
		
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	protected boolean checkSequenceRows(Connection conn) throws Exception {
		boolean modified = false;
		
		String checkQuery1 = StringTable.get( 11229 );
		String createStatement1 = StringTable.get( -16431 );
		String checkQuery2 = StringTable.get( 11340 );
		String createStatement2 = StringTable.get( -16369 );
		String checkQuery3 = StringTable.get( -16320 );
		String checkQuery4 = StringTable.get( -16243 );
		String checkQuery5 = StringTable.get( -16166 );
		String checkQuery6 = StringTable.get( 11372 );
		String checkQuery7 = StringTable.get( 11405 );
		String checkQuery8 = StringTable.get( 11437 );
		String checkQuery9 = StringTable.get( 11471 );
		String checkQuery10 = StringTable.get( 11516 );
		String checkQuery11 = StringTable.get( 11561 );
		String checkQuery12 = StringTable.get( 11606 );
		
		String createStatement3 = StringTable.get( 11661 );
		String createStatement4 = StringTable.get( 11817 );
		String createStatement5 = StringTable.get( 11921 );
		String createStatement6 = StringTable.get( 12032 );
		String createStatement7 = StringTable.get( -16089 );
		String createStatement8 = StringTable.get( -15902 );
		String createStatement9 = StringTable.get( -15712 );
		
		String createStatement10 = StringTable.get( 12761 );
		String createStatement11 = StringTable.get( 12815 );
		String createStatement12 = StringTable.get( 12869 );
		
		// Pairings cross the numbering: checkQuery3 runs createStatement4, checkQuery6 to 8 run
		// createStatement7 to 9, and createStatement3 runs last, paired with checkQuery12.
		if( !SqlExecutor.tryExecute( checkQuery1 ) ) {
			SqlExecutor.execute( createStatement1 );
			log.info( StringTable.get( 12923 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery2 ) ) {
			SqlExecutor.execute( createStatement2 );
			log.info( StringTable.get( 12980 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery3 ) ) {
			SqlExecutor.execute( createStatement4 );
			log.info( StringTable.get( 18699 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery6 ) ) {
			SqlExecutor.execute( createStatement7 );
			log.info( StringTable.get( 13075 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery7 ) ) {
			SqlExecutor.execute( createStatement8 );
			log.info( StringTable.get( 13116 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery8 ) ) {
			SqlExecutor.execute( createStatement9 );
			log.info( StringTable.get( 18732 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery4 ) ) {
			// The debug line is written before the create, so it appears even when the create
			// throws.
			log.debug( StringTable.get( -15517 ) );
			SqlExecutor.execute( createStatement5 );
			
			log.info( StringTable.get( 13156 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery5 ) ) {
			SqlExecutor.execute( createStatement6 );
			log.info( StringTable.get( 13189 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery9 ) ) {
			SqlExecutor.execute( createStatement10 );
			log.info( StringTable.get( 13256 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery10 ) ) {
			SqlExecutor.execute( createStatement11 );
			log.info( StringTable.get( 13309 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery11 ) ) {
			SqlExecutor.execute( createStatement12 );
			log.info( StringTable.get( 13361 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery12 ) ) {
			SqlExecutor.execute( createStatement3 );
			log.info( StringTable.get( 13415 ) );
			modified = true;
		}
		
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		return modified;
	}
	
	protected boolean checkUsers(Connection conn) throws Exception {
		boolean modified = false;
		
		String checkQuery1 = StringTable.get( 10452 );
		String checkQuery2 = StringTable.get( 10495 );
		String checkQuery3 = StringTable.get( -16754 );
		String createStatement1 = StringTable.get( -16677 );
		String createStatement2 = StringTable.get( -16490 );
		String createStatement3 = StringTable.get( 17712 );
		
		// checkQuery1 pairs with createStatement2 and checkQuery2 with createStatement1, crossed
		// relative to their numbers.
		if( !SqlExecutor.tryExecute( checkQuery1 ) ) {
			SqlExecutor.execute( createStatement2 );
			log.info( StringTable.get( 11032 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery2 ) ) {
			SqlExecutor.execute( createStatement1 );
			log.info( StringTable.get( 11092 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery3 ) ) {
			SqlExecutor.execute( createStatement3 );
			log.info( StringTable.get( 11138 ) );
			modified = true;
		}
		
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	protected boolean checkProcedures(Connection conn) throws Exception {
		boolean modified = false;
		
		String checkQuery1 = StringTable.get( 8464 );
		String checkQuery2 = StringTable.get( 8503 );
		String checkQuery3 = StringTable.get( 8542 );
		String checkQuery4 = StringTable.get( 8573 );
		String checkQuery5 = StringTable.get( 8609 );
		String checkQuery6 = StringTable.get( 8632 );
		String checkQuery7 = StringTable.get( -17998 );
		String checkQuery8 = StringTable.get( -17921 );
		String checkQuery9 = StringTable.get( -17844 );
		String checkQuery10 = StringTable.get( -17759 );
		String checkQuery11 = StringTable.get( -17669 );
		String checkQuery12 = StringTable.get( 8669 );
		
		String createStatement1 = StringTable.get( -17591 );
		String createStatement2 = StringTable.get( -17458 );
		String createStatement3 = StringTable.get( -17354 );
		String createStatement4 = StringTable.get( -17173 );
		String createStatement5 = StringTable.get( 9376 );
		String createStatement6 = StringTable.get( -16995 );
		String createStatement7 = StringTable.get( 9611 );
		String createStatement8 = StringTable.get( 9672 );
		String createStatement9 = StringTable.get( 9745 );
		String createStatement10 = StringTable.get( -16871 );
		String createStatement11 = StringTable.get( -16815 );
		String createStatement12 = StringTable.get( 9910 );
		
		// The first six probes use tryExecute and pair with createStatement10, 11 and then 1 to 4;
		// the next five use hasRows and pair with createStatement5 to 9.
		if( !SqlExecutor.tryExecute( checkQuery1 ) ) {
			SqlExecutor.execute( createStatement10 );
			log.info( StringTable.get( 9964 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery2 ) ) {
			SqlExecutor.execute( createStatement11 );
			log.info( StringTable.get( 10020 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery3 ) ) {
			SqlExecutor.execute( createStatement1 );
			log.info( StringTable.get( 10076 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery4 ) ) {
			SqlExecutor.execute( createStatement2 );
			log.info( StringTable.get( 10115 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery5 ) ) {
			SqlExecutor.execute( createStatement3 );
			log.info( StringTable.get( 10159 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery6 ) ) {
			SqlExecutor.execute( createStatement4 );
			log.info( StringTable.get( 10190 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery7 ) ) {
			SqlExecutor.execute( createStatement5 );
			log.info( StringTable.get( 10235 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery8 ) ) {
			SqlExecutor.execute( createStatement6 );
			log.info( StringTable.get( 10268 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery9 ) ) {
			SqlExecutor.execute( createStatement7 );
			log.info( StringTable.get( 10301 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery10 ) ) {
			SqlExecutor.execute( createStatement8 );
			log.info( StringTable.get( 10333 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery11 ) ) {
			SqlExecutor.execute( createStatement9 );
			log.info( StringTable.get( 10370 ) );
			modified = true;
		}
		
		// tryAlterSchema runs between the last two checks and sits before the ||, so it is
		// attempted on every call; its keys 14942 and 15471 also appear as a table in
		// fixNullableColumns and as a column in applyPatches.
		modified = SqlExecutor.tryAlterSchema( StringTable.get( 22677 ), StringTable.get( 14942 ),
										StringTable.get( 15471 ) ) || modified;
		// Tested after tryAlterSchema, so this probe sees the state that step left behind.
		if( !SqlExecutor.hasRows( checkQuery12 ) ) {
			SqlExecutor.execute( createStatement12 );
			log.info( StringTable.get( 10395 ) );
			modified = true;
		}
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	protected boolean checkGrants(Connection conn) throws Exception {
		boolean modified = false;
		
		String checkQuery1 = StringTable.get( 7202 );
		String checkQuery2 = StringTable.get( 7236 );
		String checkQuery3 = StringTable.get( 7277 );
		String checkQuery4 = StringTable.get( 7322 );
		String checkQuery5 = StringTable.get( -18602 );
		String checkQuery6 = StringTable.get( -18525 );
		String checkQuery7 = StringTable.get( -18448 );
		String checkQuery8 = StringTable.get( -18371 );
		String checkQuery9 = StringTable.get( -18288 );
		String checkQuery10 = StringTable.get( -18198 );
		
		// Built inline rather than from StringTable: an id primary key, a required attribute name,
		// nullable string, long, big-text and float values, and a required ReportId, with varchar2
		// text types as written.
		String createReportAttributeTable = "CREATE TABLE OPS_ReportAttribute( "
				+ "\tReportAttributeId integer PRIMARY KEY, "
				+ "\tAttributeName varchar2(30) NOT NULL, "
				+ "\tStringValue varchar2(255) NULL, \tLongValue integer NULL, "
				+ "\tBigTextValue varchar2(4000) NULL, " + "\tFloatValue float NULL, "
				+ "\tReportId integer NOT NULL ) ";
		
		// Same shape as the table above plus a required ReportElementId column.
		String createReportElementAttributeTable = "CREATE TABLE OPS_ReportElementAttribute( "
				+ "\tReportElementAttributeId integer PRIMARY KEY, "
				+ "\tAttributeName varchar2(30) NOT NULL, "
				+ "\tStringValue varchar2(255) NULL, " + "\tLongValue integer NULL, "
				+ "\tBigTextValue varchar2(4000) NULL, " + "\tFloatValue float NULL, "
				+ "\tReportElementId integer NOT NULL, " + "\tReportId integer NOT NULL ) ";
		
		String createStatement1 = StringTable.get( 7367 );
		String createStatement2 = StringTable.get( 7479 );
		String createStatement3 = StringTable.get( 7619 );
		String createStatement4 = StringTable.get( 7738 );
		String createStatement5 = StringTable.get( 7796 );
		String createStatement6 = StringTable.get( 7868 );
		String createStatement7 = StringTable.get( 7947 );
		
		String createStatement8 = StringTable.get( 8001 );
		
		// The two table probes run first; checkQuery3 and checkQuery4 are tested last, after the
		// hasRows probes numbered 5 to 10.
		if( !SqlExecutor.tryExecute( checkQuery1 ) ) {
			SqlExecutor.execute( createReportAttributeTable );
			log.info( StringTable.get( 8055 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery2 ) ) {
			SqlExecutor.execute( createReportElementAttributeTable );
			log.info( StringTable.get( 8097 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery5 ) ) {
			SqlExecutor.execute( createStatement1 );
			log.info( StringTable.get( 8146 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery6 ) ) {
			SqlExecutor.execute( createStatement2 );
			log.info( StringTable.get( 8179 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery7 ) ) {
			SqlExecutor.execute( createStatement3 );
			log.info( StringTable.get( 8212 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery8 ) ) {
			SqlExecutor.execute( createStatement4 );
			log.info( StringTable.get( -18108 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery9 ) ) {
			SqlExecutor.execute( createStatement5 );
			log.info( StringTable.get( -18076 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery10 ) ) {
			SqlExecutor.execute( createStatement6 );
			log.info( StringTable.get( -18037 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery3 ) ) {
			SqlExecutor.execute( createStatement7 );
			log.info( StringTable.get( 8349 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery4 ) ) {
			SqlExecutor.execute( createStatement8 );
			log.info( StringTable.get( 8403 ) );
			modified = true;
		}
		
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	protected boolean checkCharsets(Connection conn) throws Exception {
		boolean modified = false;
		
		String checkQuery1 = StringTable.get( -18898 );
		String checkQuery2 = StringTable.get( 6139 );
		String checkQuery3 = StringTable.get( 6222 );
		String checkQuery4 = StringTable.get( 6257 );
		String checkQuery5 = StringTable.get( -18808 );
		String checkQuery6 = StringTable.get( -18731 );
		String checkQuery7 = StringTable.get( 6177 );
		String createStatement1 = StringTable.get( 6321 );
		
		// Inline definition using VARCHAR text columns, a long varchar big-text column and
		// required SurveyPageId and SurveyId, unlike the varchar2 tables built in other checks.
		String createSurveyPageAttributeTable = "CREATE TABLE OPS_SurveyPageAttribute( "
				+ "\t\tSurveyPageAttributeId integer PRIMARY KEY, "
				+ "\t\tAttributeName VARCHAR(30) NOT NULL, "
				+ "\t\tStringValue VARCHAR(255) NULL, " + "\t\tLongValue integer NULL, "
				+ "\t\tBigTextValue long varchar NULL, " + "\t\tFloatValue FLOAT NULL, "
				+ "\t\tSurveyPageId integer NOT NULL, " + "\t\tSurveyId integer NOT NULL )";
		
		String createStatement2 = StringTable.get( 6408 );
		
		String createStatement3 = StringTable.get( 6537 );
		String createStatement4 = StringTable.get( 6828 );
		String createStatement5 = StringTable.get( 15799 );
		String createStatement6 = StringTable.get( -18654 );
		
		// Order differs from numbering: checkQuery5, 6 and 4 are tested before checkQuery3, and
		// checkQuery7, tested last, pairs with createStatement4.
		if( !SqlExecutor.hasRows( checkQuery1 ) ) {
			SqlExecutor.execute( createStatement1 );
			log.info( StringTable.get( 6882 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery2 ) ) {
			SqlExecutor.execute( createSurveyPageAttributeTable );
			log.info( StringTable.get( 6924 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery5 ) ) {
			SqlExecutor.execute( createStatement2 );
			log.info( StringTable.get( 6970 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery6 ) ) {
			SqlExecutor.execute( createStatement3 );
			log.info( StringTable.get( 7003 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery4 ) ) {
			SqlExecutor.execute( createStatement5 );
			log.info( StringTable.get( 7036 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery3 ) ) {
			SqlExecutor.execute( createStatement6 );
			log.info( StringTable.get( 7070 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery7 ) ) {
			SqlExecutor.execute( createStatement4 );
			log.info( StringTable.get( 7122 ) );
			modified = true;
		}
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	protected boolean checkCollations(Connection conn) throws Exception {
		boolean modified = false;
		
		String checkQuery1 = StringTable.get( 25661 );
		String checkQuery2 = StringTable.get( 25692 );
		String checkQuery3 = StringTable.get( 25736 );
		String checkQuery4 = StringTable.get( 25772 );
		String checkQuery5 = StringTable.get( 25814 );
		String checkQuery6 = StringTable.get( -21929 );
		String checkQuery7 = StringTable.get( -21852 );
		String checkQuery8 = StringTable.get( -21775 );
		String checkQuery9 = StringTable.get( -21698 );
		String checkQuery10 = StringTable.get( -21621 );
		String checkQuery11 = StringTable.get( -21544 );
		String checkQuery12 = StringTable.get( -21467 );
		String checkQuery13 = StringTable.get( -21390 );
		String checkQuery14 = StringTable.get( -21305 );
		String checkQuery15 = StringTable.get( -21218 );
		String checkQuery16 = StringTable.get( -21133 );
		String checkQuery17 = StringTable.get( -21046 );
		String checkQuery18 = StringTable.get( -20959 );
		String checkQuery19 = StringTable.get( -20870 );
		String checkQuery20 = StringTable.get( 26962 );
		
		String checkQuery21 = StringTable.get( 27007 );
		
		String checkQuery22 = StringTable.get( 27052 );
		
		String checkQuery23 = StringTable.get( 27097 );
		
		// Inline table with a required name and type, nullable integer start, stop, status and
		// update values, and a required ReportId.
		String createReportFilterTable = "CREATE TABLE OPS_ReportFilter( "
				+ "\tReportFilterId  integer PRIMARY KEY, "
				+ "\tReportFilterName varchar2(100) NOT NULL, "
				+ "\tReportFilterType integer NOT NULL, "
				+ "\tStartDate integer NULL, " + "\tStopDate integer NULL, "
				+ "\tCompletedStatus integer NULL, "
				+ "\tInvitationStatus integer NULL, " + "\tLastUpdated integer NULL, "
				+ "\tReportId integer NOT NULL) ";
		
		String createStatement1 = StringTable.get( -20781 );
		String createStatement2 = StringTable.get( -20662 );
		// Inline table with two positions, a tag field position, a text value, two long and two
		// float values, and required QuestionConditionId and QuestionId.
		String createQuestionConditionOptionTable = "CREATE TABLE OPS_QuestionConditionOption(  "
				+ "\tQuestionConditionOptionId  integer PRIMARY KEY,  "
				+ "\tPosition1 integer NULL,  " + "\tPosition2 integer NULL,  "
				+ "\tTagFieldPosition integer NULL,  " + "\tTextValue varchar2(255) NULL,  "
				+ "\tLongValue1 integer NULL,  " + "\tLongValue2 integer NULL,  "
				+ "\tDoubleValue1 FLOAT NULL,  " + "\tDoubleValue2 FLOAT NULL,  "
				+ "\tQuestionConditionId integer NOT NULL,  "
				+ "\tQuestionId integer NOT NULL) ";
		String createStatement3 = StringTable.get( -20451 );
		String createStatement4 = StringTable.get( -20353 );
		String createStatement5 = StringTable.get( -20233 );
		String createStatement6 = StringTable.get( -20081 );
		String createStatement7 = StringTable.get( -19972 );
		String createStatement8 = StringTable.get( -19818 );
		String createStatement9 = StringTable.get( -19679 );
		String createStatement10 = StringTable.get( -19567 );
		String createStatement11 = StringTable.get( 29073 );
		String createStatement12 = StringTable.get( 29127 );
		String createStatement13 = StringTable.get( 29181 );
		String createStatement14 = StringTable.get( -19443 );
		String createStatement15 = StringTable.get( -19384 );
		String createStatement16 = StringTable.get( -19327 );
		String createStatement17 = StringTable.get( -19249 );
		String createStatement18 = StringTable.get( -19185 );
		String createStatement19 = StringTable.get( -19104 );
		String createStatement20 = StringTable.get( -19032 );
		String createStatement21 = StringTable.get( -18967 );
		
		// The first five probes use tryExecute; checkQuery5 is tested before checkQuery3 and pairs
		// with createStatement3, while checkQuery3 pairs with createStatement2.
		if( !SqlExecutor.tryExecute( checkQuery1 ) ) {
			SqlExecutor.execute( createReportFilterTable );
			log.info( StringTable.get( 29914 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery2 ) ) {
			SqlExecutor.execute( createStatement1 );
			log.info( StringTable.get( 29953 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery5 ) ) {
			SqlExecutor.execute( createStatement3 );
			log.info( StringTable.get( 30005 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery3 ) ) {
			SqlExecutor.execute( createStatement2 );
			log.info( StringTable.get( 30048 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery4 ) ) {
			SqlExecutor.execute( createQuestionConditionOptionTable );
			log.info( StringTable.get( 30092 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery6 ) ) {
			SqlExecutor.execute( createStatement4 );
			log.info( StringTable.get( 30287 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery7 ) ) {
			SqlExecutor.execute( createStatement5 );
			log.info( StringTable.get( 30320 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery8 ) ) {
			SqlExecutor.execute( createStatement6 );
			log.info( StringTable.get( 30353 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery9 ) ) {
			SqlExecutor.execute( createStatement7 );
			log.info( StringTable.get( 30386 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery10 ) ) {
			SqlExecutor.execute( createStatement8 );
			log.info( StringTable.get( 30419 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery11 ) ) {
			SqlExecutor.execute( createStatement9 );
			log.info( StringTable.get( 30452 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery12 ) ) {
			SqlExecutor.execute( createStatement10 );
			log.info( StringTable.get( 30485 ) );
			modified = true;
		}
		// From here the order runs 15, 16, 17, then 14 and 13, then 18 onward; createStatement11
		// to 13 go with checkQuery20 to 22, and createStatement14 with the final tryExecute probe.
		if( !SqlExecutor.hasRows( checkQuery15 ) ) {
			SqlExecutor.execute( createStatement17 );
			log.info( StringTable.get( 30518 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery16 ) ) {
			SqlExecutor.execute( createStatement18 );
			log.info( StringTable.get( 30550 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery17 ) ) {
			SqlExecutor.execute( createStatement19 );
			log.info( StringTable.get( 30584 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery14 ) ) {
			SqlExecutor.execute( createStatement16 );
			log.info( StringTable.get( 30618 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery13 ) ) {
			SqlExecutor.execute( createStatement15 );
			log.info( StringTable.get( 30652 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery18 ) ) {
			SqlExecutor.execute( createStatement20 );
			log.info( StringTable.get( 30684 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery19 ) ) {
			SqlExecutor.execute( createStatement21 );
			log.info( StringTable.get( 30720 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery20 ) ) {
			SqlExecutor.execute( createStatement11 );
			log.info( StringTable.get( 30756 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery21 ) ) {
			SqlExecutor.execute( createStatement12 );
			log.info( StringTable.get( 30810 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery22 ) ) {
			SqlExecutor.execute( createStatement13 );
			log.info( StringTable.get( 30864 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery23 ) ) {
			SqlExecutor.execute( createStatement14 );
			log.info( StringTable.get( 30918 ) );
			modified = true;
		}
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	protected boolean checkSettings(Connection conn) throws Exception {
		boolean modified = false;
		String checkQuery1 = StringTable.get( 24622 );
		String checkQuery2 = StringTable.get( -22243 );
		String checkQuery3 = StringTable.get( 24799 );
		
		String checkQuery4 = StringTable.get( 24844 );
		
		String checkQuery5 = StringTable.get( 24880 );
		
		// Inline table with a required attribute name, nullable string, long, big-text and float
		// values, and a required SystemInfoId.
		String createSystemAttributeTable = "CREATE TABLE OPS_SystemAttribute("
				+ "\t\tSystemAttributeId integer PRIMARY KEY,"
				+ "\t\tAttributeName varchar2(30) NOT NULL,"
				+ "\t\tStringValue varchar2(255) NULL,"
				+ "\t\tLongValue integer NULL,"
				+ "\t\tBigTextValue long varchar NULL,"
				+ "\t\tFloatValue float NULL," + "\t\tSystemInfoId integer NOT NULL) ";
		
		String createStatement1 = StringTable.get( -22166 );
		
		String createStatement2 = StringTable.get( 25211 );
		String createStatement3 = StringTable.get( -22039 );
		String createStatement4 = StringTable.get( -21986 );
		
		// Probe kinds alternate: checkQuery1 by tryExecute, checkQuery2 and 3 by hasRows,
		// checkQuery4 and 5 by tryExecute, each creating with the statement inside its own block.
		if( !SqlExecutor.tryExecute( checkQuery1 ) ) {
			SqlExecutor.execute( createSystemAttributeTable );
			log.info( StringTable.get( 25375 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery2 ) ) {
			SqlExecutor.execute( createStatement1 );
			log.info( StringTable.get( 25464 ) );
			modified = true;
		}
		if( !SqlExecutor.hasRows( checkQuery3 ) ) {
			SqlExecutor.execute( createStatement2 );
			log.info( StringTable.get( 25497 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery4 ) ) {
			SqlExecutor.execute( createStatement3 );
			log.info( StringTable.get( 25551 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery5 ) ) {
			SqlExecutor.execute( createStatement4 );
			log.info( StringTable.get( 25604 ) );
			modified = true;
		}
		
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	protected boolean checkExtensions(Connection conn) throws Exception {
		boolean modified = false;
		
		String checkQuery1 = StringTable.get( 24177 );
		String checkQuery2 = StringTable.get( 24212 );
		String checkQuery3 = StringTable.get( 24252 );
		String createStatement1 = StringTable.get( -22409 );
		String createStatement2 = StringTable.get( -22357 );
		String createStatement3 = StringTable.get( -22300 );
		
		// Three tryExecute probes, each paired with the create of the same number; a later create
		// runs only after the earlier ones succeeded or were skipped.
		if( !SqlExecutor.tryExecute( checkQuery1 ) ) {
			SqlExecutor.execute( createStatement1 );
			log.info( StringTable.get( 24456 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery2 ) ) {
			SqlExecutor.execute( createStatement2 );
			log.info( StringTable.get( 24508 ) );
			modified = true;
		}
		if( !SqlExecutor.tryExecute( checkQuery3 ) ) {
			SqlExecutor.execute( createStatement3 );
			log.info( StringTable.get( 24565 ) );
			modified = true;
		}
		
		if( !modified ) {
			log.info( StringTable.get( 7180 ) );
		}
		
		return modified;
	}
	
	/**
	 * Builds the statement from the prefix under key 5326, the table, a fragment, the column name,
	 * another fragment and the definition, then logs. Returns true whenever execute returns and
	 * lets any exception reach the caller, so convertColumn stops before copying when the
	 * temporary column cannot be added.
	 */
	protected boolean addColumn(String table, String columnName, String columnDatatype)
			throws Exception {
		// adds the column to the table
		String query = StringTable.get( 5326 ) + table + StringTable.get( 15793 ) + columnName
				+ StringTable.get( 1594 ) + columnDatatype;
		SqlExecutor.execute( query );
		log.info( StringTable.get( 6104 ) + columnName + StringTable.get( 6115 ) + table
				+ StringTable.get( 5262 ) );
		return true;
	}
	
	/**
	 * Uses addColumn's prefix with the fragment under key 5863, the same pair convertColumn uses
	 * to drop the original column. A caught exception yields false, so convertColumn goes on to
	 * addColumn after a failed drop.
	 */
	private boolean dropColumn(Connection conn, String column, String table) throws Exception {
		boolean dropped = false;
		
		String statement = StringTable.get( 5326 ) + table + StringTable.get( 5863 ) + column;
		
		try {
			SqlExecutor.execute( statement );
			
			log.info( StringTable.get( 6104 ) + column + StringTable.get( 6115 ) + table
					+ StringTable.get( 4912 ) );
			dropped = true;
		}
		catch( Exception e ) {
			// a failure is reported through the return value
		}
		return dropped;
	}
	
	/**
	 * The statement is built from the prefix under key 6092 and name alone; tableOrFunction
	 * appears only in the log line. A caught exception yields false, which lets createTables and
	 * dropObjects go on after a failed drop.
	 */
	protected boolean dropObject(String tableOrFunction, String name) throws Exception {
		boolean dropped = false;
		
		String statement = StringTable.get( 6092 ) + name;
		
		try {
			SqlExecutor.execute( statement );
			
			log.info( StringTable.get( 5316 ) + name + StringTable.get( 6081 ) + tableOrFunction
					+ StringTable.get( 4912 ) );
			dropped = true;
		}
		catch( Exception e ) {
			// a failure is reported through the return value
		}
		return dropped;
	}
	
	/**
	 * Same pattern with prefix 5326 and fragment 6063; a failure returns false instead of reaching
	 * the caller.
	 */
	protected boolean renameObject(String table, String newName) throws Exception {
		boolean renamed = false;
		
		String statement = StringTable.get( 5326 ) + table + StringTable.get( 6063 ) + newName;
		
		try {
			SqlExecutor.execute( statement );
			
			log.info( StringTable.get( 5413 ) + newName + StringTable.get( 6081 ) + table
					+ StringTable.get( 4912 ) );
			renamed = true;
		}
		catch( Exception e ) {
			// a failure is reported through the return value
		}
		return renamed;
	}
	
	/**
	 * Copies each row's value into a temporary column of definition columnData, then drops the
	 * original and moves the temporary column into its place. valueType 1 reads values with
	 * getLong and 2 with getString; updateMode goes to SqlExecutor with each update; defaultNull
	 * false adds one statement after the swap. With a key column rows are updated by key,
	 * otherwise the condition names the column. Returns true when it finishes; a copy failure is
	 * logged and rethrown.
	 */
	private boolean convertColumn(String table, String keyColumn, String column,
			String columnData, int valueType, int updateMode, boolean defaultNull) throws Exception {
		// Start of the timing window that decides when a keyed copy reopens its connection.
		long start = SystemClock.getCurrentTime();
		
		// This pooled connection carries only the select; the updates go through SqlExecutor. It
		// is replaced on each reopen and closed in the finally block.
		Connection conn = ConnectionPoolManager.openConnection();
		
		// the values are copied into a temporary column which then replaces the original column
		String tempColumnName = column + StringTable.get( 5898 );
		// A temporary column already present is dropped first so that addColumn does not meet one
		// of the same name.
		if( SqlExecutor.checkExists( table, tempColumnName ) ) {
			dropColumn( conn, tempColumnName, table );
		}
		// If addColumn throws, the method ends here, before anything has been copied or dropped.
		addColumn( table, tempColumnName, columnData );
		
		boolean keyed = false;
		String selectQuery;
		// Utilities.isNullOrEmpty picks the mode: a null or empty keyColumn selects only the value
		// column, anything else selects the key and then the value.
		if( !Utilities.isNullOrEmpty( keyColumn ) ) {
			selectQuery = StringTable.get( 4443 ) + keyColumn + StringTable.get( 4158 ) + column
					+ StringTable.get( 4451 ) + table;
			keyed = true;
		}
		else {
			selectQuery = StringTable.get( 4443 ) + column + StringTable.get( 4451 ) + table;
		}
		
		PreparedStatement prepareStatement = null;
		ResultSet executeQuery = null;
		// Last key read; it stays 0 in the unkeyed mode and before the first row, and that is the
		// value the error log shows in those cases.
		long keyValue = 0;
		
		try {
			prepareStatement = conn.prepareStatement( selectQuery );
			
			executeQuery = prepareStatement.executeQuery();
			
			String updateStatementQuery = null;
			String condition = null;
			String newColumnData = null;
			
			// with a key column the value is in the second column of the result
			int columnOffset = 1;
			if( keyed ) {
				columnOffset = 2;
			}
			
			while( executeQuery.next() ) {
				if( keyed ) {
					// The key is read with getLong and the row's update condition is built from
					// it.
					keyValue = executeQuery.getLong( 1 );
					condition = StringTable.get( 5903 ) + keyColumn + StringTable.get( 1520 ) + keyValue;
					switch( valueType ) {
						case 1:
							// getLong returns 0 for SQL NULL, so a null value is copied as "0"; a
							// stored 42 becomes the string "42".
							newColumnData = executeQuery.getLong( columnOffset ) + "";
							break;
						case 2:
							// getString keeps SQL NULL as null, which is passed on to the update
							// as is.
							newColumnData = executeQuery.getString( columnOffset );
							break;
						default:
							break;
					}
					// The update text targets the temporary column under this row's key condition;
					// the value and updateMode reach executeUpdateWithParam separately from the
					// text.
					switch( updateMode ) {
						case 1:
							updateStatementQuery = StringTable.get( 4458 ) + table + StringTable.get( 4466 ) + tempColumnName + StringTable.get( 5918 ) + condition;
							break;
						case 2:
							updateStatementQuery = StringTable.get( 4458 ) + table + StringTable.get( 4466 ) + tempColumnName + StringTable.get( 5918 ) + condition;
							break;
						default:
							break;
					}
					SqlExecutor.executeUpdateWithParam( updateStatementQuery, newColumnData, updateMode );
				}
				else {
					// Without a key the condition names the value column itself, with a different
					// ending for long and string values, and executeUpdateTyped also receives
					// valueType.
					switch( valueType ) {
						case 1:
							newColumnData = executeQuery.getLong( columnOffset ) + "";
							condition = StringTable.get( 5903 ) + column + StringTable.get( 4484 );
							break;
						case 2:
							newColumnData = executeQuery.getString( columnOffset );
							condition = StringTable.get( 5903 ) + column + StringTable.get( 5910 );
							break;
						default:
							break;
					}
					switch( updateMode ) {
						case 1:
							updateStatementQuery = StringTable.get( 4458 ) + table + StringTable.get( 4466 ) + tempColumnName + StringTable.get( 5918 ) + condition;
							break;
						case 2:
							updateStatementQuery = StringTable.get( 4458 ) + table + StringTable.get( 4466 ) + tempColumnName + StringTable.get( 5918 ) + condition;
							break;
						default:
							break;
					}
					SqlExecutor.executeUpdateTyped( updateStatementQuery, newColumnData, valueType, updateMode );
				}
				
				// reopen the connection after four minutes and continue after the last key
				if( keyed && 240000 < SystemClock.getCurrentTime() - start ) {
					// Only keyed copies reopen, since the unkeyed select has no key to resume
					// from. For example, with start at 1,000 and a row finishing at 241,001 the
					// gap is 240,000, not over the limit; at 241,002 it is, so everything is
					// closed and the select restarts after the last copied key.
					if( executeQuery != null ) {
						executeQuery.close();
					}
					if( prepareStatement != null ) {
						prepareStatement.close();
					}
					if( conn != null ) {
						conn.close();
					}
					
					// The clock restarts with the new connection, so each connection gets its own
					// window.
					start = SystemClock.getCurrentTime();
					conn = ConnectionPoolManager.openConnection();
					// The keyed select plus a condition on keyValue, so copying picks up from the
					// last copied key instead of the first row.
					prepareStatement = conn.prepareStatement( StringTable.get( 4443 ) + keyColumn + StringTable.get( 4158 ) + column + StringTable.get( 4451 ) + table + StringTable.get( 4664 ) + keyColumn + StringTable.get( 5924 )
							+ keyValue );
					
					executeQuery = prepareStatement.executeQuery();
				}
			}
		}
		catch( Exception e ) {
			// Logs table, column and last key, then rethrows; the drop and rename below are
			// skipped, so the original column is still in place.
			log.error( StringTable.get( -22479 ) + table + StringTable.get( -22594 )
					+ column + StringTable.get( -22583 ) + keyValue );
			throw e;
		}
		finally {
			// Runs on success and failure, closing whichever result set, statement and connection
			// are current after any reopen.
			if( executeQuery != null ) {
				executeQuery.close();
			}
			if( prepareStatement != null ) {
				prepareStatement.close();
			}
			if( conn != null ) {
				conn.close();
			}
		}
		// Reached only after every row is copied and the connection closed; the original column is
		// dropped and the second statement gives the temporary column its name.
		SqlExecutor.execute( StringTable.get( 5326 ) + table + StringTable.get( 5863 ) + column );
		SqlExecutor.execute( StringTable.get( 5326 ) + table + StringTable.get( 5877 )
				+ tempColumnName + StringTable.get( 5893 ) + column );
		
		// With defaultNull false one more statement with the suffix under key 5957 runs on the
		// column, and the same suffix is appended to columnData so the log line shows the full
		// definition.
		if( !defaultNull ) {
			SqlExecutor.execute( StringTable.get( 5326 ) + table + StringTable.get( -22418
				) + column + StringTable.get( 5957 ) );
			columnData += StringTable.get( 5957 );
		}
		
		log.info( StringTable.get( 5967 ) + column + StringTable.get( 5978 ) + table
				+ StringTable.get( 5983 ) + columnData );
		
		// Always true here; failures surface as exceptions.
		return true;
	}
	
	/**
	 * Builds the statement from the prefix under key -22487, type, the fragment 5893 also used by
	 * convertColumn's rename, and name; returns true whenever execute returns.
	 */
	protected boolean alterObject(String type, String name) throws Exception {
		String query = StringTable.get( -22487 ) + type + StringTable.get( 5893 ) + name;
		
		SqlExecutor.execute( query );
		
		log.info( StringTable.get( 4902 ) + type + StringTable.get( 5846 ) + name );
		
		return true;
	}
	
	/**
	 * Queries a row for the column and compares its second field with the string under key -22494.
	 * Nullable with a match, or not nullable without one, gives true; not nullable with a match
	 * gives false; nullable without a match, or no row, gives false. A null second field makes
	 * equals throw, and that exception is rethrown.
	 */
	protected boolean setColumnFlag(String table, String column, boolean nullable)
			throws Exception {
		String query = StringTable.get( -22576 ) + column + StringTable.get( 5829 );
		PreparedStatement prepareStatement = null;
		ResultSet executeQuery = null;
		Connection openConnection = null;
		
		try {
			// Opens its own pooled connection rather than using a caller's.
			openConnection = ConnectionPoolManager.openConnection();
			prepareStatement = openConnection.prepareStatement( query );
			
			executeQuery = prepareStatement.executeQuery();
			
			if( executeQuery.next() ) {
				String fieldValue = executeQuery.getString( 2 );
				if( nullable && fieldValue.equals( StringTable.get( -22494 ) ) ) {
					// Returning from inside try still runs the finally block, so the connection is
					// closed on every path.
					return true;
				}
				if( !nullable && !fieldValue.equals( StringTable.get( -22494 ) ) ) {
					return true;
				}
				if( !nullable && fieldValue.equals( StringTable.get( -22494 ) ) ) {
					return false;
				}
			}
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
			if( executeQuery != null ) {
				executeQuery.close();
			}
			if( prepareStatement != null ) {
				prepareStatement.close();
			}
			if( openConnection != null ) {
				openConnection.close();
			}
		}
		return false;
	}
	
	/**
	 * Drops every object in the cell list, converts the configured column, runs the option list,
	 * then recreates from the same cell list. Arguments map by position: getName table, getNote key
	 * column, getTitle column, getBasePath column definition, getCount valueType, getLimit
	 * updateMode, isEnabled defaultNull.
	 */
	protected boolean createTable(SurveyConfig surveyConfig) throws Exception {
		// Drops come first, so the conversion runs without the objects in the cell list; if
		// convertColumn throws, they are not recreated below.
		dropObjects( surveyConfig.getCells() );
		
		convertColumn( surveyConfig.getName(), surveyConfig.getNote(), surveyConfig.getTitle(),
				surveyConfig.getBasePath(), surveyConfig.getCount(), surveyConfig.getLimit(),
				surveyConfig.isEnabled() );
		// The options run as one batch after the conversion and before the cells are recreated.
		SqlExecutor.executeBatch( surveyConfig.getOptions() );
		SqlExecutor.runStatements( surveyConfig.getCells() );
		// Returns true without looking at convertColumn's result.
		return true;
	}
	
	/**
	 * Walks every key of the table and runs one update per key, binding the key as the statement's
	 * first parameter; the update text is built from column, fromValue, toValue and keyColumn.
	 * Returns true if any update touched at least one row, and logs only then. Long runs reopen
	 * the connection as convertColumn does.
	 */
	protected boolean addForeignKey(String table, String keyColumn, String column,
			String fromValue, String toValue) throws Exception {
		long start = SystemClock.getCurrentTime();
		
		Connection conn = null;
		PreparedStatement prepareStatement = null;
		PreparedStatement prepareStatement2 = null;
		ResultSet executeQuery = null;
		// Becomes true once any update reports rows changed; the update runs before the ||, so
		// every key is processed.
		boolean updated = false;
		String query = StringTable.get( 4443 ) + keyColumn + StringTable.get( 4451 ) + table;
		String updateQuery = StringTable.get( 4458 ) + table + StringTable.get( 4466 ) + column +
				StringTable.get( -22707 ) + column + StringTable.get( -22695 )
				+ fromValue + StringTable.get( -22683 ) + toValue + StringTable.get( -22669 )
				+ keyColumn + StringTable.get( 4484 );
		
		long keyValue = 0;
		
		try {
			conn = ConnectionPoolManager.openConnection();
			prepareStatement = conn.prepareStatement( query );
			
			executeQuery = prepareStatement.executeQuery();
			
			// Prepared once per connection and reused for every key; it is prepared again after
			// each reopen because the old one closes with its connection.
			prepareStatement2 = conn.prepareStatement( updateQuery );
			
			while( executeQuery.next() ) {
				keyValue = executeQuery.getLong( 1 );
				prepareStatement2.setLong( 1, keyValue );
				// Keys 1, 2 and 3 with updates changing 0, 1 and 0 rows leave updated true.
				updated = prepareStatement2.executeUpdate() > 0 || updated;
				// reopen the connection after four minutes and continue after the last key
				if( 240000 < SystemClock.getCurrentTime() - start ) {
					// Unlike convertColumn the reopen is not limited to a keyed mode, since this
					// select is always keyed; all three JDBC objects are closed before the new
					// connection opens.
					if( executeQuery != null ) {
						executeQuery.close();
					}
					if( prepareStatement != null ) {
						prepareStatement.close();
					}
					if( prepareStatement2 != null ) {
						prepareStatement2.close();
					}
					if( conn != null ) {
						conn.close();
					}
					start = SystemClock.getCurrentTime();
					
					conn = ConnectionPoolManager.openConnection();
					// Resumes with the key select restricted by the last key, as convertColumn
					// does.
					prepareStatement = conn.prepareStatement( StringTable.get( 4443 ) + keyColumn + StringTable.get( 4451 ) + table + StringTable.get( 4664 ) + keyColumn + StringTable.get( 5924 )
							+ keyValue );
					
					executeQuery = prepareStatement.executeQuery();
					prepareStatement2 = conn.prepareStatement( updateQuery );
				}
			}
			if( updated ) {
				log.info( StringTable.get( 4489 ) + fromValue + StringTable.get( 4501
					) + toValue + StringTable.get( 4519 ) + table
						+ StringTable.get( 4531 ) + column );
			}
		}
		catch( Exception e ) {
			// keyValue here is the key being handled when the failure came, or 0 if it came before
			// the first row.
			log.error( StringTable.get( -22658 ) + table + StringTable.get( -22594 )
					+ column + StringTable.get( -22583 ) + keyValue );
			throw e;
		}
		finally {
			if( executeQuery != null ) {
				executeQuery.close();
			}
			if( prepareStatement != null ) {
				prepareStatement.close();
			}
			if( prepareStatement2 != null ) {
				prepareStatement2.close();
			}
			if( conn != null ) {
				conn.close();
			}
		}
		
		return updated;
	}
	
	// private methods
	
	private void dropObjects(CellList cells) throws Exception {
		Cell cell;
		
		// size() is read again on each pass; each cell's text and label become dropObject's
		// tableOrFunction and name.
		for(int i=0; i<cells.size();i++) {
			cell = cells.getCell(i);
			// dropObject catches failures and returns false, so one failed drop does not stop the
			// loop; its result is not used here.
			dropObject( cell.getText(), cell.getLabel() );
		}
	}
}
