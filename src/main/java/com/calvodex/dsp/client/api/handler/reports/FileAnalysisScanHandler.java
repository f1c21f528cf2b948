/*
 * Answers three scan-coordination calls from file-analysis agents. Each method reads the AgentId,
 * AgentName and isEncoded headers, maps the agent ID to a configured server ID through
 * FileAnalysisServerManager, and checks that the server object exists. It then reports whether a
 * scan may run, issues a new report generation ID, or moves a running schedule to waiting.
 * Exceptions are caught and answered with an empty object, "{}". The handler is a stateless
 * singleton.
 */
package com.calvodex.dsp.client.api.handler.reports;

import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchConstants;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchUtil;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class FileAnalysisScanHandler {

	private static Logger logger = Logger.getLogger(FileAnalysisScanHandler.class.getName());

	/**
	 * Volatile is required by the double-checked locking in getInstance, so that other threads see
	 * a fully built instance.
	 */
	private static volatile FileAnalysisScanHandler instance = null;

	/**
	 * The second null check inside the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	public static FileAnalysisScanHandler getInstance(){

		if(instance == null){
			synchronized(FileAnalysisScanHandler.class){

				if(instance == null){
					instance = new FileAnalysisScanHandler();
				}
			}
		}

		return instance;
	}

	private FileAnalysisScanHandler(){

	}


	/**
	 * The runScan value in the reply is the result of the CrunchUtil check for the mapped server
	 * ID.
	 */
	public void canRunScan(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{

			JSONObject jobj = new JSONObject();
			String serverName = request.getHeader("AgentName");
			String serveridString = request.getHeader("AgentId");

			Long serverid = null;
			Long agentId = null;
			// An empty or absent AgentId leaves agentId null before the server lookup. A
			// non-numeric value makes parseLong throw, which is answered with "{}".
			if(serveridString!=null && !serveridString.isEmpty()){
				agentId = Long.parseLong(serveridString);
			}

			// Only an isEncoded value of "true", in any letter case, converts AgentName through
			// bytesStringToValueString.
			if(request.getHeader("isEncoded") != null && Boolean.parseBoolean(request.getHeader("isEncoded"))) {
				serverName = APIUtil.getInstance().bytesStringToValueString(serverName);
			}

			serverid = FileAnalysisServerManager.getInstance().getServerIdFromAgentId(agentId);
			if(serverid!=null && serverName!=null) {
				FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverid);

				if(cObj != null) {
					Boolean runScan= CrunchUtil.checkSecurityPermissionCrunchContainsAllScannedConfiguredDrives(serverid);
					jobj.put("runScan", runScan);
				}
				else {
					logger.log(Level.SEVERE,"Not configured server : "+serverName);
					jobj.put("error_msg", "Error: Invalid Agent Name");
				}
				JsonResponse.getInstance().sendResponse(response, jobj.toString());
			}
		}

		catch(Exception e){
			logger.log(Level.SEVERE,"Error in run scan check",e);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap()));
		}

	}

	/**
	 * Issues a new report generation ID from CollectorManager for an agent whose server is
	 * configured.
	 */
	public void getReportGenerationID(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{

			JSONObject jobj = new JSONObject();
			String serverName = request.getHeader("AgentName");
			String serveridString = request.getHeader("AgentId");


			Long serverid = null;
			Long agentId = null;
			if(serveridString!=null && !serveridString.isEmpty()){
				agentId = Long.parseLong(serveridString);
			}

			if(request.getHeader("isEncoded") != null && Boolean.parseBoolean(request.getHeader("isEncoded"))) {
				serverName = APIUtil.getInstance().bytesStringToValueString(serverName);
			}

			serverid = FileAnalysisServerManager.getInstance().getServerIdFromAgentId(agentId);
			if(serverid!=null && serverName!=null) {
				FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverid);

				if(cObj != null) {
					// Stored as a primitive long, so the JSON reply always carries a number under
					// ReportGenerationId.
					long reportGenerationId = CollectorManager.getInstance().getNewReportGenerationId();
					jobj.put("ReportGenerationId", reportGenerationId);
				}
				else {
					logger.log(Level.SEVERE,"Not configured server : "+serverName);
					jobj.put("error_msg", "Error: Invalid Agent Name");
				}
				JsonResponse.getInstance().sendResponse(response, jobj.toString());
			}
		}

		catch(Exception e){
			logger.log(Level.SEVERE,"Error in getting report generation id",e);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap()));
		}

	}


	/**
	 * The schedule ID arrives as decimal text in the request body, read in full with
	 * IOUtils.toString. Text that is not a plain number, including text with a trailing newline,
	 * makes parseLong throw, and the reply is "{}".
	 */
	public void updateScanStatusToWaiting(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{

			JSONObject jobj = new JSONObject();
			String serverName = request.getHeader("AgentName");
			String serveridString = request.getHeader("AgentId");


			Long serverid = null;
			Long agentId = null;
			InputStream in = null;
			if(serveridString!=null && !serveridString.isEmpty()){
				agentId = Long.parseLong(serveridString);
			}

			if(request.getHeader("isEncoded") != null && Boolean.parseBoolean(request.getHeader("isEncoded"))) {
				serverName = APIUtil.getInstance().bytesStringToValueString(serverName);
			}

			serverid = FileAnalysisServerManager.getInstance().getServerIdFromAgentId(agentId);
			if(serverid!=null && serverName!=null) {
				FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverid);

				if(cObj != null) {
					in = request.getInputStream();
					if(in != null) {
						// request body carries the schedule id
						Long scheduleId=Long.parseLong(IOUtils.toString(in));
						// Only a schedule whose current status is RUNNING is moved to WAITING; any
						// other status is left as it is.
						if(ScheduleStatusManager.getCurrentStatus(serverid, scheduleId).equals(CrunchConstants.CrunchStatus.RUNNING)){
							ScheduleStatusManager.setStatus(serverid, scheduleId, CrunchConstants.CrunchStatus.WAITING);
						}
						// success is true whenever the body parses, even if the status was not
						// changed. For example, a schedule already WAITING stays WAITING and the
						// reply is still success true.
						jobj.put("success", true);
					}
				}
				else {
					logger.log(Level.SEVERE,"Not configured server : "+serverName);
					jobj.put("error_msg", "Error: Invalid Agent Name");
				}
				JsonResponse.getInstance().sendResponse(response, jobj.toString());
			}
		}

		catch(Exception e){
			logger.log(Level.SEVERE,"Error in status updation",e);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap()));
		}

	}
}
