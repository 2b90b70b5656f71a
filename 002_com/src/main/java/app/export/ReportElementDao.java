/*
 * Persists report elements, their question numbers and their named attributes through JDBC, taking
 * every SQL text it runs from StringTable by number. Each public method opens a pooled connection
 * and runs its statements in sequence. Statements and the connection are closed in finally blocks,
 * close failures are logged as warnings, and SQL errors are rethrown as DataAccessException. The
 * private helpers loadAttributes, saveAttributes, deleteAttributesByElement and
 * deleteAttributesByReport work on the caller's connection and never close it. Bar-chart and
 * pie-chart attributes go through the same insert as plain attributes; a name prefix is added on
 * save and stripped on load to tell them apart, and report types are stored as the one string that
 * serializeReportTypes builds.
 */
package app.export;

import app.errors.DataAccessException;
import app.errors.ReportElementStore;
import app.image.encoder.StringTable;

import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Set;
import com.bridalix.survey.database.SequenceManager;
import com.bridalix.survey.util.IntegerList;

/**
 * Implements DAO objects for report elements.
 */
public class ReportElementDao implements ReportElementStore {

    /** The Log object */
    private static final Logger LOG =
            Logger.getLogger(StringTable.get(4776));

    /** Statement to insert a report element */
    private static final String INSERT_REPORT_ELEMENT =
            "INSERT INTO OPS_ReportElement (ReportElementId, ReportId, " +
                    "SortValue, ElementName, Heading, Description, " +
                    "NumericPrecision, ShowNonSelectedItems, ReportTypes) VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /** Statement to select all report elements in a report */
    private static final String SELECT_REPORT_ELEMENTS_BY_REPORT =
            "SELECT ReportElementId, ElementName, Heading, Description, " +
                    "NumericPrecision, ShowNonSelectedItems, ReportTypes " +
                    "FROM OPS_ReportElement WHERE ReportId = ? ORDER BY SortValue ";

    /** Statement to delete a report element */
    private static final String DELETE_REPORT_ELEMENT_BY_ID =
            "DELETE FROM OPS_ReportElement WHERE ReportElementId = ?";

    /** Statement to delete all report elements in a report */
    private static final String DELETE_REPORT_ELEMENTS_BY_REPORT =
            "DELETE FROM OPS_ReportElement WHERE ReportId = ?";

    /** Statement to update report element fields */
    private static final String UPDATE_REPORT_ELEMENT =
            "UPDATE " +
                    "\tOPS_ReportElement SET" +
                    "\t\tElementName = ?, " +
                    "\t\t\tHeading = ?, " +
                    "\t\t\tDescription = ?, " +
                    "\t\t\tNumericPrecision = ?,  ShowNonSelectedItems = ?, " +
                    "\t\t\tReportTypes = ?" +
                    " WHERE" +
                    "\t\tReportElementId = ? ";

    /** Statement to select all question numbers on an element */
    private static final String SELECT_QUESTION_NUMBERS =
            "SELECT " +
                    " \tQuestionNumber " +
                    " FROM " +
                    "\t\tOPS_ReportElementQuestionNo" +
                    " WHERE" +
                    "\t\tReportElementId = ? ORDER BY " +
                    "\tQuestionNumber";

    /** Statement to insert a question number for an element */
    private static final String INSERT_QUESTION_NUMBER =
            "INSERT INTO OPS_ReportElementQuestionNo " +
                    "\t\t\t(ReportId, ReportElementId, QuestionNumber) VALUES " +
                    "\t(?, ?, ?)";

    /** Statement to delete the question numbers of an element */
    private static final String DELETE_QUESTION_NUMBERS_BY_ELEMENT =
            "DELETE FROM OPS_ReportElementQuestionNo" +
                    " WHERE ReportElementId = ?";

    /** Statement to delete the question numbers of a report */
    private static final String DELETE_QUESTION_NUMBERS_BY_REPORT =
            "DELETE FROM OPS_ReportElementQuestionNo" +
                    " WHERE ReportId = ?";

    /** Statement to decrement the sort value of an element */
    private static final String DECREMENT_SORT_VALUE_BY_ELEMENT =
            "UPDATE " +
                    "\tOPS_ReportElement SET" +
                    "\t\tSortValue = SortValue - 1" +
                    " WHERE" +
                    "\t\tReportElementId = ?";

