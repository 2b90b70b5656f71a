/*
 * Persists sample definitions as a header row plus child condition rows, each condition holding a
 * list of string values, using JDBC prepared statements whose SQL text comes from StringTable.
 * Writes store the header first and then call insertConditions, which deletes the stored
 * conditions for the definition id and re-inserts every Column2 of the object under newly
 * allocated ids. Loads read the header first and then loadConditions, which runs one more value
 * query per condition row. Ids come from SequenceIdAllocator and are written back into the passed
 * objects: the Table2 id and the Column2 width. Each method apart from insertConditions gets its
 * own Connection from ConnectionPoolManager and closes what it opened in finally, logging any
 * close failure instead of throwing. The public methods report SQL failures as SurveyException.
 */
package app.survey.store;

import app.notify.Column2;
import app.notify.ItemCollection;
import app.notify.Setting;
import app.notify.Table2;
import app.strings.StringTable;
import errors.SurveyException;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data access for SampleDefinition headers and their conditions (and condition
 * values). The header itself is stored in OPS_SampleDefinition; the conditions
 * are stored in OPS_SampleCondition, and each condition's list of values is
 * stored in OPS_SampleConditionValue. This class handles persistence
 * (insert / load / update / delete) and the small in-place updates on the
 * header.
 *
 * Columns are kept in these fields:
 *   - Table2: Kind <- MaxSampleSize, Mode <- SampleType, Visible <- IsValid,
 *             Index <- PanelistCount, X <- CreatedDate, Y <- CreatedBy,
 *             H <- UpdatedDate, W <- UpdatedBy, Z <- PanelId.
 *   - Column2: Width <- SampleConditionId, Offset <- PanelAttributeId,
 *              Align <- MultipleSelectionType, Span <- SearchType.
 */
public class SampleDefinitionDao {

    /**
     * Logger whose name is read from StringTable; it is used here only for warnings about close
     * failures and unexpected row counts.
     */
    private static final Logger logger = Logger.getLogger(StringTable.get(3181));

    /**
     * Eleven placeholders, in the same order in which insertDefinition binds its parameters: id,
     * name, the four Table2 values Kind, Mode, Visible and Index, then X, Y, H, W and Z.
     */
    private static final String INSERT_DEFINITION =
        "INSERT INTO OPS_SampleDefinition "
        + "(SampleDefinitionId, SampleDefinitionName, MaxSampleSize, "
        + "SampleType, IsValid, PanelistCount, CreatedDate, CreatedBy, "
        + "UpdatedDate, UpdatedBy, PanelId) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Five placeholders: new condition id, owning definition id, then the Offset, Align and Span
     * of the Column2.
     */
    private static final String INSERT_CONDITION =
        "INSERT INTO OPS_SampleCondition "
        + "(SampleConditionId, SampleDefinitionId, PanelAttributeId, "
        + "MultipleSelectionType, SearchType) "
        + "VALUES (?, ?, ?, ?, ?)";

    /**
     * Three placeholders: new value id, owning condition id, and the value text.
     */
    private static final String INSERT_CONDITION_VALUE =
    "INSERT INTO OPS_SampleConditionValue " + "(SampleConditionValueId, SampleConditionId, StringValue) "
            + "VALUES (?, ?, ?)";

    private static final String DELETE_DEFINITION =
    "DELETE FROM OPS_SampleDefinition WHERE SampleDefinitionId = ? ";

    private static final String DELETE_CONDITION_VALUES =
        "DELETE FROM OPS_SampleConditionValue WHERE SampleConditionId = ? ";

    private static final String DELETE_CONDITION =
        "DELETE FROM OPS_SampleCondition WHERE SampleConditionId = ? ";

    /**
     * The created-date and created-by columns and PanelId are not part of the SET list, so an
     * update leaves them as they were inserted.
     */
    private static final String UPDATE_DEFINITION =
        "UPDATE OPS_SampleDefinition "
        + "SET SampleDefinitionName = ?, MaxSampleSize = ?, SampleType = ?, "
        + "IsValid = ?, PanelistCount = ?, UpdatedDate = ?, UpdatedBy = ? "
        + "WHERE SampleDefinitionId = ? ";

