/*
 * Holds shared constants for the ES data adapter: two numeric tuning values read once from product
 * parameters, and two fixed FieldInfo descriptors, for an index name and a document ID, both using
 * the ES_COMMON_DATA field type.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.constants;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;

public class ClientDataAdapterConstants {

    /**
     * Parsed once at class load with a default of "2"; a non-numeric parameter makes
     * Long.parseLong throw and the class fail to initialize.
     */
    public static final long INDEX_ADAPTER_CACHE_COUNT = Long.parseLong(CommonUtil.getProductParamValue("INDEX_ADAPTER_CACHE_COUNT","2"));

    public static final long INDEX_ADAPTER_RETENTION_PERIOD = Long.parseLong(CommonUtil.getProductParamValue("INDEX_ADAPTER_RETENTION_PERIOD","60000"));

    public static final String ES_COMMON_DATA =  "ES_COMMON_DATA";

    public static final String INDEX_NAME = "INDEX_NAME";

    public static final String DOC_ID ="DOC_ID";

    public static final FieldInfo<String> ES_INDEX_NAME_FIELD = new FieldInfo<String>().setFieldKey(INDEX_NAME).setFieldType(ES_COMMON_DATA);

    public static final FieldInfo<String> ES_DOC_ID_FIELD = new FieldInfo<String>().setFieldKey(DOC_ID).setFieldType(ES_COMMON_DATA);
}
