package com.calvodex.ela.server.ns.syslog;

import com.adventnet.sym.linaccess.SSHConnectionProvider;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A Unix device reached over SSH: runs commands on it, and adds or removes the line of its syslog
 * configuration that forwards every log to this server (rsyslog when present, else syslogd).
 */
public class SyslogDevice {

    private static final Logger LOGGER = Logger.getLogger(SyslogDevice.class.getName());
    private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9._:-]+");
    private static final String RSYSLOG_CONF = "/etc/rsyslog.conf";
    private static final String SYSLOG_CONF = "/etc/syslog.conf";

    private final String deviceName;
    private final SSHConnectionProvider connection;

    public SyslogDevice(String deviceName, String userName, String password, int sshPort) {
        this.deviceName = deviceName;
        this.connection = new SSHConnectionProvider(deviceName, userName, password, sshPort);
    }

    public boolean connect() {
        try {
            return connection.connect();
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Unable to connect to {0} : {1}", new Object[]{deviceName, exp.getMessage()});
            return false;
        }
    }

    public void disconnect() {
        if (connection.isConnected()) {
            connection.disconnect();
        }
    }

    /**
     * The output of the command; empty when it cannot be run.
     */
    public String executeCommand(String command) {
        try {
            String output = connection.executeCommand(command).getOutput();
            return output == null ? "" : output;
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Unable to run a command on {0} : {1}", new Object[]{deviceName, exp.getMessage()});
            return "";
        }
    }

    /**
     * Adds "*.* @host:port" (UDP) or "*.* @@host:port" (TCP) to the syslog configuration, when
     * missing, and restarts the syslog service.
     */
    public boolean enableLogForward(String serverAddress, Integer port, String protocol) {
        if (!isValidTarget(serverAddress, port)) {
            return false;
        }
        String line = "*.* " + ("TCP".equalsIgnoreCase(protocol) ? "@@" : "@") + serverAddress + ":" + port;
        String file = getConfigFile();
        return run("grep -qxF '" + line + "' " + file + " || echo '" + line + "' >> " + file) && restartService();
    }

    /**
     * Removes the forwarding lines to serverAddress:port and restarts the syslog service.
     */
    public boolean disableLogForward(String serverAddress, Integer port) {
        if (!isValidTarget(serverAddress, port)) {
            return false;
        }
        String target = serverAddress.replace(".", "\\.") + ":" + port;
        return run("sed -i -e '\\|@@\\?" + target + "$|d' " + getConfigFile()) && restartService();
    }

    private static boolean isValidTarget(String serverAddress, Integer port) {
        return serverAddress != null && HOST_PATTERN.matcher(serverAddress).matches() && port != null && port > 0 && port < 65536;
    }

    private String getConfigFile() {
        return executeCommand("test -e " + RSYSLOG_CONF + " && echo yes").trim().equals("yes") ? RSYSLOG_CONF : SYSLOG_CONF;
    }

    private boolean restartService() {
        String service = getConfigFile().equals(RSYSLOG_CONF) ? "rsyslog" : "syslog";
        return run("systemctl restart " + service + " || service " + service + " restart");
    }

    /**
     * Runs a command as root (through sudo for other users); true when it succeeds.
     */
    private boolean run(String command) {
        String privileged = connection.isNonRootSudoUser() ? "sudo -S -p '' sh -c \"" + command.replace("\"", "\\\"") + "\"" : command;
        try {
            return connection.executeCommand(privileged).getStatus() == 0;
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Unable to change the syslog configuration of {0} : {1}", new Object[]{deviceName, exp.getMessage()});
            return false;
        }
    }
}
