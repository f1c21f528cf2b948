package com.calvodex.ela.server.common.delegation.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.common.delegation.info.ELARoleInfoUtil;
import com.calvodex.itsf.common.delegation.config.DynamicResourceDetails;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.Iterator;
import java.util.List;

/**
 * ELA specific Dynamic resource related methods
 */
@SuppressWarnings("rawtypes")
public class ELADynamicResourceHandler {

	/**
	 * Constructs the required rows for view resource details in the configuration table. 
	 * @param dobj
	 * @param viewConfig
	 * @param userID
	 * @throws DataAccessException
	 */
	public static void includeViewConfigurations(DataObject dobj, DynamicResourceDetails viewConfig, Object userID) throws DataAccessException {
		// One config row per view. Every mapping row below copies its VIEW_ID, so each group is
		// tied to this view.
		Row row = new Row("ELATechnicianViewConfig");
		row.set("USER_ID", userID);
		row.set("VIEW_NAME", viewConfig.getViewName());
		row.set("VIEW_DESCRIPTION" , viewConfig.getViewDescription());
		row.set("IS_EDITABLE", viewConfig.isEditable());
		row.set("IS_SYSTEMGENERATED", viewConfig.isSystemGenerated());
		row.set("IS_DEFAULT", viewConfig.isDefault());
		row.set("IS_FULLACCESS", viewConfig.isFullAccess());
		row.set("CREATION_TIME", System.currentTimeMillis());
		row.set("MODIFIED_TIME", System.currentTimeMillis());
		dobj.addRow(row);
		// A null group list gives a view with no group mappings.
		if(viewConfig.getGroupIds()!=null) {
			for(Long groupId : viewConfig.getGroupIds()) {
				Row viewMapping = new Row("ELAViewGroupMapping");
				viewMapping.set("VIEW_ID", row.get("VIEW_ID"));
				viewMapping.set("GROUP_ID",groupId);
				dobj.addRow(viewMapping);
			}
		}
	}
	
	/**
	 * Create new view configuration for the user
	 * @param viewConfig
	 * @param userID
	 * @throws DataAccessException
	 */
	public static void createNewViewConfiguration(DynamicResourceDetails viewConfig, Object userID) throws DataAccessException {
		DataObject dobj = PersistenceDBUtil.getPersistence().constructDataObject();
		includeViewConfigurations(dobj, viewConfig, userID);
		PersistenceDBUtil.getPersistence().add(dobj);
	}
	
