/*
 * Reads and writes panels, the ordered categories of each panel, the ordered attributes (Choice
 * objects) of each category and the option items of list attributes, using JDBC connections from
 * ConnectionPoolManager and statement text taken from StringTable. Saving walks downward:
 * savePanel writes the panel row, then insertCategory and saveCategoryAttributes write each
 * section, and insertAttributeRow and insertAttributeOptions write each choice and its items.
 * Loading walks the same tree: loadPanel reads the panel, then loadCategories, loadAttributes and
 * loadOptions rebuild it, placing each child at the array slot given by its stored position.
 * Insert, remove and move operations also run position statements bound to a position and an owner
 * id, as one statement or as two depending on two ConfigEntry checks. The class has no instance
 * fields, so the only shared state is the static logger; SQL failures are wrapped in
 * SurveyException and close failures are only logged.
 */
package app.survey.store;

import app.strings.StringTable;
import errors.SurveyException;
import app.notify.Choice;
import app.notify.Label;
import app.notify.Panel;
import app.notify.Section;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.ConfigEntry;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * STRUCTURE FUNCTIONALITY FOR A SIGN UP PANEL
 *
 * Panel CRUD operations, attribute and category management, and unverified panelist handling.
 */
public class PanelStore {

    /**
     * Shared by every method; it logs failures when a result set, statement or connection is
     * closed, and updates that touch zero rows or more than one. Its name comes from the string
     * table.
     */
    private static final Logger logger = Logger.getLogger(StringTable.text(3181));

    /*
     * SQL QUERIES
     */
    private static final String countPanelsSql =
        "SELECT COUNT(*) " +
        "FROM OPS_Panel " +
        "WHERE UserId = ?";

    /**
     * Counts the category rows owned by one panel id; a count like this can size an array that is
     * then filled by the position column.
     */
    private static final String countCategoriesSql =
        "SELECT COUNT(*) " +
        "FROM OPS_PanelCategory " +
        "WHERE PanelId = ?";

    /**
     * Counts the attributes owned by one category id.
     */
    private static final String countAttributesSql =
        "SELECT COUNT(*) " +
        "FROM OPS_PanelAttribute " +
        "WHERE PanelCategoryId = ?";

    /**
     * Counts the items owned by one attribute id.
     */
    private static final String countAttributeItemsSql =
        "SELECT COUNT(*) " +
        "FROM OPS_PanelAttributeItem " +
        "WHERE PanelAttributeId = ?";

    /**
     * Has no WHERE clause, so the count covers sign-up survey rows for every panel, not just one.
     */
    private static final String countSignUpSurveysSql =
        "SELECT COUNT(*) " +
        "FROM OPS_PanelSignUpSurvey";

    /**
     * Takes seven placeholders in column order: panel id, user id, name, created date,
     * last-updated date, the sign-up flag and the status. The panel id comes first here, but last
     * in the update statement.
     */
    private static final String insertPanelSql =
        "INSERT INTO OPS_Panel(PanelId, UserId, PanelName, CreatedDate, LastUpdatedDate, SignUpValid, PanelStatus) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?) ";

    /**
     * The position is stored explicitly for each category. The shift statements below open or
     * close a one-step gap around it, so positions can stay a dense run starting at zero.
     */
    private static final String insertCategorySql =
        "INSERT INTO OPS_PanelCategory(PanelCategoryId, PanelId, PanelCategoryName, PanelCategoryPosition) " +
        "VALUES (?, ?, ?, ?) ";

    /**
     * Takes nine placeholders, with the position in the category last. The label, type, selection
     * and date-pattern columns sit between the name and the position.
     */
    private static final String insertAttributeSql =
        "INSERT INTO OPS_PanelAttribute(PanelAttributeId, PanelCategoryId, PanelAttributeName, PanelAttributeLabel, PanelAttributeType, SelectionMode, SelectionType, DatePattern, PanelAttributePosition) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Item position is stored per attribute; it is separate from the positions of the attributes
     * themselves.
     */
    private static final String insertAttributeItemSql =
        "INSERT INTO OPS_PanelAttributeItem(PanelAttributeItemId, PanelAttributeId, PanelAttributeItemName, PanelAttributeItemValue, PanelAttributeItemPosition) " +
        "VALUES (?, ?, ?, ?, ?) ";

    /**
     * Links one survey to one panel; the statement itself does not stop the same pair from being
     * inserted twice.
     */
    private static final String insertSignUpSurveySql =
        "INSERT INTO OPS_PanelSignUpSurvey(PanelId, SurveyId) " +
        "VALUES (?, ?) ";

    private static final String selectPanelsByUserSql =
        "SELECT PanelId, UserId, PanelName, CreatedDate, LastUpdatedDate, SignUpValid, PanelStatus  " +
        "FROM OPS_Panel " +
        "WHERE UserId = ?";

    /**
     * Has no ORDER BY, so rows can come back in any order; a reader has to place each category by
     * its position column, not by the order the rows arrive in.
     */
    private static final String selectCategoriesSql =
        "SELECT PanelCategoryId, PanelCategoryName, PanelCategoryPosition " +
        "FROM OPS_PanelCategory " +
        "WHERE PanelId = ?";

    /**
     * Sorted by position, unlike the category and item selects. Rows therefore arrive in slot
     * order, although a reader that indexes by position does not depend on that.
     */
    private static final String selectAttributesSql =
        "SELECT PanelAttributeId, PanelAttributeName, PanelAttributeLabel, PanelAttributeType, SelectionMode, SelectionType, DatePattern, PanelAttributePosition " +
        "FROM OPS_PanelAttribute " +
        "WHERE PanelCategoryId = ? " +
        "ORDER BY PanelAttributePosition";

    /**
     * Reads only the id and position of each attribute in one category, which is enough to check
     * or rebuild the ordering without loading labels.
     */
    private static final String selectAttributePositionsSql =
        "SELECT PanelAttributeId, PanelAttributePosition " +
        "FROM OPS_PanelAttribute " +
        "WHERE PanelCategoryId = ?";

    /**
     * Has no ORDER BY, like the category select, so item order has to come from the position
     * column.
     */
    private static final String selectAttributeItemsSql =
        "SELECT PanelAttributeItemId, PanelAttributeItemName, PanelAttributeItemValue, PanelAttributeItemPosition " +
        "FROM OPS_PanelAttributeItem " +
        "WHERE PanelAttributeId = ?";

    /**
     * Reads every panel with its owner's user id, with no filter across users.
     */
    private static final String selectPanelOwnersSql =
        "SELECT PanelId, UserId " +
        "FROM OPS_Panel";

    /**
     * Reads all sign-up survey ids, in no declared order and with no panel filter.
     */
    private static final String selectSignUpSurveyIdsSql =
        "SELECT SurveyId " +
        "FROM OPS_PanelSignUpSurvey";

    /**
     * Reads the survey ids linked to one panel only.
     */
    private static final String selectSignUpSurveysByPanelSql =
        "SELECT SurveyId " +
        "FROM OPS_PanelSignUpSurvey " +
        "WHERE PanelId = ?";

    /**
     * Rewrites every column except the key, including the owner and the created date; the key is
     * bound last, at the seventh placeholder.
     */
    private static final String updatePanelSql =
        "UPDATE OPS_Panel " +
        "SET UserId = ?, PanelName = ?, CreatedDate = ?, LastUpdatedDate = ?, SignUpValid = ?, PanelStatus = ? " +
        "WHERE PanelId = ? ";

    /**
     * Updates the name and the position together; the category id is bound third. This statement
     * moves no neighbours.
     */
    private static final String updateCategorySql =
        "UPDATE OPS_PanelCategory " +
        "SET PanelCategoryName = ?, PanelCategoryPosition = ? " +
        "WHERE PanelCategoryId = ? ";

    /**
     * Removes one panel row by its key; child rows in other tables are not touched by this
     * statement.
     */
    private static final String deletePanelSql =
        "DELETE FROM OPS_Panel " +
        "WHERE PanelId = ?";

