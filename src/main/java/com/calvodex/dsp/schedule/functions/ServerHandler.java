/*
 * Handles the server part of a schedule. createObject builds one Server from JSON, and getObject
 * loads the selected servers of a DSP schedule and fills in each one's categories through
 * categoryHandler. As an Observer it receives the Schedule during a save or update. When canBeRun
 * allows it, it passes each Server to its own observers, then copies the DspSchedule row's
 * DSP_SCHEDULE_ID onto every DspScheduleCategoryReport row in the shared DataObject. canBeRun
 * returns false in this class, so this class's update does nothing.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.Server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class ServerHandler implements Handler,Observer,ScheduleObserver {

	protected static Logger logger = Logger.getLogger("ScheduleReportLogger");
	
	/**
	 * Nothing here assigns categoryHandler, but createObject and getObject both call it, so it
	 * must be set before either runs.
	 */
	protected CategoryHandler categoryHandler;
	/**
	 * This list belongs to each instance, unlike ScheduleHandler's static list.
	 */
	protected List<Observer> observerList = new ArrayList<Observer>();

	public Server getServer(Object dspScheduleId) throws Exception {
		return null;
	}

	abstract protected List<Server> getSelectedServers(Object dspScheduleId) throws Exception;

	@Override
	public Object createObject(Object object) throws Exception {
		Server server = new Server();
		// The JSON must carry serverName and a numeric serverId. The categories are built from the
		// server id.
		JSONObject jsonObject = (JSONObject) object;
		server.setServerName(jsonObject.get("serverName").toString());
		server.setCategories((ArrayList) categoryHandler.createObject(jsonObject.getLong("serverId")));
		return server;
	}

	@Override
	public Object getObject(Object dsp_schedule_id) throws Exception {
		List<Server> serverList = getSelectedServers(dsp_schedule_id);
		for(Server server : serverList){
			// The cast requires the id to be a Long. Each server gets the id before it is passed
			// to categoryHandler.getObject.
			server.setDspScheduleId((Long)dsp_schedule_id);
			server.setCategories((ArrayList) categoryHandler.getObject(server));
		}
		return serverList;
	}

	@Override
	public Object deleteObject(Object object) throws Exception {
		return null;
	}

	@Override
	public Object saveObject(Object object) throws Exception {
		return null;
	}

	@Override
	public Object updateObject(Object object) throws Exception {
		return null;
	}
	
	@Override
	public void update(DataObject dataObject, Object object) throws Exception {
		if(canBeRun((Schedule) object)){
		logger.info("Running ServerHandler update for "+((Schedule) object).getModuleId());
		List<Server> serverlist = ((Schedule) object).getServer();
		for (Server server : serverlist) {
			notifyObservers(dataObject, server);
		}
		// Runs after the servers' observers, so any category report rows they added receive the
		// id. This step needs a DspSchedule row to be present in dataObject.
		Row row = dataObject.getFirstRow("DspSchedule");
		updateDSPScheduleId(dataObject,row.get("DSP_SCHEDULE_ID"));
		}
		
	}
	
	protected boolean canBeRun(Schedule object) {
		return false;
	}

	private void updateDSPScheduleId(DataObject dataObject, Object dsp_schedule_id) throws Exception{
		Iterator<Row> iter = dataObject.getRows("DspScheduleCategoryReport");
		while(iter.hasNext()){
			Row row = iter.next();
			row.set("DSP_SCHEDULE_ID",dsp_schedule_id);
		}
		
	}

	@Override
	public void registerObserver(Observer o) {
		observerList.add(o);
	}

	/**
	 * Does nothing, so an observer stays registered once added.
	 */
	@Override
	public void unregisterObserver(Observer o) {

	}

	@Override
	public void notifyObservers(DataObject dataObject,Object object) throws Exception{
						
		for (Observer observer : observerList){
			observer.update(dataObject, object);		
		}
	}

}
