/* Stand-in for the platform's metadata access: table definitions read from the database catalog, cached. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Table names are looked up ignoring case (the schema uses unquoted names, which PostgreSQL folds
 * to lower case). Column names are reported in upper case and table names in the spelling they
 * were created with where that is known (schema file or createTable), else in lower case.
 */
public final class MetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());

    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<String, TableDefinition>();
    private static final Map<String, String> TABLE_SPELLINGS = new ConcurrentHashMap<String, String>();
    private static final Pattern SEQUENCE_DEFAULT = Pattern.compile("nextval\\('([^']+)'(::regclass)?\\)", Pattern.CASE_INSENSITIVE);

    private MetaDataUtil() {
    }

    /** The definition of the table, null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toLowerCase(Locale.ROOT);
        TableDefinition definition = CACHE.get(key);
        if (definition == null) {
            definition = readTableDefinition(key);
            if (definition != null) {
                CACHE.put(key, definition);
            }
        }
        return definition;
    }

    /** Remembers the spelling a table was created with, so definitions report it. */
    public static void registerTableName(String tableName) {
        TABLE_SPELLINGS.put(tableName.toLowerCase(Locale.ROOT), tableName);
    }

    /** Drops the cached definition, after the table was created, altered or dropped. */
    public static void removeTableDefinition(String tableName) {
        CACHE.remove(tableName.toLowerCase(Locale.ROOT));
    }

    /** Converts the text form of a value to the Java type of the platform data type. */
    public static Object convert(String value, String dataType) {
        if (value == null || dataType == null) {
            return value;
        }
        switch (dataType.toUpperCase(Locale.ROOT)) {
            case "BIGINT":
                return Long.valueOf(value.trim());
            case "INTEGER":
            case "TINYINT":
                return Integer.valueOf(value.trim());
            case "BOOLEAN":
                String text = value.trim();
                return "true".equalsIgnoreCase(text) || "1".equals(text) || "t".equalsIgnoreCase(text);
            case "DOUBLE":
                return Double.valueOf(value.trim());
            case "FLOAT":
                return Float.valueOf(value.trim());
            case "DECIMAL":
                return new BigDecimal(value.trim());
            case "TIMESTAMP":
            case "DATETIME":
                return value.trim().matches("-?\\d+") ? new Timestamp(Long.parseLong(value.trim())) : Timestamp.valueOf(value.trim());
            case "DATE":
                return Date.valueOf(value.trim());
            case "TIME":
                return Time.valueOf(value.trim());
            default:
                return value;
        }
    }

    private static TableDefinition readTableDefinition(String key) throws MetaDataException {
        Connection con = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            String schema = con.getSchema();
            Map<String, ColumnDefinition> columns = readColumns(con, schema, key);
            if (columns.isEmpty()) {
                return null;
            }
            TableDefinition definition = new TableDefinition();
            String tableName = TABLE_SPELLINGS.containsKey(key) ? TABLE_SPELLINGS.get(key) : key;
            definition.setTableName(tableName);
            for (ColumnDefinition column : columns.values()) {
                column.setTableName(tableName);
                definition.addColumnDefinition(column);
            }
            DatabaseMetaData meta = con.getMetaData();
            readPrimaryKey(meta, schema, key, definition);
            readForeignKeys(meta, schema, key, definition);
            readIndexes(meta, schema, key, definition);
            return definition;
        } catch (SQLException | IllegalStateException e) {
            throw new MetaDataException("Unable to read the definition of table " + key, e);
        } finally {
            RelationalAPI.close(con);
        }
    }

    private static Map<String, ColumnDefinition> readColumns(Connection con, String schema, String key) throws SQLException, MetaDataException {
        Map<String, ColumnDefinition> columns = new LinkedHashMap<String, ColumnDefinition>();
        String sql = "SELECT column_name, udt_name, character_maximum_length, is_nullable, column_default, is_identity"
                + " FROM information_schema.columns WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position";
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            ps.setString(1, schema);
            ps.setString(2, key);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ColumnDefinition column = new ColumnDefinition();
                String name = rs.getString(1).toUpperCase(Locale.ROOT);
                column.setColumnName(name);
                column.setDataType(platformType(rs.getString(2)));
                int length = rs.getInt(3);
                column.setMaxLength(rs.wasNull() ? -1 : length);
                column.setNullable("YES".equals(rs.getString(4)));
                String def = rs.getString(5);
                Matcher matcher = def == null ? null : SEQUENCE_DEFAULT.matcher(def);
                boolean sequence = matcher != null && matcher.find();
                if (sequence || "YES".equals(rs.getString(6))) {
                    UniqueValueGeneration uvg = new UniqueValueGeneration();
                    uvg.setGeneratorName(sequence ? matcher.group(1) : key + "_" + name.toLowerCase(Locale.ROOT) + "_seq");
                    column.setUniqueValueGeneration(uvg);
                } else if (def != null) {
                    column.setDefaultValue(parseDefault(def, column.getDataType()));
                }
                columns.put(name, column);
            }
            rs.close();
        } finally {
            ps.close();
        }
        return columns;
    }

    private static void readPrimaryKey(DatabaseMetaData meta, String schema, String key, TableDefinition definition) throws SQLException {
        ResultSet rs = meta.getPrimaryKeys(null, schema, key);
        try {
            Map<Integer, String> ordered = new java.util.TreeMap<Integer, String>();
            String name = null;
            while (rs.next()) {
                ordered.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
                name = rs.getString("PK_NAME");
            }
            if (!ordered.isEmpty()) {
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(name);
                pk.setTableName(definition.getTableName());
                for (String column : ordered.values()) {
                    pk.addColumnName(column);
                    definition.getColumnDefinitionByName(column).setKey(true);
                }
                definition.setPrimaryKey(pk);
            }
        } finally {
            rs.close();
        }
    }

    private static void readForeignKeys(DatabaseMetaData meta, String schema, String key, TableDefinition definition) throws SQLException {
        ResultSet rs = meta.getImportedKeys(null, schema, key);
        try {
            Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<String, ForeignKeyDefinition>();
            while (rs.next()) {
                String name = rs.getString("FK_NAME");
                ForeignKeyDefinition fk = fks.get(name);
                if (fk == null) {
                    fk = new ForeignKeyDefinition();
                    fk.setName(name);
                    fk.setSlaveTableName(definition.getTableName());
                    String master = rs.getString("PKTABLE_NAME");
                    fk.setMasterTableName(TABLE_SPELLINGS.containsKey(master) ? TABLE_SPELLINGS.get(master) : master);
                    int rule = rs.getInt("DELETE_RULE");
                    fk.setConstraints(rule == DatabaseMetaData.importedKeyCascade ? ForeignKeyDefinition.ON_DELETE_CASCADE
                            : rule == DatabaseMetaData.importedKeySetNull ? ForeignKeyDefinition.ON_DELETE_SET_NULL
                            : ForeignKeyDefinition.ON_DELETE_RESTRICT);
                    fks.put(name, fk);
                }
                ForeignKeyColumnDefinition pair = new ForeignKeyColumnDefinition();
                pair.setLocalColumnDefinition(definition.getColumnDefinitionByName(rs.getString("FKCOLUMN_NAME")));
                ColumnDefinition referenced = new ColumnDefinition();
                referenced.setTableName(fk.getMasterTableName());
                referenced.setColumnName(rs.getString("PKCOLUMN_NAME").toUpperCase(Locale.ROOT));
                pair.setReferencedColumnDefinition(referenced);
                fk.addForeignKeyColumns(pair);
            }
            for (ForeignKeyDefinition fk : fks.values()) {
                definition.addForeignKey(fk);
            }
        } finally {
            rs.close();
        }
    }

    private static void readIndexes(DatabaseMetaData meta, String schema, String key, TableDefinition definition) throws SQLException {
        ResultSet rs = meta.getIndexInfo(null, schema, key, false, false);
        try {
            PrimaryKeyDefinition pk = definition.getPrimaryKey();
            Map<String, UniqueKeyDefinition> uniques = new LinkedHashMap<String, UniqueKeyDefinition>();
            Map<String, IndexDefinition> indexes = new LinkedHashMap<String, IndexDefinition>();
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                String column = rs.getString("COLUMN_NAME");
                if (name == null || column == null || pk != null && name.equals(pk.getName())) {
                    continue;
                }
                column = column.toUpperCase(Locale.ROOT);
                if (!rs.getBoolean("NON_UNIQUE")) {
                    if (!uniques.containsKey(name)) {
                        UniqueKeyDefinition uk = new UniqueKeyDefinition();
                        uk.setName(name);
                        uniques.put(name, uk);
                    }
                    uniques.get(name).addColumn(column);
                } else {
                    if (!indexes.containsKey(name)) {
                        IndexDefinition index = new IndexDefinition();
                        index.setName(name);
                        indexes.put(name, index);
                    }
                    indexes.get(name).addColumn(column);
                }
            }
            for (UniqueKeyDefinition uk : uniques.values()) {
                definition.addUniqueKey(uk);
                if (uk.getColumns().size() == 1) {
                    definition.getColumnDefinitionByName(uk.getColumns().get(0)).setUnique(true);
                }
            }
            for (IndexDefinition index : indexes.values()) {
                definition.addIndex(index);
            }
        } finally {
            rs.close();
        }
    }

    /** The platform type name of a PostgreSQL type. */
    static String platformType(String udtName) {
        switch (udtName) {
            case "int8":
                return "BIGINT";
            case "int4":
                return "INTEGER";
            case "int2":
                return "TINYINT";
            case "bool":
                return "BOOLEAN";
            case "float8":
                return "DOUBLE";
            case "float4":
                return "FLOAT";
            case "numeric":
                return "DECIMAL";
            case "timestamp":
            case "timestamptz":
                return "TIMESTAMP";
            case "date":
                return "DATE";
            case "time":
                return "TIME";
            case "bytea":
                return "BLOB";
            default:
                return "CHAR";
        }
    }

    private static Object parseDefault(String def, String dataType) {
        String text = def;
        int cast = text.indexOf("::");
        if (cast > 0) {
            text = text.substring(0, cast);
        }
        text = text.trim();
        if (text.startsWith("(") && text.endsWith(")")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        if (text.startsWith("'") && text.endsWith("'") && text.length() >= 2) {
            text = text.substring(1, text.length() - 1).replace("''", "'");
        } else if ("NULL".equalsIgnoreCase(text)) {
            return null;
        }
        try {
            return convert(text, dataType);
        } catch (RuntimeException e) {
            LOGGER.log(Level.FINE, "Default value kept as text: {0}", def);
            return text;
        }
    }
}
