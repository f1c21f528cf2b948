package com.calvodex.adssp.server.agent;

import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider.SSHCommandOutput;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AgentTask
{
    
    private static Logger logger = Logger.getLogger(AgentTask.class.getName());
    
    public static final String INSTALL = "install";
    public static final String UNINSTALL = "uninstall";
    public static final String CUSTOMIZE = "customize";
    public static final String REINSTALL = "reinstall";
    public static final String ENFORCE_MFA = "enforce_mfa";
    
    public static final String TASK_STATUS = "installStatus";
    public static final String TASK_TYPE = "installAction";
    public static final String COMPUTER_HAS_AGENT = "COMPUTER_HAS_AGENT";
    public static final String SUCCESS_STATUS_INSTALL = "adssp_admin_gina_install_success";
    public static final String SUCCESS_STATUS_UNINSTALL = "adssp_admin_gina_uninstall_success";
    public static final String SUCCESS_STATUS_REINSTALL = "adssp_admin_gina_reinstall_success";
    public static final String FAILURE_STATUS = "adssp_config_gina_mac_err_failed";
    
    protected static final String REMOTE_INSTALL_PARAM = "remoteInstall";
    protected static final String HOST_RESOLUTION_DNS = "dNSHostName";
    protected static final String HOST_RESOLUTION_SAM = "sAMAccountName";
    protected static final String DOMAIN_NAME = "domainName";
    protected static final String DOMAIN_FLAT_NAME = "DOMAIN_FLAT_NAME";
    
    private static final String UNIX_CMD_MACHINE_ARCH = "uname -m";
    private static final String UNIX_CMD_REMOVE = "rm -f";
    
    private static final String MFA_ENFORCEMENT_KEY = "IS_MFA_ENFORCED";
    
    protected String userName;
    protected String password;
    protected String userUPNName;
    protected String remoteHost;
    protected String hostResolutionType;
    protected Properties taskProperties;
    protected String machineArchitecture;
    
    /**
     * Settings used to fill script arguments; getShellScriptCommandParams adds task-specific keys
     * to it before each lookup.
     */
    private Properties agentCustomizationProps;
    private ADSSPResourceBundle resourceBundle;
    
    public AgentTask(Properties taskProps, String userName, String password, String hostResolutionType)
    {
        this.taskProperties = taskProps;
        this.userName = userName;
        this.password = password;
        this.hostResolutionType = hostResolutionType;
        // The last four assignments depend on the fields set above. getRemoteHostName reads
        // hostResolutionType and taskProperties, so both must be non-null and assigned first.
        this.agentCustomizationProps = GinaUtil.getAgentCustomizationParams();
        this.resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        this.remoteHost = getRemoteHostName();
        this.userUPNName = getUPNFormatName();
        this.machineArchitecture = null;
    }
    
    public abstract void install() throws Exception;
    
    public abstract void uninstall() throws Exception;
    
    public abstract void customize() throws Exception;
    
    public abstract void reinstall() throws Exception;
    
    public abstract void enforceMFA() throws Exception;
    
    protected String getTaskProperty(String property)
    {
        // Missing keys come back as "" rather than null, so callers such as updateTaskStatus can
        // call toLowerCase on the result without a null check.
        return taskProperties.getProperty(property, "");
    }
    
    protected void setTaskProperty(String property, String propertyValue)
    {
        taskProperties.put(property, propertyValue);
    }
    
    private String getRemoteHostName()
    {
        // Only an exact, case-sensitive match on "dNSHostName" selects the DNS property. Every
        // other value falls back to the sAMAccountName property.
        if (hostResolutionType.equals(HOST_RESOLUTION_DNS)) {
            return getTaskProperty(HOST_RESOLUTION_DNS);
        }
        else{
            return getTaskProperty(HOST_RESOLUTION_SAM);
        }
    }
    
    private String getUPNFormatName() 
    {
        StringBuilder userUpn = new StringBuilder();
        if (!StringUtil.isEmpty(this.userName)) {
            userUpn.append(this.userName);
            String domainFlatName = DomainUtil.getDomainData(getTaskProperty(DOMAIN_NAME), DOMAIN_FLAT_NAME);
            if (!StringUtil.isEmpty(domainFlatName)) {
                userUpn.insert(0, domainFlatName + "\\");
            }
        }        
        return userUpn.toString();
    }

    protected String getAgentCustomValue(String key)
    {
        // Returns null when the key is absent. A value beginning with "adssp." is treated as a
        // resource-bundle key and replaced by its localized text.
        String value = null;
        if (this.agentCustomizationProps.containsKey(key)) {
            value = String.valueOf(this.agentCustomizationProps.get(key));
            if (value.startsWith("adssp.")) {
                value = resourceBundle.getString(value);
            }
        }
        return value;
    }
    
    protected void updateTaskStatus(Boolean isSuccess, String statusMsg) throws Exception
    {
        if (!isSuccess) {
            // On failure, a message is kept only if it starts with "adssp", meaning it is a
            // resource key. Any other text, or null, is replaced by the generic failure key.
            setTaskProperty(TASK_STATUS, (statusMsg != null && statusMsg.startsWith("adssp"))? statusMsg : FAILURE_STATUS);
        }
        else{
            // On success, a null message gets a default key chosen by task type. Install,
            // customize and enforce_mfa share the install-success key. An unknown type writes no
            // status at all, and handleRemoteTask's finally block then records failure.
            switch (getTaskProperty(TASK_TYPE).toLowerCase()) {
                case INSTALL :
                case CUSTOMIZE :
                case ENFORCE_MFA :
                    setTaskProperty(TASK_STATUS, (statusMsg != null)? statusMsg : SUCCESS_STATUS_INSTALL);
                    break;
                case UNINSTALL :
                    setTaskProperty(TASK_STATUS, (statusMsg != null)? statusMsg : SUCCESS_STATUS_UNINSTALL);
                    break;
                case REINSTALL :
                    setTaskProperty(TASK_STATUS, (statusMsg != null)? statusMsg : SUCCESS_STATUS_REINSTALL);
                    break;
                default :
                    logger.log(Level.WARNING, "AgentTaskExecutor - updateTaskStatus : unknown task");
                    break;
            }
        }
    }
    
    protected void updateTaskStatus(Exception e) throws Exception
    {
        // Stores the raw exception text, unlike the Boolean overload, which keeps only resource
        // keys.
        setTaskProperty(TASK_STATUS, e.getMessage());
    }
    
    protected void updateTaskStatus(SSHCommandOutput response) throws Exception
    {
        int exitStatus = response.getExecutionStatusCode();
        String outputstream = response.getOutput();
        String errorStream = response.getErrorMessage();
        logger.log(Level.INFO, "AgentTask(SSH) - updateTaskStatus : exitStatus - " + exitStatus);
        logger.log(Level.INFO, "AgentTask(SSH) - updateTaskStatus : OutputStream - " + outputstream);
        // A zero exit code counts as success and anything else as failure, each with the default
        // status key. The error stream is logged only on failure.
        if (exitStatus == 0)
        {
            updateTaskStatus(true, null);
        }
        else
        {
            logger.log(Level.WARNING, "AgentTask(SSH) - updateTaskStatus : ErrorStream - " + errorStream);
            updateTaskStatus(false, null);
        }
    }
    
    // Feeds the password to sudo through stdin
    protected String getRemoteSudoCommand(String command) throws Exception
    {
        // The password is escaped for single-quote embedding so it survives the echo '...'
        // quoting. For example, command "rm -f /tmp/x" becomes echo '<escaped>' | sudo -S -u root
        // rm -f /tmp/x.
        return String.format("echo '%s' | sudo -S -u root %s", StringUtil.escapeSingleQuotedShellString(this.password), command);
    }
    
    protected String getShellScriptCommand(String shell,String scriptFile, String args) throws Exception
    {
        // Joins the parts with single spaces and no quoting, so callers must quote or escape
        // arguments themselves.
        return String.format("%s %s %s", shell, scriptFile, args);
    }

    protected String getShellScriptCommand(String shell,String scriptFile, String taskType, String args) throws Exception
    {
        // Example: shell "sh", script "agent.sh", taskType "install" and args "-mfa 'true' " give
        // "sh agent.sh -remoteInstall -install -mfa 'true' ".
        if (args != null) {
            return getShellScriptCommand(shell, scriptFile, String.format("-%s -%s %s", REMOTE_INSTALL_PARAM, taskType, args));
        }
        else {
            return getShellScriptCommand(shell, scriptFile, String.format("-%s -%s", REMOTE_INSTALL_PARAM, taskType));
        }
    }
    
    protected String getShellScriptCommandParams(String[] customProps, String[] scriptParams) throws Exception
    {
        StringBuilder scriptParamsCmd = new StringBuilder();
        // These three task values are copied into the customization settings so that
        // getAgentCustomValue can resolve them like any other custom key. getTaskProperty returns
        // "" for absent values, so each put gets a non-null value.
        this.agentCustomizationProps.put(MFA_ENFORCEMENT_KEY, getTaskProperty("isMachineMFAEnforced"));
        this.agentCustomizationProps.put("AGENT_ID", getTaskProperty("AGENT_ID"));
        this.agentCustomizationProps.put("ACCESS_KEY", getTaskProperty("ACCESS_KEY"));
        // customProps and scriptParams are parallel arrays, and the loop is bounded by
        // scriptParams, so customProps must be at least as long. Example: customProps
        // {"IS_MFA_ENFORCED"}, scriptParams {"mfa"} and isMachineMFAEnforced "true" give "-mfa
        // 'true' ".
        for (int i = 0; i < scriptParams.length; i++) {
            String paramValue = getAgentCustomValue(customProps[i]);
            if (!StringUtil.isEmpty(paramValue)) {
                scriptParamsCmd.append("-" + scriptParams[i] + " '").append(StringUtil.escapeSingleQuotedShellString(paramValue) + "'");
            }
            // The separator is added even when the value is empty and no flag is written, so
            // skipped parameters leave extra spaces.
            scriptParamsCmd.append(" ");
        }
        return scriptParamsCmd.toString();
    }
    
    protected SSHCommandOutput executeSSHCommand(String command) throws Exception
    {
        SSHConnectionProvider connectionProvider = new SSHConnectionProvider(this.remoteHost, this.userUPNName, this.password, 22);

        // A connect failure propagates before the try. Once connected, the finally block
        // disconnects even if the command throws.
        connectionProvider.connect();
        SSHCommandOutput response;
        try {
            response = connectionProvider.executeCommand(command);
        }
        finally {
            connectionProvider.disconnect();
        }
        return response;
    }
    
    protected Boolean executeSCPCommand(String sourceFilePath, String destination) throws Exception
    {
        SSHConnectionProvider connectionProvider = new SSHConnectionProvider(this.remoteHost, this.userUPNName, this.password, 22);
        
        connectionProvider.connect();
        
        Boolean copystatus = false;
        try {
            // Any exception from the copy is reported as false rather than thrown. Exceptions from
            // connect still propagate to the caller.
            copystatus = connectionProvider.copyToRemoteHost(sourceFilePath, destination);
        }
        catch (Exception ex){
            copystatus = false;
        }
        finally {
            connectionProvider.disconnect();
        }
        return copystatus;
    }
    
    protected String getUnixMachineArch() throws Exception
    {
        String machineArch = null;
        SSHCommandOutput response = executeSSHCommand(UNIX_CMD_MACHINE_ARCH);
        if (response.getExecutionStatusCode() == 0)
        {
            // Returns the lower-cased output of uname -m. On a non-zero exit it logs both streams
            // and returns null.
            machineArch = response.getOutput().toLowerCase();
        }
        else 
        {
            logger.log(Level.WARNING, "AgentTask(SSH) - getUnixMachineArch : OutputStream - " + response.getOutput());
            logger.log(Level.WARNING, "AgentTask(SSH) - getUnixMachineArch : ErrorStream - " + response.getErrorMessage());
        }
        return machineArch;
    }
    
    protected int removeFileSSH(String fileLocation, String option) throws Exception
    {       
        // A null option becomes "", giving "rm -f  <path>" with a double space. The whole rm
        // command runs as root through sudo.
        String removeFileCmd = getRemoteSudoCommand(getShellScriptCommand(UNIX_CMD_REMOVE,((option != null) ? option :""),fileLocation));
        SSHCommandOutput response = executeSSHCommand(removeFileCmd);
        int status = response.getExecutionStatusCode();
        
        if (status != 0)
        {
            logger.log(Level.WARNING, "AgentTask(SSH) - removeFileSSH : OutputStream - " + response.getOutput());
            logger.log(Level.WARNING, "AgentTask(SSH) - removeFileSSH : ErrorStream - " + response.getErrorMessage());
        }
        return status;
    }
    
    @Override
    public String toString()
    {
        // Returns null unless the login name, host and task Properties are all set.
        if (this.userUPNName != null && this.remoteHost != null && this.taskProperties != null)
        {
            return  "AgentTask: " + "Tasktype - " + getTaskProperty(TASK_TYPE) + "; remoteHost - " + this.remoteHost + "; OS - " + getTaskProperty(AgentTaskExecutor.OS) + "; Domain user - " + this.userUPNName;
        }
        return null;
    }
    
}
