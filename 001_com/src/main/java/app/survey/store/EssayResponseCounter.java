/*
 * Counts or looks up one value for a question and page index, and stores it on a ScaleQuestion
 * through setId. writePage builds its SQL from text fragments chosen by the limit and completeOnly
 * flags. It binds the question id, the page index and, when limit is set, limitId, then reads a
 * single long from the first row. A second row is reported as an error. The pooled connection,
 * statement and result set are opened and closed within the one call, so nothing is shared between
 * calls.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;
import errors.SurveyException;
import errors.QuestionPageWriter;
import survey.model.ScaleQuestion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EssayResponseCounter implements QuestionPageWriter
{
    private static final Logger logger = Logger.getLogger(StringTable.text(3181));

    private static final String COUNT_ESSAY_SQL = "SELECT COUNT(*) "+
    "FROM \tOPS_ResponseEssay RE, OPS_Respondent R WHERE"+
    "\tRE.QuestionId = ? AND \tRE.FieldIndex = ? AND "+
    "\tRE.RespondentId = R.RespondentId ";
    
    public EssayResponseCounter()
    {
    }

    /**
     * The result goes into target instead of being returned: target.setId gets column 1 of the
     * only expected row. Errors come out as SurveyException.
     */
    public void writePage(Question question, int pageIndex,
                                                    ScaleQuestion target,
                                                    boolean completeOnly,
                                                    boolean limit,
                                                    long limitId)
        throws SurveyException
    {        
        PreparedStatement oStmt = null;
        ResultSet oRs = null;
        Connection oC = null;
        StringBuffer sql = new StringBuffer();
        try {
            // The connection is taken from the pool for this call only and is released in the
            // finally block, even when a SurveyException is thrown below.
            oC = ConnectionPoolManager.openConnection();
            // With limit, the query is assembled from seven fragments and needs a third parameter;
            // without it, one fragment stands in for all seven.
            if (limit) {
                sql.append(StringTable.text(319195));
                sql.append(StringTable.text(319212));
                sql.append(StringTable.text(319282));
                sql.append(StringTable.text(319307));
                sql.append(StringTable.text(316726));
                sql.append(StringTable.text(319330));
                sql.append(StringTable.text(319368));
            } else {
                sql.append(StringTable.text(319406));
            }
            // The extra fragment is added only when completeOnly is false, so the two flags give
            // four possible statements.
            if (!completeOnly) {
                sql.append(StringTable.text(316824));
            }
            // Whatever fragments were joined, the statement must carry placeholders 1 and 2, plus
            // 3 when limit is true, or the setters below fail with SQLException.
            oStmt = oC.prepareStatement(sql.toString());
            oStmt.setLong(1, question.getQuestionId());
            oStmt.setInt(2, pageIndex);
            if (limit) {
                oStmt.setLong(3, limitId);
            }
            oRs = oStmt.executeQuery();
            // If the query returns no rows, target is left as it was and no error is raised.
            if (oRs.next()) {
                target.setId(oRs.getLong(1));
            }
            // A second row means the query did not narrow to one value. It is thrown with code 2
            // and a message that includes the question id and page index.
            if (oRs.next()) {
                throw new SurveyException(
                        2, 
                            new StringBuffer().append(StringTable.text(319553)).append(question.getQuestionId())
                            .append(StringTable.text(319670)).append(pageIndex).append(StringTable.text(68806)).toString());
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped here. The SurveyException thrown above passes
            // straight through, and the finally block still closes everything.
            throw new SurveyException(
                            new StringBuffer().append(StringTable.text(319681)).append(question.getQuestionId())
                                    .append(StringTable.text(811)).append(e.toString()).toString(), oStmt);
        } finally {
            // Resources close in reverse order of opening. Close failures are only logged, so they
            // never replace an exception already leaving the try block.
            if (oRs != null) {
                try {
                    oRs.close();
                } catch (SQLException e) {
                    logger.warn(new StringBuffer().append(StringTable.text(319757)).append(e.toString()).toString());
                }
            }
            if (oStmt != null) {
                try {
                    oStmt.close();
                } catch (SQLException e) {
                    logger.warn(new StringBuffer().append(StringTable.text(319817)).append(e.toString()).toString());
                }
            }
            if (oC != null) {
                try {
                    oC.close();
                } catch (SQLException e) {
                    logger.warn(new StringBuffer().append(StringTable.text(319886))
                            .append(e.toString()).toString());
                }
            }
        }
    }
   
}
