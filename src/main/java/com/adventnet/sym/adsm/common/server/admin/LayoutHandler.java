/*
 * Reads the self-update layouts and the policy-to-layout mapping through the persistence layer.
 * getLayouts loads every layout row into a map, getLayoutID resolves one policy's layout through
 * SULayoutHandler, and updatePSULayout inserts or rewrites that policy's single mapping row.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Self-update layouts and the layout each policy uses (SULayout, PolicySULayout).
 */
public class LayoutHandler {

    /** Every layout by id, as LAYOUT_ID and LAYOUT_NAME. */
    public static HashMap getLayouts() throws Exception {
        HashMap layouts = new HashMap();
        // A null criteria fetches every row of the layout table.
        DataObject dobj = CommonUtil.getPersistence().get(SULayoutHandler.SU_LAYOUT_TABLE, (Criteria) null);
        for (Iterator it = dobj.getRows(SULayoutHandler.SU_LAYOUT_TABLE); it.hasNext();) {
            Row r = (Row) it.next();
            JSONObject layout = new JSONObject();
            layout.put("LAYOUT_ID", r.get("LAYOUT_ID"));
            layout.put("LAYOUT_NAME", r.get(SULayoutHandler.LAYOUT_NAME));
            // The map key is the LAYOUT_ID object exactly as read from the row, so lookups must
            // use the same type.
            layouts.put(r.get("LAYOUT_ID"), layout);
        }
        return layouts;
    }

    /** The policy's layout, 0 when it has none. */
    public static Long getLayoutID(Long policyId) {
        Long id = SULayoutHandler.getLayoutID(policyId);
        // Callers never get null back.
        return id == null ? Long.valueOf(0L) : id;
    }

    /** Assigns the layout to the policy. */
    public static void updatePSULayout(Long policyId, Long layoutId) throws Exception {
        String table = SULayoutHandler.POLICY_SU_LAYOUT_TABLE;
        DataObject dobj = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "POLICY_ID"), policyId, QueryConstants.EQUAL));
        // Only the first matching row is used, so a policy is assumed to hold at most one mapping.
        Row r = dobj.isEmpty() ? null : dobj.getFirstRow(table);
        // With no mapping yet, a new row is added to the same data object so that the single
        // update call inserts it. Otherwise the existing row is changed in place.
        if (r == null) {
            r = new Row(table);
            r.set("POLICY_ID", policyId);
            r.set("LAYOUT_ID", layoutId);
            dobj.addRow(r);
        } else {
            r.set("LAYOUT_ID", layoutId);
            dobj.updateRow(r);
        }
        // This one call writes the row, whether it was added or modified.
        CommonUtil.getPersistence().update(dobj);
    }
}
