/*
 * Builds query pieces and reads query results for the endpoint module, through one shared
 * instance. getEndpointCriteria gives a reusable filter on the computer details table, and
 * getI18nConvertedDataObject runs a query and turns one column's resource keys into display text
 * before the caller gets the rows.
 */
package com.managenegine.datasecurityplus.endpoint.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query helpers of the endpoint module.
 */
public class EndPointUtil {

    private static final Logger LOGGER = Logger.getLogger(EndPointUtil.class.getName());
    /**
     * Volatile so that, with the locked second null check in getInstance, every thread sees a
     * fully built instance and at most one is created.
     */
    private static volatile EndPointUtil instance;

    public static EndPointUtil getInstance() {
        if (instance == null) {
            synchronized (EndPointUtil.class) {
                if (instance == null) {
                    instance = new EndPointUtil();
                }
            }
        }
        return instance;
    }

    /** Computers that can be endpoints: the workstations, which run no server operating system. */
    public static Criteria getEndpointCriteria() {
        // A NOT LIKE test on its own would leave out rows whose OPERATING_SYSTEM is null, so the
        // second criterion adds computers with no operating system recorded.
        return new Criteria(Column.getColumn("DspComputerGeneralDetails", "OPERATING_SYSTEM"), "*Server*", QueryConstants.NOT_LIKE, false)
                .or(new Criteria(Column.getColumn("DspComputerGeneralDetails", "OPERATING_SYSTEM"), null, QueryConstants.EQUAL));
    }

    /** The rows of the query, with the column's resource keys replaced by their text in the current language. */
    public DataObject getI18nConvertedDataObject(SelectQuery query, String tableName, String columnName) throws Exception {
        // The rows are changed only inside the returned data object; updateRow marks each change
        // there.
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Iterator<?> rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object key = row.get(columnName);
            // Null keys are left as they are, and a key with no text is logged at FINE and keeps
            // its raw value instead of failing the whole query.
            if (key != null) {
                try {
                    row.set(columnName, I18NUtils.getInstance().getString(key.toString()));
                    dataObject.updateRow(row);
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "No text for {0}", key);
                }
            }
        }
        return dataObject;
    }
}