    private static final String UPDATE_PANELIST_COUNT =
        "UPDATE OPS_SampleDefinition SET PanelistCount = ? WHERE SampleDefinitionId = ? ";

    private static final String UPDATE_IS_VALID =
    "UPDATE OPS_SampleDefinition SET IsValid = ? WHERE SampleDefinitionId = ? ";

    /**
     * Selects ten columns by position, matching the rs.getXxx(1..10) reads in loadDefinition.
     */
    private static final String SELECT_DEFINITION =
        "SELECT SampleDefinitionName, MaxSampleSize, SampleType, IsValid, "
        + "PanelistCount, CreatedDate, CreatedBy, UpdatedDate, UpdatedBy, "
        + "PanelId FROM OPS_SampleDefinition WHERE SampleDefinitionId = ?";

    private static final String SELECT_CONDITIONS =
        "SELECT SampleConditionId, PanelAttributeId, MultipleSelectionType, "
        + "SearchType FROM OPS_SampleCondition WHERE SampleDefinitionId = ?";

    private static final String SELECT_CONDITION_VALUES =
    "SELECT StringValue FROM OPS_SampleConditionValue WHERE SampleConditionId = ?";

    /**
     * Used to find each condition of a definition before deleting it together with its values.
     */
    private static final String SELECT_CONDITION_IDS =
        "SELECT SampleConditionId FROM OPS_SampleCondition WHERE SampleDefinitionId = ?";

    /**
     * Returns only the summary columns that loadDefinitionsByPanel copies into a Setting.
     */
    private static final String SELECT_DEFINITIONS_BY_PANEL =
        "SELECT SampleDefinitionId, SampleDefinitionName, IsValid, "
        + "PanelistCount FROM OPS_SampleDefinition WHERE PanelId = ?";

    // -------------------------------------------------------------------------
    // HEADER + CONDITIONS
    // -------------------------------------------------------------------------

