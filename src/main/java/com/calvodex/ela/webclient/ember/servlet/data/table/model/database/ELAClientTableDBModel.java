/*
 * Builds the table data adapter from values kept in the HTTP session: the client time zone, the
 * display date format, and start and end dates converted into long time bounds. If
 * getDefaultSelectQuery returns a query, it replaces the one the adapter was built with.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;

import java.util.TimeZone;

public class ELAClientTableDBModel extends ClientTableDBModel {
        public ClientTableDataAdapter loadAdapter(final ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler)throws BaseStatusCode{
        String dateFormat           = DateFormatUtil.getDisplayDateformat();
        // The session's clientTimeZoneID attribute is read as an offset string and converted to a
        // TimeZone.
        TimeZone timeZone           = CommonUtil.getTimezoneFromOffset( (String) requestHandler.getRequest().getSession().getAttribute("clientTimeZoneID"));
        // startDate and endDate must be in the session. toString on a missing attribute throws
        // NullPointerException, which is not a BaseStatusCode.
        TimePack timePack           = new TimePack( requestHandler.getRequest().getSession().getAttribute("startDate").toString(), requestHandler.getRequest().getSession().getAttribute("endDate").toString(),timeZone);
        Long startTime              = timePack.getStartTimeInLong();
        Long endtTime               = timePack.getEndTimeInLong();
        ClientTableDBDataAdapter clientTableDataAdapter = new ClientTableDBDataAdapter( tableRequestHandler.getTableIdentifier(), requestHandler.getLocale(), timeZone, dateFormat, startTime, endtTime);
        if(clientTableDataAdapter != null){
            // A null query keeps the query the adapter built from the table identifier.
            SelectQuery selectQuery = getDefaultSelectQuery();
            if(selectQuery != null){
               clientTableDataAdapter.setSelectQuery(selectQuery);
            }
        }
        return clientTableDataAdapter;
    }
}
