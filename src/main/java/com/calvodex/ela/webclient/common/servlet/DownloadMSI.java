/*
 * Streams agent installers and agent configuration files from the native library folder under the
 * server.home directory, choosing the file and its download name from the platform parameter. A
 * static counter tracks downloads in progress, and requests beyond a configured limit are refused
 * with HTTP 429. The counter is raised inside the try and lowered in the finally block, so every
 * admitted request gives its slot back, even one that fails.
 */
package com.calvodex.ela.webclient.common.servlet;

import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sym.linaccess.LinFimHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DownloadMSI extends HttpServlet{
	
	private static AtomicInteger requestCount = new AtomicInteger(1);
	private static int requestLimit = 40; 
	private static final Logger LOGGER = Logger.getLogger(DownloadMSI.class.getName());
	
	
	static{
		
		// Reads the limit from the AGENT_MSI_DOWNLOAD_REQUEST_LIMIT system configuration; if it is
		// absent or not a number, a warning is logged and the default of 40 stays.
		try{
			requestLimit = Integer.parseInt(CommonUtil.getSysConfiguration("AGENT_MSI_DOWNLOAD_REQUEST_LIMIT").toString());
		}catch(Exception e){
			LOGGER.log(Level.WARNING,"Exception in loading AGENT_MSI_DOWNLOAD_REQUEST_LIMIT : {0}, setting default value ", new Object[] { e.getMessage()});
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	  throws ServletException, IOException {
		// The counter starts at 1, so with a limit of 40 a request is admitted while at most 39
		// others are in progress (1 + 39 = 40 is not above 40).
		if(requestCount.get()>requestLimit){
			HttpServletResponse resp = response;
			resp.sendError(429);
			return;
		}
		OutputStream out = null;
		FileInputStream fileInputStream =null;
		try {
			requestCount.incrementAndGet();
			String type = request.getParameter("platform");
			// A trailing question mark on the platform value is dropped so "linux64?" still
			// matches; a missing platform throws here and is caught below.
			if(type.endsWith("?")) {
				type = type.substring(0,type.length() - 1);
			}
			
			String fileName ="";
			response.setContentType("APPLICATION/OCTET-STREAM");

			// An unmatched platform leaves fileName empty, so opening the file fails and the
			// exception is printed after the content type has already been set.
			switch(type)
			{
				case "windows":
					fileName = System.getProperty("server.home") + File.separator + "lib"+File.separator+"native"+File.separator+"EventLogAgent.msi";
					response.setHeader("Content-Disposition","attachment; filename="+"EventLogAgent.msi");
					break;

				case "linux32":
					fileName = System.getProperty("server.home") + File.separator +"lib"+File.separator +"native"+File.separator+"linuxagent" + File.separator + "EventLogAgent_32.bin";
					response.setHeader("Content-Disposition","attachment; filename="+"EventLogAgent_32.bin");
					break;

				case "linux64":
					fileName = System.getProperty("server.home") + File.separator + "lib"+File.separator+"native"+File.separator+"linuxagent" + File.separator + "EventLogAgent_64.bin";
					response.setHeader("Content-Disposition","attachment; filename="+"EventLogAgent_64.bin");
					break;
				
				case "linux":
                    fileName = System.getProperty("server.home") + File.separator + "lib"+File.separator+"native"+File.separator+"linuxagent" + File.separator + "EventLogAgent.bin";
                    response.setHeader("Content-Disposition","attachment; filename="+"EventLogAgent.bin");
                    break;

				case "agentInstaller":
					fileName = System.getProperty("server.home") + File.separator + "lib"+File.separator+"native"+File.separator+"linuxagent" + File.separator + "AgentInstaller";
					response.setHeader("Content-Disposition","attachment; filename="+"AgentInstaller");
					break;

				case "serverDetails":
					fileName = System.getProperty("server.home") + File.separator + "lib"+File.separator+"native"+File.separator+"linuxagent" + File.separator + "serverDetails";
					// configureServerDetails runs before the serverDetails file is opened and
					// streamed.
					LinFimHandler.configureServerDetails();
					response.setHeader("Content-Disposition","attachment; filename="+"serverDetails");
					break;
					
				case "applicationData":
					fileName = System.getProperty("server.home") + File.separator + "lib"+File.separator+"native"+File.separator+"linuxagent" + File.separator + "eventloganalyzeragent.conf";
				
					response.setHeader("Content-Disposition","attachment; filename="+"eventloganalyzeragent.conf");
					break;
			
			}
			out = response.getOutputStream();  
			
			File agentFile = new File(fileName);
			fileInputStream = new FileInputStream(agentFile);

			IOUtils.copy(fileInputStream, out);

		} catch ( Exception ex )
		{
			ex.printStackTrace();
		} finally
		{
			// Each stream is closed in its own try, so a failure on one still lets the other close
			// and the counter be decremented.
			try
			{
				if ( fileInputStream != null )
					fileInputStream.close();
			} catch ( Exception ex )
			{
				LOGGER.log(Level.SEVERE, "Exception during closing fileInputStream ", new Object[] { ex });
			}
			try
    		{
    			if ( out != null )
    			    out.close();
    		}
    		catch(Exception e)
    		{
    			LOGGER.log(Level.SEVERE, "Exception during closing requestoutputStream ", new Object[] {e});
    		}
			requestCount.decrementAndGet();
		}
	}
}
