/*
 * Installs, removes, starts and stops a Windows agent on a remote machine, and queries a running
 * agent. installPackage first deletes existing connections to the target's IPC$ and ADMIN$ shares.
 * It then probes the OS architecture, picks the matching MSI product code and package, and
 * uninstalls or reinstalls, retrying once with the other architecture on certain exit codes. Each
 * remote command is assembled by initializeGinaBaseParams, run by runCommand and turned into a
 * resource key or raw message by getLocalizedStringStatus. Service control goes through ADHandler,
 * and agent queries go through FsRpcHandler RPC or a native registry read, all driven by the same
 * machineProp JSON keys.
 */
package com.calvodex.dsp.framework.objects.agent;

import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.rpc.FsRpcHandler;
import com.calvodex.fap.common.server.rpc.FsRpcMsgType;
import com.calvodex.fap.start.util.SDInstallUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Stateless static helper. The only shared state is os_BY_WMIC, which is read once when the class
 * loads.
 */
public class AgentInstallerUtil {
    
    private static Logger logger = Logger.getLogger(AgentInstallerUtil.class.getName());
    private static final String OS_TYPE_COMMAND_WMIC = "wmic OS get osarchitecture";
    /**
     * The whole systeminfo pipeline is wrapped in outer quotes, with escaped inner quotes, so the
     * remote executor receives it as one argument. chcp 437 sets the console code page first, and
     * findstr /B keeps only lines beginning with "System Type".
     */
    private static final String OS_TYPE_COMMAND = "\"chcp 437 && systeminfo | findstr /B /C:\\\"System Type\\\"\"";
    private static final String OS_PRODUCT_TYPE_COMMAND_WMIC = "wmic OS get Caption";
    private static final String OS_PRODUCT_TYPE_COMMAND = "\"chcp 437 && systeminfo | findstr /B /C:\\\"OS Name\\\"\"";
    private static final String REG_EDIT_PATH = "SOFTWARE\\CalvoDex\\FAP";
    /**
     * Read once at class load. When true, is64BitOSType and isWorkgroupWorkStation ignore the
     * systeminfo result and always use the wmic command, though the systeminfo command is still
     * run first.
     */
    private static boolean os_BY_WMIC = Boolean.parseBoolean(FAPPersUtil.getSyMParameter("GET_OS_DETAILS_BY_WMIC"));
    
     /**
      * Result JSON: STATUS is true only when the final message equals the install-success or
      * uninstall-success key, and MESSAGE holds that key or the raw failure text. isInstall is
      * unboxed, so a null value throws NullPointerException.
      */
     public static JSONObject installPackage(JSONObject machineProp, Boolean isInstall ) throws Exception {
        
        JSONObject result = new JSONObject();
        String installStatus = null;
        
        //Trying to Close all existing sessions on the remote system, before doing Install..
        closeAllExistingConnections("\\\\"+(String)machineProp.get("SERVER_NAME")+"\\IPC$");
        closeAllExistingConnections("\\\\"+(String)machineProp.get("SERVER_NAME")+"\\ADMIN$");
        
        // Returns a Boolean when the architecture was detected; otherwise it returns the JSON
        // streams of the last probe command, hence the instanceof branch.
        Object is64BitResult=is64BitOSType(machineProp);
        if ( is64BitResult instanceof Boolean) {
        	Boolean is64Bit = (Boolean)is64BitResult;
            String msiId = getMsiID(is64Bit);
            if(!isInstall){
            	installStatus = uninstallWindowsPackage(machineProp,msiId);
                // This check works because getLocalizedStringStatus leaves unrecognised exit codes
                // as the raw "Remote command returned ..." text. Example: a 64-bit probe uses the
                // x64 product code; if the result contains "(0x645)", the uninstall runs once more
                // with the x86 code, and that second result is final.
                if(installStatus.indexOf("(0x645)") >= 0){
                    logger.log(Level.INFO,"Incorrect Agent MsiId"+installStatus);
                    msiId = getMsiID(!is64Bit);
                    installStatus = uninstallWindowsPackage(machineProp,msiId);
                }
                logger.log(Level.INFO,"Agent Uninstall Message is "+installStatus); 
                
            }else{
                installStatus = installWindowsPackage(machineProp,getMsiLocation(is64Bit),msiId);
                // Same retry idea for installs: on "(0x661)" or "(0x643)" both the package path
                // and the product code switch to the other architecture, and the install is
                // attempted exactly once more.
                if( ( installStatus.indexOf("(0x661)") >= 0) || (installStatus.indexOf("(0x643)") >= 0)){
                    logger.log(Level.INFO,"Incorrect Agent Msi"+installStatus);
                    msiId = getMsiID(!is64Bit);
                    installStatus = installWindowsPackage(machineProp,getMsiLocation(!is64Bit),msiId);
                }
            }
        }else{
        	// The architecture probe failed, so its own streams are classified as the final
        	// message, using the install or uninstall wording that matches isInstall.
        	JSONObject error =(JSONObject)is64BitResult;
        	installStatus = getLocalizedStringStatus(isInstall, error.get("ErrorStream").toString(), error.get("OutputStream").toString());
        }
        
        logger.log(Level.INFO,"Agent Message is "+installStatus); 
        // equalsIgnoreCase against the two success keys is the only success test. Any other key or
        // raw text yields STATUS false.
        result.put("STATUS", ("fap_admin_gina_install_success".equalsIgnoreCase(installStatus) 
                || "fap_admin_gina_uninstall_success".equalsIgnoreCase(installStatus)));
        result.put("MESSAGE", installStatus);
        return result;
        
    }
    
