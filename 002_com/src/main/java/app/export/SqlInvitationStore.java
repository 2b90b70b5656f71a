/*
 * Reads and writes invitee rows, and their name/value attribute rows, over JDBC as the
 * InvitationStore implementation. Public methods either open their own pooled connection from
 * ConnectionPoolManager, or pass a null connection to DatabaseUtils. The first kind run prepared
 * statements whose text comes mostly from StringTable, then close result set, statement and
 * connection in finally blocks and only log close failures. An SQLException is rethrown as
 * DataAccessException. Attribute rows are loaded or inserted by private helpers on the caller's
 * connection, and only when the invitee's AttributesExist flag is true. getInvitation and the list
 * methods pass each invitee through ensureSurveyCode, which can write the row back through
 * updateInvitation before the result is returned.
 */
package app.export;

import app.errors.DataAccessException;
import app.errors.InvitationStore;
import app.text.StringTable;
import app.survey.store.PagedQuery;
import app.survey.store.ResultSetReader;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import com.bridalix.survey.database.SequenceManager;
import com.bridalix.survey.database.DatabaseUtils;

/**
 * Every field is static final and each call works on its own connection and statements, so calls
 * share no mutable state held in this class.
 */
public class SqlInvitationStore implements InvitationStore
{
    /**
     * The logger name comes from StringTable; it only ever receives warnings, about close failures
     * and unexpected row counts.
     */
    private static final Logger     log = Logger.getLogger( StringTable.get(4776) );
	
	// invitee
	private static final String 	insertInviteeSql = 
		 	"INSERT INTO OPS_Invitee (InviteeId, InviteeName, InviteeEmail, " +
			"SentDate, IdKey, ReminderCount, Status, RespondentId, InvitationId, AttributesExist) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
	/**
	 * Nine columns with InvitationId eighth and AttributesExist ninth, the same order
	 * getInvitation reads by index.
	 */
	private static final String     selectInviteeByIdSql = 
			"SELECT InviteeName, InviteeEmail, SentDate, IdKey, ReminderCount, " +
			"Status, RespondentId, InvitationId, AttributesExist FROM OPS_Invitee " +
			"WHERE InviteeId = ? ";
	/**
	 * Counts invitees on one invitation with an exact email match; the first placeholder is the
	 * invitation id and the second is the email.
	 */
	private static final String     countInviteeByEmailSql = 
			"SELECT COUNT(*) FROM OPS_Invitee WHERE InvitationId = ? " +
			"AND InviteeEmail = ?";
	/**
	 * Joins through OPS_Invitation, so a row comes back only when the invitee's invitation belongs
	 * to the given survey; the invitee id fills the first placeholder and the survey id the
	 * second.
	 */
	private static final String     selectInviteeWithSurveySql =
			"SELECT I.InviteeName, I.InviteeEmail, I.SentDate, I.IdKey, I.ReminderCount, " + 
			"I.Status, I.RespondentId, I.InvitationId, I.AttributesExist FROM OPS_Invitee I, OPS_Invitation Inv " +
			"WHERE I.InviteeId = ? AND I.InvitationId = Inv.InvitationId AND Inv.SurveyId = ? ";			
	private static final String     selectRespondentIdSql = 
			"SELECT RespondentId FROM OPS_Invitee WHERE InviteeId = ? ";
	/**
	 * InviteeId comes first and InvitationId is left out, so the nine columns line up with the
	 * index reads in findInvitees and listInvitationsPage (1 is the id, 9 is AttributesExist).
	 */
	private static final String     selectInviteesByInvitationSql =
			"SELECT InviteeId, InviteeName, InviteeEmail, SentDate, IdKey, " +
			"ReminderCount, Status, RespondentId, AttributesExist FROM OPS_Invitee " +
			"WHERE InvitationId = ? " +
			"ORDER BY InviteeEmail";
	/**
	 * An invitee counts as unsent here when RespondentId is 0, SentDate is zero or negative and
	 * Status is below 5; rows are ordered by email.
	 */
	private static final String     selectUnsentInviteesSql =
			"SELECT InviteeId, InviteeName, InviteeEmail, SentDate, IdKey, " +
			"ReminderCount, Status, RespondentId, AttributesExist FROM OPS_Invitee " +
			"WHERE InvitationId = ? " +
			"AND RespondentId = 0 " +
			"AND SentDate <= 0 " +
			"AND Status < 5 " +
			"ORDER BY InviteeEmail ";
	/**
	 * Same filter and email ordering as selectUnsentInviteesSql, but it returns only the ids.
	 */
	private static final String     selectUnsentInviteeIdsSql =
			"SELECT InviteeId FROM OPS_Invitee " +
			"WHERE InvitationId = ? " +
			"AND RespondentId = 0 " +
			"AND SentDate <= 0 " +
			"AND Status < 5 " +
			"ORDER BY InviteeEmail ";
	/**
	 * Reminder candidates have ReminderCount at most the bound limit, RespondentId 0 and Status
	 * below 5; SentDate is not checked, so already-sent invitees qualify. Example: with limit 2,
	 * an unanswered invitee with ReminderCount 2 is included and one with 3 is not.
	 */
	private static final String     selectInviteesForReminderSql =
			"SELECT InviteeId, InviteeName, InviteeEmail, SentDate, IdKey, " +
			"ReminderCount, Status, RespondentId, InvitationId, AttributesExist " +
			"FROM OPS_Invitee " +
			"WHERE InvitationId = ? " +
			"AND ReminderCount <= ? " +
			"AND RespondentId = 0 " +
			"AND Status < 5 " +
			"ORDER BY InviteeEmail ";
	/**
	 * Id-only form of the reminder query, with the same two placeholders: the invitation id, then
	 * the reminder limit.
	 */
	private static final String     selectInviteeIdsForReminderSql =
			"SELECT InviteeId " +
			"FROM OPS_Invitee " +
			"WHERE InvitationId = ? " +
			"AND ReminderCount <= ? " +
			"AND RespondentId = 0 " +
			"AND Status < 5 " +
			"ORDER BY InviteeEmail ";
	private static final String     deleteInviteeSql =
			"DELETE FROM OPS_Invitee WHERE InviteeId = ? ";
	private static final String     deleteInviteesByInvitationSql =
			"DELETE FROM OPS_Invitee WHERE InvitationId = ? ";
	/**
	 * Sets eight columns and keys on the ninth placeholder; InvitationId is not in the SET list,
	 * so this statement never moves an invitee to another invitation.
	 */
	private static final String     updateInviteeSql =
			"UPDATE OPS_Invitee SET InviteeName = ?, InviteeEmail = ?, " +
			"SentDate = ?, IdKey = ?, ReminderCount = ?, Status = ?, " +
			"RespondentId = ?, AttributesExist = ? " +
			"WHERE InviteeId = ? ";
	private static final String     countInviteesByInvitationSql =
			"SELECT Count(*) from OPS_Invitee WHERE InvitationId = ? ";
	/**
	 * Counts across every invitation of a survey by joining the invitee and invitation tables on
	 * InvitationId.
	 */
	private static final String     countInviteesBySurveySql =
			"SELECT Count(*) from OPS_Invitee I, OPS_Invitation INV " +
			"WHERE INV.SurveyId = ? AND INV.InvitationId = I.InvitationId ";
	/**
	 * An invitee counts as responded when RespondentId is positive or exactly -1.
	 */
	private static final String     countRespondedInviteesBySurveySql =
			"SELECT Count(*) from OPS_Invitee I, OPS_Invitation INV " +
			"WHERE INV.SurveyId = ? AND INV.InvitationId = I.InvitationId " +
			"AND (I.RespondentId > 0 OR I.RespondentId = -1) ";

