/*
 * Builds a cleaned copy of a form's values, then applies per-field rules read from the database.
 * The constructor takes a private copy of the values. setFieldModifiers trims every string and,
 * unless the app is custom, loads the app's field mappings in one query, joined with their fields,
 * props and module links. It then walks each mapping to fill in defaults and rename keys, and
 * getTransformedJSONObject hands back the result. Calls must come in that order, and every step
 * edits the same copied object in place.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Turns values entered in an application's form into the object its credential and actions
 * expect. Each field of the app (for the module and credential type given, -1 for any) may carry
 * props: DEFAULT_VALUE fills a missing value, CREDENTIAL_KEY moves the value to another key.
 * String values are trimmed. A custom app's fields are taken as entered.
 */
public class APFUIFieldHandler {

	private static final Logger LOGGER = Logger.getLogger(APFUIFieldHandler.class.getName());

	private final Long appId;
	private final Long moduleId;
	private final Long appAuthCredentialTypeId;
	private final boolean isCustom;
	private final JSONObject transformed;

	public APFUIFieldHandler(Long appId, Long moduleId, Long appAuthCredentialTypeId, JSONObject values, boolean isCustom) {
		this.appId = appId;
		this.moduleId = moduleId;
		this.appAuthCredentialTypeId = appAuthCredentialTypeId;
		this.isCustom = isCustom;
		// Parsing the caller's text again gives a separate object, so the edits below never reach
		// the caller's values; null input starts as an empty object.
		this.transformed = values == null ? new JSONObject() : new JSONObject(values.toString());
	}

	public void setFieldModifiers() {
		// The keys are copied into an array first, so the loop does not walk the live key set
		// while values are replaced. Trimming runs before the custom check, so custom apps get
		// trimmed values too.
		for (String key : transformed.keySet().toArray(new String[0])) {
			Object value = transformed.get(key);
			if (value instanceof String) {
				transformed.put(key, ((String) value).trim());
			}
		}
		if (isCustom) {
			return;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL);
			// A null, zero or negative credential type adds no filter, so mappings of every
			// credential type are read.
			if (appAuthCredentialTypeId != null && appAuthCredentialTypeId > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("APFAppVsUIFields", "APP_AUTH_CREDENTIAL_TYPE_ID"), appAuthCredentialTypeId, QueryConstants.EQUAL));
			}
			SelectQuery query = DBUtil.getJoinQuery("APFAppVsUIFields", "APFUIFields", "FIELD_ID", "FIELD_ID", Join.INNER_JOIN, criteria);
			// Left joins keep a mapping even when it has no props or no module row.
			query.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldProps", new String[] { "FIELD_MAPPING_ID" }, new String[] { "FIELD_MAPPING_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[] { "FIELD_MAPPING_ID" }, new String[] { "FIELD_MAPPING_ID" }, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("APFAppVsUIFields", "*"));
			query.addSelectColumn(Column.getColumn("APFUIFields", "*"));
			query.addSelectColumn(Column.getColumn("APFAppUIFieldProps", "*"));
			query.addSelectColumn(Column.getColumn("APFAppUIFieldVsModule", "*"));
			DataObject fieldsDO = CommonUtil.getPersistence().get(query);
			Iterator<Row> mappingRows = fieldsDO.getRows("APFAppVsUIFields");
			while (mappingRows.hasNext()) {
				Row mappingRow = mappingRows.next();
				Object mappingId = mappingRow.get("FIELD_MAPPING_ID");
				if (moduleId != null && moduleId > 0) {
					Row moduleRow = fieldsDO.getRow("APFAppUIFieldVsModule", new Criteria(Column.getColumn("APFAppUIFieldVsModule", "FIELD_MAPPING_ID"), mappingId, QueryConstants.EQUAL));
					// A mapping without a module row applies to every module; a mapping whose
					// module row names another module is skipped.
					if (moduleRow != null && !moduleId.equals(moduleRow.get("MODULE_ID"))) {
						continue;
					}
				}
				Row fieldRow = fieldsDO.getRow("APFUIFields", new Criteria(Column.getColumn("APFUIFields", "FIELD_ID"), mappingRow.get("FIELD_ID"), QueryConstants.EQUAL));
				String fieldName = (String) fieldRow.get("FIELD_NAME");
				String defaultValue = null;
				String credentialKey = null;
				Iterator<Row> propRows = fieldsDO.getRows("APFAppUIFieldProps", new Criteria(Column.getColumn("APFAppUIFieldProps", "FIELD_MAPPING_ID"), mappingId, QueryConstants.EQUAL));
				while (propRows.hasNext()) {
					Row propRow = propRows.next();
					// When a prop name repeats for one mapping, the last row read wins.
					if ("DEFAULT_VALUE".equals(propRow.get("FIELD_PARAM_NAME"))) {
						defaultValue = (String) propRow.get("FIELD_PARAM_VALUE");
					} else if ("CREDENTIAL_KEY".equals(propRow.get("FIELD_PARAM_NAME"))) {
						credentialKey = (String) propRow.get("FIELD_PARAM_VALUE");
					}
				}
				// The default is put in before the rename, so a filled default also moves.
				// Example: field port is missing, DEFAULT_VALUE is "443" and CREDENTIAL_KEY is
				// "serverPort"; the result holds "serverPort":"443" and no port key.
				if (!transformed.has(fieldName) && defaultValue != null) {
					transformed.put(fieldName, defaultValue);
				}
				// A value already under credentialKey is overwritten; a credentialKey equal to the
				// field name leaves the value where it is.
				if (credentialKey != null && transformed.has(fieldName) && !credentialKey.equals(fieldName)) {
					transformed.put(credentialKey, transformed.remove(fieldName));
				}
			}
		} catch (Exception e) {
			// Errors are logged, not thrown, and mappings handled before the failure keep their
			// changes.
			LOGGER.log(Level.SEVERE, "Unable to apply the field modifiers of application " + appId + " :: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the live object, not a copy. Call setFieldModifiers first, or the values come back
	 * untrimmed and unmapped.
	 */
	public JSONObject getTransformedJSONObject() {
		return transformed;
	}
}
