/*
 * Lists the system-diagnostics dashboard tabs, each bound to a tab name that keys a row in
 * SystemDiagnosticsTabDetails. The constructor loads that row's ID, component name, height and
 * width once, when the enum class initialises, and the values are never reloaded. Static lookups
 * find a tab by name or by ID, and only the four TODAY tabs carry a tooltip key.
 */
package com.calvodex.ela.server.settings.systemdiagnostics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public enum SystemDiagnosticsTabs {
    DISK_USAGE_TODAY("DISK_USAGE"),
    DISK_USAGE_TREND("DU_TREND"),
    LOG_FLOW_TODAY("LOG_DETAILS"),
    LOG_FLOW_TREND("LF_TREND"),
    CPU_USAGE_TODAY("CPU_CURR"),
    CPU_USAGE_TREND("CPU_TREND"),
    RAM_USAGE_TODAY("MEM_CURR"),
    RAM_USAGE_TREND("MEM_TREND");

    String tabName;
    Long tabID;
    Long height;
    Long width;
    String componentName;

    SystemDiagnosticsTabs(String  tabName) {
        this.tabName = tabName;
        Criteria criteria;
        DataObject dataObject;
        Row tabRow;

        // If the query fails or finds no row, the stack trace is printed and the loaded fields
        // stay null; the constant is still created.
        try {
            criteria = new Criteria(Column.getColumn("SystemDiagnosticsTabDetails", "TAB_NAME"), tabName, QueryConstants.EQUAL);
            dataObject = PersistenceDBUtil.getPersistenceLite().get("SystemDiagnosticsTabDetails", criteria);
            tabRow = dataObject.getFirstRow("SystemDiagnosticsTabDetails");
            tabID = (Long) tabRow.get("TAB_ID");
            componentName = (String) tabRow.get("COMPONENT_NAME");
            height = (Long) tabRow.get("HEIGHT");
            width = (Long) tabRow.get("WIDTH");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Long getTabID() {
        return tabID;
    }

    public String getTabName() {
        return tabName;
    }

    public Long getTabHeight() {
        return height;
    }

    public Long getTabWidth() {
        return width;
    }

    public String getComponentName() {
        return componentName;
    }

    public static SystemDiagnosticsTabs getDiagnosticsTab(String tabName) {
        // Scans all eight constants; an unknown name ends in IllegalArgumentException, never null.
        for (SystemDiagnosticsTabs module : SystemDiagnosticsTabs.class.getEnumConstants()) {
            if (module.getTabName().equals(tabName)) {
                return module;
            }
        }
        throw new IllegalArgumentException("Invalid module name");
    }

    public static SystemDiagnosticsTabs getDiagnosticsTabFromTabID(Long tabID) {
        for (SystemDiagnosticsTabs module : SystemDiagnosticsTabs.class.getEnumConstants()) {
            // A tab whose row failed to load has a null ID, so reaching it here throws
            // NullPointerException instead of the IllegalArgumentException below.
            if (module.getTabID().equals(tabID)) {
                return module;
            }
        }
        throw new IllegalArgumentException("Invalid module name");
    }

    public String getTooltipTextForDiagnosticsWidget() {
        // The four TODAY tabs share one tooltip key; the TREND tabs fall through and get null.
        switch (this) {
            case DISK_USAGE_TODAY:
            case LOG_FLOW_TODAY:
            case CPU_USAGE_TODAY:
            case RAM_USAGE_TODAY:
                return "ads.dashboard.diagnostics.tooltip_text";
        }
        return null;
    }
}
