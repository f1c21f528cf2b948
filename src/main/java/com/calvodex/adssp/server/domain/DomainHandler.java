/*
 * Manages the configured Active Directory domains kept in ADSMDomainConfiguration and its related
 * tables: lookups by name, naming context or login, domain and OU listings for the UI,
 * default-domain handling, adding, updating and deleting domains, and reading password policies
 * and PSOs. Adding a domain runs in a fixed order: a license check and a duplicate check, then
 * domain details and a DC list fetched through ADHandler, a directory read to verify access, the
 * domain and DC rows persisted, per-domain user, group and computer tables created, defaults
 * seeded, and the tables populated in the background through DomainProcess. Deleting cascades
 * through schedulers, users, MFA data, SSO and search settings, then picks a new default domain.
 * Shared state is a static domain-to-DNS-name cache, a lock object used by deleteDomain and the
 * license count check, and a DomainDiscovery status row in ADSMSchedulerStatus that
 * startDomainDiscovery and its GetDomains thread coordinate through.
 */
package com.calvodex.adssp.server.domain;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.admin.VPNSettingsHandler;
import com.calvodex.adssp.server.api.idmf.IDMApplicationsDataProviderImpl;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentSchedulerHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentSchedulerHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.SmartCardConfigHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.domain.dcconfiguration.DCConfigUtil;
import com.calvodex.adssp.server.domain.process.DomainProcess;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.scheduler.MDMSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.sso.NTLMHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainHandler implements  DomainConstants
{
	/**
	 * Informational and debug messages go to this shared named logger, while errors go to the
	 * class logger below.
	 */
	private static Logger admangLogger = Logger.getLogger("ADMangLogger");
	/**
	 * Name of the domain controller table; it is the join target for configuration queries and the
	 * table of the DC rows built in addUpdateDomains, which also spells the same name out
	 * literally.
	 */
	private static String tableDCName = "ADSMDCConfiguration";
	/**
	 * Lazily built cache from DOMAIN_NAME to DOMAIN_DNS_NAME, filled by getDomainDNSName; entries
	 * are added or overwritten but never removed by this class.
	 */
	private static Hashtable domainNameVsDNSDomainName = null;
	/**
	 * Lock shared by deleteDomain and checkNoOfDomains, so the license count check can't run while
	 * a domain is being deleted.
	 */
	private static Object syncObj = new Object();
	private static final Logger LOGGER = Logger.getLogger(DomainHandler.class.getName());
	/**
	 * Default set of columns getForestDomains selects and copies into each returned Properties
	 * entry.
	 */
	public static final String[] DEFAULT_DOMAIN_TABLE_COLUMNS = {"DOMAIN_NAME","DOMAIN_DISPLAY_NAME","DOMAIN_DNS_NAME","DOMAIN_FLAT_NAME","DEFAULT_NAMING_CONTEXT","ROOT_DOMAIN_NAMING_CONTEXT"};
	public static String getDefaultNamingContext(String domainName){
		return getDomainData("DOMAIN_NAME",domainName,"DEFAULT_NAMING_CONTEXT");
	}
	public static String getDomainName(String defaultNamingContext){
		return getDomainName("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
	}
	/**
	 * Generic reverse lookup: finds the domain whose columnName equals columnValue and returns its
	 * DOMAIN_NAME, or null through getDomainData on no match or error.
	 */
	public static String getDomainName(String columnName,String columnValue){
		return getDomainData(columnName,columnValue,"DOMAIN_NAME");
	}
	public static String getDomainName(Long loginID){
		return getDomainName(loginID,"LOGIN_ID");
	}
	/**
	 * Resolves a login to its domain by joining AaaLogin.DOMAINNAME to
	 * ADSMDomainConfiguration.DOMAIN_NAME, so only logins whose domain is still configured give a
	 * result; column picks the AaaLogin column compared against loginID.
	 */
	public static String getDomainName(Long loginID,String column){
		Connection connection = null;
		DataSet dataSet = null;
		String domainName = null;
		try{
			Table baseTable = Table.getTable("AaaLogin");
			Table joinTable = Table.getTable("ADSMDomainConfiguration");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] {"DOMAINNAME"}, new String[] {"DOMAIN_NAME"}, Join.INNER_JOIN); 
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", column), loginID, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
			// If several rows match, the loop keeps the last one read; no match or any exception
			// leaves domainName null.
			while(dataSet.next()){
				domainName = (String) dataSet.getValue("DOMAIN_NAME");
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, ":: Exception in the getDomainName::"+e.getMessage(), e);
		}finally{
			// The data set and connection are closed in the finally block so they are released
			// even when the query throws.
			try {
				if(dataSet!=null)
					dataSet.close();
				if(connection!=null)
					connection.close();
			} catch (SQLException se) {
				LOGGER.log(Level.SEVERE, ":: Exception in the getDomainName ::"+se.getMessage(), se);			}
		}
		return domainName;
	}
	/**
	 * Single-column read from ADSMDomainConfiguration through the cached persistence bean; returns
	 * the requiredColumn value of the row where columnName matches, or null on no match or any
	 * exception.
	 */
	public static String getDomainData(String columnName,String columnValue,String requiredColumn){
		String retValue = null;
		try{
			// For DOMAIN_NAME lookups of "localusers.domain", that name itself is returned
			// whatever column was requested, with no query; removeLocalUserDomain uses the same
			// name.
			if(("DOMAIN_NAME".equalsIgnoreCase(columnName)) && ("localusers.domain".equalsIgnoreCase(columnValue))){
				return "localusers.domain";
			}
			// The trailing false is the same flag that addDomain passes as caseSensitivity, so the
			// match is made with case sensitivity turned off.
			Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration",columnName),columnValue,QueryConstants.EQUAL,false);
			retValue = (String)DBUtil.getColumnValue("ADSMDomainConfiguration",requiredColumn,crit,PersistenceFactory.SSPPersistenceBean.Cached);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, ":: Exception in the getDomainData ::"+e.getMessage(), e);
		}
		return retValue;
	}
	
	/**
	 * Reads OBJECT_GUID from ADSMDomainGeneralDetails by the NAME column; returns null when no row
	 * matches or on error.
	 */
	public static String getDomainGUID(String domainName)
	{
		String retValue = null;
		try{
	    	Criteria crit = new Criteria(Column.getColumn("ADSMDomainGeneralDetails", "NAME"),domainName,QueryConstants.EQUAL,false);
	    	DataObject dataObject= CommonUtil.getPersistence().get("ADSMDomainGeneralDetails",crit);
			if(!dataObject.isEmpty())
			{
				Row r = dataObject.getFirstRow("ADSMDomainGeneralDetails");
				retValue = (String)r.get("OBJECT_GUID");
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, ":: Exception in the getDomainGUID ::"+e.getMessage(), e);
		}
		return retValue;
	}

	/**
	 * Builds a JSON object keyed by each licensed domain's DEFAULT_NAMING_CONTEXT, whose value
	 * holds every non-null column of that configuration row; rows without a naming context are
	 * left out, and a later row with the same context replaces an earlier one.
	 */
	public static JSONObject getConfiguredDomains() throws Exception{
		JSONObject domains = new JSONObject();
		try{
			Criteria criteria = null;
			criteria = DomainUtil.getCriteriaForLicensedDomains();
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",criteria);
			Iterator it = dataObj.getRows("ADSMDomainConfiguration");
			while(it.hasNext()){
				Row r = (Row)it.next();
				JSONObject p = new JSONObject();
				List columnNames = r.getColumns();
				for(int i=0;i<columnNames.size();i++){
					String columnName = (String)columnNames.get(i);
					if(r.get(columnName) != null)
						p.put(columnName,r.get(columnName));
				}
				// Re-putting PASSWORD changes nothing; the stored value passes through as it is
				// read from the row.
				String encryptedPassword = p.optString("PASSWORD",null);
				if(encryptedPassword != null){
					p.put("PASSWORD", encryptedPassword);
				}
				String distinguishedName = p.optString("DEFAULT_NAMING_CONTEXT",null);
				if(distinguishedName != null)
					domains.put(distinguishedName,p);
			}
			
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the getConfiguredDomains ::"+e.getMessage(), e);
			// The exception is logged and rethrown, so callers see failures instead of an empty
			// result.
			throw e;
		}
		return domains;
	}
	
	public static JSONObject getDomainsAndOUs (Long loginId, boolean getOus) throws Exception{
		return getDomainsAndOUs(loginId, getOus, null);
	}
	
	/**
	 * Returns {"domainList": [...], "dnDomainNameMap": {...}}: each domain entry carries its name,
	 * naming context, default flag, flat and display names, GUID and, when getOus is true, an
	 * "ouList" sorted by OU name. The map sends the distinguished name of every listed domain and
	 * OU to its domain name, so a caller can find the domain of any DN it was given.
	 */
	public static JSONObject getDomainsAndOUs (Long loginId, boolean getOus, String selectedDomainName) throws Exception{
		JSONObject domains = new JSONObject();
		JSONObject dnDomainNameMap = new JSONObject();
		try{
			Criteria criteria = null;
			Properties logonUserProps = null;
			// The scope is chosen in priority order: a login that isn't an ADSSP user sees only
			// its own login domain, even if selectedDomainName is set; otherwise a non-blank
			// selectedDomainName picks one domain; otherwise all licensed domains are listed.
			if(loginId != null && (!ADSSPRoleHandler.isADSSPUser(loginId))){
				logonUserProps = ADAuthHandler.getLoginUserDetails(loginId);
				String domainName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
				criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			}else
			if(selectedDomainName != null && selectedDomainName.trim().length() > 0){
				criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"),selectedDomainName,QueryConstants.EQUAL);
			}else{
				criteria = DomainUtil.getCriteriaForLicensedDomains();
			}
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",criteria);
			Iterator it = dataObj.getRows("ADSMDomainConfiguration");
			JSONArray domainList = new JSONArray();
			while(it.hasNext()){
				JSONObject domainProp = new JSONObject();
				Row r = (Row)it.next();
				String domainName = (String)r.get("DOMAIN_NAME");
				domainProp.put("DOMAIN_NAME", domainName);
				domainProp.put("DEFAULT_NAMING_CONTEXT", r.get("DEFAULT_NAMING_CONTEXT"));
				domainProp.put("IS_DEFAULT_DOMAIN", r.get("IS_DEFAULT_DOMAIN"));
				domainProp.put("DOMAIN_FLAT_NAME", r.get("DOMAIN_FLAT_NAME"));
				domainProp.put("DOMAIN_DISPLAY_NAME", r.get("DOMAIN_DISPLAY_NAME"));
				// org.json drops keys whose value is null, so a domain with no
				// DEFAULT_NAMING_CONTEXT adds no map entry.
				dnDomainNameMap.put((String)r.get("DEFAULT_NAMING_CONTEXT"),domainName);
				
				//Get Domain GUID
				String domGenTable = "ADSMDomainGeneralDetails";
				Criteria domGencrit = new Criteria(Column.getColumn(domGenTable,"NAME"),domainName,QueryConstants.EQUAL);	
		    	DataObject domGenDObj = CommonUtil.getPersistence().get(domGenTable, domGencrit);
		    	// The GUID comes from ADSMDomainGeneralDetails, matched by NAME with the default
		    	// case handling, unlike getDomainGUID, which passes the case-sensitivity flag as
		    	// false.
		    	Row domGenRow = domGenDObj.getFirstRow(domGenTable);
				domainProp.put("OBJECT_GUID", domGenRow.get("OBJECT_GUID"));
				
				if(getOus){
					JSONArray ouList = new JSONArray();
					// Asking for OUs with no extra criteria means that an empty OU table makes
					// getDomainObjects fetch the OUs from the directory first and then read them
					// again.
					DataObject ouObj = getDomainObjects(domainName,loginId,"OU",null,true);
					if(ouObj != null){
						Iterator ouIterations = ouObj.getRows("ADSMOUDetails");
						while(ouIterations.hasNext()){
							JSONObject ouProp = new JSONObject();
							Row ou = (Row)ouIterations.next();
							ouProp.put("DISTINGUISHED_NAME", ou.get("DISTINGUISHED_NAME"));
							ouProp.put("OU_NAME", ou.get("NAME"));
							ouProp.put("OBJECT_GUID", ou.get("OBJECT_GUID"));
							ouList.put(ouProp);
							dnDomainNameMap.put((String)ou.get("DISTINGUISHED_NAME"),domainName);
						}
					}
					domainProp.put("ouList", ouList);
				}
				domainList.put(domainProp);
			}
			domains.put("domainList",domainList);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the getDomainsAndOUs::"+e.getMessage(), e);
			throw e;
		}
		// Reached only on success, since the catch block rethrows; both keys are set together.
		domains.put("dnDomainNameMap",dnDomainNameMap);
		return domains;
	}
	public static DataObject getDomainObjects(String domainName, Long loginId, String objectType ,Criteria crit){
		return getDomainObjects(domainName, loginId, objectType ,crit, false);
	}
	/**
	 * Reads the cached OU, user, group or computer rows of one domain. The OU table is shared and
	 * filtered by DOMAIN_NAME, while the other three types use per-domain tables named by
	 * DomainUtil. When no extra criteria are given and nothing is found, the matching
	 * DomainOperations add method loads the data and the query runs again; load failures are only
	 * logged. An unrecognised objectType, or any error, returns null.
	 */
	public static DataObject getDomainObjects(String domainName, Long loginId, String objectType ,Criteria crit,boolean sortByName){
		DataObject objs = null;
		try{
			if("OU".equalsIgnoreCase(objectType)){
				Criteria c = new Criteria(Column.getColumn("ADSMOUDetails","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
				if(crit != null){
					// Extra criteria are ANDed with the domain filter for OUs; for the other types
					// crit alone is the whole filter, because their tables already belong to one
					// domain.
					c = c.and(crit);
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
				query.addSelectColumn(Column.getColumn("ADSMOUDetails","*"));
				query.setCriteria(c);
				if(sortByName){
					query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUDetails", "NAME"), true));
				}
				objs = CommonUtil.getPersistence().get(query);
				// The reload runs only for unfiltered queries, so a filtered query that finds
				// nothing doesn't start a directory fetch.
				if(crit == null && objs.isEmpty()){
                    try{
                        DomainOperations.addOUs(domainName, loginId, true);
                    }catch(ADSSPException ae){
                    	LOGGER.log(Level.SEVERE,":: Exception in the getDomainObjects ::"+ae.getMessage(), ae);
                     }catch (Exception e) {
                    	LOGGER.log(Level.SEVERE,":: Exception in the getDomainObjects ::"+e.getMessage(), e);
                    }
					objs = CommonUtil.getPersistence().get(query);
				}
			}else
			if("USER".equalsIgnoreCase(objectType)){
				String userTableName = DomainUtil.getDomainUserTableName(domainName);
				SelectQuery query = new SelectQueryImpl(Table.getTable(userTableName));
				query.addSelectColumn(Column.getColumn(userTableName,"*"));
				query.setCriteria(crit);
				if(sortByName){
					query.addSortColumn(new SortColumn(Column.getColumn(userTableName, "NAME"), true));
				}
				objs = CommonUtil.getPersistence().get(query);
				if(crit == null && objs.isEmpty()){
					try{
						DomainOperations.addUsers(domainName, loginId, true);
					}catch(ADSSPException ae){
						LOGGER.log(Level.SEVERE,":: Exception in the getDomainObjects::"+ae.getMessage(), ae);
					}catch (Exception e) {
						LOGGER.log(Level.SEVERE,":: Exception in the getDomainObjects::"+e.getMessage(), e);
					}
					objs = CommonUtil.getPersistence().get(query);
				}
			}else
			if("GROUP".equalsIgnoreCase(objectType)){
				String groupTableName = DomainUtil.getDomainGroupTableName(domainName);
				SelectQuery query = new SelectQueryImpl(Table.getTable(groupTableName));
				query.addSelectColumn(Column.getColumn(groupTableName,"*"));
				query.setCriteria(crit);
				if(sortByName){
					// Groups sort by DISPLAY_NAME; OUs, users and computers sort by NAME.
					query.addSortColumn(new SortColumn(Column.getColumn(groupTableName, "DISPLAY_NAME"), true));
				}
				objs = CommonUtil.getPersistence().get(query);
				if(crit == null && objs.isEmpty()){
					try{
						DomainOperations.addGroups(domainName, loginId, true);
					}catch(ADSSPException ae){
						LOGGER.log(Level.SEVERE,":: Exception in the getDomainObjects ::"+ae.getMessage(), ae);
					}catch (Exception e) {
						LOGGER.log(Level.SEVERE,":: Exception in the getDomainObjects::"+e.getMessage(), e);
					}
					objs = CommonUtil.getPersistence().get(query);
				}
			}else
			if("COMPUTER".equalsIgnoreCase(objectType)){
				String compTableName = DomainUtil.getDomainComputerTableName(domainName);
				SelectQuery query = new SelectQueryImpl(Table.getTable(compTableName));
				query.addSelectColumn(Column.getColumn(compTableName,"*"));
				query.setCriteria(crit);
				if(sortByName){
					query.addSortColumn(new SortColumn(Column.getColumn(compTableName, "NAME"), true));
				}
				objs = CommonUtil.getPersistence().get(query);
				if(crit == null && objs.isEmpty()){
					try{
						DomainOperations.addComputers(domainName, loginId, true);
					}catch(ADSSPException ae){
						LOGGER.log(Level.SEVERE,":: Exception in the getDomainObjects::"+ae.getMessage(), ae);
					}catch (Exception e) {
						LOGGER.log(Level.SEVERE,":: Exception in the getDomainObjects::"+e.getMessage(), e);
					}
					objs = CommonUtil.getPersistence().get(query);
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getDomainObjects::"+e.getMessage(), e);
		}
		return objs;
	}
	public static Properties getConfiguredValues(String domainName,Long loginId) throws Exception{
		return getConfiguredValues(domainName, loginId, null);
	}

	/**
	 * Builds the connection properties for a domain: its configuration row, the DC names from
	 * DCConfigUtil, a USER_DOMAIN_NAME taken from the stored credential, and the LDAP SSL flag.
	 * Depending on the caller's role and stored USER_CREDENTIAL setting, the stored account is
	 * replaced by the logged-in user's login name. A null domainName skips the row read but still
	 * runs the rest. Exceptions are logged and rethrown.
	 */
	public static Properties getConfiguredValues(String domainName,Long loginId,String oldPassword) throws Exception{
		Properties p = new Properties();
		try{
			if(domainName != null){		
				Column col = Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME");
				Criteria criteria = new Criteria(col,domainName,QueryConstants.EQUAL);		
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",criteria);
				DBUtil.getRowData(dataObj,"ADSMDomainConfiguration",p);
			}
			String encryptedPassword = (String)p.get("PASSWORD");
			if(encryptedPassword != null){
				p.put("PASSWORD", encryptedPassword);
			}
			p.put("DOMAIN_CONTROLLER_LIST",DCConfigUtil.getDCNames(domainName));
			String userDNName = (String)p.get("USER_DISTINGUISHED_NAME");
			String userDomain = (String)p.get("DOMAIN_NAME");
			if(userDNName!=null)
			{
				if(userDNName.contains("@"))
				{
					int pos = userDNName.indexOf('@');
					userDomain = userDNName.substring(pos+1,userDNName.length());
				}
				else if(userDNName.contains("\\"))
				{
					int pos = userDNName.indexOf('\\');
					userDomain = userDNName.substring(0,pos);
				}
			}
			if(userDomain != null)
				p.put("USER_DOMAIN_NAME", userDomain);
			// Admin logins other than login id 1 whose USER_CREDENTIAL is "false" and whose
			// ADMP_ROLE_ID isn't "10000" bind with their own login name instead of the stored
			// account, and the user-domain fields are filled from the login's domain record; login
			// id 1 and the other admins keep the stored account.
			if(ADSSPRoleHandler.isAdminUser(loginId))
			{
				if (!loginId.equals(1L))
				{
					String Credential = ADSSPUserHandler
							.getUserCredential(loginId, "USER_CREDENTIAL");
					String roleId = ADSSPUserHandler.getUserCredential(loginId,
							"ADMP_ROLE_ID");
					if (Credential.equalsIgnoreCase("false")
							&& !roleId.equalsIgnoreCase("10000"))
					{
						Properties properties = ADAuthHandler
								.getLoginUserDetails(loginId);
						p.put("USER_NAME", properties.getProperty("LOGIN_NAME"));
						p.put("USER_DISTINGUISHED_NAME", properties.getProperty("LOGIN_NAME"));
						String userDomainName = properties.getProperty("LOGIN_DOMAIN_NAME");
						Properties properties2 = ADAuthHandler
								.getDomainDetails(userDomainName,"DOMAIN_NAME");
						String userDomainFlatName = properties2
								.getProperty("DOMAIN_FLAT_NAME");
						p.put("USER_DOMAIN_FLAT_NAME", userDomainFlatName);
						// USER_DOMAIN_NAME is overwritten with the flat name here, replacing the
						// value derived from the stored credential.
						p.put("USER_DOMAIN_NAME", userDomainFlatName);
						p.put("USER_DOMAIN_DNS_NAME",
								getDomainDNSName(userDomainName));
						p.put("IS_AUTHENTICATION_REQUIRED", "true");
					}
				}
			}
			else{
				// Non-admin logins with USER_CREDENTIAL "false" also bind as themselves, with
				// USER_DOMAIN_NAME set to the requested domain; an oldPassword, when given,
				// replaces the stored PASSWORD.
				String Credential = ADSSPUserHandler.getUserCredential(loginId,"USER_CREDENTIAL");
				if(Credential.equalsIgnoreCase("false"))
				{
					Properties properties = ADAuthHandler.getLoginUserDetails(loginId);
					p.put("USER_NAME",properties.getProperty("LOGIN_NAME"));
					p.put("USER_DISTINGUISHED_NAME", properties.getProperty("LOGIN_NAME"));
					p.put("USER_DOMAIN_NAME", domainName );
					if(oldPassword!=null)
						p.put("PASSWORD", oldPassword);
				}
			}
			p.put("SSL", ADSSPPersUtil.checkLDAPSSL());		
			// NEED_DN is set to "false" for every result, after all the credential handling.
			p.put("NEED_DN", "false");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getConfiguredValues::"+e.getMessage(), e);
			throw e;
		}
		admangLogger.log(Level.INFO,"Debug User Domain Name passed .... : "+p.get("USER_DOMAIN_NAME"));
		return p;
	}
		
/**
 * Answers from a static cache. When the name isn't cached yet, every configuration row with a
 * non-empty DOMAIN_NAME is reloaded into it, so a name that stays unknown causes a full reload on
 * every call. Returns null when the domain isn't configured or on error.
 */
public static String getDomainDNSName(String domainName) {
		
		String domainDNSName = null;
		try
		{
			// The map is created on first use, without synchronization.
			if(domainNameVsDNSDomainName == null){
				domainNameVsDNSDomainName = new Hashtable();
			}
			if(domainNameVsDNSDomainName.get(domainName) == null)
			{
				Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"),"",QueryConstants.NOT_EQUAL);
				DataObject obj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",crit);
				Iterator it = obj.getRows("ADSMDomainConfiguration");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					domainNameVsDNSDomainName.put(r.get("DOMAIN_NAME"), r.get("DOMAIN_DNS_NAME"));
				}
			}
			domainDNSName = (String)domainNameVsDNSDomainName.get(domainName);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the getDomainDNSName::"+e.getMessage(), e);
		}
		return domainDNSName;
			
	}
	
	/**
	 * Returns the domain's password policy as a JSON object keyed by PWD_POLICY_ATTRIB_LIST, read
	 * through the cached persistence. If no policy row exists yet, DomainOperations.addPolicies
	 * fetches it and the read is repeated once; the result is empty when the row still can't be
	 * found or on error.
	 */
	public static JSONObject getPolicies(String domainName,Long loginId) { 
		JSONObject p = new JSONObject();
		try{	
			Criteria crit = new Criteria(Column.getColumn("ADSMDomainPolicies","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getCachedPersistence().get("ADSMDomainPolicies",crit);
			if(obj.isEmpty()){
				DomainOperations.addPolicies(domainName, loginId);
				obj = CommonUtil.getCachedPersistence().get("ADSMDomainPolicies",crit);
			}
			if(!obj.isEmpty()){
				Row r = (Row)obj.getFirstRow("ADSMDomainPolicies");
				// PWD_POLICY_ATTRIB_LIST and PWD_POLICY_COLUMN_NAMES are parallel arrays: entry i
				// of the first names the JSON key for column i of the second, so both must stay in
				// the same order and the column array at least as long.
				for(int i=0;i<DomainConstants.PWD_POLICY_ATTRIB_LIST.length;i++){
					p.put(DomainConstants.PWD_POLICY_ATTRIB_LIST[i],r.get(DomainConstants.PWD_POLICY_COLUMN_NAMES[i]));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the getPolicies::"+e.getMessage(), e);
		}
		return p;
	}

	/**
	 * Returns every PSO row stored for the domain as the list DBUtil.getTableData builds; the list
	 * is empty when none are stored or on error.
	 */
	public static ArrayList getPSObjects(String domainName){
		ArrayList psoList = new ArrayList();
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMDomainPSObjects","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainPSObjects",crit);
			admangLogger.log(Level.INFO,"The data object for PSObject is "+dataObj);
			if(dataObj!=null){
				psoList = DBUtil.getTableData(dataObj,"ADSMDomainPSObjects");
				admangLogger.log(Level.INFO,"the PSO Object List is "+psoList);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getPSObjects::"+e.getMessage(), e);
		}
		return psoList;
	}
	/**
	 * Tears down the local-users directory in dependency order: its CSV enrollment scheduler, MFA
	 * backup codes, local users and the MFA settings of its policy, then the policy's
	 * configuration row, workgroup agent rows and directory permissions, then refreshes the cached
	 * policy id and the agents' MFA flags.
	 */
	public static void removeLocalUserDomain() throws Exception
	{
		try
		{
			// The policy id is read first because the scheduler, MFA and policy-row deletions
			// below all key on it.
			Long localUserPolicyId = PolicyHandler.getLocalUserPolicyID();
			
			String domainName = "localusers.domain";
			
			/*Remove Local User Scheduler*/
			CSVEnrollmentSchedulerHandler.deleteScheduler(new JSONArray().put(localUserPolicyId));
			
			/*Remove MFA backup codes*/
			MFAUtil.clearMFABackUpCodeDetails(domainName);
			
			/*Remove local Users*/
			ADSSPUserHandler.deleteDomainADSSPusers(domainName);
			
			/*Remove MFA configuration of the local user policy*/
			MFAConfigurationHandler.removeAuthConfiguration(localUserPolicyId);
			
			/*Remove from Policy Configuration*/
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"),null, QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),localUserPolicyId, QueryConstants.EQUAL));
			// Deletes only the local-user policy's configuration row, which has a null
			// DOMAIN_NAME.
			DBUtil.getPersistence().delete(crit);
			
			/*Remove from Agent Table*/
			crit = new Criteria(new Column("AgentComputerDetails","DOMAIN_NAME"),null, QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(new Column("AgentComputerDetails","WORKGROUP_NAME"),null, QueryConstants.NOT_EQUAL,false));
			// Removes agent computers registered under a workgroup rather than a domain, that is,
			// rows with a null DOMAIN_NAME and a non-null WORKGROUP_NAME.
			DBUtil.getPersistenceLite().delete(crit);
			
			/*Remove from SSP Directory Permissions*/
			crit = new Criteria(new Column("ADMPUsersRoleMapping","LOGIN_ID"),TechnicianUtil.getDefaultAdminLoginId(), QueryConstants.EQUAL,false);
			// The default admin's permission mapping id is looked up so that its permission on the
			// local directory survives the delete below.
			Long defaultAdminUniqueId = (Long)DBUtil.getColumnValue("ADMPUsersRoleMapping", "UNIQUE_ID", crit);
			crit = new Criteria(new Column("SSPDirectoryPermissions","DIRECTORY_NAME"),domainName, QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(new Column("SSPDirectoryPermissions","USER_PERMISSION_UNIQUE_ID"),defaultAdminUniqueId, QueryConstants.NOT_EQUAL,false));
			DBUtil.getPersistenceLite().delete(crit);
			
			// Re-fetching the local-user policy id refreshes it after its configuration row was
			// deleted.
			PolicyHandler.fetchLocalUserPolicyId();
			
			// The agents' offline and logon MFA flags are recomputed from the policies that
			// remain, because the deleted policy may have been the only one enabling them.
			AgentSchedulerHandler.setCustomPropValue("OFFLINE_MFA", MFAConfigurationHandler.isMFAEnabledForAnyPolicy("OFFLINE_LOGIN","MACHINE",null));
			AgentSchedulerHandler.setCustomPropValue("WINDOWS_LOGON_TFA", MFAConfigurationHandler.isMFAEnabledForAnyPolicy("LOGON","MACHINE",null));

		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "DomainHandler:: removeLocalUserDomain :: exception while remove local user domain "+e.getMessage(), e);
			// Only the message is carried into the rethrown exception; the original stack trace
			// appears only in the log entry above.
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Like getConfiguredValues but with no login-based credential handling: it looks the domain up
	 * by any configuration column, takes the DC list from the DOMAIN_NAME of the row it found, and
	 * always sets USER_DOMAIN_NAME from the stored credential or the domain name.
	 */
	public static Properties getUnAuthenticatedDomainDetails(String domainName,String columnName) throws Exception{
		Properties p = new Properties();
		try{
			Column col = Column.getColumn("ADSMDomainConfiguration",columnName);
			Criteria criteria = new Criteria(col,domainName,QueryConstants.EQUAL);		
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",criteria);
			DBUtil.getRowData(dataObj,"ADSMDomainConfiguration",p);
			String encryptedPassword = (String)p.get("PASSWORD");
			if(encryptedPassword != null){
				p.put("PASSWORD", encryptedPassword);
			}
			p.put("DOMAIN_CONTROLLER_LIST",DCConfigUtil.getDCNames(p.getProperty("DOMAIN_NAME")));
			String userDNName = (String)p.get("USER_DISTINGUISHED_NAME");
			String userDomain = (String)p.get("DOMAIN_NAME");
			if(userDNName!=null)
			{
				if(userDNName.contains("@"))
				{
					int pos = userDNName.indexOf('@');
					userDomain = userDNName.substring(pos+1,userDNName.length());
				}
				else if(userDNName.contains("\\"))
				{
					int pos = userDNName.indexOf('\\');
					userDomain = userDNName.substring(0,pos);
				}
			}
			p.put("USER_DOMAIN_NAME", userDomain);
			p.put("SSL", ADSSPPersUtil.checkLDAPSSL());	
			
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getUnAuthenticatedDomainDetails::"+e.getMessage(), e);
			throw e;
		}
		return p;
	}
	public static synchronized boolean startDomainDiscovery(){
		return startDomainDiscovery(false);
	}
	/**
	 * Uses the DomainDiscovery status row as a start gate. With no row, it inserts one with STATUS
	 * "false", starts a GetDomains thread and returns true. With STATUS "false" it returns true
	 * and starts another thread only when forceFully is set. With STATUS "true", which GetDomains
	 * writes when it finishes, it returns false. The method is synchronized, so two callers can't
	 * both insert the row.
	 */
	public static synchronized boolean startDomainDiscovery(boolean forceFully){
		boolean status = false;
		try{
			Column col = Column.getColumn("ADSMSchedulerStatus","SCHEDULER_NAME");
			Criteria criteria = new Criteria(col,"DomainDiscovery",QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMSchedulerStatus",criteria);
			if(dataObj.isEmpty()){
				Row row = new Row("ADSMSchedulerStatus");
				row.set("SCHEDULER_NAME","DomainDiscovery");
				row.set("STATUS","false");
				dataObj.addRow(row);
				CommonUtil.getPersistence().add(dataObj);
				new Thread(new GetDomains()).start();
				status = true;
			}else{
				Row row = dataObj.getRow("ADSMSchedulerStatus");
				String stat = (String)row.get("STATUS");
				// An existing row is assumed to have a non-null STATUS.
				if(stat.equals("false")){
					if(forceFully){
						new Thread(new GetDomains()).start();
					}
					status = true;
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the startDomainDiscovery::"+e.getMessage(), e);
		}
		return status;
	}
	/**
	 * Lists the domains the login may see, joined to the DC table, with each domain's DC details,
	 * error texts, default DC and whether it has more than one DC. The inner join leaves out
	 * domains that have no DC rows. Errors return whatever was collected so far.
	 */
	public static ArrayList getConfiguredList(Long loginID){
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Table baseTable = Table.getTable("ADSMDomainConfiguration");
		Table joinTable = Table.getTable(DomainHandler.tableDCName);
		ArrayList ret = new ArrayList();
		try{
			SelectQuery sq = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"DOMAIN_NAME"},new String[]{"DOMAIN_NAME"},Join.INNER_JOIN);
			sq.addJoin(join);
			Criteria criter = DomainUtil.getCritForLoggedInUser(loginID);
			sq.setCriteria(criter);
			sq.addSelectColumn(Column.getColumn(null,"*"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObj.getRows("ADSMDomainConfiguration");
			while(it.hasNext()){
				Row r = (Row)it.next();
				String domainName = (String)r.get("DOMAIN_NAME");
				Properties p = new Properties();
				p.put("DOMAIN_NAME",domainName);
				String uName = (String)r.get("USER_DISTINGUISHED_NAME");
				if(uName == null || uName.equals("")){
					uName = "-";
				}
				p.put("DEFAULT_NAMING_CONTEXT",r.get("DEFAULT_NAMING_CONTEXT"));
				p.put("USER_DISTINGUISHED_NAME",uName);
				p.put("IS_DEFAULT_DOMAIN",(String)r.get("IS_DEFAULT_DOMAIN"));
				p.put("MESSAGE",(String)r.get("MESSAGE"));
				p.put("DOMAIN_DNS_NAME",(String)r.get("DOMAIN_DNS_NAME"));
				p.put("DOMAIN_FLAT_NAME",(String)r.get("DOMAIN_FLAT_NAME"));
				p.put("DOMAIN_DISPLAY_NAME",(String)r.get("DOMAIN_DISPLAY_NAME"));
				p.put("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
				ArrayList dcDetails = new ArrayList();
				String defaultDC = DCConfigUtil.getDCDetails(domainName,dcDetails);
				JSONArray errors = new JSONArray();
				for(int i=0;i<dcDetails.size();i++)
				{
					Properties dcProp = (Properties) dcDetails.get(i);
					// A DC message counts as an error unless it is the text "null" or "Success",
					// compared without case; each error becomes "<dc> - <localized message>".
					if( !("null".equalsIgnoreCase((String)dcProp.get("MESSAGE")) || "Success".equalsIgnoreCase((String)dcProp.get("MESSAGE"))) )
					{
					JSONObject errMsgs = new JSONObject();
					errMsgs.put("ERR_MSG", (String)dcProp.get("DCS")+" - "+rb.getString((String) dcProp.get("MESSAGE")));
					errors.put(errMsgs);
					}
				}
				p.put("DOMAINCONTROLLERS",dcDetails);
				p.put("ERRORS",errors);
				p.put("DCSIZE",dcDetails.size() > 1);
				p.put("DOMAIN_CONTROLLER_NAME",defaultDC);
				// When any DC reported an error, ERROR_MESSAGE holds the first DC error text;
				// otherwise it holds the domain row's raw MESSAGE key, and a non-success key also
				// adds a localized entry to ERRORS.
				if(errors.length() > 0)
				{
					p.put("ERROR_MESSAGE", errors.getJSONObject(0).get("ERR_MSG"));
				}
				else
				{
					if(!"adssp.common.text.success".equalsIgnoreCase((String)r.get("MESSAGE")))
					{
						JSONObject errMsgs = new JSONObject();
						errMsgs.put("ERR_MSG", rb.getString("adssp.layout.domain_setting.view_domains.text_for_domain_msg") .replace("{0}",rb.getString((String) r.get("DOMAIN_NAME"))) .replace("{1}",rb.getString((String)r.get("MESSAGE"))));
						errors.put(errMsgs);
					}
					p.put("ERROR_MESSAGE", (String)r.get("MESSAGE"));
				}
				ret.add(p);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getConfiguredList::"+e.getMessage(), e);
		}
		return ret;
	}
	
	/**
	 * Marks the domain as default and then clears the flag on every other default row. The flags
	 * are passed on to CommonUtil.getPersistence for both updates. Returns false when the first
	 * update throws; updateOtherDomainDefaultStatus handles its own exceptions, so a true result
	 * confirms only the first update.
	 */
	public static boolean setDefaultDomain(String domainName,boolean...flags)throws Exception {
		try{
			Column col = Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME");
			Criteria criteria = new Criteria(col,domainName,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence(flags).get("ADSMDomainConfiguration",criteria);
			Row r = dataObj.getRow("ADSMDomainConfiguration");
			r.set("IS_DEFAULT_DOMAIN","true");
			dataObj.updateRow(r);
			CommonUtil.getPersistence(flags).update(dataObj);
			updateOtherDomainDefaultStatus(domainName,"false",flags);
			return true;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the setDefaultDomain::"+e.getMessage(), e);
		}
		return false;
	}
	/**
	 * Writes status into IS_DEFAULT_DOMAIN of every row that getDefaultDomainDO finds, which is
	 * every current default except domainName, and saves them in one update.
	 */
	public static void updateOtherDomainDefaultStatus(String domainName,String status,boolean...flags){
		try{
			DataObject dataObj = getDefaultDomainDO(domainName);
			Row r;
			for(Iterator it=dataObj.getRows("ADSMDomainConfiguration");it.hasNext();){
				r = (Row)it.next();
				r.set("IS_DEFAULT_DOMAIN",status);
				dataObj.updateRow(r);
			}
			CommonUtil.getPersistence(flags).update(dataObj);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the updateOtherDomainDefaultStatus::"+e.getMessage(), e);
		}
	}
	/**
	 * Selects the rows whose IS_DEFAULT_DOMAIN is "true" and whose DOMAIN_NAME differs from
	 * domainName; returns null on error.
	 */
	private static DataObject getDefaultDomainDO(String domainName){
		DataObject dataObj = null;
		try{
			Table table = Table.getTable("ADSMDomainConfiguration");
			Column col1 = Column.getColumn("ADSMDomainConfiguration","IS_DEFAULT_DOMAIN");
			Criteria criteria = new Criteria(col1,"true",QueryConstants.EQUAL);
			Column domainCol = Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME");
			Criteria domainCriteria = new Criteria(domainCol,domainName,QueryConstants.NOT_EQUAL);
			Criteria res = criteria.and(domainCriteria);
			SelectQueryImpl query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.setCriteria(res);
			dataObj = CommonUtil.getPersistence().get(query);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getDefaultDomainDO::"+e.getMessage(), e);
		}
		return dataObj;
	}

	/**
	 * Deletes a domain while holding syncObj: first its smart card, policy, dictionary, expiry,
	 * MDM, logon agent and CSV schedulers and data and its MFA backup codes, then its users and
	 * data inside a DomainProcess "delete" bracket, then its cached users and MFA trust data. It
	 * then repairs the default and logon display state, removes NTLM and password-sync settings,
	 * disables SSO, search and application settings that are no longer used, and recomputes the
	 * agents' MFA flags. Exceptions from these steps propagate, and the steps already done stay
	 * done.
	 */
	public static boolean deleteDomain(String domainName)throws Exception{
		boolean status = true;
		synchronized (syncObj) {
			SmartCardConfigHandler.deleteAllSmartCardForDomain(domainName);
			PolicyHandler.deletePolicyScheduler(domainName);
			PPEHandler.deleteAllDictsForDomain(domainName);
			SoonToExpireHandler.deleteSTEPScheduler(domainName);
			MDMSchedulerHandler.deleteMDMSchedulers(domainName);
			LogonAgentSchedulerHandler.deleteLogonAgentSchedulers(domainName);
			CSVEnrollmentSchedulerHandler.deleteScheduler(domainName);
			MFAUtil.clearMFABackUpCodeDetails(domainName);
			// A millisecond timestamp is the process key, and the same key must be passed to
			// finished so DomainProcess can close the entry that set opened.
			String key = Long.toString(System.currentTimeMillis()) ;
			DomainProcess.getInstance().set(key,domainName,"delete");
			ADSSPUserHandler.deleteDomainADSSPusers(domainName);
			DomainOperations.deleteDomainDatas(domainName);
			UserUtil.removeUsersCache(domainName);
			MFAUtil.clearMFATrustDetails(domainName, new String[0], false);
			DomainProcess.getInstance().finished(key,domainName);
			// If domains remain but none is marked default, the first remaining row becomes the
			// default.
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",(Criteria)null);
			if(!dataObj.isEmpty()){
				Row row = dataObj.getRow("ADSMDomainConfiguration",new Criteria(Column.getColumn("ADSMDomainConfiguration","IS_DEFAULT_DOMAIN"),"true",QueryConstants.EQUAL));
				if(row == null){
					Row r = dataObj.getFirstRow("ADSMDomainConfiguration");
					domainName = (String)r.get("DOMAIN_NAME");
					setDefaultDomain(domainName);
				}
			}
			
			// One fewer drop-down entry is counted when the selectDomainOption parameter is
			// "true"; if none are left, the default domain is made visible on both the mobile and
			// the regular logon screens.
			int noOfDomainstoShow =DomainUtil.getDropDownDomains().length();
			if("true".equalsIgnoreCase(ADSSPPersUtil.getSyMParameter("selectDomainOption"))){
				noOfDomainstoShow--;
			}
			if(noOfDomainstoShow == 0){
				final String defaultDomainName = getDefaultDomain();
				if(!defaultDomainName.isEmpty()){
					DomainUtil.addUpdateLogonDomains(defaultDomainName,new String[]{"MOBILE_DISPLAY_STATUS","DISPLAY_STATUS"},new int[]{1,1});
				}
			}
			NTLMHandler.deleteDomainNTLMConf(domainName);
			NTLMHandler.checkAndDisableSSO();
			DirectorySearchHandler.checkAndDisableSearchProfile(1L);
			new IDMApplicationsDataProviderImpl().checkAndDisableUnassignedConf();
			new IDMApplicationsDataProviderImpl().deleteADPwdSyncConfiguration(domainName);
			
            AgentSchedulerHandler.setCustomPropValue("OFFLINE_MFA", MFAConfigurationHandler.isMFAEnabledForAnyPolicy("OFFLINE_LOGIN","MACHINE",null));
            AgentSchedulerHandler.setCustomPropValue("WINDOWS_LOGON_TFA", MFAConfigurationHandler.isMFAEnabledForAnyPolicy("LOGON","MACHINE",null));

		}
		return status;
	}
	/**
	 * Queues an update of the domain in DomainProcess, passing the selected actions as an
	 * ArrayList under "actionList" and a millisecond timestamp as the process key.
	 */
	public static void updateDomain(String domainName,Long loginId,JSONArray selectedUpdates)throws Exception{
		Hashtable props = new Hashtable();
		ArrayList updates = new ArrayList();
		for(int i=0;i<selectedUpdates.length();i++){
			updates.add(selectedUpdates.get(i));
		}
		props.put("actionList",updates);
		Long time = new Long(System.currentTimeMillis());
		DomainProcess.getInstance().process(time.toString(),domainName,loginId,"update",props);
	}
	
	
	/**
	 * Queues a scheduled update for login id 1, passing the schedule id; failures are logged only.
	 */
	public static void scheduleUpdate(String domainName,Long scheduleId){
		try{
			Hashtable props = new Hashtable();
			props.put("SCHEDULE_ID",scheduleId);
			Long time = System.currentTimeMillis();
			DomainProcess.getInstance().process(time.toString(),domainName,1L,"scheduleUpdate",props);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the scheduleUpdate::"+e.getMessage(), e);
		}
	}
	/**
	 * Sets one column on the first configuration row of the domain; it does nothing when the
	 * domain isn't configured and only logs errors.
	 */
	public static void updateDomainConfigParam(String domainName,String columnName,String columnValue){
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow("ADSMDomainConfiguration");
				r.set(columnName,columnValue);
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the updateDomainConfigParam::"+e.getMessage(), e);
		}
	}
	/**
	 * Re-reads the domain from the directory before changing anything: getDomainDetails with
	 * contextValues true throws on a severe native error, leaving the stored rows untouched. Only
	 * after that are the old DC rows deleted and the domain row and fresh DC rows written by
	 * addUpdateDomains.
	 */
	public static boolean updateDomainDetails(Properties domainDetails,boolean...flags)throws Exception{
		boolean status = true;
		domainDetails = getDomainDetails(domainDetails,true);
		String domainName = domainDetails.getProperty("DOMAIN_NAME");
		Column col = Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME");
		Criteria criteria = new Criteria(col,domainName,QueryConstants.EQUAL);
		DataObject dataObj = CommonUtil.getPersistence(flags).get("ADSMDomainConfiguration",criteria);
		DCConfigUtil.deleteDCDetails(domainName);
		status = addUpdateDomains(domainDetails,dataObj,"update",flags);
		return status;
	}
	
	/**
	 * Prepares domain properties for storage. It splits the credential into USER_NAME and a user
	 * domain, asks ADHandler.GetDomainDetails for the domain's attributes and DCs, and records the
	 * native outcome in MESSAGE. With contextValues true a severe error is thrown as
	 * ADSSPException. Finally it turns DOMAIN_CONTROLLER_LIST from DC names into per-DC Properties
	 * with priorities. The passed Properties object is changed in place and returned.
	 */
	public static Properties getDomainDetails(Properties domainDetails,boolean contextValues)throws Exception{
		NativeError nativeError = new  NativeError();
		String userName = "";
		String userDNName = (String)domainDetails.get("USER_DISTINGUISHED_NAME");
		String userDomain = (String)domainDetails.get("DOMAIN_NAME");
		if(userDNName != null){
			if(userDNName.contains("@")){
				int pos = userDNName.indexOf('@');
				userName = userDNName.substring(0,pos);
				userDomain = userDNName.substring(pos+1,userDNName.length());
				domainDetails.put("USER_NAME", userName);
			}
			else if(userDNName.contains("\\")){
				int pos = userDNName.indexOf('\\');
				userDomain = userDNName.substring(0,pos);
				userName = userDNName.substring(pos+1,userDNName.length());
				userDNName = userDomain+"\\"+userName;
				domainDetails.put("USER_NAME", userName);
			}else{
				domainDetails.put("USER_NAME", userDNName);
			}
		}
		domainDetails.put("USER_DOMAIN_NAME", userDomain);
		domainDetails.put("SSL", ADSSPPersUtil.checkLDAPSSL());
		Properties details = ADHandler.GetDomainDetails(domainDetails, nativeError);
		// The native results overwrite matching keys in domainDetails, so DOMAIN_NAME read next is
		// the name the native call returned.
		domainDetails.putAll(details);
		String domainName = (String)domainDetails.get("DOMAIN_NAME");
		Hashtable domainError = nativeError.getError(domainName);
		ArrayList dcs = new ArrayList();
		// Despite their names, mess holds ERROR_SEVERITY and level holds ERROR_MESSAGE; only the
		// message text is stored or thrown.
		if(domainError != null){
			String mess = (String) domainError.get("ERROR_SEVERITY");
			String level = (String) domainError.get("ERROR_MESSAGE");
			if(mess.equals("SEVERE") && contextValues){
				throw new ADSSPException(level);
			}else{
				domainDetails.put("MESSAGE",level);
			}
		}else{
			domainDetails.put("MESSAGE","adssp.common.text.success");
		}
		// SSL and USER_DOMAIN_NAME were needed only by the native call and are removed before the
		// properties are returned.
		domainDetails.remove("SSL");
		ArrayList dcDetails = (ArrayList)domainDetails.remove("DOMAIN_CONTROLLER_LIST");
		// DCs that answered get priorities 1, 2, 3 in list order; a failing DC gets
		// size-i+priorityId-1. For [A, B, C] with only B failing: A gets 1, B gets 3-1+2-1 = 3 and
		// C gets 2. If all three fail, they get 3, 2 and 1, so the last DC becomes priority 1.
		int priorityId = 1;
		for(int i=0;i<dcDetails.size();i++){
			String domainControllerName = (String)dcDetails.get(i);                        
			Hashtable error = nativeError.getError(domainControllerName);
			Properties p = new Properties();
			p.put("DOMAIN_CONTROLLER_NAME",domainControllerName);
			p.put("DOMAIN_NAME",domainName);
			if(error != null){
                p.put("MESSAGE",error.get("ERROR_MESSAGE"));
				p.put("PRIORITY_ID",new Long(dcDetails.size()-i+priorityId-1));
			}else{
				p.put("PRIORITY_ID",new Long(priorityId));
				priorityId++;
			}
			dcs.add(p);
		}
		domainDetails.put("DOMAIN_CONTROLLER_LIST",dcs);
		String passWord = (String)domainDetails.get("PASSWORD");
		if(passWord != null){
			domainDetails.put("PASSWORD", passWord);
		}
		domainDetails.remove("USER_DOMAIN_NAME");
		return domainDetails;
	}
	/**
	 * Writes the domain row and one DC row for each entry of DOMAIN_CONTROLLER_LIST into dataObj
	 * and saves them in one update. It then deletes those SSPPolicyDCMapping rows of this domain's
	 * policies whose DC name is no longer among the domain's DCs. The domain row is added, or
	 * updated when operation isn't "add", only while handling the DC with PRIORITY_ID 1, so a list
	 * without one writes no domain row. Returns false on any exception; synchronized.
	 */
	private  static synchronized boolean addUpdateDomains(Properties domainDetails,DataObject dataObj,String operation,boolean...flags)throws Exception{
		boolean status = true;
			ArrayList dcDetails = (ArrayList)domainDetails.remove("DOMAIN_CONTROLLER_LIST");
			String domainName = domainDetails.getProperty("DOMAIN_NAME");
			try{
				Row row = new Row("ADSMDomainConfiguration");
				for(int j=0;j<dcDetails.size();j++){
					Row dcRow = new Row(DomainHandler.tableDCName);
					Properties dconList = (Properties)dcDetails.get(j);
					Long priorityId = (Long)dconList.get("PRIORITY_ID");
					if(priorityId.longValue() == 1){
						// Copies the new priority-1 DC row's DOMAIN_CONTROLLER_ID into the domain
						// details before they fill the domain row, so both rows carry the same
						// value.
						domainDetails.put("DOMAIN_CONTROLLER_ID",dcRow.get("DOMAIN_CONTROLLER_ID"));
						com.adventnet.sym.adsm.common.server.util.CommonUtil.updateRow(row,domainDetails);
						if(operation.equals("add")){
							dataObj.addRow(row);
						}else{
							dataObj.updateRow(row);
						}
					}
					com.adventnet.sym.adsm.common.server.util.CommonUtil.updateRow(dcRow,dconList);
					dataObj.addRow(dcRow);
				}	
				CommonUtil.getPersistence(flags).update(dataObj);
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMDCConfiguration","DOMAIN_CONTROLLER_NAME"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMDCConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
				DerivedColumn dc = new DerivedColumn("DOMAIN_CONTROLLER_NAME",selectQuery);
				dc.setDataType("NCHAR");
				// The DC subquery runs after the update above, so it sees the DC rows that were
				// just written.
				Criteria crit = new Criteria(Column.getColumn("SSPPolicyDCMapping","DC_NAME"),dc,QueryConstants.NOT_IN);
				selectQuery = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
				selectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration","POLICY_ID"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
				dc = new DerivedColumn("POLICY_ID",selectQuery);
				dc.setDataType("BIGINT");
				Criteria crit2 = new Criteria(Column.getColumn("SSPPolicyDCMapping","POLICY_ID"),dc,QueryConstants.IN);
				// The delete goes through the default persistence, not the flags-selected one used
				// for the update.
				CommonUtil.getPersistence().delete(crit.and(crit2));

			}catch(Exception e){	
				status = false;
				LOGGER.log(Level.SEVERE,":: Exception in the addUpdateDomains::"+e.getMessage(), e);
			}
		return status;
	}
	/**
	 * Wraps addDomain with contextValues true: ADSSPException is rethrown with its message, so the
	 * caller can show the localized error, while any other exception only turns the result to
	 * false.
	 */
	public static boolean addDomainDetails(Properties domainDetails,boolean...flags)throws Exception{
		boolean status = true;
		try{
			addDomain(domainDetails,true,flags);
		} 
		
		catch(ADSSPException ae){
			admangLogger.log(Level.INFO,ae.getMessage());
			throw new ADSSPException(ae.getMessage());
		}
		
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the addDomainDetails::"+e.getMessage(), e);
			status = false;
		}
		return status;
	}
	
	/**
	 * Adds a domain discovered natively, with no credential and IS_AUTHENTICATION_REQUIRED
	 * "false". It ignores calls with a null name or DC list and logs rather than throws failures.
	 */
	public static void addDomain(String domainName,ArrayList domainControllerName){
		admangLogger.log(Level.INFO," Add Domains called from Native..... "+domainName+" and the DC : "+domainControllerName);		
		if( (domainName == null) || (domainControllerName == null))
			return;
		Properties p = new Properties();
		p.put("DOMAIN_NAME",domainName);
		p.put("DOMAIN_CONTROLLER_LIST",domainControllerName);
		p.put("IS_AUTHENTICATION_REQUIRED","false");
		// The new domain becomes default only when getSelectedDomain for login id 1 finds nothing.
		if(getSelectedDomain(1L).size() > 0){
			p.put("IS_DEFAULT_DOMAIN","false");
		}else{
			p.put("IS_DEFAULT_DOMAIN","true");
		}
		try{
			// contextValues false stores a severe native error in MESSAGE instead of aborting.
			addDomain(p,false);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the addDomain::"+e.getMessage(), e);
		}
	}
	/**
	 * Synchronized, so two adds can't both pass the duplicate check. Each failure is reported as
	 * an ADSSPException whose message is a resource key.
	 */
	public static synchronized void addDomain(Properties domainDetails,boolean contextValues,boolean...flags)throws Exception{
		String domainName = domainDetails.getProperty("DOMAIN_NAME");
		DomainUtil.restrictZohoDomain(domainName);
		ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
		// checkNoOfDomains either returns true or throws a license error, so in practice the else
		// branch is reached only through that exception.
		if(checkNoOfDomains()){		
			boolean caseSensitivity = false;
			Column col = Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME");
			// A domain counts as already present when the given name matches an existing
			// DOMAIN_NAME, DNS name or flat name, with the case-sensitivity flag off.
			Criteria crit = new Criteria(col,domainName,QueryConstants.EQUAL,caseSensitivity);
			Criteria criter = crit.or(new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_DNS_NAME"),domainName,QueryConstants.EQUAL,caseSensitivity));
			Criteria criteria = criter.or(new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_FLAT_NAME"),domainName,QueryConstants.EQUAL,caseSensitivity));
			DataObject dataObj = CommonUtil.getPersistence(flags).get("ADSMDomainConfiguration",criteria);
			if(dataObj.isEmpty()){
				domainDetails = getDomainDetails(domainDetails,contextValues);
				// The display name starts out as the flat name that the directory returned.
				domainDetails.put("DOMAIN_DISPLAY_NAME", (String) domainDetails.get("DOMAIN_FLAT_NAME"));
				// Reading the domain object itself confirms the stored credentials and DCs work
				// before anything is persisted.
				if(!isDomainDataFetchable(domainName,domainDetails,dcList)){
					throw new ADSSPException("adssp.login.common.error.exception_adding_domain");
				}
				// A fresh, empty DataObject makes addUpdateDomains insert rows instead of updating
				// them.
				dataObj = CommonUtil.getPersistence(flags).constructDataObject();
				if(addUpdateDomains(domainDetails,dataObj,"add",flags)){
					DomainUtil.addUpdateLogonDomains(domainName,new String[]{"MOBILE_DISPLAY_STATUS","DISPLAY_STATUS"},new int[]{1,1});
					// Seeding needs the per-domain tables, so general details, secondary
					// attributes, the default policy, schedulers, population, search defaults and
					// VPN settings all follow table creation; populateTable starts an asynchronous
					// fill through DomainProcess.
					if(createDomainTables(domainName)){
						Properties prop = DomainOperations.addDomainGeneralDetails(domainName);
						addDefaultSecAttributes(domainName);
						PolicyHandler.addDefaultPolicy(prop);
						SchedulerHandler.populateDashBoardScheduler(domainName,1L);
						LogonAgentSchedulerHandler.populateLogonAgentSchedulers(domainName);
						MDMSchedulerHandler.populateMDMSchedulers(domainName);
						populateTable(domainName);
						DirectorySearchHandler.updateDefaultSearchDomainAndPolicy(1L);
						VPNSettingsHandler.addCCUConfiguration(domainName);
					}else{
						// Rollback when table creation fails: tables already created for this
						// domain are dropped and the rows matching the duplicate-check criteria
						// are deleted before the error is thrown.
						String[] tables = {DomainUtil.getDomainUserTableName(domainName),DomainUtil.getDomainGroupTableName(domainName),DomainUtil.getDomainComputerTableName(domainName)};
						for(String tableName :tables){
						if(DBUtil.isTablePresentInDB(tableName)){
							CommonUtil.getPersistence().dropTable(tableName);
						}
						}
						DBUtil.delete(criteria);
						throw new ADSSPException("adssp.login.common.error.exception_adding_domain");
					}
				}else{
					throw new ADSSPException("adssp.login.common.error.exception_adding_domain");
				}
			}else{
				throw new ADSSPException("adssp.domain.common.error.exception_domain_exist");
			}
		}else{
			throw new ADSSPException("adssp.login.common.error.exception_occured");
		}
	}
	/**
	 * License gate for adding a domain: it counts every configured domain, licensed or not,
	 * against LicenseUtil.getPurchasedDomains and throws a license-specific ADSSPException at or
	 * over the limit. For example, with 2 purchased and 2 configured on a registered license, the
	 * error carries the number 2. It returns true otherwise, and also at the limit when none of
	 * the license checks match.
	 */
	private static boolean checkNoOfDomains()throws Exception{
		synchronized (syncObj) {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainConfiguration",(Row)null);
			ArrayList domainList = DBUtil.getTableData(dataObject,"ADSMDomainConfiguration",new String[]{"DOMAIN_NAME"});
			int no = LicenseUtil.getPurchasedDomains();
			if(domainList.size()>= no ){
				if(LicenseManager.getInstance().isTrial()){
					throw new ADSSPException("adssp.login.common.error.trial_license_exceeded");
				}else if(LicenseManager.getInstance().isFree() && !LicenseManager.getInstance().isFreeTool()){
					// A free license that isn't the free tool separates a single configured domain
					// from two or more, using two different error keys.
					if(domainList.size() == 1){
						throw new ADSSPException("adssp.login.common.error.free_license_exceeded");
					}else if(domainList.size()>=2){
						throw new ADSSPException("adssp.login.common.error.cannot_add_more_domains");
					}
				}else if(LicenseManager.getInstance().isRegistered()){
					throw new ADSSPException("adssp.login.common.error.license_limit_exceeded",new Object[]{no});
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the domain the login works in, with its names, naming contexts, default flag and
	 * first DC. An admin whose LOGIN_DOMAIN_NAME equals the fixed string checked below gets the
	 * default domain; every other login gets its own login domain, limited to its PRIORITY_ID 1 DC
	 * row. The result is empty when nothing matches or on error.
	 */
	public static Properties getSelectedDomain(Long loginId){
		Properties p = new Properties();
		Table baseTable = Table.getTable("ADSMDomainConfiguration");
		Table joinTable = Table.getTable(DomainHandler.tableDCName);
		try{
			SelectQueryImpl sq = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"DOMAIN_NAME"},new String[]{"DOMAIN_NAME"},Join.INNER_JOIN);
			sq.addJoin(join);
			Criteria crit = new Criteria(Column.getColumn(DomainHandler.tableDCName,"PRIORITY_ID"),new Long(1L),QueryConstants.EQUAL);
			Criteria criter = null;
			Properties logonUserProps = ADAuthHandler.getLoginUserDetails(loginId);
			String domainName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
			if(ADSSPRoleHandler.isAdminUser(loginId) && domainName.equalsIgnoreCase("ADSelfService Plus Authentication")){
				criter = new Criteria(Column.getColumn("ADSMDomainConfiguration","IS_DEFAULT_DOMAIN"),"true",QueryConstants.EQUAL);
			}else{
			criter = crit.and(new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
			}
			sq.setCriteria(criter);
			sq.addSelectColumn(Column.getColumn(null,"*"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				Row r = dataObj.getRow("ADSMDomainConfiguration");
				domainName = (String)r.get("DOMAIN_NAME");
				p.put("DOMAIN_NAME",domainName);
				p.put("DOMAIN_DNS_NAME",(String)r.get("DOMAIN_DNS_NAME"));
				p.put("DOMAIN_FLAT_NAME",(String)r.get("DOMAIN_FLAT_NAME"));
				p.put("DOMAIN_DISPLAY_NAME",(String)r.get("DOMAIN_DISPLAY_NAME"));
				p.put("DEFAULT_NAMING_CONTEXT",(String)r.get("DEFAULT_NAMING_CONTEXT"));
				p.put("ROOT_DOMAIN_NAMING_CONTEXT",(String)r.get("ROOT_DOMAIN_NAMING_CONTEXT"));
				p.put("IS_DEFAULT_DOMAIN",(String)r.get("IS_DEFAULT_DOMAIN"));
				p.put("DOMAIN_CONTROLLER_NAME",DCConfigUtil.getFirstDC(domainName));
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getSelectedDomain::"+e.getMessage(), e);
		}
		return p;
	}
	/**
	 * Returns the first row flagged as default, or "" when none exists or on error.
	 */
	public static String getDefaultDomain(){
		String domainName = "";
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration","IS_DEFAULT_DOMAIN"),"true",QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",criteria);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow("ADSMDomainConfiguration");
				domainName = (String)r.get("DOMAIN_NAME");
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getDefaultDomain::"+e.getMessage(), e);
		}
		return domainName;
	}
	/**
	 * Looks only among the domains this login may see. It returns the one flagged default,
	 * otherwise the name of the last domain checked, or "" when the list is empty or on error.
	 */
	public static String getDefaultDomain(Long loginId){
		String domainName = "";
		try{
			JSONObject domains = getDomainsAndOUs(loginId,false);
			JSONArray domainList = domains.optJSONArray("domainList");
			for(int i=0;i<domainList.length();i++){
				JSONObject domainProps = domainList.optJSONObject(i);
				if(domainProps != null){
					domainName = domainProps.optString("DOMAIN_NAME");
					String defaultDomain = domainProps.optString("IS_DEFAULT_DOMAIN");
					if(defaultDomain.equals("true")){
						return domainName;
					}
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getDefaultDomain::"+e.getMessage(), e);
		}
		return domainName;
	}
	/**
	 * Without a credential in the current context, login id 1 is assumed. Logins that aren't ADSSP
	 * users get the domain of their own login, others get the global default, and any exception
	 * gives null.
	 */
	public static String getDefaultDomainName() {
        try{            
            Credential credential = AuthUtil.getUserCredential();
            Long loggedOnLoginId = (credential!=null) ? credential.getLoginId() : 1L;
        	if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)){
                return DomainHandler.getDomainName(loggedOnLoginId);
            }else{
                return DomainHandler.getDefaultDomain();
            }
        }catch(Exception ex){
        	LOGGER.log(Level.SEVERE,":: Exception in the ::"+ex.getMessage(), ex);
        }
        return null;
    }
	/**
	 * Names of the domains getDomainsAndOUs shows this login, in the same order; empty on error.
	 */
	public static ArrayList<String> getAllowedDomainList(Long loginId){
		String domainName = "";
		ArrayList<String> allowedDomainList = new ArrayList<String>();
		try{
			JSONObject domains = getDomainsAndOUs(loginId,false);
			JSONArray domainList = domains.optJSONArray("domainList");
			for(int i=0;i<domainList.length();i++){
				JSONObject domainProps = domainList.optJSONObject(i);
				if(domainProps != null){
					domainName = domainProps.optString("DOMAIN_NAME");
					allowedDomainList.add(domainName);
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getAllowedDomainList::"+e.getMessage(), e);
		}
		return allowedDomainList;
	}
	/**
	 * Recreates the user, group and computer tables of a domain from DomainListener's parallel
	 * column, description, type, length and nullability arrays; an existing table is dropped
	 * first, so its data is lost. Each table gets OBJECT_GUID as primary key, and the user table
	 * also gets an index on SAM_ACCOUNT_NAME. Returns false on the first failure, possibly leaving
	 * earlier tables created, which addDomain then drops.
	 */
	public static boolean createDomainTables(String domainName){
		try {
			String tables[] = {DomainUtil.getDomainUserTableName(domainName),DomainUtil.getDomainGroupTableName(domainName),DomainUtil.getDomainComputerTableName(domainName)};
			String columns[][] = {DomainListener.userColumns,DomainListener.groupColumns,DomainListener.computerColumns};
			String desc[][] = {DomainListener.userDesc,DomainListener.groupDesc,DomainListener.computerDesc};
			String dataType[][] = {DomainListener.userDataType,DomainListener.groupDataType,DomainListener.computerDataType};
			int[][] len = {DomainListener.userLen, DomainListener.groupLen, DomainListener.computerLen}; 
			boolean nullable[][] = {DomainListener.userNullable,DomainListener.groupNullable,DomainListener.computerNullable};
			for (int j=0;j<tables.length;j++)
			{
				String tableName = tables[j];
				if (DBUtil.isTablePresentInDB(tableName))
				{
					DBUtil.dropTable(tableName);
				}
				TableDefinition tableDef = new TableDefinition();
				tableDef.setTableName(tableName);
				for (int i=0;i<columns[j].length;i++){
					ColumnDefinition coldef = new ColumnDefinition();
					coldef.setColumnName(columns[j][i]);
					coldef.setDescription(desc[j][i]);
					coldef.setDataType(dataType[j][i]);
					// A length of -1 in the length array means no maximum length is set.
					if(len[j][i] != -1)
						coldef.setMaxLength(len[j][i]);
					// DOMAIN_NAME columns default to the domain's own name, so inserted rows carry
					// it without setting it.
					if(columns[j][i].equalsIgnoreCase("DOMAIN_NAME"))
						coldef.setDefaultValue(domainName);
					if(coldef.getDefaultValue() != null && dataType[j][i]=="BIGINT")
						coldef.setDefaultValue(0L);
					coldef.setNullable(nullable[j][i]);
					tableDef.addColumnDefinition(coldef);
				}
				PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
				pkDef.setName(tableName + "_PK");
				pkDef.addColumnName("OBJECT_GUID");
				pkDef.setTableName(tableName);		
				tableDef.setPrimaryKey(pkDef);
				if(j == 0){
					IndexDefinition iDef = new IndexDefinition();
					iDef.addColumn("SAM_ACCOUNT_NAME");
					String indexName ="SAMIndex"+tableName;
					// Index names are limited to 60 characters: a 70-character "SAMIndex"+table
					// name is cut to its first 59.
					if(indexName.length()>60){
						indexName= indexName.substring(0,59);
						}
					iDef.setName(indexName);
					tableDef.addIndex(iDef);
				}
				CommonUtil.getPersistence().createTable("adssp",tableDef);
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the createDomainTables::"+e.getMessage(), e);
			return false;
		}
	}
	/**
	 * Existence check by DOMAIN_NAME through the cached persistence.
	 */
	public static boolean isDomainExist(String domainName){
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getCachedPersistence().get("ADSMDomainConfiguration", criteria);
			if(!dataobject.isEmpty())
				return true;
			else
				return false;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the isDomainExists::"+e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Checks whether any domain is configured at all.
	 */
	public static boolean isDomainExists(){
		try{
			DataObject dataobject = CommonUtil.getPersistence().get("ADSMDomainConfiguration",(Criteria)null);
			if(!dataobject.isEmpty())
				return true;
			else
				return false;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the isDomainExists::"+e.getMessage(), e);
		}
		return true;
	}
	/**
	 * Adds the predefined secondary attributes for a new domain to SSPSecondaryAttributes and
	 * saves them in one update. An attribute named "mail" (any case) is typed MAIL with ORDER_ID
	 * 1; the others are typed MOBILE and numbered in array order. For example, mail followed by
	 * two other names gives ORDER_IDs 1, 1 and 2.
	 */
	public static void addDefaultSecAttributes(String domainName){
		try{
			// All existing rows of the table are loaded only to serve as the container for the new
			// rows; they are saved back unchanged.
			DataObject obj = CommonUtil.getPersistence().get("SSPSecondaryAttributes",(Criteria)null);
			Long order = 1L;
			int i=0;
			for(i=0;i<DomainConstants.DEF_SECONDARY_ATTRIBUTES.length;i++){
				Row r = new Row("SSPSecondaryAttributes");
				r.set("DOMAIN_NAME",domainName);
				if(DomainConstants.DEF_SECONDARY_ATTRIBUTES[i].equalsIgnoreCase("mail")){
					r.set("ATTRIBUTE_TYPE","MAIL");
					r.set("ORDER_ID",1L);
				}else{
					r.set("ATTRIBUTE_TYPE","MOBILE");
					r.set("ORDER_ID",order++);
				}
				r.set("ATTRIBUTE_NAME",DomainConstants.DEF_SECONDARY_ATTRIBUTES[i]);
				r.set("IS_ENABLED",true);
				r.set("IS_PREDEFINED",true);
				obj.addRow(r);
			}
			CommonUtil.getPersistence().update(obj);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the addDefaultSecAttributes::"+e.getMessage(), e);
		}
	}
	/**
	 * Starts the first fill of the domain's tables as a DomainProcess "add" run for login id 1,
	 * keyed by a millisecond timestamp; returns false only if queuing throws.
	 */
	public static boolean populateTable(String domainName){
		try{
			Long time = new Long(System.currentTimeMillis());
			DomainProcess.getInstance().process(time.toString(),domainName,1L,"add",null);
			return true;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the populateTable::"+e.getMessage(), e);
			return false;
		}
	}
	/**
	 * Tests whether the directory can really be read with the given details. It copies the
	 * connection fields into a new Properties, reads the domainDNS object at the escaped
	 * DEFAULT_NAMING_CONTEXT, and returns true only when the first result has non-empty objectSID,
	 * objectGUID, distinguishedName and canonicalName values. A missing result, a missing
	 * attribute or an exception gives false.
	 */
	public static boolean isDomainDataFetchable(String domainName,Properties dDetails,ArrayList dcList){
		boolean isFetchable = false;
		try{
			Properties details = new Properties();
			details.put("MESSAGE",dDetails.get("MESSAGE"));
			details.put("DOMAIN_FUNCTIONAL_LEVEL",dDetails.get("DOMAIN_FUNCTIONAL_LEVEL"));
			if(dDetails.get("USER_DOMAIN_FLAT_NAME")!=null)
				details.put("USER_DOMAIN_FLAT_NAME",dDetails.get("USER_DOMAIN_FLAT_NAME"));
			details.put("IS_AUTHENTICATION_REQUIRED",dDetails.get("IS_AUTHENTICATION_REQUIRED"));
			if(dDetails.get("USER_DISTINGUISHED_NAME")!=null)
				details.put("USER_DISTINGUISHED_NAME",dDetails.get("USER_DISTINGUISHED_NAME"));
			details.put("DOMAIN_FLAT_NAME",dDetails.get("DOMAIN_FLAT_NAME"));
			details.put("ROOT_DOMAIN_NAMING_CONTEXT",dDetails.get("ROOT_DOMAIN_NAMING_CONTEXT"));
			details.put("DOMAIN_DNS_NAME",dDetails.get("DOMAIN_DNS_NAME"));
			details.put("SSL",ADSSPPersUtil.checkLDAPSSL());
			details.put("IS_DEFAULT_DOMAIN",dDetails.get("IS_DEFAULT_DOMAIN"));
			details.put("CONFIGURATION_NAMING_CONTEXT",dDetails.get("CONFIGURATION_NAMING_CONTEXT"));
			details.put("USER_DOMAIN_DNS_NAME",dDetails.get("USER_DOMAIN_DNS_NAME"));
			details.put("DOMAIN_NAME",dDetails.get("DOMAIN_NAME"));
			details.put("DOMAIN_DISPLAY_NAME",dDetails.get("DOMAIN_DISPLAY_NAME"));
			details.put("SCHEMA_NAMING_CONTEXT",dDetails.get("SCHEMA_NAMING_CONTEXT"));
			details.put("DOMAIN_CONTROLLER_LIST",dcList);
			details.put("NEED_DN",false);
			// The user domain used for the bind is the domain's DNS name, whatever the
			// credential's own domain part was.
			details.put("USER_DOMAIN_NAME",dDetails.get("DOMAIN_DNS_NAME"));
			if(dDetails.get("USER_NAME")!= null)
				details.put("USER_NAME",dDetails.get("USER_NAME"));
			if(dDetails.get("PASSWORD")!= null)
				details.put("PASSWORD",dDetails.get("PASSWORD"));
			details.put("DEFAULT_NAMING_CONTEXT", dDetails.get("DEFAULT_NAMING_CONTEXT"));
			ArrayList attributeList = new ArrayList();
			attributeList.add("objectSID");
			attributeList.add("objectGUID");
			attributeList.add("distinguishedName");
			attributeList.add("canonicalName");
			ArrayList domainPropsList = new ArrayList();
			String distinguishedName = (String)dDetails.get("DEFAULT_NAMING_CONTEXT");
			domainPropsList = ADHandler.getObjectsWithOutListener(details, StringUtil.escapeDN(distinguishedName), attributeList, "(objectClass=domainDNS)");
			if(domainPropsList != null && !domainPropsList.isEmpty()){
				Properties properties = (Properties) domainPropsList.get(0);
				ArrayList sidList = (ArrayList) properties.get("objectSID");
				ArrayList guidList = (ArrayList) properties.get("objectGUID");
				ArrayList dnList = (ArrayList) properties.get("distinguishedName");
				ArrayList canonList = (ArrayList) properties.get("canonicalName");
				// The nested checks amount to one AND over the four attribute lists.
				if(sidList != null && !sidList.isEmpty()){
					if(guidList != null && !guidList.isEmpty()){
						if(dnList != null && !dnList.isEmpty()){
							if(canonList != null && !canonList.isEmpty()){
								isFetchable = true;
							}else{
								isFetchable = false;
							}
						}else{
							isFetchable = false;
						}
					}else{
						isFetchable = false;
					}
				}else{
					isFetchable = false;
				}
			}else{
				isFetchable = false;
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the isDomainDataFetchable::"+e.getMessage(), e);
		}
		return isFetchable;
	}
	
	/**
	 * Single numeric PSO value; -1 when the PSO or column is missing or the value isn't a Long,
	 * since the failed cast is caught.
	 */
	public static long getPSOProp(String domainName, String resultantPSO,String property){
		long value = -1;
		try{
			Hashtable prop = getPSOProp(domainName,resultantPSO ,new String[]{property});
			if(prop.containsKey(property))
				value = (Long)prop.get(property);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getPSOProp::"+e.getMessage(), e);
		}
		return value;
	}
	/**
	 * Reads the named columns of one PSO, matched by domain and PSO distinguished name through the
	 * cached persistence; the result is keyed by column name and is empty when the PSO isn't
	 * stored.
	 */
	public static Hashtable getPSOProp(String domainName, String resultantPSO,String[] properties){
		Hashtable prop = new Hashtable();
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMDomainPSObjects","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMDomainPSObjects","PSO_DIS_NAME"),resultantPSO,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMDomainPSObjects",crit);
			if(!dataObj.isEmpty()){
				Row r = (Row)dataObj.getFirstRow("ADSMDomainPSObjects");
				for(String property:properties){
					prop.put(property,r.get(property));
				}
			}else{
			    admangLogger.log(Level.INFO,"The specified PSO object ["+resultantPSO+"] is not in the table ADSMDomainPSObjects.\nReason: Domain Policies not refreshed recently or the credentials under Domain Settings doesn't have enough permissions to read PSO from Active Directory.");
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getPSOProp::"+e.getMessage(), e);
		}
		return prop;
	}
	
	/**
	 * Two flags for the client: whether the local-user feature parameter is on, and whether the
	 * caller is the default admin.
	 */
	public static JSONObject getCSVDirectoryData(){
		JSONObject csvData = new JSONObject();
		csvData.put("CSV_DIRECTORY_ENABLED", ADSSPPersUtil.getSymParamInBool("IS_LOCAL_USER_FEATURE_ENABLED"));
		csvData.put("SHOW_CSV_DIRECTORY", ADSSPRoleHandler.isDefaultAdmin());
		return csvData;
	}
	
	/**
	 * Background task started by startDomainDiscovery. It runs native domain discovery, then
	 * writes STATUS "true" into the DomainDiscovery row so later starts return false, and on a
	 * cold start records INSTALL_TIME. Failures are only logged, which leaves STATUS at "false".
	 */
	static class GetDomains implements Runnable{
		public void run(){
			try{
				ADHandler.getValidDomains();
				Column col = Column.getColumn("ADSMSchedulerStatus","SCHEDULER_NAME");
				Criteria criteria = new Criteria(col,"DomainDiscovery",QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMSchedulerStatus",criteria);
				Row row = new Row("ADSMSchedulerStatus");
				row.set("SCHEDULER_NAME","DomainDiscovery");
				row.set("STATUS","true");
				if(dataObj.isEmpty()){
					dataObj.addRow(row);
					CommonUtil.getPersistence().add(dataObj);
				}else{
					// The new Row carries only the scheduler name and status; it is applied with
					// updateRow instead of changing the loaded row.
					dataObj.updateRow(row);
					CommonUtil.getPersistence().update(dataObj);
				}
				if(PersistenceInitializer.isColdStart()){
					Long time = new Long(System.currentTimeMillis());
					ADSSPPersUtil.updateSyMParameter("INSTALL_TIME",time.toString());
				}
			}catch(Exception e){
				LOGGER.log(Level.SEVERE,":: Exception in the GetDomains::"+e.getMessage(), e);
			}
		}
	}
	
	public static ArrayList getDomainList()
	{
		return getDomainList(true);
	}
	
	/**
	 * DOMAIN_NAME values of the licensed domains, or of all configured domains when includeLicense
	 * is false; empty on error.
	 */
	public static ArrayList getDomainList(boolean includeLicense)
	{
		ArrayList domainList = new ArrayList();
		try
		{
			Criteria criter = includeLicense ? DomainUtil.getCriteriaForLicensedDomains() : null;
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainConfiguration",criter);
			domainList = DBUtil.getTableData(dataObject,"ADSMDomainConfiguration",new String[]{"DOMAIN_NAME"});
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the getDomainList::"+e.getMessage(), e);
		}
		return domainList;
	}
	public static ArrayList getForestDomains(String rootDomainNamingContext,Long loginID){
		return getForestDomains(rootDomainNamingContext,loginID,DEFAULT_DOMAIN_TABLE_COLUMNS);
	}
	/**
	 * Domains sharing the given root naming context, each returned as a Properties with
	 * selectedColums copied. When an admin holds a license for only one domain, only the default
	 * domain of the forest is returned. The result is empty when none match or on error.
	 */
	public static ArrayList getForestDomains(String rootDomainNamingContext,Long loginID,String[] selectedColums){
		ArrayList forestDomains = new ArrayList();
		try{
			Properties logonUserProps = null;
			Table table = Table.getTable("ADSMDomainConfiguration");
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria =new Criteria(Column.getColumn("ADSMDomainConfiguration", "ROOT_DOMAIN_NAMING_CONTEXT"), rootDomainNamingContext, QueryConstants.EQUAL);
				if(ADSSPRoleHandler.isAdminUser(loginID) && LicenseUtil.getPurchasedDomains() == 1){
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMDomainConfiguration", "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL));	
				}
			query.setCriteria(criteria);
			for(String column: selectedColums)
			query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", column));
			DataObject dataObj= CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				forestDomains = DBUtil.getTableData(dataObj,"ADSMDomainConfiguration",selectedColums);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getForestDomains::"+e.getMessage(), e);
		}
		return forestDomains;	
	}
	
	public static JSONArray getDomainListObject()
	{
		return getDomainListObject(null);
	}

/**
 * Domain entries for a selector, with the display name added as CLIENT_VALUE and the domain name
 * as SERVER_VALUE. The login comes from the current credential, and a non-null selectedDomainName
 * passes a specific domain on to getDomainsAndOUs.
 */
public static JSONArray getDomainListObject(String selectedDomainName)
	{
		JSONArray configuredDomains = new JSONArray();
			try{
			    Long loginId = AuthUtil.getUserCredential().getLoginId();
				JSONObject domainOuList=new JSONObject();
				if(selectedDomainName!=null)
				{
					domainOuList = DomainHandler.getDomainsAndOUs(loginId,false,selectedDomainName);
				}
				else
				{
					domainOuList = DomainHandler.getDomainsAndOUs(loginId,false);
				}
				JSONArray domainList = (JSONArray)domainOuList.get("domainList");
				for(int i=0;i<domainList.length();i++)
				{
					JSONObject domainProp= (JSONObject) domainList.get(i);
					domainProp.put("CLIENT_VALUE", (String) domainProp.get("DOMAIN_DISPLAY_NAME"));
					domainProp.put("SERVER_VALUE", domainProp.get("DOMAIN_NAME"));
					configuredDomains.put(domainProp);
				}
			}catch(Exception e){
				LOGGER.log(Level.SEVERE,":: Exception in the getDomainListObject::"+e.getMessage(), e);
			}
		return configuredDomains;
	}

    public static ArrayList<String> getDomainNameList(Boolean includeForestDomains){
        ArrayList<String> configuredDomainNameList = new ArrayList<String>();
            try{    
                Long loginId = AuthUtil.getUserCredential().getLoginId();
                // A login that isn't an ADSSP user asking for forest domains gets every configured
                // domain in the forest of its login domain; all other calls get the domains
                // getDomainsAndOUs shows.
                if(!ADSSPRoleHandler.isADSSPUser(loginId) && includeForestDomains){
                    Properties logonUserProps = ADAuthHandler.getLoginUserDetails(loginId);
                    String domainName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
                    configuredDomainNameList = getForestDomainNameList(domainName);
                }else{
                    JSONObject domainOuList = null;
                    domainOuList = getDomainsAndOUs(loginId,false);
                    JSONArray domainList = (JSONArray)domainOuList.get("domainList");
                    for(int i=0;i<domainList.length();i++){
                        JSONObject domainProp= (JSONObject) domainList.get(i);
                        configuredDomainNameList.add(domainProp.optString("DOMAIN_NAME",null));
                    }
                }
            }catch(Exception e){
                LOGGER.log(Level.SEVERE,":: Exception in the getDomainNameList::"+e.getMessage(), e);
            }
        return configuredDomainNameList;
    }
    /**
     * Resolves the root naming context of domainName and returns the names of the configured
     * domains in that forest, as seen by the current login.
     */
    public static ArrayList getForestDomainNameList(String domainName){
            ArrayList<String> forestDomainNameList = new ArrayList<String>();
            String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "ROOT_DOMAIN_NAMING_CONTEXT");
            ArrayList domainNameList = DomainHandler.getForestDomains(rootDomainNamingcontext,AuthUtil.getUserCredential().getLoginId());
            for(int i=0;i<domainNameList.size();i++){
                Properties prop = (Properties) domainNameList.get(i);
                forestDomainNameList.add(prop.getProperty("DOMAIN_NAME"));
            }
        return forestDomainNameList;
    }
    /**
     * Forest domains as selector entries with CLIENT_VALUE and SERVER_VALUE added; empty on error.
     */
    public static JSONArray getForestDomainListObject(String rootDomainNamingContext,Long loginID)
	{
		JSONArray configuredDomains = new JSONArray();
			try{
			    ArrayList domainList = DomainHandler.getForestDomains(rootDomainNamingContext,loginID);
				for(int i=0;i<domainList.size();i++)
				{
					Properties domainProp= (Properties) domainList.get(i);
					domainProp.put("CLIENT_VALUE",(String) domainProp.get("DOMAIN_DISPLAY_NAME"));
					domainProp.put("SERVER_VALUE",domainProp.get("DOMAIN_NAME"));
					configuredDomains.put(domainProp);
				}
			}catch(Exception e){
				LOGGER.log(Level.SEVERE,":: Exception in the getForestDomainListObject::"+e.getMessage(), e);
			}
		return configuredDomains;
	}

/**
 * Returns a PSO's password policy keyed by PWD_POLICY_ATTRIB_LIST, reading PSO_COLUMN_NAMES in
 * parallel. Bigint columns hold negative durations that become readable day, hour, minute and
 * second text; integer columns are turned into decimal text, and other columns are copied as
 * strings. The result is empty when the PSO isn't stored, and partly filled if an error stops the
 * loop.
 */
public static Properties getPSOProp(String domainName, String psoName)
	{
		Properties prop=new Properties();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMDomainPSObjects", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn("ADSMDomainPSObjects", "PSO_DIS_NAME"), psoName, QueryConstants.EQUAL);
			DataObject dObj=CommonUtil.getCachedPersistence().get("ADSMDomainPSObjects", crit);
			if(!dObj.isEmpty())
			{
				Row r=dObj.getFirstRow("ADSMDomainPSObjects");
				for(int i=0;i<DomainConstants.PWD_POLICY_ATTRIB_LIST.length;i++)
				{
					String policyName=DomainConstants.PWD_POLICY_ATTRIB_LIST[i];
					String columnName=DomainConstants.PSO_COLUMN_NAMES[i];
					String columnValue;
					String columnType=r.getColumnType(columnName);
					if(columnType.equalsIgnoreCase("bigint"))
					{
						columnValue=new String();
						// Negating turns the stored negative duration positive; the divisions
						// below treat the result after /10000 as milliseconds, so the stored unit
						// is one ten-thousandth of a millisecond.
						Long maxPwdAge=-1*((Long)r.get(columnName));
						// Long.MIN_VALUE can't be negated, since -1 times it is still
						// Long.MIN_VALUE, so that value is shown as "0" instead.
						if(((Long)r.get(columnName))==Long.MIN_VALUE)
						{
							maxPwdAge=0L;
							columnValue=maxPwdAge.toString();
						}
						else if(maxPwdAge!=Long.MIN_VALUE)
							maxPwdAge=maxPwdAge/10000;
						ArrayList list=new ArrayList(Arrays.asList("${adssp.common.text.days}","${adssp.common.text.hours}","${adssp.common.text.minutes}","${adssp.common.text.seconds}"));
						ArrayList<Long> dateList = new ArrayList<>();
						// Example: a stored -8640000000000 becomes 864000000 ms, which gives 10
						// days, 0 hours, 0 minutes and 0 seconds, so the text is "10
						// ${adssp.common.text.days} " with a trailing space.
						dateList.add (maxPwdAge / (24 * 60 * 60 * 1000));
						dateList.add((maxPwdAge / (60 * 60 * 1000)) % 24);
						dateList.add((maxPwdAge / (60 * 1000)) % 60);
						dateList.add((maxPwdAge / 1000) % 60);
						for(int j=0;j<list.size();j++)
						{
							// Zero parts are left out, so 90 minutes reads "1 hours 30 minutes"
							// using the placeholders; a duration under one second leaves the text
							// blank.
							if(dateList.get(j)!=0)
								columnValue=columnValue+Long.toString(dateList.get(j))+" "+((String)list.get(j))+" ";
						}
					}
					else if(columnType.equalsIgnoreCase("integer"))
					{
						columnValue=Integer.toString((Integer)r.get(columnName));
					}
					else
					{
						columnValue=(String)r.get(columnName);
					}
					prop.setProperty(policyName, columnValue);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,":: Exception in the getPSOProp::"+e.getMessage(), e);
		}
		return prop;
	}
/**
 * Domain names in the given forest as seen by loginID; empty on error.
 */
public static ArrayList getForestDomainNames(String rootDomainNamingContext,Long loginID){
		ArrayList forestDomains = new ArrayList();
		try{
			ArrayList forestDomainDetails = getForestDomains(rootDomainNamingContext,loginID);
			for(int i=0;i<forestDomainDetails.size();i++){
				Properties p = (Properties)forestDomainDetails.get(i);
				forestDomains.add((String)p.get("DOMAIN_NAME"));
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getForestDomainNames::"+e.getMessage(), e);
		}
		return forestDomains;	
	}
/**
 * Forest domain names for the current login's domain; empty when there is no credential or the
 * login's domain isn't configured.
 */
public static ArrayList getForestDomainNames(){
	ArrayList domainsList = new ArrayList();
	Credential cred = AuthUtil.getUserCredential();
	if(cred != null){
		Long loggedOnLoginId = cred.getLoginId();
		final String loggedInDomainName = getDomainName(loggedOnLoginId);	
		if(loggedInDomainName != null){
			return getForestDomainNames(getDomainData("DOMAIN_NAME", loggedInDomainName, "ROOT_DOMAIN_NAMING_CONTEXT"),loggedOnLoginId);
		}
	}
	return domainsList;
	}
/**
 * Unlike the other overloads, this one returns the full Properties rows of the forest domains,
 * using login id 1 both to read the root naming context and to list the forest.
 */
public static ArrayList getForestDomainNames(String domainName){
	    ArrayList domainsList = new ArrayList();
	    try{
	            Properties domainProperties = getConfiguredValues(domainName, new Long(1L));
	            String rootDomainDN = (String) domainProperties.get("ROOT_DOMAIN_NAMING_CONTEXT");
	    		domainsList = getForestDomains(rootDomainDN,new Long(1L));
	    }catch(Exception e){
	    	LOGGER.log(Level.SEVERE,":: Exception in the getForestDomainNames::"+e.getMessage(), e);
	    }
	        return domainsList;
	    	}

/**
	 * Returns the domain details matching the given DNS, flat or domain name.
	 * 
	 * @param domainName
	 * @return the columns of the matching domain configuration row
	 */
	public static JSONObject getDomainDetails(final String domainName) {	
		JSONObject domainDetails=new JSONObject();
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"),domainName,QueryConstants.EQUAL,false);
			criteria=criteria.or(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"),domainName,QueryConstants.EQUAL,false);
			criteria=criteria.or(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", criteria);
			if(!dataObj.isEmpty()){
				Row row=dataObj.getFirstRow("ADSMDomainConfiguration");
				List<String> columns = row.getColumns();
				for(String col: columns){
					// org.json drops keys whose value is null, so columns that are null in the row
					// are missing from the result.
					domainDetails.put(col, row.get(col));
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getDomainDetails::"+e.getMessage(), e);
		}
		return domainDetails;
	}
	/**
	 * DOMAIN_NAME of the policy's configuration row; null when the policy doesn't exist or on
	 * error.
	 */
	public static String getDomainNameFromPolicyId(Long policyId){
		try {
			Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("PolicyConfiguration", criteria);
			if(dataObject.isEmpty()){
				return null;
			}
			return (String) dataObject.getFirstRow("PolicyConfiguration").get("DOMAIN_NAME");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the getDomainNameFromPolicyId::"+e.getMessage(), e);
		}
		return null;
	}
	/**
	 * Replaces the stored bind credentials of several domains after testing each set against the
	 * directory. Each status is stored as a JSON-formatted string under the domain name, not as a
	 * nested object. The overall STATUS is "SUCCESS" whenever at least one status was recorded,
	 * even if all of them failed; "FAILURE" means nothing was recorded, for example with empty
	 * input or an error before the first domain. Exceptions are caught, so the declared throws
	 * isn't used.
	 */
	public static JSONObject updateDomainCredential(JSONArray domainsList) throws Exception{		
		JSONObject responseObject = new JSONObject();
		JSONObject domainUpdateStatus = new JSONObject();
		try{
			for(int i=0;i<domainsList.length();i++){
				JSONObject eachDomain = (JSONObject) domainsList.get(i);
				String domainName = eachDomain.optString("DOMAIN_NAME",null);
				if(domainName == null){
					// Entries without DOMAIN_NAME all share the key "--", so only the last such
					// failure stays in the result.
					domainUpdateStatus.put("--", "{\"DOMAIN_STATUS\":\"FAILURE\",\"ERROR_MSG\":\"INVALID_DOMAIN\"}");
					continue;
				}				
				// The entry's name may be the flat, DNS or configured name, compared with the
				// default case handling; the configured DOMAIN_NAME of the first match is then
				// used throughout.
				Criteria domainCrit = new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_FLAT_NAME"),domainName, QueryConstants.EQUAL);
				domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_DNS_NAME"),domainName, QueryConstants.EQUAL));
				domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"),domainName, QueryConstants.EQUAL));
				DataObject obj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",domainCrit);
				if(obj.isEmpty()){
					domainUpdateStatus.put(domainName, "{\"DOMAIN_STATUS\":\"FAILURE\",\"ERROR_MSG\":\"DOMAIN_NOT_AVAILABLE\"}");
					continue;
				}

				Row firstMatchedDomain = obj.getFirstRow("ADSMDomainConfiguration");
				domainName = (String) firstMatchedDomain.get("DOMAIN_NAME");
				// Loading with login id 1 gives the stored connection details and DC list, onto
				// which the new credentials are laid for the test.
				Properties domainDetails = getConfiguredValues(domainName, 1L);
				String userDistinguishedName = eachDomain.optString("USER_NAME");
				String userPassword = eachDomain.optString("USER_PASSWORD");
				
				String userDomainName = parseUsername(userDistinguishedName);
				ArrayList dcList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");
				domainDetails.put("PASSWORD",userPassword);
				domainDetails.put("USER_NAME",userDomainName);
				domainDetails.put("USER_DISTINGUISHED_NAME",userDistinguishedName);
							
				Boolean isDomainDataFetchable = isDomainDataFetchable(domainName,domainDetails,dcList);
				
				if(isDomainDataFetchable){
					// Only rows that passed the directory test are changed, and authentication is
					// then marked as required for the domain.
					Row domainRow = obj.getFirstRow("ADSMDomainConfiguration");
					domainRow.set("USER_NAME",userDomainName);
					domainRow.set("PASSWORD",userPassword);
					domainRow.set("USER_DISTINGUISHED_NAME",userDistinguishedName);
					domainRow.set("IS_AUTHENTICATION_REQUIRED","true");
					obj.updateRow(domainRow);
					CommonUtil.getPersistence().update(obj);
			    domainUpdateStatus.put(domainName,"{\"DOMAIN_STATUS\":\"SUCCESS\"}");
				}else{
					domainUpdateStatus.put(domainName, "{\"DOMAIN_STATUS\":\"FAILURE\",\"ERROR_MSG\":\"INVALID_OR_INSUFFICIENT_CREDENTIAL\"}");
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the updateDomainCredential::"+e.getMessage(), e);
		}finally{
			if(domainUpdateStatus.length()>0){
				responseObject.put("STATUS", "SUCCESS");
				responseObject.put("DOMAINS", domainUpdateStatus);
			}else{
				responseObject.put("STATUS", "FAILURE");
				responseObject.put("ERROR_MSG", "FAILURE_IN_SERVER");
			}
		}
		return responseObject;
	}
	
	/**
	 * Returns the account part of a credential: the text before '@', the text after '\', or the
	 * whole value when neither is present; null stays null.
	 */
	private static String parseUsername(String userDNName){
		String userName = null;

		if(userDNName!=null)
		{
			if(userDNName.contains("@"))
			{
				int pos = userDNName.indexOf('@');
				userName = userDNName.substring(0,pos);
			}
			else if(userDNName.contains("\\"))
			{
				int pos = userDNName.indexOf('\\');
				userName = userDNName.substring(pos+1,userDNName.length());
			}else{
				return userDNName;
			}
		}
		return userName;
	}
	
	/**
	 * Counts a domain's user or computer rows by loading the whole table. "COMPUTER_OBJECT" (any
	 * case) selects the computer table, and any other value counts users; 0 on error.
	 */
	public static int getDomainObjectCount(String domainName, String domainObject) {
		try {
			String tableName = "COMPUTER_OBJECT".equalsIgnoreCase(domainObject) ? DomainUtil.getDomainComputerTableName(domainName) : DomainUtil.getDomainUserTableName(domainName);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			return dataObject.size(tableName);
		}catch (Exception e){
			LOGGER.log(Level.SEVERE, ":: Exception in the ::" + e.getMessage(), e);
		}
		return 0;
	}
	
	public static int getDomainUsersCount(String domainName){
		 return getDomainObjectCount(domainName, "USER_OBJECT");
	}
	
	public static int getDomainComputersCount(String domainName){
		 return getDomainObjectCount(domainName, "COMPUTER_OBJECT");
	}
	
	/**
	 * One password-policy value from getPolicies, or "" when it's missing. A blank lockoutDuration
	 * is asked for again through ADHandler's account lockout policy read.
	 */
	public static String getPolicyProp(String domainName,Long loginId, String property){
		String propVal = "";
		try{
			JSONObject policies = DomainHandler.getPolicies(domainName,loginId);
			propVal = policies.optString(property);
			if(property.equals("lockoutDuration") && "".equalsIgnoreCase(propVal)){
				Properties lockOutpolicies = ADHandler.getAccountLockOutPolicy(domainName, loginId);
				propVal = lockOutpolicies.getProperty(property);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getPolicyProp::"+e.getMessage(), e);
		}
		return propVal;
	}

	/**
	 * Maps a DNS, flat or configured name to the configured DOMAIN_NAME, with the case-sensitivity
	 * flag off; the input is returned unchanged when nothing matches or on error.
	 */
	public static String getMatchingDomainName(String domainName) {
	    try {
	      Criteria criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
	      criteria = criteria.or(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
	      criteria = criteria.or(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
	      DataObject dataObj = DBUtil.getPersistence().get("ADSMDomainConfiguration", criteria);
	      if (!dataObj.isEmpty()) {
	        Row row = dataObj.getFirstRow("ADSMDomainConfiguration");
	        domainName = (String)row.get("DOMAIN_NAME");
	      } 
	    } catch (Exception ex) {
	      admangLogger.log(Level.WARNING, "Exception in get Domain", ex);
	    } 
	    return domainName;
	  }
	
	/**
	 * Every column of the first ADSMDomainGeneralDetails row whose NAME matches; null columns are
	 * dropped by org.json, and the result is empty when nothing matches or on error.
	 */
	public static JSONObject getDomainGeneralDetails(final String domainName) {	
		JSONObject domainDetails=new JSONObject();
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMDomainGeneralDetails", "NAME"),domainName,QueryConstants.EQUAL,false);
			DataObject dataObj = DBUtil.getPersistence().get("ADSMDomainGeneralDetails", criteria);
			if(!dataObj.isEmpty()){
				Row row=dataObj.getFirstRow("ADSMDomainGeneralDetails");
				List<String> columns = row.getColumns();
				for(String col: columns){
					domainDetails.put(col, row.get(col));
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return domainDetails;
	}
	
	/**
	 * Sets one column of the domain user whose SAM_ACCOUNT_NAME equals loginName, on the first
	 * matching row; exceptions are logged rather than rethrown.
	 */
	public static void updateDomainUserDetails(String updateData,String loginName,String domainName,String columnName) throws Exception{
		try{
			String tableName = DomainUtil.getDomainUserTableName(domainName);
			Criteria criteria=new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"),loginName,QueryConstants.EQUAL);
			DataObject dataObj=DBUtil.getDataObject(tableName, criteria);
			Row row=dataObj.getFirstRow(tableName);
			row.set(columnName,updateData);
			dataObj.updateRow(row);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the updateDomainUserDetails::"+e.getMessage(), e);
		}
	}
}
