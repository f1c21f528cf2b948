/*
 * Manages a remote Linux log collector agent over SSH. Each public operation opens a new session
 * from the collector's stored credentials, runs agent-manager commands or uploaded scripts on the
 * host, and closes the session in a finally block. Installing runs a prerequisites script and
 * checks its JSON result. It then writes a properties file locally, uploads that file with the
 * server details, runs the installer that matches the host architecture, and looks for "installed"
 * in the output. Failures whose message is exactly "Auth Fail" or "Permission Denied" count as
 * access problems. The update and communication checks may then grant privileges and retry, and
 * the instance field isPrivilegedOrAuthFail stops further retries.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.remote;

import com.adventnet.sa.server.agent.AgentUtil;
import com.adventnet.sym.linaccess.LinFimHandler;
import com.adventnet.sym.linaccess.SSHConnectionProvider;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.calvodex.ela.server.agent.constants.AgentConstants;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.common.Strings;
import org.json.JSONException;
import org.json.JSONObject;

public class RLCollectorTaskSSHHandler extends RLCBaseCommandHandler {

    /**
     * Set to true by an "Auth Fail" message or by a successful privilege grant, and never reset in
     * this class. After it is set, later access failures on the same instance are not retried.
     */
    private boolean isPrivilegedOrAuthFail=false;
    private static final Logger LOGGER = Logger.getLogger(RLCollectorTaskSSHHandler.class.getName());


    /**
     * Reads DEVICENAME, USERNAME, PASSWORD and PORT from the collector's credentials and connects.
     * On any failure the partly built session is disconnected before the exception is rethrown, so
     * callers only get a session after connect() returned, and they must destroy it themselves.
     */
    private SSHConnectionProvider createSession(long collectorId) throws Exception
    {
        SSHConnectionProvider sshSession=null;
        try
        {
            JSONObject collectorDetails = AgentUtil.getLinuxAgentCredentials(collectorId);
            int port = AgentConstants.LinuxAgent.defaultSSHPort;
            String devicename = JSONUtil.getString(collectorDetails, "DEVICENAME");
            String password = JSONUtil.getString(collectorDetails, "PASSWORD");
            String username = JSONUtil.getString(collectorDetails, "USERNAME");
            String portStr = JSONUtil.getString(collectorDetails, "PORT");
            // An empty PORT keeps the default SSH port, and "2222" gives 2222. A non-numeric value
            // throws NumberFormatException, which goes through the catch below and is rethrown.
            if(!portStr.isEmpty())
            {
                port= Integer.parseInt(portStr);
            }
            sshSession = new SSHConnectionProvider(devicename,username,password,port);
            sshSession.connect();
        }catch(Exception e)
        {
            // sshSession is still null if the failure happened before construction; destroySession
            // ignores null.
            destroySession(sshSession);
            throw e;
        }

        return sshSession;
    }

    /**
     * Compares the whole message without regard to case, so "auth fail" matches but a message with
     * extra text does not. Only "Auth Fail" sets the flag, so callers that test the flag
     * afterwards retry only for "Permission Denied".
     */
    private boolean isCallBackRequired(String message)
    {
        boolean status = false;
        if(message.equalsIgnoreCase("Auth Fail"))
        {
            isPrivilegedOrAuthFail=true;
            status = true;
        }
        else if(message.equalsIgnoreCase("Permission Denied"))
        {
            status = true;
        }
        return status;
    }

    private String getUserName(long collectorId)
    {
        JSONObject collectorDetails = AgentUtil.getLinuxAgentCredentials(collectorId);
        return JSONUtil.getString(collectorDetails, "USERNAME");
    }

    /**
     * The returned string is passed to executeFile as the program to run. Methods that need the
     * possibly prefixed form call this method; getAgentStatus and triggerUpdateRequest use the
     * plain path directly.
     */
    private String prefixSudoIfNonSudoUser(SSHConnectionProvider sshSession)
    {
        if(sshSession.getIsNonSudoUser())
        {
            return "sudo ".concat(AgentConstants.LinuxAgent.agentManagerLocation);
        }
        return AgentConstants.LinuxAgent.agentManagerLocation;
    }

    private void destroySession(SSHConnectionProvider sshSession)
    {
        if(sshSession != null)
        {
            sshSession.disconnect();
        }
    }


    /**
     * Stops the agent, uploads the server details file, then starts the agent again, all on one
     * session. Exceptions from createSession propagate before the try, and exceptions outside the
     * three caught types propagate after the finally block.
     */
    @Override
    public void updateAgent(String protocol, String port, String dbType, Long colId) throws Exception
    {
        SSHConnectionProvider sshSession = createSession(colId);
        try{

            if(sshSession.isConnected())
            {
                stopAgent(sshSession);
                sshSession.transferFile(AgentConstants.LinuxAgent.serverDetails, AgentConstants.LinuxAgent.serverDetailLoc);
                startAgent(sshSession);
            }

        }catch(IOException | JSchException | SftpException e)
        {
            // For "Permission Denied" while the flag is false, this grants privileges and calls
            // the method again. The inner call opens its own session, and this call's finally then
            // closes the first one. Other caught errors are dropped silently.
            if(isCallBackRequired(e.getMessage())&&(!isPrivilegedOrAuthFail))
            {
                setNonRootUserPrivileges(sshSession,getUserName(colId));
                updateAgent(protocol,port,dbType,colId);
            }

        }finally {
            destroySession(sshSession);
        }
    }

    /**
     * Returns true when the user is not root and /usr/bin/getfacl is absent, so true signals that
     * the ACL tool is missing. Root users always get false because the file check is skipped.
     */
    private boolean isACLPackageExists(SSHConnectionProvider sshSession)
    {
        if((!sshSession.getIsRootUser())&&(!isFileExists(sshSession,"/usr/bin/getfacl")))
        {
            return true;
        }
        return false;
    }

    /**
     * Grants the user rwx ACLs on the parent directory, creating it first, and recursively on the
     * temp location. Uploads and scripts run later in the temp location then work under that user.
     */
    private void setSudoUserPrivileges(SSHConnectionProvider sshSession,String userName,String deviceName) throws JSchException, IOException
    {
        LOGGER.info("Setting Privileges for Sudo User :"+userName+", For "+deviceName+" machine");
        sshSession.executeCommand("mkdir -p "+AgentConstants.LinuxAgent.parentDir,null);
        sshSession.executeCommand("setfacl -m u:"+userName+":rwx "+AgentConstants.LinuxAgent.parentDir,null);
        sshSession.executeCommand("setfacl -R -m u:"+userName+":rwx "+AgentConstants.LinuxAgent.tempLocation,null);
    }

    /**
     * Non-root users get false, without the flag being set, when getfacl is missing; otherwise the
     * agent manager runs with PROCESS SETPRIVILEGES. Root users skip straight to setting the flag.
     * Every path that returns true sets the flag, which blocks later retries.
     */
    private boolean setNonRootUserPrivileges(SSHConnectionProvider sshSession,String userName) throws JSchException, IOException
    {
        if(!sshSession.getIsRootUser())
        {
            LOGGER.info("Setting Non Root User Privileges : "+userName);
            if(isACLPackageExists(sshSession))
            {
                LOGGER.info("Unable to find ACL Package "+userName);
                return false;
            }
            String agentManagerLocation = prefixSudoIfNonSudoUser(sshSession);
            sshSession.executeFile(agentManagerLocation,new String[]{"PROCESS", "SETPRIVILEGES"});
        }
        isPrivilegedOrAuthFail=true;

        return true;
    }


    @Override
    public LCStatus installAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception {
        JSONObject prerequisites = null;
        try {
            // The session is created inside the outer try, so IO, JSch or SFTP errors during
            // connection map to the statuses in the outer catch.
            SSHConnectionProvider sshSession = createSession(lcDetails.getCollector_id());
            boolean status = false;
            // Local staging directory keyed by collector id, for example
            // <tempApplicationDataDir>/42 for collector 42. The finally block deletes it whether
            // or not the install succeeds.
            String fileDir = AgentConstants.LinuxAgent.tempApplicationDataDir+File.separator+lcDetails.getCollector_id().toString();
            try {

                if(sshSession.isConnected()) {
                    // Continues only for root users or when getfacl exists; otherwise returns
                    // ACL_PACKAGE_UNAVAILABLE, and the finally block still closes the session and
                    // removes the staging directory.
                    if(!isACLPackageExists(sshSession)) {

                        String deviceName = lcDetails.getDeviceInfo().getDisplayname();
                        String userName = getUserName(lcDetails.getCollector_id());

                        // ACLs on the agent directories are granted before any script is uploaded
                        // to or run in the temp location.
                        if (sshSession.isNonRootSudoUser())
                            setSudoUserPrivileges(sshSession, userName, deviceName);

                        // Kept in the outer variable so convertErrorStatus can explain a refusal
                        // after the finally block.
                        prerequisites = checkPrequisties(sshSession);

                        if (prerequisites != null && canInstall(prerequisites)) {

                            String fileName = AgentConstants.LinuxAgent.agentDetails;
                            // The properties file is written to the local staging directory and
                            // then uploaded, together with the server details, to the remote temp
                            // location.
                            writeCustomCollectorInformation(fileDir, fileName, lcDetails.getUuid());
                            LinFimHandler.configureServerDetails();
                            transferAgentRequirements(sshSession, AgentConstants.LinuxAgent.serverDetails, fileDir + File.separator + fileName);
                            String installer = getInstaller(prerequisites);
                            // The installer's output decides success: any occurrence of
                            // "installed" counts.
                            String output = sshSession.executeBashFile(installer, AgentConstants.LinuxAgent.tempLocation);

                            // For non-root sudo users the first output line is skipped
                            if(sshSession.isNonRootSudoUser()) {
                                // For "line1\nAgent installed" this keeps "Agent installed". With
                                // no newline, indexOf returns -1, so substring(0) keeps the whole
                                // output.
                                output = output.substring(output.indexOf('\n') + 1);
                            }

                            if (output.contains("installed")) {
                                LOGGER.info("Agent installed successfully:" + deviceName + " and status:" + output);
                                status = true;
                            }

                        }
                    }else
                        return LCStatus.ACL_PACKAGE_UNAVAILABLE;
                }
            } finally {
                destroySession(sshSession);
                try {
                    FileUtils.deleteDirectory(new File(fileDir));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reaching this point with status false means the session was not connected, the
            // prerequisites refused the install, or the output lacked "installed". Control then
            // falls through to convertErrorStatus, which returns INSTALLFAILED when prerequisites
            // is null.
            if (status)
                return LCStatus.INSTALL_SUCCESS;
        } catch (IOException| JSchException| SftpException e) {
            // Access messages map to INSTALLFAILEDACCESSDENIED. Other IO, JSch or SFTP errors,
            // including connection failures, map to SSH_CONNECTION_FAILURE, and other exception
            // types propagate.
            if (isCallBackRequired(e.getMessage()))
                return LCStatus.INSTALLFAILEDACCESSDENIED;
            else
            {
                e.printStackTrace();
                return LCStatus.SSH_CONNECTION_FAILURE;
            }
        }
        return convertErrorStatus(prerequisites);
    }

    /**
     * Checks the same keys as canInstall, in the same order, and returns the status for the first
     * one that fails. If all checks pass, for example when the install output lacked "installed",
     * the result is INSTALLFAILED. An exception from a missing key is caught and also ends in
     * INSTALLFAILED.
     */
    private LCStatus convertErrorStatus(JSONObject prerequisites) {
        try {
            if (prerequisites != null) {
                String os = prerequisites.optString("OS", null);
                if (!os.equalsIgnoreCase("linux")) return LCStatus.PLATFORM_NOT_SUPPORTED;
                else if (!prerequisites.getBoolean("AUDITD"))
                    return LCStatus.AUDIT_SERVICE_UNAVAILABLE;
                else if (prerequisites.getBoolean("SELINUX"))
                    return LCStatus.ACCESS_RESTRICTION_SELINUX;
                else if (prerequisites.getBoolean("ALREADYEXISTS"))
                    return LCStatus.AGENT_ALREADY_INSTALLED;
                else return LCStatus.INSTALLFAILED;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return LCStatus.INSTALLFAILED;
    }

    /**
     * True only for OS "linux" in any case, AUDITD true, SELINUX false and ALREADYEXISTS false.
     * The constant-first equalsIgnoreCase makes a missing OS give false, and a missing boolean key
     * throws JSONException, which is caught and also gives false.
     */
    private boolean canInstall(JSONObject prerequisites) {
        try {
            String os = prerequisites.optString("OS", null);
            return "linux".equalsIgnoreCase(os) && prerequisites.getBoolean("AUDITD") && !prerequisites.getBoolean("SELINUX") && !prerequisites.getBoolean("ALREADYEXISTS");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * ARCH must be a numeric string: "64" selects the 64-bit installer, and any other number, such
     * as "32", selects the 32-bit one. A missing or non-numeric value throws
     * NumberFormatException, which escapes installAgent because its catch covers only IO, JSch and
     * SFTP errors.
     */
    private String getInstaller(JSONObject prerequisites) {
        String os = prerequisites.optString("ARCH", null);
        int architecture = Integer.parseInt(os);
        if (architecture == 64)
            return AgentConstants.LinuxAgent.installer64Bit;
        else
            return AgentConstants.LinuxAgent.installer32Bit;

    }

    /**
     * Uploads the files in argument order; the first failure ends the loop, leaves the later files
     * unsent and returns false.
     */
    private boolean transferAgentRequirements(SSHConnectionProvider sshSession, String... fileNames) {
        try {
            for (String fileName : fileNames)
                sshSession.transferFile(fileName, AgentConstants.LinuxAgent.tempLocation);
            return true;
        } catch (JSchException | IOException | SftpException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the prerequisites script in the remote temp location and has the session parse its
     * output into the JSON that canInstall, getInstaller and convertErrorStatus read through the
     * keys OS, ARCH, AUDITD, SELINUX and ALREADYEXISTS.
     */
    private JSONObject checkPrequisties(SSHConnectionProvider sshSession) throws JSchException,IOException,SftpException{
        String specifications = sshSession.executeBashFile(AgentConstants.LinuxAgent.prerequisitesFile,AgentConstants.LinuxAgent.tempLocation);
        return sshSession.getResult(specifications);
    }

    /**
     * Every Exception inside the try is caught and printed, so any failure there, like a
     * disconnected session, results in UNINSTALLSCHEDULED. Only a createSession failure
     * propagates.
     */
    @Override
    public LCStatus unInstallAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception {
        long colId = lcDetails.getCollector_id();
        SSHConnectionProvider sshSession = createSession(colId);
        try{


            if(sshSession.isConnected())
            {
                String agentManagerLocation=prefixSudoIfNonSudoUser(sshSession);
                // Existence is tested on the plain agent manager path, while the command runs
                // through the path that may carry the sudo prefix. Privileges are set first, then
                // UNINSTALL runs.
                if(isFileExists(sshSession,AgentConstants.LinuxAgent.agentManagerLocation))
                {
                    setNonRootUserPrivileges(sshSession,getUserName(colId));
                    sshSession.executeFile(agentManagerLocation,new String[]{"UNINSTALL"});
                    LOGGER.info("Agent uninstalled successfully:"+lcDetails.getDeviceInfo().getDisplayname());
                    return LCStatus.UNINSTALLED;
                }
                // Agent manager is missing, so the files of the agent installation are removed directly
                sshSession.executeFile(AgentConstants.LinuxAgent.processUtilLoc, new String[]{"command", "'rm -rf "+AgentConstants.LinuxAgent.pluginLocAudisp+" "+AgentConstants.LinuxAgent.pluginLocAudit+"'"});
                sshSession.executeFile(AgentConstants.LinuxAgent.processUtilLoc, new String[]{"command", "'rm -rf "+AgentConstants.LinuxAgent.confgLoc+"'"});
                sshSession.executeFile(AgentConstants.LinuxAgent.processUtilLoc, new String[]{"command", "'rm -rf "+AgentConstants.LinuxAgent.auditdRulesLoc+"'"});
                sshSession.executeFile(AgentConstants.LinuxAgent.processUtilLoc, new String[]{"command", "'rm -rf "+AgentConstants.LinuxAgent.linuxAgentParent+"'"});
                LOGGER.info("Agent uninstalled successfully:1.0:"+lcDetails.getDeviceInfo().getDisplayname());
                return LCStatus.UNINSTALLED;
            }

        }catch(Exception e)
        {
            e.printStackTrace();
        }finally {
            destroySession(sshSession);
        }

        return LCStatus.UNINSTALLSCHEDULED;

    }

    /**
     * RUNNING is reported as soon as the command sequence finishes without an exception; the
     * process state is not queried. START_MANUAL is returned only when the session is not
     * connected, and exceptions propagate after the session is closed.
     */
    @Override
    public LCStatus startAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception {

        SSHConnectionProvider sshSession = createSession(lcDetails.getCollector_id());
        try{

            if(sshSession.isConnected())
            {
                startAgent(sshSession);
                return LCStatus.RUNNING;
            }

        }finally{
            destroySession(sshSession);
        }

        return LCStatus.START_MANUAL;
    }

    /**
     * Stops the agent process, force-kills it, and stops the service. It then copies the activator
     * into both plugin locations while the service is down, and starts the service again with the
     * activator in place.
     */
    private void startAgent(SSHConnectionProvider sshSession) throws Exception
    {
        String agentManagerLocation=prefixSudoIfNonSudoUser(sshSession);
        sshSession.executeFile(agentManagerLocation, new String[]{"PROCESS", "STOP"});
        sshSession.executeFile(agentManagerLocation, new String[]{"PROCESS", "STOP"});
        sshSession.executeFile(agentManagerLocation, new String[]{"EXECUTECOMMAND", "'killall -9 " + AgentConstants.LinuxAgent.processLocation + "'"});
        sshSession.executeFile(agentManagerLocation, new String[]{"SERVICE", "STOP"});
        sshSession.executeFile(agentManagerLocation, new String[]{"EXECUTECOMMAND", "'cp " + AgentConstants.LinuxAgent.processactivator + " " + AgentConstants.LinuxAgent.pluginLocAudisp + "'"});
        sshSession.executeFile(agentManagerLocation, new String[]{"EXECUTECOMMAND", "'cp " + AgentConstants.LinuxAgent.processactivator + " " + AgentConstants.LinuxAgent.pluginLocAudit + "'"});
        sshSession.executeFile(agentManagerLocation, new String[]{"SERVICE", "START"});
    }

    /**
     * STOPPED is reported once the commands succeed, STOPSCHEDULED when the session is not
     * connected; exceptions propagate after the session is closed.
     */
    @Override
    public LCStatus stopAgent(LCDetails lcDetails, Properties collectorProperties) throws Exception {

        SSHConnectionProvider sshSession = createSession(lcDetails.getCollector_id());
        try{

            if(sshSession.isConnected())
            {
                stopAgent(sshSession);
                return LCStatus.STOPPED;
            }

        }finally{
            destroySession(sshSession);
        }

        return LCStatus.STOPSCHEDULED;
    }

    /**
     * The agent process is not killed here. The deactivator is copied into both plugin locations
     * and the service is restarted with it in place. updateAgent runs this before replacing the
     * server details.
     */
    private void stopAgent(SSHConnectionProvider sshSession) throws Exception
    {
        String agentManagerLocation=prefixSudoIfNonSudoUser(sshSession);
        sshSession.executeFile(agentManagerLocation, new String[]{"SERVICE", "STOP"});
        sshSession.executeFile(agentManagerLocation, new String[]{"EXECUTECOMMAND", "'cp " + AgentConstants.LinuxAgent.processdeactivator + " " + AgentConstants.LinuxAgent.pluginLocAudisp + "'"});
        sshSession.executeFile(agentManagerLocation, new String[]{"EXECUTECOMMAND", "'cp " + AgentConstants.LinuxAgent.processdeactivator + " " + AgentConstants.LinuxAgent.pluginLocAudit + "'"});
        sshSession.executeFile(agentManagerLocation, new String[]{"SERVICE", "START"});
    }

    /**
     * Asks the agent manager for the process id through the unprefixed path, without checking
     * isConnected; exceptions propagate after the session is closed.
     */
    @Override
    public LCStatus getAgentStatus(LCDetails lcDetails, Properties collectorProperties) throws Exception {

        SSHConnectionProvider sshSession = createSession(lcDetails.getCollector_id());
        try{

            String pid = sshSession.executeFile(AgentConstants.LinuxAgent.agentManagerLocation, new String[]{"PROCESS", "GETPROCESSID"});
            if(sshSession.isNonRootSudoUser()) {
                // Drops the first output line for non-root sudo users, the same way installAgent
                // does.
                pid = pid.substring(pid.indexOf('\n') + 1);
            }
            // The character class also removes commas. For example, "1234\n" becomes "1234", which
            // gives RUNNING, while "\n" becomes "", which gives STOPPED.
            pid=pid.replaceAll("[\n,\t,\r]","");
            if(Strings.isNullOrEmpty(pid))
            {
                return LCStatus.STOPPED;
            }else
            {
                return LCStatus.RUNNING;
            }

        }finally{
            destroySession(sshSession);
        }
    }

    /**
     * Success means only that a session could be opened; the finally block closes it at once. Only
     * JSch and SFTP exceptions are handled, and others from createSession propagate.
     */
    @Override
    public boolean checkAndUpdateCollectorCommunicationStatus(LCDetails lcDetails) throws Exception {
        Long colId=lcDetails.getCollector_id();
        SSHConnectionProvider sshSession=null;
        try{
            sshSession = createSession(colId);
            return true;
        }catch(JSchException | SftpException e)
        {
            if(isCallBackRequired(e.getMessage()))
            {
                // "Auth Fail" has already set the flag inside isCallBackRequired, so only
                // "Permission Denied" reaches the privilege grant and the recursive retry. After
                // the flag is set, the failure is logged and false is returned.
                if(!isPrivilegedOrAuthFail)
                {
                    setNonRootUserPrivileges(sshSession,getUserName(colId));
                    return checkAndUpdateCollectorCommunicationStatus(lcDetails);
                }else {
                    LOGGER.info("CheckAndUpdateCollectorCommunicationStatus:Failed Reason:"+e.getMessage()+" for collector:"+lcDetails.getDeviceInfo().getDisplayname());
                }
            }else{
                e.printStackTrace();
            }
            return false;
        }finally {
            destroySession(sshSession);
        }
    }

    /**
     * Sends QUICKSYNC through the unprefixed agent manager path, without an isConnected check;
     * exceptions propagate after the session is closed.
     */
    @Override
    public void triggerUpdateRequest(Long collectorId) throws Exception {
        SSHConnectionProvider sshSession = createSession(collectorId);
        try{
            sshSession.executeFile(AgentConstants.LinuxAgent.agentManagerLocation, new String[]{"QUICKSYNC"});
        }finally {
            destroySession(sshSession);
        }
    }

    /**
     * Runs test -e on the remote host and looks for the "File Exists" marker in the output. "File
     * Not Found", a JSch error or an IO error all give false.
     */
    private boolean isFileExists(SSHConnectionProvider sshSession, String file) {
        try{
            String output = sshSession.executeCommand("test -e " + file + " && echo File Exists || echo File Not Found",500).getOutput();
            if(!output.contains("File Exists")){
                return false;
            }
        }catch(JSchException |IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes three KEY=value lines, AGENTVERSION, AGENTINSTALLATIONPATH and UUID, joined by the
     * local platform's line separator. For uuid "abc" the last line is UUID=abc, with no trailing
     * separator. Exceptions are printed and not rethrown, so installAgent carries on.
     */
    private void writeCustomCollectorInformation(String fileDir, String fileName, String uuid) {
        try {
            new File(fileDir).mkdirs();
            FileWriter writer = new FileWriter(fileDir + File.separator + fileName);
            writer.write(String.format("%s=%s", "AGENTVERSION", AgentUtil.getLinAgentVersion()));
            writer.write(System.lineSeparator());
            writer.write(String.format("%s=%s", "AGENTINSTALLATIONPATH", "/opt/CalvoDex/EventLogAnalyzer_Agent/bin"));
            writer.write(System.lineSeparator());
            writer.write(String.format("%s=%s", "UUID", uuid));
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the same three-line format as writeCustomCollectorInformation, but takes the version
     * from LCCommonDataProvider and logs failures at INFO instead of printing them.
     */
    private void writeAgentDetails(String fileDir, String fileName, String uuid) {

        try {
            new File(fileDir).mkdirs();
            FileWriter writer = new FileWriter(fileDir + File.separator + fileName);
            writer.write(String.format("%s=%s", "AGENTVERSION", LCCommonDataProvider.getLinAgentVersion()));
            writer.write(System.lineSeparator());
            writer.write(String.format("%s=%s", "AGENTINSTALLATIONPATH", "/opt/CalvoDex/EventLogAnalyzer_Agent/bin"));
            writer.write(System.lineSeparator());
            writer.write(String.format("%s=%s", "UUID", uuid));
            writer.close();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while writing agentDetails {0}", new Object[]{e});
        }
    }


}
