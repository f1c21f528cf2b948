/*
 * Concrete listener for logon agent installs. start builds a LogonAgentInstallationProcess,
 * registers it through initialize and starts it. Each pool task then calls updateDB with one
 * machine's Properties: the status is trimmed, an audit result is written under generationId, and
 * the machine's AgentComputerDetails row is inserted, updated or deleted according to the action
 * and the stored status. When the run is complete, the domain's installed-machines marker file is
 * refreshed and the session is removed from ServerThreadPool.
 */
package com.calvodex.adssp.server.configuration.logonagent.installer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentListener;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogonAgentInstallationListener extends LogonAgentListener
{
	private static Logger logger = Logger.getLogger(LogonAgentInstallationListener.class.getName());
	
	/**
	 * Keeps an empty marker file under server.dir/logs that exists only while the domain has at
	 * least one row with install or reinstall success.
	 */
	public static void installedMachines(String domainName)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("AgentComputerDetails", "DOMAIN_NAME"), domainName, 0);
			Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", "INSTALL_STATUS"), "adssp_admin_gina_install_success", 0);
			crit = crit.or(new Criteria(Column.getColumn("AgentComputerDetails", "INSTALL_STATUS"), "adssp_admin_gina_reinstall_success", 0));
			criteria = criteria.and(crit);
			DataObject dataObject = CommonUtil.getPersistence().get("AgentComputerDetails", criteria);
			String productPath = System.getProperty("server.dir");
			// The path is built with backslash separators.
			String fileName = productPath + "\\logs\\" + domainName + "_InstalledMachines.txt";
			File f = new File(fileName);
			if (!dataObject.isEmpty())
			{
				if (!f.exists())
				{
					f.createNewFile();
					logger.log(Level.INFO, "The file " + domainName + "_InstalledMachines.txt has been created");
				}
			}
			else if (f.exists())
			{
				f.delete();
				logger.log(Level.INFO, "The file " + domainName + 
						"_InstalledMachines.txt has been deleted, as there are no installed machines present");
			}
		}
		catch (Exception e)
		{
			// Failures are only printed, so callers never learn that the marker file was not
			// updated.
			e.printStackTrace();
		}
	}
	
	public void start(String sessionId, List<Properties> selectedComputers, String domainName, String installWith, String installAction)
	{
		logger.log(Level.INFO,"Install With : " + installWith);
		processorThread = new LogonAgentInstallationProcess(sessionId, domainName, selectedComputers, this,installWith);
		// initialize runs before the worker starts because it zeroes agentInstallCallCount;
		// running it later could wipe increments made by tasks that had already begun.
		initialize(sessionId,installAction,(LogonAgentInstallationProcess)processorThread);
		((LogonAgentInstallationProcess)processorThread).start();
	}
	
	/**
	 * Synchronized on the same monitor as setAgentInstallCallCount, so results are written one at
	 * a time and the counts stay consistent for isCompleted.
	 */
	public synchronized void updateDB(Properties prop)
	{
		// Counted first, so the run can still reach completion when the database steps below
		// throw.
		installedCount++;
		
		// The action is read from this machine's properties, not from the field.
		String installAction =prop.getProperty("installAction");
		String installStatus=prop.getProperty("installStatus");
		
		// Everything after the first ')' is cut, so "status(x) more" becomes "status(x)". The
		// local installStatus keeps the untrimmed value for the comparisons below.
		StringBuffer statusValue = new StringBuffer(prop.getProperty("installStatus"));	
		if(statusValue.indexOf(")") != -1){
			statusValue.replace(statusValue.indexOf(")")+1,statusValue.length(),"");
		}
		String statusMsg = statusValue.toString();
		prop.setProperty("installStatus", statusMsg);
		
		boolean isAdd = true; 
		
		try{
			// Add to AuditAction Table
			String objGuid=(String) prop.get("objectGUID");
			AgentSchedulerUtil.addToAuditActionResult(objGuid, generationId, statusMsg);
			// Check is there in Computer Table
			Criteria c = new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), prop.get("objectGUID"), 0);
			DataObject obj = CommonUtil.getPersistenceLite().get("AgentComputerDetails",c);
			// With isAdd false, customizeRow never creates a row, so a machine that uninstalled
			// successfully and has no row gets nothing inserted.
			if(installAction.equalsIgnoreCase("Uninstall")&&installStatus.equalsIgnoreCase("adssp_admin_gina_uninstall_success")){
				isAdd=false;
			} 
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow("AgentComputerDetails");
				String installStatusindb = (String) r.get("INSTALL_STATUS");
				// Remove it from Computer Table if uninstall is success
				if(installAction.equalsIgnoreCase("Uninstall")&&(installStatus.equalsIgnoreCase("adssp_admin_gina_uninstall_success")||( !(installStatusindb.equalsIgnoreCase("adssp_admin_gina_reinstall_success")||installStatusindb.equalsIgnoreCase("adssp_admin_gina_install_success"))))){
					CommonUtil.getPersistence().delete(c);
				}else if(installAction.equalsIgnoreCase("Reinstall")&&(installStatus.equalsIgnoreCase("adssp_admin_gina_reinstall_success")||(("adssp_admin_gina_install_success".equalsIgnoreCase(installStatusindb)||"adssp_admin_gina_reinstall_success".equalsIgnoreCase(installStatusindb))&&!"adssp_admin_gina_reinstall_success".equalsIgnoreCase(installStatus)&&"false".equalsIgnoreCase(prop.getProperty("COMPUTER_HAS_AGENT"))) || (!installStatusindb.equalsIgnoreCase("adssp_admin_gina_reinstall_success") && (!installStatusindb.equalsIgnoreCase("adssp_admin_gina_install_success") && !installStatusindb.equalsIgnoreCase(installStatus))))){
					//If Reinstall is success means updating the computer table
				  customizeRow(prop,isAdd,true);
				}
			}else{
				// Update the Computer  Table with new details
				customizeRow(prop,isAdd,false);			
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try
		{
			// This is checked after every result, so the last reporter does the cleanup.
			if(isCompleted())
			{
				String domainName = prop.getProperty("domainName");
				installedMachines(domainName);
				logger.log(Level.INFO,"Installation completed for Generation Id "+generationId);
				ServerThreadPool tPool = ServerThreadPool.getInstance(); 
				tPool.removeSessionId(processorThread.getSessionId());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Walks GinaUtil.strLdap and GinaUtil.strColumn in step, so index j maps a property name to a
	 * column. Present values are copied, except an OS_ID of 0, which is left unset. Missing values
	 * become "-", except in four columns that are left unset. The row is created lazily, so with
	 * isAdd false nothing is written.
	 */
	private void customizeRow(Properties prop, boolean isAdd, boolean isUpdate) {
		ArrayList rowList = new ArrayList();
		Row r=null;
		for(int j=0;j<GinaUtil.strLdap.length;j++ ){
			String ldapName = GinaUtil.strLdap[j];
			String columnName=GinaUtil.strColumn[j];
			{
			StringBuffer buf = new StringBuffer();
			Object ldapValue = prop.get(ldapName);
			if(ldapValue!=null && ldapValue!=""){
				if(isAdd){
					// The cast assumes OS_ID holds a Long; any other type throws, and updateDB's
					// catch absorbs it.
					if(columnName.equalsIgnoreCase("OS_ID")&&((Long)ldapValue).equals(0L)){
					}else{
						if(r==null){r = new Row("AgentComputerDetails");}
						r.set(columnName,ldapValue);
					}
				}
				buf.append(ldapValue);
			}else{
				if(isAdd){
					if(r==null){r = new Row("AgentComputerDetails");}
					if(!"AGENT_INSTALLED_ON".equals(columnName) && !"REMOTE_EXECUTOR_ID".equals(columnName) && !"OS_TYPE_ID".equals(columnName) && !"AGENT_VERSION_NUMBER".equals(columnName)){
						r.set(columnName,"-");
					}
				}
				buf.append("-");
			}
		}
		}
		if(r!=null){
			// A new row is inserted through addToComputerTable; an existing one is updated by
			// OBJECT_GUID.
			if(!isUpdate){
			rowList.add(r);
			addToComputerTable(rowList);
			}else{
				GinaUtil.updateComputerTable((String)r.get("OBJECT_GUID"),r);
			}
		}
	}

	/**
	 * All rows go into one DataObject and are written with a single update call.
	 */
	private void addToComputerTable(ArrayList list) {
		try{
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			for(int i=0;i<list.size();i++){
				Row r = (Row)list.get(i);
				obj.addRow(r);
			}
			CommonUtil.getPersistence().update(obj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
