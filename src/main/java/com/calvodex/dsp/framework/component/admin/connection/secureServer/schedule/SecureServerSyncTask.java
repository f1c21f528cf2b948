/*
 * Scheduled task that reads the stored NAT server host and port and takes the auth header
 * parameters from the connection settings singleton. It adds this machine's host name and HTTPS
 * port to those parameters and posts them to the remote /syncDataServlet endpoint. Any exception,
 * including an unresolvable local host name, is caught and logged at INFO, so a run always returns
 * normally to the task engine. stopTask does nothing.
 */
package com.calvodex.dsp.framework.component.admin.connection.secureServer.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionSettings;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionUtil;
import com.calvodex.fap.start.util.SDInstallUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SecureServerSyncTask implements Task
{
    private static final Logger LOGGER = Logger.getLogger(SecureServerSyncTask.class.getName());
	@Override
	public void executeTask(TaskContext taskContext)throws TaskExecutionException
	{
		try
		{
			String natServer = SecureServerConnectionUtil.getNatServerFromDB();
			String natPort = SecureServerConnectionUtil.getNatPortFromDB();
			JSONObject parameters = SecureServerConnectionSettings.getInstance().getAuthParamForRequestHeader();



            String serverFQDN= InetAddress.getLocalHost().getHostName();

            // When getSSLPort returns -1, the port comes from getAvailableSSLPort, which is given
            // the web server port.
            int sslPort = SDInstallUtil.getSSLPort();
            if(sslPort==-1){
                sslPort = SDInstallUtil.getAvailableSSLPort(SDInstallUtil.getWebServerPort());
            }
            // The keys are added to the object returned by getAuthParamForRequestHeader, so auth
            // values and host details go out in one request, with the port sent as a string.
            parameters.put("ServerFQDN", serverFQDN);
            parameters.put("SSLPortNo", Integer.toString(sslPort));

			String result = SecureServerConnectionSettings.getResponseFromServer(natServer, natPort, "/syncDataServlet", parameters);

            LOGGER.log(Level.INFO, "Configuration to Sync Secure Server Settings result : ", result);
		}
        catch(UnknownHostException e){
            LOGGER.log(Level.INFO, "UnknownHostException in SecureServerSyncTask");
        }
        catch (Exception e)
		{
            LOGGER.log(Level.INFO, "Exception in SecureServerSyncTask");
         
		}
	}

	@Override
	public void stopTask()throws TaskExecutionException
	{
	}

}
