/*
 * Maps the attribute "000" to the current epoch time in whole seconds (milliseconds divided by
 * 1000, boxed as Long); any other attribute gets null. The remaining handler methods return null
 * or do nothing, so only column values are produced.
 */
package com.calvodex.dsp.framework.objects.dynamicvalue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;

import java.util.Properties;

public class ReportTimeValueHandler implements DynamicValueHandler {

    public DataObject get() {
        return null;
    }

    public void set(Object object) {

    }

    public String getAttributeValue(String tableName, String columnName, Properties param, Object obj) throws DynamicValueHandlingException {
        return null;
    }

    public Object getColumnValue(String tableName, String columnName, Properties param, String attrValue) throws DynamicValueHandlingException {
        if(attrValue != null && attrValue.equals("000"))
        {
            return System.currentTimeMillis()/1000;            
        }        
        return null;
    }

}
