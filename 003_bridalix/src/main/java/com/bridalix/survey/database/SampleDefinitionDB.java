/*
 * Stores sample definitions and their filter conditions in three tables: a definition row,
 * condition rows linked to it by SampleDefinitionId, and value rows linked to a condition by
 * SampleConditionId. create and update write the definition row and then pass the definition's
 * conditions to createConditions, which clears the stored condition and value rows through
 * deleteConditions before inserting new ones. load reads the row and then fills in conditions and
 * their values through loadConditions and loadConditionValues, and delete removes child rows
 * before the definition. Every method borrows its own connection from ConnectionPool2 and closes
 * it in finally, and SQL errors are rethrown as PersistenceException.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.panel.PanelAttributeMapping;
import com.bridalix.survey.panel.SampleDefinition;
import com.bridalix.survey.panel.SampleDefinitionInfo;
import com.bridalix.survey.panel.SampleDefinitionInfoList;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds no instance state apart from the static logger; each call opens and closes its own JDBC
 * resources, and nested helpers take further connections of their own rather than sharing the
 * caller's.
 */
public class SampleDefinitionDB {
    /** Logger for this class
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.SampleDefinitionDB");

    /**
     * The column order here fixes the parameter indexes create binds: 1 is the new id, 5 the
     * IsValid text, 7 to 10 the created and updated stamps, and 11 the panel id.
     */
    private static final String InsertDefinitionSql =
            "INSERT INTO OPS_SampleDefinition " +
            "(SampleDefinitionId, SampleDefinitionName, MaxSampleSize, SampleType, IsValid, PanelistCount, CreatedDate, CreatedBy, UpdatedDate, UpdatedBy, PanelId) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * MultipleSelectionType and SearchType receive the mapping's level and position in
     * createCondition, and loadConditions reads them back into setLevel and setPosition in the
     * same order, so the two methods must change together.
     */
    private static final String InsertConditionSql =
        "INSERT INTO OPS_SampleCondition " +
        "(SampleConditionId, SampleDefinitionId, PanelAttributeId, MultipleSelectionType, SearchType) " +
        "VALUES (?, ?, ?, ?, ?)";

    /**
     * Each row holds one string value of one condition, so a condition with three values is stored
     * as three rows that share one SampleConditionId.
     */
    private static final String InsertConditionValueSql =
        "INSERT INTO OPS_SampleConditionValue " +
        "(SampleConditionValueId, SampleConditionId, StringValue) " +
        "VALUES (?, ?, ?)";

    /**
     * Removes only the definition row; delete runs deleteConditions first so that no condition row
     * is left referring to a removed definition.
     */
    private static final String DeleteDefinitionSql =
        "DELETE FROM OPS_SampleDefinition WHERE SampleDefinitionId = ? ";

    /**
     * Removes every value row of one condition; deleteCondition runs it before DeleteConditionSql
     * so that no value row is left referring to a removed condition.
     */
    private static final String DeleteConditionValuesSql =
        "DELETE FROM OPS_SampleConditionValue WHERE SampleConditionId = ? ";

    private static final String DeleteConditionSql =
        "DELETE FROM OPS_SampleCondition WHERE SampleConditionId = ? ";

    /**
     * CreatedDate, CreatedBy and PanelId are not in this statement, so they keep the values
     * written by create; the definition id is the last parameter, index 8.
     */
    private static final String UpdateDefinitionSql =
        "UPDATE OPS_SampleDefinition SET SampleDefinitionName = ?, " +
        "MaxSampleSize = ?, SampleType = ?, IsValid = ?, PanelistCount = ?, UpdatedDate = ?, UpdatedBy = ? " +
        "WHERE SampleDefinitionId = ? ";

    /**
     * Changes a single column by id and leaves conditions alone, unlike update, which also
     * rewrites the conditions.
     */
    private static final String UpdatePanelistCountSql =
        "UPDATE OPS_SampleDefinition SET " +
        "PanelistCount = ? " +
        "WHERE SampleDefinitionId = ? ";

