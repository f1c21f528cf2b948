/*
 * Resolves which roles, directory names and permitted action IDs apply to a login, reading role
 * mappings from the database. Direct user-to-role mappings come from getRolesForUser, and
 * group-based mappings from getRolesForGroups are merged in only under conditions set by the two
 * callers getRolesForId and getRolesForDomainUser. The role lists returned mix role names with
 * directory names taken from SSPDirectoryPermissions. Every method is static and no state is
 * shared; each RelationalAPI query opens its own connection and closes it in finally. Failures are
 * logged and turned into an empty or partial result rather than thrown.
 */
package com.calvodex.adssp.server.configuration.technician;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.GroupUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TechnicianUtil
{
	private static final Logger LOGGER = Logger.getLogger(TechnicianUtil.class.getName());

	/**
	 * Returns an empty list when loginId is null or zero, or when the lookup throws; otherwise it
	 * fetches the login's NAME and DOMAINNAME and delegates to the name-based overload.
	 */
	public static ArrayList getRolesForId(final Long loginId)
	{
		ArrayList roleList = new ArrayList();
		try
		{
			if(loginId != null && loginId != 0)
			{
				JSONObject userProps = new JSONObject();
				userProps = UserUtil.getUserDetailsFromLoginId(loginId, new String[] { "NAME", "DOMAINNAME" }, userProps);
				final String loginName = (String) userProps.get("NAME");
				final String domainName = (String) userProps.get("DOMAINNAME");
				roleList = getRolesForId(loginName, domainName);
			}
		} 
		catch(final Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getRolesForId",e);
		}

		return roleList;
	}

	/**
	 * Starts from the user's direct roles and appends group roles only when the domain has any
	 * group-role mapping and the user either has no direct entry or has "SelfService Portal" among
	 * them. For example, direct ["SelfService Portal"] plus group roles ["Operator"] gives
	 * ["SelfService Portal", "Operator"]. Appended entries are not checked against existing ones,
	 * so a name can appear twice.
	 */
	public static ArrayList getRolesForId(final String loginName, final String domainName)
	{
		ArrayList roleList = new ArrayList();
		try
		{
			roleList = getRolesForUser(loginName, domainName);

			if(hasDomainGroupRole(domainName) && (roleList.size() == 0 || roleList.contains("SelfService Portal")))
			{
				final ArrayList userGroups = GroupUtil.getGroupMemebers(loginName, domainName);
				// getRolesForGroups matches this GUID list against OBJECT_GUID, not the list
				// returned by the previous call.
				final ArrayList groupsGUID = GroupUtil.getGroupsGUIDListFromDN(userGroups, domainName);
				final ArrayList groupRoleList = getRolesForGroups(domainName, groupsGUID);
				if(groupRoleList.size() > 0)
				{
					roleList.addAll(groupRoleList);
				}
			}
		} 
		catch(final Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getRolesForId",e);
		}

		return roleList;
	}

	/**
	 * Each result row adds its role name with no duplicate check, so a role can be listed more
	 * than once. A row also adds its DIRECTORY_NAME when that name is not yet listed, the role is
	 * not "SelfService Portal" (case-insensitive) and USER_PERMISSION_UNIQUE_ID is non-null. On an
	 * exception, the entries gathered so far are returned.
	 */
	public static ArrayList getRolesForUser(final String samAccName, final String domainName)
	{
		final ArrayList list = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			final Table baseTable = Table.getTable("ADMPUsersRoleMapping");
			final Table joinTable = Table.getTable("ADMPRoles");
			final Table directoryPermissionTable = new Table("SSPDirectoryPermissions");

			final SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, 2);
			query.addJoin(join);
			join = new Join(baseTable, Table.getTable("AaaLogin"), new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
			query.addJoin(join);			
			join = new Join(baseTable, directoryPermissionTable, new String[] { "UNIQUE_ID" }, new String[] { "USER_PERMISSION_UNIQUE_ID" }, 1);
			query.addJoin(join);

			query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"));
			query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
			query.addSelectColumn(Column.getColumn("SSPDirectoryPermissions", "USER_PERMISSION_UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("SSPDirectoryPermissions", "DIRECTORY_NAME"));

			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), (Object) samAccName, 0, false);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), (Object) domainName, 0, false));
			query.setCriteria(crit);

			final RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next())
			{
				final String roleName = dataSet.getAsString("ADMP_ROLE_NAME");
				list.add(roleName);
				
				final String directoryName = dataSet.getAsString("DIRECTORY_NAME");
				if(!list.contains(directoryName) && !("SelfService Portal".equalsIgnoreCase(roleName)) && dataSet.getValue("USER_PERMISSION_UNIQUE_ID") != null)
				{
					list.add(directoryName);
				}
			}
		}
		catch(final Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getRolesForUser",e);
			return list;
		}
		finally
		{
			// Runs for both the normal return and the early return from the catch block, so the
			// connection and data set are always released.
			DBUtil.closeQuietly(connection, dataSet);			
		}

		return list;
	}

	/**
	 * Returns an empty list without touching the database when no GUIDs are given. The id-to-name
	 * map is loaded once before the query, so each row's ADMP_ROLE_ID is translated without a
	 * further lookup. Unlike getRolesForUser, role names and directory names are each added only
	 * once.
	 */
	public static ArrayList getRolesForGroups(final String domainName, final ArrayList groupsGUID)
	{
		final ArrayList list = new ArrayList();
		if(groupsGUID == null || groupsGUID.size() == 0)
		{
			return list;
		}
		final Hashtable roleIdNameMap = getRoleIdNameMap();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			final Table domainGroupMappingTable = Table.getTable("ADMPDomainGroupRoleMapping");
			final Table directoryPermissionTable = new Table("SSPDirectoryPermissions");

			final SelectQuery query = (SelectQuery) new SelectQueryImpl(domainGroupMappingTable);
			Join join = new Join(domainGroupMappingTable, directoryPermissionTable, new String[] { "UNIQUE_ID" }, new String[] { "GROUP_PERMISSION_UNIQUE_ID" }, 1);
			query.addJoin(join);

			query.addSelectColumn(Column.getColumn("ADMPDomainGroupRoleMapping", "ADMP_ROLE_ID"));
			query.addSelectColumn(Column.getColumn("SSPDirectoryPermissions", "GROUP_PERMISSION_UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("SSPDirectoryPermissions", "DIRECTORY_NAME"));
			
			Criteria crit = new Criteria(Column.getColumn("ADMPDomainGroupRoleMapping", "OBJECT_GUID"), 
					(Object) groupsGUID.toArray(new String[groupsGUID.size()]), 8, false);
			crit = crit.and(new Criteria(Column.getColumn("ADMPDomainGroupRoleMapping", "DOMAIN_NAME"), (Object) domainName, 0, false));
			query.setCriteria(crit);

			final RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next())
			{
				final Long roleId = (Long) dataSet.getAsLong("ADMP_ROLE_ID");
				// An id absent from the map yields a null name, which is then listed once like any
				// other name.
				final String roleName = (String) roleIdNameMap.get(roleId);
				if(!list.contains(roleName))
				{
					list.add(roleName);
				}
				
				final String directoryName = dataSet.getAsString("DIRECTORY_NAME");
				if(!list.contains(directoryName) && !("SelfService Portal".equalsIgnoreCase(roleName)) && dataSet.getValue("GROUP_PERMISSION_UNIQUE_ID") != null)
				{
					list.add(directoryName);
				}
			}
		}
		catch(final Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getRolesForGroups",e);
		}
		finally
		{
			DBUtil.closeQuietly(connection, dataSet);			
		}

		// Also runs after a query failure. When both roles are present, "Operator" is dropped:
		// ["Operator", "Super Admin", "DirA"] becomes ["Super Admin", "DirA"]. Names are added
		// once, so a single remove clears it.
		if(list.contains("Operator") && list.contains("Super Admin"))
		{
			list.remove("Operator");
		}

		return list;
	}

	/**
	 * True when at least one group-role mapping row exists for the domain. Returns false when none
	 * exist or when the lookup throws, and in either case getRolesForId skips group resolution.
	 */
	public static boolean hasDomainGroupRole(final String domainName)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADMPDomainGroupRoleMapping", "DOMAIN_NAME"), (Object) domainName, 0, false);
			final DataObject obj = CommonUtil.getPersistence().get("ADMPDomainGroupRoleMapping", crit);
			return !obj.isEmpty();
		}
		catch(final Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in hasDomainGroupRole ",e);
		}
		return false;
	}

	/**
	 * Unlike getRolesForId, this takes group GUIDs from the caller and does not consult
	 * hasDomainGroupRole. Group roles are appended only when the user has no direct entry or
	 * exactly one entry, "SelfService Portal". Null or empty GUIDs return the direct roles
	 * unchanged.
	 */
	public static ArrayList getRolesForDomainUser(final String samAccName, final String domainName, final ArrayList groupsGUID)
	{
		final ArrayList roleList = getRolesForUser(samAccName, domainName);
		if(groupsGUID == null || groupsGUID.size() == 0) return roleList;

		if(roleList.size() == 0 || (roleList.contains("SelfService Portal") && roleList.size() == 1))
		{
			final ArrayList groupRoleList = getRolesForGroups(domainName, groupsGUID);
			roleList.addAll(groupRoleList);
		}
		return roleList;
	}

	/**
	 * Collects one ACTION_ID per permission row of each role mapped to the login, so an action
	 * shared by two roles appears twice. On failure, the IDs read so far are returned.
	 */
	public static ArrayList<Long> getActionIdsOfRoles(final Long loginID)
	{
		Connection connection = null;
		DataSet dataSet = null;        
		ArrayList<Long> list = new ArrayList<Long>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginID, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));

			Join roleJoin = new Join("ADMPUsersRoleMapping", "ADSSPRolePermissions", new String[] {"ADMP_ROLE_ID"}, new String[] {"ADMP_ROLE_ID"}, 2);

			query.addJoin(roleJoin);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection  = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next())
			{
				list.add((Long) dataSet.getValue("ACTION_ID"));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getActionIdsOfRoles ",e);
			return list;
		}
		finally
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return list;
	}

	/**
	 * Gives the same kind of result as the login-based overload, but selects roles by name. A null
	 * role list throws inside the try block, so the method returns an empty list.
	 */
	public static ArrayList<Long> getActionIdsOfRoles(final ArrayList adsspRoles)
	{
		Connection connection = null;
		DataSet dataSet = null;        
		ArrayList<Long> list = new ArrayList<Long>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRoles"));
			Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), adsspRoles.toArray(), 8);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
			query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"));
			query.addSelectColumn(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"));            

			Join roleJoin = new Join("ADMPRoles", "ADSSPRolePermissions", new String[] {"ADMP_ROLE_ID"}, new String[] {"ADMP_ROLE_ID"}, 2);

			query.addJoin(roleJoin);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection  = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next())
			{
				list.add((Long) dataSet.getValue("ACTION_ID"));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getActionIdsOfRoles ",e);
			return list;
		}
		finally
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return list;
	}

	/**
	 * Loads every ADMPRoles row into an id-to-name map. Hashtable rejects null keys and values, so
	 * a row with a null id or name throws. The exception is logged, and the map keeps only the
	 * rows put before that row.
	 */
	public static Hashtable getRoleIdNameMap()
	{
		final Hashtable roleIdNameMap = new Hashtable();
		try
		{
			final DataObject obj = CommonUtil.getPersistence().get("ADMPRoles", (Criteria) null);
			if(!obj.isEmpty())
			{
				final Iterator it = obj.getRows("ADMPRoles");
				while(it.hasNext())
				{
					final Row r = (Row) it.next();
					final Long roleId = (Long) r.get("ADMP_ROLE_ID");
					final String roleName = (String) r.get("ADMP_ROLE_NAME");
					roleIdNameMap.put(roleId, roleName);
				}
			}
		}
		catch(final Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getRoleIdNameMap", e);
		}
		return roleIdNameMap;
	}

	/**
	 * Returns a fixed value without any database lookup, like getDefaultAdminName below.
	 */
	public static Long getDefaultAdminLoginId()
	{
		return 1L;
	}

	public static String getDefaultAdminName()
	{
		return "admin";
	}
}
