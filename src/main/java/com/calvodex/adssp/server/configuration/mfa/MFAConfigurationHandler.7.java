package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigurationHandler
{
	private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());
	
	/**
	 * These IDs are the AUTH_ID and AUTHENTICATOR_ID values used in the policy and configuration
	 * tables.
	 */
	public static final Long AUTHENTICATOR_VERIFICATION_ID = 3L;
	public static final Long DUO_VERIFICATION_ID = 4L;
	public static final Long RSA_VERIFICATION_ID = 5L;
	public static final Long RADIUS_VERIFICATION_ID = 6L;
	public static final Long SAML_IDP_VERIFICATION_ID = 11L;
	public static final Long MS_AUTH_VERIFICATION_ID = 14L;
	public static final Long YUBIKEY_AUTH_VERIFICATION_ID = 15L;
	public static final Long ZOHO_ONE_AUTH_VERIFICATION_ID = 16L;
	public static final Long CUSTOM_TOTP_AUTH_VERIFICATION_ID = 18L;
	public static final Long AZURE_NPS_MFA_VERIFICATION_ID = 19L;
	public static final Long FIDO_AUTH_VERIFICATION_ID = 20L;
	
	public static void updateIdentityDetail(Long policyID, Long verificationID, String verificationTableName, boolean isEnabled)
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn(verificationTableName, "POLICY_ID"), policyID, 0);
			cri = cri.and(new Criteria(Column.getColumn(verificationTableName, "AUTHENTICATOR_ID"), verificationID, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(verificationTableName, cri);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(verificationTableName);
				row.set("IS_ENABLED", isEnabled);	
				if(isEnabled==false)
				{
					// Disabling also clears IS_MANDATORY, so a disabled method is never left
					// mandatory, and the module entry for this verification is updated.
					row.set("IS_MANDATORY", isEnabled); // Resetting "is mandatory" if the verification method is disabled
					int ad_moduleID = APCModuleHandler.getModuleId("ID_VERIFICATIONS");
					APCModuleHandler.updateModule(policyID, verificationID, ad_moduleID);
				}
				dataObject.updateRow(row);
			}
			// Runs even when no matching row exists, in which case nothing is changed. Errors are
			// only logged.
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: updateIdentityDetail : Exception - ", ex);
		}
	}
	
	/**
	 * Returns a code length from 1 to 10. An empty, "-1", non-numeric or out-of-range setting
	 * gives 8; for example, "12" gives 8 and "6" gives 6.
	 */
	public static int getVerificationCodeLength(Long policyID)
	{
		try
		{
			String vcLengthStr = MFAUtil.getRequiredPCValue(policyID, "VERIFICATION_CODE_LENGTH", "SSPSecurity");
			if(vcLengthStr==null || vcLengthStr.equals("") || vcLengthStr.equals("-1"))
			{	return 8;	}
			int vcLength = Integer.parseInt(vcLengthStr);
			if(vcLength<=0 || vcLength>10)
			{	return 8;	}
			return vcLength;
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getVerificationCodeLength : Exception - ", ex);
		}
		return 8;
	}
	
	public static String generateVerificationCode(Long policyID, ADSSPResourceBundle rb)
	{
		// The code length follows the policy's VERIFICATION_CODE_LENGTH setting.
		return StringUtil.generateUniqueCode(getVerificationCodeLength(policyID), rb.getString("adssp.common.verification.code"));
	}
	
	public static void setQASettings(Long policyID, JSONObject requestObject)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPQASettings", crit);
			Row r = dataObject.getFirstRow("SSPQASettings");
			
			JSONObject sqaCount= MFAUtil.getRequiredPCValues(policyID, new JSONArray().put("PRE_DEFINED_QUESTIONS").put("USER_DEFINED_QUESTIONS"), "SSPQASettings");
			// Counts the AD security questions that AD_SECQA_RANDOM_QUES is checked against.
			Long adSqaCount = (long) ADQuestionsAuthenticator.getMFAADSecurityQuestions(policyID, null).size();

				if(r != null)
				{
					List columnList = r.getColumns(); 
					for(int j=1 ; j<columnList.size() ; j++) // the first column is skipped
					{
						String column = (String) columnList.get(j);
						// "-2" marks a key absent from the request, and that column keeps its
						// stored value.
						String value  = requestObject.optString(column,"-2");
						if(value!=null && !value.equals("-2"))
						{
							String columnType = r.getColumnType(column);
							Object columnValue = MetaDataUtil.convert(value, columnType);
							if(column.equals("RANDOM_QUES"))
							{
								// The random question count may not exceed the predefined plus
								// user-defined questions; for example, 3 predefined and 2
								// user-defined allow at most 5. The exception is caught below, so
								// nothing from this call is saved, including the security
								// settings.
								if((Long)columnValue > sqaCount.getLong("PRE_DEFINED_QUESTIONS") + sqaCount.getLong("USER_DEFINED_QUESTIONS"))
								{
									throw new Exception("adssp.configuration.mfa.advanced.failure");
								}
							}
							else if(column.equals("AD_SECQA_RANDOM_QUES"))
							{
								if((Long)columnValue > adSqaCount)
								{
									throw new Exception("adssp.configuration.mfa.advanced.failure");
								} 
							}
							r.set(column, columnValue);
						}
					}
					r.set("POLICY_ID", policyID);
					dataObject.updateRow(r);
				}
				CommonUtil.getPersistence().update(dataObject);
		
				crit = new Criteria(Column.getColumn("SSPSecurity", "POLICY_ID"), policyID, 0);
				dataObject = CommonUtil.getPersistence().get("SSPSecurity", crit);
				
				Row row = dataObject.getFirstRow("SSPSecurity");
				
				if(row != null)
				{
					// Unlike the QA columns, an absent HIDE_ANSWER or ENCRYPT_TWO_WAY key is
					// stored as "0".
					String value = requestObject.optString("HIDE_ANSWER", "0");
					if(value != null)
					{
						String columnType = row.getColumnType("HIDE_ANSWER");
						Object columnValue = MetaDataUtil.convert(value, columnType);
						row.set("HIDE_ANSWER", columnValue);
					}
					
					value = requestObject.optString("ENCRYPT_TWO_WAY", "0");
					if(value != null)
					{
						String columnType = row.getColumnType("ENCRYPT_TWO_WAY");
						Object columnValue = MetaDataUtil.convert(value, columnType);
						row.set("ENCRYPT_TWO_WAY", columnValue);
					}
					
					dataObject.updateRow(row);
				}
				CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: setQASettings : Exception - ", ex);
		}
	}
	
	/**
	 * Returns the policy IDs mapped to this configuration and authenticator, or an empty array on
	 * failure.
	 */
	public static JSONArray getPoliciesForConfig(Long configId,Long authId)
	{
		JSONArray resultArray = new JSONArray();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", criteria);
			if(!dataObject.isEmpty())
			{
				Iterator rowsIterator = dataObject.getRows("SSPAuthConfigVsPolicies");
				while(rowsIterator.hasNext())
				{
					Row row = (Row) rowsIterator.next();
					resultArray.put((Object)row.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getPoliciesForConfig : Exception - ", e);
		}
		return resultArray;
	}
	
	public static void removeAuthConfiguration(Long policyID) throws Exception
	{
		try
		{
			final Long policyId = policyID;
			String tableName="";
			String columnName="CONFIG_ID";
			HashMap<Long,String> authConfigurations = new HashMap<Long, String>()
			{
				{
					// The local user policy only has its Duo and custom TOTP configurations
					// checked.
					if(!PolicyHandler.isLocalUserPolicyID(policyId))
					{
						put(MFAConfigurationHandler.RADIUS_VERIFICATION_ID, "SSPRadiusConfiguration");
						// RADIUS and Azure NPS share one configuration table.
						put(MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID, "SSPRadiusConfiguration");
						put(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, "ADSIAMIDPAuthConfig");
						put(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, "SSPYubikeyConfiguration");
						put(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, "SSPFIDOConfiguration");

					}
					put(MFAConfigurationHandler.DUO_VERIFICATION_ID, "SSPDuoConfiguration");
					put(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, "SSPCustomTOTPConfiguration");
				}
			};
			for(Long authId:authConfigurations.keySet())
			{
				// The SAML configuration table is keyed by AUTH_CONFIG_ID rather than CONFIG_ID.
				if(authId.equals(SAML_IDP_VERIFICATION_ID))
				{
					columnName="AUTH_CONFIG_ID";
				}
				else
				{
					columnName="CONFIG_ID";
				}
				tableName=authConfigurations.get(authId);
				Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0));

				DataObject dataObj = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", criteria);
				if(!dataObj.isEmpty())
				{
					Row row = dataObj.getFirstRow("SSPAuthConfigVsPolicies");
					Long configId = (Long) row.get("CONFIG_ID");
					Criteria policyCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, 0);
					policyCriteria = policyCriteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0));
 					
					DataObject dataObjPolicyCount = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", policyCriteria);
					// the configuration is deleted only when this policy is its last user
					if(dataObjPolicyCount.size("SSPAuthConfigVsPolicies")==1)
					{
						// Only the configuration row is deleted; this policy's mapping row in
						// SSPAuthConfigVsPolicies is left in place.
						DBUtil.delete(tableName, columnName, configId, 0);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error While deleting the unnecessary configurations...");
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: removeAuthConfiguration : Exception - ", e);
		}
	}
	public static void removeAuthConfiguration(Long configId,Long authId) throws Exception
	{
		JSONObject authenticatorDetail = getAuthenticatorDetails().getJSONObject(Long.toString(authId));
		// The authenticator is built by reflection from AUTHENTICATOR_CLASS and must have a public
		// no-argument constructor. An unknown authId or a missing class name makes this throw, and
		// the exception reaches the caller.
		MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface) Class.forName(authenticatorDetail.optString("AUTHENTICATOR_CLASS", null)).getConstructor().newInstance();
		mfaObject.removeConfiguration(configId, authId);
		// Runs after the removal so that policies left without a mapping are given another
		// configuration of the same authenticator, where one exists.
		assignUnMappedPolicies();
	}
	
	public static Long getConfigId(Long authId,Long policyId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, 0);
			Criteria authCriteria= new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0);
			DataObject dataObject = DBUtil.getPersistence().get("SSPAuthConfigVsPolicies", criteria.and(authCriteria));
			// fall back to a configuration of any policy other than the technician and local user policies
			if(dataObject.isEmpty() && !(policyId.equals(PolicyHandler.getTechnicianPolicyID())|| PolicyHandler.isLocalUserPolicyID(policyId)) )
			{
				// The fallback takes the first mapping of this authenticator held by any other
				// policy.
				Criteria cri = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), new String[] {PolicyHandler.getTechnicianPolicyID().toString(),PolicyHandler.getLocalUserPolicyID().toString()}, 9);
				dataObject = DBUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria.and(cri));
				dataObject.sortRows("SSPAuthConfigVsPolicies",new SortColumn[] {new SortColumn(Column.getColumn("SSPAuthConfigVsPolicies","AUTH_ID"), true)});	
			}
			// Returns null when no mapping is found or when the lookup fails.
			if(dataObject.isEmpty())
			{
				return null;
			}
			return (Long) dataObject.getFirstRow("SSPAuthConfigVsPolicies").get("CONFIG_ID");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getConfigId : Exception - ", e);
		}
		return null;
		
	}
	
	/**
	 * Returns an empty list when the authenticator has no mappings or the lookup fails.
	 */
	public static List<Long> getAllAssignedPolicies(Long authID)
	{
		List<Long> policies = new ArrayList<Long>();
		try
		{
			Criteria authCriteria= new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("SSPAuthConfigVsPolicies");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					policies.add((Long)row.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getAllAssignedPolicies : Exception - ", e);
		}
		return policies;
	}
	
	/**
	 * Returns an empty list when the configuration has no mappings or the lookup fails.
	 */
	public static List<Long> getAllAssignedPoliciesForConfig(Long configId)
	{
		List<Long> policies = new ArrayList<Long>();
		try
		{
			Criteria authCriteria= new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("SSPAuthConfigVsPolicies");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					policies.add((Long)row.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getAllAssignedPoliciesForConfig : Exception - ", e);
		}
		return policies;
	}
	
	public static void assignUnMappedPolicies() throws DataAccessException
	{
		// Every authenticator that can be mapped through SSPAuthConfigVsPolicies is checked.
		Long[] authIds = {DUO_VERIFICATION_ID, RADIUS_VERIFICATION_ID, SAML_IDP_VERIFICATION_ID,YUBIKEY_AUTH_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID,AZURE_NPS_MFA_VERIFICATION_ID,FIDO_AUTH_VERIFICATION_ID, AUTHENTICATOR_VERIFICATION_ID, MS_AUTH_VERIFICATION_ID, ZOHO_ONE_AUTH_VERIFICATION_ID, RSA_VERIFICATION_ID};
		List<Long> policyIds = PolicyHandler.getAllPolicyIds();
		if(!policyIds.isEmpty())
		{
			Long localUserPolicyId = PolicyHandler.getLocalUserPolicyID();
			for (Long authId : authIds) 
			{
				List<Long> configuredPolicies =getAllAssignedPolicies(authId);
				Long technicianPolicyId = PolicyHandler.getTechnicianPolicyID();
				for(Long policyId:policyIds) 
				{
				
					// TOTP methods are never auto-assigned to the technician or local user policy.
					// Policies that already have a mapping for this authenticator are skipped, so
					// repeated runs add no duplicates.
					if((!(Arrays.asList(TOTP_BASED_MFA_METHODS).contains(authId) && (policyId.equals(technicianPolicyId) || policyId.equals(localUserPolicyId) ))) && !configuredPolicies.contains(policyId) )
					{
						Long configId = getConfigId(authId, policyId);
						Long technicianConfigId = getConfigId(authId, technicianPolicyId);
						Long localUserConfigId = getConfigId(authId, localUserPolicyId);

						// For TOTP methods, a fallback configuration shared by both the technician
						// and local user policies is not reused. Another configuration mapped to
						// some other policy is looked up instead, and if there is none the policy
						// stays unmapped.
						if(Arrays.asList(TOTP_BASED_MFA_METHODS).contains(authId) && !(policyId.equals(technicianPolicyId)) && technicianConfigId!= null && configId!=null && configId.equals(technicianConfigId) && !(policyId.equals(localUserPolicyId)) && localUserConfigId!=null && configId.equals(localUserConfigId))
						{
							Long resultConfigId = (Long) DBUtil.getColumnValue("SSPAuthConfigVsPolicies", "CONFIG_ID", (new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0)).and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), technicianPolicyId, 1)).and((new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), localUserPolicyId, 1))));
							configId = resultConfigId!=null?resultConfigId:null;
						}
						if(configId != null)
						{
							setAuthConfigVsPolicyMapping(authId, policyId, configId);
							addIdentityDetail(policyId, authId);
							// The mapping, the identity detail and the enabled flag are written
							// together, so the method is usable as soon as it is mapped.
							setAuthDetails(policyId, authId, true , null);
						}
					}
				}
			
			}
		}
	}	
}
