package com.bridalix.survey.database;

import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.persistence.DropdownResponseStorage;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Dropdown answers are stored one row per selected value in OPS_ResponseDropdown, keyed by
 * question and respondent. Each method opens its own connection when given null and closes only
 * that one; a connection passed in is left open for the caller.
 */
public class ResponseDropdownDB implements DropdownResponseStorage {
    protected static Logger log = Logger
            .getLogger("com.bridalix.survey.database.ResponseDropdownDB");

    private final static String insertSql =
            "INSERT INTO OPS_ResponseDropdown (QuestionId, RespondentId, TextValue, ResponseDate) "
            + "VALUES (?, ?, ?, ?)";

    /**
     * Ordering by TextValue fixes the order in which load hands several stored values to the
     * response.
     */
    private final static String selectSql =
            "SELECT TextValue, ResponseDate FROM OPS_ResponseDropdown "
            + "WHERE QuestionId = ? AND RespondentId = ? "
            + "ORDER BY TextValue";

    private final static String deleteSql =
            "DELETE FROM OPS_ResponseDropdown "
            + "WHERE QuestionId = ? AND RespondentId = ?";

     /**
      * Retrieves the response of a question from a table in a database.
      *
      * @param connection a connection to the database, or null to open and close one here.
      * @param question the question that the response is for.
      * @param response an instance of the response class where to put the response.
      *
      * @throws PersistenceException in case operation fails, the message is accurate
      *         indication of the problem.
      */
     @Override
     public void load(Connection connection, Question question, DropdownResponse response)
             throws PersistenceException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean closeConnection = false;
        try {
            if (connection == null) {
                closeConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            // Keys are read from the response, not from the question argument.
            ps = connection.prepareStatement(selectSql);
            ps.setLong(1, response.getQuestionId());
            ps.setLong(2, response.getRespondentId());
            rs = ps.executeQuery();

            // Each row marks the response as answered and passes its value on. With no rows the
            // response is left exactly as it came in, including its responded flag. The date from
            // the last row read is the one kept.
            while (rs.next()) {
                response.setResponded(true);
                response.setSelectedValue(rs.getString(1));
                response.setResponseDate(rs.getLong(2));
            }
        } catch (SQLException e) {
            throw new PersistenceException("ResponseDropdownDB.load(): " + e.toString(), ps);
        }
        finally {
            if ( rs != null )
                try { rs.close(); } catch (SQLException sqle) {
                    log.warn("ResponseDropdownDB.load(): " +
                            "Cannot close ResultSet \n" + sqle.toString());
                }
            if (ps != null)
                try { ps.close(); } catch (SQLException sqle) {
                    log.warn("ResponseDropdownDB.load():" +
                            "Cannot close PreparedStatement\n" + sqle.toString());
                }
            if (closeConnection && connection != null)
                try { connection.close(); } catch (SQLException sqle) {
                    log.warn("ResponseDropdownDB.load():" +
                            "Cannot close Connection\n" + sqle.toString());
                }
        }
    }

    /**
     * Stores the response of a question into a table in a database.
     *
     * @param connection a connection to the database where the answer will be stored,
     *        or null to open and close one here.
     * @param question the question that the response is for.
     * @param response the response to store.
     *
     * @throws PersistenceException in case operation fails, the message is accurate
     *         indication of the problem.
     */
    @Override
    public void store(Connection connection, Question question, DropdownResponse response)
            throws PersistenceException{
        // An empty response returns before any connection is opened, so nothing is written.
        if (response.isEmpty())
            return;
        PreparedStatement ps = null;
        boolean closeConnection = false;
        try {
            if (connection == null) {
                closeConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            ArrayList values = response.getSelectedValues();

            // Each selected value becomes its own row with the same question, respondent and date.
            // Two values give two rows, and a value listed twice is inserted twice. No delete runs
            // before the inserts.
            for (int vi = 0; vi < values.size(); vi++) {
                ps = connection.prepareStatement(insertSql);
                ps.setLong(1, response.getQuestionId());
                ps.setLong(2, response.getRespondentId());
                ps.setString(3, (String)values.get(vi));
                ps.setLong(4, response.getResponseDate());

                int rc = ps.executeUpdate();

                // Exactly one row must be inserted per value. Rows already inserted for earlier
                // values are not undone here.
                if (rc != 1)
                    throw new PersistenceException( 2,
                            "ResponseDropdownDB.store(): " +
                            "Selected dropdown item has not been stored, question id "
                            + question.getQuestionId() + ", respondent "
                            + response.getRespondentId());
                // Every statement but the last is closed inside the loop. The last one stays in ps
                // so the finally block closes it, including when an exception ends the loop early.
                if (vi < values.size()-1 && ps != null)
                    {ps.close(); ps = null;}
            }
        } catch (SQLException e) {
            throw new PersistenceException("ResponseDropdownDB.store(): " + e.toString(), ps);
        }
        finally {
            if (ps != null)
                try { ps.close(); } catch (SQLException sqle) {
                    log.warn("ResponseDropdownDB.store():" +
                            "Cannot close PreparedStatement\n" + sqle.toString());
                }
            if (closeConnection && connection != null)
                try { connection.close(); } catch (SQLException sqle) {
                    log.warn("ResponseDropdownDB.store():" +
                            "Cannot close Connection\n" + sqle.toString());
                }
        }
    }

    /**
     * Deletes the response of a question from a table in a database.
     *
     * @param connection a connection to the database, or null to open and close one here.
     * @param questionId the ID of the question that the response is for.
     * @param respondentId the ID of the respondent to delete response for.
     *
     * @throws PersistenceException in case operation fails, the message is accurate
     *         indication of the problem.
     */
    @Override
    public void delete(Connection connection, long questionId, long respondentId)
            throws PersistenceException {
        PreparedStatement ps = null;
        boolean closeConnection = false;
        try {
            if (connection == null) {
                closeConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            // Removes all stored values for the pair. Finding no matching rows is not an error.
            ps = connection.prepareStatement(deleteSql);
            ps.setLong(1, questionId);
            ps.setLong(2, respondentId);
            ps.execute();
        } catch (SQLException e) {
            throw new PersistenceException("ResponseDropdownDB.delete(): " + e.toString(), ps);
        }
        finally {
            if (ps != null)
                try { ps.close(); } catch (SQLException sqle) {
                    log.warn("ResponseDropdownDB.delete():" +
                            "Cannot close PreparedStatement\n" + sqle.toString());
                }
            if (closeConnection && connection != null)
                try { connection.close(); } catch (SQLException sqle) {
                    log.warn("ResponseDropdownDB.delete():" +
                            "Cannot close Connection\n" + sqle.toString());
                }
        }
    }
}
