/*
 * Runs the self-service profile page. It reads the signed-in user's directory attributes into a
 * JSON bean, fills the layout's fields from that bean, and applies submitted edits. doSelfUpdate
 * is the entry point. When the request carries IS_UPDATE, it compares FIELD_DETAILS with the
 * CLONE_BEAN snapshot (getUpdatedValues), checks the result against the layout
 * (validateLayoutFieldsToBeUpdated), adds rule-driven changes (updateModificationRuleProps) and
 * normalises values (setProperties). It then writes the changes through ADHandler or files a
 * workflow request, and reloads the bean and the fields (processFields). State is shared between
 * requests through session attributes: CLONE_BEAN, SU_BEAN, updateDN, objGuid, photoAttrib and
 * MANAGER_CONTAINERS. An update, a photo upload or a photo removal therefore relies on values that
 * an earlier page load stored in the same session.
 */
package com.calvodex.adssp.server.selfservice.layout;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.UserAttributeHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.usermanagement.AddUserClientUtil;
import com.calvodex.adssp.server.usermanagement.UserMgmtUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.ExchangeUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.io.File;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields. Everything carried from one request to the next lives in HttpSession
 * attributes or in the JSON objects passed in.
 */
public class SelfUpdateHandler {

	private static Logger logger = Logger.getLogger(SelfUpdateHandler.class.getName());

	/**
	 * Operators for modification-rule conditions. updateModificationRuleProps finds a rule's
	 * RELATIONAL_OPERATOR by upper-casing it and calling valueOf, so "contains" and "CONTAINS"
	 * pick the same constant, and checkModificationRule evaluates it. An unknown or missing name
	 * throws, and the catch in updateModificationRuleProps then stops every remaining rule.
	 */
	public enum RELATIONAL_OPERATORS {
		EQUALS, NOT_EQUALS, CONTAINS, NOT_CONTAINS, STARTS_WITH, ENDS_WITH, EMPTY, NOT_EMPTY;
	}

