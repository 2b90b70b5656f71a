/*
 * Stores, loads, updates and deletes survey invitations in the OPS_Invitation table over JDBC, and
 * also runs a few single-value queries. Most methods borrow a connection from
 * ConnectionPoolManager. Methods that accept a Connection use it when it is not null. Result sets,
 * statements and any connection the method opened itself are closed in finally, and close failures
 * are logged instead of thrown. Columns map onto InvitationRecord fields whose names differ from
 * the column names, so insert, update, find and findBySurvey must all keep the same
 * field-to-column pairing. Every loaded record goes through computeReminderDates, and a record
 * that still holds a reminder count and interval is rewritten with explicit dates through update.
 */
package app.survey.store;

import errors.SurveyException;
import com.bridalix.survey.business.invitation.InvitationList;
import com.bridalix.survey.business.invitation.InvitationRecord;
import com.bridalix.survey.business.invitation.InvitationTask;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC implementation of {@link DataAccess.InvitationStore} for the OPS_Invitation table.
 */
public class InvitationRepository implements DataAccess.InvitationStore {

    /**
     * Every method here uses this for debug output and for warnings when closing a result set,
     * statement or connection fails. It is protected and not final, so code in the package or a
     * subclass can replace it.
     */
    protected static Logger log = Logger.getLogger(Strings.StringTable.get(213285));

    /**
     * insert binds the 24 placeholders in exactly this column order. InvitationSentDate and the
     * five reminder sent-date columns are not listed, so a new row gets whatever the table
     * supplies for them.
     */
    private static final String insertSql = "INSERT INTO OPS_Invitation ("
                                            + "InvitationId, InvitationName, FromName, FromEmail, "
                                            + "InvitationDate, Reminder1Date, Reminder2Date, Reminder3Date, Reminder4Date, Reminder5Date, "
                                            + "ReminderInterval, ReminderTime, ReminderCount, "
                                            + "ContentType, InvitationSubject, InvitationMessage, ReminderSubject, ReminderMessage, LastReminderSubject, LastReminderMessage, "
                                            + "SurveyId, TaskId, RemindIncompleteOn, RemoveDuplicateAddresses) VALUES ("
                                            + "?, ?, ?, ?, "
                                            + "?, ?, ?, ?, ?, ?, "
                                            + "?, ?, ?, "
                                            + "?, ?, ?, ?, ?, ?, ?, "
                                            + "?, ?, ?, ?) ";

    /**
     * These positions fix the result set indexes used by find: 4 to 9 are the planned dates, 10 to
     * 15 the sent dates, 16 ReminderInterval, and then TaskId at 26, SurveyId at 27 and
     * RemindIncompleteOn at 28. InvitationId is not selected because the caller already has it.
     */
    private static final String selectInvitationSql = "SELECT InvitationName, FromName, FromEmail, "
                                                      + "InvitationDate, Reminder1Date, Reminder2Date, Reminder3Date, Reminder4Date, Reminder5Date, "
                                                      + "InvitationSentDate, Reminder1SentDate, Reminder2SentDate, Reminder3SentDate, Reminder4SentDate, Reminder5SentDate, "
                                                      + "ReminderInterval, ReminderTime, ReminderCount, "
                                                      + "ContentType, InvitationSubject, InvitationMessage, ReminderSubject, ReminderMessage, LastReminderSubject, LastReminderMessage, "
                                                      + "TaskId, SurveyId, RemindIncompleteOn "
                                                      + "FROM OPS_Invitation WHERE InvitationId = ? ";

    /**
     * These are the same columns as selectInvitationSql but led by InvitationId, so every index in
     * findBySurvey is one higher. SurveyId and TaskId come in the opposite order, at 27 and 28.
     * Rows are sorted by InvitationName, which sets the order of the returned list.
     */
    private static final String selectBySurveySql = "SELECT InvitationId, InvitationName, FromName, FromEmail, "
                                                    + "InvitationDate, Reminder1Date, Reminder2Date, Reminder3Date, Reminder4Date, Reminder5Date, "
                                                    + "InvitationSentDate, Reminder1SentDate, Reminder2SentDate, Reminder3SentDate, Reminder4SentDate, Reminder5SentDate, "
                                                    + "ReminderInterval, ReminderTime, ReminderCount, "
                                                    + "ContentType, InvitationSubject, InvitationMessage, ReminderSubject, ReminderMessage, LastReminderSubject, LastReminderMessage, "
                                                    + "SurveyId, TaskId, RemindIncompleteOn "
                                                    + " FROM OPS_Invitation WHERE SurveyId = ? ORDER BY InvitationName ";

    /**
     * Lists only the ids of one survey, in ascending InvitationId order.
     */
    private static final String selectIdsSql = "SELECT InvitationId FROM OPS_Invitation WHERE SurveyId = ? ORDER BY InvitationId ";

    private static final String deleteInvitationSql = "DELETE FROM OPS_Invitation WHERE InvitationId = ?";