    /** Statement to increment the sort value of an element */
    private static final String INCREMENT_SORT_VALUE_BY_ELEMENT =
            "UPDATE " +
                    "\tOPS_ReportElement SET" +
                    "\t\tSortValue = SortValue + 1" +
                    " WHERE" +
                    "\t\tReportElementId = ?";

    /** Statement to decrement the sort values after a given sort value */
    private static final String DECREMENT_SORT_VALUE_AFTER =
            "UPDATE" +
                    "\t\tOPS_ReportElement SET" +
                    "\t\tSortValue = SortValue - 1" +
                    " WHERE" +
                    "\t\tSortValue > ? AND  " +
                    "\t\t\treportID = ? ";

    /** Statement to save a single attribute */
    private static final String INSERT_ATTRIBUTE =
            "INSERT INTO OPS_ReportElementAttribute (ReportElementAttributeId, " +
                    "AttributeName, \t\tStringValue, LongValue, BigTextValue, " +
                    "FloatValue, ReportElementId, ReportId) " +
                    "VALUES\t" +
                    "(?, ?, ?, ?, ?, ?, ?, ?) ";

    /** Statement to select attributes for a report element */
    private static final String SELECT_ATTRIBUTES_BY_ELEMENT =
            "SELECT " +
                    "ReportElementAttributeId, AttributeName, " +
                    "\t\tStringValue, LongValue, BigTextValue, FloatValue " +
                    "FROM\t" +
                    "OPS_ReportElementAttribute " +
                    "WHERE \tReportElementId = ? ";

    /** Statement to delete attributes for a report element */
    private static final String DELETE_ATTRIBUTES_BY_ELEMENT =
            "DELETE FROM OPS_ReportElementAttribute " +
                    "WHERE \tReportElementId = ? ";

    /** Statement to delete attributes for a report */
    private static final String DELETE_ATTRIBUTES_BY_REPORT =
            "DELETE FROM OPS_ReportElementAttribute " +
                    "WHERE \tReportId = ? ";

