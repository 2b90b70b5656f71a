/*
 * Persists panels, the ordered categories of each panel, the ordered attributes inside each
 * category, the selection items of attributes, and the link from a panel to its sign-up survey,
 * using JDBC over connections taken from ConnectionPool2. Each public method gets its own
 * connection, closes its statements, result sets and connection in a finally block, and turns
 * SQLException into PersistenceException. Categories within a panel and attributes within a
 * category sit at zero-based positions. Inserts shift later rows up, deletes shift them down, and
 * moves park one row at Integer.MIN_VALUE while the rows in between shift into its old slot. On
 * MySQL or a MySQL-compatible database each shift is done in two statements: the affected
 * positions are negated, then reflected back offset by one, so no statement writes a positive
 * position that another row still holds. Loading reads rows back into arrays indexed by those
 * stored positions, so positions must stay dense from zero for a load to succeed.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeGroup;
import com.bridalix.survey.panel.PanelAttributeSelectionItem;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Has no instance fields; every call keeps its state in local variables and in the database, and
 * the shared pieces are the static SQL strings and the logger.
 */
public class PanelDB {

	/**
	 * Shared by all instances. Every close failure in a finally block is logged here as a warning
	 * instead of being rethrown, so a failed close never replaces the method's result or the
	 * PersistenceException already on its way out.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.PanelDB");

	/**
	 * Count queries either size an array before the matching select fills it (categories,
	 * attributes, items, sign-up survey ids) or, for panels by user, answer panelExist.
	 */
	private static final String countPanelsByUserSql            = "SELECT COUNT(*) FROM OPS_Panel WHERE UserId = ?";
	private static final String countCategoriesByPanelSql       = "SELECT COUNT(*) FROM OPS_PanelCategory WHERE PanelId = ?";
	private static final String countAttributesByCategorySql    = "SELECT COUNT(*) FROM OPS_PanelAttribute WHERE PanelCategoryId = ?";
	private static final String countAttributeItemsByAttributeSql = "SELECT COUNT(*) FROM OPS_PanelAttributeItem WHERE PanelAttributeId = ?";
	/**
	 * Counts every sign-up link row in the table with no filter; loadSignUpSurveyIds uses it to
	 * size the array filled from selectSignUpSurveyIdsSql.
	 */
	private static final String countSignUpSurveysSql           = "SELECT COUNT(*) FROM OPS_PanelSignUpSurvey";

	/**
	 * SignUpValid receives the text produced by Boolean.toString and is read back with
	 * Boolean.valueOf; CreatedDate and LastUpdatedDate hold long numbers taken as they are from
	 * the panel object.
	 */
	private static final String insertPanelSql = 
		"INSERT INTO OPS_Panel(PanelId, UserId, PanelName, CreatedDate, LastUpdatedDate, SignUpValid, PanelStatus) " +
		"VALUES (?, ?, ?, ?, ?, ?, ?) ";
	private static final String insertCategorySql = 
		"INSERT INTO OPS_PanelCategory(PanelCategoryId, PanelId, PanelCategoryName, PanelCategoryPosition) " +
		"VALUES (?, ?, ?, ?) ";
	/**
	 * Fourteen columns. DisabledForPanelist, HiddenForPanelist and Required receive 1 or 0
	 * converted from booleans, and PanelAttributePosition receives the position argument of
	 * insertAttributeRow rather than any value kept on the attribute object.
	 */
	private static final String insertAttributeSql = 
		"INSERT INTO OPS_PanelAttribute(PanelAttributeId, PanelCategoryId, PanelAttributeName, PanelAttributeLabel, PanelAttributeType, " +
		"SelectionMode, SelectionType, DatePattern, PanelAttributePosition, DisabledForPanelist, HiddenForPanelist, DependsOnAttributeId, Required, PanelAttributeImage) " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
	private static final String updateAttributeSql = 
		"UPDATE OPS_PanelAttribute SET PanelCategoryId = ?, PanelAttributeName = ?, PanelAttributeLabel = ?, " +
		"PanelAttributeType = ?, SelectionMode = ?, SelectionType = ?, DatePattern = ?, PanelAttributePosition = ?, " +
		"DisabledForPanelist = ?, HiddenForPanelist = ?, DependsOnAttributeId = ? " + 
		"WHERE PanelAttributeId = ?";
	/**
	 * PanelAttributeItemPosition receives the item's index in the attribute's list at insert time,
	 * and loadAttributeItems uses that value as an array index when reading the items back.
	 */
	private static final String insertAttributeItemSql = "INSERT INTO OPS_PanelAttributeItem(PanelAttributeItemId, PanelAttributeId, " + 
		"PanelAttributeItemName, PanelAttributeItemValue, PanelAttributeItemPosition, PanelAttributeItemImage) " +	
		"VALUES (?, ?, ?, ?, ?, ?) ";
	private static final String insertSignUpSurveySql = 
		"INSERT INTO OPS_PanelSignUpSurvey(PanelId, SurveyId) " +
		"VALUES (?, ?) ";

	/**
	 * Keyed by user rather than by panel id; loadPanel takes the first row returned and only logs
	 * a warning when further rows exist.
	 */
	private static final String selectPanelsByUserSql = 
		"SELECT PanelId, UserId, PanelName, CreatedDate, LastUpdatedDate, SignUpValid, PanelStatus FROM OPS_Panel WHERE UserId = ?";
	private static final String selectCategoriesByPanelSql =
		"SELECT PanelCategoryId, PanelCategoryName, PanelCategoryPosition FROM OPS_PanelCategory WHERE PanelId = ?";
	/**
	 * Ordered by position, but loadPanelAttributes places each row by its position value, so the
	 * order of the rows does not affect the result.
	 */
	private static final String selectAttributesByCategorySql = 
		"SELECT PanelAttributeId, PanelAttributeName, PanelAttributeLabel, PanelAttributeType, " +
		"SelectionMode, SelectionType, DatePattern, PanelAttributePosition, DisabledForPanelist, HiddenForPanelist, DependsOnAttributeId, Required, PanelAttributeImage " +
		"FROM OPS_PanelAttribute WHERE PanelCategoryId = ? ORDER BY PanelAttributePosition";
	/**
	 * The callers read only column 1, the attribute id, to find the items to delete for each
	 * attribute of a category.
	 */
	private static final String selectAttributePositionsSql =
		"SELECT PanelAttributeId, PanelAttributePosition FROM OPS_PanelAttribute WHERE PanelCategoryId = ?";
	private static final String selectAttributeItemsSql = 
		"SELECT PanelAttributeItemId, PanelAttributeItemName, PanelAttributeItemValue, PanelAttributeItemPosition, PanelAttributeItemImage " +
		"FROM OPS_PanelAttributeItem WHERE PanelAttributeId = ?";
	/**
	 * Lists every panel with its owning user, with no filter; loadPanelMapping turns the rows into
	 * a map.
	 */
	private static final String selectPanelMappingSql = "SELECT PanelId, UserId FROM OPS_Panel";
	private static final String selectSignUpSurveyIdsSql = "SELECT SurveyId FROM OPS_PanelSignUpSurvey";
	private static final String selectSignUpSurveyByPanelSql = "SELECT SurveyId FROM OPS_PanelSignUpSurvey WHERE PanelId = ?";

	private static final String updatePanelSql = 
		"UPDATE OPS_Panel SET UserId = ?, PanelName = ?, CreatedDate = ?, LastUpdatedDate = ?, " +
		"SignUpValid = ?, PanelStatus = ? " + 
		"WHERE PanelId = ? ";
	private static final String updateCategorySql = 
		"UPDATE OPS_PanelCategory SET PanelCategoryName = ?, PanelCategoryPosition = ? " +
		"WHERE PanelCategoryId = ? ";

	private static final String deletePanelSql = 
		"DELETE FROM OPS_Panel WHERE PanelId = ?";
	private static final String deleteCategorySql = 
		"DELETE FROM OPS_PanelCategory WHERE PanelCategoryId = ?";
	private static final String deleteAttributesByCategorySql = 
		"DELETE FROM OPS_PanelAttribute WHERE PanelCategoryId = ?";
	private static final String deleteAttributeSql = 
		"DELETE FROM OPS_PanelAttribute WHERE PanelAttributeId = ?";
	private static final String deleteAttributeItemsSql = 
		"DELETE FROM OPS_PanelAttributeItem WHERE PanelAttributeId = ?";
	private static final String deleteSignUpSurveyByPanelSql = 
		"DELETE FROM OPS_PanelSignUpSurvey WHERE PanelId = ?";
	private static final String deleteSignUpSurveyBySurveySql = 
		"DELETE FROM OPS_PanelSignUpSurvey WHERE SurveyId = ?";
	private static final String deleteUnverifiedPanelistsSql =
		"DELETE FROM OPS_PanelistUnverified WHERE PanelId = ?";

