package com.calvodex.wsmfw.apf.acf.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class APFActionsUtil {

	/**
	 * Finds the entity-action row of one app for an entity name and an action name, both matched
	 * without case. APFEntity links to APFAppVsEntity, then APFEntityActions and APFActions. Only
	 * the first match is returned, or null.
	 */
	public static Row getAppEntityActionRow(Long appId, String entityName, String actionName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, 0, false));
		criteria = criteria.and(new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), actionName, 0, false));
		SelectQuery query = DBUtil.getJoinQuery("APFEntity", "APFAppVsEntity", "ENTITY_ID", "ENTITY_ID", 2, criteria);
		query.addJoin(new Join("APFAppVsEntity", "APFEntityActions", new String[] { "APP_ENTITY_ID" }, new String[] { "APP_ENTITY_ID" }, 2));
		query.addJoin(new Join("APFEntityActions", "APFActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2));
		query.addSelectColumn(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"));
		query.addSelectColumn(Column.getColumn("APFEntityActions", "APP_ENTITY_ID"));
		query.addSelectColumn(Column.getColumn("APFEntityActions", "ACTION_EXECUTION_ID"));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		return dataObject.getFirstRow("APFEntityActions");
	}
}
