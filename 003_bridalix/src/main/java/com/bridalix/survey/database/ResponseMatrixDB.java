/*
 * Saves, reads back and removes one respondent's answer to a matrix question, spread over three
 * tables: each answered cell gets a row in OPS_ResponseMatrix with its column, row and a new
 * ResponseMatrixId, and its value goes into a linked row in OPS_ResponseMatrixText or
 * OPS_ResponseMatrixNum, chosen by the cell's type code. store walks the response grid and writes
 * the parent row before its child row; load reads parents outer-joined to their children and puts
 * each value back at the same position; delete removes child rows before parent rows. Each method
 * uses the caller's connection or, given null, opens one from ConnectionPool2 and closes only that
 * one.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.MatrixResponseStorage;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds no instance state, so one instance can serve any number of questions and respondents.
 */
public class ResponseMatrixDB implements MatrixResponseStorage {
    /**
     * Shared by all instances; used for warnings about cells that cannot be matched during load
     * and about resources that fail to close.
     */
    protected static Logger log = Logger
            .getLogger("com.bridalix.survey.database.ResponseMatrixDB");

    /**
     * ResponseMatrixId is supplied by store from SequenceManager, and ColumnPosition and
     * RowPosition are the zero-based x and y of the cell.
     */
    private final static String insertMatrixSql =
            "INSERT INTO OPS_ResponseMatrix (ResponseMatrixId, QuestionId, RespondentId, "
            + "ColumnPosition, RowPosition, ResponseDate) "
            + "VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Child rows repeat QuestionId and RespondentId beside ResponseMatrixId so that delete can
     * remove them by question and respondent without going through the parent table.
     */
    private final static String insertTextSql =
            "INSERT INTO OPS_ResponseMatrixText (QuestionId, RespondentId, ResponseMatrixId, "
            + "TextValue) VALUES (?, ?, ?, ?)";

    /**
     * Both number columns are always bound; store puts 0 in whichever one the cell type does not
     * use.
     */
    private final static String insertNumSql =
            "INSERT INTO OPS_ResponseMatrixNum (QuestionId, RespondentId, ResponseMatrixId, "
            + "\tLongValue, DecValue) VALUES (?, ?, ?, ?, ?)";

    /**
     * Outer joins keep a parent row even when it has no child row, for example a number cell whose
     * value store skipped; columns 4 to 6 then come back as SQL NULL, which getLong and getDouble
     * read as 0.
     */
    private final static String selectSql =
            "SELECT M.ResponseMatrixId, M.ColumnPosition, M.RowPosition, MT.TextValue, "
            + "MN.LongValue, MN.DecValue, M.ResponseDate FROM "
            + "OPS_ResponseMatrix M "
            + "LEFT OUTER JOIN OPS_ResponseMatrixText MT "
            + "ON M.ResponseMatrixId = MT.ResponseMatrixId "
            + "LEFT OUTER JOIN OPS_ResponseMatrixNum MN "
            + "ON M.ResponseMatrixId = MN.ResponseMatrixId "
            + "WHERE M.QuestionId = ? AND M.RespondentId = ?";

    /**
     * Gives the same rows as selectSql but uses the (+) outer join syntax in place of LEFT OUTER
     * JOIN; load uses it when the isOracleJoin flag is set.
     */
    private final static String selectJoinSql =
            "SELECT M.ResponseMatrixId, M.ColumnPosition, M.RowPosition, MT.TextValue, "
            + "MN.LongValue, MN.DecValue, M.ResponseDate FROM "
            + "OPS_ResponseMatrix M, OPS_ResponseMatrixText MT, OPS_ResponseMatrixNum MN "
            + "WHERE M.QuestionId = ? AND M.RespondentId = ? "
            + "AND MT.ResponseMatrixId(+) = M.ResponseMatrixId "
            + "AND MN.ResponseMatrixId(+) = M.ResponseMatrixId ";

    /**
     * Used by delete only after the text and number rows for the same question and respondent are
     * gone.
     */
    private final static String deleteMatrixSql =
            "DELETE FROM OPS_ResponseMatrix WHERE QuestionId = ? AND RespondentId = ? ";

    private final static String deleteTextSql =
            "DELETE FROM OPS_ResponseMatrixText WHERE QuestionId = ? AND RespondentId = ? ";

    private final static String deleteNumSql =
            "DELETE FROM OPS_ResponseMatrixNum WHERE QuestionId = ? AND RespondentId = ? ";

