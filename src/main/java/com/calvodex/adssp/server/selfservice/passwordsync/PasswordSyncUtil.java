/*
 * Tracks, per user and domain, the Active Directory pwdLastSet value and a salted bcrypt hash of
 * the last synced password, so a later password change can be recognised as new or as a repeat.
 * getPwdLastSet and getMaxPwdLastSet read pwdLastSet from domain controllers with an LDAP filter
 * on samAccountName. updatePasswordSyncInfo writes the sync row and stores the hash in
 * PasswordBufferManager's buffer table, linking the two by BUFFER_ID. comparePwdLastSet reads both
 * back through getPasswordSyncDetails and, if the change is new, records it. The salt lives on the
 * sync row and is reused across updates, which lets isSamePassword recompute a comparable hash.
 */
package com.calvodex.adssp.server.selfservice.passwordsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DCConfiguration.DCConfigUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.util.HashUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordSyncUtil {

	private  static Logger logger = Logger.getLogger(PasswordSyncUtil.class.getName());
	
	public static final String SYNC_DETAILS_TABLE = "SSPPasswordSyncDetails";
	public static final String USER_NAME = "USER_NAME";										//No I18N
	public static final String DOMAIN_NAME = "DOMAIN_NAME";									//No I18N
	public static final String PASSWORD_LAST_SET ="PASSWORD_LAST_SET";						//No I18N
	public static final String SALT = "SALT";												//No I18N
	/**
	 * Value written into the buffer row's MODULE column for entries created from this class.
	 */
	public static final String MODULE = "PASSWORD_SYNC";									//No I18N
	
	
	
	/**
	 * Domain controller configuration table queried by getDomainControllerName.
	 */
	public static final String DC_DETAILS_TABLE = "ADSMDCConfiguration";
	public static final String DOMAIN_CONTROLLER_NAME = "DOMAIN_CONTROLLER_NAME";			//No I18N
	
	/**
	 * 
	 * This method when called should get the user's pwdLastSet from the DC and update PwdLastSet value in DB along with the password into DB
	 * 
	 * */
	public static void updatePasswordSyncInfo(Hashtable userDetails, String password, ArrayList singleDCList){
		try {
			String userDomain = (String)userDetails.get(DOMAIN_NAME);
			String userName = (String)userDetails.get(USER_NAME);
			// If the lookup fails, the string "0" comes back and is still stored as the pwdLastSet
			// value.
			String pwdLastSet = getPwdLastSet(userName, userDomain, singleDCList);
			logger.log(Level.INFO, "Updating password last set into DB as - "+pwdLastSet);
			
			Hashtable<String, String> pwdDetails = new Hashtable<String, String>();
			pwdDetails.put(PASSWORD_LAST_SET, pwdLastSet);
			updatePasswordSyncInfo(userName, userDomain, pwdLastSet, password);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while updating password details in DB.", e);
		}
	}
	
	public static String getPwdLastSet(String samAccountName, String domainName, ArrayList singleDCList) {
		// Stays "0" when no user matches, when the attribute is absent or when any exception
		// occurs.
		String result = "0";
		try {
			String attributeName = "pwdLastSet";							//No I18N
			ArrayList attribList = new ArrayList();
			attribList.add(attributeName);
			Properties domainDetails = DomainHandler.getConfiguredValues(domainName,Long.valueOf(1L));
			// Overrides the configured controller list so that the query goes only to the
			// controllers passed in.
			domainDetails.put("DOMAIN_CONTROLLER_LIST", singleDCList);		//No I18N
			
			logger.log(Level.INFO, "In getPwdLastSet. Dc to be fetched from is " +singleDCList);
			
			// ldapEscape escapes special LDAP characters in the name so it is matched as a literal
			// value within the filter.
			String filter = "(&(objectClass=user)(objectCategory=person)(samAccountName="+StringUtil.ldapEscape(samAccountName)+"))";
			ArrayList objectList=ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attribList, filter);	//No I18N
			// Only the first matching object and the first attribute value are used.
			if (objectList.size() >0) {
				Properties objectProp=(Properties)(objectList.get(0));
				ArrayList attributeValueList=(ArrayList)objectProp.get(attributeName);
				if(attributeValueList!=null && attributeValueList.size()>0) {
					
					String pwdLastSet=(String)attributeValueList.get(0);
					result = pwdLastSet;
					
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting pwdLastSet",e);
		}
		
		logger.log(Level.INFO, "in getPwdLastSet return value is "+result);
		return result; 
	}
	
	public static String getPwdLastSet(String samAccountName, String domainName, String dcMachineName) {
		String result = "0";
		try {
			
			ArrayList dcList = new ArrayList();
			dcList.add(dcMachineName);
			result = getPwdLastSet(samAccountName, domainName, dcList);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting pwdLastSet",e);
		}
		
		return result;
	}
	
	/**
	 * Exceptions propagate to the caller; both callers in this class catch and log them.
	 */
	public static void updatePasswordSyncInfo(String userName, String domainName, String pwdLastSet, String password) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn(SYNC_DETAILS_TABLE, USER_NAME), userName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(SYNC_DETAILS_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
		DataObject dataObject = DBUtil.getDataObject(SYNC_DETAILS_TABLE, criteria);
		boolean isUpdate = false;
		Row row = null;
		Long passwordLastUpdatedTime= System.currentTimeMillis();
		if(!dataObject.isEmpty()) {
			isUpdate = true;
			row = dataObject.getFirstRow(SYNC_DETAILS_TABLE);
		}
		else {
			row = new Row(SYNC_DETAILS_TABLE);
			row.set(USER_NAME, userName);
			row.set(DOMAIN_NAME, domainName);
		}
		
		// A new row has no salt, so one is generated. An existing salt is kept, so hashes of the
		// same password stay identical across updates.
		String salt = (String)row.get(SALT);
		if(StringUtil.isEmpty(salt)) {
			salt = HashUtil.generateSalt("bcrypt");
			row.set(SALT, salt);
		}
		// The hash uses the stored salt, so isSamePassword can rebuild it from SALT and compare
		// the two strings.
		String passwordHash = HashUtil.getHashValue(password, salt, "bcrypt");
		Object bufferId = row.get(PasswordBufferManager.BUFFER_ID);
		// An existing sync row that already links a buffer entry refreshes that entry. Otherwise a
		// new buffer row is created and its returned id is linked. If the buffer write fails, the
		// returned id is the one passed in, so a new row gets null.
		if(isUpdate && bufferId != null) {
			bufferId = PasswordBufferManager.addOrUpdatePasswordInBuffer(
					(Long)bufferId, passwordHash, MODULE);
		}
		else {
			bufferId = PasswordBufferManager.addOrUpdatePasswordInBuffer(null, passwordHash, MODULE);
		}
		row.set(PasswordBufferManager.BUFFER_ID, bufferId);
		// Long.valueOf throws NumberFormatException for a non-numeric pwdLastSet, which aborts the
		// method before anything is written.
		row.set(PASSWORD_LAST_SET, Long.valueOf(pwdLastSet));
		
		if(isUpdate) {
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		else {
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
	}
	
	/**
	 * Returns an empty JSONObject when no sync row matches or on error. Callers then read
	 * PASSWORD_LAST_SET as their default and find no hash.
	 */
	public static JSONObject getPasswordSyncDetails(String userName, String domainName){
		try {
			Criteria criteria = new Criteria(Column.getColumn(SYNC_DETAILS_TABLE, USER_NAME), userName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(SYNC_DETAILS_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
			// Adds a condition that the buffer table's expiry time is later than now.
			criteria = criteria.and(new Criteria(Column.getColumn(PasswordBufferManager.BUFFER_TABLE, PasswordBufferManager.PASSWORD_HASH_EXPIRY_TIME), System.currentTimeMillis(), QueryConstants.GREATER_THAN));
			List<String> tables = new ArrayList<>();
			tables.add(PasswordBufferManager.BUFFER_TABLE);	
			tables.add(SYNC_DETAILS_TABLE);
			DataObject dataObject = DBUtil.getPersistence().get(tables, criteria);
			if(dataObject.size(SYNC_DETAILS_TABLE) > 0) {
				Row row = dataObject.getFirstRow(SYNC_DETAILS_TABLE);
				JSONObject passwordSyncDetails = DBUtil.getAsJSON(row);
				// Buffer columns are copied into the same JSON as the sync row, so isSamePassword
				// finds PASSWORD_HASH next to SALT.
				if(dataObject.size(PasswordBufferManager.BUFFER_TABLE) > 0) {
					Row row1 = dataObject.getFirstRow(PasswordBufferManager.BUFFER_TABLE);
					passwordSyncDetails.put(PasswordBufferManager.PASSWORD_HASH, row1.get(PasswordBufferManager.PASSWORD_HASH));
					passwordSyncDetails.put(PasswordBufferManager.PASSWORD_HASH_TIME, row1.get(PasswordBufferManager.PASSWORD_HASH_TIME));
					passwordSyncDetails.put(PasswordBufferManager.PASSWORD_HASH_EXPIRY_TIME, row1.get(PasswordBufferManager.PASSWORD_HASH_EXPIRY_TIME));
					passwordSyncDetails.put(PasswordBufferManager.MODULE, row1.get(PasswordBufferManager.MODULE));
					passwordSyncDetails.put(PasswordBufferManager.BUFFER_ID, row1.get(PasswordBufferManager.BUFFER_ID));
				}
				return passwordSyncDetails;
			}
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting Password Sync Info from database", ex);
		}
		
		return new JSONObject();
	}
	
	
	/**
	 * pwdLastSetAD is the directory value as a decimal string. updateInDB controls whether a
	 * detected change is persisted, and isCompareTargetADPwdLastSet lets equal timestamps count as
	 * a change.
	 */
	public static boolean comparePwdLastSet(String userName, String domainName, String pwdLastSetAD, String password, boolean updateInDB, boolean isCompareTargetADPwdLastSet){
		boolean retValue = false;

		try {
			JSONObject pwdSyncInfo = getPasswordSyncDetails(userName, domainName);
			// A missing DB value counts as 0, so any positive AD value compares as newer.
			Long pwdLastSetinDB = pwdSyncInfo.optLong(PasswordSyncUtil.PASSWORD_LAST_SET,0L);
			// A null or non-numeric pwdLastSetAD throws here, and the method returns false.
			Long pwdLastSetinAD= Long.parseLong(pwdLastSetAD);
			logger.log(Level.INFO, "username  : "+StringUtil.getPartialUserName(userName)+" pwdLastSetinAD : "+pwdLastSetinAD+" pwdLastSetinDB : "+pwdLastSetinDB);
			int diffInt = pwdLastSetinAD.compareTo(pwdLastSetinDB);
			
			// Because && binds tighter than ||, a newer AD value alone returns true, and the
			// same-password check applies only to the zero or equal cases. Example: AD 200 and DB
			// 100 gives true even for the same password. AD 100, DB 100 with the flag set gives
			// true only if the hash differs.
			if((diffInt>0)
					|| (pwdLastSetinAD.longValue()==0 || ((diffInt==0) && isCompareTargetADPwdLastSet) )
					&& !isSamePassword(pwdSyncInfo, password)) {
				logger.log(Level.INFO, "Updating PASSWORD_LAST_SET attribute from comparePwdLastSet method");
				if(updateInDB) {
					updatePasswordSyncInfo(userName, domainName, pwdLastSetAD, password);
				}
				retValue = true;
			}
		} 
		catch ( Exception e ) {
			// Only the exception text is logged, with no stack trace, and the result stays false.
			logger.log(Level.SEVERE, e+" occured in comparePwdLastSet");
		}
		finally {
			logger.log(Level.INFO, "comparePwdLastSet return value is "+retValue);
		}
		return retValue;
	}
	
	/**
	 * Defaults to persisting a detected change and treating equal timestamps as unchanged.
	 */
	public static boolean comparePwdLastSet(String userName, String domainName, String pwdLastSetAD, String password) {
		return comparePwdLastSet(userName, domainName, pwdLastSetAD, password, true, false);
	}
	
	/**
	 * Queries each selected controller separately and keeps the numerically largest pwdLastSet,
	 * returned as a string. It returns "0" if none answer.
	 */
	public static String getMaxPwdLastSet(Hashtable userDetails, String updateInAllDCs) {
		logger.log(Level.INFO, "In getMaxPwdLastSet");
		
		String maxPwdLastSet = "0";
		try {
			
			String attributeName = "pwdLastSet";							//No I18N
			ArrayList attribList = new ArrayList();
			attribList.add(attributeName);
			Properties domainDetails = DomainHandler.getConfiguredValues((String)userDetails.get(DOMAIN_NAME),new Long(1L));
			ArrayList dcList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");
			// The array DCConfigUtil returns decides which controllers are queried, based on the
			// user details and updateInAllDCs.
			JSONArray dcsToBeUpdated = DCConfigUtil.getDCsToBeUpdated(dcList, userDetails, updateInAllDCs);
			
			logger.log(Level.INFO, "Domain controllers to get maxPwdLastSet from - "+dcsToBeUpdated.toString());
			String filter = "(&(objectClass=user)(objectCategory=person)(samAccountName="+StringUtil.ldapEscape((String)userDetails.get(USER_NAME))+"))";
			for(Object dcObj : dcsToBeUpdated) {
				ArrayList singleDCList = new ArrayList();		
				singleDCList.add(dcObj);
				// domainDetails is reused and its controller list replaced on each pass, so every
				// query targets exactly one controller.
				domainDetails.put("DOMAIN_CONTROLLER_LIST", singleDCList);		//No I18N
				try {
					ArrayList objectList=ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attribList, filter);	//No I18N
					if (objectList.size() >0) {
						Properties objectProp=(Properties)(objectList.get(0));
						ArrayList attributeValueList=(ArrayList)objectProp.get(attributeName);
						if(attributeValueList!=null && attributeValueList.size()>0) {
							String pwdLastSet=(String)attributeValueList.get(0);
							logger.log(Level.INFO, "pwdLastSet from DC {0} is {1}", new Object[] {dcObj, pwdLastSet});
							// Compares the values as numbers, not text. Example: readings 100,
							// 300, 200 leave maxPwdLastSet at 300.
							Long maxPwdLastSetLong= Long.parseLong(maxPwdLastSet);
							Long currentPwdLastSetLong = Long.parseLong(pwdLastSet);
							int diffInt = currentPwdLastSetLong.compareTo(maxPwdLastSetLong);
							if(diffInt > 0) {
								maxPwdLastSet = pwdLastSet;
							}
						}
					}
				}
				catch (NativeException ne) {
					logger.log(Level.SEVERE, "Exception while getting pwdLastSet",ne);
				}
				
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting maxPwdLastSet",e);
		}
		
		logger.log(Level.INFO, "getMaxPwdLastSet return value is {0}", maxPwdLastSet);
		return maxPwdLastSet;
	}
	
	
	/**
	 * Returns false when no hash is present, for example when there is no buffer data. SALT is
	 * read only when a hash exists, and getString throws if it is missing.
	 */
	public static boolean isSamePassword(JSONObject pwdSyncDetails, String password) {
		String passwordHash = pwdSyncDetails.optString(PasswordBufferManager.PASSWORD_HASH);
		boolean result = !StringUtil.isEmpty(passwordHash) &&
									passwordHash.equals(HashUtil.getHashValue(password,
										pwdSyncDetails.getString(SALT),
										"bcrypt"));
		logger.log(Level.INFO, "isSamePassword - : "+result);
		return result;
	}
	
	
	/**
	 * Compares plain text with the stored temporary password, and throws NullPointerException if
	 * password is null.
	 */
	public static boolean isSameTempPassword(Long loginId, String password) {
		Properties userProps = UserUtil.getUserTempPwd(loginId); 
		String tempPassword = userProps.getProperty("TEMP_PWD");
		return password.equals(tempPassword);
	}
	
	/**
	 * Maps a machine name to the controller name stored in configuration. It matches either the
	 * bare name or name.dnsName within the domain, and returns the input unchanged when nothing
	 * matches or on error.
	 */
	public static String getDomainControllerName(String machineName, String domainName) {
		try {
			String domainDnsName = DomainHandler.getDomainDNSName(domainName);
			StringBuilder machineNameFQDN = new StringBuilder(machineName).append(".").append(domainDnsName);
			Criteria criteria = new Criteria(Column.getColumn(DC_DETAILS_TABLE, DOMAIN_CONTROLLER_NAME), machineName, QueryConstants.EQUAL);
			criteria = criteria.or(new Criteria(Column.getColumn(DC_DETAILS_TABLE, DOMAIN_CONTROLLER_NAME), machineNameFQDN, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(DC_DETAILS_TABLE, "DOMAIN_NAME"), domainDnsName, QueryConstants.EQUAL));
			// Reads through the cached persistence, so results may come from a cache rather than a
			// fresh query.
			DataObject dcObject = DBUtil.getCachedPersistence().get(DC_DETAILS_TABLE, criteria);
			if(!dcObject.isEmpty()) {
				Row dcRow = dcObject.getFirstRow(DC_DETAILS_TABLE);
				machineName = (String)dcRow.get(DOMAIN_CONTROLLER_NAME);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while getting getDomainControllerName",e);
		}
		
		return machineName;
	}
	
	
}