	/**
	 * First step of a move. The row at the given position goes to Integer.MIN_VALUE, a value
	 * outside every range the following shift and reflect statements select, so the rows in
	 * between can move into its old slot. placeCategorySql later gives the parked row its target
	 * position.
	 */
	private static final String parkCategorySql           = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = " + Integer.MIN_VALUE + " WHERE PanelCategoryPosition = ? AND PanelId = ? ";
	/**
	 * Plain move-down shift used when the database is not MySQL or MySQL-compatible: positions in
	 * the range (from, to] each move down by one, into the slot the parked row left.
	 */
	private static final String shiftCategoriesDownRangeSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = PanelCategoryPosition - 1 WHERE PanelCategoryPosition > ? AND PanelCategoryPosition <= ? AND  PanelId = ? ";
	/**
	 * Second half of the MySQL move-down. Rows negated by negateCategoriesRangeSql now lie in
	 * [-to, -from) and become -pos - 1. With from=1 and to=3, positions 2 and 3 were set to -2 and
	 * -3 and now end at 1 and 2.
	 */
	private static final String reflectCategoriesDownRangeSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = -PanelCategoryPosition - 1 WHERE PanelCategoryPosition < -? AND PanelCategoryPosition >= -? AND  PanelId = ? ";
	/**
	 * Plain move-up shift: positions in the range [to, from) each move up by one, filling the slot
	 * the parked row left at from.
	 */
	private static final String shiftCategoriesUpRangeSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = PanelCategoryPosition + 1 WHERE PanelCategoryPosition >= ? AND  PanelCategoryPosition < ? AND PanelId = ? ";
	/**
	 * Second half of the MySQL move-up. Rows negated by negateCategoriesRangeUpSql now lie in
	 * (-from, -to] and become -pos + 1. With to=1 and from=3, positions 1 and 2 went to -1 and -2
	 * and now end at 2 and 3.
	 */
	private static final String reflectCategoriesUpRangeSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = -PanelCategoryPosition + 1 WHERE PanelCategoryPosition <= -? AND  PanelCategoryPosition > -? AND PanelId = ? ";
	/**
	 * Last step of a move: the row parked at Integer.MIN_VALUE in the same panel receives the
	 * target position, which the shift has just emptied.
	 */
	private static final String placeCategorySql = 	"UPDATE OPS_PanelCategory SET PanelCategoryPosition = ? WHERE PanelCategoryPosition = " + Integer.MIN_VALUE + " AND PanelId = ? ";
	/**
	 * Closes the gap after a delete on databases that are not MySQL-compatible: every position
	 * above the deleted one moves down by one.
	 */
	private static final String shiftCategoriesDownAfterSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = PanelCategoryPosition - 1 WHERE PanelCategoryPosition > ? AND PanelId = ? ";
	/**
	 * Second step of a MySQL delete. Rows negated by negateCategoriesAfterSql lie below -position
	 * and become -pos - 1, so with position 1 the former 2 and 3 end at 1 and 2.
	 */
	private static final String reflectCategoriesDownAfterSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = -PanelCategoryPosition - 1 WHERE PanelCategoryPosition < -? AND PanelId = ? ";
	/**
	 * Makes room for an insert on databases that are not MySQL-compatible: every position at or
	 * above the new one moves up by one.
	 */
	private static final String shiftCategoriesUpFromSql  = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = PanelCategoryPosition + 1 WHERE PanelCategoryPosition >= ? AND PanelId = ? ";
	/**
	 * Second step of a MySQL insert. Rows negated by negateCategoriesFromSql lie at or below
	 * -position and become -pos + 1. At position 0 the row at 0 stays 0 after negation because -0
	 * is 0, still matches <= 0 here and ends at 1, so position zero needs no special case.
	 */
	private static final String reflectCategoriesUpFromSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = -PanelCategoryPosition + 1 WHERE PanelCategoryPosition <= -? AND PanelId = ? ";
	/**
	 * First half of each MySQL path. The rows that are about to shift are moved to negative
	 * positions, where no other row of the group lives, so the reflect statement that follows
	 * never writes a positive position that another row still holds while it updates row by row.
	 * This one covers (from, to] for a move down.
	 */
	private static final String negateCategoriesRangeSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = -PanelCategoryPosition WHERE PanelCategoryPosition > ? AND PanelCategoryPosition <= ? AND  PanelId = ? ";
	/**
	 * Negates [to, from) for a move up; the first parameter is bound to toIndex and the second to
	 * fromIndex.
	 */
	private static final String negateCategoriesRangeUpSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = -PanelCategoryPosition WHERE PanelCategoryPosition >= ? AND  PanelCategoryPosition < ? AND PanelId = ? ";
	/**
	 * Negates every position above a deleted one, ready for reflectCategoriesDownAfterSql.
	 */
	private static final String negateCategoriesAfterSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = -PanelCategoryPosition WHERE PanelCategoryPosition > ? AND PanelId = ? ";
	/**
	 * Negates every position at or above an insert point, ready for reflectCategoriesUpFromSql.
	 */
	private static final String negateCategoriesFromSql = "UPDATE OPS_PanelCategory SET PanelCategoryPosition = -PanelCategoryPosition WHERE PanelCategoryPosition >= ? AND PanelId = ? ";

	/**
	 * The attribute statements mirror the category statements one for one, scoped by
	 * PanelCategoryId instead of PanelId, with the same parameter order and the same worked
	 * results.
	 */
	private static final String parkAttributeSql           = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = " + Integer.MIN_VALUE + " WHERE PanelAttributePosition = ? AND PanelCategoryId = ? ";
	private static final String shiftAttributesDownRangeSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = PanelAttributePosition - 1 WHERE PanelAttributePosition > ? AND PanelAttributePosition <= ? AND  PanelCategoryId = ? ";
	private static final String reflectAttributesDownRangeSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = -PanelAttributePosition - 1 WHERE PanelAttributePosition < -? AND PanelAttributePosition >= -? AND  PanelCategoryId = ? ";
	private static final String shiftAttributesUpRangeSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = PanelAttributePosition + 1 WHERE PanelAttributePosition >= ? AND  PanelAttributePosition < ? AND PanelCategoryId = ? ";
	private static final String reflectAttributesUpRangeSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = -PanelAttributePosition + 1 WHERE PanelAttributePosition <= -? AND  PanelAttributePosition > -? AND PanelCategoryId = ? ";
	private static final String placeAttributeSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = ? WHERE PanelAttributePosition = " + Integer.MIN_VALUE + " AND PanelCategoryId = ? ";
	private static final String shiftAttributesDownAfterSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = PanelAttributePosition - 1 WHERE PanelAttributePosition > ? AND PanelCategoryId = ? ";
	private static final String reflectAttributesDownAfterSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = -PanelAttributePosition - 1 WHERE PanelAttributePosition < -? AND PanelCategoryId = ? ";
	private static final String shiftAttributesUpFromSql  = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = PanelAttributePosition + 1 WHERE PanelAttributePosition >= ? AND PanelCategoryId = ? ";
	private static final String reflectAttributesUpFromSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = -PanelAttributePosition + 1 WHERE PanelAttributePosition <= -? AND PanelCategoryId = ? ";
	private static final String negateAttributesRangeSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = -PanelAttributePosition WHERE PanelAttributePosition > ? AND PanelAttributePosition <= ? AND  PanelCategoryId = ? ";
	private static final String negateAttributesRangeUpSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = -PanelAttributePosition WHERE PanelAttributePosition >= ? AND  PanelAttributePosition < ? AND PanelCategoryId = ? ";
	private static final String negateAttributesAfterSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = -PanelAttributePosition WHERE PanelAttributePosition > ? AND PanelCategoryId = ? ";
	private static final String negateAttributesFromSql = "UPDATE OPS_PanelAttribute SET PanelAttributePosition = -PanelAttributePosition WHERE PanelAttributePosition >= ? AND PanelCategoryId = ? ";
	
	/**
	 * Used by countPanelists through DatabaseUtils.queryIntForId with the panel id as the single
	 * parameter.
	 */
	private static final String countPanelistsByPanelSql = "SELECT COUNT(*) FROM OPS_Panelist WHERE PanelId = ?";  
	
	//**********************************************************************
	// Public methods
	//**********************************************************************

