/*
 * Formats cells of correlation-rule tables for display. Each public method takes a cell value, the
 * row's column-to-value map and extra arguments. It reads the columns listed under the
 * default-args key by position and returns either a localized string or a JSON object from a
 * response builder. Localized text uses the locale stored under "conversionLocale".
 */
package com.calvodex.itsf.common.correlation.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonConfigTransformer {
	/**
	 * The first default-args column holds a resource key, and its value is looked up in the bundle
	 * for the conversion locale.
	 */
	public String findLocaleString(Object value, Map<Column, Object> data, Map<Object, Object> otherArgs) throws Exception {
		Column[] defaultArgs = (Column[]) otherArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale = (Locale) otherArgs.get("conversionLocale");
		return I18N.getInstance().getBundle(locale).getString(data.get(defaultArgs[0]).toString());
	}
	
	public String findCorrelationLocaleString(Object value, Map<Column, Object> data, Map<Object, Object> otherArgs) throws Exception {
		Column[] defaultArgs = (Column[]) otherArgs.get(ConversionConstants.DEFAULT_ARGS);
		// Localizes only when the second column is present and true, treating the first column as
		// a key; otherwise the first column's value is returned as display text unchanged.
		return (data.containsKey(defaultArgs[1]) && (Boolean)data.get(defaultArgs[1])) ? findLocaleString(value, data, otherArgs) : (String)data.get(defaultArgs[0]);
	}
	
	public Object findRuleTableAction(Object value, Map<Column, Object> data, Map<Object, Object> otherArgs) throws Exception {
		ResponseBuilder builder = new ResponseBuilder();
	    Column[] defaultArgs = (Column[])otherArgs.get(ConversionConstants.DEFAULT_ARGS);
	    boolean isEditable = (boolean)data.get(defaultArgs[0]);
	    Long status = (Long)data.get(defaultArgs[1]);
	    boolean isSystemGenerated = (boolean)data.get(defaultArgs[2]);
	    boolean isDefaultAdmin = UserHandler.isDefaultAdmin();
	    // Edit and delete share one flag, allowed only when the rule is editable, not system
	    // generated and the current user is the default admin; for example, an editable
	    // system-generated rule yields false for both.
	    boolean isRuleEditable = isEditable && isSystemGenerated == false && isDefaultAdmin ;
	    builder.addKeyPair("EDIT_ENABLED", isRuleEditable);
	    builder.addKeyPair("DELETE_ENABLED", isRuleEditable);
	    // The Long status is unboxed for the comparison, so only a status of exactly 1 marks the
	    // rule enabled.
	    builder.addKeyPair("RULE_ENABLED", status == 1 ? true : false);
	    return builder.getResponseJson() ; 
	}
	
	public Object getCorrelationStatusObject(Object value, Map<Column, Object> data,Map<Object, Object> otherArgs) throws Exception{
		return getStatusObject(value, data, otherArgs);
	}
	
	private Object getStatusObject(Object value, Map<Column, Object> data,Map<Object, Object> otherArgs) throws Exception{
		Column[] defaultArgs = (Column[]) otherArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale = (Locale) otherArgs.get("conversionLocale");
		Long ruleStatus = (Long) data.get(defaultArgs[0]);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Only status 0 counts as inactive, and only that branch sets STATUS_CODE; any other
		// value, such as 2, takes the active branch and offers a disable action.
		if(ruleStatus==0L) {
			responseBuilder.setCustomStatusMsg(I18N.getInstance().getBundle(locale).getString("itsf.table.correlation_manage_rule_table.corrruleinfo.inactive"));
			responseBuilder.addKeyPair("ICON_CLASS", "fw-icn-dot-red-sm");
			responseBuilder.addKeyPair("STATUS_CLASS", "opacity-50");
			JSONArray actions = new JSONArray();
			JSONObject action = new JSONObject();
			action.put("NAME",  I18N.getInstance().getBundle(locale).getString("itsf.activate"));
			action.put("ACTION", "enableRule");
			responseBuilder.addKeyPair("STATUS_CODE",-1);
			actions.put(action);
			responseBuilder.addKeyPair("ACTIONS", actions);
		} else {
			responseBuilder.setCustomStatusMsg(I18N.getInstance().getBundle(locale).getString("itsf.table.correlation_manage_rule_table.corrruleinfo.active"));
			responseBuilder.addKeyPair("ICON_CLASS", "fw-icn-dot-green-sm");
			responseBuilder.addKeyPair("STATUS_CLASS", "opacity-100");
			JSONArray actions = new JSONArray();
			JSONObject action = new JSONObject();
			action.put("NAME",  I18N.getInstance().getBundle(locale).getString("itsf.deactivate"));
			action.put("ACTION", "disableRule");
			actions.put(action);
			responseBuilder.addKeyPair("ACTIONS", actions);
		}
		return responseBuilder.getResponseJson();
	}
}
