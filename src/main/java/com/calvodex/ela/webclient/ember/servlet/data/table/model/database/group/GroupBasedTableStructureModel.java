/*
 * Declares the filters offered for the group-based device tables: a sub-type filter, a
 * device-group filter built for the given table identifier, and a string filter on
 * HostDetails.TYPE. All three are stored together under the FILTER key of the structure.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.group;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.structure.BaseTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.webclient.ember.common.util.DeviceTableFilterUtil;
import com.calvodex.ela.webclient.ember.common.util.TableFilterUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupBasedTableStructureModel extends BaseTableStructure {

    public void retrieveTableFilter(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode {
        try {
            JSONArray filters = new JSONArray();
            JSONUtil.putOpt(filters, DeviceTableFilterUtil.getSubTypeFilter());
            JSONUtil.putOpt(filters, DeviceTableFilterUtil.getDeviceGroupFilter(identifier));
            JSONUtil.putOpt(filters, TableFilterUtil.getStringFilter("TYPE", "TYPE", "HostDetails", "TYPE", null));
            // put runs only after all three filters are built. A failure in any helper therefore
            // leaves structure without FILTER, and the exception is only printed.
            structure.put("FILTER", filters);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