	/**
	 * Creates a new panel with its categories and attributes in the database and updates ids of the created objects.
	 * #
	 * #  @param panel the panel to be created.
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public void createPanel(Panel2 panel) throws PersistenceException {
		// A null panel fails with code 2 before any connection is taken.
		if (panel == null)
			throw new PersistenceException(2, "PanelDB.createPanel(): panel is null");

		PreparedStatement pstmt = null;
		Connection connection = null;

		try {
			connection = ConnectionPool2.getConnection();

			//Create panel
			panel.setPanelId(SequenceManager.nextId(61));
			// The new panel id is drawn from SequenceManager and set on the panel before this
			// insert, so the row and the object carry the same id and each category below is
			// stored under it.
			pstmt = connection.prepareStatement(PanelDB.insertPanelSql);
			pstmt.setLong(1,panel.getPanelId());
			pstmt.setLong(2,panel.getUserId());
			pstmt.setString(3,panel.getName());
			pstmt.setLong(4,panel.getCreatedDate());
			pstmt.setLong(5,panel.getModifiedDate());
			// Stored as the text "true" or "false"; loadPanel reads it back with Boolean.valueOf.
			pstmt.setString(6,Boolean.toString(panel.isEnabled()));
			pstmt.setInt(7,panel.getStatus());

			// Any row count other than exactly one counts as a failure, and in that case no
			// categories are written.
			if (pstmt.executeUpdate() != 1) {
				throw new PersistenceException(2, "PanelDB.createPanel(): No row added for panel " + panel.getName() + "(id: " + panel.getPanelId() + ")");
			}

			//Create categories and attributes
			for (int i = 0; i < panel.getGroupCount(); i++) {
				// Groups are inserted at positions 0, 1, 2 and so on, in list order. On a
				// brand-new panel the shift step in insertCategory finds no row at or above i, so
				// each group lands at its own index.
				PanelAttributeGroup group = panel.getGroup(i);
				// insertCategory replaces the group's id with a fresh one, so storePanelAttributes
				// has to run after it to key the attributes by that new id. Both helpers take
				// their own pooled connections instead of using this method's connection.
				insertCategory(panel.getPanelId(), group, i);
				storePanelAttributes(group);
			}          
		} catch (SQLException e) {
			// Only SQLException is caught here. A PersistenceException thrown by insertCategory or
			// storePanelAttributes passes through unchanged.
			throw new PersistenceException("PanelDB.createPanel(): " + e.toString(), pstmt);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ex) {
					log.warn("PanelDB.createPanel(): Cannot close PreparedStatement\n: " + ex.getMessage());
				}      
			}      

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.createPanel(): Cannot close Connection\n: " + e.getMessage());
				}      
			}
		}
	}

	/**
	 * Checks whether panel object with given userId exists in the database.
	 * #
	 * #  @param userId user's id
	 * #  @return true if panel object with given userId exists in the database, false if not.
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public boolean panelExist(long userId) throws PersistenceException {
		Connection        connection = null;
		PreparedStatement pstmt =      null;
		ResultSet         rs =         null;

		try {
			connection =    ConnectionPool2.getConnection();
			pstmt =         connection.prepareStatement(PanelDB.countPanelsByUserSql);
			pstmt.setLong(1, userId);
			rs =            pstmt.executeQuery();

			// Returns true when the user owns one or more panels. An empty result set or a count
			// of zero gives false.
			if (rs.next() && rs.getInt(1) > 0) {
				return true;
			}
			return false;
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.panelExist(): " + e.toString(), pstmt);        
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("PanelDB.panelExist():Cannot close ResultSet\n" + e.getMessage());
				}
			}     
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.panelExist():Cannot close PreparedStatement\n" + e.getMessage());
				}   
			}      
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.panelExist():Cannot close Connection\n" + e.getMessage());
				}   
			}
		}
	}

	/**
	 * Retrieves panel data of the panel's user from the database.
	 * #
	 * #  @param panel2 this object will represent retrieved panel object.
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public void loadPanel(Panel2 panel2) throws PersistenceException {
		Connection connection =  null;
		PreparedStatement pstmt = null;
		ResultSet rs =  null;

		try {
			connection =  ConnectionPool2.getConnection();
			pstmt = connection.prepareStatement(PanelDB.selectPanelsByUserSql);
			// Only the user id already held by the passed object is used as the key; the fields
			// set below are then overwritten from the row that is found.
			pstmt.setLong(1, panel2.getUserId());

			rs = pstmt.executeQuery();

			// When the user has no panel, PersistenceException with code 3 is thrown; its message
			// shows whatever panel id the object held before the call.
			if (rs.next()) {
				long panelId;                                   //Set base attributes

				// Kept in a local so that the panelist count further down is fetched for the id
				// read from this row.
				panelId = rs.getLong(1);                 
				panel2.setPanelId(panelId);                 
				panel2.setUserId(rs.getLong(2));                 
				panel2.setName(rs.getString(3));                 
				panel2.setCreatedDate(rs.getLong(4));                 
				panel2.setModifiedDate(rs.getLong(5));                 
				// Any text other than "true", ignoring case, and also a null column value, reads
				// as false.
				panel2.setEnabled( (Boolean.valueOf(rs.getString(6))).booleanValue() );
				panel2.setStatus(rs.getInt(7));

				// Extra rows are only logged. Whichever row the database returns first wins, since
				// the select has no ORDER BY.
				if (rs.next()) {
					log.warn("PanelDB.load(): Multiple rows matching panel " + panel2.getPanelId() + " in db.");
				}   
				// Closed and nulled before the variables are reused, so the finally block closes
				// only what is still open if a later step fails.
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;

				// The SurveyId of the sign-up link is stored through setStartDate. updatePanel() writes
				// getStartDate() back as the SurveyId. Only the first link row is read, and with
				// none the start date is left as it was.
				pstmt = connection.prepareStatement(PanelDB.selectSignUpSurveyByPanelSql);
				pstmt.setLong(1, panel2.getPanelId());
				rs = pstmt.executeQuery();
				if (rs.next())
					panel2.setStartDate(rs.getLong(1));
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
			
				//Load categories
				loadPanelCategories(connection, panel2);
				
				// The count comes from PanelistDB for the panel id read from the row and is stored
				// through setAttributeCursor. It is read after the categories have been loaded.
				PanelistDB panelistDb = 	new PanelistDB();
				panel2.setAttributeCursor(panelistDb.getPanelistCount(panelId));
			} else {
				throw new PersistenceException(3,  "PanelDB.load(): Panel " + panel2.getPanelId() + " not found in DB.");
			}                         
		} catch (SQLException e) {
			// A PersistenceException raised inside the try, such as the not-found case or one from
			// loadPanelCategories, is not caught here and reaches the caller unchanged.
			throw new PersistenceException("PanelDB.load(): " + e.toString(), pstmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("PanelDB.load():Cannot close ResultSet\n" + e.getMessage());
				}
			}     
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.load():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.load():Cannot close Connection\n" + e.getMessage());
				} 
			}
		}
	}
	
	/**
	 * Gets a count of the number of panelists created for a panel.
	 */
	public int countPanelists(long panelId)
		throws PersistenceException
	{
		try {
			// Passes null as the first argument to DatabaseUtils.queryIntForId and returns the
			// integer it reads. An SQL error is rethrown with code 2 and the full stack trace in
			// the message.
			return DatabaseUtils.queryIntForId(null, countPanelistsByPanelSql, panelId);
		} catch (SQLException e) {
			throw new PersistenceException(2, "PanelDB.getPanelistCount(): panelId = " + panelId + ": " + Utilities.getStackTraceAsString(e));
		} 
	}

