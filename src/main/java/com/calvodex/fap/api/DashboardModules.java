/*
 * Enum of dashboard modules. When the enum loads, each constant resolves its module ID and unique
 * name through three chained lookups: ADSLayoutModules by NAME gives MODULE_ID, UVHValues by
 * GENVALUES and TABLE_NAME gives PATTERN, and ADSKeyMapper by CRITERIA_VALUE gives UNIQUE_NAME.
 * The static helpers translate between request module keys (unique names) and module names, and
 * are used by getEquivalentModuleNames to filter allowed keys.
 */
package com.calvodex.fap.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public enum DashboardModules {

    GRAPH("graph");


    String moduleName;
    Long moduleId;
    String uniqueName;

    public String getModuleName() {
        return moduleName;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * Runs once per constant when the enum class is initialized. Any exception in the lookups is
     * printed, and the fields not yet set stay null; for example, a missing ADSLayoutModules row
     * leaves both moduleId and uniqueName null.
     */
    private DashboardModules(String moduleName) {
        try{
            this.moduleName = moduleName;

            Criteria criteria = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), moduleName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutModules", criteria);
            Row moduleRow = dataObject.getFirstRow("ADSLayoutModules");
            moduleId = (Long) moduleRow.get("MODULE_ID");

            criteria = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), moduleId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "ADSLayoutModules", 0));
            dataObject = CommonUtil.getPersistence().get("UVHValues", criteria);
            Row uvhRow = dataObject.getFirstRow("UVHValues");
            String uvhPattern = (String) uvhRow.get("PATTERN");

            criteria = new Criteria(Column.getColumn("ADSKeyMapper", "CRITERIA_VALUE"), uvhPattern, 0);
            dataObject = CommonUtil.getPersistence().get("ADSKeyMapper", criteria);

            // With no ADSKeyMapper row, uniqueName stays null, and getModuleNameForModuleKey can
            // then never return this module.
            if(!dataObject.isEmpty()){
                Row uniqueNameRow = dataObject.getFirstRow("ADSKeyMapper");
                String uniqueName = (String) uniqueNameRow.get("UNIQUE_NAME");
                this.uniqueName = uniqueName;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that skips constants whose uniqueName is null; returns null when no constant
     * matches the key.
     */
    public static String getModuleNameForModuleKey(String moduleKey) {
        DashboardModules[] moduleNameArray = DashboardModules.class.getEnumConstants();
        for (DashboardModules module : moduleNameArray) {
            if (module.uniqueName != null && module.uniqueName.equals(moduleKey)) {
                return module.getModuleName();
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the module name; the result is null for an unknown name, or
     * for a module whose unique name was never resolved.
     */
    public static String getUniqueNameForModule(String moduleName){
        DashboardModules[] moduleNameArray = DashboardModules.class.getEnumConstants();
        for (DashboardModules module : moduleNameArray) {
            if (module.moduleName.equals(moduleName)) {
                return module.getUniqueName();
            }
        }
        return null;
    }

    /**
     * Keys with no matching module are dropped. An exception stops the loop but keeps the names
     * collected so far; for example, [GRAPH's unique name, "x"] gives ["graph"].
     */
    public static List<String> getEquivalentModuleNames(JSONArray allowedModuleKeys) {
        List<String> allowedModules = new ArrayList<>();
        try {
            for(int x = 0; x < allowedModuleKeys.length(); x++){
                String moduleName = getModuleNameForModuleKey(allowedModuleKeys.getString(x));
                if(moduleName != null){
                    allowedModules.add(moduleName);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return allowedModules;
    }
}
