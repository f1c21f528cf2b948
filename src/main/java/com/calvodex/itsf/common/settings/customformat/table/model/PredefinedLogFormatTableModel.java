/*
 * Builds a client table of log formats not marked user defined, joined with their log type rows,
 * and leaves out log types that the parser adapter reports as excluded. Each result row is
 * rewritten with a localized description, its custom rule count and fixed action labels. Any
 * failure while building the filter or the rows is logged and becomes a generic status error.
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
import com.calvodex.itsf.common.settings.customparser.util.ClpUtils;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredefinedLogFormatTableModel extends ClientTableDBModel {

    @SuppressWarnings("squid:Squid:S1192")
    private static final Logger LOGGER = Logger.getLogger(PredefinedLogFormatTableModel.class.getName());

    /**
     * Selects the format id and name plus the log type id, name and server value, with rows joined
     * where FORMAT_NAME equals ADSLogTypes.SERVER_VALUE.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler,
                                      BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
            throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "SERVER_VALUE"));
        selectQuery.addJoin(new Join("Parser_LogFormats", "ADSLogTypes", new String[]{"FORMAT_NAME"},
                new String[]{"SERVER_VALUE"}, 2)); //NO I18N
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
            throws BaseStatusCode {
        // Rows sort by the log type NAME by default, which is also the default search column.
        return new SortColumn(Column.getColumn("ADSLogTypes","NAME"), true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
            throws BaseStatusCode {
        return Column.getColumn("ADSLogTypes","NAME");
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
            throws BaseStatusCode {
        try {
            // The filter starts from formats whose USER_DEFINED value is false.
            Criteria preDefinedFormat = new Criteria(new Column("Parser_LogFormats","USER_DEFINED"), false, 0);
            // Leave out the log types excluded from custom log parsing
            Collection<String> clpExcludedLogTypes = ClpUtils.getClpAdapter().getCLPExcludedLogTypes();
            // The SERVER_VALUE condition is added only when the adapter returns excluded types, so
            // an empty collection leaves the filter on USER_DEFINED alone.
            if (!clpExcludedLogTypes.isEmpty()) {
                preDefinedFormat = preDefinedFormat.and(Column.getColumn("ADSLogTypes","SERVER_VALUE"), clpExcludedLogTypes.toArray(), 9);
            }
            return preDefinedFormat;
        } catch (Exception e) {
            // Any failure, including the adapter lookup, is logged and rethrown as a generic
            // status.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode();
        }
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,
                                            BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJSONArray) throws BaseStatusCode {
        // Null input skips all work and is returned at the end.
        if (resultJSONArray != null) {
            JSONArray result = new JSONArray();
            try {
                // Rule counts are fetched into a local map on each call, so this model keeps no
                // state between its methods.
                Map<String, Integer> formatToCount = LogFormatUtil.getFormatToCustomRulesCount();
                ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
                for (int i = 0; i < resultJSONArray.length(); i++) {
                	JSONObject jsonObject = resultJSONArray.getJSONObject(i);
                    String formatName = (String) jsonObject.get("Parser_LogFormats_FORMAT_NAME");
                    // The ADSLogTypes NAME is used as the resource key for the displayed
                    // description.
                    String formatDesc = I18N.getInstance().getBundle().getString((String) jsonObject.get("ADSLogTypes_NAME"));
                    // A format with no entry in the map counts as 0.
                    int customRulesCount = formatToCount.getOrDefault(formatName, 0);
                    JSONObject row = new JSONObject();
                    row.put("Parser_LogFormats_FORMAT_NAME", formatName);
                    row.put("ADSLogTypes_SERVER_VALUE", jsonObject.get("ADSLogTypes_SERVER_VALUE").toString());
                    row.put("ADSLogTypes_NAME", formatDesc);
                    // A count of -1 is shown as 0, so a format mapped to -1 displays 0 rules.
                    row.put("Parser_LogFormats_CUSTOM_RULES_COUNT", (customRulesCount == -1)? 0 : customRulesCount);
                    row.put("Parser_LogFormats_LOGS", adsResourceBundle.getString("its.clp.view_logs"));
                    // Unlike the custom table, the rules action here is labeled as adding a parser
                    // rule.
                    row.put("Parser_LogFormats_RULES", adsResourceBundle.getString("its.clp.add_parser_rule"));
                    result.put(row);
                }
                // When there are no rows, null is returned rather than an empty array.
                return result.length() > 0 ? result : null;
            } catch (Exception e) {
                // Any failure while building rows, such as a missing column, aborts the whole
                // response with a generic status instead of returning the raw rows.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw BaseStatusCode.getBaseStatusCode();
            }
        }
        return resultJSONArray;
    }

    @Override
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler,
                                                      ClientTableDBRequestHandler tableRequestHandler) {
        // Key-based search uses ADSLogTypes.IS_PREDEFINED, not the NAME column used for sorting
        // and the default search.
        return Column.getColumn("ADSLogTypes","IS_PREDEFINED"); //NO I18N
    }
}