    /**
     * Removes one category row by its own id.
     */
    private static final String deleteCategorySql =
        "DELETE FROM OPS_PanelCategory " +
        "WHERE PanelCategoryId = ?";

    /**
     * Removes every attribute of one category in a single statement, unlike the next statement,
     * which removes one attribute by its own id.
     */
    private static final String deleteAttributesByCategorySql =
        "DELETE FROM OPS_PanelAttribute " +
        "WHERE PanelCategoryId = ?";

    /**
     * Removes one attribute by its id; its items need a separate statement.
     */
    private static final String deleteAttributesSql =
        "DELETE FROM OPS_PanelAttribute " +
        "WHERE PanelAttributeId = ?";

    /**
     * Removes all items of one attribute, keyed by the attribute id and not by item ids.
     */
    private static final String deleteAttributeItemsSql =
        "DELETE FROM OPS_PanelAttributeItem " +
        "WHERE PanelAttributeId = ?";

    /**
     * Unlinks every sign-up survey from one panel.
     */
    private static final String deleteSignUpSurveysByPanelSql =
        "DELETE FROM OPS_PanelSignUpSurvey " +
        "WHERE PanelId = ?";

    /**
     * Keyed by survey id, so it removes that survey's link rows for every panel that has one.
     */
    private static final String deleteSignUpSurveyBySurveySql =
        "DELETE FROM OPS_PanelSignUpSurvey " +
        "WHERE SurveyId = ?";

    /**
     * Removes all unverified panelist rows of one panel.
     */
    private static final String deleteUnverifiedPanelistsSql =
        "DELETE FROM OPS_PanelistUnverified " +
        "WHERE PanelId = ?";

    /*
     * SHIFT POSITIONS QUERIES
     * These are used to either up or down shift positions of components. Used for insert, delete and move
     * operations.
     */
    private static final String parkCategoryPositionSql = 
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = "+Integer.MIN_VALUE+" "+
        "WHERE PanelCategoryPosition = ? AND PanelId = ? ";

    /**
     * Closes the hole left by a category moving forward: positions in the half-open range (from,
     * to] drop by one. Example from 1 to 3: rows at 2 and 3 become 1 and 2, which frees slot 3.
     * The row that was at 1 sits outside the range because it was parked at Integer.MIN_VALUE.
     */
    private static final String shiftCategoriesDownSql =
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = PanelCategoryPosition - 1 "+
        "WHERE PanelCategoryPosition > ? AND PanelCategoryPosition <= ? AND  PanelId = ? ";

    /**
     * Second step of a two-step shift down. It matches only rows that negateCategoryRangeSql made
     * negative, -to <= pos < -from, and maps -p straight to p - 1. Example from 1 to 3: rows 2 and
     * 3 were turned into -2 and -3, and this turns them into 1 and 2. Going through negative
     * values means no row ever holds a value that another row of the panel still holds.
     */
    private static final String reverseShiftCategoriesDownSql =
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = -PanelCategoryPosition - 1 "+
        "WHERE PanelCategoryPosition < -? AND PanelCategoryPosition >= -? AND  PanelId = ? ";

    /**
     * Makes room for a category moving backward: positions in [to, from) rise by one. Example from
     * 3 to 1: rows 1 and 2 become 2 and 3, which leaves slot 1 for the parked row.
     */
    private static final String shiftCategoriesUpSql =
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = PanelCategoryPosition + 1 "+
        "WHERE PanelCategoryPosition >= ? AND  PanelCategoryPosition < ? AND PanelId = ? ";

    /**
     * Second step of a two-step shift up, paired with negateCategoryRangeUpSql. Rows with -from <
     * pos <= -to become -pos + 1. Example from 3 to 1: 1 and 2 were negated to -1 and -2; both
     * match, since -1 <= -1 and -2 > -3, and they become 2 and 3.
     */
    private static final String reverseShiftCategoriesUpSql = 
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = -PanelCategoryPosition + 1 "+
        "WHERE PanelCategoryPosition <= -? AND  PanelCategoryPosition > -? AND PanelId = ? ";

    /**
     * Moves the row parked at Integer.MIN_VALUE into its target slot, which completes a park,
     * shift and restore move. If no row of the panel is parked, nothing changes; if several were
     * parked, all of them would take the same position.
     */
    private static final String restoreParkedCategorySql = 
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = ? "+
        "WHERE PanelCategoryPosition = "+Integer.MIN_VALUE+" AND PanelId = ? ";

    /**
     * After a removal at position p, every later row drops by one. Example: removing position 1
     * from 0..3 turns 2 and 3 into 1 and 2.
     */
    private static final String closeGapCategoriesSql =
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = PanelCategoryPosition - 1 "+
        "WHERE PanelCategoryPosition > ? AND PanelId = ? ";

    /**
     * Two-step form of the gap close, paired with negateCategoriesAfterSql: rows made negative
     * (pos < -p) become -pos - 1. Example removing 1: 2 and 3 go to -2 and -3, then to 1 and 2.
     * When p is 0 the test becomes pos < 0 and still matches only the negated rows.
     */
    private static final String negateCloseGapCategoriesSql = 
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = -PanelCategoryPosition - 1 "+
        "WHERE PanelCategoryPosition < -? AND PanelId = ? ";

    /**
     * Before an insert at p, rows at p and above rise by one. Example: inserting at 2 into 0..3
     * moves 2 and 3 to 3 and 4, which frees slot 2.
     */
    private static final String openGapCategoriesSql =
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = PanelCategoryPosition + 1 "+
        "WHERE PanelCategoryPosition >= ? AND PanelId = ? ";

    /**
     * Paired with negateCategoriesFromSql: after rows at p and above are negated, rows at or below
     * -p become -pos + 1. Example inserting at 2: 2 and 3 go to -2 and -3, then to 3 and 4. When p
     * is 0, the row at 0 stays 0 after negation and still matches pos <= 0, so it becomes 1.
     */
    private static final String negateOpenGapCategoriesSql = 
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = -PanelCategoryPosition + 1 "+
        "WHERE PanelCategoryPosition <= -? AND PanelId = ? ";

    /**
     * First step of the two-step shift down: positions in (from, to] are negated so that the
     * reverse statement can find them again.
     */
    private static final String negateCategoryRangeSql =
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = -PanelCategoryPosition "+
        "WHERE PanelCategoryPosition > ? AND PanelCategoryPosition <= ? AND  PanelId = ? ";

    /**
     * First step of the two-step shift up: positions in [to, from) are negated.
     */
    private static final String negateCategoryRangeUpSql = 
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = -PanelCategoryPosition "+
        "WHERE PanelCategoryPosition >= ? AND  PanelCategoryPosition < ? AND PanelId = ? ";

    /**
     * First step before negateCloseGapCategoriesSql: every position after the removed one is
     * negated.
     */
    private static final String negateCategoriesAfterSql = 
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = -PanelCategoryPosition "+
        "WHERE PanelCategoryPosition > ? AND PanelId = ? ";

    /**
     * First step before negateOpenGapCategoriesSql: every position from the insert point onward is
     * negated. Position 0 maps to 0, which the second step handles as shown there.
     */
    private static final String negateCategoriesFromSql =
        "UPDATE OPS_PanelCategory "+
        "SET PanelCategoryPosition = -PanelCategoryPosition "+
        "WHERE PanelCategoryPosition >= ? AND PanelId = ? ";

    /**
     * Same scheme as the category statements above, keyed by category id instead of panel id. The
     * row at the source position is parked at Integer.MIN_VALUE, so the shifts can pass over its
     * slot.
     */
    private static final String parkAttributePositionSql = 
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = "+Integer.MIN_VALUE+" "+
        "WHERE PanelAttributePosition = ? AND PanelCategoryId = ? ";

    /**
     * Attribute form of the forward-move shift: positions in (from, to] drop by one. Example from
     * 0 to 2: 1 and 2 become 0 and 1.
     */
    private static final String shiftAttributesDownSql =
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = PanelAttributePosition - 1 "+
        "WHERE PanelAttributePosition > ? AND PanelAttributePosition <= ? AND  PanelCategoryId = ? ";

