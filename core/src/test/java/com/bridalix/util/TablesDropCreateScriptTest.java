package com.bridalix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the scripts against a driver that only records the statements, so no database is needed.
 */
public class TablesDropCreateScriptTest {
	static final List<String> executed = new ArrayList<String>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class RecordingDriver implements Driver {
		static {
			try {
				DriverManager.registerDriver(new RecordingDriver());
			} catch (SQLException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		public Connection connect(String url, Properties info) {
			if (!acceptsURL(url)) {
				return null;
			}
			ClassLoader cl = getClass().getClassLoader();
			Statement st = (Statement) Proxy.newProxyInstance(cl, new Class[] {Statement.class}, (p, m, a) -> {
				if (m.getName().equals("executeUpdate")) {
					executed.add((String) a[0]);
					return 0;
				}
				return null;
			});
			return (Connection) Proxy.newProxyInstance(cl, new Class[] {Connection.class},
					(p, m, a) -> m.getName().equals("createStatement") ? st : null);
		}

		public boolean acceptsURL(String url) { return url.startsWith("jdbc:recording:"); }
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
		public int getMajorVersion() { return 1; }
		public int getMinorVersion() { return 0; }
		public boolean jdbcCompliant() { return false; }
		public Logger getParentLogger() { return null; }
	}

	@Test
	public void keepsLinesOfAStatementApart() throws Exception {
		File props = tmp.newFile("database.properties");
		Files.write(props.toPath(), ("bridalix.persistence.driver=" + RecordingDriver.class.getName() + "\n"
				+ "bridalix.persistence.jdbcURL=jdbc:recording:x\n"
				+ "bridalix.persistence.user=u\nbridalix.persistence.password=p\n"
				+ "bridalix.persistence.useProxool=false\n").getBytes("UTF-8"));
		File drop = tmp.newFile("drop.sql");
		Files.write(drop.toPath(), "DROP TABLE\nt1;\n".getBytes("UTF-8"));
		File create = tmp.newFile("create.sql");
		Files.write(create.toPath(), "CREATE TABLE t1\n(id INT);\n".getBytes("UTF-8"));
		executed.clear();
		TablesDropCreate.main(new String[] {props.getPath(), drop.getPath(), create.getPath()});
		assertEquals(2, executed.size());
		assertEquals("DROP TABLE t1", executed.get(0).replaceAll("\\s+", " ").trim());
		assertEquals("CREATE TABLE t1 (id INT)", executed.get(1).replaceAll("\\s+", " ").trim());
	}
}
