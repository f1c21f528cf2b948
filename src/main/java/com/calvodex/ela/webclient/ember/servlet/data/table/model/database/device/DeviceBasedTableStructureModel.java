/*
 * Builds the FILTER array of the device table's structure. It holds the binary STATUS and STATE
 * filters, a TYPE filter whose choices depend on the request's OS_TYPE, and a device group filter.
 * STATUS, STATE and TYPE are keys that DeviceBasedTableModel reads from its FILTER_ID object.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.device;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.structure.BaseTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.webclient.ember.common.util.DeviceTableFilterUtil;
import com.calvodex.ela.webclient.ember.common.util.TableFilterUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceBasedTableStructureModel extends BaseTableStructure {

    public void retrieveTableFilter(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode {
        try {
            JSONArray filters = new JSONArray();
            JSONUtil.putOpt(filters, TableFilterUtil.getBinaryFilter("STATUS", "ela.table.filter.enableddevices", "ela.table.filter.disableddevices"));
            JSONUtil.putOpt(filters, TableFilterUtil.getBinaryFilter("STATE", "ela.table.filter.activedevices", "ela.table.filter.inactivedevices"));
            // Only SYSLOG and OTHERS add a TYPE filter, each with its own device criteria. Any
            // other or missing OS_TYPE adds none.
            if("SYSLOG".equals(identifier.getRequest().optString("OS_TYPE", null))) {
                JSONUtil.putOpt(filters, TableFilterUtil.getStringFilter("TYPE", "TYPE", "HostDetails", "TYPE", DeviceUtil.getSyslogCriteria()));
            } else if("OTHERS".equals(identifier.getRequest().optString("OS_TYPE", null))) {
                JSONUtil.putOpt(filters, TableFilterUtil.getStringFilter("TYPE", "TYPE", "HostDetails", "TYPE", DeviceUtil.getOtherDevicesCriteria()));
            }
            JSONUtil.putOpt(filters, DeviceTableFilterUtil.getDeviceGroupFilter(identifier));
            structure.put("FILTER", filters);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

}
