/*
 * Formats ES result rows for the client table, describing each column as a FieldInfo built from a
 * JSON column definition. Transformer IDs are recorded per column in a static map keyed by a
 * unique ID joined with the field key. getTransformer resolves these IDs through
 * FieldBasedTransformer's cache. Result keys combine field type and key, skip and allow lists are
 * matched by field key alone, and one lazily created instance is shared.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.datasource;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.datasource.ClientAbstractFormatter;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.converter.FieldBasedTransformer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientESDataFormatter extends ClientAbstractFormatter<FieldInfo<String>> {

    /**
     * Maps the unique ID joined with the field key, for example "grid1" and "HOST" giving
     * "grid1HOST", to a transformer ID. It is static, so all callers share it.
     */
    private static final Map<String, Long> FIELD_TRANSFORMER_CACHE = new ConcurrentHashMap<>();

    private static final Logger LOGGER = Logger.getLogger(ClientESDataFormatter.class.getName());

    private static ClientESDataFormatter instance = null;

    private ClientESDataFormatter() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ClientESDataFormatter getInstance() {
        if(instance  == null) {
            instance = new ClientESDataFormatter();
        }
        return instance;
    }

    @Override
    protected DataConverter<FieldInfo<String>, Object> getTransformer(FieldInfo<String> data, String uniqueID) {

        // Returns null when no transformer was recorded for this column or when it cannot be
        // built.
        Long transformer = FIELD_TRANSFORMER_CACHE.get(uniqueID+(data.getFieldKey()));

        if (transformer != null) {
            try {
                return FieldBasedTransformer.getTransformer(transformer);
            } catch (BaseStatusCode e) {
                LOGGER.fine("Exception in convertion method collection : " + e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected String getCustomResultKeyName(FieldInfo<String> data) {
        // For example, type "LOG" and key "HOST" give "LOG_HOST"; with no type the key alone is
        // used.
        if(data.getFieldType() != null) {
            return data.getFieldType() + "_" + data.getFieldKey();
        }
        return data.getFieldKey();
    }

    /**
     * Records the transformer under the same uniqueID-plus-key form that getTransformer reads. The
     * result is true in every case.
     */
    @Override
    protected boolean checkAndAddtransformerCache(String uniqueID, FieldInfo<String> data, Long transformerID) {

        if (data.getFieldKey() != null && !FIELD_TRANSFORMER_CACHE.containsKey(String.valueOf(data.getFieldKey()))) {
            FIELD_TRANSFORMER_CACHE.put(uniqueID+(data.getFieldKey()), transformerID);
        }
        return true;
    }

    @Override
    protected FieldInfo<String> getNewColumn(JSONObject singleObject) throws JSONException {
        FieldInfo<String> info = new FieldInfo();
        // optString with a null default leaves the key or type null when that property is absent.
        info.setFieldKey(singleObject.optString("COLUMNNAME", null));
        info.setFieldType(singleObject.optString("COLUMN_TABLENAME", null));
        return info;
    }

    protected boolean isValidColumn(JSONObject singleObject) throws JSONException {
        // A column counts as valid only when COLUMNNAME is present, is not JSON null and is not an
        // empty string.
        if (!singleObject.isNull("COLUMNNAME")) {
            if (!singleObject.optString("COLUMNNAME", null).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * String arguments become key-only FieldInfo entries, added unless a column with that key is
     * already listed. FieldInfo arguments are added without that check, and nulls and other types
     * are ignored.
     */
    @Deprecated
    protected void fillDependentColumns(Long transformID, ArrayList<FieldInfo<String>> columnList) throws BaseStatusCode {
        DataConverter<FieldInfo<String>, Object> transformer = FieldBasedTransformer.getTransformer(transformID);
        Object[] columns = transformer.getArguments();
        if (columns != null) {
            for (Object col : columns) {
                if (col != null) {
                    if (col instanceof String) {
                        FieldInfo<String> fieldInfo = new FieldInfo<String>().setFieldKey(((String) col));
                        if (!isContains(fieldInfo, columnList)) {
                            columnList.add(fieldInfo);
                        }
                    } else {
                        if (col instanceof FieldInfo) {
                            columnList.add(((FieldInfo<String>) col));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean verifySkipListAndAllowedList(FieldInfo<String> column, ArrayList<FieldInfo<String>> skipList, ArrayList<FieldInfo<String>> allowdList) {
        // Rejects a column found in a non-null skip list or missing from a non-null allowed list;
        // a null list sets no rule.
        if( (skipList != null && isContains(column, skipList)) || (allowdList != null && !isContains(column, allowdList))) {
            return false;
        }
        return true;
    }

    /**
     * Compares keys only and ignores field type; the column's key must be non-null.
     */
    private boolean isContains(FieldInfo<String> column, ArrayList<FieldInfo<String>> list) {
        for(FieldInfo<String> entry : list) {
            if(column.getFieldKey().equals(entry.getFieldKey())) {
                return true;
            }
        }
        return false;
    }
}
