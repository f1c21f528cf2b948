/*
 * Expands %macro% placeholders in message templates, and builds macro descriptor maps from
 * template text. The overloads that take a domain name end in the variant that takes a resource
 * bundle. That variant first fills in per-message custom values and the domain display name. When
 * a match value is given, it then looks up one directory user through getObjectString, substitutes
 * that user's attribute values, and blanks any requested placeholder left unfilled.
 * getConfiguredMacros and getConfiguredCAMacros scan text for known attribute names. The last
 * getNameFormats variant fills placeholders from JSON descriptors keyed by macro name.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormatUtil {
	private static Logger logger = Logger.getLogger(FormatUtil.class.getName());
	/**
	 * ldapNames and adsmUGDColumnNames are parallel arrays that getConfiguredMacros pairs by
	 * index, so "userName" and "logonName" both map to "FULL_NAME". The two arrays must keep the
	 * same length and order.
	 */
	public static String[] ldapNames = { "givenName", "sn", "initials", "displayName", "userPrincipalName", "sAMAccountName",
			"userName", "logonName", "mail", "distinguishedName" };
	public static String[] adsmUGDColumnNames = { "FIRST_NAME", "LAST_NAME", "INITIAL", "DISPLAY_NAME", "LOGON_NAME",
			"SAM_ACCOUNT_NAME", "FULL_NAME", "FULL_NAME", "EMAIL_ADDRESS", "DISTINGUISHED_NAME" };
	public static String[] customNames = { "noOfDays", "password", "userName", "confirmCode", "dateTime", "ipAddress",
			"hostName", "reportName", "secureLink", "accessURL", "action", "domainName", "scheduleTime", "actionPhrase",
			"accounts", "updatedAttributes", "linkExpireTime", "attemptedMachineCount", "successMachineCount", "failureMachineCount" };

	/**
	 * The empty matchValue skips the user-lookup pass, so only custom values and the domain name
	 * are replaced.
	 */
	public static String getNameFormats(String domainName, String message, Hashtable customValues) {
		message = getNameFormats(domainName, message, "", "", customValues);

		return message;
	}

	public static String getNameFormats(String domainName, String message, String matchValue, String matchWith, Hashtable customValues) {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		return getNameFormats(domainName, message, matchValue, matchWith, customValues, rb);
	}

	public static String getNameFormats(String domainName, String message, String matchValue, String matchWith, Hashtable customValues, String samAccName) {
		Long loginId = ADSSPUserHandler.getLoginId(samAccName, domainName);
		Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
		// A locale id of -1 means the user has no stored locale, so the default bundle is used.
		if (localeId == -1L) {
			return getNameFormats(domainName, message, matchValue, matchWith, customValues);
		}
		// The return value is discarded; the bundle is read afterwards through getBundle().
		ResourceBundleMgr.getInstance().getLocale(localeId);
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		return getNameFormats(domainName, message, matchValue, matchWith, customValues, rb);
	}

	public static String getNameFormats(String domainName, String message, String matchValue, String matchWith, Hashtable customValues, ADSSPResourceBundle rb) {
		try {
			if (rb == null) {
				rb = ResourceBundleMgr.getInstance().getBundle();
			}
			String key = "";

			// An empty customValues table skips this whole pass, including the domain name, even
			// when domainName is set.
			if (!customValues.isEmpty()) {
				for (String customName : customNames) {
					// The containment test is a loose case-insensitive substring check, so
					// "action" also passes inside "%actionPhrase%". The regex key then replaces
					// only the exact %action% token.
					if (message.toLowerCase().indexOf(customName.toLowerCase()) != -1) {
						key = "(?i)%" + customName + "%";
						if (customName.equals("domainName")) {
							// The domainName placeholder takes the domain's display name from
							// DomainHandler, not a value from customValues.
							if (domainName != null && !domainName.equals("")) {
								String domainDispName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DISPLAY_NAME");
								message = message.replaceAll(key, StringUtil.escapeSplChars(StringUtil.htmlEscape(domainDispName)));
							}
						} else {
							String customValue = (String) customValues.get(customName);
							// A placeholder whose value is null or empty is left in the message
							// unchanged by this pass.
							if (customValue != null && !customValue.equals("")) {
								// The value is HTML-escaped and passed through
								// StringUtil.escapeSplChars before being used as a replaceAll
								// replacement string.
								message = message.replaceAll(key, StringUtil.escapeSplChars(StringUtil.htmlEscape(customValue)));
							}
						}
					}
				}
			}

			// The directory lookup runs only when a match value is supplied.
			if (matchValue != null && !matchValue.equals("")) {
				// The candidate macros are the fixed ldapNames plus every custom attribute key.
				List<String> tempLDAP = new ArrayList<String>(Arrays.asList(ldapNames));
				Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
				ArrayList CustomFieldList = new ArrayList(customAttribDataTypeMap.keySet());
				for (int i = 0; i < CustomFieldList.size(); i++) {
					tempLDAP.add((String) CustomFieldList.get(i));
				}
				ArrayList<String> LDAPList = new ArrayList<String>();
				for (String ldapName : tempLDAP) {
					if (message.toLowerCase().indexOf(ldapName.toLowerCase()) != -1) {
						// userName and logonName are rewritten to %name%, and "name" is the
						// attribute requested. If both appear, "name" is added to LDAPList twice.
						if (ldapName.equalsIgnoreCase("userName") || ldapName.equalsIgnoreCase("logonName")) {
							message = message.replaceAll("(?i)%" + ldapName + "%", "%name%");
							ldapName = "name";
						} else if (ldapName.equalsIgnoreCase("memberof")) {
							ldapName = "memberOf";
						} 
						LDAPList.add(ldapName);
					}
				}

				if (LDAPList.size() > 0) {
					Properties properties = new Properties();
					if (domainName != null && !domainName.equals("")) {
						// Without a domain name, the lookup gets empty connection properties.
						properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
					}
					Properties userDetails = getObjectString(matchWith, matchValue, properties, LDAPList);
					ArrayList<String> userDetailsKey = new ArrayList<String>((Set) userDetails.keySet());
					for (String ldapName : userDetailsKey) {
						key = "(?i)%" + ldapName + "%";
						String ldapValue = "";
						// Attribute values are lists. toString gives "[a, b]", and stripping the
						// first and last characters leaves "a, b".
						ArrayList disList = (ArrayList) userDetails.get(ldapName);
						if (disList != null && !disList.isEmpty()) {
							String strLDAP = disList.toString();
							ldapValue = strLDAP.substring(1, strLDAP.length() - 1);
							// The data-type map is looked up by the lowercased attribute name.
							// DATETIME values are reformatted with the bundle, and a null result
							// becomes empty.
							if ("DATETIME".equals(customAttribDataTypeMap.get(ldapName.toLowerCase()))) {
								ldapValue = ReportAttributeHandler.getDefaultAdminCustomDate(ldapName, ldapValue, rb);
								if (ldapValue == null) {
									ldapValue = "";
								}
							}
						}
						message = message.replaceAll(key, StringUtil.escapeSplChars(StringUtil.htmlEscape(ldapValue)));
					}
					// Requested attributes that the lookup did not return would otherwise stay as
					// raw %name% text, so they are blanked here.
					for (String ldapName : LDAPList) {
						message = message.replaceAll("(?i)%" + ldapName + "%", "");
					}
				}
			}

		} catch (Exception e) {
			// Any exception is logged, and the message is returned as far as it had been
			// substituted.
			logger.log(Level.SEVERE, e.getMessage());
		}
		return message;

	}

	/**
	 * Looks up one user and returns that user's attributes as lists keyed by attribute name. It
	 * returns empty Properties when there is no match or on failure.
	 */
	public static Properties getObjectString(String matchLDAP, String matchValue, Properties properties, ArrayList attrList) {
		Properties prop = new Properties();
		try {
			String searchString = "(&(objectClass=user)(objectCategory=person)(" + matchLDAP + "=" + StringUtil.ldapEscape(matchValue) + "))";
			logger.log(Level.INFO, "The search string :" + searchString);
			// For objectGUID, the built filter is only logged, and the object is fetched by GUID
			// instead.
			if ("objectGUID".equals(matchLDAP)) {
				// The GUID is taken from between the braces, e.g. "{abc}" gives "abc". Without
				// braces, substring(0, -1) throws, and the outer catch returns empty Properties.
				matchValue = matchValue.substring(matchValue.indexOf("{") + 1, matchValue.lastIndexOf("}"));
				Properties userDetails = ADHandler.getObjectFromGUID(properties, matchValue, attrList);
				logger.log(Level.INFO, "The userDetails are ::: " + userDetails);
				return userDetails;
			} else {
				ArrayList list = new ArrayList();
				try {
					// Searches from the domain's default naming context. A search failure leaves
					// list empty, so no user is returned.
					list = ADHandler.getObjectsWithOutListener(properties, properties.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
				} catch (NativeException ne) {
					logger.log(Level.SEVERE, ne.getMessage());
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage());
				}
				if (!list.isEmpty()) {
					// Only the first match is used when several users satisfy the filter.
					prop = (Properties) list.get(0);
					logger.log(Level.INFO, "The userDetails are ::: " + prop);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		return prop;

	}	
	
	/**
	 * Each known name found in the content maps to a descriptor with its paired column, type CHAR
	 * and an empty value. userName and logonName are keyed as "name".
	 */
	public static HashMap getConfiguredMacros(String content) {
		HashMap<String, Properties> configuredMacros = new HashMap<String, Properties>();
		try{
			for (int i = 0; i < ldapNames.length; i++) {
				String ldapName = ldapNames[i];
				if (content.toLowerCase().indexOf(ldapName.toLowerCase()) != -1) {
					if (ldapName.equalsIgnoreCase("userName") || ldapName.equalsIgnoreCase("logonName")) {
						content = content.replaceAll("(?i)%" + ldapName + "%", "%name%");
						ldapName = "name";
					}
					Properties attrProp = new Properties();
					attrProp.put("COLUMN_NAME", adsmUGDColumnNames[i]);
					attrProp.put("DATA_TYPE", "CHAR");
					attrProp.put("DATA_VALUE", "");
					configuredMacros.put(ldapName, attrProp);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage());
		}
		return configuredMacros;
	}

	/**
	 * Unlike getConfiguredMacros, a custom attribute counts only when the full %attr% token
	 * appears. Its column comes from the field's display name and its type from the field
	 * definition.
	 */
	public static HashMap getConfiguredCAMacros(String content) {
		HashMap<String, Properties> configuredCAMacros = new HashMap<String, Properties>();
		try {
			JSONArray customFieldArr = ReportAttributeHandler.getInstance().getFieldList();
			for (int i = 0; i < customFieldArr.length(); i++) {
				JSONObject customField = customFieldArr.getJSONObject(i);
				String customLDAPAttr = (String) customField.get("LDAP_NAME");
				if (content.toLowerCase().indexOf(("%" + customLDAPAttr + "%").toLowerCase()) != -1) {
					if (customLDAPAttr.equalsIgnoreCase("userName") || customLDAPAttr.equalsIgnoreCase("logonName")) {
						content = content.replaceAll("(?i)%" + customLDAPAttr + "%", "%name%");
						customLDAPAttr = "name";
					}
					Properties attrProp = new Properties();
					attrProp.put("COLUMN_NAME", ReportAttributeHandler.getColumnName((String) customField.get("DISPLAY_NAME")));
					attrProp.put("DATA_TYPE", (String) customField.get("DATA_TYPE"));
					attrProp.put("DATA_VALUE", "");
					configuredCAMacros.put(customLDAPAttr, attrProp);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		return configuredCAMacros;
	}
	
	/**
	 * customValues here maps each macro name to a JSONObject holding DATA_VALUE and optionally
	 * DATA_TYPE. A non-JSON value fails the cast and ends in the catch.
	 */
	public static String getNameFormats(String message, Hashtable customValues, ADSSPResourceBundle rb) {
		try {
			if (rb == null) {
				rb = ResourceBundleMgr.getInstance().getBundle();
			}
			// Normalizes user-name macros to %name%, matching the "name" key that
			// getConfiguredMacros produces.
			message = message.replaceAll("((?i)%userName%|%logonName%)", "%name%");
			String key = "";

			if (!customValues.isEmpty()) {
				Set<String> customValueSet = customValues.keySet();
				for (String customName : customValueSet) {
					if (message.toLowerCase().indexOf(customName.toLowerCase()) != -1) {
						// The key always exists here because the loop runs over the table's own
						// key set.
						JSONObject attrProp = customValues.containsKey(customName) ? (JSONObject)customValues.get(customName) : new JSONObject();
						key = "(?i)%" + customName + "%";
						if (customName.equals("domainName")) {
							String domainName = attrProp.optString("DATA_VALUE", "");
							if (domainName != null && !domainName.equals("")) {
								String domainDispName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DISPLAY_NAME");
								message = message.replaceAll(key, StringUtil.escapeSplChars(StringUtil.htmlEscape(domainDispName)));
							}
						} else {
							String customValue = attrProp.optString("DATA_VALUE", "");
							if ("DATETIME".equals(attrProp.optString("DATA_TYPE", "CHAR"))) {
								customValue = ReportAttributeHandler.getDefaultAdminCustomDate(customName, customValue, rb);
								if (customValue == null) {
									customValue = "";
								}
							}
							// "-" counts as no value, so it is not substituted. The placeholder is
							// blanked by the loop below.
							if (customValue != null && !customValue.equals("") && !customValue.equals("-")) {
								message = message.replaceAll(key, StringUtil.escapeSplChars(StringUtil.htmlEscape(customValue)));
							}
						}
					}
				}
				// After substitution, every key's placeholder still present is removed, so none is
				// left in the result.
				for (String customName : (Set<String>)customValues.keySet()) {
					message = message.replaceAll("(?i)%" + customName + "%", "");
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		return message;
	}
}
