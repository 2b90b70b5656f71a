/*
 * Stores and reads survey invitations in the OPS_Invitation table over JDBC, taking pooled
 * connections from ConnectionPool2 and new ids from SequenceManager. Reads go through load or
 * getInvitations, and both pass each row to scheduleReminders, which turns a pending reminder
 * count and interval into fixed reminder dates and then writes them back through update, so a read
 * can also write. Methods that take a Connection use it when one is given and otherwise open and
 * close their own; the other methods always open their own. Each SQLException is rethrown as
 * PersistenceException, while failures to close resources are only logged.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationList;
import com.bridalix.survey.business.invitation.InvitationTask;
import com.bridalix.survey.persistence.DataAccess;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps no per-instance state: the SQL texts and the logger are static, and each method gets and
 * releases its JDBC resources within the call.
 */
public class InvitationDB implements DataAccess {
	
	/**
	 * One logger shared by all instances; load logs at debug level only after checking
	 * isDebugEnabled, so the string is not built otherwise.
	 */
	protected static Logger log = Logger
			.getLogger("com.bridalix.survey.database.InvitationDB");

	/**
	 * Lists 24 columns matched by 24 placeholders, in the order create binds them. The sent-date
	 * columns are not listed, so a new row gets whatever the table gives them by default.
	 */
	private static final String insertInvitationSql = 
		"INSERT INTO OPS_Invitation (" +
			"InvitationId, InvitationName, FromName, FromEmail, " +
			"InvitationDate, Reminder1Date, Reminder2Date, Reminder3Date, " +
			"Reminder4Date, Reminder5Date, ReminderInterval, ReminderTime, " +
			"ReminderCount, ContentType, InvitationSubject, InvitationMessage, " +
			"ReminderSubject, ReminderMessage, LastReminderSubject, " +
			"LastReminderMessage, SurveyId, TaskId, RemindIncompleteOn, RemoveDuplicateAddresses) " +
		"VALUES (" +
			"?, ?, ?, ?, " +
			"?, ?, ?, ?, " +
			"?, ?, ?, ?, " +
			"?, ?, ?, ?, " +
			"?, ?, ?, " +
			"?, ?, ?, ?, ?) ";
	
