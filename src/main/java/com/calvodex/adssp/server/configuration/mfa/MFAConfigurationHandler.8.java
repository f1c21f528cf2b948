package com.calvodex.adssp.server.configuration.mfa;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-side helpers that read and write MFA configuration rows and policy mappings,
 * and that work out which authenticators are enabled.
 */
public class MFAConfigurationHandler
{
	private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());

	public static final Long MAIL_VERIFICATION_ID = 2L;
	public static final Long RSA_VERIFICATION_ID = 5L;
	public static final Long RADIUS_VERIFICATION_ID = 6L;
	public static final Long SAML_IDP_VERIFICATION_ID = 11L;
	public static final Long AD_SQA_VERIFICATION_ID = 12L;
	public static final Long SMS_VERIFICATION_ID = 13L;
	public static final Long SMART_CARD_VERIFICATION_ID = 17L;
	public static final Long AZURE_NPS_MFA_VERIFICATION_ID = 19L;

	public static JSONObject getServerProps(Long authId, Long policyId, String tableName)
	{
		JSONObject result = new JSONObject();
		try
		{
			Long configId = getConfigId(authId, policyId);
			result = getConfiguration(configId, tableName);
			Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			// This flag reports whether this exact policy, authenticator and config triple is
			// mapped, even when the config row itself exists.
			result.put("IS_NOT_CONFIGURED_FOR_POLICY", !DBUtil.isRowExist("SSPAuthConfigVsPolicies", criteria));
			if (result.length() > 0)
				result.put("CONFIGURED_POLICIES", getPoliciesForConfig(configId, authId));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getServerProps : Exception - ", e);
		}
		// After an exception, the keys filled so far are still returned.
		return result;
	}

	public static JSONObject getConfiguration(Long configId, String tableName)
	{
		JSONObject result = new JSONObject();
		try
		{
			// A null id means nothing is configured, so an empty object is returned without
			// querying.
			if (configId == null)
				return new JSONObject();
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL);
			DataObject dataObject = DBUtil.getDataObject(tableName, criteria);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(tableName);
				List columnNames = row.getColumns();
				for(Object colName : columnNames)
				{
					// Column names are upper-cased so that callers and setConfigDetails use the
					// same keys. Only the first matching row is read.
					result.put(colName.toString().toUpperCase(), row.get(colName.toString()));
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getConfiguration : Exception - ", e);
		}
		return result;
	}

	public static boolean setServerDetails(Long authId, Long policyId, Long configId, String tableName, JSONObject requestObject)
	{
		try
		{
			// The config row is saved first so that its id can be mapped. Mapping errors are
			// logged inside setAuthConfigVsPolicyMapping and do not reach here, so true means at
			// least the config save did not throw.
			setAuthConfigVsPolicyMapping(authId, policyId, setConfigDetails(configId, tableName, requestObject));
			return true;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: setServerDetails : Exception - ", e);
			return false;
		}
	}

	public static Long setConfigDetails(String tableName, JSONObject configProps) throws Exception
	{
		return setConfigDetails(null, tableName, configProps);
	}
	public static Long setConfigDetails(Long configId, String tableName, JSONObject configProps) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL));
		// A configId with no matching row is treated as an add, so the stored id may differ from
		// the one passed in.
		boolean isAdd = ( configId == null || dataObject.isEmpty() );
		Row configRow;
		if(isAdd)
			configRow = new Row(tableName);
		else
			configRow = dataObject.getFirstRow(tableName);
		List columnList = configRow.getColumns();
		for(int i=0; i<columnList.size(); i++)
		{
			String key = columnList.get(i).toString();
			// CONFIG_ID is never taken from the request, so callers cannot redirect a write to
			// another row.
			if(key.equalsIgnoreCase("CONFIG_ID"))
			{
				continue;
			}
			// Request keys must be upper case. Columns missing from the request keep their stored
			// value on update, or stay unset on add.
			if(configProps.has(key.toUpperCase()))
			{
				configRow.set(key, configProps.get(key.toUpperCase()));
			}
		}
		if(isAdd)
		{
			dataObject.addRow(configRow);
			CommonUtil.getPersistence().add(dataObject);
		}
		else
		{
			configRow.set("CONFIG_ID", configId);
			dataObject.updateRow(configRow);
			CommonUtil.getPersistence().update(dataObject);
		}
		// The returned id is whatever the row holds after the add or update call. Unlike the other
		// setters, errors here propagate to the caller.
		return (Long) configRow.get("CONFIG_ID");
	}

	public static void setAuthConfigVsPolicyMapping(Long authId, Long policyId, Long configId)
	{
		try
		{
			Criteria criteria  = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL));
			// Deleting before adding leaves at most one mapping per policy and authenticator pair.
			CommonUtil.getPersistence().delete(criteria);

			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row authVsPolicyRow = new Row("SSPAuthConfigVsPolicies");
			authVsPolicyRow.set("POLICY_ID",policyId);
			authVsPolicyRow.set("AUTH_ID", authId);
			authVsPolicyRow.set("CONFIG_ID", configId);
			dataObject.addRow(authVsPolicyRow);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: setAuthConfigVsPolicyMapping : Exception - ", e);
		}
	}

	public static Hashtable<String, List<Long>> getAuthDetails(Long policyId, int moduleId)
	{
		Hashtable<String, List<Long>> result = new Hashtable<>();
		List<Long> enabledAuths = new ArrayList<>();
		List<Long> mandatoryAuths = new ArrayList<>();

		Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);

		try
		{
			List<Long> enabledAuthsEnrollment = configuredAuths.get("ENABLED_AUTHS");
			List<Long> mandatoryAuthsEnrollment = configuredAuths.get("MANDATORY_AUTHS");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPMFASettings"));
			Criteria cri = new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			// Only authenticators that enrollment reports as enabled are read from SSPMFASettings
			// for this policy and module.
			cri = cri.and(new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), enabledAuthsEnrollment.toArray(), QueryConstants.IN));
			cri = cri.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
			selectQuery.setCriteria(cri);
			List<SortColumn> sortColumn = new ArrayList<>();
			// Mandatory rows come first and then rows in ascending PRIORITY, so both returned
			// lists keep that order.
			sortColumn.add(new SortColumn("SSPMFASettings", "IS_MANDATORY", false));
			sortColumn.add(new SortColumn("SSPMFASettings", "PRIORITY", true));
			selectQuery.addSortColumns(sortColumn);
			selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "IS_ENABLED"));
			selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "IS_MANDATORY"));
			selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "POLICY_ID"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			try(Connection connection = relationalAPI.getConnection())
			{
				DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection);
				while (dataSet.next())
				{
					if (dataSet.getAsBoolean("IS_ENABLED"))
					{
						Long verificationId = (Long) dataSet.getAsLong("AUTHENTICATOR_ID");
						enabledAuths.add(verificationId);
						// Some authenticators need no enrollment; the rest count as mandatory only if enrollment makes them mandatory
						if((verificationId.equals(SAML_IDP_VERIFICATION_ID) || verificationId.equals(AD_SQA_VERIFICATION_ID)
								|| verificationId.equals(RADIUS_VERIFICATION_ID) || verificationId.equals(AZURE_NPS_MFA_VERIFICATION_ID)
								|| verificationId.equals(RSA_VERIFICATION_ID) || verificationId.equals(SMART_CARD_VERIFICATION_ID)
								|| mandatoryAuthsEnrollment.contains(verificationId)) && dataSet.getAsBoolean("IS_ENABLED") && dataSet.getAsBoolean("IS_MANDATORY"))
						{
							mandatoryAuths.add(verificationId);
						}
					}
				}
				dataSet.close();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getAuthDetails : Exception - ", e);
		}
		// Both keys are always present. After an exception they hold whatever rows were read
		// before it, possibly none.
		result.put("ENABLED_AUTHS", enabledAuths);
		result.put("MANDATORY_AUTHS", mandatoryAuths);

		return result;
	}


	public static ArrayList<Long> getUserDisabledAuths(Long loginId, String columnName)
	{
		ArrayList<Long> userDisabledList = new ArrayList<>();
		try
		{
			Long disabledAuths = 0L;

			Criteria criteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPUserPropertyMap", criteria);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("SSPUserPropertyMap");
				// A null column value fails on unboxing at the next check; the error is logged and
				// an empty list is returned.
				disabledAuths = (Long) row.get(columnName);
			}
			if(disabledAuths != 0)
			{
				for(long authId = 1; authId <= 20; authId++)
				{
					Long enrollMode = EnrollmentHandler.authIdVsEnrollment[(int)authId];
					// An id counts as disabled only when every bit of its enrollment mask is set
					// in the stored value. Ids 1 to 20 are checked, so authIdVsEnrollment must
					// have at least 21 entries.
					if((enrollMode & disabledAuths) == enrollMode)
					{
						userDisabledList.add(authId);
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getUserDisabledAuths : Exception - ", e);
		}

		return userDisabledList;
	}
	public static void setDataForDeprecatedMFATable(Long policyId) throws Exception
	{
		Long bitVal = 0L;
		boolean isVCPresent = false, isMailEnabled = false, isMobileEnabled = false;
		// Legacy flag bit per authenticator id; SMS shares the mail verification-code bit
		Long[] flagBitVals = {0L,1L,2L,4L,8L,16L,32L,64L,128L,256L,512L,1024L,2048L,0L,4096L,8192L,16384L, 32768L, 65536L, 131072L, 262144L };
		Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
		List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");

		List totalEnabledAuthIdList = new ArrayList();
		List rpMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "RESET_PASSWORD", "PRODUCT", enabledAuths, false);
		if(rpMfaEnabledAuthIdList != null)
			totalEnabledAuthIdList.addAll(rpMfaEnabledAuthIdList);

		List uaMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "UNLOCK_ACCOUNT", "PRODUCT", enabledAuths, false);
		if(uaMfaEnabledAuthIdList != null)
			totalEnabledAuthIdList.addAll(uaMfaEnabledAuthIdList);

		List tfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGIN", "PRODUCT", enabledAuths, false);
		if(tfaEnabledAuthIdList !=null)
			totalEnabledAuthIdList.addAll(tfaEnabledAuthIdList);

		List ssoMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGIN", "SSO_APPLICATIONS", enabledAuths, false);
		if(ssoMfaEnabledAuthIdList != null)
			totalEnabledAuthIdList.addAll(ssoMfaEnabledAuthIdList);

		// Enrollment settings pass true for the last argument, unlike the access modules. A null
		// list from any module is simply skipped.
		List enrollEnabledAuthIdList = getEnabledAuthIdList(policyId, "SSPEnrollmentSettings", "PRODUCT", enabledAuths, true);
		if(enrollEnabledAuthIdList != null)
			totalEnabledAuthIdList.addAll(enrollEnabledAuthIdList);

		LicenseManager licenseMgr = LicenseManager.getInstance();
		Boolean isModuleLicensed = "T".equals(licenseMgr.getUserType()) || !LicenseUtil.isLicenseMessageNeeded();
		Boolean isSSLEnabledinAccessUrl=AccessURLHandler.isHttpsEnabled();

		// Windows logon, offline, OWA and VPN authenticators count toward the legacy bits only
		// when the access URL uses HTTPS and the module is licensed, either as user type "T" or
		// because no license message is needed.
		if(isSSLEnabledinAccessUrl && isModuleLicensed)
		{
			List winTfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGON", "MACHINE", enabledAuths, false);
			if(winTfaEnabledAuthIdList != null)
				totalEnabledAuthIdList.addAll(winTfaEnabledAuthIdList);

			List offlineMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "OFFLINE_LOGIN", "MACHINE", enabledAuths, false);
			if(offlineMfaEnabledAuthIdList != null)
				totalEnabledAuthIdList.addAll(offlineMfaEnabledAuthIdList);

			List owaMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGIN", "OWA", enabledAuths, false);
			if(owaMfaEnabledAuthIdList != null)
				totalEnabledAuthIdList.addAll(owaMfaEnabledAuthIdList);

			List vpnMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGIN", "VPN", enabledAuths, false);
			if(vpnMfaEnabledAuthIdList != null)
				totalEnabledAuthIdList.addAll(vpnMfaEnabledAuthIdList);
		}

		for(int i=0; i<totalEnabledAuthIdList.size(); i++)
		{
			Long identityId = (Long) totalEnabledAuthIdList.get(i);
			if( identityId.equals(MAIL_VERIFICATION_ID) || identityId.equals(SMS_VERIFICATION_ID))
			{
				if(identityId.equals(MAIL_VERIFICATION_ID))
					isMailEnabled = true;
				else
					isMobileEnabled = true;
				if(!isVCPresent)
				{
					// Mail and SMS both set the flag at index MAIL_VERIFICATION_ID, which is 2.
					// OR-ing is idempotent, so repeats and duplicate ids across modules leave
					// bitVal unchanged.
					bitVal |= flagBitVals[Integer.parseInt(MAIL_VERIFICATION_ID.toString())];
				}
			}
			else
				bitVal |= flagBitVals[Integer.parseInt(identityId.toString())];
		}

		APCModuleHandler.setModule(APCModuleHandler.getModuleId("ID_VERIFICATIONS"), policyId, bitVal);
		Hashtable det = new Hashtable();
		Hashtable kv = new Hashtable();
		kv.put("ENABLED", isMailEnabled ? "1" : "0");
		det.put(4L, kv);
		det.put(34L, kv);
		// A fresh table is needed here because 4L and 34L still hold the mail map; reusing kv
		// would overwrite their ENABLED value with the mobile one.
		kv = new Hashtable();
		kv.put("ENABLED", isMobileEnabled ? "1" : "0");
		det.put(5L, kv);
		det.put(35L, kv);
		det.put("NOTIFICATION_IDS", new String[]{ Long.toString(4L), Long.toString(5L), Long.toString(34L), Long.toString(35L)});
		APCUtil.setPolNotVals(policyId, det);

	}
	public static JSONArray isAuthEnabled(Long policyId, Long authId)
	{
		// The three arrays are parallel, so index i of each describes the same module and
		// endpoint. Reordering one means reordering all three.
		String[] moduleNames = new String[] { "RESET_PASSWORD", "UNLOCK_ACCOUNT", "LOGIN", "LOGIN", "LOGON", "LOGIN", "LOGIN", "OFFLINE_LOGIN"};
		String[] endpointNames = new String[] { "PRODUCT", "PRODUCT", "PRODUCT", "SSO_APPLICATIONS", "MACHINE", "VPN", "OWA", "MACHINE"};
		String[] authModes = new String[] {
											"adssp.selfservice.enrollment.configured_modes.reset_password",
											"adssp.selfservice.enrollment.configured_modes.unlock_account",
											"adssp.selfservice.enrollment.configured_modes.adssp_login",
											"adssp.selfservice.enrollment.configured_modes.sso_apps_login",
											"adssp.selfservice.enrollment.configured_modes.windows_login",
											"adssp.configuration.mfa.endpoint.vpn_mfa.module_name",
											"adssp.configuration.mfa.endpoint.owa_mfa.module_name",
											"adssp.configuration.mfa.endpoint.offline_mfa.module_name"
		};
		JSONArray enabledModes = new JSONArray();
		for(int i=0; i< moduleNames.length; i++)
		{
			Hashtable<String, List<Long>> configuredAuths = getAuthDetails(policyId, MFAUtil.getMFAAccessModuleId(moduleNames[i], endpointNames[i]));
			List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
			if(enabledAuths.contains(authId))
			{
				enabledModes.put(authModes[i]);
			}
		}
		// The method returns null rather than an empty array when no module has the authenticator
		// enabled.
		return enabledModes.length()>0 ? enabledModes : null;
	}
}
