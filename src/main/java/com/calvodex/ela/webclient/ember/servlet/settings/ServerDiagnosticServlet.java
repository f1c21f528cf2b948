/*
 * Serves a GET request that, for a user allowed the SYSTEM_DIAGNOSTICS action, runs one diagnostic
 * chosen by the numeric operation parameter: 1 takes thread dumps, 2 takes a heap dump and 3 dumps
 * database query information. A static isRunning flag is shared by every request to the servlet,
 * so a second request is turned away while a run is in progress; both the normal path and the
 * exception path clear it. Around the two dump operations the service wrapper's timeouts are
 * suspended and then resumed. Those calls go through reflection, so a wrapper without the methods
 * only produces a log entry. Every outcome is written back as a plain message string.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.database.troubleshooter.DBTroubleshooter;
import com.calvodex.ela.server.performance.cpu.CPUUtil;
import com.calvodex.ela.server.performance.memory.MemoryUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tanukisoftware.wrapper.WrapperManager;

public class ServerDiagnosticServlet extends HttpServlet
{
	private static final Logger LOGGER=Logger.getLogger(ServerDiagnosticServlet.class.getName());    
	/**
	 * Static, so the flag is shared across all requests to this class; it stays true from the busy
	 * check until the run's response is prepared.
	 */
	private static boolean isRunning=false;
	    
	protected void doGet(HttpServletRequest req,HttpServletResponse resp)throws ServletException,IOException
	{
		if(req==null)
		{
			return;
		}
	    
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		try{
			UserAccessResource accessControl=UserAccessResource.getUserAccessResource(elarequestHandler.getUserID(),elarequestHandler.getViewID());
			// Users without the action get a message and no diagnostic runs; the busy flag is not
			// touched on this path.
			if(!accessControl.isValidAction("SYSTEM_DIAGNOSTICS")){
				LOGGER.info("Insufficient Privilege for Dump");
				elarequestHandler.writeResponse("Insufficient Privilege for Dump");
				return;
			}
	
			LOGGER.info("Diagnostics Process Called");
			if(!isRunning)
			{
				// Set before any parameter is parsed, so a non-numeric operation, timeout, count
				// or interval ends in the catch block, which clears the flag again.
				isRunning=true;
				if(req.getParameter("operation")!=null)
				{
					int operation=Integer.parseInt(req.getParameter("operation"));
					// Defaults to 240 seconds when absent; only operations 1 and 2 use it.
					int wrapperTimeout=req.getParameter("timeout")==null?240:Integer.parseInt(req.getParameter("timeout"));
					switch(operation)
					{
						// Without parameters this asks for three thread dumps with an interval of
						// 5 between them.
						case 1:int dumpCount=req.getParameter("count")==null?3:Integer.parseInt(req.getParameter("count"));
						    int dumpInterval=req.getParameter("interval")==null?5:Integer.parseInt(req.getParameter("interval"));
						    suspendWrapperTimeOut(wrapperTimeout);
						    LOGGER.info("Suspended wrapper timeout for : Dump Process - Thread Dump started");
						    CPUUtil.generateThreadDump(dumpCount, dumpInterval,false);
						    resumeWrapperTimeouts();
						    LOGGER.info("resumed wrapper timeout after Dump Process - Thread Dump finished");
						    break;
						case 2:suspendWrapperTimeOut(wrapperTimeout);
						    LOGGER.info("Suspended wrapper timeout for Dump Process - Heap Dump started");
						    MemoryUtil.GenerateHeapDump();
						    resumeWrapperTimeouts();
						    LOGGER.info("resumed wrapper timeout after Dump Process - Heap Dump finished");
						    break;
						// Runs without suspending the wrapper timeouts.
						case 3:DBTroubleshooter.getTroubleShooter().dumpQueryInformation();
						    break;
					}
				}
				// Also reached when operation is missing or matches no case, so those requests
				// still get the completed message.
				isRunning=false;
				LOGGER.info("Diagnostics logged");
				elarequestHandler.writeResponse("The Process is Completed");
			}
			else{
				LOGGER.info("Another Process was already running");
				elarequestHandler.writeResponse("The Process is Already Running");
			}
		}catch(Exception e){
	        LOGGER.log(Level.INFO,"Process Failed",e);
	        elarequestHandler.writeResponse("The Process Failed");
	        isRunning=false;
	    }
	}
   
	private static void suspendWrapperTimeOut(int seconds) 
	{
		WrapperManager.log(2, "Suspending wrapper timeout for: "+seconds+" seconds");
		// Called by name: the served wrapper 3.2.3 has no timeout suspension.
		try {
			// The method is static, so invoke gets a null target; a missing method raises
			// NoSuchMethodException, caught as ReflectiveOperationException, and the dump then
			// goes ahead without suspension.
			WrapperManager.class.getMethod("suspendTimeouts", int.class).invoke(null, seconds);
		} catch (ReflectiveOperationException e) {
			LOGGER.log(Level.INFO, "Wrapper timeouts cannot be suspended", e);
		}
	}
	
	private static void resumeWrapperTimeouts()
	{
		try {
			WrapperManager.class.getMethod("resumeTimeouts").invoke(null);
		} catch (ReflectiveOperationException e) {
			LOGGER.log(Level.INFO, "Wrapper timeouts cannot be resumed", e);
		}
		// Logged even when the resume call failed.
		WrapperManager.log(2, "Wrapper timeout resumed");
	}
}
