/*
 * Lists the import log entries for a single import source. The query starts at
 * ITSImportSourceConfigurations and reaches ITSImportLogDetails through the configured collection
 * and the collection details, with ITSFileMarkerDetails joined on the same UID. getDefaultCriteria
 * restricts rows to the SOURCE_ID taken from the table request. Search defaults to the stored file
 * name and sorting defaults to the log UID. customizeSearchResults rewrites the file names in
 * search results before they are returned, while postProcessResult leaves results untouched.
 */
package com.calvodex.itsf.common.settings.importlog.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportLogSummaryTableModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(ImportLogSummaryTableModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // Rebuilt on each call and set on the adapter before delegating, so the parent works with
        // this query; the cast requires a database-backed adapter.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
        selectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ELAConfiguredLogCollection", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSLogCollectionDetails", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 1));
        // ITSFileMarkerDetails and ITSImportLogDetails are both joined to ITSLogCollectionDetails
        // on UID, so a row needs matching data through that shared key.
        selectQuery.addJoin(new Join("ITSLogCollectionDetails", "ITSFileMarkerDetails", new String[]{"UID"}, new String[]{"UID"}, 1));
        selectQuery.addJoin(new Join("ITSLogCollectionDetails", "ITSImportLogDetails", new String[]{"UID"}, new String[]{"UID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails", "UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogCollectionDetails", "UID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) {
        return Column.getColumn("ITSImportLogDetails", "FILE_NAME");
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) {
        // Sorts on the same UID used for the join, passing the flag true.
        return new SortColumn(Column.getColumn("ITSImportLogDetails", "UID"), true);
    }

    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Long sourceId = null;
        try {
            // Only the first element of the request's SOURCE_ID array is used; for a request of
            // [42, 7], the value 42 filters the table and 7 is ignored.
            sourceId = tableRequestHandler.getJSONArray("SOURCE_ID").getLong(0);
        } catch (JSONException e) {
            // If reading the id throws JSONException, the error is logged and sourceId stays null,
            // and that null still goes into the criteria below.
            LOGGER.log(Level.SEVERE, "Exception occurred in getting default criteria :", e);
        }
        // Compares SOURCE_ID with the id using comparator code 0.
        return new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceId, 0);
    }

    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJsonArray) throws BaseStatusCode, JSONException {
        // Returns the rows exactly as the query produced them.
        return resultJsonArray;
    }

    public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler clientTableBaseRequestHandler, JSONArray searchResultArray) throws BaseStatusCode {
        try {
            for (int index = 0; index < searchResultArray.length(); index++) {
                JSONObject object = searchResultArray.getJSONObject(index);
                // Passing null as the default means entries without a file name are skipped and
                // left as they are.
                String fileName = object.optString("ITSImportLogDetails_FILE_NAME", null);
                if (fileName == null) {
                    continue;
                }
                // Strip the import prefix and the UUID prefix from stored file names
                fileName = fileName.replaceAll("(IMPORT_)", "");
                // The first replaceAll removes every occurrence of IMPORT_, not only a leading
                // one. This one removes lowercase hex in an 8-4-4-4-12 layout followed by an
                // underscore, so IMPORT_0123abcd-1111-2222-3333-4444abcd1234_app.log becomes
                // app.log, while uppercase hex is left in place.
                fileName = fileName.replaceAll("([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8}_)", "");
                // Writes into the same JSONObject, so the caller's array is changed in place and
                // is also returned.
                object.put("ITSImportLogDetails_FILE_NAME", fileName);
            }
        } catch (Exception e) {
            // Any exception ends the loop early: entries already rewritten keep their new names,
            // later ones keep the stored names, and the array is still returned.
            LOGGER.log(Level.SEVERE, "Exception occurred in customized search results :", e);
        }
        return searchResultArray;
    }
}
