/*
 * Reads the custom field definitions stored for one object type and returns them keyed by field
 * id, through one shared instance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The custom fields assigned to a kind of object (CustomFields: FIELDID, OBJECTTYPE, FIELDNAME,
 * ALIASNAME, DATATYPE).
 */
public class CustomFieldsDBUtil {

    private static final CustomFieldsDBUtil INSTANCE = new CustomFieldsDBUtil();

    public static CustomFieldsDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The fields by FIELDID, each as FIELDNAME, ALIASNAME and DATATYPE.
     */
    public Map getAssignedDeviceCFAsProps(int objectType) throws Exception {
        // LinkedHashMap keeps the fields in the order the rows come back; if a FIELDID came back
        // twice, its last row's values would stay.
        Map<Object, Properties> fields = new LinkedHashMap<Object, Properties>();
        Iterator<?> rows = PersistenceDBUtil.getPersistence().get("CustomFields",
                new Criteria(Column.getColumn("CustomFields", "OBJECTTYPE"), objectType, QueryConstants.EQUAL)).getRows("CustomFields");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Properties props = new Properties();
            for (String column : new String[]{"FIELDNAME", "ALIASNAME", "DATATYPE"}) {
                // String.valueOf turns a null column into the text "null", because Properties does
                // not accept null values; for example, a missing ALIASNAME reads as "null".
                props.setProperty(column, String.valueOf(row.get(column)));
            }
            fields.put(row.get("FIELDID"), props);
        }
        return fields;
    }
}
