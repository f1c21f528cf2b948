/*
 * Stores and reads per-policy module settings as a bit mask, one bit per flag, in a table that
 * links a policy to a module. A module name is resolved to its id, the module's flags and their
 * bit values are read through a left join of three tables, and each flag's position is found from
 * its power-of-two bit value. Reads turn the stored mask into a flag-name-to-"0"/"1" map; writes
 * rebuild the mask from such a map plus the old mask and then update or insert the row. Other
 * helpers pack and unpack a hide-captcha mask, read the verification code length and check a
 * backup-code setting for a domain. Every method catches its own exceptions, prints them and
 * returns a fallback value.
 */
package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAAdvancedConfigHandler {
	
	
	/**
	 * Names of the three tables: the policy-to-module link, which holds the stored mask, the
	 * module flag definitions and the modules.
	 */
	public static final String SSPPCPOLICYVSMODULES = "SSPPCPOLICYVSMODULES";
	public static final String SSPPCMODULEFLAGS = "SSPPCMODULEFLAGS";
	public static final String SSPPCMODULES = "SSPPCMODULES";
	
	/**
	 * Column names; FLAG_BIT_VAL is one flag's bit value, while FLAG_BIT_VALS is the combined mask
	 * stored for a policy and module.
	 */
	public static final String FLAG_BIT_VAL = "FLAG_BIT_VAL";
	public static final String FLAG_NAME = "FLAG_NAME";
	public static final String PC_MODULE_ID = "PC_MODULE_ID";
	public static final String PC_MODULE_NAME = "PC_MODULE_NAME";
	public static final String POLICY_ID = "POLICY_ID";
	public static final String FLAG_BIT_VALS = "FLAG_BIT_VALS";
	public static final String IS_ENABLED = "IS_ENABLED";
	
	public static final String VERIFICATION_CODE = "VERIFICATION_CODE";
	public static final String ENROLLMENT = "ENROLLMENT";
	public static final String ID_VERIFICATIONS = "ID_VERIFICATIONS";
	public static final String MFA_VERIFICATIONS = "MFA_VERIFICATIONS";
	
	public static final Long SSPPC_VERFICATION_CODE_MODULE_ID = 1L;
	
	public static final Long SSPPC_TECHNICIAN_FLAG_BIT_VALUE = 24L;
	
	
	
	/**
	 * flagPos counts from 0 at the lowest bit. For example, bitValue 24 (binary 11000) gives "1"
	 * at position 3, because (24 >> 3) & 1 = 1, and "0" at position 2, because (24 >> 2) & 1 = 0.
	 */
	public static String getBitValue (long flagPos, long bitValue)  { 
	  
        //flagPos is Actual Position - 1  
        
        if (((bitValue >> (int)flagPos) & 1) == 0)  
            return "0"; 
        return "1";
    }
	
	/**
	 * Order matters: the old mask has to be read before the new one is built, because flags that
	 * are absent from moduleData keep their old bit. For example, with flags of bit values 1, 2
	 * and 4, an old mask of 5 and moduleData holding only the flag for value 2 set to "1", the
	 * result is 1|2|4 = 7. Bits that do not belong to any flag listed for the module are dropped.
	 */
	public static void setModuleValues(Long policyId,JSONObject moduleData,String moduleName){
		
		try{
			Long moduleId=getModuleId(moduleName);
			long bitVal = 0;
			
			JSONArray flagNames = getModuleFlagNames(moduleId,policyId);
			//Previously stored bit value of the module, 0 if none is stored
			Long prevValue = getModuleBitValue(moduleId,policyId);
			
			for (int j = 0; j < flagNames.length(); j++) {
	        	JSONObject flag = flagNames.getJSONObject(j);
	        	
	        	String flagName=flag.optString(FLAG_NAME,null);
				Long flagBitVal=flag.getLong(FLAG_BIT_VAL);
				long flagPos = getFlagPos(flagBitVal);
			
				boolean flagStatus;
				
				/*
				 * If module data has the flag config (either 1 or 0), then take that as new flag value.
				 * Otherwise take old value from prevValue variable.
				 */
				if(moduleData.has(flagName)) {
					// Any value other than the string "1" clears the flag.
					flagStatus = moduleData.optString(flagName,null).equals("1");					
				}else {
					flagStatus = getBitValue(flagPos,prevValue).equals("1");
				}
				
				if(flagStatus){
					// The new mask starts at 0, so only flags that are found to be on end up set.
					bitVal = bitVal | (1<<flagPos);
				}
			}
					
			// A missing link row is inserted here, and an existing one is overwritten.
			setModule(moduleId,policyId,bitVal);
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * The test number & -number keeps only the lowest set bit, so it equals the number only when a
	 * single bit is set. For example, 8 & -8 = 8, but 6 & -6 = 2.
	 */
	private static boolean isPowerOfTwo(long number)
    {
		
        // 0 is treated as a power of 2 here (its flag position is 0)
        if (number == 0)
            return true;
       
        
        if ((number & (-number)) == number){
        	return true;
        }
        
        // All negative numbers are not power of 2.
        if (number < 0)
            return false;
        
        return false;
    }
	
	/**
	 * The position is the binary length minus 1. For example, 8 is "1000", so its position is 3,
	 * and 0 is "0", so its position is 0. A value that is not a power of two also falls back to
	 * position 0.
	 */
	public static long getFlagPos(long flagBitVal) {
		if(isPowerOfTwo(flagBitVal)){
			
			return Long.toBinaryString(flagBitVal).length() - 1;
		}
		
		return 0;
	}
	
	
	/**
	 * The query filters the link table by policy and module and left-joins the module and flag
	 * tables. Only the rows taken from the flag table are turned into {FLAG_BIT_VAL, FLAG_NAME}
	 * objects. If nothing matches or an exception occurs, the result is an empty array.
	 */
	public static JSONArray getModuleFlagNames(Long moduleId,Long policyId) 
    {
		JSONArray flagList=new JSONArray();
		
        try 
        {
        	
        	ArrayList tablesList = new ArrayList();
            tablesList.add(SSPPCPOLICYVSMODULES);
            tablesList.add(SSPPCMODULES);
            tablesList.add(SSPPCMODULEFLAGS);
            
            boolean[] isLeftJoins = new boolean[tablesList.size()];
 
            Arrays.fill(isLeftJoins, true);
            
            
            // The same policy-and-module filter is repeated in getModuleBitValue and setModule, so
            // all three methods address the same link row.
            Criteria c = new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, POLICY_ID), policyId, 0);
                     
            c= c.and( new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, PC_MODULE_ID),moduleId, 0));
            
           
        	SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);
        	
        	JSONObject flag=new JSONObject();
        	JSONArray moduleFlags=new JSONArray();
        	if(!dataobject.isEmpty()){
        		
        		for (Iterator it = (Iterator) dataobject.getRows(SSPPCMODULEFLAGS); it.hasNext();) {
        			flag=new JSONObject();
            		Row r = (Row) it.next();
            		flag.put(FLAG_BIT_VAL, (Object)r.get(FLAG_BIT_VAL));
            		flag.put(FLAG_NAME, (Object)r.get(FLAG_NAME));
            		flagList.put(flag);
            	}
            	
        	}
            
        	
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        
        return flagList;
    }
	
	/**
	 * Returns the stored mask of the first matching link row. It returns 0 when there is no row,
	 * and also when an exception is caught, including a null column value failing to unbox.
	 */
	public static long getModuleBitValue(long moduleId,Long policyId) 
    {
        try 
        {
           
        		Criteria c = new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, POLICY_ID), policyId, 0);
                c= c.and( new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, PC_MODULE_ID),moduleId, 0));
                DataObject dataobject = CommonUtil.getPersistence().get(SSPPCPOLICYVSMODULES, c);
            	if(dataobject.isEmpty()) {
            		return 0;
            	}
            	Iterator it = (Iterator) dataobject.getRows(SSPPCPOLICYVSMODULES);
            	if(it.hasNext()) {
            		Row r = (Row) it.next();
            		return (Long)r.get(FLAG_BIT_VALS);
            	}
            	
            	
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return 0;
    }
	
	/**
	 * Returns the id of the first module with this name, or 0 when there is none or on error.
	 * Callers then go on to query with module id 0.
	 */
	public static Long getModuleId(String moduleName){
		
		try{
			
            Criteria c = new Criteria(Column.getColumn(SSPPCMODULES, PC_MODULE_NAME), moduleName,0);
                      
        	DataObject dataobject = CommonUtil.getPersistence().get(SSPPCMODULES, c);
        	
        	if(!dataobject.isEmpty()){
        		
        		Row r = (Row) dataobject.getFirstRow(SSPPCMODULES);
        		return (Long)r.get(PC_MODULE_ID);
            	
        	}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return 0l;
		
		
	}
	
	/**
	 * Builds the read-side counterpart of setModuleValues: each flag name of the module maps to
	 * "1" or "0", taken from the stored mask at that flag's position. With no stored row, every
	 * flag reads "0".
	 */
	public static JSONObject getModuleFlagValues(Long policyId,String moduleName) 
    {
        JSONObject moduleValues=new JSONObject();
        try 
        {
        	
        	Long moduleId=getModuleId(moduleName);
        	
        	JSONArray flagNames = getModuleFlagNames(moduleId,policyId);
			
			Long bitValue=new Long(getModuleBitValue(moduleId,policyId));
            
			for (int j = 0; j < flagNames.length(); j++) {
	        	JSONObject flag = flagNames.getJSONObject(j);
	        	
	        	String flagName=flag.optString(FLAG_NAME,null);
				Long flagBitVal=flag.getLong(FLAG_BIT_VAL);
				Long flagPos=MFAAdvancedConfigHandler.getFlagPos(flagBitVal);
			
				       	
				moduleValues.put(flagName,MFAAdvancedConfigHandler.getBitValue(flagPos,bitValue));
            	
			}
        }
        catch(Exception ex) {
			ex.printStackTrace();
		}
        
        return moduleValues;
    }
	
/**
 * Updates the link row when one already exists for this policy and module; otherwise it builds a
 * new data object and inserts a fresh row with the mask.
 */
public static void setModule(Long moduleId, Long policyId, Long bitVals) 
{
    try 
    {
        try 
        {
        	
        		Criteria c = new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, POLICY_ID), policyId, 0);
                c= c.and( new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, PC_MODULE_ID),moduleId, 0));
                
                DataObject dataobject = CommonUtil.getPersistence().get(SSPPCPOLICYVSMODULES, c);
                
            	if(!dataobject.isEmpty())
            	{
            		Row r=new Row(SSPPCPOLICYVSMODULES);
                	r.set(POLICY_ID, policyId);
                	r.set(PC_MODULE_ID, moduleId);
                	r.set(FLAG_BIT_VALS, bitVals);
                    dataobject.updateRow(r);
                    CommonUtil.getPersistence().update(dataobject);
            	}
            	else
            	{
                    dataobject=CommonUtil.getPersistence().constructDataObject();
                	Row r=new Row(SSPPCPOLICYVSMODULES);
                	r.set(POLICY_ID, policyId);
                	r.set(PC_MODULE_ID, moduleId);
                	r.set(FLAG_BIT_VALS, bitVals);
                	dataobject.addRow(r);
                    CommonUtil.getPersistence().add(dataobject);
            	}
           
            	
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
}

