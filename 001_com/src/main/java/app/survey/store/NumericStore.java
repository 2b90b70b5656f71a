/*
 * Persists a question's numeric settings row and its range branches, moving values between a
 * TextQuestion, its RangeTarget branches and the database. insertAnswerBranch loads the single
 * settings row into the question, then clearAnswerBranch appends a RangeTarget for each stored
 * branch. updateAnswerBranch writes a new settings row under a newly allocated id and inserts each
 * branch through deleteAnswerBranchRef and insertBranchRow, which writes the new branch id back
 * into its RangeTarget. removeAnswerRows and resetAnswerBranch each execute one string-table
 * statement keyed on one id, and insertAnswerRow and insertAnswerBranchRef run one of them ahead
 * of a further write. A method opens a pooled connection only when given null and closes only that
 * one; methods that open one pass it to the helpers they call, so those helpers neither open nor
 * close it.
 */
package app.survey.store;

import com.bridalix.survey.business.RangeTarget;
import com.bridalix.survey.business.InvalidBranchException;
import com.bridalix.survey.business.TextQuestion;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import strings.StringTable;
import errors.AnswerBranchDao;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class NumericStore implements AnswerBranchDao
{
	private static final Logger log =
			Logger.getLogger(StringTable.get(3181));

	// SQL statements.
	private static final String insertQuestionSql =
			"INSERT INTO OPS_QuestionNumeric " +
			"\t\t(QuestionNumericId, QuestionId, NumericType, PrefixLabel, " +
			"\t\tPostfixLabel, FieldSize) VALUES (?, ?, ?, ?, ?, ?)";
	private static final String selectQuestionSql =
			"SELECT QuestionNumericId, NumericType, PrefixLabel, PostfixLabel, " +
			"FieldSize FROM OPS_QuestionNumeric WHERE QuestionId = ?";
	private static final String deleteQuestionSql =
			"DELETE FROM OPS_QuestionNumeric WHERE QuestionNumericId = ?";
	private static final String insertBranchSql =
			"INSERT INTO OPS_BranchNumeric " +
			"\t(BranchNumericId, BranchType, BranchTitle, " +
			"\tFilterArray, MinLongValue, MaxLongValue, " +
			"\tMinDoubleValue, MaxDoubleValue, QuestionNumericId) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String selectBranchSql =
			"SELECT BranchNumericId, BranchType, BranchTitle, " +
			"\tFilterArray, MinLongValue, MaxLongValue, " +
			"\tMinDoubleValue, MaxDoubleValue " +
			"FROM OPS_BranchNumeric WHERE QuestionNumericId = ? ";
	private static final String deleteBranchByIdSql =
			"DELETE FROM OPS_BranchNumeric WHERE BranchNumericId = ?";
	private static final String deleteBranchesSql =
			"DELETE FROM OPS_BranchNumeric WHERE QuestionNumericId = ?";

public NumericStore()
{
}

/**
 * Fills question from its stored settings row and then loads its branches. Exactly one row is
 * expected: none throws SurveyException code 3, while a second row only logs a warning and the
 * first row's values are kept.
 */
public void insertAnswerBranch(TextQuestion question, Connection dbCon)
		throws SurveyException
{
	PreparedStatement stmt = null;
	ResultSet result = null;

	boolean openedCon = false;

	try
	{
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		stmt = dbCon.prepareStatement(StringTable.get(178569));
		stmt.setLong(1, question.getQuestionId());
		result = stmt.executeQuery();

		if (result.next())
		{
			// setup the question properties from the record set
			question.setTargetId(result.getLong(1));
			question.setLineType(result.getInt(2));
			question.setPrimaryText(result.getString(3));
			question.setSecondaryText(result.getString(4));
			question.setMaxLength(result.getInt(5));
		}
		else
		{
			throw new SurveyException(3,
					StringTable.get(178691) + question.getQuestionId() +
					StringTable.get(113156));
		}

		if (result.next())
		{
			log.warn(StringTable.get(178743) + question.getQuestionId()
					+ StringTable.get(112786));
		}

		// Must come after setTargetId above, because clearAnswerBranch selects branches by the
		// question's target id. It receives the connection that is now non-null, so it works on
		// that one while this method's result set and statement are still open, and leaves closing
		// it to this method.
		clearAnswerBranch(question, dbCon);
	}
	catch (SQLException sqle)
	{
		throw new SurveyException(StringTable.get(178810) + sqle.toString(), stmt);
	}
	finally
	{
		// Close failures are logged with e.toString() only, without a stack trace, and are never
		// rethrown.
		if (result != null)
		{
			try
			{
				result.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(178837) + e.toString());
			}
		}

		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(178887) + e.toString());
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(178945) + e.toString());
			}
		}
	}
}

