/*
 * Turns table cell values into status JSON for display. Each public method reads its cell through
 * the first column in the DEFAULT_ARGS array of the extra arguments. It gets localized text from
 * the I18N bundle for the conversionLocale and returns the JSON that a ResponseBuilder builds.
 * getDomainStatus turns a stored message key into a 0 or 1 code plus the translated message.
 * getCorrelationStatusObject turns a numeric rule state into an icon class, an opacity class and
 * one toggle action.
 */
package com.calvodex.itsf.common.settings.domainconfig.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class TransformMethodHandler extends com.calvodex.itsf.common.settings.commontransformer.TransformMethodHandler {

	private static final Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());

	/**
	 * Only the first DEFAULT_ARGS column is read, and its value is a resource key. Example:
	 * "admp.domain_settings.common.statmsg.success" gives STATUS_CODE 0, and any other non-null
	 * key gives 1. Both cases also add STATUS_MSG, the key's translation.
	 */
	public Object getDomainStatus(Object value, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		ResponseBuilder builder = new ResponseBuilder();
		Object statusKey = row.get(defaultArgs[0]);
		// A missing key gives STATUS_CODE 1 with no STATUS_MSG, so no bundle lookup is attempted
		// for a null key.
		if (statusKey == null) {
			builder.addKeyPair("STATUS_CODE", 1);
			return builder.getResponseJson();
		}
		if (statusKey != null && (statusKey.equals("ads.domain_confg.native.success") || statusKey.equals("admp.domain_settings.common.statmsg.success"))) {
			builder.addKeyPair("STATUS_CODE", 0);
		}
		else {
			builder.addKeyPair("STATUS_CODE", 1);
		}
		// The bundle is fetched only after the code is chosen, and the raw key itself is what gets
		// translated.
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
		builder.addKeyPair("STATUS_MSG", resourceBundle.getString(statusKey.toString()));
		return builder.getResponseJson();
	}

	/**
	 * Public entry point; all of the work happens in getStatusObject.
	 */
	public Object getCorrelationStatusObject(Object value, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
		return getStatusObject(value, row, additionalArgs);
	}

	private Object getStatusObject(Object value, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
		ADSResourceBundle adsResourceBundle = null;
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		// A failure to load the bundle is logged at INFO and not rethrown, so execution continues
		// to the lookups below.
		try {
			adsResourceBundle = I18N.getInstance().getBundle(locale);
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting I18N ", e);
		}
		// The cell must hold a Long. 0 means inactive and any other value means active.
		Long ruleStatus = (Long) row.get(defaultArgs[0]);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Inactive example: red dot, opacity-50, an "activate" action whose ACTION is enableRule,
		// and STATUS_CODE -1. The active branch sets no STATUS_CODE.
		if (ruleStatus == 0) {
			responseBuilder.setCustomStatusMsg(adsResourceBundle.getString("ela.table.202.corrruleinfo.inactive"));
			responseBuilder.addKeyPair("ICON_CLASS", "fw-icn-dot-red-sm");
			responseBuilder.addKeyPair("STATUS_CLASS", "opacity-50");
			JSONArray actions = new JSONArray();
			JSONObject action = new JSONObject();
			action.put("NAME", adsResourceBundle.getString("ela.activate"));
			action.put("ACTION", "enableRule");
			responseBuilder.addKeyPair("STATUS_CODE", -1);
			actions.put(action);
			responseBuilder.addKeyPair("ACTIONS", actions);
		}
		else {
			// Active rows get a green dot, opacity-100 and a single disableRule action.
			responseBuilder.setCustomStatusMsg(adsResourceBundle.getString("ela.table.202.corrruleinfo.active"));
			responseBuilder.addKeyPair("ICON_CLASS", "fw-icn-dot-green-sm");
			responseBuilder.addKeyPair("STATUS_CLASS", "opacity-100");
			JSONArray actions = new JSONArray();
			JSONObject action = new JSONObject();
			action.put("NAME", adsResourceBundle.getString("ela.deactivate"));
			action.put("ACTION", "disableRule");
			actions.put(action);
			responseBuilder.addKeyPair("ACTIONS", actions);
		}
		return responseBuilder.getResponseJson();
	}
}
