/*
 * Reads, inserts and deletes a multiple-choice question over JDBC, kept as one header row in
 * OPS_QuestionMultiple and its option rows in OPS_QuestionMultipleOption. The header has its own
 * id (the storage id) and refers to the question id, and each option row refers back to that
 * header id. load finds the header by question id and then reads the options by header id in index
 * order. store takes a new header id from SequenceManager, then writes the header and then each
 * option. delete removes the options before the header. Each method borrows a pooled connection
 * when none is passed and closes it only then; SQL errors are rethrown as PersistenceException.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionMultiplePersistence;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds no per-instance state; every method works only on its arguments, the static SQL strings
 * and the shared logger.
 */
public class QuestionMultipleDB implements QuestionMultiplePersistence
{
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.QuestionMultipleDB");

	/**
	 * MultipleOn is written as the text "true" or "false", and load maps it back by comparing with
	 * "true".
	 */
	private static final String	insertMultipleSql =
		"INSERT INTO OPS_QuestionMultiple (QuestionMultipleId, MultipleOn, ColumnCount, " +
		"QuestionId, OtherDataVar) VALUES (?, ?, ?, ?, ?)";

	private static final String	insertOptionSql =
		"INSERT INTO OPS_QuestionMultipleOption (OptionText, OptionIndex, Image, Layout, " +
		"ImageLayout, QuestionMultipleId, DataVar) VALUES (?, ?, ?, ?, ?, ?, ?)";

	private static final String	selectMultipleSql =
		"SELECT QuestionMultipleId, MultipleOn, ColumnCount, OtherDataVar FROM "+
		"OPS_QuestionMultiple WHERE QuestionId = ?";

	/**
	 * Sorting by OptionIndex hands the rows to insertOption in ascending index order.
	 */
	private static final String	selectOptionsSql =
		"SELECT OptionText, OptionIndex, Image, Layout, ImageLayout, DataVar FROM "+
		"OPS_QuestionMultipleOption WHERE QuestionMultipleId = ? ORDER BY OptionIndex";

	private static final String	deleteMultipleSql =
		"DELETE FROM OPS_QuestionMultiple WHERE QuestionMultipleId = ?";

	private static final String	deleteOptionSql =
		"DELETE FROM OPS_QuestionMultipleOption WHERE QuestionMultipleId = ?";

