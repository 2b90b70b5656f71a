/*
 * Reads, writes and deletes scale values keyed by two long values, as the ScaleQuestionDao
 * implementation. Every method accepts a caller's Connection or null. On null it borrows a
 * connection from ConnectionPoolManager and closes only that borrowed one, so a connection passed
 * in by the caller stays open for further statements. insertScale copies a stored value into a
 * QuestionState, updateScale writes the value held in a QuestionState, and deleteScale removes
 * rows by question and respondent id. SQL errors become SurveyException, and close errors are only
 * logged.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionState;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import errors.SurveyException;
import errors.ScaleQuestionDao;

/**
 * Apart from the shared logger the class holds no state, so one instance can serve any number of
 * calls.
 */
public class ResponseRatingStore implements ScaleQuestionDao
{
   private static final Logger logger = Logger.getLogger(StringTable.get(3181));
   private static final String insertSql = "INSERT INTO OPS_ResponseRating (QuestionId, RespondentId, Value) VALUES (?, ?, ?)";
   private static final String selectSql = "SELECT Value FROM OPS_ResponseRating WHERE QuestionId = ? AND RespondentId = ?";
   private static final String deleteSql = "DELETE FROM OPS_ResponseRating WHERE QuestionId = ? AND RespondentId = ?";
   
   public ResponseRatingStore()
   {
   }
   
   /**
    * Despite its name, this method runs a query. It binds the state's getLastModified() and
    * getSortOrder() values, and if a row comes back it marks the state visible and stores column 1
    * as the state value. With no row, questionState is left unchanged, and a second row is only
    * logged while the first row's value is kept.
    */
   public void insertScale(Connection con, Question question, QuestionState questionState)
      throws SurveyException
   {
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      // True only when this method borrowed the connection itself; the finally block checks it so
      // that a connection supplied by the caller is never closed here.
      boolean bOpenedConnection = false;
      try
      {
         if (con == null)
         {
            bOpenedConnection = true;
            con = ConnectionPoolManager.openConnection();
         }
         
         pstmt = con.prepareStatement(StringTable.get(134978));
         
         int nParameter = 1;
         pstmt.setLong(nParameter++, questionState.getLastModified());
         pstmt.setLong(nParameter++, questionState.getSortOrder());
         
         rs = pstmt.executeQuery();
         
         if (rs.next())
         {
            questionState.setVisible(true);
            questionState.setState(rs.getInt(1));
            
            if (rs.next())
            {
               logger.warn(new StringBuffer().append(StringTable.get(135057)).append(question.getQuestionId()).append(StringTable.get(130083)).append(questionState.getSortOrder()).toString());
            }
         }
         
      }
      catch (SQLException sqle)
      {
         // Only SQLException is translated here, and the statement, which may be null, is passed
         // along with it.
         throw new SurveyException(new StringBuffer().append(StringTable.get(135135)).append(sqle.toString()).toString(), pstmt);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (SQLException sqle)
            {
               logger.warn(new StringBuffer().append(StringTable.get(135161)).append(sqle.toString()).toString());
            }
         }
         if (pstmt != null)
         {
            try
            {
               pstmt.close();
            }
            catch (SQLException sqle)
            {
               logger.warn(new StringBuffer().append(StringTable.get(135210)).append(sqle.toString()).toString());
            }
         }
         
         if (bOpenedConnection && con != null)
         {
            try
            {
               con.close();
            }
            catch (SQLException sqle)
            {
               logger.warn(new StringBuffer().append(StringTable.get(135267)).append(sqle.toString()).toString());
            }
         }
      }
   }
   
   /**
    * Writes the question id, respondent id and value as one statement. Nothing is written when the
    * state is empty (isComplete) or its value is negative.
    */
   public void updateScale(Connection con, Question question, QuestionState state)
      throws SurveyException
   {
      // For example, a state value of -1 returns here without touching the database, while 0 and
      // above go on to be written.
      if (state.isComplete())
         return;
      else if (state.getState() < 0)
         return;
      
      PreparedStatement pstmt = null;
      boolean bOpenedConnection = false;
      try
      {
         if (con == null)
         {
            bOpenedConnection = true;
            con = ConnectionPoolManager.openConnection();
         }
         
         pstmt = con.prepareStatement(StringTable.get(134686));
         
         int nParameter = 1;
         // Parameters are bound in order: the last-modified value, the sort order, then the int
         // state widened to long.
         pstmt.setLong(nParameter++, state.getLastModified());
         pstmt.setLong(nParameter++, state.getSortOrder());
         pstmt.setLong(nParameter++, state.getState());
         
         int nUpdated = pstmt.executeUpdate();
         // Exactly one affected row is required, and 0 or 2 or more raises SurveyException with
         // code 2. That exception is not an SQLException, so it leaves the catch below unchanged,
         // but the finally block still closes the statement and any borrowed connection.
         if (nUpdated != 1)
         {
            throw new SurveyException(2, new StringBuffer().append(StringTable.get(134768)).append(question.getQuestionId()).append(StringTable.get(130083)).append(state.getSortOrder()).toString());
         }
         
      }
      catch (SQLException sqle)
      {
         throw new SurveyException(new StringBuffer().append(StringTable.get(134841)).append(sqle.toString()).toString(), pstmt);
      }
      finally
      {
         if (pstmt != null)
         {
            try
            {
               pstmt.close();
            }
            catch (SQLException sqle)
            {
               logger.warn(new StringBuffer().append(StringTable.get(134868)).append(sqle.toString()).toString());
            }
         }
         
         if (bOpenedConnection && con != null)
         {
            try
            {
               con.close();
            }
            catch (SQLException sqle)
            {
               logger.warn(new StringBuffer().append(StringTable.get(134927)).append(sqle.toString()).toString());
            }
         }
      }
   }
   
   public void deleteScale(Connection con, long questionId, long respondentId)
      throws SurveyException
   {
      PreparedStatement pstmt = null;
      boolean bOpenedConnection = false;
      try
      {
         if (con == null)
         {
            bOpenedConnection = true;
            con = ConnectionPoolManager.openConnection();
         }
         
         pstmt = con.prepareStatement(StringTable.get(134393));
         
         int nParameter = 1;
         pstmt.setLong(nParameter++, questionId);
         pstmt.setLong(nParameter++, respondentId);
         
         // Deleting zero rows is accepted without comment, and deleting more than one is allowed
         // but logged as a warning.
         int nDeleted = pstmt.executeUpdate();
         if (nDeleted > 1)
         {
            logger.warn(new StringBuffer().append(StringTable.get(134466)).append(questionId).append(StringTable.get(130083)).append(respondentId).toString());
         }
      }
      catch (SQLException sqle)
      {
         throw new SurveyException(new StringBuffer().append(StringTable.get(134547)).append(sqle.toString()).toString(), pstmt);
      }
      finally
      {
         if (pstmt != null)
         {
            try
            {
               pstmt.close();
            }
            catch (SQLException sqle)
            {
               logger.warn(new StringBuffer().append(StringTable.get(134575)).append(sqle.toString()).toString());
            }
         }
         
         if (bOpenedConnection && con != null)
         {
            try
            {
               con.close();
            }
            catch (SQLException sqle)
            {
               logger.warn(new StringBuffer().append(StringTable.get(134634)).append(sqle.toString()).toString());
            }
         }
      }
   }
   
}