/**
 * Falls back to 8 when the setting is null, empty, "-1" or not a number, since a parse failure is
 * caught and leaves the default in place.
 */
public static int getVerificationCodeLength(Long policyId) {
	String lenStr = MFAUtil.getRequiredPCValue(policyId, "VERIFICATION_CODE_LENGTH", "SSPSecurity");
	int vcLen = 8;
	try {
		if (lenStr != null && lenStr.length() > 0 && !lenStr.equals("-1")) {
			vcLen = Integer.parseInt(lenStr);
		}
	}catch(Exception ex) {
		ex.printStackTrace();
	}
	return vcLen;
}

/**
 * For each module returned by the query with a null criteria, this sums the bit values of the
 * flags marked IS_ENABLED and inserts one link row for this policy with that sum as its mask. It
 * inserts without checking for an existing row first.
 */
public static void addRows(long policyId) {
	try {
		Criteria c = null;
		DataObject dataobject = CommonUtil.getPersistence().get(SSPPCMODULES, c);
		
		for (Iterator it = (Iterator) dataobject.getRows(SSPPCMODULES); it.hasNext();) {			
    		Row r = (Row) it.next();
    		Long pcModuleId = (Long) r.get(PC_MODULE_ID);
    		
    		c = new Criteria(Column.getColumn(SSPPCMODULEFLAGS, PC_MODULE_ID), pcModuleId, 0);
			DataObject dObject = CommonUtil.getPersistence().get(SSPPCMODULEFLAGS, c);
			
			long flagBitVals = 0;
			
			for (Iterator it1 = (Iterator) dObject.getRows(SSPPCMODULEFLAGS); it1.hasNext(); ) {
				Row r1 = (Row) it1.next();
				
				boolean isDefault = (Boolean) r1.get(IS_ENABLED);
				
				if(isDefault) {
					Long flagBitVal = (Long) r1.get(FLAG_BIT_VAL);
					// Adding works like OR here only when each flag has its own bit. For example,
					// 1 + 4 = 5 = 1|4.
					flagBitVals += flagBitVal;
				}
			}
			
			DataObject dObject1 = CommonUtil.getPersistence().constructDataObject();
			Row r2 = new Row(SSPPCPOLICYVSMODULES);
			r2.set(POLICY_ID, policyId);
			r2.set(PC_MODULE_ID, pcModuleId);
			r2.set(FLAG_BIT_VALS, flagBitVals);
			dObject1.addRow(r2);
			CommonUtil.getPersistence().add(dObject1);
    	}
	}catch(Exception ex) {
		ex.printStackTrace();
	}
}

