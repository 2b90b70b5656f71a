/*
 * Maps a multiple-choice answer between a MultipleResponse object and three tables. load runs one
 * query that joins option rows to their optional text and numeric rows, and it marks the matching
 * options as selected. store inserts one option row per selected index and then that option's
 * field row, and delete removes every row for a question and respondent. The tag field type of an
 * option decides where its extra value goes: types 1 and 3 use the text table, 4 the long column
 * and 5 the decimal column. store only inserts, so rows already present for the same question and
 * respondent stay in place.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.MultipleResponsePersistence;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads, writes and deletes multiple-choice answers. Each selected option gets one
 * OPS_ResponseMultipleOption row, plus at most one text or numeric row keyed by that row's id.
 * Given a null connection, a method takes one from ConnectionPool2 and closes it itself; a
 * connection passed in is left open.
 */
public class ResponseMultipleDB implements MultipleResponsePersistence
{
   /**
    * Shared by all instances; in this class it is used only to report failures while closing
    * resources.
    */
   protected static Logger log = 
      Logger.getLogger("com.bridalix.survey.database.ResponseMultipleDB");

   /**
    * The id comes from the caller rather than from the database, so store knows it before
    * inserting the text or numeric row that refers to it.
    */
   private static final String insertMultipleOptionSql =
      "INSERT INTO OPS_ResponseMultipleOption" +
               " (ResponseMultipleOptionId, QuestionId, RespondentId," +
               " OptionIndex, ResponseDate)" +
               " VALUES (?, ?, ?, ?, ?)";
               
   /**
    * Holds text answers for field types 1 and 3; ResponseMultipleOptionId links the row to the
    * option row inserted just before it.
    */
   private static final String insertOptionTextSql =
      "INSERT INTO OPS_ResponseMultipleOptionText " +
               "\t\t(QuestionId, RespondentId, ResponseMultipleOptionId, " +
               "\t\tTextValue) VALUES (?, ?, ?, ?)";

   /**
    * Holds numeric answers for field types 4 and 5; store writes both LongValue and DecValue
    * whichever type applies.
    */
   private static final String insertOptionNumSql =
      "INSERT INTO OPS_ResponseMultipleOptionNum " +
               "\t(QuestionId, RespondentId, ResponseMultipleOptionId, " +
               "\tLongValue, DecValue) VALUES (?, ?, ?, ?, ?)";

    /**
     * Both select variants return the same six columns in the same order (1 id, 2 index, 3 text, 4
     * long, 5 decimal, 6 date), so load reads them by position whichever one it sends. The outer
     * joins keep an option row that has no text or numeric row.
     */
    private static final String selectOptionsLeftJoinSql =
      "SELECT O.ResponseMultipleOptionId, O.OptionIndex, " +
               "OT.TextValue, RON.LongValue, RON.DecValue, O.ResponseDate " +
               "FROM OPS_ResponseMultipleOption O LEFT OUTER JOIN" +
               " OPS_ResponseMultipleOptionText OT " +
               "\tON O.ResponseMultipleOptionId = OT.ResponseMultipleOptionId" +
               " LEFT OUTER JOIN OPS_ResponseMultipleOptionNum RON " +
               "\tON O.ResponseMultipleOptionId = RON.ResponseMultipleOptionId" +
               " WHERE O.QuestionId = ? AND O.RespondentId = ?";
               
   /**
    * Gives the same result as the LEFT OUTER JOIN query, with the (+) marker on the optional side.
    */
   private static final String selectOptionsOracleSql =
      "SELECT O.ResponseMultipleOptionId, O.OptionIndex, " +
               "OT.TextValue, RON.LongValue, RON.DecValue, O.ResponseDate " +
               "FROM OPS_ResponseMultipleOption O, " +
               "OPS_ResponseMultipleOptionText OT, " +
               "\t\tOPS_ResponseMultipleOptionNum RON " +
               " WHERE  O.QuestionId = ? AND O.RespondentId = ? AND " +
                "OT.ResponseMultipleOptionId(+) = O.ResponseMultipleOptionId AND " +
                 "RON.ResponseMultipleOptionId(+) = O.ResponseMultipleOptionId ";

