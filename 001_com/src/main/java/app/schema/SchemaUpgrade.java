/*
 * Checks a database schema and brings it up to date by pairing probe statements with creation
 * statements, nearly all read from StringTable. Most check methods follow one pattern: a probe
 * that fails through tryExecute, or finds no rows through hasRows, triggers the matching
 * statement, a log line and a change flag. Other steps run a statement inside try/catch and count
 * only success. Each check returns true when it changed something; otherwise it logs entry 7180
 * and returns false. Column migration goes from migrateColumns, checkConstraints and createTables
 * into migrateRows, which copies each row's value into a companion column on its own pooled
 * connection.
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

/**
 *  Verifies that the schema has the expected schema objects present and
 *  creates or migrates any that are missing.
 */
public class SchemaUpgrade extends BaseSchemaCheck
{
	/**
	 * Shared by every method here; all messages are StringTable entries, with table and column
	 * names concatenated in.
	 */
	private static final Logger LOG = Logger.getLogger(StringTable.get(3831));


	/**
	 * These six getters each return a fixed StringTable entry. Some indices are also passed
	 * straight to migrateRows elsewhere: 14756 (getColumnName) and 15097 (getTableName) serve as
	 * primaryColumn, and getColumnType supplies the primaryColumn for every checkColumnFlag call.
	 */
	public String getTablePrefix ()
	{
		return(StringTable.get(15523));
	}

	public String getTableName ()
	{
		return(StringTable.get(15097));
	}

	public String getColumnName ()
	{
		return(StringTable.get(14756));
	}

	public String getIndexName ()
	{
		return (StringTable.get(15505));
	}

	public String getForeignKeyName ()
	{
		return (StringTable.get(15488));
	}

	public String getColumnType ()
	{
		return (StringTable.get(15483));
	}