/**
 * Return Hide Captcha Enabled details 
 * @param currentBitValue
 * @return json array of hide captcha details placed by ORDER
 */
public static JSONArray getEnabledCaptchaDetails(Long currentBitValue)
{
	JSONArray hideCaptchaDetails = new JSONArray();
	try
	{
		JSONObject defaultCaptchaBitValues = MFAUtil.getDefaultCaptchaBitValues();
		Iterator<String> keys = defaultCaptchaBitValues.keys();
		
		while (keys.hasNext())
 		{
		    String key = keys.next();  
		    JSONObject captchaDetails = new JSONObject();
		    
		    // The ORDER values set in the cases below are not in the same sequence as the cases;
		    // for example, MICROSOFT_AUTHENTICATOR takes index 2.
		    switch (key) 
		    {
			    case "CHOOSE_VERIFICATION_PAGE" :
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_choose_recip_verifymd_pages");	
				    	captchaDetails.put("ORDER", 0);
				    	break;
			    	}
			    case "VC_AUTHENTICATOR_PAGE" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_verify_mobauth_pages");
				    	captchaDetails.put("ORDER", 1);
				    	break;
			    	}
			    case "SQA_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_security_que_page");
				    	captchaDetails.put("ORDER", 3);
				    	break;
			    	}
			    case "RSA_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_on_rsa_page");
				    	captchaDetails.put("ORDER", 4);
				    	break;
			    	}
			    case "RADIUS_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_on_radius_page");
				    	captchaDetails.put("ORDER", 5);
				    	break;
			    	}
			    case "TOTP_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_on_totp_page");
				    	captchaDetails.put("ORDER", 6);
				    	break;
			    	}
			    case "ADSQA_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.configuration.policies.policy_config.apc_security_cap_ad_security_que_page");
				    	captchaDetails.put("ORDER", 7);
				    	break;
			    	}
			    case "MICROSOFT_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_microsoft_auth_pages");
				    	captchaDetails.put("ORDER", 2);
				    	break;
			    	}
			    case "YUBIKEY_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_yubikey_auth_pages");
				    	captchaDetails.put("ORDER", 8);
				    	break;
			    	}
			    case "CUSTOM_TOTP_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_custom_totp_auth_pages");
				    	captchaDetails.put("ORDER", 9);
				    	break;
			    	}
			    case "ZOHO_ONE_AUTH_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_zoho_one_auth_pages");
				    	captchaDetails.put("ORDER", 11);
				    	break;
			    	}
			    case "BACKUP_CODE_VERIFICATION_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_backup_code_auth_page");
				    	captchaDetails.put("ORDER", 10);
				    	break;
			    	}
			    case "AZURE_NPS_MFA_AUTHENTICATOR" : 
			    	{
			    		captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_azure_nps_mfa_auth_page");
				    	captchaDetails.put("ORDER", 12);
				    	break;
			    	}
			    case "SMARTCARD_AUTHENTICATOR" :
			    {
			    	captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_smart_card_auth_page");
			    	captchaDetails.put("ORDER", 13);
			    	break;
			    }
			    default : break;
		    }
		    captchaDetails.put("HIDE_CAPTCHA_ENABLED", ((defaultCaptchaBitValues.getLong(key) & currentBitValue) != 0));
		    captchaDetails.put("KEY", key);
	    	// Each object is placed at its ORDER index rather than appended, so the array is
	    	// sorted by ORDER whatever order the keys come in. Indices with no key in between are
	    	// left as null entries.
	    	hideCaptchaDetails.put(captchaDetails.getInt("ORDER"), captchaDetails);
 		}
	
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return hideCaptchaDetails;
}

