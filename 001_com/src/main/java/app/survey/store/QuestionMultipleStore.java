/*
 * Reads, writes and removes the database rows of a multiple-choice question: one header row keyed
 * by a storage id, and that header's option rows, ordered by index. Each of load, save and delete
 * takes an optional JDBC connection, opens a pooled one only when given null, and closes only a
 * connection it opened itself. load fills an existing QuestionMultiple found by its question id,
 * and turns the last option's text into a tag field when that text parses as one. save takes a
 * fresh storage id and writes the header before the options, while delete removes both groups of
 * rows by storage id. SQL failures become a SurveyException that carries the open statements.
 */
package app.survey.store;

import errors.SurveyException;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Keeps no instance fields; all per-call state lives in method locals, and only the static logger
 * is shared.
 */
public class QuestionMultipleStore implements DataAccess.QuestionMultipleAccess {

    /**
     * Shared by all instances; it records extra-row warnings and failures to close result sets,
     * statements and connections.
     */
    protected static Logger logger =
		Logger.getLogger(Strings.StringTable.get(325964));

    /**
     * Five placeholders: storage id, multiple-selection flag, column count, owning question id and
     * the other data variable.
     */
    private static final String insertQuestionMultipleSql =
	"INSERT INTO OPS_QuestionMultiple " +
	"(QuestionMultipleId, " +
	"MultipleOn, " +
	"ColumnCount, " +
	"QuestionId, " +
	"OtherDataVar) " +
	"VALUES (?, ?, ?, ?, ?)";

    /**
     * Options are linked to their header through QuestionMultipleId, not through the question id.
     */
    private static final String insertOptionSql =
	"INSERT INTO OPS_QuestionMultipleOption " +
	"(OptionText, " +					// 1
	"OptionIndex, " +					// 2
	"Image, " +						// 3
	"Layout, " +						// 4
	"ImageLayout, " +					// 5
	"QuestionMultipleId, " +			// 6
	"DataVar) " +						// 7
	"VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Finds a header row by the id of the question that owns it.
     */
    private static final String selectQuestionMultipleSql =
	"SELECT QuestionMultipleId, " +
	"MultipleOn, " +
	"ColumnCount, " +
	"OtherDataVar " +
	"FROM OPS_QuestionMultiple " +
	"WHERE QuestionId = ?";

    /**
     * ORDER BY OptionIndex returns options in their stored position order.
     */
    private static final String selectOptionSql =
	"SELECT OptionText, " +
	"OptionIndex, " +
	"Image, " +
	"Layout, " +
	"ImageLayout, " +
	"DataVar " +
	"FROM OPS_QuestionMultipleOption " +
	"WHERE QuestionMultipleId = ? " +
	"ORDER BY OptionIndex";

    /**
     * Both deletes match on the storage id, so removing a question's rows needs the id that save
     * assigned, not the question id.
     */
    private static final String deleteQuestionMultipleSql =
	"DELETE FROM OPS_QuestionMultiple " +
	"WHERE QuestionMultipleId = ?";

    private static final String deleteOptionSql =
	"DELETE FROM OPS_QuestionMultipleOption " +
	"WHERE QuestionMultipleId = ?";

