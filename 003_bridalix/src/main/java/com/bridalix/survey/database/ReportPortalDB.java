/*
 * Persists report portals in OPS_ReportPortal, their items in OPS_ReportPortalItem and their
 * settings as name/value rows in OPS_ReportPortalAttribute, and reads them back into ReportPortal
 * objects. create and load handle the whole portal: the portal row first, then items through
 * insertItems or loadItems, then attributes through storeAttributes or loadAttributes. After
 * creation, items are edited with insertItem, deleteItem, moveItem and updateItem; the first three
 * renumber neighbouring ItemIndex values with paired SQL statements. Attribute writes touch only
 * names present in the portal's changed-properties map, and replace each one by a delete followed
 * by an insert. New ids come from SequenceManager, and the class holds no per-instance state.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.reportportal.ReportPortalItem;
import com.bridalix.survey.reportportal.ReportPortalItemList;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PortalTemplate;

import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Data access for report portals, their ordered items and their named attributes. Item indexes
 * within a portal are kept as a run 0..n-1 by shifting neighbours on every insert, delete and
 * move. The ConfigFlags pick one of three shift styles. Each method borrows a pooled
 * connection and closes it in finally. Helpers it calls borrow their own, so one call can hold
 * several connections at once.
 */
public class ReportPortalDB
{
    /**
     * Shared by all instances; used to warn on unexpected row counts and on failures to close JDBC
     * resources.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ReportPortalDB");

    private static final String INSERT_PORTAL_SQL = "INSERT INTO OPS_ReportPortal (ReportPortalId, Name, CreatedDate, " + "CreatedBy, ModifiedDate, ModifiedBy) VALUES (?, ?, ?, ?, ?, ?)";
    /**
     * Parameters 1 to 12 follow this column list. insertItem binds the item's note into ImageURL
     * and the link location into LinkURL, and loadItems reads both back at the matching SELECT
     * positions.
     */
    private static final String INSERT_ITEM_SQL = "INSERT INTO OPS_ReportPortalItem (ReportPortalItemId, ItemType, " + "ItemIndex, ZoneNo, ItemText, LinkIconLocation, LinkOnClick, MouseOverTitle, ImageURL, LinkURL, " + "ReportPortalId, ReportId) VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String DELETE_PORTAL_SQL = "DELETE FROM OPS_ReportPortal WHERE ReportPortalId = ? ";
    private static final String DELETE_ITEM_SQL = "DELETE FROM OPS_ReportPortalItem WHERE ReportPortalItemId = ?";
    private static final String DELETE_ITEMS_SQL = "DELETE FROM OPS_ReportPortalItem WHERE ReportPortalId = ?";
    private static final String SELECT_PORTAL_SQL = "SELECT ReportPortalId, Name, CreatedDate, CreatedBy, " + "ModifiedDate, ModifiedBy FROM OPS_ReportPortal " + "WHERE ReportPortalId = ?";
    /**
     * The left outer join keeps portals whose CreatedBy matches no OPS_User row; those come back
     * with a null login. Rows are sorted by portal name.
     */
    private static final String SELECT_PORTALS_SQL = "SELECT ReportPortalId, Name, U.login FROM OPS_ReportPortal RP left outer join OPS_User U ON RP.CreatedBy = U.UserId " + "WHERE RP.ReportPortalId = RP.ReportPortalId " + "ORDER BY RP.Name";

    /**
     * Sorting by ItemIndex lets loadItems rebuild the list order from the row order without
     * reading the index column.
     */
    private static final String SELECT_ITEMS_SQL = "SELECT ReportPortalItemId, ItemType, ItemIndex, ZoneNo, ItemText, LinkIconLocation, LinkOnClick, MouseOverTitle, ImageURL, LinkURL, ReportId FROM OPS_ReportPortalItem WHERE ReportPortalId = ? " + "ORDER BY ItemIndex";


    private static final String UPDATE_PORTAL_SQL = "UPDATE OPS_ReportPortal " + "SET Name = ?, ModifiedDate = ?, ModifiedBy = ? " + "WHERE ReportPortalId = ? ";
    /**
     * The bind order differs from INSERT_ITEM_SQL: ItemIndex is parameter 2, LinkURL is 5, and the
     * item id comes last for the WHERE clause.
     */
    private static final String UPDATE_ITEM_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemType = ?, ItemIndex = ?, ZoneNo = ?, " + "ItemText = ?, LinkURL = ?, LinkIconLocation = ?, LinkOnClick = ?, MouseOverTitle = ?, ImageURL = ?, ReportId = ? " + "WHERE ReportPortalItemId = ? ";

    private static final String INSERT_ATTRIBUTE_SQL = "INSERT INTO OPS_ReportPortalAttribute (" + "ReportPortalAttributeId, AttributeName, StringValue, LongValue, " + "BigTextValue, FloatValue, ReportPortalId) " + "VALUES (?, ?, ?, ?, ?, ?, ?) ";
    private static final String SELECT_ATTRIBUTES_SQL = "SELECT ReportPortalAttributeId, AttributeName, StringValue, " + "LongValue, BigTextValue, FloatValue FROM OPS_ReportPortalAttribute " + "WHERE ReportPortalId = ? ";
    private static final String DELETE_ATTRIBUTES_SQL = "DELETE FROM OPS_ReportPortalAttribute " + "WHERE ReportPortalId = ? ";
    /**
     * The store helpers use this to clear a single name before inserting it again, so each write
     * replaces the old row instead of adding another.
     */
    private static final String DELETE_ATTRIBUTE_SQL = "DELETE FROM OPS_ReportPortalAttribute " + "WHERE ReportPortalId = ? " + "AND AttributeName = ? ";

