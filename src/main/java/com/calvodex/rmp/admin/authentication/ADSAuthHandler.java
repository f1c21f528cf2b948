/*
 * Loads the actions the given roles may perform by joining the action table to the role-to-action
 * mapping and filtering on role id.
 */
package com.calvodex.rmp.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;

public class ADSAuthHandler {

    /**
     * The ADSActions rows granted to any of the roles (ADSRoleVsActions).
     */
    public static DataObject getAuthorizedActionsDO(List<Long> roleIds) throws Exception {
        // Only ADSActions columns are selected, so the result holds action rows; the join serves
        // just the role filter.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
        query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSActions", "*"));
        // A null list becomes an empty array so the IN criteria can still be built instead of
        // failing on toArray.
        Long[] roles = roleIds == null ? new Long[0] : roleIds.toArray(new Long[roleIds.size()]);
        query.setCriteria(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roles, QueryConstants.IN));
        return CommonUtil.getPersistence().get(query);
    }
}