    /**
     * Proceeds to msiexec only when stopService returns 0 or 1060; otherwise the stop-failure key
     * is returned unchanged. On success both services are deleted; on any other outcome the agent
     * service is started again, even when stopping it was what failed.
     */
    private static String uninstallWindowsPackage(JSONObject machineProp,String msiId) throws Exception {
                String uninstallStatus  = "fap_admin_stop_service_failure_uninstall";
                int status = stopService(machineProp);
                if( (status == 0 ) || (status == 1060) )
                {
                    ArrayList<String> ginaInputParams = initializeGinaBaseParams(machineProp);
                    // The leading quote here and the trailing quote in the last argument wrap the
                    // whole msiexec command in one quoted string. /qn runs it silently, and
                    // REBOOT=ReallySuppress with /norestart keep the target from rebooting.
                    ginaInputParams.add("\"msiexec");
                    ginaInputParams.add("/x");
                    ginaInputParams.add(msiId);
                    ginaInputParams.add("/qn REBOOT=ReallySuppress /norestart \"");
                    JSONObject result = runCommand(ginaInputParams);
                    uninstallStatus = getLocalizedStringStatus(Boolean.FALSE, result.get("ErrorStream").toString(), result.get("OutputStream").toString());
                }
                logger.info("Uninstall Status : " + uninstallStatus);
                if (uninstallStatus.equalsIgnoreCase("fap_admin_gina_uninstall_success")) {
                    deleteService(machineProp);
                } else {
                    /* Uninstall did not succeed, so start the agent service again */
                    agentServiceAction("start", machineProp);
                }
                return uninstallStatus;
    }
    
    /**
     * Stops the services, ignoring the result, and uninstalls any product with the given code;
     * that uninstall status is only logged. It then installs the package with a fresh argument
     * list. Only the install status is returned, so a failed pre-uninstall is visible only in the
     * log.
     */
    private static String installWindowsPackage(JSONObject machineProp,String msiName,String msiId) throws Exception {
                String installStatus  = null;
                stopService(machineProp);
                ArrayList<String> ginaInputParams = initializeGinaBaseParams(machineProp);
                ginaInputParams.add("\"msiexec");
                ginaInputParams.add("/x");
                ginaInputParams.add(msiId);
                ginaInputParams.add("/qn  REBOOT=ReallySuppress /norestart \"");
                JSONObject result = runCommand(ginaInputParams);
                installStatus = getLocalizedStringStatus(Boolean.FALSE, result.get("ErrorStream").toString(), result.get("OutputStream").toString());
                logger.info("Uninstall Status : " + installStatus);
                ginaInputParams.clear();
                // Rebuilt from the base arguments so none of the uninstall arguments carry over
                // into the install command.
                ginaInputParams = initializeGinaBaseParams(machineProp);
                setAgentInputParameters(ginaInputParams, msiName, machineProp);
                result = runCommand(ginaInputParams);
                installStatus = getLocalizedStringStatus(Boolean.TRUE, result.get("ErrorStream").toString(), result.get("OutputStream").toString());
                logger.info("Install Status : " + installStatus);
                return installStatus;
    }
    
