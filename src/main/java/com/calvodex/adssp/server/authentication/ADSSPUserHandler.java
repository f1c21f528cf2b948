/*
 * Creates, deletes and looks up user accounts in the authentication tables and the product's role
 * and personal-settings tables. To add a user, a public entry point checks the license, then
 * addADUser or addLocalUser passes the user's attributes to addUserDetailsInAAATable. That method
 * commits the whole account in one data object. Role mapping rows, license consumption and the
 * personal-settings row are then added in that order, keyed by the new login id. Deletion finds
 * the AaaUser id through AaaLogin. Most methods catch their own exceptions and log them, returning
 * null, false, "" or a partly filled result instead of throwing.
 */
package com.calvodex.adssp.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSSPUserHandler implements ADSSPAuthConstants
{
	private static Logger logger = Logger.getLogger(ADSSPUserHandler.class.getName());

	/**
	 * Returns "" when no mapping row exists, when the column is null, or when the query fails. For
	 * users with several mapping rows, such as technicians added by addDomainUserTechnician, only
	 * the row that getRow returns is read.
	 */
	public static String getUserCredential(Long loginId ,String columnName)
	{	
		String columnValue = "";
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(ADMP_USER_ROLE_MAPPING_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(ADMP_USER_ROLE_MAPPING_TABLE, criteria);
			Row row = dataObject.getRow(ADMP_USER_ROLE_MAPPING_TABLE);
			if(row != null && row.get(columnName) != null)
			{
				columnValue = row.get(columnName).toString() ;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in getting getUserCredential");
			e.printStackTrace();
		}
		return columnValue;
	}
	//get the login id of an ad user by login name and domain name.
		public static Long getLoginId(String loginName, String domainName) {
			// Returns null when no AaaLogin row matches both the name and the domain, or when the
			// query throws. With several matches, the first row is used.
			Long loginId=null;
			try {
				Criteria crit=new Criteria(Column.getColumn("AaaLogin", "NAME"),loginName,QueryConstants.EQUAL);
				crit=crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName,QueryConstants.EQUAL));
				DataObject o=CommonUtil.getPersistence().get("AaaLogin", crit);
				if (!o.isEmpty()) {
					Row r=o.getFirstRow("AaaLogin");
					loginId = (Long)r.get("LOGIN_ID");
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return loginId;
		}

	public static boolean deleteADSSPUser(Long loginID)
	{
		try{
			//the account with login id 1 is never deleted
			Criteria selectCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID , QueryConstants.EQUAL);
			selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), 1L , QueryConstants.NOT_EQUAL));

			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", selectCriteria);
			if(dataObject.isEmpty()){
				return false;			
			}

			// USER_ID is taken from the login row because the delete is expressed against AaaUser,
			// the parent row created alongside the login in addUserDetailsInAAATable.
			Row row = dataObject.getRow("AaaLogin");
			Long userID = (Long)row.get("USER_ID");

			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);

			CommonUtil.getPersistence().delete(criteria);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in deleting helpdesk user");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	//deletes ADSSP users of particular domain flat name
	public static void deleteDomainADSSPusers(String domainFlatName){
		try{
			// Each login is deleted separately through deleteADSSPUser, so login id 1 is skipped
			// there. A login that fails to delete is only logged inside that call, and the loop
			// continues.
			Criteria criteria =  new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainFlatName , QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("AaaLogin");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Long loginId = (Long) row.get("LOGIN_ID");
					ADSSPUserHandler.deleteADSSPUser(loginId);	
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in deleting helpdesk users of domain : "+domainFlatName);
			e.printStackTrace();			
		}
	}
	/**
	 * The account is created with the "Administrator" authentication role and then mapped to two
	 * product roles: roleID and the SelfService Portal role, both with the same credential.
	 * NativeException is rethrown as ADSSPException; other exceptions are printed, and the loginId
	 * set so far is returned, which may be null.
	 */
	public static Long addDomainUserTechnician(Properties userProperty, String domainName, boolean adminUser,Long roleID,String credential,boolean isWorkgroupEnabled) throws Exception{
		Long loginId = null;
		try{
			Long mLiteRoleId = AuthUtil.getRoleId("Administrator");
			loginId = addADUser(userProperty, domainName, adminUser, mLiteRoleId);
			List<Long> rolesList = new ArrayList<Long>();
			rolesList.add(roleID);
			rolesList.add(ADSSPRoleHandler.getRoleIdForRole("SelfService Portal"));
			setRolesForUser(loginId, rolesList,credential,isWorkgroupEnabled);
			LicenseUtil.consumeDefaultUserLicenseIfNot(loginId);
			addUserPersonalRow(loginId);
		}catch(NativeException ne){
			ne.printStackTrace();
			throw new ADSSPException(ne.getExceptionMsg());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return loginId;
	}
	public static Long addDomainUser(String loginName,String domainName) throws Exception{
		// Delegates with a null license component.
		return  addDomainUser(loginName, domainName,null);
	}
	public static Long addDomainUser(String loginName,String domainName, Integer licenseComponent) throws Exception
	{		
		Long loginId = null;
		try{
			// Any exception from the count check is reported as the license-exceeded message key,
			// whatever its cause.
			LicenseUtil.isUserCountExceeded(licenseComponent);
		}catch (Exception e) {
			throw new ADSSPException("adssp.exception.java.license.license_exceeded_contact_admin");
		}
		try{					
			// These are the keys that addADUser and addUserDetailsInAAATable read: sAMAccountName
			// becomes the login name, and the rest fill the AaaUser columns.
			String[] props= new String[]{"sAMAccountName","name","displayName","mail","givenName","initials","sn"};			
			Properties properties = UserUtil.getUserObjectDetails(loginName,domainName,props);		
			loginId = addDomainUser(properties,domainName,licenseComponent);
		}
		catch(Exception e)
		{		
			e.printStackTrace();
			// Every failure, including the ADSSPException thrown by the Properties overload, is
			// rewrapped with its original message.
			throw new ADSSPException(e.getMessage());
		}
		return loginId;
	}
	public static Long addDomainUser(Properties properties,String domainName) throws Exception
	{
		return addDomainUser(properties,domainName, null);
	}
	public static Long addDomainUser(Properties properties,String domainName, Integer licenseComponent) throws Exception
	{		
		Long loginId = null;
		try
		{
			// Null or empty properties mean the directory lookup found nothing, and this is
			// reported as user-not-found.
			if(properties == null || properties.isEmpty())
			{
				throw new ADSSPException("adssp.exception.java.userh_user_not_found");				
			}
			Long mLiteRoleId = AuthUtil.getRoleId("DomainUser");
			loginId = addADUser(properties, domainName, false, mLiteRoleId);		
			// Unlike addLocalUser, this path writes the role mapping as a separate add after the
			// account already exists.
			setRoleForUser(loginId, Long.valueOf(10000L) ,"false");
			LicenseUtil.consumeDefaultUserLicenseIfNot(loginId, licenseComponent);
			addUserPersonalRow(loginId);
		}catch(Exception e){
			e.printStackTrace();
			throw new ADSSPException(e.getMessage());
		}
		return loginId;
	}
	public static Long addLocalUser(Properties properties,String domainName) throws Exception
	{		
		try{
			// Only the endpoint MFA count is checked for local users, and that same component is
			// consumed below.
			LicenseUtil.isEMFAUserCountExceeded();
		}catch (Exception e) { 
			logger.log(Level.SEVERE,"ADSSPUserHandler :: addLocalUser :: licence count is exceeded "+e);  
			throw new ADSSPException("adssp.exception.java.license.license_exceeded_contact_admin");
		}
		// Putting the role id into the caller's properties makes addUserDetailsInAAATable write
		// the role mapping in the same commit as the account. The caller's Properties object is
		// changed.
		properties.put(ADMP_ROLE_ID, ADSSPRoleHandler.DOMAIN_USER_ROLE_ID);
		// Local users are named by the "name" property, not by sAMAccountName as in addADUser.
		Long loginId = addUserDetailsInAAATable(properties,domainName,AuthUtil.getRoleId("DomainUser"),(String)properties.get("name"));
		// A null loginId means the account could not be created, so no license is consumed and no
		// personal row is added.
		if(loginId == null){
			logger.log(Level.SEVERE,"ADSSPUserHandler :: addLocalUser :: error occurred while create local user");
			throw new Exception("adssp.configuration.self_service.local_user_mfa.user_creation_failed");
		}
		
		LicenseUtil.consumeDefaultUserLicenseIfNot(loginId,LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
		
		addUserPersonalRow(loginId);
		return loginId;
	}
	private static Long addADUser(String userDN,String domainName, boolean adminUser,Long roleId) throws Exception
	{
		// Reads the user's directory attributes by distinguished name, with each value already
		// flattened to a string.
		Properties properties = getUserDetails(userDN,domainName);
		return addADUser(properties,domainName,adminUser,roleId);
	}
	private static Long addADUser(Properties properties,String domainName, boolean adminUser,Long roleId) throws Exception
	{
		Long loginId = null;
		// Null properties skip both account creation and the enrollment update, and null is
		// returned.
		if(properties != null)
		{
			String loginName = properties.getProperty("sAMAccountName");		
			loginId = addUserDetailsInAAATable(properties,domainName,roleId,loginName);
			// Records enrollment type 0 for the new login. This needs the login id, so it runs
			// after the account commit.
			EnrollmentHandler.updateEnrollmentType(loginId,0L,null,false);
		}
		return loginId;
	}	
	/**
	 * Builds one mapping row per role id and adds them all with a single persistence call. Returns
	 * false on any exception.
	 */
	private static boolean setRolesForUser(Long loginId, List<Long> rolesIDList,String credential,Boolean isWorkgroupEnabled)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for(Long roleId : rolesIDList){
				Row row = new Row(ADMP_USER_ROLE_MAPPING_TABLE);
				row.set("LOGIN_ID",loginId);
				row.set("ADMP_ROLE_ID",roleId);
				row.set("USER_CREDENTIAL",credential);
				dataObject.addRow(row);
				// Directory permission rows are added only for roles other than the domain-user
				// role, and only when workgroup is enabled.
				if(!ADSSPRoleHandler.DOMAIN_USER_ROLE_ID.equals(roleId) && isWorkgroupEnabled){
					Row directoryPermissionsRow = new Row("SSPDirectoryPermissions");
					// UNIQUE_ID is read before the mapping row is persisted. It carries the
					// generated-value holder that the new row owns, which links the permission row
					// to it.
					directoryPermissionsRow.set("USER_PERMISSION_UNIQUE_ID",row.get("UNIQUE_ID"));
					directoryPermissionsRow.set("DIRECTORY_NAME", "localusers.domain");
					dataObject.addRow(directoryPermissionsRow);
				}
			}
			CommonUtil.getPersistence().add(dataObject);
		}catch(Exception e)
		{
			e.printStackTrace();	
			return false;
		}
		return true;
	}
	private static boolean setRoleForUser(Long loginId, Long roleID, String credential)
	{		
		try
		{			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(ADMP_USER_ROLE_MAPPING_TABLE);
			row.set("LOGIN_ID",loginId);
			row.set("ADMP_ROLE_ID",roleID);
			row.set("USER_CREDENTIAL",credential);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Error in setting role for user");
			e.printStackTrace();
		}
		return true;
	}
	public static Properties getUserDetails(String userDN,String domain) throws Exception
	{
		Properties properties = new Properties();
		ArrayList attributeList = new ArrayList();
		for(String string : ADMP_USER_LDAP_ATTRIBUTES)
		{
			attributeList.add(string);
		}
		// Replaces the empty Properties built above. Each attribute value comes back as an
		// ArrayList.
		properties = ADHandler.getObjectProperties(domain, 1L, userDN, attributeList);
		for(String string : ADMP_USER_LDAP_ATTRIBUTES)
		{
			// Flattens each attribute to the string of its first value, and writes "-" when the
			// attribute is missing, so every listed key is set afterwards. For example, a
			// two-valued attribute keeps only its first value, and an absent initials attribute
			// becomes "-".
			if(properties.get(string) != null)
			{
				ArrayList list = (ArrayList)properties.get(string);
				properties.setProperty(string, list.get(0).toString());
			}
			else
			{
				properties.setProperty(string, "-");
			}
		}
		return properties;
	}
	/**
	 * Builds the user, login, account, password, role and owner-profile rows in one
	 * WritableDataObject and commits them together through AuthUtil.createUserAccount. Generated
	 * keys (USER_ID, LOGIN_ID, ACCOUNT_ID, PASSWORD_ID) are read from rows that are not yet
	 * persisted, so the foreign keys are linked through value holders that resolve on commit.
	 * Exceptions are logged only at INFO level.
	 */
	public static Long addUserDetailsInAAATable(Properties prop , String domainName,Long roleId,String domainLoginName)
	{
		logger.log(Level.FINE, "addUserDetailsInAAATable Starting....");

		UniqueValueHolder loginId = null;
		Properties properties = prop;
		try
		{
			WritableDataObject dobj = new WritableDataObject();

			Row userRow = new Row("AaaUser");
			userRow.set("FULL_NAME",properties.getProperty("name"));
			userRow.set("DISPLAY_NAME",properties.getProperty("displayName"));
			userRow.set("EMAIL_ADDRESS",properties.getProperty("mail"));
			userRow.set("FIRST_NAME",properties.getProperty("givenName"));
			userRow.set("MIDDLE_NAME",properties.getProperty("initials"));
			userRow.set("LAST_NAME",properties.getProperty("sn"));
			dobj.addRow(userRow);

			Row loginRow = new Row("AaaLogin");
			loginRow.set("NAME", domainLoginName);
			loginRow.set("USER_ID", userRow.get("USER_ID"));
			loginRow.set("DOMAINNAME", domainName);
			dobj.addRow(loginRow);
			// LOGIN_ID is kept as its holder so that its generated value can be read after the
			// commit and returned.
			loginId = (UniqueValueHolder)loginRow.get("LOGIN_ID");

			// The account row is built here so that later rows can reference its ACCOUNT_ID, but
			// it is added to the data object further down.
			Row accRow = new Row("AaaAccount");
			accRow.set("SERVICE_ID", AuthUtil.getServiceId("System"));
			accRow.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Profile 2"));
			accRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));

			Row passwordRow = new Row("AaaPassword");
			if(properties.getProperty("PASSWORD")!= null){
				passwordRow.set("PASSWORD", properties.getProperty("PASSWORD"));
			}else{
				passwordRow.set("PASSWORD", domainLoginName);
			}
			passwordRow.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId("Profile 1"));
			dobj.addRow(passwordRow);

			Row accPassRow = new Row("AaaAccPassword");
			accPassRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
			accPassRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
			dobj.addRow(accPassRow);


			Row accAuthRow = new Row("AaaAuthorizedRole");
			accAuthRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
			accAuthRow.set("ROLE_ID", roleId);
			dobj.addRow(accAuthRow);

			dobj.addRow(accRow);

			int noOfSubAccounts = -1;

			Row accOwnerProfileRow = new Row("AaaAccOwnerProfile");
			accOwnerProfileRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
			accOwnerProfileRow.set("ALLOWED_SUBACCOUNT", new Integer(noOfSubAccounts));
			dobj.addRow(accOwnerProfileRow);

			// The mapping row is written here only when the properties carry a role id, as
			// addLocalUser's do. The domain paths add their mappings afterwards through
			// setRoleForUser or setRolesForUser.
			if(properties.get(ADMP_ROLE_ID) != null)
			{
				Row admpuserrolemapping = new Row("ADMPUsersRoleMapping");
				admpuserrolemapping.set("LOGIN_ID", loginId);
				admpuserrolemapping.set("ADMP_ROLE_ID",properties.get(ADMP_ROLE_ID));
				dobj.addRow(admpuserrolemapping);
				// IS_WORKGROUP_ENABLED must be a Boolean when present, because it is cast
				// directly.
				if(!ADSSPRoleHandler.DOMAIN_USER_ROLE_ID.equals(properties.get(ADMP_ROLE_ID)) && properties.get("IS_WORKGROUP_ENABLED") != null && (Boolean)properties.get("IS_WORKGROUP_ENABLED")){
					Row directoryPermissionsRow = new Row("SSPDirectoryPermissions");
					directoryPermissionsRow.set("USER_PERMISSION_UNIQUE_ID",admpuserrolemapping.get("UNIQUE_ID"));
					directoryPermissionsRow.set("DIRECTORY_NAME","localusers.domain");
					dobj.addRow(directoryPermissionsRow);
				}
			}

			AuthUtil.createUserAccount(dobj);

			logger.log(Level.INFO,"Successfully Created Account for HelpDesk user : "+domainLoginName + " of " +domainName + " domain");

		} 
		catch (Exception ee)
		{
			logger.log(Level.INFO,"Errror : "+ee);
			logger.log(Level.INFO,"Problem in creating account : "+domainLoginName + " of " +domainName + " domain " );
		}
		logger.log(Level.INFO,"   addUserDetailsInAAATable Ending....");
		// Resolves the holder to the LOGIN_ID generated by the commit.
		return (Long) loginId.getValue();
	}

	private static void addUserPersonalRow(Long loginId)
	{
		try
		{		
			DataObject dataObject =  CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(ADMP_USER_PERSONAL_TABLE);
			row.set("LOGIN_ID",loginId);
			// Login 1 gets a row with only LOGIN_ID set. Every other login copies DATE_FORMAT and
			// TIME_FORMAT from login 1's personal settings, and its theme columns are null.
			if(loginId != 1)
			{
				ArrayList<String> adminDetail = new ArrayList<String>();
				adminDetail.add("DATE_FORMAT");
				adminDetail.add("TIME_FORMAT");
				JSONObject adminDetails =UserUtil.getUserPersonal(1L,adminDetail);
				// optString with a null default leaves the column null when login 1 has no saved
				// format.
				row.set("DATE_FORMAT",adminDetails.optString("DATE_FORMAT",null));
				row.set("TIME_FORMAT",adminDetails.optString("TIME_FORMAT",null));
				row.set("FLAT_UI_CSS",null);
				row.set("THEME_COLOR", null);
				row.set("FLAT_UI_THEME", null);
			}
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in adding UserPersonalRow");
			e.printStackTrace();
		}		
	}
	public static Long getUserLoginId(HttpServletRequest request)
	{
		// getSession() creates a new session when none exists, and the result is then null because
		// the attribute is not yet set.
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		return loginId;
	}
	public static void validateUserPersonalDetails(Long loginId){
		try {
			Criteria criteria	= new Criteria(Column.getColumn(ADMP_USER_PERSONAL_TABLE,"LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(ADMP_USER_PERSONAL_TABLE,criteria);
			// The row is added only when it is missing, so repeated calls do not create
			// duplicates.
			if(obj.isEmpty()){
				addUserPersonalRow(loginId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	public static Hashtable getUser(Long loginId) {
		// Hashtable rejects null values, so a null NAME or DOMAINNAME throws inside the try, and
		// the table is returned with whatever was put before the failure.
		Hashtable hash=new Hashtable();
		try {
			Criteria crit=new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		 	DataObject obj=CommonUtil.getPersistence().get("AaaLogin",crit);
			Row userRow = obj.getFirstRow("AaaLogin");		
			hash.put("NAME", userRow.get("NAME"));
			hash.put("DOMAIN_NAME", userRow.get("DOMAINNAME"));
		} catch (Exception e) {
		    e.printStackTrace();
	    }
		return hash;
	}

	public static org.json.JSONObject getLogonUserDetails(Long loginId){
		org.json.JSONObject userDetails = new org.json.JSONObject();
		try {
			// LOGIN_ID is put first, so it is present even when the later lookups fail.
			userDetails.put("LOGIN_ID", loginId);
			// getUser runs its query once for each of the two fields. A missing key makes toString
			// throw, and the JSON object then keeps only the fields put before that point.
			userDetails.put("LOGON_NAME", getUser(loginId).get("NAME").toString());
			userDetails.put("DOMAIN_NAME", getUser(loginId).get("DOMAIN_NAME").toString());
			IDMAPIFactory.getInstance();
			// The directory type is the application's default directory type, not one looked up
			// for this user.
			userDetails.put("DIRECTORY_TYPE_ID", IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirectoryTypeId());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return userDetails;
	}
}