	/**
	 * Answers a profile-page request by filling responseObject: eSTATUS carries an error key or
	 * message and sSTATUS a success message. The session must hold ADMP_SESSION_LOGIN_ID and
	 * ADMP_AAA_DETAILS, with ACTION_TEXT (the permitted action ids) and LAYOUTDETAILS. With
	 * IS_UPDATE the method first applies the edit, then always rebuilds the bean, so the response
	 * shows the values read back after the write. Validation failures from
	 * validateLayoutFieldsToBeUpdated propagate out as exceptions.
	 */
	public static void doSelfUpdate(Long policyId,HttpSession session, JSONObject requestObject, JSONObject responseObject) throws Exception {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		// The login id from the session drives licensing, workflow and audit, while the user name
		// and domain below come from the AuthUtil credential.
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject macroLdapVsValue = new JSONObject();
		JSONObject macroIdVsLdap = new JSONObject();
		Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
		// These three names are added to every attribute query because the load step reads the DN,
		// GUID and SID even when no layout field shows them.
		String[] uniqueLdap = new String[] { "objectSID", "distinguishedName", "objectGUID" };
		boolean isWorkflowEnabled = WorkflowConfigHandler.isSUWorkflowEnabled(policyId);

		String domainName = (String) AuthUtil.getUserCredential().getDomainName();
		String loginName = AuthUtil.getUserCredential().getLoginName();
		AuthUtil.getUserCredential().getLoginId();
		// A fixed login id of 1 is passed to the ADHandler and UserAttributeHandler calls below;
		// the user's own loginId is used only for licensing, workflow and audit.
		Long adminLoginId = 1L;

		// Re-reads the domain record so that later calls use the stored DOMAIN_NAME spelling and
		// have the naming context and DNS name.
		Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
		domainName = properties.getProperty("DOMAIN_NAME");
		String defaultNamingContext=properties.getProperty("DEFAULT_NAMING_CONTEXT");

		Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
		// The ids gate both the update and the attribute load. When they are null, neither runs,
		// and processFields still runs at the end with an empty suSessionProp.
		Long[] ids = (Long[]) (Long[]) aaaDetails.get("ACTION_TEXT"); // NO I18N
		JSONObject layoutDetails = (JSONObject) aaaDetails.get("LAYOUTDETAILS");
		JSONObject nonCustomFields = layoutDetails.getJSONObject("nonCustomFields");
		Boolean isUserLicensed=LicenseUtil.isUserLicensedForSSPR(loginId);
		// The layout is read-only only when the user is licensed and nonCustomFields has key 1959.
		// A read-only layout rejects updates below, is echoed as IS_READ_ONLY_LAYOUT and
		// suppresses FORCE_UPDATE.
		boolean isReadOnlyLayout = isUserLicensed && nonCustomFields.has(String.valueOf(1959));
		// An empty list is stored under userCreationGroupList and later handed to the
		// UserAttributeHandler calls that fill the bean.
		ArrayList primaryGroupList = new ArrayList();
		session.setAttribute("userCreationGroupList", primaryGroupList);

		// Init Bean Prop
		JSONObject suSessionProp = new JSONObject();
		Long layoutId = null;
		if (ids != null) {
			layoutId = SULayoutHandler.getLayoutID(policyId);
			//perform updation
			if(requestObject.has("IS_UPDATE")) {
				if (isReadOnlyLayout) {
					responseObject.put("eSTATUS", "adssp.selfservice.selfupdate.update.no_permission");
					return;
				}
				// CLONE_BEAN is the snapshot stored by the previous load. Submitted values are
				// compared against it, so only fields that differ from what the user was shown are
				// written.
				JSONObject bmBean = (JSONObject) session.getAttribute("CLONE_BEAN");
				String updateDN = (String) session.getAttribute("updateDN");
				// updateDN was stored unescaped by the load; it is escaped here before being
				// handed to getUpdatedValues and the error-message builder.
				updateDN = StringUtil.ldapEscape(updateDN);

				// FIELD_DETAILS is a JSON string keyed by action id. Each entry carries
				// FIELD_VALUE and ATTRIB_ACTION_NAME.
				JSONObject fieldDetails = new JSONObject(requestObject.optString("FIELD_DETAILS"));
				ArrayList<Hashtable> propertiesToBeUpdated = getUpdatedValues(fieldDetails, bmBean, updateDN, policyId, domainName, ids);

				// Validation runs before updateModificationRuleProps, so values that rules add are
				// not checked against layoutFields. On an unexpected error it writes eSTATUS and
				// returns false; a validation failure throws instead.
				if (!validateLayoutFieldsToBeUpdated(propertiesToBeUpdated, layoutDetails, responseObject)) {
					return;
				}

				// setProperties reads domainDNS to complete a userPrincipalName that lacks an "@".
				Properties props = new Properties();
				props.put("domainDNS", properties.get("DOMAIN_DNS_NAME"));

				// Rules run before setProperties so that rule-added values get the same
				// normalisation as user edits.
				updateModificationRuleProps(propertiesToBeUpdated, bmBean, layoutDetails.optJSONArray("rules"), fieldDetails);
				setProperties(propertiesToBeUpdated, props);

				// An empty list means nothing changed, which is answered with edit_before_save
				// further down.
				if (!propertiesToBeUpdated.isEmpty()) {
					boolean isError = false;
					for (int i = 0; i < propertiesToBeUpdated.size(); i++) {
						Hashtable prop = (Hashtable) propertiesToBeUpdated.get(i);
						// One attribute that cannot be modified aborts the whole update, and no
						// other change is written.
						if (!(ReportAttributeHandler.isAttributeModifiable((String) prop.get("ATTRIB_LDAP_NAME")))) {
							isError = true;
							responseObject.put("eSTATUS", rb.getString("adssp.config.su.custom_attrib_cant_modify"));
							break;
						}
						// For this data handler type, only "true" or "false" (in any case) or an
						// empty string is accepted. Any other value stops the update with a
						// constraint violation.
						if ((prop.get("DATA_HANDLER_TYPE") == ReportAttributeHandler.BOOLEAN_DATA_HANDLER) && !((String) prop.get("ATTRIB_VALUE")).equalsIgnoreCase("true") && !((String) prop.get("ATTRIB_VALUE")).equalsIgnoreCase("false") && !prop.get("ATTRIB_VALUE").equals("")) {
							isError = true;
							responseObject.put("eSTATUS", rb.getString("adssp.error.native.self_update.constraint_violation"));
							break;
						}
    	    			// The container check applies only after processFields has stored a
    	    			// non-empty MANAGER_CONTAINERS in the session. Otherwise any manager value
    	    			// passes.
    	    			if("manager".equalsIgnoreCase((String)prop.get("ATTRIB_LDAP_NAME")) && (session.getAttribute("MANAGER_CONTAINERS") !=null) && (((JSONObject)session.getAttribute("MANAGER_CONTAINERS")).length() >0) ) {
		    	    			boolean isManagerAllowed = false; 
		    	    			// The layout's fields are nested three deep. The value is accepted
		    	    			// without a directory search when a field with action id 1213
		    	    			// either has a FIELD_ID other than 6 or has a DEFAULT_VALUE equal
		    	    			// to the submitted value.
		    	    			JSONArray fields = layoutDetails.getJSONArray("fields");
		    	    			for(int fieldsIndex = 0;fieldsIndex<fields.length();fieldsIndex++) {
		    	    				JSONArray groups = fields.getJSONArray(fieldsIndex);
		    	    				for(int groupsIndex = 0;groupsIndex<groups.length();groupsIndex++) {
		    	    					JSONArray sections = groups.getJSONArray(groupsIndex);
		    	    					for(int sectionIndex = 0;sectionIndex<sections.length();sectionIndex++) {
		    	    						JSONObject fieldDetail = sections.getJSONObject(sectionIndex);
		    	    						if( "1213".equals(fieldDetail.optString("ATTRIB_ACTION_ID", null) ) && (!"6".equals(fieldDetail.optString("FIELD_ID", null )) || ((fieldDetail.has("DEFAULT_VALUE")) && (fieldDetail.optString("DEFAULT_VALUE", null) != null) && (fieldDetail.optString("DEFAULT_VALUE", null).equals(prop.get("ATTRIB_VALUE")))))) {
		    	    							isManagerAllowed = true;
		    	    							break;
		    	    						}
		    	    					}
		    	    				}
		    	    			}
		    	    			// Otherwise the forest is searched domain by domain for a user
		    	    			// whose DN_STRING matches the value. The search is limited to that
		    	    			// domain's OU and group GUID lists, and the first domain with a
		    	    			// hit allows the value.
		    	    			if(!isManagerAllowed) {
		    	    				JSONObject managerContainers = (JSONObject)session.getAttribute("MANAGER_CONTAINERS");
		    	    				String rootDomainNamingcontext=DomainHandler.getDomainData("DOMAIN_NAME",domainName,"ROOT_DOMAIN_NAMING_CONTEXT");
		    	    				ArrayList<Properties> domainList = DomainHandler.getForestDomains(rootDomainNamingcontext,1L);
		    	    				for(Properties domainProp : domainList) {
		    	    					String domName = domainProp.get("DOMAIN_NAME").toString();
		    	    					ArrayList<String> ouGuidList = new ArrayList<String>();
		    	    					ArrayList<String> grpGuidList = new ArrayList<String>();
		    	    					// The GUID lists stay empty when the domain has no entry
		    	    					// or when its entry contains the DOMAIN_OBJECT_TYPE_ID
		    	    					// key.
		    	    					if(managerContainers.has(domName) && !managerContainers.getJSONObject(domName).has(SULayoutHandler.DOMAIN_OBJECT_TYPE_ID.toString())) {
		    	    						ouGuidList =CommonUtil.jsonArrayToArrayList((JSONArray) managerContainers.getJSONObject(domName).get(SULayoutHandler.OU_OBJECT_TYPE_ID.toString()));
		    	    						grpGuidList = CommonUtil.jsonArrayToArrayList((JSONArray)managerContainers.getJSONObject(domName).get(SULayoutHandler.GROUP_OBJECT_TYPE_ID.toString()));
		    	    					}
		    	    					Hashtable queryData = new Hashtable();
		    	    					String[] searchColumns = new String[]{"DN_STRING"};
		    	    					queryData.put("SEARCH_STRING", prop.get("ATTRIB_VALUE"));
		    	    					queryData.put("DOMAIN_NAME", domName);
		    	    					queryData.put("SEARCH_COLUMNS", searchColumns);
		    	    					queryData.put("OU_GUID_LIST", ouGuidList); 
		    	    					queryData.put("GROUP_GUID_LIST", grpGuidList);
		    	    					ArrayList objectList = UserUtil.getUsersList(queryData);
		    	    					if(objectList.size() != 0) {
		    	    						isManagerAllowed = true;
		    	    						break;
		    	    					}
		    	    				}
		    	    			}
		    	    			// A disallowed manager is dropped, not rejected, and the other
		    	    			// changes still go ahead. The i-- keeps the loop on the element
		    	    			// that slid into the freed index.
		    	    			if(!isManagerAllowed) {
		    	    				logger.log(Level.WARNING,"manager["+prop.get("ATTRIB_VALUE")+"] is not from the allowed container list");
		    	    				propertiesToBeUpdated.remove(i);
		    	    				i--;
		    	    			}
    	    			}
					}
					
					// The filter finds the user by escaped sAMAccountName. It is used both for the
					// modify call and for building the per-user error message.
					String searchString = "(&(objectClass=user)(objectCategory=user)(sAMAccountName=" + StringUtil.ldapEscape(loginName) + "))";

					// emptyList fills the four remaining list arguments of searchAndModifyUser.
					// prop stays an empty Properties unless the direct-modify branch runs.
					ArrayList emptyList = new ArrayList();
					Properties prop = new Properties();
					JSONArray updatedAttr = new JSONArray();

					if (!isError) {
						// On MSSQL without the MSSQL module licence, nothing is written. The
						// licence type "F" selects which message key is returned.
						if (DBUtil.isMSSQL() && !LicenseManager.getInstance().isModuleLicensed("MSSQL")) {
							String license_Type = LicenseManager.getInstance().getLicenseType();
							responseObject.put("eSTATUS", license_Type.equals("F") ? "adssp.layout.component.text.license_expried_contact_admin" : "adssp.layout.domainuserpage.text.licence_upgrade_prof_mssql_support");
						}  
						else if (isEnrollmentProfileAffected(propertiesToBeUpdated, session)) {
							logger.log(Level.INFO, "Cannot update data due to enrollment profile");
							logger.log(Level.INFO, propertiesToBeUpdated.toString());
							responseObject.put("eSTATUS", rb.getString("adssp.error.self_update.enrollment.configuration_violation"));
						} else if (isWorkflowEnabled) {
							JSONObject wfStatus = WorkFlowRequestHandler.createSUWorkflowRequest(loginId, policyId, propertiesToBeUpdated, rb);
							if (wfStatus.optString("STATUS").equalsIgnoreCase("SUCCESS")) {
								String statusMessage = rb.getString("adssp.domain_user.my_info.update_prop.workflow_request_creation_success_details");
								responseObject.put("sSTATUS", statusMessage);
								// On success, the my-request tab is appended to the
								// AVAILABLE_SS_TABS array held in aaaDetails when it is not there
								// yet, so the new request can be viewed. The scan does not stop at
								// the first match.
								JSONArray availableTabs = (JSONArray) aaaDetails.get("AVAILABLE_SS_TABS");
								boolean isRequestTabPresent = false;
								for (int i = 0; i < availableTabs.length(); i++) {
									JSONObject tabDetails = (JSONObject) availableTabs.get(i);
									if (tabDetails.getString("TAB_ID").equalsIgnoreCase("selfservice.my-request")) {
										isRequestTabPresent = true;
									}
								}
								if (!isRequestTabPresent) {
									JSONObject requestTab = new JSONObject();
									requestTab.put("TAB_ID", "selfservice.my-request");
									requestTab.put("IS_DEFAULT", false);
									requestTab.put("TAB_DISPLAY_NAME", "adssp.domain_user.requests.heading");
									availableTabs.put(requestTab);
								}
							} else if (wfStatus.optString("STATUS", null).equalsIgnoreCase("NO_UPDATE")) {
								responseObject.put("eSTATUS", rb.getString("adssp.domain_user.my_info.update_prop.edit_before_save"));
							} else {
								responseObject.put("eSTATUS", rb.getString(wfStatus.optString("STATUS_MESSAGE", null)));
							}
						} else {
				// Call User Update method from ADHandler
				NativeError error = ADHandler.searchAndModifyUser(domainName, 1L, defaultNamingContext, searchString, null, propertiesToBeUpdated, emptyList, emptyList, emptyList, emptyList);

				// The returned Properties is read below for STATUS_MESSAGE, CREATION_STATUS and
				// CREATION_MESSAGE.
				prop = SelfServiceUtil.getSingleUserErrorMessage(domainName, searchString, loginName, updateDN, error, rb.getString("adssp.domain_user.my_info.update_prop.success_update"));
				logger.log(Level.INFO, "after getSingleUserErrorMessage : " + prop);
				// Returns the first non-success ERROR_MESSAGE in CREATION_MESSAGE, or the success
				// key when there is none.
				String errorMessage = getErrorMessage(prop, rb);
				// Audit
				Integer statusCode = 1;

				// Built before the status checks so that the audit, the response and both
				// notifications all carry the same list.
				updatedAttr = getUpdatedAttributes(layoutId, domainName, propertiesToBeUpdated, requestObject);

							// if error in updation set status code as failure and
							// message in response object
							if (!errorMessage.equalsIgnoreCase("adssp.common.text.success")) {
								// A native set_attribute error key is swapped for the self-service
								// wording before it is audited and stored as STATUS_MESSAGE.
								statusCode = 0;
			if(errorMessage.equalsIgnoreCase("adssp.error.native.useradmin.set_attribute")) {
    	    	   errorMessage = "adssp.error.native.set_attribute";
             }
								if(!prop.contains("STATUS_MESSAGE"))
									prop.put("STATUS_MESSAGE", errorMessage);
							}else{
								// A successful write clears the FORCE_UPDATE session flag, so the
								// response below reports FORCE_UPDATE as false.
								session.setAttribute("FORCE_UPDATE", "false");
							}
			
			// A constraint violation found anywhere in STATUS_MESSAGE turns the audit into a
			// failure with that message, even if getErrorMessage found none.
			if(((String)prop.get("STATUS_MESSAGE")).contains(rb.getString("adssp.error.native.self_update.constraint_violation")))
                     {
			   statusCode = 0;
			   errorMessage = rb.getString("adssp.error.native.self_update.constraint_violation");
                      } 
			
						   // A response saying nothing changed is neither audited nor given
						   // UPDATED_ATTRIBUTES.
						   if(!((String)prop.get("STATUS_MESSAGE")).contains(rb.getString("adssp.domain_user.my_info.update_prop.edit_before_save"))) {
				if (!isWorkflowEnabled) {
								responseObject.put("UPDATED_ATTRIBUTES", updatedAttr);
								SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", statusCode, errorMessage);
							   }
						    }
				// Sets eSTATUS from the first CREATION_MESSAGE entry whenever that list is
				// non-empty.
				setStatusMessage(responseObject,prop);
			// The success message and notification need both the success STATUS_MESSAGE and a
			// CREATION_STATUS of SUCCESS.
			if(prop.get("STATUS_MESSAGE").equals(rb.getString("adssp.domain_user.my_info.update_prop.success_update")) && prop.get("CREATION_STATUS").equals("SUCCESS")) {
							responseObject.put("sSTATUS", prop.get("STATUS_MESSAGE"));
				sendSelfUpdateNotification(requestObject, domainName, loginName, policyId,updatedAttr);
						}
					}
			}
			//call send self update failure notification if error in isError or error status or msg diff from success msg
			if (isError || (! (rb.getString("adssp.domain_user.my_info.update_prop.success_update").equals(prop.get("STATUS_MESSAGE")) || "SUCCESS".equals(prop.get("CREATION_STATUS"))) ) || responseObject.has("eSTATUS") ) {
		    			sendSelfUpdateFailureNotification(requestObject, domainName, loginName,policyId, updatedAttr);
		            	  	}
				} else {
					// No attribute differed from CLONE_BEAN.
					responseObject.put("eSTATUS", rb.getString("adssp.domain_user.my_info.update_prop.edit_before_save"));
				}
			}
			//end of update 
			
			//init session props
			initSessionProps(suSessionProp);

			// A mutable copy of the ids, used only to choose which attributes to query.
			ArrayList<Long> actionList = new ArrayList<Long>();

			for (int i = 0; i < ids.length; i++) {
				actionList.add(ids[i]);
			}
			// When action 1201 is permitted, ADHandler.checkCantChangePassword is asked using the
			// user's SID. A true result is stored with USER_FLAGS set to 64.
			if (actionList.contains(1201L)) {

				boolean userCannotChangePassword = ADHandler.checkCantChangePassword(domainName, adminLoginId, com.adventnet.sym.adsm.common.server.util.UserUtil.getSID(domainName, loginName));

				if (userCannotChangePassword) {
					suSessionProp.put("USER_CANT_CHANGE_PWD", userCannotChangePassword);
					suSessionProp.put("USER_FLAGS", 64);
				}
			}
			// Ids listed in UserMgmtUtil.unMatchColumn are not queried. remove(Object) drops only
			// the first occurrence of each.
			for (Long[] unMatchColumns : UserMgmtUtil.unMatchColumn) {
				for (Long colArray : unMatchColumns) {
					if (actionList.contains(colArray)) {
						actionList.remove(colArray);
					}
				}
			}

			ArrayList<String> macroLdapList = new ArrayList<String>();
			// Enabled rules add their MODIFY targets to the query list so that the bean holds
			// current values to compare rule output against. They also collect macro names found
			// in ATTRIB_ACTION_VALUE as extra attributes to read.
			JSONArray modificationRules = (JSONArray) layoutDetails.get("rules");

			for (int j = 0; j < modificationRules.length(); j++) {
				JSONObject ruleDetails = modificationRules.getJSONObject(j);
				if (ruleDetails.getBoolean("IS_ENABLED")) {
					JSONArray modifyList = ruleDetails.getJSONArray("MODIFY");
					for (int i = 0; i < modifyList.length(); i++) {
						JSONObject modifyDetails = modifyList.getJSONObject(i);

						if (!actionList.contains(modifyDetails.getLong("ATTRIB_ACTION_ID"))) {
							actionList.add(Long.valueOf(modifyDetails.getLong("ATTRIB_ACTION_ID")));
						}
						String attribActionValue = modifyDetails.optString("ATTRIB_ACTION_VALUE", null);
						if ((attribActionValue != null) && attribActionValue.contains("%")) {
							ArrayList<String> macroList = StringUtil.getMacrosFromString(attribActionValue);
							for (String macro : macroList) {
								// Any "%" left in a macro name is removed so that the name matches
								// an LDAP attribute name in the query and in macroLdapVsValue.
								String ldap = macro.replaceAll("%", "");
								macroLdapList.add(ldap);
							}
						}
					}
				}
			}
	        
			ArrayList<String> attrList = new ArrayList<String>();
			// Each returned Hashtable carries ATTRIB_LDAP_NAME, MODIFY_ID, ATTRIB_COLUMN_NAME,
			// ATTRIB_DISP_NAME, ATTRIB_ID and RELATIONAL_TYPE, which are read below.
			ArrayList<Hashtable> userList = UserUtil.getAttributeDetailsForActionIds(actionList);

			for (Hashtable hash : userList) {
				String ldapName = (String) hash.get("ATTRIB_LDAP_NAME");
				if (macroLdapList.contains(ldapName)) {
					// Maps the MODIFY_ID of a queried attribute that is also used as a macro to
					// its LDAP name, so the client can tie field ids to macro values.
					macroIdVsLdap.put(hash.get("MODIFY_ID").toString(), ldapName);
				}
				attrList.add(ldapName);
			}

			for (String ldapNames : uniqueLdap) {
				if (!attrList.contains(ldapNames)) {
					attrList.add(ldapNames);
				}
			}
			// removeAll followed by addAll moves every macro attribute to the end of the query
			// list, once for each time it appears in macroLdapList.
			attrList.removeAll(macroLdapList);
			attrList.addAll(macroLdapList);
			logger.log(Level.INFO, "To Be Queried Attr List : " + attrList + " : POLICY ID : " + policyId);
			// NEED_DN and REAL_TIME are added to the domain properties for this live query; the
			// variable is replaced with a fresh Properties near the end of the method.
			properties.put("NEED_DN", "true");
			properties.put("REAL_TIME",true);
			Properties userDetails = UserUtil.getObjValList(loginName, properties, attrList);

			// Each macro resolves to the first value of its attribute, or to "" when the attribute
			// came back empty. Other values of a multi-valued attribute are ignored.
			for (String ldapName : macroLdapList) {
				String ldapValue = "";
				if (userDetails.get(ldapName) != null) {
					ldapValue = (String) ((ArrayList) userDetails.get(ldapName)).get(0);
				}
				macroLdapVsValue.put(ldapName, ldapValue);
			}

			suSessionProp.put("MACRO_LDAP_VS_VALUE", macroLdapVsValue);
			suSessionProp.put("MACRO_ID_VS_LDAP", macroIdVsLdap);
			// The load proceeds only when the user's DN was returned. Otherwise the error branch
			// at the end of the load sets eSTATUS.
			if ((userDetails != null) && (userDetails.get("distinguishedName") != null)) {
				String distinguishedName = (String) ((ArrayList) userDetails.get("distinguishedName")).get(0);

				ArrayList tslist = new ArrayList();
				tslist.add("TerminalService");

				// The GUID is stored in the session exactly as returned; photo upload and photo
				// removal read it back and it names the photo file. Only the terminal-services
				// lookup gets the copy with its first and last characters removed.
				String guid = (String) ((ArrayList) userDetails.get("objectGUID")).get(0);
				String userObjGuid = guid;
				session.setAttribute("objGuid", userObjGuid);
				guid = guid.substring(1, guid.length() - 1);
				
				// Terminal-services attributes are fetched only when checkAuthorization matches
				// the ids against any of 1911 to 1914. They are merged into userDetails so the TS_
				// columns below can read them.
				long[] actionIds = { 1911L, 1912L, 1913L, 1914L };
				boolean checkTerminal = SelfServiceUtil.checkAuthorization(ids, actionIds);
				if (checkTerminal) {
					Properties tsDetails = ADHandler.getUserTerminalObjects(domainName, adminLoginId, guid, tslist);
					if ((tsDetails != null) && (!tsDetails.isEmpty())) {
						userDetails.putAll((Properties) tsDetails.get("TerminalService"));
					}
				}

				// Stored unescaped; the update path escapes it before use.
				session.setAttribute("updateDN", distinguishedName);

				// Both key spellings are tried because the result may not keep the case of the
				// requested name objectSID.
				ArrayList objectList = (ArrayList) userDetails.get("objectSid");
				if (objectList == null) {
					objectList = (ArrayList) userDetails.get("objectSID");
				}
				String objectSID = (String) objectList.get(0);
				session.setAttribute("objectSID", objectSID);

				String mailNickName = null;
				String targetAddress = null;
				String homeMDB = null;
				String mailEnabled = "no";

				// Reads the mail alias, target address and mailbox store from columns that do not
				// start with TS_, keeping the first value of each.
				for (Hashtable hash : userList) {

					String column = (String) hash.get("ATTRIB_COLUMN_NAME");

					if (!column.startsWith("TS_")) {

						ArrayList<String> valueList = (ArrayList<String>) userDetails.get((String) hash.get("ATTRIB_LDAP_NAME"));
						if ((valueList != null) && !valueList.isEmpty()) {

							if ((column.equals("MAIL_ALIAS")) || (column.equals("ME_MAIL_ALIAS"))) {
								mailNickName = valueList.get(0);
							} else if (column.equals("TARGET_ADDRESS")) {
								targetAddress = valueList.get(0);
							} else if (column.equals("MAIL_BOX_STORE")) {
								homeMDB = valueList.get(0);
							}
						}
					}
				}

				// An alias with a target address gives "mail", and an alias with a store gives
				// "mailBox". If all three are present, "mail" wins; otherwise the value stays
				// "no".
				if ((mailNickName != null) && (targetAddress != null)) {
					mailEnabled = "mail";
				} else if ((mailNickName != null) && (homeMDB != null)) {
					mailEnabled = "mailBox";
				}

				suSessionProp.put("mailEnabled", mailEnabled);
				logger.log(Level.INFO, "Mail Enabled Action : " + mailEnabled);

				ArrayList customNameList = new ArrayList(); // attribute object
				ArrayList customValueList = new ArrayList(); // value
				Hashtable customIDVsValue = new Hashtable();
				for (Hashtable hash : userList) {
					Object value;
					String column = (String) hash.get("ATTRIB_COLUMN_NAME");
					String displayName = (String) hash.get("ATTRIB_DISP_NAME");
					Integer attribId = (Integer) hash.get("ATTRIB_ID");
					Long attActionId = (Long) hash.get("MODIFY_ID");
					String attrLDAPname = (String) hash.get("ATTRIB_LDAP_NAME");
					// The DN, GUID and SID columns were used above and are not copied into the
					// bean.
					if (!(column.equalsIgnoreCase("DISTINGUISHED_NAME") || column.equalsIgnoreCase("OBJECT_GUID")) && !column.equals("SID_STRING")) {
						Integer relationalType = (Integer) hash.get("RELATIONAL_TYPE");
						value = "-";
						ArrayList<String> valueList = null;
						// Attributes with an id above 1500 go to the custom name and value lists,
						// and only when getModifyStatus returns false. A missing value becomes "",
						// so the two lists keep equal length.
						if (attribId.intValue() > 1500) {
							valueList = (ArrayList) userDetails.get(hash.get("ATTRIB_LDAP_NAME"));
							String mgmtType = "userModify";
							boolean hideStatus = SelfServiceUtil.getModifyStatus(true, ids, UserMgmtUtil.getActionId(column, mgmtType), mgmtType);
							if (!hideStatus) {
								if ((valueList != null) && !valueList.isEmpty()) {
									if ("DATETIME".equals(customAttribDataTypeMap.get(attrLDAPname.toLowerCase()))){
										value = valueList.get(0);
										if(value == null) {
											value = "";
										}
									} else if("BOOLEAN".equals(customAttribDataTypeMap.get(attrLDAPname.toLowerCase()))){
										// Boolean values are normalised element by element: "0" or
										// FALSE becomes FALSE, "1" or TRUE becomes TRUE, and
										// anything else becomes "". List.toString with its
										// brackets cut off joins the results, so ["1","x"] becomes
										// "TRUE, ".
										List<String> tmpList = new ArrayList<>();
										for(int i = 0; i < valueList.size();i++) {
											String tempLDAPValue = valueList.get(i);
											tmpList.add(tempLDAPValue.equals("0") || tempLDAPValue.equalsIgnoreCase("FALSE") ? "FALSE" : (tempLDAPValue.equals("1") || tempLDAPValue.equalsIgnoreCase("TRUE") ? "TRUE" : ""));
										}
										String tempLDAPValue = tmpList.toString();
										value = tempLDAPValue.substring(1, tempLDAPValue.length() - 1);
									} else {
									// Other custom values are joined the same way, so ["a","b"] is
									// stored as "a, b".
									String tempLDAPValue = valueList.toString();
									value = tempLDAPValue.substring(1, tempLDAPValue.length() - 1);
									}
									
								} else {
									value = "";
								}
								customNameList.add(displayName);
								customValueList.add(value.toString());
								customIDVsValue.put(attActionId.toString(), value.toString());
							}
						} else if (relationalType.equals(Integer.valueOf(1))) {
							valueList = (ArrayList) userDetails.get(hash.get("ATTRIB_LDAP_NAME"));
							UserAttributeHandler.modifyMultipleValuedAttributes(suSessionProp, domainName, adminLoginId, column, valueList, primaryGroupList, mailEnabled);
						} else if (column.startsWith("TS_")) {
							value = userDetails.get(hash.get("ATTRIB_LDAP_NAME"));
							if ((value != null) && !value.equals("")) {
								UserAttributeHandler.modifySingleValuedAttributes(suSessionProp, domainName, column, value, mailEnabled);
							}
						} else {
							valueList = (ArrayList) userDetails.get(hash.get("ATTRIB_LDAP_NAME"));
							if (valueList != null) {
								value = valueList.get(0);
								UserAttributeHandler.modifySingleValuedAttributes(suSessionProp, domainName, column, value, mailEnabled);
							}
						}
					}
				}

				// Fills the general properties from the domain Properties, which still holds
				// NEED_DN and REAL_TIME at this point.
				UserAttributeHandler.modifyGeneralValuedAttributes(suSessionProp, domainName, adminLoginId, properties, primaryGroupList);

				ArrayList mailServersList = new ArrayList();
				mailServersList = ExchangeUtil.getExchangeServers(domainName);
				ArrayList mailBoxStoresList = new ArrayList();

				ArrayList mailServers = new ArrayList();
				ArrayList mailServerDNs = new ArrayList();
				ArrayList mailBoxStores = new ArrayList();
				ArrayList mailBoxStoreDNs = new ArrayList();

				// getExchangeServers returns a list of names and a list of DNs. When there are no
				// DNs, a single "no mail server" entry with DN "0" is shown. When the whole list
				// is empty, both lists stay empty and no stores are looked up.
				if (!mailServersList.isEmpty()) {
					mailServers = (ArrayList) mailServersList.get(0);
					mailServerDNs = (ArrayList) mailServersList.get(1);

					if (!mailServerDNs.isEmpty()) {
						String MAIL_SERVER = suSessionProp.optString("MAIL_SERVER");

						// A bean MAIL_SERVER of "0" or "" falls back to the first server DN for
						// the mailbox-store lookup.
						if (MAIL_SERVER.equals("0") || MAIL_SERVER.equals("")) {
							MAIL_SERVER = (String) mailServerDNs.get(0);
						}
						mailBoxStoresList = ExchangeUtil.getMailBoxStores(domainName, MAIL_SERVER);
					} else {
						mailServers = new ArrayList();
						mailServers.add(rb.getString("adssp.domain_user.my_info.update_prop.no_mail_server"));
						mailServerDNs = new ArrayList();
						mailServerDNs.add("0");
					}
				}

				// With no stores found, a single "no mailbox store" entry with DN "0" is shown, in
				// the same way as for servers.
				if ((mailBoxStoresList != null) && !mailBoxStoresList.isEmpty()) {
					mailBoxStores = (ArrayList) mailBoxStoresList.get(0);
					mailBoxStoreDNs = (ArrayList) mailBoxStoresList.get(1);
				} else {
					mailBoxStores = new ArrayList();
					mailBoxStores.add(rb.getString("adssp.domain_user.my_info.update_prop.no_mail_box_store"));
					mailBoxStoreDNs = new ArrayList();
					mailBoxStoreDNs.add("0");
				}
            
				String owaccess = suSessionProp.optString("owaccess");
				String pop = suSessionProp.optString("pop");
				String imap = suSessionProp.optString("imap");
				
				// Builds the protocol list from the bean's owaccess, pop and imap values, skipping
				// the columns in UserMgmtUtil.unMatchExchangeColumn.
				ArrayList<String> PROTOCOL_SETTINGS = AddUserClientUtil.getProtocolSettings(owaccess, pop, imap, Arrays.asList(UserMgmtUtil.unMatchExchangeColumn));

				suSessionProp.put("PROTOCOL_SETTINGS", PROTOCOL_SETTINGS);

				suSessionProp.put("mailServers", mailServers);
				suSessionProp.put("mailServerDNs", mailServerDNs);
				suSessionProp.put("mailBoxStores", mailBoxStores);
				suSessionProp.put("mailBoxStoreDNs", mailBoxStoreDNs);

				// Both arrays are built from equal-length lists, so index i of the names matches
				// index i of the values.
				String[] customLdapNameArrays = new String[customNameList.size()];
				String[] customLdapValueArrays = new String[customValueList.size()];

				for (int i = 0; i < customNameList.size(); i++) {
					customLdapNameArrays[i] = customNameList.get(i).toString();
				}

				for (int i = 0; i < customValueList.size(); i++) {
					customLdapValueArrays[i] = customValueList.get(i).toString();
				}

				suSessionProp.put("CUSTOM_ATTRIB_NAME", customLdapNameArrays);
				suSessionProp.put("CUSTOM_ATTRIB_VALUE", customLdapValueArrays);
				suSessionProp.put("CUSTOM_ID_VS_VALUE", customIDVsValue);
				// PROPERTY TO BE ADDED AFTER POPULATION ENDS
				JSONObject clonedSUProp = new JSONObject(suSessionProp.toString());
				session.setAttribute("CLONE_BEAN", clonedSUProp);
				session.setAttribute("SU_BEAN", suSessionProp);
				responseObject.put("OBJECT_GUID", userObjGuid); // NO I18N
				// photo attribute param
				String jpegPhotoAttrib = Integer.toString(1957);
				boolean isJPEGPhoto = nonCustomFields.has(jpegPhotoAttrib);
				String photoAttrib = isJPEGPhoto && (nonCustomFields.optString(jpegPhotoAttrib, null).equals("1")) ? "jpegPhoto" : "thumbnailPhoto";
				session.setAttribute("photoAttrib", photoAttrib);
				boolean isPhotoEnabled = nonCustomFields.has(Integer.toString(1956));
				// createPhoto runs before the file check below, which looks for <guid>.jpeg in the
				// profile photo folder.
				PhotoUploadHandler.createPhoto(userObjGuid, distinguishedName, domainName, 1L, photoAttrib);
				
			String profilePhotoPath = "../webapps/adssp/temp/profilephotos/";
			// The filesystem prefix is swapped for CONTEXT_PATH to make a browser URL, while the
			// File checks keep the relative path, which resolves against the process working
			// directory.
			profilePhotoPath = profilePhotoPath.replace("../webapps/adssp", requestObject.optString("CONTEXT_PATH")); // NO I18N
				suSessionProp.put("PHOTO_PATH", profilePhotoPath +userObjGuid+".jpeg");// NO I18N
				
				responseObject.put("IS_PHOTO_ENABLED", isPhotoEnabled);// NO I18N
				responseObject.put("IS_PHOTO_EXISTS", (new File("../webapps/adssp/temp/profilephotos/"+userObjGuid+".jpeg")).exists()); // NO I18N
				// With no file, the path becomes the default image. Otherwise a cT timestamp is
				// appended, so each response gets a new URL and a browser does not reuse an older
				// cached photo.
				suSessionProp.put("PHOTO_PATH", !responseObject.optBoolean("IS_PHOTO_EXISTS")?(requestObject.optString("CONTEXT_PATH")+ "/webclient/images/default-user-photo.png"):suSessionProp.optString("PHOTO_PATH")+"?cT="+System.currentTimeMillis()); // NO I18N
			// LHS data process
             processLHSData(domainName, distinguishedName, photoAttrib, suSessionProp, nonCustomFields, requestObject, responseObject);
			} else if(!responseObject.has("eSTATUS")) {
					if ((userDetails != null) && userDetails.containsKey("eSTATUS")) {
						responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(userDetails.getProperty("eSTATUS")));
			} else {
				responseObject.put("eSTATUS", "adssp.error.native.self_update.constraint_violation");
					}
			}
		}
		if(isWorkflowEnabled)
		responseObject.put("pendingRequestCount", WorkFlowRequestHandler.getSelfUpdatePendingRequestCount(loginId, policyId));
		// domainProps in the response carries only DOMAIN_NAME, not the query flags added during
		// the load.
		properties = new Properties();
		properties.put("DOMAIN_NAME", domainName);
		session.setAttribute("userCreationDomain", domainName);
		// Runs on every path. It writes FIELD_VALUE and FIELD_DISPLAY_VALUE into the layout object
		// taken from ADMP_AAA_DETAILS and may store MANAGER_CONTAINERS in the session.
		processFields(session, layoutDetails, suSessionProp, requestObject);
		// allow to update 
		responseObject.put("type", "selfService"); // NO I18N
		responseObject.put("domainProps", properties);
		responseObject.put("layoutDetails", layoutDetails);
		responseObject.put("isWorkflowEnabled", isWorkflowEnabled); // NO I18N
		responseObject.put("ALLOW_TO_UPDATE", "update"); // NO I18N
		JSONObject suProps=new JSONObject(); 
		suProps.put("PHOTO_PATH", suSessionProp.optString("PHOTO_PATH")); //NO I18N
		suProps.put("MACRO_LDAP_VS_VALUE", suSessionProp.optJSONObject("MACRO_LDAP_VS_VALUE")); //NO I18N
		responseObject.put("SU_PROPS",suProps); //NO I18N
		// validation flags
		responseObject.put("phoneValFlag", 4); // NO I18N
		responseObject.put("emailValFlag", 2); // NO I18N
		responseObject.put("numValFlag", 8); // NO I18N
		responseObject.put("letValFlag", 16); // NO I18N
		responseObject.put("IS_READ_ONLY_LAYOUT", isReadOnlyLayout); // NO I18N
		// FORCE_UPDATE is true only for an editable layout whose session flag is "true" in any
		// case. A successful write sets the flag to "false".
		responseObject.put("FORCE_UPDATE", !isReadOnlyLayout && (session.getAttribute("FORCE_UPDATE")!=null && ((String)session.getAttribute("FORCE_UPDATE")).equalsIgnoreCase("true")));
	}

	/**
	 * Checks each changed attribute against the layout's layoutFields entry for its MODIFY_ID: the
	 * entry must exist and not be read-only, and mandatory values must be present. Text fields get
	 * length and format checks; choice fields must use offered options. A failure key is rethrown
	 * as a plain Exception with the key as message. Any other error is logged, written to eSTATUS,
	 * and false is returned.
	 */
	public static boolean validateLayoutFieldsToBeUpdated(ArrayList<Hashtable> propertiesToBeUpdated, JSONObject layoutDetails, JSONObject responseObject) throws Exception {
		try {

			JSONObject layoutFields = layoutDetails.getJSONObject("layoutFields");
			// field_id:1 - TEXTFIELD
			// field_id:3 - DROPDOWN
			// field_id:4 - CHECKBOX
			// field_id:5 - RADIO_BUTTON
			for (int i = 0; i < propertiesToBeUpdated.size(); i++) {
				Hashtable attributeDetails = propertiesToBeUpdated.get(i);

				String modifyId = attributeDetails.get("MODIFY_ID").toString();

				// An attribute absent from the layout cannot be edited, even if the user holds the
				// action id.
				if (!layoutFields.has(modifyId)) {
					throw new ADSSPException("adssp.common.error.not_authorized.title");
				}
				JSONObject field = layoutFields.getJSONObject(modifyId);

				if (field.optBoolean("ISREADONLY")) {
					throw new ADSSPException("adssp.common.error.not_authorized.title");
				}

				Object attributeObject = attributeDetails.get("ATTRIB_VALUE");
				if (field.optBoolean("ISMANDATORY") && CommonUtil.isNullObject(attributeObject)) {
					throw new ADSSPException("adssp_domain_user_my_info_mandatory_alert");
				}

				// Text values are cast to String. When MAXLEN is missing, optInt returns 0, so any
				// non-empty value fails the length check.
				if (field.optInt("FIELD_ID") == 1) {

					String attributeValue = (String) attributeObject;
					if (attributeValue.length() > field.optInt("MAXLEN")) {
						throw new ADSSPException("adssp_domain_user_my_info_valid_characters");
					}
					// Exactly one flag value is tested, by equality, so a combined value such as 6
					// matches none of the format checks.
					if ((field.optInt("VALIDATION_FLAG") == 2)
							&& (!StringUtil.isValidEmailID(attributeValue))) {
						throw new ADSSPException("adssp_domain_user_my_info_valid_characters");
					} else if ((field.optInt("VALIDATION_FLAG") == 8)
							&& (!StringUtil.isValidNumber(attributeValue))) {
						throw new ADSSPException("adssp_domain_user_my_info_valid_characters");
					} else if ((field.optInt("VALIDATION_FLAG") == 16)
							&& (!StringUtil.isValidAlpha(attributeValue))) {
						throw new ADSSPException("adssp_domain_user_my_info_valid_characters");
					} else if ((field.optInt("VALIDATION_FLAG") == 4)
							&& (!"".equalsIgnoreCase(attributeValue)) && (!StringUtil.isValidMobileFormat(attributeValue, field.optString("PHONE_FORMAT").split(",")))) {
						throw new ADSSPException("adssp_domain_user_my_info_valid_characters");
					}

				} else if (field.optInt("FIELD_ID") == 3
						|| field.optInt("FIELD_ID") == 4
						|| field.optInt("FIELD_ID") == 5) {
					// A list is accepted only for a field with FIELD_ID 4 whose ATTRIB_ACTION_ID
					// lies between 1350 and 1400. For example, a list sent to a FIELD_ID 3 field
					// fails here.
					if (attributeObject instanceof ArrayList
							&& (field.optInt("FIELD_ID") != 4
									|| field.optInt("ATTRIB_ACTION_ID") < 1350 || field.optInt("ATTRIB_ACTION_ID") > 1400)) {
						throw new ADSSPException("adssp_domain_user_my_info_valid_characters");
					}
					// A missing option array makes getJSONArray throw JSONException. That is
					// handled by the general catch, so the method returns false with eSTATUS set
					// instead of throwing.
					JSONArray optionalValues = field.optInt("FIELD_ID") == 3 ? field.getJSONArray("SUDropDownVals")
							: field.optInt("FIELD_ID") == 4 ? field.getJSONArray("SUCheckBoxVals") : field.getJSONArray("SURadioButVals");

					// check option values contain ATTRIB_VALUE
					isValidOptionSelected(optionalValues, attributeDetails, field.optInt("FIELD_ID"));
				}

			}
			return true;
		} catch (ADSSPException e) {
			// The message is kept as the resource key of the failure, and doSelfUpdate lets this
			// exception escape to its caller.
			throw new Exception(e.getMessage());
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in validateLayoutFieldsToBeUpdated ::" + e.getMessage(), e);
			responseObject.put("eSTATUS", (StringUtil.isEmpty(e.getMessage()) ? "adssp.common.text.unexpected_error" : e.getMessage()));
		}
		return false;
	}
	
	/**
	 * Builds the display list used for UPDATED_ATTRIBUTES, audit and notifications. It runs after
	 * setProperties, so ATTRIB_VALUE may already be a Long and is turned back into text with
	 * toString. Manager values become "display name ( canonical name )". Date custom attributes
	 * are formatted for the request's locale, and all other values are URI-encoded.
	 */
	public static JSONArray getUpdatedAttributes(Long layoutId, String domainName,ArrayList<Hashtable> propList,  JSONObject requestObject) throws JSONException{
		JSONArray updatedAttr = new JSONArray();
		for (int i = 0; i < propList.size(); i++) {
			JSONObject json = new JSONObject();
			Hashtable attributeDetails = propList.get(i);
			json.put("DISP_NAME", attributeDetails.get("ATTRIB_DISP_NAME"));
			String attribLDAPName = (String) attributeDetails.get("ATTRIB_LDAP_NAME");
			String value = attributeDetails.get("ATTRIB_VALUE").toString();
			Long dataHandlerType = (Long)attributeDetails.get("DATA_HANDLER_TYPE");
			if("manager".equalsIgnoreCase(attribLDAPName)){
				Hashtable queryDetails = new Hashtable();
				String[] columns = new String[]{"OBJECT_GUID","OU_NAME","SAM_ACCOUNT_NAME","DN_STRING","DISPLAY_NAME","NAME"};
				String[] searchColumns = new String[]{"DN_STRING"};
				String sortColumn = "DISPLAY_NAME";
				queryDetails.put("SEARCH_STRING", value);
				queryDetails.put("DOMAIN_NAME", domainName);
				queryDetails.put("SELECT_COLUMNS", columns);
				queryDetails.put("SEARCH_COLUMNS", searchColumns);
				queryDetails.put("SORT_COLUMN", sortColumn);
				
				ArrayList arr = UserUtil.getUsersList(queryDetails);
				if(!arr.isEmpty()) {
					Properties p = (Properties)arr.get(0);
					// A DISPLAY_NAME of "-" is treated as missing, and the SAM account name is
					// shown instead.
					String manDispName = (p.get("DISPLAY_NAME").equals("-"))? (String) p.get("SAM_ACCOUNT_NAME") :  (String) p.get("DISPLAY_NAME");
					value = manDispName + " ( "+StringUtil.getCanonicalName(value)+" )";
				} else {
					// When no user matches the DN, the name is taken from the DN itself.
					value = StringUtil.getNameFromDN(value) + " ( "+StringUtil.getCanonicalName(value)+" )";
				}
			}
			json.put("LDAP_NAME",attribLDAPName);
			if((dataHandlerType.longValue() == 10L) && ReportAttributeHandler.isDateTimeCustomAttribute((Long)attributeDetails.get("MODIFY_ID"))){
    			json.put("VALUE", ReportAttributeHandler.getCustomAttribDate(attribLDAPName, value, requestObject, ResourceBundleMgr.getInstance().getBundle(requestObject)));
            } else {
            	json.put("VALUE",  StringUtil.encodeURIComponent(value)); // NO I18N
            }
			json.put("MODIFY_ID",attributeDetails.get("MODIFY_ID"));
			json.put("LAYOUT_ID",layoutId);
			updatedAttr.put(json);
		}
		return updatedAttr;
	}

