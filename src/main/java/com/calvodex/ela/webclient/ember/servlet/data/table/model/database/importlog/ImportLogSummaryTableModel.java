/*
 * Builds a table of import log audit rows for one import source, joined to that source's
 * configuration. The default criteria restricts rows to the requested source and, for users
 * without full data access, to the devices they may see. After the search, the file names are
 * cleaned in place.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.importlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportLogSummaryTableModel extends BaseClientDBTableModel {

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportLogAudit"));
        // The join on SOURCE_ID brings in ELAImportSourceConfigurations, which the device
        // restriction in getDefaultCriteria filters on through ATTACHED_DEVICE_ID.
        selectQuery.addJoin(new Join("ELAImportLogAudit","ELAImportSourceConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"));
        // AUDIT_ID is added under the alias AUDIT_ID_PK, so results carry it under that name as
        // well.
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit","AUDIT_ID","AUDIT_ID_PK"));
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        // Only the first element of the SOURCE_ID array is used; with org.json, getLong(0) throws
        // on an empty array.
        Long sourceId = (requestHandler.getJSONArray("SOURCE_ID").getLong(0));
        Criteria criteria = new Criteria(Column.getColumn("ELAImportLogAudit", "SOURCE_ID"), sourceId, 0);
        if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
            //without full data access, restrict to the devices the user is allowed to see
            Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
            // The allowed device set is turned into an array of values for the ATTACHED_DEVICE_ID
            // criteria, which is combined with the source criteria by and.
            criteria = criteria.and(new Criteria(Column.getColumn("ELAImportSourceConfigurations", "ATTACHED_DEVICE_ID"),allowedDevices.toArray(),8));
        }
        return criteria;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        SortColumn sortColumn = new SortColumn(Column.getColumn("ELAImportLogAudit", "AUDIT_ID"), false);
        return sortColumn;
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elaRequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try{
            for(int index=0; index<resultJsonArray.length(); index++){
                JSONObject object = resultJsonArray.getJSONObject(index);

                // Rows without a file name yield null and are left untouched.
                String fileName  = object.optString("ELAImportLogAudit_FILE_NAME", null);
                if (fileName == null) {
                    continue;
                }
                //strip the UUID and the IMP_<number>_ prefix added to imported file names
                fileName = fileName.replaceAll("([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8})","");
                // Every match is removed, not just a prefix; for example, "IMP_42_report.log"
                // becomes "report.log".
                fileName = fileName.replaceAll("(IMP_[0-9]{1,10}_)", "");

                // The row is changed in place, so the returned array is the same one passed in.
                object.put("ELAImportLogAudit_FILE_NAME",fileName);
            }
        }catch(Exception e){
            // An exception ends the loop; rows already processed keep their cleaned names, and
            // later rows stay unchanged.
            e.printStackTrace();
        }
        return resultJsonArray;
    }

}