    /**
     * Second step for negated attribute positions in (from, to]: -p becomes p - 1. Example from 0
     * to 2: -1 and -2 become 0 and 1.
     */
    private static final String reverseShiftAttributesDownSql = 
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = -PanelAttributePosition - 1 "+
        "WHERE PanelAttributePosition < -? AND PanelAttributePosition >= -? AND  PanelCategoryId = ? ";

    /**
     * Attribute form of the backward-move shift: positions in [to, from) rise by one. Example from
     * 2 to 0: 0 and 1 become 1 and 2.
     */
    private static final String shiftAttributesUpRangeSql =
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = PanelAttributePosition + 1 "+
        "WHERE PanelAttributePosition >= ? AND  PanelAttributePosition < ? AND PanelCategoryId = ? ";

    /**
     * Second step for negated attribute positions in [to, from): -p becomes p + 1. With to = 0 the
     * row at 0 negates to 0, still matches pos <= -0, and becomes 1.
     */
    private static final String reverseShiftAttributesUpRangeSql = 
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = -PanelAttributePosition + 1 "+
        "WHERE PanelAttributePosition <= -? AND  PanelAttributePosition > -? AND PanelCategoryId = ? ";

    /**
     * Puts the parked attribute into its target slot within the category.
     */
    private static final String restoreParkedAttributeSql = 
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = ? "+
        "WHERE PanelAttributePosition = "+Integer.MIN_VALUE+" AND PanelCategoryId = ? ";

    /**
     * Attribute form of the gap close after a removal at p: every later row drops by one.
     */
    private static final String closeGapAttributesSql =
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = PanelAttributePosition - 1 "+
        "WHERE PanelAttributePosition > ? AND PanelCategoryId = ? ";

    /**
     * Second step of the attribute gap close, paired with negateAttributesAfterSql: negated rows
     * below -p become -pos - 1.
     */
    private static final String negateCloseGapAttributesSql = 
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = -PanelAttributePosition - 1 "+
        "WHERE PanelAttributePosition < -? AND PanelCategoryId = ? ";

    /**
     * Attribute form of the gap open before an insert at p: rows at p and above rise by one.
     */
    private static final String openGapAttributesSql =
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = PanelAttributePosition + 1 "+
        "WHERE PanelAttributePosition >= ? AND PanelCategoryId = ? ";

    /**
     * Second step of the attribute gap open, paired with negateAttributesFromSql: rows at or below
     * -p become -pos + 1.
     */
    private static final String negateOpenGapAttributesSql = 
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = -PanelAttributePosition + 1 "+
        "WHERE PanelAttributePosition <= -? AND PanelCategoryId = ? ";

    /**
     * First step of the two-step forward move for attributes: it negates the range (from, to].
     */
    private static final String negateAttributeRangeSql =
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = -PanelAttributePosition "+
        "WHERE PanelAttributePosition > ? AND PanelAttributePosition <= ? AND  PanelCategoryId = ? ";

    /**
     * First step of the two-step backward move for attributes: it negates the range [to, from).
     */
    private static final String negateAttributeRangeUpSql = 
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = -PanelAttributePosition "+
        "WHERE PanelAttributePosition >= ? AND  PanelAttributePosition < ? AND PanelCategoryId = ? ";

    /**
     * First step before the two-step attribute gap close: it negates positions after p.
     */
    private static final String negateAttributesAfterSql = 
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = -PanelAttributePosition "+
        "WHERE PanelAttributePosition > ? AND PanelCategoryId = ? ";

    /**
     * First step before the two-step attribute gap open: it negates positions from p onward.
     */
    private static final String negateAttributesFromSql =
        "UPDATE OPS_PanelAttribute "+
        "SET PanelAttributePosition = -PanelAttributePosition "+
        "WHERE PanelAttributePosition >= ? AND PanelCategoryId = ? ";

    /**
     * Counts the verified panelist rows of one panel, from a different table than the unverified
     * rows removed above.
     */
    private static final String countPanelistsByPanelSql =
        "SELECT COUNT(*) " +
        "FROM OPS_Panelist " +
        "WHERE PanelId = ?";

