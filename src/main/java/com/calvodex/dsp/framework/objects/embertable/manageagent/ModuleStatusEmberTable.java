/*
 * Builds the module-status table for one agent, taken from the AGENT_ID in the client input. It
 * first decides whether the agent counts as a file server. If DspAgentModuleMapping has rows for
 * the agent, it is one unless some row has MODULE_ID 4. With no mapping rows, it is one only if
 * its computer record has an operating system containing "server". A file server gets two rows
 * (file audit and file analysis); any other agent gets one endpoint row. Each row holds a
 * localized module name, a localized status and a severity. getCount always answers 2, whichever
 * branch getData takes.
 */
package com.calvodex.dsp.framework.objects.embertable.manageagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.base.LicenseNotifier;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.constants.ModuleIDConstants;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ModuleStatusEmberTable implements DefaultEmberTable {

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built object to
	 * other threads.
	 */
	private static volatile ModuleStatusEmberTable instance = null;

	private static Logger logger = Logger.getLogger(ModuleStatusEmberTable.class.getName());

	public static ModuleStatusEmberTable getInstance() {
		if (instance == null) {
			synchronized (ModuleStatusEmberTable.class) {
				// Second check under the lock, so two threads that both saw null still create only
				// one instance.
				if (instance == null) {
					instance = new ModuleStatusEmberTable();
				}
			}
		}
		return instance;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();  //no i18n
		JSONObject jsonData = emberTable.getClientInput();
		// The value is read through toString, so both a JSON number and a numeric string work;
		// anything else throws NumberFormatException out of getData.
		Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());	//No I18N

		// Starts as true and is only ever cleared by the checks below.
		Boolean isFileServer = Boolean.TRUE;

		// 0 = equal
		Criteria criteria = new Criteria(Column.getColumn("DspAgentModuleMapping", "AGENT_MSI_ID"), agentID, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DspAgentModuleMapping", criteria); //No I18N
		if(!dObj.isEmpty()) {
			Iterator<Row> rows = dObj.getRows("DspAgentModuleMapping"); //No I18N
			while (rows.hasNext()) {
				Row row = rows.next();
				// One matching row is enough: mapping rows with modules 2 and 4 give FALSE, rows
				// with only 2 and 3 keep TRUE.
				if (row.getLong("MODULE_ID").equals(4L)) {
					isFileServer = Boolean.FALSE;			// Not I18N
				}
			}
		} else {
			AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);
			// 0 = equal, 12 = contains
			Criteria guidCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), agentObj.getObjectGUID(), 0);		//NO I18N
			// Contains-match on "server", so an operating system string such as "Windows Server
			// 2019" qualifies, while a desktop system leaves the result empty.
			guidCriteria = guidCriteria.and(Column.getColumn("DspComputerGeneralDetails", "OPERATING_SYSTEM"), "server", 12);  //No I18N
			DataObject computerDobj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", guidCriteria);  //No I18N
			if (computerDobj.isEmpty()) {
				isFileServer = Boolean.FALSE;													// Not I18N
			}
		}
		ArrayList<HashMap<String, Object>> agentData = new ArrayList<HashMap<String, Object>>();
		// This first map is replaced in each branch before use.
		HashMap<String, Object> tableRow = new HashMap<String, Object>();
		if(isFileServer) {
			LicenseNotifier notifier = ModuleInitializer.getInstance().getLicenseNotifier(ModuleIDConstants.FILE_AUDIT);  //No I18N
			tableRow = new HashMap<String, Object>();
			tableRow.put("MODULE_NAME", rb.getObject("fap.FAPTotalTabs.FileAudit"));  //No I18N
			// Defaults are written first so the row still has a status and severity when no
			// notifier is registered for the module.
			tableRow.put("ENABLE_DISABLE_STATUS", rb.getObject(ConfigurationStatus.NOT_CONFIGURED.toString())); //No I18N
			tableRow.put("SEVERITY", ConfigurationStatus.NOT_CONFIGURED.getSeverity());  //No I18N
			if (notifier != null) {
				// When present, the notifier's per-agent status overwrites both defaults; the
				// status's toString doubles as the resource key.
				ConfigurationStatus confStatus = notifier.getServerStatus(agentID);
				tableRow.put("ENABLE_DISABLE_STATUS", rb.getObject(confStatus.toString()));  //No I18N
				tableRow.put("SEVERITY", confStatus.getSeverity());  //No I18N
			}
			agentData.add(tableRow);

			notifier = ModuleInitializer.getInstance().getLicenseNotifier(ModuleIDConstants.FILE_ANALYSIS);			//No I18N
			tableRow = new HashMap<String, Object>();
			tableRow.put("MODULE_NAME", rb.getObject("fap.FAPTotalTabs.FileAnalysis"));				//No I18N
			tableRow.put("ENABLE_DISABLE_STATUS", rb.getObject(ConfigurationStatus.NOT_CONFIGURED.toString())); //No I18N
			tableRow.put("SEVERITY", ConfigurationStatus.NOT_CONFIGURED.getSeverity());   //No I18N
			if (notifier != null) {
				ConfigurationStatus confStatus = notifier.getServerStatus(agentID);
				tableRow.put("ENABLE_DISABLE_STATUS", rb.getObject(confStatus.toString()));   //No I18N
				tableRow.put("SEVERITY", confStatus.getSeverity());   //No I18N
			}
			agentData.add(tableRow);
		} else {
			// Non-file-server agents get exactly one row, built the same way from the endpoint
			// notifier.
			LicenseNotifier notifier = ModuleInitializer.getInstance().getLicenseNotifier(ModuleIDConstants.ENDPOINT);			//No I18N
			tableRow = new HashMap<String, Object>();
			tableRow.put("MODULE_NAME", rb.getObject("fap.FAPTotalTabs.Endpoint"));				//No I18N
			tableRow.put("ENABLE_DISABLE_STATUS", rb.getObject(ConfigurationStatus.NOT_CONFIGURED.toString()));   //No I18N
			tableRow.put("SEVERITY", ConfigurationStatus.NOT_CONFIGURED.getSeverity());   //No I18N
			if (notifier != null) {
				ConfigurationStatus confStatus = notifier.getServerStatus(agentID);
				tableRow.put("ENABLE_DISABLE_STATUS", rb.getObject(confStatus.toString()));   //No I18N
				tableRow.put("SEVERITY", confStatus.getSeverity());   //No I18N
			}
			agentData.add(tableRow);
		}
		return agentData;
	}

	@Override
	public int getCount(EmberTable emberTable) throws Exception {
		// Fixed count, not derived from the rows getData returns.
		return 2;
	}

}
