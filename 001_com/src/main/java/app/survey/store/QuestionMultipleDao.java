/*
 * Reads and writes a multiple-choice question's stored row, its ordered options and its branches
 * over JDBC, where each branch keeps one flag per option. insertMultiple loads the question row
 * and then its options, checks the last option for a tag field, and finally calls clearMultiple to
 * attach branches, which relies on the storage id and option count already being set.
 * updateMultiple writes the question under a newly allocated id and hands each branch to
 * deleteMultipleBranch, which allocates a branch id and calls the private insertBranch;
 * insertMultipleBranch instead reuses the branch's current id after removeMultipleRows. When given
 * a null connection, the methods that run statements open one from ConnectionPoolManager and close
 * it in finally; a caller's connection is left open. SQLExceptions are wrapped in SurveyException
 * together with the statement or statements in use.
 */
package app.survey.store;

import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.InvalidBranchException;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import errors.MultipleBranchDao;
import errors.SurveyException;
import strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

@SuppressWarnings("javadoc")
public class QuestionMultipleDao implements MultipleBranchDao {
	
	/**
	 * Shared by every method to log close failures and unexpected row counts without interrupting
	 * the call.
	 */
	private final static Logger logger = Logger.getLogger(StringTable.I(3181));
	
	// Queries for a multiple question's row, its options and its branches.

	private static final String insertQuestionMultipleSql = "INSERT INTO OPS_QuestionMultiple \t(QuestionMultipleId, MultipleOn, \tColumnCount, QuestionId) VALUES (?, ?, ?, ?)";
	private static final String insertOptionSql = "INSERT INTO OPS_QuestionMultipleOption \t\t(OptionText, OptionIndex, \t\tImage, Layout, ImageLayout, QuestionMultipleId) VALUES (?, ?, ?, ?, ?, ?)";
	private static final String selectQuestionMultipleSql = "SELECT QuestionMultipleId, MultipleOn, ColumnCount FROM OPS_QuestionMultiple WHERE QuestionId = ?";
	private static final String selectOptionsSql = "SELECT OptionText, OptionIndex, Image, Layout, ImageLayout FROM OPS_QuestionMultipleOption WHERE QuestionMultipleId = ? ORDER BY OptionIndex";
	private static final String deleteQuestionMultipleSql = "DELETE FROM OPS_QuestionMultiple WHERE QuestionMultipleId = ?";
	private static final String deleteOptionsSql = "DELETE FROM OPS_QuestionMultipleOption WHERE QuestionMultipleId = ?";

	/**
	 * Option rows of a branch carry both the branch id and the question id, so they can be deleted
	 * per branch or for a whole question.
	 */
	private static final String insertBranchMultipleSql = "INSERT INTO OPS_BranchMultiple \t(BranchMultipleId, BranchType, BranchTitle, \tFilterArray, QuestionMultipleId) VALUES (?, ?, ?, ?, ?)";
	private static final String insertBranchOptionSql = "INSERT INTO OPS_BranchMultipleOption \t(Value, BranchMultipleId, QuestionMultipleId) VALUES (?, ?, ?)";
	private static final String selectBranchMultipleSql = "SELECT BranchMultipleId, BranchType, BranchTitle, FilterArray FROM OPS_BranchMultiple WHERE QuestionMultipleId = ? ";
	private static final String selectBranchOptionSql = "SELECT Value FROM OPS_BranchMultipleOption WHERE BranchMultipleId = ? ";
	private static final String deleteBranchMultipleByIdSql = "DELETE FROM OPS_BranchMultiple WHERE BranchMultipleId = ?";
	private static final String deleteBranchMultipleByQuestionSql = "DELETE FROM OPS_BranchMultiple WHERE QuestionMultipleId = ?";
	private static final String deleteBranchOptionByBranchSql = "DELETE FROM OPS_BranchMultipleOption WHERE BranchMultipleId = ?";
	private static final String deleteBranchOptionByQuestionSql = "DELETE FROM OPS_BranchMultipleOption WHERE QuestionMultipleId = ?";


	/**
	insertMultiple 
		Populate a big chunk of a question given the id, then load its
		branches.
	*/
	@SuppressWarnings("boxing")
	@Override
	public void insertMultiple (OptionQuestion q, Connection conIn)
    throws SurveyException 
    {
		// Declared outside the try so that finally can close whatever was opened before a failure;
		// each stays null until its step runs.
		PreparedStatement queryStatement = null;
		PreparedStatement optionQueryStatement = null;
		ResultSet rs = null;
		ResultSet optionRs = null;
		String dbType = null;
		// Only a connection taken from the pool here is closed in finally; a caller's connection
		// stays open and is also handed on to clearMultiple.
		boolean weOpenedCon = false;
		Connection con = conIn;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				weOpenedCon = true;
			}