/**
 * Writes a new settings row rather than changing an existing one. An id is allocated and stored as
 * the question's target id, then bound with the line type, both texts and the max length; each
 * branch is then inserted with its own new id and linked to that target id.
 */
public void updateAnswerBranch(TextQuestion question, Connection dbCon)
		throws SurveyException
{
	PreparedStatement stmt = null;

	boolean openedCon = false;
	long answerId = 0L;

	try
	{
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		// get the next available ID
		answerId = SequenceIdAllocator.nextId(dbCon, 38);

		// set the question targetId in order to set up the branches
		question.setTargetId(answerId);

		// The target id is set before the insert, so if the insert fails the question already
		// carries the new id even though no row was stored under it.
		stmt = dbCon.prepareStatement(StringTable.get(178221));
		stmt.setLong(1, answerId);
		stmt.setLong(2, question.getQuestionId());
		stmt.setInt(3, question.getLineType());
		stmt.setString(4, question.getPrimaryText());
		stmt.setString(5, question.getSecondaryText());
		stmt.setInt(6, question.getMaxLength());

		// Any count other than one counts as failure with code 2, and no branches are written.
		if (stmt.executeUpdate() != 1 )
			throw new SurveyException(2,
					StringTable.get(178366));

		// add the branches
		ArrayList branches = question.getBranches();

		// question.getTargetId() equals answerId here. Each element must be a RangeTarget or the
		// cast throws ClassCastException; an empty list writes only the settings row.
		for (int i = 0; i < branches.size(); i++)
			deleteAnswerBranchRef(question.getTargetId(),
					(RangeTarget)branches.get(i), dbCon);
	}
	catch (SQLException sqle)
	{
		throw new SurveyException(StringTable.get(178430) + sqle.toString(), stmt);
	}
	finally
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(178457) + e.toString());
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(178517) + e.toString());
			}
		}
	}
}

/**
 * Runs resetAnswerBranch first and then one more string-table statement, both bound only with
 * answerId. respondentId appears only in the warning logged when more than one row is affected;
 * zero affected rows pass silently.
 */
public void insertAnswerRow(long answerId, long respondentId,
		Connection dbCon) throws SurveyException
{
	PreparedStatement stmt = null;

	boolean openedCon = false;

	try
	{
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		// Receives the connection opened above, if any, so both statements run on the same one.
		resetAnswerBranch(answerId, dbCon);

		stmt = dbCon.prepareStatement(StringTable.get(177939));
		stmt.setLong(1, answerId);

		if (stmt.executeUpdate() > 1)
			log.warn(StringTable.get(177999) + respondentId);
	}
	catch (SQLException sqle)
	{
		throw new SurveyException(StringTable.get(178080) + sqle.toString(), stmt);
	}
	finally
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(178108) + e.toString());
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(178168) + e.toString());
			}
		}
	}
}

/**
 * Keeps the branch's current id: rows under that id go through removeAnswerRows, then a branch row
 * is inserted with the same id. With a null connection each step opens and closes its own, so the
 * two steps do not share one.
 */
public void insertAnswerBranchRef(long answerId, RangeTarget branch,
		Connection dbCon) throws SurveyException
{
	long branchId = branch.getValue();
	removeAnswerRows(branchId, dbCon);
	insertBranchRow(answerId, branch, branchId, dbCon);
}

/**
 * Allocates a new id instead of reusing the branch's, inserts the branch row under answerId, and
 * insertBranchRow then stores that id in branch. Example: a branch holding id 7 that is given new
 * id 12 ends up holding 12.
 */
public void deleteAnswerBranchRef(long answerId, RangeTarget branch,
		Connection dbCon) throws SurveyException
{
	long branchId = SequenceIdAllocator.nextId(dbCon, 20);
	insertBranchRow(answerId, branch, branchId, dbCon);
}

/**
 * Appends one RangeTarget through addBranch for each stored branch of question.getTargetId();
 * branches already on the question are not removed. A filter that parseSelection rejects throws
 * SurveyException code 2 and stops the loop, and the branches added before it stay on the
 * question.
 */
