package com.calvodex.adssp.server.agent;

import com.calvodex.ads.fw.ssh.SSHConnectionProvider.SSHCommandOutput;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the installation of agent in the remote Linux device
 */
public class  LinuxAgentTask extends AgentTask
{

    private static Logger logger = Logger.getLogger(LinuxAgentTask.class.getName());

    private static final String CLIENT_TAR = "ADSSPLinuxClient.tar.gz";
    private static final String CLIENT_TAR_64 = "ADSSPLinuxClient64.tar.gz";
    private static final String CLIENT_SHELL_SCRIPT = "installLinuxAgent.sh";

    /**
     * These paths are built once, when the class loads. If "server.dir" is unset, the
     * concatenation gives a path that starts with "null", and preCheck then reports the files as
     * missing.
     */
    private static final String CLIENT_TAR_PATH = System.getProperty("server.dir") + File.separator + "bin" + File.separator + CLIENT_TAR;
    private static final String CLIENT_TAR_64_PATH = System.getProperty("server.dir") + File.separator + "bin" + File.separator + CLIENT_TAR_64;
    private static final String CLIENT_SHELL_SCRIPT_PATH = System.getProperty("server.dir") + File.separator + "bin" + File.separator + CLIENT_SHELL_SCRIPT;

    private static final String BASH_SHELL = "bash";
    private static final String LINUX_TEMP_PATH = "/tmp";
    private static final String LINUX_ARCH_32 = "i686";
    private static final String LINUX_ARCH_64 = "x86_64";
    private static final String REMOTE_SHELL_SCRIPT_PATH = LINUX_TEMP_PATH + "/" + CLIENT_SHELL_SCRIPT;	

    /**
     * SCRIPT_PARAMS and AGENT_CUSTOM_PROPS are read as pairs by index, so entry 0 "serverName"
     * goes with "SERVER_NAME". Both arrays must keep the same length and order; adding to only one
     * shifts every later pair.
     */
    private static final String[] SCRIPT_PARAMS = {"serverName", "protocol", "portNumber", "title", "restrictBadCert", "loginMFA", "bypassMFA", "selfService", "linkText", "contextPath", "serverUnreachMsg", "forceReboot", "isMFAEnforced", "agentId", "accessKey"};
    private static final String[] AGENT_CUSTOM_PROPS = {"SERVER_NAME", "PROTOCOL", "PORT_NO", "PROD_TITLE", "RESTRICT_BAD_CERT", "WINDOWS_LOGON_TFA", "BYPASS_ADSSPSERVER_UNREACH", "SHOW_ADSSP_LINK", "BUTTON_TEXT", "CONTEXT", "SERVER_UNREACH", "FORCE_REBOOT", "IS_MFA_ENFORCED", "AGENT_ID", "ACCESS_KEY"};
    private static final String SYSTEM_DEFAULT_DOMAIN_PARAM = "SYSTEM_DEFAULT_DOMAIN";
    private static final String SYSTEM_DEFAULT_DOMAIN_SCRIPT_PARAM = "defaultDomain";

