package app.survey.store;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import errors.SurveyException;

/**
 * Fetches counts for ReportBeans. This class uses no locking other than
 * that provided by the database. Therefore, the caller of the
 * methods in this class should lock the ReportBean for the duration
 * of the call if that is necessary for correct behavior.
 */
public class ReportCountLoader implements DataAccess.ReportCountSource {

    protected static Logger log = Logger.getLogger(Strings.StringTable.lookup(377644));

    private static final String         CELL_COUNT_BY_QUESTION = "SELECT Count(*), RM.ColumnPosition, RM.RowPosition FROM OPS_ResponseMatrix RM, OPS_Respondent R WHERE RM.QuestionId = ? AND RM.RespondentId = R.RespondentId ";

    private static final String         CELL_COUNT_REPORT = "SELECT Count(*), RM.ColumnPosition, RM.RowPosition FROM OPS_ResponseMatrix RM, OPS_ReportRespondent F, OPS_Respondent R WHERE RM.QuestionId = ? AND F.ReportId = ? AND RM.RespondentId = F.RespondentId AND RM.RespondentId = R.RespondentId ";

    private static final String         CELL_COUNT_RANGE = "SELECT Count(*), RM.ColumnPosition, RM.RowPosition FROM OPS_ResponseMatrix RM, OPS_Respondent R WHERE RM.QuestionId = ? AND RM.RespondentId = R.RespondentId AND RM.ColumnPosition >= ? AND RM.ColumnPosition <= ? AND RM.RowPosition = ? ";

    private static final String         CELL_COUNT_RANGE_REPORT = "SELECT Count(*), RM.ColumnPosition, RM.RowPosition FROM OPS_ResponseMatrix RM, OPS_ReportRespondent F, OPS_Respondent R WHERE RM.QuestionId = ? AND RM.RespondentId = F.RespondentId AND RM.RespondentId = R.RespondentId AND RM.ColumnPosition >= ? AND RM.ColumnPosition <= ? AND RM.RowPosition = ? AND F.ReportId = ? ";

    private static final String         RESPONDENT_COUNT = "SELECT COUNT(DISTINCT(RM.RespondentId)) FROM OPS_ResponseMatrix RM, OPS_Respondent R WHERE RM.QuestionId = ? AND RM.RespondentId = R.RespondentId ";

    private static final String         RESPONDENT_COUNT_REPORT = "SELECT COUNT(DISTINCT(RM.RespondentId)) FROM OPS_ResponseMatrix RM, OPS_Respondent R, OPS_ReportRespondent F WHERE RM.QuestionId = ? AND F.ReportId = ? AND RM.RespondentId = R.RespondentId AND RM.RespondentId = F.RespondentId ";

    private static final String COMPLETED_ONLY = "AND R.CompletedDate > 0 ";

    private static final String GROUP_BY_CELL = "GROUP BY RM.ColumnPosition, RM.RowPosition ";

    private static final String ORDER_BY_CELL = "ORDER BY RM.ColumnPosition, RM.RowPosition ";