/**
 * This reverses getEnabledCaptchaDetails: it ORs together the default bit of every entry whose
 * HIDE_CAPTCHA_ENABLED is true. For example, entries with bits 1 and 4 enabled give 5.
 */
public static Long getEnabledCaptchaBitValue(JSONArray hideCaptchaDetails)
{
	Long hideCaptchaEnabledBitVal = 0l;
	try 
	{
		JSONObject defaultCaptchaBitValues = MFAUtil.getDefaultCaptchaBitValues();
		
		for(int i=0;i<hideCaptchaDetails.length();i++)
		{
			JSONObject captchaDetails = hideCaptchaDetails.getJSONObject(i);
			String key = captchaDetails.optString("KEY", null);
			
			if(captchaDetails.getBoolean("HIDE_CAPTCHA_ENABLED"))
			{
				hideCaptchaEnabledBitVal = hideCaptchaEnabledBitVal | defaultCaptchaBitValues.getLong(key);
			}
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return hideCaptchaEnabledBitVal;
}

/**
 * To check backup verification code enabled or not
 * @param domainName - domain name
 * @return isEnabled - True or False
 */

public static boolean isBackupVerificationCodeEnabled(String domainName)
{
	try
	{
		JSONArray policyArray = new JSONArray();
		if(CommonUtil.isADDomain(domainName))
		{
			policyArray = PolicyHandler.getDomainPolicyIDs(domainName);
		}
		
		Criteria crit = new Criteria(Column.getColumn("SSPSecurity", "BACKUP_VERIFICATION_CODE_ENABLED"),1,0);
		crit = crit.and(new Criteria(Column.getColumn("SSPSecurity", "POLICY_ID"), CommonUtil.isADSSPDomain(domainName) ? new Long[] {PolicyHandler.getTechnicianPolicyID()} : CommonUtil.isLocalUserDomain(domainName) ? new Long[] {PolicyHandler.getLocalUserPolicyID()} : CommonUtil.getArrayFromJSONArray(policyArray), 8));
		
		// Returns true only if at least one SSPSecurity row for the chosen policies has the backup
		// flag set to 1. An exception also yields false.
		if(!DBUtil.isRowExist("SSPSecurity", crit))
		{
			return false;
		}
		return true;
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return false;
}

}