/**
 * Builds LHS_INFO: title, department and full name from the bean, plus manager details when
 * nonCustomFields has key 1960 and direct reports when it has key 1961. Photos are created for the
 * manager and each report, and a default image is used when no file exists.
 */
public static void processLHSData(String domainName,String distinguishedName,String photoAttrib,JSONObject suSessionProp,JSONObject nonCustomFields,JSONObject requestObject,JSONObject responseObject) throws Exception {	
	JSONObject lhsData = new JSONObject();
	lhsData.put("TITLE", suSessionProp.optString("TITLE"));
	lhsData.put("DEPARTMENT", suSessionProp.optString("DEPARTMENT"));
	lhsData.put("FULL_NAME", suSessionProp.optString("FULL_NAME"));
    // The same attribute list is requested for the manager and for each direct report.
    String[] attrs = new String[]{"title","department","displayName","company","objectGUID","distinguishedName","domainName"};
	//process manager data
   	if(nonCustomFields.has(String.valueOf(1960))) {
		String managerDN = suSessionProp.optString("MANAGER");
		// An empty MANAGER in the bean leaves out every manager key.
		if(managerDN.length() > 0){
			String managerName = StringUtil.getCNFromDN(managerDN);
			Properties managerProps = UserUtil.getUserObjectDetails(managerDN, domainName, new ArrayList<String>(Arrays.asList(attrs)));
			List guidList = (ArrayList) managerProps.get("objectGUID");
			if ((guidList != null) && !guidList.isEmpty()) {
				String objGUID = (String) guidList.get(0);
		    	// The manager's photo is created under the domain returned with the manager's
		    	// details, which may differ from the user's domain.
		    	PhotoUploadHandler.createPhoto(objGUID, managerDN, (String)managerProps.get("domainName"), 1L, photoAttrib);
				lhsData.put("MANAGER_TITLE", managerProps.get("title"));
				lhsData.put("MANAGER_DOMAIN", managerProps.get("domainName"));
				boolean isPhotoExists = (new File("../webapps/adssp/temp/profilephotos/"+objGUID+".jpeg")).exists();
		    	if(isPhotoExists) {
		    		// Removing the prefix gives "/temp/profilephotos/", so a GUID G under context
		    		// path C becomes C/temp/profilephotos/G.jpeg?cT=<current millis>.
		    		lhsData.put("MANAGER_PHOTO", new StringBuilder().append(requestObject.optString("CONTEXT_PATH")).append( "../webapps/adssp/temp/profilephotos/".replace("../webapps/adssp", "")).append(objGUID).append(".jpeg").append("?cT=").append(System.currentTimeMillis()).toString());
		    	}				
			}
			// Also covers a manager with no GUID returned.
			if(!lhsData.has("MANAGER_PHOTO")) {
				lhsData.put("MANAGER_PHOTO", requestObject.optString("CONTEXT_PATH") + "/webclient/images/default-user-photo.png?cT="+System.currentTimeMillis()); // NO I18N
		    	}
			lhsData.put("MANAGER_NAME", managerName);
			lhsData.put("MANAGER_DN", managerDN);
			}
		}
		//process direct reports data
		if(nonCustomFields.has(String.valueOf(1961))) {
			ArrayList directReports  =UserUtil.getDirectReports(domainName, attrs, distinguishedName, null, 0L);		    	
			// Report entries are changed in place. An entry without both a GUID and a DN gets no
			// PHOTO_PATH or EMPLOYEE keys.
			for(Object user : directReports){
		    	Hashtable prop = (Hashtable)user; 
				List guidList = (ArrayList) prop.get("objectGUID");
				List dnList = (ArrayList) prop.get("distinguishedName");
				if ((guidList != null) && !guidList.isEmpty() && dnList != null && !dnList.isEmpty()) {
					String objGUID = (String) guidList.get(0);
		    		String dn = (String) dnList.get(0);
		    		PhotoUploadHandler.createPhoto(objGUID, dn, domainName, 1L, photoAttrib);
		    		boolean isPhotoExists = (new File("../webapps/adssp/temp/profilephotos/"+objGUID+".jpeg")).exists();
		    		String userPhotoURI = requestObject.optString("CONTEXT_PATH");
		    		if(isPhotoExists){
		    			userPhotoURI = new StringBuilder().append(userPhotoURI).append("../webapps/adssp/temp/profilephotos/".replace("../webapps/adssp", "")).append(objGUID).append(".jpeg").append("?cT=").append(System.currentTimeMillis()).toString();
		    		} else {
		    			userPhotoURI = userPhotoURI + "/webclient/images/default-user-photo.png";
		    		}
		    		prop.put("PHOTO_PATH", userPhotoURI);
		    		prop.put("EMPLOYEE_DN",dn);
		    		prop.put("EMPLOYEE_DOMAIN",domainName);
		    	}
			}
			lhsData.put("DIRECT_REPORTS", directReports);
    	}
	responseObject.put("LHS_INFO",lhsData);
	}
	
	/**
	 * Walks the layout as sections, then rows, then fields, and sets each field's FIELD_VALUE and
	 * FIELD_DISPLAY_VALUE from the bean property named by ATTRIB_ACTION_NAME. Choice fields may
	 * gain an extra option when the bean holds a value they do not offer. Date custom attributes
	 * are formatted. The layout object is changed in place, and a qualifying field stores
	 * MANAGER_CONTAINERS in the session.
	 */
	public static void processFields(HttpSession session, JSONObject layoutDetails, JSONObject suSessionProp, JSONObject requestObject)
			throws Exception {
		JSONArray sections = layoutDetails.optJSONArray("fields");
		JSONObject CUSTOM_ID_VS_VALUE = suSessionProp.optJSONObject("CUSTOM_ID_VS_VALUE");
		for (int i = 0; i < sections.length(); i++) {
			// section[i]
			JSONArray rows = sections.optJSONArray(i);
			for (int j = 0; j < rows.length(); j++) {
				// section[i] -> rows[j]
				JSONArray fields = rows.optJSONArray(j);
				for (int k = 0; k < fields.length(); k++) {
					// section[i] -> rows[j] -> field[k]
					JSONObject fieldObject = fields.optJSONObject(k);
					int fieldId = fieldObject.optInt("FIELD_ID");
					int attribActionId = fieldObject.optInt("ATTRIB_ACTION_ID");
					String attribName = fieldObject.optString("ATTRIB_ACTION_NAME");
					// A missing bean property yields "", which later counts as no value.
					String beanVal = suSessionProp.optString(attribName).trim();
					if(attribName.equalsIgnoreCase("COUNTRY")){
						// COUNTRY_CODE is parsed outside the try block, so a missing or
						// non-numeric code throws NumberFormatException out of processFields.
						int countryCode = Integer.parseInt(suSessionProp.optString("COUNTRY_CODE"));
						Connection connection = null;
						DataSet dataSet = null;
						try {
							String countryTable = "ADSMCountriesList";
							SelectQuery sq = new SelectQueryImpl( new Table(countryTable));
							Criteria crit = new Criteria(new Column(countryTable, "countryCode"), countryCode, 0); // NO I18N
							sq.addSelectColumn(new Column(countryTable, "co")); // NO I18N
							sq.setCriteria(crit);
							RelationalAPI rapi = RelationalAPI.getInstance();
							rapi.getSelectSQL(sq);
							connection = rapi.getConnection();
							dataSet = rapi.executeQuery(sq, connection);
							// The bean value is replaced by the co column of the matching row;
							// with several rows, the last one wins. A failed query is only logged
							// and the bean value stays.
							while (dataSet.next()) {
								beanVal = dataSet.getValue("co").toString(); // NO I18N
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, ":: Exception in the processFields:: " + e.getMessage(), e);
						} finally {
							// Releases the connection and data set even when the query fails.
							DBUtil.closeQuietly(connection, dataSet);
						}

					}
					Long dataHandlerType = fieldObject.optLong("ATTRIB_DATA_HANDLER_TYPE");
					// The session's MANAGER_CONTAINERS comes from this field; doSelfUpdate and
					// getUsersList read it later. getJSONObject throws when the field has
					// DEFAULT_MANAGER_TEXT but no MANAGER_CONTAINERS.
					if (attribActionId == 1213 && fieldObject.has("DEFAULT_MANAGER_TEXT")) {
						session.setAttribute("MANAGER_CONTAINERS", fieldObject.getJSONObject("MANAGER_CONTAINERS"));
					}
					

					/****************************** field_value as  LDAP value **************************/

					if (attribActionId >= 1350 && attribActionId <= 1400) {
						beanVal = CUSTOM_ID_VS_VALUE.optString(Integer.toString(attribActionId));
					} 

					// TIME_FORMAT is put into the request only for the getCustomAttribDate calls
					// in this branch and removed afterwards, so it does not reach other fields.
					if (dataHandlerType.longValue() == 10L && fieldId != 4 && ReportAttributeHandler.isDateTimeCustomAttribute((long) attribActionId)) {
						requestObject.put("TIME_FORMAT","dd/MM/yyyy"); // NO I18N
						String ldapName = fieldObject.optString("ATTRIB_LDAP_NAME") != null ? fieldObject.optString("ATTRIB_LDAP_NAME") : ""; // NO I18N
						if(fieldId == 1){
							// "0" counts as unset, except for accountExpires and
							// msDS-UserPasswordExpiryTimeComputed, which are formatted even at 0.
							// For FIELD_ID 1, the value shown is also the value kept.
							if(beanVal.length() > 0 && (!beanVal.equals("0") || ldapName.equalsIgnoreCase("accountExpires") || ldapName.equalsIgnoreCase("msDS-UserPasswordExpiryTimeComputed"))){ // NO I18N
								fieldObject.put("FIELD_DISPLAY_VALUE", ReportAttributeHandler.getCustomAttribDate(ldapName, beanVal, requestObject, ResourceBundleMgr.getInstance().getBundle(requestObject)));
							} else {
								fieldObject.put("FIELD_DISPLAY_VALUE", beanVal);
							}
							fieldObject.put("FIELD_VALUE", fieldObject.optString("FIELD_DISPLAY_VALUE"));
						} else {
							// Other field types need epoch milliseconds: "0" becomes the current
							// time, and a non-zero value is converted with
							// getSystemTimeFromFileTime. An empty value shows nothing and uses the
							// current time as its value.
							if (beanVal.length() > 0 && (!beanVal.equals("0") || ldapName.equalsIgnoreCase("accountExpires") || ldapName.equalsIgnoreCase("msDS-UserPasswordExpiryTimeComputed"))) { // NO I18N
								fieldObject.put("FIELD_DISPLAY_VALUE", ReportAttributeHandler.getCustomAttribDate(ldapName, beanVal, requestObject, ResourceBundleMgr.getInstance().getBundle(requestObject)));
								fieldObject.put("FIELD_VALUE", beanVal.equals("0") ? System.currentTimeMillis() : CommonUtil.getSystemTimeFromFileTime(beanVal).longValue());
							} else {
								fieldObject.put("FIELD_DISPLAY_VALUE", "");
								fieldObject.put("FIELD_VALUE", System.currentTimeMillis());
							}
						}
						requestObject.remove("TIME_FORMAT"); // NO I18N
					} else {

						// Action id 1213 shows managerText when the bean has it, but keeps the raw
						// bean value as FIELD_VALUE.
						if (attribActionId == 1213) {
							if(suSessionProp.has("managerText")) {
								fieldObject.put("FIELD_DISPLAY_VALUE", suSessionProp.optString("managerText"));
							}
							else {
								fieldObject.put("FIELD_DISPLAY_VALUE", beanVal);
							}
							fieldObject.put("FIELD_VALUE", beanVal);
						}

						// Dropdown: the option whose ORIGINAL_VAL equals the bean value is
						// selected. An ISSELECTED option is only the default for an empty bean.
						// When several options match, the last one wins.
						if (fieldId == 3) {
							JSONArray mulValArr = fieldObject.optJSONArray("SUDropDownVals");
							String selectedDispVal = "";
							String defaulSelectedVal = "";
							boolean isSelected =false;
							for (int v = 0; v < mulValArr.length(); v++) {
								JSONObject mulVal = new JSONObject(mulValArr.optString(v));
								String disVal = mulVal.optString("DISPLAY_VAL", null);
								String orgVal = mulVal.optString("ORIGINAL_VAL", null);
								if (mulVal.optBoolean("ISSELECTED")) {
									defaulSelectedVal = orgVal;
								}
								if(beanVal.length() > 0){
									 // For COUNTRY, the option whose display contains the bean
									 // value followed by "(" matches, and the bean value is then
									 // replaced by that option's ORIGINAL_VAL; for example "Name"
									 // matches "Name(Code)". Later options are compared against
									 // the replaced value.
									 if(attribName.equalsIgnoreCase("COUNTRY") && disVal.contains(beanVal+"(")){
										 isSelected = true;
										 selectedDispVal = disVal;
										 beanVal = orgVal;
									 } else if(beanVal.equals(orgVal)) { // NO I18N
										 isSelected = true;
										 selectedDispVal = disVal;
									 }
								}
							}
							if(isSelected) {
								fieldObject.put("FIELD_VALUE", beanVal);
								fieldObject.put("FIELD_DISPLAY_VALUE",selectedDispVal);
							} else if(beanVal.length() > 0) {
								String cn = StringUtil.getCNFromDN(beanVal);
								JSONObject newOption = new JSONObject();
								newOption.put("ORIGINAL_VAL", beanVal);
								newOption.put("DISPLAY_VAL", cn.length()==0 ? beanVal : cn);
								newOption.put("ISSELECTED", true);
								mulValArr.put(newOption);
								fieldObject.put("FIELD_VALUE", beanVal);
								fieldObject.put("FIELD_DISPLAY_VALUE", cn.length()==0 ? beanVal : cn);
							} else {
								fieldObject.put("FIELD_VALUE", defaulSelectedVal);
								fieldObject.put("FIELD_DISPLAY_VALUE", "");
							}
						} else if (fieldId == 4) {
							ArrayList<String> beanValueList = new ArrayList<String>();
							ArrayList<String> optionValues = new ArrayList<String>();
							JSONObject originalValVsDispVal = new JSONObject();
							JSONArray mulValArr = fieldObject.optJSONArray("SUCheckBoxVals");
							String fieldDispVal = "";
							for (int v = 0; v < mulValArr.length(); v++) {
								JSONObject mulVal = new JSONObject(mulValArr.optString(v));
								String disVal = mulVal.optString("DISPLAY_VAL", null);
								String orgVal = mulVal.optString("ORIGINAL_VAL", null);
								Boolean isSel = mulVal.getBoolean("ISSELECTED");
								if (isSel && beanVal.equals("")) { // NO I18N
									beanValueList.add(orgVal);
								}
								optionValues.add(orgVal);
								originalValVsDispVal.put(orgVal, disVal);
							}

							for (String val : beanVal.split(",")) { // NO I18N
								val = val.trim();
								if (val.length() > 0) {
									beanValueList.add(val);
									if(!optionValues.contains(val)){
										mulValArr.put(new JSONObject().put("DISPLAY_VAL", val).put("ORIGINAL_VAL", val).put("ISSELECTED", true));
										originalValVsDispVal.put(val, val);										
									}
								}
							}
							fieldObject.put("FIELD_VALUE", beanValueList);
							for (int v = 0; v < beanValueList.size(); v++) {
								fieldDispVal += (v > 0 ? ", " : "") + originalValVsDispVal.optString(beanValueList.get(v)); // NO I18N
							}
							fieldObject.put("FIELD_DISPLAY_VALUE", fieldDispVal);
						} else if (fieldId == 5) {
							Long dataHandleType = fieldObject.optLong("ATTRIB_DATA_HANDLER_TYPE");
							JSONArray mulValArr = fieldObject.optJSONArray("SURadioButVals");
							JSONObject valueVsDisp = new JSONObject();
							String defaultSelected = "";
							for (int v = 0; v < mulValArr.length(); v++) {
								JSONObject mulVal = new JSONObject(mulValArr.optString(v));
								String disVal = mulVal.optString("DISPLAY_VAL", null);
								String orgVal = mulVal.optString("ORIGINAL_VAL", null);

								Boolean isSel = mulVal.getBoolean("ISSELECTED");

								valueVsDisp.put(orgVal, disVal);

								if (isSel && (dataHandleType.longValue() != 6L)) {
									defaultSelected = orgVal;
								}

								if (dataHandleType.longValue() == 6L) {
									isSel = ("TRUE".equalsIgnoreCase(orgVal) && "TRUE".equalsIgnoreCase(beanVal))
												|| ("FALSE".equalsIgnoreCase(orgVal) && "FALSE".equalsIgnoreCase(beanVal))
													|| (("not set".equalsIgnoreCase(orgVal) || "notset".equalsIgnoreCase(orgVal)) && "".equals(beanVal));
									if (isSel) {
										defaultSelected = orgVal;
									}
									if ("not set".equalsIgnoreCase(orgVal) || "notset".equalsIgnoreCase(orgVal)) {
										mulVal.put("ORIGINAL_VAL", "");
									}
								}
							}

							// An empty bean gives the default option as the value with an empty
							// display. An unknown non-empty value is added as a selected option
							// that shows itself.
							if (beanVal.length() == 0) {
								fieldObject.put("FIELD_VALUE", defaultSelected);
								fieldObject.put("FIELD_DISPLAY_VALUE", "");
							} else {
								if (!(valueVsDisp.has(beanVal))) {
									mulValArr.put(new JSONObject().put("DISPLAY_VAL", beanVal).put("ORIGINAL_VAL", beanVal).put("ISSELECTED", true));
									fieldObject.put("FIELD_DISPLAY_VALUE", beanVal);
								} else {
									fieldObject.put("FIELD_DISPLAY_VALUE", valueVsDisp.optString(beanVal));
								}
								fieldObject.put("FIELD_VALUE", beanVal);
							}
						} else if (!(attribActionId == 1213)) {
							fieldObject.put("FIELD_DISPLAY_VALUE", beanVal);
							fieldObject.put("FIELD_VALUE", beanVal.length() == 0 ? fieldObject.optString("DEFAULT_VALUE") : beanVal);
						}
						/****************************** field_value as  LDAP value END **************************/
					}
				}

			}
		}
	}


	/**
	 * Uses only the first CREATION_MESSAGE entry. The text "Unable to retrieve the user using the
	 * search" is mapped to the object-not-found key before getCustomizedError builds eSTATUS.
	 */
	private static void setStatusMessage(JSONObject responseObject, Properties errorProp) throws Exception {

		ArrayList errorList = (ArrayList) errorProp.get("CREATION_MESSAGE");
		if ((errorList != null) && !errorList.isEmpty()) {
			Hashtable errorHash = (Hashtable) errorList.get(0);
			String error = (String) errorHash.get("ERROR_MESSAGE");
			if (error.contains("Unable to retrieve the user using the search")) {
				error = "adssp.domain_user.selfservice.body.obj_not_found";
			}
			responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(error));
		}
	}

	/**
	 * Adds changes ordered by modification rules. Each rule's conditions are folded left to right,
	 * starting from true, against the edited value or else the submitted FIELD_VALUE; for example,
	 * "and" false then "or" true ends true. A matching rule adds its MODIFY attributes that the
	 * user did not edit, with macros filled in. Any exception stops all remaining rules, and
	 * entries added so far stay in propList.
	 */
	public static void updateModificationRuleProps(ArrayList<Hashtable> propList, JSONObject cloneSUProp, JSONArray rules, JSONObject idVsVal) {
		try {
			ArrayList userModifiedIds = new ArrayList();
			HashMap ldapNameVsValue = new HashMap();
			Hashtable customValues = new Hashtable();
			for (int i = 0; i < propList.size(); i++) {
				Hashtable prop = propList.get(i);
				userModifiedIds.add(prop.get("MODIFY_ID"));
				ldapNameVsValue.put(prop.get("ATTRIB_LDAP_NAME"), prop.get("ATTRIB_VALUE"));
				customValues.put(prop.get("MODIFY_ID"),prop.get("ATTRIB_VALUE"));
			}
			JSONObject macroVsValues = cloneSUProp.optJSONObject("MACRO_LDAP_VS_VALUE");
			DataObject fieldsObj = UserMgmtUtil.getAttributeDetailsDataObject();
			for (int ruleIndex = 0; ruleIndex < rules.length(); ruleIndex++) {
				JSONObject rule = (JSONObject) rules.getJSONObject(ruleIndex);
				JSONArray conditions = rule.getJSONArray("CONDITIONS");
				Boolean cond = true;
				for (int c = 0; c < conditions.length(); c++) {
					JSONObject condition = (JSONObject) conditions.getJSONObject(c);
					String logicalOpr = condition.optString("LOGICAL_OPERATOR", null);
					// A missing operator makes toUpperCase throw, and an unknown one makes valueOf
					// throw; either ends rule processing for the whole request.
					RELATIONAL_OPERATORS relationalOpr = RELATIONAL_OPERATORS.valueOf(condition.optString("RELATIONAL_OPERATOR", null).toUpperCase());
					String fieldValue = condition.optString("ATTRIB_ACTION_VALUE", null);
					Long actionId = condition.getLong("ATTRIB_ACTION_ID");
					Criteria fieldCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"), actionId, 0);
					Row fieldRow = fieldsObj.getRow("ADSMAttributeDetails", fieldCrit);
					String fieldName = (String) fieldRow.get("ATTRIB_COLUMN_NAME");
					Boolean tempCond = false;
					// The condition's field must appear in the submitted field details, or
					// getJSONObject throws. An edited value stored in customValues under the same
					// key takes precedence.
					Object customValue = CommonUtil.getJsonArrayObject(idVsVal.getJSONObject(actionId.toString()).opt("FIELD_VALUE"));
					if(customValues.containsKey(actionId)){
						customValue =customValues.get(actionId);
					}
					if((customValue instanceof JSONArray)){
						customValue = CommonUtil.jsonArrayToArrayList((JSONArray)customValue);
					}
					// For a multi-valued field, the condition holds when any single value
					// satisfies it.
					if(customValue instanceof ArrayList) {
						for(Object custVal : (ArrayList)customValue){
							if(!tempCond){
								tempCond = checkModificationRule(relationalOpr,custVal.toString(),fieldValue);
							}
						}
					} else{
						tempCond = checkModificationRule(relationalOpr,customValue.toString(),fieldValue);	
					}
					
					
					if("or".equals(logicalOpr)){
						cond = cond || tempCond;
					}else{
						cond = cond && tempCond;
					}
				}
				if (cond) {
					ArrayList modifyIds = new ArrayList();
					Hashtable modifyIdVsValue = new Hashtable();
					JSONArray modifyList = rule.getJSONArray("MODIFY");
					for (int m = 0; m < modifyList.length(); m++) {
						JSONObject modifyDetails = modifyList.getJSONObject(m);
						Long modifyId = modifyDetails.getLong("ATTRIB_ACTION_ID");
						// Attributes the user edited are never overwritten by a rule.
						if (!userModifiedIds.contains(modifyId)) {
							String modifyValue = modifyDetails.optString("ATTRIB_ACTION_VALUE", null);
							// Each %macro% is replaced first with the value the user just
							// submitted for that LDAP name, then with the value loaded into
							// MACRO_LDAP_VS_VALUE. A macro found in neither stays as literal text;
							// for example, "%department% team" becomes "Sales team" after an edit
							// to "Sales".
							if (modifyValue.contains("%")) {
								ArrayList<String> macrosList = StringUtil.getMacrosFromString(modifyValue);
								for (int i = 0; i < macrosList.size(); i++) {
									String macro = macrosList.get(i);
									if (ldapNameVsValue.get(macro) != null) {
										modifyValue = modifyValue.replace("%" + macro + "%", (String) ldapNameVsValue.get(macro));
									} else if (macroVsValues.has(macro)) {
										modifyValue = modifyValue.replace("%" + macro + "%", (String) macroVsValues.get(macro));
									}
								}
							}
							modifyIdVsValue.put(modifyId, modifyValue);
							modifyIds.add(modifyId);
						}
					}
					ArrayList<Hashtable> attribList = UserUtil.getAttributeDetailsForActionIds(modifyIds);
					for (int i = 0; i < attribList.size(); i++) {
						Hashtable prop = attribList.get(i);
						String attrName = (String)prop.get("ATTRIB_COLUMN_NAME");
						Integer attrId = (Integer)prop.get("ATTRIB_ID");
						Long modifyId = (Long)prop.get("MODIFY_ID");
						String modifyVal = (String)modifyIdVsValue.get(modifyId);
						// Values shaped like "X,Y(Z)" are cut per attribute id: 1055 keeps "Y"
						// (between the first comma and "("), 1071 keeps "Z" (inside the
						// parentheses) and 1072 keeps "X" (before the comma). Values without all
						// three marks are left whole.
						switch (attrId){
						case 1055:
							if((modifyVal.contains(",") && modifyVal.contains("(") && modifyVal.contains(")"))){
								modifyVal = modifyVal.substring(modifyVal.indexOf(",")+1,modifyVal.indexOf("("));
							}
							break;
						case 1071:
							if((modifyVal.contains(",") && modifyVal.contains("(") && modifyVal.contains(")"))){
								modifyVal = modifyVal.substring(modifyVal.indexOf("(")+1,modifyVal.indexOf(")"));
							}
							break;
						case 1072:
							if((modifyVal.contains(",") && modifyVal.contains("(") && modifyVal.contains(")"))){
								modifyVal = modifyVal.substring(0,modifyVal.indexOf(","));
							}
							break;
					    }
						prop.put("ATTRIB_VALUE", modifyVal);
						boolean isSame = false;
						try {
							// A rule value equal to the current one is not queued. For ids of 1350
							// and up with a String[] stored under the string key, it counts as the
							// same only when that array has one matching element; otherwise it is
							// compared with the bean property named by the column.
							if( modifyId >= 1350L &&  customValues.get(modifyId.toString()) !=null){
								String[] custValArr = (String[])customValues.get(modifyId.toString());
								isSame = custValArr.length ==1 && custValArr[0].equals(modifyVal);
							}else {
								isSame = cloneSUProp.has(attrName) ? cloneSUProp.optString(attrName).equals(modifyVal) : false;
							}
						} catch (java.lang.IllegalArgumentException e) {
							logger.log(Level.INFO, "Invalid bean property name: " + attrName + " Exception"); // NO I18N
						}
						if(!isSame) {
							propList.add(prop);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in the updateModificationRuleProps:: " + e.getMessage(), e);
		}
	}

	/**
	 * Fills the notification placeholders: the current date and time for the request, the host
	 * name and IP resolved from IP_ADDRESS, the access URL and the updated attributes.
	 */
	public static void keyPairValueData(JSONObject request, Hashtable keyPairValue, JSONArray updatedAttr) throws Exception {
		ResourceBundleMgr.getInstance().getBundle(request);
		keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, null));
		String ipAddress = request.optString("IP_ADDRESS");
		JSONObject result = CommonUtil.getHostDetails(request, ipAddress);
		keyPairValue.put("hostName", result.optString("host"));
		keyPairValue.put("ipAddress", result.optString("ip"));
		keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
		keyPairValue.put("updatedAttributes", updatedAttr);
	}
	
	/**
	 * Sends only to the admin, using the admin bundle's phrases. dateTime is recomputed with
	 * getPresentDateTime(request, 1L) and replaces the value set by keyPairValueData.
	 */
	private static void sendSelfUpdateFailureNotification(JSONObject request, String domainName, String loginName,Long policyId, JSONArray updatedAttr) throws Exception {
	     Hashtable keyPairValue = new Hashtable();
	     ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
		keyPairValueData(request, keyPairValue, updatedAttr);
		keyPairValue.put("actionPhrase",adminRb.getString("adssp.notification.actio.self_update_fail_admin"));
		keyPairValue.put("action",adminRb.getString("adssp.common.text.self_update_mail"));
		keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, 1L));
		PolicyNotifications.sendMailToAdmin(domainName, loginName, policyId, keyPairValue,"SELF_UPDATE",false);
	}

	/**
	 * The user notifications with ids 15 and 16 are sent first, with the request-based dateTime.
	 * The same table is then given the admin phrases and a recomputed dateTime for the admin mail,
	 * so the order of these steps matters.
	 */
	private static void sendSelfUpdateNotification(JSONObject request, String domainName, String loginName,Long policyId, JSONArray updatedAttr) throws Exception {

		Hashtable keyPairValue = new Hashtable();
		keyPairValueData(request,keyPairValue,updatedAttr);
		ArrayList nIds = new ArrayList();
		nIds.add(15L);
		nIds.add(16L);
		PolicyNotifications.sendNotification(domainName,loginName,policyId,nIds,keyPairValue);
		// Admin Info
		ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
		keyPairValue.put("actionPhrase",adminRb.getString("adssp.notification.actio.self_update_admin"));
		keyPairValue.put("action",adminRb.getString("adssp.common.text.self_update_mail"));
		keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, 1L));
		PolicyNotifications.sendMailToAdmin(domainName,loginName,policyId, keyPairValue,"SELF_UPDATE",true );
	}

	/**
	 * Returns the first non-null ERROR_MESSAGE that differs from the success key. With no such
	 * entry, or when reading the list throws, the success key is returned.
	 */
	private static String getErrorMessage(Properties prop, ADSSPResourceBundle rb) {
		String errorMessage = "adssp.common.text.success";
		try {
			logger.log(Level.INFO, "MESSAGE LIST PROPS ............ " + prop);
			ArrayList<Hashtable> messageList = (ArrayList) prop.get("CREATION_MESSAGE");
			if ((messageList != null) && (!messageList.isEmpty())) {
				for (int i = 0; i < messageList.size(); i++) {
					Hashtable errMsgs = messageList.get(i);
					String msg = (String) errMsgs.get("ERROR_MESSAGE");
					if ((msg != null) && (!msg.equals("adssp.common.text.success"))) {
						return msg;
					}

				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in the getErrorMessage:: " + e.getMessage(), e);
		}
		logger.log(Level.INFO, errorMessage + "ERROR MESSAGE FROM THE NATIVE TO DB ::: " + errorMessage);
		return errorMessage;
	}

	/**
	 * Maps each LDAP name to a string: a String stays as it is, a Long uses toString, and anything
	 * else is cast to ArrayList and its elements concatenated without a separator, so ["a","b"]
	 * gives "ab". When a name repeats, the later entry wins.
	 */
	private Hashtable getAuditProps(String password, ArrayList propList, ArrayList modifyList, ArrayList tsList, ArrayList winNTAttributeList, ArrayList groupList) {
		Hashtable hash = new Hashtable();

		for (int i = 0; i < propList.size(); i++) {
			Hashtable prop = (Hashtable) propList.get(i);
			String ldapName = (String) prop.get("ATTRIB_LDAP_NAME");
			Object ldapValue = prop.get("ATTRIB_VALUE");

			String str = "";
			if ((ldapValue instanceof String)) {
				str = (String) ldapValue;
			} else if ((ldapValue instanceof Long)) {
				str = ((Long) ldapValue).toString();
			} else {
				ArrayList list = (ArrayList) ldapValue;

				for (int j = 0; j < list.size(); j++) {
					str = str + (String) list.get(j);
				}
			}

			hash.put(ldapName, str);
		}

		return hash;
	}

	/**
	 * Gives every list- and map-valued bean key an empty container before the load, so later
	 * readers find an empty array or object rather than a missing key.
	 */
	public static void initSessionProps(JSONObject suSessionProp) throws Exception {
		// supply prop

		suSessionProp.put("attributeList", new JSONArray()); // NO I18N
		suSessionProp.put("customAttributeList", new JSONArray()); // NO I18N
		suSessionProp.put("resultAttributeList", new JSONArray());// NO I18N

		suSessionProp.put("selectedSIDs", new JSONArray());// NO I18N
		suSessionProp.put("deSelectedSIDs", new JSONArray()); // NO I18N
		suSessionProp.put("homeDriveList", new JSONArray()); // NO I18N
		suSessionProp.put("MEMBER_OF", new JSONArray()); // NO I18N
		suSessionProp.put("mailServers", new JSONArray()); // NO I18N
		suSessionProp.put("mailServerDNs", new JSONArray()); // NO I18N
		suSessionProp.put("mailBoxStores", new JSONArray()); // NO I18N
		suSessionProp.put("mailBoxStoreDNs", new JSONArray()); // NO I18N
		suSessionProp.put("mRrecipientsDisplayList", new JSONArray()); // NO
																		// I18N
		suSessionProp.put("mRrecipientsDNList", new JSONArray()); // NO I18N
		suSessionProp.put("mRrecipientsDNList", new JSONArray()); // NO I18N
		suSessionProp.put("REJECT_MESSAGES_FROM", new JSONArray()); // NO I18N
		suSessionProp.put("ACCEPT_MESSAGES_FROM", new JSONArray()); // NO I18N
		suSessionProp.put("sobDisplayList", new JSONArray()); // NO I18N
		suSessionProp.put("sobDNList", new JSONArray()); // NO I18N
		suSessionProp.put("SEND_ON_BEHALF", new JSONArray()); // NO I18N
		suSessionProp.put("PROTOCOL_SETTINGS", new JSONArray()); // NO I18N
		suSessionProp.put("meMRrecipientsDisplayList", new JSONArray()); // NO
																			// I18N
		suSessionProp.put("meMRrecipientsDNList", new JSONArray()); // NO I18N
		suSessionProp.put("msExchAdminGroupDisplayList", new JSONArray()); // NO
																			// I18N
		suSessionProp.put("msExchAdminGroupDNList", new JSONArray()); // NO I18N
		suSessionProp.put("proxyAddress", new JSONArray()); // NO I18N
		suSessionProp.put("meProxyAddress", new JSONArray()); // NO I18N
		suSessionProp.put("EMAIL_PROXY_ADDRESSES", new JSONArray()); // NO I18N
		suSessionProp.put("tsHomeDriveList", new JSONArray()); // NO I18N
		// terminal Services
		suSessionProp.put("disconnectionValues", new JSONArray()); // NO I18N
		suSessionProp.put("disconnectionLabel", new JSONArray()); // NO I18N
		suSessionProp.put("activeSessionValues", new JSONArray()); // NO I18N
		suSessionProp.put("activeSessionLabel", new JSONArray()); // NO I18N
		suSessionProp.put("idleSessionValues", new JSONArray()); // NO I18N
		suSessionProp.put("idleSessionLabel", new JSONArray()); // NO I18N

		// primary group
		suSessionProp.put("PRIMARY_GROUP", new JSONObject());// NO I18N
		
		// adding custom attributes hashmap
		suSessionProp.put("CUSTOM_ID_VS_VALUE", new JSONObject());// NO I18N
	}

	/**
	 * Returns one page of users for the picker. The domain comes from the request, falling back to
	 * the user's selected domain; a domain not in the permitted list is replaced by the first
	 * permitted one. Results are limited to the session's OU list and the manager containers. They
	 * are returned only to admins or when the layout allows manager search; DOMAIN_DETAILS is
	 * always returned.
	 */
	public static void getUsersList(JSONObject requestObject, JSONObject responseObject) throws Exception {
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		int range = 100;
		int startIndex = requestObject.optInt("START_COUNT", 1);
		String domainName = requestObject.optString("domainName");
		String searchPattern = requestObject.has("SEARCH_STRING") ? requestObject.optString("SEARCH_STRING") : ""; // No
																													// I18N
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		String rootDomainNamingcontext = null;
		if (domainName.length() == 0) {
			Properties domainProps = DomainHandler.getSelectedDomain(loginId);
			domainName = domainProps.getProperty("DOMAIN_NAME");
			rootDomainNamingcontext=domainProps.getProperty("ROOT_DOMAIN_NAMING_CONTEXT");
		} else {
			ArrayList permitedDomainNameList = DomainHandler.getDomainNameList(true);
			if (!permitedDomainNameList.contains(domainName)) {
				// An empty permitted list makes get(0) throw.
				domainName = (String) permitedDomainNameList.get(0);
			}
			Properties properties = DomainHandler.getConfiguredValues(domainName, loginId);

			rootDomainNamingcontext = properties.getProperty("ROOT_DOMAIN_NAMING_CONTEXT");
		}
		ArrayList domainList=DomainHandler.getForestDomains(rootDomainNamingcontext,loginId,new String[]{"DOMAIN_DISPLAY_NAME","DOMAIN_NAME"});
		range = requestObject.optInt("ROW_COUNT", range);
		Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
		ArrayList ouList = (ArrayList) aaaDetails.get("OUs");
		logger.log(Level.INFO, "Search Pattern : " + searchPattern + " : domain Name : " + domainName + " : start index : " + startIndex + " : Range : " + range + " : OU LIST : " + ouList);

		ArrayList ouGuidList = new ArrayList();
		ArrayList grpGuidList = new ArrayList();
		if(session.getAttribute("MANAGER_CONTAINERS") !=null) {
			JSONObject managerContainers = (JSONObject)session.getAttribute("MANAGER_CONTAINERS");
			if(managerContainers.has(domainName) && !managerContainers.getJSONObject(domainName).has(SULayoutHandler.DOMAIN_OBJECT_TYPE_ID.toString())) {
				// OU entries are read as objects, and their OBJECT_GUID is kept; it is null when
				// absent.
				JSONArray ouObj =(JSONArray) managerContainers.getJSONObject(domainName).get(SULayoutHandler.OU_OBJECT_TYPE_ID.toString());
				for(int i =0;i<ouObj.length();i++) {
					ouGuidList.add(((JSONObject)ouObj.get(i)).optString("OBJECT_GUID", null));
				}
				grpGuidList = CommonUtil.jsonArrayToArrayList((JSONArray)managerContainers.getJSONObject(domainName).get(SULayoutHandler.GROUP_OBJECT_TYPE_ID.toString()));
			}
		}
		
		Hashtable queryDetails = new Hashtable();
		String[] columns = new String[]{"OBJECT_GUID","OU_NAME","SAM_ACCOUNT_NAME","DN_STRING","DISPLAY_NAME","NAME"};
		String[] searchColumns = new String[]{"DISPLAY_NAME","NAME","OU_NAME"};
		String sortColumn = "DISPLAY_NAME";
		queryDetails.put("SEARCH_STRING",searchPattern );
		queryDetails.put("DOMAIN_NAME", domainName);
		queryDetails.put("START_INDEX", startIndex);
		queryDetails.put("NUM_OF_OBJECTS", range);
		queryDetails.put("OU_LIST", ouList);
		queryDetails.put("OU_GUID_LIST", ouGuidList); 
		queryDetails.put("GROUP_GUID_LIST", grpGuidList); 
		queryDetails.put("SELECT_COLUMNS", columns);
		queryDetails.put("SEARCH_COLUMNS", searchColumns);
		queryDetails.put("SORT_COLUMN", sortColumn);
		queryDetails.put("IS_COLUMN_SEARCH", true);
		Long polID = (Long) session.getValue("POLICY_ID");
		Long layoutID = SULayoutHandler.getLayoutID(polID);
		boolean isSearchAllowed = SULayoutHandler.isManagerSearchAllowed(layoutID);
		boolean isAdmin = ADSSPRoleHandler.isAdminUser(loginId);
		ArrayList objectList = new ArrayList();
		responseObject.put("IS_SEARCH_ALLOWED", isAdmin || isSearchAllowed); 
		if (isAdmin || isSearchAllowed) {
			// The count uses a copy of the table, so key changes made while counting do not reach
			// the list query. The list is fetched only when the count is positive.
			Long count = new Long(UserUtil.getUsersCount(new Hashtable(queryDetails)).intValue());
			if(count >0) {
				objectList = UserUtil.getUsersList(queryDetails);
			}
	    	
			responseObject.put("USERS_LIST", objectList);
			JSONObject navigationDetails = new JSONObject();
			// With START_COUNT 101 and 37 users returned, the page runs from 101 to 137. With none
			// returned, START_COUNT is 0 and END_COUNT is 100, one less than startIndex.
			navigationDetails.put("START_COUNT", objectList.size() > 0 ? startIndex : 0);
			navigationDetails.put("END_COUNT", (startIndex + objectList.size()) - 1);
			navigationDetails.put("ROW_COUNT", range);
			navigationDetails.put("TOTAL_COUNT", count);
			
			responseObject.put("NAVIGATION_DETAILS", navigationDetails);
		}
		responseObject.put("DOMAIN_DETAILS",domainList);
	}

	/**
	 * Removes the user's photo using the DN, GUID and photo attribute stored by the last page
	 * load; without them it answers with a constraint violation. Both outcomes are audited, and
	 * success also sends the self-update notification with a photo entry whose MODIFY_ID and
	 * LAYOUT_ID are 0. The photo path is refreshed in every case.
	 */
	public static void removePhoto(JSONObject requestObject, JSONObject responseObject) throws Exception {
		JSONArray updatedAttr = new JSONArray();
		HttpSession session = (HttpSession) requestObject.opt("SESSION");// NO I18N
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		Long policyId = (Long) session.getAttribute("POLICY_ID");
		String domainName = (String) AuthUtil.getUserCredential().getDomainName();
		String loginName = (String) AuthUtil.getUserCredential().getLoginName();
		String distinguishedName = (String) session.getAttribute("updateDN");// NO
																				// I18N
		String guid = (String) session.getAttribute("objGuid");// NO I18N
		String photoAttrib = (String) session.getAttribute("photoAttrib");// NO
																			// I18N
		if ((distinguishedName != null) && (guid != null) && (photoAttrib != null)) {
			NativeError photoErr = ADHandler.removePhoto(distinguishedName, guid, photoAttrib, domainName, 1L);
			// The messages are looked up by the user's GUID; an empty list means the removal
			// succeeded.
			ArrayList messageList = photoErr.getErrorMessage(guid);
			if (!messageList.isEmpty()) {
				String statusMessage = rb.getString((String) messageList.get(0));
				SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", 0, statusMessage);
				responseObject.put("eSTATUS", statusMessage);
					} else {
				SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", 1, "adssp.common.text.success");
				responseObject.put("sSTATUS", rb.getString("adssp.domain_user.my_info.remove_photo_attrib.success"));
			
				JSONObject json = new JSONObject();
				json.put("DISP_NAME", "adssp.domain_user.my_info.photo_text");
				json.put("LDAP_NAME","");
				json.put("VALUE","adssp.domain_user.my_info.remove_photo_notification.success");
				json.put("MODIFY_ID",0L);
				json.put("LAYOUT_ID",0L);
				updatedAttr.put(json);
			sendSelfUpdateNotification( requestObject,domainName,loginName, policyId,updatedAttr);
			}
				} else{
			responseObject.put("eSTATUS", rb.getString("adssp.error.native.self_update.constraint_violation"));
			}
			// PHOTO PATH UPDATION START
		setPhotoPathInResponse(requestObject, responseObject, guid, distinguishedName, domainName, photoAttrib);

		// PHOTO PATH UPDATION END
			}

			/**
			 * Recreates the photo file, then answers with a cT-stamped URL under CONTEXT_PATH when
			 * <guid>.jpeg exists, or with the default image. For example, context "/c" and GUID G
			 * give "/c/temp/profilephotos/G.jpeg?cT=<millis>".
			 */
			public static void setPhotoPathInResponse(JSONObject requestObject, JSONObject responseObject, String objectGuid, String distinguishedName, String domainName, String photoAttrib)
			throws Exception {
		PhotoUploadHandler.createPhoto(objectGuid, distinguishedName, domainName, 1L, photoAttrib);
		String photoPath = new StringBuilder().append( "../webapps/adssp/temp/profilephotos/".replace("../webapps/adssp", requestObject.optString("CONTEXT_PATH"))).append(objectGuid).append(".jpeg").append(//NO I18N
		"?cT=").append(System.currentTimeMillis()).toString();
		responseObject.put("IS_PHOTO_EXISTS", (new File("../webapps/adssp/temp/profilephotos/"+objectGuid+".jpeg")).exists());// NO I18N
		if (!responseObject.optBoolean("IS_PHOTO_EXISTS"))// NO I18N
			photoPath = requestObject.optString("CONTEXT_PATH") + "/webclient/images/default-user-photo.png";// NO
																											// I18N
		responseObject.put("PHOTO_PATH", photoPath);
	}

	/**
	 * static synchronized locks the class, so only one upload runs at a time across all sessions.
	 * The photo is validated against photoUploadConfig first, and cropSize in the session records
	 * "error" or "success". It is written only when the layout enables photos (key 1956) and
	 * validation passed. The notification in that branch follows either outcome of the write.
	 */
	public static synchronized void uploadPhoto(String modifiedFileIndex, HttpServletRequest request, JSONObject requestObject, JSONObject responseObject) throws Exception {
		JSONArray updatedAttr = new JSONArray();
		HttpSession session = request.getSession();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		Long policyId = (Long) session.getAttribute("POLICY_ID");
		String domainName = (String)AuthUtil.getUserCredential().getDomainName();
		String loginName = (String)AuthUtil.getUserCredential().getLoginName();
		String distinguishedName = (String)session.getAttribute("updateDN");// NO I18N
		String guid = (String)session.getAttribute("objGuid");// NO I18N
		String photoAttrib = (String)session.getAttribute("photoAttrib");// NO
																			// I18N
		Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
		JSONObject layoutDetails = (JSONObject)aaaDetails.get("LAYOUTDETAILS");
		boolean isPhotoEnabled = layoutDetails.getJSONObject("nonCustomFields").has(Integer.toString(1956));
		JSONObject pUC = layoutDetails.optJSONObject("photoUploadConfig");
		if ((distinguishedName != null) && (guid != null) && (photoAttrib != null) && (pUC != null)) {
			String message = PhotoUploadHandler.validatePhoto(modifiedFileIndex, guid, request, pUC, photoAttrib);
			if (!message.equals("adssp.domain_user.my_info.update_photo_attrib.success")) {
				responseObject.put("eSTATUS", rb.getString(message));
				session.setAttribute("cropSize", "error");
			} else {
				session.setAttribute("cropSize", "success");
			}
			if (isPhotoEnabled && message.equals("adssp.domain_user.my_info.update_photo_attrib.success")) {
				NativeError photoErr = PhotoUploadHandler.uploadPhoto(modifiedFileIndex, request, guid, distinguishedName, domainName, 1L, photoAttrib);
				ArrayList messageList = photoErr.getErrorMessage(guid);
				if (!messageList.isEmpty()) {
					String statusMessage = rb.getString((String) messageList.get(0));
					responseObject.put("eSTATUS", statusMessage);
					SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", 0, statusMessage);
							} else {
					responseObject.put("sSTATUS", rb.getString("adssp.domain_user.my_info.update_photo_attrib.success"));
					SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", 1, "adssp.common.text.success");
				}
				
				JSONObject json = new JSONObject();
				json.put("DISP_NAME", "adssp.domain_user.my_info.photo_text");
				json.put("LDAP_NAME","");
				json.put("VALUE","adssp.domain_user.my_info.photo_uploaded_text");
				json.put("MODIFY_ID",0L);
				json.put("LAYOUT_ID",0L);
				updatedAttr.put(json);
				sendSelfUpdateNotification( requestObject, domainName, loginName,policyId,updatedAttr);
						}
				} else {
			responseObject.put("eSTATUS", rb.getString("adssp.error.native.self_update.constraint_violation"));
					}
		// PHOTO PATH UPDATION START
		setPhotoPathInResponse(requestObject, responseObject, guid, distinguishedName, domainName, photoAttrib);

		// PHOTO PATH UPDATION END
	}

/* identify attributes to be modified.
- update the modified values to attributes object.
 */

public static ArrayList<Hashtable> getUpdatedValues(JSONObject fieldDetails,JSONObject bmBean,String distinguishedName,Long policyId, String domainName, Long[] ids) throws Exception {
    // Lists the attributes whose submitted value differs from the bean, for the ids the user
    // holds. Other ids get one entry each from AddUserClientUtil.updateModifiedValues, or, for
    // COUNTRY, one per changed UserMgmtUtil.generalProp property. Ids from 1350 to 1400 are
    // compared case-insensitively with CUSTOM_ID_VS_VALUE and gathered in idVsValue, then turned
    // into attribute detail tables afterwards.
    ArrayList<Hashtable> propertiesList = new ArrayList<Hashtable>();  
    JSONObject customIdVsValue = (JSONObject)bmBean.getJSONObject("CUSTOM_ID_VS_VALUE");
    List<Long> idList=new ArrayList<Long>();
    List<Long> multiValuedIdList=new ArrayList<Long>();
    Hashtable<Long,Object> idVsValue=new Hashtable();
    outerloop:
    for(Long attribActionId:ids) {
       if(fieldDetails.has(attribActionId.toString())){
           JSONObject fieldDetail =fieldDetails.getJSONObject(attribActionId.toString());
           Object fieldValue= CommonUtil.getJsonArrayObject(fieldDetail.get("FIELD_VALUE"));
           String attribActionName  = fieldDetail.optString("ATTRIB_ACTION_NAME", null) ;
       String prevValue = "";
       
       if(attribActionId >= 1350 && attribActionId <= 1400) {
           prevValue = customIdVsValue.optString(attribActionId.toString());
           // An empty array clears only a previously non-empty value. A single-element array is
           // compared as plain text.
           if(fieldValue instanceof JSONArray) {
            	   JSONArray tmpVal =(JSONArray)fieldValue;
            	   if(tmpVal.length() == 0){
                       if(!prevValue.equalsIgnoreCase("")){
                    	   idList.add(attribActionId);
                           idVsValue.put(attribActionId,"");
                       }
                   }else if((tmpVal.length() == 1) && !prevValue.equalsIgnoreCase(tmpVal.get(0).toString())) {
                       idList.add(attribActionId);
                       idVsValue.put(attribActionId,tmpVal.get(0).toString());
                   } else{
                	   // Several values are compared as a case-insensitive set against the
                	   // previous text split on commas. For example, previous "a,b" and new
                	   // ["B","a"] count as unchanged, while ["a","c"] is stored as "a,c".
                	   List prevValArray = Arrays.asList(prevValue.toLowerCase().split(","));
                    	   if(prevValArray.size() == tmpVal.length()) {
                    		   for(int i = 0;i < (tmpVal.length());i++){
                    			   if(!prevValArray.contains(tmpVal.get(i).toString().toLowerCase())){
                    				   idList.add(attribActionId);
                                       multiValuedIdList.add(attribActionId);
                                       // continue outerloop stops at the first difference, so the
                                       // id is recorded only once.
                                       idVsValue.put(attribActionId,jsonArrayToString(tmpVal,","));                                        
                                   continue outerloop;
                    			   }
                    		   }
                    	   } else {
                    		   idList.add(attribActionId);
                               multiValuedIdList.add(attribActionId);
                               idVsValue.put(attribActionId,jsonArrayToString(tmpVal,","));
                    	   }
                   } 
            	   
               } else if(!prevValue.equalsIgnoreCase(fieldValue.toString())){
                   idList.add(attribActionId);
                   idVsValue.put(attribActionId,fieldValue.toString()); //converting to a String
           }
       } else {
           prevValue = bmBean.optString(attribActionName); 
           if(fieldDetail.optString("ATTRIB_ACTION_NAME").equalsIgnoreCase("COUNTRY") && fieldDetail.has("COUNTRY")){
        	   for(String attrName : UserMgmtUtil.generalProp){
        		   String currVal = fieldDetail.optString(attrName);
        		   String preVal = bmBean.optString(attrName);
        		   if(!currVal.equalsIgnoreCase(preVal)){
        			   AddUserClientUtil.updateModifiedValues(attrName, preVal, currVal, propertiesList);	 
        		   }
        	   }
           } else{
    	   AddUserClientUtil.updateModifiedValues(attribActionName, prevValue, fieldValue, propertiesList);
       }
      
    }
}
    } 
    // Hashtable enumeration order is unspecified, so the custom entries are appended in no fixed
    // relation to the order of ids.
    Hashtable nameHash = UserMgmtUtil.getColValueForModifyId(idList.toArray(new Long[idList.size()]),"ATTRIB_COLUMN_NAME");
    for (Enumeration e = nameHash.keys();e.hasMoreElements();) {
      String key  = (String)e.nextElement();
      String columnName=(String) nameHash.get(key);
      Hashtable colValHash = new Hashtable();
      colValHash.put("ATTRIB_COLUMN_NAME",columnName);
      colValHash.put("MODIFY_ID",key);
      Hashtable h = AddUserHandler.getInstance().getAttributeDetails(colValHash);
      if(!multiValuedIdList.contains(Long.valueOf(key))) {
          h.put("ATTRIB_VALUE",idVsValue.get(Long.valueOf(key)));
      }else{
    	  // Multi-valued entries are split back into a list with its count. A value that itself
    	  // contained a comma becomes extra elements.
    	  String valArray =(String)idVsValue.get(Long.valueOf(key));
    	  List valList =  new ArrayList(Arrays.asList(valArray.split(",")));
          h.put("ATTRIB_VALUE",valList);
          h.put("ATTRIB_VALUE_COUNT",(long)valList.size());
      }      
      propertiesList.add(h);
    }
    return propertiesList;
}



/**
 * Joins the elements' toString forms with the separator and no trailing separator, so ["a","b"]
 * with "," gives "a,b". A null or empty array gives "".
 */
public static String jsonArrayToString(JSONArray jsonArray, String seperator)
    throws Exception {
    String result = "";

    if (jsonArray != null) {
        for (int i = 0; i < jsonArray.length(); i++) {
            result += jsonArray.get(i).toString();

            if ((i + 1) != jsonArray.length()) {
                result += seperator;
            }
        }
    }
    return result;
}

  /**
   * value1 is the field's value and value2 the rule's value. All comparisons are case-sensitive,
   * and EMPTY and NOT_EMPTY ignore value2. A null value2 makes EQUALS false and NOT_EQUALS true,
   * but makes the CONTAINS and prefix/suffix cases throw NullPointerException.
   */
  public static boolean checkModificationRule(RELATIONAL_OPERATORS relationalOperator, String value1, String value2) {
    switch (relationalOperator) {
    case EQUALS:
        return value1.equals(value2);
    case NOT_EQUALS:
        return !value1.equals(value2);
    case CONTAINS:
    	return value1.contains(value2);
    case NOT_CONTAINS:
    	return !(value1.contains(value2));
    case STARTS_WITH:
    	return value1.startsWith(value2);
    case ENDS_WITH:
    	return value1.endsWith(value2);
    case EMPTY:
    	return value1.isEmpty();
    case NOT_EMPTY:
    	return !value1.isEmpty();
    default:
        return false;
    } 
         
}
  
  /**
   * Rewrites each change in place into the form the directory write expects. Name, sAMAccountName
   * and distinguishedName values are also copied into specialProps. An empty value is turned into
   * "" or 0 together with DW_CONTROL_CODE 1.
   */
  public static void setProperties(ArrayList<Hashtable> propertiesToBeUpdated, Properties specialProps) {
  		Iterator<Hashtable> itr = propertiesToBeUpdated.iterator();
  		while (itr.hasNext()) {
  			Hashtable hashtable = itr.next();
  			String attributeName = (String) hashtable.get("ATTRIB_LDAP_NAME");
  			Integer  attributeId = (Integer)hashtable.get("ATTRIB_ID");
  			String attribValue = hashtable.get("ATTRIB_VALUE").toString();
  			// Attribute ids from 1501 to 2000 take this branch and skip the name-specific handling
  			// below; for example, id 1500 falls through to the checks that follow.
  			if ( (attribValue == null) || ((attributeId > 1500) && (attributeId <=2000))) {
	                if (!attributeName.equals("")) {
                      Long type = new Long(hashtable.get("DATA_HANDLER_TYPE").toString());
                      if ( attribValue.length() > 0 ) {
                        	if(type.longValue() == 10L){
                        		if(ReportAttributeHandler.isDateTimeCustomAttribute((Long)hashtable.get("MODIFY_ID"))){
                        			// Date custom attributes are converted with
                        			// getFileTimeFromSystemTime. Other values of this type are
                        			// parsed as BigInteger and cut to 64 bits by longValue.
                        			Long timeInMillis = CommonUtil.getFileTimeFromSystemTime((String)attribValue); 
                        			hashtable.put( "ATTRIB_VALUE", timeInMillis); //NO I18N 
                        			if(timeInMillis == 0) {
                        				logger.log(Level.INFO,"Invalid value while setting date. So, clearing the field");
                        				hashtable.put("ATTRIB_VALUE", 0L); //NO I18N
                        				hashtable.put("DW_CONTROL_CODE", 1L); //NO I18N
                        			}
                        		} else {
                        			hashtable.put( "ATTRIB_VALUE", (new BigInteger(attribValue)).longValue()); //NO I18N   
                        		}
                        	} else {
                        		// ATTRIB_VALUE_COUNT must be present here. Unboxing a missing
                        		// count throws NullPointerException.
                        		long attribValueCount = (Long)hashtable.get("ATTRIB_VALUE_COUNT");
                        		if(attribValueCount == 1){
                            		hashtable.put("ATTRIB_VALUE",attribValue); //NO I18N
                        		} else if(type.longValue() == 6L && attribValueCount > 1) {
                        			hashtable.put("ATTRIB_VALUE", ((List)hashtable.get("ATTRIB_VALUE")).get(0));
                        			hashtable.put("ATTRIB_VALUE_COUNT", 1L);
                        		}
                        	} 
                       

                        if ( hashtable.get("DW_CONTROL_CODE") != null ) { //NO I18N
                          hashtable.remove("DW_CONTROL_CODE");
                        }

                    } else {
                        hashtable.put( "ATTRIB_VALUE", (type.longValue() == 10L)?Long.valueOf(0):"" ); //NO I18N
                        hashtable.put("DW_CONTROL_CODE", 1L); //NO I18N
                    }
                }
                continue;
			}
		
			
			// name only feeds specialProps, and its entry stays unchanged.
			if (attributeName.equalsIgnoreCase("name")) {
				specialProps.put("userName", hashtable.get("ATTRIB_VALUE"));
				continue;
			}
			

			if (attributeName.equalsIgnoreCase("sAMAccountName")) {

				// Values longer than 19 characters are cut to their first 19.
				if (attribValue.length() > 19) {
					attribValue = attribValue.substring(0, 19);
				}

				specialProps.put("samAccountName", attribValue); //$NON-NLS-1$
				hashtable.put("ATTRIB_VALUE", attribValue); //$NON-NLS-1$
				continue;
			}
			
			else if( "userPrincipalName".equals(attributeName) ){
				// A UPN without "@" gets the domain's DNS name appended, so "user1" becomes
				// "user1@" followed by domainDNS.
				if(!attribValue.contains("@")) {
    				attribValue += "@"+specialProps.get("domainDNS");
		    	}
				hashtable.put("ATTRIB_VALUE", attribValue); //NO I18N
				continue;
			}
			
			if (attributeName.equalsIgnoreCase("distinguishedName")) {

				specialProps.put("distinguishedName", attribValue); //$NON-NLS-1$
				continue;
			}
			
			// Names starting with "ts" only lose DW_CONTROL_CODE; their value is not touched.
			if (attributeName.startsWith("ts")) { //$NON-NLS-1$

				if (hashtable.get("DW_CONTROL_CODE") != null) { //NO I18N
					hashtable.remove("DW_CONTROL_CODE");
				}
				continue;
			}
			
			if (attributeName.equalsIgnoreCase("userFlags")) { //$NON-NLS-1$
				
				// As two's-complement ints, -65 has every bit set except 64, and 0xffffffff is -1,
				// so String.valueOf gives "-1", with every bit set.
				if(attribValue.equals("0")) {
					hashtable.put("ATTRIB_AND_VALUE", String.valueOf(-65));
				}
				else {
					hashtable.put("ATTRIB_AND_VALUE", String.valueOf(0xffffffff));
				}
				continue;
			}
			
			if (attributeName.equalsIgnoreCase("proxyAddresses")) { //$NON-NLS-1$
				hashtable.put("DW_CONTROL_CODE", 3L); //NO I18N    
				continue;
			}
			
			 // The value is left as it is. A non-empty value sets DATA_HANDLER_TYPE to 3, and an
			 // empty one adds DW_CONTROL_CODE 1.
			 if(attributeName.equalsIgnoreCase("description") || attributeName.equalsIgnoreCase("sn") || attributeName.equalsIgnoreCase("mailNickName")){
                 if ( attribValue.length() > 0 ) {                
                     hashtable.put("DATA_HANDLER_TYPE", 3L );                
                 } else {
                     hashtable.put("DW_CONTROL_CODE", 1L );
                 }
                 continue;
             }
			
			if (attributeName.equalsIgnoreCase("initials")) { //$NON-NLS-1$
				
				if ( attribValue.length() > 0 ) {
                    // Initials longer than 6 characters are cut to 6.
                    if(attribValue.length() > 6){
                    	attribValue = attribValue.substring(0, 6);
                    }
                    hashtable.put("ATTRIB_VALUE", attribValue);
                    hashtable.put("DATA_HANDLER_TYPE", 3L );
                } else {
                    hashtable.put("ATTRIB_VALUE", ""); //NO I18N
                    hashtable.put("DW_CONTROL_CODE", 1L ); //NO I18N
                }
				continue;
			}

			// The general path follows the custom-attribute rules above, except that it has no
			// zero-date handling and no type-6 list reduction.
			if(!attributeName.equals("")){
			Long type = new Long(hashtable.get("DATA_HANDLER_TYPE").toString());
			if ( attribValue.length() > 0 ) {
				 if(type.longValue() == 10L){
                	if(ReportAttributeHandler.isDateTimeCustomAttribute((Long)hashtable.get("MODIFY_ID"))){
                		hashtable.put( "ATTRIB_VALUE", CommonUtil.getFileTimeFromSystemTime((String)attribValue)); //NO I18N   
                	} else {
                		hashtable.put( "ATTRIB_VALUE", (new BigInteger(attribValue)).longValue()); //NO I18N   
                	}
                } else {
                	long attribValueCount = (Long)hashtable.get("ATTRIB_VALUE_COUNT");
                	if(attribValueCount == 1){
                		hashtable.put("ATTRIB_VALUE",attribValue); //NO I18N
                	}
                } 
               

	            if ( hashtable.get("DW_CONTROL_CODE") != null ) { //NO I18N
	    			hashtable.remove("DW_CONTROL_CODE");
	    		}
        
            } else {
            	 hashtable.put( "ATTRIB_VALUE", (type.longValue() == 10L)?Long.valueOf(0):"" ); //NO I18N
	             hashtable.put("DW_CONTROL_CODE", 1L ); //NO I18N
			}
		}

		}
	}
  
  
  /**
   * Collects the allowed values for the field, then throws when the submitted String, or any
   * element of a submitted list, is not among them. Other value types are not checked. A
   * SELECT_TEXT option allows "" (and also "0" for MODIFY_ID 1219).
   */
  public static void isValidOptionSelected(JSONArray optionalValues, Hashtable attributeDetails, int fieldId) {	
		Object fieldValObject = (Object)attributeDetails.get("ATTRIB_VALUE");
		Set<String> validOptions = new HashSet<String>();
		if (fieldId == 3) {
			// For MODIFY_ID 1219, each option allows three values: its display text before the
			// last "(", the text inside the last parentheses, and its original value. For example,
			// "Name(Code)" with original "V" allows Name, Code and V. A display without
			// parentheses makes substring throw.
			if (((Long)attributeDetails.get("MODIFY_ID")) == 1219) {
				for (int optionalIndex = 0; optionalIndex < optionalValues.length(); optionalIndex++) {
						String displayVal = optionalValues.getJSONObject(optionalIndex).optString("DISPLAY_VAL");
						String originalVal = optionalValues.getJSONObject(optionalIndex).optString("ORIGINAL_VAL");
						if(originalVal.equals("SELECT_TEXT")){
							validOptions.add("");
							validOptions.add("0");
						} else{
						validOptions.add(displayVal.substring(0, displayVal.lastIndexOf("(")));
						validOptions.add(displayVal.substring(displayVal.lastIndexOf("(")+1 , displayVal.lastIndexOf(")")));
						validOptions.add(originalVal);
						} } }
			else {
				for (int optionalIndex = 0; optionalIndex < optionalValues.length(); optionalIndex++) {
					validOptions.add(optionalValues.getJSONObject(optionalIndex).optString("ORIGINAL_VAL").equals("SELECT_TEXT") ? "" : optionalValues.getJSONObject(optionalIndex).optString("ORIGINAL_VAL"));
			}
		}
		}else {
			for (int optionalIndex = 0; optionalIndex < optionalValues.length(); optionalIndex++) {
				validOptions.add(optionalValues.getJSONObject(optionalIndex).optString("ORIGINAL_VAL"));
			}
		}

		if (fieldValObject instanceof ArrayList) {
			for (String fieldVal : (ArrayList<String>) fieldValObject) {
				if (!validOptions.contains(fieldVal)) {
					throw new ADSSPException("adssp_domain_user_my_info_valid_characters");
				}
			} } 
			else if ((fieldValObject instanceof String)
				&& !validOptions.contains((String) fieldValObject)) {
			throw new ADSSPException("adssp_domain_user_my_info_valid_characters");
		}
	}
	
/**
 * Reports whether the changes would leave an enrolled mail or SMS method without any filled
 * attribute, or would clear an attribute used by an AD security question, in a way the enrollment
 * token does not permit. No token in the session gives false. Any exception gives true, which
 * blocks the update.
 */
public static boolean isEnrollmentProfileAffected(ArrayList<Hashtable> propertiesToBeUpdated, HttpSession session) {

		try {
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
      
            Set<Long> authsToBeRemoved = new HashSet<Long>();
		if (enrollmentToken == null) {
			return false;
		}
		
		// The session token is used only for its ids; the current token is reloaded so that the
		// check uses present enrollment state.
		enrollmentToken = EnrollmentHandler.getProductEnrollmentToken(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), new JSONObject());
            ArrayList mailAttributes = SecondaryAttributesHandler.getAttributes(enrollmentToken.getDomainName(), "MAIL");
            ArrayList mobileAttributes = SecondaryAttributesHandler.getAttributes(enrollmentToken.getDomainName(), "MOBILE");
            ArrayList adMFAQuestions = ADQuestionsAuthenticator.getMFAADSecurityQuestions(enrollmentToken.getPolicyId(), null);	

		for (Hashtable property : propertiesToBeUpdated) {
			String attribLDAPName = (String) property.get("ATTRIB_LDAP_NAME");
			String value = property.get("ATTRIB_VALUE").toString().trim();
			// An emptied mail attribute is dropped from the candidates and mail is marked for
			// removal. A non-empty one unmarks mail and clears the list, so later mail attributes
			// in the same update fall through to the question check.
			if (enrollmentToken.getEnabledAuths().contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID) && CommonUtil.listContainsString(mailAttributes, attribLDAPName)) {
				if (value.length() == 0) {
					mailAttributes.remove(attribLDAPName);
						authsToBeRemoved.add(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
						continue;
					}
					authsToBeRemoved.remove(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
					mailAttributes.clear();
				} else if (enrollmentToken.getEnabledAuths().contains(MFAConfigurationHandler.SMS_VERIFICATION_ID) && CommonUtil.listContainsString(mobileAttributes, attribLDAPName)) {
					if (value.length() == 0) {
						mobileAttributes.remove(attribLDAPName);
						authsToBeRemoved.add(MFAConfigurationHandler.SMS_VERIFICATION_ID);
						continue;
					}
					authsToBeRemoved.remove(MFAConfigurationHandler.SMS_VERIFICATION_ID);
					mobileAttributes.clear();
				} else {
					// An attribute that matches no mail or mobile candidate, and is emptied, marks
					// AD questions for removal when any configured question uses that LDAP name.
					if (value.length() == 0) {
						for (int i = 0; i < adMFAQuestions.size(); i++) {
                            JSONObject question = (JSONObject)adMFAQuestions.get(i);
							if ((question != null) && (question.optString("ATTRIB_LDAP_NAME").equalsIgnoreCase(attribLDAPName))) {
								authsToBeRemoved.add(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID);
                            }
                        }
                    }
                }
            }
            
			String userDN = UserUtil.getUserDNFrmDB(enrollmentToken.getDomainName(), enrollmentToken.getLoginName());
      
            // The remaining candidate attributes are read from the directory. One with any value
            // keeps the method usable and unmarks it. For example, clearing mail while another
            // listed mail attribute has a value leaves mail enrolled.
            if (authsToBeRemoved.contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID)) {
                Properties attribValues = UserUtil.getUserObjectDetails(userDN, enrollmentToken.getDomainName(), mailAttributes);
                for (int i = 0; i < mailAttributes.size(); i++) {
					if (attribValues.containsKey(mailAttributes.get(i).toString())) {
                        List valueList = (List)attribValues.get(mailAttributes.get(i).toString());
                        if (valueList.size() > 0) {
                            authsToBeRemoved.remove(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
                            break;
                        }
					}
                }
			}
			if (authsToBeRemoved.contains(MFAConfigurationHandler.SMS_VERIFICATION_ID)) {
                Properties attribValues = UserUtil.getUserObjectDetails(userDN, enrollmentToken.getDomainName(), mobileAttributes);
                for (int i = 0; i < mobileAttributes.size(); i++) {
					if (attribValues.containsKey(mobileAttributes.get(i).toString())) {
                        List valueList = (List)attribValues.get(mobileAttributes.get(i).toString());
                        if (valueList.size() > 0) {
                            authsToBeRemoved.remove(MFAConfigurationHandler.SMS_VERIFICATION_ID);
                            break;
                        }
					}
                }
            }
            // The update is blocked when some methods are marked and canRemoveEnrollment refuses
            // them.
            if (authsToBeRemoved.size() > 0) {
                return !enrollmentToken.canRemoveEnrollment(new ArrayList<Long>(authsToBeRemoved));
            }
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in the isEnrollmentProfileAffected:: " + e.getMessage(), e);
			return true;
		}
		return false;
	}

}
