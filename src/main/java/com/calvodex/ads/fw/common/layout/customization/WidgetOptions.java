/*
 * Builds the list of widgets a dashboard can offer. One query joins each component of
 * ADSModuleVsComponent to its module in ADSLayoutModules under the caller's criteria. Each
 * component row becomes a JSON entry keyed by its id, with the display name translated through the
 * bundle when one is given, and the whole map is wrapped under LHS_COMPONENTS.
 */
package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The widgets (module components) that can be added to a dashboard.
 */
public class WidgetOptions {

    /**
     * {"LHS_COMPONENTS": {"&lt;COMPONENT_ID&gt;": {COMPONENT_ID, COMP_NAME, COMPONENT_DISPLAY_NAME
     * (translated), MODULE_ID, MODULE_NAME, IS_GRAPH}}} for the components of the modules the
     * criteria (on ADSLayoutModules) selects.
     */
    public static JSONObject getWidgetsBasedOnCriteria(Criteria criteria, ADSResourceBundle rb) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSModuleVsComponent"));
        // The inner join drops components that have no matching ADSLayoutModules row, which is
        // what lets the caller's criteria filter on module columns.
        query.addJoin(new Join("ADSModuleVsComponent", "ADSLayoutModules", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "*"));
        query.addSelectColumn(Column.getColumn("ADSLayoutModules", "*"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), true));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        JSONObject components = new JSONObject();
        Iterator<?> rows = dataObject.getRows("ADSModuleVsComponent");
        while (rows.hasNext()) {
            Row componentRow = (Row) rows.next();
            // The module row may come back null, and the MODULE_NAME and IS_GRAPH lines below
            // allow for that.
            Row moduleRow = dataObject.getRow("ADSLayoutModules", componentRow);
            String displayName = (String) componentRow.get("COMPONENT_DISPLAY_NAME");
            JSONObject component = new JSONObject();
            component.put("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
            // String.valueOf turns a null component name into the text "null" rather than leaving
            // the key out.
            component.put("COMP_NAME", String.valueOf(componentRow.get("COMPONENT_NAME")));
            // The name stays untranslated when either it or the bundle is null; org.json drops a
            // key put with null, so a null display name leaves COMPONENT_DISPLAY_NAME out.
            component.put("COMPONENT_DISPLAY_NAME", displayName != null && rb != null ? rb.getString(displayName) : displayName);
            component.put("MODULE_ID", componentRow.get("MODULE_ID"));
            component.put("MODULE_NAME", moduleRow == null ? null : moduleRow.get("NAME"));
            // Only a module row whose IS_GRAPH is exactly Boolean.TRUE gives true; a missing row
            // or a null flag gives false.
            component.put("IS_GRAPH", moduleRow != null && Boolean.TRUE.equals(moduleRow.get("IS_GRAPH")));
            // Ids become string keys, so a repeated COMPONENT_ID replaces the earlier entry.
            components.put(String.valueOf(componentRow.get("COMPONENT_ID")), component);
        }
        return new JSONObject().put("LHS_COMPONENTS", components);
    }
}
