/*
 * Extends SchemaUpgrade with concrete table names and the statements for each upgrade stage, all
 * run through UpgradeUtils. Every stage method has the same shape: a local didPatch flag, a series
 * of checked or attempted statements, and a closing log line. Later results are combined as call()
 * || didPatch so that the call is always evaluated. convertColumn carries most of the work: it
 * adds a scratch column, copies each row into it on its own pooled connection, drops the old
 * column and renames the scratch one into its place. The small helpers each build one statement by
 * joining table and column names between fixed text pieces.
 */
package app.survey.schema;

import app.survey.store.ConnectionPoolManager;
import com.bridalix.survey.upgrade.ColumnAddSpec;
import com.bridalix.survey.upgrade.IndexList;
import com.bridalix.survey.upgrade.IndexSpec;
import com.bridalix.survey.upgrade.TableRebuildSpec;
import com.bridalix.survey.upgrade.UpgradeUtils;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Subclass of SchemaUpgrade that supplies table names and schema upgrade steps. Each upgrade
 * method returns true when it changed something, and otherwise logs the shared "nothing to patch"
 * message. Statements guarded by exists or recordExists run only while the checked object is
 * absent. Statements in bare try blocks are attempted on every run, and any failure is ignored
 * without setting didPatch.
 */
public class MetadataRecord extends SchemaUpgrade {

	/**
	 * One logger shared by all instances. Every step method writes both its per-statement messages
	 * and the shared no-change message through it.
	 */
	protected static Logger logger = Logger.getLogger(I.I_2.I(7681));
	
	@Override
	public String getPrefix() {
		return I.I_2.I(18931);
	}
	
	/**
	 * The same string is passed as newType in upgradeVersion14 and convertIdColumns, so those
	 * conversions splice it into applyUpdate's statement as the column type.
	 */
	@Override
	public String getTableName() {
		return I.I_2.I(18505);
	}

	/**
	 * The same string is the newType for most conversions in convertIdColumns.
	 */
	@Override
	public String getUserTable() {
		return I.I_2.I(18164);
	}
	
	@Override
	public String getDataTable() {
		return I.I_2.I(18913);
	}
	
	@Override
	public String getSurveyTable() {
		return I.I_2.I(18896);
	}
	
	/**
	 * convertAttributeColumn passes this value as convertColumn's newType, so it ends up as the
	 * type text of the column that applyUpdate adds.
	 */
	@Override
	public String getResponseTable() {
		return I.I_2.I(18891);
	}
	
	/**
	 * Runs the parent's upgradeAll before the column conversions of createSchemaObjects. An
	 * exception from either one ends the method before the no-change log.
	 */
	@Override
	protected boolean upgradeAll(Connection connection) throws Exception {
		
		boolean didPatch = false;
		// The call sits left of || so it is always evaluated. Written as didPatch || call(), Java
		// would skip the call once didPatch was true.
		didPatch = super.upgradeAll(connection) || didPatch;
		
		didPatch = createSchemaObjects(connection) || didPatch;
			
		if (!didPatch) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}
		
