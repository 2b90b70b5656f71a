package app.survey.store;

import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import errors.SurveyException;
import app.strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads, stores and deletes the piping rows of a survey in OPS_SurveyPiping. Each method gets its
 * own connection, and SQL errors reach the caller as SurveyException.
 */
public class PipingDao {

	private static final Logger LOG = Logger.getLogger(StringTable
			.getString(3181));

	private static final String SELECT_BY_SURVEY_SQL = "SELECT "
			+ "SurveyPipingId, PipingName, PipingType, PipingSourceType, QuestionId,"
			+ "\tQuestionSourceType, IntextName, MatrixCellCol, MatrixCellRow, "
			+ "URLParamName, InviteeDataType, InviteeDataName, FixedValue, "
			+ "MultipleValuesDelim "
			+ "FROM OPS_SurveyPiping WHERE SurveyId = ?";

	private static final String INSERT_SQL = "INSERT INTO OPS_SurveyPiping "
			+ "(SurveyPipingId, PipingName, PipingType, PipingSourceType, QuestionId,"
			+ "\tQuestionSourceType, IntextName, MatrixCellCol, MatrixCellRow, "
			+ "URLParamName, InviteeDataType, InviteeDataName, FixedValue, "
			+ "MultipleValuesDelim, SurveyId) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	private static final String DELETE_BY_ID_SQL = "DELETE FROM OPS_SurveyPiping WHERE SurveyPipingId = ?";

	private static final String DELETE_BY_SURVEY_SQL = "DELETE FROM OPS_SurveyPiping WHERE SurveyId = ?";

