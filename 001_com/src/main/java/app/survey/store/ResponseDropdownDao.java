/*
 * Stores and reads a respondent's dropdown answers, one row per ValueList value keyed by two ids,
 * and deletes them by those ids. Reads and writes bind vl.getLastModified() and vl.getSortOrder()
 * as the two keys, while deleteQuestionLogic takes them as qid and rid. Each method opens, and
 * later closes, its own pooled connection only when the caller passes null.
 */
package app.survey.store;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.ValueList;
import com.bridalix.survey.util.Logger;
import errors.QuestionLogicDao;
import errors.SurveyException;

import strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ResponseDropdownDao implements QuestionLogicDao {

    private static final Logger logger = Logger.getLogger(StringTable.getString(3181));

    private static final
    String INSERT_RESPONSE_DROPDOWN = "INSERT INTO OPS_ResponseDropdown (QuestionId, RespondentId, TextValue) VALUES (?, ?, ?)";

    private static final
    String SELECT_RESPONSE_DROPDOWN = "SELECT TextValue FROM OPS_ResponseDropdown WHERE QuestionId = ? AND RespondentId = ? ORDER BY TextValue";

    private static final
    String DELETE_RESPONSE_DROPDOWN = "DELETE FROM OPS_ResponseDropdown WHERE QuestionId = ? AND RespondentId = ?";

    /**
     * Appends every returned string to vl in result order; q is not read here.
     */
    public void insertQuestionLogic(Connection c, Question q, ValueList vl) throws SurveyException
    {
        PreparedStatement st = null;
        ResultSet rs = null;
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }

            st = c.prepareStatement(StringTable.getString(130237));
            // The same pair of values that updateQuestionLogic binds as its first two parameters.
            st.setLong(1, vl.getLastModified());
            st.setLong(2, vl.getSortOrder());

            rs  = st.executeQuery();

            // vl is marked stored (its visible flag) only when at least one row exists; an empty
            // result leaves its flag unchanged.
            while (rs.next()) {
                vl.setVisible(true);
                String value = rs.getString(1);
                vl.add(value);
            }

        } catch (SQLException e) {
            throw new SurveyException(StringTable.getString(130341) + e.toString(), st);

        } finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(130369) +ignore.toString()); }
            }

            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(130421)+ignore.toString()); }
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(130479)+ignore.toString()); }
            }
        }
    }

    /**
     * Writes one row per value as (lastModified, sortOrder, value). An empty value list prepares
     * nothing, though a null c still opens and closes a connection.
     */
    public void updateQuestionLogic(Connection c, Question q, ValueList vl) throws SurveyException
    {
        // Don't write if the entries are already in the database.
        if (vl.isComplete())
            return;

        PreparedStatement st = null;
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }
            ArrayList v = vl.getValues();

            for (int i=0; i < v.size(); i++) {
                st = c.prepareStatement(StringTable.getString(129910));

                st.setLong(1, vl.getLastModified());
                st.setLong(2, vl.getSortOrder());
                st.setString(3, (String) v.get(i));
                int count = st.executeUpdate();

                // Any count other than one aborts with code 2, naming the question id and sort
                // order; rows already inserted on c are not undone here.
                if (count != 1) {
                    throw new SurveyException(2,
                                              StringTable.getString(129998) + q.getQuestionId() + StringTable.getString(130083) + vl.getSortOrder());
                }

                // Earlier statements are closed each iteration; the last stays open for finally,
                // so only one is open at a time.
                if (i < v.size() - 1 && st != null) {
                    st.close();
                    st = null;
                }
            }

        } catch (SQLException e) {
            throw new SurveyException(StringTable.getString(130097) + e.toString(), st);

        } finally {
            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(130126)+ignore.toString()); }
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(130185)+ignore.toString()); }
            }
        }
    }

    /**
     * Binds qid and rid and runs execute(), so no row count is checked and zero matching rows is
     * not an error.
     */
    public void deleteQuestionLogic(Connection c, long qid, long rid) throws SurveyException
    {
        PreparedStatement st = null;
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }

            st = c.prepareStatement(StringTable.getString(129692));
            st.setLong(1, qid);
            st.setLong(2, rid);
            st.execute();
        } catch (SQLException e) {
            throw new SurveyException(StringTable.getString(129767) + e.toString(), st);

        } finally {
            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(129797)+ignore.toString()); }
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(129857)+ignore.toString()); }
            }
        }
    }
}