    /**
     * Lists all report elements in a report.
     *
     * @param   reportId	Long report id
     * @return  ArrayList
     * @exception   DataAccessException
     */
    public ArrayList listReportElements(long reportId)
            throws DataAccessException {
        // Elements are added in the order the element query returns its rows; a report with no
        // elements yields an empty list, not null.
        ArrayList reportElements = new ArrayList();
        // All five handles start as null so the finally block can tell which ones were actually
        // opened before a failure.
        PreparedStatement elementsStatement = null;
        PreparedStatement qnosStatement = null;
        ResultSet elementsResultSet = null;
        ResultSet qnosResultSet = null;
        Connection connection = null;

        try {
            // One connection serves the element query, every per-element question-number query and
            // every loadAttributes call, and it is closed only in the finally block.
            connection = ConnectionPoolManager.openConnection();

            /* select report elements */
            elementsStatement =
                    connection.prepareStatement(StringTable.get(201969));
            // The report id is the only parameter; columns 1 to 7 are then read by position, so
            // the selected column order must match these reads.
            elementsStatement.setLong(1, reportId);
            elementsResultSet = elementsStatement.executeQuery();

            while(elementsResultSet.next()) {
                ReportElement reportElement = new ReportElement();
                reportElement.setReportElementId(elementsResultSet.getLong(1));
                reportElement.setName(elementsResultSet.getString(2));
                reportElement.setHeading(elementsResultSet.getString(3));
                reportElement.setDescription(elementsResultSet.getString(4));
                reportElement.setNumericPrecision(elementsResultSet.getInt(5));
                // Column 6 holds the show-non-selected flag as text; it becomes true only when it
                // equals StringTable entry 73150, the string the write methods store for true, so
                // null or any other text gives false.
                String showNonSelectedOptions  = elementsResultSet.getString(6);
                reportElement.setShowNonSelectedOptions(
                        showNonSelectedOptions != null && showNonSelectedOptions.equals(StringTable.get(73150)));
                // Column 7 is the report-types string that serializeReportTypes produced when the
                // element was written; turning it back into types is left to
                // ReportElement.setReportTypes.
                reportElement.setReportTypes(elementsResultSet.getString(7));

                // select question numbers for each element
                qnosStatement = connection.prepareStatement(StringTable.get(202142));
                // A fresh question-number statement is prepared for each element and bound to that
                // element's id, so a report of N elements runs N question-number queries plus N
                // attribute queries.
                qnosStatement.setLong(1, reportElement.getReportElementId());
                qnosResultSet = qnosStatement.executeQuery();
                // Numbers are kept in the order the query returns them; an element written with
                // getAllQuestions true comes back here with a single -1 entry, since that is the
                // value the insert methods store for it.
                IntegerList questionNumbers = new IntegerList();
                while(qnosResultSet.next())
                    questionNumbers.add(new Integer(qnosResultSet.getInt(1)));
                reportElement.setQuestionNumbers(questionNumbers);

                /* select element attributes */
                loadAttributes(connection, reportElement);

                reportElements.add(reportElement);
                /* close qnos result set and statement */
                qnosResultSet.close();
                qnosStatement.close();
                // Nulling both after closing stops the finally block from closing them a second
                // time; if an SQLException hits mid-iteration they are still set and finally
                // closes them.
                qnosResultSet = null;
                qnosStatement = null;
            }
            return reportElements;
        } catch (SQLException e) {
            // The message is a StringTable prefix plus e.toString(), which gives the exception
            // class and message but not the stack trace; both statements are passed along, and
            // either may be null here.
            throw new DataAccessException(StringTable.get(202254) +
                    e.toString(), elementsStatement, qnosStatement);
        }
        finally {
            // Each resource is closed in its own try so that one failed close is only logged and
            // does not stop the others; result sets are closed before their statements and the
            // connection last.
            if(elementsResultSet != null) {
                try {
                    elementsResultSet.close();
                } catch (Exception ignore){
                    LOG.warn(StringTable.get(202286) +
                            Utilities.getStackTraceAsString(ignore));
                }
            }
            if(qnosResultSet != null) {
                try {
                    qnosResultSet.close();
                } catch (Exception ignore){
                    LOG.warn(StringTable.get(202286) +
                            Utilities.getStackTraceAsString(ignore));
                }
            }
            if(elementsStatement != null) {
                try {
                    elementsStatement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(202340) +
                            Utilities.getStackTraceAsString(ignore));
                }
            }
            if(qnosStatement != null) {
                try {
                    qnosStatement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(202340) +
                            Utilities.getStackTraceAsString(ignore));
                }
            }
            if(connection != null) {
                try {
                    connection.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(202402) +
                            Utilities.getStackTraceAsString(ignore));
                }
            }
        }
    }

    /**
     * Adds a new report element to a report.
     *
     * @param   reportElement	ReportElement
     * @param   sortValue		int
     * @param   reportId		long
     * @exception   DataAccessException
     */
    public void addReportElement(ReportElement reportElement, int sortValue, long reportId)
            throws DataAccessException {
        PreparedStatement statement = null;
        Connection connection = null;
        try {
            // The element's new id comes from SequenceManager before the insert and is set on the
            // caller's object, so it stays set even if the insert below fails.
            connection = ConnectionPoolManager.openConnection();
            // create a new element id.
            reportElement.setReportElementId(SequenceManager.nextId(32));

            // insert a new report element
            statement = connection.prepareStatement(StringTable.get(201435));
            // The nine parameters are the new element id, report id, sort value (widened from int
            // to long), name, heading, description, numeric precision, flag text and serialized
            // report types.
            statement.setLong(1, reportElement.getReportElementId());
            statement.setLong(2, reportId);
            statement.setLong(3, sortValue);
            statement.setString(4, reportElement.getName());
            statement.setString(5, reportElement.getHeading());
            statement.setString(6, reportElement.getDescription());
            statement.setInt(7, reportElement.getNumericPrecision());
            // True is stored as StringTable entry 73150 and false as entry 73504;
            // listReportElements reads only the 73150 value back as true.
            statement.setString(8, reportElement.getShowNonSelectedOptions() ?
                    StringTable.get(73150) : StringTable.get(73504));
            statement.setString(9, serializeReportTypes(reportElement));
            int updated = statement.executeUpdate();
            // Exactly one row must be inserted. Any other count throws before the statement is
            // closed, so the finally block closes it.
            if(updated != 1)
                throw new DataAccessException(2,
                        StringTable.get(201627) + reportElement.getName() +
                                StringTable.get(200197) + reportId);
            statement.close();
            statement = null;

            // insert question numbers into report element
            if (reportElement.getAllQuestions()) {
                // When the element covers all questions, one row with question number -1 is
                // written in place of one row per number, and the element's own question list is
                // not stored.
                statement = connection.prepareStatement(StringTable.get(200360));
                statement.setLong(1, reportId);
                statement.setLong(2, reportElement.getReportElementId());
                statement.setInt(3, -1);
                int rowsInserted = statement.executeUpdate();
                statement.close();
                statement = null;
                // The count is checked after the statement has been closed and nulled, so a throw
                // here leaves only the connection for the finally block to close.
                if(rowsInserted != 1)
                    throw new DataAccessException(2,
                            StringTable.get(201679)+
                                    reportElement.getName() + StringTable.get(200197) + reportId);
            } else {
                // one qno inserted for each qno selected
                IntList questionNumbers = reportElement.getQuestionNumbers();
                // An empty question list writes no rows. Each number gets its own prepared
                // statement, closed right after its single insert; for example, numbers [4, 9]
                // produce two inserts, each required to add exactly one row.
                for (int i = 0; i < questionNumbers.size(); i++) {
                    statement = connection.prepareStatement(StringTable.get(200360));
                    statement.setLong(1, reportId);
                    statement.setLong(2, reportElement.getReportElementId());
                    statement.setInt(3, questionNumbers.get(i));
                    int rowsInserted = statement.executeUpdate();
                    statement.close();
                    statement = null;
                    if(rowsInserted != 1)
                        throw new DataAccessException(2,
                                StringTable.get(201760)+
                                        reportElement.getName() + StringTable.get(200197) + reportId);
                }
            }

            /* save element attributes */
            saveAttributes(connection, reportElement, reportId);

        } catch (SQLException e){
            // Only SQLException lands here; a DataAccessException from the row-count checks or
            // from saveAttributes, which runs on this same connection, passes to the caller
            // unchanged after finally runs.
            throw new DataAccessException(StringTable.get(201835) +
                    Utilities.getStackTraceAsString(e), statement);
        }
        finally {
            // The statement is still set here only when a failure came between preparing it and
            // closing it.
            if(statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(201862) +
                            ignore.getMessage());
                }
            }
            if(connection != null) {
                try {
                    connection.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(201919) +
                            ignore.getMessage());
                }
            }

        }
    }

    /**
     * Removes the stored data of a report element and updates the sort
     * values of its report.
     *
     * @param reportElement	ReportElement
     * @param sortValue		int
     * @param reportId		long
     * @exception   DataAccessException
     */
    public void updateReportElement(ReportElement reportElement, int sortValue, long reportId)
            throws DataAccessException {
        PreparedStatement statement = null;
        Connection connection = null;
        try {
            connection = ConnectionPoolManager.openConnection();
            // Runs the element-id statement that saveReportElement also runs just before it
            // re-inserts question numbers; the element's attributes are then deleted on the same
            // connection.
            statement = connection.prepareStatement(StringTable.get(200294));
            statement.setLong(1, reportElement.getReportElementId());
            statement.executeUpdate();
            statement.close();
            statement = null;
            // deleteAttributesByElement uses this connection but does not close it; a failure
            // inside it leaves this method as a DataAccessException.
            deleteAttributesByElement(connection, reportElement.getReportElementId());

            // This second element-id statement is expected to touch exactly one row; zero or more
            // than one row is only logged as a warning, and the method carries on.
            statement = connection.prepareStatement(StringTable.get(201028));
            statement.setLong(1, reportElement.getReportElementId());
            int updated = statement.executeUpdate();
            if(updated < 1)
                LOG.warn(StringTable.get(201084) +
                        reportElement.getReportElementId() + StringTable.get(200197) + reportId);
            else if(updated > 1)
                LOG.warn(StringTable.get(201140) +
                        reportElement.getReportElementId() + StringTable.get(200197) + reportId);
            statement.close();
            statement = null;

            // The last statement takes the given sort value and then the report id; its row count
            // is not checked, so affecting no rows is not an error.
            statement = connection.prepareStatement(StringTable.get(201201));
            statement.setInt(1, sortValue);
            statement.setLong(2,reportId);
            statement.executeUpdate();
        } catch (SQLException e){
            // e.toString() carries only the exception class and message, unlike addReportElement,
            // which puts the full stack trace into its message.
            throw new DataAccessException(StringTable.get(201301) + e.toString(), statement);
        }
        finally {
            if(statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(201328) + ignore.getMessage());
                }
            }
            if(connection != null) {
                try {
                    connection.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(201385) + ignore.getMessage());
                }
            }
        }
    }

    /**
     * Deletes all report elements from a report.
     *
     * @param   reportId	long
     * @exception   DataAccessException
     */
    public void deleteReportElement(long reportId)
            throws DataAccessException {
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPoolManager.openConnection();
            /* delete all attributes for the report */
            deleteAttributesByReport(connection, reportId);

            // Attributes are deleted first, by report id, and then two more report-id statements
            // run; none of the three row counts is checked, so a report with no elements goes
            // through without error.
            statement = connection.prepareStatement(StringTable.get(200777));
            statement.setLong(1, reportId);
            statement.executeUpdate();
            statement.close();
            statement = null;

            statement = connection.prepareStatement(StringTable.get(200836));
            statement.setLong(1, reportId);
            statement.executeUpdate();

        } catch (SQLException e){
            // A statement that failed while executing is still set at this point, so it is closed
            // again in the finally block after the exception is built.
            throw new DataAccessException(StringTable.get(200885) + e.toString(), statement);
        }
        finally {
            if(statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(200915) + ignore.getMessage());
                }
            }
            if(connection != null) {
                try {
                    connection.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(200975) + ignore.getMessage());
                }
            }
        }
    }

    /**
     * Saves an existing ReportElement with its question numbers and
     * attributes, assumes that the ReportElement has an id.
     *
     * @param   reportElement   ReportElement
     * @param   reportId		long
     * @exception   DataAccessException
     */
    public void saveReportElement(ReportElement reportElement, long reportId)
            throws DataAccessException {
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPoolManager.openConnection();

            // The seven parameters are name, heading, description, precision, flag text,
            // serialized report types, and the element id last as the match key, so the element
            // must already have an id.
            statement = connection.prepareStatement(StringTable.get(199967));

            statement.setString(1, reportElement.getName());
            statement.setString(2, reportElement.getHeading());
            statement.setString(3, reportElement.getDescription());
            statement.setInt(4, reportElement.getNumericPrecision());
            statement.setString(5, reportElement.getShowNonSelectedOptions() ?
                    StringTable.get(73150) : StringTable.get(73504));
            statement.setString(6, serializeReportTypes(reportElement));
            statement.setLong(7, reportElement.getReportElementId());

            int updated = statement.executeUpdate();
            statement.close();
            statement = null;
            // Zero or several updated rows are logged, not thrown, so saving an element whose row
            // is gone still goes on to rewrite its question numbers and attributes.
            if(updated < 1)
                LOG.warn(StringTable.get(200150) + reportElement.getName() + StringTable.get(200197) +
                        reportId + StringTable.get(200207));
            else if(updated > 1)
                LOG.warn(StringTable.get(200241) + reportElement.getName() + StringTable.get(200197) +
                        reportId + StringTable.get(200207));

            // The same element-id statement that updateReportElement starts with; it runs before
            // the question-number inserts below, and its row count is not checked.
            statement = connection.prepareStatement(StringTable.get(200294));
            statement.setLong(1, reportElement.getReportElementId());
            statement.executeUpdate();
            statement.close();
            statement = null;

            // Unlike addReportElement, one prepared statement is reused for every insert, with all
            // three parameters bound again each time; it stays open after the inserts and is
            // closed in the finally block.
            statement = connection.prepareStatement(StringTable.get(200360));
            // An all-questions element again stores one -1 row in place of its list, and that
            // single insert must report exactly one row.
            if(reportElement.getAllQuestions()) {
                statement.setLong(1, reportId);
                statement.setLong(2, reportElement.getReportElementId());
                statement.setInt(3, -1);
                if(statement.executeUpdate() != 1)
                    throw new DataAccessException(2,
                            StringTable.get(200465)+
                                    reportElement.getName() +
                                    StringTable.get(200197) + reportId + StringTable.get(200541));
            } else {
                // one qno inserted for each qno selected
                IntList questionNumbers = reportElement.getQuestionNumbers();
                for (int i = 0; i < questionNumbers.size(); i++) {
                    statement.setLong(1, reportId);
                    statement.setLong(2, reportElement.getReportElementId());
                    statement.setInt(3, questionNumbers.get(i));
                    // The first insert that does not report one row throws a DataAccessException;
                    // inserts made earlier in this call have already run by then.
                    if(statement.executeUpdate() != 1)
                        throw new DataAccessException(2,
                                StringTable.get(200573)+
                                        reportElement.getName() +
                                        StringTable.get(200197) + reportId + StringTable.get(200541));
                }
            }

            /* re-save element attributes */
            resaveAttributes(connection, reportElement, reportId);
        } catch (SQLException e){
            // Reached only for SQLException. A DataAccessException from the row checks, or from
            // resaveAttributes, passes through unchanged; resaveAttributes gets this method's open
            // connection, so closing it stays with this method.
            throw new DataAccessException(StringTable.get(200643) +
                    e.toString(), statement);
        }
        finally {
            if(statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(200670) + ignore.getMessage());
                }
            }
            if(connection != null) {
                try {
                    connection.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(200727) + ignore.getMessage());
                }
            }
        }
    }

    /**
     * Replaces the attributes of a ReportElement, assumes that the
     * ReportElement has an id. Opens its own connection if none is given.
     *
     * @param   connection		Connection
     * @param   reportElement	ReportElement
     * @param   reportId		long
     * @exception   DataAccessException
     */
    public void resaveAttributes(Connection connection, ReportElement reportElement,
                                 long reportId) throws DataAccessException {
        // Records whether this call opened the connection, so that the finally block closes only a
        // connection it owns and never the caller's.
        boolean createdConnection = false;
        try {
            // A null connection makes the method stand alone. saveReportElement passes its own
            // open connection, so on that path nothing is opened or closed here.
            if(connection == null) {
                connection = ConnectionPoolManager.openConnection();
                createdConnection = true;
            }
            /* delete existing attributes */
            deleteAttributesByElement(connection, reportElement.getReportElementId());
            /* save attributes */
            saveAttributes(connection, reportElement, reportId);
        } catch (SQLException e) {
            // The delete runs before the save so that rows from an earlier save are not left next
            // to the new ones.
            throw new DataAccessException(2,
                    StringTable.get(199854) +
                            Utilities.getStackTraceAsString(e));
        } finally {
            // Closes only a connection opened above; a connection the caller supplied stays open
            // for the caller.
            if(createdConnection && connection != null) {
                try {
                    connection.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(199907) +
                            ignore.getMessage());
                }
            }
        }
    }

    /**
     * Runs one update for each of the two given report element ids and
     * warns when an update does not change exactly one row.
     *
     * @param   reportElementId  long
     * @param   targetId		 long
     * @exception   DataAccessException
     */
    public void linkReportElement(long reportElementId, long targetId)
            throws DataAccessException {
        PreparedStatement statement = null;
        Connection connection = null;
        try {
            connection = ConnectionPoolManager.openConnection();

            // The first statement is bound to reportElementId and the second to targetId; each is
            // expected to change one row, and zero or more than one row only logs a warning naming
            // the id.
            statement = connection.prepareStatement(StringTable.get(199258));
            statement.setLong(1, reportElementId);
            int updated = statement.executeUpdate();
            if(updated < 1)
                LOG.warn(StringTable.get(199342) + reportElementId);
            else if(updated > 1)
                LOG.warn(StringTable.get(199413) + reportElementId);
            statement.close();
            statement = null;

            // The two updates are separate statements on one connection, so if the second one
            // fails, the first has already executed.
            statement = connection.prepareStatement(StringTable.get(199490));
            statement.setLong(1, targetId);
            int targetUpdated = statement.executeUpdate();
            if(targetUpdated < 1)
                LOG.warn(StringTable.get(199574) + targetId);
            else if(targetUpdated > 1)
                LOG.warn(StringTable.get(199647) + targetId);

        } catch (SQLException e){
            throw new DataAccessException(StringTable.get(199726) +
                    e.toString(), statement);
        }
        finally {
            if(statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(199751) + ignore.getMessage());
                }
            }
            if(connection != null) {
                try {
                    connection.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(199806) + ignore.getMessage());
                }
            }
        }
    }

    /**
     * Writes the report types of an element, followed by its plugin report
     * types, into one string.
     *
     * @return  String
     * @param   reportElement ReportElement
     */
    private String serializeReportTypes(ReportElement reportElement) {
        StringBuffer reportTypesList = new StringBuffer();

        /* write the report types */
        BitSet reportTypes = reportElement.getReportTypes();
        // BitSet.toString writes the set bits inside braces, such as {1, 3}, or {} when no bit is
        // set; plugin names are then inserted just before the closing brace.
        reportTypesList.append(reportTypes.toString());

        /* write all plugin types */
        StringList pluginReportTypes = reportElement.getPluginReportTypes();
        // A null or empty plugin list leaves the BitSet text unchanged.
        if(pluginReportTypes != null && pluginReportTypes.size() > 0) {
            for(int i=0; i<pluginReportTypes.size(); i++) {
                String typeName = pluginReportTypes.get(i);
                // The separator, StringTable entry 193264, goes before every name except a first
                // name when no bits are set. Bits {1, 3} with plugins A and B give {1, 3, then
                // separator, A, separator, B, then the brace; no bits with plugin A give {A}.
                if(i != 0 || reportTypes.cardinality() != 0) {
                    reportTypesList.insert(reportTypesList.length()-1, StringTable.get(193264));
                }
                // length()-1 always points at the closing brace, because every insert lands before
                // it and the brace stays last.
                reportTypesList.insert(reportTypesList.length()-1, typeName);
            }
        }

        return reportTypesList.toString();
    }

    /**
     * Populates attributes for ReportElements.
     *
     * @param   connection	Connection
     * @param   reportElement	ReportElement
     * @exception   DataAccessException
     */
    private void loadAttributes(Connection connection, ReportElement reportElement)
            throws DataAccessException {

        /* select attributes */
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            // Runs on the caller's connection and closes only its own statement and result set.
            statement = connection.prepareStatement(StringTable.get(198930));
            statement.setLong(1, reportElement.getReportElementId());
            resultSet = statement.executeQuery();

            while(resultSet.next()) {
                // Only column 2, the name, and column 3, the string value, are read; the other
                // selected columns are ignored.
                String name = resultSet.getString(2);
                /* set attributes to ReportElement */
                if(name.startsWith(StringTable.get(198803))) {
                    // The key is the name with its first seven characters dropped, so this relies
                    // on the entry 198803 prefix, which saveAttributes puts before bar-chart
                    // names, being seven characters long.
                    reportElement.setBarchartAttribute(name.substring(7),
                            resultSet.getString(3));
                } else if(name.startsWith(StringTable.get(198811))) {
                    // The same is done for the pie-chart prefix, entry 198811. The bar-chart test
                    // runs first, so a name that starts with both prefixes is treated as
                    // bar-chart.
                    reportElement.setPiechartAttribute(name.substring(7),
                            resultSet.getString(3));
                } else {
                    // Names with neither prefix are kept whole as plain element attributes.
                    reportElement.setElementAttribute(name,
                            resultSet.getString(3));
                }
            }

        } catch (SQLException e) {
            throw new DataAccessException(StringTable.get(199089) +
                    e.toString(), statement);
        }
        finally {
            if(resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception ignore){
                    LOG.warn(StringTable.get(199130) + ignore.getMessage());
                }
            }
            if(statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(199190) + ignore.getMessage());
                }
            }
        }
    }

    /**
     * Saves the element, barchart and piechart attributes of a ReportElement.
     *
     * @param	connection Connection
     * @param	reportElement ReportElement
     * @param	reportId long
     * @exception   DataAccessException
     */
    private void saveAttributes(Connection connection, ReportElement reportElement,
                                long reportId) throws DataAccessException {
        PreparedStatement statement = null;
        try {
            // save normal element attributes
            CloneableStringMap attributes = reportElement.getElementAttributes();
            // A null or empty map is skipped, so an element with no attributes writes no rows.
            if (attributes != null && attributes.size() > 0) {
                // save attributes without prefix
                for(String name : (Set<String>)attributes.keySet()) {
                    // Keys are visited in whatever order the map's key set gives; the stored rows
                    // carry no order.
                    String value = attributes.get(name);
                    // Each attribute gets its own prepared statement and a fresh id from
                    // SequenceManager on this same connection. The value goes in the string
                    // column, while the long, big-text and float columns get 0, null and 0.0.
                    statement = connection.prepareStatement(StringTable.get(198610));
                    statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 47));
                    statement.setString(2, name);
                    statement.setString(3, value);
                    statement.setLong(4, 0L);
                    statement.setString(5, null);
                    statement.setDouble(6, 0d);
                    statement.setLong(7, reportElement.getReportElementId());
                    statement.setLong(8, reportId);
                    statement.execute();
                    statement.close();
                    statement = null;
                }
            }

            // save barchart element attributes
            attributes = reportElement.getBarchartAttributes();
            if (attributes != null && attributes.size() > 0) {
                // save attributes with prefix
                for(String name : (Set<String>)attributes.keySet()) {
                    String value = attributes.get(name);
                    statement = connection.prepareStatement(StringTable.get(198610));
                    statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 47));
                    // Bar-chart names are stored with the entry 198803 prefix so that
                    // loadAttributes can route them back; for example, key color is saved as that
                    // prefix followed by color.
                    statement.setString(2, StringTable.get(198803)+name);
                    statement.setString(3, value);
                    statement.setLong(4, 0L);
                    statement.setString(5, null);
                    statement.setDouble(6, 0d);
                    statement.setLong(7, reportElement.getReportElementId());
                    statement.setLong(8, reportId);
                    statement.execute();
                    statement.close();
                    statement = null;
                }
            }

            // save piechart element attributes
            attributes = reportElement.getPiechartAttributes();
            if (attributes != null && attributes.size() > 0) {
                // save attributes with prefix
                for(String name : (Set<String>)attributes.keySet()) {
                    String value = attributes.get(name);
                    statement = connection.prepareStatement(StringTable.get(198610));
                    statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 47));
                    // Pie-chart names get the entry 198811 prefix, which loadAttributes also
                    // strips by dropping seven characters.
                    statement.setString(2, StringTable.get(198811)+name);
                    statement.setString(3, value);
                    statement.setLong(4, 0L);
                    statement.setString(5, null);
                    statement.setDouble(6, 0d);
                    statement.setLong(7, reportElement.getReportElementId());
                    statement.setLong(8, reportId);
                    statement.execute();
                    statement.close();
                    statement = null;
                }
            }
        } catch (SQLException e){
            // A failure partway leaves the attribute rows already inserted by this call in place;
            // the statement in use at the time is closed in finally.
            throw new DataAccessException(StringTable.get(198819) +
                    Utilities.getStackTraceAsString(e), statement);
        } finally {
            if(statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(198855) + ignore.getMessage());
                }
            }
        }
    }

    /**
     * Deletes the attributes of a report element.
     *
     * @param	connection Connection
     * @param	reportElementId long
     * @exception   DataAccessException
     */
    private void deleteAttributesByElement(Connection connection, long reportElementId)
            throws DataAccessException {
        PreparedStatement statement = null;
        try {
            // Runs on the caller's connection with only the element id bound; the number of
            // deleted rows is not checked, so an element without attributes is not an error.
            statement = connection.prepareStatement(StringTable.get(198436));
            statement.setLong(1, reportElementId);
            statement.execute();
        } catch (SQLException e){
            throw new DataAccessException(StringTable.get(198503) +
                    e.toString(), statement);
        } finally {
            if(statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(198540) +
                            ignore.getMessage());
                }
            }
        }
    }

    /**
     * Deleting all element attributes in a report.
     *
     * @param	connection Connection
     * @param	reportId long
     * @exception   DataAccessException
     */
    private void deleteAttributesByReport(Connection connection, long reportId)
            throws DataAccessException {
        PreparedStatement statement = null;
        try {
            // Bound only to the report id on the caller's connection, so one call covers the
            // attributes of every element in the report; a row count of zero is accepted.
            statement = connection.prepareStatement(StringTable.get(198249));
            statement.setLong(1, reportId);
            statement.execute();
        } catch (SQLException e){
            throw new DataAccessException(StringTable.get(198309) +
                    e.toString(), statement);
        } finally {
            if(statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                    LOG.warn(StringTable.get(198356) +
                            ignore.getMessage());
                }
            }
        }
    }
}