	/**
	 * Request the details of all piping for the given survey from the database.
	 * 
	 * @param surveyId
	 *            the id of the requested survey
	 * @return a map storing all matching piping details object for the given
	 *         survey
	 * @throws SurveyException
	 */
	public PipingDetailsMap findBySurveyId(long surveyId) throws SurveyException {
		// The map is created before the query, so a survey without piping yields an empty map,
		// never null.
		PipingDetailsMap pipings = new PipingDetailsMap();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;

		try {
			connection = ConnectionPoolManager.openConnection();
			statement = connection.prepareStatement(SELECT_BY_SURVEY_SQL);
			statement.setLong(1, surveyId);
			result = statement.executeQuery();
			// Column positions 1 to 14 follow the select list order, so reordering that list means
			// renumbering every getter below.
			while (result.next()) {
				PipingDetails details = new PipingDetails();
				details.setSourceId(result.getLong(1)); // SurveyPipingId
				details.setSourceName(result.getString(2)); // PipingName
				details.setCategory(result.getInt(3)); // PipingType
				details.setSourceType(result.getInt(4)); // PipingSourceType
				details.setQuestionId(result.getLong(5)); // QuestionId
				details.setIndex(result.getInt(6)); // QuestionSourceType
				details.setText(result.getString(7)); // IntextName
				details.setStartIndex(result.getInt(8)); // MatrixCellCol
				details.setEndIndex(result.getInt(9)); // MatrixCellRow
				details.setDefaultValue(result.getString(10)); // URLParamName
				details.setOrder(result.getInt(11)); // InviteeDataType
				details.setFormat(result.getString(12)); // InviteeDataName
				details.setFallback(result.getString(13)); // FixedValue
				details.setListSeparator(result.getString(14)); // MultipleValuesDelim

				pipings.addDetails(details);
			}
		} catch (SQLException e) {
			// The statement may still be null here if prepareStatement itself failed.
			throw new SurveyException(StringTable.getString(97604) + e.toString(), statement);
		} finally {

			// Resources close in reverse order of opening, each in its own try, so one failing
			// close still lets the others run. Close failures are only logged, so they never
			// replace an exception already thrown or the map being returned.
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(97641) + e.getMessage());
				}
			}

			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(97703) + e.getMessage());
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(97773) + e.getMessage());
				}
			}
		}
		return pipings;
	}

	/**
	 * Saves the given piping details object in the given survey. If the piping
	 * details object is already associated to a db record, that record is
	 * deleted first. The piping details are then inserted with a new id.
	 * 
	 * @param surveyId
	 *            the target of the piping details object
	 * @param details
	 *            the piping details object to save
	 * @throws SurveyException
	 */
	public void save(long surveyId, PipingDetails details) throws SurveyException {
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			connection = ConnectionPoolManager.openConnection();
			connection.setAutoCommit(false);

			// if piping already exist, delete it prior to inserting it again
			if (details.getSourceId() > 0) {
				// If this delete throws, the insert below never runs, and details keep their old
				// id.
				statement = connection.prepareStatement(DELETE_BY_ID_SQL);
				statement.setLong(1, details.getSourceId());
				statement.executeUpdate();
				statement.close();
			}

			statement = connection.prepareStatement(INSERT_SQL);
			// A fresh id is taken on every save, even when replacing a row, so a saved piping's id
			// changes each time. Callers must read the new id back from details.
			long pipingId = SequenceIdAllocator.nextId(60);
			// The id is set on details only after the insert is committed.

			// Parameter order must match the INSERT_SQL column list, with SurveyId last at
			// position 15.
			statement.setLong(1, pipingId); // SurveyPipingId
			statement.setString(2, details.getSourceName()); // PipingName
			statement.setInt(3, details.getCategory()); // PipingType
			statement.setInt(4, details.getSourceType()); // PipingSourceType
			statement.setLong(5, details.getQuestionId()); // QuestionId
			statement.setInt(6, details.getIndex()); // QuestionSourceType
			statement.setString(7, details.getText()); // IntextName
			statement.setInt(8, details.getStartIndex()); // MatrixCellCol
			statement.setInt(9, details.getEndIndex()); // MatrixCellRow
			statement.setString(10, details.getDefaultValue()); // URLParamName
			statement.setInt(11, details.getOrder()); // InviteeDataType
			statement.setString(12, details.getFormat()); // InviteeDataName
			statement.setString(13, details.getFallback()); // FixedValue
			statement.setString(14, details.getListSeparator()); // MultipleValuesDelim
			statement.setLong(15, surveyId); // SurveyId

			statement.executeUpdate();
			connection.commit();
			details.setSourceId(pipingId);
		} catch (SQLException e) {
			throw new SurveyException(StringTable.getString(97430) + e.toString(), statement);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(97468) + e.getMessage());
				}
			}

			if (connection != null) {
				try {
					// Undoes the delete when the save did not reach the commit, for any cause.
					connection.rollback();
					connection.setAutoCommit(true);
				} catch (Exception e) {
					LOG.warn(e.toString());
				}
				try {
					connection.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(97540) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Delete all piping details for the given survey.
	 * 
	 * @param surveyId
	 *            the id of the survey being deleted
	 * @throws SurveyException
	 */
	public void deleteBySurveyId(long surveyId) throws SurveyException {
		try {
			// The survey id is bound as the only parameter. A SQL failure comes back as
			// SurveyException code 2, with the full stack trace in the message.
			QueryHelper.executeUpdate(null, StringTable.getString(97341), surveyId);
		} catch (SQLException e) {
			throw new SurveyException(2,
					StringTable.getString(97389) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Removes the given piping details.
	 * 
	 * @param pipingId
	 *            the id of the piping details that will be deleted
	 * @throws SurveyException
	 */
	public void deleteById(long pipingId) throws SurveyException {
		try {
			// Used by save before reinserting. Failures surface the same way as in
			// deleteBySurveyId.
			QueryHelper.executeUpdate(null, StringTable.getString(97249), pipingId);
		} catch (SQLException e) {
			throw new SurveyException(2,
					StringTable.getString(97303) + Utilities.getStackTraceAsString(e));
		}
	}

}