    /**
     * Retrieves the response of a question from a table in a database.
     *
     * @param conn a connection to the database, or null to open and close one here.
     * @param question the question that the response is for.
     * @param response an instance of the response class where to put the response.
     *
     * @throws PersistenceException in case operation fails, the message is accurate
     *         indication of the problem.
     */
    @Override
    public void load(Connection conn, Question question, MatrixResponse response)
            throws PersistenceException {
        // The question must be a QuestionMatrix; any other type fails here with ClassCastException
        // before any database work, and that exception is not turned into a PersistenceException.
        QuestionMatrix qm = (QuestionMatrix)question;
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean closeConnection = false;
        // Only isOracleJoin() is read from these flags, to pick which select statement to run.
        ConfigFlags flags = SystemGlobals.getErrorReporter();
        try {
            if (conn == null) {
                closeConnection = true;
                conn = ConnectionPool2.getConnection();
            }
            if (flags.isOracleJoin()) {
                ps = conn.prepareStatement(selectJoinSql);
            } else
                ps = conn.prepareStatement(selectSql);
            // The keys come from the response object; the question is used only to look up each
            // cell's type.
            ps.setLong(1, response.getQuestionId());
            ps.setLong(2, response.getRespondentId());
            rs = ps.executeQuery();

            // Each row is one stored cell; with no rows the response is left as it was, including
            // its responded flag.
            while (rs.next()) {
                response.setResponded(true);
                int x = rs.getInt(2);
                int y = rs.getInt(3);
                try {
                    QuestionMatrixCell cell = qm.getCell(x, y);
                    // A stored row for a position where the question has no cell is logged and
                    // skipped, so the remaining cells still load.
                    if (cell == null) {
                        log.warn("ResponseMatrixDB.load(): "
                            + " found response for empty cell "
                            + x + "x" + y + ", respondent "
                            + response.getRespondentId());
                        continue;
                    }


                    ResponseValue value = new ResponseValue();
                    // Type codes 2 and 5 read TextValue, 6 reads LongValue and 7 reads DecValue;
                    // for example a type 6 row with LongValue 42 sets 42. Any other type leaves
                    // the new ResponseValue unset but still puts it in the grid.
                    switch (cell.getType()) {
                        case 2 :
                            {
                                value.setTextValue(rs.getString(4));
                                break;
                            }
                        case 5 :
                            {
                                value.setTextValue(rs.getString(4));
                                break;
                            }
                        case 6 :
                            {
                                value.setLongValue(rs.getLong(5));
                                break;
                            }
                        case 7 :
                            {
                                value.setDecimalValue(rs.getDouble(6));
                                break;
                            }
                    }
                    response.setValue(x, y, value);
                    // Every row overwrites the date, so the last row read wins; store writes the
                    // same response date for every cell, so the rows normally agree.
                    response.setResponseDate(rs.getLong(7));

                } catch (Exception e) {
                    // Failures from getCell, setValue or reading a column, SQLException included,
                    // are wrapped here with code 2, so the outer catch only sees failures from
                    // preparing, executing or advancing the query.
                    throw new PersistenceException( 2,
                        "ResponseMatrixDB.load(): "
                        + "Cannot put cell value in the matrix object for respondent "
                        + response.getRespondentId() + ": "
                        + e.toString() );
                }

            }
        } catch (SQLException e) {
            throw new PersistenceException("ResponseMatrixDB.load(): " + e.toString(), ps);
        }
        finally {
            // Closed in reverse order of opening, and close failures are only logged so they do
            // not replace an exception already being thrown.
            if ( rs != null )
                try { rs.close(); } catch (SQLException sqle) {
                    log.warn("ResponseMatrixDB.load(): "
                            + "Cannot close ResultSet \n" + sqle.toString());
                }
            if (ps != null)
                try { ps.close(); } catch (SQLException sqle) {
                    log.warn("ResponseMatrixDB.load(): Cannot close PreparedStatement\n"
                            + sqle.toString());
                }
            // A connection passed in by the caller stays open for the caller to reuse or commit.
            if (closeConnection && conn != null)
                try { conn.close(); } catch (SQLException sqle) {
                    log.warn("ResponseMatrixDB.load(): Cannot close Connection\n"
                            + sqle.toString());
                }
        }
    }