    /**
     * Constructs agent task for the remote host
     *
     * @param taskProps machine properties
     * @param userName  admin user name
     * @param password  admin password
     * @param hostResolutionType  hostResolutionType to identify whether the hostname
     * or IP Address should be used to connect to the remote machine
     */
    public LinuxAgentTask(Properties taskProps, String userName, String password, String hostResolutionType)
    {
        super(taskProps, userName, password, hostResolutionType);
    }
    /**
     * Checks whether the admin credentials and all files required for the installation are available
     * and whether the remote machine architecture is supported
     *
     * @throws Exception operation failed
     */
    private void preCheck() throws Exception
    {
        // Check for the availability of domain admin username and password
        if (StringUtil.isEmpty(userUPNName) || StringUtil.isEmpty(password)) {
            logger.log(Level.WARNING, "LinuxAgentTask - preCheck : Domain admin credentials missing");
            throw new Exception("adssp_configuration_gina_mac_error_no_domain_auth_found");
        }

        // All three local files must be regular files before any remote work starts, including the
        // archive this host's architecture will not use.
        File tarFile = new File(CLIENT_TAR_PATH);
        File tar64File = new File(CLIENT_TAR_64_PATH);
        File scriptFile = new File(CLIENT_SHELL_SCRIPT_PATH);

        // Check for the existence of the tar and shell script files
        if (!(tarFile.exists() && !tarFile.isDirectory()) || !(scriptFile.exists() && !scriptFile.isDirectory()) || !(tar64File.exists() && !tar64File.isDirectory())) {
            logger.log(Level.WARNING, "LinuxAgentTask - preCheck : File not found - " + tarFile + "(or 64bit version) or " + scriptFile);
            throw new Exception("adssp_admin_gina_no_file");
        }

        logger.log(Level.INFO, toString());

        // machineArchitecture is set here and read later by copyFilesToRemoteHost and
        // removeFilesFromRemoteHost, so preCheck must run before either of them.
        machineArchitecture = getUnixMachineArch();
        // This is a substring match, so "x86_64" or "i686" anywhere in the reported string passes.
        // Anything else is rejected before any file is copied.
        if (StringUtil.isEmpty(machineArchitecture) || (machineArchitecture.indexOf(LINUX_ARCH_64) == -1 && machineArchitecture.indexOf(LINUX_ARCH_32) == -1)) {
            throw new Exception("adssp_configuration_gina_mac_error_unsupported_architecture");
        }
        logger.log(Level.INFO, "LinuxAgentTask - preCheck : Machine architecture of " + remoteHost + " is " + machineArchitecture);
    }

    /**
     * Copy the supplied files to the known location in the remote Linux device 
     * @param needToCopyArchive copy the Linux agent 
     * @throws Exception
     */
    private void copyFilesToRemoteHost(Boolean needToCopyArchive) throws Exception{
        //Copy tar archive
        //In 64bit machine install sh should use ADSSPLinuxClient64.tar.gz
        if(needToCopyArchive) {
            String tarFileName = null;
            // preCheck has already ensured that one of the two substrings is present, so
            // tarFileName is never null when it reaches the copy below.
            if (machineArchitecture.indexOf(LINUX_ARCH_64) != -1) {
                tarFileName = new String(CLIENT_TAR_64_PATH) ;
            } else if (machineArchitecture.indexOf(LINUX_ARCH_32) != -1) {
                tarFileName = new String(CLIENT_TAR_PATH) ;
            }
            boolean copyStatus = executeSCPCommand(tarFileName, LINUX_TEMP_PATH);

            if (!copyStatus) {
                logger.log(Level.WARNING, "LinuxAgentTask - copyFilesToClient : Failed to copy " + tarFileName + " to " + remoteHost);
                throw new Exception("adssp_config_gina_mac_err_couldnt_copy_linux_tar");
            }
        }

        //Copy shell script
        boolean copyStatus = executeSCPCommand(CLIENT_SHELL_SCRIPT_PATH, LINUX_TEMP_PATH);

        // The script is copied on every operation, and the archive only for install and reinstall.
        // The target is /tmp, which matches REMOTE_SHELL_SCRIPT_PATH.
        if (!copyStatus) {
            logger.log(Level.WARNING, "LinuxAgentTask - copyFilesToClient : Failed to copy " + CLIENT_SHELL_SCRIPT + " to " + remoteHost);
            throw new Exception("adssp_config_gina_mac_err_couldnt_copy_linux_install_sh");
        }
    }
    
    /**
     * Remove the files required to install agent from the remote Linux device 
     * @throws Exception
     */
	private void removeFilesFromRemoteHost()throws Exception {
		// A failed cleanup is logged and swallowed, so it never replaces the task status already
		// recorded by the caller.
		try {
			// Picks the 32-bit archive name when "i686" appears in the architecture string and the
			// 64-bit name otherwise.
			String tarFilePath = machineArchitecture.indexOf(LINUX_ARCH_32) != -1 ? LINUX_TEMP_PATH + "/" + CLIENT_TAR : LINUX_TEMP_PATH + "/" + CLIENT_TAR_64;
			removeFileSSH(REMOTE_SHELL_SCRIPT_PATH, tarFilePath);
		}catch(Exception e) {
			logger.log(Level.WARNING, "LinuxAgentTask - Exception in removeFilesFromRemoteHost : Exception message is " + e.getMessage());
		}
	}
	
