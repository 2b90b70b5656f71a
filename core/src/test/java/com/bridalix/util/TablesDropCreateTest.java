/*
 * Writes a properties file, a drop script and a create script into a temporary folder and runs
 * TablesDropCreate.main with their paths in that order against the local PostgreSQL database. It
 * then counts the created table's rows over its own JDBC connection and drops the table again.
 */
package com.bridalix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the database that setup-db.sh makes (bridalix on localhost, user and password bridalix).
 */
public class TablesDropCreateTest {
	/**
	 * The same URL goes into the properties file and into the test's own connection, so both reach
	 * one database.
	 */
	private static final String URL = "jdbc:postgresql://localhost:5432/bridalix";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsBothScripts() throws Exception {
		File props = tmp.newFile("database.properties");
		Files.write(props.toPath(), ("bridalix.persistence.driver=org.postgresql.Driver\n"
				+ "bridalix.persistence.jdbcURL=" + URL + "\n"
				+ "bridalix.persistence.user=bridalix\nbridalix.persistence.password=bridalix\n"
				+ "bridalix.persistence.useProxool=false\n").getBytes("UTF-8"));
		File drop = tmp.newFile("drop.sql");
		Files.write(drop.toPath(), "DROP TABLE IF EXISTS tdc_test;\n".getBytes("UTF-8"));
		File create = tmp.newFile("create.sql");
		// The second INSERT is split over two lines, so a count of 2 shows that a statement
		// spanning lines runs as one.
		Files.write(create.toPath(), ("CREATE TABLE tdc_test (id INT);\nINSERT INTO tdc_test VALUES (1);\n"
				+ "INSERT INTO tdc_test\nVALUES (2);\n").getBytes("UTF-8"));
		try (Connection con = DriverManager.getConnection(URL, "bridalix", "bridalix");
				Statement st = con.createStatement()) {
			try {
				TablesDropCreate.main(new String[] {props.getPath(), drop.getPath(), create.getPath()});
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM tdc_test");
				rs.next();
				assertEquals(2, rs.getInt(1));
			} finally {
				// Dropping here keeps a failed run from leaving the table behind for the next one.
				st.executeUpdate("DROP TABLE IF EXISTS tdc_test");
			}
		}
	}
}