    /**
     * Stores the response of a question into a table in a database.
     *
     * @param conn a connection to the database where the answer will be stored,
     *        or null to open and close one here.
     * @param question the question that the response is for.
     * @param response the response to store.
     *
     * @throws PersistenceException in case operation fails, the message is accurate
     *         indication of the problem.
     */
     @Override
     public void store(Connection conn, Question question, MatrixResponse response)
            throws PersistenceException {
        // Same QuestionMatrix precondition as in load.
        QuestionMatrix qm = (QuestionMatrix)question;
        PreparedStatement ps = null;
        boolean closeConnection = false;
        // Holds the id of the parent row just inserted so the child row inserted next can point to
        // it.
        long idFromSeq = -1;


        try {

            if (false)
                throw new SQLException();

            if (conn == null) {
                closeConnection = true;
                conn = ConnectionPool2.getConnection();
            }

            //Store respondents response to the matrix - by each cell

            for (int x = 0; x < response.getColumnCount(); x++) {
                // Columns and rows are counted from the response, not the question; positions that
                // have no cell in the question are filtered out below.
                for (int y = 0; y < response.getRowCount(); y++) {
                    try {
                         ResponseValue value = response.getValue(x, y);

                         // A position is written only when it has a non-empty value and the
                         // question has an input cell there; all other positions produce no rows,
                         // so load never sees them.
                         QuestionMatrixCell cell = qm.getCell(x, y);

                         //Matrix respondent's response cell is not empty
                         //Stores the response
                         if (  ! (value == null || value.isEmpty() || cell == null || cell.isInputCell() == false) ) {
                             //Generate ResponseMatrixId from the sequence
                             idFromSeq = SequenceManager.nextIdWithConnection(conn, 16);
                             //Store response value into the OPS_ResponseMatrix
                             ps = conn.prepareStatement(insertMatrixSql);
                             // The id comes from SequenceManager.nextIdWithConnection(conn, 16) on
                             // this same connection, one new id for each written cell.
                             ps.setLong(1, idFromSeq);
                             ps.setLong(2, response.getQuestionId());
                             ps.setLong(3, response.getRespondentId());
                             ps.setInt(4, x);
                             ps.setInt(5, y);
                             ps.setLong(6, response.getResponseDate());

                             int rc = ps.executeUpdate();
                             // Anything other than exactly one inserted parent row is treated as a
                             // failure for this cell.
                             if (rc != 1)
                                 throw new PersistenceException( 2,
                                     "ResponseMatrixDB.store(): "
                                     + "response to matrix cell has not been stored, question "
                                     + qm.getQuestionId() + ", respondent " + response.getRespondentId() );

                             // The parent statement is closed before a child statement is
                             // prepared, so at most one statement is open and finally needs to
                             // close only ps.
                             ps.close();
                             ps = null;

                             //Store Responds to text or Number table
                             String temp;
                             long longTemp;
                             double decTemp;

                             //Depending on the field type of the cell value
                             //stores the respondent's response into one of the
                             //matrix tables - OPS_ResponseMatrixText or
                             //OPS_ResponseMatrixNum
                             switch (cell.getType()) {
                                 // Type 2 and type 5 values both go to the text table unchanged.
                                 case 2 :
                                     {
                                         temp = value.getTextValue();
                                         ps = conn.prepareStatement(insertTextSql);
                                         ps.setLong(1, response.getQuestionId());
                                         ps.setLong(2, response.getRespondentId());
                                         ps.setLong(3, idFromSeq);
                                         ps.setString(4, temp);

                                         ps.execute();
                                         break;
                                     }
                                 case 5 :
                                     {
                                         temp = value.getTextValue(); //here is the date
                                         ps = conn.prepareStatement(insertTextSql);
                                         ps.setLong(1, response.getQuestionId());
                                         ps.setLong(2, response.getRespondentId());
                                         ps.setLong(3, idFromSeq);
                                         ps.setString(4, temp);

                                         ps.execute();
                                         break;
                                     }
                                 case 6 :
                                     {
                                         longTemp = value.getLongValue();

                                         // Long.MIN_VALUE marks a missing number: no child row is
                                         // written and only the parent row stays. For example 7 is
                                         // stored as LongValue 7 and DecValue 0.
                                         if (longTemp > Long.MIN_VALUE) {
                                             ps = conn.prepareStatement(insertNumSql);
                                             ps.setLong(1, response.getQuestionId());
                                             ps.setLong(2, response.getRespondentId());
                                             ps.setLong(3, idFromSeq);
                                             ps.setLong(4, longTemp);
                                             ps.setDouble(5, (double)0);

                                             ps.execute();
                                         }
                                         break;
                                     }
                                 case 7 :
                                     {
                                         decTemp = value.getDecimalValue();

                                         // Double.MIN_VALUE is the smallest positive double, not
                                         // the most negative one, so only that exact value skips
                                         // the insert; for example 3.5 is stored as LongValue 0
                                         // and DecValue 3.5.
                                         if (decTemp != Double.MIN_VALUE) {
                                             ps = conn.prepareStatement(insertNumSql);
                                             ps.setLong(1, response.getQuestionId());
                                             ps.setLong(2, response.getRespondentId());
                                             ps.setLong(3, idFromSeq);
                                             ps.setLong(4, 0);
                                             ps.setDouble(5, decTemp);

                                             ps.execute();
                                         }
                                         break;
                                     }
                             }

                             // ps is still null here when no child statement was prepared, as with
                             // a skipped number or a type code other than 2, 5, 6 or 7.
                             if(ps != null) {
                                 ps.close();
                                 ps = null;
                             }
                        }
                    } catch (Exception e) {
                        // Every failure inside one cell ends the whole store with code 2 and the
                        // full stack trace; rows already inserted for earlier cells are not
                        // removed by this method.
                        throw new PersistenceException( 2,
                            "ResponseMatrixDB.store(): Cannot store matrix value: "
                            + Utilities.getStackTraceAsString(e));
                    }
                }
            }
        } catch (SQLException e) {
            // Reached only by an SQLException thrown outside the per-cell try.
            throw new PersistenceException("ResponseMatrixDB.store(): " + e.toString(), ps);
        }
        finally {
            // ps is non-null here only if an exception came after a statement was prepared and
            // before it was closed.
            if (ps != null)
                try { ps.close(); } catch (SQLException sqle) {
                    log.warn("ResponseMatrixDB.store(): "
                        + "Cannot close PreparedStatement\n " + sqle.toString());
                }

            if (closeConnection && conn != null)
                try { conn.close(); } catch (SQLException sqle) {
                    log.warn("ResponseMatrixDB.store(): "
                            + "Cannot close Connection\n" + sqle.toString());
                }

        }
    }

