/*
 * Finds the entity-action row for an app, an entity name and an action name. It joins apps to
 * entities, entities to actions and actions to their definitions, and returns the link row that
 * carries its execution ID.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class IDMAccessManagementActionsUtil {
	
	/**
	 * The query selects APP_ENTITY_ACTION_ID, APP_ENTITY_ID and ACTION_EXECUTION_ID from
	 * APPFwEntityActions, and only the first matching row is returned. Entity and action names are
	 * matched against the given strings, and the app is matched by APP_ID.
	 */
	public static Row getAppEntityActionRow(Long appId, String entityName, String actionName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("APPFwAppVsEntity", "APP_ID"), (appId), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("APPFwAppEntities", "ENTITY_NAME"), (entityName), 0,false));
		criteria = criteria.and(new Criteria(Column.getColumn("APPFwActions", "ACTION_NAME"), (actionName), 0,false));
		SelectQuery appEntityActionQuery = DBUtil.getJoinQuery("APPFwAppEntities", "APPFwAppVsEntity","ENTITY_ID", "ENTITY_ID", 2, criteria);
		appEntityActionQuery.addJoin(new Join("APPFwAppVsEntity", "APPFwEntityActions", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, 2));
		appEntityActionQuery.addJoin(new Join("APPFwEntityActions", "APPFwActions", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2));
		appEntityActionQuery.addSelectColumn(Column.getColumn("APPFwEntityActions", "APP_ENTITY_ACTION_ID"));
		appEntityActionQuery.addSelectColumn(Column.getColumn("APPFwEntityActions", "APP_ENTITY_ID"));
		appEntityActionQuery.addSelectColumn(Column.getColumn("APPFwEntityActions", "ACTION_EXECUTION_ID"));
		DataObject appEntityActionDO = CommonUtil.getPersistence().get(appEntityActionQuery);
		return appEntityActionDO.getFirstRow("APPFwEntityActions");
	}
}
