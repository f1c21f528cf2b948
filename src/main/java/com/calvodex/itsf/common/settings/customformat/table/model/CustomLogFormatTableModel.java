/*
 * Builds a client table of log formats that are either user defined or listed in the custom parser
 * rule counts, joined with their log type names. getDefaultCriteria loads the per-format rule
 * counts into a field and uses the keys of that map to widen the row filter.
 * customizeSearchResults later reads the same field, so getDefaultCriteria has to run first on the
 * same instance. Each raw row is then rebuilt with localized labels, rule counts, flags based on
 * device counts, and action text for the client.
 */
package com.calvodex.itsf.common.settings.customformat.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.logformats.util.LogFormatUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomLogFormatTableModel extends ClientTableDBModel {

    @SuppressWarnings("squid:Squid:S1192")
    private static final Logger LOGGER = Logger.getLogger(CustomLogFormatTableModel.class.getName());

    /**
     * Maps format name to custom rule count. getDefaultCriteria fills it and
     * customizeSearchResults reads it; if the read comes first, the null map throws inside the row
     * loop and the raw rows are returned unchanged.
     */
    private Map<String, Integer> formatToCount;

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,
                                      ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // The base table is Parser_LogFormats. USER_DEFINED and IS_FILE_IMPORT_SUPPORTED are
        // selected because customizeSearchResults reads both to build the type label and the edit
        // flag.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "USER_DEFINED"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "IS_FILE_IMPORT_SUPPORTED"));
        // The join matches FORMAT_NAME to ADSLogTypes.SERVER_VALUE, so each format row carries its
        // log type NAME, which later serves as the resource key for the description.
        selectQuery.addJoin(new Join("Parser_LogFormats", "ADSLogTypes", new String[]{"FORMAT_NAME"},
                new String[]{"SERVER_VALUE"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "SERVER_VALUE"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
            throws BaseStatusCode {
        // The default sort is by the log type NAME, the same column used for the default search
        // and the key-based search.
        return new SortColumn(Column.getColumn("ADSLogTypes", "NAME"), true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
            throws BaseStatusCode {
        return Column.getColumn("ADSLogTypes", "NAME");
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
            throws BaseStatusCode {
        try {
            // Counts are loaded here both to build the filter below and to be kept for
            // customizeSearchResults; if loading fails, the error is logged and a generic status
            // is thrown instead of a criterion.
            formatToCount = LogFormatUtil.getFormatToCustomRulesCount();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode();
        }
        // Matches formats whose USER_DEFINED value is true.
        Criteria customLogFormatCriteria = new Criteria(new Column("Parser_LogFormats", "USER_DEFINED"), true, 0);
        // Matches formats whose name is a key of the rule count map, so a predefined format is
        // listed once it has an entry; every key counts, even one whose count is -1.
        Criteria formatWithCustomRules = new Criteria(new Column("Parser_LogFormats", "FORMAT_NAME"), formatToCount.keySet().toArray(), 8);
        // A row is admitted if either condition holds, which gives the union of user-defined
        // formats and formats in the count map.
        return customLogFormatCriteria.or(customLogFormatCriteria.or(formatWithCustomRules));
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,
                                            BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJSONArray) throws BaseStatusCode {
        // A null result passes straight through without loading any counts.
        if (resultJSONArray != null) {
            JSONArray result = new JSONArray();
            Map<String, Integer> formatToAssociatedDeviceCount;
            ADSResourceBundle adsResourceBundle;
            try {
                // Device counts and the bundle are loaded once per call. A failure here throws a
                // generic status, whereas a failure inside the row loop falls back to the raw
                // rows.
                formatToAssociatedDeviceCount = LogFormatUtil.getFormatToAssociatedDeviceCountMap();
                adsResourceBundle = I18N.getInstance().getBundle();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw BaseStatusCode.getBaseStatusCode();
            }

            try {
                for (int i = 0; i < resultJSONArray.length(); i++) {
                    JSONObject jsonObject = resultJSONArray.getJSONObject(i);
                    // These casts expect string and boolean column values; a missing key or a
                    // value of another type throws and lands in the fallback catch.
                    String formatName = (String) jsonObject.get("Parser_LogFormats_FORMAT_NAME");
                    // The stored log type NAME is used as a resource key to get the localized
                    // description.
                    String formatDesc = I18N.getInstance().getBundle().getString((String) jsonObject.get("ADSLogTypes_NAME"));
                    boolean userDefined = (boolean) jsonObject.get("Parser_LogFormats_USER_DEFINED");
                    boolean isFileImportSupported = (boolean) jsonObject.get("Parser_LogFormats_IS_FILE_IMPORT_SUPPORTED");
                    // A format absent from either map gets 0.
                    int customRulesCount = formatToCount.getOrDefault(formatName, 0);
                    int deviceCount = formatToAssociatedDeviceCount.getOrDefault(formatName, 0);
                    JSONObject row = new JSONObject();
                    row.put("Parser_LogFormats_FORMAT_NAME", formatName);
                    row.put("ADSLogTypes_NAME", formatDesc);
                    row.put("ADSLogTypes_SERVER_VALUE", jsonObject.get("ADSLogTypes_SERVER_VALUE").toString());
                    // The USER_DEFINED boolean is replaced by a localized Custom or Predefined
                    // label.
                    row.put("Parser_LogFormats_USER_DEFINED", userDefined ? adsResourceBundle.getString("its.clp.format_type.Custom") : adsResourceBundle.getString("its.clp.format_type.Predefined"));
                    String type;
                    // For the type label, a user-defined format with file import support shows the
                    // file import text and one without shows the syslog text; a predefined format
                    // shows a dash.
                    if (userDefined)
                        type = isFileImportSupported ? adsResourceBundle.getString("its.clp.type.Fileimport") : adsResourceBundle.getString("its.clp.type.Syslog");
                    else type = "-";
                    row.put("Parser_LogFormats_IS_FILE_IMPORT_SUPPORTED", type);
                    // A stored count of -1 is shown as 0; for example, -1 becomes 0 while 4 stays
                    // 4.
                    row.put("Parser_LogFormats_CUSTOM_RULES_COUNT", (customRulesCount == -1)? 0 : customRulesCount);
                    row.put("Parser_LogFormats_LOGS", adsResourceBundle.getString("its.clp.view_logs"));
                    row.put("Parser_LogFormats_RULES", adsResourceBundle.getString("its.clp.manage_parser_rules"));
                    // Only user-defined formats with linked devices get this flag: a custom format
                    // with 3 devices yields true, while a predefined one with 5 yields false.
                    row.put("DELETE_FORMAT_ASSOCIATED_DEVICE", userDefined && deviceCount > 0);
                    // Edit is offered only for user-defined formats, while delete is enabled on
                    // every row.
                    row.put("EDIT_ENABLED", userDefined);
                    row.put("DELETE_ENABLED", true);
                    result.put(row);
                }
                // An empty rebuilt list returns null rather than an empty array.
                return result.length() > 0 ? result : null;
            } catch (Exception e) {
                // The error is logged at INFO and the unmodified rows are returned, so the client
                // gets raw column values instead of labels.
                LOGGER.log(Level.INFO,"Exception occurred in processing Parser_LogFormats table response", e);
                return resultJSONArray;
            }
        } else return resultJSONArray;
    }

    @Override
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        // Key-based search uses the log type NAME, the same column as the default search.
        return Column.getColumn("ADSLogTypes", "NAME");
    }
}
