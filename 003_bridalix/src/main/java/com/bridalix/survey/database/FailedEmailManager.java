/*
 * Keeps emails that could not be delivered in two tables, one OPS_FailedEmailMsg row per message
 * and one OPS_FailedEmailRecipient row per recipient, joined on FailedEmailMsgId, and reads them
 * back as Email objects. A caller stores a message with saveMessage or insertMessage, which return
 * the new message id. That id is then passed to saveRecipients. getFailedEmails rebuilds each
 * Email with that id as its failed id and gives each recipient its row id as storage id;
 * removeRecipient, updateRecipient and updateMessage later use these as keys. Each database method
 * gets a connection from ConnectionPool2 and closes its statements and connection in a finally
 * block, logging close errors instead of throwing them.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.FailedEmailPersistence;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Email;
import com.bridalix.survey.util.EmailCreationException;
import com.bridalix.survey.util.EmailRecipient;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Handles failed emails
 */
public class FailedEmailManager implements FailedEmailPersistence {

    /**
     * Static logger shared by every instance; unexpected row counts and close failures in this
     * class are only written here, never thrown.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.EmailManagerDB");

    /** SQL */

    // select
    private final String selectMessagesSql = "SELECT * FROM OPS_FailedEmailMsg";
    /**
     * Bound to one message id per call; getFailedEmails prepares it once and rebinds it for each
     * message row.
     */
    private final String selectRecipientsSql = "SELECT * FROM OPS_FailedEmailRecipient WHERE FailedEmailMsgId = ?";
    /**
     * Used by removeRecipient after a delete to learn whether the message still has any recipient
     * rows.
     */
    private final String countRecipientsSql = "SELECT COUNT(*) FROM OPS_FailedEmailRecipient WHERE FailedEmailMsgId = ?";

    //insert
    private final String insertMessageSql = "INSERT INTO OPS_FailedEmailMsg" +
                                            " (FailedEmailMsgId, FromName, FromEmail, Subject, Message, Type, EntryDate)" +
                                            " VALUES (?,?,?,?,?,?,?)";
    /**
     * The Description column receives the reason text chosen in saveRecipients, so one statement
     * serves both undelivered and invalid recipients.
     */
    private final String insertRecipientSql = "INSERT INTO OPS_FailedEmailRecipient" +
                                              " (FailedEmailRecipientId, FailedEmailMsgId, ToName, ToEmail, Description)" +
                                              " VALUES (?,?,?,?,?)";

    // delete
    private final String deleteRecipientSql = "DELETE FROM OPS_FailedEmailRecipient" +
                                              " WHERE FailedEmailMsgId = ?" +
                                              " AND ToEmail = ?";
    /**
     * Run only by removeRecipient, and only once the recipient count for the message has reached
     * zero.
     */
    private final String deleteMessageSql = "DELETE FROM OPS_FailedEmailMsg" +
                                            " WHERE FailedEmailMsgId = ?";

    // update
    private final String updateMessageSql = "UPDATE OPS_FailedEmailMsg SET" +
                                            " FromName = ?," +
                                            " FromEmail = ?," +
                                            " Subject = ?," +
                                            " Message = ?," +
                                            " Type = ?," +
                                            " EntryDate = ?" +
                                            " WHERE FailedEmailMsgId = ?";
    /**
     * Keyed on FailedEmailRecipientId rather than on the address, so name, address and description
     * can all be rewritten in one update.
     */
    private final String updateRecipientSql = "UPDATE OPS_FailedEmailRecipient SET" +
                                              " ToName = ?," +
                                              " ToEmail = ?," +
                                              " Description = ?" +
                                              " WHERE FailedEmailRecipientId = ? ";

