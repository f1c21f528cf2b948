/*
 * Report view that adds extra entries to the query map built by its base class: a list of audit
 * tables when not running under ZCP, a fixed criteria fragment for certain view names, and an
 * isZLog flag for dashboard graph reports under ZCP. The table list depends on the optional source
 * ID set on the view.
 */
package com.calvodex.dsp.casb.component.dashboard;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.framework.dashboard.CasbFWDashboardReport;
import com.calvodex.dsp.casb.framework.dashboard.CasbFWDashboardReportView;
import com.calvodex.dsp.casb.utils.CasbZCrunchUtil;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CasbDashboardReportView extends CasbFWDashboardReportView {

    /**
     * Keyed by view name; views 7 to 9 share the unauthorized and unbanned fragment, views 10 and
     * 11 share the banned fragment.
     */
    private static HashMap<String, String> reportViewCriterias;

    static {
        reportViewCriterias = new HashMap<>();
        String criteria = "IS_AUTHORIZED = 0 AND IS_BANNED = 0 ";
        reportViewCriterias.put("casb_401_7", criteria);
        reportViewCriterias.put("casb_401_8", criteria);
        reportViewCriterias.put("casb_401_9", criteria);
        criteria = "IS_BANNED = 1 ";
        reportViewCriterias.put("casb_401_10", criteria);
        reportViewCriterias.put("casb_401_11", criteria);
    }

    public CasbDashboardReportView(Row reportViewRow, CasbFWDashboardReport report) throws Exception {
        super(reportViewRow, report);
    }

    @Override
    protected HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParams) throws Exception {
        // Outside ZCP the base map must hold "${TIME_GENERATED}" with FROM and TO values, because
        // setTableList reads them.
        HashMap<String, Object> customQueryHashMap = super.constructCriteriaFromJSON(inputParams);
        if (!ZcpUtils.isZcp()) {
            setTableList(customQueryHashMap);
        }
        // Views without an entry get no "${reportViewCriteria}" placeholder at all.
        String reportViewCriteria = reportViewCriterias.get(getViewName());
        if(reportViewCriteria != null){
            customQueryHashMap.put("${reportViewCriteria}", reportViewCriteria);
        }
        if(CasbZCrunchUtil.isDashGraph(report().reportID()) && ZcpUtils.isZcp()){
            customQueryHashMap.put("isZLog", Boolean.TRUE);
        }
        return customQueryHashMap;
    }

    /**
     * Null by default, which selects all gateways; set it before the criteria are built to
     * restrict the table list.
     */
    Long sourceID = null;

    public void setSourceID(Long sourceID) throws Exception {
        this.sourceID = sourceID;
    }

    public Long sourceID() {
        return this.sourceID;
    }

    private void setTableList(HashMap<String, Object> customQueryHashMap) throws Exception {
        String tablePrefix = "DspWgAuditData";
        List<String> tableNames = new ArrayList<>();
        HashMap timePeriodMap = ((HashMap) customQueryHashMap.get("${TIME_GENERATED}"));
        // Parsed through toString, so FROM and TO may be stored as numbers or strings.
        Long from = Long.parseLong(timePeriodMap.get("FROM").toString());
        Long to = Long.parseLong(timePeriodMap.get("TO").toString());
        List<WebGateway> gatewayList = WebGatewayManager.getConfiguredServersList();
        if (gatewayList.isEmpty()) {
            // With no configured gateways the list falls back to the bare table prefix.
            tableNames.add("DspWgAuditData");
        } else {
            for (WebGateway gateway : gatewayList) {
                // a null or zero source ID selects every gateway
                if (sourceID == null || sourceID == 0 || sourceID.longValue() == gateway.sourceID().longValue()) {
                    // Table lists from each matching gateway are concatenated for the FROM–TO
                    // range; with gateways 1 and 3 and source ID 3, only gateway 3's tables are
                    // added, and an unmatched ID leaves the list empty.
                    tableNames.addAll(((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).getMetaTableList(from, to, gateway.config().sourceID(), tablePrefix));
                }
            }
        }
        // Stored under "TABLE_LIST", replacing any earlier value.
        customQueryHashMap.put("TABLE_LIST", tableNames);
    }
}
