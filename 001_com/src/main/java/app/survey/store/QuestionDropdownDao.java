/*
 * Reads and writes a question's dropdown link and its branch dropdowns over JDBC, with each
 * statement's text taken from StringTable. Each method that prepares statements accepts a null
 * Connection: it then opens one from ConnectionPoolManager and closes it in finally, and otherwise
 * leaves the caller's connection open and passes it down to nested calls. Loading runs
 * insertDropdownBranch, then DropdownDao.findDropdown, then clearDropdownBranch, which needs the
 * question's dropdown id set first. Storing runs updateDropdownBranch, then
 * DropdownDao.insertDropdown, then deleteDropdownBranchRef and writeBranchDropdown for each
 * branch. insertDropdownRow runs resetDropdownBranch, its own statement, then
 * DropdownDao.removeDropdownItem.
 */
package app.survey.store;

import strings.StringTable;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.InvalidBranchException;
import com.bridalix.survey.util.Logger;
import errors.BranchDropdownDao;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class QuestionDropdownDao implements BranchDropdownDao {

    /**
     * Logger named by a StringTable entry; in this class it is used only for close failures and
     * unexpected row counts.
     */
    private static final Logger logger = Logger.getLogger(StringTable.getString(3181));

    private static final
    String INSERT_QUESTION_DROPDOWN = "INSERT INTO OPS_QuestionDropdown \t(QuestionDropdownId, QuestionId, DropdownId) VALUES (?, ?, ?)";

    private static final
    String SELECT_QUESTION_DROPDOWNS = "SELECT QuestionDropdownId, DropdownId FROM OPS_QuestionDropdown WHERE QuestionId = ?";

    private static final
    String DELETE_QUESTION_DROPDOWN = "DELETE FROM OPS_QuestionDropdown WHERE QuestionDropdownId = ?";

    private static final
    String INSERT_BRANCH_DROPDOWN = "INSERT INTO OPS_BranchDropdown \t(BranchDropdownId, BranchType, BranchTitle, \tFilterArray, QuestionDropdownId) VALUES (?, ?, ?, ?, ?)";

    private static final
    String INSERT_BRANCH_OPTION = "INSERT INTO OPS_BranchDropdownOption \t(TextValue, BranchDropdownId, QuestionDropdownId) VALUES (?, ?, ?)";

    private static final
    String SELECT_BRANCH_DROPDOWNS = "SELECT BranchDropdownId, BranchType, BranchTitle, FilterArray FROM OPS_BranchDropdown WHERE QuestionDropdownId = ? ";

    private static final
    String SELECT_BRANCH_OPTIONS = "SELECT TextValue FROM OPS_BranchDropdownOption WHERE BranchDropdownId = ? ORDER BY TextValue";

    private static final
    String DELETE_BRANCH_DROPDOWN = "DELETE FROM OPS_BranchDropdown WHERE BranchDropdownId = ?";

    private static final
    String DELETE_BRANCH_BY_QUESTION = "DELETE FROM OPS_BranchDropdown WHERE QuestionDropdownId = ?";

    private static final
    String DELETE_BRANCH_OPTIONS = "DELETE FROM OPS_BranchDropdownOption WHERE BranchDropdownId = ?";

    private static final
    String DELETE_BRANCH_OPTIONS_BY_QUESTION = "DELETE FROM OPS_BranchDropdownOption WHERE QuestionDropdownId = ?";

    /**
     * Loads q rather than storing it. It looks up the row for q.getQuestionId(), sets q's dropdown id and
     * dropdown from it, and then reads its branch dropdowns.
     */
    public void insertDropdownBranch(DropdownQuestion q, Connection c) throws SurveyException
    {
        PreparedStatement st = null;
        ResultSet rs = null;
        // Records whether this call opened c, so finally closes only a connection it created and
        // never one the caller passed in.
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }

            st = c.prepareStatement(StringTable.getString(171218));
            st.setLong(1, q.getQuestionId());
            rs = st.executeQuery();

            // No row for the question is error code 3, thrown before any setter runs, so q is left
            // unchanged.
            if (!rs.next()) {
                throw new SurveyException(3,
                                          StringTable.getString(171303) +  q.getQuestionId() + StringTable.getString(113156));
            }
            // Store the question dropdown id and load its dropdown.
            q.setDropdownId(rs.getLong(1));
            // Column 2 identifies the Dropdown, which is loaded on the same connection c, non-null
            // by this point.
            long dropdownId = rs.getLong(2);
            q.setDropdown((new DropdownDao()).findDropdown(dropdownId, c));

            // Only the first row is used; a second matching row is logged as a warning, not
            // treated as an error.
            if (rs.next()) {
                logger.warn(StringTable.getString(171357) + q.getQuestionId() + StringTable.getString(113156));
            }
            // Load the branch dropdowns of this question.
            clearDropdownBranch(q, c);

        } catch (SQLException e) {
            // SQL failures are rethrown as SurveyException carrying the statement; finally still
            // closes rs, st and an owned connection.
            throw new SurveyException(StringTable.getString(171434) + e.toString(), st);

        } finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(171462)+ignore.toString()); }
            }

            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(171513)+ignore.toString()); }
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(171572)+ignore.toString()); }
            }
        }
    }

    /**
     * Stores q as new rows: allocates a fresh question dropdown id, writes q's Dropdown through
     * DropdownDao, inserts one row binding (new id, question id, dropdown id), then writes every
     * branch under the new id. q's dropdown id is overwritten at once, even if a later step fails.
     */
    public void updateDropdownBranch(DropdownQuestion q, Connection c) throws SurveyException
    {
        PreparedStatement st = null;
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }

            st = c.prepareStatement(StringTable.getString(170902));

            // Allocate a new question dropdown id.
            long qid = SequenceGenerator.nextId(c, 40);
            q.setDropdownId(qid);
            st.setLong(1, qid);

            st.setLong(2, q.getQuestionId());

            Dropdown dd = q.getDropdown();
            (new DropdownDao()).insertDropdown(dd, q.getQuestionId(), 3, c);

            // Bound only after insertDropdown returns, so it reads whatever dropdown id dd holds
            // at that point.
            st.setLong(3, dd.getDropdownId());
            int count = st.executeUpdate();

            // Anything other than exactly one inserted row is reported as error code 2, before any
            // branch is written.
            if (count != 1) {
                throw new SurveyException(2,
                                          StringTable.getString(170998) + q.getQuestionId() + StringTable.getString(171053));
            }

            // Write each branch dropdown under the new id.
            ArrayList branches = q.getBranches();

            // Each branch gets a fresh id through deleteDropdownBranchRef; an empty list writes no
            // branch rows.
            for (int i=0; i < branches.size(); i++) {
                deleteDropdownBranchRef(qid, (BranchDropdown) branches.get(i), c);
            }

        } catch (SQLException e) {
            throw new SurveyException(StringTable.getString(171075) + e.toString(), st);

        } finally {
            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(171104)+ignore.toString()); }
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(171165)+ignore.toString()); }
            }
        }
    }

    /**
     * Runs three steps on one connection in fixed order: resetDropdownBranch for the question, one
     * statement bound to questionId, then DropdownDao.removeDropdownItem for questionDropdownId
     * with 3. questionDropdownId is otherwise used only in the warnings.
     */
    public void insertDropdownRow(long questionId, long questionDropdownId, Connection c) throws SurveyException
    {
        PreparedStatement st = null;
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }

            resetDropdownBranch(questionId, c);

            st = c.prepareStatement(StringTable.getString(170517));
            st.setLong(1, questionId);
            int count = st.executeUpdate();

            // Zero or several affected rows only log a warning; processing still goes on to the
            // DropdownDao step.
            if (count < 1) {
                logger.warn(StringTable.getString(170579) + questionDropdownId);
            }

            if (count > 1) {
                logger.warn(StringTable.getString(170665) + questionDropdownId);
            }

            (new DropdownDao()).removeDropdownItem(questionDropdownId, 3, c);

        } catch (SQLException e) {
            throw new SurveyException(StringTable.getString(170757) + e.toString(), st);

        } finally {
            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(170787)+ignore.toString()); }
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(170848)+ignore.toString()); }
            }
        }
    }

    /**
     * Loads branch dropdowns for q.getDropdownId(), so that id must already be set, as
     * insertDropdownBranch does. Each result row becomes a BranchDropdown built from columns 1 to
     * 4. Its text items are read with a second statement bound to the branch id. The finished
     * branch is appended to q with addBranch.
     */
    public void clearDropdownBranch(DropdownQuestion q, Connection c) throws SurveyException
    {
        PreparedStatement st = null;
        ResultSet rs = null;
        PreparedStatement bst = null;
        ResultSet brs = null;
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }

            st = c.prepareStatement(StringTable.getString(170012));
            st.setLong(1, q.getDropdownId());
            rs = st.executeQuery();

            while (rs.next()) {
                BranchDropdown bd = new BranchDropdown();

                long bid = rs.getLong(1);
                bd.setValue(bid);
                bd.setType(rs.getInt(2));
                bd.setTitle(rs.getString(3));

                try {
                    // A filter string that setFilter rejects aborts the whole load as
                    // SurveyException code 2; branches already added stay on q.
                    bd.setFilter(rs.getString(4));

                } catch (InvalidBranchException e) {
                    throw new SurveyException(2,
                                              StringTable.getString(170128) + e.toString());
                }

                // A new inner statement per branch row; it is closed and nulled before the next
                // row, so finally only closes the one open at a failure.
                bst = c.prepareStatement(StringTable.getString(170170));
                bst.setLong(1, bid);
                brs = bst.executeQuery();

                ArrayList items = new ArrayList(2);

                while (brs.next()) {
                    items.add(brs.getString(1));
                }

                if (brs != null) {
                    brs.close();
                    brs = null;
                }

                if (bst != null) {
                    bst.close();
                    bst = null;
                }

                bd.setItems(items);
                q.addBranch(bd);
            }

        } catch (SQLException e) {
            throw new SurveyException(StringTable.getString(170263) + e.toString(), st, bst);

        } finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(170307) + ignore.toString()); }
            }

            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(170374) + ignore.toString()); }
            }

            if (brs != null) {
                try { brs.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(170307) + ignore.toString()); }
            }

            if (bst != null) {
                try { bst.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(170374) + ignore.toString()); }
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(170449) + ignore.toString()); }
            }
        }
    }

    // Runs two deletes for the given id; warns if the second one removes more than one row.
    public void removeDropdownBranches(long questionDropdownId, Connection c) throws SurveyException
    {
        PreparedStatement st = null;
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }

            st = c.prepareStatement(StringTable.getString(169595));
            st.setLong(1, questionDropdownId);
            // Run with execute(), so the first statement's row count is not checked.
            st.execute();
            // Closing and nulling st before reuse leaves finally to close only the second
            // statement.
            st.close();
            st = null;

            st = c.prepareStatement(StringTable.getString(169659));
            st.setLong(1, questionDropdownId);

            // Zero affected rows passes silently; more than one is only logged.
            if (st.executeUpdate() > 1) {
                logger.warn(StringTable.getString(169717) + questionDropdownId);
            }

        } catch (SQLException e) {
            throw new SurveyException(StringTable.getString(169822) + e.toString(), st);

        } finally {
            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(169867)+ignore.toString()); }
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(169943)+ignore.toString()); }
            }
        }
    }

    /**
     * Runs two statements bound to questionId in fixed order and checks neither row count;
     * insertDropdownRow calls it before its own statement.
     */
    public void resetDropdownBranch(long questionId, Connection c) throws SurveyException
    {
        PreparedStatement st = null;
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }

            st = c.prepareStatement(StringTable.getString(169276));
            st.setLong(1, questionId);
            st.execute();
            st.close();
            st = null;

            st = c.prepareStatement(StringTable.getString(169342));
            st.setLong(1, questionId);
            st.execute();

        } catch (SQLException e) {
            throw new SurveyException(StringTable.getString(169402) + e.toString(), st);

        } finally {

            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(169448) + ignore.toString());}
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(169525) + ignore.toString());}
            }
        }
    }

    public void insertDropdownBranchRef(long questionDropdownId, BranchDropdown bd, Connection c) throws SurveyException
    {
        // bd.getValue() must already hold the stored branch id; it is the key given to
        // removeDropdownBranches and is reused for the rewrite.
        long bid = bd.getValue();

        // Remove the stored branch dropdown, then write it again under the same id.
        removeDropdownBranches(bid, c);

        writeBranchDropdown(questionDropdownId, bd, bid, c);
    }

    /**
     * Nothing is removed here; the branch is written as new rows under an id from SequenceGenerator.
     */
    public void deleteDropdownBranchRef(long questionDropdownId, BranchDropdown bd, Connection c) throws SurveyException
    {
        // The id drawn from sequence 23 becomes the branch id; c is passed as given, before
        // writeBranchDropdown may open its own connection.
        long bid = SequenceGenerator.nextId(c, 23);

        // Write the branch dropdown under a newly allocated id.
        writeBranchDropdown(questionDropdownId, bd, bid, c);
    }

    /**
     * Writes one branch row (bid, type, title, filter text, qid) and then one option row per item
     * (text, bid, qid). For example, two items give three inserts in all. bd.setValue(bid) runs
     * only after every row succeeds, so after a failure bd keeps its previous id.
     */
    private void writeBranchDropdown(long qid, BranchDropdown bd, long bid, Connection c) throws SurveyException
    {
        PreparedStatement st = null;
        boolean owner = false;

        try {
            if (c == null) {
                c = ConnectionPoolManager.openConnection();
                owner = true;
            }

            st = c.prepareStatement(StringTable.getString(168607));
            st.setLong(1, bid);
            st.setInt(2, bd.getType());
            st.setString(3, bd.getTitle());
            // getFilter() must be non-null; its toString() form is what gets stored.
            st.setString(4, bd.getFilter().toString());
            st.setLong(5, qid);
            int count = st.executeUpdate();

            if (count != 1) {
                throw new SurveyException(2,
                                          StringTable.getString(168740));
            }

            st.close();
            st = null;

            ArrayList items = bd.getItems();

            // A null item list is rejected with NullPointerException after the branch row has
            // already been written on c.
            if (items == null) {
                throw new NullPointerException(StringTable.getString(168820));
            }

            // One row per item of the branch dropdown.
            for (int i=0; i < items.size(); i++) {
                // Each item prepares its own statement and closes it at the end of the iteration,
                // so after a failure finally closes only the current one.
                st = c.prepareStatement(StringTable.getString(168896));
                st.setString(1, (String) items.get(i));
                st.setLong(2, bid);
                st.setLong(3, qid);
                count = st.executeUpdate();

                if (count != 1) {
                    throw new SurveyException(2,
                                              StringTable.getString(169001));
                }

                if (st != null) {
                    st.close();
                    st = null;
                }
            }

            bd.setValue(bid);

        } catch (SQLException e) {
            throw new SurveyException(StringTable.getString(169088) + e.toString(), st);

        } finally {
            if (st != null) {
                try { st.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(169132)+ignore.toString()); }
            }

            if (owner && c != null) {
                try { c.close(); } catch (SQLException ignore) { logger.warn(StringTable.getString(169208)+ignore.toString()); }
            }
        }
    }
}