	/**
	 * The order matters: preCheck validates credentials, files and architecture, and only then
	 * does the copy run.
	 */
	private void prepareForRemoteOperation(Boolean needToCopyArchive) throws Exception {        
        preCheck();
        copyFilesToRemoteHost(needToCopyArchive);
	}
	
	/**
     * returns the script related parameters
     * @param customProps task properties
     * @param scriptParams short notation of properties
     * @return string containing the shell script parameters as keyvalue pair seperated by space
     * @throws Exception if the machine property is not found
     */
	@Override
	public String getShellScriptCommandParams(final String[] customProps, final String[] scriptParams) throws Exception {
		final String scriptParamsCmd = super.getShellScriptCommandParams(customProps, scriptParams);
		// The default domain is appended only when the parameter is non-empty. The value is
		// escaped for single quotes, so quotes inside it cannot end the shell argument.
		final String defaultDomainInMachine = ADSSPPersUtil.getSyMParameter(SYSTEM_DEFAULT_DOMAIN_PARAM);
		if(!StringUtil.isEmpty(defaultDomainInMachine)) {
			return String.format("%s -%s '%s'", scriptParamsCmd, SYSTEM_DEFAULT_DOMAIN_SCRIPT_PARAM, StringUtil.escapeSingleQuotedShellString(defaultDomainInMachine));
		}
		return scriptParamsCmd;
	}

    /**
     * Copy the installation files to remote host and execute the installation command through when install is performed
     * 
     * @throws Exception installation failed
     */
    @Override
    public void install() throws Exception {
        try {
            prepareForRemoteOperation(true);
            // execute command
            String installCmdParams = getShellScriptCommandParams(AGENT_CUSTOM_PROPS, SCRIPT_PARAMS);
            String installCmd = getShellScriptCommand(BASH_SHELL, REMOTE_SHELL_SCRIPT_PATH, "install", installCmdParams);
            // The sudo wrapper is applied to the fully built command, so the whole script
            // invocation runs with elevated rights.
            installCmd = getRemoteSudoCommand(installCmd);
            SSHCommandOutput response = executeSSHCommand(installCmd);
            //Update the install status
            updateTaskStatus(response);
        } catch (Exception e) {
            logger.log(Level.WARNING, "LinuxAgentTask - install failed : Exception message is " + e.getMessage());
            updateTaskStatus(e);
            // The status is recorded first, then the exception is rethrown so the caller still
            // sees the failure.
            throw e;
        }
    }

    /**
     * Uninstalls the Linux agent from the remote host
     * 
     * @throws Exception uninstallation failed
     */
    @Override
    public void uninstall() throws Exception {
        try {
            prepareForRemoteOperation(false);
            // execute command
            String uninstallCmdParams = String.format("-%s %s -%s", "remoteInstall", getShellScriptCommandParams(new String[]{"FORCE_REBOOT"}, new String[]{"forceReboot"}), "uninstall");
            String uninstallCmd = getShellScriptCommand(BASH_SHELL, REMOTE_SHELL_SCRIPT_PATH, uninstallCmdParams);
            uninstallCmd = getRemoteSudoCommand(uninstallCmd);
            SSHCommandOutput response = executeSSHCommand(uninstallCmd);
            //Update the uninstall status
            updateTaskStatus(response);
        } catch (Exception e) {
            logger.log(Level.WARNING, "LinuxAgentTask - uninstall failed : Exception message is " + e.getMessage());
            updateTaskStatus(e);
            throw e;
        }
    }

