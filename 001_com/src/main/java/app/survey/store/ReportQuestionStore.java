/*
 * Saves and loads per-question report settings across two tables: label text rows and interval
 * array rows. Each row carries a target type, a mapping id, a question id and a report id.
 * saveQuestion clears a question's rows and writes one label and one interval row per entry in a
 * ValueStore. It hands keyed maps to saveMappings, which calls saveMappingEntry for the arrays.
 * loadReport reads both tables back into one ValueStore per question, using the same target types.
 * deleteReport works on a connection the caller owns and leaves that connection open.
 */
package app.survey.store;

import app.filter.TypedArray;
import app.report.SurveyDocument;
import app.report.ValueStore;
import app.strings.StringTable;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.Utilities;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

public class ReportQuestionStore
{
    private static final Logger logger = Logger.getLogger(StringTable.text(3181));

    private static final String DELETE_INTERVAL_BY_REPORT_SQL = "DELETE FROM OPS_ReportQuestionInterval WHERE ReportId = ?";

    private static final String DELETE_LABEL_BY_REPORT_SQL = "DELETE FROM OPS_ReportQuestionLabel WHERE ReportId = ?";

    private static final String DELETE_INTERVAL_BY_QUESTION_SQL = "DELETE FROM OPS_ReportQuestionInterval WHERE QuestionId = ?";

    private static final String DELETE_LABEL_BY_QUESTION_SQL = "DELETE FROM OPS_ReportQuestionLabel WHERE QuestionId = ?";

    private static final String INSERT_LABEL_SQL = "INSERT INTO OPS_ReportQuestionLabel(ReportQuestionLabelId, Label, TargetType, MappingId, QuestionId, ReportId) VALUES(?, ?, ?, ?, ?, ?)";

    private static final String INSERT_INTERVAL_SQL = "INSERT INTO OPS_ReportQuestionInterval(ReportQuestionIntervalId, Intervals, NumericType, TargetType, MappingId, QuestionId, ReportId) VALUES(?, ?, ?, ?, ?, ?, ?)";

    private static final String SELECT_LABEL_SQL = "SELECT Label, TargetType, MappingId, QuestionId FROM OPS_ReportQuestionLabel WHERE ReportId = ?";

    private static final String SELECT_INTERVAL_SQL = "SELECT Intervals, NumericType, TargetType, MappingId, QuestionId FROM OPS_ReportQuestionInterval WHERE ReportId = ?";

