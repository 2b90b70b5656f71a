/*
 * Reads JDBC settings from a properties file, then runs two SQL script files against that
 * database, one after the other. The constructor fills the static URL and connection properties
 * that getConnection reads, so executeScript only reaches the database after that setup has run.
 * Each script gets its own connection and is split into statements at lines containing a
 * semicolon. Errors are printed rather than thrown, so one failing statement does not stop the
 * rest.
 */
package com.bridalix.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class TablesDropCreate {

	/**
	 * Static, so every instance shares the values the latest constructor set; getConnection reads
	 * them.
	 */
	private static String connectionUrl;

	private static Properties connectionProperties;

	private static boolean useProxool = false; //Do not use connection pool

	public TablesDropCreate(String strPropertiesFile, String file1, String file2) {

		try {
			File filePropertiesFile = new File(strPropertiesFile);

			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePropertiesFile));
			Properties propertiesFile = new Properties();

			propertiesFile.load(bis);

			bis.close();

			String driverClass = propertiesFile.getProperty(
					"bridalix.persistence.driver");
			String driverUrl = propertiesFile.getProperty(
					"bridalix.persistence.jdbcURL");
			String user = propertiesFile.getProperty(
					"bridalix.persistence.user");
			String password = propertiesFile.getProperty(
					"bridalix.persistence.password");
			String maxConnections = propertiesFile.getProperty(
					"bridalix.persistence.maxConnections");

			System.out.println("driverClass: " + driverClass );
			System.out.println("driverUrl: " + driverUrl );
			System.out.println("driverClass: " + driverClass );
			
			// Connection properties
			connectionProperties = new Properties();
			connectionProperties.setProperty("user", user);
			connectionProperties.setProperty("password", password);

				// Check whether the connection pooling is used
			String useProxoolStr = propertiesFile.getProperty(
					"bridalix.persistence.useProxool");
			// Pooling is on when the key is absent or exactly "true"; "TRUE" or "false" selects
			// the native driver.
			useProxool = (useProxoolStr == null)
					|| useProxoolStr.equals("true");

			// With pooling, the URL becomes "proxool.opinioPool:" followed by the driver class and
			// the JDBC URL, e.g. "proxool.opinioPool:org.Drv:jdbc:x".
			if (useProxool) // Proxool connection pool is used for the connections
			{

				//Create the Connection URL
				connectionUrl = "proxool." + "opinioPool" + ":" +  driverClass + ":" + driverUrl;

				//Load the JDBC Driver Class
				// (in this case the Proxool driver)
				Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");

				// Additional connection properties
				connectionProperties.setProperty("proxool.maximum-connection-count",
						maxConnections);
				connectionProperties.setProperty("proxool.house-keeping-test-sql",
						"SELECT SystemInfoId FROM OPS_SystemInfo");
			} else //Native connection is used
			{
				System.out.println("Proxool not used");
				
				// Load the JDBC Driver Class
				Class.forName(driverClass);

				//Create the Connection URL
				connectionUrl = driverUrl;
			}

		} catch (Throwable t) {
			//Possible internal error
			System.out.println("TablesDropCreate: " + t.toString());
		}
		
		// Scripts run even if setup threw; the connection attempt then fails and executeScript
		// prints the error.
		executeScript(file1);
		executeScript(file2);
		
	}

	public  void executeScript(String fileName)
	{
		Connection connection = null;
		try {
			File file = new File(fileName);
			FileInputStream fis = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));

			
			connection = getConnection();

			// execute a set of SQL statements until
			// the end of the text file
			String statement = "";
			String query = "";
			// Lines build up in query until one holds a semicolon, so a statement spread over
			// three lines runs once its third line is read; text after the final semicolon is
			// never run.
			while ((statement = br.readLine()) != null) {
				
				query += statement + "\n";
				if (query.indexOf(";") != -1)
				{
					if (query.length() > 80)
					{
						System.out.println(query.substring(0, 80 ) + "...");
					}
					else
					{
						System.out.println(query);
					}
					// Every semicolon in the buffer, including any inside quoted text, becomes a
					// space before the statement is sent.
					query = query.replaceAll(";", " ");
					Statement stmt = connection.createStatement();
					
					// A statement failure is printed here and the loop goes on with the next
					// statement.
					try{
						stmt.executeUpdate( query );
					} catch (Exception e)
					{
						System.out.println("TablesDropCreate.executeUpdates(): " + e.toString());
					} finally {
						stmt.close();	
					}
					query = "";
				}
			}

		} catch (Exception e) {
			// Reading the file or obtaining the connection failed
			System.out.println("TablesDropCreate.executeUpdates(): " + e.toString());
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					System.out.println("TablesDropCreate.executeUpdates(): " + e.toString());

				}
			}
		}
	}

	/**
	 * One retry after a 75 ms pause; if the second attempt also fails, its SQLException reaches
	 * the caller.
	 */
	public static Connection getConnection() throws SQLException {
		try {
			return DriverManager.getConnection(connectionUrl, connectionProperties);
		} catch (SQLException sqle) {
			// Wait briefly before retrying
			try {
				Thread.sleep(75);
			} catch (InterruptedException ie) {
			}

			// Try another time
			return DriverManager.getConnection(connectionUrl, connectionProperties);
		}
	}

	public static void main(String[] args) {
		// Expects three arguments: properties path, first script, second script; fewer raise
		// ArrayIndexOutOfBoundsException.
		String strPropertiesFile = args[0];
		String file1 = args[1];
		String file2 = args[2];
		TablesDropCreate iptvSystem = new TablesDropCreate(strPropertiesFile, file1, file2);
	}

}
