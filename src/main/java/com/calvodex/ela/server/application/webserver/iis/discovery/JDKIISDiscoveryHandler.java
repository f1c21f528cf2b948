/*
 * Reads a host's IIS configuration once, in the constructor, and turns each matching site in it
 * into a row of properties for an IISDiscoveryListener. readConfig first reads redirection.config
 * to learn whether the configuration has been moved, then parses applicationHost.config from the
 * resulting place. With no user name it opens UNC paths through the file system; otherwise it
 * reads through SMBObject with a custom host credential. discoverSites then walks the parsed
 * document for one site type, filling each row from the site's own logFile element or from
 * siteDefaults, and finally asks the listener to write what it received.
 */
package com.calvodex.ela.server.application.webserver.iis.discovery;

import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.ela.server.security.wrapper.XMLDocumentBuilderWrapper;
import com.calvodex.itsf.common.credential.HostCredentialHandler;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Discovers the IIS sites of a host by reading its applicationHost.config over the admin share
 * (following redirection.config), with the given credentials over SMB or otherwise through the
 * file system.
 */
public class JDKIISDiscoveryHandler {

    private static final Logger LOGGER = Logger.getLogger(JDKIISDiscoveryHandler.class.getName());
    /**
     * This path is relative to the host. UNC reads prefix it with \\device\, while SMB reads pass
     * it as is to an SMBObject built for the device's credential.
     */
    private static final String CONFIG_DIR = "ADMIN$\\System32\\inetsrv\\config\\";

    private final String deviceName;
    private final IISDiscoveryListener listener;
    /**
     * The document is parsed once and is final, so every discoverSites call on an instance sees
     * the same configuration; a read failure throws from the constructor.
     */
    private final Document config;

    public JDKIISDiscoveryHandler(String deviceName, String userName, String password, IISDiscoveryListener listener) throws Exception {
        this.deviceName = deviceName;
        this.listener = listener;
        this.config = readConfig(deviceName, userName, password);
    }

    private static Document readConfig(String deviceName, String userName, String password) throws Exception {
        String redirectedDir;
        // A null or empty user name means the files are opened with the running process's own
        // identity.
        if (Strings.isNullOrEmpty(userName)) {
            String uncDir = "\\\\" + deviceName + "\\" + CONFIG_DIR;
            HashMap<String, Object> streamMap = new HashMap<>();
            streamMap.put("InputStream", new FileInputStream(uncDir + "redirection.config"));
            // A null result means there is no redirection, and the default config directory is
            // used.
            redirectedDir = IISUtil.getConfigFilePath(streamMap);
            // The drive colon becomes the admin share, e.g. "D:\IISConfig\" gives
            // "\\host\D$\IISConfig\applicationHost.config". The file name is appended directly, so
            // the redirected directory must end with a separator.
            String configPath = redirectedDir == null ? uncDir + "applicationHost.config" : "\\\\" + deviceName + "\\" + redirectedDir.replace(':', '$') + "applicationHost.config";
            try (InputStream in = new FileInputStream(configPath)) {
                return parse(in);
            }
        }
        HashMap<String, Object> streamMap = new HashMap<>();
        SMBObject redirection = new SMBObject(HostCredentialHandler.getCustomCredential(deviceName, userName, password));
        // The SMBObject travels in the map alongside its stream for getConfigFilePath.
        streamMap.put("SMBObject", redirection);
        streamMap.put("InputStream", redirection.getInputStream(CONFIG_DIR + "redirection.config"));
        redirectedDir = IISUtil.getConfigFilePath(streamMap);
        // This is the same drive-to-share conversion, without the \\device prefix, since SMB paths
        // here are host-relative.
        String configPath = redirectedDir == null ? CONFIG_DIR + "applicationHost.config" : redirectedDir.replace(':', '$') + "applicationHost.config";
        // A second SMBObject reads the config; try-with-resources closes the stream first, then
        // finally closes the SMBObject.
        SMBObject smbObject = new SMBObject(HostCredentialHandler.getCustomCredential(deviceName, userName, password));
        try (InputStream in = smbObject.getInputStream(configPath)) {
            return parse(in);
        } finally {
            smbObject.close();
        }
    }

    private static Document parse(InputStream in) throws Exception {
        Document doc = XMLDocumentBuilderWrapper.getSecuredDocumentBuilder().parse(in);
        doc.getDocumentElement().normalize();
        return doc;
    }