    /**
     * Invitee and invitee-attribute rows are keyed by InvitationId too, so each table needs its
     * own statement per invitation.
     */
    private static final String deleteInviteesSql = "DELETE FROM OPS_Invitee WHERE InvitationId = ?";

    private static final String deleteAttributesSql = "DELETE FROM OPS_InviteeAttribute WHERE InvitationId = ? ";

    /**
     * The 28 placeholders end with InvitationId for the WHERE clause. SurveyId and
     * RemoveDuplicateAddresses are not set, so an update never moves an invitation to another
     * survey or changes its duplicate flag. Unlike insert, it does write the six sent-date
     * columns.
     */
    private static final String updateSql = "UPDATE OPS_Invitation SET InvitationName = ?, FromName = ?, FromEmail = ?, "
                                            + "InvitationDate = ?, Reminder1Date = ?, Reminder2Date = ?, Reminder3Date = ?, Reminder4Date = ?, Reminder5Date = ?, "
                                            + "InvitationSentDate = ?, Reminder1SentDate = ?, Reminder2SentDate = ?, Reminder3SentDate = ?, Reminder4SentDate = ?, Reminder5SentDate = ?, "
                                            + "ReminderInterval = ?, ReminderTime = ?, ReminderCount = ?, "
                                            + "ContentType = ?, InvitationSubject = ?, InvitationMessage = ?, ReminderSubject = ?, ReminderMessage = ?, LastReminderSubject = ?, LastReminderMessage = ?, "
                                            + "TaskId = ?, RemindIncompleteOn = ? WHERE\tInvitationId = ? ";

    /**
     * The duplicate flag is kept out of updateSql. insert starts it at 1, and a full update leaves
     * it untouched.
     */
    private static final String updateDuplicatesSql = "UPDATE OPS_Invitation SET RemoveDuplicateAddresses = ? WHERE\tInvitationId = ? ";

    private static final String selectDuplicatesSql = "SELECT RemoveDuplicateAddresses FROM OPS_Invitation WHERE InvitationId = ? ";

    private static final String selectSurveyIdSql = "SELECT SurveyId FROM OPS_Invitation WHERE InvitationId = ? ";

    /**
     * Built once at class load by placing the fully qualified name of InvitationTask between two
     * string-table pieces. Renaming or moving that class changes this SQL text.
     */
    private static final String taskCountSql = Strings.StringTable.get(213331)
                                               + InvitationTask.class.getName()
                                               + Strings.StringTable.get(213388);

    /**
     * Built the same way as taskCountSql, and read by getTaskNumber.
     */
    private static final String lastInvitationIdSql = Strings.StringTable.get(213433)
                                                      + InvitationTask.class.getName()
                                                      + Strings.StringTable.get(213496);

    private static final String countAllSql = "SELECT Count(*) FROM OPS_Invitation";