	/**
	 *  Ensures proper schema objects exist, creates them as necessary.
	 *
	 *  @param con a database connection.
	 */
	protected boolean checkSchema (Connection con) throws Exception
	{
		// The superclass check runs first and migrateColumns always runs after it, whatever the
		// superclass returned. The "nothing created" message is logged only when both report no
		// change.
		boolean returnValue = super.checkSchema(con);

		boolean createdSomething = migrateColumns(con);

		if(returnValue || createdSomething)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}
	}


	/**
	 *  Migrates each of the listed key columns.
	 *
	 *  @param con the database connection.
	 */
	private boolean migrateColumns (Connection con) throws Exception
	{
		boolean createdSomething = false;

		// The call sits on the left of each `||` so it always runs; with the flag first, Java
		// would short-circuit and skip every later migration once one had reported a change.
		// Several rows share a table and key-table pair, for example 15240/15251 for three
		// columns, and column entries 15260 and 15324 recur across tables.
		createdSomething = checkColumnFlag(StringTable.get(15157), StringTable.get(15174), StringTable.get(15189)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15206), StringTable.get(15117), StringTable.get(15219)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15206), StringTable.get(15117), StringTable.get(15230)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15240), StringTable.get(15251), StringTable.get(15260)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15240), StringTable.get(15251), StringTable.get(15272)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15240), StringTable.get(15251), StringTable.get(15279)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15286), StringTable.get(15306), StringTable.get(15324)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15337), StringTable.get(15355), StringTable.get(15260)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15371), StringTable.get(15398), StringTable.get(15324)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15423), StringTable.get(15441), StringTable.get(15324)) || createdSomething;
		createdSomething = checkColumnFlag(StringTable.get(15457), StringTable.get(15471), StringTable.get(15324)) || createdSomething;

		// checkColumnFlag returns true whenever it completes, so this is true unless an exception
		// escapes, which aborts the remaining calls.
		return createdSomething;

	}


	/**
	 * Asks SqlExecutor.isColumnNullable for a count, where 0 gives isNullable false and any other
	 * value, negative included, gives true. Then it migrates the column with type 2 for both key
	 * and primary, using getColumnType() as the companion column's type. isNullable becomes
	 * migrateRows' last argument: with count 3, isNullable is true and migrateRows skips its final
	 * statement, while with count 0 that statement runs.
	 */
	private boolean checkColumnFlag (String tableName, String afkTable, String columnName) throws Exception
	{
		int count = SqlExecutor.isColumnNullable(tableName, columnName);
		boolean isNullable = true;

		if(count == 0)
		{
			isNullable = false;
		}

		migrateRows(tableName, afkTable, columnName, getColumnType(), 2, 2, isNullable);

		return true;
	}

	protected boolean createTables (Connection con) throws Exception
	{
		boolean createdSomething = false;

		// Any type code other than 2 triggers the rebuild below. When the code is already 2,
		// nothing happens here, so re-running on a migrated schema does not repeat the port.
		int dataType = SqlExecutor.getColumnType2(StringTable.get(15104), StringTable.get(15117));
		if (dataType != 2)
		{
			// dropObject swallows failures, so a missing object here does not stop the port. The
			// same name, 15128, is recreated on 15117 once the rows are migrated, so dropping must
			// come first.
			dropObject(StringTable.get(15104), StringTable.get(15128));

			//port data over
			migrateRows(StringTable.get(15104), StringTable.get(15146), StringTable.get(15117), StringTable.get(15097), 2, 1, false);

			// Unlike dropObject, this call lets exceptions propagate, so a failure here leaves the
			// rows ported but aborts createTables.
			SqlExecutor.createIndex(StringTable.get(15128), StringTable.get(15104), StringTable.get(15117));

			createdSomething = true;
		}

		// Constraint migration runs before the superclass table step. With the call on the left of
		// `||`, it runs whether or not the rebuild above happened.
		createdSomething = checkConstraints(con) || createdSomething;

		// super.createTables always runs because it sits left of `||`. Its result and the local
		// flag together decide whether 7180 is logged.
		boolean cse = super.createTables(con) || createdSomething;

		if(cse)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}
	}

	/**
	 *  Migrates each key column for which nullable rows are reported.
	 */
	private boolean checkConstraints (Connection con) throws Exception
	{
		boolean createdSomething = false;

		int nullSid = 0;
		int nullSurveyId = 0;
		int nullRefText = 0;

		// A nonzero result from isColumnNullable triggers migration. A null afkTable makes
		// migrateRows read the column straight from the table, without the key-table layout or the
		// timed reconnect.
		if (SqlExecutor.isColumnNullable(StringTable.get(14727), StringTable.get(14750)) != 0)
		{
			createdSomething = migrateRows(StringTable.get(14727), null, StringTable.get(14750), StringTable.get(14756), 1, 1, false)
				|| createdSomething;
		}

		if (SqlExecutor.isColumnNullable(StringTable.get(14764), StringTable.get(14750)) != 0)
		{
			createdSomething = migrateRows(StringTable.get(14764), null, StringTable.get(14750), StringTable.get(14756), 1, 1, false)
				|| createdSomething;
		}

		// The two columns are checked separately but migrated together, so if only one reports
		// nonzero, both are still migrated.
		nullSid = SqlExecutor.isColumnNullable(StringTable.get(14789), StringTable.get(14812));
		nullSurveyId = SqlExecutor.isColumnNullable(StringTable.get(14789), StringTable.get(14824));
		if (nullSid != 0 || nullSurveyId != 0)
		{
			createdSomething = migrateRows(StringTable.get(14789), null, StringTable.get(14812), StringTable.get(14756), 1, 1, false)
				|| createdSomething;
			createdSomething = migrateRows(StringTable.get(14789), null, StringTable.get(14824), StringTable.get(14756), 1, 1, false)
				|| createdSomething;
		}

		if (SqlExecutor.isColumnNullable(StringTable.get(14833), StringTable.get(14860)) != 0)
		{
			createdSomething = migrateRows(StringTable.get(14833), StringTable.get(14872), StringTable.get(14860), StringTable.get(14756), 1, 1, false)
				|| createdSomething;
		}

		if (SqlExecutor.isColumnNullable(StringTable.get(14897), StringTable.get(14915)) != 0)
		{
			createdSomething = migrateRows(StringTable.get(14897), StringTable.get(14926), StringTable.get(14915), StringTable.get(14756), 1, 1, false)
				|| createdSomething;
		}

		// This is the only migration here that uses type 2 for both key and primary, and it uses
		// primary column 14999 instead of 14756.
		if (SqlExecutor.isColumnNullable(StringTable.get(14942), StringTable.get(14965)) != 0)
		{
			createdSomething = migrateRows(	StringTable.get(14942),
							StringTable.get(14978),
							StringTable.get(14965),
							StringTable.get(14999),
							2,
							2,
							false)
				|| createdSomething;
		}

		// nullSid and nullSurveyId are reused from the earlier table; they are reassigned here
		// before being read, so the earlier values do not carry over.
		nullRefText = SqlExecutor.isColumnNullable(StringTable.get(15022), StringTable.get(15045));
		nullSid = SqlExecutor.isColumnNullable(StringTable.get(15022), StringTable.get(15058));
		nullSurveyId = SqlExecutor.isColumnNullable(StringTable.get(15022), StringTable.get(15069));

		if (nullRefText != 0 || nullSid != 0 || nullSurveyId != 0)
		{
			// All three columns migrate through key table 15076 once any one reports nonzero. The
			// first uses primary column 14756 and the other two use 15097.
			createdSomething = migrateRows(StringTable.get(15022), StringTable.get(15076), StringTable.get(15045), StringTable.get(14756), 1, 1, false)
				|| createdSomething;
			createdSomething = migrateRows(StringTable.get(15022), StringTable.get(15076), StringTable.get(15058), StringTable.get(15097), 1, 1, false)
				|| createdSomething;
			createdSomething = migrateRows(StringTable.get(15022), StringTable.get(15076), StringTable.get(15069), StringTable.get(15097), 1, 1, false)
				|| createdSomething;
		}

		return createdSomething;
	}


	protected boolean checkViews (Connection con) throws Exception
	{
		boolean createdSomething = false;

		String verifyQuery = StringTable.get(14546);
		String createStatement = StringTable.get(14601);

		// hasRows false means the verify query returned no rows. The create statement then runs,
		// and its exceptions propagate out of checkViews.
		if(SqlExecutor.hasRows(verifyQuery) == false)
		{
			SqlExecutor.execute(createStatement);

			LOG.info(StringTable.get(14702));
			createdSomething = true;
		}

		if(createdSomething)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}
	}


	protected boolean checkIndexRows (Connection con) throws Exception
	{
		boolean createdSomething = false;

		String pIndexExist = StringTable.get(13612);
		String sIndexExist = StringTable.get(13647);
		String didIndexExist = StringTable.get(13687);
		String pIndexCreat = StringTable.get(13732);
		String ppidIndexExist = StringTable.get(13951);
		String sIndexCreat = StringTable.get(14068);
		String jIndexExist = StringTable.get(14138);
		String gIndexExist = StringTable.get(14205);
		String didIndexCreat = StringTable.get(14248);

		// tryExecute returning false means the probe statement failed. The create then runs
		// outside any try, so a failure aborts the remaining index steps.
		if(SqlExecutor.tryExecute(pIndexExist) == false)
		{
			SqlExecutor.execute(pIndexCreat);
			LOG.info(StringTable.get(14302));
			createdSomething = true;
		}

		// This statement runs on every call. When it succeeds, a change is logged and counted;
		// when it fails, the exception is dropped and the flag is untouched. So this method
		// reports a change on any run where such a statement succeeds.
		try
		{
			SqlExecutor.execute(ppidIndexExist);
			LOG.info(StringTable.get(14344));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		if(SqlExecutor.tryExecute(sIndexExist) == false)
		{
			SqlExecutor.execute(sIndexCreat);
			LOG.info(StringTable.get(14377));
			createdSomething = true;
		}

		try
		{
			SqlExecutor.execute(jIndexExist);
			LOG.info(StringTable.get(14434));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(gIndexExist);
			LOG.info(StringTable.get(14471));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		// This is the only hasRows probe in this method, and it runs after all the other index
		// steps.
		if(SqlExecutor.hasRows(didIndexExist) == false)
		{
			SqlExecutor.execute(didIndexCreat);
			LOG.info(StringTable.get(14500));
			createdSomething = true;
		}

		if(createdSomething)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}
	}


	protected boolean checkTriggers (Connection con) throws Exception
	{
		boolean createdSomething = false;

		String triggerExist = StringTable.get(13453);
		String triggerCreat = StringTable.get(13490);

		// There is a single probe and create pair. A false from tryExecute means the probe failed,
		// and an exception from the create propagates to the caller.
		if(SqlExecutor.tryExecute(triggerExist) == false)
		{
			SqlExecutor.execute(triggerCreat);
			LOG.info(StringTable.get(13558));
			createdSomething = true;
		}

		if(createdSomething)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}
	}


	protected boolean checkSequenceRows (Connection con) throws Exception
	{
		boolean createdSomething = false;

		String oSurveySeqCheck = StringTable.get(11229);
		String sSeqCreat = StringTable.get(11269);
		String sSeqCheck = StringTable.get(11340);
		String qSeqCheck = StringTable.get(11372);
		String dSeqCheck = StringTable.get(11405);
		String iSeqCheck = StringTable.get(11437);
		String listSeqCheck = StringTable.get(11471);
		String identCheck = StringTable.get(11516);
		String identCheck2 = StringTable.get(11561);
		String didIdentCheck = StringTable.get(11606);
		String setvaldid = StringTable.get(11661);
		String sdttidseqCreat = StringTable.get(11768);
		String dttid2identCheck = StringTable.get(11817);
		String dttid1identCheck = StringTable.get(11921);
		String hidseqCreat = StringTable.get(12032);
		String qSeqCreat = StringTable.get(12151);
		String didseqCreat = StringTable.get(12338);
		String dclidseqCreat = StringTable.get(12515);
		String gidseqCreat = StringTable.get(12698);
		String sCreateIdentity = StringTable.get(12761);
		String setval1 = StringTable.get(12815);
		String setval2 = StringTable.get(12869);

		// Probe and create names are not paired by name here: the oSurveySeqCheck probe is
		// followed by sSeqCreat, and the sSeqCheck probe by sdttidseqCreat. The order below
		// follows the code, not the variable names.
		if(SqlExecutor.tryExecute(oSurveySeqCheck) == false)
		{
			SqlExecutor.execute(sSeqCreat);
			LOG.info(StringTable.get(12923));
			createdSomething = true;
		}

		if(SqlExecutor.tryExecute(sSeqCheck) == false)
		{
			SqlExecutor.execute(sdttidseqCreat);
			LOG.info(StringTable.get(12980));
			createdSomething = true;
		}

		// These unconditional steps, here and further down, count as changes only when the
		// statement succeeds, and failures are ignored. They sit between the probed creates, so
		// the order of the statements in the database follows this method's order.
		try
		{
			SqlExecutor.execute(dttid2identCheck);
			LOG.info(StringTable.get(13029));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		if(SqlExecutor.tryExecute(qSeqCheck) == false)
		{
			SqlExecutor.execute(qSeqCreat);
			LOG.info(StringTable.get(13075));
			createdSomething = true;
		}

		if(SqlExecutor.tryExecute(dSeqCheck) == false)
		{
			SqlExecutor.execute(didseqCreat);
			LOG.info(StringTable.get(13116));
			createdSomething = true;
		}

		if(SqlExecutor.tryExecute(iSeqCheck) == false)
		{
			SqlExecutor.execute(dclidseqCreat);
			// This logs entry 13075, the same message used after qSeqCreat above.
			LOG.info(StringTable.get(13075));
			createdSomething = true;
		}

		try
		{
			SqlExecutor.execute(dttid1identCheck);
			LOG.info(StringTable.get(13156));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(hidseqCreat);
			LOG.info(StringTable.get(13189));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(gidseqCreat);
			LOG.info(StringTable.get(13222));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		// The four hasRows checks run last, after every create step in this method. Each runs its
		// statement only when its query returns no rows.
		if(SqlExecutor.hasRows(listSeqCheck) == false)
		{
			SqlExecutor.execute(sCreateIdentity);
			LOG.info(StringTable.get(13256));
			createdSomething = true;
		}

		if(SqlExecutor.hasRows(identCheck) == false)
		{
			SqlExecutor.execute(setval1);
			LOG.info(StringTable.get(13309));
			createdSomething = true;
		}

		if(SqlExecutor.hasRows(identCheck2) == false)
		{
			SqlExecutor.execute(setval2);
			LOG.info(StringTable.get(13361));
			createdSomething = true;
		}

		if(SqlExecutor.hasRows(didIdentCheck) == false)
		{
			SqlExecutor.execute(setvaldid);
			LOG.info(StringTable.get(13415));
			createdSomething = true;
		}


		if(createdSomething)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}
	}


	protected boolean checkUsers (Connection con) throws Exception
	{
		boolean createdSomething = false;

		String surveyuserCheck = StringTable.get(10452);
		String guestuserCheck = StringTable.get(10495);
		String guestInfoCheck = StringTable.get(10533);
		String guestuserCreate = StringTable.get(10578);
		String userCreate = StringTable.get(10781);
		String guestInfoGCheckMap = StringTable.get(10849);
		String guestInfoCreateMap = StringTable.get(10978);

		// The first two steps are probe and create pairs. The map statement then runs on every
		// call, and the final step is gated on the guestInfoCheck query returning no rows.
		if(SqlExecutor.tryExecute(surveyuserCheck) == false)
		{
			SqlExecutor.execute(userCreate);
			LOG.info(StringTable.get(11032));
			createdSomething = true;
		}

		if(SqlExecutor.tryExecute(guestuserCheck) == false)
		{
			SqlExecutor.execute(guestuserCreate);
			LOG.info(StringTable.get(11092));
			createdSomething = true;
		}

		// Success is logged and counted; any exception is dropped.
		try
		{
			SqlExecutor.execute(guestInfoGCheckMap);
			LOG.info(StringTable.get(11138));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		if(SqlExecutor.hasRows(guestInfoCheck) == false)
		{
			SqlExecutor.execute(guestInfoCreateMap);
			LOG.info(StringTable.get(11171));
			createdSomething = true;
		}

		if(createdSomething)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}
	}


	protected boolean checkProcedures (Connection con) throws Exception
	{
		boolean createdSomething = false;

		String pdttidIdentCheck = StringTable.get(8464);
		String dslistIdentCheck = StringTable.get(8503);
		String qolistIdentCheck = StringTable.get(8542);
		String qslistIdentCheck = StringTable.get(8573);
		String qalistIdentCheck = StringTable.get(8609);
		String qulistIdentCheck = StringTable.get(8632);
		String listsIdentCheck = StringTable.get(8669);
		String qolistIdentCreat = StringTable.get(8714);
		String qslistIdentCreat = StringTable.get(8854);
		String qalistIdentCreat = StringTable.get(8966);
		String qulistIdentCreat = StringTable.get(9182);
		String loidlistIdentCreat = StringTable.get(9376);
		String dsidlistIdentCreat = StringTable.get(9489);
		String qsidlistIdentCreat = StringTable.get(9611);
		String qaidlistIdentCreat = StringTable.get(9672);
		String qiidlistIdentCreat = StringTable.get(9745);
		String pdttidIdentCreat = StringTable.get(9785);
		String dslistIdentCreat = StringTable.get(9840);
		String pwpidlistIdentCreat = StringTable.get(9910);

		// Six probe and create pairs run in a fixed order, and a failing create aborts the rest.
		// After them come five statements that run on every call and count only on success, then
		// one hasRows-gated step.
		if(SqlExecutor.tryExecute(pdttidIdentCheck) == false)
		{
			SqlExecutor.execute(pdttidIdentCreat);
			LOG.info(StringTable.get(9964));
			createdSomething = true;
		}

		if(SqlExecutor.tryExecute(dslistIdentCheck) == false)
		{
			SqlExecutor.execute(dslistIdentCreat);
			LOG.info(StringTable.get(10020));
			createdSomething = true;
		}

		if(SqlExecutor.tryExecute(qolistIdentCheck) == false)
		{
			SqlExecutor.execute(qolistIdentCreat);
			LOG.info(StringTable.get(10076));
			createdSomething = true;
		}

		if(SqlExecutor.tryExecute(qslistIdentCheck) == false)
		{
			SqlExecutor.execute(qslistIdentCreat);
			LOG.info(StringTable.get(10115));
			createdSomething = true;
		}

		if(SqlExecutor.tryExecute(qalistIdentCheck) == false)
		{
			SqlExecutor.execute(qalistIdentCreat);
			LOG.info(StringTable.get(10159));
			createdSomething = true;
		}

		if(SqlExecutor.tryExecute(qulistIdentCheck) == false)
		{
			SqlExecutor.execute(qulistIdentCreat);
			LOG.info(StringTable.get(10190));
			createdSomething = true;
		}

		// These statements run whether or not the probes above created anything, and each failure
		// is ignored independently.
		try
		{
			SqlExecutor.execute(loidlistIdentCreat);
			LOG.info(StringTable.get(10235));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(dsidlistIdentCreat);
			LOG.info(StringTable.get(10268));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(qsidlistIdentCreat);
			LOG.info(StringTable.get(10301));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(qaidlistIdentCreat);
			LOG.info(StringTable.get(10333));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(qiidlistIdentCreat);
			LOG.info(StringTable.get(10370));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		// pwpidlistIdentCreat runs only when listsIdentCheck returns no rows.
		if(SqlExecutor.hasRows(listsIdentCheck) == false)
		{
			SqlExecutor.execute(pwpidlistIdentCreat);
			LOG.info(StringTable.get(10395));
			createdSomething = true;
		}


		if(createdSomething)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}
	}


	protected boolean checkGrants (Connection con) throws Exception
	{

		String cATableIdentCheck = StringTable.get(7202);
		String cELTableCheck = StringTable.get(7236);
		String rACheck = StringTable.get(7277);
		String rELCheck = StringTable.get(7322);

		// The attribute table keeps one row per named attribute, with separate nullable string,
		// long, big-text and float value columns and a required report id. Unlike most statements
		// here, it is a literal rather than a StringTable entry.
		String cATableCheckCreat =
			"CREATE TABLE OPS_ReportAttribute( \tReportAttributeId bigint PRIMARY KEY, \tAttributeName character varying(30) NOT NULL,"
				+ " \tStringValue character varying(255) NULL, \tLongValue bigint NULL, \tBigTextValue character varying(4000) NULL,"
				+ " \tFloatValue double precision NULL, \tReportId bigint NOT NULL ) ";

		// The element attribute table has the same value columns as above, plus a required
		// ReportElementId.
		String cELTableCheckCreat =
			"CREATE TABLE OPS_ReportElementAttribute( \tReportElementAttributeId bigint PRIMARY KEY, \tAttributeName character varying(30) NOT NULL,"
				+ " \tStringValue character varying(255) NULL, \tLongValue bigint NULL, \tBigTextValue character varying(4000) NULL,"
				+ " \tFloatValue double precision NULL, \tReportElementId bigint NOT NULL, \tReportId bigint NOT NULL ) ";

		String cATableIdentCreat = StringTable.get(7367);
		String cAIdentCreat = StringTable.get(7479);
		String cElTableIdentCreat = StringTable.get(7619);
		String cEIdentCreat = StringTable.get(7738);
		String rAIdentCreat = StringTable.get(7796);
		String rELIdentCreat = StringTable.get(7868);
		String rACheckCreat = StringTable.get(7947);
		String rELCheckCreat = StringTable.get(8001);

		boolean createdSomething = false;

		// A failing probe creates the table from the literal above. Identity and check steps
		// follow, so the tables exist before those statements run.
		if(SqlExecutor.tryExecute(cATableIdentCheck) == false)
		{
			SqlExecutor.execute(cATableCheckCreat);
			LOG.info(StringTable.get(8055));
			createdSomething = true;
		}
		if(SqlExecutor.tryExecute(cELTableCheck) == false)
		{
			SqlExecutor.execute(cELTableCheckCreat);
			LOG.info(StringTable.get(8097));
			createdSomething = true;
		}
		// Each of these statements runs on every call; success counts as a change, and failure is
		// ignored.
		try
		{
			SqlExecutor.execute(cATableIdentCreat);
			LOG.info(StringTable.get(8146));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(cAIdentCreat);
			LOG.info(StringTable.get(8179));
			createdSomething = true;
		}
		catch(Exception e)
		{}


		try
		{
			SqlExecutor.execute(cElTableIdentCreat);
			LOG.info(StringTable.get(8212));
			createdSomething = true;
		}
		catch(Exception e)
		{}


		try
		{
			SqlExecutor.execute(cEIdentCreat);
			LOG.info(StringTable.get(8245));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(rAIdentCreat);
			LOG.info(StringTable.get(8275));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(rELIdentCreat);
			LOG.info(StringTable.get(8312));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		// The two hasRows checks run last and fire only when their query returns no rows.
		if(SqlExecutor.hasRows(rACheck) == false)
		{
			SqlExecutor.execute(rACheckCreat);
			LOG.info(StringTable.get(8349));
			createdSomething = true;
		}

		if(SqlExecutor.hasRows(rELCheck) == false)
		{
			SqlExecutor.execute(rELCheckCreat);
			LOG.info(StringTable.get(8403));
			createdSomething = true;
		}

		if(createdSomething)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}

	}


	protected boolean checkCharsets (Connection con) throws Exception
	{

		String tPageAttIdentCheck = StringTable.get(6139);
		String tPageAttCheck = StringTable.get(6177);
		String qAttRIdentCheck = StringTable.get(6222);
		String tPageAttSeqCheck = StringTable.get(6257);

		// The page attribute table differs from the report attribute tables by using a text column
		// for BigTextValue and requiring both SurveyPageId and SurveyId.
		String tPageAttCheckContr =
			"CREATE TABLE OPS_SurveyPageAttribute( \t\tSurveyPageAttributeId bigint PRIMARY KEY,"
				+ " \t\tAttributeName character varying(30) NOT NULL,"
				+ " \t\tStringValue character varying(255) NULL,"
				+ " \t\tLongValue bigint NULL,"
				+ " \t\tBigTextValue text NULL,"
				+ " \t\tFloatValue double precision NULL,"
				+ " \t\tSurveyPageId bigint NOT NULL,"
				+ " \t\tSurveyId bigint NOT NULL ) ";

		String tPageAttSeqCheckCreat = StringTable.get(6321);
		String tPageAttIdentCheckCreat = StringTable.get(6408);
		String tPageAttIdentity = StringTable.get(6537);
		String tPageAttSeqCreat = StringTable.get(6653);
		String qAttTSeqCheck = StringTable.get(6776);
		String qAttTIdentity = StringTable.get(6828);

		boolean createdSomething = false;

		// This statement runs before the table probe, so it is attempted whether or not the page
		// attribute table exists yet. Its failure is ignored.
		try
		{
			SqlExecutor.execute(tPageAttSeqCheckCreat);
			LOG.info(StringTable.get(6882));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		// When the probe fails, the literal table definition above is executed.
		if(SqlExecutor.tryExecute(tPageAttIdentCheck) == false)
		{
			SqlExecutor.execute(tPageAttCheckContr);
			LOG.info(StringTable.get(6924));
			createdSomething = true;
		}

		try
		{
			SqlExecutor.execute(tPageAttIdentCheckCreat);
			LOG.info(StringTable.get(6970));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		try
		{
			SqlExecutor.execute(tPageAttIdentity);
			LOG.info(StringTable.get(7003));
			createdSomething = true;
		}
		catch(Exception e)
		{}

		if(SqlExecutor.hasRows(tPageAttSeqCheck) == false)
		{
			SqlExecutor.execute(tPageAttSeqCreat);
			LOG.info(StringTable.get(7036));
			createdSomething = true;
		}

		// When the qAttRIdentCheck probe fails, the statement held in qAttTSeqCheck is the one
		// executed.
		if(SqlExecutor.tryExecute(qAttRIdentCheck) == false)
		{
			SqlExecutor.execute(qAttTSeqCheck);
			LOG.info(StringTable.get(7070));
			createdSomething = true;
		}

		// qAttTIdentity runs when the tPageAttCheck query returns no rows.
		if(SqlExecutor.hasRows(tPageAttCheck) == false)
		{
			SqlExecutor.execute(qAttTIdentity);
			LOG.info(StringTable.get(7122));
			createdSomething = true;
		}

		if(createdSomething)
		{
			return true;
		}
		else
		{
			LOG.info(StringTable.get(7180));
			return false;
		}

	}


	/**
	 *  Adds a column to the specified table.
	 *
	 *  @param tableName
	 *  @param columnName
	 *  @param columnType
	 */
	protected boolean addColumn (String tableName, String columnName, String columnType) throws Exception
	{
		// The statement is concatenated from fragments and the three arguments. Any exception
		// propagates, so callers such as migrateRows stop at this point. The method returns true
		// whenever the statement succeeds.
		SqlExecutor.execute(StringTable.get(5326) + tableName + StringTable.get(6126) + columnName + StringTable.get(1594) + columnType);

		LOG.info(StringTable.get(6104) + columnName + StringTable.get(6115) + tableName + StringTable.get(5262));

		return true;
	}


	/**
	 *  @param con the database connection.
	 *  @param columnName
	 *  @param tableName
	 *
	 *  @return true only if succeeded, false for any other circumstance.
	 */
	private boolean runQuery (Connection con, String columnName, String tableName) throws Exception
	{
		boolean upgradeSuccess = false;

		// This uses the same fragment shape (5326, table, 5863, column) as executeStringUpdate.
		String sql = StringTable.get(5326) + tableName + StringTable.get(5863) + columnName;

		// Failure is swallowed and reported as false, so migrateRows continues even when this
		// statement fails.
		try
		{
			SqlExecutor.execute(sql);
			LOG.info(StringTable.get(6104) + columnName + StringTable.get(6115) + tableName + StringTable.get(4912));

			upgradeSuccess = true;
		}
		catch(Exception e)
		{
		}

		return upgradeSuccess;
	}


	protected boolean dropObject (String objectType, String objectName) throws Exception
	{
		boolean dropSuccess = false;

		// objectType appears only in the log message; the executed statement uses objectName
		// alone. Failures are swallowed, so the method returns false instead of throwing.
		String sql = StringTable.get(6092) + objectName;

		//try to drop the object
		try
		{
			SqlExecutor.execute(sql);
			LOG.info(StringTable.get(5316) + objectName + StringTable.get(6081) + objectType + StringTable.get(4912));

			dropSuccess = true;
		}
		catch(Exception e)
		{
		}

		return dropSuccess;
	}


	protected boolean renameObject (String oldTableName, String newTableName) throws Exception
	{

		boolean renameSuccess = false;

		// Failure is swallowed and the method returns false, so callers must check the result to
		// learn whether the rename happened.
		String sql = StringTable.get(5326) + oldTableName + StringTable.get(6063) + newTableName;

		try
		{
			SqlExecutor.execute(sql);
			LOG.info(StringTable.get(5413) + newTableName + StringTable.get(6081) + oldTableName + StringTable.get(4912));

			renameSuccess = true;
		}
		catch(Exception e)
		{
		}

		return renameSuccess;

	}

	private boolean migrateRows (String table, String afkTable, String afkColumn, String primaryColumn, int afkType, int primaryType, boolean dryRun) throws Exception
	{
		// This start time drives the four-minute reconnect in the loop below and is reset after
		// each reconnect.
		long timeStarted = SystemClock.getCurrentTime();

		// This connection is separate from any caller connection. It is replaced on each
		// reconnect, and the finally block closes whichever one is current.
		Connection con = ConnectionPoolManager.openConnection();

		// The companion column name is afkColumn plus suffix 5898. If that column already exists,
		// the runQuery statement is run on it first, with failures ignored. primaryColumn is then
		// passed to addColumn as the companion column's type.
		String refTextColumn = afkColumn + StringTable.get(5898);
		if(SqlExecutor.checkExists(table, refTextColumn))
		{
			runQuery(con, refTextColumn, table);
		}

		addColumn(table, refTextColumn, primaryColumn);

		int newKeyType = 0;

		//generate statement
		String sqlQuery = null;

		// A non-empty afkTable selects the two-column layout, where the key value is column 1 and
		// the migrated value is column 2, and sets newKeyType to 1. A null or empty afkTable
		// selects the single-column form read from column 1.
		if(Utilities.isNullOrEmpty(afkTable) == false)
		{
			sqlQuery = StringTable.get(4443) + afkTable + StringTable.get(4158) + afkColumn + StringTable.get(4451) + table;

			newKeyType = 1;
		}
		else
		{
			sqlQuery = StringTable.get(4443) + afkColumn + StringTable.get(4451) + table;
		}

		PreparedStatement pstIter = null;
		ResultSet rsIter = null;

		try
		{
			pstIter = con.prepareStatement(sqlQuery);
			rsIter = pstIter.executeQuery();

			String updateQuery = null;
			String setNewValue = null;

			String tableId = null;

			int afkTypeOffset = 1;

			if(newKeyType == 1)
			{
				//the key table value is selected first, so the column value is second
				afkTypeOffset = 2;
			}

			long surveyId = 0;

			while(rsIter.next())
			{
				if(newKeyType == 1)
				{
					// The latest key value is kept so that a reconnect can resume the scan after
					// it.
					surveyId = rsIter.getLong(1);
				}

				// Type 1 reads the value as a long and turns it into decimal text; type 2 reads it
				// as a string. Other values match no case, so tableId and setNewValue keep
				// whatever the previous row set, or null on the first row.
				switch(afkType)
				{
					case 1:
						// Under JDBC, getLong returns 0 for SQL NULL, so a null key becomes "0"
						// here.
						tableId = (rsIter.getLong(afkTypeOffset)) + "";

						setNewValue = StringTable.get(5903) + afkColumn + StringTable.get(4484);
						break;
					case 2:
						tableId = rsIter.getString(afkTypeOffset);

						setNewValue = StringTable.get(5903) + afkColumn + StringTable.get(5910);
						break;
					default:
						break;
				}

				// Both cases build the same text. primaryType therefore affects the update only
				// through the type code given to executeUpdateTyped.
				switch(primaryType)
				{
					case 1:
						updateQuery = StringTable.get(4458) + table + StringTable.get(4466) + refTextColumn + StringTable.get(5918) + setNewValue;
						break;
					case 2:
						updateQuery = StringTable.get(4458) + table + StringTable.get(4466) + refTextColumn + StringTable.get(5918) + setNewValue;
						break;
					default:
						break;
				}

				// Each row is updated on its own, with tableId as the value and both type codes
				// passed along.
				SqlExecutor.executeUpdateTyped(updateQuery, tableId, afkType, primaryType);

				//with a key table, reconnect every four minutes and resume after the last key
				if(	newKeyType == 1
					&& (240000L < (SystemClock.getCurrentTime() - timeStarted)))
				{
					// When more than 240000 ms have passed, the current result set, statement and
					// connection are closed and reopened. For example, a row finishing at 240001
					// ms triggers a reconnect and resets the timer. The new query appends
					// fragments 4664 and 5924 with the last surveyId, so only rows past that key
					// are read.
					if(rsIter != null)
					{
						rsIter.close();
					}

					if(pstIter != null)
					{
						pstIter.close();
					}

					if(con != null)
					{
						con.close();
					}

					timeStarted = SystemClock.getCurrentTime();

					con = ConnectionPoolManager.openConnection();
					pstIter = con.prepareStatement(StringTable.get(4443)
													+ afkTable
													+ StringTable.get(4158)
													+ afkColumn
													+ StringTable.get(4451)
													+ table
													+ StringTable.get(4664)
													+ afkTable
													+ StringTable.get(5924)
													+ surveyId);
					rsIter = pstIter.executeQuery();
				}
			}
		}
		catch(Exception e)
		{
			// The exception is rethrown after the finally block closes the latest handles. In that
			// case the follow-up statements and the final statement below never run.
			throw e;
		}
		finally
		{
			if(rsIter != null)
				rsIter.close();
			if(pstIter != null)
				pstIter.close();
			if(con != null)
				con.close();
		}

		// These run through SqlExecutor after this method's own connection is closed. The string
		// update runs on afkColumn, then the long update runs on refTextColumn and afkColumn, in
		// that order.
		executeStringUpdate(table, afkColumn);

		executeLongUpdate(table, refTextColumn, afkColumn);

		if(dryRun == false)
		{
			// This extra statement on afkColumn runs only when dryRun is false. The suffix
			// appended to primaryColumn changes only the log message below.
			SqlExecutor.execute(StringTable.get(5326) + table + StringTable.get(5928) + afkColumn + StringTable.get(5943));
			primaryColumn += StringTable.get(5957);
		}

		LOG.info(StringTable.get(5967) + afkColumn + StringTable.get(5978) + table + StringTable.get(5983) + primaryColumn);

		// The method returns true whenever no exception escaped, whether or not any rows were
		// read.
		return true;
	}


	private void executeLongUpdate (String table, String refTextColumn, String afkColumn) throws Exception
	{
		// This statement is built from fragments 5877 and 5893 and involves both the companion
		// column and the original column. Exceptions propagate.
		String sqlUpdate = StringTable.get(5326) + table + StringTable.get(5877) + refTextColumn + StringTable.get(5893) + afkColumn;
		SqlExecutor.execute(sqlUpdate);
	}


	private void executeStringUpdate (String table, String afkColumn) throws Exception
	{
		// Exceptions propagate to migrateRows, which runs this before executeLongUpdate.
		String sqlUpdate = StringTable.get(5326) + table + StringTable.get(5863) + afkColumn;
		SqlExecutor.execute(sqlUpdate);
	}


	protected boolean alterObject (String tableName, String columnName) throws Exception
	{
		// Exceptions propagate. The method returns true only after the statement succeeds.
		SqlExecutor.execute(StringTable.get(5326) + tableName + StringTable.get(5834) + columnName);
		LOG.info(StringTable.get(4902) + tableName + StringTable.get(5846) + columnName);

		return true;
	}


	protected boolean setColumnFlag (String tableName, String columnName, boolean targetNullabilityBool) throws Exception
	{
		// The query is built from columnName alone; tableName is not used.
		String getColumnInfo = StringTable.get(5726) + columnName + StringTable.get(5829);

		Connection con = null;
		PreparedStatement pstIter = null;
		ResultSet rsIter = null;

		try
		{
			con = ConnectionPoolManager.openConnection();
			pstIter = con.prepareStatement(getColumnInfo);
			rsIter = pstIter.executeQuery();

			if(rsIter.next())
			{
				// The result is true exactly when (answer equals entry 5832) matches
				// targetNullabilityBool. For example, a target of false with a non-matching answer
				// gives true, while a target of true with a non-matching answer gives false. No
				// row gives false. A null answer makes equals throw, and that exception is
				// rethrown after the handles close.
				String answer = rsIter.getString(1);

				if(targetNullabilityBool == true && answer.equals(StringTable.get(5832)))
					return true;
				else if(targetNullabilityBool == false && answer.equals(StringTable.get(5832)) == false)
					return true;
				else if(targetNullabilityBool == false && answer.equals(StringTable.get(5832)))
					return false;
				else
					return false;
			}
			else
				return false;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(rsIter != null)
				rsIter.close();
			if(pstIter != null)
				pstIter.close();
			if(con != null)
				con.close();
		}

	}

	/**
	 * The config fields map to migrateRows in order: name is the table, note the key table, title
	 * the migrated column, basePath the companion type, count the key type, limit the primary
	 * type, and isEnabled the dryRun flag. The options batch and then the same cells run after the
	 * migration.
	 */
	protected boolean createTable (SurveyConfig tableInfo) throws Exception
	{
		//drop the objects listed in the config
		applyCells(tableInfo.getCells());

		migrateRows(tableInfo.getName(), tableInfo.getNote(), tableInfo.getTitle(), tableInfo.getBasePath(), tableInfo.getCount(), tableInfo.getLimit(), tableInfo.isEnabled());

		SqlExecutor.executeBatch(tableInfo.getOptions());

		SqlExecutor.runStatements(tableInfo.getCells());

		return true;
	}


	protected boolean addForeignKey (String tableName, String columnName, String fkTable, String fkColumn, String fkName) throws Exception
	{
		// This delegates entirely to SqlExecutor.transformColumn, and the result is whatever it
		// returns.
		return SqlExecutor.transformColumn(tableName, columnName, fkTable, fkColumn, fkName);
	}


	private void applyCells (CellList list) throws Exception
	{
		// Each cell's text is passed as the object type, which is used only in the log, and its
		// label as the object name. dropObject swallows failures, so every cell is tried. An empty
		// list drops nothing.
		for(int i = 0; i < list.size(); i++)
		{
			Cell cell = list.getCell(i);
			dropObject(cell.getText(), cell.getLabel());
		}
	}

}
