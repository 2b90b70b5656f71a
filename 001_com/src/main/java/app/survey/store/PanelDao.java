/*
 * Stores survey panels and their nested structure in the database through JDBC prepared
 * statements: a panel row, its ordered categories, each category's ordered attributes, and the
 * ordered selection items of attributes whose type is 2. Inserting walks down that tree, from
 * insertPanel to addCategory to replaceAttributes to saveAttribute to insertOptions. Loading walks
 * it in the same direction, from loadPanel to loadCategories to loadAttributes to
 * loadConditionOptions. Each loader counts rows first, sizes an array by that count, and drops
 * each row into the slot named by its stored position, so stored positions must run from 0 to
 * count-1 with no gaps. Every public method except countPanelists opens its own connection. SQL
 * failures are wrapped in SurveyException, and failures to close resources in finally are only
 * logged as warnings.
 */
package app.survey.store;

import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeGroup;
import com.bridalix.survey.panel.PanelAttributeSelectionItem;
import errors.SurveyException;
import app.survey.text.StringTable;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PanelDao
{
	/**
	 * Shared by every instance. It only ever logs warnings: unexpected update counts, an extra
	 * panel row, and resource close failures.
	 */
	protected static Logger logger = Logger.getLogger(StringTable.get(123288));

	// SQL strings.
	
	private static final String countPanelsByUserSql = "SELECT COUNT(*) FROM OPS_Panel WHERE UserId = ?";

	/**
	 * Each count query returns one row with a single integer column, read with getInt(1).
	 */
	private static final String countCategoriesSql = "SELECT COUNT(*) FROM OPS_PanelCategory WHERE PanelId = ?";

	private static final String countAttributesSql = "SELECT COUNT(*) FROM OPS_PanelAttribute WHERE PanelCategoryId = ?";

	private static final String countAttributeItemsSql = "SELECT COUNT(*) FROM OPS_PanelAttributeItem WHERE PanelAttributeId = ?";

	private static final String countSignUpSurveysSql = "SELECT COUNT(*) FROM OPS_PanelSignUpSurvey";
	
	/**
	 * Seven placeholders in the order PanelId, UserId, PanelName, CreatedDate, LastUpdatedDate,
	 * SignUpValid, PanelStatus. This is the same order as the seven bindings made in insertPanel.
	 */
	private static final String insertPanelSql = "INSERT INTO OPS_Panel(PanelId, UserId, PanelName, CreatedDate, LastUpdatedDate, SignUpValid, PanelStatus) VALUES (?, ?, ?, ?, ?, ?, ?) ";

	private static final String insertCategorySql = "INSERT INTO OPS_PanelCategory(PanelCategoryId, PanelId, PanelCategoryName, PanelCategoryPosition) VALUES (?, ?, ?, ?) ";

	/**
	 * Fourteen placeholders. The three flag columns and Required take integers 1 or 0. Required
	 * and PanelAttributeImage come last, after DependsOnAttributeId.
	 */
	private static final String insertAttributeSql = "INSERT INTO OPS_PanelAttribute(PanelAttributeId, PanelCategoryId, PanelAttributeName, PanelAttributeLabel, "
			+ "PanelAttributeType, SelectionMode, SelectionType, DatePattern, PanelAttributePosition, "
			+ "DisabledForPanelist, HiddenForPanelist, DependsOnAttributeId, Required, PanelAttributeImage) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Updates eleven columns and keys the row by the twelfth placeholder. Unlike the insert, it
	 * leaves Required and PanelAttributeImage unchanged.
	 */
	private static final String updateAttributeSql = "UPDATE OPS_PanelAttribute "
			+ "SET PanelCategoryId = ?, PanelAttributeName = ?, PanelAttributeLabel = ?, PanelAttributeType = ?, "
			+ "SelectionMode = ?, SelectionType = ?, DatePattern = ?, PanelAttributePosition = ?, "
			+ "DisabledForPanelist = ?, HiddenForPanelist = ?, DependsOnAttributeId = ? "
			+ "WHERE PanelAttributeId = ?";

	/**
	 * Six placeholders: the item id, the owning attribute id, name, value, position and image.
	 */
	private static final String insertAttributeItemSql = "INSERT INTO OPS_PanelAttributeItem(PanelAttributeItemId, "
			+ "PanelAttributeId, PanelAttributeItemName, PanelAttributeItemValue, "
			+ "PanelAttributeItemPosition, PanelAttributeItemImage) VALUES " + "(?, ?, ?, ?, ?, ?) ";

	private static final String insertSignUpSurveySql = "INSERT INTO OPS_PanelSignUpSurvey(PanelId, SurveyId) VALUES (?, ?) ";

	/**
	 * Filters by UserId rather than PanelId, so a user who owns several panels yields one row per
	 * panel.
	 */
	private static final String selectPanelsByUserSql = "SELECT PanelId, UserId, PanelName, CreatedDate, LastUpdatedDate, SignUpValid, PanelStatus "
			+ "FROM OPS_Panel WHERE UserId = ?";

	private static final String selectCategoriesSql = "SELECT PanelCategoryId, PanelCategoryName, PanelCategoryPosition FROM OPS_PanelCategory WHERE PanelId = ?";

	/**
	 * Sorted by position. The thirteen columns are read by index 1 to 13 in loadAttributes, so
	 * reordering them here would shift every getXxx call there.
	 */
	private static final String selectAttributesSql = "SELECT PanelAttributeId, PanelAttributeName, PanelAttributeLabel, PanelAttributeType, "
			+ "SelectionMode, SelectionType, DatePattern, PanelAttributePosition, "
			+ "DisabledForPanelist, HiddenForPanelist, DependsOnAttributeId, Required, PanelAttributeImage "
			+ "FROM OPS_PanelAttribute WHERE PanelCategoryId = ? ORDER BY PanelAttributePosition";

	private static final String selectAttributePositionsSql = "SELECT PanelAttributeId, PanelAttributePosition FROM OPS_PanelAttribute WHERE PanelCategoryId = ?";

	/**
	 * Has no ORDER BY. A reader that needs items in order must use the fourth column, the stored
	 * position, rather than the row order.
	 */
	private static final String selectAttributeItemsSql = "SELECT PanelAttributeItemId, PanelAttributeItemName, "
			+ "PanelAttributeItemValue, PanelAttributeItemPosition, PanelAttributeItemImage "
			+ "FROM OPS_PanelAttributeItem WHERE PanelAttributeId = ?";

	/**
	 * Returns one (PanelId, UserId) pair per panel. This shape matches what loadPanelOwners reads
	 * into its map.
	 */
	private static final String selectPanelOwnersSql = "SELECT PanelId, UserId FROM OPS_Panel";

	private static final String selectSignUpSurveysSql = "SELECT SurveyId FROM OPS_PanelSignUpSurvey";

	private static final String selectSignUpSurveysByPanelSql = "SELECT SurveyId FROM OPS_PanelSignUpSurvey WHERE PanelId = ?";

	private static final String updatePanelSql = "UPDATE OPS_Panel SET "
			+ "UserId = ?, PanelName = ?, CreatedDate = ?, LastUpdatedDate = ?, SignUpValid = ?, PanelStatus = ? WHERE PanelId = ? ";

	private static final String updateCategorySql = "UPDATE OPS_PanelCategory SET PanelCategoryName = ?, "
			+ "PanelCategoryPosition = ? WHERE PanelCategoryId = ? ";

	private static final String deletePanelSql = "DELETE FROM OPS_Panel WHERE PanelId = ?";

	private static final String deleteCategorySql = "DELETE FROM OPS_PanelCategory WHERE PanelCategoryId = ?";

	private static final String deleteAttributesByCategorySql = "DELETE FROM OPS_PanelAttribute WHERE PanelCategoryId = ?";

	private static final String deleteAttributeSql = "DELETE FROM OPS_PanelAttribute WHERE PanelAttributeId = ?";

	private static final String deleteAttributeItemsSql = "DELETE FROM OPS_PanelAttributeItem WHERE PanelAttributeId = ?";

	private static final String deleteSignUpByPanelSql = "DELETE FROM OPS_PanelSignUpSurvey WHERE PanelId = ?";

	private static final String deleteSignUpBySurveySql = "DELETE FROM OPS_PanelSignUpSurvey WHERE SurveyId = ?";

	private static final String deleteUnverifiedPanelistsSql = "DELETE FROM OPS_PanelistUnverified WHERE PanelId = ?";

	/**
	 * Moves the row at the given position to Integer.MIN_VALUE. That sentinel lies far below any
	 * real position, so the range shifts that follow cannot collide with the moving row.
	 * restoreCategoryPositionSql then writes it back at its target position.
	 */
	private static final String parkCategoryPositionSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = " + Integer.MIN_VALUE + " "
			+ "WHERE PanelCategoryPosition = ? AND PanelId = ? ";

	/**
	 * Closes the gap left by a parked row when it moves to a higher position. Example with rows at
	 * 0..4 moving from 1 to 3: row 1 is parked, rows 2 and 3 become 1 and 2, and restoring at 3
	 * gives 0..4 again.
	 */
	private static final String shiftCategoriesDownSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = PanelCategoryPosition - 1 "
			+ "WHERE PanelCategoryPosition > ? AND PanelCategoryPosition <= ? AND  PanelId = ? ";

	/**
	 * Second half of a two-step shift. It runs after negateCategoriesDownClosedSql has turned the
	 * rows in (from, to] into negatives. Example with from=1 and to=3: rows 2 and 3 become -2 and
	 * -3, and this statement maps them to 1 and 2. Because the rows pass through negative values,
	 * no row ever takes a non-negative position that another row still holds.
	 */
	private static final String negateCategoriesDownSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = -PanelCategoryPosition - 1 "
			+ "WHERE PanelCategoryPosition < -? AND PanelCategoryPosition >= -? AND  PanelId = ? ";

	/**
	 * Opens room when a row moves to a lower position. Example with a move from 3 to 1: row 3 is
	 * parked, rows in [1, 3) become 2 and 3, and restoring puts the parked row at 1.
	 */
	private static final String shiftCategoriesUpSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = PanelCategoryPosition + 1 "
			+ "WHERE PanelCategoryPosition >= ? AND  PanelCategoryPosition < ? AND PanelId = ? ";

	/**
	 * Second half of the two-step upward shift. Rows first negated from [a, b) hold -a to -(b-1),
	 * and this turns each -p into p+1. Example with a=1 and b=3: -1 and -2 become 2 and 3.
	 */
	private static final String negateCategoriesUpSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = -PanelCategoryPosition + 1 "
			+ "WHERE PanelCategoryPosition <= -? AND  PanelCategoryPosition > -? AND PanelId = ? ";

	/**
	 * Matches only the parked sentinel row within the panel, so at most one parked row per panel
	 * is expected when this runs.
	 */
	private static final String restoreCategoryPositionSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = ? " + "WHERE PanelCategoryPosition = " + Integer.MIN_VALUE
			+ " AND PanelId = ? ";

	/**
	 * Used after a removal, when every row above the removed position moves down by one. Example
	 * with rows 0..3 and row 1 removed: rows 2 and 3 become 1 and 2.
	 */
	private static final String shiftCategoriesDownOpenSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = PanelCategoryPosition - 1 "
			+ "WHERE PanelCategoryPosition > ? AND PanelId = ? ";

	/**
	 * Open-ended version of the negated downward step. It maps each -p below -a back to p-1.
	 */
	private static final String negateCategoriesDownOpenSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = -PanelCategoryPosition - 1 "
			+ "WHERE PanelCategoryPosition < -? AND PanelId = ? ";

	/**
	 * Used before an insertion, to free a position. Example inserting at 1 into rows 0..2: rows 1
	 * and 2 become 2 and 3, and the new row takes 1.
	 */
	private static final String shiftCategoriesUpOpenSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = PanelCategoryPosition + 1 "
			+ "WHERE PanelCategoryPosition >= ? AND PanelId = ? ";

	/**
	 * Open-ended version of the negated upward step. It maps each -p at or below -a to p+1.
	 */
	private static final String negateCategoriesUpOpenSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = -PanelCategoryPosition + 1 "
			+ "WHERE PanelCategoryPosition <= -? AND PanelId = ? ";

	/**
	 * First half of the two-step downward shift. It flips the rows in (from, to] to negative
	 * values so that negateCategoriesDownSql can then bring them back one lower.
	 */
	private static final String negateCategoriesDownClosedSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = -PanelCategoryPosition "
			+ "WHERE PanelCategoryPosition > ? AND PanelCategoryPosition <= ? AND  PanelId = ? ";

	/**
	 * First half of the two-step upward shift over [from, to). negateCategoriesUpSql follows it.
	 */
	private static final String negateCategoriesUpClosedSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = -PanelCategoryPosition "
			+ "WHERE PanelCategoryPosition >= ? AND  PanelCategoryPosition < ? AND PanelId = ? ";

	/**
	 * Open-ended first half for the downward shift, covering every row above the given position.
	 */
	private static final String negateCategoriesDownOpenEndSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = -PanelCategoryPosition "
			+ "WHERE PanelCategoryPosition > ? AND PanelId = ? ";

	/**
	 * Open-ended first half for the upward shift, covering every row at or above the given
	 * position.
	 */
	private static final String negateCategoriesUpOpenEndSql = "UPDATE OPS_PanelCategory SET "
			+ "PanelCategoryPosition = -PanelCategoryPosition "
			+ "WHERE PanelCategoryPosition >= ? AND PanelId = ? ";

	/**
	 * The attribute-position statements from here down mirror the category ones above. They follow
	 * the same park, shift or negate, and restore pattern, but are scoped by PanelCategoryId
	 * instead of PanelId.
	 */
	private static final String parkAttributePositionSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = " + Integer.MIN_VALUE + " "
			+ "WHERE PanelAttributePosition = ? AND PanelCategoryId = ? ";

	private static final String shiftAttributesDownSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = PanelAttributePosition - 1 "
			+ "WHERE PanelAttributePosition > ? " + "AND PanelAttributePosition <= ? "
			+ "AND  PanelCategoryId = ? ";

	private static final String negateAttributesDownSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = -PanelAttributePosition - 1 "
			+ "WHERE PanelAttributePosition < -? AND PanelAttributePosition >= -? "
			+ "AND  PanelCategoryId = ? ";

	private static final String shiftAttributesUpSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = PanelAttributePosition + 1 "
			+ "WHERE PanelAttributePosition >= ? AND  PanelAttributePosition < ? "
			+ "AND PanelCategoryId = ? ";

	private static final String negateAttributesUpSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = -PanelAttributePosition + 1 "
			+ "WHERE PanelAttributePosition <= -? AND  PanelAttributePosition > -? "
			+ "AND PanelCategoryId = ? ";

	private static final String restoreAttributePositionSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = ? " + "WHERE PanelAttributePosition = "
			+ Integer.MIN_VALUE + " " + "AND PanelCategoryId = ? ";

	private static final String shiftAttributesDownOpenSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = PanelAttributePosition - 1 "
			+ "WHERE PanelAttributePosition > ? " + "AND PanelCategoryId = ? ";

	private static final String negateAttributesDownOpenSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = -PanelAttributePosition - 1 "
			+ "WHERE PanelAttributePosition < -? " + "AND PanelCategoryId = ? ";

	private static final String shiftAttributesUpOpenSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = PanelAttributePosition + 1 "
			+ "WHERE PanelAttributePosition >= ? " + "AND PanelCategoryId = ? ";

	private static final String negateAttributesUpOpenSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = -PanelAttributePosition + 1 "
			+ "WHERE PanelAttributePosition <= -? " + "AND PanelCategoryId = ? ";

	private static final String negateAttributesDownClosedSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = -PanelAttributePosition "
			+ "WHERE PanelAttributePosition > ? AND PanelAttributePosition <= ? "
			+ "AND  PanelCategoryId = ? ";

	private static final String negateAttributesUpClosedSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = -PanelAttributePosition "
			+ "WHERE PanelAttributePosition >= ? AND  PanelAttributePosition < ? "
			+ "AND PanelCategoryId = ? ";

	private static final String negateAttributesDownOpenEndSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = -PanelAttributePosition "
			+ "WHERE PanelAttributePosition > ? " + "AND PanelCategoryId = ? ";

	private static final String negateAttributesUpOpenEndSql = "UPDATE OPS_PanelAttribute SET "
			+ "PanelAttributePosition = -PanelAttributePosition "
			+ "WHERE PanelAttributePosition >= ? " + "AND PanelCategoryId = ? ";

	private static final String countPanelists = "SELECT COUNT(*) FROM OPS_Panelist WHERE PanelId = ?";

	/**
	 * Inserts a <code>Panel</code> into the database.
	 */

	//-------------------------------------------------------------------------

	public void insertPanel(Panel2 panel) throws SurveyException
	{
		// Rejected before any connection is opened, with error code 2.
		if (panel == null)
		{
			throw new SurveyException(2, StringTable.get(166651));
		}
		
		PreparedStatement statement = null;
		Connection connection = null;
		
		try
		{
			connection = ConnectionPoolManager.openConnection();
			
			// The new id goes into the panel object before the row is written. On failure the
			// object still carries this id. Each category inserted below is linked through it.
			panel.setPanelId(SequenceGenerator.nextId(61));

			// The statement text comes from StringTable. The seven bindings below must follow its
			// placeholder order.
			statement = connection.prepareStatement(StringTable.get(166688));
			
			statement.setLong(1, panel.getPanelId());
			statement.setLong(2, panel.getUserId());
			statement.setString(3, panel.getName());
			statement.setLong(4, panel.getCreatedDate());
			statement.setLong(5, panel.getModifiedDate());
			// The enabled flag is stored as the text "true" or "false". loadPanel reads it back
			// with Boolean.valueOf, which treats any other text as false.
			statement.setString(6, Boolean.toString(panel.isEnabled()));
			statement.setInt(7, panel.getStatus());

			// Exactly one affected row counts as success. Any other count is raised as error code
			// 2, and the categories are then not written.
			if (statement.executeUpdate() != 1)
			{
				throw new SurveyException(2,
					StringTable.get(166824) + panel.getName() + StringTable.get(124229) + panel.getPanelId()
					+ StringTable.get(1234));
			}
			
			// Save the panel categories and attributes.
			// Panel category Ids must exist before inserting attribute. And panel attribute Ids must exist before inserting options.
			
			for (int index = 0; index < panel.getGroupCount(); index++)
			{
				// The loop index becomes the category's stored position, so the categories land at
				// positions 0 to n-1 in list order.
				PanelAttributeGroup category = panel.getGroup(index);
				
				// addCategory and replaceAttributes each open their own connections, separate from
				// the one held here. addCategory must run first because it sets the category id
				// that replaceAttributes keys on.
				addCategory(panel.getPanelId(), category, index);
				replaceAttributes(category);
			}
		}
		catch (SQLException ex)
		{
			// The statement is passed to the exception together with the message. It can be null
			// if the failure happened before prepareStatement returned.
			throw new SurveyException(StringTable.get(166978) + ex.toString(), statement);
		}
		finally
		{
			// Resources are closed in reverse order of opening. A close failure is only logged, so
			// any exception from the try block still propagates unchanged.
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(166871) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(166928) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Test that the specified <code>Panel</code> exists in the database.
	 */
	//-------------------------------------------------------------------------

	public boolean panelExists(long panelId) throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try
		{
			connection = ConnectionPoolManager.openConnection();

			// One placeholder, bound to the panel id below.
			statement = connection.prepareStatement(StringTable.get(166436));
			statement.setLong(1, panelId);
			
			rs = statement.executeQuery();

			// Returns true only when a row came back with a count above zero. No row at all, or a
			// count of zero, both yield false.
			if (rs.next())
			{
				if (rs.getInt(1) > 0)
				{
					return true;
				}
			}

			return false;
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(166628) + ex.toString(), statement);
		}
		finally
		{
			// The same close-and-log pattern is used here as in insertPanel: the result set, then
			// the statement, then the connection.
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(166484) + ex.getMessage());
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(166529) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(166582) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Loads a <code>Panel</code> and it's associated categories and attributes from the database.
	 */

	//-------------------------------------------------------------------------

	public void loadPanel(Panel2 panel) throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try
		{
			connection = ConnectionPoolManager.openConnection();
	
			// Bound with the user id already set on the panel, not its panel id. The caller must
			// fill in the user id before calling.
			statement = connection.prepareStatement(StringTable.get(132902));
			statement.setLong(1, panel.getUserId());

			rs = statement.executeQuery();

			if (rs.next())
			{
				// The panel id read here is used for the sign-up lookup and the panelist count
				// below, overriding any id the caller had set.
				long panelId = rs.getLong(1);
				
				panel.setPanelId(panelId);
				panel.setUserId(rs.getLong(2));
				panel.setName(rs.getString(3));
				panel.setCreatedDate(rs.getLong(4));
				panel.setModifiedDate(rs.getLong(5));
				// Inverse of the Boolean.toString written by insertPanel and updatePanel. Null or
				// unrecognised text gives false.
				panel.setEnabled(Boolean.valueOf(rs.getString(6)).booleanValue());
				panel.setStatus(rs.getInt(7));
				
				// Only the first row is used. A second row is just logged, and the rows after it
				// are never read.
				if (rs.next())
				{
					logger.warn(
						StringTable.get(133065) + panel.getPanelId() + StringTable.get(133111));
				}
				
				// The result set and statement are closed and nulled before the variables are
				// reused. This way the finally block closes only the resources still open.
				rs.close();
				rs = null;
				statement.close();
				statement = null;

				// Load the associated sign-up survey, if there is one.
				
				statement = connection.prepareStatement(StringTable.get(133119));
				// Keyed by the panel id just read from the first row.
				statement.setLong(1, panel.getPanelId());
				
				rs = statement.executeQuery();
				
				// Only the first sign-up survey row is used; its survey id goes into the start date.
				// With no row, the start date is left unchanged.
				if (rs.next())
				{
					panel.setStartDate(rs.getLong(1));
				}

				rs.close();
				rs = null;
				statement.close();
				statement = null;
				
				// Load categories and attributes.
				
				loadCategories(connection, panel);
				
				// Count panelists.
				
				int panelistCount = new PanelistDao().countForPanel(panelId);
				
				// The panelist count from PanelistDao is stored through setAttributeCursor.
				panel.setAttributeCursor(panelistCount);
			}
			else
			{
				// Code 3 distinguishes "no matching row" from the code-2 failures raised
				// elsewhere. The message uses whatever panel id the object held before the call.
				throw new SurveyException(3,
					StringTable.get(133024) + panel.getPanelId() + StringTable.get(133047));
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(125664) + ex.toString(), statement);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(133180) + ex.getMessage());
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(133219) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(133266) + ex.getMessage());
				}
			}
		}
	}

	//-------------------------------------------------------------------------

	public int countPanelists(long panelId) throws SurveyException
	{
		try
		{
			// Passes null as the connection to SqlHelper and binds panelId as the single long
			// parameter.
			return SqlHelper.queryIntByLong(null, StringTable.get(132811), panelId);
		}
		catch (SQLException ex)
		{
			// The full stack trace text of the SQLException is appended to the message, with code
			// 2.
			throw new SurveyException(2, 
					StringTable.get(132863) + panelId + StringTable.get(2018) + Utilities.getStackTraceAsString(ex));
		}
	}

	/**
	 * Save a <code>Panel</code> in the database. Note that this save
	 * operation only handles the Panel, not associated categories and
	 * attributes. Those are saved separately.
	 */
	//-------------------------------------------------------------------------

	public void updatePanel(Panel2 panel) throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		PreparedStatement statement2 = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// Seven bindings: six column values, then the panel id for the WHERE clause in the
			// last position.
			statement = connection.prepareStatement(StringTable.get(132472));
			
			statement.setLong(1, panel.getUserId());
			statement.setString(2, panel.getName());
			statement.setLong(3, panel.getCreatedDate());
			statement.setLong(4, panel.getModifiedDate());
			statement.setString(5, Boolean.toString(panel.isEnabled()));
			statement.setInt(6, panel.getStatus());
			statement.setLong(7, panel.getPanelId());

			int count = statement.executeUpdate();

			// Unlike insertPanel, a row count other than one is only logged. The method goes on
			// and runs the sign-up statements below.
			if (count < 1)
			{
				logger.warn(StringTable.get(132610) + panel.getPanelId()
						+ StringTable.get(131854));
			}
			else if (count > 1)
			{
				logger.warn(StringTable.get(132647) + panel.getPanelId()
						+ StringTable.get(131854));
			}

			// Nulled so that the finally block does not try to close it a second time.
			statement.close();
			statement = null;

			// The same StringTable key, 132133, also runs in deletePanel. Here it is followed by a
			// second statement keyed by panel id. Both run on this method's connection, and their
			// row counts are ignored.
			SqlHelper.executeUpdateByLong(connection, StringTable.get(132133), panel.getPanelId());

			SqlHelper.executeUpdateByLong(connection, StringTable.get(132690), panel.getPanelId());

			// This runs only when the start date (the sign-up survey id) is greater than zero. It
			// binds the panel id first and that survey id second.
			if (panel.getStartDate() > 0)
			{
				statement2 = connection.prepareStatement(StringTable.get(132743));
				// The panel id is bound first and the start date second. The start date holds the
				// sign-up survey id, as loadPanel fills it.
				statement2.setLong(1, panel.getPanelId());
				statement2.setLong(2, panel.getStartDate());
				statement2.executeUpdate();
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(132012) + ex.toString(), statement);
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(131920) + ex.getMessage());
				}
			}
			
			// statement2 exists only when the start date was positive. In any other case it stays
			// null and is skipped here.
			if (statement2 != null)
			{
				try
				{
					statement2.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(131920) + ex.getMessage());
				}
			}
			
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(131970) + ex.getMessage());
				}
			}
		}
	}

	//-------------------------------------------------------------------------

	public void deletePanel(long panelId) throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		PreparedStatement statement2 = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// Bound with the panel id. Each returned row's first column is taken as a category id.
			statement = connection.prepareStatement(StringTable.get(125558));
			
			statement.setLong(1, panelId);

			rs = statement.executeQuery();
			
			while (rs.next())
			{
				long categoryId = rs.getLong(1);
				
				// A fresh statement is prepared for each category row, and it is closed and nulled
				// before the next iteration. The same key, 124382, is used in replaceAttributes.
				statement2 = connection.prepareStatement(StringTable.get(124382));
				
				statement2.setLong(1, categoryId);

				rs2 = statement2.executeQuery();
				
				while (rs2.next())
				{
					// Runs once for each row of the inner query, keyed by that row's first column.
					// The same key, 124480, runs per attribute id in removeAttribute and
					// replaceAttributes.
					SqlHelper.executeUpdateByLong(connection, StringTable.get(124480), rs2.getLong(1));
				}

				rs2.close();
				rs2 = null;
				statement2.close();
				statement2 = null;
				
				// After the per-row updates, two statements run keyed by the category id. Keys
				// 124542 and 127123 also appear in replaceAttributes and removeCategory
				// respectively.
				SqlHelper.executeUpdateByLong(connection, StringTable.get(124542), categoryId);
				
				SqlHelper.executeUpdateByLong(connection, StringTable.get(127123), categoryId);
			}

			// Runs once, after every category has been processed, with the same key as in
			// updatePanel.
			SqlHelper.executeUpdateByLong(connection, StringTable.get(132133), panelId);
			
			// Only this last statement's count is checked. Zero or more than one row is logged and
			// does not throw.
			int count = SqlHelper.executeUpdateByLong(connection, StringTable.get(132185), panelId);

			if (count < 1)
			{
				logger.warn(StringTable.get(132225) + panelId);
			}
			else if (count > 1)
			{
				logger.warn(StringTable.get(132270) + panelId);
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(132453) + ex.toString(), statement);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(132321) + ex.getMessage());
				}
			}
			
			// rs2 and statement2 are non-null here only if an exception interrupted the inner loop
			// before they were nulled.
			if (rs2 != null)
			{
				try
				{
					rs2.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(132321) + ex.getMessage());
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(132362) + ex.getMessage());
				}
			}

			if (statement2 != null)
			{
				try
				{
					statement2.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(132362) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(132411) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Insert an attribute into the database. If the attribute has
	 * no id yet, a new id is generated and assigned to it.
	 */
	//-------------------------------------------------------------------------

	public void insertAttribute(PanelAttribute attribute, long categoryId, int position) throws SurveyException
	{
		Connection connection = null;
		
		try
		{
			connection = ConnectionPoolManager.openConnection();

			// saveAttribute uses this connection without closing it; the finally below does that.
			// A SurveyException thrown by saveAttribute passes straight through this method
			// without being caught.
			saveAttribute(connection, attribute, categoryId, position);
		}
		catch (SQLException ex)
		{
			throw new SurveyException(2, StringTable.get(132087) + ex.getMessage());
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(132031) + ex.getMessage());
				}
			}
		}
	}

	// Update a category in the db to match the input.
	// -------------------------------------------------

	public void updateCategory(PanelAttributeGroup category, int position) throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// Three bindings: the new name, the position, and then the category id for the WHERE
			// clause.
			statement = connection.prepareStatement(StringTable.get(131709));

			statement.setString(1, category.getName());
			statement.setInt(2, position);
			statement.setLong(3, category.getId());

			int count = statement.executeUpdate();

			// A count other than one is logged only, so updating a missing category returns
			// normally.
			if (count < 1)
			{
				logger.warn(StringTable.get(131814) + category.getId() + StringTable.get(131854));
			}
			else if (count > 1)
			{
				logger.warn(StringTable.get(131874) + category.getId() + StringTable.get(131854));
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(132012) + ex.toString(), statement);
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(131920) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(131970) + ex.getMessage());
				}
			}
		}
	}

	//-------------------------------------------------------------------------

	public void movePanelCategory(Panel2 panel, int fromPosition, int toPosition) throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		// isMySql and isMySqlCompatible on this ConfigFlags object decide whether the shift in the
		// middle takes two statements or one.
		ConfigFlags userAgent = SystemGlobals.getErrorReporter();
		long panelId = panel.getPanelId();

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// First step, bound with the source position and the panel id. This is the same
			// parameter shape as parkCategoryPositionSql. Exactly one row is expected to match.
			statement = connection.prepareStatement(StringTable.get(130098));
			statement.setInt(1, fromPosition);
			statement.setLong(2, panelId);

			int count = statement.executeUpdate();

			if (count < 1)
			{
				logger.warn(StringTable.get(130212) + fromPosition + StringTable.get(101619) + panelId);
			}
			else if (count > 1)
			{
				logger.warn(StringTable.get(130281) + fromPosition + StringTable.get(101619) + panelId);
			}

			// Closed but not nulled, because both branches reassign it before its next use. If a
			// prepare fails first, the finally calls close again, which JDBC treats as a no-op on
			// a closed statement.
			statement.close();

			// The order of the bindings depends on direction, so that the first parameter is
			// always the smaller position. Example: moving from 1 to 3 binds (1, 3), and moving
			// from 3 to 1 also binds (1, 3).
			if (fromPosition < toPosition)
			{
				if (userAgent.isMySql() || userAgent.isMySqlCompatible())
				{
					// Two statements when either flag is set, one otherwise.

					PreparedStatement statement2 = connection.prepareStatement(StringTable.get(130346));
					// The first statement of the two-step path takes the same three bindings as
					// the second one below.
					statement2.setInt(1, fromPosition);
					statement2.setInt(2, toPosition);
					statement2.setLong(3, panelId);
					
					statement2.executeUpdate();
					statement2.close();

					statement = connection.prepareStatement(StringTable.get(130503));
				}
				else
				{
					statement = connection.prepareStatement(StringTable.get(130666));
				}

				statement.setInt(1, fromPosition);
				statement.setInt(2, toPosition);
				statement.setLong(3, panelId);

				statement.executeUpdate();
			}
			else
			{
				// This branch also covers fromPosition equal to toPosition. In that case both
				// bindings are the same value.
				if (userAgent.isMySql() || userAgent.isMySqlCompatible())
				{
					// Two statements when either flag is set, one otherwise.

					PreparedStatement statement2 = connection.prepareStatement(StringTable.get(130826));
					statement2.setInt(1, toPosition);
					statement2.setInt(2, fromPosition);
					statement2.setLong(3, panelId);

					statement2.executeUpdate();
					statement2.close();

					statement = connection.prepareStatement(StringTable.get(130983));
				}
				else
				{
					statement = connection.prepareStatement(StringTable.get(131146));
				}

				statement.setInt(1, toPosition);
				statement.setInt(2, fromPosition);
				statement.setLong(3, panelId);

				statement.executeUpdate();
			}

			statement.close();
			statement = null;

			// Final step, bound with the target position and the panel id. This is the same shape
			// as restoreCategoryPositionSql. Zero or several affected rows are logged and do not
			// throw.
			statement = connection.prepareStatement(StringTable.get(131306));

			statement.setInt(1, toPosition);
			statement.setLong(2, panelId);

			int count2 = statement.executeUpdate();

			if (count2 < 1)
			{
				logger.warn(StringTable.get(131420) + toPosition + StringTable.get(131485)
						+ panelId);
			}
			else if (count2 > 1)
			{
				logger.warn(StringTable.get(131494) + toPosition + StringTable.get(131485)
						+ panelId);
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(131679) + ex.toString(), statement);
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(131565) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(131626) + ex.getMessage());
				}
			}
		}
	}

	//-------------------------------------------------------------------------

	public void moveAttribute(PanelAttributeGroup category, int fromPosition, int toPosition) throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		// Same flag lookup as in movePanelCategory. The whole method mirrors it, with positions
		// scoped by category id instead of panel id.
		ConfigFlags userAgent = SystemGlobals.getErrorReporter();
		long categoryId = category.getId();

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// Bound with the source position and category id. Exactly one attribute row is
			// expected.
			statement = connection.prepareStatement(StringTable.get(128373));
			statement.setInt(1, fromPosition);
			statement.setLong(2, categoryId);

			int count = statement.executeUpdate();

			if (count < 1)
			{
				logger.warn(
					StringTable.get(128498) + fromPosition + StringTable.get(101619) + categoryId);
			}
			else if (count > 1)
			{
				logger.warn(
					StringTable.get(128569) + fromPosition + StringTable.get(101619) + categoryId);
			}

			statement.close();

			// Same rule as for categories: the smaller position is bound first in both directions.
			if (fromPosition < toPosition)
			{
				if (userAgent.isMySql() || userAgent.isMySqlCompatible())
				{
					// Two statements when either flag is set, one otherwise.

					PreparedStatement statement2 = connection.prepareStatement(StringTable.get(128636));
					statement2.setInt(1, fromPosition);
					statement2.setInt(2, toPosition);
					statement2.setLong(3, categoryId);
					
					statement2.executeUpdate();
					statement2.close();

					statement = connection.prepareStatement(StringTable.get(128806));
				}
				else
				{
					statement = connection.prepareStatement(StringTable.get(128982));
				}

				statement.setInt(1, fromPosition);
				statement.setInt(2, toPosition);
				statement.setLong(3, categoryId);

				statement.executeUpdate();
			}
			else
			{
				if (userAgent.isMySql() || userAgent.isMySqlCompatible())
				{
					// Two statements when either flag is set, one otherwise.

					PreparedStatement statement2 = connection.prepareStatement(StringTable.get(129155));
					statement2.setInt(1, toPosition);
					statement2.setInt(2, fromPosition);
					statement2.setLong(3, categoryId);

					statement2.executeUpdate();
					statement2.close();

					statement = connection.prepareStatement(StringTable.get(129325));
				}
				else
				{
					statement = connection.prepareStatement(StringTable.get(129501));
				}

				statement.setInt(1, toPosition);
				statement.setInt(2, fromPosition);
				statement.setLong(3, categoryId);

				statement.executeUpdate();
			}

			statement.close();

			// Bound with the target position and category id. A count other than one is only
			// logged.
			statement = connection.prepareStatement(StringTable.get(129674));

			statement.setInt(1, toPosition);
			statement.setLong(2, categoryId);

			int count2 = statement.executeUpdate();

			if (count2 < 1)
			{
				logger.warn(StringTable.get(129799) + toPosition + StringTable.get(129866)
						+ categoryId);
			}
			else if (count2 > 1)
			{
				logger.warn(StringTable.get(129878) + toPosition + StringTable.get(129866)
						+ categoryId);
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(130067) + ex.toString(), statement);
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(129951) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(130013) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Insert a category.
	 */

	//-------------------------------------------------------------------------

	public void addCategory(long panelId, PanelAttributeGroup category, int position) throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		ConfigFlags userAgent = SystemGlobals.getErrorReporter();

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// Before the insert, one or two statements run, each bound with (position, panelId).
			// This is the same shape as the open-ended upward shift that frees a position.
			if (userAgent.isMySql() || userAgent.isMySqlCompatible())
			{
				// Two statements when either flag is set, one otherwise.

				PreparedStatement statement2 = connection.prepareStatement(StringTable.get(127733));
				statement2.setInt(1, position);
				statement2.setLong(2, panelId);
				
				statement2.executeUpdate();
				statement2.close();

				statement = connection.prepareStatement(StringTable.get(127859));
			}
			else
			{
				statement = connection.prepareStatement(StringTable.get(127990));
			}

			statement.setInt(1, position);
			statement.setLong(2, panelId);

			statement.executeUpdate();
			statement.close();

			// A fresh id is always taken from SequenceGenerator, even if the category already had
			// one. The new id is written back into the object, and replaceAttributes later keys on
			// it.
			category.setId(SequenceGenerator.nextId(62));

			// Four bindings: id, panel id, name, position. The update count is not checked here,
			// unlike in insertPanel.
			statement = connection.prepareStatement(StringTable.get(128119));

			statement.setLong(1, category.getId());
			statement.setLong(2, panelId);
			statement.setString(3, category.getName());
			statement.setInt(4, position);

			statement.executeUpdate();
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(128346) + panelId + StringTable.get(2851) + 
					ex.toString(), statement);
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(128238) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(128296) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Delete a panel category from the database.
	 */

	//-------------------------------------------------------------------------
	
	public void removeCategory(long panelId, long categoryId, int position) throws SurveyException
	{
		// A non-positive id is rejected before any connection is opened. The error gets code 2
		// plus an extra detail.
		if (categoryId <= 0)
		{
			SurveyException de = new SurveyException(2,
				StringTable.get(127057));
			
			de.appendDetail(StringTable.get(127093));
			
			throw de;
		}
		
		ConfigFlags userAgent = SystemGlobals.getErrorReporter();
		Connection connection = null;
		PreparedStatement statement = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// Keyed by the category id, and run before the position statements below. The same key
			// also runs per category in deletePanel.
			SqlHelper.executeUpdateByLong(connection, StringTable.get(127123), categoryId);

			if (userAgent.isMySql() || userAgent.isMySqlCompatible())
			{
				// Two statements when either flag is set, one otherwise.

				PreparedStatement statement2 = connection.prepareStatement(StringTable.get(127179));
				statement2.setInt(1, position);
				statement2.setLong(2, panelId);
				
				statement2.executeUpdate();
				statement2.close();

				statement = connection.prepareStatement(StringTable.get(127304));
			}
			else
			{
				statement = connection.prepareStatement(StringTable.get(127434));
			}

			// Bound with the removed position and the panel id. This is the same shape as the
			// open-ended downward shift that closes the gap.
			statement.setInt(1, position);
			statement.setLong(2, panelId);

			statement.executeUpdate();
		}
		catch (SQLException ex)
		{
			// SQL failures are rethrown with code 2 and a detail. The original SQLException is
			// kept only as message text.
			SurveyException de = new SurveyException(2,
					StringTable.get(127675) + categoryId + StringTable.get(92837) + ex.getMessage());
			
			de.appendDetail(StringTable.get(127708));
			
			throw de;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(127562) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(127622) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Delete a panel attribute from the database.
	 */

	//-------------------------------------------------------------------------

	public void removeAttribute(long categoryId, long attributeId, int position) throws SurveyException
	{
		// A non-positive attribute id is rejected before any database work, in the same way as in
		// removeCategory.
		if (attributeId <= 0)
		{
			SurveyException de = new SurveyException(2,
					StringTable.get(126338));
			
			de.appendDetail(StringTable.get(126375));
			
			throw de;
		}
		
		ConfigFlags userAgent = SystemGlobals.getErrorReporter();
		Connection connection = null;
		PreparedStatement statement = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// Two statements keyed by the attribute id run before the position statements. The
			// first uses the same key as the per-attribute step in deletePanel and
			// replaceAttributes.
			SqlHelper.executeUpdateByLong(connection, StringTable.get(124480), attributeId);

			SqlHelper.executeUpdateByLong(connection, StringTable.get(126406), attributeId);

			if (userAgent.isMySql() || userAgent.isMySqlCompatible())
			{
				// Two statements when either flag is set, one otherwise.

				PreparedStatement statement2 = connection.prepareStatement(StringTable.get(126464));
				statement2.setInt(1, position);
				statement2.setLong(2, categoryId);
				
				statement2.executeUpdate();
				statement2.close();

				statement = connection.prepareStatement(StringTable.get(126601));
			}
			else
			{
				statement = connection.prepareStatement(StringTable.get(126743));
			}

			// Bound with the removed position and the category id, so only attributes of that
			// category are affected.
			statement.setInt(1, position);
			statement.setLong(2, categoryId);

			statement.executeUpdate();
		}
		catch (SQLException ex)
		{
			// The message carries both the attribute id and the position.
			SurveyException de = new SurveyException(2,
					StringTable.get(127008) + attributeId + StringTable.get(127046) + position + StringTable.get(127053) + ex.getMessage());
			
			de.appendDetail(StringTable.get(126375));
			
			throw de;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(126883) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(126949) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Delete all sign-up surveys associated with the specified panel.
	 */

	//-------------------------------------------------------------------------

	public void deleteSignUpSurveys(long panelId) throws SurveyException
	{
		Connection connection = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// A single statement keyed by panel id. Its row count is ignored, so a panel with no
			// matching rows is not an error.
			SqlHelper.executeUpdateByLong(connection, StringTable.get(126199), panelId);
		}
		catch (SQLException ex)
		{
			throw new SurveyException(2, StringTable.get(126307) + ex.toString());
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(126252) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Loads a map with the first column of each row as key and the
	 * second column as value.
	 */
	//-------------------------------------------------------------------------

	public LongKeyMap loadPanelOwners() throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		LongKeyMap map = new LongKeyMap();

		try
		{
			connection = ConnectionPoolManager.openConnection();

			statement = connection.prepareStatement(StringTable.get(125970));

			rs = statement.executeQuery();

			// An empty result returns an empty map, not null.
			while (rs.next())
			{
				// Column 1 becomes the long key, and column 2 is boxed as a Long value.
				map.put(rs.getLong(1), new Long(rs.getLong(2)));
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(126170) + ex.toString(), statement);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(126008) + ex.getMessage());
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(126059) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(126118) + ex.getMessage());
				}
			}
		}

		return map;
	}

	/**
	 * Loads ids into an array sized by a preceding count query.
	 */

	//-------------------------------------------------------------------------

	public long[] loadPanelIds() throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		PreparedStatement statement2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		long[] ids = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			statement = connection.prepareStatement(StringTable.get(125681));

			rs = statement.executeQuery();

			if (rs.next())
			{
				// The array length comes from the count query. The second query must return at
				// most that many rows.
				ids = new long[rs.getInt(1)];
			}

			rs.close();
			rs = null;
			statement.close();
			statement = null;

			statement2 = connection.prepareStatement(StringTable.get(125724));

			rs2 = statement2.executeQuery();

			// Ids are stored in row order. If the second query returns fewer rows than the count,
			// the trailing entries keep their default value of 0.
			int idCount = 0;
			while (rs2.next())
			{
				ids[idCount] = rs2.getLong(1);
				idCount++;
			}

			rs2.close();
			rs2 = null;
			statement2.close();
			statement2 = null;
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(125938) + ex.toString(), statement);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125767) + ex.getMessage());
				}
			}

			if (rs2 != null)
			{
				try
				{
					rs2.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125767) + ex.getMessage());
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125821) + ex.getMessage());
				}
			}

			if (statement2 != null)
			{
				try
				{
					statement2.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125821) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125883) + ex.getMessage());
				}
			}
		}

		return ids;
	}

	//-----------------------------------------------------------------------------------------

	private void loadCategories(Connection connection, Panel2 panel) throws SurveyException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;

		try
		{
			// The connection parameter is replaced by a newly opened one, and this method's
			// finally closes it. The caller's own connection stays open for the caller to close.
			connection = ConnectionPoolManager.openConnection();

			int categoryCount = 0;

			statement = connection.prepareStatement(StringTable.get(125330));
			statement.setLong(1, panel.getPanelId());
			
			rs = statement.executeQuery();

			if (rs.next())
			{
				categoryCount = rs.getInt(1);
			}

			// With no categories the method returns at once. The finally block still closes this
			// result set, this statement and the connection opened here.
			if (categoryCount == 0)
			{
				return;
			}

			rs.close();
			rs = null;
			statement.close();
			statement = null;

			// Key 125558 is the same one deletePanel uses to list category ids. Here columns 1 to
			// 3 are read as id, name and position.
			statement = connection.prepareStatement(StringTable.get(125558));
			statement.setLong(1, panel.getPanelId());
			
			rs = statement.executeQuery();

			PanelAttributeGroup[] categories = new PanelAttributeGroup[categoryCount];

			while (rs.next())
			{
				PanelAttributeGroup category = new PanelAttributeGroup();

				category.setId(rs.getLong(1));
				category.setName(rs.getString(2));

				// The stored position is used directly as the array index. Example: three rows
				// with positions 0, 1, 2 fill categories[0..2]. A position of 3 or more throws
				// ArrayIndexOutOfBoundsException, which is not wrapped in SurveyException.
				categories[rs.getInt(3)] = category;
			}

			rs.close();
			rs = null;
			statement.close();
			statement = null;

			// Categories are added to the panel in position order. Each one has its attributes
			// loaded first, on the same connection.
			for (int i = 0; i < categories.length; i++)
			{
				PanelAttributeGroup category = categories[i];

				loadAttributes(connection, category);

				panel.addGroup(category);
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(125664) + ex.toString(), statement);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125387) + ex.getMessage());
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125441) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125503) + ex.getMessage());
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------

	private void loadAttributes(Connection connection, PanelAttributeGroup category) throws SurveyException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;

		try
		{
			int attributeCount = 0;

			// Counts the category's attributes, keyed by category id. The array below is sized by
			// this count.
			statement = connection.prepareStatement(StringTable.get(125116));
			statement.setLong(1, category.getId());
			
			rs = statement.executeQuery();

			if (rs.next())
			{
				attributeCount = rs.getInt(1);
			}

			// No attributes means an early return. The finally still closes the count query's
			// resources.
			if (attributeCount == 0)
			{
				return;
			}

			rs.close();
			rs = null;
			statement.close();
			statement = null;

			// Load the attributes.

			statement = connection.prepareStatement(selectAttributesSql);
			statement.setLong(1, category.getId());
			
			rs = statement.executeQuery();

			PanelAttribute[] attributes = new PanelAttribute[attributeCount];

			while (rs.next())
			{
				PanelAttribute attribute = new PanelAttribute();

				attribute.setAttributeId(rs.getLong(1));
				attribute.setName(rs.getString(2));
				attribute.setLabel(rs.getString(3));
				attribute.setType(rs.getInt(4));
				attribute.setSelectionMode(rs.getInt(5));
				attribute.setSelectionType(rs.getInt(6));
				attribute.setDatePattern(rs.getString(7));

				int position = rs.getInt(8);

				// As with categories, the position is the array index and is also kept as the sort
				// order. Positions must therefore run from 0 to count-1.
				attributes[position] = attribute;
				attribute.setSortOrder(position);
				
				// The flag columns are stored as integers. Only 1 reads as true, and any other
				// value, including 0, reads as false.
				attribute.setDisabledForPanelist(rs.getInt(9) == 1);
				attribute.setHiddenForPanelist(rs.getInt(10) == 1);

				// Read with getInt, matching the setInt used when saveAttribute writes this
				// column.
				attribute.setDependsOnAttributeId(rs.getInt(11));

				attribute.setRequired(rs.getInt(12) == 1);
				attribute.setImageUrl(rs.getString(13));
			}

			for (int i = 0; i < attributes.length; i++)
			{
				PanelAttribute attribute = attributes[i];

				// Only attributes of type 2 have selection items loaded. Other types keep none.
				if (attribute.getType() == 2)
				{
					loadConditionOptions(connection, attribute);
				}

				category.addAttribute(attribute);
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(125298) + ex.toString(), statement);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125182) + ex.getMessage());
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(125236) + ex.getMessage());
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------

	private void loadConditionOptions(Connection connection, PanelAttribute attribute) throws SurveyException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;

		try
		{
			int optionCount = 0;

			// Counts the attribute's items, keyed by attribute id. The items array is sized by
			// this count.
			statement = connection.prepareStatement(StringTable.get(124700));
			statement.setLong(1, attribute.getAttributeId());
			
			rs = statement.executeQuery();

			if (rs.next())
			{
				optionCount = rs.getInt(1);
			}

			if (optionCount == 0)
			{
				return;
			}

			rs.close();
			rs = null;
			statement.close();
			statement = null;

			statement = connection.prepareStatement(StringTable.get(124895));
			statement.setLong(1, attribute.getAttributeId());
			
			rs = statement.executeQuery();

			PanelAttributeSelectionItem[] options = new PanelAttributeSelectionItem[optionCount];

			while (rs.next())
			{
				PanelAttributeSelectionItem option = new PanelAttributeSelectionItem();

				// Column 1, the item id, is not read. Each loaded item carries only its name,
				// value and image.
				option.setName(rs.getString(2));
				option.setValue(rs.getString(3));
				option.setImageUrl(rs.getString(5));

				// Column 4 is the stored position and serves as the array index, so the items come
				// out in position order whatever order the rows arrive in.
				options[rs.getInt(4)] = option;
			}

			// Items are added in index order. insertOptions writes positions 0 to n-1, which fills
			// every index.
			for (int i = 0; i < options.length; i++)
			{
				attribute.addSelectionItem(options[i]);
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(125080) + ex.toString(), statement);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(124771) + ex.getMessage());
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(124829) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Inserts all the panel attributes belonging to the specified
	 * panel category.
	 */

	//-------------------------------------------------------------------------

	private void replaceAttributes(PanelAttributeGroup category) throws SurveyException
	{
		// A null category is rejected with code 2 before a connection is opened.
		if (category == null)
		{
			throw new SurveyException(2, StringTable.get(124336));
		}

		Connection connection = null;

		PreparedStatement statement = null;
		ResultSet rs = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();
			
			// Same key as deletePanel's inner query, bound with the category id. For each returned
			// row, the update keyed by its first column runs, as it does per row there.
			statement = connection.prepareStatement(StringTable.get(124382));
			statement.setLong(1, category.getId());
			
			rs = statement.executeQuery();
			
			while (rs.next())
			{
				SqlHelper.executeUpdateByLong(connection, StringTable.get(124480), rs.getLong(1));
			}
			
			// Runs once for the whole category after the per-row updates, keyed by the category
			// id, as it is in deletePanel.
			SqlHelper.executeUpdateByLong(connection, StringTable.get(124542), category.getId());
			
			// Save the panel category attributes.

			int attributeCount = category.getAttributeCount();

			for (int i = 0; i < attributeCount; i++)
			{
				PanelAttribute attribute = category.getAttribute(i);
				// Setting the id to -1 makes saveAttribute allocate a fresh id, since it keeps
				// only ids above zero. Example: a category with three attributes ends up with
				// three new ids at positions 0, 1, 2.
				attribute.setAttributeId(-1);
				
				saveAttribute(connection, attribute, category.getId(), i);
			}
		}
		catch (SQLException ex)
		{
			// Only the message text of the SQLException is kept. A SurveyException thrown by
			// saveAttribute passes through unchanged.
			throw new SurveyException(2, StringTable.get(124655) + ex.getMessage());
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(124599) + ex.getMessage());
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(124599) + ex.getMessage());
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(124599) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Saves a single structural panel attribute belonging to the specified category.
	 */

	//-------------------------------------------------------------------------

	private void saveAttribute(Connection connection, PanelAttribute attribute, long categoryId, int position) throws SurveyException
	{
		// Uses the caller's connection and never closes it. Only this method's own statements are
		// closed here.
		PreparedStatement statement = null;
		ConfigFlags userAgent = SystemGlobals.getErrorReporter();

		try
		{
			// One or two statements, each bound with (position, categoryId), run before the
			// insert. This is the same shape as the open-ended upward shift that frees the target
			// position.
			if (userAgent.isMySql() || userAgent.isMySqlCompatible())
			{
				// Two statements when either flag is set, one otherwise.

				PreparedStatement statement2 = connection.prepareStatement(StringTable.get(123741));
				statement2.setInt(1, position);
				statement2.setLong(2, categoryId);

				statement2.executeUpdate();
				statement2.close();

				statement = connection.prepareStatement(StringTable.get(123879));
			}
			else
			{
				statement = connection.prepareStatement(StringTable.get(124022));
			}

			statement.setInt(1, position);
			statement.setLong(2, categoryId);

			statement.executeUpdate();

			statement.close();

			statement = connection.prepareStatement(insertAttributeSql);

			// A positive existing id is kept. Zero or a negative id gets a new one from
			// SequenceGenerator on this connection. Example: an id of -1 becomes a new id, while
			// an id of 57 stays 57.
			long attributeId = attribute.getAttributeId();

			if (attributeId <= 0)
			{
				attributeId = SequenceGenerator.nextId(connection, 63);
			}

			// The chosen id is written back before the insert, so the selection items inserted
			// afterwards can reference it.
			attribute.setAttributeId(attributeId);

			statement.setLong(1, attributeId);
			statement.setLong(2, categoryId);
			statement.setString(3, attribute.getName());
			statement.setString(4, attribute.getLabel());
			statement.setInt(5, attribute.getType());
			statement.setInt(6, attribute.getSelectionMode());
			statement.setInt(7, attribute.getSelectionType());
			statement.setString(8, attribute.getDatePattern());
			statement.setInt(9, position);
			// Booleans are written as 1 or 0, which is what loadAttributes' "== 1" checks expect.
			statement.setInt(10, attribute.isDisabledForPanelist() ? 1 : 0);
			statement.setInt(11, attribute.isHiddenForPanelist() ? 1 : 0);
			statement.setInt(12, attribute.getDependsOnAttributeId());
			statement.setInt(13, attribute.isRequired() ? 1 : 0);
			statement.setString(14, attribute.getImageUrl());

			// Exactly one affected row is required. Any other count is raised as code 2, and no
			// items are inserted.
			if (statement.executeUpdate() != 1)
			{
				throw new SurveyException(2, StringTable.get(124163) + attribute.getName()
					+ StringTable.get(124229) + attribute.getAttributeId() + StringTable.get(1234));
			}

			statement.close();
			statement = null;

			// Items are written only for attributes of type 2, and only after the attribute row
			// itself exists.
			if (attribute.getType() == 2)
			{
				insertOptions(connection, attribute);
			}
		}
		catch (SQLException ex)
		{
			throw new SurveyException(StringTable.get(124301) + ex.toString(), statement);
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(124235) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Inserts all the condition options belonging to the
	 * specified attribute.
	 */

	//-------------------------------------------------------------------------

	private void insertOptions(Connection connection, PanelAttribute attribute) throws SurveyException
	{
		PreparedStatement statement = null;

		try
		{
			// A count of zero or less returns before any statement is prepared.
			int optionCount = attribute.getSelectionItemCount();

			if (optionCount <= 0)
			{
				return;
			}

			for (int i = 0; i < optionCount; i++)
			{
				PanelAttributeSelectionItem option = attribute.getSelectionItem(i);

				// A new statement is prepared for each item and closed and nulled at the end of
				// each pass. The finally then closes only a statement left open by a failure.
				statement = connection.prepareStatement(StringTable.get(123388));

				// Each item gets a new id from SequenceGenerator on the shared connection. The
				// loop index becomes its stored position, so the items are stored at 0 to n-1 in
				// list order.
				statement.setLong(1, SequenceGenerator.nextId(connection, 64));
				statement.setLong(2, attribute.getAttributeId());
				statement.setString(3, option.getName());
				statement.setString(4, option.getValue());
				statement.setInt(5, i);
				statement.setString(6, option.getImageUrl());

				// Exactly one affected row is required. The error message names the item, the
				// attribute, the attribute id and the index.
				if (statement.executeUpdate() != 1)
				{
					throw new SurveyException(2,
						StringTable.get(123592) + option.getName() + StringTable.get(123668)
						+ attribute.getName() + StringTable.get(123687) + attribute.getAttributeId()
						+ StringTable.get(123695) + i);
				}

				statement.close();
				statement = null;
			}
		}
		catch (SQLException ex)
		{
			// The statement may be null if the failure occurred while a new statement was being
			// prepared, after the previous one had been nulled.
			throw new SurveyException(StringTable.get(123713) + ex.toString(), statement);
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
					logger.warn(StringTable.get(123329) + ex.getMessage());
				}
			}
		}
	}
}