    /**
     * Integer.MIN_VALUE is written into the SQL text as a parking index. It lies outside the
     * 0..n-1 run and below every range the negated statements select, so the moved row escapes the
     * shift and RESTORE_ITEM_INDEX_SQL can find it again.
     */
    private static final String MARK_ITEM_INDEX_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = " + Integer.MIN_VALUE + " " + "WHERE ItemIndex = ? " + "AND ReportPortalId = ? ";

    /**
     * Closes the gap left by a move to a higher index. With from=1 and to=3, rows 2 and 3 become 1
     * and 2, which frees slot 3.
     */
    private static final String SHIFT_DOWN_RANGE_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = ItemIndex - 1 " + "WHERE ItemIndex > ? " + "AND ItemIndex <= ? " + "AND  ReportPortalId = ? ";
    /**
     * Ascending order moves the lowest row first, into the slot that was just vacated.
     */
    private static final String SHIFT_DOWN_RANGE_ORDERED_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = ItemIndex - 1 " + "WHERE ItemIndex > ? " + "AND ItemIndex <= ? " + "AND  ReportPortalId = ? ORDER BY ItemIndex ASC";
    /**
     * Runs after NEGATE_RANGE_SQL. With from=1 and to=3, the rows now at -2 and -3 satisfy < -1
     * and >= -3, so they become -(-2)-1=1 and -(-3)-1=2. The parked Integer.MIN_VALUE row falls
     * below the range and is not touched.
     */
    private static final String SHIFT_NEG_DOWN_RANGE_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = -ItemIndex - 1 " + "WHERE ItemIndex < -? " + "AND ItemIndex >= -? " + "AND  ReportPortalId = ? ";
    /**
     * Opens a slot for a move to a lower index. With to=1 and from=3, rows 1 and 2 become 2 and 3.
     */
    private static final String SHIFT_UP_RANGE_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = ItemIndex + 1 " + "WHERE ItemIndex >= ? " + "AND  ItemIndex < ? " + "AND ReportPortalId = ? ";
    /**
     * Descending order moves the highest row first, into the parked or empty slot directly above
     * it.
     */
    private static final String SHIFT_UP_RANGE_ORDERED_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = ItemIndex + 1 " + "WHERE ItemIndex >= ? " + "AND  ItemIndex < ? " + "AND ReportPortalId = ? ORDER BY ItemIndex DESC";
    /**
     * Runs after NEGATE_RANGE_LOWER_SQL. With to=1 and from=3, the rows at -1 and -2 satisfy <= -1
     * and > -3, so they become -(-1)+1=2 and -(-2)+1=3.
     */
    private static final String SHIFT_NEG_UP_RANGE_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = -ItemIndex + 1 " + "WHERE ItemIndex <= -? " + "AND  ItemIndex > -? " + "AND ReportPortalId = ? ";
    /**
     * Matches every row of the portal that holds the marker; moveItem logs a warning when that is
     * not exactly one row.
     */
    private static final String RESTORE_ITEM_INDEX_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = ? " + "WHERE ItemIndex = " + Integer.MIN_VALUE + " " + "AND ReportPortalId = ? ";
    /**
     * After a delete at index 2, rows 3 and 4 become 2 and 3.
     */
    private static final String SHIFT_DOWN_AFTER_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = ItemIndex - 1 " + "WHERE ItemIndex > ? " + "AND ReportPortalId = ? ";
    private static final String SHIFT_DOWN_AFTER_ORDERED_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = ItemIndex - 1 " + "WHERE ItemIndex > ? " + "AND ReportPortalId = ? ORDER BY ItemIndex ASC";
    /**
     * Runs after NEGATE_AFTER_SQL. When index 2 is deleted, the rows at -3 and -4 match < -2 and
     * become 2 and 3.
     */
    private static final String SHIFT_NEG_DOWN_AFTER_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = -ItemIndex - 1 " + "WHERE ItemIndex < -? " + "AND ReportPortalId = ? ";
    /**
     * Before an insert at index 2, rows 2 and 3 become 3 and 4, which leaves slot 2 free.
     */
    private static final String SHIFT_UP_FROM_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = ItemIndex + 1 " + "WHERE ItemIndex >= ? " + "AND ReportPortalId = ? ";
    private static final String SHIFT_UP_FROM_ORDERED_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = ItemIndex + 1 " + "WHERE ItemIndex >= ? " + "AND ReportPortalId = ? ORDER BY ItemIndex DESC";
    /**
     * Runs after NEGATE_FROM_SQL. When inserting at 2, the rows at -2 and -3 match <= -2 and
     * become 3 and 4. When inserting at 0, the row at 0 stays 0 after negation, still matches <=
     * 0, and becomes 1.
     */
    private static final String SHIFT_NEG_UP_FROM_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = -ItemIndex + 1 " + "WHERE ItemIndex <= -? " + "AND ReportPortalId = ? ";
    /**
     * Each NEGATE statement selects the same rows as the matching plain shift: (from, to] here,
     * [to, from) for the lower range, above the index for a delete, and from the index on for an
     * insert.
     */
    private static final String NEGATE_RANGE_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = -ItemIndex " + "WHERE ItemIndex > ? " + "AND ItemIndex <= ? " + "AND  ReportPortalId = ?";
    private static final String NEGATE_RANGE_LOWER_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = -ItemIndex " + "WHERE ItemIndex >= ? " + "AND ItemIndex < ? " + "AND  ReportPortalId = ?";
    private static final String NEGATE_AFTER_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = -ItemIndex " + "WHERE ItemIndex > ? " + "AND  ReportPortalId = ?";
    private static final String NEGATE_FROM_SQL = "UPDATE OPS_ReportPortalItem " + "SET ItemIndex = -ItemIndex " + "WHERE ItemIndex >= ? " + "AND  ReportPortalId = ?";

