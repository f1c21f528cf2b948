/*
 * Manages a Windows log-collector agent on a remote host: it installs, uninstalls, starts and
 * stops the agent, queries its state, checks credentials, triggers a quick sync and pushes updated
 * server settings. When the server is not running on Windows, every operation returns early with a
 * fixed result. Otherwise most operations normalize the collector's HostCredential, build a
 * command string in a private helper, and run it on the target through the shared static RemCom
 * executor. Install and uninstall retry by IP address on status 64 and fall back to the WMI-based
 * AgentInstaller for a fixed set of codes. The integer exit codes from both paths pass through
 * convertErrorStatus, which maps them to an LCStatus for each operation.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.ELSInitializer;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sym.winaccess.AgentInstaller;
import com.adventnet.sym.winaccess.SyMException;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.agent.installation.executors.RemComImpl;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.LCUpdateProcessor;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;
import org.json.JSONObject;

/**
 * Windows implementation of the remote collector command handler; it holds no per-instance state,
 * so all calls share the static logger and RemCom executor.
 */
public class RLCollectorTaskWindowsHandler extends RLCBaseCommandHandler {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static RLCollectorTaskWindowsHandler instance = null;
    private static final Logger LOGGER = Logger.getLogger(RLCBaseCommandHandler.class.getName());
    /**
     * All operation traces from this class go to this logger, including user and domain names.
     */
    public static Logger agentLogger = Logger.getLogger("AgentInstallerLogger");
    /**
     * Single RemComImpl used by every method for remote commands, MSI installs and service
     * commands.
     */
    public static RemComImpl remcomHandler = new RemComImpl();

    public static RLCollectorTaskWindowsHandler getInstance() {
        if (instance == null) {
            instance = new RLCollectorTaskWindowsHandler();
        }
        return instance;
    }

