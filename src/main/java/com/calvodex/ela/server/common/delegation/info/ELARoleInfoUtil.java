/*
 * Builds and runs database queries over the technician view configuration tables and their group,
 * device and host-group joins, returning DataObjects filtered by user, view id, view name or the
 * system-generated flag. Three public methods start from the shared join query built by
 * geDynamicResourceQueryForTechnician and then set one combined criteria. Every view id passes
 * through getViewIDCriteria, which maps DEFAULT_VIEW_ID to the system-generated "All Devices"
 * view. Two methods filter rows in an already fetched DataObject instead of querying again. Role
 * names can also be resolved to role ids, with a flag for the administrator role.
 */
package com.calvodex.ela.server.common.delegation.info;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This program is used to get the roles and technician view informations from DB
 * 
 *
 */
public class ELARoleInfoUtil extends RoleInfoUtil
{
	/**
	 * Fetches the dynamic resources assigned for the technician in the particular view.
	 * @param userID
	 * @param viewID
	 * @return {@link DataObject} of the joined view configuration tables
	 * @throws DataAccessException
	 */
	public static DataObject getTechnicianDynamicResource(Long userID, Long viewID) throws DataAccessException
	{
		// Starting from the shared join query means the result also carries the view's group,
		// device and host-group mapping rows, not just the config row.
		SelectQueryImpl query = geDynamicResourceQueryForTechnician();
		
		Criteria criteria = new Criteria(Column.getColumn("ELATechnicianViewConfig", "USER_ID"), userID, 0);
		// The view condition comes from getViewIDCriteria, so DEFAULT_VIEW_ID selects the
		// system-generated "All Devices" view instead of matching VIEW_ID.
		criteria = criteria.and(getViewIDCriteria(viewID));
		query.setCriteria(criteria);
		return PersistenceDBUtil.getPersistence().get(query);
	}
	
	/**
	 * This method used to get the system generated view information base on the userID
	 * @param userID
	 * @return
	 * @throws DataAccessException
	 */
	public static DataObject getSystemGeneratedViewInformation(Long userID) throws DataAccessException
	{
		SelectQueryImpl query = geDynamicResourceQueryForTechnician();
		
		
		Criteria criteria = new Criteria(Column.getColumn("ELATechnicianViewConfig", "USER_ID"), userID, 0);
		// There is no view name condition, so every system-generated view of the user is returned
		// along with its joined rows.
		criteria = criteria.and(new Criteria(Column.getColumn("ELATechnicianViewConfig", "IS_SYSTEMGENERATED"), Boolean.TRUE, 0));
		
		query.setCriteria(criteria);
		return PersistenceDBUtil.getPersistence().get(query);
	}
	
	
	public static DataObject getViewInformation(Long userID, String viewName) throws DataAccessException
	{
		SelectQueryImpl query = geDynamicResourceQueryForTechnician();
		
		Criteria criteria = new Criteria(Column.getColumn("ELATechnicianViewConfig", "USER_ID"), userID, 0);
		// The view is matched by its name for this user rather than by id.
		criteria = criteria.and(new Criteria(Column.getColumn("ELATechnicianViewConfig", "VIEW_NAME"), viewName, 0));
		
		query.setCriteria(criteria);
		return PersistenceDBUtil.getPersistence().get(query);
	}
	/**
	 * Returns the query to fetch the joined tables
	 * @return
	 */
	private static SelectQueryImpl geDynamicResourceQueryForTechnician()
	{
		
		// The config table is the base, so every join below hangs off a technician view row.
		SelectQueryImpl squeryImpl = new SelectQueryImpl(Table.getTable("ELATechnicianViewConfig"));
		squeryImpl.addJoin(new Join("ELATechnicianViewConfig", "ELAViewGroupMapping", new String[]{"VIEW_ID"},new String[]{"VIEW_ID"},1));
		squeryImpl.addJoin(new Join("ELATechnicianViewConfig", "ELAViewDeviceMapping", new String[]{"VIEW_ID"},new String[]{"VIEW_ID"},1));
		// HostGroup and HostGroupMapping chain off the group mapping (GROUP_ID to ID, then ID to
		// GROUPID), so members of each mapped host group come back too.
		squeryImpl.addJoin(new Join("ELAViewGroupMapping", "HostGroup", new String[]{"GROUP_ID"},new String[]{"ID"},1));
		squeryImpl.addJoin(new Join("HostGroup", "HostGroupMapping", new String[]{"ID"},new String[]{"GROUPID"},1));
		// All columns of all joined tables are selected so callers can read rows of any of these
		// tables from the returned DataObject.
		squeryImpl.addSelectColumn(Column.getColumn(null, "*"));
		return squeryImpl;
	}
	
	/**
	 * Returns the view id of the technician's view with the given name.
	 * 
	 * @param userID
	 * @param viewName
	 * @return
	 * @throws DataAccessException
	 */
	public static Long getNewModelViewID(Long userID, String viewName) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("ELATechnicianViewConfig", "USER_ID"), userID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ELATechnicianViewConfig", "VIEW_NAME"), viewName, 0));
		
