package app.survey.store;

import errors.SurveyException;

import app.survey.text.EncodedStrings;

import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes piping details rows per survey, each method using its own connection or the
 * helper.
 */
public class SurveyPipingStore
{
	protected static Logger log = Logger.getLogger(EncodedStrings.decode(103613));

	private static final String SELECT_BY_SURVEY =
		"SELECT SurveyPipingId, PipingName, PipingType, PipingSourceType, QuestionId," +
		"\tQuestionSourceType, IntextName, MatrixCellCol, MatrixCellRow, URLParamName, " +
		"InviteeDataType, InviteeDataName, FixedValue, MultipleValuesDelim " +
		"FROM OPS_SurveyPiping " +
		"WHERE SurveyId = ?";

	private static final String INSERT_PIPING =
		"INSERT INTO OPS_SurveyPiping (SurveyPipingId, PipingName, PipingType, PipingSourceType, QuestionId," +
		"\tQuestionSourceType, IntextName, MatrixCellCol, MatrixCellRow, URLParamName, " +
		"InviteeDataType, InviteeDataName, FixedValue, MultipleValuesDelim, SurveyId) " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	private static final String DELETE_BY_ID =
		"DELETE FROM OPS_SurveyPiping WHERE SurveyPipingId = ?";

	private static final String DELETE_BY_SURVEY =
		"DELETE FROM OPS_SurveyPiping WHERE SurveyId = ?";


