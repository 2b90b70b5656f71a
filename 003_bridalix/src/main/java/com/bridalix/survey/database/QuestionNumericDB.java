package com.bridalix.survey.database;

import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionNumericPersistence;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads, writes and deletes the numeric part of a question. Each method takes a connection from
 * ConnectionPool2 only when the caller passes null, and closes only a connection it took itself.
 */
public class QuestionNumericDB implements QuestionNumericPersistence
{
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.QuestionNumericDB");

	private static final String		insertNumericSql =
		"INSERT INTO OPS_QuestionNumeric (QuestionNumericId, QuestionId, NumericType, PrefixLabel, " +
		"PostfixLabel, FieldSize, DataVar) VALUES (?, ?, ?, ?, ?, ?, ?)";
	
	private static final String		selectNumericSql =
		"SELECT QuestionNumericId, NumericType, PrefixLabel, PostfixLabel, FieldSize, DataVar " +
		"FROM OPS_QuestionNumeric WHERE QuestionId = ?";
		
	private static final String		deleteNumericSql =
		"DELETE FROM OPS_QuestionNumeric WHERE QuestionNumericId = ?";
	
	/**
	 *	Loads the presistent information in the database into the QuestionNumeric object.
	**/
	@Override
	public void load (QuestionNumeric question, Connection con) throws PersistenceException
	{
		PreparedStatement	stm				= null;
		ResultSet			rs	 			= null;
		boolean returnConnection			= false;
		
		try
		{
			// Get a connection to the database if none was provided
			if (con == null)
			{
				returnConnection	= true;
				con					= ConnectionPool2.getConnection();
			}

			// Prepare and execute a SQL statement for loading the QuestionNumeric object
			stm = con.prepareStatement(selectNumericSql);
			// The lookup uses the question id. The row's own QuestionNumericId comes back as the
			// type id, and delete() needs that id.
			stm.setLong(1, question.getQuestionId() );
			
			rs = stm.executeQuery();
			// Only the first matching row is loaded. No row at all is reported with code 3.
			if ( rs.next() )
			{
				question.setTypeId( rs.getLong (1) );
				question.setNumericType( rs.getInt (2) );
				question.setPrefixLabel( rs.getString (3) );
				question.setPostfixLabel( rs.getString (4) );
				question.setFieldSize( rs.getInt (5) );
				question.setDataVar( rs.getString (6) );
			}
			else
				throw new PersistenceException(3,
					"QuestionNumericDB.load(): numeric question with id "+question.getQuestionId()+
					" not found in the storage");
				
			// The resultset must not contain more values
			if ( rs.next() )
				log.warn("QuestionNumericDB.load(): Multiple rows matching Numeric question " +
					question.getQuestionId() + " found in the storage");
		}
		catch (SQLException ex)
		{
			throw new PersistenceException("QuestionNumericDB.load(): " + ex.toString(), stm);
		}
		finally
		{
			// Close the result set
			if (rs != null)
			{
				try
				{	rs.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionNumericDB.load(): Cannot close ResultSet\n" + ex.toString());	}
			}

			// Close the prepared statements
			if (stm != null)
			{
				try
				{	stm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionNumericDB.load(): Cannot close PreparedStatement\n" + ex.toString());	}
			}

			// Release the connection
			if (returnConnection && con != null)
			{
				try
				{	con.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionNumericDB.load(): Cannot close Connection\n" + ex.toString());	}
			}
		}
	}

	/**
	 *	Stores a new QuestionNumeric into database. No support for modifying existing objects.
	**/
	@Override
	public void store (QuestionNumeric question, Connection con) throws PersistenceException
	{
		PreparedStatement	stm = null;
		boolean returnConnection	= false;
		
		try
		{
			// Get a connection to the database if none was provided
			if (con == null)
			{
				returnConnection	= true;
				con					= ConnectionPool2.getConnection();
			}
						
			// Get an identifier for the new object
			long questionNumericId = SequenceManager.nextIdWithConnection(con, 38);
			question.setTypeId(questionNumericId);
			
			// Prepare and execute a SQL statement for storing the QuestionNumeric object
			stm = con.prepareStatement(insertNumericSql);
			stm.setLong (1, questionNumericId);
			stm.setLong (2, question.getQuestionId() );
			stm.setInt (3, question.getNumericType() );
			stm.setString (4, question.getPrefixLabel() );
			stm.setString (5, question.getPostfixLabel() );
			stm.setInt (6, question.getFieldSize() );
			stm.setString(7, question.getDataVar() );
			
			// Any count other than exactly one row is an error (code 2) here, while the other
			// methods only log a warning.
			if ( stm.executeUpdate() != 1 )
				throw new PersistenceException(2, 
					"QuestionNumericDB.store(): Numeric question has not been stored");
		}
		catch (SQLException ex)
		{
			throw new PersistenceException("QuestionNumericDB.store():" + ex.toString(), stm);
		}
		finally
		{
			// Close the prepared statement
			if (stm != null)
			{
				try
				{	stm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionNumericDB.store(): Cannot close PreparedStatement\n " + ex.toString());	}
			}

			// Release the connection
			if (returnConnection && con != null)
			{
				try
				{	con.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionNumericDB.store(): Cannot close Connection\n" + ex.toString());	}
			}
		}
	}

	/**
	 *	Deletes a QuestionNumeric from storage.
	**/
	@Override
	public void delete(long numericId, long questionId, Connection con) throws PersistenceException
	{
		PreparedStatement	stm = null;
		
		boolean returnConnection	= false;
		
		try
		{
			// Get a connection to the database if none was provided
			if (con == null)
			{
				returnConnection	= true;
				con					= ConnectionPool2.getConnection();
			}
			
			// Delete the QuestionNumberic from database
			stm = con.prepareStatement(deleteNumericSql);
			// The row is removed by its QuestionNumericId; questionId is used only in the warning
			// below. Removing zero rows is not reported.
			stm.setLong(1, numericId);

			if ( (stm.executeUpdate()) > 1 )
				log.warn("QuestionNumericDB.delete():multiple rows have been removed for " +
					"numeric question " + questionId);
		}
		catch (SQLException ex)
		{
			throw new PersistenceException("QuestionNumericDB.delete():" + ex.toString(), stm);
		}
		finally
		{
			// Close the prepared statement
			if (stm != null)
			{
				try
				{	stm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionNumericDB.delete(): Cannot close PreparedStatement\n" + ex.toString());	}
			}
			
			// Release the connection
			if (returnConnection && con != null)
			{
				try
				{	con.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionNumericDB.delete(): Cannot close Connection\n" + ex.toString());	}
			}
		}
	}
	
}