	/**
	 *	Loads the presistent information in the database into the QuestionMultiple object.
	**/
	@Override
	public void load (QuestionMultiple question, Connection con) throws PersistenceException
	{
		PreparedStatement	questionStm		= null;
		PreparedStatement	optionStm		= null;
		ResultSet			questionRs		= null;
		ResultSet			optionRs		= null;
		QuestionMultipleOption	option		= null;
		QuestionTagField	field			= null;
		int index = 0;
		// Records whether the connection was taken from the pool here, so that finally closes only
		// that one and leaves a caller's connection open.
		boolean returnConnection		= false;
		
		try
		{
			// Get a connection to the database if none was provided
			if (con == null)
			{
				returnConnection	= true;
				con					= ConnectionPool2.getConnection();
			}
			
			// Prepare and execute a SQL statement for the multiple/other part of the question			
			questionStm = con.prepareStatement(selectMultipleSql);
			questionStm.setLong (1, question.getQuestionId() );
			
			questionRs = questionStm.executeQuery();
			// With no header row the method throws code 3; the finally block still closes what was
			// opened.
			if ( !questionRs.next() )
				throw new PersistenceException(3,
					"QuestionMultipleDB.load(): No multiple choice question for id: " +
					question.getQuestionId() + " found");
				
			// The header's own id, not the question id, is the key for the option rows and becomes
			// the question's storage id.
			long typeId = questionRs.getLong(1);
			question.setStorageId(typeId);
			
			// Any stored value except exactly "true" (for example "TRUE") gives false.
			if ( questionRs.getString(2).equals("true") )
				question.setMultipleOn(true);
			else
				question.setMultipleOn(false);
				
			question.setColumnCount(questionRs.getInt(3));
			question.setExtraText(questionRs.getString(4));
			
			// The resultset must not contain more values
			if ( questionRs.next() )
				log.warn("QuestionMultipleDB.load(): Multiple rows matching multiple choice " +
					"question " + question.getQuestionId());
					
			// Add options
			optionStm = con.prepareStatement(selectOptionsSql);
			optionStm.setLong(1, typeId);
			
			optionRs = optionStm.executeQuery();
			while (optionRs.next() )
			{
				option = new QuestionMultipleOption();
			
				try
				{
					option.setText( optionRs.getString(1) );
					// The stored index is passed on to insertOption; store writes list positions,
					// so options saved by store come back as 0, 1, 2 and so on.
					index = optionRs.getInt(2);
					option.setImage( optionRs.getString(3));
					option.setLayout( optionRs.getInt(4));
					option.setImageLayout( optionRs.getInt(5));
					option.setDataVar( optionRs.getString(6) );
					question.insertOption(index, option);
				}
				catch(Exception ex)
				{
					// Any failure in the setters or insertOption is rethrown as code 2 with the
					// full stack trace in the message.
					throw new PersistenceException(2,
						"QuestionMultipleDB.load(): Cannot add an option to question " +
						question.getQuestionId() + ":" + Utilities.getStackTraceAsString(ex));
				}
			}

			// Set other field information
			try
			{
				// Only the last option is tested for tag-field text; with three options the one at
				// position 2 is parsed, and an empty list skips the step.
				if ( question.getOptionCount() > 0 )
				{
					option = question.getOption( question.getOptionCount() -1 );
					field = QuestionTagField.parse(option.getText());
					if (field != null)
					{
						option.setTagField(field);
						option.hasField = true;
					}
				}
			}
			catch (Exception ex)
			{
				throw new PersistenceException(2,
						"QuestionMultipleDB.load(): Cannot create 'other' field for question " +
						question.getQuestionId() + ":" + Utilities.getStackTraceAsString(ex));			
			}
		}
		catch (SQLException ex)
		{
			// Either statement may still be null here if the failure came before it was prepared.
			throw new PersistenceException("QuestionMultipleDB.load(): " + ex.toString(),
				questionStm, optionStm);
		}
		finally
		{
			// Close the result sets
			if (questionRs != null)
			{
				try
				{	questionRs.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionMultipleDB.load(): Cannot close ResultSet\n" + ex.toString());	}
			}
			if (optionRs != null)
			{
				try
				{	optionRs.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionMultipleDB.load(): Cannot close ResultSet\n" + ex.toString());	}
			}
			
			// Close the prepared statements
			if (questionStm != null)
			{
				try
				{	questionStm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionMultipleDB.load(): Cannot close PreparedStatement\n" + ex.toString());	}
			}
			if (optionStm != null)
			{
				try
				{	optionStm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionMultipleDB.load(): Cannot close PreparedStatement\n" + ex.toString());	}
			}

			// Release the connection
			if (returnConnection && con != null)
			{
				try
				{	con.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionMultipleDB.load(): Cannot close Connection\n" + ex.toString());	}
			}
		}
	}

	/**
	 *	Stores a new QuestionMultiple into database. No support for modifying existing objects.
	**/
	@Override
	public void store (QuestionMultiple question, Connection con) throws PersistenceException
	{
		PreparedStatement	stm = null;
		boolean returnConnection	= false;
		
		// Get a list of options if any
		ArrayList	options	= question.getOptions();
				
		try
		{
			// Get a connection to the database if none was provided
			if (con == null)
			{
				returnConnection	= true;
				con					= ConnectionPool2.getConnection();
			}
						
			// Get an identifier for the new object
			long questionMultipleId = SequenceManager.nextIdWithConnection(con, 8);
			// The new id is set on the question before the insert, so it stays on the object even
			// if the insert then fails.
			question.setStorageId(questionMultipleId);
			
			// Prepare and execute a SQL statement for storing the QuestionMultiple object
			stm = con.prepareStatement(insertMultipleSql);
			stm.setLong (1, questionMultipleId);
			if ( question.getMultipleOn() )
				stm.setString(2, "true");
			else
				stm.setString(2, "false");
			stm.setInt(3, question.getColumnCount());
			stm.setLong (4, question.getQuestionId() );
			stm.setString(5, question.getExtraText());
			
			// Only a count above 1 is logged; a count of 0 goes on to the option inserts.
			if ( stm.executeUpdate() > 1 )
				log.warn("QuestionMultipleDB.store(): Multiple choice question has not been stored!");

			// Closing and clearing stm before it is reused keeps finally from closing this
			// statement again and lets the error handler get the statement in use at the time.
			stm.close();
			stm = null;
			
			// One prepared statement serves every option; all seven parameters are set again on
			// each pass.
			stm = con.prepareStatement(insertOptionSql);			
			if (options != null)
			{
				for (int i=0; i < options.size(); i++)
				{
					QuestionMultipleOption	option = (QuestionMultipleOption) options.get(i);

					stm.setString (1, option.getText() );
					// The index written is the list position, so the second option in the list is
					// stored with index 1.
					stm.setInt (2, i);
					stm.setString(3, option.getImage());
					stm.setInt(4, option.getLayout());
					stm.setInt(5, option.getImageLayout());
					stm.setLong (6, questionMultipleId);
					stm.setString(7, option.getDataVar());
					stm.executeUpdate();
				}
			}
		}
		catch (SQLException ex)
		{
			// No commit or rollback is issued here; if an option insert fails, rows written
			// earlier stay unless the connection's transaction is rolled back elsewhere.
			throw new PersistenceException("QuestionMultipleDB.store(): " + ex.toString(), stm);
		}
		finally
		{
			// Close the prepared statements
			if (stm != null)
			{
				try
				{	stm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionMultipleDB.store(): Cannot close PreparedStatement\n " + ex.toString());	}
			}

			// Release the connection
			if (returnConnection && con != null)
			{
				try
				{	con.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionMultipleDB.store(): Cannot close Connection\n" + ex.toString());	}
			}
		}
	}

	/**
	 *	Delete a QuestionMultiple from storage.
	**/
	@Override
	public void delete(long questionMultipleId, long questionId, Connection con)
		throws PersistenceException
	{
		// questionId is used only in the warning text; rows are found by questionMultipleId alone.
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
			
			// Delete related options
			stm = con.prepareStatement(deleteOptionSql);
			stm.setLong(1, questionMultipleId);
			stm.execute();
			// As in store, the statement is closed and cleared before stm is reused.
			stm.close();
			stm = null;
			
			// Delete the QuestionMultipple from database
			stm = con.prepareStatement(deleteMultipleSql);
			stm.setLong(1, questionMultipleId);

			// Deleting no header row passes silently; only a count above 1 is logged.
			if ( (stm.executeUpdate()) > 1 )
				log.warn("QuestionMultipleDB.delete(): multiple rows for multiple choice " +
					"question have been removed, questionId " + questionId);
		}
		catch (SQLException ex)
		{
			throw new PersistenceException("QuestionMultipleDB.delete(): " + ex.toString(), stm);
		}
		finally
		{
			// Close the prepared statement
			if (stm != null)
			{
				try
				{	stm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionMultipleDB.delete(): Cannot close PreparedStatement\n" + ex.toString());	}
			}
			
			// Release the connection
			if (returnConnection && con != null)
			{
				try
				{	con.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionMultipleDB.delete(): Cannot close Connection\n" + ex.toString());	}
			}
		}
	}	
}