		DataObject dobj = PersistenceDBUtil.getPersistence().get("ELATechnicianViewConfig", criteria);
		// If several views of the user share the name, the first VIEW_ID in the DataObject is
		// returned.
		return (Long) dobj.getFirstValue("ELATechnicianViewConfig", "VIEW_ID");
	}
	
	
	public static DataObject getTechnicianCustomAccessGroupMapping() throws DataAccessException
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELATechnicianViewConfig"));
		query.addJoin(new Join("ELATechnicianViewConfig", "ELAViewGroupMapping", new String[]{"VIEW_ID"},new String[]{"VIEW_ID"},1));
		query.addSelectColumn(Column.getColumn(null, "*"));
		
		// No user condition is set, so this spans every technician whose view is not full access,
		// with its group mappings.
		Criteria criteria = new Criteria(Column.getColumn("ELATechnicianViewConfig", "IS_FULLACCESS"), Boolean.FALSE, 0);
		query.setCriteria(criteria);
		return PersistenceDBUtil.getPersistence().get(query);
	}
	
	public static DataObject getTechnicianGroupMapping(Long userID, Long viewID) throws DataAccessException
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELATechnicianViewConfig"));
		query.addJoin(new Join("ELATechnicianViewConfig", "ELAViewGroupMapping", new String[]{"VIEW_ID"},new String[]{"VIEW_ID"},1));
		query.addSelectColumn(Column.getColumn(null, "*"));
		
		// Each argument is optional: userID and viewID each add a condition only when non-null,
		// and are combined with and when both are given.
		Criteria criteria = null;
		
		if(userID != null)
		{
			criteria = new Criteria(Column.getColumn("ELATechnicianViewConfig", "USER_ID"), userID, 0);
		}
		
		if(viewID != null)
		{
			if(criteria == null)
			{
				criteria = getViewIDCriteria(viewID);
			}
			else
			{
				criteria = criteria.and(getViewIDCriteria(viewID));
			}
		}
		query.setCriteria(criteria);
		
		return PersistenceDBUtil.getPersistence().get(query);
	}
	
	
	public static Iterator<?> getTechnicianSelectedViewGroupMapping(DataObject dobj, Long viewID) throws DataAccessException
	{
		// The join lets the criteria on config table columns select group mapping rows inside
		// dobj, so dobj must hold both tables, as the results of getTechnicianGroupMapping and the
		// shared join query do.
		Join join = new Join("ELATechnicianViewConfig", "ELAViewGroupMapping", new String[]{"VIEW_ID"},new String[]{"VIEW_ID"},1);
		return dobj.getRows("ELAViewGroupMapping", getViewIDCriteria(viewID), join);
	}
	
	public static Row getTechnicianSelectedViewConfigRow(DataObject dobj, Long viewID) throws DataAccessException
	{
		// Works on the already fetched dobj; no database call is made here.
		return dobj.getRow("ELATechnicianViewConfig", getViewIDCriteria(viewID));
	}
	
	/**
	 * Returns the viewID criteria based on the default view id
	 * @param viewID
	 * @return
	 */
	private static Criteria getViewIDCriteria(Long viewID)
	{
		// The default view is identified by the system-generated flag plus the name "All Devices"
		// rather than by a stored id.
		if(viewID == DEFAULT_VIEW_ID)
		{
			Criteria criteria = new Criteria(Column.getColumn("ELATechnicianViewConfig", "IS_SYSTEMGENERATED"), Boolean.TRUE, 0);
			return criteria.and(new Criteria(Column.getColumn("ELATechnicianViewConfig", "VIEW_NAME"),"All Devices", 0));
		}
		
		return new Criteria(Column.getColumn("ELATechnicianViewConfig", "VIEW_ID"),viewID, 0);
	}

    public static JSONObject getRoleIDsFromNames(JSONArray rolesJson)throws Exception
    {
        JSONObject roleDetails=new JSONObject();
        JSONArray roleIdArray=new JSONArray();
        Boolean isadmin=false;
        // All names are matched in one query; names with no role are simply absent, so the id
        // array can be shorter than the input.
        Criteria roleCriteria=new Criteria(Column.getColumn("ADSRoles","ROLE_NAME"),JSONUtil.getStringArray(rolesJson), 8);
        DataObject dataObject=CommonUtil.getPersistence().get("ADSRoles",roleCriteria);
        Iterator iterator=dataObject.getRows("ADSRoles");
        while(iterator.hasNext())
        {
            Row roleRow=(Row)iterator.next();
            Long roleId=(Long)roleRow.get("ROLE_ID");
            roleIdArray.put(roleId);
            // IS_ADMIN becomes true if any matched role is the administrator role from the parent
            // class, whatever its position.
            if(roleId.equals(getAdministratorRoleId()))
            {
                isadmin=true;
            }
        }
        // The result has two keys, ROLES_ARRAY and IS_ADMIN; when no role matches, these are an
        // empty array and false.
        roleDetails.put("ROLES_ARRAY",roleIdArray);
        roleDetails.put("IS_ADMIN",isadmin);
        return roleDetails;
    }
}