	// attribute
	private static final String     insertAttributeSql =
			"INSERT INTO OPS_InviteeAttribute (InviteeAttributeId, AttributeName, " +
			"StringValue, InviteeId, InvitationId) " +
			"VALUES\t(?, ?, ?, ?, ?) ";
	/**
	 * Ordered by AttributeName, so attributes come back alphabetically; column 1 is the attribute
	 * row id, 2 is the name and 3 is the value.
	 */
	private static final String     selectAttributesSql =
			"SELECT InviteeAttributeId, AttributeName, StringValue FROM\t" +
			"OPS_InviteeAttribute WHERE \tInviteeId = ? ORDER BY AttributeName";
	private static final String     deleteAttributesByInviteeSql =
			"DELETE FROM OPS_InviteeAttribute WHERE InviteeId = ? ";
	/**
	 * Attribute rows carry both InviteeId and InvitationId, so they can be cleared for one invitee
	 * or for a whole invitation in one statement.
	 */
	private static final String     deleteAttributesByInvitationSql =
			"DELETE FROM OPS_InviteeAttribute WHERE InvitationId = ? ";
	
	// invitee ids
	private static final String     selectInviteeIdsByInvitationSql =
			"SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? ORDER BY InviteeEmail";
	/**
	 * Marks where a literal IN list of status numbers goes in the queries below; an IN list of
	 * varying length cannot be bound as one JDBC parameter, so the SQL text itself has to be
	 * rewritten.
	 */
	private static final String		STATUS_PLACEHOLDER = "_IN_STATUS_";
	private static final String     selectInviteeIdsByStatusSql =
			"SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? AND Status IN ( " + STATUS_PLACEHOLDER + " ) ORDER BY InviteeEmail";
	private static final String     selectRespondedInviteeIdsSql =
			"SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? " +
			"AND (RespondentId > 0 OR RespondentId = -1) ORDER BY InviteeEmail";
	/**
	 * Unresponded means only RespondentId 0, so a RespondentId such as -2 falls into neither the
	 * responded nor the unresponded set.
	 */
	private static final String     selectUnrespondedInviteeIdsSql =
			"SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? " +
			"AND RespondentId = 0 ORDER BY InviteeEmail";
	
