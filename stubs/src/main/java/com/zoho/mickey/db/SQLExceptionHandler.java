/* Stand-in for the platform's hook for SQL errors raised by its connection pool. */
package com.zoho.mickey.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface SQLExceptionHandler {

    void handleSQLException(SQLException sqlException);

    /** Called when a connection cannot be had; returns a replacement connection or throws. */
    Connection onConnectException(SQLException sqlException) throws SQLException;
}