    /**
     * Loads respondent frequencies for a matrix. Retrieves both
     * the cell frequencies and the total respondent counts.
     *
     * @param question  the question to load the counts for.
     * @param questionBean  the question bean to update the counts for.
     * @param filtered  true if the counts should be filtered by a report.
     * @param reportId  the ID of the report to use as filter, if
     *        the counts are to be filtered based on a report.
     *
     * @throws SurveyException if a storage problem occurs.
     */
    @Override
    public void loadMatrixCounts(Question     question,
                                 ReportMatrixBean   questionBean,
                                 boolean      isDropped,
                                 boolean      includeIncomplete,
                                 boolean      skipRatingGroups,
                                 boolean      filtered,
                                 long         reportId)
                                 throws SurveyException {

        PreparedStatement ptmt  = null;
        ResultSet         rs    = null;
        // Always opens and closes its own connection. Unlike the dropdown methods, it accepts none
        // from the caller.
        Connection        connection = null;

        StringBuffer      sql = new StringBuffer();

        try
        {
            // Open database connection
            connection = ConnectionPoolManager.openConnection();

            // If the question is dropped on the report, load cell counts.
            if (isDropped) {
                // Retrieve frequencies for all rows and columns
                if (filtered) {
                    sql.append(Strings.StringTable.lookup(378327));
                }
                else {
                    sql.append(Strings.StringTable.lookup(378565));
                }
                if (!includeIncomplete) {
                    sql.append(Strings.StringTable.lookup(377931));
                }
                sql.append(Strings.StringTable.lookup(377956));
                sql.append(Strings.StringTable.lookup(378000));
                ptmt = connection.prepareStatement(sql.toString());
                // Only one or two parameters are ever bound, the report id second when filtered.
                // None of the appended fragments may add a placeholder.
                ptmt.setLong(1, question.getQuestionId());
                if (filtered) {
                    ptmt.setLong(2, reportId);
                }
                rs = ptmt.executeQuery();
                while (rs.next()) {
                    long count   = rs.getLong(1);
                    int columnPosition = rs.getInt(2);
                    int rowPosition    = rs.getInt(3);
                    ReportBean headingBean = questionBean.getCellReportBean(columnPosition, rowPosition);
                    // A cell with its own count bean gets the count directly. Otherwise the count
                    // goes to the first matrix group whose bounds cover the cell.
                    if (headingBean != null && headingBean instanceof ReportCountBean) {
                        ((ReportCountBean)headingBean).setCount(count);
                    }
                    else {
                        ArrayList matrixGroupBeans = questionBean.getGroupBeans();
                        for (int j = 0; j < matrixGroupBeans.size(); j++) {
                            ReportMatrixGroupBean matrixGroupBean = (ReportMatrixGroupBean)
                                matrixGroupBeans.get(j);
                            // When skipRatingGroups is set, groups of data type 1 never receive
                            // counts here and the loop moves on to later groups.
                            if (matrixGroupBean.getDataType() == 1 &&
                                skipRatingGroups) {
                                continue;
                            }
                            ReportCountBean[][] cells =
                                matrixGroupBean.getMatrixTableBean().getCrossTabArray();
                            int startX = matrixGroupBean.getStartX();
                            int startY = matrixGroupBean.getStartY();
                            int endX = matrixGroupBean.getEndX();
                            int endY = matrixGroupBean.getEndY();
                            if (columnPosition >= startX && columnPosition <= endX
                                && rowPosition >= startY && rowPosition <= endY) {
                                // Group bounds are inclusive, and the array is offset by the
                                // group's start. For example, with startX 3 and startY 1, cell (5,
                                // 2) lands in cells[2][1].
                                cells[columnPosition-startX][rowPosition-startY].setCount(count);
                                // A cell is written to the first covering group only. A cell
                                // matched by neither a bean nor a group is dropped without notice.
                                break;
                            }
                        }
                    }
                }
                rs.close();
                ptmt.close();
                rs = null;
                ptmt = null;
            }

            // In any case load question respondent count
            sql.delete(0, sql.length());
            if (filtered) {
                sql.append(Strings.StringTable.lookup(378723));
            }
            else {
                sql.append(Strings.StringTable.lookup(378950));
            }
            if (!includeIncomplete) {
                sql.append(Strings.StringTable.lookup(377931));
            }
            ptmt = connection.prepareStatement(sql.toString());
            ptmt.setLong(1, question.getQuestionId());
            if (filtered) {
                ptmt.setLong(2, reportId);
            }
            rs = ptmt.executeQuery();
            // Only the first row is read, and its count is narrowed to int.
            rs.next();
            questionBean.setTotalRespondentCountQuestion(rs.getInt(1));
        } catch (SQLException e) {
            throw new SurveyException(Strings.StringTable.lookup(379308)
                                      + question.getQuestionId() +
                                      Strings.StringTable.lookup(3201) + e.toString(), ptmt);
        } finally {

            // Close result set
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {
                    log.warn(Strings.StringTable.lookup(379097) +
                             e1.toString());
                }
            }
            // Close statement
            if (ptmt != null) {
                try {
                    ptmt.close();
                } catch (SQLException e2) {
                    log.warn(Strings.StringTable.lookup(379164) +
                             e2.toString());
                }
            }
            // Close connection
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e3) {
                    log.warn(Strings.StringTable.lookup(379240) +
                             e3.toString());
                }
            }
        }
    }

    /**
     * Counts the rating values for one row in a matrix question.
     *
     * @param question  the question to load the summary for.
     * @param summary  the ratings summary to load into.
     * @param startIndex  index of the first cell.
     * @param endIndex  index of the last cell.
     * @param row  the row to load the summary for.
     * @param includeIncomplete  true if incomplete respondents should
     *        be included.
     * @param filtered true if the counts should be filtered by a report.
     * @param reportId  report ID required if filter
     * @throws SurveyException if a storage problem occurs.
     */
    public void loadRatingCounts(QuestionMatrix     question,
                                 ReportRatingBean   summary,
                                 int                startIndex,
                                 int                endIndex,
                                 int                row,
                                 boolean            includeIncomplete,
                                 boolean      filtered,
                                 long         reportId)
                                 throws SurveyException {

        PreparedStatement ptmt  = null;
        ResultSet         rs    = null;
        Connection  connection = null;

        StringBuffer      sql = new StringBuffer();

        try {
            // Open database connection
            connection = ConnectionPoolManager.openConnection();

            // Retrieve frequencies for all cells in a row.
            if (filtered) {
                // In this inline query the report id is the fifth placeholder, after the row.
                // loadMatrixCounts binds it second, so the two bindings are not interchangeable.
                sql.append("SELECT Count(*), " +
                           "RM.ColumnPosition, RM.RowPosition " +
                           "FROM OPS_ResponseMatrix RM, " +
                           "OPS_ReportRespondent F, OPS_Respondent R " +
                           "WHERE RM.QuestionId = ? " +
                           "AND RM.RespondentId = F.RespondentId " +
                           "AND RM.RespondentId = R.RespondentId " +
                           "AND RM.ColumnPosition >= ? " +
                           "AND RM.ColumnPosition <= ? " +
                           "AND RM.RowPosition = ? " +
                           "AND F.ReportId = ? ");
            }
            else { sql.append(Strings.StringTable.lookup(377696)); }

            if (!includeIncomplete) {
                sql.append(Strings.StringTable.lookup(377931));
            }
            sql.append(Strings.StringTable.lookup(377956));
            sql.append(Strings.StringTable.lookup(378000));
            ptmt = connection.prepareStatement(sql.toString());
            ptmt.setLong(1, question.getQuestionId());
            ptmt.setLong(2, startIndex);
            ptmt.setLong(3, endIndex);
            ptmt.setLong(4, row);
            // Parameters 1 to 4 are bound in the same order for both branches. Only the filtered
            // branch gets a fifth.
            if (filtered) { ptmt.setLong(5, reportId); }
            rs = ptmt.executeQuery();
            // One slot per column from startIndex to endIndex inclusive; for example, 2 to 6 gives
            // 5 slots. Columns with no responses stay 0.
            int[] distribution = new int[endIndex-startIndex+1];
            int total = 0;
            while (rs.next()) {
                int count = rs.getInt(1);
                int position = rs.getInt(2);
                // The total sums the per-column counts, so it counts response rows across the row,
                // not distinct respondents.
                total += count;
                // Column startIndex maps to slot 0. With startIndex 2, a count for column 4 fills
                // slot 2.
                distribution[position-startIndex] = count;
            }
            summary.setTotalRespondentCountQuestion(total);
            summary.setAbsoluteFrequencyArray(distribution);
        } catch (SQLException e) {
            throw new SurveyException(Strings.StringTable.lookup(378269)
                                      + question.getQuestionId() +
                                      Strings.StringTable.lookup(3201) + e.toString(), ptmt);
        } finally {

            // Close result set
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {
                    log.warn(Strings.StringTable.lookup(378044) +
                             e1.toString());
                }
            }
            // Close statement
            if (ptmt != null) {
                try {
                    ptmt.close();
                } catch (SQLException e2) {
                    log.warn(Strings.StringTable.lookup(378116) +
                             e2.toString());
                }
            }
            // Close connection
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e3) {
                    log.warn(Strings.StringTable.lookup(378196) +
                             e3.toString());
                }
            }
        }
    }
}
