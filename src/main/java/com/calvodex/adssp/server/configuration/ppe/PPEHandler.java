/*
 * Configures and enforces password policy rules that are stored per policy in SSPPasswordPolicy,
 * with one row for each level name (Custom, Strong, Good, Weak, Too Short). The admin paths
 * validate and save rule values (isValidPPEValues, savePPEValues), custom rule texts and their
 * priorities (savePPECustomMessage), and dictionary files on disk. The read paths flatten level
 * rows into JSON keyed as COLUMN_Level, for the UI and for agents. A password check loads those
 * keys through getPasswordPolicy, counts character classes with setCNSCount, evaluates the first
 * forced level, and falls back to getRating for a 1 to 3 strength score; it can also query the
 * Have I Been Pwned range API. Password history keeps salted SHA-512 hashes in SSPUserCredentials,
 * capped at MAX_PASSWORDS entries per login.
 */
package com.calvodex.adssp.server.configuration.ppe;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.calvodex.ads.fw.agent.passwordmanager.PMHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.nativeapi.SelfServiceActionExecutor;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All methods are static and work on the database, the dictionary directory and the JSON objects
 * passed in. Only the constants and ruleNames are shared between calls.
 */
public class PPEHandler
{
	private static Logger logger = Logger.getLogger(PPEHandler.class.getName());
	/**
	 * Digest name passed to AuthUtil.getEncryptedPassword for history entries. isPHSatisfied and
	 * updatePasswordHistory must use the same value, or stored hashes stop matching.
	 */
	private static final String ENCRYPT_TYPE = "SHA-512";
	/**
	 * Cap on stored history entries per login. updatePasswordHistory deletes one entry once this
	 * many exist, and getPasswordPolicyDetails reports the value to the UI as PASS_HIS_MAX.
	 */
	public static final int MAX_PASSWORDS = 24;
	/**
	 * Name of the system parameter that holds the HIBP on/off flag, read by isHIBPEnabled and
	 * written by updateHIBPStatus.
	 */
	public static final String HIBP = "HIBP";
	/**
	 * FORCE_LEVEL value that isPwdPolicyEnabled(String) and getEnforcedInGinaPolicyCount look for.
	 * savePPEValues builds FORCE_LEVEL as the binary number WEB GINA MOB, so 7 is "111",
	 * enforcement on all three.
	 */
	private static final String PPE_FORCED_IN_GINA_FLAG = "7";
	/**
	 * Column that holds a level row's enforcement value; "0" means the level is enforced nowhere.
	 */
	public  static final String FORCE_LEVEL = "FORCE_LEVEL";
	/**
	 * Column that holds a bit mask of EnforceLoginPPEScenario values.
	 */
	public static final String	ENFORCE_LOGIN_PPE =	"ENFORCE_LOGIN_PPE";
	public static final String	SHOW_POLICY_REQUIREMENTS =	"SHOW_POLICY_REQUIREMENTS";
	public static final String 	PASSWORD_HISTORY = "PASSWORD_HISTORY";
	public static final String MACHINE_LOGIN_SCENARIO = "MACHINE_LOGIN";
	public static final String CHANGE_PWD_SCENARIO = "CHANGE_PWD";
	public static final String PWD_VERIFICATION_SCENARIO = "pwdVerificationScenario";
	public static final String PASSWORD_POLICY_TABLE = "SSPPasswordPolicy";
	public static final String PPE_PARAMS_TABLE = "SSPPpeParams";
	public static final String[] PPE_PARAMS_LDAP_KEYS = {"sAMAccountName","displayName"};
	/**
	 * PARAM_NAME under which SSPPpeParams rows list the LDAP attributes whose values
	 * pwdContainsName also compares with the password.
	 */
	public static final String PPE_PARAMS_NAME = "PPE_CONS_CHAR_RULE_LDAP_ATTRIBUTE";
	/**
	 * HIBP range endpoint. hibpCheck appends only the first five hex characters of the SHA-1 hash,
	 * so the full hash is never sent.
	 */
	private static final String HIBP_URL = "https://api.pwnedpasswords.com/range/";
	/**
	 * Canonical rule order, and index positions matter. getCustomMsgText pairs ruleNames[i] with
	 * ppeFailureMsgs[i]. The reduced list for older native apps is this list without its last
	 * entry, and reorderPriority relies on that when it indexes ruleNames up to the shorter
	 * length.
	 */
	public static String[] ruleNames = {"MIN_LEN","MAX_LEN","NO_OF_SPL_CHARS","START_WITH_ALPHA","UPPER_CASE","LOWER_CASE","NUMERAL_REQ","PALINDROME_REQ","PREVENT_REPEATED_CHARS","PREVENT_CHARS_FRM_NAME","EXCLUDED_WORDS","INCREMENTAL_PWD","DICTIONARY","UNICODE_CHARS","PASS_PHRASE_LENGTH","DISALLOW_DIGIT_AS_LAST_CHAR","REGEX"};
	
	/**
	 * Bits combined into ENFORCE_LOGIN_PPE; each login channel adds its own value, so 9 = 1 + 8
	 * means web portal and mobile site. isForceCpEnabledForUsageScenario tests one bit through
	 * AND_OPERATOR, and isValidPPEValues clears bits that the licence or settings do not allow.
	 */
	public enum EnforceLoginPPEScenario{
		WEB_PORTAL_LOGIN(1), 
		MOBILE_APP_LOGIN(2),
		MACHINE_LOGIN(4),
		MOBILE_SITE_LOGIN(8);
		
		private final int loginBitValue;
		
		EnforceLoginPPEScenario(int loginBitValue) { 
			this.loginBitValue = loginBitValue; 
		}
		
		public int getBitValue() { 
			return loginBitValue;
		}
	}
	