	/**
	 * Updates panel data in database. The categories and attributes of the panel are not updated in this method.
	 * #
	 * #  @param panel Object
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public void updatePanel(Panel2 panel) throws PersistenceException {
		Connection connection =  null;
		PreparedStatement pstmt = null;
		int c;
		PreparedStatement pstmt2 =  null;

		try {
			connection =  ConnectionPool2.getConnection();
			// Every column is rewritten from the object, CreatedDate included, so the object must
			// already hold the stored values of any field the caller does not mean to change.
			pstmt = connection.prepareStatement(PanelDB.updatePanelSql);
			pstmt.setLong(1, panel.getUserId());
			pstmt.setString(2, panel.getName());
			pstmt.setLong(3, panel.getCreatedDate());
			pstmt.setLong(4, panel.getModifiedDate());
			pstmt.setString(5, Boolean.toString(panel.isEnabled()));
			pstmt.setInt(6, panel.getStatus());
			pstmt.setLong(7, panel.getPanelId());

			c = pstmt.executeUpdate();

			// Zero or several updated rows are only logged; the sign-up steps below still run
			// either way.
			if (c < 1) {
				log.warn("PanelDB.update(): No rows for panel " + panel.getPanelId() + " have been updated.");
			} else if (c > 1) {
				log.warn("PanelDB.update(): multiple rows for panel " + panel.getPanelId() + " have been updated.");
			}
			pstmt.close();
			pstmt = null;

			// Clear the sign-up survey information and then reset it to
			// the current...
			// delete the old survey ID
			DatabaseUtils.updateForId(connection, deleteSignUpSurveyByPanelSql, panel.getPanelId());
			// also delete any unverified panelists
			DatabaseUtils.updateForId(connection, deleteUnverifiedPanelistsSql, panel.getPanelId());
			// The sign-up link and all unverified panelist rows of the panel are cleared on every
			// update, even when the sign-up survey has not changed. A start date of zero or less
			// leaves the panel with no link at all.
			if(panel.getStartDate() > 0) {
				// add new one
				pstmt2 = connection.prepareStatement(insertSignUpSurveySql);
				// Since every link row for the panel was deleted just above, this insert leaves
				// the panel with exactly one link, pointing at the survey id carried in the start
				// date.
				pstmt2.setLong(1, panel.getPanelId());
				pstmt2.setLong(2, panel.getStartDate());
				pstmt2.executeUpdate();
			}
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.update(): " + e.toString(), pstmt);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.update(): Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (pstmt2 != null) {
				try {
					pstmt2.close();
				} catch (Exception e) {
					log.warn("PanelDB.update(): Cannot close PreparedStatement\n" + e.getMessage());
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.update():Cannot close Connection\n" + e.getMessage());
				} 
			}
		}
	}

	/**
	 * Deletes a panel with its categories, attributes, attribute items and sign-up survey entries from the database.
	 * #
	 * #  @param panelId Id of deleted panel
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public void deletePanel(long panelId) throws PersistenceException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		PreparedStatement pstmt2 = null;

		try {
			connection = ConnectionPool2.getConnection();

			// get category ids 
			pstmt = connection.prepareStatement(PanelDB.selectCategoriesByPanelSql);
			pstmt.setLong(1, panelId);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				long categoryId = rs.getLong(1);

				// Get the panel attribute ids
				pstmt2 = connection.prepareStatement(PanelDB.selectAttributePositionsSql);
				// Only column 1, the attribute id, is read from this query; each id drives one
				// delete of that attribute's items.
				pstmt2.setLong(1, categoryId); 
				rs2 = pstmt2.executeQuery();

				// For each attribute id
				while (rs2.next()) {
					DatabaseUtils.updateForId(connection, PanelDB.deleteAttributeItemsSql, rs2.getLong(1));
				}
				// Closed inside the loop, so each category's statement is released before the next
				// one is prepared. The outer result set stays open while these deletes run on the
				// same connection.
				rs2.close();
				rs2 = null;
				pstmt2.close();
				pstmt2 = null;

				DatabaseUtils.updateForId(connection, PanelDB.deleteAttributesByCategorySql, categoryId);
				DatabaseUtils.updateForId(connection, PanelDB.deleteCategorySql, categoryId);
			}

			// Sign-up links are removed just before the panel row itself, after every category has
			// been cleared.
			DatabaseUtils.updateForId(connection, PanelDB.deleteSignUpSurveyByPanelSql, panelId);

			// Delete panel
			int c = DatabaseUtils.updateForId(connection, PanelDB.deletePanelSql, panelId);

			// A missing panel row is only logged. For an unknown panel id every step above affects
			// no rows, so the call completes without error.
			if (c < 1) {
				log.warn("PanelDB.delete(): No rows removed for panel " + panelId);
			} else if (c > 1) {
				log.warn("PanelDB.delete(): Multiple rows removed for panel " + panelId);
			}
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.delete(): " + e.toString(), pstmt);      
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("PanelDB.delete():Cannot close ResultSet\n" + e.getMessage());
				}
			}

			if (rs2 != null) {
				try {
					rs2.close();
				} catch (Exception e) {
					log.warn("PanelDB.delete():Cannot close ResultSet\n" + e.getMessage());
				}
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.delete():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}

			if (pstmt2 != null) {
				try {
					pstmt2.close();
				} catch (Exception e) {
					log.warn("PanelDB.delete():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.delete():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Inserts panel attribute to panel's category attribute. An id will be created for the attribute in this method if it has none.
	 * 
	 * @param pa Panel attribute illustrated by this object
	 * @param panelCategoryId Category this attribute belongs to
	 * @param position Attribute position in category
	 * @throws PersistenceException Error message describes the problem.
	 */
	public void insertPanelAttribute(PanelAttribute pa, long panelCategoryId, int position) throws PersistenceException {
		Connection connection = null;
		
		try {
			connection = ConnectionPool2.getConnection();
			// Delegates on a fresh pooled connection. insertAttributeRow moves the attributes at
			// or after position up by one before inserting, so an attribute can be placed in the
			// middle of a category. A PersistenceException from it passes through, because only
			// SQLException is caught here.
			insertAttributeRow(connection, pa, panelCategoryId, position);
		} catch (SQLException e) {
			throw new PersistenceException(2, 
				"PanelDB.insertPanelAttribute() SQLException: " + e.getMessage());
		} finally {
		    if (connection != null) {
		        try { connection.close(); } catch (Exception e) { log.warn( "PanelDB.insertPanelAttribute():Cannot close Connection\n" + e.getMessage() ); }
		    }  
		}
	}

	/**
	 * Updates the name and position of a panel category in the database. The attributes are not updated in this method.
	 * #
	 * #  @param group illustrating object of this method
	 * #  @param position position of the group
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public void updateCategory(PanelAttributeGroup group, int position) throws PersistenceException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		int c;
		
		try {
			connection = ConnectionPool2.getConnection();
			// Writes the given position as it is and shifts no neighbours, so the caller must keep
			// the positions within the panel dense and unique; movePanelCategory is the method
			// that reorders neighbours.
			pstmt = connection.prepareStatement(PanelDB.updateCategorySql);
			pstmt.setString(1, group.getName());
			pstmt.setInt(2, position);
			pstmt.setLong(3, group.getId());

			c = pstmt.executeUpdate();
		
			if (c < 1) {
				log.warn("PanelDB.update(): No rows for category " + group.getId() + " have been updated.");
			} else if (c > 1) {
				log.warn("PanelDB.update(): multiple rows for category " + group.getId() + " have been updated.");
			}
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.update(): " + e.toString(), pstmt);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.update(): Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.update():Cannot close Connection\n" + e.getMessage());
				} 
			}
		}
	}

	/**
	 * Moves a panel attribute group from one group index position to another.
	 */
	public void movePanelCategory(Panel2 panel, int fromIndex, int toIndex)
		throws PersistenceException
	{
		Connection connection = null;
		PreparedStatement pstmt = null;
		// The ConfigFlags from SystemGlobals decide between the plain shift and the
		// negate-and-reflect path.
		ConfigFlags errorReporter = SystemGlobals.getErrorReporter();
		
		long panelId = panel.getPanelId();
		
		try {
			connection = ConnectionPool2.getConnection();
			
			// Park the moved category at a temporary position
			pstmt = connection.prepareStatement(parkCategorySql);
			// Positions here are category indexes within the panel; the park statement matches on
			// position and panel id, not on category id.
			pstmt.setInt(1, fromIndex);
			pstmt.setLong(2, panelId);
			int c = pstmt.executeUpdate();
			
			// No match at fromIndex is only logged. The shifts still run, and the place step then
			// finds no parked row and logs again.
			if (c < 1)
				log.warn("PanelDB.movePanelCategory(): No rows have been updated for category " + fromIndex + ", survey " + panelId);
			else if (c > 1)
				log.warn("PanelDB.movePanelCategory(): multiple rows updated for category " + fromIndex + ", survey " + panelId);
			// Closed without being nulled; both branches below assign a new statement to the
			// variable before it is used again.
			pstmt.close();
			
			// First shift the section down if we're moving down or up if we're move up,
			// and then set the selected one.  One or the other the first two updates will
			// be skipped.
			
			if ( fromIndex < toIndex) {
				
				// Moving array elements down
				
				if ( errorReporter.isMySql() || errorReporter.isMySqlCompatible() ) {
					
					// MySQL way:  negate the range, then negate it back decremented
					
					PreparedStatement negateStmt = connection.prepareStatement(negateCategoriesRangeSql);
					// Bound as (from, to] on the positive side. After the park step the row at
					// from is no longer in this range, so only the rows after it move. Traced with
					// from=1, to=3 over positions 0 to 4: the panel now holds 0, -2, -3 and 4,
					// with the moved row at Integer.MIN_VALUE.
					negateStmt.setInt(1, fromIndex);
					negateStmt.setInt(2, toIndex);
					negateStmt.setLong(3, panelId);
					negateStmt.executeUpdate();
					negateStmt.close();
					
					pstmt = connection.prepareStatement(reflectCategoriesDownRangeSql);
				}			
				else pstmt = connection.prepareStatement(shiftCategoriesDownRangeSql);

				// Both variants bind from and then to. On MySQL the reflect turns -2 and -3 into 1
				// and 2; on other databases the shift moves 2 and 3 straight to 1 and 2. Either
				// way slot 3 is left free for the place step.
				pstmt.setInt(1, fromIndex);
				pstmt.setInt(2, toIndex);
				pstmt.setLong(3, panelId);
				pstmt.executeUpdate();
			} else {
				
				// Moving array elements up
				
				if ( errorReporter.isMySql() || errorReporter.isMySqlCompatible() ) {
					// Equal indexes also take this branch. The range [to, from) is then empty, so
					// nothing shifts and the parked row is put back where it was.
					PreparedStatement negateStmt = connection.prepareStatement(negateCategoriesRangeUpSql);
					negateStmt.setInt(1, toIndex);
					negateStmt.setInt(2, fromIndex);
					negateStmt.setLong(3, panelId);
					negateStmt.executeUpdate();
					negateStmt.close();
					pstmt = connection.prepareStatement(reflectCategoriesUpRangeSql);
				} else
					pstmt = connection.prepareStatement(shiftCategoriesUpRangeSql);

				// Bound with to before from, which gives [to, from) for the plain shift and
				// (-from, -to] for the reflect. Traced with from=3, to=1: the rows at 1 and 2 end
				// at 2 and 3, which frees slot 1.
				pstmt.setInt(1, toIndex);
				pstmt.setInt(2, fromIndex);
				pstmt.setLong(3, panelId);
				pstmt.executeUpdate();
			}
			
			pstmt.close();
			pstmt = null;
			
			// The parked row takes the target slot that the shift has just emptied, which
			// completes the move.
			pstmt = connection.prepareStatement(placeCategorySql);
			pstmt.setInt(1, toIndex);
			pstmt.setLong(2, panelId);
			
			int c2 = pstmt.executeUpdate();
			if (c2 < 1)
				log.warn("PanelDB.movePanelCategory(): No rows updated for category index " + toIndex + ", panel " + panelId);
			else if (c2 > 1)
				log.warn("PanelDB.movePanelCategory(): multiple rows updated for category index " + toIndex + ", panel " + panelId);
			
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.movePanelCategory(): " + e.toString(), pstmt);
		} finally {
			if(pstmt != null) {
				try { pstmt.close(); } 
				catch(Exception e) { log.warn("PanelDB.movePanelCategory(): Cannot close PreparedStatement\n" + e.getMessage()); }
			}
			if (connection != null) {
				try { connection.close(); } 
				catch(Exception e) { log.warn("PanelDB.movePanelCategory():Cannot close Connection\n" + e.getMessage()); }
			}
		}
	}
	
