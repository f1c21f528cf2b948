package com.calvodex.idmf.fw.directory.db;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the objects a cloud directory answers with into column values. The mapping of a sync
 * (IDMFDirectoryColumnsDetails rows of one DIRECTORY_SYNC_NAME) names for each column
 * (COLUMN_NAME) of a table (DIRECTORY_TABLE_NAME) the attribute of the object it comes from
 * (DIRECTORY_COLUMN_NAME, a dotted path such as name.givenName) and how the value is converted
 * (COLUMN_DATA_TYPE, an IDMColumnDataType code).
 */
public class IDMDataHandler {

	private static final Logger LOGGER = Logger.getLogger(IDMDataHandler.class.getName());

	private static final String MAPPING_TABLE = "IDMFDirectoryColumnsDetails";
	private static final String DOMAIN_VERIFIED = "idmf.domain.column.domain_status.verified";
	private static final String DOMAIN_UNVERIFIED = "idmf.domain.column.domain_status.unverified";

	public static JSONObject objectToColumnJSONObject(JSONObject object, DataObject columnDataDetails) throws Exception {
		return objectToColumnJSONObject(object, columnDataDetails, new JSONObject());
	}

	/**
	 * The columns of the object, keyed by column name, each as DIRECTORY_COLUMN_VALUE (the
	 * converted value, JSONObject.NULL when the object lacks it), DIRECTORY_TABLE_NAME and
	 * DIRECTORY_COLUMN_NAME. The additional data may hold DOMAINS (lowercased domain name to
	 * DOMAIN_ID and EXPIRE_DAYS) and ROW (the whole user) for the conversions that need them.
	 */
	public static JSONObject objectToColumnJSONObject(JSONObject object, DataObject columnDataDetails, JSONObject additionalData) throws Exception {
		JSONObject columns = new JSONObject();
		Iterator rows = columnDataDetails.getRows(MAPPING_TABLE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String attribute = (String) row.get("DIRECTORY_COLUMN_NAME");
			Object value = getData(object, new StringTokenizer(attribute, "."));
			Object type = row.get("COLUMN_DATA_TYPE");
			IDMColumnDataType dataType = type == null ? IDMColumnDataType.CHAR : IDMColumnDataType.getColumnDataType(((Number) type).intValue());
			Object converted;
			try {
				converted = convert(value, dataType, additionalData == null ? new JSONObject() : additionalData);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Value of " + attribute + " not converted to " + dataType + ": " + e);
				converted = null;
			}
			JSONObject column = new JSONObject();
			column.put("DIRECTORY_COLUMN_VALUE", converted == null ? JSONObject.NULL : converted);
			column.put("DIRECTORY_TABLE_NAME", row.get("DIRECTORY_TABLE_NAME"));
			column.put("DIRECTORY_COLUMN_NAME", attribute);
			columns.put((String) row.get("COLUMN_NAME"), column);
		}
		return columns;
	}

	/**
	 * The value at the path of tokens in nested objects and arrays (a number token indexes an
	 * array); null when the path leads nowhere or to a JSON null.
	 */
	public static Object getData(Object data, StringTokenizer tokens) {
		Object current = data;
		while (tokens.hasMoreTokens() && current != null) {
			String token = tokens.nextToken();
			if (current instanceof JSONObject) {
				current = ((JSONObject) current).opt(token);
			} else if (current instanceof JSONArray && token.matches("\\d+")) {
				current = ((JSONArray) current).opt(Integer.parseInt(token));
			} else {
				current = null;
			}
		}
		return current == JSONObject.NULL ? null : current;
	}

	private static Object convert(Object value, IDMColumnDataType dataType, JSONObject additionalData) throws Exception {
		switch (dataType) {
			case IS_DELETED_BY_ATTR:
				return value != null && Boolean.parseBoolean(value.toString());
			case IS_DELETED_BY_TIME:
				return value != null;
			case PWD_EXPIRY_DATE:
				return getPasswordExpiryTime(value, additionalData);
			default:
				break;
		}
		if (value == null) {
			return null;
		}
		switch (dataType) {
			case BIGINT:
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
			case INTEGER:
			case DAYS_COUNT:
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
			case O365_DOMAIN_ID:
				JSONObject domain = getDomain(value.toString(), additionalData);
				return domain == null ? null : domain.opt("DOMAIN_ID");
			case BOOLEAN:
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			case PWD_NEVER_EXPIRES:
				return value.toString().contains("DisablePasswordExpiration");
			case STRONG_PWD_REQUIRED:
				return !value.toString().contains("DisableStrongPassword");
			case IS_AZURE_DOMAIN_VERIFIED:
				return Boolean.parseBoolean(value.toString()) ? DOMAIN_VERIFIED : DOMAIN_UNVERIFIED;
			case DATE_STRING_TO_MILLISECONDS:
			case GMT_DATE:
				return toMillis(value.toString());
			case JSONArray:
			case JSONObject:
				return value;
			case JSONArray_TO_STRING:
			case JSONObject_TO_STRING:
				return value.toString();
			case JSONArray_TO_COMMA_STRING:
				StringBuilder joined = new StringBuilder();
				JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
				for (int i = 0; i < array.length(); i++) {
					joined.append(i > 0 ? "," : "").append(array.get(i));
				}
				return joined.toString();
			case AZURE_USER_UPN:
				return value.toString().toLowerCase();
			default:
				return value.toString();
		}
	}

	/** An ISO-8601 date-time (with offset or zone, e.g. 2024-03-01T10:15:30Z) in milliseconds. */
	private static Long toMillis(String date) {
		try {
			return OffsetDateTime.parse(date, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
		} catch (Exception e) {
			return ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME).toInstant().toEpochMilli();
		}
	}

	/** The domain of a user principal name or domain name in DOMAINS; null when not there. */
	private static JSONObject getDomain(String name, JSONObject additionalData) {
		JSONObject domains = additionalData.optJSONObject("DOMAINS");
		if (domains == null) {
			return null;
		}
		String domainName = name.substring(name.lastIndexOf('@') + 1).toLowerCase();
		return domains.optJSONObject(domainName);
	}

	/**
	 * When the password of the user (ROW) expires: the last change (the value) plus the
	 * EXPIRE_DAYS of the user's domain; null when the password never expires or either is
	 * unknown.
	 */
	private static Long getPasswordExpiryTime(Object lastChange, JSONObject additionalData) {
		JSONObject user = additionalData.optJSONObject("ROW");
		if (lastChange == null || user == null) {
			return null;
		}
		if (user.optString("passwordPolicies", "").contains("DisablePasswordExpiration")) {
			return null;
		}
		JSONObject domain = getDomain(user.optString("userPrincipalName", ""), additionalData);
		if (domain == null || !domain.has("EXPIRE_DAYS")) {
			return null;
		}
		return toMillis(lastChange.toString()) + TimeUnit.DAYS.toMillis(domain.getLong("EXPIRE_DAYS"));
	}
}