	/**
	 * Handles the updation, addition or deletion of groups to associate with the user view.
	 * @param viewConfig
	 * @param userID
	 * @throws DataAccessException
	 */
	public static void handleViewUpdate(DynamicResourceDetails viewConfig, Long userID) throws DataAccessException {
		// Without both a group list and a view name, nothing is stored and only the user cache is
		// cleared.
		if(viewConfig.getGroupIds() != null && viewConfig.getViewName() != null) {
			DataObject dobj = ELARoleInfoUtil.getViewInformation(userID, viewConfig.getViewName());
			List<Long> groupIds = viewConfig.getGroupIds();
			if(dobj.containsTable("ELATechnicianViewConfig")) {
				Row viewConfigRow = dobj.getRow("ELATechnicianViewConfig");
				viewConfigRow.set("MODIFIED_TIME", System.currentTimeMillis());
				dobj.updateRow(viewConfigRow);
				Long viewID = (Long)viewConfigRow.get("VIEW_ID");
				// Existing mappings are kept if requested and dropped otherwise. Kept ids are
				// taken out of groupIds, so only new ids remain for the insert loop. Example:
				// stored {1,2}, requested [2,3] drops 1, keeps 2 and adds 3. This changes the list
				// held by viewConfig.
				Iterator<?> itr = dobj.getRows("ELAViewGroupMapping");
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					Long groupID = (Long)row.get("GROUP_ID");
					if(groupIds.contains(groupID)) {
						// groupID is a Long, so this is remove(Object) and removes by value, not
						// by index.
						groupIds.remove(groupID);
					}else {
						itr.remove();
					}
				}
				for(Long id : groupIds) {
					Row row = new Row("ELAViewGroupMapping");
					row.set("VIEW_ID",viewID);
					row.set("GROUP_ID", id);
					dobj.addRow(row);
				}
			}
			PersistenceDBUtil.getPersistence().update(dobj);
		}
		// Runs on every call, including when nothing was updated.
		UserAccessResource.removeUserCache(userID);
	}
	
	/**
	 * Invoked to delete the required view name for the user.
	 * @param userId
	 * @param viewName
	 */
	public static void deleteView(Long userId, String viewName) {
		Criteria criteria = new Criteria(Column.getColumn("ELATechnicianViewConfig", "USER_ID"),userId, QueryConstants.EQUAL);
		criteria=criteria.and(new Criteria(Column.getColumn("ELATechnicianViewConfig", "VIEW_NAME"), viewName, QueryConstants.EQUAL));
		DBUtil.deleteExistingRows("ELATechnicianViewConfig", criteria);
	}
	
	/**
	 * The method used for associating groups to, or removing groups from, the resource associated with the user.
	 * @param dobj
	 * @param newID
	 * @param removedID
	 * @return
	 * @throws DataAccessException
	 */
	public static DataObject handleAddorDeleteGroupID(DataObject dobj,Long[] newID, Long[] removedID) throws DataAccessException {
		if(newID != null && newID.length > 0) {
			// The selected view row is touched only when groups are added.
			Row viewConfig = ELARoleInfoUtil.getTechnicianSelectedViewConfigRow(dobj,ELARoleInfoUtil.DEFAULT_VIEW_ID);
			viewConfig.set("MODIFIED_TIME", System.currentTimeMillis());
			dobj.updateRow(viewConfig);
			Long viewID = (Long)viewConfig.get("VIEW_ID");
			for(Long id : newID) {
				Row row = new Row("ELAViewGroupMapping");
				row.set("VIEW_ID",viewID);
				row.set("GROUP_ID", id);
				dobj.addRow(row);
			}
		}	
		if(removedID !=null && removedID.length >0) {
			// Matches GROUP_ID on every mapping row in dobj, whatever its VIEW_ID.
			Criteria criteria = new Criteria(Column.getColumn("ELAViewGroupMapping", "GROUP_ID"),removedID,QueryConstants.IN);
			Iterator<?> itr = dobj.getRows("ELAViewGroupMapping", criteria);
			while(itr.hasNext()) {
				dobj.deleteRow((Row)itr.next());
			}
		}
		return PersistenceDBUtil.getPersistence().update(dobj);
	}
	
	/**
	 * Invoked to change the dynamic resource to accommodate the allowed groups 
	 * @param dobj
	 * @param newID
	 * @return
	 * @throws DataAccessException
	 */
	public static DataObject changeDynamicResourceToOperatorAccess(DataObject dobj,Long newID[]) throws DataAccessException {
		Row viewConfig = ELARoleInfoUtil.getTechnicianSelectedViewConfigRow(dobj,ELARoleInfoUtil.DEFAULT_VIEW_ID);
		viewConfig.set("MODIFIED_TIME", System.currentTimeMillis());
		viewConfig.set("IS_FULLACCESS", false);
		// New mappings take the VIEW_ID of the first config row in dobj.
		Long defaultViewID  = (Long)dobj.getFirstValue("ELATechnicianViewConfig", "VIEW_ID");
		for(Long id : newID) {
			Row row = new Row("ELAViewGroupMapping");
			row.set("VIEW_ID",defaultViewID);
			row.set("GROUP_ID", id);
			dobj.addRow(row);
		}
		dobj.updateRow(viewConfig);
		// Runs after the inserts, so the new mappings stay and only groups outside newID are
		// deleted. Example: stored {4}, newID [1,2] leaves {1,2}.
		Criteria criteria = new Criteria(Column.getColumn("ELAViewGroupMapping", "GROUP_ID"),newID,QueryConstants.NOT_IN);
		Iterator<?> itr = dobj.getRows("ELAViewGroupMapping", criteria);
		while(itr.hasNext()) {
			dobj.deleteRow((Row)itr.next());
		}
		return PersistenceDBUtil.getPersistence().update(dobj);
	}
	
	/**
	 * Invoked to change the user's dynamic resource from operator to admin access
	 * @param userID
	 * @throws DataAccessException
	 */
	public static void changeDynamicResourceToAdminAccess(Long userID) throws DataAccessException{
		DataObject dobj = ELARoleInfoUtil.getSystemGeneratedViewInformation(userID);
		if(dobj.containsTable("ELATechnicianViewConfig")) {
			Row row = dobj.getRow("ELATechnicianViewConfig");
			row.set("IS_FULLACCESS", true);
			row.set("MODIFIED_TIME", System.currentTimeMillis());
			dobj.updateRow(row);
			// Full access needs no group list, so every mapping row in dobj is deleted.
			dobj.deleteRows("ELAViewGroupMapping", (Criteria) null);
		}
		// The update is issued even when dobj has no view config table.
		PersistenceDBUtil.getPersistence().update(dobj);
	}
	
}
