/*
 * Reads and writes rows of the OPS_Invitation table over JDBC, mapping each column to an
 * Invitation getter or setter by fixed parameter positions. Each method either takes a connection
 * from the pool or uses one the caller passes in. In finally blocks it closes statements, result
 * sets and only the connections it opened itself, logging any close failure as a warning. Loading
 * by id or by survey also turns a stored reminder count and interval into explicit reminder dates,
 * and when it does, writes the row back through update on a separate connection. SQL failures are
 * wrapped in DataAccessException, and the count queries and log texts come from StringTable.
 */
package app.export;

import app.errors.DataAccessException;
import app.errors.DataAccessor;
import app.image.encoder.StringTable;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationList;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import com.bridalix.survey.database.SequenceManager;
import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.database.DatabaseUtils;

/*
  DESCRIPTION
    This class supports persistence for the Invitation model
 */

public class InvitationDao
  implements DataAccessor {

  /**
   * Shared by every method for close-failure warnings, unexpected row-count warnings and the
   * message-marker checks.
   */
  private static final Logger LOG = Logger.getLogger(StringTable
    .get(4776));

  /**
   * The placeholder order here is the order insert binds its parameters: InvitationId is 1,
   * SurveyId is 21 and TaskId is 22. The sent-date columns are not part of the insert; only update
   * writes them.
   */
  private static final String INSERT_SQL =
    "INSERT INTO OPS_Invitation " +
    "(" +
    "InvitationId, " +
    "InvitationName, " +
    "FromName, " +
    "FromEmail, " +
    "InvitationDate, " +
    "Reminder1Date, " +
    "Reminder2Date, " +
    "Reminder3Date, " +
    "Reminder4Date, " +
    "Reminder5Date, " +
    "ReminderInterval, " +
    "ReminderTime, " +
    "ReminderCount, " +
    "ContentType, " +
    "InvitationSubject, " +
    "InvitationMessage, " +
    "ReminderSubject, " +
    "ReminderMessage, " +
    "LastReminderSubject, " +
    "LastReminderMessage, " +
    "SurveyId, " +
    "TaskId" +
    ") VALUES " +
    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

  /**
   * load reads this result by column index. TaskId is column 26 and SurveyId 27, the reverse of
   * SELECT_BY_SURVEY_SQL, so reordering either list means changing the matching getter indices.
   * InvitationId is not selected because it is the key.
   */
  private static final String SELECT_BY_ID_SQL =
    "SELECT " +
    "InvitationName, " +
    "FromName, " +
    "FromEmail, " +
    "InvitationDate, " +
    "Reminder1Date, " +
    "Reminder2Date, " +
    "Reminder3Date, " +
    "Reminder4Date, " +
    "Reminder5Date, " +
    "InvitationSentDate, " +
    "Reminder1SentDate, " +
    "Reminder2SentDate, " +
    "Reminder3SentDate, " +
    "Reminder4SentDate, " +
    "Reminder5SentDate, " +
    "ReminderInterval, " +
    "ReminderTime, " +
    "ReminderCount, " +
    "ContentType, " +
    "InvitationSubject, " +
    "InvitationMessage, " +
    "ReminderSubject, " +
    "ReminderMessage, " +
    "LastReminderSubject, " +
    "LastReminderMessage, " +
    "TaskId, " +
    "SurveyId " +
    "FROM OPS_Invitation " +
    "WHERE InvitationId = ? ";

  /**
   * These are the same columns as SELECT_BY_ID_SQL with InvitationId added first, so every index
   * in listBySurvey is one higher, with SurveyId at 27 and TaskId at 28. Rows come back sorted by
   * InvitationName, which becomes the order of the returned list.
   */
  private static final String SELECT_BY_SURVEY_SQL =
    "SELECT " +
    "InvitationId, " +
    "InvitationName, " +
    "FromName, " +
    "FromEmail, " +
    "InvitationDate, " +
    "Reminder1Date, " +
    "Reminder2Date, " +
    "Reminder3Date, " +
    "Reminder4Date, " +
    "Reminder5Date, " +
    "InvitationSentDate, " +
    "Reminder1SentDate, " +
    "Reminder2SentDate, " +
    "Reminder3SentDate, " +
    "Reminder4SentDate, " +
    "Reminder5SentDate, " +
    "ReminderInterval, " +
    "ReminderTime, " +
    "ReminderCount, " +
    "ContentType, " +
    "InvitationSubject, " +
    "InvitationMessage, " +
    "ReminderSubject, " +
    "ReminderMessage, " +
    "LastReminderSubject, " +
    "LastReminderMessage, " +
    "SurveyId, " + "TaskId " + "FROM OPS_Invitation " +
    "WHERE SurveyId = ? " + "ORDER BY InvitationName ";

  private static final String SELECT_IDS_SQL =
    "SELECT InvitationId " +
    "FROM OPS_Invitation " +
    "WHERE SurveyId = ? " +
    "ORDER BY InvitationId ";

  private static final String DELETE_INVITATION_SQL =
    "DELETE FROM OPS_Invitation " +
    "WHERE InvitationId = ?";

  private static final String DELETE_INVITEE_SQL =
    "DELETE FROM OPS_Invitee " +
    "WHERE InvitationId = ?";

  private static final String DELETE_ATTRIBUTE_SQL =
    "DELETE FROM OPS_InviteeAttribute " +
    "WHERE InvitationId = ? ";

  /**
   * There are twenty-seven placeholders: 26 SET values in the order update binds them, then
   * InvitationId in the WHERE clause as parameter 27. SurveyId is not in the SET list, so update
   * never moves an invitation to another survey.
   */
  private static final String UPDATE_SQL =
    "UPDATE OPS_Invitation SET " +
    "InvitationName = ?, FromName = ?, FromEmail = ?, " +
    "InvitationDate = ?, Reminder1Date = ?, Reminder2Date = ?, " +
    "Reminder3Date = ?, Reminder4Date = ?, Reminder5Date = ?, " +
    "InvitationSentDate = ?, Reminder1SentDate = ?, " +
    "Reminder2SentDate = ?, Reminder3SentDate = ?, " +
    "Reminder4SentDate = ?, Reminder5SentDate = ?, " +
    "ReminderInterval = ?, ReminderTime = ?, ReminderCount = ?, " +
    "ContentType = ?, InvitationSubject = ?, InvitationMessage = ?, " +
    "ReminderSubject = ?, ReminderMessage = ?, " +
    "LastReminderSubject = ?, LastReminderMessage = ?, TaskId = ? " +
    "WHERE" + "\tInvitationId = ? ";

  private static final String SELECT_SURVEY_ID_SQL =
    "SELECT SurveyId " +
    "FROM OPS_Invitation " + "WHERE InvitationId = ? ";

  /**
   * Built once during class initialization from string-table fragments around the name of a class
   * loaded by name. The ternary loads that class only while invitationTaskClass is still null and
   * stores it there, so COUNT_TASKS_SQL, initialized right after, reuses the same Class object.
   */
  private static final String COUNT_ALL_SQL = 
      new StringBuffer()
      .append(StringTable.get(110081))
      .append(((InvitationDao.invitationTaskClass == null) ? 
              (InvitationDao.invitationTaskClass = loadClass(StringTable.get(110138)))
              : InvitationDao.invitationTaskClass).getName())
      .append(StringTable.get(110197)).toString();

  /**
   * Built the same way as COUNT_ALL_SQL but from different fragments. By the time this initializer
   * runs, invitationTaskClass is already set, so no second lookup happens.
   */
  private static final String COUNT_TASKS_SQL = 
      new StringBuffer()
      .append(StringTable.get(110242))
      .append(((InvitationDao.invitationTaskClass == null) ? 
              (InvitationDao.invitationTaskClass = loadClass(StringTable.get(110138)))
              : InvitationDao.invitationTaskClass).getName())
      .append(StringTable.get(110305)).toString();

  private static final String COUNT_INVITATIONS_SQL =
    "SELECT Count(*) " + "FROM OPS_Invitation";

  /**
   * Set by the COUNT_ALL_SQL initializer. Because this field has no initializer of its own, Java
   * does not overwrite it later in static initialization, so the loaded class stays cached here.
   */
  static Class invitationTaskClass;
  
  /**
   * Takes a new id, stores it on the invitation before writing, and inserts one row under surveyId
   * using its own pool connection. The invitation keeps the new id even when the insert then
   * fails.
   */
  public void insert(Invitation invitation, long surveyId)
    throws DataAccessException {

    PreparedStatement statement = null;
    Connection con = null;
    try {
      con = ConnectionPool2.getConnection();

      // The id is taken from SequenceManager on the same connection before the insert.
      long id = SequenceManager.nextIdWithConnection(con, 34);

      invitation.setInvitationId(id);

      statement = con.prepareStatement(INSERT_SQL);

      // Each parameter number must follow the INSERT_SQL column list. Dates, interval and time are
      // bound as long and the reminder count as int, matching how the loaders read them back.
      statement.setLong(1, id);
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
      statement.setLong(21, surveyId);
      statement.setLong(22, invitation.getTaskId());

      // Exactly one row must be affected; any other count raises DataAccessException with code 2,
      // naming the id and survey. An SQLException is instead wrapped with the statement attached.
      int n = statement.executeUpdate();
      if (n != 1) {
        throw new DataAccessException(2,
          StringTable.get(121783) + invitation.getInvitationId() +
          StringTable.get(88641) + surveyId);
      }
    } catch (SQLException e) {
      throw new DataAccessException(StringTable.get(121835) + e.toString(),
        statement);
    } finally {
      // The statement is closed before the connection. A failure closing either is logged and
      // swallowed, so it cannot replace an exception already leaving the try block.
      if (statement != null) {
        try {
          statement.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(121859) + ignored.getMessage());
        }
      }

      if (con != null) {
        try {
          con.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(121916) + ignored.getMessage());
        }
      }
    }
  }

  /**
   * Reads one invitation by id. A missing row raises DataAccessException with code 3, and extra
   * rows for the same id are ignored after a warning. After all resources are closed,
   * computeReminderDates may rewrite the reminder fields and update then persists them, so a load
   * can also write to the database.
   */
  public Invitation load(long invitationId)
    throws DataAccessException {

    if (LOG.isDebugEnabled()) {
      LOG.debug(StringTable.get(121357) + invitationId);
    }
    Invitation invitation = null;

    PreparedStatement statement = null;
    ResultSet result = null;
    Connection con = null;
    
    try {
      // Created before the connection so that the reminder step after the finally block always has
      // an object; all of its fields come from the first row only.
      invitation = new Invitation();
      
      con = ConnectionPool2.getConnection();

      statement = con.prepareStatement(SELECT_BY_ID_SQL);
      statement.setLong(1, invitationId);

      result = statement.executeQuery();

      if (result.next()) {
        // The id comes from the argument because SELECT_BY_ID_SQL does not return InvitationId.
        invitation.setInvitationId(invitationId);
        invitation.setInvitationName(result.getString(1));
        invitation.setFromName(result.getString(2));
        invitation.setFromEmail(result.getString(3));
        invitation.setInvitationDate(result.getLong(4));
        invitation.setReminder1Date(result.getLong(5));
        invitation.setReminder2Date(result.getLong(6));
        invitation.setReminder3Date(result.getLong(7));
        invitation.setReminder4Date(result.getLong(8));
        invitation.setReminder5Date(result.getLong(9));
        invitation.setInvitationSentDate(result.getLong(10));
        invitation.setReminder1SentDate(result.getLong(11));
        invitation.setReminder2SentDate(result.getLong(12));
        invitation.setReminder3SentDate(result.getLong(13));
        invitation.setReminder4SentDate(result.getLong(14));
        invitation.setReminder5SentDate(result.getLong(15));
        invitation.setReminderInterval(result.getLong(16));
        invitation.setReminderTime(result.getLong(17));
        invitation.setReminderCount(result.getInt(18));
        invitation.setContentType(result.getString(19));
        invitation.setInvitationSubject(result.getString(20));
        invitation.setInvitationMessage(result.getString(21));
        invitation.setReminderSubject(result.getString(22));
        invitation.setReminderMessage(result.getString(23));
        invitation.setLastReminderSubject(result.getString(24));
        invitation.setLastReminderMessage(result.getString(25));
        invitation.setTaskId(result.getLong(26));
        invitation.setSurveyId(result.getLong(27));
        // A non-null invitation message missing either of two string-table markers gets a warning;
        // otherwise a debug line is written, including when the message is null. Only the
        // invitation message is checked here, while listBySurvey checks all three messages through
        // logTextFields.
        String message = invitation.getInvitationMessage();
        if (message != null && (message.indexOf(StringTable.get(111019)) < 0 || message.indexOf(StringTable.get(111022)) < 0)) {
            LOG.warn(StringTable.get(121418) + 
                           invitation.getInvitationName() + StringTable.get(111110) + invitation.getInvitationId() + StringTable.get(111116));
          } else {
            LOG.debug(StringTable.get(121502) + 
              invitation.getInvitationName() + StringTable.get(111110) + invitation.getInvitationId() + StringTable.get(111116));
          }        

        // A second row for the same id is only logged; the values from the first row are kept.
        if (result.next()) {
          LOG.warn(StringTable.get(121558) + 
                   invitationId + StringTable.get(118430));
        }
      } else {
        // Code 3 marks the not-found case, distinct from the code 2 that insert and the count
        // methods use.
        throw new DataAccessException(3,
                                      StringTable.get(121377) + invitationId + StringTable.get(118353));
      }
    } catch (SQLException e) {
      throw new DataAccessException(StringTable.get(121614) + e.toString(), statement);
    } finally {
      if (result != null) {
        try {
          result.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(121636) + ignored.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(121680) + ignored.getMessage());
        }
      }

      if (con != null) {
        try {
          con.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(121735) + ignored.getMessage());
        }
      }
    }

    // Runs after the connection is closed because update takes its own pool connection. When the
    // stored count was nonzero, the converted dates are written back, so the returned object and
    // the stored row agree.
    if (computeReminderDates(invitation)) {
      update(invitation);
    }

    return invitation;
  }

  /**
   * Returns false and changes nothing when the count is zero. Otherwise reminder N gets
   * invitationDate plus N times interval for N from 1 up to the count. For example, date 1000,
   * interval 500 and count 3 give 1500, 2000 and 2500, and reminders 4 and 5 are left as they
   * were. Returns true so the caller knows to persist.
   */
  private boolean computeReminderDates(Invitation invitation) {
    //Turns a reminder count and interval into explicit reminder dates
    long invitationDate = invitation.getInvitationDate();
    if (invitation.getReminderCount() == 0) {
      return false;
    }
    long interval = invitation.getReminderInterval();
    int count = invitation.getReminderCount();
    if (1 <= count) {
      invitation.setReminder1Date(invitationDate + interval);
    }
    if (2 <= count) {
      invitation.setReminder2Date(invitationDate + (interval * 2L));
    }
    if (3 <= count) {
      invitation.setReminder3Date(invitationDate + (interval * 3L));
    }
    if (4 <= count) {
      invitation.setReminder4Date(invitationDate + (interval * 4L));
    }
    if (count == 5) {
      invitation.setReminder5Date(invitationDate + (interval * 5L));
    }
    // Zeroing count and interval makes the conversion happen once: after update stores these
    // values, the next read stops at the zero check and keeps the explicit dates.
    invitation.setReminderCount(0);
    invitation.setReminderInterval(0L);

    return true;
  }

  /**
   * Returns every invitation of the survey in name order, or an empty list when there are none.
   * Uses c when given; otherwise it opens a pool connection and closes it itself, and a caller's
   * connection is never closed here. Rows that need reminder conversion are updated while the
   * result set is still open.
   */
  public InvitationList listBySurvey(long surveyId, Connection c)
    throws DataAccessException {

    PreparedStatement statement = null;
    ResultSet result = null;
    InvitationList list = new InvitationList();
    Invitation invitation = null;
    // Records whether this method opened con, so the finally block closes only that connection and
    // never one supplied by the caller.
    boolean isOwnConnection = false;
    Connection con = c;
    try {
      if (con == null) {
        isOwnConnection = true;
        con = ConnectionPool2.getConnection();
      }

      statement = con.prepareStatement(SELECT_BY_SURVEY_SQL);
      statement.setLong(1, surveyId);

      result = statement.executeQuery();

      while (result.next()) {
        invitation = new Invitation();

        invitation.setInvitationId(result.getLong(1));
        invitation.setInvitationName(result.getString(2));
        invitation.setFromName(result.getString(3));
        invitation.setFromEmail(result.getString(4));
        invitation.setInvitationDate(result.getLong(5));
        invitation.setReminder1Date(result.getLong(6));
        invitation.setReminder2Date(result.getLong(7));
        invitation.setReminder3Date(result.getLong(8));
        invitation.setReminder4Date(result.getLong(9));
        invitation.setReminder5Date(result.getLong(10));
        invitation.setInvitationSentDate(result.getLong(11));
        invitation.setReminder1SentDate(result.getLong(12));
        invitation.setReminder2SentDate(result.getLong(13));
        invitation.setReminder3SentDate(result.getLong(14));
        invitation.setReminder4SentDate(result.getLong(15));
        invitation.setReminder5SentDate(result.getLong(16));
        invitation.setReminderInterval(result.getLong(17));
        invitation.setReminderTime(result.getLong(18));
        invitation.setReminderCount(result.getInt(19));
        invitation.setContentType(result.getString(20));
        invitation.setInvitationSubject(result.getString(21));
        invitation.setInvitationMessage(result.getString(22));
        invitation.setReminderSubject(result.getString(23));
        invitation.setReminderMessage(result.getString(24));
        invitation.setLastReminderSubject(result.getString(25));
        invitation.setLastReminderMessage(result.getString(26));
        invitation.setSurveyId(result.getLong(27));
        invitation.setTaskId(result.getLong(28));

        // Warns about any non-empty message field missing the markers; this is diagnostic only and
        // does not change the object.
        logTextFields(invitation);
          
        // update always opens its own pool connection rather than using con, so even when the
        // caller passed c, this write runs on a different connection.
        if (computeReminderDates(invitation)) {
          update(invitation);
        }

        // The invitation is added after conversion, so the list holds the explicit reminder dates
        // and a zero count.
        list.addInvitation(invitation);
      }
    } catch (SQLException e) {
      throw new DataAccessException(StringTable.get(121132) + e.toString(), statement);
    } finally {
      if (result != null) {
        try {
          result.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(121168) + ignored.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(121226) + ignored.getMessage());
        }
      }

      if (isOwnConnection) {
        if (con != null) {
          try {
            con.close();
          } catch (Exception ignored) {
            LOG.warn(StringTable.get(121295) + ignored.getMessage());
          }
        }
      }
    }

    return list;
  }

  /**
   * Runs three statements whose text comes from the string table, each with invitationId as its
   * only parameter, in this fixed order. Only the third statement's row count is checked: zero or
   * more than one is logged as a warning, not thrown. The connection is handled like listBySurvey:
   * the caller's c is used and left open, otherwise one is opened and closed here.
   */
  public void deleteInvitation(long invitationId, Connection c)
    throws DataAccessException {

    PreparedStatement statement = null;
    boolean isOwnConnection = false;
    Connection con = c;
    try {
      if (con == null) {
        isOwnConnection = true;
        con = ConnectionPool2.getConnection();
      }

      statement = con.prepareStatement(StringTable.get(117486));
      statement.setLong(1, invitationId);

      statement.executeUpdate();
      // Closing and nulling after each step means the finally block closes only the statement
      // still open when an exception occurs, instead of closing an earlier one a second time.
      statement.close();
      statement = null;

      statement = con.prepareStatement(StringTable.get(120788));
      statement.setLong(1, invitationId);

      statement.executeUpdate();
      statement.close();
      statement = null;

      statement = con.prepareStatement(StringTable.get(120835));
      statement.setLong(1, invitationId);

      int n = statement.executeUpdate();

      if (n < 1) {
        LOG.warn(StringTable.get(120885) +
                       invitationId);
      } else if (n > 1) {
        LOG.warn(StringTable.get(120940) +
                       invitationId);
      }
    } catch (SQLException e) {
      throw new DataAccessException(
        StringTable.get(121001) + e.toString(), statement);
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(121025) + ignored.getMessage());
        }
      }

      if (isOwnConnection) {
        if (con != null) {
          try {
            con.close();
          } catch (Exception ignored) {
            LOG.warn(StringTable.get(121082) + ignored.getMessage());
          }
        }
      }
    }
  }

  /**
   * Lists the survey's invitations, then deletes them from last to first, removing each entry from
   * the list after its delete. For three entries the indices 2, 1, then 0 are deleted, and an
   * empty survey does nothing. Because listing goes through listBySurvey, reminder conversion may
   * write rows just before they are deleted. The same c goes to both calls, so either both use the
   * caller's connection or each opens its own.
   */
  public void deleteBySurvey(long surveyId, Connection c)
    throws DataAccessException {

    InvitationList invitations = listBySurvey(surveyId, c);
    while (invitations.size() > 0) {
      deleteInvitation(invitations.get(invitations.size() - 1).getInvitationId(), c);
      invitations.remove(invitations.size() - 1);
    }
  }

  /**
   * Writes every column except InvitationId and SurveyId from the object, matching the row by
   * InvitationId, on a pool connection it always opens and closes itself. Zero affected rows,
   * meaning no such id, or more than one is only logged, while SQL errors become
   * DataAccessException with the statement attached.
   */
  public void update(Invitation invitation)
    throws DataAccessException {

    PreparedStatement statement = null;
    Connection con = null;
    
    try {
      con = ConnectionPool2.getConnection();

      statement = con.prepareStatement(UPDATE_SQL);
      statement.setString(1, invitation.getInvitationName()); //InvitationName
      statement.setString(2, invitation.getFromName()); //FromName
      statement.setString(3, invitation.getFromEmail()); //FromEmail
      statement.setLong(4, invitation.getInvitationDate()); //InvitationDate
      statement.setLong(5, invitation.getReminder1Date()); //Reminder1Date
      statement.setLong(6, invitation.getReminder2Date()); //Reminder2Date
      statement.setLong(7, invitation.getReminder3Date()); //Reminder3Date
      statement.setLong(8, invitation.getReminder4Date()); //Reminder4Date
      statement.setLong(9, invitation.getReminder5Date());
      statement.setLong(10, invitation.getInvitationSentDate()); //InvitationSentDate
      statement.setLong(11, invitation.getReminder1SentDate()); //Reminder1SentDate
      statement.setLong(12, invitation.getReminder2SentDate()); //Reminder2SentDate
      statement.setLong(13, invitation.getReminder3SentDate()); //Reminder3SentDate
      statement.setLong(14, invitation.getReminder4SentDate()); //Reminder4SentDate
      statement.setLong(15, invitation.getReminder5SentDate()); //Reminder5SentDate
      statement.setLong(16, invitation.getReminderInterval()); //ReminderInterval
      statement.setLong(17, invitation.getReminderTime()); //ReminderTime
      // Bound with setInt to match getInt in the loaders; after computeReminderDates this value is
      // 0.
      statement.setInt(18, invitation.getReminderCount());
      statement.setString(19, invitation.getContentType()); //ContentType
      statement.setString(20, invitation.getInvitationSubject()); //InvitationSubject
      statement.setString(21, invitation.getInvitationMessage()); //InvitationMessage
      statement.setString(22, invitation.getReminderSubject()); //ReminderSubject
      statement.setString(23, invitation.getReminderMessage()); //ReminderMessage
      statement.setString(24, invitation.getLastReminderSubject()); //LastReminderSubject
      statement.setString(25, invitation.getLastReminderMessage()); //LastReminderMessage
      statement.setLong(26, invitation.getTaskId()); //TaskId
      statement.setLong(27, invitation.getInvitationId()); //InvitationId
      
      int n = statement.executeUpdate();

      if (n < 1) {
        LOG.warn(StringTable.get(120541) +
                       invitation.getInvitationId());
      } else if (n > 1) {
        LOG.warn(StringTable.get(120596) +
                       invitation.getInvitationId());
      }
    } catch (SQLException e) {
      throw new DataAccessException(StringTable.get(120657) + e.toString(), statement);
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(120681) + ignored.getMessage());
        }
      }

      if (con != null) {
        try {
          con.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(120738) + ignored.getMessage());
        }
      }
    }
  }

  /**
   * Checks the invitation message, reminder message and last reminder message in turn, each
   * labelled with its own string-table name; it only logs and leaves the invitation unchanged.
   */
  private void logTextFields(Invitation invitation) {
    logField(invitation, invitation.getInvitationMessage(), StringTable.get(120507));
    logField(invitation, invitation.getReminderMessage(), StringTable.get(120518));
    logField(invitation, invitation.getLastReminderMessage(), StringTable.get(120527));
  }

  /**
   * Null or empty text is skipped. Text missing either of two string-table markers is logged as a
   * warning, and text containing both is logged at debug level; both lines carry the field label,
   * the invitation name and the id.
   */
  private void logField(Invitation invitation, 
                        String text,
                        String name) {
    if (Utilities.isNullOrEmpty(text)) {
      return;
    }
    if (text.indexOf(StringTable.get(111019)) < 0 ||
        text.indexOf(StringTable.get(111022)) < 0) {
      LOG.warn(StringTable.get(111025) +
                     name + StringTable.get(111088) + 
                     invitation.getInvitationName() + StringTable.get(111110) + invitation.getInvitationId() + StringTable.get(111116));
    } else {
      LOG.debug(StringTable.get(111120) +
          name + StringTable.get(111088) + 
          invitation.getInvitationName() + StringTable.get(111110) + invitation.getInvitationId() + StringTable.get(111116));
    }
  }
  

  /**
   * Returns a list of Long values, one per row found.
   * A new connection is opened and closed when none is given.
   */
  public LongList listIds(long surveyId, Connection c)
    throws DataAccessException {

    PreparedStatement statement = null;
    ResultSet result = null;
    LongList query = new LongList(10);
    boolean isOwnConnection = false;
    Connection con = c;
    try {
      if (con == null) {
        isOwnConnection = true;
        con = ConnectionPool2.getConnection();
      }

      // The query text comes from the string table with surveyId as its only parameter; if no rows
      // match, the list is returned just as it was created.
      statement = con.prepareStatement(StringTable.get(110716));
      statement.setLong(1, surveyId);

      result = statement.executeQuery();

      while (result.next()) {
        // Each id read from the row is boxed into a Long before it is added to the LongList.
        query.add(new Long(result.getLong(1)));
      }
    } catch (SQLException e) {
      throw new DataAccessException(
        StringTable.get(110798) + e.toString(), statement);
    } finally {
      if (result != null) {
        try {
          result.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(110833) + ignored.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(110890) + ignored.getMessage());
        }
      }

      // Only a connection opened by this method is closed; a connection passed in as c stays open
      // for the caller.
      if (isOwnConnection) {
        if (con != null) {
          try {
            con.close();
          } catch (Exception ignored) {
            LOG.warn(StringTable.get(110958) + ignored.getMessage());
          }
        }
      }
    }

    return query;
  }

  /**
   * Runs a string-table query with surveyId, passing 0 to DatabaseUtils as the default value, on a
   * connection opened and closed here. An SQLException becomes code 2 carrying only its message,
   * with no statement attached.
   */
  public long countBySurvey(long surveyId)
    throws DataAccessException {

    Connection con = null;

    try {
      con = ConnectionPool2.getConnection();

      return DatabaseUtils.queryLongOrDefault(con, StringTable.get(110540),
        surveyId, 0L);
    } catch (SQLException e) {
      throw new DataAccessException(2,
        StringTable.get(110600) + e.getMessage());
    } finally {
      if (con != null) {
        try {
          con.close();
        } catch (Exception ignored) {
          LOG.warn(StringTable.get(110661) + ignored.getMessage());
        }
      }
    }
  }

  /**
   * Runs COUNT_ALL_SQL, which was built during class initialization. An SQLException becomes code
   * 2 with a string-table prefix before its message.
   */
  public int countAll()
    throws DataAccessException {

    try {
      // No connection is passed to DatabaseUtils.
      return DatabaseUtils.queryInt(null, COUNT_ALL_SQL);
    } catch (SQLException e) {
      throw new DataAccessException(2,
                                    StringTable.get(110454) + e.getMessage());    }
  }


  /**
   * Follows the same pattern as countAll but runs COUNT_TASKS_SQL and returns a long.
   */
  public long countTasks() throws DataAccessException {

    try {
      return DatabaseUtils.queryLong(null, COUNT_TASKS_SQL);
    } catch (SQLException e) {
      throw new DataAccessException(2,
                                    StringTable.get(110364) + e.getMessage());
    }
  }

  /**
   * The query text comes from the string table. On failure, only the SQLException message is
   * wrapped, with code 2 and no prefix.
   */
  public int countInvitations()
    throws DataAccessException {

    try {
      return DatabaseUtils.queryInt(null, StringTable.get(110328));
    }
    catch (SQLException e) {
      throw new DataAccessException(2,
                                    e.getMessage());
    }
  }

  /**
   * Called from the COUNT_ALL_SQL and COUNT_TASKS_SQL initializers. It turns
   * ClassNotFoundException into NoClassDefFoundError carrying the original as its cause. Because
   * that Error is thrown during static initialization, it propagates and InvitationDao fails to
   * initialize, so none of its methods can be used.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new
        NoClassDefFoundError().initCause(e);
    }
  }
}
