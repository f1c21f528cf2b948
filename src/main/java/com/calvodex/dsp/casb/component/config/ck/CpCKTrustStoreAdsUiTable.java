/*
 * Serves a paged, sortable table of client keystore certificates from DspWgCKCertList and turns
 * each row into a JSON object. The select query is shared through the data adapter.
 * selectColumnsForTable creates it, the criteria and sort hooks amend it through
 * AdsUiTableManager, and loadResult reads it back, so loadResult needs the query to be set first.
 * loadResult hides deleted entries and takes the total count before it applies the page range. It
 * also formats numeric validity times while the requester's time zone is held in a thread local.
 * getCertNamesForAliasList is a separate static lookup from aliases to certificate names.
 */
package com.calvodex.dsp.casb.component.config.ck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.dsp.casb.component.config.ads_ui_table.AdsUiTableManager;
import com.calvodex.dsp.casb.component.time.CasbTechnicianTimeZone;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpCKTrustStoreAdsUiTable extends ClientTableDBModel {


    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Each JSON key is this prefix plus a column name, e.g. ALIAS becomes DspWgCKCertList_ALIAS.
     */
    private static final String TABLE_NAME_PREFIX = "DspWgCKCertList_";

    String searchValue = null;
    Boolean isAsc = true;


    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // Makes sure a default client keystore exists on the file system before listing. A failure
        // here is only logged, so the table is still built from whatever the database holds.
        try {
            if (!CKManager.isCkKsAvailableInFS()) {
                CKManager.saveDefaultCkKsToFSAndDB();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspWgCKCertList"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
    }

    @Override

    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {

        AdsUiTableManager.addCriteria(requestHandler, tableDataAdapter);
    }

    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        AdsUiTableManager.addSortColumns(requestHandler, tableDataAdapter, "DspWgCKCertList", "CERT_NAME");
    }


    @Override
    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        JSONArray ckList = new JSONArray();
        try {
            SelectQuery selectQuery = ((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery();

            Criteria criteria = selectQuery.getCriteria();
            // Joins the IS_DELETED condition on false with AND to any criteria the search hook put
            // on the query. With no criteria it becomes the only one, so deleted certificates stay
            // out of both the count and the page.
            if (criteria != null) {
                criteria = criteria.and(new Criteria(
                        Column.getColumn("DspWgCKCertList", "IS_DELETED"),
                        false, 0));
                selectQuery.setCriteria(criteria);
            } else {
                selectQuery.setCriteria(
                        new Criteria(
                                Column.getColumn("DspWgCKCertList", "IS_DELETED"),
                                false, 0));
            }

            // Counted before setRange, so the total covers every matching row, not just the
            // current page.
            long totalCount = DBUtilHandler.getTotalCount(selectQuery, "DspWgCKCertList", "ALIAS", true);
            responseBuilder.setTotalCount(totalCount);
            selectQuery.setRange(new Range(tableRequestHandler.getOffset(), tableRequestHandler.getLimit()));

            LOGGER.log(Level.INFO, "Casb - ClientKeystore - loadResult :: Formed Query : {0}", selectQuery);

            DataObject dataObject = DBUtils.getPersistence().get(selectQuery);
            Iterator<?> ckIterator = dataObject.getRows("DspWgCKCertList");
            // Digits only. A value such as 1700000000000 is parsed as milliseconds and formatted
            // as a date, while any other text, including an empty or negative value, is sent
            // unchanged. A digit run too long for a long makes parseLong throw, and that fails the
            // whole request.
            String numOnlyRegexStr = "[0-9]+";

            JSONObject request = new JSONObject(requestHandler.getRequestParameter("request"));
            // A missing TIME_ZONE gives an empty string here. The zone stays in the thread local
            // until the finally block clears it, so a pooled thread does not carry it into a later
            // request.
            CasbTechnicianTimeZone.setInThreadLocal(request.optString("TIME_ZONE"));

            while (ckIterator.hasNext()) {
                JSONObject ck = new JSONObject();
                Row ckRow = (Row) ckIterator.next();

                // A null ALIAS or CERT_NAME throws on toString and ends the request with the error
                // status below.
                ck.put(TABLE_NAME_PREFIX + "ALIAS", ckRow.get("ALIAS").toString());
                ck.put(TABLE_NAME_PREFIX + "CERT_NAME", ckRow.get("CERT_NAME").toString());

                String beginsOn = ckRow.get("BEGINS_ON").toString();

                if (beginsOn.matches(numOnlyRegexStr)) {
                    long beginsOnInMs = Long.parseLong(beginsOn);
                    ck.put(TABLE_NAME_PREFIX + "BEGINS_ON", CasbCommonUtils.convertToDateStr(beginsOnInMs));
                } else {
                    ck.put(TABLE_NAME_PREFIX + "BEGINS_ON", beginsOn);
                }

                String expiresOn = ckRow.get("EXPIRES_ON").toString();
                if (expiresOn.matches(numOnlyRegexStr)) {
                    long expiresOnInMs = Long.parseLong(expiresOn);
                    ck.put(TABLE_NAME_PREFIX + "EXPIRES_ON", CasbCommonUtils.convertToDateStr(expiresOnInMs));
                } else {
                    ck.put(TABLE_NAME_PREFIX + "EXPIRES_ON", expiresOn);
                }

                ckList.put(ck);
            }
            responseBuilder.setResponse(ckList);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
            // Any failure, whether in counting, the query, request parsing or row conversion, is
            // logged and raised as status 65535, and no partial list is returned.
            throw BaseStatusCode.getBaseStatusCode(65535);
        } finally {
            CasbTechnicianTimeZone.clearFromThreadLocal();
        }
        return ckList;
    }


    /**
     * Reads alias_list from a request whose toString is JSON and returns a JSON array string with
     * the CERT_NAME for each alias, in the same order. For example, ["a","b"] gives
     * [nameOfA,nameOfB]. It runs one query per alias and, unlike loadResult, does not check
     * IS_DELETED. A missing alias_list makes get throw, and a value that is not an array fails the
     * cast.
     */
    public static Object getCertNamesForAliasList(Object request) throws Exception {
        JSONObject requestObj = new JSONObject(request.toString());

        JSONArray aliasList = (JSONArray) requestObj.get("alias_list");
        JSONArray domainList = new JSONArray();

        for(int i=0; i < aliasList.length(); i++) {
            Criteria crit = new Criteria(Column.getColumn("DspWgCKCertList", "ALIAS"), aliasList.get(i), 0);
            DataObject dObj = DBUtils.getPersistence().get("DspWgCKCertList", crit);
            Row row = dObj.getRow("DspWgCKCertList");
            String domainName = row.get("CERT_NAME").toString();
            domainList.put(domainName);
        }
        return domainList.toString();
    }
}
