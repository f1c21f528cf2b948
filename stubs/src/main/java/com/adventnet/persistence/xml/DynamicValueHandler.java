/* Stand-in for the platform's hook that converts a column value between its data-file text and its stored form. */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

import java.util.Properties;

public interface DynamicValueHandler {

    /** The data object being converted, when the handler needs it. */
    DataObject get();

    void set(Object object);

    /** The text written to a data file for the stored value. */
    String getAttributeValue(String tableName, String columnName, Properties params, Object value) throws DynamicValueHandlingException;

    /** The stored value for the text read from a data file. */
    Object getColumnValue(String tableName, String columnName, Properties params, String attributeValue) throws DynamicValueHandlingException;
}
