/*
 * Fills a multiple-choice report bean with a response count for each option and the number of
 * distinct respondents for one question. fillStatistics builds two queries from string-table
 * fragments and runs both on one pooled connection. When filtered is true it adds fragments and
 * binds filterId as parameter 2, and when report is false it adds one more fragment.
 */
package app.survey.store;

import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import errors.SurveyException;

public class MultipleOptionReportFiller implements DataAccess.MultipleOptionReporter
{
	protected static Logger LOG = Logger.getLogger(Strings.StringTable.get(376530));
	private static final String SELECT_OPTION_FREQUENCIES = "SELECT\tOP.OptionIndex, COUNT(*) FROM \tOPS_ResponseMultipleOption OP, OPS_Respondent R WHERE\tOP.QuestionId = ? AND \tOP.RespondentId = R.RespondentId ";
	private static final String SELECT_RESPONDENT_COUNT = "SELECT \tCOUNT(DISTINCT(OP.RespondentId)) FROM \t\tOPS_ResponseMultipleOption OP, OPS_Respondent R WHERE\t\tOP.QuestionId = ? AND \t\tOP.RespondentId = R.RespondentId ";

	/**
	 * Each row's column 1 is used as an index into frequencies, and count is the number of rows
	 * returned. For example, four options and rows (0,5) and (2,3) give [5,0,3,0] and an existing
	 * option count of 2. An index outside 0 to option count minus one raises
	 * ArrayIndexOutOfBoundsException, which the SQLException handler does not catch.
	 */
	@Override
	public void fillStatistics(Question q, ReportMultipleBean b, boolean report, boolean filtered, long filterId)
			throws SurveyException
	{
		QuestionMultiple mq = (QuestionMultiple) q;
		int[] frequencies = new int[mq.getOptionCount()];
		int count = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		StringBuffer buf = new StringBuffer();
		try
		{
			con = ConnectionPoolManager.openConnection();
			if (filtered)
			{
				buf.append(Strings.StringTable.get(376584));
				buf.append(Strings.StringTable.get(376618));
				buf.append(Strings.StringTable.get(376697));
				buf.append(Strings.StringTable.get(360787));
				buf.append(Strings.StringTable.get(376723));
				buf.append(Strings.StringTable.get(376761));
			}
			else
			{
				buf.append(Strings.StringTable.get(376799));
			}
			if (!report)
			{
				buf.append(Strings.StringTable.get(360885));
			}
			buf.append(Strings.StringTable.get(376948));
			buf.append(Strings.StringTable.get(376973));
			ps = con.prepareStatement(buf.toString());
			ps.setLong(1, q.getQuestionId());
			if (filtered)
			{
				ps.setLong(2, filterId);
			}
			rs = ps.executeQuery();
			while (rs.next())
			{
				int opt_index = rs.getInt(1);
				frequencies[opt_index] = rs.getInt(2);
				count++;
			}
			rs.close();
			ps.close();
			rs = null;
			ps = null;
			b.setAbsoluteFrequencyArray(frequencies);
			b.setExistingOptionCount(count);
			// The buffer is cleared and reused for the respondent-count query, and its parameters
			// are bound in the same order as in the first query.
			buf.delete(0, buf.length());
			if (filtered)
			{
				buf.append(Strings.StringTable.get(376998));
				buf.append(Strings.StringTable.get(377040));
				buf.append(Strings.StringTable.get(377119));
				buf.append(Strings.StringTable.get(362654));
				buf.append(Strings.StringTable.get(377144));
				buf.append(Strings.StringTable.get(377183));
			}
			else
			{
				buf.append(Strings.StringTable.get(377222));
			}
			if (!report)
			{
				buf.append(Strings.StringTable.get(360885));
			}
			ps = con.prepareStatement(buf.toString());
			ps.setLong(1, q.getQuestionId());
			if (filtered)
			{
				ps.setLong(2, filterId);
			}
			rs = ps.executeQuery();
			// The first row is read without checking the result of next(). If the result is empty,
			// getInt throws an SQLException, which is wrapped below with the question id.
			rs.next();
			b.setTotalRespondentCountQuestion(rs.getInt(1));
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(377591) + q.getQuestionId()
					+ Strings.StringTable.get(3201) + e.toString(), ps);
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
					LOG.warn(Strings.StringTable.get(377383) + e.toString());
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
					LOG.warn(Strings.StringTable.get(377449) + e.toString());
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					LOG.warn(Strings.StringTable.get(377524) + e.toString());
				}
			}
		}
	}
}
