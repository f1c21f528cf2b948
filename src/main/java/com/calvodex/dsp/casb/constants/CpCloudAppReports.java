/*
 * Describes three cloud-app report views and turns them into JSON for a dropdown. Each constant
 * carries a numeric id, a crunch-by value, two i18n keys, a report name and two filter-visibility
 * flags. toJson resolves both i18n keys through the I18N instance at call time. getDropdownArray
 * emits one object per constant, in declaration order.
 */
package com.calvodex.dsp.casb.constants;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public enum CpCloudAppReports {
    cloudApp(1, 1, "dsp.webgateway.cloudapp.cloudapp", "casb_1002", false, true,"dsp.webgateway.cloudapp.cloudapp_discovery"),
    actor(2, 2, "dsp.webgateway.cloudapp.Actor", "casb_1001", false, false,"dsp.webgateway.cloudapp.actor_summary"),
    domain(3, 1, "dsp.webgateway.cloudapp.Domain", "casb_1000", true, true,"dsp.webgateway.cloudapp.domain_summary");

    final int id;
    final int crunchByTypeValue;
    final String crunchByTypeName;
    final String reportName;
    final Boolean statusFilterVisible;
    final Boolean categoryFilterVisible;
    final String pageHeader;
    /**
     * Set once per constant when the enum initialises, so every toJson call on that constant
     * reuses the same I18N instance.
     */
    AdapterI18NBase rb = I18NUtils.getInstance();

    CpCloudAppReports(int id, int crunchByTypeValue, String crunchByTypeName,String reportName, Boolean statusFilterVisible, Boolean categoryFilterVisible,String pageHeader) {
        this.id = id;
        this.crunchByTypeValue =crunchByTypeValue;
        this.crunchByTypeName = crunchByTypeName;
        this.reportName = reportName;
        this.statusFilterVisible = statusFilterVisible;
        this.categoryFilterVisible = categoryFilterVisible;
        this.pageHeader = pageHeader;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("crunchByTypeValue", crunchByTypeValue);
        // Only the two i18n keys are translated; reportName and the boolean flags are copied
        // through unchanged.
        obj.put("OBJECT_NAME", rb.getString(crunchByTypeName));
        obj.put("reportName", reportName);
        obj.put("statusFilterVisible", statusFilterVisible);
        obj.put("categoryFilterVisible", categoryFilterVisible);
        obj.put("pageHeader", rb.getString(pageHeader));
        return obj;
    }

    public static JSONArray getDropdownArray(){
        JSONArray dropDownArray = new JSONArray();
        for (CpCloudAppReports report : CpCloudAppReports.values()) {
            dropDownArray.put(report.toJson());
        }
        return dropDownArray;
    }
}