    /**
     * Customizes the ADSSP Linux Agent installed in the remote host
     * 
     * @throws Exception customization failed
     */
    @Override
    public void customize() throws Exception {
        try {
            prepareForRemoteOperation(false);
            // execute command
            String customizeCmdParams = getShellScriptCommandParams(AGENT_CUSTOM_PROPS, SCRIPT_PARAMS);
            String customizeCmd = getShellScriptCommand(BASH_SHELL, REMOTE_SHELL_SCRIPT_PATH, "customize", customizeCmdParams);
            customizeCmd = getRemoteSudoCommand(customizeCmd);
            SSHCommandOutput response = executeSSHCommand(customizeCmd);
            //Update the customize status
            updateTaskStatus(response);
        } catch (Exception e) {
            logger.log(Level.WARNING, "LinuxAgentTask - customize failed : Exception message is " + e.getMessage());
            updateTaskStatus(e);
            throw e;
        }
    }

    /**
     * Enforces MFA on the target computer
     * 
     * @throws Exception operation failed
     */
    @Override
    public void enforceMFA() throws Exception {
        try {
            prepareForRemoteOperation(false);
            // execute command
            String customizeCmdParams = "-" + "isMFAEnforced" + " " + "'" + StringUtil.escapeSingleQuotedShellString(getTaskProperty("isMachineMFAEnforced")) + "'";
            String customizeCmd = getShellScriptCommand(BASH_SHELL, REMOTE_SHELL_SCRIPT_PATH, "customize", customizeCmdParams);
            customizeCmd = getRemoteSudoCommand(customizeCmd);
            SSHCommandOutput response = executeSSHCommand(customizeCmd);
            //Update the customize status
            updateTaskStatus(response);
        } catch (Exception e) {
            logger.log(Level.WARNING, "LinuxAgentTask - enforceMFA failed : Exception message is " + e.getMessage());
            updateTaskStatus(e);
            throw e;
        }
    }

    /**
     * Re-installs the Linux agent on the remote host
     * 
     * @throws Exception is thrown when reinstall is failed 
     */
    @Override
    public void reinstall() throws Exception {
        try {
            prepareForRemoteOperation(true);
            // execute command
            String reinstallCmdParams = getShellScriptCommandParams(AGENT_CUSTOM_PROPS, SCRIPT_PARAMS);
            String reinstallCmd = getShellScriptCommand(BASH_SHELL, REMOTE_SHELL_SCRIPT_PATH, "reinstall", reinstallCmdParams);
            reinstallCmd = getRemoteSudoCommand(reinstallCmd);
            SSHCommandOutput response = executeSSHCommand(reinstallCmd);
            //Update the install status
            if (response.getExecutionStatusCode() != 0 && response.getErrorMessage().indexOf("uninstall_completed") != -1) {
                //Uninstall is success but install failed
                setTaskProperty("COMPUTER_HAS_AGENT", "false");
            }
            // A non-zero exit whose error text contains "uninstall_completed" means the old agent
            // was removed but the new one was not installed. COMPUTER_HAS_AGENT is therefore set
            // to false before the status is recorded.
            updateTaskStatus(response);

        } catch (Exception e) {
            logger.log(Level.WARNING, "LinuxAgentTask - reinstall failed : Exception message is " + e.getMessage());
            updateTaskStatus(e);
            throw e;
        }
    }

