/*
 * Dispatches a remote agent task, described by a Properties object, to a platform-specific
 * AgentTask and writes its outcome back into that same object. Version strings for each agent
 * platform are loaded from AgentPackage.conf under server.home when the class loads, and
 * getAgentVersion() reloads them if they are absent. The OS is detected by case-insensitive
 * substring matching on the os property. Only the Linux branch of handleRemoteTask creates a task
 * object; the Windows and macOS branches only log.
 */
package com.calvodex.adssp.server.agent;

import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentTaskExecutor
{
    private static Logger logger = Logger.getLogger(AgentTaskExecutor.class.getName());
    
    public static final String OS = "os";
    public static final String WINDOWS_OS = "windows";
    public static final String MAC_OS = "mac os x";
    public static final String LINUX_OS = "linux";
    /**
     * Matched as substrings of the lower-cased os value, so "Ubuntu 22.04" matches "ubuntu".
     */
    public static final String[] SUPPORTED_LINUX_DISTROS = {"ubuntu", "centos", "fedora", "redhat", "red hat distro"};
    
    public static final String AGENT_VERSION = "version";
    public static final String AGENT_VERSION_NUMBER = "versionNumber";
    
    /**
     * Built once at class load. If server.home is unset, string concatenation makes the path begin
     * with "null".
     */
    public static final String AGENT_CONF_FILE = System.getProperty("server.home") + File.separator + "conf" + File.separator + "AgentPackage.conf";
    public static final String WINDOWS_AGENT_VERSION = "WindowsAgentVersion";
    public static final String MAC_AGENT_VERSION = "MacAgentVersion";
    public static final String LINUX_AGENT_VERSION = "LinuxAgentVersion";
    public static final String NPS_EXTENSION_VERSION = "NpsExtensionVersion";
    
    public static final String WINDOWS_AGENT_VERSION_KEY = "gina.package.version";
    public static final String MAC_AGENT_VERSION_KEY = "mac.package.version";
    public static final String LINUX_AGENT_VERSION_KEY = "linux.package.version";
    public static final String NPS_EXTENSION_VERSION_KEY = "nps_extension.package.version";
    
    public static final String TASK_FINSIH_TIME = "installedTime";
    public static final String OS_TYPE = "osType";
    
    /**
     * Raw map keyed by the *_VERSION names. It stays null until the conf file is found and loaded.
     * A value is null when its key is missing from the file.
     */
    private static HashMap agentsVersionMap = null;
    
    static 
    {
        // Runs once when the class loads. Errors are logged rather than thrown, so the class still
        // loads with a null map.
        obtainAgentsVersion();
    }
    
    private static void obtainAgentsVersion()
    {
        try {
            File agentConfFile = new File(AGENT_CONF_FILE);
            if (agentConfFile.exists()) {
                Properties agentConfProps=new Properties();
                agentConfProps.load(new FileInputStream(agentConfFile));
                // The map is replaced only after load succeeds, so a failed reload keeps the
                // previous map.
                agentsVersionMap = new HashMap();
                agentsVersionMap.put(WINDOWS_AGENT_VERSION, agentConfProps.getProperty(WINDOWS_AGENT_VERSION_KEY));
                agentsVersionMap.put(MAC_AGENT_VERSION, agentConfProps.getProperty(MAC_AGENT_VERSION_KEY));
                agentsVersionMap.put(LINUX_AGENT_VERSION, agentConfProps.getProperty(LINUX_AGENT_VERSION_KEY));
                agentsVersionMap.put(NPS_EXTENSION_VERSION, agentConfProps.getProperty(NPS_EXTENSION_VERSION_KEY));
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in AgentTaskExecutor obtainAgentsVersion : ",ex);
        }
    }
    
    public static void handleRemoteTask(Properties taskProps, String userName, String password, String hostResolutionType)
    {
        AgentTask remoteAgentTask = null;
        String agentVersion = null;
        String os = taskProps.getProperty(OS, "");
        if (isWindows(os))
        {
            logger.log(Level.INFO, "AgentTaskExecutor - handleRemoteTask : Windows task");
        }
        else if (ismacOS(os))
        {
            logger.log(Level.INFO, "AgentTaskExecutor - handleRemoteTask : macOS task");
        }
        else if (isSupportedLinuxDistro(os))
        {
            remoteAgentTask = new LinuxAgentTask(taskProps, userName, password, hostResolutionType);
            agentVersion = (String) agentsVersionMap.get(LINUX_AGENT_VERSION);
        }
        else
        {
            logger.log(Level.WARNING, "AgentTaskExecutor - handleRemoteTask : Unsupported OS for remote operation");
            // An unsupported OS returns before the try block, so no finish time or version fields
            // are written for it.
            taskProps.put(AgentTask.TASK_STATUS, "adssp_configuration_gina_mac_error_unsupported_os");
            return;
        }
        
        // A missing task type becomes "", which hits the default case and is recorded as failure.
        String task = taskProps.getProperty(AgentTask.TASK_TYPE, "");
        logger.log(Level.INFO, "AgentTaskExecutor - handleRemoteTask - " + task + " operation for a " + os + " machine");
        try {
            switch (task.toLowerCase())
            {
                case AgentTask.INSTALL :
                    remoteAgentTask.install();
                    break;
                case AgentTask.UNINSTALL :
                    remoteAgentTask.uninstall();
                    break;
                case AgentTask.CUSTOMIZE :
                    remoteAgentTask.customize();
                    break;
                case AgentTask.REINSTALL :
                    remoteAgentTask.reinstall();
                    break;
                case AgentTask.ENFORCE_MFA :
                    remoteAgentTask.enforceMFA();
                    break;
                default :
                    logger.log(Level.WARNING, "AgentTaskExecutor - handleRemoteTask : unknown task");
                    throw new Exception("Unknown Remote task");
            }
        }
        catch (Exception e) {
            // A status already written by the task, such as a specific error key, is kept rather
            // than overwritten.
            if (!taskProps.containsKey(AgentTask.TASK_STATUS)) {
                taskProps.put(AgentTask.TASK_STATUS, AgentTask.FAILURE_STATUS);
            }
            logger.log(Level.WARNING, "AgentTaskExecutor - Error while " + task + " : " + e.getMessage());
        }
        finally
        {
            // Ensures every task that reaches this point ends with a status, even if the subclass
            // returned without writing one.
            if (!taskProps.containsKey(AgentTask.TASK_STATUS)) {
                logger.log(Level.WARNING, "AgentTaskExecutor - No TASK_STATUS, Setting failure status");
                taskProps.put(AgentTask.TASK_STATUS, AgentTask.FAILURE_STATUS);
            }
            // Finish time is stored as epoch milliseconds in a Long.
            taskProps.put(TASK_FINSIH_TIME, new Long(System.currentTimeMillis()));
            taskProps.put(AGENT_VERSION, agentVersion);
            taskProps.put(AGENT_VERSION_NUMBER, LogonAgentUtils.getAgentVersionNumber(agentVersion));
            // The OS type is always derived from the Linux constant, not from the os property.
            taskProps.put(OS_TYPE, LogonAgentUtils.getOsType(LINUX_OS));
        }
    }
    
    public static boolean isWindows(String os)
    {
        if (!StringUtil.isEmpty(os))
        {
            return (os.toLowerCase().indexOf("windows") != -1);
        }
        
        return false;
    }

    public static boolean ismacOS(String os)
    {
        if (!StringUtil.isEmpty(os))
        {
            return (os.toLowerCase().indexOf(MAC_OS) != -1);
        }
        
        return false;
    }
    
    public static boolean isSupportedLinuxDistro(String os)
    {
        if (!StringUtil.isEmpty(os))
        {
            os = os.toLowerCase();
            for (String distro : SUPPORTED_LINUX_DISTROS)
            {
                if (os.contains(distro))
                {
                    return true;
                }
            }
        }

        return false;
    }
    
    public static HashMap getAgentVersion() {
        // When the map is null or empty, it reloads under the class lock; the result is still null
        // if the conf file is absent.
        if (agentsVersionMap == null || agentsVersionMap.isEmpty()) {
            synchronized(AgentTaskExecutor.class) {
                obtainAgentsVersion();
            }
        }
        return agentsVersionMap;
    }
    
    public static String getAgentVersion(String platform) {
        
        // Checks run in order, and the first match wins. "npsextension" must match exactly,
        // ignoring case, and any unmatched platform returns "--".
        if (isWindows(platform)) {
            return (String) agentsVersionMap.get(WINDOWS_AGENT_VERSION);
        }
        else if (ismacOS(platform)) {
            return (String) agentsVersionMap.get(MAC_AGENT_VERSION);
        }
        else if (isSupportedLinuxDistro(platform)) {
            return (String) agentsVersionMap.get(LINUX_AGENT_VERSION);
        }
        else if ("npsextension".equalsIgnoreCase(platform)) {
            return (String) agentsVersionMap.get(NPS_EXTENSION_VERSION);
        }
        
        return "--";
    }
    
}
