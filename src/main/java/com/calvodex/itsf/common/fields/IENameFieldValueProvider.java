/*
 * Same caching pattern for the field named iename_formatted, kept in its own static field; fieldId
 * is ignored.
 */
package com.calvodex.itsf.common.fields;

import org.json.JSONObject;

public class IENameFieldValueProvider extends IENameFieldValueMapperBase {

	private static JSONObject fieldValueListObject;

	@Override
	public JSONObject getValueList(Long fieldId) {
		if (fieldValueListObject == null) {
			fieldValueListObject = getFieldValueList("iename_formatted");
		}
		return fieldValueListObject;
	}
}