    /**
     * Appends /c with the local package path, then the MSI public properties the agent is
     * installed with. getLong throws JSONException when AGENT_ID or AGENT_UID is missing or not
     * numeric.
     */
    private static void setAgentInputParameters(ArrayList ginaInputParams, String msiName, JSONObject userCredientials) throws Exception {
        Long agentID = userCredientials.getLong("AGENT_ID");
        Long agentUID = userCredientials.getLong("AGENT_UID");
        ginaInputParams.add("/c");
        ginaInputParams.add(msiName);
        
         
        // Defaults to the web server port; when SSL is enabled, both the PORT value and the
        // PROTOCOL property switch to the SSL settings, so the two always match.
        String portNo = Integer.toString(Integer.valueOf(SDInstallUtil.getWebServerPort()));
        if(FAPPersUtil.checkSSL()){
            // The escaped quotes nest a quoted value inside an argument that already passes
            // through one level of quoting on the remote command line.
            ginaInputParams.add("PROTOCOL=\"\\\"https\\\"\"");
            portNo = Integer.toString(Integer.valueOf(SDInstallUtil.getSSLPort()));
        }
        else {
              ginaInputParams.add("PROTOCOL=\"\\\"http\\\"\"");
        }
        // The server's host name, canonical name and address are taken from this local host, all
        // resolved at call time.
        ginaInputParams.add("SERVERNAME=" + InetAddress.getLocalHost().getHostName());        
        ginaInputParams.add("SERVERFQDN=" + InetAddress.getLocalHost().getCanonicalHostName());
        ginaInputParams.add("SERVERIP=" + InetAddress.getLocalHost().getHostAddress());
        // INTERNETFQDN is added only when a non-blank value is stored; otherwise the property is
        // omitted entirely rather than sent empty.
        String InternetFQDN=SyncGeneralConfiguration.getInstance().getInternetFQDNFromDB();
        if(StringUtils.isNotBlank(InternetFQDN)){
        	  ginaInputParams.add("INTERNETFQDN=" + InternetFQDN);
        }
        ginaInputParams.add("PORT=" + portNo);
        ginaInputParams.add("AGENT_ID=\"" + agentID + "\"");
        // DOMAIN_ID="0" is always added. When machineProp has DOMAIN_ID, a second DOMAIN_ID
        // property with that value is appended further down, so both appear on the command line.
        ginaInputParams.add("DOMAIN_ID=\"" + 0 + "\"");
        ginaInputParams.add("AgentPort=" + SDInstallUtil.getAgentSSLPort());
        ginaInputParams.add("AgentProtocol=\"\\\"HTTPS\\\"\"");
       if(userCredientials.has("DOMAIN_ID")){
    	   Long domainID = userCredientials.getLong("DOMAIN_ID");
            ginaInputParams.add("DOMAIN_ID" +"=\""+domainID.toString()+"\"");
        }
        // The installation key is passed only in its encrypted, Base64-encoded form, produced with
        // the shared passkey, and is wrapped in quotes.
        ginaInputParams.add("AGENTINSTALLATIONKEY=\"" + AesBase64Wrapper.getInstance().encryptAndEncode(AgentServerAuthentication.getInstance().getAgentInstallationKey(),AgentServerAuthentication.passkey) + "\"");
        ginaInputParams.add("UID=\"" + agentUID.toString() + "\"");
        ginaInputParams.add("/qn");
    }
    
    /**
     * Selects between two fixed MSI product codes by architecture. A null argument throws
     * NullPointerException on unboxing.
     */
    private static String getMsiID(Boolean is64Bit) throws Exception {
        String msiId ="{8A2D7C1A-0E27-48C2-9837-8FED22F33B2B}"; //No I18N
        if (is64Bit) {
            msiId = "{859C3CA2-0CD2-4A38-8993-07D53F581E40}"; //No I18N
        }
        return msiId;
    }
    
    /**
     * Relative paths, resolved against the server process's working directory. The same flag
     * drives getMsiID, so the path and product code stay paired.
     */
    private static String getMsiLocation(Boolean is64Bit) throws Exception{
        String msiLocation = "../webapps/fap/agent/DataSecurityPlusAgent-x86.msi"; //No I18N
        if( is64Bit){
           msiLocation = "../webapps/fap/agent/DataSecurityPlusAgent-x64.msi"; //No I18N
        }
       return msiLocation;
    }
    
    /**
     * Builds "net use /delete <share>". A null share throws before anything runs, and a missing
     * leading double backslash is added. The callers in installPackage already pass prefixed
     * paths.
     */
    private static void closeAllExistingConnections(String shareName) throws Exception {
        ArrayList<String> command = new ArrayList(); //No I18N
        command.add("net"); //No I18N
        command.add("use"); //No I18N
        command.add("/delete"); //No I18N
        
        if(shareName == null) {
            throw new Exception("Share name is Empty for closing the session. Check the share name"); //No I18N
        }
        if(!shareName.startsWith("\\\\")) {
            shareName = "\\\\" + shareName; //No I18N
        }
        
         command.add(shareName); 
        runCommand(command);
    }
    