    /*
     * SAVE PANEL
     */
    public void savePanel(final Panel panel) throws SurveyException {

        // A null panel fails with code 2 before any connection is taken.
        if (panel == null) {

            throw new SurveyException(2, StringTable.text(255944));
        }
        // Both handles are kept outside the try so the finally block can close whichever of them
        // got opened.
        PreparedStatement statement = null;
        Connection connection = null;

        try {

            // This connection writes only the panel row. insertCategory and saveCategoryAttributes
            // each open and close their own connection for the child rows.
            connection = ConnectionPoolManager.openConnection();

            // Insert the panel itself
            panel.setUpdatedAt(SequenceIdAllocator.nextId(61));
            // The value just allocated is stored through setUpdatedAt. It is bound first as the
            // key and then passed as the owner to every category insert; getId goes second.
            statement = connection.prepareStatement(StringTable.text(255981));
            statement.setLong(1, panel.getUpdatedAt());
            statement.setLong(2, panel.getId());
            statement.setString(3, panel.getName());
            statement.setLong(4, panel.getCreatedAt());
            statement.setLong(5, panel.getDeadline());
            statement.setString(6, Boolean.toString(panel.isEnabled()));
            statement.setInt(7, panel.getVersion());

            // Any count other than exactly one affected row stops with code 2 before any category
            // is written. The message includes the panel name and the new key.
            if (statement.executeUpdate() != 1) {
                throw new SurveyException(2,
                                            new StringBuffer().append(StringTable.text(256117)).
                                            append(panel.getName()).append(StringTable.text(213815)).
                                            append(panel.getUpdatedAt()).append(StringTable.text(325)).toString());
            }
            // Categories are written in list order with the loop index as their position, so three
            // sections get positions 0, 1 and 2. insertCategory sets each section's id first, and
            // saveCategoryAttributes then uses that id, so the two calls must stay in this order.
            for (int i = 0; i < panel.sectionCount(); i++) {
                Section category = panel.getSection(i);
                insertCategory(panel.getUpdatedAt(), category, i);
                saveCategoryAttributes(category);
            }
        } catch (SQLException e) {
            // Only SQL failures are wrapped here; a SurveyException thrown by a category or
            // attribute step passes through unchanged.
            throw new SurveyException(new StringBuffer().append(StringTable.text(256164)).append(e.toString()).
                                        toString(), statement);
        } finally {

            // Close failures are only logged, so they never replace an exception that is already
            // leaving the try block.
            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(
                                new StringBuffer().append(StringTable.text(256188)).append(e.getMessage()).toString
                                    ());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(
                                new StringBuffer().append(StringTable.text(256245)).append(e.getMessage()).toString
                                    ());
                }
            }
        }
    }

    /*
     * HAS PANELS FOR USER
     */
    public boolean hasPanelsForUser(final long userId) throws SurveyException {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            connection = ConnectionPoolManager.openConnection();
            statement = connection.prepareStatement(StringTable.text(255729));
            statement.setLong(1, userId);
            resultSet = statement.executeQuery();

            // An empty result and a count of zero both give false; any positive first column gives
            // true.
            if (resultSet.next() && resultSet.getInt(1) > 0) {
                return true;
            }
            return false;
        } catch (SQLException e) {

            throw new SurveyException(new StringBuffer().append(StringTable.text(255777)).append(e.toString()).
                                        toString(), statement);
        } finally {

            // The result set is closed before its statement, and the statement before the
            // connection, in reverse order of opening.
            if (resultSet != null) {

                try {
                    resultSet.close();
                } catch (Exception e) {
                    logger.warn(
                                new StringBuffer().append(StringTable.text(255800)).append(e.getMessage()).toString
                                    ());
                }
            }
            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(
                                new StringBuffer().append(StringTable.text(255845)).append(e.getMessage()).toString
                                    ());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(
                                new StringBuffer().append(StringTable.text(255898)).append(e.getMessage()).toString
                                    ());
                }
            }
        }
    }

    /*
     * LOAD PANEL
     * Loads panels from data store
     */
    public void loadPanel(final Panel panel) throws SurveyException {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            connection = ConnectionPoolManager.openConnection();

            // The row is looked up by the value from getId. Its first column then becomes the key
            // that every later lookup in this method uses.
            statement = connection.prepareStatement(StringTable.text(222680));
            statement.setLong(1, panel.getId());
            resultSet = statement.executeQuery();

            // A missing row fails with code 3, a different code from the 2 used elsewhere in this
            // class. The message is built from the panel's key before it is overwritten below.
            if (!resultSet.next()) {
                throw new SurveyException(3,
                                            new StringBuffer().append(StringTable.text(222803)).
                                            append(panel.getUpdatedAt()).append(StringTable.text(222826)).toString());
            }
            // Kept in a local so the panelist count at the end uses the key read here.
            final long myPanelId = resultSet.getLong(1);
            panel.setUpdatedAt(myPanelId);
            panel.setId(resultSet.getLong(2));
            panel.setName(resultSet.getString(3));
            panel.setCreatedAt(resultSet.getLong(4));
            panel.setDeadline(resultSet.getLong(5));
            // The flag is stored as text. Boolean.valueOf gives true only for a case-insensitive
            // "true", so null or any other text loads as false; savePanel writes it back with
            // Boolean.toString.
            panel.setEnabled(Boolean.valueOf(resultSet.getString(6)).booleanValue());
            panel.setVersion(resultSet.getInt(7));

            // A second matching row is only logged; the panel keeps the values from the first row.
            if (resultSet.next()) {
                logger.warn(
                            new StringBuffer().append(StringTable.text(222844)).append(panel.getUpdatedAt()).
                            append(StringTable.text(222890)).toString());
            }
            // Closed here because the same connection runs the next query and the category load.
            resultSet.close();
            resultSet = null;
            statement.close();
            statement = null;
            // The second query is keyed by the panel key just read, not by getId.
            statement = connection.prepareStatement(StringTable.text(222898));
            statement.setLong(1, panel.getUpdatedAt());
            resultSet = statement.executeQuery();

            // If no row comes back, the parent id keeps whatever value the panel object already
            // had.
            if (resultSet.next()) {
                panel.setParentId(resultSet.getLong(1));
            }
            resultSet.close();
            resultSet = null;
            statement.close();
            statement = null;
            // The panel key must already be set, because loadCategories binds getUpdatedAt to find
            // the sections.
            loadCategories(connection, panel);
            // Depth is the result of PanelistDao.countForPanel for this panel key; a new
            // PanelistDao is created on each load.
            panel.setDepth(new PanelistDao().countForPanel(myPanelId));
        } catch (SQLException e) {

            throw new SurveyException(new StringBuffer().append(StringTable.text(215288)).append(e.toString()).
                                        toString(), statement);
        } finally {

            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception e) {
                    logger.warn(
                                new StringBuffer().append(StringTable.text(222959)).append(e.getMessage()).toString
                                    ());
                }
            }
            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(
                                new StringBuffer().append(StringTable.text(222998)).append(e.getMessage()).toString
                                    ());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(
                                new StringBuffer().append(StringTable.text(223045)).append(e.getMessage()).toString
                                    ());
                }
            }
        }
    }

    /**
     * Returns the int result of one query bound to the panel id, through QueryHelper instead of a
     * local connection.
     */
    public int countSignUpSurveys(final long panelId) throws SurveyException {

        try {
            return (QueryHelper.queryInt(null, StringTable.text(222589), panelId));
        } catch (SQLException e) {
            // The failure is wrapped with code 2, and the full stack trace is added as text
            // instead of only the message.
            throw new SurveyException(2,
                                        new StringBuffer().append(StringTable.text(222641)).append(panelId).append(StringTable.text(
                                            811)).append(Utilities.getStackTraceAsString(e)).toString());
        }
    }

    /**
     * Writes the panel's fields back under its existing key; no new id is allocated here.
     */
    public void updatePanel(final Panel panel) throws SurveyException {
        
        Connection connection = null;
        PreparedStatement statement = null;
        PreparedStatement statement1 = null;
        
        try {
            connection = ConnectionPoolManager.openConnection();
            // Takes the same seven values savePanel writes, but the key from getUpdatedAt is bound
            // last, at index 7.
            statement = connection.prepareStatement(StringTable.text(222250));
            statement.setLong(1, panel.getId());
            statement.setString(2, panel.getName());
            statement.setLong(3, panel.getCreatedAt());
            statement.setLong(4, panel.getDeadline());
            statement.setString(5, Boolean.toString(panel.isEnabled()));
            statement.setInt(6, panel.getVersion());
            statement.setLong(7, panel.getUpdatedAt());

            final int rowCount = statement.executeUpdate();

            // Zero or several affected rows are only logged, not thrown, so the follow-up
            // statements still run.
            if (rowCount < 1) {
                logger.warn(
                    new StringBuffer().append(StringTable.text(222388)).append(panel.getUpdatedAt()).append(StringTable.text(140602)).toString());
            } else if (rowCount > 1) {
                logger.warn(
                    new StringBuffer().append(StringTable.text(222425)).append(panel.getUpdatedAt()).append(StringTable.text(140602)).toString());
            }
            // Closed and set to null before the follow-up statements, so the finally block does
            // not close it again.
            statement.close();
            statement = null;
            // Two follow-up statements keyed by the panel key. The first uses the same
            // string-table entry that deletePanel runs on the panel id.
            QueryHelper.executeUpdate(connection, StringTable.text(221911), panel.getUpdatedAt());
            QueryHelper.executeUpdate(connection, StringTable.text(222468), panel.getUpdatedAt());
            // A parent id of zero or less skips this step. Otherwise the panel key and the parent
            // id are bound as the only two values.
            if (panel.getParentId() > 0l) {
                statement1 = connection.prepareStatement(StringTable.text(222521));
                statement1.setLong(1, panel.getUpdatedAt());
                statement1.setLong(2, panel.getParentId());
                statement1.executeUpdate();
            }
        } catch (SQLException e) {
            throw new SurveyException(new StringBuffer().append(StringTable.text(221698)).append(e.toString()).toString(), statement);
        } finally {
            
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(221717)).append(e.getMessage()).toString());
                }
            }
            if (statement1 != null) {
                try {
                    statement1.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(221717)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(221767)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Deletes a panel together with the rows below it, working from the innermost rows outward on
     * one connection.
     */
    public void deletePanel(final long panelId) throws SurveyException {
       
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        
        try {
            connection = ConnectionPoolManager.openConnection();
            // Iterates the rows of the same string-table query that loadCategories uses to read a
            // panel's categories, taking the first column of each row as a category id.
            statement = connection.prepareStatement(StringTable.text(215182));
            statement.setLong(1, panelId);
            resultSet = statement.executeQuery();

            // Each pass reassigns statement to a newly prepared one while the outer result set is
            // still being read.
            while (resultSet.next()) {
                
                long id = resultSet.getLong(1);
                
                // For each category this repeats the steps saveCategoryAttributes runs: a
                // statement for each row of an inner query keyed by the category id, then a
                // statement keyed by the category id.
                statement = connection.prepareStatement(StringTable.text(213968));
                statement.setLong(1, id);
                resultSet1 = statement.executeQuery();

                while (resultSet1.next()) {
                    QueryHelper.executeUpdate(connection, StringTable.text(214066), resultSet1.getLong(1));
                }
                // After that, the entry removeCategory runs for a single category is applied here
                // to each category id.
                QueryHelper.executeUpdate(connection, StringTable.text(214128), id);
                QueryHelper.executeUpdate(connection, StringTable.text(216918), id);

            }
            // The panel-level statements run only after every category has been handled. The first
            // one is the follow-up entry also used by updatePanel.
            QueryHelper.executeUpdate(connection, StringTable.text(221911), panelId);

            final int rowCount = QueryHelper.executeUpdate(connection, StringTable.text(221963), panelId);

            // Zero or several removed rows only log a warning; the method still returns normally.
            if (rowCount < 1) {
                logger.warn(new StringBuffer().append(StringTable.text(222003)).append(panelId).toString());
            } else if (rowCount > 1) {
                logger.warn(new StringBuffer().append(StringTable.text(222048)).append(panelId).toString());
            }
        } catch (SQLException e) {
            throw new SurveyException(new StringBuffer().append(StringTable.text(222099)).append(e.toString()).toString(), statement);
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(222118)).append(e.getMessage()).toString());
                }
            }
            if (resultSet1 != null) {
                try {
                    resultSet1.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(222118)).append(e.getMessage()).toString());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(222159)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {
                
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(222208)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Adds one attribute at a position the caller chooses. The connection is opened here and
     * passed to insertAttributeRow, which runs the position step, allocates the id and writes the
     * row.
     */
    public void insertAttribute(final Choice attribute, final long categoryID, final int position) throws SurveyException {
        
        Connection connection = null;
        try {
            connection = ConnectionPoolManager.openConnection();
            // This catch can only come from opening the connection, because insertAttributeRow
            // wraps its own SQL errors in SurveyException, which passes through unchanged.
            insertAttributeRow(connection, attribute, categoryID, position);
        } catch (SQLException e) {
            throw new SurveyException(2, new StringBuffer().append(StringTable.text(221809)).append(e.getMessage()).toString());
        } finally {
            if (connection != null) {
                
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(221855)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Writes a new title and position for one category by its id. It runs a single statement, with
     * no separate position step like the one insertCategory runs.
     */
    public void updateCategory(final Section category, final int position) throws SurveyException {
        
        Connection connection = null;
        PreparedStatement statement = null;

        try {
            connection = ConnectionPoolManager.openConnection();
            statement = connection.prepareStatement(StringTable.text(221507));
            statement.setString(1, category.getTitle());
            statement.setInt(2, position);
            statement.setLong(3, category.getId());

            // A missing or duplicated id is only logged, with the category id in the message.
            final int rowCount = statement.executeUpdate();

            if (rowCount < 1) {
                logger.warn(new StringBuffer().append(StringTable.text(221612)).append(category.getId()).append(StringTable.text(140602)).toString());
            } else if (rowCount > 1) {
                logger.warn(new StringBuffer().append(StringTable.text(221652)).append(category.getId()).append(StringTable.text(140602)).toString());
            }
        } catch (SQLException e) {
            throw new SurveyException(new StringBuffer().append(StringTable.text(221698)).append(e.toString()).toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(221717)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(221767)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /*
     * MOVE CATEGORY
     */
    public void moveCategory(final Panel panel, int from, int to) throws SurveyException {
        
        Connection connection = null;
        PreparedStatement statement = null;
        // Read once per call. When either ConfigEntry check is true, the middle step runs as two
        // statements with the same bindings; otherwise it runs as one.
        ConfigEntry resources = ConfigEntry.of(SystemGlobals.getErrorReporter());
        int rowCount;
        // The panel key comes from getUpdatedAt, the value savePanel allocated, not from getId.
        final long panelId = panel.getUpdatedAt();

        try {
            connection = ConnectionPoolManager.openConnection();
            // The first step is bound to the source position and the panel key. Exactly one
            // affected row is expected, and any other count is only logged.
            statement = connection.prepareStatement(StringTable.text(219896));
            statement.setInt(1, from);
            statement.setLong(2, panelId);
            rowCount = statement.executeUpdate();

            if (rowCount < 1) {
                logger.warn(new StringBuffer().append(StringTable.text(220010)).append(from).append(StringTable.text(85691)).append(panelId).toString());
            } else if (rowCount > 1) {
                logger.warn(new StringBuffer().append(StringTable.text(220079)).append(from).append(StringTable.text(85691)).append(panelId).toString());
            }
            // Closed but not set to null; every path below reassigns statement before the finally
            // block can see it.
            statement.close();

            // Forward moves bind (from, to); backward moves and from == to bind (to, from).
            // Example: from 1 to 3 takes this branch, while from 3 to 1 and from 2 to 2 take the
            // else branch.
            if (from < to) {

                // On the two-statement path both statements get the same three bindings, and the
                // first is closed before the second is prepared.
                if (resources.nameContainsTokenD() || resources.nameContainsTokenF()) {

                    final PreparedStatement closeGap = connection.prepareStatement(StringTable.text(220144));

                    closeGap.setInt(1, from);
                    closeGap.setInt(2, to);
                    closeGap.setLong(3, panelId);
                    closeGap.executeUpdate();
                    closeGap.close();
                    statement = connection.prepareStatement(StringTable.text(220301));
                } else {
                    statement = connection.prepareStatement(StringTable.text(220464));
                }
                statement.setInt(1, from);
                statement.setInt(2, to);
                statement.setLong(3, panelId);
                statement.executeUpdate();
            } else {

                // The backward branch swaps the order of its bounds: to is bound first and from
                // second, on both the one-statement and the two-statement path.
                if (resources.nameContainsTokenD() || resources.nameContainsTokenF()) {

                    final PreparedStatement openGap = connection.prepareStatement(StringTable.text(220624));

                    openGap.setInt(1, to);
                    openGap.setInt(2, from);
                    openGap.setLong(3, panelId);
                    openGap.executeUpdate();
                    openGap.close();
                    statement = connection.prepareStatement(StringTable.text(220781));
                } else {
                    statement = connection.prepareStatement(StringTable.text(220944));
                }
                statement.setInt(1, to);
                statement.setInt(2, from);
                statement.setLong(3, panelId);
                statement.executeUpdate();
            }
            // The last step binds the target position. Again one affected row is expected, and
            // other counts are only logged.
            statement.close();
            statement = null;
            statement = connection.prepareStatement(StringTable.text(221104));
            statement.setInt(1, to);
            statement.setLong(2, panelId);
            rowCount = statement.executeUpdate();

            if (rowCount < 1) {
                logger.warn(new StringBuffer().append(StringTable.text(221218)).append(to).append(StringTable.text(221283)).append(panelId).toString());
            } else if (rowCount > 1) {
                logger.warn(new StringBuffer().append(StringTable.text(221292)).append(to).append(StringTable.text(221283)).append(panelId).toString());
            }
        } catch (SQLException e) {

            // Any SQL failure in the three steps ends the move here; the steps that already ran
            // are not reversed by this method.
            throw new SurveyException(new StringBuffer().append(StringTable.text(221363)).append(e.toString()).toString(), statement);
        } finally {

            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(221393)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(221454)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Moves an attribute with the same three steps and the same from/to branch rule as
     * moveCategory. The rows are scoped by the category id from getId instead of a panel key.
     */
    public void moveAttribute(final Section category, int from, int to) throws SurveyException {
        
        Connection connection = null;
        PreparedStatement statement = null;
        // The same two ConfigEntry checks as in moveCategory choose between the one-statement and
        // the two-statement middle step.
        ConfigEntry resources = ConfigEntry.of(SystemGlobals.getErrorReporter());
        int rowCount;
        final long categoryId = category.getId();

        try {
            connection = ConnectionPoolManager.openConnection();
            statement = connection.prepareStatement(StringTable.text(218171));
            statement.setInt(1, from);
            statement.setLong(2, categoryId);
            rowCount = statement.executeUpdate();

            if (rowCount < 1) {

                logger.warn(new StringBuffer().append(StringTable.text(218296)).append(from).append(StringTable.text(85691)).append(categoryId).toString());
            } else if (rowCount > 1) {
                logger.warn(new StringBuffer().append(StringTable.text(218367)).append(from).append(StringTable.text(85691)).append(categoryId).toString());
            }
            statement.close();

            // Example from 0 to 2 takes this branch with bindings (0, 2, id). From 2 to 0 takes
            // the else branch with (0, 2, id) as well, but goes through different statements.
            if (from < to) {

                if (resources.nameContainsTokenD() || resources.nameContainsTokenF()) {

                    final PreparedStatement closeGap = connection.prepareStatement(StringTable.text(218434));

                    closeGap.setInt(1, from);
                    closeGap.setInt(2, to);
                    closeGap.setLong(3, categoryId);
                    closeGap.executeUpdate();
                    closeGap.close();
                    statement = connection.prepareStatement(StringTable.text(218604));
                } else {
                    statement = connection.prepareStatement(StringTable.text(218780));
                }
                statement.setInt(1, from);
                statement.setInt(2, to);
                statement.setLong(3, categoryId);
                statement.executeUpdate();
            } else {

                if (resources.nameContainsTokenD() || resources.nameContainsTokenF()) {

                    final PreparedStatement openGap = connection.prepareStatement(StringTable.text(218953));

                    openGap.setInt(1, to);
                    openGap.setInt(2, from);
                    openGap.setLong(3, categoryId);
                    openGap.executeUpdate();
                    openGap.close();
                    statement = connection.prepareStatement(StringTable.text(219123));
                } else {
                    statement = connection.prepareStatement(StringTable.text(219299));
                }
                statement.setInt(1, to);
                statement.setInt(2, from);
                statement.setLong(3, categoryId);
                statement.executeUpdate();
            }
            statement.close();
            // The final step is bound to the target position and the category id; a count other
            // than one is only logged.
            statement = connection.prepareStatement(StringTable.text(219472));
            statement.setInt(1, to);
            statement.setLong(2, categoryId);
            rowCount = statement.executeUpdate();

            if (rowCount < 1) {

                logger.warn(new StringBuffer().append(StringTable.text(219597)).append(to).append(StringTable.text(219664)).append(categoryId).toString());
            } else if (rowCount > 1) {
                logger.warn(new StringBuffer().append(StringTable.text(219676)).append(to).append(StringTable.text(219664)).append(categoryId).toString());
            }
        } catch (SQLException e) {

            throw new SurveyException(new StringBuffer().append(StringTable.text(219749)).append(e.toString()).toString(), statement);
        } finally {

            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(219780)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(219842)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Runs a position step bound to the insert position and the panel id, then writes the category
     * with a newly allocated id. savePanel calls it once per section with positions 0, 1, 2 and so
     * on, on a connection it opens for each call.
     */
    public void insertCategory(final long panelId, final Section category, final int position) throws SurveyException {

        Connection connection = null;
        PreparedStatement statement = null;
        ConfigEntry resources = ConfigEntry.of(SystemGlobals.getErrorReporter());

        try {
            connection = ConnectionPoolManager.openConnection();

            // When either check is true, two statements run with the same two bindings; otherwise
            // one does.
            if (resources.nameContainsTokenD() || resources.nameContainsTokenF()) {

                final PreparedStatement openGap = connection.prepareStatement(StringTable.text(217531));

                openGap.setInt(1, position);
                openGap.setLong(2, panelId);
                openGap.executeUpdate();
                openGap.close();
                statement = connection.prepareStatement(StringTable.text(217657));
            } else {
                statement = connection.prepareStatement(StringTable.text(217788));
            }
            statement.setInt(1, position);
            statement.setLong(2, panelId);
            statement.executeUpdate();
            statement.close();
            // The id is set on the section before its row is written, so callers such as savePanel
            // can use it afterwards for the section's attributes.
            category.setId(SequenceIdAllocator.nextId(62));
            statement = connection.prepareStatement(StringTable.text(217917));
            statement.setLong(1, category.getId());
            statement.setLong(2, panelId);
            statement.setString(3, category.getTitle());
            statement.setInt(4, position);
            statement.executeUpdate();
        } catch (SQLException e) {

            // The message includes the panel id, so a failed insert can be traced back to its
            // panel.
            throw new SurveyException(new StringBuffer().append(StringTable.text(218036)).append(panelId).append(StringTable.text(1594)).append(e.toString()).toString(), statement);
        } finally {

            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(218063)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(218121)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Removes one category and then runs a position step bound to permanentPosition and the panel
     * id. The caller has to pass the position the category actually held.
     */
    public void removeCategory(final long panelId, final long categoryId, final int permanentPosition) throws SurveyException {
        
        // Ids of zero or less are rejected with code 2, with a detail line added, before any
        // connection is opened.
        if (categoryId <= 0) {

            final SurveyException exc = new SurveyException(2, StringTable.text(216852));
            exc.appendDetail(StringTable.text(216888));
            throw exc;
        }
        ConfigEntry resources = ConfigEntry.of(SystemGlobals.getErrorReporter());
        Connection connection = null;
        PreparedStatement statement = null;
        
        try {

            connection = ConnectionPoolManager.openConnection();
            // Runs the same entry that deletePanel applies to each category, keyed by this
            // category id, before the position step.
            QueryHelper.executeUpdate(connection, StringTable.text(216918), categoryId);

            // The same ConfigEntry choice as in the insert and move methods decides whether one or
            // two statements run with the same bindings.
            if (resources.nameContainsTokenD() || resources.nameContainsTokenF()) {

                final PreparedStatement closeGap = connection.prepareStatement(StringTable.text(216974));

                closeGap.setInt(1, permanentPosition);
                closeGap.setLong(2, panelId);
                closeGap.executeUpdate();
                closeGap.close();

                statement = connection.prepareStatement(StringTable.text(217099));

            } else {
                statement = connection.prepareStatement(StringTable.text(217229));
            }
            statement.setInt(1, permanentPosition);
            statement.setLong(2, panelId);
            statement.executeUpdate();
        } catch (SQLException e) {

            // The error is reported with code 2 and a detail line instead of being passed the
            // statement, unlike most other methods here.
            final SurveyException exc = new SurveyException(2, new StringBuffer().append(StringTable.text(217357)).append(categoryId).append(StringTable.text(217390)).append(e.getMessage()).toString());
            exc.appendDetail(StringTable.text(217393));
            throw exc;
        } finally {

            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(217418)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(217478)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Removes one attribute by id and then runs a position step bound to permanentPosition and the
     * owning category id.
     */
    public void removeAttribute(final long categoryId, final long attributeId, final int permanentPosition) throws SurveyException {
        
        // Ids of zero or less are rejected with code 2 before any connection is opened.
        if (attributeId <= 0) {
        
            final SurveyException exc = new SurveyException(2, StringTable.text(216133));
            exc.appendDetail(StringTable.text(216170));
            throw exc;
        }
        
        Connection connection = null;
        PreparedStatement statement = null;
        ConfigEntry resources = ConfigEntry.of(SystemGlobals.getErrorReporter());
        
        try {
            connection = ConnectionPoolManager.openConnection();
            // The first entry is the one saveCategoryAttributes runs for each attribute row; both
            // statements are keyed by this attribute id and run before the position step.
            QueryHelper.executeUpdate(connection, StringTable.text(214066), attributeId);
            QueryHelper.executeUpdate(connection, StringTable.text(216201), attributeId);

            // The same one-statement or two-statement choice as the other position steps, here
            // bound to the category id.
            if (resources.nameContainsTokenD() || resources.nameContainsTokenF()) {

                final PreparedStatement closeGap = connection.prepareStatement(StringTable.text(216259));

                closeGap.setInt(1, permanentPosition);
                closeGap.setLong(2, categoryId);
                closeGap.executeUpdate();
                closeGap.close();
                statement = connection.prepareStatement(StringTable.text(216396));
            } else {
                statement = connection.prepareStatement(StringTable.text(216538));
            }
            statement.setInt(1, permanentPosition);
            statement.setLong(2, categoryId);
            statement.executeUpdate();
        } catch (SQLException e) {

            // The message carries the attribute id and the position that was passed in, which
            // helps when the position step fails.
            final SurveyException exc = new SurveyException(2, new StringBuffer().append(StringTable.text(216678)).append(attributeId).append(StringTable.text(216716)).append(permanentPosition).append(StringTable.text(216723)).append(e.getMessage()).toString());

            exc.appendDetail(StringTable.text(216170));
            throw exc;
        } finally {

            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(216727)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    
                    logger.warn(new StringBuffer().append(StringTable.text(216793)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Runs one statement keyed by the panel id and wraps any failure with code 2.
     */
    public void deleteUnverifiedPanelists(final long panelId) throws SurveyException {
        
        Connection connection = null;
        try {
            connection = ConnectionPoolManager.openConnection();
            QueryHelper.executeUpdate(connection, StringTable.text(215994), panelId);
        } catch (SQLException e) {

            throw new SurveyException(2, new StringBuffer().append(StringTable.text(216047)).append(e.toString()).toString());
        } finally {

            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(216078)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /*
     * LOADING METHODS
     */
    public LongKeyMap loadPanelOwners() throws SurveyException {
        
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // Starts empty and stays empty when the query returns no rows, so callers never receive
        // null from this method.
        LongKeyMap owners = new LongKeyMap();
        
        try {
            connection = ConnectionPoolManager.openConnection();
            statement = connection.prepareStatement(StringTable.text(215765));
            resultSet = statement.executeQuery();

            // For each row, the first column is the key and the second is stored boxed as a Long.
            while (resultSet.next()) {

                owners.put(resultSet.getLong(1), new Long(resultSet.getLong(2)));
            }
        } catch (SQLException e) {
        
            throw new SurveyException(new StringBuffer().append(StringTable.text(215803)).append(e.toString()).toString(), statement);
        } finally {

            if (resultSet != null) {

                try {
                    resultSet.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215832)).append(e.getMessage()).toString());
                }
            }
            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215883)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215942)).append(e.getMessage()).toString());
                }
            }
        }
        return (owners);
    }

    /**
     * Reads a count first, sizes the array from it, and then fills the array from a second query
     * in the order its rows arrive.
     */
    public long[] loadSignUpSurveyIds() throws SurveyException {
            
        Connection connection = null;
        PreparedStatement statement = null;
        PreparedStatement statement1 = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        int count = 0;
        long array[] = null;
        
        try {
            connection = ConnectionPoolManager.openConnection();
            statement = connection.prepareStatement(StringTable.text(215476));
            resultSet = statement.executeQuery();

            // The array exists only if the count query returned a row; its length is that count,
            // which can be zero.
            if (resultSet.next()) {

                count = resultSet.getInt(1);
                array = new long[count];
            }
            resultSet.close();
            resultSet = null;
            statement.close();
            statement = null;
            statement1 = connection.prepareStatement(StringTable.text(215519));
            resultSet1 = statement1.executeQuery();
            // pos grows by one for each row, so ids fill indices 0, 1, 2 in the order the second
            // query returns them.
            int pos = 0;

            while (resultSet1.next()) {

                // Writes into the array sized from the first query, so the second query must
                // return no more rows than that count.
                array[pos] = resultSet1.getLong(1);
                pos++;
            }
            resultSet1.close();
            resultSet1 = null;
            statement1.close();
            statement1 = null;
        } catch (SQLException e) {
        
            throw new SurveyException(new StringBuffer().append(StringTable.text(215562)).append(e.toString()).toString(), statement);
        } finally {

            if (resultSet != null) {

                try {
                    resultSet.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215594)).append(e.getMessage()).toString());
                }
            }
            if (resultSet1 != null) {

                try {
                    resultSet1.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215594)).append(e.getMessage()).toString());
                }
            }
            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215648)).append(e.getMessage()).toString());
                }
            }
            if (statement1 != null) {

                try {
                    statement1.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215648)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215710)).append(e.getMessage()).toString());
                }
            }
        }
        // Returns null if the count query gave no row at all.
        return (array);
    }

    /**
     * Counts the panel's categories, places each one at the array index given by its stored
     * position, then loads its attributes and adds it to the panel in index order. It opens a
     * connection of its own in place of the one passed in and closes that connection in its
     * finally block.
     */
    private void loadCategories(Connection connection, final Panel panel) throws SurveyException {
        
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        int total = 0;
        
        try {
            connection = ConnectionPoolManager.openConnection();
            statement = connection.prepareStatement(StringTable.text(215125));
            statement.setLong(1, panel.getUpdatedAt());
            resultSet = statement.executeQuery();
            
            if (resultSet.next()) {
            
                total = resultSet.getInt(1);
            }
            
            // A count of zero returns straight away and adds no sections; the finally block still
            // closes what was opened.
            if (total == 0) {
                return;
            }
            
            resultSet.close();
            resultSet = null;
            statement.close();
            statement = null;
            statement = connection.prepareStatement(StringTable.text(215182));
            statement.setLong(1, panel.getUpdatedAt());
            resultSet = statement.executeQuery();
            // Sized by the count read above. A category's slot is its position, so positions must
            // run from 0 to count minus 1; for example 0, 1 and 2 fill a three-slot array exactly.
            Section[] tempCategories = new Section[total];

            while (resultSet.next()) {

                Section category = new Section();
                long myCategoryId = resultSet.getLong(1);
                category.setId(myCategoryId);
                category.setTitle(resultSet.getString(2));

                int myPosition = resultSet.getInt(3);
                // Only the id and title are set. The position picks the slot and is not kept on
                // the Section.
                tempCategories[myPosition] = category;
            }
            resultSet.close();
            resultSet = null;
            statement.close();
            statement = null;

            // Each category gets its attributes before it is added to the panel, so sections reach
            // the panel already filled.
            for (int i = 0; i < tempCategories.length; i++) {
                Section category = tempCategories[i];
                loadAttributes(connection, category);
                panel.addSection(category);
            }
        } catch (SQLException e) {

            throw new SurveyException(new StringBuffer().append(StringTable.text(215288)).append(e.toString()).toString(), statement);
        } finally {

            if (resultSet != null) {

                try {
                    resultSet.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215305)).append(e.getMessage()).toString());
                }
            }
            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215359)).append(e.getMessage()).toString());
                }
            }
            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215421)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Uses the same count-then-fill scheme as loadCategories for one category, on the caller's
     * connection, which this method does not close.
     */
    private void loadAttributes(Connection connection, final Section category) throws SurveyException {
        
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        try {
            int total = 0;
            statement = connection.prepareStatement(StringTable.text(214677));
            statement.setLong(1, category.getId());
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                total = resultSet.getInt(1);
            }
            // A category with no attributes returns before the second query is prepared.
            if (total == 0) {
                return;
            }
            resultSet.close();
            resultSet = null;
            statement.close();
            statement = null;
            statement = connection.prepareStatement(StringTable.text(214743));
            statement.setLong(1, category.getId());
            resultSet = statement.executeQuery();
            Choice[] tempAttributes = new Choice[total];

            // Each row becomes a new Choice. Its slot comes from column 8, not from the order the
            // rows arrive in.
            while (resultSet.next()) {

                Choice attribute = new Choice();
                // Columns 2 to 7 are set as label, value, flags, position, max length and note, in
                // that order. They mirror how insertAttributeRow binds placeholders 3 to 8.
                attribute.setChoiceId(resultSet.getLong(1));
                attribute.setLabel(resultSet.getString(2));
                attribute.setValue(resultSet.getString(3));
                attribute.setFlags(resultSet.getInt(4));
                attribute.setPosition(resultSet.getInt(5));
                attribute.setMaxLength(resultSet.getInt(6));
                attribute.setNote(resultSet.getString(7));

                int myPosition = resultSet.getInt(8);
                // The stored position must lie in the range 0 to count minus 1 for the row to fit
                // its slot.
                tempAttributes[myPosition] = attribute;
            }

            // Slots are visited in index order, so choices are added to the category in
            // stored-position order.
            for (int i = 0; i < tempAttributes.length; i++) {

                Choice anAttribute = tempAttributes[i];

                // attribute type 2 carries a list of items
                if (anAttribute.getFlags() == 2) {
                    loadOptions(connection, anAttribute);
                }
                category.addChoice(anAttribute);
            }
        } catch (SQLException e) {

            throw new SurveyException(new StringBuffer().append(StringTable.text(214977)).append(e.toString()).toString(), statement);
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215009)).append(e.getMessage()).toString());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(215063)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Uses the same count-then-fill scheme for the items of one list attribute. Column 1 is not
     * read, so an item's id is not carried into its Label.
     */
    private void loadOptions(Connection connection, final Choice attribute) throws SurveyException {
    
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        try {
            int total = 0;
            statement = connection.prepareStatement(StringTable.text(214286));
            statement.setLong(1, attribute.getChoiceId());
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                total = resultSet.getInt(1);
            }
            if (total == 0) {
                return;
            }
            resultSet.close();
            resultSet = null;
            statement.close();
            statement = null;
            statement = connection.prepareStatement(StringTable.text(214357));
            statement.setLong(1, attribute.getChoiceId());
            resultSet = statement.executeQuery();
            // Sized from the count; each item goes into the slot named by its position column.
            Label[] tempItems = new Label[total];

            while (resultSet.next()) {

                // The text and code come from columns 2 and 3, the same pair that
                // insertAttributeOptions writes at placeholders 3 and 4.
                Label item = new Label();
                item.setText(resultSet.getString(2));
                item.setCode(resultSet.getString(3));
                int myPosition = resultSet.getInt(4);
                tempItems[myPosition] = item;
            }

            // Items are added in slot order, so the attribute's option list follows the stored
            // positions.
            for (int i = 0; i < tempItems.length; i++) {

                Label item = tempItems[i];
                attribute.addOption(item);
            }
        } catch (SQLException e) {

            throw new SurveyException(new StringBuffer().append(StringTable.text(214517)).append(e.toString()).toString(), statement);
        } finally {

            if (resultSet != null) {

                try {
                    resultSet.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(214553)).append(e.getMessage()).toString());
                }
            }
            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(214611)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Rewrites a category's attributes. It runs a statement for each row of a query keyed by the
     * category id, then one statement keyed by the category id, and then writes every choice again
     * at its list index on a connection it opens itself.
     */
    private void saveCategoryAttributes(final Section category) throws SurveyException {
        
        // A null section fails with code 2 before any connection is opened.
        if (category == null) {
            throw new SurveyException(2, StringTable.text(213922));
        }
        
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        try {
            connection = ConnectionPoolManager.openConnection();
            // Keyed by getId, so insertCategory must have set the id before this runs, as
            // savePanel arranges.
            statement = connection.prepareStatement(StringTable.text(213968));
            statement.setLong(1, category.getId());
            resultSet = statement.executeQuery();

            while (resultSet.next()) {

                QueryHelper.executeUpdate(connection, StringTable.text(214066), resultSet.getLong(1));
            }
            // Runs after the loop, so the per-row statements keyed by the query's first column
            // have all finished first.
            QueryHelper.executeUpdate(connection, StringTable.text(214128), category.getId());
            final int max = category.getChoiceCount();

            // Positions follow list order: the choice at index 0 gets position 0, and so on. Each
            // insertAttributeRow call also allocates a new id for its choice.
            for (int i = 0; i < max; i++) {

                insertAttributeRow(connection, category.getChoice(i), category.getId(), i);
            }
        } catch (SQLException e) {

            throw new SurveyException(2, new StringBuffer().append(StringTable.text(214185)).append(e.getMessage()).toString());
        } finally {

            if (connection != null) {

                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(214230)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Used by insertAttribute and saveCategoryAttributes. It runs on their connection and closes
     * only the statements it prepares.
     */
    private void insertAttributeRow(Connection connection, final Choice attribute, final long categoryID, final int position) throws SurveyException {
    
        PreparedStatement statement = null;
        // Read on every call, so each attribute insert makes the one-statement or two-statement
        // choice again.
        ConfigEntry resources = ConfigEntry.of(SystemGlobals.getErrorReporter());
        
        try {
            // When either check is true, a first statement bound to the position and category id
            // runs and is closed before the second one is prepared.
            if (resources.nameContainsTokenD() || resources.nameContainsTokenF()) {

                final PreparedStatement openGap = connection.prepareStatement(StringTable.text(213097));

                openGap.setInt(1, position);

                openGap.setLong(2, categoryID);
                openGap.executeUpdate();
                openGap.close();
                statement = connection.prepareStatement(StringTable.text(213235));
            } else {
                statement = connection.prepareStatement(StringTable.text(213378));
            }
            statement.setInt(1, position);
            statement.setLong(2, categoryID);
            statement.executeUpdate();
            statement.close();

            /*
             * INSERT THE PANEL ATTRIBUTE
             */
            statement = connection.prepareStatement(StringTable.text(213519));
            // Uses the form of the allocator that takes a connection, unlike savePanel and
            // insertCategory, so the id is drawn on the same connection as the insert.
            final long id = SequenceIdAllocator.nextId(connection, 63);

            // Set on the choice before the insert so that the options written afterwards can bind
            // it as their owner.
            attribute.setChoiceId(id);
            statement.setLong(1, id);
            statement.setLong(2, categoryID);
            statement.setString(3, attribute.getLabel());
            statement.setString(4, attribute.getValue());
            statement.setInt(5, attribute.getFlags());
            // getPosition goes into the sixth placeholder, while the position argument goes into
            // the ninth. The two values are independent of each other.
            statement.setInt(6, attribute.getPosition());
            statement.setInt(7, attribute.getMaxLength());
            statement.setString(8, attribute.getNote());
            statement.setInt(9, position);

            // Any count other than exactly one row stops with code 2 before options are written.
            // The message includes the label and the new id.
            if (statement.executeUpdate() != 1) {

                throw new SurveyException(2, new StringBuffer().
                                                                                                                                                                                                                                           append(StringTable.text(213749)).
                                                                                                                                                                                                                                           append(attribute.getLabel()).
                                                                                                                                                                                                                                           append(StringTable.text(213815)).
                                                                                                                                                                                                                                           append(attribute.getChoiceId()).
                                                                                                                                                                                                                                           append(StringTable.text(325)).toString());
            }
            statement.close();
            statement = null;

            // attribute type 2 carries a list of items
            if (attribute.getFlags() == 2) {
                // Runs on the same connection after the attribute id is set and the insert
                // statement is closed.
                insertAttributeOptions(connection, attribute);
            }
        } catch (SQLException e) {

            throw new SurveyException(new StringBuffer().append(StringTable.text(213821)).append(e.toString()).toString(), statement);
        } finally {

            if (statement != null) {

                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(213856)).append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Writes each option of a list attribute with a new id, the attribute's id as owner, and its
     * list index as position.
     */
    private void insertAttributeOptions(Connection connection, final Choice attribute) throws SurveyException {
        PreparedStatement statement = null;
        try {
            final int max = attribute.getOptionCount();

            // An empty or negative option count writes nothing and returns without preparing a
            // statement.
            if (max <= 0) {
                return;
            }
            for (int i = 0; i < max; i++) {

                Label item = attribute.getOption(i);

                // A new statement is prepared for each option and closed at the end of that pass,
                // so at most one is open at a time.
                statement = connection.prepareStatement(StringTable.text(212713));

                // Each item id is drawn through the shared connection; the loop index i becomes
                // the item's position, so item 0 gets position 0.
                statement.setLong(1, SequenceIdAllocator.nextId(connection, 64));
                statement.setLong(2, attribute.getChoiceId());
                statement.setString(3, item.getText());
                statement.setString(4, item.getCode());
                // The same index is used in the failure message, which identifies the option by
                // text, attribute label, attribute id and index.
                statement.setInt(5, i);

                if (statement.executeUpdate() != 1) {

                    throw new SurveyException(2, new StringBuffer().
                                                                                                                                                                                                                                               append(StringTable.text(212889)).
                                                                                                                                                                                                                                               append(item.getText()).
                                                                                                                                                                                                                                               append(StringTable.text(212965)).
                                                                                                                                                                                                                                               append(attribute.getLabel()).
                                                                                                                                                                                                                                               append(StringTable.text(212984)).
                                                                                                                                                                                                                                               append(attribute.getChoiceId()).
                                                                                                                                                                                                                                               append(StringTable.text(212992)).
                                                                                                                                                                                                                                               append(i).toString());
                }
                statement.close();
                statement = null;
            }
        } catch (SQLException e) {
            throw new SurveyException(new StringBuffer().append(StringTable.text(213010)).append(e.toString()).toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    logger.warn(new StringBuffer().append(StringTable.text(213038)).append(e.getMessage()).toString());
                }
            }
        }
    }
}
