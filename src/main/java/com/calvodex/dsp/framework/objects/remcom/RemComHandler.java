/*
 * Runs RemCom.exe and net commands as external processes against a remote Windows server. A
 * handler is built from a data map, from explicit strings or from a stored source. getPrefixQuery
 * turns its fields into the leading command-line arguments, which callers extend and pass to
 * runCommand. runCommand starts the process, polls until it finishes and returns its error and
 * output text. The close methods use it to delete net use connections to a server's IPC$ and
 * ADMIN$ shares.
 */
package com.calvodex.dsp.framework.objects.remcom;

import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.objects.agent.CreateProcess;
import com.calvodex.dsp.framework.objects.source.DspSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemComHandler {

    private static Logger logger = Logger.getLogger(RemComHandler.class.getName());
    String userName = null;
    String password = null;
    String serverName = null;
    String domainName = null;

    /**
     * Each map value is cast to String, so a non-string value under any of the four keys throws
     * ClassCastException.
     */
    public RemComHandler(HashMap<String, Object> dataMap) {
        userName = (String) dataMap.get("USER_NAME");
        password = (String) dataMap.get("PASSWORD");
        serverName = (String) dataMap.get("SERVER_NAME");
        domainName = (String) dataMap.get("DOMAIN_NAME");
    }

    public RemComHandler(String user, String pass, String server, String domain) {
        userName = user;
        password = pass;
        serverName = server;
        domainName = domain;
    }

    /**
     * Credentials come from the stored source, and the source name becomes the domain used to
     * qualify plain user names.
     */
    public RemComHandler(Long sourceId, String server) throws Exception {
        DspSource source = DspSourceManager.getInstance().getSource(sourceId);
        serverName = server;
        userName = source.getUserName();
        password = source.getPassword();
        domainName = source.getSourceName();  
    }

    public ArrayList<String> getPrefixQuery() {
        ArrayList<String> ginaBaseParams = new ArrayList<String>();
        try
        {
            // The executable is resolved from the bin folder under the server.home system
            // property.
            ginaBaseParams.add(System.getProperty("server.home") + File.separator + "bin" + File.separator + "RemCom.exe");
            ginaBaseParams.add("\\\\" + serverName);
            String userName = this.userName;
            String password = this.password;
            // Without a user name, only the executable path and the server argument are returned.
            if (userName != null && !userName.isEmpty()) {
                // A name containing a backslash or @ is used as is; otherwise the domain is
                // prefixed, e.g. bob with domain CORP becomes CORP\bob. A null domain throws at
                // that step, and the list is returned with only its first two entries.
                if (userName.contains("\\") || userName.contains("@")) {
                    // do nothing
                    
                } else {
                    userName = domainName.toString() + "\\" + userName;
                }
                ginaBaseParams.add("/user:" + userName + "###" + password);
                ginaBaseParams.add("/pwd:*");
            }

        } catch (Exception ex) {
            // Any failure is printed, and the partly built list is still returned.
            ex.printStackTrace();
        }
        return ginaBaseParams;
    }

    /**
     * Blocks the calling thread, checking the finished flag every 100 ms with no timeout. Both
     * streams are logged at INFO and returned under the ErrorStream and OutputStream keys.
     */
    public static HashMap<String, String> runCommand(ArrayList ginaInputParams) {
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
        } while (!createProc.finished);
        HashMap<String, String> returnMap = new HashMap<String, String>();
        String systemStatus = createProc.getErrorStream();
        String systemOutput = createProc.getOutputStream();
        returnMap.put("ErrorStream", systemStatus);
        returnMap.put("OutputStream", systemOutput);
        logger.log(Level.INFO, "ErrorStream  : " + systemStatus);
        logger.log(Level.INFO, "OutputStream :  " + systemOutput);
        return returnMap;

    }

    /**
     * A static form for callers without a handler; the instance form below does the same using the
     * handler's server name.
     */
    public static void closeConnectionsToIpcAndAdminShare(String serverName) {
        closeAllExistingConnections("\\\\" + serverName + "\\IPC$");
        closeAllExistingConnections("\\\\" + serverName + "\\ADMIN$");
    }

    public void closeConnectionsToIpcAndAdminShare() {
        closeAllExistingConnections("\\\\" + serverName + "\\IPC$");
        closeAllExistingConnections("\\\\" + serverName + "\\ADMIN$");
    }

    /**
     * The parameter holds a full share path despite its name; net use /delete is run for it and
     * the returned streams are ignored.
     */
    private static void closeAllExistingConnections(String serverName) {
        ArrayList<String> command = new ArrayList<String>();
        command.add("net");
        command.add("use");
        command.add("/delete");
        command.add(serverName);
        runCommand(command); // Try to logoff from this server
    }
}