    /**
     * Converts the argument list to an array and starts CreateProcess, then polls its finished
     * flag every 100 ms. Waits as long as the process runs. Interruptions are printed and the loop
     * keeps waiting. Returns JSON with the captured stderr under ErrorStream and stdout under
     * OutputStream.
     */
    public static JSONObject runCommand(ArrayList ginaInputParams) throws Exception{
                String[] commandToExecute = new String[ginaInputParams.size()];
                ginaInputParams.toArray(commandToExecute);
                CreateProcess createProc = new CreateProcess(commandToExecute);
                createProc.start();
                do {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (createProc.finished != true);
                String systemStatus = createProc.getErrorStream();
                String systemOutput = createProc.getOutputStream();
                logger.log(Level.INFO,"ErrorStream  : " + systemStatus);
                logger.log(Level.INFO,"OutputStream :  " + systemOutput);
                JSONObject commandResult = new JSONObject();
                commandResult.put("ErrorStream", systemStatus);
                commandResult.put("OutputStream", systemOutput);
                return commandResult;
    }
    
    /**
     * Two-stage probe. First the systeminfo line is checked unless WMIC is forced: "64" means
     * true, otherwise "86" means false; for example, "x64-based PC" gives true. If still
     * undecided, the wmic command runs: "64" means true and "32" means false. Any occurrence
     * anywhere in the captured output counts. If both stages fail, the last result JSON is
     * returned instead of a Boolean.
     */
    private static Object is64BitOSType(JSONObject machineProp) throws Exception {
        logger.log(Level.INFO,"Trying to get OS Architecture");
        Object is64Bit = null;
        ArrayList<String> ginaInputParams = initializeGinaBaseParams(machineProp);
        ginaInputParams.add(OS_TYPE_COMMAND);
        JSONObject result = runCommand(ginaInputParams);
        if(!result.getString("OutputStream").isEmpty() && !os_BY_WMIC)
    	{
        	String output = result.getString("OutputStream");
            if(output.contains("64"))
            {
            	is64Bit=Boolean.TRUE;
            }
            else if(output.contains("86"))
            {
            	is64Bit=Boolean.FALSE;
            }
    	}
        if(is64Bit==null){
        	// Removes the probe command, which is always the last element, so the base executor
        	// and credential arguments are reused for the WMIC command.
        	ginaInputParams.remove(ginaInputParams.size()-1);
        	ginaInputParams.add(OS_TYPE_COMMAND_WMIC);
        	result = runCommand(ginaInputParams);
        	String output = result.getString("OutputStream");
        	if(output.contains("64")){
        		is64Bit=Boolean.TRUE;
        	}else if(output.contains("32")){
        		is64Bit=Boolean.FALSE;
        	}
        }
        if (is64Bit==null){
        	is64Bit = result;
	    }
        
        return is64Bit;
    }
    
    /**
     * Always starts with the executable, the log level switch and the \\SERVER_NAME target.
     * Credentials are added only when USER_DISTINGUISHED_NAME is present and non-empty; that key
     * differs from the USER_NAME used by the ADHandler calls.
     */
    private static ArrayList<String> initializeGinaBaseParams(JSONObject userCredientials) throws Exception {
        
        ArrayList<String> ginaBaseParams = new ArrayList();
        ginaBaseParams.add("RemCom.exe");
        ginaBaseParams.add("/log:" + FAPPersUtil.getCurrentLogLevel());
        ginaBaseParams.add("\\\\" + userCredientials.get("SERVER_NAME").toString());
       // Checking the gina config for Authentication
            String userName= null;
            String password = null;
            if(userCredientials.has("USER_DISTINGUISHED_NAME") && !userCredientials.get("USER_DISTINGUISHED_NAME").toString().isEmpty()){
              userName = userCredientials.get("USER_DISTINGUISHED_NAME").toString();
              if (!userName.contains("\\") && !userName.contains("@")) 
              {
                  if(userCredientials.has("USER_DOMAIN_NAME")){
                     userName = userCredientials.get("USER_DOMAIN_NAME").toString()+ "\\" + userName;
                  }
              }
              if(userCredientials.has("PASSWORD")){
                  password = userCredientials.get("PASSWORD").toString();
              }
                // User and password share one argument, joined by "###", alongside /pwd:*. When
                // PASSWORD is absent, string concatenation inserts the text "null".
                ginaBaseParams.add("/user:" + userName + "###" + password);
                ginaBaseParams.add("/pwd:*");
            }
        return ginaBaseParams;
    }
    
    /**
     * Three stages. First a base status is chosen: non-empty stderr wins, trimmed; otherwise
     * stdout is matched against connection and exit-code markers. Next, newlines become dots.
     * Last, known phrases map to resource keys; unrecognised text is returned raw. installPackage
     * relies on that raw text to detect the retry exit codes.
     */
    private static String getLocalizedStringStatus(Boolean installAction, String systemStatus, String systemOutput) {
        String installStatus = null;
        if ((systemStatus != null) && (!(systemStatus.equals("")))) {
            installStatus = systemStatus.trim();
        } else if (systemOutput.indexOf("Remote command returned 0(0x0)") != -1) {
            if (installAction) {
                installStatus = "fap_admin_gina_install_success";
            } else {
                installStatus = "fap_admin_gina_uninstall_success";
            }
        } else if (systemOutput.indexOf("Initiating Connection to Remote Service . . .  Ok") != -1 && systemOutput.indexOf("Remote command returned") == -1) {
            installStatus = "fap_admin_gina_err_could_not_install_client_software";
        } else if (systemOutput.indexOf("Remote command returned") != -1) {
            // Keeps everything from the exit-code line onward so the later "(0x…)" checks and
            // installPackage's retry checks can find the code.
            installStatus = systemOutput.substring(systemOutput.indexOf("Remote command returned"));
        } else if (systemOutput.indexOf("Initiating Connection to Remote Service . . .  Failed") != -1) {
            installStatus = "fap_admin_gina_network_path_invalid_cred";
        } else if (systemOutput == null || systemOutput.equals("")) {
            installStatus = "fap_admin_gina_err_couldnotconnect";
        } else {
            installStatus = systemOutput.trim();
        }
        // After this, a message that spanned lines, such as "ADMIN$" followed by "Access is
        // denied" on the next line, reads "ADMIN$.Access is denied", which the phrase checks below
        // expect. Carriage returns are left in place.
        if (installStatus.indexOf("\n") != -1) {
            Pattern pattern = Pattern.compile("\n");
            Matcher matcher = pattern.matcher(installStatus);
            String replacedStatus = matcher.replaceAll(".");
            installStatus = replacedStatus;
        }
        // The else-if chain is ordered: the first matching phrase decides the key, so a reorder
        // can change the result for messages containing several phrases.
        if (installStatus.equalsIgnoreCase("Initiating Connection to Remote Service . . .  Failed")) {
            installStatus = "fap_admin_gina_err_remote_connection";
        } else if (installStatus.indexOf("network path was not found") != -1 || installStatus.indexOf("The network connection could not be found") != -1) {
            installStatus = "fap_admin_gina_network_path_not_found";
        } else if (installStatus.indexOf("Couldn't copy DataSecurityPlusAgent-x64.msi") != -1 || installStatus.indexOf("Couldn't copy DataSecurityPlusAgent-x86.msi") != -1 ) {
            installStatus = "fap_admin_gina_couldnt_copy_client_software";
        } else if (installStatus.indexOf("Couldn't connect to") != -1 && installStatus.indexOf("ADMIN$.Access is denied") != -1) {
            installStatus = "fap_config_gina_err_could_not_connect_adminshare_enable";
        } else if (installStatus.indexOf("Couldn't connect to") != -1 && installStatus.indexOf("ADMIN$.There are currently no logon servers available to service the logon request") != -1) {
            installStatus = "fap_config_gina_err_could_not_connect_no_logon_server_available";
        } else if (installStatus.indexOf("Logon Failure: The target account name is incorrect") != -1) {
            installStatus = "fap_config_gina_err_logon_failure_target_ac_incorrect";
        } else if (installStatus.indexOf("Logon failure: unknown user name or bad password") != -1) {
            installStatus = "fap_config_gina_err_logon_failure_unknow_user_bad_pwd";
        } else if (installStatus.equalsIgnoreCase("Install action is Null")) {
            installStatus = "fap_admin_gina_no_install_action";
        } else if (installStatus.equalsIgnoreCase("Couldn't start remote service.Access is denied.") ) {
            installStatus = "fap_admin_gina_couldnot_start_remote_service";
        } else if (installStatus.equalsIgnoreCase("Could not parse server install path")) {
            installStatus = "fap_admin_gina_couldnot_parse_server_install_path";
        } else if (installStatus.indexOf("Remote command returned") != -1) {
            if (installStatus.indexOf("(0x1)") != -1) {
                installStatus = "fap_admin_gina_err_incorrect";
            } else if (installStatus.indexOf("(0x666)") != -1) {
                installStatus = "fap_admin_gina_another_ver";
            } else if (installStatus.indexOf("(0x64E)") != -1) {
                installStatus = "fap_admin_gina_no_product";
            } else if (installStatus.indexOf("(0x652)") != -1) {
                installStatus = "fap_admin_gina_err_in_progress";
            } else if (installStatus.indexOf("(0x2)") != -1) {
                installStatus = "fap_admin_gina_no_file";
            }
        } else if (installStatus.indexOf("RemCom.exe") != -1) {
            installStatus = "fap_admin_remcom_not_found";
        } else if (installStatus.indexOf("No more connections can be made to this remote computer at this time because there are already as "
                + "many connections as the computer can accept") != -1) {
            // The connection-limit message gets a separate key per action, selected by
            // installAction.
            if (installAction) {
                installStatus = "fap_admin_many_remcom_found_in_computer";
            } else {
                installStatus = "fap_admin_many_remcom_found_in_computer_uninstall";
            }
        }
        else if(installStatus.indexOf("Couldn't connect to") != -1 && installStatus.indexOf("ADMIN$.The network name cannot be found") != -1  )
        {
            // Unlike the other branches, this one resolves the text through I18NUtils and returns
            // it, not a key.
            installStatus = I18NUtils.getInstance().getString("fap_admin_gina_network_name_not_found");
        }
        // Applied last and tested on raw stdout, so this key overrides every mapping above,
        // including success.
        if(systemOutput.contains("Agent Install Location Exists.")){
            installStatus = "fap_admin_gina_agent_install_location_exists";
        }
        return installStatus;

    }
    
    /**
     * Credentials are used only when IS_AUTHENTICATION_REQUIRED is the text "true" in any case;
     * otherwise user and password stay null while the domain is still passed. The agent service is
     * stopped first, and the driver service only if that returned 0 or 1060. If the driver stop
     * fails, the agent service is started again. Returns the agent's status on its failure,
     * otherwise the driver's.
     */
    private static int stopService(JSONObject machineProp) throws Exception
    {
        String userName = null, password = null, domainName = null, serverName = null;
        int status = -1;
        if (machineProp.has("IS_AUTHENTICATION_REQUIRED") && machineProp.get("IS_AUTHENTICATION_REQUIRED").toString().equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (machineProp.has("USER_NAME")) {
                userName = machineProp.get("USER_NAME").toString();
            }
            if (machineProp.has("PASSWORD")) {
                password = machineProp.get("PASSWORD").toString();
            }
        }

        if (machineProp.has("USER_DOMAIN_NAME")) {
            domainName = machineProp.get("USER_DOMAIN_NAME").toString();
        }
        serverName = machineProp.get("SERVER_NAME").toString();
        status = ADHandler.stopService(serverName, userName, password, "CalvoDexDataSecurityPlus -AgentService", domainName);
        if ((status != 0) && (status != 1060)) {
            logger.log(Level.INFO, "Error occure while stoping agent service is {0}", status);
        } else {
            status = ADHandler.stopService(serverName, userName, password, "fapmonitor", domainName);
            if ((status != 0) && (status != 1060)) {
                logger.log(Level.INFO, "Error occure while stoping driver service is {0}", status);
                ADHandler.startService(serverName, userName, password, "CalvoDexDataSecurityPlus -AgentService", domainName);
            }
        }
        return status;
    }
   
    /**
     * Attempts deletion of both services regardless of the first result. Non-0 and non-1060 codes
     * are only logged, and the method always returns true.
     */
    private static boolean deleteService(JSONObject machineProp) throws Exception {
        String userName= null, password = null, domainName = null, serverName = null;
        Integer status = -1;
        if (machineProp.has("IS_AUTHENTICATION_REQUIRED") && machineProp.get("IS_AUTHENTICATION_REQUIRED").toString().equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (machineProp.has("USER_NAME")) {
                userName = machineProp.get("USER_NAME").toString();
            }
            if (machineProp.has("PASSWORD")) {
                password = machineProp.get("PASSWORD").toString();
            }
        }

        if (machineProp.has("USER_DOMAIN_NAME")) {
            domainName = machineProp.get("USER_DOMAIN_NAME").toString();
        }
        serverName = machineProp.get("SERVER_NAME").toString();
        status = ADHandler.deleteService(serverName, userName, password, "CalvoDexDataSecurityPlus -AgentService", domainName);
        if (status != 0 && status != 1060) {
            logger.log(Level.INFO, "Error occure while deleting agent service is {0}", status);
        }
        status = ADHandler.deleteService(serverName, userName, password, "fapmonitor", domainName);
        if (status != 0 && status != 1060) {
            logger.log(Level.INFO, "Error occure while deleting driver service is {0}", status);
        }
        return Boolean.TRUE;
    }

    /**
     * The action is matched case-insensitively to "start" or "stop". Any other action leaves
     * status at -1 and reports failure with getErrorCodeMessage(-1). On success, STATUS and
     * MESSAGE come from AgentAndDriverStatus: starting for start, stopped for stop.
     */
    public static JSONObject agentServiceAction(String action, JSONObject machineProp) throws Exception {

        JSONObject returnMap = new JSONObject();
        String userName= null, password = null, domainName = null, serverName = null,serviceName=null;
        Integer status = -1;
       
        if (machineProp.has("IS_AUTHENTICATION_REQUIRED") && machineProp.get("IS_AUTHENTICATION_REQUIRED").toString().equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (machineProp.has("USER_NAME")) {
                userName = machineProp.get("USER_NAME").toString();
            }
            if (machineProp.has("PASSWORD")) {
                password = machineProp.get("PASSWORD").toString();
            }
        }

        if (machineProp.has("USER_DOMAIN_NAME")) {
            domainName = machineProp.get("USER_DOMAIN_NAME").toString();
        }
        serverName = machineProp.get("SERVER_NAME").toString();
        serviceName="CalvoDexDataSecurityPlus -AgentService";
       
        if (action.equalsIgnoreCase("start")) {
            status = ADHandler.startService(serverName, userName, password, serviceName, domainName);
        } else if (action.equalsIgnoreCase("stop")) {
            status = ADHandler.stopService(serverName, userName, password, serviceName, domainName);
        }

        if (status == 0) {
            returnMap.put("SUCCESS", true);
            Integer statusId = action.equalsIgnoreCase("start") ? AgentAndDriverStatus.AGENT_STARTING.toValue() : AgentAndDriverStatus.AGENT_STOPPED.toValue();
            String message = action.equalsIgnoreCase("start") ? AgentAndDriverStatus.AGENT_STARTING.toString() : AgentAndDriverStatus.AGENT_STOPPED.toString();
            returnMap.put("MESSAGE", message);
            returnMap.put("STATUS", statusId);
        } else {
            logger.log(Level.SEVERE, "Agent service action failed with error code - {0} for action -{1}", new Object[]{status, action});
            returnMap.put("SUCCESS", false);
            returnMap.put("MESSAGE", getErrorCodeMessage(status));
            returnMap.put("STATUS", status);
        }

        return returnMap;
    }
    
    /**
     * Null yields a generic key. Codes 1051–1064, 1069–1073, 1075 and 1078 yield a per-code key,
     * for example 1053 → "fap.agent.error.error_code_1053". Any other code returns resolved bundle
     * text plus the number, for example -1 → "<text> -1", so callers receive either keys or
     * display text.
     */
    private static String getErrorCodeMessage(Integer code) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if (code == null) {
            return "fap.agent.error.error_occurred";
        } else if ((code >= 1051 && code <= 1064) || (code >= 1069 && code <= 1073) || (code == 1075 || code == 1078)) {
            return "fap.agent.error.error_code_" + code;
        }
        return rb.getString("fap.agent.error.error_code") + " " + code;

    }
    
