/*
 * Turns an incident into response tasks and puts them on a persistent queue. A single lazily
 * created instance owns that queue and a thread pool executor that is monitored by a
 * ResponseMonitor. For each response id configured for the incident, the first request loads the
 * response type's class name from the database and builds the task by reflection. That first task
 * is cached as a prototype, and later tasks are copied from it with the new event data. The
 * overloads of runResponsesForIncident turn their input into an event JSON and pass it to the
 * four-argument JSONObject version.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.eventcollection.PersistentLinkedQueue;
import com.calvodex.dsp.framework.component.incidents.DspIncidentUtilities;
import com.calvodex.dsp.framework.objects.threadpool.DSPThreadPoolExecutor;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.utils.ExceptionUtils;
import org.json.JSONObject;

public class DspIncidentResponseManager {

	private static Logger logger = Logger.getLogger(DspIncidentResponseManager.class.getName());

	protected static volatile DspIncidentResponseManager instance = null;
	private HashMap<Long, ResponseProcessTask> responsePrototype = new HashMap<>();
	public DSPThreadPoolExecutor executor = null;

	/**
	 * Creation happens inside the class lock, and the executor is set up before the responses.
	 */
	public static DspIncidentResponseManager getInstance() {
		if (instance == null) {
			synchronized (DspIncidentResponseManager.class) {
				if (instance == null) {
					instance = new DspIncidentResponseManager();
					instance.initializeExecutor();
					instance.initializeResponses();
				}
			}
		}
		return instance;
	}

	public static final int THREAD_POOL_SIZE = 10;
	protected PersistentLinkedQueue<ResponseProcessTask> responseQueue = null;

	private DspIncidentResponseManager() {
		// Tasks are held by a PersistentLinkedQueue whose directory is under
		// server.home/Tmp/responseTmp.
		responseQueue = new PersistentLinkedQueue<>("ResponseProcessor",
				System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "responseTmp", 200,
				new ResponseDumpFileProcessor());
	}

	private void initializeResponses() {
	}

	private void initializeExecutor() {
		// ResponseMonitor receives the static instance, so this method must run after instance is
		// assigned, as getInstance does.
		Thread monitorThread = new ResponseMonitor(instance);
		executor = DSPThreadPoolExecutor.getInstance("IncidentResponseExecutor", null, Boolean.FALSE, monitorThread);
		// The pool has a core size of 1 and grows to at most THREAD_POOL_SIZE (10) threads.
		executor.setMaximumCoreSize(1);
		executor.setMaximumPoolSize(THREAD_POOL_SIZE);
		executor.startExecutor();
	}

	protected DSPThreadPoolExecutor getThreadPoolExecuter() {
		return executor;
	}

	/**
	 * ThresholdCount from the incident object is copied into the event JSON before delegating. If
	 * a key is missing, the exception is printed and no responses run.
	 */
	public void runResponsesForIncident(JSONObject incidentEventObject, Row eventRow, Long moduleId, Long sourceId) {
		try {
			JSONObject eventRowObject = eventRow.getAsJSON();
			eventRowObject.put("ThresholdCount", incidentEventObject.getLong("ThresholdCount"));
			this.runResponsesForIncident(incidentEventObject.getLong("IncidentId"), eventRowObject, moduleId, sourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void runResponsesForIncident(Long incidentId, Row eventRow, Long moduleId, Long sourceId) {
		try {
			this.runResponsesForIncident(incidentId, eventRow.getAsJSON(), moduleId, sourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null sourceId means that setSourceId is skipped on every task.
	 */
	public void runResponsesForIncident(Long incidentId, Row eventRow, Long moduleId) {
		this.runResponsesForIncident(incidentId, eventRow, moduleId, null);
	}

	public void runResponsesForIncident(Long incidentId, JSONObject eventRow, Long moduleId) {
		this.runResponsesForIncident(incidentId, eventRow, moduleId, null);
	}

	/**
	 * Each response id is handled on its own. A null task or an exception is logged, and the loop
	 * moves on to the next id.
	 */
	public void runResponsesForIncident(Long incidentId, JSONObject eventRow, Long moduleId, Long sourceId) {
		Long[] responseIdList = DspIncidentUtilities.getInstance().getResponsesForIncident(incidentId);
		/** RESPONES APPLY LOOP START for each incident **/
		for (Long responseId : responseIdList) {
			logger.info("processing response for response id " + responseId + " incident id : " + incidentId
					+ "source id " + sourceId + " module id : " + moduleId);
			try {
				ResponseProcessTask rpTask = getResponseObject(incidentId, responseId, eventRow);
				if (rpTask != null) {
					rpTask.setModuleId(moduleId);
					if (sourceId != null) 
						rpTask.setSourceId(sourceId);
					execute(rpTask);
				} else {
					logger.severe("RP Task null for " + responseId + " incident id : " + incidentId);
				}
			} catch (Exception e) {
				logger.severe("Error while processing response for response id " + responseId + " incident id : "
						+ incidentId + " " + e.getMessage() + " " + e.getMessage() + " "
						+ ExceptionUtils.getStackTrace(e));
			}
		}
	}

	/**
	 * Only enqueues the task and always returns true.
	 */
	public Boolean execute(ResponseProcessTask rpTask) {
		responseQueue.add(rpTask);
		return true;
	}

	/**
	 * Returns null if no matching response type row exists, or if any query or reflection step
	 * throws. Subclasses need a (Long, JSONObject, Long) constructor for the first build and a
	 * (own class, JSONObject) constructor for copies, as BlockUSBResponse provides.
	 */
	public ResponseProcessTask getResponseObject(Long incidentId, Long responseId, JSONObject eventRow) {
		ResponseProcessTask rpTask = null;
		try {
			Row responseRow = null;
			if (!responsePrototype.containsKey(responseId)) {

				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DspIncidentResponses"));
				Criteria criteria = new Criteria(Column.getColumn("DspIncidentResponses", "RESPONSE_ID"), responseId, QueryConstants.EQUAL);
				// Only response types with RESPONSE_SIDE_ID 1 match. Since a miss caches nothing,
				// an unmatched id repeats this query on every call.
				criteria = criteria.and(new Criteria(Column.getColumn("DspIncidentResponseTypes", "RESPONSE_SIDE_ID"),1L, QueryConstants.EQUAL));
				Join join = new Join("DspIncidentResponses", "DspIncidentResponseTypes",new String[]{"RESPONSE_TYPE_ID"}, new String[]{"RESPONSE_TYPE_ID"}, Join.INNER_JOIN);
				sq.addJoin(join);
				sq.setCriteria(criteria);
				sq.addSelectColumn(Column.getColumn(null, "*"));
				DataObject dObj = CommonUtil.getPersistence().get(sq);
				if (!dObj.isEmpty() && dObj.containsTable("DspIncidentResponseTypes")) {					
					responseRow = dObj.getFirstRow("DspIncidentResponseTypes");

					if (responseRow != null) {
						Class cl = Class.forName((String) responseRow.get("CLASS_NAME"));
						Constructor c = cl.getConstructor(new Class[]{Long.class,JSONObject.class,Long.class});
						rpTask = (ResponseProcessTask) c.newInstance(responseId, eventRow, incidentId);

						logger.log(Level.INFO, "Created response for responseid " + responseId);
						if (rpTask != null) {
							// The task returned from this first call is the same object that is
							// kept as the prototype.
							responsePrototype.put(responseId, rpTask);
						}
					}
				}
			} else {
				// Build a new task from the cached prototype of this response
				ResponseProcessTask rpTaskProto = responsePrototype.get(responseId);
				Class cl = rpTaskProto.getClass();
				// getConstructor needs an exact parameter match, so the copy constructor's first
				// parameter must be the prototype's own class.
				Constructor c = cl.getConstructor(new Class[]{cl,JSONObject.class});
				rpTask = (ResponseProcessTask)c.newInstance(rpTaskProto, eventRow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rpTask;
	}
}
