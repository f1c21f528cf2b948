/*
 * Handles the admin requests that list, add, update and delete custom attributes. Each method
 * parses the request into a JSONObject and always answers with a JSON object: sSTATUS holds a
 * message key on success, and eSTATUS holds the message of the exception that stopped the work.
 * Update and delete first run a chain of reference checks (self-update layout, account linking,
 * SAML response, reports, employee search, policy filter, AD questions, Duo, login attributes),
 * and each check throws its own key, so the first match decides the reply. Storage goes through
 * ReportAttributeHandler, and after a successful change several attribute handlers have
 * resetAttributes called on them.
 */
package com.calvodex.adssp.client.common;

import com.adventnet.sym.adsm.common.server.DomainUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.ADQuestionsHandler;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.selfservice.UserAttributeHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAttributesServlet {

	private static Logger logger = Logger.getLogger(CustomAttributesServlet.class.getName());

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * threads that skip the synchronized block.
	 */
	private static volatile CustomAttributesServlet instance = null;

	/**
	 * Creates the shared instance on first call; the second null check inside the lock stops two
	 * racing threads from each creating one.
	 */
	public static CustomAttributesServlet getInstance() {
		if (instance == null) {
			synchronized (CustomAttributesServlet.class) {
				if (instance == null) {
					instance = new CustomAttributesServlet();
				}
			}

		}
		return instance;
	}

	public void getCustomAttributes(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObject = new JSONObject();
		// Any failure while reading the field list is only printed, so the client then receives a
		// JSON object without CUSTOM_ATTRIBUTES.
		try {
			responseObject.put("CUSTOM_ATTRIBUTES", ReportAttributeHandler.getInstance().getFieldList());
		} catch (Exception e) {
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	public void deleteAttribute(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try {
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
			// getLong throws JSONException when FIELD_ID or ACTION_ID is missing or not numeric;
			// the catch turns that into an eSTATUS reply.
			Long fieldId = requestObject.getLong("FIELD_ID");
			Long actionId = requestObject.getLong("ACTION_ID");
			JSONObject fieldProps = ReportAttributeHandler.getInstance().getFieldRow(fieldId);
			int attribId = fieldProps.optInt("ATTRIB_ID");
			String fieldLDAPName = fieldProps.optString("LDAP_NAME", null);
			// The layout check looks up the request's ACTION_ID, while the other checks use the
			// stored row's ATTRIB_ID or LDAP_NAME, not the values sent by the client.
			if(SULayoutHandler.isFieldPresent(actionId)) {
				throw new Exception("adssp_su_custom_field_in_layout");
			}
			if(IDMAttributeHandler.isAttributeMappedInAccountLinking("ActiveDirectory", "ad", fieldLDAPName)) {
				throw new Exception("adssp_su_custom_field_mapped_in_pswdsync");
			}
			if(SSOSAMLHandler.isAttributeMappedInSamlResponseAttrib("ActiveDirectory", fieldLDAPName)) {
				throw new Exception("adssp_su_custom_field_mapped_in_samlResp");
			}
			if(ReportAttributeHandler.isAttrInViewReports(attribId)) {
				throw new Exception("adssp_su_custom_field_mapped_in_reports");
			}
			if(ReportAttributeHandler.isAttrInEmpSearch(attribId)) {
				throw new Exception("adssp_su_custom_field_mapped_in_empsearch");
			}
			if(ReportAttributeHandler.isPolicyLDAPCriteria(fieldLDAPName)) {
				throw new Exception("adssp_su_custom_field_mapped_in_policy_filter");
			}
			// A mapping to an AD question blocks deletion only when the LDAP name is not a
			// built-in user report attribute.
			if(ADQuestionsHandler.isLDAPMapped(fieldLDAPName) && !ReportAttributeHandler.isBuildinUserReportAttr(fieldLDAPName)) {
				throw new Exception("adssp_su_custom_field_cant_delete_mapped_in_ad_question");
			}
			if(DUOAuthenticator.isCustomAttrInDuoUserName(fieldLDAPName)) {
				throw new Exception("adssp_custom_field_mapped_in_duo_user_name");
			}
			// The login-attribute check runs only while the otherLoginAttributes parameter equals
			// the string "true".
			if(ADSSPPersUtil.getSyMParameter("otherLoginAttributes").equals("true")) {
				if (DomainUtil.isLoginAttributePresent(fieldLDAPName, true, false)) {
					throw new Exception("adssp_su_custom_field_cant_delete_mapped_in_login_attribute");
				}
			}
			// actionId is replaced with the value deleteCustomFields returns, and that value is
			// sent back as ACTION_ID.
			actionId = ReportAttributeHandler.getInstance().deleteCustomFields(fieldId);
			// These resets run only after deleteCustomFields returns without throwing, so a
			// refused or failed delete leaves the handlers untouched.
			AddUserHandler.getInstance().resetAttributes();
			ReportAttributeHandler.getInstance().resetAttributes();
			com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler.getInstance().resetAttributes();
			UserAttributeHandler.resetAttributes();
			responseObject.put("ACTION_ID", actionId);
			responseObject.put("sSTATUS", "adssp_successfully_deleted");
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception in deleteAttribute : ",e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	public void updateAttribute(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try {
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
			String ldapName = requestObject.optString("LDAP_NAME", null);
			String dataType = requestObject.optString("DATA_TYPE", null);
			String displayName = requestObject.optString("DISPLAY_NAME", null);
			Long actionId = requestObject.getLong("ACTION_ID");
			Long fieldId = requestObject.getLong("FIELD_ID");
			JSONObject fieldProps = ReportAttributeHandler.getInstance().getFieldRow(fieldId);
			String fieldLDAPName = fieldProps.optString("LDAP_NAME", null);
			String fieldDataType = fieldProps.optString("DATA_TYPE", null);
			int attribId = fieldProps.optInt("ATTRIB_ID");
			JSONObject constrainedAttributes =  ReportAttributeHandler.getConstrainedAttributes();
			JSONArray fieldList = ReportAttributeHandler.getInstance().getFieldList();
			// Duplicate check against every existing field, ignoring case and skipping the row
			// being edited. FIELD_ID is unboxed, so the values are compared as numbers. An LDAP
			// clash takes priority: if both names clash, the LDAP key is thrown.
			for (int i = 0; i < fieldList.length(); i++) {
				JSONObject prop = fieldList.getJSONObject(i);
				String tempLDAP = prop.optString("LDAP_NAME", null);
				String tempDisp = prop.optString("DISPLAY_NAME", null);
				if (prop.getLong("FIELD_ID") != fieldId && (ldapName.equalsIgnoreCase(tempLDAP) || displayName.equalsIgnoreCase(tempDisp))) {
					if (ldapName.equalsIgnoreCase(tempLDAP)) {
						throw new Exception("adssp_admin_selfupdate_layout_custom_field_ldap_name_already_exist");
					} else {
						throw new Exception("adssp_admin_selfupdate_layout_custom_field_disp_name_already_exist");
					}
				}
			}
			// Layout, report, employee search and policy filter references block any update. The
			// checks that follow block only a change of LDAP name, compared case-insensitively.
			if(SULayoutHandler.isFieldPresent(actionId)) {
				throw new Exception("adssp_su_custom_field_in_layout_unable_to_update");
			}
			if(ReportAttributeHandler.isAttrInViewReports(attribId)) {
				throw new Exception("adssp_su_custom_field_cant_update_mapped_in_reports");
			}
			if(ReportAttributeHandler.isAttrInEmpSearch(attribId)) {
				throw new Exception("adssp_su_custom_field_cant_update_mapped_in_empsearch");
			}
			if(ReportAttributeHandler.isPolicyLDAPCriteria(fieldLDAPName)) {
				throw new Exception("adssp_su_custom_field_cant_update_mapped_in_policy_filter");
			}
			if(!fieldLDAPName.equalsIgnoreCase(ldapName)) {
				if(ADQuestionsHandler.isLDAPMapped(fieldLDAPName) && !ReportAttributeHandler.isBuildinUserReportAttr(fieldLDAPName)) {
					throw new Exception("adssp_su_custom_field_cant_update_mapped_in_ad_question");
				}
			}
			if(!fieldLDAPName.equalsIgnoreCase(ldapName)) {
				if(IDMAttributeHandler.isAttributeMappedInAccountLinking("ActiveDirectory", "ad", fieldLDAPName)) {
					throw new Exception("adssp_su_custom_field_cant_update_mapped_in_pswdsync");
				}
			}	
			if(!fieldLDAPName.equalsIgnoreCase(ldapName)) {
				if(SSOSAMLHandler.isAttributeMappedInSamlResponseAttrib("ActiveDirectory", fieldLDAPName)) {
					throw new Exception("adssp_su_custom_field_cant_update_mapped_in_samlResp");
				}
			}
			// Unlike the checks above, the login-attribute check also fires when only the data
			// type changes. For example, changing Text to Number on the same LDAP name still
			// reaches it.
			if(!fieldLDAPName.equalsIgnoreCase(ldapName) || !fieldDataType.equalsIgnoreCase(dataType)) {
				if(ADSSPPersUtil.getSyMParameter("otherLoginAttributes").equals("true")) {
					if (DomainUtil.isLoginAttributePresent(fieldLDAPName, true, false)) {
						throw new Exception("adssp_su_custom_field_cant_update_mapped_as_login_attribute");
					}
				}
			}
			// constrainedAttributes maps a lower-cased LDAP name to the data types it allows. If
			// that map is null, or has no entry for the name, any data type passes. Otherwise
			// dataType must match one entry, ignoring case.
			if (constrainedAttributes != null && constrainedAttributes.has(ldapName.toLowerCase())) {
				boolean isAllowedDataHandler = false;
				JSONArray jsonArr = constrainedAttributes.getJSONArray(ldapName.toLowerCase());
				for (int i = 0; i < jsonArr.length(); i++) {
					String str = jsonArr.getString(i);
					if (str.equalsIgnoreCase(dataType)) {
						isAllowedDataHandler = true;
						break;
					}
				}
				if (!isAllowedDataHandler) {
					throw new Exception("adssp_config_su_custom_attrib_unsupported_datatype");
				}
			}
			JSONObject result = ReportAttributeHandler.getInstance().updateCustomAttributes(fieldId,
					ldapName, displayName,dataType);
			responseObject.put("ACTION_ID", result.getLong("ACTION_ID"));
			responseObject.put("FIELD_ID", result.getLong("FIELD_ID"));
			// The layout validation flag is updated using the request's ACTION_ID, not the
			// ACTION_ID returned by updateCustomAttributes.
			SULayoutHandler.updateValidationFlag(actionId,dataType);
			AddUserHandler.getInstance().resetAttributes();
			UserAttributeHandler.resetAttributes();
			responseObject.put("sSTATUS", "adssp_successfully_updated");
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception in updateAttribute : ",e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Synchronized on the singleton so that two add requests cannot both pass the duplicate check,
	 * or pick a column name, before either one inserts.
	 */
	public synchronized void addAttribute(HttpServletRequest request, HttpServletResponse response)
			throws JSONException {
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try {
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
			String ldapName = requestObject.optString("LDAP_NAME", null);
			String dataType = requestObject.optString("DATA_TYPE", null);
			String displayName = requestObject.optString("DISPLAY_NAME", null);
			JSONObject constrainedAttributes =  ReportAttributeHandler.getConstrainedAttributes();
			if (constrainedAttributes != null && constrainedAttributes.has(ldapName.toLowerCase())) {
				boolean isAllowedDataType = false;
				JSONArray jsonArr = constrainedAttributes.getJSONArray(ldapName.toLowerCase());
				for (int i = 0; i < jsonArr.length(); i++) {
					String str = jsonArr.getString(i);
					if (str.equalsIgnoreCase(dataType)) {
						isAllowedDataType = true;
						break;
					}
				}
				if (!isAllowedDataType) {
					throw new Exception("adssp_config_su_custom_attrib_unsupported_datatype");
				}
			}
			// An empty or missing display name falls back to the LDAP name. Only the display name
			// is trimmed before the duplicate check, so the LDAP name is compared exactly as sent,
			// apart from case.
			if (displayName == null || displayName.isEmpty()) {
				displayName = ldapName;
			}
			displayName = displayName.trim();
			JSONArray fieldList = ReportAttributeHandler.getInstance().getFieldList();
			for (int i = 0; i < fieldList.length(); i++) {
				JSONObject prop = fieldList.getJSONObject(i);
				String tempLDAP = prop.optString("LDAP_NAME", null);
				String tempDisp = prop.optString("DISPLAY_NAME", null);
				if (ldapName.equalsIgnoreCase(tempLDAP) || displayName.equalsIgnoreCase(tempDisp)) {
					if (ldapName.equalsIgnoreCase(tempLDAP)) {
						throw new Exception("adssp_admin_selfupdate_layout_custom_field_ldap_name_already_exist");
					} else {
						throw new Exception("adssp_admin_selfupdate_layout_custom_field_disp_name_already_exist");
					}
				}
			}

			// Starting from the column name derived from the display name, the loop keeps trying
			// base_1, base_2, and so on while isColumnExists returns false. For a base of Dept,
			// that means Dept_1 up to Dept_99. When i reaches 100, it throws the unexpected_error
			// key instead, and the outer catch logs that as a length-limit case.
			String tempColName = ReportAttributeHandler.getInstance().getColumnName(displayName);
			String columnName = tempColName;
			int i = 1;
			while (!ReportAttributeHandler.isColumnExists("ADSMUserCustomDetails", columnName)) {
				if (i<100) { 
					columnName = tempColName + "_" + i; i++;
			    } else {
			    	throw new Exception("adssp.admin.selfupdate.message.unexpected_error");
			    }	
			}
			String tableName = "ADSMUserCustomDetails";
			Long reportCategoryId = 1L;

			// Column values for the new attribute row. Apart from the names, table and column,
			// every value here is a fixed constant.
			Map hashMap = new HashMap();
			hashMap.put("ATTRIB_LDAP_NAME", ldapName);
			hashMap.put("ATTRIB_DISP_NAME", displayName);
			hashMap.put("ATTRIB_COLUMN_NAME", columnName);
			hashMap.put("TABLE_NAME", tableName);
			hashMap.put("RELATIONAL_TYPE", new Integer(0));
			hashMap.put("ATTRIB_DATA_TYPE", new Integer(1));
			hashMap.put("AJAX_SUPPORT", new Integer(0));
			hashMap.put("BULK_EDIT", new Integer(0));
			hashMap.put("ON_MOUSE_HELP", new Integer(0));
			hashMap.put("ATTRIB_VALUE_COUNT", 1L);
			hashMap.put("HELP_TEXT", null);
			hashMap.put("UT_TABLE_NAME", null);
			hashMap.put("AU_TABLE_NAME", null);
			int attribId = 0;
			ArrayList categoryList = new ArrayList();
			// A failed insert is recorded in eSTATUS but does not stop the method. attribId then
			// stays 0, categoryList stays empty, and addCustomFields is still called with them.
			try {
				attribId = ReportAttributeHandler.getInstance().insertCustomValues(hashMap, tableName,
						dataType, columnName, reportCategoryId);
				categoryList.add(reportCategoryId);
			} catch (Exception e) {
				e.printStackTrace();
				responseObject.put("eSTATUS", e.getMessage());
			}
			String fieldId = "";
			try {
				fieldId = ReportAttributeHandler.getInstance().addCustomFields(categoryList, attribId,
						hashMap, dataType).toString();
			} catch (Exception e) {
				e.printStackTrace();
				responseObject.put("eSTATUS", e.getMessage());
			}
			// The resets and the success key happen only when neither insert step wrote eSTATUS.
			// ACTION_ID and FIELD_ID are added in both cases; FIELD_ID stays "" if addCustomFields
			// failed.
			if(responseObject.has("eSTATUS")) {
				// do nothing
			} else {
				AddUserHandler.getInstance().resetAttributes();
				UserAttributeHandler.resetAttributes();
				ReportAttributeHandler.getInstance().resetAttributes();
				com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler.getInstance().resetAttributes();
				responseObject.put("sSTATUS", "adssp_successfully_added");
			}
			responseObject.put("ACTION_ID",
					ReportAttributeHandler.getInstance().getActionIdForCustomAttributes("ADMPActionDetails"));
			responseObject.put("FIELD_ID", fieldId);
		} catch (Exception e) {
			// This key comes only from the column-suffix loop, which gives it its own INFO log
			// line before the common error handling.
			if ("adssp.admin.selfupdate.message.unexpected_error".equalsIgnoreCase(e.getMessage())) {
				logger.log(Level.INFO, "Unable to create the column name as it exceeds the character limit.");
			}
			e.printStackTrace();
			responseObject.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}

}