    /**
     * Same shape as UpdatePanelistCountSql but for IsValid, which is stored as text.
     */
    private static final String UpdateValidSql =
        "UPDATE OPS_SampleDefinition SET " +
        "IsValid = ? " +
        "WHERE SampleDefinitionId = ? ";

    /**
     * Column positions 1 to 10 in this select are the indexes load reads with rs.getString, getInt
     * and getLong; the id is not selected because the caller already has it.
     */
    private static final String SelectDefinitionSql =
        "SELECT SampleDefinitionName, MaxSampleSize, SampleType, IsValid, " +
        "PanelistCount, CreatedDate, CreatedBy, UpdatedDate, UpdatedBy, PanelId " +
        "FROM OPS_SampleDefinition WHERE SampleDefinitionId = ?";

    /**
     * There is no ORDER BY, so the order in which conditions are added to a loaded definition is
     * whatever order the database returns.
     */
    private static final String SelectConditionsSql =
        "SELECT SampleConditionId, PanelAttributeId, MultipleSelectionType, SearchType " +
        "FROM OPS_SampleCondition WHERE SampleDefinitionId = ?";

    private static final String SelectConditionValuesSql =
        "SELECT StringValue FROM OPS_SampleConditionValue WHERE SampleConditionId = ?";

    /**
     * Fetches only ids; deleteConditions passes each one to deleteCondition, which removes the
     * values and then the condition.
     */
    private static final String SelectConditionIdsSql =
        "SELECT SampleConditionId FROM OPS_SampleCondition WHERE SampleDefinitionId = ?";

    /**
     * Selects only the four summary columns that loadList copies into SampleDefinitionInfo, so
     * loaded list entries carry no conditions or audit stamps.
     */
    private static final String SelectDefinitionsByPanelSql =
        "SELECT SampleDefinitionId, SampleDefinitionName, IsValid, PanelistCount " +
        "FROM OPS_SampleDefinition WHERE PanelId = ?";