	/**
	 * Runs eleven conversions in a fixed order with no guard, so every upgradeAll run repeats all
	 * of them. Some table and parent pairs appear more than once with different attribute columns,
	 * and some attribute strings recur on other tables. Each call rewrites only the one column it
	 * names.
	 */
	private boolean createSchemaObjects(Connection connection) throws Exception {
		boolean didPatch = false;
	
		didPatch = convertAttributeColumn(I.I_2.I(18565), I.I_2.I(18582), I.I_2.I(18597)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18614), I.I_2.I(18525), I.I_2.I(18627)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18614), I.I_2.I(18525), I.I_2.I(18638)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18648), I.I_2.I(18659), I.I_2.I(18668)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18648), I.I_2.I(18659), I.I_2.I(18680)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18648), I.I_2.I(18659), I.I_2.I(18687)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18694), I.I_2.I(18714), I.I_2.I(18732)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18745), I.I_2.I(18763), I.I_2.I(18668)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18779), I.I_2.I(18806), I.I_2.I(18732)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18831), I.I_2.I(18849), I.I_2.I(18732)) || didPatch;
		didPatch = convertAttributeColumn(I.I_2.I(18865), I.I_2.I(18879), I.I_2.I(18732)) || didPatch;
		
		// Returns true whenever it completes, because convertAttributeColumn always returns true.
		// Failures reach the caller as exceptions instead.
		return didPatch;
	}
	
	/**
	 * Converts with fromType 2 and toType 2, so convertColumn reads each value with getString. A
	 * result of 0 from isColumnNullable sets unique to false, which makes convertColumn run its
	 * extra statement on the renamed column. Any other result skips that statement; for example, a
	 * result of 1 keeps unique true, and only the copy, drop and rename happen.
	 */
	private boolean convertAttributeColumn(String table, String parentId,
							String attribId) throws Exception {
	
		boolean unique = true;
		
		if (0 == UpgradeUtils.isColumnNullable(table, attribId)) {
			unique = false;
		}
		convertColumn(table, parentId, attribId, getResponseTable(), 2, 2, unique);
		
		return true;	
	}				
	
	/**
	 * The guarded block runs only while getColumnType reports something other than 2. markDone
	 * runs its statement on an index name before the column is dropped, and createIndex builds an
	 * index of that same name on the renamed column afterwards.
	 */
	@Override
	protected boolean upgradeVersion14(Connection connection) throws Exception {
		
		boolean didPatch = false;
		
		if (UpgradeUtils.getColumnType(I.I_2.I(18512), I.I_2.I(18525)) != 2) {
			
			markDone(I.I_2.I(18512), I.I_2.I(18536));
			// rfTable is a non-empty string here, so convertColumn selects two columns per row and
			// may reconnect mid-copy. fromType 2 means values are read as strings.
			convertColumn(I.I_2.I(18512), I.I_2.I(18554), I.I_2.I(18525), I.I_2.I(18505), 2, 1, false);
			UpgradeUtils.createIndex(I.I_2.I(18536), I.I_2.I(18512), I.I_2.I(18525));
			
			didPatch = true;
		}
		
		// convertIdColumns runs after the guarded block, and the parent's version 14 step runs
		// last. Each is placed left of || so both always run.
		didPatch = convertIdColumns(connection) || didPatch;

		didPatch = super.upgradeVersion14(connection) || didPatch;
		
		if (didPatch == false) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}
	
	/**
	 * Each block converts only when isColumnNullable returns non-zero for at least one of its
	 * columns. All statuses in a group are read before any conversion, so converting the first
	 * column cannot change the check for the second. For example, firstStatus 0 with secondStatus
	 * 1 still converts both columns of that table.
	 */
	private boolean convertIdColumns(Connection connection) throws Exception {
		
		boolean didPatch = false;
			
		if (0 != UpgradeUtils.isColumnNullable(I.I_2.I(18135), I.I_2.I(18158))) {
			// A null rfTable makes convertColumn select only the column itself, so rows are copied
			// on one connection with no periodic reconnect. fromType 1 reads values with getLong,
			// which gives 0 for SQL NULL.
			didPatch = convertColumn(I.I_2.I(18135), null, I.I_2.I(18158), I.I_2.I(18164), 1, 1, false) || didPatch;
		}

		if (0 != UpgradeUtils.isColumnNullable(I.I_2.I(18172), I.I_2.I(18158))) {
			didPatch = convertColumn(I.I_2.I(18172), null, I.I_2.I(18158), I.I_2.I(18164), 1, 1, false) || didPatch;
		}

		int firstStatus = UpgradeUtils.isColumnNullable(I.I_2.I(18197), I.I_2.I(18220));
		int secondStatus = UpgradeUtils.isColumnNullable(I.I_2.I(18197), I.I_2.I(18232));
		if (0 != firstStatus ||
			0 != secondStatus) {
			didPatch = convertColumn(I.I_2.I(18197), null, I.I_2.I(18220), I.I_2.I(18164), 1, 1, false) || didPatch;
			didPatch = convertColumn(I.I_2.I(18197), null, I.I_2.I(18232), I.I_2.I(18164), 1, 1, false) || didPatch;
		}

		if (0 != UpgradeUtils.isColumnNullable(I.I_2.I(18241), I.I_2.I(18268))) {
			didPatch = convertColumn(I.I_2.I(18241), I.I_2.I(18280), I.I_2.I(18268), I.I_2.I(18164), 1, 1, false) || didPatch;
		}

		if (0 != UpgradeUtils.isColumnNullable(I.I_2.I(18305), I.I_2.I(18323))) {
			didPatch = convertColumn(I.I_2.I(18305), I.I_2.I(18334), I.I_2.I(18323), I.I_2.I(18164), 1, 1, false) || didPatch;
		}

		if (0 != UpgradeUtils.isColumnNullable(I.I_2.I(18350), I.I_2.I(18373))) {
			// Only this block reads and binds strings (fromType and toType 2), and it uses its own
			// newType string.
			didPatch = convertColumn(I.I_2.I(18350), I.I_2.I(18386), I.I_2.I(18373), I.I_2.I(18407), 2, 2, false) || didPatch;
		}
		
		int firstFieldStatus = UpgradeUtils.isColumnNullable(I.I_2.I(18430), I.I_2.I(18453));
		int secondFieldStatus = UpgradeUtils.isColumnNullable(I.I_2.I(18430), I.I_2.I(18466));
		int thirdFieldStatus = UpgradeUtils.isColumnNullable(I.I_2.I(18430), I.I_2.I(18477));
		if (0 != firstFieldStatus ||
			0 != secondFieldStatus ||
			0 != thirdFieldStatus) {
			// The first column takes the getUserTable string as newType, and the other two take
			// the getTableName string.
			didPatch = convertColumn(I.I_2.I(18430), I.I_2.I(18484), I.I_2.I(18453), I.I_2.I(18164), 1, 1, false) || didPatch;
			didPatch = convertColumn(I.I_2.I(18430), I.I_2.I(18484), I.I_2.I(18466), I.I_2.I(18505), 1, 1, false) || didPatch;
			didPatch = convertColumn(I.I_2.I(18430), I.I_2.I(18484), I.I_2.I(18477), I.I_2.I(18505), 1, 1, false) || didPatch;
		}
		
		return didPatch;
	}
	
	/**
	 * Runs one statement, and only while recordExists reports false for its check string.
	 * Otherwise the shared no-change message is logged.
	 */
	@Override
	protected boolean upgradeVersion13(Connection connection) throws Exception {
		
		boolean didPatch = false;
		String dropItem = I.I_2.I(17954);
		String dropQuery = I.I_2.I(18009);
		
		if (!UpgradeUtils.recordExists(dropItem)) {	
			
			UpgradeUtils.executeUpdate(dropQuery, null);
			logger.info(I.I_2.I(18110));
			didPatch = true;
		}
		
		if (!didPatch) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}
		
	/**
	 * Mixes guarded and bare statements in a fixed order. The variable names do not follow what
	 * each guard protects: dropTable runs when attribCat is reported absent, and removeRule4 runs
	 * when attribTable's record is missing.
	 */
	@Override
	protected boolean upgradeVersion12(Connection connection) throws Exception {
		
		boolean didPatch = false;
		String attribCat = I.I_2.I(17020);
		String dropCat = I.I_2.I(17055);
		String attribTable = I.I_2.I(17095);
		String dropTable = I.I_2.I(17140);
		String dropSequence = I.I_2.I(17359);
		String removeRule1 = I.I_2.I(17476);
		String removeRule2 = I.I_2.I(17546);
		String removeRule3 = I.I_2.I(17613);
		String removeRule4 = I.I_2.I(17656);
						
		if (!UpgradeUtils.exists(attribCat, null)) {
			UpgradeUtils.executeUpdate(dropTable, null);
			logger.info(I.I_2.I(17710));
			didPatch = true;
		}
		
		// Because this attempt runs on every call, didPatch becomes true whenever the statement
		// succeeds, not only on the first run.
		try {
			UpgradeUtils.executeUpdate(dropSequence, null);
			logger.info(I.I_2.I(17752));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		if (!UpgradeUtils.exists(dropCat, null)) {
			UpgradeUtils.executeUpdate(removeRule1, null);
			logger.info(I.I_2.I(17785));
			didPatch = true;
		}
		
		try {
			UpgradeUtils.executeUpdate(removeRule2, null);
			logger.info(I.I_2.I(17842));
			didPatch = true;
		}
		catch (Exception e) {			
		}

		try {
			UpgradeUtils.executeUpdate(removeRule3, null);
			logger.info(I.I_2.I(17879));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		// recordExists takes only the string, while exists takes a second argument that every call
		// in this class passes as null.
		if (!UpgradeUtils.recordExists(attribTable)) {
			
			UpgradeUtils.executeUpdate(removeRule4, null);
			logger.info(I.I_2.I(17908));
			didPatch = true;
		}
		
		if (!didPatch) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}
		
	@Override
	protected boolean upgradeVersion11(Connection connection) throws Exception {
		
		boolean didPatch = false;
		String responseCat = I.I_2.I(16861);
		String dropResponse = I.I_2.I(16898);
						
		if (!UpgradeUtils.exists(responseCat, null)) {
			UpgradeUtils.executeUpdate(dropResponse, null);
			logger.info(I.I_2.I(16966));
			didPatch = true;
		}

		if (!didPatch) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}
	
	/**
	 * The removeRule strings serve only as guard checks, and the updRule strings are the
	 * statements. Statements run in the order the blocks appear rather than in their numbering;
	 * updRule1 runs last, under the removeRule7 record check.
	 */
	@Override
	protected boolean upgradeVersion10(Connection connection) throws Exception {
		
		boolean didPatch = false;
		String rulesCat = I.I_2.I(14637);
		String dropRules = I.I_2.I(14677);
		String rulesTable = I.I_2.I(14748);
		String removeRule1 = I.I_2.I(14780);
		String removeRule2 = I.I_2.I(14813);
		String removeRule3 = I.I_2.I(14845);
		String removeRule4 = I.I_2.I(14879);
		String removeRule5 = I.I_2.I(14924);
		String removeRule6 = I.I_2.I(14969);
		String removeRule7 = I.I_2.I(15014);
		String updRule1 = I.I_2.I(15069);
		String updRule2 = I.I_2.I(15176);
		String updRule3 = I.I_2.I(15225);
		String updRule4 = I.I_2.I(15329);
		String updRule5 = I.I_2.I(15440);
		String updRule6 = I.I_2.I(15559);
		String updRule7 = I.I_2.I(15746);
		String updRule8 = I.I_2.I(15923);
		String updRule9 = I.I_2.I(16106);
		String updRule10 = I.I_2.I(16169);
		String updRule11 = I.I_2.I(16223);
		String updRule12 = I.I_2.I(16277);
						
		if (!UpgradeUtils.exists(rulesCat, null)) {
			UpgradeUtils.executeUpdate(dropRules, null);
			logger.info(I.I_2.I(16331));
			didPatch = true;
		}

		if (!UpgradeUtils.exists(rulesTable, null)) {
			UpgradeUtils.executeUpdate(updRule2, null);
			logger.info(I.I_2.I(16388));
			didPatch = true;
		}

		try {
			UpgradeUtils.executeUpdate(updRule3, null);
			logger.info(I.I_2.I(16437));
			didPatch = true;
		}
		catch (Exception e) {			
		}

		if (!UpgradeUtils.exists(removeRule1, null)) {
			UpgradeUtils.executeUpdate(updRule6, null);
			logger.info(I.I_2.I(16483));
			didPatch = true;
		}
		
		if (!UpgradeUtils.exists(removeRule2, null)) {
			UpgradeUtils.executeUpdate(updRule7, null);
			logger.info(I.I_2.I(16524));
			didPatch = true;
		}
		
		if (!UpgradeUtils.exists(removeRule3, null)) {
			UpgradeUtils.executeUpdate(updRule8, null);
			// Writes the same log message as the removeRule1 block above.
			logger.info(I.I_2.I(16483));
			didPatch = true;
		}
		
		try {
			UpgradeUtils.executeUpdate(updRule4, null);
			logger.info(I.I_2.I(16564));
			didPatch = true;
		}
		catch (Exception e) {			
		}

		try {
			UpgradeUtils.executeUpdate(updRule5, null);
			logger.info(I.I_2.I(16597));
			didPatch = true;
		}
		catch (Exception e) {			
		}

		try {
			UpgradeUtils.executeUpdate(updRule9, null);
			logger.info(I.I_2.I(16630));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		if (!UpgradeUtils.recordExists(removeRule4)) {
			UpgradeUtils.executeUpdate(updRule10, null);
			logger.info(I.I_2.I(16664));
			didPatch = true;
		}

		if (!UpgradeUtils.recordExists(removeRule5)) {
			UpgradeUtils.executeUpdate(updRule11, null);
			logger.info(I.I_2.I(16717));
			didPatch = true;
		}

		if (!UpgradeUtils.recordExists(removeRule6)) {
			UpgradeUtils.executeUpdate(updRule12, null);
			logger.info(I.I_2.I(16769));
			didPatch = true;
		}

		if (!UpgradeUtils.recordExists(removeRule7)) {
			UpgradeUtils.executeUpdate(updRule1, null);
			logger.info(I.I_2.I(16823));
			didPatch = true;
		}

		if (!didPatch) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}
		
	/**
	 * Here the removeRule strings are the statements and the other three are checks: removeRule2
	 * runs under scoresCat, removeRule1 under dropScores, and removeRule4 under the scoresTable
	 * record.
	 */
	@Override
	protected boolean upgradeVersion9(Connection connection) throws Exception {
		
		boolean didPatch = false;
		String scoresCat = I.I_2.I(13860);
		String dropScores = I.I_2.I(13903);
		String scoresTable = I.I_2.I(13941);
		String removeRule1 = I.I_2.I(13986);
		String removeRule2 = I.I_2.I(14189);
		String removeRule3 = I.I_2.I(14257);
		String removeRule4 = I.I_2.I(14386);
						
		if (!UpgradeUtils.exists(scoresCat, null)) {
			UpgradeUtils.executeUpdate(removeRule2, null);
			logger.info(I.I_2.I(14440));
			didPatch = true;
		}

		if (!UpgradeUtils.exists(dropScores, null)) {
			UpgradeUtils.executeUpdate(removeRule1, null);
			logger.info(I.I_2.I(14500));
			didPatch = true;
		}
		
		try {
			UpgradeUtils.executeUpdate(removeRule3, null);
			logger.info(I.I_2.I(14546));
			didPatch = true;
		}
		catch (Exception e) {			
		}
	
		if (!UpgradeUtils.recordExists(scoresTable)) {
			UpgradeUtils.executeUpdate(removeRule4, null);
			logger.info(I.I_2.I(14579));
			didPatch = true;
		}
									
		if (!didPatch) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}
	
	/**
	 * Six exists checks guard one statement each, five bare statements follow, and a final
	 * recordExists check on removeRule1 guards updRule8. updRule6 and updRule7 run under the first
	 * two checks, and removeRule2 to removeRule5 under the next four.
	 */
	@Override
	protected boolean upgradeVersion8(Connection connection) throws Exception {
		
		boolean didPatch = false;
		String attribCat = I.I_2.I(11872);
		String dataCat = I.I_2.I(11911);
		String managementCat = I.I_2.I(11950);
		String ddlCat = I.I_2.I(11981);
		String queryCat = I.I_2.I(12017);
		String reportCat = I.I_2.I(12040);
		String removeRule1 = I.I_2.I(12077);
		String removeRule2 = I.I_2.I(12122);
		String removeRule3 = I.I_2.I(12262);
		String removeRule4 = I.I_2.I(12374);
		String removeRule5 = I.I_2.I(12590);
		String updRule1 = I.I_2.I(12784);
		String updRule2 = I.I_2.I(12897);
		String updRule3 = I.I_2.I(13019);
		String updRule4 = I.I_2.I(13080);
		String updRule5 = I.I_2.I(13153);
		String updRule6 = I.I_2.I(13193);
		String updRule7 = I.I_2.I(13248);
		String updRule8 = I.I_2.I(13318);
					
		if (!UpgradeUtils.exists(attribCat, null)) {
			UpgradeUtils.executeUpdate(updRule6, null);
			logger.info(I.I_2.I(13372));
			didPatch = true;
		}
				
		if (!UpgradeUtils.exists(dataCat, null)) {
			UpgradeUtils.executeUpdate(updRule7, null);
			logger.info(I.I_2.I(13428));
			didPatch = true;
		}
				
		if (!UpgradeUtils.exists(managementCat, null)) {
			UpgradeUtils.executeUpdate(removeRule2, null);
			logger.info(I.I_2.I(13484));
			didPatch = true;
		}
				
		if (!UpgradeUtils.exists(ddlCat, null)) {
			UpgradeUtils.executeUpdate(removeRule3, null);
			logger.info(I.I_2.I(13523));
			didPatch = true;
		}
				
		if (!UpgradeUtils.exists(queryCat, null)) {
			UpgradeUtils.executeUpdate(removeRule4, null);
			logger.info(I.I_2.I(13567));
			didPatch = true;
		}
		
		if (!UpgradeUtils.exists(reportCat, null)) {
			UpgradeUtils.executeUpdate(removeRule5, null);
			logger.info(I.I_2.I(13598));
			didPatch = true;
		}

		try {
			UpgradeUtils.executeUpdate(updRule1, null);
			logger.info(I.I_2.I(13643));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		try {
			UpgradeUtils.executeUpdate(updRule2, null);
			logger.info(I.I_2.I(13676));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		try {
			UpgradeUtils.executeUpdate(updRule3, null);
			logger.info(I.I_2.I(13709));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		try {
			UpgradeUtils.executeUpdate(updRule4, null);
			logger.info(I.I_2.I(13741));
			didPatch = true;
		}
		catch (Exception e) {			
		}
				
		try {
			UpgradeUtils.executeUpdate(updRule5, null);
			logger.info(I.I_2.I(13778));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		if (!UpgradeUtils.recordExists(removeRule1)) {
			UpgradeUtils.executeUpdate(updRule8, null);
			logger.info(I.I_2.I(13803));
			didPatch = true;
		}
				
		if (!didPatch) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}
	
	/**
	 * The two literal statements create attribute tables in which each row stores one named value
	 * in typed slots: a string up to 255 characters, a bigint, a string up to 4000 characters and
	 * a double, plus its owning ids. Each runs only while its exists check fails.
	 */
	@Override
	protected boolean upgradeVersion7Step5(Connection connection) throws Exception {
		
		boolean didPatch = false;
		String scoreCat = I.I_2.I(10610);
		String attribCat = I.I_2.I(10644);
		String scoreTable = I.I_2.I(10685);
		String attribTable = I.I_2.I(10730);
		// ReportId is NOT NULL, so every attribute row must name its report.
		String updRule1 = 
		   "CREATE TABLE OPS_ReportAttribute( " +				                              
	       "\tReportAttributeId bigint PRIMARY KEY, " +                              
	       "\tAttributeName character varying(30) NOT NULL, " +                      
	       "\tStringValue character varying(255) NULL, " +                           
	       "\tLongValue bigint NULL, " +                 
	       "\tBigTextValue character varying(4000) NULL, " +               
	       "\tFloatValue double precision NULL, " +                                
	       "\tReportId bigint NOT NULL ) ";
		// Differs from the table above by the required ReportElementId, which ties each row to a
		// report element as well as to its report.
		String updRule2 = 
	       "CREATE TABLE OPS_ReportElementAttribute( " +				                              
	       "\tReportElementAttributeId bigint PRIMARY KEY, " +                              
	       "\tAttributeName character varying(30) NOT NULL, " +                      
	       "\tStringValue character varying(255) NULL, " +                           
	       "\tLongValue bigint NULL, " +                 
	       "\tBigTextValue character varying(4000) NULL, " +               
	       "\tFloatValue double precision NULL, " +                                
	       "\tReportElementId bigint NOT NULL, " +                                
	       "\tReportId bigint NOT NULL ) ";
		String updRule3 = I.I_2.I(10775);
		String updRule4 = I.I_2.I(10887);
		String updRule5 = I.I_2.I(11027);
		String updRule6 = I.I_2.I(11146);
		String updRule7 = I.I_2.I(11204);
		String updRule8 = I.I_2.I(11276);
		String updRule9 = I.I_2.I(11355);
		String updRule10 = I.I_2.I(11409);
		
		if (!UpgradeUtils.exists(scoreCat, null)) {
			UpgradeUtils.executeUpdate(updRule1, null);
			logger.info(I.I_2.I(11463));
			didPatch = true;
		}
		
		if (!UpgradeUtils.exists(attribCat, null)) {
			UpgradeUtils.executeUpdate(updRule2, null);
			logger.info(I.I_2.I(11505));
			didPatch = true;
		}

		try {
			UpgradeUtils.executeUpdate(updRule3, null);
			logger.info(I.I_2.I(11554));
			didPatch = true;
		}
		catch (Exception e) {			
		}

		try {
			UpgradeUtils.executeUpdate(updRule4, null);
			logger.info(I.I_2.I(11587));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		try {
			UpgradeUtils.executeUpdate(updRule5, null);
			logger.info(I.I_2.I(11620));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		try {
			UpgradeUtils.executeUpdate(updRule6, null);
			logger.info(I.I_2.I(11653));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		try {
			UpgradeUtils.executeUpdate(updRule7, null);
			logger.info(I.I_2.I(11683));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		try {
			UpgradeUtils.executeUpdate(updRule8, null);
			logger.info(I.I_2.I(11720));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		// Both recordExists checks come after the bare statements, so updRule9 and updRule10 run
		// after whichever of updRule3 to updRule8 succeeded.
		if (!UpgradeUtils.recordExists(scoreTable)) {
			UpgradeUtils.executeUpdate(updRule9, null);
			logger.info(I.I_2.I(11757));
			didPatch = true;
		}

		if (!UpgradeUtils.recordExists(attribTable)) {
			UpgradeUtils.executeUpdate(updRule10, null);
			logger.info(I.I_2.I(11811));
			didPatch = true;
		}
				
		if (!didPatch) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}
	
	/**
	 * The order here differs from the numbering: updRule2 is attempted first, then updRule1 under
	 * the relationCat check, then the remaining statements.
	 */
	@Override
	protected boolean upgradeVersion7Step4(Connection connection) throws Exception {
		
		boolean didPatch = false;
		String relationCat = I.I_2.I(9547);
		String pageCat = I.I_2.I(9585);
		String pageTable = I.I_2.I(9630);
		String attribTable = I.I_2.I(9665);
		// Same layout as the report attribute tables, except that BigTextValue is unbounded text
		// and each row carries both SurveyPageId and SurveyId.
		String updRule1 = 
		 "CREATE TABLE OPS_SurveyPageAttribute( " +				                              
		 "\t\tSurveyPageAttributeId bigint PRIMARY KEY, " +                              
		 "\t\tAttributeName character varying(30) NOT NULL, " +                      
		 "\t\tStringValue character varying(255) NULL, " +                           
		 "\t\tLongValue bigint NULL, " +                 
		 "\t\tBigTextValue text NULL, " +               
		 "\t\tFloatValue double precision NULL, " +                                
		 "\t\tSurveyPageId bigint NOT NULL, " +                              
	     "\t\tSurveyId bigint NOT NULL ) ";
		String updRule2 = I.I_2.I(9729);
		String updRule3 = I.I_2.I(9816);
		String updRule4 = I.I_2.I(9945);
		String updRule5 = I.I_2.I(10061);
		String updRule6 = I.I_2.I(10184);
		String updRule7 = I.I_2.I(10236);

		try {
			UpgradeUtils.executeUpdate(updRule2, null);
			logger.info(I.I_2.I(10290));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		if (!UpgradeUtils.exists(relationCat, null)) {
			UpgradeUtils.executeUpdate(updRule1, null);
			logger.info(I.I_2.I(10332));
			didPatch = true;
		}

		try {
			UpgradeUtils.executeUpdate(updRule3, null);
			logger.info(I.I_2.I(10378));
			didPatch = true;
		}
		catch (Exception e) {			
		}

		try {
			UpgradeUtils.executeUpdate(updRule4, null);
			logger.info(I.I_2.I(10411));
			didPatch = true;
		}
		catch (Exception e) {			
		}
		
		if (!UpgradeUtils.recordExists(attribTable)) {
			UpgradeUtils.executeUpdate(updRule5, null);
			logger.info(I.I_2.I(10444));
			didPatch = true;
		}
			
		if (!UpgradeUtils.exists(pageTable, null)) {
			UpgradeUtils.executeUpdate(updRule6, null);
			logger.info(I.I_2.I(10478));
			didPatch = true;
		}							
		
		if (!UpgradeUtils.recordExists(pageCat)) {
			UpgradeUtils.executeUpdate(updRule7, null);
			logger.info(I.I_2.I(10530));
			didPatch = true;
		}
	
		if (!didPatch) {
			logger.info(I.I_2.I(10588));
		}
		
		return didPatch;
	}

	/**
	 * Table, column and type are joined into the statement text as given, not bound as parameters,
	 * so they must already form valid SQL. The method returns true or throws.
	 */
	@Override
	protected boolean applyUpdate(String tableName, String columnName,
			String columnType, Connection connection)
			throws Exception {
	
		UpgradeUtils.executeUpdate(I.I_2.I(8659) + tableName + I.I_2.I(9523) + columnName + I.I_2.I(2851) + columnType, null);
		logger.info(I.I_2.I(9536) + columnName + I.I_2.I(9512) + tableName + I.I_2.I(8595));
		
		return true;	
	}
	
	/**
	 * Returns dropTableColumn's result, so a failed statement yields false rather than an
	 * exception.
	 */
	@Override
	protected boolean runStep(TableRebuildSpec step) throws Exception {

		return dropTableColumn(step.getTableName(), step.getColumnName());
	}
	
	/**
	 * Failures are swallowed and reported as false. convertColumn ignores the result both times it
	 * calls this method.
	 */
	private boolean dropTableColumn(String table, String subject) throws Exception {
		
		boolean didPatch = false;
		
		// Built from the same leading piece that applyUpdate, verifyStep, clearStep and
		// renameColumn use, followed by the table and the column named by subject.
		String sql = I.I_2.I(8659) + table + I.I_2.I(9456) + subject;
	
		try {
			
			UpgradeUtils.executeUpdate(sql, null);
			
			logger.info(I.I_2.I(9470) + subject + I.I_2.I(9512) + table + I.I_2.I(8245));

			didPatch = true;
	
		}
		catch (Exception e) {
		}
		
		return didPatch;
	}
		
	@Override
	protected boolean markDone(String tableName, String indexName) throws Exception {
		
		boolean didPatch = false;
		
		// Only the index name is joined onto the fixed piece, so tableName appears only in the log
		// line.
		String sql = I.I_2.I(9444) + indexName;
	
		try {
			
			UpgradeUtils.executeUpdate(sql, null);
			
			logger.info(I.I_2.I(8649) + indexName + I.I_2.I(9433) + tableName + I.I_2.I(8245));
			
			didPatch = true;
	
		}
		catch (Exception e) {
		}
		
		return didPatch;
	}

	/**
	 * Same try-and-swallow pattern as dropTableColumn, with a different fixed piece between table
	 * and column. Returns true only when the statement ran.
	 */
	@Override
	protected boolean verifyStep(String tableName, String columnName) throws Exception {

		boolean didPatch = false;
		
		String removeColumn = I.I_2.I(8659) + tableName + I.I_2.I(9415) + columnName;
	
		try {
			
			UpgradeUtils.executeUpdate(removeColumn, null);
			
			logger.info(I.I_2.I(8746) + columnName + I.I_2.I(9433) + tableName + I.I_2.I(8245));
			
			didPatch = true;
	
		}
		catch (Exception e) {
		}
		
		return didPatch;
	}
	
	// Copies the values of a column into a new column of another type, then replaces the old column with it.
	private boolean convertColumn(String dataTable, String rfTable, String relationField, String newType,
									  int fromType, int toType, boolean unique) throws Exception {

		// The copy loop measures elapsed time from this value to decide when to reconnect. It is
		// reset after each reconnect.
		long touchCount = SystemClock.getCurrentTime();
		String select;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// A pooled connection of its own, opened for each call and closed in the finally block.
		// The loop may swap it for a new one, and the finally closes whichever is current.
		Connection connection = ConnectionPoolManager.openConnection();
		boolean local = false;

		String newField = relationField + I.I_2.I(9250);
		
		// If the scratch column already exists, it is dropped first, so applyUpdate works on a
		// fresh column and no previously copied values survive.
		if (UpgradeUtils.columnExists(dataTable, newField, null)) {
			dropTableColumn(dataTable, newField);
		}
		
		applyUpdate(dataTable, newField, newType, null);
		
		// A non-empty rfTable is taken as a second column selected ahead of relationField, and its
		// value (localid) marks progress for resuming after a reconnect. With rfTable set, column
		// 1 is that key and column 2 the value, hence index 2 below.
		if (!Utilities.isNullOrEmpty(rfTable)) {
			
			select = I.I_2.I(7776) + rfTable + I.I_2.I(7396) + relationField + I.I_2.I(7784) + dataTable;
			local = true;
		}
		else {
			
			select = I.I_2.I(7776) + relationField + I.I_2.I(7784) + dataTable;
		}
		
		String update = null;
		String statementObject = null;
		String fieldBase = null;
		int index = 1;
				
		if (local) {
			
			index = 2;
		}
		
		try {
			
			ps = connection.prepareStatement(select);
			rs = ps.executeQuery();
			long localid = 0;
			
			while (rs.next()) {
				
				if (local) {
					localid = rs.getLong(1);
				}
				
				// For fromType 1, getLong turns SQL NULL into 0, so fieldBase becomes the string
				// 0; for fromType 2, getString keeps null. Any other fromType runs neither case,
				// leaving fieldBase and statementObject as the previous row set them, or null on
				// the first row.
				switch (fromType) {
					
					case 1:
						
						fieldBase = rs.getLong(index) + "";
						statementObject = I.I_2.I(9255) + relationField + I.I_2.I(7817);
						break;
						
					case 2:
									
						fieldBase = rs.getString(index);
						statementObject = I.I_2.I(9255) + relationField + I.I_2.I(9262);
						break;
				}
						
				// Both target types build the same statement text. toType only affects how
				// executeUpdateWithTypeAndCondition binds the value.
				switch (toType) {
					
					case 1:
						
						update = I.I_2.I(7791) + dataTable + I.I_2.I(7799) + newField + I.I_2.I(9270) + statementObject;
						break;
						
					case 2:
													
						update = I.I_2.I(7791) + dataTable + I.I_2.I(7799) + newField + I.I_2.I(9270) + statementObject;
						break;
				}

				// One statement runs per selected row, with fieldBase passed separately from the
				// statement text; a table of 10,000 rows means 10,000 calls.
				UpgradeUtils.executeUpdateWithTypeAndCondition(update, fieldBase, fromType, toType, null);

				if (local) {
					
					// Periodically reopen the connection and resume the query after the last processed row.

					if (240000 < (SystemClock.getCurrentTime() - touchCount)) {
						
						if (rs != null) {
							rs.close();
						}
						
						if (ps != null) {
							ps.close();
						}

						if (connection != null) {
							connection.close();
						}
						
						touchCount = SystemClock.getCurrentTime();
						connection = ConnectionPoolManager.openConnection();
						
						// The resumed query appends a condition on rfTable built from localid, the
						// key of the last row copied. For example, if 240001 units have passed
						// since touchCount and the last key was 500, the result set, statement and
						// connection are closed, a new connection is opened, and the query is
						// reissued with 500 spliced in.
						ps = connection.prepareStatement(select + I.I_2.I(7997) + rfTable + I.I_2.I(9276) + localid);
						rs = ps.executeQuery();
					}
				}
			}
		}
		catch (Exception e) {
			// Rethrowing leaves the old column untouched and the scratch column in place. The
			// existence check at the top of the next call drops that scratch column.
			throw e;
		}
		finally {
			
			if (rs != null) {
				rs.close();
			}
			
			if (ps != null) {
				ps.close();
			}

			if (connection != null) {
				connection.close();
			}
		}
		
		// Drop, rename and the optional extra statement run only after the copy has finished.
		// dropTableColumn's result is not checked, and the rename runs either way.
		dropTableColumn(dataTable, relationField);
		
		renameColumn(dataTable, newField, relationField);
		
		if (!unique) {
			
			UpgradeUtils.executeUpdate(I.I_2.I(8659) + dataTable + I.I_2.I(9280) + relationField + I.I_2.I(9295), null);

			// The appended text changes only the local newType used in the log line below. The
			// caller's string is unaffected because Java strings are immutable.
			newType += I.I_2.I(9309);
		}
		
		logger.info(I.I_2.I(9319) + relationField + I.I_2.I(9330) + dataTable + I.I_2.I(9335) + newType);
		
		// Always true on return, since every failure surfaces as an exception. Callers that
		// combine this with || didPatch therefore see true for each completed conversion.
		return true;
	}
	
	/**
	 * Unlike dropTableColumn, lets failures propagate, so a failed rename aborts convertColumn
	 * before its log line.
	 */
	private void renameColumn(String dataTable, String newField, String relationField) throws Exception {

		String update = I.I_2.I(8659) + dataTable + I.I_2.I(9229) + newField + I.I_2.I(9245) + relationField;
		
		UpgradeUtils.executeUpdate(update, null);
	}
					
	/**
	 * Runs without a try block, so a failure reaches the caller; otherwise it returns true.
	 */
	@Override
	protected boolean clearStep(String tableName, String columnName) throws Exception {

		String localSQL = I.I_2.I(8659) + tableName + I.I_2.I(9200) + columnName;
		
		UpgradeUtils.executeUpdate(localSQL, null);
			
		logger.info(I.I_2.I(8235) + tableName + I.I_2.I(9212) + columnName);
			
		return true;
	}	
		
	/**
	 * Reads the first column of the first row of a query built from fieldname alone and compares
	 * it with a fixed string. The result is true exactly when forinsert matches that comparison.
	 * For example, forinsert true with a match gives true, and forinsert false with no match gives
	 * true; the two mixed cases give false, as does an empty result.
	 */
	@Override
	protected boolean isDone(String tablename, String fieldname, boolean forinsert) throws Exception {

		String checkUnique = I.I_2.I(9094) + fieldname + I.I_2.I(9197);
		String currentStatus;

		Connection local = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			local = ConnectionPoolManager.openConnection();
			ps = local.prepareStatement(checkUnique);
			rs = ps.executeQuery();
			
			if (rs.next()) {

				// A NULL value makes currentStatus null, and the equals call below then throws
				// NullPointerException. The catch rethrows it after the finally block closes the
				// resources.
				currentStatus = rs.getString(1);
		
				if (forinsert && (currentStatus.equals(I.I_2.I(3034)))) {
					return true;
				}

				if (!forinsert && !currentStatus.equals(I.I_2.I(3034))) {
					return true;
				}

				if (!forinsert && currentStatus.equals(I.I_2.I(3034))) {
					return false;
				}
			}

			return false;

		}
		catch (Exception e) {
			throw e;
		}
		finally {
			
			if (rs != null) {
				rs.close();
			}
			
			if (ps != null) {
				ps.close();
			}

			if (local != null) {
				local.close();
			}
		}
	}

	/**
	 * The steps run in this order: the listed indexes go through markDone, convertColumn replaces
	 * the column, then foreign keys and the same index list are created. getExtraClause is passed
	 * as rfTable, so a non-empty value switches on the two-column select and reconnects. getSize
	 * and getPrecision become fromType and toType, and isNotNull becomes unique.
	 */
	@Override
	protected boolean runTable(ColumnAddSpec spec) throws Exception {

		applyScripts(spec.getIndexes());
		
		boolean foripserate = spec.isNotNull();
		
		convertColumn(spec.getTableName(), spec.getExtraClause(), spec.getColumnName(), spec.getColumnType(), spec.getSize(), spec.getPrecision(), foripserate);

		UpgradeUtils.createForeignKeys(spec.getForeignKeys());
		
		UpgradeUtils.createIndexes(spec.getIndexes());
				
		return true;
	}

	/**
	 * Passes all five arguments straight to replaceStringInColumn and returns its result.
	 */
	@Override
	protected boolean defineRule(String schema, String reltable, String keyname, String keytable, String refColumn) throws Exception {
		
		return UpgradeUtils.replaceStringInColumn(schema, reltable, keyname, keytable, refColumn);
	}

	// Drops every index listed in the registry.
	private void applyScripts(IndexList relationships) throws Exception {
		
		// markDone swallows its failures, so an index that is already gone does not stop the
		// loop.
		for (int i = 0; i < relationships.size(); i++) {
			IndexSpec fr = relationships.getIndex(i);
			
			markDone(fr.getTableName(), fr.getIndexName());
		}
	}		
}