	/**
	 * Flattens every level row of the policy into pwdpolicyData as COLUMN_LevelName, for example
	 * MIN_LEN_Custom, while POLICY_ID is stored once without a suffix. Null columns become empty
	 * strings. PASS_HIS_MAX is added after the rows, even when no rows exist. Exceptions are only
	 * logged, so the caller may receive a partly filled object.
	 */
	public static void getPasswordPolicyDetails(Long policyId,JSONObject pwdpolicyData){
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPPasswordPolicy", crit);
			if(!obj.isEmpty()){
				Iterator it = obj.getRows("SSPPasswordPolicy");
				while(it.hasNext()){
					Row row = (Row) it.next();
					if(row != null){
						List columnList  = row.getColumns();
						String lN = (String) row.get("LEVEL_NAME");
						for(int j = 0;j<(columnList.size());j++)
						{
							String column = (String)columnList.get(j);
							String value = (row.get(column)!=null)? row.get(column).toString():"";
							if(column.equalsIgnoreCase("POLICY_ID")){
								pwdpolicyData.put("POLICY_ID", value);
							}
							else
							{
								pwdpolicyData.put(column+"_"+lN, value);
							}
						}
					}
				}
			}
			pwdpolicyData.put("PASS_HIS_MAX",MAX_PASSWORDS);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at getPasswordPolicyDetails - "+e.getMessage(),e);
		}
	}

	//returns the names of all the existing dicts as an ArrayList
	public static ArrayList getDictFiles()
	{
		//Initialising the variables
		ArrayList<String> dictFiles = new ArrayList<String>();
		// Dictionary directory relative to the working directory. The same path is rebuilt in
		// deleteDict, deleteAllDictsForPolicy, getDictWords, getDictFilesForSyncAgent and
		// addDictFileLastModified, so moving it means changing all of them.
		String dictDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"resources"+File.separator+"dictionaries"+File.separator;
		File folder = new File(dictDir);
		// Takes every entry, subdirectories included, and keeps bare names rather than paths;
		// nothing is filtered by extension or policy.
		File[] listOfFiles = folder.listFiles();
		
		for(int i=0;i<listOfFiles.length;i++)
		{
			//Storing the names of all the dictionaries
			dictFiles.add(listOfFiles[i].getName());
		}
		return dictFiles;
	}

	//returns the custom rule text for all the platforms and the default rule text
	public static void getCustomMsgText(Long policyId,String platform,JSONObject pwdpolicyData)
	{
		// Resolves texts with the server's default bundle rather than one chosen per request.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		getCustomMsgText(policyId, platform, pwdpolicyData, rb);
	}
	
	/**
	 * Entry point for API callers. A native app client for which MobileUtil.isThisFeatureSupported
	 * fails with these ids gets the rule list without REGEX, so no REGEX text or position is
	 * written for it. After filling the texts it compacts the mobile priorities. Errors are logged
	 * and leave pwdpolicyData partly filled.
	 */
	public static void getCustomMsgText(Long policyId,String platform,JSONObject pwdpolicyData,ADSSPResourceBundle rb, JSONObject requestObject)
	{
		try
		{
			String[] newRuleNames = ruleNames;
			String appVersion = requestObject.optString("APP_VERSION");
			
			if(requestObject.optBoolean("IS_NATIVE_APP")){
				if(appVersion!=null){
					if(!MobileUtil.isThisFeatureSupported(requestObject,Long.valueOf(173),Long.valueOf(167))){
						newRuleNames = new String[]{"MIN_LEN","MAX_LEN","NO_OF_SPL_CHARS","START_WITH_ALPHA","UPPER_CASE","LOWER_CASE","NUMERAL_REQ","PALINDROME_REQ","PREVENT_REPEATED_CHARS","PREVENT_CHARS_FRM_NAME","EXCLUDED_WORDS","INCREMENTAL_PWD","DICTIONARY","UNICODE_CHARS","PASS_PHRASE_LENGTH","DISALLOW_DIGIT_AS_LAST_CHAR"};
					}
				}
			}
			getCustomMsgText(policyId,platform,pwdpolicyData,rb,newRuleNames);
			// Must run after the fill step, because that step writes the _POS_M keys renumbered
			// here.
			reorderPriority(pwdpolicyData,newRuleNames);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in getCustomMsgText", ex);
		}
	}
	
	/**
	 * Renumbers the mobile (_POS_M) positions so they run 0, 1, 2 and so on with no gaps, keeping
	 * their order; rules at -1 stay hidden. Each priority is used as an index into a JSONArray,
	 * which org.json pads with nulls, and the non-null slots are read back in index order.
	 * Example: MIN_LEN 0, UPPER_CASE 3, NUMERAL_REQ 5 become 0, 1, 2. Two rules with the same
	 * priority share one slot, so only the later one is renumbered. A missing or non-numeric
	 * position throws, and the caller's catch logs it.
	 */
	private static void reorderPriority(JSONObject pwdpolicyData, String[] newRuleNames )
	{
		int newPriority=0;
		JSONArray priorityArray = new JSONArray();
		
		for(int i=0;i<newRuleNames.length;i++)
		{
			// Loops only as far as newRuleNames but reads names from ruleNames; this holds because
			// the shorter list is a prefix of ruleNames.
			String rulePriority = pwdpolicyData.optString(ruleNames[i]+"_POS_M");
			if(!rulePriority.equals("-1"))
			{
				int priority = Integer.parseInt(rulePriority);
				priorityArray.put(priority, ruleNames[i]+"_POS_M");
			}
		}

		for(int i=0;i<priorityArray.length();i++)
		{
			String rulePriority = priorityArray.optString(i,null);
			if(rulePriority!=null)
			{
				pwdpolicyData.put(rulePriority,String.valueOf(newPriority++));
			}
		}
	}

	/**
	 * For each requested platform and rule, writes the display text under RULE_PLATFORM and its
	 * position under RULE_POS_ plus the platform's first letter (W, M or G). Stored RULE_VALUE and
	 * default values are resource keys resolved through rb. If the policy has any customized rows,
	 * a rule without its own row gets the default text and position -1; if it has none, both text
	 * and position come from the defaults. GINA also gets a _FAIL_MSG for each rule. An unknown
	 * platform leaves the platform list empty, and nothing is written.
	 */
	public static void getCustomMsgText(Long policyId,String platform,JSONObject pwdpolicyData,ADSSPResourceBundle rb,String[] ruleNames)
	{
		try
		{
			//Initialise Platform
			String[] platforms = new String[0];
			if(platform.equals("ALL"))
			{
				platforms = new String[] {"WEB","MOB","GINA"};
			}
			else if(platform.equals("GINA"))
			{
				platforms = new String[] {"GINA"};
			}
			else if(platform.equals("WEB"))
			{
				platforms = new String[] {"WEB"};
			}
			else if(platform.equals("MOB"))
			{
				platforms = new String[] {"MOB"};
			}
			String pwd_gina = "adssp.admin.policies.pwd_strengthner.policy_config_";
			// Failure message keys in the same order as ruleNames: index l gives the message for
			// ruleNames[l], so both arrays must change together. The PASS_PHRASE_LENGTH slot is
			// left blank.
			String[] ppeFailureMsgs =  {pwd_gina+"apc_pwd_pol_min_pwd_len",
										pwd_gina+"apc_pwd_pol_max_pwd_len",
										pwd_gina+"apc_pwd_pol_spl_ch",
										pwd_gina+"apc_pwd_pol_start_alph",
										pwd_gina+"apc_pwd_pol_upper_case",
										pwd_gina+"apc_pwd_pol_lower_case",
										pwd_gina+"apc_pwd_pol_use_num",
										pwd_gina+"apc_pwd_pol_palindrome",
										pwd_gina+"apc_pwd_pol_pre_same_ch",
										pwd_gina+"apc_pwd_pol_pre_ch_frm_name",
										pwd_gina+"apc_pwd_pol_exclude_words",
										pwd_gina+"apc_pwd_pol_inc_pwd",
										pwd_gina+"apc_pwd_pol_dict",
										pwd_gina+"apc_pwd_pol_unic_chars",
										"",
										pwd_gina+"apc_pwd_pol_last_digit",
										pwd_gina+"apc_pwd_pol_regex"};

			//Fetching Custom Rule Values
			Criteria cri = new Criteria(Column.getColumn("SSPPPECustomizedRules","POLICY_ID"),policyId,QueryConstants.EQUAL);
			// Both tables are loaded once and then filtered in memory for each platform and rule,
			// instead of running one query per rule.
			DataObject dataobj = CommonUtil.getPersistence().get("SSPPPECustomizedRules", cri);
			
			//Fetching Default Rule Values
			DataObject data_object = CommonUtil.getPersistence().get("SSPPPEDefaultRules", (Criteria) null);
			Row row;
			
			for(int k=0;k<platforms.length;k++)
			{
				for(int l=0;l<ruleNames.length;l++)
				{
					//Condition for Default Value for different platforms
					if(!dataobj.isEmpty())
					{
						Criteria criteria = new Criteria(Column.getColumn("SSPPPECustomizedRules","POLICY_ID"),policyId,QueryConstants.EQUAL);
						criteria = criteria.and(Column.getColumn("SSPPPECustomizedRules","PLATFORM"),platforms[k],QueryConstants.EQUAL);
						criteria = criteria.and(Column.getColumn("SSPPPECustomizedRules","RULE_NAME"),ruleNames[l],QueryConstants.EQUAL);
						row = dataobj.getRow("SSPPPECustomizedRules",criteria);
						String ruleValue;
						String pri;
						if(row != null && row.get("RULE_VALUE")!=null)
						{
							ruleValue = rb.getString((String) row.get("RULE_VALUE"));
							pri=(String) row.get("PRIORITY");
						}
						else
						{
							Criteria criteria1 = new Criteria(Column.getColumn("SSPPPEDefaultRules","PLATFORM"),platforms[k],QueryConstants.EQUAL);
							criteria1 = criteria1.and(Column.getColumn("SSPPPEDefaultRules","RULE_NAME"),ruleNames[l],QueryConstants.EQUAL);
							row = data_object.getRow("SSPPPEDefaultRules",criteria1);
							// A default row is expected for every platform and rule pair. A
							// missing one throws, the outer catch logs it, and the remaining rules
							// are not filled.
							ruleValue = rb.getString((String) row.get("RULE_VALUE"));
							pri = "-1"; 
						}
						// For GINA, text whose first 29 characters contain no space gets a space
						// inserted after the 28th character. Example: a 40-character unbroken word
						// becomes its first 28 characters, a space and the remaining 12. Text
						// shorter than 29 characters is never changed.
						if("GINA".equalsIgnoreCase(platforms[k]))
						{
							String firstWord = ruleValue.length()>29 ? ruleValue.substring(0, 29) : ruleValue;
							boolean containsSpace = firstWord.contains(" ");
							if(!containsSpace)
							{
								if(firstWord.length()==29)
								{
									ruleValue  = (firstWord.substring(0, 28)) + " " + (firstWord.substring(28) + (ruleValue.substring(29,ruleValue.length())));
								}
							}
						}
						pwdpolicyData.put(ruleNames[l]+"_"+platforms[k],ruleValue);
						pwdpolicyData.put(ruleNames[l]+"_POS_"+platforms[k].substring(0,1),pri);
					}
					else
					{
						Criteria criteria = new Criteria(Column.getColumn("SSPPPEDefaultRules","PLATFORM"),platforms[k],QueryConstants.EQUAL);
						criteria = criteria.and(Column.getColumn("SSPPPEDefaultRules","RULE_NAME"),ruleNames[l],QueryConstants.EQUAL);
						row = data_object.getRow("SSPPPEDefaultRules",criteria);
						pwdpolicyData.put(ruleNames[l]+"_"+platforms[k],rb.getString((String) row.get("RULE_VALUE")));
						pwdpolicyData.put(ruleNames[l]+"_POS_"+platforms[k].substring(0,1),(String) row.get("PRIORITY"));
					}
					if(platforms[k].equalsIgnoreCase("GINA"))
					{
						pwdpolicyData.put(ruleNames[l]+"_"+platforms[k]+"_FAIL_MSG",rb.getString(ppeFailureMsgs[l]));
					}
				}
			}

			//getting messages for GINA ,not run for other platforms
			if(pwdpolicyData.length()!=0 && platform.equals("GINA"))
			{
				// These popup labels are added only when the caller asked for exactly GINA, not
				// for ALL.
				pwdpolicyData.put("RESTRICTED_PATTERNS_TEXT_G", rb.getString(pwd_gina+"apc_pwd_pol_exclude_words_header"));
				pwdpolicyData.put("RESTRICTED_PATTERNS_PPEPOPUP_TEXT_G",rb.getString("adssp.config.management.gina.ppe_popup_restricted_patterns_text"));
				pwdpolicyData.put("PPEPOPUP_TITLE_TEXT_G",rb.getString("adssp.config.management.gina.ppe_popup_title"));
				pwdpolicyData.put("PPEPOPUP_BUTTON_TEXT_G",rb.getString("adssp.config.management.gina.ppe_popup_button_text"));
				pwdpolicyData.put("PPE_FAILURE_HEADING_G",rb.getString("adssp.config.management.gina.ppe_failure_message_heading"));
				pwdpolicyData.put("PPE_COMMON_FAILURE_HEADING_G",rb.getString("adssp.error.native.reset.password_policy_message"));
				pwdpolicyData.put("START_WITH_ALPHA_UPPERCASE_G",rb.getString("adssp.config.pwd_policy_enforcer.an_uppercase_alphabet"));
				pwdpolicyData.put("START_WITH_ALPHA_LOWERCASE_G",rb.getString("adssp.config.pwd_policy_enforcer.a_lowercase_alphabet"));
				pwdpolicyData.put("START_WITH_ALPHA_SPL_CHAR_G",rb.getString("adssp.config.pwd_policy_enforcer.a_special_character"));
				pwdpolicyData.put("START_WITH_ALPHA_NUMBER_G",rb.getString("adssp.config.pwd_policy_enforcer.a_number"));
				pwdpolicyData.put("PPE_MESSAGE_SEPARATOR_G",rb.getString("adssp.config.management.gina.ppe.or"));
				pwdpolicyData.put("HIBP_ERR_MESSAGE_G",rb.getString("adssp.admin.integration.status_msg.hibp"));
			} 
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at getCustomMsgText - "+e.getMessage(),e);
		}
	}
	/**
	 * Uses the full ruleNames list, with no REGEX filtering and no priority compaction.
	 */
	public static void getCustomMsgText(Long policyId,String platform,JSONObject pwdpolicyData,ADSSPResourceBundle rb) 
	{
		getCustomMsgText(policyId, platform, pwdpolicyData, rb, ruleNames);
	}
	
	//returns the default rule values as JSON
	public static JSONObject getDefaultCustomMsg(String platform)
	{
		// Unlike getCustomMsgText, this returns the raw resource keys from SSPPPEDefaultRules, not
		// resolved text; isCustomMsgModified resolves them itself. A missing default row stops the
		// loop, and what was filled so far is returned.
		JSONObject defaultCustomMsg = new JSONObject();
		try
		{
			DataObject data_object = CommonUtil.getPersistence().get("SSPPPEDefaultRules", (Criteria) null);
			Row row;
			for(int l=0;l<ruleNames.length;l++)
			{
				Criteria criteria = new Criteria(Column.getColumn("SSPPPEDefaultRules","PLATFORM"),platform,QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("SSPPPEDefaultRules","RULE_NAME"),ruleNames[l],QueryConstants.EQUAL);
				row = data_object.getRow("SSPPPEDefaultRules",criteria);
				defaultCustomMsg.put(ruleNames[l]+"_"+platform,(String) row.get("RULE_VALUE"));
				defaultCustomMsg.put(ruleNames[l]+"_POS_"+platform.substring(0, 1),(String) row.get("PRIORITY"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at getDefaultCustomMsg - "+e.getMessage(),e);
		}
		return defaultCustomMsg;
	}

	/**
	 * Normalizes a comma-separated word list. Parts that are blank after trimming are dropped, and
	 * the rest are kept untrimmed and joined again with commas, so "abc, ,def," becomes "abc,def".
	 * Any part of 127 or more characters throws the restricted_patterns_words_length key. Null
	 * returns null. Input made only of blank parts returns an empty builder result, which
	 * isValidPPEValues reads as no excluded words.
	 */
	private static String validateExcludedWords(String excludedWords) throws ADSSPException 
    {
    	StringBuilder validatedExcludedWords=null;
    	if(excludedWords==null)
    	{
    		return null;
    	}
    	
        String separator=",";
        validatedExcludedWords=new StringBuilder();
        String[] excludedWordParts=excludedWords.split(",");
        for(String wordPart:excludedWordParts)
        {
        	boolean isWordEmpty = (wordPart.trim()).equals("");
            
            if(isWordEmpty)
            {
                continue;
            }

            if(wordPart.length() >= 127)
            {
            	throw new ADSSPException("adssp.config.pwd_policy_enforcer.restricted_patterns_words_length");
            }
            if(validatedExcludedWords.length() == 0)
            {
            	validatedExcludedWords.append(wordPart);
            }
            else
            {
            	validatedExcludedWords.append(separator).append(wordPart);
            }
        }

        return validatedExcludedWords.toString();
    }
    
	
	//Method to save General Values in database
	public static JSONObject savePPEValues(Long policyId,JSONObject ppeParams)
	{
		// Saves the chosen level for a policy. It first resets the first row of the policy with a
		// non-zero FORCE_LEVEL to 0, except for the policy named SystemPolicy. The selected level
		// row then gets the new FORCE_LEVEL, and rule values are written only when that level is
		// Custom. Request keys differ from column names: MIN goes to MIN_LEN, PWD_HIS to
		// PASSWORD_HISTORY. The result holds sSTATUS with a success key, or eSTATUS with the
		// ADSSPException key or the generic unexpected_error key.
		JSONObject resultJSON = new JSONObject();
		try
		{
			Criteria c = new Criteria(Column.getColumn("SSPPasswordPolicy","POLICY_ID"),policyId,QueryConstants.EQUAL);		
			c = c.and(new Criteria(Column.getColumn("SSPPasswordPolicy",FORCE_LEVEL),"0",QueryConstants.NOT_EQUAL));			
			DataObject dataobject = CommonUtil.getPersistence().get("SSPPasswordPolicy",c);
			if(!dataobject.isEmpty() && !"SystemPolicy".equalsIgnoreCase(PolicyHandler.getPolicyName(policyId))){
				Row row = dataobject.getFirstRow("SSPPasswordPolicy");
				row.set(FORCE_LEVEL, "0");
				dataobject.updateRow(row);
				CommonUtil.getPersistence().update(dataobject);
			}

			String pLevel = ppeParams.optString("PLEVEL", null);
			Criteria crit = new Criteria(Column.getColumn("SSPPasswordPolicy","POLICY_ID"),policyId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SSPPasswordPolicy","LEVEL_NAME"),pLevel,QueryConstants.EQUAL));
			DataObject obj = CommonUtil.getPersistence().get("SSPPasswordPolicy",crit);
			// PLEVEL must name an existing level row; otherwise the row operations below fail and
			// the result is the generic unexpected_error.
			Row r = obj.getFirstRow("SSPPasswordPolicy");
			
			//stores the custom rule values in database
			if(pLevel.equals("Custom"))
			{
				r.set("MIN_LEN",Long.valueOf(ppeParams.getLong("MIN")));
				r.set("MAX_LEN",Long.valueOf(ppeParams.getLong("MAX")));
				r.set("NO_OF_SPL_CHARS",Long.valueOf(ppeParams.getLong("SPL_CHAR")));
				r.set("START_WITH_ALPHA",Long.valueOf(ppeParams.getLong("ALPHA")));
				r.set("UPPER_CASE",Long.valueOf(ppeParams.getLong("UPP_CASE")));
				r.set("LOWER_CASE",Long.valueOf(ppeParams.getLong("LOW_CASE")));
				r.set("NUMERAL_REQ",Long.valueOf(ppeParams.getLong("NUMERAL")));
				r.set("PALINDROME_REQ",Long.valueOf(ppeParams.getLong("PAL")));
				r.set("PREVENT_REPEATED_CHARS",Long.valueOf(ppeParams.getLong("REP_CHARS")));
				r.set("PREVENT_CHARS_FRM_NAME",Long.valueOf(ppeParams.getLong("CHARS_FRM_NAME")));
				// validateExcludedWords may throw ADSSPException, which reaches the caller as
				// eSTATUS with its own message key instead of the generic error.
				r.set("EXCLUDED_WORDS",validateExcludedWords(ppeParams.optString("EXCLUDED", null)));
				r.set("REGEX",ppeParams.optString("REGEX"));
				r.set(SHOW_POLICY_REQUIREMENTS,Long.valueOf(ppeParams.getLong("SHOW_POLICY")));
				r.set("MIN_REQUIREMENTS",Long.valueOf(ppeParams.getLong("MIN_COND")));
				r.set("PASS_PHRASE_LENGTH",Long.valueOf(ppeParams.getLong("PASS_PH_MIN")));
				r.set("UNICODE_CHARS",Long.valueOf(ppeParams.getLong("UNICODE_CHARS")));
				r.set("INCREMENTAL_PWD",Long.valueOf(ppeParams.getLong("INC_PWD")));
				r.set("DICTIONARY",ppeParams.optString("DIC_VALUE", null));
				r.set("DICT_WORDS_CONTAINS",ppeParams.optString("DICT_WORDS_CONTAINS", null));
				r.set(PASSWORD_HISTORY,Long.valueOf(ppeParams.getLong("PWD_HIS")));
				r.set("DISALLOW_DIGIT_AS_LAST_CHAR",Long.valueOf(ppeParams.getLong("DIGIT_AS_LAST")));
			}
			
			//Calculates the forced level from the 3 digit binary input of WEB_ENFORCE, GINA_ENFORCE and MOB_ENFORCE
			String ginaEnforce = ppeParams.optString("GINA_ENFORCE", null);
			String webEnforce = ppeParams.optString("WEB_ENFORCE", null);
			String mobileEnforce = ppeParams.optString("MOB_ENFORCE", null);
			String s = webEnforce+ginaEnforce+mobileEnforce;
			// Each flag must be "0" or "1": WEB 1, GINA 0, MOB 1 gives "101", stored as 5. A
			// missing flag is concatenated as "null", the parse fails, and the result is the
			// generic error.
			int force = Integer.parseInt(s, 2);
			r.set(FORCE_LEVEL,Integer.toString(force));

			obj.updateRow(r);
			CommonUtil.getPersistence().update(obj);
			
			// ginaEnforce cannot be null here, because a null would already have failed the binary
			// parse.
			if(ginaEnforce.equals("1"))
			{
				resultJSON.put("sSTATUS", "adssp.common.text.success_update_enforced_ppe_in_gina");
			}
			else
			{
				resultJSON.put("sSTATUS", "adssp.common.text.success_update");
			}
		}
		catch (ADSSPException e) 
		{
			logger.log(Level.SEVERE, "Exception occurred in savePPEValues :: "+e.getMessage(), e);
			resultJSON.put("eSTATUS", e.getMessage());
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception occurred in savePPEValues :: "+e.getMessage(), e);
			resultJSON.put("eSTATUS", "adssp.common.text.unexpected_error");
		}
		return resultJSON;
	}

	/**
	 * Decides whether the submitted rule texts differ from the defaults. For each platform and
	 * rule, the {0} placeholder in both the resolved default text and the submitted text is
	 * replaced with that rule's value from the Custom level. The two texts are then trimmed and
	 * compared with a Collator for the bundle's locale. Example: MIN_LEN 8 turns both "at least
	 * {0} characters" into "at least 8 characters". The method returns true at the first
	 * difference. It returns false only after every pair matched, and in that case every
	 * RULE_PLATFORM_default key has been written into customMsg.
	 */
	private static Boolean isCustomMsgModified(Long policyId,String[] platforms, String[] ruleNames, JSONObject customMsg, ADSSPResourceBundle rb) throws ADSSPException
	{
		try
		{
			Collator collator = Collator.getInstance(rb.getLocale());
			Criteria crit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE,"POLICY_ID"), policyId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE,"LEVEL_NAME"),"Custom",QueryConstants.EQUAL));
			JSONObject policyDetails = DBUtil.getRowData(PASSWORD_POLICY_TABLE, crit);
			for(int i=0;i<platforms.length;i++)
			{
				JSONObject defaultCustomMsgDetails = getDefaultCustomMsg(platforms[i]);
				for(int j=0;j<ruleNames.length;j++)
				{
					String ruleIdentification = ruleNames[j]+"_"+platforms[i];
					String ruleMsgFromClient = customMsg.optString(ruleIdentification);
					// An empty submitted text stops the whole save with fill_all_fields.
					if(StringUtil.isEmpty(ruleMsgFromClient))
					{
						throw new ADSSPException("adssp.config.pwd_policy_enforcer.fill_all_fields");
					}
					String defaultCustomMsgKey = defaultCustomMsgDetails.optString(ruleIdentification);
					// A rule missing from the Custom row substitutes an empty string for the
					// placeholder.
					String ruleValue = String.valueOf(policyDetails.has(ruleNames[j])?policyDetails.opt(ruleNames[j]):"");//Placeholder value
					String defaultCustomMsg = rb.getString(defaultCustomMsgKey);
					// Needed because replaceAll treats $ and \ in the replacement text as group
					// references and escapes.
					String escapedRuleVal = Matcher.quoteReplacement(ruleValue); //Escaping $ characters and \
					if(ruleValue != null){
						defaultCustomMsg = defaultCustomMsg.replaceAll("\\{0\\}", escapedRuleVal);//Replacing placeholder value {0}
					}
					ruleMsgFromClient = ruleMsgFromClient.replaceAll("\\{0\\}", escapedRuleVal);
					customMsg.put(ruleIdentification+"_default", defaultCustomMsgKey);
					int statusOfCompare = collator.compare(defaultCustomMsg.trim(), ruleMsgFromClient.trim());
					if(statusOfCompare!=0)
					{
						return true;//returns true if the msg is modified.
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while saving custom message ::"+e.getMessage(),e);
			// Any other failure is reported as the curly_braces key; the fill_all_fields key is
			// passed through unchanged.
			throw new ADSSPException(e.getMessage().equalsIgnoreCase("adssp.config.pwd_policy_enforcer.fill_all_fields") ? "adssp.config.pwd_policy_enforcer.fill_all_fields" :"adssp.config.pwd_policy_enforcer_technician.curly_braces");
		}
		return false;
	}
	
	//Method to save Custom Message for PPE Rules
	public static JSONObject savePPECustomMessage(Long policyId,JSONObject customMsg,JSONObject priorityObj,ADSSPResourceBundle rb)
	{
		// Upserts one SSPPPECustomizedRules row for each platform and rule. When
		// isCustomMsgModified reports a change, every submitted text is stored as RULE_VALUE. When
		// nothing changed, the default resource key recorded as _default is stored, and
		// getCustomMsgText later resolves it through the bundle. PRIORITY is read from priorityObj
		// under RULE_POS_PLATFORM, using the full platform name rather than one letter. Validation
		// failures return their key in eSTATUS without logging; other errors are logged and return
		// unexpected_error.
		JSONObject resultJSON = new JSONObject();
		try
		{
			Criteria cri = new Criteria(Column.getColumn("SSPPPECustomizedRules","POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject dataobj = CommonUtil.getPersistence().get("SSPPPECustomizedRules", cri);
			DataObject data_object = CommonUtil.getPersistence().get("SSPPPECustomizedRules", cri);
			String[] platforms = new String[] {"WEB","MOB","GINA"};
			// Runs before any row is touched, so a validation exception leaves the table
			// unchanged.
			Boolean isCustomMsgModified = isCustomMsgModified(policyId,platforms, ruleNames, customMsg, rb);
			// flag marks a row created in this iteration so that it is added rather than updated;
			// it is reset right after use.
			int flag=0;
			for(int i=0;i<platforms.length;i++)
			{				
				for(int j=0;j<ruleNames.length;j++)
				{
					//fetches the existing customized row for this platform and rule
					Criteria criteria = new Criteria(Column.getColumn("SSPPPECustomizedRules","POLICY_ID"),policyId,QueryConstants.EQUAL);
					criteria = criteria.and(Column.getColumn("SSPPPECustomizedRules","PLATFORM"),platforms[i],QueryConstants.EQUAL);
					criteria = criteria.and(Column.getColumn("SSPPPECustomizedRules","RULE_NAME"),ruleNames[j],QueryConstants.EQUAL);
		
		    		Row row = dataobj.getRow("SSPPPECustomizedRules",criteria);
		    		
		    		if(row==null)
		    		{
		    			row = new Row("SSPPPECustomizedRules");
						flag=1;
		    		}
		    		row.set("PLATFORM",platforms[i]);
		    		row.set("RULE_NAME",ruleNames[j]);
		    		row.set("POLICY_ID",policyId);

		    		String customizedRuleMsg = customMsg.optString(ruleNames[j]+"_"+platforms[i]);				
					
		    		if(customizedRuleMsg != null && "" != customizedRuleMsg)
		    		{
		    			row.set("RULE_VALUE",isCustomMsgModified?customizedRuleMsg : customMsg.get(ruleNames[j]+"_"+platforms[i]+"_default"));
		    		}
		    		row.set("PRIORITY",priorityObj.optString(ruleNames[j]+"_POS_"+platforms[i]));
					
		    		if(flag==1)
		    		{
						flag=0;
		    			data_object.addRow(row);
		    		}
		    		else
		    		{
		    			data_object.updateRow(row);
		    		}
				}
			}
			// One update call persists all additions and changes together.
			CommonUtil.getPersistence().update(data_object);
			resultJSON.put("sSTATUS", "success");
		}
		catch(ADSSPException e)
		{
			resultJSON.put("eSTATUS", e.getMessage());
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception at savePPECustomMessage - "+e.getMessage(),e);
			resultJSON.put("eSTATUS", "adssp.common.text.unexpected_error");
		}
		return resultJSON;
	}
	
	//Deletes a dictionary file and removes it from the policies using it
	public static void deleteDict(String dictToDelete) throws ADSSPException
	{
		// Deletes the file, then removes its name from every policy's comma-separated DICTIONARY
		// list. The canonical path must pass FileUtil.isWritePermitted for the password policy
		// enforcer list; otherwise access_denied is thrown and nothing changes. A sole entry
		// becomes -1, the value read elsewhere as no dictionary. Example: removing b.txt from
		// "a.txt,b.txt,c.txt" gives "a.txt,c.txt". ADSSPException propagates; other errors are
		// only logged.
		try
		{
			String dictFilePath = System.getProperty("user.dir")+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"resources"+File.separator+"dictionaries"+File.separator+dictToDelete;
			File file = new File(dictFilePath);
			if(!FileUtil.isWritePermitted(file.getCanonicalPath(),FileUtil.WHITE_LISTED_FILE_PATHS.PASSWORD_POLICY_ENFORCER)){
				throw new ADSSPException("adssp.common.error.access_denied");
			}
			file.delete();
			// CONTAINS also matches rows that hold the name only as part of a longer entry. Those
			// rows fall through every branch below and are written back unchanged.
			Criteria criteria = new Criteria(Column.getColumn("SSPPasswordPolicy","DICTIONARY"),dictToDelete,QueryConstants.CONTAINS);
			String dict = null;
			DataObject dObj = CommonUtil.getPersistence().get("SSPPasswordPolicy",criteria);
			Iterator<Row> it = dObj.getRows("SSPPasswordPolicy");
			while(it.hasNext())
			{
				Row row = it.next();
				dict = (String) row.get("DICTIONARY");
				if((dict.equals(dictToDelete)))
				{
					row.set("DICTIONARY","-1");
				}
				else if((dict.contains(","+dictToDelete+",")))
				{
					row.set("DICTIONARY",dict.replaceAll(","+dictToDelete+",",","));
				}
				else if((dict.startsWith(dictToDelete+",")))
				{
					row.set("DICTIONARY",dict.replaceAll((dictToDelete+","),""));
				}
				else if((dict.endsWith(","+dictToDelete)))
				{
					row.set("DICTIONARY",dict.substring(0, (dict.length()-(dictToDelete.length()+1))));
				}
				dObj.updateRow(row);
			}
			CommonUtil.getPersistence().update(dObj);
		}
		catch(ADSSPException adsspException)
		{
			logger.log(Level.SEVERE,"ADSSP exception while deleting the dictionary file ::"+adsspException.getMessage(),adsspException);
			throw adsspException;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at deleteDict - "+e.getMessage(),e);
		}
	}

	//methods that removes all the dictionaries according to the policy of the domains
	public static void deleteAllDictsForDomain(String domainName)
	{
		// deleteAllDictsForPolicy catches its own errors, so a failure for one policy does not
		// stop the loop.
		try
		{
			ArrayList policyIds = new ArrayList();
			policyIds = com.calvodex.adssp.server.configuration.policy.PolicyHandler.getAllPolicyIdsForDomain(domainName);
			
			for(int i=0;i<policyIds.size();i++)
			{
				deleteAllDictsForPolicy((Long) policyIds.get(i));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at deleteAllDictsForDomain - "+e.getMessage(),e);
		}
	}

	//Method that removes all the dictionaries according to the policy
	public static void deleteAllDictsForPolicy(Long policyId)
	{
		// Deletes every dictionary file whose name ends in _<policyId> before a four-character
		// extension, and sends each deletion to the cluster when clustering is on. Example:
		// custom_12.txt yields 12 and is removed for policy 12. The loop stops at the first
		// exception.
		String dictDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"resources"+File.separator+"dictionaries"+File.separator;
		try
		{
			File folder = new File(dictDir);
			File[] listOfFiles = folder.listFiles();

			for(int i=0;i<listOfFiles.length;i++)
			{
				// Splits on backslashes and takes the last path segment as the file name.
				String temp[] = listOfFiles[i].toString().split("\\\\");
				String dictFileName = temp[temp.length-1];
				String dic = dictFileName.substring(0,(dictFileName.length()-4));
				dic = dic.substring((dic.lastIndexOf("_")+1));

				if((dic.equals(Long.toString(policyId))))
				{
					listOfFiles[i].delete();
					//DELETE IN CLUSTER
					if(ClusterUtil.isClusteringEnabled())
					{
						deleteDictInCluster(dictFileName);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at deleteAllDictsForPolicy - "+e.getMessage(),e);
		}
		
	}

	//get the dictionary words one by one
	public static String getDictWords(JSONObject fields,boolean getEscapedDictWords)
	{
		// Reads every file named in DICTIONARY_Custom (comma-separated, relative to the dictionary
		// directory) and returns all lines joined, each followed by "||", as in "apple||pear||".
		// The value -1 returns empty text without reading any file. It always reads the Custom
		// level's list, whichever level is being checked. With getEscapedDictWords, backslashes
		// and double quotes are escaped with a backslash so the text can sit inside a
		// double-quoted string. Any error is logged and returns an empty string, because words is
		// assigned only after every file was read.
		StringBuilder sb= new StringBuilder();
		String words = "";
		try
		{
			String dictFiles = fields.optString("DICTIONARY_Custom", null);
			if(dictFiles.equals("-1"))
			{
				return "";
			}

			String dictFilesArray[] = dictFiles.split(",");
			
			for(String dictFile:dictFilesArray)
			{
				String dictDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"resources"+File.separator+"dictionaries"+File.separator;
				String fileName = dictDir+dictFile;
				BufferedReader br = new BufferedReader(new FileReader(fileName));
				
				
				for(String line = br.readLine();line!=null;line = br.readLine())
				{
					sb.append(line);
					sb.append("||");
				}
				br.close();
			}
			words = sb.toString();
			
			if(getEscapedDictWords)
			{
				words = words.replaceAll("\\\\", "\\\\\\\\");
				words = words.replaceAll("\\\"", "\\\\\\\"");
				words = words.replaceAll(",$", "");// to remove the comma at the end of the words
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at getDictWords - "+e.getMessage(),e);
		}
		return words;
	}
	
	/**
	 * Maps the request to one login channel, checking native app first, then mobile site, and
	 * otherwise web portal, then tests that channel's bit. MACHINE_LOGIN is never chosen from a
	 * request.
	 */
	public static boolean isForceCpEnabledForUsageScenario(HttpServletRequest request, long policyId)
	{
		Integer loginScenarioBitVal = 0;
		if (com.calvodex.adssp.server.mobile.MobileUtil.isNativeApp(request)){
			loginScenarioBitVal = EnforceLoginPPEScenario.MOBILE_APP_LOGIN.getBitValue();
		}
		else if (com.calvodex.adssp.server.mobile.MobileUtil.isMobileForward(request)){
			loginScenarioBitVal = EnforceLoginPPEScenario.MOBILE_SITE_LOGIN.getBitValue();
		}
		else{
			loginScenarioBitVal = EnforceLoginPPEScenario.WEB_PORTAL_LOGIN.getBitValue();
		}
		
		return isForceCpEnabledForUsageScenario(loginScenarioBitVal,policyId);
	}
	
	/**
	 * Returns true when some Custom level row with a non-zero FORCE_LEVEL has the given bit set in
	 * ENFORCE_LOGIN_PPE; the search is limited to one policy unless policyId is -1. The bit test
	 * runs in SQL as AND_OPERATOR(ENFORCE_LOGIN_PPE, bit) != 0, so a mask of 5 tested with bit 2
	 * gives 0 and matches no row. Unless the licence is a trial or a non-free professional one, a
	 * specific policyId returns false at once, while -1 still runs the query. Errors return false.
	 */
	public static boolean isForceCpEnabledForUsageScenario(int loginScenarioBitVal,long policyId)
	{
		DataSet dataSet=null;
		Connection connection=null;
		try
		{
			LicenseManager licenseManager = LicenseManager.getInstance();
			if(!licenseManager.isTrial() && (!licenseManager.isProfessional() || licenseManager.isFree())){
				if(policyId!=-1){
					return false;
				}
			}
			
			SelectQuery ppeSelectQuery = new SelectQueryImpl(new Table("SSPPasswordPolicy"));
			Criteria ppeCriteria = new Criteria(Column.getColumn("SSPPasswordPolicy","LEVEL_NAME"),"Custom",QueryConstants.EQUAL,true);
			ppeCriteria = ppeCriteria.and(new Criteria(Column.getColumn("SSPPasswordPolicy",FORCE_LEVEL),"0",QueryConstants.NOT_EQUAL));
			if(policyId!=-1){//turned on for specific policy
				ppeCriteria = ppeCriteria.and(new Criteria(Column.getColumn("SSPPasswordPolicy","POLICY_ID"),policyId,QueryConstants.EQUAL));
			}
			Column enforceLoginPpeColumn = Column.createFunction("AND_OPERATOR",new Object[]{Column.getColumn("SSPPasswordPolicy",ENFORCE_LOGIN_PPE),loginScenarioBitVal});
			enforceLoginPpeColumn.setType(Types.INTEGER);
			ppeSelectQuery.addSelectColumn(enforceLoginPpeColumn);
			ppeCriteria = ppeCriteria.and(new Criteria(enforceLoginPpeColumn,Integer.valueOf(0),QueryConstants.NOT_EQUAL));
			ppeSelectQuery.setCriteria(ppeCriteria);
			RelationalAPI ppeRelationalAPI = RelationalAPI.getInstance();
            connection = ppeRelationalAPI.getConnection();
            dataSet = ppeRelationalAPI.executeQuery(ppeSelectQuery, connection);
			// Only whether a row exists matters; the selected column is not read.
			return dataSet.next();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception at  - "+e.getMessage(),e);
		}
		finally
		{
			// Runs on every return path, including the early licence return.
			DBUtil.closeQuietly(connection, dataSet);
		}
		return false;
	}
	/**
	 * Runs the count-based evaluator and adds summary flags. The HIBP lookup runs only after the
	 * rules pass, so a rule failure never sends a hash prefix out. statusMsg is the HIBP message
	 * when that lookup flags the password; otherwise it stays the generic server-side failure key,
	 * even when every check passed. pwdCheckResult is true only when both checks passed. If
	 * anything throws here, every flag is false.
	 */
	public static JSONObject validatePasswordPolicy(String pwd,String oldPwd,long policyId, String loginName)throws Exception{
		 boolean isPPESatisfied = false;
		 boolean isHIBPSatified = false;
		 String statusMsg = "adssp.error.reset.server_side_validation_failed";
		 JSONObject result=new JSONObject();
		 try{
			 result = validatePasswordPolicy(Long.valueOf(policyId),pwd,oldPwd,loginName);
			 isPPESatisfied = ((Integer) result.get("isFailed")).intValue() == 0;
			 if(isPPESatisfied){//checking HIBP only if PPE is satisfied
			  	isHIBPSatified = !hibpCheck(pwd);
				if(!isHIBPSatified){
					statusMsg = "adssp.admin.integration.status_msg.hibp";
				}
			 }
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"Exception at validatePasswordPolicy - "+e.getMessage(),e);
		 }
		 result.put("isHIBPSatified", isHIBPSatified);
		 result.put("isPPESatisfied", isPPESatisfied);
		 result.put("pwdCheckResult",isHIBPSatified && isPPESatisfied);
		 result.put("statusMsg",statusMsg);
		return result;
	}
	/**
	 * Chooses the evaluator by client. The ADSSPClientSoftware agent at version 5.3.0 or later,
	 * and PwdSyncAgent, get the count-based rules; other clients get the older flag-based
	 * evaluator with MIXED_CASE. When getPwdPolicyForAgent returns null, only the HIBP lookup
	 * decides. With a policy present, a missing User-Agent header fails into the catch and returns
	 * an empty object.
	 */
	public static JSONObject getPwdPolicyResultForAgent(String pwd, String oldPwd, long policyId, String loginName,HttpServletRequest request) throws Exception
	{
		JSONObject result = new JSONObject();
		String ret="";
		Boolean isHIBPSatified = true;
		try
		{
			String userAgent = request.getHeader("User-Agent");
			String version = request.getParameter("Version");
			if(PPEHandler.getPwdPolicyForAgent(policyId) != null)
		 	{
				if((userAgent.equalsIgnoreCase("ADSSPClientSoftware") && version!=null && LogonAgentInstallationHandler.isAgentVersionSupported(LogonAgentInstallationHandler.parseAgentVersion(version),new int[]{5, 3, 0})) || userAgent.equalsIgnoreCase("PwdSyncAgent")){
					result = PPEHandler.validatePasswordPolicy(pwd,oldPwd,policyId,loginName);//for evaluating new, old and forced password
				}
				else{
					result = PPEHandler.validatePasswordPolicy(loginName,pwd,oldPwd,policyId);
				}
		 	}
			else{
				isHIBPSatified = !hibpCheck(pwd);
				result.put("isHIBPSatified", isHIBPSatified);
				result.put("isPPESatisfied", true);
				result.put("pwdCheckResult",isHIBPSatified);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at getPwdPolicyResultForAgent - "+e.getMessage(),e);
		}
		return result;
	}
	/**
	 * Sets the user's change-password-at-next-logon flag through SelfServiceActionExecutor,
	 * passing the policy's UPDATE_ALL_DC value from SSPPolicyGeneral. Failures are logged at INFO
	 * and are not reported to the caller.
	 */
	public static void enforceCPForMachine(String loginName,String domainName,String objectSID,long policyId){
		try{
			logger.log(Level.INFO,"PPEHandler ::  enforceCPForMachine: UMCP enable start");
			String updateInAllDCs = MFAUtil.getRequiredPCValue(policyId, "UPDATE_ALL_DC", "SSPPolicyGeneral");
			SelfServiceActionExecutor.changePwdAtNextLogon(domainName,1L,loginName,objectSID,updateInAllDCs);
			logger.log(Level.INFO,"PPEHandler ::  enforceCPForMachine: UMCP enable end");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"PPEHandler ::  enforceCPForMachine: Exception occurred in Enable UMCP - ",e);
		}
	}
	//Retrieves password policy data for a particular policy Id and returns the forced level
	public static String getPasswordPolicy(Long policyId, JSONObject pwdPolicy) 
	{
		// Unlike getPasswordPolicyDetails, POLICY_ID is suffixed too (POLICY_ID_Custom), and
		// nothing else is added. The returned level is the last row, in iteration order, whose
		// FORCE_LEVEL is neither 0 nor 000; if none is forced it stays Strong. The evaluators
		// expect all five level rows, because they read FORCE_LEVEL_ for each level with get,
		// which throws on a missing key.
		String forcedLevel = "Strong";
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPPasswordPolicy", crit);
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("SSPPasswordPolicy");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					if(row != null)
					{
						List columnList = row.getColumns();
						String lN = (String) row.get("LEVEL_NAME");
						for(int j = 0;j<(columnList.size());j++)
						{
							String column = (String)columnList.get(j);
							String value = (row.get(column)!=null)? row.get(column).toString():"";
							pwdPolicy.put(column+"_"+lN, value);
							if(column.equals(FORCE_LEVEL))
							{
								if((!value.equals("0")) && (!value.equals("000")))
								{
									forcedLevel = lN;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at getPasswordPolicy - "+e.getMessage(),e);
		}
		return forcedLevel;
	}
	
	/**
	 * Counts characters by ASCII code. a to z are lower, A to Z upper, 0 to 9 numbers, and
	 * printable punctuation including space (32 to 47, 58 to 64, 91 to 96, 123 to 126) special;
	 * anything above 127 is unicode. Control characters and 127 fall in no class. Counting is per
	 * UTF-16 char, so a character outside the BMP adds 2 to unicode. Example: "Ab1! é" gives lower
	 * 1, upper 1, numbers 1, specialchars 2, unicode 1. Values are stored as Long, which the
	 * callers' casts depend on.
	 */
	public static JSONObject setCNSCount(String pwd) throws Exception
	{
		JSONObject charCount=new JSONObject();
		long lower = 0;
		long upper = 0;
		long num = 0;
		long unic = 0;
		long spl = 0;
		for(int i=0;i<pwd.length();++i)
		{
			if(pwd.charAt(i)<=122 && pwd.charAt(i)>=97) 
			{
				++lower;
			}
			else if(pwd.charAt(i)<=90 && pwd.charAt(i)>=65)
			{
				++upper;
			}
			else if(pwd.charAt(i)<=57 && pwd.charAt(i)>=48)
			{
				++num;
			}
			else if((pwd.charAt(i)<=47 && pwd.charAt(i)>=32) || (pwd.charAt(i)<=64 && pwd.charAt(i)>=58) || (pwd.charAt(i)<=96 && pwd.charAt(i)>=91) || (pwd.charAt(i)<=126 && pwd.charAt(i)>=123))
			{
				++spl;
			}
			else if(pwd.charAt(i)>127)
			{
				++unic;
			}
		}
		charCount.put("lower", lower);
		charCount.put("upper", upper);
		charCount.put("numbers", num);
		charCount.put("unicode", unic);
		charCount.put("specialchars", spl);
		return charCount;
	}
	
	/**
	 * Checks a password against a fixed rule set that comes from no policy: 8 to 16 characters, at
	 * least one special, upper-case, lower-case and digit character, not a palindrome, no
	 * character more than twice in a row, and no unicode characters. Each result key is the
	 * localized rule text with its number filled in. Each value is true when that rule is
	 * violated.
	 */
	public static JSONObject validatePrivacySettingsPassword(String reportPassword) throws Exception
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject result=new JSONObject();
		Long minLen = 8L;
		Long maxLen = 16L;
		Long noOfSplCh = 0L;
		
		Long noOfUpperCase = 0L;
		Long noOfLowerCase = 0L;
		Long isNumReq = 0L;
		Long isPreRepCh = 2L;
		Long unic = 0L;
		JSONObject charCount = setCNSCount(reportPassword);
		noOfLowerCase = (Long) charCount.get("lower");
		noOfUpperCase = (Long) charCount.get("upper");
		isNumReq  = (Long) charCount.get("numbers");
		noOfSplCh = (Long) charCount.get("specialchars");
		unic = (Long) charCount.get("unicode");
		
		result.put(MessageFormat.format(rb.getString("adssp.config.pwd_policy_enforcer.default_text_min_len"),8), reportPassword.length()<minLen);
		result.put(MessageFormat.format(rb.getString("adssp.config.pwd_policy_enforcer.default_text_max_len"),16), reportPassword.length()>maxLen);
		result.put(MessageFormat.format(rb.getString("adssp.config.pwd_policy_enforcer.default_text_no_of_spl_chars"),1), noOfSplCh<1);
		result.put(MessageFormat.format(rb.getString("adssp.config.pwd_policy_enforcer.default_text_upper_case"),1), noOfUpperCase<1);
		result.put(MessageFormat.format(rb.getString("adssp.config.pwd_policy_enforcer.default_text_lower_case"),1), noOfLowerCase<1);
		result.put(MessageFormat.format(rb.getString("adssp.config.pwd_policy_enforcer.default_text_number"),1), isNumReq<1);
		result.put(rb.getString("adssp.config.pwd_policy_enforcer.default_text_palindrome"), isPalindrome(reportPassword));
		result.put(MessageFormat.format(rb.getString("adssp.config.pwd_policy_enforcer.default_text_character_repetition"),2), isCharsRepeated(reportPassword, isPreRepCh));
		result.put(rb.getString("adssp.config.pwd_policy_enforcer.default_text_no_unicode"), unic>=1);
		return result;
		
	}
	
	/**
	 * Evaluates only the first level, in the order Custom, Strong, Good, Weak, Too Short, whose
	 * FORCE_LEVEL is non-zero. Each enabled rule writes 1 or 0 into condresult and adds to
	 * condCount or flag. Excluded words and dictionary words are not counted; instead they set
	 * splRule, which fails the password outright. With MIN_REQUIREMENTS -1 every enabled rule must
	 * pass; otherwise at least that many must. A pass rates 3, and a failure is rated by
	 * getRating. Meeting the pass phrase length, or having no forced level, clears isFailed
	 * afterwards. Errors return isFailed 1 and rating 1.
	 */
	public static JSONObject validatePasswordPolicy(Long policyId, String pwd, String oldPwd,String loginName) throws Exception {
		JSONObject result=new JSONObject();
		JSONObject condresult=new JSONObject();
		try
		{
			boolean passPhMinLenFlag = false , isForcedFlag = false;
			int rating=1;
			// Key prefixes read in this order through ind++, so the sequence must match the reads
			// below. Those reads skip PASS_PHRASE_LENGTH and MIN_REQUIREMENTS, which always come
			// from the Custom level.
			String[] pPAs={"MIN_LEN","MAX_LEN","NO_OF_SPL_CHARS","EXCLUDED_WORDS","START_WITH_ALPHA","UPPER_CASE","LOWER_CASE","NUMERAL_REQ","PALINDROME_REQ","PREVENT_REPEATED_CHARS","PREVENT_CHARS_FRM_NAME","DICTIONARY","UNICODE_CHARS","INCREMENTAL_PWD","PASSWORD_HISTORY","DISALLOW_DIGIT_AS_LAST_CHAR","REGEX"};

			JSONObject fields=new JSONObject();
			getPasswordPolicy(policyId,fields);
			
			Long lower = 0L;
			Long upper = 0L;
			Long num = 0L;
			Long spl = 0L;
			Long unic = 0L;
			JSONObject charCount = setCNSCount(pwd);
			lower = (Long) charCount.get("lower");
			upper = (Long) charCount.get("upper");
			num = (Long) charCount.get("numbers");
			unic = (Long) charCount.get("unicode");
			spl = (Long) charCount.get("specialchars");
			
			// Fixed priority: the first level with a non-zero FORCE_LEVEL is the one enforced, and
			// it is the only one checked.
			String[] levels = {"Custom","Strong","Good","Weak","Too Short"};
			for(int l = 0;l<levels.length;++l)
			{
				String level=levels[l];
				// Every level's FORCE_LEVEL key is required; a missing one ends in the catch as a
				// failure.
				long isForced = Long.parseLong((String) fields.get(FORCE_LEVEL+"_"+level));
				
				if(isForced==0)
				{
					continue;
				}
				isForcedFlag = true; // pwd policy is forced
				level = "_"+level;
				
				int ind = 0;
				long minLen=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long maxLen=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long noOfSplCh=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				String exWords=(String)fields.get(pPAs[ind++]+level);
				int isStWAlpha = Integer.parseInt((String)fields.get(pPAs[ind++]+level));
				long isUpperCase=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isLowerCase=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isNumReq=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isPalAva=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isPreRepCh=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isPreChFName=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				// Always taken from Custom, whichever level is being evaluated; the same holds for
				// MIN_REQUIREMENTS below.
				long passPhMinLen =Long.parseLong((String)fields.get("PASS_PHRASE_LENGTH_Custom"));
				String dict=(String)fields.get(pPAs[ind++]+level);
				long unicodeChars=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long incremental=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long history=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long lastDigit=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				String regexPattern = (String)fields.get(pPAs[ind++]+level);
				long noOfCond=Long.parseLong((String)fields.get("MIN_REQUIREMENTS_Custom"));
				long condCount=0;
				long flag=0;
				boolean splRule= false;
				// A password at least this long passes whatever the other rules say; the flag is
				// applied after rating. Example: with 20, any password of 20 or more characters
				// ends with isFailed 0.
				if(passPhMinLen<=pwd.length() && !(passPhMinLen==0L)){
					condresult.put("passPhMinLen",1);
					passPhMinLenFlag = true;
				}else{
					condresult.put("passPhMinLen",0);
				}
				if(!(minLen==0L))
				{
					if((pwd.length()>=minLen))
					{
						++condCount;
						condresult.put("minLen",1);
					}
					else
					{
						++flag;
						condresult.put("minLen",0);
					}
				}
				// -1 turns the maximum off, whereas 0 turns the other numeric rules off.
				if(!(maxLen==-1L))
				{
					if((pwd.length()<=maxLen))
					{
						++condCount;
						condresult.put("maxLen",1);
					}
					else{
						++flag;
						condresult.put("maxLen",0);
					}
				}
				if(!(noOfSplCh==0L))
				{
					if(spl >= noOfSplCh)
					{
						++condCount;
						condresult.put("noOfSplCh",1);
					}
					else
					{
						++flag;
						condresult.put("noOfSplCh",0);
					}
				}
				
				if(!exWords.equals(""))
				{
					if((exWords.equals("")||!isExWordsAva(pwd,exWords)))
					{
						condresult.put("exWords",1);
					}
					else
					{
						splRule= true; /* A special rule operating in backend when PPE failed for this rule*/
						condresult.put("exWords",0);
					}
				}
				// isStWAlpha is the bit mask of allowed first-character classes read by
				// isPwdStWAlpha.
				if(isStWAlpha!=0)
				{
					if(isPwdStWAlpha(pwd, isStWAlpha))
					{
						++condCount;
						condresult.put("isStWAlpha",1);
					}
					else
					{
						++flag;
						condresult.put("isStWAlpha",0);
					}
				}
				if(!(isUpperCase==0L))
				{
					if(upper >= isUpperCase)
					{
						++condCount;
						condresult.put("isUpperCase",1);
					}
					else
					{
						++flag;
						condresult.put("isUpperCase",0);
					}
				}
				
				
				if(!(isLowerCase==0L))
				{
					if(lower >= isLowerCase)
					{
						++condCount;
						condresult.put("isLowerCase",1);
					}
					else
					{
						++flag;
						condresult.put("isLowerCase",0);
					}
				}
				if(!(isNumReq==0L))
				{
					if(num >= isNumReq)
					{
						++condCount;
						condresult.put("isNumReq",1);
					}
					else
					{
						++flag;
						condresult.put("isNumReq",0);
					}
				}
				if(isPalAva==1L)
				{
					if((!isPalindrome(pwd)))
					{
						++condCount;
						condresult.put("isPalAva",1);
					}
					else
					{
						++flag;
						condresult.put("isPalAva",0);
					}
				}
				
				if(!(isPreRepCh==0L))
				{
					if(!(isCharsRepeated(pwd, isPreRepCh)))
					{
						++condCount;
						condresult.put("isPreRepCh",1);
					}
					else{
						++flag;
						condresult.put("isPreRepCh",0);
					}
				}
				// The value is the window length used to compare the login name, and its
				// configured LDAP values, with the password.
				if(!(isPreChFName==0L))
				{
					if(!(pwdContainsName(loginName, pwd, isPreChFName,policyId)))
					{
						++condCount;
						condresult.put("isPreChFName",1);
					}
					else{
						++flag;
						condresult.put("isPreChFName",0);
					}
				}
				// dictCheck reads DICTIONARY_Custom and DICT_WORDS_CONTAINS_Custom itself and
				// leaves matchedDicWord in fields; that word is copied to condresult so the caller
				// can show it.
				if(!dict.equals("-1"))
				{
					if((dict.equals("-1")||!dictCheck(pwd,fields)))
					{
						condresult.put("dict",1);
					}
					else
					{
						splRule= true;
						condresult.put("dict",0);
						String matchedDicWord = "";
						if(fields.get("matchedDicWord") != null)
						{
							matchedDicWord = (String) fields.get("matchedDicWord");
						}
						condresult.put("matchedDicWord",matchedDicWord);
					}
				}
				if(!(unicodeChars==0L))
				{
					if(unic >= unicodeChars)
					{
						++condCount;
						condresult.put("unicodeChars",1);
					}
					else
					{
						++flag;
						condresult.put("unicodeChars",0);
					}
				}
				// Compares the new password with windows of the old one, using this value as the
				// window length.
				if(!(incremental==0L))
				{
					if(!((isCharsAvaFrmUN(oldPwd,pwd,incremental))))
					{
						++condCount;
						condresult.put("incremental",1);
					}
					else
					{
						++flag;
						condresult.put("incremental",0);
					}
				}
				if(lastDigit!=0L)
				{
					if(!isLastCharDigit(pwd,lastDigit))
					{
						++condCount;
						condresult.put("isLastDigit",1);
					}
					else
					{
						++flag;
						condresult.put("isLastDigit",0);
					}
				}
				if(!StringUtil.isEmpty(regexPattern)){
					if(StringUtil.validateStringOnRegex(pwd,regexPattern))
					{
						++condCount;
						condresult.put("isPwdSatisfyRegex",1);
					}
					else
					{
						++flag;
						condresult.put("isPwdSatisfyRegex",0);
					}
				}
				// Example: with MIN_REQUIREMENTS 3 and four enabled counted rules of which three
				// pass, the password passes, unless an excluded or dictionary word was found.
				if(!(noOfCond==-1L))
				{
					if(condCount >= noOfCond && splRule==false)
					{
						result.put("isFailed", 0);
					}
					else
					{
						result.put("isFailed", 1);
					}
				}
				else 
				{
					if(splRule==false && flag <= 0)
					{
						result.put("isFailed",0);
					}
					else
					{
						result.put("isFailed",1);
					}
				
				}
				break;
			}
			// isFailed was stored as an int, and optString turns it into "0" or "1". It is absent
			// when no level is forced, and that case also goes to getRating.
			if("0".equals(result.optString("isFailed")))
			{
				rating = 3;
			}
			else
			{
				// isSatisfied, reached through getRating, reads the unsuffixed POLICY_ID for the
				// LDAP name lookup; getPasswordPolicy wrote only POLICY_ID_<level>.
				fields.put("POLICY_ID",policyId);
				rating = getRating(loginName, pwd, oldPwd, fields);
			}
			// Applied after rating, so a long pass phrase keeps its computed rating but is no
			// longer failed.
			if(passPhMinLenFlag){
				result.put("isFailed", 0);
			}

			// With no forced level nothing was checked, so the password passes.
			if(isForcedFlag == false)
			{
				result.put("isFailed", 0);
			}
			// condresult holds only the rules that were enabled for the evaluated level.
			result.put("condresult", condresult);
			result.put("rating", rating);
			return result;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at validatePasswordPolicy - "+e.getMessage(),e);
			result.put("isFailed", 1);
			result.put("condresult", condresult);
			result.put("rating", 1);
			return result;
			
			
		}
	}
	
	/**
	 * True when the login name, or any LDAP value configured under PPE_PARAMS_NAME for the policy,
	 * shares a substring of pwdMatchLimit characters with the password; see isCharsAvaFrmUN. The
	 * login name is checked first. If the LDAP lookup fails, the result for the login name alone
	 * is returned.
	 */
	private static boolean pwdContainsName(String loginName, String pwd, long pwdMatchLimit,Long policyId) 
	{
		boolean isPwdContainsName = isCharsAvaFrmUN(loginName, pwd, pwdMatchLimit);
		
		try
		{
			JSONArray ldapList = getPpeParams(policyId, loginName, PPE_PARAMS_NAME);
			for(int i=0;i<ldapList.length();i++)
			{
				String ldapAttrVal = (String) (ldapList.get(i));
				if(isCharsAvaFrmUN(ldapAttrVal, pwd, pwdMatchLimit))
				{
					isPwdContainsName = true;
					return isPwdContainsName;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in pwdContainsName", e);
		}
		
		return isPwdContainsName;
	}

	/**
	 * True when the password contains any of the comma-separated words, ignoring case. An empty
	 * word would match every password; lists saved through savePPEValues pass
	 * validateExcludedWords, which drops blank parts.
	 */
	public static boolean isExWordsAva(String pwd,String exWords)
	{
		String[] arr=exWords.split(",");
		for(int i=0;i<arr.length;++i)
		{
			if(!((pwd.toLowerCase().indexOf(arr[i].toLowerCase()))==-1))
				return true;
		}
		return false;
	}
	/**
	 * isStWAlpha is a bit mask of allowed first-character classes: 1 upper case, 2 lower case, 4
	 * ASCII special (the same ranges as setCNSCount), 8 digit. Example: 5 allows "#abc" and "Abc"
	 * but not "abc". These are the same values as alphaOption in isValidPPEValues. Bit 8 uses
	 * Character.isDigit, which also accepts non-ASCII digits. An empty password throws
	 * StringIndexOutOfBoundsException.
	 */
	public static boolean isPwdStWAlpha(String pwd,int isStWAlpha)
	{
		Character ch = pwd.charAt(0);
		if((isStWAlpha&(1))!=0 && (ch<='Z' && ch>='A'))
			return true;
		if((isStWAlpha&(1<<1))!=0 && (ch<='z' && ch>='a'))
			return true;
		if((isStWAlpha&(1<<2))!=0 && ((ch<='/' && ch>=' ') || (ch<='@' && ch>=':') || (ch<='`' && ch>='[') || (ch<='~' && ch>='{')))
			return true;
		if((isStWAlpha&(1<<3))!=0 && Character.isDigit(ch))
			return true;
		
		return false;
	}
	/**
	 * Splits the joined dictionary text back into words on "||" and compares ignoring case. When
	 * DICT_WORDS_CONTAINS_Custom is "true", a word anywhere in the password matches; otherwise the
	 * whole password must equal a word. The first match is stored as matchedDicWord, which is
	 * reset first so a word from an earlier call does not remain. Entries of length 0 are skipped.
	 * A missing DICT_WORDS_CONTAINS_Custom key throws.
	 */
	public static boolean dictCheck(String pwd,JSONObject fields) throws Exception
	{
		String dictWords = getDictWords(fields,false);
		String[] arr = dictWords.split(Pattern.quote("||"));
		fields.put("matchedDicWord", "");
		if(((String)fields.get("DICT_WORDS_CONTAINS_Custom")).equals("true"))	//Checks only whether password contains a dictionary word, does not test word positions
		{
			for(int i=0;i<arr.length;++i)
			{
				if(arr[i].length() > 0)
				{
					//Comparison without case sensitivity
					if((!((pwd.toLowerCase().indexOf(arr[i].toLowerCase()))==-1)))
					{
						fields.put("matchedDicWord",arr[i]);
						return true;
					}
				}
			}
		}
		else		//Checks whether the password is equal to one of its words
		{
			for(int i=0;i<arr.length;++i)
			{
				if(arr[i].length() > 0)
				{
					//Comparison without case sensitivity
					if((pwd.toLowerCase().equals(arr[i].toLowerCase())))
					{
						fields.put("matchedDicWord",arr[i]);
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Slides a window of isPreChFName characters over userName and returns true if any window
	 * appears in the password, ignoring case; -1 uses the whole name as the only window. Example:
	 * name "jsmith" with length 4 gives the windows jsmi, smit and mith, and the password
	 * "Smith2024" contains "smit", so the result is true. A length greater than the name leaves no
	 * window, which gives false. The callers shown skip the check when the length is 0. Any
	 * exception, such as a null name, returns false.
	 */
	public static boolean isCharsAvaFrmUN(String userName, String pwd,Long isPreChFName)
	{
		try{
			boolean rep=false;
			String lowerPwd = pwd.toLowerCase();
			String uName=userName.toLowerCase();

			for(int i=0;i<uName.length();++i)
			{
				int condition = (isPreChFName != -1)? (i+isPreChFName.intValue()) : (i+uName.length());// end index of the substring to check
				if(condition<=uName.length())
				{
					String check = uName.substring(i,condition);
					if((lowerPwd.contains(check)))
					{
						rep = true; // if any of the substring matches
						break;
					}
				}
			}
		
			return rep;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at isCharsAvaFrmUN - "+e.getMessage(),e);
		}
		return false;
	}
	
	/**
	 * True when some character occurs more than isPreRepCh times in a row, ignoring case. Example
	 * with 2: "aab" is false (a run of 2) and "xaaab" is true (a run of 3). A password shorter
	 * than isPreRepCh + 1 cannot hold such a run and returns false at once.
	 */
	public static boolean isCharsRepeated(String pwd,Long isPreRepCh){
		pwd = pwd.toLowerCase(); // case insensitive by changing to lower case
		
		boolean same = false;
		int repCh = isPreRepCh.intValue();
		if(pwd.length()<repCh+1)
		{
			return false;
		}
		for(int i=0;i<(pwd.length()-repCh);++i)
		{
			int count=1;
			for(int j=i;count<=(repCh) && j<(pwd.length()-1);++j)
			{
				if(pwd.charAt(j)==pwd.charAt(j+1))
				{
					count++;
				}
				else
				{
					break;
				}
			}
			
			if(count>isPreRepCh)
				same = true;
		}
		return same;
	}
	

	/**
	 * Compares the ends pairwise, ignoring case. An empty or one-character password counts as a
	 * palindrome, and isValidPPEValues accordingly rejects a maximum length of 1 together with the
	 * palindrome rule.
	 */
	public static boolean isPalindrome(String pwd){
		pwd = pwd.toLowerCase(); // case insensitive by changing to lower case
		int n=pwd.length(); 
		for(int i=0;i<n/2;++i){
			if((pwd.charAt(i))!=(pwd.charAt(n-i-1)))
				return false;
		}
		return true;
	}
	/**
	 * Tests only the last character with Character.isDigit, which also accepts non-ASCII digits.
	 * An empty password throws StringIndexOutOfBoundsException.
	 */
	public static boolean isLastCharDigit(String pwd, long lastDigit)
	{
		return Character.isDigit(pwd.charAt((pwd.length()-1)));
	}


	/**
	 * Scores 3 when the password meets Custom (if Custom is forced) or otherwise Strong, 2 when it
	 * meets Good, and 1 otherwise. fields must hold every level's keys and an unsuffixed
	 * POLICY_ID, because isSatisfied reads them.
	 */
	public static int getRating(String userName, String pwd, String oldPwd, JSONObject fields) throws Exception
	{
		if(isStrongPwd(userName,pwd,oldPwd,fields))
			return 3;
		else if(isSatisfied(userName,pwd,oldPwd,"Good",fields))
			return 2;
		return 1;
	}
	
	/**
	 * Custom takes Strong's place as the top tier whenever Custom is forced anywhere.
	 */
	public static boolean isStrongPwd(String userName,String pwd, String oldPwd,JSONObject fields) throws Exception
	{
		String finalLevel = "Strong";
		String isCusSel = (String)fields.get("FORCE_LEVEL_Custom");
		if(!(isCusSel.equals("0")))	//See if custom rule is selected
		{
			finalLevel = "Custom";
		}
		return isSatisfied(userName,pwd,oldPwd,finalLevel,fields);
		
	}
	/**
	 * Checks one level as a strict conjunction: every enabled rule must pass, and excluded and
	 * dictionary words count like any other rule. Zero disables a rule, except MAX_LEN, where -1
	 * does; a zero minimum passes trivially. Unlike the evaluator, the pass phrase length comes
	 * from this level, and a password meeting it returns true before any rule is tested. The &&
	 * chain short-circuits, so the LDAP name lookup and the dictionary read run only when the
	 * cheaper checks before them passed.
	 */
	public static boolean isSatisfied(String userName,String pwd, String oldPwd,String level,JSONObject fields) throws Exception{
		String[] pPAs={"MIN_LEN","MAX_LEN","NO_OF_SPL_CHARS","EXCLUDED_WORDS","START_WITH_ALPHA","UPPER_CASE","LOWER_CASE","NUMERAL_REQ","PALINDROME_REQ","PREVENT_REPEATED_CHARS","PREVENT_CHARS_FRM_NAME","DICTIONARY","UNICODE_CHARS","INCREMENTAL_PWD","PASSWORD_HISTORY","DISALLOW_DIGIT_AS_LAST_CHAR","REGEX"};
		
		Long lower = 0L;
		Long upper = 0L;
		Long num = 0L;
		Long spl = 0L;
		Long unic = 0L;
		JSONObject charCount = setCNSCount(pwd);
		lower = (Long) charCount.get("lower");
		upper = (Long) charCount.get("upper");
		num = (Long) charCount.get("numbers");
		unic = (Long) charCount.get("unicode");
		spl = (Long) charCount.get("specialchars");
		level="_"+level;
		
		int ind = 0;
		long minLen=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long maxLen=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long noOfSplCh=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		String exWords=(String)fields.get(pPAs[ind++]+level);
		int isStWAlpha = Integer.parseInt((String)fields.get(pPAs[ind++]+level));
		long noOfUpperCase=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long noOfLowerCase=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long noOfNumericChars=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long isPalAva=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long isPreRepCh=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long isPreChFName=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long passPhMinLen=Long.parseLong((String)fields.get("PASS_PHRASE_LENGTH"+level));
		String dict=(String)fields.get(pPAs[ind++]+level);
		long noOfUnicodeChars=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long incremental=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long history=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		long lastDigit=Long.parseLong((String)fields.get(pPAs[ind++]+level));
		String regex = (String)fields.get(pPAs[ind++]+level);
		long noOfCond=Long.parseLong((String)fields.get("MIN_REQUIREMENTS"+"_Custom"));
		// Must be a Long under the plain POLICY_ID key; validatePasswordPolicy(Long, ...) puts it
		// there before calling getRating.
		Long policyId = (Long)fields.get("POLICY_ID");
		if(passPhMinLen<=pwd.length() && !(passPhMinLen==0L)){
			return true;
		}
		if(pwd.length()>=minLen && (maxLen==-1L||pwd.length()<=maxLen) && spl >= noOfSplCh && (exWords.equals("")||!isExWordsAva(pwd,exWords)) && ((isStWAlpha==0 || isPwdStWAlpha(pwd, isStWAlpha))) &&  (noOfUpperCase==0L || upper >= noOfUpperCase)&& (noOfLowerCase==0L || lower >= noOfLowerCase)&&(noOfNumericChars==0L || (num >= noOfNumericChars))&&(isPalAva!=1L || (!isPalindrome(pwd)))&&(isPreRepCh==0L|| (!isCharsRepeated(pwd, isPreRepCh)))&&(isPreChFName==0L||(!(pwdContainsName(userName, pwd,isPreChFName,policyId))))&&(noOfUnicodeChars==0 || (unic>=noOfUnicodeChars))&&(incremental==0 || !isCharsAvaFrmUN(oldPwd,pwd,incremental))&&(lastDigit==0 || !(isLastCharDigit(pwd,lastDigit)))&&(StringUtil.isEmpty(regex) || StringUtil.validateStringOnRegex(pwd,regex))){
			return true;
		}
		else
			return false;
	}


	/**
	 * Returns false only when the password matches one of the first N rows of
	 * getPasswordList(loginId, false), where N is the Custom level's PASSWORD_HISTORY. That is the
	 * same order from which updatePasswordHistory takes its latest entry. Example: with history 3,
	 * only three hashes are compared, even if up to MAX_PASSWORDS are stored. If the policy is not
	 * enforced, history is 0, no rows exist, or any exception occurs, it returns true.
	 */
	public static boolean isPHSatisfied(Long policyId,Long loginId,String password)
	{
		logger.log(Level.INFO,"Password Reset history checking for loginId-"+loginId);
		try{
			if(isPwdPolicyEnabled(policyId))
			{
				Criteria crit = new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("SSPPasswordPolicy", "LEVEL_NAME"), "Custom", QueryConstants.EQUAL));
				DataObject dObj = CommonUtil.getPersistence().get("SSPPasswordPolicy", crit);
				Long isPHEnabled=0L;
				if(!dObj.isEmpty())
				{
					Row r = dObj.getFirstRow("SSPPasswordPolicy");
					isPHEnabled  = (Long)(r.get(PASSWORD_HISTORY));
					if(isPHEnabled > 0L)
					{
							DataObject obj = getPasswordList(loginId, false);
						
						if(!obj.isEmpty())
						{
							Iterator it = obj.getRows("SSPUserCredentials");
							//iterating through the maximum value of the parameter defining number of passwords to be kept in history continuously 
							for(int i=0;i<isPHEnabled && it.hasNext();++i)
							{
								Row row = (Row) it.next();
								// The salt is the row's own ADDED_TIME, the same value
								// updatePasswordHistory used when it stored the hash, so the
								// candidate is hashed again for each row.
								String encPassword = AuthUtil.getEncryptedPassword(password, String.valueOf(row.get("ADDED_TIME")), ENCRYPT_TYPE);
								if(encPassword.equals((String) row.get("CRYPTED_PASSWORD")))
								{
									logger.log(Level.INFO,"Password Reset failed. Password history requirements does not match for loginId-"+loginId);
									return false;
								}
							}
							return true;
						}
					}
					return true;
				}
				return true;
			}
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at isPHSatisfied - "+e.getMessage(),e);
			return true;
		}
	}
	
	/**
	 * Loads all history rows of a login sorted by ADDED_TIME, with sortOrder passed as the
	 * SortColumn direction flag. The callers use false to read the latest entries and true to pick
	 * the row to delete. Returns null if the query fails.
	 */
	public static DataObject getPasswordList(Long loginId,boolean sortOrder)
	{
		DataObject dObj = null;
		try{
			Criteria cri = new Criteria(Column.getColumn("SSPUserCredentials","LOGIN_ID"),loginId,QueryConstants.EQUAL);
			SelectQuery sq=new SelectQueryImpl(Table.getTable("SSPUserCredentials"));
			sq.addSelectColumn(Column.getColumn("SSPUserCredentials","UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserCredentials","LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserCredentials","CRYPTED_PASSWORD"));
			sq.addSelectColumn(Column.getColumn("SSPUserCredentials","ADDED_TIME"));
			sq.setCriteria(cri);
			sq.addSortColumn(new SortColumn("SSPUserCredentials","ADDED_TIME",sortOrder));
			dObj = CommonUtil.getPersistence().get(sq);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at getPasswordList - "+e.getMessage(),e);
		}
		return dObj;
	}
	
	/**
	 * Records a new history entry only when the Custom level's PASSWORD_HISTORY is non-zero. Once
	 * MAX_PASSWORDS rows exist, one row is removed first. The new hash uses the current time as
	 * salt, and ADDED_TIME stores that same value, which isPHSatisfied relies on to compute the
	 * hash again. Errors are logged only.
	 */
	public static void updatePasswordHistory(Long loginId,String password,Long policyId)
	{
		Connection connection = null;
		try
		{
			boolean isPasswordAvailable = false;
			Row row;
			Long addedTime= System.currentTimeMillis();
			Criteria crit = new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SSPPasswordPolicy", "LEVEL_NAME"), "Custom", QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get("SSPPasswordPolicy", crit);
			Long isPHEnabled=0L;
			if(!dObj.isEmpty()) 
			{
				Row r = dObj.getFirstRow("SSPPasswordPolicy");
				isPHEnabled  = (Long)(r.get(PASSWORD_HISTORY));
				if(isPHEnabled.longValue() != 0L)
				{
					int rowsCount = 0;
					SelectQuery sq=new SelectQueryImpl(Table.getTable("SSPUserCredentials"));
					crit= new Criteria(Column.getColumn("SSPUserCredentials","LOGIN_ID"),loginId,QueryConstants.EQUAL);
					sq.setCriteria(crit);
					Column col = (new Column("SSPUserCredentials","UNIQUE_ID")).count();
					sq.addSelectColumn(col);
					RelationalAPI relAPI = RelationalAPI.getInstance();
					connection = relAPI.getConnection();
					DataSet dataSet = relAPI.executeQuery(sq, connection);
					while(dataSet.next())
					{
						// COUNT(UNIQUE_ID) returns a single row, whose value the loop keeps.
						rowsCount = (Integer)dataSet.getValue(1);
					}
					dataSet.close();
					dObj = getPasswordList(loginId, false);
					if(!dObj.isEmpty())
					{
						row = dObj.getFirstRow("SSPUserCredentials");
						// Only the latest entry is compared, so a password used earlier but not
						// last is recorded again.
						String encPassword = AuthUtil.getEncryptedPassword(password, String.valueOf(row.get("ADDED_TIME")), ENCRYPT_TYPE);
						if(encPassword.equals((String) row.get("CRYPTED_PASSWORD")))
						{
							isPasswordAvailable = true;
						}
					}
					if(!isPasswordAvailable)
					{
						// Example: with 24 stored entries, the first row of the true-ordered list
						// is deleted before the new one is added, so the count stays at 24.
						if(rowsCount >= MAX_PASSWORDS)
						{
							dObj = getPasswordList(loginId, true);
							row = dObj.getFirstRow("SSPUserCredentials");
							Long oldValue = (Long) row.get("UNIQUE_ID");
							crit = new Criteria(Column.getColumn("SSPUserCredentials","UNIQUE_ID"),oldValue,QueryConstants.EQUAL);
							CommonUtil.getPersistence().delete(crit);
						}
						row = new Row("SSPUserCredentials");
						row.set("LOGIN_ID",loginId);
						row.set("CRYPTED_PASSWORD",AuthUtil.getEncryptedPassword(password, String.valueOf(addedTime), ENCRYPT_TYPE));
						row.set("ADDED_TIME",addedTime);
						dObj.addRow(row);
						logger.log(Level.INFO,"Password updated for checking history requirements for loginId-"+loginId);
						CommonUtil.getPersistenceLite().update(dObj);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at updatePasswordHistory - "+e.getMessage(),e);
		}
		finally
		{
			try{
				if(connection != null){
					connection.close();
				}
			}
			catch (SQLException se) {
				logger.log(Level.SEVERE, "SQLException at updatePasswordHistory - " + se.getMessage(), se);
			}
		}
	}
	
	/**
	 * Result contains, for each matching dictionary, ***START_OF_DICTIONARY***\n followed by
	 * the dict file name, ===, the file contents separated by \n and ***END_OF_DICTIONARY***\n
	 * @param domainName domain whose policies' dictionaries are sent when dictNeeded is -1
	 * @param dictNeeded name of the dictionary file needed, or -1 for all
	 * @return the dictionaries as a single string
	 */
	public static String getDictFilesForSyncAgent(String domainName, String dictNeeded)
	{
		// File names are parsed as in deleteAllDictsForPolicy: the text between the last
		// underscore and the four-character extension is taken as a policy id. With dictNeeded -1,
		// defaultDictionary.txt and the files of the domain's policies are included. A file whose
		// suffix is not a number throws, and an empty string is returned, because dictonaries is
		// assigned only after the loop.
		String dictonaries = "";
		ArrayList policyIds = new ArrayList();
		String dictDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"resources"+File.separator+"dictionaries"+File.separator;
		
		policyIds = com.calvodex.adssp.server.configuration.policy.PolicyHandler.getAllPolicyIdsForDomain(domainName);
		try{
			File folder = new File(dictDir);
			File[] listOfFiles = folder.listFiles();
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<listOfFiles.length;++i)
			{
				String temp[] = listOfFiles[i].toString().split("\\\\");
				String dictFileName = temp[temp.length-1];
				
				String dic = dictFileName.substring(0,(dictFileName.length()-4));
				dic = dic.substring((dic.lastIndexOf("_")+1));
				
				if((dictNeeded.equals("-1") && (dictFileName.equals("defaultDictionary.txt") || policyIds.contains(Long.parseLong(dic)))) || (dictNeeded != "-1" && dictFileName.equals(dictNeeded))){
					BufferedReader br = new BufferedReader(new FileReader(listOfFiles[i]));
					sb.append("***START_OF_DICTIONARY***\n");
					sb.append(dictFileName);
					sb.append("===");
					
					for(String line = br.readLine();line!=null;line = br.readLine())
					{
						sb.append(line);
						sb.append("\n");
					}
					sb.append("***END_OF_DICTIONARY***\n");
					br.close();
				}
			}
			dictonaries = sb.toString();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at getDictFilesForSyncAgent - "+e.getMessage(),e);
		}
		return dictonaries;
	}
	/**
	 * Returns the first row of the policy whose FORCE_LEVEL has the GINA bit set, serialized as
	 * COLUMN=value|| pairs with the dictionary timestamp appended, or null. The level name is not
	 * filtered. FORCE_LEVEL is the binary number WEB GINA MOB, so 2, 3, 6 and 7 (010, 011, 110,
	 * 111) are exactly the values with the middle bit on. Null is also returned when the policy
	 * allows neither reset nor change password, or on any error; getPwdPolicyResultForAgent treats
	 * null as no rules to check.
	 */
	public static String getPwdPolicyForAgent(Long policyId)
	{
		try{
			
			String forceLevel[] = new String[] {"2","3","6","7"};
			
			Criteria criteria = new Criteria(Column.getColumn("SSPPasswordPolicy", FORCE_LEVEL),forceLevel,QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"),policyId,QueryConstants.EQUAL));
			DataObject obj = CommonUtil.getPersistence().get("SSPPasswordPolicy", criteria);
			if(obj.isEmpty())
			{
				return null;
			}
			if(!isRPOrCPPermitted(policyId))
			{
				return null;
			}
			//Result contains values as <Column Name>=<Value>||<Column Name>=<Value>|| and so on.....
			Row r = obj.getFirstRow("SSPPasswordPolicy");
			StringBuilder sb = new StringBuilder();
			List columnList  = r.getColumns();
			
			for(int j = 0;j<(columnList.size());++j)
			{
				String column = (String)columnList.get(j);
				String value = (r.get(column)!=null)? r.get(column).toString():"";
				sb.append(column);
				sb.append("=");
				sb.append(value);
				sb.append("||");
			}
			String str = addDictFileLastModified(sb);
			return str;
		}
		
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at getPwdPolicyForAgent - "+e.getMessage(),e);
			return null;
		}
			
	}
	/**
	 * True when RESET_PASSWORD or CHANGE_PASSWORD in PolicyConfiguration is the string "true"; any
	 * other value, or an error, gives false.
	 */
	public static boolean isRPOrCPPermitted(Long policyId)
	{
		try
		{
			JSONArray columnNames = new JSONArray();
			columnNames.put("RESET_PASSWORD");
			columnNames.put("CHANGE_PASSWORD");
			JSONObject result = MFAUtil.getRequiredPCValues(policyId,columnNames, "PolicyConfiguration");
			if(((String)result.get("RESET_PASSWORD")).equals("true") || ((String)result.get("CHANGE_PASSWORD")).equals("true"))
			{
				return true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at isRPOrCPPermitted - "+e.getMessage(),e);
		}
		return false;
	}
	//Function to fetch value for a particular rule from string formed to send for syncing to agent
	public static int extractPwdPolicyValue(String configString, String keyName)
	{
		// Finds KEY= in a string built by getPwdPolicyForAgent and parses the text up to the next
		// || (or the end) as an int. Example: in "MIN_LEN=8||MAX_LEN=16||", MAX_LEN yields 16. A
		// missing key or a non-numeric value returns 0.
		String keyIdentifier = keyName  + "=";
		int index = configString.indexOf(keyIdentifier);
		if(index != -1)
		{
			index += keyIdentifier.length();  
			String valueString;
			int endIndex = configString.indexOf("||",index);
			if (endIndex == -1)
			{
				endIndex = configString.length();
			}
			valueString = configString.substring(index,endIndex);
			try 
			{
				return Integer.parseInt(valueString);
			} 
			catch (NumberFormatException e) 
			{
				logger.log(Level.SEVERE,"Exception in extractPwdPolicyValue",e);
			}  
		}
		return 0;
	}
	public static String addDictFileLastModified(StringBuilder sb)
	{
		// Appends DICTIONARY_UPDATED_TIME=<last-modified millis>|| unless the DICTIONARY value
		// taken from the string is -1. A missing file yields 0, as File.lastModified does.
		String str=sb.toString();
		String dictName = str.substring(str.indexOf("DICTIONARY="));
		dictName = dictName.substring(str.indexOf("=")+2);
		dictName = dictName.substring(0,dictName.indexOf("||"));
		
		if(dictName.equals("-1"))
		{
			return str;
		}
		String dictDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"resources"+File.separator+"dictionaries"+File.separator;
		File file = new File(dictDir+"\\"+dictName);
		Long lastUpdatedTimeLong = file.lastModified();	
		String lastUpdatedTime = Long.toString(lastUpdatedTimeLong);
		str = str+"DICTIONARY_UPDATED_TIME="+lastUpdatedTime+"||";
		return str;
	}
	/**
	 * True when the policy's Custom level row has FORCE_LEVEL greater than 0, that is, it is
	 * enforced on at least one of web, GINA or mobile. Errors give false, which isPHSatisfied
	 * treats as no history check.
	 */
	public static boolean isPwdPolicyEnabled(Long policyId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SSPPasswordPolicy", "LEVEL_NAME"), "Custom", QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("SSPPasswordPolicy", FORCE_LEVEL), 0, QueryConstants.GREATER_THAN));
			return !CommonUtil.getPersistence().get("SSPPasswordPolicy",crit).isEmpty();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at isPwdPolicyEnabled - "+e.getMessage(),e);
		}
		return false;
	}
	/**
	 * Resolves the domain's policies through PolicyConfiguration and returns true when any of them
	 * has a Custom level row with FORCE_LEVEL 7, enforcement on all three of web, GINA and mobile.
	 * A domain with no policies, or any error, gives false.
	 */
	public static boolean isPwdPolicyEnabled(String domainDnsName)
	{
		try
		{
			String domainName=DomainHandler.getDomainDetails(domainDnsName).optString("DOMAIN_NAME",null);
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("PolicyConfiguration", crit);
			if(dObj.isEmpty())
			{
				return false;
			}
			
			ArrayList<Long> policyIds = new ArrayList<Long>();
			for(Iterator<Row> it = dObj.getRows("PolicyConfiguration");it.hasNext();)
			{
				policyIds.add((Long) it.next().get("POLICY_ID"));
			}
			
			Long[] arr = new Long[policyIds.size()];
			policyIds.toArray(arr);
			crit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "POLICY_ID"), arr, QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "LEVEL_NAME"), "Custom", QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, FORCE_LEVEL), PPE_FORCED_IN_GINA_FLAG, QueryConstants.EQUAL));
			dObj = CommonUtil.getPersistence().get(PASSWORD_POLICY_TABLE,crit);
			if(dObj.isEmpty())
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at isPwdPolicyEnabled - "+e.getMessage(),e);
		}
		return false;
	}
	//HIBP related operations implemented here
	public static Boolean isHIBPEnabled()
	{
		// Boolean.valueOf is true only for the text "true", ignoring case, so an unset parameter
		// reads as disabled.
		return Boolean.valueOf(ADSSPPersUtil.getSyMParameter(HIBP));
	}
	public static void updateHIBPStatus(Boolean isHIBPEnabled)
	{
		ADSSPPersUtil.updateSyMParameter(HIBP, isHIBPEnabled.toString());
	}
	/**
	 * Uses the HIBP range API: only the first five hex characters of the SHA-1 hash are sent. The
	 * response lines have the form SUFFIX:COUNT and are scanned for the remaining 35 characters
	 * followed by a colon. Each line is lower-cased first, because shaHashGeneration produces
	 * lower-case hex. Returns false when HIBP is off or the request fails, so a network error does
	 * not block a password.
	 */
	public static Boolean hibpCheck(String password)
    {
		Boolean isPwned = false;
		try
		{
			if(isHIBPEnabled()){
			    String encPassword = shaHashGeneration(password);
			    String sufixSubEncPass = encPassword.substring(5)+":";
			    String Url = HIBP_URL+encPassword.substring(0, 5);
			    
			    URL url = new URL(Url);
			    HttpURLConnection conn = ADSURLConnection.openADSURLGetConnection(url);
			    conn.setRequestMethod("GET");
			    conn.setRequestProperty("content-type", "application/json");
			    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			    String output;
		        while ((output = br.readLine()) != null) 
		        {
		            if(output.toLowerCase().startsWith(sufixSubEncPass)) // matches the remaining part of the hash
		            {
		            	isPwned = true;
		            	break;
		            }
		        }
			}
	      
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception at hibpCheck - "+e.getMessage(),e);
		}
		return isPwned;
    }
	/**
	 * Returns the SHA-1 digest as 40 lower-case hex characters; BigInteger.toString drops leading
	 * zeros, so they are added back. The bytes come from the platform default charset, so a
	 * non-ASCII password hashes according to that charset.
	 */
	public static String shaHashGeneration(String input) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1"); 
        byte[] messageDigest = md.digest(input.getBytes());
        BigInteger no = new BigInteger(1, messageDigest); 
        String hashtext = no.toString(16); 
        while (hashtext.length() < 40) { 
            hashtext = "0" + hashtext; 
        } 
        return hashtext; 
    }
	/**
	 * Splits the agent's comma-separated decimal values into an int array and decrypts them
	 * natively with the key PMHandler holds for that domain and machine. Returns null when no key
	 * exists or more than 129 values arrive. A non-numeric value throws NumberFormatException to
	 * the caller.
	 */
	public static String decryptSyncAgentEncryptedPassword(String encrypted_password,String machineName,String decodedDomainStr)
	{
		String encryptionKey = PMHandler.getEncryptionKey(decodedDomainStr,machineName);
		String encryptedPasswordBytes[] = encrypted_password.split(",");
		if(encryptionKey != null && encryptedPasswordBytes.length<= 129)
		{
			int encrypted_bytes[] = new int[encryptedPasswordBytes.length];
			int iterator=0;
			for(String s : encryptedPasswordBytes)
			{
				encrypted_bytes[iterator++] = Integer.parseInt(s);
			}
			ADSNativeHandler nativeHandler= new ADSNativeHandler();
			String decrypted_password = nativeHandler.getDecryptedText(encrypted_bytes, encryptionKey);
			return decrypted_password;
		}
		return null;
	}
	/**
	 * Counts level rows enforced anywhere other than mobile only: FORCE_LEVEL 1 is "001", so
	 * excluding 0 and 1 leaves every value with the web or GINA bit set. The technician policy is
	 * left out.
	 */
	public static int getEnforcedPolicyCount()
	{
		Long technicianPolicyId = com.calvodex.adssp.server.configuration.policy.PolicyHandler.getTechnicianPolicyID();
		Criteria policyMatchedCrit  = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "FORCE_LEVEL"), new String[]{"0","1"}, QueryConstants.NOT_IN);
		policyMatchedCrit = policyMatchedCrit.and(new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE,"POLICY_ID"),technicianPolicyId, QueryConstants.NOT_EQUAL,false));
		return DBUtil.getRowsCount(PASSWORD_POLICY_TABLE, policyMatchedCrit);
	}
	
	/**
	 * Counts rows with FORCE_LEVEL 7 across all policies, the technician policy included.
	 */
	public static int getEnforcedInGinaPolicyCount()
	{
		Criteria ppeForcedForGinaCrit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, FORCE_LEVEL), PPE_FORCED_IN_GINA_FLAG,QueryConstants.EQUAL);
		return DBUtil.getRowsCount(PASSWORD_POLICY_TABLE, ppeForcedForGinaCrit);
	}
	
	/**
	 * Counts rows with SHOW_POLICY_REQUIREMENTS 1, leaving out the technician policy.
	 */
	public static int getShowPolicyEnabledCount()
	{
		Long technicianPolicyId = com.calvodex.adssp.server.configuration.policy.PolicyHandler.getTechnicianPolicyID();
		Criteria showPPERulesCrit  = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, SHOW_POLICY_REQUIREMENTS), "1",QueryConstants.EQUAL);
		showPPERulesCrit = showPPERulesCrit.and(new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE,"POLICY_ID"),technicianPolicyId, QueryConstants.NOT_EQUAL,false));
		
		return DBUtil.getRowsCount(PASSWORD_POLICY_TABLE,showPPERulesCrit);
		
	}
	
	/**
	 * Counts level rows with a non-zero PASSWORD_HISTORY, over all policies and levels.
	 */
	public static int getPasswordHistoryEnabledCount()
	{
		Criteria passwordHistoryEnabledCrit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, PASSWORD_HISTORY), "0", QueryConstants.NOT_EQUAL);
		return DBUtil.getRowsCount(PASSWORD_POLICY_TABLE, passwordHistoryEnabledCrit);
	}
	/**
	 * Gives the same summary as the other wrapper, but around the older flag-based evaluator.
	 * isFailed is unboxed with an int cast; if that throws, every flag stays false.
	 */
	public static JSONObject validatePasswordPolicy(String loginName,String pwd, String oldPwd,long policyId)throws Exception{
		 boolean isPPESatisfied = false;
		 boolean isHIBPSatified = false;
		 String statusMsg = "adssp.error.reset.server_side_validation_failed";
		 JSONObject result=new JSONObject();
		 try
		 {
			 result = validatePasswordPolicy(loginName,policyId,pwd,oldPwd);
			 isPPESatisfied = (int)result.get("isFailed") == 0;
			 if(isPPESatisfied){//checking HIBP only if PPE is satisfied
			  	isHIBPSatified = !hibpCheck(pwd);
				if(!isHIBPSatified){
					statusMsg = "adssp.admin.integration.status_msg.hibp";
				}
			 }
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"Exception at validatePasswordPolicy - "+e.getMessage(),e);
		 }
		 result.put("isHIBPSatified", isHIBPSatified);
		 result.put("isPPESatisfied", isPPESatisfied);
		 result.put("pwdCheckResult",isHIBPSatified && isPPESatisfied);
		 result.put("statusMsg",statusMsg);
		return result;
	}
	/**
	 * Older evaluator in which most rules are on/off flags with fixed thresholds. UPPER_CASE turns
	 * into a mixed-case rule needing one upper-case and one lower-case letter. Repeated characters
	 * are limited to runs of two, name and old-password similarity use windows of 5, and unicode
	 * needs at least one character. The rest works as in the count-based evaluator: only the first
	 * forced level is checked, splRule covers excluded and dictionary words, MIN_REQUIREMENTS -1
	 * means all rules, and the pass phrase and no-forced-level overrides apply.
	 */
	public static JSONObject validatePasswordPolicy(String loginName,long policyId,String pwd, String oldPwd) throws Exception {
		JSONObject result=new JSONObject();
		JSONObject condresult=new JSONObject();
		try
		{
			boolean passPhMinLenFlag = false , isForcedFlag = false;
			int rating=1;
			String[] pPAs={"MIN_LEN","MAX_LEN","NO_OF_SPL_CHARS","EXCLUDED_WORDS","START_WITH_ALPHA","MIXED_CASE","NUMERAL_REQ","PALINDROME_REQ","PREVENT_REPEATED_CHARS","PREVENT_CHARS_FRM_NAME","DICTIONARY","UNICODE_CHARS","INCREMENTAL_PWD","PASSWORD_HISTORY"};

			JSONObject fields=new JSONObject();
			getPasswordPolicy(policyId,fields);
			// Rewrites the Custom counts as flags, 0 becoming -1 and any other value 1, so the
			// checks below compare with 1. Only the Custom keys are rewritten.
			fields.put("START_WITH_ALPHA_Custom",((fields.optString("START_WITH_ALPHA_Custom")).equals("0"))?"-1":"1");
			fields.put("MIXED_CASE_Custom",((fields.optString("UPPER_CASE_Custom")).equals("0"))?"-1":"1");
			fields.put("PREVENT_REPEATED_CHARS_Custom",((fields.optString("PREVENT_REPEATED_CHARS_Custom")).equals("0"))?"-1":"1");
			fields.put("UNICODE_CHARS_Custom",((fields.optString("UNICODE_CHARS_Custom")).equals("0"))?"-1":"1");
			fields.put("INCREMENTAL_PWD_Custom",((fields.optString("INCREMENTAL_PWD_Custom")).equals("0"))?"-1":"1");
			fields.put("PREVENT_CHARS_FRM_NAME_Custom",((fields.optString("PREVENT_CHARS_FRM_NAME_Custom")).equals("0"))?"-1":"1");
			String conditionsForced[]={"(minLen!=0)","(maxLen !=-1)","(noOfSplCh!=0)","(exWords !='')","(isStWAlpha == '1')","(isMixedCase == '1')","(isNumReq != 0)","(isPalAva == '1' )","(isPreRepCh == '1')","(isPreChFName == '1' )","(dict!='-1')","(unicodeChars!='0')","(incremental!='0')","pwdHistory!='0'"};
			String conditions[]={"(pwd.length < minLen)","(maxLen !=-1 && pwd.length > maxLen)","(spl < noOfSplCh)","(exWords !='' && isExWordsAva(pwd, exWords))","(isStWAlpha == '1' && !isPwdStWAlpha(pwd))","(isMixedCase == '1' && !isConMixedCase(pwd,lower,upper))","(isNumReq != 0 && num < isNumReq)","(isPalAva == '1' && isPalindrome(pwd))","(isPreRepCh == '1' && isCharsRepeated(pwd))","(isPreChFName == '1' && isCharsAvaFrmUN(userName, pwd))","(dict!='-1' && dictCheck(pwd,fields))","(unicodeChars!='0' && unic<=0)","(incremental != '0' && isCharsAvaFrmUN(oldPwd, pwd))","false"};
			
			Long lower = 0L;
			Long upper = 0L;
			Long num = 0L;
			Long spl = 0L;
			Long unic = 0L;
			JSONObject charCount = setCNSCount(pwd);
			lower = (Long) charCount.get("lower");
			upper = (Long) charCount.get("upper");
			num = (Long) charCount.get("numbers");
			unic = (Long) charCount.get("unicode");
			spl = (Long) charCount.get("specialchars");
			
			boolean isFailed=false;

			String[] levels = {"Custom","Strong","Good","Weak","Too Short"};
			for(int l = 0;l<levels.length;++l)
			{
				String level=levels[l];
				long isForced = Long.parseLong((String) fields.get(FORCE_LEVEL+"_"+level));

				if(isForced==0)
				{
					continue;
				}
				isForcedFlag = true; // pwd policy is forced
				level = "_"+level;

				int ind = 0;
				long minLen=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long maxLen=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long noOfSplCh=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				String exWords=(String)fields.get(pPAs[ind++]+level);
				long isStWAlpha=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isMixedCase=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isNumReq=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isPalAva=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isPreRepCh=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long isPreChFName=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long passPhMinLen =Long.parseLong((String)fields.get("PASS_PHRASE_LENGTH_Custom"));
				String dict=(String)fields.get(pPAs[ind++]+level);
				long unicodeChars=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long incremental=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long history=Long.parseLong((String)fields.get(pPAs[ind++]+level));
				long noOfCond=Long.parseLong((String)fields.get("MIN_REQUIREMENTS"+"_Custom"));
				long condCount=0;
				long flag=0;
				long splflag=0;
				boolean splRule= false;

				if(passPhMinLen<=pwd.length() && !(passPhMinLen==0L)){
					condresult.put("passPhMinLen",1);
					passPhMinLenFlag = true;
				}else{
					condresult.put("passPhMinLen",0);
				}
				if(!(minLen==0L))
				{
					if((pwd.length()>=minLen))
					{
						++condCount;
						condresult.put("minLen",1);
					}
					else
					{
						++flag;
						condresult.put("minLen",0);
					}
				}
				if(!(maxLen==-1L))
				{
					if((maxLen!=-1 && pwd.length()<=maxLen))
					{
						++condCount;
						condresult.put("maxLen",1);
					}
					else{
						++flag;
						condresult.put("maxLen",0);
					}
				}
				if(!(noOfSplCh==0L))
				{
					if(spl >= noOfSplCh)
					{
						++condCount;
						condresult.put("noOfSplCh",1);
					}
					else
					{
						++flag;
						condresult.put("noOfSplCh",0);
					}
				}

				if(!exWords.equals(""))
				{
					if((exWords.equals("")||!isExWordsAva(pwd,exWords)))
					{
						condresult.put("exWords",1);
					}
					else
					{
						splRule= true; /* A special rule operating in backend when PPE failed for this rule*/
						condresult.put("exWords",0);
					}
				}
				if(isStWAlpha==1)
				{
					if((isStWAlpha==1&&isPwdStWAlpha(pwd)))
					{
						++condCount;
						condresult.put("isStWAlpha",1);
					}
					else
					{
						++flag;
						condresult.put("isStWAlpha",0);
					}
				}
				if(isMixedCase==1)	//Common for UPPERCASE AND LOWERCASE
				{
					if((isMixedCase==1&& isConMixedCase(pwd,lower,upper)))
					{
						++condCount;
						condresult.put("isMixedCase",1);
					}
					else
					{
						++flag;
						condresult.put("isMixedCase",0);
					}
				}
				
				if(!(isNumReq==0L))
				{
					if((isNumReq!=0L && num >= isNumReq))
					{
						++condCount;
						condresult.put("isNumReq",1);
					}
					else
					{
						++flag;
						condresult.put("isNumReq",0);
					}
				}
				if(isPalAva==1L)
				{
					if((isPalAva==1L&& !isPalindrome(pwd)))
					{
						++condCount;
						condresult.put("isPalAva",1);
					}
					else
					{
						++flag;
						condresult.put("isPalAva",0);
					}
				}

				if(isPreRepCh==1L)
				{
					if((isPreRepCh==1L && !isCharsRepeated(pwd, 2L)))
					{
						++condCount;
						condresult.put("isPreRepCh",1);
					}
					else{
						++flag;
						condresult.put("isPreRepCh",0);
					}
				}
				if(isPreChFName==1L)
				{
					if((isPreChFName==1L && !(pwdContainsName(loginName, pwd, 5,policyId))))
					{
						++condCount;
						condresult.put("isPreChFName",1);
					}
					else{
						++flag;
						condresult.put("isPreChFName",0);
					}
				}
				if(!dict.equals("-1"))
				{
					if((dict.equals("-1")||!dictCheck(pwd,fields)))
					{
						condresult.put("dict",1);
					}
					else
					{
						splRule= true;
						condresult.put("dict",0);
						String matchedDicWord = "";
						if(fields.get("matchedDicWord") != null)
						{
							matchedDicWord = (String) fields.get("matchedDicWord");
						}
						condresult.put("matchedDicWord",matchedDicWord);
					}
				}
				if(unicodeChars==1)
				{
					if((unicodeChars!=0 && unic>0))
					{
						++condCount;
						condresult.put("unicodeChars",1);
					}
					else
					{
						++flag;
						condresult.put("unicodeChars",0);
					}
				}
				if(incremental==1)
				{
					if((incremental!=0 && !((isCharsAvaFrmUN(oldPwd,pwd,5L)))))
					{
						++condCount;
						condresult.put("incremental",1);
					}
					else
					{
						++flag;
						condresult.put("incremental",0);
					}
				}
				if(!(noOfCond==-1L))
				{
					if(condCount >= noOfCond && splRule==false)
					{
						result.put("isFailed", 0);
					}
					else
					{
						result.put("isFailed", 1);
						isFailed=true;
					}
				}
				else
				{
					if(splRule==false && flag <= 0)
					{
						result.put("isFailed",0);
					}

					else
					{
						result.put("isFailed",1);
						isFailed = true;
					}
				}
				break; //priority of forcing level
			}
			if("0".equals(result.optString("isFailed")))
			{
				rating = 3;
			}
			else
			{
				rating = getRating(loginName, pwd, oldPwd, fields);
			}
			if(passPhMinLenFlag){
				result.put("isFailed", 0);
			}
			
			if(isForcedFlag == false)
			{				
				result.put("isFailed", 0);
			}
			result.put("condresult", condresult);
			result.put("rating", rating);
			return result;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at validatePasswordPolicy - "+e.getMessage(),e);
			result.put("isFailed", 1);
			result.put("condresult", condresult);
			result.put("rating", 1);
			return result;
		}
	}

	/**
	 * True when the precomputed counts show at least one upper-case and one lower-case ASCII
	 * letter.
	 */
	public static boolean isConMixedCase(String pwd,long lower,long upper)
	{
		if(upper>0 && lower>0)
			return true;
		return false;
	}

	/**
	 * Legacy start rule: the first character must be an ASCII letter of either case. An empty
	 * password throws StringIndexOutOfBoundsException.
	 */
	public static boolean isPwdStWAlpha(String pwd)
	{
		if((pwd.charAt(0)<='Z' && pwd.charAt(0)>='A') || (pwd.charAt(0)<='z' && pwd.charAt(0)>='a'))
			return true;
		return false;
	}
	
	/**
	 * Asks the other cluster nodes, through a DELETE_PPE_DICTIONARY message, to delete the same
	 * dictionary file. Failures are only logged.
	 */
	public static void deleteDictInCluster(String dictToDelete)
	{
		try
		{
			HashMap<String, Object> data=new HashMap<String, Object>();
			data.put("OPERATION","DELETE_PPE_DICTIONARY");
			data.put("FILE_NAME", dictToDelete);
			ClusterManager.getInstance().sendMessage(data,(List)null, -1L);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception at deleteDictInCluster - "+e.getMessage(),e);
		}
	}
	
	/**
	 * Returns the domain of a policy whose DICTIONARY column equals the name exactly, so a policy
	 * listing several dictionaries does not match. Returns an empty string when none is found or
	 * on error.
	 */
	public static String getDomainNameForDictionaryFile(String dictToDelete)
	{
		String domainName="";
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(PASSWORD_POLICY_TABLE));
			Join join = new Join(Table.getTable(PASSWORD_POLICY_TABLE), Table.getTable("PolicyConfiguration"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2);
			selectQuery.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "DICTIONARY"),dictToDelete, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(PASSWORD_POLICY_TABLE, "POLICY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration","POLICY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject!=null && !dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("PolicyConfiguration");
				domainName = (String)row.get("DOMAIN_NAME");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while fetching  domain name for policy ID ::"+e.getMessage(),e);
		}
		return domainName;
	}
	
	/**
	 * Validates the submitted rule values before they are saved and may adjust ENFORCE_LOGIN_PPE
	 * in ppeParams. It checks ranges (1 to 127, with 0 meaning off), the pass phrase length
	 * against the minimum length, and the regex. It also checks licence limits on GINA enforcement
	 * and the maximum length. It then checks that the minimum length can hold all required
	 * characters, that min equal to max causes no contradiction, that an enforced policy has at
	 * least one rule, and that MIN_COND does not exceed the rules it can count. Each failure
	 * throws ADSSPException with a message key.
	 */
	public static void isValidPPEValues(JSONObject ppeParams,Long policyID) throws ADSSPException
    {
        Long min = ppeParams.getLong("MIN");
        Long max = ppeParams.getLong("MAX");

        Long splChar = ppeParams.getLong("SPL_CHAR");
        Long uppCase = ppeParams.getLong("UPP_CASE");
        Long lowCase = ppeParams.getLong("LOW_CASE");
        Long numeral = ppeParams.getLong("NUMERAL");
        Long unicodeChars = ppeParams.getLong("UNICODE_CHARS");
        Long pal = ppeParams.getLong("PAL");
        Long passPhMin = ppeParams.getLong("PASS_PH_MIN");
        Long alpha = ppeParams.getLong("ALPHA");
        Long digitAsLast = ppeParams.getLong("DIGIT_AS_LAST");
        Long pwdHis = ppeParams.getLong("PWD_HIS");
        Long minCond = ppeParams.getLong("MIN_COND");
        String regex = ppeParams.optString("REGEX");
        String ginaEnforce = ppeParams.optString("GINA_ENFORCE", null);
        String login_ppe = ppeParams.optString(ENFORCE_LOGIN_PPE);
        // Decodes the three login-channel bits from ENFORCE_LOGIN_PPE; a missing value reads as 0.
        boolean machineLogin = ((ppeParams.optInt(ENFORCE_LOGIN_PPE) & EnforceLoginPPEScenario.MACHINE_LOGIN.getBitValue()) == EnforceLoginPPEScenario.MACHINE_LOGIN.getBitValue());
        boolean mobileAppLogin = ((ppeParams.optInt(ENFORCE_LOGIN_PPE) & EnforceLoginPPEScenario.MOBILE_APP_LOGIN.getBitValue()) == EnforceLoginPPEScenario.MOBILE_APP_LOGIN.getBitValue());
        boolean mobileSiteLogin = ((ppeParams.optInt(ENFORCE_LOGIN_PPE) & EnforceLoginPPEScenario.MOBILE_SITE_LOGIN.getBitValue()) == EnforceLoginPPEScenario.MOBILE_SITE_LOGIN.getBitValue());
        Long dictWords = 0L;
        Long excludedWords = 0L;

        if(ppeParams.optString("DICT_WORDS_CONTAINS", null).equals("true"))
        {
            dictWords = 1L;
        }
        // Runs before the try block, so its ADSSPException reaches the caller directly.
        if(!(validateExcludedWords(ppeParams.optString("EXCLUDED", null)).equals("") ))
        {
            excludedWords = 1L;
        }
        // Lower bound on the password length implied by the per-class minimums; a start-with rule
        // may add one more below.
        Long charCount = splChar + uppCase + lowCase + numeral + unicodeChars;
        // ruleCount tallies enabled rules for the later at-least-one-rule and MIN_COND checks.
        Long ruleCount = (dictWords + excludedWords);
        String[] values = {"MIN", "SPL_CHAR","UPP_CASE","LOW_CASE","NUMERAL","UNICODE_CHARS","PAL","REP_CHARS","PASS_PH_MIN","CHARS_FRM_NAME","INC_PWD"};
        String[] exceptionMsg = {"adssp.config.pwd_policy_enforcer.enter_positive_number_for_min","adssp.config.pwd_policy_enforcer.enter_positive_number_for_spl","adssp.config.pwd_policy_enforcer.enter_positive_number_for_upper","adssp.config.pwd_policy_enforcer.enter_positive_number_for_lower",
        						"adssp.config.pwd_policy_enforcer.enter_positive_number_for_num","adssp.config.pwd_policy_enforcer.enter_positive_number_for_unicode","adssp.config.pwd_policy_enforcer.max_pal","adssp.config.pwd_policy_enforcer.enter_positive_number_for_rep_char","adssp.config.pwd_policy_enforcer.enter_positive_number_for_pass_phrase_len",
        						"adssp.config.pwd_policy_enforcer.enter_positive_number_for_rep_char_from_name","adssp.config.pwd_policy_enforcer.enter_positive_number_for_char_from_old_pwd"};
        long[] alphaOption = {1,2,4,8};
        Integer selVal[] = new Integer[4];
        try
        {
            for(int i=0;i<values.length;i++)
            {
            	Long val = ppeParams.getLong(values[i]);
                // Example: 0 is accepted as off, 5 passes and counts one rule, and 200 or -3
                // throws that field's key. The values and exceptionMsg arrays must stay in the
                // same order.
                if(val != 0 && (val < 1 || val > 127))  // 0 turns the rule off
                {
                    throw new ADSSPException(exceptionMsg[i]);
                }
                if(val > 0)
                {
                    ++ruleCount;
                }
            }
            // The pass phrase length is range-checked above but taken out of ruleCount again, and
            // it must exceed a non-zero minimum length. Example: min 12 with pass phrase 12
            // throws.
            if(passPhMin > 0)
            {
                --ruleCount;
                if(passPhMin <= min && min > 0)
                {
                    throw new ADSSPException("adssp.config.pwd_policy_enforcer.enter_pass_phrase_len_greater_than_min_len");
                }
            }
            LicenseManager licenseMgr = LicenseManager.getInstance();
            if(!StringUtil.isValidRegexPattern(regex)){
            	throw new ADSSPException("adssp.config.pwd_policy_enforcer.regex_pattern."+"invalid_status_msg");
            }
            // GINA enforcement is allowed only on a trial or a non-free professional licence.
            // Otherwise any request with GINA on throws, with a message chosen by whether this is
            // the technician policy. In the allowed branch, login bits that cannot apply are
            // cleared: machine login when GINA is off, and mobile site or app login when that
            // access is restricted. Each bit is subtracted only after it was confirmed to be set.
            if(ginaEnforce.equalsIgnoreCase("0") || licenseMgr.isTrial() || (licenseMgr.isProfessional() && !licenseMgr.isFree())){
            	if(ginaEnforce.equalsIgnoreCase("0") && machineLogin){
                	ppeParams.put(ENFORCE_LOGIN_PPE, ppeParams.getInt(ENFORCE_LOGIN_PPE) - EnforceLoginPPEScenario.MACHINE_LOGIN.getBitValue());
            	}
            	if(MobileUtil.isMobileSiteAccessRestricted("") && mobileSiteLogin){
            		ppeParams.put(ENFORCE_LOGIN_PPE, ppeParams.getInt(ENFORCE_LOGIN_PPE) - EnforceLoginPPEScenario.MOBILE_SITE_LOGIN.getBitValue());
            	}
            	if(MobileUtil.isMobileAppAccessRestricted() && mobileAppLogin){
            		ppeParams.put(ENFORCE_LOGIN_PPE, ppeParams.getInt(ENFORCE_LOGIN_PPE) - EnforceLoginPPEScenario.MOBILE_APP_LOGIN.getBitValue());
            	}
            }
            else{
            	throw new ADSSPException(com.calvodex.adssp.server.configuration.policy.PolicyHandler.getTechnicianPolicyID().equals(policyID) ? "adssp.config.pwd_policy_enforcer.enforce_login_ppe_eval_profess" : "adssp.config.pwd_policy_enforcer.gina_enforce_and_enforce_login_ppe_eval_profess");
            }

            // Example: max 1 with the palindrome rule on throws, since every one-character
            // password is a palindrome; -1 skips this check.
            if(max > -1 && ((max == 1 && pal == 1) || max < 1 || max > 127))  // -1 turns the rule off
            {
                throw new ADSSPException("adssp.config.pwd_policy_enforcer.enter_positive_number_for_max");
            }
            if(max > 0)
            {
                ++ruleCount;
            }
            // A start-with rule needs one character of a permitted class. It adds nothing to
            // charCount only when every permitted class already has its own minimum. Example:
            // alpha 1 (upper case first) with UPP_CASE 0 adds one; with UPP_CASE 2 the required
            // upper-case letter can be the first, so nothing is added.
            if(alpha > 0)
            {
                ++ruleCount;
                // calculate length of characters to satisfy start with alphabet rule
                boolean ALPHA_COUNT = false;
                int j=0;
                // selVal collects the allowed first-character classes from the bit mask; for
                // example, 10 gives 2 and 8. Unused slots stay null.
                for(int i=0;i<alphaOption.length;i++){
                    if((alphaOption[i] & alpha) != 0){
                        selVal[j++] = (int)alphaOption[i];
                    }
                }

                boolean is_upcase_compensated = ((Arrays.asList(selVal).contains(1)?1:0) - (uppCase > 0?1:0) <=0)?true:false; // other patterns could reduce the need of patterns
                boolean is_lowcase_compensated = ((Arrays.asList(selVal).contains(2)?1:0) - (lowCase > 0?1:0) <=0)?true:false;
                boolean is_sp_compensated = ((Arrays.asList(selVal).contains(4)?1:0) - (splChar > 0?1:0) <=0)?true:false;
                boolean is_num_compensated = ((Arrays.asList(selVal).contains(8)?1:0) - (numeral > 0?1:0) <=0)?true:false;
                
                if(is_upcase_compensated && is_lowcase_compensated && is_sp_compensated && is_num_compensated) // user impose all the patterns in that option
                {
                    ALPHA_COUNT = true;
                }
                if(!ALPHA_COUNT)
                {
                    ++charCount;
                }

            }
            if(digitAsLast > 0)
            {
                ++ruleCount;
            }
            if(pwdHis > 0)
            {
                ++ruleCount;
            }
            if(!(regex.isEmpty()))
            {
            	++ruleCount;
            }
            // Example: SPL_CHAR 2, UPP_CASE 1, LOW_CASE 1 and NUMERAL 2 give charCount 6, so a
            // minimum of 5 throws.
            if(min > 0 && min < charCount)
            {
                throw new ADSSPException("adssp.config.pwd_policy_enforcer.min_greater_than_sum_of_spl_num");
            }
            // With min equal to max the length is fixed, so a class minimum equal to that length
            // makes every character belong to that class. A first-character or last-character rule
            // that excludes the class then cannot be met. Example: min = max = 8 with NUMERAL 8
            // and the last-digit rule on throws.
            if(min > 0 && max > -1 && (min == max)) 
            {
                if(digitAsLast > 0 && (min == numeral) && numeral > 0)    //disallow last char digit when all characters must be numerals
                {

                    throw new ADSSPException("adssp.config.pwd_policy_enforcer.disallow_digit_restriction");
                }
                if(alpha>0)
                {
                    if((min == numeral) && !Arrays.asList(selVal).contains(8) && numeral > 0) 
                    {
                        throw new ADSSPException("adssp.config.pwd_policy_enforcer.no_of_numeral_restriction");
                    }
                    if(uppCase > 0 && min == uppCase && !Arrays.asList(selVal).contains(1) ) 
                    {
                        throw new ADSSPException("adssp.config.pwd_policy_enforcer.upp_case_restriction");
                    }
                    if(splChar > 0 && min == splChar && !Arrays.asList(selVal).contains(4))
                    {
                        throw new ADSSPException("adssp.config.pwd_policy_enforcer.no_of_special_char_restriction");
                    }
                    if(lowCase > 0 && min == lowCase && !Arrays.asList(selVal).contains(2))
                    {
                        throw new ADSSPException("adssp.config.pwd_policy_enforcer.low_case_restriction");
                    }
                }

            }
            // Without a minimum length, the maximum must still hold the required characters.
            if(max > 0 && min <= 0 && max < charCount)
            {
                throw new ADSSPException("adssp.config.pwd_policy_enforcer.max_greater_than_sum_of_spl_num");
            }
            /* calculating force level (WEB, GINA and MOBILE digits, 1 indicates whether to be forced or not) */
            String webEnforce = ppeParams.optString("WEB_ENFORCE", null);
            String mobileEnforce = ppeParams.optString("MOB_ENFORCE", null);
            String isPPEEnforced = webEnforce+ginaEnforce+mobileEnforce;
            int force = Integer.parseInt(isPPEEnforced, 2);                            
            // Example: WEB 1, GINA 0, MOB 0 gives 4, and with no rule enabled this throws.
            if(force != 0 && ruleCount <= 0)    //atleast one of the rule has to be selected to be forced in portal or gina or mobile
            {
                throw new ADSSPException("adssp.config.pwd_policy_enforcer.select_atleast_one_rule");
            }
            if(pwdHis > 0)
            {
                --ruleCount; //pwd history enforcement not considered in min conditions
            }
            
            ruleCount -= (dictWords + excludedWords); //dictionary and excluded words enforced as particular rule, not considered in minimum conditions
            // MIN_COND counts only rules that can be partly met, so password history, dictionary
            // and excluded words are taken out first. Example: four counted rules allow MIN_COND 1
            // to 4, and 5 throws. Zero or -1 skips the check.
            if(minCond > 0 && (minCond <1 || minCond > ruleCount)) 
            {
                throw new ADSSPException("adssp.config.pwd_policy_enforcer.min_no_of_condn_positive"); 
            }
        }
        catch(ADSSPException e)
        {
            // Rethrows with only the message key.
            throw new ADSSPException(e.getMessage()); //raises custom exceptions from above
        }
        catch(Exception e)
        {
            // Other exceptions are logged, and the method returns normally.
            logger.log(Level.SEVERE,"Exception in isValidPPEValues::"+e.getMessage(), e);
        }
    }
	
	 /**
	  * Adds to dataObject one SSPPpeParams row for each LDAP attribute name under paramName.
	  * Nothing is persisted here; the caller commits the data object.
	  */
	 public static void addDefaultLdapPpeParams(DataObject dataObject, String[] ldapNames, String paramName, Object policyId) throws DataAccessException{
	    	for(String ldapName:ldapNames){
	    		Row ppeParamRow = new Row(PPEHandler.PPE_PARAMS_TABLE);
	    		ppeParamRow.set("POLICY_ID", policyId);
	    		ppeParamRow.set("PARAM_NAME", paramName);
	    		ppeParamRow.set("PARAM_VALUE", ldapName);
	    		dataObject.addRow(ppeParamRow);
	    	}
	    }
	 
	  /**
	   * Returns the PARAM_VALUE of every row for this policy and parameter name, in the order the
	   * rows come back. Returns an empty list when there are none or on error.
	   */
	  public static ArrayList getPpeParams(Long policyId, String paramName){
	    	DataObject paramObj = null;
	    	ArrayList ldapList = new ArrayList();
	    	try {
	    		Criteria criteria = new Criteria(Column.getColumn(PPEHandler.PPE_PARAMS_TABLE, "PARAM_NAME"),paramName, QueryConstants.EQUAL, false);
		    	criteria = criteria.and(new Criteria(Column.getColumn(PPEHandler.PPE_PARAMS_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL, false));
		    	paramObj = DBUtil.getPersistence().get(PPEHandler.PPE_PARAMS_TABLE, criteria);
		    	if(paramObj != null){
		    		Iterator paramsIter = paramObj.getRows(PPEHandler.PPE_PARAMS_TABLE);
		    		while(paramsIter.hasNext()){
		    			Row paramsRow = (Row) paramsIter.next();
		    			ldapList.add(paramsRow.get("PARAM_VALUE"));
		    		}
		    	}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception in getPPEparams",e);
			}
	    	return ldapList;
	    }
	  
	  
	  
	  /**
	   * Looks up the user's values for each configured LDAP attribute in the policy's domain and
	   * returns them flattened, skipping empty values; an attribute may carry several values.
	   * pwdContainsName compares the password with each entry. Errors return the values collected
	   * so far.
	   */
	  public static JSONArray getPpeParams(Long policyId, String userName, String paramName)
	    {
	    	JSONArray ldapValuesArray = new JSONArray(); 
	    	try
	    	{
	    			ArrayList ldapList = getPpeParams(policyId, paramName);
					String[] ldapNames = (String[])ldapList.toArray(new String[0]);
					Properties userProps = UserUtil.getUserObjectDetails(userName, DomainHandler.getDomainNameFromPolicyId(policyId), ldapNames, true);
					
					for(int i=0;i<ldapNames.length;i++)
					{
						@SuppressWarnings("unchecked")
						ArrayList<String> ldapAttrValList = (ArrayList<String>) userProps.get(ldapNames[i]);
						if(ldapAttrValList != null)
						{
							for(String ldapAttrVal : ldapAttrValList)
							{
								if(!StringUtil.isEmpty(ldapAttrVal))
								{
									ldapValuesArray.put(ldapAttrVal);
								}
							}
						}
							
					}
	    	}
	    	catch(Exception ex)
	    	{
	    		logger.log(Level.SEVERE,"Exception in getPPELDAPValues :: "+ex.getMessage(),ex);
	    	}
	    	return ldapValuesArray;
	    }
}
