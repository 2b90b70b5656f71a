package com.bridalix.survey.plugin.api;

import com.bridalix.survey.database.ConnectionPool2;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * <p>Connection pool. Provides reusable SQL connections.</p>
 */
public final class ConnectionPool
{
    /**
     * Gets a new connection instance.
     *
     * @return a new connection instance.
     *
     * @exception SQLException if failed to obtain connection.
     */
    public static Connection getConnection()
        throws SQLException
    {
        // Delegates to ConnectionPool2; any SQLException it raises reaches the caller
        // unchanged.
        return ConnectionPool2.getConnection();
    }
}
