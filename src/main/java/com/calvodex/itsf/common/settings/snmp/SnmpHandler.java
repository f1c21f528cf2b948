/*
 * Manages SNMP credentials stored in ADSAuthCredentials and ADSSNMPAuthCredentials, and flags
 * discovered devices that already exist in Hosts. addCredential and editCredential both run
 * verifyCredential before writing through CredentialHandler. addCredential first enforces the
 * credential limit and puts AUTH_TYPE_ID on the request, which the duplicate-name check then
 * reads. deleteCredential refuses to remove as many credentials as the named count. Failures other
 * than BaseStatusCode are logged and replaced by a status code specific to the operation.
 */
package com.calvodex.itsf.common.settings.snmp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnmpHandler {
	
	private static final Logger LOGGER= Logger.getLogger(SnmpHandler.class.getName());
	
	public SnmpHandler() {
		
	}

	/**
	 * All device IPs are looked up in Hosts with a single IN query. Each device map is then copied
	 * into a JSON object in deviceList order, and isCheckedDisabled true is added when its ip is
	 * already a host. For example, with devices A and B where only A's IP is in Hosts, only A's
	 * object gets the flag.
	 */
	public static JSONArray processDiscoveredIps(List<Map<String, String>> deviceList)throws BaseStatusCode {
		ArrayList<String> discoveredIpList = new ArrayList<>();
		ArrayList<String> addedIpList = new ArrayList<>();
		JSONArray resultArr = new JSONArray();
		try {
			for(Map<String, String> device : deviceList) {
				discoveredIpList.add(device.get("ip"));
			}
			String[] ipList = discoveredIpList.toArray(new String[discoveredIpList.size()]);

			// 8 = IN
			Criteria criteria = new Criteria(new Column("Hosts", "HOST_IPADDRESS"), ipList, 8);
			DataObject dObj = PersistenceHandler.getPersistence().get("Hosts", criteria);
			Iterator<?> rows = dObj.getRows("Hosts");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				addedIpList.add((String)row.get("HOST_IPADDRESS"));
			}
			for(Map<String, String> device : deviceList) {
				JSONObject resultJSON = new JSONObject(device);
				// addedIpList is an ArrayList, so each contains call scans every matched host IP.
				if(addedIpList.contains(device.get("ip"))) {
					resultJSON.put("isCheckedDisabled", true);
				}
				resultArr.put(resultJSON);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			// Any failure, including a null deviceList reaching the loop, becomes status 65535.
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return resultArr;
	}

	/**
	 * Looks up the AUTH_TYPE_ID of the ADSAuthCredentialTypes row named SNMP. Both addCredential
	 * and deleteCredential start from this ID.
	 */
	public static Long getAuthTypeId() throws DataAccessException {
		return (Long)DBUtil.getDataObject("ADSAuthCredentialTypes", "AUTH_TYPE_NAME", "SNMP").getRow("ADSAuthCredentialTypes").get("AUTH_TYPE_ID");	
	}


	/**
	 * Counts credentials of the given type that have a name. The same count is used for the add
	 * limit and the delete guard.
	 */
	public static int getCredentialCount(Long authTypeId) {
		Criteria credCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_TYPE_ID"), authTypeId, 0);
		// not equal to null: only named credentials are counted
		credCriteria = credCriteria.and(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), null, 1));
		return ImplProvider.getDBUtilImpl().getCountInt("ADSAuthCredentials", credCriteria);
	}
	
	/**
	 * Passes only when SECURITY_LEVEL is 3 and both protocols are present and are not MD5, SHA,
	 * DES or AES, compared without case. Every other case throws status 4. For example, level 3
	 * with AUTH_PROTOCOL "sha" is rejected.
	 */
	protected void fipsVerfication(JSONObject request) throws BaseStatusCode {
		int level = request.optInt("SECURITY_LEVEL", 0);
		if(level != 3) {
			throw BaseStatusCode.getBaseStatusCode(Long.valueOf(4L));
		}
		String authProtocol = request.optString("AUTH_PROTOCOL");
		if(authProtocol.isEmpty() || authProtocol.equalsIgnoreCase("MD5") || authProtocol.equalsIgnoreCase("SHA")) {
			throw BaseStatusCode.getBaseStatusCode(Long.valueOf(4L));
		}
		String privProtocol = request.optString("PRIV_PROTOCOL");
		if(privProtocol.isEmpty() || privProtocol.equalsIgnoreCase("DES") || privProtocol.equalsIgnoreCase("AES")) {
			throw BaseStatusCode.getBaseStatusCode(Long.valueOf(4L));
		}
	}

	/**
	 * The checks run in order: the FIPS rules for version 3 when the flag is set, then the name
	 * check for new credentials, then the username or community check. A missing VERSION defaults
	 * to 0 and takes the non-version-3 branch.
	 */
	protected void verifyCredential(boolean isNewCredential, JSONObject request) throws BaseStatusCode {
		int version = request.optInt("VERSION", 0);
		boolean isFipsEnabled = false;
		if(isFipsEnabled && version == 3) {
			fipsVerfication(request);
		}
		if(isNewCredential) {
			// AUTH_TYPE_ID falls back to -1 when absent. getString throws JSONException for a
			// missing name, which the callers turn into their own status code.
			Criteria isDuplicateName = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_TYPE_ID"), request.optLong("AUTH_TYPE_ID", -1L), 0);
			isDuplicateName =isDuplicateName.and( new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), request.getString("AUTH_CREDENTIAL_NAME"), 0));
			if(ImplProvider.getDBUtilImpl().getCountInt("ADSAuthCredentials", isDuplicateName) >= 1)
				throw BaseStatusCode.getBaseStatusCode(2000,I18NUtil.getMessage(SnmpHandlerConstants.SNMP_NAME_DUPLICATE, new String[]{I18NUtil.getMessage(SnmpHandlerConstants.NAME, new String[0])}));
		}
		// SNMP credential rows are joined to their base credential rows on AUTH_CREDENTIAL_ID, so
		// the name column in ADSAuthCredentials can be filtered.
		SelectQuery checkDuplicateUser = new SelectQueryImpl(Table.getTable("ADSSNMPAuthCredentials"));
		checkDuplicateUser.addJoin(new Join("ADSSNMPAuthCredentials", "ADSAuthCredentials", new String[] { "AUTH_CREDENTIAL_ID" }, new String[] { "AUTH_CREDENTIAL_ID" }, 2));

		Criteria isDuplicateUser = new Criteria(Column.getColumn("ADSSNMPAuthCredentials", "USERNAME_OR_COMMUNITY"),request.optString("USERNAME_OR_COMMUNITY"), 0);
		// A new credential is compared with every named credential that has the same username or
		// community.
		if(isNewCredential){
			isDuplicateUser = isDuplicateUser.and(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), null, 1));
		}else {
			// 9 = NOT IN: skip unnamed credentials and the one being edited
			isDuplicateUser = isDuplicateUser.and(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), new String[]{null,request.optString("AUTH_CREDENTIAL_NAME")}, 9));
		}
		// For version 3, a clash needs the same username, version 3 and the same ENGINE_ID.
		// Otherwise any version 1 or 2 credential with the same community string clashes, so a v1
		// and a v2 entry cannot share a community.
		if(version == 3) {
			isDuplicateUser = isDuplicateUser.and(new Criteria(Column.getColumn("ADSSNMPAuthCredentials", "VERSION"), version, 0));
			isDuplicateUser = isDuplicateUser.and(new Criteria(Column.getColumn("ADSSNMPAuthCredentials", "ENGINE_ID"), request.optString("ENGINE_ID"), 0));
		}else {
			isDuplicateUser = isDuplicateUser.and(new Criteria(Column.getColumn("ADSSNMPAuthCredentials", "VERSION"), new int[]{1,2},8));
		}
		checkDuplicateUser.setCriteria(isDuplicateUser);
		if(ImplProvider.getDBUtilImpl().getTotalCount(checkDuplicateUser) >= 1) {
			// The field label in the message follows the version: username and engine ID for
			// version 3, community string for the others.
			throw BaseStatusCode.getBaseStatusCode(2000,I18NUtil.getMessage(SnmpHandlerConstants.SNMP_NAME_DUPLICATE, new String[]{version == 3 ?
					I18NUtil.getMessage(SnmpHandlerConstants.USERNAME, new String[0]) : I18NUtil.getMessage(SnmpHandlerConstants.COMMUNITYSTRING, new String[0])}));
		}
	}
	
	/**
	 * Validates the request as a new credential, builds it, stores it and returns it.
	 * BaseStatusCode passes through unchanged, and any other exception becomes 7431.
	 */
	protected BaseCredential addAndGetBaseCredential(JSONObject request) throws BaseStatusCode {
		try {
			verifyCredential(true, request);
			BaseCredential credential = CredentialHandler.getCustomCredential(request);
			CredentialHandler.createNewCredentialEntry(credential);
			return credential;
		}catch(BaseStatusCode sc) {
			throw sc;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw BaseStatusCode.getBaseStatusCode(7431);
		}
	}

	public String addCredential(JSONObject request) throws BaseStatusCode {
		try {
			Long authTypeId = getAuthTypeId();
			int credentialCount = getCredentialCount(authTypeId);
			// With MAX_TRAP_CREDENTIALS at 20, a count of 19 allows one more add and a count of 20
			// is rejected with code 15000.
			if(credentialCount >= SnmpHandlerConstants.MAX_TRAP_CREDENTIALS) {
				throw BaseStatusCode.getBaseStatusCode(15000,I18NUtil.getMessage("ads.statuscode.displaytext.credential.limit.exceed",new String[] {Integer.toString(SnmpHandlerConstants.MAX_TRAP_CREDENTIALS)}));
			}
			// This must come before addAndGetBaseCredential, because the duplicate-name criteria
			// in verifyCredential read AUTH_TYPE_ID from the request.
			request.put("AUTH_TYPE_ID", authTypeId);
			addAndGetBaseCredential(request);
		} catch (BaseStatusCode sc) {
			throw sc;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw BaseStatusCode.getBaseStatusCode(7431);
		}
		return SnmpHandlerConstants.SNMP_ADD_SUCCESS;
	}

	public String deleteCredential(JSONObject request) throws BaseStatusCode {
		try {
			Long authTypeId = getAuthTypeId();
			int credentialCount = getCredentialCount(authTypeId);
			JSONArray authID = request.optJSONArray("AUTHID_LIST");
			// At least one named credential must remain. With a count of 3, a list of 3 IDs is
			// rejected and a list of 2 proceeds. A missing list skips both the guard and the loop
			// and still reports success.
			if (authID != null && authID.length() >= credentialCount) {
				throw BaseStatusCode.getBaseStatusCode(65535, SnmpHandlerConstants.SNMP_MAX_DELETE_LIMIT);
			}
			for(int i=0;(authID != null) && (i<authID.length());i++){
				// IDs are read as strings and parsed, so a non-numeric entry throws and becomes
				// 7433. The loop stops at the first deletion that returns false.
				if(!(CredentialHandler.deleteCredential(Long.parseLong(authID.getString(i))))){
					throw BaseStatusCode.getBaseStatusCode(7433);
				}
			}
		} catch (BaseStatusCode sc) {
			throw sc;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw BaseStatusCode.getBaseStatusCode(7433);
		}
		return SnmpHandlerConstants.SNMP_DELETE_SUCCESS;
	}

	public String editCredential(JSONObject request) throws BaseStatusCode {
		try {
			// Passing false skips the name check and leaves the edited credential's own name out
			// of the user check. AUTH_CREDENTIAL_ID must be present, or getLong throws and the
			// result is 7432.
			verifyCredential(false, request);
			BaseCredential credential = CredentialHandler.getCustomCredential(request);
			Long authID =request.getLong("AUTH_CREDENTIAL_ID");
			credential.setAuthCredentialId(authID);
			CredentialHandler.updateCredentialEntry(credential);
		} catch(BaseStatusCode sc) {
			throw sc;
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw BaseStatusCode.getBaseStatusCode(7432);
		}
		return SnmpHandlerConstants.SNMP_EDIT_SUCCESS;
	}
}
