/*
 * Supplies the servers and run check for file analysis schedules. The constructor binds the
 * "fileAnalysis" category handler and registers it as an observer. getSelectedServers turns the
 * schedule's category report rows into distinct Server objects named through
 * FileAnalysisServerManager. canBeRun limits this handler to schedules of the file analysis
 * module.
 */
package com.calvodex.dsp.fileanalysis.objects.schedulereports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.schedule.component.CategoryHandlerFactory;
import com.calvodex.dsp.schedule.functions.ScheduleModuleUtil;
import com.calvodex.dsp.schedule.functions.ServerHandler;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileAnalysisScheduleServerHandler extends ServerHandler
{

    public FileAnalysisScheduleServerHandler()
    {
        try
        {
            // If the factory call or registration throws, the exception is only printed and
            // construction still completes.
            this.categoryHandler = CategoryHandlerFactory.getInstance("fileAnalysis");
            this.registerObserver(this.categoryHandler);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Server ids go through a HashSet, so several rows for one server give a single Server, and
     * the list order is not tied to row order. For example, rows with SERVER_ID 4, 4 and 9 give
     * two servers.
     */
    @Override
    protected List<Server> getSelectedServers(Object dsp_schedule_id) throws Exception
    {
        List<Server> serverList = new ArrayList();
        Set<Long> serverIdList = new HashSet();

        Criteria paramCri = new Criteria(Column.getColumn("DspScheduleCategoryReport", "DSP_SCHEDULE_ID"), dsp_schedule_id, QueryConstants.EQUAL);
        DataObject dataObj = DataAccess.get("DspScheduleCategoryReport", paramCri);
        Iterator<Row> iter = dataObj.getRows("DspScheduleCategoryReport");
        while (iter.hasNext())
        {
            Row row = iter.next();
            serverIdList.add((Long) row.get("SERVER_ID"));
        }
        for (Long serverId : serverIdList)
        {
            Server server = new Server();
            HashMap<String, Object> serverInfo = FileAnalysisServerManager.getServerInfo(serverId);
            server.setServerId(serverId);
            server.setServerName((String) serverInfo.get("SERVER_NAME"));
            serverList.add(server);
        }
        return serverList;
    }

    @Override
    protected boolean canBeRun(Schedule object)
    {
        return object.getModuleId().equals(ScheduleModuleUtil.getModuleId("fileAnalysis"));
    }
}
