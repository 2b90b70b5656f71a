/*
 * Reads and writes mail account messages and their recipients through JDBC, with every SQL
 * statement and column name looked up in StringTable. Each public method opens its own connection
 * from ConnectionPoolManager, prepares only the statements it needs, and closes result sets,
 * statements and connection in a finally block that logs close failures instead of throwing them.
 * listMailAccounts rebuilds SurveyMimeMessage objects and their RecipientAddress lists from two
 * queries, while saveMailAccount (through createMailAccount) and updateMailAccount write a
 * message's first from address, subject, content and body. sendMail inserts recipient rows,
 * addRecipient deletes one and runs a further statement once none remain, and sendMailMessage
 * rewrites one recipient row by its id. SQL failures surface as SurveyException, and the only
 * instance state is the final SQL strings.
 */
package app.survey.store;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MessageCreationException;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SurveyMimeMessage;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import errors.MailSenderDao;
import errors.SurveyException;

import app.strings.StringTable;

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
 * Database implementation of the MailSenderDao interface.
 */
public class MailStore implements MailSenderDao
{
  /**
   * Class logger.
   */
  private static final Logger logger = Logger.getLogger(StringTable.get(3181));

  /**
   * SQL statement for listing mail account data.
   */
  private final String listMailAccountsSql = StringTable.get(243143);

  /**
   * SQL statement for listing recipients of a message.
   */
  private final String listRecipientsSql = StringTable.get(243200);

  /**
   * SQL statement for getting the number of recipients of a message.
   */
  private final String countRecipientsSql = StringTable.get(241431);

  /**
   * SQL statement for creating a mail account.
   */
  private final String createMailAccountSql = StringTable.get(242582);

  /**
   * SQL statement for adding recipients.
   */
  private final String addRecipientSql = StringTable.get(241990);

  /**
   * SQL statement for deleting a recipient of a message.
   */
  private final String deleteRecipientSql = StringTable.get(241351);

  /**
   * SQL statement applied to a message that has no recipients left.
   */
  private final String orphanMessageSql = StringTable.get(241504);

  /**
   * SQL statement for modifying an existing mail account in the database.
   */
  private final String updateMailAccountSql = StringTable.get(240323);

  /**
   * SQL statement for updating a recipient in the database.
   */
  private final String updateRecipientSql = StringTable.get(240917);

