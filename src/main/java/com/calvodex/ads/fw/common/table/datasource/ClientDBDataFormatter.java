/*
 * Maps database columns to transformers and runs them by reflection. While column definitions are
 * collected, each column with a TRANSFORM_ID is recorded in a static column-to-id cache, and the
 * transformer's Column arguments are added to the select list. When rows are formatted,
 * getTransformer looks the column up in that cache. It then loads or reuses a RowDataTransformer
 * for the id, and that transformer calls the configured CLASS.METHOD. Both caches are static, so
 * the first table to register a column decides its transformer for every later table and request.
 */
package com.calvodex.ads.fw.common.table.datasource;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.converter.TransformerDataCollector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formatter for database tables: a column is a Column of COLUMN_TABLENAME and COLUMNNAME, and its
 * value is keyed "TABLE_COLUMN" in a result row.
 */
public class ClientDBDataFormatter extends ClientAbstractFormatter<Column> {

    private static final Logger LOGGER = Logger.getLogger(ClientDBDataFormatter.class.getName());

    /**
     * Column to transform id, filled only by checkAndAddtransformerCache and never cleared.
     */
    private static final Map<Column, Long> COLUMN_TRANSFORMER_CACHE = new ConcurrentHashMap<Column, Long>();
    /**
     * Transform id to loaded transformer, so the configuration table is read once per id while the
     * entry is kept.
     */
    private static final Map<Long, DataConverter<Column, Object>> TRANSFORMERS = new ConcurrentHashMap<Long, DataConverter<Column, Object>>();

    private static ClientDBDataFormatter instance = null;

    private ClientDBDataFormatter() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ClientDBDataFormatter getInstance() {
        if (instance == null) {
            instance = new ClientDBDataFormatter();
        }
        return instance;
    }

    static DataConverter<Column, Object> getRowTransformer(Long transformID) throws BaseStatusCode {
        DataConverter<Column, Object> transformer = TRANSFORMERS.get(transformID);
        if (transformer == null) {
            // Construction queries the database and may throw; nothing is cached then, so the next
            // call tries again.
            transformer = new RowDataTransformer(transformID);
            TRANSFORMERS.put(transformID, transformer);
        }
        return transformer;
    }

    @Override
    protected DataConverter<Column, Object> getTransformer(Column data, String uniqueID) {
        // A column never registered while collecting definitions has no id here, so its raw value
        // is emitted unchanged.
        Long transformID = COLUMN_TRANSFORMER_CACHE.get(data);
        if (transformID != null) {
            try {
                return getRowTransformer(transformID);
            } catch (BaseStatusCode e) {
                // A load failure is logged at FINE and leaves the column untransformed rather than
                // failing the row.
                LOGGER.log(Level.FINE, "Transformer {0} could not be loaded", transformID);
            }
        }
        return null;
    }

    @Override
    protected String getCustomResultKeyName(Column column) {
        // Uses the table alias, not the table name: alias R and column NAME give key "R_NAME".
        return column.getTableAlias() + "_" + column.getColumnName();
    }

    /**
     * Adds the Column arguments of the transformer that are not listed yet.
     */
    @Override
    protected void fillDependentColumns(Long transformID, ArrayList<Column> columnList) throws BaseStatusCode {
        // The arguments are the Column array built by RowDataTransformer's setter; non-Column
        // entries are ignored.
        Object[] columns = getRowTransformer(transformID).getArguments();
        for (int index = 0; columns != null && index < columns.length; index++) {
            if (columns[index] instanceof Column && !columnList.contains(columns[index])) {
                columnList.add((Column) columns[index]);
            }
        }
    }

    @Override
    protected boolean verifySkipListAndAllowedList(Column column, ArrayList<Column> skipList, ArrayList<Column> allowedList) {
        // The skip list wins over the allowed list; a null list imposes no restriction.
        return !((skipList != null && skipList.contains(column)) || (allowedList != null && !allowedList.contains(column)));
    }

    /**
     * The first transformer seen for a column wins.
     */
    @Override
    protected boolean checkAndAddtransformerCache(String uniqueID, Column column, Long transformerID) {
        // The first id stays even when a later definition gives the same column another id.
        if (!COLUMN_TRANSFORMER_CACHE.containsKey(column)) {
            COLUMN_TRANSFORMER_CACHE.put(column, transformerID);
        }
        // Always true, so dependent columns are added on every collection pass, even for an
        // already cached column.
        return true;
    }

    @Override
    protected Column getNewColumn(JSONObject singleObject) throws JSONException {
        // A missing COLUMNNAME gives a column with a null name rather than an exception.
        return Column.getColumn(singleObject.optString("COLUMN_TABLENAME", null), singleObject.optString("COLUMNNAME", null));
    }

    /**
     * A database column needs a non-empty COLUMN_TABLENAME.
     */
    @Override
    protected boolean isValidColumn(JSONObject singleObject) throws JSONException {
        // isNull covers both a missing key and JSON null; an empty string is rejected as well.
        return !singleObject.isNull("COLUMN_TABLENAME") && !singleObject.optString("COLUMN_TABLENAME", "").isEmpty();
    }

    /**
     * Calls the configured CLASS.METHOD(Object, Map, Map) on a new instance; its default
     * arguments are "TABLE.COLUMN" names read as columns.
     */
    private static class RowDataTransformer extends TransformerDataCollector implements DataConverter<Column, Object> {

        RowDataTransformer(Long transformID) throws BaseStatusCode {
            super(transformID);
        }

        @Override
        public Object transform(Object value, Map<Column, Object> data, Map<Object, Object> additionalArgs) {
            // additionalArgs is one map per row, shared by every column of that row, so this entry
            // is overwritten by each transformer that has default arguments.
            if (transFormerDefaultArguments != null) {
                additionalArgs.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
            }
            // Without a configuration row, class and method are null and the value passes through.
            if (getClassName() == null || getMethodName() == null) {
                return value;
            }
            try {
                Class<?> dynamicClass = Class.forName(getClassName());
                // The method must be declared on that class itself, not inherited, with exactly
                // the parameters (Object, Map, Map).
                Method method = dynamicClass.getDeclaredMethod(getMethodName(), Object.class, Map.class, Map.class);
                // A new instance is made with the no-argument constructor on every call; for a
                // static method the instance is ignored by invoke.
                return method.invoke(dynamicClass.newInstance(), value, data, additionalArgs);
            } catch (Exception exp) {
                LOGGER.log(Level.FINE, "Exception in transformer : {0}", exp.getMessage());
                // Any failure, from loading the class to an exception thrown by the method, falls
                // back to the raw value.
                return value;
            }
        }

        @Override
        protected void setTransFormerDefaultArguments(String[] arguments) {
            List<Column> columns = new ArrayList<Column>();
            for (String argument : arguments) {
                // The limit -1 keeps empty parts: "Resource.NAME" gives one column, "A.B.C" is
                // skipped as three parts, and "Resource." still yields a column with an empty
                // name.
                String[] parts = argument.split("\\.", -1);
                if (parts.length == 2) {
                    columns.add(Column.getColumn(parts[0], parts[1]));
                }
            }
            // Stored as Column[], which fillDependentColumns recognizes element by element.
            this.transFormerDefaultArguments = columns.toArray(new Column[0]);
        }
    }
}