    /**
     * Fills mcq in place from the header row for its question id and from that header's option
     * rows. mcq.getQuestionId() must be set beforehand. A missing header throws, and when several
     * headers exist only the first is used.
     */
    @Override
    public void load(QuestionMultiple mcq, Connection con)
	throws SurveyException {

	PreparedStatement getQuestionMultiplePStmt = null;
	PreparedStatement getOptionsPStmt = null;
	ResultSet getQuestionMultipleRSet = null;
	ResultSet getOptionsRSet = null;
	// Stays 0 unless a header row is found; the method throws before the option query in that
	// case, so 0 is never bound.
	long questionMultipleId = 0;
	int index = 0;
	// True only when this method opened the connection, so finally closes its own connection and
	// never the caller's.
	boolean closeConnection = false;

	try {
	    // If no usable connection was provided open one from the
	    // connection pool manager.
	    if (con == null) {
		closeConnection = true;
		con = ConnectionPoolManager.openConnection();
	    }

	    getQuestionMultiplePStmt =
		con.prepareStatement(
			Strings.StringTable.get(326890));
	    getQuestionMultiplePStmt.setLong(1,mcq.getQuestionId());
	    getQuestionMultipleRSet =
		getQuestionMultiplePStmt.executeQuery();
	    if (getQuestionMultipleRSet.next()) {
	    //QuestionMultipleId, MultipleOn, ColumnCount, OtherDataVar
		questionMultipleId = getQuestionMultipleRSet.getLong(1);
		// The storage id is kept on mcq so a later delete can match the rows that save wrote.
		mcq.setStorageId(questionMultipleId);
		// The flag column is compared with one string-table value; any other value leaves multiple
		// selection off.
		if (getQuestionMultipleRSet.getString(2).equals(Strings.StringTable.get(68888)))
		    mcq.setMultipleOn(true);
		else
		    mcq.setMultipleOn(false);
		mcq.setColumnCount(getQuestionMultipleRSet.getInt(3));
		mcq.setExtraText(getQuestionMultipleRSet.getString(4));
	    } else {
            // A question with no header row is treated as an error, not as an empty question.
            throw new SurveyException(3,
                    Strings.StringTable.get(327002) + mcq.getQuestionId() + Strings.StringTable.get(327066));
        }
	    // A second header row is only logged; the values already taken from the first row stay in
	    // place.
	    if (getQuestionMultipleRSet.next()) {
		    logger.warn(Strings.StringTable.get(327073) +
			    mcq.getQuestionId());
	    }

	    getOptionsPStmt =
		con.prepareStatement(Strings.StringTable.get(327149));
	    // Execute SQL statement and return results (a multi set) in the result set
	    getOptionsPStmt.setLong(1,questionMultipleId);
	    getOptionsRSet =
		getOptionsPStmt.executeQuery();
	    // Each row builds a new option and places it at its stored OptionIndex, so stored indexes
	    // 0, 1 and 2 fill slots 0 to 2 in that order.
	    while (getOptionsRSet.next()) {
		QuestionMultipleOption opt = new QuestionMultipleOption();
		try {
		    opt.setText(getOptionsRSet.getString(1));
		    index = getOptionsRSet.getInt(2);
		    opt.setImage(getOptionsRSet.getString(3));
		    opt.setLayout(getOptionsRSet.getInt(4));
		    opt.setImageLayout(getOptionsRSet.getInt(5));
		    opt.setDataVar(getOptionsRSet.getString(6));

		    mcq.insertOption(index,opt);
			
		} catch (Exception e) {
		    // Any failure while building or inserting an option stops the whole load, with the
		    // stack trace added to the message.
		    throw new SurveyException(2,
			Strings.StringTable.get(327299) + mcq.getQuestionId() +
			Strings.StringTable.get(3201) +
			Utilities.getStackTraceAsString(e));
		}
	    }
		try {
			// The last option may carry a tag field in its text
			if(mcq.getOptionCount() > 0) {
				// Only the last option is checked: with options A, B and Other, only the text of
				// Other is parsed, and the field is attached only when parsing returns one.
				QuestionMultipleOption opt = mcq.getOption(mcq.getOptionCount() - 1);
				QuestionTagField field =
					QuestionTagField.parse(opt.getText());
				if(field != null) {
					opt.setTagField(field);
					opt.hasField = true;
				}
			}
		} catch (Exception e) {
			throw new SurveyException(2,
					Strings.StringTable.get(327360) + mcq.getQuestionId() +
					Strings.StringTable.get(3201) +
					Utilities.getStackTraceAsString(e));
		}
	} catch (SQLException e) {
	    // Only SQLException is wrapped here; the SurveyExceptions thrown above pass to the caller
	    // unchanged after finally runs.
	    throw new SurveyException(
		Strings.StringTable.get(327591) + e.toString(),
			getQuestionMultiplePStmt,getOptionsPStmt);
	} finally {
	    // Release resources
	    if (getQuestionMultipleRSet != null) {
		try {
		    // first close the resultSet
		    getQuestionMultipleRSet.close();
		} catch (SQLException e) {
		    logger.warn(Strings.StringTable.get(327429) +
			e.toString());
		}
	    }
	    if (getOptionsRSet != null) {
		try {
		    // first close the resultSet
		    getOptionsRSet.close();
		} catch (SQLException e) {
		    logger.warn(Strings.StringTable.get(327429) +
			e.toString());
		}
	    }
	    if (getQuestionMultiplePStmt != null) {
		try {
		    // then close the statement
		    getQuestionMultiplePStmt.close();
		} catch (SQLException e) {
		    logger.warn(Strings.StringTable.get(327480) +
			e.toString());
		}
	    }
	    if (getOptionsPStmt != null) {
		try {
		    // then close the statement
		    getOptionsPStmt.close();
		} catch (SQLException e) {
		    logger.warn(Strings.StringTable.get(327480) +
			e.toString());
		}
	    }
	    if (closeConnection && con != null) {
		try {
		    // close the connection
		    con.close();
		} catch (SQLException e) {
		    logger.warn(Strings.StringTable.get(327539) +
			e.toString());
		}
	    }
	}
    }

