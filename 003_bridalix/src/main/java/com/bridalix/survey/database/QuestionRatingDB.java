/*
 * Keeps a QuestionRating and its single OPS_QuestionRating row in step. The row is keyed by
 * QuestionRatingId and found by QuestionId. load copies the row into the object, store draws a new
 * key from the sequence manager before inserting, and delete removes the row by that key. Each
 * method opens its statement (and result set) inside try. Its finally block closes them in reverse
 * order and logs close failures instead of throwing, so they never hide an earlier exception.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads, writes and deletes the rating part of a question (OPS_QuestionRating). Each method takes
 * a connection from ConnectionPool2 only when the caller passes null, and closes only a connection
 * it took itself. ShowNA is stored as the text "true" or "false".
 */
public class QuestionRatingDB
{
	/**
	 * Used only for warnings: extra or unexpected row counts and resources that fail to close.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.QuestionRatingDB");

	private static final String		insertRatingSql =
		"INSERT INTO OPS_QuestionRating (QuestionRatingId, QuestionId, MinText, MaxText, " +
		"RatingStartLevel, RatingLevel, ShowNA, NALabel, RatingLabels, DataVar) " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String		selectRatingSql =
		"SELECT QuestionRatingId, MinText, MaxText, RatingStartLevel, RatingLevel, ShowNA, " +
		"NALabel, RatingLabels, DataVar FROM OPS_QuestionRating WHERE QuestionId = ?";

	private static final String		deleteRatingSql =
		"DELETE FROM OPS_QuestionRating WHERE QuestionRatingId = ?";

	/**
	 *	Loads the rating part of the question; no row is reported with code 3.
	**/
	public void load (QuestionRating question, Connection con) throws PersistenceException
	{
		PreparedStatement	stm				= null;
		ResultSet			rs	 			= null;
		// True only when this call borrowed the connection; finally then closes it, while a
		// caller's connection is left open.
		boolean returnConnection			= false;

		try
		{
			if (con == null)
			{
				returnConnection	= true;
				con					= ConnectionPool2.getConnection();
			}

			stm = con.prepareStatement(selectRatingSql);
			stm.setLong(1, question.getQuestionId() );

			rs = stm.executeQuery();
			if ( rs.next() )
			{
				// The QuestionRatingId is kept as the type id, the same field store fills with a
				// newly drawn key.
				question.setTypeId( rs.getLong (1) );
				question.setMinText( rs.getString (2) );
				question.setMaxText( rs.getString (3) );
				question.setRatingStartLevel( rs.getInt (4) );
				question.setRatingLevel( rs.getInt (5) );
				// Any stored value other than exactly "true", including null, loads as false.
				question.setShowNA( "true".equals(rs.getString (6)) );
				question.setNALabel( rs.getString (7) );
				question.setRatingLabelsFromString( rs.getString (8) );
				question.setDataVar( rs.getString (9) );
			}
			else
				throw new PersistenceException(3,
					"QuestionRatingDB.load(): rating question with id "+question.getQuestionId()+
					" not found in the storage");

			// A second matching row is only logged; the values already copied come from the first
			// row.
			if ( rs.next() )
				log.warn("QuestionRatingDB.load(): Multiple rows matching rating question " +
					question.getQuestionId() + " found in the storage");
		}
		catch (SQLException ex)
		{
			throw new PersistenceException("QuestionRatingDB.load(): " + ex.toString(), stm);
		}
		finally
		{
			// The result set, statement and borrowed connection are closed in that order, each in
			// its own try, so one failure does not skip the rest.
			if (rs != null)
			{
				try
				{	rs.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionRatingDB.load(): Cannot close ResultSet\n" + ex.toString());	}
			}
			if (stm != null)
			{
				try
				{	stm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionRatingDB.load(): Cannot close PreparedStatement\n" + ex.toString());	}
			}
			if (returnConnection && con != null)
			{
				try
				{	con.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionRatingDB.load(): Cannot close Connection\n" + ex.toString());	}
			}
		}
	}

	/**
	 *	Stores the rating part of a new question under a new id (sequence 39).
	**/
	public void store (QuestionRating question, Connection con) throws PersistenceException
	{
		PreparedStatement	stm = null;
		boolean returnConnection	= false;

		try
		{
			if (con == null)
			{
				returnConnection	= true;
				con					= ConnectionPool2.getConnection();
			}

			// The key is drawn on the same connection as the insert. The type id is set before
			// executeUpdate, so if the insert fails the object still holds the new, unstored key.
			long questionRatingId = SequenceManager.nextIdWithConnection(con, 39);
			question.setTypeId(questionRatingId);

			stm = con.prepareStatement(insertRatingSql);
			stm.setLong (1, questionRatingId);
			stm.setLong (2, question.getQuestionId() );
			stm.setString (3, question.getMinText() );
			stm.setString (4, question.getMaxText() );
			stm.setInt (5, question.getRatingStartLevel() );
			stm.setInt (6, question.getRatingLevel() );
			// Written as text so that load's comparison with "true" reads it back.
			stm.setString (7, question.getShowNA() ? "true" : "false" );
			stm.setString (8, question.getNALabel() );
			stm.setString (9, question.getRatingLabelsString() );
			stm.setString (10, question.getDataVar() );

			// Any count other than exactly one row is reported as error code 2.
			if ( stm.executeUpdate() != 1 )
				throw new PersistenceException(2,
					"QuestionRatingDB.store(): Rating question has not been stored");
		}
		catch (SQLException ex)
		{
			throw new PersistenceException("QuestionRatingDB.store():" + ex.toString(), stm);
		}
		finally
		{
			if (stm != null)
			{
				try
				{	stm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionRatingDB.store(): Cannot close PreparedStatement\n " + ex.toString());	}
			}
			if (returnConnection && con != null)
			{
				try
				{	con.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionRatingDB.store(): Cannot close Connection\n" + ex.toString());	}
			}
		}
	}

	/**
	 *	Deletes the rating part of a question by its QuestionRatingId.
	**/
	public void delete(long ratingId, long questionId, Connection con) throws PersistenceException
	{
		PreparedStatement	stm = null;
		boolean returnConnection	= false;

		try
		{
			if (con == null)
			{
				returnConnection	= true;
				con					= ConnectionPool2.getConnection();
			}

			stm = con.prepareStatement(deleteRatingSql);
			stm.setLong(1, ratingId);

			// Zero rows removed passes silently and more than one is only logged. questionId is
			// used only in this message.
			if ( (stm.executeUpdate()) > 1 )
				log.warn("QuestionRatingDB.delete():multiple rows have been removed for " +
					"rating question " + questionId);
		}
		catch (SQLException ex)
		{
			throw new PersistenceException("QuestionRatingDB.delete():" + ex.toString(), stm);
		}
		finally
		{
			if (stm != null)
			{
				try
				{	stm.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionRatingDB.delete(): Cannot close PreparedStatement\n" + ex.toString());	}
			}
			if (returnConnection && con != null)
			{
				try
				{	con.close();	}
				catch (SQLException ex)
				{	log.warn("QuestionRatingDB.delete(): Cannot close Connection\n" + ex.toString());	}
			}
		}
	}
}
