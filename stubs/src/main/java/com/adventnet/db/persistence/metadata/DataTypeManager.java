/* Stand-in for the platform's registry of user-defined data types; this stand-in defines none beyond the built-in types. */
package com.adventnet.db.persistence.metadata;

import com.adventnet.ds.query.Column;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataTypeManager {

    /** A user-defined data type: the built-in type it is stored as, and the SQL it needs per database. */
    public interface DataTypeDefinition {
        String getBaseType();

        DTSQLGenerator getDTSQLGenerator(String dbType);
    }

    /** The SQL that reads and writes a user-defined type in encrypted columns. */
    public interface DTSQLGenerator {
        String getDTSpecificEncryptionString(Column column, String value);

        String getDTSpecificDecryptionString(Column column, String value);
    }

    private static final Map<String, DataTypeDefinition> TYPES = new ConcurrentHashMap<String, DataTypeDefinition>();

    private DataTypeManager() {
    }

    public static boolean isDataTypeSupported(String dataType) {
        return dataType != null && TYPES.containsKey(dataType.toUpperCase());
    }

    public static DataTypeDefinition getDataType(String dataType) {
        return dataType == null ? null : TYPES.get(dataType.toUpperCase());
    }
}
