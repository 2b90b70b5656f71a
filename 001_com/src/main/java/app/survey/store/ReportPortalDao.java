/*
 * Stores report portals (Menu objects) with their ordered items and named attributes, and reads
 * them back. insertPortal assigns an id, writes the portal row, replaces the items and saves the
 * attributes. loadPortal reads the row, then the items, then the attributes into the same Menu.
 * Most methods open their own connection and close statements and connections in finally blocks,
 * logging close failures, so the steps of one call do not share a connection. Each statement text
 * is fetched from StringTable by number. Position changes read the ConfigFlags from
 * SystemGlobals.getErrorReporter() to choose among an ordered statement, a two-step statement pair
 * and a plain statement.
 */
package app.survey.store;

import errors.SurveyException;
import app.menu.Menu;
import app.menu.MenuItem;
import app.menu.MenuItemList;
import app.strings.StringTable;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateRegistry;
import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ReportPortalDao
{

    /**
     * The logger name comes from StringTable entry 3181. Methods use the logger only for warnings,
     * such as affected-row counts other than one and failures while closing result sets,
     * statements or connections.
     */
    private static final Logger LOG = Logger.getLogger(StringTable.get(3181));

    /**
     * Writes one portal row. The six placeholders follow column order: the id, the name, then the
     * created date and user, then the modified date and user.
     */
    private static final String SQL_INSERT_PORTAL =
            "INSERT INTO OPS_ReportPortal " + "(ReportPortalId, Name, CreatedDate, CreatedBy, ModifiedDate, ModifiedBy) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Writes one item with twelve placeholders. ItemIndex is the item's position within its
     * portal, and ReportPortalId links the item to its portal.
     */
    private static final String SQL_INSERT_ITEM =
            "INSERT INTO OPS_ReportPortalItem "
                    + "(ReportPortalItemId, ItemType, ItemIndex, ZoneNo, ItemText, LinkIconLocation, LinkOnClick, MouseOverTitle, ImageURL, LinkURL, ReportPortalId, ReportId) VALUES "
                    + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_DELETE_PORTAL = "DELETE FROM OPS_ReportPortal WHERE ReportPortalId = ? ";

    private static final String SQL_DELETE_ITEM = "DELETE FROM OPS_ReportPortalItem WHERE ReportPortalItemId = ?";

    /**
     * Removes every item of one portal, whereas SQL_DELETE_ITEM removes a single item by its own
     * id.
     */
    private static final String SQL_DELETE_ITEMS_BY_PORTAL = "DELETE FROM OPS_ReportPortalItem WHERE ReportPortalId = ?";

    /**
     * Returns the single portal row for an id, or an empty result set when the id is unknown.
     */
    private static final String SQL_SELECT_PORTAL =
            "SELECT ReportPortalId, Name, CreatedDate, CreatedBy, ModifiedDate, ModifiedBy FROM OPS_ReportPortal "
                    + "WHERE ReportPortalId = ?";

    /**
     * The left outer join keeps portals whose CreatedBy matches no OPS_User row, and gives them a
     * null login. The self-comparison on ReportPortalId holds for any non-null id, so every portal
     * is listed, sorted by name.
     */
    private static final String SQL_SELECT_ALL_PORTALS =
            "SELECT ReportPortalId, Name, U.login FROM OPS_ReportPortal RP left outer join OPS_User U ON RP.CreatedBy = U.UserId "
                    + "WHERE RP.ReportPortalId = RP.ReportPortalId ORDER BY RP.Name";

    /**
     * Ordering by ItemIndex returns a portal's items in display order.
     */
    private static final String SQL_SELECT_ITEMS =
            "SELECT ReportPortalItemId, ItemType, ItemIndex, ZoneNo, ItemText, LinkIconLocation, LinkOnClick, MouseOverTitle, ImageURL, LinkURL, ReportId "
                    + "FROM OPS_ReportPortalItem WHERE ReportPortalId = ? ORDER BY ItemIndex";

    /**
     * Changes only the name and the modified columns. The created columns keep their inserted
     * values.
     */
    private static final String SQL_UPDATE_PORTAL =
            "UPDATE OPS_ReportPortal SET Name = ?, ModifiedDate = ?, ModifiedBy = ? " + "WHERE ReportPortalId = ? ";

    /**
     * Rewrites every editable column of one item, found by its id, including its position. The
     * bind order differs from SQL_INSERT_ITEM: LinkURL is the fifth placeholder here.
     */
    private static final String SQL_UPDATE_ITEM =
            "UPDATE OPS_ReportPortalItem SET ItemType = ?, ItemIndex = ?, ZoneNo = ?, ItemText = ?, LinkURL = ?, "
                    + "LinkIconLocation = ?, LinkOnClick = ?, MouseOverTitle = ?, ImageURL = ?, ReportId = ? WHERE ReportPortalItemId = ? ";

    /**
     * An attribute row holds its value in one typed column (string, long, big text or float) under
     * a name, scoped by portal id.
     */
    private static final String SQL_INSERT_ATTRIBUTE =
            "INSERT INTO OPS_ReportPortalAttribute (ReportPortalAttributeId, AttributeName, StringValue, "
                    + "LongValue, BigTextValue, FloatValue, ReportPortalId) VALUES (?, ?, ?, ?, ?, ?, ?) ";

    private static final String SQL_SELECT_ATTRIBUTES =
            "SELECT ReportPortalAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue FROM OPS_ReportPortalAttribute "
                    + "WHERE ReportPortalId = ? ";

    /**
     * Removes all attributes of a portal. SQL_DELETE_ATTRIBUTE below removes only the row with a
     * given name.
     */
    private static final String SQL_DELETE_ATTRIBUTES = "DELETE FROM OPS_ReportPortalAttribute WHERE ReportPortalId = ? ";

    private static final String SQL_DELETE_ATTRIBUTE =
            "DELETE FROM OPS_ReportPortalAttribute " + "WHERE ReportPortalId = ? AND AttributeName = ? ";

    /**
     * Parks the item at a given position on -2147483648, which is Integer.MIN_VALUE and far below
     * any range the shift statements select. The positions between the old and new place can then
     * shift without touching it. For a move from 2 to 5: park 2, then SQL_SHIFT_DOWN_RANGE bound
     * with 2 and 5 turns 3, 4, 5 into 2, 3, 4, then SQL_RESTORE_PARKED_INDEX bound with 5 sets the
     * parked row to 5.
     */
    private static final String SQL_PARK_INDEX =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = -2147483648 " + "WHERE ItemIndex = ? AND ReportPortalId = ? ";

    /**
     * Closes the gap left when an item moves to a later position: rows with lower < index <= upper
     * each drop by one.
     */
    private static final String SQL_SHIFT_DOWN_RANGE =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = ItemIndex - 1 " + "WHERE ItemIndex > ? AND ItemIndex <= ? AND  ReportPortalId = ? ";

    /**
     * Adds ORDER BY ItemIndex ASC to the down shift, so the lowest row moves first into the slot
     * freed by parking. In the 2-to-5 move, 3 becomes 2 before 4 becomes 3, and each row lands in
     * a slot that has just been vacated.
     */
    private static final String SQL_SHIFT_DOWN_RANGE_ORDERED =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = ItemIndex - 1 "
                    + "WHERE ItemIndex > ? AND ItemIndex <= ? AND  ReportPortalId = ? ORDER BY ItemIndex ASC";

    /**
     * Second step of a two-step down shift, run after SQL_NEGATE_RANGE_INCLUSIVE. Bound with 2 and
     * 5, it selects -3, -4 and -5 (each < -2 and >= -5), and -i - 1 turns them into 2, 3 and 4.
     * While negative, the moved rows never share a value with an unmoved non-negative position.
     */
    private static final String SQL_NEGATE_SHIFT_RANGE =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = -ItemIndex - 1 " + "WHERE ItemIndex < -? AND ItemIndex >= -? AND  ReportPortalId = ? ";

    /**
     * Opens a gap when an item moves to an earlier position: rows with new <= index < old each
     * rise by one. Moving 4 to 1 turns 1, 2, 3 into 2, 3, 4.
     */
    private static final String SQL_SHIFT_UP_RANGE =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = ItemIndex + 1 " + "WHERE ItemIndex >= ? AND  ItemIndex < ? AND ReportPortalId = ? ";

    /**
     * Adds ORDER BY ItemIndex DESC to the up shift, so the highest row moves first into the slot
     * freed by parking and each lower row follows into the slot just vacated.
     */
    private static final String SQL_SHIFT_UP_RANGE_ORDERED =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = ItemIndex + 1 "
                    + "WHERE ItemIndex >= ? AND  ItemIndex < ? AND ReportPortalId = ? ORDER BY ItemIndex DESC";

    /**
     * Second step of a two-step up shift, run after SQL_NEGATE_RANGE_HALF. Bound with 1 and 4, it
     * selects -1, -2 and -3 (each <= -1 and > -4), and -i + 1 gives 2, 3 and 4.
     */
    private static final String SQL_REFLECT_RANGE =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = -ItemIndex + 1 "
                    + "WHERE ItemIndex <= -? AND  ItemIndex > -? AND ReportPortalId = ? ";

    /**
     * Places the row parked by SQL_PARK_INDEX at its target position. It matches only a parked row
     * of the same portal, so it follows a park on that portal.
     */
    private static final String SQL_RESTORE_PARKED_INDEX =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = ? " + "WHERE ItemIndex = -2147483648 AND ReportPortalId = ? ";

    /**
     * Shifts down every row after a position, with no upper bound. After position 2, rows 3 and 4
     * become 2 and 3.
     */
    private static final String SQL_SHIFT_DOWN_FROM =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = ItemIndex - 1 " + "WHERE ItemIndex > ? AND ReportPortalId = ? ";

    /**
     * The ascending order makes the lowest row move first, into the slot just below it.
     */
    private static final String SQL_SHIFT_DOWN_FROM_ORDERED =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = ItemIndex - 1 "
                    + "WHERE ItemIndex > ? AND ReportPortalId = ? ORDER BY ItemIndex ASC";

    /**
     * Second step after SQL_NEGATE_RANGE_OPEN. Bound with 2, the negated rows -3 and -4 become 2
     * and 3.
     */
    private static final String SQL_NEGATE_BELOW =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = -ItemIndex - 1 " + "WHERE ItemIndex < -? AND ReportPortalId = ? ";

    /**
     * Makes room at a position by raising it and every row after it by one. Bound with 2, rows 2
     * and 3 become 3 and 4.
     */
    private static final String SQL_SHIFT_UP_FROM =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = ItemIndex + 1 " + "WHERE ItemIndex >= ? AND ReportPortalId = ? ";

    /**
     * The descending order makes the highest row move first, past the end of the list, so each
     * lower row then moves into a freed slot.
     */
    private static final String SQL_SHIFT_UP_FROM_ORDERED =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = ItemIndex + 1 "
                    + "WHERE ItemIndex >= ? AND ReportPortalId = ? ORDER BY ItemIndex DESC";

    /**
     * Second step after SQL_NEGATE_FROM_INCLUSIVE. Bound with 2, rows -2 and -3 satisfy <= -2 and
     * become 3 and 4.
     */
    private static final String SQL_REFLECT_FROM =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = -ItemIndex + 1 " + "WHERE ItemIndex <= -? AND ReportPortalId = ? ";

    /**
     * First step of the two-step variants. It negates the rows the matching shift would select,
     * here with a lower bound excluded and an upper bound included, as in SQL_SHIFT_DOWN_RANGE.
     */
    private static final String SQL_NEGATE_RANGE_INCLUSIVE =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = -ItemIndex "
                    + "WHERE ItemIndex > ? AND ItemIndex <= ? AND  ReportPortalId = ?";

    /**
     * Half-open bounds, as in SQL_SHIFT_UP_RANGE. Position 0 stays 0 when negated, but
     * SQL_REFLECT_RANGE still picks it up because 0 <= -0, and it becomes 1.
     */
    private static final String SQL_NEGATE_RANGE_HALF =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = -ItemIndex "
                    + "WHERE ItemIndex >= ? AND ItemIndex < ? AND  ReportPortalId = ?";

    /**
     * Open-ended counterpart for rows after a position, paired with SQL_NEGATE_BELOW.
     */
    private static final String SQL_NEGATE_RANGE_OPEN =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = -ItemIndex " + "WHERE ItemIndex > ? AND  ReportPortalId = ?";

    /**
     * Inclusive open-ended counterpart, paired with SQL_REFLECT_FROM. As with the half-open range,
     * a row at 0 stays 0 here and is then moved to 1.
     */
    private static final String SQL_NEGATE_FROM_INCLUSIVE =
            "UPDATE OPS_ReportPortalItem SET ItemIndex = -ItemIndex " + "WHERE ItemIndex >= ? AND  ReportPortalId = ?";

    private static final String SQL_COUNT_PORTALS = "SELECT Count(*) FROM OPS_ReportPortal";

    /**
     * Same columns and join as SQL_SELECT_ALL_PORTALS, restricted to names matching the bound LIKE
     * pattern.
     */
    private static final String SQL_SEARCH_PORTALS =
            "SELECT ReportPortalId, Name, U.login FROM OPS_ReportPortal RP left outer join OPS_User U "
                    + "ON RP.CreatedBy = U.UserId WHERE RP.ReportPortalId = RP.ReportPortalId "
                    + "AND RP.Name LIKE ? ORDER BY RP.Name";

    /**
     * Runs clearItems and then deleteItemRows, each opening its own connection, and afterwards the
     * statement bound to the portal id on this method's connection. An affected-row count other
     * than one is only logged, so an unknown id completes with just a warning. A SurveyException
     * raised by either helper propagates unchanged; only an SQLException from this method's own
     * statement is wrapped here.
     */
    public void deletePortal(long pId) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = ConnectionPoolManager.openConnection();

            // Delete all portal items first
            clearItems(pId);
            deleteItemRows(pId);

            stmt = conn.prepareStatement(StringTable.get(294180));
            stmt.setLong(1, pId);
            int rows = stmt.executeUpdate();
            if (rows < 1)
            {
                LOG.warn(StringTable.get(294235) + pId);
            }
            else if (rows > 1)
            {
                LOG.warn(StringTable.get(294288) + pId);
            }
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(294347) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(294373) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(294429) + e.getMessage());
                }
            }
        }
    }

    /**
     * Rejects ids of zero or below before any connection is opened. The first statement is bound
     * to the item id only. The second is chosen by the ConfigFlags and bound to newIndex and the
     * portal id. supportsOrderedUpdate is tested first, so it takes precedence when both flags are
     * set.
     */
    public void updateItemIndex(long pId, long lItemId, int newIndex) throws SurveyException
    {
        if (lItemId <= 0)
        {
            SurveyException ex = new SurveyException(2, StringTable.get(293466));
            ex.addContext(StringTable.get(293505));
            throw ex;
        }

        ConfigFlags resourceInfo = SystemGlobals.getErrorReporter();

        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(293533));
            stmt.setLong(1, lItemId);
            stmt.executeUpdate();
            // Closing and nulling the first statement before the variable is reused keeps the
            // finally block from closing it twice, or from touching a stale statement if the next
            // prepare fails.
            stmt.close();
            stmt = null;

            // The statement variant depends on the database in use
            if (resourceInfo.supportsOrderedUpdate())
            {
                stmt = conn.prepareStatement(StringTable.get(293595));
            }
            else if (resourceInfo.needsNegatedShift())
            {
                // In the two-step branch, this preliminary statement runs with the same two
                // bindings as the statement that follows it.
                PreparedStatement preStmt = conn.prepareStatement(StringTable.get(293719));
                preStmt.setInt(1, newIndex);
                preStmt.setLong(2, pId);
                preStmt.executeUpdate();
                preStmt.close();
                stmt = conn.prepareStatement(StringTable.get(293818));
            }
            else
            {
                stmt = conn.prepareStatement(StringTable.get(293922));
            }

            // All three variants take newIndex and then the portal id, so one binding block serves
            // each branch.
            stmt.setInt(1, newIndex);
            stmt.setLong(2, pId);
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            // The message includes the item id and the driver's message, and the same context
            // string as the id check above is added.
            SurveyException ex =
                    new SurveyException(2, StringTable.get(294024) + lItemId + StringTable.get(217390) + e.getMessage());
            ex.addContext(StringTable.get(293505));
            throw ex;
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(294061) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(294124) + e.getMessage());
                }
            }
        }
    }

    /**
     * A null resource is rejected before a connection is opened. The new id from
     * SequenceIdAllocator.nextId(72) is stored on the resource first, because replaceAllItems and
     * saveAttributes read it through getResourceId. The resource keeps that id even if a later
     * step fails.
     */
    public void insertPortal(Menu resource) throws SurveyException
    {
        if (resource == null)
        {
            throw new SurveyException(2, StringTable.get(289536));
        }

        PreparedStatement stmt = null;
        Connection conn = null;

        try
        {
            conn = ConnectionPoolManager.openConnection();

            // Determine the ID of the new resource
            long lId = SequenceIdAllocator.nextId(72);
            resource.setResourceId(lId);

            stmt = conn.prepareStatement(StringTable.get(293144));
            stmt.setLong(1, lId);
            stmt.setString(2, resource.getTemplate());
            stmt.setLong(3, resource.getFolderId());
            stmt.setLong(4, resource.getVersion());
            stmt.setLong(5, resource.getLockTime());
            stmt.setLong(6, resource.getLockedBy());
            int rows = stmt.executeUpdate();
            // Anything other than exactly one inserted row raises a code-2 SurveyException. It is
            // not an SQLException, so it passes the catch below unchanged while the finally block
            // still closes resources.
            if (rows != 1)
            {
                throw new SurveyException(2, StringTable.get(293272) + resource.getTemplate());
            }

            // Save menu items and attributes
            replaceAllItems(resource);
            saveAttributes(resource);
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(293329) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(293355) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(293414) + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs a flag-selected shift statement bound to whereTo and the portal id, chosen the same way
     * as in updateItemIndex. It then gives the item a fresh id from SequenceIdAllocator.nextId(73)
     * and inserts it with whereTo as its position. The caller's MenuItem keeps that new id
     * afterwards, replacing whatever id it held.
     */
    public void replaceItem(long pId, MenuItem item, int whereTo) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ConfigFlags resourceInfo = SystemGlobals.getErrorReporter();
        try
        {
            conn = ConnectionPoolManager.openConnection();

            if (resourceInfo.supportsOrderedUpdate())
            {
                stmt = conn.prepareStatement(StringTable.get(292337));
            }
            else if (resourceInfo.needsNegatedShift())
            {
                PreparedStatement preStmt = conn.prepareStatement(StringTable.get(292463));
                preStmt.setInt(1, whereTo);
                preStmt.setLong(2, pId);
                preStmt.executeUpdate();
                preStmt.close();
                stmt = conn.prepareStatement(StringTable.get(292563));
            }
            else
            {
                stmt = conn.prepareStatement(StringTable.get(292668));
            }

            stmt.setInt(1, whereTo);
            stmt.setLong(2, pId);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            // Generate a new ID
            long iItemId = SequenceIdAllocator.nextId(73);
            item.setId(iItemId);

            // Binds, in order: id, type, whereTo, level, label, link icon, onclick, title, section
            // name, link location, portal id and the item's order. getLink() is used without a
            // check, so a null link throws NullPointerException, which the SQLException catch does
            // not handle.
            stmt = conn.prepareStatement(StringTable.get(292771));
            stmt.setLong(1, item.getId());
            stmt.setInt(2, item.getType());
            stmt.setInt(3, whereTo);
            stmt.setInt(4, item.getLevel());
            stmt.setString(5, item.getLabel());
            LinkBean li = item.getLink();
            stmt.setString(6, li.getIconLocation());
            stmt.setString(7, li.getOnclick());
            stmt.setString(8, li.getTitle());
            stmt.setString(9, item.getSectionName());
            stmt.setString(10, li.getLocation());
            stmt.setLong(11, pId);
            stmt.setLong(12, item.getOrder());
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(293000) + pId + StringTable.get(1594) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(293030) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(293091) + e.getMessage());
                }
            }
        }
    }

    /**
     * Looks up portal.getResourceId(), fills template, folder id, version, lock time and locked-by
     * from columns 2 to 6, then loads items and attributes into the same object and returns it. An
     * unknown id raises a code-3 SurveyException, while a second matching row is only logged.
     * loadAttributes runs last and may set the template again from a stored attribute, in which
     * case that value replaces the one read here.
     */
    public Menu loadPortal(Menu portal) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(291942));
            stmt.setLong(1, portal.getResourceId());
            rs = stmt.executeQuery();
            if (rs.next() == false)
            {
                throw new SurveyException(3,
                        StringTable.get(292067) + portal.getResourceId() + StringTable.get(222826));
            }

            portal.setTemplate(rs.getString(2));
            portal.setFolderId(rs.getLong(3));
            portal.setVersion(rs.getLong(4));
            portal.setLockTime(rs.getLong(5));
            portal.setLockedBy(rs.getLong(6));
            if (rs.next())
            {
                LOG.warn(StringTable.get(292105) + portal + StringTable.get(222890));
            }

            // The result set and statement are closed and nulled before the helpers run, so the
            // finally block does not close them again and only the connection stays open while
            // each helper opens its own.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;

            // Load portal items
            loadItems(portal);

            // Load portal attributes
            loadAttributes(portal);
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(292166) + e.toString(), stmt);
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(292190) + e.getMessage());
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(292236) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(292290) + e.getMessage());
                }
            }
        }

        return portal;
    }

    /**
     * Binds template, lock time, locked-by and then the id. An affected-row count other than one
     * is logged, not thrown. Attributes are then saved through saveAttributes; items are not
     * written by this method.
     */
    public void updatePortal(Menu resource) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(291603));
            stmt.setString(1, resource.getTemplate());
            stmt.setLong(2, resource.getLockTime());
            stmt.setLong(3, resource.getLockedBy());
            stmt.setLong(4, resource.getResourceId());
            int rows = stmt.executeUpdate();
            if (rows < 1)
            {
                LOG.warn(StringTable.get(291700) + resource.getResourceId() + StringTable.get(140602));
            }
            else if (rows > 1)
            {
                LOG.warn(StringTable.get(291752) + resource.getResourceId() + StringTable.get(140602));
            }

            // Update attributes
            saveAttributes(resource);
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(291810) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(291836) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(291893) + e.getMessage());
                }
            }
        }
    }

    /**
     * Binds type, position whereTo, level, label, link location, icon, onclick, title, section
     * name and order, with the item's current id last. This method assigns no id, unlike
     * replaceItem, so the bound id is whatever the item already carries. An affected-row count
     * other than one is only logged.
     */
    public void insertItemRow(long pId, MenuItem item, int whereTo) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(291115));
            stmt.setInt(1, item.getType());
            stmt.setInt(2, whereTo);
            stmt.setInt(3, item.getLevel());
            stmt.setString(4, item.getLabel());
            // A null link bean throws NullPointerException here, outside the SQLException catch.
            LinkBean ln = item.getLink();
            stmt.setString(5, ln.getLocation());
            stmt.setString(6, ln.getIconLocation());
            stmt.setString(7, ln.getOnclick());
            stmt.setString(8, ln.getTitle());
            stmt.setString(9, item.getSectionName());
            stmt.setLong(10, item.getOrder());
            stmt.setLong(11, item.getId());
            int rows = stmt.executeUpdate();
            if (rows < 1)
            {
                LOG.warn(StringTable.get(291331) + item.getId() + StringTable.get(140602));
            }
            else if (rows > 1)
            {
                LOG.warn(StringTable.get(291392) + item.getId() + StringTable.get(140602));
            }
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(291459) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(291489) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(291550) + e.getMessage());
                }
            }
        }
    }

    /**
     * Calls insertItemRow once per item, using its list index as the position, so the first item
     * gets 0. An empty list does nothing, and a SurveyException stops the loop before later items
     * are processed.
     */
    public void insertAllItems(Menu resource) throws SurveyException
    {
        MenuItemList items = resource.getItems();

        // Insert all items on the list
        for (int i = 0; i < items.size(); i++)
        {
            MenuItem item = items.get(i);
            insertItemRow(resource.getResourceId(), item, i);
        }
    }

    /**
     * Issues three statements on one connection. The first is bound to oldIndex and the portal id
     * and is expected to affect one row. The middle one runs in a flag-chosen variant. The last is
     * bound to newIndex and the portal id and is also expected to affect one row. Counts are only
     * logged. For a move from 2 to 5 the bindings are (2, id), then (2, 5, id), then (5, id).
     */
    public void moveItem(Menu resource, int oldIndex, int newIndex) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ConfigFlags resourceInfo = SystemGlobals.getErrorReporter();

        long iId = resource.getResourceId();

        try
        {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(289605));
            stmt.setInt(1, oldIndex);
            stmt.setLong(2, iId);
            int rows = stmt.executeUpdate();
            if (rows < 1)
            {
                LOG.warn(StringTable.get(289705) + oldIndex + StringTable.get(85691) + iId);
            }
            else if (rows > 1)
            {
                LOG.warn(StringTable.get(289768) + oldIndex + StringTable.get(85691) + iId);
            }
            stmt.close();
            stmt = null;

            // The lower position is always bound first. When oldIndex equals newIndex the else
            // branch runs, with both bounds the same.
            if (oldIndex < newIndex)
            {
                if (resourceInfo.supportsOrderedUpdate())
                {
                    stmt = conn.prepareStatement(StringTable.get(289827));
                }
                else if (resourceInfo.needsNegatedShift())
                {
                    PreparedStatement preStmt = conn.prepareStatement(StringTable.get(289971));
                    preStmt.setInt(1, oldIndex);
                    preStmt.setInt(2, newIndex);
                    preStmt.setLong(3, iId);
                    preStmt.executeUpdate();
                    preStmt.close();
                    stmt = conn.prepareStatement(StringTable.get(290089));
                }
                else
                    stmt = conn.prepareStatement(StringTable.get(290214));
                stmt.setInt(1, oldIndex);
                stmt.setInt(2, newIndex);
                stmt.setLong(3, iId);
                // The shift step's row count is stored but not checked, because it depends on how
                // far the item moves.
                rows = stmt.executeUpdate();
            }
            else
            {
                if (resourceInfo.supportsOrderedUpdate())
                {
                    stmt = conn.prepareStatement(StringTable.get(290336));
                }
                else if (resourceInfo.needsNegatedShift())
                {
                    PreparedStatement preStmt = conn.prepareStatement(StringTable.get(290481));
                    preStmt.setInt(1, newIndex);
                    preStmt.setInt(2, oldIndex);
                    preStmt.setLong(3, iId);
                    preStmt.executeUpdate();
                    preStmt.close();
                    stmt = conn.prepareStatement(StringTable.get(290599));
                }
                else
                    stmt = conn.prepareStatement(StringTable.get(290724));
                stmt.setInt(1, newIndex);
                stmt.setInt(2, oldIndex);
                stmt.setLong(3, iId);
                rows = stmt.executeUpdate();
            }
            stmt.close();
            stmt = null;

            stmt = conn.prepareStatement(StringTable.get(290846));
            stmt.setInt(1, newIndex);
            stmt.setLong(2, iId);
            rows = stmt.executeUpdate();
            if (rows < 1)
            {
                LOG.warn(StringTable.get(290946) + newIndex + StringTable.get(291005) + iId);
            }
            else if (rows > 1)
            {
                LOG.warn(StringTable.get(291022) + newIndex + StringTable.get(291005) + iId);
            }
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(291087) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288476) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288535) + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs one statement bound to the portal id on its own connection. deletePortal and
     * replaceAllItems both call it first. On SQLException it throws a code-2 SurveyException built
     * only from table strings, so the driver's message is not carried along.
     */
    public void clearItems(long pId) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(289478));
            stmt.setLong(1, pId);
            stmt.executeUpdate();

            stmt.close();
            stmt = null;
        }
        catch (SQLException e)
        {
            SurveyException ex = new SurveyException(2, StringTable.get(289536));
            ex.addContext(StringTable.get(289576));
            throw ex;
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288476) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288535) + e.getMessage());
                }
            }
        }
    }

    // Gets an interval of the portals list.
    public ArrayList listPortals(int first, int count) throws SurveyException
    {
        // PagedQuery receives the statement text together with first and count, and performs the
        // paging itself. Each row becomes a ListItem built from a long in column 1 and strings in
        // columns 2 and 3. An empty page returns an empty list. Resources close in the order
        // reader, query, connection.
        Connection conn = null;
        PagedQuery q = null;
        ResultSetReader reader = null;
        ArrayList list = new ArrayList();

        try
        {
            conn = ConnectionPoolManager.openConnection();

            q = new PagedQuery(StringTable.get(289301), first, count);
            q.prepare(conn);
            reader = q.execute(conn);
            while (reader.next())
            {
                // Add the portal to the result list
                list.add(new ListItem(reader.getLong(1), reader.getString(2), reader.getString(3)));
            }
        }
        catch (SQLException e)
        {
            throw new SurveyException(2, StringTable.get(289111) + e.toString());
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(289139) + e.getMessage());
                }
            }
            if (q != null)
            {
                try
                {
                    q.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(289190) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(289249) + e.getMessage());
                }
            }
        }

        return list;
    }

    /**
     * The search text is wrapped on both sides with the same table string and bound as a
     * parameter. Rows become ListItems as in listPortals, but without paging. A null searchText
     * becomes the text "null" through Java string concatenation.
     */
    public ArrayList searchPortals(String searchText) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();

        try
        {
            conn = ConnectionPoolManager.openConnection();

            // Execute query
            stmt = conn.prepareStatement(StringTable.get(288915));
            stmt.setString(1, StringTable.get(72641) + searchText + StringTable.get(72641));
            rs = stmt.executeQuery();

            // Add the portal to the result list
            while (rs.next())
            {
                list.add(new ListItem(rs.getLong(1), rs.getString(2), rs.getString(3)));
            }
        }
        catch (SQLException e)
        {
            throw new SurveyException(2, StringTable.get(289111) + e.toString());
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(289139) + e.getMessage());
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(289190) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(289249) + e.getMessage());
                }
            }
        }

        return list;
    }

    /**
     * Returns the integer that QueryHelper.queryInt gives for the table string and rewraps any
     * SQLException as a SurveyException. No statement or result set is opened here, so there is no
     * finally block.
     */
    public int countPortals() throws SurveyException
    {
        PreparedStatement pstatement = null;
        Connection connection = null;

        try
        {
            return QueryHelper.queryInt(connection, StringTable.get(288877));
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(108601) + e.toString(), pstatement);
        }
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private void replaceAllItems(Menu resource) throws SQLException, SurveyException
    {
        try
        {

            // A null item list leaves stored items untouched. Otherwise clearItems runs, then
            // replaceItem for each item at its index, so three items go to positions 0, 1 and 2,
            // each with a fresh id. A SurveyException from any step gets a context string added
            // and is rethrown.
            MenuItemList items = resource.getItems();
            if (items == null)
            {
                return;
            }

            // Remove any existing items first
            clearItems(resource.getResourceId());
            MenuItem item = null;
            for (int i = 0; i < items.size(); i++)
            {
                item = items.get(i);
                replaceItem(resource.getResourceId(), item, i);
            }
        }
        catch (SurveyException e)
        {
            e.addContext(StringTable.get(288848));
            throw e;
        }
    }

    /**
     * Clears the portal's list in place, then appends one MenuItem per row in the order the rows
     * arrive. Column 3 is never read, so an item's place in the list comes only from row order.
     * When getItems() is null, the rows are still read and then discarded.
     */
    private void loadItems(Menu portal) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            MenuItemList items = portal.getItems();
            if (items != null)
            {
                items.clear();
            }
            long rId = portal.getResourceId();

            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(288586));
            stmt.setLong(1, rId);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                MenuItem item = Menu.createItem();
                item.setId(rs.getLong(1));
                item.setType(rs.getInt(2));
                item.setLevel(rs.getInt(4));
                item.setLabel(rs.getString(5));
                LinkBean li = item.getLink();
                li.setIconLocation(rs.getString(6));
                li.setOnclick(rs.getString(7));
                li.setTitle(rs.getString(8));
                item.setSectionName(rs.getString(9));
                li.setLocation(rs.getString(10));
                item.setOrder(rs.getLong(11));
                if (items != null)
                {
                    items.add(item);
                }
            }
        }

        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(288068) + e.toString(), stmt);
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288797) + e.getMessage());
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288476) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288535) + e.getMessage());
                }
            }
        }
    }

    /**
     * Offers six values to the two save helpers, and each helper decides whether to write. The
     * resource label is offered only when getResource() is non-null. Mode always goes through
     * saveLongAttribute, which has no value filter.
     */
    private void saveAttributes(Menu portal) throws SurveyException
    {
        saveStringAttribute(portal, StringTable.get(284752), portal.getTemplate());
        saveStringAttribute(portal, StringTable.get(79489), portal.getName());
        saveStringAttribute(portal, StringTable.get(79477), portal.getHeading());
        saveStringAttribute(portal, StringTable.get(79459), portal.getDescription());

        // Save the resource label, if there is a resource
        ChartSettings cs = portal.getResource();
        if (cs != null)
        {
            saveStringAttribute(portal, StringTable.get(79440), cs.getLabel());
        }
        saveLongAttribute(portal, StringTable.get(79467), portal.getMode());
    }

    /**
     * Compares each row's name in column 2 with the same table strings saveAttributes writes
     * under. Unknown names are ignored, and if a name repeats, the last row read wins. Mode comes
     * from the long column 4 read as an int; the other values come from the string column 3.
     */
    private void loadAttributes(Menu portal) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        TemplateRegistry cat = TemplateRegistry.getInstance();
        boolean gotResourceFromDb = false;

        try
        {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(288230));
            stmt.setLong(1, portal.getResourceId());
            rs = stmt.executeQuery();
            while (rs.next())
            {

                // Set specific attributes on the portal
                String name = rs.getString(2);
                if (name.equals(StringTable.get(79467)))
                {
                    portal.setMode(rs.getInt(4));
                }
                else if (name.equals(StringTable.get(79477)))
                {
                    portal.setHeading(rs.getString(3));
                }
                else if (name.equals(StringTable.get(79489)))
                {
                    portal.setName(rs.getString(3));
                }
                else if (name.equals(StringTable.get(79459)))
                {
                    portal.setDescription(rs.getString(3));
                }
                else if (name.equals(StringTable.get(284752)))
                {
                    portal.setTemplate(rs.getString(3));
                }
                else if (name.equals(StringTable.get(79440)))
                {
                    // Find the resource for this label (TemplateRegistry's lists are shared and
                    // read no user; 003's SystemGlobals has no guest user to pass)
                    portal.setResource(cat.getCache(null, 2)
                            .findItem(rs.getString(3)));
                    // The flag is set once a label row is seen, whatever findItem returns, so the
                    // root-entry fallback applies only when no such row exists.
                    gotResourceFromDb = true;
                }
            }
            // Without a stored resource, fall back to the root entry
            if (!gotResourceFromDb)
            {
                // The fallback uses the same type 2 as the label lookup above.
                portal.setResource(cat.getRootEntry(null, 2));
            }

        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(288383) + e.toString(), stmt);
        }

        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288417) + e.getMessage());
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288476) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288535) + e.getMessage());
                }
            }
        }
    }

    /**
     * Executes the statement bound to the portal id with execute(), so the affected-row count is
     * not examined. A failure uses the same message prefix as loadItems.
     */
    private void deleteItemRows(long pId) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(288004));
            stmt.setLong(1, pId);
            stmt.execute();
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(288068) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288104) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(288171) + e.getMessage());
                }
            }
        }
    }

    /**
     * Binds the portal id and the attribute name. Both save helpers call this before inserting, so
     * each portal keeps at most one row per name written through them.
     */
    private void deleteAttribute(long pId, String name) throws SurveyException
    {
        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = ConnectionPoolManager.openConnection();

            stmt = conn.prepareStatement(StringTable.get(287759));
            stmt.setLong(1, pId);
            stmt.setString(2, name);
            stmt.execute();
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(287845) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(287880) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(287946) + e.getMessage());
                }
            }
        }
    }

    /**
     * Null or whitespace-only values return early and leave any stored row unchanged. The name
     * must then map to a non-null Boolean in resource.getErrors(); either true or false continues,
     * while an absent entry returns. Only then is the old row deleted and a new one inserted. For
     * example, a description of "  " is skipped, while "Q3" with a false entry is deleted and
     * rewritten.
     */
    private void saveStringAttribute(Menu resource, String name, String value) throws SurveyException
    {
        if (value == null || value.trim().equals(""))
        {
            return;
        }

        Boolean b = (Boolean)resource.getErrors().get(name);
        long iResourceId = resource.getResourceId();

        if (b == null)
        {
            return;
        }

        // Delete any existing for this portal/name
        deleteAttribute(iResourceId, name);

        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(287242));
            // The attribute id is drawn with this method's own connection. The insert fills only
            // the string column; the long and float columns get 0 and the big-text column gets
            // null.
            stmt.setLong(1, SequenceIdAllocator.nextId(conn, 74));
            stmt.setString(2, name);
            stmt.setString(3, value);
            stmt.setLong(4, 0);
            stmt.setString(5, null);
            stmt.setDouble(6, 0f);
            stmt.setLong(7, iResourceId);
            stmt.execute();
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(287585) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(287625) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(287696) + e.getMessage());
                }
            }
        }
    }

    /**
     * Unlike saveStringAttribute, this method never checks the value itself, so 0 is stored like
     * any other value. Only a missing getErrors() entry skips the write. The long goes into column
     * 4 and the string column is set to null.
     */
    private void saveLongAttribute(Menu resource, String name, long value) throws SurveyException
    {
        Boolean b = (Boolean)resource.getErrors().get(name);
        long iResourceId = resource.getResourceId();

        if (b == null)
        {
            return;
        }

        // Delete any existing for this portal/name
        deleteAttribute(iResourceId, name);

        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(287242));
            stmt.setLong(1, SequenceIdAllocator.nextId(conn, 74));
            stmt.setString(2, name);
            stmt.setString(3, null);
            stmt.setLong(4, value);
            stmt.setString(5, null);
            stmt.setDouble(6, 0f);
            stmt.setLong(7, iResourceId);
            stmt.execute();
        }
        catch (SQLException e)
        {
            throw new SurveyException(StringTable.get(287417) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(287455) + e.getMessage());
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(287524) + e.getMessage());
                }
            }
        }
    }
}