			// Select the main question parts based on id.
			queryStatement = con.prepareStatement(StringTable.I(175126));
			queryStatement.setLong(1, q.getQuestionId());
			rs = queryStatement.executeQuery();
			// Only the first row is used; no row at all is an error with code 3 that names the
			// question id.
			if (rs.next()) {
			} else {
				throw new SurveyException
					(3, 
					StringTable.I(175224)+q.getQuestionId()+StringTable.I(175288));
			}
			// The storage id must be set before clearMultiple runs, because clearMultiple looks up
			// branches by getStorageId.
			long mId = rs.getLong(1);
			
			q.setStorageId(mId);
			dbType = rs.getString(2);
			// Column 2 is compared with the same string that updateMultiple writes for random
			// order, so the flag round-trips; any other value means fixed order.
			if (dbType.equals(StringTable.I(71044))) {
				q.setRandomOrder(true);
			} else {
				q.setRandomOrder(false);
			}
			q.setLayout(rs.getInt(3));
			
			// A second matching row is only logged, and the values from the first row stay in
			// effect.
			if (rs.next()) {
				logger.warn(StringTable.I(175295)+q.getQuestionId());
			}

			// Get the options.
			optionQueryStatement = con.prepareStatement(StringTable.I(175371));
			// Properties of the options
			optionQueryStatement.setLong(1, mId);
			// Each option is placed at its stored index through insertOption rather than appended
			// in result order.
			optionRs = optionQueryStatement.executeQuery();

			while (optionRs.next()) {
				QuestionMultipleOption qmo = new QuestionMultipleOption();

				// Any failure here, including an SQLException from the getters, becomes a
				// SurveyException with code 2 and a stack trace instead of reaching the outer
				// SQLException catch.
				try {
					qmo.setText(optionRs.getString(1));
					int optionIndex = optionRs.getInt(2);
					qmo.setImage(optionRs.getString(3));
					qmo.setLayout(optionRs.getInt(4));
					qmo.setImageLayout(optionRs.getInt(5));
					q.insertOption(optionIndex, qmo);
				}
				catch (Exception e) {
					throw new SurveyException
          (2,
					StringTable.I(175512)+q.getQuestionId()+
          StringTable.I(1718)+
          Utilities.getStackTraceAsString(e));
				}
			}

			// Check whether the last option carries a tag field.
			try {
				QuestionMultipleOption otherOption;

				// Only the last option is checked for a tag field, and only when there is at least
				// one option. If parse returns null, the option is left unchanged.
				if (q.getOptionCount() > 0) {
					// Only the last option is checked; for example, with 4 options the option at
					// index 3 is checked.
					otherOption = q.getOption(q.getOptionCount() - 1);
					QuestionTagField field = QuestionTagField.parse(otherOption.getText());

					if (field != null) {
						otherOption.setTagField(field);
						otherOption.hasField = true;
					}
				}
			}
			catch (Exception e) {
				throw new SurveyException
        (2,
					StringTable.I(175573)+q.getQuestionId()+
          StringTable.I(1718)+
          Utilities.getStackTraceAsString(e));
			}

