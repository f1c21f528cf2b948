/*
 * Checks Office 365 administrator credentials by launching PowerShell, piping it a script that
 * imports MSOnline and runs Connect-MsolService, and then inspecting what the process wrote to its
 * error stream. The public constructor builds the instance that callers use for authenticate. The
 * package-private constructor creates a second instance that owns one console process, with two
 * threads draining its stdout and stderr. Calls must go in the order construct, execute, close,
 * and only then read procErrStream.output. outStream and errStream are static and are replaced by
 * every new console, so procErrStream keeps this console's own handler.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Office365Authentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger("IDMFLogger");
    private JSONObject host;
    private JSONObject status;
    private ProcessBuilder pb;
    Process p;
    boolean closed = false;
    PrintWriter writer;
    static PowerShellStreamHandler outStream;
    static PowerShellStreamHandler errStream;
    private PowerShellStreamHandler procErrStream;
    private Thread outThread;
    private Thread errThread;
    public static String authMode = "FormVerification";

    public Office365Authentication() {
        host = null;
        status = new JSONObject();
    }

    /**
     * Starts the given command line and wraps a failed start in a RuntimeException. Both output
     * streams are drained on their own threads so the process cannot block on a full pipe.
     */
    Office365Authentication(String[] commandList) {
        pb = new ProcessBuilder(commandList);
        try {
            p = pb.start();
        } catch (IOException ex) {
            throw new RuntimeException(
                    "Cannot execute PowerShell.exe", ex);
        }

        // The autoflush flag and the explicit flush in execute both push each command to the
        // process immediately.
        writer = new PrintWriter(
                new OutputStreamWriter(
                        new BufferedOutputStream(p.getOutputStream())),
                true);

        // Create text stream handlers 
        outStream = new PowerShellStreamHandler(p.getInputStream(), System.out);
        errStream = new PowerShellStreamHandler(p.getErrorStream(), System.out);
        // Kept per instance because the static errStream is overwritten as soon as another console
        // is constructed.
        procErrStream = errStream;


        outThread = new Thread(outStream);
        errThread = new Thread(errStream);

        outThread.start();
        errThread.start();
    }

    /**
     * Writes one command, which may span several lines, to PowerShell's standard input.
     */
    public void execute(String command) {
        if (!closed) {
            writer.println(command);
            writer.flush();
        } else {
            throw new IllegalStateException("Power console has ben closed.");
        }
    }

    /**
     * Sending "exit" ends the -NoExit session, and waitFor plus the joins make sure both handlers
     * have finished reading before any output is inspected. Failures are logged, not rethrown.
     */
    public void close() throws IOException {
        try {
            execute("exit");
            p.waitFor();
            if (outThread != null) {
                outThread.join();
            }
            if (errThread != null) {
                errThread.join();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception :: ", ex);
        }
    }

    private String getUserName(String userName, String domain) {
        if (!StrUtil.isValidEmailID(userName)) {
            userName = userName + "@" + domain;
        }
        return userName;
    }

    @Override
    public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException,
            JSONException, Office365Exception {

        String domain = (String) details.get("DOMAIN_NAME");
        String email = (String) details.get("USER_NAME");
        String password = (String) details.get("PASSWORD");
        email = getUserName(email, domain);
        // When the JVM is 32-bit ("x86"), the Sysnative path makes Windows start the 64-bit
        // PowerShell rather than the redirected 32-bit one.
        String cmd = (System.getProperty("os.arch").equalsIgnoreCase("x86")) ? "C:\\Windows\\Sysnative\\WindowsPowerShell\\v1.0\\powershell.exe" : "powershell.exe";
        // The "-Command -" argument makes PowerShell read its commands from standard input, which
        // is what execute writes to.
        Office365Authentication pc = new Office365Authentication(new String[]{cmd, "-NoExit", "-Command", "-"});

        String scriptText = "import-module MSOnline\r\n" + "$Username = " + IDMCommonUtil.encodePSParam(email) + "\r\n" + "$Password = ConvertTo-SecureString -AsPlainText " + IDMCommonUtil.encodePSParam(password) + " -Force\r\n" + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n" + "Connect-MsolService -Credential $Livecred\r\n";


        pc.execute(scriptText);

        // Closing first ensures the error output is complete before it is checked.
        pc.close();
        String errOutput = pc.procErrStream.output;
        // Null error output means the sign-in succeeded. Any error text sets eSTATUS to a
        // formatted error chosen by message and ends in an Office365Exception.
        if (errOutput == null) {
            return true;
        } else if (errOutput != null) {
            if (errOutput.contains("no valid module file")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00032"));
            } else if (errOutput.contains("Your password must be changed")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
            } else {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
            }
        } else {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
        }
        throw new Office365Exception(((String) status.get("eSTATUS")));
    }
}