    /**
     * Hands every site of the type (1 web, 2 FTP) to the listener and writes them.
     *
     * @return false when the server is unknown or the sites could not be written
     */
    public boolean discoverSites(int siteType, Long serverID) {
        // serverID is used only in this check; null or negative means no server row exists for the
        // sites.
        if (serverID == null || serverID < 0) {
            return false;
        }
        // Any siteType other than 1 is treated as FTP.
        String protocol = siteType == 1 ? "http" : "ftp";
        // firstElement searches the whole document, so the first matching element in document
        // order is used.
        Element defaults = firstElement(config, "siteDefaults");
        Element globalLog = firstElement(config, "log");
        // getAttribute returns "" when the attribute is absent, so UTF-8 is assumed unless a log
        // element says logInUTF8="false" exactly.
        boolean utf8 = globalLog == null || !"false".equals(globalLog.getAttribute("logInUTF8"));
        NodeList sites = config.getElementsByTagName("site");
        int count = 0;
        for (int i = 0; i < sites.getLength(); i++) {
            Element site = (Element) sites.item(i);
            if (!hasBinding(site, protocol)) {
                continue;
            }
            // FTP log settings sit under the ftpServer child; firstChild returns null for a null
            // parent, so a missing ftpServer yields null rather than an exception.
            Element logFile = siteType == 1 ? firstChild(site, "logFile") : firstChild(firstChild(site, "ftpServer"), "logFile");
            Element defaultLog = siteType == 1 ? firstChild(defaults, "logFile") : firstChild(firstChild(defaults, "ftpServer"), "logFile");
            Properties properties = new Properties();
            properties.setProperty("SERVER_NAME", deviceName);
            properties.setProperty("SITE_NAME", site.getAttribute("name"));
            properties.setProperty("SITE_TYPE", siteType == 1 ? "HTTP" : "FTP");
            properties.setProperty("SITE_IDENTITY", site.getAttribute("id"));
            properties.setProperty("IS_UTF8", String.valueOf(utf8));
            // Each optional key is set only when the site or the defaults give a non-empty value.
            // For example, a site logFile without period, with siteDefaults period="Daily", gets
            // ROTATION_INTERVAL Daily.
            putAttribute(properties, "LOG_FILE_DIRECTORY", "directory", logFile, defaultLog);
            putAttribute(properties, "ROTATION_INTERVAL", "period", logFile, defaultLog);
            putAttribute(properties, "FORMAT_NAME", "logFormat", logFile, defaultLog);
            putAttribute(properties, "IS_LOCAL_TIME", "localTimeRollover", logFile, defaultLog);
            putAttribute(properties, "FILE_SIZE", "truncateSize", logFile, defaultLog);
            putAttribute(properties, "LOG_DESTINATION", "logTargetW3C", logFile, defaultLog);
            // Rows are only handed over here; nothing is written until addDiscoveredSites runs
            // below.
            listener.addRow(properties);
            count++;
        }
        LOGGER.log(Level.INFO, "{0} {1} sites found in the configuration of {2}", new Object[]{count, protocol, deviceName});
        // This is called even when no site matched, and its result becomes the return value.
        return listener.addDiscoveredSites();
    }

    private static boolean hasBinding(Element site, String protocol) {
        NodeList bindings = site.getElementsByTagName("binding");
        for (int i = 0; i < bindings.getLength(); i++) {
            String bindingProtocol = ((Element) bindings.item(i)).getAttribute("protocol");
            if (bindingProtocol.equalsIgnoreCase(protocol) || ("http".equals(protocol) && bindingProtocol.equalsIgnoreCase("https"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The site's value of the attribute, else the site defaults' value; nothing when neither has
     * it.
     */
    private static void putAttribute(Properties properties, String key, String attribute, Element logFile, Element defaultLog) {
        // An empty attribute on the site counts as missing, so the default's value is used.
        String value = logFile != null ? logFile.getAttribute(attribute) : "";
        if (value.isEmpty() && defaultLog != null) {
            value = defaultLog.getAttribute(attribute);
        }
        if (!value.isEmpty()) {
            properties.setProperty(key, value);
        }
    }

    private static Element firstElement(Document doc, String tagName) {
        NodeList nodes = doc.getElementsByTagName(tagName);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    /**
     * Only direct children are searched, unlike getElementsByTagName. This keeps a site-level
     * lookup of logFile from matching the logFile nested under ftpServer.
     */
    private static Element firstChild(Element parent, String tagName) {
        if (parent == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && tagName.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }
}
