/*
 * Stores and reads survey invitations in the OPS_Invitation table over JDBC, mapping each
 * Invitation field to a column by the position of its placeholder or result column. Every method
 * takes a connection from ConnectionPoolManager. Methods with a Connection parameter use the
 * caller's connection when it is not null and close only what they opened themselves. Reads pass
 * each loaded invitation through scheduleReminders, and when that rewrites reminder times the row
 * is written back at once with saveInvitation, which opens a separate connection of its own.
 * clearInvitation combines loadInvitationStatus and removeInvitation to delete all invitations of
 * a survey, and SQL failures are rethrown as SurveyException.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationItemList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import errors.SurveyException;

/**
 * Holds no instance state beyond the static logger and the SQL constants, so each call opens,
 * borrows and closes its own JDBC resources.
 */
public class InvitationDao implements errors.InvitationDao
{
	/**
	 * Shared by every method for warnings when closing a resource fails, when an update touches an
	 * unexpected number of rows, and for the piping checks.
	 */
	private static final Logger log = Logger.getLogger(StringTable.get(3181));

	/**
	 * Inserts the invitation as a new row under surveyId after giving it a fresh identifier from
	 * SequenceIdAllocator on the same connection; throws SurveyException with code 2 unless
	 * exactly one row is inserted.
	 */
	public void assignInvitation(Invitation invitation, long surveyId)
			throws SurveyException
	{
		// Declared outside try so that finally can close whatever was opened before a failure.
		PreparedStatement stmnt = null;
		Connection conn = null;
		try
		{
			conn = ConnectionPoolManager.openConnection();
			// The new id is stored on the invitation before the insert runs, so the caller's
			// object keeps it even if the insert then fails.
			long invitationId = SequenceIdAllocator.nextId(conn, 34);
			invitation.setInvitationId(invitationId);
			stmnt = conn.prepareStatement(INSERT_SQL);
			// Parameters are bound by a running index, so their order must match the 22 columns of
			// INSERT_SQL; the done times are not part of the insert.
			int parmIdx = 1;
			stmnt.setLong(parmIdx++, invitationId);
			stmnt.setString(parmIdx++, invitation.getName());
			stmnt.setString(parmIdx++, invitation.getNamePipingText());
			stmnt.setString(parmIdx++, invitation.getSubject());
			stmnt.setLong(parmIdx++, invitation.getInitialSendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder1SendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder2SendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder3SendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder4SendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder5SendTime());
			// The dispatch time is bound to the ReminderInterval column, the same value
			// scheduleReminders later uses as the period between reminders.
			stmnt.setLong(parmIdx++, invitation.getDispatchTime());
			stmnt.setLong(parmIdx++, invitation.getCloseTime());
			stmnt.setInt(parmIdx++, invitation.getStatus());
			stmnt.setString(parmIdx++, invitation.getLabel());
			stmnt.setString(parmIdx++, invitation.getBodyText());
			stmnt.setString(parmIdx++, invitation.getFooterText());
			stmnt.setString(parmIdx++, invitation.getHeaderText());
			stmnt.setString(parmIdx++, invitation.getReplyToPipingText());
			stmnt.setString(parmIdx++, invitation.getBccPipingText());
			stmnt.setString(parmIdx++, invitation.getCcPipingText());
			// surveyId comes from the argument, not from the invitation, and is bound next to last
			// to match the SurveyId column.
			stmnt.setLong(parmIdx++, surveyId);
			stmnt.setLong(parmIdx++, invitation.getTaskId());
			// This SurveyException is not an SQLException, so it passes the catch below unchanged
			// while finally still closes both resources.
			if ( stmnt.executeUpdate() != 1 )
			{
				throw new SurveyException(2,
						StringTable.get(116077)+invitation.getInvitationId()+StringTable.get(85691)+surveyId);
			}
		}
		catch ( SQLException ex )
		{
			// The statement is handed on with the message; it is still null if opening the
			// connection or allocating the id failed.
			throw new SurveyException(StringTable.get(116129)+ex.toString(), stmnt);
		}
		finally
		{
			// Close failures are only logged, so they never replace an exception already leaving
			// the try block.
			if ( stmnt != null )
			{
				try { stmnt.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(116153)+ ex.getMessage()); }
			}
			if ( conn != null )
			{
				try { conn.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(116210)+ ex.getMessage()); }
			}
		}
	} // assignInvitation

	/**
	 * Loads one invitation by id, throwing SurveyException with code 3 when no row matches and
	 * only warning when more than one does; the first row is the one used.
	 */
	public Invitation findInvitation(long invitationId)
			throws SurveyException
	{
		if ( log.isDebugEnabled() )
		{
			log.debug(StringTable.get(115651)+invitationId);
		}
		PreparedStatement stmnt = null;
		ResultSet rs = null;
		Connection conn = null;
		Invitation invitation = null;
		try
		{
			// Created before the query so the object exists for the reschedule step after finally;
			// its id is set from the argument because the query does not return it.
			invitation = new Invitation();
			conn = ConnectionPoolManager.openConnection();
			stmnt = conn.prepareStatement(SELECT_BY_ID_SQL);
			stmnt.setLong(1, invitationId);
			rs = stmnt.executeQuery();
			if ( rs.next() )
			{
				// Columns are read by position in SELECT_BY_ID_SQL order, 27 in all, so adding or
				// moving a column there means changing this sequence too.
				int colIdx = 1;
				invitation.setInvitationId(invitationId);
				invitation.setName(rs.getString(colIdx++));
				invitation.setNamePiping(rs.getString(colIdx++));
				invitation.setSubject(rs.getString(colIdx++));
				invitation.setInitialSendTime(rs.getLong(colIdx++));
				invitation.setReminder1SendTime(rs.getLong(colIdx++));
				invitation.setReminder2SendTime(rs.getLong(colIdx++));
				invitation.setReminder3SendTime(rs.getLong(colIdx++));
				invitation.setReminder4SendTime(rs.getLong(colIdx++));
				invitation.setReminder5SendTime(rs.getLong(colIdx++));
				invitation.setInitialDoneTime(rs.getLong(colIdx++));
				invitation.setReminder1DoneTime(rs.getLong(colIdx++));
				invitation.setReminder2DoneTime(rs.getLong(colIdx++));
				invitation.setReminder3DoneTime(rs.getLong(colIdx++));
				invitation.setReminder4DoneTime(rs.getLong(colIdx++));
				invitation.setReminder5DoneTime(rs.getLong(colIdx++));
				invitation.setDispatchTime(rs.getLong(colIdx++));
				invitation.setCloseTime(rs.getLong(colIdx++));
				invitation.setStatus(rs.getInt(colIdx++));
				invitation.setLabel(rs.getString(colIdx++));
				invitation.setBodyPiping(rs.getString(colIdx++));
				invitation.setFooterPiping(rs.getString(colIdx++));
				invitation.setHeaderPiping(rs.getString(colIdx++));
				invitation.setReplyToPiping(rs.getString(colIdx++));
				invitation.setBccPiping(rs.getString(colIdx++));
				invitation.setCcPiping(rs.getString(colIdx++));
				invitation.setLastProcessedTime(rs.getLong(colIdx++));
				invitation.setCheckpointTime(rs.getLong(colIdx++));

				// Diagnostic logging of whether the footer holds both expected substrings.
				String footer = invitation.getFooterText();
				// A null footer takes the debug branch, so only a non-null footer lacking either
				// substring is warned about; checkPiping looks for the same two strings.
				if ( (footer != null)
						&& ((footer.indexOf(StringTable.get(107067)) < 0)
							|| (footer.indexOf(StringTable.get(107070)) < 0)) )
				{
					// At least one of the expected substrings is missing.
					log.warn(StringTable.get(115712)+invitation.getName()+
							StringTable.get(107158)+invitation.getInvitationId()+
							StringTable.get(107164));
				}
				else
				{
					log.debug(StringTable.get(115796)+invitation.getName()+
							StringTable.get(107158)+invitation.getInvitationId()+
							StringTable.get(107164));	
				}

				// A second matching row is only reported; the invitation built from the first row
				// is still returned.
				if ( rs.next() )
				{
					log.warn(StringTable.get(115852)+invitationId+StringTable.get(112786));
				}
			}
			else
			{
				// Thrown inside try, so it bypasses the SQLException catch, and the reschedule
				// step after finally does not run.
				throw new SurveyException(3,
						StringTable.get(115671)+invitationId+StringTable.get(112709));
			}
		}
		catch ( SQLException ex )
		{
			throw new SurveyException(StringTable.get(115908)+ex.toString(), stmnt);
		}
		finally
		{
			// Resources are closed in reverse order of opening: result set, statement, then
			// connection.
			if ( rs != null )
			{
				try { rs.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(115930)+ ex.getMessage()); }
			}
			if ( stmnt != null )
			{
				try { stmnt.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(115974)+ ex.getMessage()); }
			}
			if ( conn != null )
			{
				try { conn.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(116029)+ ex.getMessage()); }
			}
		}
		
		// Runs only after the connection above is closed, since saveInvitation opens its own; a
		// row loaded with status 2 comes back with reminders 1 and 2 recomputed and is written
		// back before being returned.
		if ( scheduleReminders(invitation) )
		{
			saveInvitation(invitation);
		}

		return(invitation);
	} // findInvitation

	/**
	 * Common code between loadInvitationStatus and findInvitation. For an invitation whose
	 * status is not zero, the reminder send times up to that status are derived from the
	 * initial send time and the interval, after which the status and the interval are reset
	 * to zero.
	 * @param invitation the invitation object to modify
	 * @return true if the invitation was modified, so that the caller knows it has to be
	 * 		saved again.
	 */
	private boolean scheduleReminders(Invitation invitation)
	{
		// Worked example: initial time 1000, dispatch time 500 and status 3 give reminder times
		// 1500, 2000 and 2500 for reminders 1 to 3, leave reminders 4 and 5 as they were, and
		// reset status and dispatch time to 0.
		long initialDate = invitation.getInitialSendTime();
		if ( 0 == invitation.getStatus() )
		{
			return( false );
		}
		long period = invitation.getDispatchTime();
		int status = invitation.getStatus();

		// The checks are cumulative, so status N sets every reminder from 1 to N; the long
		// literals keep each product in long arithmetic.
		if ( 1 <= status )
		{
			invitation.setReminder1SendTime(initialDate+period);
		}
		if ( 2 <= status )
		{
			invitation.setReminder2SendTime(initialDate+2L*period);
		}
		if ( 3 <= status )
		{
			invitation.setReminder3SendTime(initialDate+3L*period);
		}
		if ( 4 <= status )
		{
			invitation.setReminder4SendTime(initialDate+4L*period);
		}
		// Equality rather than <=, so a status above 5 sets reminders 1 to 4 only; a negative
		// status sets none but still reaches the reset and returns true.
		if ( 5 == status )
		{
			invitation.setReminder5SendTime(initialDate+5L*period);
		}

		// After this reset is saved, reloading the row gives status 0, so the first check returns
		// false and no further write happens.
		invitation.setStatus( 0 );
		invitation.setDispatchTime( 0L );

		return( true ); // just have to assume we changed something
	}

	/**
	 * Loads every invitation of a survey, ordered by name, into a list that is empty when the
	 * survey has none; conn may be null, and then a connection is opened here and closed in
	 * finally.
	 */
	public InvitationItemList loadInvitationStatus(long surveyId, Connection conn)
			throws SurveyException
	{
		PreparedStatement stmnt = null;
		ResultSet rs = null;
		InvitationItemList invitations = new InvitationItemList();
		boolean closeConn = false;
		Invitation invitation = null;
		try
		{
			if ( conn == null )
			{
				// closeConn records ownership, so a connection passed in by the caller stays open
				// for its further work.
				closeConn = true;
				conn = ConnectionPoolManager.openConnection();
			}
			stmnt = conn.prepareStatement(SELECT_BY_SURVEY_SQL);
			stmnt.setLong(1, surveyId);
			rs = stmnt.executeQuery();
			while ( rs.next() )
			{
				invitation = new Invitation();
				int colIdx = 1;

				// Here the id is the first column, so the following reads are shifted by one
				// compared with findInvitation and follow the 28 columns of SELECT_BY_SURVEY_SQL.
				invitation.setInvitationId(rs.getLong(colIdx++));
				invitation.setName(rs.getString(colIdx++));
				invitation.setNamePiping(rs.getString(colIdx++));
				invitation.setSubject(rs.getString(colIdx++));
				invitation.setInitialSendTime(rs.getLong(colIdx++));
				invitation.setReminder1SendTime(rs.getLong(colIdx++));
				invitation.setReminder2SendTime(rs.getLong(colIdx++));
				invitation.setReminder3SendTime(rs.getLong(colIdx++));
				invitation.setReminder4SendTime(rs.getLong(colIdx++));
				invitation.setReminder5SendTime(rs.getLong(colIdx++));
				invitation.setInitialDoneTime(rs.getLong(colIdx++));
				invitation.setReminder1DoneTime(rs.getLong(colIdx++));
				invitation.setReminder2DoneTime(rs.getLong(colIdx++));
				invitation.setReminder3DoneTime(rs.getLong(colIdx++));
				invitation.setReminder4DoneTime(rs.getLong(colIdx++));
				invitation.setReminder5DoneTime(rs.getLong(colIdx++));
				invitation.setDispatchTime(rs.getLong(colIdx++));
				invitation.setCloseTime(rs.getLong(colIdx++));
				invitation.setStatus(rs.getInt(colIdx++));
				invitation.setLabel(rs.getString(colIdx++));
				invitation.setBodyPiping(rs.getString(colIdx++));
				invitation.setFooterPiping(rs.getString(colIdx++));
				invitation.setHeaderPiping(rs.getString(colIdx++));
				invitation.setReplyToPiping(rs.getString(colIdx++));
				invitation.setBccPiping(rs.getString(colIdx++));
				invitation.setCcPiping(rs.getString(colIdx++));
				invitation.setCheckpointTime(rs.getLong(colIdx++));
				invitation.setLastProcessedTime(rs.getLong(colIdx++));

				// Only logs; it changes nothing on the invitation.
				checkAllPiping( invitation );

				// saveInvitation takes a second pooled connection while this result set is still
				// open, so a call can hold two connections at once.
				if ( scheduleReminders(invitation) )
				{
					saveInvitation(invitation);
				}

				invitations.addItem(invitation);
			}
		}
		catch ( SQLException ex )
		{
			throw new SurveyException(StringTable.get(115426)+ex.toString(), stmnt);
		}
		finally
		{
			if ( rs != null )
			{
				try { rs.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(115462)+ ex.getMessage()); }
			}
			if ( stmnt != null )
			{
				try { stmnt.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(115520)+ ex.getMessage()); }
			}
			if ( closeConn && (conn != null) )
			{
				try { conn.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(115589)+ ex.getMessage()); }
			}
		}
		return(invitations);
	} // loadInvitationStatus

	/**
	 * Runs three statements from StringTable in order on one connection, each bound to
	 * invitationId; only the third one's row count is checked, with a warning when it is 0 or
	 * above 1.
	 */
	public void removeInvitation(long invitationId, Connection conn)
			throws SurveyException
	{
		PreparedStatement stmnt = null;
		boolean closeConn = false;
		try
		{
			if ( conn == null )
			{
				closeConn = true;
				conn = ConnectionPoolManager.openConnection();
			}
			stmnt = conn.prepareStatement(StringTable.get(111731));
			stmnt.setLong(1, invitationId);
			stmnt.executeUpdate();
			// Closing and nulling after each step keeps finally from closing a statement twice and
			// leaves stmnt null if the next prepare fails.
			stmnt.close();
			stmnt = null;

			stmnt = conn.prepareStatement(StringTable.get(115082));
			stmnt.setLong(1, invitationId);
			stmnt.executeUpdate();
			stmnt.close();
			stmnt = null;

			stmnt = conn.prepareStatement(StringTable.get(115129));
			stmnt.setLong(1, invitationId);
			int rowsUpdated = stmnt.executeUpdate();
			if ( rowsUpdated < 1 )
			{
				log.warn(StringTable.get(115179)+invitationId);
			}
			else if ( rowsUpdated > 1 )
			{
				log.warn(StringTable.get(115234)+invitationId);
			}
		}
		catch ( SQLException ex )
		{
			throw new SurveyException(StringTable.get(115295)+ex.toString(), stmnt);
		}
		finally
		{
			if ( stmnt != null )
			{
				try { stmnt.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(115319)+ ex.getMessage()); }
			}
			if ( closeConn && (conn != null) )
			{
				try { conn.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(115376)+ ex.getMessage()); }
			}
		}
	} // removeInvitation

	/**
	 * Loads all invitations of the survey and deletes them from the end of the list backwards; the
	 * given conn, possibly null, is passed to both calls.
	 */
	public void clearInvitation(long surveyId, Connection conn)
			throws SurveyException
	{
		// Loading may itself write rescheduled invitations back through saveInvitation before they
		// are deleted.
		InvitationItemList invitelist = loadInvitationStatus(surveyId, conn);
		while ( invitelist.size() > 0 )
		{
			// Taking the last item and then dropping it shrinks size() by one per pass, so for
			// three invitations the items at index 2, 1 and 0 are removed and the loop stops.
			removeInvitation(invitelist.getItem(invitelist.size()-1).getInvitationId(), conn);
			invitelist.removeAt(invitelist.size()-1);
		}
	}

	/**
	 * Writes every field of the invitation back to the row with its id, always on a newly opened
	 * connection; a row count other than 1 is logged, not thrown, so callers are not told when no
	 * row matched.
	 */
	public void saveInvitation(Invitation invitation) throws SurveyException
	{
		PreparedStatement stmnt = null;
		Connection conn = null;
		try
		{
			conn = ConnectionPoolManager.openConnection();
			stmnt = conn.prepareStatement(UPDATE_SQL);
			// 27 parameters are bound: the 26 SET columns of UPDATE_SQL in order, then the
			// invitation id for the WHERE clause.
			int parmIdx = 1;
			stmnt.setString(parmIdx++, invitation.getName());
			stmnt.setString(parmIdx++, invitation.getNamePipingText());
			stmnt.setString(parmIdx++, invitation.getSubject());
			stmnt.setLong(parmIdx++, invitation.getInitialSendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder1SendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder2SendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder3SendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder4SendTime());
			stmnt.setLong(parmIdx++, invitation.getReminder5SendTime());
			stmnt.setLong(parmIdx++, invitation.getInitialDoneTime());
			stmnt.setLong(parmIdx++, invitation.getReminder1DoneTime());
			stmnt.setLong(parmIdx++, invitation.getReminder2DoneTime());
			stmnt.setLong(parmIdx++, invitation.getReminder3DoneTime());
			stmnt.setLong(parmIdx++, invitation.getReminder4DoneTime());
			stmnt.setLong(parmIdx++, invitation.getReminder5DoneTime());
			stmnt.setLong(parmIdx++, invitation.getDispatchTime());
			stmnt.setLong(parmIdx++, invitation.getCloseTime());
			stmnt.setInt(parmIdx++, invitation.getStatus());
			stmnt.setString(parmIdx++, invitation.getLabel());
			stmnt.setString(parmIdx++, invitation.getBodyText());
			stmnt.setString(parmIdx++, invitation.getFooterText());
			stmnt.setString(parmIdx++, invitation.getHeaderText());
			stmnt.setString(parmIdx++, invitation.getReplyToPipingText());
			stmnt.setString(parmIdx++, invitation.getBccPipingText());
			stmnt.setString(parmIdx++, invitation.getCcPipingText());
			stmnt.setLong(parmIdx++, invitation.getTaskId());
			stmnt.setLong(parmIdx++, invitation.getInvitationId());
			int rowsUpdated = stmnt.executeUpdate();
			if ( rowsUpdated < 1 )
			{
				log.warn(StringTable.get(114835)+invitation.getInvitationId());
			}
			else if ( rowsUpdated > 1 )
			{
				log.warn(StringTable.get(114890)+invitation.getInvitationId());
			}
		}
		catch ( SQLException ex )
		{
			throw new SurveyException(StringTable.get(114951)+ex.toString(), stmnt);
		}
		finally
		{
			if ( stmnt != null )
			{
				try { stmnt.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(114975)+ ex.getMessage()); }
			}
			if ( conn != null )
			{
				try { conn.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(115032)+ ex.getMessage()); }
			}
		}
	} // saveInvitation

	/**
	 * Checks the footer, reply-to and cc texts, each tagged with its own label from StringTable
	 * for the log line.
	 */
	private void checkAllPiping(Invitation invitation)
	{
		checkPiping(invitation, invitation.getFooterText(), StringTable.get(114801));
		checkPiping(invitation, invitation.getReplyToPipingText(), StringTable.get(114812));
		checkPiping(invitation, invitation.getCcPipingText(), StringTable.get(114821));
	}

	/**
	 * Logs at debug level when the text holds both expected substrings and warns otherwise; null
	 * or empty text is skipped without any log line.
	 */
	private void checkPiping(Invitation invitation, String pipe, String label)
	{
		if ( Utilities.isNullOrEmpty(pipe) )
		{
			return; // piping can be null or empty and that is ok
		}
		if ( (pipe.indexOf(StringTable.get(107067)) >= 0)
				&& (pipe.indexOf(StringTable.get(107070)) >= 0) )
		{
			log.debug(StringTable.get(107168)+label+
					StringTable.get(107136)+invitation.getName()+
					StringTable.get(107158)+invitation.getInvitationId()+
					StringTable.get(107164));
		}
		else
		{
			log.warn(StringTable.get(107073)+label+
					StringTable.get(107136)+invitation.getName()+
					StringTable.get(107158)+invitation.getInvitationId()+
					StringTable.get(107164));	
		}
	}

	/**
	 * Determine which invitations belong to a survey and return their identifiers.
	 * @param surveyId the identifier of the survey to look for.
	 * @param conn the connection to use, or null to open and close one here.
	 * @return a list of the Invitation identifiers, or an empty list if none are defined for that survey.
	 */
	public LongList findInvitationIds(long surveyId, Connection conn)
			throws SurveyException
	{
		PreparedStatement stmnt = null;
		ResultSet rs = null;
		LongList ids = new LongList(10);
		boolean closeConn = false;
		try
		{
			if ( conn == null )
			{
				closeConn = true;
				conn = ConnectionPoolManager.openConnection();
			}
			// The query text comes from StringTable; its single parameter is the survey id, and
			// each id is read from column 1 of a row.
			stmnt = conn.prepareStatement(StringTable.get(106764));
			stmnt.setLong(1, surveyId);
			rs = stmnt.executeQuery();
			while ( rs.next() )
			{
				ids.add(new Long(rs.getLong(1)));
			}
		}
		catch ( SQLException ex )
		{
			throw new SurveyException(StringTable.get(106846)+ex.toString(), stmnt);
		}
		finally
		{
			if ( rs != null )
			{
				try { rs.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(106881)+ ex.getMessage()); }
			}
			if ( stmnt != null )
			{
				try { stmnt.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(106938)+ ex.getMessage()); }
			}
			// As in loadInvitationStatus, only a connection opened here is closed.
			if ( closeConn && (conn != null) )
			{
				try { conn.close(); }
				catch ( Exception ex ) { log.warn(StringTable.get(107006)+ ex.getMessage()); }
			}
		}
		return( ids );
	} // findInvitationIds

    /**
     * Core routine used to find the id of the survey that belongs to an invitation.
     * @param invitationId the identifier of invitation
     * @return the id of the survey that owns the invitation or 0 if not found
     * @throws SurveyException catches SQLException and provides a message
     * 		for it 
     */
    public long findSurveyId(long invitationId)
            throws SurveyException
    {
        Connection conn = null;
        try
        {
    		conn = ConnectionPoolManager.openConnection();
    		// The return inside try still runs finally, so the connection is closed after the
    		// value is read; the trailing 0L matches the documented result of 0 when no invitation
    		// has that id.
    		return( QueryHelper.queryLong( conn, StringTable.get(106588), invitationId, 0L ) );
        }
        catch ( SQLException ex )
        {
            // Only the message text is kept, with code 2; no statement is passed on here.
            throw new SurveyException( 2,
            		StringTable.get(106648)+ex.getMessage() );
        }
        finally
        {
            if ( conn != null )
            {
                try { conn.close(); }
                catch ( Exception e ) { log.warn(StringTable.get(106709)+ e.getMessage()); }
            }
        }
    } // findSurveyId
	/*
	 * PRIVATE: Static SQL Statements
	 * ==============================
	 */
	private static final String INSERT_SQL = "INSERT INTO OPS_Invitation (" +
		"InvitationId, InvitationName, FromName, FromEmail, InvitationDate, " +
		"Reminder1Date, Reminder2Date, Reminder3Date, Reminder4Date, Reminder5Date, " +
		"ReminderInterval, ReminderTime, ReminderCount, ContentType, " +
		"InvitationSubject, InvitationMessage, ReminderSubject, ReminderMessage, LastReminderSubject, LastReminderMessage, " +
		"SurveyId, TaskId) " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Selects 27 columns, without InvitationId, in the order findInvitation reads them by
	 * position.
	 */
	private static final String SELECT_BY_ID_SQL = "SELECT InvitationName, FromName, " +
		"FromEmail, InvitationDate, Reminder1Date, Reminder2Date, Reminder3Date, Reminder4Date, " +
		"Reminder5Date, InvitationSentDate, Reminder1SentDate, Reminder2SentDate, Reminder3SentDate, " +
		"Reminder4SentDate, Reminder5SentDate, ReminderInterval, ReminderTime, ReminderCount, " +
		"ContentType, InvitationSubject, InvitationMessage, ReminderSubject, ReminderMessage, " +
		"LastReminderSubject, LastReminderMessage, TaskId, SurveyId " +
		"FROM OPS_Invitation WHERE InvitationId = ? ";

	/**
	 * Selects 28 columns starting with InvitationId, read by position in loadInvitationStatus;
	 * ORDER BY InvitationName sets the order of the returned list.
	 */
	private static final String SELECT_BY_SURVEY_SQL = "SELECT InvitationId, InvitationName, FromName, " +
		"FromEmail, InvitationDate, Reminder1Date, Reminder2Date, Reminder3Date, Reminder4Date, " +
		"Reminder5Date, InvitationSentDate, Reminder1SentDate, Reminder2SentDate, Reminder3SentDate, " +
		"Reminder4SentDate, Reminder5SentDate, ReminderInterval, ReminderTime, ReminderCount, " +
		"ContentType, InvitationSubject, InvitationMessage, ReminderSubject, ReminderMessage, " +
		"LastReminderSubject, LastReminderMessage, SurveyId, TaskId " +
		"FROM OPS_Invitation WHERE SurveyId = ? ORDER BY InvitationName ";

	/**
	 * ORDER BY InvitationId returns the ids in ascending order.
	 */
	private static final String SELECT_IDS_BY_SURVEY_SQL = "SELECT InvitationId " +
		"FROM OPS_Invitation WHERE SurveyId = ? ORDER BY InvitationId ";

	private static final String DELETE_SQL =
		"DELETE FROM OPS_Invitation WHERE InvitationId = ?";

	private static final String DELETE_INVITEES_SQL =
		"DELETE FROM OPS_Invitee WHERE InvitationId = ?";

	private static final String DELETE_ATTRIBUTES_SQL =
		"DELETE FROM OPS_InviteeAttribute WHERE InvitationId = ? ";

	/**
	 * Holds 26 SET placeholders followed by the id in WHERE, bound in exactly this order by
	 * saveInvitation.
	 */
	private static final String UPDATE_SQL =
		"UPDATE OPS_Invitation SET " +
		"InvitationName = ?, FromName = ?, FromEmail = ?, InvitationDate = ?, Reminder1Date = ?, " +
		"Reminder2Date = ?, Reminder3Date = ?, Reminder4Date = ?, Reminder5Date = ?, " +
		"InvitationSentDate = ?, Reminder1SentDate = ?, Reminder2SentDate = ?, Reminder3SentDate = ?, " +
		"Reminder4SentDate = ?, Reminder5SentDate = ?, ReminderInterval = ?, ReminderTime = ?, " +
		"ReminderCount = ?, ContentType = ?, InvitationSubject = ?, InvitationMessage = ?, " +
		"ReminderSubject = ?, ReminderMessage = ?, LastReminderSubject = ?, LastReminderMessage = ?, " +
		"TaskId = ? " +
		"WHERE\tInvitationId = ? ";

	private static final String SELECT_SURVEY_ID_SQL =
		"SELECT SurveyId FROM OPS_Invitation WHERE InvitationId = ? ";
} // class InvitationDao
