/*
 * Counts the essay answers stored for one question and field index, optionally limited to one
 * wave, and writes the total into the given count bean. The query text is assembled from
 * string-table pieces and bound by position. The result set, statement and pooled connection are
 * closed on every path.
 */
package app.survey.store;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import errors.SurveyException;

public class EssayCountLoader
  implements DataStore.EssayCountReport
{
  protected static Logger logger = Logger.getLogger(Strings.StringTable.get(363256));

  private static final String ESSAY_COUNT_SQL = "SELECT COUNT(*) FROM " + 
	"\tOPS_ResponseEssay RE, OPS_Respondent R WHERE" + 
	"\tRE.QuestionId = ? AND " + 
	"\tRE.FieldIndex = ? AND " + 
	"\tRE.RespondentId = R.RespondentId ";

  @Override
  public void countEssays(Question question, int otherChoice, ReportCountBean countBean, boolean countAllPages, boolean relevantWave, long relevantWaveId)
    throws SurveyException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = null;
    StringBuffer sql = new StringBuffer();
    try
    {
      conn = ConnectionPoolManager.openConnection();
      // With a wave, the assembled text must hold a third placeholder, because the wave id is
      // bound as parameter 3 below.
      if(relevantWave)
      {
    	sql.append(Strings.StringTable.get(363307));
    	sql.append(Strings.StringTable.get(363324));
	    sql.append(Strings.StringTable.get(363394));
	    sql.append(Strings.StringTable.get(363419));
	    sql.append(Strings.StringTable.get(360787));
	    sql.append(Strings.StringTable.get(363442));
	    sql.append(Strings.StringTable.get(363480));
      }
      else
      {
    	sql.append(Strings.StringTable.get(363518));
      }
      // This extra clause gets no binding of its own, since only parameters 1 to 3 are ever set.
      if (!countAllPages)
        sql.append(Strings.StringTable.get(360885));
      stmt = conn.prepareStatement(sql.toString());
      stmt.setLong(1, question.getQuestionId());
      stmt.setInt(2, otherChoice);
      if(relevantWave)
    	stmt.setLong(3, relevantWaveId);
      rs = stmt.executeQuery();
      // If no row comes back, the bean keeps whatever count it already had.
      if (rs.next())
        countBean.setCount(rs.getLong(1));
      // A count query should give exactly one row, so a second row is reported as error code 2.
      if (rs.next())
        throw new SurveyException(2, Strings.StringTable.get(363665) + question.getQuestionId() + Strings.StringTable.get(363782) + otherChoice + Strings.StringTable.get(77960));
    }
    catch(SQLException e)
    {
      // The wrapped exception carries the statement along with the question id and the SQL error
      // text.
      throw new SurveyException(Strings.StringTable.get(363983) + question.getQuestionId() + Strings.StringTable.get(2018) + e.toString(), stmt);
    }
    finally
    {
      // Closing runs in reverse order of opening. Each failure is only logged, so the later closes
      // still run.
      if(rs != null)
      {
        try { rs.close(); } catch(SQLException e) {
          logger.warn(Strings.StringTable.get(363793) + e.toString());
        }
      }
      if(stmt != null)
      {
        try { stmt.close(); } catch(SQLException e) {
          logger.warn(Strings.StringTable.get(363853) + e.toString());
        }
      }
      if(conn != null)
      {
        try { conn.close(); } catch(SQLException e) {
          logger.warn(Strings.StringTable.get(363922) + e.toString());
        }
      }
    }
  }
}