    /**
     * Inserts a new invitation for the given survey, assigning it a new id from the sequence and storing that id in the
     * record.
     */
    @Override
    public void insert( final InvitationRecord invitationRecord, final long surveyId )
                    throws SurveyException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        try {
            // The connection is opened before the sequence call because SequenceGenerator.nextId
            // takes it. The same connection then runs the insert.
            connection = ConnectionPoolManager.openConnection();
            final long invitationId = SequenceGenerator.nextId( connection, 34 );
            // The new id is written into the caller's record before the insert runs, so the record
            // keeps that id even if the insert then fails.
            invitationRecord.setInvitationId( invitationId );
            preparedStatement = connection.prepareStatement( InvitationRepository.insertSql );
            preparedStatement.setLong( 1, invitationId );
            // Binds follow the insertSql column order: getWarning fills InvitationName, getKeyText
            // fills FromName and getPid fills FromEmail.
            preparedStatement.setString( 2, invitationRecord.getWarning() );
            preparedStatement.setString( 3, invitationRecord.getKeyText() );
            preparedStatement.setString( 4, invitationRecord.getPid() );
            // Stage 0 to 5 dates go into InvitationDate and Reminder1Date through Reminder5Date.
            preparedStatement.setLong( 5, invitationRecord.getStage0Date() );
            preparedStatement.setLong( 6, invitationRecord.getStage1Date() );
            preparedStatement.setLong( 7, invitationRecord.getStage2Date() );
            preparedStatement.setLong( 8, invitationRecord.getStage3Date() );
            preparedStatement.setLong( 9, invitationRecord.getStage4Date() );
            preparedStatement.setLong( 10, invitationRecord.getStage5Date() );
            // getSentDate fills ReminderInterval and getClosedDate fills ReminderTime. Both
            // loaders read these columns back into the same two fields, and computeReminderDates
            // relies on that when it treats sentDate as the interval.
            preparedStatement.setLong( 11, invitationRecord.getSentDate() );
            preparedStatement.setLong( 12, invitationRecord.getClosedDate() );
            preparedStatement.setInt( 13, invitationRecord.getReminderCount() );
            // ContentType comes from getKey. The six text getters then fill the invitation,
            // reminder and last-reminder subject and message columns in that order, so getBodyText
            // is InvitationMessage, getSignatureText is ReminderMessage and getLinkText is
            // LastReminderMessage.
            preparedStatement.setString( 14, invitationRecord.getKey() );
            preparedStatement.setString( 15, invitationRecord.getTitleText() );
            preparedStatement.setString( 16, invitationRecord.getBodyText() );
            preparedStatement.setString( 17, invitationRecord.getFooterText() );
            preparedStatement.setString( 18, invitationRecord.getSignatureText() );
            preparedStatement.setString( 19, invitationRecord.getUrlText() );
            preparedStatement.setString( 20, invitationRecord.getLinkText() );
            // SurveyId comes from the parameter, not from the record.
            preparedStatement.setLong( 21, surveyId );
            // getExpiryDate fills TaskId, and isEnabled is stored as 1 or 0 in RemindIncompleteOn.
            preparedStatement.setLong( 22, invitationRecord.getExpiryDate() );
            preparedStatement.setInt( 23, invitationRecord.isEnabled() ? 1 : 0 );
            // Every new invitation starts with RemoveDuplicateAddresses set to 1. Only
            // setRemoveDuplicateAddresses changes it afterwards.
            preparedStatement.setInt( 24, 1 );
            final int rows = preparedStatement.executeUpdate();
            // Any count other than exactly one row raises SurveyException code 2. It is not an
            // SQLException, so it passes the catch below and reaches the caller, while finally
            // still closes the statement and connection.
            if( rows != 1 ) {
                throw new SurveyException(2,
                                               Strings.StringTable.get(218946) + invitationRecord.getInvitationId()
                                                        + Strings.StringTable.get(101619) + surveyId);
            }
        }
        catch( final SQLException e ) {
            // The statement is handed to the exception along with the driver text. It is still
            // null when the failure happened before prepareStatement returned, for example inside
            // nextId.
            throw new SurveyException(Strings.StringTable.get(219105) + e.toString(),preparedStatement);
        }
        finally {
            // The statement is closed before the connection. Failures are only logged, so they
            // cannot replace the result or an exception already in flight.
            if( preparedStatement != null ) {
                try {
                    preparedStatement.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218998) + e.getMessage());
                }
            }
            if( connection != null ) {
                try {
                    connection.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(219055) + e.getMessage());
                }
            }
        }
    }


    /**
     * Loads the invitation with the specified ID and throws an exception if there is none. If the record still holds an
     * interval-based reminder schedule, it is converted to reminder dates and stored again.
     */
    @Override
    public InvitationRecord find( final long invitationId )
                    throws SurveyException {
        // The guard skips building the message string when debug logging is off.
        if( InvitationRepository.log.isDebugEnabled() ) {
            InvitationRepository.log.debug(Strings.StringTable.get(218520) + invitationId);
        }
        Object connectionMutex = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        Connection connection = null;
        InvitationRecord invitationRecord = null;
        try {
            // The record is created before any database work, but it is returned only when a row
            // is found. Otherwise the method throws.
            invitationRecord = new InvitationRecord();
            connection = ConnectionPoolManager.openConnection();
            preparedStatement = connection.prepareStatement( InvitationRepository.selectInvitationSql );
            preparedStatement.setLong( 1, invitationId );
            resultSet = preparedStatement.executeQuery();
            // Only the first row is mapped. InvitationId is not in the select list, so it is
            // copied from the parameter.
            if( resultSet.next() ) {
                invitationRecord.setInvitationId( invitationId );
                invitationRecord.setWarning( resultSet.getString( 1 ) );
                // The loaders fill text fields through the ...Piping setters, while insert and
                // update read the matching ...Text getters.
                invitationRecord.setKeyPiping( resultSet.getString( 2 ) );
                invitationRecord.setPid( resultSet.getString( 3 ) );
                invitationRecord.setStage0Date( resultSet.getLong( 4 ) );
                invitationRecord.setStage1Date( resultSet.getLong( 5 ) );
                invitationRecord.setStage2Date( resultSet.getLong( 6 ) );
                invitationRecord.setStage3Date( resultSet.getLong( 7 ) );
                invitationRecord.setStage4Date( resultSet.getLong( 8 ) );
                invitationRecord.setStage5Date( resultSet.getLong( 9 ) );
                // Sent dates 10 to 15 go into the stage done fields. update writes them back, but
                // insert never writes them.
                invitationRecord.setStage0Done( resultSet.getLong( 10 ) );
                invitationRecord.setStage1Done( resultSet.getLong( 11 ) );
                invitationRecord.setStage2Done( resultSet.getLong( 12 ) );
                invitationRecord.setStage3Done( resultSet.getLong( 13 ) );
                invitationRecord.setStage4Done( resultSet.getLong( 14 ) );
                invitationRecord.setStage5Done( resultSet.getLong( 15 ) );
                // ReminderInterval lands in sentDate and ReminderTime lands in closedDate. This is
                // the interval computeReminderDates reads below.
                invitationRecord.setSentDate( resultSet.getLong( 16 ) );
                invitationRecord.setClosedDate( resultSet.getLong( 17 ) );
                invitationRecord.setReminderCount( resultSet.getInt( 18 ) );
                invitationRecord.setKey( resultSet.getString( 19 ) );
                invitationRecord.setTitlePiping( resultSet.getString( 20 ) );
                invitationRecord.setBodyPiping( resultSet.getString( 21 ) );
                invitationRecord.setFooterPiping( resultSet.getString( 22 ) );
                invitationRecord.setSignaturePiping( resultSet.getString( 23 ) );
                invitationRecord.setUrlPiping( resultSet.getString( 24 ) );
                invitationRecord.setLinkPiping( resultSet.getString( 25 ) );
                // TaskId goes into expiryDate and SurveyId into lastCheck. RemindIncompleteOn
                // counts as enabled only when it equals 1, so a stored 2 reads as false.
                invitationRecord.setExpiryDate( resultSet.getLong( 26 ) );
                invitationRecord.setLastCheck( resultSet.getLong( 27 ) );
                invitationRecord.setEnabled( resultSet.getInt( 28 ) == 1 );
                // The invitation message is checked for two marker strings. A null message or one
                // containing both markers is logged at debug level. A message missing either
                // marker gives a warning.
                final String message = invitationRecord.getBodyText();
                if( (message == null) || ((message.indexOf( Strings.StringTable.get(213639) ) >= 0)
                                          && (message.indexOf( Strings.StringTable.get(213642) ) >= 0)) ) {
                    InvitationRepository.log.debug(Strings.StringTable.get(218665) + invitationRecord
                                                                                           .getWarning()
                                                   + Strings.StringTable.get(213741) + invitationRecord.getInvitationId()
                                                   + Strings.StringTable.get(213747));
                }
                else {
                    InvitationRepository.log.warn(Strings.StringTable.get(218581) + invitationRecord
                                                                                          .getWarning()
                                                  + Strings.StringTable.get(213741) + invitationRecord.getInvitationId()
                                                  + Strings.StringTable.get(213747));
                }
                // A second row for the same id is only logged. The first row's values are what the
                // caller receives.
                if( resultSet.next() ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218721) + invitationId
                                                  + Strings.StringTable.get(121856));
                }
            }
            else {
                // No row gives SurveyException code 3. It is thrown inside try, but the catch
                // handles only SQLException, so it reaches the caller unchanged.
                throw new SurveyException(3,
                                               Strings.StringTable.get(218540) + invitationId
                                                        + Strings.StringTable.get(173901));
            }
        }
        catch( final SQLException e ) {
            throw new SurveyException(Strings.StringTable.get(218924) + e.toString(), preparedStatement);
        }
        finally {
            if( resultSet != null ) {
                try {
                    resultSet.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218777) + e.getMessage());
                }
            }
            if( preparedStatement != null ) {
                try {
                    preparedStatement.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218821) + e.getMessage());
                }
            }
            if( connection != null ) {
                try {
                    connection.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218876) + e.getMessage());
                }
            }
        }
        // This runs after finally has returned the connection, so update borrows a fresh one. A
        // record with ReminderCount 0 comes back as loaded, with no write.
        final boolean changed = computeReminderDates( invitationRecord );
        if( changed ) {
            update( invitationRecord );
        }
        return invitationRecord;
    }


    /**
     * Converts an interval-based reminder schedule into explicit reminder dates, then clears the reminder count and
     * interval.<br>
     * Returns true if the record was modified by this method.
     */
    private boolean computeReminderDates( final InvitationRecord invitationRecord ) {
        // Worked example: stage0Date 1000, interval 600 and ReminderCount 3 give stage1 1600,
        // stage2 2200 and stage3 2800. Stage 4 and 5 keep their loaded values.
        final long mainDate = invitationRecord.getStage0Date();
        final int reminders = invitationRecord.getReminderCount();
        // A count of 0 means the schedule is already stored as explicit dates, so the caller skips
        // the database write.
        if( reminders == 0 ) {
            return false;
        }
        // The sentDate is being used to hold the reminder interval.
        final long seconds = invitationRecord.getSentDate();
        // A negative count passes none of these tests. No date is set, yet the count and interval
        // are still cleared and true is returned.
        if( 1 <= reminders ) {
            invitationRecord.setStage1Date( mainDate + seconds );
        }
        if( 2 <= reminders ) {
            invitationRecord.setStage2Date( mainDate + (seconds * 2) );
        }
        if( 3 <= reminders ) {
            invitationRecord.setStage3Date( mainDate + (seconds * 3) );
        }
        if( 4 <= reminders ) {
            invitationRecord.setStage4Date( mainDate + (seconds * 4) );
        }
        // This test is an equality, so a count above 5 sets stages 1 to 4 and leaves stage 5 as
        // loaded.
        if( 5 == reminders ) {
            invitationRecord.setStage5Date( mainDate + (seconds * 5) );
        }
        // Clearing the count and interval makes the conversion one-time. The next load sees count
        // 0 and returns false, so once update has stored the result, the loaders do not write
        // again.
        invitationRecord.setReminderCount( 0 );
        invitationRecord.setSentDate( 0L );
        return true;
    }


    /**
     * Finds all invitations for the specified survey ID and returns a list of invitation records describing them. If no
     * invitations exist, an empty list is returned. If a connection is passed in as a parameter, it will be used;
     * otherwise the method will get the connection from the pool and close it before returning.
     */
    @Override
    public InvitationList findBySurvey( final long surveyId, Connection connection )
                    throws SurveyException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        // The list is never null. It stays empty when the survey has no rows.
        final InvitationList invitationList = new InvitationList();
        InvitationRecord invitationRecord = null;
        Object connectionMutex = null;
        // release records whether this method opened the connection itself. Only then is it closed
        // in finally, so a caller's connection stays open for its own further work.
        boolean release = false;
        try {
            if( connection == null ) {
                release = true;
                connection = ConnectionPoolManager.openConnection();
            }
            preparedStatement = connection.prepareStatement( InvitationRepository.selectBySurveySql );
            preparedStatement.setLong( 1, surveyId );
            resultSet = preparedStatement.executeQuery();
            while( resultSet.next() ) {
                invitationRecord = new InvitationRecord();
                // Each index is one higher than in find because InvitationId leads the select
                // list.
                invitationRecord.setInvitationId( resultSet.getLong( 1 ) );
                invitationRecord.setWarning( resultSet.getString( 2 ) );
                invitationRecord.setKeyPiping( resultSet.getString( 3 ) );
                invitationRecord.setPid( resultSet.getString( 4 ) );
                invitationRecord.setStage0Date( resultSet.getLong( 5 ) );
                invitationRecord.setStage1Date( resultSet.getLong( 6 ) );
                invitationRecord.setStage2Date( resultSet.getLong( 7 ) );
                invitationRecord.setStage3Date( resultSet.getLong( 8 ) );
                invitationRecord.setStage4Date( resultSet.getLong( 9 ) );
                invitationRecord.setStage5Date( resultSet.getLong( 10 ) );
                invitationRecord.setStage0Done( resultSet.getLong( 11 ) );
                invitationRecord.setStage1Done( resultSet.getLong( 12 ) );
                invitationRecord.setStage2Done( resultSet.getLong( 13 ) );
                invitationRecord.setStage3Done( resultSet.getLong( 14 ) );
                invitationRecord.setStage4Done( resultSet.getLong( 15 ) );
                invitationRecord.setStage5Done( resultSet.getLong( 16 ) );
                // ReminderInterval at 17 goes into sentDate and ReminderTime at 18 into
                // closedDate, the same pairing find uses.
                invitationRecord.setSentDate( resultSet.getLong( 17 ) );
                invitationRecord.setClosedDate( resultSet.getLong( 18 ) );
                invitationRecord.setReminderCount( resultSet.getInt( 19 ) );
                invitationRecord.setKey( resultSet.getString( 20 ) );
                invitationRecord.setTitlePiping( resultSet.getString( 21 ) );
                invitationRecord.setBodyPiping( resultSet.getString( 22 ) );
                invitationRecord.setFooterPiping( resultSet.getString( 23 ) );
                invitationRecord.setSignaturePiping( resultSet.getString( 24 ) );
                invitationRecord.setUrlPiping( resultSet.getString( 25 ) );
                invitationRecord.setLinkPiping( resultSet.getString( 26 ) );
                // SurveyId at 27 goes into lastCheck and TaskId at 28 into expiryDate. The column
                // order differs from find, but the field pairing is the same.
                invitationRecord.setLastCheck( resultSet.getLong( 27 ) );
                invitationRecord.setExpiryDate( resultSet.getLong( 28 ) );
                invitationRecord.setEnabled( resultSet.getInt( 29 ) == 1 );
                // This checks three message columns and logs only at debug level. find checks just
                // the invitation message and can warn.
                logReminderMessages( invitationRecord );
                // update always takes its own pooled connection, even when the caller passed one
                // in, and it runs while this result set is still open. A converted row therefore
                // holds two connections at once.
                final boolean changed = computeReminderDates( invitationRecord );
                if( changed ) {
                    update( invitationRecord );
                }
                // The record is added after conversion, so the list holds the computed reminder
                // dates.
                invitationList.add( invitationRecord );
            }
        }
        catch( final SQLException e ) {
            throw new SurveyException(Strings.StringTable.get(218488) + e.toString(), preparedStatement);
        }
        finally {
            if( resultSet != null ) {
                try {
                    resultSet.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218311) + e.getMessage());
                }
            }
            if( preparedStatement != null ) {
                try {
                    preparedStatement.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218365) + e.getMessage());
                }
            }
            if( release && (connection != null) ) {
                try {
                    connection.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218430) + e.getMessage());
                }
            }
        }
        return invitationList;
    }


    /**
     * Runs the three delete statements for the specified invitation ID and warns if the last one did not affect exactly
     * one row. If a connection is passed in as a parameter, it will be used; otherwise the method will get the connection
     * from the pool and close it before returning.
     */
    @Override
    public void deleteById( final long invitationId, Connection connection )
                    throws SurveyException {
        PreparedStatement preparedStatement = null;
        boolean release = false;
        try {
            if( connection == null ) {
                release = true;
                connection = ConnectionPoolManager.openConnection();
            }
            // The three statements run in this order on one connection. Whether each is committed
            // on its own depends on the connection's auto-commit mode, since no transaction calls
            // are made here.
            preparedStatement = connection.prepareStatement( Strings.StringTable.get(217910) );
            preparedStatement.setLong( 1, invitationId );
            preparedStatement.executeUpdate();
            // Closing and nulling between statements means finally only closes the statement still
            // open, and the catch reports the statement that actually failed.
            preparedStatement.close();
            preparedStatement = null;
            preparedStatement = connection.prepareStatement( Strings.StringTable.get(217967) );
            preparedStatement.setLong( 1, invitationId );
            preparedStatement.executeUpdate();
            preparedStatement.close();
            preparedStatement = null;
            preparedStatement = connection.prepareStatement( Strings.StringTable.get(218014) );
            preparedStatement.setLong( 1, invitationId );
            // Only the last statement's count is checked. Zero rows or more than one only produce
            // a warning, and the earlier counts are ignored.
            final int rows = preparedStatement.executeUpdate();
            if( rows < 1 ) {
                InvitationRepository.log.warn(Strings.StringTable.get(218064) + invitationId);
            }
            else if( rows > 1 ) {
                InvitationRepository.log.warn(Strings.StringTable.get(218119) + invitationId);
            }
        }
        catch( final SQLException e ) {
            throw new SurveyException(Strings.StringTable.get(218287) + e.toString(), preparedStatement);
        }
        finally {
            if( preparedStatement != null ) {
                try {
                    preparedStatement.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218180) + e.getMessage());
                }
            }
            if( release && (connection != null) ) {
                try {
                    connection.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(218237) + e.getMessage());
                }
            }
        }
    }


    /**
     * Removes all invitations found for the specified survey ID, one by one through {@link #deleteById}. If a connection
     * is passed in as a parameter, it will be used; otherwise each call gets its own connection from the pool.
     */
    @Override
    public void deleteBySurvey( final long surveyId, final Connection connection )
                    throws SurveyException {
        // Loading first may rewrite reminder schedules through update, before any row is deleted.
        final InvitationList invitationList = findBySurvey( surveyId, connection );
        // Each pass deletes the last record and then drops it from the list until the list is
        // empty, so invitations go in reverse InvitationName order. If deleteById throws, the
        // remaining ones are left, and earlier deletions stand as far as the connection has
        // committed them.
        while( invitationList.size() > 0 ) {
            deleteById( invitationList.get( invitationList.size() - 1 ).getInvitationId(), connection );
            invitationList.removeAt( invitationList.size() - 1 );
        }
    }


    /**
     * Updates an existing invitation record in the table.
     */
    @Override
    public void update( final InvitationRecord invitationRecord )
                    throws SurveyException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        try {
            // A pooled connection is always used, even when findBySurvey was given a caller's
            // connection.
            connection = ConnectionPoolManager.openConnection();
            preparedStatement = connection.prepareStatement( InvitationRepository.updateSql );
            // The bind order follows updateSql and uses the same field-to-column pairing as
            // insert. The stage done values then fill the six sent-date columns at 10 to 15.
            preparedStatement.setString( 1, invitationRecord.getWarning() );
            preparedStatement.setString( 2, invitationRecord.getKeyText() );
            preparedStatement.setString( 3, invitationRecord.getPid() );
            preparedStatement.setLong( 4, invitationRecord.getStage0Date() );
            preparedStatement.setLong( 5, invitationRecord.getStage1Date() );
            preparedStatement.setLong( 6, invitationRecord.getStage2Date() );
            preparedStatement.setLong( 7, invitationRecord.getStage3Date() );
            preparedStatement.setLong( 8, invitationRecord.getStage4Date() );
            preparedStatement.setLong( 9, invitationRecord.getStage5Date() );
            preparedStatement.setLong( 10, invitationRecord.getStage0Done() );
            preparedStatement.setLong( 11, invitationRecord.getStage1Done() );
            preparedStatement.setLong( 12, invitationRecord.getStage2Done() );
            preparedStatement.setLong( 13, invitationRecord.getStage3Done() );
            preparedStatement.setLong( 14, invitationRecord.getStage4Done() );
            preparedStatement.setLong( 15, invitationRecord.getStage5Done() );
            preparedStatement.setLong( 16, invitationRecord.getSentDate() );
            preparedStatement.setLong( 17, invitationRecord.getClosedDate() );
            preparedStatement.setInt( 18, invitationRecord.getReminderCount() );
            preparedStatement.setString( 19, invitationRecord.getKey() );
            preparedStatement.setString( 20, invitationRecord.getTitleText() );
            preparedStatement.setString( 21, invitationRecord.getBodyText() );
            preparedStatement.setString( 22, invitationRecord.getFooterText() );
            preparedStatement.setString( 23, invitationRecord.getSignatureText() );
            preparedStatement.setString( 24, invitationRecord.getUrlText() );
            preparedStatement.setString( 25, invitationRecord.getLinkText() );
            preparedStatement.setLong( 26, invitationRecord.getExpiryDate() );
            preparedStatement.setInt( 27, invitationRecord.isEnabled() ? 1 : 0 );
            // A record whose id is not in the table updates nothing. That case is only warned
            // about below, so the caller gets no exception.
            preparedStatement.setLong( 28, invitationRecord.getInvitationId() );
            final int rows = preparedStatement.executeUpdate();
            if( rows < 1 ) {
                InvitationRepository.log.warn(Strings.StringTable.get(217663) + invitationRecord.getInvitationId());
            }
            else if( rows > 1 ) {
                InvitationRepository.log.warn(Strings.StringTable.get(217718) + invitationRecord.getInvitationId());
            }
        }
        catch( final SQLException e ) {
            throw new SurveyException(Strings.StringTable.get(217886) + e.toString(), preparedStatement);
        }
        finally {
            if( preparedStatement != null ) {
                try {
                    preparedStatement.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(217779) + e.getMessage());
                }
            }
            if( connection != null ) {
                try {
                    connection.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(217836) + e.getMessage());
                }
            }
        }
    }


    /**
     * Logs at debug level, for each message of the record, whether it contains both marker strings.
     */
    private void logReminderMessages( final InvitationRecord invitationRecord ) {
        // Following the insert mapping, the three checks cover InvitationMessage, ReminderMessage
        // and LastReminderMessage. Each third argument is a label that goes into the log text.
        logReminderMessage( invitationRecord, invitationRecord.getBodyText(), Strings.StringTable.get(214942) );
        logReminderMessage( invitationRecord, invitationRecord.getSignatureText(), Strings.StringTable.get(214953) );
        logReminderMessage( invitationRecord, invitationRecord.getLinkText(), Strings.StringTable.get(217649) );
    }


    /**
     * Logs at debug level whether a non-empty message contains both marker strings.
     */
    private void logReminderMessage( final InvitationRecord invitationRecord, final String message, final String field ) {
        // Null or empty messages are skipped here, whereas find logs a null invitation message in
        // its debug branch.
        if( Utilities.isNullOrEmpty( message ) ) {
            return;
        }
        // Both markers must be present for the first message. If either is missing, the other
        // message is logged, also at debug level.
        if( (message.indexOf( Strings.StringTable.get(213639) ) >= 0)
            && (message.indexOf( Strings.StringTable.get(213642) ) >= 0) ) {
            InvitationRepository.log.debug(Strings.StringTable.get(217577) + field
                                           + Strings.StringTable.get(217555) + invitationRecord.getWarning()
                                           + Strings.StringTable.get(213741) + invitationRecord.getInvitationId()
                                           + Strings.StringTable.get(213747));
        }
        else {
            InvitationRepository.log.debug(Strings.StringTable.get(217481) + field
                                           + Strings.StringTable.get(217555) + invitationRecord.getWarning()
                                           + Strings.StringTable.get(213741) + invitationRecord.getInvitationId()
                                           + Strings.StringTable.get(213747));
        }
    }


    /**
     * Runs the id query for the specified value and returns the found IDs in a list. If nothing is found, an empty list
     * is returned. If a connection is provided as a parameter, that will be used; otherwise the connection will be taken
     * and released locally.
     */
    public LongList findIds( final long surveyId, Connection connection )
                    throws SurveyException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        // The list starts with room for ten ids and comes back empty when no row matches.
        final LongList vector = new LongList( 10 );
        boolean release = false;
        try {
            // The connection is handled the same way as in findBySurvey: it is opened and later
            // closed only when the caller passed null.
            if( connection == null ) {
                release = true;
                connection = ConnectionPoolManager.openConnection();
            }
            // The query text comes from the string table, and its single parameter is bound to
            // surveyId.
            preparedStatement = connection.prepareStatement( Strings.StringTable.get(217178) );
            preparedStatement.setLong( 1, surveyId );
            resultSet = preparedStatement.executeQuery();
            while( resultSet.next() ) {
                // Each id is boxed into a Long before it is added.
                vector.add( new Long( resultSet.getLong( 1 ) ) );
            }
        }
        catch( final SQLException e ) {
            throw new SurveyException(Strings.StringTable.get(217446) + e.toString(), preparedStatement);
        }
        finally {
            if( resultSet != null ) {
                try {
                    resultSet.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(217260) + e.getMessage());
                }
            }
            if( preparedStatement != null ) {
                try {
                    preparedStatement.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(217317) + e.getMessage());
                }
            }
            if( release && (connection != null) ) {
                try {
                    connection.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(217385) + e.getMessage());
                }
            }
        }
        return vector;
    }


    /**
     * Runs a single-value query for the specified ID and returns its result, or 0 if there is none.
     */
    public long countForId( final long id )
                    throws SurveyException {
        Connection connection = null;
        try {
            // The connection is opened here and closed in finally. The 0L passed to SqlHelper is
            // what this method returns when the query finds no row.
            connection = ConnectionPoolManager.openConnection();
            return SqlHelper.queryLongOrDefault( connection, Strings.StringTable.get(217002), id, 0L );
        }
        catch( final SQLException e ) {
            // Only the driver message is kept, with code 2, and no statement is attached.
            throw new SurveyException(2,
                                           Strings.StringTable.get(217117) + e.getMessage());
        }
        finally {
            if( connection != null ) {
                try {
                    connection.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(217062) + e.getMessage());
                }
            }
        }
    }


    /**
     * Runs the task-related count query and returns its result.
     */
    public int countByTask()
                    throws SurveyException {
        try {
            // A null connection is passed to SqlHelper. This method opens nothing itself and
            // closes nothing.
            return SqlHelper.queryInt( null, InvitationRepository.taskCountSql );
        }
        catch( final SQLException e ) {
            throw new SurveyException(2,
                                           Strings.StringTable.get(216916) + e.getMessage());
        }
    }


    /**
     * Runs the task-related single-value query and returns its result as a long.
     */
    public long getTaskNumber()
                    throws SurveyException {
        try {
            // Unlike countForId, no default is passed for the case where the query finds no row.
            return SqlHelper.queryLong( null, InvitationRepository.lastInvitationIdSql );
        }
        catch( final SQLException e ) {
            throw new SurveyException(2,
                                           Strings.StringTable.get(216826) + e.getMessage());
        }
    }


    /**
     * Runs the count query and returns its result.
     */
    public int countAll()
                    throws SurveyException {
        // The message string is built without an isDebugEnabled guard, unlike find.
        InvitationRepository.log.debug(Strings.StringTable.get(216744));
        try {
            // The query text comes from the string table, and SqlHelper gets a null connection, as
            // in countByTask.
            return SqlHelper.queryInt( null, Strings.StringTable.get(216790) );
        }
        catch( final SQLException e ) {
            throw new SurveyException(2, e.getMessage());
        }
    }


    /**
     * Stores the remove-duplicate-addresses flag for the specified invitation.
     */
    public void setRemoveDuplicateAddresses( final long invitationId, final boolean removedupes )
                    throws SurveyException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        try {
            connection = ConnectionPoolManager.openConnection();
            preparedStatement = connection.prepareStatement( Strings.StringTable.get(216346) );
            // true is stored as 1 and false as 0, the same encoding insert uses when it starts the
            // flag at 1.
            preparedStatement.setInt( 1, removedupes ? 1 : 0 );
            preparedStatement.setLong( 2, invitationId );
            // Zero matching rows, or more than one, only produce a warning, so an unknown id does
            // not raise an exception.
            final int rows = preparedStatement.executeUpdate();
            if( rows < 1 ) {
                InvitationRepository.log.warn(Strings.StringTable.get(216425) + invitationId);
            }
            else if( rows > 1 ) {
                InvitationRepository.log.warn(Strings.StringTable.get(216504) + invitationId);
            }
        }
        catch( final SQLException e ) {
            throw new SurveyException(Strings.StringTable.get(201445) + e.toString(), preparedStatement);
        }
        finally {
            if( preparedStatement != null ) {
                try {
                    preparedStatement.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(216589) + e.getMessage());
                }
            }
            if( connection != null ) {
                try {
                    connection.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(216670) + e.getMessage());
                }
            }
        }
    }


    /**
     * Runs a single-value query for the specified ID and answers whether its result is greater than 0.
     */
    public boolean hasAnyForId( final long id )
                    throws SurveyException {
        Connection connection = null;
        try {
            connection = ConnectionPoolManager.openConnection();
            // With the 0L default, a missing row reads as false. A stored result of 3 gives true,
            // and 0 gives false.
            return SqlHelper.queryLongOrDefault( connection, Strings.StringTable.get(216108), id, 0L ) > 0L;
        }
        catch( final SQLException e ) {
            throw new SurveyException(2,
                                           Strings.StringTable.get(216255) + e.getMessage());
        }
        finally {
            if( connection != null ) {
                try {
                    connection.close();
                }
                catch( final Exception e ) {
                    InvitationRepository.log.warn(Strings.StringTable.get(216184) + e.getMessage());
                }
            }
        }
    }

}
