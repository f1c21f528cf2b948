package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigurationHandler
{
    private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());

    public static final Long AD_SQA_VERIFICATION_ID = 12L;
    public static final Long CUSTOM_TOTP_AUTH_VERIFICATION_ID = 18L;
    public static final Long FIDO_AUTH_VERIFICATION_ID = 20L;
    
    /**
     * Builds the authenticator list for a policy from the given settings table. It returns enabled
     * rows first, then, unless getOnlyEnabled, the remaining configured ids as disabled entries.
     */
    public static JSONArray getIdentityDetails(Long policyId, JSONObject requestObject, boolean checkNonSup,String tableName, boolean getOnlyEnabled)
    {
        JSONArray identDetails = new JSONArray();
        Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
        try 
        {
            List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
            List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");
            Boolean isNativeApp =  requestObject.optBoolean("IS_NATIVE_APP") && !requestObject.optBoolean("SKIP_NATIVE_CHECK");
            List<String> nonSupList = CommonUtil.jsonArrayToArrayList(requestObject.optJSONArray("NON_SUPPORTED_LIST"));
            /*
             * # As these authenticators are not supported in mobile enroll
             * # If it is enabled, then the authenticator should be marked as mandatory directly
             */
            List<Long> unsupportedMobileEnrollMethods = new ArrayList<>(Arrays.asList(UNSUPPORTED_MOBILE_ENROLL_METHODS));
            /*
             * # The configured hardware token is treated like the mobile-unsupported authenticators
             * # (it will be marked as mandatory when enabled)
             */
            Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
            if(isHardwareToken)
            {
            	// The list is a copy because Arrays.asList is fixed-size and would throw on add.
            	unsupportedMobileEnrollMethods.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(tableName, "AUTHENTICATOR_ID"), (Object[])enabledAuths.toArray(), QueryConstants.IN));
            
            selectQuery.setCriteria(cri);
            List<SortColumn> sortColumn = new ArrayList<SortColumn>();
            // Mandatory rows come first, then ascending PRIORITY, and the output array keeps that
            // order.
            sortColumn.add(new SortColumn(tableName, "IS_MANDATORY", false));
            sortColumn.add(new SortColumn(tableName, "PRIORITY", true));
            selectQuery.addSortColumns(sortColumn);
            
            selectQuery.addSelectColumn(Column.getColumn(tableName, "AUTHENTICATOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "PRIORITY"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "IS_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "IS_MANDATORY"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "POLICY_ID"));
            DataObject dataObj = DBUtil.getPersistence().get(selectQuery);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows(tableName);
                while (it.hasNext())
                {
                    JSONObject json = new JSONObject();
                    Row r = (Row) it.next();
                    // A null IS_ENABLED fails unboxing and ends the whole method through the
                    // catch.
                    if((Boolean)r.get("IS_ENABLED")){
                    	Long verificationId = (Long) r.get("AUTHENTICATOR_ID");
                    	json.put("AUTHENTICATOR_ID", verificationId);
						json.put("PRIORITY", r.get("PRIORITY"));
						json.put("IS_ENABLED", r.get("IS_ENABLED"));
						// Mandatory only when all three hold: the id is in
						// unsupportedMobileEnrollMethods or mandatoryAuths; the id is not in
						// NON_SUPPORTED_LIST (checked only when checkNonSup); and the stored
						// IS_MANDATORY is true. Being in the unsupported list alone never makes it
						// mandatory.
						json.put("IS_MANDATORY", (
								(unsupportedMobileEnrollMethods.contains(verificationId) || mandatoryAuths
								.contains(verificationId)) && (!checkNonSup
								|| nonSupList == null || !nonSupList
								.contains(verificationId.toString())) && 
								(Boolean) r.get("IS_MANDATORY")) ? true : false);
                    	// A skipped row stays in enabledAuths. FIDO is skipped again below, but a
                    	// skipped AD security question id comes back as a disabled entry when
                    	// getOnlyEnabled is false.
                    	if((verificationId.equals(FIDO_AUTH_VERIFICATION_ID) && tableName.equalsIgnoreCase("SSPWinTFAVerificationsSettings")) 
                    			|| (isNativeApp && verificationId.equals(AD_SQA_VERIFICATION_ID) && !requestObject.optBoolean("IS_NATIVE_ADSQA_SUPPORT")))
							{
								continue;
							}
                    	identDetails.put(json);
                    	// Only rows that are enabled and not skipped get removed here, so what is
                    	// left in enabledAuths afterwards has no usable enabled row.
                    	// verificationId is a Long, so this calls remove(Object), not remove(int
                    	// index).
                    	enabledAuths.remove(verificationId);
                    }
                }
            }
            // Leftover ids are appended after the database rows, with IS_ENABLED and IS_MANDATORY
            // false and no PRIORITY.
            if(!getOnlyEnabled && enabledAuths.size() > 0)
        	{
				for (Long authId : enabledAuths) 
				{
					if(authId.equals(FIDO_AUTH_VERIFICATION_ID) && tableName.equalsIgnoreCase("SSPWinTFAVerificationsSettings")){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("AUTHENTICATOR_ID", authId);
					json.put("IS_ENABLED", false);
					json.put("IS_MANDATORY", false);
					identDetails.put(json);
				}
        	}
        }
        catch (Exception e)
        {
            // Failures are only logged, so the caller gets whatever entries were collected so far,
            // possibly none.
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getIdentityDetails : Exception - ", e);
        }
        return identDetails;
    }
    
    /**
     * Same result as the table overload, but reads SSPMFASettings restricted to one module and
     * endpoint by name.
     */
    public static JSONArray getIdentityDetails(Long policyId, JSONObject requestObject, boolean checkNonSup, String moduleName, String endpointName,boolean getOnlyEnabled)
    {
        JSONArray identDetails = new JSONArray();
        Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
        try 
        {
            List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
            List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");
            Boolean isNativeApp =  requestObject.optBoolean("IS_NATIVE_APP") && !requestObject.optBoolean("SKIP_NATIVE_CHECK");
            List<String> nonSupList = CommonUtil.jsonArrayToArrayList(requestObject.optJSONArray("NON_SUPPORTED_LIST"));
            /*
             * # As these authenticators are not supported in mobile enroll
             * # If it is enabled, then the authenticator should be marked as mandatory directly
             */
            List<Long> unsupportedMobileEnrollMethods = new ArrayList<>(Arrays.asList(UNSUPPORTED_MOBILE_ENROLL_METHODS));
            /*
             * # The configured hardware token is treated like the mobile-unsupported authenticators
             * # (it will be marked as mandatory when enabled)
             */
            Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
            if(isHardwareToken)
            {
            	unsupportedMobileEnrollMethods.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPMFASettings"));
            // Inner joins: settings rows whose module or endpoint has no match are left out.
            Join join1 = new Join(Table.getTable("SSPMFASettings"), Table.getTable("SSPMFAEndpointModule"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN);
            Join join2 = new Join(Table.getTable("SSPMFAEndpointModule"), Table.getTable("SSPMFAEndpoint"), new String[]{"ENDPOINT_ID"}, new String[]{"ENDPOINT_ID"}, Join.INNER_JOIN);

            Criteria mfaModuleIdCrit = new Criteria(Column.getColumn("SSPMFAEndpoint", "ENDPOINT_NAME"), endpointName, QueryConstants.EQUAL);
            mfaModuleIdCrit = mfaModuleIdCrit.and(new Criteria(Column.getColumn("SSPMFAEndpointModule", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
            
            Criteria cri = new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), (Object[])enabledAuths.toArray(), QueryConstants.IN));
            
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.setCriteria(mfaModuleIdCrit.and(cri));//Module and endpoint filter applied through the joins.
            List<SortColumn> sortColumn = new ArrayList<SortColumn>();
            sortColumn.add(new SortColumn("SSPMFASettings", "IS_MANDATORY", false));
            sortColumn.add(new SortColumn("SSPMFASettings", "PRIORITY", true));
            selectQuery.addSortColumns(sortColumn);
            
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "PRIORITY"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "IS_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "IS_MANDATORY"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "POLICY_ID"));
            DataObject dataObj = DBUtil.getPersistence().get(selectQuery);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("SSPMFASettings");
                while (it.hasNext())
                {
                    JSONObject json = new JSONObject();
                    Row r = (Row) it.next();
                    if((Boolean)r.get("IS_ENABLED")){
                    	Long verificationId = (Long) r.get("AUTHENTICATOR_ID");
                    	json.put("AUTHENTICATOR_ID", verificationId);
						json.put("PRIORITY", r.get("PRIORITY"));
						json.put("IS_ENABLED", r.get("IS_ENABLED"));
						json.put("IS_MANDATORY", (
								(unsupportedMobileEnrollMethods.contains(verificationId) || mandatoryAuths
								.contains(verificationId)) && (!checkNonSup
								|| nonSupList == null || !nonSupList
								.contains(verificationId.toString())) && 
								(Boolean) r.get("IS_MANDATORY")) ? true : false);
                    	// FIDO is left out for the MACHINE endpoint in the LOGON module, compared
                    	// case-insensitively.
                    	if((verificationId.equals(FIDO_AUTH_VERIFICATION_ID) && endpointName.equalsIgnoreCase("MACHINE") && moduleName.equalsIgnoreCase("LOGON")) 
                    			|| (isNativeApp && verificationId.equals(AD_SQA_VERIFICATION_ID) && !requestObject.optBoolean("IS_NATIVE_ADSQA_SUPPORT")))
							{
								continue;
							}
                    	identDetails.put(json);
                    	enabledAuths.remove(verificationId);
                    }
                }
            }
            if(!getOnlyEnabled && enabledAuths.size() > 0) 
            {
				for (Long authId : enabledAuths) 
				{
					if(authId.equals(FIDO_AUTH_VERIFICATION_ID) && endpointName.equalsIgnoreCase("MACHINE") && moduleName.equalsIgnoreCase("LOGON")){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("AUTHENTICATOR_ID", authId);
					json.put("IS_ENABLED", false);
					json.put("IS_MANDATORY", false);
					identDetails.put(json);
				}
			}
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getIdentityDetails : Exception - ", e);
        }
        return identDetails;
    }
    
    /**
     * Returns the AUTHENTICATOR_ID values of the given candidates that are enabled, and mandatory
     * too if asked. On any failure it returns an empty list.
     */
    public static List getEnabledAuthIdList(Long policyId, String moduleName, String endpointName, List enabledAuths, Boolean isMandatory)
    {
        List enabledList = new ArrayList();
        // A moduleName equal to "SSPEnrollmentSettings", in any case, selects the enrollment
        // table. That table is not filtered by module.
        Boolean isEnrollmentTable =moduleName.equalsIgnoreCase("SSPEnrollmentSettings");
        String tableName = isEnrollmentTable ? "SSPEnrollmentSettings" : "SSPMFASettings";
        try
        {
            Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(tableName, "AUTHENTICATOR_ID"), (Object[])enabledAuths.toArray(), QueryConstants.IN));
            cri = cri.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true, QueryConstants.EQUAL));
            if(!isEnrollmentTable)
            {
            	cri = cri.and(new Criteria(Column.getColumn(tableName, "MODULE_ID"), MFAUtil.getMFAAccessModuleId(moduleName, endpointName), QueryConstants.EQUAL));
            }
            // A null isMandatory fails unboxing and yields an empty list through the catch.
            if(isMandatory)
            {
            	cri = cri.and(new Criteria(Column.getColumn(tableName, "IS_MANDATORY"), true, QueryConstants.EQUAL));
            }
            enabledList = DBUtil.getColumnValues(tableName, "AUTHENTICATOR_ID", cri);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getEnabledAuthIdList : Exception - ", e);
        }
        return enabledList;
    }
    
    /**
     * Throws on the first id that is unlicensed or not among enabledAuths; the license check runs
     * first.
     */
    public static void checkAuthenticatorAllowed(Long policyId,JSONArray authIds,List enabledAuths)throws Exception
    {
    	for(int i = 0; i < authIds.length(); i++)
		{
    		// A non-numeric entry reads as 0.
    		Long authId = authIds.optLong(i);
    		if(!LicenseComponentUtil.isAuthenticatorLicensed(authId,policyId))
    		{
				throw new ADSSPException("adssp.configuration.mfa.authenticators_enabled_required_professional_license");
			}
    		// The comparison uses a Long, so enabledAuths must hold Long values to match.
    		if(!enabledAuths.contains(authId))
			{
				throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
			}
		}
    }
    
    /**
     * Enables and marks mandatory every listed authenticator of the policy. Unlisted rows lose
     * IS_MANDATORY only when update is false; IS_ENABLED is never cleared here.
     */
    public static void setMandatory(Long policyId,JSONArray authIds,String tableName,boolean update)
    {
    	try{
    		Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
    		DataObject dataObject = CommonUtil.getPersistence().get(tableName, cri);
    		Iterator iterator = dataObject.getRows(tableName);
    		List authList = CommonUtil.jsonArrayToArrayList(authIds);
    		while(iterator.hasNext())
    		{
    		   Row row = (Row)iterator.next();
    		   // Matched as Integer, so authIds entries must come back from jsonArrayToArrayList
    		   // as Integer to count.
    		   boolean addMandatory = authList.contains(Integer.parseInt(row.get("AUTHENTICATOR_ID").toString()));
    		   if(addMandatory)
    		   {
    			   row.set("IS_ENABLED",addMandatory);
    		   }
    		   if(!update || addMandatory)
    		   {
    			   row.set("IS_MANDATORY",addMandatory);
    		   }
    		   dataObject.updateRow(row);
    	   }
    		CommonUtil.getPersistence().update(dataObject);
    	}
    	catch(Exception ex) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: setMandatory : Exception - ", ex);
        }
    }
    
    /**
     * Updates the enrollment row of one authenticator; a null flag leaves that column unchanged.
     */
    public static void setAuthDetails(Long policyId,Long authId, Boolean isEnabled, Boolean isMandatory)
    {
    	try{
    		Criteria cri = new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
    		cri = cri.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), authId, QueryConstants.EQUAL));
    		DataObject dataObject = CommonUtil.getPersistence().get("SSPEnrollmentSettings", cri);
    		Iterator iterator = dataObject.getRows("SSPEnrollmentSettings");
    		while(iterator.hasNext())
    		{
    		   Row row = (Row)iterator.next();
    		   if(isMandatory != null)
    		   {
    			   row.set("IS_MANDATORY",isMandatory);
    		   }
    		   if(isEnabled != null)
    		   {
    			   row.set("IS_ENABLED",isEnabled);
    		   }
    		   dataObject.updateRow(row);
    	   }
    		CommonUtil.getPersistence().update(dataObject);
    	}
    	catch(Exception ex) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: setAuthDetails : Exception - ", ex);
        }
    }

	/**
	 * Replaces all SSPMFASettings rows of this policy and module with one row per key of json,
	 * each key being an authenticator id.
	 */
	public static void setIdentityDetails(Long policyId, JSONObject json, String moduleName,String endpointName) throws Exception
	{
		// Reject enabling any authenticator that the license does not cover
		Iterator iterator = json.keys();
		while(iterator.hasNext())
		{
			String identityId = (String) iterator.next();
			JSONObject jsonObject = json.getJSONObject(identityId);
			// A non-numeric key throws here, before anything is deleted.
			Long verificationId = Long.parseLong(identityId);
			// License errors are thrown to the caller ahead of the try, so a rejected request
			// leaves existing rows untouched.
			if(jsonObject.optBoolean("IS_ENABLED") && !LicenseComponentUtil.isAuthenticatorLicensed(verificationId, policyId)){
				throw new ADSSPException("adssp.configuration.mfa.authenticators_enabled_required_professional_license");
			}
		}
		
		try
		{
        	int moduleId = MFAUtil.getMFAAccessModuleId(moduleName, endpointName);
        	Criteria cri = new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
        	cri = cri.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
	    	// Rows for ids missing from json are removed and not recreated.
	    	CommonUtil.getPersistence().delete(cri);
	    	DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
	    	iterator = json.keys();
	    	while(iterator.hasNext())
	    	{
	    		String identityId = (String) iterator.next();
	    		JSONObject jsonObject = json.getJSONObject(identityId);
	    		Row row = new Row("SSPMFASettings");
	    		row.set("MODULE_ID", moduleId);
	    		row.set("POLICY_ID", policyId);
	    		row.set("AUTHENTICATOR_ID", identityId);
	    		// PRIORITY is required; a missing value throws inside the try after the delete and
	    		// is only logged.
	    		row.set("PRIORITY", jsonObject.getLong("PRIORITY"));
	    		row.set("IS_ENABLED", jsonObject.optBoolean("IS_ENABLED"));
	    		row.set("IS_MANDATORY", jsonObject.optBoolean("IS_MANDATORY"));
	    		dataObject.addRow(row);
	    	}
	    	CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: setIdentityDetails : Exception - ", ex);
        }
	}
    
}
