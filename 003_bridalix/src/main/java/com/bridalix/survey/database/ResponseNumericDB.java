/*
 * Stores one numeric answer per question and respondent in a single table row that has both a long
 * and a decimal column. The question's numeric type picks the column that matters: 1 for the long,
 * 2 for the decimal. load reads only that column, and store fills the other column with zero. A
 * null connection makes a method borrow a pooled one and close it afterwards, while a connection
 * passed in stays open.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.persistence.NumericResponsePersistence;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ResponseNumericDB implements NumericResponsePersistence
{
	protected static Logger log = 
      Logger.getLogger("com.bridalix.survey.database.ResponseNumericDB");

    /**
     * Both value columns are always written; store puts 0 or 0.0 in the one the type does not use.
     */
    private static final String insertNumericSql =
      "INSERT INTO OPS_ResponseNumeric (QuestionId, RespondentId," +
               " LongValue, DecValue, ResponseDate) VALUES (?, ?, ?, ?, ?)";
               
    private static final String selectNumericSql =
      "SELECT LongValue, DecValue, ResponseDate" +
              " FROM OPS_ResponseNumeric WHERE QuestionId = ? AND RespondentId = ?";
               
    private static final String deleteNumericSql =
      "DELETE FROM OPS_ResponseNumeric WHERE QuestionId = ? AND RespondentId = ?";


	/**
	* @see NumericResponsePersistence#load(Connection, Question, NumericResponse)
	*/
	@Override
	public void load(Connection con, Question question, NumericResponse response)
		throws PersistenceException
	{
        PreparedStatement ps = null;
        ResultSet rs = null;
        ResponseValue value;
        boolean closeConnection = false;

        try
        {
            if (con == null)
            {
                closeConnection = true;
                con = ConnectionPool2.getConnection();
            }
            ps = con.prepareStatement(selectNumericSql);
            ps.setLong(1, response.getQuestionId());
            ps.setLong(2, response.getRespondentId());
            rs = ps.executeQuery();
            // Only the first matching row is read; with no rows, the response stays unanswered and
            // its value is not set.
            if (rs.next())
            {
    			response.setAnswered(true);
                value = new ResponseValue();
    			// A numeric type other than 1 or 2 leaves the ResponseValue empty, but it is still
    			// set on the response.
    			if (((QuestionNumeric) question).getNumericType() == 1)
    				value.setLongValue(rs.getLong(1));
    			else if (((QuestionNumeric) question).getNumericType() == 2)
                    value.setDecValue(rs.getDouble(2));
                response.setValue(value);
                response.setResponseDate(rs.getLong(3));
    			// A second row means duplicate data; it is only logged, and the value from the
    			// first row is kept.
    			if (rs.next())
    			{
    				log.warn("ResponseNumericDB.load(): Multiple rows matching numeric response for question " + response.getQuestionId());
    			}
            } 
        }
        catch (SQLException e)
        {
            throw new PersistenceException("ResponseNumericDB.load(): " + e.toString(), ps);
        }
        finally
        {
            // Close failures are only logged, so a cleanup error never replaces an exception
            // thrown by the query.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    log.warn("ResponseNumericDB.load():Cannot close ResultSet\n" + e.toString());
                }
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (SQLException e)
                {
                    log.warn("ResponseNumericDB.load(): Cannot close PreparedStatement\n" + e.toString());
                }
            }
            if (closeConnection && con != null)
            {
                try
                {
                    con.close();
                }
                catch (SQLException e)
                {
                    log.warn("ResponseNumericDB.load():Cannot close Connection\n" + e.toString());
                }
            }
        }
    }


    /**
     * @see NumericResponsePersistence#store(Connection, Question, NumericResponse)
     */
    @Override
    public void store(Connection con, Question question, NumericResponse response)
            throws PersistenceException
    {
        // Checked before a connection is borrowed, so an empty answer never touches the pool.
        if (response.getValue() == null || response.getValue().isEmpty())
            return;
        PreparedStatement ps = null;
        int numericType = ((QuestionNumeric) question).getNumericType();
        boolean closeConnection = false;
        
        try
        {
            if (con == null)
            {
                closeConnection = true;
                con = ConnectionPool2.getConnection();
            }
            ResponseValue value = response.getValue();
            // Repeats the check above; a return here still runs the finally block, which closes a
            // pooled connection.
            if (value == null || value.isEmpty())
                return;
            long longValue = value.getLongValue();
            double decValue = value.getDecValue();
            // MIN_VALUE marks an unset value
            if (! ((numericType == 1 && longValue > Long.MIN_VALUE) ||
                  (numericType == 2 && decValue != Double.MIN_VALUE)))
                return;
            // Reaching this point means the value for the question's type is set. Example: type 2
            // with decValue 2.5 goes on, type 2 with only a long set returns without writing, and
            // any type other than 1 or 2 always returns.
            ps = con.prepareStatement(insertNumericSql);
            ps.setLong(1, response.getQuestionId());
            ps.setLong(2, response.getRespondentId());
            // The unused column gets 0 in place of its MIN_VALUE sentinel. Example: type 1 with
            // longValue 42 and an unset decimal inserts LongValue 42 and DecValue 0.0.
            if (numericType == 1 &&
                   decValue == Double.MIN_VALUE)
                decValue = 0.0;
            if (numericType == 2 &&
                   longValue == Long.MIN_VALUE)
                longValue = 0;
            ps.setLong(3, longValue);
            ps.setDouble(4, decValue);
            ps.setLong(5, response.getResponseDate());
            // A count other than 1 raises a PersistenceException with code 2; it is not an
            // SQLException, so it bypasses that catch, and the finally block still closes the
            // resources.
            int updateCount = ps.executeUpdate();
            if (updateCount != 1)
                throw new PersistenceException(2,
                        "ResponseNumericDB.store(): Numeric response for question "  +
                        response.getQuestionId() + " has not been stored");
        }
        catch (SQLException e)
        {
            throw new PersistenceException("ResponseNumericDB.store(): " + e.toString(), ps);
        }
        finally
        {
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (SQLException e)
                {
                    log.warn("ResponseNumericDB.store(): Cannot close PreparedStatement\n " + e.toString());
                }
            }
            if (closeConnection && con != null)
            {
                try
                {
                    con.close();
                }
                catch (SQLException e)
                {
                    log.warn("ResponseNumericDB.store(): Cannot close Connection\n" + e.toString());
                }
            }
        }
	}


	/**
	* @see NumericResponsePersistence#delete(Connection, long, long)
	*/
	@Override
	public void delete(Connection con, long questionId, long respondentId)
		throws PersistenceException
	{
		PreparedStatement ps = null;
		boolean closeConnection = false;

        try
        {
            if (con == null)
            {
                closeConnection = true;
                con = ConnectionPool2.getConnection();
            }
			// Removes every row for the pair, so duplicate rows are cleared as well.
			ps = con.prepareStatement(deleteNumericSql);
			ps.setLong(1, questionId);
			ps.setLong(2, respondentId);
			int n = ps.executeUpdate();
			// Zero rows is normal for an unanswered question and is not reported; more than one
			// row is logged as a sign of duplicates.
			if (n > 1)
			{
				log.warn("ResponseNumericDB.delete(): multiple numeric response have been removed" +
			                   " for question " + questionId + ", respondent " + respondentId);
			}
        }
        catch (SQLException e)
        {
            throw new PersistenceException("ResponseNumericDB.delete(): " + e.toString(), ps);
        }
        finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (SQLException e)
				{
					log.warn("ResponseNumericDB.delete():Cannot close PreparedStatement\n" + e.toString());
				}
			}
			if (closeConnection && con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					log.warn("ResponseNumericDB.delete():Cannot close Connection\n" + e.toString());
				}
			}
        }
    }
}