	/**
	 * Finds all piping details of the survey with ID <code>surveyId</code>.
	 *
	 * @param surveyId the id of the survey for which to find the piping details
	 * @return a <code>PipingDetailsMap</code> containing found piping details.
	 * @throws SurveyException on error.
	 */
	public PipingDetailsMap findBySurvey(long surveyId)
		throws SurveyException
	{
		// The registry is created up front, so a survey with no rows yields an empty registry,
		// never null.
		PipingDetailsMap pipingDetailsRegistry = new PipingDetailsMap();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			connection = ConnectionPoolManager.openConnection();
			statement = connection.prepareStatement(SELECT_BY_SURVEY);
			statement.setLong(1, surveyId);

			rs = statement.executeQuery();
			while (rs.next())
			{
				PipingDetails pipingDetails = new PipingDetails();
				// Column indexes follow the column list of SELECT_BY_SURVEY, so that list and
				// these reads must change together. Under JDBC, a SQL NULL comes back as 0 from
				// getInt or getLong and as null from getString.
				pipingDetails.setPipingId(rs.getLong(1));
				pipingDetails.setPipingName(rs.getString(2));
				pipingDetails.setPipingType(rs.getInt(3));
				pipingDetails.setSourceType(rs.getInt(4));
				pipingDetails.setQuestionId(rs.getLong(5));
				pipingDetails.setQuestionSourceType(rs.getInt(6));
				pipingDetails.setIntextElementName(rs.getString(7));
				pipingDetails.setMatrixCellCol(rs.getInt(8));
				pipingDetails.setMatrixCellRow(rs.getInt(9));
				pipingDetails.setURLParamName(rs.getString(10));
				pipingDetails.setInviteeDataType(rs.getInt(11));
				pipingDetails.setInviteeDataName(rs.getString(12));
				pipingDetails.setFixedValue(rs.getString(13));
				pipingDetails.setMultipleValueDelimiter(rs.getString(14));

				pipingDetailsRegistry.addDetails(pipingDetails);
			}
			return pipingDetailsRegistry;
		}
		catch (SQLException e)
		{
			throw new SurveyException(
				EncodedStrings.decode(104211) + e.toString(), statement);
		}
		finally
		{
			if (rs!=null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn(EncodedStrings.decode(104016) + e.getMessage());
				}
			}
			if (statement!=null)
			{
				try
				{
					statement.close();
				}
				catch (Exception e)
				{
					log.warn(EncodedStrings.decode(104078) + e.getMessage());
				}
			}
			if (connection!=null)
			{
				try
				{
					connection.close();
				}
				catch (Exception e)
				{
					log.warn(EncodedStrings.decode(104148) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Saves the piping details of a survey with ID <code>surveyId</code>. If the piping
	 * details have already been saved, they will be overwritten by the current values.
	 * @param surveyId The ID of the survey for which to save the piping details
	 * @param pipingDetails the piping details to save; receives the new id.
	 * @throws SurveyException on error.
	 */
	public void save(long surveyId, PipingDetails pipingDetails)
		throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try
		{
			connection = ConnectionPoolManager.openConnection();

			//delete already existing first
			if (pipingDetails.getPipingId() > 0L)
				deleteById(pipingDetails.getPipingId());

			statement = connection.prepareStatement(INSERT_PIPING);
			// A new id is always assigned, even when the details were saved before. The old row is
			// removed and a new one inserted.
			long id = SequenceIdAllocator.nextId(60);
			// The id is set on the object before the insert runs. If executeUpdate fails, the
			// object keeps an id that has no row.
			pipingDetails.setPipingId(id);
			statement.setLong(1, id);
			statement.setString(2, pipingDetails.getPipingName());
			statement.setInt(3, pipingDetails.getPipingType());
			statement.setInt(4, pipingDetails.getSourceType());
			statement.setLong(5, pipingDetails.getQuestionId());
			statement.setInt(6, pipingDetails.getQuestionSourceType());
			statement.setString(7, pipingDetails.getIntextElementName());
			statement.setInt(8, pipingDetails.getMatrixCellCol());
			statement.setInt(9, pipingDetails.getMatrixCellRow());
			statement.setString(10, pipingDetails.getURLParamName());
			statement.setInt(11, pipingDetails.getInviteeDataType());
			statement.setString(12, pipingDetails.getInviteeDataName());
			statement.setString(13, pipingDetails.getFixedValue());
			statement.setString(14, pipingDetails.getMultipleValueDelimiter());
			// SurveyId is the last column of INSERT_PIPING, so it takes position 15 after the
			// fourteen piping fields.
			statement.setLong(15, surveyId);
			statement.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new SurveyException(
				EncodedStrings.decode(103978) + e.toString(), statement);
		}
		finally
		{
			if (statement!=null)
			{
				try
				{
					statement.close();
				}
				catch (Exception e)
				{
					log.warn(EncodedStrings.decode(103842) + e.getMessage());
				}
			}
			if (connection!=null)
			{
				try
				{
					connection.close();
				}
				catch (Exception e)
				{
					log.warn(EncodedStrings.decode(103914) + e.getMessage());
				}
			}
		}
	}


	/**
	 * Deletes the piping details of a survey with ID <code>surveyId</code>.
	 *
	 * @param surveyId the id of the survey for which to remove piping details.
	 * @throws SurveyException on error.
	 */
	public void deleteBySurvey(long surveyId)
		throws SurveyException
	{
		try
		{
			// The connection argument is null here. The helper gets only the statement text and
			// the survey id.
			SqlHelper.executeUpdateByLong(null, EncodedStrings.decode(103753), surveyId);
		}
		catch (SQLException e)
		{
			// Failures from the helper are reported with code 2 and the full stack trace, not with
			// the statement as in the other methods.
			throw new SurveyException(2, EncodedStrings.decode(103801) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Deletes the piping details with the given id.
	 *
	 * @param pipingId the id of the piping details to remove.
	 * @throws SurveyException on error.
	 */
	public void deleteById(long pipingId)
		throws SurveyException
	{
		try
		{
			SqlHelper.executeUpdateByLong(null, EncodedStrings.decode(103661), pipingId);
		}
		catch (SQLException e)
		{
			throw new SurveyException(2, EncodedStrings.decode(103715) + Utilities.getStackTraceAsString(e));
		}
	}
}