	/**
	 * Moves a panel attribute from one group index position to another.
	 * 
	 * @param group PanelAttributeGroup
	 * @param fromIndex Original index position
	 * @param toIndex   New index position
	 * @throws PersistenceException Error message describes the problem.
	 */
	public void movePanelAttribute(PanelAttributeGroup group, int fromIndex, int toIndex) throws PersistenceException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		ConfigFlags errorReporter = SystemGlobals.getErrorReporter();
		
		// Runs the same park, shift and place sequence as movePanelCategory, scoped by the group's
		// category id instead of the panel id.
		long categoryId = group.getId();
		
		try {
			connection = ConnectionPool2.getConnection();
			
			// Park the moved attribute at a temporary position
			pstmt = connection.prepareStatement(parkAttributeSql);
			// fromIndex is an attribute position within the category; the parked attribute is
			// found by that position and the category id, not by its own id.
			pstmt.setInt(1, fromIndex);
			pstmt.setLong(2, categoryId);
			int c = pstmt.executeUpdate();
			// No attribute at fromIndex is only logged; the later place step then finds no parked
			// row and logs as well.
			if (c < 1)
				log.warn("PanelDB.movePanelAttribute(): No rows have been updated for attribute " + fromIndex + ", survey " + categoryId);
			else if (c > 1)
				log.warn("PanelDB.movePanelAttribute(): multiple rows updated for attribute " + fromIndex + ", survey " + categoryId);
			pstmt.close();
			
			// First shift the section down if we're moving down or up if we're move up,
			// and then set the selected one.  One or the other the first two updates will
			// be skipped.
			
			if ( fromIndex < toIndex) {
				
				// Moving array elements down
				
				if ( errorReporter.isMySql() || errorReporter.isMySqlCompatible() ) {
					
					// MySQL way:  negate the range, then negate it back decremented
					
					PreparedStatement negateStmt = connection.prepareStatement(negateAttributesRangeSql);
					// Negates (from, to] so the reflect below can bring those attributes back one
					// lower without colliding with a live position.
					negateStmt.setInt(1, fromIndex);
					negateStmt.setInt(2, toIndex);
					negateStmt.setLong(3, categoryId);
					negateStmt.executeUpdate();
					negateStmt.close();
					pstmt = connection.prepareStatement(reflectAttributesDownRangeSql);
				} else {
					pstmt = connection.prepareStatement(shiftAttributesDownRangeSql);
				}
					
				// From before to in both variants. With from=0 and to=2, the attributes at 1 and 2
				// end at 0 and 1, and slot 2 is left for the parked row.
				pstmt.setInt(1, fromIndex);
				pstmt.setInt(2, toIndex);
				pstmt.setLong(3, categoryId);

				pstmt.executeUpdate();
			} else {
				
				// Moving array elements up
				
				if ( errorReporter.isMySql() || errorReporter.isMySqlCompatible() ) {
					PreparedStatement negateStmt = connection.prepareStatement(negateAttributesRangeUpSql);
					// Negates [to, from) for a move up; equal indexes give an empty range and the
					// attribute is put back in place.
					negateStmt.setInt(1, toIndex);
					negateStmt.setInt(2, fromIndex);
					negateStmt.setLong(3, categoryId);
					negateStmt.executeUpdate();
					negateStmt.close();
					pstmt = connection.prepareStatement(reflectAttributesUpRangeSql);
				} else
					pstmt = connection.prepareStatement(shiftAttributesUpRangeSql);

				// To before from. With from=2 and to=0, the attributes at 0 and 1 move to 1 and 2,
				// and slot 0 opens up for the parked row.
				pstmt.setInt(1, toIndex);
				pstmt.setInt(2, fromIndex);
				pstmt.setLong(3, categoryId);
				pstmt.executeUpdate();
			}
			
			pstmt.close();
			// The attribute parked at Integer.MIN_VALUE in this category receives toIndex.
			pstmt = connection.prepareStatement(placeAttributeSql);
			pstmt.setInt(1, toIndex);
			pstmt.setLong(2, categoryId);
			
			int c2 = pstmt.executeUpdate();
			if (c2 < 1)
				log.warn("PanelDB.movePanelAttribute(): No rows updated for attribute index " + toIndex + ", category " + categoryId);
			else if (c2 > 1)
				log.warn("PanelDB.movePanelAttribute(): multiple rows updated for attribute index " + toIndex + ", category " + categoryId);
			
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.movePanelAttribute(): " + e.toString(), pstmt);
		} finally {
			if(pstmt != null) {
				try { pstmt.close(); } 
				catch(Exception e) { log.warn("PanelDB.movePanelAttribute(): Cannot close PreparedStatement\n" + e.getMessage()); }
			}
			if (connection != null) {
				try { connection.close(); } 
				catch(Exception e) { log.warn("PanelDB.movePanelAttribute():Cannot close Connection\n" + e.getMessage()); }
			}
		}
	}

	/**
	 * Inserts panel category to panel. An id will be created for the group in this method and its old id (if there was any), will be replaced. The attributes are not created in this method.
	 * #
	 * #  @param panelId Id of panel
	 * #  @param group this object will represent saved panel category
	 * #  @param position of category
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public void insertCategory(long panelId, PanelAttributeGroup group, int position)
		throws PersistenceException
	{
		Connection connection = null;
		PreparedStatement pstmt = null;
		ConfigFlags errorReporter = SystemGlobals.getErrorReporter();

		try {
			connection = ConnectionPool2.getConnection();

			// Room is made first: positions at or above the target move up by one, using negate
			// then reflect on MySQL. With categories at 0 to 2 and position 1, the former 1 and 2
			// end at 2 and 3.
			if ( errorReporter.isMySql() || errorReporter.isMySqlCompatible() ) {
				PreparedStatement negateStmt = connection.prepareStatement(negateCategoriesFromSql);
				negateStmt.setInt(1, position);
				negateStmt.setLong(2, panelId);
				negateStmt.executeUpdate();
				negateStmt.close();
				pstmt = connection.prepareStatement(reflectCategoriesUpFromSql);				
			} else {
				pstmt = connection.prepareStatement(shiftCategoriesUpFromSql);				
			}
			
			pstmt.setInt(1, position);
			pstmt.setLong(2, panelId);
			pstmt.executeUpdate();
			pstmt.close();
			
			// Any id the group held before is discarded. A new id is drawn after the shift and set
			// on the group before the insert, so callers such as createPanel can key the group's
			// attributes by it.
			group.setId( SequenceManager.nextId( 62 ) );
			
			pstmt = connection.prepareStatement(PanelDB.insertCategorySql);
			pstmt.setLong(1, group.getId());
			pstmt.setLong(2, panelId);
			pstmt.setString(3, group.getName());
			// The new row takes the slot freed above. A position past the last category simply
			// appends, because no row is shifted.
			pstmt.setInt(4, position);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.insertCategory(): "+ panelId + " " + e.toString(), pstmt);      
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.insertCategory(): Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.insertCategory():Cannot close Connection\n" + e.getMessage());
				} 
			}
		}

	}
	
	/**
	 * Deletes panel category from database.
	 * #
	 * #  @param panelCategoryId Id of category
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public void deleteCategory(long panelId, long panelCategoryId, int position) throws PersistenceException {
		// Ids of zero or below are rejected with code 2 before any connection is taken.
		if (panelCategoryId <= 0) {
			PersistenceException e = new PersistenceException(2, "panelCategoryId can't be 0 or less.");
			e.addMethodCallTrace("PanelDB.deletePanelCategory()");
			throw e;
		}

		ConfigFlags errorReporter = SystemGlobals.getErrorReporter();
		Connection connection = null;
		PreparedStatement pstmt = null;
		
		try {
			connection = ConnectionPool2.getConnection();
			
			// Only the category row is deleted by this method. The position argument is not
			// checked against the deleted row, so it must be that category's own position for the
			// gap to close at the right place.
			DatabaseUtils.updateForId(connection, deleteCategorySql, panelCategoryId);
			
			// Traced with position 1 and the remaining categories at 0, 2 and 3: 2 and 3 are
			// negated to -2 and -3 and then reflected to 1 and 2. The plain path subtracts one
			// from both directly.
			if ( errorReporter.isMySql() || errorReporter.isMySqlCompatible() ) {
				PreparedStatement negateStmt = connection.prepareStatement(negateCategoriesAfterSql);
				negateStmt.setInt(1, position);
				negateStmt.setLong(2, panelId);
				negateStmt.executeUpdate();
				negateStmt.close();
				pstmt = connection.prepareStatement(reflectCategoriesDownAfterSql);				
			} else {
				pstmt = connection.prepareStatement(shiftCategoriesDownAfterSql);				
			}
			
			pstmt.setInt(1, position); 
			pstmt.setLong(2, panelId);
			pstmt.executeUpdate();

		} catch (SQLException e) {
			PersistenceException ex = new PersistenceException(2, "Could not delete panel category " + panelCategoryId + ". " + e.getMessage());
			ex.addMethodCallTrace("PanelDB.deleteCategory()");
			throw ex;
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.deleteCategory(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.deleteCategory(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Deletes panel attribute from database.
	 * #
	 * #  @param categoryId Id of the category the attribute belongs to
	 * #  @param panelAttributeId Id of panel attribute to be deleted
	 * #  @param position Position of the attribute in its category
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public void deletePanelAttribute(long categoryId, long panelAttributeId, int position) throws PersistenceException {
		// Ids of zero or below are rejected with code 2 before any connection is taken.
		if (panelAttributeId <= 0) {
			PersistenceException e = new PersistenceException(2, "panelAttributeId can't be 0 or less.");
			e.addMethodCallTrace("PanelDB.deletePanelAttribute()");
			throw e;
		}

		ConfigFlags errorReporter = SystemGlobals.getErrorReporter();
		Connection connection = null;
		PreparedStatement pstmt = null;
		
		try {
			connection = ConnectionPool2.getConnection();
			
			// Items are removed before the attribute row they belong to. After that, the
			// attributes behind the deleted one shift down to close the gap at position.
			DatabaseUtils.updateForId(connection, deleteAttributeItemsSql, panelAttributeId); 
			DatabaseUtils.updateForId(connection, deleteAttributeSql, panelAttributeId); 
			
			// Same negate-and-reflect pattern as deleteCategory, applied to the attribute
			// positions of the given category.
			if ( errorReporter.isMySql() || errorReporter.isMySqlCompatible() ) {
				PreparedStatement negateStmt = connection.prepareStatement(negateAttributesAfterSql);
				negateStmt.setInt(1, position);
				negateStmt.setLong(2, categoryId);
				negateStmt.executeUpdate();
				negateStmt.close();
				pstmt = connection.prepareStatement(reflectAttributesDownAfterSql);				
			} else {
				pstmt = connection.prepareStatement(shiftAttributesDownAfterSql);				
			}
			
			pstmt.setInt(1, position);
			pstmt.setLong(2, categoryId);
			pstmt.executeUpdate();

		} catch (SQLException e) {
			PersistenceException ex = new PersistenceException(2, "Could not delete panel attribute (id " +panelAttributeId + ", pos " + position + "): " + e.getMessage());
			ex.addMethodCallTrace("PanelDB.deletePanelAttribute()");
			throw ex;
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.deletePanelAttribute(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.deletePanelAttribute(): Cannot close Connection\n: " + e.getMessage());
				}
			}
		}

	}
	
	/**
	 * Deletes sign up survey with given surveyId  from database. Panels that used this survey as sign up survey will continue to exist.
	 * #
	 * #  @param surveyId Id of survey
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	public void deleteSignUpSurveyBySurvey(long surveyId) throws PersistenceException {
	    Connection connection = null;

	    try {
	        connection = ConnectionPool2.getConnection();
	        // Removes every link row pointing at the survey, whichever panel holds it. The panels
	        // themselves keep all their other data.
	        DatabaseUtils.updateForId(connection, PanelDB.deleteSignUpSurveyBySurveySql, surveyId);
	    } catch (SQLException e) {
	        throw new PersistenceException(2, "PanelDB.deleteSignUpSurvey(): " + e.toString());
	    } finally {
	        if (connection != null) {
	            try {
	                connection.close();
	            } catch (Exception e) {
	                log.warn( "PanelDB.deleteSignUpSurvey(): Cannot close Connection\n" + e.getMessage() ); 
	            }
	        }
	    }
	}

	/**
	 * Loads the latest panel mappings from the database. The mapping is simply panelID
	 * and userID for each panel.
	 * 
	 * @return LongKeyMap
	 * @throws PersistenceException Error message describes the problem.
	 */
	public LongKeyMap loadPanelMapping() throws PersistenceException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Stays empty when the table has no rows.
		LongKeyMap panelMap = new LongKeyMap();

		try {
			connection = ConnectionPool2.getConnection();

			pstmt = connection.prepareStatement(PanelDB.selectPanelMappingSql);

			rs = pstmt.executeQuery();

			// Populate the collection of long keys to long values as mappings
			while (rs.next()) {
				// The key is the panel id and the value is the owning user id, boxed as a Long.
				panelMap.put(rs.getLong(1), new Long(rs.getLong(2)));               
			}    
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.loadPanelMapping(): " + e.toString(), pstmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("PanelDB.loadPanelMapping():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.loadPanelMapping():Cannot close PreparedStatement\n" + e.getMessage());
				}    
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log.warn("PanelDB.loadPanelMapping():Cannot close Connection\n" + e.getMessage());
				}   
			}
		}

		return panelMap;
	}
	
	/**
	 * Returns the SurveyId of every sign-up link in the table across all panels, in the order the
	 * select returns them. A survey linked to several panels appears once per link, and an empty
	 * table yields an empty array.
	 */
	public long[] loadSignUpSurveyIds()
		throws PersistenceException
	{
		Connection connection = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		long signUpSurveyIds[] = null;

		try {     
			connection = ConnectionPool2.getConnection();
			pstmt = connection.prepareStatement(countSignUpSurveysSql);
			rs = pstmt.executeQuery();

			if ( rs.next() ) {
				// The array is sized from the count taken just before the select, so the rows must
				// not change between the two queries. If no count row came back, the array stays
				// null.
				signUpSurveyIds = new long[rs.getInt(1)];
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			pstmt2 = connection.prepareStatement(selectSignUpSurveyIdsSql);
			rs2 = pstmt2.executeQuery();

			int i = 0;
			while (rs2.next()) {              
				// Fills the array in row order; the index only grows, and by the end it equals the
				// number of rows the select returned.
				signUpSurveyIds[i++] = rs2.getLong(1);
			}

			rs2.close();
			rs2 = null;
			pstmt2.close();
			pstmt2 = null;	
		} catch (SQLException e) {
			throw new PersistenceException( "PanelDB.loadSignUpSurveyIds(): " + e.toString(), pstmt);
		} finally {
			if (rs != null) { 
				try { 
					rs.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadSignUpSurveyIds():Cannot close ResultSet\n" + e.getMessage());
				} 
			}
			if (rs2 != null) { 
				try { 
					rs2.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadSignUpSurveyIds():Cannot close ResultSet\n" + e.getMessage());
				} 
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadSignUpSurveyIds():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (pstmt2 != null){
				try { 
					pstmt2.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadSignUpSurveyIds():Cannot close PreparedStatement\n" + e.getMessage());
				} 
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadSignUpSurveyIds():Cannot close Connection\n" + e.getMessage());
				} 
			}
		}      
		return signUpSurveyIds;
	}
	
	//**********************************************************************
	// Private methods
	//**********************************************************************
	
	/**
	 * Loads categories and attributes of a given panel to the panel object.
	 * #
	 * #  @param connection connection with database
	 * #  @param panel
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	private void loadPanelCategories(Connection connection, Panel2 panel)
		throws PersistenceException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			// The connection argument is replaced by a new pooled connection, which this method
			// closes in finally; the connection passed by the caller is neither used nor closed
			// here.
			connection = ConnectionPool2.getConnection();
			
			// First get the number of categories for this panel.
			int attributeCount = 0;
			
			pstmt = connection.prepareStatement(countCategoriesByPanelSql);
			pstmt.setLong(1, panel.getPanelId());
			rs = pstmt.executeQuery();
			
			if ( rs.next() ) {
				// Holds the number of categories of the panel, despite the variable's name.
				attributeCount = rs.getInt(1);
			}
			
			// A panel with no categories returns before the select, and the finally block closes
			// the count statement and the connection.
			if ( 0 == attributeCount ) return;
			
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			// Retrieve the categories.
			pstmt = connection.prepareStatement(selectCategoriesByPanelSql);
			pstmt.setLong(1, panel.getPanelId());

			rs = pstmt.executeQuery();
			
			// Each category is stored at the index given by its PanelCategoryPosition, so the
			// stored positions must be exactly 0 to count-1. A position outside that range throws
			// ArrayIndexOutOfBoundsException, and a missing position leaves a null slot.
			PanelAttributeGroup[] attributeGroups = new PanelAttributeGroup[attributeCount];
			
			while (rs.next()) {
				PanelAttributeGroup psg = new PanelAttributeGroup();
				psg.setId	(rs.getLong(1));
				psg.setName ( rs.getString(2));
				// Column 3 is used only as the array index; it is not kept on the group object.
				attributeGroups[rs.getInt(3)] = psg;
			}
			
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			// Load the attributes
			for (int i = 0; i < attributeGroups.length; i++) {
				// Each group gets its attributes loaded on this method's connection and is then
				// added to the panel, in position order.
				PanelAttributeGroup psg = attributeGroups[i];
				loadPanelAttributes(connection, psg);
				panel.addGroup(psg);
			}
		} catch (SQLException e) {
			throw new PersistenceException( "PanelDB.load(): " + e.toString(), pstmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadPanelCategories():Cannot close ResultSet\n" + e.getMessage());
				} 
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadPanelCategories():Cannot close PreparedStatement\n" + e.getMessage());
				} 
			}
			
			if (connection != null) { 
				try { 
					connection.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadPanelCategories():Cannot close Connection\n" + e.getMessage());
				} 
			}
		}
	}

	/**
	 * Loads attributes of a given panel category to the category object.
	 * #
	 * #  @param connection connection with database
	 * #  @param group category to which the attributes are loaded
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	private void loadPanelAttributes(Connection connection, PanelAttributeGroup group)
		throws PersistenceException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// First get the number of attributes
			int attributeCount = 0;
			 
			// Works on the connection passed in and leaves it open; only its own statements and
			// result sets are closed.
			pstmt = connection.prepareStatement(countAttributesByCategorySql);
			pstmt.setLong(1, group.getId());
			rs = pstmt.executeQuery();
			
			if ( rs.next() ) {
				attributeCount = rs.getInt(1);
			}
			
			// With no attributes the method returns and leaves the group unchanged.
			if ( 0 == attributeCount ) return;
			
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			// Retrieve the attributes.
			pstmt = connection.prepareStatement(selectAttributesByCategorySql);
			pstmt.setLong( 1, group.getId() );
			rs = pstmt.executeQuery();
			// The same dense-position rule applies as for categories: each attribute goes to the
			// slot named by its PanelAttributePosition, which must lie between 0 and count-1.
			PanelAttribute a[] = new PanelAttribute[attributeCount];
			
			while (rs.next()) {
				PanelAttribute pa = new PanelAttribute();
				pa.setAttributeId(rs.getLong(1));
				pa.setName(rs.getString(2));
				pa.setLabel(rs.getString(3));
				pa.setType(rs.getInt(4));
				pa.setSelectionMode(rs.getInt(5));
				pa.setSelectionType(rs.getInt(6));
				pa.setDatePattern(rs.getString(7));
				
				int idx = rs.getInt(8);
				a[idx] = pa;
				// The stored position is also kept on the attribute as its sort order.
				pa.setSortOrder(idx);
				
				// The flags are stored as 1 or 0, and any other stored value reads as false.
				pa.setDisabledForPanelist( rs.getInt(9) == 1 );
				pa.setHiddenForPanelist( rs.getInt(10) == 1 );
				pa.setDependsOnAttributeId( rs.getInt (11) );
				pa.setRequired( rs.getInt(12) == 1 );
				pa.setImageUrl( rs.getString(13));
			}
			
			// Load the selection items and add the attributes to the group.
			for (int i = 0; i < a.length; i++) {
				PanelAttribute pa = a[i];
				// Selection items are loaded only for attributes of type 2, matching
				// insertAttributeRow, which writes items only for that type.
				if (pa.getType() == 2) {
					loadAttributeItems(connection, pa);
				}
				// Attributes are added in position order, after any items have been attached.
				group.addAttribute(pa);
			}
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.loadPanelAttributes(): " + e.toString(), pstmt);
		} finally {      
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadPanelAttributes():Cannot close ResultSet\n" + e.getMessage());
				} 
			}
			if (pstmt != null) { 
				try { 
					pstmt.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadPanelAttributes():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Loads selection items of a given panel attribute to the attribute object.
	 * #
	 * #  @param connection connection with database
	 * #  @param pa attribute to which the items are loaded
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	private void loadAttributeItems(Connection connection, PanelAttribute pa)
		throws PersistenceException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			// First get the number of items
			int itemCount = 0;
			 
			// Runs on the caller's connection, like loadPanelAttributes, and closes only its own
			// statements.
			pstmt = connection.prepareStatement(countAttributeItemsByAttributeSql);
			pstmt.setLong(1, pa.getAttributeId());
			rs = pstmt.executeQuery();
			
			if ( rs.next() ) {
				itemCount = rs.getInt(1);
			}
			
			// An attribute with no stored items returns with its selection list untouched.
			if ( 0 == itemCount ) return;
			
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			// Retrieve the items.
			pstmt = connection.prepareStatement(selectAttributeItemsSql);
			pstmt.setLong(1, pa.getAttributeId());
			rs = pstmt.executeQuery();
			// Items are placed by their stored position, which insertAttributeItems writes as the
			// list index, so the positions must run densely from 0 to count-1.
			PanelAttributeSelectionItem [] items = new PanelAttributeSelectionItem[itemCount];
			
			while (rs.next()) {
				PanelAttributeSelectionItem a = new PanelAttributeSelectionItem();
				a.setName	(rs.getString (2));
				a.setValue	(rs.getString (3));
				a.setImageUrl( rs.getString(5) );
				items[rs.getInt(4)] = a;
			}
			
			// Now add all the items.
			for (int i = 0; i < items.length; i++) {
				// Items are added in position order, which restores the list order that
				// insertAttributeItems saved.
				pa.addSelectionItem(items[i]);
			}
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB.loadPanelAttributeItems(): " + e.toString(), pstmt);
		} finally {      
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadPanelAttributeItems():Cannot close ResultSet\n" + e.getMessage());
				} 
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) { 
					log.warn("PanelDB.loadPanelAttributeItems():Cannot close PreparedStatement\n" + e.getMessage());
				} 
			}
		}
	}

	/**
	 * Saves panel attributes to database, replacing the existing attributes of the category. 
	 * #
	 * #  @param group Panel attribute group to be saved
	 * #  @exception PersistenceException Error message describes the problem.
	 */
	private void storePanelAttributes(PanelAttributeGroup group)
		throws PersistenceException
	{
		// A null group fails with code 2 before any database work is done.
		if (group == null)
			throw new PersistenceException(2, "PanelistDB.createPanelist(): panelist is null");

		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			connection = ConnectionPool2.getConnection();

			//Delete existing attributes
			pstmt = connection.prepareStatement(selectAttributePositionsSql);
			// The category is cleared first: the items of each current attribute, found by the ids
			// in column 1, are deleted, and then all of its attribute rows.
			pstmt.setLong(1, group.getId());
			rs = pstmt.executeQuery();

			// For each attribute id
			while (rs.next()) {
				DatabaseUtils.updateForId(connection, PanelDB.deleteAttributeItemsSql, rs.getLong(1));
			}

			DatabaseUtils.updateForId(connection, PanelDB.deleteAttributesByCategorySql, group.getId());
			// All attributes on the group object are written again from scratch, at positions 0 to
			// size-1.
			int size = group.getAttributeCount();

			for (int i = 0; i < size; i++) {
				PanelAttribute pa = group.getAttribute(i);
				// Resetting the id to -1 makes insertAttributeRow draw a fresh id, so no saved
				// attribute reuses the id of a row just deleted. The object's own id changes as a
				// side effect.
				pa.setAttributeId(-1);
				// Inserts go into an emptied category at 0, 1, 2 and so on, so the shift step in
				// insertAttributeRow finds nothing to move.
				insertAttributeRow(connection, pa, group.getId(), i);
			}                    
		} catch (SQLException e) {
			throw new PersistenceException(2, 
				"PanelDB.storePanelAttribute() SQLException: " + e.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("PanelDB.storePanelAttributes():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					log.warn("PanelDB.storePanelAttributes():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
		    if (connection != null) {
		        try 
				{ 
					connection.close(); 
				} 
				catch (Exception e) 
				{ 
					log.warn( "PanelDB.storePanelAttributes():Cannot close Connection\n" + e.getMessage() );
				}
		    }
		}
	}
	
	/** 
	 *  Inserts panel attribute to panel attribute position category.
	 * 	#
	 * 	@param connection
	 * 	@param pa Object that illustrates saved panel attribute
	 * 	@param categoryId Id of category
	 * 	@param position Position of the panel's attribute in category
	* 	@exception PersistenceException Error message describes the problem in database operations.
	 */
	private void insertAttributeRow(Connection connection, PanelAttribute pa, long categoryId, int position) 
		throws PersistenceException
	{
		PreparedStatement	pstmt = null;
		// Uses the caller's connection and leaves it open; only its own statements are closed.
		ConfigFlags			errorReporter = SystemGlobals.getErrorReporter();

		try 
		{
			// Shift up the following attributes (negating them first where necessary to prevent key violations)
			if ( errorReporter.isMySql() || errorReporter.isMySqlCompatible() )
			{
				PreparedStatement negatePstmt = connection.prepareStatement(negateAttributesFromSql);
				negatePstmt.setInt(1, position);
				negatePstmt.setLong(2, categoryId);
				negatePstmt.executeUpdate();
				negatePstmt.close();
				pstmt = connection.prepareStatement(reflectAttributesUpFromSql);
				
				
			}
			else pstmt = connection.prepareStatement(shiftAttributesUpFromSql);
				
			// Traced on MySQL with attributes at 0 to 2 and position 1: the rows at 1 and 2 become
			// -1 and -2, then 2 and 3, which leaves slot 1 free. Other databases move them up by
			// one directly.
			pstmt.setInt(1, position);
			pstmt.setLong(2, categoryId);
			pstmt.executeUpdate();
			pstmt.close();
			
			pstmt = connection.prepareStatement(PanelDB.insertAttributeSql);
			// A positive id on the object is kept as it is; only an id of zero or less draws a new
			// one from SequenceManager on the same connection. storePanelAttributes always forces
			// a new id.
			long id = pa.getAttributeId();

			if (id <= 0) {
				id = SequenceManager.nextIdWithConnection(connection, 63);
			}

			// Set on the object before the insert, so that insertAttributeItems keys the items by
			// the same id.
			pa.setAttributeId(id);

			pstmt.setLong(1, id);
			pstmt.setLong(2, categoryId);
			pstmt.setString(3, pa.getName());
			pstmt.setString(4, pa.getLabel());
			pstmt.setInt(5, pa.getType());
			pstmt.setInt(6, pa.getSelectionMode());
			pstmt.setInt(7, pa.getSelectionType());
			pstmt.setString(8, pa.getDatePattern());
			// The position comes from the argument, the same value the shift above made room for.
			pstmt.setInt(9, position);
			pstmt.setInt(10, pa.isDisabledForPanelist() ? 1 : 0 );
			pstmt.setInt(11, pa.isHiddenForPanelist() ? 1 : 0 );
			pstmt.setInt(12, pa.getDependsOnAttributeId() );
			pstmt.setInt(13, pa.isRequired() ? 1 : 0 );
			pstmt.setString(14, pa.getImageUrl() );

			// A row count other than one throws, and in that case no items are written.
			if (pstmt.executeUpdate() != 1) {
				throw new PersistenceException(2, "PanelDB.insertPanelAttribute(): No row added for panel attribute " + pa.getName() + "(id: " + pa.getAttributeId() + ")");
			}

			pstmt.close();

			pstmt = null;

			// Items are written only for attributes of type 2, the same type loadPanelAttributes
			// reads items for.
			if (pa.getType() == 2) {
				insertAttributeItems(connection, pa);
			}
		} catch (SQLException e) {
			throw new PersistenceException("PanelDB().insertPanelAttribute(): " + e.toString(), pstmt);
		} finally {
			if(pstmt != null) {
				try { pstmt.close(); }
				catch(Exception e) { log.warn("PanelDB().insertPanelAttribute(): Cannot close PreparedStatement\n" + e.getMessage()); }
			}
		}
	}


	/**
	 * 	Inserts panel attribute items to panel attribute.
	 * 	#
	 * 	@param connection
	 * 	@param pa Attribute that items are to be saved
	* 	@exception PersistenceException Error message describes the problem in database operations.
	 */
	private void insertAttributeItems(Connection connection, PanelAttribute pa) 
		throws PersistenceException
	{
		PreparedStatement pstmt = null;

		try {
			// A count of zero or less returns without writing anything.
			int items = pa.getSelectionItemCount();

			if (items <= 0) {
				return;
			}

			for (int i = 0; i < items; i++) {
				PanelAttributeSelectionItem psi = pa.getSelectionItem(i);

				// A new statement is prepared for each item and closed after it, so at most one is
				// open when an exception leaves the loop.
				pstmt = connection.prepareStatement(PanelDB.insertAttributeItemSql);
				// Each item gets its own id from SequenceManager on the same connection. Its
				// position is the list index i, which loadAttributeItems later uses as the array
				// slot.
				pstmt.setLong(1, SequenceManager.nextIdWithConnection(connection, 64));
				pstmt.setLong(2, pa.getAttributeId());
				pstmt.setString(3, psi.getName());
				pstmt.setString(4, psi.getValue());
				pstmt.setInt(5, i);
				pstmt.setString(6, psi.getImageUrl() );

				// A row count other than one stops the remaining items; the items already inserted
				// stay in the table.
				if (pstmt.executeUpdate() != 1) {
					throw new PersistenceException(2, "PanelDB.insertPanelAttributeItems(): No row added for panel attribute item " + psi.getName() + " , attribute name " + pa.getName() + " ( id: " + pa.getAttributeId() + " ) item position " + i);
				}

				pstmt.close();
				pstmt = null;
			}                            
		}
		catch (SQLException e) {
			throw new PersistenceException("insertPanelAttributeItems: " + e.toString(), pstmt);
		}
		finally {
			if(pstmt != null) {
				try { pstmt.close(); }
				catch(Exception e) { log.warn("insertPanelAttributeItems: Cannot close PreparedStatement\n" + e.getMessage()); }
			}
	  	}
	}
}
