/*
 * Builds the column definitions a client table receives, one JSON object per row of
 * ADSUIColumnConfigurations, and adjusts them by table name. The device allocation table depends
 * on whether the product has child components: without them the NAME column is dropped, and with
 * them STATUS gains a status filter. Both that table and its columns get search options and
 * widths. On the add-domain and add-workgroup device tables, DEVICE_NAME carries a popup filter
 * built from the request's column filter, and either REASON or OS is hidden depending on device
 * status errors. Any other table gets its configured columns copied unchanged. Every failure is
 * printed and swallowed, so callers get whatever was built before the exception.
 */
package com.calvodex.log360.server.devicemanagement.structure;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.domain.HostHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; each call works only on the identifier and data object it is given.
 */
public class DeviceManagementStructureHandler extends ClientTableStructureProviderImpl
{

    /**
     * The request must carry CUSTOM_STRUCTURE.REQUEST_PARAMS even when productId sits at the top
     * level, because that lookup runs first; a missing key throws, the catch below absorbs it, and
     * an empty array is returned.
     */
    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj)
    {
        JSONArray arr = new JSONArray();
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(tableIdentifier.getLocale());
            Iterator<Row> columns = dobj.getRows("ADSUIColumnConfigurations");
            JSONObject requestJson = tableIdentifier.getRequest();
            JSONObject reqParams = requestJson.getJSONObject("CUSTOM_STRUCTURE").getJSONObject("REQUEST_PARAMS");
            // A top-level productId wins; the one inside REQUEST_PARAMS is used only when the top
            // level lacks it.
            long productId = requestJson.has("productId") ?  requestJson.getLong("productId") : reqParams.getLong("productId");
            // The name is matched case-insensitively here, while the branch below matches its
            // prefixes case-sensitively.
            if (tableIdentifier.getTableName().equalsIgnoreCase("DEVICE_ALLOCATION_MANAGEMENT_TABLE"))
            {
                boolean hasChildComps = DeviceManagementUtil.hasChildComponents(productId);
                while (columns.hasNext())
                {
                    Row column = columns.next();
                    JSONObject obj = new JSONObject();
                    String columnName = (String) column.get("COLUMNNAME");
                    // Without child components there is nothing to list by component name, so that
                    // column is left out entirely.
                    if (columnName.equalsIgnoreCase("NAME") && !hasChildComps)
                    {
                        continue;
                    }
                    setColumnValues(obj, column);
                    // This overrides the WEIGHT-based width that setColumnValues just wrote, so
                    // the two calls must stay in this order; two visible columns get 48%, more get
                    // 32%.
                    obj.put("WIDTH", hasChildComps ? "32%" : "48%");
                    // The search object is built for every column but attached only to
                    // DEVICE_NAME, NAME and STATUS.
                    JSONObject search = new JSONObject().put("IS_SEARCHABLE", true);
                    switch (columnName)
                    {
                        case "DEVICE_NAME":
                            obj.put("SEARCH", search);
                            break;
                        case "NAME":
                        case "STATUS":
                            // getFixedValues reads productId only from the top level of the
                            // request, so when it came from REQUEST_PARAMS these options come back
                            // empty.
                            search.put("SELECT_OPTIONS", getFixedValues(requestJson, columnName, hasChildComps, rb));
                            obj.put("SEARCH", search);
                            break;
                        default:
                            break;
                    }
                    // A missing selectedStatusFilter throws here and ends the whole loop, leaving
                    // only the columns already added.
                    if(columnName.equalsIgnoreCase("STATUS") && hasChildComps) {
                        JSONArray filter = getFilterData(requestJson.getJSONArray("selectedStatusFilter"),rb);
                        obj.put("FILTER",filter);
                        // Three options exist, so the tick icon shows only for a partial
                        // selection: ["Failed"] gives 3 != 1 and 1 != 0, while none or all three
                        // selected give the plain icon.
                        obj.put("FILTER_CLASS", filter.length() != requestJson.getJSONArray("selectedStatusFilter").length() && requestJson.getJSONArray("selectedStatusFilter").length() != 0 ? "fw-icn-filter-white-tick" : "fw-icn-filter-white");
                    }
                    arr.put(obj);
                }
            }
            else if (tableIdentifier.getTableName().startsWith("ADD_DOMAIN_DEVICE_TABLE") || tableIdentifier.getTableName().startsWith("ADD_WKG_DEVICE_TABLE"))
            {
                String tableName = tableIdentifier.getTableName();
                while (columns.hasNext())
                {
                    Row column = columns.next();
                    JSONObject obj = new JSONObject();
                    String columnName = (String) column.get("COLUMNNAME");
                    setColumnValues(obj, column);
                    if(columnName.equalsIgnoreCase("DEVICE_NAME"))
                    {
                        // FILTER_QUERY is required; COL_FILTER is optional and its absence is
                        // passed on as is.
                        JSONObject filter = getPopupFilterData(tableName, requestJson.getJSONObject("FILTER_QUERY").optJSONArray("COL_FILTER"),rb);
                        obj.put("FILTER",filter.optJSONArray("FILTER"));
                        obj.put("FILTER_CLASS", filter.optString("FILTER_CLASS"));
                    }
                    
                    // REASON is shown only when there are errors, OS only when there are none
                    if((tableName.equals("ADD_DOMAIN_DEVICE_TABLE") || tableName.startsWith("ADD_WKG_DEVICE_TABLE")) && (columnName.equalsIgnoreCase("REASON") && !DeviceManagementUtil.deviceStatusHasErrors(productId) || (columnName.equalsIgnoreCase("OS") && DeviceManagementUtil.deviceStatusHasErrors(productId))))
                    {
                            // The exact-equals check means a domain table name with a suffix keeps
                            // both REASON and OS, while workgroup tables are matched by prefix.
                            continue;
                    }
                    arr.put(obj);
                }
            }
            else
            {
                // Any other table name gets each configured column copied with no changes.
                while (columns.hasNext())
                {
                    Row column = columns.next();
                    JSONObject obj = new JSONObject();
                    setColumnValues(obj, column);
                    arr.put(obj);
                }
            }
        }
        catch (Exception e)
        {
            // Columns appended before the failure are still returned.
            e.printStackTrace();
        }
        return arr;
    }
    
    /**
     * Builds the three status filter options Failed, Allocated and Duplicate with localized
     * labels. An empty selection marks all three as selected, so ["Allocated"] selects only
     * Allocated while [] selects everything. Duplicate carries a top border that visually
     * separates it in the menu.
     */
    private JSONArray getFilterData(JSONArray list,ADSResourceBundle rb)
    {
        JSONArray filters = new JSONArray();
        try{
            // Copying into a list allows the contains checks below; optString turns a non-string
            // entry into its string form.
            ArrayList<String> arr = new ArrayList<>();
            for(int i = 0;i<list.length();i++)
            {
                arr.add(list.optString(i));
            }
            JSONObject obj = new JSONObject();
            obj.put("SERVER_VALUE", "Failed");
            obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.failed"));
            obj.put("IS_SELECTED",arr.size()==0 || arr.contains("Failed"));
            filters.put(obj);
            obj = new JSONObject();
            obj.put("SERVER_VALUE", "Allocated");
            obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.allocated"));
            obj.put("IS_SELECTED",arr.size()==0 || arr.contains("Allocated"));
            filters.put(obj);
            obj = new JSONObject();
            obj.put("SERVER_VALUE", "Duplicate");
            obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.duplicate"));
            obj.put("IS_SELECTED",arr.size()==0 || arr.contains("Duplicate"));
            obj.put("STYLE","border-top: #e4e4e4 solid 1px");
            filters.put(obj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return filters;
    }
    
    /**
     * NAME takes the COMPONENTS array of the product's child components; STATUS takes the host
     * status list when child components exist, otherwise the fixed list. Any other column, or any
     * exception, yields an empty array.
     */
    private JSONArray getFixedValues(JSONObject requestJSON, String columnName, boolean hasChildComps, ADSResourceBundle rb)
    {
        JSONArray fixedValues = new JSONArray();
        try
        {
            Long productId = requestJSON.getLong("productId");
            if (columnName.equalsIgnoreCase("NAME"))
            {
                fixedValues = DeviceManagementUtil.getChildComponents(productId, true, rb).getJSONArray("COMPONENTS");
            }
            else if (columnName.equalsIgnoreCase("STATUS"))
            {
                if (hasChildComps)
                {
                    JSONObject result = HostHandler.getDeviceStatus(productId, rb.getLocale());
                    // A result without statusList leaves the options empty instead of throwing.
                    if(result.has("statusList")) {
                        fixedValues = result.getJSONArray("statusList");
                    }
                }
                else
                {
                    fixedValues = getPredefinedStatusValues(rb);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return fixedValues;
    }
    
    /**
     * Returns three fixed server values, -1, 2 and 0, each paired with a localized label.
     */
    private JSONArray getPredefinedStatusValues(ADSResourceBundle rb)
    {
        JSONArray jarr = new JSONArray();
        try
        {
            JSONObject json = new JSONObject();
            json.put("SERVER_VALUE", -1L);
            json.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.fixed_value.all"));
            jarr.put(json);
            json = new JSONObject();
            json.put("SERVER_VALUE", 2L);
            json.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.fixed_value.disabled"));
            jarr.put(json);
            json = new JSONObject();
            json.put("SERVER_VALUE", 0L);
            // This label shares its bundle key with the Allocated status filter option.
            json.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.allocated"));
            jarr.put(json);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jarr;
    }
    
    /**
     * Declared exceptions reach getColumnDefinition's catch and stop its loop. WIDTH is WEIGHT
     * with a percent sign appended, so a weight of 25 becomes "25%".
     */
    private void setColumnValues(JSONObject obj, Row column) throws JSONException
    {
        obj.put("CUSTOMEXPRESSION", column.get("CUSTOMEXPRESSION"));
        obj.put("COLUMN_TABLENAME", column.get("COLUMN_TABLENAME"));
        obj.put("CLASS", column.get("CLASS"));
        obj.put("ISINDICATOR", column.get("ISINDICATOR"));
        obj.put("DISPLAY_NAME", column.get("DISPLAY_NAME"));
        obj.put("ISHTML", column.get("ISHTML"));
        obj.put("COLUMN_DISPLAY_TYPE", column.get("COLUMN_DISPLAY_TYPE"));
        obj.put("TABLEID", column.get("TABLEID"));
        obj.put("COLUMNNAME", column.get("COLUMNNAME"));
        obj.put("DISPLAY_KEY", column.get("DISPLAY_KEY"));
        obj.put("ISSORTABLE", column.get("ISSORTABLE"));
        obj.put("IS_PSEUDO", column.get("IS_PSEUDO"));
        obj.put("IS_EXPORTABLE", column.get("IS_EXPORTABLE"));
        obj.put("INDEX", column.get("INDEX"));
        obj.put("WIDTH" , column.get("WEIGHT")+"%");
        obj.put("CONFIG_ID", column.get("CONFIG_ID"));
    }
    
    /**
     * Turns the selected column filter IDs into popup options and an icon class. Both -2 and -1
     * are taken out of the list first, and only -2 is remembered. If both group options remain,
     * the list is emptied and treated as "all". Example: [2561, -2] keeps [2561] with unallocated
     * set, giving the tick icon with only 2561 and Unallocated selected. [2561, 2576] empties to
     * [], gives the plain icon, and has -1 added so only All is selected.
     */
    private JSONObject getPopupFilterData(String tableName,JSONArray filterJsonArr,ADSResourceBundle rb)
    {
       JSONObject retJson = new JSONObject();
       JSONArray filters = new JSONArray();
       try{
           List<Long> filterList = JSONUtil.toLongList(filterJsonArr);
           List<Long> groupOpts  = Arrays.asList(2561l,2576l);
           // Boxing with Long.valueOf makes this the remove(Object) overload that returns whether
           // the value was present, not the remove(int) index form.
           boolean isUnallocatedSelected = filterList.remove(Long.valueOf(-2L));
           filterList.remove(Long.valueOf(-1L));
           if(filterList.size() == groupOpts.size()){
               filterList = new ArrayList<Long>();
           }
           retJson.put("FILTER_CLASS", filterList.size() < 1 && !isUnallocatedSelected ?   "fw-icn-filter-white" : "fw-icn-filter-white-tick");
           if(filterList.size() < 1){
               filterList.add(Long.valueOf(-1L));
           }
           // Domain tables offer All, 2561 and 2576 in group 1 plus Unallocated in group 2; other
           // tables get only Unallocated.
           if(tableName.startsWith("ADD_DOMAIN_DEVICE_TABLE"))
           {
               JSONObject obj = new JSONObject();
               obj.put("SERVER_VALUE", -1L);
               obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.all"));
               obj.put("GROUP", "1");
               obj.put("IS_SELECTED", filterList.contains(Long.valueOf(-1L)));
               filters.put(obj);
               obj = new JSONObject();
               obj.put("SERVER_VALUE", 2561L);
               obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.servers"));
               obj.put("GROUP", "1");
               obj.put("IS_SELECTED",  filterList.contains(Long.valueOf(2561L)));
               filters.put(obj);
               obj = new JSONObject();
               obj.put("SERVER_VALUE", 2576L);
               obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.workstations"));
               obj.put("GROUP", "1");
               obj.put("IS_SELECTED", filterList.contains(Long.valueOf(2576L)));
               filters.put(obj);
               obj = new JSONObject();
               obj.put("SERVER_VALUE", -2L);
               obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.unallocated"));
               obj.put("GROUP", "2");
               obj.put("IS_SELECTED", isUnallocatedSelected);
               obj.put("STYLE","border-top: #e4e4e4 solid 1px");
               filters.put(obj);
           }else{
               JSONObject obj = new JSONObject();
               obj.put("SERVER_VALUE", -2L);
               obj.put("CLIENT_VALUE", rb.getString("ads.admin.device_allocation.filter.value.unallocated"));
               obj.put("GROUP", "2");
               obj.put("IS_SELECTED", isUnallocatedSelected);
               filters.put(obj);
           }
           retJson.put("FILTER",filters);
       }catch(Exception e)
       {
           // On failure the result may lack FILTER or FILTER_CLASS; the caller reads both with opt
           // methods, so it gets null or an empty string instead of an exception.
           e.printStackTrace();
       }
       return retJson;
    }

   
}