    /**
     * Runs a command on the remote machine through RemCom and returns its streams under the keys
     * "errorMessage" and "outputMessage". If the call throws, the exception is only logged and an
     * empty Properties is returned, so callers read null for both keys. Properties extends
     * Hashtable, so a null stream makes setProperty throw, and that is caught here too.
     */
    private Properties executeCommand(String machineName, String username, String password, String command) {
        Properties properties = new Properties();
        try {
            ProcessResponse response = remcomHandler.executeRemoteCommand(machineName, username, password, command, true, false);
            String errorMessage = response.getErrorstream();
            String outputMessage = response.getOutputstream();
            agentLogger.log(Level.INFO, "errorMessage is - " + errorMessage);
            agentLogger.log(Level.INFO, "outputMessage is -" + outputMessage);
            properties.setProperty("errorMessage", errorMessage);
            properties.setProperty("outputMessage", outputMessage);
        } catch (Exception e) {
            agentLogger.log(Level.INFO, "Error in executing remote command using RemCom:" + e);
        }
        return properties;
    }
  /**
   * Resolves the host's user and domain, then asks AgentInstaller whether the agent already
   * exists, using this server's name and customised IP. Every exception, from either try block,
   * yields false, so installAgent goes on to install when the check itself fails.
   */
  public boolean checkAgentAlreadyInstalled(LCDetails lcDetails) {

        try {
            NetworkNodeInfo deviceinfo = lcDetails.getDeviceInfo();
            HostCredential cred = lcDetails.getCredential();
            String agentMachineName = deviceinfo.getName();
            String agentUName = cred.getUserName();
            String agentPwd = cred.getPassword();
            String domainFromUN = "";
            int index = agentUName.indexOf('\\');
            if (index >= 0) {
                domainFromUN = agentUName.substring(0, index);
                agentUName = agentUName.substring(index + 1);
            }
            String agentDName = cred.getDomain();
            // The domain is chosen in this order: a non-blank credential domain, then the prefix
            // taken from the user name, then the machine name. With a blank domain, "CORP\admin"
            // resolves to CORP and "\admin" resolves to the machine name.
            if ((agentDName == null) || (agentDName.trim().equals(""))) {
                if (domainFromUN.trim().equals("")) {
                    agentDName = agentMachineName;
                } else {
                    agentDName = domainFromUN;
                }
            }

            ServerDetailsBean bean = ServerDetailsBean.getInstance();
            String serverName = bean.getServerName();
            String serverIPAddress = bean.getCustomisedServerIPAddress();

            try {
                AgentInstaller agentInstall = AgentInstaller.getInstance();
                if (agentInstall.CheckAgentAlreadyInstalled(serverName, serverIPAddress, agentMachineName, agentUName, agentDName, agentPwd)) {
                    agentLogger.log(Level.INFO, "CheckAgentAlreadyInstalled:Agent installed true for " + agentUName + " " + agentDName);
                    return true;
                } else {
                    agentLogger.log(Level.INFO, "CheckAgentAlreadyInstalled:Agent installed false for " + agentUName + " " + agentDName);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * On a non-Windows server this returns MANUAL_INSTALL without contacting the host. Otherwise
     * it normalizes the credential, prepares MSI parameters and the UUID, and stops early if the
     * agent is already installed. It then installs through RemCom by host name, retries by IP on
     * 64, falls back to WMI for the listed codes, and maps the final code with the INSTALL rules.
     */
    @Override
    public LCStatus installAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception {
        if (!ServerDetailsBean.getInstance().isWindows()) {
            return LCStatus.MANUAL_INSTALL;
        }
        HostCredential credential = lcDetails.getCredential();
        String userName = null;
        String password = null;
        // A null credential or an empty user name leaves both userName and password null for
        // RemCom. A name without a backslash gets a leading one, so "admin" becomes "\admin".
        if (credential != null && !Strings.isNullOrEmpty(credential.getUserName())) {
            credential.reSetUserNameFormat();
            userName = credential.getUserName();
            if(userName != null && !userName.contains("\\")) {
               userName = "\\" + userName;
            }
            password = credential.getPassword();
        }

      // The parameters and the UUID are prepared before the already-installed check, so setUUID
      // runs even when the method returns AGENT_ALREADY_INSTALLED.
      ArrayList<String> additionalParams = RLCollectorUtil.getAdditionalParams(lcDetails);
      RLCollectorUtil.setUUID(lcDetails, additionalParams);

        if(checkAgentAlreadyInstalled(lcDetails))
        {
            return LCStatus.AGENT_ALREADY_INSTALLED;
        }
        agentLogger.log(Level.INFO, "Going to install agent for " + lcDetails.getDeviceInfo().getName());
        // The MSI command line embeds INSTALLATION_FILE_LOCATION from collectorProperties and the
        // additional parameters.
        int status = remcomHandler.installMsi(lcDetails.getDeviceInfo().getName(), userName, password, getAgentInstallCommand(collectorProperties, additionalParams), true, (HashMap)null);
        agentLogger.log(Level.INFO, "Status after using :RemComImpl.installMsi" + status+" using device-name:"+lcDetails.getDeviceInfo().getName());
        // 64: multiple connections to the host exist, retry using the IP address
        if (status == 64) {
            agentLogger.log(Level.INFO, "Multiple Connection Exists, trying with IP:"+lcDetails.getDeviceInfo().getIpaddress());
            status = remcomHandler.installMsi(lcDetails.getDeviceInfo().getIpaddress(), userName, password, getAgentInstallCommand(collectorProperties, additionalParams), true, (HashMap)null);
        }
        // Logged on both paths, so it appears whether or not the IP retry ran.
        agentLogger.log(Level.INFO, "Status after using :RemComImpl.installMsi" + status+" using device-ipaddress:"+lcDetails.getDeviceInfo().getIpaddress());
        // RemCom failures that are retried through WMI
        if (status == 5 || status == 17 || status == 19 || status == 21 || status == 27 || status == 28 || status == 64) {
            agentLogger.log(Level.INFO, "ADS installation failed, trying with WMI");
            status = installOrUninstallUsingWMI(lcDetails, true, false);
            agentLogger.log(Level.INFO, "Install:Status after using :installOrUninstallUsingWMI:" + status);
        }
        // Example: RemCom returns 17, WMI then throws a SyMException containing "Access is
        // denied", which gives 200 and then INSTALLFAILEDACCESSDENIED. A direct 16 from RemCom
        // gives INSTALL_SUCCESS.
        return convertErrorStatus(status, CollectorOperation.INSTALL);
    }

    /**
     * Installs or uninstalls through AgentInstaller.ManageAgent, passing server details from the
     * local host, system properties, the build number and the web protocol and port, plus the
     * agent host's credentials and Windows directory. It returns internal codes that
     * convertErrorStatus understands. Only SyMException is caught; other exceptions propagate to
     * the caller.
     */
    private Integer installOrUninstallUsingWMI(LCDetails lcDetails, boolean isInstall, boolean isUpgrade) {
        try {
            NetworkNodeInfo deviceinfo = lcDetails.getDeviceInfo();
            HostCredential cred = lcDetails.getCredential();
            // When either the user name or the password is null, the whole credential is replaced
            // with the machine's default credentials.
            if(cred.getUserName()==null||cred.getPassword()==null){
                cred = HostCredentialHandler.getDefaultCredentials(cred.getMachineName());
            }

            AgentInstaller agentInstall = AgentInstaller.getInstance();
            String agentVersion = LCCommonDataProvider.getversion(LCPlatforms.WINDOWS.getPlatFormName());
            // server.home is used with Windows separators for both the native library directory
            // and the install directory.
            String srcDir = System.getProperty("server.home") + "\\lib\\native\\";

            String serverName = InetAddressHandler.getLocalHost().getHostName();
            String serverIPAddress = InetAddressHandler.getLocalHost().getHostAddress();
            String serverProtocol = RLCollectorUtil.getWebProtocol();
            String serverPort = RLCollectorUtil.getWebPort();
            // DBType defaults to "postgres" when the property is unset.
            String serverDbType = System.getProperty("DBType", "postgres");
            String serverVersion = ELSInitializer.getBuildNumber();
            String serverInsDir = System.getProperty("server.home") + "\\";

            String agentWinDir = null;
            String agentMachineName = deviceinfo.getName();
            String agentUUID = lcDetails.getUuid();

            // The user name, password and domain are read after resolveDomainAndUserName. A blank
            // domain then falls back to the machine name.
            cred.resolveDomainAndUserName();
            String agentUName = cred.getUserName();
            String agentPwd = cred.getPassword();
            String agentDName = cred.getDomain();

            if ((agentDName == null) || (agentDName.trim().equals(""))) {
                agentDName = agentMachineName;
            }

            // A failed lookup is only logged, which leaves hTable null and selects the default
            // directory below.
            Hashtable<?, ?> hTable = null;
            try {
                agentLogger.log(Level.INFO, "Getting WINDOWS directory.");
                hTable = AgentInstaller.getWindowsDirectory(agentMachineName, agentDName, agentUName, agentPwd);
            } catch (Exception ex) {
                agentLogger.log(Level.INFO, "Exception occured while getting WINDOWS directory for : " + agentMachineName);
                agentLogger.log(Level.INFO, "Exception : " + ex);
            }

            agentLogger.info("DETAILS: " + hTable);

            if (hTable != null) {
                // A table without the "WindowsDirectory" key leaves agentWinDir null; only a null
                // table gets the default.
                agentWinDir = (String) hTable.get("WindowsDirectory");
            } else {
                agentLogger.log(Level.INFO, "WINDOWS directory retrival using WMI failed for : " + agentMachineName);
                agentWinDir = "C:\\WINDOWS\\";
            }

            int error_code = agentInstall.ManageAgent(isInstall, isUpgrade, srcDir, serverName, serverIPAddress, serverProtocol, serverPort,
                    serverDbType, serverVersion, serverInsDir, "", agentMachineName, agentUName, agentDName, agentPwd, agentWinDir, agentVersion, agentUUID);

            agentLogger.log(Level.INFO, "Agent installation errorcode = {0}, isInstall = {1}", new Object[]{error_code, isInstall});

            // Map the WMI outcome to the status codes handled by convertErrorStatus
            if (error_code == 60005) {
                return 18;
            } else {
                return isInstall?4:6;
            }
        } catch (SyMException e) {
            // The exception message text picks the code: network-path or RPC text gives 201,
            // credential or access text gives 200. Any other message gives 5 for install or 7 for
            // uninstall.
            if (e.getMessage().contains("The network path was not found") || e.getMessage().contains("The RPC server is unavailable")) {
                return 201;
            } else if (e.getMessage().contains("The user name or password is incorrect") || e.getMessage().contains("The specified username is invalid") || e.getMessage().contains("Access is denied")) {
                return 200;
            }
            e.printStackTrace();
            if (isInstall) {
                agentLogger.log(Level.SEVERE, "Agent installation failed using WMI. {0}", new Object[]{e});
                return 5;
            } else {
                agentLogger.log(Level.SEVERE, "Agent uninstallation failed using WMI. {0}", new Object[]{e});
                return 7;
            }
        }
    }


    /**
     * On a non-Windows server this returns OPERATION_FAILED. Otherwise it tries each known product
     * GUID with msiexec /x through RemCom, uses the same IP retry and WMI fallback as
     * installAgent, and maps the code with the UNINSTALL rules.
     */
    @Override
    public LCStatus unInstallAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception {
        if (!ServerDetailsBean.getInstance().isWindows()) {
            return LCStatus.OPERATION_FAILED;
        }
        HostCredential credential = lcDetails.getCredential();
        String userName = null;
        String password = null;
        if (credential != null && !Strings.isNullOrEmpty(credential.getUserName())) {
            credential.reSetUserNameFormat();
            userName = credential.getUserName();
            if(userName != null && !userName.contains("\\")) {
                userName = "\\" + userName;
            }
            password = credential.getPassword();
        }
        // The upgrade flag comes from the collector's current status. It goes both into the
        // ISUPGRADE property and into the WMI call.
        boolean isUpgrade = LCStatus.isUpgradeStatus(lcDetails.getCollectorStatus());
        agentLogger.log(Level.INFO, "Going to uninstall agent for {0} | Collector ID: {1}", new Object[]{lcDetails.getDeviceInfo().getName(), lcDetails.getCollector_id()});

        // Starting at 5 means an empty GUID list returns OPERATION_FAILED, because 5 is not one of
        // 16, 20 or 6.
        int status = 5;
        // GUIDs are tried in list order, and the loop stops at the first status of 6 or 16. A
        // status of 20 also counts as UNINSTALLED but does not stop the loop, so a later GUID's
        // result can replace it. The last status reached is the one mapped.
        for (String productCode : RLCollectorUtil.getRemoteCollectorGuidList()) {
            status = remcomHandler.executeCommand(lcDetails.getDeviceInfo().getName(), userName, password, getAgentUnInstallCommand(productCode, isUpgrade), true, (HashMap) null);
            if (status == 64) {
                agentLogger.log(Level.INFO, "Multiple Connection Exists, trying with IP");
                status = remcomHandler.executeCommand(lcDetails.getDeviceInfo().getIpaddress(), userName, password, getAgentUnInstallCommand(productCode, isUpgrade), true, (HashMap) null);
            }
            if (status == 5 || status == 17 || status == 19 || status == 21 || status == 27 || status == 28 || status == 64) {
                agentLogger.log(Level.INFO, "ADS uninstallation failed, trying with WMI");
                // A WMI uninstall returns 6 for every ManageAgent code except 60005, and 6 ends
                // the loop.
                status = installOrUninstallUsingWMI(lcDetails, false, isUpgrade);
                agentLogger.log(Level.INFO, "Uninstall:Status after using :installOrUninstallUsingWMI:" + status);
            }

            if (status == 6 || status == 16) {
                break;
            }
        }

        return convertErrorStatus(status, CollectorOperation.UNINSTALL);
    }

    /**
     * On a non-Windows server this returns START_MANUAL. Otherwise the start command goes through
     * RemCom by host name only, with no IP or WMI retry. Only status 16 yields RUNNING, and every
     * other code yields OPERATION_FAILED.
     */
    @Override
    public LCStatus startAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception {
        if (!ServerDetailsBean.getInstance().isWindows()) {
            return LCStatus.START_MANUAL;
        }
        HostCredential credential = lcDetails.getCredential();
        String userName = null;
        String password = null;
        if (credential != null && !Strings.isNullOrEmpty(credential.getUserName())) {
            credential.reSetUserNameFormat();
            userName = credential.getUserName();
            if(userName != null && !userName.contains("\\")) {
                userName = "\\" + userName;
            }
            password = credential.getPassword();
        }
        agentLogger.log(Level.INFO, "Going to start agent service for " + lcDetails.getDeviceInfo().getName());
        LCStatus status = convertErrorStatus(remcomHandler.executeCommand(lcDetails.getDeviceInfo().getName(), userName, password, getAgentStartCommand(lcDetails), true, null), CollectorOperation.START);
        // After any result other than RUNNING, the credential is re-resolved through
        // resolveDomainAndUserName.
        if(status != LCStatus.RUNNING && credential != null){
            credential.resolveDomainAndUserName();
        }
        return status;
    }

    /**
     * Mirrors startAgent: STOP_MANUAL on a non-Windows server, and only status 16 yields STOPPED.
     * The credential is re-resolved after any other result.
     */
    @Override
    public LCStatus stopAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception {
        if (!ServerDetailsBean.getInstance().isWindows()) {
            return LCStatus.STOP_MANUAL;
        }
        HostCredential credential = lcDetails.getCredential();
        String userName = null;
        String password = null;
        if (credential != null && !Strings.isNullOrEmpty(credential.getUserName())) {
            credential.reSetUserNameFormat();
            userName = credential.getUserName();
            if(userName != null && !userName.contains("\\")) {
                userName = "\\" + userName;
            }
            password = credential.getPassword();
        }
        agentLogger.log(Level.INFO, "Going to stop agent service for " + lcDetails.getDeviceInfo().getName());
        LCStatus status = convertErrorStatus(remcomHandler.executeCommand(lcDetails.getDeviceInfo().getName(), userName, password, getAgentStopCommand(lcDetails), true, null), CollectorOperation.STOP);
        if(status != LCStatus.STOPPED && credential != null){
            credential.resolveDomainAndUserName();
        }
        return  status;
    }

    /**
     * Runs "sc query" for the agent service and classifies its output. It returns null on a
     * non-Windows server or when the error stream is non-empty. The checks run in order: "STOPPED"
     * or "STOP_PENDING" gives STOPPED, the missing-service text gives INSTALLFAILED, and any other
     * output, including empty output, gives RUNNING.
     */
    @Override
    public LCStatus getAgentStatus(LCDetails lcDetails, Properties collectorProperties) throws Exception {
        if (!ServerDetailsBean.getInstance().isWindows()) {
            return null;
        }
        HostCredential credential = lcDetails.getCredential();
        String userName = null;
        String password = null;
        if (credential != null && !Strings.isNullOrEmpty(credential.getUserName())) {
            credential.reSetUserNameFormat();
            userName = credential.getUserName();
            if(userName != null && !userName.contains("\\")) {
                userName = "\\" + userName;
            }
            password = credential.getPassword();
        }
        Properties properties = executeCommand(lcDetails.getDeviceInfo().getName(), userName, password, getAgentStatusCommand(collectorProperties));
        String errorMessage = properties.getProperty("errorMessage");
        String outputMessage = properties.getProperty("outputMessage");
        if (errorMessage != null && !errorMessage.equals("")) {
            return null;
        } else if (outputMessage.contains("STOPPED") || outputMessage.contains("STOP_PENDING")) {
            return LCStatus.STOPPED;
        } else if (outputMessage.contains("The specified service does not exist")) {
            return LCStatus.INSTALLFAILED;
        } else {
            return LCStatus.RUNNING;
        }
    }

    /**
     * Returns false on a non-Windows server or when the host does not answer a ping. Otherwise it
     * returns ELANativeHandler.verifyCredential's answer for the host, using a credential looked
     * up afresh rather than the one held by lcDetails.
     */
    @Override
    public boolean checkAndUpdateCollectorCommunicationStatus(LCDetails lcDetails) throws Exception {
        boolean status = false;

        if (!ServerDetailsBean.getInstance().isWindows()) {
            return status;
        }

        DataObject dataObject = DeviceUtil.getDeviceDetailsDO(lcDetails.getDeviceInfo().getName(), DeviceCategory.WINDOWS);
        HostCredential credential = null;

        // A stored Windows device record means the credential is found from the credential ID, the
        // record's Hosts.HOST_ID, and the device's domain and workgroup IDs.
        if (dataObject != null) {
            credential = HostCredentialHandler.getCredential(lcDetails.getCredentialID(), (Long) dataObject.getFirstValue("Hosts", "HOST_ID"), lcDetails.getDeviceInfo().getDomainID(), lcDetails.getDeviceInfo().getWorkgroupID());
        } else {
            JSONObject jsonObject = new JSONObject();
            // JSONObject.put returns the same object, so the discovered-domain helper fills
            // jsonObject itself, and its DOMAIN_ID or WORKGROUP_ID keys are read back here.
            // DOMAIN_ID takes priority; with neither key present the credential stays null.
            DeviceUtil.fillDiscoveredDomainInfo(jsonObject.put("DEVICE_NAME", lcDetails.getDeviceInfo().getName()));
            if (jsonObject.has("DOMAIN_ID")) {
                credential = HostCredentialHandler.getCredentialFromDomainID(jsonObject.getLong("DOMAIN_ID"));
            } else if (jsonObject.has("WORKGROUP_ID")) {
                credential = HostCredentialHandler.getCredentialFromWrkGrupID(jsonObject.getLong("WORKGROUP_ID"));
            }
        }

        if (CommonUtil.isPingable(InetAddressHandler.getInetAddress(lcDetails.getDeviceInfo().getName()))) {
            String userName = null;
            String passWord = null;
            String domain = null;
            // With no credential or an empty user name, verifyCredential receives null for the
            // domain, user and password.
            if (credential != null && !Strings.isNullOrEmpty(credential.getUserName())) {
                credential.resolveDomainAndUserName();
                userName = credential.getUserName();
                domain = credential.getDomain();
                passWord = credential.getPassword();
            }
            status = ELANativeHandler.verifyCredential(lcDetails.getDeviceInfo().getName(), domain, userName, passWord);
        }

        return status;
    }

    /**
     * Sends a QUICKSYNC to the collector's AgentManager.exe. It does nothing on a non-Windows
     * server or when the collector home directory is unknown, and it only logs when the credential
     * is null. The output of the command is discarded.
     */
    @Override
    public void triggerUpdateRequest(Long collectorId) throws Exception {
        if (!ServerDetailsBean.getInstance().isWindows()) {
            return;
        }

        String collectorHomeDir = LCUpdateProcessor.getCollectorHomeDir(collectorId);
        if (collectorHomeDir != null) {
            // Forward slashes become backslashes and the path is wrapped in \" pairs. Example:
            // home "C:/Agent" gives \"C:\Agent\AgentManager.exe\" QUICKSYNC.
            String quickSyncCommand = new StringBuilder("\\\"").append(collectorHomeDir.replaceAll("/", "\\\\") + "\\AgentManager.exe").append("\\\"").append(" QUICKSYNC").toString();
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(collectorId);
            HostCredential credential = lcDetails.getCredential();
            if (credential != null) {
                // Unlike the other operations, no leading backslash is added to the user name
                // here.
                credential.reSetUserNameFormat();
                executeCommand(lcDetails.getDeviceInfo().getName(), credential.getUserName(), credential.getPassword(), quickSyncCommand);
            } else {
                agentLogger.log(Level.INFO, "Credential value is null for " + lcDetails.getDeviceInfo().getName());
            }
        }
    }


    /**
     * Produces "/" followed by msiexec.exe /i, the file location, the parameters and /qn
     * /norestart. Example: parameters [A=1, B=2] give ...msi A=1 B=2  /qn /norestart, with two
     * spaces because each parameter carries a trailing space.
     */
    private String getAgentInstallCommand(Properties collectorProperties, ArrayList<String> additionalParams) throws Exception {
        return "\"/\"" + "msiexec.exe /i " + collectorProperties.getProperty("INSTALLATION_FILE_LOCATION") + " " + getMsiParametersAsString(additionalParams) + " /qn /norestart";
    }

    private String getAgentUnInstallCommand(String productCode, boolean isUpgrade) {
        // isUpgrade becomes the quoted text "TRUE" or "FALSE".
        return "msiexec.exe /x " + productCode + " ISUPGRADE=\"" + String.valueOf(isUpgrade).toUpperCase() + "\" /qn /norestart";
    }

    /**
     * Uses AgentManager.exe SERVICE START under the collector home when that directory is known.
     * Otherwise it falls back to NET START with the agent name wrapped in doubled quotes.
     */
    private String getAgentStartCommand(LCDetails lcDetails) {
        String collectorHomeDir = LCUpdateProcessor.getCollectorHomeDir(lcDetails.getCollector_id());
        if (collectorHomeDir != null) {
            return new StringBuilder("\\\"").append(collectorHomeDir.replaceAll("/", "\\\\") + "\\AgentManager.exe").append("\\\"").append(" SERVICE START").toString();
        }
        return "NET START " + "\"\"" + RLCollectorUtil.getAgentName() + "\"\"";
    }

    /**
     * Same choice as the start command, with SERVICE STOP or NET STOP.
     */
    private String getAgentStopCommand(LCDetails lcDetails) {
        String collectorHomeDir = LCUpdateProcessor.getCollectorHomeDir(lcDetails.getCollector_id());
        if (collectorHomeDir != null) {
            return new StringBuilder("\\\"").append(collectorHomeDir.replaceAll("/", "\\\\") + "\\AgentManager.exe").append("\\\"").append(" SERVICE STOP").toString();
        }
        return "NET STOP " + "\"\"" + RLCollectorUtil.getAgentName() + "\"\"";
    }

    /**
     * collectorProperties is not read; the command depends only on the agent name.
     */
    private String getAgentStatusCommand(Properties collectorProperties) {
        return "sc query \\\"" + RLCollectorUtil.getAgentName() + "\\\"";
    }

    /**
     * Joins the parameters in order, each followed by one space, so the result ends with a space.
     * A null list gives an empty string.
     */
    private static String getMsiParametersAsString(ArrayList<String> additionalParameters) {
        StringBuilder paramString = new StringBuilder();
        if(additionalParameters!=null){
            for (String additionalParameter : additionalParameters) {
                paramString.append(additionalParameter).append(" ");
            }
        }
        return paramString.toString();
    }

    /**
     * Maps a RemCom or WMI code to an LCStatus for each operation, and every case returns, so no
     * case falls through. START and STOP succeed only on 16. UNINSTALL succeeds on 16, 20 or 6.
     * INSTALL maps 16 or 4 to success, 17 or 200 to access denied, 201 to RPC failure and 18 to
     * already installed, and every other code to INSTALLFAILED. Any other operation value gives
     * null.
     */
    private LCStatus convertErrorStatus(int status, CollectorOperation operation) {
        switch (operation) {
            case START:
               if(status == 16){
                   return LCStatus.RUNNING;
               }
                return LCStatus.OPERATION_FAILED;
            case STOP:
               if(status == 16){
                   return LCStatus.STOPPED;
               }
                return LCStatus.OPERATION_FAILED;
            case UNINSTALL:
                if (status == 16 || status == 20 || status == 6) {
                    return LCStatus.UNINSTALLED;
                }
                return LCStatus.OPERATION_FAILED;
            case INSTALL:
               if(status == 16 || status == 4){
                   return LCStatus.INSTALL_SUCCESS;
               }
               else if(status == 17 || status == 200){
                   return LCStatus.INSTALLFAILEDACCESSDENIED;
               }
               else if(status == 201){
                   return LCStatus.INSTALLFAILEDRPCFAILED;
               }
               else if(status == 18){
                   return LCStatus.AGENT_ALREADY_INSTALLED;
               }
			   else {
                   return LCStatus.INSTALLFAILED;
               }
            default:
                return null;

        }
    }

    /**
     * Runs only on a Windows server. It resolves the collector's credential and passes the new
     * protocol, port and database type to AgentInstaller.UpdateAgent. Any exception, including a
     * null credential, is logged at INFO and not rethrown, so the caller cannot tell whether the
     * update failed.
     */
    @Override
    public void updateAgent(String protocol, String port, String dbType, Long colId) throws Exception {
        if (ServerDetailsBean.getInstance().isWindows()) {
            try {
                LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(colId);
                HostCredential credential = lcDetails.getCredential();
                credential.resolveDomainAndUserName();
                AgentInstaller.UpdateAgent(protocol, port, dbType, lcDetails.getDeviceInfo().getName(), credential.getDomain(), credential.getUserName(), credential.getPassword());
            }
            catch(Exception e){
                agentLogger.log(Level.INFO, "Update agent details failed - {0}. Trying with remcom");
            }
        }
    }
}