			// Load the branches.
			clearMultiple(q, con);
		}
		catch (SQLException e) {
			// SurveyExceptions thrown inside the try (codes 2 and 3) are not caught here, but the
			// finally block still runs for them.
			throw new SurveyException
				(StringTable.I(175642)+e.toString(), queryStatement, optionQueryStatement);
		}
		finally {
			// Each close is wrapped on its own, so one failed close is only logged and does not
			// skip the later closes or replace the exception already in flight.
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(175670) + e.toString());
				}
			}

			if (optionRs != null) {
				try {
					optionRs.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(175670) + e.toString());
				}
			}

			if (queryStatement != null) {
				try {
					queryStatement.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(175721) + e.toString());
				}
			}

			if (optionQueryStatement != null) {
				try {
					optionQueryStatement.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(175721) + e.toString());
				}
			}

			if (weOpenedCon && (con != null)) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(175780) + e.toString());
				}
			}
		}
	}


	/**
	updateMultiple - writes the question's row, its options and its branches
	under a newly allocated id.
	*/
	@SuppressWarnings("cast")
	@Override
	public void updateMultiple (OptionQuestion q, Connection conIn)
    throws SurveyException 
	{
		PreparedStatement queryStatement = null;
		// The list is read before any connection is opened; a null list writes no option rows.
		ArrayList opts = q.getOptions();
		boolean weOpenedCon = false;
		Connection con = conIn;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				weOpenedCon = true;
			}

			// Allocate a new id for the question's row.
			long id = SequenceIdAllocator.nextId(con, 8);
			// The new id is stored on q before any row is written, so it stays on q even if a
			// later statement fails.
			q.setStorageId(id);

			queryStatement = con.prepareStatement(StringTable.I(174653));
			queryStatement.setLong(1, id);

			// Writes one of two strings; the first is the one insertMultiple reads back as random
			// order.
			if (q.isRandomOrder()) {
				queryStatement.setString(2, StringTable.I(71044));
			} else {
				queryStatement.setString(2, StringTable.I(71398));
			}
			queryStatement.setInt(3, q.getLayout());
			queryStatement.setLong(4, q.getQuestionId());
			// Branches are handled separately.

			if (queryStatement.executeUpdate() > 1) {
				logger.warn(StringTable.I(174766));
			}
			// Closed and nulled so finally does not close it twice and so the catch reports the
			// statement that was actually in use.
			queryStatement.close();
			queryStatement = null;

			// One prepared statement serves every option; all six parameters are reset on each
			// pass.
			queryStatement = con.prepareStatement(StringTable.I(174840));

			if (opts != null) {
				for (int i = 0; i < opts.size(); ++i) {
					QuestionMultipleOption qmo = (QuestionMultipleOption) opts.get(i);

					queryStatement.setString(1, qmo.getText());
					// The stored index is the list position, so for a list of 3 options the
					// indexes are 0, 1 and 2 whatever indexes were loaded earlier.
					queryStatement.setInt(2, i);
					queryStatement.setString(3, qmo.getImage());
					queryStatement.setInt(4, qmo.getLayout());
					queryStatement.setInt(5, qmo.getImageLayout());
					queryStatement.setLong(6, id);
					queryStatement.executeUpdate();
				}
			}

			// Branches
			ArrayList branches = q.getBranches();
			// Each branch is written with a fresh branch id under the new question id on this same
			// connection, and insertBranch overwrites the branch's value with that id.
			for (int i = 0; i < branches.size(); ++i) {
				BranchMultiple mb = (BranchMultiple) branches.get(i);

				deleteMultipleBranch(id, mb, con);
			}
		}
		catch (SQLException e) {
			throw new SurveyException
				(StringTable.I(174983)+e.toString(), queryStatement);
		}
		finally {
			if (queryStatement != null) {
				try {
					queryStatement.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(175012) + e.toString());
				}
			}

			if (weOpenedCon && (con != null)) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(175073) + e.toString());
				}
			}
		}
	}


	/**
	insertMultipleRow - clears the branch rows of qId, then runs the two row
	statements for qId.  oldQId is only reported in the warning.<p>
	*/
	@SuppressWarnings("boxing")
	@Override
	public void insertMultipleRow(long qId, long oldQId, Connection con)
    throws SurveyException {
		// Uses the con parameter directly, so a null argument is replaced by a pooled connection
		// that all three steps share.
		PreparedStatement queryStatement = null;
		int resultCount;
		boolean weOpenedCon = false;

		try {
			if (con == null) {
				// The flag is set before opening, but con stays null if openConnection throws, so
				// finally then skips the close.
				weOpenedCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			// Just make sure there aren't any there first.
			resetMultiple(qId, con);

			// The resetMultiple call above runs first on this same connection, so its deletes for
			// qId precede these two statements.
			queryStatement = con.prepareStatement(StringTable.I(174275));
			queryStatement.setLong(1, qId);
			// The result of execute is ignored; only the second statement's update count is
			// checked.
			queryStatement.execute();

			queryStatement.close();
			queryStatement = null;

			queryStatement = con.prepareStatement(StringTable.I(174343));
			queryStatement.setLong(1, qId);
			resultCount = queryStatement.executeUpdate();
			if (resultCount > 1) {
				// oldQId plays no other role than appearing in this warning.
				logger.warn(StringTable.I(174405)+oldQId);
			}
		}
		catch (SQLException e) {
			throw new SurveyException(StringTable.I(174508)+e.toString(), queryStatement);
		}
		finally {
			if (queryStatement != null) {
				try {
					queryStatement.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(174538) + e.toString());
				}
			}

			if (weOpenedCon && (con != null)) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(174599) + e.toString());
				}
			}
		}
	}


	/**
	insertMultipleBranch - replace the branch rows stored under the 
	branch's own id with the information in the BranchMultiple 
	object, under the given qId.
	*/
	@Override
	public void insertMultipleBranch(long qId, BranchMultiple bm,
	Connection con) throws SurveyException {
		// The branch's current value serves as its id, set either by clearMultiple or by an
		// earlier insertBranch. With a null connection, removeMultipleRows and insertBranch each
		// open and close their own connection, so the removal and the insert do not share one.
		long boId = bm.getValue();

		// Remove the old branch (if any)
		removeMultipleRows(boId, con);
		// Add the new one.
		insertBranch(qId, bm, boId, con);
	}


	/**
	deleteMultipleBranch - write the branch represented by bm as new
	rows under qId, using a newly allocated branch id.
	*/
	@Override
	public void deleteMultipleBranch(long qId, BranchMultiple bm, Connection con)
    throws SurveyException {
	// The connection is passed to nextId as given, even when null; insertBranch then writes the
	// rows and sets bm's value to the new id.
	long bId = SequenceIdAllocator.nextId(con, 22);
	insertBranch(qId, bm, bId, con);
	}


	/**
	clearMultiple - loads the branches of the question and adds them to it.
	*/
	@SuppressWarnings("boxing")
	@Override
	public void clearMultiple(OptionQuestion q, Connection conIn)
  throws SurveyException 
	{
		boolean weOpenedCon = false;
		PreparedStatement queryStatement = null;
		PreparedStatement subQueryStatement = null;
		ResultSet rs = null;
		ResultSet subRs = null;
		Connection con = conIn;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				weOpenedCon = true;
			}

			queryStatement = con.prepareStatement(StringTable.I(173680));
			// The lookup uses the storage id rather than the question id, so the storage id must
			// already be set, as insertMultiple does before calling this.
			queryStatement.setLong(1, q.getStorageId());
			rs = queryStatement.executeQuery();

			while (rs.next()) {
				BranchMultiple bm = new BranchMultiple();

				// Get the branch.
				long boId = rs.getLong(1);
				// The stored branch id becomes the branch's value, which insertMultipleBranch
				// later uses as the id to replace.
				bm.setValue(boId);
				bm.setType(rs.getInt(2));
				bm.setTitle(rs.getString(3));
				// A parse failure becomes a SurveyException with code 2; since it is not an
				// SQLException, the catch below skips it and only finally runs.
				try {
					bm.parseFilterArray(rs.getString(4));
				}
				catch (InvalidBranchException e) {
					throw new SurveyException(2,
						StringTable.I(173796)+Utilities.getStackTraceAsString(e));
				}

				// Now get the option rows for each branch.
				subQueryStatement = con.prepareStatement(StringTable.I(173838));
				// A new statement is prepared for each branch and closed at the end of that
				// branch's iteration.
				subQueryStatement.setLong(1, boId);
				subRs = subQueryStatement.executeQuery();

				// The array is sized to the options already loaded, so options must be in place
				// before branches are loaded.
				boolean[] flags = new boolean[q.getOptionCount()];

				while (subRs.next()) {
					int value = subRs.getInt(1);
					// With 3 options, the values 0 and 2 give flags {true, false, true}; a value
					// of 5 sets no flag and marks the branch invalid.
					if (value < flags.length) {
						flags[value] = true;
					} else {
						// The row refers to an option which no longer exists,
						// so the branch is invalidated.
						bm.setInvalid(true);
						logger.warn(StringTable.I(173909)+value+
							StringTable.I(174006)+q.getQuestionId()+
							StringTable.I(163599)+boId);
					}
				}
				// Closed and nulled inside the loop, so finally only has to close them when an
				// exception interrupts an iteration.
				if (subRs != null) {
					subRs.close();
					subRs = null;
				}
				if (subQueryStatement != null) {
					subQueryStatement.close();
					subQueryStatement = null;
				}
				// Flags are set even when the branch was marked invalid, keeping every option
				// value that was still in range.
				bm.setFlags(flags);

				q.addBranch(bm);
			}
		}
		catch (SQLException e) {
			throw new SurveyException
				(StringTable.I(174021)+e.toString(), queryStatement, subQueryStatement);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(174065)+e.toString());
				}
			}
			if (queryStatement != null) {
				try {
					queryStatement.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(174132) + e.toString());
				}
			}
			if (subRs != null) {
				try {
					subRs.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(174065)+e.toString());
				}
			}
			if (subQueryStatement != null) {
				try {
					subQueryStatement.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(174132) + e.toString());
				}
			}

			if (weOpenedCon && (con != null)) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(174207) + e.toString());
				}
			}
		}
	}


	/**
	removeMultipleRows - runs the two delete statements for objId.
	*/
	@SuppressWarnings("boxing")
	@Override
	public void removeMultipleRows (long objId, Connection conIn)
		throws SurveyException 
	{
		// Both statements receive the same objId (insertMultipleBranch passes a branch id); the
		// first statement's count is ignored, while the second warns when more than one row is
		// affected.
		PreparedStatement stmt = null;
		boolean weOpenedCon = false;
		Connection con = conIn;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				weOpenedCon = true;
			}

			stmt = con.prepareStatement(StringTable.I(173281));
			stmt.setLong(1, objId);
			stmt.execute();

			stmt.close();
			stmt = null;

			stmt = con.prepareStatement(StringTable.I(173345));
			stmt.setLong(1, objId);

			if (stmt.executeUpdate() > 1) {
				logger.warn(StringTable.I(173403));
			}
		}
		catch (SQLException e) {
			throw new SurveyException(StringTable.I(173490)+e.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(173535) + e.toString());
				}
			}

			if (weOpenedCon && (con != null)) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(173611) + e.toString());
				}
			}
		}
	}


	/**
	resetMultiple - runs the two delete statements for qId.
	*/
	@SuppressWarnings("boxing")
	@Override
	public void resetMultiple(long qId, Connection conIn)
	throws SurveyException 
	{
		// Both statements are keyed by qId and their row counts are ignored; insertMultipleRow
		// calls this before writing its own rows.
		PreparedStatement stmt = null;
		boolean weOpenedCon = false;
		Connection con = conIn;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				weOpenedCon = true;
			}
			stmt = con.prepareStatement(StringTable.I(172962));
			stmt.setLong(1, qId);
			stmt.execute();
			stmt.close();
			stmt = null;

			stmt = con.prepareStatement(StringTable.I(173028));
			stmt.setLong(1, qId);
			stmt.execute();
		}
		catch (SQLException e) {
			throw new SurveyException(StringTable.I(173088)+e.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(173134) + e.toString());
				}
			}
			if (weOpenedCon && (con != null)) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(173211) + e.toString());
				}
			}
		}
	}


	/**
	insertBranch insert a BranchMultiple with a specific id 
	at the specified qId using the information in the BranchMultiple 
	object.  
	*/
	@SuppressWarnings("boxing")
  private void insertBranch(long qId, BranchMultiple bm, long boId,
	Connection conIn) throws SurveyException {
		// Writes one branch row and then one option row per set flag, all on one connection, and
		// records boId on bm only after every row has been written.
		PreparedStatement stmt = null;
		boolean weOpenedCon = false;
		Connection con = conIn;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				weOpenedCon = true;
			}

			// Write the branch row.
			stmt = con.prepareStatement(StringTable.I(172260));
			stmt.setLong(1, boId);
			stmt.setInt(2, bm.getType());
			stmt.setString(3, bm.getTitle());
			// The filter array is stored as its toString form, and clearMultiple reads it back
			// with parseFilterArray.
			stmt.setString(4, bm.getFilterArray().toString());
			stmt.setLong(5, qId);

			if (stmt.executeUpdate() > 1) {
				logger.warn(StringTable.I(172393));
			}

			stmt.close();
			stmt = null;

			// One option row per set flag.
			boolean[] flags = bm.getFlags();

			// This check runs after the branch row has already been executed; the exception is
			// unchecked and passes through the SQLException catch.
			if (flags == null) {
				throw new NullPointerException(StringTable.I(172511));
			}

			// For flags {false, true, true}, two option rows are written, with values 1 and 2.
			for (int i = 0; i < flags.length; ++i) {
				if (flags[i]) {
					// A new statement is prepared for each set flag and closed in the same
					// iteration.
					stmt = con.prepareStatement(StringTable.I(172587));
					stmt.setInt(1, i);
					stmt.setLong(2, boId);
					stmt.setLong(3, qId);

					// An insert that affects no row ends the loop with a SurveyException with code
					// 2.
					if (stmt.executeUpdate() < 1) {
						throw new SurveyException(2,
							StringTable.I(172688));
					}
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
				}
			}
			// Because this runs last, bm's value changes only after all the inserts succeed;
			// insertMultipleBranch relies on this value as the id to replace next time.
			bm.setValue(boId);
		}
		catch (SQLException e) {
			// The statement passed along is the one that was open when the failure happened.
			throw new SurveyException(StringTable.I(172774)+e.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(172818) + e.toString());
				}
			}

			if (weOpenedCon && (con != null)) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.I(172894) + e.toString());
				}
			}
		}
	}
}