	/**
	 * Inserts a new invitation to the database.
	 *
	 * <p>Takes the next ID from the invitation sequence and inserts the ID 
	 * into the invitation object.</p>
	 *
	 * @param invitation The new invitation object to insert to the database. 
	 * @param surveyId  The survey ID to which this invitation belongs. 
	 */
	@Override
	public void create(Invitation invitation, long surveyId) {
		// Both are declared outside the try so the finally block can close whatever was opened
		// before a failure.
		PreparedStatement statement 	= null;
		Connection connection 			= null;
		
		try {
			connection = ConnectionPool2.getConnection();
			// The id is drawn from the sequence on the same connection before the insert and
			// written into the invitation at once, so the caller sees the new id even when the
			// insert below then fails.
			long id = SequenceManager.nextIdWithConnection(connection, 34);
			invitation.setInvitationId(id);
					
			statement = connection.prepareStatement(insertInvitationSql);
			// Parameter indexes follow insertInvitationSql one for one; a column added there needs
			// a matching setter here at the same position.
			statement.setLong(1,  id);
			statement.setString(2, invitation.getInvitationName());
			statement.setString(3, invitation.getFromName());
			statement.setString(4, invitation.getFromEmail());
			statement.setLong(5, invitation.getInvitationDate());
			statement.setLong(6, invitation.getReminder1Date());
			statement.setLong(7, invitation.getReminder2Date());
			statement.setLong(8, invitation.getReminder3Date());
			statement.setLong(9, invitation.getReminder4Date());
			statement.setLong(10, invitation.getReminder5Date());
			statement.setLong(11, invitation.getReminderInterval());
			statement.setLong(12, invitation.getReminderTime());
			statement.setInt(13, invitation.getReminderCount());
			statement.setString(14, invitation.getContentType());
			statement.setString(15, invitation.getInvitationSubject());
			statement.setString(16, invitation.getInvitationMessage());
			statement.setString(17, invitation.getReminderSubject());
			statement.setString(18, invitation.getReminderMessage());
			statement.setString(19, invitation.getLastReminderSubject());
			statement.setString(20, invitation.getLastReminderMessage());
			// The survey id comes from the argument, not from the invitation object, so the stored
			// SurveyId is the one the caller passes.
			statement.setLong(21, surveyId);
			statement.setLong(22, invitation.getTaskId());
			// Booleans are stored as integers: 1 for true, 0 for false, the same encoding load
			// reads back with == 1.
			statement.setInt(23, invitation.getRemindIncompleteOn() ? 1 : 0);
			// The remove-duplicates flag is always stored as 1 on creation;
			// updateRemoveDuplicateAddresses is the way to change it afterwards.
			statement.setInt(24, 1);
			int count = statement.executeUpdate();
			// An insert of one row must report exactly one; any other count becomes a
			// PersistenceException with code 2.
			if (count != 1) {
				throw new PersistenceException(2,
						"InvitationDB.create(): No row added for invitation " +
						invitation.getInvitationId() + ", survey " + surveyId);
			}
		} catch (SQLException e) {
			// The statement is handed to the exception along with the message.
			throw new PersistenceException("InvitationDB.create(): " + e.toString(), statement);
		}
		finally {
			// Closes the statement before the connection; a failure to close is logged and the
			// next close is still tried.
			if (statement != null) {
				try {
					statement.close();			
				} 
				catch (Exception e) {
					log.warn("InvitationDB.create(): Cannot close PreparedStatement\n: " +
							e.getMessage());	
				}
			}
			if (connection != null) {
				try {
					connection.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.create(): Cannot close Connection\n: " +
							e.getMessage());	
				}
			}
		}
		
	}
		
	/**
	 * Selects every column but InvitationId, which the caller already knows, so resultSet indexes
	 * here are one lower than in selectInvitationsBySurveySql for the same columns up to
	 * ReminderCount.
	 */
	private static final String selectInvitationByIdSql =
		"SELECT " +
			"InvitationName, FromName, FromEmail, " +
			"InvitationDate, Reminder1Date, Reminder2Date, Reminder3Date, " +
			"Reminder4Date, Reminder5Date, InvitationSentDate, Reminder1SentDate, " +
			"Reminder2SentDate, Reminder3SentDate, Reminder4SentDate, Reminder5SentDate, " +
			"ReminderInterval, ReminderTime, ReminderCount, " +
			"ContentType, InvitationSubject, InvitationMessage, " +
			"ReminderSubject, ReminderMessage, LastReminderSubject, " +
			"LastReminderMessage, TaskId, SurveyId, RemindIncompleteOn " +
		"FROM OPS_Invitation " +
		"WHERE InvitationId = ? ";
				
	/**
	 * Loads a previously inserted invitation from the database.
	 * 
	 * @param invitationId  The ID of the invitation to load.
	 * @return  The invitation read from the database. 
	 */
	@Override
	public Invitation load(long invitationId) {
		if (log.isDebugEnabled()) {
			log.debug("Loading invitation " + invitationId);	
		}
		
		// The invitation is created inside the try; after a not-found exception it is never
		// returned because the exception leaves the method.
		Invitation invitation 						= null;
		ResultSet resultSet 						= null;
		PreparedStatement statement 				= null;
		Connection connection 						= null;
		
		try {
			invitation = new Invitation();
			
			connection = ConnectionPool2.getConnection();					
			
			statement = connection.prepareStatement(selectInvitationByIdSql);
			statement.setLong(1, invitationId);
			resultSet = statement.executeQuery();
			// Only the first matching row is read; a second row is reported below but its values
			// are ignored.
			if (resultSet.next()) {
				invitation.setInvitationId(invitationId);
				invitation.setInvitationName(resultSet.getString(1));
				invitation.setFromName(resultSet.getString(2));
				invitation.setFromEmail(resultSet.getString(3));
				invitation.setInvitationDate(resultSet.getLong(4));
				invitation.setReminder1Date(resultSet.getLong(5));
				invitation.setReminder2Date(resultSet.getLong(6));
				invitation.setReminder3Date(resultSet.getLong(7));
				invitation.setReminder4Date(resultSet.getLong(8));
				invitation.setReminder5Date(resultSet.getLong(9));
				invitation.setInvitationSentDate(resultSet.getLong(10));
				invitation.setReminder1SentDate(resultSet.getLong(11));
				invitation.setReminder2SentDate(resultSet.getLong(12));
				invitation.setReminder3SentDate(resultSet.getLong(13));
				invitation.setReminder4SentDate(resultSet.getLong(14));
				invitation.setReminder5SentDate(resultSet.getLong(15));
				invitation.setReminderInterval(resultSet.getLong(16));
				invitation.setReminderTime(resultSet.getLong(17));
				invitation.setReminderCount(resultSet.getInt(18));
				invitation.setContentType(resultSet.getString(19));
				invitation.setInvitationSubject(resultSet.getString(20));
				invitation.setInvitationMessage(resultSet.getString(21));
				invitation.setReminderSubject(resultSet.getString(22));
				invitation.setReminderMessage(resultSet.getString(23));
				invitation.setLastReminderSubject(resultSet.getString(24));
				invitation.setLastReminderMessage(resultSet.getString(25));
				invitation.setTaskId(resultSet.getLong(26));
				invitation.setSurveyId(resultSet.getLong(27));
				// Any stored value other than 1, including 0 or an unexpected number, reads as
				// false.
				invitation.setRemindIncompleteOn(resultSet.getInt(28) == 1);
				// Checks only the main invitation message, at warn level, unlike getInvitations,
				// which checks all three messages at debug level through logMessageProblems. A
				// null message takes the else branch and logs the debug line.
				String msg = invitation.getInvitationMessage();
				// The invitation message should contain both the &i and &k placeholders
				if (msg != null && (msg.indexOf("&i") < 0 
						|| msg.indexOf("&k") < 0)) {
					log.warn("InvitationDB.load(): " +
							"&i and &k are missing from the invitation message. Invitation " +
							invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");						
				} else {
					log.debug("InvitationDB.load(): " +
							"&i and &k are present. Invitation " +
							invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
				}				
				// Calling next a second time is how duplicates are detected; for example, two rows
				// with the same id give true here and a warning, and the first row's values are
				// kept.
				if (resultSet.next()) {
					log.warn("InvitationDB.load(): Multiple rows matching invitation " +
						invitationId + " found in the storage");	
				}
			} else {
				// A missing row is an error with code 3, not a null result; the finally block
				// still closes all resources before the exception propagates.
				throw new PersistenceException(3,
					"InvitationDB.load(): invitation with id " + invitationId +
					" not found in the storage.");				
			}
						
		} catch (SQLException e) {
			throw new PersistenceException("InvitationDB.load(): " + e.toString(), statement);	
		} finally {
			// Resources close in reverse order of opening: result set, statement, then connection.
			if (resultSet != null) {
				try {
					resultSet.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.load():Cannot close ResultSet\n" +
						e.getMessage());	
				}
			}
			if (statement != null) {
				try {
					statement.close();			
				} 
				catch (Exception e) {
					log.warn("InvitationDB.load(): Cannot close PreparedStatement\n: " +
							e.getMessage());	
				}
			}
			if (connection != null) {
				try {
					connection.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.load(): Cannot close Connection\n: " +
							e.getMessage());	
				}
			}
		}
			
		// If a reminder count is set, calculate the reminder dates and store them.
		if (scheduleReminders(invitation)) {
			// Runs after the finally block has returned the connection, and update takes a
			// connection of its own, so the write-back is a separate step from the read.
			update(invitation);
		}
		
		return invitation;					
	}

	/**
	 * Calculates the reminder dates from the invitation date, the reminder 
	 * interval and the reminder count.
	 * 
	 * <p>After the dates have been set, the reminder count and the reminder 
	 * interval are reset to zero. This method does not perform validation, 
	 * but trusts that the data makes sense.</p>
	 *  
	 *  @param invitation The invitation in question.
	 *  @return true if the invitation was modified.
	 */
	private boolean scheduleReminders(Invitation invitation) {
				
		// Reminder dates are offsets from the invitation date, in the same unit as the stored
		// interval.
		long invitationDate 		= invitation.getInvitationDate();
		
		// A count of zero means the dates were already scheduled or never needed, so the
		// invitation is left unchanged and no write-back happens.
		if (invitation.getReminderCount() == 0) {
			// There are no reminders
			return false;
		}
		
		// Worked example: invitation date 1000, interval 100, count 3 gives reminder dates 1100,
		// 1200 and 1300, while reminders 4 and 5 keep their loaded values.
		long interval = invitation.getReminderInterval();
		int maxDates  = invitation.getReminderCount();
		
		// Each branch covers counts at or above its number, so a count of 2 sets reminders 1 and
		// 2.
		if (1 <= maxDates) {
			invitation.setReminder1Date(invitationDate + interval);
		}
		if (2 <= maxDates) {
			invitation.setReminder2Date(invitationDate + 2 * interval);
		}
		if (3 <= maxDates) {
			invitation.setReminder3Date(invitationDate + 3 * interval);
		}
		if (4 <= maxDates) {
			invitation.setReminder4Date(invitationDate + 4 * interval);
		}
		// The last test is ==, so a count of 5 sets all five dates, while a count of 6 passes the
		// first four tests and sets only reminders 1 to 4.
		if (5 == maxDates) {
			invitation.setReminder5Date(invitationDate + 5 * interval);
		}
		
		// Zeroing the count and interval makes the next read take the early return above once
		// update has stored them, so dates are computed only once. A negative count also reaches
		// this point with no dates set and still returns true.
		invitation.setReminderCount(0);
		invitation.setReminderInterval(0);
		
		return true;
    }
	
	/**
	 * Unlike selectInvitationByIdSql, this list starts with InvitationId and puts SurveyId before
	 * TaskId, so the indexes in getInvitations differ from those in load and each must follow its
	 * own query.
	 */
	private static final String selectInvitationsBySurveySql =
		"SELECT " +
			"InvitationId, InvitationName, FromName, FromEmail, " +
			"InvitationDate, Reminder1Date, Reminder2Date, Reminder3Date, " +
			"Reminder4Date, Reminder5Date, InvitationSentDate, Reminder1SentDate, " +
			"Reminder2SentDate, Reminder3SentDate, Reminder4SentDate, Reminder5SentDate, " +
			"ReminderInterval, ReminderTime, ReminderCount, " +
			"ContentType, InvitationSubject, InvitationMessage, " +
			"ReminderSubject, ReminderMessage, LastReminderSubject, " +
			"LastReminderMessage, SurveyId, TaskId, RemindIncompleteOn " +
		" FROM OPS_Invitation " +
		"WHERE SurveyId = ? ORDER BY InvitationName ";
	
	/**
	 * Returns every invitation of a survey, ordered by name, as new objects; an unknown survey
	 * gives an empty list. A passed connection stays open and belongs to the caller, while a null
	 * one makes the method open and later close its own.
	 */
	@Override
	public InvitationList getInvitations(long surveyId, Connection connection) {
		PreparedStatement statement 	= null;
		ResultSet resultSet 			= null;
		InvitationList invitations 		= new InvitationList();
		Invitation invitation 			= null;
		// Records whether the connection was opened here, so the finally block closes only a
		// connection this method owns.
		boolean mustCloseConnection 	= false;
		
		try {
			if (connection == null) {
				mustCloseConnection = true;
				connection = ConnectionPool2.getConnection();
			}
			statement = connection.prepareStatement(selectInvitationsBySurveySql);
			statement.setLong(1,  surveyId);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				invitation = new Invitation();
				invitation.setInvitationId(resultSet.getLong(1));
				invitation.setInvitationName(resultSet.getString(2));
				invitation.setFromName(resultSet.getString(3));
				invitation.setFromEmail(resultSet.getString(4));
				invitation.setInvitationDate(resultSet.getLong(5));
				invitation.setReminder1Date(resultSet.getLong(6));
				invitation.setReminder2Date(resultSet.getLong(7));
				invitation.setReminder3Date(resultSet.getLong(8));
				invitation.setReminder4Date(resultSet.getLong(9));
				invitation.setReminder5Date(resultSet.getLong(10));
				invitation.setInvitationSentDate(resultSet.getLong(11));
				invitation.setReminder1SentDate(resultSet.getLong(12));
				invitation.setReminder2SentDate(resultSet.getLong(13));
				invitation.setReminder3SentDate(resultSet.getLong(14));
				invitation.setReminder4SentDate(resultSet.getLong(15));
				invitation.setReminder5SentDate(resultSet.getLong(16));
				invitation.setReminderInterval(resultSet.getLong(17));
				invitation.setReminderTime(resultSet.getLong(18));
				invitation.setReminderCount(resultSet.getInt(19));
				invitation.setContentType(resultSet.getString(20));
				invitation.setInvitationSubject(resultSet.getString(21));
				invitation.setInvitationMessage(resultSet.getString(22));
				invitation.setReminderSubject(resultSet.getString(23));
				invitation.setReminderMessage(resultSet.getString(24));
				invitation.setLastReminderSubject(resultSet.getString(25));
				invitation.setLastReminderMessage(resultSet.getString(26));
				// Index 27 is SurveyId and 28 is TaskId here, the reverse of their order in load.
				invitation.setSurveyId(resultSet.getLong(27));
				invitation.setTaskId(resultSet.getLong(28));
				invitation.setRemindIncompleteOn(resultSet.getInt(29) == 1);
				// Only writes debug log lines and does not change the invitation.
				logMessageProblems(invitation);				
				// update opens its own pooled connection while this result set is still open on
				// the other one, so the write-back does not share the caller's connection or
				// transaction.
				if (scheduleReminders(invitation)) {
					// We modified the invitation. Store the recalculated reminder dates
					update(invitation);
				}
				invitations.addInvitation(invitation);
			}			
		} catch (SQLException e) {
			throw new PersistenceException("InvitationDB.getInvitations(): " + e.toString(), statement);	
		}
		finally {
			if (resultSet != null) {
				try {
					resultSet.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.getInvitations():Cannot close ResultSet\n" +
						e.getMessage());	
				}
			}
			if (statement != null) {
				try {
					statement.close();			
				} 
				catch (Exception e) {
					log.warn("InvitationDB.getInvitations(): Cannot close PreparedStatement\n: " +
							e.getMessage());	
				}
			}
			// A connection given by the caller is never closed here, even when the query fails.
			if (mustCloseConnection && connection != null) {
				try {
					connection.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.getInvitations(): Cannot close Connection\n: " +
							e.getMessage());	
				}
			}
		}
		
		return invitations;		
	}

	/**
	 * The three delete statements below are run by delete in reverse order of their declaration.
	 */
	private static final String deleteInvitationSql =
		"DELETE FROM OPS_Invitation WHERE InvitationId = ?";
	
	private static final String deleteInviteeSql =
		"DELETE FROM OPS_Invitee WHERE InvitationId = ?";

	private static final String deleteInviteeAttributeSql =
		"DELETE FROM OPS_InviteeAttribute WHERE InvitationId = ? ";
	
	/**
	 * Removes one invitation with its invitee attribute rows and invitee rows, using the caller's
	 * connection if given. Deleting an id with no rows only logs a warning.
	 */
	@Override
	public void delete(long invitationId, Connection connection) {
		boolean mustCloseConnection 	= false;		
		PreparedStatement statement 	= null;
		
		try {
			if (connection == null) {
				mustCloseConnection = true;
				connection = ConnectionPool2.getConnection();
			}
			
			// Invitee attribute rows go first, then invitee rows, then the invitation itself; if
			// the schema makes these tables reference each other, that order keeps the references
			// satisfied at each step.
			statement = connection.prepareStatement(deleteInviteeAttributeSql);
			statement.setLong(1, invitationId);
			// Row counts of the two child deletes are not checked; an invitation with no invitees
			// is normal.
			statement.executeUpdate();	
			statement.close();
			// Setting the variable to null after each close keeps the finally block from closing
			// the same statement twice.
			statement = null;

			statement = connection.prepareStatement(deleteInviteeSql);
			statement.setLong(1, invitationId);
			statement.executeUpdate();	
			statement.close();
			statement = null;
			
			statement = connection.prepareStatement(deleteInvitationSql);
			statement.setLong(1, invitationId);
			// Only the final delete of the invitation row is checked; zero or several rows are
			// logged as warnings, not thrown.
			int count = statement.executeUpdate();
			if (count < 1) {
				log.warn("InvitationDB.delete(): No rows removed for invitation " +
						invitationId);
			} else if (count > 1) {
				log.warn("InvitationDB.delete(): multiple rows removed for invitation " +
						invitationId);
			}		
		} catch (SQLException e) {
			throw new PersistenceException("InvitationDB.delete(): " + e.toString(), statement);
		}
		finally {
			if (statement != null) {
				try {
					statement.close();			
				} 
				catch (Exception e) {
					log.warn("InvitationDB.delete(): Cannot close PreparedStatement\n: " +
							e.getMessage());	
				}
			}
			// As in getInvitations, only a connection opened by this method is closed.
			if (mustCloseConnection && connection != null) {
				try {
					connection.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.delete(): Cannot close Connection\n: " +
							e.getMessage());	
				}
			}
		}		
	}
	
	/**
	 * Deletes all invitations of a survey through delete, one at a time, on the given connection
	 * or on one opened per call when it is null.
	 */
	@Override
	public void deleteInvitationsOfSurvey(long surveyId,
			Connection connection) {		
		// getInvitations also runs scheduleReminders, so invitations with a pending reminder count
		// get their dates written through update before they are deleted.
		InvitationList invitations = getInvitations(surveyId, connection);
		Invitation i;
		// Works from the end of the list so each removal takes the last element and no index
		// shifts; an empty list skips the loop.
		while (invitations.size() > 0) {
			i = invitations.getInvitation(invitations.size() - 1);
			delete(i.getInvitationId(), connection);
			invitations.remove(invitations.size() - 1);
		}
	}
	
	/**
	 * Sets 27 columns and binds the id as the 28th parameter. SurveyId and
	 * RemoveDuplicateAddresses are not in this list, so update never changes them.
	 */
	private static final String updateInvitationSql =
		"UPDATE OPS_Invitation SET " +
			"InvitationName = ?, " +
			"FromName = ?, " +
			"FromEmail = ?, " +
			"InvitationDate = ?, " +		
			"Reminder1Date = ?, " +
			"Reminder2Date = ?, " +
			"Reminder3Date = ?, " +
			"Reminder4Date = ?, " +
			"Reminder5Date = ?, " +
			"InvitationSentDate = ?, " +
			"Reminder1SentDate = ?, " +
			"Reminder2SentDate = ?, " +
			"Reminder3SentDate = ?, " +
			"Reminder4SentDate = ?, " +
			"Reminder5SentDate = ?, " +
			"ReminderInterval = ?, " +
			"ReminderTime = ?, " +
			"ReminderCount = ?, " +
			"ContentType = ?, " +
			"InvitationSubject = ?, " +
			"InvitationMessage = ?, " +
			"ReminderSubject = ?, " +
			"ReminderMessage = ?, " +
			"LastReminderSubject = ?, " +
			"LastReminderMessage = ?, " +
			"TaskId = ?, " +
			"RemindIncompleteOn = ? " +			
		"WHERE\tInvitationId = ? ";
	
	/**
	 * Updates an existing invitation in the database.
	 * 
	 * <p>A warning is logged if no row or more than one row was updated.</p>
	 */
	@Override
	public void update(Invitation invitation) {
		// update always takes its own pooled connection, including when called from load or
		// getInvitations.
		PreparedStatement statement 	= null;		
		Connection connection 			= null;
		
		try {
			connection = ConnectionPool2.getConnection();
			
			statement = connection.prepareStatement(updateInvitationSql);
			// Indexes follow the SET list order, with the WHERE parameter last at 28.
			statement.setString(1, invitation.getInvitationName());
			statement.setString(2, invitation.getFromName());
			statement.setString(3, invitation.getFromEmail());
			statement.setLong(4, invitation.getInvitationDate());
			statement.setLong(5, invitation.getReminder1Date());
			statement.setLong(6, invitation.getReminder2Date());
			statement.setLong(7, invitation.getReminder3Date());
			statement.setLong(8, invitation.getReminder4Date());
			statement.setLong(9, invitation.getReminder5Date());
			statement.setLong(10, invitation.getInvitationSentDate());
			statement.setLong(11, invitation.getReminder1SentDate());
			statement.setLong(12, invitation.getReminder2SentDate());
			statement.setLong(13, invitation.getReminder3SentDate());
			statement.setLong(14, invitation.getReminder4SentDate());
			statement.setLong(15, invitation.getReminder5SentDate());
			statement.setLong(16, invitation.getReminderInterval());
			statement.setLong(17, invitation.getReminderTime());
			// After scheduleReminders this writes zero, which is what stops the dates from being
			// recomputed on the next read.
			statement.setInt(18, invitation.getReminderCount());
			statement.setString(19, invitation.getContentType());
			statement.setString(20, invitation.getInvitationSubject());
			statement.setString(21, invitation.getInvitationMessage());
			statement.setString(22, invitation.getReminderSubject());
			statement.setString(23, invitation.getReminderMessage());
			statement.setString(24, invitation.getLastReminderSubject());
			statement.setString(25, invitation.getLastReminderMessage());
			statement.setLong(26, invitation.getTaskId());
			statement.setInt(27, invitation.getRemindIncompleteOn() ? 1 : 0);
			statement.setLong(28, invitation.getInvitationId());
			int count = statement.executeUpdate();
			// A missing row is not an error here; for example, updating an id that was deleted
			// gives count 0 and only a warning.
			if (count < 1) {
				log.warn("InvitationDB.update(): No rows updated for invitation " +
						invitation.getInvitationId());
			} else if (count > 1) {
				log.warn("InvitationDB.update(): multiple rows updated for invitation " +
						invitation.getInvitationId());
			}
			
		} catch (SQLException e) {
			throw new PersistenceException("InvitationDB.update(): " + e.toString(), statement);
		} finally {
			if (statement != null) {
				try {
					statement.close();			
				} 
				catch (Exception e) {
					log.warn("InvitationDB.update(): Cannot close PreparedStatement\n: " +
							e.getMessage());	
				}
			} 
			if (connection != null) {
				try {
					connection.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.update(): Cannot close Connectopn\n: " +
							e.getMessage());	
				}
			}					
		}		
	}	
	
	/**
	 * Checks the three message texts in turn; it only writes debug lines and never changes the
	 * invitation.
	 */
	private void logMessageProblems(Invitation invitation)  {
		logPossibleMessageProblem(invitation, invitation.getInvitationMessage(), "invitation");
		logPossibleMessageProblem(invitation, invitation.getReminderMessage(), "reminder");
		logPossibleMessageProblem(invitation, invitation.getLastReminderMessage(), "last reminder");		
	}

	/**
	 * Null or empty messages are skipped; otherwise a message lacking either of the two
	 * placeholders gets a "missing" line, and one with both gets a "present" line.
	 */
	private void logPossibleMessageProblem(Invitation invitation, String message, String type)  {
		if (Utilities.isNullOrEmpty(message)) {
			return;
		}
		// For example, a message with &i but no &k makes the second indexOf return -1, so it is
		// reported as missing.
		if (message.indexOf("&i") < 0 
				|| message.indexOf("&k") < 0) {
			log.debug("InvitationDB.logPossibleMessageProblem(): " +
					"&i and &k are missing from the " + type + " message. Invitation " +
					invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");	
		} else {
			log.debug("InvitationDB.logPossibleMessageProblem(): " +
					"&i and &k are present in the " + type + " message. Invitation " +
					invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");	
		}					
	}

	/**
	 * Returns ids only, in ascending id order, without loading whole invitations or running
	 * scheduleReminders.
	 */
	private static final String selectInvitationIdsBySurveySql =
		"SELECT InvitationId FROM OPS_Invitation WHERE SurveyId = ? ORDER BY InvitationId ";
		
	/**
	 * Collects the invitation ids of a survey; with no matching rows the list comes back empty,
	 * not null. Connection ownership follows the same rule as getInvitations.
	 */
	public LongList loadInvitationIds(long surveyId, Connection connection)
		throws PersistenceException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		LongList ids = new LongList(10);	
		boolean mustCloseConnection = false;

		try {
			if (connection == null) {
				mustCloseConnection = true;
				connection = ConnectionPool2.getConnection();		
			}
			
			statement = connection.prepareStatement(selectInvitationIdsBySurveySql);
			statement.setLong(1, surveyId);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// The value is boxed because LongList.add is called with a Long.
				ids.add(new Long(resultSet.getLong(1)));	
			}
				
		} catch (SQLException e) {
			throw new PersistenceException("InvitationDB.loadInvitationIds(): " + e.toString(), statement);	
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.loadInvitationIds():Cannot close ResultSet\n" +
						e.getMessage());	
				}
			}
			if (statement != null) {
				try {
					statement.close();			
				} 
				catch (Exception e) {
					log.warn("InvitationDB.loadInvitationIds(): Cannot close PreparedStatement\n: " +
							e.getMessage());	
				}
			}
			// A caller's connection is left open for the caller to close.
			if (mustCloseConnection && connection !=null) {
				try {
					connection.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.loadInvitationIds(): Cannot close Connection\n: " +
							e.getMessage());	
				}
			}					
		}
		
		return ids;
		
	}
	
	/**
	 * Used through DatabaseUtils, which binds the invitation id and reads one long.
	 */
	private static final String selectSurveyIdSql= "SELECT SurveyId FROM OPS_Invitation WHERE InvitationId = ? ";
			
	/**
	 * Returns the survey id that owns an invitation; the default passed is 0, so 0 is what the
	 * caller receives when the query gives no value.
	 */
	public long getSurveyId(long invitationId) {
		Connection connection	= null;	
		long surveyId 		= 0;
		
		try {
			connection = ConnectionPool2.getConnection();
			surveyId = DatabaseUtils.queryLongOrDefault(
					connection, selectSurveyIdSql, invitationId, 0);
		} 
		catch (SQLException e) {
			// Unlike the statement-based methods, the exception carries code 2 and only the SQL
			// message.
			throw new PersistenceException(
					2,
					"InvitationDB.getSurveyId() could not get Survey id from db: " + e.getMessage());
		}
		finally {
			if (connection != null) {
				try {
					connection.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.getSurveyId(): Cannot close Connection\n: " +
							e.getMessage());	
				}
			}
		}
		return surveyId;		
	}
	
    /**
     * The class name is joined into the SQL text when the class loads, so the query matches rows
     * whose ClassName equals the InvitationTask class name exactly.
     */
    private static final String countRunningInvitationsSql =
               "SELECT count(*) FROM OPS_ScheduledTask WHERE ClassName='" 
               + InvitationTask.class.getName() + "' AND (Status='PENDING' OR Status='RUNNING')";
               
    
    /**
     * Returns the number of invitation-related pending or running tasks
     * in scheduled task queue.
     */
    public int getRunningInvitationsCount() {
        // null is passed as the connection, leaving the choice of connection to DatabaseUtils.
        int count = 0;           
        try {
            count = DatabaseUtils.queryInt( null, countRunningInvitationsSql);
        } 
        catch (SQLException e) {
            throw new PersistenceException(
                    2,
                    "InvitationDB.getRunningInvitationsCount() could not get running invitations from db: " + e.getMessage());
        }
        return count;
    }
    
	 /**
	  * MIN over no pending rows yields SQL NULL, so the result then depends on how
	  * DatabaseUtils.queryLong handles NULL.
	  */
	 private static final String selectNextScheduledDateSql =
		 "SELECT MIN(StartDate) FROM OPS_ScheduledTask WHERE ClassName='" 
		 	+ InvitationTask.class.getName() + "' AND Status='PENDING'";
		 	
	 
	 /**
	  * Gets the earliest start date of the pending invitation tasks.
	  */
    public long getNextScheduledInvitationDate() {        
        // 0 is only the starting value; the returned value is whatever queryLong gives.
        long d = 0L;        
        try {
        	d = DatabaseUtils.queryLong(null, selectNextScheduledDateSql);
        } 
        
        catch (SQLException e) {
            throw new PersistenceException(
                    2,
                    "InvitationDB.getNextScheduledInvitationDate() could not get next scheduled date from db: " + e.getMessage());
        }
        
        return d;
    }

    private static final String countInvitationsSql =
		"SELECT Count(*) FROM OPS_Invitation";	
	
	/**
	 * Gets the total number of invitations in the database.
	 */
	public int getTotalInvitationCount() {
		// The query counts every row in OPS_Invitation, across all surveys.
		log.debug("InvitationDB.getTotalInvitationCount(): start");
		int count = 0;		
		
		try {
			count = DatabaseUtils.queryInt(null, countInvitationsSql);
		} catch (SQLException e) {
			// The exception message here is the bare SQL message, without the method name used
			// elsewhere.
			throw new PersistenceException(
					2,
					e.getMessage());
		}
		
		return count;
	}
	
	/**
	 * The only statement that writes this column after create, since updateInvitationSql leaves it
	 * out.
	 */
	private static final String updateRemoveDuplicateAddressesSql =
		"UPDATE OPS_Invitation SET RemoveDuplicateAddresses = ? WHERE\tInvitationId = ? ";

	/**
	 * Updates the "remove duplicate addresses" flag.
	 */
	public void updateRemoveDuplicateAddresses(long invitationId, boolean removeDuplicateAddresses) {
		PreparedStatement statement 	= null;		
		Connection connection 			= null;
		
		try {
			connection = ConnectionPool2.getConnection();
			
			statement = connection.prepareStatement(updateRemoveDuplicateAddressesSql);
			// Same boolean encoding as create: 1 for true, 0 for false.
			statement.setInt(1, removeDuplicateAddresses ? 1 : 0);
			statement.setLong(2, invitationId);
			int count = statement.executeUpdate();
			if (count < 1) {
				log.warn("InvitationDB.updateRemoveDuplicateAddresses(): No rows updated for invitation " +
						invitationId);
			} else if (count > 1) {
				log.warn("InvitationDB.updateRemoveDuplicateAddresses(): multiple rows updated for invitation " +
						invitationId);
			}
			
		} catch (SQLException e) {
			throw new PersistenceException("InvitationDB.updateRemoveDuplicateAddresses(): " 
					+ e.toString(), statement);
		} finally {
			if (statement != null) {
				try {
					statement.close();			
				} 
				catch (Exception e) {
					log.warn("InvitationDB.updateRemoveDuplicateAddresses(): " +
							"Cannot close PreparedStatement\n: " +
							e.getMessage());	
				}
			} 
			if (connection != null) {
				try {
					connection.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.updateRemoveDuplicateAddresses(): Cannot close Connectopn\n: " +
							e.getMessage());	
				}
			}					
		}		
	}		
	
	private static final String selectRemoveDuplicateAddressesSql =
		"SELECT RemoveDuplicateAddresses FROM OPS_Invitation WHERE InvitationId = ? ";
			
	/**
	 * Reads the flag for one invitation; any positive value gives true.
	 */
	public boolean getRemoveDuplicateAddresses(long invitationId) {
		Connection connection	= null;	
		long removeDuplicateAddresses = 0;
		
		try {
			connection = ConnectionPool2.getConnection();
			// The default of 0 means the caller gets false when the query yields no value.
			removeDuplicateAddresses = DatabaseUtils.queryLongOrDefault(
				connection, 
				selectRemoveDuplicateAddressesSql,
				invitationId, 
				0);
		} 
		catch (SQLException e) {
			throw new PersistenceException(
					2,
					"InvitationDB.getRemoveDuplicateAddresses() could not removeDuplicateAddresses id from db: " 
					+ e.getMessage());
		}
		finally {
			if (connection != null) {
				try {
					connection.close();			
				} catch (Exception e) {
					log.warn("InvitationDB.getRemoveDuplicateAddresses(): Cannot close Connection\n: " +
							e.getMessage());	
				}
			}
		}
		// Only values above zero count as true; 0 or a negative value gives false.
		return removeDuplicateAddresses > 0 ? true : false;		
	}

}
