/*
 * Probes the local machine for the prerequisites of an Exchange connection and reports each one as
 * a boolean in a JSONObject. getEnvironmentDetails runs PowerShell and a registry query through
 * run. That helper captures the combined output and gives null for a launch failure, a timeout or
 * a non-zero exit. For Exchange Online it also tries a TCP connection through canConnect. Each
 * probe turns a failure into false rather than throwing.
 */
package com.calvodex.rmp.server;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * What this machine offers for connecting to Exchange: Windows PowerShell 2 or later, .NET
 * Framework 4 and, for Exchange Online, a connection to the cloud service.
 */
public class ServerManager {

    /**
     * The Release value is queried under this registry key, and its presence is taken to mean that
     * .NET Framework 4 is installed.
     */
    private static final String DOTNET_KEY = "HKLM\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full";

    public static JSONObject getEnvironmentDetails(int exchangeType) {
        JSONObject details = new JSONObject();
        String psVersion = run("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", "$PSVersionTable.PSVersion.Major");
        int major = -1;
        try {
            // A null or non-numeric result, such as PowerShell error text, leaves major at -1, so
            // HAS_REQUIRED_PSVERSION is false; the output "5\n" trims to 5, which passes.
            major = psVersion == null ? -1 : Integer.parseInt(psVersion.trim());
        } catch (NumberFormatException e) {
            major = -1;
        }
        details.put("HAS_REQUIRED_PSVERSION", major >= 2);
        String dotnet = run("reg", "query", DOTNET_KEY, "/v", "Release");
        // When the key or value is absent, reg query fails, run returns null and the flag is
        // false.
        details.put("HAS_REQUIRED_DOTNETVERSION", dotnet != null && dotnet.contains("Release"));
        // The internet key is added only for Exchange Online; for other types it is absent from
        // the result, not false.
        if (exchangeType == O365Constants.EXCHANGE_ONLINE) {
            details.put("HAS_INTERNET_CONNECTION", canConnect("outlook.office365.com", 443));
        }
        return details;
    }

    private static boolean canConnect(String host, int port) {
        try (Socket socket = new Socket()) {
            // Any failure, including a name that does not resolve or a connect that takes longer
            // than 5000 ms, yields false.
            socket.connect(new InetSocketAddress(host, port), 5000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The output of the command, or null when it cannot be run or fails.
     */
    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            // The output is read to its end before waiting, so a process that fills its pipe
            // cannot block, and redirectErrorStream merges stderr into it.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            // The 60-second wait starts only after the output stream has closed.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            // The output is kept only for exit code 0.
            return process.exitValue() == 0 ? output.toString() : null;
        } catch (Exception e) {
            LogWriter.office365.info("Command " + command[0] + " not available: " + e.getMessage());
            return null;
        }
    }
}