    private static final String COUNT_PORTALS_SQL = "SELECT Count(*) FROM OPS_ReportPortal";
    /**
     * Same join and ordering as SELECT_PORTALS_SQL, with a single LIKE pattern on the portal name.
     */
    private static final String SEARCH_PORTALS_SQL = "SELECT ReportPortalId, Name, U.login FROM OPS_ReportPortal RP left outer join OPS_User U ON RP.CreatedBy = U.UserId " + "WHERE RP.ReportPortalId = RP.ReportPortalId " + "AND RP.Name LIKE ? " +
            "ORDER BY RP.Name";

    public ReportPortalDB()
    {
    }


    @SneakyThrows
    public void delete(long portalId)
    {
        Connection con = null;
        PreparedStatement ps = null;
        
        try {
        	// This connection runs only the final DELETE; the two helpers borrow their own
        	// connections while this one stays open.
        	con = ConnectionPool2.getConnection();
        	
            // delete items
            deleteItems(portalId);
            
            // delete attributes
            deleteAttributes(portalId);
            
            // delete portal
            ps = con.prepareStatement(DELETE_PORTAL_SQL);
            
            ps.setLong(1, portalId);
            int count = ps.executeUpdate();
            if (count < 1) {
                log.warn("ReportPortalDB.delete(): No rows removed for portal " + portalId);
            } else if (count > 1) {
                log.warn("ReportPortalDB.delete(): Multiple rows removed for portal " + portalId);
            }
            
        } catch (SQLException e) {
        	throw new PersistenceException("ReportPortalDB.delete(): " + e.toString(), ps);
        
        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.delete():Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.delete():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
    }

    /**
     * Deletes one item by id, then moves every later item of portalId down by one to close the
     * gap. itemIndex is not read from the row, so the caller must pass the index the deleted item
     * held; otherwise the shift hits the wrong rows. Ids of zero or below are rejected before any
     * connection is taken.
     */
    @SneakyThrows
    public void deleteItem(long portalId, long reportPortalItemId, int itemIndex)
    {
        if (reportPortalItemId <= 0L) {
            PersistenceException pe = new PersistenceException(2, "reportPortalItemId can't be 0 or less.");
            pe.addMethodCallTrace("ReportPortalDB.deleteItem()");
            throw pe;
        }
        
        // The flags choose the shift style. supportsOrderedUpdate is checked first, so it wins
        // when both flags are set; the plain shift applies when neither is.
        ConfigFlags errorReporter = SystemGlobals.getErrorReporter();

        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPool2.getConnection();

            ps = con.prepareStatement(DELETE_ITEM_SQL);
            ps.setLong(1, reportPortalItemId);
            // Deleting first frees slot itemIndex, so the row above it can drop into that slot.
            ps.executeUpdate();
            ps.close();
            
            // ps is nulled between statements so the finally block closes only the statement that
            // is still open.
            ps = null;
            if (errorReporter.supportsOrderedUpdate()) {
            	// the ORDER BY clause makes the rows shift in an order
            	// that keeps the item indexes unique
            	ps = con.prepareStatement(SHIFT_DOWN_AFTER_ORDERED_SQL);
            	
            } else if (errorReporter.needsNegatedShift()) {
            	// negate the affected indexes first, so the shift that follows
            	// cannot collide with the indexes still in place
            	PreparedStatement negs = con.prepareStatement(NEGATE_AFTER_SQL);
            	negs.setInt(1, itemIndex);
            	negs.setLong(2, portalId);
            	negs.executeUpdate();
            	negs.close();
            	
            	// shift the negated indexes back to positive values
            	ps = con.prepareStatement(SHIFT_NEG_DOWN_AFTER_SQL);
            	
            } else {
            	// plain shift of the indexes
            	ps = con.prepareStatement(SHIFT_DOWN_AFTER_SQL);
            }
            
            // All three styles bind the same two parameters: the index the shift starts after,
            // then the portal id.
            ps.setInt(1, itemIndex);
            ps.setLong(2, portalId);
            ps.executeUpdate();
            
        } catch (SQLException e) {
        	PersistenceException pe = new PersistenceException(2, "Could not delete report portal item " + reportPortalItemId + ". " + e.getMessage());
        	pe.addMethodCallTrace("ReportPortalDB.deleteItem()");
        	throw pe;
        	
        } finally {
            if (ps != null) {
            	try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.deleteItem(): Cannot close PreparedStatement\n: " + e.getMessage()); }
            }
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.deleteItem(): Cannot close Connection\n: " + e.getMessage()); }
        	}
        }
    }

    /**
     * Gives the portal a new id from SequenceManager, writes the portal row, then replaces its
     * items and writes its changed attributes. The id is set on the object before the insert, so
     * it stays set even if a later step throws. A null portal is rejected before any connection is
     * borrowed.
     */
    @SneakyThrows
    public void create(ReportPortal portal)
    {
    	
    	if (portal == null) {
    		throw new PersistenceException(2, "ReportPortalDB.create(): Portal is null");
    	}
    	
    	Connection con = null;
        PreparedStatement ps = null;
        
        try {
        	
        	con = ConnectionPool2.getConnection();
  
        	long portalId = SequenceManager.nextId(72);
        	portal.setId(portalId);
        	
        	ps = con.prepareStatement(INSERT_PORTAL_SQL);
        	ps.setLong(1, portalId);
        	ps.setString(2, portal.getName());
        	ps.setLong(3, portal.getCreatedDate());
        	ps.setLong(4, portal.getCreatedBy());
        	ps.setLong(5, portal.getModifiedDate());
        	ps.setLong(6, portal.getModifiedBy());
            
        	int count = ps.executeUpdate();
        	// Any count other than exactly one is treated as a failure.
        	if (count != 1) {
                throw new PersistenceException(2, "ReportPortalDB.create(): No row added for report portal " + portal.getName());
            }
        	
        	// insert items if any
        	insertItems(portal);
  
        	// insert attributes
        	storeAttributes(portal);
        	
        } catch (SQLException e) {
        	throw new PersistenceException("ReportPortalDB.create(): " + e.toString(), ps);
        
        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.create(): Cannot close PreparedStatement\n: " + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.create(): Cannot close Connection\n: " + e.getMessage()); }
        	}
        }
    }

    /**
     * Inserts item at itemIndex of portalId after moving every item at or above that index up by
     * one. Example: with items 0..3 and itemIndex=2, rows 2 and 3 become 3 and 4 and the new row
     * takes 2. Appending at n shifts nothing. The new id is written back onto the item.
     */
    @SneakyThrows
    public void insertItem(long portalId, ReportPortalItem item, int itemIndex) {
        Connection con = null;
        PreparedStatement ps = null;
        ConfigFlags errorReporter = SystemGlobals.getErrorReporter();

        try {
            con = ConnectionPool2.getConnection();

            if (errorReporter.supportsOrderedUpdate()) {
        		// the ORDER BY clause makes the rows shift in an order
        		// that keeps the item indexes unique
        		ps = con.prepareStatement(SHIFT_UP_FROM_ORDERED_SQL);
        		
        	} else if (errorReporter.needsNegatedShift()) {
        		// negate the affected indexes first, so the shift that follows
        		// cannot collide with the indexes still in place
        		PreparedStatement negs = con.prepareStatement(NEGATE_FROM_SQL);
        		negs.setInt(1, itemIndex);
        		negs.setLong(2, portalId);
        		negs.executeUpdate();
        		negs.close();
        		
        		// shift the negated indexes back to positive values
        		ps = con.prepareStatement(SHIFT_NEG_UP_FROM_SQL);
        		
        	} else {
        		// plain shift of the indexes
        		ps = con.prepareStatement(SHIFT_UP_FROM_SQL);
        	}
            
            ps.setInt(1, itemIndex);
            ps.setLong(2, portalId);
            ps.executeUpdate();
            ps.close();
            ps = null;

            // The id is drawn only after the shift has succeeded, so a failed shift consumes no
            // id.
            long id = SequenceManager.nextId(73);
            item.setId(id);

            ps = con.prepareStatement(INSERT_ITEM_SQL);

            ps.setLong(1, item.getId());
            ps.setInt(2, item.getType());
            ps.setInt(3, itemIndex);
            ps.setInt(4, item.getZoneNo());
            ps.setString(5, item.getText());

            LinkBean link = item.getLink();

            ps.setString(6, link.getIconLocation());
            ps.setString(7, link.getOnclick());
            ps.setString(8, link.getTitle());
            // The note is stored in the ImageURL column, and loadItems reads it back from the same
            // column.
            ps.setString(9, item.getNote());
            ps.setString(10, link.getLocation());
            ps.setLong(11, portalId);
            ps.setLong(12, item.getReportId());

            ps.executeUpdate();
        } catch (SQLException e) {
        	throw new PersistenceException("ReportPortalDB.insertItem(): " + portalId + " " + e.toString(), ps);
        
        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.insertItem(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.insertItem():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
    }

    /**
     * Fills the passed portal by its id and returns the same object: columns from OPS_ReportPortal
     * first, then items, then attributes. Because loadAttributes runs last, a stored "name"
     * attribute overwrites the name taken from the portal row.
     */
    @SneakyThrows
    public ReportPortal load(ReportPortal portal)
    {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
        	con = ConnectionPool2.getConnection();

            ps = con.prepareStatement(SELECT_PORTAL_SQL);
            ps.setLong(1, portal.getId());
            rs = ps.executeQuery();

            // Throws before any field is set, so a missing portal leaves the object unchanged.
            if (!rs.next()) {
                throw new PersistenceException(3, "ReportPortalDB.load(): Report portal " + portal.getId() + " not found in DB.");
            }

            portal.setName(rs.getString(2));
            portal.setCreatedDate(rs.getLong(3));
            portal.setCreatedBy(rs.getLong(4));
            portal.setModifiedDate(rs.getLong(5));
            portal.setModifiedBy(rs.getLong(6));

            // When rows are duplicated, only the first row's values are kept.
            if (rs.next()) {
                log.warn("ReportPortalDB.load(): Multiple rows matching report portal " + portal + " in db.");
            }

            // Closed and nulled here so the finally block does not close them a second time after
            // the helpers return.
            rs.close(); rs = null;
            ps.close(); ps = null;

            loadItems(portal);
            loadAttributes(portal);
            
        } catch (SQLException e) {
        	throw new PersistenceException("ReportPortalDB.load(): " + e.toString(), ps);
        
        } finally {
        	if (rs != null) {
        		try { rs.close(); } catch (Exception e) { log.warn("ReportPortalDB.load():Cannot close ResultSet\n" + e.getMessage()); }
        	}
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.load():Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.load():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
    
        return portal;
    }

    /**
     * Updates the name and modification fields of the portal row, then rewrites the changed
     * attributes. The created fields and the items are not touched here; items go through
     * updateItems or the single-item methods.
     */
    @SneakyThrows
    public void update(ReportPortal portal)
    {
    	
        Connection con = null;
        PreparedStatement ps = null;
        
        try {
        	con = ConnectionPool2.getConnection();

        	ps = con.prepareStatement(UPDATE_PORTAL_SQL);
            ps.setString(1, portal.getName());
            ps.setLong(2, portal.getModifiedDate());
            ps.setLong(3, portal.getModifiedBy());
            ps.setLong(4, portal.getId());
            int count = ps.executeUpdate();
            
            if (count < 1) {
                log.warn("ReportPortalDB.update(): No rows for report portal " + portal.getId() + " have been updated.");
            } else if (count > 1) {
                log.warn("ReportPortalDB.update(): multiple rows for report portal " + portal.getId() + " have been updated.");
            }
            
            storeAttributes(portal);

        } catch (SQLException e) {
        	throw new PersistenceException("ReportPortalDB.update(): " + e.toString(), ps);
        
        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.update(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.update():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
        
    }

    /**
     * Overwrites every column of one item row, matched by item id. ItemIndex is set to index
     * directly and no other row is shifted, so the caller must keep the portal's indexes distinct
     * and gapless. Missing or duplicate rows are only logged.
     */
    @SneakyThrows
    public void updateItem(long portalId, ReportPortalItem item, int index)
    {
        Connection con = null;
        PreparedStatement ps = null;
        
        try {
        	con = ConnectionPool2.getConnection();

            ps = con.prepareStatement(UPDATE_ITEM_SQL);
            ps.setInt(1, item.getType());
            ps.setInt(2, index);
            ps.setInt(3, item.getZoneNo());
            ps.setString(4, item.getText());

            LinkBean link = item.getLink();

            ps.setString(5, link.getLocation());
            ps.setString(6, link.getIconLocation());
            ps.setString(7, link.getOnclick());
            ps.setString(8, link.getTitle());
            ps.setString(9, item.getNote());
            ps.setLong(10, item.getReportId());
            ps.setLong(11, item.getId());

            int count = ps.executeUpdate();
            if (count < 1) {
                log.warn("ReportPortalDB.updateItem(): No rows for report portal item " + item.getId() + " have been updated.");
            } else if (count > 1) {
                log.warn("ReportPortalDB.updateItem(): multiple rows for report portal item " + item.getId() + " have been updated.");
            }
            
        } catch (SQLException e) {
        	throw new PersistenceException("ReportPortalDB.updateItem(): " + e.toString(), ps);
        
        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.updateItem(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.updateItem():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
        
    }

    /**
     * Writes every item back with its list position as its index, so after the list is reordered
     * in memory the stored indexes become 0..n-1 in list order. Each item is a separate updateItem
     * call with its own connection.
     */
    public void updateItems(ReportPortal reportPortal)
    {
        ReportPortalItemList items = reportPortal.getItems();
        for (int i = 0; i < items.size(); i++) {
            ReportPortalItem item = items.getItem(i);
            updateItem(reportPortal.getId(), item, i);
        }
    }

    /**
     * Moves the item at index from to index to in three steps: park it at Integer.MIN_VALUE, shift
     * the rows in between by one toward the freed slot, then give the parked row index to. Example
     * with 0..4, from=1, to=3: row 1 is parked, rows 2 and 3 become 1 and 2, and the parked row
     * becomes 3. When from equals to, the up branch runs over an empty range and the row returns
     * to its own slot.
     */
    @SneakyThrows
    public void moveItem(ReportPortal portal, int from, int to)
    {
        Connection con = null;
        PreparedStatement ps = null;

        ConfigFlags errorReporter = SystemGlobals.getErrorReporter();
        long strid = portal.getId();
        
        try {
        	con = ConnectionPool2.getConnection();
        	
            // Parking first takes the moved row out of both the index run and the shift ranges.
            ps = con.prepareStatement(MARK_ITEM_INDEX_SQL);
            ps.setInt(1, from);
            ps.setLong(2, strid);
            
            int count = ps.executeUpdate();
            if (count < 1) {
                log.warn("ReportPortalDB.moveItem(): No rows have been updated for item " + from + ", survey " + strid);
            } else if (count > 1) {
                log.warn("ReportPortalDB.moveItem(): multiple rows updated for item " + from + ", survey " + strid);
            }
            
            ps.close();
            ps = null;
            
            // When from < to, rows in (from, to] move down; otherwise rows in [to, from) move up.
            if (from < to) {
                if (errorReporter.supportsOrderedUpdate()) {
                	// the ORDER BY clause makes the rows shift in an order
                	// that keeps the item indexes unique
                	ps = con.prepareStatement(SHIFT_DOWN_RANGE_ORDERED_SQL);
                	
                } else if (errorReporter.needsNegatedShift()) {
                	// negate the affected indexes first, so the shift that follows
                	// cannot collide with the indexes still in place
                	PreparedStatement negs = con.prepareStatement(NEGATE_RANGE_SQL);
                	negs.setInt(1, from);
                	negs.setInt(2, to);
                	negs.setLong(3, strid);
                	negs.executeUpdate();
                	negs.close();
                	
                	// shift the negated indexes back to positive values
                	ps = con.prepareStatement(SHIFT_NEG_DOWN_RANGE_SQL);
                	
                } else {
                	// plain shift of the indexes
                	ps = con.prepareStatement(SHIFT_DOWN_RANGE_SQL);
                }

                // All three down statements bind from, then to, then the portal id; the negated
                // form applies them as -from and -to.
                ps.setInt(1, from);
                ps.setInt(2, to);
                ps.setLong(3, strid);
                ps.executeUpdate();
            } else {
                if (errorReporter.supportsOrderedUpdate()) {
            		// the ORDER BY clause makes the rows shift in an order
            		// that keeps the item indexes unique
            		ps = con.prepareStatement(SHIFT_UP_RANGE_ORDERED_SQL);
            		
            	} else if (errorReporter.needsNegatedShift()) {
            		// negate the affected indexes first, so the shift that follows
            		// cannot collide with the indexes still in place
            		PreparedStatement negs = con.prepareStatement(NEGATE_RANGE_LOWER_SQL);
            		negs.setInt(1, to);
            		negs.setInt(2, from);
            		negs.setLong(3, strid);
            		negs.executeUpdate();
            		negs.close();
            		
            		// shift the negated indexes back to positive values
            		ps = con.prepareStatement(SHIFT_NEG_UP_RANGE_SQL);
            		
            	} else {
            		// plain shift of the indexes
            		ps = con.prepareStatement(SHIFT_UP_RANGE_SQL);
            	}
                
                // The up statements bind to before from, matching their lower-bound-first WHERE
                // clauses.
                ps.setInt(1, to);
                ps.setInt(2, from);
                ps.setLong(3, strid);
                ps.executeUpdate();
            }
            
            ps.close();
            ps = null;
            
            // Runs last, after the shift, so slot to is already free when the parked row lands
            // there.
            ps = con.prepareStatement(RESTORE_ITEM_INDEX_SQL);
            
            ps.setInt(1, to);
            ps.setLong(2, strid);
            count = ps.executeUpdate();
            if (count < 1) {
                log.warn("ReportPortalDB.moveItem(): No rows updated for item index " + to + ", report portal " + strid);
            } else if (count > 1) {
                log.warn("ReportPortalDB.moveItem(): multiple rows updated for item index " + to + ", report portal " + strid);
            }
            
        } catch (SQLException sqle) {
            throw new PersistenceException("ReportPortalDB.moveItem(): " + sqle.toString(), ps);
        
        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.moveItem(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.moveItem():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
        
    }

    /**
     * Removes all item rows of a portal without renumbering. delete calls it, and so does
     * insertItems before it inserts the full list again. Zero matching rows is not an error.
     */
    @SneakyThrows
    public void deleteItems(long portalId)
    {
        Connection con = null;
        PreparedStatement ps = null;

        try {
        	con = ConnectionPool2.getConnection();
        	
            ps = con.prepareStatement(DELETE_ITEMS_SQL);
            ps.setLong(1, portalId);
            ps.executeUpdate();
            ps.close();
            ps = null;
            
        } catch (SQLException sqle) {
        	PersistenceException pe = new PersistenceException(2, "ReportPortalDB.create(): Portal is null");
        	pe.addMethodCallTrace("ReportPortalDB.deleteItems()");
        	throw pe;
        	
        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.moveItem(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.moveItem():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
        
    }

    /**
     * Returns one page of portals sorted by name, as ListItem(id, name, creator login) entries;
     * LimitedSelect handles paging by startAt and itemCount. An empty page gives an empty list,
     * not null.
     */
    @SneakyThrows
    public ArrayList loadList(int startAt, int itemCount)
    {
        Connection con = null;
        LimitedSelect stmt = null;
        LimitedResultSet rs = null;
        ArrayList portals = new ArrayList();
        
        try {
        	con = ConnectionPool2.getConnection();

            stmt = new LimitedSelect(SELECT_PORTALS_SQL, startAt, itemCount);
            stmt.prepare(con);
            rs = stmt.executeQuery(con);

            while (rs.next()) {
                // The login column comes from the outer join and can be null.
                ListItem item = new ListItem(rs.getLong(1),
                                             rs.getString(2),
                                             rs.getString(3));
                portals.add(item);
            }
        } catch (SQLException sqle) {
            throw new PersistenceException(2, "ReportPortalDB.loadList(): " + sqle.toString());
        
        } finally {
        	if (rs != null) {
        		try { rs.close(); } catch (Exception e) { log.warn("ReportPortalDB.loadList(): Cannot close ResultSet\n" + e.getMessage()); }
        	}
        	if (stmt != null) {
        		try { stmt.close(); } catch (Exception e) { log.warn("ReportPortalDB.loadList(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
            	try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.loadList(): Cannot close Connection\n" + e.getMessage()); }
            }
        }
        
        return portals;
    }

    /**
     * Returns, without paging, the portals whose name contains seachstring anywhere, sorted by
     * name, as the same ListItem triples that loadList builds.
     */
    @SneakyThrows
    public ArrayList searchList(String seachstring)
    {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList portals = new ArrayList();

        try {
        	con = ConnectionPool2.getConnection();
        	
            ps = con.prepareStatement(SEARCH_PORTALS_SQL);
            // Any % or _ inside seachstring keeps its LIKE meaning. A null seachstring becomes the
            // pattern %null% through string concatenation.
            ps.setString(1, '%' + seachstring + '%');
            rs = ps.executeQuery();
            
            while (rs.next()) {
                ListItem li = new ListItem(rs.getLong(1),
                				           rs.getString(2),
                				           rs.getString(3));
                portals.add(li);
            }
            
        } catch (SQLException sqle) {
            throw new PersistenceException(2, "ReportPortalDB.loadList(): " + sqle.toString());
        
        } finally {
        	if (rs != null) {
        		try { rs.close(); } catch (Exception e) { log.warn("ReportPortalDB.loadList(): Cannot close ResultSet\n" + e.getMessage()); }
        	}
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.loadList(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.loadList(): Cannot close Connection\n" + e.getMessage()); }
        	}
        }
        
        return portals;
    }

    /**
     * Counts all portal rows with one scalar query through DatabaseUtils.queryInt.
     */
    @SneakyThrows
    public int getCount()
    {
        log.debug("ReportPortalDB.getReportPortalCount(): start ");
        
        Connection con = null;
        PreparedStatement ps = null;
        
        try {
            return DatabaseUtils.queryInt(con, COUNT_PORTALS_SQL);
        } catch (SQLException sqlEx) {
            throw new PersistenceException("InviteeDB.getInviteeCount(): " + sqlEx.toString(), ps);
        }
        
    }

    /**
     * Replaces a portal's stored items with its in-memory list by deleting the existing rows, then
     * inserting each item at its list position. Positions grow 0, 1, 2…, so each insertItem shift
     * finds no rows at or above the new index. Failures get this method added to the exception's
     * call trace.
     */
    private void insertItems(ReportPortal portal) throws PersistenceException
    {
    	try {
		    ReportPortalItemList items = portal.getItems();
		    if (items == null)
		        return;
		
		    // Runs even for an empty list, so an empty list clears all stored items; only a null
		    // list keeps them.
		    deleteItems(portal.getId());
		
		    ReportPortalItem item = null;
		    for (int i = 0; i < items.size(); i++) {
		        item = items.getItem(i);
		        insertItem(portal.getId(), item, i);
		    }
    	} catch (PersistenceException pe) {
    		pe.addMethodCallTrace("ReportPortalDB.insertItems()");
    		throw pe;
    	}
    }
    
    /**
     * Rebuilds the portal's item list from rows sorted by ItemIndex. The index column is not read,
     * so list position stands for it. Each item comes from ReportPortal.createItem(), and its link
     * bean is filled in place.
     */
    private void loadItems(ReportPortal portal) throws PersistenceException
    {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ReportPortalItemList items = portal.getItems();
            // Clearing first keeps a repeated load from duplicating items.
            if (items != null) items.clear();

            long id = portal.getId();
            con = ConnectionPool2.getConnection();

            ps = con.prepareStatement(SELECT_ITEMS_SQL);
            ps.setLong(1, id);

            rs = ps.executeQuery();
            while (rs.next()) {
                ReportPortalItem item = ReportPortal.createItem();
                item.setId(rs.getLong(1));
                item.setType(rs.getInt(2));
                item.setZoneNo(rs.getInt(4));
                item.setText(rs.getString(5));

                LinkBean link = item.getLink();
                link.setIconLocation(rs.getString(6));
                link.setOnclick(rs.getString(7));
                link.setTitle(rs.getString(8));
                item.setNote(rs.getString(9));
                link.setLocation(rs.getString(10));
                item.setReportId(rs.getLong(11));
                items.addItem(item);
            }
            
        } catch (SQLException sqle) {
        	throw new PersistenceException("ReportPortalDB.deleteAttributes(): " + sqle.toString(), ps);

        } finally {
        	if (rs != null) {
        		try { rs.close(); } catch (Exception e) { log.warn("ReportPortalDB.moveItem(): Cannot close ResultSet\n" + e.getMessage()); }
        	}
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.moveItem(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.moveItem():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
        
    }
    
    /**
     * Writes six named attributes: name, auth pw, auth plugin, heading, template name and auth
     * type. Each one is written only if its name is a key in the portal's changed-properties map;
     * the value stored there is not checked, so a FALSE entry still causes a write. Example: a map
     * holding only "heading" rewrites the heading row and leaves the others alone.
     */
    private void storeAttributes(ReportPortal portal) throws PersistenceException
    {
    	
    	String stringValue = portal.getName();
        storeStringAttribute(portal, "name", stringValue);

        stringValue = portal.getAuthenticationPassword();
        storeStringAttribute(portal, "auth pw", stringValue);

        stringValue = portal.getAuthenticationPlugin();
        storeStringAttribute(portal, "auth plugin", stringValue);

        stringValue = portal.getHeading();
        storeStringAttribute(portal, "heading", stringValue);

        PortalTemplate layout = portal.getLayout();
        // A null layout skips the template name, so any stored template row stays.
        if (layout != null) {
        	storeStringAttribute(portal, "template name", layout.getName());
        }
        
        // auth type is stored even when it is zero, unlike the string attributes, which are
        // skipped when blank.
        long longValue = portal.getAuthenticationType();
        storeLongAttribute(portal, "auth type", longValue);
        
    }

    /**
     * Reads every attribute row of the portal and copies the known names onto it. Unknown names
     * are ignored, and when a name repeats, the last row read wins. When no template name row
     * exists, the default template is used instead, so setLayout is called on every successful
     * run.
     */
    private void loadAttributes(ReportPortal portal) throws PersistenceException
    {
    	
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        TemplateManager templateManager = TemplateManager.getInstance();
        
        try {
        	con = ConnectionPool2.getConnection();
        	
            ps = con.prepareStatement(SELECT_ATTRIBUTES_SQL);
            ps.setLong(1, portal.getId());
            rs = ps.executeQuery();
            
            boolean seenTemplate = false;
            
            while (rs.next()) {
                String attribute = rs.getString(2);

                if (attribute.equals("auth type")) {
                    // auth type is kept in the LongValue column and comes back as an int.
                    long longValue = rs.getInt(4);
                    portal.setAuthenticationType((int) longValue);

                } else if (attribute.equals("auth plugin")) {
                    String stringValue = rs.getString(3);
                    portal.setAuthenticationPlugin(stringValue);

                } else if (attribute.equals("auth pw")) {
                    String stringValue = rs.getString(3);
                    portal.setAuthenticationPassword(stringValue);

                } else if (attribute.equals("heading")) {
                    String stringValue = rs.getString(3);
                    portal.setHeading(stringValue);

                } else if (attribute.equals("name")) {
                    String stringValue = rs.getString(3);
                    portal.setName(stringValue);
                    
                } else if (attribute.equals("template name")) {
                    String stringValue = rs.getString(3);
                    
                    PortalTemplate template = templateManager.getTemplateSet(
                    		SystemGlobals.getSystemUser(), 2).getTemplate(stringValue);
                    portal.setLayout(template);
                    // Marked as seen whatever getTemplate returns, so the default applies only
                    // when no template row exists at all.
                    seenTemplate = true;
                }
            }
            
            if (!seenTemplate) {
            	PortalTemplate template = templateManager.getDefaultTemplate(
                		SystemGlobals.getSystemUser(), 2);
            	portal.setLayout(template);
            }
            
        } catch (SQLException sqle) {
        	throw new PersistenceException("ReportPortalDB.loadAttributes(): " + sqle.toString(), ps);

        } finally {
        	if (rs != null) {
        		try { rs.close(); } catch (Exception e) { log.warn("ReportPortalDB.loadAttributes(): Cannot close ResultSet\n: " + e.getMessage()); }
        	}
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.moveItem(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.moveItem():Cannot close Connection\n" + e.getMessage()); }                        
        	}
        }
        
    }

    /**
     * Removes all attribute rows of a portal; having no matching rows is not an error.
     */
    private void deleteAttributes(long portalId) throws PersistenceException
    {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPool2.getConnection();

            ps = con.prepareStatement(DELETE_ATTRIBUTES_SQL);
            ps.setLong(1, portalId);
            ps.execute();
            
        } catch (SQLException sqle) {
        	throw new PersistenceException("ReportPortalDB.deleteAttributes(): " + sqle.toString(), ps);

        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.deleteAttributes(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.deleteAttributes():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
        
    }

    /**
     * Removes every row of one attribute name for a portal, so the insert that follows leaves a
     * single row.
     */
    private void deleteAttribute(long portalId, String attributeName) throws PersistenceException
    {
    	Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPool2.getConnection();
            
            ps = con.prepareStatement(DELETE_ATTRIBUTE_SQL);
            ps.setLong(1, portalId);
            ps.setString(2, attributeName);
            ps.execute();
            
        } catch (SQLException sqle) {
        	throw new PersistenceException("ReportPortalDB.deleteAttribute(): " + sqle.toString(), ps);

        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.deleteAttribute(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.deleteAttribute():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
        
    }

    /**
     * Replaces one string attribute. It returns early if the value is null or blank, or if name is
     * not a changed property; otherwise it deletes the old row and inserts a new one with the
     * value in StringValue. A blank value therefore leaves any old row in place rather than
     * clearing it.
     */
    private void storeStringAttribute(ReportPortal portal, String name, String value) throws PersistenceException
    {
        // Both checks run before any connection is borrowed.
        if ((value == null) || value.trim().equals("")) {
            return;
        }
    
        // The map is looked up by attribute name, so its keys must match the names storeAttributes
        // passes in.
        Boolean changed = (Boolean) portal.getChangedProperties().get(name);

        long reportPortalId = portal.getId();
        if (changed == null) {
            return;
        }
        
        deleteAttribute(reportPortalId, name);

        Connection con = null;
        PreparedStatement ps = null;
        
        try {
        	con = ConnectionPool2.getConnection();
        	ps = con.prepareStatement(INSERT_ATTRIBUTE_SQL);
        	// The new id is drawn through this method's own connection instead of a separate one.
        	ps.setLong(1, SequenceManager.nextIdWithConnection(con, 74));
        	ps.setString(2, name);
        	ps.setString(3, value);
        	ps.setLong(4, 0L);
        	// Unused value columns get null or zero, so each row carries a single typed value.
        	ps.setString(5, null);
        	ps.setDouble(6, 0D);
        	ps.setLong(7, reportPortalId);
            ps.execute();
            
        } catch (SQLException sqle) {
        	throw new PersistenceException("ReportPortalDB.storeStringAttribute(): " + sqle.toString(), ps);

        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.storeStringAttribute(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.storeStringAttribute():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
        
    }

    /**
     * Uses the same delete-then-insert replacement as storeStringAttribute, with the value in
     * LongValue and StringValue null. No blank check applies here, so zero is stored.
     */
    private void storeLongAttribute(ReportPortal portal, String name, long value) throws PersistenceException
    {
        Boolean changed = (Boolean) portal.getChangedProperties().get(name);
        long reportPortalId = portal.getId();
        if (changed == null) {
            return;
        }
        
        deleteAttribute(reportPortalId, name);

        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPool2.getConnection();
            
            ps = con.prepareStatement(INSERT_ATTRIBUTE_SQL);
            ps.setLong(1, SequenceManager.nextIdWithConnection(con, 74));
            ps.setString(2, name);
            ps.setString(3, null);
            ps.setLong(4, value);
            ps.setString(5, null);
            ps.setDouble(6, 0D);
            ps.setLong(7, reportPortalId);
            ps.execute();
        }
        catch (SQLException sqle) {
        	throw new PersistenceException("ReportPortalDB.storeLongAttribute(): " + sqle.toString(), ps);
        
        } finally {
        	if (ps != null) {
        		try { ps.close(); } catch (Exception e) { log.warn("ReportPortalDB.storeLongAttribute(): Cannot close PreparedStatement\n" + e.getMessage()); }
        	}
        	if (con != null) {
        		try { con.close(); } catch (Exception e) { log.warn("ReportPortalDB.storeLongAttribute():Cannot close Connection\n" + e.getMessage()); }
        	}
        }
    }
}
