/*
 * Stores and queries survey invitees in OPS_Invitee, with their name and value attributes in
 * OPS_InviteeAttribute, using plain JDBC. Every public method takes a connection from
 * ConnectionPool2 and runs one or more prepared statements. It then maps the columns into Invitee
 * objects, id arrays or counts, and in a finally block closes the result set, the statement and
 * the connection in that order. SQLException is rethrown as PersistenceException, while failures
 * to close are only logged. loadAttributes and storeAttributes reuse the caller's open connection,
 * and ensureIdKey writes a generated key back through update, which takes a connection of its own.
 * Response state is judged by RespondentId: a value above zero or -1 counts as responded, and
 * exactly 0 counts as not responded.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.business.invitation.InviteeFilter;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.util.MiscUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *	Database implementation of the InviteeStore interface.
 */
public class InviteeDao implements com.bridalix.survey.persistence.InviteeStore
{	
	/**
	 * Shared by every method for debug output and for warnings when closing a ResultSet, statement
	 * or connection fails; those close failures are logged and never rethrown to the caller.
	 */
	protected static Logger log = 
		Logger.getLogger("com.bridalix.survey.database.InviteeDB");				

	/**
	 *	Stores the given invitee.
     *
     *  @param invitee - the Invitee to be stored
     *  @param invitationId - invitation identifier
    */
	@Override
	public void create(Invitee invitee, long invitationId) 
		throws PersistenceException
	{		
		PreparedStatement	ps = null;
		Connection			connection = null;		
		
		try {
			// The new id is drawn on the same connection as the insert through
			// SequenceManager.nextIdWithConnection with the argument 35. It is written onto the
			// invitee before the insert so that storeAttributes and the caller both see it; if the
			// insert then fails, the object still carries that id.
			connection = ConnectionPool2.getConnection();
			long inviteeId = SequenceManager.nextIdWithConnection(connection, 35);
			invitee.setInviteeId(inviteeId);		
			
			// Parameter indexes 1 to 10 follow the column order of insertSql, so reordering either
			// side breaks the mapping.
			ps = connection.prepareStatement(insertSql);
			ps.setLong(1, inviteeId);
			ps.setString(2, invitee.getInviteeName());
			ps.setString(3, invitee.getInviteeEmail());		
			ps.setLong(4, invitee.getSentDate());
			ps.setString(5, invitee.getIdKey());
			ps.setInt(6, invitee.getReminderCount());
			ps.setInt(7, invitee.getStatus());
			ps.setLong(8, invitee.getRespondentId());
			ps.setLong(9, invitationId);	 
			// Concatenating the boolean with an empty string yields "true" or "false", the same
			// text update writes and the load methods parse back with Boolean.
			ps.setString(10, ""+invitee.getAttributesExist());
					
			// Exactly one row must be added; any other count is reported as PersistenceException
			// code 2, and no attributes are written.
			if (ps.executeUpdate() != 1) {
				throw new PersistenceException(2, "InviteeDB.create(): No row added for invitee " + invitee.getInviteeEmail() + 
					", invitation " + invitationId);		
			}			
			// Attribute rows are inserted only after the invitee row exists, on the same
			// connection, and they carry both the new invitee id and the given invitationId.
			if (invitee.getAttributesExist())
				storeAttributes(connection, invitee, invitationId);		
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.create(): " + ex.toString(), ps);
		} finally {			
			// Each resource is closed in its own try, so a failing statement close still lets the
			// connection be closed; every method below repeats this pattern.
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.create(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.create(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally
	}
	
	/**
	 *	Returns the respondent related to the given invitee.
	 *
	 *	@param	inviteeId	the invitee
	 *	@return Returns the respondent ID associated to the invitee, or zero.
	 */
	public long hasResponded(long inviteeId) 
		throws PersistenceException
	{		
		PreparedStatement	ps = null;
		ResultSet			rs = null;
		Connection			connection = null;		
		
		try {
			connection = ConnectionPool2.getConnection();
			
			ps = connection.prepareStatement(selectRespondentIdSql);
			ps.setLong(1, inviteeId);
			rs = ps.executeQuery();
			// Only the first row is read. A missing invitee gives 0, which is the same value the
			// response queries in this class treat as not responded.
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return 0L;					
			}
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.hasResponded(): " + ex.toString(), ps);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.hasResponded():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.hasResponded(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.hasResponded(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally
	}
	
	/**
	 *	Loads an invitee from the database.
	 * 
	 *	@param	inviteeId		the invitee to be loaded
	 *	@return Returns an invitee with the given identifier, or an invitee without
	 *			valid contents if the invitee with the given id is not found.
	*/
	@Override
	public Invitee load(long inviteeId)
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		ResultSet			rs = null;
		Connection			connection = null;
		Invitee invitee;
		boolean attrEx;		

		try {
			// The Invitee is built before the query so that a miss still returns a non-null
			// object; loadForSurvey returns null in the same situation instead.
			invitee = new Invitee();			
			connection = ConnectionPool2.getConnection();			
			
			ps = connection.prepareStatement(selectInviteeSql);
			ps.setLong(1, inviteeId);
			rs = ps.executeQuery();

			/* 	Set the inviteeId (even if the invitee would not be found): a 
				valid Invitee object always has the inviteeId set. */
			invitee.setInviteeId(inviteeId);

			// On a miss only the inviteeId is set, and the finally block still closes the result
			// set, statement and connection before the early return completes.
			if (!rs.next()) {
				log.warn("InviteeDB.load(): invitee with id " + inviteeId + " not found in the storage");	
				return invitee;
			}

			// Column indexes follow selectInviteeSql, which leaves out InviteeId, so InviteeName
			// is column 1 here but column 2 in the list queries.
			invitee.setInviteeName(rs.getString(1));
			invitee.setInviteeEmail(rs.getString(2));
			invitee.setSentDate(rs.getLong(3));
			invitee.setIdKey(rs.getString(4));
			invitee.setReminderCount(rs.getInt(5));
			invitee.setStatus(rs.getInt(6));
			invitee.setRespondentId(rs.getLong(7));
			invitee.setInvitationId(rs.getLong(8));
			// new Boolean(String) is true only for the text "true" in any letter case, so null or
			// any other stored value gives false and skips attribute loading.
			attrEx = new Boolean(rs.getString(9)).booleanValue();

			// Only the first matching row is used; a second match is logged but changes nothing.
			if (rs.next()) {
				log.warn("InviteeDB.load(): Multiple rows matching invitee " + inviteeId +	" found in the storage");
			}
			
			if (attrEx) {
				loadAttributes(connection, invitee);
			}

			// If the stored IdKey is null or empty, ensureIdKey generates one and persists it
			// through update, which takes a second pooled connection while this one is still held.
			ensureIdKey(invitee);
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.load(): " + ex.toString(), ps);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.load():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.load(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.load(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally
		
		return invitee;
	}
	
	/**
	 *	Loads an invitee from the database only if it belongs to the specified survey.
	 * 
	 *	@param	surveyId		the survey the invitee has to belong		
	 *	@param	inviteeId		the invitee to be loaded
	 *	@return Returns an invitee with the given identifier, or null if the invitee
	 *			with the given id is not found or if it does not belong to the
	 *			specified survey.
	*/
	public Invitee loadForSurvey(long surveyId, long inviteeId)
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		ResultSet			rs = null;
		Connection			connection = null;
		Invitee invitee;
		boolean attrEx;		

		try {
			invitee = new Invitee();			
			connection = ConnectionPool2.getConnection();			
			
			// The join through OPS_Invitation only matches when the invitee's invitation has the
			// given SurveyId, so an id from another survey returns null just like an unknown id.
			ps = connection.prepareStatement(selectInviteeBySurveySql);
			ps.setLong(1, inviteeId);
			ps.setLong(2, surveyId);
			rs = ps.executeQuery();

			if (!rs.next()) {
				log.debug("InviteeDB.load(): Invitee with id " + inviteeId +	" for survey " + surveyId +
					" not found in the storage.");	
				return null;
			}

			// The id is set only once a row is found, because the miss path above returns null
			// rather than a partly filled object.
			invitee.setInviteeId(inviteeId);
			invitee.setInviteeName(rs.getString(1));
			invitee.setInviteeEmail(rs.getString(2));
			invitee.setSentDate(rs.getLong(3));
			invitee.setIdKey(rs.getString(4));
			invitee.setReminderCount(rs.getInt(5));
			invitee.setStatus(rs.getInt(6));
			invitee.setRespondentId(rs.getLong(7));
			invitee.setInvitationId(rs.getLong(8));
			// Unlike load, this path does not call ensureIdKey, so an invitee stored without an
			// IdKey is returned without one.
			attrEx = new Boolean(rs.getString(9)).booleanValue();

			if (rs.next()) {
				log.warn("InviteeDB.load(): Multiple rows matching invitee " + inviteeId +	" found in the storage");
			}
			
			if (attrEx) {
				loadAttributes(connection, invitee);
			}
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.load(): " + ex.toString(), ps);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.load():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.load(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.load(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally
		
		return invitee;
	}


	/**
	 *	Counts invitees of an invitation which have not been sent out.
	 * 
	 *	@param	invitationId	the invitation.	
	 *	@return Returns the number found.
	 */
	public long countUnsent(long invitationId) 
		throws PersistenceException
	{
		try {
			// Counts invitees of the invitation with RespondentId 0, SentDate at or below zero and
			// Status below 5, with 0 passed as the default; the connection argument given is null.
			return DatabaseUtils.queryLongOrDefault(null,countUnsentSql,invitationId,0);
		} catch (SQLException e) {
			throw new PersistenceException("InviteeDB.getInvitationInvitees(): " + Utilities.getStackTraceAsString(e), null);
		}
	}	
	
	/**
	 *	Returns a list containing all the invitees of an invitation. 
	 *
	 *	@param	invitationId	the invitation identifier.	
	 *	@return	Returns the list of Invitee objects.
	 */
	@Override
	public ArrayList loadInvitationInvitees(long invitationId)
		throws PersistenceException
	{
		// Delegates to loadInviteeList with the unfiltered select ordered by e-mail, so every
		// invitee of the invitation is loaded together with its attributes.
		return loadInviteeList(invitationId, selectInvitationInviteesSql);
	}

	/**
	 *	Returns a list of invitees for an invitation that need a reminder.
	 *	Respondents are included if includeResponded is set to true.
	 *
	 *	@param	invitationId	the invitation identifier.
	  *  @param  includeResponded   set to true if respondents which have not completed the 
  	 *                             survey will be included in the list.
	 *	@return	Returns an array of invitees (LongList) that need a reminder.
	 */
	public LongList getReminderInviteeIds(long invitationId, int maxReminders, boolean includeResponded)
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		ResultSet			rs = null;
		Connection			connection = null;
		LongList			ids = new LongList();

		try {
			connection = ConnectionPool2.getConnection();

			// First pass: invitees with RespondentId 0, Status below 5 and ReminderCount at most
			// maxReminders. For example, with maxReminders 2, invitees holding counts 0, 1 and 2
			// are included and one with 3 is not.
			ps = connection.prepareStatement(selectReminderIdsSql);
			ps.setLong(1, invitationId); // invitationId
			// The int limit is widened to long for the ReminderCount comparison.
			ps.setLong(2, maxReminders); // reminderCount
			rs = ps.executeQuery();
			
			while (rs.next()) {
				ids.add( new Long(rs.getLong(1)) );
			}
			
			// The second pass runs only when requested. It appends invitees whose respondent row
			// has CompletedDate 0 under the same reminder and status limits, after the first
			// pass's ids rather than merged into their e-mail order.
			if (includeResponded) {
				// The first ResultSet and statement are closed before the variables are
				// reassigned, because the finally block can only close the objects the variables
				// hold at the end.
				rs.close();
				ps.close();
				ps = connection.prepareStatement(selectReminderRespondentIdsSql);
				ps.setLong(1, invitationId); // invitationId
				ps.setLong(2, maxReminders); // reminderCount
				rs = ps.executeQuery();
				while (rs.next()) {
					ids.add( new Long(rs.getLong(1)) );
				}	
			}
				
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.getInvitationInviteeIds(): " + ex.toString(), ps);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInvitationInviteeIds():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInvitationInviteeIds(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInvitationInviteeIds(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally
		
		return ids;		
	
	}
	
	/**
	 *	Returns the ids of invitees of an invitation which have not responded. 
	 *
	 *	@param	invitationId	the invitation identifier.	
	 *	@return	Returns the list of invitee ids.
	 */
	public LongList getReminderCandidateIds(long invitationId, int reminderCount)
		throws PersistenceException
	{
		// Runs getReminderInviteeIds without its second pass, so only invitees whose RespondentId
		// is 0 are returned.
		return getReminderInviteeIds(invitationId, reminderCount, false);
	}	
	

	/**
	 *	Deletes the given invitee.
	 *	
	 *	@param inviteeId the invitee to be deleted.
	*/	
	@Override
	public void delete(long inviteeId) 
		throws PersistenceException
	{	
		Connection			connection = null;

		try {
			connection = ConnectionPool2.getConnection();			
			// Attribute rows are removed first and then the invitee row, both on one connection.
			// With this order an invitee row is never gone while its attribute rows remain, but if
			// the second step fails, the invitee is left without its attributes.
			DatabaseUtils.updateForId(connection, deleteAttributesByInviteeSql, inviteeId);
			DatabaseUtils.updateForId(connection, deleteInviteeSql, inviteeId);
		} catch (SQLException ex) {					
			throw new PersistenceException("InviteeDB.delete(): " + ex.toString(), null);		
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.delete(): Cannot close Connection\n: " + e.getMessage());
				}
			}			
		}	 //finally
	}

	/**
	 *	Deletes all invitees in an invitation.
	 *	
	 *	@param invitationId the invitation.
	*/	
	@Override
	public void deleteAll(long invitationId) 
		throws PersistenceException
	{		
		Connection			connection = null;
		
		try {
			// Uses the same two-step order as delete, keyed by InvitationId, which attribute rows
			// also carry because storeAttributes writes it into every row.
			connection = ConnectionPool2.getConnection();
				
			// delete all invitee attributes
			DatabaseUtils.updateForId(connection, deleteAttributesByInvitationSql, invitationId);				
			// delete all invitees
			DatabaseUtils.updateForId(connection, deleteInvitationInviteesSql, invitationId);
		
		} catch (SQLException ex) {					
			throw new PersistenceException("InviteeDB.deleteAll(): " + ex.toString(), null);		
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.deleteAll(): Cannot close Connection\n: " + e.getMessage());
				}
			}			
		}	 //finally
	}	
	
	/**
	 *	Updates the given invitee.
	 *
	 *	@param invitee the Invitee object containing the updated data.
	 */
	@Override
	public void update(Invitee invitee) 
		throws PersistenceException
	{		
		PreparedStatement 	ps = null;
		Connection			connection = null;

		try {
			connection = ConnectionPool2.getConnection();
			// Parameters 1 to 8 are the SET columns in updateInviteeSql order, and 9 is the WHERE
			// key. InvitationId is not among them, so update never moves an invitee to another
			// invitation.
			ps = connection.prepareStatement(updateInviteeSql);
			ps.setString(1, invitee.getInviteeName());
			ps.setString(2, invitee.getInviteeEmail());
			ps.setLong(3, invitee.getSentDate());
			ps.setString(4, invitee.getIdKey());
			ps.setInt(5, invitee.getReminderCount());
			ps.setInt(6, invitee.getStatus());
			ps.setLong(7, invitee.getRespondentId());
			
			if (invitee.getAttributesExist()) {
				ps.setString(8, "true");
			} else {
				ps.setString(8, "false");
			}
			ps.setLong(9, invitee.getInviteeId());
	
			int count = ps.executeUpdate();

			// A row count other than one is only logged and never thrown, and the attribute
			// rewrite below runs regardless of the count.
			if (count < 1) {
				log.warn("InviteeDB.update(): no rows updated for invitee " + invitee.getInviteeId());
			} else if (count > 1) {
				log.warn("InviteeDB.update(): multiple rows updated for invitee " + invitee.getInviteeId());
			}
				
			// Attributes are replaced, not merged: every stored row for the invitee is deleted and
			// the current map is reinserted, so a key removed from the Invitee also disappears
			// from storage. The reinserted rows take their InvitationId from the invitee, which
			// every load method in this class sets.
			DatabaseUtils.updateForId(connection, deleteAttributesByInviteeSql, invitee.getInviteeId());
			if (invitee.getAttributesExist()) {
				storeAttributes(connection, invitee, invitee.getInvitationId());			
			}			

		} catch (SQLException ex) {					
			throw new PersistenceException("InviteeDB.update(): " + ex.toString(), ps);		
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.update(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.update(): Cannot close Connectopn\n: " + e.getMessage());
				}
			}			
		}	 //finally
	}

	/**
	 *	Loads a list of invitees from the database.
	 *
	 *	@param	invitationId	the invitation
  	 * 	@param	fromRow			the first row from which to start retrieving invitees (starting from 1).
  	 * 	@param	range			the max number of invitees within the range.	 
	 *	@return Returns a list with invitees matching the request.
	*/
	@Override
	public ArrayList loadList(long invitationId, int fromRow, int range)
		throws PersistenceException
	{
		// range also serves as the initial capacity, so a negative range makes the ArrayList
		// constructor throw IllegalArgumentException before any connection is taken.
		ArrayList           inviteeList = new ArrayList(range);
		LimitedSelect		ps = null;
		LimitedResultSet    rs = null;	
		Connection			connection = null;
		Invitee				invitee;
		boolean				attrEx;	

		try {
			connection = ConnectionPool2.getConnection();
			// LimitedSelect wraps the ordinary invitee select and limits it to range rows starting
			// at the 1-based fromRow. It must be prepared on the connection before its parameter
			// is set and the query runs. For example, fromRow 21 with range 20 asks for the third
			// page of twenty.
			ps = new LimitedSelect(
				selectInvitationInviteesSql, fromRow, range);
			ps.prepare(connection);
			ps.setLongParameter(1, invitationId);
			rs = ps.executeQuery(connection);

			// Column indexes follow selectInvitationInviteesSql, where InviteeId is column 1 and
			// the AttributesExist text is column 9.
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
				invitee.setInvitationId(invitationId);
				attrEx = new Boolean(rs.getString(9)).booleanValue();				
				if (attrEx) {
					// Attributes are read with a separate statement on the same connection while
					// this result set is still open.
					loadAttributes(connection, invitee);
				}
				// Column 10 is R.CompletedDate from the outer join. For an invitee without a
				// respondent row it is SQL NULL, which getLong reads as 0, and that value is what
				// setInviteeListId receives.
				invitee.setInviteeListId(rs.getLong(10));
				// ensureIdKey may call update for this invitee, which uses another pooled
				// connection while this one is still in use.
				ensureIdKey(invitee);
				
				inviteeList.add(invitee);
				
			} // while
			
		} catch (SQLException ex) {			
			throw new PersistenceException("InviteeDB.loadList(): " + ex.toString(), null);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.loadList():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.loadList():Cannot close PreparedStatement\n"+ e.getMessage());
				}
			}
			if (connection != null) {
				try {					
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.loadList():Cannot close Connection\n"+ e.getMessage());
				}
			}
		}

		return inviteeList;
	}

	/**
	 *	Loads a list of invitees from the database based on specific criteria.
	 *
	 * 	@param	criteria			the search criteria.
	 *	@return Returns a list with invitees matching the request.
	*/
	public ArrayList getInvitees(InviteeFilter criteria)
		throws PersistenceException
	{
		ArrayList           inviteeList = new ArrayList(criteria.getRange());
		LimitedSelect		ps = null;
		LimitedResultSet    rs = null;	
		Connection			connection = null;
		Invitee				invitee;
		boolean				attrEx;	
		// The query is built before any connection is taken, so the same text is logged and
		// executed.
		String 				querySql = buildInviteeSql(criteria, false);

		if (log.isDebugEnabled()) {
			log.debug("InviteeDB.getInvitees(): using Sql:\n " + querySql);	
		}
		

		try {
			connection = ConnectionPool2.getConnection();
			// Only the invitation id is bound. The name and e-mail filters are already embedded in
			// querySql as escaped literals, so the single placeholder stays parameter 1.
			ps = new LimitedSelect(querySql, criteria.getFromRow(), criteria.getRange());
			ps.prepare(connection);
			ps.setLongParameter(1, criteria.getInvitationId());
			rs = ps.executeQuery(connection);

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
				attrEx = new Boolean(rs.getString(9)).booleanValue();	
				// The invitation id comes from the criteria, not from a column, because the select
				// list does not include InvitationId.
				invitee.setInvitationId(criteria.getInvitationId());					
				if (attrEx) {
					loadAttributes(connection, invitee);
				}
				invitee.setInviteeListId(rs.getLong(10));
				ensureIdKey(invitee);
				
				inviteeList.add(invitee);
				
			} // while
			
		} catch (SQLException ex) {			
			throw new PersistenceException("InviteeDB.getInvitees(): " + ex.toString(), null);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInvitees():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInvitees():Cannot close PreparedStatement\n"+ e.getMessage());
				}
			}
			if (connection != null) {
				try {					
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInvitees():Cannot close Connection\n"+ e.getMessage());
				}
			}
		}

		return inviteeList;
	}

	
	/*
	 * 	Constructs a sql statement according to the search criteria.
	 */
	private String buildInviteeSql(InviteeFilter criteria, boolean isCountOnly)
	{
		// Splitting at " WHERE " relies on each template holding that keyword exactly once. tmp[0]
		// is then the SELECT and FROM part, and tmp[1] is the invitation condition plus any ORDER
		// BY.
		String   				tmp[] = (isCountOnly ? 
									countInvitationInviteesSql :
									selectInvitationInviteesSql
								).split(" WHERE ");
								
		// hasFilter records whether a clause has already been appended, so each later clause is
		// prefixed with AND.
		boolean 				hasFilter = false; 
		StringBuffer			b = new StringBuffer();
		
		if (!Utilities.isNullOrEmpty(criteria.getName())) {
			// The name is matched anywhere in InviteeName after escapeSql doubles its quotes; the
			// e-mail filter below works the same way on InviteeEmail.
			b.append(" I.InviteeName LIKE '%" + escapeSql(criteria.getName()) + "%' ");
			hasFilter = true;
		}
		if (!Utilities.isNullOrEmpty(criteria.getEmail())) {
			b.append(hasFilter? " AND " : "");
			b.append(" I.InviteeEmail LIKE '%" + escapeSql(criteria.getEmail()) + "%' ");
			hasFilter = true;
		}
		// Responded means a respondent row whose id is above zero or equal to -1. The templates
		// join OPS_Respondent as R, so these clauses test R rather than I.
		if (criteria.isRespondedOnly()) {
			b.append(hasFilter? " AND " : "");
			b.append(" (0 < R.RespondentId OR R.RespondentId = -1) ");
			hasFilter = true;			
		}
		// Not responded covers a zero id and the NULL the outer join yields when no respondent row
		// matches. If both flags are set, both clauses are joined with AND.
		if (criteria.isNotRespondedOnly()) {
			b.append(hasFilter? " AND " : "");	
			b.append(" (R.RespondentId = 0 OR R.RespondentId IS NULL) ");		 
			hasFilter = true;			
		}		
		// Filters are placed before the original condition, so the invitation placeholder stays
		// the only parameter. Example: name Ann with respondedOnly gives "... WHERE  I.InviteeName
		// LIKE '%Ann%'  AND  (0 < R.RespondentId OR R.RespondentId = -1)  AND I.InvitationId = ?
		// ORDER BY I.InviteeEmail".
		return tmp[0] + " WHERE " + (hasFilter ? b.toString() + " AND " : "") + 
			 tmp[1];
	}	

	/*
	 *	Doubles single quotes so the value can be placed inside a SQL string literal.
	 */
	private static String escapeSql(String value)
	{
		// Example: O'Neil becomes O''Neil, which the database reads back as the original text
		// inside a quoted literal. A null value throws NullPointerException from String.replace.
		return value.replace("'", "''");
	}

	/*
	 *	Converts a comma separated list of statuses into a list of integers for an IN clause.
	 */
	private static String statusList(String status)
		throws PersistenceException
	{
		StringBuffer	b = new StringBuffer();
		// Each comma-separated piece is trimmed and parsed, so only digits, minus signs and commas
		// reach the output, and empty pieces are skipped. Example: " 1, 3,,4" becomes "1,3,4".
		String[]		parts = status.split(",");
		for (int i = 0; i < parts.length; i++) {
			String s = parts[i].trim();
			if (s.length() == 0) {
				continue;
			}
			try {
				int value = Integer.parseInt(s);
				// Reappending the parsed int rather than the raw text normalises forms such as 07
				// to 7.
				b.append(b.length() > 0 ? "," : "").append(value);
			} catch (NumberFormatException e) {
				// A piece that is not an integer, such as "x", aborts with PersistenceException
				// code 2 before any statement is prepared.
				throw new PersistenceException(2, "InviteeDB: invalid status '" + s + "'");
			}
		}
		// Input with no numbers, such as "" or ",", returns an empty string.
		return b.toString();
	}
	
	/**
	 *	Returns the number of invitees in an survey.
	 *
	 *	@param	surveyId	    the survey
	 *	@return Returns the number of invitees.
	 */
	public long getSurveyInviteeCount(long surveyId) 
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		ResultSet			rs = null;
		Connection			connection = null;		
		
		try {
			connection = ConnectionPool2.getConnection();

			// Counts invitees across every invitation of the survey by joining on InvitationId. A
			// COUNT(*) without GROUP BY always returns exactly one row, so the result of next() is
			// not examined.
			ps = connection.prepareStatement(countSurveyInviteesSql);
			ps.setLong(1, surveyId);			
			rs = ps.executeQuery();

			rs.next();
			return rs.getLong(1);			
			
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.getSurveyInviteeCount(): " + ex.toString(), ps);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getSurveyInviteeCount():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getSurveyInviteeCount(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getSurveyInviteeCount(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally
	}	
		
	/**
	 *	Returns the number of invitees in an survey that have responded.
	 *
	 *	@param	surveyId	    the survey
	 *	@return Returns the number of invitees that have responded.
	 */
	public long getSurveyRespondedInviteeCount(long surveyId) 
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		ResultSet			rs = null;
		Connection			connection = null;		
		
		try {
			connection = ConnectionPool2.getConnection();

			// Uses the same survey join with the responded rule: RespondentId above zero or equal
			// to -1.
			ps = connection.prepareStatement(countSurveyRespondedInviteesSql);
			ps.setLong(1, surveyId);			
			rs = ps.executeQuery();

			rs.next();
			return rs.getLong(1);			
			
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.getSurveyInviteeCount(): " + ex.toString(), ps);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getSurveyInviteeCount():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getSurveyInviteeCount(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getSurveyInviteeCount(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally
	}
			
	/**
	 *	Determines if an invitee with the given email address is already invited to the
	 *	given invitation.
	 *
	 *	@param	invitationId	the invitation to which the invitee would belong
	 *	@param	email	the email address under search
	 *	@return Returns true if an invitee already exists, or false otherwise.
	 */
	public boolean inviteeExists(long invitationId, String email) 
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		ResultSet			rs = null;
		Connection			connection = null;		
		
		try {
			connection = ConnectionPool2.getConnection();

			// The e-mail is compared as passed, with no trimming or case folding in this code, and
			// only within the one invitation.
			ps = connection.prepareStatement(countInvitationInviteeSql);
			ps.setLong(1, invitationId);
			ps.setString(2, email);
			rs = ps.executeQuery();

			if (rs.next()) {		
				// Any count above zero means a duplicate exists, so two existing rows with the
				// same address still give true.
				return rs.getLong(1) > 0;
			} else {
				return false;
			}
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.inviteeExists(): " + ex.toString(), ps);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.inviteeExists():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.inviteeExists(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.inviteeExists(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally
	}

	/**
	 *	Returns the inviteeIds of invitees in an invitation.
	 *
	 *	@param	invitationId	the invitation.	
	 *	@return	Returns an array of invitee ids.
	 */
	public long[] getInviteeIds(long invitationId) 
		throws PersistenceException
	{
		try {
			// DatabaseUtils.queryLongArray receives a count query and a select query for the same
			// invitation; the select orders ids by e-mail, and the connection argument given is
			// null.
			return DatabaseUtils.queryLongArray(null,countInvitationInviteesSql,selectInviteeIdsSql, invitationId);
		} catch (SQLException e) {
			throw new PersistenceException(2, "InviteeDB.getInviteeIds(): " + Utilities.getStackTraceAsString(e));			
		}
	}
	
	/**
	 *	Returns the inviteeIds of invitees in an invitation.
	 *
	 *	@param	invitationId	the invitation.	
	 *	@param  status			comma sep list of required statuses
	 *	@return	Returns an array of invitee ids.
	 */
	public long[] getInviteeIdsByStatus(long invitationId, String status) 
		throws PersistenceException
	{		
		PreparedStatement	ps = null;
		ResultSet			rs = null;
		Connection			connection = null;
		int					i, n;
		String				query;
		long[]				statusIds;

		try {
			// replaceAll treats the placeholder as a regular expression and the list as
			// replacement text. _IN_STATUS_ has no metacharacters, and statusList emits no $ or
			// backslash, so both are taken literally.
			query = selectInviteeIdsByStatusSql.replaceAll(statusPlaceholder, statusList(status)); 
			// The array is sized by getInviteeCountByStatus over the same statuses before this
			// method takes its connection, so an invalid status fails before any connection is
			// opened here.
			statusIds = new long[getInviteeCountByStatus(invitationId, status)];			
			connection = ConnectionPool2.getConnection();
			ps = connection.prepareStatement(query);
			ps.setLong(1, invitationId);
			rs = ps.executeQuery();
			i = 0;
			n = statusIds.length;
			// Filling stops as soon as the array is full. Example: with a count of 3 and 4
			// matching rows, the first 3 in e-mail order are kept; with a count of 3 and only 2
			// rows, the last slot keeps Java's default of 0.
			while(rs.next()) {				
				statusIds[i] = rs.getLong(1);											
				if (++i >= n) {
					break;
				}
					
			}
			return statusIds;
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.getInviteeIds(): " + ex.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInviteeIds(): Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInviteeIds():  Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInviteeIds():  Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally
	}

	/**
	 *	Returns the inviteeIds of invitees in an invitation filtered by IsResponded.
	 *
	 *	@param	invitationId	the invitation.	
	 *	@param  responded           set to true for responded, false for not responded
	 *	@return	Returns an array of invitee ids.
	 */
	public long[] getInviteeIdsByResponse(long invitationId, boolean responded)
		throws PersistenceException
	{
		// Passes includeCompleted as false, so the not responded branch returns only ids whose
		// RespondentId is exactly 0.
		return getInviteeIdsFiltered(invitationId, responded, false);
	}

	/**     
	 *	Returns the inviteeIds of invitees in an invitation filtered by response and completed status.
	 *
	 *	@param	invitationId            the invitation.	
	 *	@param  responded               set to true for responded, false for not responded
	  *  @param  includeCompleted   set to true if respondents which have not completed the 
  	 *                             survey will be included in the list.
	 *	@return	Returns an array of invitee ids.
	 */
	public long[] getInviteeIdsFiltered(long invitationId, boolean responded, boolean includeCompleted)
		throws PersistenceException
	{	
		try {
			long[] tmplIds;

			// Responded ids come from a single query, and includeCompleted is ignored in this
			// branch.
			if (responded) {
				return DatabaseUtils.queryLongArray(null,
					countRespondedSql,selectInviteeIdsRespondedSql, invitationId);
			}
			// not responded
			long[] ids = DatabaseUtils.queryLongArray(null,
				countNotRespondedSql,selectInviteeIdsNotRespondedSql, invitationId);				
			// Not responded means RespondentId is 0. With includeCompleted, ids of invitees whose
			// respondent row has CompletedDate 0 are combined with them through
			// MiscUtils.concatLongs.
			if (includeCompleted) {
				// add invitees whose response is not completed
				tmplIds = DatabaseUtils.queryLongArray(null,
				countCompletedRespondentsSql,
				selectRespondedIdsSql, invitationId);				
				ids = MiscUtils.concatLongs(ids, tmplIds);
			}
			return ids;				
		} catch (SQLException e) {
			throw new PersistenceException(2, "InviteeDB.getInviteeIdsByResponse(): " + Utilities.getStackTraceAsString(e));			
		}
	}
		
	/**
	 *	Returns a list of unique attribute names used by invitees in an 
	 *	invitation.
	 *
	 *	@param	invitationId	the invitation.
	 *	@return A list of unique StringList containing attribute names. The list may be empty.
	 */
	public StringList getAttributeNames(long invitationId)	
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		Connection			connection = null;

		try {
			connection = ConnectionPool2.getConnection();
		
			ps = connection.prepareStatement(selectAttributeNamesSql);
			ps.setLong(1, invitationId);			
			// queryStringList executes and closes ps itself, so this method's finally only closes
			// the connection.
			return queryStringList(ps);
		} catch (SQLException ex) {			
			throw new PersistenceException("InviteeDB.getAttributeNames(): " + ex.toString(), ps);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getAttributeNames(): Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}

	/**
	 *	Returns a list of unique inviteee attribute names for invitees by invitation and status.
	 * 
	 *	@param	invitationId	the invitation.
	 *  @param  status          comma sep list of statuses
	 *	@return Returns a StringList containing unique attributes of invitees. 
	 */
	public StringList getAttributeNamesByStatus(long invitationId, String status)
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		Connection			connection = null;
		
		try {			
			connection = ConnectionPool2.getConnection();
			// The status list is validated and spliced in as in getInviteeIdsByStatus. An invalid
			// status raises PersistenceException after the connection is taken, and the finally
			// block still closes it.
			ps = connection.prepareStatement(selectAttributeNamesByStatusSql.replaceAll(statusPlaceholder, statusList(status)));
            ps.setLong(1, invitationId);
            return queryStringList(ps);
		} catch (SQLException e) {
            throw new PersistenceException("InviteeDB.getInviteeAttributes(): " + e.toString(), ps);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getInviteeAttributes(): Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}

	/**
	 *	Returns a list of unique inviteee attribute names for invitees by invitation and response state.
	 * 
	 *	@param	invitationId	the invitation.
	 *  @param  responded           if true get responded, otherwise get not responded
	 *	@return Returns a StringList containing unique attributes of invitees. 
	 */
	public StringList getAttributeNamesByResponded(long invitationId, boolean responded)
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		Connection			connection = null;
		
		try {			
			connection = ConnectionPool2.getConnection();
			
			// Chooses between the responded rule (RespondentId above zero or -1) and the not
			// responded rule (RespondentId exactly 0). These queries do not join OPS_Respondent,
			// so they test the invitee's own column.
			if (responded) {
				ps = connection.prepareStatement(selectAttributeNamesRespondedSql);
			} else {
				ps = connection.prepareStatement(selectAttributeNamesNotRespondedSql);
			}
            ps.setLong(1, invitationId);
            return queryStringList(ps);
		} catch (SQLException e) {
            throw new PersistenceException("InviteeDB.getAttributeNamesByResponded(): " + e.toString(), ps);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getAttributeNamesByResponded(): Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}
	
	/**
	 *	Returns a count of invitees in an invitation.
	 * 
	 *	@param invitationId the invitation we are searching invitees for
	 *	@return Returns a count of invitees for the invitation
	*/		
	@Override
	public int getInviteeCount(long invitationId)
		throws PersistenceException
	{	
		PreparedStatement	ps = null;
		Connection			connection = null;

		try {
			// This is the same query text buildInviteeSql produces for a count with no filters, so
			// this total agrees with countInvitees on an empty filter. The connection passed is
			// the null local.
			return DatabaseUtils.queryIntForId(connection, countInvitationInviteesSql, 
				invitationId);				
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.getInviteeCount(): " + ex.toString(), ps);
		}
	}

	/**
	 *	Returns the number of invitees matching the search criteria.
	 *
	 * 	@param	criteria			the search criteria.
	 *	@return Returns the number of matching invitees.
	 */
	public long countInvitees(InviteeFilter criteria)
		throws PersistenceException
	{	
		// Builds the count variant of the filtered query, which shares the FROM clause and the
		// join of the list query, so its total matches the rows getInvitees pages through.
		String				querySql = buildInviteeSql(criteria, true);
		PreparedStatement	ps = null;
		Connection			connection = null;
		long 				count = 0;

		if (log.isDebugEnabled()) {
				log.debug("InviteeDB.getInvitees(): using Sql:\n " + querySql);	
		}		

		try {					
			// count holds the default of 0 handed to queryLongOrDefault.
			return DatabaseUtils.queryLongOrDefault(connection, querySql, 
				criteria.getInvitationId(), count);				
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.getInviteeCount(): " + ex.toString(), ps);
		}
	}

	/**
	 *	Returns a count of invitees by invitation and status.
	 * 
	 *	@param	invitationId	the invitation.
	 *  @param  status          comma sep list of statuses
	 *	@return Returns the number of invitees with one of the statuses. 
	 */
	public int getInviteeCountByStatus(long invitationId, String status)
		throws PersistenceException
	{
		try {
			// The status list is spliced in as in getInviteeIdsByStatus; this count is what sizes
			// that method's result array.
			return DatabaseUtils.queryIntForId(null, 
				countInviteesByStatusSql.replaceAll(statusPlaceholder, statusList(status)) , invitationId);
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.getInviteeCountByStatus(): " + ex.toString(), null);
		}
	}
	
	/**
	 *	Returns a count of invitees by invitation and response state.
	 * 
	 *	@param	invitationId	the invitation.
	 *  @param  responded           if true get responded, otherwise get not responded
	 *	@return Returns the number of invitees in the given response state. 
	 */
	public int getInviteeCountByResponse(long invitationId, boolean responded)
		throws PersistenceException
	{
		try {
			// Uses the same responded and not responded rules as getInviteeIdsFiltered, so these
			// counts match the lengths of its two basic result sets.
			if (responded) {
				return DatabaseUtils.queryIntForId(null, 
					countRespondedSql, invitationId);	
			}
			// not responded
			return DatabaseUtils.queryIntForId(null, 
				countNotRespondedSql, invitationId);				
			
		} catch (SQLException e) {
			throw new PersistenceException(2, "InviteeDB.getInviteeCountByResponse(): " + Utilities.getStackTraceAsString(e));			
		}
	}	
	
	/*
	 *	Retrieves a list of Invitee objects based on the given SELECT statement and invitationId.
     *  The invitees are sorted by InviteeEmail.
	 */
	private ArrayList loadInviteeList(long invitationId, String selectStmt)
       throws PersistenceException
	{
		PreparedStatement	ps = null;
		ResultSet			rs = null;		
		Connection			connection = null;
		ArrayList           inviteeList = new ArrayList();
       	Invitee				invitee;
		boolean				attrEx;	

		try {
			invitee = null;
			connection = ConnectionPool2.getConnection();
			ps = connection.prepareStatement(selectStmt);
			ps.setLong(1, invitationId);
			rs = ps.executeQuery();

			while (rs.next())
			{
				// The mapping follows selectInvitationInviteesSql's column order, the same as
				// loadList, but column 10 is not read here.
				invitee = new Invitee();
				invitee.setInviteeId(rs.getLong(1));
				invitee.setInviteeName(rs.getString(2));
				invitee.setInviteeEmail(rs.getString(3));
				invitee.setSentDate(rs.getLong(4));
				invitee.setIdKey(rs.getString(5));
				invitee.setReminderCount(rs.getInt(6));
				invitee.setStatus(rs.getInt(7));
				invitee.setRespondentId(rs.getLong(8));
				invitee.setInvitationId(invitationId);				
				attrEx = new Boolean(rs.getString(9)).booleanValue();				
				if (attrEx) {
					loadAttributes(connection, invitee);
				}				
				// The invitee is added before ensureIdKey runs. The list holds the same object, so
				// a key generated there is visible in the returned list.
				inviteeList.add(invitee);
				ensureIdKey(invitee);
			}
		} catch (SQLException ex) {
			throw new PersistenceException("InviteeDB.loadInviteeList(): " + ex.toString(), ps);
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.loadInviteeList():Cannot close ResultSet\n"+ e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.loadInviteeList(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("InviteeDB.loadInviteeList(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		} //finally

		return inviteeList;
	}

	
	/* 
	 *	Loads the attributes for invitee
	*/
	private void loadAttributes(Connection connection, Invitee invitee) 
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		ResultSet			rs = null;		
		
		try {		
		
			// Runs on the caller's connection and closes only its own result set and statement,
			// leaving the connection to the caller.
			ps = connection.prepareStatement(selectAttributesSql);
			ps.setLong(1, invitee.getInviteeId());
			rs = ps.executeQuery();
			
			while (rs.next()) {
				// Column 1, InviteeAttributeId, is selected but not read. Pairs arrive ordered by
				// AttributeName.
				invitee.setAttribute(rs.getString(2), rs.getString(3));			
			}
									
		} catch (SQLException e) {		
			throw new PersistenceException("InviteeDB.loadSurveyAttributes(): " + e.toString(), ps);										  		
		} finally {			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.loadAttributes(): Cannot close ResultSet\n: " + e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.loadAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
		} //finally		
	}
	

	/* 
	 *	Stores attributes for an invitee
	*/	
	private void storeAttributes(Connection connection, 
								Invitee invitee, 
								long invitationId)
		throws PersistenceException
	{
		PreparedStatement	ps = null;
		// c holds the key being written so that the error message can name the attribute that
		// failed; it stays empty if the failure comes before the first key.
		String				c = "";
		
		try {												
			HashMap attributeMap = invitee.getAttributes();		
			// A null or empty map writes nothing, so an invitee flagged with attributes but
			// holding none adds no rows.
			if (attributeMap != null && attributeMap.size() > 0) {						
				Iterator	iterator = attributeMap.keySet().iterator();
				String 		value;
				while (iterator.hasNext()) {
					// Keys and values are cast to String, so a non-String entry throws
					// ClassCastException, which the SQLException handler does not catch.
					c = (String) iterator.next();
					value = (String) attributeMap.get(c);
					// A new statement is prepared for each attribute, so the previous one is
					// closed first; the last one is closed in finally.
					if (ps != null)
						ps.close();
					ps = connection.prepareStatement(insertAttributeSql);
                    // Each attribute row gets its own id from SequenceManager on the same
                    // connection, called with the argument 53.
                    ps.setLong(1, SequenceManager.nextIdWithConnection(connection, 53));
					ps.setString(2, c);
					ps.setString(3, value);
					ps.setLong(4, invitee.getInviteeId());
					ps.setLong(5, invitationId);
					ps.execute();
				} //while
			} // if
		} catch (SQLException e) {		
			throw new PersistenceException("InviteeDB.storeAttributes(): attempted to store attribute '" + c +
				"' for invitee " + invitee.getInviteeId() + ", invitation " + invitationId + ". " + e.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("respondent.storeAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}			
		}
	} //storeAttributes
      

	/*
	 *	Executes the given statement and returns the results 
     *  in a StringList. The query should contain a SELECT
     *  statement with one field.
	 */
	private StringList queryStringList(PreparedStatement ps) 
		throws PersistenceException
	{
		StringList	list = new StringList();
        ResultSet	rs = null;		

		try {
			// Takes ownership of the prepared statement: the result set and ps are both closed
			// here, and callers close only their connection.
			rs = ps.executeQuery();
			while (rs.next()) {
				// Rows are added as returned. The callers' queries use SELECT DISTINCT, which is
				// what keeps names unique.
				list.add(rs.getString(1));
			}
			return list;			
		} catch (SQLException ex) {			
			throw new PersistenceException("InviteeDB.getAttributeNames(): " + ex.toString(), ps);
		} finally {	
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getAttributeNames(): Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeDB.getAttributeNames(): Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
		}
	}
	
	/*
	 *	For ensuring Invitee Ids for an existing invitee.
	 *  The idKey is used for checking if the invitation is
	 *  already responded to.
	 */
	private void ensureIdKey(Invitee invitee) 
		throws PersistenceException
	{
		// Only a null or empty key triggers generation. The new key is written back at once
		// through update, which also deletes and rewrites the invitee's attribute rows.
		if (Utilities.isNullOrEmpty(invitee.getIdKey())) {
			invitee.generateIdKey();
			update(invitee);
		}		
	}

/**
 * The column order here is the parameter order create binds, from 1 to 10.
 */
private static final String	insertSql = 
	"INSERT INTO OPS_Invitee (InviteeId, InviteeName, InviteeEmail, SentDate, IdKey, ReminderCount, Status, RespondentId, InvitationId, AttributesExist) " +
	"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";	

/**
 * InviteeId is left out of the select list because it is the lookup key, which shifts every column
 * index down by one compared with the list selects.
 */
private static final String selectInviteeSql = "SELECT InviteeName, InviteeEmail, SentDate, IdKey, ReminderCount, Status, RespondentId, InvitationId, AttributesExist " +
	"FROM OPS_Invitee WHERE InviteeId = ? ";

private static final String countInvitationInviteeSql = 
	"SELECT COUNT(*) FROM OPS_Invitee WHERE InvitationId = ? AND InviteeEmail = ?";

/**
 * Reads the same nine columns as selectInviteeSql in the same order, so loadForSurvey can map them
 * with the same indexes as load.
 */
private static final String selectInviteeBySurveySql = 
	"SELECT I.InviteeName, I.InviteeEmail, I.SentDate, I.IdKey, I.ReminderCount, I.Status, I.RespondentId, I.InvitationId, I.AttributesExist " + 
	"FROM OPS_Invitee I, OPS_Invitation Inv " +
	"WHERE I.InviteeId = ? AND I.InvitationId = Inv.InvitationId AND Inv.SurveyId = ? ";

private static final String selectRespondentIdSql = 
	"SELECT RespondentId FROM OPS_Invitee WHERE InviteeId = ? ";	

/**
 * Holds exactly one " WHERE ", which buildInviteeSql splits on, and lists columns in the order
 * loadList, getInvitees and loadInviteeList read them. The outer join keeps invitees with no
 * respondent row and supplies the R alias the filters test.
 */
private static final String selectInvitationInviteesSql =
	"SELECT I.InviteeId, I.InviteeName, I.InviteeEmail, I.SentDate, I.IdKey, I.ReminderCount, I.Status, I.RespondentId, I.AttributesExist, R.CompletedDate " +
	"FROM OPS_Invitee I left outer join OPS_Respondent R on I.RespondentId = R.RespondentId " +
	"WHERE I.InvitationId = ? " +
    "ORDER BY I.InviteeEmail";
   
/**
 * The Status below 5 rule and the ReminderCount upper bound are shared with
 * selectReminderRespondentIdsSql, so both reminder passes use the same limits.
 */
private static final String selectReminderIdsSql = 
	"SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? AND ReminderCount <= ? AND RespondentId = 0 AND Status < 5 " +
    "ORDER BY InviteeEmail ";

private static final String selectReminderRespondentIdsSql = 
	"SELECT DISTINCT InviteeId " +
	"FROM OPS_Respondent R, OPS_Invitee I " +
	"WHERE R.RespondentId = I.RespondentId AND R.CompletedDate = 0 AND I.InvitationId = ? AND I.ReminderCount <= ? AND Status < 5";
	
private static final String deleteInviteeSql =
	"DELETE FROM OPS_Invitee WHERE InviteeId = ? ";	

private static final String deleteInvitationInviteesSql =
	"DELETE FROM OPS_Invitee WHERE InvitationId = ? ";	

/**
 * Bind order is the eight SET values, then InviteeId as parameter 9.
 */
private static final String updateInviteeSql =
	"UPDATE OPS_Invitee " +
	"SET InviteeName = ?, InviteeEmail = ?, SentDate = ?, IdKey = ?, ReminderCount = ?, Status = ?, RespondentId = ?, AttributesExist = ? " +
	"WHERE InviteeId = ? ";

/**
 * Uses the same FROM clause and join as selectInvitationInviteesSql, so buildInviteeSql can add
 * its R filters to the count as well as to the list.
 */
private static final String countInvitationInviteesSql = 
	"SELECT Count(*) FROM OPS_Invitee I left outer join OPS_Respondent R on I.RespondentId = R.RespondentId " +
	"WHERE I.InvitationId = ? ";
    
private static final String countSurveyInviteesSql = 
	"SELECT Count(*) FROM OPS_Invitee I, OPS_Invitation INV " + 
	"WHERE INV.SurveyId = ? AND INV.InvitationId = I.InvitationId ";	
	
private static final String countSurveyRespondedInviteesSql = 
	"SELECT Count(*) FROM OPS_Invitee I, OPS_Invitation INV " + 
	"WHERE INV.SurveyId = ? AND INV.InvitationId = I.InvitationId AND (I.RespondentId > 0 OR I.RespondentId = -1) ";

private static final String insertAttributeSql = 
	"INSERT INTO OPS_InviteeAttribute (InviteeAttributeId, AttributeName, StringValue, InviteeId, InvitationId) VALUES\t(?, ?, ?, ?, ?) ";

private static final String selectAttributesSql = 
	"SELECT InviteeAttributeId, AttributeName, StringValue FROM\tOPS_InviteeAttribute WHERE \tInviteeId = ? ORDER BY AttributeName";

private static final String deleteAttributesByInviteeSql = 
	"DELETE FROM OPS_InviteeAttribute WHERE InviteeId = ? ";

private static final String deleteAttributesByInvitationSql = 
	"DELETE FROM OPS_InviteeAttribute WHERE InvitationId = ? ";
			
private static final String selectInviteeIdsSql = 
	"SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? ORDER BY InviteeEmail";	

/**
 * A literal marker replaced by statusList output in the three status templates; it must not appear
 * anywhere else in them.
 */
private static final String statusPlaceholder = "_IN_STATUS_";

private static final String selectInviteeIdsByStatusSql = 
	"SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? AND Status IN ( " + statusPlaceholder + " ) ORDER BY InviteeEmail";			

private static final String selectInviteeIdsRespondedSql =
	"SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? AND (RespondentId > 0 OR RespondentId = -1) ORDER BY InviteeEmail";

private static final String selectInviteeIdsNotRespondedSql = 
	"SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? AND RespondentId = 0 ORDER BY InviteeEmail";

/**
 * Selects invitees whose respondent row has CompletedDate 0. countCompletedRespondentsSql counts
 * the same condition, and the two are passed together to queryLongArray.
 */
private static final String selectRespondedIdsSql =			
	"SELECT DISTINCT InviteeId " +
	"FROM OPS_Respondent R, OPS_Invitee I " +
	"WHERE R.RespondentId = I.RespondentId AND R.CompletedDate = 0 AND I.InvitationId = ?";
		
private static final String countInviteesByStatusSql = 
	"SELECT Count(*) FROM OPS_Invitee WHERE InvitationId = ? AND Status IN (" + statusPlaceholder + ")";

private static final String countRespondedSql =			
	"SELECT Count(*) FROM OPS_Invitee WHERE InvitationId = ? AND (RespondentId > 0 OR RespondentId = -1) ";

private static final String countNotRespondedSql =
	"SELECT Count(*) FROM OPS_Invitee WHERE InvitationId = ? AND RespondentId = 0 ";


private static final String countCompletedRespondentsSql =
	"SELECT Count(*) FROM OPS_Respondent R, OPS_Invitee I " +
	 "WHERE I.InvitationId = ? AND R.RespondentId = I.RespondentId AND R.CompletedDate = 0";


private static final String selectAttributeNamesSql = 
	"SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ?";
		
private static final String selectAttributeNamesByStatusSql = 
	"SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ? " + 
				"AND I.Status IN (" + statusPlaceholder + ")";				
				
private static final String selectAttributeNamesRespondedSql =	 
	"SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ? " + 
				"AND (I.RespondentId > 0 OR I.RespondentId = -1)";
				
private static final String selectAttributeNamesNotRespondedSql = 	
"SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ? " + 
				"AND I.RespondentId = 0";
/**
 * Unsent means no respondent, a SentDate at or below zero and Status below 5.
 */
private static final String countUnsentSql = "SELECT COUNT(InviteeId) FROM OPS_Invitee WHERE InvitationId = ? AND RespondentId = 0 AND SentDate <= 0 AND Status < 5 ";
	

}
