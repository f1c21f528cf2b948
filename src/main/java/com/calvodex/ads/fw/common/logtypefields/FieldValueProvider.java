package com.calvodex.ads.fw.common.logtypefields;

import org.json.JSONObject;

/**
 * Gives the values a field may take, for fields whose values come from the product
 * (ADSFieldsVsValueProviders.VALUE_PROVIDER_CLASS).
 */
public interface FieldValueProvider {

    JSONObject getValueList(Long fieldId);
}
