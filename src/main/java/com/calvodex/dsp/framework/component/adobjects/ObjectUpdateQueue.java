/*
 * Buffers object rows from producers and writes them to the database in batches on its own thread,
 * which the constructor starts. addToQueue collects GUIDs and per-table row lists under the lock
 * obj and tracks pending GUIDs for each generation id. The run loop wakes every 300 ms, or earlier
 * at 500 buffered GUIDs, swaps the buffers out under the lock, and writes them outside it.
 * Producers block while 2000 or more GUIDs are pending. setProps must come first for a generation
 * id, since addToQueue, isCompleted and setUpdateResult all read its property table.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.dsp.framework.utils.query.DBObjectUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectUpdateQueue extends Thread {
	/**
	 * Set by shutDown. The run loop ends after its current cycle, and from then on isCompleted
	 * reports true for every id.
	 */
	private boolean shutDown = false;

	/**
	 * Pending GUIDs, each held once. Each process call replaces this list with a new one.
	 */
	private ArrayList guidList = null;

	/**
	 * Maps a table name to the rows appended by all producers for the pending batch. It is
	 * replaced together with guidList.
	 */
	private Hashtable tableRowMap = null;

	private Hashtable relationalTableRowMap = null;

	/**
	 * Serves as both the lock and the wake-up monitor shared by producers and the run loop.
	 */
	private Object obj = new Object();

	private int totalCount = 0;

	/**
	 * For each generation id, holds resultTableName, resultHandling, isCompleted as the string
	 * true or false, updateResult, and the GUIDs queued since the last process.
	 */
	private Hashtable generationIdPropMap = null;

	/**
	 * baseTableName and tableKey are shared by every generation id, so the last setProps call
	 * decides them.
	 */
	private String baseTableName = null;

	protected String tableKey = "OBJECT_GUID";

	public static Logger reportLogger = Logger.getLogger("ReportLogger");

	public ObjectUpdateQueue() {
		reportLogger.log(Level.INFO, "Initialiazing Report Queue");
		this.guidList = new ArrayList();
		this.tableRowMap = new Hashtable();
		this.relationalTableRowMap = new Hashtable();
		this.generationIdPropMap = new Hashtable();
		totalCount = 0;
		start();
	}

	/**
	 * A run counts as done when none of its GUIDs wait in the buffer and the write batch that held
	 * them has finished, which sets isCompleted back to true.
	 */
	public boolean isCompleted(Long generationId) {
		if (shutDown) {
			if (guidList.size() > 0) {
				reportLogger.log(Level.INFO, "BUG : It Should not happen " + guidList);
			}
			return true;
		}
		Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
		ArrayList guids = (ArrayList) genProp.get("guids");
		if (guids != null && guids.size() > 0) {
			return false;
		}
		if (genProp.get("isCompleted").equals("false")) {
			return false;
		}
		return true;
	}

	public void shutDown() {
		shutDown = true;
	}

	public void setProps(Long generationId, Hashtable props) {
		baseTableName = (String) props.get("baseTableName");
		if (props.get("tableKey") != null) {
			tableKey = (String) props.get("tableKey");
		}
		Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
		if (genProp == null) {
			genProp = new Hashtable();
		}
		genProp.put("resultTableName", props.get("resultTableName"));
		genProp.put("resultHandling", props.get("resultHandling"));
		// A run stays marked done until its first addToQueue call.
		genProp.put("isCompleted", "true");
		generationIdPropMap.put(generationId, genProp);
	}

	public void waitForUpdate(long t) {
		try {
			synchronized (obj) {
				obj.wait(t);
			}
		} catch (Exception ex) {
			reportLogger.log(Level.SEVERE, "waitForUpdate exception", ex);
		}
	}

	public void setUpdateResult(Long generationId) {
		Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
		genProp.put("updateResult", "true");
	}

	public void addToQueue(Long generationId, String guid, Hashtable map, Hashtable relationalMap) {
		synchronized (obj) {
			if (!(guidList.contains(guid))) {
				guidList.add(guid);
			}
			addToQueue(map, tableRowMap);
			addToQueue(relationalMap, relationalTableRowMap);
			Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
			ArrayList guids = (ArrayList) genProp.get("guids");
			genProp.put("isCompleted", "false");
			if (guids == null) {
				guids = new ArrayList();
			}
			guids.add(guid);
			genProp.put("guids", guids);

			// At 500 buffered GUIDs the run loop is woken early instead of waiting out its 300 ms.
			if (guidList.size() >= 500) {
				obj.notifyAll();
			}
			// Waiting releases obj, so the run loop can take the lock and drain the buffer
			// meanwhile.
			waitForProcess();
		}
	}

	private void waitForProcess() {
		// Rechecks every 100 ms, and returns once process has swapped out the buffer.
		while (guidList.size() >= 2000) {
			try {
				reportLogger.log(Level.INFO, "waiting:" + guidList.size());
				obj.wait(100);
			} catch (InterruptedException ex) {
				reportLogger.log(Level.SEVERE, "waitForProcess exception", ex);
			}
		}
	}

	/**
	 * Merges each table's row list into the pending map, creating the list on first use.
	 */
	private void addToQueue(Hashtable map, Hashtable tableRowMap) {
		Enumeration enumeration = map.keys();
		while (enumeration.hasMoreElements()) {
			String tableName = (String) enumeration.nextElement();
			ArrayList source = (ArrayList) map.get(tableName);
			ArrayList destination = (ArrayList) tableRowMap.get(tableName);
			if (destination == null) {
				destination = new ArrayList();
				tableRowMap.put(tableName, destination);
			}
			destination.addAll(source);
		}
	}

	/**
	 * Swaps the buffers and moves each run's pending GUIDs out of its genProp while holding the
	 * lock. The write happens after the lock is released, so producers can keep filling the new
	 * buffers.
	 */
	public void process() {
		try {
			ArrayList l = null;
			Hashtable h = null;
			Hashtable relMap = null;
			Hashtable genGuidMap = new Hashtable();
			synchronized (obj) {
				if (this.guidList.size() == 0) {
					return;
				}
				l = this.guidList;
				h = this.tableRowMap;
				relMap = this.relationalTableRowMap;
				this.guidList = new ArrayList();
				this.tableRowMap = new Hashtable();
				relationalTableRowMap = new Hashtable();
				Enumeration e = generationIdPropMap.keys();
				while (e.hasMoreElements()) {
					Long generationId = (Long) e.nextElement();
					Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
					ArrayList guidList = (ArrayList) genProp.remove("guids");
					if (guidList != null) {
						genGuidMap.put(generationId, guidList);
					}
				}
			}
			totalCount += l.size();
			DBObjectUtil.addOrUpdate(baseTableName, tableKey, l, h, relMap);
			// Only after the write are runs marked completed, and only if no GUIDs arrived for
			// them after the swap. A run that received more GUIDs waits for the next batch.
			processResult(genGuidMap);
			reportLogger.log(Level.INFO, "Completing the Updation with the total count of " + totalCount);
		} catch (Exception ex) {
			reportLogger.log(Level.SEVERE, "process exception:", ex);
			ex.printStackTrace();
		}
	}

	private void processResult(Hashtable genGuidMap) {
		Enumeration e = genGuidMap.keys();
		while (e.hasMoreElements()) {
			Long generationId = (Long) e.nextElement();
			synchronized (obj) {
				Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
				ArrayList guidList = (ArrayList) genProp.get("guids");
				if (guidList == null || guidList.size() == 0) {
					genProp.put("isCompleted", "true");
				}
			}
		}
	}

	public void checkAndProcess() {
		waitForUpdate(300);
		process();
	}

	/**
	 * Loops until shutDown is set. Each cycle waits up to 300 ms, then writes whatever is
	 * buffered.
	 */
	@Override
	public void run() {
		try {
			while (!shutDown) {
				checkAndProcess();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