    /**
     * Retrieves all failed emails in the storage.
     */
    @Override
    public Email[] getFailedEmails(Session session) {
        // Runs the recipient query for each message while the message result set is still open, so
        // both statements share this one connection.
        Connection con = null;
        PreparedStatement msgPS = null, recipientPS = null;
        ResultSet msgRS = null, recipientRS  = null;
        // Collects only the emails that end up with at least one recipient; it is turned into an
        // array after the finally block.
        Vector v = new Vector();
        // The same encoding is passed to Email and to every EmailRecipient so that names and
        // content are built consistently.
        String encoding = SystemGlobals.getCharacterEncoding();
        try {
            con = ConnectionPool2.getConnection();
            msgPS = con.prepareStatement(selectMessagesSql);
            msgRS = msgPS.executeQuery();
            while (msgRS.next()) {
                long failedEmailMsgId = msgRS.getLong("FailedEmailMsgId");
                // Reset for every message row so that recipients of an earlier message cannot make
                // a later one count as having recipients.
                boolean hasRecipients = false;
                try {
                    Email failedEmail = new Email(session, encoding);
                    // mark this email as the failed email with the given id
                    failedEmail.setFailedId(failedEmailMsgId);
                    // create email with the content
                    failedEmail.createMessage(msgRS.getString("FromName"), msgRS.getString("FromEmail"),
                        msgRS.getString("Subject"), msgRS.getString("Message"),
                        msgRS.getString("Type"));
                    // get recipients for the failed email
                    if (recipientPS == null)
                        recipientPS = con.prepareStatement(selectRecipientsSql);
                    // The lazily prepared statement is reused; only the message id parameter
                    // changes between messages.
                    recipientPS.setLong(1, failedEmailMsgId);
                    recipientRS = recipientPS.executeQuery();
                    while (recipientRS.next()) {
                        try {
                            // Address and encoding errors are caught for this one row, so a bad
                            // recipient is logged and dropped while the rest of the message still
                            // loads.
                            EmailRecipient recipient = new EmailRecipient(recipientRS.getString("ToEmail"), recipientRS.getString("ToName"), encoding);
                            // Keeping the row id lets updateRecipient later target exactly this
                            // row, even if the address itself is changed.
                            recipient.setStorageId(recipientRS.getLong("FailedEmailRecipientId"));
                            recipient.setDescription(recipientRS.getString("Description"));
                            failedEmail.addRecipient(recipient);
                            hasRecipients = true;
                        } catch (AddressException  e) {
                            log.warn("EmailManagerDB.getFailedEmails(): Invalid recipient while creating failed email: " + e.toString());
                        } catch (UnsupportedEncodingException e) {
                            log.warn("EmailManagerDB.getFailedEmails(): Invalid recipient while creating failed email: " + e.toString());
                        }
                    }
                    // an email none of whose recipients could be re-created is skipped
                    if (hasRecipients) {
                        // Each email that is returned is marked with setSave(false) before it is
                        // added to the result.
                        failedEmail.setSave(false);
                        v.addElement(failedEmail);
                    }
                } catch (EmailCreationException e) {
                    // A message whose content cannot be built is logged and skipped; the outer
                    // loop carries on with the next message row.
                    Utilities.logException(null, e, "EmailManagerDB.getFailedEmails(): Email creation failed");
                }
            }
        } catch (SQLException e) {
            // Any SQL error aborts the whole load, discards the emails gathered so far, and passes
            // both statements to the exception.
            throw new PersistenceException("EmailManagerDB.getFailedEmails(): " + e.toString(), msgPS, recipientPS);
        } finally {
            // Result sets are closed before their statements and the connection last; each close
            // has its own try so one failure does not stop the rest.
            if (msgRS != null) {
                try {
                    msgRS.close();
                } catch(SQLException e) {
                    log.warn("EmailManagerDB.getFailedEmails(): Cannot close ResultSet \n" + e.toString());
                }
            }
            if (recipientRS != null) {
                try {
                    recipientRS.close();
                } catch(SQLException e) {
                    log.warn("EmailManagerDB.getFailedEmails(): Cannot close ResultSet\n" + e.toString());
                }
            }
            if (msgPS != null) {
                try {
                    msgPS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.getFailedEmails(): Cannot close PreparedStatement\n" + e.toString());
                }
            }
            if (recipientPS != null) {
                try {
                    recipientPS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.getFailedEmails(): Cannot close PreparedStatement\n" + e.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.getFailedEmails(): Cannot close Connection\n" + e.toString());
                }
            }
        }
        // An empty message table, or one whose messages all lack usable recipients, gives a
        // zero-length array rather than null.
        Email[] emails = (Email[])v.toArray(new Email[v.size()]);
        // The vector is cleared once its contents have been copied into the array.
        v.removeAllElements();
        return emails;
    }

    /**
     *  Saves the email in the failed storage.
     *
     *  @throws PersistenceException
     */
    @Override
    public long saveMessage(Email failedEmail) {
        try {
            // Only the first From address is stored; the email must have at least one, and it must
            // be an InternetAddress.
            InternetAddress fromAddress = (InternetAddress)failedEmail.getFrom()[0];
            // The body is cast to String, so the email's content must be plain text held as a
            // String; the new message id from insertMessage is returned unchanged.
            return insertMessage(
                    fromAddress.getPersonal(),
                    fromAddress.getAddress(),
                    failedEmail.getSubject(),
                    (String)failedEmail.getContent(),
                    failedEmail.getEmailType());
        } catch (MessagingException e) {
            // Errors raised while reading the from, subject or content fields are rethrown as
            // PersistenceException with the email's log string attached.
            throw new PersistenceException(2,
            "EmailManagerDB.saveMessage(): Exception while saving failed email: "
               + failedEmail.toLogString() + "\n" + e.toString());
        } catch (IOException e) {
            throw new PersistenceException(2,
            "EmailManagerDB.saveMessage(): Exception while saving failed email: "
               + failedEmail.toLogString() + "\n" + e.toString());
    }
    }

    /**
     *  Creates failed email in the storage
     *
     *  @throws PersistenceException
     */
    @Override
    public long insertMessage(String fromName, String fromEmail,
                                String subject, String message, String emailType) throws PersistenceException {
        // Inserts one message row and returns its id; the caller needs that id to attach
        // recipients with saveRecipients.
        Connection con = null;
        PreparedStatement msgPS = null;
        // Overwritten by the sequence value before the insert; an SQL error is thrown rather than
        // returned, so callers do not get this value back from a failed insert.
        long failedEmailMsgId = -1;
        try {
            con = ConnectionPool2.getConnection();
            // get storage id for failed email
            failedEmailMsgId = SequenceManager.nextId(2);
            // The id is fetched before the statement is prepared and is bound as the first column,
            // FailedEmailMsgId.
            msgPS = con.prepareStatement(insertMessageSql);
            msgPS.setLong(1, failedEmailMsgId);
            msgPS.setString(2, fromName);
            msgPS.setString(3, fromEmail);
            msgPS.setString(4, subject);
            msgPS.setString(5, message);
            msgPS.setString(6, emailType);
            // EntryDate is stamped with the current time from TimeUtil when the row is inserted.
            msgPS.setLong(7, TimeUtil.getLongTime());
            int updatedRows = msgPS.executeUpdate();
            // Exactly one row is expected; zero or several rows are only logged, and the id is
            // still returned.
            if (updatedRows < 1) {
                log.warn("EmailManagerDBsaveMessage(): Failed email has not been saved in the storage, fromEmail " + fromEmail + ", subject " + subject);
            }
            if (updatedRows > 1) {
                log.warn("EmailManagerDBsaveMessage(): Multiple row for failed email have been saved in the storage (instead fo one), fromEmail " + fromEmail + ", subject " + subject);
            }
        } catch (SQLException e) {
            // The statement is handed to the exception together with the SQL error text.
            throw new PersistenceException("EmailManagerDBsaveMessage(): " + e.toString(), msgPS);
        } finally {
            if (msgPS != null) {
                try {
                    msgPS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDBsaveMessage(): Cannot close PreparedStatement\n " + e.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDBsaveMessage(): Cannot close Connection\n" + e.toString());
                }
            }
        }
        return failedEmailMsgId;
    }

    /**
     * Stores all 'failed' recipients of the email (those that have not been delivered)
     */
    @Override
    public void saveRecipients(long failedEmailMsgId, Address[] failedRecipients, Address[] invalidRecipients) {
        // Writes one recipient row per address, all under the same message id, so that
        // getFailedEmails can later rebuild the recipient list.
        Connection con = null;
        PreparedStatement unDeliveredRecipientPS = null;
        PreparedStatement invalidRecipientPS = null;
        try {
            con = ConnectionPool2.getConnection();
            // save undelivered recipients
            if (failedRecipients != null) {
                // A null array is skipped and an empty one adds nothing; for example 2 undelivered
                // plus 1 invalid address give 3 rows, each with its own id.
                for (int i = 0; i < failedRecipients.length; i++) {
                    // Every recipient row gets a fresh id from SequenceManager, which
                    // getFailedEmails later reads back as the recipient's storage id.
                    long failedEmailRecipientId = SequenceManager.nextId(3);
                    // The statement is prepared only when the first element is reached, so no
                    // statement is created for an empty or null array.
                    if (unDeliveredRecipientPS == null)
                        unDeliveredRecipientPS = con.prepareStatement(insertRecipientSql);
                    unDeliveredRecipientPS.setLong(1, failedEmailRecipientId);
                    unDeliveredRecipientPS.setLong(2, failedEmailMsgId);
                    // Each address is cast to InternetAddress; its personal name goes to ToName
                    // and its address string to ToEmail.
                    unDeliveredRecipientPS.setString(3, ((InternetAddress)failedRecipients[i]).getPersonal());
                    String toAddress = ((InternetAddress)failedRecipients[i]).getAddress();
                    unDeliveredRecipientPS.setString(4, toAddress);
                    // The fixed text marks these recipients as undelivered, and getFailedEmails
                    // copies it back into the recipient's description.
                    unDeliveredRecipientPS.setString(5, "The message has not been delivered.");
                    int updatedRows = unDeliveredRecipientPS.executeUpdate();
                    if (updatedRows < 1) {
                        log.warn("EmailManagerDB.saveRecipients(): Recipient for the failed email " + toAddress + " has not been saved!");
                    }
                    if (updatedRows > 1) {
                        log.warn("EmailManagerDB.saveRecipients(): Multiple rows for failed email recipient " + toAddress + " are saved");
                    }
                }
            }

            // save invalid recipients
            if (invalidRecipients != null) {
                for (int i = 0; i < invalidRecipients.length; i++) {
                    // The invalid addresses get their own ids and their own statement, but the
                    // insert SQL is the same as for undelivered ones.
                    long failedEmailRecipientId = SequenceManager.nextId(3);
                    if (invalidRecipientPS == null)
                        invalidRecipientPS = con.prepareStatement(insertRecipientSql);
                    invalidRecipientPS.setLong(1, failedEmailRecipientId);
                    invalidRecipientPS.setLong(2, failedEmailMsgId);
                    invalidRecipientPS.setString(3, ((InternetAddress)invalidRecipients[i]).getPersonal());
                    String toAddress = ((InternetAddress)invalidRecipients[i]).getAddress();
                    invalidRecipientPS.setString(4, toAddress);
                    // The description is the only thing that tells an invalid-address row apart
                    // from an undelivered one.
                    invalidRecipientPS.setString(5, "Invalid email address.");
                    int updatedRows = invalidRecipientPS.executeUpdate();
                    if (updatedRows < 1) {
                        log.warn("EmailManagerDB.saveRecipients(): recipient for the failed email " + toAddress + " has not been saved!");
                    }
                    if (updatedRows > 1) {
                        log.warn("EmailManagerDB.saveRecipients(): Multiple rows for failed email recipient " + toAddress + " are saved");
                    }
                }
            }
        } catch (SQLException e) {
            // An SQL error stops both loops at once and is rethrown; the message text carries the
            // SQL error.
            throw new PersistenceException(2, "EmailManagerDB.saveRecipients(): Bad SQL\n "+ e.toString());
        } finally {
            if (unDeliveredRecipientPS != null) {
                try {
                    unDeliveredRecipientPS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.saveRecipients(): Cannot close PreparedStatement\n " + e.toString());
                }
            }
            if (invalidRecipientPS != null) {
                try {
                    invalidRecipientPS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.saveRecipients(): Cannot close PreparedStatement\n " + e.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.saveRecipients(): Cannot close Connection\n" + e.toString());
                }
            }
        }
    }

    /**
     * Removes the specified recipient from the failed email.
     */
    @Override
    public void removeRecipient(long failedEmailMsgId, InternetAddress recipient) {
        // Deletes one recipient by address and then deletes the message row too if no recipient
        // rows remain, so a message never stays without recipients after this call.
        Connection con = null;
        PreparedStatement deletePS = null;
        PreparedStatement countPS = null;
        PreparedStatement removeMsgPS = null;
        ResultSet countRS = null;
        try {
            con = ConnectionPool2.getConnection();
            // The match is on message id plus address, so every row for that address under this
            // message is removed together.
            deletePS = con.prepareStatement(deleteRecipientSql);
            deletePS.setLong(1, failedEmailMsgId);
            deletePS.setString(2, recipient.getAddress());
            deletePS.execute();
            // The count is taken after the delete on the same connection, so it reflects the rows
            // that are left.
            countPS = con.prepareStatement(countRecipientsSql);
            countPS.setLong(1, failedEmailMsgId);
            countRS = countPS.executeQuery();
            // COUNT(*) always yields exactly one row, so the single next() places the cursor on
            // the count.
            countRS.next();
            // count how many recipients left for the email
            int recipientCount = countRS.getInt(1);
            // Example: a message with two recipients keeps its row when the first is removed
            // (count 1); removing the second gives count 0 and deletes the message row.
            if (recipientCount == 0) {
                // there are no more recipients
                removeMsgPS = con.prepareStatement(deleteMessageSql);
                removeMsgPS.setLong(1, failedEmailMsgId);
                int updatedRows = removeMsgPS.executeUpdate();
                if (updatedRows < 1) {
                    log.warn("EmailManagerDB.removeRecipient(): no rows for failed email " + failedEmailMsgId + " have been removed from the storage!");
                }
                if (updatedRows > 1) {
                    log.warn("EmailManagerDB.removeRecipient(): Multiple rows for failed email " + failedEmailMsgId + " have been removed from the storage");
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(2, "EmailManagerDB.removeRecipient(): Bad SQL\n "+ e.toString());
        } finally {
            // Statements are closed first, then the count result set, then the connection, each in
            // its own guarded close.
            if (deletePS != null) {
                try {
                    deletePS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.removeRecipient(): Cannot close PreparedStatement\n " + e.toString());
                }
            }
            if (countPS != null) {
                try {
                    countPS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.removeRecipient(): Cannot close PreparedStatement\n " + e.toString());
                }
            }
            if (removeMsgPS != null) {
                try {
                    removeMsgPS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.removeRecipient(): Cannot close PreparedStatement\n " + e.toString());
                }
            }
            if (countRS != null) {
                try {
                    countRS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.removeRecipient(): Cannot close ResultSet \n" + e.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.removeRecipient(): Cannot close Connection\n" + e.toString());
                }
            }
        }
    }

    /**
     * Updates the recipient.
     */
    @Override
    public void updateRecipient(EmailRecipient recipient) {
        // A negative storage id is rejected before any connection is taken, since the update can
        // only find a row by that id.
        if (recipient.getStorageId() < 0) {
            throw new IllegalArgumentException("EmailManagerDB.updateRecipient() Attempt to update recipient " +
                                                "without storageId");
        }
        PreparedStatement recipientPS = null;
        Connection con = null;
        try {
            con = ConnectionPool2.getConnection();
            recipientPS = con.prepareStatement(updateRecipientSql);
            // All three columns are overwritten from the recipient, including the address, using
            // the storage id as the key.
            recipientPS.setString(1, recipient.getPersonal());
            recipientPS.setString(2, recipient.getAddress());
            recipientPS.setString(3, recipient.getDescription());
            recipientPS.setLong(4, recipient.getStorageId());
            int updatedRows = recipientPS.executeUpdate();
            // A missing row or several updated rows are only logged; the caller gets no signal
            // that nothing changed.
            if (updatedRows < 1) {
                log.warn("EmailManagerDB.updateRecipient(): Recipient to update is not found: " + recipient.getAddress() + ", storageId " + recipient.getStorageId());
            } else if (updatedRows > 1) {
               log.warn("EmailManagerDB.updateRecipient(): multiple rows have been updated for recipient " + recipient.getAddress() + ", storageId " +  recipient.getStorageId());
            }
        } catch (SQLException e) {
            throw new PersistenceException("EmailManagerDB.updateRecipient(): " + e.toString(), recipientPS);
        } finally {
            if (recipientPS != null) {
                try {
                    recipientPS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.updateRecipient(): Cannot close PreparedStatement\n" + e.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.updateRecipient(): Cannot close Connection\n" + e.toString());
                }
            }
        }
    }

    /**
     * Updates failed message
     */
    @Override
    public void updateMessage(Email failedEmail) {
        // Builds the whole update from the Email itself, keyed on the failed id that
        // getFailedEmails set on it.
        PreparedStatement emailPS = null;
        Connection con = null;
        try {
            con = ConnectionPool2.getConnection();
            // The statement is prepared before the email fields are read, so reading errors are
            // caught in the inner try and SQL errors in the outer one.
            emailPS = con.prepareStatement(updateMessageSql);
            try {
                // As in saveMessage, only the first From address is stored and the content must be
                // a String.
                InternetAddress from = (InternetAddress) failedEmail.getFrom()[0];
                emailPS.setString(1, from.getPersonal());
                emailPS.setString(2, from.getAddress());
                emailPS.setString(3, failedEmail.getSubject());
                emailPS.setString(4, (String) failedEmail.getContent());
                emailPS.setString(5, failedEmail.getEmailType());
                // EntryDate is reset to the current time on every update, not kept from the
                // original insert.
                emailPS.setLong(6, TimeUtil.getLongTime());
                // The failed id binds the WHERE clause; an email that has no matching row updates
                // nothing and is only logged.
                emailPS.setLong(7, failedEmail.getFailedId());
                int updatedRows = emailPS.executeUpdate();
                if (updatedRows < 1) {
                    log.warn("EmailManagerDB.updateMessage(): no rows updated for email, failedId " + failedEmail.getFailedId());
                } else if (updatedRows > 1) {
                   log.warn("EmailManagerDB.updateMessage(): multiple rows updated for email with failedId "+ failedEmail.getFailedId());
                }
            } catch (MessagingException e) {
                // Reading errors are rethrown as PersistenceException with the email's log string,
                // while the finally block still closes the statement and connection.
                throw new PersistenceException(2,
                        "EmailManagerDB.saveMessage(): Exception while updating failed email: "
                           + failedEmail.toLogString() + "\n" + e.toString());
            } catch (IOException e) {
                throw new PersistenceException(2,
                        "EmailManagerDB.saveMessage(): Exception while updating failed email: "
                           + failedEmail.toLogString() + "\n" + e.toString());
            }
        } catch (SQLException e) {
            // SQL errors from preparing or running the update are wrapped together with the
            // statement.
            throw new PersistenceException("EmailManagerDB.updateMessage(): " + e.toString(), emailPS);
        } finally {
            if (emailPS != null) {
                try {
                    emailPS.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.updateMessage(): Cannot close PreparedStatement\n" + e.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    log.warn("EmailManagerDB.updateMessage(): Cannot close Connection\n" + e.toString());
                }
            }
        }
    }
}
