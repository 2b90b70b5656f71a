/*
 * Removes one question and every row hanging off it from the OPS_ tables. Those rows are its
 * conditions, free text, attributes, tag fields and validators, plus the rating, numeric,
 * multiple-choice, dropdown and matrix sub-records with their branch rows. deleteQuestion takes
 * one connection from ConnectionPool2 and hands it to QuestionConditionDB, ValidatorDB and the
 * private per-type helpers, which close their own statements but never the connection. Within each
 * step, dependent rows go before the rows they point at, and the question row goes last.
 * deleteQuestionAndRenumber runs that delete and then closes the numbering gap in the survey.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the code for removing single question and it's optionals. It does not remove
 * the whole survey from database.
 */

public class QuestionDeleteDB
{
   /**
    * One static logger shared by all instances; it only receives warnings about resources that
    * failed to close.
    */
   protected static Logger log = Logger.getLogger("com.bridalix.survey.database.QuestionDeleteDB");

   /** Deletes a question and it's subordinates from the database. */

   public void deleteQuestion(long questionId)
      throws PersistenceException
   {
      // Declared outside the try so the finally block can close whatever is still open when a step
      // fails.
      PreparedStatement st = null;
      Connection con = null;
      ResultSet rs = null;
      try
      {
         // Every statement below runs on this single connection, including those in the helpers,
         // QuestionConditionDB and ValidatorDB, and only this method closes it.
         con = ConnectionPool2.getConnection();
         QuestionConditionDB qcdb = new QuestionConditionDB();
         // Conditions come first: each QuestionConditionId of the question is read and deleted one
         // at a time through QuestionConditionDB. A question without conditions yields no rows, so
         // the loop body never runs.
         st = con.prepareStatement(selectQuestionConditionIdSql);
         st.setLong(1, questionId);
         rs = st.executeQuery();
         while (rs.next())
         {
            long qcid = rs.getLong(1);
            qcdb.delete(qcid, con);
         }
         // Closing and nulling after each step lets the variable be reused for the next prepare
         // and keeps finally from closing a statement twice. If the next prepareStatement fails,
         // st is still null and the catch passes null as the failing statement.
         st.close();
         st = null;

         // No affected-row count is required for these child tables, so a question with no
         // free-text, attribute or tag-field rows passes through untouched.
         st = con.prepareStatement(deleteQuestionFreeTextSql);
         st.setLong(1, questionId);
         int rowCount = st.executeUpdate();
         st.close();
         st = null;

         st = con.prepareStatement(deleteQuestionAttributeSql);
         st.setLong(1, questionId);
         st.execute();
         st.close();
         st = null;

         st = con.prepareStatement(deleteQuestionTagFieldSql);
         st.setLong(1, questionId);
         st.execute();
         st.close();
         st = null;

         // Validators are removed by ValidatorDB on the shared connection, before the
         // type-specific helpers run.
         ValidatorDB vdb = new ValidatorDB();
         vdb.deleteValidators(questionId, con);

         // Each helper first looks up its own sub-record id and does nothing when none exists, so
         // all five can be called for any question whatever its type. A PersistenceException from
         // any of them is not caught here, but it still passes through finally, which closes the
         // connection.
         deleteRating(questionId, con);
         deleteNumeric(questionId, con);
         deleteMultiple(questionId, con);
         deleteDropdown(questionId, con);
         deleteMatrix(questionId, con);

         // The question row is deleted last, once every row keyed on its QuestionId is gone, so
         // nothing is left referring to a missing question. This statement is not closed in the
         // try; finally closes it.
         st = con.prepareStatement(deleteQuestionSql);
         st.setLong(1, questionId);
         rowCount = st.executeUpdate();
      }
      catch (SQLException e)
      {
         // Only SQLExceptions raised directly in this method reach here; the message text and the
         // statement, possibly null, travel in the PersistenceException.
         throw new PersistenceException("QuestionDeleteDB.deleteInvalid(): " + e.toString(), st);
      }
      finally
      {
         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteInvalid():Cannot close PreparedStatement\n" + e.getMessage());
            }
         }
         // The connection is closed on every path, success or failure, because it was obtained in
         // this method.
         if (con != null)
         {
            try
            {
               con.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteInvalid():Cannot close Connection\n" + e.getMessage());
            }
         }
      }
   }

   /**
    * Deletes the question by id and then moves every later question of the survey up one place.
    * Example: in a survey numbered 1 to 5, deleting question 3 with questionNo 3 turns the old 4
    * and 5 into 3 and 4. questionNo should be the deleted question's own number, since a larger
    * one leaves a gap in the sequence. The renumbering only runs if deleteQuestion returned
    * without throwing.
    */
   public void deleteQuestionAndRenumber(Question question, int questionNo, long surveyId)
      throws PersistenceException
   {
      PreparedStatement st = null;
      Connection con = null;
      try
      {
         // This connection is used only for the renumbering UPDATE. deleteQuestion opens and
         // closes its own, so the delete and the renumber run on two separate connections.
         con = ConnectionPool2.getConnection();
         deleteQuestion(question.getQuestionId());

         // Parameter 1 is the threshold number; parameter 2 limits the shift to one survey.
         st = con.prepareStatement(renumberQuestionsSql);
         st.setInt(1, questionNo);
         st.setLong(2, surveyId);
         int rowCount = st.executeUpdate();
         st.close();
         st = null;
      }
      catch (SQLException e)
      {
         throw new PersistenceException("QuestionDeleteDB.deleteInvalid(): " + e.toString(), st);
      }
      finally
      {
         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteInvalid():Cannot close PreparedStatement\n" + e.getMessage());
            }
         }
         if (con != null)
         {
            try
            {
               con.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteInvalid():Cannot close Connection\n" + e.getMessage());
            }
         }
      }
   }

   /**
    * Removes a question's rating sub-record on the caller's connection, which it never closes.
    * Branch rating options go first, then branch ratings, both keyed by QuestionRatingId, and then
    * the rating row itself.
    */
   private void deleteRating(long questionId, Connection con)
      throws PersistenceException
   {
      PreparedStatement st = null;
      ResultSet rs = null;
      // -1 marks "no rating"; the later check treats any id not above zero as absent.
      long qrid = -1;

      try
      {
         st = con.prepareStatement(selectQuestionRatingIdSql);
         st.setLong(1, questionId);
         rs = st.executeQuery();
         // Only the first matching row is read, so a question is treated as having at most one
         // rating record.
         if (rs.next()) qrid = rs.getLong(1);

         // The lookup's result set and statement are closed and nulled before the deletes, so the
         // variables can be reused and finally closes nothing twice.
         rs.close();
         rs = null;
         st.close();
         st = null;

         if (qrid > 0)
         {
            st = con.prepareStatement(deleteBranchRatingOptionSql);
            st.setLong(1, qrid);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteBranchRatingSql);
            st.setLong(1, qrid);
            st.execute();
            st.close();
            st = null;

            // Unlike the two branch deletes, this one is keyed by QuestionId, so it removes every
            // rating row of the question.
            st = con.prepareStatement(deleteQuestionRatingSql);
            st.setLong(1, questionId);
            st.execute();
            st.close();
            st = null;
         }
      }
      catch (SQLException e)
      {
         // The connection is left open because deleteQuestion owns it and closes it in its own
         // finally.
         throw new PersistenceException("QuestionDeleteDB.deleteRating():" + e.toString(), st);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteRating(): Cannot close ResultSet\n" + e.getMessage());
            }
         }

         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteRating(): Cannot close PrepareStatement\n " + e.getMessage());
            }
         }
      }
   }

   /**
    * Same pattern as deleteRating, for numeric questions: finds the QuestionNumericId and, only if
    * one exists, deletes its branch rows and then the numeric row by QuestionId.
    */
   private void deleteNumeric(long questionId, Connection con)
      throws PersistenceException
   {
      PreparedStatement st = null;
      ResultSet rs = null;
      long qnid = -1;

      try
      {
         st = con.prepareStatement(selectQuestionNumericIdSql);
         st.setLong(1, questionId);
         rs = st.executeQuery();
         if (rs.next()) qnid = rs.getLong(1);

         rs.close();
         rs = null;
         st.close();
         st = null;

         if (qnid > 0)
         {
            st = con.prepareStatement(deleteBranchNumericSql);
            st.setLong(1, qnid);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteQuestionNumericSql);
            st.setLong(1, questionId);
            st.execute();
            st.close();
            st = null;
         }
      }
      catch (SQLException e)
      {
         throw new PersistenceException("QuestionDeleteDB.deleteNumeric():" + e.toString(), st);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteNumeric(): Cannot close ResultSet\n" + e.getMessage());
            }
         }

         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteNumeric(): Cannot close PrepareStatement\n " + e.getMessage());
            }
         }
      }
   }

   /**
    * Same pattern for multiple-choice questions, but all four deletes use QuestionMultipleId. The
    * order is branch options, branches, the question's options, then the multiple-choice row.
    */
   private void deleteMultiple(long questionId, Connection con)
      throws PersistenceException
   {
      PreparedStatement st = null;
      ResultSet rs = null;
      long qmid = -1;

      try
      {
         st = con.prepareStatement(selectQuestionMultipleIdSql);
         st.setLong(1, questionId);
         rs = st.executeQuery();
         if (rs.next()) qmid = rs.getLong(1);

         rs.close();
         rs = null;
         st.close();
         st = null;

         if (qmid > 0)
         {
            st = con.prepareStatement(deleteBranchMultipleOptionSql);
            st.setLong(1, qmid);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteBranchMultipleSql);
            st.setLong(1, qmid);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteQuestionMultipleOptionSql);
            st.setLong(1, qmid);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteQuestionMultipleSql);
            st.setLong(1, qmid);
            st.execute();
            st.close();
            st = null;
         }
      }
      catch (SQLException e)
      {
         throw new PersistenceException("QuestionDeleteDB.deleteMultiple():" + e.toString(), st);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteMultiple(): Cannot close ResultSet\n" + e.getMessage());
            }
         }

         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteMultiple(): Cannot close PrepareStatement\n " + e.getMessage());
            }
         }
      }
   }

   /**
    * Same pattern for matrix questions, with five deletes all keyed by QuestionMatrixId: branch
    * options, branches, cells, groups, then the matrix row.
    */
   private void deleteMatrix(long questionId, Connection con)
      throws PersistenceException
   {
      PreparedStatement st = null;
      ResultSet rs = null;
      long qmid = -1;

      try
      {
         st = con.prepareStatement(selectQuestionMatrixIdSql);
         st.setLong(1, questionId);
         rs = st.executeQuery();
         if (rs.next()) qmid = rs.getLong(1);

         rs.close();
         rs = null;
         st.close();
         st = null;

         if (qmid > 0)
         {
            st = con.prepareStatement(deleteBranchMatrixOptionSql);
            st.setLong(1, qmid);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteBranchMatrixSql);
            st.setLong(1, qmid);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteQuestionMatrixCellSql);
            st.setLong(1, qmid);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteQuestionMatrixGroupSql);
            st.setLong(1, qmid);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteQuestionMatrixSql);
            st.setLong(1, qmid);
            st.execute();
            st.close();
            st = null;
         }
      }
      catch (SQLException e)
      {
         throw new PersistenceException("QuestionDeleteDB.deleteMatrix():" + e.toString(), st);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteMatrix(): Cannot close ResultSet\n" + e.getMessage());
            }
         }

         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteMatrix(): Cannot close PrepareStatement\n " + e.getMessage());
            }
         }
      }
   }

   /**
    * Dropdowns use two ids from one row: QuestionDropdownId keys the branch rows, and DropdownId
    * keys the item list and the dropdown itself. Example: a row with DropdownId 12 and
    * QuestionDropdownId 7 removes the branch options and branches of 7, the question's link row,
    * the items of 12, and dropdown 12.
    */
   private void deleteDropdown(long questionId, Connection con)
      throws PersistenceException
   {
      PreparedStatement st = null;
      ResultSet rs = null;
      long dropdownId = -1;
      long questionDropdownId = -1;

      try
      {
         st = con.prepareStatement(selectQuestionDropdownIdsSql);
         st.setLong(1, questionId);
         rs = st.executeQuery();
         // Column 1 is DropdownId and column 2 is QuestionDropdownId, matching the select. The two
         // ids are checked separately below, so either part is skipped on its own when its id is
         // not above zero.
         if (rs.next())
         {
            dropdownId = rs.getLong(1);
            questionDropdownId = rs.getLong(2);
         }

         rs.close();
         rs = null;
         st.close();
         st = null;

         if (questionDropdownId > 0)
         {
            st = con.prepareStatement(deleteBranchDropdownOptionSql);
            st.setLong(1, questionDropdownId);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteBranchDropdownSql);
            st.setLong(1, questionDropdownId);
            st.execute();
            st.close();
            st = null;
         }

         if (dropdownId > 0)
         {
            // The link row goes before the dropdown's items and the dropdown itself, so it never
            // points at a dropdown that is already gone.
            st = con.prepareStatement(deleteQuestionDropdownSql);
            st.setLong(1, questionId);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteDropdownItemSql);
            st.setLong(1, dropdownId);
            st.execute();
            st.close();
            st = null;

            st = con.prepareStatement(deleteDropdownSql);
            st.setLong(1, dropdownId);
            st.execute();
            st.close();
            st = null;
         }
      }
      catch (SQLException e)
      {
         // Unlike the other helpers, this one puts the full stack trace into the message.
         throw new PersistenceException("QuestionDeleteDB.deleteDropdown():" + Utilities.getStackTraceAsString(e), st);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteDropdown(): Cannot close ResultSet\n" + e.getMessage());
            }
         }

         if (st != null)
         {
            try
            {
               st.close();
            }
            catch (Exception e)
            {
               log.warn("QuestionDeleteDB.deleteDropdown(): Cannot close PrepareStatement\n " + e.getMessage());
            }
         }
      }
   }

   private static final String deleteQuestionSql =
      "DELETE FROM OPS_Question WHERE QuestionId = ?";

   private static final String deleteQuestionFreeTextSql =
      "DELETE FROM OPS_QuestionFreeText WHERE QuestionId = ? ";

   /**
    * The pieces have no trailing space after the keywords, so the leading tabs of the next piece
    * are what keep the tokens apart; they must stay when editing.
    */
   private static final String renumberQuestionsSql =
      "UPDATE" +
      "\t\tOPS_Question " +
      "SET" +
      "\t\tQuestionNo = QuestionNo - 1 " +
      "WHERE" +
      "\t\tQuestionNo > ? AND  " +
      "\t\t\tSurveyID = ? ";

   private static final String deleteQuestionAttributeSql =
      "DELETE FROM OPS_QuestionAttribute " +
      "WHERE \tQuestionId = ? ";

   private static final String deleteQuestionTagFieldSql =
      "DELETE FROM OPS_QuestionTagField " +
      "WHERE QuestionId = ?";

   private static final String selectQuestionRatingIdSql =
      "SELECT QuestionRatingId " +
      "FROM OPS_QuestionRating " +
      "WHERE QuestionId = ?";

   /**
    * Keyed by QuestionId, while the two branch-rating deletes below are keyed by QuestionRatingId.
    */
   private static final String deleteQuestionRatingSql =
      "DELETE FROM OPS_QuestionRating " +
      "WHERE QuestionId = ?";

   private static final String deleteBranchRatingSql =
      "DELETE FROM OPS_BranchRating " +
      "WHERE QuestionRatingId = ?";

   private static final String deleteBranchRatingOptionSql =
      "DELETE FROM OPS_BranchRatingOption " +
      "WHERE QuestionRatingId = ?";

   private static final String selectQuestionNumericIdSql =
      "SELECT QuestionNumericId " +
      "FROM OPS_QuestionNumeric " +
      "WHERE QuestionId = ?";

   private static final String deleteQuestionNumericSql =
      "DELETE FROM OPS_QuestionNumeric " +
      "WHERE QuestionId = ?";

   private static final String deleteBranchNumericSql =
      "DELETE FROM OPS_BranchNumeric " +
      "WHERE QuestionNumericId = ?";

   private static final String selectQuestionMultipleIdSql =
      "SELECT QuestionMultipleId " +
      "FROM OPS_QuestionMultiple " +
      "WHERE QuestionId = ?";

   private static final String deleteQuestionMultipleSql =
      "DELETE FROM OPS_QuestionMultiple " +
      "WHERE QuestionMultipleId = ?";

   private static final String deleteQuestionMultipleOptionSql =
      "DELETE FROM OPS_QuestionMultipleOption " +
      "WHERE QuestionMultipleId = ?";

   private static final String deleteBranchMultipleSql =
      "DELETE FROM OPS_BranchMultiple " +
      "WHERE QuestionMultipleId = ?";

   private static final String deleteBranchMultipleOptionSql =
      "DELETE FROM OPS_BranchMultipleOption " +
      "WHERE QuestionMultipleId = ?";

   /**
    * As in the renumber statement, the tab at the start of each piece is the only separator
    * between keywords and names.
    */
   private static final String selectQuestionMatrixIdSql =
      "SELECT" +
      "\tQuestionMatrixId " +
      "FROM" +
      "\tOPS_QuestionMatrix " +
      "WHERE" +
      "\tQuestionId = ?";

   private static final String deleteQuestionMatrixSql =
      "DELETE FROM OPS_QuestionMatrix " +
      "WHERE \tQuestionMatrixId = ?";

   private static final String deleteQuestionMatrixGroupSql =
      "DELETE FROM OPS_QuestionMatrixGroup " +
      "WHERE\tQuestionMatrixId = ?";

   private static final String deleteQuestionMatrixCellSql =
      "DELETE FROM OPS_QuestionMatrixCell " +
      "WHERE \tQuestionMatrixId = ? ";

   private static final String deleteBranchMatrixSql =
      "DELETE FROM OPS_BranchMatrix " +
      "WHERE QuestionMatrixId = ?";

   private static final String deleteBranchMatrixOptionSql =
      "DELETE FROM OPS_BranchMatrixOption " +
      "WHERE QuestionMatrixId = ?";

   /**
    * deleteDropdown reads these columns by position, DropdownId first; QuestionDropdownDB's select
    * lists the same columns in the opposite order.
    */
   private static final String selectQuestionDropdownIdsSql =
      "SELECT DropdownId, QuestionDropdownId " +
      "FROM OPS_QuestionDropdown " +
      "WHERE QuestionId = ?";

   private static final String deleteQuestionDropdownSql =
      "DELETE FROM OPS_QuestionDropdown " +
      "WHERE QuestionId = ?";

   private static final String deleteBranchDropdownSql =
      "DELETE FROM OPS_BranchDropdown " +
      "WHERE QuestionDropdownId = ?";

   private static final String deleteBranchDropdownOptionSql =
      "DELETE FROM OPS_BranchDropdownOption " +
      "WHERE QuestionDropdownId = ?";

   private static final String deleteDropdownSql =
      "DELETE FROM OPS_Dropdown " +
      "WHERE DropdownId = ? ";

   private static final String deleteDropdownItemSql =
      "DELETE FROM OPS_DropdownItem " +
      "WHERE DropdownId = ?";

   /**
    * Used by deleteQuestion's loop; unlike the other id lookups, every row it returns is
    * processed.
    */
   private static final String selectQuestionConditionIdSql =
      "SELECT QuestionConditionId " +
      "FROM OPS_QuestionCondition " +
      "WHERE QuestionId = ?";

}
