/*
 * Server-level handler for file-audit schedules. The constructor fetches the "fileAudit" category
 * handler and passes it to registerObserver. createObject builds a Server from a JSON request and
 * takes its categories from that category handler. getSelectedServers rebuilds the servers of a
 * stored schedule from its category-report rows, and canBeRun accepts only schedules whose module
 * id is the file-audit one.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.schedule.component.CategoryHandlerFactory;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FileAuditScheduleServerHandler extends ServerHandler{

    /**
     * A failure from the factory is only printed, so construction still succeeds but no category
     * observer is registered.
     */
    public FileAuditScheduleServerHandler () {
        try {
            categoryHandler = CategoryHandlerFactory.getInstance("fileAudit");
            registerObserver(categoryHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createObject(Object object) throws Exception {
        Server server = new Server();
        JSONObject jsonObject = (JSONObject) object;
        server.setServerName(jsonObject.get("serverName").toString());
        // The same JSON object is handed to the category handler, whose result is cast to a raw
        // ArrayList of categories.
        server.setCategories((ArrayList)categoryHandler.createObject(jsonObject));
        return server;
    }

    @Override
    protected List<Server> getSelectedServers(Object dsp_schedule_id) throws Exception {
        List<Server> serverList = new ArrayList<Server>();
        // A set is used because a server appears in one row per scheduled category or report; each
        // server is listed once, in set order rather than row order.
        Set<Long> serverIdList = new HashSet<Long>();
        Criteria paramCri = new Criteria(Column.getColumn("DspScheduleCategoryReport", "DSP_SCHEDULE_ID"), dsp_schedule_id, QueryConstants.EQUAL);
        DataObject dataObj = DataAccess.get("DspScheduleCategoryReport", paramCri);
        Iterator<Row> iter = dataObj.getRows("DspScheduleCategoryReport");
        while (iter.hasNext()) {
            Row row = iter.next();
            serverIdList.add((Long) row.get("SERVER_ID"));
        }
        for (Long serverId : serverIdList) {
            Server server = new Server();
            // Each distinct server id triggers one server-info lookup, and only SERVER_NAME is
            // taken from the returned map.
            HashMap<String, Object> serverInfo = FileServerManager.getInstance().getServerInfo(serverId);
            server.setServerId(serverId);
            server.setServerName((String) serverInfo.get("SERVER_NAME"));
            serverList.add(server);
        }
        return serverList;
    }

    @Override
    protected boolean canBeRun(Schedule object) {
        // Calls equals on the schedule's module id, so a schedule without a module id throws
        // instead of returning false.
        return object.getModuleId().equals(ScheduleModuleUtil.getModuleId("fileAudit"));
    }
}
