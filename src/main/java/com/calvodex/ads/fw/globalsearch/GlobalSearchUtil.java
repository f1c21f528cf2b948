package com.calvodex.ads.fw.globalsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The actions (ADSActions) global search offers under each tab.
 */
public class GlobalSearchUtil {

    /**
     * The query of the actions; the caller adds the role joins and criteria.
     */
    public static SelectQuery globalSearchActionsQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
        query.addSelectColumn(Column.getColumn("ADSActions", "*"));
        return query;
    }

    /**
     * Adds to the list, for each tab action row, its child actions (PARENT_ACTION_ID) read into
     * the data object: {DISPLAYNAME (translated), NAME, TYPE "ACTION", URL, TAB}. The data object
     * holds only the actions of the user's roles.
     */
    public static void getGlobalSearchTabActions(Long userId, Iterator<?> tabActions, DataObject resourcesDO, JSONArray actionList,
            String tabName, ADSResourceBundle rb, UserDelegationObject delegationObject) throws Exception {
        while (tabActions.hasNext()) {
            Row tabAction = (Row) tabActions.next();
            Iterator<?> actions = resourcesDO.getRows("ADSActions",
                    new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), tabAction.get("ACTION_ID"), 0));
            while (actions.hasNext()) {
                Row action = (Row) actions.next();
                String displayName = (String) action.get("DISPLAY_NAME");
                JSONObject actionJson = new JSONObject();
                actionJson.put("DISPLAYNAME", displayName == null ? action.get("ACTION_NAME") : rb.getString(displayName));
                actionJson.put("NAME", action.get("ACTION_NAME"));
                actionJson.put("TYPE", "ACTION");
                actionJson.put("URL", action.get("ACTION_URL"));
                actionJson.put("TAB", tabName);
                actionList.put(actionJson);
            }
        }
    }
}