    /**
     * The question's old rows are replaced on every call. Passing an empty store therefore just
     * removes them.
     */
    public void saveQuestion(long reportId, long questionId, ValueStore store) throws SurveyException
    {
        Connection oC = null;
        PreparedStatement oStmt = null;
        try {
            oC = ConnectionPoolManager.openConnection();
            // Both updates are keyed only by questionId, so the rows for this question are removed
            // under every report, not just reportId.
            QueryHelper.executeUpdate(oC, StringTable.text(190980),
                    questionId);
            QueryHelper.executeUpdate(oC, StringTable.text(191040),
                    questionId);

            // The return still passes through finally, so the connection is closed.
            if (store.isEmpty()) {
                return;
            }
            String s;
            // The single text is stored as type 1, with the question id as its mapping id.
            // loadReport's case 1 reads it back with setText.
            if (!Utilities.isNullOrEmpty(s = store.getText())) {
                oStmt = oC.prepareStatement(StringTable.text(189920));
                oStmt.setLong(1, SequenceIdAllocator.nextId(58));
                oStmt.setString(2, s);
                oStmt.setInt(3, 1);
                // The mapping id column is a string, so the numeric id is stored as its decimal
                // text. For example, question 42 stores "42".
                oStmt.setString(4, new StringBuffer().append("")
                        .append(questionId).toString());
                oStmt.setLong(5, questionId);
                oStmt.setLong(6, reportId);
                oStmt.executeUpdate();
            }
            TypedArray oArray;
            // Only a non-null values array is saved. It goes to the interval table under type 1,
            // which loadReport returns through setValues.
            if ((oArray = store.getValues()) != null) {
                saveMappingEntry(oC, reportId, questionId, 1,
                        new StringBuffer().append("")
                                .append(questionId).toString(), oArray);
            }

            // Types 2, 3 and 4 map to putPrimaryText, putSecondaryText and putTertiaryText in
            // loadReport. Renumbering here without changing that switch misroutes rows on load.
            saveMappings(oC, reportId, questionId, store.getPrimaryTexts(), store
                    .getPrimaryArrays(), 2);

            saveMappings(oC, reportId, questionId, store.getSecondaryTexts(), store
                    .getSecondaryArrays(), 3);

            // Tertiary entries have no arrays, so only label rows are written for type 4. The
            // interval load likewise has no case 4.
            saveMappings(oC, reportId, questionId, store.getTertiaryTexts(), null, 4);

        } catch (SQLException e) {
            // The wrapped message carries the SQLException text. Errors from saveMappings are
            // already SurveyExceptions and pass through unchanged.
            throw new SurveyException(new StringBuffer().append(StringTable.text(191097))
                    .append(e.toString()).toString(), oStmt);
        } finally {
            if (oStmt != null) {
                try {
                    oStmt.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(191142))
                            .append(e.getMessage()).toString());
                }
            }
            if (oC != null) {
                try {
                    oC.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(191220))
                            .append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Rebuilds the ValueStores on doc from both tables for doc.getSurveyId(). A question present
     * in only one table still gets a store.
     */
    protected void loadReport(SurveyDocument doc) throws SurveyException
    {
        PreparedStatement oStmt = null;
        ResultSet oRs = null;
        Connection oC = null;
        try {
            // Both queries below run on this one connection and bind doc.getSurveyId() as their
            // only parameter.
            oC = ConnectionPoolManager.openConnection();
            oStmt = oC.prepareStatement(StringTable.text(190324));
            oStmt.setLong(1, doc.getSurveyId());
            oRs = oStmt.executeQuery();
            // Label columns are read as 1 label, 2 target type, 3 mapping id and 4 question id,
            // matching the bind order used by saveQuestion and saveMappings.
            while (oRs.next()) {
                String label = oRs.getString(1);
                int type = oRs.getInt(2);
                String mappingId = oRs.getString(3);
                long questionId = oRs.getLong(4);
                // The question's store is created on first sight and reused after that, so label
                // and interval rows for the same question end up in one ValueStore.
                ValueStore store = doc.getQuestion(questionId);
                if (store == null) {
                    store = new ValueStore();
                    doc.putQuestion(questionId, store);
                }
                switch (type) {
                    case 1 : {
                        store.setText(label);
                        break;
                    }
                    case 2 : {
                        store.putPrimaryText(mappingId, label);
                        break;
                    }
                    case 3 : {
                        store.putSecondaryText(mappingId, label);
                        break;
                    }
                    case 4 : {
                        store.putTertiaryText(mappingId, label);
                        break;
                    }
                    default : {
                        logger.warn(new StringBuffer().append(StringTable.text(190420))
                                .append(type).toString());
                    }
                }
            }
            // Closing the first query and setting the variables to null before the second query
            // prevents finally from closing them twice. The second statement then takes over the
            // same variable.
            oRs.close();
            oRs = null;
            oStmt.close();
            oStmt = null;

            oStmt = oC.prepareStatement(StringTable.text(190508));
            oStmt.setLong(1, doc.getSurveyId());
            oRs = oStmt.executeQuery();
            while (oRs.next()) {
                String intervals = oRs.getString(1);
                int numericType = oRs.getInt(2);
                int type = oRs.getInt(3);
                String mappingId = oRs.getString(4);
                long questionId = oRs.getLong(5);
                // Rebuilds the array from the stored type and text, the inverse of
                // saveMappingEntry, which writes getType() and toString().
                TypedArray array = new TypedArray(numericType, intervals);

                ValueStore store = doc.getQuestion(questionId);
                if (store == null) {
                    store = new ValueStore();
                    doc.putQuestion(questionId, store);
                }
                // Interval rows use only types 1 to 3. A row with any other type is logged and
                // left out, but its question's store has already been created.
                switch (type) {
                    case 1 : {
                        store.setValues(array);
                        break;
                    }
                    case 2 : {
                        store.putPrimaryArray(mappingId, array);
                        break;
                    }
                    case 3 : {
                        store.putSecondaryArray(mappingId, array);
                        break;
                    }
                    default : {
                        logger.warn(new StringBuffer().append(StringTable.text(190624))
                                .append(type).toString());
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQL failure during either query becomes a SurveyException carrying the full
            // stack trace text. Stores added to doc before the failure remain there.
            throw new SurveyException(new StringBuffer().append(StringTable.text(190716))
                    .append(Utilities.getStackTraceAsString(e)).toString(), oStmt);
        } finally {
            if (oRs != null) {
                try {
                    oRs.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(190761))
                            .append(e.getMessage()).toString());
                }
            }
            if (oStmt != null) {
                try {
                    oStmt.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(190831))
                            .append(e.getMessage()).toString());
                }
            }
            if (oC != null) {
                try {
                    oC.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(190909))
                            .append(e.getMessage()).toString());
                }
            }
        }
    }
    
    /**
     * The caller owns oC: it is neither closed nor committed here, so both updates take effect
     * only under the caller's transaction handling.
     */
    protected void deleteReport(Connection oC, long reportId)
        throws SurveyException
    {
        try {
            QueryHelper.executeUpdate(oC, StringTable.text(190169),
                    reportId);
            QueryHelper.executeUpdate(oC, StringTable.text(190227),
                    reportId);

        } catch (SQLException e) {
            throw new SurveyException(
                    2, new StringBuffer().append(StringTable.text(190282))
                    .append(Utilities.getStackTraceAsString(e)).toString());
        }
    }

    /**
     * Writes one label row per non-empty label and one interval row per matching array, all under
     * targetType. Arrays are looked up only by keys of labelMap, so an array whose id has no label
     * entry is not saved.
     */
    private void saveMappings(Connection oC, long reportId,
            long questionId, StringMap labelMap, HashMap arrayMap, int targetType)
            throws SQLException, SurveyException
    {
        PreparedStatement oStmt = null;
        try {
            oStmt = oC.prepareStatement(StringTable.text(189920));
            for (String id : (Set<String>)labelMap.keySet()) {
                String label = labelMap.get(id);
                // A null or empty label skips the label row, but the array for the same id is
                // still saved below.
                if (!Utilities.isNullOrEmpty(label)) {
                    oStmt.setLong(1, SequenceIdAllocator.nextId(58));
                    oStmt.setString(2, label);
                    oStmt.setInt(3, targetType);
                    oStmt.setString(4, id);
                    oStmt.setLong(5, questionId);
                    oStmt.setLong(6, reportId);
                    oStmt.executeUpdate();
                }
                if (arrayMap != null) {
                    TypedArray array = (TypedArray)arrayMap.get(id);
                    if (array != null) {
                        saveMappingEntry(oC, reportId, questionId, targetType, id,
                               array);
                    }
                }
            }
        } catch (SQLException e) {
            // SQLExceptions from this loop, including those from saveMappingEntry, are wrapped
            // here. The caller therefore receives a SurveyException.
            throw new SurveyException(new StringBuffer().append(StringTable.text(190056))
                    .append(e.toString()).toString(), oStmt);
        } finally {
            if (oStmt != null) {
                try {
                    oStmt.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(190096))
                            .append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * There is no catch here: an SQLException closes the statement and propagates to the caller,
     * which wraps it.
     */
    private void saveMappingEntry(Connection oC,
            long reportId, long questionId, int type, String mappingId, TypedArray intervals)
            throws SQLException, SurveyException
    {
        PreparedStatement oStmt = null;
        try {
            oStmt = oC.prepareStatement(StringTable.text(189681));
            oStmt.setLong(1, SequenceIdAllocator.nextId(59));
            // Stores the array as its string form and its numeric type. loadReport passes the two
            // back to the TypedArray constructor.
            oStmt.setString(2, intervals.toString());
            oStmt.setLong(3, intervals.getType());
            oStmt.setInt(4, type);
            oStmt.setString(5, mappingId);
            oStmt.setLong(6, questionId);
            oStmt.setLong(7, reportId);
            oStmt.executeUpdate();

        } finally {
            if (oStmt != null) {
                try {
                    oStmt.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(189843))
                            .append(e.getMessage()).toString());
                }
            }
        }
    }
}