    /**
     * Deletes the response of a question from a table in a database.
     *
     * @param conn a connection to the database, or null to open and close one here.
     * @param questionId the ID of the question that the response is for.
     * @param respondentId the ID of the respondent to delete response for.
     *
     * @throws PersistenceException in case operation fails, the message is accurate
     *         indication of the problem.
     */
    @Override
    public void delete(Connection conn, long questionId, long respondentId)
            throws PersistenceException {
        // Deletes text rows, then number rows, then parent rows, all by question and respondent;
        // no row counts are checked, so deleting an answer that was never stored is not an error.
        PreparedStatement ps = null;
        boolean closeConnection = false;
        try {
            if (conn == null) {
                closeConnection = true;
                conn = ConnectionPool2.getConnection();
            }
            ps = conn.prepareStatement(deleteTextSql);
            ps.setLong(1, questionId);
            ps.setLong(2, respondentId);
            ps.execute();
            // Each statement is closed and set to null before the next is prepared, so finally
            // closes only the one open when a failure occurred.
            ps.close();
            ps = null;

            ps = conn.prepareStatement(deleteNumSql);
            ps.setLong(1, questionId);
            ps.setLong(2, respondentId);
            ps.execute();
            ps.close();
            ps = null;
            ps = conn.prepareStatement(deleteMatrixSql);
            ps.setLong(1, questionId);
            ps.setLong(2, respondentId);
            ps.execute();
            ps.close();
            ps = null;
        } catch (SQLException e) {
            // ps is the statement that failed, or null if the failure came before the first
            // prepare.
            throw new PersistenceException("ResponseMatrixDB.delete(): " + e.toString(), ps);
        }
        finally {
            if (ps != null)
                try { ps.close(); } catch (SQLException sqle) {
                    log.warn("ResponseMatrixDB.delete(): "
                        + "Cannot close PreparedStatement\n" + sqle.toString());
                }
            // Only a connection opened by this method is closed here.
            if (closeConnection && conn != null)
                try { conn.close(); } catch (SQLException sqle) {
                    log.warn("ResponseMatrixDB.delete(): "
                            + "Cannot close Connection\n" + sqle.toString());
                }
        }
    }
}
