/*
 * Stores, loads and deletes the OPS_QuestionDropdown row that links a question to its Dropdown,
 * with the Dropdown itself handled through DropdownDB on the same connection. Each method takes a
 * connection: given null, it borrows one from ConnectionPool2 and closes it in finally; otherwise
 * the caller keeps ownership. store draws a new id from SequenceManager, creates the dropdown and
 * then inserts the link row. delete removes the link row and then the dropdown by question id.
 * SQLExceptions become PersistenceException, and failures while closing are only logged.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.persistence.Persistence;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Persists dropdown question
 */

public class QuestionDropdownDB implements Persistence
{
   /**
    * Shared static logger; it receives warnings about unexpected row counts and about resources
    * that failed to close.
    */
   protected static Logger log = Logger.getLogger("com.bridalix.survey.database.QuestionDropdownDB");

   /** Loads a question dropdown object */

   @Override
   public void load(QuestionDropdown question, Connection con)
      throws PersistenceException
   {
      PreparedStatement st = null;
      ResultSet rs = null;
      // Records whether this call opened the connection, so finally closes only a connection it
      // owns and never one passed in by the caller.
      boolean closeConnection = false;
      try
      {
         if (con == null)
         {
            closeConnection = true;
            con = ConnectionPool2.getConnection();
         }
         st = con.prepareStatement(QuestionDropdownDB.selectQuestionDropdownRowsSql);
         st.setLong(1, question.getQuestionId());
         rs = st.executeQuery();

         // Column 1, QuestionDropdownId, goes into setDropdownId; column 2, DropdownId, is used to
         // load the Dropdown through DropdownDB on the same connection.
         if (rs.next())
         {
            question.setDropdownId(rs.getLong(1));
            long dropdownId = rs.getLong(2);
            Dropdown dropdown = new DropdownDB().load(dropdownId, con);
            question.setDropdown(dropdown);
         }
         else
         {
            // A missing row is an error with code 3. It is not an SQLException, so it leaves the
            // method unchanged while finally still closes resources.
            throw new PersistenceException(3, "QuestionDropdownDB.load(): dropdown question with id " + question.getQuestionId() + " not found in the storage");
         }

         // A second matching row is only logged; the data from the first row is kept.
         if (rs.next())
         {
            log.warn("QuestionDropdownDB.load(): Multiple rows matching dropdown question with id " + question.getQuestionId() + " not found in the storage");
         }
      }
      catch (SQLException e)
      {
         throw new PersistenceException("QuestionDropdownDB.load(): " + e.toString(), st);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (SQLException e)
            {
               log.warn("QuestionDropdownDB.load(): Cannot close ResultSet\n" + e.toString());
            }
         }

         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (SQLException e)
            {
               log.warn("QuestionDropdownDB.load(): Cannot close PreparedStatement\n" + e.toString());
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
               log.warn("QuestionDropdownDB.load(): Cannot close Connection\n" + e.toString());
            }
         }
      }
   }

   /** Persists a question dropdown object */

   @Override
   public void store(QuestionDropdown question, Connection con)
      throws PersistenceException
   {
      PreparedStatement st = null;
      boolean closeConnection = false;
      try
      {
         if (con == null)
         {
            closeConnection = true;
            con = ConnectionPool2.getConnection();
         }
         st = con.prepareStatement(QuestionDropdownDB.insertQuestionDropdownSql);

         // The new QuestionDropdownId comes from SequenceManager on the same connection. It is set
         // on the question before the insert runs, so the question carries it even if a later step
         // throws.
         long id = SequenceManager.nextIdWithConnection(con, 40);
         question.setDropdownId(id);

         st.setLong(1, id);
         st.setLong(2, question.getQuestionId());

         Dropdown dropdown = question.getDropdown();
         // The dropdown is created first so parameter 3 can be read from it afterwards; the insert
         // uses whatever id the dropdown holds once DropdownDB.create returns.
         new DropdownDB().create(dropdown, question.getQuestionId(), 3, con);
         st.setLong(3, dropdown.getDropdownId());
         int rowsInserted = st.executeUpdate();
         // Exactly one inserted row counts as success; any other count throws with code 2.
         if (rowsInserted != 1)
         {
            throw new PersistenceException(2, "QuestionDropdownDB.store(): Dropdown question with id " + question.getQuestionId() + " has not been stored.");
         }
      }
      catch (SQLException e)
      {
         throw new PersistenceException("QuestionDropdownDB.store(): " + e.toString(), st);
      }
      finally
      {
         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (SQLException e)
            {
               log.warn("DropdownQuestionDB.store(): Cannot close PreparedStatement\n " + e.toString());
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
               log.warn("DropdownQuestionDB.store(): Cannot close Connection\n" + e.toString());
            }
         }
      }
   }

   /** Deletes a question dropdown object */

   @Override
   public void delete(long id, long questionId, Connection con)
      throws PersistenceException
   {
      PreparedStatement st = null;
      boolean closeConnection = false;
      try
      {
         if (con == null)
         {
            closeConnection = true;
            con = ConnectionPool2.getConnection();
         }
         // id is the QuestionDropdownId of the link row, while questionId is used only for log
         // messages and for removing the dropdown.
         st = con.prepareStatement(QuestionDropdownDB.deleteQuestionDropdownRowSql);
         st.setLong(1, id);
         int rowsRemoved = st.executeUpdate();
         // Zero or several removed rows are only logged, and the dropdown deletion below still
         // runs in both cases.
         if (rowsRemoved < 1)
         {
            log.warn("QuestionDropdownDB.delete(): no rows have been removed for dropdown question with id " + questionId);
         }

         if (rowsRemoved > 1)
         {
            log.warn("QuestionDropdownDB.delete(): multiple rows have been removed for dropdown question with id " + questionId);
         }

         // Passes the same value 3 that store passes to DropdownDB.create.
         new DropdownDB().deleteByQuestionId(questionId, 3, con);
      }
      catch (SQLException e)
      {
         throw new PersistenceException("QuestionDropdownDB.delete(): " + e.toString(), st);
      }
      finally
      {
         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (SQLException e)
            {
               log.warn("QuestionDropdownDB.delete(): Cannot close PreparedStatement\n" + e.toString());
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
               log.warn("QuestionDropdownDB.delete(): Cannot close Connection\n" + e.toString());
            }
         }
      }
   }

   /** SQL statement for inserting a question dropdown row */

   private static final String insertQuestionDropdownSql =
      "INSERT INTO OPS_QuestionDropdown " +
      "\t(QuestionDropdownId, QuestionId, DropdownId) " +
      "VALUES (?, ?, ?)";

   /** SQL statement for selecting a question dropdown row */

   private static final String selectQuestionDropdownRowsSql =
      "SELECT QuestionDropdownId, DropdownId " +
      "FROM OPS_QuestionDropdown " +
      "WHERE QuestionId = ?";

   /** SQL statement for deleting a question dropdown row */

   private static final String deleteQuestionDropdownRowSql =
      "DELETE FROM OPS_QuestionDropdown " +
      "WHERE QuestionDropdownId = ?";
}
