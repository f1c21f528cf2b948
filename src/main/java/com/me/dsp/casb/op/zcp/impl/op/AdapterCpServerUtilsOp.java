package com.me.dsp.casb.op.zcp.impl.op;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayTson;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.fap.common.server.TemplateTableHandler;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Web gateway server utilities of the on-premise server: the gateway's status and logs are kept in
 * this server's own tables (DspWgServerConfig, DspWgServerLogs), and its report data in its own
 * audit table made from DspWgAuditData, with its meta tables. Loading it registers it with ImplSwitcher.
 */
public class AdapterCpServerUtilsOp implements AdapterCpServerUtilsBase {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    static {
        ImplSwitcher.subscribe(AdapterCpServerUtilsBase.class, new AdapterCpServerUtilsOp());
    }

    /** The status last stored for the gateway. */
    @Override
    public Long getAdsStatusCodeFromFw(WebGateway managedServer) {
        return managedServer.config().statusLong();
    }

    /** Stores the status worked out from the gateway's sync state. */
    @Override
    public void setStatusToDB(WebGateway managedServer) throws Exception {
        Long status = managedServer.syncStatus().calculateStatusCode();
        managedServer.updateGatewayServer("DspWgServerConfig", new String[]{"STATUS"}, new Object[]{String.valueOf(status)});
    }

    @Override
    public String getTechnicianTimeZone() {
        return TimeUtil.getTimeZoneStr();
    }

    @Override
    public String getTechnicianDateFormat() {
        return TimeUtil.getDateFormat();
    }

    /**
     * Callers pass the status code in logTime; the row is logged at the current time with the
     * code's message filled with the given values.
     */
    @Override
    public void updateWgServerLog(WebGateway managedServer, Long logTime, String... log) throws Exception {
        String message = CasbAdsStatusCodes.getMessage(logTime, log);
        Row row = new Row("DspWgServerLogs");
        row.set("LOGGED_TIME", System.currentTimeMillis());
        row.set("SOURCE_ID", managedServer.sourceID());
        row.set("ALIAS", managedServer.config().alias());
        row.set("STATUS_CODE", String.valueOf(logTime));
        row.set("STATUS", message != null ? message : String.valueOf(logTime));
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
    }

    /** Callers pass the start time, the end time, the gateway's source id and the table prefix. */
    @Override
    public ArrayList<String> getMetaTableList(Long zoid, long endTime, Long interval, String tableType) {
        return DataTableUtil.getDataTableList(zoid, endTime, interval, tableType);
    }

    /** The gateway's audit table, made from the template table DspWgAuditData. */
    @Override
    public void createReportsTable(Long zoid) throws Exception {
        String table = WebGateway.REPOSITORY_PREFIX + "_" + zoid;
        if (MetaDataUtil.getTableDefinitionByName(table) == null
                && !TemplateTableHandler.createTemplateTable(WebGateway.REPOSITORY_PREFIX, table, new WritableDataObject(), zoid)) {
            LOGGER.log(Level.INFO, "Casb - audit table {0} not created", table);
        }
    }

    /** Gateways are managed by this server alone; there is no other server to tell. */
    @Override
    public Boolean notifyGatewayServerAdditionToFW(GatewayTson gatewayTson, Long credId) throws Exception {
        return Boolean.TRUE;
    }

    @Override
    public Boolean notifyGatewayServerEnableOrDisableToFW(WebGateway managedServer, Long isEnabled) throws Exception {
        return Boolean.TRUE;
    }

    @Override
    public Boolean notifyGatewayServerDeletionToFW(WebGateway managedServer, Long isDeleted) throws Exception {
        return Boolean.TRUE;
    }
}
