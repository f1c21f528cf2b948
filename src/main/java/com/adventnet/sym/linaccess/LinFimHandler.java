/*
 * Supplies the Linux agent handler. On first construction it writes three agent-side files:
 * application data, server details and an installer download command. It only writes them when the
 * stored server details differ from the server's current name, IP, protocol, port or database
 * type. Server settings live in static fields that a once-only flag guards, so every instance
 * shares them. Each instance uses LinFileBrowser for remote browsing.
 */
package com.adventnet.sym.linaccess;

import com.adventnet.la.util.LAClientUtil;
import com.adventnet.la.util.LAInstallUtil;
import com.adventnet.sa.server.ELSInitializer;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ela.server.agent.FimHandler;
import com.calvodex.ela.server.agent.constants.AgentConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinFimHandler extends FimHandler {
	/** The logger. */

    private static final Logger LOGGER = Logger.getLogger(LinFimHandler.class.getName());
    /**
     * Set after the first configureServerDetails run, so later constructions in the same class
     * loader skip regeneration.
     */
    private static boolean initServerDetails = false;
    /**
     * Class-load defaults. configureServerDetails replaces protocol, port, DB type, name and IP
     * with current values before comparing them.
     */
    private static String serverProtocol = LAClientUtil.getWebProtocol();
    private static String serverPort = getWebPort(serverProtocol);
    private static String serverDbType = System.getProperty("DBType", "postgres");
    private static String serverName = InetAddressHandler.getLocalHost().getHostName();
    private static String serverIPAddress = InetAddressHandler.getLocalHost().getHostAddress();
    /**
     * Base URL built by configureServerDetails and embedded by editServerDetails. It stays empty
     * until a regeneration runs.
     */
    private static String url = "";
    public LinFimHandler() {
        // Both constructors do the same work: one-time server setup, then install the file
        // browser.
        initServerDetails();
        initFileBrowser();
    }

    public LinFimHandler(long agentID) {
        initServerDetails();
        initFileBrowser();
    }

    @Override
    public void initFileBrowser() {
        this.fileBrowser = new LinFileBrowser();
    }

    /**
     * Reads the port from conf/server.xml under the server.home system property. The protocol
     * argument is not consulted.
     */
    private static String getWebPort(final String webProtocol) {
        String homeDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml";
        final int port = LAInstallUtil.getWebServerPort(homeDir);
        return Integer.toString(port);
    }

    public static boolean isServerDetailsRegenerationNeeded() {

        // An unreadable or absent file gives empty properties, which forces regeneration.
        Properties properties = FileHandler.fileToProperties(new File(AgentConstants.LinuxAgent.serverDetails));

        // Compares the five stored values case-insensitively with the current ones. Any single
        // difference triggers a rewrite.
        if (properties.isEmpty()
                || !properties.getProperty("SERVER_NAME").equalsIgnoreCase(serverName)
                || !properties.getProperty("SERVER_IPADDRESS").equalsIgnoreCase(serverIPAddress)
                || !properties.getProperty("SERVER_PROTOCOL").equalsIgnoreCase(serverProtocol)
                || !properties.getProperty("SERVER_PORT").equalsIgnoreCase(serverPort)
                || !properties.getProperty("SERVER_DBTYPE").equalsIgnoreCase(serverDbType)) {
            return true;
        }
        return false;
    }

    public static void configureServerDetails() {
        serverProtocol = LAClientUtil.getWebProtocol();
        serverPort = getWebPort(serverProtocol);
        serverDbType = System.getProperty("DBType", "postgres");
        serverName = ServerDetailsBean.getInstance().getServerName();
        serverIPAddress = ServerDetailsBean.getInstance().getCustomisedServerIPAddress();

        if (isServerDetailsRegenerationNeeded()) {
            // On a non-Windows server the host name replaces the IP, so both the URL and the
            // stored SERVER_IPADDRESS use the name.
            if (!ServerDetailsBean.getInstance().isWindows()) {
                serverIPAddress = serverName;
            }
            url = serverProtocol + "://" + serverIPAddress + ":" + serverPort;
            LOGGER.log(Level.INFO, "Going to update server details for Linux agents, serverName: {0}, serverIPAddress: {1} serverProtocol: {2}, serverPort: {3}, serverDbType: {4}", new Object[]{serverName, serverIPAddress, serverProtocol, serverPort, serverDbType});
            // editServerDetails needs the url computed above. writeServerDetails stores the same
            // keys that the regeneration check reads back.
            writeApplicationData();
            writeServerDetails();
            editServerDetails();
        }
    }

    public static void initServerDetails() {
        if (!initServerDetails) {
            configureServerDetails();
            initServerDetails = true;
        }
    }

    /**
     * Overwrites the agent script with one shell line that downloads the installer through wget
     * from url and runs it with url as an argument.
     */
    private static void editServerDetails() {
        FileWriter fw = null;
        try {
            LOGGER.log(Level.INFO, "Editing server details");
            fw = new FileWriter(AgentConstants.LinuxAgent.eventlogAgent);
            // With plain http the installer gets "lesssecure". Any other protocol adds
            // --no-check-certificate to wget and passes "secured".
            if (serverProtocol.equalsIgnoreCase("http")) {
                fw.write(String.format("%s", "eval \"wget " + url + "/downloadMsi.nms?platform=agentInstaller -O AgentInstaller && sh AgentInstaller " + url + " lesssecure\""));
            } else {
                fw.write(String.format("%s", "eval \"wget --no-check-certificate " + url + "/downloadMsi.nms?platform=agentInstaller -O AgentInstaller && sh AgentInstaller " + url + " secured\""));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in editServerDetails: {0}", e);
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception on closing the writer in editServerDetails: {0}", e);
            }
        }
    }

    /**
     * Writes KEY=VALUE lines separated by the platform line separator, in a form
     * FileHandler.fileToProperties reads back. Errors are logged, not thrown.
     */
    private static void writeServerDetails() {
        FileWriter fw = null;

        try {
            fw = new FileWriter(AgentConstants.LinuxAgent.serverDetails);
            fw.write(String.format("%s=%s", "SERVER_NAME", serverName));
            fw.write(System.lineSeparator());
            fw.write(String.format("%s=%s", "SERVER_IPADDRESS", serverIPAddress));
            fw.write(System.lineSeparator());
            fw.write(String.format("%s=%s", "SERVER_PROTOCOL", serverProtocol));
            fw.write(System.lineSeparator());
            fw.write(String.format("%s=%s", "SERVER_PORT", serverPort));
            fw.write(System.lineSeparator());
            fw.write(String.format("%s=%s", "SERVER_DBTYPE", serverDbType));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in writeServerDetails: {0}", e);
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception on closing the writer in writeServerDetails: {0}", e);
            }
        }
    }

    /**
     * Writes a header comment line and two blank lines, then the server build number, the Linux
     * agent version and a fixed install path as KEY=VALUE lines.
     */
    private static void writeApplicationData() {
        FileWriter fw = null;

        try {
            fw = new FileWriter(AgentConstants.LinuxAgent.applicationData);
            fw.write(String.format("%s", "#CalvoDex EventLog Analyzer Agent - Linux"));
            fw.write(System.lineSeparator());
            fw.write(System.lineSeparator());
            fw.write(System.lineSeparator());
            fw.write(String.format("%s=%s", "Server Version", ELSInitializer.getBuildNumber()));
            fw.write(System.lineSeparator());
            fw.write(String.format("%s=%s", "AGENTVERSION", AgentUtil.getLinAgentVersion()));
            fw.write(System.lineSeparator());
            fw.write(String.format("%s=%s", "AGENTINSTALLATIONPATH", "/opt/CalvoDex/EventLogAnalyzer_Agent/bin"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in writeApplicationData: {0}", e);
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception on closing the writer in writeApplicationData: {0}", e);
            }
        }
    }
}