    /**
     * Inserts a new sample-definition header and its conditions, allocating ids
     * from SequenceIdAllocator.
     */
    public void insertDefinition(Table2 pDefinition) throws SurveyException {
        // A null definition is rejected with error code 2 before any connection is opened.
        if (pDefinition == null) {
            throw new SurveyException(2, StringTable.get(251976));
        }
        PreparedStatement pstmt = null;
        Connection con = null;
        try {
            con = ConnectionPoolManager.openConnection();
            // The id is allocated and stored on the object before the insert runs, so the caller
            // keeps the new id even if the insert later fails.
            long newID = SequenceIdAllocator.nextId(69);
            pDefinition.setId(newID);

            // The statement text is looked up in StringTable; the parameters below are bound
            // strictly by position.
            String sql = StringTable.get(252030);
            pstmt = con.prepareStatement(sql);

            pstmt.setLong(1, newID);
            pstmt.setString(2, pDefinition.getName());
            pstmt.setLong(3, pDefinition.getKind());
            pstmt.setLong(4, pDefinition.getMode());
            // The valid flag is written as one of two StringTable texts, and loadDefinition turns
            // that text back into a boolean.
            if (pDefinition.isVisible()) {
                pstmt.setString(5, StringTable.get(71044));
            } else {
                pstmt.setString(5, StringTable.get(71398));
            }
            pstmt.setLong(6, pDefinition.getIndex());

            // Positions 7 to 11 take X, Y, H, W and Z unchanged as longs.
            pstmt.setLong(7, pDefinition.getX());
            pstmt.setLong(8, pDefinition.getY());
            pstmt.setLong(9, pDefinition.getH());
            pstmt.setLong(10, pDefinition.getW());
            pstmt.setLong(11, pDefinition.getZ());

            int updated = pstmt.executeUpdate();

            // Anything other than exactly one inserted row is an error, and it is raised before
            // any condition is written.
            if (updated != 1) {
                throw new SurveyException(2, StringTable.get(252255)
                        + pDefinition.getName());
            }

            // Must run after setId above, because insertConditions keys the delete and the inserts
            // on sampleDef.getId(); a SurveyException raised in there is not caught below and
            // reaches the caller as is.
            insertConditions(pDefinition);
        } catch (SQLException e) {
            // The failed statement is passed along with the message so that SurveyException can
            // report it; pstmt may still be null if prepareStatement itself failed.
            throw new SurveyException(StringTable.get(252320) + e.toString(), pstmt);
        } finally {
            // The statement is closed before the connection, and close failures are only logged so
            // they never hide the outcome of the try block.
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(252350) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(252413) + ex.getMessage());
                }
            }
        }
    }

    /**
     * Reads one header by id, then attaches its conditions; it never returns null, because a
     * missing row throws error code 3 and a row found always yields a filled Table2.
     */
    public Table2 loadDefinition(long pDefinitionID) throws SurveyException {
        Table2 retVal = null;
        retVal = new Table2();
        Connection con = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = ConnectionPoolManager.openConnection();
            String loadSql = StringTable.get(251480);
            pstmt = con.prepareStatement(loadSql);
            pstmt.setLong(1, pDefinitionID);
            boolean empty = true;
            rs = pstmt.executeQuery();

            if (rs.next()) {
                empty = false;
                retVal.setId(pDefinitionID);
                retVal.setName(rs.getString(1));
                // The local sampleType is reused: column 2 goes to Kind and column 3 to Mode.
                int sampleType = rs.getInt(2);
                retVal.setKind(sampleType);
                sampleType = rs.getInt(3);
                retVal.setMode(sampleType);
                String isValidStr = rs.getString(4);
                // The Boolean(String) constructor yields true only for the text "true" in any
                // case; null or any other text, including a stored false marker, yields false.
                Boolean isValid = new Boolean(isValidStr);
                retVal.setVisible(isValid.booleanValue());

                int cnt = rs.getInt(5);
                retVal.setIndex(cnt);

                retVal.setX(rs.getLong(6));
                retVal.setY(rs.getLong(7));
                retVal.setH(rs.getLong(8));
                retVal.setW(rs.getLong(9));
                retVal.setZ(rs.getLong(10));
            }

            // The empty flag is cleared only inside the first rs.next(), so a missing id always
            // ends up here.
            if (empty) {
                throw new SurveyException(3,
                        StringTable.get(251671)
                                + pDefinitionID
                                + StringTable.get(222826));
            }
            // A second row for the same id is only logged; the first row has already been used.
            if (rs.next()) {
                logger.warn(StringTable.get(251717) + pDefinitionID + StringTable.get(222890));
            }
            // The header result set and statement are closed and nulled before the conditions
            // load, so the finally block does not close them again. The connection stays open
            // until the finally block.
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            // loadConditions appends to whatever columns retVal holds, which here is none because
            // retVal was just created.
            loadConditions(retVal);
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(251786) + e.toString(), pstmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(251814) + ex.getMessage());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(251865) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(251924) + ex1.getMessage());
                }
            }
        }

        return retVal;
    }

    /**
     * Loads a short summary (id, name, valid flag and panelist count) of each
     * sample definition configured on the given panel id.
     */
    public ItemCollection loadDefinitionsByPanel(long pPanelID)
            throws SurveyException {
        // When the panel has no definitions, an empty collection is returned rather than null.
        ItemCollection retVal = new ItemCollection();

        Connection con = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = ConnectionPoolManager.openConnection();
            String loadSql = StringTable.get(251158);
            pstmt = con.prepareStatement(loadSql);
            pstmt.setLong(1, pPanelID);
            rs = pstmt.executeQuery();

            // Each row becomes a Setting: id, name, enabled from the valid text (true only for
            // "true" in any case), and level from the panelist count; conditions are not loaded
            // here.
            while (rs.next()) {
                Setting s = new Setting();
                long sid = rs.getLong(1);
                s.setId(sid);
                String name = rs.getString(2);
                s.setName(name);
                String isValidStr = rs.getString(3);
                Boolean isValid = new Boolean(isValidStr);
                s.setEnabled(isValid.booleanValue());
                int cnt = rs.getInt(4);
                s.setLevel(cnt);
                retVal.addSetting(s);
            }

            // Closing early and nulling the references leaves the finally block with only the
            // connection to release on success.
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(251274) + e.toString(), pstmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(251306) + ex.getMessage());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(251361) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(251424) + ex1.getMessage());
                }
            }
        }

        return retVal;
    }

    /**
     * Updates the header fields (name, max sample size, sample type, valid
     * flag, panelist count and update tracking) and then replaces all
     * conditions (and their values) with the ones held in the object.
     */
    public void updateDefinition(Table2 pDefinition) throws SurveyException {
        // There is no null check here, unlike insertDefinition; getName on a null definition fails
        // before any SQL runs.
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionPoolManager.openConnection();
            String sql = StringTable.get(250702);
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, pDefinition.getName());
            pstmt.setLong(2, pDefinition.getKind());
            pstmt.setLong(3, pDefinition.getMode());
            if (pDefinition.isVisible()) {
                pstmt.setString(4, StringTable.get(71044));
            } else {
                pstmt.setString(4, StringTable.get(71398));
            }
            pstmt.setLong(5, pDefinition.getIndex());
            // Only the update-tracking pair H and W is written, at positions 6 and 7; X, Y and Z
            // stay as stored, and the id at position 8 selects the row.
            pstmt.setLong(6, pDefinition.getH());
            pstmt.setLong(7, pDefinition.getW());

            pstmt.setLong(8, pDefinition.getId());
            int updated = pstmt.executeUpdate();
            // A count of zero or of more than one is only logged, not thrown, so the conditions
            // below are still rewritten even when no header row matched.
            if (updated < 1) {
                logger.warn(StringTable.get(250888) + pDefinition.getId()
                        + StringTable.get(140602));
            } else if (updated > 1) {
                logger.warn(StringTable.get(250948) + pDefinition.getId()
                        + StringTable.get(140602));
            }
            // If the object's condition array is null, the stored conditions are left alone; if
            // the array is empty, all stored conditions are deleted and none are inserted.
            insertConditions(pDefinition);
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(251014) + e.toString(), pstmt);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(251044) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(251105) + ex1.getMessage());
                }
            }
        }
    }

    /**
     * Convenience updater for the PanelistCount column only.
     */
    public void updatePanelistCount(Table2 pdef) throws SurveyException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionPoolManager.openConnection();
            String sql = StringTable.get(250287);
            pstmt = con.prepareStatement(sql);
            // Binds Index as the new panelist count and the id as the key; no other column or
            // condition is touched.
            pstmt.setLong(1, pdef.getIndex());
            pstmt.setLong(2, pdef.getId());
            int updated = pstmt.executeUpdate();
            // Row-count mismatches are warnings only, so a missing id makes this call a silent
            // no-op apart from the log.
            if (updated < 1) {
                logger.warn(StringTable.get(250367) + pdef.getId()
                        + StringTable.get(140602));
            } else if (updated > 1) {
                logger.warn(StringTable.get(250440) + pdef.getId()
                        + StringTable.get(140602));
            }
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(250519) + e.toString(), pstmt);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(250562) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(250636) + ex1.getMessage());
                }
            }
        }
    }

    /**
     * Convenience updater for the IsValid column only.
     */
    public void updateIsValid(Table2 pdef) throws SurveyException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionPoolManager.openConnection();
            String sql = StringTable.get(249918);
            pstmt = con.prepareStatement(sql);
            // Writes the same pair of StringTable texts that insertDefinition and updateDefinition
            // use for the visible flag.
            if (pdef.isVisible()) {
                pstmt.setString(1, StringTable.get(71044));
            } else {
                pstmt.setString(1, StringTable.get(71398));
            }
            pstmt.setLong(2, pdef.getId());
            // As in the other small updaters, zero or several matched rows are logged rather than
            // raised.
            int updated = pstmt.executeUpdate();
            if (updated < 1) {
                logger.warn(StringTable.get(249992) + pdef.getId()
                        + StringTable.get(140602));
            } else if (updated > 1) {
                logger.warn(StringTable.get(250057) + pdef.getId()
                        + StringTable.get(140602));
            }
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(250128) + e.toString(), pstmt);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(250163) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(250229) + ex1.getMessage());
                }
            }
        }

    }

    /**
     * Deletes the header and all of its conditions (and condition values).
     */
    public void deleteDefinition(Table2 pdef) throws SurveyException {
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            // Conditions and their values are removed first and the header last, so if the header
            // delete fails the conditions are already gone.
            long sampleID = pdef.getId();
            // This opens its own connection, so the header delete below runs on a different
            // Connection object from the condition deletes.
            deleteConditions(sampleID);
            QueryHelper.executeUpdate(conn, StringTable.get(249772), sampleID);
        } catch (SQLException e) {
            // Only SQLException is wrapped here, with code 2 and no statement; a SurveyException
            // from deleteConditions passes through unchanged.
            throw new SurveyException(2,
                    StringTable.get(249835) + e.toString());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(249865) + ex.getMessage());
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // PRIVATE HELPERS FOR CONDITIONS
    // -------------------------------------------------------------------------

    /**
     * Replaces the stored conditions of a sample definition: all existing
     * conditions are deleted from the datastore and the ones held in the
     * object are inserted again. Nothing is done when the object holds no
     * condition array.
     */
    private void insertConditions(Table2 sampleDef) throws SQLException,
            SurveyException {
        try {
            // A null array means "leave the conditions as stored". Any non-null array, even one of
            // length zero, triggers the full delete-and-reinsert below.
            Column2[] a = sampleDef.getColumns();
            if (a == null) {
                return;
            }
            long sampleID = sampleDef.getId();
            // The old conditions are deleted before the new ones are inserted, so a failure
            // partway through leaves only the conditions inserted so far.
            deleteConditions(sampleID);

            // The columns are inserted one at a time in array order, and each one gets a new id,
            // so condition ids change on every save.
            for (int i = 0; i < a.length; i++) {
                insertCondition(sampleID, a[i]);
            }
        } catch (SurveyException e) {
            // Adds a StringTable context text to the message of any condition failure, then
            // rethrows the same exception object.
            e.appendMessage(StringTable.get(249734));
            throw e;
        }
    }

    /**
     * Inserts a condition and its values.
     *
     * The newly allocated condition id is stored as the Width property of the
     * condition (Column2).
     */
    private void insertCondition(long pSampleID, Column2 pColumn)
            throws SQLException, SurveyException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionPoolManager.openConnection();
            // The condition id is written into the column's Width before the insert, so it stays
            // set on the object even if the insert fails.
            long newConditionID = SequenceIdAllocator.nextId(70);
            pColumn.setWidth(newConditionID);
            // Inserts the condition itself
            String insertConditionSql = StringTable.get(249401);
            pstmt = con.prepareStatement(insertConditionSql);

            pstmt.setLong(1, newConditionID);
            pstmt.setLong(2, pSampleID);
            // Offset, Align and Span fill positions 3 to 5; Offset is bound as a long, and Align
            // and Span as ints.
            pstmt.setLong(3, pColumn.getOffset());
            pstmt.setInt(4, pColumn.getAlign());
            pstmt.setInt(5, pColumn.getSpan());

            int updated = pstmt.executeUpdate();
            // Any count other than one aborts the call before any value is written; the message
            // carries the sample definition id.
            if (updated != 1) {
                throw new SurveyException(2, StringTable.get(249549)
                        + pSampleID);
            }

            // Inserts all the values
            StringList values = pColumn.getValues();
            // Values are inserted in list order, one call each, while this method's statement and
            // connection are still open. For example, a list of three values makes three calls
            // that allocate three value ids.
            for (int i = 0; i < values.size(); i++) {
                String v = values.get(i);
                insertConditionValue(newConditionID, v);
            }
        } catch (SQLException e) {
            // The message combines the sample definition id, a separator text and the SQL error,
            // and includes the statement when one was prepared.
            throw new SurveyException(StringTable.get(249647) + pSampleID + StringTable.get(1594)
                    + e.toString(), pstmt);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(249269) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(249339) + ex1.getMessage());
                }
            }
        }
    }

    /**
     * Inserts a single value into a condition.
     */
    private void insertConditionValue(long pConditionID, String pValue)
            throws SQLException, SurveyException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionPoolManager.openConnection();
            // Every value row gets its own id from SequenceIdAllocator, even when the same text
            // appears twice in a condition.
            long newValueID = SequenceIdAllocator.nextId(71);
            String insertConditionSql = StringTable.get(248952);
            pstmt = con.prepareStatement(insertConditionSql);
            pstmt.setLong(1, newValueID);
            pstmt.setLong(2, pConditionID);
            pstmt.setString(3, pValue);

            int updated = pstmt.executeUpdate();
            // Any count other than one is an error whose message names both the value and its
            // condition id.
            if (updated != 1) {
                throw new SurveyException(2, StringTable.get(249063)
                        + pValue + StringTable.get(249152) + pConditionID);
            }
        } catch (SQLException e) {
            // The SQL failure message also names the value and the condition id, followed by the
            // driver's error text.
            throw new SurveyException(StringTable.get(249176) + pValue
                    + StringTable.get(249152) + pConditionID
                    + StringTable.get(249265) + e.toString(), pstmt);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(249269) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(249339) + ex1.getMessage());
                }
            }
        }

    }

    /**
     * Retrieves all of the sample conditions and places them into the sample
     * definition object.
     */
    private void loadConditions(Table2 pSampleDef) throws SurveyException {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The definition id must already be set on pSampleDef, because it is the only key used
            // for the query.
            long sampleDefId = pSampleDef.getId();
            con = ConnectionPoolManager.openConnection();
            String loadSql = StringTable.get(248591);
            pstmt = con.prepareStatement(loadSql);
            pstmt.setLong(1, sampleDefId);

            rs = pstmt.executeQuery();
            // Each row runs a nested value query (loadConditionValues) while this result set is
            // still open, so N conditions cost N+1 queries.
            while (rs.next()) {
                Column2 column = new Column2();
                // Width receives the condition id; loadConditionValues reads it back as its key,
                // so it must be set before that call.
                column.setWidth(rs.getLong(1));
                column.setOffset(rs.getLong(2));
                column.setAlign(rs.getInt(3));
                column.setSpan(rs.getInt(4));

                // Values are attached before the column is added, so every column in pSampleDef
                // already has its value list filled.
                loadConditionValues(column);
                pSampleDef.addColumn(column);
            }
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(248723) + e.toString(), pstmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(248761) + ex.getMessage());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(248822) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(248891) + ex1.getMessage());
                }
            }
        }
    }

    /**
     * Retrieves all the values of a single condition and adds them to the
     * newly created condition/column of the sample definition object.
     */
    private void loadConditionValues(Column2 pColumn) throws SurveyException {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // A fresh list replaces whatever values the column held; a condition with no stored
            // values gets an empty list, not null.
            StringList values = new StringList();
            // Reads the condition id from Width, which loadConditions set just before calling this
            // method.
            long conditionID = pColumn.getWidth();
            con = ConnectionPoolManager.openConnection();
            String loadSql = StringTable.get(248265);
            pstmt = con.prepareStatement(loadSql);
            pstmt.setLong(1, conditionID);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            pColumn.setValues(values);
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(248342) + e.toString(), pstmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(248385) + ex.getMessage());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(248451) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(248525) + ex1.getMessage());
                }
            }
        }

    }

    /**
     * Deletes all the conditions of a sample definition.
     */
    private void deleteConditions(long pSampleID) throws SurveyException {
        PreparedStatement pstmt = null;
        Connection con = null;
        ResultSet rs = null;

        try {
            con = ConnectionPoolManager.openConnection();
            pstmt = con.prepareStatement(StringTable.get(247949));
            pstmt.setLong(1, pSampleID);
            // The condition ids for the definition are read first, then each is deleted together
            // with its values while this result set is still open; zero rows means nothing is
            // deleted.
            rs = pstmt.executeQuery();
            while (rs.next()) {
                deleteConditionWithValues(rs.getLong(1));
            }
        } catch (SQLException e) {
            // SQL failures become SurveyException code 2 without the statement attached, unlike
            // the insert and load helpers.
            throw new SurveyException(2,
                    StringTable.get(248028) + e.toString());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(248068) + ex.getMessage());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(248131) + ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex1) {
                    logger.warn(StringTable.get(248202) + ex1.getMessage());
                }
            }
        }

    }

    /**
     * Removes the values of the condition and the condition itself.
     */
    private void deleteConditionWithValues(long pID) throws SurveyException {
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();

            // Both statements run in sequence on the same connection and are keyed by the same
            // condition id; if the first fails, the second is not run.
            QueryHelper.executeUpdate(conn, StringTable.get(247720), pID);
            QueryHelper.executeUpdate(conn, StringTable.get(247786), pID);
        } catch (SQLException e) {
            throw new SurveyException(2,
                    StringTable.get(247847) + e.toString());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    logger.warn(StringTable.get(247886) + ex.getMessage());
                }
            }
        }
    }

}