	// counts
	private static final String     countByStatusSql =
			"SELECT Count(*) from OPS_Invitee WHERE InvitationId = ? AND Status IN (" + STATUS_PLACEHOLDER + ")";
	private static final String     countRespondedSql =
			"SELECT Count(*) from OPS_Invitee WHERE InvitationId = ? AND (RespondentId > 0 OR RespondentId = -1) ";
	private static final String     countUnrespondedSql =
			"SELECT Count(*) from OPS_Invitee WHERE InvitationId = ? AND RespondentId = 0 ";
	
	// attribute names
	private static final String     selectAttributeNamesSql = 
			"SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ?";
	/**
	 * DISTINCT attribute names across the invitation's invitees, filtered the same way as the
	 * matching id and count queries.
	 */
	private static final String     selectAttributeNamesByStatusSql = 
			"SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ? AND I.Status IN (" + STATUS_PLACEHOLDER + ")";
	private static final String     selectAttributeNamesRespondedSql = 
			"SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ? AND (I.RespondentId > 0 OR I.RespondentId = -1)";
	private static final String     selectAttributeNamesUnrespondedSql = 
			"SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ? AND I.RespondentId = 0";
	
	// count of unsent invitees
	private static final String     countUnsentInviteesSql =
			"SELECT COUNT(InviteeId) FROM OPS_Invitee WHERE InvitationId = ? AND RespondentId = 0 AND SentDate <= 0 AND Status < 5 ";
	
	// ===========================================================
	
