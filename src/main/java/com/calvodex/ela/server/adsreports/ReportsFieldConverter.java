/*
 * Adds per-field report settings to the inherited field info, read from a config row that is
 * loaded whenever the field id is set. The clickable, sortable, aggregatable and filterable flags
 * fall back to defaults or inherited answers when that row is absent. getCustomExpression builds
 * the JSON the report UI reads for a column: merged expressions, select options, the searchable
 * flag, a default component and a header dropdown menu. convert turns raw log values into display
 * values, chosen by field key. Value providers are created by reflection from a table row and
 * cached per field id in each instance, so setFieldId must run before the flags or
 * getAdsFieldValues reflect the field.
 */
package com.calvodex.ela.server.adsreports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ela.server.log.converters.DeviceDisplayNameConverter;
import com.calvodex.ela.server.log.converters.FormatIDConverter;
import com.calvodex.ela.server.log.converters.MitreKeyConverter;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.TimeConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;
import com.calvodex.ela.server.threat.constants.ThreatManagementConstants;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsFieldConverter extends ReportsFieldInfo
{

    private static final Logger LOGGER = Logger.getLogger(ReportsFieldConverter.class.getName());
    /**
     * Per-instance cache keyed by field id and filled by getAdsFieldValues, so a provider class is
     * loaded by reflection at most once per field id once creation succeeds.
     */
    private final ADSCache<Long, FieldValueProvider> adsFieldValueProviderCache = new ADSCache<>();
    /**
     * Stays null until setFieldId finds a config row; while it is null the flag getters use their
     * fallbacks.
     */
    private Row fieldConfigRow = null;

    @Override
    public boolean isClickable()
    {
        // Without a config row every field counts as clickable; with one, the IS_CLICKABLE column
        // decides.
        if (fieldConfigRow != null)
        {
            return ( boolean ) fieldConfigRow.get("IS_CLICKABLE");
        }
        return true;
    }

    @Override
    public void setFieldId(Long fieldId)
    {
        super.setFieldId(fieldId);
        // A later call replaces the row, which keeps the flags in step with the current field id.
        fieldConfigRow = FieldsUtil.getFieldConfigRow(fieldId);
    }

    public boolean isSortable()
    {
        // Same fallback as isClickable; the result decides whether the ascending and descending
        // items appear in the header menu.
        if (fieldConfigRow != null)
        {
            return ( boolean ) fieldConfigRow.get("IS_SORTABLE");
        }
        return true;
    }

    @Override
    public boolean isAggregatable()
    {
        if (fieldConfigRow != null)
        {
            // The config row can only narrow the inherited answer: both must be true for the field
            // to be aggregatable.
            return super.isAggregatable() && ( boolean ) fieldConfigRow.get("IS_AGGREGATABLE");
        }
        return super.isAggregatable();
    }

    @Override
    public boolean isFilterable()
    {
        if (fieldConfigRow != null)
        {
            // As with aggregation, the config row can turn filtering off but never on when the
            // inherited answer is false.
            return super.isFilterable() && ( boolean ) fieldConfigRow.get("IS_FILTERABLE");
        }
        return super.isFilterable();
    }

    @Override
    public String getCustomExpression()
    {
        JSONObject customExpression = new JSONObject();
        // Config-row expression is merged first and the inherited one second, into one object.
        if(fieldConfigRow != null && fieldConfigRow.get("CUSTOM_EXPRESSION") != null)
        {
            JSONUtil.mergeJSONObject(customExpression, new JSONObject( (String) fieldConfigRow.get("CUSTOM_EXPRESSION")));
        }
        if (super.getCustomExpression()!=null)
        {
            JSONUtil.mergeJSONObject(customExpression, new JSONObject(super.getCustomExpression()));
        }
        try
        {
            // The SEARCH block only receives select options when it sets SHOW_SELECT_ALL to true.
            JSONObject searchValue = customExpression.optJSONObject("SEARCH");
            if (searchValue!=null)
            {
                if (searchValue!=null && searchValue.optBoolean("SHOW_SELECT_ALL",false))
                {
                    JSONObject fieldValues = getAdsFieldValues();
                    Iterator fieldValuesKey = fieldValues.keys();
                    // Only the first key of the provider's value object is read, and its value
                    // becomes the option list.
                    if(fieldValuesKey.hasNext() ){
                        String keyName= (String) fieldValuesKey.next();
                        // Severity lists get an extra leading "All" entry with an empty value and
                        // id -1, so [High, Low] becomes [All, High, Low]; an empty list sets no
                        // SELECT_OPTIONS.
                        if("SEVERITY".equalsIgnoreCase(getFieldKey()))
                        {
                            JSONArray severityList=fieldValues.getJSONArray(keyName);
                            if(severityList!=null && severityList.length()>0){
                                JSONArray modifiedSeverityList = new JSONArray();
                                modifiedSeverityList.put(new JSONObject().put("value", "").put("title", "All").put("selected", false).put("id",-1));
                                JSONUtil.mergeJsonArray(modifiedSeverityList, severityList);
                                searchValue.put("SELECT_OPTIONS",modifiedSeverityList);
                            }
                        }
                        else {
                        searchValue.put("SELECT_OPTIONS",fieldValues.get(keyName));
                        }
                    }
                }
            }
            // Fields outside the criteria exclude list get IS_SEARCHABLE true in SEARCH, which is
            // created if absent; excluded fields keep SEARCH as it was.
            if (!ReportsUtil.getCriteriaExcludeFields().contains(getFieldKey())) {
                customExpression.put("SEARCH", JSONUtil.mergeJSONObject(searchValue == null ? new JSONObject(): searchValue, new JSONObject().put("IS_SEARCHABLE", true)));
            }
        }
        catch(Exception e)
        {
            // Any failure in this block, including from the value provider, is logged at INFO
            // level and the rest of the expression is still built.
            LOGGER.log(Level.INFO, "Exception while getting criteria exclude fields",e);
        }
        // The default component is used only when neither merged source supplied one.
        if (!customExpression.has("COMPONENT")) {
            customExpression.put("COMPONENT", new JSONObject().put("NAME", "ads-reports/reports-inner-frame/report-field"));
        }
        // A non-clickable field gets no column dropdown, even if it is sortable or aggregatable.
        if (this.isClickable())
        {
            JSONArray headerMenuItems = new JSONArray();
            if (this.isSortable())
            {
                JSONArray headerMenuSortingItems = new JSONArray();
                // The two entries differ only in label and SORTTYPE, 0 for ascending and 1 for
                // descending; both dispatch to sortAction.
                headerMenuSortingItems.put(new JSONObject().put("VALUE", "ads.reports.sort.ascending").put("SORTTYPE", 0).put("ACTION", "sortAction"));
                headerMenuSortingItems.put(new JSONObject().put("VALUE", "ads.reports.sort.descending").put("SORTTYPE", 1).put("ACTION", "sortAction"));
                headerMenuItems.put(headerMenuSortingItems);
            }
            if (this.isAggregatable())
            {
                JSONArray headerMenuTopLeastItems = new JSONArray();
                // Top and least entries share the getTopLeastData action and popover table,
                // differing only in label and OPERATION.
                headerMenuTopLeastItems.put(new JSONObject().put("VALUE", "ads.top.values").put("SPAN_CLASS", "caret caret-right pull-right").put("OPERATION", "getTopData").put("ACTION", "getTopLeastData").put("SUBCOMPONENT", new JSONObject().put("NAME", "fw-popover-table")));
                headerMenuTopLeastItems.put(new JSONObject().put("VALUE", "ads.least.values").put("SPAN_CLASS", "caret caret-right pull-right").put("OPERATION", "getLeastData").put("ACTION", "getTopLeastData").put("SUBCOMPONENT", new JSONObject().put("NAME", "fw-popover-table")));
                headerMenuItems.put(headerMenuTopLeastItems);
            }
            // Each group is a nested array; the dropdown is added only when at least one group was
            // built.
            if (headerMenuItems.length() > 0)
            {
                customExpression.put("COLUMN_DROPDOWN_OPTIONS", new JSONObject().put("items", headerMenuItems).put("dropdownIconClass", "fw-icn-whitelist-table"));
            }
        }
        return customExpression.toString();
    }

    @Override
    public String getSortType()
    {
        String sortType = super.getSortType();
        // A missing sort type defaults to COUNT_TOP.
        return sortType == null ? "COUNT_TOP" : sortType;
    }

    public Object convert(Object data, boolean isWindows, TimeZone timeZone)
    {
        // Keys are matched ignoring case; any key not listed returns the input unchanged, and
        // timeZone is used only for TIME.
        Object convertedData = data;
        if ("TIME".equalsIgnoreCase(this.getFieldKey()))
        {
            convertedData = TimeConverter.convert(data, timeZone);
        }
        else if ("SEVERITY".equalsIgnoreCase(this.getFieldKey()))
        {
            // The isWindows flag picks between the Windows and the syslog severity mappings for
            // the same field key.
            if (isWindows)
            {
                convertedData = WindowsSeverityConverter.convert(data);
            }
            else
            {
                convertedData = SyslogSeverityConverter.convert(data);
            }
        }
        else if ("HOSTID".equalsIgnoreCase(this.getFieldKey()))
        {
            convertedData = DeviceDisplayNameConverter.convert(data);
        }
        else if("FORMATID".equalsIgnoreCase(this.getFieldKey()))
        {
            convertedData = FormatIDConverter.convert(data);
        }
        else if("MITRE_EVENT".equalsIgnoreCase(this.getFieldKey()))
        {
            convertedData = MitreKeyConverter.convertMitreEvent(data);
        }
        return convertedData;
    }

    public JSONObject getAdsFieldValues()
    {
        Long fieldId = getFieldId();
        // Only providers that were created are cached, so a failed lookup is tried again on the
        // next call.
        FieldValueProvider adsFieldValueProvider = adsFieldValueProviderCache.get(fieldId);
        if (adsFieldValueProvider == null)
        {
            try
            {
                DataObject adsFieldValueOptionsDO = LogtypeFieldUtil.getFieldTypeDataobject();
                // The provider class name comes from the ADSFieldsVsValueProviders row whose
                // FIELD_ID equals this field's id.
                Row adsFieldvalueprovidersRow = adsFieldValueOptionsDO.getRow("ADSFieldsVsValueProviders", new Criteria(Column.getColumn("ADSFieldsVsValueProviders", "FIELD_ID"), fieldId, 0));
                if (adsFieldvalueprovidersRow != null)
                {
                    String className = ( String ) adsFieldvalueprovidersRow.get("VALUE_PROVIDER_CLASS");
                    WhitelistedReflectionHandler whitelistedReflectionHandler =  new WhitelistedReflectionHandler();
                    // The handler is given the class name and the FieldValueProvider interface
                    // name, and newInstance then creates the provider.
                    whitelistedReflectionHandler.forName(className,"","com.calvodex.ads.fw.common.logtypefields.FieldValueProvider");
                    FieldValueProvider valueProviderClass = (FieldValueProvider)whitelistedReflectionHandler.newInstance();
                    adsFieldValueProviderCache.put(fieldId,valueProviderClass);
                    adsFieldValueProvider = valueProviderClass;
                }
            }
            catch (Exception e)
            {
                // Lookup or reflection failures are logged at SEVERE level without being rethrown.
                LOGGER.log(Level.SEVERE, "exception occurred at getAdsFieldValues()", e);
            }
        }
        // The result is whatever the provider returns for this field id; getCustomExpression reads
        // only its first key.
        return adsFieldValueProvider.getValueList(fieldId);
    }

    /**
     * @param fieldName The name of the field whose value is to be returned.
     * @param logData The log data from which the value of the field is returned.
     * @return For alias based additional threat fields, the first non-null value among the alias fields;
     * otherwise the value stored under the field name itself.
     */
    public Object getCustomizedFieldValue(String fieldName, Map logData)
    {
        // The alias map links a field name to the list of log keys that may hold its value.
        for(Map.Entry<String, List<String>> fieldPair : LogIndexingAPI.getInstance().getAliasFieldNamesMap().entrySet())
        {
            String fieldPairKey = fieldPair.getKey();
            // Aliases are used only when the name matches a map key ignoring case and that key is
            // an additional report threat key; they are tried in list order, so aliases [a, b]
            // with a null and b "x" give "x".
            if(fieldName.equalsIgnoreCase(fieldPairKey) && ThreatManagementConstants.ADDITIONAL_REPORT_THREAT_KEYS.contains(fieldPairKey))
            {
                for(String eachKey : fieldPair.getValue())
                {
                    Object value = logData.get(eachKey);
                    if(value != null)
                    {
                        return value;
                    }
                }
            }
        }

        // Reached for ordinary fields and when every alias value is null; this lookup uses the
        // exact field name.
        return logData.get(fieldName);
    }
}