public void clearAnswerBranch(TextQuestion question, Connection dbCon)
		throws SurveyException
{
	PreparedStatement stmt = null;
	ResultSet result = null;

	boolean openedCon = false;

	try
	{
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		stmt = dbCon.prepareStatement(StringTable.get(177474));
		stmt.setLong(1, question.getTargetId());
		result = stmt.executeQuery();

		// one branch per result row
		while (result.next())
		{
			// These reads follow the column order that insertBranchRow binds: 1 id, 2 index, 3
			// label, 4 filter, then the minimum and maximum long and double values.
			RangeTarget branchObj = new RangeTarget();
			branchObj.setValue(result.getLong(1));
			branchObj.setIndex(result.getInt(2));
			branchObj.setLabel(result.getString(3));

			// parse filter array
			try
			{
				branchObj.parseSelection(result.getString(4));
			}
			catch (InvalidBranchException e)
			{
				throw new SurveyException(2,
						StringTable.get(177649) + Utilities.getStackTraceAsString(e));
			}

			// A NULL in any of these columns reads as 0, because getLong and getDouble return 0
			// for SQL NULL.
			branchObj.setMinLong(result.getLong(5));
			branchObj.setMaxLong(result.getLong(6));
			branchObj.setMinDouble(result.getDouble(7));
			branchObj.setMaxDouble(result.getDouble(8));
			question.addBranch(branchObj);
		}
	}
	catch (SQLException sqle)
	{
		throw new SurveyException(StringTable.get(177690) + sqle.toString(), stmt);
	}
	finally
	{
		if (result != null)
		{
			try
			{
				result.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(177732) + e.toString() );
			}
		}

		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(177798) + e.toString());
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(177872) + e.toString());
			}
		}
	}
}

/**
 * Executes one string-table statement keyed on answerId. More than one affected row logs a
 * warning; zero rows raise nothing.
 */
public void removeAnswerRows(long answerId, Connection dbCon)
		throws SurveyException
{
	PreparedStatement stmt = null;

	boolean openedCon = false;

	try
	{
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		stmt = dbCon.prepareStatement(StringTable.get(177137));
		stmt.setLong(1, answerId);

		if (stmt.executeUpdate() > 1)
			log.warn(StringTable.get(177193));
	}
	catch (SQLException sqle)
	{
		throw new SurveyException(StringTable.get(177287)+sqle.toString(), stmt);
	}
	finally
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(177331) + e.toString());
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(177406) + e.toString());
			}
		}
	}
}

/**
 * Executes one string-table statement keyed on answerId and ignores the affected-row count, so
 * zero or many rows both succeed.
 */
public void resetAnswerBranch(long answerId, Connection dbCon)
		throws SurveyException
{
	PreparedStatement stmt = null;

	boolean openedCon = false;

	try
	{
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		stmt = dbCon.prepareStatement(StringTable.get(176889));
		stmt.setLong(1, answerId);

		stmt.executeUpdate();
	}
	catch (SQLException sqle)
	{
		throw new SurveyException(StringTable.get(176947)+sqle.toString(), stmt);
	}
	finally
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(176992) + e.toString() );
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(177068) + e.toString());
			}
		}
	}
}

/**
 * Used by both branch-ref methods. It binds the branch fields in positions 2 to 8 and the caller's
 * answerId as position 9, with branchId as position 1.
 */
private void insertBranchRow(long answerId, RangeTarget branch,
		long branchId, Connection dbCon) throws SurveyException
{
	PreparedStatement stmt = null;

	boolean openedCon = false;

	try
	{
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		stmt = dbCon.prepareStatement(StringTable.get(176423));
		stmt.setLong(1, branchId);
		stmt.setInt(2, branch.getIndex());
		stmt.setString(3, branch.getLabel());
		// The filter is stored in its toString form and read back through parseSelection. A null
		// filter throws NullPointerException here, not SurveyException.
		stmt.setString(4, branch.getSelection().toString());
		stmt.setLong(5, branch.getMinLong());
		stmt.setLong(6, branch.getMaxLong());
		stmt.setDouble(7, branch.getMinDouble());
		stmt.setDouble(8, branch.getMaxDouble());
		stmt.setLong(9, answerId);

		// Only an insert affecting a single row counts as success; any other count throws code 2.
		if (stmt.executeUpdate() != 1)
			throw new SurveyException(2, StringTable.get(176626));

		// The id is written into branch only after a successful insert, so on failure branch keeps
		// its previous value.
		branch.setValue(branchId);
	}
	catch (SQLException sqle)
	{
		throw new SurveyException(StringTable.get(176704)+sqle.toString(), stmt);
	}
	finally
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(176747) + e.toString());
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(176822) + e.toString());
			}
		}
	}
}
}