    /**
     * Sends {"DspMaster":{"registry":true}} through getAgentInfo. Every expected registry field is
     * copied as a string, defaulting to "" when absent, so the Hashtable never receives null
     * values. Throws when the response or its registry section is missing.
     */
    protected static Hashtable<String,Object> getAgentRegEditProperitiesViaRPC(JSONObject userCredientials) throws Exception {
        
        Hashtable<String,Object> result = null;
        JSONObject requestInfo = new JSONObject();
        JSONObject registryInfo = new JSONObject();
        registryInfo.put("registry", Boolean.TRUE);
        requestInfo.put("DspMaster", registryInfo);
        JSONObject returnObj = getAgentInfo(userCredientials, requestInfo);
        if(returnObj != null && returnObj.has("DspMaster")) {
            JSONObject dspMasterObj = returnObj.getJSONObject("DspMaster");
            if(dspMasterObj != null && dspMasterObj.has("registry")) {
                JSONObject regObj = dspMasterObj.getJSONObject("registry");
                result = new Hashtable();
                result.put("AgentId", regObj.has("AgentId") ? regObj.get("AgentId").toString() : ""); //NO I18N
                result.put("Port", regObj.has("Port") ? regObj.get("Port").toString() : "");  //NO I18N
                result.put("Build", regObj.has("Build") ? regObj.get("Build").toString() : "");  //NO I18N
                result.put("UID", regObj.has("UID") ? regObj.get("UID").toString() : "");  //NO I18N
                result.put("ServerName", regObj.has("ServerName") ? regObj.get("ServerName").toString() : "");  //NO I18N
                result.put("ServerIP", regObj.has("ServerIP") ? regObj.get("ServerIP").toString() : "");  //NO I18N
                result.put("ServerFQDN", regObj.has("ServerFQDN") ? regObj.get("ServerFQDN").toString() : "");  //NO I18N
                result.put("DomainId", regObj.has("DomainId") ? regObj.get("DomainId").toString() : "");  //NO I18N
                result.put("Protocol", regObj.has("Protocol") ? regObj.get("Protocol").toString() : "");  //NO I18N
                result.put("AgentProtocol", regObj.has("AgentProtocol") ? regObj.get("AgentProtocol").toString() : "");  //NO I18N
                result.put("AgentPort", regObj.has("AgentPort") ? regObj.get("AgentPort").toString() : "");  //NO I18N
                result.put("newAgentStatus", regObj.has("newAgentStatus") ? regObj.get("newAgentStatus").toString() : "");  //NO I18N
            } else {
                throw new Exception("Registry response is empty from RPC call."); //NO I18N
            }
        } else {
            throw new Exception("Response is empty from Agent for RPC query"); //NO I18N
        }
        return result;
    }
    
