/*
 * Builds the JSON message that describes this server to an agent during sync. The message holds
 * the host name, FQDN and IP, the web protocol and port, the agent's HTTPS port, and the agent's
 * ID, domain ID and UID. An Internet address is added only when a NAT server and port are stored.
 * getInstance hands out one shared instance, created lazily through double-checked locking on the
 * class.
 */
package com.calvodex.dsp.framework.objects.agent;

import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionUtil;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.fap.start.util.SDInstallUtil;

import java.net.InetAddress;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SyncGeneralConfiguration implements SyncConfiguration 
{
    /**
     * Volatile is needed for the double-checked locking, so a thread that skips the lock sees a
     * fully constructed instance.
     */
    private static volatile SyncGeneralConfiguration instance = null;

    private static Logger logger = Logger.getLogger(SyncGeneralConfiguration.class.getName());
    public static SyncGeneralConfiguration getInstance()
    {
        if(instance==null)
        {
            synchronized (SyncGeneralConfiguration.class) 
            {
                // A second check under the lock stops two threads that both saw null from each
                // creating an instance.
                if(instance==null)
                {
                   instance =  new SyncGeneralConfiguration();
                }
            }
        }
        return instance;
    }
    
    @Override
    public JSONObject getSyncDetails(Long agentID) throws Exception 
    {
        JSONObject message = new JSONObject();
        message.put("ServerName", InetAddress.getLocalHost().getHostName());
        message.put("ServerFQDN", InetAddress.getLocalHost().getCanonicalHostName());
        message.put("ServerIP", InetAddress.getLocalHost().getHostAddress());
        // Protocol and port are chosen as a pair: HTTPS with the SSL port when the SSL check
        // passes, otherwise HTTP with the web server port.
        if(SDInstallUtil.runningSSLCheck())
        {
            message.put("Protocol", "HTTPS");
            message.put("Port", Integer.valueOf(SDInstallUtil.getSSLPort()));
        }
        else
        {
            message.put("Protocol", "HTTP");
            message.put("Port", Integer.valueOf(SDInstallUtil.getWebServerPort()));
        }
        // The agent endpoint is always advertised as HTTPS on the agent SSL port, whatever web
        // protocol was chosen above.
        message.put("AgentPort", SDInstallUtil.getAgentSSLPort());
        message.put("AgentProtocol", "HTTPS");

        message.put("AGENT_ID", agentID);
        AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);
        message.put("DOMAIN_ID", agentObj.getSourceID());
        message.put("AGENT_UID", agentObj.getAgentUID());
        String InternetFQDN = getInternetFQDNFromDB();
        // When the value is blank the InternetFQDN key is left out entirely, rather than sent
        // empty.
        if(StringUtils.isNotBlank(InternetFQDN))
        {
            message.put("InternetFQDN", InternetFQDN);
        }
        return message;
    }
    /**
     * Joins the stored NAT server and port as "server:port", so "gw" and "443" give "gw:443". If
     * either value is null or empty, it returns an empty string.
     */
    public String getInternetFQDNFromDB(){
        String internetFQDN = "";
        String natServer = SecureServerConnectionUtil.getNatServerFromDB();
        String natPort = SecureServerConnectionUtil.getNatPortFromDB();
        if(natServer != null && !natServer.equals("") && natPort != null && !natPort.equals("")){
            internetFQDN = natServer + ":" + natPort;
        }
       return internetFQDN;
    }
}