	public void addInvitation(Invitee invitee, long invitationId) throws DataAccessException
	{
		// The new invitee id is drawn from SequenceManager on the same connection and stored on
		// the bean before the insert runs, so the caller's object carries that id even when the
		// insert then fails.
		PreparedStatement ps = null;
		Connection conn = null;
		
		try
		{
			conn = ConnectionPoolManager.openConnection();

			// Generate the invitee ID
			long inviteeId = SequenceManager.nextIdWithConnection(conn, 35);
			invitee.setInviteeId(inviteeId);

			ps = conn.prepareStatement(StringTable.get(119073));
			ps.setLong(1, inviteeId);
			ps.setString(2, invitee.getInviteeName());
			ps.setString(3, invitee.getInviteeEmail());
			ps.setLong(4, invitee.getSentDate());
			ps.setString(5, invitee.getIdKey());
			ps.setInt(6, invitee.getReminderCount());
			ps.setInt(7, invitee.getStatus());
			ps.setLong(8, invitee.getRespondentId());
			ps.setLong(9, invitationId);
			// String concatenation stores "true" or "false"; readers parse the column with new
			// Boolean(String), which is true only for a case-insensitive "true".
			ps.setString(10, "" + invitee.getAttributesExist());

			// Any row count other than exactly one throws with code 2, naming the email and the
			// invitation id, and attributes are then not inserted.
			if (ps.executeUpdate() != 1)
				throw new DataAccessException(2, 
					StringTable.get(119260) + invitee.getInviteeEmail() + StringTable.get(119306) + invitationId);

			if (invitee.getAttributesExist())
				insertAttributes(conn, invitee, invitationId);
		}
		catch (SQLException e)
		{
			// ps may still be null here if opening the connection, the sequence call or prepare
			// failed.
			throw new DataAccessException(StringTable.get(119320) + e.toString(), ps);
		}
		finally
		{
			// The statement closes before the connection; close errors are caught and logged, so
			// an exception from the try block still propagates.
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(119341) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(119395) + e.getMessage()); } }
		}
	}
			
	// ===========================================================
			
	public long getRespondentId(long inviteeId) throws DataAccessException
	{
		// Returns the first row's respondent id, or 0 when no row matches, so callers cannot tell
		// a missing invitee from one whose RespondentId is 0.
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();
		
			ps = conn.prepareStatement(StringTable.get(118826));
			ps.setLong(1, inviteeId);
			rs = ps.executeQuery();

			if (rs.next())
				return rs.getLong(1);

			return 0;
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(118884) + e.toString(), ps);
		}
		finally
		{
			if (rs != null){ try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(118911) + e.getMessage()); } }
			if (ps != null){ try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(118960) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(119020) + e.getMessage()); } }
		}
	}

	// ===========================================================
			
	public Invitee getInvitation(long inviteeId) throws DataAccessException
	{
		// Builds a fresh Invitee for the given id from the first row; a second matching row is
		// only logged, and the first row's values are kept.
		Invitee invitee = null;		
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		try
		{
			invitee = new Invitee();
			conn = ConnectionPoolManager.openConnection();
		
			ps = conn.prepareStatement(StringTable.get(118609));
			ps.setLong(1, inviteeId);
			rs = ps.executeQuery();

			if (!rs.next())
				log.warn(StringTable.get(118765) + inviteeId + StringTable.get(118800));

			invitee.setInviteeId(inviteeId);
			invitee.setInviteeName(rs.getString(1));
			invitee.setInviteeEmail(rs.getString(2));
			invitee.setSentDate(rs.getLong(3));
			invitee.setIdKey(rs.getString(4));
			invitee.setReminderCount(rs.getInt(5));
			invitee.setStatus(rs.getInt(6));
			invitee.setRespondentId(rs.getLong(7));
			invitee.setInvitationId(rs.getLong(8));

			boolean attributesExist = new Boolean(rs.getString(9)).booleanValue();
			
			// Checked only after all columns are read, because rs.next() moves the cursor off the
			// first row.
			if (rs.next())
				log.warn(StringTable.get(118380) + inviteeId + StringTable.get(118430));

			// Fill bean attributes if they exist
			if (attributesExist)
				loadAttributes(conn, invitee);
			
			// Runs while the connection is still open; if IdKey is null or empty, a key is
			// generated and the whole invitee is saved through updateInvitation on a second
			// connection.
			ensureSurveyCode(invitee);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(118452) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(118471) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(118512) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(118564) + e.getMessage()); } }
		}

		return invitee;
	}

	// ===========================================================
			
	public Invitee findByIdInSurvey(long surveyId, long inviteeId) throws DataAccessException
	{
		// A missing row, meaning no such invitee or one whose invitation belongs to another
		// survey, throws DataAccessException with code 3. Unlike getInvitation, the IdKey is
		// returned as stored, without ensureSurveyCode.
		Invitee invitee = null;		
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		try
		{
			invitee = new Invitee();
			conn = ConnectionPoolManager.openConnection();
		
			ps = conn.prepareStatement(selectInviteeWithSurveySql);
			ps.setLong(1, inviteeId);
			ps.setLong(2, surveyId);
			rs = ps.executeQuery();

			if (rs.next())
			{
				invitee.setInviteeId(inviteeId);
				invitee.setInviteeName(rs.getString(1));
				invitee.setInviteeEmail(rs.getString(2));
				invitee.setSentDate(rs.getLong(3));
				invitee.setIdKey(rs.getString(4));
				invitee.setReminderCount(rs.getInt(5));
				invitee.setStatus(rs.getInt(6));
				invitee.setRespondentId(rs.getLong(7));
				invitee.setInvitationId(rs.getLong(8));

				boolean attributesExist = new Boolean(rs.getString(9)).booleanValue();
				
				if (rs.next())
					log.warn(StringTable.get(118380) + inviteeId + StringTable.get(118430));

				// Fill bean attributes if they exist
				if (attributesExist)
					loadAttributes(conn, invitee);
				
			}
			else
			{
				throw new DataAccessException(3,
						StringTable.get(118305) + inviteeId + StringTable.get(118340) + surveyId + StringTable.get(118353));
			}
		}
		catch (SQLException e)
		{
			// The error and close-warning messages share their StringTable keys with
			// getInvitation.
			throw new DataAccessException(StringTable.get(118452) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(118471) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(118512) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(118564) + e.getMessage()); } }
		}

		return invitee;
	}

	// ===========================================================
			
	public long countInvitees(long surveyId) throws DataAccessException
	{
		long count = 0;
		
		try
		{
			// Delegates with a null connection and 0 as the default value; an SQL error is wrapped
			// with the full stack trace as text rather than e.toString().
			count = DatabaseUtils.queryLongOrDefault(null, StringTable.get(118150), surveyId, 0L);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(118269) + Utilities.getStackTraceAsString(e), null);
		}

		return count;
	}

	// ===========================================================
	
	public ArrayList listInvitations(long surveyId) throws DataAccessException
	{
		// Runs the same StringTable query as listInvitationsPage, unpaged, through findInvitees.
		return findInvitees(surveyId, StringTable.get(116689));
	}

	// ===========================================================

	public LongList findRespondentIdsByReminder(long invitationId, int maxReminders) throws DataAccessException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		LongList ids = new LongList();

		try
		{
			conn = ConnectionPoolManager.openConnection();
		
			// The int limit is bound with setLong as the second parameter; the first column of
			// every row is collected in result order, so no rows gives an empty LongList rather
			// than null.
			ps = conn.prepareStatement(StringTable.get(117778));
			ps.setLong(1, invitationId);	
			ps.setLong(2, maxReminders);	
			rs = ps.executeQuery();

			while (rs.next())
				ids.add(new Long(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(117917) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(117955) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(118015) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(118086) + e.getMessage()); } }
		}

		return ids;
	}

	// ===========================================================

	public void deleteInvitation(long invitationId) throws DataAccessException
	{
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();

			// Runs two statements in order on one connection, both keyed by the invitation id, so
			// a failure in the first skips the second. The first is also the statement
			// updateInvitation runs, keyed by invitee id, before reinserting attributes.
			DatabaseUtils.updateForId(conn, StringTable.get(117310), invitationId);
		
			DatabaseUtils.updateForId(conn, StringTable.get(117665), invitationId);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(117710) + e.toString(), null);
		}
		finally
		{
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(117731) + e.getMessage()); } }
		}
	}

	// ===========================================================

	public void sendInvitation(long invitationId) throws DataAccessException
	{
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();

			// Two statements keyed by the invitation id run in order on one connection; a failure
			// in the first skips the second, and neither row count is checked.
			DatabaseUtils.updateForId(conn, StringTable.get(117486), invitationId);
		
			DatabaseUtils.updateForId(conn, StringTable.get(117543), invitationId);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(117591) + e.toString(), null);
		}
		finally
		{
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(117615) + e.getMessage()); } }
		}
	}

	// ===========================================================

	public void updateInvitation(Invitee invitee) throws DataAccessException
	{
		PreparedStatement ps = null;
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();

			// Parameters follow the SET list: eight values, then the invitee id as the key.
			ps = conn.prepareStatement(StringTable.get(117033));
			ps.setString(1, invitee.getInviteeName());
			ps.setString(2, invitee.getInviteeEmail());
			ps.setLong(3, invitee.getSentDate());
			ps.setString(4, invitee.getIdKey());
			ps.setInt(5, invitee.getReminderCount());
			ps.setInt(6, invitee.getStatus());
			ps.setLong(7, invitee.getRespondentId());
			// Writes one of two StringTable strings for the flag, where addInvitation writes
			// Java's "true" or "false"; readers treat the column as true only when it reads as a
			// case-insensitive "true".
			if (invitee.getAttributesExist())
				ps.setString(8, StringTable.get(73150));
			else
				ps.setString(8, StringTable.get(73504));
			ps.setLong(9, invitee.getInviteeId());

			// A count of 0, or of more than 1, is only logged, and the method carries on to the
			// attribute step either way.
			int updatedCount = ps.executeUpdate();
			if (updatedCount < 1)
				log.warn(StringTable.get(117206) + invitee.getInviteeId());
			else if (updatedCount > 1)
				log.warn(StringTable.get(117255) + invitee.getInviteeId());

			// Runs the statement deleteInvitation runs first, here keyed by the invitee id, before
			// the bean's attributes are inserted again under the bean's own invitation id.
			DatabaseUtils.updateForId(conn, StringTable.get(117310), invitee.getInviteeId());
			
			// Updated the attributes
			if (invitee.getAttributesExist())
				insertAttributes(conn, invitee, invitee.getInvitationId());
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(117364) + e.toString(), ps);
		}
		finally
		{
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(117385) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(117439) + e.getMessage()); } }
		}
	}

	// ===========================================================

	public ArrayList listInvitationsPage(long surveyId, int pageNumber, int pageSize) throws DataAccessException
	{
		// The list is sized for one page; a negative pageSize makes the ArrayList constructor
		// throw IllegalArgumentException before any database work.
		ArrayList inviteeList = new ArrayList(pageSize);
		PagedQuery pq = null;
		ResultSetReader cursor = null;
		Connection conn = null;
		
		try
		{
			conn = ConnectionPoolManager.openConnection();
			// PagedQuery is driven in the order prepare, setLong, execute, all on the same
			// connection, with the page number and size given to its constructor.
			pq = new PagedQuery(StringTable.get(116689), pageNumber, pageSize);
			
			pq.prepare(conn);
			pq.setLong(1, surveyId);
			cursor = pq.execute(conn);

			while (cursor.next())
			{
				Invitee invitee = new Invitee();

				invitee.setInviteeId(cursor.getLong(1));
				invitee.setInviteeName(cursor.getString(2));
				invitee.setInviteeEmail(cursor.getString(3));
				invitee.setSentDate(cursor.getLong(4));
				invitee.setIdKey(cursor.getString(5));
				invitee.setReminderCount(cursor.getInt(6));
				invitee.setStatus(cursor.getInt(7));
				invitee.setRespondentId(cursor.getLong(8));
				invitee.setInvitationId(surveyId);
			
				// Attributes load on the paging connection while the cursor is still open.
				if (new Boolean(cursor.getString(9)).booleanValue())
					loadAttributes(conn, invitee);

				// May write the row back through updateInvitation on a separate connection while
				// the page is still being read.
				ensureSurveyCode(invitee);

				inviteeList.add(invitee);
			}
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(116866) + e.toString(), null);
		}
		finally
		{
			// Closed in reverse of opening: the cursor, then the PagedQuery, then the connection.
			if (cursor != null){ try { cursor.close(); } catch (Exception e) { log.warn(StringTable.get(116889) + e.getMessage()); } }
			if (pq != null){ try { pq.close(); } catch (Exception e) { log.warn(StringTable.get(116934) + e.getMessage()); } }
			if (conn != null){ try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(116987) + e.getMessage()); } }
		}

		return inviteeList;
	}

	// ===========================================================

	public long countUnsent(long surveyId) throws DataAccessException 
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();
		
			ps = conn.prepareStatement(StringTable.get(116572));

			ps.setLong(1, surveyId);	
			rs = ps.executeQuery();

			// A COUNT query yields one row, so the result of rs.next() is not checked before
			// column 1 is read.
			rs.next();
			return rs.getLong(1);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(116347) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(116383) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(116441) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(116510) + e.getMessage()); } }
		}
	}

	// ===========================================================

	public long countPending(long surveyId) throws DataAccessException 
	{
		// Same shape as countUnsent with a different StringTable query; it shares countUnsent's
		// error and close-warning message keys, so log text alone does not tell the two apart.
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();
		
			ps = conn.prepareStatement(StringTable.get(116182));
			ps.setLong(1, surveyId);	
			rs = ps.executeQuery();

			rs.next();
			return rs.getLong(1);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(116347) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(116383) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(116441) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(116510) + e.getMessage()); } }
		}
	}

	// ===========================================================

	public boolean existsByEmail(long surveyId, String email) throws DataAccessException 
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();
		
			// The id is bound first and the email second, and the method reports true when the
			// count is above zero; the email is passed exactly as given, with no trimming or case
			// change here.
			ps = conn.prepareStatement(StringTable.get(115912));
			ps.setLong(1, surveyId);	
			ps.setString(2, email);	
			rs = ps.executeQuery();

			if (rs.next())
				return (rs.getLong(1) > 0);
			else
				return false;
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(115989) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(116017) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(116067) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(116128) + e.getMessage()); } }
		}
	}

	// ===========================================================

	public long[] findAttributeNames(long surveyId) throws DataAccessException
	{
		long[] ret = null;
		
		try
		{
			// Passes DatabaseUtils two StringTable texts and the id on a null connection; the
			// first text is the one countInvitations runs. An error becomes code 2 with the stack
			// trace as text.
			ret = DatabaseUtils.queryLongArray(null, StringTable.get(114299), StringTable.get(115833), surveyId);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(2,
					StringTable.get(115637) + Utilities.getStackTraceAsString(e));
		}
		
		return ret;
	}

	// ===========================================================

	public long[] findIdsByStatus(long invitationId, String statuses) throws DataAccessException 
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection c = null;
		
		// statusList runs before any connection opens, so a malformed status text throws
		// NumberFormatException out of the method unwrapped and without touching the database.
		try
		{
			// The statuses are written into the query text itself, not bound as a parameter
			String finalSql = StringTable.get(115528).replaceAll( StringTable.get(114249), statusList(statuses) );
			// The array is sized by a separate count run first through countByStatus with the same
			// status list. Example: a count of 3 gives a long[3]; if the id query then returns 4
			// rows the loop stops after the third, and if it returns 2 the last slot stays 0.
			int count = countByStatus(invitationId, statuses);
			long[] inviteeIds = new long[count];
			
			c = ConnectionPoolManager.openConnection();		
			ps = c.prepareStatement( finalSql );
			ps.setLong(1, invitationId);
			
			rs = ps.executeQuery();
			int index = 0;
			int capacity = inviteeIds.length;
			
			while (rs.next())
			{
				inviteeIds[index] = rs.getLong(1);				
				// After the pre-increment, index is the number of filled slots, and the loop stops
				// once it reaches the array length.
				if (++index >= capacity)
					break;
			}

			return inviteeIds;
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(115637) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(115665) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(115716) + e.getMessage()); } }
			if (c != null) { try { c.close(); } catch (Exception e) { log.warn(StringTable.get(115778) + e.getMessage()); } }
		}	
	}

	// ===========================================================

	public long[] findIdsByRespondedFlag(long invitationId, boolean responded) throws DataAccessException
	{
		long[] ret = null;
		
		try
		{
			// Each branch pairs the StringTable text countByRespondedFlag uses for the same flag
			// with an id query, passed to DatabaseUtils on a null connection.
			if (responded)
				ret = DatabaseUtils.queryLongArray(null, StringTable.get(113946), StringTable.get(115267), invitationId);
			else
				ret = DatabaseUtils.queryLongArray(null, StringTable.get(114047), StringTable.get(115390), invitationId);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(2,
					StringTable.get(115490) + Utilities.getStackTraceAsString(e));
		}
		
		return ret;	
	}

	// ===========================================================

	public StringList findAttributeKeys(long inviteeId) throws DataAccessException
	{
		PreparedStatement ps = null;
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();
		
			ps = conn.prepareStatement(StringTable.get(115081));
			ps.setLong(1, inviteeId);
			// queryStrings executes and closes the statement, which is why the finally block here
			// closes only the connection.
			return queryStrings(ps);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(112962) + e.toString(), ps);
		}
		finally
		{
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(115211) + e.getMessage()); } }
		}
	}

	// ===========================================================

	public StringList findAttributeValuesByStatus(long invitationId, String statuses) throws DataAccessException
	{
		PreparedStatement ps = null;
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();
			// The status list is written into the SQL text before prepare; statusList emits only
			// digits, commas and spaces, so the replacement holds no $ or backslash for
			// String.replaceAll to interpret.
			String finalSQL = StringTable.get(114827).replaceAll( StringTable.get(114249), statusList(statuses) );
			ps = conn.prepareStatement(finalSQL);
			ps.setLong(1, invitationId);	
			return queryStrings(ps);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(114987) + e.toString(), ps);
		}
		finally
		{
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(115022) + e.getMessage()); } }
		}
	}

	// ===========================================================

	public StringList findAttributeValues(long invitationId, boolean responded) throws DataAccessException
	{
		PreparedStatement ps = null;
		Connection conn = null;

		try
		{
			conn = ConnectionPoolManager.openConnection();
			// Picks one of two StringTable queries by the flag; either way the invitation id is
			// the only parameter, and queryStrings takes over closing the statement.
			if (responded)
				ps = conn.prepareStatement(StringTable.get(114386));
			else
				ps = conn.prepareStatement(StringTable.get(114564));
		
			ps.setLong(1, invitationId);	
			return queryStrings(ps);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(114717) + e.toString(), ps);
		}
		finally
		{
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(114760) + e.getMessage()); } }
		}
	}

	// ===========================================================

	public int countInvitations(long invitationId) throws DataAccessException
	{
		PreparedStatement ps = null;
		Connection conn = null;
		
		try
		{
			// conn is still null when passed, as the other count helpers pass null; the
			// StringTable text is the first one findAttributeNames hands to DatabaseUtils.
			return DatabaseUtils.queryIntForId(conn, StringTable.get(114299), invitationId);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(114356) + e.toString(), ps);
		}
	}

	// ===========================================================

	public int countByStatus(long invitationId, String statuses) throws DataAccessException
	{
		int count = 0;
		
		try
		{
			// Same status-list substitution as findIdsByStatus; only SQLException is caught, so a
			// NumberFormatException from statusList leaves this method unwrapped.
			String finalSql = StringTable.get(114165).replaceAll( StringTable.get(114249), statusList(statuses) );
			count = DatabaseUtils.queryIntForId(null, finalSql, invitationId);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(114261) + e.toString(), null);
		}

		return count;
	}

	// =======================================================================

	public int countByRespondedFlag(long invitationId, boolean responded) throws DataAccessException
	{
		int ret = 0;
		
		try
		{
			// Errors here get code 2 and the stack trace as text, unlike countByStatus, which
			// wraps e.toString() with no code.
			if (responded)
				ret = DatabaseUtils.queryIntForId(null, StringTable.get(113946), invitationId);
			else
				ret = DatabaseUtils.queryIntForId(null, StringTable.get(114047), invitationId);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(2,
					StringTable.get(114125) + Utilities.getStackTraceAsString(e));
		}
		
		return ret;		
	}

	// ===========================================================
	// Internal methods
	// ===========================================================	

	private static String statusList(String statuses)
	{
		// Drops blank parts, trims each remaining part, parses it as an int and rejoins the
		// numbers with ", ". Example: " 2,5,,7 " gives "2, 5, 7". A part such as "3a" throws
		// NumberFormatException, so only integers reach the SQL text, and a null argument throws
		// NullPointerException at split.
		String[] parts = statuses.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			// Appending the parsed int rather than the raw text also normalises forms such as "+4"
			// or "007" to 4 and 7.
			sb.append(Integer.parseInt(part));
		}
		return sb.toString();
	}
	
	/**
	 * Binds the single id parameter to the given query and maps each row by position, with the id
	 * first and AttributesExist ninth, loading attributes on the same connection when the flag is
	 * true.
	 */
	private ArrayList findInvitees(long surveyId, String query) throws DataAccessException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList inviteeList = new ArrayList();
		Invitee invitee = null;
	
		try
		{
			conn = ConnectionPoolManager.openConnection();
		
			ps = conn.prepareStatement(query);
			ps.setLong(1, surveyId);	
			rs = ps.executeQuery();

			while (rs.next())
			{
				invitee = new Invitee();
				
				invitee.setInviteeId(rs.getLong(1));
				invitee.setInviteeName(rs.getString(2));
				invitee.setInviteeEmail(rs.getString(3));
				invitee.setSentDate(rs.getLong(4));
				invitee.setIdKey(rs.getString(5));
				invitee.setReminderCount(rs.getInt(6));
				invitee.setStatus(rs.getInt(7));
				invitee.setRespondentId(rs.getLong(8));
				invitee.setInvitationId(surveyId);
			
				if (new Boolean(rs.getString(9)).booleanValue())
					loadAttributes(conn, invitee);

				// The invitee is added before ensureSurveyCode runs, but the list holds the same
				// object, so a key generated there still shows in the returned list.
				inviteeList.add(invitee);

				ensureSurveyCode(invitee);
			}
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(113745) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(113775) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(113827) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(113890) + e.getMessage()); } }
		}

		return inviteeList;
	}

	// ===========================================================

	private LongList queryIds(long invitationId, String sql) throws DataAccessException
	{
		// Binds the invitation id as the only parameter and returns column 1 of each row in result
		// order, or an empty LongList when nothing matches.
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		LongList ids = new LongList();

		try
		{
			conn = ConnectionPoolManager.openConnection();
		
			ps = conn.prepareStatement(sql);
			ps.setLong(1, invitationId);	
			rs = ps.executeQuery();

			while (rs.next())
				ids.add(new Long(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(113548) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(113577) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(113628) + e.getMessage()); } }
			if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn(StringTable.get(113690) + e.getMessage()); } }
		}

		return ids;
	}

	// ===========================================================

	private void loadAttributes(Connection conn, Invitee invitee) throws DataAccessException
	{
		// Works on the caller's connection and leaves it open, closing only its own statement and
		// result set. Column 1, the attribute row id, is skipped; each row's name and value go to
		// setAttribute in query order.
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = conn.prepareStatement(StringTable.get(113273));
			ps.setLong(1, invitee.getInviteeId());	
			rs = ps.executeQuery();

			while (rs.next())
			{
				invitee.setAttribute(rs.getString(2), rs.getString(3));
			}
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(113397) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(113432) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(113486) + e.getMessage()); } }
		}
	}
	
	// ===========================================================

	private void insertAttributes(Connection conn, Invitee invitee, long surveyId) throws DataAccessException
	{
		// Writes one row per entry in the invitee's attribute map on the caller's connection, and
		// nothing for a null or empty map. The parameter named surveyId receives the invitation id
		// from addInvitation and the bean's invitation id from updateInvitation.
		PreparedStatement ps = null;
		
		try
		{
			HashMap attr = invitee.getAttributes();
			
			if (attr != null && attr.size() > 0)
			{				
				Set entries = attr.keySet();

				// HashMap key order is unspecified, so the sequence ids given to attribute rows do
				// not follow the attribute names.
				for (Iterator i = entries.iterator(); i.hasNext(); )
				{
					String attrKey = (String)i.next();
					String attrVal = (String)attr.get(attrKey);

					// A fresh statement is prepared for each attribute, so the previous one is
					// closed first; the last one is closed in finally.
					if (ps != null) ps.close();
					ps = conn.prepareStatement(StringTable.get(113112));
					// Each attribute row takes its own id from SequenceManager on the same connection.
					ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 53));	
					ps.setString(2, attrKey);
					ps.setString(3, attrVal);
					ps.setLong(4, invitee.getInviteeId());
					ps.setLong(5, surveyId);
					
					ps.execute();
				}
			}
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(113243) + e.toString(), ps);
		}
		finally
		{
			if (ps != null){ try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(84347) + e.getMessage()); } }
		}
	}

	// ===========================================================

	private StringList queryStrings(PreparedStatement ps) throws DataAccessException
	{
		// Takes ownership of the statement: it executes it, collects column 1 of every row as
		// strings and closes both the result set and the statement, so callers must not use ps
		// afterwards.
		StringList strings = new StringList();
		ResultSet rs = null;
	
		try
		{ 
			rs = ps.executeQuery();

			while (rs.next())
				strings.add(rs.getString(1));

			return strings;
		}
		catch (SQLException e)
		{
			throw new DataAccessException(StringTable.get(112962) + e.toString(), ps);
		}
		finally
		{
			if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn(StringTable.get(112994) + e.getMessage()); } }
			if (ps != null) { try { ps.close(); } catch (Exception e) { log.warn(StringTable.get(113049) + e.getMessage()); } }
		}
	}

	// ===========================================================

	private void ensureSurveyCode(Invitee invitee) throws DataAccessException
	{
		// Ensure that we don't return null for this field
		if (Utilities.isNullOrEmpty(invitee.getIdKey()))
		{
			// generateIdKey fills the key on the bean, then updateInvitation saves the whole
			// invitee on its own connection, running its attribute step again; a failure there
			// propagates as DataAccessException out of the read that called this.
			invitee.generateIdKey();
			updateInvitation(invitee);
		}
	}
}