    /**
     * Reads the agent registry path directly through ADHandler, using the same credential rules as
     * stopService. Throws on a null or empty result, or when the first entry carries an "Error"
     * value; otherwise it returns that first entry as is.
     */
    protected static Hashtable<String,Object> getAgentRegEditProperitiesViaNative(JSONObject userCredientials) throws Exception {
        
        String userName= null, password = null, domainName = null, serverName = null;
        if (userCredientials.has("IS_AUTHENTICATION_REQUIRED") && userCredientials.get("IS_AUTHENTICATION_REQUIRED").toString().equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (userCredientials.has("USER_NAME")) {
                userName = userCredientials.get("USER_NAME").toString();
            }
            if (userCredientials.has("PASSWORD")) {
                password = userCredientials.get("PASSWORD").toString();
            }
        }

        if (userCredientials.has("USER_DOMAIN_NAME")) {
            domainName = userCredientials.get("USER_DOMAIN_NAME").toString();
        }
        serverName = userCredientials.get("SERVER_NAME").toString();
        ArrayList agentDetails = ADHandler.getAgentRegistry("\\\\"+serverName, userName, password, REG_EDIT_PATH, domainName);
        
        if (agentDetails == null || agentDetails.isEmpty() ) {
            throw new Exception("Exception While getting Agent regedit data from Server "+serverName);
        } else {
            Hashtable<String,Object> agentDetail = (Hashtable)agentDetails.get(0);
            if(agentDetail.get("Error") != null) {
                 throw new Exception("Exception While getting Agent regedit data from Server "+serverName+": " + agentDetail.get("Error") + " "); 
            }
            return agentDetail;
        }
    }
    
