/*
 * Stores invitation lists and their invitees in a relational database through JDBC. Most methods
 * open a connection from ConnectionPoolManager.openConnection and run prepared statements whose
 * SQL text comes from StringTable.lookup. They close result sets, then statements, then the
 * connection in a finally block, logging close failures instead of throwing them. New ids for
 * lists, items and item attributes come from SequenceIdAllocator under separate sequence keys.
 * deleteInvitationUser calls deleteItems before deleting the list row. loadItem gives an item an
 * id on first load when its stored id is 0.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.invitation.InvitationBean;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import errors.InvitationUserDao;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InvitationListStore implements InvitationUserDao {

    /**
     * Receives warnings that are never rethrown: close failures, a duplicate row seen by
     * findInvitationUser, and an unexpected row count in updateInvitationUser.
     */
    private static final Logger log = Logger.getLogger(StringTable.lookup(3181));

    /**
     * Positional SQL templates. JDBC placeholders are numbered from 1 in the order they appear, so
     * reordering columns here changes which setXxx index each value needs.
     */
    private static final String INSERT_LIST_SQL = "INSERT INTO OPS_InvitationList ("
            + "InvitationListId, InvitationListName, SortOn"
            + ") VALUES (?, ?, ?)";
    private static final String SELECT_LISTS_SQL = "SELECT\t"
            + "InvitationListId, InvitationListName FROM OPS_InvitationList ";
    private static final String SELECT_LIST_BY_ID_SQL = "SELECT\t"
            + "InvitationListName, SortOn FROM\tOPS_InvitationList WHERE InvitationListId = ?";
    private static final String DELETE_LIST_SQL = "DELETE \t"
            + "FROM OPS_InvitationList WHERE InvitationListId = ?";
    private static final String UPDATE_LIST_SQL = "UPDATE\tOPS_InvitationList SET \t"
            + "InvitationListName = ?, SortOn = ? WHERE InvitationListId = ? ";
    private static final String INSERT_ITEM_SQL = "INSERT INTO OPS_InvitationListItem ("
            + "ItemId, Email, InviteeName, SortValue, InvitationListId"
            + ") VALUES (?, ?, ?, ?, ?)";
    private static final String SELECT_ITEM_IDS_SQL = "SELECT\t"
            + "ItemId FROM\tOPS_InvitationListItem WHERE InvitationListId = ? ORDER BY Email";
    private static final String SELECT_ITEM_SQL = "SELECT\t"
            + "ItemId, Email, InviteeName, SortValue FROM\tOPS_InvitationListItem WHERE ItemId = ?";
    private static final String SELECT_ITEM_ATTRIBUTES_SQL = "SELECT\t"
            + "AttributeName, StringValue FROM\tOPS_InvitationListItemAttr WHERE ItemId = ?";
    private static final String DELETE_ITEMS_SQL = "DELETE FROM OPS_InvitationListItem WHERE InvitationListId = ?";
    /**
     * Keyed by the InvitationListId stored on each attribute row, which is why the attribute
     * insert template records the list id as well as the item id.
     */
    private static final String DELETE_ITEM_ATTRIBUTES_SQL = "DELETE FROM OPS_InvitationListItemAttr WHERE InvitationListId = ?";
    private static final String DELETE_ITEM_SQL = "DELETE FROM OPS_InvitationListItem WHERE ItemId = ?";
    private static final String DELETE_ITEM_ATTRIBUTES_BY_ITEM_SQL = "DELETE FROM OPS_InvitationListItemAttr WHERE ItemId = ?";
    /**
     * Matches the row by list, Email and SortValue rather than by ItemId, so rows that share all
     * three values would all be set to the same id.
     */
    private static final String UPDATE_ITEM_ID_SQL = "UPDATE OPS_InvitationListItem SET ItemId = ? "
            + "WHERE InvitationListId = ? AND Email = ? AND SortValue = ?";
    private static final String INSERT_ITEM_ATTRIBUTE_SQL = "INSERT INTO OPS_InvitationListItemAttr (ItemAttributeId, AttributeName, StringValue, ItemId, InvitationListId) "
            + "VALUES (?, ?, ?, ?, ?) ";
    /**
     * Because of GROUP BY, a list with no items returns no row at all rather than a row holding 0,
     * and COUNT(Email) skips rows whose Email is NULL.
     */
    private static final String COUNT_ITEMS_SQL = "SELECT COUNT(Email) FROM OPS_InvitationListItem WHERE InvitationListId = ? GROUP BY InvitationListId";
    /**
     * Attribute names are reached through the item's ItemId, and DISTINCT collapses a name that
     * appears on several items of the list into one row.
     */
    private static final String SELECT_ATTRIBUTE_NAMES_SQL = "SELECT DISTINCT IA.AttributeName FROM OPS_InvitationListItemAttr IA, OPS_InvitationListItem LI "
            + "WHERE IA.ItemId  = LI.ItemId AND LI.InvitationListId = ?";
    /**
     * COUNT(*) without GROUP BY always returns exactly one row, holding 0 when nothing matches.
     */
    private static final String COUNT_MATCHING_SQL = "SELECT COUNT(*) FROM OPS_InvitationListItem WHERE InvitationListId = ? AND Email = ?";

    public InvitationListStore() {
    	super();
    }

    /**
     * Create and save to db
     */
    public void saveInvitationUser(InvitationBean info) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;

        try {

            conn = ConnectionPoolManager.openConnection();
            // The id comes from sequence 26 on this connection and is written into the bean before
            // the insert, so the caller's bean holds the new id even if the insert then fails.
            long id = SequenceIdAllocator.nextId(conn, 26);
            info.setId(id);

            stmt = conn.prepareStatement(StringTable.lookup(284235));
            stmt.setLong(1, id);
            stmt.setString(2, info.getLabel());
            // The flag is stored as 1 for enabled and 0 for disabled; findInvitationUser reads any
            // value above 0 back as enabled.
            if (info.isEnabled()) stmt.setInt(3, 1); else stmt.setInt(3, 0);

            int updateCount = stmt.executeUpdate();
            // Exactly one inserted row is success; any other count, such as 0, raises error code 2
            // with the allocated id in the message.
            if (updateCount != 1) {
                throw new SurveyException(2,
                        StringTable.lookup(284330) + info.getId());
            }
        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(284386) + e.toString(),
                    stmt);
        } finally {
            // The statement is closed before the connection, and each close failure is only
            // logged, so it cannot replace an exception already thrown from the try block.
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(284411) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(284466) + e.getMessage()); }
            }
        }
    }

    /**
     * Loads the list with the given id
     */
    public InvitationBean findInvitationUser(long id) throws SurveyException {
        // The bean is created with the requested id up front; only the label and enabled flag are
        // read from the row.
        InvitationBean info = new InvitationBean(id);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.lookup(283885));
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            // No matching row is reported as error code 3, with the id placed between two
            // looked-up message parts.
            if (!rs.next()) {
                throw new SurveyException(3,
                        StringTable.lookup(283970) + id + StringTable.lookup(113156));
            }

            info.setLabel(rs.getString(1));
            // Any stored value above 0 means enabled: 1 or 2 gives true, while 0 or a negative
            // value gives false.
            if (rs.getInt(2) > 0) info.setEnabled(true); else info.setEnabled(false);

            // A second row means the id matched more than once; this is only logged, and the
            // values of the first row are kept.
            if (rs.next()) {
                log.warn(StringTable.lookup(284009) + id + StringTable.lookup(112786));
            }
            // Closing early and setting the references to null keeps the finally block from
            // closing them a second time; that block still closes the connection.
            rs.close();
            rs = null;

            stmt.close();
            stmt = null;
        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(284068) +
                    Utilities.getStackTraceAsString(e), stmt);
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) { log.warn(StringTable.lookup(284091) + e.getMessage()); }
            }
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(284136) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(284189) + e.getMessage()); }
            }
        }

        return info;
    }

    /**
     * Returns a list of ListItems for all lists in the database.
     */
    public ArrayList listInvitationUsers() throws SurveyException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;

        // Each row becomes a ListItem with column 1 as its id and column 2 as its name; an empty
        // table yields an empty list, not null.
        ArrayList<ListItem> users = new ArrayList<ListItem>();

        try {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.lookup(283633));

            rs = stmt.executeQuery();

            while (rs.next()) {
                users.add(new ListItem(rs.getLong(1), rs.getString(2)));
            }
        } catch (SQLException e) {
            // The message carries the full stack trace text from Utilities.getStackTraceAsString,
            // while the statement is handed to the exception separately.
            throw new SurveyException(StringTable.lookup(283702) +
                    Utilities.getStackTraceAsString(e), stmt);
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) { log.warn(StringTable.lookup(283729) + e.getMessage()); }
            }
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(283778) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(283835) + e.getMessage()); }
            }
        }

        return users;
    }

    public void deleteInvitationUser(long id) throws SurveyException {
        Connection conn = null;

        try {
            conn = ConnectionPoolManager.openConnection();

            // Before any rows are removed, UserRepository.assignUser is called with 9 and the list
            // id; deleteItems then runs on a connection of its own, and the final update runs on
            // this method's connection.
            UserRepository un = new UserRepository();
            un.assignUser(9, id);

            deleteItems(id);
            QueryHelper.executeUpdate(conn, StringTable.lookup(283501), id);

        } catch (SQLException e) {
            // A SurveyException thrown by deleteItems passes through unchanged; only SQLException
            // is converted here into error code 2.
            throw new SurveyException(2,
                    StringTable.lookup(283560) + Utilities.getStackTraceAsString(e));
        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(283585) + e.getMessage()); }
            }
        }
    }

    public void deleteItems(long listId) throws SurveyException {
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();

            // Both updates share one connection, run in the order shown and are bound only to
            // listId; if the first throws, the second is never attempted.
            QueryHelper.executeUpdate(conn, StringTable.lookup(283283), listId);
            QueryHelper.executeUpdate(conn, StringTable.lookup(283349), listId);
        } catch (SQLException e) {
            throw new SurveyException(2,
                    StringTable.lookup(283411) + Utilities.getStackTraceAsString(e));
        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(283444) + e.getMessage()); }
            }
        }
    }

    public void updateInvitationUser(InvitationBean info) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;

        try {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.lookup(282924));
            stmt.setString(1, info.getLabel());
            // Uses the same 1/0 encoding of the enabled flag as saveInvitationUser.
            if (info.isEnabled()) stmt.setInt(2, 1); else stmt.setInt(2, 0);
            stmt.setLong(3, info.getId());

            int rowCount = stmt.executeUpdate();
            // A row count other than 1 is logged but not thrown, so updating an id that does not
            // exist returns normally and changes nothing.
            if (rowCount < 1) {
                log.warn(StringTable.lookup(283018) + info.getId());
            } else if (rowCount > 1) {
                log.warn(StringTable.lookup(283075) + info.getId());
            }
        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(283138) +
                    Utilities.getStackTraceAsString(e), stmt);
        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(283163) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(283218) + e.getMessage()); }
            }
        }
    }

    public void purgeRows(long listId) throws SQLException {
        // Passes null as the connection to QueryHelper and lets SQLException reach the caller
        // unwrapped; the two updates run in order, each bound to listId.
        QueryHelper.executeUpdate(null, StringTable.lookup(282816), listId);
        QueryHelper.executeUpdate(null, StringTable.lookup(282872), listId);
    }

    /**
     * Loads an item from the database, ie the invitation info
     */
    public Invitee loadItem(long listId, long itemId) throws SurveyException {
        PreparedStatement stmt = null;
        PreparedStatement stmtAttr = null;
        ResultSet rs = null;
        ResultSet rsAttr = null;
        Connection conn = null;

        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.lookup(282341));
            stmt.setLong(1, itemId);

            rs = stmt.executeQuery();
            // invitee stays null when no row has the given item id, so a missing item is returned
            // as null rather than raised as an exception.
            Invitee invitee = null;
            if (rs.next()) {
                invitee = new Invitee();
                long invId = rs.getLong(1);
                invitee.setInviteeEmail(rs.getString(2));
                invitee.setInviteeName(rs.getString(3));
                // The sort value is used only when the stored id is 0, where it is bound as the
                // fourth parameter alongside list id and email.
                int sortValue = rs.getInt(4);

                // A stored id of 0, which is also what getLong returns for a NULL column, gets a
                // new id from sequence 75, the same sequence saveItem uses. That item is returned
                // without loading any attributes, and listId is used only in this branch.
                if (invId == 0) {
                    invId = SequenceIdAllocator.nextId(conn, 75);
                    invitee.setInviteeId(invId);
                    // Item has no id yet: store a newly allocated one
                    stmtAttr = conn.prepareStatement(StringTable.lookup(282431));
                    stmtAttr.setLong(1, invId);
                    stmtAttr.setLong(2, listId);
                    stmtAttr.setString(3, invitee.getInviteeEmail());
                    stmtAttr.setInt(4, sortValue);
                    stmtAttr.executeUpdate();

                    stmtAttr.close();
                    stmtAttr = null;
                } else {
                    invitee.setInviteeId(invId);
                    // Load the item's attribute values
                    stmtAttr = conn.prepareStatement(StringTable.lookup(282535));
                    stmtAttr.setLong(1, invId);
                    rsAttr = stmtAttr.executeQuery();
                    // Each attribute row sets one name/value pair; an item with no attribute rows
                    // is returned with none set.
                    while (rsAttr.next()) {
                        invitee.setAttribute(rsAttr.getString(1), rsAttr.getString(2));
                    }
                    rsAttr.close();
                    rsAttr = null;

                    stmtAttr.close();
                    stmtAttr = null;
                }
            }

            // Returning from inside try still runs the finally block, which closes whatever is
            // still open.
            return invitee;
        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(282618) +
                    Utilities.getStackTraceAsString(e), stmt);
        } finally {
            // Result sets are closed before their statements and the connection last; rsAttr and
            // stmtAttr are normally already null here unless an exception interrupted a branch.
            if (rs != null) {
                try { rs.close(); } catch (Exception e) { log.warn(StringTable.lookup(282647) + e.getMessage()); }
            }

            if (rsAttr != null) {
                try { rsAttr.close(); } catch (Exception e) { log.warn(StringTable.lookup(282647) + e.getMessage()); }
            }

            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(282699) + e.getMessage()); }
            }

            if (stmtAttr != null) {
                try { stmtAttr.close(); } catch (Exception e) { log.warn(StringTable.lookup(282699) + e.getMessage()); }
            }

            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(282761) + e.getMessage()); }
            }
        }
    }
    
    public int countItems(long listId) throws SurveyException {
        try {
            // Delegates to QueryHelper.queryInt with a null connection and listId as the only
            // parameter; a SQLException becomes a SurveyException with no statement attached.
            return QueryHelper.queryInt(null, StringTable.lookup(281684), listId);
        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(282307) +
                    Utilities.getStackTraceAsString(e), null);
        }
    }

    /**
     * Store Invitee bean
     */
    public void saveItem(Invitee invitee, long listId) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;

        try {

            conn = ConnectionPoolManager.openConnection();
            // Each call creates a new item: its id comes from sequence 75 and is stored on the
            // invitee before the insert, and the sort value is always written as 0.
            long invId = SequenceIdAllocator.nextId(conn, 75);
            invitee.setInviteeId(invId);

            stmt = conn.prepareStatement(StringTable.lookup(281901));
            stmt.setLong(1, invId);
            stmt.setString(2, invitee.getInviteeEmail());
            stmt.setString(3, invitee.getInviteeName());
            stmt.setInt(4, 0);
            stmt.setLong(5, listId);

            stmt.executeUpdate();
            HashMap invAttrs = invitee.getAttributes();
            // A null or empty attribute map writes only the item row. Keys and values are cast to
            // String, so a non-String entry fails with ClassCastException.
            if (null != invAttrs && invAttrs.size() > 0) {
                String name = null;
                String value = null;
                Iterator itKeys = invAttrs.keySet().iterator();
                while (itKeys.hasNext()) {
                    name = (String) itKeys.next();
                    value = (String) invAttrs.get(name);

                    // stmt is reassigned for each attribute, so the finally block and any
                    // SurveyException refer to the most recently prepared statement.
                    stmt = conn.prepareStatement(StringTable.lookup(282017));
                    // Each attribute row gets its own id from sequence 76 and carries both the
                    // item id and the list id.
                    stmt.setLong(1, SequenceIdAllocator.nextId(
                        conn, 76));
                    stmt.setString(2, name);
                    stmt.setString(3, value);
                    stmt.setLong(4, invId);
                    stmt.setLong(5, listId);
                    stmt.execute();
                }
            }

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(282152) +
                    Utilities.getStackTraceAsString(e), stmt);
        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(282184) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(282249) + e.getMessage()); }
            }
        }
    }

    public long[] itemIds(long listId) throws SurveyException {
        try {
            // Reads the ids through QueryHelper.queryLongArray with a null connection, two
            // looked-up SQL texts and listId; the first lookup key is the same one countItems
            // uses.
            return QueryHelper.queryLongArray(null,
                StringTable.lookup(281684), StringTable.lookup(281785), listId);
        } catch (SQLException e) {
            throw new SurveyException(2,
                    StringTable.lookup(281869) + Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Returns the values of the first result column for the given list.
     */
    public StringList listEmails(long listId) throws SurveyException {
        StringList list = new StringList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.lookup(281301));
            stmt.setLong(1, listId);

            rs = stmt.executeQuery();
            // Values are added in the order the query returns them; a list with no rows gives an
            // empty StringList rather than null.
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        } catch (SQLException e) {
            // Only e.toString() goes into the message here, not the full stack trace that several
            // other methods include.
            throw new SurveyException(StringTable.lookup(281453) + e.toString(), stmt);
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) { log.warn(StringTable.lookup(281492) + e.getMessage()); }
            }
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(281553) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(281622) + e.getMessage()); }
            }
        }
    }

    /**
     * True if this invitation has e-mail.
     */
    public boolean hasEmail(long listId, String email) throws SurveyException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.lookup(281007));
            stmt.setLong(1, listId);
            stmt.setString(2, email);
            rs = stmt.executeQuery();

            // True only when the first column of the first row is above 0; a count of 2 gives
            // true, while a count of 0 or no row at all gives false.
            if (rs.next()) {
                return (rs.getLong(1) > 0)?true:false;
            }
            return false;
        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(281092) + e.toString(), stmt);
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) { log.warn(StringTable.lookup(281124) + e.getMessage()); }
            }
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(281178) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(281243) + e.getMessage()); }
            }
        }
    }
}
