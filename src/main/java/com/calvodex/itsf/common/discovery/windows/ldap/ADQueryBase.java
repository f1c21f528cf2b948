/*
 * Builds LDAP query objects for Active Directory object types by combining BasicLdapQuery
 * attribute filters with andQuery, orQuery and notQuery. Each builder returns a new query, and
 * derived builders such as getWindowsServers start from getAllComputers and narrow it further. The
 * results of andQuery and orQuery are discarded, so these builders rely on those calls changing
 * the query they are called on.
 */
package com.calvodex.itsf.common.discovery.windows.ldap;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ADQueryBase {
	private static final Logger LOGGER = Logger.getLogger( ADQueryBase.class.getName() );
	
	public static BasicLdapQuery getAllComputers(){
		BasicLdapQuery basicLdapQuery = new BasicLdapQuery("objectCategory", "computer");
		basicLdapQuery.andQuery(new BasicLdapQuery("objectClass", "computer"));
		return basicLdapQuery;
	}
	
	public static  BasicLdapQuery getWindowsServers(){
		BasicLdapQuery basicLdapQuery = getAllComputers();
		basicLdapQuery.andQuery(new BasicLdapQuery("operatingSystem","Windows*Server*"));
		return basicLdapQuery;
	}
	
	public static BasicLdapQuery getWorkstations(){
		BasicLdapQuery basicLdapQuery = getAllComputers();
		// Negating the server pattern leaves every computer whose operatingSystem does not match
		// Windows*Server*.
		basicLdapQuery.andQuery(new BasicLdapQuery("operatingSystem","Windows*Server*").notQuery());
		return basicLdapQuery;
	}
	
	public static BasicLdapQuery getAllUsers(){
		BasicLdapQuery basicLdapQuery = new BasicLdapQuery("objectCategory", "user");
		basicLdapQuery.andQuery(new BasicLdapQuery("objectClass", "user"));
		return basicLdapQuery;
	}
	
	public static BasicLdapQuery getAllOUs(){
		BasicLdapQuery basicLdapQuery = new BasicLdapQuery("objectCategory", "OrganizationalUnit");
		basicLdapQuery.andQuery(new BasicLdapQuery("objectClass", "organizationalUnit"));
		return basicLdapQuery;
	}
	
	public static BasicLdapQuery getAllContainers(){
		BasicLdapQuery basicLdapQuery = new BasicLdapQuery("objectCategory", "Container");
		basicLdapQuery.andQuery(new BasicLdapQuery("objectClass", "container"));
		return basicLdapQuery;
	}
	
	public static BasicLdapQuery getAllOUsAndContainers(){
		BasicLdapQuery basicLdapQuery = getAllOUs();
		// Matches an object that is either an organizational unit or a container.
		basicLdapQuery.orQuery(getAllContainers());
		return basicLdapQuery;
	}

	public static BasicLdapQuery getAllGroups(){
		BasicLdapQuery basicLdapQuery = new BasicLdapQuery("objectCategory", "group");
		return basicLdapQuery;
	}


	/**
	 * Returns null for a null or empty array. It also returns null when any element lacks
	 * DISTINGUISHEDNAME, PRIMARY_GROUP_TOKEN or OPERATION, because the JSONException is logged and
	 * the partial query is dropped.
	 */
	public static BasicLdapQuery getLDAPwithGroupCriteria(JSONArray domainGroups){
		BasicLdapQuery ldapQuery = null;
		if(domainGroups!= null && domainGroups.length() >0) {
			try {
				ldapQuery = new BasicLdapQuery();
				BasicLdapQuery subldapQuery = null;
				for(int index =0; index<domainGroups.length(); index++) {
					// Each group contributes a match on membership by distinguished name OR a
					// primaryGroupID equal to its token, and is then joined to the empty root
					// query in array order: OPERATION exactly 'AND' uses andQuery, and any other
					// value uses orQuery.
					subldapQuery = new BasicLdapQuery("memberOf:1.2.840.113556.1.4.1941:", domainGroups.getJSONObject(index).getString("DISTINGUISHEDNAME"));
					subldapQuery.orQuery(new BasicLdapQuery("primaryGroupID", domainGroups.getJSONObject(index).getString("PRIMARY_GROUP_TOKEN")));
					if(domainGroups.getJSONObject(index).getString("OPERATION").equals("AND")) {
						ldapQuery.andQuery(subldapQuery);
					}else{
						ldapQuery.orQuery(subldapQuery);
					}
				}
			}catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				ldapQuery = null;
			}
		}
		return ldapQuery;
	}
	
	
}