    /**
     * Updates the task status based on the shell script execution status
     *
     * @param response remote machine response in SSHCommandOutput object
     * @throws Exception is thrown when the task status cannot be updated
     */
    @Override
    protected void updateTaskStatus(SSHCommandOutput response) throws Exception {
        // The exit status alone decides success. The error stream is only read to choose a message
        // key when the exit status is non-zero.
        int exitStatus = response.getExecutionStatusCode();
        String outputstream = response.getOutput();
        String errorStream = response.getErrorMessage();

        logger.log(Level.INFO, "LinuxAgentTask - updateTaskStatus : exitStatus - " + exitStatus);
        logger.log(Level.INFO, "LinuxAgentTask - updateTaskStatus : OutputStream - " + outputstream);

        if (exitStatus == 0) {
            updateTaskStatus(true, null);
        } else {
            logger.log(Level.WARNING, "LinuxAgentTask - updateTaskStatus : ErrorStream - " + errorStream);
            // The error stream is lowercased so matching ignores case. Every pattern below must
            // therefore be written in lowercase.
            errorStream = errorStream.toLowerCase();
            //Connection errors reported by the SSH library
            if (errorStream.indexOf("remoteconnection reset") != -1 || errorStream.indexOf("io error") != -1 || errorStream.indexOf("eof received") != -1) {
                updateTaskStatus(false, "adssp_connection_error_timed_out");
            }
            if (errorStream.indexOf("password has expired") != -1 || errorStream.indexOf("password change required") != -1 || errorStream.indexOf("password:sudo") != -1) {
                updateTaskStatus(false, "adssp_configuration_gina_mac_error_authentication_failed");
            } else if (errorStream.indexOf("sudoers") != -1 || errorStream.indexOf("permission denied") != -1 || errorStream.indexOf("password:sudo") != -1) {
                updateTaskStatus(false, "adssp_config_gina_mac_err_permission_denied");
            } else if (errorStream.indexOf("not allowed to execute") != -1 || errorStream.indexOf("password:sorry") != -1) {
                updateTaskStatus(false, "adssp_configuration_gina_mac_error_authorization_failed");
            } else if (errorStream.indexOf("unsupported linux") != -1) {
                updateTaskStatus(false, "adssp_configuration_gina_mac_error_unsupported_os");
            } else if (errorStream.indexOf("dependencies error") != -1) {
                updateTaskStatus(false, "adssp_configuration_gina_mac_error_login_screen_customization");
            } else if (errorStream.indexOf("agent customization error") != -1) {
                updateTaskStatus(false, "adssp_configuration_gina_mac_error_agent_configuration");
            } else {
                updateTaskStatus(false, null);
            }
        }
        // The remote temp files are kept only when the script exits with 0 and its output contains
        // "reboot_initiated". For example, exit 0 with empty output still removes them, and exit 1
        // always removes them.
        if (exitStatus != 0 || (StringUtil.isEmpty(outputstream) || outputstream.indexOf("reboot_initiated") == -1)) {
            //Remove temp files if only reboot is not required
            removeFilesFromRemoteHost();
        }
    }

    /**
     * Updates the task status based on the exception occurred
     * Sample exception messages -> Connection is not established, password is incorrect, IO Error, etc
     *
     * @param e exception thrown
     * @throws Exception is thrown when the task status cannot be updated
     */
    @Override
    protected void updateTaskStatus(Exception e) throws Exception {
        // toString includes the exception class name as well as its message, which is why class
        // names such as "UnknownHostException" can be matched here. Messages that already contain
        // an "adssp_" key, such as those thrown by preCheck, are passed through unchanged.
        // "Connection refused" is tested before "ConnectException" because a refused connection
        // usually carries both strings and should get the more specific key.
        String exceptionsMsg = e.toString();
        if (exceptionsMsg.indexOf("adssp_") != -1) {
            updateTaskStatus(false, exceptionsMsg);
        } else if (exceptionsMsg.indexOf("UnknownHostException") != -1) {
            updateTaskStatus(false, "adssp_admin_gina_network_path_not_found");
        } else if (exceptionsMsg.indexOf("Connection refused") != -1) {
            updateTaskStatus(false, "adssp_connection_error_refused");
        } else if (exceptionsMsg.indexOf("ConnectException") != -1 || exceptionsMsg.indexOf("ChannelOpenException") != -1) {
            updateTaskStatus(false, "adssp_connection_error_timed_out");
        } else if (exceptionsMsg.indexOf("connection is not authenticated") != -1 || exceptionsMsg.indexOf("IOException") != -1) {
            updateTaskStatus(false, "adssp_configuration_gina_mac_error_authentication_failed");
        } else if (exceptionsMsg.indexOf("Permission denied") != -1) {
            updateTaskStatus(false, "adssp_config_gina_mac_err_permission_denied");
        }
    }
}
