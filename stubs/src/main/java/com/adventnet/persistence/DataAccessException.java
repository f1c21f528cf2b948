/* Stand-in for the platform's data access failure; wraps the SQLException and names the table and error code where known. */
package com.adventnet.persistence;

import java.sql.SQLException;

public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    /** A row broke a unique key or the primary key. */
    public static final int UNIQUE_KEY_VIOLATION = 1001;

    private final int errorCode;
    private final String tableName;

    public DataAccessException(String message) {
        this(message, null, null);
    }

    public DataAccessException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public DataAccessException(String message, Throwable cause, String tableName) {
        super(message, cause);
        this.tableName = tableName;
        this.errorCode = errorCode(cause);
    }

    /** UNIQUE_KEY_VIOLATION for a duplicate key, else the database's own error code (0 when none). */
    private static int errorCode(Throwable cause) {
        if (!(cause instanceof SQLException)) {
            return 0;
        }
        SQLException e = (SQLException) cause;
        return "23505".equals(e.getSQLState()) ? UNIQUE_KEY_VIOLATION : e.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return getMessage();
    }

    /** The table of the failed statement, in the caller's spelling; null when not known. */
    public String getTableName() {
        return tableName;
    }
}