  /**
   * Lists all mail accounts from the database.
   *
   * @param session the mail session to which the messages will belong.
   *
   * @return the list of mail accounts.
   */
  public SurveyMimeMessage[] listMailAccounts(Session session)
      throws SurveyException
  {
    // Reused database resources:
    Connection connection = null;
    // The statements and result sets are declared outside the try so the finally block can close
    // whichever were opened, and so the SQLException handler can pass both statements to
    // SurveyException.
    PreparedStatement preparedStatement1 = null;
    PreparedStatement preparedStatement2 = null;
    ResultSet resultSet1 = null;
    ResultSet resultSet2 = null;

    // Collects only accounts that end up with at least one valid recipient; it is turned into the
    // returned array after the connection is closed.
    Vector messages = new Vector();
    String encoding = SystemGlobals.getCharacterEncoding();

    // List messages and recipients:
    try
    {
      // One connection serves the account query and every recipient query of this listing.
      connection = ConnectionPoolManager.openConnection();
      preparedStatement1 = connection.prepareStatement(this.listMailAccountsSql);
      resultSet1 = preparedStatement1.executeQuery();
      while (resultSet1.next())
      {
        // This id is stored on the message and also bound as the only parameter of the recipient
        // query below, linking each account to its recipient rows.
        long id = resultSet1.getLong(StringTable.get(-24231));
        // Reset for every account row and set only when a recipient is added without an exception.
        boolean anySuccess = false;
        try
        {
          // A MessageCreationException from building or configuring this message skips just this
          // account; it is handed to Utilities.handleException and the loop goes on with the next
          // row.
          SurveyMimeMessage message = new SurveyMimeMessage(session,
              encoding);
          message.setMessageId(id);
          message.configure(resultSet1.getString(StringTable.get(243176)),
              resultSet1.getString(StringTable.get(243185)),
              resultSet1.getString(StringTable.get(238652)),
              resultSet1.getString(StringTable.get(-14765)),
              resultSet1.getString(StringTable.get(243195)));

          // The recipient statement is prepared once, on the first account row, and rebound for
          // each later account; with no account rows it stays null and the finally block skips it.
          if (preparedStatement2 == null)
          {
            preparedStatement2 = connection.prepareStatement(this.listRecipientsSql);
          }
          preparedStatement2.setLong(1, id);
          // Under JDBC, executing the same statement again closes its previous result set, so only
          // the newest one is left for the finally block to close.
          resultSet2 = preparedStatement2.executeQuery();

          // Add recipients:
          while (resultSet2.next())
          {
            try
            {
              // A recipient whose address or encoding is rejected is logged and skipped while the
              // others are still added; three recipient rows with one AddressException give a
              // message with two recipients.
              RecipientAddress recipient = new RecipientAddress(resultSet2
                  .getString(StringTable.get(243266)), resultSet2
                  .getString(StringTable.get(243274)), encoding);
              recipient.setId(resultSet2.getLong(StringTable.get(243281)));
              recipient.setLabel(resultSet2.getString(StringTable.get(15260)));
              message.addRecipient(recipient);
              anySuccess = true;
            }
            catch (AddressException ex)
            {
              logger.warn(StringTable.get(243304) + ex.toString());
            }
            catch (UnsupportedEncodingException ex)
            {
              logger.warn(StringTable.get(243304) + ex.toString());
            }
          }

          // An account with no recipient rows, or with every recipient rejected, is left out of
          // the result entirely.
          if (anySuccess)
          {
            // Only messages with at least one valid recipient are listed:
            message.setBodyPrepared(false);
            messages.addElement(message);
          }
        }
        catch (MessageCreationException ex)
        {
          Utilities.handleException(null, ex, StringTable.get(243386));
        }
      }
    }
    catch (SQLException ex)
    {
      // Any SQLException aborts the whole listing, so accounts built before the failure are not
      // returned.
      throw new SurveyException(StringTable.get(243442) + ex.toString(),
          preparedStatement1, preparedStatement2);
    }
    finally
    {
      // Each close sits in its own try so that a failure closing one resource does not stop the
      // later ones from being closed.
      if (resultSet1 != null)
      {
        try
        {
          resultSet1.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(243477) + ex.toString());
        }
      }
      if (resultSet2 != null)
      {
        try
        {
          resultSet2.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(243536) + ex.toString());
        }
      }
      if (preparedStatement1 != null)
      {
        try
        {
          preparedStatement1.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(243594) + ex.toString());
        }
      }
      if (preparedStatement2 != null)
      {
        try
        {
          preparedStatement2.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(243594) + ex.toString());
        }
      }
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(243660) + ex.toString());
        }
      }
    }

    // The typed array has exactly the vector's size; when no account qualifies, the result is a
    // zero-length array rather than null.
    SurveyMimeMessage[] result = (SurveyMimeMessage[]) messages
        .toArray(new SurveyMimeMessage[messages.size()]);
    // The array already holds the message references, so clearing the vector does not affect the
    // result.
    messages.removeAllElements();

    return result;
  }

  /**
   * Saves a new mail account message to the database.
   *
   * @param message the message to save to the database.
   *
   * @return the identifier assigned to the saved message.
   */
  public long saveMailAccount(SurveyMimeMessage message)
      throws SurveyException
  {
    long id = -1;

    try
    {
      // Only the first from address is stored; its personal name and address fill the first two
      // account columns.
      InternetAddress account = (InternetAddress) message
          .getFrom()[0];

      // Only the first from address of the message is used.
      id = createMailAccount(account.getPersonal(), account.getAddress(),
          message.getSubject(), (String) message.getContent(),
          message.getBody());
    }
    catch (MessagingException ex)
    {
      // MessagingException and IOException come from reading the message and are wrapped with code
      // 2 and the subject text, whereas SQL failures arrive as createMailAccount's own
      // SurveyException.
      throw new SurveyException(2,
          StringTable.get(243075)
          + message.getSubjectText() + StringTable.get(68806) + ex.toString());
    }
    catch (IOException ex)
    {
      throw new SurveyException(2,
          StringTable.get(243075)
          + message.getSubjectText() + StringTable.get(68806) + ex.toString());
    }

    return id;
  }

  /**
   * Creates a new mail account in the database.
   *
   * @param senderName    the name to associate with the sender's mail address.
   * @param senderAddress the address from which mail will be sent.
   * @param subject       the subject line of the mail.
   * @param contentType   the content of the mail.
   * @param content       the body of the mail.
   *
   * @return the identifier assigned to the new mail account.
   */
  public long createMailAccount(String senderName, String senderAddress,
      String subject, String contentType, String content)
      throws SurveyException
  {
    // Reused database resources:
    Connection connection = null;
    PreparedStatement preparedStatement = null;

    long id = -1;

    try
    {
      // The connection is opened before the id is taken, so both happen inside the same
      // SQLException handler.
      connection = ConnectionPoolManager.openConnection();

      // The key is allocated by SequenceIdAllocator before the insert, so the caller gets the id
      // without reading it back from the database.
      id = SequenceIdAllocator.nextId(2);
      preparedStatement = connection.prepareStatement(this.createMailAccountSql);
      preparedStatement.setLong(1, id);
      preparedStatement.setString(2, senderName);
      preparedStatement.setString(3, senderAddress);
      preparedStatement.setString(4, subject);
      // getContent's value fills this slot and getBody the next, the same order updateMailAccount
      // binds them in.
      preparedStatement.setString(5, contentType);
      preparedStatement.setString(6, content);
      // The seventh column records the current SystemClock time, which updateMailAccount refreshes
      // on every update.
      preparedStatement.setLong(7, SystemClock.getCurrentTime());
      int rowcount = preparedStatement.executeUpdate();

      // A row count other than one is only logged; the allocated id is still returned.
      if (rowcount < 1)
      {
        logger.warn(StringTable.get(242711) + senderAddress
            + StringTable.get(242799) + subject);
      }

      if (rowcount > 1)
      {
        logger.warn(StringTable.get(242810) + senderAddress
            + StringTable.get(242799) + subject);
      }
    }
    catch (SQLException ex)
    {
      // The failing statement is passed along with the message so SurveyException can report it.
      throw new SurveyException(StringTable.get(242929) + ex.toString(),
          preparedStatement);
    }
    finally
    {
      if (preparedStatement != null)
      {
        try
        {
          preparedStatement.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(242959) + ex.toString());
        }
      }

      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(243021) + ex.toString());
        }
      }
    }

    return id;
  }
  
  /**
   * Stores the recipients of a mail message to the database. Each of the two
   * lists of recipients is stored with its own recipient type.
   *
   * @param messageId           the unique identifier of a mail message.
   * @param primaryRecipients   the first list of recipients of the message.
   * @param secondaryRecipients the second list of recipients of the message.
   */
  public void sendMail(long messageId, Address[] primaryRecipients,
      Address[] secondaryRecipients)
      throws SurveyException
  {
    // Reused database resources:
    Connection connection = null;
    PreparedStatement preparedStatement1 = null;
    PreparedStatement preparedStatement2 = null;

    // Create recipients of the first list:
    try
    {
      // Both recipient lists are written over this single connection.
      connection = ConnectionPoolManager.openConnection();

      // A null list is skipped and an empty one inserts nothing, so either list may be absent.
      if (primaryRecipients != null)
      {
        for (int i = 0; i < primaryRecipients.length; i++)
        {
          // Each recipient row gets its own key from SequenceIdAllocator, so two primary and one
          // secondary address consume three ids.
          long id = SequenceIdAllocator
              .nextId(3);
          // Prepared lazily, so a list that is null or empty never prepares its statement and the
          // finally block skips it.
          if (preparedStatement1 == null)
          {
            preparedStatement1 = connection.prepareStatement(this.addRecipientSql);
          }
          preparedStatement1.setLong(1, id);
          preparedStatement1.setLong(2, messageId);
          // Each address is cast to InternetAddress to read its personal name and bare address.
          preparedStatement1.setString(3,
              ((InternetAddress) primaryRecipients[i]).getPersonal());
          String address = ((InternetAddress) primaryRecipients[i]).getAddress();
          preparedStatement1.setString(4, address);
          // The fifth parameter is the recipient type taken from StringTable; the second list
          // binds a different key here, which is what tells the two lists apart in storage.
          preparedStatement1.setString(5, StringTable.get(242119));

          int rowcount = preparedStatement1.executeUpdate();

          // Unexpected row counts are only logged, and the loop goes on with the next address.
          if (rowcount < 1)
          {
            logger.warn(StringTable.get(242155) + address
                + StringTable.get(242220));
          }

          if (rowcount > 1)
          {
            logger.warn(StringTable.get(242241) + address
                + StringTable.get(242316));
          }
        }
      }

      // Create recipients of the second list:
      if (secondaryRecipients != null)
      {
        // The second list uses its own statement built from the same insert SQL, differing only in
        // the bound recipient type.
        for (int i = 0; i < secondaryRecipients.length; i++)
        {
          long id = SequenceIdAllocator
              .nextId(3);
          if (preparedStatement2 == null)
          {
            preparedStatement2 = connection.prepareStatement(this.addRecipientSql);
          }
          preparedStatement2.setLong(1, id);
          preparedStatement2.setLong(2, messageId);
          preparedStatement2.setString(3,
              ((InternetAddress) secondaryRecipients[i]).getPersonal());
          String address = ((InternetAddress) secondaryRecipients[i]).getAddress();
          preparedStatement2.setString(4, address);
          preparedStatement2.setString(5, StringTable.get(242327));

          int rowcount = preparedStatement2.executeUpdate();

          if (rowcount < 1)
          {
            logger.warn(StringTable.get(242350) + address
                + StringTable.get(242220));
          }

          if (rowcount > 1)
          {
            logger.warn(StringTable.get(242241) + address
                + StringTable.get(242316));
          }
        }
      }
    }
    catch (SQLException ex)
    {
      // An SQLException stops the remaining inserts and is reported with code 2.
      throw new SurveyException(2,
          StringTable.get(242415) + ex.toString());
    }
    finally
    {
      if (preparedStatement1 != null)
      {
        try
        {
          preparedStatement1.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(242458) + ex.toString());
        }
      }

      if (preparedStatement2 != null)
      {
        try
        {
          preparedStatement2.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(242458) + ex.toString());
        }
      }

      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(242524) + ex.toString());
        }
      }
    }
  }

  /**
   * Deletes the recipient with the given address from the message. If the
   * message has no recipients left afterwards, a further statement is run on
   * the message.
   *
   * @param messageId the unique identifier of the message.
   * @param recipient the recipient to delete.
   */
  public void addRecipient(long messageId, InternetAddress recipient)
      throws SurveyException
  {
    // Reused database resources:
    Connection connection = null;
    PreparedStatement preparedStatement1 = null;
    PreparedStatement preparedStatement2 = null;
    PreparedStatement preparedStatement3 = null;
    ResultSet resultSet = null;

    try
    {
      // The delete, the count and the optional follow-up statement all run over this one
      // connection, in that order.
      connection = ConnectionPoolManager.openConnection();

      // Delete the recipient if listed:
      preparedStatement1 = connection.prepareStatement(this.deleteRecipientSql);
      // Rows are matched by message id plus bare address, so an address that is not listed deletes
      // nothing and raises no error.
      preparedStatement1.setLong(1, messageId);
      preparedStatement1.setString(2, recipient.getAddress());
      // execute is used here, so the number of deleted rows is not checked.
      preparedStatement1.execute();

      // Get the number of recipients:
      preparedStatement2 = connection.prepareStatement(this.countRecipientsSql);
      preparedStatement2.setLong(1, messageId);
      resultSet = preparedStatement2.executeQuery();
      // The count query is expected to return exactly one row; its first column is read as the
      // remaining number of recipients.
      resultSet.next();
      int recipientCount = resultSet.getInt(1);

      // Only a count of exactly zero triggers the follow-up statement: removing the last of one
      // recipient runs it, while removing one of two leaves a count of one and stops here.
      if (recipientCount == 0)
      {
        preparedStatement3 = connection.prepareStatement(this.orphanMessageSql);
        preparedStatement3.setLong(1, messageId);
        int rowcount = preparedStatement3.executeUpdate();

        if (rowcount < 1)
        {
          // A row count other than one from the follow-up statement is only logged.
          logger.warn(StringTable.get(241562) + messageId
              + StringTable.get(241622));
        }

        if (rowcount > 1)
        {
          logger.warn(StringTable.get(241659) + messageId
              + StringTable.get(241725));
        }
      }
    }
    catch (SQLException ex)
    {
      throw new SurveyException(2,
          StringTable.get(241761) + ex.toString());
    }
    finally
    {
      // The statements are closed before the result set here; each close is guarded separately, so
      // the order does not stop any of them from running.
      if (preparedStatement1 != null)
      {
        try
        {
          preparedStatement1.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(241805) + ex.toString());
        }
      }

      if (preparedStatement2 != null)
      {
        try
        {
          preparedStatement2.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(241805) + ex.toString());
        }
      }

      if (preparedStatement3 != null)
      {
        try
        {
          preparedStatement3.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(241805) + ex.toString());
        }
      }

      if (resultSet != null)
      {
        try
        {
          resultSet.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(241872) + ex.toString());
        }
      }

      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(241931) + ex.toString());
        }
      }
    }
  }

  /**
   * Updates the stored data of a recipient.
   *
   * @param recipient the recipient to update.
   */
  public void sendMailMessage(RecipientAddress recipient)
      throws SurveyException
  {
    // The id is the update's key (bound fourth below), so a negative id is rejected with
    // IllegalArgumentException before any connection is opened.
    if (recipient.getId() < 0)
    {
      throw new IllegalArgumentException(StringTable.get(240838));
    }

    // Reused database resources:
    PreparedStatement preparedStatement = null;
    Connection connection = null;

    try
    {
      connection = ConnectionPoolManager.openConnection();
      preparedStatement = connection.prepareStatement(this.updateRecipientSql);
      // Personal name, address and label are rewritten; the id itself is never changed.
      preparedStatement.setString(1, recipient.getPersonal());
      preparedStatement.setString(2, recipient.getAddress());
      preparedStatement.setString(3, recipient.getLabel());
      preparedStatement.setLong(4, recipient.getId());
      int rowcount = preparedStatement.executeUpdate();

      // A missing or duplicated row is only logged with the address and id, and the method returns
      // normally.
      if (rowcount < 1)
      {
        logger.warn(StringTable.get(241028)
            + recipient.getAddress() + StringTable.get(241097) + recipient.getId());
      }
      else if (rowcount > 1)
      {
        logger.warn(StringTable.get(241110)
            + recipient.getAddress() + StringTable.get(241097) + recipient.getId());
      }
    }
    catch (SQLException ex)
    {
      // The statement is passed along with the message so the SurveyException can report it.
      throw new SurveyException(StringTable.get(241191) + ex.toString(),
          preparedStatement);
    }
    finally
    {
      if (preparedStatement != null)
      {
        try
        {
          preparedStatement.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(241226) + ex.toString());
        }
      }

      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(241292) + ex.toString());
        }
      }
    }
  }
  
  /**
   * Updates the specified mail account in the database.
   *
   * @param message the message to save in the database.
   */
  public void updateMailAccount(SurveyMimeMessage message)
      throws SurveyException
  {
    // Reused database resources.
    PreparedStatement preparedStatement = null;
    Connection connection = null;

    try
    {
      connection = ConnectionPoolManager.openConnection();
      // The statement is prepared before the message is read, so a failure reading the message
      // still passes through the finally block that closes it.
      preparedStatement = connection.prepareStatement(this.updateMailAccountSql);

      // The inner try turns message-reading failures into SurveyException with code 2, leaving
      // only SQLException for the outer handler.
      try
      {
        // As in saveMailAccount, only the first from address is written.
        InternetAddress account = (InternetAddress)message.getFrom()[0];

        preparedStatement.setString(1, account.getPersonal());
        preparedStatement.setString(2, account.getAddress());
        preparedStatement.setString(3, message.getSubject());
        // Content and body bind in the same order as in createMailAccount's insert, so an account
        // saved and later updated keeps its column layout.
        preparedStatement.setString(4, (String)message.getContent());
        preparedStatement.setString(5, message.getBody());
        // The stored time is refreshed to the current SystemClock value on every update.
        preparedStatement.setLong(6, SystemClock.getCurrentTime());
        // The key is the message id, the same value listMailAccounts sets on each message it
        // builds.
        preparedStatement.setLong(7, message.getMessageId());
        int rowcount = preparedStatement.executeUpdate();

        // A row count of zero or more than one is only logged with the message id.
        if (rowcount < 1)
        {
          logger.warn(StringTable.get(240459) + message.getMessageId());
        }
        else if (rowcount > 1)
        {
          logger.warn(StringTable.get(240528) + message.getMessageId());
        }
      }
      catch (MessagingException ex)
      {
        throw new SurveyException(2,
            StringTable
            .get(240607)
            + message.getSubjectText() + StringTable.get(68806) + ex.toString());
      }
      catch (IOException ex)
      {
        throw new SurveyException(2,
            StringTable
            .get(240607)
            + message.getSubjectText() + StringTable.get(68806) + ex.toString());
      }
    }
    catch (SQLException ex)
    {
      throw new SurveyException(StringTable.get(240677) + ex.toString(),
          preparedStatement);
    }
    finally
    {
      if (preparedStatement != null)
      {
        try
        {
          preparedStatement.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(240710) + ex.toString());
        }
      }

      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (SQLException ex)
        {
          logger.warn(StringTable.get(240774) + ex.toString());
        }
      }
    }
  }
}