   /**
    * All three deletes filter on QuestionId and RespondentId, which the text and numeric tables
    * also carry, so delete needs no join to find the child rows.
    */
   private static final String deleteMultipleOptionSql =
      "DELETE FROM OPS_ResponseMultipleOption WHERE QuestionId = ? AND " +
               "RespondentId = ? ";

   private static final String deleteOptionTextSql =
      "DELETE FROM OPS_ResponseMultipleOptionText WHERE QuestionId = ? AND " +
               "RespondentId = ? ";
               
   private static final String deleteOptionNumSql =
      "DELETE FROM OPS_ResponseMultipleOptionNum WHERE QuestionId = ? AND " +
               "RespondentId = ? ";
               
   /**
    * @see MultipleResponsePersistence#load(Connection, Question, MultipleResponse)
    */
   @Override
   public void load(Connection con, Question question, MultipleResponse response)
         throws PersistenceException
   {
      PreparedStatement ps = null;
      ResultSet rs = null;
      QuestionMultipleOption option = null;
      boolean closeConnection = false;
      // Only used to choose which join syntax to send.
      ConfigFlags errorReporter = SystemGlobals.getErrorReporter();

      try
      {
         // A null connection means this call owns one from the pool; closeConnection makes the
         // finally block close only that connection and never one passed in by the caller.
         if (con == null)
         {
            closeConnection = true;
            con = ConnectionPool2.getConnection();
         }
         // Oracle needs the (+) outer join syntax
         if (errorReporter.useOracleJoinSyntax())
            ps = con.prepareStatement(selectOptionsOracleSql);
         else
         ps = con.prepareStatement(selectOptionsLeftJoinSql);
         // The ids come from the response object; the question argument only supplies the option
         // definitions.
         ps.setLong(1, response.getQuestionId());
         ps.setLong(2, response.getRespondentId());
         rs = ps.executeQuery();
         // Each row is one selected option; if there are no rows, the response is left untouched,
         // including its answered flag.
         while (rs.next())
         {
            response.setAnswered(true);
            int optionIndex = rs.getInt(2);
            // Any failure while filling one option is wrapped in a PersistenceException with code
            // 2 instead of reaching the SQLException handler below. This covers a question that is
            // not a QuestionMultiple and an SQLException while reading a column.
            try
            {
               option = ((QuestionMultiple) question).getOption(optionIndex);
               response.setOptionValue(optionIndex, true);
               // Options without a field only get their selected flag; the joined text and number
               // columns are ignored for them.
               if (option.hasField)
               {
                  QuestionTagField tagField = option.getTagField();
                  ResponseValue value = new ResponseValue();
                  // A missing text or numeric row from the outer join reads back as null text, 0
                  // or 0.0, since JDBC getters return these for SQL NULL. An unlisted type still
                  // stores an empty ResponseValue for the option. Example: index 2 with a type 5
                  // field and DecValue 3.5 ends as setOptionValue(2, true) plus
                  // setOptionTextValue(2, value holding 3.5).
                  switch (tagField.getTagFieldType())
                  {
                     case 4:
                        value.setLongValue(rs.getLong(4));
                        break;
                     case 1:
                        value.setTextValue(rs.getString(3));
                        break;
                     case 3:
                        value.setTextValue(rs.getString(3));
                        break;
                     case 5:
                        value.setDecValue(rs.getDouble(5));
                        break;
                  }
                  response.setOptionTextValue(optionIndex, value);
               }
               // Set from every row, so the date of the last row read is the one kept; store
               // writes the same date to every row of one answer.
               response.setResponseDate(rs.getLong(6));
            }
            catch (Exception e)
            {
               throw new PersistenceException(2,
                                              "ResponseMultipleDB.load(): Cannot put option in the multiple response object: " +
                                              Utilities.getStackTraceAsString(e));
            }
         }
      }
      catch (SQLException e)
      {
         throw new PersistenceException("ResponseMultipleDB.load(): " + e.toString(), ps);
      }
      finally
      {
         // Resources are closed in reverse order of opening: result set, statement, then the
         // connection only if this call opened it. Close failures are logged and not thrown, so
         // they never hide an exception from the try block.
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (SQLException e)
            {
               log.warn("ResponseMultipleDB.load(): Cannot close ResultSet \n" + Utilities.getStackTraceAsString(e));
            }
         }
         if (ps != null)
         {
            try
            {
               ps.close();
            }
            catch (SQLException e)
            {
               log.warn("ResponseMultipleDB.load(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(e));
            }
         }
         if (closeConnection && con != null)
         {
            try
            {
               con.close();
            }
            catch (SQLException e)
            {
               log.warn("ResponseMultipleDB.load(): Cannot close Connection\n" + Utilities.getStackTraceAsString(e));
            }
         }
      }
   }


