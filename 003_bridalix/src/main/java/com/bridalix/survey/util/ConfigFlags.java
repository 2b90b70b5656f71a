/*
 * Holds database and driver facts set from connection metadata and turns the product name into
 * dialect choices: each product test matches a fragment of the name, isKnown combines all seven,
 * and the dialect queries are built from those tests, so an unrecognised or null name falls to the
 * generic paths; the version pair feeds checkVersion.
 */
package com.bridalix.survey.util;

/**
 * The database and driver properties that ConnectionPool2 reads from the connection metadata at
 * start (SystemGlobals.setErrorReporter), and the SQL dialect choices the stores derive from the
 * product name and version.
 */
public class ConfigFlags
{
	/**
	 * Null until setDatabaseProductName runs; while null every product test answers false, so the
	 * class reports an unknown database.
	 */
	private String databaseProductName;
	private String databaseProductVersion;
	/**
	 * Compared as a pair with databaseMinorVersion by checkVersion; the minor number has no
	 * getter.
	 */
	private int databaseMajorVersion;
	private int databaseMinorVersion;
	private String driverName;
	private String driverVersion;
	private int driverMajorVersion;
	private int driverMinorVersion;
	private String databaseURL;
	/**
	 * This flag and supportsOuterJoins are written by setters and read in this class only by
	 * toString.
	 */
	private boolean supportsSubqueriesInIns;
	private boolean supportsOuterJoins;

	public void setDatabaseProductName(String value) { databaseProductName = value; }
	public void setDatabaseProductVersion(String value) { databaseProductVersion = value; }
	public void setDatabaseMajorVersion(int value) { databaseMajorVersion = value; }
	public void setDatabaseMinorVersion(int value) { databaseMinorVersion = value; }
	public void setDriverName(String value) { driverName = value; }
	public void setDriverVersion(String value) { driverVersion = value; }
	public void setDriverMajorVersion(int value) { driverMajorVersion = value; }
	public void setDriverMinorVersion(int value) { driverMinorVersion = value; }
	public void setDatabaseURL(String value) { databaseURL = value; }
	public void setSupportsSubqueriesInIns(boolean value) { supportsSubqueriesInIns = value; }
	public void setSupportsOuterJoins(boolean value) { supportsOuterJoins = value; }

	public String getDatabaseProductName() { return databaseProductName; }
	public String getDatabaseProductVersion() { return databaseProductVersion; }
	public int getDatabaseMajorVersion() { return databaseMajorVersion; }
	/** The major version of the database (not of the driver). */
	public int getMajorVersion() { return databaseMajorVersion; }
	public String getDriverName() { return driverName; }
	public String getDriverVersion() { return driverVersion; }
	public int getDriverMajorVersion() { return driverMajorVersion; }
	public int getDriverMinorVersion() { return driverMinorVersion; }
	public String getDatabaseURL() { return databaseURL; }

	/** True when the database version is major.minor or later. */
	public boolean checkVersion(int major, int minor) {
		// Major decides first and minor only breaks a tie: with database 10.2, checkVersion(9, 5)
		// is true because 10 > 9, checkVersion(10, 2) is true, and checkVersion(10, 3) is false
		// because 2 < 3.
		return databaseMajorVersion > major || (databaseMajorVersion == major && databaseMinorVersion >= minor);
	}

	/**
	 * Case-insensitive substring test: "PostgreSQL" lower-cases to "postgresql", which contains
	 * "postgres"; the fragments passed in must therefore be lower case.
	 */
	private boolean nameContains(String part) {
		return databaseProductName != null && databaseProductName.toLowerCase().indexOf(part) >= 0;
	}

	public boolean isMySql() { return nameContains("mysql"); }
	/** MariaDB speaks the MySQL dialect under its own product name. */
	public boolean isMySqlCompatible() { return nameContains("mariadb"); }
	public boolean isOracle() { return nameContains("oracle"); }
	public boolean isSqlServer() { return nameContains("sql server"); }
	private boolean isPostgreSql() { return nameContains("postgres"); }
	private boolean isDerby() { return nameContains("derby"); }
	/**
	 * Matched by prefix after upper-casing, not by substring, so "db2/nt" matches but a name that
	 * only mentions DB2 later does not.
	 */
	private boolean isDb2() { return databaseProductName != null && databaseProductName.toUpperCase().startsWith("DB2"); }

	private boolean isKnown() {
		// The seven recognised families; when none matches, needsOneByOneTraversal and usesNoLimit
		// both answer true.
		return isMySql() || isMySqlCompatible() || isOracle() || isSqlServer() || isPostgreSql() || isDerby() || isDb2();
	}

	/** Outer joins in the Oracle (+) form. */
	public boolean isOracleJoin() { return isOracle(); }
	public boolean useOracleJoinSyntax() { return isOracle(); }

	/** SQL Server has only SUBSTRING; the others accept SUBSTR. */
	public boolean usesSubstring() { return isSqlServer(); }

	/** A database not recognised gets the traversal that needs one open result set at a time. */
	public boolean needsOneByOneTraversal() { return !isKnown(); }

	/** UPDATE ... ORDER BY, so that shifted indexes stay unique row by row. */
	public boolean supportsOrderedUpdate() { return isMySql() || isMySqlCompatible(); }
	/** Unique keys are checked row by row, so a shift goes through negated values. */
	public boolean needsNegatedShift() { return isPostgreSql() || isDerby(); }

	/** Variance: VAR() on SQL Server, the formula cast to DOUBLE on Derby and DB2, VARIANCE() on MySQL. */
	public boolean useVarFunction() { return isSqlServer(); }
	public boolean useCastVariance() { return isDerby() || isDb2(); }
	/**
	 * A product outside SQL Server, Derby, DB2 and MySQL or MariaDB, such as Oracle or PostgreSQL,
	 * answers false to all three variance tests.
	 */
	public boolean useVarianceFunction() { return isMySql() || isMySqlCompatible(); }

	// Paging dialect of LimitedSelect: exactly one holds; an unknown database pages by cursor.
	public boolean usesLimitCommaSyntax() { return isMySql() || isMySqlCompatible(); }
	public boolean usesLimitOffsetSyntax() { return isPostgreSql(); }
	public boolean usesRownumLimit() { return isOracle(); }
	public boolean usesTopLimit() { return isSqlServer(); }
	public boolean usesRowNumberLimit() { return isDb2(); }
	/**
	 * Derby is recognised yet still gets no paging clause, the same as an unrecognised database.
	 */
	public boolean usesNoLimit() { return !isKnown() || isDerby(); }

	public String toString() {
		// Lines are joined with the platform line separator, and the last line has no trailing
		// separator.
		String nl = System.getProperty("line.separator");
		return "Database product name: " + databaseProductName + nl
			+ "Database product version: " + databaseProductVersion + nl
			+ "Database version: " + databaseMajorVersion + "." + databaseMinorVersion + nl
			+ "JDBC driver: " + driverName + " " + driverVersion + " (" + driverMajorVersion + "." + driverMinorVersion + ")" + nl
			+ "JDBC URL: " + databaseURL + nl
			+ "Supports subqueries in IN: " + supportsSubqueriesInIns + nl
			+ "Supports outer joins: " + supportsOuterJoins;
	}
}
