/*
 * Technician-audit version of the ES table model. It uses a detailed adapter and limits the query
 * to the time window and to the techaudit_ indices in range. It applies filter and search criteria
 * through TechnicianAuditTableHandler and adds a computed field telling whether a row has old or
 * new values. The start and end times set in loadAdapter are read back in addCriteriaForTable, and
 * loadResult returns at once when no index falls in the window.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.model.technician.audit;

import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataDetailedAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableIndexDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.model.ClientTableESModel;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianAuditTableModel extends ClientTableESModel {

    private static final Logger LOGGER = Logger.getLogger(TechnicianAuditTableModel.class.getName());


    public void addCriteriaForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode {
        
        ClientTableESDataAdapter esDataAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        long startTime = esDataAdapter.getStartTime();
        long endTime = esDataAdapter.getEndTime();
        // The query's time filter keeps the exact requested start; only after this is start
        // replaced by the value from getMonthlyIndexStartDateInMillis, which is used only to
        // choose indices.
        esDataAdapter.setTimeRange(startTime, endTime);
        startTime = ElasticUtils.getMonthlyIndexStartDateInMillis(startTime);
        // The index calls take seconds, hence the division by 1000: 1700000000000 ms becomes
        // 1700000000. Unarchiving runs before the techaudit_ index set is listed and narrowed to
        // the window.
        ArchiveManager.unArchiveIndices(Node.getClient(), startTime / 1000, endTime / 1000, true, "techaudit_");
        HashSet<String> indicesInRange = LogSearchUtils.getIndicesInRange(ElasticUtils.getIndicesSet(Node.getClient(), "techaudit_"), startTime / 1000, endTime / 1000);
        esDataAdapter.setIndices(indicesInRange.toArray(new String[indicesInRange.size()]));


        // Each object is null when the request lacks it, and the handler accepts both being null.
        JSONObject filterCriteria = (JSONObject) tableRequestHandler.getOptObject("FILTER_CRITERIA", null);
        JSONObject searchValues = (JSONObject) tableRequestHandler.getOptObject("SEARCH", null);
        TechnicianAuditTableHandler.addFilterCriteria(filterCriteria, searchValues, esDataAdapter);

        // The inline script yields true when OLDVALUE or NEWVALUE exists, is non-empty and is not
        // the text {}, and the adapter exposes it as the SHOW_MORE_DETAILS_POPUP script field.
        Script script = new Script(ScriptType.INLINE,"painless","if((doc.containsKey('OLDVALUE') && !doc['OLDVALUE'].empty && doc['OLDVALUE'].value != '{}') || (doc.containsKey('NEWVALUE') && !doc['NEWVALUE'].empty  && doc['NEWVALUE'].value != '{}')) { return true} else {return false}", Collections.emptyMap());
        esDataAdapter.addScriptField("SHOW_MORE_DETAILS_POPUP", script);
    }

    @Override
    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder builder) throws BaseStatusCode, JSONException {
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;

        // With no index in range the search is skipped, and the client gets zero rows with a total
        // count of 0.
        if(tableAdapter.getIndices().length < 1) {
            builder.setTotalCount(0l);
            return new JSONArray();
        }

        return super.loadResult(requestHandler, tableRequestHandler, tableDataAdapter, builder);
    }



    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode{
        TimeZone timeZone = CommonUtil.getTimezoneFromOffset((String) requestHandler.getRequest().getSession().getAttribute("clientTimeZoneID"));
        // Same setup as the parent's loadAdapter but with ClientTableESDataDetailedAdapter;
        // startDate and endDate must still be in the session, or toString throws
        // NullPointerException.
        ClientTableIndexDataAdapter tableDataAdapter = new ClientTableESDataDetailedAdapter(tableRequestHandler.getTableIdentifier(),requestHandler.getLocale(),timeZone,DateFormatUtil.getDisplayDateformat());
        TimePack timePack = new TimePack(requestHandler.getRequest().getSession().getAttribute("startDate").toString(), requestHandler.getRequest().getSession().getAttribute("endDate").toString(), timeZone);
        tableDataAdapter.setStartTime(timePack.getStartTimeInLong());
        tableDataAdapter.setEndTime(timePack.getEndTimeInLong());
        return tableDataAdapter;
    }
}
