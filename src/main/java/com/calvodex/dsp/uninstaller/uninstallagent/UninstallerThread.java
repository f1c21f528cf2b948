/*
 * Uninstalls an agent from one remote Windows server per task by running msiexec through
 * RemComHandler, then reports the outcome to the uninstaller UI. The constructor takes the server
 * name and connection data. run() builds the command with getDeleteQuery and sends it through
 * runCommand. getDeleteQuery first drops existing IPC$ and ADMIN$ sessions, then picks a product
 * id from the remote CPU data width. getLocalizedStringStatus turns the returned output and error
 * streams into a resource-bundle key or raw text. Failures are gathered in a static map shared by
 * all instances, which the monitor reads through getuninstalledServer and
 * getUninstalledServerCount.
 */
package com.calvodex.dsp.uninstaller.uninstallagent;

import com.calvodex.dsp.framework.objects.remcom.RemComHandler;
import com.calvodex.dsp.uninstaller.i18n.UninstallerAdvNetResourceBundle;
import com.calvodex.dsp.uninstaller.i18n.UninstallerResourceBundleMgr;
import com.calvodex.dsp.uninstaller.ui.UninstallerAgentUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UninstallerThread implements Runnable {

    private static final String OS_TYPE_COMMAND = "wmic cpu get datawidth";
    private static Logger logger = Logger.getLogger(UninstallerThread.class.getName());
    /**
     * Counts finished tasks across all instances; each run() increments it before passing it to
     * the progress bar, so the bar advances by one per server.
     */
    private static int index = 0;
    /**
     * Maps server name to localized failure text. Only failed runs are added, so a repeated server
     * name overwrites its entry and is counted once.
     */
    private static HashMap<String, Object> agentUninstallDetails = new HashMap<String, Object>();
    String serverName = null;
    RemComHandler remComHandler = null;
   
    /**
     * Reads the server name from SERVER_NAME and hands the whole map to RemComHandler, whose
     * getPrefixQuery supplies the start of every remote command this instance runs.
     */
    protected UninstallerThread(HashMap<String, Object> dataMap) {
        this.serverName = (String) dataMap.get("SERVER_NAME");
        this.remComHandler = new RemComHandler(dataMap);
    }

    @Override
    public void run() {
        UninstallerAdvNetResourceBundle rb = UninstallerResourceBundleMgr.getInstance().getBundle();
        UninstallAgent removerAgent = new UninstallAgent();
        UninstallerAgentUI uninstallAgent = removerAgent.getUninstallAgentUI();
        // The " Uninstall" action is non-null, so runCommand maps the streams to a status key
        // instead of returning raw output.
        String status = runCommand(getDeleteQuery(), " Uninstall");
        Boolean uninstallStatus = false;
        // Only this exact key, compared ignoring case, counts as success; every other key or raw
        // message is treated as a failure.
        if (status.equalsIgnoreCase("fap.admin.agent.server_uninstalled_successfully")) {
            uninstallStatus = true;
        }
        if (uninstallStatus) {
            uninstallAgent.addText("<p>" + rb.getString("Agent removed status for server") + " - <font color='blue'>" + serverName + "</font> " + rb.getString("is") + " <font color='green'>" + rb.getString(status) + "</font></p>");

        } else {
            uninstallAgent.addText("<p>" + rb.getString("Agent removed status for server") + " - <font color='blue'>" + serverName + "</font> " + rb.getString("is") + " <font color='red'>" + rb.getString(status) + "</font></p>");
            // Recording the failure here makes getuninstalledServer return a non-null list, which
            // leads the monitor to print the failure summary.
            agentUninstallDetails.put(serverName, rb.getString(status));

        }
        uninstallAgent.setvalueForProgressBar(++index);
    }

    /**
     * Lists, as HTML fragments, the servers whose uninstall failed, since only failures enter the
     * map. It returns null rather than an empty string when there were none, which is how the
     * monitor tells the all-success case apart.
     */
    public static String getuninstalledServer() {
        String uninstalledServer = null;
        if (agentUninstallDetails.size() > 0) {
            uninstalledServer = "";
            Set<String> serverNames = agentUninstallDetails.keySet();
            for (Iterator iter = serverNames.iterator(); iter.hasNext();) {
                String name = (String) iter.next();
                uninstalledServer = uninstalledServer + "<br><p><font color='blue'>" + name + "</font></p>";
                logger.log(Level.SEVERE, "agent uninstalled servers {0}", name);
            }
        }
        return uninstalledServer;
    }

    public static int getUninstalledServerCount() {
        return agentUninstallDetails.size();
    }
    

    /**
     * Existing sessions to the server's IPC$ and ADMIN$ shares are deleted before the command is
     * built. It then appends a quiet msiexec uninstall to the prefix query. On any exception the
     * trace is printed and the list built so far is returned.
     */
    public ArrayList<String> getDeleteQuery() {
        ArrayList<String> ginaBaseParams = new ArrayList<String>();
        try {

            closeAllExistingConnections("\\\\" + serverName + "\\IPC$");
            closeAllExistingConnections("\\\\" + serverName + "\\ADMIN$");
            ginaBaseParams = remComHandler.getPrefixQuery();
            // This opening quote and the closing one on "/qn" wrap msiexec and its arguments as
            // one quoted command after the prefix.
            ginaBaseParams.add("\"msiexec");
            ginaBaseParams.add("/x");
            ginaBaseParams.add(getMsid());
            ginaBaseParams.add("/qn\"");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ginaBaseParams;
    }

    /**
     * Chooses the product id from the remote output of OS_TYPE_COMMAND. Any output containing "64"
     * selects the second id; all other output, including output with no width in it, keeps the
     * first.
     */
    private String getMsid() {
        String osType = getOstype();
        String msiId = "{8A2D7C1A-0E27-48C2-9837-8FED22F33B2B}";

        if (osType.contains("64")) {
            msiId = "{859C3CA2-0CD2-4A38-8993-07D53F581E40}";
        }

        return msiId;

    }

    /**
     * Closes any existing connections to the IPC$ and ADMIN$ shares of the given server.
     */
    public static void closeConnectionsToIpcAndAdminShare(String serverName) {
        closeAllExistingConnections("\\\\" + serverName + "\\IPC$");
        closeAllExistingConnections("\\\\" + serverName + "\\ADMIN$");
    }

    /**
     * The argument is a full UNC share path, not a bare server name. The list goes to runCommand
     * with no prefix query and a null action, and its output is ignored.
     */
    private static void closeAllExistingConnections(String serverName) {
        ArrayList< String> command = new ArrayList< String>();
        command.add("net");
        command.add("use");
        command.add("/delete");
        command.add(serverName);
        runCommand(command, null);
    }

    // Returns the remote CPU data width output (32 or 64 bit)
    private String getOstype() {
        // Uses the same prefix as the uninstall command, so the width query runs against the same
        // server; with a null action, runCommand returns the raw output stream.
        ArrayList<String> ginaInputParams = remComHandler.getPrefixQuery();
        ginaInputParams.add(OS_TYPE_COMMAND);
        return runCommand(ginaInputParams, null);
    }

    /**
     * A null installAction returns the raw OutputStream text; otherwise both streams are mapped by
     * getLocalizedStringStatus.
     */
    private static String runCommand(ArrayList ginaInputParams, String installAction) {
        HashMap<String, String> outputMap = RemComHandler.runCommand(ginaInputParams);
        String systemOutput = outputMap.get("OutputStream");
        String systemStatus = outputMap.get("ErrorStream");
        String unInstallStatus = systemOutput;
        if (installAction != null) {
            unInstallStatus = getLocalizedStringStatus(installAction, systemStatus, systemOutput);
        }
        return unInstallStatus;
    }

    /**
     * The nested checks pick a status in order. With a null or empty error stream, output
     * containing either success return text means success. Output with a successful connection but
     * no return line gives the install-failure key. Otherwise the text from "Remote command
     * returned" onward is kept, or a connection or credential key is chosen. A non-empty error
     * stream is used as the status after trimming.
     */
    private static String getLocalizedStringStatus(String installAction, String systemStatus, String systemOutput) {
        String installStatus = null;
        if (((systemStatus != null) && (!systemStatus.equals(""))) || (systemOutput.indexOf("Remote command returned 0(0x0)") == -1)) {
            if (((systemStatus != null) && (!systemStatus.equals(""))) || (systemOutput.indexOf("Remote command returned 1605(0x645)") == -1)) {
                if (((systemStatus != null) && (!systemStatus.equals(""))) || (systemOutput.indexOf("Initiating Connection to Remote Service . . .  Ok") == -1) || (systemOutput.indexOf("Remote command returned") != -1)) {
                    if ((systemStatus != null) && ((!systemStatus.equals("")) || (systemOutput.indexOf("Remote command returned") == -1))) {
                        if (((systemStatus != null) && ((!systemStatus.equals("")) || (systemOutput.indexOf("Initiating Connection to Remote Service . . .  Failed") != -1)))) {
                            if ((systemStatus != null) && (!systemStatus.equals(""))) {
                                installStatus = systemStatus.trim();
                            } else {
                                installStatus = "fap_admin_gina_err_couldnotconnect";
                            }
                        } else {
                            installStatus = "fap_admin_gina_network_path_invalid_cred";
                        }
                    } else {
                        installStatus = systemOutput.substring(systemOutput.indexOf("Remote command returned"));
                    }
                } else {
                    installStatus = "fap_admin_gina_err_could_not_install_client_software";
                }
            } else {
                installStatus = "fap.admin.agent.server_uninstalled_successfully";
            }
        } else {
            installStatus = "fap.admin.agent.server_uninstalled_successfully";
        }
       
        // Newlines become periods so multi-line messages can match the single-line texts below,
        // such as "Couldn't start remote service.Access is denied."
        if (installStatus.indexOf("\n") != -1) {
            Pattern pattern = Pattern.compile("\n");
            Matcher matcher = pattern.matcher(installStatus);
            String str = matcher.replaceAll(".");
            installStatus = str;
        }

        // Known raw messages are swapped for bundle keys; text matching none of them is returned
        // unchanged, and run() uses it directly as a key.
        if (installStatus.equalsIgnoreCase("Initiating Connection to Remote Service . . .  Failed")) {
            installStatus = "fap_admin_gina_err_remote_connection";

        } else if (installStatus.indexOf("network path was not found") != -1) {
            installStatus = "fap_admin_gina_network_path_not_found";

        } else if (installStatus.indexOf("Couldn't copy ADSelfServicePlusClientSoftware.msi") != -1) {
            installStatus = "fap_admin_gina_couldnt_copy_client_software";
        } else if (installStatus.indexOf("Couldn't connect to") != -1 && installStatus.indexOf("ADMIN$.Access is denied") != -1) {
            installStatus = "fap_config_gina_err_could_not_connect_adminshare_enable";

        } else if (installStatus.indexOf("Logon Failure: The target account name is incorrect") != -1) {
            installStatus = "fap_config_gina_err_logon_failure_target_ac_incorrect";

        } else if (installStatus.indexOf("Logon failure: unknown user name or bad password") != -1) {
            installStatus = "fap_config_gina_err_logon_failure_unknow_user_bad_pwd";

        } else if (installStatus.equalsIgnoreCase("Install action is Null")) {
            installStatus = "fap_admin_gina_no_install_action";

        } else if (installStatus.equalsIgnoreCase("Couldn't start remote service.Access is denied.")) {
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
            } else if (installStatus.indexOf("(0x643)") != -1) {
                installStatus = "fap_admin_gina_err_fatal_error";
            }
        }
        return installStatus;
    }
}
