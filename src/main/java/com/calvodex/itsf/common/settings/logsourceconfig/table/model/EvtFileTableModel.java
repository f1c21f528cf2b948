/*
 * Backs a table of event-file records for one device. The query reads ELAWindowsEvtFilesInfo,
 * getDefaultCriteria restricts it to the request's DEVICE_ID, and rows sort by EVTFILE_NAME
 * ascending by default. preAction puts a discovery status for that device into the response, and
 * customizeSearchResults sets isCheckedDisabled on each row using the configured-file list from
 * getConfiguredFileList. preAction, getDefaultCriteria and customizeSearchResults all read
 * DEVICE_ID, so the request must carry it.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.constants.EvtFileConfigConstants;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvtFileTableModel extends ClientTableDBModel implements Serializable
{

    private static final Logger LOGGER = Logger.getLogger(EvtFileTableModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAWindowsEvtFilesInfo"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    public void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            Long deviceId = tableRequestHandler.getLong("DEVICE_ID");
            // The arguments 3 and 10 are passed to the discovery implementation as given. A
            // missing DEVICE_ID or any failure is logged, and this method then sets no status.
            responseBuilder.setStatus(ImplProvider.getDiscoveryImpl().getObjectsDiscoveryStatus(3, 10, deviceId.longValue(), requestHandler.getLocale()));
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

    }

    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try {
            for(int i=0;i<resultJsonArray.length();i++){
                JSONObject object = resultJsonArray.getJSONObject(i);
                // The configured list is read from the database again for each row, always for the
                // same device.
                List<String> configuredFileList = getConfiguredFileList(tableRequestHandler.getLong("DEVICE_ID"));
                String evtFileName = (String) object.get("ELAWindowsEvtFilesInfo_EVTFILE_NAME");
                // isCheckedDisabled is true only for a file that is both in the predefined source
                // set and already configured. A predefined file that is not yet configured gives
                // false, as does a configured file outside the set.
                object.put("isCheckedDisabled",EvtFileConfigConstants.PREDEFINED_EVENTSOURCEFILES.contains(evtFileName) && configuredFileList.contains(evtFileName));
            }
            return resultJsonArray;
        }
        catch (Exception e){
            // Any failure, such as a missing DEVICE_ID or a non-string file name, makes the whole
            // result null instead of a partly marked array.
            return null;
        }
    }

    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        try{
                // Without DEVICE_ID the exception is logged and null is returned instead of a
                // criteria.
                long deviceID = tableRequestHandler.getLong("DEVICE_ID");
                return new Criteria(Column.getColumn("ELAWindowsEvtFilesInfo","DEVICE_ID"), deviceID,QueryConstants.EQUAL);
            }
         catch (Exception e){
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ELAWindowsEvtFilesInfo", "EVTFILE_NAME"), true);
    }
    /**
     * Returns the EVTFILE_NAME of every row for the device whose ISCONFIGURED is true, in the
     * order the rows are read, possibly empty. Database errors reach the caller as
     * DataAccessException.
     */
    public static List<String> getConfiguredFileList(long deviceId) throws DataAccessException {
        List<String> configuredFileList = new ArrayList<>();
        Criteria crit = new Criteria(
                Column.getColumn("ELAWindowsEvtFilesInfo", "DEVICE_ID"),
                deviceId,
                QueryConstants.EQUAL
        );
        // The combined criteria returned by and() is reassigned to crit, so the lookup applies
        // both the device and the ISCONFIGURED conditions.
        crit = crit.and(
                new Criteria(
                        Column.getColumn("ELAWindowsEvtFilesInfo", "ISCONFIGURED"),
                        true,
                        QueryConstants.EQUAL
                )
        );
        DataObject dobj = PersistenceHandler.getPersistence().get("ELAWindowsEvtFilesInfo", crit);
        Iterator<?> itr = dobj.getRows("ELAWindowsEvtFilesInfo");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            configuredFileList.add((String) row.get("EVTFILE_NAME"));
        }
        return configuredFileList;
    }

}
