/*
 * Reads one transformer's configuration, the class name, method name and comma-separated default
 * arguments, from the row of ADSUITableConfigurations matching a transform id, and keeps it for
 * the transformers that extend this class. All loading happens in the constructor, which goes
 * through the protected setters. A subclass can therefore reshape the default arguments by
 * overriding setTransFormerDefaultArguments. getArguments then hands them to callers that collect
 * dependent columns.
 */
package com.calvodex.ads.fw.common.table.converter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

/**
 * Loads CLASS, METHOD and DEFAULT_ARGS for one TRANSFORM_ID from ADSTransformConfigurations.
 * Without a row, class and method stay null and the transformer passes values through.
 */
public class TransformerDataCollector {

    public static final String TABLE = "ADSTransformConfigurations";

    private String className = null;
    private String methodName = null;
    /**
     * Protected and typed Object[] so that a subclass can store its own element type here, such as
     * the Column array built by RowDataTransformer.
     */
    protected Object[] transFormerDefaultArguments = null;

    protected TransformerDataCollector(Long transformId) throws BaseStatusCode {
        try {
            // The criteria matches TRANSFORM_ID against the given id; a null id is passed on as it
            // is.
            Criteria criteria = new Criteria(Column.getColumn(TABLE, "TRANSFORM_ID"), transformId, 0);
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, criteria);
            if (!dataObject.isEmpty()) {
                // When several rows match, only the first is used.
                Row row = dataObject.getFirstRow(TABLE);
                setClassName((String) row.get("CLASS"));
                setMethodName((String) row.get("METHOD"));
                if (row.get("DEFAULT_ARGS") != null) {
                    // The stored text is split on commas, so "A.B,C.D" becomes {"A.B", "C.D"};
                    // because this runs inside the constructor, a subclass override of the setter
                    // runs before the subclass constructor body.
                    setTransFormerDefaultArguments(row.get("DEFAULT_ARGS").toString().split(","));
                }
            }
        } catch (DataAccessException e) {
            // Only DataAccessException becomes status 7430; runtime exceptions from the lookup
            // propagate unchanged.
            throw BaseStatusCode.getBaseStatusCode(7430);
        }
    }

    public String getClassName() {
        return className;
    }

    protected void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    protected void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getTransFormerDefaultArguments() {
        return transFormerDefaultArguments;
    }

    protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments) {
        this.transFormerDefaultArguments = transFormerDefaultArguments;
    }

    /**
     * An empty argument array is reported as null.
     */
    public Object[] getArguments() {
        // For example, a subclass that keeps no entries from the text "" stores an empty array,
        // and callers get null here, so they need only one check.
        if (transFormerDefaultArguments != null && transFormerDefaultArguments.length > 0) {
            return transFormerDefaultArguments;
        }
        return null;
    }
}
