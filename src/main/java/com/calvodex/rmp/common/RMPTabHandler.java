/*
 * Builds the tab list for a session's navigation as JSON. It queries ADSTabs in ascending
 * TAB_ORDER and narrows the rows to tabs mapped to the session's role ids, unless the session is
 * marked as having all domains delegated. Each tab's id, name, display name and URL go into
 * mainTabs, and an empty subTabs entry is added under its name.
 */
package com.calvodex.rmp.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMPTabHandler {

    /**
     * mainTabs: the ADSTabs rows in TAB_ORDER, limited to those granted to the session's roles
     * (ADSRoleVsTabs) unless all domains are delegated to the user; subTabs: for each tab name,
     * its sub-tabs (none are configured).
     */
    public static JSONObject getMainTabs(HttpSession session) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTabs"));
        query.addSelectColumn(Column.getColumn("ADSTabs", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("ADSTabs", "TAB_ORDER"), true));
        Object allDelegated = session.getAttribute("allDomainsDelegated");
        // An absent or non-Boolean attribute counts as not delegated, so the role filter applies.
        if (!Boolean.TRUE.equals(allDelegated)) {
            List<Long> roles = (List<Long>) session.getAttribute("userRoles");
            // A session without userRoles gets an empty id array for the IN criteria rather than a
            // null.
            Long[] roleIds = roles == null ? new Long[0] : roles.toArray(new Long[roles.size()]);
            query.addJoin(new Join("ADSTabs", "ADSRoleVsTabs", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("ADSRoleVsTabs", "ROLE_ID"), roleIds, QueryConstants.IN));
        }
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        JSONArray mainTabs = new JSONArray();
        JSONObject subTabs = new JSONObject();
        for (Iterator<?> rows = dataObject.getRows("ADSTabs"); rows.hasNext();) {
            Row row = (Row) rows.next();
            JSONObject tab = new JSONObject();
            tab.put("TAB_ID", row.get("TAB_ID"));
            tab.put("TAB_NAME", row.get("TAB_NAME"));
            // putOpt leaves out a key whose value is null, so tabs without a display name or URL
            // have no such field.
            tab.putOpt("DISPLAY_NAME", row.get("DISPLAY_NAME"));
            tab.putOpt("URL", row.get("URL"));
            mainTabs.put(tab);
            // Keyed by String.valueOf, so a null name becomes the key "null".
            subTabs.put(String.valueOf(row.get("TAB_NAME")), new JSONArray());
        }
        return new JSONObject().put("mainTabs", mainTabs).put("subTabs", subTabs);
    }
}