    /**
     * Inserts a new definition under a freshly drawn id and then stores its conditions. The id is
     * written into the passed object before the insert runs, so the caller's object holds it even
     * if a later step throws.
     */
    public void create(SampleDefinition sampleDefinition) throws PersistenceException {
        // A null argument is rejected before any connection is borrowed or any id is drawn.
        if (sampleDefinition == null) {
            throw new PersistenceException(2,
            "SampleDefinitionDB.create(): sampleDefinition is null");
        }
        PreparedStatement sqlStmt = null;
        Connection con = null;
        try {
            con = ConnectionPool2.getConnection();
            // The id comes from SequenceManager with key 69; createCondition and
            // createConditionValue draw their ids with keys 70 and 71.
            long id = SequenceManager.nextId(69);
            sampleDefinition.setSampleDefinitionId(id);
            sqlStmt = con.prepareStatement(InsertDefinitionSql);
            sqlStmt.setLong(1, id);
            sqlStmt.setString(2, sampleDefinition.getName());
            sqlStmt.setLong(3, sampleDefinition.getSampleSize());
            sqlStmt.setLong(4, sampleDefinition.getSampleType());
            // IsValid is stored as the text "true" or "false"; load and loadList turn it back with
            // new Boolean(String), which gives true only for "true" in any letter case.
            if (sampleDefinition.isValid()) {
                sqlStmt.setString(5,"true");
            } else {
                sqlStmt.setString(5,"false");
            }
            sqlStmt.setLong(6, sampleDefinition.getPanelistCount());
            sqlStmt.setLong(7, sampleDefinition.getCreatedDate());
            sqlStmt.setLong(8, sampleDefinition.getCreatedBy());
            sqlStmt.setLong(9, sampleDefinition.getModifiedDate());
            sqlStmt.setLong(10, sampleDefinition.getModifiedBy());
            sqlStmt.setLong(11, sampleDefinition.getPanelId());
            int count = sqlStmt.executeUpdate();
            // Any count other than exactly one is treated as failure, and createConditions is not
            // reached in that case.
            if (count  != 1) {
                throw new PersistenceException(2,
                    "SampleDefinitionDB.create(): No row added for sample definition " + sampleDefinition.getName());
            }
            // Runs only after the definition row exists, so condition rows refer to a stored
            // definition; a PersistenceException from it is not caught by the SQLException handler
            // below and leaves after finally closes this statement.
            createConditions(sampleDefinition);
        } catch (java.sql.SQLException e) {
            // Any SQLException from preparing, binding or executing is wrapped with the method
            // name and the statement.
            throw new PersistenceException("SampleDefinitionDB.create(): " +
                    e.toString(), sqlStmt);
        } finally {
            // The statement is closed before the connection, and close failures are only logged so
            // that they do not replace the result or the exception of the insert.
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.create(): Cannot close PreparedStatement\n" + ": " + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.create(): Cannot close Connection\n" + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds a SampleDefinition from its stored row and then adds its conditions with their
     * values. A missing row throws PersistenceException with code 3, while the SQL failures here
     * are wrapped with the statement.
     */
    public SampleDefinition load(long sampleDefinitionId) throws PersistenceException {
        SampleDefinition sampleDefinition = new SampleDefinition();

        Connection con = null;
        PreparedStatement sqlStmt = null;
        ResultSet rs = null;
        try {
            con = ConnectionPool2.getConnection();
            sqlStmt = con.prepareStatement(SelectDefinitionSql);
            sqlStmt.setLong(1, sampleDefinitionId);
            rs = sqlStmt.executeQuery();
            // Only the first matching row is read into the object; its id is set from the argument
            // rather than from the result.
            if (rs.next()) {
                sampleDefinition.setSampleDefinitionId(sampleDefinitionId);
                sampleDefinition.setName(rs.getString(1));
                sampleDefinition.setSampleSize(rs.getInt(2));
                sampleDefinition.setSampleType(rs.getInt(3));
                // For example, a stored "TRUE" becomes true, while "yes" or a null column becomes
                // false.
                sampleDefinition.setValid(new Boolean(rs.getString(4)));
                sampleDefinition.setPanelistCount(rs.getInt(5));
                sampleDefinition.setCreatedDate(rs.getLong(6));
                sampleDefinition.setCreatedBy(rs.getLong(7));
                sampleDefinition.setModifiedDate(rs.getLong(8));
                sampleDefinition.setModifiedBy(rs.getLong(9));
                sampleDefinition.setPanelId(rs.getLong(10));
                // A second row for the same id is logged as a warning and ignored rather than
                // treated as an error.
                if (rs.next())
                    log.warn("SampleDefinitionDB.load(): " +
                    "Multiple rows matching Sample definition " + sampleDefinitionId + " in db.");
            } else {
                throw new PersistenceException(3,
                    "SampleDefinitionDB.load(): Sample definition " + sampleDefinitionId + " not found in DB.");
            }
            // The result set and statement are closed and nulled before conditions load, so they
            // are not held open during the nested queries and the finally block does not close
            // them a second time.
            rs.close();
            rs = null;
            sqlStmt.close();
            sqlStmt = null;
            // Relies on the id set just above, since loadConditions queries by
            // sampleDefinition.getSampleDefinitionId().
            loadConditions(sampleDefinition);
        } catch (java.sql.SQLException e) {
            throw new PersistenceException("SampleDefinitionDB.load(): " +
                    e.toString(), sqlStmt);
        } finally {
            // Make sure everything is closed/released
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.load(): Cannot close ResultSet\n" + e.getMessage());
                }
            }
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.load(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.load(): Cannot close Connection\n" + e.getMessage());
                }
            }
        }
        return sampleDefinition;
    }

    @SneakyThrows
    public SampleDefinitionInfoList loadList(long panelId) {
        SampleDefinitionInfoList sampleDefinitions = new SampleDefinitionInfoList();

        Connection con = null;
        PreparedStatement sqlStmt = null;
        ResultSet rs = null;
        try {
            con = ConnectionPool2.getConnection();
            sqlStmt = con.prepareStatement(SelectDefinitionsByPanelSql);
            sqlStmt.setLong(1, panelId);
            rs = sqlStmt.executeQuery();
            // Each row becomes a new SampleDefinitionInfo, added in the order the database returns
            // the rows.
            while (rs.next()) {
                SampleDefinitionInfo sampleDefinition = new SampleDefinitionInfo();
                sampleDefinition.setSampleDefinitionId(rs.getLong(1));
                sampleDefinition.setName(rs.getString(2));
                sampleDefinition.setValid(new Boolean(rs.getString(3)));
                sampleDefinition.setPanelistCount(rs.getInt(4));
                sampleDefinitions.addInfo(sampleDefinition);
            }
            // Closing and nulling here keeps the finally block from closing the same objects twice
            // on the normal path.
            rs.close();
            rs = null;
            sqlStmt.close();
            sqlStmt = null;
        } catch (java.sql.SQLException e) {
            throw new PersistenceException("SampleDefinitionDB.loadList(): " +
                    e.toString(), sqlStmt);
        } finally {
            // Make sure everything is closed/released
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.loadList(): Cannot close ResultSet\n" + e.getMessage());
                }
            }
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.loadList(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.loadList(): Cannot close Connection\n" + e.getMessage());
                }
            }
        }
        return sampleDefinitions;
    }

    /**
     * Overwrites the definition's editable columns by id and then replaces its conditions. The
     * argument is not null-checked, and a definition that has no stored row is only logged, after
     * which its conditions are still written.
     */
    public void update(SampleDefinition sampleDefinition) throws PersistenceException {

        Connection con = null;
        PreparedStatement sqlStmt = null;

        try {
            con = ConnectionPool2.getConnection();
            sqlStmt = con.prepareStatement(UpdateDefinitionSql);
            // Parameters follow UpdateDefinitionSql: name, size, type, IsValid text, panelist
            // count, modified date and user, and the id last.
            sqlStmt.setString(1, sampleDefinition.getName());
            sqlStmt.setLong(2, sampleDefinition.getSampleSize());
            sqlStmt.setLong(3, sampleDefinition.getSampleType());
            if (sampleDefinition.isValid()) {
                sqlStmt.setString(4,"true");
            } else {
                sqlStmt.setString(4,"false");
            }
            sqlStmt.setLong(5, sampleDefinition.getPanelistCount());
            sqlStmt.setLong(6, sampleDefinition.getModifiedDate());
            sqlStmt.setLong(7, sampleDefinition.getModifiedBy());
            sqlStmt.setLong(8, sampleDefinition.getSampleDefinitionId());
            int count = sqlStmt.executeUpdate();
            // Zero or several updated rows only produce a warning and do not throw, unlike create,
            // which requires exactly one inserted row.
            if (count < 1) {
                log.warn("SampleDefinitionDB.update(): " +
                "No rows for sample definition " + sampleDefinition.getSampleDefinitionId() + " have been updated.");
            } else if (count > 1) {
                log.warn("SampleDefinitionDB.update(): " +
                "multiple rows for sample definition " + sampleDefinition.getSampleDefinitionId() + " have been updated.");
            }
            // update conditions
            createConditions(sampleDefinition);
        } catch (java.sql.SQLException e) {
            throw new PersistenceException("SampleDefinitionDB.update(): " +
                    e.toString(), sqlStmt);
        } finally {
            // Make sure everything is closed/released
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                   log.warn("SampleDefinitionDB.update(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.update():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Writes only PanelistCount for the definition's id; the other columns and the conditions stay
     * as they are. A row count other than one is logged as in update, not thrown.
     */
    @SneakyThrows
    public void updatePanelistCount(SampleDefinition sampleDefinition) {
        Connection con = null;
        PreparedStatement sqlStmt = null;

        try {
            con = ConnectionPool2.getConnection();
            sqlStmt = con.prepareStatement(UpdatePanelistCountSql);
            // The count is bound as the first parameter and the id as the second, matching
            // UpdatePanelistCountSql.
            sqlStmt.setLong(1, sampleDefinition.getPanelistCount());
            sqlStmt.setLong(2, sampleDefinition.getSampleDefinitionId());
            int count = sqlStmt.executeUpdate();
            if (count < 1) {
                log.warn("SampleDefinitionDB.updatePanelistCount(): " +
                "No rows for sample definition " + sampleDefinition.getSampleDefinitionId() + " have been updated.");
            } else if (count > 1) {
                log.warn("SampleDefinitionDB.updatePanelistCount(): " +
                "multiple rows for sample definition " + sampleDefinition.getSampleDefinitionId() + " have been updated.");
            }
        } catch (java.sql.SQLException e) {
            throw new PersistenceException("SampleDefinitionDB.updatePanelistCount(): " +
                    e.toString(), sqlStmt);
        } finally {
            // Make sure everything is closed/released
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                   log.warn("SampleDefinitionDB.updatePanelistCount(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.updatePanelistCount():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Writes only IsValid for the definition's id, as the text "true" or "false", so load and
     * loadList read it back through new Boolean.
     */
    @SneakyThrows
    public void updateValid(SampleDefinition sampleDefinition) {
        Connection con = null;
        PreparedStatement sqlStmt = null;

        try {
            con = ConnectionPool2.getConnection();
            sqlStmt = con.prepareStatement(UpdateValidSql);
            if (sampleDefinition.isValid()) {
                sqlStmt.setString(1,"true");
            } else {
                sqlStmt.setString(1,"false");
            }
            sqlStmt.setLong(2, sampleDefinition.getSampleDefinitionId());
            // As in update, zero or several matching rows are logged as warnings and the method
            // still returns normally.
            int count = sqlStmt.executeUpdate();
            if (count < 1) {
                log.warn("SampleDefinitionDB.updateValid(): " +
                "No rows for sample definition " + sampleDefinition.getSampleDefinitionId() + " have been updated.");
            } else if (count > 1) {
                log.warn("SampleDefinitionDB.updateValid(): " +
                "multiple rows for sample definition " + sampleDefinition.getSampleDefinitionId() + " have been updated.");
            }
        } catch (java.sql.SQLException e) {
            throw new PersistenceException("SampleDefinitionDB.updateValid(): " +
                    e.toString(), sqlStmt);
        } finally {
            // Make sure everything is closed/released
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                   log.warn("SampleDefinitionDB.updateValid(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.updateValid():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Removes a definition's conditions and values first and then the definition row itself. The
     * connection borrowed here is used only for that last delete.
     */
    @SneakyThrows
    public void delete(SampleDefinition sampleDefinition) {
        Connection con = null;
        try {
            con = ConnectionPool2.getConnection();
            long sampleDefinitionId = sampleDefinition.getSampleDefinitionId();
            // deleteConditions uses connections of its own; if it throws, the definition row is
            // not deleted and the exception leaves after this connection is closed.
            deleteConditions(sampleDefinitionId);
            // DatabaseUtils.updateForId runs DeleteDefinitionSql with this id bound as its one
            // parameter.
            DatabaseUtils.updateForId(con, DeleteDefinitionSql, sampleDefinitionId);
        } catch (java.sql.SQLException e) {
            // SQL errors here are wrapped with code 2 and the message text only, without a
            // statement.
            throw new PersistenceException(2,
                    "SampleDefinitionDB.delete(): " + e.toString());
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.delete():Cannot close Connection\n" + e.getMessage());
                }
            }
        }

    }

    /**
     * Replaces the stored conditions of a definition with the ones it currently holds, and passes
     * PersistenceException on after recording this method in its trace.
     */
    private void createConditions (SampleDefinition sampleDefinition) throws PersistenceException {
        try {
            PanelAttributeMapping[] conditions = sampleDefinition.getConditions();
            // A null array means the stored conditions are left untouched and nothing is deleted.
            if (conditions == null)
                return;
            long sampleDefinitionId = sampleDefinition.getSampleDefinitionId();
            // Deleting first makes the call a replace, so running create or update again for the
            // same definition does not duplicate condition or value rows.
            deleteConditions(sampleDefinitionId);
            // Conditions are inserted one at a time in array order; if one fails, the ones before
            // it stay stored and the rest are skipped.
            for (int i = 0; i < conditions.length; i++) {
                createCondition(sampleDefinitionId, conditions[i]);
            }
        } catch (PersistenceException e) {
            // The method name is added to the exception's trace and the same exception object is
            // rethrown.
            e.addMethodCallTrace("SampleDefinitionDB.createConditions()");
            throw e;
        }
    }

    /**
     * Inserts one condition row for the definition and then one value row for each string in its
     * values. The new id is stored into the mapping before the insert, so the caller's object
     * carries the database id afterwards.
     */
    private void createCondition(long sampleDefinitionId, PanelAttributeMapping condition) throws PersistenceException {
        Connection con = null;
        PreparedStatement sqlStmt = null;
        try {
            con = ConnectionPool2.getConnection();
            // Uses sequence key 70, separate from the definition key 69 and the value key 71.
            long id = SequenceManager.nextId(70);
            condition.setMappingId(id);
            sqlStmt = con.prepareStatement(InsertConditionSql);
            sqlStmt.setLong(1, id);
            sqlStmt.setLong(2, sampleDefinitionId);
            sqlStmt.setLong(3, condition.getAttributeId());
            // Level is stored in MultipleSelectionType and position in SearchType, mirroring the
            // reads in loadConditions.
            sqlStmt.setInt(4, condition.getLevel());
            sqlStmt.setInt(5, condition.getPosition());
            int count = sqlStmt.executeUpdate();
            // As in create, anything but exactly one inserted row is an error, and no values are
            // inserted in that case.
            if (count  != 1) {
                throw new PersistenceException(2,
                    "SampleDefinitionDB.createCondition(): No row added for new sample condition in sample definition " + sampleDefinitionId);
            }
            // values.size() is called directly, so getValues() must not return null; an empty list
            // stores the condition row with no values.
            StringList values = condition.getValues();
            for (int j = 0; j < values.size(); j++) {
                // Every value row uses the condition id drawn above, and each insert takes its own
                // connection through createConditionValue.
                createConditionValue(id, values.get(j));
            }
        } catch (java.sql.SQLException e) {
            throw new PersistenceException("SampleDefinitionDB.createCondition(): Could not create condition for sample defintion " +
                sampleDefinitionId + " " + e.toString(), sqlStmt);
        } finally {
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.createCondition(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.createCondition():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Inserts a single value row under conditionId with an id drawn with key 71, and throws unless
     * exactly one row is added.
     */
    private void createConditionValue (long conditionId, String value) throws PersistenceException {
        Connection con = null;
        PreparedStatement sqlStmt = null;
        try {
            con = ConnectionPool2.getConnection();
            long id = SequenceManager.nextId(71);
            sqlStmt = con.prepareStatement(InsertConditionValueSql);
            sqlStmt.setLong(1, id);
            sqlStmt.setLong(2, conditionId);
            // The value is bound with setString, so it is stored as given.
            sqlStmt.setString(3, value);
            int count = sqlStmt.executeUpdate();
            if (count  != 1) {
                throw new PersistenceException(2,
                    "SampleDefinitionDB.createConditionValue(): No row added for new sample condition value '" +
                    value + "' in sample definition " + conditionId);
            }
        } catch (java.sql.SQLException e) {
            throw new PersistenceException("SampleDefinitionDB.createConditionValue(): Could not create new sample condition value '" +
                    value + "' in sample definition " + conditionId + ": \n" + e.toString(), sqlStmt);
        } finally {
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.createCondition(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.createCondition():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads every condition row of the definition, fills each mapping's values with a further
     * query, and appends it to the definition; a definition with no stored conditions gets none
     * added.
     */
    private void loadConditions(SampleDefinition sampleDefinition) throws PersistenceException {
        Connection con = null;
        PreparedStatement sqlStmt = null;
        ResultSet rs = null;
        try {
            long sampleDefinitionId = sampleDefinition.getSampleDefinitionId();
            con = ConnectionPool2.getConnection();
            sqlStmt = con.prepareStatement(SelectConditionsSql);
            sqlStmt.setLong(1, sampleDefinitionId);
            rs = sqlStmt.executeQuery();
            while (rs.next()) {
                // A new mapping is built for each row, and its mapping id is the SampleConditionId
                // used to find its values.
                PanelAttributeMapping mapping = new PanelAttributeMapping();
                mapping.setMappingId(rs.getLong(1));
                mapping.setAttributeId(rs.getLong(2));
                mapping.setLevel(rs.getInt(3));
                mapping.setPosition(rs.getInt(4));
                // Runs while this result set is still open, so each condition takes a second
                // connection from the pool for the duration of its value query.
                loadConditionValues(mapping);
                sampleDefinition.addCondition(mapping);
            }
        } catch (java.sql.SQLException e) {
            throw new PersistenceException("SampleDefinitionDB.loadConditions(): " +
                    e.toString(), sqlStmt);
        } finally {
            // Make sure everything is closed/released
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.loadConditions(): Cannot close ResultSet\n" + e.getMessage());
                }
            }
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.loadConditions(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.loadConditions():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Collects every stored string for the mapping's id into a new StringList and sets it on the
     * mapping, even when no rows match.
     */
    private void loadConditionValues (PanelAttributeMapping mapping) throws PersistenceException {
        Connection con = null;
        PreparedStatement sqlStmt = null;
        ResultSet rs = null;
        try {
            StringList conditionValues = new StringList();
            // The mapping id must already be set, as loadConditions does before calling, since it
            // is the key of the query.
            long mappingId = mapping.getMappingId();
            con = ConnectionPool2.getConnection();
            sqlStmt = con.prepareStatement(SelectConditionValuesSql);
            sqlStmt.setLong(1, mappingId);
            rs = sqlStmt.executeQuery();
            while (rs.next()) {
                conditionValues.add(rs.getString(1));
            }
            mapping.setValues(conditionValues);
        } catch (java.sql.SQLException e) {
            throw new PersistenceException("SampleDefinitionDB.loadConditionValues(): " +
                    e.toString(), sqlStmt);
        } finally {
            // Make sure everything is closed/released
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.loadConditionValues(): Cannot close ResultSet\n" + e.getMessage());
                }
            }
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.loadConditionValues(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.loadConditionValues():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Looks up the ids of every condition of the definition and deletes each condition along with
     * its values; a definition with no conditions deletes nothing.
     */
    private void deleteConditions(long sampleDefinitionId) throws PersistenceException {
        PreparedStatement sqlStmt = null;
        Connection con = null;
        ResultSet rs = null;
        try {
            con = ConnectionPool2.getConnection();
            sqlStmt = con.prepareStatement(SelectConditionIdsSql);
            sqlStmt.setLong(1, sampleDefinitionId);
            rs = sqlStmt.executeQuery();
            while (rs.next()) {
                long mappingId = rs.getLong(1);
                // deleteCondition borrows a separate connection while this result set stays open
                // on the current one.
                deleteCondition(mappingId);
            }
        } catch (java.sql.SQLException e) {
            // SQL errors are wrapped with code 2 and the message text only; a PersistenceException
            // from deleteCondition passes through unchanged.
            throw new PersistenceException(2,
                    "SampleDefinitionDB.deleteConditions(): " + e.toString());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.deleteConditions(): Cannot close ResultSet\n" + e.getMessage());
                }
            }
            if (sqlStmt != null) {
                try {
                    sqlStmt.close();
                }
                catch (Exception e) {
                    log.warn("SampleDefinitionDB.deleteConditions(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.deleteConditions():Cannot close Connection\n" + e.getMessage());
                }
            }
        }

    }

    /**
     * Deletes one condition and all its values, both statements on the same borrowed connection.
     */
    private void deleteCondition (long conditionId) throws PersistenceException {
        Connection con = null;
        try {
            con = ConnectionPool2.getConnection();
            // Value rows go first so that, by the time the condition row is removed, nothing
            // refers to it.
            DatabaseUtils.updateForId(con, DeleteConditionValuesSql, conditionId);
            DatabaseUtils.updateForId(con, DeleteConditionSql, conditionId);
        } catch (java.sql.SQLException e) {
            throw new PersistenceException(2,
                    "SampleDefinitionDB.deleteCondition(): " + e.toString());
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("SampleDefinitionDB.deleteCondition(): Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

}
