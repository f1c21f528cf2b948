/*
 * Wraps one DspPolicyCategory row and exposes its columns, localizing the display name through
 * I18NUtils. An instance comes either from a query on UNIQUE_ID or from a row the caller already
 * holds. The source types a category applies to are read from DspPolicyCategoryToSourceTypeMapping
 * on first use and then cached for the life of the object. The nested enum maps each source type
 * id to a message key and an icon class, and builds the icon list and tooltip JSON that getAsJson
 * attaches for the UI.
 */
package com.calvodex.dsp.framework.policy.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspPolicyCategory {

    /**
     * Backing row for every getter, so it must hold the DspPolicyCategory columns read below.
     */
    private Row                    policyCategoryRow;
    /**
     * Maps source type id to localized display name. Null means not loaded yet; an empty map means
     * loaded with no mappings.
     */
    private HashMap<Long, String> appliedSourceTypes;


    /**
     * Each constant pairs a source type id with a message key for its label and a CSS icon class.
     */
    public static enum DSPPolicySourceTypes {
        DOMAIN(DspSourceConstants.SourceType.DOMAIN, "fap.common.text.domain_name", "icn-domain1"),
        WORKGROUPS(DspSourceConstants.SourceType.WORKGROUP, "fap.common.text.workgroup", "icn-workgroup"),
        CP_GATEWAY_SERVER(DspSourceConstants.SourceType.CP_GATEWAY_SERVER, "dsp.webgateway.gateway_server", "icn-cloud-lock"),
        WORKGROUP_WORKSTATION(DspSourceConstants.SourceType.WORKGROUP_WORKSTATION, "fap.common.workgroup_workstations", "icn-workgroup");

        /**
         * Package-visible so the outer class can read it; getById matches on it with equals.
         */
        Long sourceTypeId;
        private String displayName;
        private String iconClassName;

        private DSPPolicySourceTypes(Long sourceTypeId, String displayName, String iconClassName) {
            this.sourceTypeId = sourceTypeId;
            this.displayName = displayName;
            this.iconClassName = iconClassName;
        }

        public String getDisplayName() {
            // The stored value is a message key, so the label is resolved on each call in the
            // current locale.
            return I18NUtils.getInstance().getString(this.displayName);
        }

        public String getIconClassName() {
            return this.iconClassName;
        }

        /**
         * Scans the constants in order; an id with no matching constant, or a null id, gives null.
         */
        public static DSPPolicySourceTypes getById(Long sourceTypeId) {
            for (DSPPolicySourceTypes sourceType : DSPPolicySourceTypes.values()) {
                if (sourceType.sourceTypeId.equals(sourceTypeId)) {
                    return sourceType;
                }
            }
            return null;
        }

        /**
         * Returns the gateway tooltip as soon as CP_GATEWAY_SERVER appears among the arguments,
         * otherwise null; no other type has a tooltip.
         */
        public static String getTooltipMessage(DSPPolicySourceTypes... sourceTypeList) {

            for (DSPPolicySourceTypes dspPolicySourceTypes : sourceTypeList) {
                if (dspPolicySourceTypes == DSPPolicySourceTypes.CP_GATEWAY_SERVER) {
                    return I18NUtils.getInstance().getString("dsp.admin.config.policy.category.webgateway.tooltip");
                }
            }

            return null;
        }

        /**
         * Builds one iconClass object per argument, in argument order, and flags only the final
         * one with isLastIcon; with no arguments the array stays empty. For DOMAIN, WORKGROUPS the
         * result has two objects, and only the second has isLastIcon true.
         */
        public static JSONArray getIconsList(DSPPolicySourceTypes... sourceTypeList) {

            JSONArray returnData = new JSONArray();
            for (DSPPolicySourceTypes sourceType : sourceTypeList) {
                returnData.put(new JSONObject().put("iconClass", sourceType.getIconClassName()));
            }

            if (returnData.length() > 0) {
                returnData.getJSONObject(returnData.length() - 1).put("isLastIcon", true);
            }

            return returnData;
        }

        public static JSONObject getUIData(DSPPolicySourceTypes... sourceTypeList) {

            // With org.json, putting a null value leaves the key out, so tooltipMessage is present
            // only when a gateway server type is among the arguments.
            JSONObject returnData = new JSONObject();

            returnData.put("tooltipMessage", DSPPolicySourceTypes.getTooltipMessage(sourceTypeList));
            returnData.put("iconsList", DSPPolicySourceTypes.getIconsList(sourceTypeList));
            return returnData;
        }

    }

    public static DspPolicyCategory getFromDB(Long categoryID) throws DataAccessException {
        return new DspPolicyCategory(categoryID);
    }

    public static DspPolicyCategory getInstance(Row row) {
        return new DspPolicyCategory(row);
    }

    /**
     * Loads the row whose UNIQUE_ID equals categoryID, then runs the same initialization as the
     * row constructor.
     */
    private DspPolicyCategory(Long categoryID) throws DataAccessException {

        Criteria criteria = new Criteria(Column.getColumn("DspPolicyCategory", "UNIQUE_ID"), categoryID, 0);
        Row row = DBUtils.getPersistence().get("DspPolicyCategory", criteria).getFirstRow("DspPolicyCategory");

        initialize(row);
    }

    private DspPolicyCategory(Row row) {
        initialize(row);
    }

    private void initialize(Row row) {

        setPolicyCategoryRow(row);
        // Clearing the cache makes the first getAppliedSourceTypes call query the mapping table.
        setAppliedSourceTypes(null);
    }

    private void setPolicyCategoryRow(Row row) {
        this.policyCategoryRow = row;
    }

    public Row getPolicyCategoryRow() {
        return this.policyCategoryRow;
    }

    public Long getId() {
        return (Long) this.policyCategoryRow.get("UNIQUE_ID");
    }

    public String getName() {
        return (String) this.policyCategoryRow.get("CATEGORY_NAME");
    }

    public String getDisplayName() {
        return I18NUtils.getInstance().getString((String) this.policyCategoryRow.get("CATEGORY_DISPLAY_NAME"));
    }

    public Long getModuleId() {
        return (Long) this.policyCategoryRow.get("MODULE_ID");
    }

    public String getRouteName() {
        return (String) this.policyCategoryRow.get("ROUTE_NAME");
    }

    private void setAppliedSourceTypes(HashMap<Long, String> sourceTypeList) {
        this.appliedSourceTypes = sourceTypeList;
    }

    /**
     * Loads at most once per instance; later calls return the same map, so mapping rows changed
     * after the first call are not seen.
     */
    public HashMap<Long, String> getAppliedSourceTypes() throws DataAccessException {
        if (this.appliedSourceTypes == null) {
            loadAppliedSourceTypes();
        }
        return this.appliedSourceTypes;
    }

    private void loadAppliedSourceTypes() throws DataAccessException {

        // The field is set to an empty map before the query runs. If the query throws, the field
        // stays empty rather than null, so later calls return the empty map without retrying.
        this.appliedSourceTypes = new HashMap<>();
        HashMap<Long, String> appliedSourceTypes = new HashMap<>();
        ArrayList<Long> sourceTypeMapping = new ArrayList<Long>();

        // Filters the mapping table by this category's UNIQUE_ID.
        Criteria mapCriteria = new Criteria(Column.getColumn("DspPolicyCategoryToSourceTypeMapping", "POLICY_CATEGORY_ID"), getId(), 0);
        Iterator profileMapItr = DBUtils.getPersistence().get("DspPolicyCategoryToSourceTypeMapping", mapCriteria).getRows("DspPolicyCategoryToSourceTypeMapping");

        while (profileMapItr.hasNext()) {
            Row policyToProfileRow = (Row) profileMapItr.next();
            Long sourceTypeId = (Long) policyToProfileRow.get("SOURCE_TYPE_ID");
            sourceTypeMapping.add(sourceTypeId);
        }

        // Each mapped SOURCE_TYPE_ID needs a matching enum constant, because getById returns null
        // otherwise and getDisplayName is called on the result. Repeated ids collapse into one
        // key.
        for (Long sourceTypeId : sourceTypeMapping) {
            appliedSourceTypes.put(sourceTypeId, DspPolicyCategory.DSPPolicySourceTypes.getById(sourceTypeId).getDisplayName());
        }

        setAppliedSourceTypes(appliedSourceTypes);
    }

    public HashMap<String, Object> getAsHashMap() {

        HashMap<String, Object> policyCategoryMap = new HashMap<>();
        policyCategoryMap.put("UNIQUE_ID", getId());
        policyCategoryMap.put("CATEGORY_NAME", getName());
        policyCategoryMap.put("CATEGORY_DISPLAY_NAME", getDisplayName());
        policyCategoryMap.put("MODULE_ID", getModuleId());
        policyCategoryMap.put("ROUTE_NAME", getRouteName());

        return policyCategoryMap;
    }

    public JSONObject getAsJson() throws DataAccessException {
        // Starts from the row's own JSON and adds the localized display name under the lowercased
        // column name.
        JSONObject returnJSON = getPolicyCategoryRow().getAsJSON();

        returnJSON.put("CATEGORY_DISPLAY_NAME".toLowerCase(), getDisplayName());

        HashMap appliesToSourceTypes = getAppliedSourceTypes();
        ArrayList<DSPPolicySourceTypes> sourceTypeEnumList = new ArrayList<DSPPolicySourceTypes>();
        // The keys come from a HashMap, so the icon order follows hash iteration order, not the
        // order of the mapping rows.
        for (Object sourceTypeId : appliesToSourceTypes.keySet()) {
            DSPPolicySourceTypes sourceType = DSPPolicySourceTypes.getById((Long) sourceTypeId);
            sourceTypeEnumList.add(sourceType);
        }
        returnJSON.put("sourceUIData", DSPPolicySourceTypes.getUIData(sourceTypeEnumList.toArray(new DSPPolicySourceTypes[sourceTypeEnumList.size()])));
        // The id-to-name map is included as is, next to the UI data derived from its keys.
        returnJSON.put("appliedToSourceTypes", appliesToSourceTypes);

        return returnJSON;
    }
}