   /**
    * @see MultipleResponsePersistence#store(Connection, Question, MultipleResponse)
    */
   @Override
   public void store(Connection con, Question question, MultipleResponse response)
         throws PersistenceException
   {
      // The cast runs before the try block, so a question of another type throws
      // ClassCastException directly rather than a PersistenceException.
      QuestionMultiple mQuestion = (QuestionMultiple) question;
      PreparedStatement ps = null;

      boolean closeConnection = false;

      try
      {
         if (con == null)
         {
            closeConnection = true;
            con = ConnectionPool2.getConnection();
         }
         // Index i is both the loop counter and the stored OptionIndex, so option i of the
         // question must match option i of the response; load reads it back by the same index.
         for (int i = 0; i < response.getOptionCount(); i++)
         {
            if (response.getOptionValue(i))
            {
               // Fetches a fresh id for each selected option on the same connection; it keys both
               // the option row and its field row. Example: with options 0 and 2 selected, two ids
               // are fetched and two option rows are written, with OptionIndex 0 and 2.
               long id = SequenceManager.nextIdWithConnection(con, 15);
               ps = con.prepareStatement(insertMultipleOptionSql);
               ps.setLong(1, id);
               ps.setLong(2, response.getQuestionId());
               ps.setLong(3, response.getRespondentId());
               ps.setInt(4, i);
               ps.setLong(5, response.getResponseDate());
               int updateCount = ps.executeUpdate();
               // The statement is closed right after use because ps is reused for the next insert;
               // closing it before the count check means a failed check leaves nothing open.
               if (ps != null)
               {
                  ps.close();
                  ps = null;
               }
               // An insert that affects no row stops the whole store; rows already inserted for
               // earlier options are not removed here.
               if (updateCount != 1)
                  throw new PersistenceException(2,
                                                 "ResponseMultipleDB.store(): Multiple option has not been stored.");
               ResponseValue value = response.getOptionTextValue(i);
               QuestionMultipleOption option = mQuestion.getOption(i);
               QuestionTagField tagField = option.getTagField();
               // No field row is written when the option has no tag field or the value is absent
               // or empty; the option row alone still records the selection.
               if (tagField != null  && value != null && (! value.isEmpty()))
               {
                  // Failures here, SQLExceptions included, become a PersistenceException with code
                  // 2; the statement opened in the failing case is then closed by the finally
                  // block.
                  try
                  {
                     switch (tagField.getTagFieldType())
                     {
                     case 1:
                        
                        ps = con.prepareStatement(insertOptionTextSql);
                        ps.setLong(1, response.getQuestionId());
                        ps.setLong(2, response.getRespondentId());
                        ps.setLong(3, id);
                        ps.setString(4, value.getTextValue());
                        ps.execute();
                        break;
                     case 3:
                        
                        ps = con.prepareStatement(insertOptionTextSql);
                        ps.setLong(1, response.getQuestionId());
                        ps.setLong(2, response.getRespondentId());
                        ps.setLong(3, id);
                        ps.setString(4, value.getTextValue());
                        ps.execute();
                        break;
                     // Long.MIN_VALUE marks an unset long, so a type 4 field without a number gets
                     // no numeric row; when a row is written, the decimal column is still filled
                     // from the value.
                     case 4:
                        long longValue = value.getLongValue();
                        if (longValue > Long.MIN_VALUE)
                        {
                           ps = con.prepareStatement(insertOptionNumSql);
                           ps.setLong(1, response.getQuestionId());
                           ps.setLong(2, response.getRespondentId());
                           ps.setLong(3, id);
                           ps.setLong(4, longValue);
                           ps.setDouble(5, value.getDecValue());
                           ps.execute();
                        }
                        break;
                     // Only the exact Double.MIN_VALUE sentinel is skipped, which is the smallest
                     // positive double; zero and negative numbers are stored.
                     case 5:
                        double decValue = value.getDecValue();
                        if (decValue != Double.MIN_VALUE)
                        {
                           ps = con.prepareStatement(insertOptionNumSql);
                           ps.setLong(1, response.getQuestionId());
                           ps.setLong(2, response.getRespondentId());
                           ps.setLong(3, id);
                           ps.setLong(4, value.getLongValue());
                           ps.setDouble(5, decValue);
                           ps.execute();
                        }
                        break;
                     }
                  }
                  catch (Exception e)
                  {
                     throw new PersistenceException(2,
                                                   "ResponseDB.store(): Cannot put field value in the response object: " +
                                                   Utilities.getStackTraceAsString(e));
                  }
                  // Closed here so the next selected option can prepare a new statement into ps;
                  // setting it to null stops the finally block from closing it twice.
                  if (ps != null)
                  {
                     ps.close();
                     ps = null;
                  }
               }
            }
         }
      }
      catch (SQLException e)
      {
         throw new PersistenceException("ResponseMultipleDB.store(): " + e.toString(), ps);
      }
      finally
      {
         if (ps != null)
         {
            try
            {
               ps.close();
            }
            catch (SQLException e)
            {
               log.warn("ResponseMultipleDB.store(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(e));
            }
         }
         if (closeConnection && con != null)
         {
            try
            {
               con.close();
            }
            catch (SQLException e)
            {
               log.warn("ResponseMultipleDB.store(): Cannot close Connection\n" + Utilities.getStackTraceAsString(e));
            }
         }
      }
   }


   /**
    * @see MultipleResponsePersistence#delete(Connection, long, long)
    */
   @Override
   public void delete(Connection con, long questionId, long respondentId)
         throws PersistenceException
   {
      PreparedStatement ps = null;
      boolean closeConnection = false;

      try
      {
         if (con == null)
         {
            closeConnection = true;
            con = ConnectionPool2.getConnection();
         }
         // Text and numeric rows are deleted before the option rows they refer to by
         // ResponseMultipleOptionId.
         ps = con.prepareStatement(deleteOptionTextSql);
         ps.setLong(1, questionId);
         ps.setLong(2, respondentId);
         // Uses execute and ignores counts, so deleting an answer that has no rows succeeds
         // silently.
         ps.execute();
         ps.close();
         ps = null;
         ps = con.prepareStatement(deleteOptionNumSql);
         ps.setLong(1, questionId);
         ps.setLong(2, respondentId);
         ps.execute();
         ps.close();
         ps = null;
         // No commit or rollback is issued, so whether the three deletes act as one unit depends
         // on the connection's auto-commit setting.
         ps = con.prepareStatement(deleteMultipleOptionSql);
         ps.setLong(1, questionId);
         ps.setLong(2, respondentId);
         ps.execute();
      }
      catch (SQLException e)
      {
         throw new PersistenceException("ResponseMultipleDB.delete(): " + e.toString(), ps);
      }
      finally
      {
         if (ps != null)
         {
            try
            {
               ps.close();
            }
            catch (SQLException e)
            {
               log.warn("ResponseMultipleDB.delete(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(e));
            }
         }
         if (closeConnection && con != null)
         {
            try
            {
               con.close();
            }
            catch (SQLException e)
            {
               log.warn("ResponseMultipleDB.delete(): Cannot close Connection\n" + Utilities.getStackTraceAsString(e));
            }
         }
      }
   }
}
