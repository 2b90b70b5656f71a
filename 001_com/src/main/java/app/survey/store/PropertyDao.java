/*
 * Stores and reads string properties in the OPS_PluginProperty table, where each row is addressed
 * by a property name together with a class name. Every public method takes its own connection from
 * ConnectionPoolManager, runs one prepared statement whose SQL text comes from StringTable, and
 * closes the statement and then the connection in a finally block. saveProperty calls getProperty
 * first to choose between inserting a new row and updating the existing one. Any SQLException is
 * wrapped in SurveyException, together with the statement that was in use.
 */
package app.survey.store;

import errors.SurveyException;
import app.strings.StringTable;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PropertyDao
{

    /**
     * The constants give the column layout of OPS_PluginProperty: PropertyId is a generated
     * numeric key, and the name and class-name pair selects the row that reads, updates and
     * deletes act on.
     */
    private static final String insertPropertySql = "INSERT INTO OPS_PluginProperty"+
       "(PropertyId, PropertyName, PropertyValue, ClassName) VALUES (?, ?, ?, ?)";

    private static final String selectPropertySql = "SELECT PropertyValue FROM OPS_PluginProperty"+
    			" WHERE PropertyName = ? AND ClassName = ?";

    private static final String deletePropertySql = "DELETE FROM OPS_PluginProperty"+
    			" WHERE PropertyName = ? AND ClassName = ?";

    private static final String deleteClassPropertiesSql = "DELETE FROM OPS_PluginProperty"+
    			" WHERE ClassName = ?";

    private static final String updatePropertySql = "UPDATE OPS_PluginProperty SET PropertyValue = ?"+
        " WHERE PropertyName = ? AND ClassName = ?";


    private static final Logger logger = Logger.getLogger(StringTable.get(3181));



    /**
     * Inserts or updates the value for the name and class-name pair, so after a successful call
     * exactly one read through getProperty returns the new value.
     */
    public void saveProperty(String name, String value, String className) throws SurveyException {
        Connection cnxn = null;
        PreparedStatement stmt = null;
        try {
           cnxn = ConnectionPoolManager.openConnection();
 		   // getProperty opens and closes its own pooled connection, so the pool must hand out a
 		   // second connection while cnxn is still held.
 		   String exists = getProperty(name, className);

           if (exists == null){
              // The new row's key comes from SequenceIdAllocator on this same connection, with 50
              // as its argument.
              long id = SequenceIdAllocator.nextId(cnxn, 50);
              stmt = cnxn.prepareStatement(StringTable.get(91238));
              stmt.setLong(1, id);
              stmt.setString(2, name);
              stmt.setString(3, value);
              stmt.setString(4, className);
           }
           else {
              stmt = cnxn.prepareStatement(StringTable.get(91341));
              stmt.setString(1, value);
              stmt.setString(2, name);
              stmt.setString(3, className);
           }
           // One execute serves both branches, because each branch leaves stmt prepared and fully
           // bound.
           stmt.executeUpdate();

        }
        catch(SQLException e) {
			// stmt is still null here if the failure came from opening the connection or preparing
			// the statement.
			throw new SurveyException(StringTable.get(91430)+e.toString(), stmt);


        } finally {
			// Close failures are only logged, so they never replace a SurveyException already
			// thrown from the try block. The statement is closed before the connection it belongs
			// to.
			if (stmt != null)
				try {stmt.close();}
				catch(SQLException e) {logger.warn(StringTable.get(91455)+e.toString());}
			if (cnxn != null)
				try {cnxn.close();}
				catch(SQLException e) {logger.warn(StringTable.get(91511)+e.toString());}
		}
	}


	/**
	 * Returns the value from the first matching row, or null when no row matches. A caller cannot
	 * tell a missing row from a row that holds a null value.
	 */
	public String getProperty(String name, String className) throws SurveyException {
		Connection cnxn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String value = null;

        try {
            cnxn = ConnectionPoolManager.openConnection();

            stmt = cnxn.prepareStatement(StringTable.get(90973));
            stmt.setString(1, name);
            stmt.setString(2, className);
            rs = stmt.executeQuery();

            if(rs.next())
               value = rs.getString(1);

        }
        catch(SQLException e) {
            throw new SurveyException(StringTable.get(91059) + e.toString(), stmt);

        }
        finally {
			// Resources are released in reverse order of opening: result set, statement, then
			// connection.
			if (rs != null)
				try {rs.close();}
				catch(SQLException e) {logger.warn(StringTable.get(91084)+e.toString());}

			if (stmt != null)
				try {stmt.close();}
				catch(SQLException e) {logger.warn(StringTable.get(91133)+e.toString());}

			if (cnxn != null)
				try {cnxn.close();}
				catch(SQLException e) {logger.warn(StringTable.get(91189)+e.toString());}
        }
        return value;

    }


    /**
     * Removes the row for the pair. If nothing matches, the update count is zero and no error is
     * raised.
     */
    public void deleteProperty(String name, String className) throws SurveyException {
		Connection cnxn = null;
        PreparedStatement stmt = null;
        try {
           cnxn = ConnectionPoolManager.openConnection();
           stmt = cnxn.prepareStatement(StringTable.get(90762));
           stmt.setString(1, name);
           stmt.setString(2, className);
           stmt.executeUpdate();
        }
		catch(SQLException e){
			throw new SurveyException(StringTable.get(90834) + e.toString(), stmt);

		} finally {
			if (stmt != null)
				try {stmt.close();}
				catch(SQLException e) {logger.warn(StringTable.get(90862)+e.toString());}

			if (cnxn != null)
				try {cnxn.close();}
				catch(SQLException e) {logger.warn(StringTable.get(90921)+e.toString());}
			}
       }

    /**
     * Removes every property of one class in a single statement. The debug line reports the
     * affected row count, for example 3 when the class had three stored properties.
     */
    public void deleteClassProperties(String className)throws SurveyException {
         Connection cnxn = null;
         PreparedStatement stmt = null;

         try {
            cnxn = ConnectionPoolManager.openConnection();
            stmt = cnxn.prepareStatement(StringTable.get(90554));
            stmt.setString(1, className);
            int result = stmt.executeUpdate();
            logger.debug(StringTable.get(90605) + result + StringTable.get(90625)+ className);
 
         } catch (SQLException e ) {
			throw new SurveyException(StringTable.get(90605) + e.toString(), stmt);
            
         } finally {
			if (stmt != null)
				try {stmt.close();}
				catch(SQLException e) {logger.warn(StringTable.get(90667)+e.toString());}

			if (cnxn != null)
				try {cnxn.close();}
				catch(SQLException e) {logger.warn(StringTable.get(90718)+e.toString());}
         }
	 }


}