    /**
     * Forwards syncInfo as a JSON string to the agent identified by AGENT_ID. agentSyncID is
     * turned into a message type with FsRpcMsgType.valueOf and must not be null. The boolean
     * returned is FsRpcHandler's own result.
     */
    public static boolean syncDataToAgent(JSONObject userCredientials,JSONObject syncInfo,Integer agentSyncID) throws Exception {
        
        Long agentID = userCredientials.getLong("AGENT_ID");
        String userName= null, password = null, domainName = null, serverName = null;
        if (userCredientials.has("IS_AUTHENTICATION_REQUIRED") && userCredientials.get("IS_AUTHENTICATION_REQUIRED").toString().equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (userCredientials.has("USER_NAME")) {
                userName = userCredientials.get("USER_NAME").toString();
            }
            if (userCredientials.has("PASSWORD")) {
                password = userCredientials.get("PASSWORD").toString();
            }
        }

        if (userCredientials.has("USER_DOMAIN_NAME")) {
            domainName = userCredientials.get("USER_DOMAIN_NAME").toString();
        }
        serverName = userCredientials.get("SERVER_NAME").toString();
        boolean success = FsRpcHandler.notifyAgent(agentID,serverName,userName,password,domainName,FsRpcMsgType.valueOf(agentSyncID.intValue()),syncInfo.toString(),false);
        return success;
    }
    
