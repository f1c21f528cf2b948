/*
 * Returns the options of the field named iemessage_ns, built once and cached in a static field;
 * fieldId is ignored.
 */
package com.calvodex.itsf.common.fields;

import org.json.JSONObject;

public class IENameFieldDisplayFormatProvider extends IENameFieldValueMapperBase{
	private static JSONObject fieldValueListObject;

    @Override
    public JSONObject getValueList(Long fieldId) {
    	if (fieldValueListObject == null){
    		fieldValueListObject = getFieldValueList("iemessage_ns");
    	}
    	return fieldValueListObject;
    }
}
