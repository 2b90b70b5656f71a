/*
 * Stores named string properties in a database table, keyed by property name and plugin class
 * name. Each public method opens its own connection through ConnectionPoolManager, runs one
 * prepared statement whose text is looked up by key in Strings.StringTable, and closes whatever it
 * opened in a finally block. saveProperty first calls getProperty, then either inserts a row with
 * a newly generated id or updates the existing row. SQL failures are rethrown as SurveyException,
 * and failures while closing are only logged as warnings.
 */
package app.survey.store;

import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import errors.SurveyException;

public class PluginPropertyStore {

  // Private Constants -------------------------------------------------------------------------------------------

  private static final String insertPropertySql =
      "INSERT INTO OPS_PluginProperty(PropertyId, PropertyName, PropertyValue, ClassName) VALUES (?, ?, ?, ?)";

  /**
   * Looks a property up by both name and class name, so one name can hold a separate value for
   * each plugin class.
   */
  private static final String selectPropertySql =
      "SELECT PropertyValue FROM OPS_PluginProperty WHERE PropertyName = ? AND ClassName = ?";

  private static final String deletePropertySql =
      "DELETE FROM OPS_PluginProperty WHERE PropertyName = ? AND ClassName = ?";

  private static final String deleteClassPropertiesSql =
      "DELETE FROM OPS_PluginProperty WHERE ClassName = ?";

  private static final String updatePropertySql =
    "UPDATE OPS_PluginProperty SET PropertyValue = ? WHERE PropertyName = ? AND ClassName = ?";

  // Class Variables ---------------------------------------------------------------------------------------------

  protected static Logger log = Logger.getLogger(Strings.StringTable.get(89280));

  // Public Methods ----------------------------------------------------------------------------------------------

  public void saveProperty(String name, String value, String className) throws SurveyException {

    // Both handles start as null so the finally block can tell which ones were opened. The
    // statement is also passed to SurveyException and is still null there if the failure came
    // before it was prepared.
    Connection conn = null;
    PreparedStatement sqlStatement = null;

    try {
      conn = ConnectionPoolManager.openConnection();

      // getProperty opens and closes its own connection while conn is still held, so one save
      // briefly uses two connections. A SurveyException from it is not caught below, but it still
      // passes through the finally block, which closes conn.
      String prop = getProperty(name, className);
      long plugInPropertyId;

      if ( prop == null ) {
        // Create a unique id for the property.
        plugInPropertyId = SequenceGenerator.nextId(conn, 50);

        // Insert branch: the parameters bind the new id, name, value and class name in that order,
        // so the statement behind this key must list its placeholders in the same order.
        sqlStatement = conn.prepareStatement(Strings.StringTable.get(90006));

        sqlStatement.setLong(1, plugInPropertyId);
        sqlStatement.setString(2, name);
        sqlStatement.setString(3, value);
        sqlStatement.setString(4, className);
      }
      else {
        // Update branch: the value binds first, then the name and the class name, so the keyed
        // statement must take them in that order. No id is bound, so the existing row id is not
        // changed.
        sqlStatement = conn.prepareStatement(Strings.StringTable.get(90109));

        sqlStatement.setString(1, value);
        sqlStatement.setString(2, name);
        sqlStatement.setString(3, className);
      }

      sqlStatement.executeUpdate();
    }
    catch (SQLException e) {
      throw new SurveyException(Strings.StringTable.get(90303) + e.toString(), sqlStatement);
    }
    finally {
      // Each close has its own try, so a failure closing the statement is logged and the
      // connection is still closed. Swallowing these errors keeps them from replacing an exception
      // already being thrown.
      if (sqlStatement != null) {
        try {
          sqlStatement.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(90198) + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(90254) + e.toString());
        }
      }
    }
  }

  /**
   * Returns the stored value for the name and class pair, or null when no row matches. If several
   * rows match, only the first is read.
   */
  public java.lang.String getProperty(String name, String className) throws SurveyException {

    Connection conn = null;
    PreparedStatement sqlStatement = null;
    ResultSet results = null;

    try {
      conn = ConnectionPoolManager.openConnection();

      sqlStatement = conn.prepareStatement(Strings.StringTable.get(89741));

      sqlStatement.setString(1, name);
      sqlStatement.setString(2, className);

      results = sqlStatement.executeQuery();

      if (results.next()) {
        return results.getString(1);
      }
      else {
        return null;
      }
    }
    catch (SQLException e) {
      throw new SurveyException(Strings.StringTable.get(89981) + e.toString(), sqlStatement);
    }
    finally {
      if (results != null) {
        try {
          results.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(89827) + e.toString());
        }
      }
      if (sqlStatement != null) {
        try {
          sqlStatement.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(89876) + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(89932) + e.toString());
        }
      }
    }
  }

  /**
   * Removing a pair that does not exist is not an error: the update count is ignored and the
   * method returns normally.
   */
  public void deleteProperty(String name, String className) throws SurveyException {

    Connection conn = null;
    PreparedStatement sqlStatement = null;

    try {
      conn = ConnectionPoolManager.openConnection();

      sqlStatement = conn.prepareStatement(Strings.StringTable.get(89530));

      sqlStatement.setString(1, name);
      sqlStatement.setString(2, className);

      sqlStatement.executeUpdate();
    }
    catch (SQLException e) {
      throw new SurveyException(Strings.StringTable.get(89713) + e.toString(), sqlStatement);
    }
    finally {
      if (sqlStatement != null) {
        try {
          sqlStatement.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(89602) + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(89661) + e.toString());
        }
      }
    }
  }

  // Deletes all the properties associated with the specified plugin class.
  public void deleteClassProperties(String className) throws SurveyException {

    PreparedStatement sqlStatement = null;
    Connection conn = null;

    try {
      conn = ConnectionPoolManager.openConnection();

      sqlStatement = conn.prepareStatement(Strings.StringTable.get(89322));

      sqlStatement.setString(1, className);

      // The number of deleted rows is only written to the debug log. Zero is a normal result when
      // the class had no properties.
      int n = sqlStatement.executeUpdate();

      log.debug(Strings.StringTable.get(89373) + n + Strings.StringTable.get(89393) + className);
    }
    catch (SQLException e) {
      throw new SurveyException(Strings.StringTable.get(89373) + e.toString(), sqlStatement);
    }
    finally {
      if (sqlStatement != null) {
        try {
          sqlStatement.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(89435) + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(89486) + e.toString());
        }
      }
    }
  }
}