    /**
     * Same credential rules as stopService, but values are read with getString. The request JSON
     * is passed as a string, and the agent's JSON response is returned unchanged.
     */
    public static JSONObject getAgentInfo(JSONObject userCredientials,JSONObject requestInfo) throws Exception {
        
        Long agentID = userCredientials.getLong("AGENT_ID");
        String userName= null, password = null, domainName = null, serverName = null;
        if (userCredientials.has("IS_AUTHENTICATION_REQUIRED") && userCredientials.get("IS_AUTHENTICATION_REQUIRED").toString().equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (userCredientials.has("USER_NAME")) {
                userName = userCredientials.getString("USER_NAME");
            }
            if (userCredientials.has("PASSWORD")) {
                password = userCredientials.getString("PASSWORD");
            }
        }

        if (userCredientials.has("USER_DOMAIN_NAME")) {
            domainName = userCredientials.getString("USER_DOMAIN_NAME");
        }
        serverName = userCredientials.getString("SERVER_NAME");
        return FsRpcHandler.getAgentInfo(agentID,serverName,userName,password,domainName,requestInfo.toString());
    }
    
    /**
     * Runs the systeminfo OS Name probe and falls back to the WMIC Caption query when the label is
     * missing or WMIC is forced. A machine counts as a workstation when the captured output lacks
     * "Server" but contains "Windows"; the output is tested, not the parsed name. Non-empty stderr
     * throws with the mapped message, even after a result was built.
     */
    public static Object isWorkgroupWorkStation(JSONObject machineProp) throws Exception {
        
       logger.log(Level.INFO,"Trying to get OS Product Type");
        ArrayList<String> ginaInputParams = initializeGinaBaseParams(machineProp);       
    	ginaInputParams.add(OS_PRODUCT_TYPE_COMMAND);
    
    	JSONObject result = runCommand(ginaInputParams);
        String error = result.get("ErrorStream").toString(); 
        String output = result.get("OutputStream").toString();
        logger.log(Level.INFO,"OutputStream of WorkGroup Workstation check : {0}",output);
        String osName = null ;
        JSONObject retValue = new JSONObject();
       
        if(output.contains("OS Name") && !os_BY_WMIC)
        {
            // Strips the label, then removes every dot, the exit-code phrase and "0(0x0)".
            // Example: "OS Name: Windows 10 Pro" followed by the exit-code line leaves "Windows 10
            // Pro" plus line-break characters, because trim runs before the removals.
            osName = output.substring(output.indexOf("OS Name:")).replaceAll("OS Name:","").trim().replaceAll("\\.","").replaceAll("Remote command returned","").replaceAll("0\\(0x0\\)","");
        }
        else
        {
        	 // Replaces the systeminfo command at the end of the list. error and output are
        	 // reassigned, so later checks see only the WMIC run.
        	 ginaInputParams.remove(ginaInputParams.size()-1);
        	 ginaInputParams.add(OS_PRODUCT_TYPE_COMMAND_WMIC);
        	 result = runCommand(ginaInputParams);
        	 error = result.get("ErrorStream").toString(); 
        	 output = result.get("OutputStream").toString();
        	 if(output.contains("Caption")){
        		 osName = output.substring(output.indexOf("Caption")).replaceAll("Caption","").trim().replaceAll("\\.","").replaceAll("Remote command returned","").replaceAll("0\\(0x0\\)","");
             }
        }
        if(osName!=null)
        {
            logger.log(Level.INFO,"OS Name : {0}", osName);
            if(!output.contains("Server") && output.contains("Windows"))
            {
                retValue.put("isWorkstation", true);
                retValue.put("OS",osName);
                logger.log(Level.INFO,"Machine "+machineProp.getString("SERVER_NAME")+" is an Workgroup Workstation");
            }
            else
            {
                logger.log(Level.INFO,"Machine "+machineProp.getString("SERVER_NAME")+" is an Workgroup Server");
                retValue.put("isWorkstation", false);
                // OS is included for non-workstations only when the parsed name is non-empty, so
                // callers must allow it to be missing.
                if(!osName.isEmpty())
                retValue.put("OS",osName);
            }
        }
        else
        {
            logger.log(Level.INFO,"Wmi Error while retrieving OS name... : "+ error);
            retValue.put("isWorkstation", false);
        }
        // Runs after retValue is built, so any stderr text discards the result; the exception
        // message uses uninstall wording because FALSE is passed.
        if(error != null && error.length() != 0){
            throw new Exception( getLocalizedStringStatus(Boolean.FALSE, error , output));
        }
        return retValue;
    }
    
    /**
     * Requests {"enpUsbStatus":true} through getAgentInfo and returns the agent's response without
     * further parsing.
     */
    protected static JSONObject getUsbStatus(JSONObject userCredientials) throws Exception {
        
        Hashtable<String,Object> result = null;
        JSONObject requestInfo = new JSONObject();
        JSONObject registryInfo = new JSONObject();
        requestInfo.put("enpUsbStatus", Boolean.TRUE);
        return getAgentInfo(userCredientials, requestInfo);
    }
}
