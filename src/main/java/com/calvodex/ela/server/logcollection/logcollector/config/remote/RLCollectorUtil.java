/*
 * Supplies the settings the server needs to push and manage a Windows log-collection agent: the
 * installer location and identifiers, installer command-line parameters, per-device credential
 * properties, and mapping of numeric install results to status codes. It also builds the agent
 * log-format XML and tracks whether it exists through the shared static flag isXMLCreated. Agent
 * log zips left in the data directory are handed to the DataQueueHandler, and reported agent
 * versions are compared with the server's versions to mark collectors for upgrade.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.adventnet.la.util.LAClientUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.sa.server.agent.DataQueueHandler;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.itsf.common.cache.ITSFServerDetailsBean;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.zoho.framework.utils.FileNameFilter;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;

public class RLCollectorUtil {

        /**
         * Resolved once, at class load, under server.dir/lib/native, so a later change to
         * server.dir does not move it.
         */
        private static final File AGENT_FILE = new File(new StringBuffer(System.getProperty("server.dir")).append(java.io.File.separator).append("lib").append(java.io.File.separator).append("native").append(java.io.File.separator).append("EventLogAgent.msi").toString());
    private static final String AGENT_COPY_PATH = "%SystemRoot%\\EventLogAgent.msi";   
    private static final String AGENT_GUID = "{0546C27C-FAAB-457B-82AB-477D03288E94}";
    /**
     * The first entry is the same GUID as AGENT_GUID; the list adds a second GUID for callers that
     * need to match more than one.
     */
    private static final List<String> AGENT_GUID_LIST = Arrays.asList(new String[]{"{0546C27C-FAAB-457B-82AB-477D03288E94}", "{DD334912-12CD-4695-806D-35597DD100DC}"});
    private static final String AGENT_DISPLAYNAME = "CalvoDex EventLogAnalyzer - Agent";
    private static final String AGENT_NAME = "eventloganalyzeragent";
    private static final Logger LOGGER = Logger.getLogger(RLCollectorUtil.class.getName());
    
    public static final int COLLECTOR_RUNNING = 1;
    public static final int COLLECTOR_NOTRUNNING = 2;
    public static final int COLLECTOR_CRASHED = 3;
    /**
     * Public and mutable: createAgentLogFormats sets it to false for the duration of a build and
     * to true afterwards, and setIsXMLCreated sets it to true, so readers see false while a build
     * is running.
     */
    public static boolean isXMLCreated = false;
    
    public static String getRemoteCollectorGuid(){
        return AGENT_GUID;
    }
    
    public static List<String> getRemoteCollectorGuidList(){
        return AGENT_GUID_LIST;
    }
    
    public static String getRemoteCollectorDisplayName(){
        return AGENT_DISPLAYNAME;
    }
    
    public static String getAgentCopyPath(){
        return AGENT_COPY_PATH;
    }
    
    public static Properties getRLCollectorProperties(List<LCDetails> details) throws BaseStatusCode{
        // Fails early with a status code before any properties are built if the installer file is
        // absent.
        if(!AGENT_FILE.exists()){
            LOGGER.info("Agent file not found");
            throw BaseStatusCode.getBaseStatusCode(5000);  
        }
        Properties prop=new Properties();
        // The path is wrapped in double quotes so that a server directory containing spaces stays
        // one argument.
        prop.setProperty("INSTALLATION_FILE_LOCATION","\"" + AGENT_FILE.getAbsolutePath() + "\"" );
        prop.setProperty("AGENT_GUID", AGENT_GUID);
        prop.setProperty("AGENT_DISPLAY_NAME", AGENT_DISPLAYNAME);
        return prop;
    }
    /*
     * Builds the agent log format XML under data/ELAAgentLogFormats for all log formats.
     */
    public static synchronized void createAgentLogFormats(){
        String[] lcFormatNames = {"*"};
        createAgentLogFormats(lcFormatNames);
    }
    /*
     * Builds the agent log format XML under data/ELAAgentLogFormats.
     * @param lcFormatNames - names of the log formats to include
     */
    public static synchronized void createAgentLogFormats(String[] lcFormatNames){
         String path = System.getProperty("server.dir")+File.separator+"data"+File.separator+"ELAAgentLogFormats";
         // The flag is cleared before the build and set only after formXmlForAgentLogFormats
         // returns, so if that call throws, the flag stays false.
         isXMLCreated = false;
         LogFormatHandler.formXmlForAgentLogFormats(path, true, PersistenceDBUtil.getPersistence(), lcFormatNames);
         isXMLCreated = true;
    }
    
    public static String getAgentFileAbsolutePath(){
        return AGENT_FILE.getAbsolutePath();
    }
    
    /**
     * Returns installer arguments as KEY=value strings. The IP is chosen per target device name,
     * so different devices can get different server addresses; setUUID can append the collector's
     * UUID to this same list afterwards.
     */
    public static ArrayList<String> getAdditionalParams(LCDetails lcDetails) throws UnknownHostException {
        ArrayList<String> additionalParams = new ArrayList<>();
        ServerDetailsBean serverDetailsBean = ServerDetailsBean.getInstance();
        additionalParams.add("SERVERNAME="+serverDetailsBean.getServerName());
        // Throws UnknownHostException to the caller if the reachable server IP cannot be resolved
        // for the device name.
        additionalParams.add("SERVERIPADDRESS="+serverDetailsBean.GetMachineReachableServerIP(lcDetails.getDeviceInfo().getName()));
        ITSFServerDetailsBean bean = ITSFServerDetailsBean.getInstance();
        additionalParams.add("SERVERDBTYPE="+bean.getCurrentDataBase());
        additionalParams.add("SERVERPORT="+getWebPort());
        additionalParams.add("SERVERPROTOCOL="+getWebProtocol());
        additionalParams.add("AGENTVERSION="+LCCommonDataProvider.getversion(LCPlatforms.WINDOWS.getPlatFormName()));
        additionalParams.add("ENABLESILENT=yes");
        additionalParams.add("ALLUSERS=1");
        return additionalParams;
    }
    
    /*
     * Queues the logdata_*.zip files found in the data dir to the DataQueueHandler.
     * Zip names must carry the collector id and a timestamp; others are deleted.
     * Encrypted zips are queued with the collector's zip password, or deleted
     * when the collector no longer exists.
     */

    public static void addAgentZipsFromDataDir() {
        File dir = new File(System.getProperty("server.dir") + File.separator + "data");
        File[] files = dir.listFiles(new FileNameFilter("logdata_", ".zip"));
        // listFiles returns null when the directory is missing or unreadable, so both null and
        // empty arrays skip the work.
        if (files != null && files.length != 0) {
            try {
                for (File file : files) {
                    // For example, logdata_42_1700.zip splits into logdata, 42 and 1700.zip, so
                    // there are 3 parts and the collector id is 42; logdata_42.zip gives only 2
                    // parts and is deleted.
                    String[] fileParts = file.getName().split("_");
                    if (fileParts.length > 2) {
                        ZipFile zipFile = new ZipFile(file);
                        if (zipFile.isEncrypted()) {
                            // The id part must be numeric; otherwise parseLong throws, and the
                            // single outer catch stops processing of every remaining file, not
                            // just this one.
                            LCDetails details = ITSFLogCollectorUtil.getCollectorDetails(Long.valueOf(Long.parseLong(fileParts[1])));
                            if (details != null) {
                                String password = details.getZipPassword();
                                DataQueueHandler.getInstance().addTask(file.getAbsolutePath(), password);
                            } else {
                                LOGGER.log(Level.INFO, "CollectorID {0} has been removed. Deleting the zipFile: {1}", new Object[]{fileParts[1], file.getAbsolutePath()});
                                file.delete();
                            }
                        } else {
                            // Unencrypted zips are queued with a null password and need no
                            // collector lookup.
                            DataQueueHandler.getInstance().addTask(file.getAbsolutePath(), null);
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Removing agent zipswithout timestamp in zipName: {0}", new Object[]{file.getAbsolutePath()});
                        file.delete();
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occurred while adding the agentZips to DataQueueHandler ", e);
            }
        }
    }
    
    public static String getWebPort(){
        int port=LAClientUtil.getWebPort();
        return Integer.toString(port);
    }
    
    public static String getWebProtocol(){
        String protocol=LAClientUtil.getWebProtocol();
        return protocol;
    }
    public static Properties getCustomDeviceProperties( LCDetails lcDetails) throws BaseStatusCode{
        return getCustomDeviceProperties(lcDetails.getDeviceInfo(),lcDetails.getCredential());
    }
    
    /**
     * setProperty rejects null values, so the device name, serial ID and IP address must be
     * non-null, or a NullPointerException is thrown.
     */
    public static Properties getCustomDeviceProperties( NetworkNodeInfo machineinfo, HostCredential crdential) throws BaseStatusCode{
        if(machineinfo==null){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        String userName=null;
        String name=machineinfo.getName();
       
        Properties prop=new Properties();
        prop.setProperty("WORKSTATION_NAME",name);
        prop.setProperty("OBJECT_GUID",machineinfo.getSerialID().toString());
        // Without a credential, no DOMAIN_NAME, USERNAME or PASSWORD keys are set at all.
        if(crdential!=null){
            if(crdential.getDomain()!=null){    
                prop.setProperty("DOMAIN_NAME",crdential.getDomain());    
            }
            userName=crdential.getUserNameWithDomain();
            if(userName!=null){
                // A user name without a backslash gets an empty domain prefix: admin becomes
                // \admin, while CORP\admin is kept as is.
                if(!userName.contains("\\")){
                    userName="\\"+userName;
                }
                prop.setProperty("USERNAME",userName);
            } else {
                // When a credential exists but has no user name, the fixed placeholder -\- is used
                // so that USERNAME is still present.
                prop.setProperty("USERNAME","-\\-");
            }
            if(crdential.getPassword()!=null){
                prop.setProperty("PASSWORD",crdential.getPassword());    
            }          
        }       
        if(machineinfo.getDeviceOS()!=null){
            prop.setProperty("OS",machineinfo.getDeviceOS());
        }
        prop.setProperty("WORKSTATION_IP",machineinfo.getIpaddress());
        return prop;
    }
    
    /**
     * Install-specific statuses (18, 40, 55, 61) are checked first; any other value falls through
     * to getCommonResponseCode, so the shared statuses 17 and 21 also resolve correctly for
     * installs.
     */
    public static BaseStatusCode  getInstallResponseCode(int status,Hashtable<?,?> result){
        switch(status){
            case 18 : return BaseStatusCode.getBaseStatusCode(12299);
            case 40 : return BaseStatusCode.getBaseStatusCode(12298);
            case 55 : return BaseStatusCode.getBaseStatusCode(12297);
            case 61 : return BaseStatusCode.getBaseStatusCode(12296);    
            default : return getCommonResponseCode(status,result);
            
        }
    }
    
    
    public static BaseStatusCode  getCommonResponseCode(int status,Hashtable<?,?> result){         
        switch(status){     
                case 17 : return BaseStatusCode.getBaseStatusCode(7426);
                case 21 : return BaseStatusCode.getBaseStatusCode(12306);
                // Statuses with no mapping get the no-argument default status code rather than an
                // error.
                default : return BaseStatusCode.getBaseStatusCode();               
       }        
    }

    public static String getAgentName(){
        return AGENT_NAME;
    }
    
    /*
     * Always returns false.
     */
    public static boolean getRemoteCollectorStatus(LCDetails lcDetails) {
        return false;
    }

    /**
     * Mutates the caller's list in place, so it is meant to be called on the list returned by
     * getAdditionalParams before that list is used.
     */
    public static void setUUID(LCDetails lcDetails, ArrayList<String> additionalParams) {
        String uuid = lcDetails.getUuid();
        additionalParams.add("UUID="+uuid);
    }

    public static void setIsXMLCreated() {       
        String path = System.getProperty("server.dir") + File.separator + "data" + File.separator + "ELAAgentLogFormats";
        File pathfile = new File(path);
        // The XML is regenerated only when the folder is missing or has no entries; an existing
        // non-empty folder is trusted, and the flag is set to true either way.
        if (!pathfile.exists() || pathfile.list().length == 0) {
            LogFormatHandler.formXmlForAgentLogFormats(path, true, PersistenceDBUtil.getPersistence(), new String[]{"*"});
            LOGGER.log(Level.INFO, "Created XML for AgentLogFormats as the folder is empty or directory doesn't exist");
        }
        isXMLCreated = true;
        LOGGER.log(Level.INFO, "IsXMLCreated is changed to true ");      
    }
    
    /*
     * @param remoteAgentVersion - version of the remote agent.
     * @param colID Collector ID corresponding to remoteAgentVersion.
     * Returns true if the remote agent is older than the current agent version
     * and auto upgrade is off; the collector status is updated in that case.
     */
    public static boolean isInvalidAgentVersion(String remoteAgentVersion, Long colID, String platformName) {
        try {
            String minSupportVersion = "", winAgentVersion = "";
            // Windows compares against separate minimum-supported and current versions. Any other
            // platform takes both values from getLinAgentVersion.
            if (platformName.equals(LCPlatforms.WINDOWS.getPlatFormName())) {
                minSupportVersion = LCCommonDataProvider.getWinAgentMinSupportedVersion();
                winAgentVersion = LCCommonDataProvider.getWinAgentVersion();
            } else {
                minSupportVersion = LCCommonDataProvider.getLinAgentVersion();
                winAgentVersion =LCCommonDataProvider.getLinAgentVersion();
            }
            // A missing configuration value makes toString throw; the catch below logs it and the
            // method returns false.
            boolean autoUpgrade = Boolean.parseBoolean(CommonUtil.getLCConfiguration("AGENT_AUTO_UPGRADE").toString());
            // An empty remote version, or auto upgrade being on, always yields false with no
            // status update. Otherwise the agent counts as out of date only when the comparator
            // orders the remote version strictly below the current one.
            if (!"".equals(remoteAgentVersion) && !(autoUpgrade) && LogCollectorUtil.getVersionComparator().compare(remoteAgentVersion, winAgentVersion) < 0) {
                /*
                 * Below the minimum supported version (non-Linux) -> UPGRADE_NEEDED,
                 * otherwise -> UPGRADE_AVAILABLE.
                 */
                if ((LogCollectorUtil.getVersionComparator().compare(remoteAgentVersion, minSupportVersion) < 0) && !(platformName.equals(LCPlatforms.LINUX.getPlatFormName()))) {
                    LCStatusHandler.updateCollectorStatusAndError(colID, LCStatus.UPGRADE_NEEDED);
                } else {
                    LCStatusHandler.updateCollectorStatusAndError(colID, LCStatus.UPGRADE_AVAILABLE);
                }
                return true;
            }
        } catch (Exception e) {
            // Failures in the lookups or in the status update are only logged, and the method then
            // reports false.
            LOGGER.log(Level.INFO, "Exception occurred while updating LCStatus {0} : {1}", new Object[]{colID, e.getMessage()});
        }
        return false;
    }
}