    /**
     * Inserts a new header row and all options under a freshly generated storage id. It only
     * inserts and does not remove rows stored earlier for the question.
     */
    @Override
    public void save(QuestionMultiple mcq, Connection con)
	throws SurveyException {

	PreparedStatement saveQuestionMultiplePStmt = null;
	// A null list writes the header with no options.
	ArrayList options = mcq.getOptions();
	boolean closeConnection = false;

	try {
	    // If no usable connection was provided open one from the
	    // connection pool manager.
	    if (con == null) {
		closeConnection = true;
		con = ConnectionPoolManager.openConnection();
	    }

	    long questionMultipleId = 0;
	    // The id comes from SequenceGenerator on the same connection and is set on mcq before any
	    // insert runs.
	    questionMultipleId = SequenceGenerator.nextId(con, 8);

        mcq.setStorageId(questionMultipleId);

	    saveQuestionMultiplePStmt =
		con.prepareStatement(Strings.StringTable.get(326394));
	    saveQuestionMultiplePStmt.setLong(1,questionMultipleId);
	    // The boolean is stored as one of two string-table values; load maps only the first of
	    // them back to true.
	    if(mcq.getMultipleOn())
	    	saveQuestionMultiplePStmt.setString(2,Strings.StringTable.get(68888));
	    else
	    	saveQuestionMultiplePStmt.setString(2,Strings.StringTable.get(80263));
	    saveQuestionMultiplePStmt.setInt(3,mcq.getColumnCount());
	    saveQuestionMultiplePStmt.setLong(4,mcq.getQuestionId());
	    saveQuestionMultiplePStmt.setString(5,mcq.getExtraText());

	    // Only more than one affected row is logged; a count of zero is not reported.
	    if (saveQuestionMultiplePStmt.executeUpdate() > 1)
		logger.warn(Strings.StringTable.get(326522));
	    // Closed and nulled before the variable is reused, so finally does not close it twice and
	    // an error reports the options statement.
	    saveQuestionMultiplePStmt.close();
	    saveQuestionMultiplePStmt = null;

	    saveQuestionMultiplePStmt =
		con.prepareStatement(Strings.StringTable.get(326596));
		if (options != null) {
		// OptionIndex is written as the list position, so three options are stored as 0, 1 and 2
		// whatever indexes they held when loaded.
		for (int i = 0; i < options.size(); i++) {
		    QuestionMultipleOption opt =
			(QuestionMultipleOption) options.get(i);

		    saveQuestionMultiplePStmt.setString(1,opt.getText());
		    saveQuestionMultiplePStmt.setInt(2,i);
		    saveQuestionMultiplePStmt.setString(3,opt.getImage());
		    saveQuestionMultiplePStmt.setInt(4,opt.getLayout());
		    saveQuestionMultiplePStmt.setInt(5,opt.getImageLayout());
		    // Every option row points at the header id generated above.
		    saveQuestionMultiplePStmt.setLong(6,questionMultipleId);
		    saveQuestionMultiplePStmt.setString(7,opt.getDataVar());
		    saveQuestionMultiplePStmt.executeUpdate();
		}
	    }
	} catch (SQLException e) {
	    throw new SurveyException(
		Strings.StringTable.get(326861) +
		e.toString(),saveQuestionMultiplePStmt);
	} finally {
	    // Release resources
	    if (saveQuestionMultiplePStmt != null) {
		try {
		    // first close the statement
		    saveQuestionMultiplePStmt.close();
		} catch (SQLException e) {
		    logger.warn(Strings.StringTable.get(326747) +
			e.toString());
		}
	    }
	    if (closeConnection && con != null) {
		try {
		    // close the connection
		    con.close();
		} catch (SQLException e) {
		    logger.warn(Strings.StringTable.get(326808) +
			e.toString());
		}
	    }
	}
    }

    /**
     * Removes the header and options stored under questionMultipleId; questionId appears only in
     * the warning text.
     */
    @Override
    public void delete(long questionMultipleId, long questionId,
	Connection con) throws SurveyException {

	PreparedStatement deleteQuestionMultiplePStmt = null;
	boolean closeConnection = false;

	try {
	    // If no usable connection was provided open one from the
	    // connection pool manager.
	    if (con == null) {
		closeConnection = true;
		con = ConnectionPoolManager.openConnection();
	    }

	    deleteQuestionMultiplePStmt =
		con.prepareStatement(Strings.StringTable.get(326016));
	    deleteQuestionMultiplePStmt.setLong(1,questionMultipleId);
	    // The row count of this first statement is not checked.
	    deleteQuestionMultiplePStmt.execute();
	    // Closed and nulled so the second statement can reuse the variable and finally closes only
	    // what is still open.
	    deleteQuestionMultiplePStmt.close();
	    deleteQuestionMultiplePStmt = null;

	    deleteQuestionMultiplePStmt =
		con.prepareStatement(Strings.StringTable.get(326084));
	    deleteQuestionMultiplePStmt.setLong(1,questionMultipleId);
	    // Warns when the second delete affects more than one row; zero rows pass silently.
	    if (deleteQuestionMultiplePStmt.executeUpdate() > 1)
		logger.warn(Strings.StringTable.get(326146) +
		    questionId);
	} catch (SQLException e) {
	    throw new SurveyException(
		Strings.StringTable.get(326364) +
		e.toString(),deleteQuestionMultiplePStmt);
	} finally {
	    // Release resources
	    if (deleteQuestionMultiplePStmt != null) {
		try {
		    // first close the statement
		    deleteQuestionMultiplePStmt.close();
		} catch (SQLException e) {
		    logger.warn(Strings.StringTable.get(326249) +
			e.toString());
		}
	    }
	    if (closeConnection && con != null) {
		try {
		    // close the connection
		    con.close();
		} catch (SQLException e) {
		    logger.warn(Strings.StringTable.get(326310) +
			e.toString());
		}
	    }
	}
    }
}
